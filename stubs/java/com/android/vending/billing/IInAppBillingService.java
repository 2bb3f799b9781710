// Stand-in for Google Play's in-app billing service, version 3 (com.android.vending.billing.
// IInAppBillingService), which the Play Store app serves on a device and no machine here has.
// Bound as on a device (jp.peldavio.iab.IabHelper), it answers as the store does for an account
// that has paid for nothing: billing is supported, the buy intent names the store's purchase
// screen (which no machine here shows; leaving it unpaid gives the caller RESULT_CANCELED), no
// purchase is owned and there is nothing to consume. Only tests put another service in its place
// (Stub.service).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /** The service the store serves to a bound client. */
        public static IInAppBillingService service = new Unpaid();

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            return service;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The store for an account that has paid for nothing. */
    class Unpaid extends Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Context context = android.app.ActivityThread.currentApplication();
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // 8: ITEM_NOT_OWNED
            return 8;
        }
    }
}
