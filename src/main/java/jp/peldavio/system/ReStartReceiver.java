/*
 * Starts NotificationService for each broadcast it receives while notifications are on. A
 * screen-off broadcast adds the screenOff extra, which makes the service stop at once.
 */
package jp.peldavio.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// 通知設定
		final boolean config = preferences.getBoolean("configNs", false);

		// configNs defaults to false here, unlike the true default used elsewhere, so a preference
		// that was never set starts nothing.
		if(!config) {
			// サービス起動しないで終了
			return;
		}

		final Intent intent1 = new Intent(context, NotificationService.class);
		final String action = intent.getAction();
		if(action != null && action.equals(Intent.ACTION_SCREEN_OFF)) {
			// 画面OFF
			intent1.putExtra("screenOff", "off");
		}

		// startService can throw, for example IllegalStateException when background starts are not
		// allowed; the exception is only logged.
		try {
			// サービス開始
			context.getApplicationContext().startService(intent1);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

}
