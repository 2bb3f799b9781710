package jp.peldavio.tactics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.view.View;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import jp.peldavio.online.Matching;
import jp.peldavio.testing.Host;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TacticsBossActivityTest {

    /** Decodes field NN of a result request's XOR-hex "param". */
    static int param(String request, int field) {
        String hex = request.replaceAll(".*[?&]param=.*?" + String.format("%02d", field) + ":([0-9a-f]+).*", "$1");
        return Integer.parseInt(hex, 16) ^ 0x36614a4e;
    }

    static String request(String part) {
        synchronized (Host.server().requests) {
            for (String r : Host.server().requests) {
                if (r.contains(part)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Game 7 as ContentsViewer starts it, with three CPU allies: this device hosts, everyone plays
     * on auto, and the boss and its two strong enemies (str 500: each hit takes the 40% cap) beat the party; the loss goes to vs_result_boss.php
     * with the boss id read from the boss image.
     */
    /** Ends the battle the test left running (its threads and the shared UDP socket). */
    @After
    public void endBattle() {
        TacticsStart.end();
    }

    @Test
    public void bossBattlePlaysToTheResult() throws Exception {
        Host.server().requests.clear();
        TacticsStart.frame(360, 640);
        int port = TacticsStart.bindSocket();
        TacticsBossActivity a = TacticsStart.start(TacticsStart.boss(2,
                new int[] {5001, 0, 0, 0}, new int[] {port, 0, 0, 0}, new int[] {300, 40, 40, 40},
                new int[] {1000, 300, 300}, "500,1,50", "11,1"));

        assertTrue("the battle starts", Host.runUntil(
                () -> a.getView("textViewReady") != null && request("online_count.php") != null
                        && ((View)a.getView("relativeLayoutLoading")).getVisibility() == View.GONE, 10000));
        assertNotNull(request("game.example/api/status_get.php?json=on&game=11&game2=2&id=5001&own=yes"));
        assertNotNull(request("game.example/udp/member/data/map_vs_02.json"));
        Host.run(3500);
        a.onClickSwitchAutoMode(null);

        assertTrue("the party falls and the result is sent",
                Host.runUntil(() -> request("vs_result_boss.php") != null, 120000));
        String result = request("vs_result_boss.php");
        assertEquals("lost", 2, param(result, 4));
        assertEquals("user", 5001, param(result, 3));
        assertEquals("boss id", 3, param(result, 8));
        assertNotNull(request("api.example/udp/delete_data.php?cid=5001&port_num=" + port));
        assertEquals(View.VISIBLE, ((View)a.getView("imageViewEndButton")).getVisibility());
    }

    /**
     * Game 7 as ContentsViewer starts it from the stand-in's co-op match (matching_start2.php,
     * game=7): three CPU allies. CPU1 fells the boss and both enemies: the MVP dialog names CPU1
     * (it finds a seat by user id) and the win goes to vs_result_boss.php.
     */
    @Test
    public void bossBattleWonByACpuAllyNamesItInTheMvp() throws Exception {
        Host.server().requests.clear();
        TacticsStart.frame(360, 640);
        TacticsBossActivity a = TacticsStart.start(Matching.intent("http://game-host.example/member/matching_start2.php?game=7"));
        assertTrue("the battle starts", Host.runUntil(() -> request("online_count.php") != null
                && ((View)a.getView("relativeLayoutLoading")).getVisibility() == View.GONE, 10000));
        Host.run(3500);
        AlertDialog matching = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 3; i++) {
            a.showEnemyDamage(i, 1, 100000, 0);
        }

        assertTrue("the MVP dialog shows", Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != matching, 10000));
        String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(message, message.contains(a.getString("mvp_finish") + "CPU1\n"));
        assertTrue(message, message.contains(a.getString("mvp_damage") + "CPU1\n"));
        assertTrue("the win is sent", Host.runUntil(() -> request("vs_result_boss.php") != null, 10000));
        assertEquals("won", 1, param(request("vs_result_boss.php"), 4));
    }

    /**
     * Game 7 with a second player whose lower id makes it the host: this device syncs the start
     * positions from the host's ":0:" packet, follows the host's HP packet down to the last enemy
     * and its finish command, and sends the win with the MVP points; the result's gold and
     * experience close the battle.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void guestFollowsTheHostToTheWin() throws Exception {
        Host.server().requests.clear();
        TacticsStart.frame(360, 640);
        int port = TacticsStart.bindSocket();
        try (Peer host = new Peer()) {
            TacticsBossActivity a = TacticsStart.start(TacticsStart.boss(1,
                    new int[] {5001, 5000, 0, 0}, new int[] {port, host.port(), 0, 0}, new int[] {300, 300, 40, 40},
                    new int[] {1000, 300, 300}, "5,5,5", "1"));

            assertTrue("the guest calls the host", Host.runUntil(() -> host.got(":-3:5001:"), 10000));
            assertNotNull(request("status_get.php?json=on&game=11&game2=2&id=5000"));
            assertFalse("no start before the host", request("online_count.php") != null);
            host.send(port, ":0:5001/2/9:5000/6/9:0/1/8:0/7/8:0/3/1:1/1/4:2/7/4:");
            assertTrue("the battle starts", Host.runUntil(() -> request("online_count.php") != null
                    && ((View)a.getView("relativeLayoutLoading")).getVisibility() == View.GONE, 10000));
            Host.run(3000);
            assertTrue("guest commands go to the host", Host.runUntil(() -> host.got(":2:5001/"), 5000));

            // HP sync: every enemy down, then the host's finish command on system channel 1
            host.send(port, ":6:5001/300/0/0:5000/300/0/0:0/40/0/0:0/40/0/0:0/0:1/0:2/0:");
            host.send(port, ":5:5001/0/999:5000/0/999:0/0/999:0/0/999:0/0/999:1/0/999:2/0/999:0/0/999:1/1/20=1=5000=5000=0=0:2/0/999:");
            assertTrue("the win goes to vs_result_boss.php",
                    Host.runUntil(() -> request("vs_result_boss.php") != null, 10000));
            String result = request("vs_result_boss.php");
            assertEquals("won", 1, param(result, 4));
            assertEquals("boss id", 3, param(result, 8));
            assertEquals(View.VISIBLE, ((View)a.getView("imageViewEnemyDead0")).getVisibility());

            assertTrue("MVP dialog", Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
            AlertDialog mvp = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(String.valueOf(shadowOf(mvp).getMessage()), String.valueOf(shadowOf(mvp).getMessage()).contains("Player5000"));
            mvp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.run(200);
            AlertDialog gold = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(String.valueOf(shadowOf(gold).getMessage()), String.valueOf(shadowOf(gold).getMessage()).contains("100"));
            gold.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.run(200);
            View end = a.getView("imageViewEndButton");
            assertEquals(View.VISIBLE, end.getVisibility());
            // The player sees the end button itself, not the result image or the cover over it.
            View window = a.getWindow().getDecorView();
            android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            window.draw(new android.graphics.Canvas(shown));
            int[] at = new int[2];
            end.getLocationInWindow(at);
            assertEquals(0xFFAA3333, shown.getPixel(at[0] + 2, at[1] + 2));
        }
    }

    /**
     * Traps on the boss map (map 01: bomb at 0,10, pitfall at 8,10, warp at 0,6, box at 8,6) as
     * a unit steps on them: the box gives a potion, the host takes 10% HP for the bomb, and the
     * pitfall and the warp drop the unit elsewhere on the board.
     */
    @Test
    public void trapsActWhereAUnitStops() throws Exception {
        Host.server().requests.clear();
        TacticsStart.frame(360, 640);
        int port = TacticsStart.bindSocket();
        TacticsBossActivity a = TacticsStart.start(TacticsStart.boss(1,
                new int[] {5001, 0, 0, 0}, new int[] {port, 0, 0, 0}, new int[] {300, 40, 40, 40},
                new int[] {1000, 300, 300}, "1,1,1", "1"));
        assertTrue("the battle starts", Host.runUntil(
                () -> ((View)a.getView("relativeLayoutLoading")).getVisibility() == View.GONE, 10000));
        Host.run(3000);
        TacticsBossMainView view = a.getView("mainView");

        a.movePlayer(0, 8, 6, 7);
        Host.run(500);
        assertEquals("box: a potion", "1", ((android.widget.TextView)a.getView("textViewStatusPotion")).getText().toString());
        assertEquals(8, view.player[0][0]);

        a.movePlayer(0, 0, 10, 7);
        Host.run(500);
        assertEquals("bomb: 10% of 300", "HP：270", ((android.widget.TextView)a.getView("textViewStatusSelfHp")).getText().toString());

        for (int[] trap : new int[][] {{8, 10}, {0, 6}}) {
            a.movePlayer(0, trap[0], trap[1], 7);
            Host.run(1200);
            assertTrue("dropped elsewhere from " + trap[0] + "," + trap[1],
                    view.player[0][0] != trap[0] || view.player[0][1] != trap[1]);
            assertEquals(View.VISIBLE, ((View)a.getView("relativeLayoutPlayer0")).getVisibility());
        }
    }
}
