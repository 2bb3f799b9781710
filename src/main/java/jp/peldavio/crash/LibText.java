package jp.peldavio.crash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Holds one white, bold, anti-aliased text label with a stored baseline position and draws it; the
 * set methods turn an anchor point into that baseline for each alignment.
 */
public class LibText {
	Paint paint;
	private float mX;
	private float mY;
	String text;
	public LibText(int size){
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setTextSize(size);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void setText(String str, float nx, float ny) {
		text = str;
		mX = nx;
		mY = ny;
	}

	/**
	 * Ascent is negative and descent positive, so subtracting their half-sum centres the glyphs
	 * vertically: ascent -30 and descent 8 give -11, putting the baseline at ny + 11; half the
	 * measured width centres it horizontally.
	 */
	public void setCenterText(String str, float nx, float ny) {
		text = str;
		mX = nx - (paint.measureText(text)/2);
		mY = ny - ((paint.descent() + paint.ascent()) / 2);
	}

	public void setLeftCenterText(String str, float nx, float ny) {
		text = str;
		mX = nx;
		mY = ny - ((paint.descent() + paint.ascent()) / 2);
	}

	public void setRightCenterText(String str, float nx, float ny) {
		text = str;
		mX = nx - paint.measureText(text);
		mY = ny - ((paint.descent() + paint.ascent()) / 2);
	}

	public void draw(Canvas canvas) {
		canvas.drawText(text, mX, mY, paint);
	}
	/**
	 * Draws any string at a baseline point without changing the stored label.
	 */
	public void draw(String str,float nx, float ny,Canvas canvas) {
		canvas.drawText(str, nx, ny, paint);
	}
}
