package jp.peldavio.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import jp.peldavio.testing.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PuzzleBattleActivityTest {

    /** Game 3 against the CPU (e_id 0): status from the stand-in, auto play, result and reward dialog. */
    @Test
    public void cpuBattlePlaysToItsResult() throws Exception {
        Intent intent = PuzzleStart.intent(PuzzleBattleActivity.class, 1, new int[] {PuzzleStart.ME, 0, 0, 0});
        PuzzleBattleActivity a = Host.start(intent);
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != android.view.View.VISIBLE, 20000));
        a.onClickSwitchAutoMode(a.getView("mainView"));
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 120000));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("100 ゴールド、50 経験値を獲得", dialog.getMessage().toString());
        assertTrue(Host.server().requests.stream().anyMatch(r -> r.contains("api.example/api/vs_result.php?param=")));
    }
}
