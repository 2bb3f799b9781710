/*
 * Wraps a bitmap with a source rect covering the whole image and a destination rect on the canvas,
 * optionally drawing a filter bitmap over it. setPos moves the destination while keeping its size,
 * setSize resizes it while keeping its top-left corner, and release recycles both bitmaps.
 */
package jp.peldavio.itemdeck;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class DataImg {
    private Bitmap mBmp;
    private Bitmap mFilterBmp;
    private Rect mSrc;
    private RectF mDst;
    /**
     * This rect is reused for scrolled drawing, so a horizontal offset never changes mDst itself.
     */
    private RectF mScrollDst;
    boolean filterFlag;

    private DataImg(){
    }

    // 一枚絵
    public DataImg(Bitmap mBmp) {
        this();
        this.mBmp = mBmp;
        int w = mBmp.getWidth();
        int h = this.mBmp.getHeight();
        mSrc = new Rect(0, 0, w, h);
        mDst = new RectF(0, 0, w, h);
        mScrollDst = new RectF(0, 0, w, h);
    }

    public DataImg(Bitmap bitmap, Bitmap filterBmp) {
        this(bitmap);
        this.mFilterBmp = filterBmp;
    }

    public void draw(Canvas g) {
        g.drawBitmap(mBmp, mSrc, mDst, null);
        if(filterFlag){
        	g.drawBitmap(mFilterBmp, mSrc, mDst, null);
        }
    }

    // 横スクロール用
    public void draw(float scrollX, Canvas g) {
        mScrollDst.top = mDst.top;
        mScrollDst.left = mDst.left + scrollX;
        mScrollDst.right = mDst.right + scrollX;
        mScrollDst.bottom = mDst.bottom;
        g.drawBitmap(mBmp, mSrc, mScrollDst, null);
    }

    // リサイズなし
    public void setPos(float x, float y) {
        float w = mDst.right - mDst.left;
        float h = mDst.bottom - mDst.top;
        mDst.left = x;
        mDst.top = y;
        mDst.right = x + w;
        mDst.bottom = y + h;
    }

    // リサイズあり
    public void setSize(float w, float h) {
        float x = mDst.left;
        float y = mDst.top;
        mDst.right = x + w;
        mDst.bottom = y + h;
    }

    // 1枚絵：画像変更
    public void setImg(Bitmap bmp) {
        mBmp = bmp;
        int w = mBmp.getWidth();
        int h = mBmp.getHeight();
        mSrc = new Rect(0, 0, w, h);
    }

    // タッチの始まりと終わりが両方とも画像内かどうか判定
    public boolean  touchImg(PointF start, PointF end) {
    	// 始まり 終わり 両方とも
    	if (mDst.contains(start.x, start.y) && mDst.contains(end.x, end.y)) {
    		return true;
    	}
        return false;
    }

    /**
     * Recycled bitmaps are nulled, so repeated release calls skip them.
     */
    public void release() {
        if (mBmp != null) {
            mBmp.recycle();
            mBmp = null;
        }
        if (mFilterBmp != null) {
            mFilterBmp.recycle();
            mFilterBmp = null;
        }
    }
}
