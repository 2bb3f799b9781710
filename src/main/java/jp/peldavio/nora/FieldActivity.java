/*
 * Runs a tile-map exploration screen. It first fetches the game parameters as JSON, then picks a
 * random map area and loads that area's 20x20 collision matrix and two layer images. A scrolled
 * 8x10-tile window of the area is drawn with a walking character. Movement comes from a
 * self-rescheduling Handler in the inner view: each tick it moves the character or scrolls the
 * map, and it checks the matrix for walls, treasure and area edges. The tick can also launch a
 * battle activity at random. A second Handler counts down the time limit; when it runs out or the
 * player quits, the totals are sent and shown in two dialogs. Shared fields such as moveLock,
 * flagSe, timeState and the position fields coordinate the handlers, dialogs and touch input.
 */
package jp.peldavio.nora;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered both as the touch listener of the map view (feeding the GestureDetector) and as the
 * Core2 callback target, whose recvRequest and recvMessage dispatch on the integer codes used with
 * core.sendRequest and core.sendMessage.
 */
public class FieldActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		GestureDetector.OnGestureListener, Core2.CoreInterface {

	// チュートリアル
	private boolean tutorial = false;

	// 共通変数
	private int customerId;
	/**
	 * Screen width in pixels, read from the "frame" preferences in onCreate; every screen-pixel
	 * size below is derived from it.
	 */
	private int displayWidth;
	private Core2 core;
	private SoundLite sound;
	private GestureDetector gestureDetector;

	// 効果音
	private boolean flagSe = true;

	// マップ座標
	private static final int canvasLeftMax = 504;
	/**
	 * These constants are in source-bitmap pixels, where one tile is 42 and a 20-tile map is 840.
	 * The visible source window is 336x420 (8x10 tiles). So the largest scroll offsets are
	 * 840-336=504 horizontally and 840-420=420 vertically, which keeps the window inside the
	 * bitmap.
	 */
	private static final int canvasTopMax = 420;
	private static final int canvasWidthPx = 336;
	private static final int canvasHeightPx = 420;
	private static final int mapSizePx = 840;
	private static final int tipSizePx = 42;
	/**
	 * Top-left of the visible window inside the map bitmap, in source pixels; always a value
	 * between 0 and canvasLeftMax/canvasTopMax.
	 */
	private int canvasLeft = 0;
	private int canvasTop = 0;
	/**
	 * Step sizes per handler tick: canvasMovePx scrolls the map in source pixels, charMovePx moves
	 * the character in screen pixels.
	 */
	private static int canvasMovePx;
	private static int charMovePx;

	// キャラクタ座標
	private int tipSize;
	/**
	 * Character position inside the view in screen pixels; the Max values keep a whole tile on
	 * screen.
	 */
	private int charLeft = 0;
	private int charTop = 0;
	private int charLeftMax = 0;
	private int charTopMax = 0;
	/**
	 * View size in screen pixels: 8 tiles wide and 10 tiles high.
	 */
	private int canvasWidth;
	private int canvasHeight;

	// 次エリア用
	private int changeAreaDirection2 = 0;
	/**
	 * Pending position for the next area, filled by the move methods at a map edge and copied into
	 * the live fields only if the area-change dialog is confirmed.
	 */
	private int charTop2 = 0;
	private int charLeft2 = 0;
	private int canvasTop2 = 0;
	private int canvasLeft2 = 0;

	// マップ
	private int[][] matrix = new int[20][20];
	/**
	 * Index of the current area, used so changeArea never reloads the same one.
	 * changeAreaDirection is 0 for the first area and otherwise 1 up, 2 down, 3 left, 4 right, the
	 * direction used to enter the current area.
	 */
	private int mapArea = 0;
	private int changeAreaDirection = 0;
	/**
	 * Facing direction with the same 1-4 codes; charMotion selects the animation frame inside
	 * setCharRect.
	 */
	private int charDirection = 2;
	private int charMotion = 1;
	/**
	 * Tick counter cycling 0..6, so the walk frame advances once every seven handler ticks.
	 */
	private int handlerCount = 0;

	// ゲームパラメータ
	private int treasure_percent = 30;
	private int treasure_max = 3;
	/**
	 * Remaining time in seconds (timeHandler subtracts 1 per 1000 ms); timelose is the penalty
	 * taken after a lost battle.
	 */
	private int alltime = 90;
	private int timelose = 30;
	/**
	 * 1 while the countdown is running, so only the first move after a stop restarts timeHandler.
	 */
	private int timeState = 0;
	/**
	 * Battle chance per walk cycle, compared against a roll of 1..99; battle counts battles
	 * started and stops new ones at battle_max.
	 */
	private int enemy_percent = 7;
	private int battle_max = 3;
	private int world = 1;
	private int area_max = 10;
	private int weather = 0;
	private int allExp = 0;
	/**
	 * Set to 1 when a treasure roll returns the mimic, so the next battle and the enemy tally
	 * treat it as the mimic.
	 */
	private int mimic = 0;
	private int battle = 0;
	private int exp_max = 0;
	private int occupation_no = 0;
	private int rainCount = 0;
	private int gameId = 0;
	/**
	 * Delay in ms between move ticks, set to 1 in onCreate.
	 */
	private static int handlerInterval;

	// ジェスチャ座標
	private int gestureX = 0;
	private int gestureY = 0;
	/**
	 * 0 lets input move the character. 1 locks input while a dialog, battle or area change is
	 * pending. 9 asks the running move to stop at the next tile boundary.
	 */
	private int moveLock = 0;
	/**
	 * Inset from each side of the character tile where collision points are sampled, so the sprite
	 * can slide past corners.
	 */
	private int hitSize;

	// アイテム/モンスター
	private int[] items = new int[7];
	/**
	 * Per-item chance weights from the server, used as cumulative thresholds by getItem; index 5
	 * is an empty chest and index 6 is the mimic.
	 */
	private int[] itemsPercent = new int[7];
	private String[] itemsName = new String[7];
	private String jsonUrlBattle = "";

	// タイル画像
	private String char_num = "1-1";
	private Bitmap baseBitmap;
	private Bitmap charBitmap;
	private Bitmap fgBitmap;
	private Bitmap treasureBitmap;
	private Bitmap layerBitmap;
	private Canvas layerCanvas;
	private Rect dst;
	private Rect charDst;
	private float pxScale;
	/**
	 * Source rectangle of the current sprite frame and the two treasure frames (closed at x 0,
	 * opened at x 42) in their sheets.
	 */
	private Rect charSrc = new Rect(0, 0, tipSizePx, tipSizePx);
	private Rect treasureSrc1 = new Rect(0, 0, tipSizePx, tipSizePx);
	private Rect treasureSrc2 = new Rect(tipSizePx, 0, tipSizePx * 2, tipSizePx);
	/**
	 * Number of defeated monsters per display name, shown in the second result dialog.
	 */
	private HashMap<String, Integer> enemies = new HashMap<String, Integer>();
	private AlphaAnimation battleAlphaStart = null;
	private AlphaAnimation battleAlphaEnd = null;

	// ========================================
	// onCreate
	// ========================================
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("Field: onCreate()");

		// Core2 sends the network requests; replies arrive in recvRequest, keyed by the same type
		// number.
		core = new Core2(this);

		// Intent取得共通
		Intent intent = getIntent();
		// tutorial picks where finishActivity returns to; customerId is inserted into the data
		// request paths and the result string.
		tutorial = intent.getBooleanExtra("tutorial", false);
		customerId = intent.getIntExtra("customerId", 0);

		// SharedPreferences
		SharedPreferences pref;
		// displayWidth falls back to 0 if the preference is missing, and all layout sizes scale
		// from it.
		pref = getSharedPreferences("frame", MODE_PRIVATE);
		displayWidth = pref.getInt("displayWidth", 0);

		// コンテント
		setContentView(getId("activity_field", "layout"));

		// フォント変更
		changeFont();

		// ロード画面
		setupLoading();
		showLoading();

		// URL設定
		String jsonUrl = "http://game.example/member/field3/data/field/field" + customerId + ".json";
		// Battle data path handed to the battle activity. The field data path above is requested
		// as type 1 at the end of onCreate, and its reply goes to recvJsonGame.
		jsonUrlBattle = "http://game.example/member/field3/data/battle/battle" + customerId + ".json";

		// 画面サイズ
		tipSize = (int) (displayWidth / 8f);
		// tipSize is an eighth of the width. For example, width 1080 gives tipSize 135, a
		// 1080x1350 view and a start cell at column 4, row 5 (540, 675). It also gives pxScale
		// 420/1350 ≈ 0.311 source pixels per screen pixel.
		canvasWidth = tipSize * 8;
		canvasHeight = tipSize * 10;
		charLeft = tipSize * 4;
		charTop = tipSize * 5;
		charLeftMax = canvasWidth - tipSize;
		charTopMax = canvasHeight - tipSize;
		pxScale = (float) canvasHeightPx / canvasHeight;

		// 移動サイズ
		charMovePx = Math.max(1, (int) (displayWidth / 120f));
		canvasMovePx = Math.max(1, (int) (displayWidth / 360f));
		// Steps are raised until they divide the tile size, so positions land exactly on tile
		// multiples and the moveLock 9 stop check can match. For example, width 800 gives tipSize
		// 100 and a first charMovePx of 6, raised to 10. The canvas step (800/360=2) already
		// divides 42. Each loop tries at most 20 increments.
		if (tipSize % charMovePx != 0) {
			for (int i = 0; i < 20; i++) {
				charMovePx++;
				if (tipSize % charMovePx == 0) {
					break;
				}
			}
		}
		if (tipSizePx % canvasMovePx != 0) {
			for (int i = 0; i < 20; i++) {
				canvasMovePx++;
				if (tipSizePx % canvasMovePx == 0) {
					break;
				}
			}
		}

		// 移動イベントハンドラ間隔
		handlerInterval = 1;

		// 移動判定サイズ
		hitSize = charMovePx * 4;

		// Rect
		dst = new Rect(0, 0, canvasWidth, canvasHeight);

		// 日付
		CharSequence date = DateFormat.format("yyyy/MM/dd", Calendar.getInstance());
		// Today's date is shown once at creation and is not updated afterwards.
		setText("textViewFieldDate", (String) date);

		// 配列
		initArray();

		// ジェスチャ
		gestureDetector = new GestureDetector(this, this);

		// AlphaAnimation(バトルエフェクト)
		battleAlphaStart = new AlphaAnimation(0.0f, 0.8f);
		// Fade-in and fade-out halves of the battle flash, each 250 ms, matching the message
		// timing in startBattle.
		battleAlphaStart.setDuration(250);
		battleAlphaEnd = new AlphaAnimation(0.8f, 0.0f);
		battleAlphaEnd.setDuration(250);

		// タイル画像
		treasureBitmap = BitmapFactory.decodeResource(getResources(), getId("game_treasure", "drawable"));

		// 効果音
		sound = this.getSound();
		// Sounds used later: se11 for button clicks, se13 for finding an item, se16 for the battle
		// start, and se108 for bumping into something.
		sound.loadSe(getId("se11", "raw"));
		sound.loadSe(getId("se13", "raw"));
		sound.loadSe(getId("se16", "raw"));
		sound.loadSe(getId("se108", "raw"));

		// ゲーム情報取得
		core.sendRequest(1, jsonUrl);
	}

	// ========================================
	// フォントを変更
	// ========================================
	private void changeFont() {

		// Typeface
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/logo_type_gothic.otf");

		if (font == null) {
			return;
		}

		// TextView
		setTypeface("textViewGameStart", font);
		setTypeface("textViewFieldCoins", font);
		setTypeface("textViewFieldTime", font);
		setTypeface("textViewFieldWeather", font);
		setTypeface("textViewFieldDate", font);

		// Button
		setTypefaceButton("buttonPause", font);
		setTypefaceButton("buttonEnd", font);
	}

	// ========================================
	// フォントを変更(Button)
	// ========================================
	private void setTypefaceButton(String name, Typeface font) {
		// The cast throws ClassCastException if the named view is not a Button; it is caught so
		// one bad view does not stop the other fonts.
		try {
			Button button = (Button) getView(name);
			if (button != null) {
				button.setTypeface(font);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	// ========================================
	// ゲームスタート
	// ========================================
	public void onClickGameStart(View view) {
		// ゲームスタート画面を非表示
		setVisibility("linearLayoutGameStart", View.GONE);
		// ゲーム開始
		if (fieldMainView != null) {
			// Message 0 starts the idle loop of moveHandler, which redraws and animates without
			// moving; the game is ready once this loop runs.
			fieldMainView.moveHandler.sendEmptyMessage(0);
		}
	}

	// ========================================
	// recvJsonGame
	// ========================================
	private void recvJsonGame(String responseString) {
		// A missing key throws at that point, so fields read earlier keep their new values and the
		// rest keep their defaults; recvJsonGamePost runs either way.
		try {
			// responseのjson
			JSONObject jsonRoot = new JSONObject(responseString);
			JSONObject jo = new JSONObject(jsonRoot.getString("content"));

			// The content value is itself a JSON string, parsed a second time above.
			weather = jo.getInt("weather");
			battle_max = jo.getInt("battle_max");
			enemy_percent = jo.getInt("enemy_percent");
			timelose = jo.getInt("timelose");
			alltime = jo.getInt("alltime");
			world = jo.getInt("world");
			area_max = jo.getInt("area_max");
			treasure_max = jo.getInt("treasure_max");
			treasure_percent = jo.getInt("treasure_percent");
			occupation_no = jo.getInt("occupation_no");
			exp_max = jo.getInt("exp_max");
			gameId = jo.getInt("game_id");
			itemsPercent[0] = jo.getInt("pitem1");
			itemsPercent[1] = jo.getInt("pitem2");
			itemsPercent[2] = jo.getInt("pitem3");
			itemsPercent[3] = jo.getInt("pitem4");
			itemsPercent[4] = jo.getInt("pitem5");
			itemsPercent[5] = jo.getInt("pitem6");
			itemsPercent[6] = jo.getInt("pmimic");

			char_num = jo.getString("char_num");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called outside the try so the first area still loads after a parse error.
		recvJsonGamePost();
	}

	// ========================================
	// recvJsonGamePost
	// ========================================
	private void recvJsonGamePost() {

		// キャラクタ画像
		String[] str = this.char_num.split("-", -1);
		// char_num must contain a dash; the default "1-1" selects the drawable game_char_1_1.
		String name = "game_char_" + str[0] + "_" + str[1];
		charBitmap = BitmapFactory.decodeResource(getResources(), getId(name, "drawable"));

		// 時間
		String message = "TIME:" + alltime;
		// Next, setFilter applies the time-of-day and weather overlay, and changeArea requests the
		// first area with changeAreaDirection still 0.
		setText("textViewFieldTime", message);

		// スクロールフィルタ
		setFilter();

		// 開始エリア設定
		changeArea();
	}

	// ========================================
	// recvJsonMapPost
	// ========================================
	private void recvJsonMapPost() {

		if (baseBitmap == null || fgBitmap == null || layerBitmap == null) {
			return;
		}

		// ロード画面表示中のみ処理
		if (getVisibility("linearLayoutLoading") != View.GONE) {
			// LAYER
			if (layerCanvas != null) {
				// Reached only when the base, foreground and layer bitmaps all exist, whatever
				// order the three replies arrive in. The visible loading screen also limits this
				// to once per area. The foreground is painted over the treasure boxes already
				// drawn into the layer.
				layerCanvas.drawBitmap(fgBitmap, 0, 0, null);
			}
			// VIEW追加
			if (fieldMainView == null) {
				// The first loaded area creates the map view; later areas resume the idle loop
				// through changeAreaPost.
				setMainView();
			}
			// 移動可
			else {
				changeAreaPost();
			}
			// Loading非表示
			hideLoading();
		}
	}

	// ========================================
	// onDestroy
	// ========================================
	@Override
	protected void onDestroy() {
		// Pending handler messages are removed so no tick runs after the activity is gone.
		super.onDestroy();
		Util.log("Field: onDestroy()");

		// FieldMainView
		if (fieldMainView != null) {
			// Handler
			fieldMainView.stopHandler();
			// OnTouchListener
			fieldMainView.setOnTouchListener(null);
			// TextView
			fieldMainView.textViewFieldCoins = null;
			// Object
			fieldMainView = null;
		}
		// timeHandler and rainHandler are nulled after their messages are removed, and the null
		// checks elsewhere then skip them.
		if (timeHandler != null) {
			timeHandler.removeMessages(1);
			timeHandler = null;
		}
		if (rainHandler != null) {
			rainHandler.removeMessages(0);
			rainHandler = null;
		}
		if (core != null) {
			core.remove();
			core = null;
		}
		if (sound != null) {
			sound.stopBgm();
			sound.remove();
			sound = null;
		}

		// スクロール
		removeImage("imageViewFieldFilter");

		// ジェスチャー
		gestureDetector = null;

		baseBitmap = null;
		charBitmap = null;
		fgBitmap = null;
		treasureBitmap = null;
		layerBitmap = null;
		layerCanvas = null;
		System.runFinalization();
		System.gc();
	}

	// ========================================
	// onNewIntent
	// ========================================
	@Override
	public void onNewIntent(Intent intent) {
		// Extras named result, exp and enemy_name are read here after a battle; BGM restarts
		// because startBattleFinish stopped it.
		Util.log("Field: onNewIntent()");

		// BGM再開
		if (sound != null) {
			sound.startBgm(9, 1.0f);
		}

		// result 1 adds experience and counts the enemy, result 2 takes the time penalty, and any
		// other value only refreshes data and unlocks.
		int result = intent.getIntExtra("result", 0);

		// 獲得EXP保存
		if (result == 1) {
			// EXP保存
			int exp = intent.getIntExtra("exp", 0);
			allExp += exp;
			// 討伐モンスター数カウント
			String enemy_name;
			// A mimic fight is tallied under item name 7 instead of the reported enemy name.
			if (this.mimic == 1) {
				enemy_name = getString("field_item_name7");
			} else {
				enemy_name = intent.getStringExtra("enemy_name");
			}
			int count = 1;
			// First defeat of a name stores 1; later ones add to the stored count.
			if (enemies.containsKey(enemy_name)) {
				count = enemies.get(enemy_name) + 1;
			}
			enemies.put(enemy_name, count);
		}

		// ゲームオーバー
		else if (result == 2) {
			// The remaining time never falls below 1 here. For example, 25 seconds with a
			// 30-second penalty becomes 1, while 90 becomes 60.
			if (alltime < timelose) {
				this.alltime = 1;
			} else {
				this.alltime -= timelose;
			}
			// タイム減少保存
			String message = "TIME:" + alltime;
			setText("textViewFieldTime", message);
		}

		// バトルデータ更新
		rewriteJson();
		// Clearing mimic and moveLock lets the player move again. The idle loop was already queued
		// by moveStopClick before the battle started.
		mimic = 0;
		moveLock = 0;

		// レインハンドラ
		if (weather == 2) {
			// Restarts the rain animation that startBattleFinish removed.
			rainHandler.sendEmptyMessage(0);
		}
	}

	// ========================================
	// onKeyDown
	// ========================================
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// バックキー
		switch (keyCode) {
		// Returning false without calling super means the back key does not close the field.
		case KeyEvent.KEYCODE_BACK:
			// 何もしない
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ========================================
	// onPause
	// ========================================
	@Override
	protected void onPause() {
		super.onPause();
		Util.log("Field: onPause()");

		// BGM一時停止
		if (sound != null) {
			sound.stopBgm();
		}
	}

	// ========================================
	// onResume
	// ========================================
	@Override
	protected void onResume() {
		super.onResume();
		Util.log("Field: onResume()");

		// BGM開始
		if (sound != null) {
			sound.startBgm(9, 1.0f);
		}
	}

	// ========================================
	// MainView
	// ========================================
	private FieldMainView fieldMainView = null;

	// ========================================
	// setMainView
	// ========================================
	private void setMainView() {
		// MainView追加
		fieldMainView = new FieldMainView(this);
		// The coin counter view is handed to the map view so checkMove can update it when a coin
		// is found.
		fieldMainView.textViewFieldCoins = (TextView) getView("textViewFieldCoins");
		LinearLayout layoutMain = (LinearLayout) getView("linearLayoutFieldMain");
		if (layoutMain != null) {
			// The view gets the exact canvas size in pixels, matching dst and the hit
			// calculations.
			layoutMain.addView(fieldMainView, new LinearLayout.LayoutParams(canvasWidth, canvasHeight));
		}
		fieldMainView.setOnTouchListener(this);

		// 操作エリア
		LinearLayout layoutCtrl = (LinearLayout) getView("linearLayoutFieldCtrl");
		if (layoutCtrl != null) {
			// The control area starts 15 px below the map.
			layoutCtrl.setPadding(0, canvasHeight + 15, 0, 0);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout layoutButton = (RelativeLayout) getView("relativeLayoutFieldButton");
		// On tablets the buttons are framed and pinned to the bottom; elsewhere they sit under the
		// map with a margin.
		if (Util.isTablet(getApplicationContext())) {
			if (layoutButton != null) {
				layoutButton.setPadding(15, 15, 15, 15);
				layoutButton.setBackgroundResource(getId("border_field_button", "drawable"));
			}
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			params.setMargins(15, canvasHeight + 15, 0, 0);
		}
		if (layoutButton != null) {
			layoutButton.setLayoutParams(params);
		}

		// 移動ボタン(上・右・下・左)
		ImageView button1 = (ImageView) getView("imageViewFieldButton1");
		ImageView button2 = (ImageView) getView("imageViewFieldButton2");
		ImageView button3 = (ImageView) getView("imageViewFieldButton3");
		ImageView button4 = (ImageView) getView("imageViewFieldButton4");
		// Buttons form a cross. For example, width 1080 gives long side 162, short side 119,
		// centre gap 78 and far edge 240. The offset (162*2+78-119)/2 is 141, which centres the
		// cross arms.
		int buttonLong = (int) (displayWidth * 0.15f);
		int buttonShort = (int) (buttonLong / 168f * 124f);
		int center = (int) (buttonShort * 0.66f);
		int far = buttonLong + center;
		int offset = (int) ((buttonLong * 2 + center - buttonShort) * 0.5f);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(buttonShort, buttonLong);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(buttonLong, buttonShort);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(buttonShort, buttonLong);
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(buttonLong, buttonShort);
		// Up (button1) and down (button3) are tall and share the x offset; right (button2) and
		// left (button4) are wide and share the y offset.
		params1.setMargins(offset, 0, 0, 0);
		params2.setMargins(far, offset, 0, 0);
		params3.setMargins(offset, far, 0, 0);
		params4.setMargins(0, offset, 0, 0);
		button1.setLayoutParams(params1);
		button2.setLayoutParams(params2);
		button3.setLayoutParams(params3);
		button4.setLayoutParams(params4);
		button1.setOnTouchListener(onTouchListener);
		button2.setOnTouchListener(onTouchListener);
		button3.setOnTouchListener(onTouchListener);
		button4.setOnTouchListener(onTouchListener);
	}

	/**
	 * Draws the map window and runs the movement loop; its handler and move methods read and write
	 * the activity's position fields directly.
	 */
	private class FieldMainView extends View {

		TextView textViewFieldCoins;

		public FieldMainView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initView();
		}

		public FieldMainView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView();
		}

		public FieldMainView(Context context) {
			super(context);
			initView();
		}

		private void initView() {
			setAlpha(0.99f);
			setFocusable(true);
			requestFocus();
		}

		// ========================================
		// drawCanvas
		// ========================================
		public void drawCanvas() {

			invalidate();
		}

		// ========================================
		// draw
		// ========================================
		@Override
		public void draw(final Canvas canvas) {
			super.draw(canvas);
			try {
				// MAP
				Rect src = new Rect(canvasLeft, canvasTop, canvasLeft + canvasWidthPx, canvasTop + canvasHeightPx);
				if (baseBitmap != null) {
					canvas.drawBitmap(baseBitmap, src, dst, null);
				}
				// CHARA
				if (charBitmap != null) {
					// The character is drawn between the base and the layer, so foreground tiles
					// and treasure cover it.
					canvas.drawBitmap(charBitmap, charSrc, charDst, null);
				}
				// LAYER
				if (layerBitmap != null) {
					// The layer holds the foreground image plus the treasure boxes drawn in
					// recvJsonMap and checkMove.
					canvas.drawBitmap(layerBitmap, src, dst, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// ========================================
		// 移動判定
		// ========================================
		public boolean checkMove(final int charX, final int charY, final int mapLeft, final int mapTop) {

			// Turns a screen point into a matrix cell: source x = mapLeft + pxScale*charX, divided
			// by the 42-px tile. For example, charX 540 with pxScale 0.311 and mapLeft 0 gives
			// 168/42 = cell 4. A point on the right or bottom limit is forced to cell 19, and
			// larger results are clamped to 19.
			int px = 0;
			int py = 0;
			if (charX == charLeftMax) {
				px = 19;
			} else {
				float fx = (mapLeft + pxScale * charX) / tipSizePx;
				px = (int) fx;
				if (px >= 20) {
					px = 19;
				}
			}
			if (charY != charTopMax) {
				float fy = (mapTop + pxScale * charY) / tipSizePx;
				py = (int) fy;
				if (py >= 20) {
					py = 19;
				}
			} else {
				py = 19;
			}

			// TREASURE
			if (matrix[py][px] == 8) {
				// Stops movement and the timer before the dialog appears. The box is then redrawn
				// as opened, the foreground is repainted over it, and the cell becomes 1, so it
				// blocks like a wall from then on.
				moveStopClick(null);
				Rect dst = new Rect(px * tipSizePx, py * tipSizePx, (px * tipSizePx) + tipSizePx, (py * tipSizePx)
						+ tipSizePx);
				if (layerCanvas != null) {
					layerCanvas.drawBitmap(treasureBitmap, treasureSrc2, dst, null);
					layerCanvas.drawBitmap(fgBitmap, 0, 0, null);
				}
				// 開封済み(通行不可)
				matrix[py][px] = 1;
				// ランダムテキスト
				int item = getItem();
				// Rolled item 5 adds nothing and 6 flags a mimic battle, which starts when the
				// dialog is closed. Items 0-4 add to their counters, and item 0 also updates the
				// coin label.
				if (item == 5) {
					showTreasureMessage(getString("field_treasure_message1"));
				} else if (item == 6) {
					mimic = 1;
					showTreasureMessage(getString("field_treasure_message2"));
				} else {
					startSe("se13", 1.0f);
					items[item]++;
					if (item == 0) {
						if (textViewFieldCoins != null) {
							textViewFieldCoins.setText(" \u00d7 " + items[0]);
						}
					}
					showTreasureMessage(getString("field_treasure_message3", itemsName[item]));
				}
				// Returning false makes the calling move method leave the position unchanged for
				// this tick.
				return false;

			} else if (matrix[py][px] == 1) {
				// Code 1 is a wall: the loop is switched to idle and the step is refused; every
				// other code is passable.
				moveStop();
				return false;
			}
			return true;
		}

		// ========================================
		// setCharRect
		// ========================================
		public void setCharRect() {
			// 上
			if (charDirection == 1) {
				// The sheet is read three 42-px frames per row, in order: down uses frames 0-3, up
				// 4-7, right 8-11 and left 12-15. charMotion 0 matches no branch, so the previous
				// frame stays.
				if (charMotion == 1) {
					charSrc = new Rect(tipSizePx, tipSizePx, tipSizePx * 2, tipSizePx * 2);
				} else if (charMotion == 2) {
					charSrc = new Rect(tipSizePx * 2, tipSizePx, tipSizePx * 3, tipSizePx * 2);
				} else if (charMotion == 3) {
					charSrc = new Rect(0, tipSizePx * 2, tipSizePx, tipSizePx * 3);
				} else if (charMotion == 4) {
					charSrc = new Rect(tipSizePx, tipSizePx * 2, tipSizePx * 2, tipSizePx * 3);
				}
			}
			// 下
			else if (charDirection == 2) {
				if (charMotion == 1) {
					charSrc = new Rect(0, 0, tipSizePx, tipSizePx);
				} else if (charMotion == 2) {
					charSrc = new Rect(tipSizePx, 0, tipSizePx * 2, tipSizePx);
				} else if (charMotion == 3) {
					charSrc = new Rect(tipSizePx * 2, 0, tipSizePx * 3, tipSizePx);
				} else if (charMotion == 4) {
					charSrc = new Rect(0, tipSizePx, tipSizePx, tipSizePx * 2);
				}
			}
			// 左
			else if (charDirection == 3) {
				if (charMotion == 1) {
					charSrc = new Rect(0, tipSizePx * 4, tipSizePx, tipSizePx * 5);
				} else if (charMotion == 2) {
					charSrc = new Rect(tipSizePx, tipSizePx * 4, tipSizePx * 2, tipSizePx * 5);
				} else if (charMotion == 3) {
					charSrc = new Rect(tipSizePx * 2, tipSizePx * 4, tipSizePx * 3, tipSizePx * 5);
				} else if (charMotion == 4) {
					charSrc = new Rect(0, tipSizePx * 5, tipSizePx, tipSizePx * 6);
				}
			}
			// 右
			else if (charDirection == 4) {
				if (charMotion == 1) {
					charSrc = new Rect(tipSizePx * 2, tipSizePx * 2, tipSizePx * 3, tipSizePx * 3);
				} else if (charMotion == 2) {
					charSrc = new Rect(0, tipSizePx * 3, tipSizePx, tipSizePx * 4);
				} else if (charMotion == 3) {
					charSrc = new Rect(tipSizePx, tipSizePx * 3, tipSizePx * 2, tipSizePx * 4);
				} else if (charMotion == 4) {
					charSrc = new Rect(tipSizePx * 2, tipSizePx * 3, tipSizePx * 3, tipSizePx * 4);
				}
			}
			// The destination follows the character's screen position; charDst stays unset until
			// the first call here.
			charDst = new Rect(charLeft, charTop, charLeft + tipSize, charTop + tipSize);
		}

		// ========================================
		// moveUp
		// ========================================
		public boolean moveUp() {
			// Moves in three zones. Below the centre row (tipSize*5) the character walks up to it.
			// There the map scrolls until canvasTop reaches 0. Then the character walks on to the
			// top of the screen, and past it an area change is offered. The leading edge is
			// checked at two points inset by hitSize, and both must be passable.
			boolean draw = false;
			boolean flagU = false;
			boolean flagV = false;
			charDirection = 1;
			if (charTop - charMovePx >= tipSize * 5) {
				flagU = checkMove(charLeft + hitSize, charTop - charMovePx, canvasLeft, canvasTop);
				flagV = checkMove(charLeft + tipSize - hitSize, charTop - charMovePx, canvasLeft, canvasTop);
				if (flagU && flagV) {
					charTop = charTop - charMovePx;
					// 移動ロック
					if (moveLock == 9) {
						// 割り切れる座標で停止
						if (charTop % tipSize == 0) {
							// Under moveLock 9 the step that lands on a tile multiple returns
							// false, and the handler then stops the run on that tile.
							draw = false;
						} else {
							draw = true;
						}
					} else {
						draw = true;
					}
				}
			} else if (canvasTop - canvasMovePx >= 0) {
				// The map scrolls instead of the character moving; the collision points use the
				// shifted map offset with the character's current position.
				flagU = checkMove(charLeft + hitSize, charTop, canvasLeft, canvasTop - canvasMovePx);
				flagV = checkMove(charLeft + tipSize - hitSize, charTop, canvasLeft, canvasTop - canvasMovePx);
				if (flagU && flagV) {
					canvasTop = canvasTop - canvasMovePx;
					// 移動ロック
					if (moveLock == 9) {
						// 割り切れる座標で停止
						if (canvasTop % tipSizePx == 0) {
							draw = false;
						} else {
							draw = true;
						}
					} else {
						draw = true;
					}
				}
			} else {
				if (charTop - charMovePx >= 0) {
					flagU = checkMove(charLeft + hitSize, charTop - charMovePx, canvasLeft, canvasTop);
					flagV = checkMove(charLeft + tipSize - hitSize, charTop - charMovePx, canvasLeft, canvasTop);
					if (flagU && flagV) {
						charTop = charTop - charMovePx;
						// 移動ロック
						if (moveLock == 9) {
							// 割り切れる座標で停止
							if (charTop % tipSize == 0) {
								draw = false;
							} else {
								draw = true;
							}
						} else {
							draw = true;
						}
					}
				} else {
					// Leaving through the top is refused when the area was entered moving down. In
					// that case the method just returns true and the loop keeps ticking without
					// movement.
					if (changeAreaDirection != 2) {
						// The new area is entered at the bottom row, screen column 4, with the map
						// scrolled to its bottom. getStartPointX later replaces the column from
						// the entry cell.
						changeAreaDirection2 = 1;
						charTop2 = charTopMax;
						charLeft2 = tipSize * 4;
						canvasTop2 = canvasTopMax;
						canvasLeft2 = canvasLeft;
						changeAreaCheck();
					} else {
						draw = true;
					}
				}
			}
			return draw;
		}

		// ========================================
		// moveDown
		// ========================================
		public boolean moveDown() {
			// Mirror of moveUp: the leading edge is the tile's bottom (charTop + tipSize),
			// scrolling runs until canvasTop reaches canvasTopMax, and past the bottom the new
			// area starts at its top.
			boolean draw = false;
			boolean flagU = false;
			boolean flagV = false;
			charDirection = 2;
			// The character walks down to the centre row before the map starts scrolling.
			if (charTop + charMovePx <= tipSize * 5) {
				flagU = checkMove(charLeft + hitSize, charTop + tipSize + charMovePx, canvasLeft, canvasTop);
				flagV = checkMove(charLeft + tipSize - hitSize, charTop + tipSize + charMovePx, canvasLeft, canvasTop);
				if (flagU && flagV) {
					charTop = charTop + charMovePx;
					// 移動ロック
					if (moveLock == 9) {
						// 割り切れる座標で停止
						if (charTop % tipSize == 0) {
							draw = false;
						} else {
							draw = true;
						}
					} else {
						draw = true;
					}
				}
			} else if (canvasTop + canvasMovePx <= canvasTopMax) {
				// The bottom edge is tested against the map moved one step further down.
				flagU = checkMove(charLeft + hitSize, charTop + tipSize, canvasLeft, canvasTop + canvasMovePx);
				flagV = checkMove(charLeft + tipSize - hitSize, charTop + tipSize, canvasLeft, canvasTop + canvasMovePx);
				if (flagU && flagV) {
					canvasTop = canvasTop + canvasMovePx;
					// 移動ロック
					if (moveLock == 9) {
						// 割り切れる座標で停止
						if (canvasTop % tipSizePx == 0) {
							draw = false;
						} else {
							draw = true;
						}
					} else {
						draw = true;
					}
				}
			} else {
				if (charTop + charMovePx <= charTopMax) {
					flagU = checkMove(charLeft + hitSize, charTop + tipSize + charMovePx, canvasLeft, canvasTop);
					flagV = checkMove(charLeft + tipSize - hitSize, charTop + tipSize + charMovePx, canvasLeft, canvasTop);
					if (flagU && flagV) {
						charTop = charTop + charMovePx;
						// 移動ロック
						if (moveLock == 9) {
							// 割り切れる座標で停止
							if (charTop % tipSize == 0) {
								draw = false;
							} else {
								draw = true;
							}
						} else {
							draw = true;
						}
					}
				} else {
					// Leaving through the bottom is refused when the area was entered moving up.
					if (changeAreaDirection != 1) {
						changeAreaDirection2 = 2;
						charTop2 = 0;
						charLeft2 = tipSize * 4;
						canvasTop2 = 0;
						canvasLeft2 = canvasLeft;
						changeAreaCheck();
					} else {
						draw = true;
					}
				}
			}
			return draw;
		}

		// ========================================
		// moveLeft
		// ========================================
		public boolean moveLeft() {
			// Horizontal form of moveUp with column 4 as the centre; the leading edge is the
			// tile's left side, sampled at two heights inset by hitSize.
			boolean draw = false;
			boolean flagU = false;
			boolean flagV = false;
			charDirection = 3;
			// The character walks left until it reaches column 4, and only then does the map
			// scroll.
			if (charLeft - charMovePx >= tipSize * 4) {
				flagU = checkMove(charLeft - charMovePx, charTop + hitSize, canvasLeft, canvasTop);
				flagV = checkMove(charLeft - charMovePx, charTop + tipSize - hitSize, canvasLeft, canvasTop);
				if (flagU && flagV) {
					charLeft = charLeft - charMovePx;
					// 移動ロック
					if (moveLock == 9) {
						// 割り切れる座標で停止
						if (charLeft % tipSize == 0) {
							draw = false;
						} else {
							draw = true;
						}
					} else {
						draw = true;
					}
				}
			} else if (canvasLeft - canvasMovePx >= 0) {
				flagU = checkMove(charLeft, charTop + hitSize, canvasLeft - canvasMovePx, canvasTop);
				flagV = checkMove(charLeft, charTop + tipSize - hitSize, canvasLeft - canvasMovePx, canvasTop);
				if (flagU && flagV) {
					canvasLeft = canvasLeft - canvasMovePx;
					// 移動ロック
					if (moveLock == 9) {
						// 割り切れる座標で停止
						if (canvasLeft % tipSizePx == 0) {
							draw = false;
						} else {
							draw = true;
						}
					} else {
						draw = true;
					}
				}
			} else {
				if (charLeft - charMovePx >= 0) {
					flagU = checkMove(charLeft - charMovePx, charTop + hitSize, canvasLeft, canvasTop);
					flagV = checkMove(charLeft - charMovePx, charTop + tipSize - hitSize, canvasLeft, canvasTop);
					if (flagU && flagV) {
						charLeft = charLeft - charMovePx;
						// 移動ロック
						if (moveLock == 9) {
							// 割り切れる座標で停止
							if (charLeft % tipSize == 0) {
								draw = false;
							} else {
								draw = true;
							}
						} else {
							draw = true;
						}
					}
				} else {
					// The new area is entered at the right edge, row 5, with the map scrolled
					// fully right; getStartPointY replaces the row from the entry cell.
					if (changeAreaDirection != 4) {
						changeAreaDirection2 = 3;
						charTop2 = tipSize * 5;
						charLeft2 = charLeftMax;
						canvasTop2 = canvasTop;
						canvasLeft2 = canvasLeftMax;
						changeAreaCheck();
					} else {
						draw = true;
					}
				}
			}
			return draw;
		}

		// ========================================
		// moveRight
		// ========================================
		public boolean moveRight() {
			// Mirror of moveLeft: the leading edge is charLeft + tipSize, scrolling runs until
			// canvasLeftMax, and past the right edge the new area starts at its left edge.
			boolean draw = false;
			boolean flagU = false;
			boolean flagV = false;
			charDirection = 4;
			// The character walks right up to column 4 before the map scrolls.
			if (charLeft + charMovePx <= tipSize * 4) {
				flagU = checkMove(charLeft + tipSize + charMovePx, charTop + hitSize, canvasLeft, canvasTop);
				flagV = checkMove(charLeft + tipSize + charMovePx, charTop + tipSize - hitSize, canvasLeft, canvasTop);
				if (flagU && flagV) {
					charLeft = charLeft + charMovePx;
					// 移動ロック
					if (moveLock == 9) {
						// 割り切れる座標で停止
						if (charLeft % tipSize == 0) {
							draw = false;
						} else {
							draw = true;
						}
					} else {
						draw = true;
					}
				}
			} else if (canvasLeft + canvasMovePx <= canvasLeftMax) {
				flagU = checkMove(charLeft + tipSize, charTop + hitSize, canvasLeft + canvasMovePx, canvasTop);
				flagV = checkMove(charLeft + tipSize, charTop + tipSize - hitSize, canvasLeft + canvasMovePx, canvasTop);
				if (flagU && flagV) {
					canvasLeft = canvasLeft + canvasMovePx;
					// 移動ロック
					if (moveLock == 9) {
						// 割り切れる座標で停止
						if (canvasLeft % tipSizePx == 0) {
							draw = false;
						} else {
							draw = true;
						}
					} else {
						draw = true;
					}
				}
			} else {
				if (charLeft + charMovePx <= charLeftMax) {
					flagU = checkMove(charLeft + tipSize + charMovePx, charTop + hitSize, canvasLeft, canvasTop);
					flagV = checkMove(charLeft + tipSize + charMovePx, charTop + tipSize - hitSize, canvasLeft, canvasTop);
					if (flagU && flagV) {
						charLeft = charLeft + charMovePx;
						// 移動ロック
						if (moveLock == 9) {
							// 割り切れる座標で停止
							if (charLeft % tipSize == 0) {
								draw = false;
							} else {
								draw = true;
							}
						} else {
							draw = true;
						}
					}
				} else {
					// Leaving through the right is refused when the area was entered moving left.
					if (changeAreaDirection != 3) {
						changeAreaDirection2 = 4;
						charTop2 = tipSize * 5;
						charLeft2 = 0;
						canvasTop2 = canvasTop;
						canvasLeft2 = 0;
						changeAreaCheck();
					} else {
						draw = true;
					}
				}
			}
			return draw;
		}

		// ========================================
		// stopHandler
		// ========================================
		public void stopHandler() {
			// Removes every pending tick code 0-4, which ends the loop; sending any of them again
			// restarts it.
			if (moveHandler != null) {
				moveHandler.removeMessages(0);
				moveHandler.removeMessages(1);
				moveHandler.removeMessages(2);
				moveHandler.removeMessages(3);
				moveHandler.removeMessages(4);
			}
		}

		// ========================================
		// moveHandler
		// ========================================
		private Handler moveHandler = new Handler() {
			// Each tick does one step in the direction given by msg.what (0 idle, 1-4 moves) and
			// then schedules the same code again, so a move continues until something stops it.
			public void handleMessage(Message msg) {
				handlerCount++;
				if (handlerCount == 7) {
					handlerCount = 0;
				} else if (handlerCount == 1) {
					charMotion++;
					// Frames cycle 2,3,4,0,1; the battle roll happens once per full cycle, when
					// the counter wraps.
					if (charMotion == 5) {
						charMotion = 0;
						// 戦闘判定
						if (msg.what != 0) {
							Random r = new Random(System.currentTimeMillis());
							// The roll covers 1..99, so enemy_percent 7 triggers on 1-6, or 6
							// chances in 99, and the idle loop never rolls.
							if (r.nextInt(99) + 1 < enemy_percent) {
								if (battle != battle_max) {
									moveLock = 1;
									battle++;
									moveStopClick(null);
									startBattle();
									// moveStopClick has already queued an idle tick, so returning
									// here leaves the view animating while the battle flash plays.
									return;
								}
							}
						}
					}
				}

				// Starts true so an idle tick (code 0) always redraws and reschedules.
				boolean moveFlag = true;
				Message message = new Message();

				switch (msg.what) {
				case 1:
					message.what = 1;
					moveFlag = moveUp();
					break;
				case 2:
					message.what = 2;
					moveFlag = moveDown();
					break;
				case 3:
					message.what = 3;
					moveFlag = moveLeft();
					break;
				case 4:
					message.what = 4;
					moveFlag = moveRight();
					break;
				case 0:
					message.what = 0;
					break;
				default:
					break;
				}
				// 移動不可
				if (!moveFlag) {

					// 停止
					if (moveLock == 9) {
						// When the stop request lands on a tile, the run ends by switching to the
						// idle loop and unlocking input.
						moveLock = 0;
						drawCanvas();
						message.what = 0;
						sendMessageDelayed(message, handlerInterval);
						return;
					}
					// A refused step does not reschedule the move. Walls and treasure have already
					// queued an idle tick. An edge change stops the handler until the dialog is
					// answered, and its cleared flagSe mutes this bump sound.
					if (flagSe) {
						startSe("se108", 1.0f);
					}
				}
				// 移動可
				else {
					// The frame is chosen before drawing so the new position and pose appear
					// together.
					setCharRect();
					drawCanvas();
					sendMessageDelayed(message, handlerInterval);
				}
			}
		};
	}

	// ========================================
	// 配列を初期化
	// ========================================
	private void initArray() {
		// Item names come from resources field_item_name1 to field_item_name7; the counters
		// restart at 0.
		for (int i = 0; i < 7; i++) {
			items[i] = 0;
			itemsName[i] = getString("field_item_name" + (i + 1));
		}
	}

	// ========================================
	// 変更エリアを再取得
	// ========================================
	private void changeArea() {
		// Shows the loading screen, which also reopens the gate in recvJsonMapPost for the new
		// area.
		showLoading();

		// ビットマップクリーン

		if (baseBitmap != null) {
			// The old bitmaps are recycled and nulled so recvJsonMapPost waits for all three new
			// ones.
			baseBitmap.recycle();
			baseBitmap = null;
		}

		if (fgBitmap != null) {
			fgBitmap.recycle();
			fgBitmap = null;
		}

		if (layerBitmap != null) {
			layerBitmap.recycle();
			layerBitmap = null;
		}
		layerCanvas = null;

		// Draws up to 30 area numbers in 1..area_max and takes the first that differs from the
		// current one.
		Random rand = new Random(System.currentTimeMillis());
		// 現在と異なるエリアを選択
		for (int i = 0; i < 30; i++) {
			int area = rand.nextInt(area_max) + 1;
			if (area != mapArea) {
				// The collision JSON and the two layer images for the chosen world and area are
				// requested as types 2, 3 and 4, and each reply leads to recvJsonMapPost.
				String jsonUrl = "http://game.example/member/html5/field2/data/map" + world + "/" + area + "/collider.json";
				String bgUrl = "http://game.example/member/html5/field2/images/map" + world + "/" + area + "/base.png";
				String fgUrl = "http://game.example/member/html5/field2/images/map" + world + "/" + area + "/fg.png";
				// MAP情報取得
				core.sendRequest(2, jsonUrl);
				// 画像取得
				core.sendRequest(3, bgUrl, 0);
				core.sendRequest(4, fgUrl, 0);
				// エリア名
				String str = null;
				// The arrow in the title shows the entry direction; the first area is marked with
				// a full-width plus.
				switch (changeAreaDirection) {
				case 1:
					str = "\u2191";
					break;
				case 2:
					str = "\u2193";
					break;
				case 3:
					str = "\u2190";
					break;
				case 4:
					str = "\u2192";
					break;
				default:
					str = "\uff0b";
					break;
				}
				String title = "field2/map" + world + "/" + area + str;
				// エリア名更新
				core.sendMessage(1, title);

				// Stored at once, so a retry from recvJsonMap picks yet another area.
				mapArea = area;
				break;
			}
		}
	}

	// ========================================
	// エリア名を更新
	// ========================================
	private void updateMapNo(String title) {
		setText("textViewMapNo", title);
	}

	// ========================================
	// recvJsonMap
	// ========================================
	private void recvJsonMap(String responseString) {
		// 配列リセット
		matrix = new int[20][20];

		// 宝箱発生
		Random rand = new Random(System.currentTimeMillis());
		// Treasure appears only if a roll of 1..99 is at most treasure_percent, for example 30
		// values in 99.
		boolean treasureFlag = false;
		int treasuresCount = 0;
		// treasuresCount starts at a random value in 0..treasure_max-1 and counts up to
		// treasure_max, so one to treasure_max boxes appear. For example, a maximum of 3 with a
		// start of 1 allows 2.
		if (rand.nextInt(99) + 1 <= treasure_percent) {
			treasureFlag = true;
		}
		// 宝箱数
		treasuresCount = rand.nextInt(treasure_max);

		// The transparent 840x840 layer receives the treasure boxes here and the foreground later
		// in recvJsonMapPost.
		layerBitmap = Bitmap.createBitmap(mapSizePx, mapSizePx, Bitmap.Config.ARGB_4444);
		layerCanvas = new Canvas(layerBitmap);

		// 走査順
		boolean draw = false;
		// Rows and columns are visited in shuffled order, so which treasure cells survive the
		// limit is random; the same column order is used for every row.
		ArrayList<Integer> y = new ArrayList<Integer>();
		ArrayList<Integer> x = new ArrayList<Integer>();
		for (int i = 0; i < 20; i++) {
			y.add(i);
			x.add(i);
		}

		// 行列シャッフル
		Collections.shuffle(y);
		Collections.shuffle(x);

		try {
			// JSONMatrix
			JSONArray json = new JSONArray(responseString);
			Iterator<Integer> iy = y.iterator();

			while (iy.hasNext()) {
				int i = iy.next();
				JSONArray row = json.getJSONArray(i);
				Iterator<Integer> ix = x.iterator();
				while (ix.hasNext()) {
					int j = ix.next();
					// Cell codes: 1 is a wall, 8 is treasure and 5 is the first start point. 3, 2,
					// 7 and 6 are the entry points used when arriving moving up, down, left and
					// right.
					matrix[i][j] = row.getInt(j);

					// 宝箱出現
					if (matrix[i][j] == 8) {
						// A treasure cell beyond the limit, or with no treasure this time, becomes
						// 0 and is walkable.
						if (treasureFlag && treasuresCount != treasure_max) {
							Rect dst = new Rect(j * tipSizePx, i * tipSizePx, (j * tipSizePx) + tipSizePx, (i * tipSizePx) + tipSizePx);
							layerCanvas.drawBitmap(treasureBitmap, treasureSrc1, dst, null);
							treasuresCount++;
						} else {
							matrix[i][j] = 0;
						}

						// スタート座標保存
					} else if (changeAreaDirection == 0) {
						// For the first area both start coordinates come from cell 5. Later areas
						// fix only the coordinate across the edge, and the other comes from the
						// pending values.
						if (matrix[i][j] == 5) {
							getStartPointY(i);
							getStartPointX(j);
							draw = true;
						}
					} else {
						if ((changeAreaDirection == 1 && matrix[i][j] == 3) || (changeAreaDirection == 2 && matrix[i][j] == 2)) {
							getStartPointX(j);
							draw = true;
						} else if ((changeAreaDirection == 3 && matrix[i][j] == 7) || (changeAreaDirection == 4 && matrix[i][j] == 6)) {
							getStartPointY(i);
							draw = true;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// スタート座標保存成功
		if (draw) {
			// Loading continues only if a start cell was found; otherwise, including after a parse
			// error, another area is requested.
			recvJsonMapPost();
		}
		// スタート座標保存失敗
		else {
			changeArea();
		}
	}

	// ========================================
	// recvImageBg
	// ========================================
	private void recvImageBg(Bitmap bitmap) {

		// recvJsonMapPost returns early until the layer and foreground also exist.
		baseBitmap = bitmap;
		recvJsonMapPost();
	}

	// ========================================
	// recvImageFg
	// ========================================
	private void recvImageFg(Bitmap bitmap) {

		fgBitmap = bitmap;
		recvJsonMapPost();
	}

	// ========================================
	// getStartPointY
	// ========================================
	private void getStartPointY(final int i) {
		// 上
		if (i <= 4) {
			// Rows 0-4 fit with the map at its top, so the character goes to that row.
			canvasTop = 0;
			charTop = tipSize * i;
		}
		// 下
		else if (i >= 16) {
			// Rows 16-19 use the bottom scroll (rows 10-19 visible), so row 18 becomes screen row
			// 8.
			canvasTop = canvasTopMax;
			charTop = tipSize * (i - 10);
		}
		// 中
		else {
			// Middle rows are scrolled to sit on screen row 5, where the character already is. For
			// example, row 9 gives canvasTop 168, showing rows 4-13.
			canvasTop = (i - 5) * tipSizePx;
		}
	}

	// ========================================
	// getStartPointX
	// ========================================
	private void getStartPointX(final int j) {
		// 左
		if (j <= 3) {
			// Columns 0-3 fit with the map at its left edge.
			canvasLeft = 0;
			charLeft = tipSize * j;
		}
		// 右
		else if (j >= 17) {
			// Columns 17-19 use the right scroll (columns 12-19 visible), so column 18 becomes
			// screen column 6.
			canvasLeft = canvasLeftMax;
			charLeft = tipSize * (j - 12);
		}
		// 中
		else {
			// Middle columns are scrolled to sit on screen column 4.
			canvasLeft = (j - 4) * tipSizePx;
		}
	}

	// ========================================
	// changeAreaCheck
	// ========================================
	private void changeAreaCheck() {

		// 効果音
		flagSe = false;
		// 移動ロック
		moveLock = 1;
		// ハンドラ停止
		if (fieldMainView != null) {
			// Movement and the countdown stop while the dialog is open; clearing timeState lets
			// the next move restart the timer.
			fieldMainView.stopHandler();
		}
		if (timeHandler != null) {
			timeHandler.removeMessages(1);
		}
		timeState = 0;

		// アラートを表示
		AlertDialog.Builder alert = new AlertDialog.Builder(FieldActivity.this);
		alert.setCancelable(false);
		alert.setMessage(getString("field_alert1"));

		alert.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSe11();
				// Yes applies the pending entry position, and the new area's start cell then
				// refines it in recvJsonMap.
				changeAreaDirection = changeAreaDirection2;
				charTop = charTop2;
				charLeft = charLeft2;
				canvasTop = canvasTop2;
				canvasLeft = canvasLeft2;
				// 設定した座標でエリアを取得
				changeArea();
			}
		});
		alert.setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSe11();
				// No resumes the idle loop in the same area, with the character still at the edge.
				changeAreaPost();
			}
		});
		AlertDialog displayMessage = alert.show();
		Util.changeDialogFont(displayMessage, FieldActivity.this);
	}

	/**
	 * Resumes after a loaded area or a declined change: sounds on, idle loop running and input
	 * unlocked. The timer waits for the next move.
	 */
	private void changeAreaPost() {
		// 効果音
		flagSe = true;
		// 移動開始
		if (fieldMainView != null) {
			fieldMainView.moveHandler.sendEmptyMessage(0);
		}
		moveLock = 0;
	}

	// ========================================
	// closeFieldClick
	// ========================================
	public void closeFieldClick(View view) {
		// 移動ロック
		moveLock = 1;
		// 効果音
		startSe11();
		// ハンドラ停止
		if (fieldMainView != null) {
			// Quitting pauses the game while the confirmation is shown.
			fieldMainView.stopHandler();
		}
		if (timeHandler != null) {
			timeHandler.removeMessages(1);
		}
		timeState = 0;

		// アラートを表示
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setMessage(getString("field_alert2"));
		dialog.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes sends the result first and then opens the two summary dialogs.
				sendResult();
				showResultMessage1();
			}
		});
		dialog.setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSe11();
				// No restores the idle loop and unlocks input; the countdown stays stopped until
				// the next move.
				if (fieldMainView != null) {
					fieldMainView.moveHandler.sendEmptyMessage(0);
				}
				moveLock = 0;
			}
		});
		AlertDialog displayMessage = dialog.show();
		Util.changeDialogFont(displayMessage, FieldActivity.this);
	}

	// ========================================
	// showTreasureMessage
	// ========================================
	public void showTreasureMessage(String message) {
		// 効果音
		flagSe = false;
		// 移動ロック
		moveLock = 1;

		// アラートを表示
		AlertDialog.Builder dialog = new AlertDialog.Builder(FieldActivity.this);
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing the dialog re-enables sounds and input; movement itself was already
				// stopped by checkMove.
				flagSe = true;
				startSe11();
				moveLock = 0;
				// ミミックならバトル開始
				if (mimic == 1) {
					// startBattle locks input again, so the mimic fight begins without player
					// control.
					startBattle();
				}
			}
		});
		AlertDialog displayMessage = dialog.show();
		Util.changeDialogFont(displayMessage, FieldActivity.this);
	}

	// ========================================
	// showResultMessage1
	// ========================================
	public void showResultMessage1() {

		// Locks input and stops both handlers, because the time-out path reaches here without
		// closeFieldClick.
		this.moveLock = 1;

		// ハンドラ停止
		if (fieldMainView != null) {
			fieldMainView.stopHandler();
		}
		if (timeHandler != null) {
			timeHandler.removeMessages(1);
		}

		// アラートを表示
		String message = "";
		// Only indices 0-4 have counters; the empty chest and the mimic are not listed.
		for (int i = 0; i < 5; i++) {
			message += itemsName[i] + " \u00d7 " + items[i] + "\n";
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The second dialog follows the first, and only its button leaves the screen.
				startSe11();
				showResultMessage2();
			}
		};

		// AlertDialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FieldActivity.this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(getString("field_alert3"));
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(getString("field_go_next"), listener);
		AlertDialog displayMessage = alertDialogBuilder.show();
		Util.changeDialogFont(displayMessage, FieldActivity.this);
	}

	// ========================================
	// showResultMessage2
	// ========================================
	public void showResultMessage2() {
		// 討伐数
		String message = "";
		// Entries are listed in HashMap order, not in the order of defeat.
		if (enemies != null) {
			for (Map.Entry<String, Integer> entry : enemies.entrySet()) {
				message += entry.getKey() + " \u00d7 " + entry.getValue() + "\n";
			}
		}

		// 獲得EXP（上限）
		if (this.allExp > exp_max) {
			// The total shown is capped at exp_max, the same cap sendResult applies.
			this.allExp = exp_max;
		}
		message += "\n" + getString("field_get_exp") + "\uff1a" + this.allExp;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ending the field depends on this button, because the dialog cannot be cancelled.
				finishActivity();
			}
		};
		// AlertDialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FieldActivity.this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(getString("field_alert4"));
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(getString("buttonFieldClose"), listener);
		AlertDialog displayMessage = alertDialogBuilder.show();
		Util.changeDialogFont(displayMessage, FieldActivity.this);
	}

	// ========================================
	// finishActivity
	// ========================================
	private void finishActivity() {

		// 遷移先
		Intent intent = null;
		// Tutorial runs return to the tutorial screen, and the others to the main screen, which
		// gets a page path through the loadUrl action.
		if (tutorial) {
			intent = getTutorialClass();
		} else {
			intent = getMainClass();
		}
		if (intent != null) {
			intent.setAction("loadUrl");
			intent.putExtra("loadUrl", "/member/field3/gameclear.php?api=on&voice=0");
			startActivity(intent);
		}

		// finish runs even if no target intent was returned.
		finish();
	}

	// ========================================
	// rewriteJson
	// ========================================
	private void rewriteJson() {
		// POST
		HashMap<String, String> paramMap = new HashMap<String, String>();
		// Sends the customer id as type 5 after each battle; recvRequest has no case for 5, so the
		// reply is ignored.
		paramMap.put("customerid", String.valueOf(customerId));
		core.sendRequest(5, "http://game.example/member/field3/battle_json.php?lang=ja", paramMap);
	}

	// ========================================
	// sendResult
	// ========================================
	private void sendResult() {

		// 獲得EXP（上限）
		if (this.allExp > exp_max) {
			// The cap is applied before encoding, so the value sent matches the one shown in
			// showResultMessage2.
			this.allExp = exp_max;
		}

		// Each of nine values is masked to a fixed bit range and XORed with the same constant
		// before being written in hex.
		int n1 = customerId ^ 0x36614a4e;
		int n2 = (this.occupation_no << 16 & 0x7fff0000) ^ 0x36614a4e;
		int n3 = (this.gameId & 0xfffff) ^ 0x36614a4e;
		int n4 = (this.allExp & 0x7fffffff) ^ 0x36614a4e;
		int n5 = (this.items[0] & 0x10000fff) ^ 0x36614a4e;
		int n6 = (this.items[1] & 0x20000fff) ^ 0x36614a4e;
		int n7 = (this.items[2] & 0x30000fff) ^ 0x36614a4e;
		int n8 = (this.items[3] & 0x40000fff) ^ 0x36614a4e;
		int n9 = (this.items[4] & 0x50000fff) ^ 0x36614a4e;

		String hex1 = Integer.toHexString(n1);
		String hex2 = Integer.toHexString(n2);
		String hex3 = Integer.toHexString(n3);
		String hex4 = Integer.toHexString(n4);
		String hex5 = Integer.toHexString(n5);
		String hex6 = Integer.toHexString(n6);
		String hex7 = Integer.toHexString(n7);
		String hex8 = Integer.toHexString(n8);
		String hex9 = Integer.toHexString(n9);

		// 桁数調整
		while (hex1.length() < 8) {
			// toHexString drops leading zeros, so each field is left-padded to exactly 8 digits;
			// for example, 1a becomes 0000001a.
			hex1 = "0" + hex1;
		}
		while (hex2.length() < 8) {
			hex2 = "0" + hex2;
		}
		while (hex3.length() < 8) {
			hex3 = "0" + hex3;
		}
		while (hex4.length() < 8) {
			hex4 = "0" + hex4;
		}
		while (hex5.length() < 8) {
			hex5 = "0" + hex5;
		}
		while (hex6.length() < 8) {
			hex6 = "0" + hex6;
		}
		while (hex7.length() < 8) {
			hex7 = "0" + hex7;
		}
		while (hex8.length() < 8) {
			hex8 = "0" + hex8;
		}
		while (hex9.length() < 8) {
			hex9 = "0" + hex9;
		}

		// 結果（"a"customerid"b"occupation_no"c"game_id"d"allExp"e"items...）
		String result = "a" + hex1 + "b" + hex2 + "c" + hex3 + "d" + hex4 + "e" + hex5 + "f" + hex6 + "e" + hex7 + "d" + hex8 + "c" + hex9;
		// The nine fixed-width fields are joined with single-letter separators into one query
		// parameter.
		String url = "http://game.example/api/field_end.php?lang=ja&param=" + result;
		// Sent as type 6; recvRequest ignores that type, so nothing waits for the reply.
		core.sendRequest(6, url);
	}

	// ========================================
	// getItem
	// ========================================
	private int getItem() {
		// 0 Coin
		// 5 TREASURE
		// 6 MIMIC
		Random rand = new Random(System.currentTimeMillis());
		// The roll is in 1..99 and is compared against running sums of the weights, so with a
		// first weight of 40, rolls 1-39 give item 0 and 40 moves on to item 1.
		int percent = rand.nextInt(99) + 1;
		if (percent < itemsPercent[0]) {
			return 0;
		}
		if (percent < itemsPercent[0] + itemsPercent[1]) {
			return 1;
		}
		if (percent < itemsPercent[0] + itemsPercent[1] + itemsPercent[2]) {
			return 2;
		}
		if (percent < itemsPercent[0] + itemsPercent[1] + itemsPercent[2] + itemsPercent[3]) {
			return 3;
		}
		if (percent < itemsPercent[0] + itemsPercent[1] + itemsPercent[2] + itemsPercent[3] + itemsPercent[4]) {
			return 4;
		}
		if (percent < itemsPercent[0] + itemsPercent[1] + itemsPercent[2] + itemsPercent[3] + itemsPercent[4] + itemsPercent[5]) {
			return 5;
		}
		// Any roll at or above the sum of the first six weights gives the mimic.
		return 6;
	}

	// ========================================
	// startBattle
	// ========================================
	private void startBattle() {

		// Input is locked during the flash and the battle; onNewIntent unlocks it afterwards.
		this.moveLock = 1;
		startSe("se16", 1.0f);

		// エフェクト点滅後にバトル開始
		setVisibility("linearLayoutFieldEffect", View.VISIBLE);
		// Two fade-in/fade-out pairs at 250 ms steps, then code 4 at one second launches the
		// battle; recvMessage handles all three codes.
		core.sendMessageDelayed(2, 0);
		core.sendMessageDelayed(3, 250);
		core.sendMessageDelayed(2, 500);
		core.sendMessageDelayed(3, 750);
		core.sendMessageDelayed(4, 1000);
	}

	// ========================================
	// startBattleFinish
	// ========================================
	private void startBattleFinish() {
		// BGM停止
		if (sound != null) {
			// BGM and the rain animation stop for the battle; onNewIntent restarts both.
			sound.stopBgm();
		}
		// レインハンドラ停止
		if (weather == 2) {
			rainHandler.removeMessages(0);
		}
		setVisibility("linearLayoutFieldEffect", View.GONE);

		// The battle activity gets the screen width, the battle data path and the mimic flag; the
		// other extras are fixed values.
		Intent intent = new Intent(getApplicationContext(), MonsterBattleActivity.class);

		intent.putExtra("configLang", 0);
		intent.putExtra("displayWidth", displayWidth);
		intent.putExtra("jsonUrl", jsonUrlBattle);
		intent.putExtra("mimic", mimic);
		intent.putExtra("flash", 0);
		intent.putExtra("boss", 0);
		intent.putExtra("game", 2);
		startActivityForResult(intent, 0);
	}

	// ================================
	// 移動ボタン OnTouchEvent
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		// ↓タッチ処理
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// ACTION_DOWN starts moving in the button's direction, and ACTION_UP asks the move to
			// stop at the next tile.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTouchDownMove(view);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUpMove(view);
				break;
			default:
				break;
			}
			// Returning true keeps the view receiving the matching ACTION_UP.
			return true;
		}
	};

	// ========================================
	// タッチダウン処理
	// ========================================
	private void onTouchDownMove(View view) {
		// The dimmed button shows the press, and ACTION_UP restores it.
		if (view != null) {
			view.setAlpha(0.2f);
			// 移動クリック
			switch (view.getId()) {
			// Buttons 1-4 are up, right, down and left, mapped to move codes 1, 4, 2 and 3.
			case R.id.imageViewFieldButton1:
				onClickMove(1);
				break;
			case R.id.imageViewFieldButton2:
				onClickMove(4);
				break;
			case R.id.imageViewFieldButton3:
				onClickMove(2);
				break;
			case R.id.imageViewFieldButton4:
				onClickMove(3);
				break;
			default:
				break;
			}
		}
	}

	// ========================================
	// タッチアップ処理
	// ========================================
	private void onTouchUpMove(View view) {

		if (view != null) {
			view.setAlpha(1.0f);
		}
		// While locked, the stop request is skipped, since writing 9 would replace the lock value
		// 1 and reopen input.
		if (moveLock == 1) {
			return;
		}
		// 次のマス目で停止
		moveLock = 9;
	}

	// ================================
	// 移動ボタンonClick
	private void onClickMove(int direction) {

		// Moves are ignored while a dialog, battle or area change holds the lock.
		if (moveLock == 1) {
			return;
		}
		// Clears a pending stop request, so a new press keeps moving.
		moveLock = 0;
		if (fieldMainView != null) {
			// 強制停止
			fieldMainView.stopHandler();
			// 移動ハンドラ処理
			fieldMainView.moveHandler.sendEmptyMessage(direction);
		}
		// タイム開始
		if (timeState == 0 && timeHandler != null) {
			// Only the first move after a stop restarts the one-second countdown.
			timeHandler.sendEmptyMessage(1);
			timeState = 1;
		}
	}

	// ================================
	// 移動停止
	public void moveStopClick(View view) {
		// A non-null view means a click from the layout, which plays the click sound; internal
		// calls pass null.
		if (view != null) {
			startSe11();
		}
		moveStop();
		timeStop();
		// Cleared so the next move restarts the countdown.
		timeState = 0;
	}

	// ================================
	// 移動停止Core
	private void moveStop() {
		// Pending moves are dropped and an idle tick is queued, so drawing and animation continue
		// without movement.
		if (fieldMainView != null) {
			fieldMainView.stopHandler();
			// 停止処理
			fieldMainView.moveHandler.sendEmptyMessage(0);
		}
	}

	// ================================
	// 時間停止
	private void timeStop() {
		if (timeHandler != null) {
			timeHandler.removeMessages(1);
		}
	}

	// ========================================
	// TIMEHANDLER
	// ========================================
	private Handler timeHandler = new Handler() {
		public void handleMessage(Message msg) {
			Message message = new Message();
			// Code 1 subtracts a second and reschedules itself; code 0 only reschedules.
			switch (msg.what) {
			case 1:
				message.what = 1;
				alltime--;
				String str = "TIME:" + alltime;
				setText("textViewFieldTime", str);

				break;
			case 0:
				message.what = 0;
				break;
			default:
				break;
			}
			if (alltime <= 0) {
				// 時間切れ
				sendResult();
				showResultMessage1();

			} else {
				// While time remains, the same code is sent again after one second; at zero the
				// result is sent and the summary opens without rescheduling.
				sendMessageDelayed(message, 1000);
			}
		}
	};

	// ================================
	// レインハンドラ
	private Handler rainHandler = new Handler() {
		public void handleMessage(Message msg) {
			String imageName = null;
			// Alternates the two rain frames every 500 ms until the message is removed.
			if (rainCount == 0) {
				rainCount = 1;
				imageName = "field_rain1";
			} else {
				rainCount = 0;
				imageName = "field_rain2";
			}
			setImageResource("imageViewFieldFilter", imageName);

			Message message = new Message();
			message.what = 0;
			sendMessageDelayed(message, 500);
		}
	};

	// ========================================
	// setFilter
	// ========================================
	public void setFilter() {
		try {
			String text1 = "";
			String text2 = "";
			int bgColor = 0;
			int bgImage = 0;
			Date date = new Date();
			SimpleDateFormat sdf1 = new SimpleDateFormat("H");
			// The hour (0-23) selects a time-of-day label and tint.
			int hour = Integer.parseInt(sdf1.format(date));

			// Hours 6-15 get no tint, and 16-18 and the rest of the day each get a
			// semi-transparent colour; zero means no tint is applied.
			if (hour >= 6 && hour < 11) {
				text1 = getString("field_time1");
				bgColor = 0x00000000;
			} else if (hour >= 11 && hour < 16) {
				text1 = getString("field_time2");
				bgColor = 0x00000000;
			} else if (hour >= 16 && hour < 19) {
				text1 = getString("field_time3");
				bgColor = 0x66ffaa00;
			} else {
				text1 = getString("field_time4");
				bgColor = 0x66000066;
			}
			// Weather 0 adds no image, 1 uses a cloud overlay and 2 uses a rain overlay animated
			// by rainHandler.
			if (weather == 0) {
				text2 = getString("field_weather1");
			} else if (weather == 1) {
				text2 = getString("field_weather2");
				bgImage = getId("field_cloud", "drawable");
			} else if (weather == 2) {
				text2 = getString("field_weather3");
				bgImage = getId("field_rain1", "drawable");
			}
			String time = text1 + " - " + text2;
			setText("textViewFieldWeather", time);

			// スクロールフィルタ処理
			ImageView viewFilter = (ImageView) getView("imageViewFieldFilter");
			if (viewFilter != null) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(canvasWidth, canvasHeight);
				viewFilter.setLayoutParams(params);
				if (bgColor != 0) {
					viewFilter.setBackgroundColor(bgColor);
				}
				if (bgImage != 0) {
					// Rain starts the frame swapping here at the first area and restarts it in
					// onNewIntent after each battle.
					if (weather == 2) {
						if (rainHandler != null) {
							rainHandler.sendEmptyMessage(0);
						}
					}
					if (bgColor != 0) {
						viewFilter.setColorFilter(bgColor);
					}
					viewFilter.setImageResource(bgImage);
					viewFilter.setAlpha(0.9f);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	// ========================================
	// onClick
	// ========================================
	@Override
	public void onClick(View v) {
	}

	// ========================================
	// onTouch
	// ========================================
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Every touch on the map view goes to the GestureDetector, and returning true keeps later
		// events of the gesture arriving.
		v.performClick();
		// ジェスチャー
		gestureDetector.onTouchEvent(event);
		return true;
	}

	// ========================================
	// onDown
	// ========================================
	@Override
	public boolean onDown(MotionEvent e) {
		// Stores the starting point for the fling comparison in onFling.
		int x = (int) e.getX();
		int y = (int) e.getY();

		gestureX = x;
		gestureY = y;
		return true;
	}

	// ========================================
	// onShowPress
	// ========================================
	@Override
	public void onShowPress(MotionEvent e) {
	}

	// ========================================
	// onScroll
	// ========================================
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scrolls are ignored; only taps and flings move the character.
		return false;
	}

	// ========================================
	// onSingleTapUp
	// ========================================
	@Override
	public boolean onSingleTapUp(MotionEvent event) {

		// Picks a direction from the tap position relative to the character tile. The horizontal
		// gap dx widens the vertical test, so the larger offset wins. For example, with the
		// character at (540, 675) and tipSize 135, a tap at (300, 500) has dx 240 and goes left,
		// while (500, 100) has dx 40 and goes up.
		int x = (int) event.getX();
		int y = (int) event.getY();
		int motion = 0;
		int dx = 0;
		if (x < charLeft) {
			dx = charLeft - x;
			motion = -1;
		} else if (x > charLeft + tipSize) {
			dx = x - (charLeft + tipSize);
			motion = 1;
		}

		// A tap inside the character's own band stops movement.
		if (y < charTop - dx) {
			onClickMove(1);
		} else if (y > charTop + tipSize + dx) {
			onClickMove(2);
		} else if (motion == -1) {
			onClickMove(3);
		} else if (motion == 1) {
			onClickMove(4);
		} else {
			moveStopClick(null);
		}
		return false;
	}

	// ========================================
	// onLongPress
	// ========================================
	@Override
	public void onLongPress(MotionEvent e) {

	}

	// ========================================
	// onFling
	// ========================================
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// A fling must travel more than 80 px from the down point; horizontal directions are
		// tested before vertical ones.
		int x = (int) e2.getX();
		int y = (int) e2.getY();
		if (x < gestureX && gestureX - x > 80) {
			onClickMove(3);
		} else if (x > gestureX && x - gestureX > 80) {
			onClickMove(4);
		} else if (y < gestureY && gestureY - y > 80) {
			onClickMove(1);
		} else if (y > gestureY && y - gestureY > 80) {
			onClickMove(2);
		}

		return false;
	}

	// ========================================
	// se11
	// ========================================
	private void startSe11() {
		// Button clicks use se11 at reduced volume.
		startSe("se11", 0.3f);
	}

	// ========================================
	// startSe
	// ========================================
	private void startSe(String str, float vol) {
		// Sounds are skipped once onDestroy has cleared sound.
		if (sound != null) {
			sound.startSe(getId(str, "raw"), vol);
		}
	}

	// ========================================
	// recvRequest
	// ========================================
	@Override
	public void recvRequest(int requestType, String responseString, Bitmap bitmap) {
		// Types 1-4 match the requests in onCreate and changeArea; replies to types 5 and 6 are
		// dropped.
		switch (requestType) {
		case 1:
			recvJsonGame(responseString);
			break;

		case 2:
			recvJsonMap(responseString);
			break;

		case 3:
			recvImageBg(bitmap);
			break;

		case 4:
			recvImageFg(bitmap);
			break;

		default:
			break;
		}
	}

	// ========================================
	// recvMessage
	// ========================================
	@Override
	public void recvMessage(Message message) {
		// Code 1 updates the area title sent by changeArea; codes 2-4 are the battle flash steps
		// queued by startBattle.
		switch (message.what) {
		case 1:
			updateMapNo((String) message.obj);
			break;

		case 2:
			startAnimation("linearLayoutFieldEffect", battleAlphaStart);
			break;

		case 3:
			startAnimation("linearLayoutFieldEffect", battleAlphaEnd);
			break;

		case 4:
			startBattleFinish();
			break;

		default:
			break;
		}
	}
}
