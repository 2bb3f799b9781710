/*
 * Runs one crash battle on a host-oriented 800x1010 board. createStage builds a random cell map;
 * then loadBackImg, loadWallImg and setObject turn it into images, objects and unit positions,
 * after which upDate and draw run each frame and release frees the bitmaps. On the host, upDate
 * advances gauges and time and executes queued actions; the guest sends its actions through libUDP
 * and draws the board flipped. Each action sets battleActionFlag, and upDateAction then moves the
 * units and resolves collisions with walls, objects and the other unit until nothing moves.
 * turnEnd and checkDeath then decide whether the battle is over. Units, damage, effects, items and
 * networking are all reached through the shared BattleView.
 */
package jp.peldavio.crash;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

//バトル盤面とルール
//盤面の座標はホスト視点（800x1010、壁50）。ゲストは上下左右反転して描画する。
public class GameBattle {

	//盤面
	static final int MAP_W = 11;				//マップ横マス
	static final int MAP_H = 14;				//マップ縦マス
	static final float FIELD_LEFT = 50;
	static final float FIELD_TOP = 50;
	static final float FIELD_RIGHT = 750;
	static final float FIELD_BOTTOM = 960;
	/**
	 * CELL_W is 700/11, about 63.6, and CELL_H is 910/14 = 65.
	 */
	static final float CELL_W = (FIELD_RIGHT - FIELD_LEFT) / MAP_W;
	static final float CELL_H = (FIELD_BOTTOM - FIELD_TOP) / MAP_H;

	/**
	 * Slides are clamped to plus or minus 300 per axis, and AI slides are normalized to this size.
	 */
	static final float MAX_SLIDE = 300;		//最大スライド
	/**
	 * Counted down once every 30 upDate calls.
	 */
	static final int RIMIT_TIME = 180;		//制限時間(秒)
	private static final int ITEM_WAIT = 40;	//アイテム演出の時間
	/**
	 * Frames before the same unit can hit the other unit again; it is also the value written to
	 * hitWallCount.
	 */
	private static final int HIT_WAIT = 10;		//連続ヒット防止カウント
	/**
	 * A warp lasts 30 frames: the unit is frozen while the count is above 10, and it jumps to
	 * warpPos when the count reaches 20.
	 */
	private static final int WARP_TIME = 30;	//ワープ時間

	private BattleView mView;
	private BattleActivity mActivity;

	/**
	 * While true, upDate runs only upDateAction, so gauges, time and input pause.
	 */
	boolean battleActionFlag;					//行動中
	/**
	 * Host-only FIFO queue; each frame takes one action, or two that are paired for simultaneous
	 * play.
	 */
	ArrayList<DataAction> actionList = new ArrayList<DataAction>();	//ホストの行動待ち
	int stageBackNum;							//背景番号
	int[] wallFlag = new int[4];				//壁の種類 左上右下
	/**
	 * A cell index is y*MAP_W+x, using the host's view of the board.
	 */
	int[] map = new int[MAP_W * MAP_H];		//マップ（0:なし 1~:オブジェ -1,-2:初期位置）
	ArrayList<DataUnit> objData = new ArrayList<DataUnit>();	//オブジェクト
	int rimitTime = RIMIT_TIME;				//残り時間
	boolean rimitEndFlag;						//タイムアップ送信済み
	int rimitEndIdx;							//タイムアップを送ったデータ番号

	/**
	 * Frame counter that turns 30 frames into one second of rimitTime.
	 */
	private int mRimitCount;
	private int mItemWaitCount;
	/**
	 * Drives automatic item use every 150 frames while auto mode is on.
	 */
	private int mAutoItemCount;
	private boolean mAutoFlag;

	//自分の矢印
	private boolean mArrowShow;
	private float mArrowAngle;
	private float mArrowScale;
	private int mArrowType;
	//相手の矢印
	private boolean mEnemyArrowShow;
	private float mEnemyArrowAngle;
	private float mEnemyArrowScale;
	/**
	 * Stored as a float and cast to int when drawn.
	 */
	private float mEnemyArrowType;

	//CPU・オート用
	private int mCpuWait;

	//画像
	private Bitmap mBackImg;
	private Bitmap[] mWallImg = new Bitmap[4];
	private Bitmap[] mObjImg = new Bitmap[MyConst.MAX_OBJ];
	private Bitmap mArrowImg;
	private RectF[] mWallRect = new RectF[4];
	private Paint mWallPaint = new Paint();
	private Paint mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LibFrameText mTimeLabel = new LibFrameText(34);
	private LibFrameText mAutoLabel = new LibFrameText(26);
	private RectF mAutoBtnRect = new RectF(420, 1250, 510, 1340);
	private RectF mStChrRect = new RectF(655, 1050, 755, 1150);

	public GameBattle(BattleView view) {
		mView = view;
		mActivity = view.activity;
		// The four wall rectangles fill the 800x1010 area outside the 50..750 by 50..960 field.
		mWallRect[MyConst.WALL_LEFT] = new RectF(0, 0, FIELD_LEFT, 1010);
		mWallRect[MyConst.WALL_TOP] = new RectF(FIELD_LEFT, 0, FIELD_RIGHT, FIELD_TOP);
		mWallRect[MyConst.WALL_RIGHT] = new RectF(FIELD_RIGHT, 0, 800, 1010);
		mWallRect[MyConst.WALL_BOTTOM] = new RectF(FIELD_LEFT, FIELD_BOTTOM, FIELD_RIGHT, 1010);
	}

	//********************************************************************
	// ステージ生成（ホストの値が同期で上書きされる）
	//********************************************************************
	void createStage() {
		Random rnd = new Random();
		// The background number is later turned into the resource name crash_back plus this
		// number.
		stageBackNum = rnd.nextInt(MyConst.MAX_BACK);
		for (int i = 0; i < 4; i++) {
			//半分は普通の壁
			wallFlag[i] = rnd.nextInt(2) == 0 ? 0 : rnd.nextInt(3) + 1;
		}
		int[] m = new int[MAP_W * MAP_H];
		int c = MAP_W / 2;
		// c is column 5, so the host starts at row 12 and the guest at row 1.
		m[(MAP_H - 2) * MAP_W + c] = MyConst.MAP_MY;		//ホストは下
		m[MAP_W + c] = MyConst.MAP_ENEMY;				//ゲストは上
		// Places 10 to 15 objects; a warp pair counts as one.
		int count = 10 + rnd.nextInt(6);
		while (count > 0) {
			int x = rnd.nextInt(MAP_W);
			int y = rnd.nextInt(MAP_H);
			//初期位置の周り3段は空ける
			if (y <= 2 || y >= MAP_H - 3) continue;
			int idx = y * MAP_W + x;
			if (m[idx] != 0) continue;
			int kind = rnd.nextInt(MyConst.MAX_OBJ - 1) + 1;
			m[idx] = kind;
			//ワープは対で置く
			if (kind >= MyConst.OBJ_X_WARP && kind <= MyConst.OBJ_XY_WARP) {
				// Mirror cell through the board centre, for example x=2, y=4 pairs with x=8, y=9.
				// If the mirror is rejected, the first cell is cleared and the count is not used
				// up.
				int idx2 = (MAP_H - 1 - y) * MAP_W + (MAP_W - 1 - x);
				if (idx2 == idx || m[idx2] != 0) {
					m[idx] = 0;
					continue;
				}
				m[idx2] = kind;
			}
			count--;
		}
		map = m;
	}

	//背景読み込み
	void loadBackImg() {
		Resources res = mView.resources;
		int id = mActivity.getId("crash_back" + stageBackNum, "drawable");
		Bitmap bmp = BitmapFactory.decodeResource(res, id);
		// The background is scaled to the full board, and the decoded original is recycled once it
		// has been scaled.
		mBackImg = Bitmap.createScaledBitmap(bmp, 800, 1010, true);
		bmp.recycle();
	}

	//壁・オブジェ・矢印画像読み込み
	void loadWallImg() {
		Resources res = mView.resources;
		String[] wallName = {"wall_left", "wall_fw_left", "wall_spd_left", "wall_slow_left"};
		for (int i = 0; i < 4; i++) {
			int kind = wallFlag[i];
			// Top and bottom walls swap "left" for "bot" in the name, and "0" is appended, so a
			// top wall of kind 2 loads wall_spd_bot0.
			String name = wallName[kind].replace("left", (i == MyConst.WALL_LEFT || i == MyConst.WALL_RIGHT) ? "left" : "bot") + "0";
			Bitmap bmp = BitmapFactory.decodeResource(res, mActivity.getId(name, "drawable"));
			RectF r = mWallRect[i];
			Matrix matrix = null;
			//右と上は反転
			if (i == MyConst.WALL_RIGHT || i == MyConst.WALL_TOP) {
				matrix = new Matrix();
				matrix.postRotate(180.0f);
			}
			Bitmap b2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			// Scaled to the wall rectangle: 50x1010 for the side walls and 700x50 for the top and
			// bottom walls.
			mWallImg[i] = Bitmap.createScaledBitmap(b2, (int) r.width(), (int) r.height(), true);
		}
		// Object kinds run 1..MAX_OBJ-1, and slot 0 stays empty.
		for (int kind = 1; kind < MyConst.MAX_OBJ; kind++) {
			Bitmap bmp = BitmapFactory.decodeResource(res, mActivity.getId("obj" + kind, "drawable"));
			mObjImg[kind] = Bitmap.createScaledBitmap(bmp, getObjSize(kind), getObjSize(kind), true);
		}
		mArrowImg = BitmapFactory.decodeResource(res, mActivity.getId("slide_arrow", "drawable"));
	}

	static int getObjSize(int kind) {
		if (kind == MyConst.OBJ_BOUND || kind == MyConst.OBJ_STOP) return MyConst.BIG_OBJ_SIZE;
		return MyConst.OBJ_SIZE;
	}

	//マップからオブジェとユニットを配置する
	void setObject() {
		objData.clear();
		// unitData[0] is always this device's own unit, so the host's unit is index 0 on the host
		// and index 1 on the guest. Either way, host-oriented map positions land on the right
		// unit.
		DataUnit hostUnit = mView.hostFlag ? mView.unitData[0] : mView.unitData[1];
		DataUnit gestUnit = mView.hostFlag ? mView.unitData[1] : mView.unitData[0];
		for (int i = 0; i < map.length; i++) {
			int v = map[i];
			// Cell centre. Example: cell 137 is row 12, column 5, so cx = 50+5.5*63.6, about 400,
			// and cy = 50+12.5*65 = 862.5.
			float cx = FIELD_LEFT + (i % MAP_W + 0.5f) * CELL_W;
			float cy = FIELD_TOP + (i / MAP_W + 0.5f) * CELL_H;
			if (v == MyConst.MAP_MY || v == MyConst.MAP_ENEMY) {
				DataUnit u = v == MyConst.MAP_MY ? hostUnit : gestUnit;
				u.kind = MyConst.OBJ_PLAYER;
				u.pos.set(cx - u.width / 2, cy - u.height / 2);
				u.movePos.set(u.pos.x, u.pos.y);
			} else if (v > 0 && v < MyConst.MAX_OBJ) {
				DataUnit obj = new DataUnit();
				obj.kind = v;
				// idx is the position in objData, which warp destinations (sendWarpIdx) refer to.
				obj.idx = objData.size();
				//樽の中身はマスで決まる（両端末で同じ）
				if (v == MyConst.OBJ_BARREL) {
					int[] inside = {0, MyConst.OBJ_LIFE, MyConst.OBJ_ATK, MyConst.OBJ_DEF};
					// i%4 of 0 leaves the barrel empty, so it is removed when it breaks.
					obj.secondKind = inside[i % 4];
				}
				obj.width = getObjSize(v);
				obj.height = obj.width;
				obj.pos.set(cx - obj.width / 2, cy - obj.height / 2);
				obj.movePos.set(obj.pos.x, obj.pos.y);
				// -1 means the warp has no destination, which stops hitObj from teleporting.
				obj.sendWarpIdx = -1;
				objData.add(obj);
			}
		}
		//ワープの行き先（同じ種類の次のワープ）
		for (DataUnit obj : objData) {
			if (obj.kind < MyConst.OBJ_X_WARP || obj.kind > MyConst.OBJ_XY_WARP) continue;
			int n = objData.size();
			// Searches forward circularly from obj.idx for the same kind, so the two pads of a
			// pair point at each other. A lone warp keeps -1.
			for (int k = 1; k < n; k++) {
				DataUnit to = objData.get((obj.idx + k) % n);
				if (to.kind == obj.kind) {
					obj.sendWarpIdx = to.idx;
					break;
				}
			}
		}
		for (DataUnit u : mView.unitData) {
			u.sklOkImg = new LibImg(u.ballImg, 50, 50);
			// Passing 0 just clamps the value and refreshes the percent and label fields.
			upDateHp(u, 0);
			upDateAct(u, 0);
			upDateSkl(u, 0);
		}
		mTimeLabel.setCenterText(String.valueOf(rimitTime), 400, 25);
		mAutoLabel.setCenterText("ja".equals(mView.lang) ? "オート" : "AUTO", mAutoBtnRect.centerX(), mAutoBtnRect.centerY());
		mWallPaint.setColor(Color.GRAY);
	}

	//********************************************************************
	// 更新
	//********************************************************************
	void upDate() {
		DataUnit my = mView.unitData[0];
		DataUnit enemy = mView.unitData[1];
		boolean host = mView.hostFlag;

		// While an action plays out, nothing else in upDate runs.
		if (battleActionFlag) {
			upDateAction();
			return;
		}

		//ゲージと時間はホストが進める
		if (host) {
			upDateGauge(my);
			upDateGauge(enemy);
			// One second per 30 frames; only the host counts, and a guest receives the value in
			// gestUpDate.
			if (++mRimitCount >= 30) {
				mRimitCount = 0;
				if (rimitTime > 0) {
					rimitTime--;
					mTimeLabel.setCenterText(String.valueOf(rimitTime), 400, 25);
					//CPU戦は送信しないのでここで判定
					if (rimitTime == 0 && mView.cpuBattle) checkRimit();
				}
			}
		}

		//CPU
		if (mView.cpuBattle) {
			// Type 4 matches no special branch in upDateAi, so it uses the default 1-in-4 random
			// slide.
			upDateAi(enemy, 4);
		}
		//オート
		if (mAutoFlag && !my.deathFlag) {
			// Items are used every 150th frame of auto play, but not while the own unit is dead.
			if (++mAutoItemCount % 150 == 0) {
				mView.itemBox.autoBattleUseItem(my);
			}
			upDateAi(my, mView.autoType);
		}

		//ホストは行動待ちを実行する
		if (host && actionList.size() > 0) {
			// Actions run in arrival order.
			DataAction a1 = actionList.remove(0);
			DataAction a2 = null;
			if (actionList.size() > 0) {
				DataAction next = actionList.get(0);
				// Two plain or skill moves (kind 0 or 1) from different units run together. Items
				// (kind 2 and up) always run alone.
				if (next.userIdx != a1.userIdx && next.kind < 2 && a1.kind < 2) {
					a2 = actionList.remove(0);
				}
			}
			if (a2 != null) {
				setSimAction(a1, a2);
				if (!mView.cpuBattle) {
					// Each action is sent as kind,userIdx,slideX,slideY after the tag; CPU battles
					// send nothing.
					mView.libUDP.setData(LibUDP.TAG_SIM_MOTION + actionText(a1) + "," + actionText(a2));
				}
			} else {
				setAction(a1);
				if (!mView.cpuBattle) {
					mView.libUDP.setData(LibUDP.TAG_MOTION + actionText(a1));
				}
			}
		}
	}

	private String actionText(DataAction a) {
		return a.kind + "," + a.userIdx + "," + a.slideX + "," + a.slideY;
	}

	//ゲージ増加
	private void upDateGauge(DataUnit unit) {
		if (unit.deathFlag) return;
		// Per frame, the action gauge gains actValPlus*0.1, times 1.5 with actSpdUp.
		float act = unit.actValPlus * 0.1f;
		if (unit.actSpdUp) act *= 1.5f;
		float skl = mView.cpuBattle && unit.idx == MyConst.ENEMY ? MyConst.CPU_SKL_VAL_PLUS : MyConst.SKL_VAL_PLUS;
		if (unit.sklSpdUp) skl *= 1.5f;
		// Full states are read before the update so that a sound plays only on the frame a gauge
		// becomes full, and only for the own unit.
		boolean actFull = unit.actVal >= MyConst.MAX_ACT_VAL;
		boolean sklFull = unit.sklVal >= MyConst.MAX_ACT_VAL;
		upDateAct(unit, act);
		upDateSkl(unit, skl);
		if (unit.idx == MyConst.MY) {
			if (!actFull && unit.actVal >= MyConst.MAX_ACT_VAL) mActivity.playSE(BattleActivity.SE_ACT_MAX);
			if (!sklFull && unit.sklVal >= MyConst.MAX_ACT_VAL) mActivity.playSE(BattleActivity.SE_CHRG);
		}
	}

	//ホスト：同期が返ってきたとき
	void hostUpDate() {
		for (DataUnit unit : mView.unitData) {
			upDateHp(unit, 0);
		}
	}

	//ゲスト：ホストの値を受け取ったとき
	void gestUpDate() {
		DataUnit my = mView.unitData[0];
		// Uses the percent fields because the raw values arrive from the host.
		boolean actFull = my.actPercent >= 100;
		boolean sklFull = my.sklPercent >= 100;
		for (DataUnit unit : mView.unitData) {
			upDateHp(unit, 0);
			upDateAct(unit, 0);
			upDateSkl(unit, 0);
		}
		if (!actFull && my.actPercent >= 100) mActivity.playSE(BattleActivity.SE_ACT_MAX);
		if (!sklFull && my.sklPercent >= 100) mActivity.playSE(BattleActivity.SE_CHRG);
		mTimeLabel.setCenterText(String.valueOf(rimitTime), 400, 25);
		// The guest ends on time-up when the received time reaches 0.
		if (rimitTime == 0) checkRimit();
	}

	//HP（damage < 0 でダメージ、> 0 で回復）
	void upDateHp(DataUnit unit, int damage) {
		int hp = unit.hp + damage;
		if (hp < 0) hp = 0;
		if (hp > unit.maxHp) hp = unit.maxHp;
		unit.hp = hp;
		// The long arithmetic keeps hp*100 from overflowing int. A maxHp of 0 gives 0%, and hp 1
		// of maxHp 250 gives 0%, which the next line raises to 1%.
		unit.hpPercent = unit.maxHp > 0 ? (int) ((long) hp * 100 / unit.maxHp) : 0;
		//1以上残っていれば1%は表示する
		if (hp > 0 && unit.hpPercent == 0) unit.hpPercent = 1;
		if (unit.hpLabel != null) {
			// The label x is 513 for unit 0 and 287 for unit 1.
			unit.hpLabel.setCenterText(hp + "/" + unit.maxHp, 413 - unit.idx * 226 + 100, 1062);
		}
	}

	void upDateAct(DataUnit unit, float val) {
		float v = unit.actVal + val;
		if (v < 0) v = 0;
		if (v > MyConst.MAX_ACT_VAL) v = MyConst.MAX_ACT_VAL;
		unit.actVal = v;
		// The percent is truncated after the value is clamped to 0..MAX_ACT_VAL.
		unit.actPercent = (int) (v * 100 / MyConst.MAX_ACT_VAL);
	}

	void upDateSkl(DataUnit unit, float val) {
		float v = unit.sklVal + val;
		if (v < 0) v = 0;
		if (v > MyConst.MAX_ACT_VAL) v = MyConst.MAX_ACT_VAL;
		unit.sklVal = v;
		unit.sklPercent = (int) (v * 100 / MyConst.MAX_ACT_VAL);
	}

	//********************************************************************
	// 行動開始
	//********************************************************************
	void setAction(DataAction action) {
		battleActionFlag = true;
		DataUnit unit = mView.unitData[action.userIdx];
		unit.actionFlag = true;
		unit.actionSelectFlag = false;
		// An item action uses item index kind-2, with slideX carrying the item's int argument, and
		// holds the turn open for 40 frames.
		if (action.kind >= 2) {
			//アイテム
			mItemWaitCount = ITEM_WAIT;
			mView.itemBox.useItem(action.userIdx, action.kind - 2, (int) action.slideX);
			return;
		}
		startMove(unit, action);
		mActivity.playSE(BattleActivity.SE_FLK);
	}

	//同時行動
	void setSimAction(DataAction action, DataAction action2) {
		// Both units are flagged and start in the same frame, so neither waits for the other.
		setAction(action);
		setAction(action2);
	}

	//スライドを移動量にする。スライドは行動した端末の画面の向き
	private void startMove(DataUnit unit, DataAction action) {
		// A slide is stored in the acting device's screen orientation, and guest screens are
		// flipped, so the slide is negated unless the actor is on the host side.
		boolean hostSide = (action.userIdx == MyConst.MY) == mView.hostFlag;
		float sx = hostSide ? action.slideX : -action.slideX;
		float sy = hostSide ? action.slideY : -action.slideY;
		if (action.kind == 1) unit.sklUseFlag = true;
		if (unit.sklUseFlag) {
			sx *= MyConst.SKL_MOVE_UP;
			sy *= MyConst.SKL_MOVE_UP;
			mActivity.playSE(BattleActivity.SE_SKL);
		}
		// Example: a slide of (300,-120) without skill gives 300/2.2 = 136 frames and a per-frame
		// power of (24,-9.6). The frame count stays within 20..180.
		float move = Math.max(Math.abs(sx), Math.abs(sy)) / 2.2f;
		int mc = (int) move;
		if (mc < 20) mc = 20;
		else if (mc > 180) mc = 180;
		unit.moveCount = mc;
		unit.movePower.set(sx * 0.08f, sy * 0.08f);
		unit.atkCount = 0;
	}

	//行動中の更新
	private void upDateAction() {
		if (mItemWaitCount > 0) {
			mItemWaitCount--;
		}
		boolean moving = false;
		for (DataUnit unit : mView.unitData) {
			if (unit.hitCount > 0) unit.hitCount--;
			if (unit.warpCount > 0) {
				unit.warpCount--;
				// Teleports 10 frames into the warp.
				if (unit.warpCount == WARP_TIME - 10) {
					unit.pos.set(unit.warpPos.x, unit.warpPos.y);
				}
			}
			boolean selfMove = unit.moveCount > 0;
			boolean hitMove = unit.hitMoveCount > 0;
			if (!selfMove && !hitMove) continue;
			moving = true;
			float mx = 0, my = 0;
			if (selfMove) {
				unit.moveCount--;
				mx += unit.movePower.x;
				my += unit.movePower.y;
				// Over the last 30 frames the own power decays by 10% per frame; knockback power
				// always decays.
				if (unit.moveCount < 30) unit.movePower.set(unit.movePower.x * 0.9f, unit.movePower.y * 0.9f);
			}
			if (hitMove) {
				unit.hitMoveCount--;
				mx += unit.hitMovePower.x;
				my += unit.hitMovePower.y;
				unit.hitMovePower.set(unit.hitMovePower.x * 0.9f, unit.hitMovePower.y * 0.9f);
			}
			// Counters still tick during a warp, but the position is not updated.
			if (unit.warpCount > 10) continue;	//ワープ中は動かない
			// movePos is a proposed position that the collision checks may roll back or clamp. The
			// wall check runs last, so the committed position is always inside the field.
			unit.movePos.set(unit.pos.x + mx, unit.pos.y + my);
			hitObj(unit);
			hitUnit(unit);
			hitWall(unit, true);
			unit.pos.set(unit.movePos.x, unit.movePos.y);
		}
		//動くオブジェ（トゲ）
		for (DataUnit obj : objData) {
			if (obj.delFlag || obj.hitMoveCount <= 0) continue;
			moving = true;
			obj.hitMoveCount--;
			obj.movePos.set(obj.pos.x + obj.hitMovePower.x, obj.pos.y + obj.hitMovePower.y);
			obj.hitMovePower.set(obj.hitMovePower.x * 0.9f, obj.hitMovePower.y * 0.9f);
			// Moving objects are clamped and bounced by the walls but get no wall effects.
			hitWall(obj, false);
			obj.pos.set(obj.movePos.x, obj.movePos.y);
		}
		// The turn ends only when nothing moves, the item wait has run out and no warp is pending.
		if (!moving && mItemWaitCount <= 0) {
			for (DataUnit unit : mView.unitData) {
				if (unit.warpCount > 0) return;
			}
			turnEnd();
		}
	}

	//壁との衝突
	private void hitWall(DataUnit unit, boolean isUnit) {
		PointF p = unit.movePos;
		int hitWall = -1;
		// X and Y are handled separately, so a corner hit reflects both axes; the Y wall then
		// decides the effect.
		if (p.x < FIELD_LEFT) {
			p.x = FIELD_LEFT;
			hitWall = MyConst.WALL_LEFT;
			reflect(unit, true);
		} else if (p.x + unit.width > FIELD_RIGHT) {
			p.x = FIELD_RIGHT - unit.width;
			hitWall = MyConst.WALL_RIGHT;
			reflect(unit, true);
		}
		if (p.y < FIELD_TOP) {
			p.y = FIELD_TOP;
			hitWall = MyConst.WALL_TOP;
			reflect(unit, false);
		} else if (p.y + unit.height > FIELD_BOTTOM) {
			p.y = FIELD_BOTTOM - unit.height;
			hitWall = MyConst.WALL_BOTTOM;
			reflect(unit, false);
		}
		// Objects only bounce; wall kinds affect units only.
		if (hitWall < 0 || !isUnit) return;
		int kind = wallFlag[hitWall];
		if (kind == MyConst.WALL_SPD) {
			scalePower(unit, 1.3f);
			mActivity.playSE(BattleActivity.SE_BOYON);
		} else if (kind == MyConst.WALL_SLOW) {
			scalePower(unit, 0.3f);
		} else if (kind == MyConst.WALL_FW) {
			// hitWallCount is cleared in this class only by turnEnd, so a fire wall damages a unit
			// at most once per turn.
			if (unit.hitWallCount == 0) {
				mView.damage.setDamage(unit.idx, mView.damage.getObjDamage(unit, MyConst.DMG_FW));
				mView.effect.setEffect(GameEffect.EXPRO, unit);
			}
			scalePower(unit, 0.8f);
		} else {
			scalePower(unit, 0.8f);
		}
		unit.hitWallCount = HIT_WAIT;
	}

	private void reflect(DataUnit unit, boolean xAxis) {
		if (xAxis) {
			// Both the unit's own power and its knockback power flip on that axis.
			unit.movePower.x = -unit.movePower.x;
			unit.hitMovePower.x = -unit.hitMovePower.x;
		} else {
			unit.movePower.y = -unit.movePower.y;
			unit.hitMovePower.y = -unit.hitMovePower.y;
		}
	}

	private void scalePower(DataUnit unit, float rate) {
		unit.movePower.set(unit.movePower.x * rate, unit.movePower.y * rate);
		unit.hitMovePower.set(unit.hitMovePower.x * rate, unit.hitMovePower.y * rate);
	}

	//ユニット同士の衝突（攻撃）
	private void hitUnit(DataUnit unit) {
		DataUnit target = mView.unitData[unit.idx == 0 ? 1 : 0];
		// Only a unit under its own move attacks, never one being knocked back, and only when the
		// target is not mid-warp and 10 frames have passed since its last hit.
		if (unit.moveCount <= 0 || target.warpCount > 10 || unit.hitCount > 0) return;
		if (!RectF.intersects(unit.getMoveRect(), target.getRect())) return;
		unit.hitCount = HIT_WAIT;
		int dmg = mView.damage.getPlayerDamage(unit, target);
		mView.damage.setDamage(target.idx, dmg);
		mView.effect.setEffect(GameEffect.HIT, target);
		mActivity.playSE(BattleActivity.SE_HIT);
		//相手を弾き飛ばし、自分は跳ね返る
		target.hitMovePower.set(unit.movePower.x * 0.8f, unit.movePower.y * 0.8f);
		target.hitMoveCount = 20;
		unit.movePower.set(-unit.movePower.x * 0.5f, -unit.movePower.y * 0.5f);
		unit.movePos.set(unit.pos.x, unit.pos.y);
	}

	//オブジェとの当たり判定
	private void hitObj(DataUnit unit) {
		RectF rect = unit.getMoveRect();
		DataUnit other = mView.unitData[unit.idx == 0 ? 1 : 0];
		for (DataUnit obj : objData) {
			if (obj.delFlag) continue;
			RectF oRect = obj.getRealRect();
			if (!RectF.intersects(rect, oRect)) {
				// For fire and warp pads, objHitCount holds the index of the unit that triggered
				// them. Clearing hitCount when that unit leaves lets the pad act again on its next
				// contact.
				if (obj.hitCount > 0 && obj.objHitCount == unit.idx) obj.hitCount = 0;
				continue;
			}
			int kind = obj.kind;
			switch (kind) {
			case MyConst.OBJ_TREE:
			case MyConst.OBJ_BOUND:
			case MyConst.OBJ_STOP:
				// Rates: a bound block 1.3, a stop block 0.3 and a tree 0.8.
				bounceObj(unit, oRect, kind == MyConst.OBJ_BOUND ? 1.3f : kind == MyConst.OBJ_STOP ? 0.3f : 0.8f);
				if (kind == MyConst.OBJ_BOUND) mActivity.playSE(BattleActivity.SE_BOYON);
				break;
			case MyConst.OBJ_BARREL:
				bounceObj(unit, oRect, 0.8f);
				obj.objHitCount++;
				//3回で壊れる
				if (obj.objHitCount >= 3) {
					mView.effect.setEffect(GameEffect.EXPRO, obj);
					mActivity.playSE(BattleActivity.SE_HIT);
					if (obj.secondKind == 0) obj.delFlag = true;
					else {
						// After breaking, the barrel becomes its contents kind at item size, so a
						// later contact triggers the item case.
						obj.kind = obj.secondKind;
						obj.width = obj.height = MyConst.OBJ_SIZE;
					}
				}
				break;
			case MyConst.OBJ_TOGE:
				bounceObj(unit, oRect, 0.8f);
				mView.damage.setDamage(unit.idx, mView.damage.getObjDamage(unit, MyConst.DMG_TOGE));
				//ぶつかったトゲは動く
				obj.hitMovePower.set(-unit.movePower.x * 0.5f, -unit.movePower.y * 0.5f);
				// The spike takes the unit's power after bounceObj reflected and scaled it.
				obj.hitMoveCount = 15;
				break;
			case MyConst.OBJ_FIRE:
				// Fire damages once until the same unit leaves the pad or turnEnd clears hitCount.
				if (obj.hitCount == 0) {
					obj.hitCount = 1;
					obj.objHitCount = unit.idx;
					mView.damage.setDamage(unit.idx, mView.damage.getObjDamage(unit, MyConst.DMG_FIRE));
					mView.effect.setEffect(GameEffect.EXPRO, unit);
				}
				break;
			case MyConst.OBJ_LIFE:
				obj.delFlag = true;
				mActivity.playSE(BattleActivity.SE_HEAL);
				mView.damage.setDamage(unit.idx, mView.damage.getObjDamage(unit, MyConst.DMG_LIFE));
				break;
			case MyConst.OBJ_ATK:
				obj.delFlag = true;
				mActivity.playSE(BattleActivity.SE_ATK_UP);
				// Example: atk 100 becomes 130, truncated to an int.
				unit.atk = (int) (unit.atk * 1.3f);
				unit.strongFlag = true;
				mView.damage.setAtkUp(unit.idx);
				break;
			case MyConst.OBJ_DEF:
				obj.delFlag = true;
				mActivity.playSE(BattleActivity.SE_ATK_UP);
				unit.def = (int) (unit.def * 1.3f);
				mView.damage.setDefUp(unit.idx);
				break;
			case MyConst.OBJ_MOVE_DOWN:
				scalePower(unit, 0.9f);
				break;
			case MyConst.OBJ_MOVE_UP:
				// Boosts by 5% per frame of overlap, but only while both axes are under 40.
				if (Math.abs(unit.movePower.x) < 40 && Math.abs(unit.movePower.y) < 40) scalePower(unit, 1.05f);
				break;
			case MyConst.OBJ_BOMB:
				obj.delFlag = true;
				mView.effect.setEffect(GameEffect.BIG_EXPRO, obj);
				mActivity.playBigSE(BattleActivity.SE_DMG);
				//爆風（中心から250以内）にいる相手がダメージ
				if (distance(obj, other) < 250) {
					mView.damage.setDamage(other.idx, mView.damage.getObjDamage(other, MyConst.DMG_BOMB));
				}
				break;
			case MyConst.OBJ_LASER_VERTICAL:
			case MyConst.OBJ_LASER_HORIZONTAL:
			case MyConst.OBJ_LASER_JUJI:
			case MyConst.OBJ_LASER_CROSS:
				obj.delFlag = true;
				mView.effect.setLaserEffect(obj);
				mActivity.playSE(BattleActivity.SE_LASER);
				// A laser damages the other unit, not the one that triggered it.
				if (isLaserHit(obj, other)) {
					mView.effect.setEffect(GameEffect.HIT_LASER, other);
					mView.damage.setDamage(other.idx, mView.damage.getObjDamage(other, MyConst.DMG_LASER));
				}
				break;
			case MyConst.OBJ_X_WARP:
			case MyConst.OBJ_Y_WARP:
			case MyConst.OBJ_XY_WARP:
				// A warp needs a unit that is not already warping, a destination pad, and a pad
				// that was not just arrived at.
				if (unit.warpCount == 0 && obj.sendWarpIdx >= 0 && obj.hitCount == 0) {
					DataUnit to = objData.get(obj.sendWarpIdx);
					to.hitCount = 1;	//着いた先ですぐ戻らない
					to.objHitCount = unit.idx;
					unit.warpCount = WARP_TIME;
					unit.warpPos.set(to.pos.x + to.width / 2 - unit.width / 2, to.pos.y + to.height / 2 - unit.height / 2);
					unit.movePos.set(unit.pos.x, unit.pos.y);
					// An X warp flips x, a Y warp flips y, and an XY warp flips both.
					if (kind != MyConst.OBJ_Y_WARP) unit.movePower.x = -unit.movePower.x;
					if (kind != MyConst.OBJ_X_WARP) unit.movePower.y = -unit.movePower.y;
					mActivity.playSE(BattleActivity.SE_WARP);
					// Stops checking further objects this frame once a warp starts.
					return;
				}
				break;
			}
		}
	}

	//オブジェに当たったら跳ね返る（重なりの浅い軸で反転）
	private void bounceObj(DataUnit unit, RectF o, float rate) {
		RectF r = unit.getMoveRect();
		// The axis with the shallower overlap flips. Example: an overlap of dx 5 and dy 20 flips
		// x.
		float dx = Math.min(r.right, o.right) - Math.max(r.left, o.left);
		float dy = Math.min(r.bottom, o.bottom) - Math.max(r.top, o.top);
		if (dx < dy) reflect(unit, true);
		else reflect(unit, false);
		scalePower(unit, rate);
		unit.movePos.set(unit.pos.x, unit.pos.y);
	}

	private static float distance(DataUnit a, DataUnit b) {
		float dx = (a.pos.x + a.width / 2) - (b.pos.x + b.width / 2);
		float dy = (a.pos.y + a.height / 2) - (b.pos.y + b.height / 2);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	//レーザーの線上にいるか
	static boolean isLaserHit(DataUnit panel, DataUnit target) {
		float dx = (target.pos.x + target.width / 2) - (panel.pos.x + panel.width / 2);
		float dy = (target.pos.y + target.height / 2) - (panel.pos.y + panel.height / 2);
		// The band half-width is 50 plus half the target width, for example 80 for a 60-wide
		// target. Cross lasers hit near the diagonals, where |dx| and |dy| are close.
		float w = 50 + target.width / 2;
		boolean v = Math.abs(dx) < w;
		boolean h = Math.abs(dy) < w;
		boolean c = Math.abs(Math.abs(dx) - Math.abs(dy)) < w;
		switch (panel.kind) {
		case MyConst.OBJ_LASER_VERTICAL: return v;
		case MyConst.OBJ_LASER_HORIZONTAL: return h;
		case MyConst.OBJ_LASER_JUJI: return v || h;
		case MyConst.OBJ_LASER_CROSS: return c;
		}
		return false;
	}

	//ターン終了
	private void turnEnd() {
		for (DataUnit unit : mView.unitData) {
			unit.moveCount = 0;
			unit.hitMoveCount = 0;
			unit.hitWallCount = 0;
			unit.movePower.set(0, 0);
			unit.hitMovePower.set(0, 0);
			// Skill reset, healing ticks and debuff updates apply only to units that acted this
			// turn.
			if (unit.actionFlag) {
				unit.sklUseFlag = false;
				//持続回復
				if (unit.hpHeal && unit.hp > 0) {
					// Heals 10% of maxHp (a positive setDamage) each turn, for three turns.
					mView.damage.setDamage(unit.idx, (int) (unit.maxHp * 0.1f));
					if (++unit.hpHealCount >= 3) {
						unit.hpHeal = false;
						unit.hpHealCount = 0;
					}
				}
				mView.itemBox.upDateDebuf(unit);
				unit.actionFlag = false;
			}
		}
		for (DataUnit obj : objData) {
			obj.hitMoveCount = 0;
			obj.hitCount = 0;
		}
		// Deaths are checked before battleActionFlag is cleared, so no new action can start first.
		checkDeath();
		battleActionFlag = false;
	}

	//HPが0になったユニット：蘇生アイテム、なければ決着
	private void checkDeath() {
		for (DataUnit unit : mView.unitData) {
			if (unit.hp > 0) continue;
			// revive2 restores full HP first. revive restores a quarter of max HP only when
			// reviveFlag is 1; otherwise it just shows the failure text.
			if (unit.revive2) {
				unit.revive2 = false;
				mView.damage.setReviveText(unit.idx, true);
				upDateHp(unit, unit.maxHp);
				mActivity.playSE(BattleActivity.SE_HEAL);
			} else if (unit.revive) {
				unit.revive = false;
				boolean ok = unit.reviveFlag == 1;
				mView.damage.setReviveText(unit.idx, ok);
				if (ok) upDateHp(unit, unit.maxHp / 4);
			}
			if (unit.hp <= 0) {
				unit.deathFlag = true;
				mActivity.playSE(BattleActivity.SE_DEATH);
			}
		}
		boolean myDeath = mView.unitData[0].deathFlag;
		boolean enemyDeath = mView.unitData[1].deathFlag;
		// Results are from unitData[0]'s view: 1 win, 2 lose, 3 draw when both units die.
		if (myDeath && enemyDeath) endBattle(3, false);
		else if (myDeath) endBattle(2, false);
		else if (enemyDeath) endBattle(1, false);
	}

	//タイムアップ：HPの割合で決める
	void checkRimit() {
		// Scene 4 means a result already exists, so repeated time-up checks end the battle only
		// once.
		if (mView.scene == 4) return;
		DataUnit my = mView.unitData[0];
		DataUnit enemy = mView.unitData[1];
		// Compares HP ratios. Example: 120/200 = 0.6 against 90/100 = 0.9 is a loss.
		float myRate = (float) my.hp / my.maxHp;
		float enemyRate = (float) enemy.hp / enemy.maxHp;
		if (myRate > enemyRate) endBattle(1, false);
		else if (myRate < enemyRate) endBattle(2, false);
		else endBattle(3, false);
	}

	//バトル終了 result 1:勝ち 2:負け 3:引き分け
	void endBattle(int result, boolean connErr) {
		if (mView.scene == 4) return;
		mView.result = result;
		mArrowShow = false;
		mEnemyArrowShow = false;
		boolean ja = "ja".equals(mView.lang);
		String text;
		if (result == 1) {
			text = "WIN";
			mActivity.playBigSE(BattleActivity.SE_WIN);
		} else if (result == 2) {
			text = "LOSE";
			mActivity.playBigSE(BattleActivity.SE_LOSE);
		} else {
			text = "DRAW";
		}
		String sub = "";
		// The time-up subtitle appears whenever rimitTime is 0, even if the battle ended by a
		// death.
		if (rimitTime == 0) sub = ja ? "タイムアップ" : "Time up";
		mView.setResultText(text, sub);
		if (connErr) mView.setResultNGtext();
		mView.changeScene(4);
	}

	//********************************************************************
	// CPU・オート
	//********************************************************************
	private void upDateAi(DataUnit unit, int type) {
		if (unit.deathFlag || unit.actionSelectFlag) return;
		// The skill is triggered as soon as its gauge is full, before the AI moves.
		if (unit.sklVal >= MyConst.MAX_ACT_VAL && !unit.sklUseFlag) {
			useSkill(unit);
		}
		if (unit.actVal < MyConst.MAX_ACT_VAL) return;
		// Waits 20 frames after the action gauge is full, counting on the counter shared by both
		// AI units.
		if (++mCpuWait < 20) return;	//少し待つ
		mCpuWait = 0;
		Random rnd = new Random();
		int atk = 4;
		// The random-slide chance is 1 in atk: 1 in 10 for type 1, always for type 2 (nextInt(1)
		// is 0) and otherwise 1 in 4.
		if (type == 1) atk = 10;
		else if (type == 2) atk = 1;
		float sx, sy;
		DataUnit target = mView.unitData[unit.idx == 0 ? 1 : 0];
		if (rnd.nextInt(atk) != 0) {
			//相手を狙う（盤面の向き）
			sx = target.pos.x - unit.pos.x;
			sy = target.pos.y - unit.pos.y;
			float m = Math.max(Math.abs(sx), Math.abs(sy));
			if (m > 0) {
				// Scales so the longer axis is 300, for example an offset of (100,-50) becomes
				// (300,-150).
				sx = sx / m * MAX_SLIDE;
				sy = sy / m * MAX_SLIDE;
			}
		} else {
			// Each axis is uniform over -300..299.
			sx = rnd.nextInt((int) MAX_SLIDE * 2) - MAX_SLIDE;
			sy = rnd.nextInt((int) MAX_SLIDE * 2) - MAX_SLIDE;
		}
		//行動する端末の画面の向きにする
		boolean hostSide = (unit.idx == MyConst.MY) == mView.hostFlag;
		// Converted to the acting device's orientation; startMove converts it back.
		if (!hostSide) {
			sx = -sx;
			sy = -sy;
		}
		sendSlide(unit, sx, sy);
	}

	private void useSkill(DataUnit unit) {
		// On a guest, its own skill is requested from the host over UDP and not applied locally.
		if (unit.idx == MyConst.MY && !mView.hostFlag) {
			mView.libUDP.sendSklUse();
			return;
		}
		unit.sklVal = 0;
		upDateSkl(unit, 0);
		unit.sklUseFlag = true;
		mActivity.playSE(BattleActivity.SE_SKL);
	}

	//スライドを行動にする
	private void sendSlide(DataUnit unit, float sx, float sy) {
		int kind = unit.sklUseFlag ? 1 : 0;
		unit.actionSelectFlag = true;
		// The host queues the action and empties the gauge right away; a guest sends it for the
		// host to queue.
		if (mView.hostFlag) {
			DataAction action = new DataAction();
			action.kind = kind;
			action.userIdx = unit.idx;
			action.slideX = sx;
			action.slideY = sy;
			actionList.add(action);
			unit.actVal = 0;
			upDateAct(unit, 0);
		} else {
			mView.libUDP.sendAction(kind, sx, sy);
		}
	}

	//********************************************************************
	// タッチ
	//********************************************************************
	private boolean canSlide(PointF first) {
		DataUnit my = mView.unitData[0];
		// Only drags that start inside the 1010-high board area count.
		return first.y < 1010 && first.y > 0
				&& my.actVal >= MyConst.MAX_ACT_VAL
				&& !my.actionSelectFlag
				&& !my.deathFlag
				&& !battleActionFlag
				&& !mAutoFlag;
	}

	void touchMove(PointF first, PointF now) {
		if (!canSlide(first)) {
			mArrowShow = false;
			return;
		}
		// The slide is start minus current, so the move goes opposite to the drag, like pulling
		// back a slingshot. Drags under 50 px show no arrow.
		float sx = first.x - now.x;
		float sy = first.y - now.y;
		float slide = Math.max(Math.abs(sx), Math.abs(sy));
		if (slide < 50) {
			mArrowShow = false;
			return;
		}
		if (slide > MAX_SLIDE) slide = MAX_SLIDE;
		// Scale runs 0..1, and the angle is in degrees from atan2.
		mArrowScale = slide / MAX_SLIDE;
		mArrowAngle = (float) (Math.atan2(sy, sx) * 180 / Math.PI);
		mArrowType = mView.unitData[0].sklUseFlag ? 1 : 0;
		mArrowShow = true;
	}

	void touchUp(PointF first, PointF now) {
		DataUnit my = mView.unitData[0];
		//必殺技（自分のステータス画像をタップ）
		if (my.sklVal >= MyConst.MAX_ACT_VAL && !my.sklUseFlag && !my.deathFlag
				&& mStChrRect.contains(first.x, first.y) && mStChrRect.contains(now.x, now.y)) {
			useSkill(my);
			return;
		}
		//オート切り替え
		if (mAutoBtnRect.contains(first.x, first.y) && mAutoBtnRect.contains(now.x, now.y)
				&& mView.itemBox.state == GameItemBox.STATE_CLOSE) {
			mActivity.playSE(BattleActivity.SE_BTN);
			mAutoFlag = !mAutoFlag;
			mArrowShow = false;
			final View strategy = mActivity.viewStrategy;
			if (strategy != null) {
				final boolean show = mAutoFlag;
				// The strategy view is changed on the UI thread via runOnUiThread.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						strategy.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
					}
				});
			}
			return;
		}
		// Sends only if the last touchMove showed an arrow, that is, passed canSlide and moved at
		// least 50 px.
		if (!mArrowShow) return;
		mArrowShow = false;
		if (!canSlide(first)) return;
		float sx = first.x - now.x;
		float sy = first.y - now.y;
		// Unlike touchMove, each axis is clamped separately here.
		if (sx > MAX_SLIDE) sx = MAX_SLIDE;
		else if (sx < -MAX_SLIDE) sx = -MAX_SLIDE;
		if (sy > MAX_SLIDE) sy = MAX_SLIDE;
		else if (sy < -MAX_SLIDE) sy = -MAX_SLIDE;
		mActivity.playSE(BattleActivity.SE_SELECT);
		sendSlide(my, sx, sy);
	}

	//相手の矢印（相手の画面の向き）
	void setEnemyArrow(float arrow, float arrowSpeed, float type) {
		mEnemyArrowAngle = arrow;
		mEnemyArrowScale = arrowSpeed;
		mEnemyArrowType = type;
		mEnemyArrowShow = true;
	}

	void delEnemyArrow() {
		mEnemyArrowShow = false;
	}

	//送信用の矢印データ
	String getArrorData() {
		if (mArrowShow) {
			// The format is ",1,angle,scale,type," while aiming and ",0," otherwise.
			return ",1," + mArrowAngle + "," + mArrowScale + "," + mArrowType + ",";
		}
		return ",0,";
	}

	//********************************************************************
	// 描画
	//********************************************************************
	void draw(Canvas canvas) {
		boolean host = mView.hostFlag;
		if (mBackImg != null) canvas.drawBitmap(mBackImg, 0, 0, null);
		//壁（ゲストは反対側の壁を描く）
		for (int i = 0; i < 4; i++) {
			// With walls ordered left, top, right, bottom, (i+2)%4 is the opposite wall, which is
			// what a flipped guest screen shows.
			int wall = host ? i : (i + 2) % 4;
			if (mWallImg[wall] != null) {
				Bitmap b = mWallImg[wall];
				RectF r = mWallRect[i];
				canvas.drawBitmap(b, null, r, null);
			}
		}
		mTimeLabel.draw(canvas);
		//オブジェ
		for (DataUnit obj : objData) {
			if (obj.delFlag) continue;
			RectF r = host ? obj.getRealRect() : obj.getGestRealRect();
			Bitmap b = mObjImg[obj.kind];
			if (b != null) canvas.drawBitmap(b, null, r, null);
		}
		//ユニット
		for (DataUnit unit : mView.unitData) {
			// During warp frames 11..29 the unit blinks, hidden on frames where animeChangeFlag is
			// set.
			if (unit.warpCount > 10 && unit.warpCount < WARP_TIME && mView.animeChangeFlag) continue;
			RectF r = host ? unit.getRealRect() : unit.getGestRealRect();
			Bitmap b = unit.sklUseFlag ? unit.ballImg : unit.chrImg[0];
			if (b != null) canvas.drawBitmap(b, null, r, null);
			if (unit.deathFlag) {
				unit.deathLabel.setCenterText("DEAD", r.centerX(), r.centerY());
				unit.deathLabel.draw(canvas);
			}
			if (unit.sklVal >= MyConst.MAX_ACT_VAL && unit.sklOkImg != null) {
				unit.sklOkImg.setPos(r.right - 30, r.top - 20);
				unit.sklOkImg.draw(canvas);
			}
		}
		//矢印
		if (mArrowShow) {
			DataUnit my = mView.unitData[0];
			RectF r = host ? my.getRealRect() : my.getGestRealRect();
			drawArrow(canvas, r, mArrowAngle, mArrowScale, mArrowType);
		}
		if (mEnemyArrowShow) {
			DataUnit enemy = mView.unitData[1];
			RectF r = host ? enemy.getRealRect() : enemy.getGestRealRect();
			// Rotated by 180 degrees because the opponent's angle was measured on a flipped
			// screen.
			drawArrow(canvas, r, mEnemyArrowAngle + 180, mEnemyArrowScale, (int) mEnemyArrowType);
		}
		mView.drawGameOverBack(canvas);
		drawStatus(canvas);
	}

	private void drawArrow(Canvas canvas, RectF r, float angle, float scale, int type) {
		if (mArrowImg == null) return;
		// Length runs from 60 to 200, for example scale 0.5 gives 130. Skill arrows (type 1) draw
		// fully opaque, and others at alpha 200.
		float len = 60 + 140 * scale;
		canvas.save();
		canvas.rotate(angle, r.centerX(), r.centerY());
		mArrowPaint.setAlpha(200);
		mArrowPaint.setColorFilter(null);
		RectF dst = new RectF(r.centerX(), r.centerY() - 25, r.centerX() + len, r.centerY() + 25);
		if (type == 1) mArrowPaint.setAlpha(255);
		canvas.drawBitmap(mArrowImg, null, dst, mArrowPaint);
		canvas.restore();
	}

	private void drawStatus(Canvas canvas) {
		for (DataUnit unit : mView.unitData) {
			unit.hpBar.draw(unit.hpPercent, canvas);
			unit.actBar.draw(unit.actPercent, canvas);
			unit.sklBar.draw(unit.sklPercent, canvas);
			if (unit.statusBar != null) {
				for (int j = 0; j < 3; j++) {
					unit.statusBar[j].draw(100, canvas);
					if (unit.ouenBar[j] != null) unit.ouenBar[j].draw(100, canvas);
					if (unit.itemBar[j] != null) unit.itemBar[j].draw(100, canvas);
				}
			}
			if (unit.hpLabel.text != null) unit.hpLabel.draw(canvas);
			if (unit.nameLabel.text != null) unit.nameLabel.draw(canvas);
			if (unit.actLable.text != null) unit.actLable.draw(canvas);
			if (unit.sklLabel.text != null) unit.sklLabel.draw(canvas);
			if (unit.atkLabel.text != null) unit.atkLabel.draw(canvas);
			if (unit.defLabel.text != null) unit.defLabel.draw(canvas);
			if (unit.dexLabel.text != null) unit.dexLabel.draw(canvas);
			// A full skill gauge makes the status picture alternate between the ball image and the
			// character image.
			if (unit.sklVal >= MyConst.MAX_ACT_VAL && mView.animeChangeFlag) {
				if (unit.stBallImg != null) unit.stBallImg.draw(canvas);
			} else if (unit.stChrImg != null) {
				unit.stChrImg.draw(canvas);
			}
		}
		//オートボタン
		mBtnPaint.setColor(mAutoFlag ? Color.rgb(230, 120, 20) : Color.rgb(40, 90, 160));
		canvas.drawRoundRect(mAutoBtnRect, 12, 12, mBtnPaint);
		mAutoLabel.draw(canvas);
	}

	//解放
	void release() {
		// Recycled bitmaps are nulled so a second release or a draw skips them.
		if (mBackImg != null) mBackImg.recycle();
		mBackImg = null;
		mView.arrImgRelease(mWallImg);
		mView.arrImgRelease(mObjImg);
		if (mArrowImg != null) mArrowImg.recycle();
		mArrowImg = null;
	}
}
