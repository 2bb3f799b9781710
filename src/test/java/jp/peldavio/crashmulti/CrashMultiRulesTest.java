/*
 * Each battle test starts a crash multi battle from CrashMultiTest.armyIntent, waits for the
 * battle scene, stops its loop and strips the board in board() before laying out its own units. A
 * move or item is fed as a single DataCommand through createUnitAction, and the test then steps
 * upDate itself until isBattleAction drops, so a result is read only after the whole turn is
 * played. The tests share the activity, view and battle fields, and tearDown releases them. The
 * effect test builds no battle at all.
 */
package jp.peldavio.crashmulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules GameBattleSystem gives GameBattle: hits between units and with the board, items and
 * revives. The loop is stopped and the test steps upDate on a board it lays out.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashMultiRulesTest {

    private MainActivity activity;
    private MainView v;
    private GameBattle b;

    /**
     * The order matters: the scene must reach battle before endLoop, and the loop must be stopped
     * before the test steps upDate, so only the test drives the battle.
     */
    private void board() throws Exception {
        Host.server();
        activity = Host.start(CrashMultiTest.armyIntent());
        v = CrashMultiTest.findView(activity);
        assertTrue(Host.runUntil(() -> v.scene == MainView.SCENE_BATTLE, 20000));
        v.endLoop();
        b = v.battle;
        b.battleState = 1;
        // Gimmicks are removed and every wall is reset to normal, so each test lays out only what
        // it checks.
        b.gimmickList.clear();
        java.util.Arrays.fill(b.wallInfo, GameBattleSystem.WALL_NORMAL);
        for (DataUnit u : b.allUnitList) {
            u.actValPlus = 0;
            u.actVal = 0;
            u.sklValPlus = 0;
        }
    }

    /**
     * Only board() sets activity, so after the effect test nothing is released.
     */
    @After
    public void tearDown() {
        if (activity != null) {
            v.isRelease = true;
            activity.finish();
        }
    }

    /**
     * The turn gets at most 600 updates; a turn still running after them fails the assertion
     * rather than hanging the test.
     */
    private void command(int kind, DataUnit u, float sx, float sy, int targetKind, int targetIdx, float result) {
        ArrayList<DataCommand> list = new ArrayList<>();
        DataCommand c = new DataCommand();
        c.kind = kind;
        c.userKind = u.kind;
        c.userIdx = u.idx;
        c.slideX = sx;
        c.slideY = sy;
        c.targetKind = targetKind;
        c.targetIdx = targetIdx;
        c.result = result;
        list.add(c);
        b.createUnitAction(list);
        for (int i = 0; i < 600 && b.isBattleAction; i++) b.upDate();
        assertFalse("turn ends", b.isBattleAction);
    }

    /** Moves every unit out of the way, along the top row. */
    private void clear() {
        // Units are placed at x = 100 * i on row 0, so the third unit in allUnitList stands at
        // (200, 0).
        int i = 0;
        for (DataUnit u : b.allUnitList) {
            u.setPos(100 * i, 0);
            i++;
        }
    }

    @Test
    public void aSlideHitsEnemiesForDamageLaunchesAlliesAndBouncesOffWalls() throws Exception {
        board();
        DataUnit my = v.getMy();
        DataUnit enemy = b.enemyList.get(0);
        DataUnit ally = b.playerList.get(my.idx == 0 ? 1 : 0);
        clear();
        //敵に当たる：敵だけダメージ、敵は弾かれる
        my.setPos(368, 900);
        enemy.setPos(368, 700);
        int myHp = my.hp, enemyHp = enemy.hp;
        // The slide of -300 in y aims my straight up the column x = 368 into the enemy 200 px
        // above.
        command(1, my, 0, -300, 1, 0, 1f);
        assertTrue(enemy.hp < enemyHp);
        assertEquals(myHp, my.hp);
        assertTrue(my.mvpDmg > 0);

        //味方に当たる：ダメージなしでチェイン、味方が飛び出す
        clear();
        my.setPos(368, 900);
        ally.setPos(368, 700);
        int allyHp = ally.hp;
        command(1, my, 0, -300, 0, 0, 1f);
        assertEquals(allyHp, ally.hp);
        assertTrue("ally launched", ally.y < 700);
        assertTrue(my.isChainStart);

        //壁：バネの壁は強く、硬い壁は弱く跳ね返す
        float[] back = new float[4];
        for (int kind : new int[]{GameBattleSystem.WALL_NORMAL, GameBattleSystem.WALL_SPRING, GameBattleSystem.WALL_HARD}) {
            clear();
            b.wallInfo[0] = kind;
            my.setPos(200, 600);
            // A slide of -150 in x from x = 200 drives the unit left into the wall; the x where it
            // comes to rest is kept for that wall kind.
            command(1, my, -150, 0, 1, 0, 1f);
            back[kind] = my.x;
        }
        assertTrue(back[GameBattleSystem.WALL_SPRING] > back[GameBattleSystem.WALL_NORMAL]);
        assertTrue(back[GameBattleSystem.WALL_HARD] < back[GameBattleSystem.WALL_NORMAL]);
    }

    @Test
    public void alliesStandingOverlappedWithoutPowerLetTheTurnEnd() throws Exception {
        board();
        clear();
        // Two players start 3 px apart in x and 1 px apart in y; only the first is given
        // hitMoveCount 20.
        DataUnit a = b.playerList.get(0), c = b.playerList.get(1);
        a.setPos(53, 543);
        c.setPos(50, 544);
        b.resetMoveSetting(a);
        b.resetMoveSetting(c);
        a.hitMoveCount = 20;
        b.isBattleAction = true;
        for (int i = 0; i < 60 && b.isBattleAction; i++) b.upDate();
        assertFalse("turn ends", b.isBattleAction);
        assertEquals(0, c.hitMoveCount);
    }

    @Test
    public void itemsRevivesAndBarrelsFollowTheirRules() throws Exception {
        board();
        DataUnit my = v.getMy();
        DataUnit enemy = b.enemyList.get(1);
        clear();
        //サンダー(弱)：対象の敵に最大HPの20%
        int hp = enemy.hp;
        // Thunder (weak) takes the truncated 20% of maxHp: with maxHp 1000 the enemy loses 200.
        command(107, my, 0, 0, 1, 1, 0f);
        assertEquals(hp - (int) (enemy.maxHp * 0.2f), enemy.hp);

        //死んだ味方は蘇生(弱)で結果1なら最大HPの1/4で戻る、結果0なら戻らない
        DataUnit ally = b.playerList.get(my.idx == 0 ? 1 : 0);
        // setDamage takes the source first; a negative amount of twice maxHp leaves HP at 0 and
        // marks the unit dead.
        b.setDamage(enemy, ally, -ally.maxHp * 2);
        assertTrue(ally.isDeath);
        assertEquals(0, ally.hp);
        command(109, my, 0, 0, 0, ally.idx, 0f);
        assertTrue(ally.isDeath);
        command(109, my, 0, 0, 0, ally.idx, 1f);
        assertFalse(ally.isDeath);
        // The revive uses integer division: maxHp 300 comes back as 75.
        assertEquals(ally.maxHp / 4, ally.hp);

        //回復は最大HPまで
        b.setDamage(my, my, my.maxHp * 3);
        assertEquals(my.maxHp, my.hp);

        //樽：3回当たると消え、しばらくして中身（位置で決まる）になる
        clear();
        // The barrel is built by hand because board() emptied gimmickList.
        DataUnit barrel = new DataUnit();
        barrel.kind = DataUnit.G_BARREL;
        barrel.idx = 0;
        barrel.setSize(64, 64);
        barrel.setPos(368, 600);
        barrel.hitChrCount = new int[2][4];
        barrel.chrImg = my.chrImg;
        b.gimmickList.add(barrel);
        for (int i = 0; i < 3; i++) {
            // my is put back at y = 760 before each of the three hits, 160 px below the barrel.
            my.setPos(368, 760);
            command(1, my, 0, -150, 1, 0, 1f);
        }
        assertTrue(barrel.isHidden);
        // Short slides far from the barrel only pass turns, up to 80 of them, until the barrel
        // shows its item.
        for (int i = 0; i < 80 && barrel.isHidden; i++) {
            my.setPos(0, 1000);
            command(1, my, 0, -30, 1, 0, 1f);
        }
        assertFalse(barrel.isHidden);
        assertEquals(DataUnit.G_LIFE, barrel.kind);
    }

    @Test
    public void aDeadUnitsDroppedCommandLeavesItFreeToRevive() throws Exception {
        board();
        DataUnit my = v.getMy();
        //コマンド選択済みのまま倒れる → ホストがそのコマンドを捨てる → 蘇生ボタンが押せる
        DataCommand c = new DataCommand();
        c.kind = 1;
        c.userKind = my.kind;
        c.userIdx = my.idx;
        my.isCommandSelect = 1;
        // The command sits at the head of commandList with isCommandSelect 1, as if the player had
        // already chosen it before falling.
        b.commandList.add(0, c);
        b.setDamage(b.enemyList.get(0), my, -my.maxHp * 2);
        assertTrue(my.isDeath);
        for (int i = 0; i < 60 && b.commandList.contains(c); i++) b.upDate();
        assertFalse(b.commandList.contains(c));
        assertEquals(0, my.isCommandSelect);
    }

    @Test
    public void strongChangeIsUsableOnlyWhileAnEnemyIsUnchanged() throws Exception {
        board();
        // canUseItem is reached by reflection and asked about item 15.
        java.lang.reflect.Method canUse = GameItemBox.class.getDeclaredMethod("canUseItem", int.class);
        canUse.setAccessible(true);
        for (DataUnit e : b.enemyList) e.change = 1;
        assertEquals(false, canUse.invoke(v.itemBox, 15));
        b.enemyList.get(2).change = 0;
        assertEquals(true, canUse.invoke(v.itemBox, 15));
    }

    @Test
    public void anEffectOfASingleBitmapIsDrawnUntilItEnds() {
        //setEffectと同じ作り：画像1枚でも描けて、最後に消える
        DataEffect effect = new DataEffect(new DataImg(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // With maxDrawCount 2, the third draw passes the count and sets isDelete.
        effect.maxDrawCount = 2;
        Canvas canvas = new Canvas(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) effect.draw(0, 0, canvas);
        assertTrue(effect.isDelete);
    }
}
