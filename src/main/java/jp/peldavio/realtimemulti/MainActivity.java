/*
 * Runs one real-time army battle screen. onCreate reads match settings from the launching Intent
 * and sound flags from the "config" preferences, then fits MainView into the window at up to a
 * 9:16 portrait shape and builds a hidden, draggable strategy window. It also creates the loading
 * view. A Runnable posted on the shared Handler fires after 60 seconds and shows a boot-error
 * dialog if MainView's scene is still below 3. showErrorDialog and exitGame both cancel that
 * Runnable first. Strategy buttons write the chosen type into MainView.autoType, and exitGame
 * stops MainView's loop, sound and UDP before finishing the activity.
 */
package jp.peldavio.realtimemulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.peldavio.common.Util;
import jp.peldavio.tet.TETImgView;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETView;
import jp.peldavio.tet.TETViewLoading;

import org.json.JSONObject;

public class MainActivity extends Activity {

	static final int GAME_ID = 11;
	static final int GAME_ID2 = 2;


	private MainView mainView;

	private int mainViewWidth, mainViewHeight, mainViewX, mainViewY;

	Handler handler;

	boolean JAPAN;


	TETViewLoading viewLoading;
	String battleName;

	/**
	 * Per-player arrays taken straight from the Intent. After onCreate, every non-positive userId
	 * entry has been replaced by a negative placeholder.
	 */
	int[] userId;
	String[] globalIp;
	String[] localIp;
	int[] portNum;
	int[] isCpu;
	int[] enemyId;
	int myArmyId, enemyArmyId;
	int gameSetting, winPoint, winPointEnable;
	int itemPointW, itemPointS;
	String backImgUrl;
	boolean configBgm;
	boolean configSe;

	long bootTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bootTime = System.currentTimeMillis();

		// Activityを画面スリープさせない
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		handler = new Handler();
		// Starts the watchdog before any setup, so the error dialog still appears 60 seconds later
		// if a later step stalls.
		setErrorDialog60sec();
		initIntentData();
		// Gives each empty slot its own negative id, -(index+1): index 0 becomes -1 and index 2
		// becomes -3. The Intent must carry "userId", because the loop reads the array's length.
		for (int i = 0; i < userId.length; i++) {
			if (userId[i] <= 0) userId[i] = -(i + 1);
		}
		battleName = JAPAN ? "リアル 軍団戦" : "Real Army";
		mainView = new MainView(this);
		// initLayout must run before initViewStrategy, since the strategy window's size, position
		// and drag limits come from the mainView fields that initLayout sets.
		initLayout();
		initViewStrategy();
		viewLoading = new TETViewLoading(this);
		viewLoading.initView(4, this);
		viewLoading.setBattleName("リアルタイム 軍団戦");
	}

	void showErrorDialog(final int state) {
		// Cancels the pending 60-second dialog so only this one is shown, then posts to the
		// Handler created in onCreate.
		deleteErrorDialog();
		handler.post(new Runnable() {

			@Override
			public void run() {
				Util.showDialogBattleBootError(MainActivity.this, state);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//バトル周り解放

		try {
			// Exceptions from release2 are caught here so they cannot escape onDestroy before the
			// isFinishing check.
			if (mainView != null) mainView.release2();
		}catch (Exception e){e.printStackTrace();}

		// exitGame runs only when the activity is not already finishing.
		if (isFinishing()) return;
		exitGame();
	}

	/**
	 * intentのデータを取得
	 */
	private void initIntentData() {
		Intent intent = getIntent();
		// JAPAN is true only when the "lang" extra is exactly "ja". A missing extra gives false.
		JAPAN = "ja".equals(intent.getStringExtra("lang"));
		int lang = intent.getIntExtra("configLang", 0);
		Util.setLocale(getApplicationContext(), lang);// 言語設定
		userId = intent.getIntArrayExtra("userId");
		globalIp = intent.getStringArrayExtra("globalIp");
		localIp = intent.getStringArrayExtra("localIp");
		portNum = intent.getIntArrayExtra("port");
		isCpu = intent.getIntArrayExtra("isCpu");
		enemyId = intent.getIntArrayExtra("enemyId");
		myArmyId = intent.getIntExtra("gunId", 0);
		enemyArmyId = intent.getIntExtra("enemyGunId", 0);
		gameSetting = intent.getIntExtra("gameSetting", 0);
		winPoint = intent.getIntExtra("winPoint", 0);
		winPointEnable = intent.getIntExtra("winPointEnable", 0);
		itemPointW = intent.getIntExtra("itemPointW", 0);
		itemPointS = intent.getIntExtra("itemPointS", 0);
		backImgUrl = intent.getStringExtra("bgImg");
		SharedPreferences pref_conf = getSharedPreferences("config", MODE_PRIVATE);
		// Both sound flags default to on when no preference has been saved yet.
		configBgm = pref_conf.getBoolean("bgmCheck", true);
		configSe = pref_conf.getBoolean("seCheck", true);
	}

	/**
	 * ここに合わせてMainView成形して追加
	 */
	private void initLayout() {
		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(0xFF000000);
		setContentView(main);

		final Display display = getWindowManager().getDefaultDisplay();
		Point windowSize = new Point();
		display.getSize(windowSize);

		float windowW = windowSize.x, windowH = windowSize.y;

		// 9:16より横長なら左右に余白を空けて中央に配置
		if (windowW / windowH > 0.5625f) {
			int w = (int) (0.5625f * windowH);
			int h = (int) windowH;
			int x = (int) ((windowW - w) / 2f);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
			lp.setMargins(x, 0, 0, 0);
			main.addView(mainView, lp);
			mainViewWidth = w;
			mainViewHeight = h;
			mainViewX = x;
		} else {
			main.addView(mainView);
			mainViewWidth = (int) windowW;
			mainViewHeight = (int) windowH;
		}
	}

	void exitGame() {
		// Cancels the watchdog first so no boot-error dialog appears after the game is closed.
		// isRelease is then set once the loop, sound and UDP have been stopped.
		deleteErrorDialog();
		if (mainView != null) {
			mainView.endLoop();
			try {
				mainView.sound.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mainView.udp != null) mainView.udp.killUDP();
			mainView.isRelease = true;
		}
		finish();
	}

	public int getId(String idName, String type) {

		String packageName = getPackageName();
		// getIdentifier returns 0 when no resource matches the name and type.
		int id = getResources().getIdentifier(
				idName, type, packageName);
		return id;
	}

	void setErrorDialog60sec() {
		handler.postDelayed(runnableShowErrorDialog, 60000);
	}
	void deleteErrorDialog() {
		if (handler != null) handler.removeCallbacks(runnableShowErrorDialog);
	}
	private Runnable runnableShowErrorDialog = new Runnable() {

		@Override
		public void run() {
			// The dialog appears only while scene is below 3, and scene itself is passed as the
			// error state.
			if (mainView != null && mainView.scene < 3) Util.showDialogBattleBootError(MainActivity.this, mainView.scene);
		}
	};

	void showInitErrorDialog() {
	}

	public int getStrId(String idName) {

		String packageName = getPackageName();
		int id = getResources().getIdentifier(
				idName, "string", packageName);
		return id;
	}

	void showStackTraceDialog(Exception e) {
	}

	/**
	 * The builder and listener are prepared on the calling thread, but show() runs inside a
	 * Runnable posted to handler. The dialog cannot be cancelled by back or outside touches, so OK
	 * is the only way to close it.
	 */
	void showDiaLog(final String title, final String msg) {
		Util.log("showSTACK " + msg);
		try {

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface selectedDialog, int which) {

					selectedDialog.dismiss();
				}
			};

			handler.post(
					new Runnable() {
						@Override
						public void run() {

							try {

								builder.setTitle(title);
								builder.setMessage(msg);
								builder.setCancelable(false);
								builder.setPositiveButton("OK", listener);
								AlertDialog ad = builder.create();
								ad.setCanceledOnTouchOutside(false);
								ad.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});


		} catch (Exception e) {
		}
	}

	void showDailyDiaLog(String json) {
		try {
			// A missing or null "get_gold" or "get_ex" counts as 0. The dialog is shown only if at
			// least one of them is non-zero, and malformed JSON is silently ignored.
			JSONObject jo = new JSONObject(json);
			int gold = 0, ex = 0;

			if (!jo.isNull("get_gold")) {
				gold = jo.getInt("get_gold");
			}

			if (!jo.isNull("get_ex")) {
				ex = jo.getInt("get_ex");
			}

			if (0 != gold || 0 != ex) {
				String title, msg;
				if (JAPAN) {
					title = "デイリー達成！";
					msg = "獲得ゴールド：" + gold + "G\n獲得経験値：" + ex + "exp";
				} else {
					title = " Daily achieved！";
					msg = "get Gold：" + gold + "G\nget Exp：" + ex + "exp";
				}
				showDiaLog(title, msg);
			}
		} catch (Exception e) {
		}
	}

	int getVersionNum() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// Removes the dots from versionName and parses the digits, so "1.2.3" becomes 123. Any
			// failure returns 9999.
			return Integer.parseInt(pInfo.versionName.replaceAll("\\.", ""));
		} catch (Exception e) {
			return 9999;
		}
	}




	//  -----------------------------------------

	private ArrayList<TETImgView> strategyBtnList;
	private TETLabel strategyLabel;
	protected TETView viewStrategy;
	/**
	 * Draws strategyLabel on top of its rounded black background and lets the user drag the whole
	 * window once the finger has moved far enough.
	 */
	private class StrategyWindow extends TETView {

		private StrategyWindow(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {
			strategyLabel.drawCanvas(canvas);
		}

		private boolean scaleFlag;
		private PointF touchFirst = new PointF();
		private int limitLeft, limitTop, limitRight, limitBottom;

		// ドラッグ中は拡大表示して、表示範囲内で移動させる
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {

			final float x = event.getX();
			final float y = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					float vectorX = x - touchFirst.x;
					float vectorY = y - touchFirst.y;
					// Dragging starts once the finger is more than 20 px from the ACTION_DOWN
					// point on either axis, and the window is enlarged to 110% while dragging.
					if (!scaleFlag && (Math.abs(vectorX) > 20 || Math.abs(vectorY) > 20)) {
						scaleFlag = true;
						setScaleX(1.1f);
						setScaleY(1.1f);
					}
					if (scaleFlag) {
						// The offset from the down point is added to the current translation. The
						// result is clamped so the window stays inside MainView's rectangle.
						float setX = getTranslationX() + vectorX, setY = getTranslationY() + vectorY;
						if (setX < limitLeft) setX = limitLeft;
						else if (setX > limitRight) setX = limitRight;
						if (setY < limitTop) setY = limitTop;
						else if (setY > limitBottom) setY = limitBottom;
						setTranslationX(setX);
						setTranslationY(setY);
					}
					break;
				case MotionEvent.ACTION_DOWN:
					scaleFlag = false;
					touchFirst.set(x, y);
					break;
				// Restores normal scale but leaves scaleFlag set until the next ACTION_DOWN. A
				// button click that ends a drag therefore still sees the flag and is ignored.
				case MotionEvent.ACTION_UP:
					setScaleX(1f);
					setScaleY(1f);
					break;
				case MotionEvent.ACTION_CANCEL:
					setScaleX(1f);
					setScaleY(1f);
					break;
			}
			return super.dispatchTouchEvent(event);
		}
	}
	protected void initViewStrategy()
	{
		// The window is half of mainViewWidth. For mainViewWidth 1080: width 540, margin 13,
		// imgWidth (540-65)/4 = 118, imgMargin 131, closeWidth 94, closeX 540-(3+94) = 443, height
		// 131+94 = 225.
		int width = (int)(mainViewWidth * 41f / 82f);
		int margin = width / 41;
		int imgWidth = (width - margin * 5) / 4;
		int imgHeight = imgWidth;
		int imgX = margin;
		int imgY = margin;
		int imgMargin = margin + imgWidth;
		int closeWidth = (int)(imgWidth * 0.8f);
		int closeHeight = closeWidth;
		int closeX = width - (width / 164 + closeWidth);
		int closeY = imgMargin;
		int height = imgMargin + closeHeight;
		int x = mainViewX + (mainViewWidth - width) / 2;
		// Centres the window vertically on the point 70% of the way down MainView.
		int y = mainViewY + (int)(mainViewHeight * 0.7f) - height / 2;

		final StrategyWindow v = new StrategyWindow(this);
		v.frame(0, 0, width, height);
		v.setWillNotDraw(false);
		v.setClickable(true);
		v.setVisibility(View.INVISIBLE);
		addContentView(v, new RelativeLayout.LayoutParams(width, height));

		v.setTranslationX(x);
		v.setTranslationY(y);

		GradientDrawable drawable2 = new GradientDrawable();
		drawable2.setStroke((int)(width / 205f), Color.WHITE);
		drawable2.setCornerRadius(width / 27.3f);
		drawable2.setColor(Color.BLACK);
		v.setBackground(drawable2);
		v.limitLeft = mainViewX;
		v.limitTop = mainViewY;
		// The right and bottom limits subtract the window's own size, so its far edge can reach
		// MainView's edge but not pass it.
		v.limitRight = mainViewX + mainViewWidth - width;
		v.limitBottom = mainViewY + mainViewHeight - height;

		// ---------- img -------------
		viewStrategy = v;
		final int length = 4;
		final ArrayList<TETImgView> imgList = new ArrayList<TETImgView>(length);
		// Builds four buttons tagged 1 to 4 with images "online_auto_b1" to "online_auto_b4". The
		// tag is the strategy id passed to onTapBtnStrategy.
		for (int i = 0; i < length; ++i) {
			final TETImgView img = new TETImgView(this);
			final int index = i + 1;
			img.frame(imgMargin * i + imgX, imgY, imgWidth, imgHeight);
			img.loadImageName("online_auto_b" + index);
			img.setAlpha(0 == index ? 0.1f : 0.5f);
			v.addView(img);
			if (0 != index) {
				img.setTag(index);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v0) {
						if (v.scaleFlag) return;
						onTapBtnStrategy((Integer) v0.getTag());
					}
				});
				imgList.add(img);
			}
		}
		strategyBtnList = imgList;
		// -------- close ----------
		{
			TETImgView closeImg = new TETImgView(this);
			closeImg.frame(closeX, closeY, closeWidth, closeHeight);
			closeImg.loadImageName("btn_close");
			closeImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v0) {
					if (v.scaleFlag) return;
					onTapStrategyClose();

				}
			});
			v.addView(closeImg);
		}

		{
			final int txtX = width / 55;
			final int txtY = imgMargin + closeHeight / 2;
			TETLabel txt = new TETLabel();
			txt.paint = TETLabel.createPaint(width / 15f, Color.WHITE);
			txt.setPos(txtX, txtY);
			strategyLabel = txt;
			// Selects strategy 4 by default. This call must come after strategyBtnList and
			// strategyLabel are assigned, because onTapBtnStrategy reads both and also writes
			// mainView.autoType.
			onTapBtnStrategy(4);
		}

	}

	/**
	 * Shows the button whose tag matches id_ at full opacity and dims the others to 0.5. It then
	 * loads the label text from string resource "battle_auto_type"+id_ and redraws the window,
	 * because the label is painted in onDraw.
	 */
	private void onTapBtnStrategy(int id_) {
		for (final TETImgView v : strategyBtnList) {
			final int id0 = (int) v.getTag();
			final float alpha = id0 == id_ ? 1f : 0.5f;
			if (v.getAlpha() != alpha) {
				v.setAlpha(alpha);
			}
		}
		final int strId = getStrId("battle_auto_type"+id_);
		strategyLabel.setText(getResources().getString(strId));
		viewStrategy.invalidate();
		mainView.autoType = id_;
	}
	private void onTapStrategyClose() {
		// Only hides the window. The selected strategy and MainView.autoType are left unchanged.
		viewStrategy.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Returns true for the back key so it is consumed and does not leave the battle. Other
		// keys return false without calling super.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

}
