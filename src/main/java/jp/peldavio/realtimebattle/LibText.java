/*
 * Holds one white bold text string and its pixel anchor for drawing on a canvas. The setter
 * methods multiply layout coordinates by the view's scale, then shift the anchor using the paint's
 * measured width and font metrics for left, centred or right alignment. draw(Canvas) then paints
 * the stored text at that anchor.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

//====================================================
// 文字列
//====================================================
public class LibText {
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	String text;
	// 座標
	private float mX;
	private float mY;
	// 画面比
	private float mScaleX;
	private float mScaleY;
	
	public LibText(int fontSize, BattleView view) {
		mScaleX = view.scaleX;
		mScaleY = view.scaleY;
		
		paint.setColor(Color.rgb(255, 255, 255));
		// The font is sized with scaleSmall rather than the separate x and y scales.
		paint.setTextSize(fontSize * view.scaleSmall);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	// 文字設定（座標は左端・ベースライン基準）
	public void setText(String str, float x, float y) {
		text = str;
		
		// 座標
		mX = x * mScaleX;
		mY = y * mScaleY;
	}
	
	// 中央表示
	public void setCenterText(String str, float x, float y) {
		text = str;
		
		// 中央表示用
		float textHalfWidth = paint.measureText(str)/2.0f;
		// Ascent is negative and descent is positive, so half their sum is the glyph box's centre
		// relative to the baseline. With ascent -30 and descent 8 it is -11, so the baseline moves
		// 11 px down and the text centres on y.
		float textCenter = (paint.descent() + paint.ascent())/2.0f;
		
		// 座標
		mX = x * mScaleX - (textHalfWidth);
		mY = y * mScaleY - (textCenter);
	}
	
	// 左センター
	public void setLeftCenterText(String str, float x, float y) {
		text = str;
		
		// 中央表示用
		float textCenter = (paint.descent() + paint.ascent())/2.0f;
		
		// 座標
		mX = x * mScaleX;
		mY = y * mScaleY - (textCenter);
	}
	
	// 右センター
	public void setRightCenterText(String str, float x, float y) {
		text = str;
		
		// 中央表示用
		float textWidth = paint.measureText(str);
		float textCenter = (paint.descent() + paint.ascent())/2.0f;
		
		// 座標
		mX = x * mScaleX - textWidth;
		mY = y * mScaleY - (textCenter);
	}
	
	//==================================================
	// 描画
	//==================================================
	public void draw(Canvas canvas) {
		canvas.drawText(text, mX, mY, paint);
	}
	
	public void draw(String str, float dx, float dy, Canvas canvas) {
		// The text is drawn left-aligned on its baseline, and the stored text and anchor are left
		// unchanged.
		canvas.drawText(str, dx * mScaleX, dy * mScaleY, paint);
	}
	
}
