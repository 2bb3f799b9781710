/*
 * Hosts a web-based game in four WebViews and links it to native screens, sounds, notifications, a
 * reward helper and the Tapjoy and Adjust SDKs. Startup reads device and config preferences,
 * builds a query string and asks Core2 for the user's JSON. The reply comes back through
 * recvRequest, which parses it and calls loadJsonPost to set icons, alarms and the first page.
 * Every page navigation passes through WebViewClientWrapper into onUrlLoading, which matches URL
 * fragments to native actions or loads the page in the main WebView. Overlay panels are tracked by
 * boolean flags that each click handler checks, so it can close the other panels before opening
 * its own. Core2 replies and posted messages are routed by numeric codes that must match the codes
 * used when sending.
 */
package jp.peldavio.nora;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.GPS2;
import jp.peldavio.common.MarqueeView;
import jp.peldavio.common.RandomMessage;
import jp.peldavio.common.Reward;
import jp.peldavio.common.Sound;
import jp.peldavio.common.Util;
import jp.peldavio.data.UI1HtmlData;
import jp.peldavio.data.UI1UserData;
import jp.peldavio.online.ContentsViewer;
import jp.peldavio.system.NotificationService;
import jp.peldavio.system.ReStartReceiver;
import jp.peldavio.system.TransparentActivity;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

/**
 * The interface methods at the end of the class (getContext, getActivity, executeAsync,
 * recvRequest, recvMessage) are how Core2 and the other helpers call back into this activity.
 * onLongClick serves the footer and menu buttons registered in setLongClickEvent.
 */
public class UI1MainActivity extends BaseActivity implements View.OnLongClickListener, ExInterface, Core2.CoreInterface {

	private Sound sound;
	private Core2 core;
	private Dialog dialog, configDialog, infoDialog;
	private Reward reward;
	private UI1UserData userData;
	private UI1HtmlData htmlData;
	private ContentsViewer viewer;
	private TimerHandler timerHandler;
	private ReStartReceiver reStartReceiver;
	/**
	 * bootFlag stays false until the first ticker page has finished loading; before that, page
	 * starts add boot=on to their sound URL and no random voice is played. charCreateFlag keeps
	 * BGM running through character creation. register marks the first-registration flow, and
	 * together with loadJsonPost it stops a second loadJsonPost run during that flow. boot records
	 * that the first page has already been chosen.
	 */
	private boolean bootFlag = false, charCreateFlag = false, changeViewSize = false, boot = false, register = false, loadJsonPost = false, ncVisible = false, menuVisible = false, headerVisible = true, loading2Visible = false, webViewMenuVisible = false, webViewStatusVisible = false, webViewCategoryVisible = false, tickerVisible = false, bottomCatVisible = false, waveAlertVisible = false;
	/**
	 * Mirrors of the "config" preferences. They are read in onCreate, shown and written back in
	 * showConfig and saveConfig, and read throughout for visibility and sound decisions.
	 */
	private boolean classicCheck, tickerCheck, videoCheck, voiceCheck, bgmCheck, seCheck, waveCheck, tapLockCheck, configNs;
	/**
	 * gestureY holds the touch-down Y for the swipe-to-close on the notification list. waveLevel
	 * is the last signal level (0–5), used to detect a drop. catMenuFlag is 12 while the help page
	 * fills the left category panel and 0 after it closes.
	 */
	private int gestureY, displayWidth, displayHeight, waveLevel = 0, configLang, catMenuFlag = 0;
	/**
	 * Milliseconds by which the device clock is ahead of the server clock. It is subtracted in
	 * updateTimeLabel, so the header clock shows server time.
	 */
	private long timeDiff = 0;
	/**
	 * Static, so the value outlives this instance. It holds the last game page that started
	 * loading, and onResume reads it to decide whether to resume signal listening.
	 */
	private static String CurrentUrl;
	/**
	 * args is the device and app query string built once in onCreate. loadUrl is the page that the
	 * next loadJsonPost call reloads after a JSON refresh. jsonUrl is kept so the user JSON can be
	 * requested again.
	 */
	private String loadUrl = null, jsonUrl = null, version = "", args;
	private int nsType = 0, nsCount = 0;
	private String nsUrl = null;
	/**
	 * Indexed by notification entry id (1–8, see setNotificationView), so slot 0 and slot 9 are
	 * never filled.
	 */
	private String[] nsUrls = new String[10];
	private MarqueeView marqueeView = null;
	private AnimationDrawable frameAnimation = null;
	private AlphaAnimation tapMenuAlpha, tapMenuAlpha2;
	private TranslateAnimation showMenuTranslate, hideMenuTranslate, showCatTranslate, hideCatTranslate, showBottomCatTranslate, hideBottomCatTranslate;
	private TJPlacement placement;
	private Intent nsIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("UI1Main: onCreate()");

		try {
			// Forces the AsyncTask class to initialise on the main thread before AsyncLoadMenu is
			// first executed; a missing class is only logged.
			Class.forName("android.os.AsyncTask");
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		}

		// Marks the main activity as alive for other components. onDestroy clears the mark.
		ExApplication.setMainCreated(true);

		// Adjust.onResume runs here and is paired with Adjust.onPause in onDestroy, so the Adjust
		// session covers the activity's whole life rather than each resume.
		Adjust.onResume();

		core = new Core2(this);
		timerHandler = new TimerHandler(this);
		reward = new Reward(this);
		htmlData = new UI1HtmlData();
		viewer = new ContentsViewer();

		// ボタンの音量調整
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// One Intent is kept for the notification service so that startService and stopService
		// calls in different places address the same service.
		nsIntent = new Intent(this, NotificationService.class);

		// A single ReStartReceiver instance is registered for both user-present and screen-off
		// broadcasts and is unregistered once in onDestroy.
		ReStartReceiver receiver = reStartReceiver = new ReStartReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		registerReceiver(receiver, filter);
		filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(receiver, filter);

		SharedPreferences preferences = getSharedPreferences("device", Context.MODE_PRIVATE);
		String adId = preferences.getString("adId", "");
		String androidId = preferences.getString("androidId", "");
		String emu = preferences.getString("emu", "");
		version = preferences.getString("version", "");

		// The stored ad id is sent under three parameter names. Empty preferences still produce
		// every key with an empty value, such as "googleadid=&sid=...".
		args = "googleadid=" + adId + "&sid=" + adId + "&imei=" + adId + "&andid=" + androidId + "&version=" + version + "&emu=" + emu + "&ui=1&package=" + getPackageName();
		args += "&nora=" + getNora() + "&app=" + getApp();

		// コンフィグデータを読み込む
		SharedPreferences preferences2 = getSharedPreferences("config", Context.MODE_PRIVATE);
		// Every toggle defaults to on except tap lock, and the language index defaults to 0, so a
		// fresh install starts with notifications, ticker, sound and classic UI enabled.
		classicCheck = preferences2.getBoolean("classicCheck", true);
		tickerCheck = preferences2.getBoolean("tickerCheck", true);
		videoCheck = preferences2.getBoolean("videoCheck", true);
		voiceCheck = preferences2.getBoolean("voiceCheck", true);
		bgmCheck = preferences2.getBoolean("bgmCheck", true);
		seCheck = preferences2.getBoolean("seCheck", true);
		waveCheck = preferences2.getBoolean("waveCheck", true);
		tapLockCheck = preferences2.getBoolean("tapLockCheck", false);
		configNs = preferences2.getBoolean("configNs", true);
		configLang = preferences2.getInt("configLang", 0);

		// Sound takes the voice, BGM and SE flags now; saveConfig later updates its fields
		// directly rather than rebuilding it.
		sound = new Sound(getApplicationContext(), voiceCheck, bgmCheck, seCheck, 1);

		// changeFont must follow initialize, because it looks up text views and marqueeView that
		// exist only after the layout is set.
		initialize();
		changeFont();
    }

	/**
	 * Applies the bundled font to the clock, the battery label and the ticker. A RuntimeException
	 * from any lookup is logged, and views later in the sequence keep their default font.
	 */
	private void changeFont() {
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/logo_type_gothic.otf");
		if(typeface == null)
			return;
		try {
			setTypeface("textViewTime", typeface);
			setTypeface("textViewBattery", typeface);
			if(marqueeView != null)
				marqueeView.setTypeface(typeface);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates the layout, wires the WebViews and receivers, then requests the user JSON. If
	 * setContentView throws, Core2 message 1 is posted for one second later; recvMessage maps it
	 * back here, so setup retries until the layout loads.
	 */
	private void initialize() {
		Util.log("UI1Main: initialize()");

		try {
			setContentView(getId("activity_ui1_main", "layout"));
		} catch(RuntimeException e) {
			core.sendMessageDelayed(1, 1000);
			return;
		}

		marqueeView = getView("marqueeView");

		WebView webViewMain = getView("webViewMain");
		WebView webViewMenu = getView("webViewMenu");
		WebView webViewStatus = getView("webViewStatus");
		WebView webViewCategory = getView("webViewCategory");

		// Each WebView gets its own client, so links tapped in the menu, status or category panels
		// also reach onUrlLoading, which can redirect them into the main view.
		webViewMain.setWebViewClient(new WebViewClientWrapper());
		webViewMenu.setWebViewClient(new WebViewClientWrapper());
		webViewStatus.setWebViewClient(new WebViewClientWrapper());
		webViewCategory.setWebViewClient(new WebViewClientWrapper());

		webViewMain.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webViewMenu.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webViewCategory.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// JavaScript is switched on here only for the main WebView; the panels render the server
		// or pre-fetched HTML without it.
		webViewMain.getSettings().setJavaScriptEnabled(true);

		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the battery label is filled in as soon
		// as the receiver is registered, not only on the next change.
		registerReceiver(broadcastReceiver, filter);

		setWebViewTouch();
		setLongClickEvent();

		userData = new UI1UserData();

		// Resetting loadJsonPost lets loadJsonPost run when the reply arrives. jsonUrl is reused
		// by the firstBoot intent and by api=on links to refresh user data.
		jsonUrl = "http://game-server.example/api/index.php?" + args;
		loadJsonPost = false;

		// Request code 1 comes back to recvRequest case 1, which parses the JSON into userData and
		// then calls loadJsonPost.
		core.sendRequest(1, jsonUrl);
	}

	/**
	 * Applies freshly parsed userData to the UI and, on the first call only, picks and loads the
	 * starting page. The guard returns only when both register and loadJsonPost are set: after a
	 * firstBoot intent the first reply runs the body and sets loadJsonPost, and further replies
	 * are ignored until onPageFinished clears register. Outside registration every reply runs the
	 * body.
	 */
	private void loadJsonPost() {
		if(register && loadJsonPost)
			return;
		loadJsonPost = true;

		// A customerId of 0 means the user is not a member yet. Only the install event (100) is
		// sent and no member UI is set up.
		if(userData.customerId != 0) {
			Util.log("UI1Main: customerId: " + userData.customerId);
			if(reward == null)
				reward = new Reward(this);
			reward.setApp(getApp());
			reward.setCustomerId(userData.customerId);

			// During registration, event 101 is sent and message 3 (showPrologue(0)) is posted one
			// second later; Tapjoy connects only after the registration page finishes loading.
			// Otherwise Tapjoy connects here.
			if(register) {
				checkEventAJ(101);
				core.sendMessageDelayed(3, 1000);
			}
			else
				setupTJ(userData.customerId);

			if(sound != null)
				sound.navChar = userData.navCharId;
			setMailIcon(userData.newMail);
			setInfoIcon(userData.newInfo);
			setNavCharImage();
			setNotificationView();

			if(tickerCheck) {
				setVisibility("imageViewNavChar", View.VISIBLE);
				setVisibility("frameLayoutTicker", View.VISIBLE);
			}
			else {
				setVisibility("imageViewNavChar", View.GONE);
				setVisibility("frameLayoutTicker", View.GONE);
			}

			saveUserData();

			// The notification setting decides whether the alarm and schedule are armed or
			// cancelled on every JSON refresh, not only when the setting changes.
			if(configNs) {
				TransparentActivity.setAlarm(this);
				TransparentActivity.setSchedule(this, true);
			}
			else {
				TransparentActivity.cancelAlarm(this);
				TransparentActivity.cancelSchedule(this);
			}

			if(userData.afNew == 0)
				setVisibility("imageViewMainTourokuNew", View.INVISIBLE);
			else
				setVisibility("imageViewMainTourokuNew", View.VISIBLE);
		}
		else
			checkEventAJ(100);

		// Must run after parseJson, because the loading animation is chosen from userData.charId.
		setLoadingImage();

		// The viewer's session and character values are refreshed on each call, so native screens
		// started later use the latest login.
		viewer.activity = this;
		viewer.context = getApplicationContext();
		viewer.application = getApplication();
		viewer.version = version;
		viewer.lang = "ja";
		viewer.configLang = configLang;
		viewer.customerId = userData.customerId;
		viewer.sessionId = userData.sessionId;
		viewer.charId = userData.charId;

		WebView webViewMain = getView("webViewMain");
		// On later calls the saved loadUrl is reloaded and the menu HTML is fetched again. loadUrl
		// is empty after a firstBoot intent, so nothing is reloaded in that case.
		if(boot) {
			if(webViewMain != null && !loadUrl.equals(""))
				webViewMain.loadUrl(getAbsoluteUrl(loadUrl));
			loadHtmlMenu();
			return;
		}
		boot = true;
		// First call: the default page is the member index with the device query string attached.
		loadUrl = getAbsoluteUrl("/member/index.php?" + args);

		Intent intent = getIntent();
		String action = intent.getAction();
		// When the activity was started from a notification, the notification's URL replaces the
		// default page only if it points at the game server host. The notification is cleared
		// either way.
		if(action != null) {
			if(action.equals("notificationBoot")) {
				String nsUrl = intent.getStringExtra("nsUrl");
				if(nsUrl != null && !nsUrl.isEmpty()) {
					String url = getAbsoluteUrl(nsUrl);
					if(isGameServerUrl(url))
						loadUrl = url;
					cancelNotification(nsUrl);
				}
			}
		}
		if(webViewMain != null)
			webViewMain.loadUrl(loadUrl);

		if(userData.customerId != 0) {
			String newVersion = userData.newVersion;
			// Versions are compared as integers after dropping the dots; for example "1.2.4"
			// becomes 124 and beats "1.2.3" (123), so the store prompt appears.
			if(Integer.parseInt(newVersion.replace(".", "")) > Integer.parseInt(version.replace(".", ""))) {
				new AlertDialog.Builder(this)
					.setIcon(getId("ic_launcher", "drawable"))
					.setTitle(getString("appName"))
					.setMessage(getString("update_alert", newVersion))
					.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								String store_url = getString("store_scheme") + getString("package_name");
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(store_url));
								startActivity(intent);
							} catch(RuntimeException e) {
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.show();
			}
			loadHtmlMenu();

			// The notification service is started only when the launch intent had an action other
			// than ACTION_VIEW; a null action skips it.
			if(action != null && !action.equals(Intent.ACTION_VIEW)) {
				try {
					if(nsIntent != null)
						startService(nsIntent);
				} catch(RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			// For non-members, the first launch only records "launched". Later launches turn
			// notifications back on and clear "deleted" with a synchronous commit.
			SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
			boolean launched = config.getBoolean("launched", false);
			SharedPreferences.Editor editor = config.edit();
			if(!launched) {
				editor.putBoolean("launched", true);
				editor.apply();
			}
			else {
				editor.putBoolean("configNs", true);
				editor.putBoolean("deleted", false);
				editor.commit();
			}
		}
	}

	/**
	 * View sizes are known only once the window has focus, so the layout is sized on the first
	 * focus change and never again for this instance.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(!changeViewSize) {
			changeViewSize = true;
			changeViewSize();
		}
	}

	/**
	 * Persists the login and alarm fields to the "userData" preferences so they outlive the
	 * activity; apply writes asynchronously.
	 */
	private void saveUserData() {
		SharedPreferences preferences = getSharedPreferences("userData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("customerId", userData.customerId);
		editor.putString("sessionId", userData.sessionId);
		editor.putString("newVersion", userData.newVersion);
		editor.putString("alarmMessage", userData.alarmMessage);
		editor.putInt("alarmHour", userData.alarmHour);
		editor.putInt("alarmMinutes", userData.alarmMinutes);
		editor.apply();
	}

	/**
	 * Sizes every header, ticker, loader, panel and badge view from the root size and from the
	 * header and footer heights cached in the "frame" preferences. Any RuntimeException is logged,
	 * and any views not yet sized keep their layout sizes.
	 */
	private void changeViewSize() {
		Util.log("UI1Main: changeViewSize()");

		try {
			Context context = getApplicationContext();
			SharedPreferences preferences = getSharedPreferences("frame", Context.MODE_PRIVATE);

			int headerWidth = preferences.getInt("headerWidth", 0);
			int headerHeight = preferences.getInt("headerHeight", 0);
			int footerHeight = preferences.getInt("footerHeight", 0);

			FrameLayout root = getView("root");
			if(root != null) {
				displayWidth = root.getWidth();
				displayHeight = root.getHeight();
			}

			// The cached header and footer sizes are measured again when nothing is cached or when
			// the cached header width differs from the current root width, for example after the
			// screen size changes.
			if(headerWidth == 0 || headerWidth != displayWidth) {
				ImageView headerView = getView("imageViewHeader");
				if(headerView != null) {
					headerWidth = headerView.getWidth();
					headerHeight = headerView.getHeight();
				}
				LinearLayout footerView = getView("linearLayoutFooter");
				if(footerView != null)
					footerHeight = footerView.getHeight();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("headerWidth", headerWidth);
				editor.putInt("headerHeight", headerHeight);
				editor.putInt("footerHeight", footerHeight);
				editor.apply();
			}

			// Category cells are a fifth of the width with a 64:100 aspect. With a 1080 px width:
			// 1080/5/64*100 = 337.5, stored as 337.
			int categoryHeight = (int)((double)displayWidth / 5.0 / 64.0 * 100.0);
			setAnimationSet(categoryHeight);

			// The ticker strip takes one header height, or nothing when the ticker is off, and
			// every offset below subtracts it.
			int tickerHeight = tickerCheck ? headerHeight : 0;

			FrameLayout.LayoutParams param1 = new FrameLayout.LayoutParams(headerWidth, headerHeight);
			// Back and reload buttons are two header heights wide and the logo is three, all one
			// header height tall.
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(headerHeight * 2, headerHeight);
			LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(headerHeight * 3, headerHeight);
			setLayoutParams("linearLayoutHeader1", param1);
			setLayoutParams("imageViewBack", param2);
			setLayoutParams("imageViewLogo", param3);
			setLayoutParams("imageViewReload", param2);

			// The navigator character is a square twice the ticker height (300 px for a 150 px
			// header, 0 with the ticker off). The marquee text starts 8 px inside that square.
			int navCharImageSize = (int)(2.0 * tickerHeight);
			FrameLayout.LayoutParams param4 = new FrameLayout.LayoutParams(navCharImageSize, navCharImageSize);
			param4.gravity = Gravity.BOTTOM;
			param4.bottomMargin = footerHeight;
			setLayoutParams("imageViewNavChar", param4);
			if(marqueeView != null) {
				marqueeView.marginLeft = navCharImageSize - 8;
				if(Util.isTablet(context))
					marqueeView.setTextSize(22);
			}

			// The loading character is 12% of the width with a 6:7 aspect; for a 1080 px width it
			// is 129 wide and 150 tall (129/6*7 = 150.5). The preferences are rewritten only when
			// the width changes.
			int loadingCharWidth = preferences.getInt("loadingWidth", 0);
			int loadingCharHeight = preferences.getInt("loadingHeight", 0);
			int loadingCharImageSize = (int)((double)displayWidth* 0.12);
			if(loadingCharWidth != loadingCharImageSize) {
				loadingCharWidth = loadingCharImageSize;
				loadingCharHeight = (int)((double)loadingCharWidth / 6.0 * 7.0);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("loadingWidth", loadingCharWidth);
				editor.putInt("loadingHeight", loadingCharHeight);
				editor.apply();
			}
			// The loader sits in the bottom-right corner, inset by 20% of the footer height and
			// raised above the footer and ticker.
			int loadingMarginRight = (int)(footerHeight * 0.2f);
			FrameLayout.LayoutParams param5 = new FrameLayout.LayoutParams(loadingCharWidth, loadingCharHeight);
			param5.gravity = Gravity.END | Gravity.BOTTOM;
			param5.rightMargin = loadingMarginRight;
			param5.bottomMargin = footerHeight + tickerHeight + loadingMarginRight;
			setLayoutParams("imageViewLoadingChar", param5);

			// The bottom category bar is placed with a top margin so that it ends just above the
			// ticker and footer.
			FrameLayout.LayoutParams param6 = new FrameLayout.LayoutParams(displayWidth, categoryHeight);
			param6.gravity = Gravity.START;
			param6.topMargin = displayHeight - footerHeight - tickerHeight - categoryHeight;
			setLayoutParams("linearLayoutCategoryBottom", param6);

			// Panels fill 94% by 95% of the area between the header and twice the footer height
			// minus the ticker, centred in that area. Example with 1080x1920 and header, footer
			// and ticker all 150: area 1320, panel 1015x1254, top margin 150+150+33 = 333, left
			// margin 32.
			int menuMatchesViewHeight = displayHeight - headerHeight - (footerHeight * 2) - tickerHeight;
			int menuViewWidth = (int)((double)displayWidth * 0.94);
			int menuViewHeight = (int)((double)menuMatchesViewHeight * 0.95);
			int menuViewTopMargin = headerHeight + footerHeight + (int)((double)(menuMatchesViewHeight - menuViewHeight) / 2.0);
			int menuViewRightMargin = (int)((double)(displayWidth - menuViewWidth) / 2.0);
			FrameLayout.LayoutParams param7 = new FrameLayout.LayoutParams(menuViewWidth, menuViewHeight);
			param7.gravity = Gravity.START;
			param7.topMargin = menuViewTopMargin;
			param7.leftMargin = menuViewRightMargin;
			setLayoutParams("webViewMenu", param7);

			// The category and status panels take the same size and position as the menu panel, so
			// the three overlap exactly.
			FrameLayout.LayoutParams param8 = new FrameLayout.LayoutParams(menuViewWidth, menuViewHeight);
			param8.gravity = Gravity.START;
			param8.topMargin = menuViewTopMargin;
			param8.leftMargin = menuViewRightMargin;
			setLayoutParams("webViewCategory", param8);

			FrameLayout.LayoutParams param9 = new FrameLayout.LayoutParams(menuViewWidth, menuViewHeight);
			param9.gravity = Gravity.START;
			param9.topMargin = menuViewTopMargin;
			param9.leftMargin = menuViewRightMargin;
			setLayoutParams("webViewStatus", param7);

			// Header icons are 92:69 of the header height (200 px for 150). The status icon is
			// pulled 3 dp past the right edge, and the monster icon is offset by 80% of the icon
			// width (160 px) to sit beside it.
			int logoType1Width = (int)((double)headerHeight / 69.0 * 92.0);
			int logoType1MarginRight = Util.dipToPx(context, 3) * -1;
			int logoType1MarginHorizontal = (int)((double)logoType1Width * 0.8);
			FrameLayout.LayoutParams param10 = new FrameLayout.LayoutParams(logoType1Width, headerHeight);
			param10.gravity = Gravity.END;
			param10.setMargins(0, 0, logoType1MarginRight, 0);
			setLayoutParams("imageViewStatus", param10);
			FrameLayout.LayoutParams param11 = new FrameLayout.LayoutParams(logoType1Width, headerHeight);
			param11.gravity = Gravity.END;
			param11.setMargins(0, 0, logoType1MarginHorizontal, 0);
			setLayoutParams("imageViewMonster", param11);

			// The "new" badge on the register button is an eighth of the width with a 98:40
			// aspect, centred in a fifth-width cell below the header. With a 1080 px width and
			// header and footer of 150: 135x55, margins left 40 and top 197.
			int circleAreaWidth = (int)((double)displayWidth / 5.0);
			int circleAreaHeight = footerHeight;
			int circleWidth = (int)((double)displayWidth / 8.0);
			int circleHeight = (int)((double)circleWidth / 98.0 * 40.0);
			int circleMarginTop = (int)((double)(circleAreaHeight - circleHeight) * 0.5 + (double)headerHeight);
			int circleMarginLeft = (int)((double)(circleAreaWidth - circleWidth) * 0.5);
			FrameLayout.LayoutParams param12 = new FrameLayout.LayoutParams(circleWidth, circleHeight);
			param12.setMargins(circleMarginLeft, circleMarginTop, 0, 0);
			setLayoutParams("imageViewMainTourokuNew", param12);
		}
		catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives intents from native screens and deep links while this activity already exists. The
	 * second loading overlay is hidden first, because billing and the navigator selection show it
	 * before leaving this screen.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		hideLoading2();
		String action = intent.getAction();
		Util.log("UI1Main: onNewIntent: action: " + action);
		if(action != null) {
			// noAction, firstBoot, showIndex, showMypage, showTutorial and setNavChar end here.
			// buyGold and buyItem only record an Adjust event and then fall through to the URL
			// handling below.
			switch(action) {
				case "noAction":
					return;
				case "firstBoot":
					if(sound != null)
						sound.stopBgm();
					charCreateFlag = false;
					loadUrl = "";
					register = true;
					loadJsonPost = false;
					core.sendRequest(1, jsonUrl);
					return;
				case "showIndex":
					showIndex();
					return;
				case "showMypage":
					showMypage();
					return;
				case "showTutorial":
					showTutorial();
					return;
				case "buyGold":
					trackEventAJ(11);
					break;
				case "buyItem":
					userData.teikiUrl = "/member/pay55.php";
					trackEventAJ(12);
					break;
				case "setNavChar":
					userData.navCharId = intent.getIntExtra("navCharId", 1);
					changeNavChar();
					return;
			}
		}

		WebView webViewMain = getView("webViewMain");

		// At most one branch runs, in this priority: an explicit loadUrl, then a battle result,
		// then a notification URL, then the intent's data URI.
		String nsUrl = intent.getStringExtra("nsUrl");
		String loadUrl = intent.getStringExtra("loadUrl");
		int result = intent.getIntExtra("result", 0);
		if(loadUrl != null) {
			loadUrl = getAbsoluteUrl(loadUrl);
			if(webViewMain != null && isGameServerUrl(loadUrl))
				webViewMain.loadUrl(loadUrl);
		}
		else if(result != 0) {
			int exp = intent.getIntExtra("exp", 0);
			int gold = intent.getIntExtra("gold", 0);
			int boss = intent.getIntExtra("boss", 0);
			int flash = intent.getIntExtra("flash", 0);
			int lose_type = intent.getIntExtra("escape", 0);
			int enemyId = intent.getIntExtra("enemyId", 0);
			String url2 = "&boss=" + boss + "&enemy_id=" + enemyId + "&escape=" + lose_type + "&PHPSESSID=" + userData.sessionId;
			// Battle results 1 and 3 load the win page with experience, gold and flash; any other
			// non-zero result loads the lose page. Both pages carry the boss, enemy, escape and
			// session values.
			String url;
			if(result == 1 || result == 3)
				url = "http://game-server.example/member/battle/win.php?voice=0&jingle=13&exp=" + exp + "&gold=" + gold + "&flash=" + flash + url2;
			else
				url = "http://game-server.example/member/battle/lose.php?voice=0&jingle=14" + url2;
			if(webViewMain != null)
				webViewMain.loadUrl(url);
		}
		else if(nsUrl != null) {
			// A notification URL opened while running gets api=on added and is loaded only if it
			// resolves to the game server host; its notification is cleared either way.
			String url = getAbsoluteUrl(nsUrl) + "&api=on";
			if(webViewMain != null && isGameServerUrl(url))
				webViewMain.loadUrl(url);
			cancelNotification(nsUrl);
		}
		else {
			// For a deep link, everything up to the last '?' is removed by the greedy regex and
			// the rest is appended to the mobile index URL; for example "...page?a=1&b=2" adds
			// "&a=1&b=2".
			String scheme = "http://game-server.example/mobile/index.php?PHPSESSID=" + userData.sessionId;
			String guid = intent.getDataString();
			if(guid != null) {
				// Data strings containing the first marker are ignored, and wallet=on links open
				// billing with the whole data string instead of loading a page.
				if(guid.contains("appdriver://appdriver.jp"))
					return;

				if(guid.contains("wallet=on")) {
					showInAppBilling(guid);
					return;
				}

				String url = scheme + "&" + guid.replaceAll(".*\\?", "");
				if(webViewMain != null)
					webViewMain.loadUrl(url);
			}
		}
	}

	/**
	 * Stops the clock loop, the voice and the signal listener. BGM keeps playing while
	 * charCreateFlag is set, so it carries over into character creation.
	 */
	@Override
	protected void onPause() {
		try {
			super.onPause();
			Util.log("UI1Main: onPause()");
			if(timerHandler != null)
				timerHandler.removeMessages(0);
			if(sound != null) {
				sound.stopVoice();
				if(!charCreateFlag)
					sound.stopBgm();
			}
			setListen(false);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts BGM only if one was playing (bgmNow non-zero), rebuilds the handler and Core2 if
	 * onDestroy cleared them, fetches server time (reply code 2) and restarts the one-second
	 * clock.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			Util.log("UI1Main: onResume()");
			if(sound != null && sound.bgmNow != 0)
				sound.startBgm();
			if(timerHandler == null)
				timerHandler = new TimerHandler(this);
			if(core == null)
				core = new Core2(this);
			core.sendRequest(2, "http://game-server.example/get_time.php");
			if(timerHandler != null)
				timerHandler.sendEmptyMessage(0);
			// Signal listening is not resumed while the last started game page is one of the two
			// listed pages; the rest of onResume has already run by then.
			if(CurrentUrl != null)
				if(CurrentUrl.contains("btm.php") || CurrentUrl.contains("gacha_mail.php"))
					return;
			setListen(true);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Tapjoy session follows the activity's visibility: it starts in onStart and ends in
	 * onStop.
	 */
	@Override
	protected void onStart() {
		try {
			super.onStart();
			Util.log("UI1Main: onStart()");
			Tapjoy.startSession();
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * As in onPause, BGM survives during character creation; the voice is always stopped.
	 */
	@Override
	protected void onStop() {
		try {
			super.onStop();
			Util.log("UI1Main: onStop()");
			Tapjoy.endSession();
			if(sound != null) {
				sound.stopVoice();
				if(!charCreateFlag)
					sound.stopBgm();
			}
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each resource is released once and its field nulled, so its null check skips it if teardown
	 * runs again. setListen(false) runs before the listener is nulled because setListen returns
	 * early on a null listener.
	 */
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			Util.log("UI1Main: onDestroy()");

			ExApplication.setMainCreated(false);

			Adjust.onPause();

			if(timerHandler != null) {
				timerHandler.removeMessages(0);
				timerHandler = null;
			}
			if(core != null) {
				core.remove();
				core = null;
			}
			if(sound != null) {
				sound.stopVoice();
				sound.stopBgm();
				sound = null;
			}
			if(reward != null) {
				reward.remove();
				reward = null;
			}
			if(broadcastReceiver != null) {
				unregisterReceiver(broadcastReceiver);
				broadcastReceiver = null;
			}
			if(reStartReceiver != null) {
				unregisterReceiver(reStartReceiver);
				reStartReceiver = null;
			}
			setListen(false);
			clearWebView();
			phoneStateListener = null;
			System.runFinalization();
			System.gc();
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers the listener for signal-strength events, or passes 0 (no events) to stop
	 * listening. A null listener (after onDestroy) makes this a no-op.
	 */
	private void setListen(Boolean flag) {
		if(phoneStateListener == null)
			return;
		int flags = 0;
		if(flag)
			flags = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(telephonyManager != null)
			telephonyManager.listen(phoneStateListener, flags);
	}

	/**
	 * Clears the main WebView's memory and disk cache, its back history and any find-in-page
	 * highlights. Used on destroy and from the cache-delete dialog.
	 */
	private void clearWebView() {
		WebView webViewMain = getView("webViewMain");
		if(webViewMain != null) {
			webViewMain.clearCache(true);
			webViewMain.clearHistory();
			webViewMain.clearMatches();
		}
	}

	/**
	 * A long press on a link containing "tips=" shows its text as a help alert. The text after the
	 * last "tips=" is decoded as Shift_JIS and split on '-': "T-M" gives title T and message M,
	 * and fewer than two parts shows nothing.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewTouch() {
		WebView webViewMain = getView("webViewMain");
		if(webViewMain != null) {
			webViewMain.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// getExtra holds the link URL of the pressed element, or null when nothing
					// linkable was hit.
					String extra = ((WebView)v).getHitTestResult().getExtra();
					if(extra != null) {
						if(extra.contains("tips=")) {
							String text = extra.replaceAll(".*tips\\=", "");
							URLCodec urlCodec = new URLCodec();
							try {
								text = urlCodec.decode(text, "Shift_JIS");
							} catch(UnsupportedEncodingException | DecoderException e) {
								e.printStackTrace();
							}
							// If decoding fails the still-encoded text is split. Parts after the
							// second are ignored.
							String[] messages = text.split("-");
							if(messages.length >= 2) {
								String title = messages[0];
								String message = messages[1];
								showAlert(title, message);
							}
						}
					}
					// Returns false, so the WebView's default long-press handling still runs after
					// the alert.
					return false;
				}
			});
		}
	}

	/**
	 * Returns 0 for no connection or an unrecognised network type, 1 for mobile data and 2 for
	 * Wi-Fi or WiMAX.
	 */
	private int getNetworkType() {
		// ネットワーク接続チェック
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		if(connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if(networkInfo != null) {
				if(!networkInfo.isConnected())
					return 0;
				int type = networkInfo.getType();
				if(type == ConnectivityManager.TYPE_MOBILE)
					return 1;
				if(type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX)
					return 2;
			}
		}
		return 0;
	}

	/**
	 * Turns each signal reading into a 0–31 style value and a level 0–5, updates the signal icon
	 * and warns once when the level drops. Mobile CDMA and EVDO readings and Wi-Fi RSSI are
	 * converted with (dBm+113)/2; for example RSSI −60 gives round(26.5) = 27, which is level 4.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signal) {
			int gsmSignalStrength;
			int signalLevel = 0;
			int networkType = getNetworkType();
			// With no connection the level-0 icon is shown and, if warnings are enabled, one alert
			// is shown; waveAlertVisible blocks repeats until it is dismissed. waveLevel is not
			// updated on this path.
			if(networkType == 0) {
				if(waveAlertVisible)
					return;
				setImageResource("imageViewSignal", "icon_signal_lv0");
				if(!waveCheck)
					return;
				waveAlertVisible = true;
				new AlertDialog.Builder(UI1MainActivity.this)
					.setIcon(getId("ic_launcher", "drawable"))
					.setTitle(getString("appName"))
					.setMessage(getString("network_connect_error"))
					.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							waveAlertVisible = false;
						}
					})
					.show();
				return;
			}
			else if(networkType == 1) {
				// GSM readings are already on the 0–31 scale, with 99 meaning unknown. For EVDO or
				// CDMA the lower of the two readings is used, and −1 is used when neither is
				// negative.
				if(signal.isGsm()) {
					gsmSignalStrength = signal.getGsmSignalStrength();
				}
				else {
					if(signal.getEvdoDbm() < 0) {
						if(signal.getEvdoEcio() < signal.getEvdoSnr())
							gsmSignalStrength = signal.getEvdoEcio();
						else
							gsmSignalStrength = signal.getEvdoSnr();
					}
					else {
						if(signal.getCdmaDbm() < 0) {
							if(signal.getCdmaDbm() < signal.getCdmaEcio())
								gsmSignalStrength = signal.getCdmaDbm();
							else
								gsmSignalStrength = signal.getCdmaEcio();
						}
						else
							gsmSignalStrength = -1;
					}
					if(gsmSignalStrength < 0)
						gsmSignalStrength = Math.round((gsmSignalStrength + 113f) / 2);
				}
			}
			else if(networkType == 2) {
				// Wi-Fi RSSI uses the same conversion as CDMA, so both kinds of network share the
				// thresholds below.
				WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if(wifiManager != null) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					gsmSignalStrength = Math.round((wifiInfo.getRssi() + 113f) / 2);
				}
				else
					gsmSignalStrength = 0;
			}
			else
				gsmSignalStrength = 0;

			// 99 hides the icon and counts as level 5. Otherwise ≥12 is level 4, ≥8 level 3, ≥5
			// level 2, ≥3 level 1 and anything lower level 0; for example 10 gives level 3.
			if(gsmSignalStrength == 99) {
				setVisibility("imageViewSignal", View.GONE);
				signalLevel = 5;
			}
			else if(gsmSignalStrength >= 12) {
				signalLevel = 4;
				setImageResource("imageViewSignal", "icon_signal_lv4");
			}
			else if (gsmSignalStrength >= 8) {
				setImageResource("imageViewSignal", "icon_signal_lv3");
				signalLevel = 3;
			}
			else if (gsmSignalStrength >= 5) {
				setImageResource("imageViewSignal", "icon_signal_lv2");
				signalLevel = 2;
			}
			else if(gsmSignalStrength >= 3) {
				setImageResource("imageViewSignal", "icon_signal_lv1");
				signalLevel = 1;
			}
			else
				setImageResource("imageViewSignal", "icon_signal_lv0");

			// Warns only on a drop from level 2 or higher to level 1 or lower. waveLevel is
			// updated before the waveCheck test, so disabled warnings still track the level. While
			// an alert is open, this drop is not recorded in waveLevel.
			if(signalLevel <= 1 && waveLevel >= 2) {
				if(waveAlertVisible)
					return;
				waveLevel = signalLevel;
				if(!waveCheck)
					return;
				waveAlertVisible = true;
				new AlertDialog.Builder(UI1MainActivity.this)
					.setIcon(getId("ic_launcher", "drawable"))
					.setTitle(getString("appName"))
					.setMessage(getString("network_connect_warning") + gsmSignalStrength)
					.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							waveAlertVisible = false;
						}
					})
					.show();
			}
			else
				waveLevel = signalLevel;
		}
	};

	/**
	 * Runs once a second from TimerHandler. Subtracting timeDiff shows server time, formatted as
	 * HH:mm:ss in the device's time zone.
	 */
	private void updateTimeLabel() {
		long time = System.currentTimeMillis() - timeDiff;
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH':'mm':'ss");
		setText("textViewTime", dateFormat.format(new Date(time)));
	}

	/**
	 * The server reply is epoch seconds. Example: device 1000005 s and server 1000000 s give
	 * timeDiff 5000 ms, so the label runs five seconds behind the device clock. Empty or
	 * unparsable replies keep the previous difference.
	 */
	private void recvServerTime(String str) {
		if(str == null || str.isEmpty())
			return;
		long serverTime;
		try {
			serverTime = Long.parseLong(str);
			timeDiff = (System.currentTimeMillis() / 1000 - serverTime) * 1000;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the battery percent and picks one of five icons: 90 and up, 65, 40, 15, and below 15.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action != null) {
				if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					// The "level" extra is shown directly as a percentage; the "scale" extra is
					// not read.
					int battery = intent.getIntExtra("level", 0);
					setText("textViewBattery", battery + "%");
					if(battery >= 90)
						setImageResource("imageViewBattery", "icon_battery_lv5");
					else if(battery >= 65)
						setImageResource("imageViewBattery", "icon_battery_lv4");
					else if(battery >= 40)
						setImageResource("imageViewBattery", "icon_battery_lv3");
					else if(battery >= 15)
						setImageResource("imageViewBattery", "icon_battery_lv2");
					else
						setImageResource("imageViewBattery", "icon_battery_lv1");
				}
			}
		}
	};

	/**
	 * Maps a notification URL to its notification id 1–11 and cancels that notification, or
	 * cancels all of ids 1–11 when given "all". Checks run top to bottom and the first matching
	 * fragment wins. The info and mail fragments also reset their header icons.
	 */
	private void cancelNotification(String url) {
		if(url == null)
			return;
		if(url.contains("info.php")) {
			nsType = 1;
			setInfoIcon(0);
		}
		else if(url.contains("btm.php"))
			nsType = 2;
		else if(url.contains("gacha_mail.php"))
			nsType = 3;
		else if(url.contains("battle_new2.php"))
			nsType = 4;
		else if(url.contains("boss_monster.php"))
			nsType = 5;
		else if(url.contains("battle_new3.php") || url.contains("battle_new4.php"))
			nsType = 6;
		else if(url.contains("status.php?mode=detail"))
			nsType = 7;
		else if(url.contains("mail_box2.php")) {
			nsType = 8;
			setMailIcon(0);
		}
		else if(url.contains("gild2.php?mode=2"))
			nsType = 9;
		else if(url.contains("pbox.php"))
			nsType = 10;
		else if(url.contains("ouen.php"))
			nsType = 11;

		// If no fragment matched, nsType keeps its value, which is normally 0 because it is reset
		// at the end of every call.
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			if(url.equals("all")) {
				for(int i = 1; i < 12; i++)
					notificationManager.cancel(i);
			}
			else
				notificationManager.cancel(nsType);
		}
		// Clears the stored pending notification so it is not shown or opened again.
		SharedPreferences preferences = getSharedPreferences("notification", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("nsUrl", null);
		editor.putString("message", null);
		editor.putInt("nsType", 0);
		editor.apply();
		nsType = 0;
		nsUrl = null;
	}

	/**
	 * Any non-zero flag shows the "new" icon; 0 shows the plain icon. setInfoIcon below uses the
	 * same rule.
	 */
	private void setMailIcon(int flag) {
		if(flag == 0)
			setImageResource("imageViewMenuMail", "menu_mail");
		else
			setImageResource("imageViewMenuMail", "menu_mail_new");
	}

	private void setInfoIcon(int flag) {
		if(flag == 0)
			setImageResource("imageViewMenuInfo", "menu_info");
		else
			setImageResource("imageViewMenuInfo", "menu_info_new");
	}

	/**
	 * Builds the shared tap and slide animations. It needs the final displayWidth, so
	 * changeViewSize calls it; until then these fields are null.
	 */
	private void setAnimationSet(int categoryHeight) {
		float fromX = 0.3f;
		float toX = 1.0f;
		tapMenuAlpha = new AlphaAnimation(fromX, toX);
		tapMenuAlpha.setDuration(150);

		fromX = 0.7f;
		toX = 0.0f;
		tapMenuAlpha2 = new AlphaAnimation(fromX, toX);
		tapMenuAlpha2.setDuration(150);
		// The fade-out keeps its end state, so the tapped view stays at alpha 0 after the 150 ms
		// animation.
		tapMenuAlpha2.setFillAfter(true);

		// The menu and status panels slide in from the right by a full width, the left category
		// panel slides in from the left, and the bottom category bar rises from twice its own
		// height below.
		float fromXDelta = displayWidth;
		float toXDelta = 0;
		float fromYDelta = 0;
		float toYDelta = 0;
		showMenuTranslate = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		showMenuTranslate.setDuration(250);

		fromXDelta = 0;
		toXDelta = displayWidth;
		fromYDelta = 0;
		toYDelta = 0;
		hideMenuTranslate = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		hideMenuTranslate.setDuration(250);

		fromXDelta = 0 - displayWidth;
		toXDelta = 0;
		fromYDelta = 0;
		toYDelta = 0;
		showCatTranslate = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		showCatTranslate.setDuration(250);

		fromXDelta = 0;
		toXDelta = 0 - displayWidth;
		fromYDelta = 0;
		toYDelta = 0;
		hideCatTranslate = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		hideCatTranslate.setDuration(250);

		fromXDelta = 0;
		toXDelta = 0;
		fromYDelta = categoryHeight * 2;
		toYDelta = 0;
		showBottomCatTranslate = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		showBottomCatTranslate.setDuration(250);

		fromXDelta = 0;
		toXDelta = 0;
		fromYDelta = 0;
		toYDelta = categoryHeight * 2;
		hideBottomCatTranslate = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		hideBottomCatTranslate.setDuration(250);
	}

	private void setNavCharImage() {
		setImageResource("imageViewNavChar", "nav_char_mini" + userData.navCharId);
	}

	/**
	 * Called after the navigator selection returns. It updates the voice character, then shows the
	 * image even if the ticker is turned off.
	 */
	private void changeNavChar() {
		sound.navChar = userData.navCharId;
		setNavCharImage();
		setVisibility("imageViewNavChar", View.VISIBLE);
	}

	private void setLoadingImage() {
		ImageView loadingCharImageView = getView("imageViewLoadingChar");
		if(loadingCharImageView != null) {
			// Dashes in charId become underscores to form a resource name; for example "2-1"
			// selects the "loading_2_1" XML drawable. The background is then used as a frame
			// animation.
			loadingCharImageView.setBackgroundResource(getId("loading_" + userData.charId.replace("-", "_"), "xml"));
			frameAnimation = (AnimationDrawable)loadingCharImageView.getBackground();
		}
	}

	/**
	 * Light loader: shows the character and blocks taps only when tap lock is enabled. The
	 * animation starts only if it is not already running.
	 */
	private void showLoading1() {
		if(tapLockCheck)
			setVisibility("linearLayoutTapLock", View.VISIBLE);
		setVisibility("imageViewLoadingChar", View.VISIBLE);
		if(frameAnimation != null && !frameAnimation.isRunning())
			frameAnimation.start();
	}

	private void hideLoading1() {
		if(tapLockCheck)
			setVisibility("linearLayoutTapLock", View.GONE);
		setVisibility("imageViewLoadingChar", View.GONE);
		if(frameAnimation != null && frameAnimation.isRunning())
			frameAnimation.stop();
	}

	/**
	 * Heavy loader: always dims (semi-transparent black) and blocks taps, and sets loading2Visible
	 * so the next finished page or message 5 hides it.
	 */
	private void showLoading2() {
		loading2Visible = true;
		setBackgroundColor("linearLayoutTapLock", 0xaa000000);
		setVisibility("linearLayoutTapLock", View.VISIBLE);
		setVisibility("imageViewLoadingChar", View.VISIBLE);
		if(frameAnimation != null && !frameAnimation.isRunning())
			frameAnimation.start();
	}

	private void hideLoading2() {
		loading2Visible = false;
		setBackgroundColor("linearLayoutTapLock", 0);
		setVisibility("linearLayoutTapLock", View.GONE);
		setVisibility("imageViewLoadingChar", View.GONE);
		if(frameAnimation != null && frameAnimation.isRunning())
			frameAnimation.stop();
	}

	/**
	 * Third loader: inflates the "loading" layout into the root and shows it through the base
	 * class. hideLoading3 removes that layout again, so the two calls must come in pairs.
	 */
	private void showLoading3() {
		FrameLayout root = getView("root");
		LayoutInflater layoutInflater = getLayoutInflater();
		layoutInflater.inflate(getId("loading", "layout"), root);
		setupLoading();
		showLoading();
	}

	private void hideLoading3() {
		hideLoading();
		View view = getView("linearLayoutLoading");
		if(view != null) {
			ViewGroup parentViewGroup = (ViewGroup)view.getParent();
			if(parentViewGroup != null)
				parentViewGroup.removeView(view);
		}
	}

	/**
	 * Rebuilds the notification list from the eight "new" fields of userData; each non-empty field
	 * adds one entry with a fixed id from 1 to 8.
	 */
	private void setNotificationView() {
		LinearLayout linearLayoutNotification = getView("linearLayoutNotification");
		if(linearLayoutNotification != null)
			linearLayoutNotification.removeAllViews();
		if(!userData.newInfo2.equals(""))
			addNsSubView(1, userData.newInfo2);
		if(!userData.newDengon.equals(""))
			addNsSubView(2, userData.newDengon);
		if(!userData.newMail2.equals(""))
			addNsSubView(3, userData.newMail2);
		if(!userData.newGacha.equals(""))
			addNsSubView(4, userData.newGacha);
		if(!userData.newBattle.equals(""))
			addNsSubView(5, userData.newBattle);
		if(!userData.newGuild.equals(""))
			addNsSubView(6, userData.newGuild);
		if(!userData.newPresent.equals(""))
			addNsSubView(7, userData.newPresent);
		if(!userData.newOuen.equals(""))
			addNsSubView(8, userData.newOuen);
		// The badge appears and the swipe handler is attached only when the count is non-zero.
		if(nsCount == 0)
			return;

		setVisibility("imageViewNs2", View.VISIBLE);

		if(linearLayoutNotification != null) {
			// An upward swipe of more than 50 px between touch-down and touch-up closes the list.
			// The handler returns true, so it consumes every touch on the list.
			linearLayoutNotification.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					v.performClick();
					int action = event.getAction();
					if(action == MotionEvent.ACTION_DOWN) {
						gestureY = (int)event.getY();
					}
					else if(action == MotionEvent.ACTION_UP) {
						int y = (int)event.getY();
						if(gestureY - y > 50)
							hideNotification();
					}
					return true;
				}
			});
		}
	}

	/**
	 * Adds one row with an icon and a label, and stores the absolute URL in nsUrls[id]. Each call
	 * adds one to nsCount.
	 */
	private void addNsSubView(int id, String url) {
		Context context = getApplicationContext();

		nsCount++;

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setVisibility(View.VISIBLE);
		linearLayout.setGravity(Gravity.START);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setPadding(0, Util.dipToPx(context, 5), 0, 0);
		linearLayout.setId(id);

		int length = Util.dipToPx(context, 28);
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(length, length));
		imageView.setImageResource(getId("ui2_mypage_new" + id, "drawable"));

		TextView textView = new TextView(this);
		textView.setPadding(10, 0, 0, 0);
		textView.setTextSize(17);
		// The label id is the entry id plus 100; the click handler subtracts 100 to find its slot,
		// for example label 103 opens nsUrls[3].
		textView.setId(id + 100);
		textView.setText(getString("ns_new" + id));

		nsUrls[id] = getAbsoluteUrl(url);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening an entry loads its URL, closes the list, hides the badge once the count
				// reaches 0 and hides the row whose view id equals the entry number.
				int no = v.getId() - 100;
				nsUrl = nsUrls[no];
				nsCount--;
				WebView webViewMain = getView("webViewMain");
				if(webViewMain != null)
					webViewMain.loadUrl(nsUrls[no]);
				hideNotification();
				if(nsCount == 0)
					setVisibility("imageViewNs2", View.GONE);
				View view = findViewById(no);
				if(view != null)
					view.setVisibility(View.GONE);
				// Message 4 makes recvMessage call cancelNotification with the URL just opened,
				// clearing the matching system notification.
				core.sendMessage(4);
			}
		});
		linearLayout.addView(imageView);
		linearLayout.addView(textView);

		LinearLayout linearLayoutNotification = getView("linearLayoutNotification");
		if(linearLayoutNotification != null)
			linearLayoutNotification.addView(linearLayout);
	}

	/**
	 * Slides the list down from a full display height above. Its public View-parameter signature
	 * is the one Android requires for an android:onClick handler.
	 */
	public void showNotification(View v) {
		TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, -displayHeight, 0.0f);
		translate.setDuration(100);
		startAnimation("linearLayoutNotification", translate);
		ncVisible = true;
	}

	private void hideNotification() {
		TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, 0.0f, -displayHeight);
		translate.setDuration(100);
		startAnimation("linearLayoutNotification", translate);
		setVisibility("linearLayoutNotification", View.GONE);
		ncVisible = false;
	}

	/**
	 * Shared tap sound at 30% volume.
	 */
	private void startSe11() {
		if(sound != null)
			sound.startSe(getId("se11", "raw"), 0.3f);
	}

	public void onClickPageUp(View v) {
		startSe11();
		WebView webViewMain = getView("webViewMain");
		if(webViewMain != null)
			webViewMain.pageUp(true);
	}

	public void onClickPageDown(View v) {
		startSe11();
		WebView webViewMain = getView("webViewMain");
		if(webViewMain != null)
			webViewMain.pageDown(true);
	}

	public void onClickBack(View v) {
		showEffectTapMenu(v);
		backHistory();
	}

	/**
	 * Non-members get an alert instead of the member index. Members get the tap effect and the
	 * index with the session id.
	 */
	public void onClickLogo(View v) {
		if(userData.customerId == 0) {
			showAlert("", getString("alert_not_member"));
			return;
		}
		showEffectTapMenu(v);
		WebView webViewMain = getView("webViewMain");
		if(webViewMain != null)
			webViewMain.loadUrl(getAbsoluteUrl("/member/index.php"));
	}

	public void onClickReload(View v) {
		showEffectTapMenu(v);
		WebView webViewMain = getView("webViewMain");
		if(webViewMain != null)
			webViewMain.reload();
	}

	/**
	 * Flashes a white background and then fades the view out with the fill-after animation.
	 */
	public void showEffectTapMenu(View v) {
		if(v != null && tapMenuAlpha2 != null) {
			v.setBackgroundColor(Color.WHITE);
			v.startAnimation(tapMenuAlpha2);
		}
		startSe11();
	}

	public void onClickShowNavSelect(View v) {
		startSe11();
		showLoading2();
		showNavSelect();
	}

	/**
	 * Toggles the menu panel. Before opening, it closes the bottom bar and then either the left
	 * category or the status panel, whichever the else-if chain finds first.
	 */
	public void onClickShowWebViewMenu(View v) {
		if(v != null)
			v.startAnimation(tapMenuAlpha);
		if(userData.customerId == 0) {
			showAlert("", getString("alert_not_member"));
		}
		else if(webViewMenuVisible)
			hideWebViewMenu();
		else {
			if(bottomCatVisible)
				hideCategoryBottom();
			if(webViewCategoryVisible)
				hideCategoryLeft();
			else if(webViewStatusVisible)
				hideWebViewStatus();
			showWebViewMenu();
		}
	}

	public void onClickShowCategoryBottom(View v) {
		if(v != null)
			v.startAnimation(tapMenuAlpha);
		if(userData.customerId == 0) {
			showAlert("", getString("alert_not_member"));
		}
		else if(bottomCatVisible)
			hideCategoryBottom();
		else {
			if(webViewMenuVisible)
				hideWebViewMenu();
			else if(webViewStatusVisible)
				hideWebViewStatus();
			else if(webViewCategoryVisible)
				hideCategoryLeft();
			showCategoryBottom();
		}
	}

	/**
	 * The help page occupies the left category panel with catMenuFlag 12; tapping again while it
	 * shows closes it, and hideCategoryLeft resets the flag.
	 */
	public void onClickShowCategoryLeftHelp(View v) {
		if(v != null)
			v.startAnimation(tapMenuAlpha);
		if(userData.customerId == 0) {
			showAlert("", getString("alert_not_member"));
		}
		else if(catMenuFlag == 12) {
			hideCategoryLeft();
		}
		else {
			if(webViewMenuVisible)
				hideWebViewMenu();
			else if(webViewStatusVisible)
				hideWebViewStatus();
			if(bottomCatVisible)
				hideCategoryBottom();
			setHtml("cat.php?id=" + 12 + "&");
			catMenuFlag = 12;
			if(!webViewCategoryVisible)
				showCategoryLeft();
		}
	}

	public void onClickWebViewStatus(View v) {
		if(userData.customerId == 0) {
			showAlert("", getString("alert_not_member"));
		}
		else if(webViewStatusVisible)
			hideWebViewStatus();
		else {
			if(webViewMenuVisible)
				hideWebViewMenu();
			else if(webViewCategoryVisible)
				hideCategoryLeft();
			if(bottomCatVisible)
				hideCategoryBottom();
			showWebViewStatus();
		}
	}

	/**
	 * Maps imageViewCategory1 to 10 to category pages 1 to 10. An unmatched view leaves the
	 * panel's current content and still slides it in.
	 */
	public void onClickShowCategoryLeft(View v) {
		int id = v.getId();
		for(int i = 1; i < 11; i++) {
			if(id == getId("imageViewCategory" + i, "id")) {
				setHtml("cat.php?id=" + i + "&");
				break;
			}
		}
		showCategoryLeft();
	}

	private void showWebViewMenu() {
		startSeMenu2();
		startAnimation("webViewMenu", showMenuTranslate);
		webViewMenuVisible = true;
	}

	private void hideWebViewMenu() {
		startAnimation("webViewMenu", hideMenuTranslate);
		setVisibility("webViewMenu", View.GONE);
		webViewMenuVisible = false;
	}

	/**
	 * The status page is loaded again on every open, so it always shows current values.
	 */
	private void showWebViewStatus() {
		startSeMenu2();
		WebView webViewStatus = getView("webViewStatus");
		if(webViewStatus != null) {
			webViewStatus.loadUrl(getAbsoluteUrl("/member/st.php"));
			TranslateAnimation showStatusTranslate = new TranslateAnimation(displayWidth, 0, 0, 0);
			showStatusTranslate.setDuration(250);
			webViewStatus.startAnimation(showStatusTranslate);
			webViewStatus.setVisibility(View.VISIBLE);
		}
		webViewStatusVisible = true;
	}

	private void hideWebViewStatus() {
		WebView webViewStatus = getView("webViewStatus");
		if(webViewStatus != null) {
			TranslateAnimation hideStatusTranslate = new TranslateAnimation(0, displayWidth, 0, 0);
			hideStatusTranslate.setDuration(250);
			webViewStatus.startAnimation(hideStatusTranslate);
			webViewStatus.setVisibility(View.GONE);
		}
		webViewStatusVisible = false;
	}

	private void showCategoryBottom() {
		startSeMenu2();
		startAnimation("linearLayoutCategoryBottom", showBottomCatTranslate);
		bottomCatVisible = true;
	}

	private void hideCategoryBottom() {
		startAnimation("linearLayoutCategoryBottom", hideBottomCatTranslate);
		setVisibility("linearLayoutCategoryBottom", View.GONE);
		bottomCatVisible = false;
	}

	/**
	 * Loads one of the twelve pre-fetched category pages into the left panel. For example
	 * "cat.php?id=3&" loads htmlData.html3. Ids outside 1–12 load an empty page, and URLs without
	 * an id do nothing.
	 */
	private void setHtml(String url) {
		String html = "";
		Pattern pattern = Pattern.compile("cat.php\\?id=([0-9]+)");
		Matcher matcher = pattern.matcher(url);
		if(!matcher.find())
			return;
		int id = Integer.parseInt(matcher.group(1));
		switch(id) {
			case 1:
				html = htmlData.html1;
				break;
			case 2:
				html = htmlData.html2;
				break;
			case 3:
				html = htmlData.html3;
				break;
			case 4:
				html = htmlData.html4;
				break;
			case 5:
				html = htmlData.html5;
				break;
			case 6:
				html = htmlData.html6;
				break;
			case 7:
				html = htmlData.html7;
				break;
			case 8:
				html = htmlData.html8;
				break;
			case 9:
				html = htmlData.html9;
				break;
			case 10:
				html = htmlData.html10;
				break;
			case 11:
				html = htmlData.html11;
				break;
			case 12:
				html = htmlData.html12;
				break;
		}
		// The base URL makes relative links in the stored HTML resolve against the game server, so
		// they reach onUrlLoading as full server URLs.
		WebView webViewCategory = getView("webViewCategory");
		if(webViewCategory != null)
			webViewCategory.loadDataWithBaseURL("http://game-server.example/", html, "text/html", "UTF-8", null);
	}

	private void showCategoryLeft() {
		startSeMenu2();
		startAnimation("webViewCategory", showCatTranslate);
		webViewCategoryVisible = true;
	}

	private void hideCategoryLeft() {
		startAnimation("webViewCategory", hideCatTranslate);
		setVisibility("webViewCategory", View.GONE);
		webViewCategoryVisible = false;
		catMenuFlag = 0;
	}


	/**
	 * Sends every navigation from all four WebViews to onUrlLoading. The String overloads serve
	 * platforms that do not call the WebResourceRequest versions.
	 */
	private class WebViewClientWrapper extends WebViewClient {
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest req) {
			String url = "";
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				url = req.getUrl().toString();
			// Returning true means the WebView does not load the URL itself; onUrlLoading either
			// handled it natively or loaded it explicitly.
			return onUrlLoading(url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			return onUrlLoading(url);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest req) {
			String method = "";
			String url = "";
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				method = req.getMethod();
				url = req.getUrl().toString();
			}
			// The response is never replaced. onUrlLoading only posts Core2 messages, because
			// WebView calls shouldInterceptRequest off the UI thread.
			return onUrlLoading(url, method);
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
			return onUrlLoading(url, "");
		}

		/**
		 * Reacts to page starts outside the API, menu and category pages and the bare server root,
		 * and does nothing while the left category panel is open.
		 */
		@Override
		public void onPageStarted(WebView webView, final String url, Bitmap favicon) {
			if(!url.contains("http://game-server.example/api/") && !url.contains("/menu.php") && !url.contains("/cat.php")) {
				if(!webViewCategoryVisible && !url.equals("http://game-server.example/")) {
					if(url.contains("boot.php")) {
						showLoading2();
						return;
					}
					if(url.contains("video_native.php")) {
						showSceneVideo(url);
						return;
					}
					// Markers map to attribution codes: event_ajN becomes checkEventAJ(100+N),
					// except aj100, which becomes 200. The tj2 marker reports a Tapjoy action.
					if(url.contains("event_")) {
						if(url.contains("event_tj2=yes"))
							actionCompleteTJ();
						else if(url.contains("event_aj1=yes"))
							checkEventAJ(101);
						else if(url.contains("event_aj2=yes"))
							checkEventAJ(102);
						else if(url.contains("event_aj3=yes"))
							checkEventAJ(103);
						else if(url.contains("event_aj4=yes"))
							checkEventAJ(104);
						else if(url.contains("event_aj11=yes"))
							checkEventAJ(111);
						else if(url.contains("event_aj12=yes"))
							checkEventAJ(112);
						else if(url.contains("event_aj13=yes"))
							checkEventAJ(113);
						else if(url.contains("event_aj14=yes"))
							checkEventAJ(114);
						else if(url.contains("event_aj15=yes"))
							checkEventAJ(115);
						else if(url.contains("event_aj16=yes"))
							checkEventAJ(116);
						else if(url.contains("event_aj100=yes"))
							checkEventAJ(200);
					}
					// Game pages record CurrentUrl, show or hide the header and menus from menu=no
					// and header=no, and blank the ticker with ideographic spaces. Until bootFlag
					// is set, their sound is played with boot=on.
					if(url.contains("game-server.example/") && !url.contains("af_click_pc") && !url.contains("mail/index_sp.php")) {
						CurrentUrl = url;
						toggleMemberMenu(url);
						if(marqueeView != null)
							marqueeView.setText("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000");
						if(!bootFlag)
							checkUrlSound(url + "&boot=on");
					}
				}
			}
		}

		/**
		 * Always hides the light loader. Further work skips the API, menu and category pages, the
		 * server root and play.php pages.
		 */
		@Override
		public void onPageFinished(WebView webView, String url) {
			hideLoading1();
			if(!url.contains("http://game-server.example/api/") && !url.contains("/menu.php") && !url.contains("/cat.php")) {
				if(!url.equals("http://game-server.example/")) {
					if(!url.contains("play.php")) {
						// A heavy loader is hidden first. Otherwise, a pending registration is
						// finished here: the flag is cleared, the third loader is removed and
						// Tapjoy connects with the new customerId.
						if(loading2Visible)
							hideLoading2();
						else if(register) {
							register = false;
							hideLoading3();
							setupTJ(userData.customerId);
						}
						// push=on pages switch notifications on. taikai=on pages switch them off,
						// mark "deleted", cancel all notifications and stop the service.
						if(url.contains("push=on")) {
							try {
								if(nsIntent != null)
									startService(nsIntent);
							} catch(RuntimeException e) {
								e.printStackTrace();
							}
							TransparentActivity.setSchedule(UI1MainActivity.this, true);
						}
						else if(url.contains("taikai=on")) {
							SharedPreferences.Editor editor = getSharedPreferences("config", Context.MODE_PRIVATE).edit();
							editor.putBoolean("configNs", false);
							editor.putBoolean("deleted", true);
							editor.apply();
							cancelNotification("all");
							stopService(nsIntent);
						}
						try {
							if(url.contains("jingle=")) {
								if(sound != null)
									sound.startJingleAsync(url);
							}
							// Voice and ticker changes happen only on game pages while the ticker
							// is visible, that is, when the member menu is shown with the ticker
							// enabled.
							if(url.contains("game-server.example/") && !url.contains("af_click_pc") && !url.contains("mail/index_sp.php") && !url.contains("menu=no") && !url.contains("game-server.example/mobile/index.php") && tickerVisible) {
								if(!url.contains("/boot.php") && !url.contains("/play.php")) {
									if(url.contains("voice=")) {
										if(sound != null)
											sound.startVoiceAsync(url + "&dirIndex=2");
									}
									if(url.contains("ticker=")) {
										changeTicker(url);
									}
									else {
										// With no ticker= text, a random message id from 1 to 235
										// picks the ticker line. The first such page only sets
										// bootFlag; later pages also play the matching voice
										// unless a jingle is playing.
										int voiceId = new Random(System.currentTimeMillis()).nextInt(235) + 1;
										if(marqueeView != null) {
											marqueeView.setText(RandomMessage.getRandomMessage(userData.navCharId, voiceId, configLang));
											marqueeView.startMarquee();
										}
										if(!bootFlag)
											bootFlag = true;
										else {
											if(!url.contains("jingle=")) {
												if(sound != null)
													sound.startVoiceAsync("voice=" + voiceId + "&dirIndex=1");
											}
										}
									}
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Fetches the menu and category HTML off the UI thread, then loads the menu HTML on the UI
	 * thread. A weak reference lets a destroyed activity be collected, and both steps stop if it
	 * is gone.
	 */
	private static class AsyncLoadMenu extends AsyncTask<Object, Object, Object> {
		private WeakReference<UI1MainActivity> reference;

		private AsyncLoadMenu(UI1MainActivity activity) {
			reference = new WeakReference<>(activity);
		}

		@Override
		protected Object doInBackground(Object... objects) {
			UI1MainActivity activity = null;
			if(reference != null)
				activity = reference.get();
			if(activity == null)
				return null;
			// Fills htmlData, which setHtml reads later for the category panel. A category opened
			// before this finishes shows whatever htmlData held before.
			activity.htmlData.loadHtmlMenu(activity.userData.sessionId);
			activity.htmlData.loadHtml(activity.userData.sessionId);
			return null;
		}

		@Override
		protected void onPostExecute(Object obj) {
			UI1MainActivity activity = null;
			if(reference != null)
				activity = reference.get();
			if(activity == null)
				return;
			// Uses the same base URL as setHtml, so menu links reach onUrlLoading as full game
			// server URLs.
			WebView webViewMenu = activity.getView("webViewMenu");
			if(webViewMenu != null)
				webViewMenu.loadDataWithBaseURL("http://game-server.example/", activity.htmlData.htmlMenu, "text/html", "UTF-8", null);
		}
	}


	/**
	 * Drives the once-a-second clock. Each tick reposts itself, and obtainMessage() uses what 0,
	 * so removeMessages(0) in onPause and onDestroy stops the loop.
	 */
	private static class TimerHandler extends Handler {
		private WeakReference<UI1MainActivity> reference;

		private TimerHandler(UI1MainActivity activity) {
			reference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UI1MainActivity activity = null;
			if(reference != null)
				activity = reference.get();
			if(activity == null)
				return;
			activity.updateTimeLabel();
			sendMessageDelayed(obtainMessage(), 1000);
		}
	}

	private void changeTicker(String url) {
		// Takes the ticker value up to the next '&' and decodes it as Shift_JIS. If decoding
		// fails, the still-encoded text is shown.
		Pattern pattern = Pattern.compile("ticker=([^&]+)&?");
		Matcher matcher = pattern.matcher(url);
		if(!matcher.find())
			return;
		String text = matcher.group(1);
		URLCodec codec = new URLCodec();
		try {
			text = codec.decode(text, "Shift_JIS");
		} catch(UnsupportedEncodingException | DecoderException e) {
			e.printStackTrace();
		}

		if(marqueeView != null) {
			marqueeView.setText(text);
			marqueeView.startMarquee();
		}
	}

	/**
	 * Back walks the main WebView's history instead of calling super. With no history it does
	 * nothing here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			backHistory();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A long press on Back opens the options menu.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
			openOptionsMenu();
            return false;
        }
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Util.log("UI1Main: onCreateOptionsMenu()");
		getMenuInflater().inflate(getId("menu", "menu"), menu);
		return true;
	}

	/**
	 * Unmatched item ids fall to the final branch, which stops BGM and closes the app; on Lollipop
	 * and later it also removes the task from recents.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		if(id == getId("item1", "id")) {
			// ゲーム設定
			showConfig();
		}
		else if(id == getId("item2", "id")) {
			// アプリ情報
			showInfo();
		}
		else if(id == getId("item3", "id")) {
			// 運営へのお問い合わせ
			WebView webViewMain = getView("webViewMain");
			if(webViewMain != null)
				webViewMain.loadUrl(getAbsoluteUrl("/member/houkoku.php"));
		}
		else if(id == getId("item4", "id")) {
			// 前のページに戻る
			backHistory();
		}
		else if(id == getId("item5", "id")) {
			// 画面の再読み込み
			WebView webViewMain = getView("webViewMain");
			if(webViewMain != null) {
				webViewMain.reload();
			}
		}
		else {
			// 終了
			if(sound != null)
				sound.stopBgm();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				finishAndRemoveTask();
			else
				finish();
		}
    	return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * THREAD_POOL_EXECUTOR lets the fetch run alongside other tasks. If the pool rejects it, the
	 * error is logged and the menu keeps its previous HTML.
	 */
	private void loadHtmlMenu() {
		try {
			new AsyncLoadMenu(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch(RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the settings dialog at 90% by 85% of the screen. It only ticks the boxes of enabled
	 * settings; others keep their layout state. The video row is hidden.
	 */
	private void showConfig() {
		Dialog configDialog = new Dialog(UI1MainActivity.this, getId("config_style", "style"));
		configDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		configDialog.setContentView(getId("dialog_config", "layout"));
		configDialog.setCanceledOnTouchOutside(true);

		Window window = configDialog.getWindow();
		if(window != null) {
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.width = (int)((double)displayWidth * 0.90);
			layoutParams.height = (int)((double)displayHeight * 0.85);
			window.setAttributes(layoutParams);
		}
		configDialog.show();

		this.configDialog = configDialog;

		Button configSave = configDialog.findViewById(getId("buttonConfigSave", "id"));
		if(configSave != null) {
			configSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveConfig();
				}
			});
		}
		Button configCancel = configDialog.findViewById(getId("buttonConfigCancel", "id"));
		if(configCancel != null) {
			configCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideConfig();
				}
			});
		}

		if(configNs)
			setChecked("checkBoxConfigNs");
		if(bgmCheck)
			setChecked("checkBoxConfigBgm");
		if(seCheck)
			setChecked("checkBoxConfigSe");
		if(videoCheck)
			setChecked("checkBoxConfigVideo");
		if(voiceCheck)
			setChecked("checkBoxConfigVoice");
		if(tickerCheck)
			setChecked("checkBoxConfigTicker");
		if(waveCheck)
			setChecked("checkBoxConfigWave");
		if(tapLockCheck)
			setChecked("checkBoxConfigTapLock");
		if(classicCheck)
			setChecked("checkBoxConfigClassic");

		LinearLayout linearLayoutConfigBgVideo = configDialog.findViewById(getId("linearLayoutConfigBgVideo", "id"));
		if(linearLayoutConfigBgVideo != null)
			linearLayoutConfigBgVideo.setVisibility(View.GONE);
	}

	private void setChecked(String str) {
		if(configDialog == null)
			return;
		CheckBox checkBox = configDialog.findViewById(getId(str, "id"));
		if(checkBox != null)
			checkBox.setChecked(true);
	}

	/**
	 * A missing dialog or checkbox counts as checked, so saving in that state turns the setting
	 * on.
	 */
	private boolean isChecked(String str) {
		if(configDialog == null)
			return true;
		CheckBox checkBox = configDialog.findViewById(getId(str, "id"));
		if(checkBox != null)
			return checkBox.isChecked();
		return true;
	}

	private void hideConfig() {
		if(configDialog != null) {
			configDialog.dismiss();
		}
	}

	/**
	 * Reads every checkbox, persists them and applies them at once to sound, notifications, alarms
	 * and ticker visibility. Unticking the classic UI then offers to switch interfaces.
	 */
	private void saveConfig() {
		configNs = isChecked("checkBoxConfigNs");
		bgmCheck = isChecked("checkBoxConfigBgm");
		seCheck = isChecked("checkBoxConfigSe");
		videoCheck = isChecked("checkBoxConfigVideo");
		voiceCheck = isChecked("checkBoxConfigVoice");
		tickerCheck = isChecked("checkBoxConfigTicker");
		waveCheck = isChecked("checkBoxConfigWave");
		tapLockCheck = isChecked("checkBoxConfigTapLock");
		classicCheck = isChecked("checkBoxConfigClassic");

		hideConfig();

		SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("waveCheck", waveCheck);
		editor.putBoolean("seCheck", seCheck);
		editor.putBoolean("bgmCheck", bgmCheck);
		editor.putBoolean("videoCheck", videoCheck);
		editor.putBoolean("voiceCheck", voiceCheck);
		editor.putBoolean("tickerCheck", tickerCheck);
		editor.putBoolean("classicCheck", classicCheck);
		editor.putBoolean("tapLockCheck", tapLockCheck);
		// confExists and a cleared deleted flag are written on every save, and the language index
		// is rewritten unchanged.
		editor.putBoolean("confExists", true);
		editor.putBoolean("deleted", false);
		editor.putBoolean("configNs", configNs);
			// 言語設定は変更しない
		editor.putInt("configLang", configLang);
		editor.apply();

		if(sound != null) {
			sound.voiceCheck = voiceCheck;
			sound.bgmCheck = bgmCheck;
			sound.seCheck = seCheck;
		}

		if(!configNs) {
			cancelNotification("all");
			stopService(nsIntent);
			TransparentActivity.cancelAlarm(this);
			TransparentActivity.cancelSchedule(this);
		}
		else {
			try {
				if(nsIntent != null)
					startService(nsIntent);
			} catch(RuntimeException e) {
				e.printStackTrace();
			}
			TransparentActivity.setAlarm(this);
			TransparentActivity.setSchedule(this, true);
		}

		if(!bgmCheck) {
			if(sound != null)
				sound.stopBgm();
		}
		else {
			if(sound != null)
				sound.startBgm();
		}

		if(tickerCheck) {
			setVisibility("imageViewNavChar", View.VISIBLE);
			setVisibility("frameLayoutTicker", View.VISIBLE);
		}
		else {
			setVisibility("imageViewNavChar", View.GONE);
			setVisibility("frameLayoutTicker", View.GONE);
		}

		if(!classicCheck)
			showChangeUiDialog();
	}

	private void saveConfig3() {
		SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("classicCheck", classicCheck);
		editor.apply();
	}

	/**
	 * "Yes" saves classicCheck as false, starts StartActivity and finishes this activity; "No"
	 * leaves everything as it is.
	 */
	private void showChangeUiDialog() {
		new AlertDialog.Builder(this)
			.setIcon(getId("ic_launcher", "drawable"))
			.setTitle(getString("appName"))
			.setMessage(getString("change_ui_message"))
			.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					classicCheck = false;
					saveConfig3();
					try {
						Intent intent = new Intent(getApplicationContext(), StartActivity.class);
						startActivity(intent);
						finish();
					} catch(RuntimeException e) {
						e.printStackTrace();
					}
				}
			})
			.setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.show();
	}

	/**
	 * Shows the app info dialog (38% of the height, 90% of the width) with the version string. Its
	 * terms button closes the dialog and loads the terms page in the main view.
	 */
	private void showInfo() {
		Dialog infoDialog = new Dialog(UI1MainActivity.this, getId("config_style", "style"));
		infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		infoDialog.setContentView(getId("dialog_info", "layout"));
		infoDialog.setCanceledOnTouchOutside(true);

		Window window = infoDialog.getWindow();
		if(window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.height = (int)((double)displayHeight * 0.38);
			lp.width = (int)((double)displayWidth * 0.9);
			window.setAttributes(lp);
		}
		infoDialog.show();

		this.infoDialog = infoDialog;

		Button kiyakuButton = infoDialog.findViewById(getId("infoKiyakuButton", "id"));
		if(kiyakuButton != null) {
			kiyakuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UI1MainActivity.this.infoDialog != null)
						UI1MainActivity.this.infoDialog.dismiss();
					WebView webViewMain = getView("webViewMain");
					if(webViewMain != null)
						webViewMain.loadUrl(getAbsoluteUrl("/common_page.php?page=riyokiyaku&which=member"));
				}
			});
		}
		Button okButton = infoDialog.findViewById(getId("infoOkButton", "id"));
		if(okButton != null) {
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UI1MainActivity.this.infoDialog != null)
						UI1MainActivity.this.infoDialog.dismiss();
				}
			});
		}
		TextView versionTextView = infoDialog.findViewById(getId("textViewInfoVersion", "id"));
		if(versionTextView != null)
			versionTextView.setText("ver " + version);
	}

	/**
	 * Only "Yes" clears the main WebView's cache and history; the dismiss listener does nothing.
	 */
	private void showDeleteCache() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage(getString("cache_delete_alert"))
				.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearWebView();
					}
				})
				.setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.create();
		alertDialog.setOnDismissListener(new AlertDialog.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
		alertDialog.show();
	}

	/**
	 * Connects Tapjoy with the customerId as the user id option. Both connect results are only
	 * logged.
	 */
	private void setupTJ(int customerId) {
		Util.log("UI1Main: setupTJ: " + customerId);

		String key = getString("tapjoy_sdk_key");
		Hashtable<String, Object> hashtable = new Hashtable<>();
		hashtable.put("TJC_OPTION_USER_ID", customerId);

		Tapjoy.connect(getApplicationContext(), key, hashtable, new TJConnectListener() {
			@Override
			public void onConnectSuccess() {
				Util.log("UI1Main: Tapjoy: onConnectSuccess");
			}

			@Override
			public void onConnectFailure() {
				Util.log("UI1Main: Tapjoy: onConnectFailure");
			}
		});
	}

	/**
	 * Requests and, when ready, shows an offerwall placement: type 1 is the plain wall and any
	 * other value the video wall. The light loader is shown first.
	 */
	private void showTJ(int contentType) {
		showLoading1();

		String placementName;
		if(contentType == 1)
			placementName = "offerwall";
		else
			placementName = "VideoOfferwall";
		Util.log("UI1Main: Tapjoy: requestContent: " + placementName);
		Tapjoy.setActivity(this);

		placement = Tapjoy.getPlacement(placementName, new TJPlacementListener() {
			@Override
			public void onRequestSuccess(final TJPlacement placement) {
				if(placement.isContentAvailable())
					Util.log("UI1Main: Tapjoy: onRequestSuccess: isContentAvailable: true");
				else {
					Util.log("UI1Main: Tapjoy: onRequestSuccess: isContentAvailable: false");
					// Message 5 hides the heavy loader, and message 6 shows the "no offers" alert
					// when the request succeeds with no content.
					core.sendMessage(5);
					core.sendMessage(6);
				}
			}

			@Override
			public void onRequestFailure(final TJPlacement placement, final TJError error) {
				Util.log("UI1Main: Tapjoy: onRequestFailure");
				core.sendMessage(5);
			}

			@Override
			public void onContentDismiss(final TJPlacement placement) {
				Util.log("UI1Main: Tapjoy: onContentDismiss");
			}

			@Override
			public void onPurchaseRequest(final TJPlacement placement, final TJActionRequest request, final String productId) {
				Util.log("UI1Main: Tapjoy: onPurchaseRequest");
			}

			@Override
			public void onRewardRequest(final TJPlacement placement, final TJActionRequest request, final String itemId, final int quantity) {
				Util.log("UI1Main: Tapjoy: onRewardRequest");
			}

			@Override
			public void onContentReady(final TJPlacement placement) {
				// Message 5 is posted whether or not the content turns out to be ready; only ready
				// content is shown.
				core.sendMessage(5);

				if(placement.isContentReady()) {
					Util.log("UI1Main: Tapjoy: onRequestSuccess: isContentReady: true");
					placement.showContent();
				}
				else
					Util.log("UI1Main: Tapjoy: onRequestSuccess: isContentReady: false");
			}

			@Override
			public void onContentShow(final TJPlacement placement) {
				Util.log("UI1Main: Tapjoy: onContentShow");
			}

			@Override
			public void onClick(final TJPlacement placement) {
				Util.log("UI1Main: Tapjoy: onClick");
			}
		});
		// The listener is attached in getPlacement, before requestContent, so every callback for
		// this request reaches it.
		placement.requestContent();
	}

	/**
	 * Fixed alert that cannot be cancelled; OK plays the tap sound and closes it.
	 */
	private void showTJError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("GAME登録");
		builder.setMessage("案件がありません");
		builder.setCancelable(false);
		builder.setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startSe11();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void actionCompleteTJ() {
		Tapjoy.actionComplete("YOUR_TAPJOY_ACTION_ID");
	}

	/**
	 * Asks the server whether an attribution event should be counted. Example: 112 becomes action
	 * 12 and request code 112; a reply of "1" makes recvRequest call trackEventAJ(12).
	 */
	private void checkEventAJ(int event) {
		String extra = "";
		// Events 100 (install) and 105 (registration) are sent once per install through the flags
		// "sendAj0" and "sendAj5". The flag is set before the request, so a failed request is not
		// sent again.
		int action = event - 100;
		// インストールと新規登録は一度だけ送信する
		if(event == 100 || event == 105) {
			SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
			Boolean bSendAj = preferences.getBoolean("sendAj" + action, false);
			if(bSendAj) {
				Util.log("UI1Main: checkEventAJ: " + action + ": sendAj == true");
				return;
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("sendAj" + action, true);
			editor.apply();
		}
		else
			extra = "&id=" + userData.customerId;

		Util.log("UI1Main: checkEventAJ: " + action);
		if(core != null) {
			// Other events carry the customer id. Core2 is used only when it exists, so after
			// onDestroy nothing is sent.
			String url = "http://game-server.example/adjust.php?os=android&apk=apk" + getApp() + "&event=event_aj" + action + extra;
			core.sendRequest(event, url);
		}
	}

	/**
	 * Looks up the token from a string resource named by the action number. An empty token skips
	 * tracking, and the token is also sent as the event_id callback parameter.
	 */
	private void trackEventAJ(int action) {
		String token = getString("adjust_event_token" + action);
		if(!token.isEmpty() && userData != null) {
			Util.log("UI1Main: trackEventAJ: " + action + ": " + token);
			AdjustEvent adjustEvent = new AdjustEvent(token);
			adjustEvent.addCallbackParameter("event_id", token);
			adjustEvent.addCallbackParameter("customer_id", String.valueOf(userData.customerId));
			Adjust.trackEvent(adjustEvent);
		}
	}

	/**
	 * Opens a page in a closable dialog at 90% by 85% of the screen. The page comes from the
	 * web_dialog= value, decoded as UTF-8 and made absolute; for example "%2Fmember%2Fa.php" gives
	 * "/member/a.php" with the session id.
	 */
	private void showDialogWeb(String url) {
		startSe11();
		setDialog(getId("dialog_web", "layout"));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)((double)displayWidth * 0.90), (int)((double)displayHeight * 0.85));
		LinearLayout linearLayoutDialog = dialog.findViewById(getId("linearLayoutDialog", "id"));
		if(linearLayoutDialog != null)
			linearLayoutDialog.setLayoutParams(layoutParams);
		Button button = dialog.findViewById(getId("buttonDialog", "id"));
		if(button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSe11();
					if(dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			});
		}
		// If decoding fails, the encoded value is loaded as is.
		url = Util.getClipString(url, "web_dialog=([^&]+)");
		URLCodec urlCodec = new URLCodec();
		try {
			url = urlCodec.decode(url, "UTF-8");
		} catch(UnsupportedEncodingException | DecoderException e) {
			e.printStackTrace();
		}
		@SuppressLint("SetJavaScriptEnabled")
		WebView webViewDialog = dialog.findViewById(getId("webViewDialog", "id"));
		if(webViewDialog != null)
			webViewDialog.loadUrl(getAbsoluteUrl(url));
		dialog.show();
	}

	/**
	 * Creates a new dialog in the shared dialog field. It ignores touches outside, so only the
	 * dialog's button closes it.
	 */
	private void setDialog(int id) {
		dialog = new Dialog(UI1MainActivity.this, android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(id);
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		if(window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
		}
	}

	/**
	 * Request code 1 must match the check in onRequestPermissionsResult.
	 */
	private void requestLocationPermission() {
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			startGps();
		}
		else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}
	}

	/**
	 * A grant starts GPS; a denial or an empty result shows an explanation with a close button.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(requestCode == 1) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startGps();
			}
			else {
				new AlertDialog.Builder(this)
						.setIcon(getId("ic_launcher", "drawable"))
						.setTitle(getString("appName"))
						.setMessage(getString("permission_message_gps"))
						.setPositiveButton(getString("close"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.show();
			}
		}
	}

	private void startGps() {
		GPS2 gps2 = new GPS2(this);
		gps2.startGps(userData.sessionId);
	}

	private void startSeMenu2() {
		if(sound != null)
			sound.startSe(getId("se_menu2", "raw"), 1.0f);
	}

	/**
	 * Decides what happens to a navigation. It returns false only for a plain game page tapped in
	 * the main view, so the WebView loads it itself. In every other case it returns true after
	 * handling the URL natively or loading it explicitly.
	 */
	private boolean onUrlLoading(String url) {
		// flag records that a panel WebView (menu, category or status) was closed. Its link is
		// then loaded into the main WebView instead of inside the panel.
		boolean flag = false;
		if(webViewMenuVisible) {
			hideWebViewMenu();
			flag = true;
		}
		if(ncVisible)
			hideNotification();

		// api=on links refresh user data: the URL without its session id is saved, and the JSON
		// reply's loadJsonPost call reloads it because boot is already true.
		if(url.contains("api=on")) {
			loadUrl = Util.deleteSessionId(url);
			loadJsonPost = false;
			core.sendRequest(1, jsonUrl);
		}

		else if(url.startsWith("mailto:")) {
			try {
				MailTo mailTo = MailTo.parse(url);
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(url));
				intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
				intent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
				intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
				startActivity(intent);
			} catch(RuntimeException e) {
				e.printStackTrace();
			}
		}
		else if(url.startsWith("tel:")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} catch(RuntimeException e) {
				e.printStackTrace();
			}
		}

		else if(url.contains("tapjoy_wall.php")) {
			showTJ(1);
		}
		else if(url.contains("tapjoy_wall2.php")) {
			showTJ(2);
		}

		else if(url.contains("game-server.example/") && !url.contains("app=no")) {
			// Checks run in order and the first matching fragment wins. For example, pay5.php
			// without app=native matches nothing here and is loaded as a normal page.
			if(url.contains("field3/play.php"))
				showField();
			else if(url.contains("dan3/play.php"))
				showDungeon();
			else if(url.contains("battle/play.php")) {
				showBattle(url);
			}
			else if(url.contains("versus/play.php"))
				showVersus();
			else if(url.contains("train/play.php"))
				showTraining();
			else if(url.contains("talk/play.php"))
				showTalk1();
			else if(url.contains("talk2/play.php"))
				showTalk2();
			else if(url.contains("tetris.php"))
				showTetris();

			else if(url.contains("slot.php"))
				viewer.startActivity(12);
			else if(url.contains("poker.php"))
				viewer.startActivity(13);
			else if(url.contains("blackjack.php"))
				viewer.startActivity(14);
			else if(url.contains("deck_start.php"))
				viewer.startActivity(20);
			else if(url.contains("book_start.php")) {
				// Missing URL values fall back to "0" for the book screen and 0 for the gun room.
				String str = Util.getClipString(url, "fcid=([^&]+)&?");
				viewer.extraString = "0";
				if(!str.equals(""))
					viewer.extraString = str;
				viewer.startActivity(21);
			}
			else if(url.contains("gun_vs_gun_waite_room.php")) {
				String str = Util.getClipString(url, "gun_id=([^&]+)&?");
				viewer.extraInt = 0;
				if(!str.equals(""))
					viewer.extraInt = Integer.parseInt(str);
				viewer.startActivity(22);
			}
			else if(url.contains("matching_"))
				viewer.showDialogMatchingStart(url);

			else if(url.contains("reg_app.php")) {
				// Registration sends the once-only event 105, shows the third loader and opens
				// character creation.
				checkEventAJ(105);
				showLoading3();
				showCharCreate(url);
			}
			else if(url.contains("nav_select.php")) {
				showLoading2();
				showNavSelect();
			}
			else if(url.contains("pay3.php")) {
				showInAppBilling("pay3.php");
			}
			else if(url.contains("pay5.php") && url.contains("app=native")) {
				showInAppBilling("pay5.php");
			}
			else if(url.contains("uranai_native.php")) {
				showUranai();
			}

			else if(url.contains("change_ui.php")) {
				showChangeUiDialog();
			}
			else if(url.contains("change_lang_en")) {
			}
			else if(url.contains("change_lang_ja")) {
			}

			else if(url.contains("app_config.php")) {
				showConfig();
			}
			else if(url.contains("delete_cache.php")) {
				showDeleteCache();
			}
			else if(url.contains("closeCatMenu")) {
				hideCategoryLeft();
			}
			else if(url.contains("prologue_native.php")) {
				showPrologue(1);
			}
			else if(url.contains("tutorial_start.php")) {
				showTutorial();
			}

			else if(url.contains("gps_start.php")) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestLocationPermission();
				}
				else {
					startGps();
				}
			}

			else if(url.contains("video_native.php")) {
				showSceneVideo(url);
			}
			else if(url.contains("web_dialog=")) {
				showDialogWeb(url);
			}
			else if(url.contains("opt_menu=yes")) {
				openOptionsMenu();
			}
			else if(url.contains("share=yes")) {
				showShareView();
			}

			else {
				// Category links only swap the left panel's content; if the panel is already open,
				// only the menu sound plays.
				showLoading1();
				if(url.contains("/cat.php?")) {
					setHtml(url);
					if(!webViewCategoryVisible)
						showCategoryLeft();
					else
						startSeMenu2();
				}
				else {
					if(bottomCatVisible) {
						hideCategoryBottom();
					}
					if(webViewCategoryVisible) {
						hideCategoryLeft();
						flag = true;
					}
					else if(webViewStatusVisible) {
						hideWebViewStatus();
						flag = true;
					}
					if(url.contains("info.php?mode=detail")) {
						if(url.contains("id=" + userData.newInfo + "&"))
							setInfoIcon(0);
					}
					checkUrlSound(url);
					// No panel was closed, so the WebView that raised the event loads the URL
					// itself.
					if(!flag)
						return false;
					WebView webViewMain = getView("webViewMain");
					if(webViewMain != null)
						webViewMain.loadUrl(url);
				}
			}
		}
		else {
			// Links outside the game server, or marked app=no, open in an external app.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} catch(RuntimeException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Every .php request posts message 31 (show the light loader); POST requests also post message
	 * 10 so the URL's sound plays.
	 */
	private WebResourceResponse onUrlLoading(String url, String method) {
		if(url.contains(".php")) {
			if(core != null) {
				core.sendMessage(31);
				if(method.equals("POST"))
					core.sendMessage(10, url);
			}
		}
		return null;
	}

	private void checkUrlSound(String url) {
		if(sound != null && !url.contains("/menu.php"))
			sound.startSoundAsync(url);
	}

	/**
	 * Maps each footer button to a page. The gold and subscription buttons can open billing or an
	 * external browser instead. Unknown buttons load the subcategory page with no tap effect.
	 */
	public void onClickShowWebViewMain(View v) {
		try {
			String url = "";
			boolean effect = true;
			boolean addSession = true;
			int id = v.getId();
			if(id == getId("imageViewMenuTouroku", "id")) {
				url = "/member/af_pc.php?ssql=clear";
				setVisibility("imageViewMainTourokuNew", View.INVISIBLE);
			}
			else if(id == getId("imageViewMenuGold", "id")) {
				url = userData.buyUrl;
				if(url.contains("pay3.php")) {
					showInAppBilling("pay3.php");
					return;
				}
				else {
					// For external pages, getAbsoluteUrl still adds the session id unless the URL
					// already has one.
					addSession = false;
				}
			}
			else if(id == getId("imageViewMenuTeiki", "id")) {
				url = userData.teikiUrl;
				if(url.contains("app=no"))
					addSession = false;
				else if(url.contains("app=native")) {
					showInAppBilling("pay5.php");
					return;
				}
			}
			else if(id == getId("imageViewMenuInfo", "id")) {
				url = "/member/info.php";
			}
			else if(id == getId("imageViewMenuMypage", "id")) {
				url = "/member/new_index.php";
			}
			else if(id == getId("imageViewMenuStatus", "id")) {
				url = "/member/status.php";
			}
			else if(id == getId("imageViewMenuMail", "id")) {
				url = "/member/mail_box2.php";
				setMailIcon(0);
			}
			else {
				url = "/member/subcat10.php";
				effect = false;
			}

			if(v != null && effect) {
				v.startAnimation(tapMenuAlpha);
			}
			if(ncVisible)
				hideNotification();
			if(bottomCatVisible)
				hideCategoryBottom();
			if(webViewMenuVisible)
				hideWebViewMenu();
			else if(webViewStatusVisible)
				hideWebViewStatus();
			else if(webViewCategoryVisible)
				hideCategoryLeft();
			// Open panels are closed before the empty-URL check, so tapping a button still closes
			// them.
			if(url.isEmpty())
				return;
			// Non-members are blocked with an alert for every page except the member index.
			if(userData.customerId == 0) {
				if(!url.equals("/member/index.php")) {
					showAlert("", getString("alert_not_member"));
					return;
				}
			}

			url = getAbsoluteUrl(url);
			checkUrlSound(url);

			// addSession が false の場合は外部ブラウザで開く
			if(addSession) {
				showLoading1();
				WebView webViewMain = getView("webViewMain");
				if(webViewMain != null)
					webViewMain.loadUrl(url);
			}
			else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch(RuntimeException e) {
					e.printStackTrace();
				}
			}
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers this activity as the long-press listener on ten menu and footer buttons; a missing
	 * view is skipped.
	 */
	private void setLongClickEvent() {
		setOnLongClickListener("imageViewMenuTouroku");
		setOnLongClickListener("imageViewMenuGold");
		setOnLongClickListener("imageViewMenuTeiki");
		setOnLongClickListener("imageViewMenuInfo");
		setOnLongClickListener("imageViewMenuMenu");
		setOnLongClickListener("imageViewMenuMypage");
		setOnLongClickListener("imageViewMenuStatus");
		setOnLongClickListener("imageViewMenuMail");
		setOnLongClickListener("imageViewMenuHelp");
		setOnLongClickListener("imageViewMenuCategory");
	}

	private void setOnLongClickListener(String str) {
		View view = getView(str);
		if(view != null)
			view.setOnLongClickListener(this);
	}

	/**
	 * Shows a help alert for the pressed button. Buttons not listed, including the category
	 * button, use index 19; for example, the mail button loads "longtap_title18" and
	 * "longtap_message18".
	 */
	@Override
	public boolean onLongClick(View v) {
		CharSequence title, message;
		int index = 19;
		int id = v.getId();
		if(id == getId("imageViewMenuTouroku", "id"))
			index = 1;
		else if(id == getId("imageViewMenuGold", "id"))
			index = 2;
		else if(id == getId("imageViewMenuTeiki", "id"))
			index = 4;
		else if(id == getId("imageViewMenuInfo", "id"))
			index = 14;
		else if(id == getId("imageViewMenuMenu", "id"))
			index = 15;
		else if(id == getId("imageViewMenuMypage", "id"))
			index = 16;
		else if(id == getId("imageViewMenuStatus", "id"))
			index = 17;
		else if(id == getId("imageViewMenuMail", "id"))
			index = 18;
		else if(id == getId("imageViewMenuHelp", "id"))
			index = 13;
		title = getString("longtap_title" + index);
		message = getString("longtap_message" + index);
		showAlert(title, message);
		// Returns false, so the long press is reported as not consumed.
		return false;
	}

	/**
	 * Changes the menu or header only when the URL's menu=no or header=no state differs from what
	 * is shown, so repeated pages do no extra view work.
	 */
	private void toggleMemberMenu(String url) {
		boolean flag = !url.contains("menu=no");
		if(menuVisible != flag)
			memberMenu(flag);

		flag = !url.contains("header=no");
		if(headerVisible != flag)
			headerMenu(flag);
	}

	private void headerMenu(boolean flag) {
		if(flag) {
			setVisibility("imageViewHeader", View.VISIBLE);
			setVisibility("linearLayoutHeader1", View.VISIBLE);
			headerVisible = true;
		}
		else {
			setVisibility("imageViewHeader", View.GONE);
			setVisibility("linearLayoutHeader1", View.GONE);
			headerVisible = false;
		}
	}

	/**
	 * Shows or hides the member header and footer. The ticker views change only when the ticker is
	 * enabled. The register badge follows afNew when shown and is always hidden when the menu is
	 * hidden.
	 */
	private void memberMenu(boolean flag) {
		if(flag) {
			setVisibility("linearLayoutHeader2", View.VISIBLE);
			setVisibility("linearLayoutFooter", View.VISIBLE);
			menuVisible = true;
			if(tickerCheck) {
				setVisibility("imageViewNavChar", View.VISIBLE);
				setVisibility("frameLayoutTicker", View.VISIBLE);
				tickerVisible = true;
			}
			if(userData.afNew == 0)
				setVisibility("imageViewMainTourokuNew", View.INVISIBLE);
			else
				setVisibility("imageViewMainTourokuNew", View.VISIBLE);
		}
		else {
			setVisibility("linearLayoutHeader2", View.GONE);
			setVisibility("linearLayoutFooter", View.GONE);
			menuVisible = false;
			if(tickerCheck) {
				setVisibility("imageViewNavChar", View.GONE);
				setVisibility("frameLayoutTicker", View.GONE);
			}
			// tickerVisible is cleared even when the ticker setting is off, so onPageFinished
			// skips voice and ticker updates while the menu is hidden.
			tickerVisible = false;
			setVisibility("imageViewMainTourokuNew", View.INVISIBLE);
		}
	}

	/**
	 * Plays the alert sound and shows a styled dialog with only a close button.
	 */
	private void showAlert(CharSequence title, CharSequence msg) {
		if(sound != null)
			sound.startSe(getId("se1", "raw"));
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this, getId("alert_style", "style"));
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(getString("close"), null);
		builder.show();
	}

	private void showIndex() {
		loadUrl("/member/index.php?stamp=no&voice=0");
	}

	private void showMypage() {
		loadUrl("/member/new_index.php?voice=0");
	}

	private void showTutorial() {
		viewer.startActivity(8);
	}

	private void showPrologue(int type) {
		viewer.extraInt = type;
		viewer.startActivity(7);
	}

	private void showSceneVideo(String url) {
		viewer.extraString = url;
		viewer.startActivity(10);
	}

	private void loadUrl(String str) {
		WebView webViewMain = getView("webViewMain");
		if(webViewMain != null)
			webViewMain.loadUrl(getAbsoluteUrl(str));
	}

	/**
	 * Makes a path absolute and adds the session id. "/member/info.php" becomes the host plus
	 * "/member/info.php?PHPSESSID=<id>", and "/x.php?a=1" gets "&PHPSESSID=<id>". URLs that
	 * already carry PHPSESSID get no second one. userData must be set before this is called.
	 */
	private String getAbsoluteUrl(String str) {
		String s = "?";
		if(str.contains("?"))
			s = "&";

		String url = "";
		// Only a string containing "http:" is treated as absolute; anything else gets the server
		// host in front.
		if(!str.contains("http:")) {
			url = "http://game-server.example";
		}
		if(!str.contains("PHPSESSID="))
			str = url + str + s + "PHPSESSID=" + userData.sessionId;
		else
			str = url + str;
		return str;
	}

	/**
	 * True only for http or https URLs whose host equals the game server host, ignoring case.
	 * Subdomains and other hosts fail, so URLs taken from intents cannot load other sites.
	 */
	private boolean isGameServerUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "game-server.example".equalsIgnoreCase(uri.getHost());
	}

	private void showShareView() {
		FrameLayout root = getView("root");
		if(root != null)
			getLayoutInflater().inflate(getId("share", "layout"), root);
	}

	public void hiddenShareView(View v) {
		FrameLayout root = getView("root");
		if(root != null)
			root.removeView(getView("relativeLayoutShare"));
	}

	/**
	 * Shares the store link through one of three apps. Each target first checks that its app is
	 * installed and otherwise shows an error. The second target uses a direct send intent to its
	 * package; the other two use URI schemes.
	 */
	public void onClickShare(View v) {
		String url = getString("store_url") + getString("package_name");
		String msg = getString("appName") + "\n" + url;
		String scheme = "";
		Intent intent = null;
		int id = v.getId();
		if(id == getId("imageViewShareTw", "id")) {
			// The first target's message is placed into its URI without URL encoding, while the
			// third target's message is UTF-8 encoded.
			if(!isInstalled("com.twitter.android")) {
				setText("textViewShareError", getString("share_error_tw"));
				return;
			}
			scheme = "twitter://post?message=" + msg;
		}
		else if(id == getId("imageViewShareFb", "id")) {
			if(!isInstalled("com.facebook.katana")) {
				setText("textViewShareError", getString("share_error_fb"));
				return;
			}
			// The error text is cleared before starting, so a previous error does not stay after a
			// successful share.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, url);
			intent.setPackage("com.facebook.katana");
		}
		else {
			if(!isInstalled("jp.naver.line.android")) {
				setText("textViewShareError", getString("share_error_line"));
				return;
			}
			try {
				scheme = "line://msg/text/" + URLEncoder.encode(msg, "UTF-8");
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		setText("textViewShareError", "");
		try {
			if(intent == null)
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
			startActivity(intent);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when the package manager reports the package as not found.
	 */
	private boolean isInstalled(String packageName) {
		PackageManager manager = getApplicationContext().getPackageManager();
		try {
			manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	private void showField() {
		viewer.startActivity(24);
	}

	private void showDungeon() {
		viewer.startActivity(25);
	}

	/**
	 * The versus, training and talk screens each receive a per-customer JSON URL through
	 * viewer.extraString. The number passed to startActivity picks the screen.
	 */
	private void showVersus() {
		String url = "http://game-server.example/member/versus/data/versus" + userData.customerId + ".json";
		viewer.extraString = url;
		viewer.startActivity(3);
	}

	private void showTraining() {
		String url = "http://game-server.example/member/train/data/train" + userData.customerId + ".json";
		viewer.extraString = url;
		viewer.startActivity(2);
	}

	private void showTalk1() {
		String url = "http://game-server.example/member/talk/data/talk" + userData.customerId + ".json";
		viewer.extraString = url;
		viewer.startActivity(4);
	}

	private void showTalk2() {
		String url = "http://game-server.example/member/talk2/data/talk" + userData.customerId + ".json";
		viewer.extraString = url;
		viewer.startActivity(5);
	}

	private void showUranai() {
		String url = "http://game-server.example/api/uranai.php?PHPSESSID=" + userData.sessionId;
		viewer.extraString = url;
		viewer.startActivity(6);
	}

	/**
	 * Starts the native battle with flags parsed from the URL (flash=1 and boss=1) and the
	 * per-customer battle JSON URL. The result returns through onNewIntent's result extra.
	 */
	private void showBattle(String url) {
		if(sound != null)
			sound.stopVoice();
		boolean flash = false;
		boolean boss = false;
		if(url.contains("flash=1"))
			flash = true;
		if(url.contains("boss=1"))
			boss = true;
		try {
			Intent intent = new Intent(getApplicationContext(), MonsterBattleActivity.class);
			String str = "http://game-server.example/member/battle/data/battle" + userData.customerId + ".json";
			intent.putExtra("configLang", configLang);
			intent.putExtra("displayWidth", displayWidth);
			intent.putExtra("sessionId", userData.sessionId);
			intent.putExtra("customerId", userData.customerId);
			intent.putExtra("jsonUrl", str);
			intent.putExtra("mimic", 0);
			intent.putExtra("flash", flash ? 1 : 0);
			intent.putExtra("boss", boss ? 1 : 0);
			intent.putExtra("game", 4);
			startActivity(intent);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts character creation at most once until a firstBoot intent clears charCreateFlag. BGM
	 * drops to 40% and, because of the flag, keeps playing while this activity is paused.
	 */
	private void showCharCreate(String url) {
		if(charCreateFlag)
			return;
		if(sound != null)
			sound.setVolumeBgm(0.4f);
		charCreateFlag = true;
		try {
			Intent intent = new Intent(getApplicationContext(), CharCreate1Activity.class);
			intent.putExtra("configLang", configLang);
			intent.putExtra("displayWidth", displayWidth);
			intent.putExtra("charNo", 1);
			intent.putExtra("charS", 1);
			intent.putExtra("navCharId", 1);
			intent.putExtra("status", 1);
			intent.putExtra("url", url);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void showNavSelect() {
		viewer.extraInt = userData.navCharId;
		viewer.startActivity(1);
	}

	private void showTetris() {
		viewer.startActivity(23);
	}

	/**
	 * Shows the heavy loader before starting billing. onNewIntent hides it when billing sends an
	 * intent back.
	 */
	private void showInAppBilling(String url) {
		showLoading2();
		viewer.extraString = url;
		viewer.startActivity(18);
	}

	/**
	 * Does nothing when the main WebView has no history to go back to.
	 */
	private void backHistory() {
		WebView webViewMain = getView("webViewMain");
		if(webViewMain != null && webViewMain.canGoBack())
			webViewMain.goBack();
	}

	@Override
	public Context getContext() {
		return getApplicationContext();
	}

	/**
	 * Codes 31 and 32 are forwarded as Core2 requests with the given URL, 11 and 12 show or hide
	 * the light loader, and 14 loads the GPS end page. Other codes are ignored.
	 */
	@Override
	public void executeAsync(int what, Object obj) {
		switch(what) {
			case 31:
			case 32:
				core.sendRequest(what, (String)obj);
				break;
			case 11:
				showLoading1();
				break;
			case 12:
				hideLoading1();
				break;
			case 14:
				loadUrl("/member/gps_end.php");
				break;
		}
	}

	/**
	 * Dispatches Core2 replies by request code: 1 user JSON, 2 server time, 31 a reward video id,
	 * and 100–200 attribution acknowledgements.
	 */
	@Override
	public void recvRequest(int what, String str, Bitmap bitmapBack) {
		switch (what) {
			case 1:
				userData.parseJson(str);
				loadJsonPost();
				break;
			case 31:
				// Only numeric replies set the reward video id; anything else is ignored.
				if(Util.isNumber(str))
					reward.setVideoId(Integer.parseInt(str));
				break;
			case 2:
				recvServerTime(str);
				break;
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 200:
				// An acknowledgement of exactly "1" tracks the Adjust event for this code minus
				// 100, so the same number that checkEventAJ sent selects the token.
				int act = what - 100;
				Util.log("UI1Main: recvRequestAJ: " + act + ": " + str);
				if(str != null && str.equals("1"))
					trackEventAJ(act);
				break;
		}
	}

	/**
	 * Dispatches messages posted through Core2; each code matches a sendMessage or
	 * sendMessageDelayed call elsewhere in the activity, and unknown codes are ignored.
	 */
	@Override
	public void recvMessage(Message msg) {
		switch (msg.what) {
			case 1:
				initialize();
				break;
			case 2:
				loadJsonPost();
				break;
			case 10:
				checkUrlSound((String)msg.obj);
				break;
			case 4:
				cancelNotification(nsUrl);
				break;
			case 5:
				hideLoading2();
				break;
			case 31:
				showLoading1();
				break;
			case 32:
				hideLoading1();
				break;
			case 6:
				showTJError();
				break;
			case 3:
				showPrologue(0);
				break;
		}
	}

	/**
	 * Gives Core2 and the helpers this activity as the Activity for dialogs and starting screens.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}
}
