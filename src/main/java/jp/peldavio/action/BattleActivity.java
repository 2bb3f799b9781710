/*
 * Runs a single-player action battle screen: it reads session data from the launching intent and
 * sound settings from preferences, then builds a letterboxed BattleView plus a draggable
 * auto-battle strategy window above it. BGM and sound effects are loaded only when enabled, and
 * every playback method checks for that. A connectivity receiver sets changeNetworkFlag when the
 * network type differs from the one seen at startup. Player status is fetched over HTTP on a
 * worker thread and handed to BattleView.setStatus on the UI thread through mHandler. Leaving the
 * foreground calls exitGame, which stops UDP, releases audio and finishes the activity.
 */
package jp.peldavio.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.peldavio.common.ServerSetting;
import jp.peldavio.common.Util;
import jp.peldavio.tet.TETImgView;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETView;
import jp.peldavio.tet.TETViewLoading;

public class BattleActivity extends Activity {
	// フィールド変数--------------------------------------
	private BattleView mView;	// 背景ビュー
	private MediaPlayer bgm;	// BGM
	private SoundPool mSoundPool;		// サウンドプール
	private static final int MAX_SE = 28;		// 同時に鳴らせる効果音の数
	/**
	 * Indexed by the SE_* constants (0 to 27, one slot each for all 28 of them); entries stay 0
	 * when sound effects are disabled, because the pool is then never created.
	 */
	int[] seId = new int[MAX_SE];		// サウンドプールに保存した時のID
	TETViewLoading viewLoading;
	private boolean configBgm;
	private boolean configSe;
	/**
	 * Looks up a resource id by name and type in this package; Resources.getIdentifier returns 0
	 * when no such resource exists.
	 */
	public int getId(String str,String type){
		return getResources().getIdentifier(str, type, getPackageName());
	}
	// 各ゲーム画面共通 begin
	String[] localIp;	// 端末のローカルIP
	String[] globalIp;	// 端末のグローバルIP
	int[] portNum;		// ポート番号
	int[] userId;		// ユーザーID
	int winPointEnable;
	int itemPointS;
	int itemPointW;
	String lang;
	public int useKey;
	// 各ゲーム画面共通 end
	// 背景変数 begin
	Handler mHandler;
	int gold;//獲得ゴールド
	int exp;//獲得経験値
	boolean dailyPop; //デイリー発生
	private AlertDialog.Builder mDlgBuilder;
	// 背景変数 end
	// コンストラクタ--------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//画面を消さず、電源も切らない指定
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();

		int configLang = intent.getIntExtra("configLang", 0);
		lang = Util.setLocale(getApplicationContext(), configLang);

 		itemPointW = intent.getIntExtra("itemPointW", 0);
		itemPointS = intent.getIntExtra("itemPointS", 0);
		// The array extras are null when the caller omits them, unlike the int extras, which fall
		// back to 0.
		userId = intent.getIntArrayExtra("userId");
		globalIp = intent.getStringArrayExtra("globalIp");
		localIp = intent.getStringArrayExtra("localIp");
		portNum = intent.getIntArrayExtra("port");
		winPointEnable = intent.getIntExtra("winPointEnable", 0);
		useKey = intent.getIntExtra("useKey", 0);

		//オプション画面の設定値受け取り
		SharedPreferences pref = getSharedPreferences("config",MODE_PRIVATE);
		configBgm = pref.getBoolean("bgmCheck",true);
		configSe = pref.getBoolean("seCheck",true);

		// ネットワーク変更イベント
		setNetworkEvent();
		//全体で共用するApplicationContextを取得
		Context context = getApplicationContext();
		//BGMを読み込む
		if(configBgm){
			// The player exists only when BGM is enabled, so playBGM, setVolumeBGM and exitGame
			// all check for null before touching it.
			bgm = MediaPlayer.create(context, getId("bgm_action","raw"));
			bgm.setLooping(true); // ループ設定 true:する false:しない
			bgm.setVolume(0.6f, 0.6f);
		}
		//SEを読み込む
		if(configSe){
			// Each load below stores the pool's sample id under its SE_* index, so playSE(SE_HIT)
			// plays whatever was loaded into slot SE_HIT.
			mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
			seId[SE_BTN]		= mSoundPool.load(context, getId("se08","raw"), 0);
			seId[SE_FLK]  		= mSoundPool.load(context, getId("se87","raw"), 0);
			seId[SE_HIT]    	= mSoundPool.load(context, getId("se71","raw"), 0);
			seId[SE_DMG]    	= mSoundPool.load(context, getId("se18","raw"), 0);
			seId[SE_SPD_UP]  	= mSoundPool.load(context, getId("se103","raw"), 0);
			seId[SE_DEBUF]  	= mSoundPool.load(context, getId("se25","raw"), 0);
			seId[SE_HEAL]  		= mSoundPool.load(context, getId("se47","raw"), 0);
			seId[SE_SKL_BTN]  	= mSoundPool.load(context, getId("se58","raw"), 0);
			seId[SE_DEATH]    	= mSoundPool.load(context, getId("se63","raw"), 0);
			seId[SE_TURN]    	= mSoundPool.load(context, getId("se81","raw"), 0);
			seId[SE_ACT_MAX]    = mSoundPool.load(context, getId("decision9","raw"), 0);
			seId[SE_ATK_UP]     = mSoundPool.load(context, getId("se83","raw"), 0);
			seId[SE_LASER]      = mSoundPool.load(context, getId("se06","raw"), 0);
			seId[SE_WIN]    	= mSoundPool.load(context, getId("jingle13","raw"), 0);
			seId[SE_LOSE]   	= mSoundPool.load(context, getId("jingle14","raw"), 0);
			seId[SE_SELECT]     = mSoundPool.load(context, getId("se72","raw"), 0);
			seId[SE_WARP]    	= mSoundPool.load(context, getId("se27","raw"), 0);
			seId[SE_BOYON]      = mSoundPool.load(context, getId("boyon1","raw"), 0);
			seId[SE_CHRG]    	= mSoundPool.load(context, getId("charge2_rb","raw"), 0);
			seId[SE_THUNDER]    = mSoundPool.load(context, getId("se32","raw"), 0);
			seId[SE_COOP]    	= mSoundPool.load(context, getId("charge_rb","raw"), 0);
			seId[SE_BUF]    	= mSoundPool.load(context, getId("se84","raw"), 0);
			seId[SE_JUMP]    	= mSoundPool.load(context, getId("se37","raw"), 0);
			seId[SE_NG]        	= mSoundPool.load(context, getId("se10","raw"), 0);
			seId[SE_ATK] 		= mSoundPool.load(context, getId("se24","raw"), 0);
			seId[SE_SKL] 		= mSoundPool.load(context, getId("se48","raw"), 0);
			seId[SE_FALL] 		= mSoundPool.load(context, getId("se50","raw"), 0);
			seId[SE_WIND] 		= mSoundPool.load(context, getId("se02","raw"), 0);
		}
		//Viewクラスを作成
		mHandler = new Handler();
		// The view has to be attached by setupMainView before initViewStrategy runs, because the
		// strategy window reads its size and margins from the view's layout params.
		mView = new BattleView(this);
		setupMainView(mView);
		initViewStrategy(mView);
		viewLoading = new TETViewLoading(this);
		viewLoading.initView(1, this);
		String btlName = "アクション シングル戦";
		viewLoading.setBattleName(btlName);
	}
	/**
	 * Fits the game area to the display at a fixed aspect ratio and centres it, leaving bars on
	 * the sides or at the top and bottom. Example: a 1080x1920 display has ratio 0.5625, which is
	 * below GAME_RATIO, so the else branch gives a height of (int)(1080 / 0.5925926) = 1822 and a
	 * top margin of (1920 - 1822) / 2 = 49.
	 */
	private void setupMainView(View view) {
		Display disp = getWindowManager().getDefaultDisplay();
		float screenX, screenY;
		Point point = new Point();
		disp.getSize(point);
		screenX = point.x;
		screenY = point.y;
		// ゲーム画面の縦横比
		final float GAME_RATIO = 0.5925926f;
		// A display wider than the game ratio is limited by its height, so the width shrinks and
		// the side bars are equal.
		if(screenX / screenY > GAME_RATIO){
			int contentX = (int)(screenY * GAME_RATIO);
			//RelativeLayout.LayoutParamsは独自に生成
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(contentX, (int)screenY);
			params.setMargins((int)((screenX - contentX) / 2), 0, 0, 0);
			setContentView(view, params);
		}else{
			int contentY = (int)(screenX / GAME_RATIO);
			//RelativeLayout.LayoutParamsは独自に生成
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)screenX, contentY);
			params.setMargins(0, (int)((screenY - contentY) / 2), 0, 0);
			setContentView(view, params);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
 	protected void onPause() {
 		super.onPause();
		// Whenever the activity leaves the foreground without already finishing, the battle is
		// torn down and the activity finishes; it does not wait in the background.
		exitGame();
 	}
	// BGM
	public void playBGM() {
		if (configBgm && bgm != null) {
			bgm.start();
		}
	}
	public void setVolumeBGM(float left, float right) {
		if (configBgm && bgm != null) {
			bgm.setVolume(left, right);
		}
	}
	// SE
	public void playSE(int index) {
		// Does nothing when sound effects are off or the pool has been released; it plays once at
		// volume 0.8 at normal rate, while playBigSE below uses full volume.
		if (configSe && mSoundPool != null) {
			mSoundPool.play(seId[index], 0.8f, 0.8f, 0, 0, 1);
		}
	}
	public void playBigSE(int index) {
		if (configSe && mSoundPool != null) {
			mSoundPool.play(seId[index], 1.f, 1.f, 0, 0, 1);
		}
	}
 	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ネットワーク変更イベント解除
		if (connectivityActionReceiver != null) {
			try {
				unregisterReceiver(connectivityActionReceiver);
			} catch (Exception e) {
			}
			connectivityActionReceiver = null;
		}
		// 端末でメインアクティビティ強制終了の場合の自動破棄
        try {
        	if (mView != null) {
        		mView.release2();
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 	public void exitGame() {
 		//ゲームモードから離れる際の処理
 		if (!isFinishing()) {
 			// UDPソケット解除
 			if (mView.libUDP != null) {
				mView.libUDP.killUDP();
				try {
					// releaseFlag is set before the loop ends, and getUserStatus2 checks it to
					// skip new status requests.
					mView.releaseFlag = true;
					mView.endLoop();
				} catch (Exception e) {
				}
			}
			// サウンド解放
			if (bgm != null) {
				// The player is stopped only while it is playing, then released and nulled, so the
				// play methods see null afterwards.
				if (bgm.isPlaying())
					bgm.stop();
				bgm.release();
				bgm = null;
			}
			if (mSoundPool != null) {
				mSoundPool.release();
				mSoundPool = null;
			}
	        this.finish();
 		}
 	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is consumed so it cannot leave the battle; every other key returns false
		// and is not handled here.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return true;
		}
		return false;
	}
	// ネットワーク接続状態を調べるメソッド
	public boolean isConnect() {
		ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			if (info.isConnected()) {
				if (info.isAvailable()) {
					if (info.isConnectedOrConnecting()) {
						return true;
					}
				}
			}
		}
		return false;
	}
 	// 通信エラーなどのダイアログ表示
	public void createDialog(final String title, final String msg, final String button) {
		// Allows one dialog at a time: a non-null builder blocks new dialogs. The check is
		// repeated inside the posted Runnable because two calls can both pass this first check
		// before either one runs.
		if (mDlgBuilder != null) {
			return;
		}
		final BattleActivity mainActivity = this;// スレッド内で処理を行うために変数を作っておく必要がある
		mHandler.post(new Runnable() {
			public void run() {
				if (mDlgBuilder != null) {
					return;
				}
				mDlgBuilder = new AlertDialog.Builder(mainActivity);
				mDlgBuilder.setTitle(title);
				mDlgBuilder.setMessage(msg);
				mDlgBuilder.setCancelable(false);
				mDlgBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// After a dialog is dismissed the builder is cleared only on the daily
						// path, which then chains a second dialog with the gold and experience
						// earned; on any other path later createDialog calls keep returning early.
						if (dailyPop) {
							dailyPop = false;
							mDlgBuilder = null;
							String str1 = "獲得ゴールド："+gold+"G\n獲得経験値："+exp + "exp";
							String str2 = "デイリー達成！";
							// lang is the value returned by Util.setLocale in onCreate; only "en"
							// switches the texts away from Japanese.
							if(lang.equals("en")){
								str1 = "get Gold："+gold+"G\nget Exp："+exp + "exp";
								str2 = " Daily achieved！";
							}
							createDialog(str2, str1, "OK");
						}
					}
				});
				mDlgBuilder.show();
			}
		});
	}
	private NetworkStatus networkStatus;
	boolean changeNetworkFlag;
	private BroadcastReceiver connectivityActionReceiver;
	public void setNetworkEvent() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Records the startup network type; onConnectedChanged compares each broadcast against
		// this stored value.
		networkStatus = getConnectedState(ni);
		connectivityActionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				boolean connected = ni != null && ni.isConnected();
				NetworkStatus status = getConnectedState(ni);
				onConnectedChanged(connected, status);
			}
		};
		// ネットワーク状態をブロードキャストするインテントをフィルタリング
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// インテントを登録
		registerReceiver(connectivityActionReceiver, filter);
	}
	private void onConnectedChanged(boolean connected, NetworkStatus status) {
		// In the shown code networkStatus is assigned only in setNetworkEvent, so any broadcast
		// whose type differs from the startup type sets the flag. Example: starting on WIFI and
		// then switching to LTE sets it, and so does losing the network (OFF).
		if (status.equals(networkStatus)) {
			return;
		}
		changeNetworkFlag = true;
	}
	public static enum NetworkStatus {
		OFF, MOBILE, WIFI		, WIMAX			, LTE;
	}
	/**
	 * Maps the active network to a NetworkStatus: mobile variants become LTE or MOBILE depending
	 * on their subtype. A null or disconnected network, or a type not listed here, gives OFF.
	 */
	public NetworkStatus getConnectedState(NetworkInfo ni) {
		NetworkStatus status = NetworkStatus.OFF;
		if (ni != null && ni.isConnected()) {
			switch (ni.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				if (ni.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
					status = NetworkStatus.LTE;
				} else {
					status = NetworkStatus.MOBILE;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				status = NetworkStatus.WIFI;
				break;
			case ConnectivityManager.TYPE_WIMAX:
				status = NetworkStatus.WIMAX;
				break;
			}
		}
		return status;
	}
	// ユーザーステータス取得
	private int[] statusNg = new int[2];

	private boolean statusIdx0 = false;
	private boolean statusIdx1 = false;
	/**
	 * Sends a status request for a player at most once per id, with at most one request for type 0
	 * and one for type 1. Because empty slots hold 0, an id of 0 always matches and returns at
	 * once. When both slots are full a new id is not recorded but can still be requested if its
	 * type flag is unset. Types other than 0 and 1 skip the per-type guard.
	 */
	synchronized void getUserStatus2(final int type, final int id) {
		for (int v : statusNg) {
			if (v == id) {
				return;
			}
		}
		for (int j = 0; j < statusNg.length; j++) {
			if (statusNg[j] == 0) {
				statusNg[j] = id;
				break;
			}
		}
		if (type == 0) {
			if (statusIdx0) {
				return;
			}
			statusIdx0 = true;
		} else if (type == 1) {
			if (statusIdx1) {
				return;
			}
			statusIdx1 = true;
		}
		if (mView != null && mView.releaseFlag) {
			return;
		}
		Log.d("-----------", "ステータスゲット " + id);
		String callUrl = "http://status.example/api/status_get.php?id=" + id + "&game=9&json=on";
		if (type == 0) {
			// Type 0 adds the own=yes query parameter, which the other types leave out.
			callUrl = callUrl + "&own=yes";
		}
		final String absURL = callUrl;
		// The request runs off the UI thread; setStatus is posted to the UI thread, so it runs
		// after onCreate has set mView and viewLoading. It receives null when sendRequest fails.
		new Thread(new Runnable() {
			public void run() {
				final String jsonString = sendRequest(absURL);
				mHandler.post(new Runnable() {
					public void run() {
						mView.setStatus(type, jsonString);
					}
				});
			}
		}).start();
	}
	/**
	 * Returns the whole response body, or null on any exception such as a malformed URL or an I/O
	 * error. The connection is disconnected in every case.
	 */
	private static String sendRequest(String urlString) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) (new URL(ServerSetting.url(urlString))).openConnection();
			con.setRequestProperty("User-Agent", String.format("Mozilla/5.0 (Linux; Android %s; %s)", Build.VERSION.RELEASE, Build.MODEL));
			return InputStreamToString(con.getInputStream(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return null;
	}
	private static String InputStreamToString(InputStream in, String encoding) throws IOException {
		// readLine drops line terminators, so the lines are concatenated with no newlines between
		// them; this is fine for a single JSON document.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
		StringBuilder sb = new StringBuilder();
		String str;
		try {
			while ((str = reader.readLine()) != null) {
				sb.append(str);
			}
		} finally {
			reader.close();
			in.close();
		}
		return sb.toString();
	}

	// 自動バトルの戦略設定
	protected TETView viewStrategy;
	private TETLabel strategyLabel;
	private ArrayList<TETImgView> strategyBtnList;

	public int getStrId(String str) {
		String packageName = getPackageName();
		return getResources().getIdentifier(str, "string", packageName);
	}
	/**
	 * Builds the auto-battle strategy window at half the game width, centred horizontally, with
	 * its centre at 70% of the game height. Example with a 1080-wide game: width 540, ofsX 13,
	 * wBtn (540 - 65) / 4 = 118, ofsY2 131, close button 94, height 225, and the four buttons
	 * start at x 13, 144, 275 and 406.
	 */
	protected void initViewStrategy(View parent) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
		final int parentWidth = params.width;
		final int parentHeight = params.height;
		final int parentX = params.leftMargin;
		final int parentY = params.topMargin;

		final float scale = 0.5f;
		final int width = (int) (parentWidth * scale);
		final int ofsX = width / 41;
		final int wBtn = (width - ofsX * 5) / 4;
		final int ofsY2 = wBtn + ofsX;
		final int wBtnClose = (int) (wBtn * 0.8f);
		final int ofsBtnCloseX = width - (width / 164 + wBtnClose);
		final int height = ofsY2 + wBtnClose;
		final int x = (parentWidth - width) / 2 + parentX;
		final int y = (int) (parentHeight * 0.7f) + parentY - height / 2;
		StrategyWindow view = new StrategyWindow(this);
		view.frame(0, 0, width, height);
		view.setWillNotDraw(false);
		view.setClickable(true);
		view.setVisibility(View.INVISIBLE);
		addContentView(view, new RelativeLayout.LayoutParams(width, height));
		view.setTranslationX(x);
		view.setTranslationY(y);
		GradientDrawable gd = new GradientDrawable();
		gd.setStroke((int) (width / 205f), 0xFFFFFFFF);
		gd.setCornerRadius(width / 27.3f);
		gd.setColor(0xFF000000);
		view.setBackground(gd);
		// The limits keep the window's translation inside the game area while it is dragged.
		view.limitLeft = parentX;
		view.limitTop = parentY;
		view.limitRight = parentX + parentWidth - width;
		view.limitBottom = parentY + parentHeight - height;
		viewStrategy = view;

		ArrayList<TETImgView> btnList = new ArrayList<TETImgView>(4);
		for (int i = 0; i < 4; i++) {
			final int id = i + 1;
			TETImgView btn = new TETImgView(this);
			btn.frame(i * ofsY2 + ofsX, ofsX, wBtn, wBtn);
			btn.loadImageName("online_auto_b" + id);
			// Button 3 is drawn dimmed to 0.1 and gets no tag or listener, so it is not in
			// strategyBtnList and onTapBtnStrategy never looks at it.
			btn.setAlpha(id == 3 ? 0.1f : 0.5f);
			view.addView(btn);
			// 3番目のボタンは選択不可
			if (id != 3) {
				btn.setTag(Integer.valueOf(id));
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// scaleFlag is true once the touch has become a drag, so releasing a drag
						// over a button does not count as a tap.
						if (!view.scaleFlag) {
							onTapBtnStrategy((Integer) v.getTag());
						}
					}
				});
				btnList.add(btn);
			}
		}
		strategyBtnList = btnList;

		final int ofsBtnCloseY = ofsY2;
		TETImgView btnClose = new TETImgView(this);
		btnClose.frame(ofsBtnCloseX, ofsBtnCloseY, wBtnClose, wBtnClose);
		btnClose.loadImageName("btn_close");
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!view.scaleFlag) {
					onTapStrategyClose();
				}
			}
		});
		view.addView(btnClose);

		final int ofsStrX = width / 55;
		final int ofsStrY = ofsY2 + wBtnClose / 2;
		TETLabel label = new TETLabel();
		label.paint = TETLabel.createPaint(width / 15.0f, 0xFFFFFFFF);
		label.setPos(ofsStrX, ofsStrY);
		strategyLabel = label;
		// Selects strategy 4 at startup; mView must already exist because onTapBtnStrategy writes
		// mView.autoType.
		onTapBtnStrategy(4);
	}
	/**
	 * Highlights the chosen button and dims the others, sets the label to the string resource
	 * battle_auto_type plus the number, redraws the window, and passes the choice to the battle
	 * view.
	 */
	private void onTapBtnStrategy(int type) {
		for (TETImgView btn : strategyBtnList) {
			final int id = ((Integer) btn.getTag()).intValue();
			btn.setAlpha(id == type ? 1.0f : 0.5f);
		}
		String str = getResources().getString(getStrId("battle_auto_type" + type));
		strategyLabel.setText(str);
		viewStrategy.invalidate();
		mView.autoType = type;
	}
	private void onTapStrategyClose() {
		viewStrategy.setVisibility(View.INVISIBLE);
	}
	private class StrategyWindow extends TETView {
		private PointF touchFirst = new PointF();
		private boolean scaleFlag;
		private int limitLeft;
		private int limitTop;
		private int limitRight;
		private int limitBottom;
		private StrategyWindow(Context context) {
			super(context);
		}
		/**
		 * Draws only the label; the buttons are child views and are drawn separately.
		 */
		public void onDraw(Canvas canvas) {
			strategyLabel.drawCanvas(canvas);
		}
		/**
		 * Lets the user drag the window: a move of more than 20 pixels from the touch-down point
		 * starts a drag and enlarges the window by 10%. Each move adds the offset to the current
		 * translation, clamped to the limits, and lifting or cancelling the touch restores the
		 * scale. The event is always passed on to super, so the children still receive it.
		 */
		public boolean dispatchTouchEvent(android.view.MotionEvent e) {
			final float ratio = 0.1f;
			float x = e.getX();
			float y = e.getY();
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scaleFlag = false;
				touchFirst.set(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				float distX = x - touchFirst.x;
				float distY = y - touchFirst.y;
				if ((!scaleFlag && Math.abs(distX) > 20) || Math.abs(distY) > 20) {
					scaleFlag = true;
					setScaleX(1.0f + ratio);
					setScaleY(1.0f + ratio);
				}
				if (scaleFlag) {
					x = getTranslationX() + distX;
					y = getTranslationY() + distY;
					if (x < limitLeft) {
						x = limitLeft;
					} else if (x > limitRight) {
						x = limitRight;
					}
					if (y < limitTop) {
						y = limitTop;
					} else if (y > limitBottom) {
						y = limitBottom;
					}
					setTranslationX(x);
					setTranslationY(y);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setScaleX(1.0f);
				setScaleY(1.0f);
				break;
			}
			return super.dispatchTouchEvent(e);
		}
	}

	// オリジナルのSE定義
	static final int SE_BTN				= 0;
	static final int SE_FLK				= 1;
	static final int SE_HIT				= 2;
	static final int SE_DMG				= 3;
	static final int SE_SPD_UP			= 4;
	static final int SE_DEBUF			= 5;
	static final int SE_HEAL			= 6;
	static final int SE_SKL_BTN			= 7;
	static final int SE_DEATH			= 8;
	static final int SE_TURN			= 9;
	static final int SE_ACT_MAX			= 10;
	static final int SE_ATK_UP			= 11;
	static final int SE_LASER			= 12;
	static final int SE_WIN				= 13;
	static final int SE_LOSE			= 14;
	static final int SE_SELECT			= 15;
	static final int SE_WARP			= 16;
	static final int SE_BOYON			= 17;
	static final int SE_CHRG			= 18;
	static final int SE_THUNDER			= 19;
	static final int SE_COOP			= 20;
	static final int SE_BUF				= 21;
	static final int SE_JUMP			= 22;
	static final int SE_NG				= 23;
	static final int SE_ATK				= 24;
	static final int SE_SKL				= 25;
	static final int SE_FALL			= 26;
	static final int SE_WIND			= 27;
}
