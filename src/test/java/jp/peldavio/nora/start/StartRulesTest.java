/*
 * Checks two rules the start relies on. A stored version name older than the one the server names
 * raises an update dialog whose positive button opens the store page. An expired session on the
 * main screen shows the session error and goes back to the title. Each case starts its screen
 * directly instead of walking from the splash, after setUp has prepared the host.
 */
package jp.peldavio.nora.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import jp.peldavio.nora.StartActivity;
import jp.peldavio.nora.UI2MainActivity;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The rules the start rests on: the update check and the session time-out. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @Before
    public void setUp() {
        Host.server();
        Start.host();
    }

    @Test
    public void anOlderVersionThanTheServerNamesAsksToUpdateInTheStore() {
        // As SplashActivity stores them: this device's id and the app's version name 5.7.7.
        RuntimeEnvironment.getApplication().getSharedPreferences("device", 0).edit()
                .putString("androidId", "update-device").putString("version", "5.7.7").apply();
        // The title screen is started directly, so the update check sees only the device
        // preferences written above.
        StartActivity title = Host.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // With 5.7.7 stored, the dialog's message must contain 5.8.0, the newer version the test
        // expects the server to name.
        assertTrue(shadowOf(update).getMessage().toString().contains("5.8.0"));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 200 ms run lets the button's work finish before the started intent is read.
        Host.run(200);
        Intent store = shadowOf(title).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link must name the app's package exactly, using the market: scheme rather than
        // a web address.
        assertEquals("market://details?id=jp.peldavio.nora", store.getDataString());
    }

    @Test
    public void anExpiredSessionTellsThePlayerAndGoesBackToTheTitle() {
        // Start.mainScreen is given "expired" as the session id; the time-out dialog awaited below
        // is the expected result.
        UI2MainActivity main = Start.mainScreen("expired");
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog timeOut = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(jp.peldavio.nora.R.string.session_connect_error), shadowOf(timeOut).getMessage().toString());
        // The header name is still empty when the dialog shows, so the expired reply has filled
        // nothing.
        assertEquals("", Start.text(main, "textViewName"));
        timeOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(200);
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Going back to the title must also finish the main screen rather than leave it under the
        // title.
        assertTrue(main.isFinishing());
    }
}
