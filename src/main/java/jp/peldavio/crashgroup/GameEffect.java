/*
 * Adds this game's effect presets on top of TETEffect: each method picks an image index and size
 * and attaches the effect to a unit, or to a fixed screen point in the one-argument setEffItem.
 * The panel laser methods fire two or four laser effects outward from the unit at fixed angles.
 */
package jp.peldavio.crashgroup;

import android.content.Context;

import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETEffect;

/**
 * 汎用Effect
 * TETEffectをもとに、各ゲームのパラメータに合わせて処理を追加するクラス
 */
class GameEffect extends TETEffect {

    GameEffect(Context con){
        super(con);
    }

    void setEffCharge(TETDataUnit unit) {
        addEff(createDataEff(5, 380,380, 1), unit);
    }
    void setEffHit(TETDataUnit unit) {
        addEff(createDataEff(37, 320,320, 2), unit);
    }
    void setEffExplosion(TETDataUnit unit) {
        addEff(createDataEff(21, 380,380, 2), unit);
    }
    void setEffDown(TETDataUnit unit) {
        addEff(createDataEff(23, 380,380, 2), unit);
    }
    void setEffLaserHit(TETDataUnit unit) {
        addEff(createDataEff(26, 380,380, 2), unit);
    }
    void setEffItem(int img, DataUnit unit) {
        addEff(createDataEff(img, 380,380, 2), unit);
    }
    void setEffItem(int img) {
        addEff(createDataEff(img, 1500,1500, 2), 720, 1050);
    }
    void setEffPanelExplosion(TETDataUnit unit) {
        addEff(createDataEff(21, 600,600, 2), unit);
    }
    void setEffPanelLaserV(TETDataUnit unit) {
        setEffPanelLaser(unit, 90);
        setEffPanelLaser(unit,270);
    }
    void setEffPanelLaserH(TETDataUnit unit) {
        setEffPanelLaser(unit, 0);
        setEffPanelLaser(unit,180);
    }
    void setEffPanelLaserC(TETDataUnit unit) {
        setEffPanelLaser(unit, 45);
        setEffPanelLaser(unit,135);
        setEffPanelLaser(unit, 225);
        setEffPanelLaser(unit,315);
    }

    /**
     * Converts degrees to radians and places the start 200 px from the unit's base center; the
     * effect then moves to eight times that offset. With rot 90, x is about 0 and y is 200, so it
     * runs from sty+200 to sty+1600, which is downward on an Android canvas.
     */
    private void setEffPanelLaser(TETDataUnit unit, int rot) {
        float stx = unit.getBaseCenterX();
        float sty = unit.getBaseCenterY();

        float speed = 200f;//中心から200ピクセル、終点はその8倍

        double angle = (double) rot;

        float x = (float) (speed * Math.cos(angle * Math.PI / 180f));
        float y = (float) (speed * Math.sin(angle * Math.PI / 180f));
        addEffMove(createDataEff(38, 500,104,1),15, stx + x, sty + y, stx + x * 8f,sty + y * 8f, rot);
    }

}
