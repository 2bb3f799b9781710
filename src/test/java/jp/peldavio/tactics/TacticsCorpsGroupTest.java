package jp.peldavio.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.peldavio.testing.Host;

@RunWith(RobolectricTestRunner.class)
public class TacticsCorpsGroupTest {

    static String request(String part) {
        return TacticsBossActivityTest.request(part);
    }

    /**
     * Game 101 as ContentsViewer starts it: this device and three CPU allies against two ranked
     * enemies and two dummy seats, everyone on auto until one army falls; the result goes to
     * vs_result_gun.php with both army ids.
     */
    /** Ends the battle the test left running (its threads and the shared UDP socket). */
    @After
    public void endBattle() {
        TacticsStart.end();
    }

    @Test
    public void corpsBattlePlaysToTheResult() throws Exception {
        Host.server().requests.clear();
        TacticsStart.frame(360, 640);
        int port = TacticsStart.bindSocket();
        TacticsCorpsActivity a = TacticsStart.start(TacticsStart.corps(2,
                new int[] {6001, 0, 0, 0}, new int[] {port, 0, 0, 0}, new int[] {0, 1, 1, 1}, new int[] {7001, 7002, 0, 0}));

        assertTrue("the battle starts", Host.runUntil(() -> request("online_count.php?game=11&game2=1&id=6001") != null
                && ((View)a.getView("relativeLayoutLoading")).getVisibility() == View.GONE, 10000));
        assertNotNull(request("game.example/api/status_get.php?json=on&game=11&game2=1&id=7002"));
        Host.run(3500);
        a.onClickSwitchAutoMode(null);

        assertTrue("one army falls and the result is sent",
                Host.runUntil(() -> request("vs_result_gun.php") != null, 120000));
        String result = request("vs_result_gun.php");
        int key = TacticsBossActivityTest.param(result, 3);
        assertTrue("won or lost: " + key, key == 1 || key == 2);
        assertEquals("user", 6001, TacticsBossActivityTest.param(result, 2));
        assertEquals("army", 11, TacticsBossActivityTest.param(result, 7));
        assertEquals("enemy army", 12, TacticsBossActivityTest.param(result, 8));
    }

    /**
     * Game 201 as ContentsViewer starts it: this device with three CPU seats (two against two),
     * on auto until one side falls; the result goes to vs_result_group.php.
     */
    @Test
    public void groupBattlePlaysToTheResult() throws Exception {
        Host.server().requests.clear();
        TacticsStart.frame(360, 640);
        int port = TacticsStart.bindSocket();
        TacticsGroupActivity a = TacticsStart.start(TacticsStart.group(2,
                new int[] {8001, -1, -2, -3}, new int[] {port, 0, 0, 0}, new int[] {300, 300, 300, 300}));

        assertTrue("the battle starts", Host.runUntil(() -> request("app.example/api/status_get.php?json=on&game=1&flg=group&id=8001&own=yes") != null
                && ((View)a.getView("relativeLayoutLoading")).getVisibility() == View.GONE, 10000));
        assertNotNull(request("app.example/udp/team/data/map_vs_02.json"));
        Host.run(3500);
        a.onClickSwitchAutoMode(null);

        assertTrue("one side falls and the result is sent",
                Host.runUntil(() -> request("vs_result_group.php") != null, 120000));
        String result = request("vs_result_group.php");
        int key = TacticsBossActivityTest.param(result, 4);
        assertTrue("won or lost: " + key, key == 1 || key == 2);
        assertEquals("user", 8001, TacticsBossActivityTest.param(result, 3));
    }
}
