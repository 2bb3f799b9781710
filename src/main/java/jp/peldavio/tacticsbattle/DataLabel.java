/*
 * Draws a text string at a stored position, with an optional stroke drawn under the fill. The
 * setters place the text by its vertical centre, or by both centres, using the current paint's
 * metrics.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Canvas;
import android.graphics.Paint;

public class DataLabel {
	String text;
	Paint paint;
	Paint paintStroke;
	private float x;
	private float y;

	void drawCanvas(Canvas canvas) {
		// The stroke is drawn first so that the fill sits on top of it.
		if (paintStroke != null) canvas.drawText(text, x, y, paintStroke);
		canvas.drawText(text, x, y, paint);
	}
	void drawCanvas(float px, float py, Canvas canvas) {
		float mx = x + px;
		float my = y + py;
		if (paintStroke != null) canvas.drawText(text, mx, my, paintStroke);
		canvas.drawText(text, mx, my, paint);
	}

	void setTextVerticalY(String text, float x, float y) {
		this.text = text;
		this.x = x;
		// Ascent is negative and descent positive, so subtracting their average centres the text
		// vertically on y. For ascent -28 and descent 8, the baseline moves down 10.
		this.y = y - (paint.descent() + paint.ascent()) / 2;
	}
	void setTextCenter(String text, float x, float y) {
		this.text = text;
		// Shifting left by half the measured width centres the text horizontally on x.
		this.x = x - paint.measureText(text) / 2;
		this.y = y - (paint.descent() + paint.ascent()) / 2;
	}
	float getTextWidth() {
		return paint.measureText(text);
	}
}
