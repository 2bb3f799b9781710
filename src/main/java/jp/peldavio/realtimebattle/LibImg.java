/*
 * Draws one bitmap, or one frame of a bitmap array, into a destination rectangle in screen pixels.
 * The view's scale factors are copied at construction, and every layout coordinate or size is
 * multiplied by them. The source rectangle covers the full first image, so the whole bitmap is
 * stretched to fit. The setPos, setSize and positional draw methods keep dst in step with width
 * and height, and release recycles the bitmaps.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

//====================================================
// イメージ
//====================================================
public class LibImg {
	private BattleView mView;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap[] mArrBmp;
	private Bitmap mBmp;
	float width;
	float height;
	Rect src;
	RectF dst;
	
	// 画面比
	private float mScaleX;
	private float mScaleY;
	
	// 揺れ
	boolean shakeFlag;
	// 揺れ用座標
	private RectF mShakeDst = new RectF();
	
	private LibImg() {}
	
	// 単体
	public LibImg(Bitmap bmp, float w, float h, BattleView b) {
		this();
		
		mView = b;
		mScaleX = mView.scaleX;
		mScaleY = mView.scaleY;
		width = w;
		height = h;
		mBmp = bmp;
		
		// 画像そのものの大きさ
		int imgWidth = bmp.getWidth();
		int imgHeight = bmp.getHeight();
		// Because src spans the whole bitmap, the entire image is scaled into dst.
		src = new Rect(0, 0, imgWidth, imgHeight);
		
		// For example, w 100 at scaleX 1.5 gives a rectangle 150 px wide at the origin until
		// setPos moves it.
		dst = new RectF(0, 0, width * mScaleX, height * mScaleY);
	}
	
	// 複数
	public LibImg(Bitmap[] arrbmp, float w, float h, BattleView b) {
		this();
		
		mScaleX = b.scaleX;
		mScaleY = b.scaleY;
		width = w;
		height = h;
		mArrBmp = arrbmp;
		
		// 画像そのものの大きさ
		int imgWidth = mArrBmp[0].getWidth();
		int imgHeight = mArrBmp[0].getHeight();
		// Every frame is drawn with the first frame's bounds.
		src = new Rect(0, 0, imgWidth, imgHeight);
		
		dst = new RectF(0, 0, width * mScaleX, height * mScaleY);
	}

	// 座標設定
	public void setPos(float x, float y) {
		dst.left = x * mScaleX;
		dst.top = y * mScaleY;
		dst.right = (x + width) * mScaleX;
		dst.bottom = (y + height) * mScaleY;
	}
	public void setPos(float x, float y, float w, float h) {
		width = w;
		height = h;
		dst.left = x * mScaleX;
		dst.top = y * mScaleY;
		dst.right = (x + width) * mScaleX;
		dst.bottom = (y + height) * mScaleY;
	}
	public void setSize(float w, float h) {
		width = w;
		height = h;
		// The top-left corner stays fixed and only the far edges move.
		dst.right = dst.left + (width * mScaleX);
		dst.bottom = dst.top + (height * mScaleY);
	}
	
	//==================================================
	// 描画
	//==================================================
	public void draw(Canvas canvas) {
		// Shaking moves the image only along x and uses a separate rectangle, so dst is left as it
		// was. A shakeX of 4 at scale 1.5 shifts the image 6 px.
		if (shakeFlag) {
			if (mView.shakeX != 0) {
				mShakeDst.left = dst.left + (mView.shakeX * mScaleX);
				mShakeDst.top = dst.top;
				mShakeDst.right = dst.right + (mView.shakeX * mScaleX);
				mShakeDst.bottom = dst.bottom;
				canvas.drawBitmap(mBmp, src, mShakeDst, paint);
				return;
			}
		}
		canvas.drawBitmap(mBmp, src, dst, paint);
	}
	/**
	 * num must be inside the array; only null entries are checked.
	 */
	public void draw(int num, Canvas canvas) {
		// 画像配列がnullなら処理を終了
		if (mArrBmp == null) return;
		// 該当画像がnullなら処理を終了
		if (mArrBmp[num] == null) return;
		
		canvas.drawBitmap(mArrBmp[num], src, dst, paint);
	}
	public void draw(float dx, float dy, Canvas canvas) {
		// The new position persists in dst after drawing.
		dst.left = dx * mScaleX;
		dst.top = dy * mScaleY;
		dst.right = (dx + width) * mScaleX;
		dst.bottom = (dy + height) * mScaleY;
		canvas.drawBitmap(mBmp, src, dst, paint);
	}
	
	//==================================================
	// 解放
	//==================================================
	public void release() {
		if (mBmp != null) {
			mBmp.recycle();
			mBmp = null;
		}
		
		if (mArrBmp != null) {
			for (Bitmap bmp:mArrBmp) {
				if (bmp != null) bmp.recycle();
			}
		}
	}
}
