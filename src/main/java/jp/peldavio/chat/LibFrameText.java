/*
 * Draws outlined text on a Canvas: a black 3-pixel stroke pass, then a white bold fill at the same
 * spot, so the text reads on any background. The set methods store the text and turn a center or
 * edge anchor into the left-baseline origin that Canvas.drawText expects, and draw(Canvas) uses
 * that stored origin later.
 */
package jp.peldavio.chat;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibFrameText {

	String			text;

	Paint			paint		= new Paint(Paint.ANTI_ALIAS_FLAG);

	Paint			paintStroke	= new Paint(Paint.ANTI_ALIAS_FLAG);

	private float	mX;
	private float	mY;

	public LibFrameText(int fontSize)
	{
		paint.setColor(Color.rgb(255, 255, 255));

		float textSize = fontSize;
		paint.setTextSize(textSize);

		paint.setTypeface(Typeface.DEFAULT_BOLD);

		paintStroke.setColor(Color.rgb(0, 0, 0));
		paintStroke.setTextSize(textSize);
		paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
		paintStroke.setStrokeWidth(3);
		paintStroke.setStyle(Paint.Style.STROKE);

	}

	/** 指定座標(ベースライン)で文字を設定 */
	public void setText(String arg_text, float arg_x, float arg_y) {
		text = arg_text;
		mX = arg_x;
		mY = arg_y;
	}

	/** 中心基準で文字を設定 */
	public void setCenterText(String arg_text, float arg_x, float arg_y) {
		text = arg_text;
		// Shifts left by half the measured width, so text 80 wide centered at x 100 starts at 60.
		mX = arg_x - (paint.measureText(arg_text) / 2);
		// Ascent is negative and descent positive, so subtracting half their sum lowers the
		// baseline until the glyphs' middle sits on arg_y: ascent -30 and descent 8 move it down
		// by 11.
		mY = arg_y - ((paint.descent() + paint.ascent()) / 2);
	}

	/** 左中心基準で文字を設定 */
	public void setLeftCenterText(String arg_text, float arg_x, float arg_y) {
		text = arg_text;
		mX = arg_x;
		mY = arg_y - ((paint.descent() + paint.ascent()) / 2);
	}

	/** 右中心基準で文字を設定 */
	public void setRightCenterText(String arg_text, float arg_x, float arg_y) {
		text = arg_text;
		// Shifts left by the full width so the text ends at arg_x.
		mX = arg_x - (paint.measureText(arg_text));
		mY = arg_y - ((paint.descent() + paint.ascent()) / 2);
	}

	/**
	 * Needs a set call first, since text starts null; the stroke is drawn first so the fill covers
	 * its inner half.
	 */
	public void draw(Canvas canvas)
	{
		canvas.drawText(text, mX, mY, paintStroke);
		canvas.drawText(text, mX, mY, paint);
	}

	/**
	 * Draws at the given left-baseline point and leaves the stored text and position alone.
	 */
	public void draw(String arg_text, float arg_x, float arg_y, Canvas c)
	{
		c.drawText(arg_text, arg_x, arg_y, paintStroke);
		c.drawText(arg_text, arg_x, arg_y, paint);
	}

	/** 文字の中心を指定して表示 */
	public void drawCenter(String arg_text, float arg_x, float arg_y, Canvas c)
	{
		// Same centering as setCenterText, applied to this call only.
		arg_x = arg_x - (paint.measureText(arg_text) / 2);
		arg_y = arg_y - ((paint.descent() + paint.ascent()) / 2);

		c.drawText(arg_text, arg_x, arg_y, paintStroke);
		c.drawText(arg_text, arg_x, arg_y, paint);
	}
}
