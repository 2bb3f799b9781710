package jp.peldavio.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import jp.peldavio.testing.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PuzzleCorpsActivityTest {

    /** The extras ContentsViewer adds for an army battle (matching type 3, game 103). */
    static Intent corpsIntent() throws Exception {
        Intent intent = PuzzleStart.intent(PuzzleCorpsActivity.class, 3, new int[] {PuzzleStart.ME, 2001, 2002, 2003});
        intent.putExtra("isCpu", new int[] {0, 1, 1, 1});
        intent.putExtra("enemyId", new int[] {3001, 3002, 3003, 3004});
        intent.putExtra("gunId", 1);
        intent.putExtra("enemyGunId", 2);
        return intent;
    }

    /** Game 103 with CPU partners against four CPU enemies, played to the MVP dialog and the result. */
    @Test
    public void armyBattleWithCpuPlaysToItsResult() throws Exception {
        PuzzleCorpsActivity a = Host.start(corpsIntent());
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != View.VISIBLE, 20000));
        a.onClickSwitchAutoMode(a.getView("mainView"));
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 90000));
        AlertDialog mvp = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.runUntil(() -> Host.server().requests.stream().anyMatch(r -> r.contains("api.example/api/vs_result_gun.php?param=")), 10000));
        mvp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != mvp, 10000));
        assertEquals("100 ゴールド、50 経験値を獲得", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
