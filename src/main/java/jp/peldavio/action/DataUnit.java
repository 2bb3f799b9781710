/*
 * Holds the state of one battle unit, which is drawn either as a character or as a block. drawUnit
 * picks a sprite row from direction and steps the attack and death animation counters as it draws.
 * drawBlock draws block frames plus the rotating fire pieces that upDateFire2 lays out, and the
 * rect getters give boxes for collision checks. getUnitMoveRect and getBlockRect share one RectF,
 * so use each result before calling the other; getDamageRect returns a new one.
 */
package jp.peldavio.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

public class DataUnit {
	int userId, kind, objHitCount;
	PointF pos = new PointF();
	boolean initFlag;
	String localIp, globalIp, useIp;
	int port;

	float moveSpd;
	int direction, 	hp, maxHp, def, dex, actPercent, hpPercent, animeNum, maxAnimeNum;
	PointF movePos = new PointF();
	PointF movePower = new PointF();
	boolean landingFlag;
	float jumpPower, maxJumpPower;
	int jumpCount, maxJumpCount;
	int moveSpdCount;
	boolean sklSpdUp;
	boolean moveSpdUp, moveSpdDown;
	boolean dark, dark2;
	int darkCount;
	boolean poison, poison2;
	int poisonCount;
	int doPoisonCount;
	boolean rat, rat2;
	int ratCount;
	boolean revive, revive2;
	int wallJump, wallJumpCheck;
	boolean deathFlag, delFlag;
	int atkMotionCount, deathMotionCount;
	boolean syncFlag;
	int jumpFlag, dmgFlag, blockFlag, reviveFlag, atkFlag;

	float atkMoveSpd;	// 横に飛ばす攻撃値
	int atkMoveCount;	// 横に飛ばす攻撃の残りフレーム
	int absMoveCount;	// 強制移動の残りフレーム
	float actValPlus;
	PointF absMovePower = new PointF();
	int changeCount;	// 変身中の残りフレーム
	int breakCount;		// 攻撃のけぞり中の動けない残りフレーム
	int blowAwayCount;	// キャタピラー中の残りフレーム
	Paint blowAwayPaint;
	PointF blowAwayPos = new PointF();
	PointF warpPos = new PointF();
	int warpCount, fallHp, sendWarpIdx;
	boolean fallFlag, firstFallFlag;
	int[] ouenKouka = new int[3];
	int[] itemKouka = new int[3];
	Paint radarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	RectF atkRect = new RectF(), atkRect2 = new RectF();
	int atkDelay;

	boolean gameDataFlag;
	String name, job, imgNum, selialId;
	int idx, lv;
	float actVal, sklVal;
	int atk, effKind;
	int sklPercent;
	boolean actSpdUp;
	int sklUseFlag;

	Bitmap[] blockImg;
	Bitmap[][] chrImg;
	LibBar actBar, hpBar;

	int width, height, maxAtkDelay;
	Matrix matrix = new Matrix();
	private RectF mRect = new RectF();
	Paint blockPaint = null;
	boolean disconnectFlag;

//	毒波動インスタンス
	Bitmap fire2Img;
	/**
	 * Offsets of each fire piece from the unit, recomputed from angle by upDateFire2.
	 */
	List<PointF> firePos;
	int angle;

	boolean hpHeal;
	int hpHealCount;

	public void drawUnit(float x, float y, int charaNum, Canvas canvas) {
		float centerX = pos.x - x;
		float centerY = pos.y - y;
		int col = 1;
//		HACK キャラ頭上の体力ゲージなどを表示
		actBar.draw(centerX + 5, centerY - 20, actPercent, canvas);
		hpBar.draw(centerX + 5, centerY - 12, hpPercent, canvas);
		// While jumping, frame 1 is shown unless an attack motion below overrides it.
		if (jumpFlag > 0) {
			charaNum = 1;
		}
		// Directions 0 to 2 use the left-facing row 0 and shift 40 left, 3 to 5 use row 1, and 6
		// and 7 use rows 2 and 3.
		if (direction == 0 || direction == 1 || direction == 2) {
			centerX -= 40;
			centerY -= 36;
			col = 0;
			if (atkMotionCount > 0) {
				// Counts down once per draw and maps what remains to a frame, e.g. count 6 becomes
				// 5 and shows frame 4 - 2 = 2, while count 1 becomes 0 and shows frame 4.
				charaNum = 4 - ((--atkMotionCount) / 2);
			}
		} else if (direction == 3 || direction == 4 || direction == 5) {
			centerY -= 36;
			col = 1;
			if (atkMotionCount > 0) {
				charaNum = 4 - ((--atkMotionCount) / 2);
			}
		} else if (direction == 6) {
			centerX -= 2;
			centerY -= 2;
			col = 2;
		} else if (direction == 7) {
			centerX -= 2;
			centerY -= 2;
			col = 3;
		} else {
			col = 0;
		}
//		瀕死状態
		if (deathFlag) {
			// deathMotionCount drops by one per draw, so the tilt grows from 0 at count 10 to 100
			// degrees at 0, while the offsets below slide the sprite as it tips, e.g. the
			// left-facing x offset runs from 7.3 to 80.3.
			float rotate = 100 - deathMotionCount * 10;	// 倒れる角度
//			左向き
			if (col == 0) {
				centerX += 80.3f - deathMotionCount * 7.3f;
				centerY += 15.4f - deathMotionCount * 1.4f;
			}
//			右向き
			else if (col == 1) {
				centerX -= 44 - deathMotionCount * 4;
				centerY += 57.2 - deathMotionCount * 5.2f;
				rotate = -rotate;
			}
			else {
				col = 0;
			}
			matrix.setTranslate(centerX, centerY);
			// Rotates about (40, 40) of the bitmap after the translation is set.
			matrix.preRotate(rotate, 40, 40);
			if (deathMotionCount > 0) {
				deathMotionCount--;
			}
			canvas.drawBitmap(chrImg[col][0], matrix, null);
		} else {
			canvas.drawBitmap(chrImg[col][charaNum], centerX, centerY, null);
		}
	}

//	レーダーを表示
	public void drawRadar(Canvas canvas) {
		// The minimap sits at (480, 20) at 1/8 scale with pos shifted by 40 first, e.g. pos (160,
		// 80) draws at (505, 35).
		canvas.drawCircle(480 + (pos.x + 40) * 0.125f, 20 + (pos.y + 40) * 0.125f, 8, radarPaint);
	}

	public void upDateFire2() {
		double cos, sin;
		double moveDistance;
		int range = 70;
		int d, size, rangeD;
		d = angle;
		size = firePos.size();
		for (int i = 0; i < size; i++) {
			cos = Math.cos(d * Math.PI / 180);
			// Pieces lie on one ray at radii 70, 140, 210 and so on.
			moveDistance = i * range + range;
			firePos.get(i).set((float)(cos * moveDistance), (float)(Math.sin(d * Math.PI / 180) * moveDistance));
		}
		rangeD = 5;
		d += rangeD;
		// Angle grows 5 degrees per call, can reach 360, and wraps to 0 on the call after that.
		angle = d <= 360 ? d : 0;
	}

//	ブロック（毒波動を含む）を表示
	public void drawBlock(float x, float y, Canvas canvas) {
		float centerX = pos.x - x;
		float centerY = pos.y - y;

		if (kind == 18) {
			Bitmap img = fire2Img;
			// Fire is drawn 10 further in than pos, whereas isFire2Dmg tests from pos itself.
			float ox = centerX + 10;
			float oy = centerY + 10;
			int size = firePos.size();
			for (int i = 0; i < size; i++) {
				canvas.drawBitmap(img, ox + firePos.get(i).x, oy + firePos.get(i).y, null);
			}
		}

		canvas.drawBitmap(blockImg[animeNum], centerX, centerY, blockPaint);
	}

	public void drawUnitBack(float x, float y, Bitmap img, Canvas canvas) {
		canvas.drawBitmap(img, pos.x - 40 - x, pos.y - 40 - y, null);
	}

	public RectF getDamageRect() {
		float left = pos.x + 25;
		float top = pos.y + 10;
		float right = pos.x + width - 25;
		float bottom = pos.y + height - 10;

		return new RectF(left, top, right, bottom);
	}

	public RectF getUnitMoveRect() {
		mRect.left = movePos.x + 20;
		mRect.top = movePos.y + 5;
		mRect.right = movePos.x + width - 20;
		mRect.bottom = movePos.y + height;
		return mRect;
	}

	public RectF getBlockRect() {
		mRect.left = pos.x;
		mRect.top = pos.y;
		mRect.right = pos.x + width;
		mRect.bottom = pos.y + height;
		return mRect;
	}

//	毒波動がユニットに当たっているかチェック
	public boolean isFire2Dmg(DataUnit unit) {
		// Returns on the first 60 by 60 fire box that overlaps the target's damage rect, which is
		// inset 25 horizontally and 10 vertically from its sprite box.
		RectF unitRect = unit.getDamageRect();
		float unitX = pos.x;
		float unitY = pos.y;
		float mx, my, width, height;
		int size = firePos.size();
		for (int i = 0; i < size; i++) {
			mx = unitX + firePos.get(i).x;
			my = unitY + firePos.get(i).y;
			width = 60;
			height = 60;
			if (RectF.intersects(unitRect, new RectF(mx, my, mx + width, my + height))) {
				return true;
			}
		}
		return false;
	}
}
