/*
 * Animates a warning marker: circleSet or rectSet picks the shape and frame count, then each
 * drawCanvas call after startDelay frames draws the full area in the main paint, a growing fill in
 * the sub paint and the outline in the border paint, and grows the fill one step. The fill starts
 * empty and reaches full size on the last frame, after which isDrawEnd turns true.
 */
package jp.peldavio.tet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

class TETDataWarning {
    int startDelay = 0;

    private Paint paintMain;
    private Paint paintSub;
    private Paint paintBorder;

    private int drawType = 0;
    private int drawCount = 0;

    private final static int TYPE_CIRCLE = 1;
    private final static int TYPE_RECT = 2;

    private TETDataUnit centerTarget;
    private float circleCx = 0;
    private float circleCy = 0;
    private float circleRadiusMain = 0;
    private float circleRadiusSub = 0;
    private float circleRadiusSum = 0;

    private RectF rectMain;
    private RectF rectSub;
    private int rectDirection = 0;
    private float rectSizeSum = 0;

    boolean isDrawEnd = false;

    private TETDataWarning() {}

    TETDataWarning(Paint paintWarningMain, Paint paintWarningSub, Paint paintWarningBorder) {
        this();
        this.paintMain = paintWarningMain;
        this.paintSub = paintWarningSub;
        this.paintBorder = paintWarningBorder;
    }

    void drawCanvas(Canvas canvas) {
        if (startDelay > 0) {
            startDelay--;
            return;
        }

        switch (drawType) {
            case TYPE_CIRCLE :
                circleDraw(canvas);
                break;
            case TYPE_RECT :
                rectDraw(canvas);
                break;
        }
        // Checked after drawing, so frame 5 draws five frames and the last one is shown.
        if (--drawCount <= 0) {
            isDrawEnd = true;
        }
    }

    void circleSet(int frame, TETDataUnit target, float dx, float dy, float r) {
        this.centerTarget = target;
        this.circleCx = dx;
        this.circleCy = dy;
        this.circleRadiusMain = r;
        this.circleRadiusSub = 0;
        // Stepping by r/(frame-1) takes the sub circle from 0 on the first frame to r on the last,
        // e.g. r 40 over 5 frames grows 10 per frame; frame must exceed 1.
        this.circleRadiusSum = circleRadiusMain / (frame - 1);
        drawType = TYPE_CIRCLE;
        drawCount = frame;
    }

    private void circleDraw(Canvas canvas) {
        float cx = circleCx;
        float cy = circleCy;
        if (centerTarget != null) {
            // The target's center is read each frame, so the circle follows the unit.
            cx = cx + centerTarget.getBaseCenterX();
            cy = cy + centerTarget.getBaseCenterY();
        }
        canvas.drawCircle(cx, cy, circleRadiusMain, paintMain);
        canvas.drawCircle(cx, cy, circleRadiusSub, paintSub);
        canvas.drawCircle(cx, cy, circleRadiusMain, paintBorder);

        circleRadiusSub += circleRadiusSum;
    }

    void rectSet(int frame, int direction, RectF rect) {
        this.rectMain = rect;
        // The sub rect is a copy collapsed onto the edge it grows from, while rectMain keeps the
        // caller's RectF.
        this.rectSub = new RectF(rect);
        this.rectDirection = direction;
        float sizeTotal = 0;
        switch (direction) {
            case 0 : // 下から上へ伸びる
                sizeTotal= rectHeight(rect);
                rectSub.top = rectSub.bottom;
                break;
            case 1 : // 左から右へ伸びる
                sizeTotal= rectWidth(rect);
                rectSub.right = rectSub.left;
                break;
            case 2 : // 上から下へ伸びる
                sizeTotal= rectHeight(rect);
                rectSub.bottom = rectSub.top;
                break;
            case 3 : // 右から左へ伸びる
                sizeTotal = rectWidth(rect);
                rectSub.left = rectSub.right;
                break;
        }
        // Same stepping as the circle, e.g. height 100 over 5 frames grows 25 per frame.
        rectSizeSum = sizeTotal / (frame - 1);
        drawType = TYPE_RECT;
        drawCount = frame;
    }

    private void rectDraw(Canvas canvas) {
        canvas.drawRect(rectMain, paintMain);
        canvas.drawRect(rectSub, paintSub);
        canvas.drawRect(rectMain, paintBorder);

        switch (rectDirection) {
            case 0 : // 下から上へ伸びる
                rectSub.top -= rectSizeSum;
                break;
            case 1 : // 左から右へ伸びる
                rectSub.right += rectSizeSum;
                break;
            case 2 : // 上から下へ伸びる
                rectSub.bottom += rectSizeSum;
                break;
            case 3 : // 右から左へ伸びる
                rectSub.left -= rectSizeSum;
                break;
        }
    }

    private float rectWidth(RectF r) {
        return r.right - r.left;
    }

    private float rectHeight(RectF r) {
        return r.bottom - r.top;
    }
}
