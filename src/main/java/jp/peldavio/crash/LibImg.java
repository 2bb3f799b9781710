/*
 * Draws a bitmap, or one frame of a bitmap array, scaled into a movable destination rectangle. The
 * constructors set the source to the full size of the single bitmap or of array element 0, and the
 * destination to width by height at the origin. setPos, setSize and draw(x, y, canvas) move or
 * resize that one destination, which every later draw reuses. release recycles the bitmaps.
 */
package jp.peldavio.crash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class LibImg {
	Rect src;
	RectF dst;
    float width,height;//イメージサイズ
    private Bitmap mBmp;
    private Bitmap[] mArrBmp;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LibImg(){

    }
    public LibImg(Bitmap bmp,float w,float h){
    	this();
    	width = w;
    	height = h;
    	this.mBmp = bmp;
    	int bmpWidth = bmp.getWidth();
    	int bmpHeight = bmp.getHeight();
    	src = new Rect(0,0,bmpWidth,bmpHeight);
    	dst = new RectF(0,0,width,height);
    }

    /**
     * All frames share the source rectangle of element 0, so frames are drawn as if they had that
     * size; the array must not be empty.
     */
    public LibImg(Bitmap[] arrBmp,float w,float h){
    	this();
    	width = w;
    	height = h;
    	this.mArrBmp = arrBmp;
    	int bmpWidth = arrBmp[0].getWidth();
    	int bmpHeight = arrBmp[0].getHeight();
    	src = new Rect(0,0,bmpWidth,bmpHeight);
    	dst = new RectF(0,0,width,height);
    }

    public void setPos(float nx, float ny){
    	dst.left = nx;
    	dst.top = ny;
    	dst.right = nx + width;
    	dst.bottom = ny + height;
    }

    /**
     * Unlike setPos(x, y), this also replaces the stored size used by later moves.
     */
    public void setPos(float nx, float ny, float w, float h){
    	width = w;
    	height = h;
    	dst.left = nx;
    	dst.top = ny;
    	dst.right = nx + width;
    	dst.bottom = ny + height;
    }

    /**
     * Keeps the top-left corner fixed and moves only the right and bottom edges.
     */
    public void setSize(float w, float h){
    	width = w;
    	height = h;
    	dst.right = dst.left + width;
    	dst.bottom = dst.top + height;
    }

    public void draw(Canvas canvas){
    	canvas.drawBitmap(mBmp,src,dst,paint);
    }

    /**
     * A null array or null frame skips drawing; the index itself is not range-checked.
     */
    public void draw(int index,Canvas canvas){
    	if(mArrBmp == null || mArrBmp[index] == null) {
    		return;
    	}
    	canvas.drawBitmap(mArrBmp[index],src,dst,paint);
    }

    /**
     * The move persists, so a later draw(canvas) draws at this position too.
     */
    public void draw(float nx,float ny,Canvas canvas){
    	dst.left = nx;
    	dst.top = ny;
    	dst.right = nx + width;
    	dst.bottom = ny + height;
    	canvas.drawBitmap(mBmp,src,dst,paint);
    }

    public Bitmap[] getArrImg(){
    	return mArrBmp;
    }

    public void release(){
    	if(mBmp != null){
    		mBmp.recycle();
    		mBmp = null;
    	}
    	if(mArrBmp != null){
    		for(Bitmap b : mArrBmp){
    			if(b != null){
    				b.recycle();
    			}
    		}
    	}
    }
}
