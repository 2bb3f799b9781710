/*
 * Tests open matching links on the main screen and check how each lobby reply is handled. A co-op
 * reply starts the boss battle with the player in the first seat. A closed group game shows its
 * reason, stops polling and, on cancel, sends a poll with flag=0. A one-to-one refusal text is
 * shown unchanged. message reads the progress dialog's text for the waits.
 */
package jp.peldavio.nora.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import jp.peldavio.nora.UI2MainActivity;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The lobby replies of matching: a co-op seat list, a closed game, a plain refusal, cancel. */
@RunWith(RobolectricTestRunner.class)
public class MatchingRulesTest {

    private UI2MainActivity main;

    @Before
    public void setUp() {
        Host.server();
        Start.host();
        // Each test starts from a main screen already open with the given session.
        main = Start.mainScreen("standin-session");
    }

    @Test
    public void aCoOpMatchPutsThePlayerFirstAndHandsOnTheBoss() {
        Start.link(main, "http://game-host.example/member/matching_start2.php?game=6");
        // The battle starts after an asynchronous exchange, so the test waits up to 10000 ms for
        // it.
        assertTrue(Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Intent boss = shadowOf(main).getNextStartedActivity();
        assertEquals("jp.peldavio.realtimeboss.BattleActivity", boss.getComponent().getClassName());
        // Index 0 of each array is the first seat, which holds the player 1001 with HP 1000
        // against a boss of 3000. bossHpDefault repeats that 3000.
        assertEquals(1001, boss.getIntArrayExtra("userId")[0]);
        assertEquals(1000, boss.getIntArrayExtra("userHp")[0]);
        assertEquals(3000, boss.getIntArrayExtra("enemyHp")[0]);
        assertEquals("ボス", boss.getStringArrayExtra("enemyName")[0]);
        assertEquals(3000, boss.getIntExtra("bossHpDefault", 0));
        // A matching_boss.php request with bossdata=new must have been made.
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith("game.example/udp/matching_boss.php") && r.contains("bossdata=new")));
    }

    @Test
    public void aClosedGameShowsTheReasonUntilThePlayerCancels() {
        Start.link(main, "http://game-host.example/member/matching_start_group.php?game=99");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog stays open showing the reason instead of closing or starting a battle.
        assertTrue(Host.runUntil(() -> message(dialog).equals("対戦相手が見つかりませんでした"), 10000));
        Host.run(1500);
        // Polling stopped: one poll, no battle.
        assertEquals(1, Host.server.requests.stream().filter(r -> r.startsWith("game.example/udp/matching_group.php") && r.contains("&game=99&") && r.endsWith("flag=1")).count());
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Cancel sends a group poll ending in flag=0 within 5000 ms and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(200);
        assertTrue(Host.runUntil(() -> Host.server.requests.stream().anyMatch(r -> r.startsWith("game.example/udp/matching_group.php") && r.endsWith("flag=0")), 5000));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void aOneToOneLobbyAnswerThatIsNoMatchIsShownAsItIs() {
        Start.link(main, "http://game-host.example/member/matching_start.php?game=99");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The refusal text is shown in the dialog as it is, and no battle starts.
        assertTrue(Host.runUntil(() -> message(dialog).equals("ただいま対戦できません"), 10000));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    private static String message(ProgressDialog d) {
        CharSequence m = shadowOf(d).getMessage();
        // An unset message reads as "", so the waits can compare it with equals before any text
        // arrives.
        return m == null ? "" : m.toString();
    }
}
