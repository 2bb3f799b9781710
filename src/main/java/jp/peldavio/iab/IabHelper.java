/*
 * Wraps Google Play's in-app billing service: startSetup binds the Play Store's service and marks
 * the helper set up once isBillingSupported answers OK. Every other public operation calls
 * checkSetupDone first and throws IllegalStateException before then. A purchase takes two steps:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult takes the
 * store screen's result, verifies its signature and clears the listener. Inventory queries,
 * purchase checks and consumption each run on a new thread, using the service and package name
 * captured beforehand. Inventory and consume results are posted to the main thread through
 * mHandler, which drops them once dispose has set mDisposed.
 */
package jp.peldavio.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3) for one screen: setup (bind and check
 * support), the owned purchases, the purchase flow and consumption. Every purchase the store
 * reports must carry a valid signature of its JSON by the app's public key; one that does not is
 * refused (purchase flow) or left out (inventory). Results reach the listeners on the main thread.
 */
public class IabHelper {
    // Billing response codes of the store
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Used by startSetup when bindService finds no billing service to bind.
     */
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's own codes are negative, which keeps them apart from the store codes 0 to 8 that
     * getResponseDesc names.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Passed as the item type to the support check, the buy intent and the purchase query;
     * consumePurchase takes only a token.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    private static final String TAG = "IabHelper";

    /**
     * Application context, nulled by dispose; background tasks read its package name before their
     * thread starts.
     */
    private Context mContext;
    /**
     * Null until onServiceConnected, and cleared again on disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Checked by verifyPurchase for every purchase the store returns.
     */
    private String mSignatureBase64;
    private boolean mDebugLog = false;
    /**
     * Becomes true only after the store's support check returns OK, and dispose resets it;
     * checkSetupDone gates on it.
     */
    private boolean mSetupDone = false;
    /**
     * Once set, late service connections and callbacks already posted through post() are ignored.
     */
    private boolean mDisposed = false;
    /**
     * Together with mPurchaseListener this holds one pending purchase flow; a non-null listener
     * means a result is still awaited under this code.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so posted listener calls run on the UI thread whichever thread
     * posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * @param ctx the screen that buys
     * @param base64PublicKey the app's public key (Base64 X.509) that signs the store's purchases
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context rather than ctx itself; it serves bindService,
        // unbindService and getPackageName.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the store's billing service and checks that it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only a completed setup blocks a second call; a setup whose support check failed leaves
        // mSetupDone false.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // then never called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // Asks for API version 3 with in-app items; any code but 0 goes straight to
                    // the listener with the store's own code, for example 3 for billing
                    // unavailable.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set before the listener runs, so the listener may start queryInventoryAsync or a
                // purchase at once.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package limits the bind to the Play Store app, so no other app answers this
        // action.
        serviceIntent.setPackage("com.android.vending");
        // A false return means nothing could be bound; the listener is then called synchronously
        // with code 3 and onServiceConnected never runs.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service; the helper cannot be used afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        // mDisposed is set before the references are nulled, so later connections and queued posts
        // see the disposed state instead of null fields.
        mSetupDone = false;
        // Guards a dispose before setup bound anything, or a second dispose.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Opens the store's purchase screen for the SKU; its result comes back through the activity's
     * onActivityResult, which hands it to handleActivityResult.
     *
     * @throws IllegalStateException if setup has not finished or the helper was disposed
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Throws before mService or mContext is touched, so an unset or disposed helper fails with
        // a clear message.
        checkSetupDone("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE counts as OK here.
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only after the store accepted the request, so a refused SKU leaves no pending
            // flow behind.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result returns later through the activity's onActivityResult under the same
            // requestCode, which must be passed on to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the result of the purchase screen. Returns false for a request code that is not the
     * purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving with no flow pending, are left to the
        // caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so each flow is reported once and a repeated result with
        // the same code returns false.
        mPurchaseListener = null;

        // Checked before the data, so a cancel that carries no intent still reports as a user
        // cancel.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Null extras give OK through getResponseCodeFromBundle, leaving the purchase-data check
        // below to catch an empty result.
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Catches any result code other than RESULT_OK and RESULT_CANCELED.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
            return true;
        }
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
            return true;
        }
        if (purchaseData == null || dataSignature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
            return true;
        }
        Purchase purchase;
        try {
            // Parsing comes before verification, so malformed JSON reports BAD_RESPONSE and a
            // failed signature can still name the parsed SKU.
            purchase = new Purchase(purchaseData, dataSignature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
            // On a failed signature the listener receives the parsed purchase together with a
            // failure result.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        logDebug("Purchase signature successfully verified.");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /** Asks the store for the owned purchases; those whose signature verifies form the inventory. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // Captured on the caller's thread, because dispose nulls mContext and mService and the
        // worker would otherwise read them mid-run.
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(service, packageName, inv);
                    result = response == BILLING_RESPONSE_RESULT_OK ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
                            : new IabResult(response, "Error refreshing inventory (querying owned items).");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                final IabResult r = result;
                // The listener runs on the main thread, and not at all if dispose came first.
                post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(r, inv);
                    }
                });
            }
        }, "iab-inventory").start();
    }

    /**
     * Checks the purchases the store still holds for the customer (bought, not yet consumed, so
     * not yet reported to the game's server) and logs each one that verifies.
     */
    public void checkPurchases(final String customerId) {
        // Same capture-then-thread pattern as queryInventoryAsync, but nothing is returned; query
        // failures other than RemoteException are ignored.
        checkSetupDone("checkPurchases");
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                try {
                    queryPurchases(service, packageName, inv);
                } catch (RemoteException e) {
                    logDebug("checkPurchases: remote exception");
                    return;
                }
                for (Purchase p : inv.mPurchaseMap.values()) {
                    // Written only through logDebug, so with debug logging off the check leaves no
                    // visible trace.
                    logDebug("Customer " + customerId + " holds an unconsumed purchase: " + p.getSku() + " " + p.getOrderId());
                }
            }
        }, "iab-check").start();
    }

    /** Consumes the purchase at the store, so its SKU can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // Purchase reads the token with optString, which yields an empty string rather
                // than null when the JSON lacks it, hence the empty-string check.
                String token = purchase.getToken();
                try {
                    if (token == null || token.equals("")) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                    } else {
                        // Uses the service captured before the thread started, even if dispose ran
                        // meanwhile.
                        int response = service.consumePurchase(3, packageName, token);
                        result = response == BILLING_RESPONSE_RESULT_OK ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                                : new IabResult(response, "Error consuming sku " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
                }
                final IabResult r = result;
                post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, r);
                    }
                });
            }
        }, "iab-consume").start();
    }

    /** Fills inv with the verified owned purchases; returns the store's response code. */
    private int queryPurchases(IInAppBillingService service, String packageName, Inventory inv) throws RemoteException {
        // Pages through owned items: a null token asks for the first page and each reply may carry
        // the token for the next one.
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(3, packageName, ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            // A failing page ends the query; inv keeps the purchases added from earlier pages.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Either list missing makes the whole reply unusable, so BAD_RESPONSE is returned.
            if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
            // Data and signatures pair up by index; with 3 data entries and 2 signatures only the
            // first 2 are checked.
            for (int i = 0; i < purchaseDataList.size() && i < signatureList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // A purchase that fails verification is skipped, not treated as an error, so the
                // query can still return OK.
                if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    Log.w(TAG, "Purchase signature verification FAILED. Not adding item.");
                    continue;
                }
                try {
                    inv.addPurchase(new Purchase(purchaseData, signature));
                } catch (JSONException e) {
                    // A JSON error in one verified entry aborts the query with BAD_RESPONSE.
                    return IABHELPER_BAD_RESPONSE;
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData by the public key;
     * an empty or unreadable key, data or signature verifies nothing.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Empty or null inputs return false before any crypto work is done.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key must be Base64 DER in X.509 form; bad Base64 throws
            // IllegalArgumentException, which is caught below like a bad key.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            // True only if the decoded signature matches the SHA1withRSA hash of the JSON's bytes
            // under this key.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * IabResult uses this text to build its message; codes outside the list give, for example,
     * "Unknown error (42)".
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User Canceled";
            case 2: return "Service Unavailable";
            case 3: return "Billing Unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer Error";
            case 6: return "Error";
            case 7: return "Item Already Owned";
            case 8: return "Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "Missing token";
            default: return "Unknown error (" + code + ")";
        }
    }

    private static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle, or one without RESPONSE_CODE, yields OK.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Read as a Number, so the code may be stored as an Integer or a Long.
        return ((Number) o).intValue();
    }

    private void checkSetupDone(String operation) {
        // dispose resets mSetupDone, so a disposed helper throws here too.
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /** Runs r on the main thread unless the helper has been disposed by then. */
    private void post(final Runnable r) {
        mHandler.post(new Runnable() {
            public void run() {
                // mDisposed is read when the task runs, not when it is posted, so a dispose in
                // between still suppresses the listener.
                if (!mDisposed) r.run();
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
