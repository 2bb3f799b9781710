/*
 * Draws a bitmap, or one of an array of bitmaps, at a position and scaled to a chosen draw size
 * through a reused Matrix, with optional offsets and rotation. The scale is draw size divided by
 * bitmap pixel size, so setSize must be called before drawing; until then the scale is zero.
 * changeBmpIdx picks the current bitmap from the array, and release recycles the bitmaps.
 */
package jp.peldavio.waitingroom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

class DataImg {
    private Bitmap[] mArrBmp;
    float x;
    float y;
    int idx;
    private Matrix mMatrix = new Matrix();
    private Bitmap mBmp;
    private int mImgWidth;
    private int mImgHeight;
    private float mImgHalfWidth;
    private float mImgHalfHeight;
    private float mDrawWidth;
    private float mDrawHeight;
    private float mScaleX;
    private float mScaleY;
    boolean isHidden;
    Paint paintDefault;
    Paint paintBorder;
    private RectF mDrawRect = new RectF();
    DataImg(){

    }

    DataImg( Bitmap bmp ) {
        this();
        setBmp( bmp );
    }

    /**
     * The first element becomes the current bitmap and sets the pixel size used for scaling, so
     * every entry is scaled by the first one's size.
     */
    DataImg( Bitmap[] bmpArr){
        this( bmpArr[0] );
        mArrBmp = bmpArr;
    }

    void draw( Canvas canvas ){
        doDraw( mBmp, canvas, paintDefault);
    }

    void draw( Canvas canvas, Paint paint ){
        doDraw( mBmp, canvas, paint );
    }

    void draw( int index, Canvas canvas ){
        doDraw( mArrBmp[index], canvas, paintDefault);
    }

    void draw( int index, Canvas canvas, Paint p ){
        doDraw( mArrBmp[index], canvas, p);
    }

    /**
     * Scaling about the translated top-left keeps that corner exactly on (x, y). Example: a 50x50
     * bitmap sized 100x100 at (10,20) covers (10,20)-(110,120).
     */
    private void doDraw( Bitmap bmp, Canvas canvas, Paint paint ){
        if( isHidden ){
            return;
        }

        Matrix matrix = mMatrix;
        float x = this.x;
        float y = this.y;
        matrix.setTranslate( x, y );
        matrix.postScale( mScaleX, mScaleY, x, y );
        canvas.drawBitmap( bmp, matrix, paint );
    }

    void draw(float offsetX, float offsetY, Canvas canvas ){
        doDraw( mBmp, 0, offsetX, offsetY, canvas, paintDefault);
    }

    void draw(int index, float offsetX, float offsetY, Canvas canvas ){
        doDraw( mArrBmp[index], 0, offsetX, offsetY, canvas, paintDefault);
    }

    void draw(int index, int deg, float offsetX, float offsetY, Canvas canvas ){
        doDraw( mArrBmp[index], deg, offsetX, offsetY, canvas, paintDefault);
    }

    void draw(float offsetX, float offsetY, Canvas canvas, Paint paint ){
        doDraw( mBmp, 0, offsetX, offsetY, canvas, paint );
    }

    void draw(int index, float offsetX, float offsetY, Canvas canvas, Paint paint ){
        doDraw( mArrBmp[index], 0, offsetX, offsetY, canvas, paint);
    }

    void draw(int index, int deg, float offsetX, float offsetY, Canvas canvas, Paint paint ){
        doDraw( mArrBmp[index], deg, offsetX, offsetY, canvas, paint);
    }

    /**
     * preRotate turns the bitmap about its own centre in bitmap pixels before translation and
     * scaling, so it spins in place; deg 0 skips the rotation.
     */
    private void doDraw(Bitmap bmp, int deg, float offsetX, float offsetY, Canvas canvas, Paint paint ){
        if( isHidden ){
            return;
        }

        Matrix matrix = mMatrix;
        float x = this.x + offsetX;
        float y = this.y + offsetY;
        matrix.setTranslate( x, y );
        matrix.postScale( mScaleX, mScaleY, x, y );

        if( deg != 0 ){
            matrix.preRotate( deg, mImgHalfWidth, mImgHalfHeight );
        }

        canvas.drawBitmap( bmp, matrix, paint );
    }

    /**
     * Recomputes the scale from any draw size already set; in a new object that size is 0, so the
     * scale stays 0 until setSize.
     */
    private void setBmp( Bitmap bmp ) {
        mBmp = bmp;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        mImgWidth = w;
        mImgHeight = h;
        mImgHalfWidth = w / (float) 2;
        mImgHalfHeight = h / (float) 2;
        mScaleX = mDrawWidth / w;
        mScaleY = mDrawHeight / h;
    }

    void setPos( float x, float y ){
        this.x = x;
        this.y = y;
    }

    /**
     * Example: a 200x100 bitmap with setSize(100,100) gets a scale of 0.5 across and 1.0 down.
     */
    void setSize(float w, float h ){
        mDrawWidth = w;
        mDrawHeight = h;
        mScaleX = w / mImgWidth;
        mScaleY = h / mImgHeight;
    }

    /**
     * With no array, or an index at or past the array length, the current bitmap stays unchanged.
     */
    void changeBmpIdx( int idx ){
        Bitmap[] vArr = mArrBmp;

        if(  vArr != null ){
            if( idx < vArr.length ) {
                mBmp = vArr[idx];
            }
        }
    }

    float getDrawWidth(){
        return mDrawWidth;
    }

    float getDrawHeight(){
        return mDrawHeight;
    }

    RectF getDrawRect(){
        return getDrawRect(0,0);
    }

    /**
     * Returns the same shared RectF on every call, so a stored result is overwritten by the next
     * call.
     */
    RectF getDrawRect( float offsetX, float offsetY ){
        RectF rect = mDrawRect;
        rect.left = x + offsetX;
        rect.top = y + offsetY;
        rect.right = x + mDrawWidth + offsetX;
        rect.bottom = y + mDrawHeight + offsetY;
        return rect;
    }

    Bitmap getBmp(){
        return mBmp;
    }

    void release() throws Exception {
        if( mBmp != null ) {
            mBmp.recycle();
            mBmp = null;
        }

        if( mArrBmp != null ){
            for( Bitmap b : mArrBmp ){
                b.recycle();
            }

            mArrBmp = null;
        }
    }
}
