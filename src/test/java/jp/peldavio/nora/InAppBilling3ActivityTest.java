/*
 * Drives InAppBilling3Activity through its pages. open builds the launch Intent and waits for the
 * billing service to bind. shown and overlay read the layout and the waiting overlay laid over it,
 * and requestsTo counts server requests by prefix. The tests cover a backed-out purchase, a paid
 * purchase that fails signature checks, a confirmed gold purchase and a confirmed item purchase,
 * resends when the server cannot be reached, and single-product pages. The billing service and the
 * nora.server property are shared by the whole process, so restore puts both back after each test.
 */
package jp.peldavio.nora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.android.vending.billing.IInAppBillingService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import jp.peldavio.iab.IabHelperTest;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Buying gold and items: page 18 of ContentsViewer (pay3.php, pay5.php, item_id=). */
@RunWith(RobolectricTestRunner.class)
public class InAppBilling3ActivityTest {
    private final IInAppBillingService unpaid = IInAppBillingService.Stub.service;
    private String setting;

    @Before
    public void setUp() {
        // Host's server setting is kept so that restore can put nora.server back after a test
        // points it elsewhere.
        setting = Host.server().setting();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("classicCheck", true).commit();
        app.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("version", "5.7.7").commit();
    }

    @After
    public void restore() {
        IInAppBillingService.Stub.service = unpaid;
        System.setProperty("nora.server", setting);
    }

    /** The Intent ContentsViewer.startActivity(18) builds from the main screen. */
    private InAppBilling3Activity open(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InAppBilling3Activity.class);
        i.putExtra("url", url);
        i.putExtra("lang", "ja");
        i.putExtra("configLang", 0);
        i.putExtra("customerId", 1001);
        i.putExtra("sessionId", "standin-session");
        i.putExtra("charId", "1-1");
        InAppBilling3Activity a = Host.start(i);
        Host.run(200); // the store's service binds
        return a;
    }

    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // isShown also requires every ancestor to be visible, so a row inside a hidden block
        // counts as not shown.
        return v != null && v.getVisibility() == View.VISIBLE && v.isShown();
    }

    /** The waiting overlay the screen adds in code over its layout: a text and a close button. */
    private static android.widget.LinearLayout overlay(Activity a) {
        android.view.ViewGroup content = a.findViewById(android.R.id.content);
        // The overlay is taken to be the content frame's last child; if that child is not a
        // LinearLayout, the result is null.
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof android.widget.LinearLayout ? (android.widget.LinearLayout) last : null;
    }

    private static TextView overlayText(Activity a) {
        // Child 0 of the overlay is its message text.
        return (TextView) overlay(a).getChildAt(0);
    }

    private static Button overlayClose(Activity a) {
        // Child 1 is the close button.
        return (Button) overlay(a).getChildAt(1);
    }

    private static int requestsTo(String path) {
        int n = 0;
        // The count runs over a copy, so requests recorded while the loop runs do not disturb it.
        for (String r : new ArrayList<>(Host.server.requests)) {
            if (r.startsWith(path)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void goldScreenUnpaidStoreBuyScreenLeftUnpaidBackToTheListThenToTheMainScreen() {
        InAppBilling3Activity a = open("pay3.php");
        for (int id : new int[] {R.id.linearLayoutGold5000, R.id.linearLayoutGold10000, R.id.linearLayoutGold100000}) {
            assertTrue(shown(a, id));
        }

        // Choosing a product hides the list, shows the wait message and starts the store's
        // purchase screen.
        a.findViewById(R.id.linearLayoutGold10000).performClick();
        assertFalse(shown(a, R.id.linearLayoutBilling));
        assertEquals(a.getString(R.string.billing_wait_message), overlayText(a).getText().toString());
        ShadowActivity.IntentSenderRequest screen = shadowOf(a).getLastIntentSenderRequest();
        assertNotNull("the store's purchase screen opens", screen);

        // the purchase screen is left without paying
        shadowOf(a).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        Host.run(100);
        assertTrue(shown(a, R.id.linearLayoutBilling));
        assertFalse(overlayText(a).isShown());
        // The activity stores the result code under "resultCode"; 99 is only the default for a
        // missing value.
        assertEquals(Activity.RESULT_CANCELED, a.getSharedPreferences("InAppBilling", Context.MODE_PRIVATE).getInt("resultCode", 99));

        // Closing the screen goes back to UI1MainActivity with no action, so the main screen hears
        // of no purchase.
        a.closeWindow(null);
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(UI1MainActivity.class.getName(), back.getComponent().getClassName());
        assertNull(back.getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPaidPurchaseWithoutTheAppsSignatureIsNeitherConsumedNorReported() throws Exception {
        String json = IabHelperTest.purchaseJson("jp.peldavio.app.gold_1000");
        IabHelperTest.PaidStore store = new IabHelperTest.PaidStore(json, IabHelperTest.sign(IabHelperTest.testKeys(), json));
        IInAppBillingService.Stub.service = store;
        // The number of report requests before opening; it must still be the same after the
        // refused purchase.
        int reports = requestsTo("game.example/lib/");

        InAppBilling3Activity a = open("pay3.php");
        a.findViewById(R.id.linearLayoutGold10000).performClick();
        int rc = shadowOf(a).getLastIntentSenderRequest().requestCode;
        // The purchase is signed with a random key, not the app's, so it must end in the error
        // message, a dialog, no consumption and no report.
        shadowOf(a).callOnActivityResult(rc, Activity.RESULT_OK, store.paidResult());
        Host.run(300);

        assertEquals(a.getString(R.string.billing_error_message), overlayText(a).getText().toString());
        assertTrue(overlayClose(a).isShown());
        AlertDialog complaint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) complaint.findViewById(android.R.id.message)).getText().toString().startsWith("Error: Error purchasing"));
        assertNull(store.consumed);
        assertEquals(reports, requestsTo("game.example/lib/"));

        overlayClose(a).performClick();
        // After an error, the close button also returns without an action.
        assertNull(shadowOf(a).getNextStartedActivity().getAction());
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> sent(InAppBilling3Activity a) throws Exception {
        java.lang.reflect.Field f = InAppBilling3Activity.class.getDeclaredField("args");
        f.setAccessible(true);
        return (HashMap<String, String>) f.get(a);
    }

    @Test
    public void aConsumedPurchaseIsConfirmedByTheServersOkAndTheMainScreenHearsOfIt() throws Exception {
        // gold: the price with 8% added, sent with the receipt; "ok" confirms; back with buyGold
        InAppBilling3Activity a = open("pay3.php");
        a.findViewById(R.id.linearLayoutGold10000).performClick();
        int confirmations = requestsTo("game.example/lib/iab_buy_gold.php");
        // stateChangePurchased is called directly, skipping the store, to start the confirmation
        // with the server.
        a.stateChangePurchased("jp.peldavio.app.gold_1000", "GPA.0001", "{\"receipt\":1}", "c2ln");
        assertTrue(Host.runUntil(() -> a.getString(R.string.billing_success_message_gold).contentEquals(overlayText(a).getText()), 5000));
        assertEquals(confirmations + 1, requestsTo("game.example/lib/iab_buy_gold.php"));
        HashMap<String, String> args = sent(a);
        // Gold adds 8% to the price: 1000 * 1.08 = 1080.
        assertEquals("1080", args.get("yen"));
        assertEquals("gold", args.get("type"));
        assertEquals("1001", args.get("cid"));
        assertEquals("GPA.0001", args.get("order_id"));
        // Idling for 5.5 s gives a resend enough time to happen (the retry test waits 5 s per
        // round), yet the count must stay the same once the server has confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500)); // confirmed: no further send
        Host.run(300);
        assertEquals(confirmations + 1, requestsTo("game.example/lib/iab_buy_gold.php"));
        overlayClose(a).performClick();
        assertEquals("buyGold", shadowOf(a).getNextStartedActivity().getAction());

        // items: the price as it is; back with buyItem and the classic screen's page
        InAppBilling3Activity b = open("pay5.php");
        b.findViewById(R.id.linearLayoutBuyItem500).performClick();
        b.stateChangePurchased("jp.peldavio.app.item_500", "GPA.0002", "{}", "c2ln");
        assertTrue(Host.runUntil(() -> b.getString(R.string.billing_success_message_item).contentEquals(overlayText(b).getText()), 5000));
        // Items are sent at their price unchanged: item_500 gives 500.
        assertEquals("500", sent(b).get("yen"));
        assertEquals("item", sent(b).get("type"));
        overlayClose(b).performClick();
        Intent back = shadowOf(b).getNextStartedActivity();
        assertEquals("buyItem", back.getAction());
        // The item return also asks the main screen to load the classic page given in loadUrl.
        assertEquals("/member/tool_box.php?teiki_end=yes", back.getStringExtra("loadUrl"));
    }

    @Test
    public void withoutTheServersOkThePurchaseIsSentFiveTimesThenReportedAsNotSent() {
        InAppBilling3Activity a = open("pay3.php");
        a.findViewById(R.id.linearLayoutGold5000).performClick();
        // No server answers at this address, so every send fails; restore resets the property
        // afterwards.
        System.setProperty("nora.server", "127.0.0.2:1"); // the game's server cannot be reached
        a.stateChangePurchased("jp.peldavio.app.gold_500", "GPA.0003", "{}", "c2ln");
        // Six rounds, each running Host for 300 ms and idling the main looper for 5 s, cover the
        // five sends and the final report the test's name expects.
        for (int i = 0; i < 6; i++) {
            Host.run(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        }
        Host.run(300);
        assertEquals(a.getString(R.string.billing_error_message2), overlayText(a).getText().toString());
        assertTrue(overlayClose(a).isShown());
        overlayClose(a).performClick();
        assertEquals("buyGold", shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void aPageWithOneProductShowsOnlyItsRowAndOneWithoutClosesAtOnce() {
        // item_id picks one product, so only its row stays visible.
        InAppBilling3Activity a = open("pay4.php?item_id=gold_3000&a=1");
        assertTrue(shown(a, R.id.linearLayoutGold30000));
        assertFalse(shown(a, R.id.linearLayoutGold5000));
        assertFalse(shown(a, R.id.linearLayoutGold100000));

        // A page with no item_id finishes at once and starts UI1MainActivity.
        InAppBilling3Activity none = open("pay4.php?a=1");
        assertTrue(none.isFinishing());
        assertEquals(UI1MainActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }
}
