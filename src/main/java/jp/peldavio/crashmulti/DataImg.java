/*
 * Holds one bitmap or an array of frames and draws it at a stored position, scaled to a requested
 * draw size. setBmp and setSize both recompute the scale factors from draw size and bitmap size,
 * so they give the same result in either order. Until setSize runs, the draw size is zero and the
 * image draws at zero scale. Every draw overload goes through doDraw, which adds a caller offset
 * and skips drawing when hidden.
 */
package jp.peldavio.crashmulti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

//画像管理(座標指定付き)
class DataImg{
	Paint	paintDefault;
	float		x;//座標
	float		y;//座標
	boolean	isHidden;//trueで描写しない
	boolean	animationFlag;//アニメーションflag
	int			animationNum;//アニメーション番号
	int			idx;//番号（ボタンの識別用）

	private Matrix		mMatrix = new Matrix();
	private Bitmap[]	mArrBmp;//ビットマップ
	private Bitmap		mBmp;//ビットマップ
	private RectF		mDrawRect = new RectF();//描写範囲
	private float		mDrawWidth;			//描写width
	private float		mDrawHeight;			//描写height
	private float		mScaleX;				//リサイズ率
	private float		mScaleY;				//リサイズ率
	private int			mImgWidth;			//画像サイズ
	private int			mImgHeight;

	DataImg(){

	}

	DataImg(Bitmap bmp){
		this();
		setBmp(bmp);
	}

	//アニメーション用
	DataImg(Bitmap[] arrBmp){
		// Frame 0 becomes the default bitmap, so the overloads without an index show the first
		// frame.
		this(arrBmp[0]);
		mArrBmp = arrBmp;
	}

	void draw(Canvas canvas){
		doDraw(mBmp, 0f, 0f, canvas, paintDefault);
	}

	void draw(Canvas canvas, Paint paint){
		doDraw(mBmp, 0f, 0f, canvas, paint);
	}

	void draw(int idx, Canvas canvas){
		doDraw(mArrBmp[idx], 0f, 0f, canvas, paintDefault);
	}

	void draw(int idx, Canvas canvas, Paint paint){
		doDraw(mArrBmp[idx], 0f, 0f, canvas, paint);
	}

	void draw(float x, float y, Canvas canvas){
		doDraw(mBmp, x, y, canvas, paintDefault);
	}

	void draw(int idx, float x, float y, Canvas canvas){
		doDraw(mArrBmp[idx], x, y, canvas, paintDefault);
	}

	void draw(float x, float y, Canvas canvas, Paint paint){
		doDraw(mBmp, x, y, canvas, paint);
	}

	void draw(int idx, float x, float y, Canvas canvas, Paint paint){
		doDraw(mArrBmp[idx], x, y, canvas, paint);
	}

	//描写
	private void doDraw(Bitmap bmp, float x, float y, Canvas canvas, Paint paint){
		if(isHidden)	return;
		//変換
		Matrix matrix = mMatrix;
		float calcX = this.x + x;
		float calcY = this.y + y;
		matrix.setTranslate(calcX, calcY);
		// Scaling about the translated point keeps the top-left corner at (calcX, calcY) while the
		// bitmap grows to the draw size. For example, a 50-pixel-wide image with draw width 100
		// scales by 2.
		matrix.postScale(mScaleX, mScaleY, calcX, calcY);
		//描写
		canvas.drawBitmap(bmp, matrix, paint);
	}

	void drawAnimation(boolean flag, float x, float y, Canvas canvas){
		// The frame advances once each time flag differs from the value passed last time, and
		// wraps to 0 after the last frame. Repeated calls with the same flag hold the current
		// frame. This needs a frame array.
		if(animationFlag != flag){
			animationFlag = flag;
			animationNum++;
			if(animationNum >= mArrBmp.length)	animationNum = 0;
		}
		doDraw(mArrBmp[animationNum], x, y, canvas, paintDefault);
	}

	void setBmp(Bitmap bmp){
		mBmp = bmp;
		int mImgWidth = bmp.getWidth();
		int mImgHeight = bmp.getHeight();
		this.mImgWidth = mImgWidth;
		this.mImgHeight = mImgHeight;
		mScaleX = mDrawWidth / mImgWidth;
		mScaleY = mDrawHeight / mImgHeight;
	}

	void setBmp(Bitmap[] arrBmp){
		setBmp(arrBmp[0]);
		mArrBmp = arrBmp;
	}

	//位置指定
	void setPos(float x, float y){
		this.x = x;
		this.y = y;
	}

	//描写サイズ指定
	void setSize(float w, float h){
		mDrawWidth = w;
		mDrawHeight = h;
		mScaleX = w / mImgWidth;
		mScaleY = h / mImgHeight;
	}

	void changeBmpIdx(int idx){
		// Indexes at or past the frame count, or an image without frames, leave the current bitmap
		// unchanged.
		if(mArrBmp != null && idx < mArrBmp.length)	mBmp = mArrBmp[idx];
	}

	float getDrawWidth(){
		return mDrawWidth;
	}

	float getDrawHeight(){
		return mDrawHeight;
	}

	//タッチ範囲取得
	RectF getDrawRect(){
		return getDrawRect(0f, 0f);
	}

	//タッチ範囲取得
	RectF getDrawRect(float sx, float sy){
		// The same RectF is returned on every call, so anything a caller keeps or changes is
		// overwritten by the next call.
		RectF rect = mDrawRect;
		rect.left = x + sx;
		rect.top = y + sy;
		rect.right = x + mDrawWidth + sx;
		rect.bottom = y + mDrawHeight + sy;
		return rect;
	}

	int getMaxImg(){
		// Returns the number of frames, 1 for a single bitmap, or 0 when nothing is set.
		if(mArrBmp != null){
			return mArrBmp.length;
		}else if(mBmp != null){
			return 1;
		}else{
			return 0;
		}
	}

	Bitmap getBmp(){
		return mBmp;
	}

	void release()throws Exception{
		if(mBmp != null)	{
			mBmp.recycle();
			mBmp = null;
		}
		if(mArrBmp == null)	return;
		for(Bitmap bmp : mArrBmp){
			bmp.recycle();
		}
		mArrBmp = null;
	}

}
