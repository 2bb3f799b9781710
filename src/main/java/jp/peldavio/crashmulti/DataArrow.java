/*
 * Draws one bitmap rotated about its centre and scaled about a point 80% down its height, then
 * shifted by a base offset plus the caller's position. The constructor's setBmp call fixes both
 * anchors from the bitmap size, and setRelativePosition sets the base offset. draw rebuilds the
 * one Matrix on every call.
 */
package jp.peldavio.crashmulti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

//動的矢印画像管理
public class DataArrow{
	Paint				paintDefault;

	private Matrix		mMatrix = new Matrix();
	private Bitmap	mBmp;			//ビットマップ
	private float		mBaseX;				//基本座標
	private float		mBaseY;
	private float		mAngleAnchorX;		//回転アンカー
	private float		mAngleAnchorY;
	private float		mScaleAnchorX;		//スケールアンカー
	private float		mScaleAnchorY;

	float angle;			//描写角度
	float scaleX, scaleY;	//伸縮量
	int isHidden;					//非描写

	private DataArrow(){

	}

	DataArrow(Bitmap bmp){
		this();
		setBmp(bmp);
	}

	//座標移動
	void draw(float x, float y, Canvas canvas){
		if(isHidden == 1)	return;
		//変換
		Matrix matrix = mMatrix;
		matrix.setRotate(angle, mAngleAnchorX, mAngleAnchorY);
		// scaleX and scaleY are additions to full size: 0 draws at 100% and 0.5 at 150%. With
		// preScale, points are scaled about the scale anchor before they are rotated.
		matrix.preScale(scaleX + 1, scaleY + 1, mScaleAnchorX, mScaleAnchorY);
		matrix.postTranslate(mBaseX + x, mBaseY + y);
		//描写
		canvas.drawBitmap(mBmp, matrix, paintDefault);
	}

	//ビットマップ設定
	private void setBmp(Bitmap bmp){
		mBmp = bmp;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		mAngleAnchorX = w * 0.5f;
		mAngleAnchorY = h * 0.5f;
		mScaleAnchorX = w * 0.5f;
		mScaleAnchorY = h * 0.8f;
	}

	//基本座標設定
	void setRelativePosition(float x, float y){
		mBaseX = x;
		mBaseY = y;
	}

	//解放処理
	void release()throws Exception{
		if(mBmp != null)			mBmp.recycle();	mBmp = null;
	}

}
