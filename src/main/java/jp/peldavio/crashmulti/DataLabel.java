/*
 * Draws a string at a stored baseline position. An optional stroke paint underneath gives an
 * outline. The setters derive that position from the chosen alignment. setTextCenter and the
 * right-aligned setters measure with paint, so paint must be set before calling them.
 */
package jp.peldavio.crashmulti;

import android.graphics.Canvas;
import android.graphics.Paint;

//文字管理
class DataLabel{
	Paint	paint;
	Paint	paintStroke;
	String text;

	private float mX;
	private float mY;
	boolean isHidden;//trueで描写しない

	//自身の座標位置で描く
	void draw(Canvas canvas){
		draw(0, 0, canvas);
	}

	//基準座標を渡し自身の位置と合わせた位置で描く
	void draw(float x, float y, Canvas canvas){
		if(isHidden)	return;
		float calcX = mX + x;
		float calcY = mY + y;
		if(paintStroke != null){
			// The stroke is drawn first so the fill paint lies on top of it.
			canvas.drawText(text, calcX, calcY, paintStroke);
		}
		canvas.drawText(text, calcX, calcY, paint);
	}

	void setText(String text, float x, float y){
		this.text = text;
		mX = x;
		mY = y;
	}

	//座標センタリングして文字を表示する
	void setTextCenter(String text, float x, float y){
		this.text = text;
		mX = x - paint.measureText(text) / 2;
		// Ascent is negative and descent positive, so subtracting half their sum centres the glyph
		// box on y. For example, ascent -20 and descent 6 give baseline y + 7.
		mY = y - (paint.descent() + paint.ascent()) / 2;
	}

	//指定X座標までにテキストを寄せ、文字を表示する
	void setTextRightX(String text, float rx, float y){
		this.text = text;
		mX = rx - paint.measureText(text);
		mY = y;
	}

	//縦のセンタリングのみ行い文字を表示する
	void setTextVerticalY(String text, float x, float vy){
		this.text = text;
		mX = x;
		mY = vy - (paint.descent() + paint.ascent()) / 2;
	}

	//右揃えと、縦のセンタリング
	void setTextRightXVerticalY(String text, float rx, float vy){
		this.text = text;
		mX = rx - paint.measureText(text);
		mY = vy - (paint.descent() + paint.ascent()) / 2;
	}
}
