package jp.peldavio.realtimeboss;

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

/** Game 6: the realtime boss battle as ContentsViewer starts it after a type-2 lobby, three CPU players beside this one. */
@RunWith(RobolectricTestRunner.class)
public class BossJobTest {

    private BattleActivity started;

    /** Ends the battle as its end path does (loops, UDP receive), so no thread outlives the test. */
    @After
    public void tearDown() {
        if (started != null) {
            started.appEnd();
            Host.run(300);
        }
    }

    /** The Intent ContentsViewer.setArgsMatching builds for a type-2 (boss) lobby reply. */
    static Intent bossIntent(int userId, int[] enemyHp, String[] enemyPattern) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, BattleActivity.class);
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        intent.putExtra("userId", new int[] {userId, 0, 0, 0});
        int port;
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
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
        intent.putExtra("enemyHp", enemyHp);
        intent.putExtra("enemyImg", new String[] {"/api/img/boss/27.png", "/api/img/enemy/11.png", "/api/img/enemy/12.png"});
        intent.putExtra("enemyName", new String[] {"ボス", "ザコA", "ザコB"});
        intent.putExtra("enemyStatus", new String[] {"4,3,3", "4,3,3", "4,3,3"});
        intent.putExtra("enemyPattern", enemyPattern);
        intent.putExtra("bossHpDefault", 400);
        intent.putExtra("encount", new int[] {1, 2, 100});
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
    public void bossBattleWithCpuPlayersIsPlayedToItsResult() throws Exception {
        Host.server();
        int resultsBefore = countRequests("api.example/api/vs_result_boss.php");
        BattleActivity a = started = Host.start(bossIntent(1001, new int[] {400, 100, 100},
                new String[] {"1,2,9,13,19,20,21", "1,2", "1,3"}));

        assertTrue("battle scene", Host.runUntil(() -> a.battle != null && a.battle.isBattleStart(), 20000));
        assertEquals("プレイヤー1001", a.my.name);
        // four players in the back column of their rows, the boss and two enemies on theirs
        for (DataUnit p : a.playerData) {
            assertEquals(p.idx * 2 + 1, p.cellIdx);
        }
        assertEquals(2, a.boss.cellIdx);

        assertTrue("battle end", Host.runUntil(() -> a.battle.endBattleFlag, 150000));
        assertTrue("result sent", Host.runUntil(() -> countRequests("api.example/api/vs_result_boss.php") > resultsBefore, 10000));
    }
}
