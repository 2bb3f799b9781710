/*
 * Runs a scripted tutorial over a simulated home screen. A step counter, advanced by taps, timers
 * and background-task completions, decides which panel, tap highlight, message text and voice clip
 * are shown. Setup has two stages: onCreate wires views, sound and the message strings, and the
 * first window-focus callback measures the laid-out views, sizes the overlays and starts the
 * home-data load, whose completion advances to step 1. Every advance goes through
 * onClickNext(View), which reshapes the views for the new step, types its message with a voice
 * clip and passes the step to the surface view for drawing. Some steps branch through a yes/no
 * dialog, or send a request and then launch a talk, dungeon or field screen; a later new intent
 * advances again after a delay. Panel swaps pair 240 ms hide animations with runnables posted 240
 * ms later that switch visibility.
 */
package jp.peldavio.nora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.common.SoundLite;
import jp.peldavio.common.TypeTextView;
import jp.peldavio.common.Util;
import jp.peldavio.data.MypageData;

public class UI2TutorialActivity extends Activity {
	private Resources resources;
	private SoundLite sound;
	/**
	 * jsonUrl must be set before loadJson() and dialogMessage before showDialog(). lang comes from
	 * Util.setLocale and is appended to the dialog page URLs. menuTitle is filled by
	 * changeMenuLayout and then shown by delayShowMenuView.
	 */
	private String sessionId, jsonUrl, dialogMessage, lang = "", menuTitle = "";
	private Bitmap playerBitmap;
	private int customerId, configLang;
	/**
	 * All of these are measured from the laid-out views in the first onWindowFocusChanged call, so
	 * they are 0 before that.
	 */
	private int displayWidth, displayHeight, webViewHeight, imageViewHeight;
	/**
	 * Position 1 places the message box below the home image and position 2 centres it vertically.
	 * messageBottomR is used only as the top margin of the screenshot in setImageView(2).
	 */
	private int messageHeight, messageTop1, messageBottom1;
	private int messageTop2, messageBottom2, messageBottomR, footerHeight;
	/**
	 * init makes the measurement pass run once. buttonLock stops repeated taps on the highlighted
	 * button until the next setImageViewTap. messageLock blocks advancing by tapping the message;
	 * it starts true so nothing advances before the home data has loaded.
	 */
	private boolean init = false, buttonLock = false, messageLock = true;
	/**
	 * Re-entrancy guard for onClickNext(View), so that a tap, a timer and a task completion
	 * arriving together advance one step, not several.
	 */
	private boolean onClickNext = false;
	/**
	 * state is 0 before the tutorial starts, 1 to 38 while it runs, and reaching 39 finishes the
	 * activity. menuLayoutNext is the layout that the next showMypageFinish or delayShowMenuView
	 * inflates.
	 */
	private int state = 0, menuLayoutNext = R.layout.ui2_mypage;
	/**
	 * Indexed directly by state, so slot 0 and slots 39 and above stay null; onClickNext finishes
	 * before state 39 could be used as an index.
	 */
	private String[] messages = new String[40];
	/**
	 * Texts for the three yes/no dialogs, shown at states 4, 21 and 29 in that order.
	 */
	private String[] dialogMessages = new String[3];
	/**
	 * These six sets are rebuilt by setAnimationSet once the display width is known; the translate
	 * distances depend on it.
	 */
	private AnimationSet hiddenTitleSet = null, showTitleSet = null;
	private AnimationSet hiddenMenuViewSet = null, showMenuViewSet = null;
	private AnimationSet hiddenWebViewSet = null, showWebViewSet = null;
	private TypeTextView typeTextView = null;
	/**
	 * Receives the measured geometry once and then the current state on every step; it draws the
	 * tutorial overlay on top of the other views.
	 */
	private SurfaceViewTuto2 surfaceViewTuto = null;
	/**
	 * Null until the first loadMypageJson call. changeMenuLayout and setMypage read it, so a menu
	 * can only be shown after the first load has finished.
	 */
	private MypageData mypageData;
	/**
	 * Self-rescheduling blink timer; startTimer starts it and onDestroy stops it.
	 */
	TimerHandler timerHandler = new TimerHandler(this);


	// ------------------------------------------------------------
	// Activity
	// ------------------------------------------------------------

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("UI2Tutorial: onCreate()");
		try {
			// Loads and initializes the AsyncTask class on the main thread before any task in this
			// activity is created.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// コンテキストの取得
		Context context = getApplicationContext();
		resources = getResources();


		// 初期取得
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		sessionId = intent.getStringExtra("sessionId");
		customerId = intent.getIntExtra("customerId", 0);
		configLang = intent.getIntExtra("configLang", 0);
		// Applies the configured language to the app context and keeps the returned code for the
		// lang= parameter of the dialog pages.
		lang = Util.setLocale(context, configLang);

		// The three sound switches default to on when the preference has never been saved.
		SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
		boolean bgmCheck = pref.getBoolean("bgmCheck", true);
		boolean seCheck = pref.getBoolean("seCheck", true);
		boolean voiceCheck = pref.getBoolean("voiceCheck", true);


		// コンテントビュー
		setContentView(R.layout.activity_ui2_tutorial);

		// The spinner stays visible until the home-data task finishes and calls hiddenLoading3.
		showLoading3(); // Loadingアニメーション開始


		// サーフェイスビュー
		surfaceViewTuto = (SurfaceViewTuto2)findViewById(R.id.surfaceViewTuto);


		// WebView
		WebView webViewMain = (WebView)findViewById(R.id.webViewMain);
		webViewMain.setWebViewClient(new WebViewClientWapper());
		// Consuming ACTION_MOVE stops the page from scrolling, while returning false for the other
		// actions lets taps reach the page.
		webViewMain.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// 画面をスクロールできない
					return true;
				}
				return false;
			}
		});
		// makeAbsoluteURL adds the host, session id and tutorial flag to this path.
		webViewMain.loadUrl( makeAbsoluteURL("/member/bouken.php") );


		// サーフェイスビュー透過初期化
		surfaceViewTuto.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		surfaceViewTuto.setZOrderOnTop(true);


		// サウンドライトコンストラクタ
		sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.jingle15);


		// チュートリアルメッセージ
		messages[ 1] = resources.getString(R.string.tutorial1);
		messages[ 2] = resources.getString(R.string.tutorial2);
		messages[ 3] = resources.getString(R.string.tutorial3);
		messages[ 4] = resources.getString(R.string.tutorial4);
		messages[ 5] = resources.getString(R.string.tutorial5);
		messages[ 6] = resources.getString(R.string.tutorial6);
		messages[ 7] = resources.getString(R.string.tutorial7);
		messages[ 8] = resources.getString(R.string.tutorial8);
		messages[ 9] = resources.getString(R.string.tutorial9);
		messages[10] = resources.getString(R.string.tutorial10);
		messages[11] = resources.getString(R.string.tutorial11);
		messages[12] = resources.getString(R.string.tutorial12);
		messages[13] = resources.getString(R.string.tutorial13);
		messages[14] = resources.getString(R.string.tutorial14);
		messages[15] = resources.getString(R.string.tutorial15);
		messages[16] = resources.getString(R.string.tutorial16);
		messages[17] = resources.getString(R.string.tutorial17);
		messages[18] = resources.getString(R.string.tutorial18);
		messages[19] = resources.getString(R.string.tutorial19);
		messages[20] = resources.getString(R.string.tutorial20);
		messages[21] = resources.getString(R.string.tutorial21);
		messages[22] = resources.getString(R.string.tutorial22);
		messages[23] = resources.getString(R.string.tutorial23);
		messages[24] = resources.getString(R.string.tutorial24);
		messages[25] = resources.getString(R.string.tutorial25);
		messages[26] = resources.getString(R.string.tutorial26);
		messages[27] = resources.getString(R.string.tutorial27);
		messages[28] = resources.getString(R.string.tutorial28);
		messages[29] = resources.getString(R.string.tutorial29);
		messages[30] = resources.getString(R.string.tutorial30);
		messages[31] = resources.getString(R.string.tutorial31);
		messages[32] = resources.getString(R.string.tutorial32);
		messages[33] = resources.getString(R.string.tutorial33);
		messages[34] = resources.getString(R.string.tutorial34);
		messages[35] = resources.getString(R.string.tutorial35);
		messages[36] = resources.getString(R.string.tutorial36);
		messages[37] = resources.getString(R.string.tutorial37);
		messages[38] = resources.getString(R.string.tutorial38);


		// ダイアログメッセージ
		dialogMessages[0] = resources.getString(R.string.tutorial_dialog1);
		dialogMessages[1] = resources.getString(R.string.tutorial_dialog2);
		dialogMessages[2] = resources.getString(R.string.tutorial_dialog3);


		// タイプテキストビュー
		TextView textViewTutoMessage = (TextView)findViewById(R.id.textViewTutoMessage);
		// The TypeTextView types each step's text and voice; its skipped flag is read by
		// onClickMessageTap and blinkNext to tell whether typing has finished.
		typeTextView = new TypeTextView(textViewTutoMessage, null, sound);


		// 名前表示
		TextView textViewName = (TextView)findViewById(R.id.textViewName);
		textViewName.setText(name);

		
		// アニメーションセット
		setAnimationSet();
	}	

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus can change many times (dialogs, other activities), but the measurement, timer
		// start and first home load must happen only once.
		if(init) { return; } else { init = true; } //2回目以降抜ける

		Context context = getApplicationContext();


		// ビューを取得
		FrameLayout root = (FrameLayout)findViewById(R.id.root);
		LinearLayout linearLayoutTutoMessage = (LinearLayout)findViewById(R.id.linearLayoutTutoMessage);
		LinearLayout linearLayoutMypage = (LinearLayout)findViewById(R.id.linearLayoutMypage);

		// 各サイズを取得
		displayWidth = root.getWidth();
		displayHeight = root.getHeight();
		// Rebuilt here because in onCreate displayWidth was still 0, which made every slide
		// animation cover no distance.
		setAnimationSet();
		// The home image keeps a 720:560 ratio, for example a 1080 px wide screen gives 1080 / 720
		// * 560 = 840 px.
		imageViewHeight = (int)(displayWidth / 720.0f * 560.0f);
		webViewHeight = linearLayoutMypage.getHeight();
		messageHeight = linearLayoutTutoMessage.getHeight();
		int messageWidth = linearLayoutTutoMessage.getWidth();
		int headerHeight = findViewById(R.id.imageViewHeader).getHeight();
		int headerLayoutHeight = findViewById(R.id.linearLayoutHeader).getHeight();
		int headerSumHeight = headerHeight + headerLayoutHeight;
		footerHeight = findViewById(R.id.linearLayoutFooter).getHeight();

		// サーフェイスビューサイズを計算
		int messageLeft = (displayWidth - messageWidth) / 2;
		int messageRight = displayWidth - messageLeft;
		// Position 1 sits 79% of the screen width below the header pair; with width 1080 and a
		// header sum of 200, the top is 853 + 200 = 1053.
		messageTop1 = (int)(displayWidth * 0.79f) + headerSumHeight;
		messageBottom1 = messageTop1 + messageHeight;
		// Position 2 centres the box; a 1920 px screen and a 300 px box give top 810 and bottom
		// 1110.
		messageTop2 = (int)((displayHeight - messageHeight) / 2.0f);
		messageBottom2 = messageTop2 + messageHeight;
		messageBottomR = (webViewHeight - messageHeight - headerHeight - (headerLayoutHeight - footerHeight)) / 2 + messageHeight;
		// The surface view's button band height, a fixed fraction of the home image; 840 / 3.4
		// gives 247.
		int buttonHeight = (int)(imageViewHeight / 3.4f);

		// ヘルプ画像
		double helpHeight = (double)headerHeight / 69.0;
		FrameLayout.LayoutParams helpParam = new FrameLayout.LayoutParams(
				(int)(helpHeight * 92.0), headerHeight);
		helpParam.gravity = Gravity.END;
		helpParam.setMargins(0, 0, Util.dipToPx(context, 3) * -1, 0);
		((ImageView)findViewById(R.id.imageViewHelp)).setLayoutParams(helpParam);

		// レイアウトサイズを計算
		int tutoBoukenHeight = displayHeight - messageBottom2;
		// The next indicator is a square of 1/22 of the width, for example 49 px on a 1080 px
		// screen.
		int nextButtonWrap = (int)(displayWidth / 22.0f);
		int nextButtonMargin = Util.dipToPx(context, 5);

		// 各ビューを取得
		LinearLayout linearLayoutTutoBouken = (LinearLayout)findViewById(R.id.linearLayoutTutoBouken);
		RelativeLayout relativeLayoutTutoMessage = (RelativeLayout)findViewById(R.id.relativeLayoutTutoMessage);

		// レイアウトパラメータを取得
		RelativeLayout.LayoutParams layoutParamsTutoBouken = new RelativeLayout.LayoutParams(
				displayWidth, tutoBoukenHeight);
		RelativeLayout.LayoutParams imageViewTutoNextParams = new RelativeLayout.LayoutParams(nextButtonWrap, nextButtonWrap);
		LinearLayout.LayoutParams layoutParamsTutoMessage = new LinearLayout.LayoutParams(
				relativeLayoutTutoMessage.getWidth(), messageHeight);

		// レイアウト設定
		layoutParamsTutoBouken.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		imageViewTutoNextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageViewTutoNextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		imageViewTutoNextParams.setMargins(0, 0, nextButtonMargin, nextButtonMargin);
		linearLayoutTutoBouken.setLayoutParams(layoutParamsTutoBouken);
		relativeLayoutTutoMessage.setLayoutParams(layoutParamsTutoMessage);
		ImageView imageViewTutoNext = (ImageView)findViewById(R.id.imageViewTutoNext);
		imageViewTutoNext.setLayoutParams(imageViewTutoNextParams);
		// Hidden until blinkNext starts toggling it, which happens only while the message is fully
		// typed and message taps are allowed.
		imageViewTutoNext.setVisibility(View.GONE);

		// 冒険レイアウトの背景を黒にする
		linearLayoutTutoBouken.setBackgroundColor(0xff000000);

		// サーフェイスビューデータへ設定
		surfaceViewTuto.displayWidth = displayWidth;
		surfaceViewTuto.displayHeight = displayHeight;
		surfaceViewTuto.messageWidth = messageWidth;
		surfaceViewTuto.messageHeight = messageHeight;
		surfaceViewTuto.messageLeft = messageLeft;
		surfaceViewTuto.messageRight = messageRight;
		surfaceViewTuto.messageTop = messageTop1;
		surfaceViewTuto.messageBottom = messageBottom1;
		surfaceViewTuto.headerHeight = headerSumHeight;
		surfaceViewTuto.footerHeight = footerHeight;
		surfaceViewTuto.imageViewHeight = imageViewHeight;
		surfaceViewTuto.buttonHeight = buttonHeight;
		// The geometry must be in place before the surface view loads its bitmaps. After that the
		// blink timer starts and the first home-page load begins, and the load's completion moves
		// the tutorial to step 1.
		surfaceViewTuto.context = context;


		// サーフェイスビューを初期化する
		surfaceViewTuto.loadBitmap();


		// タイマー開始
		startTimer();

		// マイページ表示
		showMypage();

	}

	// 2回目以降の新規起動
	@Override public void onNewIntent(Intent intent) {
		// Arrives when this activity is started again while it is running, for instance on return
		// from the talk, dungeon or field screen.
		Util.log("UI2Tutorial: onNewIntent()");

		int timer = 300;
		// At states 25 and 33 the game screen was launched; the extra loadUrl page is shown in the
		// main web view and the next step waits longer so the jingle can play.
		if (state == 25 || state == 33) {
			// 図ダンからきた


			sound.startSe(R.raw.jingle15, 1.0f);

			findViewById(R.id.imageViewSS).setVisibility(View.GONE);
			String url = intent.getStringExtra("loadUrl");
			WebView webViewMain = (WebView)findViewById(R.id.webViewMain);
			webViewMain.loadUrl(makeAbsoluteURL(url));

			timer = 3800;
		}

		// After the delay messageLock is cleared and the step advances once; 300 ms is the normal
		// delay and 3800 ms the delay after a game screen.
		onClickNext(timer);
	}

	// バックキー押下
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips the default back-key handling, so the key
		// does not close the tutorial.
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 終了処理
	@Override protected void onDestroy() {
		super.onDestroy();
		Util.log("UI2Tutorial: onDestroy()");

		// Removing what-0 messages ends the blink chain, because each blink posts only a what-0
		// message; the field is then set to null.
		if(timerHandler != null) { timerHandler.removeMessages(0); timerHandler = null; }
		if(sound != null) { sound.remove(); sound = null; }
		if(typeTextView != null) { typeTextView.remove(); typeTextView = null; }
		resources = null;
		surfaceViewTuto = null;

		System.runFinalization();
		System.gc();
	}

	// 終了処理とレジューム処理
	@Override protected void onPause() {
		super.onPause();
		Util.log("UI2Tutorial: onPause()");

		// Sound stops while the screen is hidden, and skipping shows the full text at once so
		// nothing is left half typed on return.
		sound.stopBgm();
		sound.stopVoice();

		typeTextView.skipTypeText();
	}

	/**
	 * Also runs on first start, so the background music begins here rather than in onCreate.
	 */
	@Override protected void onResume() {
		super.onResume();
		Util.log("UI2Tutorial: onResume()");

		// リジューム
		sound.startBgm(15, 1.0f);
	}


	// ------------------------------------------------------------
	// アクションメソッド
	// ------------------------------------------------------------

	// ビューレイアウトメソッド
	public void setMessageTop(int position) {
		// Moves the message box to position 1 or 2 and reports the same bounds to the surface view
		// so its overlay matches the box.
		LinearLayout linearLayoutTutoMessage = (LinearLayout)findViewById(R.id.linearLayoutTutoMessage);

		Context context = getApplicationContext();

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)linearLayoutTutoMessage.getLayoutParams();
		int margin = Util.dipToPx(context, 10);
		int top1 = 0, bottom1 = 0;
		// Any position other than 1 or 2 leaves top and bottom at 0, which puts the box at the top
		// of its parent.
		switch(position) {
		case 1: top1 = messageTop1; bottom1 = messageBottom1; break;
		case 2: top1 = messageTop2; bottom1 = messageBottom2; break;
		}
		layoutParams.setMargins(margin, top1, margin, 0);
		linearLayoutTutoMessage.setLayoutParams(layoutParams);

		// サーフェイスビューデータへ設定
		surfaceViewTuto.messageTop = top1;
		surfaceViewTuto.messageBottom = bottom1;
	}

	// アニメーションセット
	public void setAnimationSet() {
		// Before measurement this is 0, which is why the method runs again after
		// onWindowFocusChanged.
		int aw = this.displayWidth;


		// These two alpha animations are shared by all three hide sets and all three show sets;
		// the 240 ms duration set on each set applies to its children.
		AlphaAnimation alphaAnimationHide = new AlphaAnimation(1.0f, 0.0f);
		AlphaAnimation alphaAnimationShow = new AlphaAnimation(0.0f, 1.0f);
		// Title hide slides one full width to the left while fading; the title show set reverses
		// that.
		TranslateAnimation translateAnimationHide = new TranslateAnimation(0, aw * -1, 0, 0);

		hiddenTitleSet = new AnimationSet(true);
		hiddenTitleSet.addAnimation(alphaAnimationHide);
		hiddenTitleSet.addAnimation(translateAnimationHide);
		hiddenTitleSet.setDuration(240);

		TranslateAnimation translateAnimationShow = new TranslateAnimation(aw * -1, 0, 0, 0);
		showTitleSet = new AnimationSet(true);
		showTitleSet.addAnimation(alphaAnimationShow);
		showTitleSet.addAnimation(translateAnimationShow);
		showTitleSet.setDuration(240);

		// Menu hide slides one full width to the right while fading; the menu show set reverses
		// that.
		translateAnimationHide = new TranslateAnimation(0, aw, 0, 0);
		hiddenMenuViewSet = new AnimationSet(true);
		hiddenMenuViewSet.addAnimation(alphaAnimationHide);
		hiddenMenuViewSet.addAnimation(translateAnimationHide);
		hiddenMenuViewSet.setDuration(240);

		translateAnimationShow = new TranslateAnimation(aw, 0, 0, 0);
		showMenuViewSet = new AnimationSet(true);
		showMenuViewSet.addAnimation(alphaAnimationShow);
		showMenuViewSet.addAnimation(translateAnimationShow);
		showMenuViewSet.setDuration(240);

		// Web-view hide shrinks to 30% around the view's centre while fading, and the show set
		// grows back from 30%.
		ScaleAnimation scaleAnimationHide = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		hiddenWebViewSet = new AnimationSet(true);
		hiddenWebViewSet.addAnimation(alphaAnimationHide);
		hiddenWebViewSet.addAnimation(scaleAnimationHide);
		hiddenWebViewSet.setDuration(240);

		ScaleAnimation scaleAnimationShow = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		showWebViewSet = new AnimationSet(true);
		showWebViewSet.addAnimation(alphaAnimationShow);
		showWebViewSet.addAnimation(scaleAnimationShow);
		showWebViewSet.setDuration(240);

	}

	// JSONロード
	private void loadJson() {
		// The request in jsonUrl runs on the thread pool, and its completion launches the screen
		// for the current state; a rejected submission is only printed, so the step does not move
		// on.
		try {
			loadJsonAsync load_json_asnyc = new loadJsonAsync(UI2TutorialActivity.this);// Taskクラスの生成
			load_json_asnyc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonUrl);// AsyncTask<>を実行
		} catch (RejectedExecutionException e) { // 既に実行中
			e.printStackTrace();
		}
	}

	// アクションメソッド
	public void showTalk() {
		// The talk data URL is built from customerId, and the talk screen is opened in tutorial
		// mode with the measured width.
		String url = "http://game.example/member/talk/data/talk" + customerId + ".json";
		Intent intent = new Intent(getApplicationContext(), Talk1Activity.class);
		intent.putExtra("configLang", configLang);
		intent.putExtra("displayWidth", displayWidth);
		intent.putExtra("jsonUrl", url);
		intent.putExtra("tutorial", true);
		startActivity(intent);
	}

	public void showGame(int dungeonId) {
		// パラメータ
		Class<?> activity = DungeonActivity.class;
		// Dungeon id 2 opens the field screen and any other id opens the dungeon screen; the id
		// itself is not passed in the intent.
		if(dungeonId == 2) { activity = FieldActivity.class; }
		Intent intent = new Intent(getApplicationContext(), activity);
		intent.putExtra("configLang", configLang);
		intent.putExtra("customerId", customerId);
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("displayWidth", displayWidth);
		intent.putExtra("displayHeight", displayHeight);
		intent.putExtra("tutorial", true);

		startActivity(intent);
	}

	// URL変換メソッド
	public String makeAbsoluteURL(String url) {
		// For "/member/dan.php": there is no "?", so the separator is "?"; there is no "http:", so
		// the fixed https host is prefixed; the result starts with that host, so "?PHPSESSID="
		// plus the session id follows; then "&tutorial=on" is appended.
		String separator = "?";
		if( url.contains("?") ) { separator = "&"; }
		String domain = "";
		if( !url.contains("http:") ) { domain = "https://game.example"; }
		String phpssid = "";
		if( !url.contains("PHPSESSID=") && (domain + url).startsWith("https://game.example/") ) {
			phpssid = separator + "PHPSESSID=" + sessionId;
		}
		// An input containing "http:" gets no host prefix and, since it then cannot begin with the
		// https host, no session id either.
		return domain + url + phpssid + "&tutorial=on";
	}

	public void showDialog() {
		// The dialog cannot be cancelled, so a button press is the only way out, and each button
		// acts on the state that showed the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(resources.getString(R.string.tutorial_title));
		builder.setMessage(dialogMessage);
		builder.setPositiveButton(resources.getString(R.string.tutorial_button1),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Yes at state 4 continues to step 5, while yes at states 21 and 29 opens a
					// rules page in the overlay web view without advancing.
					if(state == 4) {	// はい　冒険ゲーム
						onClickNext(null);
					} else if(state == 21) {	// はい　図ダン3
						showDialogWeb( "/lp/rule4/index2.php?lang="+lang );
					} else if(state == 29) {	// はい　フィールド3
						showDialogWeb( "/lp/rule4/index3.php?lang="+lang );
					}
				}
			}
		);
		builder.setNegativeButton(resources.getString(R.string.tutorial_button2),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// No jumps to just before the step that follows the skipped section: state 19
					// leads to 20, 27 to 28 and 35 to 36 once onClickNext increments it.
					if(state == 4) { state = 19; }	// このまま
					else if(state == 21) { state = 27; }	// このまま
					else if(state == 29) { state = 35; }	// このまま
					onClickNext(null);
				}
			}
		);
		builder.show();
	}

	public void showDialogWeb(String url) {
		// The 0xaa alpha dims the screen behind the overlay web view that shows the page.
		findViewById(R.id.relativeLayoutTutoMain).setBackgroundColor(0xaa000000);
		WebView webviewTutoDialog = (WebView)findViewById(R.id.webViewTutoDialog);
		webviewTutoDialog.loadUrl( makeAbsoluteURL(url) );
		findViewById(R.id.linearLayoutTutoDialog).setVisibility(View.VISIBLE);
	}

	public void finishActivity() {
		// Every sound, the typing and the blink timer stop before the main screen is started, and
		// then this activity finishes.
		sound.startSe(R.raw.se11, 0.3f);
		sound.stopBgm();
		sound.stopVoice();
		typeTextView.stopTypeText();
		stopTimer();

		Intent intent = new Intent(getApplicationContext(), UI2MainActivity.class);
		intent.putExtra("loadUrl", "/lp/new5/index.php");
		startActivity(intent);

		finish();
	}

	// SSビューを設定
	public void setImageView(int state) {
		// Only states 2, 3 and 4 choose an image; any other value leaves resource id, height and
		// margin at 0, so the view gets zero height.
		int resourceId = 0, height = 0, margin = 0;
		switch(state) {
		case 2:	// ダンジョン・フィールドボタン
			resourceId = R.drawable.tuto2_ss2;
			height = imageViewHeight;
			margin = messageBottomR;
			break;
		case 3:	// ダン
			resourceId = R.drawable.tuto2_ss3;
			// The dungeon screenshot keeps an 18:13 ratio and is aligned to the bottom of the web
			// view; on 1080 px this gives 780 px, and 780 / 3.17 = 246 becomes the surface view's
			// button band.
			height = (int)(displayWidth / 18.0f * 13.0f);
			margin = webViewHeight - height;
			surfaceViewTuto.buttonHeight = (int) (height / 3.17f);
			break;
		case 4:	// フィールド
			resourceId = R.drawable.tuto2_ss4;
			// The field screenshot keeps a 12:7 ratio; on 1080 px this gives 630 px, with a 630 /
			// 2.55 = 247 px button band.
			height = (int)(displayWidth / 12.0f * 7.0f);
			margin = webViewHeight - height;
			surfaceViewTuto.buttonHeight = (int) (height / 2.55f);
			break;
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				displayWidth, height);
		// The screenshot is placed by its top margin only, inside the frame, at the full display
		// width.
		params.setMargins(0, margin, 0, 0);
		ImageView imageView = (ImageView)findViewById(R.id.imageViewSS);
		imageView.setLayoutParams(params);
		imageView.setImageResource(resourceId);
		imageView.setVisibility(View.VISIBLE);
	}

	// ImageViewTapを設定
	public void setImageViewTap(int state) {
		// Sizes and places the invisible tap target over the control the user must press; margin2
		// is the left margin and margin1 the top margin.
		int width = 0, height = 0, margin1 = 0, margin2 = 0;
		Context context = getApplicationContext();

		switch(state) {
		case 1:	// まいダンへタップ
			// Case 1 covers the middle third; on 1080 px it is 360 by 240 with a left margin of
			// 360, placed one message height above the message box top.
			width = (int)(displayWidth / 3.0f);
			height = (int)(width / 3.0f * 2.0f);
			margin1 = surfaceViewTuto.messageTop - messageHeight;
			margin2 = width;
			break;
		case 2:	// バトルタップ
			width = displayWidth;
			// Cases 2 to 4 are full-width bands between two fractions of the home image below the
			// message box; for case 2 with a 840 px image, the band spans 175 to 311 px below the
			// box.
			margin1 = surfaceViewTuto.messageBottom + (int)(imageViewHeight / 4.8);
			height = surfaceViewTuto.messageBottom + (int)(imageViewHeight / 2.7) - margin1;
			break;
		case 3:	// ダンジョンタップ
			width = displayWidth;
			margin1 = surfaceViewTuto.messageBottom + (int)(imageViewHeight / 2.8);
			height = surfaceViewTuto.messageBottom + (int)(imageViewHeight / 1.92) - margin1;
			break;
		case 4:	// でんごんタップ
			width = displayWidth;
			margin1 = surfaceViewTuto.messageBottom + (int)(imageViewHeight / 1.97);
			height = surfaceViewTuto.messageBottom + (int)(imageViewHeight / 1.5) - margin1;
			break;
		case 5:	// 専門へタップ
			// Cases 5, 8 and 10 use a fixed 265 by 98 dp button centred horizontally, at 188, 306
			// or 70 dp below the header.
			width = Util.dipToPx(context, 265); height = Util.dipToPx(context, 98);
			margin1 = surfaceViewTuto.headerHeight + Util.dipToPx(context, 188);
			margin2 = (displayWidth - width) / 2;
			break;
		case 6:	// 図ダン
			width = displayWidth;
			// Matches the button band of setImageView(3): on 1080 px the height is 780 / 3.17 =
			// 246, placed just above the footer.
			height = (int)(width / 18.0f * 13.0f);
			height = (int)(height / 3.17f);
			margin1 = displayHeight - footerHeight - height;
			break;
		case 7:	// メニュー
			// The first fifth of the footer, reaching to the screen bottom.
			width = (int)(displayWidth / 5.0f);
			height = footerHeight;
			margin1 = displayHeight - height;
			break;
		case 8:	// 画面上部へタップ
			width = Util.dipToPx(context, 265); height = Util.dipToPx(context, 98);
			margin1 = surfaceViewTuto.headerHeight + Util.dipToPx(context, 306);
			margin2 = (displayWidth - width) / 2;
			break;
		case 9:	// フィールドダン
			width = displayWidth;
			height = (int)(width / 12.0f * 7.0f);
			height = (int)(height / 2.55f);
			margin1 = displayHeight - footerHeight - height;
			break;
		case 10:	// マイページへタップ
			width = Util.dipToPx(context, 265); height = Util.dipToPx(context, 98);
			margin1 = surfaceViewTuto.headerHeight + Util.dipToPx(context, 70);
			margin2 = (displayWidth - width) / 2;
			break;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(margin2, margin1, 0, 0);
		ImageView imageView = (ImageView)findViewById(R.id.imageViewTap);
		imageView.setLayoutParams(params);
		imageView.setVisibility(View.VISIBLE);

		// While a tap target is shown, only onClickButtonTap may advance, and only once.
		messageLock = true; buttonLock = false;
	}

	public void onClickBouken(View v) {
		// Adventure choices are accepted only while state 16 is waiting for one.
		if (state != 16)
			return;

		String url = null;
		switch (v.getId()) {
			case R.id.textViewTutoBouken1:
				url = "/member/game.php?page=1_before";
				break;
			case R.id.textViewTutoBouken2:
				url = "/member/game.php?page=2_before";
				break;
			case R.id.textViewTutoBouken3:
				url = "/member/game.php?page=3";
				break;
			case R.id.textViewTutoBouken4:
				url = "/member/game.php?page=4";
				break;
		}

		WebView webViewMain = (WebView)findViewById(R.id.webViewMain);
		webViewMain.loadUrl(makeAbsoluteURL(url));

		// Advances to state 17, which hides the overlay while the chosen adventure page plays in
		// the web view.
		onClickNext(null);
	}

	public void onClickNext(int timer) {
		// Clears messageLock after the delay so that an earlier lock cannot block this scheduled
		// step.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				messageLock = false;
				// Passing null picks the View overload, because null cannot convert to int.
				onClickNext(null);
			}
		}, timer);
	}

	public void onClickButtonTap(View v) {
		// The first tap locks further taps until setImageViewTap unlocks them for the next target.
		if(buttonLock) { return; }
		buttonLock = true;
		onClickNext(null);
	}

	public void onClickMessageTap(View v) {
		// A tap while text is still typing only completes the text; only a later tap can advance,
		// and only when messageLock is false.
		if(!typeTextView.skipped) { typeTextView.skipTypeText(); return; }
		if(messageLock) { return; }
		onClickNext(null);
	}

	public void onClickNext(View v) {
		// Everything below runs on the main thread, so this flag only blocks nested calls made
		// during this method.
		if(onClickNext) { return; }
		onClickNext = true;

		int next = 1; // 音声再生
		TextView tView= findViewById(R.id.textViewTutoMessage);
		// The old text is cleared before the state changes so it cannot stay visible during steps
		// that show no message.
		tView.setText(""); 
		state++;
		// The tap sound is left out for steps 1, 9, 12, 18, 26, 34 and 39, which are not reached
		// by the user's own tap.
		if(state != 1 && state != 9 && state != 12 && state != 18 && state != 26 && state != 34 && state != 39) { 
			sound.startSe(R.raw.se11, 0.3f);
		}
		// Returning here leaves the guard set, so later taps are ignored while the activity
		// finishes.
		if(state >= 39) { finishActivity(); return; }

		// 各ビューを取得
		RelativeLayout relativeLayoutTutoMain = (RelativeLayout)findViewById(R.id.relativeLayoutTutoMain);
		RelativeLayout relativeLayoutTitle = (RelativeLayout)findViewById(R.id.relativeLayoutTitle);
		LinearLayout linearLayoutTutoDialog = (LinearLayout)findViewById(R.id.linearLayoutTutoDialog);
		LinearLayout linearLayoutTutoMessage = (LinearLayout)findViewById(R.id.linearLayoutTutoMessage);
		ImageView imageViewSS = (ImageView)findViewById(R.id.imageViewSS);
		ImageView imageViewTap = (ImageView)findViewById(R.id.imageViewTap);
		WebView webViewMain = (WebView)findViewById(R.id.webViewMain);


		// 状態に応じた処理
		switch(state) {
		// Steps missing from this switch, such as 1, 2, 12 and 13, only type their message with
		// its voice.
		case 3: setImageViewTap(1); break;
		// next = 0 suppresses the message and voice for this step, because a dialog, a panel
		// change or a screen launch takes its place.
		case 4: next = 0; imageViewTap.setVisibility(View.GONE); // ダイアログ
			linearLayoutTutoMessage.setVisibility(View.GONE);
			dialogMessage = dialogMessages[0]; showDialog(); break;


		// Shows the menu panel and a tap target over its home-page button; the tap leads to step
		// 6.
		case 5: next = 0; showMenuView(); setImageViewTap(10); break; // マイページ
		case 6: // マイページトップ
			// Moves the message to the centre, shows the web view, clears the dim background and
			// overlays the home-button screenshot.
			showWebView();
			messageLock = false; imageViewTap.setVisibility(View.GONE);
			relativeLayoutTutoMain.setBackgroundColor(0x00);
			setImageView(2);
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			break;

		case 7: setImageViewTap(2); break; // バトルタップ
		// Sends the talk boot request; loadJsonAsync then opens the talk screen because the state
		// is 8.
		case 8: // トーク
			imageViewTap.setVisibility(View.GONE); next = 0; // 音声を再生しない
			jsonUrl = makeAbsoluteURL("/member/talk/boot.php");
			loadJson();
			break;

		case 9: linearLayoutTutoMessage.setVisibility(View.VISIBLE); break;
		case 10: setImageViewTap(3); break; // ダンジョンタップ
		// Same as step 8 with a different mode, and the completion opens the talk screen again
		// because state 11 is grouped with 8.
		case 11: // トーク
			imageViewTap.setVisibility(View.GONE); next = 0; // 音声を再生しない
			jsonUrl = makeAbsoluteURL("/member/talk/boot.php?mode=sp");
			loadJson();
			break;


		case 14: setImageViewTap(4); break; // 冒険タップ
		// Hides the header, footer, title and highlights, shows the adventure choice panel and
		// loads the first stage page behind it.
		case 15: // 冒険選択
			messageLock = false;
			findViewById(R.id.linearLayoutHeader).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutFooter).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutTutoBouken).setVisibility(View.VISIBLE);
			imageViewSS.setVisibility(View.GONE);
			imageViewTap.setVisibility(View.GONE);
			relativeLayoutTitle.setVisibility(View.GONE);
			webViewMain.loadUrl(makeAbsoluteURL("/member/game.php?menu=no&stage=1"));
			break;

		// Message taps are locked so that only onClickBouken can leave this step.
		case 16: // 冒険選択待ち
			messageLock = true; // メッセージタップロック
			break;

		// The whole overlay is hidden while the adventure runs; WebViewClientWapper shows it again
		// when a result page starts loading and advances after 3.8 s.
		case 17: next = 0; relativeLayoutTutoMain.setVisibility(View.GONE); // 終わり
			linearLayoutTutoMessage.setVisibility(View.GONE);
			findViewById(R.id.linearLayoutTutoBouken).setVisibility(View.GONE);//終わり						
			break;
		// Restores the header, footer and title hidden at step 15 and points at the menu button.
		case 18: linearLayoutTutoMessage.setVisibility(View.VISIBLE); // 続き
			findViewById(R.id.linearLayoutHeader).setVisibility(View.VISIBLE);//ヘッダー表示						
			findViewById(R.id.linearLayoutFooter).setVisibility(View.VISIBLE);//フッター表示						
			relativeLayoutTitle.setVisibility(View.VISIBLE);//タイトルバー表示
			setImageViewTap(7); break; // メニュータップ

		// Returns to the home page. mypageData already exists here, so showMypage reuses it and
		// does not advance on its own.
		case 19: // マイページへ
			showMypage();
			messageLock = false; imageViewTap.setVisibility(View.GONE);
			setImageView(1);
			break;


		case 20: linearLayoutTutoMessage.setVisibility(View.VISIBLE);//メッセージを出す。
			setImageViewTap(1); break;
		// Second dialog: yes keeps state 21 and opens the dungeon rules page, no skips to 28.
		case 21: // ダイアログ
			imageViewTap.setVisibility(View.GONE); next = 0; // 音声を再生しない
			linearLayoutTutoMessage.setVisibility(View.GONE);
			dialogMessage = dialogMessages[1]; showDialog(); break;
		// Removes the dim background and the rules overlay and then shows the menu with its
		// dungeon button targeted.
		case 22: next = 0; relativeLayoutTutoMain.setBackgroundColor(0x00);
			linearLayoutTutoDialog.setVisibility(View.GONE);
			showMenuView();
			setImageViewTap(5); break; // 専門へタップ


		// Opens the dungeon page with its screenshot; setImageView(3) also resets the surface
		// view's button band.
		case 23: // 専門
			showWebView();
			messageLock = false; imageViewTap.setVisibility(View.GONE);
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			webViewMain.loadUrl(makeAbsoluteURL("/member/dan.php"));
			setImageView(3);
			break;

		case 24: setImageViewTap(6); break; // 図ダンタップ
		// The boot request finishes by opening the dungeon screen; the return comes through
		// onNewIntent, which hides the screenshot and advances.
		case 25:
			// タップ画像を非表示
			imageViewTap.setVisibility(View.GONE);

			// メッセージを非表示にする。
			linearLayoutTutoMessage.setVisibility(View.GONE);

			// loadJsonを実行するとゲーム画面へ遷移させる
			jsonUrl = makeAbsoluteURL("/member/dan3/boot.php");
			loadJson();

			next = 0; // 音声を再生しない

			break;

		case 26: linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			// メッセージを出す
			setImageViewTap(7); break; // メニュータップ

		// Back to the home page after the dungeon section, or straight here when the second dialog
		// is declined.
		case 27: // マイページへ
			showMypage();
			messageLock = false; linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			imageViewTap.setVisibility(View.GONE);
			break;


		case 28: linearLayoutTutoMessage.setVisibility(View.VISIBLE);//メッセージを出す。
			setImageViewTap(1); break;
		case 29: // ダイアログ
			imageViewTap.setVisibility(View.GONE); next = 0; // 音声を再生しない
			linearLayoutTutoMessage.setVisibility(View.GONE);
			dialogMessage = dialogMessages[2]; showDialog(); break;
		// Same pattern as step 22, but targeting the field button.
		case 30: next = 0; relativeLayoutTutoMain.setBackgroundColor(0x00);//背景色を戻す
			linearLayoutTutoDialog.setVisibility(View.GONE);//ダイアログを消す
			showMenuView();
			setImageViewTap(8); break; // 画面上部へタップ


		// Opens the field page with its screenshot and the field button band.
		case 31: // フィールドを開く
			showWebView();
			messageLock = false; linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			imageViewTap.setVisibility(View.GONE);
			webViewMain.loadUrl(makeAbsoluteURL("/member/field.php"));
			setImageView(4);
			break;


		case 32: setImageViewTap(9); break; // フィールドダン
		// Like step 25, but the completion opens the field screen through showGame(2).
		case 33:
			// タップ画像を非表示
			imageViewTap.setVisibility(View.GONE);
			// loadJsonを実行するとゲーム画面へ遷移させる
			linearLayoutTutoMessage.setVisibility(View.GONE);
			jsonUrl = makeAbsoluteURL("/member/field3/boot.php");
			loadJson();
			next = 0; // 音声を再生しない
			break;


		case 34: linearLayoutTutoMessage.setVisibility(View.VISIBLE);//メッセージを出す。
			setImageViewTap(7); break; // メニュータップ
		case 35: // マイページへ
			showMypage();
			messageLock = false; imageViewTap.setVisibility(View.GONE);
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			break;


		// The last step that changes views: it shows the ticker frame; steps 37 and 38 only type
		// text, and the tap after 38 finishes.
		case 36:
			messageLock = false; 
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);//メッセージを表示
			findViewById(R.id.frameLayoutTicker).setVisibility(View.VISIBLE);// ティッカー表示
			break;
		}

		// 音声再生
		if(next != 0) {
			// Each step with a message has a voice clip named after its number, for example 7.m4a
			// for step 7.
			String url = "/voice1/tutorial/" + state + ".m4a";
			// Typing in progress is stopped first so the new text and voice replace it instead of
			// running alongside it.
			if(typeTextView != null && messages != null) {
				typeTextView.stopTypeText();
				typeTextView.startTypeText(messages[state], url);
			}
		}

		// サーフェイスビューデータへ設定
		if(surfaceViewTuto != null) {
			// Tells the surface view which step to draw and redraws it at once.
			surfaceViewTuto.state = state;
			surfaceViewTuto.onDraw();
		}

		// Cleared only on the normal path; the finishing path returns earlier and leaves it set.
		onClickNext = false;
	}

	public void blinkNext() {
		// Called every 500 ms by TimerHandler. The indicator is forced hidden while messages are
		// locked or still typing, and otherwise toggles, giving one blink per second.
		ImageView imageViewTutoNext = (ImageView)findViewById(R.id.imageViewTutoNext);
		if(imageViewTutoNext == null) { return; }
		else if(typeTextView == null) { return; }
		else if(messageLock || !typeTextView.skipped) {
			imageViewTutoNext.setVisibility(View.GONE); return;
		}

		if(imageViewTutoNext.getVisibility() == View.VISIBLE) {
			imageViewTutoNext.setVisibility(View.GONE);
		} else {
			imageViewTutoNext.setVisibility(View.VISIBLE);
		}
	}

	// ハンドラー
	public void startTimer() { timerHandler.sendEmptyMessage(0); }

	/**
	 * Removes what-0 messages, the only kind the handler posts, so the blink chain ends.
	 */
	public void stopTimer() { timerHandler.removeMessages(0); }

	/**
	 * Holds the activity weakly so pending blink messages do not keep a destroyed activity alive;
	 * once it has been collected the chain stops by itself.
	 */
	private static class TimerHandler extends Handler {
		private WeakReference<UI2TutorialActivity> reference;

		private TimerHandler(UI2TutorialActivity activity) {
			reference = new WeakReference<UI2TutorialActivity>(activity);
		}

		public void handleMessage(Message message) {
			// オブジェクトへの参照を作る
			UI2TutorialActivity activity = null;
			if(reference != null) {
				activity = reference.get();
			}
			// もしルートがGCされていたら抜ける
			if (activity == null) {
				return;
			}

			// After each blink a new message is posted 500 ms later; new Message() has what 0,
			// which is why removeMessages(0) cancels it.
			activity.blinkNext();

			// 次のスケジュールを登録
			sendMessageDelayed(new Message(), 500);
		}
	}

	// アニメーション定義
	public void showWebView() {
		// Moves the message box to the centred position used while a web page is shown.
		setMessageTop(2);

		// ビューを取得
		LinearLayout linearLayoutMypage = (LinearLayout)findViewById(R.id.linearLayoutMypage);
		ScrollView scrollViewMenu = (ScrollView)findViewById(R.id.scrollViewMenu);

		// メニュー／マイページ非表示
		if(scrollViewMenu.getVisibility() == View.VISIBLE) {
			// Only the panel that is visible gets a hide animation; visibility itself changes 240
			// ms later in delayShowWebView, when the animation has ended.
			findViewById(R.id.relativeLayoutTitle).startAnimation(hiddenTitleSet);
			scrollViewMenu.startAnimation(hiddenMenuViewSet);
		} else if(linearLayoutMypage.getVisibility() == View.VISIBLE) {
			linearLayoutMypage.startAnimation(hiddenWebViewSet);
		}

		Handler handler = new Handler();
		// The delay equals the 240 ms duration of the hide sets.
		handler.postDelayed(delayShowWebView, 240);
	}

	public void showMypage() {
		// Home mode puts the message box at position 1, below the home image.
		setMessageTop(1);

		menuLayoutNext = R.layout.ui2_mypage;

		ImageView imageViewMenuMypage = (ImageView)findViewById(R.id.imageViewMenuMypage);

		// Tints the home menu icon with a translucent blue filter.
		imageViewMenuMypage.setColorFilter(0x66000066);


		// ビューを取得
		FrameLayout frameLayoutMain = (FrameLayout)findViewById(R.id.frameLayoutMain);
		RelativeLayout relativeLayoutTitle = (RelativeLayout)findViewById(R.id.relativeLayoutTitle);
		ScrollView scrollViewMenu = (ScrollView)findViewById(R.id.scrollViewMenu);

		// メニュー／マイページ非表示
		if(scrollViewMenu.getVisibility() == View.VISIBLE) {
			scrollViewMenu.startAnimation(hiddenMenuViewSet);
		} else if(frameLayoutMain.getVisibility() == View.VISIBLE) {
			frameLayoutMain.startAnimation(hiddenMenuViewSet);
		}

		if(relativeLayoutTitle.getVisibility() == View.VISIBLE) {
			relativeLayoutTitle.startAnimation(hiddenTitleSet);
		}

		// マイページデータrequest
		if(mypageData == null) {
			// The first call creates mypageData and starts the load, and the load's completion
			// advances the tutorial. Later calls reuse the data and show the home page after the
			// hide animations, without advancing.
			loadMypageJson();
		} else {
			Handler handler = new Handler();
			handler.postDelayed(delayShowMypageFinish, 240);
		}

		Handler handler = new Handler();
		// Always posted, so the title, menu and main frame are hidden 240 ms later whichever
		// branch ran above.
		handler.postDelayed(delayShowMypage, 240);
	}

	// マイページデータ読み込み
	private static class loadMypageJsonAsync extends AsyncTask<Object, Object, Object> {
		/**
		 * Weak reference so a running load does not keep a destroyed activity alive.
		 */
		private WeakReference<UI2TutorialActivity> reference;

		private loadMypageJsonAsync(UI2TutorialActivity activity) {
			reference = new WeakReference<UI2TutorialActivity>(activity);
		}

		protected Object doInBackground(Object... params) {
			// 参照を作る
			UI2TutorialActivity activity = null;
			if(reference != null) {
				activity = reference.get();
			}

			// もしルートがGCされていたら抜ける
			if (activity == null) { return null; }

			// Runs off the main thread and writes its results straight into the activity's fields,
			// which onPostExecute then reads on the main thread.
			activity.mypageData.loadJson( activity.makeAbsoluteURL("/api/mypage.php") );
			// The player image path from the home data is fetched as a bitmap; setMypage skips the
			// image when this is null.
			activity.playerBitmap = Util.getImageBitmap( "http://game.example" + activity.mypageData.playerImg );

			return null;
		}

		protected void onPostExecute(Object object) {
			// 参照を作る
			UI2TutorialActivity activity = null;
			if(reference != null) {
				activity = reference.get();
			}

			// もしルートがGCされていたら抜ける
			if (activity == null) { return; }

			// Shows the loaded home page, removes the loading spinner, then unlocks messages and
			// advances, which takes the tutorial from state 0 to step 1 on the first load.
			activity.showMypageFinish();

			activity.hiddenLoading3(); // Loadingアニメーション停止

			activity.messageLock = false;
			activity.onClickNext(null);
		}
	}

	/**
	 * Used when the home data is already loaded, so the page is rebuilt only after the hide
	 * animations.
	 */
	private final Runnable delayShowMypageFinish = new Runnable() {
		public void run() {
			showMypageFinish();
		}
	};

	public void showMypageFinish() {
		// Inflates whichever layout menuLayoutNext points to into the home container and fills it
		// from mypageData.
		changeMypageLayout(menuLayoutNext);

		// ビューを取得
		LinearLayout linearLayoutMypage = (LinearLayout)findViewById(R.id.linearLayoutMypage);
		ImageView imageViewMainBackground = (ImageView)findViewById(R.id.imageViewMainBackground);

		// マイページ表示
		if(linearLayoutMypage != null) {
			linearLayoutMypage.setVisibility(View.VISIBLE);
			linearLayoutMypage.startAnimation(showWebViewSet);
		}
		if(imageViewMainBackground != null) {
			imageViewMainBackground.setVisibility(View.VISIBLE);
			// The background image view is made visible with no drawable, which clears any menu
			// background left behind.
			imageViewMainBackground.setImageDrawable(null);
		}
	}

	private void loadMypageJson() {
		// Created before the task starts so doInBackground has an object to fill and so later
		// showMypage calls take the reuse path.
		mypageData = new MypageData();

		try {
			loadMypageJsonAsync loadMypageJsonAsync = new loadMypageJsonAsync(UI2TutorialActivity.this);
			loadMypageJsonAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	private final Runnable delayShowWebView = new Runnable() {
		public void run() {
			// ビューを取得
			ScrollView scrollViewMenu = (ScrollView)findViewById(R.id.scrollViewMenu);
			LinearLayout linearLayoutMypage = (LinearLayout)findViewById(R.id.linearLayoutMypage);
			RelativeLayout relativeLayoutTitle = (RelativeLayout)findViewById(R.id.relativeLayoutTitle);
			FrameLayout frameLayoutMain = (FrameLayout)findViewById(R.id.frameLayoutMain);

			// メニュー／マイページ非表示
			scrollViewMenu.setVisibility(View.GONE);
			// Hides both the menu and the home page and then animates in the title and main frame
			// that host the web view.
			linearLayoutMypage.setVisibility(View.GONE);

			// メイン／タイトルバー表示
			relativeLayoutTitle.setVisibility(View.VISIBLE);
			relativeLayoutTitle.startAnimation(showTitleSet);
			frameLayoutMain.setVisibility(View.VISIBLE);
			frameLayoutMain.startAnimation(showMenuViewSet);
		}
	};

	/**
	 * Hides the title, menu and main frame, leaving only the home-page container for
	 * showMypageFinish.
	 */
	private final Runnable delayShowMypage = new Runnable() {
		public void run() {
			// ビューを取得
			RelativeLayout relativeLayoutTitle = (RelativeLayout)findViewById(R.id.relativeLayoutTitle);
			ScrollView scrollViewMenu = (ScrollView)findViewById(R.id.scrollViewMenu);
			FrameLayout frameLayoutMain = (FrameLayout)findViewById(R.id.frameLayoutMain);

			// メニュー／タイトル非表示
			relativeLayoutTitle.setVisibility(View.GONE);
			scrollViewMenu.setVisibility(View.GONE);
			frameLayoutMain.setVisibility(View.GONE);
		}
	};

	public void showMenuView() {
		// Menu mode: the quest menu is what delayShowMenuView inflates.
		menuLayoutNext = R.layout.ui2_menu_quest;

		// ビューを取得
		FrameLayout frameLayoutMain = (FrameLayout)findViewById(R.id.frameLayoutMain);
		RelativeLayout relativeLayoutTitle = (RelativeLayout)findViewById(R.id.relativeLayoutTitle);
		LinearLayout linearLayoutMypage = (LinearLayout)findViewById(R.id.linearLayoutMypage);
		ScrollView scrollViewMenu = (ScrollView)findViewById(R.id.scrollViewMenu);

		// メニュー／マイページ非表示
		if(scrollViewMenu.getVisibility() == View.VISIBLE) {
			scrollViewMenu.startAnimation(hiddenMenuViewSet);
		} else if(frameLayoutMain.getVisibility() == View.VISIBLE) {
			frameLayoutMain.startAnimation(hiddenMenuViewSet);
		} else if(linearLayoutMypage.getVisibility() == View.VISIBLE) {
			linearLayoutMypage.startAnimation(hiddenWebViewSet);
		}

		if(relativeLayoutTitle.getVisibility() == View.VISIBLE) {
			relativeLayoutTitle.startAnimation(hiddenTitleSet);
		}

		Handler handler = new Handler();
		// After the 240 ms hide animation the menu is rebuilt and slid in.
		handler.postDelayed(delayShowMenuView, 240);
	}

	private final Runnable delayShowMenuView = new Runnable() {
		public void run() {
			// ビューを取得
			RelativeLayout relativeLayoutTitle = (RelativeLayout)findViewById(R.id.relativeLayoutTitle);
			ScrollView scrollViewMenu = (ScrollView)findViewById(R.id.scrollViewMenu);
			FrameLayout frameLayoutMain = (FrameLayout)findViewById(R.id.frameLayoutMain);
			LinearLayout linearLayoutMypage = (LinearLayout)findViewById(R.id.linearLayoutMypage);

			// マイページ非表示
			frameLayoutMain.setVisibility(View.GONE);
			// The main frame and home page are hidden before the menu is rebuilt so only the menu
			// panel shows.
			linearLayoutMypage.setVisibility(View.GONE);

			// メニュー／タイトルバー表示
			changeMenuLayout(menuLayoutNext);

			// menuTitle was just set by changeMenuLayout, so it must be read after that call.
			TextView titleTextView = (TextView)findViewById(R.id.textViewTitle);
			titleTextView.setText(menuTitle);

			relativeLayoutTitle.setVisibility(View.VISIBLE);
			relativeLayoutTitle.startAnimation(showTitleSet);
			scrollViewMenu.setVisibility(View.VISIBLE);
			scrollViewMenu.startAnimation(showMenuViewSet);
		}
	};

	// マイページのレイアウトを変更
	public void changeMypageLayout(int layout) {
		LinearLayout linearLayoutMypage = (LinearLayout)findViewById(R.id.linearLayoutMypage);
		// Emptying the container first keeps a single copy of the inflated layout.
		linearLayoutMypage.removeAllViews();
		getLayoutInflater().inflate(layout, linearLayoutMypage);
		setMypage();
	}

	// メニューのレイアウトを変更
	public void changeMenuLayout(int layout) {
		ScrollView scrollViewMenu = (ScrollView)findViewById(R.id.scrollViewMenu);

		// A ScrollView holds only one direct child, so the old menu is removed before the new one
		// is inflated.
		scrollViewMenu.removeAllViews();
		getLayoutInflater().inflate(layout, scrollViewMenu);

		menuTitle = resources.getString(R.string.menuTitle8);
		((TextView)findViewById(R.id.textViewMenuItemDungeon)).setText(mypageData.danText);
		((TextView)findViewById(R.id.textViewMenuItemField)).setText(mypageData.fieldText);
		// A value of "disable" swaps the button to its disabled background; any other value keeps
		// the layout's default.
		if(mypageData.danBar.equals("disable")) {
			findViewById(R.id.textViewMenuItemDungeon).setBackgroundResource(R.drawable.ui2_menu_button2_disable);
		}
		if(mypageData.fieldBar.equals("disable")) {
			findViewById(R.id.textViewMenuItemField).setBackgroundResource(R.drawable.ui2_menu_button2_disable);
		}

		ImageView bg = (ImageView)findViewById(R.id.imageViewMainBackground);
		bg.setVisibility(View.VISIBLE);
		// The menu background image is set on the shared background view, which showMypageFinish
		// later clears.
		Util.setImageBitmap(resources, bg, R.drawable.ui2_menu_bg8);
	}

	// マイページデータを設定
	public void setMypage() {
		ImageView imageViewMypagePlayer = (ImageView)findViewById(R.id.imageViewMypagePlayer);
		ImageView imageViewMypageNewInfo = (ImageView)findViewById(R.id.imageViewMypageNewInfo);
		ImageView imageViewMypageNewDengon = (ImageView)findViewById(R.id.imageViewMypageNewDengon);
		ImageView imageViewMypageNewMail = (ImageView)findViewById(R.id.imageViewMypageNewMail);
		ImageView imageViewMypageNewGacha = (ImageView)findViewById(R.id.imageViewMypageNewGacha);
		ImageView imageViewMypageNewBattle = (ImageView)findViewById(R.id.imageViewMypageNewBattle);
		ImageView imageViewMypageNewGuild = (ImageView)findViewById(R.id.imageViewMypageNewGuild);
		ImageView imageViewMypageNewPresent = (ImageView)findViewById(R.id.imageViewMypageNewPresent);
		ImageView imageViewMypageNewOuen = (ImageView)findViewById(R.id.imageViewMypageNewOuen);
		TextView textViewMypageTweet = (TextView)findViewById(R.id.textViewMypageTweet);
		TextView textViewMypageMessage = (TextView)findViewById(R.id.textViewMypageMessage);

		// The player image is 40% of the screen width, and its height follows resizeStatusView's
		// 230:260 ratio; on 1080 px that is 432 by 488.
		int width = (int)(displayWidth * 0.4);

		if(playerBitmap != null) {
			resizeStatusView(imageViewMypagePlayer, width, 1);
			imageViewMypagePlayer.setImageBitmap(null);
			imageViewMypagePlayer.setImageBitmap(playerBitmap);
		}
		// A non-empty help URL replaces the tweet box with the help icon.
		if(!mypageData.helpUrl.equals("")) {
			findViewById(R.id.relativeLayoutMypageTweet).setVisibility(View.GONE);
			findViewById(R.id.imageViewMypageHelp).setVisibility(View.VISIBLE);
		}

		// Tweet and message come as HTML markup and are rendered with Html.fromHtml.
		textViewMypageTweet.setText(Html.fromHtml(mypageData.tweet));
		textViewMypageMessage.setText(Html.fromHtml(mypageData.message));

		//各ぱっでいんぐ
		int first = (int)(displayWidth * 0.11);
		int second = (int)(displayWidth * 0.04);
		int third = (int)(displayWidth * 0.19);
		int padding_top = (int)(displayWidth * 0.06);
		// Paddings are fractions of the width; on 1080 px the tweet gets 118 on the left and 205
		// on the right, the message 43 on each side and 64 from the top.
		textViewMypageTweet.setPadding(first, 0, third, 0);
		textViewMypageMessage.setPadding(second, 0, second, 0);
		resizeMypageView4(textViewMypageMessage, padding_top);

		// The text "null" means nothing is new, so that badge is dimmed to 20% opacity.
		if(mypageData.newInfo.equals("null")) imageViewMypageNewInfo.setAlpha(0.2f);
		if(mypageData.newDengon.equals("null")) imageViewMypageNewDengon.setAlpha(0.2f);
		if(mypageData.newMail.equals("null")) imageViewMypageNewMail.setAlpha(0.2f);
		if(mypageData.newGacha.equals("null")) imageViewMypageNewGacha.setAlpha(0.2f);
		if(mypageData.newBattle.equals("null")) imageViewMypageNewBattle.setAlpha(0.2f);
		if(mypageData.newGuild.equals("null")) imageViewMypageNewGuild.setAlpha(0.2f);
		if(mypageData.newPresent.equals("null")) imageViewMypageNewPresent.setAlpha(0.2f);
		if(mypageData.newOuen.equals("null")) imageViewMypageNewOuen.setAlpha(0.2f);

		// The eight badges are squares of 8% of the width, 86 px on 1080 px, with side margins of
		// 86 / 4.6 = 18 px.
		width = (int)(displayWidth * 0.08);
		int height = width;
		int margin = (int)(width / 4.6);
		resizeMypageView2(imageViewMypageNewInfo, width, height, margin, 0.0f);
		resizeMypageView2(imageViewMypageNewDengon, width, height, margin, 0.0f);
		resizeMypageView2(imageViewMypageNewMail, width, height, margin, 0.0f);
		resizeMypageView2(imageViewMypageNewGacha, width, height, margin, 0.0f);
		resizeMypageView2(imageViewMypageNewBattle, width, height, margin, 0.0f);
		resizeMypageView2(imageViewMypageNewGuild, width, height, margin, 0.0f);
		resizeMypageView2(imageViewMypageNewPresent, width, height, margin, 0.0f);
		resizeMypageView2(imageViewMypageNewOuen, width, height, margin, 0.0f);

		width = (int)(displayWidth * 0.35);
		// A 45:9 header strip at 35% of the width, aligned right; on 1080 px it is 378 by 75.
		resizeMypageView1(findViewById(R.id.imageViewMypageViewHeader4), width, (int)(width / 45.0 * 9.0),
				RelativeLayout.ALIGN_PARENT_RIGHT, 0);

		// The three "more" buttons are 15% wide with an 18:7 ratio, 162 by 63 on 1080 px, inset 64
		// px from the right.
		width = (int)(displayWidth * 0.15);
		height = (int)(width / 18.0 * 7.0);
		margin = (int)(displayWidth * 0.19);
		int margin2 = (int)(displayWidth * 0.06);

		int margin3 = (int)(displayWidth * 0.23);
		// The tweet button gets a top margin of 0, which makes resizeMypageView3 centre it
		// vertically.
		resizeMypageView3(findViewById(R.id.imageViewMypageTweetButton1), width, height, 0, margin2);
		if(mypageData.messageMore.equals("disable")) {
			findViewById(R.id.imageViewMypageMessageButton).setVisibility(View.GONE);
		} else {
			resizeMypageView3(findViewById(R.id.imageViewMypageMessageButton), width, height, margin, margin2);
		}
		if(mypageData.adviceMore.equals("disable")) {
			findViewById(R.id.imageViewMypageAdviceButton).setVisibility(View.GONE);
		} else {
			resizeMypageView3(findViewById(R.id.imageViewMypageAdviceButton), width, height, margin3, margin2);
		}
	}

	public void resizeStatusView(View view, int width, int style) {
		if(view == null) { return; }

		// Keeps a 230:260 width-to-height ratio; style 0 produces linear-layout params and any
		// other value relative-layout params.
		int height = (int)(width / 230.0f * 260.0f);
		if(style == 0) {
			view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		} else {
			view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		}
	}

	public void resizeMypageView1(View view, int width, int height, int align1, int align2) {
		if(view == null) { return; }

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		// 0 means "no rule"; since RelativeLayout.LEFT_OF is 0, that verb cannot be requested
		// through this method.
		if(align1 != 0) { layoutParams.addRule(align1); }
		if(align2 != 0) { layoutParams.addRule(align2); }
		view.setLayoutParams(layoutParams);
	}

	public void resizeMypageView2(View view, int width, int height, int margin, float weight) {
		if(view == null) { return; }

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		// A weight or margin of 0 leaves the layout default; a non-zero margin applies to the left
		// and right only.
		if(weight != 0.0f) { layoutParams.weight = weight; }
		if(margin != 0) { layoutParams.setMargins(margin, 0, margin, 0); }
		view.setLayoutParams(layoutParams);
	}

	public void resizeMypageView3(View view, int width, int height, int margin1, int margin2) {
		if(view == null) { return; }

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.setMargins(0, margin1, margin2, 0);
		// Right-aligned with top and right margins; a top margin of 0 also centres the view
		// vertically.
		if(margin1 == 0) { layoutParams.addRule(RelativeLayout.CENTER_VERTICAL); }
		view.setLayoutParams(layoutParams);
	}
	public void resizeMypageView4(View view, int margin2) {
		if(view == null) { return; }

		// Replaces all previous layout rules with a plain top margin, sizing the view to its
		// content.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, margin2, 0, 0);
		view.setLayoutParams(layoutParams);
	}

	// Loadingアニメーションを開始
	private void showLoading3() {
		// A square of 14% of the screen width, 151 px on a 1080 px screen; the ImageView's
		// background must be an AnimationDrawable or the cast fails.
		double height = getResources().getDisplayMetrics().widthPixels * 0.14;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)height, (int)height);
		ImageView loading = (ImageView)findViewById(R.id.imageViewLoading);
		loading.setLayoutParams(layoutParams);
		AnimationDrawable a = (AnimationDrawable)loading.getBackground();
		a.start();
	}

	// Loadingアニメーションを終了
	private void hiddenLoading3() {
		// Stops the frame animation and hides the whole loading container.
		AnimationDrawable a = (AnimationDrawable)((ImageView)findViewById(R.id.imageViewLoading)).getBackground();
		a.stop();
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
	}

	// ------------------------------------------------------------
	// 内部クラス
	// ------------------------------------------------------------

	// WebViewClient
	class WebViewClientWapper extends WebViewClient {
		/**
		 * Does nothing, so page starts have no effect.
		 */
		@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A result page shows the tutorial overlay hidden at step 17 again, and other game
			// pages only play the tap sound.
			if(url.contains("/member/game.php?result=")) {
				findViewById(R.id.relativeLayoutTutoMain).setVisibility(View.VISIBLE);
			} else if(url.contains("/member/game.php")) {
				sound.startSe(R.raw.se11, 0.3f);
			}

			// Returning false lets the WebView load the URL itself.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// 結果画面の表示後に次へ進む
			if(url.contains("/member/game.php?result=")) {
				// After a result page has loaded, the jingle plays and the next step follows 3.8 s
				// later.
				sound.startSe(R.raw.jingle15, 1.0f);
				onClickNext(3800);
			}
		}
	}

	// UI2Tutorial ロードJSON
	private static class loadJsonAsync extends AsyncTask<String, Object, Object> {
		/**
		 * Weak reference so the request does not keep a destroyed activity alive.
		 */
		private WeakReference<UI2TutorialActivity> reference;

		private loadJsonAsync(UI2TutorialActivity activity) {
			reference = new WeakReference<UI2TutorialActivity>(activity);
		}

		protected Object doInBackground(String... params) {
			// The response is ignored; finishing the request is what lets onPostExecute open the
			// next screen.
			Util.sendRequest(params[0]);
			return null;
		}

		protected void onPostExecute(Object result) {
			// 参照を作る
			UI2TutorialActivity activity = null;
			if(reference != null) {
				activity = reference.get();
			}

			// もしルートがGCされていたら抜ける
			if (activity == null) { return; }

			// The state read here is the one current when the request finishes; steps that run no
			// request never reach this switch.
			switch (activity.state) {
				case 8:
				case 11:	// トーク
					activity.showTalk();
					break;
				case 25:	// 図ダン
					// Id 3 is not 2, so showGame opens the dungeon screen.
					activity.showGame(3);
					break;
				case 33:	// フィールド
					activity.showGame(2);
					break;
			}
		}
	}
}
