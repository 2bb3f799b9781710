// Stand-in for the Adjust SDK's install referrer receiver: attribution is not sent here, so the
// broadcast is taken and nothing more.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
