package jp.peldavio.realtimemulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.peldavio.testing.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the realtime army battle's start: seats without a status become CPUs made from the local player. */
@RunWith(RobolectricTestRunner.class)
public class ArmyRulesTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        if (activity != null && !activity.isFinishing()) {
            activity.exitGame();
        }
    }

    @Test
    public void seatsWithoutAStatusBecomeCpusFromTheFetchedAverageOrTheFloor() throws Exception {
        Host.server();
        ArmyJobTest.giveBgm();
        // only this player has an id; the three allies and the four enemies are CPUs with none
        activity = ArmyJobTest.start(ArmyJobTest.matchIntent(new int[] {1001, 0, 0, 0}, new int[] {0, 1, 1, 1},
                new int[] {0, 0, 0, 0}));
        MainView view = ArmyJobTest.viewOf(activity);
        assertTrue(Host.runUntil(() -> view.scene == MainView.SCENE_BATTLE, 20000));

        DataUnit my = view.getMy();
        assertEquals(100, my.maxHp);
        assertEquals(600, my.atk);
        int allies = 0;
        int enemies = 0;
        for (DataUnit u : view.allUnitList) {
            if (u.isMy) continue;
            assertTrue(u.isCPU);
            if (u.kind == 0) {
                // allies: the average of the fetched players (only this one), up to a tenth
                // either way, never the average itself
                assertTrue(u.name, u.maxHp >= 90 && u.maxHp <= 110 && u.maxHp != 100);
                assertTrue(u.name, u.atk >= 540 && u.atk <= 660 && u.atk != 600);
            } else {
                // enemies: no fetched unit, so the floor, 60% of this player's stat but at least 20
                assertTrue(u.name, u.maxHp >= 54 && u.maxHp <= 66 && u.maxHp != 60);
                assertTrue(u.name, u.atk >= 324 && u.atk <= 396 && u.atk != 360);
                assertTrue(u.name, u.def >= 18 && u.def <= 22 && u.def != 20);
            }
            if (u.kind == 0) {
                allies++;
                assertTrue(u.name.startsWith("CPU "));
            } else {
                enemies++;
                assertTrue(u.name.startsWith("ENEMY "));
            }
        }
        assertEquals(3, allies);
        assertEquals(4, enemies);
    }

    @Test
    public void theChangeItemIsOfferedOnlyWhileAnEnemyIsUnchanged() throws Exception {
        Host.server();
        ArmyJobTest.giveBgm();
        activity = ArmyJobTest.start(ArmyJobTest.matchIntent(new int[] {1001, 0, 0, 0}, new int[] {0, 1, 1, 1},
                new int[] {0, 0, 0, 0}));
        MainView view = ArmyJobTest.viewOf(activity);
        assertTrue(Host.runUntil(() -> view.scene == MainView.SCENE_BATTLE, 20000));
        view.endLoop();
        java.lang.reflect.Method canUse = GameItemBox.class.getDeclaredMethod("canUseItem", int.class);
        canUse.setAccessible(true);
        view.getMy().isCommandSelect = false;
        assertTrue((Boolean) canUse.invoke(view.itemBox, 15));
        for (DataUnit enemy : view.enemyList) enemy.change = 1;
        // every enemy is changed already: the item would have no effect
        assertFalse((Boolean) canUse.invoke(view.itemBox, 15));
    }
}
