/*
 * Plays one blackjack round through touch events on MenuScreen. open launches the activity with
 * its extras, sizes the surface and waits for the screen to load its bet limit. The test then
 * moves one coin onto the table and polls, tapping the decide button and the stay command whenever
 * each is shown. It stops once the result state is reached with no server call pending. The
 * recorded start and end requests and the final medal count are then checked.
 */
package jp.peldavio.blackjack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.example.slot_prot.DrawnSurfaceView;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Blackjack (page 14, blackjack.php): bet, deal, stay, the dealer's turn and the result, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnSurfaceView.class)
public class BlackJackTest {
    private MenuScreen screen;

    @Before
    public void setUp() {
        Host.server();
        // Every MediaPlayer data source reports media info with a 600000 ms duration, so the
        // screen's sounds can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() {
        // screen stays null when open never got as far as assigning it, so only a screen that was
        // actually opened has its mGameRunning flag cleared.
        if (screen != null) {
            screen.mGameRunning = false;
        }
    }

    /** The Intent ContentsViewer.startActivity(14) builds. */
    private MenuScreen open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BlackJackActivity.class);
        i.putExtra("lang", "ja");
        i.putExtra("configLang", 0);
        i.putExtra("customerId", 14);
        i.putExtra("sessionId", "standin-session");
        i.putExtra("charId", "1-1");
        BlackJackActivity a = Host.start(i);
        screen = a.mMenuScreen;
        // The surface is sized before waiting, because every tap below reads its position from the
        // screen's own coin and button fields.
        Host.surface(screen, 1025, 640);
        // MAX_BET reaching 5 is taken as the sign that the screen has finished starting up;
        // runUntil gives it 5000 ms, and open fails the test otherwise.
        assertTrue(Host.runUntil(() -> screen.MAX_BET == 5, 5000));
        return screen;
    }

    private static void tap(MenuScreen s, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, with equal down and event times, so the screen must act on
        // the release alone.
        s.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tapButton(MenuScreen s, int i) {
        // Taps the centre of button i, which is its top-left buttonPos plus half of buttonSize: a
        // position of (100,200) with a size of (80,40) gives (140,220).
        tap(s, s.buttonPos[i].x + s.buttonSize.x / 2, s.buttonPos[i].y + s.buttonSize.y / 2);
    }

    @Test
    public void betsStaysAndGetsTheResult() {
        MenuScreen s = open();
        // one coin from the player's pile onto the table
        tap(s, s.FIRST_COIN_POS[0].x + s.coinSize.x / 2, s.FIRST_COIN_POS[0].y);
        assertEquals(1, s.betCoin);
        // Each poll acts on the state the screen is in at that moment. In the first state it taps
        // decide; during the player's turn it taps stay and then decide. The poll succeeds once
        // the result is shown, connectPHPFlag is clear and b_end.php has been recorded, all within
        // 60000 ms.
        assertTrue(Host.runUntil(() -> {
            if (s.menuState == s.FIRST_STATE && s.dispButtonFlag[s.DECIDE_BUTTON]) {
                tapButton(s, s.DECIDE_BUTTON);
            } else if (s.menuState == s.GAME_STATE && s.gameState == s.PLAYER_TURN
                    && s.dispCommandFlag[0][s.STAY_COMMAND]) {
                // The loop polls many times, so stay is tapped only while its pushCommandFlag is
                // still false.
                if (!s.pushCommandFlag[0][s.STAY_COMMAND]) {
                    PointF p = s.commandPos[0][s.STAY_COMMAND];
                    tap(s, p.x, p.y);
                }
                if (s.dispButtonFlag[s.DECIDE_BUTTON]) {
                    tapButton(s, s.DECIDE_BUTTON);
                }
            }
            return s.menuState == s.RESULT_STATE && !s.connectPHPFlag
                    && Host.server.requests.stream().anyMatch(r -> r.startsWith("game.example/api/b_end.php?param=a"));
        }, 60000));
        // The start request must have been recorded as well as the end request.
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith("game.example/api/b_start.php?param=a")));
        // the medals the server sent back
        assertEquals(24, s.posseCoin);
    }
}
