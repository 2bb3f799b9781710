/*
 * Tests IabHelper against two kinds of store: the service already set in
 * IInAppBillingService.Stub.service, which owns nothing, and PaidStore, which reports one purchase
 * and records the token it is asked to consume. setUp runs startSetup and waits for success, while
 * inventory and buy wrap queryInventoryAsync and launchPurchaseFlow followed by
 * handleActivityResult. Purchases are signed with freshly generated RSA keys, so one only verifies
 * when the helper is built with that pair's public key; the app's own resource key refuses it.
 * Stub.service is static, so restoreStore puts the original back after each test.
 */
package jp.peldavio.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import com.android.vending.billing.IInAppBillingService;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import jp.peldavio.nora.R;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The billing helper as InAppBilling3Activity drives it, against the store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    static final String SKU = "jp.peldavio.app.gold_1000";
    static final String PAYLOAD = "aiorapmvsuhavuisavevmhario";

    /** A store where this account has paid: set only here, in the tests. */
    public static class PaidStore extends IInAppBillingService.Stub {
        final String json;
        final String signature;
        public String consumed;

        public PaidStore(String json, String signature) {
            this.json = json;
            this.signature = signature;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // The helper only needs a PendingIntent to start; the tests never run it and answer
            // through handleActivityResult instead.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // The data and signature lists line up by index: one purchase and its one signature.
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(java.util.List.of(json)));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(java.util.List.of(signature)));
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed = purchaseToken;
            return 0;
        }

        /** The purchase screen's answer once paid. */
        public Intent paidResult() {
            // The same JSON and signature as getPurchases; a test can overwrite
            // INAPP_PURCHASE_DATA to send data that the signature does not cover.
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
        }
    }

    /**
     * Captured when the test instance is built, before any test replaces the service.
     */
    private final IInAppBillingService unpaid = IInAppBillingService.Stub.service;

    @After
    public void restoreStore() {
        IInAppBillingService.Stub.service = unpaid;
    }

    /**
     * Order id GPA.0001, the given SKU as productId, PAYLOAD as developerPayload and token-1 as
     * purchaseToken: the values the tests check on the parsed Purchase.
     */
    public static String purchaseJson(String sku) {
        return "{\"orderId\":\"GPA.0001\",\"packageName\":\"jp.peldavio.nora\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"" + PAYLOAD + "\",\"purchaseToken\":\"token-1\"}";
    }

    /**
     * SHA1withRSA over the string's bytes in the platform's default charset, Base64 without line
     * breaks: the form PaidStore hands to the helper.
     */
    public static String sign(KeyPair keys, String data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes());
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    /**
     * A new 1024-bit pair on each call, so two calls give unrelated keys.
     */
    public static KeyPair testKeys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    private Activity activity;

    /**
     * The activity is built and set up so the helper can bind and later launch the purchase
     * screen; setup must report success within 2 s, and a failure prints the result.
     */
    private IabHelper setUp(String key) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        IabHelper helper = new IabHelper(activity, key);
        AtomicReference<IabResult> setup = new AtomicReference<>();
        helper.startSetup(setup::set);
        assertTrue(Host.runUntil(() -> setup.get() != null, 2000));
        assertTrue(setup.get().toString(), setup.get().isSuccess());
        return helper;
    }

    private Inventory inventory(IabHelper helper) {
        AtomicReference<IabResult> result = new AtomicReference<>();
        AtomicReference<Inventory> inv = new AtomicReference<>();
        // The listener gets both the result and the inventory; the test waits for the result and
        // requires success.
        helper.queryInventoryAsync((r, i) -> {
            result.set(r);
            inv.set(i);
        });
        assertTrue(Host.runUntil(() -> result.get() != null, 2000));
        assertTrue(result.get().isSuccess());
        return inv.get();
    }

    /** Buys SKU; the purchase screen answers resultCode/data; returns what the listener got. */
    private Object[] buy(IabHelper helper, int resultCode, Intent data) {
        // Slot 0 gets the IabResult and slot 1 the Purchase, or null.
        Object[] got = new Object[2];
        helper.launchPurchaseFlow(activity, SKU, 10001, (r, p) -> {
            got[0] = r;
            got[1] = p;
        }, PAYLOAD);
        // Robolectric records the IntentSender start instead of running it; it must carry request
        // code 10001.
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull("the store's purchase screen opens", screen);
        assertEquals(10001, screen.requestCode);
        // A result for another request code (1) is not handled; only 10001 reaches the listener.
        assertFalse(helper.handleActivityResult(1, resultCode, data));
        assertTrue(helper.handleActivityResult(10001, resultCode, data));
        return got;
    }

    @Test
    public void unpaidStoreSetsUpOwnsNothingAndABackedOutPurchaseIsCancelled() throws Exception {
        // activity() only supplies resources, so the key is the app's own base64EncodedPublicKey.
        IabHelper helper = setUp(activity().getString(R.string.base64EncodedPublicKey));
        assertNull(inventory(helper).getPurchase(SKU));

        Object[] got = buy(helper, Activity.RESULT_CANCELED, null);
        // A backed-out purchase screen gives response -1005 and no Purchase.
        assertEquals(-1005, ((IabResult) got[0]).getResponse());
        assertNull(got[1]);

        AtomicReference<IabResult> consumed = new AtomicReference<>();
        // A Purchase built from the JSON with an empty signature is not owned by this store, so
        // consuming it must fail.
        helper.consumeAsync(new Purchase(purchaseJson(SKU), ""), (p, r) -> consumed.set(r));
        assertTrue(Host.runUntil(() -> consumed.get() != null, 2000));
        assertTrue("nothing owned, nothing consumed", consumed.get().isFailure());
        helper.dispose();
    }

    @Test
    public void aPaidPurchaseWithoutTheAppsSignatureIsRefusedAndLeftOutOfTheInventory() throws Exception {
        String json = purchaseJson(SKU);
        // Signed with a random key that is not the app's, so the signature cannot verify against
        // the resource key.
        PaidStore store = new PaidStore(json, sign(testKeys(), json));
        IInAppBillingService.Stub.service = store;
        IabHelper helper = setUp(activity().getString(R.string.base64EncodedPublicKey));

        // Though the store lists the purchase, it is left out of the inventory.
        assertNull(inventory(helper).getPurchase(SKU));
        Object[] got = buy(helper, Activity.RESULT_OK, store.paidResult());
        // The paid answer with the unverifiable signature comes back as -1003.
        assertEquals(-1003, ((IabResult) got[0]).getResponse());
        assertTrue(((IabResult) got[0]).isFailure());
    }

    @Test
    public void onlyAPurchaseSignedByTheGivenKeyPasses() throws Exception {
        KeyPair keys = testKeys();
        String json = purchaseJson(SKU);
        PaidStore store = new PaidStore(json, sign(keys, json));
        IInAppBillingService.Stub.service = store;
        // The helper gets the matching public key, X.509-encoded and Base64 without line breaks,
        // so this store's signatures verify.
        IabHelper helper = setUp(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));

        Purchase owned = inventory(helper).getPurchase(SKU);
        assertNotNull(owned);
        assertEquals(PAYLOAD, owned.getDeveloperPayload());

        Object[] got = buy(helper, Activity.RESULT_OK, store.paidResult());
        assertTrue(((IabResult) got[0]).isSuccess());
        Purchase p = (Purchase) got[1];
        assertEquals(SKU, p.getSku());
        assertEquals("GPA.0001", p.getOrderId());
        assertEquals("token-1", p.getToken());

        // the same signature over other data (another SKU) does not verify
        Intent tampered = store.paidResult().putExtra("INAPP_PURCHASE_DATA", purchaseJson("jp.peldavio.app.gold_10000"));
        got = buy(helper, Activity.RESULT_OK, tampered);
        assertEquals(-1003, ((IabResult) got[0]).getResponse());

        AtomicReference<IabResult> consumed = new AtomicReference<>();
        helper.consumeAsync(p, (q, r) -> consumed.set(r));
        assertTrue(Host.runUntil(() -> consumed.get() != null, 2000));
        assertTrue(consumed.get().isSuccess());
        // Consuming passes the purchase's token on to the store.
        assertEquals("token-1", store.consumed);
    }

    /**
     * Built but never created: used only to read string resources.
     */
    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).get();
    }
}
