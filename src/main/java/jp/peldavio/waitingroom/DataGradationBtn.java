/*
 * Draws a rounded-rectangle button with a vertical gradient fill, a stroked border and a centered
 * text label, and tests whether a touch started and ended inside it. The frame rectangle is the
 * shared state: setPos and setSize place it, and the color and label setters read it. Those
 * setters therefore need the frame already positioned and sized, because the gradient and label
 * centre are fixed at the coordinates current when they run. isNG or isFilter draws filterPaint
 * over the button, and isNG or isHidden turns touch off.
 */
package jp.peldavio.waitingroom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

public class DataGradationBtn {
    private RectF mFrame = new RectF();
    private Paint mPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    private Paint mPaintStroke = new Paint( Paint.ANTI_ALIAS_FLAG );
    private DataLabel mLabel = new DataLabel();
    Paint filterPaint;
    boolean isNG = false;
    boolean isHidden = false;
    boolean isFilter = false;

    DataGradationBtn(){
        mLabel.text = "";
    }

    void draw( Canvas canvas ){
        if( isHidden ){
            return;
        }

        // The stroke goes first and the fill over it, so only the outer half of the 8-pixel border
        // stays visible around the fill.
        canvas.drawRoundRect( mFrame, 10, 10, mPaintStroke );
        canvas.drawRoundRect( mFrame, 10, 10, mPaint );
        mLabel.draw( canvas );

        // filterPaint must be set before isFilter or isNG is turned on. It is drawn last so it
        // tints both the fill and the label.
        if( isFilter || isNG ) {
            canvas.drawRoundRect( mFrame, 10, 10, filterPaint );
        }
    }

    /**
     * A touch counts only when both the start and the end point fall inside the frame, so a drag
     * that leaves the button is rejected.
     */
    boolean isTouch( PointF pointStart, PointF pointEnd ){
        if( isHidden || isNG ) {
            return false;
        }

        if( mFrame.contains(pointStart.x, pointStart.y ) && mFrame.contains(pointEnd.x, pointEnd.y )) {
            return true;
        }

        return false;
    }

    /**
     * Same test as isTouch but on a copy of the frame grown by 20 pixels on each side: a 100 by 50
     * button accepts points in a 140 by 90 area. The frame itself is not changed.
     */
    boolean isTouch2( PointF pointStart, PointF pointEnd ){
        if( isHidden || isNG ) {
            return false;
        }

        RectF rectF = new RectF(mFrame);
        rectF.left -= 20;
        rectF.top -= 20;
        rectF.right += 20;
        rectF.bottom += 20;

        if( rectF.contains(pointStart.x, pointStart.y ) && rectF.contains(pointEnd.x, pointEnd.y )) {
            return true;
        }

        return false;
    }

    /**
     * Moves the frame while keeping its width and height; a frame of (0,0)-(100,50) moved with
     * setPos(10,20) becomes (10,20)-(110,70).
     */
    void setPos( float x, float y ){
        float width = mFrame.right - mFrame.left;
        float height = mFrame.bottom - mFrame.top;
        mFrame.left = x;
        mFrame.top = y;
        mFrame.right = x + width;
        mFrame.bottom = y + height;
    }

    /**
     * Keeps left and top and moves only right and bottom, so call setPos first or together with
     * setSize.
     */
    void setSize( float widht, float height ){
        mFrame.right = mFrame.left + widht;
        mFrame.bottom = mFrame.top + height;
    }

    /**
     * The gradient runs from the frame's top to its bottom with four evenly spaced stops, dark to
     * light and back to dark, clamped outside that range. Moving the frame later leaves the shader
     * at the old coordinates, so call this again after a move.
     */
    void setDefaultColor(){
        int[] colors = new int[] {
                Color.argb( 255, 0, 0, 60 ),Color.argb( 255, 0, 0, 120 ),
                Color.argb( 255, 0, 0, 150 ),Color.argb( 255, 0, 0, 30 ) };
        float x = mFrame.left;
        float y = mFrame.top;
        float bottom = mFrame.bottom;
        mPaint.setShader( new LinearGradient(x, y, x, bottom, colors , null, Shader.TileMode.CLAMP) );

        mPaintStroke.setColor( Color.rgb( 100, 50, 0  ) );
        mPaintStroke.setAlpha( 200 );
        mPaintStroke.setStrokeWidth( 8 );
        mPaintStroke.setStyle( Paint.Style.STROKE );
    }

    void setDefaultColor2(){
        int[] colors = new int[] {
                Color.argb( 255, 60, 0, 0 ),Color.argb( 255, 120, 0, 0 ),
                Color.argb( 255, 150, 0, 0 ),Color.argb( 255, 30, 0, 0 ) };
        float x = mFrame.left;
        float y = mFrame.top;
        float bottom = mFrame.bottom;
        mPaint.setShader( new LinearGradient(x, y, x, bottom, colors , null, Shader.TileMode.CLAMP) );

        mPaintStroke.setColor( Color.rgb( 100, 50, 0  ) );
        mPaintStroke.setAlpha( 200 );
        mPaintStroke.setStrokeWidth( 8 );
        mPaintStroke.setStyle( Paint.Style.STROKE );
    }

    void setDefaultColor3(){
        int[] colors = new int[] {
                Color.argb( 255, 40, 40, 40 ),Color.argb( 255, 85, 85, 85 ),
                Color.argb( 255, 115, 115, 115 ),Color.argb( 255, 10, 10, 10 ) };
        float x = mFrame.left;
        float y = mFrame.top;
        float bottom = mFrame.bottom;
        mPaint.setShader( new LinearGradient(x, y, x, bottom, colors , null, Shader.TileMode.CLAMP) );

        mPaintStroke.setColor( Color.rgb( 50, 50, 50  ) );
        mPaintStroke.setAlpha( 200 );
        mPaintStroke.setStrokeWidth( 8 );
        mPaintStroke.setStyle( Paint.Style.STROKE );
    }

    /**
     * Centers the label on the frame's current midpoint with a brown outline of width 5.
     * changeLabelText reuses these paints, so this or setDefaultLabel2 must run first to give the
     * label a paint.
     */
    void setDefaultLabel( String text, int color ){
        float x = mFrame.left;
        float y = mFrame.top;
        float width = mFrame.right - mFrame.left;
        float height = mFrame.bottom - mFrame.top;
        DataLabel l = mLabel;
        l.paint = MainView.createPaint( color, Color.WHITE );
        l.paintStroke = MainView.createPaintStroke( color, Color.rgb(60, 30,0), 5 );
        l.setTextCenter( text, x + width / 2, y + height / 2 );
    }

    /**
     * Same as setDefaultLabel but with a grey outline of width 6.
     */
    void setDefaultLabel2( String text, int color ){
        float x = mFrame.left;
        float y = mFrame.top;
        float width = mFrame.right - mFrame.left;
        float height = mFrame.bottom - mFrame.top;
        DataLabel l = mLabel;
        l.paint = MainView.createPaint( color, Color.WHITE );
        l.paintStroke = MainView.createPaintStroke( color, Color.rgb(50, 50,50), 6 );
        l.setTextCenter( text, x + width / 2, y + height / 2 );
    }

    void changeLabelText( String text ){
        float x = mFrame.left;
        float y = mFrame.top;
        float width = mFrame.right - mFrame.left;
        float height = mFrame.bottom - mFrame.top;
        mLabel.setTextCenter( text, x + width / 2, y + height / 2 );
    }
}
