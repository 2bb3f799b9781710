package jp.peldavio.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PuzzleBattleActivityTest {

    /** Ends the battle the test left running (its threads and the shared UDP socket). */
    @After
    public void endBattle() {
        PuzzleStart.end();
    }

    /** Game 3 against the CPU (e_id 0): status from the stand-in, auto play, result and reward dialog. */
    @Test
    public void cpuBattlePlaysToItsResult() throws Exception {
        Intent intent = PuzzleStart.intent(PuzzleBattleActivity.class, 1, new int[] {PuzzleStart.ME, 0, 0, 0});
        int mark = Host.server().requests.size();
        PuzzleBattleActivity a = PuzzleStart.start(intent);
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != android.view.View.VISIBLE, 20000));
        a.onClickSwitchAutoMode(a.getView("mainView"));
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 120000));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(a.getResources().getString(a.getId("gold_exp_result_message", "string"), 100, 50), dialog.getMessage().toString());
        assertTrue(PuzzleStart.sentSince(mark, "api.example/api/vs_result.php?param="));
    }

    /**
     * Items of the deck (item0_1w-item0_2s-item0_3w): one that would do nothing is refused on the
     * spot, one that is useful waits for the item server's ":ok," before it takes effect.
     */
    @Test
    public void itemsAreRefusedWhenUselessAndCheckedByTheServerOtherwise() throws Exception {
        Intent intent = PuzzleStart.intent(PuzzleBattleActivity.class, 1, new int[] {PuzzleStart.ME, 0, 0, 0});
        PuzzleBattleActivity a = PuzzleStart.start(intent);
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != android.view.View.VISIBLE, 20000));
        java.lang.reflect.Field f = PuzzleBattleActivity.class.getDeclaredField("playerData");
        f.setAccessible(true);
        PuzzlePlayerData me = ((PuzzlePlayerData[]) f.get(a))[0];

        // A heal at full HP and a jamming item against the CPU do nothing, so they stay in the deck.
        a.onClickUseItem(a.getView("imageViewItem1"));
        Host.run(300);
        a.onClickUseItem(a.getView("imageViewItem3"));
        Host.run(300);
        assertEquals("item0_1w", me.itemCodes[0]);
        assertEquals("item0_3w", me.itemCodes[2]);

        // A revive is useful: the item server answers and the item is spent.
        a.onClickUseItem(a.getView("imageViewItem2"));
        assertTrue(Host.runUntil(() -> "0".equals(me.itemCodes[1]), 5000));
        assertTrue(me.reraise != 0);
    }

    /**
     * A human opponent (e_id not 0) who never answers through the relay: the battle starts after
     * the wait for the peer, then the lost connection is reported and counts as this player's win.
     */
    @Test
    public void silentOpponentEndsInTheConnectionErrorAndAWin() throws Exception {
        Intent intent = PuzzleStart.intent(PuzzleBattleActivity.class, 1, new int[] {PuzzleStart.ME, 2002, 0, 0});
        intent.putExtra("port", new int[] {((int[]) intent.getIntArrayExtra("port"))[0], 9, 0, 0});
        int mark = Host.server().requests.size();
        PuzzleBattleActivity a = PuzzleStart.start(intent);
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString("connect_error_message1"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> a.getVisibility("imageViewEndButton") == android.view.View.VISIBLE, 10000));
        assertTrue(PuzzleStart.sentSince(mark, "api.example/api/vs_result.php?param="));
    }

    /** The network drops after that win is shown: the battle is over, so the win stays a win. */
    @Test
    public void networkDropAfterTheEndKeepsTheWin() throws Exception {
        Intent intent = PuzzleStart.intent(PuzzleBattleActivity.class, 1, new int[] {PuzzleStart.ME, 2002, 0, 0});
        intent.putExtra("port", new int[] {((int[]) intent.getIntArrayExtra("port"))[0], 9, 0, 0});
        PuzzleBattleActivity a = PuzzleStart.start(intent);
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> a.getVisibility("imageViewEndButton") == android.view.View.VISIBLE, 10000));
        PuzzleSystemData system = org.robolectric.util.ReflectionHelpers.getField(a, "systemData");
        assertEquals(1, system.result);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) a.getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.run(500);
        assertEquals(1, system.result);
    }
}
