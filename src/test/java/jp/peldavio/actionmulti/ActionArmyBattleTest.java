/*
 * Plays the army battle of four players (three CPU) against four CPU enemies to its end, and
 * checks the uploaded result. armyIntent binds a free UDP port and builds the extras, including
 * which seats are CPU and the gun ids for each side. The test waits for the battle to start, for
 * it to end, and then for the upload, and decodes its fields with Host.field. tearDown calls
 * appEnd and waits up to 3 s for MainActivity to finish.
 */
package jp.peldavio.actionmulti;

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

/** The action army battle (game 109) as ContentsViewer starts it: four players (three CPU) against four CPU enemies. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ActionArmyBattleTest {
    /**
     * This battle runs in MainActivity rather than a BattleActivity.
     */
    private MainActivity activity;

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

    /** The Intent and extras ContentsViewer.setArgsMatching builds for a type 3 (army) lobby reply whose game is 9 (+100). */
    static Intent armyIntent(int userId) throws IOException {
        int port = freePort();
        ExApplication.setSocket(port);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        intent.putExtra("userId", new int[] {userId, 0, 0, 0});
        intent.putExtra("port", new int[] {port, 0, 0, 0});
        intent.putExtra("localIp", new String[] {"127.0.0.1", "0", "0", "0"});
        intent.putExtra("globalIp", new String[] {"127.0.0.1", "0", "0", "0"});
        intent.putExtra("bgImg", "/api/img/bg5.jpg");
        intent.putExtra("gameSetting", 0);
        intent.putExtra("gameSetting2", 0);
        intent.putExtra("winPoint", 10);
        intent.putExtra("winPointEnable", 1);
        intent.putExtra("itemPointW", 5);
        intent.putExtra("itemPointS", 50);
        intent.putExtra("useKey", 0);
        // Seat 0 is this player, and seats 1 to 3 are marked CPU.
        intent.putExtra("isCpu", new int[] {0, 1, 1, 1});
        intent.putExtra("enemyId", new int[] {0, 0, 0, 0});
        // gunId 3 and enemyGunId 4 must come back as fields 07 and 08 of the result.
        intent.putExtra("gunId", 3);
        intent.putExtra("enemyGunId", 4);
        return intent;
    }

    @Test
    public void armyBattleWithCpuPlayersIsPlayedToItsResult() throws Exception {
        Host.server();
        // The count is taken before the start, so any upload after it raises the count.
        int before = count("api.example/api/vs_result_gun.php?param=");
        MainActivity a = activity = Host.start(armyIntent(8201));
        assertTrue("battle starts", play(a, () -> a.battle != null && a.battle.isBattleStart(), 120000));
        // The status request uses game 9 with game2=4.
        assertTrue(count("api.example/api/status_get.php?id=8201&game=9&game2=4&own=yes") > 0);

        assertTrue("battle ends", play(a, () -> a.battle.endBattleFlag, 300000));
        // The upload can come after endBattleFlag is set, so it gets its own 10 s wait.
        assertTrue("result sent", Host.runUntil(() -> count("api.example/api/vs_result_gun.php?param=") > before, 10000));
        String sent = last("api.example/api/vs_result_gun.php?param=");
        // In this upload the user id is field 02 and the result field 03, one earlier than in the
        // boss and group uploads.
        assertEquals(8201, field(sent, "02"));
        int result = field(sent, "03");
        assertTrue("result " + result, result >= 1 && result <= 3);
        assertEquals(3, field(sent, "07"));
        assertEquals(4, field(sent, "08"));
    }
}
