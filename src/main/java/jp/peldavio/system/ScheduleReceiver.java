/*
 * Handles the alarm that TransparentActivity.setSchedule registers. If checks are enabled and more
 * than 24 hours have passed since timeNs, it fetches the push reply on a pool thread and passes it
 * to NotificationRequest.parseJson. Otherwise it registers the next alarm without touching timeNs.
 * goAsync keeps the broadcast open until the task is done.
 */
package jp.peldavio.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.common.Util;

public class ScheduleReceiver extends BroadcastReceiver {

	// 変数
	private NotificationRequest notificationRequest;

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.log("ScheduleReceiver: onReceive()");

		if(notificationRequest == null) {
			notificationRequest = new NotificationRequest(context);
		}
		if(!notificationRequest.isExecute()) {
			return;
		}

		// When isExecute returns true it has already stored the current time as timeNs, so the
		// next check counts 24 hours from now.
		if(isExecute(context)) {
			final String url = notificationRequest.getUrl();
			// 返信の処理が終わるまで受信を保留する
			executeAsync(url, goAsync());
		} else {
			TransparentActivity.setSchedule(context, false);
		}
	}

	/**
	 * 実行判定
	 * @return 実行判定(true:次回通知あり、false:次回通知なし)
	 */
	private boolean isExecute(Context context) {
		final SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// 通知時刻(1日ごと)
		final long timeNs = preferences.getLong("timeNs", 0L);

		// 現在時刻 - 通知時刻が24時間を超える場合は実行
		final long current = System.currentTimeMillis();
		// The product is 86,400,000 ms, which fits in int before widening. A timeNs that was never
		// set is 0, so diff is the whole clock value and the first call fetches.
		final long twentyFourHours = 1000 * 60 * 60 * 24;
		final long diff = current - timeNs;

		if(diff > twentyFourHours) {
			// 通知時刻更新
			TransparentActivity.setTimeNs(context);
			Util.log("ScheduleReceiver: isExecute: true");
			return true;
		}
		Util.log("ScheduleReceiver: isExecute: false");
		return false;
	}

	/**
	 * 非同期処理実行
	 */
	private void executeAsync(String url, PendingResult pendingResult) {
		// Every path must call finish on the PendingResult: here when the executor rejects the
		// task, and otherwise in onPostExecute.
		try {
			// 非同期処理
			ExecuteAsync task = new ExecuteAsync(this, pendingResult);
			// THREAD_POOL_EXECUTOR:複数スレッドでの並列処理、SERIAL_EXECUTOR:１スレッドでの直列処理
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} catch(RejectedExecutionException e) {
			e.printStackTrace();
			if(pendingResult != null) {
				pendingResult.finish();
			}
		}
	}

	/**
	 * ExecuteAsync
	 */
	private static class ExecuteAsync extends AsyncTask<String, String, String> {

		// 変数(受信後は他に参照がないため強参照で保持する)
		private ScheduleReceiver reference;
		private PendingResult pendingResult;

		/**
		 * コンストラクタ
		 */
		private ExecuteAsync(ScheduleReceiver context, PendingResult pendingResult) {
			reference = context;
			this.pendingResult = pendingResult;
		}

		/**
		 * Background処理(非同期処理)
		 * @param params パラメータ
		 * @return 結果
		 */
		@Override
		protected String doInBackground(String... params) {
			// The result goes straight to parseJson, which returns early on null or empty text.
			return Util.sendRequest(params[0]);
		}

		/**
		 * 結果取得(UIスレッド)
		 * @param result 結果
		 */
		@Override
		protected void onPostExecute(String result) {
			final ScheduleReceiver context = reference;
			if(context != null) {
				context.notificationRequest.parseJson(result);
			}
			// 受信の保留を解除
			if(pendingResult != null) {
				pendingResult.finish();
			}
		}

	}

}
