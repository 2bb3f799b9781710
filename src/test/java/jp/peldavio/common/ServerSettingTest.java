/*
 * Checks that an https call made with Util.sendRequest is answered and recorded by Host.server.
 */
package jp.peldavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.peldavio.testing.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {
    @Test
    public void httpsCallsReachTheStandInThroughTheSetting() {
        Host.server();
        String reply = Util.sendRequest("https://game-host.example/api/get_time.php?x=1");
        // The reply must be exactly ten digits, and the request must be recorded without its
        // scheme.
        assertTrue(reply, reply.trim().matches("\\d{10}"));
        assertEquals("game-host.example/api/get_time.php?x=1", Host.server.requests.get(Host.server.requests.size() - 1));
    }
}
