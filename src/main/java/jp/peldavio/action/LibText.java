/*
 * Draws bold white text without an outline on an Android Canvas. The setters store a string and
 * position for draw(Canvas); the other draw method takes them on each call.
 */
package jp.peldavio.action;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibText  {

		Paint paint;
		String text;
		private float mX;
		private float mY;

		public LibText(int mSize) {

			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.rgb(255,255,255));
			paint.setTextSize(mSize);
			paint.setTypeface(Typeface.DEFAULT_BOLD);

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
			mX = x - paint.measureText(text) / 2;
			// ascent is negative, so subtracting half of descent plus ascent lowers the baseline
			// to center the glyphs on y; with ascent -30 and descent 8, this adds 11 to y.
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
			// measureText returns the full advance width, so the text ends exactly at the given x.
			mX = x - paint.measureText(text);
			mY = y - (paint.descent() + paint.ascent()) / 2;
		}
		public void draw(Canvas canvas) {
			canvas.drawText(text, mX, mY, paint);
		}
		public void draw(String str, float x, float y, Canvas canvas) {
			canvas.drawText(str, x, y, paint);
		}
	}
