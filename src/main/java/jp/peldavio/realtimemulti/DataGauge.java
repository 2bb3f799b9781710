/*
 * A bar gauge drawn as a frame image with an inner fill image and an optional number label on top.
 * The fill width is set in proportion to a value over maxNum. Moving the gauge moves the fill with
 * it, while resizing starts the fill again at zero width. The one-bitmap and array constructors
 * hide the frame, so only the fill and the label show.
 */
package jp.peldavio.realtimemulti;

import android.graphics.Bitmap;
import android.graphics.Canvas;

class DataGauge extends DataImg {
    // maxNum     ゲージの最大の数値
    float maxNum;
    // gaugeImg    ゲージの色と中の画像
    DataImg gaugeImg;
    // numLabel   数値のラベル
    DataLabel numLabel;

    DataGauge(Bitmap bmp0, Bitmap bmp1) {
        super(bmp0);

        gaugeImg = new DataImg(bmp1);
    }
    DataGauge(Bitmap bmp0) {
        super(bmp0);

        isHidden = true;

        gaugeImg = new DataImg(bmp0);
    }
    DataGauge(Bitmap[] arrBmp) {
        super(arrBmp[0]);

        isHidden = true;

        gaugeImg = new DataImg(arrBmp);
    }

    @Override
    void draw(Canvas canvas) {
        // ゲージ枠を描画
        super.draw(canvas);
        // ゲージ本体を描画
        gaugeImg.draw(canvas);
        // 数値を描画
        if(numLabel != null) {
            numLabel.draw(canvas);
        }
    }

    @Override
    void draw(float x, float y, Canvas canvas) {
        // ゲージ枠を描画
        super.draw(x, y, canvas);
        // ゲージ本体を描画
        gaugeImg.draw(x, y, canvas);
        // 数値を描画
        if(numLabel != null) {
            numLabel.draw(x, y, canvas);
        }
    }

    void setNum(float num) {
        // maxNum must be set first, because 0 gives Infinity or NaN. Example: num 50 with maxNum
        // 200 and width 80 gives a fill width of 20.
        float w = (num / maxNum) * getDrawWidth();
        float h = getDrawHeight();
        gaugeImg.setSize(w, h);
    }

    void setNumHpGauge(int num) {
        setNum(num);

        // ゲージに数値を表示
        String text = String.valueOf(num);
        // The number is right-aligned 3 px inside the right edge and 11 px below the top; numLabel
        // must already exist or this throws.
        float labelX = x + getDrawWidth() - 3;
        float labelY = y + 11;
        numLabel.setTextRightX(text, labelX, labelY);
    }

    void setNumStatusGauge(int num, String str) {
        float w = (num / maxNum) * getDrawWidth();
        // Clamped to 2 px, so a zero value still draws a thin sliver.
        if(w < 2) {
            w = 2;
        }
        float h = getDrawHeight();
        gaugeImg.setSize(w, h);

        // ゲージに数値を表示
        float labelX = x + 5;
        float labelY = y + getDrawHeight() / 2;
        numLabel.setTextVerticalY(str, labelX, labelY);
    }

    void setNumStatusGauge(float num) {
        float w = (num / maxNum) * getDrawWidth();
        if(w < 2) {
            w = 2;
        }
        float h = getDrawHeight();
        gaugeImg.setSize(w, h);
    }

    @Override
    void setPos(float x, float y) {
        super.setPos(x, y);
        gaugeImg.setPos(x, y);
    }

    @Override
    void setSize(float w, float h) {
        super.setSize(w, h);

        // ゲージ本体の幅は0から開始
        gaugeImg.setSize(0, h);
    }

    @Override
    void release() throws Exception {
        super.release();
        gaugeImg.release();
    }
}
