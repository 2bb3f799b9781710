/*
 * Starts fused-location updates for one session, unless the device's mock_location secure setting
 * is 1, and shows a cancelable spinner while it waits. Each fix that is not flagged as mock has
 * its latitude and longitude sent with the session id as a GET request on a background thread.
 * When a request completes, hideDialog notifies the host through exif and dismisses the spinner.
 * The spinner's dismiss listener and the error dialog's button both call remve, which stops the
 * updates and clears exif, the dialog and, once removal completes, the location fields and
 * activity.
 */
package jp.peldavio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.nora.R;

public class GPS2{

	private LocationRequest locationRequest;
	private FusedLocationProviderClient fusedLocationClient;
	private LocationCallback locationCallback;
	private Location location;

	private ProgressDialog progressDialog;
	private String sessionId = "";
	private Activity activity;
	private ExInterface exif;

	public GPS2(ExInterface exif){
		this.exif = exif;
		activity = exif.getActivity();
	}

	/**
	 * A missing mock_location key is only printed, so board stays 0 and the normal path runs. A
	 * value of 1 shows an error and requests no updates.
	 */
	public void startGps(String sessionId){
		Util.log("GPS2: startGps()");
		Context context = exif.getContext();
		this.sessionId = sessionId;
		float board = 0;
		try {
			board = Settings.Secure.getInt(context.getContentResolver(), "mock_location");
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		if(board == 1){  // 擬似位置情報が許可されている
			showDialogError(activity, R.string.gps_message1);
		}else{
			showDialog(activity);
			// Only the last location of each delivered batch is used. On API 18 and later a
			// mock-flagged fix closes the spinner and shows an error instead of being sent.
			locationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult result) {
					super.onLocationResult(result);
					location = result.getLastLocation();

					if((Build.VERSION.SDK_INT >= 18) && location.isFromMockProvider()){
						// 擬似位置情報は受け付けない
						if(progressDialog != null){
							progressDialog.dismiss();
						}
						showDialogError(activity, R.string.gps_message4);
					}else{
						onLocationChanged(location);
					}
				}
			};
			// High accuracy with a 60 s interval and a 5 s fastest interval, so fixes may arrive
			// as often as every 5 s, and each one starts a send.
			locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(60000);
			locationRequest.setFastestInterval(5000);
			try{
			fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
			// Callbacks are delivered on the calling thread's looper. If location permission is
			// missing, the SecurityException is printed and the spinner stays up until the user
			// cancels it, which runs remve.
			fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
			}catch(SecurityException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * The dialog is not cancelable, so its single button, which calls remve, is the only way to
	 * close it.
	 */
	private void showDialogError(Activity act, int resId){
		Resources r = act.getResources();
		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		dialog.setCancelable(false);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setTitle(r.getString(R.string.app_name));
		dialog.setMessage(r.getString(resId));
		dialog.setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				remve();
			}
		});
		Util.changeDialogFont(dialog.show(), act);
	}

	/**
	 * Every way the spinner can close, whether back press, hideDialog or the mock-fix branch, goes
	 * through this listener to remve.
	 */
	private void showDialog(Activity act){
		DialogInterface.OnDismissListener listner = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				remve();
			}
		};
		progressDialog = new ProgressDialog(act);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		Resources r = act.getResources();
		progressDialog.setMessage(r.getString(R.string.gps_message2));
		progressDialog.setCancelable(true);
		progressDialog.setOnDismissListener(listner);
		progressDialog.show();
	}

	/**
	 * exif is notified before the dismiss because dismissing leads to remve, which sets exif to
	 * null.
	 */
	private void hideDialog() {
		// 送信完了を通知する
		if(exif != null) {
			exif.executeAsync(14, 0);
		}

		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}

	/**
	 * Removing updates is asynchronous, so the location fields and activity are cleared only in
	 * the completion listener. progressDialog and exif are cleared at once, so later hideDialog
	 * calls skip both steps.
	 */
	private void remve(){
		Util.log("GPS2: stopGps()");
		if(fusedLocationClient != null){
			fusedLocationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					fusedLocationClient = null;
					locationCallback = null;
					locationRequest = null;
					location = null;
					activity = null;
				}
			});
		}
		progressDialog = null;
		exif = null;
	}


	// 取得した位置情報をサーバーに送信する
	private void onLocationChanged(Location location) {
		Util.log("GPS2: onLocationChanged()");
		// With latitude 35.5 and longitude 139.25, the query ends in
		// latitude=35.5&longitude=139.25.
		String lat = Double.toString(location.getLatitude());
		String lng = Double.toString(location.getLongitude());
		String url = "https://app.example/member/gps_sp.php?PHPSESSID="+sessionId+"&latitude="+lat+"&longitude="+lng;
		try{
			// The thread pool lets several sends run at the same time. If the pool rejects the
			// task, that fix is dropped after the stack trace is printed.
			new sendGpsDataAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String []{url});
		}catch (RejectedExecutionException e){
			e.printStackTrace();
		}
	}

	/**
	 * The class is static and holds only a WeakReference, so a pending request does not keep GPS2
	 * alive. The response object is used only as a signal that the request finished.
	 */
	private static class sendGpsDataAsync extends AsyncTask<String, Object, Object>{
		private WeakReference<GPS2> reference = null;

		private sendGpsDataAsync(GPS2 gps){
			this.reference = new WeakReference<>(gps);
		}

		@Override
		protected Object doInBackground(String... url) {
			Object obj = Util.sendRequest(url[0]);
			return obj;
		}

		@Override
		protected void onPostExecute(Object result) {
			GPS2 gps2 = null;
			if(reference != null) gps2 = reference.get();
			// If the GPS2 instance has already been collected, the completion is ignored.
			if(gps2 == null) return;

			// This runs after every completed send. Once remve has run, later completions neither
			// notify nor dismiss.
			gps2.hideDialog();
		}
	}
}
