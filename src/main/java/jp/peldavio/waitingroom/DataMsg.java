/*
 * Groups an optional info label, an optional rounded frame, an optional image and a list of labels
 * into one message box drawn at an offset such as a scroll position. frame holds the box's layout
 * rectangle, and drawFrame is a scratch rectangle that draw and getScrollFrame both overwrite.
 */
package jp.peldavio.waitingroom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

public class DataMsg {
    ArrayList<DataLabel> labelList = new ArrayList<DataLabel>();
    DataLabel infoLabel;
    RectF frame = new RectF();
    DataImg piroImg;
    Paint drawFramePaint;
    RectF drawFrame = new RectF();
    boolean isHidden = false;
    DataMsg(){

    }

    /**
     * Drawing order is info label, frame, image, then labels, so the frame paint covers the info
     * label but lies under the image and the other labels.
     */
    void draw( float x, float y, Canvas canvas ){
        if( isHidden ){
            return;
        }

        if( infoLabel != null ){
            infoLabel.draw( x, y, canvas );
        }

        if( drawFramePaint != null ){
            RectF rect = drawFrame;
            rect.left = frame.left + x;
            rect.top = frame.top + y;
            rect.right = frame.right + x;
            rect.bottom = frame.bottom + y;
            canvas.drawRoundRect( rect, 10, 10, drawFramePaint );
        }

        if( piroImg != null ) {
            piroImg.draw(x, y, canvas);
        }

        for( DataLabel l : labelList ) {
            l.draw(x, y, canvas);
        }
    }

    /**
     * Moves the frame while keeping its width and height, like the button's setPos.
     */
    void setPos( float left, float top ){
        float width = frame.right - frame.left;
        float height = frame.bottom - frame.top;
        frame.left = left;
        frame.top = top;
        frame.right = left + width;
        frame.bottom = top + height;
    }

    void setSize( float width, float height){
        frame.right = frame.left + width;
        frame.bottom = frame.top + height;
    }

    float getWidth(){
        return frame.right - frame.left;
    }

    float getHeight(){
        return frame.bottom - frame.top;
    }

    /**
     * Returns the shared drawFrame, which the next draw or call overwrites. Example: frame
     * (10,10)-(110,60) with scroll (0,-30) gives (10,-20)-(110,30).
     */
    RectF getScrollFrame( float scrollX, float scrollY ){
        RectF rect = drawFrame;
        rect.left = frame.left + scrollX;
        rect.top = frame.top + scrollY;
        rect.right = frame.right + scrollX;
        rect.bottom = frame.bottom + scrollY;
        return rect;
    }

}
