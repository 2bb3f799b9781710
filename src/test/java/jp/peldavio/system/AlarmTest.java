/*
 * Tests the daily alarm and the push dialog screen without a device. ring calls
 * AlarmReceiver.onReceive directly, takes the Intent it started from the shadow application, and
 * builds TransparentActivity from that Intent. click presses a dialog button and then idles the
 * main looper, so whatever the press posted has run before the checks. setUp resets the
 * ExApplication flags through static calls, so a value left by an earlier test cannot hide or
 * allow a dialog. It also stores the alarm message the dialog shows.
 */
package jp.peldavio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import java.util.Calendar;
import jp.peldavio.common.ExApplication;
import jp.peldavio.nora.StartActivity;
import jp.peldavio.nora.UI1MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The daily alarm: AlarmReceiver opens TransparentActivity's dialog, which opens the game or closes. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private Application app;
    private AlarmManager am;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The main screen being created and a dialog being shown both stop a new dialog, so the
        // flags start false here.
        ExApplication.setMainCreated(false);
        ExApplication.setShowDialog1(false);
        ExApplication.setShowDialog2(false);
        // commit writes synchronously, so the message is stored before the receiver runs.
        app.getSharedPreferences("userData", Context.MODE_PRIVATE).edit().putString("alarmMessage", "ゲームの時間です").commit();
    }

    /** The alarm fires: the receiver's PendingIntent opens the dialog screen. */
    private TransparentActivity ring() {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        // getNextStartedActivity removes the Intent it returns, so each ring sees only its own
        // start.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("alarm", open.getStringExtra("nsUrl"));
        return Robolectric.buildActivity(TransparentActivity.class, open).setup().get();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs work the click posted to the main thread, such as finishing the screen, before the
        // test looks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, cast because TransparentActivity shows an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void yesOpensTheGameAndBooksTomorrowsAlarm() {
        TransparentActivity a = ring();
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("ゲームの時間です", ((TextView) d.findViewById(android.R.id.message)).getText().toString());

        click(d, DialogInterface.BUTTON_POSITIVE);
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("notificationBoot", game.getAction());
        // The incoming screen was opened with nsUrl "alarm", but the game Intent carries an empty
        // one.
        assertEquals("", game.getStringExtra("nsUrl"));
        assertTrue(a.isFinishing());
        // The dialog flag is cleared again once the question is answered.
        assertFalse(ExApplication.getShowDialog1());
        // Answering yes books the next day's alarm.
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());

        // classic setting: the classic main screen
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("classicCheck", true).commit();
        // A new ring is needed, since the first screen has finished.
        TransparentActivity b = ring();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(UI1MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noClosesTheAppAndASecondAlarmWhileOneIsOpenShowsNothing() {
        TransparentActivity a = ring();
        // The second ring comes while the first dialog is still open, and it adds no dialog.
        ring();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        // No answers open nothing; the screen just finishes.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(ExApplication.getShowDialog1());
    }

    @Test
    public void yesOnTheUpdatePushOpensTheStoreAndTheNextPushStillShowsItsDialog() {
        Intent update = new Intent(app, TransparentActivity.class).putExtra("nsUrl", "/member/index_app2.php?v=2&mode=detail").putExtra("message", "更新");
        TransparentActivity a = Robolectric.buildActivity(TransparentActivity.class, update).setup().get();
        AlertDialog first = dialog();
        // Yes on this URL starts an ACTION_VIEW Intent instead of the start screen.
        click(first, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        Intent info = new Intent(app, TransparentActivity.class).putExtra("nsUrl", "/member/info.php?id=9&mode=detail").putExtra("message", "お知らせ");
        Robolectric.buildActivity(TransparentActivity.class, info).setup();
        // A later push must get its own, different dialog, so the first answer left nothing behind
        // that blocks the next one.
        assertTrue(dialog() != first && dialog().isShowing());
    }

    @Test
    public void noDialogWhenNotificationsAreOffOrTheMainScreenIsOpen() {
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("configNs", false).commit();
        TransparentActivity off = ring();
        assertTrue(off.isFinishing());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // With notifications off, setAlarm books nothing.
        TransparentActivity.setAlarm(app);
        assertNull(shadowOf(am).peekNextScheduledAlarm());

        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("configNs", true).commit();
        ExApplication.setMainCreated(true);
        // Notifications are on again, but the created main screen alone still suppresses the
        // dialog.
        TransparentActivity inGame = ring();
        assertTrue(inGame.isFinishing());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void theAlarmIsBookedAtTheSetTimeTodayOrTomorrowOnce() {
        Calendar now = Calendar.getInstance();
        // the set time is the current minute: already reached, so tomorrow
        app.getSharedPreferences("userData", Context.MODE_PRIVATE).edit()
                .putInt("alarmHour", now.get(Calendar.HOUR_OF_DAY)).putInt("alarmMinutes", now.get(Calendar.MINUTE)).commit();
        // The second call replaces the first booking instead of adding one, so exactly one alarm
        // remains.
        TransparentActivity.setAlarm(app);
        TransparentActivity.setAlarm(app);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        // If now is 21:05:37.412, the expected trigger is 21:05:00.000 on the next day: the same
        // minute, with seconds and milliseconds cleared.
        Calendar expected = (Calendar) now.clone();
        expected.add(Calendar.DATE, 1);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // Compared in whole seconds, since both sides are divided by 1000.
        assertEquals(expected.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);

        // cancelAlarm removes the booked alarm, leaving nothing scheduled.
        TransparentActivity.cancelAlarm(app);
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }
}
