/*
 * Draws a boss HP bar made of three stacked layers: a border, a back and the gauge itself. Each
 * layer is a left cap and a right cap as TETBitmap plus a middle strip tiled horizontally. The
 * gauge comes in a green set and a red set. initDraw must run first: it creates every piece, lays
 * them out, starts background threads that decode the drawables by name, and builds the centered
 * label. changeBarSize sets how far the gauge clip rectangle reaches from the left edge.
 * drawCanvas paints the layers in order, draws the gauge inside that clip in the color chosen by
 * the last rate, and draws the label last.
 */
package jp.peldavio.tet;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**ボスのHPゲージ 緑と赤の2種類のgaugeを切り替えて描画
 */
public class TETBossGauge
{
	/**ゲージ上のラベル */
	private TETLabel label;
	//ボスのゲージ
	private TETBitmap borderLeft;
	private TETBitmap borderRight;
	private BitmapRepeatHorizontal borderCenter;//横繰り返し
	
	private TETBitmap backLeft;//bossゲージバックの土台
	private TETBitmap backRight;//bossゲージバックの土台
	private BitmapRepeatHorizontal backCenter;//横繰り返し
	
	private TETBitmap gaugeLeft;//bossゲージの緑
	private TETBitmap gaugeRight;//bossゲージの緑
	private BitmapRepeatHorizontal gaugeCenter;//横繰り返し
	private TETBitmap gaugeRedLeft;//赤色ゲージの場合
	private TETBitmap gaugeRedRight;//赤色ゲージの場合
	private BitmapRepeatHorizontal gaugeRedCenter;//横繰り返し

	/**
	 * The gauge clip rectangle spans the full bar when initDraw runs; changeBarSize moves only its
	 * right edge.
	 */
	private RectF gaugeClipRect;//ゲージ伸縮用
	private float gaugeClipMaxWidth;//ゲージ
	/**
	 * Last clamped rate. It starts at 0, so the red set is shown until changeBarSize is first
	 * called.
	 */
	private float rateSave;
	
	
	//高さに合わせたbitmapを横方向に繰り返し描画する
	private class BitmapRepeatHorizontal {
		/**
		 * Holds the strip's area on screen; tiles that overhang its right edge are cut off when
		 * drawn.
		 */
		private RectF clipRect;
		private Rect src;
		private Bitmap bmp;
		/**
		 * Rebuilt as a whole new array by setupDraw, which the loader thread can run while another
		 * thread draws.
		 */
		private volatile RectF[] dstArr;//中で計算
		
		BitmapRepeatHorizontal(){
			clipRect = new RectF();
			src = new Rect();
		}
		
		private void drawCanvas(Canvas canvas) {
			// dstArr stays null until a bitmap is set, so the strip draws nothing before its image
			// has loaded.
			if( dstArr == null ) return;
			canvas.save();
			canvas.clipRect(clipRect);
			for( RectF d : dstArr ){
				canvas.drawBitmap(bmp, src, d, null);
			}
			canvas.restore();
		}

		private void setPos(float x, float y) {
			// offsetTo moves the rectangle and keeps its width and height; setSize then measures
			// from the current left and top.
			clipRect.offsetTo(x, y);
			setupDraw();
		}

		private void setSize(float w, float h) {
			clipRect.right = clipRect.left + w;
			clipRect.bottom = clipRect.top + h;
			setupDraw();
		}

		private void setBitmap(Bitmap bitmap) {
			bmp = bitmap;
			setupDraw();
		}
		private void setupDraw(){
			if( bmp == null )return;
			src = new Rect(0, 0, bmp.getWidth() ,bmp.getHeight() );
			
			
			//たて幅と、引数から繰り返し描画回数を算出
			float rectWidth       = clipRect.bottom - clipRect.top;
			float rectRepeatWidth = (((float)bmp.getWidth() / bmp.getHeight())) * rectWidth;
			int loopCount = (int) Math.ceil( (clipRect.right - clipRect.left) / rectRepeatWidth);
			RectF[] arr = new RectF[loopCount];
			float xPos = 0;
			float y = clipRect.top;
			for( int i = 0 ; i < loopCount ; i++ ){
				xPos = clipRect.left + (rectRepeatWidth * (i) );
				arr[i] = new RectF(xPos, y, xPos + rectRepeatWidth, y + rectWidth);
			}
			dstArr = arr;
		}

		private void doRelease() {
			if( bmp != null) {
				bmp.recycle();
				bmp = null;
			}
		}

	}
	
	
	
	//**ゲージ変更用 0～ 1f */
	public void changeBarSize(float _rate){
		
		_rate  = rateCheck(_rate);
		// For example, a bar 200 wide at rate 0.25 clips the gauge to its leftmost 50.
		float clipX = gaugeClipMaxWidth * _rate;
		gaugeClipRect.right = gaugeClipRect.left + clipX;
		rateSave = _rate;
	}
	
	private float rateCheck(float _rate) {
		//NaN対策
		if(_rate != _rate ) return 0;
		
		//ありそうな計算ミスを整理
		if( _rate < 0f ) return 0;
		
		if( _rate > 1f ) return 1;
		
		return _rate;
	}

	public void setLabelText(String _txt){
		label.setText(_txt);
	}
	
	public void drawCanvas(Canvas _cns){

		//background draw
		borderLeft.drawCanvas(_cns);
		borderRight.drawCanvas(_cns);
		borderCenter.drawCanvas(_cns);
		backLeft.drawCanvas(_cns);
		backRight.drawCanvas(_cns);
		backCenter.drawCanvas(_cns);
		//gauge
		_cns.save();
		_cns.clipRect(gaugeClipRect);
		// Only rates strictly above 0.3 draw green; 0.3 and below draw red.
		if( rateSave > 0.3 ){
			gaugeLeft.drawCanvas(_cns);
			gaugeRight.drawCanvas(_cns);
			gaugeCenter.drawCanvas(_cns);
		}else{
			gaugeRedLeft.drawCanvas(_cns);
			gaugeRedRight.drawCanvas(_cns);
			gaugeRedCenter.drawCanvas(_cns);
		}
		_cns.restore();
		//label
		label.drawCanvas(_cns);
	}
	
	
	
	public void initDraw(float x ,float y ,float w ,float h, float fontSize, Activity act){
		//ゲージのクリップサイズ
		gaugeClipMaxWidth = w;
		// Sets up the clip rectangle before the layers are built; all the layers share the same x,
		// y, w and h.
		gaugeClipRect = new RectF(x, y, x + w  , y + h);
		//ここでinitして背景をつくっちゃう。
		initDrawBorder(x,y,w,h,act);
		
		//ボスゲージ背景
		initDrawGaugeBack(x, y, w, h, act);
		
		//ボスゲージ
		initDrawGauge(x, y, w, h, act);

		
		
		Paint p = TETLabel.createPaint(fontSize,Color.WHITE);
		Paint ps = TETLabel.createPaintStroke(fontSize, Color.rgb(0, 50, 10), fontSize/5);
		label = new TETLabel();
		label.paint = p;
		label.paintStroke = ps;
		label.alignment = 1;
		// The label is placed at the center of the bar.
		label.setPos(x + (w / 2), y + (h / 2));
		
	}

	
	private void initDrawBorder( final float x,final float y,float w, float h, final Activity act){
		//左右端の描画幅
		float vDrawW = h * 0.7368421f;
		borderLeft = new TETBitmap();
		borderLeft.setPos(x, y);
		borderLeft.setSize(vDrawW ,h);

		borderRight = new TETBitmap();
		borderRight.setPos(x + w - vDrawW ,y);
		borderRight.setSize(vDrawW ,h);
		
		borderCenter = new BitmapRepeatHorizontal();
		borderCenter.setPos(x + vDrawW ,y);
		borderCenter.setSize(w - (vDrawW * 2) ,h);

		// Positions and sizes are set before this thread starts, so each setBitmap can work out
		// its scale at once. Until loading finishes, the caps and strips draw nothing.
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					borderLeft.setBitmap( loadBitmapName("online_hpf_l",act) );
					borderRight.setBitmap(loadBitmapName("online_hpf_r",act) );
					borderCenter.setBitmap(loadBitmapName("online_hpf_m",act) );
					
				}
			}
		).start();
	}
	
	private void initDrawGaugeBack( final float x ,final float y,float w, float h, final Activity act){
		//左右端の描画幅
		//background
		float vDrawW = h * 0.7368421f;
		backLeft = new TETBitmap();
		backLeft.setPos(x, y);
		backLeft.setSize(vDrawW ,h);
		
		backRight = new TETBitmap();
		backRight.setPos(x + w - vDrawW ,y);
		backRight.setSize(vDrawW ,h);
		
		backCenter = new BitmapRepeatHorizontal();
		backCenter.setPos(x + vDrawW ,y);
		backCenter.setSize(w - (vDrawW * 2) ,h);
		
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						backLeft.setBitmap(loadBitmapName("online_hpb_l",act) );
						backRight.setBitmap(loadBitmapName("online_hpb_r",act) );
						backCenter.setBitmap(loadBitmapName("online_hpb_m",act) );
					}
				}
		).start();
	}
	
	private void initDrawGauge( final float x ,final float y,float w, float h, final Activity act){
		//左右端の描画幅
		float vDrawW = h * 0.7368421f;
		// Green and red pieces share one geometry, so switching color at the threshold does not
		// move the bar.
		float centerDrawW = w - (vDrawW * 2);
		gaugeLeft = new TETBitmap();
		gaugeLeft.setPos(x, y);
		gaugeLeft.setSize(vDrawW ,h);
		//red
		gaugeRedLeft = new TETBitmap();
		gaugeRedLeft.setPos(x, y);
		gaugeRedLeft.setSize(vDrawW ,h);
		
		
		gaugeRight = new TETBitmap();
		gaugeRight.setPos(x + w - vDrawW ,y);
		gaugeRight.setSize(vDrawW ,h);
		//red
		gaugeRedRight = new TETBitmap();
		gaugeRedRight.setPos(x + w - vDrawW ,y);
		gaugeRedRight.setSize(vDrawW ,h);
		
		
		gaugeCenter = new BitmapRepeatHorizontal();
		gaugeCenter.setPos(x + vDrawW ,y);
		gaugeCenter.setSize(centerDrawW ,h);
		//red
		gaugeRedCenter = new BitmapRepeatHorizontal();
		gaugeRedCenter.setPos(x + vDrawW ,y);
		gaugeRedCenter.setSize(centerDrawW ,h);
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						gaugeLeft.setBitmap( loadBitmapName("online_hp_l",act) );
						gaugeRight.setBitmap(loadBitmapName("online_hp_r",act) );
						gaugeCenter.setBitmap(loadBitmapName("online_hp_m",act) );
						gaugeRedLeft.setBitmap( loadBitmapName("online_hpr_l",act) );
						gaugeRedRight.setBitmap(loadBitmapName("online_hpr_r",act) );
						gaugeRedCenter.setBitmap(loadBitmapName("online_hpr_m",act) );
						
					}
				}
		).start();
	}

	
	
	//名前だけでBitmapを生成・・
	private Bitmap loadBitmapName( String name, Activity act){
		Resources res = act.getResources();
		// Looks up a drawable resource id by name in the app's package, then decodes it.
		Bitmap b = BitmapFactory.decodeResource( res , res.getIdentifier(name, "drawable", act.getPackageName() ) );
		return b;
	}
	
	
	/** インスタンス削除用 */
	public void doRelease() {
		// Recycles the bitmaps of all twelve pieces.
		borderLeft.doRelease();
		borderRight.doRelease();
		borderCenter.doRelease();
		backLeft.doRelease();
		backRight.doRelease();
		backCenter.doRelease();
		
		gaugeLeft.doRelease();
		gaugeRight.doRelease();
		gaugeCenter.doRelease();
		
		gaugeRedLeft.doRelease();
		gaugeRedRight.doRelease();
		gaugeRedCenter.doRelease();
	}
	
}
