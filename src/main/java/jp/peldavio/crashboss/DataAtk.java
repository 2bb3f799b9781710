/*
 * Models one boss attack of nine kinds; the init method called picks the kind, and the attack's
 * life is measured in update ticks. Each upDate moves a LIGHT shot and advances upDateCount until
 * it passes endCount, then sets isEnd. Callers use isDmg to ask whether this tick deals damage,
 * isHit to test a unit against the attack's shape (a rectangle, a circle, a moving point or a
 * polyline), and getDmgRate to get a multiplier. drawCanvas renders only FLAME, BOMB, LINE and
 * LIGHT; the other kinds draw nothing here.
 */
package jp.peldavio.crashboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import jp.peldavio.tet.TETBitmap;

class DataAtk {

    /**
     * The kind codes start at 1. A new object has kind 0, so it matches no case: isDmg and isHit
     * return false and the rate stays 1 unless a unit modifier applies.
     */
    private final static int FLAME = 1;
    private final static int BOMB = 2;
    private final static int LINE = 3;
    private final static int BREATH = 4;
    private final static int METEOR = 5;
    private final static int ELECT = 6;
    private final static int SWORD = 7;
    private final static int LIGHT = 8;
    private final static int HEAT = 9;

    private int kind;
    DataUnit attacker;
    TETBitmap atkImg;

    private RectF hitRectBase;
    private float baseX;
    private float baseY;

    private TETBitmap[][] lineAtkImgArr;

    private float dmgRadius;

    private long upDateCount;
    private long endCount;
    boolean isEnd;

    private ArrayList<PointF> heatPointArr;

    private int moveStartDelay;
    private float movePowerX;
    private float movePowerY;

    private Paint lightPaint;

    void upDate() {

        // A LIGHT shot moves before the tick is counted.
        if (kind == LIGHT) {
            upDateLight();
        }

        // compares the count before it is incremented
        if (upDateCount++ >= endCount) {
            // With endCount 30, the 31st call sees 30 >= 30 and ends the attack.
            isEnd = true;
        }

    }

    void drawCanvas(boolean isNext, Canvas canvas) {
        switch (kind) {

            case FLAME:
            case BOMB:
                // The frame advances only when the caller passes isNext, so animation speed
                // follows that flag rather than the tick count.
                if (isNext) {
                    atkImg.setNextBmpIdx();
                }
                atkImg.drawCanvas(baseX, baseY, canvas);
                break;
            case LINE:
                drawCanvasLineAtk(canvas);
                break;
            case LIGHT:
                canvas.drawCircle(baseX, baseY, 25f, lightPaint);
                break;
        }

    }

    boolean isDmg() {
        switch (kind) {
            case FLAME:
                // FLAME deals damage on each tick where the count is a multiple of 10, such as 10,
                // 20 and 30.
                return upDateCount % 10 == 0;
            case BOMB:
                // initBomb sets endCount to acs + 5, so the blast lands at count acs. initLineAtk
                // uses acs + 15, so its damage below also lands at acs.
                return upDateCount == endCount - 5;
            case LIGHT:
                return true;
            case BREATH:
            case SWORD:
            case METEOR:
            case ELECT:
            case HEAT:
                return upDateCount == endCount - 1;
            case LINE:
                return upDateCount == endCount - 15;
        }
        return false;
    }

    boolean isHit(DataUnit u) {

        // A warping unit is immune to every kind while its warpCount is below 20.
        if (u.isWarp && u.warpCount < 20) return false;

        switch (kind) {
            case HEAT:
                return hitHeatLine(u);
            case FLAME:
                // FLAME hits only a unit that is moving, or one that has hitMoveCount above 0
                // while isHitMoveFriend() is false; a standing unit is never hit.
                return u.moveCount > 0 ||
                        (!u.isHitMoveFriend() && u.hitMoveCount > 0)
                        ? hitRect(u) : false;
            case BOMB:
            case METEOR:
            case ELECT:
                return hitCircle(u);
            case LINE:
            case BREATH:
            case SWORD:
                return hitRect(u);
            case LIGHT:
                // A LIGHT shot hits when its centre point lies inside the unit's rectangle.
                return u.hitRect().contains(baseX, baseY);
        }
        return false;
    }

    float getDmgRate(DataUnit u) {

        // SWORD and ELECT keep the default rate of 1. A shield replaces any rate with 0.1.
        // Otherwise sklState 1 subtracts 0.2, so BOMB 1.4 becomes 1.2. The result is never below
        // 0.1.
        float rate = 1f;

        switch (kind) {
            case FLAME:
                rate = 0.4f;
                break;
            case BOMB:
                rate = 1.4f;
                break;
            case LINE:
                rate = 0.9f;
                break;
            case BREATH:
                rate = 1.5f;
                break;
            case METEOR:
                rate = 1.3f;
                break;
            case LIGHT:
                rate = 0.7f;
                break;
            case HEAT:
                rate = 1.2f;
                break;
        }

        if (u.shield > 0) {
            rate = 0.1f;
        } else if (u.sklState == 1) {
            rate -= 0.2f;
        }

        if (rate < 0.1f) {
            rate = 0.1f;
        }

        return rate;
    }

    private boolean hitRect(DataUnit u) {
        // The rectangle is copied so that offsetTo does not move hitRectBase. For LINE, BREATH and
        // SWORD, hitRectBase is the caller's RectF held by reference and baseX/baseY are its left
        // and top, so the offset keeps its position.
        RectF myRect = new RectF(hitRectBase);
        myRect.offsetTo(baseX, baseY);

        return RectF.intersects(myRect, u.hitRect());
    }

    private boolean hitCircle(DataUnit u) {
        float atkX = baseX;
        float atkY = baseY;
        // Circles overlap when the centre distance is less than the sum of the radii, and squared
        // values avoid a square root. For example, with dmgRadius 100 and baseSizeHalf 50, a hit
        // needs distance below 150, that is d < 22500.
        float atkR = dmgRadius + u.baseSizeHalf;

        float dmgTargetBaseX = u.getBaseCenterX();
        float dmgTargetBaseY = u.getBaseCenterY();

        float distX = atkX - dmgTargetBaseX;
        float distY = atkY - dmgTargetBaseY;
        float d = distX * distX + distY * distY;
        return d < atkR * atkR;
    }

    void initFlame(DataUnit ua, int acs, float startX, float startY) {
        kind = FLAME;
        attacker = ua;
        // The 200 by 200 hit box is centred on the start point. The 250 image is drawn at -25, so
        // it extends 25 past the box on each side.
        baseX = startX - 100f;
        baseY = startY - 100f;

        hitRectBase = new RectF(0, 0, 200f, 200f);

        atkImg = new TETBitmap();
        atkImg.setPos(-25f, -25f);
        atkImg.setSize(250f, 250f);

        endCount = acs;
    }

    void initBomb(DataUnit ua, int acs, float posX, float posY, float r) {
        kind = BOMB;
        baseX = posX;
        baseY = posY;
        attacker = ua;
        dmgRadius = r;

        atkImg = new TETBitmap();
        atkImg.setPos(-59f, -120);
        atkImg.setSize(158f, 176f);

        endCount = acs + 5;
    }

    boolean isLineAtk() {
        return kind == LINE;
    }

    void initLineAtk(DataUnit ua, int acs, RectF r) {
        kind = LINE;
        attacker = ua;
        hitRectBase = r;
        baseX = r.left;
        baseY = r.top;

        // Square tiles of side a cover a band. For a tall rectangle there are 2 columns and w rows
        // reaching height 2000; for example, width 200 gives a = 100 and 20 rows. Otherwise there
        // are 2 rows and h columns reaching width 1440. In the array, w counts rows and h counts
        // columns.
        final int SPLIT_LEVEL = 2;
        float a;
        int w, h;
        float rectW = rectWidth(r);
        float rectH = rectHeight(r);
        if (rectW < rectH) {
            h = SPLIT_LEVEL;
            a = rectW / h;
            w = (int) Math.ceil(2000f / a);
        } else {
            w = SPLIT_LEVEL;
            a = rectH / w;
            h = (int) Math.ceil(1440f / a);
        }

        // Every row is raised by a fifth of a tile; for example, a = 100 gives -20.
        float sY = -a * 0.2f;
        lineAtkImgArr = new TETBitmap[w][h];
        for (int i = 0; i < w; i++) {
            float posY = baseY + a * i + sY;
            for (int n = 0; n < h; n++) {
                float posX = baseX + a * n;
                TETBitmap b = new TETBitmap();
                b.setPos(posX, posY);
                b.setSize(a, a);
                lineAtkImgArr[i][n] = b;
            }
        }

        endCount = acs + 15;
    }

    void lineAtkSetImg(Bitmap b) {
        for (TETBitmap[] tbArr : lineAtkImgArr) {
            for (TETBitmap tb : tbArr) {
                tb.setBitmap(b);
            }
        }
    }

    private void drawCanvasLineAtk(Canvas canvas) {
        // Nothing is drawn until the count reaches 100. lineAtkSetImg must have given the tiles a
        // bitmap.
        if (upDateCount < 100) return;
        for (TETBitmap[] tbArr : lineAtkImgArr) {
            for (TETBitmap tb : tbArr) {
                tb.drawCanvas(canvas);
            }
        }
    }

    void initBreath(DataUnit ua, int acs, RectF r) {
        kind = BREATH;
        attacker = ua;
        hitRectBase = r;
        baseX = r.left;
        baseY = r.top;

        endCount = acs;
    }

    boolean isMeteor() {
        return kind == METEOR;
    }

    void initMeteor(DataUnit ua, int acs, float posX, float posY, float r) {
        kind = METEOR;
        baseX = posX;
        baseY = posY;
        attacker = ua;
        dmgRadius = r;

        endCount = acs;
    }

    boolean isElect() {
        return kind == ELECT;
    }

    void initElect(DataUnit ua, int acs, float posX, float posY, float r) {
        kind = ELECT;
        attacker = ua;
        baseX = posX;
        baseY = posY;
        dmgRadius = r;

        endCount = acs;
    }

    boolean isSword() {
        return kind == SWORD;
    }

    void initSword(DataUnit ua, int acs, RectF r) {
        kind = SWORD;
        attacker = ua;
        hitRectBase = r;
        baseX = r.left;
        baseY = r.top;

        endCount = acs;
    }

    boolean isLight() {
        return kind == LIGHT;
    }

    void initLight(DataUnit ua, int acs, int delay, int degree, float pX, float pY, Paint p) {
        kind = LIGHT;
        attacker = ua;
        baseX = pX;
        baseY = pY;

        // The angle is converted to radians. Canvas y grows downward, so 0 degrees moves right and
        // 90 moves down at 15 per tick, giving movePowerX ≈ 0 and movePowerY 15.
        double rad = (double) degree * Math.PI / 180.0f;
        final float POWER = 15.0f;

        double xP = Math.cos(rad);
        double yP = Math.sin(rad);

        movePowerX = (float) (xP * (double) POWER);

        movePowerY = (float) (yP * (double) POWER);

        moveStartDelay = delay;

        lightPaint = p;

        endCount = acs;
    }

    private void upDateLight() {

        // During the delay the shot holds its place, but upDate still counts toward endCount, so
        // the delay uses up lifetime.
        if (moveStartDelay > 0) {
            moveStartDelay--;
            return;
        }

        baseX += movePowerX;
        baseY += movePowerY;
    }

    boolean isHeatLine() {
        return kind == HEAT;
    }

    void initHeatLine(DataUnit ua, int acs, ArrayList<PointF> posArr) {
        kind = HEAT;
        attacker = ua;

        // The points form a polyline of consecutive segments and are held by reference. With fewer
        // than two points the loop in hitHeatLine runs zero times and nothing is hit.
        heatPointArr = posArr;

        endCount = acs;
    }

    private boolean hitHeatLine(DataUnit u) {
        for (int i = 0; i < heatPointArr.size() - 1; i++) {
            PointF a = heatPointArr.get(i);
            PointF b = heatPointArr.get(i + 1);
            if (hitHeatLine(u, a.x, a.y, b.x, b.y)) {
                return true;
            }
        }
        return false;
    }

    private boolean hitHeatLine(DataUnit u, float x1, float y1, float x2, float y2) {
        final float HIT_NERROW = 14f;
        float uX = u.getBaseCenterX();
        float uY = u.getBaseCenterY();
        // The gap is measured from the unit centre to the nearest point on the segment, so
        // vertical segments and segment ends are handled too.
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len2 = dx * dx + dy * dy;
        // The projection t is clamped to the range 0 to 1, and a zero-length segment uses t = 0.
        // Example: for segment (0,0) to (100,0) and centre (50,30), t = 0.5 and diff = 30, so a
        // unit with baseSizeHalf 20 is hit because 34 > 30.
        float t = len2 > 0f ? ((uX - x1) * dx + (uY - y1) * dy) / len2 : 0f;
        t = Math.max(0f, Math.min(1f, t));
        float diff = (float) Math.hypot(uX - (x1 + t * dx), uY - (y1 + t * dy));
        return diff < u.baseSizeHalf + HIT_NERROW;
    }

    private float rectWidth(RectF r) {
        return r.right - r.left;
    }

    private float rectHeight(RectF r) {
        return r.bottom - r.top;
    }


}
