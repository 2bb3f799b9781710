/*
 * Exercises GameBattle's rules by placing pieces, walls and objects directly and stepping upDate
 * by hand. board starts a CPU battle with CrashBattleTest's helpers and waits for the battle
 * scene. It then stops the loop, clears the objects, the pending actions, the wall kinds and both
 * units' gauges, and steps five frames. play queues a slide the way the host does and steps until
 * battleActionFlag drops, failing after 600 steps. obj adds a board object whose idx is its list
 * position. The tests cover slide direction for host and guest, wall kinds, hits and board
 * objects, revive and time-up results, and UDP messages in both roles.
 */
package jp.peldavio.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The board rules of GameBattle, played through its actions on a board the test lays out (the
 * loop is stopped and the test steps upDate itself).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashRulesTest {

    /**
     * Set by board and shared by each test's steps; stays null if board never started the
     * activity.
     */
    private BattleActivity activity;
    private BattleView v;
    private DataUnit my;
    private DataUnit enemy;

    private void board() throws Exception {
        Host.server();
        activity = Host.start(CrashBattleTest.cpuIntent());
        v = CrashBattleTest.findView(activity);
        assertTrue(Host.runUntil(() -> v.scene == 3, 10000));
        v.endLoop();
        v.battle.objData.clear();
        v.battle.actionList.clear();
        java.util.Arrays.fill(v.battle.wallFlag, 0);	//普通の壁
        my = v.unitData[0];
        enemy = v.unitData[1];
        // Zeroes actValPlus, actVal and sklVal for both units, so each test starts from empty
        // gauges.
        for (DataUnit u : v.unitData) {
            u.actValPlus = 0;
            u.actVal = 0;
            u.sklVal = 0;
        }
        step(5);
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // Guarded on activity, which stays null when board failed before the launch.
            v.releaseFlag = true;
            activity.finish();
        }
    }

    private void step(int n) {
        // Calls upDate directly, one frame per call. Unlike CrashBattleTest.tick, the main looper
        // is not idled between frames.
        for (int i = 0; i < n; i++) v.battle.upDate();
    }

    /** Queues an action as the host does and plays it to its end. */
    private void play(int userIdx, float sx, float sy) {
        DataAction a = new DataAction();
        // kind 0 is the slide action used throughout these tests, with slideX and slideY as the
        // drag.
        a.kind = 0;
        a.userIdx = userIdx;
        a.slideX = sx;
        a.slideY = sy;
        v.battle.actionList.add(a);
        // One step must be enough to take the action from the list and start it.
        step(1);
        assertTrue(v.battle.battleActionFlag);
        for (int i = 0; i < 600 && v.battle.battleActionFlag; i++) step(1);
        assertFalse("action ends", v.battle.battleActionFlag);
    }

    private DataUnit obj(int kind, float x, float y) {
        DataUnit o = new DataUnit();
        o.kind = kind;
        // idx is read before the add, so it equals the object's position in objData; warp pairs
        // refer to each other by this index.
        o.idx = v.battle.objData.size();
        o.width = o.height = GameBattle.getObjSize(kind);
        o.pos.set(x, y);
        // -1 means the object has no paired warp.
        o.sendWarpIdx = -1;
        v.battle.objData.add(o);
        return o;
    }

    @Test
    public void slidesMoveTheirOwnersPieceOnTheSharedBoardAndBounceOffTheWalls() throws Exception {
        board();
        //ホストの駒：上へ引き出すと上へ進む（盤面はホストの向き）
        my.pos.set(350, 700);
        enemy.pos.set(50, 60);
        // The top wall is kind 0 for the upward slide.
        v.battle.wallFlag[MyConst.WALL_TOP] = 0;
        float y0 = my.pos.y;
        DataAction a = new DataAction();
        a.kind = 0; a.userIdx = 0; a.slideX = 0; a.slideY = -100;
        v.battle.actionList.add(a);
        step(5);
        assertTrue(my.pos.y < y0);
        for (int i = 0; i < 400 && v.battle.battleActionFlag; i++) step(1);

        //ゲスト（相手）のスライドは相手の画面の向き：上へのスライドは盤面では下へ
        enemy.pos.set(350, 100);
        my.pos.set(50, 850);
        float ey = enemy.pos.y;
        a = new DataAction();
        // userIdx 1 is the guest. Its upward slide is given in the guest's screen orientation, so
        // on the host's board the piece moves down.
        a.kind = 0; a.userIdx = 1; a.slideX = 0; a.slideY = -100;
        v.battle.actionList.add(a);
        step(5);
        assertTrue("guest piece moves down the host board", enemy.pos.y > ey);
        for (int i = 0; i < 400 && v.battle.battleActionFlag; i++) step(1);

        //壁：バネは強く、硬い壁は弱く跳ね返す。炎の壁はダメージ
        float[] speed = new float[4];
        int[] hp = new int[4];
        for (int kind = 0; kind < 4; kind++) {
            // Tries wall kinds 0 to 3 on the left wall. speed holds the ratio of x speed after the
            // bounce to before it: 20 before and 10 after gives 0.5.
            v.battle.wallFlag[MyConst.WALL_LEFT] = kind;
            my.pos.set(80, 500);
            my.hp = my.maxHp;
            a = new DataAction();
            a.kind = 0; a.userIdx = 0; a.slideX = -300; a.slideY = 0;
            v.battle.actionList.add(a);
            step(1);
            float before = Math.abs(my.movePower.x);
            // Steps up to 50 frames until the x velocity turns positive, which is the bounce.
            for (int i = 0; i < 50 && my.movePower.x < 0; i++) step(1);
            assertTrue("bounced off the left wall", my.movePower.x > 0);
            speed[kind] = my.movePower.x / before;
            for (int i = 0; i < 400 && v.battle.battleActionFlag; i++) step(1);
            hp[kind] = my.hp;
        }
        assertTrue(speed[MyConst.WALL_SPD] > speed[0]);
        assertTrue(speed[MyConst.WALL_SLOW] < speed[0]);
        assertTrue("flame wall burns", hp[MyConst.WALL_FW] < my.maxHp);
        // The kind 0 wall takes no HP.
        assertEquals(my.maxHp, hp[0]);

        //ゲストはスライドを自分で動かさず、ホストへ送る（矢印は相手に見せる）
        v.hostFlag = false;
        my.actVal = 1000;
        android.graphics.PointF first = new android.graphics.PointF(400, 500);
        android.graphics.PointF now = new android.graphics.PointF(400, 700);
        // A drag from (400,500) to (400,700) is a slide of first minus now, (0,-200), which
        // matches the ACT_SEND text below. While the finger moves, the arrow data starts ",1,"; on
        // touchUp it becomes ",0,".
        v.battle.touchMove(first, now);
        assertTrue(v.battle.getArrorData().startsWith(",1,"));
        v.battle.touchUp(first, now);
        assertEquals(",0,", v.battle.getArrorData());
        assertTrue(v.battle.actionList.isEmpty());
        // Reads the latest queued UDP message; as guest, the slide goes there instead of into
        // actionList.
        DataSend sent = v.libUDP.sendList.get(v.libUDP.sendList.size() - 1);
        assertTrue(sent.text, sent.text.startsWith("ACT_SEND0,0.0,-200.0,IDX"));
        // actionSelectFlag is set even though nothing was queued locally.
        assertTrue(my.actionSelectFlag);
    }

    @Test
    public void piecesHitTheOpponentAndTheBoardObjectsDoWhatTheirHelpSays() throws Exception {
        board();
        //体当たり：相手だけがダメージ、相手は弾き飛ばされる
        my.pos.set(350, 700);
        // The enemy sits 250 units straight above, in the path of the -300 slide.
        enemy.pos.set(350, 450);
        int myHp = my.hp, enemyHp = enemy.hp;
        play(0, 0, -300);
        assertTrue(enemy.hp < enemyHp);
        assertEquals(myHp, my.hp);
        // The enemy must end above its start of 450, pushed onward by the hit.
        assertTrue("knocked away", enemy.pos.y < 450);

        //ハート：取るとHPが30%回復して消える
        enemy.pos.set(50, 60);
        my.hp = my.maxHp / 2;
        // The heart lies on the short upward path from (350,700), and picking it up adds DMG_LIFE
        // × maxHp, truncated to an int.
        DataUnit heart = obj(MyConst.OBJ_LIFE, 360, 560);
        my.pos.set(350, 700);
        play(0, 0, -110);
        assertTrue(heart.delFlag);
        assertEquals(my.maxHp / 2 + (int) (my.maxHp * MyConst.DMG_LIFE), my.hp);

        //縦レーザー：踏んだ人でなく、同じ列の相手に当たる
        v.battle.objData.clear();
        my.hp = my.maxHp;
        enemyHp = enemy.hp;
        DataUnit laser = obj(MyConst.OBJ_LASER_VERTICAL, 360, 560);
        // The enemy is at x 340, in the laser's column but far from the piece, yet it is the one
        // damaged.
        enemy.pos.set(340, 100);
        my.pos.set(350, 700);
        play(0, 0, -110);
        assertTrue(laser.delFlag);
        assertTrue(enemy.hp < enemyHp);
        assertEquals(my.maxHp, my.hp);
        //横レーザーは別の行の相手に当たらない
        v.battle.objData.clear();
        enemyHp = enemy.hp;
        laser = obj(MyConst.OBJ_LASER_HORIZONTAL, 360, 560);
        // The enemy at y 100 is not in the row of a laser at y 560, so its HP must not change.
        enemy.pos.set(340, 100);
        my.pos.set(350, 700);
        play(0, 0, -110);
        assertTrue(laser.delFlag);
        assertEquals(enemyHp, enemy.hp);

        //樽：3回ぶつかると壊れて中身（攻撃UP剣）になり、取ると攻撃力が上がる
        v.battle.objData.clear();
        DataUnit barrel = obj(MyConst.OBJ_BARREL, 360, 500);
        barrel.secondKind = MyConst.OBJ_ATK;
        int atk = my.atk;
        // Three slides from (350,620) break the barrel into its secondKind. A fourth picks it up,
        // raising atk to (int)(atk × 1.3): 250 becomes 325.
        for (int i = 0; i < 3; i++) {
            my.pos.set(350, 620);
            play(0, 0, -110);
        }
        assertEquals(MyConst.OBJ_ATK, barrel.kind);
        my.pos.set(350, 620);
        play(0, 0, -110);
        assertTrue(barrel.delFlag);
        assertEquals((int) (atk * 1.3f), my.atk);

        //ワープ：もう一方のワープへ移り、向きが変わる
        v.battle.objData.clear();
        DataUnit w1 = obj(MyConst.OBJ_Y_WARP, 360, 560);
        DataUnit w2 = obj(MyConst.OBJ_Y_WARP, 600, 200);
        // Each warp names the other by idx, so entering either one leads to its pair.
        w1.sendWarpIdx = w2.idx;
        w2.sendWarpIdx = w1.idx;
        my.pos.set(350, 700);
        DataAction a = new DataAction();
        a.kind = 0; a.userIdx = 0; a.slideX = 0; a.slideY = -100;
        v.battle.actionList.add(a);
        // Steps until warpCount becomes nonzero, up to 40 frames.
        for (int i = 0; i < 40 && my.warpCount == 0; i++) step(1);
        assertTrue("warping", my.warpCount > 0);
        assertTrue("direction turned", my.movePower.y > 0);
        for (int i = 0; i < 400 && v.battle.battleActionFlag; i++) step(1);
        // The piece must end within 1 of x 585, which is 600 + 35 - 50.
        assertTrue("arrived at the other warp", Math.abs(my.pos.x - (600 + 35 - 50)) < 1);
    }

    @Test
    public void theBattleEndsOnDeathAfterRevivesOrOnTimeUpByHpShare() throws Exception {
        board();
        my.pos.set(350, 700);
        enemy.pos.set(50, 60);
        //蘇生(強)：HP0でも全回復して続く
        my.revive2 = true;
        my.hp = 1;
        v.damage.setDamage(0, -10);
        play(0, 30, 0);
        assertEquals(my.maxHp, my.hp);
        assertFalse(my.deathFlag);
        assertEquals(3, v.scene);
        //蘇生(弱)に失敗すると負け
        my.revive = true;
        // reviveFlag is reset before the weak revive is tried. When it fails, the unit dies, the
        // scene goes to 4 and result is 2.
        my.reviveFlag = 0;
        my.hp = 1;
        v.damage.setDamage(0, -10);
        play(0, 30, 0);
        assertTrue(my.deathFlag);
        assertEquals(4, v.scene);
        assertEquals(2, v.result);
    }

    @Test
    public void timeUpGivesTheResultByHpShareNotByHp() throws Exception {
        board();
        //HPの多さでなく割合で決まる：自分は多いが割合が低い
        my.maxHp = 10000;
        my.hp = 5000;
        enemy.maxHp = 4000;
        enemy.hp = 2400;
        // rimitTime 0 followed by a direct checkRimit call runs the time-up decision without
        // stepping frames.
        v.battle.rimitTime = 0;
        v.battle.checkRimit();
        assertEquals(2, v.result);
        assertEquals(4, v.scene);
    }

    private void udp(String text) throws Exception {
        // A fresh, unbound socket sends to portNum[0], the app's own port.
        java.net.DatagramSocket s = new java.net.DatagramSocket();
        byte[] b = text.getBytes("UTF-8");
        s.send(new java.net.DatagramPacket(b, b.length, java.net.InetAddress.getByName("127.0.0.1"), activity.portNum[0]));
        s.close();
    }

    @Test
    public void theHostPlaysAGuestsActionFromUdpAndTheGuestReplaysTheHostsMotion() throws Exception {
        board();
        //ホスト：相手のスライド（相手の画面の向き）を受け取り、盤面では反対向きに動かす
        enemy.pos.set(350, 100);
        my.pos.set(50, 850);
        // A guest slide arriving by UDP must be queued with userIdx 1 and answered with ACT_OK1 in
        // reList.
        udp("ACT_SEND0,0.0,-100.0,IDX1,");
        assertTrue(Host.runUntil(() -> !v.battle.actionList.isEmpty(), 3000));
        assertEquals(1, v.battle.actionList.get(0).userIdx);
        assertTrue(v.libUDP.reList.get(0).text.startsWith("ACT_OK1"));
        float ey = enemy.pos.y;
        step(5);
        assertTrue(enemy.pos.y > ey);
        for (int i = 0; i < 400 && v.battle.battleActionFlag; i++) step(1);

        //ゲスト：ホストの値（HP・ゲージ・矢印・残り時間）を受け取る
        v.hostFlag = false;
        udp("UPDATE4000,500.0,0.0,2500,1000.0,0.0,1,45.0,0.5,0.0,90,IDX2,");
        assertTrue(Host.runUntil(() -> v.battle.rimitTime == 90, 3000));
        assertEquals(4000, enemy.hp);
        assertEquals(2500, my.hp);
        assertEquals(1000.0f, my.actVal, 0);
        //ホストの動き：送り主の駒（ゲストから見て相手）が盤面の同じ向きに動く
        enemy.pos.set(350, 700);
        // TAG_MOTION replays the sender's slide in the board's own orientation, so the enemy piece
        // moves up.
        udp("TAG_MOTION0,0,0.0,-100.0,IDX3,");
        assertTrue(Host.runUntil(() -> v.battle.battleActionFlag, 3000));
        float ey2 = enemy.pos.y;
        step(5);
        assertTrue(enemy.pos.y < ey2);
    }
}
