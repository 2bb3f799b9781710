/*
 * Checks the app's start path under Robolectric: the launch screen SplashActivity, then the title
 * StartActivity, then the main screen UI2MainActivity, with each screen's texts and the request
 * strings the server list records. The second case stores a returning player's "config"
 * preferences and runs the logo and opening video on simulated time before tapping skip. The third
 * points the "nora.server" system property at a free port so start.php fails, and checks that the
 * splash still moves on. Each wait is a Host.runUntil call whose boolean result is asserted true,
 * so a screen that never changes fails at that step.
 */
package jp.peldavio.nora.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import jp.peldavio.nora.SplashActivity;
import jp.peldavio.nora.StartActivity;
import jp.peldavio.nora.UI2MainActivity;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher SplashActivity, the title StartActivity, then the main screen UI2MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Before
    public void setUp() {
        // These two calls run before every test, so each case starts with the same host, and
        // Host.server.requests holds the requests that the assertions search.
        Host.server();
        Start.host();
    }

    @Test
    public void splashLeadsThroughTheTitleToTheMainScreen() {
        SplashActivity splash = Host.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // Start.follow is given the screen that should start the next one, the class expected and
        // a 10000 ms limit, and its result is used as the running title screen.
        StartActivity title = Start.follow(splash, StartActivity.class, 10000);
        // contains() compares whole entries, so host, path and query must match this string
        // exactly.
        assertTrue(Host.server.requests.contains("app-server.example/api/start.php?app=1"));

        // index.php names player 1001: the title shows the id and waits for a touch.
        assertTrue(Host.runUntil(() -> Start.text(title, "textViewStartCustomerId").contains("1001"), 10000));
        // The touch area is found by its resource name through Start.id, so renaming that layout
        // id breaks the test here rather than later.
        title.findViewById(Start.id(title, "linearLayoutTouchStart")).performClick();

        UI2MainActivity main = Start.follow(title, UI2MainActivity.class, 10000);
        // ui.php fills the header.
        assertTrue(Host.runUntil(() -> "ノラ".equals(Start.text(main, "textViewName")), 10000));
        // Once the wait has passed, this assertEquals repeats it so that a failure reports the
        // text actually shown. The gold check below only needs 3400 somewhere in the text.
        assertEquals("ノラ", Start.text(main, "textViewName"));
        assertTrue(Start.text(main, "textViewGold").contains("3400"));
    }

    @Test
    public void aReturningPlayerSeesTheLogoAndTheOpeningVideoAndMaySkipIt() {
        // As the first launch saved it: the setting exists, videos on.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
                .putBoolean("confExists", true).putBoolean("classicCheck", false).apply();
        // The number of requests so far marks where this launch's requests begin; the check at the
        // end looks only at the entries after it.
        int requests = Host.server.requests.size();
        SplashActivity splash = Host.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        assertTrue(Host.runUntil(() -> Start.view(splash, "surfaceView") != null, 5000));
        SurfaceView video = Start.view(splash, "surfaceView");
        // The surface is given at 320x470 twice: here for the logo, and again after the logo for
        // the opening video.
        Host.surface(video, 320, 470);
        // The logo ends; the screen shows its surface again for the opening video.
        Host.run(2500);
        // peekNextStartedActivity leaves any started intent queued, so the null checks here do not
        // consume what the skip later starts.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        Host.surface(video, 320, 470);
        Host.run(500);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        assertEquals("スキップ", Start.text(splash, "skipText"));
        Start.view(splash, "skipText").performClick();
        // Tapping skip must start StartActivity at once, with no further simulated time run.
        assertEquals(StartActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The saved setting is used: nothing is downloaded.
        assertFalse(Host.server.requests.subList(requests, Host.server.requests.size()).stream().anyMatch(r -> r.startsWith("app-server.example/api/start.php")));
    }

    @Test
    public void aFirstLaunchThatCannotReachTheServerStillLeavesTheSplash() throws Exception {
        // The current value is kept so that the finally block can restore it for the tests that
        // follow.
        String setting = System.getProperty("nora.server");
        // Nothing listens there, so start.php fails.
        System.setProperty("nora.server", "127.0.0.1:" + Host.freePort());
        try {
            SplashActivity splash = Host.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
            // The only condition is that some activity was started; which one it is does not
            // matter for this case.
            assertTrue(Host.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
            assertTrue(splash.isFinishing());
        } finally {
            System.setProperty("nora.server", setting);
        }
    }
}
