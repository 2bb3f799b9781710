/*
 * Turns touch input into actions for the local unit each frame, and lays out and draws the battle
 * status area. A swipe becomes a dodge. upDate runs the base update and then, unless the unit is
 * dead, frozen or the battle has not started, handles the move, jump and attack buttons in that
 * order. A press is found by comparing the pressed flag with the one saved last frame. A double
 * tap is found by comparing frame counters. Attacks are packed into sendAtkNum and sendAtkIdx, and
 * atkFlagDo unpacks sendAtkNum to build a normal attack, a special attack or a shockwave.
 */
package jp.peldavio.actionboss;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewGamePadAction;

//画像配置定義クラス
class ViewGamePad extends TETViewGamePadAction {
	private boolean isJumpBtnSave,isAtkBtnSave;
	private int quickDelayInterVal;
	/**
	 * Each counter grows by one per upDate, whether or not a button is pressed.
	 */
	private long atkBtnDoubleTapCount,jumpBtnDoubleTapCount;//衝撃波・強ジャンプのダブルタップ判定用カウンタ
	/**
	 * Starting at -10 means the counter's first value of 1 gives an interval of 11, above the
	 * limit of 6, so the first press after start can never count as a double tap.
	 */
	private long atkBtnDoubleTapCountSave=-10,jumpBtnDoubleTapCountSave=-10;

	ViewGamePad(Context context){
		super(context);
	}

	//攻撃対象のidx取得
	int targetUnitIdxGet() {
		TETDataUnit targetData = targetSupportFlag? targetPlayer : targetEnemy;
		// With no target, idx 0 is returned.
		return targetData == null? 0 : targetData.idx;
	}
	//画面上でのスワイプに対しての動作
	@Override
	protected void screenFlick(float moveX, float moveY) {//スワイプによるダッシュ
		doDodge((DataUnit)tetMy,moveX,moveY);
	}
	void doDodge(DataUnit dataUnit, float moveX, float moveY) {
		if(dataUnit.isDeath() || dataUnit.stFreeze!=0 || !tetBattle.isBattleStart())return;//倒れてるか動作停止中は何もナシ

		if(!dataUnit.useDodge() )return;//スワイプ回避の回数が無い場合

		// atan2 gives radians in -π..π, converted here to degrees.
		float angle = (float) (Math.atan2(moveY,moveX) * 180 / Math.PI);
		dataUnit.direction = unitDirection(angle);

		// The swipe angle becomes the attack angle only for the own unit and only while the move
		// button is not held.
		if(dataUnit.isMy && !isMoveBtn)moveBtnAngle = angle;

		//スワイプ角度によるダッシュ
		dataUnit.setMotionRotate();//スワイプ判定

		float moveXAbs = Math.abs(moveX), moveYAbs = Math.abs(moveY);
		float moveMaxAbs = moveXAbs > moveYAbs ? moveXAbs : moveYAbs;

		//xyどちらかフリックスピードが30　となるように移動力倍率設定
		float dodgeSpan = 30;
		// This scales the larger axis to 30, e.g. a swipe of (60, -20) gives a factor of 0.5 and a
		// move of (30, -10).
		float dodgeSpd = dodgeSpan/moveMaxAbs;//定数：回避距離（フリックでの移動量最大値）
		moveX *= dodgeSpd;
		moveY *= dodgeSpd;

		dataUnit.hitMoveSet(moveX,moveY,10);

		dataUnit.resetAct();//回避で行動値リセット攻撃時と同じ
		dataUnit.sendDodgeIdx++;
	}

	//十字型操作系
	@Override
	public void upDate() {
		super.upDate();

		DataUnit my = (DataUnit)tetMy;
		if(my.isDeath() || my.stFreeze!=0 || !tetBattle.isBattleStart())return;//倒れたか操作停止中
		moveBtnOperation(my);
		jumpBtnOperation(my);
		atkBtnOperation(my);
	}

	//移動ボタン操作
	private void moveBtnOperation(DataUnit my) {
		if(isMoveBtn){
			my.direction = unitDirection(moveBtnAngle);
			my.movePowerX = movePowerGetX();//移動方向を向かせる
			// On ice the push lasts 25 frames instead of 1.
			my.movePowerXCount = my.iceLandingFlag()? 25 : 1;//とりあえず1フレーム
			my.downPower = downPowerGet();
		}else{
			my.downPower = 0;
		}
	}
	//ジャンプボタン操作
	private void jumpBtnOperation(DataUnit my) {
		jumpBtnDoubleTapCount++;//どっちみちカウント
		if(!isJumpBtnSave && isJumpBtn){//ジャンプボタンを押した
			// When clinging to a wall in the air, every press is a wall jump, and the saved
			// counter of 0 makes the next tap measure a long interval.
			if(my.wallLandingState!=0 && !my.landingFlag){
				jumpStart(my);
				jumpBtnDoubleTapCountSave = 0;
			}else{//ダブルタップなら強ジャンプ
			  long jumpBtnDoubleTapCountInterval = jumpBtnDoubleTapCount-jumpBtnDoubleTapCountSave;
				jumpBtnDoubleTapCountSave=jumpBtnDoubleTapCount;
				// For example, presses at frames 100 and 104 give 4, which is within 6, so a
				// strong jump follows. The save is then reset so a third tap cannot chain.
				if(jumpBtnDoubleTapCountInterval <= 6){
					jumpSuperStart(my);
					jumpBtnDoubleTapCountSave = 0;
				}else{
					jumpStart(my);
				}
			}
		}
		// Saving the flag makes the press check fire only on the frame the button goes down.
		isJumpBtnSave = isJumpBtn;
		//離しても軽減されない時間中は処理スキップ
		if(my.jumpPowerResetWaitCount>0){
			my.jumpPowerResetWaitCount--;
		}else if(!isJumpBtn && !my.autoFlag){//離したら1段階目に戻る
			my.jumpPowerCount =0;
		}
	}

	void jumpStart(DataUnit my) {
		boolean jumpFlag=false;
		if(my.wallLandingState!=0 && !my.landingFlag){
			//壁の反対向きにジャンプ！
			my.hitMoveSet(my.wallLandingState==1?50:-50,-40, 5);//x方向の移動力セット、y方向は固定で吹っ飛ばし（空中移動力に影響されない）
			jumpFlag=true;
		}else if(my.jumpUseNum < 2){//ジャンプ回数1回まで&空中の場合のみスキル発動＝余裕で2段ジャンプ可能
			// A jump from the ground uses no count, so one ground jump plus up to two air jumps
			// fit under the limit of 2.
			if(!my.landingFlag)my.jumpUseNum++;
			jumpFlag=true;
		}
		if(jumpFlag){
	    sound.playSE(31);
			if(my.isBoss){
				// A boss jumps a little higher and longer than other units.
				my.jumpPower = -85f;
				my.jumpPowerCount = 9;
			}else{
				my.jumpPower = -80f;//1段目の高さ
				my.jumpPowerCount = 8;
			}
			my.jumpPowerResetWaitCount=0;

			my.jumpImgFix();
		}
	}
	//ダブルタップで強ジャンプ
	void jumpSuperStart(DataUnit my) {
		if(my.jumpUseNum < 2){//ジャンプ回数1回まで&空中の場合のみスキル発動＝余裕で2段ジャンプ可能
			if(!my.landingFlag)my.jumpUseNum++;
			sound.playSE(31);
			my.jumpPower = -130f;
			my.jumpPowerCount = 13;
			// For 10 frames a release cannot reset jumpPowerCount.
			my.jumpPowerResetWaitCount=10;//ウェイトが切れないと高ジャンプの高さリセットされず空高く飛び上がるのでそれを回避するウェイト設定

			my.jumpImgFix();
		}
	}

	//攻撃ボタン操作
	private void atkBtnOperation(DataUnit my) {
		atkBtnDoubleTapCount++;//ダブルタップのインターバルカウント
		if(!isAtkBtnSave && isAtkBtn){//攻撃ボタンを押した
			long atkBtnDoubleTapCountInterval = atkBtnDoubleTapCount-atkBtnDoubleTapCountSave;
			atkBtnDoubleTapCountSave=atkBtnDoubleTapCount;
			// A second press within 6 frames fires a shockwave. The delay of 5 is counted down in
			// this same call, so no normal attack starts on this frame.
			if(atkBtnDoubleTapCountInterval <= 6){
				atkFlagSetBlow(my);
				atkBtnDoubleTapCountSave = 0;
				my.atkDelay = 5;//攻撃ディレイ短縮
			}
		}
		isAtkBtnSave = isAtkBtn;
		// Holding the button repeats attacks. A delay of 10 puts them 11 frames apart, and a delay
		// of 5 puts them 6 frames apart.
		if(my.atkDelay>0){
			my.atkDelay--;
		}else if(isAtkBtn){//攻撃出来るとき
			atkStart(my, moveBtnAngle);
		}
		if(quickDelayInterVal>0)quickDelayInterVal--;
	}

	void atkStart(DataUnit my, float moveBtnAngle) {
		atkFlagSet(my,moveBtnAngle);
		// quickDelayInterVal is still above 0 when the next quick attack would fire, so held
		// attacks under aura alternate between the short delay and the normal one.
		if(my.isAura && quickDelayInterVal <=0){//エクス中ならお早い攻撃
			quickDelayInterVal=10;
			my.atkDelay = 5;
		}else if(my.eSklComboFlag>0){
			my.eSklComboFlag--;
			my.atkDelay = 10;
		}else{
			my.atkDelay = 10;//攻撃ディレイ
			// The action value is reset only for a plain attack and not after a special.
			if(my.sklState == 0)my.resetAct();//通常行動
		}
		// Clearing the state means only one attack uses the special after sklUse.
		my.sklState = 0;//スキルは一度使ったらおしまい
		upDateCmdBtn();//オートアイコン更新
	}

	//攻撃フラグセット
	private void atkFlagSet(DataUnit my, float moveBtnAngle) {
		int atkDirection = DataAtk.atkDirectionEnc(moveBtnAngle);
		// A special uses 101. Otherwise actVal is scaled to a percentage, e.g. 750 gives 75.
		int atkImgNum = my.sklState==1?101 : (int)(my.actVal / 1000f*100);
		// For example, direction 3 with image 75 packs to 3075.
		my.sendAtkNum = atkDirection*1000 + atkImgNum;
		my.sendAtkIdx++;
	}
	//攻撃フラグセット（衝撃波）
	void atkFlagSetBlow(DataUnit my) {
		my.sklVal -= 100;
		// The shockwave costs 100 skill points, and the value is floored at 0.
		if(my.sklVal<0)my.sklVal =0;
		my.sendAtkNum = 102;//衝撃波
		my.sendAtkIdx++;
	}
	//攻撃生成実処理
	void atkFlagDo(DataUnit dataUnit) {
		int atkDirection = dataUnit.sendAtkNum / 1000;
		// For example, 3075 splits into direction 3 and image 75. The shockwave's 102 splits into
		// direction 0 and image 102.
		int atkImgNum = dataUnit.sendAtkNum % 1000;

		if(atkImgNum == 102){
			atkFlagDoBlow(dataUnit);
			return;
		}

		Paint atkPaint=null;
		if(dataUnit.isPlayer()){
			// A player unit gets the blue paint only for image 100 and null otherwise, while other
			// units get one of two reds.
			if(atkImgNum == 100)atkPaint=atkImgPaintBlue;
		}else{
			atkPaint=atkImgNum == 100?atkImgPaintRed2:atkImgPaintRed1;//攻撃エフェクト色
		}

		DataAtk atkData;
		if(atkImgNum == 101){//必殺攻撃
			sound.playSE(16,1.0f);//必殺音
			sound.playSE(19,0.3f);
			// A special attack adds two sounds and a black screen flash before the special attack
			// data is built.
			tetViewStage.screenFlashBack(40,Color.BLACK,100);
			atkData = DataAtk.createAtkSkl(dataUnit,atkImgNum,atkDirection,atkImgSkl,atkPaint);
		}else{
			sound.playSE(15,0.3f);
			atkData = DataAtk.createAtkNormal(dataUnit,atkImgNum,atkDirection,atkImgNormal,atkPaint);
		}

		dataUnit.setMotionAtk();

		((ViewStage)tetViewStage).atkDataAdd(atkData);
	}
	//衝撃波フラグセット実処理
	private void atkFlagDoBlow(DataUnit dataUnit) {
		sound.playSE(23,1.0f);//必殺音
		((ViewStage)tetViewStage).effect.setEffBlow(dataUnit);//エフェクト

		float myX = dataUnit.getBaseCenterX();
		float myY = dataUnit.getBaseCenterY();
		//攻撃データ処理
		for(DataUnit eUnit:((BattleActivity)tetActivity).getOpponentData(dataUnit)){
			float eUnitX = eUnit.getBaseCenterX();
			float eUnitY = eUnit.getBaseCenterY();
			// Squared distance is compared with 680 squared, which avoids a square root.
			float distance = (myX-eUnitX)*(myX-eUnitX)+(myY-eUnitY)*(myY-eUnitY);
			float area = 680*680;
			if(distance < area){//範囲内
				float moveX = eUnitX - myX;
				float moveY = eUnitY - myY;
				// A target level with the user still gets a vertical push of -1.
				if(moveY == 0)moveY=-1;//x軸平行対策
				float moveXAbs = Math.abs(moveX), moveYAbs = Math.abs(moveY);
				float moveMaxAbs = moveXAbs > moveYAbs ? moveXAbs : moveYAbs;

				float basePower=30;
				float blowSpdPlus = 680-moveMaxAbs;
				// Closer targets fly further. At 340 horizontal the factor is (30+13.6)/340,
				// giving a push of about (43.6, -0.13).
				float dodgeSpd = (basePower + blowSpdPlus*0.04f)/moveMaxAbs;//定数：吹き飛び距離（フリックでの移動量最大値）
				moveX *= dodgeSpd;
				moveY *= dodgeSpd;

				eUnit.hitMoveSet(moveX,moveY,30);
			}
		}
	}

	void sklUse(TETDataUnit my) {
		sound.playSE(22);
		my.resetSkl();
		// With state 1, the next atkFlagSet sends special image 101.
		my.sklState = 1;
		upDateCmdBtn();
	}

//描画

	//ステータスエリア
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		drawUnitInfo(targetEnemy, canvas);//手配書表示
		// The enemy target is drawn first, then each player.
		for(TETDataUnit playerData:tetPlayerData)drawUnitInfo(playerData, canvas);
	}

	//ステータスエリアアップデート
	@Override
	protected void targetChangeAfter(){
		sound.playSE(2);

		upDateStatusArea();
		upDateCmdBtn();
	}

//初期化系

	//初期化
	@Override
	public void initView(int endCount, int vBtnX, int hBtnX, int btnY) {
		super.initView(endCount, vBtnX, hBtnX, btnY);

		//情報エリア
		initTarget((DataUnit)tetMy,tetEnemyData[0]);
		initViewStatus();

		int iconSize = 160;
		int btnWidth = 280;
		int btnHeight = 186;
		int btnX=366,btnX1, btnX2;
		// The btnY argument is replaced with 2395, and the three icons are spaced 174 apart.
		btnY=2395; btnX1=btnX+174; btnX2=btnX1+174;
		autoBattleBtnInit(btnX,btnY,iconSize);
		itemOpenBtnInit(btnX1,btnY,iconSize);
		chatOpenBtnInit(btnX2,btnY,iconSize);
		autoItemBtnInit(1067,2369,btnWidth,btnHeight);

		//戦力表示
		difficultyLabelInit(25,2515,tetActivity.gameSetting,54);

		//コンティニューエリア
		initViewContinue(1000,context);
		endBtnInit(850);

		//戦略ウィンドウ
		int wordX=310,wordY=1800,wordW=820,wordLine=3;
		strategyWindowInit(wordX,wordY,wordW,wordLine);

		addView();
	}

	//ビュー追加
	@Override
	protected void addView(){
		// The continue board is added last so it sits in front.
		addView(viewContinue);//最前面はコンティニューボード
	}

	private void initViewContinue(int timeProgX,Context context){
		viewContinue.initView(timeProgX,context);

		//ヒント追加
		viewContinue.addTips("蘇生アイテムがあれば復活できるかも・・・");
		viewContinue.addTips("負けても勝点は手に入るよ!");
		viewContinue.addTips("味方のために通信は維持しよう");
		viewContinue.addTips("HPが100万以上になると...");
		viewContinue.addTips("必殺状態になると、攻撃も防御も上がるよ");
		viewContinue.addTips("倒れた後は画面をスクロールして観戦できるよ");
	}

	//キャラゲージ
	private void initViewStatus(){
		int statusX=40, statusY=1570;
		// A step of 280 is the gauge width of 240 plus a gap of 40.
		int statusW=240, interval=40+240;

		//キャラ名・HPゲージ・必殺ゲージ　隣り合わせ
		int enemyCount=tetEnemyData.length;
		for(int i=0;i<enemyCount;i++){
			// Every enemy is laid out at the same position.
			initViewStatusUnit(tetEnemyData[i],statusX,statusY,statusW);
		}

		//プレイヤーステータス（味方>自分）
		int posX=statusX;
		int playerCount=tetPlayerData.length;
		// Allies go left to right, starting one step right of statusX, and the own unit comes
		// last. With two allies they sit at 320 and 600, and the own unit at 880.
		for(int i=0;i<playerCount;i++){
			if(!tetPlayerData[i].isMy){
				posX+=interval;
				initViewStatusUnit(tetPlayerData[i],posX,statusY,statusW);
			}
		}
		//自分
		posX+=interval;
		initViewStatusUnit(tetMy,posX,statusY,statusW);

		//必殺可能オーラ
		canSklAuraInit(statusX+1135,statusY+55,210,145);
		//必殺エフェクトテキスト
		canSklLabelInit(statusX+1240,statusY+120,36);
	}

	private void initViewStatusUnit(TETDataUnit tetDataUnit, int startX, int startY, int width){
		int labelX=startX+width/2;
		//ゲージ
		int actHeight=30;
		actGaugeInit(tetDataUnit,startX,startY-26,width,actHeight,"",24);//SE 1行動値ストロークを後ろに回したので影必要ナシ
		hpGaugeInit(tetDataUnit,startX,startY+4,width,actHeight,"",24);
		// The skill gauge sits below the other gauges, at startY+196.
		sklGaugeInit(tetDataUnit,startX,startY+actHeight*6+16,width,actHeight,"必殺ゲージ",24);

		//状態バッドステアイコン
		stateIconInit(tetDataUnit,startX,startY+actHeight*5+1,actHeight+15);

		//キャラ名
		int labelSize=actHeight-6;
		nameLabelInit(tetDataUnit,labelX,startY-11,labelSize);//キャラ名と絵sステータス表示
		stateLabelInit(tetDataUnit,labelX,startY+52,labelSize);

		//キャラ画像
		int drawSize = 180;
		chrImgInit(tetDataUnit,startX+30,startY+25,drawSize);
		//ターゲットマーク
		targetMarkInit(tetDataUnit,startX+30,startY+25,drawSize);

		//MvpときDmgラベル
		mvpDmgLabelInit(tetDataUnit,startX+width-5,startY-41);

		//必殺エフェクト
		sklFlashInit(tetDataUnit,labelX-155,startY-40,310);
	}

	//ステータスエリアのキャラ画像を押した場合のコマンドボード処理
	@Override
	protected void onTapChrBtn(int posIdx){
		TETDataUnit tapDataUnit = tetUnitData[posIdx];
		if(tapDataUnit.isPlayer()){
			// Tapping any player unit fires the special if it is ready. Otherwise that unit
			// becomes the target, and tapping an enemy moves to the next enemy target.
			if(canSklUse()){//自キャラに必殺準備が出来ている場合スキル発動
				sklUse(tetMy);
			}else{//それ以外はタップしたキャラをターゲット
				targetChange(tapDataUnit);
			}
		}else{
			targetChangeNext(targetEnemy,false);
		}
	}

	//ステータスエリアの再描画
	@Override
	public void upDateStatusArea(){
		postInvalidate();
	}

	@Override//このクラスでは何もしない
	public void upDateCmdBtn() {}

	@Override//画像読み込み
	public void loadBitmap(){
		super.loadBitmap();
	}

	@Override//解放処理
	public void doRelease(){
		super.doRelease();
	}
}
