package jp.peldavio.nora;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.adjust.sdk.Adjust;
import java.lang.ref.WeakReference;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MarqueeView;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.Reward;
import jp.peldavio.common.Sound;
import jp.peldavio.common.Util;
import jp.peldavio.data.UI2UiData;
import jp.peldavio.data.UI2UserData;
import jp.peldavio.online.ContentsViewer;
import jp.peldavio.system.NotificationService;
import jp.peldavio.system.ReStartReceiver;
import jp.peldavio.system.TransparentActivity;

public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener, MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface, Core2.CoreInterface {
	private static class TimerHandler extends Handler {
		private WeakReference<UI2MainActivity> reference;
		private TimerHandler(UI2MainActivity activity) {
			reference = new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			UI2MainActivity activity = (reference != null) ? reference.get() : null;
			if (activity == null) return;
			activity.updateTimeLabel();
			sendMessageDelayed(obtainMessage(), 1000);
		}
	}
	private ImageView navImage = null;
	private LinearLayout loadingView = null;
	private LinearLayout navView = null;
	private LinearLayout linearLayoutTapEffect = null;
	private FrameLayout.LayoutParams tapEffectParams = null;
	private MarqueeView marqueeView = null;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Sound sound;
	private Handler handler;
	private TimerHandler timerHandler;
	private Core2 core;
	private Reward reward;
	private Context context;
	private UI2UiData uiData;
	private UI2UserData userData;
	private ContentsViewer viewer;
	private MutableLinkMovementMethod mutableLinkMovementMethod = null;
	private ViewFlipper viewFlipper = null;
	private boolean boot = false;
	private boolean register = false;
	private boolean tickerVisible = true;
	private static float scale;
	private int tapEffectSize = 0;
	private int tapEffectTop = 0;
	private int mainHeight;

	private String menuLayoutNext = "ui2_mypage";

	private String version = "";
	private String loadUrlBoot = null;
	private String indexJsonUrl = null;
	private String menuTitle = "";
	private String args = "";

	private int gestureX;

	private boolean classicCheck;
	private boolean tickerCheck;
	private boolean videoCheck;
	private boolean voiceCheck;
	private boolean bgmCheck;
	private boolean seCheck;
	private boolean waveCheck;
	private boolean mypageBgCheck;
	private boolean tapLockCheck;
	private boolean configNs;
	private boolean configTapEffect;
	private boolean statusTaped;
	private boolean headerTaped;
	private boolean playlistTaped;
	private boolean questTaped;
	private boolean quest1Taped;
	private boolean quest2Taped;
	private boolean quest3Taped;
	private boolean avatarTaped;
	private boolean zukanTaped;
	private boolean rirekiTaped;
	private int		configLang;

	private Intent 		nsIntent;

	private int loadingWidth;
	private int loadingHeight;

	private int displayWidth;
	private int displayHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.log("UI2Main: onCreate()");

		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		ExApplication.setMainCreated(true);

		Adjust.onResume();

		context = this.getApplicationContext();
		core = new Core2(this);

		timerHandler = new TimerHandler(this);

		reward = new Reward(this);

		handler = new Handler();

		mutableLinkMovementMethod = new MutableLinkMovementMethod();
		mutableLinkMovementMethod.setOnUrlClickListener(this);

		uiData = new UI2UiData();
		userData = new UI2UserData();

		viewer = new ContentsViewer();

		ReStartReceiver receiver = new ReStartReceiver();
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		SharedPreferences preference = getSharedPreferences("device", MODE_PRIVATE);
		String adid = preference.getString("adId", "");
		String androidId = preference.getString("androidId", "");
		version = preference.getString("version", "");
		String emu = preference.getString("emu", "");

		args = "googleadid=" + adid
				+ "&sid=" + adid
				+ "&imei=" + adid
				+ "&andid=" + androidId
				+ "&version=" + version
				+ "&emu=" + emu
				+ "&ui=2"
				+ "&package=" + getPackageName();

		scale = getResources().getDisplayMetrics().density;

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		nsIntent = new Intent(context, NotificationService.class);

		// 設定データを取得
		preference = getSharedPreferences("config", MODE_PRIVATE);
		classicCheck = preference.getBoolean("classicCheck", false);
		tickerCheck = preference.getBoolean("tickerCheck", true);
		videoCheck = preference.getBoolean("videoCheck", true);
		voiceCheck = preference.getBoolean("voiceCheck", true);
		bgmCheck = preference.getBoolean("bgmCheck", true);
		seCheck = preference.getBoolean("seCheck", true);
		waveCheck = preference.getBoolean("waveCheck", true);
		tapLockCheck = preference.getBoolean("tapLockCheck", false);
		mypageBgCheck = preference.getBoolean("mypageBgCheck", true);
		configNs = preference.getBoolean("configNs", true);
		configTapEffect = preference.getBoolean("configTapEffect", true);
		statusTaped = preference.getBoolean("statusTaped", false);
		headerTaped = preference.getBoolean("headerTaped", false);
		playlistTaped = preference.getBoolean("playlistTaped", false);
		questTaped = preference.getBoolean("questTaped", false);
		quest1Taped = preference.getBoolean("quest1Taped", false);
		quest2Taped = preference.getBoolean("quest2Taped", false);
		quest3Taped = preference.getBoolean("quest3Taped", false);
		avatarTaped = preference.getBoolean("avatarTaped", false);
		zukanTaped = preference.getBoolean("zukanTaped", false);
		rirekiTaped = preference.getBoolean("rirekiTaped", false);
		configLang = preference.getInt("configLang", 0);

		// 会員データを取得
		preference = getSharedPreferences("userData", MODE_PRIVATE);
		userData.customerId = preference.getInt("customerId", 0);
		userData.navCharId = preference.getInt("navCharId", 1);
		userData.sessionId = preference.getString("sessionId", "");
		userData.charId = preference.getString("charId", "");
		userData.buyUrl = preference.getString("buyUrl", "");
		userData.teikiUrl = preference.getString("teikiUrl", "");
		userData.playEnable = preference.getBoolean("playEnable", false);
		userData.kankinEnable = preference.getBoolean("kankinEnable", false);

		initialize();
		changeFont();

		sound = new Sound(context, voiceCheck, bgmCheck, seCheck, userData.navCharId);

		// 起動タイプを取得
		Intent intent = getIntent();
		String action = intent.getAction();
		String tmpLoadUrl = intent.getStringExtra("loadUrl");
		if ((action == null) || action.equals("normalBoot")) {
			if (tmpLoadUrl != null) loadUrlBoot = getAbsoluteUrl(tmpLoadUrl);
			try {
				if (nsIntent != null) startService(nsIntent);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			core.sendMessageDelayed(2, 500);
		} else if (action.equals("notificationBoot")) {
			if ((tmpLoadUrl != null) && !tmpLoadUrl.isEmpty()) {
				loadUrlBoot = getAbsoluteUrl(tmpLoadUrl);
				cancelNotification(loadUrlBoot);
			}
			core.sendMessageDelayed(2, 500);
		} else if (action.equals("firstBoot")) {
			register = true;
			showLoading3();
		}

		if (userData.customerId != 0) {
			Util.log("UI2Main: customerId: " + userData.customerId);
			if (reward == null) reward = new Reward(this);
			reward.setApp(getApp());
			reward.setCustomerId(userData.customerId);
			setupTJ(userData.customerId);
			loadUiJson();
			core.sendRequest(3, getAbsoluteUrl2("/api/login.php"));
			TransparentActivity.setAlarm(this);
			TransparentActivity.setSchedule(this, true);
		} else {
			loadIndexJson();
		}
	}

	private void loadUrlDelay() {
		if (sound != null) sound.startBgm(7);
		WebView webView = (WebView) getView("webViewMain");
		if (webView != null) webView.loadUrl(loadUrlBoot);
	}

	// フォントの設定
	private void changeFont() {
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/logo_type_gothic.otf");
		if (typeface == null) return;
		try {
			setTypeface("textViewTime", typeface);
			setTypeface("textViewBattery", typeface);
			setTypeface("textViewTitle", typeface);
			setTypeface("textViewName", typeface);
			setTypeface("textViewLv", typeface);
			setTypeface("textViewGunName", typeface);
			setTypeface("textViewGold", typeface);
			setTypeface("textViewKizuna", typeface);
			setTypeface("textViewHeaderMenu1Point", typeface);
			setTypeface("textViewHeaderMenu2Point", typeface);
			setTypeface("textViewHeaderMenu3Point", typeface);
			setTypeface("textViewHeaderMenu4Point", typeface);
			setTypeface("textViewHeaderMenu5Point", typeface);
			setTypeface("textViewHeaderMenu6Point", typeface);
			setTypeface("textViewHeaderMenu7Point", typeface);
			setTypeface("textViewHeaderMenu8Point", typeface);
			setTypeface("textViewHeaderWinPoint", typeface);
			if (marqueeView != null) marqueeView.setTypeface(typeface);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	// 起動時の初期設定
	private void initialize() {
		try {
			setContentView(getId("activity_ui2_main", "layout"));
			args += "&app=" + getApp();
		} catch (RuntimeException e) {
			core.sendMessageDelayed(1, 1000);
			return;
		}
		viewer.activity = this;
		viewer.context = context;
		viewer.application = getApplication();
		viewer.version = version;
		viewer.lang = "ja";
		viewer.configLang = configLang;
		viewer.customerId = userData.customerId;
		viewer.sessionId = userData.sessionId;
		viewer.charId = userData.charId;
		menuTitle = getString("menuTitleInfo");
		setAnimation1();
		setTouchEvent();

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(broadcastReceiver, iFilter);

		marqueeView = (MarqueeView) getView("marqueeView");
		if (!tickerCheck) {
			tickerVisible = false;
			setVisibility("linearLayoutTicker", View.GONE);
		}

		WebView webView = (WebView) getView("webViewMain");
		if (webView != null) {
			webView.setWebViewClient(new WebViewClientWapper());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			setWebViewTouch();
		}

		//タップエフェクト
		tapEffectSize = (int) (20 * scale + 0.5f);
		tapEffectParams = new FrameLayout.LayoutParams(tapEffectSize, tapEffectSize);
		tapEffectParams.setMargins(-tapEffectSize, -tapEffectSize, 0, 0);
		LayoutInflater inflater = getLayoutInflater();
		linearLayoutTapEffect = (LinearLayout) inflater.inflate(getId("ui2_tap_effect", "layout"), null);
		linearLayoutTapEffect.setVisibility(View.GONE);
		addContentView(linearLayoutTapEffect, tapEffectParams);

		setOnTouchListener("scrollViewMenu");

		viewFlipper = (ViewFlipper) getView("flipper");
		if (viewFlipper != null) {
			viewFlipper.setAutoStart(true);
			viewFlipper.setFlipInterval(3000);
			viewFlipper.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						gestureX = (int) event.getX();
						if (viewFlipper != null) viewFlipper.stopFlipping();
						break;
					case MotionEvent.ACTION_UP:
						int x = (int) event.getX();
						if ((x < gestureX) && ((gestureX - x) > 50)) {
							if (viewFlipper != null) viewFlipper.showNext();
						} else if ((x > gestureX) && ((x - gestureX) > 50)) {
							if (viewFlipper != null) viewFlipper.showPrevious();
						}
						break;
					}
					return true;
				}
			});
		}

		surfaceView = (SurfaceView) getView("surfaceViewMainBackground");
		if (surfaceView != null) {
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
		}

		indexJsonUrl = "http://app.example/api/index.php?" + args;
		loadUrlBoot = getAbsoluteUrl("/member/info.php");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (boot) return;
		boot = true;
		changeViewSize();
	}

	// 画面サイズ 変更
	@SuppressWarnings("deprecation")
	private void changeViewSize() {
		try {
			FrameLayout frameLayout = (FrameLayout) getView("root");
			if (frameLayout!= null) {
				displayWidth = frameLayout.getWidth();
				displayHeight = frameLayout.getHeight();
			}
			setNavView();
			setScrollNavView();
			setLoadingView();
			setTapPop();
			setAnimation2();
			RelativeLayout relativeLayout = (RelativeLayout) getView("relativeLayoutMain");
			if (frameLayout!= null) {
				tapEffectTop = relativeLayout.getTop();
				mainHeight = relativeLayout.getHeight();
			}
			int width = 0;
			int height = 0;
			ImageView imageView = (ImageView) getView("imageViewHeader");
			if (imageView != null) {
				width = imageView.getWidth();
				height = imageView.getHeight();
			}

			LinearLayout.LayoutParams params;
			params = new LinearLayout.LayoutParams(width, height);
			params.setMargins(0, -height, 0, 0);
			setLayoutParams("linearLayoutHeader1", params);

			params = new LinearLayout.LayoutParams(height * 2, height);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(height * 3, height);
			setLayoutParams("imageViewBack", params);
			setLayoutParams("imageViewLogo", params2);
			setLayoutParams("imageViewReload", params);

			int footerHeight = 0;
			LinearLayout linearLayout = (LinearLayout) getView("linearLayoutFooter");
			if (linearLayout != null) footerHeight = linearLayout.getHeight();
			if (footerHeight == 0) {
				footerHeight = (int) ((double) height / 52.0 * 80.0);
			}

			int tickerHeight = 0;
			if (tickerCheck) tickerHeight = height;

			// ローディング画面位置の設定
			int paddingTop = displayHeight - loadingHeight - tickerHeight - footerHeight - 20;
			int paddingRight = displayWidth - loadingWidth - 20;
			if (loadingView != null) loadingView.setPadding(paddingRight, paddingTop, 0, 0);

			// 右下のナビキャラ位置の設定
			int navSize = tickerHeight * 2;
			paddingTop = displayHeight - navSize - footerHeight;
			if (navView != null) {
				navView.setPadding(0, paddingTop, 0, 0);
				navView.addView(navImage, new LinearLayout.LayoutParams(navSize, navSize));
			}

			// 右上のステータスボタンの位置の設定
			int buttonWidth = (int) ((double) height / 69.0 * 92.0);
			int buttonRight = -1 * Util.dipToPx(context, 3);
			int buttonPadding = (int) (buttonWidth * 0.8);
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(buttonWidth, height);
			frameParams.gravity = Gravity.END;
			frameParams.setMargins(0, 0, buttonRight, 0);
			setLayoutParams("imageViewStatus", frameParams);
			frameParams = new FrameLayout.LayoutParams(buttonWidth, height);
			frameParams.gravity = Gravity.END;
			frameParams.setMargins(0, 0, buttonPadding, 0);
			setLayoutParams("imageViewHelp", frameParams);

			marqueeView.marginLeft = navSize - 8;

			if (Util.isTablet(context)) marqueeView.setTextSize(22);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	// インテントを受け取った時の処理
	@Override
	public void onNewIntent(Intent intent) {
		Util.log("UI2Main: onNewIntent()");
		hideLoading2();
		String action = intent.getAction();
		if (action != null) {
			if (action.equals("notificationBoot")) {
				loadIndexJson();
			} else if (action.equals("noAction")) {
				return;
			} else if (action.equals("showMypage")) {
				menuLayoutNext = "ui2_mypage";
				showMypage();
				return;
			} else if (action.equals("showTutorial")) {
				showTutorial();
				return;
			} else if (action.equals("buyGold")) {
				trackEventAJ(11);
			} else if (action.equals("buyItem")) {
				userData.teikiUrl = "/member/pay55.php";
				trackEventAJ(12);
			} else if (action.equals("setNavChar")) {
				userData.navCharId = intent.getIntExtra("navCharId", 1);
				changeNavChar();
				return;
			}
		} else if (register) {
			register = false;
			if (navView != null) navView.setVisibility(View.VISIBLE);
			hideLoading3();
			setupTJ(userData.customerId);
		}

		String loadUrl = intent.getStringExtra("loadUrl");
		int result = intent.getIntExtra("result", 0);
		String dataString = intent.getDataString();

		if (loadUrl != null) {
			onClickWeb(loadUrl);
			cancelNotification(loadUrl);
		} else if (result != 0) {
			int exp = intent.getIntExtra("exp", 0);
			int gold = intent.getIntExtra("gold", 0);
			int boss = intent.getIntExtra("boss", 0);
			int flash = intent.getIntExtra("flash", 0);
			int enemyId = intent.getIntExtra("enemyId", 0);
			int escape = intent.getIntExtra("escape", 0);
			String url = "";
			String urlOption = "&boss=" + boss + "&enemy_id=" + enemyId + "&escape=" + escape;
			if ((result == 1) || (result == 3)) {
				String jingle = "13"; // ジングル
				url = "/member/battle/win.php?voice=0&jingle=" + jingle + "&exp=" + exp + "&gold=" + gold + "&flash=" + flash + urlOption;
			} else {
				String jingle = "14"; // ジングル
				url = "/member/battle/lose.php?voice=0&jingle=" + jingle + urlOption;
			}
			onClickWeb(url);
		} else if ((dataString != null) && !dataString.contains("appdriver://appdriver.jp") && dataString.contains("wallet=on")) {
			showInAppBilling(dataString);
		}
		loadUiJson();
	}

	// ポーズ時の処理
	@Override
	protected void onPause() {
		super.onPause();
		Util.log("UI2Main: onPause()");
		if (timerHandler != null) timerHandler.removeMessages(0);
		if (sound != null) {
			sound.stopBgm();
			sound.stopVoice();
		}
		setListen(false);
		clearWebView();
	}

}
