/*
 * Holds one item's icon, dimmed overlay, label and counts, and draws it either on a scrolling page
 * or at a given point according to a status.
 */
package jp.peldavio.itemdeck;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class DataItem {
	int idx;
	Bitmap iconImg;
	Bitmap blackImg;   
	PointF pos;
    float width;
    float height;
	Paint paint;
	Paint paintStroke;
	String numText;
	String name;
	String code;
	boolean notAvailableFlag;	//無い 使えない
	boolean sortFlag;
	boolean setDeckFlag;
	int useNum;		//デッキに入ってる数
	private RectF mRect = new RectF();

	// アイコン・名前・個数の描画 ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝ //
	public void drawPageIcon(float scrollX, boolean highlight, Canvas g) {
		float x = pos.x + scrollX;
		float y = pos.y;
		// アイコン
		g.drawBitmap(iconImg, x, y, null);
		// 使用不可 ハイライト
		if (highlight || notAvailableFlag) {
			g.drawBitmap(blackImg, x, y, null);
		}
		// アイテム名
		float top = y + 127;
		// Text is centred on x+73, so a name 40 pixels wide starts at x+53. Drawing with
		// paintStroke first leaves the fill on top as an outline.
		float left = x + 73 - paint.measureText(name) / 2;
		// アイテム数
		float left2 = x + 73 - paint.measureText(numText) / 2;
		float top2 = y + 155;

		//名前
		g.drawText(name, left, top, paintStroke);
		g.drawText(name, left, top, paint);
		
		//個数  手持ちの数
		g.drawText(numText, left2, top2, paintStroke);
		g.drawText(numText, left2, top2, paint);
				
	}

	// 状態に応じてアイコンをCanvasにDraw ＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝ //
	public void drawIcon(float x, float y, int status, Canvas g){
		if (status == 0) {
			g.drawBitmap(iconImg, x, y, null);
		} else if (status == 1) {
			g.drawBitmap(iconImg, x, y, null);
			g.drawBitmap(blackImg, x, y, null);
		} else if (status == 2) {
			g.drawBitmap(blackImg, x, y, null);
			g.drawBitmap(iconImg, x, y - 10, null);
		}
	}

	/**
	 * Each call returns the same mRect, so its values change on the next call.
	 */
	public RectF getDrawRect(float scrollX) {
		float x = pos.x + scrollX;
		mRect.left = x;
		mRect.top = pos.y;
		mRect.right = x + width;
		mRect.bottom = pos.y + height;
		return mRect;
	}
}
