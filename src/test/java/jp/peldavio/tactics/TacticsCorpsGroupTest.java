package jp.peldavio.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.peldavio.online.Matching;
import jp.peldavio.testing.Host;

@RunWith(RobolectricTestRunner.class)
public class TacticsCorpsGroupTest {

    static String request(String part) {
        return TacticsBossActivityTest.request(part);
    }

    /** Ends the battle the test left running (its threads and the shared UDP socket). */
    @After
    public void endBattle() {
        TacticsStart.end();
    }

    /**
     * Game 101 as ContentsViewer starts it from the stand-in's army match (matching_boss2.php,
     * game=1): this device and three CPU allies against four CPU enemies. A CPU ally has dealt the
     * most damage when the last enemy falls: the win goes to vs_result_gun.php with both army ids,
     * and after the MVP dialog the end button shows.
     */
    @Test
    public void corpsBattleWonWithACpuAllyOnTopSendsTheResult() throws Exception {
        Host.server().requests.clear();
        TacticsStart.frame(360, 640);
        TacticsCorpsActivity a = TacticsStart.start(Matching.intent("http://game-host.example/member/matching_boss2.php?gun_id=1&game=1"));

        assertTrue("the battle starts", Host.runUntil(() -> request("online_count.php?game=11&game2=1&id=1001") != null
                && ((View)a.getView("relativeLayoutLoading")).getVisibility() == View.GONE, 10000));
        Host.run(3500);
        TacticsPlayerData[] player = ReflectionHelpers.getField(a, "playerData");
        player[1].damagePoint = 1000;
        for (int i = 4; i < 8; i++) {
            a.setPlayerDamage(i, 100000, 1);
        }

        assertTrue("the win is sent", Host.runUntil(() -> request("vs_result_gun.php") != null, 10000));
        String result = request("vs_result_gun.php");
        assertEquals("won", 1, TacticsBossActivityTest.param(result, 3));
        assertEquals("user", 1001, TacticsBossActivityTest.param(result, 2));
        assertEquals("army", 1, TacticsBossActivityTest.param(result, 7));
        assertEquals("enemy army", 8, TacticsBossActivityTest.param(result, 8));
        View end = a.getView("imageViewEndButton");
        assertTrue("the end button shows", Host.runUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return end.getVisibility() == View.VISIBLE;
        }, 10000));
    }

    /**
     * Game 201 as ContentsViewer starts it from the stand-in's 2-vs-2 match (matching_start_group.php,
     * game=1): this device with three CPU seats, on auto until one side falls; the result goes to
     * vs_result_group.php.
     */
    @Test
    public void groupBattlePlaysToTheResult() throws Exception {
        Host.server().requests.clear();
        TacticsStart.frame(360, 640);
        TacticsGroupActivity a = TacticsStart.start(Matching.intent("http://game-host.example/member/matching_start_group.php?game=1"));
        // Four distinct players: each id has its own seat.
        TacticsUdp udp = ReflectionHelpers.getField(a, "tacticsUdp");
        java.util.Set<Integer> seats = new java.util.HashSet<>();
        for (int id : a.getIntent().getIntArrayExtra("userId")) {
            seats.add(udp.getIndex(id));
        }
        assertEquals("[0, 1, 2, 3]", seats.toString());

        assertTrue("the battle starts", Host.runUntil(() -> request("app.example/api/status_get.php?json=on&game=1&flg=group&id=1001&own=yes") != null
                && ((View)a.getView("relativeLayoutLoading")).getVisibility() == View.GONE, 10000));
        assertNotNull(request("app.example/udp/team/data/map_vs_01.json"));
        Host.run(3500);
        a.onClickSwitchAutoMode(null);

        assertTrue("one side falls and the result is sent",
                Host.runUntil(() -> request("vs_result_group.php") != null, 120000));
        String result = request("vs_result_group.php");
        int key = TacticsBossActivityTest.param(result, 4);
        assertTrue("won or lost: " + key, key == 1 || key == 2);
        assertEquals("user", 1001, TacticsBossActivityTest.param(result, 3));
    }
}
