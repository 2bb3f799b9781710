package jp.peldavio.crashboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Crash boss battle (game 8) started as ContentsViewer starts it, three CPU players beside this one. */
@RunWith(RobolectricTestRunner.class)
public class CrashBossBattleTest {

    /** The Intent that ContentsViewer.setArgsMatching builds for a type 2 (boss) lobby reply. */
    static Intent bossIntent(int userId, int port, int gameSetting, int bossHpDefault, int[] enemyHp) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, BattleActivity.class);
        intent.putExtra("lang", 0);
        intent.putExtra("configLang", 0);
        intent.putExtra("userId", new int[] {userId, 0, 0, 0});
        intent.putExtra("port", new int[] {port, 0, 0, 0});
        intent.putExtra("localIp", new String[] {"127.0.0.1", "0", "0", "0"});
        intent.putExtra("globalIp", new String[] {"127.0.0.1", "0", "0", "0"});
        intent.putExtra("bgImg", "/api/img/bg6.jpg");
        intent.putExtra("gameSetting", gameSetting);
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
        intent.putExtra("enemyPattern", new String[] {"1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24", "1,2,3,24", "1,2,3,24"});
        intent.putExtra("bossHpDefault", bossHpDefault);
        intent.putExtra("encount", new int[] {1, 2, 100});
        // ContentsViewer binds the UDP socket through ExApplication.setSocket before matching.
        ExApplication.setSocket(freePort());
        return intent;
    }

    static int freePort() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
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
        BattleActivity a = Host.start(bossIntent(1001, 50100, 1, 4000, new int[] {4000, 1000, 1000}));

        // The status comes from the stand-in, so the connect scene passes; with CPU seats only
        // this device is host and the battle starts.
        assertTrue("battle scene", Host.runUntil(() -> a.battle != null && a.battle.isBattleStart(), 20000));
        assertEquals("プレイヤー1001", a.my.name);
        // The host shared a stage: background, walls, gimmicks, start positions.
        ViewStage stage = (ViewStage) a.viewStage;
        assertTrue(stage.backImgNum >= 1 && stage.backImgNum <= ViewStageSystem.BACK_IMG_MAX);
        assertTrue(stage.gmkListAll.size() >= 7);
        assertTrue(a.boss.baseY < a.my.baseY);

        // The CPU players crash into the weak enemies until the battle ends and the result is sent.
        assertTrue("battle end", Host.runUntil(() -> a.battle.endBattleFlag, 150000));
        assertTrue("result sent", Host.runUntil(() -> countRequests("api.example/api/vs_result_boss.php") > resultsBefore, 10000));
    }
}
