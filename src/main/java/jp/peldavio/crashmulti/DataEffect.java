package jp.peldavio.crashmulti;

import android.graphics.Canvas;

//エフェクト
class DataEffect{
	private DataImg mImg;
	float x, y;//設定用座標
	int maxDrawCount;//最大作画回数
	DataUnit target;//ついて動くターゲットユニットを指定できる
	float movePowerX;//移動発生させる場合利用
	float movePowerY;//移動発生させる場合利用
	boolean isDelete;//trueの場合消す
	private int mDrawCount;//描写カウント
	private int mBmpIdx;//現在のbmpIndex
	private int mMaxBmpIdx;//arrBmp要素数

	DataEffect(DataImg img){
		mImg = img;
		// The image count is read once here; later changes to the image are not seen.
		mMaxBmpIdx = img.getMaxImg();
	}

	void draw(float x, float y, Canvas canvas){
		// The drift restarts with each new image, because mDrawCount resets at every image change.
		float moveX = movePowerX * mDrawCount;
		float moveY = movePowerY * mDrawCount;
		float calcX = this.x + moveX + x;
		float calcY = this.y + moveY + y;
		if(target != null){
			calcX += target.x;
			calcY += target.y;
		}
		// A single bitmap has no frame array, so it is drawn as it is.
		if(mMaxBmpIdx > 1)	mImg.draw(mBmpIdx, calcX, calcY, canvas);
		else	mImg.draw(calcX, calcY, canvas);
		mDrawCount++;
		// Each image shows for maxDrawCount+1 draws. With 2 and three images, isDelete is set
		// after 9 draws.
		if(mDrawCount > maxDrawCount){
			mDrawCount = 0;
			mBmpIdx++;
			if(mBmpIdx >= mMaxBmpIdx)	isDelete = true;;
		}
	}
}
