/*
 * Checks the tutorial reached from the main screen. A "showTutorial" intent delivered to a running
 * UI2MainActivity must start UI2TutorialActivity for player 1001. The first case plays the
 * tutorial through a bounded loop until the tutorial starts the main screen again with a loadUrl
 * extra. The second case checks the address the tutorial's WebView loaded, which carries the
 * session id.
 */
package jp.peldavio.nora.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import androidx.test.platform.app.InstrumentationRegistry;
import jp.peldavio.nora.UI2MainActivity;
import jp.peldavio.nora.UI2TutorialActivity;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the UI2 tutorial (page 9), which the prologue asks the main screen for. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Before
    public void setUp() {
        Host.server();
        Start.host();
    }

    @Test
    public void theTutorialWalksItsStepsAndReturnsToTheMainScreen() {
        UI2MainActivity main = Start.mainScreen("standin-session");
        // PrologueActivity ends with showTutorial to the singleTask main screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(main, UI2MainActivity.class).setAction("showTutorial"));
        UI2TutorialActivity tutorial = Start.follow(main, UI2TutorialActivity.class, 5000);
        assertEquals(1001, tutorial.getIntent().getIntExtra("customerId", 0));
        // The tutorial's surface is given a 320x470 size before play starts.
        Host.surface(Start.view(tutorial, "surfaceViewTuto"), 320, 470);

        // The player reads each message and taps where the arrow points; at each offer of a
        // longer explanation it answers "このまま進む".
        int dialogs = 0;
        // The loop stops once the tutorial starts another activity, or after 200 rounds of 150 ms
        // each, about 30 s of simulated time. Peek leaves that intent queued for the check after
        // the loop.
        for (int step = 0; step < 200 && shadowOf(tutorial).peekNextStartedActivity() == null; step++) {
            Host.run(150);
            Dialog d = ShadowDialog.getLatestDialog();
            // The latest dialog may already be closed, so it is answered only while it is showing.
            if (d instanceof AlertDialog && d.isShowing()) {
                dialogs++;
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                // Each round either answers a dialog or taps the screen, never both, so every
                // dialog's answer runs before the next tap.
                continue;
            }
            View tap = Start.view(tutorial, "imageViewTap");
            if (tap.getVisibility() == View.VISIBLE) {
                tap.performClick();
            } else {
                Start.view(tutorial, "relativeLayoutTutoMessage").performClick();
            }
        }
        // Exactly three offers of a longer explanation are expected; one more or one fewer fails
        // here.
        assertEquals(3, dialogs);
        Intent back = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(UI2MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("/lp/new5/index.php", back.getStringExtra("loadUrl"));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void theTutorialPagesCarryTheSessionOverHttps() {
        UI2MainActivity main = Start.mainScreen("standin-session");
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(main, UI2MainActivity.class).setAction("showTutorial"));
        UI2TutorialActivity tutorial = Start.follow(main, UI2TutorialActivity.class, 5000);
        WebView web = Start.view(tutorial, "webViewMain");
        // The whole address is compared: the https scheme, the session id and tutorial=on.
        assertEquals("https://game.example/member/bouken.php?PHPSESSID=standin-session&tutorial=on", shadowOf(web).getLastLoadedUrl());
    }
}
