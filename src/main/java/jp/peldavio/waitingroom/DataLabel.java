/*
 * Holds a text string and its baseline position, and draws the optional outline paint first with
 * the fill paint over it. The set methods differ only in how they turn an anchor point into the
 * left baseline position. Every one except setText measures with paint, so paint must be set
 * before calling them.
 */
package jp.peldavio.waitingroom;

import android.graphics.Canvas;
import android.graphics.Paint;

class DataLabel {
    boolean isHidden;
    Paint paint;
    Paint paintStroke;
    String text;
    private float mX;
    private float mY;

    void draw( Canvas canvas ){
        draw( 0, 0, canvas );
    }

    void draw(float offsetX, float offsetY, Canvas canvas ){
        if( isHidden ){
            return;
        }

        float x = mX + offsetX;
        float y = mY + offsetY;

        if( paintStroke != null ){
            canvas.drawText( text, x, y, paintStroke );
        }

        canvas.drawText( text, x, y, paint );
    }

    void setText( String text, float x, float y ){
        this.text = text;
        mX = x;
        mY = y;
    }

    void setTextCenter( String text, float x, float y ){
        this.text = text;
        mX = x - paint.measureText( text ) / 2;
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the glyphs' vertical middle sits on y. Example: ascent -24 and descent 6 give a baseline
        // of y + 9.
        mY = y - ( paint.descent() + paint.ascent() ) / 2;
    }

    void setTextRightXCenterY( String text, float x, float y ){
        this.text = text;
        // Places the text's right edge at x.
        mX = x - paint.measureText( text );
        mY = y - ( paint.descent() + paint.ascent() ) / 2;
    }

    void setTextCenterY( String text, float x, float y ){
        this.text = text;
        mX = x;
        mY = y - ( paint.descent() + paint.ascent() ) / 2;
    }
}
