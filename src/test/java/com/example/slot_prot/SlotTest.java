package com.example.slot_prot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Slot (page 12, slot.php): open, bet, lever, three stops, result sent, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnSurfaceView.class)
public class SlotTest {
    private GameScreen screen;

    @Before
    public void setUp() {
        Host.server();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.gameExit();
        }
    }

    /** The Intent ContentsViewer.startActivity(12) builds. */
    private GameScreen open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        i.putExtra("lang", "ja");
        i.putExtra("configLang", 0);
        i.putExtra("customerId", 12);
        i.putExtra("sessionId", "standin-session");
        i.putExtra("charId", "1-1");
        MainActivity a = Host.start(i);
        screen = a.mGameScreen;
        Host.surface(screen, 720, 1280);
        assertTrue(Host.runUntil(() -> screen.mGameStatus == GameScreen.GAMESTATE_WAIT, 5000));
        return screen;
    }

    private static void tap(GameScreen s, Rect r) {
        // rects are machine-local: the machine is drawn at (0, (1280 - 1012) / 2)
        int y = r.centerY() + (1280 - (int) Math.floor(720 * 1.40625)) / 2;
        long t = SystemClock.uptimeMillis();
        s.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.centerX(), y, 0));
    }

    /** Bets, pulls the lever, stops the reels once they roll; returns when the result is sent back. */
    private void spin(GameScreen s, int bets) {
        SlotMachine m = s.mSlotMachine;
        for (int b = 0; b < bets; b++) {
            tap(s, m.mCoinInRect);
        }
        assertEquals(bets, m.getBetting());
        tap(s, m.mLeverRect);
        assertTrue(Host.runUntil(() -> m.getStatus() == SlotMachine.SlotState.SLOT_STATE_ROLLING, 5000));
        Rect[] stops = {m.mReelRectList[0], m.mReelRectList[1], m.mReelRectList[2]};
        for (int k = 0; k < 3; k++) {
            // the stop buttons sit under the reels: 298, 553 and 808 at y 1299 (design units)
            double scale = 720 / 1280.0;
            tap(s, new Rect((int) ((298 + 255 * k) * scale), (int) (1299 * scale), (int) ((478 + 255 * k) * scale), (int) (1479 * scale)));
        }
        assertTrue(Host.runUntil(() -> Host.server.requests.stream().anyMatch(r -> r.contains("slot_end.php")), 8000));
    }

    @Test
    public void playsOneGameToItsResult() {
        GameScreen s = open();
        assertEquals(25, s.getCoinNum());
        spin(s, 1);
        // the start reply set the medals (24) and the setting; a loss starts the next game at once
        assertTrue(Host.runUntil(() -> s.mGameStatus == GameScreen.GAMESTATE_WAIT
                || s.mGameStatus == GameScreen.GAMESTATE_UP_COIN, 8000));
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith("slot.example/api/slot_start.php?param=a")));
    }

    @Test
    public void anOpenReplyWithAnErrorShowsADialog() {
        GameScreen s = open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        s.onInitParamLoaded("ng:1:2:0:t:m");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aMiddleRowTriplePaysTheSymbolsRateTimesTheBetAndALossNeverShowsATriple() {
        GameScreen s = open();
        SlotMachine m = s.mSlotMachine;
        // every draw a forced win on symbol 5 (x20) at the server's setting 5
        m.mSlotRate = new double[] {0, 0, 0, 0, 0, 1.0, 0, 0};
        spin(s, 3);
        assertTrue(Host.runUntil(() -> s.mGameStatus == GameScreen.GAMESTATE_UP_COIN
                || s.mGameStatus == GameScreen.GAMESTATE_RESULT, 8000));
        assertEquals(60, m.getResultCoinNum());
        // the counting up ends on the medals the server sent back
        assertTrue(Host.runUntil(() -> s.mGameStatus == GameScreen.GAMESTATE_WAIT, 10000));
        assertEquals(24, s.getCoinNum());

        // no forced win: the reels never line up, nothing is paid and the next game waits
        m.mSlotRate = new double[8];
        Host.server.requests.clear();
        spin(s, 2);
        assertTrue(Host.runUntil(() -> s.mGameStatus == GameScreen.GAMESTATE_WAIT, 8000));
        assertEquals(0, m.getResultCoinNum());
    }
}
