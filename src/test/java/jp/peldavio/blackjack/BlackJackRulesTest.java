/*
 * Checks blackjack's result and payout for fixed hands without playing a round. setUp starts
 * BlackJackActivity on the recording server, gives its MenuScreen a 1025x640 surface, and turns
 * its game loop off, so only the test changes the state. play resets the cards, writes the given
 * hands, sets a bet of 4 with 10 coins held, and calls the private CheckResult and then
 * CalcResultCoin for turn 0 through reflection. The coins gained over 10 are the payout.
 */
package jp.peldavio.blackjack;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import com.example.slot_prot.DrawnSurfaceView;
import java.lang.reflect.Method;
import java.util.Arrays;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Blackjack's results and payouts: bust, totals, naturals (x2.5), draws, even money. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnSurfaceView.class)
public class BlackJackRulesTest {
    /**
     * The screen whose card and coin fields each hand is written into directly.
     */
    private MenuScreen s;

    @Before
    public void setUp() {
        Host.server();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BlackJackActivity.class);
        i.putExtra("lang", "ja");
        i.putExtra("sessionId", "standin-session");
        BlackJackActivity a = Host.start(i);
        s = a.mMenuScreen;
        // Gives the screen a 1025x640 surface before the loop is turned off.
        Host.surface(s, 1025, 640);
        // With the loop off, no frame can deal cards or change coins between the test's writes and
        // its calls.
        s.mGameRunning = false;
    }

    @After
    public void tearDown() {
        // Keeps the loop off after each test.
        s.mGameRunning = false;
    }

    /**
     * Looks up a private method taking one int, the turn index, and calls it on s.
     */
    private Object call(String name, int turn) throws Exception {
        Method m = MenuScreen.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(s, turn);
    }

    /** Deals the given hands, bets 4 and returns {result, medals paid back}. */
    private int[] play(int[] dealer, int[] player, boolean evenMoney) throws Exception {
        // InitCard resets the hands, and the given cards then fill only the start of each array.
        s.mCard.InitCard();
        System.arraycopy(dealer, 0, s.mCard.dealersCardNum, 0, dealer.length);
        System.arraycopy(player, 0, s.mCard.playerCardNum[0], 0, player.length);
        // With 10 held and 4 bet, the coins returned are posseCoin minus 10: 8 on a win, 10 on a
        // natural, 4 on a draw, 0 on a loss.
        s.betCoin = 4;
        s.posseCoin = 10;
        s.evenMoneyFlag = evenMoney;
        // The result is stored in gameResult[0] before CalcResultCoin runs for the same turn.
        s.gameResult[0] = (int) call("CheckResult", 0);
        call("CalcResultCoin", 0);
        return new int[] {s.gameResult[0], s.posseCoin - 10};
    }

    @Test
    public void winsPayDoubleNaturalsTwoAndAHalfDrawsReturnTheBetLossesNothing() throws Exception {
        int win = s.WIN, lose = s.LOSE, draw = s.DRAW;
        // The last two digits of each card give its rank (01 ace, 11 to 13 counted as 10), so the
        // dealer's 110+207 is 17 and the player's 111+309 is 19, a win paying 8.
        assertEquals(Arrays.toString(new int[] {win, 8}), Arrays.toString(play(new int[] {110, 207}, new int[] {111, 309}, false)));
        assertEquals(Arrays.toString(new int[] {lose, 0}), Arrays.toString(play(new int[] {110, 209}, new int[] {111, 307}, false)));
        assertEquals(Arrays.toString(new int[] {draw, 4}), Arrays.toString(play(new int[] {110, 208}, new int[] {111, 308}, false)));
        // the player's bust loses even when the dealer busts too
        assertEquals(Arrays.toString(new int[] {lose, 0}), Arrays.toString(play(new int[] {110, 206, 309}, new int[] {111, 305, 408}, false)));
        assertEquals(Arrays.toString(new int[] {win, 8}), Arrays.toString(play(new int[] {110, 206, 309}, new int[] {111, 305}, false)));
        // a natural pays 2.5 times, against a dealer's natural it draws
        assertEquals(Arrays.toString(new int[] {win, 10}), Arrays.toString(play(new int[] {110, 209}, new int[] {101, 313}, false)));
        assertEquals(Arrays.toString(new int[] {draw, 4}), Arrays.toString(play(new int[] {201, 212}, new int[] {101, 313}, false)));
        // even money: the natural is paid double, also when the dealer has one too
        assertEquals(Arrays.toString(new int[] {draw, 8}), Arrays.toString(play(new int[] {201, 212}, new int[] {101, 313}, true)));
        // an ace counts 11 unless that busts: A+9 = 20 beats 19, A+9+5 = 15 loses to 19
        assertEquals(Arrays.toString(new int[] {win, 8}), Arrays.toString(play(new int[] {110, 209}, new int[] {101, 309}, false)));
        assertEquals(Arrays.toString(new int[] {lose, 0}), Arrays.toString(play(new int[] {110, 209}, new int[] {101, 309, 405}, false)));
    }
}
