package jp.peldavio.realtimebattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;
import java.net.ServerSocket;

import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Game 2: the 1-vs-1 realtime battle as ContentsViewer starts it after matching, against the CPU. */
@RunWith(RobolectricTestRunner.class)
public class BattleJobTest {

    private BattleActivity activity;

    @After
    public void tearDown() {
        if (activity != null && !activity.isFinishing()) {
            activity.exitGame();
        }
    }

    /** The Intent and extras ContentsViewer.setArgsMatching builds for a type-1 match (matching_start.php). */
    static Intent matchIntent(int myId, int enemyId) throws IOException {
        int port;
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        ExApplication.setSocket(port);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BattleActivity.class);
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        intent.putExtra("userId", new int[] {myId, enemyId, 0, 0});
        intent.putExtra("port", new int[] {port, 0, 0, 0});
        intent.putExtra("localIp", new String[] {"127.0.0.1", "", null, null});
        intent.putExtra("globalIp", new String[] {"127.0.0.1", "", null, null});
        intent.putExtra("bgImg", "");
        intent.putExtra("gameSetting", 0);
        intent.putExtra("gameSetting2", 0);
        intent.putExtra("winPoint", 0);
        intent.putExtra("winPointEnable", 1);
        intent.putExtra("itemPointW", 1);
        intent.putExtra("itemPointS", 2);
        intent.putExtra("useKey", 1);
        return intent;
    }

    /** Media info for the BGM, as the device's player would have it. */
    static void giveBgm() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        int id = c.getResources().getIdentifier("bgm_rb", "raw", c.getPackageName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + c.getPackageName() + "/" + id),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Starts the battle screen as Android does: created, shown, and its window focused. */
    static BattleActivity start(Intent intent) {
        ActivityController<BattleActivity> c = Robolectric.buildActivity(BattleActivity.class, intent).setup();
        c.windowFocusChanged(true);
        return c.get();
    }

    /** A tap at a point of the 840x1400 design screen. */
    static void tap(BattleView view, float x, float y) {
        float sx = x * view.screenX / BattleView.DESIGN_SCREEN_WIDTH;
        float sy = y * view.screenY / BattleView.DESIGN_SCREEN_HEIGHT;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    static BattleView viewOf(BattleActivity a) {
        return (BattleView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void cpuBattlePlaysToResultAndSendsIt() throws Exception {
        Host.server();
        giveBgm();
        activity = start(matchIntent(1001, 0));
        assertTrue(activity.hasWindowFocus());
        BattleView view = viewOf(activity);

        assertTrue("battle scene", Host.runUntil(() -> view.gameScene == BattleView.SCENE_BATTLE, 15000));
        assertTrue("CPU opponent", view.unit.cpuBattle);
        assertEquals("CPU", view.unit.unitData[1].name);

        // the message box closes once a gauge fills; then the auto battle button is free
        assertTrue(Host.runUntil(() -> view.msgBox.state == 0 && view.itemBox.state == 0, 10000));
        tap(view, 330, 1315);
        assertTrue("auto battle", view.isAutoBattle);
        // strategy 1 of the auto battle window: attack every turn
        for (int i = 0; i < activity.viewStrategy.getChildCount(); i++) {
            android.view.View b = activity.viewStrategy.getChildAt(i);
            if (Integer.valueOf(1).equals(b.getTag())) {
                b.performClick();
            }
        }
        assertEquals(1, view.autoType);

        assertTrue("result", Host.runUntil(() -> view.gameScene == BattleView.SCENE_END, 60000));
        assertTrue(view.result == BattleView.WIN || view.result == BattleView.LOSE || view.result == BattleView.DRAW);
        // the vs_result reply reaches its handler: gold and experience for the daily dialog
        assertTrue("result reply", Host.runUntil(() -> activity.gold == 100, 10000));
        assertEquals(50, activity.exp);
        assertTrue(view.resultOK);
        assertTrue(Host.server().requests.stream().anyMatch(r -> r.startsWith("battle-api.example/api/vs_result.php?param=01:")));

        // the chat panel opens at the end: a tap outside closes it, then the end button leaves
        assertTrue(Host.runUntil(() -> view.msgBox.state == GameMsgBox.STATE_OPEN, 5000));
        tap(view, 400, 700);
        assertTrue(Host.runUntil(() -> view.msgBox.state == 0, 5000));
        tap(view, 400, 700);
        assertTrue("end button leaves the battle", activity.isFinishing());
    }

    /** A player who chose English (configLang 1) gets the English screen: texts and resources. */
    @Test
    public void englishConfigShowsTheBattleInEnglish() throws Exception {
        Host.server();
        giveBgm();
        Intent intent = matchIntent(1001, 0);
        intent.putExtra("configLang", 1);
        activity = start(intent);
        assertEquals("en", activity.lang);
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
