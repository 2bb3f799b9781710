package jp.peldavio.nora;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.tapjoy.TJPlacement;
import java.lang.ref.WeakReference;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.MarqueeView;
import jp.peldavio.common.MutableLinkMovementMethod;
import jp.peldavio.common.Reward;
import jp.peldavio.common.Sound;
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

public class UI2MainActivity extends BaseActivity implements View.OnTouchListener, View.OnLongClickListener,
		MutableLinkMovementMethod.OnUrlClickListener, SurfaceHolder.Callback, ExInterface, Core2.CoreInterface {

	private TimerHandler timerHandler = null;

	// 1秒ごとに時刻表示を更新する
	private static class TimerHandler extends Handler {

		/**
		 * Held weakly so queued timer messages do not keep a finished activity in memory.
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
			if (activity == null) {
				return;
			}
			activity.updateTimeLabel();
			// Each tick posts the next one, so a single first message keeps the clock updating
			// every 1000 ms. The loop stops by itself once the activity has been collected.
			this.sendMessageDelayed(this.obtainMessage(), 1000);
		}

	}

	// アニメーション
	private static AlphaAnimation alphaBlink;
	/**
	 * These animations are static and shared by every instance of this activity.
	 */
	private static AlphaAnimation alphaIn;
	private static AlphaAnimation alphaOut;
	private static int alphaView;
	private static float scale;

	private Context context = null;
	private Handler handler = null;

	private Dialog dialog = null;
	private Dialog configDialog = null;
	private Dialog infoDialog = null;

	private Bitmap monsterBitmap = null;
	private Bitmap playerBitmap = null;
	private Bitmap plateBitmap1 = null;
	private Bitmap plateBitmap2 = null;
	private Bitmap plateBitmap3 = null;
	private Bitmap plateBitmap4 = null;
	private Bitmap plateBitmap5 = null;
	private Bitmap plateBitmap6 = null;

	private ImageView imageViewZukanTapArrow = null;
	private ImageView imageViewRirekiTapArrow = null;
	private ImageView loadingImage = null;
	private ImageView navImage = null;
	private ImageView imageViewScrollNav = null;

	private TextView textViewTapPop = null;

	private LinearLayout loadingView = null;
	private LinearLayout navView = null;
	private LinearLayout scrollNavView = null;

	private LinearLayout linearLayoutTapEffect = null;
	private LinearLayout linearLayoutTapPop = null;
	private LinearLayout linearLayoutMypageWebview = null;
	private FrameLayout.LayoutParams tapEffectParams = null;
	private android.widget.LinearLayout.LayoutParams tapPopParams = null;

	// マーキー表示
	private MarqueeView marqueeView = null;

	// ビューフリッパー
	private ViewFlipper viewFlipper = null;
	private boolean setOverlayView1 = false;
	private boolean setOverlayView2 = false;
	private boolean setLooping = true;

	// フラグ関係
	private boolean bgmCheck = false;
	private boolean seCheck = false;
	private boolean voiceCheck = false;
	private boolean videoCheck = false;
	private boolean tickerCheck = false;
	private boolean configNs;
	private boolean configTapEffect;
	private boolean classicCheck = false;
	private boolean tapLockCheck = false;
	private boolean mypageBgCheck;
	private boolean backView = false;
	private boolean tapShowWeb = true;
	private boolean longTap = false;
	private boolean boot = false;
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
	private boolean register = false;
	private boolean tickerVisible = true;
	private boolean menuVisible = true;
	private boolean headerVisible = true;
	private boolean loading2Visible = false;
	private boolean titleVisible = true;
	private boolean waveCheck = false;
	private boolean waveAlertVisible = false;

	// 変数関係
	private int displayWidth = 0;
	private int displayHeight = 0;

	private int loadingWidth = 0;
	private int loadingHeight = 0;

	private int mainHeight = 0;

	// ブート
	private int bootFlag = 0;
	private int bootActivity = 0;
	private int nsType = 0;
	private int configLang = 0;
	private int tapEffectSize = 0;
	private int tapEffectTop = 0;
	private int backgroundType = 0;
	private int waveLevel = 0;
	private int retry = 0;

	// ゲームデータ
	private int monsterId = 0;
	private int gunId = 0;

	// 重要引数
	private long timeDiff = 0;
	private String blinkViewId = "";
	/**
	 * The mypage layout is the starting screen; menuLayoutNext begins equal to it, so no change is
	 * pending at start.
	 */
	private String menuLayout = "ui2_mypage";
	private String menuLayoutNext = "ui2_mypage";
	private String bgImage = "";
	private String bgImageNext = "";
	private String version = "";

	// ブート
	private String loadUrlBoot = null;
	private String indexJsonUrl = null;
	private String pageViewJsonUrl = null;
	private String bootActivityUrl = "";
	private String currentUrl = null;
	private String backUrl = null;
	private String tabView = null;

	// グラフ
	private String radarChartUrlBase = "/api/radar_chart.php";
	private String radarChartUrl = "";

	private String menuTitle = "";

	private String fcid = "";

	// NS関連
	private Intent nsIntent = null;

	// Tapjoy
	private com.tapjoy.TJPlacement placement = null;

	private String args = "";
	private String video1 = "";
	private String video2 = "";
	private String video2Next = "";
	private AnimationDrawable frameAnimation = null;
	private AnimationSet showTitleSet = null;
	private AnimationSet hideTitleSet = null;
	private AnimationSet showMenuViewSet = null;
	private AnimationSet hideMenuViewSet = null;
	private AnimationSet showWebViewSet = null;
	private AnimationSet hideWebViewSet = null;
	private AnimationSet tapEffectSet = null;
	private AlphaAnimation tapMenuAlpha = null;
	private AlphaAnimation tapMenuAlpha2 = null;
	private MutableLinkMovementMethod mutableLinkMovementMethod = null;

	// メディアプレイヤー
	private MediaPlayer mediaPlayer = null;

	// サウンド
	private Sound sound = null;
	private Reward reward = null;

	// コア
	private Core2 core = null;

	// サーフェイス
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;

	// 基本データ
	private UI2UiData uiData = null;
	private UI2UserData userData = null;

	// コンテンツビューワー
	private ContentsViewer viewer = null;

	private MonsterData monsterData = null;
	private GunStatusData gunStatusData = null;
	private FriendStatusData friendStatusData = null;

	// 各項目データ
	private StatusData statusData = null;
	private MypageData mypageData = null;
	private ToolboxData toolboxData = null;
	private PageViewData pageViewData = null;

	private int gestureX = 0;

	// 電波強度
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {

			int networkType = getNetworkType();
			int dbm = 0;
			int level = 0;

			if (networkType == 0) {
				// While a dialog is open, the handler returns before anything else, so repeated
				// callbacks never stack a second dialog.
				if (waveAlertVisible) {
					return;
				}
				// 0
				setImageResource("imageViewSignal", "icon_signal_lv0");
				// The icon is updated even when waveCheck is off; only the dialog is suppressed.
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
				if (signalStrength.isGsm()) {
					dbm = signalStrength.getGsmSignalStrength();
				} else {
					if (signalStrength.getEvdoDbm() < 0) { // cdma/evdo網
						if (signalStrength.getEvdoEcio() < signalStrength.getEvdoSnr()) {
							dbm = signalStrength.getEvdoEcio();
						} else {
							dbm = signalStrength.getEvdoSnr();
						}
					} else if (signalStrength.getCdmaDbm() < 0) {
						if (signalStrength.getCdmaDbm() < signalStrength.getCdmaEcio()) {
							dbm = signalStrength.getCdmaDbm();
						} else {
							dbm = signalStrength.getCdmaEcio();
						}
					} else {
						dbm = -1; // 未知網
					}
					if (dbm < 0) {
						// Converts dBm to the 0–31 ASU scale that getGsmSignalStrength already
						// uses, so both paths share the thresholds below. For example, -89 dBm
						// becomes (−89 + 113) / 2 = 12, which is level 4.
						dbm = Math.round((dbm + 113f) / 2f);
					}
				}
			} else if (networkType == 2) { // WiFi
				WifiManager wm = (WifiManager) UI2MainActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {
					WifiInfo wi = wm.getConnectionInfo();
					// The Wi-Fi RSSI goes through the same ASU conversion. For example, -70 dBm
					// becomes round(21.5) = 22, which is level 4.
					dbm = Math.round((wi.getRssi() + 113f) / 2f);
				}
			}

			// On the GSM path, 99 means the strength is unknown. The icon is hidden and level 5 is
			// recorded, which counts as "good" for the drop check below.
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

			// Warns only when the level drops from 2 or higher to 1 or lower. For example, going
			// from 3 to 1 warns, but staying at 1 does not warn again.
			if (level <= 1 && waveLevel >= 2) {
				// Returning here leaves waveLevel unchanged while the dialog is open. A later
				// callback can therefore still see the drop.
				if (waveAlertVisible) {
					return;
				}
				// waveLevel is updated before the waveCheck test, so level tracking continues
				// while warnings are switched off.
				waveLevel = level;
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
		@Override
		public void onReceive(Context c, Intent i) {
			String actionName = i.getAction();
			if (actionName != null && actionName.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// If the extra is missing, the level falls back to 0. The label then shows "0%"
				// and the lowest icon.
				int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				setText("textViewBattery", level + "%");
				// Thresholds: 90 and above is lv5, 65–89 is lv4, 40–64 is lv3, 15–39 is lv2, and
				// 14 or below is lv1.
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
	 * Alternates message 0 and message 1 forever. Message 0 fades in and waits 1000 ms; message 1
	 * fades out and waits 500 ms.
	 */
	private Handler alphaHandler = new Handler() {
		public void handleMessage(Message msg) {
			// マイページのタップナビ
			if (imageViewScrollNav == null) return;
			// For a `what` other than 0 or 1, this message keeps `what` = 0 and the delay stays
			// 500 ms. The loop therefore restarts with a fade-in.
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
	 * Same blink cycle as alphaHandler, applied to every tap arrow that is visible at that moment.
	 * Unlike alphaHandler, it never stops by itself. Hidden arrows are skipped on each tick and
	 * pick up the blink again once they become visible.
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
					// The zukan and rireki arrows are held as fields and may still be null, so
					// they are checked before use.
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

}
