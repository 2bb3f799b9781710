/*
 * Draws bold white text with a black outline by stroking each string before filling it at the same
 * point. The set methods store the string and turn an anchor point into the top-left baseline
 * position that draw later uses.
 */
package jp.peldavio.crash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibFrameText {
	Paint paint;
	Paint paintStroke;
	String text;
	private float mX, mY;

	public LibFrameText(int textSize) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor( Color.rgb(255, 255, 255) );
		paint.setTextSize( textSize );
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke.setColor( Color.rgb(0, 0, 0) );
		paintStroke.setTextSize( textSize );
		paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
		// A 3 px stroke straddles the glyph edge, leaving about 1.5 px of black outside the white
		// fill.
		paintStroke.setStrokeWidth(3f);
		paintStroke.setStyle(Paint.Style.STROKE);
	}

	public void setText(String text, float x, float y) {
		this.text = text;
		this.mX = x;
		this.mY = y;

	}

	public void setCenterText(String text, float x, float y) {
		this.text = text;
		this.mX = x-paint.measureText(text)/2;
		// Ascent is negative, so this moves the baseline down to centre the glyphs on y; with
		// ascent -22 and descent 6 the baseline is at y + 8.
		this.mY = y-(paint.descent() + paint.ascent()) / 2;
	}

	public void setLeftCenterText(String text, float x, float y) {
		this.text = text;
		this.mX = x;
		this.mY = y-(paint.descent() + paint.ascent()) / 2;
	}

	public void setRightCenterText(String text, float x, float y) {
		this.text = text;
		// Subtracts the full text width so the text ends at x.
		this.mX = x-paint.measureText(text);
		this.mY = y-(paint.descent() + paint.ascent()) / 2;
	}

	public void draw(Canvas canvas) {
		// Stroke first, fill second, so the fill covers the inner half of the outline.
		canvas.drawText(text, mX, mY, paintStroke);
		canvas.drawText(text, mX, mY, paint);
	}

	public void draw(String text, float x, float y, Canvas canvas) {
		canvas.drawText(text, x, y, paintStroke);
		canvas.drawText(text, x, y, paint);
	}
}
