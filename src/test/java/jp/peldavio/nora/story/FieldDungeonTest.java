/*
 * Plays the field and dungeon screens from the intents Story.link builds. A move button is held
 * down until a dialog appears, and then the chain of dialogs is answered up to the screen's end.
 * dialog waits up to 8000 ms for a showing AlertDialog whose message contains a given text, and
 * returns it. press clicks one of its buttons and runs 50 ms so that the click's work happens.
 * hold sends a touch down, waits for a condition, then sends the matching up. The last case uses a
 * 320x480 mdpi configuration and only checks that both screens finish loading.
 */
package jp.peldavio.nora.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import jp.peldavio.nora.DungeonActivity;
import jp.peldavio.nora.FieldActivity;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The field (page 24) and the dungeon (page 25) as ContentsViewer starts them, walked to their results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FieldDungeonTest {

    @Before
    public void setUp() {
        Story.host();
    }

    static AlertDialog dialog(String message) {
        assertTrue("no dialog " + message, Host.runUntil(() -> {
            // The latest dialog is cast to AlertDialog, and each poll reads it again, so a newer
            // dialog replaces an older one in the check.
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (d == null || !d.isShowing()) {
                return false;
            }
            // The message is read from the dialog's android.R.id.message view. A missing view, or
            // text without the wanted part, counts as not yet and the wait goes on.
            TextView v = d.findViewById(android.R.id.message);
            return v != null && v.getText().toString().contains(message);
        }, 8000));
        // The dialog is fetched again after the wait, since the lambda only returns a boolean.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        Host.run(50);
    }

    /** Holds a move button down (as a finger does) until cond holds. */
    static void hold(View button, java.util.function.BooleanSupplier cond) {
        // Story.seen lays out the window and asserts the button lies wholly inside it, so a button
        // drawn off screen fails before any touch.
        Story.seen(button);
        long t = SystemClock.uptimeMillis();
        // The down and up events share the down time t, at 5,5 inside the button. The button stays
        // pressed for as long as the wait below runs.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // This result is not asserted. If the condition never holds, the button is released after
        // 8000 ms and the assertions that follow fail instead.
        Host.runUntil(cond, 8000);
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void fieldChestGivesACoinAndTheEndedRunIsUploaded() {
        FieldActivity a = Host.start(Story.link("http://game-host.example/member/field3/play.php"));
        assertTrue(Host.runUntil(() -> Story.visibility(a, "linearLayoutLoading") == View.GONE, 8000));
        // Before the game starts, the timer must read 90 and the map label must begin with
        // field2/map1/.
        assertEquals("TIME:90", Story.text(a, "textViewFieldTime"));
        assertTrue(Story.text(a, "textViewMapNo").startsWith("field2/map1/"));
        Story.click(a, "linearLayoutGameStart");
        // Right, three tiles to the chest.
        hold(Story.view(a, "imageViewFieldButton2"), () -> ShadowAlertDialog.getLatestDialog() != null);
        // The chest's message is the field_treasure_message3 format filled with アイテム1. Accepting
        // it must raise the coin count shown to " × 1".
        press(dialog(Story.string("field_treasure_message3", "アイテム1")), DialogInterface.BUTTON_POSITIVE);
        assertEquals(" × 1", Story.text(a, "textViewFieldCoins"));

        Story.click(a, "buttonEnd");
        // Confirming the end must lead to a field_end.php request. The item dialog and the EXP
        // dialog are awaited only after that request.
        press(dialog(Story.string("field_alert2")), DialogInterface.BUTTON_POSITIVE);
        Story.awaitRequest("game.example/api/field_end.php?lang=ja&param=a3661");
        press(dialog("アイテム1 × 1"), DialogInterface.BUTTON_POSITIVE);
        press(dialog("獲得EXP：0"), DialogInterface.BUTTON_POSITIVE);
        // The field must close and open the main screen with action loadUrl, whose extra is the
        // clear page with api=on and voice=0.
        Story.openedInMain(a, "loadUrl", "loadUrl", "/member/field3/gameclear.php?api=on&voice=0");
    }

    @Test
    public void dungeonChestEndsTheRunWithTheServersToken() {
        DungeonActivity a = Host.start(Story.link("http://game-host.example/member/dan3/play.php"));
        assertTrue(Host.runUntil(() -> Story.visibility(a, "linearLayoutLoading") == View.GONE, 8000));
        Story.click(a, "linearLayoutGameStart");
        hold(Story.view(a, "imageViewFieldButton2"), () -> ShadowAlertDialog.getLatestDialog() != null);
        // The chest dialog is kept open while dan_end.php is awaited, so the request must be sent
        // before the dialog is answered.
        AlertDialog chest = dialog(Story.string("dungeon_treasure_message1"));
        Story.awaitRequest("dungeon-server.example/api/dan_end.php?lang=ja&param=a3661");
        press(chest, DialogInterface.BUTTON_POSITIVE);
        press(dialog("獲得ゴールド"), DialogInterface.BUTTON_POSITIVE);
        // The result page carries the token from the server's reply in result=.
        Story.openedInMain(a, "loadUrl", "loadUrl", "/member/dan3/gameclear.php?result=standin-token");
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void aNarrowScreenOpensTheFieldAndTheDungeon() {
        // As SplashActivity stores a 320x480 display: the scroll step is under one pixel.
        RuntimeEnvironment.getApplication().getSharedPreferences("frame", 0).edit().putInt("displayWidth", 320).putInt("displayHeight", 480).apply();
        FieldActivity f = Host.start(Story.link("http://game-host.example/member/field3/play.php"));
        assertTrue(Host.runUntil(() -> Story.visibility(f, "linearLayoutLoading") == View.GONE, 8000));
        // The dungeon is started while the field screen is still open; each must hide its loading
        // layout within 8000 ms.
        DungeonActivity d = Host.start(Story.link("http://game-host.example/member/dan3/play.php"));
        assertTrue(Host.runUntil(() -> Story.visibility(d, "linearLayoutLoading") == View.GONE, 8000));
    }
}
