/*
 * Tests drive the main screen's URL router. Start.tap hands a link to the router and returns the
 * activity it started, while Start.link only reports whether the router took the link. The router
 * starts ContentsViewer screens with customer and session extras, matches a game and starts its
 * battle, and sends some links to the system browser. Other pages it keeps in the WebView or draws
 * natively from JSON. Further tests cover the config dialog, the mypage and footer menus, and the
 * header's reload and the spacing of its point texts.
 */
package jp.peldavio.nora.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.webkit.WebView;
import jp.peldavio.nora.UI2MainActivity;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 and 11: the main screen's URL router opens ContentsViewer pages and matching games. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    private UI2MainActivity main;

    @Before
    public void setUp() {
        Host.server();
        Start.host();
        // Each test starts from a main screen already open with the session "standin-session".
        main = Start.mainScreen("standin-session");
    }

    @Test
    public void aPageLinkOpensItsScreenThroughContentsViewer() {
        Intent slot = Start.tap(main, "http://game-host.example/member/slot.php");
        // The slot page opens a screen from another package and passes customerId 1001 and the
        // session along.
        assertEquals("com.example.slot_prot.MainActivity", slot.getComponent().getClassName());
        assertEquals(1001, slot.getIntExtra("customerId", 0));
        assertEquals("standin-session", slot.getStringExtra("sessionId"));

        // Page 18: buying gold opens the billing screen with the page it sells.
        Intent pay = Start.tap(main, "http://game-host.example/member/pay3.php");
        assertEquals("jp.peldavio.nora.InAppBilling3Activity", pay.getComponent().getClassName());
        assertEquals("pay3.php", pay.getStringExtra("url"));
        assertEquals(1001, pay.getIntExtra("customerId", 0));
    }

    @Test
    public void aMatchingLinkMatchesAndStartsTheBattleAgainstTheCpu() {
        // Following the link shows a ProgressDialog at once, while matching continues in the
        // background.
        Start.link(main, "http://game-host.example/member/matching_start.php?game=3");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // UDP address exchange, then the lobby: the stand-in seats a CPU opponent (e_id 0).
        assertTrue(Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Intent battle = shadowOf(main).getNextStartedActivity();
        assertEquals("jp.peldavio.puzzle.PuzzleBattleActivity", battle.getComponent().getClassName());
        int[] userId = battle.getIntArrayExtra("userId");
        assertEquals(1001, userId[0]);
        // The CPU takes the second seat with id 0, and port[0] must be a real port number. The
        // poll check below ties the same port to the last flag=1 poll for game 3, chosen by
        // reduce((a, b) -> b).
        assertEquals(0, userId[1]);
        int[] port = battle.getIntArrayExtra("port");
        assertTrue(port[0] > 0);
        assertEquals(0, battle.getIntExtra("useKey", -1));
        assertTrue(battle.hasExtra("itemPointW"));
        String poll = Host.server.requests.stream().filter(r -> r.startsWith("game.example/udp/matching.php") && r.contains("&game=3&") && r.endsWith("flag=1")).reduce((a, b) -> b).orElse("");
        assertTrue(poll, poll.contains("id=1001") && poll.contains("game=3") && poll.contains("port=" + port[0]) && poll.endsWith("&flag=1"));
        // Once the battle starts, the matching dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theRouterKeepsWebPagesOpensOtherSitesOutsideAndDrawsNativePages() {
        // pay5.php is the billing screen only with app=native; otherwise the WebView loads it.
        assertFalse(Start.link(main, "http://game-host.example/member/pay5.php"));
        Host.run(200);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("pay5.php", Start.tap(main, "http://game-host.example/member/pay5.php?app=native").getStringExtra("url"));

        // Another site, or app=no, goes to the system's browser.
        Intent outside = Start.tap(main, "http://game-host.example/member/help.php?app=no");
        // ACTION_VIEW with no component leaves the choice of app to the system. app=no on the game
        // host and any other host both go this way.
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(null, outside.getComponent());
        assertEquals(Intent.ACTION_VIEW, Start.tap(main, "https://other.example/").getAction());

        // status.php is drawn natively from the status JSON.
        Start.link(main, "http://game-host.example/member/status.php");
        // status.php is filled natively from /api/status.php with the customer id and session, so
        // the test waits for the expected text in textViewStatusChar.
        assertTrue(Host.runUntil(() -> "剣士".equals(Start.text(main, "textViewStatusChar")), 10000));
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith("game-host.example/api/status.php?customerid=1001&PHPSESSID=standin-session")));
    }

    @Test
    public void theConfigPageShowsTheSettingsAndSavesWhatThePlayerChanges() {
        Start.link(main, "http://game-host.example/member/app_config.php");
        Dialog config = ShadowDialog.getLatestDialog();
        CheckBox bgm = config.findViewById(Start.id(main, "checkBoxConfigBgm"));
        // BGM starts checked, and one click turns it off. Save closes the dialog and writes
        // bgmCheck false. seCheck keeps true because it was not touched, and confExists becomes
        // true.
        assertTrue(bgm.isChecked());
        bgm.performClick();
        config.findViewById(Start.id(main, "buttonConfigSave")).performClick();
        Host.run(200);
        assertFalse(config.isShowing());
        SharedPreferences saved = main.getSharedPreferences("config", 0);
        assertFalse(saved.getBoolean("bgmCheck", true));
        assertTrue(saved.getBoolean("seCheck", false));
        assertTrue(saved.getBoolean("confExists", false));
    }

    @Test
    public void aMypageSectionHeaderShowsItsButtonThatLoadsItsPage() {
        Start.view(main, "imageViewMenuMypage").performClick();
        // After the section header text appears, 500 ms pass, and the log button is still not
        // shown.
        assertTrue(Host.runUntil(() -> "戦況".equals(Start.text(main, "textViewMypageSenkyou")), 10000));
        Host.run(500);
        View log = Start.view(main, "imageViewMypageSenkyouButton");
        assertFalse(log.isShown());
        // Tapping the section image shows the button, which loads battle_log.php?seft=09 with the
        // session into the main WebView.
        Start.view(main, "imageiewMypageSenkyou1").performClick();
        assertTrue(log.isShown() && Start.view(main, "textViewMypageSenkyou").isShown());
        log.performClick();
        WebView web = Start.view(main, "webViewMain");
        assertEquals("http://game-host.example/member/battle_log.php?seft=09&PHPSESSID=standin-session", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aFooterButtonOpensItsNativeMenu() {
        Start.view(main, "imageViewMenuShop").performClick();
        // The shop menu is built after the footer click, so the test waits for one of its items
        // and then lets 500 ms pass.
        assertTrue(Host.runUntil(() -> Start.view(main, "textViewMenuItemShopBukiya") != null, 5000));
        Host.run(500);
        assertEquals("ショップ", Start.text(main, "textViewTitle"));
        assertTrue(Start.view(main, "scrollViewMenu").isShown());
        // A menu item is a page of the web portal.
        Start.view(main, "textViewMenuItemShopBukiya").performClick();
        Host.run(500);
        assertFalse(Start.view(main, "scrollViewMenu").isShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theHeadersReloadShowsAndATapThereReloadsAndEachBattlePointReadsOnItsOwn() {
        Host.run(500);
        WebView web = Start.view(main, "webViewMain");
        // The count taken before the touch lets the test see a new ui.php request caused by the
        // reload, not an earlier one.
        int uiRequests = Host.count("/api/ui.php");
        Host.touch(main, Start.view(main, "imageViewReload"));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(Host.runUntil(() -> Host.count("/api/ui.php") > uiRequests, 5000));

        // Between the end of one point's text and the start of the next lies at least half a letter.
        float end = Float.NEGATIVE_INFINITY;
        // Points 1 to 8 and then Win are read left to right. Each text start is its window x plus
        // its total left padding plus the line's left offset, and it must lie at least half the
        // text size after the previous end. For example, a text size of 28 px needs a gap of 14
        // px.
        for (String name : new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "Win"}) {
            TextView point = Start.view(main, name.equals("Win") ? "textViewHeaderWinPoint" : "textViewHeaderMenu" + name + "Point");
            int[] xy = new int[2];
            point.getLocationInWindow(xy);
            float left = xy[0] + point.getTotalPaddingLeft();
            assertTrue(name + " runs into the point before it", left + point.getLayout().getLineLeft(0) - end >= point.getTextSize() / 2);
            end = left + point.getLayout().getLineRight(0);
        }
    }
}
