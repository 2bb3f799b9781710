/*
 * Runs a stage's per-frame game logic and drawing. upDateDrawThread moves each unit this device
 * simulates: gravity and jump force, block collision, clamping to the field, and overlap events.
 * It then updates attacks and runs the events and attacks that units have flagged through their
 * counters. Collision writes landingCheckFlag and wallLandingCheckState, which the loop compares
 * with the last frame's values. drawCanvas2 draws the world and drawCanvas3 the HUD. Both draw
 * nothing, as upDate does nothing, until stageDataSetComplete is set.
 */
package jp.peldavio.actionmulti;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Random;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETLabel;

//////////////////////////////////////////
//ステージのゲーム的アップデート的な処理が集まってる
//////////////////////////////////////////
class ViewStage extends ViewStageSystem{

	private Paint cmdWindowPaint;				//コマンドウィンドウ
	private Paint cmdWindowPaintStroke;
	private RectF cmdWindowRect;
	private TETLabel cmdWindowLabel;
	/**
	 * Frames left to show the command window: cmdWindowShow sets 80 and each cmdWindowDraw call
	 * counts down one.
	 */
	private int cmdWindowDrawCount;				//出現カウント

	ViewStage(Context context) {			//コンストラクタ
		super(context);
		// effect and mission must exist before initView and loadBitmap, which use them; doRelease
		// frees effect.
		effect = new GameEffect(context);
		mission = new GameMission();
	}

	public void initView(int inLeft, int inTop, int inWidth,
			int inHeight) {
        super.initView(inLeft, inTop, inWidth, inHeight);
        super.startWinPointInit(tetActivity.winPoint);
        super.startCountInit(950, 80);
        super.gameOverInit(630);				//ゲームオーバー文字描画
        logInit();
        mission.initView();
        cmdWindowInit();
        // Runs after every init step above, so all parts are ready when the view is added.
        addView();
	}

	protected void drawCanvas2(boolean isDraw, Canvas canvas) {
		super.drawCanvas2(isDraw, canvas);
		if( stageDataSetComplete == false ) return;
		blackGroundDraw(canvas);				//暗い背景描画
		// Draw order sets layering: background, map, enemies, players, mission marks, effects,
		// attacks, then text on top.
		for( TETBitmap block : groundBlock ){	//背景描画
			block.drawCanvas(canvas);
		}
		//マップ
		for( DataGmk obj : gmkAllArr ){
			obj.drawCanvas(isDraw, canvas);
		}
		//敵
		for( DataUnit obj : enemyData ){
			// Enemies stop being drawn once their death motion ends; players are always drawn.
			if( obj.isDeathMotionEnd() == false ){
				obj.drawUnit(isDraw, canvas);
			}
		}
		//プレイヤー
		for( DataUnit obj : playerData ){
			obj.drawUnit(isDraw, canvas);
		}
		//ミッション噴き出し
		mission.drawCanvasMark(canvas);
		//エフェクト
		effect.drawCanvas(canvas);
		//攻撃
		atkDataDraw(isDraw, canvas);
		//キャラテキスト
		for( DataUnit obj : unitData ){
			obj.drawCanvasDmgLabel(canvas);
			obj.drawCanvasTalk(screenScrollGetX()
					, screenScrollGetY(), canvas);
		}
	}

	protected void drawCanvas3(boolean isDraw, Canvas canvas) {
		super.drawCanvas3(isDraw, canvas);
		if( stageDataSetComplete == false ) return;
		//ログ表示
		logDraw(canvas);
		//ミニマップ描画
		miniMapDraw(canvas);
		//ミッションパネル描画
		mission.drawCanvas(canvas);
		//コマンドウィンドウ描画
		cmdWindowDraw(canvas);
	}

	/**
	 * Mission logic runs before the parent's drawing update on each tick.
	 */
	void upDate() {						//アップデートスレッド
		if( stageDataSetComplete == false ) return;
		mission.upDate();
		super.upDateDraw();
	}

	public void upDateDrawThread(){					//ゲーム処理関連のアップデート
		boolean isHost = tetActivity.isHost();
		for( DataUnit obj : unitData ){
			// A unit is simulated only if it is this device's own unit, or a CPU unit while this
			// device is host, and its stFreeze is 0.
			if ((obj.isMy||(isHost&&obj.isCpu))&&(obj.stFreeze == 0)) {
					// Cleared each frame so that only this frame's collisions can set them; they
					// are compared with landingFlag and wallLandingState below.
					obj.landingCheckFlag = false;		//着地判定初期化
					obj.wallLandingCheckState = 0;		//壁ジャンプ判定初期化
				    //重量分重力強まる
					obj.movePowerY = 30;
					obj.movePowerY += obj.downPower;
					jumpUpDate( obj );				//ジャンプ処理
						obj.moveUpDateStart();			//移動状態へコピー
					hitGmkCheck(obj);				//壁めり込み処理
					hitOutsideAreaCheck(obj);		//バトルフィールドの範囲外に行った場合の対処
						obj.moveUpDateEnd();			//移動状態をコピーバック
					overlapGmkCheck(obj);			//重なったときのイベント処理
					// landingChange runs only when the landed state flips, not on every frame
					// spent on the ground.
					if( obj.landingFlag != obj.landingCheckFlag ){		//着地状態変化
						obj.landingFlag = obj.landingCheckFlag;
						landingChange(obj);
					}
					if( obj.wallLandingState != obj.wallLandingCheckState ){//壁処理変化状態変化
						obj.wallLandingState = obj.wallLandingCheckState;
					}
			}
		}
		atkDataUpDate();								//攻撃処理
		for( DataUnit obj : unitData ){
			// doEvent fires when a unit's counter differs from its saved copy. This covers every
			// unit, not only simulated ones. Two setEvent calls within one frame give one doEvent
			// call with the last sendEventNum.
			if( obj.sendEventIdxSave != obj.sendEventIdx ){
				obj.sendEventIdxSave = obj.sendEventIdx;
				doEvent(obj);
			}
			if( obj.sendAtkIdxSave != obj.sendAtkIdx ){
				obj.sendAtkIdxSave = obj.sendAtkIdx;
				viewGamePad.atkFlagDo(obj);			//攻撃処理
			}
		}
		// Scrolls so the own unit's centre sits 720 right of and 1280 below the scroll position.
		if( tetMy.isAlive() ){//画面スクロール
			screenScroll(tetMy.getBaseCenterX() - 720
					, tetMy.getBaseCenterY() - 1280);
		}
	}
	/**
	 * ジャンプパワー減少処理
	 */
	void jumpUpDate(DataUnit inUnit) {
			// jumpPower holds while jumpPowerCount runs down. Then it decays by 0.87 per frame
			// while below -1, for example -20, -17.4, -15.14, and any value at or above -1 becomes
			// 0.
			inUnit.movePowerY += inUnit.jumpPower;
		if (inUnit.jumpPowerCount > 0) {	//上昇中
			inUnit.jumpPowerCount--;
		} else {							//落下中
			if (inUnit.jumpPower < -1) {
				inUnit.jumpPower *= 0.87f;		//ジャンプ減少
			} else {
				inUnit.jumpPower = 0;
			}
		}
	}

	private void landingChange(DataUnit inUnit){	//着地状態変化処理
		if(inUnit.landingFlag){
			// Leaving the ground counts as one jump used, so walking off a ledge also adds to
			// jumpUseNum.
			inUnit.jumpUseNum = 0;		//ジャンプ回数リセット
		}else{
			inUnit.jumpUseNum++;
		}
	}

	/**
	 * めり込み処理
	 * @param inUnit
	 */
	private void hitGmkCheck(DataUnit inUnit){
		// Cell index is the coordinate divided by 144. The max edge uses baseSize-1, so at x 144
		// with size 144 both indexes are 1. The four corner cells are checked, and a repeated cell
		// on the same row is skipped.
		int minXGmkCellNum = (int)(inUnit.nextBaseX/144.0f);
		int maxXGmkCellNum = (int)((inUnit.nextBaseX+inUnit.baseSize-1)/144.0f);
		int minYGmkCellNum = (int)(inUnit.nextBaseY/144.0f);
		int maxYGmkCellNum = (int)((inUnit.nextBaseY+inUnit.baseSize-1)/144.0f);
		DataGmk obj1 = blockGet(minYGmkCellNum, minXGmkCellNum);
		DataGmk obj2 = blockGet(minYGmkCellNum, maxXGmkCellNum);
		DataGmk obj3 = blockGet(maxYGmkCellNum, minXGmkCellNum);
		DataGmk obj4 = blockGet(maxYGmkCellNum, maxXGmkCellNum);
		hitGmkCheck(inUnit, obj1);
		if( obj2 != obj1 ) hitGmkCheck(inUnit, obj2);
		hitGmkCheck(inUnit, obj3);
		if( obj4 != obj3 ) hitGmkCheck(inUnit, obj4);
	}

	private void hitGmkCheck(DataUnit inUnit,DataGmk inGmk){
		// Cells for which isMoveLimitGmk is false never block.
		if ( isMoveLimitGmk(inGmk) == false ){	//めり込んでもいいマップ
			return;
		}
		boolean isHit = false;
		int playerFaceRightLeftNo = -1;	//ぶつかった方向
		float gmkY	= inGmk.baseY;
		float gmkYB = inGmk.baseY+inGmk.baseSize;
		float unitY	= inUnit.baseY;
		// The direction is chosen from the current position, not the next one. Vertical cases win,
		// and horizontal pushing applies only while the rows overlap.
		float unitYB = inUnit.baseY+inUnit.baseSize - 1;

		if( unitYB <= gmkY ){//上から突っ込んだ
			if(	(inUnit.nextBaseY+inUnit.baseSize >= gmkY)&&(moveLimitUp(inGmk)==false) ){//上から突っ込んだ
						// Snaps the unit to rest on the block; with block top 288 and size 144,
						// nextBaseY becomes 144.
						inUnit.nextBaseY = gmkY-inUnit.baseSize;
						inUnit.landingCheckFlag = true;
						playerFaceRightLeftNo = 0;
						isHit = true;
			}
		}else if( unitY >= gmkYB ){//下から突っ込んだ
			if( (inUnit.nextBaseY <= gmkYB)&&(moveLimitDown(inGmk)==false) ){
						inUnit.nextBaseY = gmkYB;
						isHit = true;
						playerFaceRightLeftNo = 2;
			}
		}else if( inUnit.baseX > inUnit.nextBaseX ){	//左に移動
			float gmkXB = inGmk.baseX+inGmk.baseSize;
			if( (inUnit.nextBaseX <= gmkXB)&&(moveLimitRight(inGmk)==false) ){
						inUnit.nextBaseX = gmkXB;
						isHit = true;
						inUnit.wallLandingCheckState = 1;	//壁右
						playerFaceRightLeftNo = 1;
			}
		}else if( inUnit.baseX < inUnit.nextBaseX ){	//右に移動
			float gmkX = inGmk.baseX;
			if( (inUnit.nextBaseX+inUnit.baseSize >= gmkX)&&(moveLimitLeft(inGmk)==false) ){
						inUnit.nextBaseX = gmkX - inUnit.baseSize;
						isHit = true;
						inUnit.wallLandingCheckState = 2;	//壁左
						playerFaceRightLeftNo = 3;
			}
		}
		// hitGmk runs only when the unit was pushed and the block accepts an event for this unit.
		if( isHit && inGmk.isGmkEvent(inUnit) ){

			hitGmk(inUnit, inGmk, playerFaceRightLeftNo);
		}
	}

	private void hitOutsideAreaCheck(DataUnit inUnit){
		// The bottom at 3600 counts as ground. A live player always takes a rate-1 hit. A live
		// enemy takes it only when nextInt(5) is 0, one time in five. A dead unit resting there
		// goes to reTryDoCheck each frame.
		if( inUnit.nextBaseY > 3600 - inUnit.baseSize ){//めり込んだ
			inUnit.nextBaseY = 3600 - inUnit.baseSize;
			inUnit.landingCheckFlag = true;
			if( inUnit.isAlive() ){
				//敵は5回に1回だけ落下ダメージ
				if( !(inUnit.isEnemy()
						&&(new Random().nextInt(5) != 0)) ){
					tetBattle.setDmgHpRate(inUnit,inUnit,1);
					reTrySetCheck(inUnit);	//復活
				}
			}else{//死んでるので復活判定へ行く
				reTryDoCheck(inUnit);	//復活
			}
		}else if( inUnit.nextBaseY < 0 ){
			inUnit.nextBaseY = 0;
		}
		//ここから横幅
		if( inUnit.nextBaseX < 0 ){
			inUnit.nextBaseX = 0;
		}else if( inUnit.nextBaseX > 5760-inUnit.baseSize ){
			inUnit.nextBaseX = 5760-inUnit.baseSize;
		}
	}

	private void reTrySetCheck(DataUnit inUnit){
		//穴に落ちたらリスタートになるよ（リスタートは１回だけ
		if( inUnit.reTryNum++ >= 1 ) return;	//リトライ2回目終了

		inUnit.reTryCount = 10;					//10フレした後に復活
		inUnit.reTryFlag = true;
	}

	private void reTryDoCheck(DataUnit inUnit){	//復活判定
		if( inUnit.stRevive != 0 ){//復活中
			aliveFallMove(inUnit);			//落下へ移行
		}else{//リトライ処理中
			if( inUnit.reTryFlag ){
				// Post-decrement with a start of 10 fires on the eleventh call. It then heals at
				// rate 0.5 and raises the retry label event.
				if( inUnit.reTryCount-- <= 0 ){	//リトライまで10フレは待ってみる
					inUnit.reTryFlag = false;
					aliveFallMove(inUnit);		//落下へ移行
					tetBattle.setHealHpRate(inUnit,inUnit,0.5f);
					setEventReTryLabel( inUnit );
				}
			}
		}
	}

	/**
	 * 重複処理
	 * @param inUnit
	 */
	private void overlapGmkCheck(DataUnit inUnit){
		int minXGmkCellNum = (int)(inUnit.nextBaseX/144.0f);
		int maxXGmkCellNum = (int)((inUnit.nextBaseX+inUnit.baseSize-1)/144.0f);
		int minYGmkCellNum = (int)(inUnit.nextBaseY/144.0f);
		int maxYGmkCellNum = (int)((inUnit.nextBaseY+inUnit.baseSize-1)/144.0f);
		DataGmk obj1 = blockGet(minYGmkCellNum, minXGmkCellNum);
		DataGmk obj2 = blockGet(minYGmkCellNum, maxXGmkCellNum);
		DataGmk obj3 = blockGet(maxYGmkCellNum, minXGmkCellNum);
		DataGmk obj4 = blockGet(maxYGmkCellNum, maxXGmkCellNum);
		overlapGmkCheck(inUnit, obj1);
		if( obj2 != obj1 ) overlapGmkCheck(inUnit, obj2);
		overlapGmkCheck(inUnit, obj3);
		if( obj4 != obj3 ) overlapGmkCheck(inUnit, obj4);
	}
	public void overlapGmkCheck(DataUnit inUnit,DataGmk inGmk){
		if( (inGmk != null) && inGmk.isGmkEvent(inUnit) ){//重複処理が行われるならイベント発行
			// The event is raised for doEvent, and overlapGmk acts on this device straight away.
			setEventGmk(inUnit, inGmk.idx);
			overlapGmk(inUnit, inGmk);
		}
	}
	//-------------------------------------こっから受信のターン
	private void setEventGmk(DataUnit inUnit,int inDataIdx){
		setEvent( inUnit, 1, inDataIdx );
	}
	private void setEventReTryLabel(DataUnit inUnit){
		setEvent(inUnit,2, 0 );
	}
	private void setEvent(DataUnit inUnit,int inState,int inNum) {		//イベント発行
		//マップイベントを発行する時数字はマップ番号を入れる
		inUnit.sendEventNum = 100 * inState + inNum;
		inUnit.sendEventIdx++;				//イベント更新用
	}

	private void doEvent(DataUnit inUnit){	//イベント実行（送受
		int state 	= inUnit.sendEventNum / 100;
		int num		= inUnit.sendEventNum % 100;
		switch(state){
		case 1://ゲームデータ系イベントだよ
			doGmkEvent(inUnit,num);
			break;
		case 2:
			inUnit.setLabelReTry();
			break;
		}
	}

	private void cmdWindowInit(){
		// The label at (720, 140) is at the rect's midpoint, (250+1190)/2 and (95+185)/2.
		cmdWindowRect = new RectF(250, 95, 1190, 185);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(50, 50, 50));
		paint.setAlpha(200);
		cmdWindowPaint = paint;
		Paint paintS = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintS.setColor(Color.rgb(150, 150, 150));
		paintS.setStyle(Paint.Style.STROKE);
		paintS.setStrokeWidth(5);
		cmdWindowPaintStroke = paintS;
		TETLabel label = new TETLabel();
		label.paint = TETLabel.createPaint(50, Color.WHITE);
		label.paintStroke = TETLabel.createPaintStroke(50, Color.BLACK, 8);
		label.alignment = 1;
		label.setPos(720, 140);
		cmdWindowLabel = label;
	}
	void cmdWindowShow(String inText){
		cmdWindowLabel.setText(inText);
		cmdWindowDrawCount = 80;
	}
	void cmdWindowDraw(Canvas canvas){
		if( cmdWindowDrawCount > 0 ){
			cmdWindowDrawCount--;
			// Fill is drawn before the outline so the border stays visible over it.
			canvas.drawRoundRect(cmdWindowRect, 30, 30, cmdWindowPaint);
			canvas.drawRoundRect(cmdWindowRect, 30, 30, cmdWindowPaintStroke);
			cmdWindowLabel.drawCanvas(canvas);
		}
	}

	public void loadBitmap() {
		super.loadBitmap();
		mission.loadBitmap();
	}

	@Override
	public void doRelease() {
		super.doRelease();
		// effect is set to null after release, so a second doRelease call skips it.
		if (effect != null) {
			effect.doRelease();
			effect = null;
		}
	}
}
