package jp.peldavio.crashboss;

import static jp.peldavio.testing.Host.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;


import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Crash boss battle (game 8) started as ContentsViewer starts it, three CPU players beside this one. */
@RunWith(RobolectricTestRunner.class)
public class CrashBossBattleTest {

    private BattleActivity a;

    /** Ends the battle as the end button does, so its loops and UDP receiver stop. */
    @After
    public void release() {
        if (a != null) {
            a.appEnd();
            Host.run(400);
        }
    }

    /** The Intent that ContentsViewer.setArgsMatching builds for a type 2 (boss) lobby reply. */
    public static Intent bossIntent(int userId, int port, int gameSetting, int bossHpDefault, int[] enemyHp) throws Exception {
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
        // Attack skills only (no heal, shield or barrier), so the battle comes to its end soon.
        intent.putExtra("enemyPattern", new String[] {"1,9,11,14,15,18,19,21,22,23", "1,2,24", "1,2,24"});
        intent.putExtra("bossHpDefault", bossHpDefault);
        intent.putExtra("encount", new int[] {1, 2, 100});
        // ContentsViewer binds the UDP socket through ExApplication.setSocket before matching.
        ExApplication.setSocket(freePort());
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

    /** The nine values of the last result request's XOR-hex param ("01:hex_02:hex_..."). */
    public static int[] lastResultParam(String path) {
        String last = null;
        synchronized (Host.server.requests) {
            for (String r : Host.server.requests) {
                if (r.contains(path)) last = r;
            }
        }
        String[] fields = last.substring(last.indexOf("param=") + 6).split("_");
        int[] values = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = (int) Long.parseLong(fields[i].substring(3), 16) ^ 0x36614a4e;
        }
        return values;
    }

    static java.util.List<String> dialogTitles() {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog) {
                CharSequence t = org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getTitle();
                titles.add(String.valueOf(t));
            }
        }
        return titles;
    }

    @Test
    public void bossBattleWithCpuPlayersIsPlayedToItsResult() throws Exception {
        Host.server();
        int resultsBefore = countRequests("api.example/api/vs_result_boss.php");
        a = Host.start(bossIntent(1001, 50100, 1, 4000, new int[] {4000, 1000, 1000}));

        // The status comes from the stand-in, so the connect scene passes; with CPU seats only
        // this device is host and the battle starts.
        assertTrue("battle scene", Host.runUntil(() -> a.battle != null && a.battle.isBattleStart(), 60000));
        assertEquals("プレイヤー1001", a.my.name);
        // The host shared a stage: background, walls, gimmicks, start positions.
        ViewStage stage = (ViewStage) a.viewStage;
        assertTrue(stage.backImgNum >= 1 && stage.backImgNum <= ViewStageSystem.BACK_IMG_MAX);
        assertTrue(stage.gmkListAll.size() >= 7);
        assertTrue(a.boss.baseY < a.my.baseY);

        // An item from the deck is used once the UDP check server answers; it leaves the list.
        int items = a.my.itemNumList.size();
        assertTrue(a.my.itemNumList.contains(1));
        a.viewItemBox.useItem(1, true);
        assertTrue("item used", Host.runUntil(() -> a.my.itemNumList.size() == items - 1, 5000));

        // The CPU players crash into the weak enemies until the battle ends and the result is sent.
        assertTrue("battle end", Host.runUntil(() -> a.battle.endBattleFlag, 150000));
        assertTrue("result sent", Host.runUntil(() -> countRequests("api.example/api/vs_result_boss.php") > resultsBefore, 10000));
        // The param carries game 8, this user, the win (the CPU party outclasses the boss) and
        // boss 27 from the boss image.
        int[] p = lastResultParam("vs_result_boss.php");
        assertEquals(8, p[0]);
        assertEquals(1001, p[2]);
        assertEquals(1, p[3]);
        assertEquals(27, p[7]);
        // The MVP tally and the daily reward from the result reply are shown.
        assertTrue("dialogs", Host.runUntil(() -> dialogTitles().contains(" ☆★☆  MVP  ☆★☆") && dialogTitles().contains("デイリー達成！"), 10000));
    }
}
