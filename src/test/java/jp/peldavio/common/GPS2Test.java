/*
 * Tests GPS2's location flow from a minimal Activity that implements ExInterface and records each
 * id passed to executeAsync. In the first test, Start.host and Start.gps supply the device and its
 * location. It expects exactly one gps_sp.php request carrying the session and the coordinates,
 * the waiting dialog closed, and id 14 heard. In the second test, the secure mock_location setting
 * is set and a mock Location is delivered. It expects the dialog messages, no request, and no 14.
 * gpsRequests counts matching requests.
 */
package jp.peldavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import jp.peldavio.nora.R;
import jp.peldavio.nora.start.Start;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The location job as the main screens start it on gps_start.php: new GPS2(this).startGps(sessionId)
 * from a screen that is an ExInterface; the position goes to gps_sp.php and the screen hears 14.
 */
@RunWith(RobolectricTestRunner.class)
public class GPS2Test {

    /** A main screen's part that GPS2 talks to. */
    public static class Screen extends Activity implements ExInterface {
        /**
         * Ids in the order executeAsync received them.
         */
        final List<Integer> heard = new ArrayList<>();

        @Override
        public Activity getActivity() {
            return this;
        }

        @Override
        public Context getContext() {
            return getApplicationContext();
        }

        @Override
        public void executeAsync(int id, Object obj) {
            heard.add(id);
        }
    }

    private Screen screen;

    @Before
    public void setUp() {
        Host.server();
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        // ACCESS_FINE_LOCATION is granted on the application before any test starts GPS2.
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void deviceMockSetting(int value) {
        // Writes the secure "mock_location" setting; the test uses 1 for mock locations allowed
        // and 0 for not allowed.
        Settings.Secure.putInt(screen.getContentResolver(), "mock_location", value);
    }

    private static Location fix(boolean mock) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(35.6812);
        l.setLongitude(139.7671);
        l.setTime(System.currentTimeMillis());
        // setMock marks the Location as coming from a mock provider; mockLocationsAreRefused
        // passes true.
        l.setMock(mock);
        return l;
    }

    private void deliver(Location l) {
        LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager hands the Location to its registered listeners.
        shadowOf(lm).simulateLocation(l);
    }

    private int gpsRequests() {
        int n = 0;
        // The loop runs over a copy of requests, so requests added meanwhile cannot disturb it.
        for (String r : new ArrayList<>(Host.server.requests)) {
            if (r.startsWith("app.example/member/gps_sp.php")) {
                n++;
            }
        }
        return n;
    }

    private String lastDialogMessage() {
        // Fails if there is no latest dialog; the cast expects that dialog to be an AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aPositionIsSentWithTheSessionAndTheScreenIsTold() {
        // The device's settings and its GPS, as the host gives them.
        Start.host();
        // The count is taken before starting, so requests made by earlier work do not affect the
        // expected one-request increase.
        int before = gpsRequests();
        new GPS2(screen).startGps("sess-1");
        // Straight after startGps, the latest dialog is expected to be the waiting ProgressDialog.
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());

        assertTrue(Host.runUntil(() -> {
            // Start.gps is called again on every poll until the screen has heard 14, or until 5000
            // ms pass.
            Start.gps();
            return screen.heard.contains(14);
        }, 5000));
        assertFalse(waiting.isShowing());
        assertEquals(before + 1, gpsRequests());
        String sent = Host.server.requests.get(Host.server.requests.size() - 1);
        // The last recorded request must be exactly this URL, with the session id and both
        // coordinates as set up by the host.
        assertEquals("app.example/member/gps_sp.php?PHPSESSID=sess-1&latitude=35.6812&longitude=139.7671", sent);
    }

    @Test
    public void mockLocationsAreRefused() {
        int before = gpsRequests();

        // mock locations allowed on the device: no request for a position at all
        deviceMockSetting(1);
        new GPS2(screen).startGps("sess-1");
        // With mock_location at 1, the dialog shows gps_message1.
        assertEquals(screen.getString(R.string.gps_message1), lastDialogMessage());

        // a position from a mock provider is not sent
        deviceMockSetting(0);
        new GPS2(screen).startGps("sess-1");
        deliver(fix(true));
        // The mock Location is given 300 ms to be handled before the dialog and the request count
        // are checked.
        Host.run(300);
        assertEquals(screen.getString(R.string.gps_message4), lastDialogMessage());
        // Neither attempt may have added a gps_sp.php request.
        assertEquals(before, gpsRequests());
        assertFalse(screen.heard.contains(14));
    }
}
