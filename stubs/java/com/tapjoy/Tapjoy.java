// Stand-in for the Tapjoy SDK (ads and offer walls): an ad service that never has content to show.
// connect reports success, placements answer "no content".
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import java.util.Hashtable;

public class Tapjoy {
    static boolean connected;

    public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
        connected = true;
        if (listener != null) {
            listener.onConnectSuccess();
        }
        return true;
    }

    public static void startSession() {
    }

    public static void endSession() {
    }

    public static void setActivity(Activity activity) {
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void actionComplete(String actionId) {
    }
}
