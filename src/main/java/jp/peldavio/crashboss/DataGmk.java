/*
 * A stage gimmick that is itself a DataUnit. It draws as an animated bitmap with an optional
 * label, limits how often each unit can trigger it, and tests units against a panel attack area.
 * drawCanvas both draws and counts down the per-unit cooldowns, so a cooldown advances once per
 * draw call. A setupPanelAtkRect method must run before the matching isPanelAtk check, or the
 * check returns false.
 */
package jp.peldavio.crashboss;

import android.graphics.Canvas;
import android.graphics.RectF;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETLabel;

class DataGmk extends DataUnit {

    TETBitmap bmpDataGmk = new TETBitmap();
    int type;
    TETLabel labelGmk;

    /**
     * These seven cooldown slots are indexed by unit idx; an idx of 7 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] eventIntervalArr = new int[7];
    private RectF panelAtkRect;

    void drawCanvas(boolean isNext, Canvas canvas) {

        // A deleted gimmick also skips the cooldown countdown, so its cooldowns freeze.
        if (isDelete) return;

        if (isNext) {
            bmpDataGmk.setNextBmpIdx();
        }

        bmpDataGmk.drawCanvas(baseX, baseY, canvas);

        if (labelGmk != null) {
            labelGmk.drawCanvas(baseX, baseY, canvas);
        }

        for (int i = 0; i < eventIntervalArr.length; i++) {
            if (eventIntervalArr[i] > 0) eventIntervalArr[i]--;
        }
    }

    /**
     * Centres a w by h image in the baseSize square; for example, baseSize 70 with width 90 gives
     * an x position of -10.
     */
    void setDrawSize(float w, float h) {
        float posX = baseSize - w;
        posX /= 2f;
        float posY = baseSize - h;
        posY /= 2f;
        bmpDataGmk.setPos(posX, posY);
        bmpDataGmk.setSize(w, h);
    }

    void changeDrawSize(float w, float h) {
        float posX = baseSize - w;
        posX /= 2f;
        float posY = baseSize - h;
        posY /= 2f;
        bmpDataGmk.setPos(posX, posY);
        bmpDataGmk.setSize(w, h);
    }

    boolean isGmkEvent(DataUnit u) {
        // A true result also starts a cooldown of 10 draw calls for that unit, so asking twice in
        // a row returns true and then false. A warping unit never triggers the gimmick.
        if (u.isWarp || eventIntervalArr[u.idx] > 0) return false;

        eventIntervalArr[u.idx] = 10;

        return true;
    }

    void setEventIntervalAll(int c) {
        for (int i = 0; i < eventIntervalArr.length; i++) {
            eventIntervalArr[i] = c;
        }
    }

    void setupPanelAtkRectBomb() {
        // The bomb area grows by 170 on each side of the hit rectangle. The laser margins of -15
        // shrink it by 15 per side instead.
        final int MARGIN = 170;
        panelAtkRect = createAtkRect(MARGIN);
    }

    void setupPanelAtkRectLaserV() {
        final int MARGIN = -15;
        RectF r = createAtkRect(MARGIN);
        // The vertical laser spans the full height from 0 to 2000; the horizontal one spans the
        // full width from 0 to 1440.
        r.top = 0f;
        r.bottom = 2000f;
        panelAtkRect = r;
    }

    void setupPanelAtkRectLaserH() {
        final int MARGIN = -15;
        RectF r = createAtkRect(MARGIN);
        r.left = 0f;
        r.right = 1440f;
        panelAtkRect = r;
    }

    void setupPanelAtkRectLaserJ() {
        final int MARGIN = -15;
        panelAtkRect = createAtkRect(MARGIN);
    }

    void setupPanelAtkRectLaserC() {
        final int MARGIN = -15;
        panelAtkRect = createAtkRect(MARGIN);
    }

    private RectF createAtkRect(int MARGIN) {
        RectF r = hitRect();
        r.left -= MARGIN;
        r.top -= MARGIN;
        r.right += MARGIN;
        r.bottom += MARGIN;
        return r;
    }

    boolean isPanelAtkBomb(DataUnit u) {
        if (panelAtkRect == null) return false;

        return RectF.intersects(panelAtkRect, u.hitRect());
    }

    boolean isPanelAtkLaserV(DataUnit u) {
        if (panelAtkRect == null) return false;

        return RectF.intersects(panelAtkRect, u.hitRect());
    }

    boolean isPanelAtkLaserH(DataUnit u) {
        if (panelAtkRect == null) return false;

        return RectF.intersects(panelAtkRect, u.hitRect());
    }

    boolean isPanelAtkLaserJ(DataUnit u) {
        if (panelAtkRect == null) return false;

        // The cross-shaped check is the union of a full-height band and a full-width band through
        // the panel rectangle.
        RectF r1 = new RectF(panelAtkRect);
        r1.top = 0f;
        r1.bottom = 2000f;

        RectF r2 = new RectF(panelAtkRect);
        r2.left = 0f;
        r2.right = 1440f;
        return RectF.intersects(r1, u.hitRect()) || RectF.intersects(r2, u.hitRect());

    }

    boolean isPanelAtkLaserC(DataUnit u) {
        if (panelAtkRect == null) return false;

        // The rectangle is slid along both diagonals to the unit's column. For a unit 100 to the
        // right of centre, the copies sit at baseX + 100, with y at baseY - 100 and baseY + 100.
        float a = u.getBaseCenterX() - getBaseCenterX();

        RectF r1 = new RectF(panelAtkRect);
        r1.offsetTo(baseX + a, baseY - a);

        RectF r2 = new RectF(panelAtkRect);
        r2.offsetTo(baseX + a, baseY + a);

        return  RectF.intersects(r1, u.hitRect()) || RectF.intersects(r2, u.hitRect());
    }

}
