package jp.peldavio.tacticsbattle;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;

/**
 * Native graphics mode lets MainView draw into the real bitmap canvas this test creates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TacticsBattleTest {

    /**
     * Scans the log while holding its lock, as Host.count does, and returns the first request that
     * holds part, or null.
     */
    static String request(String part) {
        synchronized (Host.server().requests) {
            for (String r : Host.server().requests) {
                if (r.contains(part)) {
                    return r;
                }
            }
        }
        return null;
    }

    static java.util.List<View> tagged(View v, Object tag, java.util.List<View> out) {
        // tag is the receiver of equals, so it must not be null, and a view without a tag simply
        // does not match.
        if (tag.equals(v.getTag())) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tagged(g.getChildAt(i), tag, out);
        }
        return out;
    }

    /**
     * Returns the first MainView in depth-first order, or null while the content is not built yet.
     */
    static MainView mainView(View v) {
        if (v instanceof MainView) return (MainView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                MainView m = mainView(g.getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Game 1 as ContentsViewer starts it after a type-1 match whose e_id is 0: the CPU opponent,
     * this device hosting, the CPU map with its traps; both sides fight on auto until one falls
     * or the 90 seconds run out, and the result goes to vs_result.php.
     */
    @Test
    public void singleBattleAgainstTheCpuPlaysToTheResult() throws Exception {
        // Clears requests left by earlier tests so that the checks below see only this battle's
        // requests.
        Host.server().requests.clear();
        // Every media source reports a length of 3600000 ms, one hour, so that the player can
        // prepare the music.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 asks the system for a free port, which is released here and then bound by
        // ExApplication.setSocket.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        ExApplication.setSocket(port);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        // Only slot 0 holds a player, and the other three slots are zero, empty or null.
        intent.putExtra("userId", new int[] {9001, 0, 0, 0});
        intent.putExtra("port", new int[] {port, 0, 0, 0});
        intent.putExtra("localIp", new String[] {"127.0.0.1", "", null, null});
        intent.putExtra("globalIp", new String[] {"192.0.2.1", "", null, null});
        intent.putExtra("bgImg", "");
        intent.putExtra("gameSetting", 0);
        intent.putExtra("gameSetting2", 0);
        intent.putExtra("winPoint", 0);
        intent.putExtra("winPointEnable", 1);
        intent.putExtra("itemPointW", 5);
        intent.putExtra("itemPointS", 50);
        intent.putExtra("useKey", 0);
        Host.server();
        MainActivity a = Host.start(intent);

        // A scene of 3 or higher counts as the battle having started, and the wait allows up to 20
        // s of looper time for start-up.
        assertTrue("the battle starts", Host.runUntil(() -> {
            MainView m = mainView(a.getWindow().getDecorView());
            return m != null && m.scene >= 3;
        }, 20000));
        assertNotNull(request("studio.example/api/status_get.php?id=9001&game=1&own=yes"));
        // Only the path prefix is matched, so any CPU map name satisfies this check.
        assertNotNull(request("studio.example/udp/staff/data/map_cpu_"));
        // the auto button: the status panel's button tagged 4
        for (View v : tagged(a.getWindow().getDecorView(), 4, new java.util.ArrayList<>())) {
            // Clicking stops as soon as isAuto turns true, so a second clickable view tagged 4
            // cannot toggle it back off.
            if (!a.my.isAuto && v.hasOnClickListeners()) {
                v.performClick();
            }
        }
        assertTrue(a.my.isAuto);

        // the host draws each frame the view invalidates (the start banner counts down in onDraw)
        MainView m = mainView(a.getWindow().getDecorView());
        // createBitmap rejects a zero size, so a view that has not been laid out still gets a 1 by
        // 1 bitmap.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(Math.max(1, m.getWidth()), Math.max(1, m.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        // Each pass calls m.draw, which runs onDraw as the display would, and the 150 s limit
        // covers the 90-second battle plus the banner and the result request.
        assertTrue("the battle ends and the result is sent", Host.runUntil(() -> {
            m.draw(canvas);
            return request("studio.example/api/vs_result.php?param=") != null;
        }, 150000));
    }
}
