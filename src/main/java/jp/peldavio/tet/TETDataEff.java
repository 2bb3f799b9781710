/*
 * Drives one animated effect frame by frame: each drawCanvas call, once the start delay has run
 * out, draws by kind (81 growing rings, 82 a polyline fed point by point, 83 a circle, otherwise
 * the inherited bitmap), then upDateTransform steps the scale, straight move, parabola and alpha
 * counters that the set methods loaded. All counts are in drawn frames. The owner keeps calling
 * drawCanvas until isDrawEnd turns true.
 */
package jp.peldavio.tet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

public class TETDataEff extends TETBitmap {
    private int kind = 0;

    private int drawStartDelayCount = 0;
    private int drawEndDelayCount = 0;

    private float moveAddX = 0.0f;
    private float moveAddY = 0.0f;
    private int moveAddCount = 0;

    private float moveAddUpX = 0.0f;
    private float moveAddUpY = 0.0f;
    private int moveAddUpCount = 0;

    private float parabolaStartY = 0.0f;
    private float parabolaA = 0.0f;
    private float parabolaB = 0.0f;
    private float parabolaAddX = 0.0f;
    private int parabolaCount = 0;
    private float parabolaAddXSum = 0;

    private float alphaAdd = 0.0f;
    private int alphaAddCount = 0;

    private float scaleAdd = 0.0f;
    private float scaleAddSum = 0.0f;
    private int scaleAddCount = 0;

    /**
     * Frames each bitmap index stays shown; with 0 the end check passes on every frame.
     */
    int drawCount = 0;
    private int count = 0;

    int ballRadius = 0;

    int ringRadius = 0;
    boolean isDrawEnd = false;

    Path path = null;
    ArrayList<PointF> pathPointArr = null;
    int pathPointChangeInterval = 0;

    public TETDataUnit target = null;

    TETDataEff(int kind) {
        super();
        this.kind = kind;
    }

    public void setDrawStartDelay(int val) {
        drawStartDelayCount = val;
    }

    public void setDrawEndDelay(int val) {
        drawEndDelayCount = val;
    }

    /**
     * Turns the distance into a per-frame step, e.g. 10 frames from x 0 to 100 gives 10 per frame;
     * frame must be positive.
     */
    public void setMove(int frame, float startX, float startY, float endX, float endY) {
        setMove(frame, (endX - startX) / frame, (endY - startY) / frame);
    }

    public void setMove(int frame, float addX, float addY) {
        moveAddX = addX;
        moveAddY = addY;
        moveAddCount = frame;
    }

    /**
     * Added to the move step after each step while both counters last, giving acceleration; only
     * acts during setMove's frames.
     */
    public void setMoveUp(int frame, float addX, float addY) {
        moveAddUpX = addX;
        moveAddUpY = addY;
        moveAddUpCount = frame;
    }

    public void setParabolaMove(int frame, float startX, float startY, float endX, float endY) {
        this.parabolaStartY = startY;
        // y = ax^2 + bx + c

        // 角度をとります
        double angle = Math.atan2(endY - startY, endX - startX) * 180 / Math.PI;
        // 角度の半分から50度引きます
        double angle2 = angle - (angle * 0.5 + 50);
        // 角度からb係数が出ます
        this.parabolaB = (float)Math.tan(Math.toRadians(angle2));

        // 始点を原点に移動
        // y = ax^2 + bx
        // 式に通過点を代入します
        // (endY - startY) = a * (endX - startX)^2 + b * (endX - startX)
        // あとはaだけ求めます
        double ax = endX - startX;
        double ay = endY - startY;
        ay = ay - (this.parabolaB * ax);
        // Example: target 100 to the right at the same height gives angle 0, angle2 -50, b ≈ -1.19
        // (an upward start, as screen y grows down), then ay ≈ 119.2 and a ≈ 0.0119, so the curve
        // is back at height 0 at x 100. endX must differ from startX.
        this.parabolaA = (float)(ay / (ax * ax));

        this.parabolaAddX = (float)ax / frame;
        this.parabolaCount = frame;
    }

    // 上下が逆転した放物線
    public void setParabolaMoveReverse(int frame, float startX, float startY, float endX, float endY) {
        // Swapping the Y values and then negating a and b mirrors the curve vertically while it
        // still ends at endY, since -f(dx) = -(startY - endY).
        setParabolaMove(frame, startX, endY, endX, startY);
        this.parabolaStartY = startY;
        this.parabolaA = -this.parabolaA;
        this.parabolaB = -this.parabolaB;
    }

    /**
     * Alpha moves by addAlpha per frame, clamped to 0..255, e.g. 255 with -25 over 10 frames ends
     * at 5.
     */
    public void setAlphaChange(int frame, int startAlpha, int addAlpha) {
        if (paintDefault == null) {
            paintDefault = new Paint();
        }
        paintDefault.setAlpha(startAlpha);
        alphaAdd = addAlpha;
        alphaAddCount = frame;
    }

    /**
     * Scale is cumulative: after n frames it is 1 plus n times addScale, e.g. 0.1 for 5 frames
     * gives 1.5.
     */
    public void setScaleChange(int frame, float addScale) {
        this.scaleAdd = addScale;
        this.scaleAddCount = frame;
    }

    @Override
    public void drawCanvas(Canvas canvas) {
        // While the delay is positive the frame is skipped entirely: nothing is drawn, moved or
        // counted.
        if (drawStartDelayCount-- > 0) {
            return;
        }
        switch (kind) {
            case 81 : // 爆風
                drawCanvasBlow(canvas);
                break;
            case 82 : // 軌跡
                drawCanvasPath(canvas);
                break;
            case 83 : // 球
                drawCanvasBall(canvas);
                break;
            default :
                if (target != null) {
                    super.drawCanvas(target.baseX, target.baseY, canvas);
                }
                else {
                    super.drawCanvas(canvas);
                }
                break;
        }

        upDateTransform();
        // With drawCount 3 and two bitmaps, count 3 switches to index 1 and count 6 reaches the
        // end check.
        if (++count >= drawCount * (bmpIdx + 1)) {
            if (arrBmp != null && bmpIdx + 1 < arrBmp.length) {
                bmpIdx++;
            } else {
                // Ending waits for the straight move to finish, then for drawEndDelayCount more
                // such frames (2 ends on the third); parabola, scale and alpha are not checked.
                if (moveAddCount <= 0 && drawEndDelayCount-- <= 0) {
                    isDrawEnd = true;
                }
            }
        }
    }

    private void drawCanvasBlow(Canvas canvas) {
        canvas.drawCircle(drawX, drawY, ringRadius, paintDefault);
        // The inner ring trails the outer by 60 once there is room; both grow 60 per frame.
        if (ringRadius >= 60) {
            canvas.drawCircle(drawX, drawY, ringRadius - 60, paintDefault);
        }
        ringRadius += 60;
    }

    private void drawCanvasPath(Canvas canvas) {
        // Appends the head point every pathPointChangeInterval frames, starting with moveTo; count
        // starts at 0, so the first drawn frame adds the first point. The interval must be
        // nonzero.
        if (count % pathPointChangeInterval == 0) {
            if (pathPointArr != null && pathPointArr.size() > 0) {
                PointF point = pathPointArr.get(0);
                if (path.isEmpty()) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
                pathPointArr.remove(0);
            }
        }
        canvas.drawPath(path, paintDefault);
    }

    private void drawCanvasBall(Canvas canvas) {
        canvas.drawCircle(drawX, drawY, ballRadius, paintDefault);
    }

    private void upDateTransform() {
        if (scaleAddCount > 0) {
            scaleAddCount--;
            scaleAddSum += scaleAdd;
            float fscale = scaleAddSum + 1.0f;
            changeScaleSize(fscale, fscale);
        }

        if (moveAddCount > 0) {
            moveAddCount--;
            movePos(moveAddX, moveAddY);
            if (moveAddUpCount > 0) {
                moveAddUpCount--;
                // Speed changes after the move, so the first step uses setMove's speed.
                moveAddX += moveAddUpX;
                moveAddY += moveAddUpY;
            }
        }

        if (parabolaCount > 0) {
            parabolaCount--;
            // 現在の高さを求めます
            float y = parabolaAddXSum + parabolaAddX;
            y = parabolaA * y * y + parabolaB * y;
            y += parabolaStartY;
            float y2 = parabolaAddXSum;
            y2 = parabolaA * y2 * y2 + parabolaB * y2;
            y2 += parabolaStartY;

            movePos(parabolaAddX, y - y2);
            parabolaAddXSum += parabolaAddX;
        }

        if (alphaAddCount > 0) {
            alphaAddCount--;
            if (paintDefault != null) {
                int alpha = paintDefault.getAlpha();
                alpha = (int)(alpha + alphaAdd);
                if (alpha > 255) {
                    alpha = 255;
                }
                else if (alpha < 0){
                    alpha = 0;
                }
                paintDefault.setAlpha(alpha);
            }
        }
    }
}
