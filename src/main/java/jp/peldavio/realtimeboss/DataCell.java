/*
 * Holds one board cell: its tile bitmap plus three overlay layers (a warning arrow, a warning
 * circle and a flame animation) and a one-frame tap flash. Each overlay is shown by setting a
 * frame counter. drawCanvas or drawCanvasWarningArrow then lowers that counter by one on each call
 * while drawing, so an overlay lasts as many draw calls as its count. The arrow is drawn by its
 * own method, so the caller can layer it separately from the rest of the cell. setPos puts every
 * layer at the same corner and centres the shorter arrow vertically in the 250 by 250 cell.
 */
package jp.peldavio.realtimeboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import jp.peldavio.tet.TETBitmap;

/*******************************************
* DataCell
* セル一枚一枚のデータ管理
*******************************************/
class DataCell {
	
	//セルインデックス
	int idx;
	
	//セル画像用の構造体
	private TETBitmap bmpDataCell;
	private TETBitmap bmpDataWarningArrow;
	private TETBitmap bmpDataWarningCircle;
	private TETBitmap bmpDataFlame;
	
	//描画カウント
	private int drawCountFlame;
	/**
	 * These are the draw calls left for each overlay, and zero hides it.
	 */
	private int drawCountWarningArrow;
	private int drawCountWarningCircle;
	private int tapFlashCount;
	
	//タップ点灯用
	private Paint tapFlashPaint;
	
	//セルの警告点滅用の効果
	Paint paintWarFlash;
	
	/*******************************************
	* メソッド：コンストラクタ
	*******************************************/
	DataCell(){
		
		bmpDataCell = new TETBitmap();
		
		// Every layer uses this 250 size; setPos repeats 250 as a literal, so the two must change
		// together.
		float cellW = 250;
		
		//セルの描画サイズセット
		bmpDataCell.setSize(cellW, cellW);
		
		bmpDataWarningArrow = new TETBitmap();
		// The arrow height is 0.30714285 of the cell size, about 76.8 for a 250 cell.
		float waH = 0.30714285F * cellW;
		bmpDataWarningArrow.setSize(cellW, waH);
		
		bmpDataWarningCircle = new TETBitmap();
		bmpDataWarningCircle.setSize(cellW, cellW);
		
		bmpDataFlame = new TETBitmap();
		bmpDataFlame.setSize(cellW, cellW);
		
		tapFlashPaint = new Paint();
		tapFlashPaint.setColor(Color.WHITE);
		// An alpha of 90 out of 255 gives a faint white wash over the tile.
		tapFlashPaint.setAlpha(90);
		
	}
	
	/*******************************************
	* 攻撃予告ドローアブルを表示する
	*******************************************/
	void showWarningArrow(){
		showWarningArrow(0);
	}
	/**
	 * The angle is stored on the arrow bitmap, and the arrow shows for 100 calls of
	 * drawCanvasWarningArrow.
	 */
	void showWarningArrow(int a){
		
		bmpDataWarningArrow.angle = a;
		
		drawCountWarningArrow = 100;
		
	}
	
	/*******************************************
	* 攻撃予告ドローアブルを非表示にする
	*******************************************/
	void hideWarningArrow(){
		drawCountWarningArrow = 0;
	}
	
	/*******************************************
	* 攻撃予告丸型ドローアブルを表示にする
	*******************************************/
	void showWarningCircle(){
		drawCountWarningCircle = 100;
	}
	/**
	 * This overload lets the caller choose how many draw calls the circle stays visible.
	 */
	void showWarningCircle(int count){
		drawCountWarningCircle = count;
	}
	
	/*******************************************
	* 攻撃予告丸型ドローアブルを非表示にする
	*******************************************/
	void hideWarningCircle(){
		
		drawCountWarningCircle = 0;
		
	}
	
	/*******************************************
	* ワザ破壊の前後処理
	*******************************************/
	DataUnit flameUser;
	/**
	 * flameUser is kept so GameBattle.checkFlameCellDamage can apply this unit's flame damage to
	 * whoever stands here. The flame lasts 300 draw calls.
	 */
	void setFlame(DataUnit cellUser) {
		flameUser = cellUser;
		drawCountFlame = 300;
	}
	/**
	 * This turns false right after the draw call that uses up the last flame frame.
	 */
	boolean isFlame() {
		
		return drawCountFlame > 0 ? true : false;
		
	}
	
	/*******************************************
	* 描画処理
	*******************************************/
	void drawCanvas(boolean upDate, Canvas c) {
		
		// The draw order is tile, tap flash, flame, then warning circle, each over the one before.
		// Counters only fall inside this method, so a cell that is not drawn keeps its overlays.
		bmpDataCell.drawCanvas(c);
		
		//タップ点灯
		if(tapFlashCount > 0){
			tapFlashCount--;
			// A tapFlashCount of 1 means the flash covers exactly one draw call.
			c.drawRect(new RectF(bmpDataCell.getDrawRect()), tapFlashPaint);
		}
		
		//ワザ破壊
		if(drawCountFlame > 0){
			drawCountFlame--;
			// Flame frames advance only when upDate is true, but the counter falls on every draw.
			bmpDataFlame.drawCanvas(c);
			
			//アニメーション
			if(upDate) bmpDataFlame.setNextBmpIdx();
			
		}
		
		//攻撃警告円
		if(drawCountWarningCircle > 0){
			drawCountWarningCircle--;
			// Both warning layers draw with paintWarFlash, which is set from outside this class.
			bmpDataWarningCircle.drawCanvas(c, paintWarFlash);
		}
		
	}
	
	/*******************************************
	* 描画処理(警告矢印)
	*******************************************/
	void drawCanvasWarningArrow(Canvas c){
		
		if(drawCountWarningArrow > 0){
			drawCountWarningArrow--;
			bmpDataWarningArrow.drawCanvas(c, paintWarFlash);
		}
		
	}
	
	/*******************************************
	* セル位置のセット
	*******************************************/
	void setPos(int x, int y) {
		bmpDataCell.setPos(x, y);
		
		bmpDataWarningCircle.setPos(x, y);
		bmpDataFlame.setPos(x, y);
		
		//中央に配置
		float yy = y + (250.0f - bmpDataWarningArrow.getDrawHeight()) / 2;
		// For example, with the 76.8-high arrow, yy is y + (250 - 76.8) / 2, about y + 86.6.
		bmpDataWarningArrow.setPos(x, yy);
	}
	
	/*******************************************
	* セルがタッチされたかの判定
	*******************************************/
	boolean isTouch(float x, float y) {
		// The hit test uses only the tile's draw rectangle.
		return bmpDataCell.getDrawRect().contains(x, y);
	}
	
	/*******************************************
	* セルがタップされたフラグオン
	*******************************************/
	void setTapFlash() {
		tapFlashCount = 1;
	}
	
	/*******************************************
	* セルのビットマップセット
	*******************************************/
	void setBitmapCell(Bitmap b) {
		bmpDataCell.setBitmap(b);
	}
	void setBitmapWarA(Bitmap b) {
		bmpDataWarningArrow.setBitmap(b);
	}
	void setBitmapWarB(Bitmap b) {
		bmpDataWarningCircle.setBitmap(b);
	}
	/**
	 * The flame takes an array of frames, which drawCanvas steps through with setNextBmpIdx.
	 */
	void setBitmapFlame(Bitmap[] b) {
		bmpDataFlame.setBitmap(b);
	}
	
	/*******************************************
	* 破棄処理
	*******************************************/
	void doRelease(){
		bmpDataCell.doRelease();
		bmpDataWarningArrow.doRelease();
		bmpDataWarningCircle.doRelease();
	}
}
