/*
 * Text drawn straight onto a Canvas at a stored position, with an optional outline paint under the
 * fill paint. The position moves by setPos or addPos, and drawCanvas can add an outside offset,
 * then shifts x for center or right alignment using the fill paint's measured width. Both paints
 * are public and start null, so nothing is drawn until paint is set.
 */
package jp.peldavio.tet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Canvasに描く文字ラベル（Viewではない）
 */
public class TETLabel {

    public Paint paint;
    public Paint paintStroke;

    /** 0 左揃え, 1 中央揃え, 2 右揃え（位置のXが基準） */
    public int alignment = 0;
    public int drawCount = 0;

    private String text = "";
    private float posX;
    private float posY;

    public TETLabel() {
    }

    public static Paint createPaint(float size, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        return paint;
    }

    /**
     * Same bold, anti-aliased base as createPaint, but stroked, for the outline drawn beneath the
     * fill.
     */
    public static Paint createPaintStroke(float size, int color, float width) {
        Paint paint = createPaint(size, color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setPos(float x, float y) {
        posX = x;
        posY = y;
    }

    public void addPos(float x, float y) {
        posX += x;
        posY += y;
    }

    public float getTextWidth() {
        return getTextWidth(text);
    }

    public float getTextWidth(String str) {
        // Returns 0 for null text or no fill paint, so alignment then causes no shift.
        if (str == null || paint == null) return 0f;
        return paint.measureText(str);
    }

    //自身の座標位置で描く
    public void drawCanvas(Canvas canvas) {
        drawCanvas(0f, 0f, canvas);
    }

    //基準座標を渡し自身の位置と合わせた位置で描く（縁取りが先、塗りが上）
    public void drawCanvas(float dx, float dy, Canvas canvas) {
        // Null text or no fill paint skips drawing; a null paintStroke only drops the outline.
        if (text == null || paint == null) return;
        float x = posX + dx;
        float y = posY + dy;
        // Example: x 100 and width 40 give 80 when centered and 60 when right-aligned.
        if (alignment == 1) {
            x -= getTextWidth() / 2f;
        } else if (alignment == 2) {
            x -= getTextWidth();
        }
        if (paintStroke != null) {
            canvas.drawText(text, x, y, paintStroke);
        }
        canvas.drawText(text, x, y, paint);
    }
}
