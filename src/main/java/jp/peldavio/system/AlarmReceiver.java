/*
 * Fires when the daily alarm set by TransparentActivity.setAlarm goes off, and opens
 * TransparentActivity in alarm mode by passing the marker "alarm" as nsUrl together with the
 * user's saved alarm message or the built-in default.
 */
package jp.peldavio.system;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.peldavio.common.Util;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.log("AlarmReceiver: onReceive()");

		// アラームメッセージ取得
		String message = "SAMPLEAPPを楽しむ時間です！\nアプリを起動しますか？";
		final SharedPreferences preferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
		message = preferences.getString("alarmMessage", message);

		// PendingIntentの生成
		Intent intent1 = new Intent(context, TransparentActivity.class);
		// NEW_TASK is required because the activity is started from a receiver context rather than
		// from an activity.
		intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent1.putExtra("nsUrl", "alarm");
		intent1.putExtra("message", message);
        PendingIntent intent2 = PendingIntent.getActivity(context, 0, intent1, 0);

		// Intentの実行
		try {
			intent2.send();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
