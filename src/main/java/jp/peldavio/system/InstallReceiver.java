/*
 * Passes each install-referrer broadcast unchanged to the two imported SDK referrer receivers, one
 * after the other, so a single registered receiver feeds both.
 */
package jp.peldavio.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.tapjoy.InstallReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// adjust
		AdjustReferrerReceiver adjustReferrer = new AdjustReferrerReceiver();
		adjustReferrer.onReceive(context, intent);

		// tapjoy
		InstallReferrerReceiver installReferrer = new InstallReferrerReceiver();
		installReferrer.onReceive(context, intent);
	}

}
