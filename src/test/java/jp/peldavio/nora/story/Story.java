package jp.peldavio.nora.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import jp.peldavio.testing.Host;
import org.robolectric.RuntimeEnvironment;

/** The story screens as the program starts them: the preferences SplashActivity stores, ContentsViewer's Intent. */
class Story {

    /** The stand-in, the host's clock and media, and the device and frame preferences SplashActivity writes. */
    static void host() {
        Host.server();
        // As the start part's tests do (nora.start.Start, kept out of the build with the main
        // screens): frames as time passes, and media info for every data source (a streamed voice
        // 1 s, a packaged video 2 s, other packaged sound an hour).
        ShadowChoreographer.setPaused(true);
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
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("device", 0).edit().putString("version", "5.7.7").apply();
        app.getSharedPreferences("frame", 0).edit().putInt("displayWidth", 720).putInt("displayHeight", 1280)
                .putInt("circleSize", 96).apply();
    }

    /** The Intent ContentsViewer.startActivity builds for a page of player 1001 (its extras for every page). */
    static Intent page(Class<? extends Activity> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        intent.putExtra("customerId", 1001);
        intent.putExtra("sessionId", "standin-session");
        intent.putExtra("charId", "1-1");
        return intent;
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

    static void click(Activity a, String id) {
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
}
