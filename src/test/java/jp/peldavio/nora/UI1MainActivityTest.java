/*
 * Robolectric tests drive the classic main screen through its own entry points: the WebView
 * client's shouldOverrideUrlLoading, its click handlers, onNewIntent and
 * onRequestPermissionsResult. setUp writes the device and config preferences and clears the
 * main-created flag. boot then starts the activity and waits until the portal page is loaded and
 * the menu HTML is drawn. Each test reads the outcome back from Robolectric shadows: the last URL
 * or HTML a WebView got, the next started activity or service, the scheduled alarms or the latest
 * dialog. The preferences must be in place before boot, because the portal URL built at boot
 * carries the device values.
 */
package jp.peldavio.nora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The classic main screen (setting classicCheck): boot, its menus, and the URL router to the native screens. */
@RunWith(RobolectricTestRunner.class)
public class UI1MainActivityTest {
    /**
     * Every expected portal URL ends with this suffix, whether it follows "?" or "&". The billing
     * test expects only the part after "=" as the sessionId extra.
     */
    static final String SESSION = "PHPSESSID=standin-session";

    @Before
    public void setUp() {
        // The server is set up before the preferences and before any screen starts. The GPS test
        // later reads its request log through Host.server.requests.
        Host.server();
        Context app = RuntimeEnvironment.getApplication();
        // what SplashActivity stores for the device
        app.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                .putString("adId", "ad-1").putString("androidId", "and-1").putString("version", "5.7.7").commit();
        // classicCheck true is the setting under which the classic screens are used. The tutorial
        // tests show getTutorialClass switching on this same key.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("classicCheck", true).commit();
        // Clearing this static flag means the boot test's check that it becomes true proves that
        // this boot set it.
        ExApplication.setMainCreated(false);
    }

    /**
     * Both helpers find views by resource name through the activity's getView, and the type the
     * caller asks for decides the cast.
     */
    private static WebView web(UI1MainActivity a, String name) {
        return a.getView(name);
    }

    private static ShadowWebView shadowWeb(UI1MainActivity a, String name) {
        return shadowOf(web(a, name));
    }

    /** Boots the screen as SplashActivity starts it and waits for the user data and the menus. */
    private UI1MainActivity boot(Intent intent) {
        // Each wait allows up to 5000 ms and fails with the quoted message if its condition never
        // holds. The main WebView gets a URL load, while the menu WebView gets HTML through
        // loadDataWithBaseURL, so the two checks read different shadow fields.
        UI1MainActivity a = Host.start(intent);
        assertTrue("index.php read", Host.runUntil(() -> shadowWeb(a, "webViewMain").getLastLoadedUrl() != null, 5000));
        assertTrue("menu.php read", Host.runUntil(() -> shadowWeb(a, "webViewMenu").getLastLoadDataWithBaseURL() != null, 5000));
        return a;
    }

    private static Intent main() {
        return new Intent(RuntimeEnvironment.getApplication(), UI1MainActivity.class);
    }

    /** A tap on a page link, as the WebView hands it to the screen's client. */
    private static boolean tap(UI1MainActivity a, String url) {
        // The client is called directly, the way the WebView calls it for a page link. A true
        // result means the screen took the link over itself; false lets the WebView load the page.
        WebView main = web(a, "webViewMain");
        WebViewClient client = shadowOf(main).getWebViewClient();
        return client.shouldOverrideUrlLoading(main, url);
    }

    @Test
    public void bootsWithTheUsersPortalMenusNoticesAndAlarm() {
        UI1MainActivity a = boot(main());
        assertTrue(ExApplication.getMainCreated());
        String index = shadowWeb(a, "webViewMain").getLastLoadedUrl();
        // The device values from setUp appear in place: adId ad-1 goes into googleadid, sid and
        // imei, androidId goes into andid, and version is 5.7.7. Only the prefix and suffix are
        // checked, so anything between them is free.
        assertTrue(index, index.startsWith("http://game-server.example/member/index.php?googleadid=ad-1&sid=ad-1&imei=ad-1&andid=and-1&version=5.7.7"));
        assertTrue(index, index.endsWith("&ui=1&package=jp.peldavio.nora&nora=1&app=1&" + SESSION));
        assertTrue(shadowWeb(a, "webViewMenu").getLastLoadDataWithBaseURL().data.contains("ゴールド購入"));

        // new_info2 in the user data: one line in the notice list and its icon
        LinearLayout notices = a.getView("linearLayoutNotification");
        // One notice line and a visible icon are expected from the single new_info2 entry.
        assertEquals(1, notices.getChildCount());
        assertEquals(View.VISIBLE, a.getView("imageViewNs2").getVisibility());
        // The notice line is found by the numeric id 101 rather than by a layout name. Clicking it
        // loads info.php?id=3 with the session suffix.
        assertEquals(a.getString("ns_new1"), ((android.widget.TextView) a.findViewById(101)).getText().toString());
        a.findViewById(101).performClick();
        assertEquals("http://game-server.example/member/info.php?id=3&" + SESSION, shadowWeb(a, "webViewMain").getLastLoadedUrl());

        // notifications are on: the daily alarm and the schedule are booked
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // Exactly two alarms are expected, the daily one and the schedule. An extra or a missing
        // booking changes this count.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());

        // a category page from the bottom bar shows the cat.php HTML read at boot
        a.onClickShowCategoryLeft(a.getView("imageViewCategory3"));
        // The category page is filled from HTML already read at boot, so no wait follows the
        // click.
        assertTrue(shadowWeb(a, "webViewCategory").getLastLoadDataWithBaseURL().data.contains("カテゴリ3"));
    }

    @Test
    public void pageLinksOpenTheNativeScreensThroughContentsViewer() {
        UI1MainActivity a = boot(main());

        // pay3.php is passed on as the bare file name in the url extra. customerId 1001 and the
        // session value go along with it.
        assertTrue(tap(a, "http://game-server.example/member/pay3.php?" + SESSION));
        Intent billing = shadowOf(a).getNextStartedActivity();
        assertEquals(InAppBilling3Activity.class.getName(), billing.getComponent().getClassName());
        assertEquals("pay3.php", billing.getStringExtra("url"));
        assertEquals(1001, billing.getIntExtra("customerId", 0));
        assertEquals("standin-session", billing.getStringExtra("sessionId"));

        // The query parameter gun_id=7 arrives as the int extra gunId 7. The default of 0 would
        // expose a missing extra.
        assertTrue(tap(a, "http://game-server.example/member/gun_vs_gun_waite_room.php?gun_id=7&" + SESSION));
        Intent room = shadowOf(a).getNextStartedActivity();
        assertEquals(jp.peldavio.waitingroom.MainActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(7, room.getIntExtra("gunId", 0));

        // Each tap returns true and starts exactly one activity, which the next
        // getNextStartedActivity call takes.
        assertTrue(tap(a, "http://game-server.example/member/tutorial_start.php?" + SESSION));
        assertEquals(UI1TutorialActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // a plain page stays in the portal
        assertTrue(!tap(a, "http://game-server.example/member/status.php?" + SESSION));
    }

    @Test
    public void backFromTheOtherScreensItLoadsTheirPage() {
        UI1MainActivity a = boot(main());
        // InAppBilling3Activity.closeWindow after an item purchase
        Intent back = main().setAction("buyItem").putExtra("loadUrl", "/member/tool_box.php?teiki_end=yes");
        // The loadUrl extra is a path that already has a query, so the screen prefixes the portal
        // host and joins the session with "&".
        a.onNewIntent(back);
        assertEquals("http://game-server.example/member/tool_box.php?teiki_end=yes&" + SESSION, shadowWeb(a, "webViewMain").getLastLoadedUrl());

        // a page on another host is not loaded into the portal
        a.onNewIntent(main().putExtra("loadUrl", "http://other.example/x.php"));
        // The expected URL is the tool_box one from the previous step, which proves the other
        // host's URL was never loaded.
        assertEquals("http://game-server.example/member/tool_box.php?teiki_end=yes&" + SESSION, shadowWeb(a, "webViewMain").getLastLoadedUrl());

        // a link into the app for one product opens the purchase page with it
        a.onNewIntent(main().setData(android.net.Uri.parse("https://game-server.example/app?wallet=on&item_id=gold_1000")));
        // Opening the app through a link with wallet=on starts billing, and the url extra keeps
        // item_id=gold_1000.
        Intent billing = shadowOf(a).getNextStartedActivity();
        assertEquals(InAppBilling3Activity.class.getName(), billing.getComponent().getClassName());
        assertTrue(billing.getStringExtra("url").contains("item_id=gold_1000"));
    }

    @Test
    public void aNotificationTapBootsIntoItsPageAndStartsThePushService() {
        // With the notificationBoot action the screen loads nsUrl instead of index.php. boot still
        // succeeds, because its first wait only needs some URL to be loaded.
        Intent tap = main().setAction("notificationBoot")
                .putExtra("nsUrl", "/member/info.php?id=3&mode=detail").putExtra("nsType", 1);
        UI1MainActivity a = boot(tap);
        assertEquals("http://game-server.example/member/info.php?id=3&mode=detail&" + SESSION, shadowWeb(a, "webViewMain").getLastLoadedUrl());
        // The notification boot also starts exactly one service, and it must be
        // NotificationService.
        Intent service = shadowOf(a).getNextStartedService();
        assertNotNull(service);
        assertEquals(jp.peldavio.system.NotificationService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void gpsStartSendsThePositionThenShowsTheEndPage() {
        UI1MainActivity a = boot(main());
        // Permission is granted and the secure mock_location setting is set to 0 before the link
        // is tapped.
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.provider.Settings.Secure.putInt(a.getContentResolver(), "mock_location", 0);
        assertTrue(tap(a, "http://game-server.example/member/gps_start.php?" + SESSION));

        // This fix, with 35.5 and 139.5 and the current time, is reported by the LocationManager
        // shadow. The screen sends both numbers to gps_sp.php and then loads gps_end.php, within
        // 5000 ms.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(Host.runUntil(() -> shadowWeb(a, "webViewMain").getLastLoadedUrl().contains("/member/gps_end.php"), 5000));
        assertEquals("http://game-server.example/member/gps_end.php?" + SESSION, shadowWeb(a, "webViewMain").getLastLoadedUrl());
        // The position request goes to app.example, not to the portal host. The coordinates follow
        // the session in this order.
        assertTrue(Host.server.requests.contains("app.example/member/gps_sp.php?PHPSESSID=standin-session&latitude=35.5&longitude=139.5"));
    }

    @Test
    public void withoutLocationPermissionItAsksAndExplainsARefusal() {
        UI1MainActivity a = boot(main());
        // Without the grant, the tap asks for ACCESS_FINE_LOCATION instead of reading a location.
        assertTrue(tap(a, "http://game-server.example/member/gps_start.php?" + SESSION));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The denial is answered with the request's own code. A different code would not reach the
        // screen's handling for this request.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(a.getString("permission_message_gps"), ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theSlideInMenuStatusCategoriesAndSharePanelOpenAndClose() {
        UI1MainActivity a = boot(main());
        // The handlers ignore their View argument here, so null is passed.
        a.onClickShowWebViewMenu(null);
        assertEquals(View.VISIBLE, web(a, "webViewMenu").getVisibility());
        a.onClickWebViewStatus(null); // the status page replaces the menu
        assertEquals(View.GONE, web(a, "webViewMenu").getVisibility());
        assertEquals(View.VISIBLE, web(a, "webViewStatus").getVisibility());
        assertEquals("http://game-server.example/member/st.php?" + SESSION, shadowWeb(a, "webViewStatus").getLastLoadedUrl());
        // Opening the bottom categories hides the status page, so only one of these panels is
        // visible at a time.
        a.onClickShowCategoryBottom(null);
        assertEquals(View.GONE, web(a, "webViewStatus").getVisibility());
        assertEquals(View.VISIBLE, a.getView("linearLayoutCategoryBottom").getVisibility());

        // a link out of the slide-in menu closes it and opens in the portal
        a.onClickShowWebViewMenu(null);
        // The tap returns true even though the page stays in the portal: the screen closes the
        // menu and loads the link into the main WebView itself.
        assertTrue(tap(a, "http://game-server.example/member/status.php?" + SESSION));
        assertEquals(View.GONE, web(a, "webViewMenu").getVisibility());
        assertEquals("http://game-server.example/member/status.php?" + SESSION, shadowWeb(a, "webViewMain").getLastLoadedUrl());

        // share=yes: the share panel; LINE is not installed here
        assertTrue(tap(a, "http://game-server.example/member/index.php?share=yes&" + SESSION));
        // Sharing to LINE is refused with the share_error_line text, because LINE is not
        // installed.
        a.onClickShare(a.getView("imageViewShareLine"));
        assertEquals(a.getString("share_error_line"), ((android.widget.TextView) a.getView("textViewShareError")).getText().toString());
        // After hiddenShareView the panel can no longer be found by name, so it is removed rather
        // than hidden.
        a.hiddenShareView(null);
        assertTrue(a.getView("relativeLayoutShare") == null);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theHeadersReloadShowsAndATapThereReloadsThePortal() {
        // The fixed size and density qualifiers give the header a real layout for the touch. 500
        // ms pass first so the reload button can show, and one touch must cause exactly one
        // reload.
        UI1MainActivity a = boot(main());
        Host.run(500);
        Host.touch(a, a.getView("imageViewReload"));
        assertEquals(1, shadowWeb(a, "webViewMain").getReloadInvocations());
    }
}
