/*
 * A positioned, scaled bitmap used as the base for buttons and gauges and drawn by effects. It
 * holds either one bitmap or an array of frames. Scale factors are the requested draw size divided
 * by the bitmap's pixel size, so setSize must follow setBmp to take effect. Every draw path
 * returns early when isHidden is set. Otherwise it resets one shared Matrix to translate to the
 * position, scale about that point and optionally rotate.
 */
package jp.peldavio.realtimemulti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

class DataImg {
    private Bitmap mBmp;                    // 単体の画像を持つ場合
    private Bitmap[] mArrBmp;               // 画像を連続で並べている場合
    /**
     * One Matrix is reused by every draw call; each call resets it with setTranslate first.
     */
    private Matrix mMatrix = new Matrix();
    /**
     * getDrawRect returns and overwrites this rect on every call, so a caller that keeps it sees
     * later values.
     */
    private RectF mDrawRect = new RectF();

    int idx;
    private int mImgWidth;
    private int mImgHeight;
    private float mImgHalfWidth;
    private float mImgHalfHeight;

    float x;
    float y;
    private float mDrawWidth;
    private float mDrawHeight;

    private float mScaleX;
    private float mScaleY;

    Paint paintDefault;

    boolean isHidden;

    DataImg() {

    }

    DataImg(Bitmap bmp) {
        this();

        setBmp(bmp);
    }

    DataImg(Bitmap[] arrBmp) {
        // The first frame sets the pixel size used for scaling, and that scale applies to any
        // frame drawn.
        this(arrBmp[0]);

        mArrBmp = arrBmp;
    }

    void draw(Canvas canvas) {
        doDraw(mBmp, canvas, paintDefault);
    }
    void draw(Canvas canvas, Paint paint) {
        doDraw(mBmp, canvas, paint);
    }
    void draw(int idx, Canvas canvas) {
        doDraw(mArrBmp[idx], canvas, paintDefault);
    }
    void draw(int idx, Canvas canvas, Paint paint) {
        doDraw(mArrBmp[idx], canvas, paint);
    }
    private void doDraw(Bitmap bmp, Canvas canvas, Paint paint) {

        if(isHidden) {
            return;
        }

        // 座標拡大設定
        Matrix matrix = mMatrix;

        // Translate, then scale about (x,y), so the top-left stays at (x,y). For example, a 50 px
        // bitmap with draw width 100 has scale 2 and covers x to x+100.
        matrix.setTranslate(x, y);
        matrix.postScale(mScaleX, mScaleY, x, y);
        canvas.drawBitmap(bmp, mMatrix, paint);

    }

    void draw(float x, float y, Canvas canvas) {
        doDraw(mBmp, 0, x, y, canvas, paintDefault);
    }
    void draw(int idx, float x, float y, Canvas canvas) {
        doDraw(mArrBmp[idx], 0, x, y, canvas, paintDefault);
    }
    void draw(int idx, int degree, float x, float y, Canvas canvas) {
        doDraw(mArrBmp[idx], degree, x, y, canvas, paintDefault);
    }
    void draw(float x, float y, Canvas canvas, Paint paint) {
        doDraw(mBmp, 0, x, y, canvas, paint);
    }
    void draw(int idx, float x, float y, Canvas canvas, Paint paint) {
        doDraw(mArrBmp[idx], 0, x, y, canvas, paint);
    }
    void draw(int idx, int degree, float x, float y, Canvas canvas, Paint paint) {
        doDraw(mArrBmp[idx], degree, x, y, canvas, paint);
    }
    private void doDraw(Bitmap bmp, int degree, float x, float y, Canvas canvas, Paint paint) {

        if(isHidden) {
            return;
        }

        // 座標拡大設定
        Matrix matrix = mMatrix;

        // The x and y passed in are offsets added to the stored position, not absolute
        // coordinates.
        float drawX = this.x + x, drawY = this.y + y;

        matrix.setTranslate(drawX, drawY);
        matrix.postScale(mScaleX, mScaleY, drawX, drawY);
        if(degree != 0) {
            // 画像中心に対して回転
            matrix.preRotate(degree, mImgHalfWidth, mImgHalfHeight);
        }
        canvas.drawBitmap(bmp, mMatrix, paint);
    }

    void setBmp(Bitmap bmp) {
        mBmp = bmp;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        mImgWidth = w;
        mImgHeight = h;
        mImgHalfWidth = w / 2.0F;
        mImgHalfHeight = h / 2.0F;

        // This uses the current draw size, which is 0 before any setSize call, so the image is
        // drawn at zero scale until then.
        mScaleX = mDrawWidth / w;
        mScaleY = mDrawHeight / h;
    }

    void setPos(float x, float y) {
        this.x = x;
        this.y = y;
    }

    void setSize(float w, float h) {
        mDrawWidth = w;
        mDrawHeight = h;

        // Divides by the bitmap's pixel size, so setBmp must have run; the bitmap constructors do
        // this.
        mScaleX = w / mImgWidth;
        mScaleY = h / mImgHeight;
    }

    void changeBmpIdx(int idx) {
        // With no array, or an index at or past its length, the current bitmap stays; size and
        // scale are not recomputed either way.
        if(mArrBmp != null && idx < mArrBmp.length) {
            mBmp = mArrBmp[idx];
        }
    }

    float getDrawWidth() {
        return mDrawWidth;
    }

    float getDrawHeight() {
        return mDrawHeight;
    }

    RectF getDrawRect() {
        return getDrawRect(0, 0);
    }

    RectF getDrawRect(float scrollX, float scrollY) {
        RectF rect = mDrawRect;
        rect.left   = x + scrollX;
        rect.top    = y + scrollY;
        rect.right  = x + mDrawWidth + scrollX;
        rect.bottom = y + mDrawHeight + scrollY;
        return rect;
    }

    int getMaxImg() {
        // The array takes precedence because mBmp also holds its first frame when an array is
        // used.
        if(mArrBmp != null) {
            return mArrBmp.length;
        } else if(mBmp != null) {
            return 1;
        } else {
            return 0;
        }
    }

    void release() throws Exception {
        if(mBmp != null) {
            mBmp.recycle();
            // The fields are nulled, so getMaxImg returns 0 afterwards.
            mBmp = null;
        }

        if(mArrBmp != null) {
            for (Bitmap bmp : mArrBmp) {
                bmp.recycle();
            }
            mArrBmp = null;
        }
    }
}
