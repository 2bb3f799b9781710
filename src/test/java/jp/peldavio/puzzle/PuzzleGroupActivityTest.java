package jp.peldavio.puzzle;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import jp.peldavio.testing.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PuzzleGroupActivityTest {

    /** The extras ContentsViewer adds for a team battle (matching type 4, game 203); CPU seats have ids <= 0. */
    static Intent groupIntent(int[] userId, int[] userHp) throws Exception {
        Intent intent = PuzzleStart.intent(PuzzleGroupActivity.class, 4, userId);
        intent.putExtra("userHp", userHp);
        return intent;
    }

    /** Game 203, this player and a CPU partner against two CPUs, played to its result. */
    @Test
    public void teamBattleWithCpuPlaysToItsResult() throws Exception {
        PuzzleGroupActivity a = Host.start(groupIntent(new int[] {PuzzleStart.ME, 0, -1, -2}, new int[] {300, 250, 200, 150}));
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != View.VISIBLE, 20000));
        a.onClickSwitchAutoMode(a.getView("mainView"));
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 90000));
        assertTrue(Host.runUntil(() -> Host.server().requests.stream().anyMatch(r -> r.contains("api.example/api/vs_result_group.php?param=")), 10000));
    }
}
