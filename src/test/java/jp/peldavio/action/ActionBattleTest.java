/*
 * Plays the 1-vs-1 action battle end to end under Robolectric and checks what it sends and shows.
 * battleIntent binds the UDP socket and builds the launch extras, and start brings the activity
 * up. play then pumps the main looper, drawing each frame onto one shared bitmap, until a
 * condition holds. Host.server records every HTTP request, so tests read status, image and result
 * calls back through requests, and decode the result with resultField. Peer answers the opponent's
 * side of the UDP protocol from its own socket, and tearDown calls exitGame so each battle's loop
 * and receiver stop before the next test.
 */
package jp.peldavio.action;

import static jp.peldavio.testing.Host.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The 1-vs-1 action battle (game 9) as ContentsViewer starts it after matching. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ActionBattleTest {
    /**
     * Kept in a field so tearDown can reach it; it stays null if a test fails before start
     * returns.
     */
    private BattleActivity activity;
    /**
     * Created on the first play call at the view's size and reused for every later frame of the
     * same test.
     */
    private Bitmap screen;

    @Before
    public void setUp() {
        // The recording server runs before any activity starts, so the battle's first status and
        // image requests are already caught.
        Host.server();
        // Gives Robolectric's MediaPlayer shadow info, a 600000 ms duration, for any data source
        // the battle loads.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** Leaves the battle as onPause does (exitGame), so its loop and UDP receiver stop. */
    @After
    public void tearDown() {
        // Skips an activity that already finished, such as after the end button in the CPU test,
        // so exitGame is not run a second time.
        if (activity != null && !activity.isFinishing()) {
            activity.exitGame();
        }
    }

    /**
     * The Intent and extras ContentsViewer.setArgsMatching builds for matchingGame 9 (type 1), with the
     * UDP socket it binds through ExApplication.setSocket. An enemy id of 0 is the CPU.
     */
    static Intent battleIntent(int myId, int enemyId, int myPort, int enemyPort, int winPointEnable, int useKey) throws IOException {
        // The socket is bound before the Intent is built, so it is in place when the activity is
        // created.
        ExApplication.setSocket(myPort);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BattleActivity.class);
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        // Index 0 is this player and index 1 the opponent; the last two seats are unused in a
        // 1-vs-1 battle and stay 0 or null.
        intent.putExtra("userId", new int[] {myId, enemyId, 0, 0});
        intent.putExtra("port", new int[] {myPort, enemyPort, 0, 0});
        intent.putExtra("localIp", new String[] {"127.0.0.1", "127.0.0.1", null, null});
        // A CPU opponent (enemyId 0) gets an empty global address, while a player opponent gets
        // the loopback address.
        intent.putExtra("globalIp", new String[] {"127.0.0.1", enemyId == 0 ? "" : "127.0.0.1", null, null});
        intent.putExtra("bgImg", "");
        intent.putExtra("gameSetting", 0);
        intent.putExtra("gameSetting2", 0);
        intent.putExtra("winPoint", 0);
        // winPointEnable and useKey come from each test; only the draw test passes useKey 1.
        intent.putExtra("winPointEnable", winPointEnable);
        intent.putExtra("itemPointW", 1);
        intent.putExtra("itemPointS", 2);
        intent.putExtra("useKey", useKey);
        return intent;
    }

    /** Starts the battle as Android does: created, shown, its window focused. */
    static BattleActivity start(Intent intent) {
        BattleActivity a = Host.start(intent);
        // A short run of the looper after launch lets startup work posted by the activity finish
        // before a test reads the view.
        Host.run(20);
        return a;
    }

    private BattleView view() {
        // The battle view must be the first child of the content frame, or this cast fails.
        return (BattleView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper and shows the battle view's frames, as the display does, until cond holds. */
    private boolean play(java.util.function.BooleanSupplier cond, long millis) {
        BattleView view = view();
        if (screen == null) {
            // Math.max keeps createBitmap from being given a zero width or height when the view
            // has not been laid out yet.
            screen = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(screen);
        return Host.runUntil(() -> {
            // A view with releaseFlag set is no longer drawn, yet the condition is still checked
            // on every round.
            if (!view.releaseFlag) {
                view.draw(canvas);
            }
            return cond.getAsBoolean();
        }, millis);
    }

    /** A tap on the battle view at a point of its 800x1350 game area. */
    private void tap(float gx, float gy) {
        BattleView view = view();
        // Scales game coordinates to view pixels: on a 400x675 view, tap(400, 632) lands at (200,
        // 316).
        float x = gx * view.getWidth() / 800f;
        float y = gy * view.getHeight() / 1350f;
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, and the up event is stamped 50 ms later, so the pair
        // arrives as one short tap.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    /** Decodes field NN of the XOR-hex result parameter that vs_result.php receives. */
    static int resultField(String request, String field) {
        // Takes everything after the first "param="; if it is absent, indexOf gives -1 and the
        // substring starts at index 5.
        String param = request.substring(request.indexOf("param=") + 6);
        // Fields are separated by underscores, and each one starts with a two-character number and
        // a colon, which is why the hex text begins at index 3.
        for (String part : param.split("_")) {
            if (part.startsWith(field + ":")) {
                // Parsed as a long so eight-digit hex above 0x7fffffff does not overflow, then
                // cast to int and XORed with the fixed mask; for example the text "36614a4f"
                // decodes to 1.
                return (int) Long.parseLong(part.substring(3), 16) ^ 0x36614a4e;
            }
        }
        // A missing field fails the test with the whole request in the message.
        throw new AssertionError("no field " + field + " in " + request);
    }

    /**
     * Returns a copy of every recorded request containing part, in recorded order.
     */
    private List<String> requests(String part) {
        List<String> found = new ArrayList<>();
        // Reads under the list's own lock, so a request added meanwhile cannot break the
        // iteration.
        synchronized (Host.server.requests) {
            for (String r : Host.server.requests) {
                if (r.contains(part)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    @Test
    public void cpuBattleIsPlayedToItsResultAndTheEndButtonLeaves() throws Exception {
        // Earlier uploads are counted first, so the check below can demand exactly one new one.
        int before = requests("vs_result.php").size();
        // User 7001 against enemy 0, the CPU, with win points enabled and no key.
        activity = start(battleIntent(7001, 0, freePort(), 0, 1, 0));
        BattleView view = view();
        assertTrue(view.cpuBattle);
        assertTrue(view.hostFlag);

        // Scene 6 is the state this test reads as the battle having started; scene 7 below is the
        // result.
        assertTrue("battle starts", play(() -> view.scene == 6, 60000));
        assertEquals("CPU", view.unitData[1].name);
        assertTrue(requests("status.example/api/status_get.php?id=7001&game=9&json=on&own=yes").size() > 0);
        assertTrue(requests("game-server.example/api/img/bg").size() > 0);

        // The fight runs until time is up (90 s on the clock; cut short here).
        assertTrue("the fight runs", play(() -> view.battle.rimitTime < 90, 15000));
        // Leaving one unit on the clock brings time-up well within the 30 s wait below.
        view.battle.rimitTime = 1;
        assertTrue("result", play(() -> view.scene == 7 && view.resultOK, 30000));
        assertTrue(view.result >= 1 && view.result <= 3);

        List<String> sent = requests("game-server.example/api/vs_result.php?param=");
        assertEquals(before + 1, sent.size());
        String req = sent.get(sent.size() - 1);
        // Field 02 is the user id times 100 plus 1: 7001 gives 700101.
        assertEquals(7001 * 100 + 1, resultField(req, "02"));
        assertEquals(7001, resultField(req, "03"));
        assertEquals(view.result, resultField(req, "04"));
        // Field 05 is 1 and field 06 (the opponent id) is 0 in this CPU battle; the player battle
        // expects 0 and 7006.
        assertEquals(1, resultField(req, "05"));
        assertEquals(0, resultField(req, "06"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog holds the window's focus while it shows, and gives it back when it closes.
        assertTrue(play(() -> { Host.dialogFocus(activity); return !activity.hasWindowFocus(); }, 1000));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(play(() -> { Host.dialogFocus(activity); return activity.hasWindowFocus(); }, 1000));

        // The end button leaves the battle.
        assertFalse(activity.isFinishing());
        // (400, 632) in game coordinates is the end button; the tap finishes the activity and
        // releases the view at once, with no looper run between.
        tap(400, 632);
        assertTrue(activity.isFinishing());
        assertTrue(view.releaseFlag);
    }

    @Test
    public void itemIsCheckedWithTheItemServerThenUsedAndCounted() throws Exception {
        activity = start(battleIntent(7003, 0, freePort(), 0, 1, 0));
        BattleView view = view();
        // Also waits for the ready countdown to end and the message box to close, so the taps
        // below reach the item buttons.
        assertTrue("battle starts", play(() -> view.scene == 6 && view.readyCount <= 0 && view.msgBox.state == GameMsgBox.STATE_CLOSE, 60000));
        // The item point starts at 0, and one item used must raise it to exactly 1.
        assertEquals(0, view.itemBox.itemPoint);

        // The item button opens the box; the third slot holds item12_1w (action gauge, weak).
        tap(355, 1295);
        assertTrue("box opens", play(() -> view.itemBox.state == GameItemBox.STATE_OPEN, 15000));
        // With the box open, (390, 1290) is the third slot.
        tap(390, 1290);
        // The item server (item check port) answers ":ok,:" and the item takes effect.
        assertTrue("item used", play(() -> view.itemBox.itemPoint == 1 && view.itemBox.useItemFlag == -1, 15000));
    }

    @Test
    public void skillBoostPressedRightAfterAnAttackIsKeptForTheNextAttack() throws Exception {
        activity = start(battleIntent(7010, 0, freePort(), 0, 1, 0));
        BattleView view = view();
        assertTrue("battle starts", play(() -> view.scene == 6 && view.readyCount <= 0, 60000));
        // Stopping the loop lets the single upDate below run under the test's control, with no
        // frames in between.
        view.endLoop();
        DataUnit me = view.unitData[0];
        // The boost spends all skill on the frame right after a normal attack.
        me.atkDelay = me.maxAtkDelay;
        me.sklVal = 0;
        me.sklUseFlag = 1;
        view.controller.upDate();
        assertEquals(1, me.sklUseFlag);
    }

    @Test
    public void autoBattleStrategyWindowChoosesHowTheAiPlaysThePlayer() throws Exception {
        activity = start(battleIntent(7007, 0, freePort(), 0, 1, 0));
        BattleView view = view();
        assertTrue("battle starts", play(() -> view.scene == 6 && view.readyCount <= 0 && view.msgBox.state == GameMsgBox.STATE_CLOSE, 60000));
        // The window's children are strategies 1 to 4 (indices 0 to 3), then the close button at
        // index 4.
        ViewGroup window = (ViewGroup) activity.viewStrategy;
        // Auto type 4 with the window hidden is the state before the auto button is pressed.
        assertEquals(4, view.autoType);
        assertEquals(View.INVISIBLE, window.getVisibility());

        // The auto button turns auto battle on and shows the strategy window.
        tap(245, 1295);
        assertEquals(View.VISIBLE, window.getVisibility());
        // Its buttons are strategies 1 to 4, then close; strategy 3 cannot be chosen.
        window.getChildAt(2).performClick();
        assertEquals(4, view.autoType);
        window.getChildAt(0).performClick();
        assertEquals(1, view.autoType);
        // The chosen strategy's button is drawn at full alpha and another at 0.5.
        assertEquals(1.0f, window.getChildAt(0).getAlpha(), 0.001f);
        assertEquals(0.5f, window.getChildAt(3).getAlpha(), 0.001f);

        // With no touch, the AI moves the player.
        float x = view.unitData[0].pos.x;
        float y = view.unitData[0].pos.y;
        assertTrue("player moves", play(() -> view.unitData[0].pos.x != x || view.unitData[0].pos.y != y, 15000));

        window.getChildAt(4).performClick();
        assertEquals(View.INVISIBLE, window.getVisibility());
    }

    @Test
    public void drawAgainstTheCpuWithAKeyGivesTwoWinPoints() throws Exception {
        // useKey 1 is what turns this draw into two win points.
        activity = start(battleIntent(7004, 0, freePort(), 0, 1, 1));
        BattleView view = view();
        assertTrue("battle starts", play(() -> view.scene == 6, 60000));
        // endBattle(3) ends the fight at once with result 3, the value field 04 must then carry.
        view.battle.endBattle(3);
        assertTrue("result", play(() -> view.scene == 7 && view.resultOK, 30000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String msg = org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
        // Both win-point lines of the dialog message must show 2.
        assertTrue(msg, msg.contains("標準勝点 : 2"));
        assertTrue(msg, msg.contains("合計勝点 : 2"));
        List<String> sent = requests("vs_result.php?param=");
        String req = sent.get(sent.size() - 1);
        assertEquals(7004, resultField(req, "03"));
        assertEquals(3, resultField(req, "04"));
        assertEquals(1, resultField(req, "05"));
    }

    /** The opponent's side of the UDP protocol, answering from its own socket. */
    static class Peer extends Thread {
        final DatagramSocket socket;
        /**
         * Copy-on-write, so tests can stream over it while the thread appends.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * Once set, it is sent after every packet received and after every 50 ms with none, so the
         * host keeps getting this state.
         */
        volatile String info;
        /**
         * Learned from each direct packet's sender, or set in advance when relayOnly, since
         * relayed packets come from the server instead.
         */
        volatile InetSocketAddress to;
        /** Takes only what the relay forwards (as if direct packets were blocked) and answers the host at to. */
        boolean relayOnly;

        Peer(int port) throws IOException {
            socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
            // The 50 ms timeout makes receive return regularly, so info can be resent; as a
            // daemon, the thread never keeps the JVM running.
            socket.setSoTimeout(50);
            setDaemon(true);
        }

        void send(String data) throws IOException {
            // Encodes the text as UTF-8 and sends it as one datagram to the current value of to.
            byte[] b = data.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(b, b.length, to));
        }

        @Override
        public void run() {
            // One 2048-byte buffer is reused for every packet; a longer datagram is cut to that
            // length.
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                    } catch (java.net.SocketTimeoutException idle) {
                        // Nothing is sent while idle until both an address and info are known.
                        if (to != null && info != null) {
                            send(info);
                        }
                        continue;
                    }
                    String data = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    // In relay mode, any packet not from the server's address is dropped, as if
                    // direct traffic were blocked.
                    if (relayOnly && !p.getAddress().equals(InetAddress.getByName(Host.server.host))) {
                        continue;
                    }
                    received.add(data);
                    if (!relayOnly) {
                        // Direct mode answers whoever sent last, so a change of the host's port is
                        // followed.
                        to = new InetSocketAddress(p.getAddress(), p.getPort());
                    }
                    if (info != null) {
                        send(info);
                    }
                    // Takes the number after IDX up to the next comma: "SYC_SEND,IDX1,..." gives
                    // "1", answered as "SYC_RE1,0,".
                    String idx = data.contains("IDX") ? data.split("IDX")[1].split(",")[0] : null;
                    // A packet that carries both markers is answered only as a sync.
                    if (data.contains("SYC_SEND")) {
                        send("SYC_RE" + idx + ",0,");
                    } else if (data.contains("GAME_SEND")) {
                        send("GAME_RE" + idx + ",");
                    }
                } catch (IOException e) {
                    // Any I/O failure, including the socket closed by the test, ends the thread.
                    return;
                }
            }
        }
    }

    @Test
    public void playerBattleSyncsWithThePeerAndJudgesTimeUpByHpShare() throws Exception {
        int peerPort = freePort();
        // The peer is started before the activity, so the host's first packets are already
        // received.
        Peer peer = new Peer(peerPort);
        peer.start();
        try {
            // 7005 against 7006, with the peer's port as the enemy port.
            activity = start(battleIntent(7005, 7006, freePort(), peerPort, 1, 0));
            BattleView view = view();
            assertFalse(view.cpuBattle);
            assertTrue("the smaller id hosts", view.hostFlag);
            assertTrue("battle starts", play(() -> view.scene == 6, 60000));
            assertTrue(requests("status.example/api/status_get.php?id=7006&game=9&json=on").size() > 0);

            // The sync and the stage data were resent until the peer answered them.
            String game = null;
            for (String r : peer.received) {
                if (r.startsWith("GAME_SEND")) {
                    game = r;
                }
            }
            assertNotNull(game);
            // The stage data after "MAP" must split into exactly 60 comma-separated values.
            assertEquals(60, game.split("MAP")[1].split(",").length);
            assertTrue(peer.received.stream().anyMatch(r -> r.startsWith("SYC_SEND,IDX")));

            // A chat phrase from the peer is taken once and acknowledged with its number.
            peer.send("TAG_TALK0,1,IDX7,");
            assertTrue("chat acknowledged", play(() -> peer.received.contains("TAG_RE7,"), 15000));

            // The peer reports half its hp; at time up the host wins on the hp share.
            peer.info = "INFO400.0,300.0,1,250,0.0,0.0,0,-1,-1,-1,0,";
            assertTrue("peer info", play(() -> view.unitData[1].hp == 250, 15000));
            assertTrue("host sends its state with the clock",
                    play(() -> peer.received.stream().anyMatch(r -> r.startsWith("INFO") && r.split(",").length == 12), 15000));
            view.battle.rimitTime = 1;
            assertTrue("result", play(() -> view.scene == 7 && view.resultOK, 30000));
            // With the peer at 250 hp at time-up, the host wins: result 1.
            assertEquals(1, view.result);
            List<String> sent = requests("vs_result.php?param=");
            String req = sent.get(sent.size() - 1);
            assertEquals(1, resultField(req, "04"));
            // In a player battle, field 05 is 0 and field 06 holds the opponent id, 7006.
            assertEquals(0, resultField(req, "05"));
            assertEquals(7006, resultField(req, "06"));
        } finally {
            // Closing the socket ends the peer's loop even when an assertion fails.
            peer.socket.close();
        }
    }

    @Test
    public void syncGoesThroughTheRelayWhenThePeerCannotBeReachedDirectly() throws Exception {
        int peerPort = freePort();
        int myPort = freePort();
        Peer peer = new Peer(peerPort);
        // In relay mode the peer never learns the host's address, so to is set to the host's port
        // in advance.
        peer.relayOnly = true;
        peer.to = new InetSocketAddress("127.0.0.1", myPort);
        peer.start();
        try {
            activity = start(battleIntent(7008, 7009, myPort, peerPort, 1, 0));
            BattleView view = view();
            assertTrue("battle starts", play(() -> view.scene == 6, 60000));
            // The relay forwards "<payload><sender port>_<sender ip>".
            String sender = myPort + "_127.0.0.1";
            assertTrue(peer.received.toString(), peer.received.contains("SYC_SEND,IDX1," + sender));
            assertTrue(peer.received.stream().anyMatch(r -> r.startsWith("GAME_SEND") && r.endsWith(sender)));
        } finally {
            peer.socket.close();
        }
    }

    /** A player who chose English (configLang 1) gets the battle's own texts in English. */
    @Test
    public void englishConfigGivesTheEnglishTexts() throws Exception {
        Intent intent = battleIntent(7011, 0, freePort(), 0, 1, 0);
        // configLang is overridden after battleIntent, while the lang extra is still "ja"; the
        // activity must still end up with "en".
        intent.putExtra("configLang", 1);
        activity = start(intent);
        assertEquals("en", activity.lang);
    }
}
