/*
 * Draws a rounded-rectangle button with a vertical gradient fill and a two-tone outline, switching
 * to a darker gradient while pressed. touchMove shows the pressed look only while both the start
 * and current points are inside, and touchUp clears it and returns true when both the press and
 * release points are inside.
 */
package jp.peldavio.crash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

public class LibButton {
	private RectF mButtonRect;

	float round = 20f;

	/**
	 * Three gradient stops running from top to bottom; pushColors are the pressed-state stops.
	 */
	int[] colors ={0xff113867, 0xff144170, 0xff092031};
	int[] pushColors = {0xff091829, 0xff032050, 0xff041324};
	private Paint mButtonGradation;
	private Paint mPushButtonGradation;

	Paint buttonStroke;
	Paint buttonStroke2;

	private boolean mPushColorFlag;


	public LibButton(RectF rect)
	{
		mButtonGradation = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPushButtonGradation = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.buttonStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		buttonStroke2= new Paint(Paint.ANTI_ALIAS_FLAG);

		setRect(rect);

		buttonStroke.setStrokeWidth(8f);
		buttonStroke.setColor(Color.rgb(255, 255, 255));
		buttonStroke.setStyle(Paint.Style.STROKE);

		// The wider grey stroke is drawn before the white one, so about 1.5 px of grey shows on
		// each side of the white rim.
		buttonStroke2.setStrokeWidth(11f);
		buttonStroke2.setColor(Color.rgb(100, 100, 100));
		buttonStroke2.setStyle(Paint.Style.STROKE);

	}


	public void draw(Canvas canvas)
	{
		if( mPushColorFlag ) {

			canvas.drawRoundRect(this.mButtonRect, round,  round, mPushButtonGradation);
		}else {
			canvas.drawRoundRect(this.mButtonRect, round,  round, mButtonGradation);
		}

		// Draw order matters: fill, then grey stroke, then white stroke on top.
		canvas.drawRoundRect(this.mButtonRect, round, round, buttonStroke2);
		canvas.drawRoundRect(this.mButtonRect, round, round, buttonStroke);
	}


	public void touchMove(PointF first, PointF now) {
		if( this.mButtonRect.contains(first.x, first.y) == true && this.mButtonRect.contains(now.x, now.y) == true) {
			mPushColorFlag = true;
		}else {
			mPushColorFlag = false;
		}
	}

	public boolean touchUp(PointF first, PointF now) {

		mPushColorFlag = false;

		if( this.mButtonRect.contains(first.x, first.y) && this.mButtonRect.contains(now.x, now.y)) {

		    return true;
		}

		return false;
	}

	public void setRect(RectF rect) {
		this.mButtonRect = rect;

		// The gradients are fixed to the rect's coordinates at this call, so moving the button
		// needs setRect; editing the RectF fields alone would leave the gradient behind.
		mButtonGradation.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom , colors, null, Shader.TileMode.CLAMP));
		mPushButtonGradation.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom , pushColors, null, Shader.TileMode.CLAMP));
	}

}
