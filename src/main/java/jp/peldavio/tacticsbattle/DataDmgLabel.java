/*
 * Draws a label that starts 27 pixels above its position and closes in by 3 pixels per draw. It
 * settles after nine draws and flags itself for deletion at the sixtieth.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Canvas;

//ダメージ表示
class DataDmgLabel extends DataLabel {
	private int drawCount;
	boolean isDelete;

	void draw(float dx, float dy, Canvas canvas) {
		++drawCount;
		
		float y = dy;
		if (drawCount < 10) {
			y -= 30 - (drawCount * 3);
		}
		super.drawCanvas(dx, y, canvas);

		if (drawCount >= 60) isDelete = true;
	}
}
