/*
 * Keeps a list of running TETDataEff effects that drawCanvas draws each frame, dropping each one
 * once its isDrawEnd is set. The addEff, addEffMove and setEff builders create effects and queue
 * them at a unit, at a point or along a move. Bitmap frame arrays sit in a table indexed by effect
 * id, filled by loadBitmap or loadBitmapCrash. createDataEff attaches frames from that table only
 * when it has been loaded. doRelease frees those bitmaps and drops the table, so later effects are
 * built without frames.
 */
package jp.peldavio.tet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Random;

abstract public class TETEffect extends TETView {


	/**
	 * Effect ids double as indexes into the 120-slot bitmap table built by loadBitmap, so every id
	 * used with createDataEff must stay below 120.
	 */
	protected static final int EFF_SLASH_R = 1;
	protected static final int EFF_SLASH_L = 2;
	protected static final int EFF_SHIELD = 3;
	protected static final int EFF_HEAL = 4;
	protected static final int EFF_CHARGE = 5;

	protected static final int EFF_SKL = 6;
	protected static final int EFF_COOP_ATK = 7;
	protected static final int EFF_COOP_SKL = 8;

	protected static final int EFF_BREATH = 32;
	protected static final int EFF_BEAM_1 = 33;
	protected static final int EFF_BEAM_2 = 34;
	protected static final int EFF_BOMB = 35;
	protected static final int EFF_SYNC_LINE = 36;
	protected static final int EFF_HIT = 37;
	protected static final int EFF_BULLET = 38;


	public static final int EFF_HP_HEAL1 = 101;
	public static final int EFF_HP_HEAL2 = 102;
	public static final int EFF_ACT_HEAL1 = 103;
	public static final int EFF_ACT_HEAL2 = 104;
	public static final int EFF_SP_HEAL1 = 105;
	public static final int EFF_SP_HEAL2 = 106;
	public static final int EFF_THUNDER1 = 107;
	public static final int EFF_THUNDER2 = 108;
	public static final int EFF_REVIVE1 = 109;
	public static final int EFF_REVIVE2= 110;
	public static final int EFF_DARK1 = 111;
	public static final int EFF_DARK2= 112;
	public static final int EFF_POISON1 = 113;
	public static final int EFF_POISON2= 114;
	public static final int EFF_CHANGE= 115;
	public static final int EFF_ST_HEAL= 116;
	public static final int EFF_RAT1 = 117;
	public static final int EFF_RAT2 = 118;

	protected static final int EFF_EXPLOSION = 21;
	protected static final int EFF_STOP = 22;
	protected static final int EFF_DOWN = 23;
	protected static final int EFF_WATER = 24;
	protected static final int EFF_MAGIC = 25;
	protected static final int EFF_LASER_HIT = 26;
	protected static final int EFF_FOG = 27;
	protected static final int EFF_LINE_ATK = 28;
	protected static final int EFF_METEOR = 29;
	protected static final int EFF_FLAME = 30;
	protected static final int EFF_SWORD = 31;

	/**
	 * loadBitmap fills no slot for these three ids; the ball, ring and path builders give them a
	 * Paint instead of frames.
	 */
	static final int EFF_PATH = 82;
	static final int EFF_RING = 81;
	static final int EFF_BALL = 83;



	/**
	 * List order is draw order, so an effect added later is painted over earlier ones in the same
	 * frame.
	 */
	private ArrayList<TETDataEff> drawList;
	/**
	 * One Bitmap[] per effect id; it is null until loaded, after doRelease, and for ids loadBitmap
	 * leaves unset.
	 */
	private ArrayList<Bitmap[]> effectArrBitmapList;


	protected TETEffect(Context context) {
		super(context);
		drawList = new ArrayList<TETDataEff>();
	}

	public void drawCanvas(Canvas canvas) {
		int i;
		// After a removal, i-- keeps the index on the element that shifted down into slot i;
		// without it the following effect would miss this frame.
		for(i=0; i < drawList.size(); i++) {
			TETDataEff eff = drawList.get(i);
			eff.drawCanvas(canvas);
			if(eff.isDrawEnd) {
				drawList.remove(i); i--;
			}
		}
	}
	protected TETDataEff createDataEff(int kindid, int picOffsHalf, int picSize, int drawCount) {
		TETDataEff eff = new TETDataEff(kindid);
		// Passes whatever the slot holds, which is null for ids skipped by loadBitmapCrash or
		// never loaded.
		if(effectArrBitmapList !=null) eff.setBitmap(effectArrBitmapList.get(kindid));
		eff.setSize(picOffsHalf, picSize);
		eff.drawCount = drawCount;
		return eff;
	}
	protected void addEff(TETDataEff eff, TETDataUnit unit) {
		addEff(eff, unit, 0);
	}
	protected void addEff(TETDataEff eff, TETDataUnit unit, int angle) {
		// Unlike the point overloads, this sets the center to baseSizeHalf on both axes and stores
		// the unit in target.
		eff.setPosCenter(unit.baseSizeHalf, unit.baseSizeHalf);
		eff.target = unit;
		eff.angle = angle;
		drawList.add(eff);
	}
	protected void addEff(TETDataEff eff, float x, float y) {
		addEff(eff, x, y, 0);
	}
	protected void addEff(TETDataEff eff, float x, float y, int angle) {
		eff.setPosCenter(x, y);
		eff.angle = angle;
		drawList.add(eff);
	}
	protected void addEffMove(TETDataEff eff, int frame, float srcX, float srcY, float dstX, float dstY) {
		addEffMove(eff, frame, srcX, srcY, dstX, dstY, 0); 
	}
	protected void addEffMove(TETDataEff eff, int frame, float srcX, float srcY, float dstX, float dstY, int angle) {
		// The start position is set before setMove as well as passed to it.
		eff.setPosCenter(srcX, srcY);
		eff.setMove(frame, srcX, srcY, dstX, dstY);
		eff.angle = angle;
		drawList.add(eff);
	}

	protected void setEffBallShrink(float dstX, float dstY, int startR, int endR, int size, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		Random rnd = new Random();

		// Random.nextInt needs a positive bound, so width is clamped to 1; then every r equals
		// startR. For example, startR 100 and endR 300 give r from 100 to 299.
		int width = endR - startR;
		if(width < 1) width = 1;
		int i, r, angle;
		double radian;

		// All 50 balls share one Paint, so they all have the same color.
		for(i=0; i < 50; i++) {
			r = rnd.nextInt(width) + startR;
			angle = rnd.nextInt(360);

			// Converts degrees to radians for Math.cos and Math.sin.
			radian = Math.PI * angle / 180;

			// balls start on a random circle and move toward the center
			float srcX = (float)(dstX + r * Math.cos(radian));
			float srcY = (float)(dstY + r * Math.sin(radian));

			TETDataEff eff = new TETDataEff(EFF_BALL);
			eff.paintDefault = paint;
			eff.ballRadius = size;
			// The frame count grows with distance: r 200 gives (int)14.0 = 14 frames, and any r
			// below 15 truncates to 0.
			addEffMove(eff, (int)(r * 0.07f), srcX, srcY, dstX, dstY);
		}
	}

	protected void setEffBallScatter(float srcX, float srcY, int startR, int endR, int size, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		Random rnd = new Random();

		int width = endR - startR;
		if(width < 1) width = 1;
		int i, r, angle;
		double radian;

		for(i=0; i < 50; i++) {
			r = rnd.nextInt(width) + startR;
			angle = rnd.nextInt(360);

			radian = Math.PI * angle / 180;

			float dstX = (float)(srcX + r * Math.cos(radian));
			float dstY = (float)(srcY + r * Math.sin(radian));

			TETDataEff eff = new TETDataEff(EFF_BALL);
			eff.paintDefault = paint;
			eff.ballRadius = size;
			// Integer division staggers the starts in groups of three, 0,0,0,1,1,1 and so on, up
			// to 16 for the last ball (i = 49).
			eff.setDrawStartDelay(i / 3);
			addEffMove(eff, (int)(r * 0.07f), srcX, srcY, dstX, dstY);
		}
	}

	protected void setEffDoubleRing(float srcX, float srcY, float startR, float endR, int color) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(16);
		paint.setAlpha(20);
		TETDataEff eff = new TETDataEff(EFF_RING);
		// 11 matches the frame count given to setAlphaChange and setMove, so the fade and the move
		// span the same frames.
		eff.drawCount = 11;
		eff.ringRadius = 10;
		eff.paintDefault = paint;
		eff.setAlphaChange(11, 20, 20);
		eff.setMove(11, startR, endR);
		addEff(eff, srcX, srcY);
	}

	protected void setEffectPath(int drawCount, ArrayList<PointF> pointArr, int strokeWidth, int color) {
		setEffectPath(drawCount, pointArr, strokeWidth, color, 0);
	}
	protected void setEffectPath(int drawCount, ArrayList<PointF> pointArr, int strokeWidth, int color, int delay) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		TETDataEff eff = new TETDataEff(EFF_PATH);
		eff.path = new Path();
		eff.pathPointArr = pointArr;
		eff.paintDefault = paint;
		// The point list is stored by reference, so the caller's later edits to pointArr reach
		// this effect.
		eff.pathPointChangeInterval = 3;
		eff.drawCount = drawCount;
		// The step is -(240 / drawCount) with integer division. drawCount 10 gives -24, and ten
		// such steps take 255 down to 15. drawCount 0 throws ArithmeticException, and any
		// drawCount above 240 gives a step of 0.
		eff.setAlphaChange(drawCount, 255, - (240 / drawCount));
		eff.setDrawStartDelay(delay);

		// Added directly with no setPosCenter, because the geometry comes from pointArr.
		drawList.add(eff);
	}


	public void loadBitmapCrash() {
		loadBitmap(1);
	}
	public void loadBitmap() {
		loadBitmap(0);
	}

	private void loadBitmap(int crashFlag) {
		// Capacity alone creates no elements, and set on an empty ArrayList throws
		// IndexOutOfBoundsException, so all 120 slots are pre-filled with null.
		ArrayList<Bitmap[]> list = new ArrayList<Bitmap[]>(120);
		int i;
		for(i = 0; i < 120; i++) {
			list.add(null);
		}
		// A nonzero crashFlag skips these four ids, leaving their slots null.
		if(crashFlag == 0) {
			list.set(TETEffect.EFF_COOP_ATK, loadArrBitmap("attack_eff", 12));
			list.set(TETEffect.EFF_COOP_SKL, loadArrBitmap("skill_eff_player", 1));
			list.set(EFF_LINE_ATK, loadArrBitmap("laser_eff", 8));
			list.set(EFF_SYNC_LINE, loadArrBitmap("line_eff", 5));
		}
		list.set(EFF_SLASH_R, loadArrBitmap("atk_effect", 1));
		list.set(EFF_SLASH_L, loadArrBitmapHorizontal("atk_effect", 1));
		list.set(EFF_SHIELD, loadArrBitmap("defense_coop_eff", 8));
		list.set(EFF_HEAL, loadArrBitmap("heal_coop_eff", 8));
		list.set(EFF_CHARGE, loadArrBitmap("charge_coop_eff", 8));

		list.set(EFF_EXPLOSION, loadArrBitmap("eff_explosion", 7));
		list.set(EFF_STOP, loadArrBitmap("eff_stop", 8));
		list.set(EFF_DOWN, loadArrBitmap("eff_def_down", 10));
		list.set(EFF_WATER, loadArrBitmap("eff_water", 8));
		list.set(EFF_MAGIC, loadArrBitmap("magic_fire_eff", 8));
		list.set(EFF_LASER_HIT, loadArrBitmap("beamhit", 9));
		list.set(EFF_FOG, loadArrBitmap("fog", 1));
		list.set(EFF_SKL, loadArrBitmap("atk1", 1));
		list.set(EFF_METEOR, loadArrBitmap("fireball_eff", 8));
		list.set(EFF_FLAME, loadArrBitmap("obj7_", 3));
		list.set(EFF_SWORD, loadArrBitmap("atk_sword", 1));

		list.set(EFF_BREATH, loadArrBitmap("eff_bless", 30));
		list.set(EFF_BEAM_1, loadArrBitmap("beam1", 1));
		list.set(EFF_BEAM_2, loadArrBitmap("beam2", 1));
		list.set(EFF_BOMB, loadArrBitmap("bomb", 1));
		list.set(EFF_HIT, loadArrBitmap("hit_eff", 7));
		list.set(EFF_BULLET, loadArrBitmap("crb_bullet", 1));

		list.set(EFF_HP_HEAL1, loadArrBitmap("item_eff1_", 8));
		list.set(EFF_HP_HEAL2, loadArrBitmap("item_eff2_", 8));
		list.set(EFF_ACT_HEAL1, loadArrBitmap("item_eff3_", 8));
		list.set(EFF_ACT_HEAL2, loadArrBitmap("item_eff4_", 8));
		list.set(EFF_SP_HEAL1, loadArrBitmap("item_eff5_", 8));
		list.set(EFF_SP_HEAL2, loadArrBitmap("item_eff6_", 8));
		list.set(EFF_THUNDER1, loadArrBitmap("item_eff7_", 8));
		list.set(EFF_THUNDER2, loadArrBitmap("item_eff8_", 8));
		list.set(EFF_REVIVE1, loadArrBitmap("item_eff9_", 8));
		list.set(EFF_REVIVE2, loadArrBitmap("item_eff10_", 8));
		list.set(EFF_DARK1, loadArrBitmap("item_eff11_", 8));
		list.set(EFF_DARK2, loadArrBitmap("item_eff12_", 8));
		list.set(EFF_POISON1, loadArrBitmap("item_eff13_", 8));
		list.set(EFF_POISON2, loadArrBitmap("item_eff14_", 8));
		list.set(EFF_CHANGE, loadArrBitmap("item_eff15_", 8));
		list.set(EFF_ST_HEAL, loadArrBitmap("item_eff16_", 8));
		list.set(EFF_RAT1, loadArrBitmap("item_eff17_", 8));
		list.set(EFF_RAT2, loadArrBitmap("item_eff18_", 8));


		// The field is assigned only after the whole table is built.
		this.effectArrBitmapList = list;
	}
	public Bitmap[] bmpArrGetBomb() { return effBmpArrGet(EFF_BOMB); }
	public Bitmap[] bmpArrGetSword() { return effBmpArrGet(EFF_SWORD); }
	public Bitmap[] bmpArrGetBullet() { return effBmpArrGet(EFF_BULLET); }

	/**
	 * Returns null both when nothing is loaded and when the id's slot was never filled.
	 */
	private Bitmap[] effBmpArrGet(int eff) {
		if(effectArrBitmapList == null) return null;
		return effectArrBitmapList.get(eff);
	}


	@Override
	public void doRelease() {
		super.doRelease();
		if(effectArrBitmapList != null) {
			// Every slot is passed on, null slots included.
			for(Bitmap[] bmpArr : effectArrBitmapList) {
				doRelease(bmpArr);
			}
			// With the table gone, createDataEff adds no bitmaps and the bmpArrGet methods return
			// null.
			effectArrBitmapList = null;
		}
	}

}
