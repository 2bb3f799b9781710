/*
 * Bar gauge: the inherited image is the background, and gaugeImg, kept at the same position, is
 * stretched horizontally to show num as a fraction of maxNum. numLabel can add text. setPos and
 * setSize keep both images aligned, and setSize empties the bar until a setNum method runs. maxNum
 * must be set before any setNum call.
 */
package jp.peldavio.crashmulti;

import android.graphics.Bitmap;
import android.graphics.Canvas;

//数値ゲージ管理
class DataGauge extends DataImg{
	float maxNum;//最大値
	DataLabel numLabel;
	DataImg gaugeImg;

	DataGauge(Bitmap grayBmp, Bitmap lightBmp){
		super(grayBmp);
		gaugeImg = new DataImg(lightBmp);
	}

	DataGauge(Bitmap bmp){
		super(bmp);
		isHidden = true;//最初はhiddenにしておく
		gaugeImg = new DataImg(bmp);
	}

	DataGauge(Bitmap[] arrBmp){
		super(arrBmp[0]);
		isHidden = true;//最初はhiddenにしておく
		gaugeImg = new DataImg(arrBmp);
	}

	@Override
	void draw(Canvas canvas){
		super.draw(canvas);
		gaugeImg.draw(canvas);
		if(numLabel == null)	return;
		numLabel.draw(canvas);
	}

	@Override
	void draw(float x, float y, Canvas canvas){
		super.draw(x, y, canvas);
		gaugeImg.draw(x, y, canvas);
		if(numLabel == null)	return;
		numLabel.draw(x, y, canvas);
	}

	//ゲージ数値反映
	void setNum(float num){
		// Bar width scales linearly: maxNum 200, width 100 and num 50 give 25. A maxNum of 0 gives
		// an infinite or NaN width under float division.
		float gaugeW = (num / maxNum) * getDrawWidth();
		gaugeImg.setSize(gaugeW, getDrawHeight());
	}

	//ゲージ数値反映
	void setNumHpGauge(int num){
		setNum(num);
		int maxNum = (int)this.maxNum;
		// The text is right-aligned 5 units inside the gauge's right edge and centred 14 below its
		// top. numLabel must be non-null here.
		float calcX = x + getDrawWidth() - 5;
		float calcY = y + 14;
		numLabel.setTextRightXVerticalY(num + " / " + maxNum, calcX, calcY);
	}

	void setNumStatusGauge(int num, String text){
		float gaugeW = (num / maxNum) * getDrawWidth();
		// Status bars stay at least 2 units wide, so a zero value still shows a sliver.
		gaugeW = gaugeW < 2 ? 2 : gaugeW;
		gaugeImg.setSize(gaugeW, getDrawHeight());
		float calcX = x + 5;
		float calcY = y + getDrawHeight() / 2;
		numLabel.setTextVerticalY(text, calcX, calcY);
	}

	//ゲージ数値反映 テキストなし
	void setNumStatusGauge(float num){
		float gaugeW = (num / maxNum) * getDrawWidth();
		gaugeW = gaugeW < 2 ? 2 : gaugeW;
		gaugeImg.setSize(gaugeW, getDrawHeight());
	}

	//Label表示 ゲージの中心位置に表示
	void setLabelTextGaugeCenter(String text){
		float calcX = x + getDrawWidth() / 2;
		float calcY = y + getDrawHeight() / 2;
		numLabel.setTextCenter(text, calcX, calcY);
	}

	//位置指定
	@Override
	void setPos(float x, float y){
		super.setPos(x, y);
		gaugeImg.setPos(x, y);
	}

	//描写サイズ指定
	@Override
	void setSize(float w, float h){
		super.setSize(w, h);
		gaugeImg.setSize(0, h);
	}

	@Override
	void release()throws Exception{
		super.release();
		gaugeImg.release();
	}
}
