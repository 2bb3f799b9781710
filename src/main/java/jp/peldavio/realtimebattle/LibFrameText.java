/*
 * Draws white bold text with a black 3-unit stroke drawn under it, so the text appears outlined.
 * Positions are given in layout units and multiplied by the view's scaleX and scaleY, and the text
 * size is multiplied by scaleSmall. The set methods store an anchored baseline position that draw
 * reuses, and when shakeFlag is set, draw shifts the text by the view's shakeX.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class LibFrameText {

    String text;
    boolean shakeFlag;
    private BattleView mView;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mScaleX;
    private float mScaleY;

    public LibFrameText(int size,BattleView v){
        mView = v;
        mScaleX = mView.scaleX;
        mScaleY = mView.scaleY;
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize(size*mView.scaleSmall);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paintStroke.setColor(Color.rgb(0, 0, 0));
        paintStroke.setTextSize(size*mView.scaleSmall);
        paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
        paintStroke.setStrokeWidth(3*mView.scaleSmall);
        paintStroke.setStyle(Paint.Style.STROKE);
    }
    public void setText(String s,float x,float y){
        text = s;
        mX = x*mScaleX;
        mY = y*mScaleY;
    }
    public void setCenterText(String s,float x,float y){
        text = s;
        // The measured width is already in pixels, so it is subtracted after x is scaled.
        float w = paint.measureText(text);
        mX = x*mScaleX-w/2;
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down and centres the glyphs on y.
        float h = paint.descent()+paint.ascent();
        mY = y*mScaleY-h/2;
    }
    public void setLeftCenterText(String s,float x,float y){
        text = s;
        mX = x*mScaleX;
        float h = paint.descent()+paint.ascent();
        mY = y*mScaleY-h/2;
    }
    public void setRightCenterText(String s,float x,float y){
        text = s;
        float w = paint.measureText(text);
        mX = x*mScaleX-w;
        float h = paint.descent()+paint.ascent();
        mY = y*mScaleY-h/2;
    }
    float mX,mY;
    public void draw(Canvas c){
       if(shakeFlag){
           if(mView.shakeX!=0){
               float shake = mView.shakeX*mScaleX;
               c.drawText(text, mX+shake, mY, paintStroke);
               c.drawText(text, mX+shake, mY, paint);
               return;
           }
       }
        c.drawText(text, mX, mY, paintStroke);
        c.drawText(text, mX, mY, paint);
    }
    /**
     * Draws the given string without storing it and without shake.
     */
    public void draw(String s,float x,float y,Canvas c){
        c.drawText(s, x*mScaleX, y*mScaleY, paintStroke);
        c.drawText(s, x*mScaleX, y*mScaleY, paint);
    }
}
