package jp.peldavio.realtimeboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.peldavio.testing.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules of the realtime boss battle: the enemies' stats and the players' cells. */
@RunWith(RobolectricTestRunner.class)
public class BossRulesTest {

    private BattleActivity started;

    /** Ends the battle as its end path does (loops, UDP receive), so no thread outlives the test. */
    @After
    public void tearDown() {
        if (started != null) {
            started.appEnd();
            Host.run(300);
        }
    }

    @Test
    public void enemyStatsFollowTheStrongestPlayerAndTheStage() throws Exception {
        Host.server();
        BattleActivity a = started = Host.start(BossJobTest.bossIntent(1001, new int[] {400, 100, 100},
                new String[] {"1", "1", "1"}));
        assertTrue(Host.runUntil(() -> a.battle != null && a.battle.isBattleStart(), 20000));
        // bossHpDefault 400 / 4 = 100 is below 70% of the strongest player (300 -> 210); stage 1
        // takes 60% of that: 126. The boss has (1.7 + 0.01) * 126, the others 0.6 * 30% of it.
        assertEquals(215, a.boss.maxHp);
        assertEquals(22, a.enemyData[1].maxHp);
        assertEquals(22, a.enemyData[2].maxHp);
        // "4,3,3": attack, defence and speed in tenths of the base
        assertEquals(50, a.boss.atk);
        assertEquals(38, a.boss.def);
        assertEquals(15, a.enemyData[1].atk);
    }

    @Test
    public void aPlayerMovesOnlyIntoAFreeCellOfItsRow() throws Exception {
        Host.server();
        // built and shown, without the focus that starts the loop
        BattleActivity a = started = Robolectric.buildActivity(BattleActivity.class,
                BossJobTest.bossIntent(1001, new int[] {400, 100, 100}, new String[] {"1", "1", "1"})).setup().get();
        ViewStage stage = (ViewStage) a.viewStage;
        DataUnit p0 = a.playerData[0];
        DataUnit p1 = a.playerData[1];
        assertEquals(1, p0.cellIdx);
        assertEquals(3, p1.cellIdx);
        assertFalse(stage.isCellFront(p0));
        stage.setCellFront(p0);
        assertEquals(0, p0.cellIdx);
        assertTrue(stage.isCellFront(p0));
        // it walks there in ten steps
        for (int i = 0; i < 10; i++) p0.upDateMove();
        assertEquals(ViewStage.getPlayerCellX(0), (int) p0.baseX);
        // cell 0 is taken: the second player stays where it is
        stage.setCellChange(p1, 0);
        assertEquals(3, p1.cellIdx);
        // enemies' front is the odd column
        assertFalse(stage.isCellFront(a.boss));
    }
}
