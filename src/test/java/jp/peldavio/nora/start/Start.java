package jp.peldavio.nora.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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
     */
    public static void host() {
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
