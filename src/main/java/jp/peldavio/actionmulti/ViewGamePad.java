/*
 * Multiplayer gamepad view that turns the local unit's button and flick input into moves, jumps,
 * dodges and attacks. Each frame, upDate lets the base class refresh the button flags, then
 * handles move, jump and attack in that order, but only while the battle has started and the unit
 * is alive and not frozen. Attacks are not applied at once: atkFlagSet and atkFlagSetBlow encode
 * them into sendAtkNum and bump sendAtkIdx, and atkFlagDo decodes a unit's sendAtkNum into stage
 * attack data. Double-tap detection depends on frame counters advanced once per update.
 */
package jp.peldavio.actionmulti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewGamePadAction;

//========================================================================================
//マルチプレイ用にオーバーライド
//ゲームパッドを表示する
//========================================================================================
class ViewGamePad extends TETViewGamePadAction {
	ViewGamePad(Context context) {
		super(context);
	}

	int targetUnitIdxGet()
	{
		// The player target is used when targetSupportFlag is set, otherwise the enemy target; if
		// the chosen target is null, index 0 is returned.
		TETDataUnit	targetUnit = targetSupportFlag ? targetPlayer : targetEnemy;
		return targetUnit==null ? 0 : targetUnit.idx;
	}
	protected void screenFlick(float distX, float distY) {
		DataUnit my = (DataUnit) tetMy;
		doDodge(my, distX, distY);
	}

	void doDodge(DataUnit u,float distX, float distY) {
		if(u.isDeath()==false&&u.stFreeze==0&&tetBattle.isBattleStart()) {
			if(u.useDodge()==false)return;
			// Flick direction in degrees: a flick of (0, 10) gives atan2 = 90.
			float dirangle = (float) (Math.atan2(distY, distX)*180/Math.PI);
			u.direction = unitDirection(dirangle);


			// When the move button is not held, the flick also sets the aim angle that later
			// attacks read.
			if(u.isMy&&isMoveBtn==false)moveBtnAngle = dirangle;

			u.setMotionRotate();


			// Scales the flick so its larger axis becomes 30: (60, 20) gives dist 60 and factor
			// 0.5, so the move is (30, 10).
			float dist = Math.abs(distX)>Math.abs(distY) ? Math.abs(distX):Math.abs(distY);
			dist = 30/dist;
			u.hitMoveSet(distX*dist,distY*dist,10);
			u.resetAct();
			// Incrementing the index, rather than setting a flag, marks each dodge as a new event.
			u.sendDodgeIdx++;
		}
	}
	private long atkBtnDoubleTapCount,jumpBtnDoubleTapCount;
	/**
	 * Starting at -10 keeps an early first press from reading as a double tap: count 3 minus -10
	 * is 13, which is more than 6.
	 */
	private long atkBtnDoubleTapCountSave = -10,jumpBtnDoubleTapCountSave = -10;
	private boolean isAtkBtnSave,isJumpBtnSave;
	private int quickDelayInterVal;

	public void upDate() {
		super.upDate();
		DataUnit my = (DataUnit) tetMy;

		if(my.isDeath()==false&&my.stFreeze==0&&tetBattle.isBattleStart()) {
			moveBtnOperation(my);
			jumpBtnOperation(my);
			atkBtnOperation(my);
		}
	}
	private void moveBtnOperation(DataUnit my)
	{
		if(isMoveBtn) {
			my.direction = unitDirection(moveBtnAngle);
			my.movePowerX = movePowerGetX();
			my.movePowerXCount = my.iceLandingFlag() ? 25:1;
			my.downPower = downPowerGet();
		}else {
			my.downPower = 0;
		}
	}
	private void jumpBtnOperation(DataUnit my)
	{
		++jumpBtnDoubleTapCount;
		// Acts only on the press edge; holding the button does not repeat the jump.
		if(isJumpBtnSave==false&&isJumpBtn) {
			if(my.wallLandingState != 0 && (my.landingFlag==false)) {
				//かべジャンプ！
				jumpStart(my);
				jumpBtnDoubleTapCountSave = 0;
			}else if(jumpBtnDoubleTapCount - jumpBtnDoubleTapCountSave<=6) {
				jumpSuperStart(my);
				jumpBtnDoubleTapCountSave = 0;
			}else {
				jumpStart(my);
				jumpBtnDoubleTapCountSave = jumpBtnDoubleTapCount;
			}
		}
		isJumpBtnSave = isJumpBtn;

		// Releasing the button cuts the jump short by zeroing jumpPowerCount. This is skipped
		// while the reset wait counts down (10 frames after a super jump) or while autoFlag is
		// set.
		if(my.jumpPowerResetWaitCount>0)my.jumpPowerResetWaitCount--;
		else if(isJumpBtn==false&&my.autoFlag==false) {
			my.jumpPowerCount=0;
		}
	}
	void jumpStart(DataUnit u) {
		boolean succesFlag = true;
		if(u.wallLandingState != 0 && (u.landingFlag==false)) {
			// Wall jump pushes away from the wall: +50 x when wallLandingState is 1, otherwise
			// -50, and -40 upward.
			u.hitMoveSet(u.wallLandingState==1?50:-50, -40, 5);
		}else if(u.jumpUseNum<2) {
			if(u.landingFlag==false) u.jumpUseNum++;
		}else {
			succesFlag = false;
		}
		if(succesFlag) {
			sound.playSE(31);
			u.jumpPower = -80;
			u.jumpPowerCount = 8;
			u.jumpPowerResetWaitCount = 0;
			u.jumpImgFix();
		}
	}
	void jumpSuperStart(DataUnit u) {
		if(u.jumpUseNum<2) {
			if(u.landingFlag==false) u.jumpUseNum++;
			sound.playSE(31);
			u.jumpPower = -130;
			u.jumpPowerCount = 13;
			u.jumpPowerResetWaitCount = 10;
			u.jumpImgFix();
		}
	}


	private void atkBtnOperation(DataUnit my) {
		++atkBtnDoubleTapCount;
		if(isAtkBtnSave==false&&isAtkBtn) {
			// A double tap within 6 frames triggers a blow. atkDelay 5 then holds back the normal
			// attack, because it is decremented in this same frame.
			if(atkBtnDoubleTapCount - atkBtnDoubleTapCountSave<=6) {
				atkFlagSetBlow(my);
				atkBtnDoubleTapCountSave = 0;
				my.atkDelay = 5;
			}else {
				atkBtnDoubleTapCountSave = atkBtnDoubleTapCount;
			}
		}
		isAtkBtnSave = isAtkBtn;

		// Holding the button repeats attacks each time atkDelay reaches 0.
		if(my.atkDelay>0)my.atkDelay--;
		else if(isAtkBtn) {
			atkStart(my,moveBtnAngle);
		}
		if(quickDelayInterVal>0)quickDelayInterVal--;
	}
	void atkStart(DataUnit u,float dirAngle) {
		atkFlagSet(u,dirAngle);
		// Aura gives a shorter delay of 5, but only once every 10 frames through
		// quickDelayInterVal. Otherwise the delay is 10, and pending combo counts are used up one
		// per attack.
		if(u.isAura && quickDelayInterVal<=0) {
			quickDelayInterVal = 10;
			u.atkDelay = 5;
		}else if(u.eSklComboFlag > 0) {
			--u.eSklComboFlag;
			u.atkDelay = 10;
		}else {
			u.atkDelay = 10;
			if(u.sklState==0)u.resetAct();
		}
		u.sklState = 0;
		upDateCmdBtn();
	}
	private void atkFlagSet(DataUnit u,float dirAngle) {
		//エンコード
		int dir = DataAtk.atkDirectionEnc(dirAngle);
		// Skill attacks use code 101. Otherwise actVal is mapped to a percent: actVal 500 gives
		// 50, and 1000 gives 100.
		int ekind = (u.sklState==1) ? 101 : (int)((u.actVal/1000f)*100);
		// The direction goes in the thousands place: dir 3 with kind 50 gives 3050.
		ekind += (dir*1000);
		u.sendAtkNum = ekind;
		u.sendAtkIdx++;
	}
	void atkFlagSetBlow(DataUnit u) {
		// A blow costs 100 skill points, with a floor of 0. Code 102 carries no direction.
		u.sklVal = (u.sklVal - 100)<0 ? 0:u.sklVal-100;
		u.sendAtkNum = 102;
		u.sendAtkIdx++;
	}

	/*****************************
	 * 通信対戦を考慮し実処理を行う
	 */
	void atkFlagDo(DataUnit atkData) {
		//攻撃属性のデコード
		int direc = atkData.sendAtkNum/1000;
		// Decodes 3050 into direc 3 and eNum 50.
		int eNum = atkData.sendAtkNum%1000;
		if(eNum==102) {
			atkFlagDoBlow(atkData);
			return;
		}
		Paint cp = null;
		if(atkData.isPlayer()) {
			// A player's attack gets the blue paint only at kind 100; otherwise cp stays null.
			if(eNum==100)cp = atkImgPaintBlue;
		}else {
			cp = eNum==100 ? atkImgPaintRed2 : atkImgPaintRed1;
		}
		Bitmap b = null;
		DataAtk eData = null;
		if(eNum==101) {
			sound.playSE(16,1);
			sound.playSE(19,0.3f);
			b = atkImgSkl;
			tetViewStage.screenFlashBack(40, 0xff000000, 100);
			eData = DataAtk.createAtkSkl(atkData,eNum,direc,b,cp);
		}else {
			sound.playSE(15,0.3f);
			b = atkImgNormal;
			eData = DataAtk.createAtkNormal(atkData,eNum,direc,b,cp);
		}
		atkData.setMotionAtk();
		((ViewStage)tetViewStage).atkDataAdd(eData);
	}
	private void atkFlagDoBlow(DataUnit atkUnit) {
		sound.playSE(23,1);
		((ViewStage)tetViewStage).effect.setEffBlow(atkUnit);

		float ax = atkUnit.getBaseCenterX();
		float ay = atkUnit.getBaseCenterY();

		DataUnit[] eUnit = ((MainActivity)tetActivity).getOpponentData(atkUnit);

		for(DataUnit u:eUnit) {
			float bx = u.getBaseCenterX();
			float by = u.getBaseCenterY();
			float dx = ax-bx;
			float dy = ay-by;
			float l = dx*dx+dy*dy;
			// Only opponents within 680 units (the distance is compared squared) are pushed.
			if(l<(680*680))
			{
				float movex = bx-ax;
				float movey = by-ay;
				// A zero vertical offset is forced to -1 so that dl is never 0 in the division
				// below.
				if(movey==0)movey = -1;
				float dl = Math.abs(movex)> Math.abs(movey) ? Math.abs(movex):Math.abs(movey);
				// Closer targets are pushed harder: the larger axis becomes (680 - dl) * 0.04 +
				// 30, so dl 180 gives a push of 50.
				dl = ((680-dl) * 0.04f + 30) / dl;
				movex *= dl;
				movey *= dl;
				u.hitMoveSet(movex, movey, 30);
			}
		}

	}
	void sklUse(TETDataUnit u) {
		sound.playSE(22);
		u.resetSkl();
		u.sklState = 1;
		upDateCmdBtn();
	}
	@Override
	protected void onDraw(Canvas cvs) {
		super.onDraw(cvs);
		drawUnitInfo(targetEnemy, cvs);
		for(TETDataUnit t:tetPlayerData)drawUnitInfo(t, cvs);
	}
	protected void targetChangeAfter() {
		sound.playSE(2);
		upDateStatusArea();
		upDateCmdBtn();
	}
	@Override
	public void initView(int posX, int posY, int w, int h) {
		super.initView(posX, posY, w, h);
		initTarget((DataUnit)tetMy, tetEnemyData[0]);

		initViewStatus();
		autoBattleBtnInit(366, 2395, 160);
		itemOpenBtnInit(540, 2395, 160);
		chatOpenBtnInit(714, 2395, 160);

		autoItemBtnInit(1067, 2369, 280, 186);
		difficultyLabelInit(25,2515,tetActivity.gameSetting,54);
		initViewContinue(1000, context);
		endBtnInit(850);
		strategyWindowInit(310,1800,820,3);
		addView();//すべての初期化が終了してから
	}

	@Override
	protected void addView() {
		addView(viewContinue);
	}

	private void initViewContinue(int posY,Context context){
		viewContinue.initView(posY,context);
		viewContinue.addTips("蘇生アイテムがあれば復活できるかも・・・");
		viewContinue.addTips("負けても勝点は手に入るよ!");
		viewContinue.addTips("味方のために通信は維持しよう");
		viewContinue.addTips("HPが100万以上になると...");
		viewContinue.addTips("必殺状態になると、攻撃も防御も上がるよ");
		viewContinue.addTips("倒れた後は画面をスクロールして観戦できるよ");
	}

	//========================================================================================
	//ステータス表示部の初期化
	//========================================================================================
	private void initViewStatus()
	{
		final int lCorner = 40;
		int x = lCorner;
		for(TETDataUnit u:tetEnemyData) {
			initViewStatusUnit(u, lCorner, 1570, 240);
		}
		for(TETDataUnit u:tetPlayerData) {
			// Your own unit is skipped here and placed last, in the rightmost panel.
			if(u.isMy) {
				continue;
			}
			// Panels are 240 wide and spaced 280 apart.
			x+=280;
			initViewStatusUnit(u,x,1570,240);
		}
		x+=280;
		initViewStatusUnit(tetMy,x,1570,240);
		canSklAuraInit(1175,1625,210,145);
		canSklLabelInit(1280,1690,36);
	}

	private void initViewStatusUnit(TETDataUnit u,int x,int y,int w)
	{
		// cx is the panel's horizontal centre, used for the centred labels.
		int cx = x+w/2;
		actGaugeInit(u,x,y-26,w,30,"",24);
		hpGaugeInit(u,x,y+4,w,30,"",24);
		sklGaugeInit(u,x,y+196,w,30,"必殺ゲージ",24);
		stateIconInit(u,x,y+151,45);
		nameLabelInit(u,cx,y-11,24);
		stateLabelInit(u,cx,y+52,24);

		x += 30;
		y += 25;
		chrImgInit(u,x,y,180);
		targetMarkInit(u,x,y,180);
		mvpDmgLabelInit(u,x+w-35,y-66);
		sklFlashInit(u,cx-155,y-65,310);
	}

	//========================================================================================
	//キャラアイコンボタンがクリックされたときの処理
	//index=0~:キャラボタンがクリックされた
	//========================================================================================
	protected void onTapChrBtn(int index) {
		// Tapping a player icon uses the skill when it is available, and otherwise targets that
		// player. Tapping an enemy icon cycles to the next enemy.
		TETDataUnit pre = tetUnitData[index];
		if(pre.isPlayer()) {
			if(canSklUse()) {
				sklUse(tetMy);
			}else {
				targetChange(pre);
			}
		}else {
			targetChangeNext(targetEnemy, false);
		}
	}
	//========================================================================================
	//ステータス表示部の内容を更新する（再描画を要求する）
	//========================================================================================
	public void upDateStatusArea()
	{
		// Redraw only; the status values are read again in onDraw.
		postInvalidate();
	}


	//========================================================================================
	//コマンドボタンの表示を更新する（このクラスでは何もしない）
	//========================================================================================
	public void upDateCmdBtn()
	{
	}

	@Override
	public void loadBitmap(){
		super.loadBitmap();
	}

	@Override
	public void doRelease(){
		super.doRelease();
	}


}
