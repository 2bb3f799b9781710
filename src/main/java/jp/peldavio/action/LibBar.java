/*
 * Draws a horizontal gauge in up to three layers: a background at full size, a fill whose width is
 * the given percent of the maximum, and an optional translucent overlay on the fill. The overlay
 * appears only at or below a percent threshold, and its alpha pulses. The last drawn percent is
 * cached so the fill is resized only when it changes, and setPos clears that cache.
 */
package jp.peldavio.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
* バー
*/
public class LibBar {
	private LibImg mBackImg;//背景画像
	private LibImg mBarImg;//バー画像
	private LibImg mBarImg2;//バー画像後ろ透かし
	private int mImg2Percent;//透かしパーセント
	private int mSavePercent;//処理短縮
	private int mMaxWidth;//横幅最大
	private int mMaxHeight;//縦幅最大
	boolean mAlphaCon;//透明値のつまみ

	/**
	* コンストラクタ
	*/
	public LibBar(int x, int y, int maxWidth, int maxHeight, 
		Bitmap backImg, Bitmap barImg, Bitmap barImg2, int img2Percent) {

		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;

		mBackImg = new LibImg(backImg, maxWidth, maxHeight);
		mBackImg.setPos(x, y);//座標セット
		
		if(barImg != null) {
			mBarImg = new LibImg(barImg, maxWidth, maxHeight);
			mBarImg.setPos(x, y);//座標セット
		}

		if(barImg2 != null) {
			mBarImg2 = new LibImg(barImg2, maxWidth, maxHeight);
			mBarImg2.setPos(x, y);//座標セット
			mImg2Percent = img2Percent;
			// The overlay alpha starts at 50, and because mAlphaCon starts false, the pulse rises
			// first.
			mBarImg2.paint.setAlpha(50);
		}
	}

	/**
	* 座標を指定して描画
	* @param percent パーセント
	*/
	public void draw(float x, float y, int percent, Canvas canvas) {
		//座標セット
		mBackImg.setPos(x, y);

		if(mBarImg != null && percent != 0) {
			//座標セット
			mBarImg.setPos(x, y);
		}

		if(mBarImg2 != null && percent <= mImg2Percent) {
			//座標セット
			mBarImg2.setPos(x, y);
		}

		draw(percent, canvas);
	}

	/**
	* 描画!!
	* @param percent パーセント
	*/
	public void draw(int percent, Canvas canvas) {
		//背景
		mBackImg.draw(canvas);

		// Percent 0 draws only the background and leaves the cache unchanged.
		if(mBarImg != null && percent != 0) {
			//前回と同じ割合ならサイズ変更なし
			if(mSavePercent == percent) {
				mBarImg.draw(canvas);

				//2
				if(mBarImg2 != null) {
					if(percent <= mImg2Percent) {
						mBarImg2.draw(canvas);
						bar2Alpha();
					}
				}

				return;
			}

			// For example, maxWidth 200 at 35 percent gives a fill 70 wide.
			float newWidth = mMaxWidth *(percent/100.0f);
			mBarImg.setSize(newWidth, mMaxHeight);
			mBarImg.draw(canvas);

			//2
			if(mBarImg2 != null) {
				if(percent <= mImg2Percent) {
					mBarImg2.setSize(newWidth, mMaxHeight);
					mBarImg2.draw(canvas);
					bar2Alpha();
				}
			}

			mSavePercent = percent;
		}
	}

	// 透かしのアルファ値をつまみ処理
	private void bar2Alpha() {
		// Steps by 10 per drawn frame between about 50 and 170, reversing at either end.
		int alpha = mBarImg2.paint.getAlpha();
		if (mAlphaCon) {
			alpha -= 10;
			if(alpha <= 50) {
				mAlphaCon = false;
			}
		}else {
			alpha += 10;
			if(alpha >= 170) {
				mAlphaCon = true;
			}
		}
		mBarImg2.paint.setAlpha(alpha);
	}

	/**
	* 座標と大きさのセット
	*/
	public void setPos(float x, float y, int w, int h) {
		// The new width and height become the maximum that later fills scale from.
		mMaxWidth = w;
		mMaxHeight = h;
		
		mBackImg.setPos(x, y, w, h);

		if(mBarImg != null) {
			mBarImg.setPos(x, y);//座標セット
		}

		if(mBarImg2 != null) {
			mBarImg2.setPos(x, y);//座標セット
		}

		//次回描画でサイズ変更させる
		mSavePercent = 0;
	}

	/**
	* 終了
	*/
	public void release() {
		if(mBackImg != null) {
			mBackImg.release();
			mBackImg = null;
		}

		if(mBarImg != null) {
			mBarImg.release();
			mBarImg = null;
		}

		if(mBarImg2 != null) {
			mBarImg2.release();
			mBarImg2 = null;
		}
	}
}
