/*
 * Runs the launch screen. It builds a query string from stored device and config values, asks the
 * server for the start JSON through Core2, and shows a loading animation until the reply arrives.
 * A parsed reply fills in the screen, stores user data in preferences and starts a blinking
 * touch-to-start prompt driven by TimerHandler. A start tap goes to character creation when
 * bootUrl is set; otherwise it plays an optional navigator voice and then opens UI2MainActivity.
 * If nothing has loaded after five seconds, a chain of delayed messages queries two error
 * endpoints and finally shows a connection error that closes the task.
 */
package jp.peldavio.nora;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Random;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.ServerSetting;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;
import jp.peldavio.system.TransparentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity implements MutableLinkMovementMethod.OnUrlClickListener, Core2.CoreInterface {
	/**
	 * Current phase of the touch-start blink; blinkView flips it on each timer tick.
	 */
	private boolean visible = false;
	/**
	 * Guards onWindowFocusChanged so the layout sizing runs only on the first focus change.
	 */
	private boolean init = false;
	/**
	 * Set once the start JSON is parsed; it enables onClickStart and stops the connection-error
	 * chain in connectError.
	 */
	private boolean loaded = false;
	/**
	 * Set by the first accepted start tap, so later taps do nothing.
	 */
	private boolean started = false;
	private boolean voiceCheck;
	/**
	 * Set once an error dialog or error page is shown, so connectError stops escalating.
	 */
	private boolean showError;
	/**
	 * Screen width from the "frame" preferences, 0 if never stored; every size on this screen
	 * scales from it.
	 */
	private int displayWidth = 0;
	/**
	 * Stays 1 until the server reply sets nav_char; it selects the folder of the navigator voice
	 * clip.
	 */
	private int navCharId = 1;
	private int configLang;
	private String adId = "";
	private String version = "";
	/**
	 * Query string shared by the start request and the data take-over page.
	 */
	private String args;
	private String jsonUrl = "";
	/**
	 * Passed to UI2MainActivity as the loadUrl extra; it comes from a notification, a firstBoot
	 * intent or a tapped advice link.
	 */
	private String loadUrl = null;
	/**
	 * When non-null, the start tap opens character creation with this URL instead of the main
	 * screen.
	 */
	private String bootUrl = null;
	/**
	 * Action set on the intent that opens UI2MainActivity: normalBoot, notificationBoot or
	 * firstBoot.
	 */
	private String bootAction = null;
	private boolean configNs;
	private Core2 core;
	private TimerHandler timerHandler;
	private MutableLinkMovementMethod mutableLinkMovementMethod = null;
	private SoundLite sound;
	private AnimationDrawable loadingAnimation;
	private MediaPlayer voice = null;
	/**
	 * Static fields, created in onCreate and cleared in onDestroy; both fades last 1000 ms, the
	 * same as the TimerHandler tick.
	 */
	private static AlphaAnimation alphaIn;
	private static AlphaAnimation alphaOut;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("Start: onCreate()");

		try {
			// Loads the AsyncTask class up front; if the class is missing, the error is only
			// logged.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// Adjust
		Adjust.onResume();

		// Any app number other than 1 is later appended to the query string as app.
		final int dora = getApp();
		core = new Core2(this);

		// アニメーション用ハンドラ
		timerHandler = new TimerHandler(this);

		// URLリンク
		mutableLinkMovementMethod = new MutableLinkMovementMethod();
		mutableLinkMovementMethod.setOnUrlClickListener(this);

		// 音声再生
		voice = new MediaPlayer();

		// デバイスID
		final SharedPreferences sf = getSharedPreferences("device", MODE_PRIVATE);
		adId = sf.getString("adId", "");
		final String androidId = sf.getString("androidId", "");
		version = sf.getString("version", "");
		final String emu = sf.getString("emu", "");
        // Every value comes from the device preferences; a missing one becomes an empty string, so
        // all keys are still present in the query.
        args = "googleadid=" + adId +
                "&sid=" + adId +
                "&imei=" + adId +
                "&andid=" + androidId +
                "&version=" + version +
                "&emu=" + emu +
                "&ui=2" + "&package=" + this.getPackageName();

        // Nora
        args += "&nora=" + getNora();

        // 画面サイズ
		SharedPreferences sf1 = getSharedPreferences("frame", MODE_PRIVATE);
		displayWidth = sf1.getInt("displayWidth", 0);

		// 環境設定
		SharedPreferences sf2 = getSharedPreferences("config", MODE_PRIVATE);
		boolean bgmCheck = sf2.getBoolean("bgmCheck", true);
		boolean seCheck = sf2.getBoolean("seCheck", true);
		voiceCheck = sf2.getBoolean("voiceCheck", true);
		configNs = sf2.getBoolean("configNs", true);
		// configNs later decides whether alarms and the schedule are set or cancelled.
		configLang = sf2.getInt("configLang", 0);

		// レイアウト
		setContentView(getId("ui2_start", "layout"));
		changeFont();

		alphaIn = new AlphaAnimation(0.0f, 1.0f);
		alphaIn.setDuration(1000);
		alphaOut = new AlphaAnimation(1.0f, 0.0f);
		alphaOut.setDuration(1000);

		// サウンド
		sound = new SoundLite(getApplicationContext(), bgmCheck, seCheck, voiceCheck);
		sound.loadSe(getId("se11", "raw"));
		sound.loadSe(getId("se73", "raw"));
		sound.startBgm(14, 1.0f);

		// ローディング
		final ImageView loading = (ImageView)getView("imageViewStartLoading");
		if (loading != null) {
			final Random r = new Random(System.currentTimeMillis());
			// pattern 1–21 and type 1–2 select a resource named like loading_7_2; the cast below
			// requires that resource to be an AnimationDrawable.
			final int pattern = r.nextInt(21) + 1;  // 全21パターン
			final int type = r.nextInt(2) + 1; // type 1または2

            // 画像をAnimationDrawableに変換
			int resId = getId("loading_" + pattern + "_" + type, "xml");
			loading.setBackgroundResource(resId);
			loadingAnimation = (AnimationDrawable)loading.getBackground();
		}

		setText("textViewStartCopyright", "Copyright(C) 2004-" + Calendar.getInstance().get(Calendar.YEAR) + " Sample Studio Inc. All Rights Reserved.\n" + getString("copyright1"));

		// notificationBoot
		final Intent intent = getIntent();
		final String action = intent.getAction();
		// A notification launch keeps its nsUrl extra as loadUrl, so the main screen can open it;
		// any other action counts as a normal boot.
		if (action != null && action.equals("notificationBoot")) {
			bootAction = "notificationBoot";
			loadUrl = intent.getStringExtra("nsUrl");
		} else {
			bootAction = "normalBoot";
		}

		// Core処理開始
		if (dora != 1) {
			args += "&app=" + dora;
		}
		jsonUrl = "http://game-host.example/api/index.php?" + args;
		setText("textViewStartVersion", getString("start_ver", version));
		// Request code 1 returns through recvRequest to setMainView. Message 1 reaches recvMessage
		// after 5000 ms and starts the connectError chain unless the screen has loaded by then.
		core.sendRequest(1, jsonUrl);
		core.sendMessageDelayed(1, 5000);
	}

	private void changeFont() {
		final Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/logo_type_gothic.otf");
		if (font == null) return;

		// A RuntimeException from applying a typeface is only logged, and the remaining views keep
		// their default font.
		try {
			setTypeface("textViewStartVersion", font);
			setTypeface("textViewStartCustomerId", font);
			setTypeface("textViewStartAdvice", font);
			setTypeface("textViewTouchStart", font);
			setTypeface("textViewStartCopyright", font);
			setTypeface("textViewStartDataTakeOver", font);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (init) return;
		init = true;

		// layout
		int lw = (int)(displayWidth * 0.11);
		int lh = (int)(lw / 6.0 * 7.0);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((int)(displayWidth * 0.85), (int)(displayWidth * 0.24));
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(lw, lh);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(displayWidth, (int)(displayWidth / 720.0 * 1200.0));

		lp1.setMargins(0, 0, 0, (int)(displayWidth * 0.025));
		lp1.gravity = Gravity.CENTER_HORIZONTAL;
		lp2.setMargins(0, 0, (int)(lw * 0.5), (int)(lh * 1.30));
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// view
		final TextView advice = (TextView)getView("textViewStartAdvice");
		if (advice != null) {
			advice.setLayoutParams(lp1);
			advice.setGravity(Gravity.CENTER_VERTICAL);
		}
		setLayoutParams("imageViewStartLoading", lp2);
        setLayoutParams("imageViewStartBackground", lp3);
		setVisibility("imageViewStartLoading", View.VISIBLE);
		// The animation starts only after the view is sized and made visible; setMainView stops
		// it.
		if (loadingAnimation != null) loadingAnimation.start();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Util.log("Start: onNewIntent()");

		// Every new intent replaces bootUrl with its data string, which may be null. Only a
		// firstBoot action proceeds at once: it reads loadUrl from opUrl and skips the start tap
		// and the loaded check.
		bootUrl  = intent.getDataString(); // scheme
		final String action = intent.getAction();
		if (action != null && action.equals("firstBoot")) {
			bootAction = "firstBoot";
			loadUrl = intent.getStringExtra("opUrl");
			showMain2();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("Start: onDestroy()");
		Adjust.onPause();
		if (timerHandler != null) timerHandler = null;
		if (core != null) {
			// Releases Core2 and the sound player; the static animations are cleared here because
			// onCreate creates them again.
			core.remove();
			core = null;
		}
		if (sound != null) {
			sound.stopBgm();
			sound.remove();
			sound = null;
		}

		removeImage("imageViewStartLoading");
        alphaIn = null;
        alphaOut = null;
        voice = null;
        loadingAnimation = null;

		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.log("Start: onPause()");
	}

    @Override
    protected void onResume() {
        super.onResume();
        Util.log("Start: onResume()");
    }

    private void setMainView(String response) {
		// A null response means the request failed, so a retry is offered. An empty response is
		// ignored and leaves the loading animation running. Only a successful parseJson marks the
		// screen loaded.
		if (response == null) {
			showDialogRetry();
		} else if (!response.isEmpty()){
			if (parseJson(response)) {
				loaded = true;
				if (loadingAnimation != null) loadingAnimation.stop();
				setVisibility("imageViewStartLoading", View.GONE);
				// This installs a no-op completion listener on voice; startvoice replaces it
				// later, so startvoice must run after this call.
				setEventListener(voice);
				// Message what 0 starts the blink loop that TimerHandler keeps re-posting.
				if (timerHandler != null) timerHandler.sendEmptyMessage(0);
			}
		}
	}

    /**
     * Applies the start reply to the screen and stores it, and returns false on any exception with
     * nothing saved. Existing users are detected by the raw text containing customer_id, not by a
     * key lookup.
     */
    private boolean parseJson(String response) {
		int customerId = 0;
		int gunId = 0;
		String sessionId = "";
		String fcId = "";
		String charId = "";
		String buyUrl = "";
		String teikiUrl = "";
		String alarmMessage = "";
		int alarmHour = 0;
		int alarmMinutes = 0;
		boolean playEnable = false;
		boolean kankinEnable = false;

		try {
			final JSONObject json = new JSONObject(response);
			// PHPSESSID and server_no are required in both branches; if either is missing, an
			// exception is thrown and the method returns false.
			sessionId = json.getString("PHPSESSID");
			int serverNo = json.getInt("server_no");
			setText("textViewStartVersion", "Server:" + serverNo + "　ver " + version);

			if (response.contains("customer_id")) {
				customerId = json.getInt("customer_id");
				gunId = json.getInt("gun_id");
				navCharId = json.getInt("nav_char");
				fcId = json.getString("fcid");
				charId = json.getString("char_num");
				buyUrl = json.getString("buy_url");
				teikiUrl = json.getString("teiki_url");
				final String advice = json.getString("advice");
				final String version2 = json.getString("version");
				// Optional keys fall back to defaults: play_enable and kankin_enable to false,
				// alarm_message to empty, alarm_hour to 12 and alarm_minutes to 0.
				playEnable = !json.isNull("play_enable") && json.getInt("play_enable") == 1;
				kankinEnable = !json.isNull("kankin_enable") && json.getInt("kankin_enable") == 1;
				alarmMessage = !json.isNull("alarm_message") ? json.getString("alarm_message") : "";
				alarmHour = !json.isNull("alarm_hour") ? json.getInt("alarm_hour") : 12;
				alarmMinutes = !json.isNull("alarm_minutes") ? json.getInt("alarm_minutes") : 0;

				setText("textViewStartCustomerId", getString("start_id", customerId));
				TextView adviceText = (TextView)getView("textViewStartAdvice");
				if (adviceText != null) {
					// The flagged form of Html.fromHtml exists from API 24; older versions use the
					// one-argument form.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						adviceText.setText(Html.fromHtml(advice, Html.FROM_HTML_MODE_COMPACT));
					} else {
						adviceText.setText(Html.fromHtml(advice));
					}
					// Links in the advice text reach onUrlClick through this movement method.
					adviceText.setMovementMethod(mutableLinkMovementMethod);
					adviceText.setVisibility(View.VISIBLE);
				}
				// checkVersion runs inside the try, so any exception it throws makes parseJson
				// return false.
				checkVersion(version2);
			} else {
				// New-user branch: sends one-time event 100, shows the data take-over option and
				// sets bootUrl, so the start tap leads to character creation.
				checkEventAJ(100);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, 0, (int)(displayWidth * 0.2));
				setLayoutParams("linearLayoutTouchStart", lp);
				setText("textViewStartCopyright", getString("copyright2"), -1, 12);
				setText("textViewStartCustomerId", getString("start_new"));
				setVisibility("textViewStartDataTakeOver", View.VISIBLE);

				// first launch
				final SharedPreferences sf2 = getSharedPreferences("config", MODE_PRIVATE);
				final SharedPreferences.Editor editor2 = sf2.edit();
				bootUrl = "http://game-host.example/index.php?" +
						"uid=" + "&" +
						"fid=" + "&" +
						"afid=" + "&" +
						"first_reg=";

				// The launched flag separates the very first launch from later launches that still
				// have no customer. The later case rewrites configNs and deleted in preferences,
				// but this run's configNs field keeps the value read in onCreate.
				boolean launched = sf2.getBoolean("launched", false);
				if (!launched) {
					// フラグ: 初回起動
					editor2.putBoolean("launched", true);
					editor2.apply();
				} else {
					// フラグ: 2回目以降
					editor2.putBoolean("configNs", true);
					editor2.putBoolean("deleted", false);
					editor2.apply();
				}

				// Defaults stored for a new user in place of server values.
				charId = "1-1";
				buyUrl = "pay3.php";
				teikiUrl = "pay6.php";
				alarmHour = 12;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Reached from both branches; every userData key is overwritten, so a new user stores
		// zeros and empty strings.
		setVisibility("linearLayoutTouchStart", View.VISIBLE);
		final SharedPreferences sf1 = getSharedPreferences("userData", MODE_PRIVATE);
		SharedPreferences.Editor ed1 = sf1.edit();
		ed1.putInt("customerId", customerId);
		ed1.putInt("gunId", gunId);
		ed1.putInt("navCharId", navCharId);
		ed1.putString("sessionId", sessionId);
		ed1.putString("fcId", fcId);
		ed1.putString("charId", charId);
		ed1.putString("buyUrl", buyUrl);
		ed1.putString("teikiUrl", teikiUrl);
		ed1.putString("teikiUrl", teikiUrl);
		ed1.putBoolean("playEnable", playEnable);
		ed1.putBoolean("kankinEnable", kankinEnable);
		ed1.putString("alarmMessage", alarmMessage);
		ed1.putInt("alarmHour", alarmHour);
		ed1.putInt("alarmMinutes", alarmMinutes);
		ed1.apply();

		// Alarms and the schedule are set only for an existing customer with configNs on;
		// otherwise both are cancelled.
		if (response.contains("customer_id") && configNs) {
			TransparentActivity.setAlarm(this);
			TransparentActivity.setSchedule(this, true);
		} else {
			TransparentActivity.cancelAlarm(this);
			TransparentActivity.cancelSchedule(this);
		}

		return true;
	}

	/**
	 * Removes the dots and reads the digits as one integer. For example, local 2.0.1 becomes 201
	 * and server 2.1.0 becomes 210; since 201 < 210, the update dialog is shown. An equal or
	 * higher local value returns at once.
	 */
	private void checkVersion(String version2) {
		int v1 = Integer.parseInt(version.replace(".", ""));
		int v2 = Integer.parseInt(version2.replace(".", ""));
		if (v1 >= v2) return;

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(getId("ic_launcher", "drawable"));
		builder.setTitle(getString("appName"));
		builder.setMessage(getString("update_alert", version2));
		builder.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The store URL is the store_scheme string followed by package_name; the No button
				// only closes the dialog.
				final String pkgName = getString("package_name");
				final String url = getString("store_scheme") + pkgName;
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});
		builder.setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	/**
	 * Retry sends request 1 to the same jsonUrl, so the reply goes through setMainView again.
	 */
	private void showDialogRetry() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(getId("ic_launcher", "drawable"));
		builder.setTitle(getString("appName"));
		builder.setMessage(getString("http_request_error"));
		builder.setPositiveButton(getString("retry"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				core.sendRequest(1, jsonUrl);
			}
		});
		builder.show();
	}

	public void onClickStart(View v) {
		// Only the first tap after loading is accepted. removeMessages(0) ends the blink loop,
		// because the handler re-posts new Message() objects, whose what is 0.
		if (!loaded || started) return;
		started = true;
		if (sound != null) sound.startSe(getId("se73", "raw"), 0.6f);
		if (timerHandler != null) timerHandler.removeMessages(0);

		// bootUrl is set for a new user in parseJson, or by any data string in onNewIntent; event
		// 105 is sent at most once per install.
		if (bootUrl != null) {
			checkEventAJ(105);
			showLoading3();
			showCharCreate();
		} else {
			showMain2();
		}
	}

	public void onClickDataTakeOver(View v) {
		if (sound != null) {
			sound.startSe(getId("se11", "raw"), 0.3f);
			sound.stopBgm();
		}

		// Opens the save page in an external viewer with adId and the full query string, using
		// request code 1; the BGM is stopped first.
		final Uri uri = Uri.parse("http://game-host.example/mobile/save.php?spid=" + adId + "&" + args);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivityForResult(intent, 1);
	}

	/**
	 * Each message calls blinkView and posts another after 1000 ms, looping until
	 * removeMessages(0). The weak reference lets the activity be collected, and the loop ends once
	 * get() returns null.
	 */
	private static class TimerHandler extends Handler {
		private WeakReference<StartActivity> reference;

		private TimerHandler(StartActivity activity) {
			reference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final StartActivity activity = reference != null ? reference.get() : null;
			if (activity == null) return;
			activity.blinkView();
			sendMessageDelayed(new Message(), 1000);
		}
	}

	/**
	 * With voice off, the main screen opens at once. Otherwise nextInt(23)+1001 picks a clip from
	 * 1001 to 1023; navCharId 3 and 1005 give /voice1/3/1005.m4a. If playback cannot start, the
	 * main screen opens immediately; otherwise it opens when the clip finishes.
	 */
	private void showMain2() {
		if (!voiceCheck) {
			showMain3();
			return;
		}

		// 音声再生
		final Random r = new Random(System.currentTimeMillis());
		final int voice = r.nextInt(23) + 1 + 1000;
		final String url = "/voice" + 1 + "/" + navCharId + "/" + voice + ".m4a";
		if (!startVoice(url)) {
			showMain3();
		}
	}

	private void showMain3() {
		if (sound != null) sound.stopBgm();
		// Forwards bootAction and loadUrl to UI2MainActivity and finishes this activity.
		final Intent intent = new Intent(getApplicationContext(), UI2MainActivity.class);
		intent.setAction(bootAction);
		if (loadUrl != null) {
			intent.putExtra("loadUrl", loadUrl);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Lowers the BGM to 0.4 rather than stopping it and passes fixed starting values plus bootUrl;
	 * this activity stays open.
	 */
	private void showCharCreate() {
		if (sound != null) sound.setVolumeBgm(0.4f);

		final Intent i = new Intent(getApplicationContext(), CharCreate1Activity.class);
		i.putExtra("displayWidth", displayWidth);
		i.putExtra("charNo", 1);
		i.putExtra("charS", 1);
		i.putExtra("navCharId", 1);
		i.putExtra("status", 1);
		i.putExtra("url", bootUrl);
		i.putExtra("configLang", configLang);
		i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		startActivity(i);
	}

	/**
	 * Alternates a fade-out and a fade-in on each 1000 ms tick, so one full blink takes two
	 * seconds.
	 */
	private void blinkView() {
		if (visible) {
			visible = false;
			startAnimation("textViewTouchStart", alphaOut);
		} else {
			visible = true;
			startAnimation("textViewTouchStart", alphaIn);
		}
	}

	/**
	 * Inflates the loading layout into root and starts its animation. The icon is 14% of the
	 * width, 100 px at 720; the cast expects its background to be an AnimationDrawable.
	 */
	private void showLoading3() {
		final RelativeLayout root = (RelativeLayout)getView("root");
		final int layout = getId("loading", "layout");
		getLayoutInflater().inflate(layout, root);

		final ImageView loading = (ImageView)getView("imageViewLoading");
		if (loading != null) {
			final int size = (int)(displayWidth * 0.14);
			loading.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			((AnimationDrawable)loading.getBackground()).start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns false without calling super, so the default onKeyDown handling for
		// back is skipped.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUrlClick(TextView view, Uri uri) {
		// A tapped advice link becomes loadUrl and goes straight into the voice and main-screen
		// path, bypassing onClickStart's loaded and started checks.
		loadUrl = uri.toString();
		showMain2();
	}

	private boolean startVoice(String url) {
		try {
			if (voice != null) {
				voice.reset();
				// The clip path is joined to the server base and passed through ServerSetting.url.
				// Any setup exception returns false, so the caller opens the main screen directly.
				voice.setDataSource(ServerSetting.url("http://game-host.example" + url));
			}
			return startvoice();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean startvoice() {
		// The prepared listener stops the BGM and starts playback; the completion listener resets
		// the player and opens the main screen. The null checks cover voice being cleared in
		// onDestroy.
		voice.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
                if (sound != null) sound.stopBgm();
                if (voice != null) voice.start();
			}
		});
		voice.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (voice != null) voice.reset();
				showMain3();
			}
		});
		try {
			// prepareAsync returns immediately, so true means only that preparation has begun.
			voice.prepareAsync();
			return true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}
	}

    /**
     * Attaches no-op listeners; onInfo returns false, which reports the info as not handled. A
     * null player is ignored.
     */
    public void setEventListener(MediaPlayer player) {
        if (player == null) return;

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
            }
        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });

        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mp) {
            }
        });

        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            }
        });
    }

    /**
     * Message 1 sends request 6 and schedules message 2 after 1000 ms. Message 2 sends request 7
     * and schedules message 3. Message 3 shows the connection error, whose OK button closes the
     * task. Each step does nothing once loaded or once an error has been shown.
     */
    private void connectError(int what) {
		if (loaded || showError) return;

		switch (what) {
			case 1:
				core.sendRequest(6, "http://game-host.example/api/app3/error.php");
				core.sendMessageDelayed(2, 1000);
				break;
			case 2:
				core.sendRequest(7, "http://game-host.example/api/app3/error_web.php");
				core.sendMessageDelayed(3, 1000);
				break;
			case 3:
				showError = true;
				showAlertDialog(2, getString("ui3_connect_error"));
				break;
		}
	}

	/**
	 * Shows the server's message field when it is present and non-empty, which stops the chain.
	 * Invalid JSON or a missing message leaves the chain running.
	 */
	private void setErrorJson(String response) {
		if (response == null || response.isEmpty()) return;

		String message = "";
		try {
			final JSONObject json = new JSONObject(response);
			message = !json.isNull("message") ? json.getString("message") : "";
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!message.isEmpty()) {
			showError = true;
			showAlertDialog(2, message);
		}
	}

	/**
	 * Any non-empty reply from the error web endpoint closes this task and opens the same page in
	 * an external viewer.
	 */
	private void setErrorHtml(String response) {
		if (response == null || response.isEmpty()) return;

		showError = true;
		finishActivity();
		showAnotherApp("http://game-host.example/api/app3/error_web.php");
	}

	/**
	 * Only m == 2 gets a listener, which closes the task; for other values, OK has a null
	 * listener. setCancelable(false) means back or an outside touch cannot dismiss the dialog.
	 */
	private void showAlertDialog(int m, String message) {
		DialogInterface.OnClickListener buttonClickListener = null;

		switch (m) {
			case 2:
				buttonClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishActivity();
					}
				};
				break;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setIcon(getId("ic_launcher", "drawable"));
		builder.setTitle(getString("appName"));
		builder.setMessage(message);
		builder.setPositiveButton(getString("ok"), buttonClickListener);
		builder.show();
	}

	private void showAnotherApp(String url) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (ActivityNotFoundException e){
			e.printStackTrace();
		}
	}

	private void finishActivity() {
		// From Lollipop, the task is also removed from the recent list; older versions only
		// finish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			finishAndRemoveTask();
		} else {
			finish();
		}
	}

	private void checkEventAJ(int what) {
		// n is what - 100, so 100 maps to 0 and 105 to 5. For these two codes, the sendAj0 or
		// sendAj5 flag in the config preferences limits the request to once per install, and the
		// flag is stored before any reply arrives.
		final int n = what - 100;

		if (what == 100 || what == 105) {
			final SharedPreferences sf = getSharedPreferences("config", MODE_PRIVATE);
			final boolean sendAj = sf.getBoolean("sendAj" + n, false);
			if (sendAj) {
				Util.log("Start: checkEventAJ: " + n + ": sendAj == true");
				return;
			}

			final SharedPreferences.Editor editor = sf.edit();
			editor.putBoolean("sendAj" + n, true);
			editor.apply();
		}

		Util.log("Start: checkEventAJ: " + n);
		String url = "http://game-host.example/adjust.php?os=android" + "&apk=apk" + getApp() + "&event=event_aj" + n;
		core.sendRequest(what, url);
	}

	private void trackEventAJ(int what) {
		final int n = what - 100;

		// Looks up the string adjust_event_token0 or adjust_event_token5; an empty value means no
		// event is sent. The token is also attached as the event_id callback parameter.
		final String event = getString("adjust_event_token" + n);
		if (event.isEmpty()) return;

		Util.log("Start: trackEventAJ: " + n + ": " + event);

		final AdjustEvent adjustEvent = new AdjustEvent(event);
		adjustEvent.addCallbackParameter("event_id", event);
		Adjust.trackEvent(adjustEvent);
	}

	@Override
	public void recvRequest(int requestCode, String response, Bitmap bitmap) {
		// Dispatches on the code given to sendRequest: 1 is the start JSON, 6 and 7 are the error
		// checks, and 100 and 105 are tracked only when the reply is exactly "1".
		switch (requestCode) {
			case 1:
				// Json
				setMainView(response);
				break;
			case 6:
				// Json(Error)
				setErrorJson(response);
				break;
			case 7:
				// Html(Error)
				setErrorHtml(response);
				break;
			case 100:
			case 105:
				// AJ
				if ("1".equals(response)) trackEventAJ(requestCode);
				break;
		}
	}

	@Override
	public void recvMessage(Message msg) {
		// Delayed messages 1 to 3 from core.sendMessageDelayed drive the connectError chain.
		switch (msg.what) {
			case 1:
			case 2:
			case 3:
				connectError(msg.what);
				break;
		}
	}
}
