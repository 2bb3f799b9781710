/*
 * Runs one action stage: it builds the on-screen widgets, draws the world and the HUD each frame,
 * and moves units with gravity, jumping and tile collision. initView must run before drawing,
 * because drawCanvas3 uses the boss gauge and command window that it creates. Each frame,
 * upDateDrawThread moves the units this device controls, resolves collisions against at most four
 * grid cells, and clamps units to the area. Tile and retry events are packed into sendEventNum and
 * announced by bumping sendEventIdx. A later loop replays them by comparing each index with its
 * saved copy.
 */
package jp.peldavio.actionboss;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETBossGauge;
import jp.peldavio.tet.TETLabel;

/**
 * Stage view built on ViewStageSystem, which holds the unit lists, the grid and the
 * stageDataSetComplete flag that gates drawing and updating.
 */
class ViewStage extends ViewStageSystem{

	/**
	 * Only creates the effect and mission helpers; their view setup waits until initView, when the
	 * canvas size is known.
	 */
	ViewStage(Context context) {
		super(context);

		effect = new GameEffect(context);
		mission = new GameMission();
	}

	@Override
	public void initView(int cW, int cH, int dW, int dH) {
		// The super call must come first, because the init helpers below rely on state it
		// prepares.
		super.initView(cW, cH, dW, dH);

		super.startWinPointInit(tetActivity.winPoint);
		super.startCountInit(1280 - 330, 80);
		super.encounterMsgInit();
		super.gameOverInit(1280 - 650);

		TETBossGauge bossHpGauge = new TETBossGauge();
		bossHpGauge.initDraw(250 + 80, 320, 780, 54, 34, activity);
		// drawCanvas3 draws this gauge every frame without a null check, so initView has to run
		// before the first draw.
		boss.bossHpGauge = bossHpGauge;

		logInit();
		mission.initView();
		cmdWindowInit();

		addView();
	}

	@Override
	protected void drawCanvas2(boolean touchState, Canvas c) {
		super.drawCanvas2(touchState, c);

		if(!stageDataSetComplete){
			return;
		}

		// Layers are painted back to front: background, blocks, tiles, enemies, players, marks,
		// effects and attacks, then labels on top of everything.
		blackGroundDraw(c);

		for(TETBitmap block : groundBlock){
			block.drawCanvas(c);
		}

		for(DataGmk gmk : gmkAllArr){
			gmk.drawCanvas(touchState, c);
		}

		for(DataUnit unit : enemyData){
			// Enemies are skipped only once their death motion has ended, so the dying animation
			// stays visible.
			if(!unit.isDeathMotionEnd()){
				unit.drawUnit(touchState, c);
			}
		}

		for(DataUnit unit : playerData){
			unit.drawUnit(touchState, c);
		}

		mission.drawCanvasMark(c);

		effect.drawCanvas(c);

		atkDataDraw(touchState, c);

		// Damage labels and talk bubbles come last so no sprite covers them; talk gets the current
		// scroll offset.
		for(DataUnit unit : unitData){
			unit.drawCanvasDmgLabel(c);
			unit.drawCanvasTalk(screenScrollGetX(), screenScrollGetY(), c);
		}
	}

	@Override
	protected void drawCanvas3(boolean touchState, Canvas c) {
		super.drawCanvas3(touchState, c);

		if(!stageDataSetComplete){
			return;
		}

		logDraw(c);
		miniMapDraw(c);

		mission.drawCanvas(c);

		cmdWindowDraw(c);

		// Drawn last so the boss gauge sits above the other HUD elements.
		boss.bossHpGauge.drawCanvas(c);
	}

	void upDate(){

		if(!stageDataSetComplete){
			return;
		}

		mission.upDate();

		super.upDateDraw();
	}

	// 戦闘時のゲームのアップデート処理-----------------------------------------------------------------------------------
	// 戦闘時のゲームの挙動を制御します。
	@Override
	public void upDateDrawThread(){

		//自機、その他キャラを移動させます。
		final boolean isHost = tetActivity.isHost();
		// Per unit, the next position is prepared, corrected by the collision steps, and then
		// finished; landing and wall-contact flags are reset first so that only this frame's
		// contacts count.
		for(DataUnit unit : unitData){
			// ホストでは自機とCPUキャラを、ホスト以外では自機のみを移動させます。
			if(unit.isMy || (isHost && unit.isCpu)){
				// Frozen units and units stopped by a skill keep their position and flags
				// unchanged this frame.
				if(!unit.eSklStopMoveFlag && unit.stFreeze == 0){

					// 地形との接地チェックフラグを下げます。
					unit.landingCheckFlag = false;
					// 壁キックとの接触チェックの状態を下げます。
					unit.wallLandingCheckState = 0;

					// 基準の落下速度を更新します。
					unit.movePowerY = 30.0F;
					// 補正値を加算します。
					unit.movePowerY += unit.downPower;

					// ジャンプによる移動値を更新します。
					jumpUpDate(unit);

					// 移動を開始します。
					unit.moveUpDateStart();

					// 地形との接触判定を行います。
					hitGmkCheck(unit);
					// 画面外に出ていないかを判定します。
					hitOutsideAreaCheck(unit);

					// 移動を終了します。
					unit.moveUpDateEnd();

					// 座標の更新後にgmkとの重なりチェックを行います。
					overlapGmkCheck(unit);

					// 接触判定後の接地判定が接地前の状態と異なる場合はジャンプ回数等を更新します。
					if(unit.landingFlag != unit.landingCheckFlag){
						// Landing counters change only on a transition, not on every grounded
						// frame.
						unit.landingFlag = unit.landingCheckFlag;
						landingChange(unit);
					}

					// 接触判定後の壁キックとの接触状態が接触前の状態と異なる場合は接触状態を更新します。
					if(unit.wallLandingState != unit.wallLandingCheckState){
						unit.wallLandingState = unit.wallLandingCheckState;
					}
				}
			}
		}

		// AtkDataの処理を実行します。
		atkDataUpDate();

		// キャラに指定されたイベント・攻撃を実行します。
		for(DataUnit unit : unitData){
			// Because only the latest index is compared, several setEvent calls in one frame
			// replay just once, using the last sendEventNum.
			if(unit.sendEventIdxSave != unit.sendEventIdx){
				unit.sendEventIdxSave = unit.sendEventIdx;
				doEvent(unit);
			}
			if(unit.sendAtkIdxSave != unit.sendAtkIdx){
				unit.sendAtkIdxSave = unit.sendAtkIdx;
				viewGamePad.atkFlagDo(unit);
			}
		}

		if(tetMy.isAlive()){
			// Centres the view on the player by subtracting half of 1440 and half of 2560 from the
			// unit's centre.
			screenScroll(tetMy.getBaseCenterX() - 1440/2, tetMy.getBaseCenterY() - 2560/2);  // 自機を中心に画面スクロール
		}
	}
	// ここまで戦闘時のゲームのアップデート処理--------------------------------------------------------------------------

	void jumpUpDate(DataUnit unit){
		// ジャンプによる移動値を加算します。
		unit.movePowerY += unit.jumpPower;
		// 上昇中の場合
		if(unit.jumpPowerCount > 0){
			// ジャンプボタン入力によるジャンプ上昇中のカウントを1減らします。
			unit.jumpPowerCount--;
		}
		else if(unit.jumpPower < -1){
			// ジャンプボタン入力によるジャンプ上昇を終えたため、ジャンプ下降に移るジャンプ力の減衰を行います。
			unit.jumpPower *= (float) 0.87;
		}
		else{
			// ジャンプ力が極めて少ない無視できるレベルのため処理を終えます。
			unit.jumpPower = 0;
		}
	}

	// 着地値が変わった時の処理を行います。
	private void landingChange(DataUnit unit){
		// 接地判定が真の場合
		if(unit.landingFlag){
			// ジャンプ回数をクリアします。
			unit.jumpUseNum = 0;
		}
		// 接地判定が偽の場合
		else{
			// 今回のジャンプ回数を1回プラスします。
			unit.jumpUseNum += 1;
		}
	}

	// ユニットと地形の判定を行います。
	private void hitGmkCheck(DataUnit unit) {
		// Subtracting 1 from the far edge keeps a unit that exactly fills a cell inside one column
		// and row instead of reaching into the next.
		int gmkX_L = (int)(unit.nextBaseX/CELL_SIZE);
		int gmkX_R = (int)((unit.nextBaseX + unit.baseSize-1)/CELL_SIZE);
		int gmkY_L = (int)(unit.nextBaseY/CELL_SIZE);
		int gmkY_R = (int)((unit.nextBaseY + unit.baseSize-1)/CELL_SIZE);
		DataGmk gmkL_T = blockGet(gmkY_L, gmkX_L);
		DataGmk gmkR_T = blockGet(gmkY_L, gmkX_R);
		DataGmk gmkL_D = blockGet(gmkY_R, gmkX_L);
		DataGmk gmkR_D = blockGet(gmkY_R, gmkX_R);

		// 当たった地形により動作を変化させます。
		hitGmkCheck(unit, gmkL_T);
		// Duplicate cells are only skipped within the same row, by reference comparison.
		if(gmkR_T != gmkL_T) hitGmkCheck(unit, gmkR_T);
		hitGmkCheck(unit, gmkL_D);
		if(gmkR_D != gmkL_D) hitGmkCheck(unit, gmkR_D);
	}

	// ユニットと地形の判定を行います。
	private void hitGmkCheck(DataUnit unit ,DataGmk gmk){
		// 地形接触の条件を満たしていない場合処理を行いません。
		if(!isMoveLimitGmk(gmk)){
			return;
		}

		// cnt holds the contact side passed to hitGmk: 0 for landing on top, 1 for a wall on the
		// left, 2 for a ceiling, 3 for a wall on the right; -1 means no contact.
		int cnt = -1;
		// The unit's position before the move decides whether the cell is above, below or beside
		// it; the next position decides whether contact happens.
		float bT = unit.baseY;
		float bD = unit.baseY + unit.baseSize-1;

		float gT = gmk.baseY;
		float gD = gmk.baseY + gmk.baseSize;

		if(bD <= gT){// ユニットが地形から接触していない上方にある場合
			// 接触範囲の条件を満たさない場合、処理を行いません。
			if(unit.nextBaseY + unit.baseSize < gT){
				// 処理を終了します。
				return;
			}
			else{// ユニットが着地予定だが、地形の上部に空きが無い場合、処理を行いません。
				// For example, with gT 200 and baseSize 64, a landing snaps nextBaseY to 136 so
				// the unit rests exactly on the cell.
				if(moveLimitUp(gmk)){
					// 接触したイベントではない為、処理を終了します。
					return;
				}
				else{
					// ユニットが着地します。
					unit.nextBaseY = (gT - unit.baseSize);
					// 接地の接触判定を真にします。
					unit.landingCheckFlag = true;
					// 着地しているためイベントを実行します。
					cnt = 0;
				}
			}
		}else if(bT >= gD){// ユニットが地形と接触していない下方にある場合
			// 接触範囲の条件を満たさない場合、処理を行いません。
			if(unit.nextBaseY > gD){
				// 処理を終了します。
				return;
			}
			else{// 頭を打ちつける条件を満たしているが、頭をぶつけられないセルの場合、処理を行いません。
				// A ceiling hit moves the unit's top to the cell's bottom edge gD, which stops the
				// rise at that edge.
				if(moveLimitDown(gmk)){
					// 接触したイベントではない為、処理を終了します。
					return;
				}
				else{
					// ユニットが頭を打ち付けます。
					unit.nextBaseY = gD;
					// 頭を打ち付けているためイベントを実行します。
					cnt = 2;
				}
			}
		}
		else{
			// ユニットが左へ移動している場合
			if(unit.baseX > unit.nextBaseX){
				// 接触範囲の条件を満たさない場合、処理を行いません。
				if(unit.nextBaseX > gmk.baseX + gmk.baseSize){
					// 処理を終了します。
					return;
				}
				else{
					// 次の選択した地形が左壁になれない場合、処理を終了します。
					if(moveLimitRight(gmk)){
						// A unit with no horizontal movement (baseX equal to nextBaseX) reaches
						// neither wall branch and gets no side contact.
						return;
					}
					else{
						// ユニットが左の壁に移動します。
						unit.nextBaseX = gmk.baseX + gmk.baseSize;
						// 壁キックとの接触状態にします。
						unit.wallLandingCheckState = 1;
						// 左の壁にいるためイベントを実行します。
						cnt = 1;
					}
				}
				// ユニットが右へ移動している場合
			}else if(unit.baseX < unit.nextBaseX){
				// 接触範囲の条件を満たさない場合、処理を行いません。
				if(unit.nextBaseX + unit.baseSize < gmk.baseX){
					// 処理を終了します。
					return;
				}
				else{// 次の選択した地形が右壁になれない場合、処理を終了します。
					if(moveLimitLeft(gmk)){
						return;
					}
					else{
						// ユニットが右の壁に移動します。
						unit.nextBaseX = (gmk.baseX - unit.baseSize);
						// 壁キックとの接触状態にします。
						unit.wallLandingCheckState = 2;
						// 右の壁にいるためイベントを実行します。
						cnt = 3;
					}
				}
			}
		}

		// The event needs both a real contact and the tile's own consent through isGmkEvent.
		if(cnt != -1 && gmk.isGmkEvent(unit)){
			hitGmk(unit, gmk, cnt);
		}
	}

	// 画面外の場合処理を行います。
	private void hitOutsideAreaCheck(DataUnit unit) {
		// 最下方より画面外にいる場合
		if(unit.nextBaseY > AREA_HEIGHT - unit.baseSize){
			// 画面最下方に移動させます。
			unit.nextBaseY = AREA_HEIGHT - unit.baseSize;
			// 着地状態にします。
			unit.landingCheckFlag = true;
			// ボス以外の場合は崖落ちによる死亡判定を行います。
			if(!unit.isBoss){
				// 生存している場合
				if(unit.isAlive()){
					// ユニットのHPを0にします。
					tetBattle.setDmgHpRate(unit, unit, 1);
					// 生存中に画面との接触が発生しているため、リトライカウントのチェックを行います。
					reTrySetCheck(unit);
				}
				else{
					// リトライ実行状態のチェックを行います。
					reTryDoCheck(unit);
				}
			}
		}
		// 画面最上方より画面最上方に出ている場合
		else if(unit.nextBaseY < 0){
			// 画面の最上方に移動させます。
			unit.nextBaseY = 0;
		}

		// 画面左ハシより画面左方に出ている場合
		if(unit.nextBaseX < 0){
			// 画面左側に移動させます。
			unit.nextBaseX = 0;
			// 画面右ハシより画面右方に出ている場合
		}
		else if(unit.nextBaseX > AREA_WIDTH - unit.baseSize){
			// 画面右側に移動させます。
			unit.nextBaseX = AREA_WIDTH - unit.baseSize;
		}
	}

	/**
	 * The post-increment allows one retry per unit: the first fall sees 0 and sets up the retry,
	 * and later falls see 1 or more and return.
	 */
	private void reTrySetCheck(DataUnit unit) {
		// リトライ回数が上限に達している場合は処理を終了します。
		if(unit.reTryNum++ >= 1){
			return;
		}

		// リトライカウントをセットします。
		unit.reTryCount = 10;
		// リトライ実行中状態にします。
		unit.reTryFlag = true;
	}

	/**
	 * Runs every frame in which a dead unit is held at the bottom edge.
	 */
	private void reTryDoCheck(DataUnit unit) {
		// 行動不能が解除される場合
		if(unit.stRevive != 0){
			// A pending revive takes priority over the retry countdown.
			aliveFallMove(unit);
		}
		// リトライ実行中の場合
		else if(unit.reTryFlag){
			// カウントが0以下になった場合
			if(unit.reTryCount-- <= 0){
				// リトライ実行中状態を終了します。
				unit.reTryFlag = false;
				// 生存状態にします。
				aliveFallMove(unit);
				// HPを2分の1回復させます。
				tetBattle.setHealHpRate(unit,unit,0.5f);
				// メッセージを表示します。
				setEventReTryLabel(unit);
			}
		}
	}

	// 重なっているGmkのイベントを処理します。
	private void overlapGmkCheck(DataUnit unit) {
		// Same cell selection as hitGmkCheck, but it uses the positions after collision
		// correction, so only cells actually overlapped fire events.
		int gmkX_L = (int)(unit.nextBaseX/CELL_SIZE);
		int gmkX_R = (int)((unit.nextBaseX + unit.baseSize-1)/CELL_SIZE);
		int gmkY_L = (int)(unit.nextBaseY/CELL_SIZE);
		int gmkY_R = (int)((unit.nextBaseY + unit.baseSize-1)/CELL_SIZE);
		DataGmk gmkL_T = blockGet(gmkY_L, gmkX_L);
		DataGmk gmkR_T = blockGet(gmkY_L, gmkX_R);
		DataGmk gmkL_D = blockGet(gmkY_R, gmkX_L);
		DataGmk gmkR_D = blockGet(gmkY_R, gmkX_R);

		// 当たった地形により動作を変化させます。
		overlapGmkCheck(unit,gmkL_T);
		if(gmkR_T != gmkL_T) overlapGmkCheck(unit,gmkR_T);
		overlapGmkCheck(unit,gmkL_D);
		if(gmkR_D != gmkL_D) overlapGmkCheck(unit,gmkR_D);
	}

	// ユニットとGmkの重なりチェックを行います。
	public void overlapGmkCheck(DataUnit unit, DataGmk gmk){
		// Gmkが存在しない場合処理を行いません。
		if(gmk == null){return;}

		// ユニットと次の移動予定地の地形のイベント処理を行います。
		if(gmk.isGmkEvent(unit)){
			// イベントを発生させます。
			setEventGmk(unit, gmk.idx);

			// 取得イベントを発生させます。
			overlapGmk(unit, gmk);
		}
	}

	// ユニットの接触イベントを処理します。
	private void setEventGmk(DataUnit unit, int sendGmkIdx){
		// イベント種別1としてGmkIdxをセットします。
		setEvent(unit,1,sendGmkIdx);
	}

	/**
	 * Event type 2 has no payload; doEvent turns it into the retry label.
	 */
	private void setEventReTryLabel(DataUnit unit) {
		setEvent(unit, 2, 0);
	}

	/**
	 * Packs the event as type times 100 plus the number, for example type 1 and idx 7 give 107;
	 * decoding recovers only numbers from 0 to 99.
	 */
	private void setEvent(DataUnit unit,int sendEventType,int sendEventNum){
		// 送るデータを作成します。
		unit.sendEventNum = sendEventType*100 + sendEventNum;
		// データの送信回数を1つプラスします。
		unit.sendEventIdx += 1;
	}

	/**
	 * Event types other than 1 and 2 are ignored by the switch.
	 */
	private void doEvent(DataUnit unit) {
		// 送られてきたデータを変換します。
		int gmkEvent = unit.sendEventNum/100;
		int gmkIdx = unit.sendEventNum%100;
		switch(gmkEvent){
			// 重なったGmkのイベントを処理します。
		case 1:
			doGmkEvent(unit, gmkIdx);
			break;
		case 2:
			unit.setLabelReTry();
			break;
		}
	}

	/**
	 * Command-window state: the countdown is the number of HUD frames left to draw.
	 */
	private RectF cmdWindowRect;
	private Paint cmdWindowPaint, cmdWindowPaintStroke;
	private TETLabel cmdWindowLabel;
	private int cmdWindowDrawCount;
	/**
	 * The box spans x 250 to 1190 and y 95 to 185; the label at (720, 140) sits at its centre.
	 */
	private void cmdWindowInit(){
		float dW = 250;
		float dH = 95;
		float stageSizeX = 1440 - 250-250;
		float stageSizeY = 90;
		cmdWindowRect =
			new RectF(
				dW, dH, dW + stageSizeX, dH + stageSizeY
			);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(50, 50, 50));
		paint.setAlpha(200);
		cmdWindowPaint = paint;

		Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke.setColor(Color.rgb(150, 150, 150));
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setStrokeWidth(5);
		cmdWindowPaintStroke = paintStroke;

		TETLabel label = new TETLabel();
		int textSize = 50;
		label.paint = TETLabel.createPaint(textSize, Color.WHITE);
		label.paintStroke = TETLabel.createPaintStroke(textSize, Color.BLACK, 8);
		label.alignment = 1;
		label.setPos(720, 140);
		cmdWindowLabel = label;
	}

	void cmdWindowShow(String str){
		cmdWindowLabel.setText(str);

		// The countdown drops once per cmdWindowDraw call, so the window shows for 80 HUD frames;
		// a new call restarts the count.
		cmdWindowDrawCount = 80;
	}

	void cmdWindowDraw(Canvas c){
		if(cmdWindowDrawCount > 0){
			cmdWindowDrawCount--;
			// The fill is drawn before the stroke so the border stays visible.
			c.drawRoundRect(
				cmdWindowRect,
				30, 30,
				cmdWindowPaint
			);
			c.drawRoundRect(
				cmdWindowRect,
				30, 30,
				cmdWindowPaintStroke
			);
			cmdWindowLabel.drawCanvas(c);
		}
	}

	@Override
	public void loadBitmap(){
		super.loadBitmap();
		mission.loadBitmap();
	}
	@Override
	public void doRelease(){
		// Setting effect to null after release makes a second doRelease call do nothing for it.
		super.doRelease();
		if(effect != null){
			effect.doRelease();
			effect = null;
		}
	}
}
