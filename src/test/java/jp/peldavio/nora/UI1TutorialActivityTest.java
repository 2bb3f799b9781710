/*
 * Tests play the whole classic tutorial the way a user does. open builds the launch intent, and
 * play loops over whatever the screen currently shows: a started demo activity, an open
 * AlertDialog, the web game while the tutorial layout is hidden, or the tap, dialog and message
 * views. play records each started demo's simple class name in demos and returns the intent that
 * follows the tutorial's end. requests counts logged server calls to one path that carry
 * tutorial=on. A last test checks that getTutorialClass on a bare BaseActivity follows the
 * classicCheck setting.
 */
package jp.peldavio.nora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Tutorial 1 (page 8): 38 steps over the portal, with the talk, dungeon and field demos. */
@RunWith(RobolectricTestRunner.class)
public class UI1TutorialActivityTest {
    /**
     * JUnit creates a new test instance for each test, so the list starts empty in every test. The
     * no-answer test relies on that.
     */
    private final List<String> demos = new ArrayList<>();

    @Before
    public void setUp() {
        Host.server();
        // classicCheck true makes the demos return to UI1TutorialActivity. One test switches it
        // off afterwards to see the other class.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("classicCheck", true).commit();
    }

    /** The Intent ContentsViewer.startActivity(8) builds from the classic main screen. */
    private UI1TutorialActivity open() {
        // The extras are the ones the classic main screen passes when it opens page 8: language,
        // config language, customer, session and character "1-1".
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UI1TutorialActivity.class);
        i.putExtra("lang", "ja");
        i.putExtra("configLang", 0);
        i.putExtra("customerId", 1001);
        i.putExtra("sessionId", "standin-session");
        i.putExtra("charId", "1-1");
        return Host.start(i);
    }

    private static boolean visible(UI1TutorialActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward by the given time and runs every task that
        // falls due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Plays the tutorial as a user does, answering each explanation dialog with yes or no. */
    private Intent play(UI1TutorialActivity a, boolean yes) {
        WebView web = a.findViewById(R.id.webViewMain);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The 300-round cap turns a tutorial that stops moving into a failed assertion instead of
        // an endless loop.
        for (int i = 0; i < 300 && !a.isFinishing(); i++) {
            // A started demo is checked first, because while a demo runs the tutorial's own views
            // and dialogs are not the screen in front.
            Intent started = shadowOf(a).getNextStartedActivity();
            if (started != null) {
                String cls = started.getComponent().getClassName();
                demos.add(cls.substring(cls.lastIndexOf('.') + 1));
                assertTrue(started.getBooleanExtra("tutorial", false));
                // the demo screen in tutorial mode returns through getTutorialClass()
                Intent back = new Intent(a, UI1TutorialActivity.class);
                // Talk1 comes back with a bare intent. Dungeon comes back with loadUrl
                // /member/dan3/end.php, and Field with /member/field3/end.php. Then 4000 ms pass
                // so the tutorial can take up its next step.
                if (!cls.endsWith("Talk1Activity")) {
                    back.setAction("loadUrl").putExtra("loadUrl", cls.endsWith("DungeonActivity") ? "/member/dan3/end.php" : "/member/field3/end.php");
                }
                a.onNewIntent(back);
                idle(4000);
                continue;
            }
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                // yes presses the positive button and no presses the negative one. The no path
                // ends up starting no demo at all.
                d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                idle(10);
                continue;
            }
            // While the tutorial layout is hidden, the web game is on screen. Its result URL is
            // fed through both client callbacks so that either one can end it.
            if (!visible(a, R.id.relativeLayoutTutoMain)) {
                // the web game of the adventure ends on its result page
                String result = "http://game.example/member/game.php?result=1&tutorial=on";
                client.shouldOverrideUrlLoading(web, result);
                client.onPageFinished(web, result);
                idle(4000);
                continue;
            }
            // Order matters: the tap image comes first, then the dialog's next button. Only when
            // neither shows does play tap the message twice, picking the first adventure entry
            // when that choice is visible.
            if (visible(a, R.id.imageViewTap)) {
                a.onClickButtonTap(a.findViewById(R.id.imageViewTap));
            } else if (visible(a, R.id.linearLayoutTutoDialog)) {
                a.onClickNext((View) null);
            } else {
                if (visible(a, R.id.linearLayoutTutoBouken)) {
                    a.onClickBouken(a.findViewById(R.id.textViewTutoBouken1));
                }
                a.onClickMessageTap(null);
                a.onClickMessageTap(null);
            }
            Host.run(30);
        }
        assertTrue("the tutorial ends", a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    private static int requests(String path) {
        int n = 0;
        // The loop walks a copy of the request log, and only requests that start with the path and
        // carry tutorial=on are counted.
        for (String r : new ArrayList<>(Host.server.requests)) {
            if (r.startsWith(path) && r.contains("tutorial=on")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theWholeTutorialWithItsDemosEndsInTheClassicMainScreen() {
        // The baseline is taken before the tutorial opens, so the later +2 counts only this run's
        // two talk boots.
        int talks = requests("game.example/member/talk/boot.php");
        UI1TutorialActivity a = open();
        Intent end = play(a, true);
        // The demos must run in this order: two talks, then the dungeon, then the field.
        assertEquals(List.of("Talk1Activity", "Talk1Activity", "DungeonActivity", "FieldActivity"), demos);
        assertEquals(talks + 2, requests("game.example/member/talk/boot.php"));
        assertTrue(requests("game.example/member/dan3/boot.php") > 0);
        assertTrue(requests("game.example/member/field3/boot.php") > 0);
        assertEquals(UI1MainActivity.class.getName(), end.getComponent().getClassName());
        // The tutorial ends by handing the classic main screen /lp/new5/index.php as its page to
        // load.
        assertEquals("/lp/new5/index.php", end.getStringExtra("loadUrl"));
    }

    @Test
    public void answeringNoSkipsTheExplanationsAndTheDemos() {
        UI1TutorialActivity a = open();
        Intent end = play(a, false);
        assertTrue(demos.isEmpty());
        assertEquals(UI1MainActivity.class.getName(), end.getComponent().getClassName());
    }

    /** A demo screen (Talk1, Dungeon, Field are BaseActivity screens). */
    public static class Demo extends jp.peldavio.common.BaseActivity {
    }

    @Test
    public void theDemosReturnToTheTutorialOfTheSetting() {
        // setup() takes the bare screen through its creation. With classicCheck true from setUp
        // the tutorial class is UI1, and once the flag is false it is UI2.
        Demo demo = org.robolectric.Robolectric.buildActivity(Demo.class).setup().get();
        assertEquals(UI1TutorialActivity.class.getName(), demo.getTutorialClass().getComponent().getClassName());
        demo.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("classicCheck", false).commit();
        assertEquals(UI2TutorialActivity.class.getName(), demo.getTutorialClass().getComponent().getClassName());
    }
}
