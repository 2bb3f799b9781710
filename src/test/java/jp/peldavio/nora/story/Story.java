package jp.peldavio.nora.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import jp.peldavio.nora.start.Start;
import jp.peldavio.online.ContentsViewer;
import jp.peldavio.online.Matching;
import org.robolectric.Robolectric;
import jp.peldavio.testing.Host;
import org.robolectric.RuntimeEnvironment;

/** The story screens as the program starts them: the preferences SplashActivity stores, ContentsViewer's Intent. */
class Story {

    /**
     * The stand-in, the host's clock and media (the start part's Start.host), and the device and
     * frame preferences SplashActivity writes on a 720x1280 display (circleSize = 14% of the width).
     */
    static void host() {
        Host.server();
        Start.host();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("device", 0).edit().putString("version", "5.7.7").apply();
        app.getSharedPreferences("frame", 0).edit().putInt("displayWidth", 720).putInt("displayHeight", 1280)
                .putInt("circleSize", 100).apply();
    }

    /**
     * The Intent ContentsViewer builds when the main screen's page follows url, for player
     * customerId, with the values UI2MainActivity gives its viewer.
     */
    static Intent link(String url, int customerId) {
        return Matching.intent(url, customerId);
    }

    static Intent link(String url) {
        return link(url, 1001);
    }

    /** ContentsViewer.startActivity(page) with extraInt as the main screen's own callers set it (e.g. page 1). */
    static Intent page(int page, int extraInt) {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ContentsViewer viewer = new ContentsViewer();
        viewer.activity = main;
        viewer.context = main;
        viewer.lang = "ja";
        viewer.customerId = 1001;
        viewer.sessionId = "standin-session";
        viewer.charId = "1-1";
        viewer.extraInt = extraInt;
        viewer.startActivity(page);
        return shadowOf(main).getNextStartedActivity();
    }

    static boolean requested(String prefix) {
        synchronized (Host.server.requests) {
            for (String r : Host.server.requests) {
                if (r.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void awaitRequest(String prefix) {
        assertTrue("no request " + prefix, Host.runUntil(() -> requested(prefix), 5000));
    }

    /** The screen closed, and the main screen was started with the action (and extra) given. */
    static void openedInMain(Activity a, String action, String key, String value) {
        assertTrue(Host.runUntil(a::isFinishing, 5000));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("jp.peldavio.nora.UI2MainActivity", next.getComponent().getClassName());
        assertEquals(action, next.getAction());
        if (key != null) {
            assertEquals(value, String.valueOf(next.getExtras().get(key)));
        }
    }

    /** Lays a window out on the display (a dialog's window at its own size, as it wraps its content). */
    static void layout(View root) {
        DisplayMetrics m = root.getResources().getDisplayMetrics();
        int mode = root.getLayoutParams() != null && root.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
                ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
        root.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, mode), View.MeasureSpec.makeMeasureSpec(m.heightPixels, mode));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    /** What a player can tap: the control is drawn (an image shows one), with a size, whole inside its window. */
    static void seen(View v) {
        View root = v.getRootView();
        layout(root);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        String name = v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId());
        assertTrue(name + " is not seen whole in the window: " + v.getWidth() + "x" + v.getHeight() + " at " + at[0] + "," + at[1],
                v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                        && at[0] + v.getWidth() <= root.getWidth() && at[1] + v.getHeight() <= root.getHeight());
        assertTrue(name + " shows nothing", !(v instanceof ImageView) || ((ImageView) v).getDrawable() != null || v.getBackground() != null);
    }

    static void click(Activity a, String id) {
        seen(view(a, id));
        assertTrue(id, view(a, id).performClick());
    }

    static <V extends View> V view(Activity a, String name) {
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    static String text(Activity a, String id) {
        TextView v = view(a, id);
        return v == null || v.getText() == null ? "" : v.getText().toString();
    }

    static int visibility(Activity a, String id) {
        return view(a, id).getVisibility();
    }

    /** A string resource of the app, by name. */
    static String string(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** A format string resource of the app, by name, with its arguments. */
    static String string(String name, Object... args) {
        return String.format(string(name), args);
    }
}
