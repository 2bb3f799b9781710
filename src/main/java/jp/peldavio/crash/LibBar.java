/*
 * Draws a horizontal gauge: a background image, a fill stretched to a percentage of the full
 * width, and an optional overlay shown at or below mImg2Percent, whose alpha pulses. draw takes
 * the percent each call and resizes the images only when it differs from the last value.
 */
package jp.peldavio.crash;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class LibBar {

	private LibImg mBackImg, mBarImg, mBarImg2; 
	private int mMaxWidth, mMaxHeight;
	private int mSavePercent;
	private int mImg2Percent;
	/**
	 * True while the overlay alpha is falling, false while it is rising.
	 */
	boolean mAlphaCon;
	
	public LibBar( int x, int y, int width, int height, Bitmap back, Bitmap bar, Bitmap bar2, int bar2Percent ) {
		mMaxWidth = width;
		mMaxHeight = height;
		mBackImg = new LibImg( back,  width, height );
		mBackImg.setPos( x, y );
		
		if( bar != null ) {
			mBarImg = new LibImg( bar, width, height );
			mBarImg.setPos( x, y );
		}

	    if( bar2 != null ) {
			mBarImg2 = new LibImg( bar2, width, height );
			mBarImg2.setPos( x, y );
			mImg2Percent = bar2Percent;
			// The overlay starts at alpha 50, the bottom of its pulse.
			mBarImg2.paint.setAlpha( 50 );
		}
	}
	
	public void draw(int percent, Canvas canvas) {
		
		mBackImg.draw(canvas);
		
		// At 0 percent only the background is drawn, and mSavePercent keeps its old value.
		if(mBarImg != null && percent != 0) {
			
			if( mSavePercent == percent ) {
				mBarImg.draw(canvas);
				if(mBarImg2 != null && percent <= mImg2Percent){
					mBarImg2.draw(canvas);
					bar2Alpha();
				}
			}else {			
				// For example, a width of 200 at 35 percent gives a 70 px fill.
				float par = mMaxWidth*(percent/100f);
				mBarImg.setSize( par, mMaxHeight  );
				mBarImg.draw(canvas);
				if(mBarImg2 != null && percent <= mImg2Percent){
					mBarImg2.setSize( par, mMaxHeight);
					mBarImg2.draw(canvas);
					bar2Alpha();
				}
				mSavePercent = percent;
			}
		}
	}
	
	/**
	 * Steps alpha by 10 per call, up from 50 to 170 and back, so a full pulse takes 24 draw calls.
	 */
	private void bar2Alpha() {
			
			int alpha = mBarImg2.paint.getAlpha();
			
			if( mAlphaCon == true ) {
				alpha -= 10;
				if( alpha <=50 ){
					mAlphaCon = false;
				}
			}else {
				alpha +=10;
				if( alpha >=170 ) {
					mAlphaCon = true;
				}
			}
			mBarImg2.paint.setAlpha(alpha);
	}
	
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
