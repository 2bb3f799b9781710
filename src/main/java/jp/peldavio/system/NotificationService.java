/*
 * Runs one push check per start. It builds a NotificationRequest and stops if checks are disabled
 * or if the start came from a screen-off broadcast; otherwise it sends the URL through Core2 and
 * waits for the recvRequest callback. That callback parses the reply and calls stopSelf, and
 * onDestroy then releases the Core2 and the request through remove.
 */
package jp.peldavio.system;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import jp.peldavio.common.Core2;
import jp.peldavio.common.Util;

public class NotificationService extends Service implements Core2.CoreInterface {

	// 変数
	private final IBinder binder = new NSBinder();
	private Core2 core;
	private NotificationRequest notificationRequest;

	@Override
	public void onCreate() {
		super.onCreate();
		Util.log("NotificationService: onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Util.log("NotificationService: onDestroy()");
		remove();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Util.log("NotificationService: onBind()");
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Util.log("NotificationService: onStartCommand()");

		// 画面ON・OFF
		final String screenOff = (intent != null)? intent.getStringExtra("screenOff") : null;
		if(screenOff != null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Clearing any earlier Core2 and request first keeps a repeated start from leaving an
		// older request object alive beside the new one.
		remove();
		notificationRequest = new NotificationRequest(this);
		if(!notificationRequest.isExecute()) {
			stopSelf();
			return START_NOT_STICKY;
		}

		// URL取得
		final String url = notificationRequest.getUrl();

		// リクエスト
		core = new Core2(this);
		// Type 1 is the only type recvRequest handles; the reply arrives there and is not returned
		// here.
		core.sendRequest(1, url);

		return START_NOT_STICKY;
	}

	private void remove() {
		if(core != null) {
			core.remove();
			core = null;
		}
		if(notificationRequest != null) {
			notificationRequest.remove();
			notificationRequest = null;
		}
	}

	/**
	 * コールバック
	 * CoreInterface - recvRequest
	 * @param requestType リクエストタイプ
	 * @param recvData 受信データ
	 * @param image image
	 */
	@Override
	public void recvRequest(int requestType, String recvData, Bitmap image) {
		// remove may already have cleared the field, so a new request is made before parsing.
		if(notificationRequest == null) {
			notificationRequest = new NotificationRequest(this);
		}

		switch(requestType) {
			case 1: // 通知リクエスト
				notificationRequest.parseJson(recvData);
				stopSelf();
				break;
		}
	}

	/**
	 * コールバック
	 * CoreInterface - recvMessage
	 * @param msg Message
	 */
	@Override
	public void recvMessage(Message msg) {
		// 処理なし
	}

	/**
	 * NSBinder
	 */
	private class NSBinder extends Binder {
		// 処理なし
	}

}
