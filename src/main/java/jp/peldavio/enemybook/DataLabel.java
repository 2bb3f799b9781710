/*
 * Draws a text string twice, stroke paint first and fill on top, to give outlined text. The
 * setText methods compute its baseline from the fill paint.
 */
package jp.peldavio.enemybook;

import android.graphics.Canvas;
import android.graphics.Paint;

public class DataLabel {
	Paint paint;
	Paint paintStroke;
	private String text;
	private float x;
	private float y;

	public void draw(Canvas canvas) {
		canvas.drawText(text, x, y, paintStroke);
		canvas.drawText(text, x, y, paint);
	}

	public void draw(float offsetX, float offsetY, Canvas canvas) {
		canvas.drawText(text, x+offsetX, y+offsetY, paintStroke);
		canvas.drawText(text, x+offsetX, y+offsetY, paint);
	}

	public void draw(float offsetX, float offsetY, Canvas canvas, Paint pt, Paint ps) {
		canvas.drawText(text, x+offsetX, y+offsetY, ps);
		canvas.drawText(text, x+offsetX, y+offsetY, pt);
	}

	public void setTextVerticalCenter(String str, float x, float centerY) {
		text = str;
		this.x = x;
		// ascent is negative, so with ascent -30 and descent 8 the baseline lands 11 below
		// centerY, centering the glyph box on it.
		y = centerY - (paint.descent() + paint.ascent()) / 2;

	}

	public void setTextCenter(String str, float centerX, float centerY) {
		text = str;
		x = centerX - paint.measureText(text) / 2;
		y = centerY - (paint.descent() + paint.ascent()) / 2;
	}
}
