/*
 * Runs one single-player battle screen. onCreate reads the battle and network settings from the
 * launching Intent, loads BGM and sound effects according to the saved config, and sizes a
 * BattleView to a 16:27 frame. It then lays a draggable strategy window over that view and shows a
 * loading view. Sound and dialog methods are called from outside, and the dialog work is posted
 * through a Handler. exitGame, reached from onPause, stops the view's loop and UDP, releases audio
 * and finishes, so pausing always ends the battle.
 */
package jp.peldavio.crash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import java.util.ArrayList;

import jp.peldavio.common.Util;
import jp.peldavio.tet.TETImgView;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETView;
import jp.peldavio.tet.TETViewLoading;

///　BattleActivityクラス（バトル画面）

public class BattleActivity extends Activity{

	// バトル情報
	int[] userId;
	/**
	 * Locale code returned by Util.setLocale; the daily dialog switches to English text when it
	 * equals "en".
	 */
	String lang;

	//	課金情報
	int itemPointW;			// ショップアイテム　まきもの
	int itemPointS;			// ショップアイテム　エナジー

	/**
	 * Per-player connection data copied as-is from the Intent extras; these stay null when the
	 * extra is absent.
	 */
	public String[] globalIp;
	public String[] localIp;
	public int portNum[];
	public int useKey;

	// サウンド
	private static final int MAX_SE = 24;

	/**
	 * Indexes into seId; each is filled by one SoundPool.load in onCreate, and slots 22 and 23 of
	 * the 24-entry array are never loaded and stay 0.
	 */
	static final int SE_BTN = 0;
	static final int SE_FLK = 1;
	static final int SE_HIT = 2;
	static final int SE_DMG = 3;
	static final int SE_SPD_UP = 4;
	static final int SE_DEBUF = 5;
	static final int SE_HEAL = 6;
	static final int SE_SKL = 7;
	static final int SE_DEATH = 8;
	static final int SE_TURN = 9;
	static final int SE_ACT_MAX = 10;
	static final int SE_ATK_UP = 11;
	static final int SE_LASER = 12;
	static final int SE_WIN = 13;
	static final int SE_LOSE = 14;
	static final int SE_SELECT = 15;
	static final int SE_WARP = 16;
	static final int SE_BOYON = 17;
	static final int SE_CHRG = 18;
	static final int SE_THUNDER = 19;
	static final int SE_COOP = 20;
	static final int SE_BUF = 21;

	private MediaPlayer bgm; 				// BGM
	private SoundPool mSoundPool; 			// SE
	/**
	 * SoundPool sample IDs looked up by playSE and playBigSE; these stay 0 when SE is turned off
	 * in config.
	 */
	int[] seId = new int[MAX_SE];			// SEのID格納

	// メインプレイ
	private BattleView mMainView; 			// メインビュー
	/**
	 * Set by onConnectedChanged once the active network type differs from the type captured at
	 * setup; nothing in this class clears it.
	 */
	boolean changeNetworkFlag;//ネットワーク変化比較フラグ

	private boolean configBgm; 				// BGM ON／OFF
	private boolean configSe; 				// SE ON／OFF

	/**
	 * Copied from the Intent (default 0) and not read anywhere else in this class.
	 */
	int winPointEnable;						// 勝利ポイント付与可能

	// 戦略ウィンドウ
	protected TETView viewStrategy;				// 戦略ウィンドウ
	private TETLabel strategyLabel;				// 戦略ウィンドウ補足ラベル
	private ArrayList<TETImgView> strategyBtnList;	// 戦略ボタン

	/**
	 * Resolves a resource by name and type at run time; Resources.getIdentifier returns 0 when no
	 * resource matches.
	 */
	public int getId(String _filename, String _def_type) {
		return getResources().getIdentifier(_filename, _def_type, getPackageName());
	}

	/**
	 * Created on the thread that runs onCreate, the UI thread, so runnables posted from other
	 * threads run there.
	 */
	Handler mHandler; 					//ダイアログ生成用

	//起動時に呼ばれる
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen awake for the whole battle.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//ネットワーク変化の監視設定
		setNetworkEvent();

		// データ受け取り
		Intent intent = this.getIntent();
		// 言語設定
        int langInt = intent.getIntExtra("configLang", 0);
		// Applies the numeric language choice (default 0) and keeps the code string it returns.
		lang = Util.setLocale(getApplicationContext(), langInt);

		// 課金情報
		itemPointW = intent.getIntExtra("itemPointW", 0);
		itemPointS = intent.getIntExtra("itemPointS", 0);

		userId = intent.getIntArrayExtra("userId");
		globalIp = intent.getStringArrayExtra("globalIp");
		localIp = intent.getStringArrayExtra("localIp");
		portNum = intent.getIntArrayExtra("port");
		useKey = intent.getIntExtra("useKey",0);
		winPointEnable = intent.getIntExtra("winPointEnable",0);
		Log.v("テスト","wIntenE"+winPointEnable);

		//BGM＆SE　音源読み込み
		SharedPreferences sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
		configBgm = sp.getBoolean("bgmCheck", true);
		configSe = sp.getBoolean("seCheck", true);

		Context context = getApplicationContext();

		if (configBgm) {
			// Created only when BGM is on, so bgm stays null otherwise; playBGM and setVolumeBGM
			// check both the flag and null.
			bgm = MediaPlayer.create(context, getId("bgm_crash", "raw"));
			bgm.setLooping(true);					// ループ指定
			bgm.setVolume(0.6f, 0.6f);				// 音量の大きさ
		}

		if (configSe) {
			// Up to MAX_SE streams can play at once on the music stream; this pool exists only
			// when SE is on.
			mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
			seId[SE_BTN] = mSoundPool.load(context, getId("se08", "raw"), 0);
			seId[SE_FLK] = mSoundPool.load(context, getId("se87", "raw"), 0);
			seId[SE_HIT] = mSoundPool.load(context, getId("se71", "raw"), 0);
			seId[SE_DMG] = mSoundPool.load(context, getId("se18", "raw"), 0);
			seId[SE_SPD_UP] = mSoundPool.load(context, getId("se103", "raw"), 0);
			seId[SE_DEBUF] = mSoundPool.load(context, getId("se25", "raw"), 0);
			seId[SE_HEAL] = mSoundPool.load(context, getId("se47", "raw"), 0);
			seId[SE_SKL] = mSoundPool.load(context, getId("se58", "raw"), 0);
			seId[SE_DEATH] = mSoundPool.load(context, getId("se63", "raw"), 0);
			seId[SE_TURN] = mSoundPool.load(context, getId("se81", "raw"), 0);
			seId[SE_ACT_MAX] = mSoundPool.load(context, getId("decision9", "raw"), 0);
			seId[SE_ATK_UP] = mSoundPool.load(context, getId("se83", "raw"), 0);
			seId[SE_LASER] = mSoundPool.load(context, getId("se06", "raw"), 0);
			seId[SE_WIN] = mSoundPool.load(context, getId("jingle13", "raw"), 0);
			seId[SE_LOSE] = mSoundPool.load(context, getId("jingle14", "raw"), 0);
			seId[SE_SELECT] = mSoundPool.load(context, getId("se72", "raw"), 0);
			seId[SE_WARP] = mSoundPool.load(context, getId("se27", "raw"), 0);
			seId[SE_BOYON] = mSoundPool.load(context, getId("boyon1", "raw"), 0);
			seId[SE_CHRG] = mSoundPool.load(context, getId("charge2_rb", "raw"), 0);
			seId[SE_THUNDER] = mSoundPool.load(context, getId("se32", "raw"), 0);
			seId[SE_COOP] = mSoundPool.load(context, getId("charge_rb", "raw"), 0);
			seId[SE_BUF] = mSoundPool.load(context, getId("se84", "raw"), 0);


		}

		// ダイアログ生成用ハンドラ
		mHandler = new Handler();

		//バトルビュー生成
		mMainView = new BattleView(this);
		// Must come before initViewStrategy, which reads the width, height and margins from the
		// layout params set here.
		setupMainView(mMainView);

		initViewStrategy(mMainView);

		// 読み込み画面表示
		viewLoading = new TETViewLoading(this);
		// Built after the main view and the strategy window, so its content is added last and sits
		// above them.
		viewLoading.initView(1, this);

		viewLoading.setBattleName("クラッシュ シングル戦");

	} 
	//ビュー設定
	private void setupMainView(View view){
		//画面サイズを取得
		Display disp = getWindowManager().getDefaultDisplay();
		Point p = new Point();
		disp.getSize(p);
		float sw = p.x;
		float sh = p.y;
		// Width-to-height ratio compared against 16/27 to choose the side that limits the frame.
		float swh = sw / sh;

		//16:27
		if (swh > 16.0f / 27.0f) {
			// Wider than 16:27, so height fills the screen and the width is centred with a left
			// margin; e.g. 1200x1920 gives 1137x1920 at left 31.
			int sy = (int)sh;
			int sx = (int)(sy * (16.0f / 27.0f));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sx, sy);
			params.setMargins((int)((sw - sx) / 2.0f), 0, 0, 0);

			setContentView(view, params);
		} else {
			// Taller than 16:27, so width fills the screen and the height is centred with a top
			// margin; e.g. 1080x1920 gives sy = 1080*27/16 = 1822 at top 49.
			int sx = (int)sw;
			int sy = (int)(sx / (16.0f / 27.0f));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sx, sy);
			params.setMargins(0, (int)((sh - sy) / 2.0f), 0, 0);

			setContentView(view, params);
		}
	}
	//レジューム時に呼ばれる
	@Override
	public void onResume() {
		super.onResume();

	}
	//ポーズ時に呼ばれる
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground tears the battle down rather than pausing it; onResume does
		// nothing to restore it.
		exitGame();
	}

	public void playBGM() {
		if (configBgm) {
			if (bgm != null){
				bgm.start();
			}
		}
	}

	public void setVolumeBGM(float L, float R) {
		if (configBgm) {
			if (bgm != null){
				bgm.setVolume(L, R);
			}
		}
	}
	//SEの再生
	public void playSE(int id) {
		if (configSe) {
			if (mSoundPool != null){
				// Normal effects play at 0.8 volume with no loop and rate 1.0; id must be one of
				// the SE_ constants.
				mSoundPool.play(seId[id], 0.8f, 0.8f, 0, 0, 1.0f);
			}
		}
	}

	public void playBigSE(int id) {
		if (configSe) {
			if (mSoundPool != null){
				// Same as playSE but at full volume.
				mSoundPool.play(seId[id], 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
	}
	//終了時に呼ばれる
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			if(mMainView != null){
				// Runs after exitGame has already stopped the loop and set releaseFlag; exceptions
				// are only printed so that destruction still completes.
				mMainView.release2();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//終了呼び出し
	public void exitGame() {
		// Runs at most once, because finish() makes isFinishing true.
		if (!isFinishing()) {
			//メインビューを終了させる
			if(mMainView != null){
				// Stops the view's loop and its UDP link before audio is released and the activity
				// finishes.
				mMainView.endLoop();
				if(mMainView.libUDP != null){
					mMainView.libUDP.killUDP();
				}
				// Marks the view as released; onDestroy later calls release2 on it.
				mMainView.releaseFlag = true;
			}
			// BGM
			if (bgm != null) {
				if(bgm.isPlaying()){
					bgm.stop();
				}
				bgm.release();
				bgm = null;
			}
			// SE
			if (mSoundPool != null){
				mSoundPool.release();
				mSoundPool = null;
			}
			//アクティビティ終了
			finish();
		}
	}

	//ダイアログ生成
	private AlertDialog.Builder mDlgBuilder;
	/**
	 * Only one builder exists at a time: while mDlgBuilder is non-null, later calls return at
	 * once, and only the daily branch below clears it.
	 */
	public void createDialog(String title, String msg, final String button){
		if(mDlgBuilder != null){
			return;
		}
		final Activity battleActivity = this;
		//呼び出し元のスレッドがUIスレッドではない場合に備え、Handlerを用意しておく
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The builder is assigned inside the posted runnable, so the null check above sees
				// it only after this has run.
				mDlgBuilder = new AlertDialog.Builder(battleActivity);
				//タイトルの設定
				mDlgBuilder.setTitle(title);
				//メッセージの内容(String型で指定)
				mDlgBuilder.setMessage(msg);
				mDlgBuilder.setCancelable(false);
				//ボタンの設定
				mDlgBuilder.setPositiveButton(button, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
						// When dailyPop is set, pressing the button clears it and chains a second
						// dialog showing gold and exp, clearing the builder first so that the
						// recursive call is not ignored.
						if (dailyPop) {
							dailyPop = false;
							mDlgBuilder = null;//次のダイアログを表示できるようにする
							String dialogTitle, msgGold, msgExp;
							dialogTitle = "デイリー達成！";
							msgGold = "獲得ゴールド：" + gold + "G";
							msgExp = "獲得経験値：" + exp + "exp";
							String dailyMsg = msgGold + "\n" + msgExp;
							if(lang.equals("en")){
								dailyMsg = "get Gold：" + gold + "G" + "\n" + "get Exp：" + exp + "exp";
								dialogTitle = " Daily achieved！";
							}
							createDialog(dialogTitle, dailyMsg, "OK");
						}
					}
				});
				//ダイアログの作成と表示
				mDlgBuilder.show();
			}
		});
	}

	/**
	 * Read by the dialog button handler; gold and exp are the amounts shown in the chained daily
	 * dialog.
	 */
	boolean dailyPop;
	int gold;
	int exp;
	TETViewLoading viewLoading;

	/****************************ネットワーク******************************************/

	//ネットワーク種別
	public enum NetworkStatus {
		OFF,	//未接続
		MOBILE,	//3G等
		WIFI,	//Wifi
		WIMAX,	//WiMAX
		LTE,	//LTE
	}	

	// ネットワークの状態を判定
	public boolean isConnect() {
		boolean rc = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			// Connected only when all three NetworkInfo checks pass; no active network gives
			// false.
			rc = info.isConnected() && info.isAvailable() && info.isConnectedOrConnecting();
		}
		return rc;
	}

	private NetworkStatus networkStatus;
	private BroadcastReceiver connectivityActionReceiver;

	/**
	 * ネットワーク変化イベント取得設定
	 * onCreateで呼び出す
	 */
	public void setNetworkEvent(){

		//ネットワーク状態取得
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Baseline network type; onConnectedChanged compares later broadcasts against this value,
		// which is never updated afterwards.
		networkStatus = getConnectedState(cm.getActiveNetworkInfo());

		//ネットワーク変化イベント取得設定
		connectivityActionReceiver = new BroadcastReceiver(){
			//イベント受け取り
			@Override
			public void onReceive(Context context, Intent intent){
				NetworkInfo info;
				boolean connect;

				//現在ネットワーク取得
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				info = cm.getActiveNetworkInfo();
				// No active network counts as disconnected; getConnectedState then maps it to OFF.
				connect = (info != null) && info.isConnected();
				//ネットワーク変化イベント呼び出し
				onConnectedChanged(connect, getConnectedState(info));
			}

		};
		//イベント設定
		registerReceiver(
				connectivityActionReceiver,
				new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
		);
	}

	/**
	 * 接続イベント
	 * ネットワーク変化の処理
	 */
	private void onConnectedChanged(boolean connected, NetworkStatus status){

		//ネットワーク状態に変化ない場合
		if (status.equals(this.networkStatus)){
			// The same type as the baseline is ignored, so only a real change of network type sets
			// the flag.
			return;
		}

		//ネットワーク状態変化の際の処理
		changeNetworkFlag = true;
	}

	/**
	 * ネットワーク状態取得
	 * @param info		ネットワーク情報
	 * @return ネットワークの状態
	 */
	public NetworkStatus getConnectedState(NetworkInfo info) {
		NetworkStatus rc = NetworkStatus.OFF;

		// Anything not connected, or of a type not listed below, stays OFF.
		if ((info != null) && info.isConnected()) {
			switch (info.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					rc = NetworkStatus.WIFI;
					break;
				case ConnectivityManager.TYPE_WIMAX:
					rc = NetworkStatus.WIMAX;
					break;
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
					int nStyleID = info.getSubtype();
					// All mobile types map to LTE when the subtype is LTE and to MOBILE otherwise.
					rc = nStyleID == TelephonyManager.NETWORK_TYPE_LTE ? NetworkStatus.LTE : NetworkStatus.MOBILE;
					break;
				default:
					break;
			}
		}

		return rc;
	}

	public int getStrId(String resName) {
        String pkgName = getPackageName();
        // Returns 0 when there is no string resource with that name.
        int resID = getResources().getIdentifier(resName , "string", pkgName);
        return resID;
    }


	protected void initViewStrategy(View mainView) {
		// Cast to MarginLayoutParams, which is valid because setupMainView set RelativeLayout
		// params on this view.
		ViewGroup.MarginLayoutParams mainLP = (ViewGroup.MarginLayoutParams)mainView.getLayoutParams();
		int mainSx = mainLP.width;
		int mainSy = mainLP.height;
		int mainPx = mainLP.leftMargin;
		int mainPy = mainLP.topMargin;

		// ウィンドウサイズ
		int sx = (int)(mainSx * 0.5f);
		// Half the main width holds four square slots with five gaps; for mainSx=1080: sx=540,
		// space=13, soltSx=118, buttonSx=131, closeSx=94, sy=225.
		int space = sx / 41;
		int soltSx = (sx - space * 5) / 4;
		int buttonSx = space + soltSx;

		int closeSx = (int)(soltSx * 0.8f);
		int closePx = sx - (sx / 164 + closeSx);
		int sy = buttonSx + closeSx;
		int px = (mainSx - sx) / 2 + mainPx;
		// Centred horizontally on the main view, with its centre at 70% of the main height; for
		// the example above px=270.
		int py = (int)(mainSy * 0.7f) + mainPy - sy / 2;

		final StrategyWindow window = new StrategyWindow(this);
		window.frame(0, 0, sx, sy);
		window.setWillNotDraw(false);	// onDraw利用可能
		window.setClickable(true);		// タッチを受け取る
		// Starts hidden and is added on top of the main view at a fixed size; its position comes
		// only from translation.
		window.setVisibility(View.INVISIBLE);
		addContentView(window, new RelativeLayout.LayoutParams(sx, sy));
		window.setTranslationX(px);
		window.setTranslationY(py);

		GradientDrawable drawable = new GradientDrawable();
		drawable.setStroke((int)(sx / 205.0f), Color.WHITE);
		drawable.setCornerRadius(sx / 27.3f);
		drawable.setColor(Color.BLACK);
		window.setBackground(drawable);

		// Translation bounds that keep the whole window inside the main view's frame while it is
		// dragged.
		window.limitLeft = mainPx;
		window.limitTop = mainPy;
		window.limitRight = mainPx + mainSx - sx;
		window.limitBottom = mainPy + mainSy - sy;

		viewStrategy = window;

		// ボタン作成
		ArrayList<TETImgView> layoutList = new ArrayList<TETImgView>(4);
		for (int i = 0; i < 4; i++) {
			TETImgView btnLevelup = new TETImgView(BattleActivity.this);
			btnLevelup.frame(space + i * buttonSx, space, soltSx, soltSx);
			btnLevelup.loadImageName("online_auto_b" + (i + 1));
			// The third slot (i==2) is drawn dimmed at 0.1, gets no tag or listener and is left
			// out of strategyBtnList, so the selectable tags are 1, 2 and 4.
			btnLevelup.setAlpha(i == 2 ? 0.1f : 0.5f);
			window.addView(btnLevelup);

			if (i != 2) {
				// 選択したボタン格納
				btnLevelup.setTag(i + 1);
				btnLevelup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!window.scaleFlag) {
							onTapBtnStrategy((int)view.getTag());
						}
					}
				});

				// ボタンリスト格納
				layoutList.add(btnLevelup);
			}
		}
		// Set before onTapBtnStrategy below, which iterates this list and reads each button's
		// Integer tag.
		strategyBtnList = layoutList;

		// 閉じるボタン
		TETImgView btnClose = new TETImgView(BattleActivity.this);
		btnClose.frame(closePx, buttonSx, closeSx, closeSx);
		btnClose.loadImageName("btn_close");
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!window.scaleFlag) {
					onTapStrategyClose();
				}
			}
		});
		window.addView(btnClose);

		// データ説明
		int textPx = sx / 55;
		int textPy = buttonSx + closeSx / 2;
		TETLabel labelStrategy = new TETLabel();
		labelStrategy.paint = TETLabel.createPaint(sx / 15.0f, Color.WHITE);
		labelStrategy.setPos(textPx, textPy);
		strategyLabel = labelStrategy;

		// 初期戦略を選択
		onTapBtnStrategy(4);
	}

	//戦略ボタンタップ
	private void onTapBtnStrategy(int tag) {
		for (TETImgView v : strategyBtnList) {
			// The chosen button goes fully opaque and the others go to 0.5.
			v.setAlpha((int)v.getTag() == tag ? 1.0f : 0.5f);
		}

		// The label text comes from the string resource battle_auto_type plus the tag, which must
		// exist, or getString throws.
		int resId = getStrId("battle_auto_type" + tag);
		String strMsg = getResources().getString(resId);
		strategyLabel.setText(strMsg);

		viewStrategy.invalidate();

		// Passes the chosen strategy to the battle view; the initial call makes 4 the starting
		// value.
		mMainView.autoType = tag;
	}

	//戦略ウィンドウ閉じるタップ
	private void onTapStrategyClose() {
		viewStrategy.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and does nothing, so it cannot leave the battle; other keys return
		// false without calling super.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			return true;

			default:
			break;

		}
		return false;
	}

	/**
	 * Overlay panel that draws the strategy label and can be dragged within the limits set by
	 * initViewStrategy.
	 */
	private class StrategyWindow extends TETView {


		private PointF touchFirst = new PointF();
		/**
		 * Set during a drag; while it is true the button listeners ignore taps, so releasing a
		 * drag over a button does not select it.
		 */
		private boolean scaleFlag;

		private int limitLeft;
		private int limitTop;
		private int limitRight;
		private int limitBottom;

		private StrategyWindow(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {
			strategyLabel.drawCanvas(canvas);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			int action = event.getAction();

			float x = event.getX();
			float y = event.getY();

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					scaleFlag = false;
					touchFirst.set(x, y);
					break;

				case MotionEvent.ACTION_MOVE:
					float dx = x - touchFirst.x;
					float dy = y - touchFirst.y;

					// Past 20 px of movement from the down point starts a drag and enlarges the
					// window by 10% as feedback.
					if ((!scaleFlag && Math.abs(dx) > 20.0f) || Math.abs(dy) > 20.0f) {
						scaleFlag = true;
						setScaleX(1.1f);
						setScaleY(1.1f);
					}

					if (scaleFlag) {
						// Adds the offset from the original down point to the current translation,
						// then clamps it to the limits below.
						float px = getTranslationX() + dx;
						float py = getTranslationY() + dy;

						if (px < limitLeft) {
							px = limitLeft;
						} else if (px > limitRight) {
							px = limitRight;
						}

						if (py < limitTop) {
							py = limitTop;
						} else if (py > limitBottom) {
							py = limitBottom;
						}

						setTranslationX(px);
						setTranslationY(py);
					}

					break;

				case MotionEvent.ACTION_UP:
					// Lifting or cancelling restores normal scale; scaleFlag stays set until the
					// next ACTION_DOWN.
					setScaleX(1.0f);
					setScaleY(1.0f);
					break;

				case MotionEvent.ACTION_CANCEL:
					setScaleX(1.0f);
					setScaleY(1.0f);
					break;
			}
			return super.dispatchTouchEvent(event);
		}

	}
}
