/*
 * Wraps a bitmap with a source rect covering the whole image and a destination rect on screen. An
 * overlay bitmap is drawn on top when filterFlag is set. The position and size setters edit the
 * destination in place, and release recycles both bitmaps, after which the object must not be
 * drawn.
 */
package jp.peldavio.enemybook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class DataImg {
	private RectF mDst;
	private RectF mScrollDst;
	private Rect mSrc;
	private Bitmap mBmp;
	private Bitmap mFilterBmp;
	boolean filterFlag;

	public void draw(Canvas canvas) {
		canvas.drawBitmap(mBmp, mSrc, mDst, null);
		if (filterFlag) {
			canvas.drawBitmap(mFilterBmp, mSrc, mDst, null);
		}
	}

	/**
	 * Reuses mScrollDst to shift the image only horizontally, without moving mDst or allocating.
	 * The overlay is not drawn on this path.
	 */
	public void draw(float offsetX, Canvas canvas) {
		mScrollDst.top = mDst.top;
		mScrollDst.left = mDst.left + offsetX;
		mScrollDst.right = mDst.right + offsetX;
		mScrollDst.bottom = mDst.bottom;
		canvas.drawBitmap(mBmp, mSrc, mScrollDst, null);
	}

	public void setPos(float x, float y) {
		float width = mDst.right - mDst.left;
		float height = mDst.bottom - mDst.top;
		mDst.left = x;
		mDst.top = y;
		mDst.right = x+width;
		mDst.bottom = y+height;
	}

	public void setSize(float w, float h) {
		float x = mDst.left;
		float y = mDst.top;
		mDst.right = x+w;
		mDst.bottom = y+h;
	}

	public void setWidth(float w) {
		float x = mDst.left;
		mDst.right = x+w;
	}

	/**
	 * Resets the source to the new image's full size but keeps mDst, so a bitmap of another size
	 * is scaled into the old box.
	 */
	public void setImg(Bitmap bmp) {
		mBmp = bmp;
		int mImgWidth = mBmp.getWidth();
		int mImgHeight = mBmp.getHeight();
		mSrc = new Rect(0, 0, mImgWidth, mImgHeight);
	}

	public boolean isTouchImg(PointF pt1, PointF pt2) {
		return mDst.contains(pt1.x, pt1.y) && mDst.contains(pt2.x, pt2.y);
	}

	/**
	 * Returns the live rect, so changes made by the caller move or resize the drawn image.
	 */
	public RectF getRect() {
		return mDst;
	}

	private DataImg() {

	}

	public DataImg(Bitmap bmp) {
		this();
		mBmp = bmp;
		int mImgWidth = mBmp.getWidth();
		int mImgHeight = mBmp.getHeight();
		mSrc = new Rect(0, 0, mImgWidth, mImgHeight);
		mDst = new RectF(0, 0, mImgWidth, mImgHeight);
		mScrollDst = new RectF(0, 0, mImgWidth, mImgHeight);
	}

	public DataImg(Bitmap bmp, Bitmap filterBmp) {
		this(bmp);
		mFilterBmp = filterBmp;
	}

	public void release() {
		if (mBmp != null) {
			mBmp.recycle();
			mBmp = null;
		}
		if (mFilterBmp != null) {
			mFilterBmp.recycle();
			mFilterBmp = null;
		}
	}
}
