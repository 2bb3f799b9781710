/*
 * Game-specific shortcuts over the TETEffect base: each method picks an effect index and size
 * through createDataEff and places the result with addEff or addEffMove, either on a unit or at
 * stage coordinates. Most are one call. A few derive positions: panel lasers fan out from a unit's
 * base center, breath is shifted by half its height toward its direction, and the screen-wide item
 * effect is placed relative to the current scroll. Bad-status and delayed explosion effects set a
 * draw start delay before being added.
 */
package jp.peldavio.actionboss;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataEff;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETEffect;

public class GameEffect extends TETEffect {

    GameEffect(Context _activity)       {
        super(_activity);
    }

    void setEffHeal(TETDataUnit unit)       {
        addEff(createDataEff(4, 380, 380, 2), unit);
    }

    void setEffDef(TETDataUnit unit)       {
        addEff(createDataEff(3, 380, 380, 2), unit);
    }

    public void setEffCharge(TETDataUnit unit)       {
        addEff(createDataEff(5, 380, 380, 1), unit);
    }

    public void setEffHit(TETDataUnit unit)       {
        addEff(createDataEff(37, 320, 320, 2), unit);
    }

    public void setEffExplosion(TETDataUnit unit)       {
        addEff(createDataEff(21, 380, 380, 2), unit);
    }

    public void setEffDown(TETDataUnit unit)       {
        addEff(createDataEff(23, 380, 380, 2), unit);
    }

    void setEffStop(TETDataUnit unit)       {
        addEff(createDataEff(22, 380, 380, 2), unit);
    }

    public void setEffLaserHit(TETDataUnit unit)        {
        TETDataEff eff = createDataEff(26, 380, 380, 2);
        addEff(eff, unit);
    }

    public void setEffItem(int effIdx, TETDataUnit unit)       {
        addEff(createDataEff(effIdx, 380, 380, 2), unit);
    }

    /**
     * Screen-anchored variant: adding a fixed offset to the current scroll position keeps the
     * effect at the same place on screen wherever the stage is scrolled, at the larger 1500 size.
     */
    public void setEffItem(int effIdx)       {
        float x = tetViewStage.screenScrollGetX() + 720;
        float y = tetViewStage.screenScrollGetY() + 780;
        addEff(createDataEff(effIdx, 1500, 1500, 2), x, y);
    }

    public void setEffPanelExplosion(TETDataUnit unit)       {
        TETDataEff eff = createDataEff(21, 700, 700, 2);
        addEff(eff, unit);
    }

    /**
     * Each pair fires in opposite directions; the horizontal version uses 0 and 180 degrees and
     * the cross version uses the four diagonals.
     */
    public void setEffPanelLaserV(TETDataUnit unit)       {
        setEffPanelLaser(unit, 90);
        setEffPanelLaser(unit, 270);
    }

    public void setEffPanelLaserH(TETDataUnit unit)       {
        setEffPanelLaser(unit, 0);
        setEffPanelLaser(unit, 180);
    }

    public void setEffPanelLaserC(TETDataUnit unit)       {
        setEffPanelLaser(unit, 45);
        setEffPanelLaser(unit, 135);
        setEffPanelLaser(unit, 225);
        setEffPanelLaser(unit, 315);
    }

    /**
     * The beam starts 200 units from the unit's base center along the angle and moves out to five
     * times that offset. For example, angle 0 gives px 200 and py 0, so it moves from (x+200, y)
     * to (x+1000, y).
     */
    private void setEffPanelLaser(TETDataUnit unit, int angle)       {
        float x = unit.getBaseCenterX();
        float y = unit.getBaseCenterY();

        // Converts degrees to radians for Math.cos and Math.sin.
        double rad = Math.PI * angle / 180;
        float dist = 200;
        float px = (float) (dist * Math.cos(rad));
        float py = (float) (dist * Math.sin(rad));

        TETDataEff eff = createDataEff(38, 500, 104, 1);
        addEffMove(eff,8, x+px , y+py, x+px*5 , y+py*5, angle);
    }

    /**
     * The ring is white around player units and light red around every other unit.
     */
    void setEffBlow(TETDataUnit unit)       {
        float x = unit.getBaseCenterX();
        float y = unit.getBaseCenterY();
        if (unit.isPlayer()) {
            setEffDoubleRing(x, y, 0, 0,  Color.WHITE);
        } else {
            setEffDoubleRing(x, y, 0, 0, Color.rgb(255,150,150));
        }
    }

    void setEffAtk(TETDataUnit unit)       {
        addEff(createDataEff(1, 300, 300, 5), unit);
    }

    void setEffAtkPoison(TETDataUnit unit)       {
        setEffBadStatus(unit, 113);
    }

    void setEffAtkDark(TETDataUnit unit)       {
        setEffBadStatus(unit, 111);
    }

    void setEffAtkWater(TETDataUnit unit)       {
        setEffBadStatus(unit, 24);
    }

    void setEffAtkFreeze(TETDataUnit unit)       {
        setEffBadStatus(unit, 22);
    }

    /**
     * Shared by the poison, dark, water and freeze attack effects, which differ only in effect
     * index; every one waits a draw delay of 10 before it shows.
     */
    private void setEffBadStatus(TETDataUnit unit, int effIdx)       {
        TETDataEff eff = createDataEff(effIdx, 300, 300, 2);
        eff.setDrawStartDelay(10);
        addEff(eff, unit);
    }

    void setEffExplosionDelay(int delay, float x, float y)       {
        TETDataEff eff = createDataEff(21, 620, 620, 2);
        eff.setDrawStartDelay(delay);
        addEff(eff, x, y);
    }
    /**
     * The dir values 0 to 3 move the center by half the height and set a matching rotation. For
     * example, dir 0 with sizeH 301 raises y by 150 (integer division) and rotates 180. Any other
     * dir keeps the given position and angle 0.
     */
    void setEffBreath(int dir, float x, float y, int sizeW, int sizeH, int delay)       {
        TETDataEff eff = createDataEff(32, sizeW, sizeH, 1);
        int sizeHh = sizeH /2;
        int angle = 0;

        switch (dir) {
            case 0:
                y -= sizeHh;
                angle = 180;
                break;
            case 1:
                x += sizeHh;
                angle = 270;
                break;
            case 2:
                y += sizeHh;
                angle = 0;
                break;
            case 3:
                x -= sizeHh;
                angle = 90;
                break;
        }
        eff.setDrawStartDelay(delay);
        addEff(eff, x, y, angle);
    }

    void setEffElect(float x, float y)       {
        addEff(createDataEff(107, 320, 480, 2), x, y);
    }

    /**
     * Both war effects use the same shrinking ball and differ only in color and alpha.
     */
    void setEffLightWar(float x, float y)       {
        setEffBallShrink(
                x,  y, 350, 550, 16, Color.argb(220, 255,255,255));
    }

    void setEffHeatLineWar(float x, float y)       {
        setEffBallShrink(
                x,  y, 350, 550, 16, Color.argb(160, 255,30,30));
    }
    void setEffHeatLine(ArrayList<PointF> path, int delay)       {
        setEffectPath(30, path, 28, Color.rgb(220, 20, 10), delay);
    }

    /**
     * The fog drifts horizontally from x 2380 to 3380 at a constant y of 2360.
     */
    void setEffFog()       {
        TETDataEff eff = createDataEff(27, 6760, 5070, 2);
        addEffMove(eff,25, 2380, 2360, 3380, 2360);
    }
}
