/*
 * Runs one stage: initView sets up the win points, start count and game-over timing, upDate
 * advances one frame, and drawCanvas2 and drawCanvas3 paint it. Each frame first moves the units
 * this device controls through jump, block collision, map-edge clamping and block-overlap events.
 * It then updates attacks, replays pending events and attack triggers for every unit, and scrolls
 * the view to follow the local unit. Drawing and updating both do nothing until
 * stageDataSetComplete is set.
 */
package jp.peldavio.actiongroup;

import android.content.Context;
import android.graphics.Canvas;

import jp.peldavio.tet.TETBitmap;

class ViewStage extends ViewStageSystem {
	ViewStage(Context c) {
		super(c);
	}


	@Override
	public void initView(int w, int h, int screen_w, int screen_h) {
		super.initView(w, h, screen_w, screen_h);
		super.startWinPointInit(tetActivity.winPoint);
		super.startCountInit(950, 80);
		super.gameOverInit(630);
		addView();
	}


	@Override
	protected void drawCanvas2(boolean flag, Canvas canvas) {
		super.drawCanvas2(flag, canvas);
		// Layers are drawn back to front, so blocks sit behind gmk objects, units, effects and
		// attacks.
		if(!stageDataSetComplete)return;
		blackGroundDraw(canvas);
		for( TETBitmap blk: groundBlock ) blk.drawCanvas(canvas);
		for(DataGmk d: gmkAllArr) d.drawCanvas(flag, canvas);
		for(DataUnit u: unitData) u.drawUnit(flag, canvas);
        effect.drawCanvas(canvas);
		atkDataDraw(flag, canvas);
		// Damage labels and talk bubbles get a second pass so they land on top of every unit, not
		// just the units drawn before them.
		for(DataUnit u: unitData){
			u.drawCanvasDmgLabel(canvas);//全ユニットの前面描画
			u.drawCanvasTalk(screenScrollGetX(),screenScrollGetY(),canvas);//全ユニットの前面描画
		}
	}
	@Override
	protected void drawCanvas3(boolean flag, Canvas canvas) {
		super.drawCanvas3(flag, canvas);
		if(!stageDataSetComplete)return;
		// The minimap is drawn in the later pass so it sits above the stage.
		miniMapDraw(canvas);
	}

	void upDate() {
		if(!stageDataSetComplete)return;
		boolean isHost = tetActivity.isHost();
		// ユニット移動処理
		for(DataUnit u: unitData) {
			// Only units this device controls are simulated here: its own unit, plus CPU units
			// when it is host.
			if( u.isMy || isHost && u.isCpu) {//自分、又はホストcpuの場合実行する
				// The check values are cleared each frame and set again by the collision checks,
				// so landing and wall state come only from this frame's contacts.
				u.landingCheckFlag = false;
				u.wallLandingCheckState = 0;
				// Vertical movement is rebuilt each frame from a base fall of 30 plus downPower,
				// and jumpUpDate then adds jumpPower, which lifts the unit when negative.
				u.movePowerY = 30.0f;
				u.movePowerY += u.downPower;
				jumpUpDate(u);
				u.moveUpDateStart();
				// The collision and map-edge checks adjust nextBaseX and nextBaseY, so they must
				// sit between moveUpDateStart and moveUpDateEnd.
				hitGmkCheck(u);
				hitOutsideAreaCheck(u);
				u.moveUpDateEnd();
				overlapGmkCheck(u);
				// landingChange runs only when the state flips, so jumpUseNum changes once per
				// take-off or landing.
				if( u.landingFlag != u.landingCheckFlag ) {
					u.landingFlag = u.landingCheckFlag ;
					landingChange(u);
				}
				if( u.wallLandingState != u.wallLandingCheckState ) {
					u.wallLandingState = u.wallLandingCheckState ;
				}
			}
		}
		atkDataUpDate();
		// Runs for every unit, whoever changed it: a changed index means new work, and saving the
		// index first makes each event or attack run once.
		for(DataUnit u: unitData) {
			if( u.sendEventIdxSave != u.sendEventIdx ){
				u.sendEventIdxSave = u.sendEventIdx;
				doEvent(u);
			}
			if( u.sendAtkIdxSave != u.sendAtkIdx ){
				u.sendAtkIdxSave = u.sendAtkIdx;
				viewGamePad.atkFlagDo(u);
			}
		}
		if( tetMy.isAlive() ) {
			// Keeps the local unit's center 720 px right of and 1280 px below the scroll position.
			float vx = tetMy.getBaseCenterX()-720.0f;
			float vy = tetMy.getBaseCenterY()-1280.0f;
			screenScroll(vx, vy);
		}
		super.upDateDraw();
	}

	/**
	 * While jumpPowerCount lasts the full jumpPower holds; after that it shrinks by 13% per frame
	 * (for example -20, -17.4, -15.1) and is set to 0 once it is -1 or above.
	 */
	void jumpUpDate(DataUnit u) {
		u.movePowerY += u.jumpPower;
		if( u.jumpPowerCount > 0 ) {
			u.jumpPowerCount--;
		} else {
			if( u.jumpPower < -1 ) {
				u.jumpPower *= 0.87f;
			} else {
				u.jumpPower = 0;
			}
		}
	}

	private void landingChange(DataUnit u) {
		// Landing gives back all jumps, and leaving the ground uses one.
		if( u.landingFlag ) {//着地時
			u.jumpUseNum = 0;
		} else {//離陸時
			++u.jumpUseNum;
		}
	}

	//壁のｲﾍﾞﾝﾄ終了時の処理を行う場合はdoGmkEvent(du, idx)に記述する
	private void hitGmkCheck(DataUnit du) {
		int idxS,idxE,idyS,idyE;
		//ﾊｯｼｭ値設定
		idxS = (int) (du.nextBaseX/144.0f);
		// Cells are 144 px; the -1 keeps an edge lying exactly on a cell line in the earlier cell,
		// e.g. x 288 and size 144 give 2 and 2, so only one column is checked.
		idxE = (int) ((du.nextBaseX+du.baseSize-1)/144.0f);
		idyS = (int) (du.nextBaseY/144.0f);
		idyE = (int) ((du.nextBaseY+du.baseSize-1)/144.0f);
		DataGmk a = blockGet(idyS,idxS);//左上
		DataGmk b = blockGet(idyS,idxE);//右上
		DataGmk c = blockGet(idyE,idxS);//左下
		DataGmk d = blockGet(idyE,idxE);//右下
		//ﾁｪｯｸ実行
		hitGmkCheck(du, a);
		// Skips the right-hand cell when the unit spans a single column.
		if( b != a )hitGmkCheck(du, b);
		hitGmkCheck(du, c);
		if( d != c )hitGmkCheck(du, d);
	}
	private void hitGmkCheck(DataUnit du,DataGmk gmk) {
		if( !isMoveLimitGmk(gmk) ) return;//移動限度以外は処理しない
		float topY = gmk.baseY;
		float bottomY = gmk.baseY+gmk.baseSize;
		float leftX = gmk.baseX;
		float rightX = gmk.baseX+gmk.baseSize;
		int event = -1;//- 1:ｲﾍﾞﾝﾄなし,0:壁上ﾍのめり込み,1:左ﾍのめり込む,2:下ﾍのめり込む,3:右ﾍのめり込む
		//上下ﾁｪｯｸ
		if( (du.baseY+du.baseSize-1) <= topY ) {//上
			if( du.nextBaseY+du.baseSize >= topY
				&& !moveLimitUp(gmk) ) {
				du.nextBaseY = topY-du.baseSize;
				du.landingCheckFlag = true;
				event = 0;
			}
		} else if( du.baseY >= bottomY ) {//下
			if( du.nextBaseY <= bottomY
				&& !moveLimitDown(gmk) ) {
				du.nextBaseY = bottomY;
				event = 2;
			}
		} else if( du.baseX > du.nextBaseX ) {//左
			if( du.nextBaseX <= rightX
				&& !moveLimitRight(gmk) ) {
				du.nextBaseX = rightX;
				// 1 means the unit was stopped moving left against a right face, and 2 means it
				// was stopped moving right.
				du.wallLandingCheckState = 1;
				event = 1;
			}
		} else if( du.baseX < du.nextBaseX ) {//右
			if( du.nextBaseX+du.baseSize >= leftX
				&& !moveLimitLeft(gmk) ) {
				du.nextBaseX = leftX-du.baseSize;
				du.wallLandingCheckState = 2;
				event = 3;
			}
		}
		if( event != -1 && gmk.isGmkEvent(du) ) {//移動停止のｲﾍﾞﾝﾄ発生
			hitGmk(du, gmk, event);
		}
	}
	private boolean moveLimitUp(DataGmk gmk) {
		return isMoveLimitGmk(blockGet(gmk.row-1,gmk.col));
	}
	private boolean moveLimitDown(DataGmk gmk) {
		return isMoveLimitGmk(blockGet(gmk.row+1,gmk.col));
	}
	private boolean moveLimitLeft(DataGmk gmk) {
		return isMoveLimitGmk(blockGet(gmk.row,gmk.col-1));
	}
	private boolean moveLimitRight(DataGmk gmk) {
		return isMoveLimitGmk(blockGet(gmk.row,gmk.col+1));
	}

	private void hitOutsideAreaCheck(DataUnit du) {//マップ外へのめり込み判定
		// The map is 5760 by 3600 px. Reaching the bottom counts as landing and as falling out: a
		// living unit takes damage rate 1.0 and may get a retry, while a dead one waits there for
		// it.
		if( du.nextBaseY > 3600.0f-du.baseSize ) {
			du.nextBaseY = 3600.0f-du.baseSize;
			du.landingCheckFlag = true;
			if( du.isAlive() ){
				tetBattle.setDmgHpRate(du, du, 1.0f);
				reTrySetCheck(du);
			}else{
				reTryDoCheck(du);
			}
		} else if(du.nextBaseY < 0){
			du.nextBaseY = 0;
		}
		if(du.nextBaseX < 0) {
			du.nextBaseX = 0;
		} else if(du.nextBaseX > 5760.0f-du.baseSize) {
			du.nextBaseX = 5760.0f-du.baseSize;
		}
	}
	private void reTrySetCheck(DataUnit du) {
		++du.reTryNum;
		// Only the first two falls arm a retry.
		if( du.reTryNum < 3 ){
			du.reTryCount = 10;
			du.reTryFlag = true;
		}
	}
	private void reTryDoCheck(DataUnit du) {
		if( du.stRevive!=0 ){// 復活
			aliveFallMove(du);
		} else if( du.reTryFlag && du.reTryCount-- <= 0 ){
			du.reTryFlag = false;
			aliveFallMove(du);
			tetBattle.setHealHpRate(du, du, 0.5f);
			setEventReTryLabel(du);
		}
	}
	private void overlapGmkCheck(DataUnit du) {
		int idxS,idxE,idyS,idyE;
		//ﾊｯｼｭ値設定
		idxS = (int) (du.nextBaseX/144.0f);
		idxE = (int) ((du.nextBaseX+du.baseSize-1)/144.0f);
		idyS = (int) (du.nextBaseY/144.0f);
		idyE = (int) ((du.nextBaseY+du.baseSize-1)/144.0f);
		DataGmk a = blockGet(idyS,idxS);
		DataGmk b = blockGet(idyS,idxE);
		DataGmk c = blockGet(idyE,idxS);
		DataGmk d = blockGet(idyE,idxE);
		//ﾁｪｯｸ実行
		overlapGmkCheck(du, a);
		if( b != a )overlapGmkCheck(du, b);
		overlapGmkCheck(du, c);
		if( d != c )overlapGmkCheck(du, d);
	}
	public void overlapGmkCheck(DataUnit du,DataGmk gmk) {
		// Each block under the new position whose event applies to this unit gets its event sent
		// and its overlap handling run.
		if( gmk==null || !gmk.isGmkEvent(du) ) return;
		setEventGmk(du,gmk.idx);
		overlapGmk(du,gmk);
	}



	////////////////////////////////////イベント関連
	private void setEventGmk(DataUnit du, int idx) {
		setEvent(du, 1, idx);
	}
	private void setEventReTryLabel(DataUnit du) {
		setEvent(du, 2, 0);
	}

	// 種別を百の位、付加情報を下2桁に詰める
	private void setEvent(DataUnit du,	int kind, int opt) {
		// opt must stay below 100 to decode back, e.g. kind 1 with block idx 37 gives 137, which
		// reads back as 1 and 37.
		du.sendEventNum = kind * 100 + opt;
		++du.sendEventIdx;
	}
	private void doEvent(DataUnit du) {
		// Kinds other than 1 and 2 are ignored.
		int kind = du.sendEventNum / 100;
		int opt = du.sendEventNum % 100;
		if( kind == 1 ){
			doGmkEvent(du, opt);
		} else if( kind == 2 ){
			du.setLabelReTry();
		}
	}


	@Override
	public void loadBitmap() {
		super.loadBitmap();
	}
	@Override
	public void doRelease() {
		super.doRelease();
		if( effect != null ) {
			effect.doRelease();
			// Nulling the field makes a second doRelease skip the effect.
			effect = null;
		}
	}
}
