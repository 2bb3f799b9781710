package jp.peldavio.puzzle;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import jp.peldavio.testing.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** Game 103 with CPU partners against four CPU enemies, played to its result. */
    @Test
    public void armyBattleWithCpuPlaysToItsResult() throws Exception {
        int mark = Host.server().requests.size();
        PuzzleCorpsActivity a = Host.start(corpsIntent());
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != View.VISIBLE, 20000));
        a.onClickSwitchAutoMode(a.getView("mainView"));
        // Either side may win; the result goes to the server either way (after the continue
        // countdown when this side loses).
        assertTrue(Host.runUntil(() -> PuzzleStart.sentSince(mark, "api.example/api/vs_result_gun.php?param="), 150000));
    }
}
