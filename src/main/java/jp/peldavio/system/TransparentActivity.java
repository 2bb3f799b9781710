/*
 * Shows a Yes/No dialog over the lock screen, either for the daily alarm (nsUrl "alarm") or for a
 * server login alert, and holds the static helpers that register and cancel both AlarmManager
 * alarms. The daily alarm fires AlarmReceiver at the user's chosen time. The schedule alarm fires
 * ScheduleReceiver 25 hours ahead and relies on the timeNs stamp written here. ExApplication's
 * ShowDialog1 and ShowDialog2 flags stop a second alarm or alert dialog while one is open, and
 * getMainCreated decides whether to close without showing anything.
 */
package jp.peldavio.system;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;

import jp.peldavio.common.ExApplication;
import jp.peldavio.common.Util;
import jp.peldavio.nora.R;
import jp.peldavio.nora.StartActivity;
import jp.peldavio.nora.UI1MainActivity;

public class TransparentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("Transparent: onCreate()");
		showAlertDialog(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Util.log("Transparent: onNewIntent()");
		showAlertDialog(intent);
	}

	/**
	 * アラートダイアログ表示
	 * @param intent Intent
	 */
	private void showAlertDialog(Intent intent) {
		// When checks are disabled nothing is shown: if the main activity exists only this
		// activity closes, otherwise the whole task is removed.
		final boolean enabled = isEnabled(this);
		if(!enabled) {
			if(ExApplication.getMainCreated()) {
				finish();
			} else {
				finishApp();
			}
			return;
		}

		Util.log("Transparent: showAlertDialog()");

		// URL, メッセージ
		final String nsUrl = intent.getStringExtra("nsUrl");
		final String message = intent.getStringExtra("message");

		// アラーム判定(アラーム：true、その他：false)
		final boolean alarm = "alarm".equals(nsUrl);
		// The next alarm or schedule is registered before any dialog, so it is set even when the
		// dialog is skipped below because the main activity is running.
		if(alarm) {
			if(ExApplication.getShowDialog1()) {
				return;
			}
			setAlarm(this);
		} else {
			if(ExApplication.getShowDialog2()) {
				return;
			}
			setSchedule(this, true);
		}

		// 呼び出し元判定
		if(ExApplication.getMainCreated()) {
			finish();
			return;
		}

		final Window window = getWindow();
		// These flags let the dialog appear over the keyguard without the user unlocking first.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		PowerManager.WakeLock wakeLock = null;
		if(alarm) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if(pm != null) {
				// スクリーンロック
				int flag = (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE);
				wakeLock = pm.newWakeLock(flag, "pm:disableLock");
				wakeLock.acquire(10000L);
			}
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if(vibrator != null) {
				vibrator.vibrate(1000L);
			}
			// The flag is set before show, so an intent that arrives through onNewIntent returns
			// early instead of stacking a second dialog.
			ExApplication.setShowDialog1(true);
			Util.log("Transparent: showAlertDialog: 1");
		} else {
			ExApplication.setShowDialog2(true);
			Util.log("Transparent: showAlertDialog: 2");
		}
		// AlertDialogの生成
		final Resources resources = getResources();
		new AlertDialog.Builder(this)
			.setCancelable(false)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(resources.getString(R.string.app_name))
			.setMessage(message)
			.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// An index_app2.php URL opens the store page, built from the store_scheme and
					// package_name strings, instead of the game.
					if(nsUrl != null && nsUrl.contains("index_app2.php")) {
						ExApplication.setShowDialog2(false);
						final String url = getResources().getString(R.string.store_scheme)+getResources().getString(R.string.package_name);
						final Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent1);
					} else if(!ExApplication.getMainCreated()) {
						// 実行時間、メインクラスの設定
						String nsUrl2 = "";
						if(alarm) {
							ExApplication.setShowDialog1(false);
							setAlarm(TransparentActivity.this);
						} else {
							ExApplication.setShowDialog2(false);
							setSchedule(TransparentActivity.this, true);
							nsUrl2 = nsUrl;
						}
						final SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
						final boolean classicCheck = preferences.getBoolean("classicCheck", false);
						final Class<?> cls = (classicCheck)? UI1MainActivity.class : StartActivity.class;
						Intent intent1 = new Intent(getApplicationContext(), cls);
						intent1.setAction("notificationBoot");
						intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent1.putExtra("nsUrl", nsUrl2);
						startActivity(intent1);
					}
					finish();
				}
			})
			.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if(!ExApplication.getMainCreated()) {
						// アラーム
						if(alarm) {
							ExApplication.setShowDialog1(false);
							setAlarm(TransparentActivity.this);
						// その他
						} else {
							ExApplication.setShowDialog2(false);
							setSchedule(TransparentActivity.this, true);
						}
						// Pressing No clears this dialog's flag. If the other kind of dialog is
						// still marked as shown, only this one is dismissed; otherwise the task is
						// removed.
						if(ExApplication.getShowDialog1() || ExApplication.getShowDialog2()) {
							dialog.dismiss();
						} else {
							finishApp();
						}
					} else {
						dialog.dismiss();
					}
				}
			})
			.show();
		// スクリーンロック解除
		if(wakeLock != null) {
			// show returns without waiting for a button, so the wake lock is released as soon as
			// the dialog is on screen.
			wakeLock.release();
		}
	}

	/**
	 * アプリ終了
	 */
	private void finishApp() {
		// finishAndRemoveTask needs API 21; older versions only finish this activity.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			finishAndRemoveTask();
		} else {
			finish();
		}
	}

	/**
	 * 判定用メソッド
	 * 有効状態かを判定する
	 * @param context コンテキスト
	 * @return 有効
	 */
	private static boolean isEnabled(Context context) {
		// Same rule as NotificationRequest.isExecute: configNs defaults to true and deleted to
		// false.
		final SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// 通知設定
		final boolean config = preferences.getBoolean("configNs", true);
		// 削除フラグ
		final boolean deleted = preferences.getBoolean("deleted", false);

		return (!deleted && config);
	}

	/**
	 * ScheduleReceiver fetches only when more than 24 hours have passed since the value stored
	 * here.
	 */
	public static void setTimeNs(Context context) {
		final SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		final long current = System.currentTimeMillis();
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("timeNs", current);
		editor.apply();
	}

	/**
	 * スケジュール設定処理
	 */
	public static void setSchedule(Context context, boolean now) {
		// now=true restarts the 24-hour window; ScheduleReceiver passes false, so a skipped check
		// keeps the old timestamp.
		if(!isEnabled(context)) {
			return;
		}

		if(now) {
			setTimeNs(context);
		}
		// Below API 21 no schedule alarm is registered.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cancelSchedule(context);

			Calendar calendar = Calendar.getInstance();
			// The alarm is set 25 hours ahead, one hour more than ScheduleReceiver's window. After
			// setSchedule(context, true) at 10:00 it fires at 11:00 the next day, when diff
			// already exceeds 24 hours.
			calendar.add(Calendar.HOUR_OF_DAY, 25);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int date = calendar.get(Calendar.DATE);
			month = (month==12)? 1 : month+1;
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			int sec = calendar.get(Calendar.SECOND);
			Util.log("Transparent: setSchedule: "+year+"/"+month+"/"+date+" - "+hour+":"+min+":"+sec);

			Intent intent2 = new Intent(context.getApplicationContext(), ScheduleReceiver.class);
			// Request code 1 and this ScheduleReceiver intent must match cancelSchedule exactly,
			// or the cancel there would miss this alarm.
			PendingIntent intent3 = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		    // setAlarmClock fires at the exact time even in idle mode; the null show intent leaves
		    // nothing to open from the system's alarm display.
		    AlarmManager.AlarmClockInfo alarmInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null);
		    alarmManager.setAlarmClock(alarmInfo, intent3);
		}
	}

	/**
	 * スケジュール削除処理
	 */
	public static void cancelSchedule(Context context) {
		Intent intent2 = new Intent(context.getApplicationContext(), ScheduleReceiver.class);
		PendingIntent intent3 = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
		intent3.cancel();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(alarmManager != null) {
			alarmManager.cancel(intent3);
		}
	}

	/**
	 * アラーム設定処理
	 */
	public static void setAlarm(Context context) {
		if(!isEnabled(context)) {
			return;
		}

		cancelAlarm(context);

		SharedPreferences sharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE);
		// The alarm time defaults to 12:00 when the user never set one.
		int hour = sharedPreferences.getInt("alarmHour", 12);
		int min = sharedPreferences.getInt("alarmMinutes", 0);

		Calendar calendar = Calendar.getInstance();
		int hour2 = calendar.get(Calendar.HOUR_OF_DAY);
		int min2 = calendar.get(Calendar.MINUTE);
		// A target at or before the current minute moves to tomorrow: at 13:05 with 12:00 set, the
		// alarm is tomorrow at 12:00:00; at 11:59 it is today at 12:00:00.
		if(hour2 > hour || (hour2 == hour && min2 >= min)) {
			calendar.add(Calendar.DATE, 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, 0);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);
		month = (month==12)? 1 : month+1;
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);
		Util.log("Transparent: setAlarm: "+year+"/"+month+"/"+date+" - "+hour+":"+min+":"+sec);

		Intent intent2 = new Intent(context.getApplicationContext(), AlarmReceiver.class);
		PendingIntent intent3 = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(alarmManager != null) {
			// setAlarmClock is used on API 21 and later, setExact on 19 and 20 where plain set may
			// be deferred, and set below 19.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AlarmManager.AlarmClockInfo alarmInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), null);
				alarmManager.setAlarmClock(alarmInfo, intent3);
			} else {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent3);
				} else {
					alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent3);
				}
			}
		}
	}

	/**
	 * アラーム削除処理
	 */
	public static void cancelAlarm(Context context) {
		Util.log("Transparent: cancelAlarm()");
		Intent intent2 = new Intent(context.getApplicationContext(), AlarmReceiver.class);
		// Request code 0 and the AlarmReceiver intent match setAlarm, so this cancels both the
		// PendingIntent and the alarm registered there.
		PendingIntent intent3 = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
		intent3.cancel();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(alarmManager != null) {
			alarmManager.cancel(intent3);
		}
	}

}
