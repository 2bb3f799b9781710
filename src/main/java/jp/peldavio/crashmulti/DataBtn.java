/*
 * Extends DataImg with an optional centred label, a darkened look, and hit testing against a touch
 * gesture. Changing position, size, label text or the label's vertical offset recomputes the label
 * position through upDateLabel, so the label follows the button. A dark button is still drawn, but
 * touch tests ignore it.
 */
package jp.peldavio.crashmulti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

//ボタン画像管理
class DataBtn extends DataImg{
	Paint paintDark;//暗く描写用
	boolean isDark;//暗く描写・タッチ検知OFF
	private float mLabelAdjustY;
	private RectF mExtendRangeRect;
	private DataLabel mLabel;//ボタン中央センタリング文字
	int itemNum;//アイテムがついている場合個数を記憶
	String itemEncryptionText;

	DataBtn(Bitmap bmp){
		super(bmp);
	}

	//アニメーションボタン用コンストラクタ
	DataBtn(Bitmap[] arrBmp){
		super(arrBmp);
	}

	DataBtn(Bitmap bmp, DataLabel label){
		this(bmp);
		mLabel = label;
		upDateLabel();
	}

	@Override
	void draw(Canvas canvas){
		if(isDark){
			super.draw(canvas, paintDark);
		}else{
			super.draw(canvas);
		}
		if(isHidden)	return;
		//Labelが設定されている場合文字を描く
		if(mLabel == null || mLabel.text == null)	return;
		mLabel.draw(canvas);
	}

	@Override
	void draw(float x, float y, Canvas canvas){
		if(isDark){
			super.draw(x, y, canvas, paintDark);
		}else{
			super.draw(x, y, canvas);
		}
		if(isHidden)	return;
		//Labelが設定されている場合文字を描く
		if(mLabel == null || mLabel.text == null)	return;
		mLabel.draw(x, y, canvas);
	}

	//タッチ判定
	boolean isTouch(PointF start, PointF end){
		return isTouchScroll(0, 0, start, end);
	}
	//タッチ判定
	boolean isTouchScroll(float sx, float sy, PointF start, PointF end){
		// A hit needs both the gesture's start and end points inside the rectangle, so a press
		// that slides off the button does not count. Hidden or dark buttons never count as hit.
		if(isHidden || isDark)	return false;
		// getDrawRect hands back the image's own RectF, so the widening below edits that object in
		// place. Each call to getDrawRect resets it first, so the widening does not build up.
		RectF rect = getDrawRect(sx, sy);
		// Every extension value pushes its edge outward: a positive left or top moves that edge
		// left or up.
		if(mExtendRangeRect != null){
			rect.left -= mExtendRangeRect.left;
			rect.top -= mExtendRangeRect.top;
			rect.right += mExtendRangeRect.right;
			rect.bottom += mExtendRangeRect.bottom;
		}
		if(rect.contains(start.x, start.y) && rect.contains(end.x, end.y)){
			return true;
		}else{
			return false;
		}
	}

	//位置指定
	@Override
	void setPos(float x, float y){
		super.setPos(x, y);
		upDateLabel();
	}
	//描写サイズ指定
	@Override
	void setSize(float w, float h){
		super.setSize(w, h);
		upDateLabel();
	}
	//ボタン上の文字更新
	void setLabelText(String label){
		if(mLabel == null)	return;
		mLabel.text = label;
		upDateLabel();
	}
	//ボタン上の画像変更
	void changeImg(int index){
		super.changeBmpIdx(index);
	}

	void setLabelAdjustY(float y){
		mLabelAdjustY = y;
		upDateLabel();
	}

	//Labelx y座標更新
	private void upDateLabel(){
		if(mLabel == null || mLabel.text == null)	return;
		// The label is centred on the button centre. For example, x 100 with width 200 gives
		// labelX 200. mLabelAdjustY then shifts the label down.
		float labelX = x + (getDrawWidth() / 2);
		float labelY = y + (getDrawHeight() / 2) + mLabelAdjustY;
		mLabel.setTextCenter(mLabel.text, labelX, labelY);
	}

	//タッチ判定範囲を指定する
	void setExtendRange(float left, float top, float right, float bottom){
		if(mExtendRangeRect == null)	mExtendRangeRect = new RectF();
		mExtendRangeRect.left = left;
		mExtendRangeRect.top = top;
		mExtendRangeRect.right = right;
		mExtendRangeRect.bottom = bottom;
	}

	@Override
	void release()throws Exception{
		super.release();
	}
}
