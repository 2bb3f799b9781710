/*
 * Draws one frame of a bitmap array as a sprite, with a position, a draw size and a rotation.
 * setBitmap stores the frames and setSize stores the target size. Both run initSize, which turns
 * the size into scale factors measured against frame 0, so either one may be called first.
 * drawCanvas rebuilds one shared Matrix from that state on each call and draws the frame chosen by
 * bmpIdx. changeScaleSize and resetScaleSize grow or shrink the box about its center by moving
 * drawX/drawY and calling setSize again.
 */
package jp.peldavio.tet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/** Bitmapを座標・サイズ・回転付きでCanvasに描画するクラス animation == spriteのbitmap交代 のイメージ */
public class TETBitmap {
	
	
	//bmpを描画用にラッパー感。
	public Bitmap[] arrBmp;
	/**
	 * Index of the frame drawn by drawCanvas; setBmpIdx wraps it back to 0 once it reaches the
	 * array length.
	 */
	int bmpIdx;
	/** paint:描画用 */
	public Paint paintDefault;
	/**回転用度数*/
	public float angle;
	/** 描画幅：Viewでいうところのwidth */
	float drawWidth;
	/** 描画高さ：Viewでいうところのheight */
	private float drawHeight;
	/** 左上描画基準座標。描画関係はすべてこいつから*/
	protected float drawX, drawY;
	/** 回転/変形時のたしこ基準座標。(00基準) */
	private int rotateX;
	/** 回転/変形時のたしこ基準座標。(00基準) */
	private int rotateY;
	//
	private Matrix matrix = new Matrix();
	/**スケーリング幅(drawSize設定時分)*/
	private float scaleX = 1;
	/**スケーリング幅(drawSize設定時分)*/
	private float scaleY = 1;
	/**かけるスケーリング幅*/
	private float scaleSaveX;
	/**かけるスケーリング幅*/
	private float scaleSaveY;
	
	public void drawCanvas(Canvas _cns){
		drawCanvas(0,0, _cns, paintDefault);
	}
	public void drawCanvas(Canvas _cns ,Paint _paint) {
	    drawCanvas(0,0, _cns, _paint);
	}
	
	public void drawCanvas(float _fPosX, float _fPosY, Canvas _cns){
		drawCanvas(_fPosX, _fPosY, _cns, paintDefault);
	}
	/**描画座標にオフセットを加えて描画する
	 *@param _fPosX   描画座標に加えるX値
	 *@param _fPosY	描画座標に加えるY値
	 *@param _cns		描画先のcanvas
	 *@param _paint		描画用paint
	 */
	public void drawCanvas(float _fPosX, float _fPosY, Canvas _cns , Paint _paint){
		// Nothing is drawn until setBitmap has stored frames, or after doRelease has cleared them.
		if( arrBmp == null)return;
		
	    //とりあえずangleの回転軸移動に依存で設計 移動しない場合どうするか（mainは動くけど）
		float x1 = drawX + _fPosX;
		float y1 = drawY + _fPosY;
		
	    // setTranslate followed by postScale around (x1,y1) keeps the top-left corner at (x1,y1)
	    // while the bitmap is stretched to drawWidth x drawHeight. preRotate then turns the bitmap
	    // in its own pixel space about its center before the other steps apply. For example, a
	    // 100x50 frame with size 200x100 has scale 2, spins about pixel (50,25), and covers
	    // x1..x1+200.
	    matrix.setTranslate(x1 ,  y1); //位置設定 setTranslate
		matrix.postScale(scaleX, scaleY, x1, y1);
	    matrix.preRotate(angle, rotateX ,rotateY);

	    //関数の引数に放り込んじゃう。やだけど。。。。
	    _cns.drawBitmap(arrBmp[bmpIdx], matrix, _paint);
	}
	
	
	
	public void setBitmap(Bitmap _bmp){
		setBitmap( createArrBmp( _bmp ) );
	}
	
	/** _arrbmpの骨子。これをベースに追加すると、残りの機能も使える。*/
	public void setBitmap(Bitmap[] _arrBmp){
		if( _arrBmp == null || _arrBmp[0] == null ) return ;
		arrBmp = _arrBmp;
		
		// The rotation pivot is in bitmap pixels, so the sprite turns about its own center
		// whatever its draw size is.
		rotateX = arrBmp[0].getWidth()  / 2;
		rotateY = arrBmp[0].getHeight() / 2;
		initSize();
	}
	
	
	
	/************************** 座標操作、描画位置 *****************************/
	public void setPos(float _xNew ,float _yNew){
		drawX = _xNew;
		drawY = _yNew;
	}
	public void setPosCenter(float x, float y) {
		drawX = x - (drawWidth / 2);
		drawY = y - (drawHeight / 2);
	}
	
	/**すでにset済みの座標を元に移動する 移動したい距離引数指定 */
	public void movePos(float _fDistanceX, float _fDistanceY){
		drawX += _fDistanceX;
		drawY += _fDistanceY;
	}
	
	/** 描画幅設定 */
	public void setSize(float _nW, float _nH){
		// 描画幅を元に倍率を計算
		drawWidth = _nW;
		drawHeight = _nH;
		initSize();
	}
	
	/**bmpsetか、setSizeからcallされる*/
	private void initSize(){
	    //描画サイズ指定に応じて、描画用matrix座標計算
		if( arrBmp == null)return;

	    //スケーリング 0番目で計算
        Bitmap bmp = arrBmp[0];
	    // For example, setSize(64,32) on a 128x128 frame gives scaleX 0.5 and scaleY 0.25. Until a
	    // nonzero size is set, drawWidth is 0 and the scale comes out as 0.
	    float rw = drawWidth / bmp.getWidth();
	    float rh = drawHeight / bmp.getHeight();
	 	scaleX = rw;
	 	scaleY = rh;
	}
	
	/** 描画上のサイズを変更する。(scaleX/Y)です。中心基準で描画サイズ変更 */
	public void changeScaleSize(float _scaleX, float _scaleY){
		//前回の倍率分を元に戻してから掛け直す
		resetScaleSize();

		// A saved factor other than 0 marks that a scale is in force; resetScaleSize reads it back
		// out to undo the scale.
		scaleSaveX = _scaleX;
		scaleSaveY = _scaleY;
		
		float w2 = drawWidth  * _scaleX;
		float h2 = drawHeight * _scaleY;

		//描画比率と同じ(中心になるように)横幅
		setPos(drawX + (drawWidth - w2)/2 ,drawY + (drawHeight - h2)/2 );
		setSize(w2, h2);
	}
	
	/** 掛けた倍率分を元のサイズに戻す */
	public void resetScaleSize(){
		// Both factors at 0 means no changeScaleSize is in force, so the size is left as it is.
		if(scaleSaveX == 0 && scaleSaveY == 0 ) return ;
		float w2 = drawWidth  / scaleSaveX;
		float h2 = drawHeight / scaleSaveY;
		scaleSaveX = 0;
		scaleSaveY = 0;

		//描画比率と同じ(中心になるように)横幅
		setPos(drawX + (drawWidth - w2)/2 ,drawY + (drawHeight - h2)/2 );
		setSize(w2, h2);
	}
	
	
	
	
	/** animation ローテーション設定。範囲外なら0に戻す */
	public void setBmpIdx(int _nNextId){
		if(arrBmp == null )return;
		// Indices at or past the end wrap to 0, so repeated setNextBmpIdx calls loop through the
		// frames.
		bmpIdx = (_nNextId >= arrBmp.length) ? 0:_nNextId;
	}
	
	public void setNextBmpIdx(){
		setBmpIdx(bmpIdx+1);
	}
	
	
	public float getDrawCenterX(){
		
		return (drawX + drawWidth /2 );
	}
	
	public float getDrawCenterY(){
		return (drawY + drawHeight /2 );
	}
	
	public RectF getDrawRect(){
		return new RectF(drawX ,drawY, drawX + drawWidth,drawY + drawHeight);
	}
		
	float getDrawRight(){
		return drawX + drawWidth ;
	}
	float getDrawBottom() {
		return drawY + drawHeight ;
	}
	
	
	
	
	/**-----------------------------  misc ----------------------------- */
	/** 描画高さ取得 */
	public float getDrawHeight(){
		return drawHeight;
	}
	
	/** インスタンス削除用 */
	public void doRelease() {
		if( arrBmp == null) return;
		
		// Recycles every frame in the array and then drops the array, so the instance stops
		// drawing.
		for( Bitmap b : arrBmp){
			b.recycle();
		}
		arrBmp = null;
	}
	
	//とりあえずsingle Bitmapでok
	private Bitmap[] createArrBmp(Bitmap ... _arrBmp){
		// The varargs form wraps a single bitmap in a one-element array for setBitmap.
		return _arrBmp;
	}
	
}
