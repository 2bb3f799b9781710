package jp.peldavio.nora.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import jp.peldavio.nora.UI2MainActivity;
import android.widget.TextView;
import jp.peldavio.testing.Host;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The host's part that the start path needs in tests, next to testing.Host. */
public class Start {

    /**
     * The host's clock: frames are drawn as time passes (Host.run), not ahead of it, so the
     * screens' endless animations (blinking labels, loading circles) do not run the clock away.
     * Then media info for every data source, as a device that can play them: a streamed voice lasts one
     * second, a packaged video (raw video_*) two, other packaged sound (looping BGM) an hour.
     * And the device's settings: mock locations off (a device holds mock_location 0, Robolectric none).
     */
    public static void host() {
        ShadowChoreographer.setPaused(true);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "mock_location", 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String s = ReflectionHelpers.getField(source, "dataSource");
            int duration = 1000;
            if (s.startsWith("android.resource:")) {
                String name = "";
                try {
                    int id = Integer.parseInt(s.substring(s.lastIndexOf('/') + 1));
                    name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
                } catch (RuntimeException unknown) {
                    // not a packaged resource
                }
                duration = name.startsWith("video") ? 2000 : 3600 * 1000;
            }
            return new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
    }

    /**
     * The device's GPS: a location request gets a fix at the current time (Robolectric's provider
     * keeps to the request's interval, as a device's does).
     */
    public static void gps() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        if (!shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(35.6812);
            fix.setLongitude(139.7671);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
    }

    /** Runs the looper until from starts an activity of cls, and starts that one as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls, long millis) {
        assertTrue("no " + cls.getSimpleName() + " started by " + from.getClass().getSimpleName(),
                Host.runUntil(() -> {
                    Intent next = shadowOf(from).peekNextStartedActivity();
                    return next != null && next.getComponent().getClassName().equals(cls.getName());
                }, millis));
        T activity = Host.next(from);
        assertNotNull(activity);
        return activity;
    }

    /**
     * The main screen as StartActivity opens it for player 1001: the device and frame preferences
     * SplashActivity stores, the user data index.php gave, then UI2MainActivity with normalBoot.
     */
    public static UI2MainActivity mainScreen(String sessionId) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("device", 0).edit().putString("version", "5.7.7").putString("emu", "0&temperature=0&voltage=0").apply();
        app.getSharedPreferences("frame", 0).edit().putInt("displayWidth", 320).putInt("displayHeight", 470).putInt("circleSize", 44).apply();
        app.getSharedPreferences("userData", 0).edit().putInt("customerId", 1001).putInt("gunId", 7).putInt("navCharId", 1)
                .putString("sessionId", sessionId).putString("fcId", "f1001").putString("charId", "1-1").putString("buyUrl", "pay3.php")
                .putString("teikiUrl", "pay6.php").putBoolean("playEnable", true).apply();
        UI2MainActivity main = Host.start(new Intent(app, UI2MainActivity.class).setAction("normalBoot"));
        if (!sessionId.equals("expired")) {
            assertTrue(Host.runUntil(() -> "ノラ".equals(text(main, "textViewName")), 10000));
        }
        return main;
    }

    /** Hands a page URL to the main screen's WebViewClient, as a tap on that link in the page does. */
    public static boolean link(Activity main, String url) {
        WebView web = view(main, "webViewMain");
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** link, then the activity the main screen starts for it. */
    public static Intent tap(Activity main, String url) {
        link(main, url);
        assertTrue("nothing started for " + url, Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
        return shadowOf(main).getNextStartedActivity();
    }

    public static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    public static <V extends View> V view(Activity a, String name) {
        return a.findViewById(id(a, name));
    }

    /** Taps the view that shows this text (a control the code looks up by no id). */
    public static void clickText(Activity a, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no view shows " + text, !found.isEmpty());
        found.get(0).performClick();
    }

    public static String text(Activity a, String name) {
        TextView v = view(a, name);
        return v == null || v.getText() == null ? "" : v.getText().toString();
    }
}
