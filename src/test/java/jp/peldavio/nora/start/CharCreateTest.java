/*
 * One test takes a new device from the splash screen through the title, two character creation
 * screens and back to the title, which then opens the main screen with the first page.
 * Start.follow waits for the next activity of a given class, and Start.text, view and id find
 * views by resource name. confirm presses the positive button of each alert that opens a step. The
 * registration result reaches the title through onNewIntent, and only after that is the main
 * screen started.
 */
package jp.peldavio.nora.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;
import androidx.test.platform.app.InstrumentationRegistry;
import jp.peldavio.nora.CharCreate1Activity;
import jp.peldavio.nora.CharCreate2Activity;
import jp.peldavio.nora.SplashActivity;
import jp.peldavio.nora.StartActivity;
import jp.peldavio.nora.UI2MainActivity;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: a new device goes from the title through character creation to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CharCreateTest {

    @Before
    public void setUp() {
        Host.server();
        Start.host();
    }

    @Test
    public void aNewUserCreatesACharacterAndReachesTheMainScreen() {
        // The stand-in has no account for this device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "new-device");
        // The screen's ANDROID_ID is set to "new-device" just before the splash screen starts.
        SplashActivity splash = Host.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // Each follow waits up to 10000 ms for an activity of the given class, started from the
        // screen passed in.
        StartActivity title = Start.follow(splash, StartActivity.class, 10000);
        // The title is touched only after it shows the first-time label where a customer id would
        // be.
        assertTrue(Host.runUntil(() -> Start.text(title, "textViewStartCustomerId").equals("はじめてのかた"), 10000));
        title.findViewById(Start.id(title, "linearLayoutTouchStart")).performClick();

        // Job, then navigator: each step opens with an alert that must be confirmed.
        CharCreate1Activity create1 = Start.follow(title, CharCreate1Activity.class, 10000);
        confirm();
        // Choosing F and confirming must turn the M selector's text into the expected label before
        // the F selector is pressed to go on.
        create1.findViewById(Start.id(create1, "imageViewCharF")).performClick();
        confirm();
        assertEquals("戻る", Start.text(create1, "textViewCharSelectM"));
        create1.findViewById(Start.id(create1, "textViewCharSelectF")).performClick();

        // Name and birth date, then the registration POST.
        CharCreate2Activity create2 = Start.follow(create1, CharCreate2Activity.class, 10000);
        confirm();
        EditText name = Start.view(create2, "editViewChar2Name");
        name.setText("ノラ");
        Start.view(create2, "editViewChar2Bearth").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate counts months from zero, so month 4 is May, and the field reads 1990/05/06
        // after the positive button.
        picker.updateDate(1990, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals("1990/05/06", Start.text(create2, "editViewChar2Bearth"));
        Start.clickText(create2, "登録");
        confirm();

        // The registration answers the first page; the title (singleTask) takes it in onNewIntent.
        assertTrue(Host.runUntil(() -> shadowOf(create2).peekNextStartedActivity() != null, 10000));
        Intent back = shadowOf(create2).getNextStartedActivity();
        assertEquals("firstBoot", back.getAction());
        assertEquals("http://game-host.example/member/op.php", back.getStringExtra("opUrl"));
        // An empty result from orElse("") fails the equality, so the registration request must be
        // logged with exactly this path.
        String posted = Host.server.requests.stream().filter(r -> r.startsWith("registration.example/")).findFirst().orElse("");
        assertEquals("registration.example/mobile/reg_app_exec.php", posted);
        SharedPreferences user = create2.getSharedPreferences("userData", 0);
        // The new character id "1-2" is written to the userData preferences before the title is
        // told about it.
        assertEquals("1-2", user.getString("charId", ""));
        // The result intent is delivered by hand to the existing title, which then starts the main
        // screen. The opUrl value arrives there as loadUrl.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(title, back);

        UI2MainActivity main = Start.follow(title, UI2MainActivity.class, 10000);
        assertEquals("firstBoot", main.getIntent().getAction());
        assertEquals("http://game-host.example/member/op.php", main.getIntent().getStringExtra("loadUrl"));
    }

    /** Presses the positive button of the alert on top, as the player does. */
    static void confirm() {
        // Pausing 100 ms before the check lets the alert show. Pausing after the press lets its
        // action run before the caller continues.
        Host.run(100);
        Dialog d = ShadowDialog.getLatestDialog();
        // The check fails unless the topmost dialog is a showing AlertDialog, so a step that opens
        // no alert stops the walk here.
        assertTrue(d instanceof AlertDialog && d.isShowing());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
    }
}
