/*
 * Runs the board rules and screen drawing for a four-against-four crash battle. The host fills
 * backImgNum, wallInfo and stageInfo in createBattleStage; setBattleStage then turns that grid
 * into positioned player, enemy and gimmick units, using the bitmaps from initGimmick. Movement
 * takes two steps: upDateMoveSetting writes a tentative position into movePosX and movePosY from
 * the move and knock-back powers, and hitUnit, hitMoveGimmick and hitWall test that position, then
 * flip or scale the powers and pull it back. Most HP changes go through setDamage, which also
 * drives labels, death and the mvp tally, and items run on a frame schedule in doItemAction. The
 * draw methods read shared counters for tints, shake and the start label and count some of them
 * down, so the init methods must run before the parts they build are used.
 */
package jp.peldavio.crashmulti;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Random;

/**
 * バトルの土台：盤面（背景・壁・ギミック）、ユニットの移動と当たり判定、ダメージ、アイテム効果、
 * 各種描画とウィンドウ。GameBattle がこの上で進行とAIを行う。
 * 盤面は 800 x 1056（12列 x 16行のマス）。味方は下、敵は上に並ぶ。
 */
class GameBattleSystem {

	/**
	 * The board is 800 by 1056, split into 12 columns of about 66.7 px and 16 rows of 66 px; units
	 * and gimmicks are 64 px squares centred in cells.
	 */
	static final int BATTLE_WIDTH = 800;
	static final int BATTLE_HEIGHT = 1056;
	static final int STAGE_ROW = 16;
	static final int STAGE_COL = 12;
	static final float CELL_W = (float)BATTLE_WIDTH / STAGE_COL;
	static final float CELL_H = (float)BATTLE_HEIGHT / STAGE_ROW;
	static final int UNIT_SIZE = 64;
	/**
	 * backImgNum is rolled from 0 to 14 and picks the "crash_back" drawable with that number.
	 */
	static final int MAX_BACK = 15;

	//壁の種類
	static final int WALL_NORMAL = 0;
	/**
	 * Wall types stored in wallInfo; hitWall uses them for the bounce factor and drawStage uses
	 * them for the colour (value & 3).
	 */
	static final int WALL_FIRE = 1;
	static final int WALL_SPRING = 2;
	static final int WALL_HARD = 3;

	private static final int HIT_WAIT = 10;		//同じ相手に連続で当たらないカウント
	/**
	 * A warp lasts 20 frames: the unit jumps to the exit when warpCount reaches 10 and is not
	 * drawn while it is above 10.
	 */
	private static final int WARP_TIME = 20;
	/**
	 * The value barrelChangeCount is set to when a barrel breaks; before that, the field counts
	 * hits.
	 */
	private static final int BARREL_CHANGE = 60;	//壊れた樽が中身に変わるまで

	MainView view;

	ArrayList<DataUnit> playerList;
	ArrayList<DataUnit> enemyList;
	ArrayList<DataUnit> allUnitList;
	/**
	 * Gimmicks in the row-major order of stageInfo; each idx equals the list position, which
	 * changeBarrel and the warp links use.
	 */
	ArrayList<DataUnit> gimmickList = new ArrayList<DataUnit>();

	/**
	 * Read by the revive window and game info drawing: 1 shows the revive offer, 2 the continue
	 * prompt and the result, and 3 also shows the end button.
	 */
	int battleState;
	int gameStartSec;
	int gameStartCount;
	int gameEndSec;
	int gameEndCount;
	/**
	 * The player's chosen target, as team kind and index for view.getUnit; it is set through
	 * changeTarget.
	 */
	int myTargetKind;
	int myTargetIdx;
	int backImgNum;
	/**
	 * coopBackState picks the mission tint in drawBack (2 is orange, any other non-zero value
	 * yellow); upDateScreenShake counts coopBackCount down and clears the state when it reaches
	 * zero.
	 */
	int coopBackState;
	int coopBackCount;
	/**
	 * Gimmick kind for each cell, 0 for empty; the host fills it in createBattleStage.
	 */
	int[][] stageInfo = new int[STAGE_ROW][STAGE_COL];
	/**
	 * This index order matches hitWall's hit value and the order of drawStage's strips.
	 */
	int[] wallInfo = new int[4];	//左 上 右 下
	/**
	 * Offsets recomputed each frame by upDateScreenShake.
	 */
	float shakeX;
	float shakeY;
	boolean isCmdWindow;
	boolean isContinueCheck;
	DataBtn gameEndBtn;
	DataBtn revive1Btn;
	DataBtn revive2Btn;
	DataLabel resultLabel;
	/**
	 * The own unit's image is drawn inside this frame, and the frame is outlined when the skill
	 * gauge is full; the target's image sits in statusTargetChangeFrame.
	 */
	RectF statusSklTapFrame = new RectF(660, 1070, 780, 1190);
	RectF statusTargetChangeFrame = new RectF(20, 1070, 140, 1190);

	//攻撃の倍率（連携・必殺）[kind][idx]
	private float[][] mAtkRate = new float[2][4];

	private DataImg mBackImg;
	private Paint mCoopBackPaint;
	private Rect mScreenRect;
	private Paint mScreenColorPaint;
	private Paint mScreenColorPaint2;
	/**
	 * Frames left for each of the two screen tints; drawBack and drawGameInfo count them down.
	 */
	private int mScreenColorCount;
	private int mScreenColorCount2;
	private Paint mWallPaint;
	private Paint mStatusBackPaint;
	private Paint mTargetPaint;
	/**
	 * Frames left and strength of the current shake, set by setScreenShake.
	 */
	private int mShakeCount;
	private float mShakePower;

	private Bitmap[] mGimmickBmp;

	private ArrayList<DataImg> mEffectImgList;
	private ArrayList<DataEffect> mEffectList = new ArrayList<DataEffect>();
	/**
	 * setEffect does nothing until initEffect has filled mEffectImgList and set this flag.
	 */
	private boolean mIsInitEffect;

	private ArrayList<Paint> mDmgLabelPaintList;
	private ArrayList<Paint> mDmgLabelPaintStrokeList;

	private DataLabel mGameStartLabel;
	private int mGameStartLabelCount;
	private Paint mCmdWindowPaint;
	private Paint mCmdWindowPaintStroke;
	private RectF mCmdWindowRect;
	private DataLabel mCmdWindowLabel;
	private Paint mReviveWindowPaint;
	private RectF mReviveWindowRect;
	private DataLabel mReviveTapLabel;
	private DataLabel mTipsLabel;
	private ArrayList<DataLabel> mContinueLabelList;

	//ステータス画面
	private DataImg mStatusMyChrImg;
	private DataImg mStatusTargetChrImg;
	private DataLabel mStatusMyNameLabel;
	private DataLabel mStatusTargetNameLabel;
	private DataGauge mStatusSklGauge;
	private DataLabel mStatusSklLabel;
	private ArrayList<ArrayList<DataGauge>> mStatusMyGaugeList;
	private ArrayList<ArrayList<DataGauge>> mStatusTargetGaugeList;
	private ArrayList<DataGauge> mStatusGaugeDrawList;
	private String[] mStatusNameArr;

	GameBattleSystem(MainView view) {
		this.view = view;
	}

/*///////////////////////////////////////////////////////////////////////////
 * ステージ
 */
	//ホストがステージを作る（LibUDPで他の端末に送る）
	void createBattleStage() {
		// Each wall is normal with a chance of one half, otherwise fire, spring or hard with one
		// sixth each. Between 10 and 15 placements go into rows 3 to 12 of any column, and a draw
		// that hits a full cell is retried. Everything is built in a local grid that replaces
		// stageInfo at the end.
		Random rnd = new Random();
		backImgNum = rnd.nextInt(MAX_BACK);
		for (int i = 0; i < 4; i++) {
			wallInfo[i] = (rnd.nextInt(2) == 0) ? WALL_NORMAL : rnd.nextInt(3) + 1;
		}
		int[][] info = new int[STAGE_ROW][STAGE_COL];
		int count = 10 + rnd.nextInt(6);
		while (count > 0) {
			//ユニットの並ぶ上下3段は空ける
			int row = 3 + rnd.nextInt(STAGE_ROW - 6);
			int col = rnd.nextInt(STAGE_COL);
			if (info[row][col] != 0) continue;
			int kind = DataUnit.G_TREE + rnd.nextInt(DataUnit.G_DEF - DataUnit.G_TREE + 1);
			// A warp is always placed together with its point-symmetric partner of the same kind,
			// and the pair counts as one placement, so the grid can hold more gimmicks than the
			// count. Example: a warp at row 4, column 2 gets its partner at row 11, column 9. Rows
			// 3 to 12 map onto themselves, and because the row and column counts are even, no cell
			// is its own partner.
			if (kind >= DataUnit.G_X_WARP && kind <= DataUnit.G_XY_WARP) {
				//ワープは点対称の位置に対で置く
				int row2 = STAGE_ROW - 1 - row;
				int col2 = STAGE_COL - 1 - col;
				if (info[row2][col2] != 0 || (row2 == row && col2 == col)) continue;
				info[row2][col2] = kind;
			}
			info[row][col] = kind;
			count--;
		}
		stageInfo = info;
	}

	//ステージ情報からユニットとギミックを配置する
	void setBattleStage() {
		// If the background resource fails to decode, mBackImg keeps its earlier value. playerList
		// and enemyList need at least four entries each, and initGimmick must have run first.
		Resources r = view.getResources();
		MainActivity activity = view.activity;
		Bitmap bmp = BitmapFactory.decodeResource(r, activity.getId("crash_back" + backImgNum, "drawable"));
		if (bmp != null) {
			DataImg img = new DataImg(bmp);
			img.setPos(0, 0);
			img.setSize(BATTLE_WIDTH, BATTLE_HEIGHT);
			mBackImg = img;
		}

		//味方は下から2段目、敵は上から2段目に3マスおき
		for (int i = 0; i < 4; i++) {
			// Each unit is centred over a pair of cells starting at column 1, 4, 7 or 10: for i =
			// 0, x = 66.7 + (133.3 - 64) / 2, about 101.3. Players stand in row 14 (y 925) and
			// enemies in row 1 (y 67).
			float x = (1 + i * 3) * CELL_W + (CELL_W * 2 - UNIT_SIZE) / 2;
			DataUnit p = playerList.get(i);
			p.setSize(UNIT_SIZE, UNIT_SIZE);
			p.setPos(x, (STAGE_ROW - 2) * CELL_H + (CELL_H - UNIT_SIZE) / 2);
			resetMoveSetting(p);
			DataUnit e = enemyList.get(i);
			e.setSize(UNIT_SIZE, UNIT_SIZE);
			e.setPos(x, CELL_H + (CELL_H - UNIT_SIZE) / 2);
			resetMoveSetting(e);
		}

		ArrayList<DataUnit> list = new ArrayList<DataUnit>();
		for (int row = 0; row < STAGE_ROW; row++) {
			for (int col = 0; col < STAGE_COL; col++) {
				int kind = stageInfo[row][col];
				// Cells holding a value outside the gimmick kind range count as empty.
				if (kind < DataUnit.G_TREE || kind > DataUnit.G_DEF) continue;
				DataUnit g = new DataUnit();
				g.kind = kind;
				g.idx = list.size();
				g.setSize(UNIT_SIZE, UNIT_SIZE);
				g.setPos(col * CELL_W + (CELL_W - UNIT_SIZE) / 2, row * CELL_H + (CELL_H - UNIT_SIZE) / 2);
				// Gimmicks get their own hit cooldown table so that hitMoveGimmick can pace its
				// hits on each unit.
				g.hitChrCount = new int[2][4];
				setGimmickImg(g);
				resetMoveSetting(g);
				list.add(g);
			}
		}
		//ワープの出口（同じ種類の次のワープ）
		for (DataUnit g : list) {
			// Each warp exits at the next gimmick of the same kind, searching forward through the
			// list and wrapping around. With one pair of a kind the two link to each other; with
			// two pairs A, B, C, D of one kind in row order, the links run A to B, B to C, C to D
			// and D to A.
			if (g.kind < DataUnit.G_X_WARP || g.kind > DataUnit.G_XY_WARP) continue;
			int n = list.size();
			for (int k = 1; k < n; k++) {
				DataUnit to = list.get((g.idx + k) % n);
				if (to.kind == g.kind) {
					g.warpOut = to;
					break;
				}
			}
		}
		gimmickList = list;
	}

	/**
	 * Needs initGimmick to have run; each call wraps the one bitmap in a new DataImg.
	 */
	private void setGimmickImg(DataUnit g) {
		// ギミックの画像は obj1..obj19（種類-1）
		Bitmap bmp = mGimmickBmp[g.kind - 1];
		DataImg img = new DataImg(new Bitmap[]{bmp});
		img.setSize(UNIT_SIZE, UNIT_SIZE);
		g.chrImg = img;
	}

	//壊れた樽が中身に変わる（中身は位置で決まるのでどの端末でも同じ）
	void changeBarrel(DataUnit gimmick) {
		// The content is chosen by idx modulo 3: idx 4 gives G_ATK and idx 6 gives G_LIFE. Because
		// idx follows the shared grid order, every device picks the same content.
		int[] inside = {DataUnit.G_LIFE, DataUnit.G_ATK, DataUnit.G_DEF};
		gimmick.kind = inside[gimmick.idx % inside.length];
		setGimmickImg(gimmick);
		gimmick.isHidden = false;
	}

/*///////////////////////////////////////////////////////////////////////////
 * 移動と当たり判定
 */
	void resetMoveSetting(DataUnit unit) {
		// Clears all motion, cooldowns and warp state, and sets the tentative position to the
		// current one, truncated to int.
		unit.moveCount = 0;
		unit.movePowerX = 0;
		unit.movePowerY = 0;
		unit.hitMoveCount = 0;
		unit.hitMovePowerX = 0;
		unit.hitMovePowerY = 0;
		unit.hitWallCount = 0;
		unit.hitGimmickCount = 0;
		unit.hitMoveUser = null;
		unit.warpCount = 0;
		unit.isWarp = false;
		if (unit.hitChrCount != null) {
			for (int[] arr : unit.hitChrCount) {
				for (int i = 0; i < arr.length; i++) arr[i] = 0;
			}
		}
		unit.movePosX = (int)unit.x;
		unit.movePosY = (int)unit.y;
	}

	//次の移動先を決める
	void upDateMoveSetting(DataUnit unit) {
		// Counts every cooldown down by one, then builds the tentative position from the current
		// one. Halfway through a warp the unit is first moved to the exit; self-driven movement is
		// added only while actionList exists and is empty; knock-back is added on top. Example: x
		// 100.7, movePowerX 12 and hitMovePowerX -3 give movePosX 109.
		float x = unit.x;
		float y = unit.y;
		if (unit.hitWallCount > 0) unit.hitWallCount--;
		if (unit.hitGimmickCount > 0) unit.hitGimmickCount--;
		if (unit.hitChrCount != null) {
			for (int[] arr : unit.hitChrCount) {
				for (int i = 0; i < arr.length; i++) if (arr[i] > 0) arr[i]--;
			}
		}
		//ワープ中
		if (unit.warpCount > 0) {
			unit.warpCount--;
			if (unit.warpCount == WARP_TIME / 2 && unit.warpOut != null) {
				x = unit.warpOut.x;
				y = unit.warpOut.y;
				unit.x = x;
				unit.y = y;
			}
		}
		if (unit.moveCount > 0 && unit.actionList != null && unit.actionList.size() == 0) {
			unit.moveCount--;
			x += unit.movePowerX;
			y += unit.movePowerY;
		}
		if (unit.hitMoveCount > 0) {
			unit.hitMoveCount--;
			x += unit.hitMovePowerX;
			y += unit.hitMovePowerY;
		}
		unit.movePosX = (int)x;
		unit.movePosY = (int)y;
	}

	//ユニットの行動を進める（攻撃は溜めの後に移動開始、アイテムは演出と効果）
	void upDateUnitAction(DataUnit unit) {
		// actionList must not be empty. The frame count is read before it is incremented, so the
		// first call sees 0 and sets the motion, and an action with maxCount 20 is removed on its
		// 21st call. A finished attack starts the flight with its powers truncated to int and, for
		// team units, stores its result as the attack rate.
		ArrayList<DataAction> list = unit.actionList;
		DataAction action = list.get(0);
		int count = action.count;
		action.count++;
		if (count == 0) {
			unit.setMotion(action.motionKind);
		}
		if (action.kind > 100) {
			doItemAction(unit, action, count);
		}
		if (count >= action.maxCount) {
			list.remove(0);
			if (action.kind == DataAction.ATK) {
				//移動開始
				unit.moveCount = action.moveCount;
				unit.movePowerX = (int)action.movePowerX;
				unit.movePowerY = (int)action.movePowerY;
				if (unit.kind <= 1) mAtkRate[unit.kind][unit.idx] = action.result;
				view.sound.playSE(LibSound.FLK);
			}
		}
	}

	//ユニット同士・ユニットとギミックの当たり判定（unitが動いている側）
	void hitUnit(DataUnit unit, DataUnit other) {
		// Tests the mover's tentative rectangle against the other unit's current one, and sends
		// gimmicks to hitGimmick. Otherwise a unit that is standing still never counts as the
		// hitter, and both sides get a HIT_WAIT cooldown against each other, so the pair is not
		// counted again for 10 frames from either side.
		if (unit.isDeath || other.isDeath) return;
		if (!RectF.intersects(unit.getMoveRect(), other.getRect())) return;
		if (other.kind >= DataUnit.G_TREE) {
			hitGimmick(unit, other);
			return;
		}
		float powerX = unit.movePowerX + unit.hitMovePowerX;
		float powerY = unit.movePowerY + unit.hitMovePowerY;
		//止まっているユニットは当たる側にならない
		if (powerX == 0 && powerY == 0) return;
		//同じ相手とは続けて当たらない
		if (unit.hitChrCount[other.kind][other.idx] > 0) return;
		unit.hitChrCount[other.kind][other.idx] = HIT_WAIT;
		other.hitChrCount[unit.kind][unit.idx] = HIT_WAIT;

		// Opponents take damage at the stored attack rate; a team mate starts a chain instead and
		// takes no damage.
		if (unit.kind != other.kind) {
			//攻撃
			float rate = mAtkRate[unit.kind][unit.idx];
			if (rate <= 0) rate = 1;
			int dmg = getDamage(unit, other, rate, powerX, powerY);
			setEffect(0, other);
			view.sound.playSE(LibSound.ATK);
			if (dmg == 0) {
				setDmgLabelMiss(other);
			} else {
				setDamage(unit, other, -dmg);
			}
			setScreenShake(3f, 6);
		} else {
			//味方に当たるとチェイン（味方が飛び出す）
			setChain(unit, other);
		}
		//相手を弾き、自分は跳ね返る
		if (other.isHitMove) {
			// The other unit is pushed with 80% of the hitter's combined power for 20 frames, and
			// hitMoveUser records who pushed it.
			other.hitMovePowerX = (int)(powerX * 0.8f);
			other.hitMovePowerY = (int)(powerY * 0.8f);
			other.hitMoveCount = 20;
			other.hitMoveUser = unit;
		}
		// The hitter reverses and halves both powers, truncated toward zero, so 30 becomes -15 and
		// 25 becomes -12. Resetting movePos to the current position discards this frame's
		// tentative step.
		unit.movePowerX = (int)(-unit.movePowerX * 0.5f);
		unit.movePowerY = (int)(-unit.movePowerY * 0.5f);
		unit.hitMovePowerX = (int)(-unit.hitMovePowerX * 0.5f);
		unit.hitMovePowerY = (int)(-unit.hitMovePowerY * 0.5f);
		unit.movePosX = (int)unit.x;
		unit.movePosY = (int)unit.y;
	}

	//チェイン：線を描き、味方を同じ向きに飛ばす
	private void setChain(DataUnit unit, DataUnit other) {
		// Does nothing before initChain. Draws a line from the saved chain point to the mate's
		// centre, shown for 20 frames, and marks the mate in isChainUnit.
		if (unit.chainDrawPath == null) return;
		Path path = unit.chainDrawPath;
		path.reset();
		path.moveTo(unit.chainSaveX + UNIT_SIZE / 2, unit.chainSaveY + UNIT_SIZE / 2);
		path.lineTo(other.x + UNIT_SIZE / 2, other.y + UNIT_SIZE / 2);
		unit.chainDrawCount = 20;
		unit.isChainStart = true;
		if (unit.isChainUnit != null) unit.isChainUnit[other.idx] = true;
		view.sound.playSE(LibSound.COOP);
		setDmgLabel(DataDmgLabel.CHAIN, other, "CHAIN");
	}

	//ダメージ計算（0はMISS）
	private int getDamage(DataUnit user, DataUnit target, float rate, float powerX, float powerY) {
		// speed is the larger absolute component. Example: atk 100 against def 50 gives (200 - 50)
		// * 0.3 = 45; at speed 30 and rate 1 that doubles to 90, inside the limits 50 and 250 for
		// maxHp 1000. The floor is applied before the ceiling, so with rate 0.1 the ceiling of 25
		// wins over the floor of 50.
		float speed = Math.max(Math.abs(powerX), Math.abs(powerY));
		int def = target.isDefDown ? target.downDef : target.def;
		float atk = (user.atk * 2 - def) * 0.3f;
		if (atk <= 0) atk = 1;
		float damage = atk * (1 + speed / 30f) * rate;
		int min = (int)(target.maxHp * 0.05f);
		int max = (int)(target.maxHp * 0.25f * rate);
		if (damage < min) damage = min;
		if (damage > max) damage = max;
		if (damage < 1) damage = 1;
		//窮鼠：HPが少ないほど強い
		if (user.rat != 0) {
			// r is the share of HP lost times 1.7 for rat 1 or 4.0 for rat 2, applied only when
			// above 1 and after the ceiling: with 20% HP left, rat 1 gives 0.8 * 1.7 = 1.36, so 90
			// becomes 122. Rat 1 only helps below about 41% HP, rat 2 below 75%.
			float lost = 1.0f - (float)user.hp / user.maxHp;
			float r = lost * (user.rat == 1 ? 1.7f : 4.0f);
			if (r > 1) damage *= r;
		}
		//暗闇：攻撃が外れる
		if (user.dark == 1 && new Random().nextInt(5) == 0) return 0;
		if (user.dark == 2 && new Random().nextInt(3) != 0) return 0;
		return (int)damage;
	}

	//ギミックに当たった
	private void hitGimmick(DataUnit unit, DataUnit g) {
		// Cases with a cooldown use hitGimmickCount, so several overlapping frames count as one
		// hit; the plain bouncers and the speed pads act on every overlapping frame. Trees bounce
		// at 0.8, G_BOUND at 1.3 and G_STOP at 0.3.
		int kind = g.kind;
		switch (kind) {
		case DataUnit.G_TREE:
		case DataUnit.G_BOUND:
		case DataUnit.G_STOP:
			bounce(unit, g.getRect(), kind == DataUnit.G_BOUND ? 1.3f : kind == DataUnit.G_STOP ? 0.3f : 0.8f);
			if (kind == DataUnit.G_BOUND) view.sound.playSE(LibSound.BOUND);
			break;
		case DataUnit.G_BARREL:
			if (unit.hitGimmickCount > 0) break;
			unit.hitGimmickCount = HIT_WAIT;
			bounce(unit, g.getRect(), 0.8f);
			g.barrelChangeCount++;
			//3回で壊れる
			if (g.barrelChangeCount >= 3) {
				// The third counted hit hides the barrel and moves barrelChangeCount up to
				// BARREL_CHANGE.
				setEffect(1, g);
				view.sound.playSE(LibSound.BOMB);
				g.isHidden = true;
				g.barrelChangeCount = BARREL_CHANGE;
			}
			break;
		case DataUnit.G_TOGE:
			if (unit.hitGimmickCount > 0) break;
			unit.hitGimmickCount = HIT_WAIT;
			setDamage(g, unit, -(int)(unit.maxHp * 0.06f));
			setEffect(0, unit);
			// The G_TOGE gimmick is pushed with half the unit's power for 15 frames; that power is
			// read before bounce flips it.
			g.hitMovePowerX = (int)((unit.movePowerX + unit.hitMovePowerX) * 0.5f);
			g.hitMovePowerY = (int)((unit.movePowerY + unit.hitMovePowerY) * 0.5f);
			g.hitMoveCount = 15;
			bounce(unit, g.getRect(), 0.8f);
			break;
		case DataUnit.G_FIRE:
			if (unit.hitGimmickCount > 0) break;
			// Fire has a cooldown three times as long, 30 frames, and no bounce, so the unit
			// passes through it.
			unit.hitGimmickCount = HIT_WAIT * 3;
			setDamage(g, unit, -(int)(unit.maxHp * 0.03f));
			setEffect(1, unit);
			break;
		// Items are removed through isDel, so they need no cooldown. The ATK and DEF boosts are
		// permanent, times 1.3 and truncated: atk 55 becomes 71.
		case DataUnit.G_LIFE:
			g.isDel = true;
			view.sound.playSE(LibSound.HEAL);
			setDamage(unit, unit, (int)(unit.maxHp * 0.3f));
			break;
		case DataUnit.G_ATK:
			g.isDel = true;
			view.sound.playSE(LibSound.ATK_UP);
			unit.atk = (int)(unit.atk * 1.3f);
			setDmgLabel(DataDmgLabel.HIT, unit, "ATK UP");
			upDateStatusScreen();
			break;
		case DataUnit.G_DEF:
			g.isDel = true;
			view.sound.playSE(LibSound.ATK_UP);
			unit.def = (int)(unit.def * 1.3f);
			setDmgLabel(DataDmgLabel.HIT, unit, "DEF UP");
			upDateStatusScreen();
			break;
		case DataUnit.G_MOVE_DOWN:
			// Slowing applies on every overlapping frame, so 20 becomes 18 after one frame.
			// Speeding up stops once either component reaches 40: 38 becomes 41 and then stays
			// there.
			unit.movePowerX = (int)(unit.movePowerX * 0.9f);
			unit.movePowerY = (int)(unit.movePowerY * 0.9f);
			break;
		case DataUnit.G_MOVE_UP:
			if (Math.abs(unit.movePowerX) < 40 && Math.abs(unit.movePowerY) < 40) {
				unit.movePowerX = (int)(unit.movePowerX * 1.1f);
				unit.movePowerY = (int)(unit.movePowerY * 1.1f);
			}
			break;
		case DataUnit.G_BOMB:
			g.isDel = true;
			setEffect(1, g);
			view.sound.playSELoud(LibSound.BOMB);
			setScreenShake(8f, 10);
			//爆風：踏んだ側と反対の陣営で近くにいるユニット
			for (DataUnit u : view.getUnitList(unit.kind == 0 ? 1 : 0)) {
				if (u.isDeath) continue;
				if (distance(g, u) < 200) {
					setEffect(1, u);
					setDamage(unit, u, -(int)(u.maxHp * 0.1f));
				}
			}
			break;
		case DataUnit.G_LASER_VERTICAL:
		case DataUnit.G_LASER_HORIZONTAL:
		case DataUnit.G_LASER_JUJI:
		case DataUnit.G_LASER_CROSS:
			// Lasers hit the opposite side along the lines tested by isLaserHit, for 13% of each
			// target's maxHp.
			g.isDel = true;
			view.sound.playSE(LibSound.LASER);
			setScreenColor(1, 10, Color.WHITE, 120);
			for (DataUnit u : view.getUnitList(unit.kind == 0 ? 1 : 0)) {
				if (u.isDeath) continue;
				if (isLaserHit(g, u)) {
					setEffect(0, u);
					setDamage(unit, u, -(int)(u.maxHp * 0.13f));
				}
			}
			break;
		case DataUnit.G_X_WARP:
		case DataUnit.G_Y_WARP:
		case DataUnit.G_XY_WARP:
			// A unit enters only when it is not already warping; in this file isWarp is cleared
			// only by resetMoveSetting. X warps flip the horizontal power, Y warps the vertical
			// one, and XY warps both.
			if (unit.warpCount > 0 || unit.isWarp || g.warpOut == null) break;
			unit.isWarp = true;
			unit.warpOut = g.warpOut;
			unit.warpCount = WARP_TIME;
			if (kind != DataUnit.G_Y_WARP) unit.movePowerX = -unit.movePowerX;
			if (kind != DataUnit.G_X_WARP) unit.movePowerY = -unit.movePowerY;
			view.sound.playSE(LibSound.WARP);
			break;
		}
	}

	/**
	 * Compares centres, with a band half-width of 40 plus half the target, which is 72 for a 64 px
	 * unit. Vertical hits when |dx| < 72, horizontal when |dy| < 72, G_LASER_JUJI on either, and
	 * G_LASER_CROSS along the diagonals: dx 200 and dy 180 give |200 - 180| = 20 < 72, a hit
	 * neither straight laser makes.
	 */
	static boolean isLaserHit(DataUnit panel, DataUnit target) {
		float dx = (target.x + target.width / 2) - (panel.x + panel.width / 2);
		float dy = (target.y + target.height / 2) - (panel.y + panel.height / 2);
		float w = 40 + target.width / 2;
		boolean v = Math.abs(dx) < w;
		boolean h = Math.abs(dy) < w;
		boolean c = Math.abs(Math.abs(dx) - Math.abs(dy)) < w;
		switch (panel.kind) {
		case DataUnit.G_LASER_VERTICAL: return v;
		case DataUnit.G_LASER_HORIZONTAL: return h;
		case DataUnit.G_LASER_JUJI: return v || h;
		case DataUnit.G_LASER_CROSS: return c;
		}
		return false;
	}

	/**
	 * Euclidean distance between the two centres.
	 */
	private static float distance(DataUnit a, DataUnit b) {
		float dx = (a.x + a.width / 2) - (b.x + b.width / 2);
		float dy = (a.y + a.height / 2) - (b.y + b.height / 2);
		return (float)Math.sqrt(dx * dx + dy * dy);
	}

	//重なりの浅い軸で跳ね返る
	private void bounce(DataUnit unit, RectF o, float rate) {
		// The axis with the smaller overlap is the one being crossed: an overlap 10 wide and 40
		// tall is a side hit, so X is flipped. After scaling, the tentative position is dropped
		// for this frame.
		RectF r = unit.getMoveRect();
		float dx = Math.min(r.right, o.right) - Math.max(r.left, o.left);
		float dy = Math.min(r.bottom, o.bottom) - Math.max(r.top, o.top);
		if (dx < dy) {
			unit.movePowerX = -unit.movePowerX;
			unit.hitMovePowerX = -unit.hitMovePowerX;
		} else {
			unit.movePowerY = -unit.movePowerY;
			unit.hitMovePowerY = -unit.hitMovePowerY;
		}
		scalePower(unit, rate);
		unit.movePosX = (int)unit.x;
		unit.movePosY = (int)unit.y;
	}

	/**
	 * Truncates toward zero: 7 * 0.8 = 5.6 gives 5, so small powers fall to 0 after a few bounces.
	 */
	private static void scalePower(DataUnit unit, float rate) {
		unit.movePowerX = (int)(unit.movePowerX * rate);
		unit.movePowerY = (int)(unit.movePowerY * rate);
		unit.hitMovePowerX = (int)(unit.hitMovePowerX * rate);
		unit.hitMovePowerY = (int)(unit.hitMovePowerY * rate);
	}

	//動いているギミック（トゲ）がユニットに当たった
	void hitMoveGimmick(DataUnit gimmick, DataUnit unit) {
		// Uses the gimmick's own cooldown table for each unit, then reverses the gimmick's
		// knock-back so it rebounds off the unit.
		if (unit.isDeath || gimmick.isHidden) return;
		if (!RectF.intersects(gimmick.getMoveRect(), unit.getRect())) return;
		if (gimmick.hitChrCount[unit.kind][unit.idx] > 0) return;
		gimmick.hitChrCount[unit.kind][unit.idx] = HIT_WAIT;
		setEffect(0, unit);
		setDamage(gimmick, unit, -(int)(unit.maxHp * 0.06f));
		gimmick.hitMovePowerX = -gimmick.hitMovePowerX;
		gimmick.hitMovePowerY = -gimmick.hitMovePowerY;
		gimmick.movePosX = (int)gimmick.x;
		gimmick.movePosY = (int)gimmick.y;
	}

	//壁との当たり判定
	void hitWall(DataUnit unit) {
		// hit is 0 for left, 1 for top, 2 for right and 3 for bottom, the wallInfo order. X is
		// tested first and Y overwrites it, so a corner hit uses the top or bottom wall type,
		// although both powers flip.
		int hit = -1;
		if (unit.movePosX < 0) {
			unit.movePosX = 0;
			hit = 0;
			unit.movePowerX = -unit.movePowerX;
			unit.hitMovePowerX = -unit.hitMovePowerX;
		} else if (unit.movePosX + unit.width > BATTLE_WIDTH) {
			unit.movePosX = (int)(BATTLE_WIDTH - unit.width);
			hit = 2;
			unit.movePowerX = -unit.movePowerX;
			unit.hitMovePowerX = -unit.hitMovePowerX;
		}
		if (unit.movePosY < 0) {
			unit.movePosY = 0;
			hit = 1;
			unit.movePowerY = -unit.movePowerY;
			unit.hitMovePowerY = -unit.hitMovePowerY;
		} else if (unit.movePosY + unit.height > BATTLE_HEIGHT) {
			unit.movePosY = (int)(BATTLE_HEIGHT - unit.height);
			hit = 3;
			unit.movePowerY = -unit.movePowerY;
			unit.hitMovePowerY = -unit.hitMovePowerY;
		}
		if (hit < 0) return;
		//ギミックは跳ね返るだけ
		if (unit.kind >= DataUnit.G_TREE) {
			scalePower(unit, 0.8f);
			return;
		}
		// Spring walls multiply power by 1.3, hard walls by 0.3 and the others by 0.8. Fire burns
		// 4% only when hitWallCount is 0; every wall hit sets that count to 10, so a second wall
		// within 10 frames does not burn again.
		switch (wallInfo[hit]) {
		case WALL_SPRING:
			scalePower(unit, 1.3f);
			view.sound.playSE(LibSound.BOUND);
			break;
		case WALL_HARD:
			scalePower(unit, 0.3f);
			break;
		case WALL_FIRE:
			scalePower(unit, 0.8f);
			if (unit.hitWallCount == 0 && !unit.isDeath) {
				setEffect(1, unit);
				setDamage(unit, unit, -(int)(unit.maxHp * 0.04f));
			}
			break;
		default:
			scalePower(unit, 0.8f);
			break;
		}
		unit.hitWallCount = HIT_WAIT;
	}

/*///////////////////////////////////////////////////////////////////////////
 * ゲージ・ダメージ・状態異常
 */
	void upDateUnitGauge(DataUnit unit) {
		// Adds the per-frame increments to the action and skill values, capped at 1000, while the
		// unit lives and is not stopped; only the own unit's skill value is copied to the status
		// gauge.
		if (unit.isDeath || unit.isStop) return;
		float act = unit.actVal + unit.actValPlus;
		if (act > 1000) act = 1000;
		unit.actVal = act;
		unit.actGauge.setNum(act);
		float skl = unit.sklVal + unit.sklValPlus;
		if (skl > 1000) skl = 1000;
		unit.sklVal = skl;
		if (unit.isMy && mStatusSklGauge != null) mStatusSklGauge.setNum(skl);
	}

	//dmg < 0 でダメージ、> 0 で回復
	void setDamage(DataUnit user, DataUnit target, int dmg) {
		// Only team units, kinds 0 and 1, have HP here, and gimmick targets are ignored. Dead
		// targets ignore damage; healing a dead target raises HP but leaves isDeath set, which is
		// why the revive items clear it first. Death is marked once, the first time HP reaches 0.
		if (target.kind > 1) return;
		if (target.isDeath && dmg < 0) return;
		int hp = target.hp + dmg;
		if (hp > target.maxHp) hp = target.maxHp;
		if (hp <= 0) {
			hp = 0;
			if (!target.isDeath) {
				target.isDeath = true;
				view.sound.playSE(LibSound.DEATH);
				target.arrow.isHidden = 1;
			}
		}
		target.hp = hp;
		target.hpGauge.setNum(hp);
		if (dmg < 0) {
			setDmgLabel(DataDmgLabel.DMG, target, String.valueOf(-dmg));
			// Only damage from a team unit to the other team counts toward mvpDmg; self damage and
			// gimmick damage do not.
			if (user != null && user.kind <= 1 && user.kind != target.kind) user.mvpDmg += -dmg;
		} else {
			setDmgLabel(DataDmgLabel.HEAL, target, String.valueOf(dmg));
		}
	}

	//毒（ターン終了ごと）
	void upDatePoison(DataUnit unit) {
		// Each call removes 3% of maxHp for poison 1 and 10% otherwise, at least 1, so maxHp 500
		// loses 15 or 50. It works around setDamage, so no one gets mvp credit, and the poison
		// clears when poisonCount runs out.
		if (unit.isDeath) {
			unit.poison = 0;
			return;
		}
		float per = (unit.poison == 1) ? 0.03f : 0.1f;
		int dmg = (int)(unit.maxHp * per);
		if (dmg < 1) dmg = 1;
		setDmgLabelPoison(unit, dmg);
		int hp = unit.hp - dmg;
		if (hp <= 0) {
			hp = 0;
			unit.isDeath = true;
			view.sound.playSE(LibSound.DEATH);
			unit.arrow.isHidden = 1;
		}
		unit.hp = hp;
		unit.hpGauge.setNum(hp);
		unit.poisonCount--;
		if (unit.poisonCount <= 0) unit.poison = 0;
	}

	//アイテムの演出と効果（kind - 100 がアイテム番号）
	private void doItemAction(DataUnit userUnit, DataAction action, int actCount) {
		// Called on every frame of an item action with that frame's count. Frame 5 shows the item
		// icon, frame 15 plays the sound, effect and white flash, and the effect itself lands on
		// frame 20 for single-target items or frame 30 for whole-side items.
		DataUnit targetUnit = view.getUnit(action.targetKind, action.targetIdx);
		ArrayList<DataUnit> targetList = view.getUnitList(action.targetKind);
		LibSound sound = view.sound;
		int itemKind = action.kind - 100;
		if (actCount == 5) {
			view.itemBox.setItemIconTalk(userUnit, itemKind);
		}
		//弱は単体（20で効果）、強は全体（30で効果）
		boolean strong = (itemKind % 2 == 0) || itemKind == 15;
		// Even kinds and 15 affect the whole side and odd kinds one unit, so item 7 hits one unit
		// and item 8 the whole side.
		if (itemKind == 9 || itemKind == 10) strong = itemKind == 10;
		if (actCount == 15) {
			sound.playSE(LibSound.HEAL);
			if (strong) {
				// Effect kind 100 + itemKind - 1 maps in setEffect to image 4 + itemKind - 1, the
				// frames with that item's number; item 3 uses list index 6, the "item_eff3_"
				// frames.
				for (DataUnit u : targetList) setEffect(100 + itemKind - 1, u);
			} else {
				setEffect(100 + itemKind - 1, targetUnit);
			}
			setScreenColor(1, 30, Color.WHITE, strong ? 80 : 50);
		}
		int doCount = strong ? 30 : 20;
		if (actCount != doCount) return;
		ArrayList<DataUnit> list = new ArrayList<DataUnit>();
		if (strong) list.addAll(targetList);
		else list.add(targetUnit);
		for (DataUnit unit : list) {
			switch (itemKind) {
			case 1:
				// Items 1 and 2 heal a quarter of maxHp or all of it, and only living units.
				if (!unit.isDeath) setDamage(userUnit, unit, unit.maxHp / 4);
				break;
			case 2:
				if (!unit.isDeath) setDamage(userUnit, unit, unit.maxHp);
				break;
			case 3:
				if (!unit.isDeath) addActVal(unit, 300);
				break;
			case 4:
				// The speed-up works once per unit, because actSpdUp blocks a second dose.
				if (!unit.isDeath && unit.actSpdUp == 0) {
					unit.actSpdUp = 1;
					unit.actValPlus *= 2.2f;
				}
				break;
			case 5:
				if (!unit.isDeath) addSklVal(unit, 300);
				break;
			case 6:
				if (!unit.isDeath) addSklVal(unit, 1000);
				break;
			case 7:
				sound.playSELoud(LibSound.THUNDER);
				setEffect(1, unit);
				setDamage(userUnit, unit, -(int)(unit.maxHp * 0.2f));
				break;
			case 8:
				sound.playSELoud(LibSound.THUNDER);
				setEffect(1, unit);
				setDamage(userUnit, unit, -(int)(unit.maxHp * 0.4f));
				break;
			case 9:
				// The user's item is used up even when the target is alive. A dead target comes
				// back with a quarter of maxHp only when action.result is 1 and it is still
				// connected; a living target stores the result for later unless it already holds
				// the strong revive.
				userUnit.haveRevive = false;
				if (unit.isDeath) {
					if (action.result == 1 && !unit.isDisconnect) {
						unit.isDeath = false;
						setDmgLabelReviveResult(unit, 1);
						setDamage(userUnit, unit, unit.maxHp / 4);
					} else {
						setDmgLabelReviveResult(unit, 0);
					}
				} else if (unit.revive != 2) {
					unit.revive = 1;
					unit.reviveResult = (int)action.result;
				}
				break;
			case 10:
				userUnit.haveRevive2 = false;
				// The strong revive always succeeds on a connected target and heals fully; a
				// living target is marked revive 2.
				if (unit.isDeath) {
					if (!unit.isDisconnect) {
						unit.isDeath = false;
						setDmgLabelReviveResult(unit, 1);
						setDamage(userUnit, unit, unit.maxHp);
					} else {
						setDmgLabelReviveResult(unit, 0);
					}
				} else {
					unit.revive = 2;
				}
				break;
			case 11:
				// The weak dark and poison items last 5 counts and never downgrade a target that
				// already has the strong state 2.
				if (unit.dark != 2) {
					unit.darkCount = 5;
					unit.dark = 1;
				}
				break;
			case 12:
				unit.dark = 2;
				break;
			case 13:
				if (unit.poison != 2) {
					unit.poisonCount = 5;
					unit.poisonUser = userUnit;
					unit.poison = 1;
				}
				break;
			case 14:
				unit.poisonCount = 5;
				unit.poisonUser = userUnit;
				unit.poison = 2;
				break;
			case 15:
				// Works once per unit: HP, maxHp and the stats fall to 70%, with HP and maxHp kept
				// at least 1, and a dead unit keeps its HP numbers. Example: maxHp 1000 and hp 450
				// become 700 and 315.
				if (unit.change == 0) {
					unit.change = 1;
					if (!unit.isDeath) {
						unit.maxHp = Math.max(1, (int)(unit.maxHp * 0.7f));
						unit.hp = Math.max(1, (int)(unit.hp * 0.7f));
						unit.hpGauge.maxNum = unit.maxHp;
						unit.hpGauge.setNum(unit.hp);
					}
					unit.atk *= 0.7f;
					unit.def *= 0.7f;
					unit.agi *= 0.7f;
					unit.actValPlus *= 0.7f;
				}
				break;
			case 16:
				// Clears poison and dark, heals fully and fills both gauges.
				if (!unit.isDeath) {
					unit.poison = 0;
					unit.dark = 0;
					setDamage(userUnit, unit, unit.maxHp);
					addActVal(unit, 1000);
					addSklVal(unit, 1000);
				}
				break;
			case 17:
				// Rat 1 never replaces rat 2.
				if (unit.rat != 2) unit.rat = 1;
				break;
			case 18:
				unit.rat = 2;
				break;
			}
		}
		// Item 15 is the only one here that changes the stats shown on the status screen, so only
		// it refreshes the screen.
		if (itemKind == 15) upDateStatusScreen();
	}

	/**
	 * Both helpers add and cap at 1000; the skill value is copied to the gauge only for the own
	 * unit.
	 */
	private void addActVal(DataUnit unit, float val) {
		float v = unit.actVal + val;
		if (v > 1000) v = 1000;
		unit.actVal = v;
		unit.actGauge.setNum(v);
	}

	private void addSklVal(DataUnit unit, float val) {
		float v = unit.sklVal + val;
		if (v > 1000) v = 1000;
		unit.sklVal = v;
		if (unit.isMy && mStatusSklGauge != null) mStatusSklGauge.setNum(v);
	}

/*///////////////////////////////////////////////////////////////////////////
 * 画面演出
 */
	void setScreenColor(int idx, int count, int color, int alpha) {
		// Slot 0 is drawn by drawBack and slot 1 by drawGameInfo. A new tint only replaces one
		// with as many or fewer frames left, so a short flash does not cut a long one off; other
		// idx values are ignored.
		switch (idx) {
		case 0:
			if (count >= mScreenColorCount) {
				mScreenColorPaint.setColor(color);
				mScreenColorPaint.setAlpha(alpha);
				mScreenColorCount = count;
			}
			return;
		case 1:
			if (count >= mScreenColorCount2) {
				mScreenColorPaint2.setColor(color);
				mScreenColorPaint2.setAlpha(alpha);
				mScreenColorCount2 = count;
			}
			return;
		}
	}

	/**
	 * A new shake wins if it is at least as strong or if none is running.
	 */
	private void setScreenShake(float power, int count) {
		if (power >= mShakePower || mShakeCount <= 0) {
			mShakePower = power;
			mShakeCount = count;
		}
	}

	/**
	 * The strength falls with the frames left and flips sign every frame, with Y at half strength
	 * and opposite to X: power 3 for 6 frames gives ±1.5 on the first frame and ±0.3 on the last
	 * nonzero one.
	 */
	void upDateScreenShake() {
		if (mShakeCount > 0) {
			mShakeCount--;
			//交互に揺らし、だんだん小さく
			float p = mShakePower * mShakeCount / 10f;
			shakeX = (mShakeCount % 2 == 0) ? p : -p;
			shakeY = (mShakeCount % 2 == 0) ? -p / 2 : p / 2;
		} else {
			shakeX = 0;
			shakeY = 0;
		}
		if (coopBackCount > 0) {
			coopBackCount--;
			if (coopBackCount == 0) coopBackState = 0;
		}
	}

	//エフェクト kind 0:ヒット 1:爆発 18:防御ダウン 19:停止 100~117:アイテム1~18
	void setEffect(int kind, DataUnit unit) {
		// Does nothing before initEffect. Kind 1 maps to image 1, 18 to 2, 19 to 3, 100 and up to
		// 4 + (kind - 100), and anything else to 0; an index past the list is dropped. The effect
		// is centred on the unit, and the list is locked because drawEffect walks it.
		if (!mIsInitEffect) return;
		int no;
		if (kind >= 100) no = 4 + (kind - 100);
		else if (kind == 18) no = 2;
		else if (kind == 19) no = 3;
		else if (kind == 1) no = 1;
		else no = 0;
		if (no >= mEffectImgList.size()) return;
		DataImg img = mEffectImgList.get(no);
		DataEffect effect = new DataEffect(img);
		effect.target = unit;
		effect.x = (unit.width - img.getDrawWidth()) / 2;
		effect.y = (unit.height - img.getDrawHeight()) / 2;
		effect.maxDrawCount = 2;
		synchronized (mEffectList) {
			mEffectList.add(effect);
		}
	}

	/**
	 * i of 1 means success, and any other value failure.
	 */
	void setDmgLabelReviveResult(DataUnit unit, int i) {
		boolean isJapan = view.activity.JAPAN;
		String msg;
		if (isJapan) {
			msg = (i == 1) ? "蘇生成功" : "蘇生失敗";
		} else {
			msg = (i == 1) ? "Success revive" : "Failure revive";
		}
		setDmgLabel(DataDmgLabel.REVIVE, unit, msg);
	}

	private void setDmgLabelMiss(DataUnit unit) {
		setDmgLabel(DataDmgLabel.MISS, unit, "MISS");
	}

	private void setDmgLabelPoison(DataUnit unit, int dmg) {
		setDmgLabel(DataDmgLabel.POISON, unit, String.valueOf(dmg));
	}

	/**
	 * kind indexes the seven paints from initDmgLabelPaint. Nothing is shown if the target has no
	 * label list or before initDmgLabelPaint has run.
	 */
	private void setDmgLabel(int kind, DataUnit target, String msg) {
		if (target.dmgLabelList == null || mDmgLabelPaintList == null) return;
		DataDmgLabel label = new DataDmgLabel();
		label.kind = kind;
		label.paint = mDmgLabelPaintList.get(kind);
		label.paintStroke = mDmgLabelPaintStrokeList.get(kind);
		label.target = target;
		label.setTextCenter(msg, 32, 20);
		target.dmgLabelList.add(label);
	}

	//ターゲット変更
	void changeTarget(int kind, int idx) {
		// Choosing the current target again plays no sound and skips the refresh.
		if (myTargetKind == kind && myTargetIdx == idx) return;
		myTargetKind = kind;
		myTargetIdx = idx;
		view.sound.playSE(LibSound.BTN2);
		upDateStatusScreen();
	}

	//コマンドウィンドウ（誰が何をしたか）
	void setCmdWindow(DataUnit unit, int kind, int csize) {
		// Builds "name : action" for one actor, or a cooperative line with the count: three units
		// attacking give "3人攻撃連携" or "Cooperative attack3". The text is centred at x 400 in the
		// window drawn by drawCmdWindow.
		boolean isJapan = view.activity.JAPAN;
		String name;
		if (kind > 100) name = view.itemBox.getItemName(kind - 100);
		else if (kind == DataCommand.SKL) name = isJapan ? "必殺" : "SP";
		else name = isJapan ? "攻撃" : "attack";
		String msg;
		if (csize > 1) {
			msg = isJapan ? csize + "人" + name + "連携" : "Cooperative " + name + csize;
		} else {
			msg = unit.name + " : " + name;
		}
		mCmdWindowLabel.setTextCenter(msg, 400, 63);
		isCmdWindow = true;
	}

	/**
	 * Shows the seconds while gameStartSec is above 0 and "START!" after that. The label is reset
	 * to size 130 and full alpha and shown for 60 frames; drawGameInfo grows it 2 px per frame
	 * while more than 40 frames remain (130 to 168) and fades it by 8 alpha per frame below 30
	 * (255 to 15).
	 */
	void upDateGameStartLabel() {
		String text = "START!";
		if (gameStartSec > 0) text = String.valueOf(gameStartSec);
		DataLabel label = mGameStartLabel;
		label.paint.setTextSize(130);
		label.paint.setAlpha(255);
		label.paintStroke.setTextSize(130);
		label.paintStroke.setAlpha(255);
		label.setTextCenter(text, 400, 545);
		mGameStartLabelCount = 60;
	}

	//蘇生ウィンドウ
	void upDateReviveWindow() {
		// Hides every control first, so any state other than 1 and 2 leaves them hidden. In state
		// 1 the window is 200 tall with revive items and 60 without; a single button sits at x
		// 328, and two sit at 245 and 410. State 2 shows the continue prompt only while
		// isContinueCheck is set and time remains, with the strong revive button in a taller 305
		// window if the own unit holds one.
		DataUnit my = view.getMy();
		revive1Btn.isHidden = true;
		revive2Btn.isHidden = true;
		mReviveTapLabel.isHidden = true;
		switch (battleState) {
		case 1: {
			boolean isRevive = my.haveRevive || my.haveRevive2;
			float rh = isRevive ? 200 : 60;
			mReviveWindowRect.set(120, 510, 680, 510 + rh);
			if (!isRevive) return;
			mReviveTapLabel.isHidden = false;
			float sx = 328;
			if (my.haveRevive) {
				if (my.haveRevive2) sx = 245;
				revive1Btn.setPos(sx, 555);
				revive1Btn.isHidden = false;
				sx += 165;
			}
			if (my.haveRevive2) {
				revive2Btn.setPos(sx, 555);
				revive2Btn.isHidden = false;
			}
			break;
		}
		case 2: {
			if (!isContinueCheck || gameEndSec <= 0) break;
			boolean isJapan = view.activity.JAPAN;
			DataLabel label1 = mContinueLabelList.get(1);
			DataLabel label2 = mContinueLabelList.get(2);
			DataLabel label3 = mContinueLabelList.get(3);
			String msg = isJapan ? "あと " + gameEndSec + "秒" : gameEndSec + " seconds remaining";
			float rh = 200;
			if (my.haveRevive2) {
				rh = 305;
				if (isJapan) {
					label1.setTextCenter("蘇生(強)を使用して", 400, 610);
					label2.setTextCenter("コンティニューしますか？", 400, 645);
				} else {
					label1.setTextCenter("Would you like to continue", 400, 610);
					label2.setTextCenter("using Revive(s)?", 400, 645);
				}
				label3.setTextCenter(msg, 400, 785);
				revive2Btn.setPos(328, 655);
				revive2Btn.isHidden = false;
			} else {
				if (isJapan) {
					label1.setTextCenter("他のユーザーがコンティニューを検討中です", 400, 610);
					label2.setTextCenter("しばらくお待ちください。", 400, 645);
				} else {
					label1.setTextCenter("Another user is reviewing Continue", 400, 610);
					label2.setTextCenter("Please wait...", 400, 645);
				}
				label3.setTextCenter(msg, 400, 680);
			}
			mReviveWindowRect.set(120, 510, 680, 510 + rh);
			break;
		}
		}
	}

	/**
	 * Changes only the countdown text; the layout set by upDateReviveWindow stays as it is.
	 */
	void upDateContinueCount() {
		boolean isJapan = view.activity.JAPAN;
		mContinueLabelList.get(3).text = isJapan ? "あと " + gameEndSec + "秒" : gameEndSec + " seconds remaining";
	}

	//ステータス画面（自分とターゲット）
	void upDateStatusScreen() {
		// Does nothing before initStatusScreen. Each of the three rows (attack, defence, agility)
		// draws up to three bars per side end to end, base then support then item, and skips parts
		// that are zero. base is the total minus support and item, never below 0. Both sides share
		// one scale, the sum of the two totals: attack 300 against 100 gives a maximum of 400 for
		// both bars.
		if (mStatusMyChrImg == null) return;
		DataUnit my = view.getMy();
		DataUnit target = view.getUnit(myTargetKind, myTargetIdx);
		if (my.chrImg != null) mStatusMyChrImg.setBmp(my.chrImg.getBmp());
		if (target.chrImg != null) mStatusTargetChrImg.setBmp(target.chrImg.getBmp());
		mStatusMyNameLabel.setTextRightX(my.name, 785, 1225);
		mStatusTargetNameLabel.setText(target.name, 15, 1225);
		DataUnit[] arr = {my, target};
		for (int i = 0; i < 3; i++) {
			int[] all = new int[2];
			int[] base = new int[2];
			int[] support = new int[2];
			int[] item = new int[2];
			for (int j = 0; j < 2; j++) {
				DataUnit u = arr[j];
				if (i == 0) {
					all[j] = u.atk; support[j] = u.supportAtk; item[j] = u.itemAtk;
				} else if (i == 1) {
					all[j] = u.def; support[j] = u.supportDef; item[j] = u.itemDef;
				} else {
					all[j] = u.agi; support[j] = u.supportAgi; item[j] = u.itemAgi;
				}
				base[j] = Math.max(0, all[j] - support[j] - item[j]);
			}
			int max = Math.max(1, all[0] + all[1]);
			for (int k = 0; k < 2; k++) {
				ArrayList<DataGauge> line = (k == 0) ? mStatusMyGaugeList.get(i) : mStatusTargetGaugeList.get(i);
				DataGauge g1 = line.get(0);
				g1.gaugeImg.changeBmpIdx(arr[k].kind == 0 ? 0 : 1);
				g1.maxNum = max;
				g1.setNumStatusGauge(base[k], mStatusNameArr[i] + all[k]);
				float gx = g1.x + g1.gaugeImg.getDrawWidth();
				DataGauge g2 = line.get(1);
				if (support[k] == 0) {
					g2.gaugeImg.isHidden = true;
				} else {
					g2.gaugeImg.isHidden = false;
					g2.maxNum = max;
					g2.gaugeImg.setPos(gx, g1.y);
					g2.setNumStatusGauge((float)support[k]);
					gx += g2.gaugeImg.getDrawWidth();
				}
				DataGauge g3 = line.get(2);
				if (item[k] == 0) {
					g3.gaugeImg.isHidden = true;
				} else {
					g3.gaugeImg.isHidden = false;
					g3.maxNum = max;
					g3.gaugeImg.setPos(gx, g1.y);
					g3.setNumStatusGauge((float)item[k]);
				}
			}
		}
	}

/*///////////////////////////////////////////////////////////////////////////
 * 描画
 */
	void drawBack(Canvas canvas) {
		// Draws the background, then the mission tint at alpha 60, then the slot 0 tint, which
		// counts down once per draw and fades by 20 alpha per frame in its last 10 frames.
		if (mBackImg != null) mBackImg.draw(canvas);
		//ミッション成功時の背景
		if (coopBackState != 0) {
			mCoopBackPaint.setColor(coopBackState == 2 ? Color.rgb(255, 120, 0) : Color.rgb(255, 220, 0));
			mCoopBackPaint.setAlpha(60);
			canvas.drawRect(mScreenRect, mCoopBackPaint);
		}
		if (mScreenColorCount > 0) {
			mScreenColorCount--;
			if (mScreenColorCount < 10) {
				int a = mScreenColorPaint.getAlpha() - 20;
				mScreenColorPaint.setAlpha(a < 0 ? 0 : a);
			}
			canvas.drawRect(mScreenRect, mScreenColorPaint);
		}
	}

	/**
	 * Walls are 8 px strips in wallInfo order, coloured grey, red, green or dark by type. Hidden
	 * gimmicks, such as broken barrels, are skipped.
	 */
	void drawStage(float sx, float sy, Canvas canvas) {
		//壁
		float t = 8;
		RectF[] walls = {
				new RectF(sx, sy, sx + t, sy + BATTLE_HEIGHT),
				new RectF(sx, sy, sx + BATTLE_WIDTH, sy + t),
				new RectF(sx + BATTLE_WIDTH - t, sy, sx + BATTLE_WIDTH, sy + BATTLE_HEIGHT),
				new RectF(sx, sy + BATTLE_HEIGHT - t, sx + BATTLE_WIDTH, sy + BATTLE_HEIGHT)};
		int[] colors = {Color.rgb(120, 120, 120), Color.rgb(230, 60, 20), Color.rgb(60, 200, 80), Color.rgb(40, 40, 40)};
		for (int i = 0; i < 4; i++) {
			mWallPaint.setColor(colors[wallInfo[i] & 3]);
			canvas.drawRect(walls[i], mWallPaint);
		}
		for (DataUnit g : gimmickList) {
			if (g.isHidden) continue;
			g.drawGimmickImg(false, sx, sy, canvas);
		}
	}

	/**
	 * Three passes, so every back layer lies under every unit and every info layer over them;
	 * units in the first half of a warp are hidden but keep their info.
	 */
	void drawUnit(float sx, float sy, Canvas canvas) {
		for (DataUnit unit : allUnitList) {
			if (unit.warpCount > WARP_TIME / 2) continue;
			unit.drawBack(view.animation9, sx, sy, canvas);
		}
		for (DataUnit unit : allUnitList) {
			if (unit.warpCount > WARP_TIME / 2) continue;
			unit.drawChrImg(sx, sy, canvas);
		}
		for (DataUnit unit : allUnitList) {
			unit.drawInfo(sx, sy, canvas);
		}
	}

	/**
	 * Draws a circle of radius 56 around the target's centre, 32 px in from its corner: cyan for
	 * kind 0, magenta otherwise.
	 */
	void drawTarget(float sx, float sy, Canvas canvas) {
		DataUnit target = view.getUnit(myTargetKind, myTargetIdx);
		mTargetPaint.setColor(myTargetKind == 0 ? Color.CYAN : Color.MAGENTA);
		canvas.drawCircle(target.x + sx + 32, target.y + sy + 32, 56, mTargetPaint);
	}

	/**
	 * Effects are removed once they report isDelete, with i stepped back so the next effect is not
	 * skipped.
	 */
	void drawEffect(float sx, float sy, Canvas canvas) {
		synchronized (mEffectList) {
			for (int i = 0; i < mEffectList.size(); i++) {
				DataEffect e = mEffectList.get(i);
				e.draw(sx, sy, canvas);
				if (e.isDelete) {
					mEffectList.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Draws the slot 1 tint, the start label, the result and the end button, in that order, over
	 * the board.
	 */
	void drawGameInfo(Canvas canvas) {
		if (mScreenColorCount2 > 0) {
			mScreenColorCount2--;
			if (mScreenColorCount2 < 10) {
				int a = mScreenColorPaint2.getAlpha() - 20;
				mScreenColorPaint2.setAlpha(a < 0 ? 0 : a);
			}
			canvas.drawRect(mScreenRect, mScreenColorPaint2);
		}
		if (mGameStartLabelCount > 0) {
			mGameStartLabelCount--;
			DataLabel label = mGameStartLabel;
			int count = mGameStartLabelCount;
			if (count < 30) {
				int alpha = label.paint.getAlpha() - 8;
				label.paint.setAlpha(alpha);
				label.paintStroke.setAlpha(alpha);
			} else if (count > 40) {
				int size = (int)label.paint.getTextSize() + 2;
				label.paint.setTextSize(size);
				label.paintStroke.setTextSize(size);
				label.setTextCenter(label.text, 400, 545);
			}
			label.draw(canvas);
		}
		if (battleState >= 2 && resultLabel.text != null) {
			resultLabel.draw(canvas);
		}
		if (battleState == 3 && !gameEndBtn.isHidden) {
			gameEndBtn.draw(canvas);
		}
	}

	void drawCmdWindow(Canvas canvas) {
		if (isCmdWindow) {
			canvas.drawRoundRect(mCmdWindowRect, 25, 25, mCmdWindowPaint);
			canvas.drawRoundRect(mCmdWindowRect, 25, 25, mCmdWindowPaintStroke);
			mCmdWindowLabel.draw(canvas);
		}
	}

	/**
	 * Draws only while the own unit is dead; buttons are darkened with view.paintDark while
	 * isCommandSelect is 1.
	 */
	void drawReviveWindow(Canvas canvas) {
		DataUnit my = view.getMy();
		if (!my.isDeath) return;
		Paint btnPaint = (my.isCommandSelect == 1) ? view.paintDark : null;
		switch (battleState) {
		case 2:
			if (!isContinueCheck || gameEndSec <= 0) break;
			canvas.drawRoundRect(mReviveWindowRect, 25, 25, mReviveWindowPaint);
			for (DataLabel label : mContinueLabelList) {
				if (label.text != null) label.draw(canvas);
			}
			if (!revive2Btn.isHidden) revive2Btn.draw(canvas, btnPaint);
			break;
		case 1:
			canvas.drawRoundRect(mReviveWindowRect, 25, 25, mReviveWindowPaint);
			mTipsLabel.draw(canvas);
			if (!revive1Btn.isHidden) revive1Btn.draw(canvas, btnPaint);
			if (!revive2Btn.isHidden) revive2Btn.draw(canvas, btnPaint);
			if (!mReviveTapLabel.isHidden) mReviveTapLabel.draw(canvas);
			break;
		}
	}

	//ステータス欄の黒背景
	void drawBack2(Canvas canvas) {
		// Fills the black panel below the board, from y 1056 to 1350, behind the status screen.
		canvas.drawRect(0, BATTLE_HEIGHT, BATTLE_WIDTH, 1350, mStatusBackPaint);
	}

	void drawStatusScreen(Canvas canvas) {
		if (mStatusMyChrImg == null) return;
		mStatusMyChrImg.draw(canvas);
		mStatusTargetChrImg.draw(canvas);
		mStatusMyNameLabel.draw(canvas);
		mStatusTargetNameLabel.draw(canvas);
		for (DataGauge g : mStatusGaugeDrawList) g.draw(canvas);
		mStatusSklGauge.draw(canvas);
		mStatusSklLabel.draw(canvas);
		//必殺が撃てるとき
		DataUnit my = view.getMy();
		// The frame around the own image is drawn when the skill gauge is full and not yet used,
		// on frames where view.animationFlag is set.
		if (my.sklVal >= 1000 && my.isSklUse == 0 && view.animationFlag) {
			canvas.drawRect(statusSklTapFrame, mTargetPaint);
		}
	}

/*///////////////////////////////////////////////////////////////////////////
 * 初期化
 */
	void initData() {
		// Must run before initBack, because upDateGameStartLabel uses the mGameStartLabel made
		// here.
		playerList = view.playerList;
		enemyList = view.enemyList;
		allUnitList = view.allUnitList;
		MainActivity activity = view.activity;
		Resources r = view.getResources();
		boolean isJapan = activity.JAPAN;

		mScreenColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mScreenColorPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWallPaint = new Paint();
		mStatusBackPaint = new Paint();
		mStatusBackPaint.setColor(Color.BLACK);
		mTargetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTargetPaint.setStyle(Paint.Style.STROKE);
		mTargetPaint.setStrokeWidth(5);

		Bitmap endBmp = BitmapFactory.decodeResource(r, activity.getId(isJapan ? "end_button_ja" : "end_button_en", "drawable"));
		DataBtn btn = new DataBtn(endBmp);
		btn.setPos(260, 560);
		btn.setSize(280, 121);
		btn.isHidden = true;
		gameEndBtn = btn;

		DataLabel dl = new DataLabel();
		dl.paint = MainView.createPaint(100, Color.WHITE);
		dl.paintStroke = MainView.createPaintStroke(100, Color.BLACK, 10);
		resultLabel = dl;

		dl = new DataLabel();
		dl.paint = MainView.createPaint(100, Color.WHITE);
		dl.paintStroke = MainView.createPaintStroke(100, Color.BLACK, 10);
		mGameStartLabel = dl;

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setAlpha(180);
		mCmdWindowPaint = p;
		p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(4);
		mCmdWindowPaintStroke = p;
		mCmdWindowRect = new RectF(100, 30, 700, 100);
		dl = new DataLabel();
		dl.paint = MainView.createPaint(30, Color.WHITE);
		mCmdWindowLabel = dl;
	}

	/**
	 * Needs initData first, for the start label.
	 */
	void initBack() {
		mScreenRect = new Rect(0, 0, BATTLE_WIDTH, BATTLE_HEIGHT);
		mCoopBackPaint = new Paint();
		upDateGameStartLabel();
	}

	/**
	 * The array has length G_DEF and is filled from "obj1" upward; index 0 is left null.
	 */
	void initGimmick() {
		Resources r = view.getResources();
		MainActivity activity = view.activity;
		Bitmap[] bmp = new Bitmap[DataUnit.G_DEF];
		for (int i = 1; i < bmp.length; i++) {
			bmp[i] = BitmapFactory.decodeResource(r, activity.getId("obj" + i, "drawable"));
		}
		mGimmickBmp = bmp;
	}

	void initChain() {
		// One paint is shared by every unit's chain, while each unit gets its own paths and a
		// four-slot isChainUnit table indexed by mate idx.
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.YELLOW);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(10);
		p.setAlpha(180);
		for (DataUnit u : allUnitList) {
			u.chainPaint = p;
			u.chainPath = new Path();
			u.chainDrawPath = new Path();
			u.isChainUnit = new boolean[4];
		}
	}

	/**
	 * The upDateReviveWindow call at the end needs the buttons, the labels and view.getMy() to be
	 * ready.
	 */
	void initReviveWindow() {
		boolean isJapan = view.activity.JAPAN;
		mReviveWindowRect = new RectF();
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setAlpha(200);
		mReviveWindowPaint = p;
		DataBtn btn = new DataBtn(view.itemBox.getItemIconBmp(9));
		btn.setSize(145, 120);
		revive1Btn = btn;
		btn = new DataBtn(view.itemBox.getItemIconBmp(10));
		btn.setSize(145, 120);
		revive2Btn = btn;
		DataLabel label = new DataLabel();
		label.paint = MainView.createPaint(18, Color.rgb(255, 255, 0));
		label.paintStroke = MainView.createPaintStroke(18, Color.rgb(255, 69, 0), 3);
		label.setTextCenter(isJapan ? "タップで使用" : "Use by the tap", 400, 680);
		mReviveTapLabel = label;
		label = new DataLabel();
		label.paint = MainView.createPaint(20, Color.WHITE);
		label.paintStroke = MainView.createPaintStroke(20, Color.BLACK, 3);
		label.setTextCenter(isJapan ? "蘇生アイテムがあれば復活できるかも・・・" : "If there are items you may be able to resurrect...", 400, 540);
		mTipsLabel = label;
		ArrayList<DataLabel> list = new ArrayList<DataLabel>(4);
		for (int i = 0; i < 4; i++) {
			label = new DataLabel();
			if (i == 0) {
				label.paint = MainView.createPaint(44, Color.WHITE);
				label.paintStroke = MainView.createPaintStroke(44, Color.BLACK, 7);
				label.setTextCenter(isJapan ? "コンティニュー？" : "Continue?", 400, 555);
			} else {
				label.paint = MainView.createPaint(25, Color.WHITE);
				label.paintStroke = MainView.createPaintStroke(25, Color.BLACK, 3);
			}
			list.add(label);
		}
		mContinueLabelList = list;
		upDateReviveWindow();
	}

	/**
	 * Seven paints, indexed by DataDmgLabel kind in setDmgLabel; the colours and sizes pair up by
	 * index.
	 */
	void initDmgLabelPaint() {
		ArrayList<Paint> list = new ArrayList<Paint>();
		ArrayList<Paint> stroke = new ArrayList<Paint>();
		int[] colors = {Color.rgb(255, 50, 50), Color.rgb(0, 255, 0), Color.rgb(255, 255, 0),
				Color.WHITE, Color.WHITE, Color.rgb(240, 30, 220), Color.rgb(255, 200, 0)};
		int[] sizes = {38, 38, 30, 36, 30, 38, 30};
		for (int i = 0; i < colors.length; i++) {
			list.add(MainView.createPaint(sizes[i], colors[i]));
			stroke.add(MainView.createPaintStroke(sizes[i], Color.BLACK, 6));
		}
		mDmgLabelPaintList = list;
		mDmgLabelPaintStrokeList = stroke;
	}

	//ステータス画面（バトル開始時）
	void initStatusScreen() {
		// The own bars start at x 450 and the target bars at x 150, in rows at y 1075, 1115 and
		// 1155. Only the first bar of each row gets a position and a value label here;
		// upDateStatusScreen places the support and item bars.
		MainActivity activity = view.activity;
		Resources r = view.getResources();
		boolean isJapan = activity.JAPAN;
		DataImg img = new DataImg();
		img.setPos(statusSklTapFrame.left, statusSklTapFrame.top);
		img.setSize(statusSklTapFrame.width(), statusSklTapFrame.height());
		mStatusMyChrImg = img;
		img = new DataImg();
		img.setPos(statusTargetChangeFrame.left, statusTargetChangeFrame.top);
		img.setSize(statusTargetChangeFrame.width(), statusTargetChangeFrame.height());
		mStatusTargetChrImg = img;
		DataLabel dl = new DataLabel();
		dl.paint = MainView.createPaint(22, Color.WHITE);
		mStatusMyNameLabel = dl;
		dl = new DataLabel();
		dl.paint = MainView.createPaint(22, Color.WHITE);
		mStatusTargetNameLabel = dl;

		Bitmap myBmp = BitmapFactory.decodeResource(r, activity.getId("my_status_bar", "drawable"));
		Bitmap enemyBmp = BitmapFactory.decodeResource(r, activity.getId("enemy_status_bar", "drawable"));
		Bitmap ouenBmp = BitmapFactory.decodeResource(r, activity.getId("ouen_status_bar", "drawable"));
		Bitmap itemBmp = BitmapFactory.decodeResource(r, activity.getId("item_status_bar", "drawable"));
		Bitmap[] bmpArr = {myBmp, enemyBmp};
		Paint namePaint = MainView.createPaint(20, Color.WHITE);
		Paint namePaintStroke = MainView.createPaintStroke(20, Color.BLACK, 3);
		ArrayList<ArrayList<DataGauge>> myList = new ArrayList<ArrayList<DataGauge>>(3);
		ArrayList<ArrayList<DataGauge>> targetList = new ArrayList<ArrayList<DataGauge>>(3);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 2; j++) {
				ArrayList<DataGauge> line = new ArrayList<DataGauge>(3);
				int gx = (j == 1) ? 150 : 450;
				int gy = 1075 + i * 40;
				DataGauge gauge = new DataGauge(bmpArr);
				gauge.setPos(gx, gy);
				gauge.setSize(200, 30);
				DataLabel label = new DataLabel();
				label.paint = namePaint;
				label.paintStroke = namePaintStroke;
				gauge.numLabel = label;
				line.add(gauge);
				gauge = new DataGauge(ouenBmp);
				gauge.setSize(200, 30);
				line.add(gauge);
				gauge = new DataGauge(itemBmp);
				gauge.setSize(200, 30);
				line.add(gauge);
				if (j == 0) myList.add(line);
				else targetList.add(line);
			}
		}
		mStatusMyGaugeList = myList;
		mStatusTargetGaugeList = targetList;
		ArrayList<DataGauge> drawList = new ArrayList<DataGauge>(18);
		// In each row the item bar is drawn first, then support, then base, so the base bar is
		// drawn last.
		for (ArrayList<ArrayList<DataGauge>> l : new ArrayList[]{myList, targetList}) {
			for (int i = 0; i < 3; i++) {
				for (int j = 2; j >= 0; j--) drawList.add(l.get(i).get(j));
			}
		}
		mStatusGaugeDrawList = drawList;
		mStatusNameArr = isJapan ? new String[]{"攻撃力 ", "防御力 ", "素早さ "} : new String[]{"Strength ", "Defense ", "Agility "};

		//必殺ゲージ
		Bitmap sklBack = BitmapFactory.decodeResource(r, activity.getId("skill_bar2_coop", "drawable"));
		Bitmap skl = BitmapFactory.decodeResource(r, activity.getId("skill_bar_coop", "drawable"));
		DataGauge gauge = new DataGauge(sklBack, skl);
		gauge.setPos(450, 1195);
		gauge.setSize(200, 20);
		gauge.maxNum = 1000;
		gauge.setNum(view.getMy().sklVal);
		mStatusSklGauge = gauge;
		dl = new DataLabel();
		dl.paint = MainView.createPaint(18, Color.WHITE);
		dl.paintStroke = MainView.createPaintStroke(18, Color.BLACK, 3);
		dl.setTextCenter(isJapan ? "必殺ゲージ（満タンで自分をタップ）" : "SP gauge (tap yourself when full)", 550, 1230);
		mStatusSklLabel = dl;
	}

	/**
	 * The list order fixes setEffect's mapping: 0 is the hit, 1 the explosion, 2 and 3 reuse the
	 * item 11 and 15 frames for kinds 18 and 19, and items 1 to 18 follow at 4 to 21.
	 */
	void initEffect() {
		Resources r = view.getResources();
		MainActivity activity = view.activity;
		ArrayList<DataImg> list = new ArrayList<DataImg>();
		list.add(createEffectData("hit_eff", 150, 150, 7, r, activity));
		list.add(createEffectData("eff_explosion", 190, 190, 7, r, activity));
		list.add(createEffectData("item_eff11_", 190, 190, 8, r, activity));
		list.add(createEffectData("item_eff15_", 190, 190, 8, r, activity));
		for (int i = 1; i <= 18; i++) {
			list.add(createEffectData("item_eff" + i + "_", 190, 190, 8, r, activity));
		}
		mEffectImgList = list;
		mIsInitEffect = true;
	}

	/**
	 * Frames are loaded from name + 0 through name + (num - 1).
	 */
	private DataImg createEffectData(String name, int w, int h, int num, Resources r, MainActivity activity) {
		Bitmap[] arr = new Bitmap[num];
		for (int i = 0; i < num; i++) {
			arr[i] = BitmapFactory.decodeResource(r, activity.getId(name + i, "drawable"));
		}
		DataImg img = new DataImg(arr);
		img.setSize(w, h);
		return img;
	}

	/**
	 * The gimmick bitmaps recycled here are the ones that setBattleStage's gimmick images wrap.
	 */
	void release() throws Exception {
		if (mBackImg != null) mBackImg.release();
		if (mEffectImgList != null) for (DataImg img : mEffectImgList) img.release();
		if (mStatusGaugeDrawList != null) for (DataGauge g : mStatusGaugeDrawList) g.release();
		if (mStatusSklGauge != null) mStatusSklGauge.release();
		if (gameEndBtn != null) gameEndBtn.release();
		if (mGimmickBmp != null) {
			for (Bitmap b : mGimmickBmp) if (b != null) b.recycle();
		}
	}
}
