/*
 * Tests the push poll against Host's test server. setUp starts that server, resets the
 * ExApplication flags and stores the device values the poll request is built from.
 * NotificationService and ScheduleReceiver send that request, and NotificationRequest.parseJson
 * turns the reply into a notification, a dialog screen or a permanent stop. pushPolls counts poll
 * requests in the server log, and posted finds an active notification by id. The tests cover a
 * service poll, how the reply chooses the type and the screen to open, ScheduleReceiver's
 * once-per-24-hours rule, a reply arriving after the receiver has returned, and ReStartReceiver
 * starting the service only when notifications are on.
 */
package jp.peldavio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import jp.peldavio.common.ExApplication;
import jp.peldavio.nora.R;
import jp.peldavio.nora.StartActivity;
import jp.peldavio.nora.UI1MainActivity;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The push poll: NotificationService (started by the main screen), ScheduleReceiver, ReStartReceiver. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ExApplication.setMainCreated(false);
        ExApplication.setShowDialog1(false);
        ExApplication.setShowDialog2(false);
        // These fill the poll's query: the ad id appears in three parameters, as the first test's
        // expected request shows.
        app.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                .putString("adId", "ad-1").putString("androidId", "and-1").putString("version", "5.7.7").commit();
    }

    private int pushPolls() {
        int n = 0;
        // Iterates over a copy, so requests added while counting cannot disturb the loop.
        for (String r : new ArrayList<>(Host.server.requests)) {
            // Only poll requests count; other calls share the same log.
            if (r.startsWith("push.example/api/push.php?")) {
                n++;
            }
        }
        return n;
    }

    private Notification posted(int id) {
        // Returns null when no active notification has the id, which runUntil treats as not yet
        // posted.
        for (android.service.notification.StatusBarNotification s : shadowOf(nm).getActiveNotifications()) {
            if (s.getId() == id) {
                return s.getNotification();
            }
        }
        return null;
    }

    @Test
    public void theServicePollsPushAndPostsANotificationThatOpensTheStartScreen() {
        int polls = pushPolls();
        // the main screen: startService(new Intent(this, NotificationService.class))
        Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
        assertTrue(Host.runUntil(() -> posted(1) != null, 30000));
        // Exactly one new poll, so starting the service does not repeat the request.
        assertEquals(polls + 1, pushPolls());
        // The last logged request is this poll.
        String poll = Host.server.requests.get(Host.server.requests.size() - 1);
        assertEquals("push.example/api/push.php?googleadid=ad-1&sid=ad-1&imei=ad-1&andid=and-1&version=5.7.7&ui=2&app=1", poll);

        Notification n = posted(1);
        assertEquals("新しいお知らせがあります", n.extras.getString(Notification.EXTRA_TITLE));
        // Posted on the app's default channel; from Android 8, a notification needs a channel to
        // show.
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        // getSavedIntent gives the Intent wrapped inside the tap's PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notificationBoot", tap.getAction());
        assertEquals("/member/info.php?id=3&mode=detail", tap.getStringExtra("nsUrl"));
        // nsType 1 matches notification id 1, since the type doubles as the id.
        assertEquals(1, tap.getIntExtra("nsType", 0));
    }

    @Test
    public void theReplyDecidesTypeIconDialogAndTheRemoteStop() {
        // With the classic setting, notifications open UI1MainActivity instead of the start
        // screen.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("classicCheck", true).commit();
        // parseJson is called directly here, with no request to the server.
        NotificationRequest request = new NotificationRequest(app);

        // the first URL rule that matches gives the type, which is also the notification id
        request.parseJson("{\"push_url\":\"gacha_mail.php?id=1\",\"message\":\"ガチャ\",\"login_alert\":\"0\"}");
        // A gacha URL gives type 3, so the notification is posted under id 3.
        Notification n = posted(3);
        assertNotNull(n);
        assertEquals(UI1MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        request.parseJson("{\"push_url\":\"battle_new4.php?x=1\",\"message\":\"バトル\",\"login_alert\":\"0\"}");
        // A battle URL gives type 6.
        assertNotNull(posted(6));

        // "0": nothing shown; login_alert "1": the dialog screen opens with the URL and message
        int before = shadowOf(nm).size();
        // Clearing the queue ensures the next started activity is the dialog's.
        shadowOf(app).clearNextStartedActivities();
        request.parseJson("{\"push_url\":\"info.php?id=9\",\"message\":\"0\",\"login_alert\":\"1\"}");
        // The count is unchanged: message "0" posts nothing.
        assertEquals(before, shadowOf(nm).size());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("/member/info.php?id=9&mode=detail", dialog.getStringExtra("nsUrl"));

        // "-1" stops notifications for good: no poll afterwards
        request.parseJson("{\"push_url\":\"info.php\",\"message\":\"-1\",\"login_alert\":\"0\"}");
        // The "-1" reply leaves the request not executing.
        assertFalse(request.isExecute());
        int polls = pushPolls();
        // Neither the receiver nor a fresh service polls afterwards, so the stop outlives this
        // request object.
        new ScheduleReceiver().onReceive(app, new Intent(app, ScheduleReceiver.class));
        Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
        // Half a second for any poll to reach the log before counting.
        Host.run(500);
        assertEquals(polls, pushPolls());
    }

    @Test
    public void theScheduleReceiverPollsOncePer24HoursAndReArmsOtherwise() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        // 25 * 3600_000L = 90,000,000 ms ago, more than 24 hours, so the first receive polls; the
        // L suffix keeps the product long.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putLong("timeNs", now - 25 * 3600_000L).commit();
        int polls = pushPolls();

        new ScheduleReceiver().onReceive(app, new Intent(app, ScheduleReceiver.class));
        assertTrue(Host.runUntil(() -> posted(1) != null, 30000));
        assertEquals(polls + 1, pushPolls());
        long timeNs = app.getSharedPreferences("config", Context.MODE_PRIVATE).getLong("timeNs", 0);
        // After the poll, timeNs is moved to the poll time.
        assertTrue(timeNs >= now);

        // within the day: no poll, the schedule is booked 25 h ahead
        new ScheduleReceiver().onReceive(app, new Intent(app, ScheduleReceiver.class));
        Host.run(300);
        assertEquals(polls + 1, pushPolls());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
        assertNotNull(next);
        // Within a minute of now plus 25 hours.
        assertTrue(Math.abs(next.getTriggerAtMs() - (System.currentTimeMillis() + 25 * 3600_000L)) < 60_000L);
        // A skipped poll leaves timeNs untouched.
        assertEquals(timeNs, app.getSharedPreferences("config", Context.MODE_PRIVATE).getLong("timeNs", 0));
    }

    @Test
    public void theScheduleReceiverPostsThePollReplyAfterTheSystemLetsItGo() {
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putLong("timeNs", System.currentTimeMillis() - 25 * 3600_000L).commit();
        // as on a device, nothing holds the receiver once onReceive has returned; the collector runs meanwhile
        new ScheduleReceiver().onReceive(app, new Intent(app, ScheduleReceiver.class));
        assertTrue(Host.runUntil(() -> {
            // Collecting on every round means the reply still posts after the collector has run,
            // so whatever performs the request is held by something other than the receiver.
            System.gc();
            return posted(1) != null;
        }, 10000));
    }

    @Test
    public void theScreenReceiverStartsTheServiceOnlyWhenNotificationsAreOn() {
        ReStartReceiver receiver = new ReStartReceiver();
        // configNs has not been stored yet in this test, and no service starts.
        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("configNs", true).commit();
        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // Screen unlock starts the service without the screenOff extra, while screen off passes
        // "off".
        assertNull(started.getStringExtra("screenOff"));
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("off", shadowOf(app).getNextStartedService().getStringExtra("screenOff"));
    }
}
