/*
 * A battle unit extending TETDataUnit with physics, hit rects and state for skills, CPU AI and
 * effects. Movement runs in two phases. moveUpDateStart computes nextBaseX/Y from the position
 * plus horizontal, vertical, knock-back and warp moves, and moveUpDateEnd commits that position
 * and decays the powers. Speed-up and slow-down timers scale the powers each step, but only when
 * neither axis would exceed 100 in magnitude. hitRect relies on hitRectBase, which is created in
 * setBaseSize.
 */
package jp.peldavio.actionboss;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataUnit;

class DataUnit extends TETDataUnit{
	/** スキル固有のデータ&情報 */
	float jumpPower; 	// ジャンプ力
	int jumpUseNum; 	// 連続ジャンプ回数
	boolean landingFlag; // 着地判定

	/** アクション固有のデータ&情報 */
	boolean isAction; // アクション中判定
	int atkDelay; 	  // 通常攻撃のdelay schedule時間


	/** Movement */
	float nextBaseX, nextBaseY; // 次の座標
	/**
	 * movePowerX applies only while movePowerXCount is above zero, whereas movePowerY is added on
	 * every step.
	 */
	float movePowerX;
	int movePowerXCount;
	float movePowerY;
	/**
	 * Remaining steps of speed-up or slow-down; moveUp and moveDown each clear the other counter.
	 */
	private int moveUpCount;
	private int moveDownCount;
	private int hitMoveCount;
	private float hitMovePowerX;
	private float hitMovePowerY;
	private int iceLandingCount;
	/** アイテム固有のデータ&情報 */
	float downPower;

	/** 各種Move判定 */
	boolean landingCheckFlag; 	// Gmkと足が触れてるか判定
	boolean isDelete; 			// Gmkと接触時消去判定
	boolean isWarp; 			// Gmkワープ移動中判定
	int wallLandingState; 		// 壁上に居るか
	int wallLandingCheckState; 	// 壁上をチェック中

	/** 通常攻撃idx */
	int sendAtkNum;
	int sendAtkIdx;
	int sendAtkIdxSave;
	/** スキル攻撃idx */
	int cmdKindSave;
	/** イベントidx */
	int sendEventNum;
	int sendEventIdx;
	int sendEventIdxSave;
	/** actionList */
	ArrayList<DataAction>  actionList = new ArrayList<DataAction>();
	/** ジャンプ力リセットカウント */
	int jumpPowerCount; 	// ジャンプ力保持回数
	int jumpPowerResetWaitCount;

	/** CPU変数 */
	int cpuAiSklStateCount; 	// 優先スキル使用ターン数
	int cpuAiTargetChangeCount; // 次ターゲット変更ターン数
	int cpuAiAtkNextCount;  	// 次移動処理ターン数
	int cpuAiMoveReverseCount;  // 左右移動判定
	DataUnit cpuAiTarget;   		// CPUのターゲット
	int reTryCount;
	int reTryNum; 			// リトライ回数
	boolean reTryFlag; 		// リトライ中判定

	/** Effectカウント */
	int eSklComboFlag; 	// 連撃Eff抑制フラグ
	int eSklBarrierUseNum; 	// 玉Eff描画限界数
	int eSklHealUseNum;		// 玉Eff描画限界数
	boolean eSklStopMoveFlag;		// 移動を一時停止する

	/** イニシャライザ */
	DataUnit(){
		// player chain変数Init
		chainUnitFlag 	= new boolean[7];
		// label特殊Init
		sendDmgLabelIdx 	= new int[7];
		sendDmgLabelNum = new int[7];
	}

	/**========================================================*
	 * 各種描画系メソッド
	 * 指定描画順番に描画する
	 **=========================================================*/
	/** 通常Chr描画 */
	void drawUnit(boolean isUpDate,Canvas canvas){
		// Items are drawn in call order, so later ones appear over earlier ones.
		float drawX = baseX;
		float drawY = baseY;
		// スキルフラッシュ
		drawSklFlash(drawX, drawY, isUpDate, canvas);
		// Pick
		drawChrPick(drawX, drawY, canvas);
		// Chr
		drawChr(drawX, drawY, isUpDate && jumpPower == 0, canvas);
		// skill effect
		drawBarrier(drawX, drawY, canvas);
		drawShield(drawX, drawY, canvas);
		// ターゲットマーク
		drawTargetMark(drawX, drawY, canvas);
		// Gauge
		drawGauge(drawX, drawY, canvas);
		// label info
		drawInfoLabel(drawX, drawY, canvas);
		drawInfoLabel(drawX, drawY, canvas);
		// Icon
		drawIcon(drawX, drawY, canvas);
		// label mission
		drawMissionLabel(drawX, drawY, canvas);
	}

	/** ジャンプedit */
	void jumpImgFix(){
		// jump edit
		bmpDataMove[3].setBmpIdx(0);
		bmpDataMove[1].setBmpIdx(0);
	}

	@Override
	protected void setBaseSize(float baseSize) {
		super.setBaseSize(baseSize);
		// The hit rect is a baseSize square at the origin; hitRect fails until this has run.
		hitRectBase = new RectF(0, 0, baseSize, baseSize);
	}

	/**========================================================*
	 * 接触判定・Rect変数
	 **=========================================================*/
	private RectF hitRectBase;
	/** 自身のRectを作成 */
	RectF hitRect(){
		return hitRect(baseX,baseY);
	}

	/** 次の座標のRect */
	private RectF hitRectNext(){
		return hitRect(nextBaseX,nextBaseY);
	}

	/** 指定座標のRectを作成 */
	private RectF hitRect(float baseX, float baseY){
		// Copied each time so that callers may change the result freely.
		RectF dstRect = new RectF(hitRectBase);
		// base に設定
		dstRect.offsetTo(baseX, baseY);
		return dstRect;
	}

	/** Boss限定 */
	RectF hitRectBoss(){
		// A fixed 200x200 box starting 50 left of and 100 above the base point, independent of
		// baseSize.
		RectF bossRect = new RectF();
		bossRect.left = baseX - 50f;
		bossRect.top = baseY - 100f;
		bossRect.right = bossRect.left + 200f;
		bossRect.bottom = bossRect.top + 200f;
		return bossRect;
	}

	/**========================================================*
	 * 物理処理
	 **=========================================================*/
	/** 移動前処理 */
	void moveUpDateStart(){
		// The next position starts from the current one so the following steps only add deltas.
		nextBaseX = baseX;
		nextBaseY = baseY;

		// SlowMove 初期化
		moveSpdChange();
		// 横移動
		if(movePowerXCount > 0){
			movePowerXCount--;
			nextBaseX += movePowerX;
		}
		// 縦移動
		nextBaseY += movePowerY;
		// hitMove
		if(hitMoveCount > 0){
			hitMoveCount--;
			nextBaseX += hitMovePowerX;
			nextBaseY += hitMovePowerY;
		}
		// During a warp, warpFitPos can overwrite the next position computed above.
		if(isWarp){
			upDateWarpMove();
		}
	}

	/** 移動後処理 */
	void moveUpDateEnd(){
		baseX = nextBaseX;
		baseY = nextBaseY;

		// 横移動 ー　減衰
		if(movePowerXCount < 20){
			// Decay starts once the count drops below 20: 0.8 per step, then 0.5 below 8, and
			// movePowerY is scaled too. For example, movePowerX 40 at count 10 becomes 32.
			float rate = ((movePowerXCount < 8) ? 0.5f:0.8f);
			moveRate(rate);
		}
		// hitMove ー　減衰
		if(hitMoveCount < 25){
			// With hitMoveSet(130,0,13), the 0.8 step would give 104, over the limit, so the power
			// stays 130 until the count drops below 10, then halves to 65 and 32.5.
			float rate = ((hitMoveCount < 10) ? 0.5f:0.8f);
			hitMoveRate(rate);
		}
		// iceLanding
		iceLandingUpDate();
	}

	/** ice landing move */
	boolean iceLandingFlag(){
		return iceLandingCount > 0;
	}

	void iceLandingSet(){
		iceLandingCount = 11;
	}

	private void iceLandingUpDate(){
		if(iceLandingCount > 0){
			iceLandingCount--;
		}
	}

	/** hit Move */
	void hitMoveSet(int moveDirKind){
		// 0 is up (negative y), 1 right, 2 down and 3 left; other values leave the knock-back
		// unchanged.
		switch(moveDirKind){
		case 0:hitMoveSet(0f, -130f, 13);break;
		case 1:hitMoveSet(130f, 0f, 13);break;
		case 2:hitMoveSet(0f, 130f, 13);break;
		case 3:hitMoveSet(-130f, 0f, 13);break;
		}
	}
	void hitMoveSet(float power_x, float power_y, int count){
		hitMovePowerX = power_x;
		hitMovePowerY = power_y;
		hitMoveCount = count;
	}

	/** Slow DownMove Set */
	void moveUp(){
		moveDownCount = 0;
		// Remaining counts grow by 10% with truncation, so 13 becomes 14.
		movePowerXCount = (int)(movePowerXCount *1.1f);
		hitMoveCount = (int)(hitMoveCount *1.1f);
		moveUpCount = 200;
	}

	void moveDown(){
		moveUpCount = 0;
		// Remaining counts drop to 30%, so 13 becomes 3.
		movePowerXCount = (int)(movePowerXCount *0.3f);
		hitMoveCount = (int)(hitMoveCount *0.3f);
		moveDownCount = 100;
	}

	/** MoveSpeedUp */
	private void moveSpdChange(){
		if(moveUpCount > 0){
			moveUpCount--;
			moveRate(1.3f);
			hitMoveRate(1.3f);
		}else if(moveDownCount > 0){
			moveDownCount--;
			moveRate(0.4f);
			hitMoveRate(0.4f);
		}
	}

	private void moveRate(float rate){
		float powerX = movePowerX * rate;
		float powerY = movePowerY * rate;
		float limit = 100f;
		// Both axes change together or not at all, so a power above 100 never changes; a 1.3
		// speed-up on 80 would give 104 and is refused.
		if(Math.abs(powerX) > limit || Math.abs(powerY) > limit){
			return;
		}
		movePowerX = powerX;
		movePowerY = powerY;
	}

	private void hitMoveRate(float rate){
		float powerX = hitMovePowerX * rate;
		float powerY = hitMovePowerY * rate;
		float limit = 100f;
		if(Math.abs(powerX) > limit || Math.abs(powerY) > limit){
			return;
		}
		hitMovePowerX = powerX;
		hitMovePowerY = powerY;
	}

	//*************************************** Warp Move **************************************/
	private DataGmk warpStart,warpEnd;
	private int warpCount;

	void setWarp(DataGmk startGmk,DataGmk endGmk){
		// 変更中はNG
		if(isWarp)return;

		warpFitPos(startGmk);
		warpStart = startGmk;
		warpEnd = endGmk;
		warpCount = 0;
		isWarp = true;
	}

	private void upDateWarpMove(){
		int count = warpCount;
		warpCount++;
		// Steps 0 to 14 hold the unit on the start gimmick and step 15 places it on the end one.
		// Steps 16 to 19 leave normal movement alone, and from step 20 the warp ends once the next
		// rect stops overlapping the end gimmick.
		if(count < 15){
			warpFitPos(warpStart);
		}else if(count == 15){
			warpFitPos(warpEnd);
		}else if(count >= 20
				&& !RectF.intersects(hitRectNext(), warpEnd.hitRect())){
			isWarp = false;
		}
	}
	private void warpFitPos(DataGmk targetGmk){
		// Centers the unit on the gimmick and places it 10 lower: a gimmick of 120 and a unit of
		// 100 give x+10 and y+20.
		float midlleLength = (targetGmk.baseSize - baseSize)/2;
		nextBaseX = targetGmk.baseX + midlleLength;
		nextBaseY = targetGmk.baseY + midlleLength + 10;
	}

	@Override
	protected void doRelease() {
		super.doRelease();
	}
}
