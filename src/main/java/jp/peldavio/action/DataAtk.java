/*
 * Models one moving attack shot in map coordinates: the constructor fixes its hit size from kind,
 * upDate moves pos by moveSpd once per call along a direction code, draw shifts it by the map
 * scroll, and getRect gives its hit box.
 */
package jp.peldavio.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class DataAtk {
    int userIdx, kind, direction, count, width, height;
    float moveSpd;
    PointF pos = new PointF();
    Bitmap img;
    Paint paint;
    private RectF mRect = new RectF();
    boolean initFlag;

    public DataAtk(int userIdx, int kind, int direction, int count, float moveSpd, float x, float y, Bitmap img, Paint paint) {
        this.userIdx = userIdx;
        this.kind = kind;
        // Kinds up to 99 get 80, kind 100 gets 140 and kind 101 gets 260; any other kind keeps
        // width and height at 0.
        if (kind <= 99) {
            width = 80;
            height = 80;
        } else if (kind == 100) {
            width = 140;
            height = 140;
        } else if (kind == 101) {
            width = 260;
            height = 260;
        }
        this.direction = direction;
        this.count = count;
        this.moveSpd = moveSpd;
        pos.set(x, y);
        this.img = img;
        this.paint = paint;
    }

    public void upDate() {
        float x = pos.x;
        float y = pos.y;
        // Codes are 0 left, 1 up-left, 2 down-left, 3 right, 4 up-right, 5 down-right, 6 up and 7
        // down, with y growing downward; any other code leaves pos unchanged.
        if (direction == 0) {
            x -= moveSpd;
        } else if (direction == 1) {
            x -= moveSpd;
            y -= moveSpd;
        } else if (direction == 2) {
            x -= moveSpd;
            y += moveSpd;
        } else if (direction == 3) {
            x += moveSpd;
        } else if (direction == 4) {
            x += moveSpd;
            y -= moveSpd;
        } else if (direction == 5) {
            x += moveSpd;
            y += moveSpd;
        } else if (direction == 6) {
            y -= moveSpd;
        } else if (direction == 7) {
            y += moveSpd;
        }
        pos.set(x, y);
    }

    public void draw(float mapX, float mapY, Canvas canvas) {
        float x = pos.x - mapX;
        float y = pos.y - mapY;
        canvas.drawBitmap(img, x, y, paint);
    }

    public RectF getRect() {
        // Insets 10 per side and reuses mRect, so read it before the next call; e.g. width 80 at x
        // 100 spans 110 to 170.
        mRect.left = pos.x + 10;
        mRect.top = pos.y + 10;
        mRect.right = pos.x + width - 10;
        mRect.bottom = pos.y + height - 10;
        return mRect;
    }
}
