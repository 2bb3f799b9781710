/*
 * Plays the 2-vs-2 action battle with three CPU seats to its end, and checks how a guest runs
 * command lists that arrive back to back. groupIntent binds a free UDP port and builds the extras
 * for seat 0; each test starts its own recording server and activity. The first test waits for the
 * battle to start, for it to end, and then for the result upload, whose fields it decodes with
 * Host.field. tearDown calls appEnd and waits up to 3 s for the activity to finish.
 */
package jp.peldavio.actiongroup;

import static jp.peldavio.testing.Host.count;
import static jp.peldavio.testing.Host.field;
import static jp.peldavio.testing.Host.freePort;
import static jp.peldavio.testing.Host.last;
import static jp.peldavio.testing.Host.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.IOException;
import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The action 2-vs-2 battle (game 209) as ContentsViewer starts it, the other three seats CPU players. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ActionGroupBattleTest {
    /**
     * Kept in a field so tearDown can end a battle the test left running.
     */
    private BattleActivity activity;

    /** Leaves the battle as its end button does (appEnd), so its loops and UDP receiver stop. */
    @After
    public void tearDown() {
        if (activity != null && !activity.isFinishing()) {
            activity.appEnd();
            // appEnd does not finish the activity at once here, so tearDown waits up to 3000 ms
            // for it.
            Host.runUntil(activity::isFinishing, 3000);
        }
    }

    /** The Intent and extras ContentsViewer.setArgsMatching builds for a type 4 (group) lobby reply, matchingGame 209. */
    static Intent groupIntent(int userId) throws IOException {
        int port = freePort();
        ExApplication.setSocket(port);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BattleActivity.class);
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        intent.putExtra("userId", new int[] {userId, 0, 0, 0});
        intent.putExtra("port", new int[] {port, 0, 0, 0});
        intent.putExtra("localIp", new String[] {"127.0.0.1", "0", "0", "0"});
        intent.putExtra("globalIp", new String[] {"127.0.0.1", "0", "0", "0"});
        intent.putExtra("bgImg", "/api/img/bg4.jpg");
        // gameSetting is 10 for this battle, unlike the other battle tests.
        intent.putExtra("gameSetting", 10);
        intent.putExtra("gameSetting2", 0);
        intent.putExtra("winPoint", 10);
        intent.putExtra("winPointEnable", 1);
        intent.putExtra("itemPointW", 5);
        intent.putExtra("itemPointS", 50);
        intent.putExtra("useKey", 0);
        // All four seats start with 300 hp.
        intent.putExtra("userHp", new int[] {300, 300, 300, 300});
        return intent;
    }

    @Test
    public void groupBattleWithCpuPlayersIsPlayedToItsResult() throws Exception {
        Host.server();
        // The count is taken before the start, so any upload after it raises the count.
        int before = count("api.example/api/vs_result_group.php?param=");
        BattleActivity a = activity = Host.start(groupIntent(8101));
        assertTrue("battle starts", play(a, () -> a.battle != null && a.battle.isBattleStart(), 120000));
        // The status request names game 9 with game2=2, not 209.
        assertTrue(count("api.example/api/status_get.php?id=8101&game=9&game2=2&own=yes") > 0);

        // Three CPU players, one beside this one and two against, fight until one side is down.
        assertTrue("battle ends", play(a, () -> a.battle.endBattleFlag, 300000));
        // The upload can come after endBattleFlag is set, so it gets its own 10 s wait.
        assertTrue("result sent", Host.runUntil(() -> count("api.example/api/vs_result_group.php?param=") > before, 10000));
        String sent = last("api.example/api/vs_result_group.php?param=");
        // Field 01 carries 9, like the status request.
        assertEquals(9, field(sent, "01"));
        assertEquals(8101, field(sent, "03"));
        int result = field(sent, "04");
        assertTrue("result " + result, result >= 1 && result <= 3);
        // Field 05 must be 3.
        assertEquals(3, field(sent, "05"));
    }

    @Test
    public void twoCommandListsInARowBothPlayToTheirEnd() throws Exception {
        Host.server();
        BattleActivity a = activity = Host.start(groupIntent(8102));
        assertTrue("battle starts", play(a, () -> a.battle != null && a.battle.isBattleStart(), 120000));
        DataUnit me = a.my;
        // The mate is seat 1 when this player is seat 0, and seat 0 otherwise.
        DataUnit mate = a.unitData[me.idx == 0 ? 1 : 0];
        // A guest takes the host's lists as they come: the second one while the first action plays.
        GameBattle battle = (GameBattle) a.battle;
        // Both lists are handed over before any frame runs, each naming one unit twice, so the
        // second arrives while the first is still queued or playing.
        battle.setDoCmdListData("1,101," + me.idx + "," + me.idx + ",");
        battle.setDoCmdListData("1,101," + mate.idx + "," + mate.idx + ",");
        // Both units must be out of action within 15 s, showing that neither list was dropped.
        assertTrue("both end", play(a, () -> !me.isAction && !mate.isAction, 15000));
    }
}
