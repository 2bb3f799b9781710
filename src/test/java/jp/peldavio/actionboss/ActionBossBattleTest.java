/*
 * Plays the boss battle to its end, with the other three seats filled by CPU players, and checks
 * the uploaded result. bossIntent binds a free UDP port and builds the extras, including hp,
 * image, name, status and pattern strings for the boss and its two mobs. The test waits through
 * Host.play for the battle to start and then end, waits for the upload, and reads its fields with
 * Host.field. tearDown calls appEnd and gives the activity up to 3 s to finish.
 */
package jp.peldavio.actionboss;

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

/** The action boss battle (game 10) as ContentsViewer starts it, the other three seats CPU players. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ActionBossBattleTest {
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

    /** The Intent and extras ContentsViewer.setArgsMatching builds for a type 2 (boss) lobby reply, matchingGame 10. */
    static Intent bossIntent(int userId, int[] enemyHp) throws IOException {
        int port = freePort();
        ExApplication.setSocket(port);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BattleActivity.class);
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        intent.putExtra("userId", new int[] {userId, 0, 0, 0});
        intent.putExtra("port", new int[] {port, 0, 0, 0});
        // The three other seats get "0" for their addresses, not null.
        intent.putExtra("localIp", new String[] {"127.0.0.1", "0", "0", "0"});
        intent.putExtra("globalIp", new String[] {"127.0.0.1", "0", "0", "0"});
        intent.putExtra("bgImg", "/api/img/bg3.jpg");
        intent.putExtra("gameSetting", 1);
        intent.putExtra("gameSetting2", 0);
        intent.putExtra("winPoint", 10);
        intent.putExtra("winPointEnable", 1);
        intent.putExtra("itemPointW", 5);
        intent.putExtra("itemPointS", 50);
        intent.putExtra("useKey", 0);
        // Every seat starts with 300 hp.
        intent.putExtra("userHp", new int[] {300, 300, 300, 300});
        // Index 0 is the boss and 1 and 2 are the mobs, matching enemyImg and enemyName;
        // bossHpDefault repeats enemyHp[0], 600 in this test.
        intent.putExtra("enemyHp", enemyHp);
        intent.putExtra("enemyImg", new String[] {"/api/img/boss/5.png", "/api/img/enemy/3.png", "/api/img/enemy/4.png"});
        intent.putExtra("enemyName", new String[] {"ボス", "ザコA", "ザコB"});
        intent.putExtra("enemyStatus", new String[] {"4,3,3", "4,3,3", "4,3,3"});
        intent.putExtra("enemyPattern", new String[] {"1,2,3,4,5,6,7,8,9,10", "1,2,3", "1,2,3"});
        intent.putExtra("bossHpDefault", enemyHp[0]);
        intent.putExtra("encount", new int[] {1, 2, 100});
        return intent;
    }

    @Test
    public void bossBattleWithCpuPlayersIsPlayedToItsResult() throws Exception {
        // The recording server is started here, since this class has no setUp.
        Host.server();
        // The count is taken before the start, so any upload after it raises the count.
        int before = count("api.example/api/vs_result_boss.php?param=");
        BattleActivity a = activity = Host.start(bossIntent(8001, new int[] {600, 100, 100}));
        // Loading and matching may be slow, so the start wait allows 120 s.
        assertTrue("battle starts", play(a, () -> a.battle != null && a.battle.isBattleStart(), 120000));
        // The player's name is the fixed prefix followed by the user id.
        assertEquals("プレイヤー8001", a.my.name);
        assertTrue(count("api.example/api/status_get.php?id=8001&game=10&game2=3&own=yes") > 0);

        // The CPU players fight the boss and its two mobs down; the battle ends and the result is sent.
        assertTrue("battle ends", play(a, () -> a.battle.endBattleFlag, 300000));
        // The upload can come after endBattleFlag is set, so it gets its own 10 s wait.
        assertTrue("result sent", Host.runUntil(() -> count("api.example/api/vs_result_boss.php?param=") > before, 10000));
        String sent = last("api.example/api/vs_result_boss.php?param=");
        // Field 01 is 10 here, and field 03 is the user id.
        assertEquals(10, field(sent, "01"));
        assertEquals(8001, field(sent, "03"));
        int result = field(sent, "04");
        assertTrue("result " + result, result >= 1 && result <= 3);
    }
}
