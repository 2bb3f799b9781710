package jp.peldavio.realtimegroup;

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

/** Game 202: the realtime 2-vs-2 as ContentsViewer starts it after a type-4 lobby, CPU players in the empty seats. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobTest {

    private BattleActivity started;

    /** Ends the battle as its end path does (loops, UDP receive), so no thread outlives the test. */
    @After
    public void tearDown() {
        if (started != null) {
            started.appEnd();
            Host.run(300);
        }
    }

    /** The Intent ContentsViewer.setArgsMatching builds for a type-4 (group) lobby reply. */
    static Intent groupIntent(int[] userId, int[] userHp) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, BattleActivity.class);
        int port;
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        intent.putExtra("userId", userId);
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
        intent.putExtra("userHp", userHp);
        // ContentsViewer binds the UDP socket through ExApplication.setSocket before matching.
        ExApplication.setSocket(port);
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
        BattleActivity a = started = Host.start(groupIntent(new int[] {1001, 0, 0, 0}, new int[] {300, 0, 0, 0}));

        assertTrue("battle scene", Host.runUntil(() -> a.battle != null && a.battle.isBattleStart(), 20000));
        assertEquals("プレイヤー1001", a.my.name);
        // two against two: this player's team and the other, each with a second member in cell 1
        assertEquals(2, a.playerData.length);
        assertEquals(2, a.enemyData.length);
        assertEquals(1, a.playerData[1].cellIdx);
        assertEquals(1, a.enemyData[1].cellIdx);

        assertTrue("battle end", Host.runUntil(() -> a.battle.endBattleFlag, 150000));
        assertTrue("result sent", Host.runUntil(() -> countRequests("api.example/api/vs_result_group.php") > resultsBefore, 10000));
    }
}
