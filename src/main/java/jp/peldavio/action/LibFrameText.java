/*
 * Draws bold white text with a black outline on an Android Canvas. The setters store a string and
 * a starting point, adjusted so the text is centered, left-aligned or right-aligned on the given
 * point, for draw(Canvas) to paint. The other draw methods take the string and position on each
 * call.
 */
package jp.peldavio.action;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibFrameText  {

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * This paint has the same size and typeface as the fill paint but uses STROKE style with width
	 * 3, so it traces only the glyph edges.
	 */
	Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	String text;
	private float mX;
	private float mY;

	public LibFrameText(int mSize) {

		//塗りつぶし部分
		paint.setColor(Color.rgb(255,255,255));
		paint.setTextSize(mSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		//縁取り部分
		paintStroke.setColor(Color.rgb(0,0,0));
		paintStroke.setTextSize(mSize);
		paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
		paintStroke.setStrokeWidth(3);
		paintStroke.setStyle(Paint.Style.STROKE);

	}
	//表示テキストセット
	public void setText(String str, float x, float y) {
		text = str;
		mX = x;
		mY = y;
	}
	//センタリングテキストセット
	public void setCenterText(String str, float x, float y) {
		text = str;
		// For example, a string 100 px wide centered at x=200 starts at 150.
		mX = x - paint.measureText(text) / 2;
		// ascent is negative, so with ascent -30 and descent 8 the baseline moves down 11, which
		// centers the glyphs vertically on y.
		mY = y - (paint.descent() + paint.ascent()) / 2;
	}
	//左センタリングテキストセット
	public void setLeftCenterText(String str, float x, float y) {
		text = str;
		mX = x;
		mY = y - (paint.descent() + paint.ascent()) / 2;
	}
	//右センタリングテキストセット
	public void setRightCenterText(String str, float x, float y) {
		text = str;
		mX = x - paint.measureText(text);
		mY = y - (paint.descent() + paint.ascent()) / 2;
	}
	//テキスト描画
	public void draw(Canvas canvas) {
		// The outline is painted first so that the fill drawn next covers the inner half of the
		// stroke.
		canvas.drawText(text, mX, mY, paintStroke);
		canvas.drawText(text, mX, mY, paint);
	}
	//テキスト変更
	public void draw(String str, float x, float y, Canvas canvas) {

		canvas.drawText(str, x, y, paintStroke);
		canvas.drawText(str, x, y, paint);

	}
	//センタリングテキスト変更
	public void drawCenter(String str, float x, float y, Canvas canvas) {
		float mx = x - paint.measureText(str) / 2;
		float my = y - (paint.descent() + paint.ascent()) / 2;
		canvas.drawText(str, mx, my, paintStroke);
		canvas.drawText(str, mx, my, paint);
	}

}
