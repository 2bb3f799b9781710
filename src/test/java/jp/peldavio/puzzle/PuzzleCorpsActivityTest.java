package jp.peldavio.puzzle;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PuzzleCorpsActivityTest {

    /** Ends the battle the test left running (its threads and the shared UDP socket). */
    @After
    public void endBattle() {
        PuzzleStart.end();
    }

    /**
     * Game 103 as ContentsViewer starts it from the stand-in's army match (matching_boss2.php,
     * game=3): CPU partners against four CPU enemies. A CPU partner has dealt the most damage when
     * the last enemy falls: the win goes to vs_result_gun.php, and after the MVP dialog the end
     * button shows.
     */
    @Test
    public void armyBattleWonWithACpuPartnerOnTopSendsTheResult() throws Exception {
        int mark = Host.server().requests.size();
        PuzzleCorpsActivity a = PuzzleStart.start(PuzzleStart.matched("http://game-host.example/member/matching_boss2.php?gun_id=1&game=3"));
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != View.VISIBLE, 20000));
        Host.run(3500);
        PuzzlePlayerData[] player = ReflectionHelpers.getField(a, "player");
        player[1].damagePoint = 1000;
        for (int i = 4; i < 8; i++) {
            ReflectionHelpers.callInstanceMethod(a, "showPlayerDamage",
                    ClassParameter.from(int.class, i), ClassParameter.from(int.class, 100000));
        }
        assertTrue("the win is sent", Host.runUntil(() -> PuzzleStart.sentSince(mark, "api.example/api/vs_result_gun.php?param="), 10000));
        assertTrue("the end button shows", Host.runUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return a.getVisibility("imageViewEndButton") == View.VISIBLE;
        }, 10000));
    }
}
