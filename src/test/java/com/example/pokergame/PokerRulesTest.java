/*
 * Checks the poker rules in Card through a PokerActivity that is only created: how five-card hands
 * rank, how the showdown decides, and how cards are exchanged. In these hands the last two digits
 * act as the rank, 01 ace to 13 king, and the leading digit as the suit, with 5xx as jokers, as
 * the assertions bear out. hand and showdown write rows of cardNum directly and call the rank
 * checks, so every case starts from the fixed cards it sets.
 */
package com.example.pokergame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Poker's rules (Card): the hands GameScreen names, the showdown, the exchange. */
@RunWith(RobolectricTestRunner.class)
public class PokerRulesTest {
    private Card card;

    @Before
    public void setUp() {
        // Every media source reports a 600000 ms duration with no preparation delay, so the
        // activity's players prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PokerActivity.class);
        i.putExtra("lang", "ja");
        i.putExtra("sessionId", "standin-session");
        card = Robolectric.buildActivity(PokerActivity.class, i).create().get().mGameScreen.mCard;
    }

    /**
     * Replaces the player's row, row 0, and returns its rank: 0 no hand, 1 pair, 2 two pair, 3
     * three of a kind, 4 straight, 5 flush, 6 full house, 7 four of a kind, 8 straight flush, 9
     * royal, 10 five of a kind.
     */
    private int hand(int... nums) {
        card.cardNum[0] = nums;
        return card.CheckPokerHand(0);
    }

    @Test
    public void handsAreRankedAsGameScreenNamesThemWithJokersWild() {
        assertEquals(0, hand(102, 205, 309, 411, 113));
        assertEquals(1, hand(102, 202, 309, 411, 113));
        assertEquals(2, hand(102, 202, 309, 409, 113));
        assertEquals(3, hand(102, 202, 302, 409, 113));
        assertEquals(4, hand(101, 202, 303, 404, 105));   // ace low
        assertEquals(4, hand(110, 211, 312, 413, 101));   // ace high
        // Queen, king, ace, two and three is not a straight.
        assertEquals(0, hand(112, 213, 301, 402, 103));   // no wrap-around
        assertEquals(5, hand(302, 305, 309, 311, 313));
        assertEquals(6, hand(102, 202, 302, 409, 109));
        assertEquals(7, hand(102, 202, 302, 402, 109));
        assertEquals(8, hand(205, 206, 207, 208, 209));
        assertEquals(9, hand(410, 411, 412, 413, 401));
        // jokers take the best card
        assertEquals(3, hand(102, 202, 501, 409, 113));
        assertEquals(7, hand(102, 202, 501, 502, 113));
        // Four sevens and a joker make five of a kind, rank 10.
        assertEquals(10, hand(107, 207, 307, 407, 501));
        assertEquals(9, hand(410, 411, 502, 413, 401));
        assertEquals(4, hand(103, 204, 501, 306, 107));
    }

    /**
     * Rows 0 and 1 are the player and the CPU; CheckResult compares their two ranks.
     */
    private int showdown(int[] player, int[] cpu) {
        card.cardNum[0] = player;
        card.cardNum[1] = cpu;
        return card.CheckResult(card.CheckPokerHand(0), card.CheckPokerHand(1));
    }

    @Test
    public void theShowdownComparesHandsThenRanksThenKickersThenTheTopSuit() {
        // 1: the player wins, 2: the CPU wins
        assertEquals(1, showdown(new int[] {102, 202, 302, 409, 109}, new int[] {305, 306, 307, 308, 311}));
        assertEquals(2, showdown(new int[] {102, 205, 309, 411, 113}, new int[] {103, 203, 304, 405, 107}));
        // the same hand: the higher pair, an ace above a king
        assertEquals(1, showdown(new int[] {101, 201, 304, 405, 107}, new int[] {113, 213, 310, 411, 112}));
        // the same pair: the kicker
        assertEquals(2, showdown(new int[] {108, 208, 302, 403, 104}, new int[] {308, 408, 302 + 100, 105, 212}));
        // the same straight: the top card's suit
        assertEquals(1, showdown(new int[] {105, 106, 107, 108, 409}, new int[] {205, 206, 207, 208, 309}));
        // the plus name shows the deciding rank
        card.cardNum[0] = new int[] {101, 201, 304, 405, 107};
        assertEquals("（A）", card.GetPlusHandName(0));
    }

    @Test
    public void theExchangeReplacesOnlyTheMarkedCardsFromTheRestOfTheDeck() {
        // Fifty deals, each marking the player's cards 0, 2 and 4 and letting the CPU choose its
        // own marks.
        for (int round = 0; round < 50; round++) {
            card.CreatCard();
            int[] before = card.cardNum[0].clone();
            boolean[][] select = card.mGameScreen.selectCardFlag;
            for (int k = 0; k < 5; k++) {
                select[0][k] = k % 2 == 0;
                select[1][k] = false;
            }
            card.SelectCardCPU();
            int[] cpuBefore = card.cardNum[1].clone();
            // The first argument cycles from 0 to 10 over the rounds.
            card.SetCardNum(round % 11, card.CheckPokerHand(0), card.CheckPokerHand(1));
            Set<Integer> seen = new HashSet<>();
            for (int k = 0; k < 5; k++) {
                if (select[0][k]) {
                    assertNotEquals(before[k], card.cardNum[0][k]);
                } else {
                    assertEquals(before[k], card.cardNum[0][k]);
                }
                if (!select[1][k]) {
                    assertEquals(cpuBefore[k], card.cardNum[1][k]);
                }
                // All ten cards after the exchange are distinct.
                assertTrue(seen.add(card.cardNum[0][k]));
                assertTrue(seen.add(card.cardNum[1][k]));
            }
        }
        // the CPU keeps its pair and its joker, and changes the rest
        card.cardNum[1] = new int[] {109, 209, 501, 302, 413};
        card.SelectCardCPU();
        boolean[] s = card.mGameScreen.selectCardFlag[1];
        assertFalse(s[0] || s[1] || s[2]);
        assertTrue(s[3] && s[4]);
    }

    @Test
    public void theCpuKeepsAMadeStraight() {
        // Three to seven over mixed suits, already a straight.
        card.cardNum[1] = new int[] {103, 204, 305, 406, 107};
        card.SelectCardCPU();
        boolean[] s = card.mGameScreen.selectCardFlag[1];
        for (int k = 0; k < 5; k++) {
            assertFalse(s[k]);
        }
    }
}
