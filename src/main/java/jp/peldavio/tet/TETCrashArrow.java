/*
 * Draws an arrow sprite that points along a movement vector and stretches with its length. upDate
 * turns the vector into an angle, extra scale and a visibility state. drawCanvas builds the matrix
 * from that state and draws the arrow only while it is visible. setBitmap must come before drawing
 * that needs anchors, since it fixes the rotation and scale pivots from the bitmap's size.
 */
package jp.peldavio.tet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class TETCrashArrow {
	
	private Matrix matrix = new Matrix();

	//bmpを描画用にラッパー感。
	private Bitmap bmp;
	/** paint:描画用 */
	Paint paintDefault;
	/**回転用度数*/
	public float angle;
	
	/** 左上描画基準座標。描画関係はすべてこいつから*/
	private float drawX, drawY;
	
	/** 回転時の基準座標。(00基準) */
	private float angleAnchorX;
	/** 回転時の基準座標。(00基準) */
	private float angleAnchorY;
	/** 拡大縮小時の基準座標。(00基準) */
	private float scaleAnchorX;
	/** 拡大縮小時の基準座標。(00基準) */
	private float scaleAnchorY;
	
	
	
	/**0:非表示 1:表示*/
	public int drawState;
	
	
	
	/**1に加算するスケーリング幅*/
	public float addScaleX;
	/**1に加算するスケーリング幅*/
	public float addScaleY;
	
	
	TETCrashArrow(){};
	
	
	public void setPos(float _xNew ,float _yNew){
		drawX = _xNew;
		drawY = _yNew;
	}
	
	/** 移動量から矢印の角度と伸縮を更新する */
	public void upDate(float x ,float y){
		// ここでデータから、乗算する倍率を取り出す。
		float absX = Math.abs(x);
		float absY = Math.abs(y);
		// mi is the larger absolute component. A value of 100 or less hides the arrow.
		float mi = (absX > absY)? absX: absY;
		
		if( mi > 100){
			//移動方向に矢印
			angle = (float)(90 + Math.atan2(y, x) * 180 / Math.PI );
			if( mi > 300 ) mi = 300;
			// Capping mi at 300 puts ra between 1/3 and 1. At ra 1 the scale is 1.5 wide and 3.5
			// tall; just past 100, ra is about 0.33, giving about 2.17 wide and 1.83 tall.
			float ra = mi/300;
			//比率をそのまま使うと0.3かけても3なので、差し引く
	 		mi = 1.5f;
			addScaleX = mi - ra;
			addScaleY = ra * 2.5f;
			drawState = 1;
		}else{
			drawState = 0;
		}
	}
	
	public void drawCanvas(float _fPosX, float _fPosY, Canvas _cns){
		if( drawState == 0 ) return;
		
		if( bmp == null)return;
	    /** scaleを1にした状態で、たしこする */
	    float w = 1 + addScaleX ;
	    float h = 1 + addScaleY ;
	    
	    // setRotate followed by preScale scales first, about a point 80% down the bitmap, then
	    // rotates about its center. postTranslate moves the result to the draw position last.
	    matrix.setRotate(angle, angleAnchorX ,angleAnchorY);
	    matrix.preScale(w, h, scaleAnchorX, scaleAnchorY);
	    matrix.postTranslate(_fPosX + drawX ,   
	             _fPosY + drawY); //位置設定 setTranslate

	    //関数の引数に放り込んじゃう。やだけど。。。。
	    _cns.drawBitmap(bmp, matrix, paintDefault);
	}
	
	
	
	void setBitmap(Bitmap _bmp){
		bmp = _bmp;
		
		//rote
		int rotateX = bmp.getWidth() ;
		int rotateY = bmp.getHeight() ;
		angleAnchorX = rotateX * 0.5f;
		angleAnchorY = rotateY * 0.5f;
		scaleAnchorX = rotateX * 0.5f;
		// The scale anchor sits low on the bitmap, so stretching mostly extends the arrow upward
		// before it is rotated.
		scaleAnchorY = rotateY * 0.8f;
	}
	
	/** インスタンス削除用 */
	void doRelease() {
		if( bmp == null) return;
		bmp.recycle();
		bmp = null;
	}
	
}
