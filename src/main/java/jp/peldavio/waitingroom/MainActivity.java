/*
 * Hosts the game's MainView. It reads ids, the session and the sound settings from the launching
 * Intent and from preferences. It lays out the view letterboxed to a 0.64 width/height ratio,
 * overlays a chat row, and later adds a full-screen help WebView. Lifecycle callbacks start and
 * pause the BGM through the view's LibSound and toggle its receive flag, and exitGame marks the
 * view for release before finishing. initEditText depends on views built in onCreate, and openHelp
 * depends on initEditText having run.
 */
package jp.peldavio.waitingroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.peldavio.common.Util;
import jp.peldavio.online.ContentsViewer;

public class MainActivity extends Activity {

	int myId;
	int legionId;
	int appVersion;
	String sessionId;
	/**
	 * Debounce for the matching button: set on a press, cleared by the Handler 2 s later, and
	 * cleared on every resume and pause.
	 */
	private boolean matchingBtnPushFlag;

	boolean configBgm;
	boolean configSe;

	private View editTextTopMargin;
	private LinearLayout editLayout;
	private View editTextLeftMargin;
	private EditText mEditText;
	private Button mEditTextBtn;
	private LinearLayout mHelpLayout;
	private ViewGroup.LayoutParams mEditOpenLp;
	private ViewGroup.LayoutParams mEditCloseLp;
	private WebView mHelpWebView;
	private boolean mIsEditTextOpen;
	private FrameLayout mMainLayout;
	private MainView mView;
	private Handler mHandler;

	/**
	 * Resources.getIdentifier returns 0 when no resource of that name and type exists in this
	 * package.
	 */
	public int getId(String name, String defType) {
		return getResources().getIdentifier(name, defType, getPackageName());
	}

	void showDialogMatchingStart() {
		// Taps inside the 2-second window are ignored, so only one matching dialog opens per burst
		// of presses.
		if (matchingBtnPushFlag) {
			return;
		}
		matchingBtnPushFlag = true;
		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					matchingBtnPushFlag = false;
				}
			}, 2000); // 2秒後にフラグを戻す
		}

		ContentsViewer contview = new ContentsViewer();
		contview.application = this.getApplication();
		contview.context = this.getApplicationContext();
		contview.activity = this;
		contview.lang = "ja";
		contview.configLang = 0;
		contview.customerId = myId;
		// The legion id becomes the gun_id query parameter, e.g. legionId 15 gives
		// matching_boss2.php?gun_id=15.
		contview.showDialogMatchingStart("matching_boss2.php?gun_id=" + legionId);
	}

	void showItemDeck() {
		ContentsViewer contview = new ContentsViewer();
		contview.application = this.getApplication();
		contview.context = this.getApplicationContext();
		contview.activity = this;
		contview.lang = "ja";
		contview.configLang = 0;
		contview.customerId = myId;
		contview.sessionId = sessionId;
		contview.startActivity(20);
	}

	private void setParam() {
		appVersion = getVersionNum();
		Intent it = getIntent();
		// Missing extras give 0 for both ids and null for sessionId.
		myId = it.getIntExtra("customerId", 0);
		legionId = it.getIntExtra("gunId", 0);
		sessionId = it.getStringExtra("sessionId");

		SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
		// Both flags default to on when never saved; LibSound reads them in its constructor, so
		// they must be set before it is built.
		configBgm = pref.getBoolean("bgmCheck", true);
		configSe = pref.getBoolean("seCheck", true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setParam();
		mView = new MainView(this);
		mHandler = new Handler();

		// Two LinearLayouts are stacked in one FrameLayout: al holds the game view, and bl is
		// drawn above it and carries the chat controls.
		FrameLayout root = new FrameLayout(this);
		setContentView(root);
		mMainLayout = root;
		LinearLayout al = new LinearLayout(this);
		root.addView(al);
		LinearLayout bl = new LinearLayout(this);
		root.addView(bl);

		// mViewのサイズ調整
		Display disp = getWindowManager().getDefaultDisplay();
		float sx;
		float sy;
		// Display.getSize exists from API 13; older devices fall back to getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= 13) { // Android 3.2.x
			Point size = new Point();
			disp.getSize(size);
			sx = size.x;
			sy = size.y;
		} else {
			sx = disp.getWidth();
			sy = disp.getHeight();
		}
		float aspectRatio = sx / sy;
		// E.g. 1200x1600 gives 0.75 > 0.64, so gw = 1024, each side spacer is (1200-1024)/2 = 88
		// px, and sx becomes 1024. A 1080x1920 screen (0.5625) gets no spacers.
		if (aspectRatio > 0.64f) { // 横長の場合
			// 縦横比0.64に合わせ、左右に余白を入れる
			float gw = 0.64f * sy;
			LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams((int) ((sx - gw) / 2f), (int) sy);
			al.addView(new View(this), blp);
			// The same left spacer goes into both layers so the chat overlay starts at the game
			// view's left edge.
			bl.addView(new View(this), blp);
			sx = gw;
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) sx, (int) sy);
		al.addView(mView, lp);

		LinearLayout vl = new LinearLayout(this);
		bl.addView(vl);

		// tmv and lmv are empty spacers; setEditTextPosition later sizes them to place the chat
		// row.
		View tmv = new View(this);
		vl.setOrientation(LinearLayout.VERTICAL);
		vl.addView(tmv);
		editTextTopMargin = tmv;

		LinearLayout editl = new LinearLayout(this);
		editl.setOrientation(LinearLayout.HORIZONTAL);
		vl.addView(editl);
		editLayout = editl;

		View lmv = new View(this);
		editl.addView(lmv);
		editTextLeftMargin = lmv;

		EditText et = new EditText(this);
		editl.addView(et);
		mEditText = et;

		Button btn = new Button(this);
		editl.addView(btn);
		mEditTextBtn = btn;
	}

	@Override
	public void onResume() {
		super.onResume();
		matchingBtnPushFlag = false;
		if (mView.sound != null) {
			mView.sound.startBgm();
		}
		mView.isReceiveStop = false;
		// setConnect(2) is called on resume only in the main scene.
		if (mView.scene == MainViewSystem.SCENE_MAIN) {
			mView.http.setConnect(2);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		matchingBtnPushFlag = false;
		// Receiving is stopped and the window reset before the music pauses.
		mView.isReceiveStop = true;
		mView.resetWindow();
		if (mView.sound != null) {
			mView.sound.pauseBgm();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("onDestroy 終了");
		exitGame();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true; // バックキーを反応させない
		}
		// Other keys are reported as unhandled without calling super.
		return false;
	}

	//ホームキーで終了
	@Override
	public void onUserLeaveHint() {
		// Leaving through Home ends the activity only once the view has marked the game disabled.
		if (mView != null && mView.isDisableGame) {
			exitGame();
		}
	}

	void exitGame() {
		if (mView != null) {
			// Flags the view for release before finish. onDestroy also calls this, so it can run
			// more than once.
			mView.isRelease = true;
		}
		finish();
	}

	void openHelp() {
		if (mView.sound != null) {
			mView.sound.playSE(LibSound.BTN);
		}
		mHelpWebView.loadUrl("https://help.example/lp/gunvs/index.php?PHPSESSID=" + sessionId);
		// Adding the layout last to the FrameLayout puts help above both the game and the chat row
		// until closeHelp removes it.
		mMainLayout.addView(mHelpLayout);
	}

	private void closeHelp() {
		if (mView.sound != null) {
			mView.sound.playSE(LibSound.FLK);
		}
		mMainLayout.removeView(mHelpLayout);
	}

	void openEditText() {
		mIsEditTextOpen = true;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 1);
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
		// Wrap-content params let the row grow to the EditText's up to 3 lines, instead of the
		// fixed closed height.
		editLayout.setLayoutParams(mEditOpenLp);
	}

	void closeEditText() {
		mIsEditTextOpen = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		mEditText.setFocusable(false);
		mEditText.setFocusableInTouchMode(false);
		// Focus moves to the left spacer so the now non-focusable EditText no longer holds it.
		editTextLeftMargin.requestFocus();
		editLayout.setLayoutParams(mEditCloseLp);
	}

	void initEditText(float sx, float sy) {
		// sx and sy are scale factors applied to fixed layout units, e.g. sy = 1.5 makes the
		// closed row 75 * 1.5 = 112 px high.
		mEditCloseLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, // 幅
				(int) (75 * sy)); // 高さ
		mEditOpenLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, // 幅
				ViewGroup.LayoutParams.WRAP_CONTENT); // 高さ
		EditText et = mEditText;
		Button epb = mEditTextBtn;
		// チャット部分の画面サイズ変更
		et.setWidth((int) (410 * sx));
		et.setMinHeight((int) (75 * sy));
		et.setTextSize(12.0f);
		et.setMaxLines(3);
		et.setHint("タップして入力");
		et.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(30) // 最大文字数入力制限
		});
		et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsEditTextOpen) {
					openEditText();
				}
			}
		});
		// チャット送信ボタンの設定
		epb.setWidth((int) (90 * sx));
		epb.setPadding(0, epb.getPaddingTop(), 0, epb.getPaddingBottom());
		epb.setTextSize(12.0f);
		epb.setText("送信");
		epb.setTypeface(Typeface.DEFAULT_BOLD);
		epb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 入力されていなかったらネットに送信せずに終了する
				String str = mEditText.getText().toString();
				// Sends only if some line has non-whitespace: "  \n " returns early, while " hi\n"
				// is sent exactly as typed.
				String[] ss = str.split("\n");
				boolean isNullStr = true;
				for (String s : ss) {
					if (s.trim().length() > 0) {
						isNullStr = false;
						break;
					}
				}
				if (isNullStr) {
					return;
				}
				// チャット内容をHTTP通信させる
				mView.http.setChat(str);
				mEditText.setText("");
				closeEditText();
			}
		});
		setEditTextPosition(270 * sx, 1230 * sy);

		// The chat row starts collapsed with the keyboard hidden.
		closeEditText();

		float hsx;
		float hsy;

		Display disp = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= 13) { // Android 3.2.x
			Point size = new Point();
			disp.getSize(size);
			hsx = size.x;
			hsy = size.y;
		} else {
			hsx = disp.getWidth();
			hsy = disp.getHeight();
		}
		LinearLayout hl = new LinearLayout(this);
		hl.setOrientation(LinearLayout.VERTICAL);
		// 0xFF<<24 is full alpha with zero RGB.
		hl.setBackgroundColor(0xFF<<24); // 黒
		mHelpLayout = hl;

		WebView wv = new WebView(this);
		// The help page spans the full display, not the letterboxed width, and leaves 90*sy px at
		// the bottom for the close button.
		LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams((int) (hsx), (int) (hsy - 90 * sy));
		hl.addView(wv, wlp);
		mHelpWebView = wv;

		Button closeBtn = new Button(this);
		closeBtn.setTextSize(20.0f);
		closeBtn.setText("閉じる");
		closeBtn.setTypeface(Typeface.DEFAULT_BOLD);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeHelp();
			}
		});
		hl.addView(closeBtn);
	}

	void setEditTextPosition(float x, float y) {
		// Views added to a LinearLayout carry LinearLayout.LayoutParams, a MarginLayoutParams
		// subclass, so these casts hold. The left spacer's width gives the x offset and the top
		// spacer's height gives the y offset.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) editTextLeftMargin.getLayoutParams();
		mlp.width = (int) x;
		mlp.height = 1;
		mlp = (ViewGroup.MarginLayoutParams) editTextTopMargin.getLayoutParams();
		mlp.height = (int) y;
	}

	void errorEndDialog() {
		// OKでゲームを終了させるダイアログ
		DialogInterface.OnClickListener yesInterFace = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitGame();
			}
		};
		final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		// The Handler was created on the main thread in onCreate, so posting lets these dialogs be
		// requested from any thread.
		mHandler.post(new Runnable() {
			public void run() {
				dlgBuilder.setTitle("エラー");
				dlgBuilder.setMessage("通信状況を確認する。またはログインし直してください。");
				// With no cancel and no outside-touch dismiss, only OK can close the dialog, and
				// OK exits the game.
				dlgBuilder.setCancelable(false);
				dlgBuilder.setPositiveButton("OK", yesInterFace);
				AlertDialog alertDialog = dlgBuilder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
		});
	}

	void disableEndDialog(final String msgText) {
		// OKでゲームを終了させるダイアログ
		DialogInterface.OnClickListener yesInterFace = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitGame();
			}
		};
		final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		mHandler.post(new Runnable() {
			public void run() {
				dlgBuilder.setTitle("システムメッセージ");
				dlgBuilder.setMessage(msgText);
				dlgBuilder.setCancelable(false);
				dlgBuilder.setPositiveButton("OK", yesInterFace);
				AlertDialog alertDialog = dlgBuilder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
		});
	}

	public int getVersionNum() {
		PackageInfo pi = null;
		try {
			PackageManager pm = this.getPackageManager();
			pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Dots are dropped and the parts joined: "1.2.3" gives 123 and "1..2" gives 12. A part
		// that is not digits, such as "1.0-beta", makes parseInt fail and the method return 0.
		String[] verNumStr = pi.versionName.split("\\.");
		String num = "";
		for (int i = 0; i < verNumStr.length; i++) {
			if (verNumStr[i] != null && !"".equals(verNumStr[i])) {
				num += verNumStr[i];
			}
		}
		try {
			return Integer.parseInt(num);
		} catch (Exception e) {
			return 0;
		}
	}

}
