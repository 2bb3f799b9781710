package jp.peldavio.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import android.content.Intent;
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
public class PuzzleBossActivityTest {

    /** Ends the battle the test left running (its threads and the shared UDP socket). */
    @After
    public void endBattle() {
        PuzzleStart.end();
    }

    /** The extras ContentsViewer adds for a boss battle (matching type 2). */
    static Intent bossIntent(int[] userId, int[] enemyHp) throws Exception {
        return bossIntent(userId, new int[] {300, 300, 300, 300}, enemyHp);
    }

    static Intent bossIntent(int[] userId, int[] userHp, int[] enemyHp) throws Exception {
        Intent intent = PuzzleStart.intent(PuzzleBossActivity.class, 2, userId);
        intent.putExtra("userHp", userHp);
        intent.putExtra("enemyHp", enemyHp);
        intent.putExtra("enemyImg", new String[] {"/api/img/boss/1.png", "/api/img/enemy/1.png", "/api/img/enemy/2.png"});
        intent.putExtra("enemyName", new String[] {"ボス", "手下1", "手下2"});
        intent.putExtra("enemyStatus", new String[] {"4,3,3", "null", ""});
        intent.putExtra("enemyPattern", new String[] {"1,2,3", "null", "1"});
        intent.putExtra("bossHpDefault", enemyHp[0]);
        intent.putExtra("encount", new int[] {1, 1, 0});
        return intent;
    }

    /**
     * Game 5 as ContentsViewer starts it from the stand-in's co-op match (matching_start2.php,
     * game=5): three CPU partners. CPU1 has dealt the most damage and lands the last blow: the MVP
     * dialog names CPU1 for both (the dialog finds a seat by user id), then the result.
     */
    @Test
    public void bossBattleWonByACpuPartnerNamesItInTheMvpAndSendsTheResult() throws Exception {
        int mark = Host.server().requests.size();
        PuzzleBossActivity a = PuzzleStart.start(PuzzleStart.matched("http://game-host.example/member/matching_start2.php?game=5"));
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != View.VISIBLE, 20000));
        Host.run(3500);
        PuzzlePlayerData[] player = ReflectionHelpers.getField(a, "playerData");
        PuzzleBossEnemyData[] enemy = ReflectionHelpers.getField(a, "enemyData");
        player[1].damagePoint = 100000;
        AlertDialog matching = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 2; i >= 0; i--) {
            enemy[i].hp = 0;
            ReflectionHelpers.callInstanceMethod(a, "updateEnemyHp",
                    ClassParameter.from(int.class, i), ClassParameter.from(int.class, 1));
        }
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != matching, 20000));
        AlertDialog mvp = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(mvp).getMessage().toString();
        assertTrue(message, message.contains(a.getString("mvp_finish") + "CPU1\n"));
        assertTrue(message, message.contains(a.getString("mvp_damage") + "CPU1\n"));
        assertTrue(Host.runUntil(() -> PuzzleStart.sentSince(mark, "api.example/api/vs_result_boss.php?param="), 10000));
        mvp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != mvp, 10000));
        assertEquals(a.getResources().getString(a.getId("gold_exp_result_message", "string"), 100, 50), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static PuzzlePlayerData me(PuzzleBossActivity a) throws Exception {
        java.lang.reflect.Field f = PuzzleBossActivity.class.getDeclaredField("playerData");
        f.setAccessible(true);
        return ((PuzzlePlayerData[]) f.get(a))[0];
    }

    /** Target markers follow the taps: one enemy at a time, a partner row toggles, and the own side clears it. */
    @Test
    public void targetsAndSideFollowTheTaps() throws Exception {
        PuzzleBossActivity a = PuzzleStart.start(bossIntent(new int[] {PuzzleStart.ME, 0, 0, 0}, new int[] {4000, 2000, 2000}));
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != View.VISIBLE, 20000));
        PuzzlePlayerData me = me(a);

        a.onClickSwitchTargetEnemy(a.getView("linearLayoutTargetEnemy1"));
        assertEquals(1, me.targetEnemy);
        assertEquals(View.VISIBLE, a.getVisibility("imageViewTargetEnemy1"));
        assertEquals(View.INVISIBLE, a.getVisibility("imageViewTargetEnemy0"));
        a.onClickSwitchTargetEnemy(a.getView("linearLayoutTargetEnemy2"));
        assertEquals(2, me.targetEnemy);
        assertEquals(View.INVISIBLE, a.getVisibility("imageViewTargetEnemy1"));

        a.onClickSwitchTargetPlayer(a.getView("tableRowPlayer2"));
        assertEquals(2, me.targetPlayer);
        assertEquals(View.VISIBLE, a.getVisibility("imageViewTargetPlayer2"));
        a.onClickSwitchTargetPlayer(a.getView("tableRowPlayer2"));
        assertEquals(0, me.targetPlayer);
        assertEquals(View.INVISIBLE, a.getVisibility("imageViewTargetPlayer2"));

        // Moving to the other side keeps the partner target; tapping the side one stands on clears it.
        a.onClickSwitchTargetPlayer(a.getView("tableRowPlayer3"));
        a.onClickSwitchPosition(a.getView("imageViewPositionLeft"));
        assertEquals(0, me.position);
        assertEquals(3, me.targetPlayer);
        a.onClickSwitchPosition(a.getView("imageViewPositionLeft"));
        assertEquals(0, me.targetPlayer);
    }

    /** Beaten with a continue item in the deck: the countdown is offered, and YES revives after the item check. */
    @Test
    public void defeatWithAContinueItemOffersTheContinueAndRevives() throws Exception {
        int mark = Host.server().requests.size();
        PuzzleBossActivity a = PuzzleStart.start(bossIntent(new int[] {PuzzleStart.ME, 0, 0, 0}, new int[] {30, 30, 30, 30}, new int[] {20000, 20000, 20000}));
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != View.VISIBLE, 20000));
        PuzzlePlayerData me = me(a);
        // The party is one hit each from defeat.
        java.lang.reflect.Field f = PuzzleBossActivity.class.getDeclaredField("playerData");
        f.setAccessible(true);
        for (PuzzlePlayerData p : (PuzzlePlayerData[]) f.get(a)) {
            p.hp = 1;
        }
        assertTrue(Host.runUntil(() -> a.getVisibility("linearLayoutContinue1") == View.VISIBLE, 60000));
        assertEquals(0, me.hp);
        a.onClickContinue(a.getView("buttonContinueYes"));
        assertTrue(Host.runUntil(() -> a.getVisibility("linearLayoutContinue1") == View.GONE, 10000));
        assertEquals("0", me.itemCodes[1]);
        assertTrue(Host.runUntil(() -> me.hp > 0, 5000));
        // No defeat was reported.
        assertTrue(!PuzzleStart.sentSince(mark, "vs_result_boss.php"));
    }

    /** A strength-down combo break holds the three enemies for a second, then all three act again. */
    @Test
    public void strengthDownComboBreakReleasesAllThreeEnemies() throws Exception {
        PuzzleBossActivity a = PuzzleStart.start(bossIntent(new int[] {PuzzleStart.ME, 0, 0, 0}, new int[] {4000, 2000, 2000}));
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != View.VISIBLE, 20000));
        PuzzleBossEnemyData[] enemy = ReflectionHelpers.getField(a, "enemyData");
        ReflectionHelpers.callInstanceMethod(a, "showComboBreak", ClassParameter.from(int.class, 1));
        assertTrue(enemy[2].freezing);
        Host.run(1500);
        for (int i = 0; i < 3; i++) {
            assertTrue("enemy " + i, !enemy[i].freezing);
        }
    }
}
