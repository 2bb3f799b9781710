/*
 * Draws one bitmap, or one frame from an array, scaled into a destination rectangle. The source
 * rectangle covers the whole first bitmap, and setPos and setSize move or resize the destination.
 * release recycles the bitmaps.
 */
package jp.peldavio.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class LibImg {

	private Bitmap[] mArrBmp;
	private Bitmap mBmp;

	Rect src;
	RectF dst;
	float width;
	float height;
	Paint paint;

	/**
	 * Both public constructors call this through this(), so paint is always set.
	 */
	private LibImg() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public LibImg(Bitmap img, float mw, float mh) {
		this();
		width = mw;
		height = mh;
		mBmp = img;//元画像
		int w = mBmp.getWidth();
		int h = mBmp.getHeight();
		src = new Rect(0, 0, w, h);
		dst = new RectF(0, 0, mw, mh);
	}

	public LibImg(Bitmap[] imgs, float mw, float mh) {
		this();
		width = mw;
		height = mh;
		mArrBmp = imgs;
		int w = mArrBmp[0].getWidth();
		int h = mArrBmp[0].getHeight();
		// Every frame is drawn with frame 0's bounds as its source, so all frames should share its
		// size.
		src = new Rect(0, 0, w, h);
		dst = new RectF(0, 0, mw, mh);
	}

	public void setPos(float x, float y) {
		dst.left = x;
		dst.top = y;
		dst.right = x + width;
		dst.bottom = y + height;
	}

	public void setPos(float x, float y, float mw, float mh) {
		width = mw;
		height = mh;
		dst.left = x;
		dst.top = y;
		dst.right = x + width;
		dst.bottom = y + height;
	}

	public void setSize(float mw, float mh) {
		width = mw;
		height = mh;
		dst.right = dst.left + width;
		dst.bottom = dst.top + height;
	}

	public void setImg(Bitmap bmp) {
		// src is not recomputed, so the new bitmap is sampled with the old bounds.
		mBmp = bmp;
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(mBmp, src, dst, paint);
	}

	/**
	 * no must be a valid index into the array; a null array or a null frame is skipped without
	 * drawing.
	 */
	public void draw(int no, Canvas canvas) {
		if (mArrBmp == null) {
			return;
		}
		if (mArrBmp[no] == null) {
			return;
		}
		canvas.drawBitmap(mArrBmp[no], src, dst, paint);
	}

	public void draw(float x, float y, Canvas canvas) {
		dst.left = x;
		dst.top = y;
		dst.right = x + width;
		dst.bottom = y + height;
		canvas.drawBitmap(mBmp, src, dst, paint);
	}

	public Bitmap[] getArrImg() {
		return mArrBmp;
	}

	public void release() {
		if (mBmp != null) {
			mBmp.recycle();
			mBmp = null;
		}
		if (mArrBmp != null) {
			for (Bitmap bmp : mArrBmp) {
				if (bmp != null) {
					bmp.recycle();
				}
			}
		}
	}

}
