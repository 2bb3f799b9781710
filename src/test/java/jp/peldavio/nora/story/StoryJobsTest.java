/*
 * Plays each story screen from the intent it is given and follows it to its result. Story.link
 * builds the intent for a URL and Story.page for a ContentsViewer page number. The result is one
 * of three things: the main-screen intent that Story.openedInMain checks, a request recorded by
 * the host, or the screen finishing. Taps go through Story.click, which first asserts that the
 * control lies wholly inside its window. The two battles are driven by loops of at most 30 rounds
 * that stop once the activity finishes, noting whether a win line appeared in any round.
 */
package jp.peldavio.nora.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.media.MediaPlayer;
import jp.peldavio.nora.MonsterBattleActivity;
import jp.peldavio.nora.NavSelectActivity;
import jp.peldavio.nora.PrologueActivity;
import jp.peldavio.nora.SceneVideoActivity;
import jp.peldavio.nora.Talk1Activity;
import jp.peldavio.nora.Talk2Activity;
import jp.peldavio.nora.TrainingActivity;
import jp.peldavio.nora.UI2MainActivity;
import jp.peldavio.nora.start.Start;
import jp.peldavio.nora.UranaiActivity;
import jp.peldavio.nora.UserBattleActivity;
import org.robolectric.util.ReflectionHelpers;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

/** Each story screen started with the Intent ContentsViewer builds for its page, played to its result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoryJobsTest {

    @Before
    public void setUp() {
        Story.host();
    }

    @Test
    public void dojoTrainsAndReturnsToMyPage() {
        // The variable's type sets what Host.start returns, so the intent built for train/play.php
        // must open a TrainingActivity.
        TrainingActivity a = Host.start(Story.link("http://game-host.example/member/train/play.php"));
        assertTrue(Host.runUntil(() -> Story.visibility(a, "linearLayoutLoading") == View.GONE, 5000));
        // The test waits for the train_result1.png request, so the command tap below comes after
        // the screen has asked for its images.
        Story.awaitRequest("game.example/member/html5/game/images/train/train_result1.png");
        Story.click(a, "textViewTrainingCommandPhysical");
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTrainingBelow").equals("体力修行"), 5000));
        // The lower text is awaited before the upper one, each with its own 5000 ms limit.
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTrainingTop").equals("体力修行だ"), 5000));
        Story.click(a, "textViewTrainingNext");
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTrainingBelow").equals("攻撃力が1上がった"), 5000));
        // After the attack line, 1500 ms pass before the second NEXT tap, which must close the
        // screen to my page.
        Host.run(1500);
        Story.click(a, "textViewTrainingNext");
        // showMypage has no extra to check, so key and value are null and only the action is
        // compared.
        Story.openedInMain(a, "showMypage", null, null);
    }

    @Test
    public void navigatorSpeaksALineAndTheChoiceIsSent() throws Exception {
        // Page 1 with extraInt 2 must open the navigator choice on navigator 2, whose label is
        // checked next.
        NavSelectActivity a = Host.start(Story.page(1, 2));
        assertEquals(Story.string("char_create_nav_label2"), Story.text(a, "textViewTalkInfo"));
        // A swipe to the left on the navigator shows the next one, a swipe back the one before.
        swipe(Story.view(a, "imageViewTalkChar"), -200);
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTalkInfo").equals(Story.string("char_create_nav_label3")), 5000));
        swipe(Story.view(a, "imageViewTalkChar"), 200);
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTalkInfo").equals(Story.string("char_create_nav_label2")), 5000));
        Story.click(a, "textViewTalkNext");
        // The line is awaited as "ナビ2 セリフ" followed by one or more digits, since the line number
        // is not fixed.
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTalkMessage").matches("ナビ2 セリフ\\d+"), 10000));
        Story.click(a, "textViewTalkExit");
        // Only nav_char.php's reply opens the main screen with the choice.
        Story.openedInMain(a, "setNavChar", "navCharId", "2");
        assertTrue(Story.requested("app.example/member/nav_char.php"));
    }

    @Test
    public void versusBattlePlaysThreeTurnsAndOpensItsGameUrl() {
        UserBattleActivity a = Host.start(Story.link("http://game-host.example/member/versus/play.php"));
        // The encounter text is the battle_encount format filled with ライバル.
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewVersusInfo").equals(Story.string("battle_encount", "ライバル")), 5000));
        assertEquals("ノラ", Story.text(a, "textViewVersusName"));
        Story.click(a, "textViewVersusCommandAttack");
        boolean won = false;
        // Each round waits up to 4000 ms for NEXT, without asserting it, then taps it. The loop
        // ends when the screen finishes or after 30 rounds.
        for (int i = 0; i < 30 && !a.isFinishing(); i++) {
            Host.runUntil(() -> Story.visibility(a, "linearLayoutVersusNext") == View.VISIBLE, 4000);
            // won is or-ed in each round, so a win line shown in any round counts, not only in the
            // last.
            won |= Story.text(a, "textViewVersusInfo").startsWith(Story.string("battle_win", "ライバル"));
            Story.click(a, "textViewVersusNext");
            Host.run(50);
        }
        assertTrue(won);
        Story.openedInMain(a, "loadUrl", "loadUrl", "/member/versus/result.php?win=1");
    }

    @Test
    public void talkToACharacterThenFollowTheOtherOnesLink() {
        Talk1Activity a = Host.start(Story.link("http://game-host.example/member/talk/play.php"));
        assertTrue(Host.runUntil(() -> Story.visibility(a, "linearLayoutLoading") == View.GONE, 5000));
        assertEquals("キャラ1", Story.text(a, "textViewTalkSelect1"));
        // An empty third choice means only two characters were offered.
        assertEquals("", Story.text(a, "textViewTalkSelect3"));
        Story.click(a, "textViewTalkSelect1");
        // The talk opens on a comment picked at random (1-4); the next button steps to the one after.
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTalkFooter").matches("キャラ1 セリフ[1-4]"), 10000));
        // The comment number after the prefix, 1 to 4, is parsed so the next step can expect first
        // + 1. For example, セリフ3 must be followed by セリフ4.
        int first = Integer.parseInt(Story.text(a, "textViewTalkFooter").substring("キャラ1 セリフ".length()));
        assertEquals("キャラ1です", Story.text(a, "textViewTalkHeader"));
        Story.click(a, "textViewTalkMenu2");
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTalkFooter").equals("キャラ1 セリフ" + (first + 1)), 10000));
        Story.click(a, "textViewTalkMenu1");
        // Menu1 returns to the character list, which is awaited before the second character's link
        // is followed.
        assertTrue(Host.runUntil(() -> Story.visibility(a, "linearLayoutTalkSelect") == View.VISIBLE, 5000));
        Story.click(a, "textViewTalkSelect2");
        Story.openedInMain(a, "loadUrl", "loadUrl", "/member/talk/next.php");
    }

    /** A finger moved across the view by dx from its middle. */
    static void swipe(View v, int dx) {
        Story.seen(v);
        // Touch coordinates are in the view's own space, starting at its centre.
        int x = v.getWidth() / 2;
        int y = v.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 100 ms after the down, with no move events in between, so the screen
        // must read the swipe from these two points alone.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void eachTalkClosesWithItsCloseButton() {
        Talk1Activity a = Host.start(Story.link("http://game-host.example/member/talk/play.php"));
        assertTrue(Host.runUntil(() -> Story.visibility(a, "linearLayoutLoading") == View.GONE, 5000));
        Story.click(a, "textViewTalkMenu3");
        // isFinishing is checked straight after the click with no simulated time run, so the close
        // must call finish while handling the click.
        assertTrue(a.isFinishing());
        Talk2Activity b = Host.start(Story.link("http://game-host.example/member/talk2/play.php"));
        assertTrue(Host.runUntil(() -> Story.visibility(b, "linearLayoutLoading") == View.GONE, 5000));
        Story.click(b, "textViewTalkMenu3");
        assertTrue(b.isFinishing());
    }

    @Test
    public void aWebDialogLinkShowsThePageInADialogThatCloses() throws Exception {
        // The main screen of player 1001; it sizes the dialog to its window.
        RuntimeEnvironment.getApplication().getSharedPreferences("userData", 0).edit().putInt("customerId", 1001)
                .putString("sessionId", "standin-session").putString("charId", "1-1").apply();
        // The main screen started with normalBoot reads player 1001's id, session and character
        // from the userData preferences written above.
        UI2MainActivity main = Host.start(new Intent(RuntimeEnvironment.getApplication(), UI2MainActivity.class).setAction("normalBoot"));
        // mypage's menu and the pages open such a dialog with the page's path in web_dialog=.
        assertTrue(Start.link(main, "http://game-host.example/member/mypage.php?web_dialog=%2Fmember%2Fhelp.php%3Fp%3D1"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        WebView web = d.findViewById(Start.id(main, "webViewDialog"));
        // customerid and PHPSESSID are added after the page's own query, from the userData values.
        assertEquals("http://game-host.example/member/help.php?p=1&customerid=1001&PHPSESSID=standin-session", shadowOf(web).getLastLoadedUrl());
        View close = d.findViewById(Start.id(main, "buttonDialog"));
        // seen lays out the dialog's window at its wrapped size, so the close button must fit
        // inside the dialog itself.
        Story.seen(close);
        close.performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void chapterMenuShowsALineThenJumpsToAChapter() {
        Talk2Activity a = Host.start(Story.link("http://game-host.example/member/talk2/play.php"));
        assertTrue(Host.runUntil(() -> Story.visibility(a, "linearLayoutLoading") == View.GONE, 5000));
        assertEquals("章1-1", Story.text(a, "textViewTalkSelect1"));
        Story.click(a, "textViewTalkSelect1");
        // Choosing 章1-1 changes the list, and its third entry must then be 章2-3.
        assertEquals("章2-3", Story.text(a, "textViewTalkSelect3"));
        Story.click(a, "textViewTalkSelect3");
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTalkFooter").equals("章2-3 のセリフ"), 10000));
        // Menu1 returns to the chapter list, where the second entry links to page2_2.php.
        Story.click(a, "textViewTalkMenu1");
        Story.click(a, "textViewTalkSelect2");
        Story.openedInMain(a, "loadUrl", "loadUrl", "/member/talk2/page2_2.php");
    }

    @Test
    public void fortuneShopTellsTheFortuneAndCloses() {
        UranaiActivity a = Host.start(Story.link("http://game-host.example/member/uranai_native.php"));
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewUranaiMessage").equals("大吉です"), 10000));
        assertEquals("今日の運勢", Story.text(a, "textViewUranaiInfo"));
        Story.click(a, "textViewUranaiExit");
        assertTrue(a.isFinishing());
    }

    @Test
    public void prologueTurnsItsFourPagesAndCloses() {
        // prologue_native.php: mode 1, the screen only closes at the end.
        PrologueActivity a = Host.start(Story.link("http://game-host.example/member/prologue_native.php"));
        for (int page = 1; page <= 4; page++) {
            String line = Story.string("prologue" + page);
            // Each of the four pages must show its prologueN string resource in full before it is
            // tapped.
            assertTrue(line, Host.runUntil(() -> Story.text(a, "textViewPrologue").equals(line), 5000));
            // The first tap marks the typing done, the second turns the page.
            Story.click(a, "linearLayoutPrologueNext");
            Story.click(a, "linearLayoutPrologueNext");
        }
        assertTrue(a.isFinishing());
        // The screen finishes without starting any other activity.
        assertEquals(null, org.robolectric.Shadows.shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sceneVideoPlaysAndItsCloseOpensTheNextUrl() {
        SceneVideoActivity a = Host.start(Story.link("http://game-host.example/member/video_native.php?video=1&next_url=%2Fmember%2Fstory.php%3Fid%3D2"));
        // The video plays on this surface, given here at 320x480 before the player is awaited.
        Host.surface(Story.view(a, "surfaceView"), 320, 480);
        assertTrue(Host.runUntil(() -> {
            // mediaPlayer is read by reflection from the activity's field of that name, so
            // renaming the field breaks this wait.
            MediaPlayer mp = ReflectionHelpers.getField(a, "mediaPlayer");
            return mp != null && mp.isPlaying();
        }, 5000));
        Story.click(a, "textViewBlink");
        // The next_url value is decoded to /member/story.php?id=2 and passed as the loadUrl extra.
        Story.openedInMain(a, "loadUrl", "loadUrl", "/member/story.php?id=2");
    }

    @Test
    public void storyBattleIsWonAndSentAndOpensTheWinPage() {
        // battle/play.php?boss=1
        MonsterBattleActivity a = Host.start(Story.link("http://game-host.example/member/battle/play.php?boss=1"));
        assertTrue(Host.runUntil(() -> Story.visibility(a, "linearLayoutLoading") == View.GONE, 5000));
        assertTrue(Story.text(a, "textViewBattleInfo").startsWith(Story.string("battle_encount", "スライム")));
        Story.click(a, "textViewBattleCommandAttack");
        boolean won = false;
        for (int i = 0; i < 30 && !a.isFinishing(); i++) {
            // NEXT after each blow; the command again once the enemy's turn is over.
            if (Host.runUntil(() -> Story.visibility(a, "linearLayoutBattleNext") == View.VISIBLE, 1500)) {
                won |= Story.text(a, "textViewBattleInfo").startsWith(Story.string("battle_win", "スライム"));
                Story.click(a, "textViewBattleNext");
            } else {
                Story.click(a, "textViewBattleCommandAttack");
            }
            Host.run(50);
        }
        assertTrue(won);
        // The battle_end.php request is awaited before the win page is checked, with every
        // parameter of the page compared.
        Story.awaitRequest("game.example/api/battle_end.php?lang=ja&param=a3661");
        Story.openedInMain(a, "loadUrl", "loadUrl", "/member/battle/win.php?jingle=13&exp=15&gold=30&flash=0&boss=1&enemy_id=12&escape=0");
    }
}
