/*
 * Builds and runs the shared game stage: a 40-column by 25-row grid of 144-pixel cells holding
 * ground columns and gimmicks, plus the attacks moving over it. createStageData generates random
 * ground heights and gimmick placements and serialises them to a string. setStageData parses such
 * a string, builds ground blocks and gimmick objects, starts a background bitmap load and prepares
 * the minimap. During play, atkDataUpDate tests attacks against gimmicks and then units, while
 * hitGmk, overlapGmk and doGmkEvent apply the effects of touching or stepping on a gimmick. The
 * attack list and gimmick list are shared with the loader thread and are locked when changed or
 * given new frames.
 */
package jp.peldavio.actiongroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETViewStage;

abstract class ViewStageSystem extends TETViewStage {
	protected static final int AREA_COL = 40;
	protected static final int AREA_ROW = 25;
	public static final int CELL_SIZE = 144;
	/**
	 * Full play area in pixels: 144 × 40 = 5760 wide and 144 × 25 = 3600 high.
	 */
	protected static final int AREA_WIDTH = CELL_SIZE * AREA_COL;
	protected static final int AREA_HEIGHT = CELL_SIZE * AREA_ROW;
	/**
	 * Height in pixels of the black band drawn directly below the play area, from y 3600 to 4720.
	 */
	private static final int blackGroundHeight = 1120;

	// ステージデータ系
	protected static final String DATA_TAG = "DT";
	/**
	 * Gimmick kind codes. Each value is also the index of its frames in gmkBmpArr and the number
	 * stored in map data, so all must stay below 100, where the barrel type is added in hundreds.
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
	// ダメージ率
	protected static final float DMG_RATE_GMK_TOGE = 0.02f;
	/**
	 * Used as a heal rate, not damage, by overlapGmk for the life gimmick.
	 */
	protected static final float DMG_RATE_GMK_LIFE = 0.3f;
	protected static final float DMG_RATE_GMK_FIRE = 0.04f;
	protected static final float DMG_RATE_GMK_BOMB = 0.1f;
	protected static final float DMG_RATE_GMK_LASER = 0.12f;

	private Paint blackGroundPaint;
	private Rect blackGroundRect;

	// データ
	protected DataUnit[] playerData;
	protected DataUnit[] enemyData;
	/**
	 * Every unit the stage iterates for start positions, attack hits and the minimap; set from the
	 * activity in setInstance.
	 */
	protected DataUnit[] unitData;
	/**
	 * Live attacks; filled by atkDataAdd and gmkSetup and read by the loader thread, so changes
	 * lock on the list itself.
	 */
	private ArrayList<DataAtk> atkDataList = new ArrayList<DataAtk>();

	// データ準備フラグ
	protected boolean stageDataSetComplete;
	/**
	 * Height in cells of the ground at each of the 40 columns, where 0 marks a pit; it also bounds
	 * the rows chosen for gimmicks during generation.
	 */
	protected int[] groundHeightData;

	// Activity側へのアクセス
	protected ViewGamePad viewGamePad;

	// ギミックデータ系
	protected ArrayList<Bitmap[]> gmkBmpArr;
	/**
	 * Every gimmick in creation order; a gimmick's idx is its position here once gmkSetup runs.
	 */
	protected ArrayList<DataGmk> gmkAllArr = new ArrayList<DataGmk>();
	/**
	 * Warp gimmicks only, searched by getEndWarp for a partner.
	 */
	private ArrayList<DataGmk> gmkWarpArr = new ArrayList<DataGmk>();

	// 地形データ
	protected ArrayList<TETBitmap> groundBlock = new ArrayList<TETBitmap>();
	/**
	 * Cell lookup by [row][col] for ground blocks and gimmicks; a gimmick placed on a cell
	 * replaces whatever was there.
	 */
	private DataGmk[][] blockMapData = new DataGmk[AREA_ROW][AREA_COL];

	// 小マップデータ
	private int miniMapBaseX;
	private int miniMapBaseY;
	private int miniMapCellSize;
	private float miniMapRate;
	private Paint miniMapBlockPaint;
	private Paint miniMapMyPaint;
	private Paint miniMapPlayerPaint;
	private Paint miniMapEnemyPaint;
	private Paint miniMapTargetPaint;
	private ArrayList<Rect> miniMapBlock = new ArrayList<Rect>();

	// エフェクト
	public GameEffect effect;

	ViewStageSystem(Context context) {
		super(context);

		effect = new GameEffect(context);
	}

	public void setInstance(Context context) {
		super.setInstance(context);
		effect.setInstance(context);

		// The activity holds these arrays as plain objects, so they are cast to DataUnit arrays
		// here.
		unitData = (DataUnit[]) tetActivity.tetUnitData;
		playerData = (DataUnit[]) tetActivity.tetPlayerData;
		enemyData = (DataUnit[]) tetActivity.tetEnemyData;
		viewGamePad = (ViewGamePad) tetViewGamePad;
	}

	public void initView(int x, int y, int width, int height) {
		super.initView(x, y, width, height);

		screenScrollMax(4320.0f, 2160.0f);
		// Runs after setInstance because unitStartPosSet reads unitData and viewGamePad.
		unitStartPosSet();
		blackGroundInit();
	}

	private void unitStartPosSet() {
		// side2 is true for even gameSetting values and is flipped when the host is not a player.
		boolean side2 = false;
		if (tetActivity.gameSetting % 2 == 0) side2 = true;
		if (!tetActivity.getHost().isPlayer()) side2 = !side2;

		for (DataUnit unit : unitData) {
			boolean dir3 = false;
			if (unit.isPlayer() && side2) {
				dir3 = true;
			}else if (unit.isEnemy() && !side2) {
				dir3 = true;
			}

			// Units with dir3 start in column 1 facing direction 1, the rest in column 38 facing
			// 3; the offset centres the unit in its cell, e.g. a 100-pixel unit gets baseX 144 +
			// 22 = 166.
			if (dir3) {
				unit.baseX = getCellX(1) + (CELL_SIZE - unit.baseSize) / 2;
				unit.direction = 1;
			} else {
				unit.baseX = getCellX(38) + (CELL_SIZE - unit.baseSize) / 2;
				unit.direction = 3;
			}
			// Units with cellIdx 0 start at row 17, others at row 21.
			int row = unit.cellIdx == 0 ? AREA_ROW - 8 : AREA_ROW - 4;
			unit.baseY = getCellY(row);
		}
		// Points the move button the way the own unit faces: 180 degrees for direction 3,
		// otherwise 0.
		viewGamePad.moveBtnAngle = tetMy.direction == 3 ? 180 : 0;

		// Blocks at row 18 in columns 0, 1, 38 and 39, one row below where cellIdx 0 units start,
		// so both start columns have a floor there.
		gmkCreate(GMK_BLOCK, 18, 0);
		gmkCreate(GMK_BLOCK, 18, 1);
		gmkCreate(GMK_BLOCK, 18, AREA_COL - 1);
		gmkCreate(GMK_BLOCK, 18, AREA_COL - 2);
	}

	private void blackGroundInit() {
		blackGroundRect = new Rect(0, AREA_HEIGHT, AREA_WIDTH, AREA_HEIGHT + blackGroundHeight);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		blackGroundPaint = paint;
	}

	protected void blackGroundDraw(Canvas canvas) {
		canvas.drawRect(blackGroundRect, blackGroundPaint);
	}

	void atkDataAdd(DataAtk data) {
		// Locked because the stage loader thread walks this list while setting fire frames.
		synchronized (atkDataList) {
			atkDataList.add(data);
		}
	}

	protected void atkDataUpDate() {
		synchronized (atkDataList) {
		for (int i = 0; i < atkDataList.size(); i++){
			DataAtk atkData = atkDataList.get(i);

			// An attack stopped by a stop block or barrel is not tested against units in the same
			// frame.
			if (!atkDataHitGmkCheck(atkData)) {// ギミックとの当たり判定
				atkDataHitUnitCheck(atkData); // 接触しているならギミックとはユニットと当たらせない
			}

			// Ended attacks are removed without a final update; i is stepped back so the element
			// shifted into slot i is not skipped.
			if (!atkData.endFlag){
				atkData.upDate();
			}else{
				atkDataList.remove(i);
				i--;
			}
		}
		}
	}

	private boolean atkDataHitGmkCheck(DataAtk atkData) {
		// Only attacks flagged to interact with gimmicks are tested, and only stop and barrel
		// kinds can block them; every intersecting one is hit, not just the first.
		if (!atkData.isHitGmk()) return false;

		boolean hitFlag = false;

		for (DataGmk gmk : gmkAllArr) {
			if (gmk.kind == GMK_STOP || gmk.kind == GMK_BARREL) {
				if (RectF.intersects(atkData.hitRect(), gmk.hitRect())) {
					if (gmk.kind == GMK_BARREL) {
						hitBarrel(gmk);
					}else{
						sound.playSE(27);
						effect.setEffHit(gmk);
					}
					atkData.endFlag = true;
					hitFlag = true;
				}
			}
		}
		return hitFlag;
	}

	private void hitBarrel(DataGmk gmk) {
		// Barrels start with hp 3 in gmkSetup, so the first two hits count down to 2 and 1 and the
		// third, at hp 1, bursts it.
		if (gmk.hp > 1) {
			sound.playSE(27);
			effect.setEffHit(gmk);

			gmk.hp--;
			gmk.labelGmk.setText(String.valueOf(gmk.hp));
		}else{
			sound.playSE(8, 1.0f);
			effect.setEffExplosion(gmk);

			gmk.labelGmk.setText("");
			gmk.setEventIntervalAll(15);

			// Kind and frames change under the gimmick list lock so this does not interleave with
			// the loader thread's frame assignment.
			synchronized (gmkAllArr) {
			int size = CELL_SIZE;
			// The burst barrel becomes an item in place: type 1 gives attack-up, type 2
			// defence-up, any other type life, each with its own draw size.
			if (gmk.type == 1) {
				gmk.kind = GMK_ATK_UP;
				size = CELL_SIZE + 16;
			}else if (gmk.type == 2){
				gmk.kind = GMK_DEF_UP;
				size = CELL_SIZE + 56;
			}else{
				gmk.kind = GMK_LIFE;
			}
			gmk.changeDrawSize(size, size);
			// Skipped until the loader has published gmkBmpArr.
			if (gmkBmpArr != null) gmk.bmpDataGmk.setBitmap(gmkBmpArr.get(gmk.kind));
			}
			// The item no longer limits movement, so the minimap's block squares are rebuilt.
			miniMapUpDate();
		}
	}

	private void atkDataHitUnitCheck(DataAtk atkData) {
		// Hit reactions run for every unit touched, but damage is applied here only for the own
		// unit and, on the host, for CPU units.
		boolean isHost = tetActivity.isHost();
		for (DataUnit unit : unitData){
			if (atkData.isHitUnit(unit)) {
				atkData.hitUnitAfter(unit);

				if (unit.isMy || (isHost && unit.isCpu)) {
					// Block fire hurts at the fixed fire rate with the unit as its own attacker;
					// other attacks take their rate from the attack and credit its attacker.
					if (atkData.kindBlockFire()) {
						tetBattle.setDmgHpRate(unit, unit, DMG_RATE_GMK_FIRE);
					}else{
						float dmgRate = atkData.getDmgRate(unit);
						tetBattle.setDmg(atkData.attacker, unit, dmgRate);
					}
				}
			}
		}
	}

	protected void atkDataDraw(boolean isFront, Canvas canvas) {
		for (int i = 0; i < atkDataList.size(); i++){
			DataAtk atkData = atkDataList.get(i);
			atkData.drawCanvas(isFront, canvas);
		}
	}

	/**
	 * Moves a unit onto the ground top of its column, or of the column to its left when its own
	 * column is a pit; column 0 and out-of-range columns are left alone.
	 */
	protected void aliveFallMove(DataUnit unit) {
		int srcCol = (int)(unit.getBaseCenterX() / CELL_SIZE);
		if (srcCol <= 0 || srcCol >= groundHeightData.length) return;

		int col = groundHeightData[srcCol] <= 0 ? srcCol - 1 : srcCol;
		if (col <= 0) return;

		// Example: centre x 1000 gives column 6; with height 3 the row is 25 - 4 = 21, just above
		// ground rows 22 to 24.
		int row = AREA_ROW - (groundHeightData[col] + 1);

		unit.nextBaseX = getCellX(col) + (CELL_SIZE - unit.baseSize) / 2;
		unit.nextBaseY = getCellY(row);
		unit.hitMoveSet(0, 0, 0);
	}

	/**
	 * Returns null outside the 25 × 40 grid as well as for empty cells, so callers need no bounds
	 * check.
	 */
	protected DataGmk blockGet(int row, int col) {
		if (
			col < 0 || col >= AREA_COL ||
			row < 0 || row >= AREA_ROW
		) return null;

		return blockMapData[row][col];
	}

	protected boolean isMoveLimitGmk(DataGmk g) {
		return g != null && isMoveLimitGmk(g.kind);
	}

	/**
	 * Kinds that block a unit's movement; the minimap draws exactly these as squares.
	 */
	protected boolean isMoveLimitGmk(int kind) {
		return
		kind == GMK_TREE ||
		kind == GMK_BLOCK ||
		kind == GMK_BLOCK_FALL ||
		kind == GMK_BLOCK_FIRE ||
		kind == GMK_BARREL ||
		kind == GMK_STOP ||
		kind == GMK_ICE ||
		kind == GMK_BOUND ||
		kind == GMK_TOGE;
	}

	/**
	 * Spikes damage on any contact side, bounce pads push the unit back along dir, and ice acts
	 * only when dir is 0, calling iceLandingSet.
	 */
	protected void hitGmk(DataUnit unit, DataGmk gmk, int dir) {
		switch(gmk.kind) {
		case GMK_TOGE:
			tetBattle.setDmgHpRate(unit, unit, DMG_RATE_GMK_TOGE);
			break;
		case GMK_BOUND:
			sound.playSE(28);
			unit.hitMoveSet(dir);
			break;
		case GMK_ICE:
			if (dir == 0) {
				unit.iceLandingSet();
			}
			break;
		}
	}

	/**
	 * Effects while a unit overlaps a pass-through gimmick; the life heal clears isDeathTurnEnd
	 * first, and defence-up adds one shield each time it runs.
	 */
	protected void overlapGmk(DataUnit unit, DataGmk gmk) {
		switch (gmk.kind) {
		case GMK_SPD_DOWN:
			unit.moveDown();
			break;
		case GMK_SPD_UP:
			unit.moveUp();
			break;
		case GMK_FIRE:
			tetBattle.setDmgHpRate(unit, unit, DMG_RATE_GMK_FIRE);
			break;
		case GMK_LIFE:
			unit.isDeathTurnEnd = false;
			tetBattle.setHealHpRate(unit, unit, DMG_RATE_GMK_LIFE);
			break;
		case GMK_WARP:
			unit.setWarp(gmk, getEndWarp(gmk));
			break;
		case GMK_DEF_UP:
			unit.shield++;
			break;
		}
	}

	/**
	 * Plays the sound and effect for a gimmick given by its index in gmkAllArr; an out-of-range
	 * index is ignored. Life, attack-up and defence-up pickups are marked for deletion here.
	 */
	protected void doGmkEvent(DataUnit unit, int index) {
		if (gmkAllArr.size() <= index) return;
		DataGmk gmk = gmkAllArr.get(index);

		switch (gmk.kind) {
		case GMK_TREE:
		case GMK_STOP:
		case GMK_ICE:
		case GMK_TOGE:
			sound.playSE(27);
			effect.setEffHit(gmk);
			break;
		case GMK_BARREL:
			hitBarrel(gmk);
			break;
		case GMK_BOMB:
		case GMK_LASER_V:
		case GMK_LASER_H:
		case GMK_LASER_J:
		case GMK_LASER_C:
			hitPanelEvent(unit, gmk);
			break;
		case GMK_SPD_DOWN:
			sound.playSE(17);
			break;
		case GMK_SPD_UP:
			sound.playSE(29);
			break;
		case GMK_WARP:
			sound.playSE(30);
			break;
		case GMK_FIRE:
			sound.playSE(8);
			break;
		case GMK_LIFE:
			sound.playSE(11);
			gmk.isDelete = true;
			break;
		case GMK_ATK_UP:
			// Attack-up is applied directly here rather than in overlapGmk, resetting its counter.
			unit.stAtkUp = 1;
			unit.stAtkUpCount = 0;
			sound.playSE(7, 1.0f);
			gmk.isDelete = true;
			break;
		case GMK_DEF_UP:
			sound.playSE(10);
			gmk.isDelete = true;
			break;
		case GMK_BOUND:
			sound.playSE(28);
			break;
		}
	}

	/**
	 * Returns the first other warp in gmkWarpArr, or the same gimmick when it is the only warp;
	 * generation places two, one near each edge.
	 */
	private DataGmk getEndWarp(DataGmk gmk) {
		for (DataGmk w : gmkWarpArr) {
			if (w.idx != gmk.idx) return w;
		}
		return gmk;
	}

	private void hitPanelEvent(DataUnit unit, DataGmk gmk) {
		// Laser panels use sound 21 and a bomb switches to 8; the J laser shows both the vertical
		// and horizontal effects.
		int snd = 21;
		switch (gmk.kind) {
		case GMK_BOMB:
			snd = 8;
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

		sound.playSE(snd, 1.0f);

		// Only the triggering unit's opponents are tested against the panel's attack area, with
		// the triggering unit credited as attacker.
		for (DataUnit opponent : (DataUnit[])tetActivity.getOpponentData(unit)) {
			if (isPanelAtk(gmk, opponent)) {
				if (gmk.kind == GMK_BOMB) {
					effect.setEffExplosion(opponent);
					tetBattle.setDmgHpRate(unit, opponent, DMG_RATE_GMK_BOMB);
				}else{
					effect.setEffLaserHit(opponent);
					tetBattle.setDmgHpRate(unit, opponent, DMG_RATE_GMK_LASER);
				}
			}
		}
	}

	/**
	 * Dispatches to the area test prepared for that kind in gmkSetup; other kinds never count as a
	 * hit.
	 */
	private boolean isPanelAtk(DataGmk gmk, DataUnit unit) {
		switch (gmk.kind) {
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

	private void miniMapInit() {
		// Minimap origin in screen pixels with 15 pixels per cell, so world coordinates scale by
		// 15/144, about 0.104.
		miniMapBaseX = 840;
		miniMapBaseY = -60;
		miniMapCellSize = 15;
		miniMapRate = (float)miniMapCellSize / CELL_SIZE;
		miniMapBlockPaint = miniMapPaintCreate(Color.WHITE);
		miniMapMyPaint = miniMapPaintCreate(Color.YELLOW);
		miniMapPlayerPaint = miniMapPaintCreate(Color.rgb(30, 50, 255));
		miniMapEnemyPaint = miniMapPaintCreate(Color.RED);
		miniMapTargetPaint = miniMapPaintCreate(Color.rgb(255, 150, 0));

		// Called last in setStageData, after all gimmicks exist, so the first block list is
		// complete.
		miniMapUpDate();
	}

	private Paint miniMapPaintCreate(int colorVal) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(colorVal);
		paint.setAlpha(180);
		return paint;
	}

	private void miniMapUpDate() {
		miniMapBlock.clear();
		// Each blocking cell becomes a 13-pixel square inset by 1 pixel; cell row 2, column 3 maps
		// to x 840+45+1 = 886, y -60+30+1 = -29.
		int rc = miniMapCellSize - 2;
		for (int r = 0; r < blockMapData.length; ++r) {
			for (int c = 0; c < blockMapData[r].length; ++c) {
				DataGmk gmk = blockMapData[r][c];
				if (!isMoveLimitGmk(gmk)) continue;

				int x = miniMapBaseX + c * miniMapCellSize + 1;
				int y = miniMapBaseY + r * miniMapCellSize + 1;
				miniMapBlock.add(new Rect(x, y, x + rc, y + rc));
			}
		}
	}

	protected void miniMapDraw(Canvas canvas) {
		Paint paint = miniMapBlockPaint;
		for (int i = 0; i < miniMapBlock.size(); ++i) {
			canvas.drawRect(miniMapBlock.get(i), paint);
		}

		// Colour priority is own unit, then the targeted unit, then side; a unit centred at (720,
		// 1440) draws at x 840+75 = 915, y -60+150 = 90 with radius 10.
		int targetIdx = viewGamePad.targetUnitIdxGet();

		for (DataUnit unit : unitData) {
			Paint p =
				unit.isMy ? miniMapMyPaint :
				unit.idx == targetIdx ? miniMapTargetPaint :
				unit.isPlayer() ? miniMapPlayerPaint :
				miniMapEnemyPaint;

			float bcx = unit.getBaseCenterX();
			float bcy = unit.getBaseCenterY();
			float x = (float)miniMapBaseX + bcx * miniMapRate;
			float y = (float)miniMapBaseY + bcy * miniMapRate;
			float r = 10.0f;
			canvas.drawCircle(x, y, r, p);
		}
	}

	/**
	 * Heights are generated first because mapDataCreate reads groundHeightData. The result is 40
	 * comma-separated heights, the tag, the map triples and the tag again; two warps are always
	 * written, so the second part is never empty.
	 */
	public String createStageData() {
		groundHeightData = groundHeightDataCreate();
		int[][] mapData = mapDataCreate();
		String ret = "";
		ret += groundHeightDataEnc(groundHeightData);
		ret += DATA_TAG;

		ret += mapDataEnc(mapData);
		ret += DATA_TAG;
		return ret;
	}

	public void setStageData(String data) throws Exception {
		// Splits on the tag into the height list and the map triples; split drops the trailing
		// empty piece.
		String[] ary = data.split(DATA_TAG);
		groundHeightData = groundHeightDataDec(ary[0]);
		int[][] mapData = mapDataDec(ary[1]);

		// Ground blocks go in before gimmicks so a gimmick in the same cell replaces the block in
		// blockMapData; bitmaps load in the background, so stageDataSetComplete is set before they
		// arrive.
		groundBlockCreate(groundHeightData);
		gmkCreate(mapData);
		loadBitmapStage();
		miniMapInit();
		stageDataSetComplete = true;
	}

	private String groundHeightDataEnc(int[] data) {
		String ret = "";
		for (int h : data) {
			ret += String.valueOf(h) + ",";
		}
		return ret;
	}

	private int[] groundHeightDataDec(String data) {
		int[] ret = new int[AREA_COL];
		String[] ary = data.split(",");
		// Always 40 entries; missing trailing values become 0, a pit.
		for (int i = 0; i < AREA_COL; i++) {
			ret[i] = i < ary.length ? Integer.parseInt(ary[i]) : 0;
		}
		return ret;
	}

	/**
	 * The first and last three columns are fixed at height 3. Inside, bef is the latest non-zero
	 * height to the left; with chance 2/3 the height changes, to a pit (1 in 8, only when the
	 * previous column is not one) or to bef plus -3 to 3.
	 */
	protected int[] groundHeightDataCreate() {
		int MAX_HEIGHT = 7;
		int INTERVAL = 3;

		Random r = new Random();
		int[] data = new int[AREA_COL];
		boolean preIsZero = false;

		for (int i = 0; i < AREA_COL; i++) {
			int h = 0;
			if (i < INTERVAL || i >= AREA_COL - INTERVAL) {
				h = MAX_HEIGHT / 2;
			}else{
				int bef = 2;
				for (int i2 = i - 1; i2 >= 0; i2--) {
					bef = i2 < data.length ? data[i2] : 2;
					if (bef > 0) {
						break;
					}
				}

				h = bef;
				if (r.nextInt(3) > 0) {
					if (!preIsZero && r.nextInt(8) == 0) {
						h = 0;
					}else{
						int ran = r.nextInt(4);
						if (r.nextInt(2) == 0) ran = -ran;
						h = bef + ran;
					}
				}

				// 連続して段差0は生じさせない
				if (preIsZero && h <= 0) {
					// After a pit, a new pit or negative result falls back to bef. Otherwise
					// negatives clamp to 0, and values over 7 become 7, or 6 or 7 when bef is
					// already 7; e.g. bef 6 plus 3 gives 9, clamped to 7.
					h = bef;
				}else if (h < 0){
					h = 0;
				}else if (h > MAX_HEIGHT) {
					if (bef >= MAX_HEIGHT) {
						h = bef - r.nextInt(2);
					}else{
						h = MAX_HEIGHT;
					}
				}
			}
			preIsZero = h == 0;
			data[i] = h;
		}
		return data;
	}

	// マップデータエンコード
	private String mapDataEnc(int[][] data) {
		// Writes one "kind,row,col," triple per non-empty cell, row by row; a barrel of type 3
		// appears as 302.
		String ret = "";
		for (int r = 0; r < data.length; ++r) {
			for (int c = 0; c < data[r].length; ++c){
				int num = data[r][c];
				if (num <= 0) continue;

				ret += String.valueOf(num);
				ret += ",";
				ret += String.valueOf(r);
				ret += ",";
				ret += String.valueOf(c);
				ret += ",";
			}
		}
		return ret;
	}

	// マップデータデコード
	protected int[][] mapDataDec(String data) {
		int[][] mapData = new int[AREA_ROW][AREA_COL];
		String[] ary = data.split(",");
		int i = 0;
		int num;
		int r;
		int c;
		// Each pass reads three fields: the two i++ steps plus the loop's ++i advance i by 3, and
		// a trailing incomplete triple is ignored.
		for (i = 0; i + 2 < ary.length; ++i) {
			num = Integer.parseInt(ary[i++]);
			r = Integer.parseInt(ary[i++]);
			c = Integer.parseInt(ary[i]);
			mapData[r][c] = num;
		}
		return mapData;
	}

	protected int[][] mapDataCreate() {
		Random r = new Random();
		int[][] data = new int[AREA_ROW][AREA_COL];

		// One warp in columns 3 to 12 and one in columns 28 to 37.
		int c = r.nextInt(10) + 3;
		mapDataSetWarp(data, c, r);

		c = AREA_COL - (r.nextInt(10) + 3);
		mapDataSetWarp(data, c, r);

		// Between 5 and 44 further gimmicks; the inner loop retries until an empty cell is picked.
		int num = r.nextInt(40) + 5;
		for (int i = 0; i < num; ++i) {
			while (true) {
				if (mapDataSetRandomGmk(data, r)) break;
			}
		}
		return data;
	}

	private void mapDataSetWarp(int[][] data, int c, Random r) {
		// Row drawn from 8 up to three rows above the ground top: height 3 gives bottomRow 18 and
		// rows 8 to 17.
		int bottomRow = AREA_ROW - (groundHeightData[c] + 4);
		int row = r.nextInt(bottomRow - 8) + 8;
		mapDataSet(data, GMK_WARP, 0, row, c);
	}

	private boolean mapDataSetRandomGmk(int[][] data, Random r) {
		// Kinds outside the placeable set (warp, tree, 22 to 50) are replaced from a weighted
		// table: barrel 3/12, stop 2/12, ice 1/12, bound 1/12, block 5/12.
		int kind = r.nextInt(50) + 1;
		if (kind == GMK_WARP || kind == GMK_TREE || kind > GMK_BLOCK_FIRE) {
			switch(r.nextInt(12)) {
			case 0: case 1: case 2:
				kind = GMK_BARREL;
				break;
			case 3: case 4:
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

		// A third of block-fire and speed-down picks become barrels.
		if (kind == GMK_BLOCK_FIRE || kind == GMK_SPD_DOWN) {
			if (r.nextInt(3) == 0) kind = GMK_BARREL;
		}

		int type = 0;
		// Barrels get type 1 to 5, which picks the item they leave behind in hitBarrel.
		if (kind == GMK_BARREL) type = r.nextInt(5) + 1;

		return mapDataSet(data, kind, type, r);
	}

	private boolean mapDataSet(int[][] data, int kind, int type, Random r) {
		// Columns 4 to 35; a pit counts as height 5 for the row limit, and height 7 gives
		// bottomRow 14 and rows 6 to 13.
		int col = r.nextInt(32) + 4;
		int colHeight = groundHeightData[col];
		if (colHeight == 0) colHeight = 5;
		int bottomRow = AREA_ROW - (colHeight + 4);
		int row = r.nextInt(bottomRow - 6) + 6;
		return mapDataSet(data, kind, type, row, col);
	}

	private boolean mapDataSet(int[][] data, int kind, int type, int row, int col) {
		// Returns false on an occupied cell so the caller retries; a non-zero type is packed in
		// the hundreds.
		if (data[row][col] != 0) return false;

		if (type != 0) kind += type * 100;

		data[row][col] = kind;
		return true;
	}

	/**
	 * Stacks data[c] blocks up from the bottom row, so height 3 fills rows 24, 23 and 22. Each
	 * gets a bitmap holder for drawing and a block gimmick used only for cell lookups, not added
	 * to gmkAllArr.
	 */
	private void groundBlockCreate(int[] data) {
		int cellSize = CELL_SIZE;
		for (int c = 0; c < data.length; ++c) {
			for (int r = 0; r < data[c]; ++r) {
				int row = AREA_ROW - 1 - r;
				int y = getCellY(row);
				int x = getCellX(c);

				TETBitmap block = new TETBitmap();
				block.setPos(x, y);
				block.setSize(cellSize, cellSize);
				groundBlock.add(block);

				// ヒットチェック用
				DataGmk gmk = new DataGmk();
				gmk.setBaseSize(CELL_SIZE);
				gmk.kind = GMK_BLOCK;
				gmk.row = row;
				gmk.col = c;
				gmk.baseX = getCellX(c);
				gmk.baseY = getCellY(row);
				blockMapData[row][c] = gmk;
			}
		}
	}

	// ギミック生成
	private void gmkCreate(int[][] data) {
		for (int r = 0; r < data.length; ++r) {
			for (int c = 0; c < data[r].length; ++c) {
				int k = data[r][c];
				if (k <= 0) continue;
				gmkCreate(k, r, c);
			}
		}
		gmkSetup();
	}

	// ギミック生成
	private void gmkCreate(int kind, int row, int col) {
		// Unpacks the hundreds: 302 becomes kind 2 with type 3.
		int type = 0;
		if (kind >= 100) {
			type = kind / 100;
			kind = kind % 100;
		}
		int size = CELL_SIZE;

		DataGmk gmk = new DataGmk();
		gmk.setBaseSize(CELL_SIZE);
		gmk.kind = kind;
		gmk.type = type;
		gmk.row = row;
		gmk.col = col;
		gmk.baseX = getCellX(col);
		gmk.baseY = getCellY(row);
		// Draw size grows for items and panels while the base size used for hits stays one cell.
		switch (gmk.kind) {
		case GMK_ATK_UP:
			size = CELL_SIZE + 16;
			break;
		case GMK_DEF_UP:
			size = CELL_SIZE + 56;
			break;
		case GMK_BOMB:
		case GMK_LASER_V:
		case GMK_LASER_H:
		case GMK_LASER_J:
		case GMK_LASER_C:
			size = CELL_SIZE + 6;
			break;
		}
		gmk.setDrawSize(size, size);

		if (kind == GMK_WARP) {
			gmkWarpArr.add(gmk);
		}

		gmkAllArr.add(gmk);
		blockMapData[row][col] = gmk;
	}

	// ギミックの初期設定
	private void gmkSetup() {
		// Assigns idx in list order, so it must run after all gimmicks are created.
		int textSize = 54;
		Paint paint = TETLabel.createPaint(textSize, Color.WHITE);
		Paint paintStroke = TETLabel.createPaintStroke(textSize, Color.BLACK, 8.0f);

		for (int i = 0; i < gmkAllArr.size(); i++) {
			DataGmk gmk = gmkAllArr.get(i);
			gmk.idx = i;

			switch(gmk.kind) {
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
				// Barrels start with 3 hp shown on a label.
				gmk.hp = 3;
				TETLabel labelGmk = new TETLabel();
				labelGmk.paint = paint;
				labelGmk.paintStroke = paintStroke;
				labelGmk.alignment = 1;
				labelGmk.setPos(69, 94);
				labelGmk.setText(String.valueOf(gmk.hp));
				gmk.labelGmk = labelGmk;
				break;
			// Block fire launches three fire attacks from its centre with parameters 100, 200 and
			// 300, then acts as a stop gimmick for hits and frames.
			case GMK_BLOCK_FIRE:
				float x = gmk.getBaseCenterX();
				float y = gmk.getBaseCenterY();
				DataAtk atk1 = DataAtk.createBlockFire(x, y, 100);
				DataAtk atk2 = DataAtk.createBlockFire(x, y, 200);
				DataAtk atk3 = DataAtk.createBlockFire(x, y, 300);
				atkDataAdd(atk1);
				atkDataAdd(atk2);
				atkDataAdd(atk3);
				gmk.kind = GMK_STOP;
				break;
			}
		}
	}

	// 必要なビットマップを読み込み
	private synchronized void loadBitmapStage() {
	    // Bitmaps load on a separate thread so setStageData returns at once.
	    Thread th = new Thread(new Runnable(){
			public void run(){
				loadBitmapStageThread();
			}
		});
	    th.start();
	}

	private void loadBitmapStageThread(){
		// Reuses cached frames if an earlier load kept them; otherwise builds a 50-slot list
		// indexed by kind code, with unused slots left null.
		ArrayList<Bitmap[]> result = gmkBmpArr;
		if (result == null) {
			int count = 50;
			result = new ArrayList<Bitmap[]>(count);
			for (int i = 0; i < count; ++i) result.add(null); // NULLで初期化

			result.set(GMK_TREE, loadArrBitmap("obj1", 1));
			result.set(GMK_BARREL, loadArrBitmap("obj2", 1));
			result.set(GMK_SPD_DOWN, loadArrBitmap("obj3", 1));
			result.set(GMK_SPD_UP, loadArrBitmap("obj4", 1));
			result.set(GMK_TOGE, loadArrBitmap("obj5", 1));
			result.set(GMK_LIFE, loadArrBitmap("obj6_", 6));
			result.set(GMK_FIRE, loadArrBitmap("obj7_", 3));
			result.set(GMK_ATK_UP, loadArrBitmap("obj8_", 9));
			result.set(GMK_BOMB, loadArrBitmap("obj9", 1));
			result.set(GMK_LASER_V, loadArrBitmap("obj10", 1));
			result.set(GMK_LASER_H, loadArrBitmap("obj11", 1));
			result.set(GMK_LASER_J, loadArrBitmap("obj12", 1));
			result.set(GMK_LASER_C, loadArrBitmap("obj13", 1));
			result.set(GMK_WARP, loadArrBitmap("obj14_", 4));
			result.set(GMK_BOUND, loadArrBitmap("obj15_", 3));
			result.set(GMK_STOP, loadArrBitmap("obj16", 1));
			result.set(GMK_ICE, loadArrBitmap("obj17", 1));
			result.set(GMK_DEF_UP, loadArrBitmap("obj18_", 9));
			result.set(GMK_BLOCK, loadArrBitmap("block", 1));
			// Falling blocks share the block frames and fire blocks share the stop frames.
			result.set(GMK_BLOCK_FALL, result.get(GMK_BLOCK));
			result.set(GMK_BLOCK_FIRE, result.get(GMK_STOP));

			gmkBmpArr = result;
		}

		// Locked against hitBarrel changing a gimmick's kind while frames are assigned.
		synchronized (gmkAllArr) {
			for (DataGmk gmk : gmkAllArr) {
				gmk.bmpDataGmk.setBitmap(result.get(gmk.kind));
			}
		}
		// Ground blocks take the first block frame.
		Bitmap[] block = gmkBmpArr.get(GMK_BLOCK);
		for (TETBitmap tb : groundBlock) {
			tb.setBitmap(block[0]);
		}

		// Block-fire attacks were created before the frames existed, so they get the fire frames
		// now.
		synchronized (atkDataList) {
			for (DataAtk atkData : atkDataList) {
				if (atkData.kindBlockFire()) {
					atkData.bmpData.setBitmap(result.get(GMK_FIRE));
				}
			}
		}
	}

	public void doRelease() {
		super.doRelease();
		// Nothing to free if frames were never loaded or were already released; clearing the field
		// makes the next load rebuild them.
		if (gmkBmpArr == null) return;

		for (Bitmap[] bmp : gmkBmpArr) {
			doReleaseArrBitmap(bmp);
		}
		gmkBmpArr = null;
	}

	private void doReleaseArrBitmap(Bitmap[] bmp) {
		if (bmp == null) return;

		for (Bitmap b : bmp){
			b.recycle();
		}
	}
	/**
	 * Cell index to pixel offset: column 38 starts at x 5472.
	 */
	protected int getCellX(int pos) {
		return pos * CELL_SIZE;
	}

	protected int getCellY(int pos) {
		return pos * CELL_SIZE;
	}
}
