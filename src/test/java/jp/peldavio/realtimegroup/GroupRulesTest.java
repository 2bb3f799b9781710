package jp.peldavio.realtimegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import jp.peldavio.testing.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules of the realtime 2-vs-2: how the four seats are split into teams and what HP the CPUs get. */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest {

    private BattleActivity started;

    /** Ends the battle as its end path does (UDP receive), so no thread outlives the test. */
    @After
    public void tearDown() {
        if (started != null) {
            started.appEnd();
            Host.run(300);
        }
    }

    /** Built and shown from the ContentsViewer start, without the focus that starts the loop. */
    private BattleActivity shown(int[] userId, int[] userHp) throws Exception {
        Intent intent = GroupJobTest.groupIntent(userId, userHp);
        started = Robolectric.buildActivity(BattleActivity.class, intent).setup().get();
        return started;
    }

    private static int idOf(DataUnit u) {
        try {
            java.lang.reflect.Field f = jp.peldavio.tet.TETDataUnit.class.getDeclaredField("userId");
            f.setAccessible(true);
            return f.getInt(u);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int hpOf(DataUnit[] team, int userId) {
        for (DataUnit u : team) {
            if (idOf(u) == userId) return u.hp;
        }
        return -1;
    }

    /** A CPU's HP is its base times the weight of the profile it draws (0.8 to 2.0, TETUnitSetup.setCpuStatus). */
    private static void assertCpuBase(int base, int hp) {
        for (int w : new int[] {8, 9, 10, 11, 12, 13, 20}) {
            if (Math.round(w * 0.1f * base) == hp) return;
        }
        throw new AssertionError("hp " + hp + " is not made from base " + base);
    }

    @Test
    public void threeSurvivorsSplitFirstAndThirdAgainstSecondAndACpu() throws Exception {
        // seats 2 and 3 have ids but no address: CPUs playing their data; seat 4 is empty
        BattleActivity a = shown(new int[] {1001, 1002, 1003, 0}, new int[] {500, 400, 300, 0});
        // this player's team is the player side
        assertTrue(a.my.isMy);
        assertEquals(500, hpOf(a.playerData, 1001));
        assertEquals(300, hpOf(a.playerData, 1003));
        assertEquals(400, hpOf(a.enemyData, 1002));
        // the empty seat joins the second, with 500 + 300 - 400: both teams hold 800
        assertCpuBase(400, hpOf(a.enemyData, -4));
        assertEquals(1, a.playerData[1].cellIdx);
        assertEquals(1, a.enemyData[1].cellIdx);
    }

    @Test
    public void aLonePlayersCpusAreAllMadeFromItsHp() throws Exception {
        BattleActivity a = shown(new int[] {1001, 0, 0, 0}, new int[] {700, 0, 0, 0});
        assertEquals(700, hpOf(a.playerData, 1001));
        // with one survivor every CPU, partner and opponents, is made from its HP
        for (DataUnit u : a.enemyData) {
            assertCpuBase(700, u.hp);
        }
        for (DataUnit u : a.playerData) {
            if (idOf(u) != 1001) assertCpuBase(700, u.hp);
        }
    }
}
