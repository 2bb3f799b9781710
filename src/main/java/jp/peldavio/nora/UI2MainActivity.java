/*
 * Runs the main screen of the second UI as one activity. It holds a main WebView, native menu and
 * status layouts that are swapped into a scroll view or a mypage container, and a header, footer,
 * ticker and overlays built in code. Navigation goes through the WebView client and onUrlLoading,
 * which either let a page load or turn special URLs into native layouts, dialogs or other
 * activities. Network calls go out through Core2.sendRequest and come back in recvRequest by type
 * number. Delayed steps, such as finishing a 240 ms transition, go through core.sendMessageDelayed
 * and recvMessage. Shared fields such as menuLayoutNext, currentUrl, backView and tabView carry
 * the target layout and the back-navigation state, so a layout name must be set before showMypage,
 * showMenuView or showView is called.
 */
package jp.peldavio.nora;
import android.Manifest;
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
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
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
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.GPS2;
import jp.peldavio.common.MarqueeView;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.RandomMessage;
import jp.peldavio.common.Reward;
import jp.peldavio.common.Sound;
import jp.peldavio.common.Util;
import jp.peldavio.data.FriendStatusData;
import jp.peldavio.data.GunStatusData;
import jp.peldavio.data.MonsterData;
import jp.peldavio.data.MypageData;
import jp.peldavio.data.PageViewData;
import jp.peldavio.data.StatusData;
import jp.peldavio.data.ToolboxData;
import jp.peldavio.data.UI2UiData;
import jp.peldavio.data.UI2UserData;
import jp.peldavio.online.ContentsViewer;
import jp.peldavio.system.NotificationService;
import jp.peldavio.system.ReStartReceiver;
import jp.peldavio.system.TransparentActivity;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the touch, long-click, link-click and surface listener for many views. ExInterface and
 * Core2.CoreInterface let helper objects call back through getContext, getActivity, executeAsync,
 * recvRequest and recvMessage.
 */
public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener,
		MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface, Core2.CoreInterface {

	/**
	 * Clock ticker. It is created in onCreate, rebuilt if needed in onResume, and stopped in
	 * onPause and onDestroy by removing what 0, which is the what that each self-posted tick
	 * carries.
	 */
	private TimerHandler timerHandler = null;
	/**
	 * Kept so onDestroy can unregister the same receiver instance that onCreate registered for the
	 * user-present and screen-off broadcasts.
	 */
	private ReStartReceiver reStartReceiver = null;

	// 1秒ごとに時刻表示を更新する
	private static class TimerHandler extends Handler {

		/**
		 * Weak so that a queued delayed tick never keeps a destroyed activity alive; once the
		 * referent is gone the tick loop ends by itself.
		 */
		private WeakReference<UI2MainActivity> reference = null;

		private TimerHandler(UI2MainActivity activity) {
			reference = new WeakReference<UI2MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UI2MainActivity activity = null;
			if (reference != null) {
				activity = reference.get();
			}
			// A collected activity returns before rescheduling, which is what ends the loop after
			// the screen is gone.
			if (activity == null) {
				return;
			}
			activity.updateTimeLabel();
			this.sendMessageDelayed(this.obtainMessage(), 1000);
		}

	}

	// アニメーション
	private static AlphaAnimation alphaBlink;
	/**
	 * Half-second fades built in setAnimation1 and shared by both hint handlers. They are static,
	 * so every instance uses the ones built most recently.
	 */
	private static AlphaAnimation alphaIn;
	private static AlphaAnimation alphaOut;
	/**
	 * Non-zero while the scroll hint arrow is blinking. startAlpha stores its argument and
	 * stopAlpha resets it to 0; onTouch reads it so the first drag stops the hint.
	 */
	private static int alphaView;
	/**
	 * Screen density read in onCreate and used to turn dp into pixels; for example, 20 dp at
	 * density 3.0 gives the 60 px tap effect.
	 */
	private static float scale;

	/**
	 * Application context, used for services, the Sound object and raw resource URIs rather than
	 * the activity itself.
	 */
	private Context context = null;
	private Handler handler = null;

	/**
	 * The web dialog that is currently open. setDialog replaces it, and both close paths dismiss
	 * it and set it to null so a second close does nothing.
	 */
	private Dialog dialog = null;
	/**
	 * The settings dialog. setChecked and isChecked search for checkboxes in it, so showConfig
	 * assigns it before calling them.
	 */
	private Dialog configDialog = null;
	private Dialog infoDialog = null;

	/**
	 * Monster image downloaded by loadMypageJsonBack for the monster layouts and shown by
	 * setMonster or the large monster image layout.
	 */
	private Bitmap monsterBitmap = null;
	/**
	 * Image for the status-like screen being built: the player, friend or gun picture, depending
	 * on which branch of loadMypageJsonBack ran last.
	 */
	private Bitmap playerBitmap = null;
	/**
	 * Six plate images shared by the own and friend status screens. The plate tasks free them in
	 * onPreExecute, download them in doInBackground and show them in onPostExecute.
	 */
	private Bitmap plateBitmap1 = null;
	private Bitmap plateBitmap2 = null;
	private Bitmap plateBitmap3 = null;
	private Bitmap plateBitmap4 = null;
	private Bitmap plateBitmap5 = null;
	private Bitmap plateBitmap6 = null;

	/**
	 * Both hint arrows are created by setOverlayView2 the first time a status screen needs them
	 * and stay null until then, which is why every user checks for null.
	 */
	private ImageView imageViewZukanTapArrow = null;
	private ImageView imageViewRirekiTapArrow = null;
	/**
	 * Holds the frame animation chosen by setLoadingImage inside loadingView.
	 */
	private ImageView loadingImage = null;
	private ImageView navImage = null;
	/**
	 * Arrow inside scrollNavView that alphaHandler fades in and out; tapping it scrolls down.
	 */
	private ImageView imageViewScrollNav = null;

	/**
	 * Popup label shown by onTouch and onLongClick next to the header labels; its position comes
	 * from tapPopParams.
	 */
	private TextView textViewTapPop = null;

	/**
	 * Full-screen overlay that carries the loading animation. Its padding places the image, and
	 * making it clickable lets it swallow taps while loading.
	 */
	private LinearLayout loadingView = null;
	/**
	 * Overlay holding the navigation character button; it is hidden whenever the ticker is off.
	 */
	private LinearLayout navView = null;
	/**
	 * Overlay for the scroll hint. Its visibility is the state that other methods test before
	 * calling stopAlpha.
	 */
	private LinearLayout scrollNavView = null;

	/**
	 * Tap ring added over the whole window in initialize and moved to each touch point by
	 * showTapEffect.
	 */
	private LinearLayout linearLayoutTapEffect = null;
	private LinearLayout linearLayoutTapPop = null;
	/**
	 * Radar chart popup. onClickRadarChart builds it on first use, and leaving the mypage
	 * container drops it, so the next request rebuilds it with the current radarChartUrl.
	 */
	private LinearLayout linearLayoutMypageWebview = null;
	/**
	 * One params object reused for every tap; only its margins change per touch.
	 */
	private FrameLayout.LayoutParams tapEffectParams = null;
	private android.widget.LinearLayout.LayoutParams tapPopParams = null;

	// マーキー表示
	private MarqueeView marqueeView = null;

	// ビューフリッパー
	private ViewFlipper viewFlipper = null;
	/**
	 * Guards that add each hint overlay to the window once per activity instance.
	 */
	private boolean setOverlayView1 = false;
	private boolean setOverlayView2 = false;
	/**
	 * Looping flag passed to MediaPlayer whenever the background video is loaded.
	 */
	private boolean setLooping = true;

	// フラグ関係
	private boolean bgmCheck = false;
	/**
	 * Settings loaded from the "config" preferences in onCreate and written back by saveConfig.
	 */
	private boolean seCheck = false;
	private boolean voiceCheck = false;
	private boolean videoCheck = false;
	private boolean tickerCheck = false;
	/**
	 * Notification setting: on starts the notification service and schedule, off cancels them.
	 */
	private boolean configNs;
	private boolean configTapEffect;
	private boolean classicCheck = false;
	/**
	 * When true, the small loading overlay also becomes clickable and so blocks taps while pages
	 * load.
	 */
	private boolean tapLockCheck = false;
	/**
	 * Chooses a looping video for the mypage background instead of a plain image.
	 */
	private boolean mypageBgCheck;
	/**
	 * Set during a back navigation, so that the next page or tab change clears it instead of
	 * sending the page it leaves as a new back target.
	 */
	private boolean backView = false;
	/**
	 * Cleared by onLongClick, so the release after a long press only shows the popup and does not
	 * navigate.
	 */
	private boolean tapShowWeb = true;
	/**
	 * Set on touch-down of the four header labels. onLongClick shows its popup only while this is
	 * set, and ACTION_UP clears it.
	 */
	private boolean longTap = false;
	/**
	 * Makes changeViewSize run only on the first window focus.
	 */
	private boolean boot = false;
	/**
	 * One-time hint flags, each true once the user has tapped that item. saveConfig2 persists
	 * them, and a false flag shows the matching hint text or blinking arrow.
	 */
	private boolean avatarTaped = false;
	private boolean headerTaped;
	private boolean statusTaped = false;
	private boolean playlistTaped = false;
	private boolean rirekiTaped = false;
	private boolean zukanTaped = false;
	private boolean questTaped = false;
	private boolean quest1Taped = false;
	private boolean quest2Taped = false;
	private boolean quest3Taped = false;
	/**
	 * True during the first-boot registration flow. It hides the nav character and delays Tapjoy
	 * setup until onNewIntent receives an intent with no action.
	 */
	private boolean register = false;
	/**
	 * Whether the ticker bar is currently shown; onPageFinished only updates the ticker and voice
	 * while it is true.
	 */
	private boolean tickerVisible = true;
	/**
	 * Whether the footer menu is shown; the title bar is only animated back in while it is true.
	 */
	private boolean menuVisible = true;
	private boolean headerVisible = true;
	/**
	 * Records that the blocking loader is up, so onPageFinished hides it only in that case.
	 */
	private boolean loading2Visible = false;
	/**
	 * onUrlLoading clears this and sets it again only for pages the main WebView loads itself;
	 * showTitleView skips the title animation while it is false.
	 */
	private boolean titleVisible = true;
	private boolean waveCheck = false;
	/**
	 * Keeps more than one network alert from opening at once; each alert's button clears it.
	 */
	private boolean waveAlertVisible = false;

	// 変数関係
	private int displayWidth = 0;
	/**
	 * Size of the root frame, read once in changeViewSize. Before the first window focus both are
	 * 0, so layout math that runs earlier gets zero sizes.
	 */
	private int displayHeight = 0;

	/**
	 * Loader image size in pixels, cached in the "frame" preferences by setLoadingView.
	 */
	private int loadingWidth = 0;
	private int loadingHeight = 0;

	/**
	 * Height of the main relative layout, used to size the page-view scroll area.
	 */
	private int mainHeight = 0;

	// ブート
	private int bootFlag = 0;
	/**
	 * Native activity that bootActivityPost opens once a boot URL has been fetched: 0 none, 1
	 * battle, 2 training, 3 talk.
	 */
	private int bootActivity = 0;
	/**
	 * Notification id chosen by the last cancelNotification; a URL that matches no rule keeps the
	 * previous value.
	 */
	private int nsType = 0;
	private int configLang = 0;
	private int tapEffectSize = 0;
	/**
	 * Top of the main layout, added to touch y values so the tap ring lines up with views placed
	 * inside it.
	 */
	private int tapEffectTop = 0;
	/**
	 * 0 while an image background is shown, 2 while the video is shown. Together with bgImage and
	 * video2 it lets setMainBgImage and setMainBgVideo skip a switch to what is already on screen.
	 */
	private int backgroundType = 0;
	/**
	 * Last signal level from 0 to 5, kept so that a drop to a weak signal can be detected.
	 */
	private int waveLevel = 0;
	/**
	 * Which loader showDialogRetry runs again: 0 mypage data, 1 UI JSON, 2 index JSON, 3 page-view
	 * JSON.
	 */
	private int retry = 0;

	// ゲームデータ
	private int monsterId = 0;
	/**
	 * Gun shown on the gun status screens. Comparing it with uiData.gunId tells the user's own gun
	 * from another one.
	 */
	private int gunId = 0;

	// 重要引数
	private long timeDiff = 0;
	/**
	 * Resource name of the header icon that is blinking now, or "" when none is.
	 */
	private String blinkViewId = "";
	/**
	 * Layout that is currently inflated into the menu scroll view or the mypage container.
	 */
	private String menuLayout = "ui2_mypage";
	/**
	 * Target layout. Callers set it before showMypage, showMenuView or showView, and it is read
	 * again after the 240 ms delay and by the background loader.
	 */
	private String menuLayoutNext = "ui2_mypage";
	/**
	 * Background image now shown; bgImageNext is what setMainBgImage should switch to.
	 */
	private String bgImage = "";
	private String bgImageNext = "";
	/**
	 * App version string from the "device" preferences, shown in the info dialog and handed to the
	 * viewer.
	 */
	private String version = "";

	// ブート
	private String loadUrlBoot = null;
	/**
	 * Index API URL built in initialize from args.
	 */
	private String indexJsonUrl = null;
	/**
	 * API URL built by checkPageView for the page-view layout.
	 */
	private String pageViewJsonUrl = null;
	/**
	 * Boot URL kept for showBattle once the boot request finishes.
	 */
	private String bootActivityUrl = "";
	/**
	 * URL, or /native/ path, of what is on screen. It is sent to the server as the back target
	 * when the user leaves it.
	 */
	private String currentUrl = null;
	/**
	 * Last reply to setBackUrl; the string "null" or an empty string means there is nowhere to go
	 * back to.
	 */
	private String backUrl = null;
	/**
	 * Tab named by a /native/ back path. getNativeLayout sets it, the set* builders read it, and
	 * changeMypageLayout clears it.
	 */
	private String tabView = null;

	// グラフ
	private String radarChartUrlBase = "/api/radar_chart.php";
	/**
	 * Chart URL chosen by the last status, friend or gun screen and opened by onClickRadarChart.
	 */
	private String radarChartUrl = "";

	/**
	 * Title shown over menus; changeMenuLayout and showTitleView update it.
	 */
	private String menuTitle = "";

	/**
	 * Friend id for the friend loaders; "" means the user's own data.
	 */
	private String fcid = "";

	// NS関連
	private Intent nsIntent = null;

	// Tapjoy
	private com.tapjoy.TJPlacement placement = null;

	/**
	 * Query string of device ids, version and package. initialize appends the app id, and the
	 * result becomes part of indexJsonUrl.
	 */
	private String args = "";
	/**
	 * Raw resource name of the background video that MediaPlayer loads.
	 */
	private String video1 = "";
	/**
	 * Video file that is playing now; it is compared with video2Next to skip restarting the same
	 * video.
	 */
	private String video2 = "";
	private String video2Next = "";
	/**
	 * Loader animation taken from loadingImage's background; the show and hide methods start and
	 * stop it.
	 */
	private AnimationDrawable frameAnimation = null;
	/**
	 * Title, menu and web transitions built in setAnimation2, because they need the display width.
	 */
	private AnimationSet showTitleSet = null;
	private AnimationSet hideTitleSet = null;
	private AnimationSet showMenuViewSet = null;
	private AnimationSet hideMenuViewSet = null;
	private AnimationSet showWebViewSet = null;
	private AnimationSet hideWebViewSet = null;
	/**
	 * Tap ring animation built in setAnimation1.
	 */
	private AnimationSet tapEffectSet = null;
	/**
	 * Tap feedback fades: the first brightens a menu icon, the second fades out a white header
	 * flash.
	 */
	private AlphaAnimation tapMenuAlpha = null;
	private AlphaAnimation tapMenuAlpha2 = null;
	/**
	 * Shared link handler for HTML text views; link taps arrive in onUrlClick.
	 */
	private MutableLinkMovementMethod mutableLinkMovementMethod = null;

	// メディアプレイヤー
	private MediaPlayer mediaPlayer = null;

	// サウンド
	private Sound sound = null;
	/**
	 * Reward helper; it receives the app, the customer id and video ids from request type 31.
	 */
	private Reward reward = null;

	// コア
	private Core2 core = null;

	// サーフェイス
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;

	// 基本データ
	private UI2UiData uiData = null;
	/**
	 * Account data: stored values from preferences, then fields filled by parseIndexJson.
	 */
	private UI2UserData userData = null;

	// コンテンツビューワー
	private ContentsViewer viewer = null;

	/**
	 * Data for the monster, gun and friend status layouts, replaced by loadMypageJson before each
	 * load.
	 */
	private MonsterData monsterData = null;
	private GunStatusData gunStatusData = null;
	private FriendStatusData friendStatusData = null;

	// 各項目データ
	private StatusData statusData = null;
	/**
	 * Data for the other native layouts, in the same pattern; showMenuView drops most of them when
	 * leaving the mypage container.
	 */
	private MypageData mypageData = null;
	private ToolboxData toolboxData = null;
	private PageViewData pageViewData = null;

	/**
	 * X position where a swipe on the flipper began.
	 */
	private int gestureX = 0;

	// 電波強度
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// Converts the current network's signal into a value in dbm, picks one of five icons and
		// sets level. A drop from level 2 or more to level 1 or less raises one warning. CDMA and
		// EVDO dBm readings go through (dbm + 113) / 2, so -89 gives 12 (level 4) and -105 gives 4
		// (level 1). Wi-Fi RSSI uses the same formula, so -75 gives 19.
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {

			int networkType = getNetworkType();
			int dbm = 0;
			int level = 0;

			// Offline: shows the zero icon and, when the network setting is on, an error alert.
			// The early return skips the level logic, so waveLevel keeps its old value.
			if (networkType == 0) {
				if (waveAlertVisible) {
					return;
				}
				// 0
				setImageResource("imageViewSignal", "icon_signal_lv0");
				// The icon changes even with alerts turned off; only the dialog depends on the
				// setting.
				if (!waveCheck) return;
				waveAlertVisible = true;
				new AlertDialog.Builder(UI2MainActivity.this)
						.setIcon(getId("ic_launcher", "drawable"))
						.setTitle(getString("appName"))
						.setMessage(getString("network_connect_error"))
						.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								waveAlertVisible = false;
							}
						})
						.show();
				return;
			} else if (networkType == 1) { // 携帯網
				// The GSM reading is used as it is, with no conversion.
				if (signalStrength.isGsm()) {
					dbm = signalStrength.getGsmSignalStrength();
				} else {
					if (signalStrength.getEvdoDbm() < 0) { // cdma/evdo網
						// Uses the smaller of the two EVDO readings.
						if (signalStrength.getEvdoEcio() < signalStrength.getEvdoSnr()) {
							dbm = signalStrength.getEvdoEcio();
						} else {
							dbm = signalStrength.getEvdoSnr();
						}
					} else if (signalStrength.getCdmaDbm() < 0) {
						// Uses the smaller of the CDMA dBm and Ec/Io readings.
						if (signalStrength.getCdmaDbm() < signalStrength.getCdmaEcio()) {
							dbm = signalStrength.getCdmaDbm();
						} else {
							dbm = signalStrength.getCdmaEcio();
						}
					} else {
						dbm = -1; // 未知網
					}
					// Only negative readings are converted, so a value that is already zero or
					// positive is used unchanged.
					if (dbm < 0) {
						dbm = Math.round((dbm + 113f) / 2f);
					}
				}
			} else if (networkType == 2) { // WiFi
				// Type 2 also covers WiMAX, as getNetworkType reports.
				WifiManager wm = (WifiManager) UI2MainActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {
					WifiInfo wi = wm.getConnectionInfo();
					dbm = Math.round((wi.getRssi() + 113f) / 2f);
				}
			}

			// A value of 99 hides the icon and sets level 5, which is above the warning threshold.
			if (dbm == 99) {
				// 圏外
				setVisibility("imageViewSignal", View.GONE);
				level = 5;
			} else if (dbm >= 12) {
				// 4
				level = 4;
				setImageResource("imageViewSignal", "icon_signal_lv4");
			} else if (dbm >= 8) {
				// 3
				setImageResource("imageViewSignal", "icon_signal_lv3");
				level = 3;
			} else if (dbm >= 5) {
				// 2
				setImageResource("imageViewSignal", "icon_signal_lv2");
				level = 2;
			} else if (dbm >= 3) {
				// 1
				setImageResource("imageViewSignal", "icon_signal_lv1");
				level = 1;
			} else {
				// 0
				setImageResource("imageViewSignal", "icon_signal_lv0");
			}

			// Warns only on a transition: the previous level was 2 or more and the new one is 1 or
			// less. While an alert is open the method returns before updating waveLevel, so a
			// later weak reading can warn again once it is closed.
			if (level <= 1 && waveLevel >= 2) {
				if (waveAlertVisible) {
					return;
				}
				waveLevel = level;
				// waveLevel is updated before the setting check, so with alerts off the state
				// still follows the signal.
				if (!waveCheck) return;
				waveAlertVisible = true;
				new AlertDialog.Builder(UI2MainActivity.this)
						.setIcon(getId("ic_launcher", "drawable"))
						.setTitle(getString("appName"))
						.setMessage(getString("network_connect_warning") + dbm)
						.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								waveAlertVisible = false;
							}
						})
						.show();
			} else {
				waveLevel = level;
			}
		}
	};

	// バッテリー残量
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// Shows the percent from EXTRA_LEVEL and picks one of five icons at 90, 65, 40 and 15; for
		// example, 64 is below 65 and gets the lv3 icon. The battery broadcast is sticky, so
		// registering in initialize delivers a first reading at once.
		@Override
		public void onReceive(Context c, Intent i) {
			String actionName = i.getAction();
			// The action check makes any other broadcast delivered to this receiver a no-op.
			if (actionName != null && actionName.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				setText("textViewBattery", level + "%");
				if (level >= 90) {
					// 05
					setImageResource("imageViewBattery", "icon_battery_lv5");
				} else if (level >= 65) {
					// 04
					setImageResource("imageViewBattery", "icon_battery_lv4");
				} else if (level >= 40) {
					// 03
					setImageResource("imageViewBattery", "icon_battery_lv3");
				} else if (level >= 15) {
					// 02
					setImageResource("imageViewBattery", "icon_battery_lv2");
				} else {
					// 01
					setImageResource("imageViewBattery", "icon_battery_lv1");
				}
			}
		}
	};

	/**
	 * Blinks the scroll hint arrow. What 0 fades it in and queues what 1 after 1000 ms; what 1
	 * fades it out and queues what 0 after 500 ms, so one cycle takes 1.5 s. startAlpha clears
	 * both whats and sends 0. stopAlpha clears both, which with a null arrow is the only way the
	 * loop ends.
	 */
	private Handler alphaHandler = new Handler() {
		public void handleMessage(Message msg) {
			// マイページのタップナビ
			if (imageViewScrollNav == null) return;
			Message message = new Message();
			int delay = 500;
			switch (msg.what) {
				case 0:
					message.what = 1;
					delay = 1000;
					imageViewScrollNav.startAnimation(alphaIn);
					break;
				case 1:
					message.what = 0;
					imageViewScrollNav.startAnimation(alphaOut);
					break;
			}
			sendMessageDelayed(message, delay);
		}
	};

	/**
	 * Same 1.5 s fade loop for the quest, zukan and rireki tap arrows. Each fade is applied only
	 * to arrows visible at that moment, so hiding one arrow removes it from the loop without
	 * stopping the others.
	 */
	private Handler alphaHandler2 = new Handler() {
		public void handleMessage(Message msg) {
			Message message = new Message();
			int delay = 500;
			switch (msg.what) {
				case 0:
					message.what = 1;
					delay = 1000;
					if (getVisibility("imageViewMypageQuestTapArrow") == View.VISIBLE) {
						startAnimation("imageViewMypageQuestTapArrow", alphaIn);
					}
					if (getVisibility("imageViewMypageQuest1TapArrow") == View.VISIBLE) {
						startAnimation("imageViewMypageQuest1TapArrow", alphaIn);
					}
					if (getVisibility("imageViewMypageQuest2TapArrow") == View.VISIBLE) {
						startAnimation("imageViewMypageQuest2TapArrow", alphaIn);
					}
					if (getVisibility("imageViewMypageQuest3TapArrow") == View.VISIBLE) {
						startAnimation("imageViewMypageQuest3TapArrow", alphaIn);
					}
					if (imageViewZukanTapArrow != null && imageViewZukanTapArrow.getVisibility() == View.VISIBLE) {
						imageViewZukanTapArrow.startAnimation(alphaIn);
					}
					if (imageViewRirekiTapArrow != null && imageViewRirekiTapArrow.getVisibility() == View.VISIBLE) {
						imageViewRirekiTapArrow.startAnimation(alphaIn);
					}
					break;
				case 1:
					message.what = 0;
					if (getVisibility("imageViewMypageQuestTapArrow") == View.VISIBLE) {
						startAnimation("imageViewMypageQuestTapArrow", alphaOut);
					}
					if (getVisibility("imageViewMypageQuest1TapArrow") == View.VISIBLE) {
						startAnimation("imageViewMypageQuest1TapArrow", alphaOut);
					}
					if (getVisibility("imageViewMypageQuest2TapArrow") == View.VISIBLE) {
						startAnimation("imageViewMypageQuest2TapArrow", alphaOut);
					}
					if (getVisibility("imageViewMypageQuest3TapArrow") == View.VISIBLE) {
						startAnimation("imageViewMypageQuest3TapArrow", alphaOut);
					}
					if (imageViewZukanTapArrow != null && imageViewZukanTapArrow.getVisibility() == View.VISIBLE) {
						imageViewZukanTapArrow.startAnimation(alphaOut);
					}
					if (imageViewRirekiTapArrow != null && imageViewRirekiTapArrow.getVisibility() == View.VISIBLE) {
						imageViewRirekiTapArrow.startAnimation(alphaOut);
					}
					break;
			}
			sendMessageDelayed(message, delay);
		}
	};

	/**
	 * Builds helpers, reads device, config and user preferences, inflates the layout through
	 * initialize, then picks a start-up path from the intent action. Order matters here: args must
	 * exist before initialize appends the app id and builds indexJsonUrl, and initialize sets the
	 * default loadUrlBoot before the intent's loadUrl can override it. A stored non-zero customer
	 * id goes straight to login and UI data; zero fetches the index JSON first, and its reply
	 * fills userData.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.log("UI2Main: onCreate()");

		try {
			// Forces the AsyncTask class to load here on the main thread; if it is missing, that
			// is only logged.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// Marks that the main screen exists; onDestroy clears the mark.
		ExApplication.setMainCreated(true);

		// Paired with Adjust.onPause in onDestroy, so tracking follows this activity's creation
		// and destruction rather than each resume and pause.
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
		reStartReceiver = receiver;
		// One receiver is registered with two filters. The single unregisterReceiver call in
		// onDestroy removes both registrations.
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		// Missing preference values become empty strings, which then go into the query string as
		// they are.
		SharedPreferences preference = getSharedPreferences("device", MODE_PRIVATE);
		String adid = preference.getString("adId", "");
		String androidId = preference.getString("androidId", "");
		version = preference.getString("version", "");
		String emu = preference.getString("emu", "");

		// The advertising id is sent under three keys. The result looks like
		// googleadid=A&sid=A&imei=A&andid=B&version=V&emu=E&ui=2&package=P, and initialize later
		// adds &app=N.
		args = "googleadid=" + adid
				+ "&sid=" + adid
				+ "&imei=" + adid
				+ "&andid=" + androidId
				+ "&version=" + version
				+ "&emu=" + emu
				+ "&ui=2"
				+ "&package=" + getPackageName();

		scale = getResources().getDisplayMetrics().density;

		// While this activity is in front, the volume keys adjust the music stream that BGM and
		// voices play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Intent for the notification service; it is started on a normal boot, in saveConfig and
		// on push=on pages, and stopped when notifications are turned off.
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
		// navCharId defaults to 1, so the nav image, loading voice paths and ticker messages
		// always have a character to use.
		userData.customerId = preference.getInt("customerId", 0);
		userData.navCharId = preference.getInt("navCharId", 1);
		userData.sessionId = preference.getString("sessionId", "");
		userData.charId = preference.getString("charId", "");
		userData.buyUrl = preference.getString("buyUrl", "");
		userData.teikiUrl = preference.getString("teikiUrl", "");
		userData.playEnable = preference.getBoolean("playEnable", false);
		userData.kankinEnable = preference.getBoolean("kankinEnable", false);

		// Must run before changeFont and before Sound is built, because both use views and
		// settings prepared here.
		initialize();
		changeFont();

		// Sound is built with the settings read above; saveConfig later updates its flags
		// directly.
		sound = new Sound(context, voiceCheck, bgmCheck, seCheck, userData.navCharId);

		// 起動タイプを取得
		Intent intent = getIntent();
		String action = intent.getAction();
		String tmpLoadUrl = intent.getStringExtra("loadUrl");
		// A null action counts as a normal boot. It starts the notification service and, after 500
		// ms, message 2 runs loadUrlDelay.
		if ((action == null) || action.equals("normalBoot")) {
			if (tmpLoadUrl != null) loadUrlBoot = getAbsoluteUrl(tmpLoadUrl);
			try {
				if (nsIntent != null) startService(nsIntent);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			core.sendMessageDelayed(2, 500);
		} else if (action.equals("notificationBoot")) {
			// A notification boot opens the notified page and cancels the notification whose id
			// matches that URL.
			if ((tmpLoadUrl != null) && !tmpLoadUrl.isEmpty()) {
				loadUrlBoot = getAbsoluteUrl(tmpLoadUrl);
				cancelNotification(loadUrlBoot);
			}
			core.sendMessageDelayed(2, 500);
		} else if (action.equals("firstBoot")) {
			register = true;
			showLoading3();
		}

		// Returning user: sets up Reward and Tapjoy, then asks for UI data (type 4) and login
		// (type 3), and schedules alarms.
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
			// No stored customer id: the index request (type 1) returns account data, and
			// parseIndexJson continues the start-up from there.
			loadIndexJson();
		}
	}

	/**
	 * Runs from message 2 half a second after start. It starts BGM track 7 and loads loadUrlBoot
	 * into the main WebView.
	 */
	private void loadUrlDelay() {
		if (sound != null) sound.startBgm(7);
		WebView webView = (WebView) getView("webViewMain");
		if (webView != null) webView.loadUrl(loadUrlBoot);
	}

	// フォントの設定
	private void changeFont() {
		// Applies the bundled font to the header labels and the marquee; a failure on any view is
		// logged and stops the rest.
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
		// Inflates the layout and wires up its views. If inflation throws, message 1 runs this
		// whole method again 1000 ms later, so the rest only runs once the layout exists.
		try {
			setContentView(getId("activity_ui2_main", "layout"));
			args += "&app=" + getApp();
		} catch (RuntimeException e) {
			core.sendMessageDelayed(1, 1000);
			return;
		}
		// Copies session and display settings into the viewer, which launches the other native
		// screens.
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
		// Must come before any touch, because showTapEffect and the menu taps use the animations
		// built here.
		setAnimation1();
		setTouchEvent();

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(broadcastReceiver, iFilter);

		marqueeView = (MarqueeView) getView("marqueeView");
		// With the ticker turned off in settings, the bar is hidden from the start.
		if (!tickerCheck) {
			tickerVisible = false;
			setVisibility("linearLayoutTicker", View.GONE);
		}

		WebView webView = (WebView) getView("webViewMain");
		if (webView != null) {
			// The client routes every navigation through onUrlLoading and watches page start and
			// finish events.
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
		// The flipper changes pages every 3 s until a touch stops it.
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
						// A swipe counts only beyond 50 px. For example, touching down at 300 and
						// lifting at 200 moves left by 100 and shows the next page. Returning true
						// keeps the whole gesture inside the flipper.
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
			// Playback starts in surfaceCreated, which runs when the surface view becomes visible.
			surfaceHolder.addCallback(this);
		}

		// The index request carries the device query from args.
		indexJsonUrl = "http://app.example/api/index.php?" + args;
		// Default first page; onCreate replaces it when the intent brings its own loadUrl.
		loadUrlBoot = getAbsoluteUrl("/member/info.php");
	}

	/**
	 * View sizes are only known after layout, so the size-dependent setup waits for the first
	 * focus; boot stops it running again on later focus changes.
	 */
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
		// Reads the root size, builds the overlays and animations that depend on it, then sizes
		// the header parts from the header image height h: back and reload buttons are 2h by h and
		// the logo is 3h by h. displayWidth and displayHeight must be set before the set* calls
		// below, because each of them reads them.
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
			// The header row is laid over the header image: same size, with a top margin of minus
			// its height.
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
			// Without a measured footer, its height is derived from the header at 52:80; a 104 px
			// header gives 160.
			if (footerHeight == 0) {
				footerHeight = (int) ((double) height / 52.0 * 80.0);
			}

			int tickerHeight = 0;
			// The ticker is as tall as the header when it is shown and counts as 0 when it is off.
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

			// The marquee text starts 8 px inside the nav character's width.
			marqueeView.marginLeft = navSize - 8;

			if (Util.isTablet(context)) marqueeView.setTextSize(22);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	// インテントを受け取った時の処理
	@Override
	public void onNewIntent(Intent intent) {
		// Handles intents sent to the running activity. Some actions finish here; the rest fall
		// through to the extras: a loadUrl opens that page, a non-zero result builds a battle
		// result page, and a wallet data URI opens billing. Every path that reaches the end
		// refreshes the UI JSON.
		Util.log("UI2Main: onNewIntent()");
		hideLoading2();
		String action = intent.getAction();
		if (action != null) {
			// Reloads the account data, then keeps going so that a loadUrl extra can still open
			// its page.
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
				// Switches the subscription link to the native purchase path before tracking event
				// 12.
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
			// Results 1 and 3 open the win page with jingle 13 and the reward values; any other
			// result opens the lose page with jingle 14. Both carry the boss, enemy and escape
			// values.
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
		// Each time the activity leaves the foreground, stops the clock, BGM, voice and signal
		// listening, and clears the WebView cache and history.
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


    /**
     * Restarts BGM if a track was playing, restarts the clock and resyncs server time. Signal
     * listening and the loader cleanup are skipped while the current page is btm.php or
     * gacha_mail.php.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Util.log("UI2Main: onResume()");
        if (sound != null && sound.bgmNow != 0) {
            sound.restartBgmAsync();
        }

        if (timerHandler == null) {
            timerHandler = new TimerHandler(this);
        }

        if (handler == null) {
            handler = new Handler();
        }

        if (core == null) {
            core = new Core2(this);
        }
        // Reply type 2 goes to recvServerTime, which sets the offset the clock uses.
        core.sendRequest(2, "http://game-server.example/get_time.php");
        if (timerHandler != null) {
            timerHandler.sendEmptyMessage(0);
        }

        if (currentUrl == null || (!currentUrl.contains("btm.php") && !currentUrl.contains("gacha_mail.php"))) {
            setListen(true);
            hideLoading2();
        }
    }

    /**
     * The Tapjoy session follows the activity being visible: it starts here and ends in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Util.log("UI2Main: onStart()");
        Tapjoy.startSession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.log("UI2Main: onStop()");
        Tapjoy.endSession();
        if (sound != null) {
            sound.stopBgm();
            sound.stopVoice();
        }
    }

    /**
     * Releases what onCreate and initialize set up and sets fields to null so late callbacks find
     * nothing. The sound stop runnable is taken from sound before it is cleared and posted 3.5 s
     * ahead, so it still runs after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.log("UI2Main: onDestroy()");
        ExApplication.setMainCreated(false);

        Adjust.onPause();

        Handler handler = new Handler();
        handler.postDelayed(sound.delayStop, 3500);

        if (timerHandler != null) {
            timerHandler.removeMessages(0);
            timerHandler = null;
        }
        if (core != null) {
            core.remove();
            core = null;
        }
        if (sound != null) {
            sound.stopBgm();
            sound.stopVoice();
            sound = null;
        }
        if (reward != null) {
            reward.remove();
            reward = null;
        }
        // The battery receiver was registered in initialize, so it must be unregistered here.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        if (reStartReceiver != null) {
            unregisterReceiver(reStartReceiver);
            reStartReceiver = null;
        }
        // Stops the two hint loops; their handlers are fields and would otherwise keep posting to
        // themselves.
        stopAlpha();
        stopAlpha2();

        setListen(false);
        clearWebView();
        removeImage("imageViewMainBackground");
        if (loadingImage != null) {
            loadingImage.setBackgroundDrawable(null);
            loadingImage = null;
        }
        if (navImage != null) {
            navImage.setImageDrawable(null);
            navImage = null;
        }
        marqueeView = null;
        this.loadingView = null;
        this.navView = null;
        this.linearLayoutTapEffect = null;
        this.linearLayoutTapPop = null;
        this.textViewTapPop = null;
        uiData = null;
        userData = null;
        mypageData = null;
        statusData = null;
        monsterData = null;
        toolboxData = null;
        friendStatusData = null;
        pageViewData = null;
        gunStatusData = null;
        handler = null;
        resetMediaPlayer();
        surfaceView = null;
        surfaceHolder = null;
        // With the listener set to null, any later setListen call returns at once.
        phoneStateListener = null;
        broadcastReceiver = null;
        System.runFinalization();
        System.gc();

    }

    /**
     * Switches the nav character: Sound gets the new id for voices and the mini image is reloaded
     * by resource name, for example nav_char_mini3.
     */
    private void changeNavChar() {
        if (null != userData) {
            if (sound != null) {
                sound.navChar = userData.navCharId;
            }
            if (navImage != null) {
                navImage.setImageResource(getId("nav_char_mini" + userData.navCharId, "drawable"));
            }
        }
    }

    /**
     * Turns signal-strength callbacks on while the activity is resumed and off otherwise; once
     * onDestroy has cleared the listener it does nothing.
     */
    private void setListen(Boolean flag) {
        if (phoneStateListener == null) {
            return;
        }
        // 256: signal strength events, 0: stop listening
        int events = flag ? 256 : 0;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, events);
        }
    }

    /**
     * Loads an empty black page, so a hidden WebView shows nothing old when it is shown again.
     */
    private void setWebViewBlank() {
        WebView webView = (WebView) getView("webViewMain");
        if (webView != null) {
            String str = "<html><head><title></title></head><body style='background-color:black;'></body></html>";
            webView.loadDataWithBaseURL("file:///android_asset/", str, "text/html", "utf-8", null);
        }
    }

    /**
     * Reports a navigation to the server: back=no with the page being left when moving forward,
     * back=yes with an empty URL after going back. The reply, request type 5, replaces backUrl, so
     * the back target comes from the server and not from a local history.
     */
    private void setBackUrl(boolean bBack, String sUrl) {
        String strBack = bBack ? "yes" : "no";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("back", strBack);
        map.put("refurl", sUrl);
        String url = getAbsoluteUrl("/api/ref.php");
        core.sendRequest(5, url, map);
    }

    /**
     * Layout name to native path, for example "ui2_status_toolbox" to "/native/status_toolbox";
     * every "ui2_" in the name is replaced.
     */
    private String getNativeUrl(String sLayout) {
        return sLayout.replace("ui2_", "/native/");
    }

    /**
     * The reverse of getNativeUrl, with tab suffixes. For example, "/native/gun_status/ranking"
     * gives "ui2_gun_status" with tabView "ranking". Any path not listed falls back to the mypage
     * with no tab.
     */
    private String getNativeLayout(String sUrl) {
        // Cleared first so a path without a tab leaves it null and the builders open their default
        // tab.
        tabView = null;
        if (sUrl.equals("/native/status/equip")) {
            tabView = "equip";
            return "ui2_status";
        }

        if (sUrl.equals("/native/status/pr")) {
            tabView = "pr";
            return "ui2_status";
        }

        if (sUrl.equals("/native/status_toolbox/basic")) {
            tabView = "basic";
            return "ui2_status_toolbox";
        }

        if (sUrl.equals("/native/status_toolbox/collect")) {
            tabView = "collect";
            return "ui2_status_toolbox";
        }

        if (sUrl.equals("/native/status_toolbox/action")) {
            tabView = "action";
            return "ui2_status_toolbox";
        }

        if (sUrl.equals("/native/status_toolbox/present")) {
            tabView = "present";
            return "ui2_status_toolbox";
        }

        if (sUrl.equals("/native/friend_status/equip")) {
            tabView = "equip";
            return "ui2_friend_status";
        }

        if (sUrl.equals("/native/friend_status/pr")) {
            tabView = "pr";
            return "ui2_friend_status";
        }

        if (sUrl.equals("/native/friend_status_toolbox/basic")) {
            tabView = "basic";
            return "ui2_friend_status_toolbox";
        }

        if (sUrl.equals("/native/friend_status_toolbox/collect")) {
            tabView = "collect";
            return "ui2_friend_status_toolbox";
        }

        if (sUrl.equals("/native/friend_status_toolbox/action")) {
            tabView = "action";
            return "ui2_friend_status_toolbox";
        }

        if (sUrl.equals("/native/friend_status_toolbox/present")) {
            tabView = "present";
            return "ui2_friend_status_toolbox";
        }

        if (sUrl.equals("/native/monster_status/equip")) {
            tabView = "equip";
            return "ui2_monster_status";
        }

        if (sUrl.equals("/native/gun_status/join")) {
            tabView = "join";
            return "ui2_gun_status";
        }

        if (sUrl.equals("/native/gun_status/event")) {
            tabView = "event";
            return "ui2_gun_status";
        }

        if (sUrl.equals("/native/gun_status/capture")) {
            tabView = "capture";
            return "ui2_gun_status";
        }

        if (sUrl.equals("/native/gun_status/ranking")) {
            tabView = "ranking";
            return "ui2_gun_status";
        }

        if (sUrl.equals("/native/mypage")) {
            return "ui2_mypage";
        }

        if (sUrl.equals("/native/status")) {
            return "ui2_status";
        }

        if (sUrl.equals("/native/status_toolbox")) {
            return "ui2_status_toolbox";
        }

        if (sUrl.equals("/native/status_zukan")) {
            return "ui2_status_zukan";
        }

        if (sUrl.equals("/native/status_rireki")) {
            return "ui2_status_rireki";
        }

        if (sUrl.equals("/native/status_comm")) {
            return "ui2_status_comm";
        }

        if (sUrl.equals("/native/status_image")) {
            return "ui2_status_image";
        }

        if (sUrl.equals("/native/friend_status")) {
            return "ui2_friend_status";
        }

        if (sUrl.equals("/native/friend_status_toolbox")) {
            return "ui2_friend_status_toolbox";
        }

        if (sUrl.equals("/native/friend_status_zukan")) {
            return "ui2_friend_status_zukan";
        }

        if (sUrl.equals("/native/friend_status_rireki")) {
            return "ui2_friend_status_rireki";
        }

        if (sUrl.equals("/native/friend_status_comm")) {
            return "ui2_friend_status_comm";
        }

        if (sUrl.equals("/native/friend_status_image")) {
            return "ui2_friend_status_image";
        }

        if (sUrl.equals("/native/monster_status")) {
            return "ui2_monster_status";
        }

        if (sUrl.equals("/native/monster_image")) {
            return "ui2_monster_image";
        }

        if (sUrl.equals("/native/gun_status")) {
            return "ui2_gun_status";
        }

        if (sUrl.equals("/native/gun_status_bbs")) {
            return "ui2_gun_status_bbs";
        }

        if (sUrl.equals("/native/gun_status_etc")) {
            return "ui2_gun_status_etc";
        }

        if (sUrl.equals("/native/gun_status_image")) {
            return "ui2_gun_status_image";
        }

        if (sUrl.equals("/native/menu_gold_get")) {
            return "ui2_menu_gold_get";
        }

        if (sUrl.equals("/native/menu_gacha")) {
            return "ui2_menu_gacha";
        }

        if (sUrl.equals("/native/menu_shop")) {
            return "ui2_menu_shop";
        }

        if (sUrl.equals("/native/menu_comm")) {
            return "ui2_menu_comm";
        }

        if (sUrl.equals("/native/menu_etc")) {
            return "ui2_menu_etc";
        }

        if (sUrl.equals("/native/menu_play")) {
            return "ui2_menu_play";
        }

        if (sUrl.equals("/native/menu_quest")) {
            return "ui2_menu_quest";
        }

        if (sUrl.equals("/native/menu_battle")) {
            return "ui2_menu_battle";
        }

        if (sUrl.equals("/native/menu_ranking")) {
            return "ui2_menu_ranking";
        }

        if (sUrl.equals("/native/menu_menu")) {
            return "ui2_menu_menu";
        }

        if (sUrl.equals("/native/menu_status")) {
            return "ui2_menu_status";
        }

        return "ui2_mypage";
    }

    // 0: offline, 1: mobile, 2: wifi or wimax
    private int getNetworkType() {
        // A connected network of any type other than mobile, Wi-Fi or WiMAX also returns 0, as
        // does no active network.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            if (info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return 1;
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX) {
                    return 2;
                }
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Shows the device clock corrected by timeDiff, so the label follows server time in the
     * device's own time zone.
     */
    private void updateTimeLabel() {
        long now = System.currentTimeMillis();
        now = now - timeDiff;
        // The colons are quoted literals, giving text such as 09:05:30.
        SimpleDateFormat sdf = new SimpleDateFormat("HH':'mm':'ss");
        setText("textViewTime", sdf.format(new Date(now)));
    }

    // Server time arrives in seconds; keep the offset to local time in milliseconds
    private void recvServerTime(String result) {
        // Stores the offset in milliseconds. For example, local 1,000,100 s and server 1,000,000 s
        // give 100 s, stored as 100000 ms, which updateTimeLabel subtracts. A reply that cannot be
        // parsed keeps the old offset.
        if (result != null && !result.isEmpty()) {
            try {
                long t = Long.parseLong(result);
                timeDiff = (System.currentTimeMillis() / 1000) - t;
                timeDiff = timeDiff * 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a page URL to notification ids 1 to 11 and cancels that one, or cancels all eleven for
     * "all". The first matching rule wins, so the order of the checks decides the id.
     */
    private void cancelNotification(String url) {
        if (url == null) return;
        if (url.contains("info.php")) {
            nsType = 1;
        } else if (url.contains("btm.php")) {
            nsType = 2;
        } else if (url.contains("gacha_mail.php")) {
            nsType = 3;
        } else if (url.contains("battle_new2.php")) {
            nsType = 4;
        } else if (url.contains("boss_monster.php")) {
            nsType = 5;
        } else if (url.contains("battle_new3.php") || url.contains("battle_new4.php")) {
            nsType = 6;
        } else if (url.contains("status.php?mode=detail")) {
            nsType = 7;
        } else if (url.contains("mail_box2.php")) {
            nsType = 8;
        } else if (url.contains("gild2.php?mode=2")) {
            nsType = 9;
        } else if (url.contains("pbox.php")) {
            nsType = 10;
        } else if (url.contains("ouen.php")) {
            nsType = 11;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // "all" matches none of the rules above, so nsType keeps its previous value on this
            // path.
            if (url.equals("all")) {
                for (int i = 1; i < 12; i++) {
                    notificationManager.cancel(i);
                }
            } else {
                notificationManager.cancel(nsType);
            }
        }
    }

    /**
     * Builds the size-independent animations: menu tap fades, the hint fades, an endless header
     * blink and the tap ring.
     */
    private void setAnimation1() {
        tapMenuAlpha = new AlphaAnimation(0.3f, 1.0f);
        tapMenuAlpha.setDuration(150);
        tapMenuAlpha2 = new AlphaAnimation(0.7f, 0.0f);
        tapMenuAlpha2.setDuration(150);
        tapMenuAlpha2.setFillAfter(true);
        alphaIn = new AlphaAnimation(0.0f, 1.0f);
        alphaIn.setDuration(500);
        alphaOut = new AlphaAnimation(1.0f, 0.0f);
        alphaOut.setDuration(500);
        // Dims to 0.2 and back in 1.2 s, repeating until cancelled in setMainView.
        alphaBlink = new AlphaAnimation(1.0f, 0.2f);
        alphaBlink.setRepeatCount(Animation.INFINITE);
        alphaBlink.setRepeatMode(Animation.REVERSE);
        alphaBlink.setDuration(600);

        DecelerateInterpolator pattern = new DecelerateInterpolator(1);

        // The tap ring grows to seven times its size from its centre while fading out over 300 ms.
        // fillAfter keeps it invisible at the end, so no hide call is needed.
        ScaleAnimation scale = new ScaleAnimation(1.0f, 7.0f, 1.0f, 7.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alpha = new AlphaAnimation(1f, 0f);

        tapEffectSet = new AnimationSet(true);
        tapEffectSet.addAnimation(alpha);
        tapEffectSet.addAnimation(scale);
        tapEffectSet.setInterpolator(pattern);
        tapEffectSet.setFillAfter(true);
        tapEffectSet.setDuration(300);
    }

    /**
     * Built after the display width is known, because the title and menu slides move a full screen
     * width. Every set lasts 240 ms, which matches the 240 ms delay before the finish messages 301
     * to 305.
     */
    private void setAnimation2() {
        final int sWidth = displayWidth;
        AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
        AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);

        TranslateAnimation hideTitle = new TranslateAnimation(0, -sWidth, 0, 0);
        hideTitleSet = new AnimationSet(true);
        hideTitleSet.addAnimation(alphaOut);
        hideTitleSet.addAnimation(hideTitle);
        hideTitleSet.setDuration(240);

        TranslateAnimation showTitle = new TranslateAnimation(-sWidth, 0, 0, 0);
        showTitleSet = new AnimationSet(true);
        showTitleSet.addAnimation(alphaIn);
        showTitleSet.addAnimation(showTitle);
        showTitleSet.setDuration(240);

        TranslateAnimation hideMenuView = new TranslateAnimation(0, sWidth, 0, 0);

        hideMenuViewSet = new AnimationSet(true);
        hideMenuViewSet.addAnimation(alphaOut);
        hideMenuViewSet.addAnimation(hideMenuView);
        hideMenuViewSet.setDuration(240);

        TranslateAnimation showMenuView = new TranslateAnimation(sWidth, 0, 0, 0);
        showMenuViewSet = new AnimationSet(true);
        showMenuViewSet.addAnimation(alphaIn);
        showMenuViewSet.addAnimation(showMenuView);
        showMenuViewSet.setDuration(240);

        ScaleAnimation flipAnima = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        hideWebViewSet = new AnimationSet(true);
        hideWebViewSet.addAnimation(alphaOut);
        hideWebViewSet.addAnimation(flipAnima);
        hideWebViewSet.setDuration(240);

        ScaleAnimation flipAnima2 = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        showWebViewSet = new AnimationSet(true);
        showWebViewSet.addAnimation(alphaIn);
        showWebViewSet.addAnimation(flipAnima2);
        showWebViewSet.setDuration(240);
    }

    /**
     * Lv only reacts to touch, for its detail popup; the other four labels also get long-click
     * popups.
     */
    private void setTouchEvent() {
        this.setOnTouchListener("textViewName");
        this.setOnTouchListener("textViewGunName");
        this.setOnTouchListener("textViewLv");
        this.setOnTouchListener("textViewGold");
        this.setOnTouchListener("textViewKizuna");

        this.setOnLongClickListener("textViewName");
        this.setOnLongClickListener("textViewGunName");
        this.setOnLongClickListener("textViewGold");
        this.setOnLongClickListener("textViewKizuna");
    }

    /**
     * Looks up a view by resource name and, if it exists, makes this activity its long-click
     * listener.
     */
    private void setOnLongClickListener(String currentUrl) {
        View view = getView(currentUrl);
        if (view != null) {
            view.setOnLongClickListener(this);
        }
    }

    /**
     * Same lookup, registering this activity's onTouch.
     */
    private void setOnTouchListener(String currentUrl) {
        View view = getView(currentUrl);
        if (view != null) {
            view.setOnTouchListener(this);
        }
    }

    /**
     * Builds the nav character overlay, which is hidden when the ticker is off or during
     * registration. Tapping it shows the blocking loader and opens character selection;
     * changeViewSize adds and sizes the image later.
     */
    private void setNavView() {
        navView = new LinearLayout(this);
        if (!tickerCheck || register == true) {
            navView.setVisibility(View.GONE);
        }
        navImage = new ImageView(UI2MainActivity.this);
        navImage.setAdjustViewBounds(true);
        navImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        navImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLoading2();
                showNavSelect();
            }
        });

        navImage.setImageResource(getId("nav_char_mini" + userData.navCharId, "drawable"));
        FrameLayout rootView = (FrameLayout) getView("root");
        if (rootView != null) {
            rootView.addView(navView);
        }
    }

	/**
	 * スクロールナビゲーションを用意（初期状態は非表示）
	 */
	private void setScrollNavView()
	{
		int arrowSize1 = (int)((double)displayWidth / 15d);
		int arrowSize2 = (int)((double)displayWidth / 15d);
		// arrowTop is used as the top padding and arrowLeft as the left padding below, so the arrow sits
		// about 4.58 arrow heights above the bottom and 1.6 arrow widths in from the right. For a
		// 1080x1920 display the arrow is 72, the top is 1590 and the left is 964.
		double arrowTop = (double)displayHeight - arrowSize1 * 4.58d;
		double arrowLeft = (double)displayWidth - arrowSize2 * 1.6d;

		// オーバーレイ表示するレイアウトの作成と配置
		scrollNavView = new LinearLayout(this);
		// Starts hidden; startAlpha shows it and stopAlpha hides it again.
		scrollNavView.setVisibility(View.GONE);
		scrollNavView.setPadding((int)arrowLeft, (int)arrowTop, 0, 0);

		// イメージビューの作成と配置
		imageViewScrollNav = new ImageView(this);
		imageViewScrollNav.setImageResource(getId("ui2_scroll_arrow", "drawable"));
		imageViewScrollNav.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					onClickPageScroll(null);
				}
				return true;
			}
		});
		LinearLayout.LayoutParams logoParam = new LinearLayout.LayoutParams(arrowSize1, arrowSize2);
		scrollNavView.addView(imageViewScrollNav, logoParam);

		// The overlay covers the whole window, and its padding places the arrow.
		addContentView(scrollNavView, new LinearLayout.LayoutParams(displayWidth, displayHeight));
	}

	/**
	 * タップで閉じるオーバーレイを表示
	 */
	private void setOverlayView1()
	{
		// 既にオーバーレイ表示済みの場合、何もしない。
		if (setOverlayView1) {
			return;
		}
		// Set before building, so a second call cannot add a second band.
		setOverlayView1 = true;

		// The band starts below the header image and is as tall as header rows 2 and 3; tapping it
		// hides it and records headerTaped through saveConfig2(3).
		int headH = 0;
		int footH = 0;

		// 取得対象のビューの取得
		ImageView imageViewHeader1 = (ImageView) getView("imageViewHeader");
		if (imageViewHeader1 != null) {
			headH = imageViewHeader1.getHeight();
		}

		LinearLayout linearLayoutHeader2 = (LinearLayout) getView("linearLayoutHeader2");
		LinearLayout linearLayoutHeader3 = (LinearLayout) getView("linearLayoutHeader3");
		if (linearLayoutHeader2 != null && linearLayoutHeader3 != null)
		{
			footH = linearLayoutHeader2.getHeight() + linearLayoutHeader3.getHeight();
		}

		// オーバーレイ表示するレイアウトの作成と配置
		LinearLayout wLayout = new LinearLayout(this);
		wLayout.setPadding(0, headH, 0, 0);

		// メッセージの取得
		String message = getString("textViewHeaderTap");

		// テキストビューの作成と配置
		TextView textView = new TextView(this);
		textView.setBackgroundColor(0x99000000);
		textView.setTextColor(0xffffffff);
		textView.setGravity(Gravity.CENTER);
		textView.setLineSpacing(50, 0);
		textView.setTextSize(12);
		textView.setText(message);
		textView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					v.setVisibility(View.GONE);
					saveConfig2(3);
				}
				return true;
			}
		});

		// テキストビューを配置したレイアウトをアクティビティに配置
		wLayout.addView(textView, new LinearLayout.LayoutParams(displayWidth, footH));
		addContentView(wLayout, new LinearLayout.LayoutParams(displayWidth, displayHeight));
	}

	/**
	 * タップ位置を示す矢印のオーバーレイを表示
	 */
	private void setOverlayView2()
	{
		// 既にオーバーレイ表示済みの場合、何もしない。
		if (setOverlayView2) {
			return;
		}
		// Set first, so the arrows are created once and later calls only change their visibility.
		setOverlayView2 = true;

		int headH = 0;

		// 取得対象のビューの取得
		ImageView imageViewHeader1 = (ImageView) getView("imageViewHeader");
		LinearLayout linearLayoutHeader1 = (LinearLayout) getView("linearLayoutHeader1");
		if (imageViewHeader1 != null && linearLayoutHeader1 != null)
		{
			// The arrows sit below the header image and header row plus 11% of the width, at 47%
			// and 67% across, so 507 and 723 px on a 1080 px screen.
			headH = imageViewHeader1.getHeight() + linearLayoutHeader1.getHeight() + (int)((double)displayWidth * 0.11d);
		}

		int arrowSize1 = (int)((double)displayWidth / 15d);

		RelativeLayout relativeLayout = new RelativeLayout(this);

		imageViewZukanTapArrow = new ImageView(this);
		imageViewRirekiTapArrow = new ImageView(this);

		imageViewZukanTapArrow.setImageResource(getId("ui2_tap_arrow", "drawable"));
		imageViewRirekiTapArrow.setImageResource(getId("ui2_tap_arrow", "drawable"));

		RelativeLayout.LayoutParams zukanLP = new RelativeLayout.LayoutParams(arrowSize1, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rirekiLP = new RelativeLayout.LayoutParams(arrowSize1, RelativeLayout.LayoutParams.WRAP_CONTENT);

		double x1 = displayWidth * 0.47d;
		double x2 = displayWidth * 0.67d;

		zukanLP.setMargins((int)x1, headH, 0, 0);
		rirekiLP.setMargins((int)x2, headH, 0, 0);

		relativeLayout.addView(imageViewZukanTapArrow, zukanLP);
		relativeLayout.addView(imageViewRirekiTapArrow, rirekiLP);

		addContentView(relativeLayout, new RelativeLayout.LayoutParams(displayWidth, displayHeight));
	}

	/**
	 * タップ矢印の配置を設定して表示
	 */
	private void setTapArrow(String viewName, int topMerge)
	{
		// A non-zero topMerge places the arrow centred in a relative parent at that top margin.
		// Zero uses a linear parent with a negative top margin of 1.5 arrows and a bottom margin
		// of 0.5 arrows; on a 1080 px screen the arrow is 72 px, with margins -108 and 36.
		int arrowSize1 = (int)((double)displayWidth / 15d);

		if (topMerge != 0) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(arrowSize1, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.setMargins(0, topMerge, 0, 0);
			setLayoutParams(viewName, layoutParams);
		} else {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(arrowSize1, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, (int)((double)arrowSize1 * -1.5d), 0, (int)((double)arrowSize1 * 0.5d));
			setLayoutParams(viewName, layoutParams);
		}

		setVisibility(viewName, View.VISIBLE);
	}

	/**
	 * ロードアニメーションの用意
	 */
	private void setLoadingView()
	{
		// 設定の読み込み
		SharedPreferences pref = getSharedPreferences("frame", MODE_PRIVATE);
		// The loader size is 11% of the width, with a height of 7/6 of that, and the position is
		// cached. It is recomputed only when the width changes. At 1080x1920 this gives 118x137,
		// top 1577 and left 942.
		loadingWidth = pref.getInt("loadingWidth", 0);
		loadingHeight = pref.getInt("loadingHeight", 0);
		int loadingTop = pref.getInt("loadingTop", 0);
		int loadingLeft = pref.getInt("loadingLeft", 0);
		int loadingWidthNew = (int)((double)displayWidth * 0.11d);

		// 前回サイズと異なれば修正
		if (loadingWidth != loadingWidthNew) {
			loadingWidth = loadingWidthNew;
			loadingHeight = (int)((double)loadingWidth / 6d * 7d);
			loadingTop = (int)((double)displayHeight - ((double)loadingHeight * 2.5d));
			loadingLeft = displayWidth - loadingWidth - 20;

			// 保存
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("loadingWidth", loadingWidth);
			editor.putInt("loadingHeight", loadingHeight);
			editor.putInt("loadingTop", loadingTop);
			editor.putInt("loadingLeft", loadingLeft);
			editor.apply();
		}

		loadingView = new LinearLayout(this);
		loadingView.setVisibility(View.GONE);
		loadingView.setPadding(loadingLeft, loadingTop, 0, 0);
		loadingImage = new ImageView(this);
		loadingView.addView(loadingImage, new LinearLayout.LayoutParams(loadingWidth, loadingHeight));
		addContentView(loadingView, new LinearLayout.LayoutParams(displayWidth, displayHeight));
		// Needs loadingImage to exist, so it runs after the image is created.
		setLoadingImage();
	}

	/**
	 * ロードアニメーションの画像を設定
	 */
	private void setLoadingImage()
	{
		// Picks the loader animation for the player's character: charId "1-2" becomes the resource
		// "loading_1_2".
		if (loadingImage != null && userData != null) {
			String res = "loading_" + userData.charId.replace("-", "_");
			loadingImage.setBackgroundResource(getId(res, "xml"));
			frameAnimation = (AnimationDrawable) loadingImage.getBackground();
		}
	}

	/**
	 * ロード画面をON
	 */
	private void showLoading1()
	{
		// Light loader: visible without blocking unless the tap lock setting is on.
		if (loadingView != null) {
			if (tapLockCheck) {
				loadingView.setClickable(true);
			}

			loadingView.setVisibility(View.VISIBLE);
		}
		if (frameAnimation != null && !frameAnimation.isRunning()) {
			frameAnimation.start();
		}
	}

	/**
	 * ロード画面をOFF
	 */
	private void hideLoading1()
	{
		// Undoes showLoading1; clickable is only reset when tap lock set it.
		if (loadingView != null) {
			if (tapLockCheck) {
				loadingView.setClickable(false);
			}

			loadingView.setVisibility(View.GONE);
		}
		if (frameAnimation != null && frameAnimation.isRunning()) {
			frameAnimation.stop();
		}
	}

	/**
	 * 背景付き・タップ不可のロード画面をON
	 */
	private void showLoading2()
	{
		// Blocking loader: always clickable and darkened; hideLoading2 undoes all three changes.
		loading2Visible = true;

		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			loadingView.setClickable(true);
			loadingView.setBackgroundColor(0xaa000000);
		}
		if (frameAnimation != null && !frameAnimation.isRunning()) {
			frameAnimation.start();
		}
	}

	/**
	 * リンク先を取得
	 */
	private String getOnClickUrl(int resId)
	{
		// Maps a tapped view id to a site path; any unlisted id, including 0, gives the info page.
		// The touroku entry also hides its "new" badge before returning.
		switch (resId)
		{
			case R.id.imageViewMenuItemGacha1: return "/member/gacha.php";
			case R.id.imageViewMenuItemGacha2: return "/member/gacha2.php";
			case R.id.imageViewMenuItemGacha3: return "/member/gacha3.php";
			case R.id.imageViewMenuItemGachaFree: return "/member/free_gacha.php";
			case R.id.imageViewMenuItemGoldTouroku: return "/member/af_pc.php";
			case R.id.imageViewMenuItemGoldBuy: return "/member/pay2.php?app=no";
			case R.id.imageViewMenuItemGoldFriend: return "/member/party.php?page=friend";
			case R.id.imageViewMenuItemGoldEtc: return "/member/page.php?page=get_point";
			case R.id.imageViewBanner1: return "/member/af_pc.php";
			case R.id.imageViewBanner3: return "/member/party.php?page=friend";
			case R.id.imageViewHeaderMenu1: return "/member/real_time_battle1.php";
			case R.id.imageViewHeaderMenu2: return "/member/real_time_battle3.php";
			case R.id.imageViewHeaderMenu3: return "/member/real_time_battle2.php";
			case R.id.imageViewHeaderMenu4: return "/member/real_time_battle4.php";
			case R.id.imageViewHeaderMenu5: return "/member/real_time_battle5.php";
			case R.id.imageViewHeaderMenu7: return "/matching_start.php?game=100";
			case R.id.textViewMenuItemCommList: return "/member/subcat2.php";
			case R.id.textViewMenuItemCommGuild: return "/member/subcat3.php";
			case R.id.textViewMenuItemCommBlack: return "/member/blist.php?sqls=clear";
			case R.id.textViewMenuItemCommLike: return "/member/flist.php?sqls=clear";
			case R.id.textViewMenuItemCommParty: return "/member/friend_list.php";
			case R.id.textViewMenuItemCommDengon: return "/member/status.php?mode=detail&id=&next_page=1";
			case R.id.textViewMenuItemCommSyame:
			case R.id.textViewMenuItemSyame: return "/member/image_mail.php";
			case R.id.textViewMenuItemCommPresent:
			case R.id.textViewMenuItemPresent: return "/member/pbox.php";
			case R.id.textViewMenuItemCommTweet: return "/member/tw00.php";
			case R.id.linearLayoutStatusKiai: return "/member/kiai.php";
			case R.id.imageViewStatusButton1: return "/member/pbox.php";
			case R.id.imageViewStatusButton2: return "/member/ouen.php?read_ui=yes";
			case R.id.imageViewStatusButton3: return "/member/subcat3.php";
			case R.id.imageViewStatusButton4: return "/member/status.php?mode=detail&id=&next_page=1";
			case R.id.imageViewStatusButton5: return "/member/mail_box2.php?sql=clear";
			case R.id.imageViewStatusButton6: return "/member/rank_hist.php";
			case R.id.imageViewStatusPlate1: return "/member/real_time_battle1.php";
			case R.id.imageViewStatusPlate2: return "/member/real_time_battle3.php";
			case R.id.imageViewStatusPlate3: return "/member/real_time_battle2.php";
			case R.id.imageViewStatusPlate4: return "/member/real_time_battle4.php";
			case R.id.imageViewStatusPlate5:
			case R.id.imageViewMypageBannerACB: return "/member/real_time_battle5.php";
			case R.id.linearLayoutMenuTouroku: setVisibility("imageViewMainTourokuNew", View.INVISIBLE); return "/member/af_pc.php";
			case R.id.textViewMenuItemParty: return "/member/set_party.php";
			case R.id.linearLayoutMenuUeki: return "/member/subcat11.php";
			case R.id.linearLayoutMenuAction: return "/member/show_koudou.php";
			case R.id.linearLayoutMenuMonsterSetting: return "/member/subcat10.php";
			case R.id.linearLayoutMenuPlayList:
			case R.id.textViewMenuItemEtcPlayList: return "/member/playlist.php";
			case R.id.textViewMenuItemRankingOld: return "/member/past_rank.php";
			case R.id.textViewMenuItemRankingOld2: return "/member/past_rank2.php";
			case R.id.textViewMenuItemRankingDaily: return "/member/page.php?page=rank2";
			case R.id.textViewMenuItemRankingMonthly: return "/member/page.php?page=rank";
			case R.id.textViewMenuItemRankingDoraris: return "/member/doraris_ranking.php";
			case R.id.textViewMenuItemRankingBeginner: return "/member/srank.php";
			case R.id.textViewMenuItemGoldGet: return "/member/point_hist.php";
			case R.id.textViewMenuItemItemGet: return "/member/item_hist.php";
			case R.id.textViewMenuItemField: return "/member/field.php";
			case R.id.textViewMenuItemLogin: return "/member/lstamp.php";
			case R.id.textViewMenuItemDoraris: return "/member/tetris.php";
			case R.id.textViewMenuItemUranai: return "/member/uranai.php";
			case R.id.textViewMenuItemGunShirei: return "/member/gun_shirei.php";
			case R.id.textViewMenuItemShitei: return "/member/shitei.php";
			case R.id.textViewMenuItemShopKoukanjo: return "/member/subcat1.php";
			case R.id.textViewMenuItemShopBukiya: return "/member/arms.php";
			case R.id.textViewMenuItemShopDouguya: return "/member/tool.php";
			case R.id.textViewMenuItemShopKajiya: return "/member/kajiya.php";
			case R.id.textViewMenuItemShopTeiki: return "/member/pay5.php?app=no";
			case R.id.textViewMenuItemBlack: return "/member/black_list.php";
			case R.id.textViewMenuItemStory: return "/member/bouken.php";
			case R.id.textViewMenuItemArena: return "/member/battle_new.php?pag=top";
			case R.id.textViewMenuItemZukan1: return "/member/zukan.php?smode=foods";
			case R.id.textViewMenuItemZukan2: return "/member/zukan4.php";
			case R.id.textViewMenuItemZukan3: return "/member/zukan2.php?smode=foods";
			case R.id.textViewMenuItemZukan4: return "/member/put_in.php";
			case R.id.textViewMenuItemZukan5: return "/member/put_in2.php";
			case R.id.textViewMenuItemEtcPrologue: return "/member/html5/movie/proro.php?bgm=08&menu=no&seft=09";
			case R.id.textViewMenuItemEtcSettings: return "/member/page.php?page=reg_top";
			case R.id.textViewMenuItemEtcKankin: return "/member/change.php";
			case R.id.textViewMenuItemKikaku: return "/member/kikaku.php";
			case R.id.textViewMenuItemSenreki: return "/member/sonota.php";
			case R.id.textViewMenuItemEtcPcAccess: return "/member/pc.php";
			case R.id.imageViewFriendStatusButton1:
			case R.id.textViewMenuItemGun: return "/member/sendmail3.php";
			case R.id.imageViewFriendStatusButton2:
			case R.id.textViewMenuItemCommOuen:
			case R.id.textViewMenuItemOuen: return "/member/ouen.php?read_ui=yes";
			case R.id.imageViewFriendStatusButton3:
			case R.id.textViewMenuItemGuild: return "/member/gild3.php";
			case R.id.imageViewFriendStatusButton4:
			case R.id.textViewMenuItemDengonWrite: return "/member/write_message2.php?table=message_board_status&mode=add";
			case R.id.imageViewFriendStatusButton5:
			case R.id.textViewMenuItemMail: return "/member/sendmail2.php";
			case R.id.imageViewFriendStatusButton6:
			case R.id.textViewMenuItemJusyou: return "/member/rank_hist.php";
			case R.id.imageViewFriendStatusButton7:
			case R.id.textViewMenuItemLike: return "/member/friendlist.php";
			case R.id.imageViewFriendStatusButton8:
			case R.id.textViewMenuItemPresent2: return "/member/sendp.php";
			case R.id.textViewFooter10: return "/member/battle_new.php?pag=top";
			case R.id.textViewFooter2: return "/member/playlist.php";
			case R.id.textViewFooter3: return "/member/af_pc.php";
			case R.id.textViewFooter11: return "/member/page.php?page=reg_top";
			case R.id.textViewFooter12: return "/member/subcat8.php";
			case R.id.textViewFooter13: return "/member/flist.php?sqls=clear";
			case R.id.textViewFooter6:
			case R.id.textViewMenuItemCommMail: return "/member/mail_box2.php?sql=clear";
			case R.id.imageViewHelp:
			case R.id.textViewMenuItemEtcHelp: return "/member/subcat8.php";
			case R.id.textViewFooter8:
			case R.id.textViewMenuItemCommGun: return "/member/subcat4.php";
			case R.id.textViewFooter9:
			case R.id.textViewMenuItemCommHiroba: return "/member/ms_board22.php";
			case R.id.imageViewMypageBannerPZB: return "/member/real_time_battle3.php";
			case R.id.imageViewMypageBannerRTB: return "/member/real_time_battle1.php";
			case R.id.imageViewMypageBannerTCB: return "/member/real_time_battle2.php";
			case R.id.imageViewMypageBannerCRB: return "/member/real_time_battle4.php";
			case R.id.imageViewMypageBannerPZBBoss: return "/member/real_time_battle_boss1.php";
			case R.id.imageViewMypageBannerRTBBoss: return "/member/real_time_battle_boss2.php";
			case R.id.imageViewMypageBannerTCBBoss: return "/member/real_time_battle_boss3.php";
			case R.id.imageViewMypageBannerCRBBoss: return "/member/real_time_battle_boss4.php";
			case R.id.imageViewMypageBannerACBBoss: return "/member/real_time_battle_boss5.php";
			case R.id.imageViewMypageSenkyouButton: return "/member/battle_log.php?seft=09";
			case R.id.imageViewMypageGoldRirekiButton1: return "/member/page.php?page=rank2&seft=09";
			case R.id.imageViewMypageGoldRirekiButton2: return "/member/page.php?page=rank&seft=09";
			case R.id.imageViewMypageAdviceButton: return "/member/more.php?seft=09";
			case R.id.imageViewMypageMessageButton: return "/member/more2.php?seft=09";
			case R.id.imageViewMypageTweetButton1: return "/member/tw00.php?mode=w";
		}

		return "/member/info.php";
	}

    /**
     * Also resets clickable and the background, so a later showLoading1 is light again.
     */
    private void hideLoading2() {
        loading2Visible = false;
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingView.setClickable(false);
            loadingView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (frameAnimation != null && frameAnimation.isRunning()) {
            frameAnimation.stop();
        }
    }

    /**
     * Inflates the full-screen first-boot loader into the root and starts its animation; the image
     * is a square with side loadingHeight.
     */
    private void showLoading3() {
        FrameLayout root = (FrameLayout) getView("root");
        if (root != null) {
            int layout = getId("loading", "layout");
            getLayoutInflater().inflate(layout, root);
        }
        int loadingWidth = loadingHeight;
        ImageView iv = (ImageView) getView("imageViewLoading");
        if (iv != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(loadingWidth, loadingHeight);
            iv.setLayoutParams(params);
            AnimationDrawable drawable = (AnimationDrawable) iv.getBackground();
            drawable.start();
        }
    }

    /**
     * Removes the first-boot loader layout from its parent, if it is there.
     */
    private void hideLoading3() {
        View down = getView("linearLayoutLoading");
        if (down != null) {
            ViewGroup parent = (ViewGroup) down.getParent();
            if (parent != null) {
                parent.removeView(down);
            }
        }
    }

    /**
     * Common click sound, played at 0.3 volume.
     */
    private void startSe11() {
        if (sound != null) {
            sound.startSe(getId("se11", "raw"), 0.3f);
        }
    }

    /**
     * Plays a raw sound by resource name at full volume.
     */
    private void startSe(String name) {
        if (sound != null) {
            sound.startSe(getId(name, "raw"), 1.0f);
        }
    }

    private void stopVoice() {
        if (sound != null) {
            sound.stopVoice();
        }
    }

    /**
     * Opens settings at 90% by 70% of the screen. Only settings that are on tick their boxes, the
     * tap-effect row is forced visible, and the classic checkbox is shown only for app ids 1 and
     * 12.
     */
    private void showConfig() {
        Dialog dialog = new Dialog(UI2MainActivity.this, getId("config_style", "style"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getId("dialog_config", "layout"));
        dialog.setCanceledOnTouchOutside(true);
        Window win = dialog.getWindow();
        if (win != null) {
            WindowManager.LayoutParams params = win.getAttributes();
            params.height = (int) (displayHeight * 0.7f);
            params.width = (int) (displayWidth * 0.9f);
            win.setAttributes(params);
        }
        dialog.show();
        configDialog = dialog;
        Button button = (Button) dialog.findViewById(getId("buttonConfigSave", "id"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveConfig();
                }
            });
        }
        button = (Button) dialog.findViewById(getId("buttonConfigCancel", "id"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideConfig();
                }
            });
        }
        if (configNs) {
            setChecked("checkBoxConfigNs");
        }
        if (bgmCheck) {
            setChecked("checkBoxConfigBgm");
        }
        if (seCheck) {
            setChecked("checkBoxConfigSe");
        }
        if (videoCheck) {
            setChecked("checkBoxConfigVideo");
        }
        if (voiceCheck) {
            setChecked("checkBoxConfigVoice");
        }
        if (tickerCheck) {
            setChecked("checkBoxConfigTicker");
        }
        if (waveCheck) {
            setChecked("checkBoxConfigWave");
        }
        if (tapLockCheck) {
            setChecked("checkBoxConfigTapLock");
        }
        if (mypageBgCheck) {
            setChecked("checkBoxConfigBgVideo");
        }
        if (configTapEffect) {
            setChecked("checkBoxConfigTapEffect");
        }
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(getId("linearLayoutConfigTapEffect", "id"));
        if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
        }
        int aid = getApp();
        if (aid == 1 || aid == 12) {
            if (classicCheck) {
                setChecked("checkBoxConfigClassic");
            }
        } else {
            CheckBox checkBox = (CheckBox) dialog.findViewById(getId("checkBoxConfigClassic", "id"));
            if (checkBox != null) {
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ticks one checkbox in the settings dialog by resource name; it does nothing without the
     * dialog.
     */
    private void setChecked(String name) {
        if (configDialog == null) {
            return;
        }
        CheckBox checkBox = (CheckBox) configDialog.findViewById(getId(name, "id"));
        if (checkBox != null) {
            checkBox.setChecked(true);
        }
    }

    /**
     * A missing dialog or checkbox reads as checked, so saveConfig reads the classic box only
     * where it is shown.
     */
    private boolean isChecked(String name) {
        if (configDialog == null) {
            return true;
        }
        CheckBox checkBox = (CheckBox) configDialog.findViewById(getId(name, "id"));
        if (checkBox != null) {
            return checkBox.isChecked();
        }
        return true;
    }

    private void hideConfig() {
        if (configDialog != null) {
            configDialog.dismiss();
        }
    }

    /**
     * Reads every box, closes the dialog, stores the settings and applies them: Sound flags,
     * notifications and alarms, BGM and the ticker. The configLang value is written back
     * unchanged.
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
        mypageBgCheck = isChecked("checkBoxConfigBgVideo");
        configTapEffect = isChecked("checkBoxConfigTapEffect");
        int aid = getApp();
        if (aid == 1 || aid == 12) {
            classicCheck = isChecked("checkBoxConfigClassic");
        }
        hideConfig();
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("waveCheck", waveCheck);
        edit.putBoolean("seCheck", seCheck);
        edit.putBoolean("bgmCheck", bgmCheck);
        edit.putBoolean("videoCheck", videoCheck);
        edit.putBoolean("voiceCheck", voiceCheck);
        edit.putBoolean("tickerCheck", tickerCheck);
        edit.putBoolean("classicCheck", classicCheck);
        edit.putBoolean("tapLockCheck", tapLockCheck);
        edit.putBoolean("mypageBgCheck", mypageBgCheck);
        edit.putBoolean("confExists", true);
        edit.putBoolean("deleted", false);
        edit.putBoolean("configNs", configNs);
        edit.putBoolean("configTapEffect", configTapEffect);
        edit.putInt("configLang", configLang);
        edit.apply();

        if (sound != null) {
            sound.voiceCheck = voiceCheck;
            sound.bgmCheck = bgmCheck;
            sound.seCheck = seCheck;
        }

        // Turning notifications off cancels all of them, stops the service and clears the alarm
        // and schedule; turning them on starts them again.
        if (!configNs) {
            cancelNotification("all");
            stopService(nsIntent);
            TransparentActivity.cancelAlarm(this);
            TransparentActivity.cancelSchedule(this);
        } else {
            try {
                if (nsIntent != null) {
                    startService(nsIntent);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            TransparentActivity.setAlarm(this);
            TransparentActivity.setSchedule(this, true);
        }

        if (!bgmCheck) {
            if (sound != null) {
                sound.stopBgm();
            }
        } else {
            if (sound != null) {
                sound.startBgm();
            }
        }

        if (tickerCheck) {
            tickerVisible = true;
            if (navView != null) {
                navView.setVisibility(View.VISIBLE);
            }
            setVisibility("linearLayoutTicker", View.VISIBLE);
        } else {
            tickerVisible = false;
            if (navView != null) {
                navView.setVisibility(View.GONE);
            }
            setVisibility("linearLayoutTicker", View.GONE);
        }

        // Choosing the classic UI offers to switch right away.
        if (aid == 1 || aid == 12) {
            if (classicCheck) {
                showChangeUiDialog();
            }
        }
    }

    /**
     * Records a one-time flag by id: 1 classic, 2 status, 3 header, 4 playlist, 5 quest, 6 to 8
     * quests 1 to 3, 9 avatar, 10 zukan, 11 rireki. An unknown id writes nothing.
     */
    private void saveConfig2(int id) {
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        switch (id) {
            case 1:
                edit.putBoolean("classicCheck", true);
                classicCheck = true;
                break;
            case 2:
                edit.putBoolean("statusTaped", true);
                statusTaped = true;
                break;
            case 3:
                edit.putBoolean("headerTaped", true);
                headerTaped = true;
                break;
            case 4:
                edit.putBoolean("playlistTaped", true);
                playlistTaped = true;
                break;
            case 5:
                edit.putBoolean("questTaped", true);
                questTaped = true;
                break;
            case 6:
                edit.putBoolean("quest1Taped", true);
                quest1Taped = true;
                break;
            case 7:
                edit.putBoolean("quest2Taped", true);
                quest2Taped = true;
                break;
            case 8:
                edit.putBoolean("quest3Taped", true);
                quest3Taped = true;
                break;
            case 9:
                edit.putBoolean("avatarTaped", true);
                avatarTaped = true;
                break;
            case 10:
                edit.putBoolean("zukanTaped", true);
                zukanTaped = true;
                break;
            case 11:
                edit.putBoolean("rirekiTaped", true);
                rirekiTaped = true;
                break;
        }
        edit.apply();
    }

    /**
     * Offers the switch to the first UI; apps 2 and 13 never show it. Yes records classicCheck and
     * opens the other main activity.
     */
    private void showChangeUiDialog() {
        int aid = getApp();
        if (aid == 2 || aid == 13) {
            return;
        }
        (new AlertDialog.Builder(this)).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("appName"))
            .setMessage(getString("change_ui_message"))
            .setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveConfig2(1);
                    startMain1Activity();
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
     * Info dialog at 90% by 40% of the screen, with the version; the terms button closes it and
     * opens the terms page in the main WebView.
     */
    private void showInfo() {
        Dialog dialog = new Dialog(UI2MainActivity.this, getId("config_style", "style"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getId("dialog_info", "layout"));
        dialog.setCanceledOnTouchOutside(true);
        Window win = dialog.getWindow();
        if (win != null) {
            WindowManager.LayoutParams params = win.getAttributes();
            params.height = (int) (displayHeight * 0.4);
            params.width = (int) (displayWidth * 0.9);
            win.setAttributes(params);
        }
        dialog.show();
        infoDialog = dialog;
        Button button = (Button) dialog.findViewById(getId("infoKiyakuButton", "id"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (infoDialog != null) {
                        infoDialog.dismiss();
                    }
                    onClickWeb("/common_page.php?page=riyokiyaku&which=member");
                }
            });
        }
        button = (Button) dialog.findViewById(getId("infoOkButton", "id"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (infoDialog != null) {
                        infoDialog.dismiss();
                    }
                }
            });
        }
        TextView textView = (TextView) dialog.findViewById(getId("textViewInfoVersion", "id"));
        if (textView != null) {
            textView.setText("ver " + version);
        }
    }

    /**
     * Drops the main WebView's cache, history and find matches.
     */
    private void clearWebView() {
        WebView webView = (WebView) getView("webViewMain");
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearMatches();
        }
    }

    /**
     * The back key runs the in-app back path instead of passing the key to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onClickGoBack();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A long press on back opens the options menu.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                openOptionsMenu();
                return false;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Inflates the options menu found by resource name.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Util.log("UI2Main: onCreateOptionsMenu()");
        getMenuInflater().inflate(getId("menu", "menu"), menu);
        return true;
    }

    /**
     * Menu items: settings, info, report page, back, reload and exit. Exit stops sound and, from
     * API 21, also removes the task from recents.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item1:
                showConfig();
                return true;
            case R.id.item2:
                showInfo();
                return true;
            case R.id.item3:
                onClickWeb("/member/houkoku.php");
                return true;
            case R.id.item4:
                onClickGoBack();
                return true;
            case R.id.item5:
                WebView webView = (WebView) getView("webViewMain");
                if (webView.getVisibility() == View.VISIBLE) {
                    webView.reload();
                }
                loadUiJson();
                return true;
            case R.id.item6:
                if (sound != null) {
                    sound.stopBgm();
                    sound.stopVoice();
                }
                if (Build.VERSION.SDK_INT >= 21) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Connects Tapjoy with the customer id as the user id; the outcome is only logged.
     */
    private void setupTJ(int cid) {
        String key = getString("tapjoy_sdk_key");
        Hashtable<String, Object> connectFlags = new Hashtable<>();
        connectFlags.put("TJC_OPTION_USER_ID", cid);
        Tapjoy.connect(getApplicationContext(), key, connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                Util.log("UI2Main: Tapjoy: onConnectSuccess");
            }
            @Override
            public void onConnectFailure() {
                Util.log("UI2Main: Tapjoy: onConnectFailure");
            }
        });
    }

    /**
     * Shows the loader and requests placement "offerwall" for id 1, or "VideoOfferwall" otherwise.
     * The listener reports back through core messages: 5 hides the loader and 6 shows the
     * no-offers dialog.
     */
    private void showTJ(int id) {
        showLoading1();
        String name = "VideoOfferwall";
        if (id == 1) {
            name = "offerwall";
        }
        final String placementName = name;
        Util.log("UI2Main: Tapjoy: requestContent: " + placementName);
        Tapjoy.setActivity(this);
        placement = Tapjoy.getPlacement(placementName, new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                // No content hides the loader and tells the user there are no offers.
                if (placement.isContentAvailable()) {
                    Util.log("UI2Main: Tapjoy: onRequestSuccess: isContentAvailable: true");
                } else {
                    Util.log("UI2Main: Tapjoy: onRequestSuccess: isContentAvailable: false");
                    core.sendMessage(5);
                    core.sendMessage(6);
                }
            }
            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                Util.log("UI2Main: Tapjoy: onRequestFailure");
                core.sendMessage(5);
            }
            @Override
            public void onContentDismiss(TJPlacement placement) {
                Util.log("UI2Main: Tapjoy: onContentDismiss");
            }
            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                Util.log("UI2Main: Tapjoy: onPurchaseRequest");
            }
            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                Util.log("UI2Main: Tapjoy: onRewardRequest");
            }
            // Content ready hides the loader and shows the content if it is still ready.
            @Override
            public void onContentReady(TJPlacement placement) {
                core.sendMessage(5);
                if (placement.isContentReady()) {
                    Util.log("UI2Main: Tapjoy: onRequestSuccess: isContentReady: true");
                    placement.showContent();
                } else {
                    Util.log("UI2Main: Tapjoy: onRequestSuccess: isContentReady: false");
                }
            }
            @Override
            public void onContentShow(TJPlacement placement) {
                Util.log("UI2Main: Tapjoy: onContentShow");
            }
            @Override
            public void onClick(TJPlacement placement) {
                Util.log("UI2Main: Tapjoy: onClick");
            }
        });
        // The request is sent only after the listener is attached.
        placement.requestContent();
    }

    /**
     * Dialog that only closes itself.
     */
    private void showTJError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(UI2MainActivity.this);
        builder.setTitle("SAMPLEAPP登録");
        builder.setMessage("案件がありません");
        builder.setCancelable(false);
        builder.setPositiveButton(getString("ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSe11();
                        dialog.dismiss();
                    }
                }
        );
        builder.show();
    }

    private void actionCompleteTJ() {
        Tapjoy.actionComplete("YOUR_TAPJOY_ACTION_ID");
    }

    /**
     * Asks the server whether event n = no - 100 should be tracked. For example, 111 sends request
     * type 111 for event_aj11; a reply of "1" leads recvRequest to call trackEventAJ(11). 200 maps
     * to event_aj100 and token 100.
     */
    private void checkEventAJ(int no) {
        int n = no - 100;
        Util.log("UI2Main: checkEventAJ: " + n);
        if (core == null || userData == null) {
            return;
        }
        core.sendRequest(no, "http://sampleapp.example/adjust.php?os=android&id=" + userData.customerId + "&apk=apk" + getApp() + "&event=event_aj" + n);
    }

    /**
     * Tracks an Adjust event whose token comes from resource "adjust_event_token" plus no, with
     * the token and customer id as callback parameters; an empty token skips tracking.
     */
    private void trackEventAJ(int no) {
        String token = getString("adjust_event_token" + no);
        if (token.isEmpty() || userData == null) {
            return;
        }
        Util.log("UI2Main: trackEventAJ: " + no + ": " + token);
        AdjustEvent adjEvent = new AdjustEvent(token);
        adjEvent.addCallbackParameter("event_id", token);
        adjEvent.addCallbackParameter("customer_id", String.valueOf(userData.customerId));
        Adjust.trackEvent(adjEvent);
    }

    /**
     * Webクライアント
     *
     */
    private class WebViewClientMin extends WebViewClient {

        /**
         * URL毎にロードを制御
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any link inside the web dialog closes it and opens the page in the main WebView.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            onClickWeb(url);
            return true;
        }
    }

    /**
     * Webダイアログを表示
     *
     * @param url
     * @param type 0:大きい それ以外:小さい
     */
    private void showDialogWeb(String url, int type) {
        // Opens the URL-encoded path from web_dialog in a dialog: 85% of the height for type 0,
        // 55% otherwise. For example, "…web_dialog=%2Fmember%2Fx.php" loads "/member/x.php" with
        // the customer id and session added.
        setDialog(getId("dialog_web", "layout"));

        float dialogParam = 0.85f;
        if (type != 0) {
            dialogParam = 0.55f;
        }

        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams((int) (displayWidth * 0.9), (int) (displayHeight * dialogParam));

        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(getId("linearLayoutDialog", "id"));
        if (linearLayout != null) {
            linearLayout.setLayoutParams(dialogParams);
        }

        Button button = (Button) dialog.findViewById(getId("buttonDialog", "id"));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSe11();
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        // ダイアログ用のURL（URLエンコードされている）を取得
        String webDialogUrl = Util.getClipString(url, "web_dialog=([^&]+)");

        // URLデコード
        URLCodec codec = new URLCodec();
        try {
            // If decoding fails, the encoded text is loaded as it is.
            webDialogUrl = codec.decode(webDialogUrl, "UTF-8");

        } catch (UnsupportedEncodingException | DecoderException e) {
            e.printStackTrace();
        }

        WebView webView = (WebView) dialog.findViewById(getId("webViewDialog", "id"));
        if (webView != null) {
            webView.setWebViewClient(new WebViewClientMin());
            webView.loadUrl(getAbsoluteUrl2(webDialogUrl));
        }

        dialog.show();
    }

    /**
     * Creates the shared dialog in the platform dialog theme, without a title and sized to its
     * content; touches outside do not close it.
     */
    private void setDialog(int dialogLayoutId) {
        dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogLayoutId);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = null;
        if (window != null){
            attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attributes);
        }
    }

    /**
     * GPSパーミッションをチェック
     */
    private void requestLocationPermission() {

        // 位置情報取得権限を取得
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 許可済みであればGPSを開始
            startGps();

        } else {
            // 位置情報の取得を許可するかダイアログを表示
            int requestCode = 1;
            // Request code 1 is the value onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }

    /**
     * 権限チェック
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Starts GPS when access is granted. Empty results, as from a cancelled request, count as
        // denied and show the explanation dialog.
        switch (requestCode) {

            case 1: {

                // Permissionが取れたときに行う
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGps();
                } else {
                    // Permissionが取れなかった時
                    new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("appName"))
                            .setMessage(getString("permission_message_gps")).setPositiveButton(getString("close"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).show();
                }
                return;
            }
        }
    }

    /**
     * Starts location reporting for the current session.
     */
    private void startGps() {
        GPS2 gps = new GPS2(this);
        gps.startGps(userData.sessionId);
    }

    /**
     * 特殊なURLレスポンスの処理を行う
     *
     * @param url URL
     *
     * @return boolean falseならWebViewでそのままロードする
     */
    private boolean onUrlLoading(WebView view, String url) {

        // Cleared first so pages handled natively skip the title animation; only the last branch,
        // where the main WebView loads the page, sets it back.
        titleVisible = false;

        WebView webViewMain = (WebView) getView("webViewMain");

        // Each branch below returns true at the end, meaning it handled the URL, unless it returns
        // false to let the calling WebView load it.
        if (url.startsWith("mailto:")) {         // mailto
            try {
                MailTo mailTo = MailTo.parse(url);
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                intent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
                intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                startActivity(intent);

            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        } else if (url.startsWith("tel:")) {     // 電話
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        } else if (url.contains("tapjoy_wall.php")) { // Tapjoy
            // The two wall URLs pick different Tapjoy placements.
            showTJ(1);

        } else if (url.contains("tapjoy_wall2.php")) { // Tapjoy
            showTJ(2);

        } else if (url.contains("game-host.example/")) {        // 各種処理

            // app=no の場合は外部で開く
            if (!url.contains("app=no")) {
                // Boot pages always load in the main WebView, even when another WebView asked for
                // them.
                if (url.contains("boot.php")) {         // ブート

                    webViewMain.loadUrl(url);

                } else if (url.contains("field3/play.php")) { // フィールド
                    showField();

                } else if (url.contains("dan3/play.php")) {   // ダンジョン
                    showDungeon();

                } else if (url.contains("versus/play.php")) { // 対戦
                    showVersus();

                } else if (url.contains("battle/play.php")) { // バトル
                    showBattle(url);

                } else if (url.contains("train/play.php")) {  // トレーニングバトル
                    showTraining();

                } else if (url.contains("talk/play.php")) {   // トークモード
                    showTalk1();

                } else if (url.contains("talk2/play.php")) {   // トークモード
                    showTalk2();

                } else if (url.contains("tetris.php")) {     // テトリス
                    showTetris();

                } else if (url.contains("pay3.php")) {       // 課金
                    showInAppBilling("pay3.php");

                } else if (url.contains("pay5.php") && url.contains("app=native")) {        // 課金（ネイティブ）
                    showInAppBilling("pay5.php");

                } else if (url.contains("slot.php")) {       // スロット
                    showSlot();

                } else if (url.contains("poker.php")) {       // ポーカー
                    showPoker();

                } else if (url.contains("blackjack.php")) {       // ブラックジャック
                    showBlackjack();

                } else if (url.contains("uranai_native.php")) {       // 占い
                    showUranai();

                } else if (url.contains("friend_status.php")) {       // フレンドステータス
                    // friend_status.php and monster_status.php both contain status.php, so these
                    // branches must stay above the plain status branch. Detail and search pages
                    // load in the main WebView; from another WebView they are reopened there.
                    if (url.contains("mode=detail") || url.contains("mode=search")) {
                        if (view.equals(webViewMain)) {       // メインのWebView
                            return false;

                        } else {           // その他のWebView
                            onClickWeb(url);
                            return true;
                        }

                    } else {
                        // Without an fcid only the click sound plays; with one, the friend status
                        // screen loads through showView(2).
                        fcid = Util.getClipString(url, "fcid=([^&]+)&?");
                        if (!fcid.equals("")) {
                            toggleMemberMenu("");
                            menuLayoutNext = "ui2_friend_status";
                            showView(2);
                        }
                    }

                } else if (url.contains("monster_status.php")) {          // モンスターステータス
                    fcid = Util.getClipString(url, "fcid=([^&]+)&?");

                    // Only an id that directly follows "?" is read; a missing id leaves monsterId
                    // at 0.
                    String id = Util.getClipString(url, "\\?id=([^&]+)&?");
                    monsterId = 0;
                    if (!id.isEmpty()) {
                        monsterId = Integer.parseInt(id);
                    }

                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_monster_status";
                    showMypage();

                } else if (url.contains("gun.php") && url.contains("native=on")) {          // ガンステータス
                    String id = Util.getClipString(url, "gun_id=([^&]+)&?");
                    gunId = 0;
                    if (!id.isEmpty()) {
                        gunId = Integer.parseInt(id);
                    }

                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_gun_status";
                    showMypage();

                } else if (url.contains("status.php")) {          // ステータス
                    if (url.contains("mode=detail") || url.contains("mode=search")) {
                        if (view.equals(webViewMain)) {       // メインのWebView
                            return false;

                        } else {           // その他のWebView
                            onClickWeb(url);
                            return true;
                        }

                    } else {
                        toggleMemberMenu("");
                        menuLayoutNext = "ui2_status";
                        showMypage();
                    }

                } else if (url.contains("tool_box.php")) {          // ツールボックス
                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_status_toolbox";
                    showMypage();

                } else if (url.contains("new_index.php")) {          // マイページ
                    // Reloads UI data while returning to the mypage.
                    loadUiJson();
                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_mypage";
                    showMypage();

                } else if (url.contains("menu_native.php")) {          // メニュー
                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_menu_menu";
                    // The background is chosen before the menu transition starts.
                    bgImageNext = "ui2_main_bg";
                    showMenuView();
                    setMainBgImage();

                } else if (url.contains("ranking_native.php")) {          // ランキング
                    toggleMemberMenu("");
                    menuLayoutNext = "ui2_menu_ranking";
                    bgImageNext = "ui2_main_bg";
                    showMenuView();
                    setMainBgImage();

                } else if (url.contains("prologue_native.php")) {         // プロローグ
                    showPrologue(1);

                } else if (url.contains("page_view.php")) {         // ページビューチェック
                    // Page-view URLs carry the JSON location that checkPageView turns into an API
                    // URL.
                    checkPageView(url);

                } else if (url.contains("/member/index.php")) {         // タイトルへ戻る
                    showDialogBackTitle();

                } else if (url.contains("/member/login.php")) {         // タイムアウト
                    showDialogTimeOut();

                } else if (url.contains("change_ui.php")) {         // UI切り替え
                    showChangeUiDialog();

                } else if (url.contains("change_lang_en") || url.contains("change_lang_ja")) {  // 言語切り替え

                } else if (url.contains("app_config.php")) {         // コンフィグ
                    showConfig();

                } else if (url.contains("delete_cache.php")) {        // キャッシュクリア
                    showDialogClearWebView();

                } else if (url.contains("matching_")) {        // マッチング
                    viewer.showDialogMatchingStart(url);

                } else if (url.contains("gps_start.php")) {       // GPS

                    // From Android M, location needs a runtime grant first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestLocationPermission();

                    } else {
                        startGps();         // 位置情報取得を開始
                    }

                    // From a secondary WebView, the main one is cleared and brought to the front.
                    if (!view.equals(webViewMain)) {       // メイン以外のWebView
                        webViewMain.clearView();
                        showWebView();
                    }

                } else if (url.contains("video_native.php")) {   // ビデオ再生
                    showSceneVideo(url);

                } else if (url.contains("web_dialog=")) {       // Webダイアログ表示
                    showDialogWeb(url, 0);

                } else if (url.contains("deck_start.php")) {       // バトルデッキ

                    showBattleDeck();

                } else if (url.contains("book_start.php")) {       // 図鑑

                    showEnemyBook(url);

                } else if (url.contains("gun_vs_gun_waite_room.php")) {       // 待合室
                    showWaitingroom(url);

                } else if (url.contains("opt_menu=yes")) {       // オプションメニュー

                    openOptionsMenu();

                } else if (url.contains("share=yes")) {       // シェア

                    showShareView();

                } else {

                    // Ordinary site pages: shows the light loader, allows the title, and lets the
                    // main WebView load them with any page sound; other WebViews hand them to the
                    // main one.
                    showLoading1();
                    titleVisible = true;

                    if (view.equals(webViewMain)) {       // メインのWebView
                        checkUrlSound(url);
                        return false;

                    } else {           // その他のWebView
                        onClickWeb(url);
                        return true;
                    }
                }

            } else {
                // app=no sends the page to an outside viewer through ACTION_VIEW.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }

        } else {        // 外部URL
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // SEをならす
        if (!url.contains("/play.php")) {
            startSe11();
        }

        return true;
    }


    /**
     * 特殊なURLレスポンスの処理を行う
     *
     * @param url URL
     * @param method メソッド
     *
     * @return 常にnull
     */
    private WebResourceResponse onUrlLoading(String url, String method) {

        // Called from shouldInterceptRequest, which WebView runs off the main thread, so it only
        // posts to core: 31 shows the loader and 10 passes POST URLs to checkUrlSound. Returning
        // null lets the WebView fetch normally. Below API 21 the method is "", so nothing counts
        // as POST.
        if (url.contains(".php")) {      // phpのみ

            if (core != null) {
                core.sendMessage(31);

                if (method.equals("POST")) {
                    core.sendMessage(10, url);
                }
            }
        }

        return null;
    }

    /**
     * 効果音を鳴らすURLかチェック
     *
     * @param url
     */
    private void checkUrlSound(String url) {

        // Asks Sound to play whatever the URL names, except for menu.php pages.
        if (sound != null) {
            if (!url.contains("/menu.php")) {
                sound.startSoundAsync(url);
            }
        }
    }

    /**
     * ＴＩＣＫＥＲ表示
     */
    private int showTicker() {

        // Picks message 1 to 235 for the nav character and language, shows it scrolling, and
        // returns the number so callers can play the matching voice.
        Random random = new Random(System.currentTimeMillis());

        // ティッカーのメッセージ
        int tickerMessage = random.nextInt(235) + 1; // 0を含めない

        // マーキー表示
        if (marqueeView != null) {
            marqueeView.setText(RandomMessage.getRandomMessage(userData.navCharId, tickerMessage, configLang));
            marqueeView.startMarquee();
        }

        return tickerMessage;
    }

    /**
     * フッターメニュー表示・ヘッダー表示・ティッカー表示切り替えメソッド
     *
     * @param url
     */
    private void toggleMemberMenu(String url) {

        // フッターメニューを非表示にしたい場合 menu=no
        boolean menuFlg = !(url.contains("menu=no"));

        // "menu=no" and "header=no" in a URL hide those parts, while "" shows both. Each part
        // changes only when its state differs.
        if (menuVisible != menuFlg) {
            memberMenu(menuFlg);
        }

        // ヘッダーメニューを非表示にしたい場合 header=no
        boolean headerFlg = !(url.contains("header=no"));

        if (headerVisible != headerFlg) {
            headerMenu(headerFlg);
        }
    }

    /**
     * ヘッダー表示
     *
     * @param flag true:表示 false:非表示
     */
    private void headerMenu(boolean flag) {

        // Shows or hides the header image, its row and the header layout together, and records the
        // state.
        if (flag) {
            setVisibility("imageViewHeader", View.VISIBLE);
            setVisibility("linearLayoutHeader1", View.VISIBLE);
            setVisibility("linearLayoutHeader", View.VISIBLE);

            headerVisible = true;

        } else {
            setVisibility("imageViewHeader", View.GONE);
            setVisibility("linearLayoutHeader1", View.GONE);
            setVisibility("linearLayoutHeader", View.GONE);

            headerVisible = false;
        }
    }

    /**
     * フッターメニュー表示
     *
     * @param flag true:表示 false:非表示
     */
    private void memberMenu(boolean flag) {

        // Shows or hides the footer, header layout and title. The ticker follows only when the
        // ticker setting is on, but hiding always marks the ticker as not visible.
        if (flag) {
            setVisibility("linearLayoutHeader", View.VISIBLE);
            setVisibility("linearLayoutFooter", View.VISIBLE);
            setVisibility("relativeLayoutTitle", View.VISIBLE);

            menuVisible = true;

            if (tickerCheck) {

                if (navView != null) {
                    navView.setVisibility(View.VISIBLE);
                }
                setVisibility("linearLayoutTicker", View.VISIBLE);

                tickerVisible = true;
            }

        } else {
            setVisibility("linearLayoutHeader", View.GONE);
            setVisibility("linearLayoutFooter", View.GONE);
            setVisibility("relativeLayoutTitle", View.GONE);

            menuVisible = false;

            if (tickerCheck) {
                if (navView != null) {
                    navView.setVisibility(View.GONE);
                }
                setVisibility("linearLayoutTicker", View.GONE);
            }

            tickerVisible = false;
        }
    }

   /**
     * ダイアログの表示 引数1：タイトル 引数2 見出し
     *
     * @param title    タイトル
     * @param message メッセージ
     */
    @SuppressWarnings("deprecation")
    public void showAlert(String title, String message) {
        // Styled alert with a click sound and one close button.
        startSe("se1");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UI2MainActivity.this, getId("alert_style", "style"));
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString("close"), null);

        alertDialogBuilder.show();
    }


    /**
     * WebViewMainにURL設定
     *
     * @param url URL
     */
    private void loadUrl(String url) {

        // Loads a relative path, or an absolute URL, into the main WebView with the session added.
        WebView wv = (WebView) getView("webViewMain");
        if (wv != null) {
            wv.loadUrl(getAbsoluteUrl(url));
        }
    }

    /**
     * WebViewMainの表示をクリアしてから読み込む
     *
     * @param url URL
     */
    private void loadUrl2(String url) {

        // Expects a complete URL. It clears the old page, loads the new one and switches the
        // screen to the WebView.
        WebView wv = (WebView) getView("webViewMain");
        if (wv != null) {
            wv.clearView();         // 表示クリア
            wv.loadUrl(url);
        }

        showWebView();
    }

    /**
     * 絶対Urlの取得
     *
     * @param relativeUrl 相対Url
     *
     * @return String 絶対Url ※セッションを付加
     */
    private String getAbsoluteUrl(String relativeUrl) {

        // Adds the site host when the URL has no "http:" and the session id when it has none.
        // "/member/info.php" becomes the host plus "/member/info.php?PHPSESSID=S"; "/x.php?a=1"
        // gets "&PHPSESSID=S".
        String baseUrl = "";
        String order = "";

        if (relativeUrl.contains("?")) {
            order = "&";

        } else {
            order = "?";
        }

        if (!relativeUrl.contains("http:")) {
            baseUrl = "http://game-host.example";
        }

        if (!relativeUrl.contains("PHPSESSID=")) {
            relativeUrl = baseUrl + relativeUrl + order + "PHPSESSID=" + userData.sessionId;

        } else {
            relativeUrl = baseUrl + relativeUrl;
        }

        return relativeUrl;
    }

    /**
     * 絶対Urlの取得
     *
     * @param relativeUrl 相対Url
     *
     * @return String 絶対Url ※会員IDとセッションを付加
     */
    private String getAbsoluteUrl2(String relativeUrl) {

        // urlより会員ID + セッションIDの付加

        String baseUrl = "";
        // Always adds the customer id and session, even if the URL already has them: "/api/ui.php"
        // becomes the host plus "/api/ui.php?customerid=C&PHPSESSID=S".
        String order = "";

        if (relativeUrl.contains("?")) {
            order = "&";

        } else {
            order = "?";
        }

        if (!relativeUrl.contains("http:")) {
            baseUrl = "http://game-host.example";
        }

        relativeUrl = baseUrl + relativeUrl + order + "customerid=" + userData.customerId + "&PHPSESSID=" + userData.sessionId;

        return relativeUrl;
    }

    /**
     * 既存のURLに含まれているセッションIDを現在のセッションに置き換え、api=onを除く
     *
     * @param url URL
     *
     * @return String
     */
    private String replaceSessionId(String url) {
        // Rebuilds the query with the current session and drops api=on. For example,
        // "p?a=1&PHPSESSID=old&api=on" becomes "p?a=1&PHPSESSID=new". Any parameter containing
        // PHPSESSID is replaced whole.
        StringBuffer str = new StringBuffer();

        String[] array = url.split("\\?");
        String[] array2 = array[1].split("&");

        str.append(array[0] + "?");

        for (int i = 0; i < array2.length; i++) {

            if (array2[i].contains("PHPSESSID")) {
                str.append("PHPSESSID=" + userData.sessionId);
            } else if (array2[i].contains("api=on")){
                continue;
            } else {
                str.append(array2[i]);
            }

            str.append("&");
        }

        //最後がアンドマークになっていたらとる
        if (str.toString().lastIndexOf("&") == str.length() - 1) {
            str.deleteCharAt(str.length() - 1);
        }

        return str.toString();
    }

    /**
     * ティッカーをURLからテキストをもってきて表示
     *
     * @param url URL
     */
    private void changeTicker(String url) {
        // Shows the ticker text given in the URL, decoded from Shift_JIS. A failed decode shows
        // the still-encoded text; no ticker parameter leaves the marquee unchanged.
        String ticker;
        Pattern pattern = Pattern.compile("ticker=([^&]+)&?");
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            // URLエンコードされたテキストをデコード
            ticker = matcher.group(1);

            // URLデコード
            URLCodec urlCodec = new URLCodec();
            try {
                ticker = urlCodec.decode(ticker, "Shift_JIS");

            } catch (UnsupportedEncodingException | DecoderException e) {
                e.printStackTrace();
            }

        } else {
            return;
        }

        // マーキー表示
        if (marqueeView != null) {
            marqueeView.setText(ticker);
            marqueeView.startMarquee();
        }
    }

    /**
     * タイトル画面に戻る
     *
     * @param v
     */
    public void onClickBackTitle(View v) {
        // Returns to the start screen and closes this one.
        try {
            Intent intent = new Intent(getApplicationContext(), StartActivity.class);
            startActivity(intent);
            finish();

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * メイン１画面に戻る
     */
    public void startMain1Activity() {
        // Switches to the first UI's main activity and closes this one.
        try {
            Intent intent = new Intent(getApplicationContext(), UI1MainActivity.class);
            startActivity(intent);
            finish();

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * メニューボタンを押したときの処理をまとめたメソッド
     *
     * @param view
     */
    public void onClickHeaderMenu(View view) {

        // View背景色をセットしてアルファアニメーション
        if (view != null) {
            // Flashes the tapped header part white and fades it out; fillAfter keeps the flash
            // invisible afterwards.
            view.setBackgroundColor(Color.WHITE);
            view.startAnimation(tapMenuAlpha2);
        }

        WebView wv;

        switch (view.getId()) {
            case R.id.imageViewBack:        // バック
                onClickGoBack();
                break;

            // Reloads whichever view is in front, either the WebView or the native mypage, and
            // also refreshes the header data.
            case R.id.imageViewReload:      // リロード
                wv = (WebView) getView("webViewMain");
                if (wv != null) {
                    if (wv.getVisibility() == View.VISIBLE) {
                        wv.reload();
                    } else if (getVisibility("linearLayoutMypage") == View.VISIBLE) {
                        showMypage();
                    }
                }
                loadUiJson();
                break;

            case R.id.imageViewLogo:        // タイトルに戻る
                startSe11();
                showDialogBackTitle();
                break;

            default:
                break;
        }
    }

    /**
     * 戻る処理
     */
    private void onClickGoBack() {

        // Goes back to the server-given backUrl. A /native/ path rebuilds a native screen:
        // "/native/menu_shop" opens the shop menu, while "/native/status/equip" opens status on
        // its equip tab. Other URLs reopen as pages. backView keeps this move from being recorded
        // as a new back target.
        if (backUrl != null && !backUrl.equals("null") && !backUrl.equals("")) {  // 戻るURLがあればロード

            if (backUrl.contains("/native/")) {

                backView = true;
                menuLayoutNext = getNativeLayout(backUrl);

                if (backUrl.contains("/menu_")) {
                    showMenuView();

                } else {
                    showMypage();
                }

            } else {

                // ブートページ用
                if (backUrl.contains("&boot=on")) {
                    startSe11();
                }

                backView = true;
                onClickWeb(backUrl);
            }

            // Tells the server a back step happened; the reply updates backUrl.
            setBackUrl(true, "");             // URLのクリア

        } else {
            startSe11();
        }
    }

    /**
     * ダイアログの表示 キャッシュ削除の確認
     */
    @SuppressWarnings("deprecation")
    private void showDialogClearWebView() {

        // Asks before clearing the WebView cache and history.
        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("appName")).setMessage(getString("cache_delete_alert"))
                    .setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        public void onClick(DialogInterface dialog, int whichButton) {           // キャッシュ削除
                            startSe11();
                            clearWebView();
                        }
                    }).setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
                @SuppressWarnings("deprecation")
                public void onClick(DialogInterface dialog, int whichButton) {           // キャンセル
                    startSe11();
                }
            }).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ダイアログの表示 タイトル画面に戻るための処理
     */
    @SuppressWarnings("deprecation")
    private void showDialogBackTitle() {

        // Asks before returning to the start screen.
        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("appName")).setMessage(getString("back_title_alert"))
                    .setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        public void onClick(DialogInterface dialog, int whichButton) {           // タイトルに戻る
                            startSe11();
                            onClickBackTitle(null);
                        }
                    }).setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
                @SuppressWarnings("deprecation")
                public void onClick(DialogInterface dialog, int whichButton) {           // キャンセル
                    startSe11();
                }
            }).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ダイアログの表示 ログインスタンプ
     */
    @SuppressWarnings("deprecation")
    private void showDialogLoginStamp(String message) {

        // Shows the login stamp message sent in the login reply.
        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("login_stamp")).setMessage(message)
                    .setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startSe11();
                        }
                    }).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ダイアログの表示 レベルアップ
     */
    @SuppressWarnings("deprecation")
    private void showDialogLvUp() {

        // On OK opens the level-up page named in the mypage data.
        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable")).setTitle(getString("lv_up_title")).setMessage(getString("lv_up_message"))
                    .setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        public void onClick(DialogInterface dialog, int whichButton) {           // Lv UP画面に遷移
                            onClickWeb(mypageData.lvUpUrl);
                        }
                    }).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    } // ページビューデータ

    /**
     * Runs loadMypageJsonBack off the main thread and loadMypageJsonPost on it. The task is static
     * with a weak reference, so a pending task does not keep a closed screen alive.
     */
    private static class loadMypageJsonAsync
        extends
        AsyncTask<Object, Object, Integer> {

        private WeakReference<UI2MainActivity> reference;

        private loadMypageJsonAsync(UI2MainActivity activity) {
            super();
            reference = new WeakReference<UI2MainActivity>(activity);
        }

        @Override
        protected Integer doInBackground(Object... arg0) {
            UI2MainActivity activity = reference != null ? reference.get() : null;
            if (activity == null) {
                return 1;
            }
            return activity.loadMypageJsonBack();
        }

        @Override
        protected void onPostExecute(Integer result) {
            UI2MainActivity activity = reference != null ? reference.get() : null;
            if (activity == null) {
                return;
            }
            activity.loadMypageJsonPost(result);
        }
    }

    /**
     * On OK opens the level-down page named in the mypage data.
     */
    private void showDialogLvDown() {
        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable"))
            .setTitle(getString("lv_down_title"))
            .setMessage(getString("lv_down_message"))
            .setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onClickWeb(mypageData.lvDownUrl);
                }
            }).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Session expired: the only button returns to the start screen.
     */
    private void showDialogTimeOut() {
        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable"))
            .setTitle(getString("appName"))
            .setMessage(getString("session_connect_error"))
            .setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startSe11();
                    onClickBackTitle(null);
                }
            }).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retry runs the loader recorded in retry: 0 mypage data, 1 UI JSON, 2 index JSON, 3 page-view
     * JSON; any other value does nothing.
     */
    private void showDialogRetry() {
        try {
            new AlertDialog.Builder(this).setIcon(getId("ic_launcher", "drawable"))
            .setTitle(getString("appName"))
            .setMessage(getString("http_request_error"))
            .setPositiveButton(getString("retry"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startSe11();
                    switch (retry) {
                        case 0:
                            loadMypageJson();
                            break;
                        case 1:
                            loadUiJson();
                            break;
                        case 2:
                            loadIndexJson();
                            break;
                        case 3:
                            loadPageViewJson();
                            break;
                        default:
                            break;
                    }
                }
            }).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // メニュータップ
    public void onClickMenu(View view) {
        // Every menu tap refreshes the header data. The mypage icon goes through showMypage; the
        // other items set menuLayoutNext and switch with showMenuView. The three large mypage
        // buttons skip the tap fade, and two of them set sound.seVolume around their sound.
        loadUiJson();
        boolean animationEnabled = true;
        switch (view.getId()) {
            case R.id.imageViewMenuMypage:
                startSe("se97");
                fcid = "";
                menuLayoutNext = "ui2_mypage";
                showMypage();
                return;
            case R.id.linearLayoutMenuBattle:
                sound.seVolume = 0.4f;
                startSe("se64");
                menuLayoutNext = "ui2_menu_battle";
                sound.seVolume = 1.0f;
                animationEnabled = false;
                break;
            case R.id.linearLayoutMenuQuest:
                startSe("se107");
                menuLayoutNext = "ui2_menu_quest";
                // The first quest tap records the hint as seen and stops the blinking arrows.
                if (!questTaped) {
                    saveConfig2(5);
                    stopAlpha2();
                }
                animationEnabled = false;
                break;
            case R.id.linearLayoutMenuPlay:
                sound.seVolume = 0.5f;
                startSe("se88");
                menuLayoutNext = "ui2_menu_play";
                sound.seVolume = 1.0f;
                animationEnabled = false;
                break;
            case R.id.linearLayoutMenuRanking:
            case R.id.textViewFooter7:
            case R.id.textViewMenuItemEtcRanking:
                startSe11();
                menuLayoutNext = "ui2_menu_ranking";
                break;
            case R.id.imageViewMenuShop:
                startSe11();
                menuLayoutNext = "ui2_menu_shop";
                break;
            case R.id.imageViewMenuGacha:
                startSe11();
                menuLayoutNext = "ui2_menu_gacha";
                break;
            case R.id.imageViewMenuGoldGet:
                startSe11();
                menuLayoutNext = "ui2_menu_gold_get";
                break;
            case R.id.imageViewStatus:
                startSe11();
                menuLayoutNext = "ui2_menu_status";
                animationEnabled = false;
                break;
            case R.id.imageViewMenuCommunity:
                startSe11();
                menuLayoutNext = "ui2_menu_comm";
                break;
            case R.id.imageViewMenuEtc:
                startSe11();
                menuLayoutNext = "ui2_menu_etc";
                break;
            case R.id.imageViewMenu:
            case R.id.textViewMenuItemEtcMenu:
                startSe11();
                menuLayoutNext = "ui2_menu_menu";
                break;
            default:
                break;
        }
        if (animationEnabled && tapMenuAlpha != null) {
            view.startAnimation(tapMenuAlpha);
        }
        showMenuView();
    }

    /**
     * Clears the highlight from the six bottom menu icons before one is highlighted.
     */
    private void resetMenuImageFilter() {
        setColorFilter("imageViewMenuMypage", 0);
        setColorFilter("imageViewMenuGoldGet", 0);
        setColorFilter("imageViewMenuGacha", 0);
        setColorFilter("imageViewMenuShop", 0);
        setColorFilter("imageViewMenuCommunity", 0);
        setColorFilter("imageViewMenuEtc", 0);
    }

    /**
     * Color 0 removes the filter; a non-zero color tints the icon.
     */
    private void setColorFilter(String id, int color) {
        ImageView imageView = (ImageView)getView(id);
        if (imageView != null) {
            imageView.setColorFilter(color);
        }
    }

    /**
     * Fills the header from uiData: name, level, gun, gold, kizuna and the eight battle point
     * counts, then updates the battle icons.
     */
    private void setMainView() {
        if (uiData == null) {
            return;
        }
        setText("textViewName", uiData.name);
        setText("textViewLv", "LV " + uiData.lv);
        setText("textViewGunName", uiData.gunName);
        setText("textViewGold", uiData.gold + "G");
        setText("textViewKizuna", getString("kizuna") + uiData.kizuna + "pt");
        setText("textViewHeaderMenu1Point", String.valueOf(uiData.onlineBattle1Point));
        setText("textViewHeaderMenu2Point", String.valueOf(uiData.onlineBattle2Point));
        setText("textViewHeaderMenu3Point", String.valueOf(uiData.onlineBattle3Point));
        setText("textViewHeaderMenu4Point", String.valueOf(uiData.onlineBattle4Point));
        setText("textViewHeaderMenu5Point", String.valueOf(uiData.onlineBattle5Point));
        setText("textViewHeaderMenu6Point", String.valueOf(uiData.onlineBattle6Point));
        setText("textViewHeaderMenu7Point", String.valueOf(uiData.onlineBattle7Point));
        setText("textViewHeaderMenu8Point", String.valueOf(uiData.onlineBattle8Point));
        // Stops the previous blink before choosing a new one.
        if (!blinkViewId.isEmpty()) {
            alphaBlink.cancel();
        }
        blinkViewId = "";
        String file1 = "ui2_header_menu1";
        String file2 = "ui2_header_menu2";
        String file3 = "ui2_header_menu3";
        String file4 = "ui2_header_menu4";
        String file5 = "ui2_header_menu5";
        String file6 = "ui2_header_menu6";
        // Each slot blinks its battle icon when that battle is on; otherwise it shows its boss
        // icon, or the disabled boss icon. blinkViewId is overwritten, so with battles 2 and 4
        // both on only icon 4 blinks.
        if (uiData.onlineBattle1Enable) {
            blinkViewId = "imageViewHeaderMenu1";
        }
        else if (uiData.onlineBoss1Enable) {
            file1 = "ui2_header_menu1_boss";
        }
        else {
            file1 = "ui2_header_menu1_boss_disable";
        }
        if (uiData.onlineBattle2Enable) {
            blinkViewId = "imageViewHeaderMenu2";
        }
        else if (uiData.onlineBoss2Enable) {
            file2 = "ui2_header_menu2_boss";
        }
        else {
            file2 = "ui2_header_menu2_boss_disable";
        }
        if (uiData.onlineBattle3Enable) {
            blinkViewId = "imageViewHeaderMenu3";
        }
        else if (uiData.onlineBoss3Enable) {
            file3 = "ui2_header_menu3_boss";
        }
        else {
            file3 = "ui2_header_menu3_boss_disable";
        }
        if (uiData.onlineBattle4Enable) {
            blinkViewId = "imageViewHeaderMenu4";
        }
        else if (uiData.onlineBoss4Enable) {
            file4 = "ui2_header_menu4_boss";
        }
        else {
            file4 = "ui2_header_menu4_boss_disable";
        }
        if (uiData.onlineBattle5Enable) {
            blinkViewId = "imageViewHeaderMenu5";
        }
        else if (uiData.onlineBoss5Enable) {
            file5 = "ui2_header_menu5_boss";
        }
        else {
            file5 = "ui2_header_menu5_boss_disable";
        }
        // Slot 6 has no battle state, only the boss flag.
        if (uiData.onlineBoss6Enable) {
            file6 = "ui2_header_menu6";
        }
        else {
            file6 = "ui2_header_menu6_disable";
        }
        if (!blinkViewId.isEmpty()) {
            startAnimation(blinkViewId, alphaBlink);
        }
        setImageResource("imageViewHeaderMenu1", file1);
        setImageResource("imageViewHeaderMenu2", file2);
        setImageResource("imageViewHeaderMenu3", file3);
        setImageResource("imageViewHeaderMenu4", file4);
        setImageResource("imageViewHeaderMenu5", file5);
        setImageResource("imageViewHeaderMenu6", file6);
        // Kizuna of 100 or more is drawn in the highlight color, otherwise in white.
        setTextColor("textViewKizuna", uiData.kizuna >= 100 ? 0xff00ddff : 0xffffffff);
    }

    private void setPageView() {
        setTitle(pageViewData.title);
        // Both views are captured now, so the check below can tell whether the layout was replaced
        // while the image was loading.
        final ImageView imageView = (ImageView)getView("imageViewPageViewTopImage");
        final TextView textView = (TextView)getView("textViewPageViewContents");
        final String topImageUrl = "http://app-server.example" + pageViewData.topImage;
        // 画像の取得はUIスレッド外で行い、表示はUIスレッドに戻して行う
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap b = Util.getImageBitmap(topImageUrl);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 取得中に画面が閉じられたか、別のレイアウトへ切り替わっていれば表示しない
                        if (pageViewData == null || imageView != getView("imageViewPageViewTopImage")) {
                            return;
                        }
                        int imageWidth = 0;
                        int imageHeight = 0;
                        if (b != null) {
                            imageWidth = b.getWidth();
                            imageHeight = b.getHeight();
                        }
                        // 画面幅に合わせて縦横比を保った高さ
                        int height = (int)(imageHeight * ((float)displayWidth / (imageWidth * 1.0f)));
                        int unit = Util.dipToPx(getApplicationContext(), 48);
                        int verticalMargin = Util.dipToPx(getApplicationContext(), 5);
                        if (imageView != null) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayWidth, height);
                            params.setMargins(0, unit, 0, 0);
                            imageView.setImageDrawable(null);
                            imageView.setImageBitmap(b);
                            imageView.setLayoutParams(params);
                        }
                        if (textView != null) {
                            textView.setText(Html.fromHtml(pageViewData.contents));
                            textView.setMovementMethod(mutableLinkMovementMethod);
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayWidth,
                                                                                         mainHeight - height - unit - verticalMargin * 2);
                        params.setMargins(0, verticalMargin, 0, verticalMargin);
                        setLayoutParams("scrollView", params);
                    }
                });
            }
        }).start();
    }

    // ログイン
    private void parseLoginJson(String response) {
        // Shows the stamp dialog when the login reply has a non-empty "stamp"; a reply without it
        // throws inside the try and is only logged.
        if (response == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject(response);
            String stamp = root.getString("stamp");
            if (stamp != null && !stamp.isEmpty()) {
                showDialogLoginStamp(stamp);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests account data (type 1), creating userData if onDestroy or a new flow left it null.
     */
    private void loadIndexJson() {
        retry = 2;
        if (userData == null) {
            userData = new UI2UserData();
        }
        core.sendRequest(1, indexJsonUrl);
    }

    /**
     * Applies the account reply. A result of 1 offers a retry. On success the ids go to the
     * viewer; during registration event 101 is checked and the prologue opens after 1 s, otherwise
     * Tapjoy connects. The header data is loaded either way.
     */
    private void parseIndexJson(String response) {
        if (userData == null || response == null) {
            return;
        }
        int index = userData.parseJson(response);
        if (index == 1) {
            showDialogRetry();
            return;
        }
        Util.log("customerId: " + userData.customerId);
        if (viewer != null) {
            viewer.customerId = userData.customerId;
            viewer.sessionId = userData.sessionId;
        }
        if (register) {
            checkEventAJ(101);
            core.sendMessageDelayed(3, 1000);
        }
        else {
            setupTJ(userData.customerId);
        }
        loadUiJson();
    }

    /**
     * Requests header data (type 4) and server time (type 2) together.
     */
    private void loadUiJson() {
        retry = 1;
        if (uiData == null) {
            uiData = new UI2UiData();
        }
        core.sendRequest(4, getAbsoluteUrl2("/api/ui.php"));
        core.sendRequest(2, "http://app-server.example/get_time.php");
    }

    /**
     * 1 offers a retry, 2 means the session is gone, and anything else fills the header.
     */
    private void parseUiJson(String response) {
        if (uiData == null || response == null) {
            return;
        }
        int index = uiData.parseJson(response);
        if (index == 1) {
            retry = 1;
            showDialogRetry();
        }
        else if (index == 2) { // セッションエラー
            showDialogTimeOut();
        }
        else {
            setMainView();
        }
    }

    /**
     * Requests the page-view JSON that checkPageView prepared, as type 7.
     */
    private void loadPageViewJson() {
        retry = 3;
        if (pageViewData == null) {
            pageViewData = new PageViewData();
        }
        core.sendRequest(7, pageViewJsonUrl);
    }

    /**
     * On success inflates the page-view layout and animates it in, with a ticker line and its
     * voice; 1 offers a retry and 2 means a session error.
     */
    private void parsePageView(String response) {
        if (pageViewData == null) {
            return;
        }
        int index = pageViewData.parseJson(response);
        if (index == 1) {
            showDialogRetry();
            return;
        }
        else if (index == 2) { // セッションエラー
            showDialogTimeOut();
            return;
        }
        changeMypageLayout(menuLayoutNext);
        startAnimation("linearLayoutMypage", showWebViewSet);
        startAnimation("relativeLayoutTitle", showTitleSet);
        hideLoading2();
        int type = showTicker();
        if (sound != null) {
            sound.startVoiceAsync("voice=" + type + "&dirIndex=1");
        }
    }

    /**
     * Shows the blocking loader and creates a fresh data object for the target layout, which the
     * background step then fills; the other data objects are kept. The task runs on the shared
     * thread pool; a rejected start is only logged.
     */
    private void loadMypageJson() {
        showLoading2();
        retry = 0;
        switch (menuLayoutNext) {
            case "ui2_mypage":
                mypageData = new MypageData();
                break;
            case "ui2_status":
            case "ui2_status_zukan":
            case "ui2_status_rireki":
            case "ui2_status_comm":
            case "ui2_status_image":
                statusData = new StatusData();
                break;
            case "ui2_status_toolbox":
            case "ui2_friend_status_toolbox":
                toolboxData = new ToolboxData();
                break;
            case "ui2_monster_status":
            case "ui2_monster_image":
                monsterData = new MonsterData();
                break;
            case "ui2_gun_status":
                gunStatusData = new GunStatusData();
                break;
            case "ui2_friend_status":
            case "ui2_friend_status_zukan":
            case "ui2_friend_status_rireki":
            case "ui2_friend_status_comm":
            case "ui2_friend_status_image":
                friendStatusData = new FriendStatusData();
                break;
            default:
                break;
        }
        try {
            loadMypageJsonAsync task = new loadMypageJsonAsync(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

	// 次に表示するレイアウトに応じたJSONと画像を読み込む
	private Integer loadMypageJsonBack() {

		// Runs in doInBackground: loads the JSON for menuLayoutNext into the object loadMypageJson
		// created, then downloads its image. code starts at 1, so an exception or a layout not
		// listed here reaches loadMypageJsonPost as a failure.
		Integer code = 1;

		try {

			switch (menuLayoutNext) {
			case "ui2_mypage":
				// The mypage reply names the current monster; monsterId is reset first so a
				// missing monster leaves 0.
				code = mypageData.loadJson(getAbsoluteUrl2("/api/mypage.php"));
				monsterId = 0;
				if (mypageData != null && mypageData.monsterId != 0) {
					monsterId = mypageData.monsterId;
				}
				resetBitmap(3);
				playerBitmap = Util.getImageBitmap("http://game.example"
						+ mypageData.playerImg);
				if (monsterBitmap != null) {
					monsterBitmap.recycle();
					monsterBitmap = null;
				}
				break;
			case "ui2_status":
			case "ui2_status_zukan":
			case "ui2_status_rireki":
			case "ui2_status_comm":
			case "ui2_status_image":
				code = statusData
						.loadJson(getAbsoluteUrl2("/api/status.php"));
				resetBitmap(1);
				playerBitmap = Util.getImageBitmap("http://game.example"
						+ statusData.playerImg);
				break;
			case "ui2_status_toolbox":
				code = toolboxData.loadJson(getAbsoluteUrl2("/api/toolbox.php"));
				break;
			// A friend's toolbox uses the fcid and the session only.
			case "ui2_friend_status_toolbox":
				code = toolboxData.loadJson(getAbsoluteUrl("/api/toolbox.php?fcid="
						+ fcid));
				break;
			case "ui2_monster_status":
			case "ui2_monster_image":
				// With no monster id nothing is loaded and code stays 1.
				if (monsterId != 0) {
					String url = "/api/monster.php?id=" + monsterId;
					// No fcid means the user's own monster, asked for by customer id.
					if (fcid.equals("")) {
						url += "&customerid=" + userData.customerId;
					} else {
						url += "&fcid=" + fcid;
					}
					code = monsterData.loadJson(getAbsoluteUrl(url));
					resetBitmap(2);
					monsterBitmap = Util.getImageBitmap("http://game.example"
							+ monsterData.monsterImg);
				}
				break;
			case "ui2_friend_status":
			case "ui2_friend_status_zukan":
			case "ui2_friend_status_rireki":
			case "ui2_friend_status_comm":
			case "ui2_friend_status_image":
				code = friendStatusData.loadJson(getAbsoluteUrl("/api/friend_status.php?fcid="
						+ fcid));
				resetBitmap(1);
				playerBitmap = Util.getImageBitmap("http://game.example"
						+ friendStatusData.playerImg);
				break;
			case "ui2_gun_status":
				// The gun API is told whether this is the user's own gun or another one.
				String type = gunId == uiData.gunId ? "self" : "other";
				code = gunStatusData
						.loadJson(getAbsoluteUrl2("/api/gun_status.php?gun_id=" + gunId + "&mode=" + type));
				resetBitmap(3);
				playerBitmap = Util.getImageBitmap("http://game.example"
						+ gunStatusData.gunImg);
				break;
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * Handles the loader result on the main thread: 1 retry, 2 session error, 3 level up, 4 level
	 * down. For 3 and 4 menuLayout is updated but no layout is built, and the dialog leads to the
	 * server's page. Any other code inflates the target layout.
	 */
	private void loadMypageJsonPost(Integer code) {

		if (code == 1) {
			showDialogRetry();
			return;
		}
		if (code == 2) {
			showDialogTimeOut();
			return;
		}

		if (code == 3) {
			if (voiceCheck) {
				// Picks one of three level-up voices, giving paths such as "/voice1/1/2002.m4a"
				// for nav character 1.
				int rnd = new Random(System.currentTimeMillis()).nextInt(3) + 1;
				if (sound != null) {
					String sFile = "/voice1/" + userData.navCharId
							+ "/200" + rnd + ".m4a";
					sound.startVoice2(sFile);
				}
			}
			menuLayout = menuLayoutNext;

			showDialogLvUp();

			return;
		} else if (code == 4) {
			menuLayout = menuLayoutNext;
			showDialogLvDown();
			return;
		}

		changeMypageLayout(menuLayoutNext);
		startAnimation("linearLayoutMypage", showWebViewSet);

		// With the mypage video off, the surface is hidden and the image background cleared;
		// otherwise the looping mypage video is requested.
		if (!mypageBgCheck) {
			if (surfaceView != null) {
				surfaceView.setVisibility(View.GONE);
			}
			removeImage("imageViewMainBackground");
			setVisibility("imageViewMainBackground", View.VISIBLE);
		} else {
			video2Next = "video_mypage_bg.mp4";
			video1 = "video_mypage_bg";
			bgImageNext = "";
			setLooping = true;
			setMainBgVideo();
		}

		hideLoading2();

		// Every successful native page shows a ticker line and plays its voice.
		int voice = showTicker();
		if (sound != null) {
			sound.startVoiceAsync("voice=" + voice + "&dirIndex=1");
		}
	}

	/**
	 * Runs when the boot request (type 6) finishes, whatever its body. It opens the native
	 * activity chosen in onClickWebEx and drops the blocking loader.
	 */
	private void bootActivityPost() {
		switch (bootActivity) {
		case 0:
			break;
		case 1:
			showBattle(bootActivityUrl);
			break;
		case 2:
			showTraining();
			break;
		case 3:
			showTalk2();
			break;
		}
		hideLoading2();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// ステータス
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickChangeStatus(View view) {
		// Stops the scroll hint before the screen changes.
		if (scrollNavView.getVisibility() == View.VISIBLE) {
			stopAlpha();
		}
		// Targets that need new data call loadMypageJson and return; the rest only swap the layout
		// and reuse data and bitmaps that are already loaded, for example the large player image.
		switch (view.getId()) {

		case R.id.linearLayoutMenuToolbox:
		case R.id.textViewStatusToolbox:
			startSe("se65");
			menuLayoutNext = "ui2_status_toolbox";
			loadMypageJson();
			return;
		case R.id.imageViewMypagePlayer:
		case R.id.textViewStatusStatus:
		case R.id.imageViewStatusPlayerL:
			if (!statusTaped) {
				saveConfig2(2);
			}
			startSe("se77");
			menuLayoutNext = "ui2_status";
			loadMypageJson();
			return;
		case R.id.imageViewStatusPlayer:
			startSe11();
			if (!avatarTaped) {
				saveConfig2(9);
			}
			menuLayoutNext = "ui2_status_image";
			break;

		case R.id.imageViewMonsterMonsterL:
			// Without a monster, tapping opens the page for choosing a default monster.
			if (monsterId == 0) {
				onClickWeb("/member/default_monster.php");
				return;
			}
			startSe("se68");
			menuLayoutNext = "ui2_monster_status";
			loadMypageJson();
			return;
		case R.id.imageViewMonsterMonster:
			startSe11();
			menuLayoutNext = "ui2_monster_image";
			break;
		case R.id.imageViewGunStatusL:
		case R.id.textViewGunStatusStatus:
			startSe11();
			menuLayoutNext = "ui2_gun_status";
			break;
		case R.id.imageViewGunStatus:
			startSe11();
			menuLayoutNext = "ui2_gun_status_image";
			break;
		case R.id.textViewStatusComm:
			startSe11();
			menuLayoutNext = "ui2_status_comm";
			break;
		case R.id.textViewStatusRireki:
			// The first tap on rireki or zukan records the hint as seen and hides its arrow at
			// once.
			if (!rirekiTaped) {
				saveConfig2(11);
				if (imageViewRirekiTapArrow != null)
					imageViewRirekiTapArrow.setVisibility(View.GONE);
			}
			startSe("se95");
			menuLayoutNext = "ui2_status_rireki";
			break;
		case R.id.textViewStatusZukan:
			if (!zukanTaped) {
				saveConfig2(10);
				if (imageViewZukanTapArrow != null)
					imageViewZukanTapArrow.setVisibility(View.GONE);
			}
			startSe("se93");
			menuLayoutNext = "ui2_status_zukan";
			break;
		case R.id.imageViewStatusFriendL:
		case R.id.textViewStatusFriendStatus:
			startSe("se77");
			menuLayoutNext = "ui2_friend_status";
			loadMypageJson();
			return;
		case R.id.imageViewStatusFriend:
			startSe11();
			menuLayoutNext = "ui2_friend_status_image";
			break;
		case R.id.textViewStatusFriendComm:
			startSe11();
			menuLayoutNext = "ui2_friend_status_comm";
			break;
		case R.id.textViewStatusFriendRireki:
			startSe("se95");
			menuLayoutNext = "ui2_friend_status_rireki";
			break;
		case R.id.textViewStatusFriendZukan:
			startSe("se93");
			menuLayoutNext = "ui2_friend_status_zukan";
			break;

		case R.id.textViewStatusFriendToolbox:
			startSe("se65");
			menuLayoutNext = "ui2_friend_status_toolbox";
			loadMypageJson();
			return;
		case R.id.textViewGunStatusBbs:
			startSe11();
			menuLayoutNext = "ui2_gun_status_bbs";
			break;
		case R.id.textViewGunStatusEtc:
			startSe11();
			menuLayoutNext = "ui2_gun_status_etc";
			break;

		}
		changeMypageLayout(menuLayoutNext);
	}

	public void onClickChangeStatusBottom(View view) {
		// Switches the status bottom tab. A normal tap records the current page as the back
		// target; a back navigation just clears backView. currentUrl gets a suffix that
		// getNativeLayout understands, so going back restores the same tab.
		startSe11();
		if (!backView) {
			setBackUrl(false, currentUrl);
		} else {
			backView = false;
		}
		resetStatusBottom();
		resetStatusTabImage();
		switch (view.getId()) {
		case R.id.textViewChangeStatusBasic:
			((ImageView) view)
					.setImageResource(getId("ui2_status_b_tab1_selected",
							"drawable"));
			setVisibility("linearLayoutStatusBasic", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext);
			break;
		case R.id.textViewChangeStatusEquip:
			((ImageView) view)
					.setImageResource(getId("ui2_status_b_tab2_selected",
							"drawable"));
			setVisibility("linearLayoutStatusEquip", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/equip";
			break;
		case R.id.textViewChangeStatusPR:
			((ImageView) view)
					.setImageResource(getId("ui2_status_b_tab3_selected",
							"drawable"));
			setVisibility("linearLayoutStatusPR", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/pr";
			break;
		}
	}

	public void onClickChangeGunStatusBottom(View view) {
		// Same pattern for the gun status tabs. Each tab exists in two rows, and both rows are
		// highlighted together.
		startSe11();
		if (!backView) {
			setBackUrl(false, currentUrl);
		} else {
			backView = false;
		}
		resetGunStatusBottom();
		resetGunStatusTabImage();
		switch (view.getId()) {
		case R.id.ImageViewChangeGunStatusExp:
		case R.id.ImageViewChangeGunStatusExp2:
			this.setImageResource("ImageViewChangeGunStatusExp",
					"ui2_gun_status_b_tab1_selected");
			this.setImageResource("ImageViewChangeGunStatusExp2",
					"ui2_gun_status_b_tab1_selected");
			setVisibility("textViewGunStatusStateExp", View.VISIBLE);
			setVisibility("linearLayoutGunStatusBottomTab", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext);
			break;
		case R.id.ImageViewChangeGunStatusJoin:
		case R.id.ImageViewChangeGunStatusJoin2:
			this.setImageResource("ImageViewChangeGunStatusJoin",
					"ui2_gun_status_b_tab2_selected");
			this.setImageResource("ImageViewChangeGunStatusJoin2",
					"ui2_gun_status_b_tab2_selected");
			setVisibility("textViewGunStatusStateJoin", View.VISIBLE);
			setVisibility("linearLayoutGunStatusBottomTab", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/join";
			break;
		case R.id.ImageViewChangeGunStatusEvent:
		case R.id.ImageViewChangeGunStatusEvent2:
			this.setImageResource("ImageViewChangeGunStatusEvent",
					"ui2_gun_status_b_tab3_selected");
			this.setImageResource("ImageViewChangeGunStatusEvent2",
					"ui2_gun_status_b_tab3_selected");
			setVisibility("textViewGunStatusEvent", View.VISIBLE);
			setVisibility("linearLayoutGunStatusBottomTab", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/event";
			break;
		case R.id.ImageViewChangeGunStatusCapture:
		case R.id.ImageViewChangeGunStatusCapture2:
			this.setImageResource("ImageViewChangeGunStatusCapture",
					"ui2_gun_status_b_tab4_selected");
			this.setImageResource("ImageViewChangeGunStatusCapture2",
					"ui2_gun_status_b_tab4_selected");
			setVisibility("textViewGunStatusCapture", View.VISIBLE);
			setVisibility("linearLayoutGunStatusBottomTab", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/capture";
			break;
		case R.id.imageViewChangeGunStatusRanking:
		case R.id.imageViewChangeGunStatusRanking2:
			this.setImageResource("imageViewChangeGunStatusRanking",
					"ui2_gun_status_b_tab5_selected");
			this.setImageResource("imageViewChangeGunStatusRanking2",
					"ui2_gun_status_b_tab5_selected");
			setVisibility("linearLayoutGunStatusRanking", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/ranking";
			break;

		}
		// A tap on the second row also scrolls the page back to the top.
		switch (view.getId()) {
		case R.id.ImageViewChangeGunStatusExp2:
		case R.id.ImageViewChangeGunStatusJoin2:
		case R.id.ImageViewChangeGunStatusEvent2:
		case R.id.ImageViewChangeGunStatusCapture2:
		case R.id.imageViewChangeGunStatusRanking2:
			ScrollView scrollView = (ScrollView) getView("scrollView");
			if (scrollView != null)
				scrollView.smoothScrollTo(0, 0);
			break;
		}
	}

	private void resetStatusBottom() {
		// Hides every status bottom panel before one is shown.
		setVisibility("linearLayoutStatusBasic", View.GONE);
		setVisibility("linearLayoutStatusEquip", View.GONE);
		setVisibility("linearLayoutStatusPR", View.GONE);
	}

	private void resetGunStatusBottom() {
		// Hides every gun status panel, including the shared tab bar.
		setVisibility("textViewGunStatusStateExp", View.GONE);
		setVisibility("textViewGunStatusStateJoin", View.GONE);
		setVisibility("textViewGunStatusEvent", View.GONE);
		setVisibility("textViewGunStatusCapture", View.GONE);
		setVisibility("linearLayoutGunStatusRanking", View.GONE);
		setVisibility("linearLayoutGunStatusBottomTab", View.GONE);
	}

	private void resetStatusTabImage() {
		// Restores the unselected images of the four status tabs.
		this.setImageResource("textViewChangeStatusBasic",
				"ui2_status_b_tab1");
		this.setImageResource("textViewChangeStatusEquip",
				"ui2_status_b_tab2");
		this.setImageResource("textViewChangeStatusPR",
				"ui2_status_b_tab3");
		this.setImageResource("textViewChangeStatusGraph",
				"ui2_status_b_tab4");
	}

	private void resetGunStatusTabImage() {
		// Restores the unselected images of both gun tab rows.
		this.setImageResource("ImageViewChangeGunStatusExp",
				"ui2_gun_status_b_tab1");
		this.setImageResource("ImageViewChangeGunStatusJoin",
				"ui2_gun_status_b_tab2");
		this.setImageResource("ImageViewChangeGunStatusEvent",
				"ui2_gun_status_b_tab3");
		this.setImageResource("ImageViewChangeGunStatusCapture",
				"ui2_gun_status_b_tab4");
		this.setImageResource("imageViewChangeGunStatusRanking",
				"ui2_gun_status_b_tab5");
		this.setImageResource("imageViewChangeGunStatusGraph",
				"ui2_gun_status_b_tab6");
		this.setImageResource("ImageViewChangeGunStatusExp2",
				"ui2_gun_status_b_tab1");
		this.setImageResource("ImageViewChangeGunStatusJoin2",
				"ui2_gun_status_b_tab2");
		this.setImageResource("ImageViewChangeGunStatusEvent2",
				"ui2_gun_status_b_tab3");
		this.setImageResource("ImageViewChangeGunStatusCapture2",
				"ui2_gun_status_b_tab4");
		this.setImageResource("imageViewChangeGunStatusRanking2",
				"ui2_gun_status_b_tab5");
		this.setImageResource("imageViewChangeGunStatusGraph2",
				"ui2_gun_status_b_tab6");
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// ツールボックス
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	public void onClickChangeToolbox(View view) {
		// Switches toolbox tabs with the same back handling. Tab 3 keeps the bare path, so going
		// back lands on the default tab.
		startSe11();
		if (!backView) {
			setBackUrl(false, currentUrl);
		} else {
			backView = false;
		}
		resetToolbox();
		switch (view.getId()) {
		case R.id.textViewToolbox1:
			((ImageView) view)
					.setImageResource(getId("ui2_toolbox_tab1_selected",
							"drawable"));
			setVisibility("linearLayoutToolbox1", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/basic";
			break;
		case R.id.textViewToolbox2:
			((ImageView) view)
					.setImageResource(getId("ui2_toolbox_tab2_selected",
							"drawable"));
			setVisibility("linearLayoutToolbox2", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/collect";
			break;
		case R.id.textViewToolbox3:
			((ImageView) view)
					.setImageResource(getId("ui2_toolbox_tab3_selected",
							"drawable"));
			setVisibility("linearLayoutToolbox3", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext);
			break;
		case R.id.textViewToolbox4:
			((ImageView) view)
					.setImageResource(getId("ui2_toolbox_tab4_selected",
							"drawable"));
			setVisibility("linearLayoutToolbox4", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/action";
			break;
		case R.id.textViewToolbox5:
			((ImageView) view)
					.setImageResource(getId("ui2_toolbox_tab5_selected",
							"drawable"));
			setVisibility("linearLayoutToolbox5", View.VISIBLE);
			currentUrl = getNativeUrl(menuLayoutNext) + "/present";
			break;
		}
	}

	// ツールボックス画面：初期化
	private void resetToolbox(){
		// Hides all five toolbox panels and shows every tab unselected.
		setVisibility("linearLayoutToolbox1",View.GONE);
		setVisibility("linearLayoutToolbox2",View.GONE);
		setVisibility("linearLayoutToolbox3",View.GONE);
		setVisibility("linearLayoutToolbox4",View.GONE);
		setVisibility("linearLayoutToolbox5",View.GONE);
		setImageResource("textViewToolbox1","ui2_toolbox_tab1");
		setImageResource("textViewToolbox2","ui2_toolbox_tab2");
		setImageResource("textViewToolbox3","ui2_toolbox_tab3");
		setImageResource("textViewToolbox4","ui2_toolbox_tab4");
		setImageResource("textViewToolbox5","ui2_toolbox_tab5");
	}

	// マイページ画面：ステータス画面２枚分の縦、横へ変更
	private void setStatusImageL(String id,Bitmap b){
		// Full width less 6 dp, with height from the 230:260 ratio.
		ImageView v1 = (ImageView) getView(id);
		if (v1 != null) {
			resizeStatusView(v1,displayWidth - (int) (scale * 6.0f + 0.5f),0);
			v1.setImageDrawable(null);
			v1.setImageBitmap(b);
		}
	}

	// マイページ画面：ステータス画像の表示サイズへ変更(縦横比 230:260)
	private void resizeStatusView(final View v,final int size_x,final int type){
		// Height follows 230:260, so a width of 460 gives 520. type 0 makes LinearLayout params,
		// any other value RelativeLayout params.
		float w = (float)size_x;
		float x = w / 230.0f;
		float y = x * 260.0f;
		int size_y = (int)y;
		/* 0:LinearLayout それ以外:RelativeLayout */
		if(type == 0){
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(size_x, size_y);
			v.setLayoutParams(params1);
		}else{
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(size_x, size_y);
			v.setLayoutParams(params1);
		}
	}

	// マイページ画面：表示位置へ変更
	private void resizeMypageView1(final View v,final int size_x,final int size_y,final int rule1,final int rule2){
		// A rule of 0 means no rule, so the same helper places views with none, one or two rules.
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(size_x, size_y);
		if (rule1 != 0)
			params1.addRule(rule1);
		if (rule2 != 0)
			params1.addRule(rule2);
		v.setLayoutParams(params1);
	}

	// マイページ画面：表示位置へ変更
	private void resizeMypageView2(final View v,final int size_x,final int size_y,final int margin,final float weight){
		// A weight or margin of 0 is left unset; a margin applies to the left and right sides
		// only.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(size_x, size_y);
		if (weight != 0)
			params1.weight = weight;
		if (margin != 0)
			params1.setMargins(margin, 0, margin, 0);
		v.setLayoutParams(params1);
	}

	// マイページ画面：表示位置へ変更
	private void resizeMypageView3(View v, final int size_x, final int size_y, final int marginTop, final int marginRight) {
		// Aligned to the parent's right; a top margin of 0 centres the view vertically instead.
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(size_x, size_y);
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params1.setMargins(0, marginTop, marginRight, 0);
		if(marginTop == 0)params1.addRule(RelativeLayout.CENTER_VERTICAL);
		v.setLayoutParams(params1);
	}

	// マイページ画面：表示位置へ変更(RelativeLayout)
	private void resizeMypageView4(View v, final int marginTop) {
		// Wrap-content params inside a relative parent, with only a top margin.
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(0, marginTop, 0, 0);
		v.setLayoutParams(params1);
	}

	// マイページ画面：表示位置へ変更(LinearLayout)
	private void resizeMypageView5(View v, final int marginTop,final int marginBottom) {
		// Full width and wrap-content height inside a linear parent, with top and bottom margins.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(0, marginTop,0, marginBottom);
		v.setLayoutParams(params1);
	}

	// マイページ画面：自分のステータス画面の設定
	private void setStatus(){
		// Builds the own status screen from statusData and playerBitmap; any runtime failure is
		// logged and leaves the rest unbuilt.
		try{
			// 気合ゲージ
			setProgress("progressBar05",statusData.kiai);
			// Kiai is shown out of 20, for example "12 / 20".
			setText("textViewStatusKiai",statusData.kiai+" / 20");
			// 各項目
			setText("textViewStatusGun",Html.fromHtml(statusData.gun));
			setText("textViewStatusChar",Html.fromHtml(statusData.character));
			setText("textViewStatusParam",Html.fromHtml(statusData.param));
			setText("textViewStatusState",Html.fromHtml(statusData.state));
			setText("textViewStatusTitle",Html.fromHtml(statusData.title));
			setText("textViewStatusGold",Html.fromHtml(statusData.gold));
			setText("textViewStatusPoint",Html.fromHtml(statusData.point));
			setText("textViewStatusEquip",Html.fromHtml(statusData.equip));
			setText("textViewStatusOption",Html.fromHtml(statusData.option));
			setText("textViewStatusComment",Html.fromHtml(statusData.comment));
			setText("textViewStatusIntro",Html.fromHtml(statusData.intro));
			setText("textViewStatusHobby",Html.fromHtml(statusData.hobby));
			setMovementMethod("textViewStatusGun");
			setMovementMethod("textViewStatusChar");
			setMovementMethod("textViewStatusParam");
			setMovementMethod("textViewStatusState");
			setMovementMethod("textViewStatusTitle");
			setMovementMethod("textViewStatusGold");
			setMovementMethod("textViewStatusPoint");
			setMovementMethod("textViewStatusEquip");
			setMovementMethod("textViewStatusOption");
			setMovementMethod("textViewStatusComment");
			setMovementMethod("textViewStatusIntro");
			setMovementMethod("textViewStatusHobby");
			// ステータス画像
			ImageView v1 = ((ImageView) getView("imageViewStatusPlayer"));
			if (v1 != null) {
				// Two images fit across: (width - 8 dp) / 2, so 528 px on a 1080 px screen at
				// density 3, and 597 px tall by ratio.
				int plateWidth = (displayWidth - (int) (scale * 8.0f + 0.5f)) / 2;
				resizeStatusView(v1,plateWidth,1);
				v1.setImageBitmap(null);
				v1.setImageBitmap(playerBitmap);
				// The avatar hint text covers the image with the same size until the image is
				// tapped once.
				if(!avatarTaped){
					resizeStatusView(getView("textViewStatusAvatarTap"),plateWidth,1);
					setVisibility("textViewStatusAvatarTap",View.VISIBLE);
				}
			}
			/** 図鑑・履歴のタップ誘導矢印の表示 */
			if (!zukanTaped || !rirekiTaped) {
				// Builds the arrow overlay once, then shows only the arrows whose item has not
				// been tapped yet.
				setOverlayView2();
				if (zukanTaped) {
					imageViewZukanTapArrow.setVisibility(View.GONE);
				} else {
					imageViewZukanTapArrow.setVisibility(View.VISIBLE);
				}
				if (rirekiTaped) {
					imageViewRirekiTapArrow.setVisibility(View.GONE);
				} else {
					imageViewRirekiTapArrow.setVisibility(View.VISIBLE);
				}
				startAlpha2();
			}
			// The own chart is asked for by customer id.
			radarChartUrl = getAbsoluteUrl(radarChartUrlBase) + "&customerid="+userData.customerId;
			/** スクロールタッチ登録 */
			setOnTouchListener("scrollView");
			setOnLongClickListener("imageViewBanner1");
			setOnLongClickListener("imageViewBanner2");
			setOnLongClickListener("imageViewBanner3");
			setOnLongClickListener("imageViewBanner4");
			setImageResource("imageViewStatusButton6","ui2_f_status_button6_" + statusData.jyusyouImgNum);
			// A tab requested by a back path opens that tab here.
			if(tabView != null){
				if(tabView.equals("equip")){
					onClickChangeStatusBottom(getView("textViewChangeStatusEquip"));
				}else
				if(tabView.equals("pr")){
					onClickChangeStatusBottom(getView("textViewChangeStatusPR"));
				}
			}
			// プレートの高さは表示幅に対して 852:80
			double width = (double)displayWidth;
			// Plates are 80/852 of the width: 101 px on a 1080 px screen.
			int height = (int)( width / 852.0 * 80.0 );
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params1.setMargins(0, Util.dipToPx(context, 7), 0,0);
			setLayoutParams("linearLayoutPlate1",params1);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params2.setMargins(0, Util.dipToPx(context, 7), 0,0);
			setLayoutParams("linearLayoutPlate2",params2);
			loadPlate();
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// プレート画像削除
	private void deleteBitmapPlate(){
		// Frees the previous plates before new ones are downloaded.
		Util.deleteBitmap(plateBitmap1);
		Util.deleteBitmap(plateBitmap2);
		Util.deleteBitmap(plateBitmap3);
		Util.deleteBitmap(plateBitmap4);
		Util.deleteBitmap(plateBitmap5);
		Util.deleteBitmap(plateBitmap6);
	}

	// プレート画像をダウンロード
	private void loadBitmapPlate(){
		// Runs in the plate task's background step. An empty path skips that slot, which then
		// keeps whatever deleteBitmapPlate left.
		try{
			if(statusData != null){
				if(!statusData.plate1Img.equals(""))plateBitmap1 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate1Img));
				if(!statusData.plate2Img.equals(""))plateBitmap2 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate2Img));
				if(!statusData.plate3Img.equals(""))plateBitmap3 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate3Img));
				if(!statusData.plate4Img.equals(""))plateBitmap4 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate4Img));
				if(!statusData.plate5Img.equals(""))plateBitmap5 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate5Img));
				if(!statusData.plate6Img.equals(""))plateBitmap6 = Util.getImageBitmap(getAbsoluteUrl(statusData.plate6Img));
			}
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// プレート画像を表示
	private void setBitmapPlate(){
		// Sets only the slots that have a path, on the main thread.
		try{
			if(statusData != null){
				if(!statusData.plate1Img.equals(""))setImageBitmap("imageViewStatusPlate1",plateBitmap1);
				if(!statusData.plate2Img.equals(""))setImageBitmap("imageViewStatusPlate2",plateBitmap2);
				if(!statusData.plate3Img.equals(""))setImageBitmap("imageViewStatusPlate3",plateBitmap3);
				if(!statusData.plate4Img.equals(""))setImageBitmap("imageViewStatusPlate4",plateBitmap4);
				if(!statusData.plate5Img.equals(""))setImageBitmap("imageViewStatusPlate5",plateBitmap5);
				if(!statusData.plate6Img.equals(""))setImageBitmap("imageViewStatusPlate6",plateBitmap6);
			}
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// プレート画像をダウンロード(非同期タスク)
	private void loadPlate(){
		// Starts the plate task: delete, download, then show.
		try{
			new loadPlateAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}catch(final RejectedExecutionException e){
			e.printStackTrace();
		}
	}

	// 友達のステータス画面の設定
	private void setFriendStatus(){
		// Builds the friend status screen from friendStatusData, with the same image, tab and
		// plate handling as the own screen.
		try{
			// 各項目
			if(friendStatusData != null){
				setText("textViewStatusGun",Html.fromHtml(friendStatusData.gun));
				setText("textViewStatusChar",Html.fromHtml(friendStatusData.character));
				setText("textViewStatusParam",Html.fromHtml(friendStatusData.param));
				setText("textViewStatusState",Html.fromHtml(friendStatusData.state));
				setText("textViewStatusTitle",Html.fromHtml(friendStatusData.title));
				setText("textViewStatusPoint",Html.fromHtml(friendStatusData.point));
				setText("textViewStatusEquip",Html.fromHtml(friendStatusData.equip));
				setText("textViewStatusOption",Html.fromHtml(friendStatusData.option));
				setText("textViewStatusComment",Html.fromHtml(friendStatusData.comment));
				setText("textViewStatusIntro",Html.fromHtml(friendStatusData.intro));
				setText("textViewStatusHobby",Html.fromHtml(friendStatusData.hobby));
				setText("textViewStatusSetting",Html.fromHtml(friendStatusData.setting));
				setMovementMethod("textViewStatusGun");
				setMovementMethod("textViewStatusChar");
				setMovementMethod("textViewStatusParam");
				setMovementMethod("textViewStatusState");
				setMovementMethod("textViewStatusTitle");
				setMovementMethod("textViewStatusPoint");
				setMovementMethod("textViewStatusEquip");
				setMovementMethod("textViewStatusOption");
				setMovementMethod("textViewStatusComment");
				setMovementMethod("textViewStatusIntro");
				setMovementMethod("textViewStatusHobby");
				setMovementMethod("textViewStatusSetting");
			}
			// ステータス画像
			ImageView v1 = (ImageView) getView("imageViewStatusFriend");
			if (v1 != null) {
				int plateWidth = (displayWidth - (int) (scale * 8.0f + 0.5f)) / 2;
				// The friend image uses LinearLayout params, while the own status image uses
				// RelativeLayout params.
				resizeStatusView(v1,plateWidth,0);
				v1.setImageBitmap(null);
				v1.setImageBitmap(playerBitmap);
			}
			// The friend chart is asked for by fcid.
			radarChartUrl = getAbsoluteUrl(radarChartUrlBase) + "&fcid="+fcid;
			/** スクロールタッチ登録 */
			setOnTouchListener("scrollView");
			setOnLongClickListener("imageViewBanner1");
			setOnLongClickListener("imageViewBanner2");
			setOnLongClickListener("imageViewBanner3");
			setOnLongClickListener("imageViewBanner4");
			if(tabView != null){
				if(tabView.equals("equip")){
					onClickChangeStatusBottom(getView("textViewChangeStatusEquip"));
				}else
				if(tabView.equals("pr")){
					onClickChangeStatusBottom(getView("textViewChangeStatusPR"));
				}
			}

			// プレートの高さは表示幅に対して 852:80
			double width = (double)displayWidth;
			int height = (int)( width / 852.0 * 80.0 );
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params1.setMargins(0, Util.dipToPx(context, 7), 0,0);
			setLayoutParams("linearLayoutPlate1",params1);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params2.setMargins(0, Util.dipToPx(context, 7), 0,0);
			setLayoutParams("linearLayoutPlate2",params2);
			/** プレートの設定 */
			loadFriendPlate();
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// 友達プレート画像をダウンロード
	private void loadBitmapPlateFriend(){
		// Background download of the friend's plates, into the same six fields.
		try{
			if(friendStatusData != null){
				if(!friendStatusData.plate1Img.equals(""))plateBitmap1 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate1Img));
				if(!friendStatusData.plate2Img.equals(""))plateBitmap2 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate2Img));
				if(!friendStatusData.plate3Img.equals(""))plateBitmap3 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate3Img));
				if(!friendStatusData.plate4Img.equals(""))plateBitmap4 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate4Img));
				if(!friendStatusData.plate5Img.equals(""))plateBitmap5 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate5Img));
				if(!friendStatusData.plate6Img.equals(""))plateBitmap6 = Util.getImageBitmap(getAbsoluteUrl(friendStatusData.plate6Img));
			}
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// 友達プレート画像を表示
	private void setBitmapPlateFriend(){
		// Shows the friend's plates on the main thread.
		try{
			if(friendStatusData != null){
				if(!friendStatusData.plate1Img.equals(""))setImageBitmap("imageViewStatusPlate1",plateBitmap1);
				if(!friendStatusData.plate2Img.equals(""))setImageBitmap("imageViewStatusPlate2",plateBitmap2);
				if(!friendStatusData.plate3Img.equals(""))setImageBitmap("imageViewStatusPlate3",plateBitmap3);
				if(!friendStatusData.plate4Img.equals(""))setImageBitmap("imageViewStatusPlate4",plateBitmap4);
				if(!friendStatusData.plate5Img.equals(""))setImageBitmap("imageViewStatusPlate5",plateBitmap5);
				if(!friendStatusData.plate6Img.equals(""))setImageBitmap("imageViewStatusPlate6",plateBitmap6);
			}
		}catch(final RuntimeException e){
			e.printStackTrace();
		}
	}

	// 友達プレート画像をダウンロード(非同期タスク)
	private void loadFriendPlate(){
		// Starts the friend plate task.
		try{
			new loadFriendPlateAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}catch(final RejectedExecutionException e){
			e.printStackTrace();
		}
	}

	// gunステータス画面の設定
	private void setGunStatus(){
		// 各項目
		ProgressBar bar = (ProgressBar) getView("progressBar06");
		// The bar shows the gun boss HP.
		if (bar != null) {
			bar.setProgress(gunStatusData.gunBossHp);
		}
		setText("textViewGunStatusInfo",Html.fromHtml(gunStatusData.info));
		setText("textViewGunStatusMember",Html.fromHtml(gunStatusData.member));
		setText("textViewGunStatusStateExp",Html.fromHtml(gunStatusData.exp));
		setText("textViewGunStatusStateJoin",Html.fromHtml(gunStatusData.join));
		setText("textViewGunStatusEvent",Html.fromHtml(gunStatusData.event));
		setText("textViewGunStatusGold",Html.fromHtml(gunStatusData.gold));
		setText("textViewGunStatusCapture",Html.fromHtml(gunStatusData.capture));
		setText("textViewGunStatusGunBattle",Html.fromHtml(gunStatusData.gunBattle));
		setText("textViewGunStatusGunBossBattle",Html.fromHtml(gunStatusData.gunBossBattle));
		setMovementMethod("textViewGunStatusInfo");
		setMovementMethod("textViewGunStatusMember");
		setMovementMethod("textViewGunStatusStateJoin");
		setMovementMethod("textViewGunStatusEvent");
		setMovementMethod("textViewGunStatusGold");
		setMovementMethod("textViewGunStatusCapture");
		setMovementMethod("textViewGunStatusGunBattle");
		setMovementMethod("textViewGunStatusGunBossBattle");
		// The user's own gun hides the join button; another gun disables both capture tabs.
		if(gunId == uiData.gunId){
			setVisibility("textViewGunStatusNyuudan",View.GONE);
		}else{
			setClickable("ImageViewChangeGunStatusCapture",false);
			setClickable("ImageViewChangeGunStatusCapture2",false);
		}
		// ステータス画像
		ImageView v1 = (ImageView) getView("imageViewGunStatus");
		if (v1 != null) {
			resizeStatusView(v1,(displayWidth - (int) (scale * 8.0f + 0.5f)) / 2,0);
			v1.setImageBitmap(null);
			v1.setImageBitmap(playerBitmap);
		}
		radarChartUrl = getAbsoluteUrl(radarChartUrlBase) + "&fcid="+fcid;
		/** スクロールタッチ登録 */
		setOnTouchListener("scrollView");
		// A tab requested by a back path opens that tab.
		if(tabView != null){
			if(tabView.equals("join")){
				onClickChangeGunStatusBottom(getView("ImageViewChangeGunStatusJoin"));
			}else if(tabView.equals("event")){
				onClickChangeGunStatusBottom(getView("ImageViewChangeGunStatusEvent"));
			}else if(tabView.equals("capture")){
				onClickChangeGunStatusBottom(getView("ImageViewChangeGunStatusCapture"));
			}else if(tabView.equals("ranking")){
				onClickChangeGunStatusBottom(getView("imageViewChangeGunStatusRanking"));
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// ツールボックスを表示
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private void setToolbox() {
		// Fills every toolbox section and links them through the shared link handler.
		setText("textViewToolboxSeed", Html.fromHtml(toolboxData.seed));
		setText("textViewToolboxkiller", Html.fromHtml(toolboxData.killer));
		setText("textViewToolboxEtcBasic", Html.fromHtml(toolboxData.etcBasic));

		setText("textViewToolboxWater", Html.fromHtml(toolboxData.water));
		setText("textViewToolboxTreeNuts", Html.fromHtml(toolboxData.treeNuts));

		setText("textViewToolboxKeyItem", Html.fromHtml(toolboxData.keyItem));
		setText("textViewToolboxEmblem", Html.fromHtml(toolboxData.emblem));
		setText("textViewToolboxKingItem", Html.fromHtml(toolboxData.kingItem));
		setText("textViewToolboxCollection", Html.fromHtml(toolboxData.collection));
		setText("textViewToolboxLimitedCollection", Html.fromHtml(toolboxData.limitedCollection));

		setText("textViewToolboxTicket", Html.fromHtml(toolboxData.ticket));
		setText("textViewToolboxMedal", Html.fromHtml(toolboxData.medal));
		setText("textViewToolboxFood", Html.fromHtml(toolboxData.food));
		setText("textViewToolboxPremium", Html.fromHtml(toolboxData.premium));
		setText("textViewToolboxEtcShouhi", Html.fromHtml(toolboxData.etcShouhi));

		setText("textViewToolboxRoyaleW", Html.fromHtml(toolboxData.royaleW));
		setText("textViewToolboxRoyaleS", Html.fromHtml(toolboxData.royaleS));
		setText("textViewToolboxGunBossW", Html.fromHtml(toolboxData.gunBossW));
		setText("textViewToolboxGunBossS", Html.fromHtml(toolboxData.gunBossS));
		setText("textViewToolboxNakamaW", Html.fromHtml(toolboxData.nakamaW));
		setText("textViewToolboxNakamaS", Html.fromHtml(toolboxData.nakamaS));

		setText("textViewToolboxPresentW", Html.fromHtml(toolboxData.presentW));
		setText("textViewToolboxPresentS", Html.fromHtml(toolboxData.presentS));
		setText("textViewToolboxLimitedPresentW", Html.fromHtml(toolboxData.limitedPresentW));
		setText("textViewToolboxLimitedPresentS", Html.fromHtml(toolboxData.limitedPresentS));
		setText("textViewToolboxSpecialPresent", Html.fromHtml(toolboxData.specialPresent));

		setText("textViewToolboxOnlineBattle", Html.fromHtml(toolboxData.onlineBattle));

		setMovementMethod("textViewToolboxSeed");
		setMovementMethod("textViewToolboxkiller");
		setMovementMethod("textViewToolboxEtcBasic");

		setMovementMethod("textViewToolboxWater");
		setMovementMethod("textViewToolboxTreeNuts");

		setMovementMethod("textViewToolboxKeyItem");
		setMovementMethod("textViewToolboxEmblem");
		setMovementMethod("textViewToolboxKingItem");
		setMovementMethod("textViewToolboxCollection");
		setMovementMethod("textViewToolboxLimitedCollection");

		setMovementMethod("textViewToolboxTicket");
		setMovementMethod("textViewToolboxMedal");
		setMovementMethod("textViewToolboxFood");
		setMovementMethod("textViewToolboxPremium");
		setMovementMethod("textViewToolboxEtcShouhi");

		setMovementMethod("textViewToolboxRoyaleW");
		setMovementMethod("textViewToolboxRoyaleS");
		setMovementMethod("textViewToolboxGunBossW");
		setMovementMethod("textViewToolboxGunBossS");
		setMovementMethod("textViewToolboxNakamaW");
		setMovementMethod("textViewToolboxNakamaS");

		setMovementMethod("textViewToolboxPresentW");
		setMovementMethod("textViewToolboxPresentS");
		setMovementMethod("textViewToolboxLimitedPresentW");
		setMovementMethod("textViewToolboxLimitedPresentS");
		setMovementMethod("textViewToolboxSpecialPresent");

		setMovementMethod("textViewToolboxOnlineBattle");

		setOnTouchListener("scrollView");

		setOnLongClickListener("imageViewBanner1");
		setOnLongClickListener("imageViewBanner2");
		setOnLongClickListener("imageViewBanner3");
		setOnLongClickListener("imageViewBanner4");

		// Back paths choose tabs 1, 2, 4 or 5; tab 3 has no path and stays on the default.
		if (tabView != null) {
			if (tabView.equals("basic")) {
				onClickChangeToolbox(getView("textViewToolbox1"));
			} else if (tabView.equals("collect")) {
				onClickChangeToolbox(getView("textViewToolbox2"));
			} else if (tabView.equals("action")) {
				onClickChangeToolbox(getView("textViewToolbox4"));
			} else if (tabView.equals("present")) {
				onClickChangeToolbox(getView("textViewToolbox5"));
			}
		}
	}

	/**
	 * Switches between the skill and equip panels with the same back handling as the other tabs.
	 */
	public void onClickChangeMonsterBottom(View view) {
		startSe11();
		if (backView == false) setBackUrl(false, currentUrl);
		else backView = false;
		switch (view.getId()) {
			// モンスター詳細
			case R.id.textViewChangeMonsterSkill:
				setImageResource("textViewChangeMonsterSkill", "ui2_monster_b_tab1_selected");
				setImageResource("textViewChangeMonsterEquip", "ui2_monster_b_tab2");
				setVisibility("linearLayoutMonsterSkill", View.VISIBLE);
				setVisibility("linearLayoutMonsterEquip", View.GONE);
				currentUrl = getNativeUrl(menuLayoutNext);
				break;
			case R.id.textViewChangeMonsterEquip:
				setImageResource("textViewChangeMonsterSkill", "ui2_monster_b_tab1");
				setImageResource("textViewChangeMonsterEquip", "ui2_monster_b_tab2_selected");
				setVisibility("linearLayoutMonsterSkill", View.GONE);
				setVisibility("linearLayoutMonsterEquip", View.VISIBLE);
				currentUrl = getNativeUrl(menuLayoutNext) + "/equip";
				break;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// モンスター詳細を表示
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private void setMonster() {
		// Fills the monster screen and its image; a non-null tabView always selects the equip tab.
		setText("textViewMonsterChar", Html.fromHtml(monsterData.character));
		setText("textViewMonsterType", Html.fromHtml(monsterData.type));
		setText("textViewMonsterSenreki", Html.fromHtml(monsterData.senreki));
		setText("textViewMonsterParam", Html.fromHtml(monsterData.param));
		setText("textViewMonsterSkill", Html.fromHtml(monsterData.skill));
		setText("textViewMonsterSkillLv", Html.fromHtml(monsterData.skillLv));
		setText("textViewMonsterEquip", Html.fromHtml(monsterData.equip));
		setText("textViewMonsterSeed", Html.fromHtml(monsterData.seed));

		setMovementMethod("textViewMonsterChar");
		setMovementMethod("textViewMonsterType");
		setMovementMethod("textViewMonsterSenreki");
		setMovementMethod("textViewMonsterParam");
		setMovementMethod("textViewMonsterSkill");
		setMovementMethod("textViewMonsterSkillLv");
		setMovementMethod("textViewMonsterEquip");
		setMovementMethod("textViewMonsterSeed");

		ImageView monsterImageView = (ImageView) getView("imageViewMonsterMonster");
		if (monsterImageView != null) {
			// Two images across, with an 18 dp gap allowance, in the 230:260 ratio.
			resizeStatusView(monsterImageView, (displayWidth - (int) ((18 * scale) + 0.5f)) / 2, 0);
			monsterImageView.setImageBitmap(null);
			monsterImageView.setImageBitmap(monsterBitmap);
		}

		if (tabView != null) {
			onClickChangeMonsterBottom(getView("textViewChangeMonsterEquip"));
		}
	}

	/**
	 * Overload for HTML text; a missing view is skipped.
	 */
	private void setText(String id, Spanned text) {
		TextView textView = (TextView) getView(id);
		if (textView != null) textView.setText(text);
	}

	/**
	 * Makes links in the text tappable through onUrlClick.
	 */
	private void setMovementMethod(String id) {
		TextView textView = (TextView) getView(id);
		if (textView != null) textView.setMovementMethod(mutableLinkMovementMethod);
	}

	private void setClickable(String id, boolean value) {
		View view = getView(id);
		if (view != null) view.setClickable(value);
	}

	private void setProgress(String id, int value) {
		ProgressBar progressBar = (ProgressBar) getView(id);
		if (progressBar != null) progressBar.setProgress(value);
	}

	/**
	 * Calls with a String resolve here rather than to Activity.setTitle, so the text goes to the
	 * title label in the layout.
	 */
	private void setTitle(String strTitle) {
		setText("textViewTitle", strTitle);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Webページを開く
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickWeb(View v) {
		// Opens the page mapped to the tapped view, with its sound.
		String url = getAbsoluteUrl(getOnClickUrl(v.getId()));
		checkUrlSound(url);
		loadUrl2(url);
	}

	/**
	 * Opens a relative or absolute URL in the main WebView, with the session added and any page
	 * sound.
	 */
	private void onClickWeb(String url) {
		url = getAbsoluteUrl(url);
		checkUrlSound(url);
		loadUrl2(url);
	}

	/**
	 * Opens the URL in an outside viewer.
	 */
	private void onClickWebBrowser(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAbsoluteUrl(url))));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Webページを開く（フレンド用）
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickWebFriend(View v) {
		// Friend pages: cheering adds the friend as id, plays a sound and refreshes the header;
		// every other action adds fcid. The URL already has a "?", so "&" is correct.
		String url = getAbsoluteUrl(getOnClickUrl(v.getId()));
		switch (v.getId()) {
			case R.id.imageViewFriendStatusButton2:
			case R.id.textViewMenuItemOuen:
				// 応援設定
				url += "&id=" + fcid;
				startSe("se53");
				loadUiJson();
				break;
			default:
				url += "&fcid=" + fcid;
				break;
		}
		loadUrl2(url);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// マッチング処理
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickMatching(View view) {
		// Only the battle-7 header icon has a matching URL; any other id leaves 0, which maps to
		// the default page.
		int onlineBattleId = 0;
		switch (view.getId()) {
			case R.id.imageViewHeaderMenu7:
				onlineBattleId = R.id.imageViewHeaderMenu7;
				break;
		}

		startSe11();
		String url = getOnClickUrl(onlineBattleId);
		viewer.showDialogMatchingStart(url);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// オンラインバトルの開催状況に応じたページを開く
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickWebTime(View view) {
		// Opens the battle page while that battle is on, otherwise that slot's boss page.
		int onlineBattleId = 0;
		switch (view.getId()) {
			case R.id.imageViewStatusPlate1:
			case R.id.imageViewHeaderMenu1:
				onlineBattleId = uiData.onlineBattle1Enable ? R.id.imageViewHeaderMenu1 : R.id.imageViewMypageBannerRTBBoss;
				break;
			case R.id.imageViewStatusPlate2:
			case R.id.imageViewHeaderMenu2:
				onlineBattleId = uiData.onlineBattle2Enable ? R.id.imageViewHeaderMenu2 : R.id.imageViewMypageBannerPZBBoss;
				break;
			case R.id.imageViewStatusPlate3:
			case R.id.imageViewHeaderMenu3:
				onlineBattleId = uiData.onlineBattle3Enable ? R.id.imageViewHeaderMenu3 : R.id.imageViewMypageBannerTCBBoss;
				break;
			case R.id.imageViewStatusPlate4:
			case R.id.imageViewHeaderMenu4:
				onlineBattleId = uiData.onlineBattle4Enable ? R.id.imageViewHeaderMenu4 : R.id.imageViewMypageBannerCRBBoss;
				break;
			case R.id.imageViewStatusPlate5:
			case R.id.imageViewHeaderMenu5:
				onlineBattleId = uiData.onlineBattle5Enable ? R.id.imageViewHeaderMenu5 : R.id.imageViewMypageBannerACBBoss;
				break;
		}

		String url = getAbsoluteUrl(getOnClickUrl(onlineBattleId));
		checkUrlSound(url);
		loadUrl2(url);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// メニューやWebページを開く
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void onClickWebEx(View v) {
		// Opens what a mypage, menu or gun item links to. Some items go straight to native screens
		// or billing and return. Others set bootUrl and bootActivity; a non-zero bootActivity with
		// a boot URL is fetched first and then opens a native activity.
		bootActivity = 0;
		String bootUrl = "";
		String jingleName = "";
		switch (v.getId()) {
			case R.id.imageViewMypageHelp: {
				bootUrl = mypageData.helpUrl;
				bootActivity = 0;
			}
			break;
			case R.id.textViewGunStatusNyuudan: {
				bootUrl = gunStatusData.nyuudanUrl;
				bootActivity = 0;
			}
			break;
			case R.id.textViewMenuItemDungeon: {
				bootUrl = mypageData.danUrl;
				bootActivity = 3;
				// The first tap on each quest entry records its hint and stops the arrows.
				if (quest2Taped == false) {
					saveConfig2(7);
					stopAlpha2();
				}
			}
			break;
			case R.id.textViewMenuItemField: {
				bootUrl = getAbsoluteUrl(getOnClickUrl(v.getId()));
				bootActivity = 0;
				if (quest3Taped == false) {
					saveConfig2(8);
					stopAlpha2();
				}
			}
			break;
			case R.id.textViewMenuItemSlot: {
				showSlot();
				return;
			}
			case R.id.textViewMenuItemPoker: {
				showPoker();
				return;
			}
			case R.id.textViewMenuItemBlackjack: {
				showBlackjack();
				return;
			}
			case R.id.textViewMenuItemUranai: {
				showUranai();
				return;
			}
			case R.id.textViewMenuItemDoraris: {
				showTetris();
				return;
			}
			case R.id.textViewMenuItemEtcChangeUi: {
				showChangeUiDialog();
				return;
			}
			case R.id.textViewFooter0:
				startSe("se97");
				fcid = "";
				menuLayoutNext = "ui2_mypage";
				showMypage();
				return;
			case R.id.textViewFooter1:
			case R.id.textViewMenuItemEtcStatus:
				menuLayoutNext = "ui2_status";
				showMypage();
				return;
			case R.id.textViewFooter4:
			case R.id.imageViewMenuItemGoldBuy:
			case R.id.linearLayoutMenuBuy:
			case R.id.imageViewBanner2:
				startSe11();
				// The buy link either opens native billing for pay3.php or opens in an outside
				// viewer.
				if (userData.buyUrl.contains("pay3.php")) {
					showInAppBilling("pay3.php");
				} else {
					onClickWebBrowser(userData.buyUrl);
				}
				return;
			case R.id.textViewFooter5:
			case R.id.textViewMenuItemShopTeiki:
			case R.id.imageViewBanner4:
				startSe11();
				// The subscription link goes to an outside viewer with app=no, or to native
				// billing with app=native; any other value does nothing.
				if (userData.teikiUrl.contains("app=no")) {
					onClickWebBrowser(userData.teikiUrl);
				} else if (userData.teikiUrl.contains("app=native")) {
					showInAppBilling("pay5.php");
				}
				return;
			case R.id.imageViewMypageNewMail: {
				bootUrl = mypageData.newMail;
				bootActivity = 0;
			}
			break;
			case R.id.imageViewMypageNewOuen: {
				bootUrl = mypageData.newOuen;
				bootActivity = 0;
			}
			break;
			case R.id.textViewMenuItemMonsterBattle: {
				bootUrl = mypageData.battleUrl;
				bootActivity = 0;
			}
			break;
			case R.id.textViewMenuItemStory: {
				bootUrl = getAbsoluteUrl(getOnClickUrl(v.getId()));
				bootActivity = 0;
				if (quest1Taped == false) {
					saveConfig2(6);
					stopAlpha2();
				}
			}
			break;
			case R.id.imageViewMypageNewGacha: {
				bootUrl = mypageData.newGacha;
				bootActivity = 0;
			}
			break;
			case R.id.imageViewMypageNewGuild: {
				bootUrl = mypageData.newGuild;
				bootActivity = 0;
			}
			break;
			case R.id.imageViewMypageNewDengon: {
				bootUrl = mypageData.newDengon;
				bootActivity = 0;
			}
			break;
			case R.id.imageViewMypageNewBattle: {
				bootUrl = mypageData.newBattle;
				bootActivity = 0;
			}
			break;
			case R.id.textViewMenuItemGunZukan:
				bootUrl = gunStatusData.bossZukanUrl;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemGunBbs1:
				bootUrl = gunStatusData.bbs1Url;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemGunBbs2:
				bootUrl = gunStatusData.bbs2Url;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemGunBbs3:
				bootUrl = gunStatusData.bbs3Url;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemGunBbs4:
				bootUrl = gunStatusData.bbs4Url;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemGunCommand:
				bootUrl = gunStatusData.commandUrl;
				break;
			case R.id.textViewMenuItemGunDattai:
				if (gunId == uiData.gunId) {
					bootUrl = gunStatusData.nyuudanUrl;
				} else {
					bootUrl = gunStatusData.dattaiUrl;
				}
				break;
			case R.id.textViewMenuItemGunJusyou:
				bootUrl = gunStatusData.jusyouUrl;
				break;
			// 図鑑
			case R.id.textViewMenuItemEtcZukan:
				menuLayoutNext = "ui2_status_zukan";
				showMypage();
				return;
			case R.id.textViewMenuItemZukan6:
				showEnemyBook("fcid=" + fcid);
				return;
			case R.id.textViewMenuItemEtcRireki:
				menuLayoutNext = "ui2_status_rireki";
				showMypage();
				return;
			case R.id.linearLayoutMenuAction:
				showDialogWeb("web_dialog=" + getOnClickUrl(R.id.linearLayoutMenuAction), 1);
				return;
			case R.id.imageViewMypageNewPresent:
				bootUrl = mypageData.newPresent;
				bootActivity = 0;
				break;
			case R.id.imageViewMypageNewInfo:
				bootUrl = mypageData.newInfo;
				bootActivity = 0;
				break;
			case R.id.textViewMenuItemTraining:
				bootUrl = mypageData.trUrl;
				bootActivity = 0;
				break;
			case R.id.linearLayoutMenuPlayList:
				bootUrl = getAbsoluteUrl(getOnClickUrl(v.getId()));
				if (playlistTaped == false) saveConfig2(4);
				break;
			case R.id.linearLayoutMenuUeki:
				bootUrl = getOnClickUrl(R.id.linearLayoutMenuUeki);
				jingleName = "se67";
				break;
			case R.id.linearLayoutMenuMonsterSetting:
				bootUrl = getOnClickUrl(R.id.linearLayoutMenuMonsterSetting);
				jingleName = "se68";
				break;
			case R.id.textViewMenuItemEtcPrologue:
				showPrologue(1);
				return;
			case R.id.textViewMenuItemQuiz:
				bootUrl = mypageData.quizUrl;
				bootActivity = 0;
				break;
		}
		// Server fields that come back as "null" or empty do nothing.
		if (bootUrl.equals("null") || bootUrl.equals("")) return;
		// The boot URL is requested as type 6 behind the blocking loader, and bootActivityPost
		// runs when it returns.
		if (bootActivity != 0 && bootUrl.contains("boot.php")) {
			bootActivityUrl = bootUrl;
			showLoading2();
			core.sendRequest(6, getAbsoluteUrl(bootUrl));
		} else {
			String url = getAbsoluteUrl(bootUrl);
			// A named jingle replaces the page sound.
			if (!jingleName.isEmpty()) {
				startSe(jingleName);
			} else {
				checkUrlSound(url);
			}
			loadUrl2(url);
		}
	}

	/**
	 * Starts the switch to a mypage-container layout: mypage BGM, highlighted icon, hide
	 * animations for whatever is showing, and the data load. Message 301 hides the old views after
	 * the 240 ms animation.
	 */
	private void showMypage() {
		if (sound != null) {
			sound.startSoundAsync("bgm=15");
		}
		resetMenuImageFilter();
		setColorFilter("imageViewMenuMypage", 0x66000066);
		if (getVisibility("scrollViewMenu") == View.VISIBLE) {
			startAnimation("scrollViewMenu", hideMenuViewSet);
		} else if (getVisibility("webViewMain") == View.VISIBLE) {
			startAnimation("webViewMain", hideMenuViewSet);
		}
		if (getVisibility("relativeLayoutTitle") == View.VISIBLE) {
			startAnimation("relativeLayoutTitle", hideTitleSet);
		}
		if (scrollNavView != null && scrollNavView.getVisibility() == View.VISIBLE) {
			stopAlpha();
		}
		loadMypageJson();
		core.sendMessageDelayed(301, 240);
	}
	
	/**
	 * Runs 240 ms after showMypage, once the hide animations have finished.
	 */
	private void showMypageFinish(){
		setVisibility("relativeLayoutTitle", View.GONE);
		setVisibility("scrollViewMenu", View.GONE);
		setVisibility("webViewMain", View.GONE);
		setWebViewBlank();
	}
	
	/**
	 * Builds the mypage: long-press help on its buttons, the player image at 40% of the width,
	 * one-time hints, the text panels, new-item icons, menu button sizes and banners.
	 */
	private void setMypage() {
		setOnTouchListener("scrollView");
		setOnLongClickListener("imageViewBanner1");
		setOnLongClickListener("imageViewBanner2");
		setOnLongClickListener("imageViewBanner3");
		setOnLongClickListener("imageViewBanner4");
		setOnLongClickListener("linearLayoutMenuPlayList");
		setOnLongClickListener("linearLayoutMenuMonsterSetting");
		setOnLongClickListener("linearLayoutMenuUeki");
		setOnLongClickListener("linearLayoutMenuTouroku");
		setOnLongClickListener("linearLayoutMenuBuy");
		setOnLongClickListener("linearLayoutMenuToolbox");
		setOnLongClickListener("linearLayoutMenuPlay");
		setOnLongClickListener("linearLayoutMenuQuest");
		setOnLongClickListener("linearLayoutMenuBattle");
		setOnLongClickListener("linearLayoutMenuRanking");
		setOnLongClickListener("linearLayoutMenuAction");
		
		//プレイヤー設定
		ImageView playerImage = (ImageView) getView("imageViewMypagePlayer");
		int size = (int)((double)displayWidth * 0.4);
        if(playerBitmap != null && playerImage != null) {
            resizeStatusView(playerImage, size, 1);
            playerImage.setImageBitmap(null);
            playerImage.setImageBitmap(playerBitmap);
        }

        if(statusTaped == false) {
			//サイズ設定
			resizeStatusView(getView("textViewMypageStatusTap"), size, 1);

			//表示
			setVisibility("textViewMypageStatusTap", View.VISIBLE);
		}
		
		if(headerTaped == false){
			setOverlayView1();
		}
		
		if(playlistTaped == false){
			setVisibility("textViewMypagePlayListTap", View.VISIBLE);
		}
		
		// The quest arrow sits 20% of the width from the top, centred.
		if(questTaped == false){
			//サイズ設定
			setTapArrow("imageViewMypageQuestTapArrow", (int)((float)displayWidth * 0.2f));

			//アニメーション
			startAlpha2();
		}
		
		// The status-screen arrows are not used on the mypage, so they are hidden.
		if(zukanTaped == false || rirekiTaped == false){
			if(imageViewZukanTapArrow != null) imageViewZukanTapArrow.setVisibility(View.GONE);
			if(imageViewRirekiTapArrow != null) imageViewRirekiTapArrow.setVisibility(View.GONE);
		}

		//テキスト設定
		TextView textViewTweet = (TextView) getView("textViewMypageTweet");
		TextView textViewMessage = (TextView) getView("textViewMypageMessage");
		TextView textViewAdvice = (TextView) getView("textViewMypageAdvice");
		TextView textViewGoldRireki = (TextView) getView("textViewMypageGoldRireki");
		TextView textViewSenkyou = (TextView) getView("textViewMypageSenkyou");

		if(mypageData != null){
            // When there is a help link, the help icon replaces the tweet box.
            if(mypageData.helpUrl.equals("") == false){
                //ツイートの表示を消す
                setVisibility("relativeLayoutMypageTweet", View.GONE);

                //ヘルプアイコンを表示
                setVisibility("imageViewMypageHelp", View.VISIBLE);
            }
            
            textViewTweet.setText(Html.fromHtml(mypageData.tweet));
            textViewMessage.setText(Html.fromHtml(mypageData.message));
            textViewAdvice.setText(Html.fromHtml(mypageData.advice));
            textViewGoldRireki.setText(Html.fromHtml(mypageData.goldRireki));
            textViewSenkyou.setText(Html.fromHtml(mypageData.senkyou));
		}

		//リンクタップの処理
		textViewTweet.setMovementMethod(mutableLinkMovementMethod);
		textViewMessage.setMovementMethod(mutableLinkMovementMethod);
		textViewAdvice.setMovementMethod(mutableLinkMovementMethod);
		textViewGoldRireki.setMovementMethod(mutableLinkMovementMethod);
		textViewSenkyou.setMovementMethod(mutableLinkMovementMethod);

        //テキストの位置調整
        int padding = (int)((double)displayWidth * 0.04);
        int margin = (int)((double)displayWidth * 0.06);
        // Paddings are fractions of the width, so the text lines up with the panel art at any
        // screen size.
        textViewTweet.setPadding((int)((double)displayWidth * 0.11), 0, (int)((double)displayWidth * 0.19), 0);
        textViewMessage.setPadding(padding, 0, padding, 0);
        textViewAdvice.setPadding((int)((double)displayWidth * 0.08), 0, (int)((double)displayWidth * 0.08), 0);
        textViewGoldRireki.setPadding((int)((double)displayWidth * 0.08), 0, (int)((double)displayWidth * 0.08), 0);
        textViewSenkyou.setPadding((int)((double)displayWidth * 0.08), 0, (int)((double)displayWidth * 0.08), 0);
        resizeMypageView4(textViewMessage, margin);
        margin = (int)((double)displayWidth * 0.12);
        resizeMypageView4(textViewAdvice, margin);
        resizeMypageView4(textViewGoldRireki, margin);
        resizeMypageView4(textViewSenkyou, margin);

        //登録の新着アイコン
        size = (int)((double)displayWidth / 72 * 20);
        // Places the registration badge. On a 1080 px screen, size is 300, the badge is 216 wide
        // and 88 tall, top is 60 and left is 84, halved to margins of 42 and 30.
        int height = (int)((double)displayWidth / 5.0);
        int width = (int)((double)height / 98 * 40);
        int top = (int)((double)size / 348 * 172) - width;
        int left = size - height;
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(height, width);
        param.setMargins((int)((double)left * 0.5), (int)((double)top * 0.5), 0, 0);
        setLayoutParams("imageViewMainTourokuNew", param);
        if(uiData != null && uiData.afNew != 0 ) {
            setVisibility("imageViewMainTourokuNew", View.VISIBLE);
        } else {
            setVisibility("imageViewMainTourokuNew", View.INVISIBLE);
        }

        ImageView imageViewNewInfo = (ImageView)getView("imageViewMypageNewInfo");
        ImageView imageViewNewDengon = (ImageView)getView("imageViewMypageNewDengon");
        ImageView imageViewNewMail = (ImageView)getView("imageViewMypageNewMail");
        ImageView imageViewNewGacha = (ImageView)getView("imageViewMypageNewGacha");
        ImageView imageViewNewBattle = (ImageView)getView("imageViewMypageNewBattle");
        ImageView imageViewNewGuild = (ImageView)getView("imageViewMypageNewGuild");
        ImageView imageViewNewPresent = (ImageView)getView("imageViewMypageNewPresent");
        ImageView imageViewNewOuen = (ImageView)getView("imageViewMypageNewOuen");
        if(mypageData != null) {
            // Categories whose link is the string "null" have their new icons dimmed to 0.2.
            if(mypageData.newInfo.equals("null")) imageViewNewInfo.setAlpha(0.2f);
            if(mypageData.newDengon.equals("null")) imageViewNewDengon.setAlpha(0.2f);
            if(mypageData.newMail.equals("null")) imageViewNewMail.setAlpha(0.2f);
            if(mypageData.newGacha.equals("null")) imageViewNewGacha.setAlpha(0.2f);
            if(mypageData.newBattle.equals("null")) imageViewNewBattle.setAlpha(0.2f);
            if(mypageData.newGuild.equals("null")) imageViewNewGuild.setAlpha(0.2f);
            if(mypageData.newPresent.equals("null")) imageViewNewPresent.setAlpha(0.2f);
            if(mypageData.newOuen.equals("null")) imageViewNewOuen.setAlpha(0.2f);
        }

        // New icons are 8% of the width with side margins of a 4.6th of that: 86 and 18 px on a
        // 1080 px screen.
        int newIconWidth = (int)((double)displayWidth * 0.08);
        int newIconHeight = (int)((double)newIconWidth / 4.6);
        resizeMypageView2(imageViewNewInfo, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewDengon, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewMail, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewGacha, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewBattle, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewGuild, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewPresent, newIconWidth, newIconWidth, newIconHeight, 0.0f);
        resizeMypageView2(imageViewNewOuen, newIconWidth, newIconWidth, newIconHeight, 0.0f);

        resizeMypageView5(getView("imageViewMypageNewBg"), (int)((double)displayWidth * 0.01), (int)((double)displayWidth * 0.114 * -1));

        // Menu buttons are 32% by 16% of the width, 345 by 172 px on 1080; the rules place them in
        // the corners and the centre.
        resizeMypageView1(getView("linearLayoutMenuRanking"), (int)((double)displayWidth * 0.32), (int)((double)displayWidth * 0.16), 0, 0);
        resizeMypageView1(getView("linearLayoutMenuAction"), (int)((double)displayWidth * 0.32), (int)((double)displayWidth * 0.16), RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        resizeMypageView1(getView("linearLayoutMenuPlay"), (int)((double)displayWidth * 0.32), (int)((double)displayWidth * 0.16), RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        resizeMypageView1(getView("linearLayoutMenuQuest"), (int)((double)displayWidth * 0.32), (int)((double)displayWidth * 0.16), RelativeLayout.CENTER_IN_PARENT, 0);
        resizeMypageView1(getView("linearLayoutMenuBattle"), (int)((double)displayWidth * 0.32), (int)((double)displayWidth * 0.16), RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT);

        // Header 4 is 35% of the width at 45:9, 378 by 75 px on 1080.
        resizeMypageView1(getView("imageViewMypageViewHeader4"), (int)((double)displayWidth * 0.35), (int)((int)((double)displayWidth * 0.35) / 45.0 * 9), RelativeLayout.ALIGN_PARENT_RIGHT, 0);

        // The small buttons are 15% of the width at 18:7, 162 by 63 px on 1080.
        int buttonWidth = (int)((double)displayWidth * 0.15);

        int buttonHeight = (int)((double)buttonWidth / 18 * 7);
        resizeMypageView3(getView("imageViewMypageTweetButton1"), buttonWidth, buttonHeight, 0, (int)((double)displayWidth * 0.06));
        resizeMypageView3(getView("imageViewMypageGoldRirekiButton1"), buttonWidth, buttonHeight, (int)((double)displayWidth * 0.23),(int)((double)displayWidth * 0.23));
        resizeMypageView3(getView("imageViewMypageGoldRirekiButton2"), buttonWidth, buttonHeight, (int)((double)displayWidth * 0.23),(int)((double)displayWidth * 0.06));
        resizeMypageView3(getView("imageViewMypageSenkyouButton"), buttonWidth, buttonHeight, (int)((double)displayWidth * 0.23),(int)((double)displayWidth * 0.06));

        if(mypageData != null) {
            if (mypageData.messageMore.equals("disable")) {
                setVisibility("imageViewMypageMessageButton", View.GONE);
            } else {
                resizeMypageView3(getView("imageViewMypageMessageButton"), buttonWidth, buttonHeight, (int)((double)displayWidth * 0.19), (int)((double)displayWidth * 0.06));
            }
            if (mypageData.adviceMore.equals("disable")) {
                setVisibility("imageViewMypageAdviceButton", View.GONE);
            } else {
                resizeMypageView3(getView("imageViewMypageAdviceButton"), buttonWidth, buttonHeight, (int)((double)displayWidth * 0.23), (int)((double)displayWidth * 0.06));
            }
        }

		// Banners follow the hour in Tokyo, whatever the device's time zone is.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// Each banner shows a "next" image during its off hours and the plain image otherwise; for
		// example, at hour 8 CRB shows next2, PZB next2 and RTB the plain image.
		if(hour >= 0 && hour <= 5) {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb_next1");
		} else if(hour >= 7 && hour <= 9) {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb_next2");
		} else if(hour >= 11 && hour <= 15) {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb_next3");
		} else if(hour >= 17 && hour <= 19) {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb_next4");
		} else if(hour >= 21) {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb_next1");
		} else {
			setImageResource("imageViewMypageBannerCRB", "ui2_banner_crb");
		}
		if(hour >= 0 && hour <= 6) {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb_next1");
		} else if(hour >= 8 && hour <= 10) {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb_next2");
		} else if(hour >= 12 && hour <= 16) {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb_next3");
		} else if(hour >= 18 && hour <= 20) {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb_next4");
		} else if(hour >= 22) {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb_next1");
		} else {
			setImageResource("imageViewMypageBannerPZB", "ui2_banner_pzb");
		}
		if(hour >= 0 && hour <= 7) {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb_next1");
		} else if(hour >= 9 && hour <= 11) {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb_next2");
		} else if(hour >= 13 && hour <= 17) {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb_next3");
		} else if(hour >= 19 && hour <= 21) {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb_next4");
		} else if(hour >= 23) {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb_next1");
		} else {
			setImageResource("imageViewMypageBannerRTB", "ui2_banner_rtb");
		}
		if(hour >= 0 && hour <= 8) {
			setImageResource("imageViewMypageBannerACB", "ui2_banner_acb_next1");
		} else if(hour >= 10 && hour <= 12) {
			setImageResource("imageViewMypageBannerACB", "ui2_banner_acb_next2");
		} else if(hour >= 14 && hour <= 18) {
			setImageResource("imageViewMypageBannerACB", "ui2_banner_acb_next3");
		} else if(hour >= 20 && hour <= 22) {
			setImageResource("imageViewMypageBannerACB", "ui2_banner_acb_next4");
		} else {
			setImageResource("imageViewMypageBannerACB", "ui2_banner_acb");
		}

		if(hour >= 2 && hour <= 13) {
			setImageResource("imageViewMypageBannerTCB", "ui2_banner_tcb_next2");
		} else if(hour >= 16 && hour <= 23) {
			setImageResource("imageViewMypageBannerTCB", "ui2_banner_tcb_next1");
		} else {
			setImageResource("imageViewMypageBannerTCB", "ui2_banner_tcb");
		}

        // Boss banners are either active or disabled, from the header data.
        String imageNameRtb = uiData.onlineBoss1Enable ? "ui2_banner_rtb_boss" : "ui2_banner_rtb_boss_disable";
        String imageNamePzb = uiData.onlineBoss2Enable ? "ui2_banner_pzb_boss" : "ui2_banner_pzb_boss_disable";
        String imageNameTcb = uiData.onlineBoss3Enable ? "ui2_banner_tcb_boss" : "ui2_banner_tcb_boss_disable";
        String imageNameCrb = uiData.onlineBoss4Enable ? "ui2_banner_crb_boss" : "ui2_banner_crb_boss_disable";
        String imageNameAcb = uiData.onlineBoss5Enable ? "ui2_banner_acb_boss" : "ui2_banner_acb_boss_disable";
        String imageNameGun = uiData.onlineBoss6Enable ? "ui2_banner_gun" : "ui2_banner_gun_disable";
        setImageResource("imageViewMypageBannerRTBBoss", imageNameRtb);
        setImageResource("imageViewMypageBannerPZBBoss", imageNamePzb);
        setImageResource("imageViewMypageBannerTCBBoss", imageNameTcb);
        setImageResource("imageViewMypageBannerCRBBoss", imageNameCrb);
        setImageResource("imageViewMypageBannerACBBoss", imageNameAcb);
        setImageResource("imageViewMypageBannerGun", imageNameGun);
	}

	/**
	 * Opens or collapses the advice panel; its more button follows unless the server set it to
	 * "disable".
	 */
	public void onClickShowMypageAdvice(View view) {
		startSe("se77");

        if(getVisibility("textViewMypageAdvice") == View.GONE){
            //表示
            setImageResource("imageiewMypageAdvice1", "ui2_mypage_view_header1_2");
            setVisibility("imageiewMypageAdvice2", View.VISIBLE);
            setVisibility("textViewMypageAdvice", View.VISIBLE);

			if(mypageData != null){
				if(mypageData.adviceMore.equals("disable") == false) {
					setVisibility("imageViewMypageAdviceButton", View.VISIBLE);
				}
			}
        } else {
            setImageResource("imageiewMypageAdvice1", "ui2_mypage_view_header1_1");
            setVisibility("imageiewMypageAdvice2", View.GONE);
            setVisibility("textViewMypageAdvice", View.GONE);

			if(mypageData != null){
				if(mypageData.adviceMore.equals("disable") == false) {
					setVisibility("imageViewMypageAdviceButton", View.GONE);
				}
			}
        }
    }

    /**
     * Opens or collapses the gold history panel together with its two buttons.
     */
    public void onClickShowMypageGoldRireki(View view) {
		startSe("se77");

        if(getVisibility("textViewMypageGoldRireki") == View.GONE){
            //表示
            setImageResource("imageiewMypageGoldRireki1", "ui2_mypage_view_header2_2");
            setVisibility("imageiewMypageGoldRireki2", View.VISIBLE);
            setVisibility("textViewMypageGoldRireki", View.VISIBLE);
			setVisibility("imageViewMypageGoldRirekiButton1", View.VISIBLE);
			setVisibility("imageViewMypageGoldRirekiButton2", View.VISIBLE);
        } else {
            setImageResource("imageiewMypageGoldRireki1", "ui2_mypage_view_header2_1");
            setVisibility("imageiewMypageGoldRireki2", View.GONE);
            setVisibility("textViewMypageGoldRireki", View.GONE);
			setVisibility("imageViewMypageGoldRirekiButton1", View.GONE);
			setVisibility("imageViewMypageGoldRirekiButton2", View.GONE);
        }
    }

    /**
     * Opens or collapses the battle report panel together with its button.
     */
    public void onClickShowMypageSenkyou(View view) {
		startSe("se77");

        if(getVisibility("textViewMypageSenkyou") == View.GONE){
            //表示
            setImageResource("imageiewMypageSenkyou1", "ui2_mypage_view_header3_2");
            setVisibility("imageiewMypageSenkyou2", View.VISIBLE);
            setVisibility("textViewMypageSenkyou", View.VISIBLE);
			setVisibility("imageViewMypageSenkyouButton", View.VISIBLE);
        } else {
            setImageResource("imageiewMypageSenkyou1", "ui2_mypage_view_header3_1");
            setVisibility("imageiewMypageSenkyou2", View.GONE);
            setVisibility("textViewMypageSenkyou", View.GONE);
			setVisibility("imageViewMypageSenkyouButton", View.GONE);
        }
    }

    /**
     * Disables the friend community items the server marked "yes": grey background and not
     * clickable.
     */
    private void setFriendStatusMenuCom(){
        if(friendStatusData != null){
            if(friendStatusData.ouenDisable.equals("yes")) {
                setBackgroundResource("textViewMenuItemOuen", "ui2_menu_button_disable");
                setClickable("textViewMenuItemOuen", false);
            }
            if(friendStatusData.gildDisable.equals("yes")) {
                setBackgroundResource("textViewMenuItemGuild", "ui2_menu_button_disable");
                setClickable("textViewMenuItemGuild", false);
            }
            if(friendStatusData.dengonDisable.equals("yes")) {
                setBackgroundResource("textViewMenuItemDengonWrite", "ui2_menu_button_disable");
                setClickable("textViewMenuItemDengonWrite", false);
            }
            if(friendStatusData.minimailDesiable.equals("yes")) {
                setBackgroundResource("textViewMenuItemMail", "ui2_menu_button_disable");
                setClickable("textViewMenuItemMail", false);
            }
            if(friendStatusData.gunKanyuDisable.equals("yes")) {
                setBackgroundResource("textViewMenuItemGun", "ui2_menu_button_disable");
                setClickable("textViewMenuItemGun", false);
            }
            if(friendStatusData.gunShireiDisable.equals("yes")) {
                setBackgroundResource("textViewMenuItemGunShirei", "ui2_menu_button_disable");
                setClickable("textViewMenuItemGunShirei", false);
            }

        }
    }

	/**
	 * Disables the matching friend status buttons the same way and picks the award button image by
	 * number.
	 */
	private void setFriendStatusButton() {
		if (friendStatusData != null) {
			if (friendStatusData.ouenDisable.equals("yes")) {
				setImageResource("imageViewFriendStatusButton2", "ui2_f_status_button2_disable");
				setClickable("imageViewFriendStatusButton2", false);
			}
			if (friendStatusData.gildDisable.equals("yes")) {
				setImageResource("imageViewFriendStatusButton3", "ui2_f_status_button3_disable");
				setClickable("imageViewFriendStatusButton3", false);
			}
			if (friendStatusData.dengonDisable.equals("yes")) {
				setImageResource("imageViewFriendStatusButton4", "ui2_f_status_button4_disable");
				setClickable("imageViewFriendStatusButton4", false);
			}
			if (friendStatusData.minimailDesiable.equals("yes")) {
				setImageResource("imageViewFriendStatusButton5", "ui2_f_status_button5_disable");
				setClickable("imageViewFriendStatusButton5", false);
			}
			if (friendStatusData.gunKanyuDisable.equals("yes")) {
				setImageResource("imageViewFriendStatusButton1", "ui2_f_status_button1_disable");
				setClickable("imageViewFriendStatusButton1", false);
			}
			setImageResource("imageViewFriendStatusButton6", "ui2_f_status_button6_" + friendStatusData.jyusyouImgNum);
		}
	}

	/**
	 * Builds the hidden popup overlay with a 5 dp padded label; onTouch and onLongClick move and
	 * show it.
	 */
	private void setTapPop() {
		Util.log("UI2Main: setTapPop()");
		tapPopParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = Util.dipToPx(getApplicationContext(), 5);
		linearLayoutTapPop = new LinearLayout(this);
		linearLayoutTapPop.setVisibility(View.GONE);
		textViewTapPop = new TextView(this);
		textViewTapPop.setTextSize(12);
		textViewTapPop.setTextColor(Color.WHITE);
		textViewTapPop.setBackgroundResource(getId("ui2_border_main_label", "drawable"));
		textViewTapPop.setPadding(padding, padding, padding, padding);
		linearLayoutTapPop.addView(textViewTapPop, tapPopParams);
		addContentView(linearLayoutTapPop, new LinearLayout.LayoutParams(displayWidth, displayHeight));
	}

	/**
	 * Builds the chart popup: a 300 dp WebView centred over a clickable full-screen layer, for
	 * example 900 px at left 90 and top 510 on a 1080x1920 screen at density 3. A tap outside, or
	 * lifting a finger inside (action 1 is ACTION_UP), hides it.
	 */
	private void setMypageWebView(String str) {
		int boxSize = Util.dipToPx(getApplicationContext(), 300);
		int top = (displayHeight - boxSize) / 2;
		int left = (displayWidth - boxSize) / 2;
		linearLayoutMypageWebview = new LinearLayout(this);
		linearLayoutMypageWebview.setVisibility(View.GONE);
		linearLayoutMypageWebview.setPadding(left, top, 0, 0);
		linearLayoutMypageWebview.setClickable(true);
		linearLayoutMypageWebview.setBackgroundColor(-1442840576);
		linearLayoutMypageWebview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startSe("se104");
				if (linearLayoutMypageWebview != null) {
					linearLayoutMypageWebview.setVisibility(View.GONE);
				}
			}
		});
		WebView webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(false);
		settings.setSupportZoom(true);
		settings.setDefaultTextEncodingName("utf-8");
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String str) {
				// Links inside the chart stay inside the popup.
				webView.loadUrl(str);
				return true;
			}
		});
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == 1) {
					startSe("se104");
					if (linearLayoutMypageWebview != null) {
						linearLayoutMypageWebview.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
		webView.loadUrl(str);
		linearLayoutMypageWebview.addView(webView, new LinearLayout.LayoutParams(boxSize, boxSize));
		addContentView(linearLayoutMypageWebview, new LinearLayout.LayoutParams(displayWidth, displayHeight));
	}

	/**
	 * Shows or hides the chart popup. The gun tab first switches the chart URL to the gun chart.
	 * The popup keeps the URL it was built with until leaving the mypage container drops it.
	 */
	public void onClickRadarChart(View view) {
		startSe("se104");
		switch (view.getId()) {
			case R.id.imageViewChangeGunStatusGraph:
				resetGunStatusTabImage();
				((ImageView) view).setImageResource(getId("ui2_gun_status_b_tab6_selected", "drawable"));
				radarChartUrl = getAbsoluteUrl("/api/gun_radar_chart.php?gun_id=" + gunId);
				break;
			case R.id.textViewChangeStatusGraph:
				resetStatusTabImage();
				((ImageView) view).setImageResource(getId("ui2_status_b_tab4_selected", "drawable"));
				break;
		}
		if (linearLayoutMypageWebview == null) {
			setMypageWebView(radarChartUrl);
		}
		if (linearLayoutMypageWebview.getVisibility() == View.VISIBLE) {
			linearLayoutMypageWebview.setVisibility(View.GONE);
		} else {
			linearLayoutMypageWebview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Switches the background to the video. The same video already showing returns at once. If the
	 * surface is already visible the player is reloaded first; showing the surface triggers
	 * surfaceCreated, which starts playback.
	 */
	private void setMainBgVideo() {
		if (backgroundType == 2 && video2.equals(video2Next)) {
			return;
		}
		if (surfaceView == null) {
			return;
		}
		backgroundType = 2;
		video2 = video2Next;
		if (getVisibility("imageViewMainBackground") == View.VISIBLE) {
			setVisibility("imageViewMainBackground", View.GONE);
		} else if (surfaceView.getVisibility() == View.VISIBLE) {
			restartMediaPlayer();
			surfaceView.setVisibility(View.GONE);
		}
		surfaceView.setVisibility(View.VISIBLE);
	}

	/**
	 * Switches the background to bgImageNext, stopping any video. An empty name clears the image.
	 * The main background stretches to fill; other images are centre-cropped.
	 */
	private void setMainBgImage() {
		if (backgroundType == 0 && bgImage.equals(bgImageNext)) {
			return;
		}
		ImageView imageView = (ImageView) getView("imageViewMainBackground");
		if (surfaceView == null || imageView == null) {
			return;
		}
		backgroundType = 0;
		bgImage = bgImageNext;
		if (surfaceView.getVisibility() == View.VISIBLE) {
			resetMediaPlayer();
			surfaceView.setVisibility(View.GONE);
		}
		imageView.setVisibility(View.VISIBLE);
		if (bgImageNext.isEmpty()) {
			imageView.setImageDrawable(null);
			return;
		}
		imageView.setAlpha(1.0f);
		imageView.setScaleType(bgImageNext.equals("ui2_main_bg") ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
		Util.setImageBitmap(getResources(), imageView, getId(bgImageNext, "drawable"));
	}

	/**
	 * Hides the WebView and title, then loads the native data: 1 page view, 2 the mypage family.
	 * Message 302 finishes after 240 ms.
	 */
	private void showView(int i) {
		if (getVisibility("webViewMain") == View.VISIBLE) {
			startAnimation("webViewMain", hideMenuViewSet);
		}
		if (getVisibility("relativeLayoutTitle") == View.VISIBLE) {
			startAnimation("relativeLayoutTitle", hideTitleSet);
		}
		core.sendMessageDelayed(302, 240);
		if (i == 1) {
			loadPageViewJson();
		} else if (i == 2) {
			loadMypageJson();
		}
	}

	/**
	 * Runs after showView's 240 ms animation and blanks the hidden WebView.
	 */
	private void showViewFinish() {
		setVisibility("relativeLayoutTitle", View.GONE);
		setVisibility("webViewMain", View.GONE);
		setWebViewBlank();
	}

	/**
	 * Shows the scroll hint and restarts its fade loop from the start.
	 */
	private void startAlpha(int i) {
		alphaView = i;
		if (scrollNavView != null) {
			scrollNavView.setVisibility(View.VISIBLE);
		}
		if (alphaHandler != null) {
			alphaHandler.removeMessages(0);
			alphaHandler.removeMessages(1);
			alphaHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Hides the scroll hint and removes both pending fade messages.
	 */
	private void stopAlpha() {
		alphaView = 0;
		if (scrollNavView != null) {
			scrollNavView.setVisibility(View.GONE);
		}
		if (alphaHandler != null) {
			alphaHandler.removeMessages(0);
			alphaHandler.removeMessages(1);
		}
	}

	/**
	 * Restarts the tap-arrow fade loop from the start.
	 */
	private void startAlpha2() {
		if (alphaHandler2 != null) {
			alphaHandler2.removeMessages(0);
			alphaHandler2.removeMessages(1);
			alphaHandler2.sendEmptyMessage(0);
		}
	}

	/**
	 * Stops the tap-arrow fade loop; arrows keep their current visibility.
	 */
	private void stopAlpha2() {
		if (alphaHandler2 != null) {
			alphaHandler2.removeMessages(0);
			alphaHandler2.removeMessages(1);
		}
	}

	/**
	 * Starts the switch to a menu layout. Returns early when the scroll menu is showing and the
	 * next name ends with the current one. Leaving the mypage container drops its data, except for
	 * the quest, battle and play menus, whose layouts read mypageData. Message 303 finishes after
	 * 240 ms.
	 */
	private void showMenuView() {
		if (getVisibility("scrollViewMenu") == View.VISIBLE) {
			if (menuLayoutNext.endsWith(menuLayout)) {
				return;
			}
			startAnimation("scrollViewMenu", hideMenuViewSet);
		} else if (getVisibility("webViewMain") == View.VISIBLE) {
			startAnimation("webViewMain", hideMenuViewSet);
		} else if (getVisibility("linearLayoutMypage") == View.VISIBLE) {
			if (!menuLayoutNext.equals("ui2_menu_quest") && !menuLayoutNext.equals("ui2_menu_battle") && !menuLayoutNext.equals("ui2_menu_play")) {
				mypageData = null;
				statusData = null;
				monsterData = null;
				toolboxData = null;
				friendStatusData = null;
				if (linearLayoutMypageWebview != null) {
					linearLayoutMypageWebview.removeAllViews();
					linearLayoutMypageWebview = null;
				}
				if (!zukanTaped || !rirekiTaped) {
					if (imageViewZukanTapArrow != null) {
						imageViewZukanTapArrow.setVisibility(View.GONE);
					}
					if (imageViewRirekiTapArrow != null) {
						imageViewRirekiTapArrow.setVisibility(View.GONE);
					}
				}
			}
			startAnimation("linearLayoutMypage", hideWebViewSet);
		}
		if (getVisibility("relativeLayoutTitle") == View.VISIBLE) {
			startAnimation("relativeLayoutTitle", hideTitleSet);
		}
		if (scrollNavView != null && scrollNavView.getVisibility() == View.VISIBLE) {
			stopAlpha();
		}
		core.sendMessageDelayed(303, 240);
	}

	/**
	 * After the hide animation: inflates the menu, sets its title and slides the title and menu
	 * in.
	 */
	private void showMenuViewFinish() {
		setVisibility("webViewMain", View.GONE);
		setVisibility("linearLayoutMypage", View.GONE);
		setWebViewBlank();
		changeMenuLayout(menuLayoutNext);
		boolean showScrollHint = true;
		// c stays 65535 unless menuLayoutNext is one of the three layouts checked below; only
		// "ui2_menu_menu", "ui2_menu_comm" and "ui2_menu_etc" keep showScrollHint true and start the scroll
		// hint.
		char c = 65535;
		// Each hash case checks again with equals, so a different string with the same hash still
		// reaches the default case.
		switch (menuLayoutNext.hashCode()) {
			case -1969060085:
				if (menuLayoutNext.equals("ui2_menu_comm")) {
					c = 1;
					break;
				}
				break;
			case -1968771746:
				if (menuLayoutNext.equals("ui2_menu_menu")) {
					c = 0;
					break;
				}
				break;
			case 767767989:
				if (menuLayoutNext.equals("ui2_menu_etc")) {
					c = 2;
					break;
				}
				break;
		}
		switch (c) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			default:
				showScrollHint = false;
		}
		if (showScrollHint) {
			startAlpha(1);
		}
		startSe("se61");
		setText("textViewTitle", menuTitle);
		startAnimation("relativeLayoutTitle", showTitleSet);
		startAnimation("scrollViewMenu", showMenuViewSet);
	}

	/**
	 * Inflates a menu layout into the scroll view and applies its title, background, icon
	 * highlight, per-menu data and scroll hint, then records the move for back navigation.
	 */
	private void changeMenuLayout(String str) {
		try {
			menuLayout = str;

			ScrollView scrollViewMenu = (ScrollView) getView("scrollViewMenu");
			if (scrollViewMenu != null) {
				scrollViewMenu.removeAllViews();
				getLayoutInflater().inflate(getId(str, "layout"), scrollViewMenu);
				scrollViewMenu.scrollTo(0, 0);
			}

			int app = getApp();
			boolean autoScroll = true;
			boolean filter = true;
			ImageView menuImageView = null;
			switch (str) {
				case "ui2_menu_gold_get":
					menuTitle                    = getString("menuTitle2");
					bgImageNext                  = "ui2_menu_bg2";
					menuImageView                = (ImageView)getView("imageViewMenuGoldGet");
					autoScroll                   = false;
					break;
				case "ui2_menu_gacha":
					menuTitle                    = getString("menuTitle3");
					bgImageNext                  = "ui2_menu_bg3";
					menuImageView                = (ImageView)getView("imageViewMenuGacha");
					autoScroll                   = false;
					break;
				case "ui2_menu_shop":
					menuTitle                    = getString("menuTitle4");
					bgImageNext                  = "ui2_menu_bg4";
					menuImageView                = (ImageView)getView("imageViewMenuShop");
					autoScroll                   = false;
					break;
				case "ui2_menu_comm":
					menuTitle                    = getString("menuTitle5");
					bgImageNext                  = "ui2_menu_bg5";
					menuImageView                = (ImageView)getView("imageViewMenuCommunity");
					break;
				case "ui2_menu_etc":
					menuTitle                    = getString("menuTitle6");
					bgImageNext                  = "ui2_menu_bg6";
					menuImageView                = (ImageView)getView("imageViewMenuEtc");
					// Apps 2 and 13 hide the change-UI item, and the cash-out item needs
					// kankinEnable.
					if ((app == 2) || (app == 13)) {
						setVisibility("textViewMenuItemEtcChangeUi", View.GONE);
					}
					if (!userData.kankinEnable) {
						setVisibility("textViewMenuItemEtcKankin", View.GONE);
					}
					break;
				case "ui2_menu_ranking":
					menuTitle                    = getString("menuTitle10");
					bgImageNext                  = "ui2_main_bg";
					filter                       = false;
					autoScroll                   = false;
					break;
				case "ui2_menu_play":
					menuTitle                    = getString("menuTitle7");
					bgImageNext                  = "ui2_menu_bg7";
					filter                       = false;
					// The play menu reads mypageData, which showMenuView keeps alive for this
					// layout.
					setText("textViewMenuItemUranai", mypageData.uranaiText);
					setText("textViewMenuItemQuiz", mypageData.quizText);
					if (mypageData.uranaiBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemUranai", "ui2_menu_button1_disable");
					}
					if (mypageData.quizBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemQuiz", "ui2_menu_button1_disable");
					}
					if (!userData.playEnable) {
						setVisibility("textViewMenuItemBlackjack", View.GONE);
						setVisibility("textViewMenuItemPoker", View.GONE);
						setVisibility("textViewMenuItemSlot", View.GONE);
						setVisibility("textViewMenuItemDoraris", View.GONE);
						setVisibility("textViewMenuItemPlaySpace1", View.VISIBLE);
						setVisibility("textViewMenuItemPlaySpace2", View.VISIBLE);
						autoScroll = false;
					}
					break;
				case "ui2_menu_quest":
					menuTitle                    = getString("menuTitle8");
					bgImageNext                  = "ui2_menu_bg8";
					filter                       = false;
					autoScroll                   = false;
					setText("textViewMenuItemDungeon", mypageData.danText);
					setText("textViewMenuItemField", mypageData.fieldText);
					if (mypageData.danBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemDungeon", "ui2_menu_button2_disable");
					}
					if (mypageData.fieldBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemField", "ui2_menu_button2_disable");
					}
					// Shows an arrow for every quest entry not yet tapped and blinks them
					// together.
					boolean alpha2 = false;
					if (!quest1Taped) {
						setTapArrow("imageViewMypageQuest1TapArrow", 0);
						alpha2 = true;
					}
					if (!quest2Taped) {
						setTapArrow("imageViewMypageQuest2TapArrow", 0);
						alpha2 = true;
					}
					if (!quest3Taped) {
						setTapArrow("imageViewMypageQuest3TapArrow", 0);
						alpha2 = true;
					}
					if (alpha2) {
						startAlpha2();
					}
					break;
				case "ui2_menu_battle":
					menuTitle                    = getString("menuTitle9");
					bgImageNext                  = "ui2_menu_bg9";
					filter                       = false;
					autoScroll                   = false;
					setText("textViewMenuItemMonsterBattle", mypageData.mbText);
					setText("textViewMenuItemTraining", mypageData.trText);
					if (mypageData.mbBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemMonsterBattle", "ui2_menu_button3_disable");
					}
					if (mypageData.trBar.equals("disable")) {
						setBackgroundResource("textViewMenuItemTraining", "ui2_menu_button3_disable");
					}
					break;
				case "ui2_menu_menu":
				case "ui2_menu_status":
					String path;
					// menuLayout was set to str at the top, so this tells the menu page from the
					// status page.
					if (menuLayout.equals("ui2_menu_menu")) {
						path         = "/member/menu.php";
						menuTitle = getString("menuTitle11");
					} else {
						path         = "/member/st.php";
						menuTitle = getString("menuTitle12");
					}
					bgImageNext = "ui2_main_bg";
					filter      = false;
					WebView webView = (WebView) getView("webViewMenu");
					if (webView != null) {
						webView.setWebViewClient(new WebViewClientWapper());
						webView.loadUrl(getAbsoluteUrl(path));
					}
					break;
				default:
					break;
			}

			// Highlights the matching bottom menu icon; menus without an icon leave the highlights
			// alone.
			if (filter) {
				resetMenuImageFilter();
				if (menuImageView != null) {
					menuImageView.setColorFilter(0x66000066);
				}
			}
			setMainBgImage();

			if (autoScroll) {
				startAlpha(1);
			}

			// A back move just clears backView; a normal move reports the page being left.
			if (backView) {
				backView = false;
			} else {
				setBackUrl(false, currentUrl);
			}

			currentUrl = getNativeUrl(menuLayoutNext);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

    /**
     * Inflates a layout into the mypage container and runs its builder. An inflation failure
     * retries after 1 s through message 304, which carries the layout name. Builders run before
     * tabView is cleared here, so they can open the requested tab.
     */
    private void changeMypageLayout(String id) {
        LinearLayout linearLayout = (LinearLayout) getView("linearLayoutMypage");
        if (linearLayout == null) return;

        menuLayout = id;
        linearLayout.removeAllViews();
        try {
            getLayoutInflater().inflate(getId(id, "layout"), linearLayout);
        } catch (RuntimeException e) { // layout load error
            core.sendMessageDelayed(304, menuLayout, 1000);
            return;
        }
        // Layouts that scroll get the scroll hint; image and list layouts set alpha to false.
        boolean alpha = true;
        switch (id) {
            case "ui2_mypage":
                setMypage(); break;
            case "ui2_status":
                setStatus(); break;
            case "ui2_status_image":
                setStatusImageL("imageViewStatusPlayerL", playerBitmap);
                alpha = false;
                break;
            case "ui2_status_zukan":
                if (statusData != null) {
                    setText("textViewMenuItemZukan1", getString("menuItem11_1") + "（" + statusData.monsterZukanNum + "）");
                    setText("textViewMenuItemZukan2", getString("menuItem11_2") + "（" + statusData.bossZukanNum + "）");
                    setText("textViewMenuItemZukan3", getString("menuItem11_3") + "（" + statusData.kyoukanZukanNum + "）");
                    setText("textViewMenuItemZukan4", getString("menuItem11_4") + "（" + statusData.nakamaMonsterZukanNum + "）");
                    setText("textViewMenuItemZukan5", getString("menuItem11_5") + "（" + statusData.plantZukanNum + "）");
                }
                alpha = false; break;
            case "ui2_status_rireki":
                if (statusData != null) {
                    setText("textViewMenuItemJusyou", getString("menuItem12_1") + "（" + statusData.jyusyouHistNum + "）");
                    setText("textViewMenuItemShitei", getString("menuItem12_2") + "（" + statusData.shiteiHistNum + "）");
                    setText("textViewMenuItemKikaku", getString("menuItem12_3") + "（" + statusData.kikakuHistNum + "）");
                    setText("textViewMenuItemPresent", getString("menuItem12_5") + "（" + statusData.presentHistNum + "）");
                }
                break;
            case "ui2_status_toolbox":
                setToolbox(); break;
            case "ui2_friend_status":
                setFriendStatus();
                setFriendStatusButton(); break;
            case "ui2_friend_status_image":
                setStatusImageL("imageViewStatusFriendL", playerBitmap);
                alpha = false;
                break;
            case "ui2_friend_status_zukan":
                setText("textViewMenuItemZukan1", getString("menuItem11_1") + "（" + friendStatusData.monsterZukanNum + "）");
                setText("textViewMenuItemZukan2", getString("menuItem11_2") + "（" + friendStatusData.bossZukanNum + "）");
                setText("textViewMenuItemZukan3", getString("menuItem11_3") + "（" + friendStatusData.kyoukanZukanNum + "）");
                setText("textViewMenuItemZukan4", getString("menuItem11_4") + "（" + friendStatusData.nakamaMonsterZukanNum + "）");
                setText("textViewMenuItemZukan5", getString("menuItem11_5") + "（" + friendStatusData.plantZukanNum + "）");
                alpha = false; break;
            case "ui2_friend_status_rireki":
                setText("textViewMenuItemJusyou", getString("menuItem12_1") + "（" + friendStatusData.jyusyouHistNum + "）");
                setText("textViewMenuItemShitei", getString("menuItem12_2") + "（" + friendStatusData.shiteiHistNum + "）");
                setText("textViewMenuItemKikaku", getString("menuItem12_3") + "（" + friendStatusData.kikakuHistNum + "）");
                setText("textViewMenuItemPresent", getString("menuItem12_5") + "（" + friendStatusData.presentHistNum + "）");
                alpha = false; break;
            case "ui2_friend_status_toolbox":
                setToolbox(); break;
            case "ui2_friend_status_comm":
                setText("textViewMenuItemSyame", getString("menuItem13_11") + "(" + friendStatusData.syame + ")");
                setFriendStatusMenuCom(); break;
            case "ui2_monster_status":
                setMonster(); break;
            case "ui2_monster_image":
                setStatusImageL("imageViewMonsterMonsterL", monsterBitmap);
                alpha = false;
                break;
            case "ui2_page_view":
                setPageView(); break;
            case "ui2_gun_status":
                setGunStatus(); break;
            case "ui2_gun_status_bbs":
                setText("textViewMenuItemGunBbs1", getString("menuItem14_1") + "（" + gunStatusData.bbs1_num + "）");
                setText("textViewMenuItemGunBbs2", getString("menuItem14_2") + "（" + gunStatusData.bbs2_num + "）");
                setText("textViewMenuItemGunBbs3", getString("menuItem14_3") + "（" + gunStatusData.bbs3_num + "）");
                // Bulletin items are disabled for another gun or when the server turns them off:
                // board 1 also needs the union flag, and board 4 needs the message flag.
                if (gunId != uiData.gunId || gunStatusData.unionEnable == 0) {
                    setMenuItemDisable("textViewMenuItemGunBbs1");
                }
                if (gunId != uiData.gunId) {
                    setMenuItemDisable("textViewMenuItemGunBbs2");
                    setMenuItemDisable("textViewMenuItemGunBbs3");
                }
                if (gunStatusData.dengonEnable == 0) {
                    setMenuItemDisable("textViewMenuItemGunBbs4");
                }
                break;
            case "ui2_gun_status_etc":
                if (gunStatusData.commandEnable == 0) {
                    setMenuItemDisable("textViewMenuItemGunCommand");
                }
                if (gunId != uiData.gunId) {
                    setText("textViewMenuItemGunDattai", getString("menuItem15_5"));
                }
                break;
            case "ui2_gun_status_image":
                setStatusImageL("imageViewGunStatusL", playerBitmap); break;
        }
        if (alpha) {
            startAlpha(1);
        }
        // A tab request was already recorded by the tab handler, so only a plain move reports the
        // back target here.
        if (tabView == null) {
            if (!backView) {
                setBackUrl(false, currentUrl);
            } else {
                backView = false;
            }
        } else {
            tabView = null;
        }
        currentUrl = getNativeUrl(menuLayoutNext);
        setOnTouchListener("scrollView");
        hideTitleView();
    }

    /**
     * Greys out a menu item and makes it unclickable.
     */
    private void setMenuItemDisable(String id) {
        setBackgroundResource(id, "ui2_menu_button_disable");
        setClickable(id, false);
    }

    /**
     * Brings the main WebView to the front, first hiding the menu or mypage that is showing. When
     * the WebView is already showing it returns without scheduling the finish message 305.
     */
    private void showWebView() {
        setMainBgImage();
        if (getVisibility("scrollViewMenu") == View.VISIBLE) {
            startAnimation("relativeLayoutTitle", hideTitleSet);
            startAnimation("scrollViewMenu", hideMenuViewSet);
        } else if (getVisibility("webViewMain") == View.VISIBLE) {
            return;
        } else if (getVisibility("linearLayoutMypage") == View.VISIBLE) { // mypage
            if (linearLayoutMypageWebview != null) {
                linearLayoutMypageWebview.removeAllViews();
                linearLayoutMypageWebview = null;
            }
            if (!zukanTaped || !rirekiTaped) {
                if (imageViewZukanTapArrow != null) {
                    imageViewZukanTapArrow.setVisibility(View.GONE);
                }
                if (imageViewRirekiTapArrow != null) {
                    imageViewRirekiTapArrow.setVisibility(View.GONE);
                }
            }
            startAnimation("linearLayoutMypage", hideWebViewSet);
        }
        core.sendMessageDelayed(305, 240);
    }

    /**
     * Runs 240 ms later: hides the other containers and slides the WebView in, with the title only
     * while the menu is visible.
     */
    private void showWebViewFinish() {
        startSe("se61");
        setVisibility("scrollViewMenu", View.GONE);
        setVisibility("linearLayoutMypage", View.GONE);
        if (menuVisible) {
            startAnimation("relativeLayoutTitle", showTitleSet);
        }
        startAnimation("webViewMain", showMenuViewSet);
    }

    /**
     * Header taps scroll to the top and ticker taps scroll to the bottom of whatever is in front.
     * A null view counts as a ticker tap, which is how the scroll arrow calls this.
     */
    public void onClickPageScroll(View v) {
        startSe11();
        int id;
        if (v == null) {
            id = getId("linearLayoutTicker", "id");
        } else {
            id = v.getId();
        }
        ScrollView scrollView = (ScrollView) getView("scrollView");
        ScrollView scrollViewMenu = (ScrollView) getView("scrollViewMenu");
        LinearLayout linearLayoutMypage = (LinearLayout) getView("linearLayoutMypage");
        WebView webView = (WebView) getView("webViewMain");

        if (id == R.id.imageViewHeader || id == R.id.imageViewTitleBg) {
            if (webView != null && webView.getVisibility() == View.VISIBLE) { // webView
                webView.pageUp(true);
            } else if (scrollView != null && linearLayoutMypage != null && linearLayoutMypage.getVisibility() == View.VISIBLE) {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            } else if (scrollViewMenu != null && scrollViewMenu.getVisibility() == View.VISIBLE) {
                scrollViewMenu.fullScroll(ScrollView.FOCUS_UP);
            }
        } else if (id == R.id.linearLayoutTicker) {
            if (webView != null && webView.getVisibility() == View.VISIBLE) { // webView
                webView.pageDown(true);
            } else if (scrollView != null && linearLayoutMypage != null && linearLayoutMypage.getVisibility() == View.VISIBLE) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } else if (scrollViewMenu != null && scrollViewMenu.getVisibility() == View.VISIBLE) {
                scrollViewMenu.fullScroll(ScrollView.FOCUS_DOWN);
            }
            if (scrollNavView != null && scrollNavView.getVisibility() == View.VISIBLE) {
                stopAlpha();
            }
        }
    }

    /**
     * Moves the ring to the given top-left corner and replays its animation, unless tap effects
     * are off.
     */
    private void showTapEffect(int x, int y) {
        if (!configTapEffect) return;
        if (tapEffectParams != null && linearLayoutTapEffect != null) {
            tapEffectParams.setMargins(x, y, 0, 0);
            linearLayoutTapEffect.setLayoutParams(tapEffectParams);
            linearLayoutTapEffect.setVisibility(View.VISIBLE);
            linearLayoutTapEffect.startAnimation(tapEffectSet);
        }
    }

    /**
     * Uses the bracketed part of a page title as the title text, for example "Shop [Weapons]"
     * gives "Weapons"; a title without brackets hides the title bar.
     */
    private void showTitleView(String title) {
        if (title == null) {
            hideTitleView();
            return;
        }

        String result = Util.getClipString(title, "\\[([^&]+)\\]");
        if (result.equals("")) {
            hideTitleView();
            return;
        }
        menuTitle = result;
        setText("textViewTitle", result);

        if (!titleVisible) return;
        if (getVisibility("relativeLayoutTitle") == View.GONE) {
            startAnimation("relativeLayoutTitle", showTitleSet);
        }
    }

    /**
     * Starts the hide animation and sets GONE straight away.
     */
    private void hideTitleView() {
        if (getVisibility("relativeLayoutTitle") == View.VISIBLE) {
            startAnimation("relativeLayoutTitle", hideTitleSet);
            setVisibility("relativeLayoutTitle", View.GONE);
        }
    }

    /**
     * Turns page_view parameters into an API URL: "json_dir=ev&json_file=top&x=1" gives
     * "/api/ev/top.php?x=1" plus the session. Then it loads the page-view layout through
     * showView(1).
     */
    private void checkPageView(String url) {
        Pattern p = Pattern.compile("json_dir=([^&]+)&json_file=([^&]+)&*(.*)");
        Matcher m = p.matcher(url);
        if (!m.find()) {
            return;
        }
        pageViewJsonUrl = getAbsoluteUrl("/api/" + m.group(1) + "/" + m.group(2) + ".php?" + m.group(3));
        toggleMemberMenu("");
        menuLayoutNext = "ui2_page_view";
        showView(1);
    }

    ////// Event listener
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false without the popup views or header data, so touch before setup falls
        // through to normal handling.
        if (view == null || textViewTapPop == null || linearLayoutTapPop == null || uiData == null) return false;
        view.performClick();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean pop = false;
            int tapPopY = Util.dipToPx(getApplicationContext(), 26);
            int tapPopMargin = Util.dipToPx(getApplicationContext(), 10);
            int viewLeft = view.getLeft();
            int popWidth = textViewTapPop.getWidth();
            tapShowWeb = true; longTap = false;
            // The four header labels only mark longTap on touch-down and return false, so the view
            // can still detect its long click.
            switch (view.getId()) {
                case R.id.textViewName:
                case R.id.textViewGunName:
                case R.id.textViewGold:
                case R.id.textViewKizuna:
                    longTap = true;
                    return false;
            }
            int left = 0, top = 0;
            // Lv shows its detail popup to the left of the label, or swallows the tap when there
            // is no detail.
            switch (view.getId()) {
                case R.id.textViewLv:
                    if (uiData.detailLv.equals("")) {
                        return true;
                    } else {
                        pop = true;
                        tapPopParams.setMargins(viewLeft - popWidth - tapPopMargin, tapPopY, 0, 0);
                        textViewTapPop.setText(uiData.detailLv);
                    } break;
            }
            if (pop) { // show
                textViewTapPop.setLayoutParams(tapPopParams);
                linearLayoutTapPop.setVisibility(View.VISIBLE);
                return true;
            }
            // Views inside the header add their parent's offset, so the ring lands where the
            // finger is.
            if (view.getId() != R.id.webViewMain) {
                View parent = (View) view.getParent();
                top = parent.getTop();
                left = parent.getLeft();
            }
            // The ring is centred on the touch: with a 60 px ring, a touch at y 100 inside a view
            // whose parent top is 40, and tapEffectTop 200, the top is 310.
            top = (int) event.getY() - tapEffectSize / 2 + tapEffectTop + top;
            int x = (int) event.getX() - tapEffectSize / 2 + left;
            showTapEffect(x, top);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // all hide
            linearLayoutTapPop.setVisibility(View.GONE);
            // The release hides the popup; tapShowWeb, which a long press clears, decides whether
            // the label navigates.
            longTap = false;
            switch (view.getId()) {
                case R.id.textViewKizuna:
                    if (tapShowWeb) {
                        onClickWeb("/member/kizuna.php");
                    }
                    return true;
                case R.id.textViewName:
                    if (tapShowWeb) {
                        if (scrollNavView.getVisibility() == View.VISIBLE) {
                            stopAlpha();
                        }
                        startSe("se77");
                        menuLayoutNext = "ui2_status";
                        showMypage();
                    }
                    return true;
                case R.id.textViewGunName:
                    if (tapShowWeb) {
                        if (uiData.gunId != 0) {
                            onClickWeb("/member/gun.php?bgm=01&mode=status&gun_id=" + uiData.gunId);
                        } else {
                            onClickWeb("/member/gun.php?bgm=01");
                        }
                    }
                    return true;
                case R.id.textViewGold:
                    if (tapShowWeb) {
                        startSe("se13");
                        onClickWeb("/member/point_hist.php");
                        loadUiJson();
                    }
                    return true;
            }
        } else if (alphaView != 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
            // Dragging any registered view ends the scroll hint.
            stopAlpha();
            scrollNavView.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Receives only touches no view consumed, and draws the ring at window coordinates.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            int top = (int) motionEvent.getY() - tapEffectSize / 2;
            int x = (int) motionEvent.getX() - tapEffectSize / 2;
            showTapEffect(x, top);
        }
        return false;
    }

	/**
	 * Long press on the header labels shows a popup: kizuna and gold to the left of the label,
	 * name and gun to the right. Menu and banner buttons show help alerts instead. The popup only
	 * appears while longTap is still set from touch-down.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v == null) {
			return false;
		}

		boolean result = false;
		int popHeight = Util.dipToPx(getApplicationContext(), 20);
		int popTop = Util.dipToPx(getApplicationContext(), 26);
		int tapX = v.getLeft();
		int tapW = v.getWidth();
		int popW = textViewTapPop.getWidth();
		int viewId = v.getId();
		switch (viewId) {
			case R.id.textViewKizuna:
				// Places the popup its own width plus 20 dp to the left of the label.
				tapPopParams.setMargins(tapX - popW - popHeight, popTop, 0, 0);
				textViewTapPop.setText(uiData.detailKizuna);
				tapShowWeb = false;
				result = true;
				break;
			case R.id.linearLayoutMenuTouroku:
			case R.id.imageViewBanner1:
				showAlert(getString("longtap_title1"), getString("longtap_message1"));
				return true;
			case R.id.linearLayoutMenuBuy:
			case R.id.imageViewBanner2:
				showAlert(getString("longtap_title2"), getString("longtap_message2"));
				return true;
			case R.id.imageViewBanner3:
				showAlert(getString("longtap_title3"), getString("longtap_message3"));
				return true;
			case R.id.imageViewBanner4:
				showAlert(getString("longtap_title4"), getString("longtap_message4"));
				return true;
			case R.id.linearLayoutMenuPlayList:
				showAlert(getString("longtap_title5"), getString("longtap_message5"));
				return true;
			case R.id.linearLayoutMenuMonsterSetting:
				showAlert(getString("longtap_title6"), getString("longtap_message6"));
				return true;
			case R.id.linearLayoutMenuUeki:
				showAlert(getString("longtap_title7"), getString("longtap_message7"));
				return true;
			case R.id.linearLayoutMenuToolbox:
				showAlert(getString("longtap_title8"), getString("longtap_message8"));
				return true;
			case R.id.linearLayoutMenuPlay:
				showAlert(getString("longtap_title9"), getString("longtap_message9"));
				return true;
			case R.id.linearLayoutMenuQuest:
				showAlert(getString("longtap_title10"), getString("longtap_message10"));
				return true;
			case R.id.linearLayoutMenuBattle:
				showAlert(getString("longtap_title11"), getString("longtap_message11"));
				return true;
			case R.id.linearLayoutMenuRanking:
				showAlert(getString("longtap_title12"), getString("longtap_message12"));
				return true;
			case R.id.linearLayoutMenuAction:
				showAlert(getString("longtap_title20"), getString("longtap_message20"));
				return true;
			case R.id.textViewGold:
				tapPopParams.setMargins(tapX - popW - popHeight, popTop, 0, 0);
				textViewTapPop.setText(uiData.detailGold);
				tapShowWeb = false;
				result = true;
				break;

			case R.id.textViewGunName:
				// Without a gun the long press is swallowed and no popup appears.
				if (uiData.gunId == 0) {
					return true;
				}
				tapPopParams.setMargins(tapX + tapW, popTop, 0, 0);
				textViewTapPop.setText(uiData.gunName);
				tapShowWeb = false;
				result = true;
				break;

			case R.id.textViewName:
				tapPopParams.setMargins(tapX + tapW, popTop, 0, 0);
				textViewTapPop.setText(uiData.name);
				tapShowWeb = false;
				result = true;
				break;

			default:
				break;
		}
		if (result && longTap) {
			textViewTapPop.setLayoutParams(tapPopParams);
			linearLayoutTapPop.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	/**
	 * Routes WebView touches to onTouch, and shows a help alert when a long-pressed link carries
	 * tips=.
	 */
	public void setWebViewTouch() {
		WebView webView = (WebView) getView("webViewMain");
		if (webView != null) {
			webView.setOnTouchListener(this);

			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					WebView.HitTestResult result = ((WebView) v).getHitTestResult();
					String tips = result.getExtra();
					// Everything up to "tips=" is dropped, the rest is decoded from Shift_JIS and
					// split at "-" into title and message, so "A-B" gives title A and message B.
					if (tips != null && tips.contains("tips=")) {
						tips = tips.replaceAll(".*tips\\=", ""); //不要文字を削除

						URLCodec codec = new URLCodec();
						try {
							tips = codec.decode(tips, "Shift_JIS");
						} catch (UnsupportedEncodingException | DecoderException e) {
							e.printStackTrace();
						}

						String[] array = tips.split("-");
						String str1 = array[0];
						String str2 = array[1];

						showAlert(str1, str2);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Handles links tapped in native HTML text: page views, gun, friend and monster status open
	 * natively, and any other link opens in the main WebView.
	 */
	@Override
	public void onUrlClick(TextView view, Uri uri) {
		String query = uri.toString();

		if (query.contains("page_view.php")) {
			checkPageView(query);
		} else if (query.contains("gun.php") && query.contains("native=on")) {
			String gid = Util.getClipString(query, "gun_id=([^&]+)&?");
			gunId = !gid.isEmpty() ? Integer.parseInt(gid) : 0;
			menuLayoutNext = "ui2_gun_status";
			showMypage();

		} else if (query.contains("friend_status.php")) {
			fcid = Util.getClipString(query, "fcid=([^&]+)&?");
			if (!fcid.isEmpty()) {
				menuLayoutNext = "ui2_friend_status";
				showView(2);
			}

		} else if (query.contains("monster_status.php")) {
			fcid = Util.getClipString(query, "fcid=([^&]+)&?");
			String mid = Util.getClipString(query, "\\?id=([^&]+)&?");
			monsterId = !mid.isEmpty() ? Integer.parseInt(mid) : 0;
			menuLayoutNext = "ui2_monster_status";
			showMypage();

		} else {
			onClickWeb(query);
		}
	}

	/**
	 * Stops and releases the player, leaving null so surfaceCreated builds a new one.
	 */
	private void resetMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Reloads the current video resource into the existing player; without a player it does
	 * nothing.
	 */
	private void restartMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();

			try {
				mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + getId(video1, "raw")));
				mediaPlayer.setLooping(setLooping);
				mediaPlayer.prepareAsync();

				// Listeners are attached right after prepareAsync; the prepared callback is
				// delivered later on the main looper, after this method has returned.
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						try {
							mediaPlayer.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						setMainBgImage();
						return false; //onCompletion メソッドを呼ぶ
					}
				});
			} catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Size changes need no action; playback only depends on creation and destruction.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Runs whenever the surface appears. It reuses or creates the player, loads video1 from
		// raw resources, attaches the surface and starts playback once preparation completes. An
		// error falls back to the image background.
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			} else {
				mediaPlayer.reset();
			}
			mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + getId(video1, "raw")));
			mediaPlayer.setLooping(setLooping);
			mediaPlayer.setDisplay(holder);
			mediaPlayer.prepareAsync();

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					try {
						mediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					setMainBgImage();
					return false; //onCompletion メソッドを呼ぶ
				}
			});
		} catch (IllegalArgumentException | IllegalStateException | IOException | SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The surface goes away when the view is hidden, so the player is released with it.
		resetMediaPlayer();
	}

	/**
	 * Inflates the share panel over the root.
	 */
	private void showShareView() {
		FrameLayout root = (FrameLayout) getView("root");
		if (root != null) {
			getLayoutInflater().inflate(getId("share", "layout"), root);
		}
	}

	/**
	 * Removes the share panel from the root.
	 */
	public void hiddenShareView(View v) {
		FrameLayout root = (FrameLayout) getView("root");
		if (root != null) {
			root.removeView(getView("relativeLayoutShare"));
		}
	}

	/**
	 * The first two buttons check their target app, and the third covers the remaining app. A
	 * missing app shows an error in the panel. Otherwise the store link is sent as a view intent
	 * with the text in the URI, or as a plain-text send for the second target.
	 */
	public void onClickShare(final View v) {
		String url = getString("store_url") + getString("package_name");
		String text = getString("appName") + "\n" + url;
		String uri = "";
		Intent intent = null;

		int id = v.getId();
		if (id == getId("imageViewShareTw", "id")) {
			if (isInstalled("com.twitter.android")) {
				uri = "twitter://post?message=" + text;
			} else {
				setText("textViewShareError", getString("share_error_tw"));
				return;
			}
		} else if (id == getId("imageViewShareFb", "id")) {
			if (isInstalled("com.facebook.katana")) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, url);
				intent.setPackage("com.facebook.katana");
			} else {
				setText("textViewShareError", getString("share_error_fb"));
				return;
			}
		} else {
			if (isInstalled("jp.naver.line.android")) {
				try {
					uri = "line://msg/text/" + URLEncoder.encode(text, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				setText("textViewShareError", getString("share_error_line"));
				return;
			}
		}
		setText("textViewShareError", "");
		try {
			if (intent == null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			}
			startActivity(intent);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the package manager for the package; not found means not installed.
	 */
	private boolean isInstalled(String uri) {
		PackageManager pm = getApplicationContext().getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Starts the monster battle activity with the per-customer battle JSON, plus boss and flash
	 * flags read from the query.
	 */
	private void showBattle(String query) {
		stopVoice();
		try {
			Intent intent = new Intent(context, MonsterBattleActivity.class);
			final String settingUrl = "http://game.example/member/battle/data/battle" + userData.customerId + ".json";
			int isBoss = query.contains("boss=1") ? 1 : 0;
			int isFlash = query.contains("flash=1") ? 1 : 0;
			intent.putExtra("configLang", configLang);
			intent.putExtra("displayWidth", displayWidth);
			intent.putExtra("sessionId", userData.sessionId);
			intent.putExtra("customerId", userData.customerId);
			intent.putExtra("jsonUrl", settingUrl);
			intent.putExtra("mimic", 0);
			intent.putExtra("flash", isFlash);
			intent.putExtra("boss", isBoss);
			intent.putExtra("game", 4);
			startActivity(intent);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens character selection through the viewer, passing the current character id.
	 */
	private void showNavSelect() {
		startSe11();
		stopVoice();
		viewer.extraInt = userData.navCharId;
		viewer.startActivity(1);
	}

	/**
	 * Passes the per-customer training JSON to the viewer before starting that screen.
	 */
	private void showTraining() {
		stopVoice();
		viewer.extraString = "http://game.example/member/train/data/train" + userData.customerId + ".json";
		viewer.startActivity(2);
	}

	private void showVersus() {
		stopVoice();
		viewer.extraString = "http://game.example/member/versus/data/versus" + userData.customerId + ".json";
		viewer.startActivity(3);
	}

	private void showTalk1() {
		stopVoice();
		viewer.extraString = "http://game.example/member/talk/data/talk" + userData.customerId + ".json";
		viewer.startActivity(4);
	}

	private void showTalk2() {
		stopVoice();
		viewer.extraString = "http://game.example/member/talk2/data/talk" + userData.customerId + ".json";
		viewer.startActivity(5);
	}

	private void showUranai() {
		stopVoice();
		viewer.extraString = "http://game.example/api/uranai.php?PHPSESSID=" + userData.sessionId;
		viewer.startActivity(6);
	}

	private void showPrologue(int level) {
		stopVoice();
		viewer.extraInt = level;
		viewer.startActivity(7);
	}

	private void showTutorial() {
		stopVoice();
		viewer.extraString = uiData.name;
		viewer.startActivity(9);
	}

	private void showSceneVideo(String cid) {
		stopVoice();
		viewer.extraString = cid;
		viewer.startActivity(10);
	}

	private void showTetris() {
		viewer.startActivity(23);
	}

	private void showField() {
		viewer.startActivity(24);
	}

	private void showDungeon() {
		viewer.startActivity(25);
	}

	private void showSlot() {
		stopVoice();
		viewer.startActivity(12);
	}

	private void showPoker() {
		stopVoice();
		viewer.startActivity(13);
	}

	private void showBlackjack() {
		stopVoice();
		viewer.startActivity(14);
	}

	/**
	 * Shows the blocking loader and opens billing for the given item.
	 */
	private void showInAppBilling(String sku) {
		stopVoice();
		showLoading2();
		viewer.extraString = sku;
		viewer.startActivity(18);
	}

	private void showBattleDeck() {
		stopVoice();
		viewer.startActivity(20);
	}

	/**
	 * A missing fcid is passed as "0".
	 */
	private void showEnemyBook(String query) {
		stopVoice();
		String fcid = Util.getClipString(query, "fcid=([^&]+)&?");
		fcid = fcid.isEmpty() ? "0" : fcid;
		viewer.extraString = fcid;
		viewer.startActivity(21);
	}

	/**
	 * Opens the waiting room for the user's own gun.
	 */
	public void onClickShowWaitingroom(View v) {
		startSe11();
		String query = "gun_id=" + uiData.gunId;
		showWaitingroom(query);
	}

	/**
	 * A missing gun id is passed as 0.
	 */
	private void showWaitingroom(String query) {
		stopVoice();
		String gid = Util.getClipString(query, "gun_id=([^&]+)&?");
		viewer.extraInt = !gid.isEmpty() ? Integer.parseInt(gid) : 0;
		viewer.startActivity(22);
	}

	/**
	 * Core2 and helpers get the application context, not the activity.
	 */
	@Override
	public Context getContext() {
		return getApplicationContext();
	}

	@Override
	public void executeAsync(int state, Object object) {
		// Callbacks from helpers: 11 and 12 toggle the light loader, 14 loads the GPS end page, 31
		// and 32 become core requests of the same type.
		switch (state) {
			case 11:
				showLoading1();
				break;

			case 12:
				hideLoading1();
				break;

			case 14:
				loadUrl("/member/gps_end.php");
				break;

			case 31:
			case 32:
				core.sendRequest(state, (String) object);
				break;

			default:
				break;
		}
	}

	private void resetBitmap(int i) {
	}

	@Override
	public void recvRequest(int type, String string, Bitmap bitmap) {
		// Dispatches replies by request type: 1 index, 2 time, 3 login, 4 header data, 5 back URL,
		// 6 boot finished, 7 page view, 31 video id, and 101 to 116 and 200 event checks.
		switch (type) {
			case 1:
				parseIndexJson(string);
				break;
			case 2:
				recvServerTime(string);
				break;
			case 3:
				parseLoginJson(string);
				break;
			case 4:
				parseUiJson(string);
				break;
			case 5:
				backUrl = string;
				break;
			case 6:
				bootActivityPost();
				break;
			case 7:
				parsePageView(string);
				break;
			case 31:
				// Only a numeric reply sets the reward video id.
				if (Util.isNumber(string)) {
					reward.setVideoId(Integer.parseInt(string));
				}
				break;
			case 101:
			case 102:
			case 103:
			case 104:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 200:
				// A reply of "1" tracks event type - 100, for example 112 tracks 12 and 200 tracks
				// 100.
				if (string != null && string.equals("1")) {
					trackEventAJ(type - 100);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}


	/**
	 * Friend plate loader: frees old plates on the main thread, downloads in the background, then
	 * shows them; each step does nothing once the activity is gone.
	 */
	private static class loadFriendPlateAsync extends AsyncTask<Object, Object, Object> {

		private WeakReference<UI2MainActivity> reference;

		private loadFriendPlateAsync(UI2MainActivity activity) {
			reference = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			UI2MainActivity activity = reference != null ? reference.get() : null;
			if (activity == null) {
				return;
			}
			activity.deleteBitmapPlate();
		}

		@Override
		protected Object doInBackground(Object... params) {
			UI2MainActivity activity = reference != null ? reference.get() : null;
			if (activity == null) {
				return null;
			}
			activity.loadBitmapPlateFriend();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			UI2MainActivity activity = reference != null ? reference.get() : null;
			if (activity == null) {
				return;
			}
			activity.setBitmapPlateFriend();
		}
	}

	@Override
	public void recvMessage(Message msg) {
		// Delayed steps posted through core: 1 retries initialize, 2 loads the boot page, 3 opens
		// the prologue, 5 and 6 cover the Tapjoy loader and error, 10 checks a POST page's sound,
		// 31 and 32 toggle the light loader, and 301 to 305 finish transitions.
		switch (msg.what) {
			case 1:
				initialize();
				break;

			case 2:
				loadUrlDelay();
				break;

			case 3:
				showPrologue(0);
				break;

			case 5:
				hideLoading2();
				break;

			case 6:
				showTJError();
				break;

			case 10:
				checkUrlSound((String) msg.obj);
				break;

			case 31:
				showLoading1();
				break;

			case 32:
				hideLoading1();
				break;

			case 301:
				showMypageFinish();
				break;

			case 302:
				showViewFinish();
				break;

			case 303:
				showMenuViewFinish();
				break;

			case 304:
				String next = (String) msg.obj;
				changeMypageLayout(next);
				break;

			case 305:
				showWebViewFinish();
				break;

			default:
				break;
		}
	}

//-----------------------------------------------------------------------------------------------

    private static class loadPlateAsync extends AsyncTask<Object, Object, Object> {
        /**
         * Own plate loader, with the same three steps as the friend task.
         */
        private WeakReference<UI2MainActivity> reference;

        private loadPlateAsync(UI2MainActivity activity){
            this.reference = new WeakReference<UI2MainActivity>(activity);
        }

        @Override
        protected void onPreExecute(){
            UI2MainActivity activity = null;
            if(this.reference != null){
                activity = this.reference.get();
            }
            if(activity == null){
                return;
            } else {
                activity.deleteBitmapPlate();
            }
        }

        protected Object doInBackground(Object... object){
            UI2MainActivity activity = null;
            if(this.reference != null){
                activity = this.reference.get();
            }
            if(activity == null){
                return null;
            } else {
                activity.loadBitmapPlate();
            }

            return null;
        }

        protected void onPostExecute(Object object){
            UI2MainActivity activity = null;
            if(this.reference != null){
                activity = this.reference.get();
            }
            if(activity == null){
                return;
            } else {
                activity.setBitmapPlate();
            }
        }
    }

//-----------------------------------------------WebViewClient-----------------------------------------------------------

    private class WebViewClientWapper extends WebViewClient {
        /**
         * Both overloads send link clicks to onUrlLoading; true means handled here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            // Below API 21 the URL is empty.
            String url = Build.VERSION.SDK_INT >= 21 ? request.getUrl().toString() : "";
            return UI2MainActivity.this.onUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            return UI2MainActivity.this.onUrlLoading(view, url);
        }

        /**
         * Both request hooks only post messages and return null, so every request still loads
         * normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
            String url = "";
            String method;
            if(Build.VERSION.SDK_INT >= 21){
                method = request.getMethod();
                url = request.getUrl().toString();
            } else {
                method = "";
            }
            return UI2MainActivity.this.onUrlLoading(url, method);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url){
            return UI2MainActivity.this.onUrlLoading(url, "");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            // Skips blank pages, assets, API calls and embedded menu pages, which must not touch
            // the loader or the back state.
            if(url.contains("about:blank") || url.contains("android_asset") || url.contains("http://app.example/api/")
                    || url.contains("/menu.php") || url.contains("/st.php") || url.contains("/cat.php")
                    || url.equals("http://app.example/")){
                return;
            }

            // Boot pages show the blocking loader and stop here.
            if(url.contains("boot.php")){
                UI2MainActivity.this.showLoading2();
                return;
            }
            if(url.contains("video_native.php")){
                UI2MainActivity.this.showSceneVideo(url);
                return;
            }

            //イベント達成
            if(url.contains("event_")){
                // Event markers in a URL report to Tapjoy or ask the server about an Adjust event,
                // with event_aj100 using type 200.
                if(url.contains("event_tj2=yes")){
                    UI2MainActivity.this.actionCompleteTJ();
                } else if(url.contains("event_aj1=yes")){
                    UI2MainActivity.this.checkEventAJ(101);
                } else if(url.contains("event_aj2=yes")){
                    UI2MainActivity.this.checkEventAJ(102);
                } else if(url.contains("event_aj3=yes")){
                    UI2MainActivity.this.checkEventAJ(103);
                } else if(url.contains("event_aj4=yes")){
                    UI2MainActivity.this.checkEventAJ(104);
                } else if(url.contains("event_aj11=yes")){
                    UI2MainActivity.this.checkEventAJ(111);
                } else if(url.contains("event_aj12=yes")){
                    UI2MainActivity.this.checkEventAJ(112);
                } else if(url.contains("event_aj13=yes")){
                    UI2MainActivity.this.checkEventAJ(113);
                } else if(url.contains("event_aj14=yes")){
                    UI2MainActivity.this.checkEventAJ(114);
                } else if(url.contains("event_aj15=yes")){
                    UI2MainActivity.this.checkEventAJ(115);
                } else if(url.contains("event_aj16=yes")){
                    UI2MainActivity.this.checkEventAJ(116);
                } else if(url.contains("event_aj100=yes")){
                    UI2MainActivity.this.checkEventAJ(200);
                }
            }

            // api=on refreshes account data and the loader art, then reloads the page with the
            // current session and without api=on.
            if(url.contains("api=on")){
                UI2MainActivity.this.loadIndexJson();
                UI2MainActivity.this.setLoadingImage();
                view.loadUrl(UI2MainActivity.this.replaceSessionId(url));
                return;
            }

            // For site pages, reports the page being left as the back target unless going back,
            // applies menu and header flags, clears the ticker and records the new URL.
            if(url.contains("app.example/") && !url.contains("af_click_pc") && !url.contains("mail/index_sp.php")){
                //戻るボタン用にURL保存(戻る操作中は保存しない)
                if(!UI2MainActivity.this.backView){
                    UI2MainActivity.this.setBackUrl(false, UI2MainActivity.this.currentUrl);
                } else {
                    UI2MainActivity.this.backView = false;
                }
                UI2MainActivity.this.toggleMemberMenu(url);
                if(UI2MainActivity.this.marqueeView != null){
                    UI2MainActivity.this.marqueeView.setText("");
                }
                // The first page, while bootFlag is 0, gets "&boot=on" so a later back move to it
                // plays the click sound.
                UI2MainActivity.this.currentUrl = UI2MainActivity.this.bootFlag == 0 ? url + "&boot=on" : url;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url){
            // Blank pages and assets change nothing.
            if(url.contains("about:blank") || url.contains("android_asset")){
                return;
            }
            // The light loader ends on every finished page, including the ones skipped below.
            UI2MainActivity.this.hideLoading1();

            if(url.contains("http://app.example/api/") || url.contains("/menu.php") || url.contains("/st.php")
                    || url.contains("/cat.php") || url.contains("play.php") || url.contains("video_native.php")
                    || url.equals("http://app.example/")){
                return;
            }

            // The blocking loader is only cleared if it was shown.
            if(UI2MainActivity.this.loading2Visible){
                UI2MainActivity.this.hideLoading2();
            }
            // Each finished site page restarts the scroll hint if it is hidden.
            if(UI2MainActivity.this.scrollNavView != null
                    && UI2MainActivity.this.scrollNavView.getVisibility() == View.GONE){
                UI2MainActivity.this.startAlpha(1);
            }

            // push=on restarts notifications; taikai=on stores them as off, marks the account
            // deleted, cancels every notification and stops the service.
            if(url.contains("push=on")){
                try {
                    if(UI2MainActivity.this.nsIntent != null){
                        UI2MainActivity.this.startService(UI2MainActivity.this.nsIntent);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                TransparentActivity.setSchedule(UI2MainActivity.this, true);
            } else if(url.contains("taikai=on")){
                //退会時は通知を止める
                SharedPreferences sp = UI2MainActivity.this.getSharedPreferences("config", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("configNs", false);
                editor.putBoolean("deleted", true);
                editor.apply();
                UI2MainActivity.this.cancelNotification("all");
                UI2MainActivity.this.stopService(UI2MainActivity.this.nsIntent);
            }

            // read_ui=yes refreshes the header data, and jingle= plays the jingle the page names.
            if(url.contains("read_ui=yes")){
                UI2MainActivity.this.loadUiJson();
            }
            if(url.contains("jingle=") && UI2MainActivity.this.sound != null){
                UI2MainActivity.this.sound.startJingleAsync(url);
            }

            // Ticker and voice only for visible site pages that are not boot, play, menu=no or the
            // mobile index. A voice= page plays its own voice, and a ticker= page shows its own
            // text.
            if(url.contains("app.example/") && !url.contains("af_click_pc") && !url.contains("mail/index_sp.php")
                    && !url.contains("menu=no") && !url.contains("app.example/mobile/index.php")
                    && UI2MainActivity.this.tickerVisible && !url.contains("/boot.php")
                    && !url.contains("/play.php")){
                if(url.contains("voice=") && UI2MainActivity.this.sound != null){
                    UI2MainActivity.this.sound.startVoiceAsync(url + "&dirIndex=2");
                }
                if(url.contains("ticker=")){
                    UI2MainActivity.this.changeTicker(url);
                } else {
                    int voiceNo = UI2MainActivity.this.showTicker();
                    //初回表示時はボイスを鳴らさない
                    if(UI2MainActivity.this.bootFlag == 0){
                        // The first page after start sets bootFlag without a voice; later pages
                        // play a random ticker voice unless a jingle plays.
                        UI2MainActivity.this.bootFlag = 1;
                    } else if(!url.contains("jingle=") && UI2MainActivity.this.sound != null){
                        UI2MainActivity.this.sound.startVoiceAsync("voice=" + voiceNo + "&dirIndex=1");
                    }
                }
            }

            // The title comes from the bracketed part of the page title while the menu is visible.
            if(UI2MainActivity.this.menuVisible){
                UI2MainActivity.this.showTitleView(view.getTitle());
            }
        }
    }
}
