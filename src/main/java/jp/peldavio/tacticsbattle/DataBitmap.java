/*
 * Draws one frame of a bitmap sequence on a Canvas, with position, scale and rotation kept between
 * calls. Callers set the frames with setBitmap first, then size and place them with setSize and
 * setPos. setScaleSize and changeScaleSize resize around the centre, and setNextBmpIdx steps
 * through the frames. doRelease recycles every frame.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class DataBitmap {
	Bitmap[] arrBmp;
	int bmpIdx;
	int angle;
	private Matrix matrix = new Matrix();
	private float scaleX = 1;
	private float scaleY = 1;
	Paint paintDefault;

	private float drawX;
	private float drawY;
	private int drawWidthBase;
	private int drawHeightBase;
	private int drawWidthScale;
	private int drawHeightScale;
	private int rotateX;
	private int rotateY;

	DataBitmap() {}

	void drawCanvas(Canvas canvas) {
		drawCanvas(0, 0, canvas, paintDefault);
	}
	void drawCanvas(Canvas canvas, Paint paint) {
		drawCanvas(0, 0, canvas, paint);
	}
	void drawCanvas(float addX, float addY, Canvas canvas) {
		drawCanvas(addX, addY, canvas, paintDefault);
	}
	/**
	 * The matrix steps run in this order: rotate about the frame centre in bitmap coordinates,
	 * then scale about the top-left point, then move to (mx, my). Because of this, rotation and
	 * scaling never shift the top-left corner.
	 */
	void drawCanvas(float addX, float addY, Canvas canvas, Paint paint) {//描画位置をずらして描画
		float mx = drawX + addX;
		float my = drawY + addY;

		matrix.setTranslate(mx, my);
		matrix.postScale(scaleX, scaleY, mx, my);
		matrix.preRotate(angle, rotateX, rotateY);
		canvas.drawBitmap(arrBmp[bmpIdx], matrix, paint);
	}

	/**
	 * The rotation pivot comes from frame 0 alone, so every frame is assumed to share its size.
	 */
	void setBitmap(Bitmap[] arr) {
		arrBmp = arr;

		Bitmap bmp = arrBmp[0];
		rotateX = bmp.getWidth() / 2;
		rotateY = bmp.getHeight() / 2;
	}
	void setPos(float x, float y) {
		drawX = x;
		drawY = y;
	}
	void movePos(float addX, float addY) {
		drawX += addX;
		drawY += addY;
	}
	/**
	 * Scale factors are taken from frame 0. Both the base size and the scaled size are reset here.
	 */
	void setSize(int width, int height) {
		Bitmap bmp = arrBmp[0];
		scaleX = (float)width / bmp.getWidth();
		scaleY = (float)height / bmp.getHeight();

		drawWidthBase = drawWidthScale = width;
		drawHeightBase = drawHeightScale = height;
	}
	/**
	 * The result is centred on the previous scaled size but measured from the unchanged base. For
	 * base 100, current 100 and factor 0.5, the width becomes 50 and x moves right by 25. Integer
	 * division drops half pixels.
	 */
	void setScaleSize(float scaleX, float scaleY) {
		int width = (int)(drawWidthBase * scaleX);
		int height = (int)(drawHeightBase * scaleY);
		float x = drawX + (drawWidthScale - width) / 2;
		float y = drawY + (drawHeightScale - height) / 2;
		setPos(x, y);

		Bitmap bmp = arrBmp[0];
		this.scaleX = (float)width / bmp.getWidth();
		this.scaleY = (float)height / bmp.getHeight();

		drawWidthScale = width;
		drawHeightScale = height;
	}
	/**
	 * Unlike setScaleSize, setSize here overwrites the base, so repeated calls compound. With base
	 * 100 and factor 1.1, the width becomes 110 and x moves left by 5. The next call then starts
	 * from 110.
	 */
	void changeScaleSize(float scaleX, float scaleY) {
		int width = (int)(drawWidthBase * scaleX);
		int height = (int)(drawHeightBase * scaleY);
		float x = drawX + (drawWidthBase - width) / 2;
		float y = drawY + (drawHeightBase - height) / 2;
		setPos(x, y);

		setSize(width, height);
	}
	void setNextBmpIdx() {
		if (++bmpIdx >= arrBmp.length) bmpIdx = 0;
	}
	Bitmap getArrBmp(int idx) {
		return arrBmp[idx];
	}
	/**
	 * The rect uses the base size, not the current scaled size.
	 */
	RectF getDrawRect() {
		return new RectF(drawX, drawY, drawX + drawWidthBase, drawY + drawHeightBase);
	}

	/**
	 * Setting arrBmp to null makes a second call return early.
	 */
	void doRelease() {
		if (arrBmp == null) return;
		for(Bitmap bmp: arrBmp) bmp.recycle();
		arrBmp = null;
	}
}
