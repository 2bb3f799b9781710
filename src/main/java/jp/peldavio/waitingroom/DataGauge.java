/*
 * Draws a horizontal bar gauge: a background image at its full draw size, with a second image on
 * top whose width follows a value relative to maxNum. The single-bitmap constructor hides the
 * background and uses the same bitmap for the bar. setSize resets the bar width to 0, so setNum
 * must follow it, and maxNum must be set beforehand.
 */
package jp.peldavio.waitingroom;

import android.graphics.Bitmap;
import android.graphics.Canvas;

class DataGauge extends DataImg {
    DataImg gaugeImg;
    float maxNum;

    DataGauge( Bitmap bmp, Bitmap bmpGauge ) {
        super( bmp );
        gaugeImg = new DataImg( bmpGauge );
    }

    DataGauge(Bitmap bmp) {
        super( bmp );
        isHidden = true;
        gaugeImg = new DataImg( bmp );
    }

    void draw( Canvas canvas ) {
        super.draw( canvas );
        gaugeImg.draw( canvas );
    }

    /**
     * The width is taken from the background's draw size. Example: draw width 200, maxNum 10 and
     * num 5 give 100. The result is clamped to between 3 and the draw width minus 3, so num 0
     * still shows 3 pixels and a num above maxNum stops 3 pixels short of the right edge.
     */
    void setNum( float num ) {
        float gaugeWidth = getDrawWidth();
        float width = gaugeWidth * (num / maxNum);
        gaugeWidth = gaugeWidth - 3;

        if( width < 3 ) {
            width = 3;
        }

        if( width > gaugeWidth ) {
            width = gaugeWidth;
        }

        gaugeImg.setSize( width, getDrawHeight());
    }

    @Override
    void setPos( float x, float y ) {
        super.setPos( x, y );
        gaugeImg.setPos( x, y );
    }

    @Override
    void setSize( float x, float y ) {
        super.setSize( x, y );
        gaugeImg.setSize( 0, y );
    }

    @Override
    void release() throws Exception {
        super.release();
        gaugeImg.release();
    }
}
