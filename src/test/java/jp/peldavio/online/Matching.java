package jp.peldavio.online;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import jp.peldavio.testing.Host;
import org.robolectric.Robolectric;

/** The Intent ContentsViewer starts for a matching page of player 1001, once the stand-in's lobby has seated the match. */
public final class Matching {

    private Matching() {
    }

    public static Intent intent(String url) {
        return intent(url, 1001);
    }

    /** The Intent that ContentsViewer starts when the main screen's page follows url, for player customerId. */
    public static Intent intent(String url, int customerId) {
        Host.server();
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ContentsViewer viewer = new ContentsViewer();
        viewer.activity = main;
        viewer.context = main;
        viewer.application = main.getApplication();
        viewer.lang = "ja";
        viewer.configLang = 0;
        viewer.customerId = customerId;
        viewer.sessionId = "standin-session";
        viewer.charId = "1-1";
        viewer.checkUrl(url);
        assertTrue("no match for " + url, Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        return shadowOf(main).getNextStartedActivity();
    }
}
