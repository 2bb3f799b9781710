/*
 * Runs the chat screen against a second UDP peer that the test plays itself. startPeer's thread
 * stores every datagram in received and answers each numbered one with a TAG_RE acknowledgement.
 * send pushes the peer's own packets to the app. The app's socket is bound through ExApplication
 * before the activity starts, and the connection is awaited through view.scene. The message log is
 * read by reflection from UserMsg. tearDown stops the peer thread, destroys the surface and kills
 * the app's UDP.
 */
package jp.peldavio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import com.example.slot_prot.DrawnSurfaceView;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Chat (game 100): the app's side started as ContentsViewer starts it after matching, with the
 * socket ContentsViewer binds; the test plays the other peer on its own UDP socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnSurfaceView.class)
public class ChatTest {
    private DatagramSocket peer;
    /**
     * volatile so that the peer thread sees the false that tearDown writes from the test thread.
     */
    private volatile boolean running = true;
    /**
     * The peer thread adds to this list while the test thread streams over it, hence a
     * copy-on-write list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private MainView view;

    @Before
    public void setUp() throws Exception {
        Host.server();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // The 200 ms receive timeout lets the peer loop recheck running instead of blocking in
        // receive forever.
        peer.setSoTimeout(200);
    }

    @After
    public void tearDown() {
        running = false;
        peer.close();
        if (view != null) {
            // Every callback registered on the fake holder is told the surface was destroyed, as a
            // real teardown would, before the app's UDP is killed.
            for (SurfaceHolder.Callback cb : org.robolectric.Shadows.shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceDestroyed(view.getHolder());
            }
            view.libUDP.killUDP();
        }
    }

    private void send(String text, int port) {
        try {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            // Sends to the loopback address at the given port. Any failure is rethrown as
            // IllegalStateException, so callers need no checked-exception handling.
            peer.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The other peer: acknowledges every numbered packet ("TAG_RE<idx>,0,") and keeps what it got (direct, or
     *  "<port>_<payload>" when the app has gone over the relay). */
    private void startPeer(int appPort) {
        new Thread(() -> {
            // A single 2048-byte buffer is reused, and a longer datagram is truncated to it by
            // DatagramSocket.receive.
            byte[] buf = new byte[2048];
            while (running) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    peer.receive(p);
                    // Only p.getLength() bytes are decoded, because the reused buffer still holds
                    // older bytes past that point.
                    String data = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    received.add(data);
                    if (data.contains("IDX")) {
                        // For "SYNC_SEND,IDX1," the text after IDX is "1,", which is cut at the
                        // comma to "1", so the reply is "TAG_RE1,0,".
                        send("TAG_RE" + data.split("IDX")[1].split(",")[0] + ",0,", appPort);
                    }
                } catch (SocketTimeoutException e) {
                    // keep listening
                } catch (Exception e) {
                    // Any other error ends the thread, including the one raised when tearDown
                    // closes the socket.
                    return;
                }
            }
        }).start();
    }

    /**
     * A depth-first search that returns the first view of the given type, the root included, or
     * null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static List<DataMsg> log(MainView v) throws Exception {
        // mMsgInfoList is private, so it is read by reflection and cast unchecked to a list of
        // DataMsg.
        Field f = UserMsg.class.getDeclaredField("mMsgInfoList");
        f.setAccessible(true);
        return (List<DataMsg>) f.get(v.userMsg);
    }

    @Test
    public void talksWithThePeerAndSharesAPicture() throws Exception {
        // ContentsViewer.getSocket binds the app's UDP socket before matching
        ExApplication.setSocket(0);
        // The port is read back from the socket that was actually bound, then handed to both the
        // peer thread and the launch extras.
        int appPort = ExApplication.getSocket().getLocalPort();
        startPeer(appPort);
        // the extras ContentsViewer.showDialogMatchingStart gives game 100 (this side has the lower id: host)
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        i.putExtra("lang", "ja");
        i.putExtra("configLang", 0);
        // Each array lists this side first and the peer second: userId 11 and 22, with the app's
        // port followed by the peer's port.
        i.putExtra("userId", new int[] {11, 22});
        i.putExtra("port", new int[] {appPort, peer.getLocalPort()});
        i.putExtra("localIp", new String[] {"127.0.0.1", "127.0.0.1"});
        i.putExtra("globalIp", new String[] {"127.0.0.1", "127.0.0.1"});
        MainActivity a = Host.start(i);
        view = find(a.getWindow().getDecorView(), MainView.class);
        Host.surface(view, 800, 1300);

        // the app's sync is acknowledged: connected
        assertTrue(Host.runUntil(() -> view.scene == 2, 10000));
        // The first datagram the peer received must be the app's sync, numbered 1.
        assertTrue(received.get(0).contains("SYNC_SEND,IDX1,"));

        // the peer says hello; the app shows it once and acknowledges it
        send("MSG_SEND" + "こんにちは,IDX1,", appPort);
        send("MSG_SEND" + "こんにちは,IDX1,", appPort);
        assertTrue(Host.runUntil(() -> {
            try {
                // A reflection failure is treated as "not yet", so runUntil keeps polling instead
                // of aborting.
                return log(view).stream().anyMatch(m -> m.userKind == 1 && m.msg.contains("こんにちは"));
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertEquals(1, log(view).stream().filter(m -> m.userKind == 1).count());

        // the app answers through its text field and send button
        find(a.getWindow().getDecorView(), EditText.class).setText("やあ");
        find(a.getWindow().getDecorView(), Button.class).performClick();
        // The contents of received serve as the failure message, showing what the peer did get.
        assertTrue(received.toString(), Host.runUntil(() -> received.stream().anyMatch(r -> r.contains("MSG_SEND" + "やあ,IDX")), 5000));

        // a picture is uploaded and its address sent to the peer
        view.sendImg(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // An uploaded picture is expected to reach the peer as an IMG_SEND whose address starts
        // with the upload path; the wait is up to 10000 ms.
        assertTrue(Host.runUntil(() -> received.stream().anyMatch(r -> r.contains("IMG_SENDhttp://images.example/image/up")), 10000));

        // the peer's picture is fetched and shown
        send("IMG_SENDhttp://images.example/image/peer.jpg,IDX2,", appPort);
        assertTrue(Host.runUntil(() -> {
            try {
                // A userKind 1 entry with msgKind 1 is taken as the peer's picture having been
                // added to the log.
                return log(view).stream().anyMatch(m -> m.userKind == 1 && m.msgKind == 1);
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }
}
