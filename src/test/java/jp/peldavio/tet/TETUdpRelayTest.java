package jp.peldavio.tet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.peldavio.common.ExApplication;
import jp.peldavio.crashboss.BattleActivity;
import jp.peldavio.crashboss.CrashBossBattleTest;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TETUdp: two players in one (crash) boss battle whose direct packets do not get through: after 4 s the engine
 * sends through the relay server, and the other player (played by this test) answers through it.
 */
@RunWith(RobolectricTestRunner.class)
public class TETUdpRelayTest {

    private BattleActivity a;
    private TETActivityBase b;
    private DatagramSocket peer;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile boolean listening = true;

    @After
    public void release() {
        listening = false;
        if (a != null) {
            a.appEnd();
            Host.run(400);
        }
        if (b != null) {
            b.appEnd();
            Host.run(400);
        }
        if (peer != null) peer.close();
    }

    private void relay(String payload) throws Exception {
        // The relay server is the stand-in's port + 1; the packet names the player it goes to.
        int appPort = ExApplication.getSocket().getLocalPort();
        byte[] b = ("127.0.0.1_" + appPort + "_" + payload).getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(b, b.length, InetAddress.getByName(Host.server.host), Host.server.port + 1));
    }

    @Test
    public void statusGoesThroughTheRelayServerBothWays() throws Exception {
        Host.server();
        peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        peer.setSoTimeout(200);
        Thread listener = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (listening) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    peer.receive(p);
                    received.add(p.getAddress().getHostAddress() + "|" + new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
                } catch (SocketTimeoutException e) {
                    // poll again
                } catch (Exception e) {
                    return;
                }
            }
        });
        listener.start();

        Intent intent = CrashBossBattleTest.bossIntent(1005, 50500, 1, 4000, new int[] {4000, 1000, 1000});
        intent.putExtra("userId", new int[] {1005, 2005, 0, 0});
        intent.putExtra("port", new int[] {50500, peer.getLocalPort(), 0, 0});
        intent.putExtra("localIp", new String[] {"127.0.0.1", "127.0.0.1", "0", "0"});
        intent.putExtra("globalIp", new String[] {"127.0.0.1", "127.0.0.1", "0", "0"});
        a = Host.start(intent);
        TETDataUnit other = null;
        for (TETDataUnit u : a.tetUnitData) {
            if (u.userId == 2005) other = u;
        }
        TETDataUnit them = other;

        // This device's status reaches the peer, first directly and, from 4 s, through the relay
        // with the sender's port appended.
        int appPort = ExApplication.getSocket().getLocalPort();
        String myIdx = String.valueOf(a.tetMy.idx);
        assertTrue("direct", Host.runUntil(() -> has("127.0.0.1|1TaG" + myIdx + "TaG"), 4000));
        assertTrue("relayed", Host.runUntil(() -> has(Host.server.host + "|1TaG" + myIdx + "TaG") && has("TaG" + appPort + "_"), 6000));
        assertTrue(them.isRelayServer);

        // The peer answers through the relay: its status and the acknowledgement of ours.
        String status = them.idx + ",ピア,1_1,item0_1w,300,60,40,50,300,60,40,50,0,0,0,0,0,0,";
        relay("1TaG" + them.idx + "TaG" + status + "TaG");
        relay("101TaG" + them.idx + "TaG1TaG");
        assertTrue("status in", Host.runUntil(() -> "ピア".equals(them.name) && them.isStatusSendOk, 3000));
        // The relay told this device the peer's own port, for the change to direct sending.
        assertEquals(peer.getLocalPort(), them.portReceive);
    }

    @Test
    public void usingOneOfTwoCopiesOfAnItemKeepsTheOtherButton() throws Exception {
        Host.server();
        a = Host.start(CrashBossBattleTest.bossIntent(1006, 50600, 1, 4000, new int[] {4000, 1000, 1000}));
        assertTrue("battle scene", Host.runUntil(() -> a.battle != null && a.battle.isBattleStart(), 60000));
        // A deck with item 1 twice: one use spends one copy, and the other button stays.
        a.tetMy.itemNumList.add(1);
        a.viewItemBox.setDeckInfo("item0_1w-item0_1w");
        int items = a.tetMy.itemNumList.size();
        a.viewItemBox.useItem(1, true);
        assertTrue("item used", Host.runUntil(() -> a.tetMy.itemNumList.size() == items - 1, 5000));
        int left = 0;
        for (TETViewItemButton btn : a.viewItemBox.itemBtnList) {
            if (btn.itemNum == 1) left++;
        }
        assertEquals(1, left);
    }

    @Test
    public void cancelledTouchReleasesTheStickOfTheSecondFinger() throws Exception {
        Host.server();
        Intent intent = CrashBossBattleTest.bossIntent(1007, 50700, 1, 600, new int[] {600, 100, 100});
        intent.setClass(RuntimeEnvironment.getApplication(), jp.peldavio.actionboss.BattleActivity.class);
        b = Host.start(intent);
        TETViewGamePadAction pad = (TETViewGamePadAction) b.viewGamePad;
        // One finger on the jump button, a second one pushes the stick to the right; then the
        // system cancels the touch.
        pad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 850, 2000));
        pad.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 850, 2000, 300, 2000));
        pad.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 850, 2000, 420, 2000));
        assertTrue("stick pushed", pad.isMoveBtn);
        pad.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 850, 2000, 420, 2000));
        assertFalse("stick released", pad.isMoveBtn);
    }

    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private boolean has(String part) {
        for (String r : received) {
            if (r.contains(part)) return true;
        }
        return false;
    }
}
