/*
 * Draws a gauge: a background, a bar whose width is percent of the full width, and an optional
 * overlay shown while percent is at or below a threshold. The overlay's alpha pulses between about
 * 50 and 170 in steps of 12. The bar and overlay are resized and the pulse advanced only when
 * percent differs from the last value drawn; otherwise the images are redrawn as they were. A
 * percent of 0 draws only the background.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class LibBar {
	private LibImg mBackImg;
	private LibImg mBarImg;
	private LibImg mBarImg2;
	private int mMaxWidth;
	private int mMaxHeight;
	private int mSavePercent;
	private int mImg2Percent;
	/**
	 * True while the overlay alpha is falling, false while it is rising.
	 */
	boolean mAlphaCon;
	public LibBar(int x,int y,int maxWidth,int maxHeight,Bitmap mBackBmp,Bitmap mBarBmp,Bitmap mBarBmp2,int percent2,boolean flg,BattleView v){

	    mMaxWidth = maxWidth;
	    mMaxHeight = maxHeight;

	    mBackImg = new LibImg(mBackBmp,maxWidth,maxHeight,v);
	    mBackImg.setPos(x, y);
	    mBackImg.shakeFlag = flg;
	    if(mBarBmp!=null){
	        mBarImg = new LibImg(mBarBmp,maxWidth,maxHeight,v);
	        mBarImg.setPos(x, y);
	        mBarImg.shakeFlag = flg;
	    }

	    if(mBarBmp2!=null){
	        mBarImg2 = new LibImg(mBarBmp2,maxWidth,maxHeight,v);
	        mBarImg2.setPos(x, y);
	        mBarImg2.shakeFlag = flg;
	        mImg2Percent = percent2;
	        // The overlay starts at the bottom of its pulse range.
	        mBarImg2.paint.setAlpha(50);
	    }
	}
	public void draw(int percent,Canvas c){
	    mBackImg.draw(c);

	    if(mBarImg!=null&&percent!=0){
	        if(mSavePercent==percent){
	            mBarImg.draw(c);
	            if(mBarImg2!=null && percent <= mImg2Percent){
	                mBarImg2.draw(c);
	            }
	            return;
	        }
	        // Full width scaled by the percentage; for example, a width of 400 at 35 percent gives
	        // 140.
	        float width = mMaxWidth*((float)percent/100);

	        mBarImg.setSize(width, mMaxHeight);
	        mBarImg.draw(c);

	        if(mBarImg2!=null && percent <= mImg2Percent){
	            mBarImg2.setSize(width, mMaxHeight);
	            mBarImg2.draw(c);
	            int alpha = mBarImg2.paint.getAlpha();
	            if(mAlphaCon){
	                alpha-=12;
		            if(alpha<=50)mAlphaCon=false;
	            }
	            else{
	                alpha+=12;
		            if(alpha>=170)mAlphaCon=true;
	            }
	            mBarImg2.paint.setAlpha(alpha);
	        }
	        mSavePercent = percent;
	    }
	}
	public void release() {
		if(mBackImg!=null){
			mBackImg.release();
			mBackImg = null;
		}
		if(mBarImg!=null){
			mBarImg.release();
			mBarImg = null;
		}
		if(mBarImg2!=null){
			mBarImg2.release();
			mBarImg2 = null;
		}
	}
}
