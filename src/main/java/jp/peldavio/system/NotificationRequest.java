/*
 * Builds the push-check URL from stored device data, decides whether checks are allowed, and turns
 * the server's JSON reply into a status-bar notification, a login-alert dialog, or a permanent
 * stop. NotificationService and ScheduleReceiver each create one with a context, call isExecute
 * and then getUrl, send the request themselves, and hand the reply text to parseJson. The "config"
 * preferences are shared with TransparentActivity: parseJson writes configNs and deleted, and
 * isExecute and TransparentActivity read them back.
 */
package jp.peldavio.system;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import jp.peldavio.common.Util;
import jp.peldavio.nora.R;
import jp.peldavio.nora.StartActivity;
import jp.peldavio.nora.UI1MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationRequest {

	// 変数
	private Context context;

	/**
	 * コンストラクタ
	 * @param context コンテクスト
	 */
	NotificationRequest(Context context) {
		this.context = context;
	}

	/**
	 * Drops the context reference; every other method dereferences context, so this call must come
	 * last.
	 */
	public void remove() {
		this.context = null;
	}

	/**
	 * URL
	 * @return URL
	 */
	String getUrl() {
		// These values come from preferences written elsewhere and default to empty strings, which
		// gives for example "andid=&version=" when nothing is stored.
		final SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		final String adId = preferences.getString("adId", "");
		final String androidId = preferences.getString("androidId", "");
		final String version = preferences.getString("version", "");
		// The ui and app resource strings must hold plain integers; anything else throws
		// NumberFormatException here.
		final int ui = Integer.parseInt(context.getResources().getString(R.string.ui));
		final int app = Integer.parseInt(context.getResources().getString(R.string.app));

		final String query = "googleadid="+adId+"&sid="+adId+"&imei="+adId+"&andid=" +androidId+"&version="+version+"&ui="+ui+"&app="+app;
		final String url = "https://push.example/api/push.php?"+query;

		return url;
	}

	/**
	 * 実行判定
	 * @return 実行判定(true：設定ON、false：設定ON以外)
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	boolean isExecute() {
		// configNs defaults to true and deleted to false, so a fresh install may check; a "-1"
		// reply in parseJson turns this off for good.
		final SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// 通知設定
		boolean config = preferences.getBoolean("configNs", true);
		// 削除フラグ
		final boolean deleted = preferences.getBoolean("deleted", false);

		return (!deleted && config);
	}

	/**
	 * JSONパース
	 *   - 通知
	 *   - ログインアラート
	 *   - 強制アップデート
	 * @param recvData 受信データ
	 */
	public void parseJson(String recvData) {
		if(recvData == null || recvData.isEmpty()) {
			Util.log("NotificationRequest: parseJson: recvData == null");
			return;
		}
		Util.log("NotificationRequest: parseJson: recvData != null");

		// JSONオブジェクト
		JSONObject jsonObject = null;
		// URL
		String url = "";
		// メッセージ
		String message = "";
		// ログインアラート
		String loginAlert = "";
		// getString throws on a missing key, so the fields after the failing one stay empty, and
		// the /member/ prefix is added only when all three keys parse: push_url "info.php?id=3"
		// becomes "/member/info.php?id=3&mode=detail".
		try {
			// レスポンスのJSONパース
			jsonObject = new JSONObject(recvData);
			url = jsonObject.getString("push_url");
			message = jsonObject.getString("message");
			loginAlert = jsonObject.getString("login_alert");
			url = "/member/"+url+"&mode=detail";
		} catch(JSONException e) {
			e.printStackTrace();
		}

		// A message of "-1" disables checks, because configNs false and deleted true make
		// isExecute and TransparentActivity.isEnabled return false from then on.
		if(message.equals("-1")) {
			// 通知・ログインアラート停止
			final SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("configNs", false);
			editor.putBoolean("deleted", true);
			editor.apply();
			Util.log("NotificationRequest: stopService");
			return;
		}
		// 通知判定
		boolean ns = !message.isEmpty() && !message.equals("0");
		Util.log("NotificationRequest: getNotification: "+ns);

		// An empty message or "0" means there is nothing to notify; the login alert is judged
		// separately, so one reply can give a notification, a dialog, both, or neither.
		if(ns) {
			showNotification(url, message);
		}

		if(loginAlert.equals("1")) {
			showAlertDialog(url, message);
		}
	}

	/**
	 * 通知表示
	 * @param url URL
	 * @param message メッセージ
	 */
	private void showNotification(String url, String message) {
		// Intent
		Intent intent;
		// タイプ
		int nsType = 0;
		// リソースID
		int resId = 0;
		// The first substring match picks the type and the large icon, and a URL that matches
		// nothing keeps type 0 and resource id 0. Because nsType is also the id passed to notify,
		// a newer notification of the same type replaces the older one.
		if(url.contains("info.php")) {
			nsType = 1;
			resId = R.drawable.ns_icon1;
		} else if(url.contains("btm.php")) {
			nsType = 2;
			resId = R.drawable.ns_icon2;
		} else if(url.contains("gacha_mail.php")) {
			nsType = 3;
			resId = R.drawable.ns_icon3;
		} else if(url.contains("battle_new2.php")) {
			nsType = 4;
			resId = R.drawable.ns_icon4;
		} else if(url.contains("boss_monster.php")) {
			nsType = 5;
			resId = R.drawable.ns_icon5;
		} else if(url.contains("battle_new3.php") || url.contains("battle_new4.php")) {
			nsType = 6;
			resId = R.drawable.ns_icon6;
		} else if(url.contains("status.php?mode=detail")) {
			nsType = 7;
			resId = R.drawable.ui2_mypage_new2;
		} else if(url.contains("mail_box2.php")) {
			nsType = 8;
			resId = R.drawable.ui2_mypage_new3;
		} else if(url.contains("gild2.php?mode=2")) {
			nsType = 9;
			resId = R.drawable.ui2_mypage_new6;
		} else if(url.contains("pbox.php")) {
			nsType = 10;
			resId = R.drawable.ui2_mypage_new7;
		} else if(url.contains("ouen.php")) {
			nsType = 11;
			resId = R.drawable.ui2_mypage_new8;
		}

		// メインアクティビティ
		final SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		final boolean classicCheck = preferences.getBoolean("classicCheck", false);
		// classicCheck chooses which main activity a tap opens; TransparentActivity makes the same
		// choice.
		final Class<?> cls = (classicCheck)? UI1MainActivity.class : StartActivity.class;
		intent = new Intent(context, cls);
		intent.setAction("notificationBoot");
		intent.putExtra("nsUrl", url);
		intent.putExtra("nsType", nsType);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The millisecond clock, truncated to int, gives each PendingIntent its own request code,
		// so FLAG_UPDATE_CURRENT does not overwrite the nsUrl extra of a notification that is
		// still shown.
		final int id = (int) Calendar.getInstance().getTimeInMillis();
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);

		// チャンネルID、チャンネル名
		final String id2 = context.getString(R.string.default_notification_channel_id);
		final String name = context.getString(R.string.default_notification_channel_name);
		// NotificationBuilder
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id2);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.ic_ns_small);
		builder.setLargeIcon(bitmap);
		builder.setTicker(message);
		builder.setContentTitle(message);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);

		// Notification
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			// On Android O and later a notification needs a channel; re-creating an existing
			// channel only updates its name and description, here set to the latest message.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final NotificationChannel channel = new NotificationChannel(id2, name, NotificationManager.IMPORTANCE_LOW);
				channel.setDescription(message);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				notificationManager.createNotificationChannel(channel);
				builder.setChannelId(id2);
			}
			notificationManager.notify(nsType, builder.build());
		}
	}

	/**
	 * Hands the login alert to TransparentActivity, which shows the message in a dialog and, for
	 * an index_app2.php URL, offers the store page.
	 */
	private void showAlertDialog(String url, String message) {
		// Intent
		Intent intent1 = new Intent(context, TransparentActivity.class);
		intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent1.putExtra("nsUrl", url);
		intent1.putExtra("message", message);
		PendingIntent intent2 = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

		// Intentの実行
		try {
			intent2.send();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
