/*
 * Text drawn at a stored baseline position plus a draw-time offset. An optional stroke pass is
 * drawn first, so the fill sits on top of its outline. The set variants turn an anchor point into
 * that baseline position using the paint's metrics, so paint must be set before calling them.
 */
package jp.peldavio.realtimemulti;

import android.graphics.Canvas;
import android.graphics.Paint;

class DataLabel {
    String text;      // 表示させる文字列
    Paint paint;            // Paintオブジェクト
    Paint paintStroke;      // 枠線付きの場合に生成
    private float mX;              // 座標(左下)
    private float mY;              // 座標(左下)

    boolean isHidden;      // true: Hidden

    void draw(Canvas canvas) {
        draw(0, 0, canvas);
    }

    void draw(float x, float y, Canvas canvas) {

        if(isHidden) {
            return;
        }

        float textX = mX + x;
        float textY = mY + y;

        if(paintStroke != null) {
            canvas.drawText(text, textX, textY, paintStroke);
        }
        canvas.drawText(text, textX, textY, paint);
    }

    void setText(String text, float x, float y) {
        this.text = text;
        mX = x;
        mY = y;
    }

    void setTextCenter(String text, float x, float y) {
        this.text = text;
        mX = x - paint.measureText(text) / 2;
        // Ascent is negative, so subtracting half of descent+ascent lowers the baseline to centre
        // the glyphs; ascent -30 and descent 8 move it down by 11.
        mY = y - (paint.descent() + paint.ascent()) / 2;
    }

    void setTextRightX(String text, float x, float y) {
        this.text = text;
        // The right edge lands at x: text 40 px wide anchored at 100 starts at 60.
        mX = x - paint.measureText(text);
        mY = y;
    }

    void setTextVerticalY(String text, float x, float y) {
        this.text = text;
        mX = x;
        mY = y - (paint.descent() + paint.ascent()) / 2;
    }
}
