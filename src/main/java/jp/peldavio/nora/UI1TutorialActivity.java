/*
 * Runs a scripted, numbered-step tutorial over a web-based member screen, advancing one step per
 * tap, dialog answer, page result or return from another activity. onWindowFocusChanged measures
 * the laid-out views once, sizes overlays from those measurements and starts step 1. Each step in
 * onClickNext(View) swaps screenshots, tap targets, dialogs and web pages, then types that step's
 * message with a voice clip. The field state is the shared cursor, read by the dialog buttons, the
 * web client, the async boot request and the surface overlay. A repeating handler blinks the next
 * indicator, and messageLock and buttonLock decide which taps may advance.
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
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.common.SoundLite;
import jp.peldavio.common.TypeTextView;
import jp.peldavio.common.Util;

public class UI1TutorialActivity extends Activity {

	/**
	 * Session id from the launching intent; makeAbsoluteURL appends it as PHPSESSID and showGame
	 * forwards it.
	 */
	private String sessionId;

	private int customerId;

	/**
	 * Language setting; nonzero also selects the english/ path in the dialog pages.
	 */
	private int configLang;

	private int displayWidth;

	private int displayHeight;

	private String jsonUrl;

	/**
	 * Message for the next showDialog call, picked from dialogMessages by the step that opens it.
	 */
	private String dialogMessage;

	/**
	 * Re-entry guard for onClickNext(View); set for the length of one step so nested calls return
	 * at once.
	 */
	private boolean onClickNext;

	/**
	 * Current tutorial step, starting at 0; onClickNext raises it before acting, so the first call
	 * runs step 1 and step 39 ends the activity.
	 */
	private int state = 0;

	/**
	 * Indexed by step number; slots 1 to 38 are filled in onCreate, and slots 0 and 39 are never
	 * read because step 39 finishes before any message is shown.
	 */
	private String[] messages = new String[40];

	/**
	 * Texts for the three yes/no dialogs opened at steps 4, 21 and 29, in that order.
	 */
	private String[] dialogMessages = new String[3];

	/**
	 * The heights below are 0 until onWindowFocusChanged measures the layout, so setImageView and
	 * setImageViewTap give useful sizes only after that.
	 */
	private int webViewHeight;

	private int imageViewHeight;

	private int footerHeight;

	/**
	 * Vertical offset used to place screenshot 2; it differs from the messageBottom handed to the
	 * surface view.
	 */
	private int messageBottom;

	private Resources resources;

	private SoundLite sound;

	private TypeTextView typeTextView;

	/**
	 * Transparent overlay drawn above every view; it gets layout values once and state on every
	 * step.
	 */
	private SurfaceViewTuto1 surfaceViewTuto;

	TimerHandler timerHandler = new TimerHandler(this);

	/**
	 * Re-posts itself every 500 ms from its first message on, calling blinkNext each time the
	 * activity can still be reached.
	 */
	private static class TimerHandler extends Handler {
		/**
		 * Weak, so pending messages don't keep a destroyed activity in memory.
		 */
		private WeakReference<UI1TutorialActivity> reference;

		private TimerHandler(UI1TutorialActivity activity) {
			reference = new WeakReference<UI1TutorialActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UI1TutorialActivity activity = null;
			if (reference != null) {
				activity = reference.get();
			}
			if (activity != null) {
				activity.blinkNext();
			}
			// Posts a message whose what is 0, the code stopTimer and onDestroy remove.
			sendMessageDelayed(new Message(), 500);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("UI1Tutorial: onCreate()");

		try {
			// Loads the AsyncTask class here on the main thread, before loadJson first runs a
			// task.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		Context context = getApplicationContext();
		resources = getResources();
		Intent intent = getIntent();
		sessionId = intent.getStringExtra("sessionId");
		customerId = intent.getIntExtra("customerId", 0);
		configLang = intent.getIntExtra("configLang", 0);
		// Locale is set before any string resource is read below, so messages come out in the
		// chosen language.
		Util.setLocale(context, configLang);

		SharedPreferences prefs = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		boolean bgmCheck = prefs.getBoolean("bgmCheck", true);
		boolean seCheck = prefs.getBoolean("seCheck", true);
		boolean voiceCheck = prefs.getBoolean("voiceCheck", true);

		setContentView(R.layout.activity_ui1_tutorial);

		surfaceViewTuto = (SurfaceViewTuto1) findViewById(R.id.surfaceViewTuto);

		WebView webView = (WebView) findViewById(R.id.webViewMain);
		webView.setWebViewClient(new WebViewClientWapper());
		// Swallows ACTION_MOVE so the page can't be dragged or scrolled, while taps still reach
		// it.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(makeAbsoluteURL("/member/new_index.php"));

		// Transparent format plus top Z order let the overlay draw its highlights over the whole
		// screen.
		surfaceViewTuto.getHolder().setFormat(PixelFormat.TRANSPARENT);
		surfaceViewTuto.setZOrderOnTop(true);

		sound = new SoundLite(context, bgmCheck, seCheck, voiceCheck);
		sound.loadSe(R.raw.se11);
		sound.loadSe(R.raw.jingle15);

		messages[1] = resources.getString(R.string.tutorial1);
		messages[2] = resources.getString(R.string.tutorial2);
		messages[3] = resources.getString(R.string.tutorial3);
		messages[4] = resources.getString(R.string.tutorial4);
		messages[5] = resources.getString(R.string.tutorial5);
		messages[6] = resources.getString(R.string.tutorial6);
		messages[7] = resources.getString(R.string.tutorial7);
		messages[8] = resources.getString(R.string.tutorial8);
		messages[9] = resources.getString(R.string.tutorial9);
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

		dialogMessages[0] = resources.getString(R.string.tutorial_dialog1);
		dialogMessages[1] = resources.getString(R.string.tutorial_dialog2);
		dialogMessages[2] = resources.getString(R.string.tutorial_dialog3);

		// Types tutorial messages into the message TextView and plays their voice through sound;
		// its skipped flag tells when typing is done.
		typeTextView = new TypeTextView(
				(TextView) findViewById(R.id.textViewTutoMessage), null, sound);

	}

	/**
	 * Makes onWindowFocusChanged set up only once; later focus changes, such as returning from the
	 * talk or game screens, are ignored.
	 */
	private boolean init = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (init) {
			return;
		}

		init = true;

		Context context = getApplicationContext();
		FrameLayout root = (FrameLayout) findViewById(R.id.root);
		displayWidth = root.getWidth();
		displayHeight = root.getHeight();
		webViewHeight = findViewById(R.id.webViewMain).getHeight();
		imageViewHeight = findViewById(R.id.imageViewSS).getHeight();

		// メッセージ
		LinearLayout linearLayoutTutoMessage = (LinearLayout) findViewById(R.id.linearLayoutTutoMessage);
		int messageWidth = linearLayoutTutoMessage.getWidth();
		int messageHeight = linearLayoutTutoMessage.getHeight();
		// Centers the message box: with display 1080 and message 1000, left is 40 and right 1040;
		// top is found the same way from the heights.
		int messageLeft = (displayWidth - messageWidth) / 2;
		int messageRight = displayWidth - messageLeft;
		int messageTop = (displayHeight - messageHeight) / 2;
		int messageBottom = messageTop + messageHeight;

		int imageViewHeaderHeight = findViewById(R.id.imageViewHeader)
				.getHeight();
		int linearLayoutFooterHeight = findViewById(R.id.linearLayoutFooter)
				.getHeight();
		footerHeight = linearLayoutFooterHeight;
		// Message bottom measured inside the web view below its header: web view 1500, message 300
		// and header 100 give 1100 / 2 + 300 = 850.
		this.messageBottom = (webViewHeight - messageHeight - imageViewHeaderHeight)
				/ 2 + messageHeight;

		// ボタン
		int buttonHeight = (int) (imageViewHeight / 3.4f);

		// 冒険
		int boukenHeight = displayHeight - messageBottom;

		// Next indicator is 1/22 of the width, e.g. 49 px on 1080, inset 5 dp from the bottom
		// right.
		int nextButtonSize = (int) (displayWidth / 22f);
		int nextButtonMargin = Util.dipToPx(context, 5);

		LinearLayout linearLayoutTutoBouken = (LinearLayout) findViewById(R.id.linearLayoutTutoBouken);
		RelativeLayout relativeLayoutTutoMessage = (RelativeLayout) findViewById(R.id.relativeLayoutTutoMessage);
		RelativeLayout.LayoutParams boukenParams = new RelativeLayout.LayoutParams(
				displayWidth, boukenHeight);
		RelativeLayout.LayoutParams nextButtonParams = new RelativeLayout.LayoutParams(
				nextButtonSize, nextButtonSize);
		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
				relativeLayoutTutoMessage.getWidth(), messageHeight);

		boukenParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextButtonParams.setMargins(0, 0, nextButtonMargin, nextButtonMargin);

		linearLayoutTutoBouken.setLayoutParams(boukenParams);
		relativeLayoutTutoMessage.setLayoutParams(messageParams);

		ImageView imageViewTutoNext = (ImageView) findViewById(R.id.imageViewTutoNext);
		imageViewTutoNext.setLayoutParams(nextButtonParams);
		// Hidden at the start; blinkNext shows it once typing ends and messages are not locked.
		imageViewTutoNext.setVisibility(View.GONE);

		surfaceViewTuto.displayWidth = displayWidth;
		surfaceViewTuto.displayHeight = displayHeight;

		surfaceViewTuto.messageWidth = messageWidth;
		surfaceViewTuto.messageHeight = messageHeight;
		surfaceViewTuto.messageLeft = messageLeft;
		surfaceViewTuto.messageRight = messageRight;
		surfaceViewTuto.messageTop = messageTop;
		surfaceViewTuto.messageBottom = messageBottom;
		surfaceViewTuto.footerHeight = footerHeight;
		surfaceViewTuto.imageViewHeight = imageViewHeight;
		surfaceViewTuto.buttonHeight = buttonHeight;
		surfaceViewTuto.context = context;
		// The size fields above must be set before loadBitmap, which comes after them here.
		surfaceViewTuto.loadBitmap();

		setImageView(1);
		startTimer();

		// Passing null calls the View overload, so the tutorial starts at once at step 1.
		onClickNext(null);

	}

	@Override
	public void onNewIntent(Intent intent) {
		Util.log("UI1Tutorial: onNewIntent()");

		int delayMillis = 300;
		// Steps 25 and 33 return from the dungeon and field games: jingle, hide the screenshot,
		// load the page named by the loadUrl extra, and wait 3.8 s before going on.
		if (state == 25 || state == 33) {
			sound.startSe(R.raw.jingle15, 1.0f);
			findViewById(R.id.imageViewSS).setVisibility(View.GONE);
			String url = intent.getStringExtra("loadUrl");
			WebView webView = (WebView) findViewById(R.id.webViewMain);
			webView.loadUrl(makeAbsoluteURL(url));
			delayMillis = 3800;
		}
		onClickNext(delayMillis);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without calling super, so Activity's default back handling is not
		// started from here.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("UI1Tutorial: onDestroy()");

		// Stops the blink loop first, then frees audio and typing, and the null checks keep this
		// safe to run after partial setup.
		if (timerHandler != null) {
			timerHandler.removeMessages(0);
			timerHandler = null;
		}
		if (sound != null) {
			sound.remove();
			sound = null;
		}
		if (typeTextView != null) {
			typeTextView.remove();
			typeTextView = null;
		}
		resources = null;
		surfaceViewTuto = null;
		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.log("UI1Tutorial: onPause()");
		sound.stopBgm();
		sound.stopVoice();
		// Finishes typing at once, so the message is complete when the user comes back.
		typeTextView.skipTypeText();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.log("UI1Tutorial: onResume()");
		sound.startBgm(7, 1.0f);
	}

	/**
	 * Sends the boot request for the current step off the main thread, then opens the matching
	 * screen from whatever step is current when it ends.
	 */
	private static class loadJsonAsync extends AsyncTask<String, Object, Object> {
		private WeakReference<UI1TutorialActivity> reference;

		private loadJsonAsync(UI1TutorialActivity activity) {
			reference = new WeakReference<UI1TutorialActivity>(activity);
		}

		@Override
		protected Object doInBackground(String... params) {
			// The response is not used; only the request counts, and the result is always null.
			Util.sendRequest(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			UI1TutorialActivity activity = null;
			if (reference != null) {
				activity = reference.get();
			}
			if (activity == null) {
				return;
			}
			// Steps 8 and 11 open the talk screen; 25 opens the dungeon (stage 3) and 33 the field
			// (stage 2); other steps do nothing.
			switch (activity.state) {
			case 8:
			case 11:
				activity.showTalk();
				break;
			case 25:
				activity.showGame(3);
				break;
			case 33:
				activity.showGame(2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Request URL comes from jsonUrl, which the caller must set first. If the pool rejects the
	 * task, the error is printed and the tutorial stays on that step.
	 */
	public void loadJson() {
		try {
			new loadJsonAsync(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, jsonUrl);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the talk screen in tutorial mode with a talk data URL built from customerId.
	 */
	public void showTalk() {
		String tutoJsonUrl = "http://game.example/member/talk/data/talk"
				+ customerId + ".json";

		Intent intent = new Intent(getApplicationContext(),
				Talk1Activity.class);
		intent.putExtra("configLang", configLang);
		intent.putExtra("displayWidth", displayWidth);
		intent.putExtra("jsonUrl", tutoJsonUrl);
		intent.putExtra("tutorial", true);
		startActivity(intent);
	}

	public void showGame(int stage) {
		// Stage 2 picks the field screen; any other value, including the 3 passed at step 25,
		// picks the dungeon.
		Class cls = DungeonActivity.class;
		if (stage == 2) {
			cls = FieldActivity.class;
		}

		Intent intent = new Intent(getApplicationContext(), cls);
		intent.putExtra("configLang", configLang);
		intent.putExtra("customerId", customerId);
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("displayWidth", displayWidth);
		intent.putExtra("displayHeight", displayHeight);
		intent.putExtra("tutorial", true);
		startActivity(intent);
	}

	/**
	 * Builds a page URL on the game host: adds the host to relative paths, appends the session
	 * when it targets that host and none is present, and always ends with the tutorial flag.
	 */
	public String makeAbsoluteURL(String url) {
		// Null gives an empty string, not an exception.
		if (url == null) {
			return "";
		}
		// Separator for the session parameter: ? for a path without a query, & when one exists, so
		// the page=1_before buttons get &PHPSESSID.
		String mark = "?";
		if (url.contains("?")) {
			mark = "&";
		}
		String baseUrl = "http://game.example";
		String host = "";
		boolean sameHost;
		// Any URL without http: is treated as relative and prefixed; it counts as same host only
		// if it starts with a slash.
		if (!url.contains("http:")) {
			host = baseUrl;
			sameHost = url.startsWith("/");
		} else {
			sameHost = url.startsWith(baseUrl + "/");
		}
		String session = "";
		if (sameHost && !url.contains("PHPSESSID=")) {
			session = mark + "PHPSESSID=" + sessionId;
		}
		// Appended with & even when no ? came before; "/member/bouken.php" becomes host +
		// "/member/bouken.php?PHPSESSID=" + sessionId + "&tutorial=on".
		String param = "&tutorial=on";
		return host + url + session + param;
	}

	/**
	 * Yes/no dialog for steps 4, 21 and 29; each button may rewrite state and then advances once,
	 * so the target step is the stored value plus one.
	 */
	public void showDialog() {
		String title = resources.getString(R.string.tutorial_title);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(dialogMessage)
				.setPositiveButton(
						resources.getString(R.string.tutorial_button1),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String lang = "";
								if (configLang != 0) {
									lang = "english/";
								}
								// Yes at step 4 sets 5, so the advance lands on 6. At 21 and 29 it
								// opens the rules page and advances to 22 or 30, which show no
								// message.
								if (state == 4) {
									state = 5;
								} else if (state == 21) {
									showDialogWeb("/lp/" + lang
											+ "rule4/index2.php");
								} else if (state == 29) {
									showDialogWeb("/lp/" + lang
											+ "rule4/index3.php");
								}
								onClickNext(null);
							}
						})
				.setNegativeButton(
						resources.getString(R.string.tutorial_button2),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// No skips that chapter: 4 goes on to 20, 21 to 28, 29 to 36.
								if (state == 4) {
									state = 19;
								} else if (state == 21) {
									state = 27;
								} else if (state == 29) {
									state = 35;
								}
								onClickNext(null);
							}
						}).create();
		// Only an outside tap is blocked from dismissing it here; the user must press a button to
		// go on.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void showDialogWeb(String url) {
		// Dims the tutorial layer with translucent black behind the in-tutorial web dialog.
		findViewById(R.id.relativeLayoutTutoMain).setBackgroundColor(0xaa000000);
		WebView webView = (WebView) findViewById(R.id.webViewTutoDialog);
		webView.loadUrl(makeAbsoluteURL(url));
		findViewById(R.id.linearLayoutTutoDialog).setVisibility(View.VISIBLE);
	}

	/**
	 * Ends the tutorial: stops audio, typing and the blink loop, then opens the main screen on its
	 * landing page and closes this activity.
	 */
	public void finishActivity() {
		sound.startSe(R.raw.se11, 0.3f);
		sound.stopBgm();
		sound.stopVoice();
		typeTextView.stopTypeText();
		stopTimer();

		Intent intent = new Intent(getApplicationContext(),
				UI1MainActivity.class);
		intent.putExtra("loadUrl", "/lp/new5/index.php");
		startActivity(intent);
		finish();
	}

	/**
	 * Places the full-width screenshot for one chapter; the number picks the image, its height and
	 * its top margin.
	 */
	public void setImageView(int number) {
		int height = 0;
		int marginTop = 0;
		int resourceId = 0;

		switch (number) {
		case 1:
			resourceId = R.drawable.tuto_ss1;
			height = imageViewHeight;
			// Bottom-aligned in the web view: the top margin is the web view height minus the
			// image height.
			marginTop = webViewHeight - height;
			break;
		case 2:
			resourceId = R.drawable.tuto_ss2;
			height = imageViewHeight;
			marginTop = messageBottom;
			break;
		case 3:
			resourceId = R.drawable.tuto_ss3;
			// Fixed 18:13 aspect: width 1080 gives height 780, and the button band 780 / 3.17 =
			// 246.
			height = (int) (displayWidth / 18.0f * 13.0f);
			marginTop = webViewHeight - height;
			surfaceViewTuto.buttonHeight = (int) (height / 3.17f);
			break;
		case 4:
			resourceId = R.drawable.tuto_ss4;
			// Fixed 12:7 aspect: width 1080 gives 630, band 630 / 2.55 = 247.
			height = (int) (displayWidth / 12.0f * 7.0f);
			marginTop = webViewHeight - height;
			surfaceViewTuto.buttonHeight = (int) (height / 2.55f);
			break;
		// Any other number leaves resource 0 and height 0.
		default:
			break;
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				displayWidth, height);
		params.setMargins(0, marginTop, 0, 0);
		ImageView imageView = (ImageView) findViewById(R.id.imageViewSS);
		imageView.setLayoutParams(params);
		imageView.setImageResource(resourceId);
		imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Set by the first button tap so a second tap can't advance again; setImageViewTap clears it.
	 */
	private boolean buttonLock = false;

	/**
	 * While set, message taps don't advance and the next indicator stays hidden; setImageViewTap
	 * sets it, and several steps clear it.
	 */
	private boolean messageLock = false;

	/**
	 * Shows the highlighted tap target at a position computed per number, then makes the user tap
	 * it rather than the message.
	 */
	public void setImageViewTap(int number) {
		int marginLeft = 0;
		int marginTop = 0;
		int width = 0;
		int height = 0;

		switch (number) {
		case 1:
			// One sixth of the width with an 11:14 shape, resting on the footer: width 1080 gives
			// 180 by 229.
			width = (int) (displayWidth / 6f);
			height = ((int) (width / 11f * 14f));
			marginLeft = 0;
			marginTop = displayHeight - footerHeight - height;
			break;

		case 2:
			marginLeft = 0;
			// Band below the surface view's message bottom, from 1/4.8 to 1/2.7 of the screenshot
			// height: 680 gives offsets 141 and 251, a 110 px band.
			marginTop = surfaceViewTuto.messageBottom
					+ (int) (imageViewHeight / 4.8d);
			width = displayWidth;
			height = (surfaceViewTuto.messageBottom + (int) (imageViewHeight / 2.7d))
					- marginTop;
			break;

		case 3:
			marginLeft = 0;
			marginTop = surfaceViewTuto.messageBottom
					+ (int) (imageViewHeight / 2.8d);
			width = displayWidth;
			height = (surfaceViewTuto.messageBottom + (int) (imageViewHeight / 1.92d))
					- marginTop;
			break;

		case 4:
			marginLeft = 0;
			marginTop = surfaceViewTuto.messageBottom
					+ (int) (imageViewHeight / 1.97d);
			width = displayWidth;
			height = (surfaceViewTuto.messageBottom + (int) (imageViewHeight / 1.5d))
					- marginTop;
			break;

		case 5:
			width = (int) (displayWidth / 6f);
			height = ((int) (width / 11f * 14f));
			// Same cell as case 1 but in the sixth column: 180 * 5 = 900 px from the left.
			marginLeft = width * 5;
			marginTop = displayHeight - footerHeight - height;
			break;

		case 6:
			width = displayWidth;
			// Matches the button band of screenshot 3 (1080 gives 780 / 3.17 = 246) and sits just
			// above the footer.
			height = (int) (((int) (width / 18.0f * 13.0f)) / 3.17f);
			marginLeft = 0;
			marginTop = displayHeight - footerHeight - height;
			break;

		case 7:
			// First fifth of the footer, its full height, at the very bottom.
			width = (int) (displayWidth / 5f);
			height = footerHeight;
			marginLeft = 0;
			marginTop = displayHeight - height;
			break;

		case 8:
			width = (int) (displayWidth / 6f);
			height = (int) (width / 11f * 14f);
			// Fifth column of the same grid: 180 * 4 = 720 px.
			marginLeft = width * 4;
			marginTop = displayHeight - footerHeight - height;
			break;

		case 9:
			width = displayWidth;
			// Matches the button band of screenshot 4 (1080 gives 630 / 2.55 = 247), above the
			// footer.
			height = (int) (((int) (width / 12.0f * 7.0f)) / 2.55f);
			marginLeft = 0;
			marginTop = displayHeight - footerHeight - height;
			break;
		}

		// タップ領域を表示
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		params.setMargins(marginLeft, marginTop, 0, 0);
		ImageView imageView = (ImageView) findViewById(R.id.imageViewTap);
		imageView.setLayoutParams(params);
		imageView.setVisibility(View.VISIBLE);

		// An unmatched number leaves a 0 by 0 target at the origin but still sets both locks.
		messageLock = true;
		buttonLock = false;
	}

	public void onClickBouken(View view) {
		// Only works at step 16, where the adventure buttons wait for a choice; the page loads and
		// step 17 hides the tutorial layer.
		if (state != 16) {
			return;
		}

		String url = null;
		switch (view.getId()) {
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

		WebView webView = (WebView) findViewById(R.id.webViewMain);
		webView.loadUrl(makeAbsoluteURL(url));
		onClickNext(null);
	}

	/**
	 * Advances after a delay on the main thread, clearing messageLock first so the step runs
	 * unlocked. Used for game results and returns from other screens.
	 */
	private void onClickNext(int delayMillis) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				messageLock = false;
				onClickNext(null);
			}
		}, delayMillis);
	}

	/**
	 * Accepts one tap per shown target; buttonLock stays set until the next setImageViewTap.
	 */
	public void onClickButtonTap(View view) {
		if (buttonLock) {
			return;
		}
		buttonLock = true;
		onClickNext(null);
	}

	public void onClickMessageTap(View view) {
		// First tap only finishes typing; later taps advance unless a tap target has locked
		// messages.
		if (!typeTextView.skipped) {
			typeTextView.skipTypeText();
			return;
		}

		if (messageLock) {
			return;
		}

		onClickNext(null);
	}

	/**
	 * Moves to the next step: raises state, sets up that step's screen, then types its message and
	 * redraws the overlay. Steps not listed below only show their message.
	 */
	public void onClickNext(View view) {
		if (onClickNext) {
			return;
		}
		onClickNext = true;

		TextView textViewTutoMessage = (TextView) findViewById(R.id.textViewTutoMessage);
		textViewTutoMessage.setText("");

		state++;
		// Steps 1, 9, 12, 18, 26, 34 and 39 start without the click sound; they begin a chapter or
		// follow a return from another screen.
		if (state != 1 && state != 9 && state != 12 && state != 18
				&& state != 26 && state != 34 && state != 39) {
			sound.startSe(R.raw.se11, 0.3f);
		}

		// Leaving the guard set is harmless here because finishActivity closes the activity.
		if (state >= 39) {
			finishActivity();
			return;
		}

		boolean showMessage = true;

		ImageView imageViewTap = (ImageView) findViewById(R.id.imageViewTap);
		RelativeLayout relativeLayoutTutoMain = (RelativeLayout) findViewById(R.id.relativeLayoutTutoMain);
		LinearLayout linearLayoutTutoDialog = (LinearLayout) findViewById(R.id.linearLayoutTutoDialog);
		LinearLayout linearLayoutTutoMessage = (LinearLayout) findViewById(R.id.linearLayoutTutoMessage);
		WebView webView = (WebView) findViewById(R.id.webViewMain);

		switch (state) {
		case 3:
			setImageViewTap(1);
			break;

		// Hides the message and tap target and asks the first yes/no question; the dialog buttons
		// decide the next step.
		case 4:
			imageViewTap.setVisibility(View.GONE);
			linearLayoutTutoMessage.setVisibility(View.GONE);
			dialogMessage = dialogMessages[0];
			showDialog();
			showMessage = false;
			break;

		// Reached only by a direct advance from 4; shows nothing.
		case 5:
			showMessage = false;
			break;

		case 6:
			messageLock = false;
			relativeLayoutTutoMain.setBackgroundColor(Color.TRANSPARENT);
			webView.loadUrl(makeAbsoluteURL("/member/bouken.php"));
			setImageView(2);
			linearLayoutTutoDialog.setVisibility(View.GONE);
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			break;

		case 7:
			setImageViewTap(2);
			break;

		// Steps 8, 11, 25 and 33 send a boot request; when it ends loadJsonAsync opens the
		// matching screen, and onNewIntent brings the tutorial back.
		case 8:
			imageViewTap.setVisibility(View.GONE);
			jsonUrl = makeAbsoluteURL("/member/talk/boot.php");
			loadJson();
			showMessage = false;
			break;

		case 9:
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			break;

		case 10:
			setImageViewTap(3);
			break;

		case 11:
			imageViewTap.setVisibility(View.GONE);
			jsonUrl = makeAbsoluteURL("/member/talk/boot.php?mode=sp");
			loadJson();
			showMessage = false;
			break;

		case 14:
			setImageViewTap(4);
			break;

		case 15:
			messageLock = false;
			findViewById(R.id.linearLayoutHeader2).setVisibility(View.GONE);
			findViewById(R.id.linearLayoutFooter).setVisibility(View.GONE);

			findViewById(R.id.linearLayoutTutoBouken).setVisibility(
					View.VISIBLE);
			findViewById(R.id.imageViewSS).setVisibility(View.GONE);
			imageViewTap.setVisibility(View.GONE);
			webView.loadUrl(makeAbsoluteURL("/member/game.php?menu=no&stage=1"));
			break;

		// Messages are locked so only onClickBouken can advance from here.
		case 16:
			// 冒険ボタンの選択待ち
			messageLock = true;
			break;

		// Hides the whole tutorial layer while the user plays the chosen stage;
		// shouldOverrideUrlLoading shows it again on the result page.
		case 17:
			relativeLayoutTutoMain.setVisibility(View.GONE);
			linearLayoutTutoMessage.setVisibility(View.GONE);
			findViewById(R.id.linearLayoutTutoBouken).setVisibility(View.GONE);
			showMessage = false;
			break;

		case 18:
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayoutHeader2).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayoutFooter).setVisibility(View.VISIBLE);
			setImageViewTap(7);
			break;

		case 19:
			messageLock = false;
			webView.loadUrl(makeAbsoluteURL("/member/new_index.php"));
			setImageView(1);
			imageViewTap.setVisibility(View.GONE);
			break;

		case 20:
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			setImageViewTap(5);
			break;

		case 21:
			imageViewTap.setVisibility(View.GONE);
			linearLayoutTutoMessage.setVisibility(View.GONE);
			dialogMessage = dialogMessages[1];
			showDialog();
			showMessage = false;
			break;

		// Waits with no message while the rules page opened by the dialog is shown.
		case 22:
			showMessage = false;
			break;

		case 23:
			messageLock = false;
			relativeLayoutTutoMain.setBackgroundColor(Color.TRANSPARENT);
			linearLayoutTutoDialog.setVisibility(View.GONE);
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			webView.loadUrl(makeAbsoluteURL("/member/dan.php"));
			setImageView(3);
			break;

		case 24:
			setImageViewTap(6);
			break;

		case 25:
			linearLayoutTutoMessage.setVisibility(View.GONE);
			jsonUrl = makeAbsoluteURL("/member/dan3/boot.php");
			loadJson();
			showMessage = false;
			break;

		case 26:
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			setImageViewTap(7);
			break;

		case 27:
			messageLock = false;
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			webView.loadUrl(makeAbsoluteURL("/member/new_index.php"));
			setImageView(1);
			imageViewTap.setVisibility(View.GONE);
			break;

		case 28:
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			setImageViewTap(8);
			break;

		case 29:
			imageViewTap.setVisibility(View.GONE);
			linearLayoutTutoMessage.setVisibility(View.GONE);
			dialogMessage = dialogMessages[2];
			showDialog();
			showMessage = false;
			break;

		case 30:
			showMessage = false;
			break;

		case 31:
			messageLock = false;
			relativeLayoutTutoMain.setBackgroundColor(Color.TRANSPARENT);
			linearLayoutTutoDialog.setVisibility(View.GONE);
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			webView.loadUrl(makeAbsoluteURL("/member/field.php"));
			setImageView(4);
			break;

		case 32:
			setImageViewTap(9);
			break;

		case 33:
			linearLayoutTutoMessage.setVisibility(View.GONE);
			jsonUrl = makeAbsoluteURL("/member/field3/boot.php");
			loadJson();
			showMessage = false;
			break;

		case 34:
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			setImageViewTap(7);
			break;

		case 35:
			messageLock = false;
			imageViewTap.setVisibility(View.GONE);
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			webView.loadUrl(makeAbsoluteURL("/member/new_index.php"));
			setImageView(1);
			break;

		case 36:
			messageLock = false;
			linearLayoutTutoMessage.setVisibility(View.VISIBLE);
			break;
		}

		// Voice clip path follows the step number, e.g. step 7 plays /voice1/tutorial/7.m4a along
		// with messages[7].
		if (showMessage) {
			String filePath = "/voice1/tutorial/" + state + ".m4a";
			if (typeTextView != null && messages != null) {
				typeTextView.stopTypeText();
				typeTextView.startTypeText(messages[state], filePath);
			}
		}

		// Overlay draws its highlight for the new step.
		if (surfaceViewTuto != null) {
			surfaceViewTuto.state = state;
			surfaceViewTuto.onDraw();
		}

		onClickNext = false;

	}

	/**
	 * Runs every 500 ms: toggles the next indicator while typing is done and messages are
	 * unlocked, otherwise hides it. Runtime errors are printed so the timer keeps going.
	 */
	public void blinkNext() {
		try {
			ImageView imageViewTutoNext = (ImageView) findViewById(R.id.imageViewTutoNext);
			if (imageViewTutoNext == null || typeTextView == null) {
				return;
			}
			if (!messageLock && typeTextView.skipped) {
				int visible = imageViewTutoNext.getVisibility();
				if (visible != View.VISIBLE) {
					visible = View.VISIBLE;
				} else {
					visible = View.GONE;
				}
				imageViewTutoNext.setVisibility(visible);
				return;
			}
			imageViewTutoNext.setVisibility(View.GONE);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Watches navigation in the main web view to tie page events to tutorial steps.
	 */
	private class WebViewClientWapper extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A game result URL shows the hidden tutorial layer again; other game page navigation
			// plays the click sound.
			if (url.contains("/member/game.php?result=")) {
				findViewById(R.id.relativeLayoutTutoMain).setVisibility(
						View.VISIBLE);
			} else if (url.contains("/member/game.php")) {
				sound.startSe(R.raw.se11, 0.3f);
			}
			// False lets the WebView load every URL itself.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Once the result page loads, plays the jingle and advances 3.8 s later.
			if (url.contains("/member/game.php?result=")) {
				sound.startSe(R.raw.jingle15, 1.0f);
				onClickNext(3800);
			}
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {

		}
	}

	/**
	 * Starts the blink loop; the handler then keeps re-posting on its own.
	 */
	public void startTimer() {
		timerHandler.sendEmptyMessage(0);
	}

	/**
	 * Removes the pending what 0 message, the only kind the loop posts.
	 */
	public void stopTimer() {
		timerHandler.removeMessages(0);
	}

}
