/*
 * Drives one army battle to its result under Robolectric. matchIntent builds the launch Intent and
 * binds a freshly picked local port through ExApplication.setSocket. giveBgm registers media info
 * for the BGM, and start creates and focuses the screen. The test then polls the view through
 * Host.runUntil. viewOf, flag and chatOpen read private fields of MainView, GameChatBox and the
 * battle, and tap turns design-screen points into view pixels. The order matters: the chat panel
 * must be open before it can be closed, auto battle must be on before a strategy is picked, and
 * the end button only works after the chat panel that opens at the end is closed.
 */
package jp.peldavio.realtimemulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Game 102: the realtime army battle as ContentsViewer starts it after a type-3 match, with CPU seats. */
@RunWith(RobolectricTestRunner.class)
public class ArmyJobTest {

    /**
     * Set only once start has returned, so tearDown has nothing to end if building the screen
     * threw.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        // The full test already finishes the screen through its end button, so exitGame is skipped
        // then rather than run twice.
        if (activity != null && !activity.isFinishing()) {
            activity.exitGame();
        }
    }

    /** The Intent and extras ContentsViewer.setArgsMatching builds for a type-3 match (matching_start2.php). */
    static Intent matchIntent(int[] userId, int[] isCpu, int[] enemyId) throws IOException {
        // Port 0 lets the system pick a free port; the probe socket is closed by
        // try-with-resources before setSocket receives the number, so the two never hold it
        // together.
        int port;
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        ExApplication.setSocket(port);
        String[] ip = new String[4];
        int[] ports = new int[4];
        for (int i = 0; i < 4; i++) {
            // CPU seats get an empty address and human seats loopback; with isCpu {0, 1, 1, 1},
            // only seat 0 has an address.
            ip[i] = isCpu[i] == 1 ? "" : "127.0.0.1";
        }
        // Only seat 0 gets the real port; seats 1 to 3 keep the 0 that a new int array starts
        // with.
        ports[0] = port;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        intent.putExtra("userId", userId);
        intent.putExtra("port", ports);
        intent.putExtra("localIp", ip);
        // A clone, so localIp and globalIp are separate arrays.
        intent.putExtra("globalIp", ip.clone());
        intent.putExtra("bgImg", "/img/bg/gun_bg1.jpg");
        intent.putExtra("gameSetting", 1);
        intent.putExtra("gameSetting2", 0);
        intent.putExtra("winPoint", 3);
        intent.putExtra("winPointEnable", 1);
        intent.putExtra("itemPointW", 1);
        intent.putExtra("itemPointS", 2);
        intent.putExtra("useKey", 0);
        intent.putExtra("isCpu", isCpu);
        intent.putExtra("enemyId", enemyId);
        intent.putExtra("gunId", 11);
        intent.putExtra("enemyGunId", 12);
        return intent;
    }

    /** Media info for the BGM, as the device's player would have it. */
    static void giveBgm() {
        Context c = RuntimeEnvironment.getApplication();
        // The raw resource is looked up by name at run time, and the URI is built from its id the
        // same way a player would be given it, so the shadow player finds this info for that
        // source.
        int id = c.getResources().getIdentifier("bgm_rb", "raw", c.getPackageName());
        // MediaInfo(3600000, 0) gives a one-hour track (3,600,000 ms) with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + c.getPackageName() + "/" + id),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Starts the screen as Android does: created, shown, and its window focused. */
    static MainActivity start(Intent intent) {
        // setup runs create, start, resume and makes the window visible. Focus is sent separately
        // afterwards, because the loop starts on focus, which the rules tests leave out on
        // purpose.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        c.windowFocusChanged(true);
        return c.get();
    }

    static MainView viewOf(MainActivity a) throws Exception {
        Field f = MainActivity.class.getDeclaredField("mainView");
        f.setAccessible(true);
        return (MainView) f.get(a);
    }

    static boolean flag(Object o, String name) {
        try {
            // getDeclaredField searches only the object's own class, so the name must be declared
            // there and not in a superclass; a missing field fails the test with
            // IllegalStateException.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the chat panel has finished opening (it takes taps only then). */
    static boolean chatOpen(MainView view) {
        try {
            Field f = GameChatBox.class.getDeclaredField("mState");
            f.setAccessible(true);
            // Read from the panel the view itself owns.
            return f.getInt(view.chatBox) == 1;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tap at a point of the 800x1350 design screen. */
    static void tap(MainView view, float x, float y) {
        // Float times int stays float, so fractions survive: on a 400-pixel-wide view, design x
        // 355 becomes 355 * 400 / 800 = 177.5.
        float sx = x * view.getWidth() / MainView.DESIGN_SCREEN_WIDTH;
        float sy = y * view.getHeight() / MainView.DESIGN_SCREEN_HEIGHT;
        long t = SystemClock.uptimeMillis();
        // Both events share down time t, and the UP comes 50 ms later at the same point, so the
        // view sees a single short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
    }

    @Test
    public void armyBattleWithCpuSeatsPlaysToResult() throws Exception {
        // The server is started first; its request log is searched for the result at the end.
        Host.server();
        giveBgm();
        // Seat 0 is the only human, which is why the view reports isCpuOnly below.
        activity = start(matchIntent(new int[] {1001, 1002, 1003, 1004}, new int[] {0, 1, 1, 1},
                new int[] {3001, 3002, 3003, 3004}));
        MainView view = viewOf(activity);
        assertTrue(activity.hasWindowFocus());

        assertTrue("battle scene", Host.runUntil(() -> view.scene == MainView.SCENE_BATTLE, 20000));
        assertTrue("online count", Host.runUntil(() -> flag(view, "onlineCountOkFlag"), 10000));
        assertEquals("ユーザー1001", view.getMy().name);
        assertTrue(view.isCpuOnly);

        // close the chat panel, then turn on the auto battle
        assertTrue(Host.runUntil(() -> chatOpen(view), 5000));
        // A tap taken only after the panel reports open; earlier, the panel would ignore it.
        tap(view, 400, 300);
        assertTrue(Host.runUntil(() -> view.chatBox.isClosed(), 5000));
        // The bottom-row point checked by the auto-battle flag right after it, with no wait, so
        // the tap takes effect within dispatchTouchEvent.
        tap(view, 355, 1290);
        assertTrue("auto battle", flag(view.battle, "mIsAutoBattle"));
        // strategy 1 of the auto battle window: attack every turn
        for (int i = 0; i < activity.viewStrategy.getChildCount(); i++) {
            android.view.View b = activity.viewStrategy.getChildAt(i);
            if (Integer.valueOf(1).equals(b.getTag())) {
                b.performClick();
            }
        }
        assertEquals(1, view.autoType);

        // Up to two minutes for the CPU-driven battle to reach the end button.
        assertTrue("result", Host.runUntil(() -> view.battle.gameEndBtn != null && !view.battle.gameEndBtn.isHidden, 120000));
        // Checked at once, without waiting, so the result request has been sent by the time the
        // end button shows.
        assertTrue(Host.server().requests.stream().anyMatch(r -> r.startsWith("studio.example/api/vs_result_gun.php?param=01:")));

        // the chat panel opens at the end: a tap outside closes it, then the end button leaves
        assertTrue(Host.runUntil(() -> chatOpen(view), 5000));
        tap(view, 400, 300);
        assertTrue(Host.runUntil(() -> view.chatBox.isClosed(), 5000));
        // isFinishing is checked straight after the tap, so the end button finishes the activity
        // within the same call.
        tap(view, 400, 580);
        assertTrue("end button leaves the battle", activity.isFinishing());
    }
}
