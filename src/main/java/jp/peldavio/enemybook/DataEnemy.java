/*
 * Draws one enemy card on a horizontally scrolling canvas and tests touches against its picture.
 * The frame, picture, labels and hit box are all placed relative to basePos shifted by offsetX,
 * and the labels, paints and dst must be assigned before draw runs.
 */
package jp.peldavio.enemybook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

public class DataEnemy {
	List<Bitmap> enemyImgList;
	String enemyImgUrl;
	PointF basePos;
	DataLabel enemyNumLabel;
	DataLabel newBossLabel;
	DataLabel nameLabel;
	DataLabel killLabel;

	DataLabel killDifficultyLabel;
	DataLabel unknownLabel;

	int battleNum;
	int kill;

	int killDifficulty;

	int mitaFlag;
	int enemyNum;
	String name;
	String detail;
	List<Integer> attackNumList;
	List<Integer> statusList;
	Paint paintRect;
	Paint paintStroke2;
	Paint paint2;
	Paint paintShadow;
	RectF dst;
	Rect src;
	boolean shadowFlag;
	boolean unknownFlag;

	boolean maxDifficultyKillFlag;
	int maxDifficulty;

	public void draw(float offsetX, Canvas canvas) {
		float x = offsetX + basePos.x;
		float y = basePos.y;
		RectF frame = new RectF(x, y, x + 170, y + 260);
		canvas.drawRect(frame, paintRect);
		if (unknownFlag) {
			unknownLabel.draw(x, y, canvas);
		} else if (enemyImgList != null) {
			// The fifth bitmap of the list is the one shown, so the list needs at least five
			// entries. dst keeps its size and is only moved to 20,30 inside the frame.
			Bitmap enemyImg = enemyImgList.get(4);
			dst.offsetTo(x + 20, y + 30);
			if (shadowFlag) {
				canvas.drawBitmap(enemyImg, src, dst, paintShadow);
			} else {
				canvas.drawBitmap(enemyImg, src, dst, null);
				// mark enemies not yet seen
				if (mitaFlag == 0) {
					newBossLabel.draw(x, y, canvas);
				}
			}
		}

		enemyNumLabel.draw(x, y, canvas);
		nameLabel.draw(x, y, canvas);

		// ============================ kill ============================

		if (kill >= 100) {
			// Kills of 100 or more switch the label to the alternate fill and stroke paints.
			killLabel.draw(x, y, canvas, paint2, paintStroke2);
		} else {
			killLabel.draw(x, y, canvas);
		}

		if (maxDifficultyKillFlag) {
			killDifficultyLabel.draw(x, y, canvas, paint2, paintStroke2);
		} else {
			killDifficultyLabel.draw(x, y, canvas);
		}
	}

	public boolean isTouchImg(PointF pt1, PointF pt2, float offsetX) {
		float x = 20 + basePos.x + offsetX;
		float y = 30 + basePos.y;
		// Both touch points must fall inside a 130 by 130 square at the picture offset. With
		// basePos (10, 50) and offsetX -200, that square spans x -170 to -40 and y 80 to 210.
		RectF rect = new RectF(x, y, x + 130, y + 130);
		return rect.contains(pt1.x, pt1.y) && rect.contains(pt2.x, pt2.y);
	}

	public DataEnemy() {

	}
}
