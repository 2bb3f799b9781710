/*
 * Runs a falling-block puzzle game screen. It first asks the server for the player's best score
 * and speed settings, and only builds the field, next-piece preview and flash overlay once that
 * reply arrives. After the start button is pressed, a Handler inside FieldView runs the game: it
 * drops the piece, locks it, clears rows and reschedules itself. Buttons and gestures become small
 * integer commands that FieldView.clickEvent applies to the falling piece, and a second handler
 * repeats the soft-drop command while a press is held. Score, level, speed and pause state are
 * activity fields shared by both views and both handlers, and the best score is sent to the server
 * when a game ends or the player leaves.
 */
package jp.peldavio.nora;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TetrisActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		GestureDetector.OnGestureListener, Core2.CoreInterface {

	/**
	 * Sends network requests and delayed messages; their results come back through the
	 * Core2.CoreInterface callbacks recvRequest and recvMessage, keyed by the integer type passed
	 * when sending.
	 */
	private Core2 core = null;
	private SoundLite sound = null;
	private GestureDetector gestureDetector = null;

	private int customerId = 0;
	/**
	 * Set by the first tap on the start button. The lifecycle methods touch fview only when this
	 * is true, so nothing runs before a game has started.
	 */
	private boolean boot = false;

	/**
	 * Read from the "frame" preferences in onCreate and 0 when never stored; setFieldView sizes
	 * cells from the height, and the overlay layers are created at this size.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;

	//******************************************************************************
	//変数-テトリス
	//******************************************************************************
	private static TextView tetrisTextLevel = null;
	/**
	 * Static so the static changeScore and changeLevel can reach them; onDestroy sets them back to
	 * null so they do not keep the finished screen's views.
	 */
	private static TextView tetrisTextScore = null;
	private static TextView tetrisTextHighScore = null;

	private LinearLayout effectView = null;
	private LinearLayout effectTextView = null;

	private FieldView fview = null;
	private NextView nview = null;

	/**
	 * Move commands from buttons, swipes and the down button are ignored while this is 0;
	 * onClick's pause button toggles it between 0 and 1.
	 */
	private int state = 1; //0:ポーズ　1:プレイ

	/**
	 * Field size in cells. paintMatrix tells the field map apart from a piece by a row count of
	 * 20, so the height must stay equal to that value.
	 */
	private static int mapWidth = 10;
	private static int mapHeight = 20;

	/**
	 * Pixel size of one field cell, computed in setFieldView and shared by paintMatrix and check
	 * callers through the cell coordinates.
	 */
	private int blockSize = 0;
	/**
	 * Speed tier seen on the previous tick; when the freshly computed tier differs, a star is
	 * added and the background changes.
	 */
	private int nowSpeed = 1;

	/**
	 * Touch start point and time recorded in onDown. onScroll moves gestureX forward after each
	 * column step, so every further step needs a new 50-pixel travel.
	 */
	private int gestureX = 0;
	private int gestureY = 0;
	private int gestureT = 0;
	/**
	 * 1 while a long press is repeating soft drops through dHandler, so a second long press does
	 * not start a second repeat chain.
	 */
	private int downFlag = 0;

	private int gameId = 0;   //ゲーム進行ID
	private int score = 0;    //スコア
	private int level = 1;    //レベル
	private int lines = 0;    //ライン数
	private int speed = 1;    //速度(DB)
	/**
	 * Milliseconds between automatic drops. Each DROPBLOCK tick recomputes it from the speed tier
	 * before scheduling the next tick.
	 */
	private int delay = 1000; //自動落下間隔単位の遅延時間

	private int highScore = 0; //DBから取得した自己最高記録

	/**
	 * Defaults that apply only if the server reply lacks them. With these values, delay = 1000 +
	 * 100 - speed*100, so tier 1 gives 1000 ms and tier 10 gives 100 ms.
	 */
	private int startSpeed = 1000; //開始時のミリ秒

	private int upSpeed = 100; //加速数値
	private int maxSpeed = 50; //加速上昇リミット
	private int upLevel = 50; //加速レベル

	/**
	 * Indexed by the piece number stored in matrices and the map (1 to 7). Index 0 is never read,
	 * and the ghost value 9 is drawn with its own colour instead of these tables.
	 */
	private int[] BLOCK_COLOR = new int[8];
	private int[] IN_BORDER_COLOR = new int[8];
	private int[] OUT_BORDER_COLOR = new int[8];

	/**
	 * Replaced by image_dir from the start reply; changeBgImage appends the file name to it.
	 */
	private String imageDir = "http://game-server.example/tetris/bg1/";

	//******************************************************************************
	//変数-テトリス
	//******************************************************************************

	//******************************************************************************
	//アクティビティイベント
	//******************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		core = new Core2(this);

		//*****************************************************************
		//共通変数
		//*****************************************************************
		//変数seting
		Intent i = this.getIntent();
		// Falls back to 0 when the launching intent carries no customerId; uploadScore sends this
		// value.
		customerId = i.getIntExtra("customerId", 0);

		String sessionId = i.getStringExtra("sessionId");

		SharedPreferences prefs = getSharedPreferences("frame", Context.MODE_PRIVATE);
		this.displayWidth = prefs.getInt("displayWidth",0);
		this.displayHeight = prefs.getInt("displayHeight",0);
		//*****************************************************************
		//共通変数
		//*****************************************************************

		this.setContentView(getId("activity_tetris", "layout"));

		// The loading indicator stays up until recvJsonPost hides it, after the server reply.
		setupLoading();
		showLoading();

		tetrisTextLevel = (TextView) getView("tetrisTextLevel");
		tetrisTextScore = (TextView) getView("tetrisTextScore");
		tetrisTextHighScore = (TextView) getView("tetrisTextHighScore");

		LinearLayout tetrisLayoutMain = (LinearLayout) getView("tetrisLayoutMain");
		if (tetrisLayoutMain != null) {
			tetrisLayoutMain.setOnTouchListener(this);
		}

		// Receives only the touch events that onTouch forwards from the main layout, and calls
		// back into the OnGestureListener methods below.
		gestureDetector = new GestureDetector(this, this);

		// ブロック色定義
		BLOCK_COLOR[1] = 0xff44ccff;
		BLOCK_COLOR[2] = 0xffffff22;
		BLOCK_COLOR[3] = 0xffbb33ff;
		BLOCK_COLOR[4] = 0xff5555ff;
		BLOCK_COLOR[5] = 0xffffbb11;
		BLOCK_COLOR[6] = 0xff11ff88;
		BLOCK_COLOR[7] = 0xffff5511;

		// 内側の縁の輪郭色
		IN_BORDER_COLOR[1] = 0xff22aaee;
		IN_BORDER_COLOR[2] = 0xffdddd00;
		IN_BORDER_COLOR[3] = 0xff9911ee;
		IN_BORDER_COLOR[4] = 0xff4444ff;
		IN_BORDER_COLOR[5] = 0xffee9900;
		IN_BORDER_COLOR[6] = 0xff00dd66;
		IN_BORDER_COLOR[7] = 0xffee3300;

		// 外側の縁の輪郭色
		OUT_BORDER_COLOR[1] = 0xff1199dd;
		OUT_BORDER_COLOR[2] = 0xffbbbb00;
		OUT_BORDER_COLOR[3] = 0xff8800dd;
		OUT_BORDER_COLOR[4] = 0xff2222ff;
		OUT_BORDER_COLOR[5] = 0xffdd8800;
		OUT_BORDER_COLOR[6] = 0xff00cc44;
		OUT_BORDER_COLOR[7] = 0xffdd2200;

		//効果音読み込み
		sound = this.getSound();
		// Loads the sound effects once per screen. The game code later plays them by their raw
		// resource ids, either directly or via startSe.
		sound.loadSe(getId("se11", "raw"));
		sound.loadSe(getId("se18", "raw"));
		sound.loadSe(getId("se24", "raw"));
		sound.loadSe(getId("se71", "raw"));
		sound.loadSe(getId("se_tetris1", "raw"));
		sound.loadSe(getId("se_tetris2", "raw"));

		//****************************************************************
		//Jsonデータ
		//****************************************************************
		//アクセスURL
		String URL = "http://game-server.example/api/tetris_start.php?PHPSESSID=" + sessionId;

		//リクエスト送信
		core.sendRequest(1,URL);

		//****************************************************************
		//Jsonデータ
		//****************************************************************
	}

	/**
	 * Reads the start reply. Each value is stored as soon as it parses, so on a JSONException the
	 * fields read before the failure hold server values and the rest keep their defaults.
	 * recvJsonPost still runs, so the screen is built either way.
	 */
	private void recvJson(String json){
		//****************************************************************
		//Json解析
		//****************************************************************
		try {
			JSONObject jsonObject = new JSONObject(json);

			//highscore:ユーザー別自己最高記録
			this.highScore = jsonObject.getInt("high_score"); //自己最高記録

			//ゲームデータ
			this.startSpeed = jsonObject.getInt("start_speed"); //スタート時速
			this.upSpeed = jsonObject.getInt("up_speed"); //加速数値
			this.maxSpeed = jsonObject.getInt("max_speed"); //加速上昇リミット
			this.upLevel = jsonObject.getInt("up_level"); //加速レベル

			//ゲームID(スコア保存時に使用)
			this.gameId = jsonObject.getInt("game_id");

			this.imageDir = jsonObject.getString("image_dir");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		//****************************************************************
		//Json解析
		//****************************************************************
		recvJsonPost();
	}

	/**
	 * Builds the views in a fixed order: the field comes before the next-piece view because
	 * NextView.onDraw reads fview.nextBlock. The game itself does not move until onClickGameStart.
	 */
	private void recvJsonPost(){
		setFieldView();
		setEffectView();

		setNextView();

		setHeaderNavigation();

		setFooterNavigation();

		hideLoading();

		this.state = 1; //スタート
	}

	//ゲームスタート
	public void onClickGameStart(View view){
		// Only the first tap starts a game; later restarts go through the game-over dialog.
		if(boot){
			return;
		}

		boot = true;

		//初期化
		if (fview != null) {
			// initGame must run before startAnime, because the first DROPBLOCK tick is handled at
			// once and reads block, nextBlock and map.
			fview.initGame();

			//動作開始
			fview.startAnime();
		}

		setVisibility("linearLayoutGameStart",View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// dHandler re-posts message 1 every 80 ms, so pending copies are removed here or the
		// soft-drop loop would keep running after the screen closes.
		dHandler.removeMessages(1);

		if (core != null) {
			core.remove();
			core = null;
		}

		if (sound != null) {
			sound.stopBgm();
			sound.remove();
			sound = null;
		}

		removeImage("tetrisImageBackground");

		effectView = null;
		effectTextView = null;

		fview = null;
		nview = null;
		gestureDetector = null;

		// The static labels are cleared so later static calls find null and skip the update
		// instead of writing to dead views.
		tetrisTextLevel = null;
		tetrisTextScore = null;
		tetrisTextHighScore = null;
		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resumes the loop only for a started game that the player had not paused; a game paused
		// by the button stays paused after returning.
		if(boot && this.state == 1){
			fview.startAnime();

			this.state = 1; //スタート
		}

		// Idler returns false from queueIdle, so the queue drops it after its first idle call.
		Looper.myQueue().addIdleHandler(new Idler());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops drop ticks and background music whenever the screen leaves the foreground;
		// onResume restarts them.
		if(boot){
			fview.stopAnime();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(boot){
			fview.stopAnime();
		}
	}

	/**
	 * Registered in onResume. Returning false from queueIdle removes it after its first run.
	 */
	private class Idler implements MessageQueue.IdleHandler {
		// IdleHandler - Instance & Method
		public Idler() {
		}
		public final boolean queueIdle() {return false;}
	}

	//******************************************************************************
	//アクティビティイベント
	//******************************************************************************

	//******************************************************************************
	//画面構築
	//******************************************************************************
	private void setFieldView(){
		fview = new FieldView(getApplication());
		// A translucent background and a transparent surface placed on top in Z order let the
		// background image show through the field.
		fview.setBackgroundColor(0x99333333);
		fview.getHolder().setFormat(PixelFormat.TRANSPARENT);
		fview.setZOrderOnTop(true);

		float density = getResources().getDisplayMetrics().density;
		// Reserves 100 dp for the header and footer, then fits mapHeight + 1 rows in the rest.
		// Example: a height of 1920 px at density 3 gives px0 = 300, blockSize = 1620/21 = 77, and
		// a field of 770 x 1540 px.
		int px0 = (int)(100f * density + 0.5f);

		blockSize = (int) ((displayHeight - px0)/(float)(mapHeight + 1));

		int width = blockSize*mapWidth;
		int height = blockSize*mapHeight;

		LinearLayout tetrisLayoutMainCenter = (LinearLayout) getView("tetrisLayoutMainCenter");
		if(tetrisLayoutMainCenter != null){
			tetrisLayoutMainCenter.addView(fview, new LinearLayout.LayoutParams(width, height));
		}
	}

	private void setNextView() {
		// Uses the same transparent, on-top surface setup as the field. Its cell size is set on
		// the first onDraw from the height the layout gives it.
		nview = new NextView(getApplication());
		nview.getHolder().setFormat(PixelFormat.TRANSPARENT);
		nview.setZOrderOnTop(true);

		LinearLayout tetrisSurfaceNext = (LinearLayout) getView("tetrisSurfaceNext");
		if(tetrisSurfaceNext != null){
			tetrisSurfaceNext.addView(nview);
		}
	}

	private void setEffectView(){
		// A full-screen white layer and a centred text layer are added over the whole content.
		// Both stay invisible until a four-row clear calls tetrisEffectStart.
		effectView = new LinearLayout(this);
		effectView.bringToFront();
		effectView.setBackgroundResource(android.R.color.white);

		effectView.setVisibility(View.INVISIBLE);
		addContentView(effectView,new LinearLayout.LayoutParams(displayWidth,displayHeight));

		effectTextView = new LinearLayout(this);
		effectTextView.setVisibility(View.INVISIBLE);
		effectTextView.setGravity(Gravity.CENTER);

		TextView et = new TextView(this);

		et.setText("4 Lines \nDelete!!");
		et.setTextSize(30f);
		et.setTextColor(Color.rgb(100,100,255));
		et.setShadowLayer(3, 2, 2, Color.GRAY);

		effectTextView.addView(et,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addContentView(effectTextView,new LinearLayout.LayoutParams(displayWidth,displayHeight));
	}

	private void setHeaderNavigation(){
		TextView tetrisTextLogo = (TextView) getView("tetrisTextLogo");
		if(tetrisTextLogo != null){
			tetrisTextLogo.setOnClickListener(this);
		}
	}

	/**
	 * Casts to ImageView, so it is only for the footer image buttons; the logo is wired separately
	 * in setHeaderNavigation.
	 */
	private void setOnClickListener(String id){
		ImageView view = (ImageView) getView(id);
		if (view != null) {
			view.setOnClickListener(this);
		}
	}

	private void setFooterNavigation(){
		setOnClickListener("tetrisImagePause");
		setOnClickListener("tetrisImageLeft");
		setOnClickListener("tetrisImageRight");
		setOnClickListener("tetrisImageTurnRight");
		setOnClickListener("tetrisImageDrop");

		// The down button uses a touch listener instead of a click, so holding it repeats.
		// ACTION_DOWN starts the dHandler loop, and ACTION_UP removes the pending repeat.
		ImageView tetrisImageDown = (ImageView) getView("tetrisImageDown");
		if (tetrisImageDown != null) {
			tetrisImageDown.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// While paused, the listener returns false and starts no repeat.
					if (state == 0) {
						return false;
					}

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						dHandler.sendEmptyMessage(1);
						break;

					case MotionEvent.ACTION_UP:
						dHandler.removeMessages(1);
						break;
					}

					return true;
				}
			});
		}
	}
	/**
	 * Static so the FieldView code and dialogs can call it. %05d pads to five digits, for example
	 * 42 becomes "00042", which matches the 99999 cap in clearRows.
	 */
	private static void changeScore(int score,int highScore){
		if(tetrisTextScore != null){
			tetrisTextScore.setText("Score : "
					+ String.format("%05d", score));
		}

		if(tetrisTextHighScore != null){
			tetrisTextHighScore.setText("High : "
					+ String.format("%05d",highScore));
		}
	}

	/**
	 * %03d gives "Lv : 007" for level 7; the level is capped at 999, so three digits always fit.
	 */
	private static void changeLevel(int level){
		if(tetrisTextLevel != null){
			tetrisTextLevel.setText("Lv : " + String.format("%03d", level));
		}
	}

	private void changeBgImage(String fileName){
		// Builds the background URL from imageDir and a number from getImageId, for example
		// "tetris_bg7.png". Request type 2 returns the bitmap through recvRequest to recvImageBg.
		String imgURL = this.imageDir + "tetris_bg" + fileName + ".png";
		core.sendRequest(2,imgURL,0);
	}

	private void recvImageBg(Bitmap bitmap){
		setImageBitmap("tetrisImageBackground",bitmap);
	}

	/**
	 * Adds one 35 dp star to the left column each time the speed tier changes.
	 */
	private void addSpeedStar() {
		float density = getResources().getDisplayMetrics().density;
		int px = (int)(35f * density + 0.5f);

		ImageView imageView = new ImageView(this);
		imageView.setImageResource(getId("tetris_icon_star","drawable"));

		LinearLayout tetrisLayoutMainLeft = (LinearLayout) getView("tetrisLayoutMainLeft");
		if(tetrisLayoutMainLeft != null){
			tetrisLayoutMainLeft.addView(imageView,px,px);
		}
	}

	private void resetSpeedStar() {
	}

	private void tetrisEffectStart() {
		// Fades the white overlay from 0.1 to 0.4 over 200 ms and shows the text. The two delayed
		// core messages come back to recvMessage: message 1 at 200 ms hides the overlay, and
		// message 2 at 300 ms fades out the text.
		AlphaAnimation fm0 = new AlphaAnimation(0.1f, 0.4f);

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(fm0);
		set.setDuration(200);

		effectView.startAnimation(set);
		effectView.setVisibility(View.VISIBLE);
		effectTextView.setVisibility(View.VISIBLE);

		core.sendMessageDelayed(1,200);
		core.sendMessageDelayed(2,300);
	}

	private void tetrisEffectEnd() {
		// Reverses the flash, 0.4 back to 0.1 over 200 ms, and hides the overlay.
		AlphaAnimation hideFm = new AlphaAnimation(0.4f, 0.1f);

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(hideFm);
		set.setDuration(200);

		effectView.startAnimation(set);
		effectView.setVisibility(View.INVISIBLE);
	}

	private void tetrisTextEffectEnd() {
		// Gives the text a longer fade, 1000 ms from full to 0.1, than the overlay.
		AlphaAnimation hideFm = new AlphaAnimation(1.0f, 0.1f);

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(hideFm);
		set.setDuration(1000);

		effectTextView.startAnimation(set);
		effectTextView.setVisibility(View.INVISIBLE);
	}

	//******************************************************************************
	//画面構築
	//******************************************************************************

	//******************************************************************************
	//送受信データ
	//******************************************************************************

	private void backApp() {
		// アップロード
		uploadScore();

		// The score is uploaded before the question is asked, so it is sent whether the player
		// stays or leaves. "No" restarts the loop and marks the game as playing again, because
		// onClick paused it before calling backApp.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString("app_name"));
		alertDialogBuilder.setMessage(getString("tetris_back_app"));

		alertDialogBuilder.setPositiveButton(getString("yes"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						startSe11();

						finish();

					}

				});

		alertDialogBuilder.setNegativeButton(getString("no"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						startSe11();

						//動作再開
						if (fview != null){
							fview.startAnime();    //動作開始
						}

						state = 1;
					}

				});

		AlertDialog alertDialog = alertDialogBuilder.show();
		Util.changeDialogFont(alertDialog, this);
	}

	//cmd,param,mssage 0:無関係 1:ポーズ 2:左 3:右 4:回転 5:ドロップ 6:ダウン  7:戻る
	public void onClick(View view) {
		int cmd = 0;

		int id = view.getId();
		switch (id) {
		case R.id.tetrisTextLogo:
			cmd = 7;
			// Forcing play state before the shared toggle below makes the logo always pause the
			// game before the back dialog opens, even if it was already paused.
			this.state = 1;
			break;
		case R.id.tetrisImagePause:
			cmd = 1;
			break;
		case R.id.tetrisImageLeft:
			cmd = 2;
			break;
		case R.id.tetrisImageRight:
			cmd = 3;
			break;
		case R.id.tetrisImageTurnRight:
			cmd = 4;
			break;
		case R.id.tetrisImageDrop:
			cmd = 5;
			break;
		case R.id.tetrisImageDown:
			cmd = 6;
			break;
		default:
			break;
		}

		// Pause and back share this toggle: playing leads to pause with the start icon, paused
		// leads to play with the pause icon.
		if (cmd == 1 || cmd == 7) {
			if (this.state == 1) {
				setImageResource("tetrisImagePause","tetris_icon_start");

				fview.stopAnime();
				this.state = 0;
			} else {
				setImageResource("tetrisImagePause","tetris_icon_pause");

				fview.startAnime();
				this.state = 1;
			}

			if (cmd == 7) {
				backApp();
			}

		} else {
			// Movement commands reach the field only while playing.
			if (this.state == 1) {
				fview.clickEvent(cmd);
			}
		}

	}

	// スコアを送信（最高記録だけ送信）
	private void uploadScore() {
		// Builds a 27-character parameter: "a", "b" and "c", each followed by 8 hex digits. The
		// game id is masked to its low 20 bits and the best score to its low 28 bits. Each of the
		// three values is then XORed with the same constant and written in hex. The customer id is
		// sent unmasked.
		int customerIdTmp = customerId;
		int gameIdTmp = gameId & 0x000fffff;
		int highScoreTmp = highScore & 0x0fffffff;

		String cidHex = Integer.toHexString(customerIdTmp ^ 0x36614a4e);
		String gidHex = Integer.toHexString(gameIdTmp ^ 0x36614a4e);
		String hidHex = Integer.toHexString(highScoreTmp ^ 0x36614a4e);

		// Integer.toHexString drops leading zeros, so each part is padded on the left to exactly 8
		// digits; for example a result of 0x1234 becomes "00001234".
		if (cidHex.length() < 8) {
			while (cidHex.length() < 8) {
				cidHex = "0" + cidHex;
			}
		}

		if (gidHex.length() < 8) {
			while (gidHex.length() < 8) {
				gidHex = "0" + gidHex;
			}
		}

		if (hidHex.length() < 8) {
			while (hidHex.length() < 8) {
				hidHex = "0" + hidHex;
			}
		}

		String resultCode = "a" + cidHex + "b" + gidHex + "c" + hidHex;

		//アクセスURL(GET)
		String URL = "http://game-server.example/api/tetris_end.php?param=" + resultCode;

		//リクエスト送信
		core.sendRequest(3,URL);
	}

	/**
	 * Holds the field grid and the falling piece, draws them, and runs the game loop through
	 * mHandler. A map cell holds 0 for empty, 1 to 7 for a settled piece colour, and 9 for the
	 * ghost that marks where the piece would land.
	 */
	private class FieldView extends SurfaceView {

		private static final int INVALIDATE = 1;
		private static final int DROPBLOCK = 2;

		/**
		 * Seeded with the current time once per view; it picks the next piece from the remaining
		 * indexes.
		 */
		Random mRand = new Random(System.currentTimeMillis());

		// ブロック定義
		int[][][] BLOCK = {
				{
				{ 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 } }, // 1:鉛直線
				{ { 2, 2 }, { 2, 2 } }, // 2:四角
				{ { 0, 3, 0 }, { 3, 3, 0 }, { 0, 3, 0 } }, // 3:凸字
				{ { 0, 4, 0 }, { 0, 4, 0 }, { 4, 4, 0 } }, // 4:L
				{ { 5, 5, 0 }, { 0, 5, 0 }, { 0, 5, 0 } }, // 5:逆L
				{ { 6, 0, 0 }, { 6, 6, 0 }, { 0, 6, 0 } }, // 6:N
				{ { 0, 7, 0 }, { 7, 7, 0 }, { 7, 0, 0 } }, // 7:Z
		};

		/**
		 * Set from BLOCK entries or from rotate results. rotate always builds new arrays, and
		 * mergeMatrix only reads the piece, so the BLOCK table itself is never changed.
		 */
		int[][] block; // 現在処理中のブロック
		int[][] nextBlock; // 次のブロック
		/**
		 * The top-left corner of the piece's matrix in field cells. New pieces start at column 4,
		 * row 0.
		 */
		int posx = 4; // 落下ブロックのX座標
		int posy = 0; // 落下ブロックのY座標

		/**
		 * Piece indexes still left in the current bag, stored as strings and parsed in getBlock.
		 */
		ArrayList<String> indexes = new ArrayList<String>();
		// 配列を作成　追加時間＝遅い　検索速度＝速い
		ArrayList<String> bgIndexes = new ArrayList<String>();

		/**
		 * Rows are created in initGame, and clearRows swaps in a new array after each lock; the
		 * map is indexed as map[row][column].
		 */
		int[][] map = new int[mapHeight][]; // テトリス画面

		public FieldView(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
		}

		// ランダムに次のブロックを選出
		public int[][] getBlock() {
			// Draws from a bag of seven. Each draw removes its index, and drawing the last one
			// refills the bag instead, so every run of seven draws from a fresh bag yields each
			// piece exactly once.
			int index = mRand.nextInt(indexes.size());
			int blockIndex = Integer.parseInt(indexes.get(index));

			int[][] out = BLOCK[blockIndex];

			if (indexes.size() == 1) {
				initIndexes();
			} else {
				indexes.remove(index);
			}

			return out;
		}

		protected void onDraw(Canvas canvas) {
			if (block == null) {
				return;
			}

			float mx = 0;
			float my = 0;

			canvas.translate(mx, my);
			// The piece is drawn first and the map second. Empty map cells only draw a faint
			// outline, so the piece underneath stays visible.
			paintMatrix(canvas, block, posx, posy);
			paintMatrix(canvas, map, 0, 0);
		}

		public void initBgIndexes() {
			// Twenty background numbers. getImageId removes each one it returns, so a background
			// does not repeat until initGame refills the list.
			bgIndexes = new ArrayList<String>();

			bgIndexes.add("1");
			bgIndexes.add("2");
			bgIndexes.add("3");
			bgIndexes.add("4");

			bgIndexes.add("5");
			bgIndexes.add("6");
			bgIndexes.add("7");
			bgIndexes.add("8");

			bgIndexes.add("9");
			bgIndexes.add("10");
			bgIndexes.add("11");
			bgIndexes.add("12");

			bgIndexes.add("13");
			bgIndexes.add("14");
			bgIndexes.add("15");
			bgIndexes.add("16");

			bgIndexes.add("17");
			bgIndexes.add("18");
			bgIndexes.add("19");
			bgIndexes.add("20");
		}

		public String getImageId() {
			// A new generator seeded with the time is made on each call, and the chosen entry is
			// removed from the list.
			Random random = new Random(System.currentTimeMillis());
			int index = random.nextInt(bgIndexes.size());

			String out = bgIndexes.get(index);
			bgIndexes.remove(index);

			return out;
		}

		public void gameOver() {
			// Stops the loop and uploads the score before asking. "Yes" resets the field, restarts
			// the loop and refreshes both labels; "No" closes the screen.
			stopAnime();

			// アップロード
			uploadScore();

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					TetrisActivity.this);
			alertDialogBuilder.setTitle(getString("tetris_gameover_title"));
			alertDialogBuilder.setMessage(getString("tetris_gameover_message"));

			alertDialogBuilder.setPositiveButton(getString("yes"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							startSe11();

							initGame();
							startAnime();
							changeScore(score,highScore);
							changeLevel(level);
						}

					});

			alertDialogBuilder.setNegativeButton(getString("no"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							startSe11();

							finish();

						}

					});

			AlertDialog alertDialog = alertDialogBuilder.show();
			Util.changeDialogFont(alertDialog, TetrisActivity.this);
		}

		// ブロックの移動
		public boolean clickEvent(int cmd) {
			// Commands: 2 and 3 move one column when the new spot fits, and 4 rotates. 4 tries the
			// rotated piece at the same column, then +1, -1 and -2. If none fits, the piece stays
			// unrotated; for example, a vertical bar against the right wall is pushed left to make
			// room.
			switch (cmd) {
			case 2: // 左
				if (check(block, posx - 1, posy)) {
					posx--;
				}
				getGhost();

				sound.startSe(R.raw.se71, 0.20f);
				break;
			case 3: // 右
				if (check(block, posx + 1, posy)) {
					posx++;
				}
				getGhost();

				sound.startSe(R.raw.se71, 0.20f);
				break;
			case 4: // 回転
				int[][] rot = rotate(block);

				if (check(rot, posx, posy)) {
					block = rot;
				} else if (check(rot, posx + 1, posy)) {
					block = rot;
					posx += 1;
				} else if (check(rot, posx - 1, posy)) {
					block = rot;
					posx -= 1;
				} else if (check(rot, posx - 2, posy)) {
					block = rot;
					posx -= 2;
				}
				getGhost();

				sound.startSe(R.raw.se24, 0.40f);
				break;
			case 5: // ドロップ
				// Hard drop finds the first row that does not fit and places the piece one row
				// above it. It does not lock the piece; the next DROPBLOCK tick locks it because
				// the row below is blocked.
				int y = posy;

				while (check(block, posx, y)) {
					y++;
				}
				if (y > 0) {
					posy = y - 1;
				}

				sound.startSe(R.raw.se18, 1f);
				break;
			case 6: // ソフトドロップ
				if (check(block, posx, posy + 1)) {
					posy += 1;
				}
				getGhost();
				break;
			default:
				break;
			}

			// Asks for a redraw both through the handler and directly, so the move shows without
			// waiting for a drop tick.
			mHandler.sendEmptyMessage(INVALIDATE);
			invalidate();

			return true;
		}

		public void initGame() {
			// Gives each row a new zeroed array, so rows left from the previous game are not
			// shared.
			for (int y = 0; y < mapHeight; y++) {
				map[y] = new int[mapWidth];
				for (int i = 0; i < mapWidth; i++) {
					map[y][i] = 0;
				}
			}

			state = 1;
			score = 0; // スコア
			level = 1; // レベル
			lines = 0;
			speed = 1; // 速度(DB)
			delay = 688; // 688ミリ秒自動落下
			nowSpeed = 1;

			// The bag is refilled before two draws, so the current and next pieces are always
			// different.
			initIndexes();
			block = getBlock();
			nextBlock = getBlock();

			resetSpeedStar();

			initBgIndexes();
			changeBgImage(getImageId()); //背景画像

			// The ghost depends on block and posx, so it is placed only after the first piece is
			// chosen.
			getGhost(); // ゴーストも表示
		}


		public void initIndexes() {
			indexes = new ArrayList<String>();
			indexes.add("0");
			indexes.add("1");
			indexes.add("2");
			indexes.add("3");
			indexes.add("4");
			indexes.add("5");
			indexes.add("6");
		}

		// 指定座標の横一列のブロックを表示
		private void paintMatrix(Canvas canvas, int[][] matrix, int offsetX,
				int offsetY) {
			// A piece matrix and the field map share this painter. A 20-row matrix is taken as the
			// map: its empty cells get a faint outline. Smaller matrices skip empty cells so only
			// the piece shows.
			ShapeDrawable d = new ShapeDrawable(new RectShape());
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0x33ffffff);

			int my = matrix.length;
			int mw = matrix[0].length;

			for (int y = 0; y < my; y++) {
				for (int x = 0; x < mw; x++) {
					int b = matrix[y][x];
					if (my != 20 && b == 0) {
						continue;
					}
					// Converts cells to pixels. For example, with blockSize 77 a cell at x = 3 in
					// a piece at offset 4 starts at (3+4)*77 = 539 px.
					int px = (x + offsetX) * blockSize;
					int py = (y + offsetY) * blockSize;

					if (b == 0 || b == 9) {
						if (b != 9) {
							// 零ブロック
							if (my == 20) {
								canvas.drawRect(px, py, px + blockSize, py
										+ blockSize, paint);
							}
						} else {
							// ゴースト
							d.getPaint().setColor(0x66aaaaaa);
							d.setBounds(px + 1, py + 1, px + blockSize - 2, py
									+ blockSize - 2);
							d.draw(canvas);
						}
					} else {
						// 外側の縁
						d.getPaint().setColor(OUT_BORDER_COLOR[b]);
						d.setBounds(px + 1, py + 1, px + blockSize - 2, py
								+ blockSize - 2);
						d.draw(canvas);
						// 内側の縁
						d.getPaint().setColor(IN_BORDER_COLOR[b]);
						d.setBounds(px + 3, py + 3, px + blockSize - 6, py
								+ blockSize - 6);
						d.draw(canvas);
						// 塗つぶし
						d.getPaint().setColor(BLOCK_COLOR[b]);
						d.setBounds(px + 7, py + 7, px + blockSize - 9, py
								+ blockSize - 9);
						d.draw(canvas);
					}
				}
			}
		}

		// x,y座標にブロックを表示できるかチェック
		boolean check(int[][] block, int x, int y) {
			// Each padding value is 0 or 1, so a piece may hang one empty column or row past the
			// edge. Example: the vertical bar {0,1,0} has a left padding of 1 and may sit at x =
			// -1; its right padding of 1 allows x up to 8, since 3 + 8 - 1 = 10.
			int left_padding = getLeftPadding(block);
			int right_padding = getRightPadding(block);
			int bottom_padding = getBottomPadding(block);

			// 画面からはみ出る場合はfalse
			if (x + left_padding < 0 || y < 0
					|| mapHeight < block.length + y - bottom_padding
					|| mapWidth < block[0].length + x - right_padding) {
				return false;
			}
			// 既に入っているブロックと重なったらfalse
			for (int my = 0; my < block.length; my++) {
				for (int mx = 0; mx < block[my].length; mx++) {
					// The nonzero piece test comes first, so an empty padding column at x = -1
					// never indexes the map. Ghost cells (9) count as free.
					if (block[my][mx] != 0
							&& map[my + y][mx + x] != 0
							&& map[my + y][mx + x] != 9) {
						return false;
					}
				}
			}
			return true;
		}

		// ブロックの左側余白数取得
		int getLeftPadding(int[][] block) {
			// Looks only at column 0: returns 1 if every row is empty there, else 0.
			int y = 0;
			int x = 0;
			while (y < block.length) {
				if (block[y][x] != 0) {
					return 0;
				}
				y++;
			}
			return 1;
		}

		// ブロックの右側余白数取得
		int getRightPadding(int[][] block) {
			// Same test for the last column only.
			int y = 0;
			int x = block[0].length - 1;
			while (y < block.length) {
				if (block[y][x] != 0) {
					return 0;
				}
				y++;
			}
			return 1;
		}

		// ブロックの下側余白数取得
		int getBottomPadding(int[][] block) {
			// Same test for the bottom row only. The top of a piece never needs one, since y < 0
			// is rejected outright.
			int x = 0;
			int y = block.length - 1;
			while (x < block[y].length) {
				if (block[y][x] != 0) {
					return 0;
				}
				x++;
			}
			return 1;
		}

		// 表示可能な場合，マップ（既に入っているブロックも含めた）に合成する
		void mergeMatrix(int[][] block, int x, int y) {
			// Copies only the nonzero cells, so empty corners of the matrix leave settled blocks
			// in place. It expects check to have passed at this position.
			for (int j = 0; j < block.length; j++) {
				for (int i = 0; i < block[0].length; i++) {
					if (block[j][i] != 0) {
						map[y + j][x + i] = block[j][i];
					}
				}
			}
		}

		public void getGhost() {
			// Removes the old ghost first, so at most one ghost is on the map at a time.
			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					// 前回のゴーストを消去
					if (map[y][x] == 9) {
						map[y][x] = 0;
					}
				}
			}
			int y = posy;
			while (check(block, posx, y)) {
				y++;
			}
			// If the piece does not fit even at posy, y is still posy. The decrement is kept from
			// going below 0 so the ghost rows stay inside the map.
			if (y > 0) {
				y = y - 1;
			} else {
				y = 0;
			}

			// 一番下の位置にゴーストを配置
			for (int j = 0; j < block.length; j++) {
				for (int x = 0; x < block[0].length; x++) {
					if (block[j][x] != 0) {
						map[y + j][posx + x] = 9;
					}
				}
			}
		}

		// マップ（すでに入っているブロックも含めた）の横一列の零ブロックをチェックして，
		// 横一列に隙間がない場合，その行を削除
		void clearRows() {
			// Full rows are set to null rather than removed, so the row indexes stay fixed while
			// the loop runs. The rows are packed together further down.
			int clearedLines = 0;

			for (int y = 0; y < mapHeight; y++) {
				boolean full = true;
				for (int x = 0; x < mapWidth; x++) {
					if (map[y][x] == 0) {
						full = false;
						break;
					}
				}

				if (full) {
					map[y] = null;
					clearedLines++;
				}
			}

			// スコア計算
			if (clearedLines > 0) {
				// Points per clear: 1 row gives 5, 2 give 15, 3 give 30, 4 give 100. For example,
				// a three-row clear adds 30 points, 3 lines and 3 levels.
				switch (clearedLines) {
				case 1: // １列消し
					score += 5;
					break;
				case 2: // ２列消し
					score += 15;
					break;
				case 3: // ３列消し
					score += 30;
					break;
				case 4: // ４列消し
					score += 100;
					break;
				default:
					break;
				}

				lines += clearedLines;

				// Level rises by one per cleared row, on top of the one level per locked piece in
				// DROPBLOCK, which also applies the 999 cap afterwards.
				level += clearedLines;
				if (score > 99999) {
					score = 99999;
				}

				// The in-memory best score follows the current score; uploadScore sends this
				// value.
				if (score > highScore) {
					highScore = score;
				}

				changeScore(score,highScore);

				// サウンド再生
				int se = 0;
				if (clearedLines == 4) {
					se = R.raw.se_tetris2;
				} else {
					se = R.raw.se_tetris1;
				}
				sound.startSe(se, 1.0f);

				if (clearedLines == 4) {
					tetrisEffectStart();
				}
			}

			// Copies the surviving rows from the bottom up and fills the top with new empty rows.
			// For example, if rows 18 and 19 clear, row 17 moves to 19, h ends at 1, and rows 0
			// and 1 become empty.
			int[][] map2 = new int[mapHeight][];
			int h = mapHeight - 1;
			for (int y = mapHeight - 1; y >= 0; y--) {
				if (map[y] != null) {
					map2[h] = map[y];
					h--;
				}
			}

			for (int y = 0; y <= h; y++) {
				int[] dmy = new int[mapWidth];
				for (int i = 0; i < mapWidth; i++) {
					dmy[i] = 0;
				}
				map2[y] = dmy;
			}
			map = map2;
		}

		// blockを回転
		int[][] rotate(int[][] block) {
			// Rotates clockwise and swaps the dimensions. The 4x3 vertical bar becomes a 3x4
			// matrix whose row 1 is {1,1,1,1}.
			int width = block[0].length, height = block.length;
			int[][] out = new int[width][];

			for (int j = 0; j < width; j++) {
				out[j] = new int[height];
				for (int i = 0; i < height; i++) {
					out[j][height - i - 1] = block[i][j];
				}
			}
			return out;
		}

		public void startAnime() {
			// Each call starts its own self-reposting DROPBLOCK chain, so it is paired with
			// stopAnime; two calls in a row would leave two chains dropping the piece.
			mHandler.sendEmptyMessage(INVALIDATE);
			mHandler.sendEmptyMessage(DROPBLOCK);

			sound.startBgm(12, 1.0f);
		}

		public void stopAnime() {
			mHandler.removeMessages(INVALIDATE);
			mHandler.removeMessages(DROPBLOCK);

			sound.stopBgm();
		}

		/**
		 * Created on the thread that builds the view, which is the UI thread, so the ticks can
		 * change the views directly.
		 */
		private final Handler mHandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case INVALIDATE:
					invalidate();
					break;
				case DROPBLOCK:
					// One tick moves the piece down a row. If it cannot move, it locks the piece,
					// clears rows and brings in the next piece.
					if (check(block, posx, posy + 1)) {
						posy++;
					} else {
						mergeMatrix(block, posx, posy);
						clearRows();

						// Ends a long-press soft drop at lock time, so the repeat does not carry
						// over to the next piece.
						if (downFlag == 1) {
							dHandler.removeMessages(1);
							downFlag = 0;
						}

						// 初期化
						posx = 4;
						posy = 0;

						level++;
						if(level > 999){
							level = 999;
						}
						changeLevel(level);

						block = nextBlock;
						nextBlock = getBlock();
						nview.drawNextBlock();

						// 移動不可能の場合はゲーム終了
						if (!check(block, posx, posy)) {
							invalidate();

							gameOver();
							return;
						}
						getGhost();
					}
					invalidate();

					Message newMsg = new Message();
					newMsg.what = DROPBLOCK;

					//スピードアップ
					speed = ((level-1) / upLevel) + 1;

					if(speed != nowSpeed){
						nowSpeed = speed;

						addSpeedStar();
						changeBgImage(getImageId()); //背景画像
					}

					// At level 999 the delay is maxSpeed itself. Otherwise the tier is capped at
					// 10, and with startSpeed 1000 and upSpeed 100, tier 3 gives 1000 + 100 - 300
					// = 800 ms.
					if(level == 999){
						speed = 11;
						delay = maxSpeed;
					}else{

						if(speed > 10){
							speed = 10;
						}

						//遅延時間
						delay = startSpeed + upSpeed - (speed * upSpeed);
					}

					//出来上がったメッセージを送ります。
					//delay[ms]間隔
					sendMessageDelayed(newMsg, delay);

					break;
				}
			}
		};

	}

	/**
	 * Draws the upcoming piece from fview.nextBlock. It must be created after the field view, and
	 * it is told to redraw each time a piece locks.
	 */
	private class NextView extends SurfaceView {
		int nextBlockSize = 0;
		int nextHeight = 0;

		int init = 0;

		public NextView(Context context) {
			super(context);
			setWillNotDraw(false);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
		}

		protected void onDraw(Canvas canvas) {

			// On the first draw, the cell size is set to a quarter of the view height so the
			// four-row bar fits. The score labels are also filled in once here.
			if (init == 0) {
				this.nextHeight = getHeight();
				this.nextBlockSize = this.nextHeight / 4;

				init = 1;

				changeScore(score,highScore);
			}

			int[][] block = fview.nextBlock;

			if (block == null) {
				return;
			}

			ShapeDrawable drawable = new ShapeDrawable(new RectShape());

			int my = block.length;
			int mx = block[0].length;

			for (int y = 0; y < my; y++) {
				for (int x = 0; x < mx; x++) {
					int ix = x * nextBlockSize;
					int iy = y * nextBlockSize;
					int b = block[y][x];
					if (b == 0) {
						continue;
					}
					// 外側の縁
					drawable.getPaint().setColor(OUT_BORDER_COLOR[b]);
					drawable.setBounds(ix + 1, iy + 1, ix + nextBlockSize - 2,
							iy + nextBlockSize - 2);
					drawable.draw(canvas);
					// 内側の縁
					drawable.getPaint().setColor(IN_BORDER_COLOR[b]);
					drawable.setBounds(ix + 3, iy + 3, ix + nextBlockSize - 6,
							iy + nextBlockSize - 6);
					drawable.draw(canvas);
					// 塗つぶし
					drawable.getPaint().setColor(BLOCK_COLOR[b]);
					drawable.setBounds(ix + 7, iy + 7, ix + nextBlockSize - 9,
							iy + nextBlockSize - 9);
					drawable.draw(canvas);
				}
			}
		}

		public void drawNextBlock() {
			// postInvalidate only queues a redraw; onDraw then reads the new nextBlock.
			this.postInvalidate();
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		// While paused, it returns false without consuming the event or passing it to the
		// detector.
		if (state == 0) {
			return false;
		}
		gestureDetector.onTouchEvent(event);
		return true;
	}

	public boolean onDown(MotionEvent e) {

		int x = (int) e.getX();
		int y = (int) e.getY();

		gestureX = x;
		gestureY = y;
		// Only the low 32 bits of the clock are kept. Differences taken in onScroll stay correct
		// while they are below about 24 days.
		gestureT = (int) System.currentTimeMillis();

		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		int y2 = (int) e2.getY();

		// ドロップ
		if (y2 - gestureY > 180) {
			fview.clickEvent(5);
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
		// Starts the 80 ms repeat soft drop. The repeat ends on the next single tap up or when the
		// piece locks.
		if (downFlag == 0) {
			dHandler.sendEmptyMessage(1);
			downFlag = 1;
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		int x2 = (int) e2.getX();

		int t2 = (int) System.currentTimeMillis();
		int dt = t2 - gestureT;

		// 左右の移動量が小さい場合は無視
		if ((x2 < gestureX && gestureX - x2 < 50)
				|| (x2 > gestureX && x2 - gestureX < 50)) {
			return true;
		}

		if (dt < 100) {
			return true;
		}

		// 左右にスワイプ
		if (x2 % 3 == 0) {
			if (x2 > gestureX) {
				fview.clickEvent(3);
			} else {
				fview.clickEvent(2);
			}

			gestureX = x2;
		}

		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		// A tap ends a running long-press repeat; otherwise it rotates the piece.
		if (downFlag == 1) {
			dHandler.removeMessages(1);
			downFlag = 0;
		} else {
			if (fview != null) {
				fview.clickEvent(4);
			}
		}

		return false;
	}

	/**
	 * Message 1 soft-drops one row and re-posts itself after 80 ms, until a removeMessages(1) call
	 * stops it. Message 0 does nothing and schedules nothing.
	 */
	private Handler dHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				break;

			default:
				if (msg.what == 1 && fview != null) {
					fview.clickEvent(6);
				}

				Message newMsg = new Message();
				newMsg.what = 1;
				sendMessageDelayed(newMsg, 80);
				break;
			}
		}

	};

	//sound
	private void startSe11() {
		startSe("se11", 0.3f);
	}

	/**
	 * Looks up the raw resource by name; once onDestroy has cleared sound, the call does nothing.
	 */
	private void startSe(String file,float v){
		if (sound != null) {
			//一旦ファイル文字列をリソースから取得
			int id = getId(file, "raw");
			sound.startSe(id,v);
		}
	}

	/**
	 * Type 1 is the start reply and type 2 the background bitmap. Other types, such as the score
	 * upload sent as 3, get no handling here.
	 */
	public void recvRequest(int type,String data,Bitmap bitmap) {
		switch(type){
			case 1:
				recvJson(data);
				break;
			case 2:
				recvImageBg(bitmap);
				break;
		}
	}

	/**
	 * Receives the delayed messages sent by tetrisEffectStart: 1 hides the flash and 2 fades the
	 * text.
	 */
	public void recvMessage(Message msg) {
		switch (msg.what) {
		case 1:
			tetrisEffectEnd();
			break;
		case 2:
			tetrisTextEffectEnd();
			break;
		}

	}
}
