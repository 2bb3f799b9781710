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
public class PuzzleBossActivityTest {

    /** The extras ContentsViewer adds for a boss battle (matching type 2). */
    static Intent bossIntent(int[] userId, int[] enemyHp) throws Exception {
        Intent intent = PuzzleStart.intent(PuzzleBossActivity.class, 2, userId);
        intent.putExtra("userHp", new int[] {300, 300, 300, 300});
        intent.putExtra("enemyHp", enemyHp);
        intent.putExtra("enemyImg", new String[] {"/api/img/boss/1.png", "/api/img/enemy/1.png", "/api/img/enemy/2.png"});
        intent.putExtra("enemyName", new String[] {"ボス", "手下1", "手下2"});
        intent.putExtra("enemyStatus", new String[] {"4,3,3", "null", ""});
        intent.putExtra("enemyPattern", new String[] {"1,2,3", "null", "1"});
        intent.putExtra("bossHpDefault", enemyHp[0]);
        intent.putExtra("encount", new int[] {1, 1, 0});
        return intent;
    }

    /** Game 5 with three CPU partners: loading, auto play against the boss, then the MVP dialog and the result. */
    @Test
    public void bossBattleWithCpuPartnersPlaysToItsResult() throws Exception {
        PuzzleBossActivity a = Host.start(bossIntent(new int[] {PuzzleStart.ME, 0, 0, 0}, new int[] {40, 20, 20}));
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != View.VISIBLE, 20000));
        a.onClickSwitchAutoMode(a.getView("mainView"));
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60000));
        AlertDialog mvp = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(mvp).getMessage().toString().contains(a.getString("mvp_total")));
        assertTrue(Host.runUntil(() -> Host.server().requests.stream().anyMatch(r -> r.contains("api.example/api/vs_result_boss.php?param=")), 10000));
        mvp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != mvp, 10000));
        assertEquals("100 ゴールド、50 経験値を獲得", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
