/*
 * Robolectric tests that open the waiting room's MainActivity with the extras for army 7, give its
 * MainView a surface it can draw on, then drive it by taps and by polling until its scene, dialogs
 * or started activities change. A shadow of SurfaceView gives out one fake holder whose canvas
 * draws into an 800x1350 bitmap, so the view's drawing loop has a canvas to lock. Each test opens
 * the room through open(), which records the view so tearDown can fire surfaceDestroyed on its
 * callbacks and end that loop. The assertions read the request strings logged on Host.server,
 * Robolectric's shadowed dialogs and the intents the activity started. Scene 2 is awaited as the
 * room after its data has arrived, and customer 1002 gets a closed-game answer instead.
 */
package jp.peldavio.waitingroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import jp.peldavio.nora.R;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** The army waiting room (page 22): pvpm.php polling, its buttons, the army battle's matching. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingRoomTest.DrawnSurfaceView.class)
public class WaitingRoomTest {

    /** The host's part: a surface that can be drawn on, as a device's is once created. */
    @Implements(SurfaceView.class)
    public static class DrawnSurfaceView extends ShadowSurfaceView {
        /**
         * getHolder and getFakeSurfaceHolder return this same object, so the callbacks the view
         * adds through getHolder are the ones tearDown later finds.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // One bitmap for each shadow; each lockCanvas wraps it in a new Canvas, so what was
            // drawn earlier stays in it.
            private final Bitmap bitmap = Bitmap.createBitmap(800, 1350, Bitmap.Config.ARGB_8888);

            @Override
            public Canvas lockCanvas() {
                return new Canvas(bitmap);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /**
     * Every MainView opened by the current test, added by open(), so tearDown can end each one's
     * loop.
     */
    private final java.util.List<MainView> opened = new ArrayList<>();

    /** The room's loop runs on its own thread until its surface goes: the host takes it down. */
    @org.junit.After
    public void tearDown() {
        for (MainView v : opened) {
            // Calling surfaceDestroyed on each registered callback is the same signal a device
            // sends when the surface goes, which stops the view's thread before the next test
            // starts.
            for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceDestroyed(v.getHolder());
            }
        }
    }

    @Before
    public void setUp() {
        Host.server();
        // the host's media: sounds play nothing here
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The Intent ContentsViewer.startActivity(22) builds for gun_vs_gun_waite_room.php?gun_id=7. */
    private MainActivity open(int customerId) {
        // customerId becomes id= in the pvpm.php poll (see the first test); the tests use 1001 for
        // an open room and 1002 for a game that is closed.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        i.putExtra("gunId", 7);
        i.putExtra("lang", "ja");
        i.putExtra("configLang", 0);
        i.putExtra("customerId", customerId);
        i.putExtra("sessionId", "standin-session");
        i.putExtra("charId", "1-1");
        MainActivity a = Host.start(i);
        // The surface is given the design size, so tap coordinates need no scaling.
        Host.surface(view(a), 800, 1350);
        // Recorded only once the surface exists, so tearDown has callbacks to call.
        opened.add(view(a));
        return a;
    }

    private static MainView view(MainActivity a) {
        // Searches the decor view's tree depth first and gives the first MainView, or null if
        // there is none.
        return find(a.getWindow().getDecorView());
    }

    private static MainView find(View v) {
        if (v instanceof MainView) {
            return (MainView) v;
        }
        // Children are tried in index order, and the first subtree holding a MainView wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MainView m = find(((ViewGroup) v).getChildAt(i));
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /** A tap at design coordinates (800 x 1350, the view's own size here). */
    private static void tap(MainView v, float x, float y) {
        // Both events share downTime t, and UP comes 50 ms after DOWN at the same point, so the
        // pair reads as one short tap; they go straight to onTouchEvent rather than through
        // dispatch.
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String lastRequest(String prefix) {
        String found = null;
        // The list is copied before the loop because other threads may add to it meanwhile; the
        // last match is kept, so this gives the newest request with that prefix, or null.
        for (String r : new ArrayList<>(Host.server.requests)) {
            if (r.startsWith(prefix)) {
                found = r;
            }
        }
        return found;
    }

    @Test
    public void theRoomFillsFromTheServerAndItsBattleButtonStartsTheArmyMatching() {
        MainActivity a = open(1001);
        MainView v = view(a);
        // Up to 8000 for the room to load, since the armies and their images come over the
        // network.
        assertTrue("in the room once the armies and their images arrived", Host.runUntil(() -> v.scene == 2, 8000));
        String poll = lastRequest("chat.example/api/pvpm.php");
        // id, gun_id and flg=1 come from the extras and the staying state; the version value
        // between the two checked ends is not tested.
        assertTrue(poll, poll.startsWith("chat.example/api/pvpm.php?id=1001&os=1&gun_id=7&flg=1&version="));
        assertTrue(poll, poll.endsWith("&app=1&lang=ja"));
        assertEquals("ノラ", v.myName);
        assertTrue(v.memberNameList.contains("団員2"));

        // 315,605 in design coordinates lands on the battle button.
        tap(v, 315, 605); // 挑む
        ProgressDialog matching = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertNotNull(matching);
        assertEquals(a.getString(R.string.matching_message), shadowOf(matching).getMessage().toString());
        // The matching request carries the room's gun_id and lang, and, next line, the player's
        // id.
        assertTrue(Host.runUntil(() -> lastRequest("game.example/udp/matching_boss2.php?gun_id=7&lang=ja") != null, 5000));
        assertTrue(lastRequest("game.example/udp/matching_boss2.php").contains("&id=1001&"));

        // matched with CPU players in the other seats: the army battle (game 1 + 100) starts
        assertTrue(Host.runUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
        // peekNextStartedActivity waits without taking the intent off the queue;
        // getNextStartedActivity then takes it.
        Intent battle = shadowOf(a).getNextStartedActivity();
        assertEquals("jp.peldavio.tactics.TacticsCorpsActivity", battle.getComponent().getClassName());
        assertEquals(7, battle.getIntExtra("gunId", 0));
        assertEquals(8, battle.getIntExtra("enemyGunId", 0));
        assertEquals(1001, battle.getIntArrayExtra("userId")[0]);
        // Seat 0 is the player (userId[0] is 1001), and the other three seats are CPU.
        assertEquals("[0, 1, 1, 1]", java.util.Arrays.toString(battle.getIntArrayExtra("isCpu")));
    }

    @Test
    public void theItemButtonOpensTheDeckAndTheEndButtonLeavesTheRoom() {
        MainActivity a = open(1001);
        MainView v = view(a);
        assertTrue(Host.runUntil(() -> v.scene == 2, 8000));

        tap(v, 100, 725); // item deck
        // The deck intent gets the same customerId and sessionId that the room was opened with.
        Intent deck = shadowOf(a).getNextStartedActivity();
        assertEquals("jp.peldavio.itemdeck.ItemDeckActivity", deck.getComponent().getClassName());
        assertEquals(1001, deck.getIntExtra("customerId", 0));
        assertEquals("standin-session", deck.getStringExtra("sessionId"));

        // 100,605 is the end button, 100 pixels above the item button at 100,725.
        tap(v, 100, 605); // 終了: leave (flg=0), then the screen closes
        assertTrue(Host.runUntil(a::isFinishing, 5000));
        // The newest pvpm.php request must be the leave request with flg=0, not a poll with flg=1.
        assertTrue(lastRequest("chat.example/api/pvpm.php").contains("&flg=0&"));
    }

    @Test
    public void aChatLineWithAnEmptyMessageDoesNotHoldBackTheLaterOnes() {
        MainView v = view(open(1001));
        // Waits for the one chat line the room starts with.
        assertTrue(Host.runUntil(() -> v.scene == 2 && v.chatWindow.msgList.size() == 1, 8000));
        // chat_log: the line already shown, a line sent empty, then a new line
        v.upDateChatMsg("12/16[12:00]llllllノラllllllよろしくababab12/16[12:01]llllll団員2llllllababab12/16[12:02]llllll団員2llllllこんにちは");
        // The count goes from one to three, so the line that follows the empty one is not dropped.
        assertEquals(3, v.chatWindow.msgList.size());
    }

    @Test
    public void aDisabledGameShowsTheServersMessageAndOkLeaves() {
        MainActivity a = open(1002);
        // With customer 1002 the server's answer brings up a dialog instead of the room.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("本日の軍対戦は終了しました", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // Scene 0: the room was never entered.
        assertEquals(0, view(a).scene);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's work run before isFinishing is read.
        Host.run(50);
        assertTrue(a.isFinishing());
    }
}
