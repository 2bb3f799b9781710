/*
 * Builds and runs the arena for a boss battle. One device encodes a random stage as a string.
 * Every device parses that string into wall kinds, an indexed gimmick list and a warp list, then
 * places the units at their starting spots. Collisions are split: hitGmk applies movement changes
 * locally, while hitGmkEvent runs on every device and changes unit state only for units that
 * isControlUnit accepts. Boss attacks are DataAtk objects that the atkDataSet methods add to a
 * copy-on-write list; atkDataUpDate checks hits, advances and removes them each frame, and
 * atkDataDraw draws them.
 */
package jp.peldavio.crashboss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.peldavio.tet.TETCrashChain;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETViewStage;

/**
 * クラッシュ ボス戦のステージ。1440x2000 の画面を48pxの壁が囲み、12x16 のマス目にギミックを置く。
 * ホストが作ったステージ文字列（背景番号、4枚の壁、ギミック）を全員で共有する。
 * ボスの攻撃（炎、爆弾、ライン、ブレス、メテオ、雷、剣、光、ヒートライン）の当たり判定も持つ。
 */
abstract class ViewStageSystem extends TETViewStage {

	protected static final int STAGE_WIDTH = 1440;
	protected static final int STAGE_HEIGHT = 2000;
	protected static final int WALL_SIZE = 48;
	protected static final int CELL_WIDTH = 120;
	protected static final int CELL_HEIGHT = 125;
	/**
	 * The grid is 1440/120 = 12 columns by 2000/125 = 16 rows, and gimmick positions are cell
	 * indices into it.
	 */
	protected static final int AREA_COL = STAGE_WIDTH / CELL_WIDTH;
	protected static final int AREA_ROW = STAGE_HEIGHT / CELL_HEIGHT;
	/**
	 * createStageData picks the background number from 1 to this value, and setStageData loads it
	 * as "crash_back" plus that number.
	 */
	protected static final int BACK_IMG_MAX = 10;

	//壁の種類（上、右、下、左）
	protected static final int WALL_NORMAL = 0;
	/**
	 * These are the values stored in wallInfo; hitWall and drawWall treat any other value,
	 * including WALL_NORMAL, as a plain wall that changes no speed and draws no image.
	 */
	protected static final int WALL_SPD_UP = 1;
	protected static final int WALL_SLOW = 2;

	/**
	 * Kind codes index gmkBmpArr and form the value % 100 part of each encoded stage cell, so each
	 * must stay below both 100 and GMK_KIND_MAX.
	 */
	protected static final int GMK_TREE = 1;
	protected static final int GMK_BARREL = 2;
	protected static final int GMK_SPD_DOWN = 3;
	protected static final int GMK_SPD_UP = 4;
	protected static final int GMK_TOGE = 5;
	protected static final int GMK_LIFE = 6;
	protected static final int GMK_FIRE = 7;
	protected static final int GMK_ATK_UP = 8;
	protected static final int GMK_BOMB = 9;
	protected static final int GMK_LASER_V = 10;
	protected static final int GMK_LASER_H = 11;
	protected static final int GMK_LASER_J = 12;
	protected static final int GMK_LASER_C = 13;
	protected static final int GMK_WARP = 14;
	protected static final int GMK_BOUND = 15;
	protected static final int GMK_DEF_UP = 18;
	/**
	 * Sizes gmkBmpArr so GMK_DEF_UP (18) fits; slots 0, 16 and 17 are never loaded and stay null.
	 */
	private static final int GMK_KIND_MAX = 19;

	/**
	 * Fractions passed to tetBattle.setDmgHpRate for gimmick and panel damage; the heal rate goes
	 * to setHealHpRate.
	 */
	protected static final float DMG_RATE_GMK_TOGE = 0.03f;
	protected static final float DMG_RATE_GMK_FIRE = 0.04f;
	protected static final float DMG_RATE_GMK_BOMB = 0.06f;
	protected static final float DMG_RATE_GMK_LASER = 0.08f;
	protected static final float HEAL_RATE_GMK_LIFE = 0.3f;

	/**
	 * Separates the stage string into header and gimmick sections; for example
	 * "3,0,1,0,2,DT14,5,2,DT" splits into "3,0,1,0,2," and "14,5,2,", with the trailing empty
	 * piece dropped by split.
	 */
	protected static final String DATA_TAG = "DT";

	BattleActivity activity;
	DataUnit[] unitData;
	DataUnit[] playerData;
	DataUnit[] enemyData;
	DataUnit boss;
	GameEffect effect;
	TETCrashChain chain;
	GameMission mission;

	/**
	 * Each gimmick's idx equals its position here, and hitGmkEvent receives that index, so every
	 * device must build the list from the same string in the same order.
	 */
	ArrayList<DataGmk> gmkListAll = new ArrayList<DataGmk>();
	private ArrayList<DataGmk> gmkWarpList = new ArrayList<DataGmk>();
	int backImgNum = 1;
	/**
	 * Order is top, right, bottom, left, shared by the hitWall methods and drawWall.
	 */
	int[] wallInfo = new int[4];

	private Bitmap[][] gmkBmpArr;
	/**
	 * Written last when wall images load and read first by drawWall as the sign that all wall
	 * images are ready.
	 */
	private volatile Bitmap[] wallBmpSpdBot;
	private Bitmap[] wallBmpSpdLeft;
	private Bitmap[] wallBmpSlowBot;
	private Bitmap[] wallBmpSlowLeft;
	/**
	 * Current frame of the animated speed-up wall, advanced modulo the frame count in drawWall.
	 */
	private int wallBmpIdx;

	ViewStageSystem(Context context) {
		super(context);
	}

	/** 自分、またはホストでのCPUなら true（この端末で動かすユニット） */
	protected abstract boolean isControlUnit(TETDataUnit unit);

	/**
	 * The context must be a BattleActivity, or the cast throws; this has to run before
	 * setStageData because unitStartPosSet reads the unit arrays bound here.
	 */
	@Override
	public void setInstance(Context context) {
		super.setInstance(context);
		activity = (BattleActivity) context;
		unitData = activity.unitData;
		playerData = activity.playerData;
		enemyData = activity.enemyData;
		boss = activity.boss;
		effect.setInstance(context);
		mission.setInstance(context);
	}

	/////////////////////////////////////////////////////////
	//壁
	void hitWallTop(DataUnit unit) {
		// Each side reads its own wallInfo slot: 0 for top, 1 for right, 2 for bottom and 3 for
		// left.
		hitWall(unit, wallInfo[0]);
	}

	void hitWallRight(DataUnit unit) {
		hitWall(unit, wallInfo[1]);
	}

	void hitWallBottom(DataUnit unit) {
		hitWall(unit, wallInfo[2]);
	}

	void hitWallLeft(DataUnit unit) {
		hitWall(unit, wallInfo[3]);
	}

	private void hitWall(DataUnit unit, int wall) {
		//壁で跳ね返った点も連撃の軌跡に入れる
		chain.addPointFlagSet(unit);
		// A normal wall only records the chain point; speed-up and slow walls also play a sound
		// and change the unit's speed.
		switch (wall) {
			case WALL_SPD_UP:
				sound.playSE(29);
				unit.moveUp();
				break;
			case WALL_SLOW:
				sound.playSE(17);
				unit.moveDown();
				break;
		}
	}

	/////////////////////////////////////////////////////////
	//ギミック
	/** 当たると跳ね返るギミックか */
	boolean isMoveDirection(DataGmk gmk) {
		// Only tree, barrel, spike and bounce gimmicks return true.
		switch (gmk.kind) {
			case GMK_TREE:
			case GMK_BARREL:
			case GMK_TOGE:
			case GMK_BOUND:
				return true;
		}
		return false;
	}

	/** 取れないアイテムか（モンスターはアイテムを取らない） */
	private boolean isInvalidGmk(DataUnit unit, DataGmk gmk) {
		// hitGmkEvent ignores a hit when this returns true, so a life item stays on the board
		// while the unit is at full HP, and an attack-up stays while one is active.
		switch (gmk.kind) {
			case GMK_LIFE:
				return unit.isMonster || unit.hp >= unit.maxHp;
			case GMK_ATK_UP:
				return unit.isMonster || unit.stAtkUp > 0;
			case GMK_DEF_UP:
				return unit.isMonster;
		}
		return false;
	}

	/**
	 * 当たった端末での処理：移動の変化と、この端末で動かすユニットへのダメージ
	 */
	void hitGmk(DataUnit unit, DataGmk gmk) {
		// A gimmick that has already been used up does nothing, even if a stale hit still reaches
		// it.
		if (gmk.isDelete) return;
		switch (gmk.kind) {
			case GMK_SPD_UP:
				unit.moveUp();
				break;
			case GMK_SPD_DOWN:
				unit.moveDown();
				break;
			case GMK_BOUND:
				unit.moveUp();
				break;
			case GMK_WARP:
				// getEndWarp returns the other warp, or this same warp when it is the only one.
				unit.setWarp(gmk, getEndWarp(gmk));
				break;
		}
		// Movement changes above apply to every unit simulated here; damage below applies only to
		// living units that this device controls.
		if (!isControlUnit(unit) || unit.isDeath()) return;
		switch (gmk.kind) {
			case GMK_TOGE:
				tetBattle.setDmgHpRate(unit, unit, DMG_RATE_GMK_TOGE);
				break;
			case GMK_FIRE:
				tetBattle.setDmgHpRate(unit, unit, DMG_RATE_GMK_FIRE);
				break;
		}
	}

	/**
	 * イベント（全端末）：音、エフェクト、ギミックの変化、アイテム、パネル攻撃。
	 * ユニットの状態を変えるのはこの端末で動かすユニットだけ
	 */
	void hitGmkEvent(DataUnit unit, int gmkIdx) {
		ArrayList<DataGmk> list = gmkListAll;
		// The index comes from an event, so anything outside the current list is dropped rather
		// than thrown.
		if (gmkIdx < 0 || gmkIdx >= list.size()) return;
		DataGmk gmk = list.get(gmkIdx);
		if (gmk.isDelete || isInvalidGmk(unit, gmk)) return;
		switch (gmk.kind) {
			case GMK_TREE:
			case GMK_TOGE:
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
				// Only the owning device heals, but every device shows the effect and marks the
				// item deleted so it disappears everywhere.
				if (isControlUnit(unit)) tetBattle.setHealHpRate(unit, unit, HEAL_RATE_GMK_LIFE);
				effect.setEffHeal(unit);
				gmk.isDelete = true;
				break;
			case GMK_FIRE:
				sound.playSE(8);
				break;
			case GMK_ATK_UP:
				sound.playSE(7, 1f);
				if (isControlUnit(unit)) {
					// Resetting the counter together with the flag makes a new pickup start the
					// boost fresh.
					unit.stAtkUp = 1;
					unit.stAtkUpCount = 0;
				}
				gmk.isDelete = true;
				break;
			case GMK_DEF_UP:
				sound.playSE(10);
				// The shield is incremented, not set, so several defense pickups stack.
				if (isControlUnit(unit)) unit.shield++;
				effect.setEffDef(unit);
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
		}
	}

	private void hitBarrel(DataGmk gmk) {
		// 3回目で壊れ、typeのアイテムになる（1 攻撃アップ、2 防御アップ、それ以外 回復）
		if (gmk.hp > 1) {
			sound.playSE(27);
			effect.setEffHit(gmk);
			gmk.hp--;
			gmk.labelGmk.setText(String.valueOf(gmk.hp));
			return;
		}
		sound.playSE(8, 1f);
		effect.setEffExplosion(gmk);
		gmk.labelGmk.setText("");
		gmk.setEventIntervalAll(15);
		// For example, type 1 becomes GMK_ATK_UP drawn at 150, while types 3 to 5 from
		// createStageData become GMK_LIFE drawn at 120.
		if (gmk.type == 1) {
			gmk.kind = GMK_ATK_UP;
		} else if (gmk.type == 2) {
			gmk.kind = GMK_DEF_UP;
		} else {
			gmk.kind = GMK_LIFE;
		}
		float size = gmkDrawSize(gmk.kind);
		gmk.changeDrawSize(size, size);
		// Without this the converted gimmick would keep drawing the barrel image under its new
		// kind.
		if (gmkBmpArr != null) gmk.bmpDataGmk.setBitmap(gmkBmpArr[gmk.kind]);
	}

	private DataGmk getEndWarp(DataGmk gmk) {
		for (DataGmk end : gmkWarpList) {
			// Returns the first warp with a different idx; createStageData always places exactly
			// two warps, one on each side.
			if (end.idx != gmk.idx) return end;
		}
		return gmk;
	}

	private void hitPanelEvent(DataUnit unit, DataGmk gmk) {
		// Lasers default to sound 21; only the bomb switches to 8.
		int seId = 21;
		switch (gmk.kind) {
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
				// The J laser hits a vertical and a horizontal line, so it shows both effects.
				effect.setEffPanelLaserV(gmk);
				effect.setEffPanelLaserH(gmk);
				break;
			case GMK_LASER_C:
				effect.setEffPanelLaserC(gmk);
				break;
		}
		sound.playSE(seId, 1f);
		// 踏んだユニットの相手側に当たる。ダメージはこの端末で動かすユニットだけ
		for (DataUnit target : activity.getOpponentData(unit)) {
			if (target.isDeath() || !isPanelAtk(gmk, target)) continue;
			if (gmk.kind == GMK_BOMB) {
				effect.setEffExplosion(target);
			} else {
				effect.setEffLaserHit(target);
			}
			if (isControlUnit(target)) {
				tetBattle.setDmgHpRate(unit, target, gmk.kind == GMK_BOMB ? DMG_RATE_GMK_BOMB : DMG_RATE_GMK_LASER);
			}
		}
	}

	/**
	 * Delegates to the area that gmkCreate set up for the same kind; any other kind never hits.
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

	/**
	 * Pickups draw at 150, panels at 130, and every other kind at one cell width of 120.
	 */
	private float gmkDrawSize(int kind) {
		switch (kind) {
			case GMK_ATK_UP:
			case GMK_DEF_UP:
				return 150;
			case GMK_BOMB:
			case GMK_LASER_V:
			case GMK_LASER_H:
			case GMK_LASER_J:
			case GMK_LASER_C:
				return 130;
		}
		return CELL_WIDTH;
	}

	/////////////////////////////////////////////////////////
	//ステージデータ
	/**
	 * 形式: "背景番号,上,右,下,左," DT "種類,行,列," の繰り返し DT
	 * （樽は 種類 + type*100）
	 */
	@Override
	public String createStageData() {
		Random rnd = new Random();
		StringBuilder sb = new StringBuilder();
		// nextInt(10) gives 0 to 9, so the background is 1 to 10.
		sb.append(1 + rnd.nextInt(BACK_IMG_MAX)).append(',');
		for (int i = 0; i < 4; i++) {
			// 半分は普通の壁、残りを加速と減速で分ける
			int wall = rnd.nextInt(4);
			// Values 0 and 1 give a normal wall, 2 gives WALL_SPD_UP (1) and 3 gives WALL_SLOW
			// (2).
			sb.append(wall <= 1 ? WALL_NORMAL : wall - 1).append(',');
		}
		sb.append(DATA_TAG);
		// Cells hold encoded values, and 0 means empty.
		int[][] map = new int[AREA_ROW][AREA_COL];
		// ワープは左右に一つずつ
		mapDataSet(map, GMK_WARP, 4 + rnd.nextInt(8), 1 + rnd.nextInt(4));
		mapDataSet(map, GMK_WARP, 4 + rnd.nextInt(8), AREA_COL - 2 - rnd.nextInt(4));
		// Places 5 to 14 further gimmicks.
		int num = 5 + rnd.nextInt(10);
		while (num-- > 0) {
			int kind = randomGmkKind(rnd);
			// Barrels get type 1 to 5, encoded in the hundreds, so a type 3 barrel is stored as
			// 302.
			int type = (kind == GMK_BARREL) ? 1 + rnd.nextInt(5) : 0;
			// 開始位置（上下の端の3行）には置かない
			while (!mapDataSet(map, kind + type * 100, 4 + rnd.nextInt(AREA_ROW - 8), 1 + rnd.nextInt(AREA_COL - 2))) {
			}
		}
		// Row-major output fixes the gimmick order, and with it every idx that setStageData
		// assigns.
		for (int row = 0; row < AREA_ROW; row++) {
			for (int col = 0; col < AREA_COL; col++) {
				if (map[row][col] <= 0) continue;
				sb.append(map[row][col]).append(',').append(row).append(',').append(col).append(',');
			}
		}
		sb.append(DATA_TAG);
		return sb.toString();
	}

	private int randomGmkKind(Random rnd) {
		// The barrel appears twice, giving it 2 chances in 16; warps are left out because they are
		// placed separately.
		final int[] KINDS = {GMK_TREE, GMK_BARREL, GMK_BARREL, GMK_SPD_DOWN, GMK_SPD_UP, GMK_TOGE, GMK_LIFE, GMK_FIRE,
				GMK_ATK_UP, GMK_BOMB, GMK_LASER_V, GMK_LASER_H, GMK_LASER_J, GMK_LASER_C, GMK_BOUND, GMK_DEF_UP};
		return KINDS[rnd.nextInt(KINDS.length)];
	}

	private boolean mapDataSet(int[][] map, int value, int row, int col) {
		// Returns false for an occupied cell so that the caller picks another.
		if (map[row][col] != 0) return false;
		map[row][col] = value;
		return true;
	}

	@Override
	public void setStageData(String data) throws Exception {
		// Malformed text throws NumberFormatException or ArrayIndexOutOfBoundsException out of
		// this method before any field changes.
		String[] dataArr = data.split(DATA_TAG);
		String[] head = dataArr[0].split(",");
		final int backNum = Integer.parseInt(head[0]);
		int[] walls = new int[4];
		for (int i = 0; i < walls.length; i++) {
			walls[i] = Integer.parseInt(head[i + 1]);
		}
		// The new lists are built locally and assigned only after parsing succeeds.
		ArrayList<DataGmk> list = new ArrayList<DataGmk>();
		ArrayList<DataGmk> warpList = new ArrayList<DataGmk>();
		if (dataArr.length > 1) {
			String[] gmkStr = dataArr[1].split(",");
			// Reads triples of kind, row and column; an incomplete trailing triple is ignored.
			for (int i = 0; i + 2 < gmkStr.length; i += 3) {
				DataGmk gmk = gmkCreate(Integer.parseInt(gmkStr[i]), Integer.parseInt(gmkStr[i + 1]),
						Integer.parseInt(gmkStr[i + 2]));
				gmk.idx = list.size();
				list.add(gmk);
				if (gmk.kind == GMK_WARP) warpList.add(gmk);
			}
		}
		backImgNum = backNum;
		wallInfo = walls;
		gmkWarpList = warpList;
		// Bitmaps are set on the gimmicks before the list is published in gmkListAll.
		loadBitmapStage(list);
		gmkListAll = list;
		unitStartPosSet();
		// The background image is loaded on the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				screenBackLoadImg("crash_back" + backNum);
			}
		});
	}

	private DataGmk gmkCreate(int value, int row, int col) {
		DataGmk gmk = new DataGmk();
		// For example, 302 gives kind 2 (barrel) and type 3, while 14 gives kind 14 and type 0.
		gmk.kind = value % 100;
		gmk.type = value / 100;
		gmk.setBaseSize(CELL_WIDTH);
		// Cell row 5, column 2 gives a base position of (240, 625).
		gmk.baseX = col * CELL_WIDTH;
		gmk.baseY = row * CELL_HEIGHT;
		float size = gmkDrawSize(gmk.kind);
		gmk.setDrawSize(size, size);
		switch (gmk.kind) {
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
				// The barrel label shows the remaining hits and is updated by hitBarrel.
				gmk.hp = 3;
				TETLabel label = new TETLabel();
				label.paint = TETLabel.createPaint(54, Color.WHITE);
				label.paintStroke = TETLabel.createPaintStroke(54, Color.BLACK, 8);
				label.alignment = 1;
				label.setPos(CELL_WIDTH / 2f, CELL_HEIGHT / 2f + 20f);
				label.setText(String.valueOf(gmk.hp));
				gmk.labelGmk = label;
				break;
		}
		return gmk;
	}

	/** 味方は下、ボスは上の中央、雑魚はボスの左右 */
	private void unitStartPosSet() {
		// Players are spaced evenly across the width; with three players the centers are at 360,
		// 720 and 1080, all at y 1650, facing direction 0.
		for (int i = 0; i < playerData.length; i++) {
			DataUnit unit = playerData[i];
			float cx = STAGE_WIDTH * (i + 1) / (playerData.length + 1f);
			unit.baseX = cx - unit.baseSizeHalf;
			unit.baseY = 1650f;
			unit.direction = 0;
		}
		for (int i = 0; i < enemyData.length; i++) {
			DataUnit unit = enemyData[i];
			// Enemy 0 is centered at x 720, y 250; odd indices go to x 260 and even indices to x
			// 1180, both at y 400, all facing direction 2.
			float cx = (i == 0) ? STAGE_WIDTH / 2f : (i % 2 == 1 ? 260f : STAGE_WIDTH - 260f);
			unit.baseX = cx - unit.baseSizeHalf;
			unit.baseY = (i == 0) ? 250f : 400f;
			unit.direction = 2;
		}
		// The saved and next positions are copied so that movement starts from the placed spot.
		for (DataUnit unit : unitData) {
			unit.baseXSave = unit.baseX;
			unit.baseYSave = unit.baseY;
			unit.nextBaseX = unit.baseX;
			unit.nextBaseY = unit.baseY;
		}
	}

	/////////////////////////////////////////////////////////
	//画像
	private synchronized void loadBitmapStage(ArrayList<DataGmk> list) {
		// Images load once per instance; later stages reuse the arrays and only reassign bitmaps
		// to the new gimmicks.
		if (gmkBmpArr == null) {
			Bitmap[][] arr = new Bitmap[GMK_KIND_MAX][];
			arr[GMK_TREE] = loadArrBitmap("obj1", 1);
			arr[GMK_BARREL] = loadArrBitmap("obj2", 1);
			arr[GMK_SPD_DOWN] = loadArrBitmap("obj3", 1);
			arr[GMK_SPD_UP] = loadArrBitmap("obj4", 1);
			arr[GMK_TOGE] = loadArrBitmap("obj5", 1);
			arr[GMK_LIFE] = loadArrBitmap("obj6_", 6);
			arr[GMK_FIRE] = loadArrBitmap("obj7_", 3);
			arr[GMK_ATK_UP] = loadArrBitmap("obj8_", 9);
			arr[GMK_BOMB] = loadArrBitmap("obj9", 1);
			arr[GMK_LASER_V] = loadArrBitmap("obj10", 1);
			arr[GMK_LASER_H] = loadArrBitmap("obj11", 1);
			arr[GMK_LASER_J] = loadArrBitmap("obj12", 1);
			arr[GMK_LASER_C] = loadArrBitmap("obj13", 1);
			arr[GMK_WARP] = loadArrBitmap("obj14_", 4);
			arr[GMK_BOUND] = loadArrBitmap("obj15_", 3);
			arr[GMK_DEF_UP] = loadArrBitmap("obj18_", 9);
			Bitmap[] spdBot = loadArrBitmap("wall_spd_bot", 4);
			wallBmpSpdLeft = loadArrBitmap("wall_spd_left", 4);
			wallBmpSlowBot = new Bitmap[] {loadBitmap("wall_slow_bot0")};
			wallBmpSlowLeft = new Bitmap[] {loadBitmap("wall_slow_left0")};
			// 描画側は wallBmpSpdBot で準備完了を見るので最後に代入する
			wallBmpSpdBot = spdBot;
			gmkBmpArr = arr;
		}
		for (DataGmk gmk : list) {
			// A kind with no loaded slot (16 or 17) would get null here.
			gmk.bmpDataGmk.setBitmap(gmkBmpArr[gmk.kind]);
		}
	}

	private void drawWall(boolean isNext, Canvas canvas) {
		// Nothing is drawn until loadBitmapStage has finished setting the wall images.
		if (wallBmpSpdBot == null) return;
		// With 4 speed-wall frames, the index cycles 0, 1, 2, 3, 0.
		if (isNext) wallBmpIdx = (wallBmpIdx + 1) % wallBmpSpdBot.length;
		final int W = STAGE_WIDTH, H = STAGE_HEIGHT, S = WALL_SIZE;
		// The strips are 48 px thick along each edge; the right and left strips use the vertical
		// images.
		drawWall(wallInfo[0], false, new RectF(0, 0, W, S), canvas);
		drawWall(wallInfo[1], true, new RectF(W - S, 0, W, H), canvas);
		drawWall(wallInfo[2], false, new RectF(0, H - S, W, H), canvas);
		drawWall(wallInfo[3], true, new RectF(0, 0, S, H), canvas);
	}

	private void drawWall(int wall, boolean isSide, RectF rect, Canvas canvas) {
		Bitmap bmp;
		// Only the speed-up wall animates; the slow wall uses its single frame.
		if (wall == WALL_SPD_UP) {
			bmp = (isSide ? wallBmpSpdLeft : wallBmpSpdBot)[wallBmpIdx];
		} else if (wall == WALL_SLOW) {
			bmp = (isSide ? wallBmpSlowLeft : wallBmpSlowBot)[0];
		} else {
			return;
		}
		canvas.drawBitmap(bmp, null, rect, null);
	}

	@Override
	protected void drawCanvas2(boolean animationFlag, Canvas canvas) {
		// Walls are drawn first, so whatever the superclass draws appears on top of them.
		drawWall(animationFlag, canvas);
		super.drawCanvas2(animationFlag, canvas);
	}

	/////////////////////////////////////////////////////////
	//ボスの攻撃
	final List<DataAtk> atkDataList = new CopyOnWriteArrayList<DataAtk>();
	private Bitmap[] atkImgFlame;
	private Bitmap[] atkImgBomb;
	private Bitmap atkImgLineAtk;
	private Paint atkPaintLight;

	/**
	 * Must run before the flame, bomb and line setters, which use these images; the light paint is
	 * pale yellow at alpha 230.
	 */
	void loadBitmapAtkData() {
		atkImgFlame = loadArrBitmap("tcb_fire", 1);
		atkImgBomb = loadArrBitmap("tcb_bomb", 1);
		atkImgLineAtk = loadBitmap("tcb_wind");
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.argb(230, 255, 255, 180));
		atkPaintLight = p;
	}

	/**
	 * 毎フレーム：ダメージのタイミングなら当たり判定をし、進めて、終わったものを消す
	 */
	void atkDataUpDate() {
		// The copy-on-write list iterates a snapshot, so removing items here and adding new
		// attacks during the loop cannot throw.
		for (DataAtk atk : atkDataList) {
			if (atk.isDmg()) atkDataHit(atk);
			atk.upDate();
			if (atk.isEnd) atkDataList.remove(atk);
		}
	}

	private void atkDataHit(DataAtk atk) {
		// Sound and screen effects run once per hit timing, before checking any unit.
		if (atk.isLineAtk()) {
			sound.playSE(23, 1f);
			screenFlashBack(50, 0xff00ff00, 20);
		} else if (atk.isElect()) {
			sound.playSE(18);
		} else if (atk.isHeatLine()) {
			sound.playSE(20, 1f);
			screenFlashBack(14, 0xffff0000, 200);
		} else if (atk.isMeteor()) {
			sound.playSE(8, 1f);
			screenShakeDown();
		}
		// エフェクトは全員分、ダメージはこの端末で動かすユニットだけ
		for (DataUnit unit : activity.getOpponentData(atk.attacker)) {
			if (unit.isDeath() || !atk.isHit(unit)) continue;
			if (atk.isMeteor() || atk.isElect()) {
				effect.setEffExplosion(unit);
			} else {
				effect.setEffHit(unit);
			}
			if (isControlUnit(unit)) {
				tetBattle.setDmg(atk.attacker, unit, atk.getDmgRate(unit));
			}
			// 光の玉は当たると消える
			if (atk.isLight()) atk.isEnd = true;
		}
	}

	void atkDataDraw(boolean isNext, Canvas canvas) {
		for (DataAtk atk : atkDataList) {
			atk.drawCanvas(isNext, canvas);
		}
	}

	/** 炎：着弾点に100フレーム残り、動いているユニットに10フレーム毎に当たる */
	void atkDataSetFlame(DataUnit user, float x, float y) {
		DataAtk atk = new DataAtk();
		// The flame stays for 100 frames at the landing point.
		atk.initFlame(user, 100, x, y);
		atk.atkImg.setBitmap(atkImgFlame);
		atkDataList.add(atk);
	}

	/** 爆弾：着弾点に置かれ、30フレーム後に半径250で爆発 */
	void atkDataSetBomb(DataUnit user, float x, float y) {
		final int ACS = 30;
		final float R = 250f;
		DataAtk atk = new DataAtk();
		atk.initBomb(user, ACS, x, y, R);
		atk.atkImg.setBitmap(atkImgBomb);
		// The warning circle and the delayed explosion use the same 30 frames, so both line up
		// with the hit.
		warningCircleSet(ACS, x, y, R);
		effect.setEffExplosionDelay(ACS, x, y);
		atkDataList.add(atk);
	}

	/** ライン：使用者を通る幅300の帯（向きが上下なら縦、左右なら横） */
	void atkDataSetLineAtk(DataUnit user, float x, float y) {
		final int ACS = 110;
		final float HALF = 150f;
		RectF rect;
		// Directions 0 and 2 give a vertical band; for example, a user at x 720 gets a band from
		// 570 to 870 over the full height.
		if (user.direction == 0 || user.direction == 2) {
			rect = new RectF(x - HALF, 0, x + HALF, STAGE_HEIGHT);
		} else {
			rect = new RectF(0, y - HALF, STAGE_WIDTH, y + HALF);
		}
		DataAtk atk = new DataAtk();
		atk.initLineAtk(user, ACS, rect);
		atk.lineAtkSetImg(atkImgLineAtk);
		warningRectSet(100, 15, rect);
		atkDataList.add(atk);
	}

	/**
	 * Breath takes its rectangle and timing from the caller and shows no warning.
	 */
	void atkDataSetBreath(DataUnit user, int acs, RectF rect) {
		DataAtk atk = new DataAtk();
		atk.initBreath(user, acs, rect);
		atkDataList.add(atk);
	}

	/** メテオ：半径350、60フレーム後 */
	void atkDataSetMeteor(DataUnit user, float x, float y) {
		final int ACS = 60;
		final float R = 350f;
		DataAtk atk = new DataAtk();
		atk.initMeteor(user, ACS, x, y, R);
		warningCircleSet(ACS, x, y, R);
		// The meteor visual starts 15 frames before the hit, at frame 45.
		effect.setEffMeteor(x, y, ACS - 15);
		atkDataList.add(atk);
	}

	void atkDataSetElect(DataUnit user, int acs, float x, float y) {
		final float R = 150f;
		DataAtk atk = new DataAtk();
		atk.initElect(user, acs, x, y, R);
		warningCircleSet(acs, x, y, R);
		// The lightning visual starts 10 frames before the hit.
		effect.setEffElect(x, y, acs - 10);
		atkDataList.add(atk);
	}

	/**
	 * The sword uses the caller's rectangle and timing, with no warning.
	 */
	void atkDataSetSword(DataUnit user, int acs, RectF rect) {
		DataAtk atk = new DataAtk();
		atk.initSword(user, acs, rect);
		atkDataList.add(atk);
	}

	/** 光：16方向に玉を放つ（20フレーム後に動き出し、当たるか150フレームで消える） */
	void atkDataSetLight(DataUnit user, float x, float y) {
		for (int i = 0; i < 16; i++) {
			DataAtk atk = new DataAtk();
			// Angles use integer division, so the balls fly at 0, 22, 45, 67, 90 degrees and so
			// on.
			atk.initLight(user, 170, 20, i * 360 / 16, x, y, atkPaintLight);
			atkDataList.add(atk);
		}
	}

	/**
	 * The heat line follows the caller's list of points.
	 */
	void atkDataSetHeatLine(DataUnit user, int acs, ArrayList<PointF> pointList) {
		DataAtk atk = new DataAtk();
		atk.initHeatLine(user, acs, pointList);
		atkDataList.add(atk);
	}
}
