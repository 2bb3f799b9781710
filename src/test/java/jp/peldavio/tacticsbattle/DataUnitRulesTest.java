/*
 * Drives DataUnit.upDateBufDeBuf with chosen elapsed amounts and checks how its auto-heal and
 * move-stop effects change a unit's HP and stop flag.
 */
package jp.peldavio.tacticsbattle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Timed status effects of a unit in the 1-vs-1 battle: auto heal and the move stop. */
@RunWith(RobolectricTestRunner.class)
public class DataUnitRulesTest {

    /**
     * Gives the unit fresh gauges and a label because the update writes the HP label text, which
     * the heal test reads back.
     */
    static DataUnit unit(int hp, int maxHp) {
        DataUnit u = new DataUnit();
        u.hp = hp;
        u.maxHp = maxHp;
        u.hpGauge = new DataGauge();
        u.statusHpGauge = new DataGauge();
        u.statusHpGaugeLabel = new DataLabel();
        return u;
    }

    @Test
    public void autoHealGivesFivePercentPerFullStepAndDropsTheRest() {
        DataUnit u = unit(100, 200);
        u.stAutoHeal = 1;
        // The expected numbers imply a step of 25: 24 heals nothing, and the next 1 completes a
        // step worth 10, which is 5% of 200.
        u.upDateBufDeBuf(24, null);
        assertEquals("under one step: nothing yet", 100, u.hp);
        u.upDateBufDeBuf(1, null);
        assertEquals("24 + 1 make one step: 5% of 200", 110, u.hp);
        u.upDateBufDeBuf(60, null);
        assertEquals("60 is two steps; the 10 left over are dropped", 130, u.hp);
        u.upDateBufDeBuf(20, null);
        assertEquals(130, u.hp);
        // 500 would be 20 steps, or +200, so HP stops at the 200 maximum.
        u.upDateBufDeBuf(500, null);
        assertEquals("never above the maximum", 200, u.hp);
        assertEquals("HP: 200", u.statusHpGaugeLabel.text);

        DataUnit dead = unit(0, 200);
        dead.stAutoHeal = 1;
        dead.upDateBufDeBuf(100, null);
        assertEquals("a fallen unit does not heal", 0, dead.hp);
    }

    @Test
    public void moveStopEndsAfterMoreThan300() {
        DataUnit u = unit(100, 200);
        u.stStop = 1;
        // 300 alone keeps the stop on, and only the extra 1, which makes 301, clears it.
        u.upDateBufDeBuf(300, null);
        assertEquals(1, u.stStop);
        u.upDateBufDeBuf(1, null);
        assertEquals(0, u.stStop);
    }
}
