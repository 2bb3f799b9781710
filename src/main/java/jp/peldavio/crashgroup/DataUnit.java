/*
 * Keeps one unit's per-step movement, collision boxes, outgoing attack data, warp sequence and
 * draw order on top of TETDataUnit. Each step, moveUpDateStart computes nextBaseX/Y from baseX/Y
 * plus the move and hit-move powers, with the warp sequence able to override it. moveDirection and
 * the collision checks work on that pending position, and moveUpDateEnd commits it to baseX/Y,
 * keeps the old position, counts down and decays the powers. setAtkFlag snapshots an attack
 * position and combined power. isHitAtkFlag, isDmgAtkFlag, hitMoveStart and getDmgRate read that
 * snapshot. setBaseSize must run before any hit-rectangle method, because it creates hitRectBase.
 */
package jp.peldavio.crashgroup;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataUnit;

class DataUnit extends TETDataUnit{

	int cmdKindSave;	// セーブ用CMD種類
	/**
	 * Cleared in moveUpDateEnd when moveCount runs out.
	 */
	boolean isDoubleAction = false;

	
	//連鎖ルートチェックでチェックされるかされないか
	boolean isAction = false;
	
	boolean isTeamHost = false;
	int cellIdx = 0;
	
	// AI用
	float cpuAiMoveX = 0;
	float cpuAiMoveY = 0;
	float cpuAiMoveAddX = 0;
	float cpuAiMoveAddY = 0;
	int cpuAiMoveChangeCount = 0;
	
	// 移動後ポジション
	float nextBaseX	= 0;
	/**
	 * Pending position for the current step, copied into baseX/Y by moveUpDateEnd.
	 */
	float nextBaseY	= 0;
	/**
	 * Previous committed position, so hitRectPrev lets an attack also catch a unit where it stood
	 * one step earlier.
	 */
	float baseXSave	= 0;
	float baseYSave	= 0;
	
	// 移動情報
	private int moveStartWaitCount = 0;
	/**
	 * Per-step displacement while moveCount > 0.
	 */
	private float movePowerX = 0;
	private float movePowerY = 0;
	
	/**
	 * Per-step displacement after being struck: half of the striker's sendAtkPower. hitMoveUser is
	 * the striker, used by isHitMoveFriend.
	 */
	private float hitMovePowerX = 0;
	private float hitMovePowerY = 0;
	private DataUnit hitMoveUser;
	
	int moveCount = 0;
	int hitMoveCount = 0;
	
	// 攻撃フラグ処理
	float sendAtkX = 0;
	float sendAtkY = 0;
	float sendAtkPowerX = 0;
	float sendAtkPowerY = 0;
	/**
	 * 0 means no damage, otherwise 1 + chainNum.
	 */
	int sendAtkDmgFlag = 0;
	
	// 攻撃エフェクトがある場合のインデックス
	int sendAtkIdx = 0;
	int sendAtkIdxSave = 0;
	
	// イベントエフェクトがある場合のインデックス
	int sendEventNum;
	int sendEventIdx = 0;
	int sendEventIdxSave = 0;
	
	// 連鎖情報
	ArrayList<DataAction> actionList = new ArrayList<DataAction>();

	boolean isDelete = false;
	boolean isReverseUnit = false;
	
	// ワープ情報
	boolean isWarp = false;

	/**
	 * Steps taken since setWarp. upDateWarpMove switches phase on this value.
	 */
	private int warpCount;
	private DataGmk warpStart;
	private DataGmk warpEnd;
	
	// 当たり判定用エリア
	private RectF hitRectBase;

	DataUnit() {
		super();
		
		// ダメージエンカウント表示用
		sendDmgLabelIdx = new int[4];
		sendDmgLabelNum = new int[4];
	}

	/**
	 * A unit with moveCount > 0 skips the base update entirely.
	 */
	@Override
	public void upDateAct(long loopCount) {
		
		// 移動中は処理しない
		if(moveCount > 0){
			
		}else{
			super.upDateAct(loopCount);
		}

	}

	/**
	 * Later calls paint over earlier ones, so the character covers the pick chip, and the gauge
	 * and labels cover the character.
	 */
	void drawUnit(boolean isNextDraw, Canvas canvas) {
		
		float[] drawXY;
		drawXY = new float[]{baseX, baseY};

		// フラッシュ描画
		drawSklFlash(drawXY[0], drawXY[1], isNextDraw, canvas);
		
		// ブレイク可能エリア描画 
		crashArrow.drawCanvas(drawXY[0], drawXY[1], canvas);
		
		// 追尾球描画
		drawBall(drawXY[0], drawXY[1], canvas);

		// チェイン選択チップ描画 
		drawChrPick(drawXY[0], drawXY[1], canvas);
		
		// キャラクタ描画 
		drawChr(drawXY[0], drawXY[1], isNextDraw, canvas);
		
		// オーラ描画
		drawAura(drawXY[0], drawXY[1], isNextDraw, canvas);
		
		// シールド描画 
		drawShield(drawXY[0], drawXY[1], canvas);
		
		// 攻撃ターゲットマーク描画 
		drawTargetMark(drawXY[0], drawXY[1], canvas);
		
		// ゲージ描画 
		drawGauge(drawXY[0], drawXY[1], canvas);
		
		// 情報ラベル描画 
		drawInfoLabel(drawXY[0], drawXY[1], canvas);
		
		drawInfoLabel(drawXY[0], drawXY[1], canvas);
		
		// キャラクタアイコン描画 
		drawIcon(drawXY[0], drawXY[1], canvas);
		
		
	}


	/**
	 * Example: movePower (10,-4), hitMovePower (2,0), both counts active and chainNum 3 give power
	 * (12,-4) and flag 4. A unit standing still that was not knocked by its own kind gets flag 0.
	 */
	void setAtkFlag() {
		
		sendAtkX = nextBaseX;
		sendAtkY = nextBaseY;
		sendAtkPowerX = 0;
		sendAtkPowerY = 0;
		
		// 移動攻撃時
		if(moveCount > 0){
			sendAtkPowerX += movePowerX;
			sendAtkPowerY += movePowerY;
		}

		// ヒット移動時
		if(hitMoveCount > 0){
			sendAtkPowerX += hitMovePowerX;
			sendAtkPowerY += hitMovePowerY;
		}
		
		sendAtkDmgFlag = 0;
		
		// ダメージ条件
		if(isAlive() && (moveCount > 0 || isHitMoveFriend())){
			sendAtkDmgFlag = 1;
		}
		if(sendAtkDmgFlag == 1){
			sendAtkDmgFlag += chainNum;
		}
		
		sendAtkIdx++;
	}
	/**
	 * Tests against the target's current and previous rectangles, so a target that moved through
	 * the attack area this step is still hit.
	 */
	boolean isHitAtkFlag(DataUnit unit) {
		// 自分同士は除外
		if(idx == unit.idx){
			return false;
		}
		
		// 当たり判定
		if(RectF.intersects(hitRectAtk(), unit.hitRect()) ||
				RectF.intersects(hitRectAtk(), unit.hitRectPrev())){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only checks kind, liveness and the flag. Exclusion of the unit itself is done in
	 * isHitAtkFlag.
	 */
	boolean isDmgAtkFlag(DataUnit unit) {
		// 同じユニットID
		if(kind == unit.kind){
			return false;
		}
		
		// 戦闘不能の場合
		if(unit.isAlive() == false){
			return false;
		}
		
		// ダメージ無し条件
		if(sendAtkDmgFlag <= 0){
			return false;
		}

		return true;
	}
	
	/**
	 * The base box grown by 8 on every side. With baseSize 40, that is a 56x56 box whose corner is
	 * at (sendAtkX-8, sendAtkY-8).
	 */
	private RectF hitRectAtk() {
		
		RectF rect = new RectF(0, 0, hitRectBase.width() + 8*2, hitRectBase.height() + 8*2);
		rect.offsetTo(sendAtkX - 8, sendAtkY - 8);
		
		return rect;
	}
	
	boolean isHitMoveFriend() {
		if(hitMoveUser != null){
			if(hitMoveUser.kind == kind){
				return true;
			}
		}
		return false;
	}


	/**
	 * Recreates hitRectBase, on which every hit rectangle depends.
	 */
	@Override
	protected void setBaseSize(float baseSize) {
		super.setBaseSize(baseSize);
		
		hitRectBase = new RectF(0, 0, baseSize, baseSize);
	}
	

	/**
	 * Compares this unit's pending position with the other unit's committed one. Deleted units
	 * never block.
	 */
	boolean isHitNext(DataUnit unit) {
		if(unit.isDelete){
			return false;
		}
		if(RectF.intersects(hitRectNext(), unit.hitRect())){
			return true;
		}else{
			return false;
		}
	}
	
	RectF hitRect() {
		
		return hitRect(baseX, baseY);
	}
	

	private RectF hitRectPrev() {
		
		return hitRect(baseXSave, baseYSave);
	}


	private RectF hitRectNext() {
		
		return hitRect(nextBaseX, nextBaseY);
	}
	
	/**
	 * Copies hitRectBase so that moving the copy leaves the shared base box unchanged.
	 */
	private RectF hitRect(float x, float y) {
		
		RectF rect = new RectF(hitRectBase);
		
		rect.offsetTo(x,y);
		
		return rect;
	}


	void moveStart(int direction, float x, float y, int count) {
		
		// The 7-step start delay is applied only when the unit is neither moving nor knocked back.
		// A new command during movement takes effect at once.
		if(moveCount <= 0 && hitMoveCount <= 0){
			moveStartWaitCount = 7;
		}
		
		// 戦闘不能時以外は方向変更
		if(isAlive()){
			this.direction = direction;
		}
		movePowerX = x;
		movePowerY = y;
		moveCount = count;
	}

	void hitMoveStart(DataUnit user) {
		hitMoveUser = user;
		
		hitMovePowerX = user.sendAtkPowerX*0.5f;
		hitMovePowerY = user.sendAtkPowerY*0.5f;
		// The count is 0.4 times the larger component, at least 3. Example: attacker power
		// (30,-50) gives hit power (15,-25) and count 10.
		int count = (int)((Math.abs(hitMovePowerX) > Math.abs(hitMovePowerY)? Math.abs(hitMovePowerX) : Math.abs(hitMovePowerY))*0.4f);
		if(count < 3){
			count = 3;
		}
		
		hitMoveCount = count;
	}

	void moveUpDateStart() {
		// Resets to the current spot first, so a waiting step produces no movement.
		nextBaseX = baseX;
		nextBaseY = baseY;
		
		// 移動開始の待ち時間
		if(moveStartWaitCount > 0){
			moveStartWaitCount--;
			return;
		}
		
		if(moveCount > 0){
			nextBaseX += movePowerX;
			nextBaseY += movePowerY;
		}
		
		if(hitMoveCount > 0){
			nextBaseX += hitMovePowerX;
			nextBaseY += hitMovePowerY;
		}
		
		if(isWarp){
			upDateWarpMove();
		}

	}

	/**
	 * Powers are decayed after the decrement. A remaining count below 10 scales them by 0.5, from
	 * 10 to 24 by 0.8, and from 25 up they stay unchanged.
	 */
	void moveUpDateEnd() {
		
		if(moveCount > 0){
			moveCount--;
			if(moveCount <= 0){
				sklState = 0;
				isDoubleAction = false;
			}
		}
		if(hitMoveCount > 0){
			hitMoveCount--;
		}
		
		baseXSave = baseX;
		baseYSave = baseY;
		baseX = nextBaseX;
		baseY = nextBaseY;
		
		if(moveCount < 25){
			moveRate(moveCount < 10? 0.5f : 0.8f);
			
		}
		if(hitMoveCount < 25){
			hitMoveRate(hitMoveCount < 10? 0.5f : 0.8f);
		}
		
	}
	/**
	 * Counts below 30 grow by 10%, truncated to int: 20 becomes 22.
	 */
	void moveUp() {
		
		moveRate(1.2f);
		hitMoveRate(1.2f);
		if(moveCount < 30){
			moveCount *= 1.1f;
		}
		if(hitMoveCount < 30){
			hitMoveCount *= 1.1f;
		}

	}
	/**
	 * Counts are cut to 30%, truncated: 10 becomes 3.
	 */
	void moveDown() {
		
		moveRate(0.5f);
		hitMoveRate(0.5f);
		moveCount *= 0.3f;
		hitMoveCount *= 0.3f;
		
	}
	
	private void moveRate(float rate) {
		float tempX = (movePowerX*rate);
		float tempY = (movePowerY*rate);
		
		// If either new component would exceed 100 in magnitude, neither changes.
		if(Math.abs(tempX) > 100 || Math.abs(tempY) > 100){
			return;
		}
		movePowerX = tempX;
		movePowerY = tempY;
	}
	
	private void hitMoveRate(float rate) {
		float tempX = (hitMovePowerX*rate);
		float tempY = (hitMovePowerY*rate);
		
		if(Math.abs(tempX) > 100 || Math.abs(tempY) > 100){
			return;
		}
		hitMovePowerX = tempX;
		hitMovePowerY = tempY;
	}
	
	/**
	 * The angle runs from the target to this unit, with screen y growing downward. Example: dx=10,
	 * dy=-10 gives -45, the top-right corner. An edge angle places the unit against that side and
	 * turns its velocity outward. An exact diagonal in integer degrees places it at the corner and
	 * reverses both components.
	 */
	void moveDirection(DataUnit targetUnit) {
		
		RectF targetRect = targetUnit.hitRect();		
		float targetX = targetUnit.baseX;
		float targetY = targetUnit.baseY;
		
		// 基点からのラジアンを取得してから角度に変換 
		double rad = Math.atan2(baseY - targetY, baseX - targetX);
		// Truncation to int means only angles whose whole degrees are exactly ±45 or ±135 reach
		// the diagonal branch.
		int dig = (int)(rad*180/Math.PI);
		
		// 上から
		if(dig > -135 && dig < -45){
			nextBaseY = targetRect.top - baseSize;
			moveDirection(0);
			
		// 右から
		}else if(dig > -45 && dig < 45){
			nextBaseX = targetRect.right;
			moveDirection(1);

		// 下から
		}else if(dig > 45 && dig < 135){
			nextBaseY = targetRect.bottom;
			moveDirection(2);

		// 左から
		}else if(dig > 135 || dig < -135){
			nextBaseX = targetRect.left - baseSize;
			moveDirection(3);

		// 単純な斜めから
		}else{
			if(dig == -45){
				nextBaseX = targetRect.right;
				nextBaseY = targetRect.top - baseSize;
			}else if(dig == 45){
				nextBaseX = targetRect.right;
				nextBaseY = targetRect.bottom;
			}else if(dig == 135){
				nextBaseX = targetRect.left - baseSize;
				nextBaseY = targetRect.bottom;
			}else{
				nextBaseX = targetRect.left - baseSize;
				nextBaseY = targetRect.top - baseSize;
			}
			moveDirectionReverse();
		}
	}
	

	/**
	 * Flips only the component pointing the wrong way: 0 forces y upward, 1 forces x rightward, 2
	 * forces y downward, 3 forces x leftward.
	 */
	void moveDirection(int direction) {

		switch (direction) {
		case 0:
			if(movePowerY > 0){
				movePowerY = - movePowerY;
			}
			if(hitMovePowerY > 0){
				hitMovePowerY = - hitMovePowerY;
			}
			break;
		case 1:
			if(movePowerX < 0){
				movePowerX = - movePowerX;
			}
			if(hitMovePowerX < 0){
				hitMovePowerX = - hitMovePowerX;
			}
			break;
		case 2:
			if(movePowerY < 0){
				movePowerY = - movePowerY;
			}
			if(hitMovePowerY < 0){
				hitMovePowerY = - hitMovePowerY;
			}
			break;
		case 3:
			if(movePowerX > 0){
				movePowerX = - movePowerX;
			}
			if(hitMovePowerX > 0){
				hitMovePowerX = - hitMovePowerX;
			}
			break;
		}
		
		if(isAlive()){
			this.direction = direction;
		}
		
	}
	
	private void moveDirectionReverse() {
		movePowerX = - movePowerX;
		movePowerY = - movePowerY;
		hitMovePowerX = - hitMovePowerX;
		hitMovePowerY = - hitMovePowerY;
		
		if(isAlive()){
			this.direction = getReverseDirection();
		}
	}


	void setWarp(DataGmk startGmk, DataGmk endGmk) {
		// すでにワープを起動していたら起動しない
		if(isWarp){
			return;
		}
		// 入り口手前に設定
		nextBaseX = startGmk.baseX;
		nextBaseY = startGmk.baseY;
		
		// 設定
		warpStart = startGmk;
		warpEnd = endGmk;
		warpCount = 0;
		isWarp = true;

		// チェイン解除
		if(chainNum > 0){
			chainPointAddFlag = true;
		}
	}



	/**
	 * Steps 0–14 hold the unit at the entrance. Step 15 moves it to the exit and boosts it. Steps
	 * 16–19 move freely. From step 20 the warp ends once the pending box stops overlapping the
	 * exit. Steps consumed by the start delay do not advance warpCount.
	 */
	private void upDateWarpMove() {
		int t = warpCount;
		warpCount++;
		
		// 入口に到着するまで
		if(t < 15){
			// 移動できないようにしてその場にセット
			nextBaseX = warpStart.baseX;
			nextBaseY = warpStart.baseY;
			
		}
		// ワープ瞬間
		else if(t == 15){
			nextBaseX = warpEnd.baseX;
			nextBaseY = warpEnd.baseY;
			
			// 身体を打ち上げ
			moveUp();
			moveCount *= 1.2f;
			
			// チェイン解除
			if(chainNum > 0){
				chainPointAddFlag = true;
			}

		}
		// 出口を抜けるまで
		else if(t >= 20){
			
			// 移動範囲が出口と重ならなくなったらワープ終了
			if(!RectF.intersects(hitRectNext(), warpEnd.hitRect())){
				isWarp = false;
			}
			
		}
	}

	/**
	 * The larger power component is clamped to 20–100 and divided by 100. Power 50 gives 0.5. The
	 * attacker's flash adds 0.2, the target's flash subtracts 0.2, and stAtkUp adds 1. Power 10
	 * with only the target flashing gives 0.0, which is raised to 0.1.
	 */
	float getDmgRate(DataUnit user) {
		
		// ベースとなる攻撃ダメージ量(パワーから算出）
		float basePowerAbs = Math.abs(sendAtkPowerX) > Math.abs(sendAtkPowerY)?  Math.abs(sendAtkPowerX): Math.abs(sendAtkPowerY);
		float minPower = 20;
		float maxPower = 100;
		if(basePowerAbs > maxPower){
			basePowerAbs = maxPower;
		}else if(basePowerAbs < minPower){
			basePowerAbs = minPower;
		}
		// 0.2～1.0
		float ratePower = basePowerAbs/maxPower;
		float dmgRate = ratePower;
		
		// フラッシュ時のダメージ倍率
		if(sklState == 1){
			dmgRate += 0.2f;
		}
		if(user.sklState == 1){
			dmgRate -= 0.2f;
		}
		if(stAtkUp == 1){
			dmgRate += 1;
		}
		
		// 最低でもダメージ量が10％
		if(dmgRate < 0.1f){
			dmgRate = 0.1f;
		}
		return dmgRate;
	}
	

	@Override
	protected void doRelease() {
		super.doRelease();
	}


}
