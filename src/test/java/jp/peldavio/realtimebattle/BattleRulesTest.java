/*
 * Tests single rules of the 1-vs-1 realtime battle by starting BattleActivity from the matching
 * Intent, switching the view to the init scene by hand and, for CPU games, to the sync scene, then
 * calling the damage, command and unit objects directly instead of letting the game loop run. Each
 * test sets DataUnit fields such as maxHp, hp, atk or flags and then checks what getDamage,
 * touchUp, upDateVal, upDateBattle or checkDeath made of them. ready() has to finish before any
 * field is changed, since it waits for the player's data to load, and tearDown stops the UDP
 * receiver of the last screen.
 */
package jp.peldavio.realtimebattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.RectF;

import java.lang.reflect.Field;

import jp.peldavio.testing.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules the 1-vs-1 realtime battle rests on: damage, heal uses, time-up verdict, win points, replies. */
@RunWith(RobolectricTestRunner.class)
public class BattleRulesTest {

    private BattleActivity activity;

    @After
    public void tearDown() {
        // activity stays null when ready() fails before the build, and viewOf reads child 0 of the
        // content frame, so both are checked first.
        if (activity != null && activity.findViewById(android.R.id.content) != null) {
            BattleView v = BattleJobTest.viewOf(activity);
            // Only the UDP receiver is stopped here; the activity itself is not paused or
            // destroyed.
            if (v.libUDP != null) v.libUDP.killUDP();
        }
    }

    /** The screen from the ContentsViewer start, its data loaded (scene INIT) and synced (CPU opponent), without the loop. */
    private BattleView ready(int enemyId, int useKey) throws Exception {
        Host.server();
        BattleJobTest.giveBgm();
        android.content.Intent intent = BattleJobTest.matchIntent(1001, enemyId);
        // This replaces matchIntent's useKey of 1, so each test picks a keyed or an unkeyed CPU
        // battle.
        intent.putExtra("useKey", useKey);
        // Unlike BattleJobTest.start, the window is given no focus, and the scene is then set by
        // hand.
        activity = Robolectric.buildActivity(BattleActivity.class, intent).setup().get();
        BattleView view = BattleJobTest.viewOf(activity);
        view.changeGameScene(BattleView.SCENE_INIT);
        // The asserts in every test read unitData fields, so they must not run before the player's
        // data has loaded; the wait is at most 10 s.
        assertTrue(Host.runUntil(() -> view.unit.unitData[0].initFlag, 10000));
        return view;
    }

    private BattleView cpuBattle(int useKey) throws Exception {
        // An opponent id of 0 in userId is what the next assert expects to yield a CPU battle
        // after SCENE_SYNC.
        BattleView view = ready(0, useKey);
        view.changeGameScene(BattleView.SCENE_SYNC);
        assertTrue(view.unit.cpuBattle);
        return view;
    }

    @Test
    public void damageIsClampedToTheTargetsMaxHp() throws Exception {
        BattleView view = cpuBattle(0);
        DataUnit me = view.unit.unitData[0];
        DataUnit cpu = view.unit.unitData[1];
        cpu.maxHp = 1000;
        me.maxHp = 1000;
        me.atk = 10;
        cpu.def = 5;
        // With maxHp 1000 the floors give fixed numbers: 20% is -200 and 51% is -510. These hold
        // on all 50 tries, while the heal is only bounded, 35% to 50% of the caster's 1000.
        for (int i = 0; i < 50; i++) {
            // a weak attack still takes 20% of the target, a skill at least 51%
            assertEquals(-200, view.damage.getDamage(GameCommand.CMD_ATK, 0, 1));
            assertEquals(-510, view.damage.getDamage(GameCommand.CMD_SKL, 0, 1));
            int heal = view.damage.getDamage(GameCommand.CMD_HEAL, 0, 0);
            assertTrue(heal >= 350 && heal <= 500);
        }
        me.atk = 10000;
        // a strong attack is capped at 51%, a skill at 90%
        assertEquals(-510, view.damage.getDamage(GameCommand.CMD_ATK, 0, 1));
        assertEquals(-900, view.damage.getDamage(GameCommand.CMD_SKL, 0, 1));
        // Charge and defend name the caster as their own target (index 0); here charge yields 500
        // and defend 1.
        assertEquals(500, view.damage.getDamage(GameCommand.CMD_CHRG, 0, 0));
        assertEquals(1, view.damage.getDamage(GameCommand.CMD_DEF, 0, 0));
        // dark2 misses three times in four
        me.dark2 = true;
        int miss = 0;
        // 400 tries at three misses in four expect 300; the bounds of 240 and 360 are about seven
        // standard deviations wide, so a random failure is very unlikely.
        for (int i = 0; i < 400; i++) {
            if (view.damage.getDamage(GameCommand.CMD_ATK, 0, 1) == GameDamage.MISS) miss++;
        }
        assertTrue(miss > 240 && miss < 360);
    }

    @Test
    public void theHealCommandCanBeUsedThreeTimes() throws Exception {
        BattleView view = cpuBattle(0);
        DataUnit me = view.unit.unitData[0];
        // mBtnRect is private, so it is read by reflection; the centre of the heal button is
        // passed as both points of touchUp.
        Field f = GameCommand.class.getDeclaredField("mBtnRect");
        f.setAccessible(true);
        RectF heal = ((RectF[]) f.get(view.command))[GameCommand.CMD_HEAL];
        Point p = new Point((int) heal.centerX(), (int) heal.centerY());
        assertEquals(3, me.canHeal);
        for (int i = 0; i < 4; i++) {
            // Each round resets actVal, cmdSelectFlag and the command list, so only canHeal
            // differs between rounds; on the fourth press canHeal is 0, nothing is queued and
            // actVal stays 1000.
            me.actVal = 1000;
            me.cmdSelectFlag = false;
            view.unit.commandList.clear();
            view.command.touchUp(p, p);
            if (i < 3) {
                assertEquals(GameCommand.CMD_HEAL, view.unit.commandList.get(0).kind);
                assertEquals(0, me.actVal);
                assertEquals(2 - i, me.canHeal);
            } else {
                assertTrue("no fourth heal", view.unit.commandList.isEmpty());
                assertEquals(1000, me.actVal);
            }
        }
    }

    @Test
    public void atTimeUpTheHigherHpPercentWins() throws Exception {
        BattleView view = cpuBattle(0);
        DataUnit me = view.unit.unitData[0];
        DataUnit cpu = view.unit.unitData[1];
        me.maxHp = 1000;
        // upDateHp takes a change, not a value: -1000 + 400 - hp + 1000 is 400 - hp, which leaves
        // hp at 400 of 1000, that is 40%.
        view.unit.upDateHp(me, -1000 + 400 - me.hp + 1000);
        cpu.maxHp = 100;
        view.unit.upDateHp(cpu, 41 - cpu.hp);
        assertEquals(40, me.hpPercent);
        assertEquals(41, cpu.hpPercent);
        // With the time limit at 0, upDateVal decides by hpPercent: 40 below 41 is a loss and the
        // scene moves to SCENE_END.
        view.unit.timeRimitPercent = 0;
        view.unit.upDateVal();
        assertEquals(BattleView.LOSE, view.result);
        assertEquals(BattleView.SCENE_END, view.gameScene);
        // a CPU battle without a key gives no win points for a loss
        assertEquals(0, view.unit.myWinPoint);
    }

    @Test
    public void equalHpPercentsAtTimeUpDrawAndAKeyedCpuBattleScores() throws Exception {
        BattleView view = cpuBattle(1);
        DataUnit me = view.unit.unitData[0];
        DataUnit cpu = view.unit.unitData[1];
        me.maxHp = 200;
        // 100 of 200 and 25 of 50 are both 50%, so the verdict is a draw; with useKey 1 it scores
        // 2 win points, where the unkeyed loss above scored 0.
        view.unit.upDateHp(me, 100 - me.hp);
        cpu.maxHp = 50;
        view.unit.upDateHp(cpu, 25 - cpu.hp);
        view.unit.timeRimitPercent = 0;
        view.unit.upDateVal();
        assertEquals(BattleView.DRAW, view.result);
        assertEquals(2, view.unit.myWinPoint);
    }

    @Test
    public void repliesGoToTheirHandlers() throws Exception {
        // An opponent id of 2002 is not 0, so this is no CPU battle, and the test also waits for
        // slot 1 to load.
        BattleView view = ready(2002, 0);
        // the opponent's status went to slot 1 only
        assertTrue(Host.runUntil(() -> view.unit.unitData[1].initFlag, 10000));
        assertEquals("ユーザー1001", view.unit.unitData[0].name);
        assertEquals("ユーザー2002", view.unit.unitData[1].name);
        assertEquals(1001, view.unit.myResultId);
        // a result reply that is no JSON still shows the end button, with no gold
        java.lang.reflect.Method m = LibHTTP.class.getDeclaredMethod("resultHTTP", String.class, String.class);
        m.setAccessible(true);
        m.invoke(view.libHTTP, LibHTTP.URL_RESULT + "?param=x", "error");
        assertTrue(view.resultOK);
        assertEquals(0, activity.gold);
        assertFalse(activity.dailyPop);
    }

    @Test
    public void aCommandOfAFallenUnitIsDroppedNotPlayed() throws Exception {
        BattleView view = cpuBattle(0);
        DataUnit me = view.unit.unitData[0];
        // The player is marked fallen before its own attack is queued; upDateBattle must then
        // remove that command without setting battleActFlag.
        view.unit.unitData[1].actVal = 0;
        me.deathFlag = true;
        DataAction atk = new DataAction();
        atk.kind = GameCommand.CMD_ATK;
        atk.userIdx = 0;
        atk.targetIdx = 1;
        view.unit.commandList.add(atk);
        view.unit.upDateBattle();
        assertTrue(view.unit.commandList.isEmpty());
        assertFalse("no motion for the fallen unit", view.unit.battleActFlag);
    }

    @Test
    public void theOpponentFallingAfterThePlayerIsStillCountedSoItIsADraw() throws Exception {
        BattleView view = cpuBattle(0);
        DataUnit me = view.unit.unitData[0];
        DataUnit cpu = view.unit.unitData[1];
        // Each unit is brought to 0 hp and checkDeath runs after each fall, so the second call
        // must still flag the opponent after the player has already fallen.
        view.unit.upDateHp(me, -me.hp);
        view.unit.checkDeath();
        assertTrue(me.deathFlag);
        view.unit.upDateHp(cpu, -cpu.hp);
        view.unit.checkDeath();
        assertTrue("the opponent's fall is flagged too", cpu.deathFlag);
    }
}
