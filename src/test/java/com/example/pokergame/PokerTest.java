/*
 * Plays one full poker hand in PokerActivity against a stubbed server, at a 1025 by 640 surface.
 * open builds the launch Intent, starts the activity through Host and waits for the CPU opponent.
 * The test then taps the decide button whenever it shows, matches the CPU's bets with coins from
 * the pile or folds, and checks that both the start and end requests went out and the medal count
 * the server returned. Each tap is a lone ACTION_UP, and the screen is stopped after each test.
 */
package com.example.pokergame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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

/** Poker (page 13, poker.php): seat fee, deal, bets, exchange, showdown against the CPU and the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnSurfaceView.class)
public class PokerTest {
    private GameScreen screen;

    @Before
    public void setUp() {
        // Starts the stubbed server before any activity is created, so its requests are recorded.
        Host.server();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() {
        // Clears mGameRunning only when open() stored a screen.
        if (screen != null) {
            screen.mGameRunning = false;
        }
    }

    /** The Intent ContentsViewer.startActivity(13) builds. */
    private GameScreen open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PokerActivity.class);
        i.putExtra("lang", "ja");
        i.putExtra("configLang", 0);
        i.putExtra("customerId", 13);
        i.putExtra("sessionId", "standin-session");
        i.putExtra("charId", "1-1");
        PokerActivity a = Host.start(i);
        screen = a.mGameScreen;
        Host.surface(screen, 1025, 640);
        // Waits up to 5 s for CPU opponent kind 1 and a wait count past 20.
        assertTrue(Host.runUntil(() -> screen.enemyKind == 1 && screen.waitCount > 20, 5000));
        return screen;
    }

    private static void tap(GameScreen s, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Only the release is sent, since that is the touch event these taps rely on.
        s.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tapDecide(GameScreen s) {
        tap(s, s.buttonPosX[0] + s.BUTTON_SIZE_X / 2, s.buttonPosY[0] + s.BUTTON_SIZE_Y / 2);
    }

    @Test
    public void playsOneHandToTheShowdown() {
        GameScreen s = open();
        // The medals held before the seat fee.
        assertEquals(20, s.nowPosseMoney);
        // decide whenever the decide button shows (seat fee, call, keep the cards, call, open,
        // result), match the CPU's raises from the pile, fold when it bet more than the pile holds
        // (the stand-in answers 19 medals whatever is bet); after each tap, wait for the screen
        boolean done = Host.runUntil(() -> {
            // Done once the result state has started waiting and the server exchange has finished.
            if (s.gameState == GameScreen.RESULT_STATE && s.waitCount > 0 && s.compConnectFlag) {
                return true;
            }
            if ((s.gameState == GameScreen.CHOICE_USER_STATE1 || s.gameState == GameScreen.CHOICE_USER_STATE2)
                    && s.waitCount > 0 && s.nowBetMoney < s.nowBetMoneyCPU) {
                // Looks from coin 19 down for the highest pile coin that is shown, not moving and
                // left of LEFT_SIDE, and taps it to raise the player's bet.
                int n = 19;
                while (n >= 0 && !(s.dispCoinFlag[0][n] && !s.moveCoinFlag[0][n] && s.coinPosX[0][n] < s.LEFT_SIDE)) {
                    n--;
                }
                if (n >= 0) {
                    tap(s, s.coinPosX[0][n], s.coinPosY[0][n]);
                } else {
                    // No coin left to match the CPU: tap button 2, then dialog button 1, as the
                    // fold.
                    tap(s, s.buttonPosX[2] + s.BUTTON_SIZE_X / 2, s.buttonPosY[2] + s.BUTTON_SIZE_Y / 2);
                    tap(s, s.dialogPosX[1] + s.DIALOG_BUTTON_X / 2, s.dialogPosY[1] + s.DIALOG_BUTTON_Y / 2);
                }
            } else if (s.dispButtonFlag[GameScreen.DECIDE_BUTTON]) {
                tapDecide(s);
            } else {
                // Nothing to tap: return without waiting, so runUntil polls again.
                return false;
            }
            // Gives the screen 100 ms to react before the next check.
            Host.run(100);
            return false;
        }, 60000);
        assertTrue("state " + s.gameState + " wait " + s.waitCount + " bets " + s.nowBetMoney + "/" + s.nowBetMoneyCPU
                + " cpu " + s.CPUChoice + " next " + s.nextGameState + " dialog " + s.dispDialogFlag, done);
        // Start and end requests both went out with a param value starting with a.
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith("acme.example/api/p_start.php?param=a")));
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith("acme.example/api/p_end.php?param=a")));
        // Either side won; 1 and 2 are the only outcomes accepted.
        assertTrue(s.gameResult == 1 || s.gameResult == 2);
        // the medals the server sent back
        assertEquals(24, s.nowPosseMoney);
    }
}
