/*
 * Wraps either one bitmap or an array of same-sized frames and draws it scaled into a movable
 * destination rectangle. Both constructors fix the source rectangle to the full bitmap, using the
 * first frame for arrays. setPos, setSize and draw(x, y, canvas) keep dst in step with width and
 * height. draw(Canvas) and draw(x, y, canvas) use the single bitmap, while draw(index, canvas)
 * picks a frame from the array.
 */
package jp.peldavio.crashmulti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmapをラップ
 */
public class LibImg {
	
	private Bitmap[] mArrBmp;
	private Bitmap mBmp;
	
	float width, height;
	Rect src;
	RectF dst;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	
	private LibImg() {
	}
	
	
	/**
	 * インスタンス作成
	 * @param bitmap
	 */
	public LibImg(Bitmap bitmap, float w, float h) {
		this();
		width = w;
		height = h;
		mBmp = bitmap;
		final int bw = mBmp.getWidth();
		final int bh = mBmp.getHeight();
		// The source covers the whole bitmap, so drawing scales it to w by h; a 64x32 bitmap with
		// w=128, h=64 is drawn at double size.
		src = new Rect(0, 0, bw, bh);
		dst = new RectF(0, 0, w, h);
	}
	
	
	public LibImg(Bitmap[] arrBitmap, float w, float h) {
		this();
		width = w;
		height = h;
		mArrBmp = arrBitmap;
		// Every frame is drawn with this source rectangle, so frames should match the first
		// frame's size.
		final int bw = mArrBmp[0].getWidth();
		final int bh = mArrBmp[0].getHeight();
		src = new Rect(0, 0, bw, bh);
		dst = new RectF(0, 0, w, h);
	}
	
	
	/**
	 * 座標を設定
	 * @param x
	 * @param y
	 */
	public void setPos(float x, float y) {
		dst.left = x;
		dst.top = y;
		dst.right = x + width;
		dst.bottom = y + height;
	}
	
	
	public void setPos(float x, float y, float w, float h) {
		width = w;
		height = h;
		dst.left = x;
		dst.top = y;
		dst.right = x + w;
		dst.bottom = y + h;
	}
	
	
	public void setSize(float w, float h) {
		width = w;
		height = h;
		// Keeps the top-left corner and recomputes only the far edges from the new size.
		dst.right = dst.left + w;
		dst.bottom = dst.top + h;
	}
	
	
	/**
	 * src is not recomputed, so drawing still samples the rectangle taken from the constructor's
	 * bitmap.
	 */
	public void setImg(Bitmap bitmap) {
		mBmp = bitmap;
	}
	
	
	public void draw(Canvas canvas) {
		canvas.drawBitmap(mBmp, src, dst, paint);
	}
	
	
	public void draw(int index, Canvas canvas) {
		// Draws nothing when built with a single bitmap or when that frame slot is null; an index
		// outside the array still throws.
		if (mArrBmp != null && mArrBmp[index] != null) {
			canvas.drawBitmap(mArrBmp[index], src, dst, paint);
		}
	}
	
	
	/**
	 * 描画する
	 * @param x
	 * @param y
	 * @param canvas
	 */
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
	
	
	/**
	 * リソースを解放
	 */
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
