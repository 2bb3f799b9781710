/*
 * Drives the story screens under Robolectric. Each test starts an activity from a page link, waits
 * for its loading layout to go, and clicks views by resource name. It then checks the text,
 * dialogs and Intents that follow. The mimic test chains two screens: the field's start Intent
 * feeds the battle, and the battle's return Intent goes back to the field through onNewIntent
 * before the field's result dialogs are read. The escape test counts turns on one battle screen,
 * and the last test calls the message lookup directly.
 */
package jp.peldavio.nora.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import jp.peldavio.common.RandomMessage;
import jp.peldavio.nora.FieldActivity;
import jp.peldavio.nora.MonsterBattleActivity;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules the story screens rest on: the field's mimic fight and its spoils, escaping, the navigator's lines. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoryRulesTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the same host setup.
        Story.host();
    }

    @Test
    public void aMimicChestStartsAFightWhoseSpoilsComeBackToTheFieldResult() {
        // Player 1002's chests are all mimics.
        FieldActivity field = Host.start(Story.link("http://game-host.example/member/field3/play.php", 1002));
        // Waits up to 8000 ms for the loading layout to be gone; a false result fails the test
        // instead of clicking too early.
        assertTrue(Host.runUntil(() -> Story.visibility(field, "linearLayoutLoading") == View.GONE, 8000));
        Story.click(field, "linearLayoutGameStart");
        // Keeps the second field button held until any alert dialog shows, so the number of steps
        // is not fixed here.
        FieldDungeonTest.hold(Story.view(field, "imageViewFieldButton2"),
                () -> org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() != null);
        FieldDungeonTest.press(FieldDungeonTest.dialog(Story.string("field_treasure_message2")), DialogInterface.BUTTON_POSITIVE);
        // peek leaves the started Intent queued, so it is checked here and then taken by Host.next
        // below.
        assertTrue(Host.runUntil(() -> shadowOf(field).peekNextStartedActivity() != null, 5000));
        Intent fight = shadowOf(field).peekNextStartedActivity();
        assertEquals(2, fight.getIntExtra("game", 0));
        assertEquals(1, fight.getIntExtra("mimic", 0));

        // The battle reads the m_ values: the mimic, its exp.
        MonsterBattleActivity battle = Host.next(field);
        assertTrue(Host.runUntil(() -> Story.visibility(battle, "linearLayoutLoading") == View.GONE, 5000));
        assertTrue(Story.text(battle, "textViewBattleInfo").startsWith(Story.string("battle_encount", "ミミック")));
        // Skipping plays the fight out at once, so the info text goes straight from the encounter
        // line to the win line.
        Story.click(battle, "textViewBattleSkip");
        assertTrue(Story.text(battle, "textViewBattleInfo").startsWith(Story.string("battle_win", "ミミック")));
        Story.click(battle, "textViewBattleNext");
        assertTrue(battle.isFinishing());
        // Back to the field's own screen (single top) with the spoils; the field and dungeon send no battle_end.
        Intent back = shadowOf(battle).getNextStartedActivity();
        assertEquals(FieldActivity.class.getName(), back.getComponent().getClassName());
        // Without this flag a second field screen would start instead of the existing one
        // receiving the Intent.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertEquals(1, back.getIntExtra("result", 0));
        assertEquals(15, back.getIntExtra("exp", 0));
        assertFalse(Story.requested("game.example/api/battle_end.php"));

        // Handing the Intent to onNewIntent directly stands in for its delivery to the running
        // field, so the end dialogs include the spoils.
        field.onNewIntent(back);
        Story.click(field, "buttonEnd");
        FieldDungeonTest.press(FieldDungeonTest.dialog(Story.string("field_alert2")), DialogInterface.BUTTON_POSITIVE);
        // Dismissing the item count leads on to the dialogs for the mimic and the 15 exp carried
        // by the battle Intent.
        FieldDungeonTest.press(FieldDungeonTest.dialog("アイテム1 × 0"), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(FieldDungeonTest.dialog("ミミック × 1"));
        assertNotNull(FieldDungeonTest.dialog("獲得EXP：15"));
    }

    @Test
    public void escapingFailsBeforeTheSetTurnAndSucceedsOnIt() {
        MonsterBattleActivity a = Host.start(Story.link("http://game-host.example/member/battle/play.php"));
        assertTrue(Host.runUntil(() -> Story.visibility(a, "linearLayoutLoading") == View.GONE, 5000));
        // numturn 3, escape_win 1: turns 1 and 2 fail, the enemy strikes back, turn 3 gets away.
        for (int turn = 1; turn <= 3; turn++) {
            // Reads the private commandLock field by reflection and waits for 0, so the escape
            // click never lands while commands are locked.
            assertTrue(Host.runUntil(() -> (int) org.robolectric.util.ReflectionHelpers.getField(a, "commandLock") == 0, 5000));
            Story.click(a, "textViewBattleCommandEscape");
            if (turn < 3) {
                assertEquals(Story.string("battle_do_not_escape"), Story.text(a, "textViewBattleInfo").trim());
                Story.click(a, "textViewBattleNext");
            }
        }
        assertEquals(Story.string("battle_escape", "スライム"), Story.text(a, "textViewBattleInfo"));
        // The end request must be seen before Next is clicked, which then opens the win page with
        // escape=1.
        Story.awaitRequest("game.example/api/battle_end.php?lang=ja&param=");
        Story.click(a, "textViewBattleNext");
        Story.openedInMain(a, "loadUrl", "loadUrl", "/member/battle/win.php?jingle=13&exp=15&gold=30&flash=0&boss=0&enemy_id=12&escape=1");
    }

    @Test
    public void navigatorLinesComeInTheConfiguredLanguage() {
        // The third argument picks the language: 0 gives the Japanese line, 1 the English one.
        assertEquals("ナビ3 セリフ235", RandomMessage.getRandomMessage(3, 235, 0));
        assertEquals("Navigator 4, line 1", RandomMessage.getRandomMessage(4, 1, 1));
    }
}
