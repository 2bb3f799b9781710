package jp.peldavio.crashgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.net.ServerSocket;

import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash group battle (game 204) started as ContentsViewer starts it, CPU players in the other seats. */
@RunWith(RobolectricTestRunner.class)
public class CrashGroupBattleTest {

    private BattleActivity a;

    /** Ends the battle as the end button does, so its loops and UDP receiver stop. */
    @After
    public void release() {
        if (a != null) {
            a.appEnd();
            Host.run(400);
        }
    }

    /** The Intent that ContentsViewer.setArgsMatching builds for a type 4 (group) lobby reply. */
    static Intent groupIntent(int userId, int port) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, BattleActivity.class);
        intent.putExtra("lang", 0);
        intent.putExtra("configLang", 0);
        intent.putExtra("userId", new int[] {userId, 0, 0, 0});
        intent.putExtra("port", new int[] {port, 0, 0, 0});
        intent.putExtra("localIp", new String[] {"127.0.0.1", "0", "0", "0"});
        intent.putExtra("globalIp", new String[] {"127.0.0.1", "0", "0", "0"});
        intent.putExtra("bgImg", "/api/img/bg6.jpg");
        intent.putExtra("gameSetting", 1);
        intent.putExtra("gameSetting2", 0);
        intent.putExtra("winPoint", 10);
        intent.putExtra("winPointEnable", 1);
        intent.putExtra("itemPointW", 5);
        intent.putExtra("itemPointS", 50);
        intent.putExtra("useKey", 0);
        intent.putExtra("userHp", new int[] {300, 300, 300, 300});
        // ContentsViewer binds the UDP socket through ExApplication.setSocket before matching.
        try (ServerSocket ss = new ServerSocket(0)) {
            ExApplication.setSocket(ss.getLocalPort());
        }
        return intent;
    }

    static int countRequests(String part) {
        int n = 0;
        synchronized (Host.server.requests) {
            for (String r : Host.server.requests) {
                if (r.contains(part)) n++;
            }
        }
        return n;
    }

    @Test
    public void groupBattleWithCpuPlayersIsPlayedToItsResult() throws Exception {
        Host.server();
        int resultsBefore = countRequests("api.example/api/vs_result_group.php");
        a = Host.start(groupIntent(1002, 50200));

        assertTrue("battle scene", Host.runUntil(() -> a.battle != null && a.battle.isBattleStart(), 60000));
        ViewStage stage = (ViewStage) a.viewStage;
        assertTrue(stage.gmkListAll.size() >= 7);
        // The teams start at opposite ends of the stage.
        assertTrue(a.playerData[0].baseY > a.enemyData[0].baseY);

        // The battle ends when a team is down, or at the 90 s time-up by the HP left.
        assertTrue("battle end", Host.runUntil(() -> a.battle.endBattleFlag, 130000));
        assertTrue("result sent", Host.runUntil(() -> countRequests("api.example/api/vs_result_group.php") > resultsBefore, 10000));
        // The param carries game 4, this user, the result and the three CPU seats.
        int[] p = jp.peldavio.crashboss.CrashBossBattleTest.lastResultParam("vs_result_group.php");
        assertEquals(4, p[0]);
        assertEquals(1002, p[2]);
        assertTrue(p[3] >= 1 && p[3] <= 3);
        assertEquals(3, p[4]);
    }
}
