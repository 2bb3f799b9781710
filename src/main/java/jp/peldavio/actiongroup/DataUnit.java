/*
 * Holds the state of one battle unit and moves it in two steps on each frame. moveUpDateStart
 * builds a planned position from the current one, and moveUpDateEnd then commits it, so callers
 * must invoke them in that order. The planned position is built from the steered movement power, a
 * timed knockback push, any speed buff or debuff, and any warp in progress. Timed counters drive
 * ice sliding, the speed changes and the warp sequence. Hit rectangles are copies of a square
 * template sized by setBaseSize.
 */
package jp.peldavio.actiongroup;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataUnit;

class DataUnit extends TETDataUnit {
    int atkDelay;
    int cellIdx;

    boolean isDelete;
    int reTryCount;

    int reTryNum;
    boolean isAction;
    boolean reTryFlag;
    int cmdKindSave;

    int cpuAiAtkNextCount;
    int cpuAiMoveReverseCount;
    int cpuAiSklStateCount;
    DataUnit cpuAiTarget;
    int cpuAiTargetChangeCount;

    int sendAtkIdx;
    int sendAtkIdxSave;
    int sendAtkNum;
    int sendEventIdx;
    int sendEventIdxSave;
    int sendEventNum;

    float downPower;
    float jumpPower;
    int jumpPowerCount;
    int jumpPowerResetWaitCount;
    int jumpUseNum;

    int wallLandingState;
    int wallLandingCheckState;
    boolean landingCheckFlag;
    boolean landingFlag;
    boolean isWarp;

    float nextBaseX;
    float nextBaseY;
    float movePowerX;
    float movePowerY;
    int movePowerXCount;

    private int moveUpCount;
    private int moveDownCount;

    private float hitMovePowerX;
    private float hitMovePowerY;

    private DataGmk warpStart;
    private DataGmk warpEnd;
    private int warpCount;

    ArrayList<DataAction> actionList;

    /**
     * Both damage-label arrays get four slots because GameBattle writes and reads exactly four
     * index/number pairs per unit.
     */
    DataUnit() {
        actionList = new ArrayList<>();

        sendDmgLabelIdx = new int[4];
        sendDmgLabelNum = new int[4];
    }

    void drawUnit(boolean isBtl, final Canvas canvas) {
        final float x = baseX, y = baseY;

        drawSklFlash(x, y, isBtl, canvas);
        drawChrPick(x, y, canvas);

        // The character is flagged for viewing only in battle and only while jumpPower is exactly
        // zero.
        final boolean isViewChr = isBtl && jumpPower == 0;

        drawChr(x, y, isViewChr, canvas);
        drawShield(x, y, canvas);

        drawTargetMark(x, y, canvas);

        drawGauge(x, y, canvas);
        drawInfoLabel(x, y, canvas);
        drawInfoLabel(x, y, canvas);
        drawIcon(x, y, canvas);
    }

    void jumpImgFix() {
        bmpDataMove[3].setBmpIdx(0);
        bmpDataMove[1].setBmpIdx(0);
    }

    //-----------------------------------------------------------------------------------------------
    //　当たり判定系
    //-----------------------------------------------------------------------------------------------
    //判定範囲
    private RectF hitRectBase;

    @Override
    protected void setBaseSize(float baseSize) {
        super.setBaseSize(baseSize);
        // The template is a baseSize square anchored at the origin, so hitRect throws until
        // setBaseSize has run at least once.
        hitRectBase = new RectF(0, 0, baseSize, baseSize);
    }

    RectF hitRect() {
        return hitRect(baseX, baseY);
    }

    //移動先の当たり判定
    private RectF hitRectNext() {
        return hitRect(nextBaseX, nextBaseY);
    }

    //指定した場所の当たり判定
    private RectF hitRect(float x, float y) {
        // The template is copied so it is never moved; offsetTo puts the top-left corner at (x,
        // y), so the rectangle spans x to x+baseSize.
        RectF hitRect = new RectF(hitRectBase);
        hitRect.offsetTo(x, y);
        return hitRect;
    }

    //-----------------------------------------------------------------------------------------------
    //　移動系
    //-----------------------------------------------------------------------------------------------
    void moveUpDateStart() {
        // The planned position restarts from the committed one each frame, so every push below is
        // a per-frame displacement.
        nextBaseX = baseX;
        nextBaseY = baseY;

        // The speed change runs before the powers are added, so a buff already scales this frame's
        // step.
        moveSpdChange();
        if (movePowerXCount > 0) {
            movePowerXCount--;
            nextBaseX += movePowerX;
        }

        // Unlike X, vertical power has no counter and is added on every frame.
        nextBaseY += movePowerY;

        if (hitMoveCount > 0) {
            hitMoveCount--;
            nextBaseX += hitMovePowerX;
            nextBaseY += hitMovePowerY;
        }

        // The warp runs last, so during its first frames warpFitPos overwrites whatever the pushes
        // added.
        if (isWarp) {
            upDateWarpMove();
        }
    }

    void moveUpDateEnd() {
        baseX = nextBaseX;
        baseY = nextBaseY;

        // Decay starts only when the counter drops below 20. For example, count 5 gives rate 0.5,
        // so movePowerX goes from 40 to 20, while count 12 gives 0.8.
        if (movePowerXCount < 20) {
            float r = movePowerXCount < 8 ? 0.5f : 0.8f;
            moveRate(r);
        }

        if (hitMoveCount < 25) {
            float r = hitMoveCount < 10 ? 0.5f : 0.8f;
            hitMoveRate(r);
        }
        iceLandingUpDate();
    }

    private int hitMoveCount;

    boolean iceLandingFlag() {
        return iceLandingCount > 0;
    }

    /**
     * The flag stays true for the next ten moveUpDateEnd calls and turns false on the eleventh,
     * because each call lowers the count by one.
     */
    void iceLandingSet() {
        iceLandingCount = 11;
    }

    //凍結による強制滑りのカウント
    private int iceLandingCount;

    private void iceLandingUpDate() {
        if (iceLandingCount > 0) {
            iceLandingCount--;
        }
    }

    /**
     * Index 0 pushes up (negative Y), 1 right, 2 down and 3 left, each at 130 per frame for 13
     * frames; any other index changes nothing.
     */
    void hitMoveSet(int idx) {
        switch (idx) {
            case 0: {
                hitMoveSet(0, -130, 13);
                break;
            }
            case 1: {
                hitMoveSet(+130, 0, 13);
                break;
            }
            case 2: {
                hitMoveSet(0, +130, 13);
                break;
            }
            case 3: {
                hitMoveSet(-130, 0, 13);
                break;
            }
            default:
                break;
        }
    }

    void hitMoveSet(float x, float y, int count) {
        hitMovePowerX = x;
        hitMovePowerY = y;
        hitMoveCount = count;
    }

    //移動速度
    void moveUp() {
        moveDownCount = 0;
        // The compound assignment truncates back to int, so a count of 10 becomes 11, and under
        // moveDown a count of 5 becomes 1.
        movePowerXCount *= 1.1f;
        hitMoveCount *= 1.1f;
        moveUpCount = 200;
    }

    void moveDown() {
        moveUpCount = 0;
        movePowerXCount *= 0.3f;
        hitMoveCount *= 0.3f;
        moveDownCount = 100;
    }

    /**
     * Each active frame multiplies both powers again, so the factor compounds until the 100 cap
     * rejects further steps.
     */
    private void moveSpdChange() {
        if (moveUpCount > 0) {
            moveUpCount--;
            moveRate(1.3f);
            hitMoveRate(1.3f);
        } else if (moveDownCount > 0) {
            moveDownCount--;
            moveRate(0.4f);
            hitMoveRate(0.4f);
        }
    }
    //100は最大移動速度

    private void moveRate(float rate) {
        // When either scaled component would exceed 100 in magnitude, both stay unchanged. A
        // knockback of 130 at rate 0.8 (104) is therefore rejected, and it only shrinks to 65 once
        // the 0.5 rate applies.
        float x = movePowerX * rate, y = movePowerY * rate;
        if (Math.abs(x) > 100.0f) {
            return;
        }
        if (Math.abs(y) > 100.0f) {
            return;
        }
        movePowerX = x;
        movePowerY = y;
    }

    private void hitMoveRate(float rate) {
        float x = hitMovePowerX * rate, y = hitMovePowerY * rate;
        if (Math.abs(x) > 100.0f) {
            return;
        }
        if (Math.abs(y) > 100.0f) {
            return;
        }
        hitMovePowerX = x;
        hitMovePowerY = y;
    }

    void setWarp(DataGmk warpStart, DataGmk warpEnd) {
        // A second warp request is ignored until the current one has finished.
        if (isWarp) {
            return;
        }

        warpFitPos(warpStart);
        this.warpStart = warpStart;
        this.warpEnd = warpEnd;

        warpCount = 0;
        isWarp = true;
    }

    private void upDateWarpMove() {
        // Frames 0 to 14 hold the unit at the start, frame 15 snaps it to the end, and frames 16
        // to 19 let normal movement act. From frame 20 on, the warp ends once the planned
        // rectangle no longer overlaps the end's rectangle.
        final int c = warpCount++;
        if (c < 15) {
            warpFitPos(warpStart);
        } else if (c == 15) {
            warpFitPos(warpEnd);
        } else if (c >= 20) {
            if (!RectF.intersects(hitRectNext(), warpEnd.hitRect())) {
                isWarp = false;
            }
        }
    }

    private void warpFitPos(DataGmk gmk) {
        // This centres the unit on the object. For example, an object of size 100 and a unit of 60
        // give dif 20, and the Y value sits 10 further down.
        final float dif = (gmk.baseSize - baseSize) / 2;
        nextBaseX = gmk.baseX + dif;
        nextBaseY = gmk.baseY + dif + 10;
    }

    @Override
    protected void doRelease() {
        super.doRelease();
    }
}
