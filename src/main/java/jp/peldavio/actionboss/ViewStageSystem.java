/*
 * Builds and runs the shared battle stage: a 40 by 25 grid of 144-pixel cells that holds ground
 * columns and stage objects (GMK), with live attacks tested against them and against units. The
 * host calls createStageData to generate random ground heights and object placement as a text
 * string. Each side feeds that string to setStageData, which decodes it, fills blockMapData and
 * gmkAllArr, starts bitmap loading on a worker thread, builds the minimap and places units. Each
 * frame atkDataUpDate moves and resolves attacks and ticks enemy chain timers, while the draw
 * methods render the black floor, attacks, logs and minimap; atkDataList and gmkAllArr are locked
 * where the loader thread touches them.
 */
package jp.peldavio.actionboss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETViewStage;

abstract class ViewStageSystem extends TETViewStage {

	//x cell size 144 *40=5760
	//y cell size 144 *25=3600
	protected static final int AREA_ROW = 25;
	protected static final int AREA_COL = 40;
	public static final int CELL_SIZE = 144;
	protected static final int AREA_WIDTH = CELL_SIZE * AREA_COL;
	protected static final int AREA_HEIGHT = CELL_SIZE * AREA_ROW;

	protected BattleActivity activity;
	protected ViewGamePad viewGamePad;
	protected DataUnit[] unitData;
	protected DataUnit[] playerData;
	protected DataUnit[] enemyData;
	
	protected DataUnit boss;
	/**
	 * Attacks in flight. atkDataAdd and atkDataUpDate hold its lock, and so does the bitmap
	 * loader, but atkDataDraw reads it without the lock.
	 */
	private ArrayList<DataAtk> atkDataList = new ArrayList<>();
	GameMission mission;
	public GameEffect effect;

	protected static final String DATA_TAG = "DT";
	protected boolean stageDataSetComplete;
	
	//すべてのGMK
	protected ArrayList<DataGmk> gmkAllArr = new ArrayList<>();
	//GMKの種類ごとのbitmap
	protected ArrayList<Bitmap[]> gmkBmpArr;
	//リアルタイムに変化もする、GMKオブジェクトに依存
	//判定に使用するマップ上のGMK
	public DataGmk[][] blockMapData = new DataGmk[AREA_ROW][AREA_COL];
	//通常地形ブロックリスト、defaultは1種のブロック
	protected ArrayList<TETBitmap> groundBlock = new ArrayList<>();
	/**
	 * One height per column, counted in cells up from the bottom row, where 0 means a gap with no
	 * ground. It must be assigned before mapDataCreate runs, because the placement code reads it.
	 */
	int[] groundHeightData;

	//黒い背景
	private Rect blackGroundRect;
	private Paint blackGroundPaint;
	/**
	 * The rect starts at AREA_HEIGHT and reaches 1120 pixels further down, filling the space below
	 * the grid.
	 */
	private static final int blackGroundHeight = 1120;

	/**
	 * Kind codes double as indexes into gmkBmpArr, and a stored map value adds type × 100 to them,
	 * so every kind must stay below 100.
	 */
	private static final int GMK_TREE = 1;
	private static final int GMK_BARREL = 2;
	private static final int GMK_SPD_DOWN = 3;
	private static final int GMK_SPD_UP = 4;
	private static final int GMK_TOGE = 5;
	private static final int GMK_LIFE = 6;
	private static final int GMK_FIRE = 7;
	private static final int GMK_ATK_UP = 8;
	private static final int GMK_BOMB = 9;
	private static final int GMK_LASER_V = 10;
	private static final int GMK_LASER_H = 11;
	private static final int GMK_LASER_J = 12;
	private static final int GMK_LASER_C = 13;
	private static final int GMK_WARP = 14;
	private static final int GMK_BOUND = 15;
	private static final int GMK_STOP = 16;
	private static final int GMK_ICE = 17;
	private static final int GMK_DEF_UP = 18;
	private static final int GMK_BLOCK = 19;
	private static final int GMK_BLOCK_FALL = 20;
	private static final int GMK_BLOCK_FIRE = 21;


	/**
	 * These rates go to tetBattle.setDmgHpRate or setHealHpRate. TOGE, FIRE and LIFE apply on each
	 * contact call, so their effect grows with the time spent touching the object.
	 */
	protected static final float DMG_RATE_GMK_TOGE = 0.006f;
	protected static final float DMG_RATE_GMK_FIRE = 0.008f;

	protected static final float DMG_RATE_GMK_BOMB = 0.011f;
	protected static final float DMG_RATE_GMK_LASER = 0.015f;
	//LIFEの回復もそのままそこにいればどんどん回復、連続ヒットも可能
	protected static final float DMG_RATE_GMK_LIFE = 0.3f;


	ViewStageSystem(Context context) {
		super(context);
	}

	/**
	 * effect and mission must already be assigned when this runs, and context must be a
	 * BattleActivity. The unit arrays are taken by reference from that activity, so this view and
	 * the activity share the same DataUnit objects.
	 */
	@Override
	public void setInstance(Context context) {
		super.setInstance(context);
		effect.setInstance(context);
		mission.setInstance(context);

		activity = (BattleActivity)context;
		unitData = activity.unitData;
		playerData = activity.playerData;
		enemyData = activity.enemyData;
		boss = activity.boss;
		viewGamePad = (ViewGamePad)tetViewGamePad;
	}

	@Override
	public void initView(int centerX, int centerY, int width, int height){
		super.initView(centerX, centerY, width, height);
		screenScrollMax(4320f, 2160f);
		//左右下のbound　ダミーのGMKを生成
		gmkCreate(GMK_BLOCK, 18, 0);
		gmkCreate(GMK_BLOCK, 18, 1);
		gmkCreate(GMK_BLOCK, 18, AREA_COL-1);
		gmkCreate(GMK_BLOCK, 18, AREA_COL-2);
		blackGroundInit();
	}

	/**
	 * Players start on column 1 or column 38 according to their idx and whether gameSetting is
	 * even. With an even setting, idx 0 and 1 start on the left with direction 1, and idx 2 and 3
	 * start on the right with direction 3. Even idx start on row 17 and odd idx on row 21, each
	 * centred in its cell by (CELL_SIZE − baseSize)/2.
	 */
	private void unitStartPosSet(int[] groundHeight){
		boolean reverse = (tetActivity.gameSetting % 2 == 0);
		for(DataUnit data : playerData){
			boolean doLeft = ((data.idx < 2 && reverse) || (data.idx >= 2 && !reverse));
			if(doLeft){
				data.baseX = getCellX(1) + (CELL_SIZE - data.baseSize)/2;
				data.direction = 1;
			}else{
				data.baseX = getCellX(AREA_COL-2) + (CELL_SIZE - data.baseSize)/2;
				data.direction = 3;
			}
			data.baseY = getCellY((data.idx % 2 == 0)? 17 : 21);
		}
		// Column 20 is used unless it is a gap, in which case column 21 is used. The row sits just
		// above the ground top: height 3 fills rows 22 to 24, so startRow = 25 − 4 = 21, and every
		// enemy shares this cell.
		int startCell = (groundHeight[AREA_COL/2] > 0)? AREA_COL/2 : AREA_COL/2 + 1;
		int startRow = AREA_ROW - (groundHeight[startCell] + 1);
		for(DataUnit data : enemyData){
			data.baseX = getCellX(startCell) + (CELL_SIZE - data.baseSize)/2;
			data.baseY = getCellY(startRow);
		}
		// Sets the move control's angle to match the local unit's starting facing.
		viewGamePad.moveBtnAngle = (tetMy.direction == 3)? 180 : 0;
	}

	private void blackGroundInit(){
		int left = 0;
		int top = AREA_HEIGHT;
		blackGroundRect = new Rect(left, top, AREA_WIDTH, top+blackGroundHeight);
		Paint blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackGroundPaint = blackPaint;
	}

	protected void blackGroundDraw(Canvas c){
		c.drawRect(blackGroundRect, blackGroundPaint);
	}

	void atkDataAdd(DataAtk atk){
		synchronized(atkDataList){
			atkDataList.add(atk);
		}
	}

	/**
	 * Each attack is handled in list order: object collision first, unit collision only if no
	 * blocking object was hit, then it either advances or is dropped once endFlag is set. An
	 * attack ended by a blocker is removed in the same pass. The i-- after a removal stops the
	 * next element from being skipped.
	 */
	protected void atkDataUpDate(){
		synchronized(atkDataList){
		for(int i = 0; i < atkDataList.size(); i++){
			DataAtk atk = atkDataList.get(i);
			if(!atkDataHitGmkCheck(atk)){
				atkDataHitUnitCheck(atk);
			}
			if(!atk.endFlag){
				atk.upDate(this);
			}else{
				atkDataList.remove(i);
				i--;
			}
		}
		}
		// Runs after all hits, so chain counts added this frame are included in the timer tick.
		chainUpDate();
	}

	//gmkにhitした場合
	//１つのatkがgmkに対してhitし進行を阻害する場合
	//それ以降のunitへのhitチェックは行わない
	private boolean atkDataHitGmkCheck(DataAtk atk){
		if(!atk.isHitGmk()){
			return false;
		}
		boolean hitGmk = false;
		for(DataGmk gmk : gmkAllArr){
			if(gmk.kind != GMK_STOP && gmk.kind != GMK_BARREL){
				continue;
			}
			if(!RectF.intersects(atk.hitRect(), gmk.hitRect())){
				continue;
			}
			if(gmk.kind == GMK_BARREL){
				hitBarrel(gmk);
			}else{
				//block
				sound.playSE(27);
				effect.setEffHit(gmk);
			}
			atk.endFlag = true;
			hitGmk = true;
		}
		return hitGmk;
	}

	/**
	 * Barrels start at hp 3 (set in gmkSetup). Hits at hp 3 and 2 only count down, and the hit at
	 * hp 1 destroys the barrel. The destroyed barrel turns into a pickup in place according to its
	 * type: 1 gives ATK_UP, 2 gives DEF_UP and anything else gives LIFE. Since barrel types are
	 * drawn from 1 to 5, types 3 to 5 all give LIFE.
	 */
	private void hitBarrel(DataGmk gmk){
		if(gmk.hp > 1){
			sound.playSE(27);
			effect.setEffHit(gmk);
			gmk.hp--;
			gmk.labelGmk.setText(String.valueOf(gmk.hp));
		}else{
			sound.playSE(8, 1f);
			effect.setEffExplosion(gmk);
			gmk.labelGmk.setText("");
			gmk.setEventIntervalAll(15);
			// The kind change and bitmap swap run under the same gmkAllArr lock the loader thread
			// takes. The null check covers a barrel broken before loading has finished.
			synchronized(gmkAllArr){
			float size = CELL_SIZE;
			if(gmk.type == 1){
				gmk.kind = GMK_ATK_UP;
				size = 160;
			}else if(gmk.type == 2){
				gmk.kind = GMK_DEF_UP;
				size = 200;
			}else{
				gmk.kind = GMK_LIFE;
			}
			gmk.changeDrawSize(size, size);
			if(gmkBmpArr != null) gmk.bmpDataGmk.setBitmap(gmkBmpArr.get(gmk.kind));
			}
			// The new kind does not block movement, so the minimap is rebuilt to drop the barrel's
			// square.
			miniMapUpDate();
		}
	}

	/**
	 * The sound and screen flash fire once per call, before any unit is tested. Effects are shown
	 * for every unit hit, but damage is applied only to the local unit or, when this side is the
	 * host, to CPU units.
	 */
	private void atkDataHitUnitCheck(DataAtk atk){
		Random rnd = new Random();
		if(!atk.isDmg()){
			return;
		}
		if(atk.kindBomb()){
			sound.playSE(20);
		}else if(atk.kindLineAtk() && atk.doEffect()){
			sound.playSE(23, 1f);
			screenFlashBack(50, 0xff00ff00, 20);
		}else if(atk.kindBreath() && atk.doEffect()){
			sound.playSE(24);
			screenFlashBack(40, Color.rgb(255, 0, 230), 20);
		}else if(atk.kindElect()){
			if(atk.doEffect()){
				sound.playSE(18);
				screenFlashBack(20, 0xffffff00, 100);
			}
			effect.setEffElect(atk.centerX, atk.centerY);
		}else if(atk.kindHeatLine() && atk.doEffect()){
			sound.playSE(20, 1f);
			screenFlashBack(14, 0xffff0000, 200);
		}

		boolean playMon = tetActivity.isHost();
		for(DataUnit unit : unitData){
			if(!atk.isHitUnit(unit)){
				continue;
			}
			if(atk.kindExplosionEff()){
				effect.setEffExplosion(unit);
			}else if(atk.kindLaser()){
				effect.setEffLaserHit(unit);
			}
			//atk無条件に自分でHost依存Hpの管理も完結
			if(!unit.isMy && !(playMon && unit.isCpu)){
				continue;
			}
			if(atk.kindBlockFire()){
				//時間依存
				tetBattle.setDmgHpRate(unit, unit, DMG_RATE_GMK_FIRE);
			}else if(atk.kindMonsterSkl()){
				// CPU units and auto-controlled local units call doDodge whenever nextInt(3) is
				// not 0, which is two times in three.
				if((unit.isCpu || (unit.isMy && unit.autoFlag)) && rnd.nextInt(3) != 0){
					//atkがある場合避けようとする（１／３回避しない）
					viewGamePad.doDodge(unit, unit.movePowerX, unit.movePowerY);
				}
				float dmgRate = atk.getDmgRateMonsterSkl(unit);
				tetBattle.setDmg(atk.attacker, unit, dmgRate);
			}else{
				//通常SPリーチスキルなど
				float dmgRate = atk.getDmgRateNormal(unit)+unit.chainNum * 0.1f;
				tetBattle.setDmg(atk.attacker, unit, dmgRate);
				chainAddCheck(atk.attacker, unit);
			}
		}
	}

	/**
	 * Iterates by index without the list lock, re-reading size on each step. The front flag picks
	 * the layer the attack draws into.
	 */
	protected void atkDataDraw(boolean front, Canvas c){
		for(int i = 0; i < atkDataList.size(); i++){
			DataAtk atk = atkDataList.get(i);
			atk.drawCanvas(front, c);
		}
	}

	private Bitmap atkImgLineAtk, atkImgLaser;

	private void loadBitmapAtkData(){
		atkImgLineAtk = loadBitmap("tcb_wind");
		atkImgLaser = bmpColorFilter(loadBitmap("crb_bullet"), Color.rgb(255, 160, 220));
	}
	Bitmap atkImgGetLineAtk(){
		return atkImgLineAtk;
	}
	Bitmap atkImgGetLaser(){
		return atkImgLaser;
	}
	/**
	 * The source bitmap is recycled after it is copied, so callers must not use it again. The
	 * mutable copy is redrawn onto itself through a LightingColorFilter whose multiply colour is
	 * its top-left pixel and whose add colour is the argument.
	 */
	private Bitmap bmpColorFilter(Bitmap fromBmp, int color){
		Bitmap bmp = fromBmp.copy(Bitmap.Config.ARGB_8888, true);
		fromBmp.recycle();
		Canvas c = new Canvas(bmp);
		Paint p = new Paint();
		int pixcol = bmp.getPixel(0, 0);
		LightingColorFilter lcf = new LightingColorFilter(pixcol, color);
		p.setColorFilter(lcf);
		c.drawBitmap(bmp, 0, 0, p);
		return bmp;
	}

	//////////////////////////////////////////////////////////////
	//コンボカウント
	//atkDataHitの後にcall
	private void chainAddCheck(TETDataUnit atk, TETDataUnit def){
		//モンスターへの攻撃のみカウント
		if(!def.isMonster){
			return;
		}
		if(def.chainUnitFlag[atk.idx]){
			return;
		}
		//まだ攻撃してない場合コンボカウントアップ
		def.chainUnitFlag[atk.idx] = true;
		def.chainNum++;

		//最初にコンボｶｳﾝﾄがあった場合、制限時間を設定
		if(def.chainNum == 1){
			def.chainStartCount = tetBattle.upDateCount;
			def.chainLimitSec = 10;
			def.chainElapsedSecSave = 0;
		}
	}
	/**
	 * Runs only on the host. upDateCount is divided by 25, so 25 updates make one second: after
	 * 130 updates elapsedSec is 5 and the limit becomes 5, and at 250 updates the chain ends. Work
	 * is done only when the whole second changes.
	 */
	private void chainUpDate(){
		if(!activity.isHost()){
			return;
		}
		long now = tetBattle.upDateCount;
		int elapsedSec;
		for(TETDataUnit enemy : enemyData){
			if(enemy.chainNum <= 0){
				continue;
			}
			//制限時間を超えたらコンボ終了
			//ただ描画のテキストアップデートの負荷軽減のため１秒間はスキップ
			elapsedSec = (int) ((now - enemy.chainStartCount) / 25);
			if(enemy.chainElapsedSecSave == elapsedSec){
				continue;
			}
			enemy.chainElapsedSecSave = elapsedSec;
			if(elapsedSec >= 10){
				chainEnd(enemy);
			}else{
				enemy.chainLimitSec = 10 - elapsedSec;
			}
		}
	}
	/**
	 * Clearing every flag lets all attackers count again in the next chain.
	 */
	private void chainEnd(TETDataUnit end){
		end.chainNum = 0;
		end.chainLimitSec = 0;
		for(int i = 0; i < end.chainUnitFlag.length; i++){
			end.chainUnitFlag[i] = false;
		}
	}

	//////////////////////////////////////////////////////////
	//LOG表示
	private ArrayList<TETLabel> logLabelArr;
	//chain info
	protected void logInit(){
		int textHeight = 45;
		Paint textPaint = TETLabel.createPaint(28, Color.WHITE);
		Paint strokePaint = TETLabel.createPaintStroke(28, Color.BLACK, 5);
		float startY = 30f;
		for(TETDataUnit data : enemyData){
			TETLabel physicalLabel = new TETLabel();
			physicalLabel.paint = textPaint;
			physicalLabel.paintStroke = strokePaint;
			physicalLabel.setPos(20, startY);
			data.chainLabel = physicalLabel;
			startY += textHeight;
		}
		//other
		ArrayList<TETLabel> logArr = new ArrayList<>(5);
		for(int i = 0; i < 5; i++){
			TETLabel systemLabel = new TETLabel();
			systemLabel.paint = TETLabel.createPaint(28, Color.WHITE);
			systemLabel.paintStroke = TETLabel.createPaintStroke(28, Color.BLACK, 5);
			systemLabel.setPos(20, startY);
			logArr.add(systemLabel);
		}
		logLabelArr = logArr;
	}
	/**
	 * Runs once per draw, so drawCount is measured in frames.
	 */
	protected void logDraw(Canvas c){
		//Label canvas
		for(TETDataUnit data : enemyData){
			if(data.chainNum <= 0){
				continue;
			}
			// Rebuilds the text only when chainLimitSec changes, instead of building a new string
			// every frame.
			if(data.chainLimitSecSave != data.chainLimitSec){
				data.chainLimitSecSave = data.chainLimitSec;
				logSetChain(data);
			}
			data.chainLabel.drawCanvas(c);
		}

		// When a label's count runs out it moves to the end of the list, and i-- re-reads the same
		// slot, so live messages shift up into lower slots. Slot i draws 45·i pixels below the
		// base.
		for(int i = 0; i < logLabelArr.size(); i++){
			TETLabel systemLabel = logLabelArr.get(i);
			if(systemLabel.drawCount <= 0){
				continue;
			}
			systemLabel.drawCount--;
			int textHeight = 45;
			systemLabel.drawCanvas(0, textHeight*i, c);
			if(systemLabel.drawCount <= 0){
				logLabelArr.remove(i);
				logLabelArr.add(systemLabel);
				i--;
			}
		}
		// Death, revival and mission success are logged only on transitions, found by comparing
		// each unit's value with its saved copy. If missionSuccess drops to 0, the copy is updated
		// but no message is shown.
		for(DataUnit atk : unitData){
			boolean isDeath = atk.isDeath();
			if(atk.isDeathSave != isDeath){
				atk.isDeathSave = isDeath;
				if(isDeath){
					logAddDeath(atk);
				}else{
					logAddAlive(atk);
				}
			}
			if(atk.missionSuccessSave != atk.missionSuccess){
				atk.missionSuccessSave = atk.missionSuccess;
				if(atk.missionSuccess > 0){
					logAddMissionSuccess(atk);
				}
			}
		}
	}
	private void logSetChain(TETDataUnit data){
		String text = data.name + " " + data.chainNum + "チェイン残り " +data.chainLimitSec + "秒";
		data.chainLabel.setText(text);
	}

	//イベントログとその時の色
	void logAddItemCmd(String s){
		logAddText(s, Color.rgb(180, 255, 200));
	}
	private void logAddDeath(TETDataUnit data){
		if(data.isPlayer()){
			logAddText(data.name + " は倒れた...", Color.rgb(255, 180, 200));
		}else{
			logAddText(data.name + " を倒した！", Color.rgb(180, 240, 255));
		}
	}
	private void logAddAlive(TETDataUnit data){
		logAddText(data.name + " は復活した！", Color.rgb(255, 255, 200));
	}
	private void logAddMissionSuccess(TETDataUnit data){
		logAddText(data.name + " はミッション達成！", Color.rgb(255, 210, 160));
	}
	/**
	 * Reuses the first idle label. When all labels are showing, the one at index 0 is overwritten
	 * and moved to the end of the list.
	 */
	private void logAddText(String text, int color){
		int lastIdx = logLabelArr.size()-1;
		for(int i = 0; i < logLabelArr.size(); i++){
			TETLabel log = logLabelArr.get(i);
			//drawCountが０であるアイテムに設定
			if(log.drawCount <= 0){
				logSetText(log, text, color);
				break;
			}
			//無ければ一番古いのを消して追加
			if(i == lastIdx){
				log = logLabelArr.get(0);
				logSetText(log, text, color);
				logLabelArr.remove(0);
				logLabelArr.add(log);
				break;
			}
		}
	}
	private void logSetText(TETLabel label, String text, int color){
		label.paint.setColor(color);
		label.setText(text);
		// The label keeps its slot for 300 draw frames.
		label.drawCount = 300;
	}
	//地面の上に移動させる
	protected void aliveFallMove(DataUnit unit){
		int centerCell = (int) (unit.getBaseCenterX()/CELL_SIZE);
		if(centerCell <=0 || centerCell >= groundHeightData.length){
			return;
		}
		if(groundHeightData[centerCell] <= 0){
			centerCell--;
		}
		if(centerCell <= 0){
			return;
		}
		int startRow = AREA_ROW - (groundHeightData[centerCell] + 1);
		unit.nextBaseX = getCellX(centerCell) + (CELL_SIZE - unit.baseSize)/2;
		unit.nextBaseY = getCellY(startRow);
		unit.hitMoveSet(0, 0, 0);
	}



	/////////////////////////////////////////////////////////
	//GMK
	DataGmk blockGet(int row, int col){
		if(col<0 || col>=AREA_COL || row<0 || row>=AREA_ROW){
			return null;
		}
		return blockMapData[row][col];
	}
	boolean moveLimitUp(DataGmk gmk){
		return isMoveLimitGmk(blockGet(gmk.row-1, gmk.col));
	}
	boolean moveLimitDown(DataGmk gmk){
		return isMoveLimitGmk(blockGet(gmk.row+1, gmk.col));
	}
	boolean moveLimitLeft(DataGmk gmk){
		return isMoveLimitGmk(blockGet(gmk.row, gmk.col-1));
	}
	boolean moveLimitRight(DataGmk gmk){
		return isMoveLimitGmk(blockGet(gmk.row, gmk.col+1));
	}
	/**
	 * Null-safe, so an empty cell never limits movement.
	 */
	protected boolean isMoveLimitGmk(DataGmk gmk){
		return gmk != null && isMoveLimitGmk(gmk.kind);
	}
	protected boolean isMoveLimitGmk(int gmkKind){
		switch (gmkKind){
			case GMK_TREE:
			case GMK_BARREL:
			case GMK_TOGE:
			case GMK_BLOCK:
			case GMK_BLOCK_FALL:
			case GMK_BOUND:
			case GMK_STOP:
			case GMK_ICE:
			case GMK_BLOCK_FIRE:
				return true;
			default:
				return false;
		}
	}
	//無効なイベントか
	private boolean isInvalidGmk(DataUnit unit, DataGmk gmk){
		if(unit.isMonster){
			switch (gmk.kind){
				case GMK_LIFE:
				case GMK_ATK_UP:
				case GMK_DEF_UP:
					return true;
			}
		}else{
			//player
			switch (gmk.kind){
				case GMK_LIFE:
					return (unit.hp == unit.maxHp);
				case GMK_ATK_UP:
					return (unit.stAtkUp > 0);
			}
		}
		return false;
	}
	/**
	 * Applies effects for touching a solid object from the side given by direction. ICE acts only
	 * when direction is 0, and BOUND passes direction on to hitMoveSet.
	 */
	protected void hitGmk(DataUnit unit, DataGmk gmk, int direction){
		switch (gmk.kind){
			case GMK_TOGE:
				tetBattle.setDmgHpRate(unit, unit, DMG_RATE_GMK_TOGE);
				break;
			case GMK_BOUND:
				//対でbound
				sound.playSE(28);
				unit.hitMoveSet(direction);
				break;
			case GMK_ICE:
				if(direction == 0){
					unit.iceLandingSet();
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Applies effects for standing inside a passable object, once per call. For example, LIFE
	 * heals at rate 0.3 on every call until doGmkEvent deletes it, and DEF_UP adds one shield per
	 * call.
	 */
	protected void overlapGmk(DataUnit unit, DataGmk gmk){
		if(isInvalidGmk(unit, gmk)){
			return;
		}
		switch (gmk.kind){
			case GMK_SPD_UP:
				unit.moveUp();
				break;
			case GMK_SPD_DOWN:
				unit.moveDown();
				break;
			case GMK_LIFE:
				unit.isDeathTurnEnd = false;
				//回復
				tetBattle.setHealHpRate(unit, unit, DMG_RATE_GMK_LIFE);
				break;
			case GMK_FIRE:
				tetBattle.setDmgHpRate(unit, unit, DMG_RATE_GMK_FIRE);
				break;
			case GMK_DEF_UP:
				unit.shield++;
				break;
			case GMK_WARP:
				unit.setWarp(gmk, getEndWarp(gmk));
				break;
			default:
				break;
		}
	}
	/**
	 * gmkIdx is a position in gmkAllArr, matching the idx set in gmkSetup, and an index past the
	 * end is ignored. LIFE, ATK_UP and DEF_UP are flagged isDelete here, so each of these pickups
	 * is used up by its event.
	 */
	protected void doGmkEvent(DataUnit unit, int gmkIdx){
		if(gmkAllArr.size() <= gmkIdx){
			return;
		}
		DataGmk gmk = gmkAllArr.get(gmkIdx);
		if(isInvalidGmk(unit, gmk)){
			return;
		}
		switch (gmk.kind){
			case GMK_TREE:
			case GMK_TOGE:
			case GMK_STOP:
			case GMK_ICE:
				sound.playSE(27);
				effect.setEffHit(gmk);
				break;
			case GMK_BARREL:
				hitBarrel(gmk);
				break;
			case GMK_SPD_DOWN:
				sound.playSE(17);
				break;
			case GMK_SPD_UP:
				sound.playSE(29);
				break;
			case GMK_LIFE:
				sound.playSE(11);
				gmk.isDelete = true;
				break;
			case GMK_FIRE:
				sound.playSE(8);
				break;
			case GMK_ATK_UP:
				// Restarts stAtkUpCount from 0, so a new pickup during a lapsed boost starts
				// counting afresh.
				unit.stAtkUp = 1;
				unit.stAtkUpCount = 0;
				sound.playSE(7, 1f);
				gmk.isDelete = true;
				break;
			case GMK_BOMB:
			case GMK_LASER_V:
			case GMK_LASER_H:
			case GMK_LASER_J:
			case GMK_LASER_C:
				hitPanelEvent(unit, gmk);
				break;
			case GMK_WARP:
				sound.playSE(30);
				break;
			case GMK_BOUND:
				sound.playSE(28);
				break;
			case GMK_DEF_UP:
				sound.playSE(10);

				gmk.isDelete = true;
				break;
			default:
				break;
		}
	}
	/**
	 * Returns the first warp with a different idx. If this warp is the only one, it returns
	 * itself, so a lone warp sends the unit back to the same place. mapDataCreate places two
	 * warps.
	 */
	private DataGmk getEndWarp(DataGmk gmk){
		for(DataGmk endGmk : gmkWarpArr){
			if(endGmk.idx != gmk.idx){
				return endGmk;
			}
		}
		return gmk;
	}
	/**
	 * The default sound 21 is replaced by 8 for bombs, and LASER_J shows both the vertical and
	 * horizontal effects. Every opponent of the triggering unit inside the panel's area takes
	 * damage credited to that unit, at the laser rate or the bomb rate.
	 */
	private void hitPanelEvent(DataUnit unit, DataGmk gmk){
		//演出
		int seId = 21;
		switch (gmk.kind){
			case GMK_BOMB:
				seId = 8;
				effect.setEffPanelExplosion(gmk);
				break;
			case GMK_LASER_V:
				effect.setEffPanelLaserV(gmk);
				break;
			case GMK_LASER_H:
				effect.setEffPanelLaserH(gmk);
				break;
			case GMK_LASER_J:
				effect.setEffPanelLaserV(gmk);
				effect.setEffPanelLaserH(gmk);
				break;
			case GMK_LASER_C:
				effect.setEffPanelLaserC(gmk);
				break;

		}
		sound.playSE(seId, 1f);
		//データ
		DataUnit[] targets = (DataUnit[]) tetActivity.getOpponentData(unit);
		for(DataUnit dmgUnit : targets){
			if(isPanelAtk(gmk, dmgUnit)){
				if(gmk.kind == GMK_BOMB){
					effect.setEffExplosion(dmgUnit);
					tetBattle.setDmgHpRate(unit, dmgUnit, DMG_RATE_GMK_BOMB);
				}else{
					effect.setEffLaserHit(dmgUnit);
					tetBattle.setDmgHpRate(unit, dmgUnit, DMG_RATE_GMK_LASER);
				}
			}
		}
	}
	private boolean isPanelAtk(DataGmk gmk, DataUnit unit){
		switch (gmk.kind){
			case GMK_BOMB:
				return gmk.isPanelAtkBomb(unit);
			case GMK_LASER_V:
				return gmk.isPanelAtkLaserV(unit);
			case GMK_LASER_H:
				return gmk.isPanelAtkLaserH(unit);
			case GMK_LASER_J:
				return gmk.isPanelAtkLaserJ(unit);
			case GMK_LASER_C:
				return gmk.isPanelAtkLaserC(unit);
		}
		return false;
	}

	/**
	 * Valid only after loadBitmapStageThread has filled gmkBmpArr.
	 */
	Bitmap[] gmkImgGetFire(){
		return gmkBmpArr.get(GMK_FIRE);
	}

	////////////////////////////////////////////////////////
	//MiniMap
	private int miniMapBaseX, miniMapBaseY;
	private int miniMapCellSize;
	private float miniMapRate;
	private Paint miniMapBlockPaint;
	private Paint miniMapMyPaint;
	private Paint miniMapPlayerPaint;
	private Paint miniMapEnemyPaint;
	private Paint miniMapTargetPaint;
	private ArrayList<Rect> miniMapBlock = new ArrayList<>();

	/**
	 * The minimap draws 15 pixels per cell at screen offset (840, −60), so world coordinates are
	 * scaled by 15/144.
	 */
	private void miniMapInit(){
		miniMapBaseX = 840;
		miniMapBaseY = -60;
		miniMapCellSize = 15;
		miniMapRate = (float)miniMapCellSize/CELL_SIZE;
		miniMapBlockPaint = miniMapPaintCreate(Color.WHITE);
		miniMapMyPaint = miniMapPaintCreate(Color.YELLOW);
		miniMapPlayerPaint = miniMapPaintCreate(Color.rgb(30, 50, 255));
		miniMapEnemyPaint = miniMapPaintCreate(Color.RED);
		miniMapTargetPaint = miniMapPaintCreate(Color.rgb(255, 150, 0));
		miniMapUpDate();
	}

	private Paint miniMapPaintCreate(int color){
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setAlpha(180);
		return p;
	}

	/**
	 * Rebuilt from blockMapData with one 13-pixel square, inset by 1, for each blocking cell. For
	 * example, row 2, column 3 gives a square at (886, −29).
	 */
	private void miniMapUpDate(){
		miniMapBlock.clear();
		int cellSize = miniMapCellSize;
		int rectSize = cellSize - 2;
		for(int row = 0; row < blockMapData.length; row++){
			for(int col = 0; col < blockMapData[row].length; col++){
				if(isMoveLimitGmk(blockMapData[row][col])){
					int posX = miniMapBaseX + col*cellSize + 1;
					int posY = miniMapBaseY + row*cellSize + 1;
					Rect rect = new Rect(posX, posY, posX+rectSize, posY+rectSize);
					miniMapBlock.add(rect);
				}
			}
		}
	}

	/**
	 * Dead units other than the local one are skipped. Colour priority is the local unit first,
	 * then the current target, then player or enemy. For example, a centre x of 2880 maps to 840 +
	 * 300 = 1140.
	 */
	protected void miniMapDraw(Canvas c){
		Paint paint = miniMapBlockPaint;
		for(int i = 0; i < miniMapBlock.size(); i++){
			c.drawRect(miniMapBlock.get(i), paint);
		}
		int targetIdx = viewGamePad.targetUnitIdxGet();
		for(DataUnit data : unitData){
			if(data.isDeath() && !data.isMy){
				continue;
			}
			if(data.isMy){
				paint = miniMapMyPaint;
			}else if(data.idx == targetIdx){
				paint = miniMapTargetPaint;
			}else{
				paint = data.isPlayer()? miniMapPlayerPaint : miniMapEnemyPaint;
			}
			float x = miniMapBaseX + data.getBaseCenterX() * miniMapRate;
			float y = miniMapBaseY + data.getBaseCenterY() * miniMapRate;
			c.drawCircle(x, y, 10, paint);
		}
	}

	/////////////////////////////////////////////////
	@Override
	public String createStageData(){
		groundHeightData = groundHeightDataCreate();
		int[][] mapData = mapDataCreate();
		return groundHeightDataEnc(groundHeightData)+DATA_TAG+mapDataEnc(mapData)+DATA_TAG;
	}
	@Override
	public void setStageData(String data) throws Exception{
		String[] dataArr = data.split(DATA_TAG);
		//0.groundHeightData 1.obstacleData
		int[] groundHeight = groundHeightDataDec(dataArr[0]);
		int[][] mapData = mapDataDec(dataArr[1]);
		this.groundHeightData = groundHeight;
		groundBlockCreate(groundHeight);
		gmkCreate(mapData);
		loadBitmapStage();
		miniMapInit();
		unitStartPosSet(groundHeight);
		stageDataSetComplete = true;
	}
	private String groundHeightDataEnc(int[] groundHeight){
		StringBuilder sb = new StringBuilder();
		for(int height : groundHeight){
			sb.append(height);
			sb.append(",");
		}
		return sb.toString();
	}
	/**
	 * Always returns AREA_COL entries: missing trailing values become 0 (gaps) and extra values
	 * are ignored.
	 */
	private int[] groundHeightDataDec(String groundHeightStr){
		int[] groundHeightData = new int[AREA_COL];
		String[] groundStr = groundHeightStr.split(",");
		for(int i = 0; i < groundHeightData.length; i++){
			groundHeightData[i] = (i < groundStr.length)? Integer.parseInt(groundStr[i]) : 0;
		}
		return groundHeightData;
	}
	/**
	 * Columns 0 to 2 and 37 to 39 are fixed at height 3. Each inner column starts from the nearest
	 * non-zero height to its left, and do/while(false) acts as a breakable block. One time in
	 * three the height is kept. Otherwise, if the previous column was not a gap, one in eight of
	 * the remaining cases makes a gap, and the rest add a value from −3 to +3.
	 */
	protected int[] groundHeightDataCreate(){
		Random rnd = new Random();
		int[] groundHeightData = new int[AREA_COL];
		int height;
		boolean zeroFlag = false;
		for (int i = 0; i < groundHeightData.length; i++){
			if(i < 3 || i >= 37){
				height = 3;
			}else{
				int prevHeight = 0;
				for(int j = i-1; j >= 0; j--){
					prevHeight = (j < AREA_COL)? groundHeightData[j] : 2;
					if(prevHeight > 0){
						break;
					}
				}
				int newHeight = prevHeight;
				do{
					if(rnd.nextInt(3) == 0){
						break;
					}else if(zeroFlag == false && rnd.nextInt(8) == 0){
						newHeight = 0;
					}else{
						int plus = rnd.nextInt(4);
						if(rnd.nextInt(2) == 0){
							plus *= -1;
						}
						newHeight += plus;
					}
				}while(false);
				// Right after a gap, a result of 0 or less reuses the left height, so two gaps are
				// never adjacent. Otherwise a negative result becomes a gap, and anything above 7
				// is capped at 7, or set to 7 or 6 when the left height is already 7. For example,
				// a left height of 2 with −3 gives −1, which becomes 0.
				if(zeroFlag == true && newHeight <= 0){
					height = prevHeight;
				}else if(newHeight < 0){
					height = 0;
				}else if(newHeight > 7){
					if(prevHeight >= 7){
						height = prevHeight - rnd.nextInt(2);
					}else{
						height = 7;
					}
				}else{
					height = newHeight;
				}
			}
			if(height == 0){
				zeroFlag = true;
			}else{
				zeroFlag = false;
			}
			groundHeightData[i] = height;
		}
		return groundHeightData;
	}

	/**
	 * Writes only non-empty cells, as kind,row,col triples. For example, a type-3 barrel at row
	 * 10, column 5 becomes "302,10,5,".
	 */
	private String mapDataEnc(int[][] mapData){
		StringBuilder sb = new StringBuilder();
		for(int row = 0; row < mapData.length; row++){
			for(int col = 0; col < mapData[row].length; col++){
				int kind = mapData[row][col];
				if(kind <= 0){
					continue;
				}
				sb.append(kind);
				sb.append(",");
				sb.append(row);
				sb.append(",");
				sb.append(col);
				sb.append(",");
			}
		}
		return sb.toString();
	}
	/**
	 * Reads whole triples and ignores a trailing partial one. row and col are used as given, so
	 * they must lie inside the grid.
	 */
	protected int[][] mapDataDec(String mapDataStr){
		int[][] mapData = new int[AREA_ROW][AREA_COL];
		String[] mapStr = mapDataStr.split(",");
		for(int i = 0; i + 2 < mapStr.length; ){
			int kind = Integer.parseInt(mapStr[i++]);
			int row =  Integer.parseInt(mapStr[i++]);
			int col =  Integer.parseInt(mapStr[i++]);
			mapData[row][col] = kind;
		}
		return mapData;
	}

	/**
	 * Places one warp in columns 3 to 12 and one in columns 28 to 37, then 5 to 44 random objects.
	 * The inner loop retries each object until it lands on a free cell.
	 */
	protected int[][] mapDataCreate(){
		Random rnd = new Random();
		int[][] mapData = new int[AREA_ROW][AREA_COL];
		//Warp
		int warpStart = 3+rnd.nextInt(10);
		mapDataSetWarp(mapData, warpStart, rnd);
		mapDataSetWarp(mapData, AREA_COL - (3+rnd.nextInt(10)), rnd);
		int num = 5 + rnd.nextInt(40);
		while(num-- > 0){
			while(!mapDataSetRandomGmk(mapData, rnd)){};
		}
		return mapData;
	}

	/**
	 * The warp goes on a row from 8 up to 20 − height. For height 3, range is 25 − 7 = 18, so the
	 * row is 8 plus 0 to 9, giving rows 8 to 17, above ground rows 22 to 24. This needs range > 8,
	 * which holds for heights up to 7.
	 */
	private void mapDataSetWarp(int[][] mapData, int centerCol, Random rnd){
		int range = AREA_ROW - (groundHeightData[centerCol] + 4);
		int disp = 8 + rnd.nextInt(range-8);
		mapDataSet(mapData, GMK_WARP, 0, disp, centerCol);
	}

	/**
	 * Draws a kind from 1 to 50. WARP, TREE and anything past BLOCK_FIRE (31 of the 50 values) are
	 * remapped: barrel 3/12, stop 2/12, ice 1/12, bound 1/12 and block 5/12. BLOCK_FIRE and
	 * SPD_DOWN then become barrels one time in three, and only barrels get a type, from 1 to 5.
	 */
	private boolean mapDataSetRandomGmk(int[][] mapData, Random rnd){
		int kind = rnd.nextInt(50) + 1;
		if(kind == GMK_WARP || kind == GMK_TREE || kind > GMK_BLOCK_FIRE){
			switch (rnd.nextInt(12)){
				case 0:
				case 1:
				case 2:
					kind = GMK_BARREL;
					break;
				case 3:
				case 4:
					kind = GMK_STOP;
					break;
				case 5:
					kind = GMK_ICE;
					break;
				case 6:
					kind = GMK_BOUND;
					break;
				default:
					kind = GMK_BLOCK;
					break;
			}
		}
		if(kind == GMK_BLOCK_FIRE || kind == GMK_SPD_DOWN){
			if(rnd.nextInt(3)==0){
				kind = GMK_BARREL;
			}
		}
		int type = (kind == GMK_BARREL)? rnd.nextInt(5) + 1 : 0;
		return mapDataSet(mapData, kind, type, rnd);
	}

	/**
	 * Picks a column from 4 to 35, treating a gap column as height 5, and a row of 6 plus 0 to (14
	 * − height). For height 3 that gives rows 6 to 17, leaving four empty rows above the ground
	 * top at row 22. Returns false when the cell is already taken.
	 */
	private boolean mapDataSet(int[][] mapData, int kind, int type, Random rnd){
		int col = 4 + rnd.nextInt(32);
		int startCell = (groundHeightData[col]==0)? 5 : groundHeightData[col];
		int range = AREA_ROW - (startCell+4) - 6;
		int disp = 6 + rnd.nextInt(range);
		return mapDataSet(mapData, kind, type, disp, col);
	}

	/**
	 * Packs the type into the hundreds, so kind 2 with type 3 is stored as 302. gmkCreate splits
	 * it back into kind and type.
	 */
	private boolean mapDataSet(int[][] mapData, int kind, int type, int row, int col){
		//既に設定されている場合は設定しない
		if(mapData[row][col] != 0){
			return false;
		}
		//type
		int setValue = kind;
		if(type != 0){
			setValue += type * 100;
		}
		mapData[row][col] = setValue;
		return true;
	}

	/**
	 * Stacks height cells upward from the bottom row 24. Each cell gets a TETBitmap in groundBlock
	 * for drawing and a BLOCK object in blockMapData for collision.
	 */
	private void groundBlockCreate(int[] groundHeight){
		for (int i = 0; i < groundHeight.length; i++){
			int height = groundHeight[i];
			if(height <= 0){
				continue;
			}
			for(int j = 0; j < height; j++){
				int y = AREA_ROW-1 - j;
				int startX = getCellX(i);
				int startY = getCellY(y);
				TETBitmap bmp = new TETBitmap();
				bmp.setPos(startX, startY);
				bmp.setSize(CELL_SIZE, CELL_SIZE);
				groundBlock.add(bmp);

				DataGmk gmk = new DataGmk();
				gmk.setBaseSize(CELL_SIZE);
				gmk.kind = GMK_BLOCK;
				gmk.row = y;
				gmk.col = i;
				gmk.baseX = getCellX(i);
				gmk.baseY = getCellY(y);
				blockMapData[y][i] = gmk;
			}
		}
	}

	/**
	 * Row-major order sets the order of gmkAllArr, and gmkSetup must run afterwards so each entry
	 * gets its idx.
	 */
	private void gmkCreate(int[][] mapData){
		for(int row = 0; row < mapData.length; row++){
			for(int col = 0; col < mapData[row].length; col++){
				int kind = mapData[row][col];
				if(kind <= 0){
					continue;
				}
				gmkCreate(kind, row, col);
			}
		}
		gmkSetup();
	}

	/**
	 * Values of 100 or more are split into a type (the hundreds) and a kind. Pickups and panels
	 * draw larger than a cell, at 160, 200 or 150 pixels. The new object replaces whatever
	 * blockMapData held at that cell.
	 */
	private void gmkCreate(int kind, int row, int col){
		int type = 0;
		if(kind >= 100){
			type = kind/100;
			kind = kind%100;
		}
		DataGmk gmk = new DataGmk();
		gmk.setBaseSize(CELL_SIZE);
		gmk.kind = kind;
		gmk.type = type;
		gmk.row = row;
		gmk.col = col;
		gmk.baseX = getCellX(col);
		gmk.baseY = getCellY(row);
		float size = CELL_SIZE;
		switch (gmk.kind){
			case GMK_ATK_UP:
				size = 160;
				break;
			case GMK_DEF_UP:
				size = 200;
				break;
			case GMK_BOMB:
			case GMK_LASER_V:
			case GMK_LASER_H:
			case GMK_LASER_J:
			case GMK_LASER_C:
				size = 150;
				break;
		}
		gmk.setDrawSize(size, size);
		if(kind == GMK_WARP){
			gmkWarpArr.add(gmk);
		}
		gmkAllArr.add(gmk);
		blockMapData[row][col] = gmk;
	}

	private ArrayList<DataGmk> gmkWarpArr = new ArrayList<>();

	/**
	 * Sets idx to each object's position in gmkAllArr. Barrels get hp 3 and a centred label. Each
	 * BLOCK_FIRE spawns three fire attacks at its centre, with 100, 200 and 300 as their last
	 * argument, and then becomes a STOP block.
	 */
	private void gmkSetup(){
		Paint textPaint = TETLabel.createPaint(54, Color.WHITE);
		Paint strokePaint = TETLabel.createPaintStroke(54, Color.BLACK, 8);
		for(int idx = 0; idx < gmkAllArr.size(); idx++){
			DataGmk gmk = gmkAllArr.get(idx);
			gmk.idx = idx;
			switch (gmk.kind){
				case GMK_BOMB:
					gmk.setupPanelAtkRectBomb();
					break;
				case GMK_LASER_V:
					gmk.setupPanelAtkRectLaserV();
					break;
				case GMK_LASER_H:
					gmk.setupPanelAtkRectLaserH();
					break;
				case GMK_LASER_J:
					gmk.setupPanelAtkRectLaserJ();
					break;
				case GMK_LASER_C:
					gmk.setupPanelAtkRectLaserC();
					break;
				case GMK_BARREL:
					gmk.hp = 3;
					TETLabel gmkText = new TETLabel();
					gmkText.paint = textPaint;
					gmkText.paintStroke = strokePaint;
					gmkText.alignment = 1;
					gmkText.setPos(69, 94);
					gmkText.setText(String.valueOf(gmk.hp));
					gmk.labelGmk = gmkText;
					break;
				case GMK_BLOCK_FIRE:
					float centerX = gmk.getBaseCenterX();
					float centerY = gmk.getBaseCenterY();
					DataAtk atk1 = DataAtk.createBlockFire(centerX, centerY, 100);
					DataAtk atk2 = DataAtk.createBlockFire(centerX, centerY, 200);
					DataAtk atk3 = DataAtk.createBlockFire(centerX, centerY, 300);
					atkDataAdd(atk1);
					atkDataAdd(atk2);
					atkDataAdd(atk3);
					//original gmkは変化
					gmk.kind = GMK_STOP;
					break;
			}
		}
	}

	////////////////////////////////////////
	//Bitmap
	@Override
	public void loadBitmap(){
		super.loadBitmap();
		loadBitmapAtkData();
	}

	/**
	 * The method lock covers only starting the thread. Loading runs asynchronously, so gmkBmpArr
	 * can still be null for a while after setStageData returns.
	 */
	private synchronized void loadBitmapStage(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadBitmapStageThread();
			}
		}).start();
	}

	/**
	 * Builds a 50-slot list indexed by kind only when none exists yet, with BLOCK_FALL sharing
	 * BLOCK's frames and BLOCK_FIRE sharing STOP's. It then assigns frames to objects under
	 * gmkAllArr's lock and the first block frame to each ground tile. Fire frames go to fire
	 * attacks under atkDataList's lock.
	 */
	private void loadBitmapStageThread(){
		if(gmkBmpArr == null){
			ArrayList<Bitmap[]> bmpList = new ArrayList<>(50);
			for(int k = 0; k < 50; k++){
				bmpList.add(null);
			}
			bmpList.set(GMK_TREE, loadArrBitmap("obj1", 1));
			bmpList.set(GMK_BARREL, loadArrBitmap("obj2", 1));
			bmpList.set(GMK_SPD_DOWN, loadArrBitmap("obj3", 1));
			bmpList.set(GMK_SPD_UP, loadArrBitmap("obj4", 1));
			bmpList.set(GMK_TOGE, loadArrBitmap("obj5", 1));
			bmpList.set(GMK_LIFE, loadArrBitmap("obj6_", 6));
			bmpList.set(GMK_FIRE, loadArrBitmap("obj7_", 3));
			bmpList.set(GMK_ATK_UP, loadArrBitmap("obj8_", 9));
			bmpList.set(GMK_BOMB, loadArrBitmap("obj9", 1));
			bmpList.set(GMK_LASER_V, loadArrBitmap("obj10", 1));
			bmpList.set(GMK_LASER_H, loadArrBitmap("obj11", 1));
			bmpList.set(GMK_LASER_J, loadArrBitmap("obj12", 1));
			bmpList.set(GMK_LASER_C, loadArrBitmap("obj13", 1));
			bmpList.set(GMK_WARP, loadArrBitmap("obj14_", 4));
			bmpList.set(GMK_BOUND, loadArrBitmap("obj15_", 3));
			bmpList.set(GMK_STOP, loadArrBitmap("obj16", 1));
			bmpList.set(GMK_ICE, loadArrBitmap("obj17", 1));
			bmpList.set(GMK_DEF_UP, loadArrBitmap("obj18_", 9));
			bmpList.set(GMK_BLOCK, loadArrBitmap("block", 1));
			bmpList.set(GMK_BLOCK_FALL, bmpList.get(GMK_BLOCK));
			//block→gmkに表示変更
			bmpList.set(GMK_BLOCK_FIRE, bmpList.get(GMK_STOP));
			gmkBmpArr = bmpList;
		}
		synchronized(gmkAllArr){
			for(DataGmk gmk : gmkAllArr){
				gmk.bmpDataGmk.setBitmap(gmkBmpArr.get(gmk.kind));
			}
		}
		Bitmap[] bmpGround = gmkBmpArr.get(GMK_BLOCK);
		for(TETBitmap bmp : groundBlock){
			bmp.setBitmap(bmpGround[0]);
		}
		synchronized(atkDataList){
			for(DataAtk atk : atkDataList){
				if(atk.kindBlockFire()){
					atk.bmpData.setBitmap(gmkBmpArr.get(GMK_FIRE));
				}
			}
		}
	}

	/**
	 * Recycles every loaded frame array, skipping null slots, and clears gmkBmpArr so a later load
	 * builds it again.
	 */
	@Override
	public void doRelease(){
		super.doRelease();
		//bitmapClear
		if(gmkBmpArr != null){
			for(Bitmap[] bmp : gmkBmpArr){
				doReleaseArrBitmap(bmp);
			}
			gmkBmpArr = null;
		}
	}

	private void doReleaseArrBitmap(Bitmap[] bmp){
		if(bmp == null){
			return;
		}
		for(Bitmap b : bmp){
			b.recycle();
		}
	}

	/**
	 * Converts a cell index to a world pixel; for example, column 38 gives 5472.
	 */
	protected int getCellX(int col){
		return col * CELL_SIZE;
	}
	protected int getCellY(int row){
		return row * CELL_SIZE;
	}

}
