/*
 * Runs a two-player draw-poker round between the user and a CPU opponent on a SurfaceView. A
 * background thread loops over process(), which steps a state machine held in gameState: entry
 * bet, deal, CPU bet, user bet, card exchange, second betting turn, showdown and result. Each pass
 * then draws through mGraphMain. Touch handlers on the UI thread change the same fields (bets,
 * coin and card flags, gameState), and per-slot flag arrays carry coin and card animations that
 * process() advances one step per pass. The user's balance, the CPU settings and the entry price
 * come from an HTTP server; sendGameData reports each bet and the result, and onHTTPResult writes
 * back the server balance and sets compConnectFlag so the state machine can continue.
 */
package com.example.pokergame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.URLDecoder;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

/**
 * Runnable supplies the game thread body, SurfaceHolder.Callback starts and stops that thread with
 * the surface, and HTTPLib.HTTPResultHandler delivers server replies to onHTTPResult.
 */
public class GameScreen extends SurfaceView implements Runnable,
        SurfaceHolder.Callback, HTTPLib.HTTPResultHandler {

	/**
	 * PLAYER and CPU index the first dimension of every per-side array. MAX_PLAYER * MAX_HAND = 10
	 * is the total card count used when dealing and collecting.
	 */
	static final int MAX_PLAYER = 2;
	static final int MAX_HAND   = 5;
	static final int PLAYER     = 0;
	static final int CPU        = 1;

	/**
	 * Top-left anchors of each side's own coin stack, set in InitCoin from the screen scale.
	 */
	float ENEMY_COIN_POS_X;
	float MY_COIN_POS_X;
	float ENEMY_COIN_POS_Y;
	float MY_COIN_POS_Y;
	/**
	 * Coins whose x centre is below this value count as sitting in a side's own stack; coins at or
	 * beyond it count as being in the bet area. surfaceCreated sets it to 200 scaled design
	 * pixels.
	 */
	float LEFT_SIDE = 0;

	// ゲームの状態ステイト定数
	static final int FIRST_STATE = 0;
	/**
	 * process() switches on these values. A round runs FIRST, SET_CARD, CHOICE_CPU_STATE1,
	 * CHOICE_USER_STATE1, SELECT_CARD, CHANGE_CARD, CHOICE_USER_STATE2 and CHOICE_CPU_STATE2 in
	 * either order, then OPEN_CARD and RESULT.
	 */
	static final int SET_CARD_STATE = 1;
	static final int CHOICE_CPU_STATE1 = 2;
	static final int CHOICE_USER_STATE1 = 3;
	static final int SELECT_CARD_STATE = 4;
	static final int CHANGE_CARD_STATE = 5;
	static final int CHOICE_CPU_STATE2 = 6;
	static final int CHOICE_USER_STATE2 = 7;
	static final int OPEN_CARD_STATE = 8;
	static final int RESULT_STATE = 9;
	/**
	 * Values stored in CPUChoice. InitData and the end of CHOICE_CPU_STATE1 reset it to 0, which
	 * is CPU_CALL.
	 */
	static final int CPU_CALL = 0;
	static final int CPU_BET = 1;
	static final int CPU_FOLD = 2;
	/**
	 * Indexes into dialogPosX and dialogPosY. Index 0 holds the dialog centre; 1 and 2 hold the
	 * top-left corners of the two answer buttons.
	 */
	static final int DIALOG_YES = 1;
	static final int DIALOG_NO = 2;

	// button用
	static final int DECIDE_BUTTON = 0;
	/**
	 * DECIDE_BUTTON, RULE_BUTTON and GAME_OVER_BUTTON index the three-element buttonPosX,
	 * buttonPosY and dispButtonFlag arrays.
	 */
	static final int RULE_BUTTON = 1;
	static final int GAME_OVER_BUTTON = 2;
	static final int FOLD_BUTTON = 3;

	// 敵の表情用
	static final int ENEMY_FACE_ENJOY = 1;
	/**
	 * Values for faceKind. process() uses 0 as the neutral face whenever it resets the expression.
	 */
	static final int ENEMY_FACE_ANGRY = 2;
	static final int ENEMY_FACE_SAD   = 3;

	// ゲームの状態ステイト変数
	int gameState = FIRST_STATE;

	// CPUトークの種類の上限
	static final int MAX_CPU_TALK_KIND = 100;

	// 汎用カウンター
	int waitCount = 0;

	// キャラの性格（設定番号）
	int enemyKind = 0;
	// プレイヤー強さランク（CPUの強さ）
	int CPUStrong = 0;
	// 入室料
	int priceSeat = 0;
	// お互いの賭け金上限
	int MAX_BET = 0;

	// 手持ち金　現在のコインの枚数表示用
	int nowPosseMoney      = 0;
	// 今回の賭け金
	int nowBetMoney        = 0;
	/**
	 * firstBetMoney marks the stake already committed before the current user turn. onTouchCoin
	 * lets the player take coins back only while nowBetMoney is above it, and ShineCoin highlights
	 * bet-area coins only in that case.
	 */
	int nowBetMoneyCPU     = 0;
	int firstBetMoney      = 0;
	int firstBetMoneyCPU   = 0;
	// それぞれの手役
	int playerHand = 0;
	/**
	 * Hand ranks as GetHandName names them: 0 is no pair, 1 one pair, and so on up to 10, five of
	 * a kind.
	 */
	int CPUHand    = 0;

	// 手役の名前を表示して良いかどうか
	boolean[] dispHandNameFlag = new boolean[MAX_PLAYER];

	// 今回ゲット（失った）コイン数
	int getCoin;

	// ゲーム中のメインテキスト表示用フラグ
	boolean dispMainTextFlag;

	// ダイアログ表示用フラグ
	boolean dispDialogFlag;

	// CPU側の判定を処理（0コール　1ベット　2フォールド）
	int CPUChoice = 0;

	// 敵の顔の種類
	int faceKind = 0;

	// はったり　強弱（0弱い、1普通、2強い）
	int bluffKind = 0;

	// 勝ち負けの受け取り（1勝ち、2負け）
	int gameResult;

	static final int mOS_info = 0;
	static final int mVer_info = 2;

	// 画面のX、Y幅
	int mScreenWidth;
	int mScreenHeight;

	/**
	 * Ratios of the real surface to a 1025 x 640 design layout. Every position and size is a
	 * design-pixel value multiplied by one of these.
	 */
	float mScaleHeight;
	float mScaleWidth;

	// カード回収SE用フラグ
	boolean soundFlag;
	// カード配布SE用フラグ
	boolean NoSoundFlag;

	// 次のゲームステイト
	int nextGameState;

	// 現在のカードの枚数（カード移動時）
	int moveCardNum;
	// 前回の自分の手役名　比較用
	int prePlayerHand;

	// 敵表情セーブ
	int saveFaceKind;
	/**
	 * Last face and character sent to mGraphMain.SetCPUFace, so run() calls it only when either
	 * value changes.
	 */
	int saveEnemyKind;

	// ゴールの番号
	int goalCardNum;

	String mFPSLabel;

	Paint mFPSPaint;
	PokerActivity mActivity;
	Handler mHandler;
	SurfaceHolder mHolder;
	/**
	 * Derived from the current time in surfaceCreated. sendGameData sends its low 16 bits with
	 * every request.
	 */
	private int mGameID;
	private int mPlayerID;

	Thread mGameThread;
	/**
	 * Volatile because the UI thread clears it in gameExit while the game thread polls it in
	 * run().
	 */
	volatile boolean mGameRunning;
	private volatile boolean mSuspending;
	long mPrevFPSCountNS;
	Bitmap mBodyImage;
	Bitmap mFaceImage;

	// HTTP関係
	private HTTPLib mHTTPLib;

	// JSON サーバーURI定数
	static final String INIT_URI = "http://acme.example/api/p_open.php";
	/**
	 * onHTTPResult tells replies apart by whether the request address contains one of these
	 * strings.
	 */
	static final String START_URI = "http://acme.example/api/p_start.php";
	static final String START2_URI = "http://acme.example/api/p_start2.php";
	static final String RESULT_URI = "http://acme.example/api/p_end.php";

	// サーバー通信完了フラグ
	boolean compConnectFlag;
	private int mSettingVal;

	// float集
	float[] dialogPosX = new float[3];
	/**
	 * Filled by InitDialog; onTouchDialog hit-tests indexes 1 and 2 as rectangles of
	 * DIALOG_BUTTON_X by DIALOG_BUTTON_Y.
	 */
	float[] dialogPosY = new float[3];
	float DIALOG_BUTTON_X;
	float DIALOG_BUTTON_Y;
	// コインの位置　添え字　0ユーザー 1CPU
	float[][] coinPosX = new float[MAX_PLAYER][20];
	/**
	 * Centre coordinates of 20 coin slots per side, so each side can show at most 20 coins. Slot 0
	 * is the bottom of a stack.
	 */
	float[][] coinPosY = new float[MAX_PLAYER][20];
	// 同じ位置での表示順番を決める（0一番下　19一番上）
	int[][] coinPosZ   = new int[MAX_PLAYER][20];
	// コイン画像のサイズ
	float COIN_SIZE_X  = 0;
	/**
	 * Coin image size in screen pixels, 45 design pixels scaled on each axis. Hit tests and centre
	 * offsets use it.
	 */
	float COIN_SIZE_Y  = 0;
	// コイン画像を返す時用のフラグ
	boolean[][] moveReturnCoinFlag = new boolean[MAX_PLAYER][20];
	// 結果表示時のコイン移動フラグ
	boolean[][] moveResultCoinFlag = new boolean[MAX_PLAYER][20];
	// 今表示されているか調べる
	boolean[] dispPlayerCoinFlag = new boolean[20];
	// ベットが成功してコインを移動する時に使用
	boolean[][] moveCoinFlag = new boolean[MAX_PLAYER][20];
	// コイン移動 で使用
	boolean moveAllCoinFlag    = false;
	// コインの表示フラグ
	boolean[][] dispCoinFlag   = new boolean[MAX_PLAYER][20];
	// 使用コインをコピーするフラグ
	boolean copyCoinFlag = false;
	// フラグコピー用
	boolean[][] tempMoveCoinFlag = new boolean[MAX_PLAYER][20];
	// SE用（タイミング判定）
	boolean[][] soundCoinTiming = new boolean[MAX_PLAYER][20];

	// 上乗せ済みフラグ（CPU側はフォールド禁止）
	boolean[] noDropFlag = new boolean[MAX_PLAYER];

	// コインの点滅フラグ
	boolean[] shineCoinFlag = new boolean[20];

	// カードの位置
	float[][] cardPosX  = new float[MAX_PLAYER][MAX_HAND];
	float[][] cardPosY  = new float[MAX_PLAYER][MAX_HAND];
	// カード画像のサイズ
	float CARD_SIZE_X   = 0;
	float CARD_SIZE_Y   = 0;
	// カードの表示・非表示フラグ
	boolean[][] dispCardFlag   = new boolean[MAX_PLAYER][MAX_HAND];
	// カード選択フラグ
	boolean[][] selectCardFlag = new boolean[MAX_PLAYER][MAX_HAND];
	// カードの交換枚数
	int[] changeCardNum = new int[MAX_PLAYER];
	// カードの点灯フラグ
	boolean[] shineCardFlag = new boolean[MAX_HAND];

	// ボタンの位置
	float[] buttonPosX  = new float[3];
	float[] buttonPosY  = new float[3];
	// ボタンサイズ
	float   BUTTON_SIZE_X;
	float   BUTTON_SIZE_Y;
	// ボタンの表示・非表示フラグ
	boolean[] dispButtonFlag   = new boolean[3];
	boolean   dispShineButtonFlag;
	
	// エラーが発生した場合 true
	boolean errorFlag;
	
	/**
	 * During a won result, each CPU coin slot's reserved destination slot in the player's stack,
	 * or -1 when none is reserved. MoveResultCoin fills and clears it.
	 */
	int[] saveResultCoinNum = new int[20];
	
	Card mCard;

	/**
	 * Builds the drawing helper and the card model around this view, then registers for surface
	 * callbacks; nothing else starts until surfaceCreated runs.
	 */
	public GameScreen(PokerActivity Activity) {
		super(Activity);
		mActivity = Activity;
		mHandler = new Handler();
		mGraphMain = new GraphMain(this);
		mCard = new Card(this);
		getHolder().addCallback(this);
		mProcessCount = 0;
		mCoinReturnWait = 0;
	}

	// -------------------------------------------------------
	public PokerActivity getMainActivity() {
		return mActivity;
	}

	/**
	 * Setup order matters: measure and scale first, load the background, draw one frame, start the
	 * loop thread, then ask the server for parameters and reset round data.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		mScreenWidth  = getWidth();
		mScreenHeight = getHeight();
		
		// On a 2050 x 1280 surface both factors come to 2.0, so every design coordinate doubles.
		mScaleWidth   = mScreenWidth / 1025.0f;
		mScaleHeight  = mScreenHeight / 640.0f;

		// コインがベットするのに使う座標を設定（デバイスの幅x割合）
		LEFT_SIDE    = 200.0f * mScaleWidth;

		//背景画像の縦横を調べる
		if (mScreenWidth > mScreenHeight) {
			@SuppressWarnings("unused")
			int width = mScreenHeight;
		} else {
			@SuppressWarnings("unused")
			int width = mScreenWidth;
		}
		// The background is stretched to exactly the surface size, ignoring aspect ratio.
		loadBodyImage(mScreenWidth, mScreenHeight);

		//自クラスの初期化
		mGraphMain.InitImage(mBodyImage);
		mGraphMain.init();

		//描画ツールの初期化
		mFPSPaint = new Paint();
		mFPSPaint.setStyle(Paint.Style.FILL);
		mFPSPaint.setARGB(255, 128, 128, 128);
		mFPSPaint.setTextSize(24);

		//ゲーム状態の初期化
		mSuspending = false;
		//ゲームスレッドの開始前に初期描写しておく
		Canvas cv = holder.lockCanvas();
		// Draws one frame before the loop thread exists, so the surface is not left blank until
		// the first pass.
		gameDraw(cv);
		holder.unlockCanvasAndPost(cv);
		mGameRunning = true;
		
		errorFlag = false;
		
		// mGameRunning is set before the thread starts, so run()'s while condition holds on its
		// first check.
		mGameThread = new Thread(this);
		mGameThread.start();

		// ゲームの開始
		mActivity.startBGM();
		// ゲームIDを作成　現在時刻から作る
		long ctm = new Date().getTime();
		// The millisecond clock modulo 0x7fff gives an ID from 0 to 32766. For example, 1000000 ms
		// leaves 1000000 - 30 * 32767 = 16990.
		ctm %= (0x7fff);
		mGameID = (int)ctm;
		// The parameter request is issued before InitData. The reply arrives later through
		// onHTTPResult, which accepts it only while gameState is still FIRST_STATE.
		loadInitParam();
		InitData();
	} // ------------------------------------------------------------------------

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	// ------------------------------------------------------------------------
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the loop thread whenever the surface goes away, so it never locks a canvas on a
		// dead surface.
		gameExit();
	}

	// ------------------------------------------------------------------------
	// 背景画像をメモリーに読み込む
	private void loadBodyImage(int width, int height) {
		// Decodes the full-size drawable, keeps a copy scaled to the surface, and recycles the
		// original at once to free its memory.
		Bitmap bgImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.back_ground);
		mBodyImage = Bitmap.createScaledBitmap(bgImage, width, height, true);
		bgImage.recycle();
	} // ------------------------------------------------------------------------

	// ーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーー
	// ゲームのデータ系を初期化
	// ーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーー

	public void InitData() {
		// ゲームステートの初期化
		gameState      = FIRST_STATE;
		// InitData returns every per-round field to its start value. It runs from surfaceCreated
		// and again on rematch and fold. It never touches nowPosseMoney, enemyKind, CPUStrong,
		// priceSeat or MAX_BET, which carry over between rounds.
		waitCount      = 0;
		
		// サーバー通信が完了するまで false
		compConnectFlag = false;

		// 賭け金の初期化
		nowBetMoney    = 0;
		nowBetMoneyCPU = 0;
		firstBetMoney  = 0;
		firstBetMoneyCPU = 0;
		
		mGraphMain.SetBetMoneyText("0");
		mGraphMain.SetBetMoneyCPUText("0");
		
		getCoin        = 0;
		
		// それぞれの手役
		playerHand = 0;
		CPUHand = 0;
		
		dispMainTextFlag = true;
		dispDialogFlag = false;
		
		// CPUの判定をリセット
		CPUChoice = 0;
		
		faceKind = 0;
		bluffKind = 0;
		
		// 勝ち負け判定の初期化
		gameResult = 0;
		
		moveCardNum = 0;
		
		prePlayerHand = 0;
	
		// 次のゲームステイトをリセット
		nextGameState = 0;
		
		goalCardNum = 0;

		soundFlag = false;
		
		NoSoundFlag = false;

		// 前の顔をセーブ
		saveFaceKind = 0;
		saveEnemyKind = 0;
		
		// InitCoin reads nowPosseMoney to decide which player coins are visible, so the balance
		// must be set before InitData for the stack to show correctly. mGraphMain.init runs last,
		// after all data is reset.
		InitCoin();
		InitButton();
		InitCard();
		mCard.Init();
		InitText();
		
		InitDialog();
		
		mGraphMain.init();
	} // ------------------------------------------------------------------------

	// ーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーー
	// 各オブジェクトの表示座標
	// ーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーー
	// コイン
	public void InitCoin() {
		// コインのフラグ、座標の初期化
		MY_COIN_POS_X     = 20.0f  * mScaleWidth;
		// The player's stack sits near the bottom-left corner and the CPU's higher up near the
		// left, both measured from design coordinates.
		MY_COIN_POS_Y     = (float)mScreenHeight - (100.0f * mScaleHeight);
		ENEMY_COIN_POS_X  = 150.0f  * mScaleWidth;
		ENEMY_COIN_POS_Y  = 130.0f * mScaleHeight;
		// コインの積み重ね幅
		float space_xy = 5.0f * mScaleHeight;

		// コインのサイズ
		COIN_SIZE_X = 45.0f * mScaleWidth;
		COIN_SIZE_Y = 45.0f * mScaleHeight;

		// コインの動きの状態の初期化
		moveAllCoinFlag = false;
		copyCoinFlag    = false;
		for (int kind = 0; kind < MAX_PLAYER; kind++) {

			// 人毎にコインの座標を設定
			for (int num = 0; num < 20; num++) {

				// コインの座標を設定
				if (kind == 0) {
					// Each slot sits 5 scaled pixels higher than the one below it, offset by half
					// a coin to get its centre. At scale 1.0, slot 3 is 15 pixels above slot 0.
					coinPosX[kind][num] = MY_COIN_POS_X + (COIN_SIZE_X / 2.0f);
					coinPosY[kind][num] = MY_COIN_POS_Y - (num * space_xy)
							+ (COIN_SIZE_Y / 2.0f);
				} else {
					coinPosX[kind][num] = ENEMY_COIN_POS_X
							+ (COIN_SIZE_X / 2.0f);
					coinPosY[kind][num] = ENEMY_COIN_POS_Y - (num * space_xy)
							+ (COIN_SIZE_Y / 2.0f);
				}
				moveReturnCoinFlag[kind][num] = false;

				moveCoinFlag[kind][num] = false;

				if (kind == 0) {
					// 手持ち金以上の場合は表示しない
					if (num < nowPosseMoney) {
						// Only the first nowPosseMoney player slots are shown, capped by the 20
						// slots; a balance of 25 still shows 20 coins. The CPU always shows all
						// 20.
						dispCoinFlag[0][num] = true;
					} else {
						dispCoinFlag[0][num] = false;
					}
				} else {
					dispCoinFlag[kind][num] = true;
				}

				tempMoveCoinFlag[kind][num] = false;

				// Draw order starts equal to the slot index; MoveCoin and MoveResultCoin reassign
				// it as coins change piles.
				coinPosZ[kind][num] = num;

				shineCoinFlag[num] = false;

				soundCoinTiming[kind][num] = false;
				
				moveResultCoinFlag[kind][num] = false;
				dispPlayerCoinFlag[num] = false;
			
				saveResultCoinNum[num] = -1;
			}
		}
	} // ------------------------------------------------------------------------

	// トランプ以外のボタン座標やサイズ初期設定
	public void InitButton() {
		// ボタンの座標を設定
		BUTTON_SIZE_X = 120.0f * mScaleWidth;
		BUTTON_SIZE_Y = 43.0f * mScaleHeight;
		for (int num = 0; num < 3; num++) {
			// All three buttons are right-aligned, their left edge one button width from the
			// screen edge.
			buttonPosX[num] = (float)mScreenWidth - BUTTON_SIZE_X;
			dispButtonFlag[num]   = true;
		}

		//一番上のボタンの初期座標を設定
		buttonPosY[0] = mScreenHeight / 2;
		// Button 0 starts at mid-height; the other two sit 3.5 and 5.5 button heights lower.
		buttonPosY[1] = (mScreenHeight / 2) + (BUTTON_SIZE_Y * 3.5f);
		buttonPosY[2] = (mScreenHeight / 2) + (BUTTON_SIZE_Y * 5.5f);
		// 押すと点滅のボタンの点滅時ONOFFフラグ
		dispShineButtonFlag = false;
		mGraphMain.ChangeFoldButton(false);
	} // ------------------------------------------------------------------------

	// カードの座標やフラグを初期化
	public void InitCard() {
		// カード画像のサイズを設定
		CARD_SIZE_X = 120.0f * mScaleWidth;
		CARD_SIZE_Y = 168.0f * mScaleHeight;
		for (int kind = 0; kind < MAX_PLAYER; kind++) {
			for (int num = 0; num < MAX_HAND; num++) {
				// 画面右端に配置
				cardPosX[kind][num] = mScreenWidth;
				cardPosY[kind][num] = 0;
				shineCardFlag[num] = false;
				dispCardFlag[kind][num] = true;
				// Shows every card slot face-down before a new deal.
				mGraphMain.SetCardGraph(false, kind, num, 0);
			}
			dispHandNameFlag[kind] = false;
			changeCardNum[kind] = 0;
			// Clears the flags that block a fold after a raise, so each round starts with folding
			// allowed.
			noDropFlag[kind] = false;
		}
	} // ------------------------------------------------------------------------

	// テキスト表示データを初期化
	public void InitText() {
		mGraphMain.SetMainText(GetMainText(1));
		for (int num = 0; num < MAX_PLAYER; num++) {
			mGraphMain.SetHandText(num, GetHandName(num));
		}
		mGraphMain.SetMoneyText("0");
		mGraphMain.SetBetMoneyText("0");
		mGraphMain.SetBetMoneyCPUText("0");
	} // ------------------------------------------------------------------------

	// ダイアログ関係を初期化
	public void InitDialog() {
		DIALOG_BUTTON_X = 100.0f * mScaleWidth;
		DIALOG_BUTTON_Y = 42.0f * mScaleHeight;
		// The two answer buttons sit one button height below the centre: the first 1.5 button
		// widths left of centre, the second half a width right of it.
		dialogPosX[0] = mScreenWidth / 2;
		dialogPosY[0] = mScreenHeight / 2;
		dialogPosX[1] = (mScreenWidth / 2) - (DIALOG_BUTTON_X * 1.5f);
		dialogPosY[1] = (mScreenHeight / 2) + DIALOG_BUTTON_Y;
		dialogPosX[2] = (mScreenWidth / 2) + (DIALOG_BUTTON_X * 0.5f);
		dialogPosY[2] = (mScreenHeight / 2) + DIALOG_BUTTON_Y;
	} // ------------------------------------------------------------------------

	// 所持金と設定番号を取得するリクエストを送信
	public void loadInitParam() {
		// セッションIDを取得
		String seSSID = mActivity.getSessionID();
		// Without a session ID no request is sent; the session error dialog closes the activity.
		if (seSSID == null || seSSID.length() < 1) {
			// セッションエラー
			serverError(0);
		} else {
			mHTTPLib = new HTTPLib(this);
			// Builds the same address as INIT_URI plus a query, so onHTTPResult's substring match
			// routes the reply to onInitParamLoaded.
			String se_str = "http://acme.example/api/p_open.php?PHPSESSID=";

			se_str += seSSID;
			se_str += "&lang=" + mActivity.lang;
			mHTTPLib.get(se_str);
		}
	} // ------------------------------------------------------------------------

	// エラーが起きた場合
	// type 0 初期データ取得時、1 メインループ中、2 ゲーム終了時
	private void serverError(int type) {
		// Type 0 reports a session error. Types 1 and 2 share the generic "-8" dialog, because
		// case 1 falls through into case 2. Any other type shows nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		String title = "エラー";
		String alertText = "終了";
		if (mActivity.lang.equals("en")) {
			title = "Error";
			alertText = "Close";
		}

		switch (type) {
		case 0:

			builder.setTitle(title);

			// Only "ja" and "en" get a message; any other language shows the title with no text.
			if (mActivity.lang.equals("ja")) {
				builder.setMessage("セッションエラー");
			} else if (mActivity.lang.equals("en")) {
				builder.setMessage("Session Error");
			}
			builder.setCancelable(false);
			builder.setPositiveButton(alertText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 終了
					exitGame();
				}
			});
			builder.show();
			break;
		case 1:
			// メイン描写中
		case 2:
			// エラー

			builder.setTitle(title);
			builder.setMessage("Error code:-8");
			builder.setCancelable(false);
			builder.setPositiveButton(alertText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 終了
					exitGame();
				}
			});
			builder.show();
			break;
		}
	} // ------------------------------------------------------------------------

	/**
	 * Close ends the activity only while errorFlag is false. Once a category-2 server error has
	 * set errorFlag, the dialog closes and the screen stays up with the decide button hidden.
	 */
	public void appExitWidthDialog(String title, String message) {
		String closeLabel = "終了";
		if (mActivity.lang.equals("en")) {
			closeLabel = "Close";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(closeLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 終了
				if (!errorFlag) {
					exitGame();
				}
			}
		});
		builder.show();
	}

	/**
	 * メダル無し
	 */
	private void initNoMedal() {
		// Shown when the balance is below 1. Closing it finishes the activity, since a round
		// cannot be entered without coins.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		String closeLabel = "終了";
		if (mActivity.lang.equals("en")) {
			closeLabel = "Close";
		}
		if (mActivity.lang.equals("ja")) {
			builder.setTitle("メダルがありません");
			builder.setMessage("王様のメダルがありません。ACMEスロット終了後にフィールドで入手可能です。");
		} else if (mActivity.lang.equals("en")) {
			builder.setTitle("no medal");
			builder.setMessage("return to menu");
		}
		builder.setCancelable(false);
		builder.setPositiveButton(closeLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 終了
				exitGame();
			}
		});
		builder.show();
	}

	
	// エラーコード分解
	private String[] getErrorInfo(String se) {
		// Expects the text after "ng:" as colon-separated fields: three integers, a URL-encoded
		// title, and an optional URL-encoded message. For example, "7:1:02:Ttl:Msg" yields
		// {"7","1","2","Ttl","Msg"}. The integers are re-printed through parseInt, so "02" becomes
		// "2", which is what callers compare against.
		if (se == null || se.length() < 5) {
			return null;
		}
		
		String[] sList = se.split(":");
		if (sList.length < 4) {
			return null;
		}
		
		// 文字列要素の作成
		String[] sRet = new String[5];
		
		// 数値
		try {
			sRet[0] = String.valueOf(Integer.parseInt(sList[0]));
			sRet[1] = String.valueOf(Integer.parseInt(sList[1]));
			sRet[2] = String.valueOf(Integer.parseInt(sList[2]));
		} catch(Exception e) {
			return null;
		}
		
		// エラータイトル、内容
		if (sList[3] == null || sList[3].length() < 1) {
			sRet[3] = null;
		} else {
			try {
				sRet[3] = URLDecoder.decode(sList[3], "UTF8").toString();
			} catch(Exception e) {
				sRet[3] = null;
			}
		}
		
		// 内容が空の場合は split で要素が省かれる
		if (sList.length < 5 || sList[4] == null || sList[4].length() < 1) {
			sRet[4] = null;
		} else {
			try {
				sRet[4] = URLDecoder.decode(sList[4], "UTF8").toString();
			} catch(Exception e) {
				sRet[4] = null;
			}
		}
		return sRet;
	}
	
	/**
	 * 初期パラメータの受信処理
	 */
	public boolean onInitParamLoaded(String se_response) {
		// Returns true only when every field parses and the balance is at least 1. Each false path
		// shows a dialog that can end the activity.
		if (se_response == null) {
			serverError(0);
			return false;
		}
		// エラー判定
		if (se_response.startsWith("ng:")) {
			String[] sList = getErrorInfo(se_response.substring(3));
			if (sList == null) {
				appExitWidthDialog("Error", "Error Code:-5");
				return false;
			}
			
			// Field 1 selects the error category. Category "1" always stops here, showing the
			// server's own title and message only for subcode "2". Category "2" with subcode "1"
			// shows server text as given. Every other combination falls to the generic error.
			if ("1".equals(sList[1])) {
				if ("2".equals(sList[2]) && sList[3] != null && sList[4] != null) {
					appExitWidthDialog(sList[3], sList[4]);
				} else {
					appExitWidthDialog("Error", "Error Code:-6");
				}
				// 終了
				return false;
			} else if ("2".equals(sList[1])) {
				if ("1".equals(sList[2])) {
					appExitWidthDialog(sList[3], sList[4]);
					return false;
				}
			}
			serverError(1);
			return false;
		}
		
		// エラーがなく 正常時
		JSONObject mJson;
		try {
			mJson = new JSONObject(se_response);
		} catch (Exception e) {
			// JSONでない場合
			serverError(0);
			return false;
		}

		// ID
		int userID = -1;
		try {
			// -1 serves as the failure sentinel, so a server ID of -1 is rejected the same way as
			// a missing one.
			userID = mJson.getInt("id");
		} catch (Exception e) {
			serverError(0);
			return false;
		}
		if (userID == -1) {
			// IDエラー
			serverError(0);
			return false;
		}

		// 所持数 medal
		int medal = -1;
		try {
			// An empty catch leaves medal at -1, which the next check turns into a session error.
			medal = mJson.getInt("medal");
		} catch (Exception e) {
		}
		if (medal == -1) {
			serverError(0);
			return false;
		}

		// 設定番号
		enemyKind = -1;
		try {
			// enemyKind, CPUStrong, priceSeat and MAX_BET are stored as they parse. A failure
			// further down leaves the earlier ones already set; only mPlayerID and nowPosseMoney
			// wait until every field passes.
			enemyKind = mJson.getInt("setting");
		} catch (Exception e) {
			enemyKind = -1;
		}
		if (enemyKind == -1) {
			// 取得エラー
			serverError(0);
			return false;
		}

		
		// 強さ
		CPUStrong = -1;
		try {
			CPUStrong = mJson.getInt("setting2");
		} catch (Exception e) {
			CPUStrong = -1;
		}
		if (CPUStrong == -1) {
			// 取得エラー
			serverError(0);
			return false;
		}

		// 入室料 price_seat
		priceSeat = -1;
		try {
			priceSeat = mJson.getInt("price_seat");
		} catch (Exception e) {
			priceSeat = -1;
		}
		if (priceSeat == -1) {
			// 取得エラー
			serverError(0);
			return false;
		}
				
		// 上限金額 max_bet
		MAX_BET = -1;
		try {
			MAX_BET = mJson.getInt("max_bet");
		} catch (Exception e) {
			MAX_BET = -1;
		}
		if (MAX_BET == -1) {
			// 取得エラー
			serverError(0);
			return false;
		}

		// プレイヤーIDをセット
		mPlayerID = userID;
		// 所持数をセット
		nowPosseMoney = medal;
		
		// 所持数表示
		for (int num = 0; num < 20; num++) {
			if (num < nowPosseMoney) {
				dispCoinFlag[0][num] = true;
			} else {
				dispCoinFlag[0][num] = false;
			}
		}
		// 所持数が1未満の場合
		if (nowPosseMoney < 1) {
			initNoMedal();
			return false;
		}
		
		return true;
	} // ------------------------------------------------------------------------

	// ーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーー
	// リクエストのエンコード
	// ーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーー
	private boolean sendGameData(int iSet) {
		// 送信用数値を作成
		String sendUri = "";
		// Packs the request into four 32-bit words sent as hex. Word 1 holds the player ID's low
		// 24 bits. Word 2 holds the game ID's low 16 bits plus a per-state value. Word 3 holds the
		// balance; word 4 is fixed.
		int data1 = 0;
		int data2 = 0;
		int data3 = 0;
		int data4 = 0;
		data1 = mPlayerID & 0xffffff;
		
		// The endpoint and the content of word 2 follow gameState at the moment of the call, so
		// callers must set or keep the state first. The entry bet switches to SET_CARD_STATE
		// before calling, and the fold dialog switches to RESULT_STATE before calling.
		switch (gameState) {
		case SET_CARD_STATE:
			// The game ID fills bits 0-15 and iSet bits 16-19, so only its low 4 bits survive.
			// With game ID 0x1234 and iSet 3, data2 is 0x00031234; an iSet of 16 would add
			// nothing.
			data2 = mGameID & 0xffff;
			data2 |= (iSet << 16) & 0xf0000;
			sendUri = START_URI;
			break;
		case CHOICE_USER_STATE1:
		case CHOICE_USER_STATE2:
			data2 = mGameID & 0xffff;
			data2 |= (iSet << 16) & 0xf0000;
			sendUri = START2_URI;
			break;
		case RESULT_STATE:
			data2 = mGameID & 0xffff;
			// getCoin takes bits 16-30. A loss of 5 shifts to 0xFFFB0000 and masks to 0x7FFB0000,
			// so a negative value keeps its low 15 bits.
			data2 |= (getCoin << 16) & 0x7fff0000;
			sendUri = RESULT_URI;
			break;
		// Any other state leaves the base address empty and word 2 at zero.
		default:
			sendUri = "";
			data2 = 0;
			break;
		}
		// 所持金
		data3 = nowPosseMoney & 0x7fffffff;
		// 固定値
		data4 = 912345676;
		// 16進文字列に変換
		String s_a = Integer.toHexString(data1 ^ 0x36614a4e);
		String s_b = Integer.toHexString(data2 ^ 0x36614a4e);
		String s_c = Integer.toHexString(data3 ^ 0x36614a4e);
		String s_d = Integer.toHexString(data4);

		// 文字数が8文字未満なら0で調整
		while (s_a.length() < 8) {
			s_a = "0" + s_a;
		}
		while (s_b.length() < 8) {
			s_b = "0" + s_b;
		}
		while (s_c.length() < 8) {
			s_c = "0" + s_c;
		}
		while (s_d.length() < 8) {
			s_d = "0" + s_c;
		}
		// The query reads a, b, c and d, each followed by its 8-digit word, then the language
		// code.
		sendUri += "?param=" + "a" + s_a + "b" + s_b + "c" + s_c + "d" + s_d;
		//送信
		sendUri += "&lang=" + mActivity.lang;
		// A fresh HTTPLib is created per request; its reply comes back through onHTTPResult with
		// the full request address.
		mHTTPLib = new HTTPLib(this);
		mHTTPLib.get(sendUri);
		return true;
	} // ------------------------------------------------------------------------

	// ーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーー
	// リクエスト結果を受け取る
	// ーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーーー
	public void onHTTPResult(String sUrl, int resCode, byte[] mData) {
		//エラー
		if (sUrl == null) {
			// Replies without a request address are dropped.
			return;
		}
		String s_result = null;
		if (mData != null && mData.length > 0) {
			// The body is decoded with the platform default charset; an empty body stays null and
			// counts as a failure below.
			s_result = new String(mData);
		}
		
		// resCode 0 is treated as success. An initial-parameter failure is reported only while
		// still in FIRST_STATE; late replies in any other state are ignored.
		if (sUrl.indexOf(INIT_URI) >= 0) {
			// ユーザー情報
			if (resCode != 0 || s_result == null) {
				if (gameState == FIRST_STATE) {
					onInitParamLoaded(null);
				}
				return;
			}
			// ステイトチェック
			if (gameState == FIRST_STATE) {
				// 開始時
				if (!onInitParamLoaded(s_result)) {
					return;
				}
			} else {
				return;
			}
		} 
		
		// 普通リクエスト
		if (sUrl.indexOf(START_URI) >= 0 || sUrl.indexOf(START2_URI) >= 0) {
			// A body of 3 characters or fewer cannot hold the 3-character prefix plus content.
			if (resCode != 0 || s_result == null || s_result.length() < 4) {
				serverError(1);
				return;
			}
			// エラー判定
			if (s_result.startsWith("ng:")) {
				String[] sList = getErrorInfo(s_result.substring(3));
				if (sList == null) {
					appExitWidthDialog("Error", "Error Code:-1");
					return;
				}
				// Category "1" shows an exit dialog. Category "2" sets errorFlag and hides the
				// decide button, freezing the round while still letting the player read the
				// server's message.
				if ("1".equals(sList[1])) {
					if ("2".equals(sList[2]) && sList[3] != null && sList[4] != null) {
						appExitWidthDialog(sList[3], sList[4]);
					} else {
						appExitWidthDialog("Error", "Error Code:-2");
					}
				} else if ("2".equals(sList[1])) {
					if ("1".equals(sList[2])) {
						appExitWidthDialog(sList[3], sList[4]);
					}
					errorFlag = true;
					dispButtonFlag[0] = false;
				}
				return;
			}
			
			// 本文
			int i_medal = -1;
			// The first 3 characters are skipped whatever they are, and the rest is split on
			// colons: field 1 is the masked hex balance, field 2 the CPU strength in decimal.
			String[] sList = s_result.substring(3).split(":");
			if (sList.length < 4) {
				serverError(1);
				return;
			}
			// 所持数値セット
			try {
				// The hex value is XORed with a second fixed mask to recover the balance.
				i_medal = Integer.parseInt(sList[1], 16) ^ 0x3a551468;
			} catch (Exception e) {
			}
			
			// 強さ強度
			try {
				// A non-numeric strength field leaves the previous CPUStrong in place.
				CPUStrong = Integer.parseInt(sList[2]);
			} catch (Exception e) {
			}
			nowPosseMoney = i_medal;
			// 送信成功
			compConnectFlag = true;
			return;
		}
		
		// 終了リクエスト
		if (sUrl.indexOf(RESULT_URI) >= 0) {
			// The result reply uses the same "ng:" error scheme as the start replies, with its own
			// fallback codes.
			if (resCode != 0 || s_result == null) {
				serverError(2);
				return;
			}
			
			// エラー判定
			if (s_result.startsWith("ng:")) {
				String[] sList = getErrorInfo(s_result.substring(3));
				if (sList == null) {
					appExitWidthDialog("Error", "Error Code:-3");
					return;
				}
				if ("1".equals(sList[1])) {
					if ("2".equals(sList[2]) && sList[3] != null && sList[4] != null) {
						appExitWidthDialog(sList[3], sList[4]);
					} else {
						appExitWidthDialog("Error", "Error Code:-4");
					}
				} else if ("2".equals(sList[1])) {
					if ("1".equals(sList[2])) {
						appExitWidthDialog(sList[3], sList[4]);
					}
					errorFlag = true;
					dispButtonFlag[0] = false;
				}
				return;
			}
			
			// 本文を取得
			String[] sList = s_result.substring(3).split(":");
			// Needs at least three fields; field 1 carries the new balance under the same mask as
			// the start reply.
			if (sList.length < 3) {
				serverError(1);
				return;
			}
			// 所持数セット
			nowPosseMoney = Integer.parseInt(sList[1], 16) ^ 0x3a551468;
			// With no coins left the no-medal dialog appears and compConnectFlag stays false, so
			// RESULT_STATE never shows the decide button for a rematch.
			if (nowPosseMoney < 1) {
				//所持数なしで初期画面
				initNoMedal();
				return;
			}
			// 送信成功
			compConnectFlag = true;
			return;
		}
	} // ------------------------------------------------------------------------

	// 描写
	private void gameDraw(Canvas pCanvas) {
		try {
			// Clears to opaque black before mGraphMain paints. Exceptions are swallowed so a
			// failed frame does not end the loop.
			pCanvas.drawARGB(255, 0, 0, 0);
			// 描写
			mGraphMain.draw(pCanvas);
		} catch (Exception e) {
		}
	} // ------------------------------------------------------------------------

	// ゲームループ中断
	public void gameExit() {
		// フラグオフ
		mGameRunning = false;
		// ゲーム終了を待つ（タイムアウトは0.6秒）
		try {
			// Waits at most 600 ms for the loop thread to notice mGameRunning is false, then drops
			// the reference whether or not it has ended.
			mGameThread.join(600);
		} catch (Exception e) {
		}
		// インスタンス消去
		mGameThread = null;
	} // ------------------------------------------------------------------------

	// メインループ開始
	public void onStart() {

	}

	// メインループ停止
	public void onPause() {
		// Only flips mSuspending; the loop keeps running regardless.
		mSuspending = true;
	}

	// メインループ復帰
	public void onResume() {
		mSuspending = false;

	}

	// メインループ終了
	public void onEnd() {
		// Resets to FIRST_STATE. With no coins left, gameOver is posted through mHandler, so it
		// runs on the thread that built this view rather than the caller's.
		gameState = 0;
		// 所持数が無い場合はゲームオーバー
		if (nowPosseMoney < 1) {
			mHandler.post(new Runnable() {
				public void run() {
					// ゲームオーバー処理へ
					gameOver();
				}
			});
		}

	}

	// タッチイベント受信
	public boolean onTouchEvent(MotionEvent event) {
		// Only finger-up acts. Returning true for every other action keeps the gesture routed
		// here, which Android needs before it delivers the up event.
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		
		// 押した座標を取得
		int intX  = (int)event.getX();
		int intY = (int)event.getY();
		
		// ------------------------------------
		// タッチ位置判別
		// ------------------------------------
		// ダイアログ表示時
		if (dispDialogFlag) {
			// While the fold dialog is open, taps go only to its two buttons and nothing
			// underneath reacts.
			onTouchDialog(intX, intY);
			return true;
		} else {
			// The coin and card handlers check the state themselves, and the button tests below
			// still run for the same tap.
			onTouchCoin(intX, intY);
			onTouchCard(intX, intY);
		}

		// 座標の比較用
		float pushButtonX = 0;
		float pushButtonY = 0;

		// 決定ボタン
		pushButtonX = buttonPosX[0];
		pushButtonY = buttonPosY[0];
		// Each button is a rectangle with its top-left at buttonPosX and buttonPosY; the strict
		// comparisons leave the edge pixels outside.
		if (pushButtonX < intX) {
			if (pushButtonY < intY) {
				if ((pushButtonX + BUTTON_SIZE_X) > intX) {
					if ((pushButtonY + BUTTON_SIZE_Y) > intY) {
						// 決定ボタンを押した
						if (!errorFlag) {
							onTouchDecideButton();
						}
					}
				}
			}
		}
		
		// ルールボタン
		pushButtonX = buttonPosX[1];
		pushButtonY = buttonPosY[1];
		if (pushButtonX < intX) {
			if (pushButtonY < intY) {
				if ((pushButtonX + BUTTON_SIZE_X) > intX) {
					if ((pushButtonY + BUTTON_SIZE_Y) > intY) {
						// ルールボタン
						if (dispButtonFlag[RULE_BUTTON]) {
							mActivity.playSE(PokerActivity.SE_BUTTON, 0);
							// 評価ダイアログを開く
							new RateDialog(mActivity, this).show();
						}
					}
				}
			}
		}

		pushButtonX = buttonPosX[2];
		pushButtonY = buttonPosY[2];
		if (pushButtonX < intX) {
			if (pushButtonY < intY) {
				if ((pushButtonX + BUTTON_SIZE_X) > intX) {
					if ((pushButtonY + BUTTON_SIZE_Y) > intY) {
						// フォールド・終了ボタン
						if (dispButtonFlag[GAME_OVER_BUTTON]) {
							// Button 2 ends the game in FIRST_STATE or RESULT_STATE; in any other
							// state it opens the fold dialog.
							if (gameState == 0 || gameState == RESULT_STATE) {
								// ゲーム終了ボタンを押した
								exitGame();
							} else {
								// 降りるを押した
								FoldGame();
							}
						}
					}
				}
			}
		}
		return true;
	} // ------------------------------------------------------------------------


	// テキスト表示を切り替える
	private String GetMainText(int type) {
		// Unknown type numbers, and languages other than "ja" and "en", return an empty string.
		String sentence= "";
		
		if (mActivity.lang.equals("ja")) {
			//日本語の場合
			switch (type) {
			case 1:
				sentence= "決定をタップしてゲームスタート！";
				break;
			case 2:
				sentence= "相手と同じ賭け金まで増やす必要があります";
				break;
			case 3:
				sentence= "コインをタップして賭け金を設定して下さい";
				break;
			case 4:
				sentence= "交換するカードを選択して決定を押して下さい";
				break;
			case 5:
				sentence= "コインをタップして追加する金額を設定して下さい";
				break;
			case 6:
				sentence= "勝負！";
				break;
			case 7:
				sentence= "あなたの勝ちです";
				break;
			case 8:
				sentence= "あなたの負けです";
				break;
			case 9:
				sentence= "決定を押して再挑戦";
				break;
			case 10:
				sentence= "CPUは賭け金を増やさなかった";
				break;
			case 11:
				sentence= "CPUはコールした";
				break;
			case 12:
				sentence= "CPUはフォールドした";
				break;
			default:
				break;
			}
		} else if (mActivity.lang.equals("en")) {
			//英語の場合
			switch (type) {
			case 1:
				sentence= "Tap 'OK' and game start!!";
				break;
			case 2:
				sentence= "you need to bet same money as a CPU";
				break;
			case 3:
			// English uses one sentence for both bet prompts, types 3 and 5.
			case 5:
				sentence= "Tap coin and select bet money";
				break;
			case 4:
				sentence= "select a card to change and tap 'OK'";
				break;
			case 6:
				sentence= "show down";
				break;
			case 7:
				sentence= "You win";
				break;
			case 8:
				sentence= "You lose";
				break;
			case 9:
				sentence= "Tap 'OK' and try again";
				break;
			case 10:
				sentence= "CPU bets not a money";
				break;
			case 11:
				sentence= "CPU calls";
				break;
			case 12:
				sentence= "CPU folds";
				break;
			default:
				break;
			}
		}

		return sentence;
	} 
	// ------------------------------------------------------------------------

	// コインをタッチ
	public synchronized void onTouchCoin(int intX, int intY) {
		// コイン移動中は選択不可能
		if (moveAllCoinFlag) {
			// Synchronized on this, like SetCoinMoveFlag's copy step, so a tap cannot set
			// moveCoinFlag while the game thread is moving those flags into tempMoveCoinFlag.
			// moveAllCoinFlag also shuts taps out while a staged batch is being released.
			return;
		}
		// 賭け金設定ターン以外は選択不可能
		if (gameState != CHOICE_USER_STATE1 && gameState != CHOICE_USER_STATE2) {
			return;
		}

		// Taps are ignored while waitCount is 0, the value each user turn starts with and the
		// value set after an automatic catch-up below, so at least one process() pass must run
		// between them.
		if (waitCount <= 0) {
			return;
		}

		// コインの座標差
		float dx = 0.0f;

		// 選択ターンの判定
		dx = 200 * mScaleHeight;
		// A tap left of LEFT_SIDE adds a coin from the player's stack; anything else takes a coin
		// back from the bet area. Vertically the hit box reaches 200 scaled pixels plus a coin
		// height above and below each slot, so any tap along the stack matches.
		if (intX < LEFT_SIDE) {
			//左の溜まりからの選択
			// 賭け金を加えるターン
			// 賭け金上限・所持金の確認
			if (nowBetMoney < MAX_BET && nowPosseMoney > 0) {
				// Scans from slot 19 down and takes the first visible, idle coin under the tap, so
				// the top of the stack always moves first.
				for (int num = 19; num > -1; num--) {
					if (moveCoinFlag[0][num] == false) {
						if (moveReturnCoinFlag[0][num] == false) {
							if (dispCoinFlag[0][num]) {
								if (intX > (coinPosX[0][num] - COIN_SIZE_X)
										&& intX < (coinPosX[0][num] + COIN_SIZE_X)) {
									if (intY > ((coinPosY[0][num] - dx) - COIN_SIZE_Y)
											&& intY < (coinPosY[0][num] + dx + COIN_SIZE_Y)) {
										moveCoinFlag[0][num] = true;
										nowPosseMoney--;
										nowBetMoney++;
										// CPUの賭け金に届いていなければ同額まで一度に設定
										if (nowBetMoneyCPU > nowBetMoney) {
											for (int snum = num - 1; snum > -1; snum--) {
												moveCoinFlag[0][snum] = true;
												nowBetMoney++;
												nowPosseMoney--;
												if (nowBetMoneyCPU == nowBetMoney) {
													snum = -1;
												}
											}
											waitCount = 0;
										}
										// Setting num to -1 stops the scan after one coin.
										num = -1;
									}
								}
							}
						}
					}
				}
			}

		} else {
			// 賭け金側からの選択(加えたコインを戻す)
			if (nowBetMoney > 0 && nowBetMoney <= MAX_BET
					&& nowBetMoney > firstBetMoney) {
				for (int num = 0; num < 20; num++) {
					if (moveCoinFlag[PLAYER][num] == false) {
						if (moveReturnCoinFlag[PLAYER][num] == false) {
							if (dispCoinFlag[PLAYER][num]) {
								if (intX > (coinPosX[0][num] - COIN_SIZE_X)
										&& intX < (coinPosX[0][num] + COIN_SIZE_X)) {
									if (intY > ((coinPosY[0][num] - dx) - COIN_SIZE_Y)
											&& intY < (coinPosY[0][num] + dx + COIN_SIZE_Y)) {

										moveReturnCoinFlag[PLAYER][num] = true;
										nowBetMoney--;
										nowPosseMoney++;
										// 一枚戻したので終了
										num = 20;
									}
								}
							}
						}
					}
				}
			}
		}

	} // ------------------------------------------------------------------------
	
	/**
	 * トランプタッチ
	 * 一枚反応したらループを抜ける
	 * @param intX
	 * @param intY
	 */
	public void onTouchCard(int intX, int intY) {
		// 交換状態以外押しても選択不可能
		if (gameState != SELECT_CARD_STATE) {
			// Cards react only while choosing which cards to exchange.
			return;
		}

		// タッチ座標
		float pushCardX = 0.0f;
		float pushCardY = 0.0f;

		// カードの選択
		for (int num = 0; num < MAX_HAND; num++) {
			// カード座標を設定
			pushCardX = cardPosX[0][num];
			pushCardY = cardPosY[0][num];
			// カード範囲でタッチしているかどうか
			if (intX > (pushCardX - CARD_SIZE_X) && intX < pushCardX) {
				if (intY > (pushCardY - CARD_SIZE_Y)
						&& intY < (pushCardY + CARD_SIZE_Y)) {
					// Each tap toggles the card: selecting lifts it 30 scaled pixels and
					// deselecting drops it back, so the offset never builds up.
					if (selectCardFlag[0][num] == false) {
						cardPosY[0][num] -= (30.0f * mScaleHeight);
						selectCardFlag[0][num] = true;
					} else {
						cardPosY[0][num] += (30.0f * mScaleHeight);
						selectCardFlag[0][num] = false;
					}
					// カードタッチ音
					mActivity.playSE(PokerActivity.SE_SELECT_TRUMP, 0);
					// ループを終了させて処理を短縮化
					num = MAX_HAND;
				}
			}
		}

	} // ------------------------------------------------------------------------

	// タッチボタン　決定ボタン用（処理をまとめる）
	public void onTouchDecideButton() {
		//決定のボタンが表示されていないなら処理しない
		if (!dispButtonFlag[DECIDE_BUTTON]) {
			// While the decide button is hidden, presses only fall through, without even the
			// button sound.
			return;
		}
		// タッチ音
		mActivity.playSE(PokerActivity.SE_BUTTON, 0);
		// --------------------------------------
		// ゲーム開始（入室料を賭ける）
		// --------------------------------------
		if (gameState == FIRST_STATE) {
			// 設定番号が無い場合は開始不可
			if (enemyKind == 0) {
				// enemyKind stays 0 until a valid init reply sets it, so the round cannot start
				// before the server answers.
				return;
			}
			if (nowPosseMoney < priceSeat) {
				return;
			}
				
			// The entry price becomes both sides' starting stake. nowPosseMoney is not reduced
			// here; the balance in the start reply replaces it.
			nowBetMoney = priceSeat;
			// 0枚の時、入室不能
			if (nowBetMoney == 0 || nowPosseMoney == 0) {
				return;
			}
			firstBetMoney = priceSeat;
			nowBetMoneyCPU = priceSeat;
			firstBetMoneyCPU = priceSeat;
			// 双方の賭け金をセット
			for (int side = 0; side < 2; side++) {
				int moveCoinNum = 0;
				// コインを上の方から順に動かす
				for (int num = 19; num > -1; num--) {
					// プレイヤー側
					if (side == 0) {
						// 表示されていない場合は除外
						if (!dispCoinFlag[0][num]) {
							continue;
						}
						if (moveCoinNum < nowBetMoney) {
							// コインを賭け金に移動するフラグを実行
							moveCoinFlag[side][num] = true;
							// 移動したコインをカウントプラス
							moveCoinNum++;
						} else {
							// ループ終了
							num = -1;
						}
					} else {
						// CPUは直接移動！
						if (moveCoinNum < nowBetMoney) {
							// コインを賭け金に移動するフラグを実行
							moveCoinFlag[side][num] = true;

							moveCoinNum++;

						} else {
							// ループ終了
							num = -1;
						}
					}
				}
			}
			// カード配布へ移行
			gameState = SET_CARD_STATE;

			// gameState is already SET_CARD_STATE, so this goes to START_URI with the entry price
			// in word 2.
			sendGameData(nowBetMoney);
			dispMainTextFlag = false;
			dispButtonFlag[DECIDE_BUTTON] = false;
			mGraphMain.ChangeFoldButton(true);
			
			waitCount = 0;

		} else if (gameState == CHOICE_USER_STATE1) {
			// 変更前の賭け金を保持
			int prevBetMoney = firstBetMoney;
			// Three outcomes once the player is at or above the CPU. If nothing was added, the
			// difference to the CPU is moved automatically. If the stake is still at or under the
			// CPU, the rest is moved to match it. If the player raised above the CPU, the CPU's
			// coins move to call.
			if (nowBetMoney == firstBetMoney) {
				// 上乗せしていない場合はCPUと同じ賭け金まで移動
				int moveCoinNum = 0;
				// コインを上の方から順に動かすので19から始める
				for (int num = 19; num > -1; num--) {
					// x座標が左溜まりの場合のみ
					if (coinPosX[0][num] < LEFT_SIDE) {
						// CPUとの差の枚数まで、表示されている場合のみ
						if (moveCoinNum < (nowBetMoneyCPU - nowBetMoney) 
								&& dispCoinFlag[0][num]) {
							// 移動フラグをONに
							moveCoinFlag[PLAYER][num] = true;
							// 移動したコインをカウントプラス
							moveCoinNum++;
						}
					}
				}
				// Both the stake and its committed floor now equal the CPU's, so no coin can be
				// taken back later.
				nowBetMoney = nowBetMoneyCPU;
				firstBetMoney = nowBetMoney;
			} else if (nowBetMoney <= nowBetMoneyCPU) {
				firstBetMoney = nowBetMoney;

				// 賭け金の移動数のカウント
				int moveCoinNum = 0;
				// コインを上の方から順に動かすので19から始める
				for (int num = 19; num > -1; num--) {
					// x座標が左溜まりの場合のみ
					if (coinPosX[0][num] < LEFT_SIDE) {
						// CPUとの差の枚数まで、表示されている場合のみ
						if (moveCoinNum < (nowBetMoneyCPU - nowBetMoney) 
								&& dispCoinFlag[0][num]) {
							// 移動フラグをONに
							moveCoinFlag[PLAYER][num] = true;
							// 移動したコインをカウントプラス
							moveCoinNum++;
						}
					}
				}
				nowBetMoney = nowBetMoneyCPU;
			} else {
				// プレイヤーが上乗せした場合はCPUが同額をコール
				firstBetMoney = nowBetMoney;

				int moveCoinNum = 0;
				// コインを上の方から順に動かすので19から始める
				for (int num = 19; num > -1; num--) {
					// x座標が左溜まりの場合のみ
					if (coinPosX[1][num] < LEFT_SIDE) {
						// The CPU side needs no visibility check, since all 20 of its slots are
						// always shown.
						if (moveCoinNum < (nowBetMoney - nowBetMoneyCPU)) {
							// 移動フラグをONに
							moveCoinFlag[CPU][num] = true;
							// 移動したコインをカウントプラス
							moveCoinNum++;
						}
					}
				}
				nowBetMoneyCPU = nowBetMoney;
				firstBetMoneyCPU = nowBetMoneyCPU;
			}

			// 次の行程へ
			sendGameData(nowBetMoney - prevBetMoney);

			gameState = SELECT_CARD_STATE;
			dispMainTextFlag = false;
			dispButtonFlag[DECIDE_BUTTON] = false;
			
			waitCount = 0;
		} else if (gameState == SELECT_CARD_STATE) {
      
			//チェンジ状態に
			waitCount = 0;
			gameState = CHANGE_CARD_STATE;
			dispMainTextFlag = false;
			dispButtonFlag[DECIDE_BUTTON] = false;
			for (int num = 0; num < MAX_HAND; num++) {
				shineCardFlag[num] = false;
			}
		} else if (gameState == CHOICE_USER_STATE2) {
			// 変更前の賭け金を保持
			int prevBetMoney = firstBetMoney;
			// 次のゲームステイト（基本はカードを開く）
			int nextState = OPEN_CARD_STATE;
			// The default next step is showdown. An unchanged stake passes to the CPU's decision
			// unless the CPU's last choice was a fold. A raise always goes to the CPU and marks
			// the player as having raised.
			if (nowBetMoney == firstBetMoney) {
				// 上乗せしていない場合はCPUと同じ賭け金まで移動
				int moveCoinNum = 0;
				// コインを上の方から順に動かすので19から始める
				for (int num = 19; num > -1; num--) {
					// x座標が左溜まりの場合のみ
					if (coinPosX[0][num] < LEFT_SIDE) {
						// CPUとの差の枚数まで、表示されている場合のみ
						if (moveCoinNum < (nowBetMoneyCPU - nowBetMoney) 
								&& dispCoinFlag[0][num]) {
							// 移動フラグをONに
							moveCoinFlag[PLAYER][num] = true;
							// 移動したコインをカウントプラス
							moveCoinNum++;
						}
					}
				}
				nowBetMoney = nowBetMoneyCPU;
				if (CPUChoice != CPU_FOLD) {
					// CPUの判断へ
					nextState = CHOICE_CPU_STATE2;
				}
			} else if (nowBetMoney <= nowBetMoneyCPU) {
				firstBetMoney = nowBetMoney;
				int moveCoinNum = 0;
				// コインを上の方から順に動かすので19から始める
				for (int num = 19; num > -1; num--) {
					// x座標が左溜まりの場合のみ
					if (coinPosX[0][num] < LEFT_SIDE) {
						// CPUとの差の枚数まで、表示されている場合のみ
						if (moveCoinNum < (nowBetMoneyCPU - nowBetMoney) 
								&& dispCoinFlag[0][num]) {
							// 移動フラグをONに
							moveCoinFlag[PLAYER][num] = true;
							// 移動したコインをカウントプラス
							moveCoinNum++;
						}
					}
				}
				nowBetMoney = nowBetMoneyCPU;
			} else {
				// プレイヤーが上乗せした場合はCPUの判断へ
				firstBetMoney = nowBetMoney;
				noDropFlag[0] = true;
				nextState = CHOICE_CPU_STATE2;
			}

			// 次の行程へ
			sendGameData(nowBetMoney - prevBetMoney);

			// ゲームステイト変更
			gameState = nextState;
			dispMainTextFlag = false;
			dispButtonFlag[DECIDE_BUTTON] = false;
			waitCount = 0;

		} else if (gameState == OPEN_CARD_STATE) {
			// After a loss the CPU's stake is cleared here, so RESULT_STATE's loss formula, minus
			// nowBetMoneyCPU, yields 0.
			if (gameResult == 2) {
				nowBetMoneyCPU = 0;
				firstBetMoneyCPU = 0;
			}
			waitCount = 0;
			gameState = RESULT_STATE;
		} else if (gameState == RESULT_STATE && compConnectFlag) {
			// 再戦
			InitData();
			// 所持数表示
			for (int num = 0; num < 20; num++) {
				// Rematch only once the result reply has arrived. InitData keeps the server
				// balance, and the stack is redrawn from it.
				if (num < nowPosseMoney) {
					dispCoinFlag[0][num] = true;
				} else {
					dispCoinFlag[0][num] = false;
				}
			}
		}
	} // ------------------------------------------------------------------------

	// フォールドボタン（ダイアログ）
	public void FoldGame() {
		// Opening the dialog also pauses process() in run(), since the loop skips game logic while
		// dispDialogFlag is set.
		if (!dispDialogFlag) {
			// ボタン音
			mActivity.playSE(PokerActivity.SE_BUTTON, 0);
			dispDialogFlag = true;
		}
	} // ------------------------------------------------------------------------

	// 選択ボタンをタッチ
	public void onTouchDialog(int intX, int intY) {
		float sx, sy;
		sx = DIALOG_BUTTON_X;
		sy = DIALOG_BUTTON_Y;
		for (int num = 1; num <= 2; num++) {
			// Each answer button is a rectangle with its top-left at its dialog position.
			if (intX > dialogPosX[num] && intX < (dialogPosX[num] + sx)) {
				if (intY > dialogPosY[num] && intY < (dialogPosY[num] + sy)) {
					// gameState is set to RESULT_STATE only so sendGameData picks RESULT_URI;
					// InitData then returns it to FIRST_STATE. getCoin is still 0 from InitData at
					// this point, so word 2 carries no coin change.
					if (num == DIALOG_YES) {
						// 降りる処理
						gameState = RESULT_STATE;
						// 結果を送信
						sendGameData(nowBetMoney);
						// 再戦
						InitData();
						// 所持数表示
						for (int snum = 0; snum < 20; snum++) {
							if (snum < nowPosseMoney) {
								dispCoinFlag[0][snum] = true;
							} else {
								dispCoinFlag[0][snum] = false;
							}
						}
					}
					// 効果音
					mActivity.playSE(PokerActivity.SE_BUTTON, 0);
					dispDialogFlag = false;
					// Either button closes the dialog, and setting num to 3 ends the scan.
					num = 3;
				}
			}
		}
	} // ------------------------------------------------------------------------

	public void onGameResult(int result) {

	}

	// メインループスレッド
	public void run() {
		// No sleep between passes, so every frame-counted wait (waitCount) runs at whatever rate
		// drawing allows.
		mPrevFPSCountNS = System.nanoTime();
		// メインルーチン
		while (mGameRunning == true) {

			//ダイアログ表示時は処理しない
			if (!dispDialogFlag) {
				// ------------------------------------
				// ゲーム中の処理
				// ------------------------------------
				process();
				// --------------------------------------
				// 敵の会話と表情の処理
				// --------------------------------------
				// 敵の会話セット
				if (enemyKind > 0) {
					mGraphMain.ChangeEnemyTalk();
				}
				// 敵表情にセーブデータセット
				if (enemyKind == 0) {
					// With no character set, the saved face is forced to -1, so the first pass
					// after enemyKind turns positive sends the face.
					saveFaceKind = -1;
				}
				if (enemyKind != saveEnemyKind || faceKind != saveFaceKind) {
					saveFaceKind = faceKind;
					saveEnemyKind = enemyKind;
					if (enemyKind > 0) {
						// 敵の表情をセット
						mGraphMain.SetCPUFace(enemyKind, faceKind);
					}
				}
				// ボタンシャイン
				ShineButton();
				// コインシャイン
				ShineCoin();
				// 各テキスト更新
				UpdataText();
				mGraphMain.process();
			}
			// ------------------------------------
			// 画面の描写処理
			// ------------------------------------
			try {
				// 描写の開始
				Canvas canvas = mHolder.lockCanvas();
				// lockCanvas can return null once the surface is going away. mGameRunning is
				// checked again because gameExit may have cleared it while this pass ran.
				if (mGameRunning && canvas != null) {
					gameDraw(canvas);
					mHolder.unlockCanvasAndPost(canvas);
				}
			} catch (Exception e) {
			}
		}
	} // ------------------------------------------------------------------------

	// 決定ボタンをシャインさせる処理
	public void ShineButton() {
		// 初期状態
		if (gameState == FIRST_STATE) {
			// 所持コインが一枚も無い場合は押せないようにする
			if (nowPosseMoney == 0) {
				// In FIRST_STATE the decide button hides only when the balance is exactly 0.
				dispButtonFlag[0] = false;
			} else {
				dispButtonFlag[0] = true;
			}
			
		}
		
		// 選択が終わってるかどうか
		if (gameState == CHOICE_USER_STATE1 || gameState == CHOICE_USER_STATE2) {
			// 選択状態
			// 自分の賭け金がCPUより低かったらFALSE
			if (nowBetMoney < nowBetMoneyCPU) {
				// During user turns the decide button appears only when the player's stake at
				// least matches the CPU's, which is why the decide branches never see a lower
				// stake.
				dispButtonFlag[0] = false;
			} else {
				// 同じかUPの場合TRUE
				dispButtonFlag[0] = true;
			}
		}

		// フラグを判定してシャインします
		if (dispButtonFlag[0]) {
			dispShineButtonFlag = true;
		} else {
			dispShineButtonFlag = false;
		}
	} // ------------------------------------------------------------------------

	// コインシャイン処理
	public void ShineCoin() {
		// 自分の選択状態
		if (gameState == CHOICE_USER_STATE1 || gameState == CHOICE_USER_STATE2) {
			// A stack coin glows when its slot is below the balance and the stake is under
			// MAX_BET. A bet-area coin glows when the stake is above the committed floor, meaning
			// it can be taken back.
			for (int num = 0; num < 20; num++) {
				// コインが表示されている状態の場合
				if (dispCoinFlag[0][num]) {
					// 左の溜まりのコインかどうか
					if (coinPosX[PLAYER][num] < LEFT_SIDE) {
						// 座標のコインが所持金以下か＆現在の賭け金が上限を超えていないか
						if (num < nowPosseMoney && nowBetMoney < MAX_BET) {
							shineCoinFlag[num] = true;
						} else {
							shineCoinFlag[num] = false;
						}
					} else {
						// 賭け金側のコイン
						// 現在の賭け金最低コールラインより賭け金が上の場合のみ
						if (nowBetMoney > firstBetMoney) {
							shineCoinFlag[num] = true;
						} else {
							shineCoinFlag[num] = false;
						}
					}
				} else {
					shineCoinFlag[num] = false;
				}
			}
		} else {
			// 選択状態以外は消去
			for (int num = 0; num < 20; num++) {
				shineCoinFlag[num] = false;
			}
		}
	} // ------------------------------------------------------------------------

	// カードの点滅フラグ判定
	public void SetShineCardFlag() {
		// Card codes give the rank as value % 100; per the comments, 501 and 502 are jokers and
		// never pair by rank.
		int[] cardNums = new int[MAX_HAND];

		// カードの数値を取得
		for (int num = 0; num < MAX_HAND; num++) {
			cardNums[num] = mCard.GetCardNum(0, num);
		}

		// カードの数値を参照しながら点滅フラグON
		for (int num = 0; num < MAX_HAND; num++) {
			// Straights and above light all five cards, except four of a kind (7), which falls to
			// the pair branch so only the four matching cards and any joker light.
			if (playerHand >= 4 && playerHand != 7) {
				// ストレート以上（4カードを除く）は全て点滅
				shineCardFlag[num] = true;
			} else if (playerHand == 0) {
				// 役なし
				shineCardFlag[num] = false;
			} else {
				// ペア系の役は同じ数字のカードを点滅
				boolean[] checkArray1 = new boolean[MAX_HAND];
				boolean[] checkArray2 = new boolean[MAX_HAND];
				int check = -1;
				int hitFlag = 0;
				int pairCount = 0;
				// Each unmarked, non-joker card is compared with every other. Matches go into the
				// first group until one pair is found, then into the second. For ranks 3,3,7,7,9:
				// card 0 marks 0 and 1, card 2 marks 2 and 3, card 4 finds nothing; cards 0 to 3
				// light.
				for (int k = 0; k < MAX_HAND; k++) {
					if (cardNums[k] != 501 && cardNums[k] != 502
							&& !checkArray1[k] && !checkArray2[k]) {
						// カードの数字のみ取得（スペードとかの種類を外す）
						check = cardNums[k] % 100;
						for (int i = 0; i < MAX_HAND; i++) {
							// ジョーカーはとばす
							if (k != i && cardNums[i] != 501 && cardNums[i] != 502
									&& check == (cardNums[i] % 100)) {
								// 番号一致したカードを示す配列をON
								if (pairCount == 0) {
									checkArray1[i] = true;
									// 点滅フラグをON
									shineCardFlag[i] = true;
								} else {
									checkArray2[i] = true;
									shineCardFlag[i] = true;
								}
								hitFlag = 1;
							}
						}
						// ペアになったカードの番号を保持
						if (hitFlag != 0) {
							if (pairCount == 0) {
								checkArray1[k] = true;
								shineCardFlag[k] = true;
							} else {
								checkArray2[k] = true;
								shineCardFlag[k] = true;
							}
							hitFlag = 0;
							pairCount = 1;
						}
					} else if (cardNums[k] == 501 || cardNums[k] == 502) {
						// ジョーカーは点滅
						shineCardFlag[k] = true;
					}
				}
			}
		}

	} // ------------------------------------------------------------------------

	// テキスト更新
	public void UpdataText() {
		// 現在の所持金を変更
		mGraphMain.SetMoneyText(String.valueOf(nowPosseMoney));
		// 現在の賭け金を変更
		mGraphMain.SetBetMoneyText(String.valueOf(nowBetMoney));
		// Refreshed every pass. In user turns the prompt switches between "match the CPU" and "set
		// your bet" depending on whether the player is still below.
		mGraphMain.SetBetMoneyCPUText(String.valueOf(nowBetMoneyCPU));
		if (gameState == CHOICE_USER_STATE1 
			|| gameState == CHOICE_USER_STATE2) {
			if (nowBetMoneyCPU > nowBetMoney) {
				mGraphMain.SetMainText(GetMainText(2));
			} else {
				mGraphMain.SetMainText(GetMainText(3));
			}
		}

	} // ------------------------------------------------------------------------

	/**
	 * Frame counters used only inside this class; mCoinReturnWait is set to 0 in the constructor.
	 */
	private int mProcessCount;
	private int mCoinReturnWait;

	// ゲームループ中の処理
	private void process() {
		// 処理回数
		mProcessCount++;

		// Each pass advances the current state by one step. waitCount is the per-state frame
		// counter, reset to 0 on every transition, so each state's first pass (waitCount 0) does
		// its setup.
		switch (gameState) {
		case FIRST_STATE:
			// 初期状態
			waitCount++;
			// Held at 21 so the counter cannot overflow while the game waits for the entry bet.
			if (waitCount > 20) {
				waitCount = 21;
			}
			break;
		case SET_CARD_STATE:
			// カード配布状況
			// ------------------------------------------------
			if (waitCount == 0) {
				// カードを作成して手役を判定
				mCard.CreatCard();
				// Dealing and hand ranking happen on the state's first pass, before any card
				// moves.
				playerHand = mCard.CheckPokerHand(PLAYER);
				CPUHand = mCard.CheckPokerHand(CPU);
				// CPUの強さに応じて手役を調整
				if ((CPUStrong <= 5 || CPUHand <= playerHand) 
						&& (CPUStrong >= 5 || CPUHand >= playerHand)) {
					mCard.CheckChangeCPUHand(CPUStrong, CPUHand, playerHand);
				}

			}

			// ------------------------------------------------
			// プレイヤーとCPUのコイン表示
			// ------------------------------------------------
			SetCoinMoveFlag(0, 6);
			MoveCoin();

			// ------------------------------------------------
			// カウンターの上限
			// ------------------------------------------------
			waitCount++;
			// Capped at 100 so it stays bounded during the wait for the server reply.
			if (waitCount > 100) {
				waitCount = 100;
			}

			// ------------------------------------------------
			// カードの移動処理
			// ------------------------------------------------
			// カードが配布されるのを待つ
			if (waitCount > 6) {
				// From frame 7 on, one card moves per pass, dealt alternately until all ten have
				// landed.
				if (moveCardNum < (MAX_PLAYER * MAX_HAND)) {
					MoveCard(moveCardNum, 7);
				}
			}

			// ------------------------------------------------
			// 全てのカードが配布された場合の処理
			// ------------------------------------------------
			if (moveCardNum >= (MAX_PLAYER * MAX_HAND)) {
				// サーバーからのデータが取れるまで実行されない
				if (compConnectFlag) {
					// フラグをリセット
					compConnectFlag = false;
					
					// 手役名の表示
					mGraphMain.SetHandText(0, GetHandName(0));
					// カードの手役をセット（点滅処理）
					SetShineCardFlag();
					dispHandNameFlag[0] = true;

					moveCardNum = 0;
					waitCount = 0;
					gameState = CHOICE_CPU_STATE1;
				}
			}
			break;
		case CHOICE_CPU_STATE1:
			// ------------------------------------------------
			// CPU側の処理を分岐（コール・ベット）
			// ------------------------------------------------
			SetCoinMoveFlag(80, 6);
			MoveCoin();
			waitCount++;
			if (waitCount == 80) {
				//CPUの行動を選択
				CPUFirstChoice();
				dispMainTextFlag = true;
			}
			// 一定時間待ってからプレイヤーのターンへ
			if (waitCount > 150) {
				// 状態を変更
				gameState = CHOICE_USER_STATE1;
				dispMainTextFlag = false;
				waitCount = 0;
				CPUChoice = 0;
			}
			break;
		case CHOICE_USER_STATE1:
			if (waitCount == 0) {
				faceKind = 0;
			} else if (waitCount == 6) {
				if (!dispMainTextFlag) {
					mGraphMain.SetMainText(GetMainText(3));
				}
				dispMainTextFlag = true;
			}
			// 移動フラグがあればコインを移動させる
			SetCoinMoveFlag(0, 6);
			MoveCoin();
			waitCount++;
			// Capped at 6, the end of the 0..6 coin window, so once staging is over
			// SetCoinMoveFlag returns at once and tap-set flags go straight to MoveCoin. The
			// counter also stays above 0, so taps are accepted.
			if (waitCount > 6) {
				waitCount = 6;
			}
			break;
		case SELECT_CARD_STATE:
			// ------------------------------------------------
			// カードの選択処理は別処理
			// ------------------------------------------------
			faceKind = 0;
			
			// ------------------------------------------------
			// プレイヤーとCPUのコイン表示
			// ------------------------------------------------
			SetCoinMoveFlag(0, 6);
			MoveCoin();
			waitCount++;
			// テキストと決定ボタンを表示
			if (waitCount == 20) {
				if (!dispMainTextFlag) {
					mGraphMain.SetMainText(GetMainText(4));
				}
				dispMainTextFlag = true;
				dispButtonFlag[DECIDE_BUTTON] = true;
			}
			break;
		case CHANGE_CARD_STATE:
			if (waitCount == 0) {
				// The CPU picks cards to exchange only below three of a kind (3), and its picks
				// are raised like a player selection. Counting runs after that, so both sides'
				// totals include them.
				faceKind = 0;
				// 3カード未満の場合
				if (CPUHand < 3) {
					// CPUの交換カードを選択する
					mCard.SelectCardCPU();
					SetPopUpCard(1);
				}
				// 選択したカード枚数の確認
				for (int i = 0; i < MAX_PLAYER; i++) {
					for (int k = 0; k < MAX_HAND; k++) {
						if (selectCardFlag[i][k]) {
							changeCardNum[i]++;
						}
					}
				}
				// 手役名を消去
				dispHandNameFlag[0] = false;
			}
			waitCount++;
			// Frames 21 onward collect selected cards one at a time. CollectCard jumps the counter
			// straight to 1240 once all ten slots are checked, so 1240 marks completion rather
			// than a real delay.
			if (waitCount >= 21 && waitCount < 1240) {
				// 選択したカードを回収
				CollectCard(21);
			}
			// At 1240 the replacement cards are decided, before any are dealt.
			if (waitCount == 1240) {
				// 新しいカードを決定
				mCard.SetCardNum(CPUStrong, playerHand, CPUHand);
			} else if (waitCount > 1240) {
				// 選択されているカードがある場合
				boolean endFlag = true;
				for (int num = 0; num < MAX_PLAYER; num++) {
					for (int k = 0; k < MAX_HAND; k++) {
						if (selectCardFlag[num][k]) {
							if (num == 1) {
								k += MAX_HAND;
							}
							// 新しいカードを配る
							MoveCard(k, 1241);
							endFlag = false;
							num = MAX_PLAYER;
							k = MAX_HAND;
						}
					}
				}
				// 選択されたカードが全て配られた場合
				if (endFlag) {
					// ゲームステイトを変更
					waitCount = 0;
					moveCardNum = 0;
					playerHand = mCard.CheckPokerHand(PLAYER);
					// カードの手役をセット（点滅処理）
					SetShineCardFlag();
					CPUHand = mCard.CheckPokerHand(CPU);
					// 手役名の表示
					mGraphMain.SetHandText(0, GetHandName(0));
					gameState = CHOICE_USER_STATE2;
					dispHandNameFlag[0] = true;
				}
			}
			break;
		case CHOICE_CPU_STATE2:

			if (waitCount == 0) {
				dispMainTextFlag = false;
				dispButtonFlag[DECIDE_BUTTON] = false;
				// 顔の種類を一時的に無表情
				faceKind = 0;
				nextGameState = 0;
			}

			// ------------------------------------------------
			// プレイヤーとCPUのコイン表示
			// ------------------------------------------------
			SetCoinMoveFlag(0, 6);
			SetCoinMoveFlag(30, 6);
			// 移動フラグがあればコインを移動させる
			MoveCoin();
			// コインを移動させてからCPUターンとする
			waitCount++;
			if (waitCount == 30) {
				//CPUの行動を選択
				CPUBetFaise();
				dispMainTextFlag = true;
			}
			// nextGameState 0 means no decision yet. Rewinding to 20 lets the count reach 30
			// again, so CPUBetFaise runs once more.
			if (waitCount > 70) {
				if (nextGameState == 0) {
					waitCount = 20;
					return;
				} else {
					// 状態を変更
					gameState = nextGameState;
					dispMainTextFlag = false;
					waitCount = 0;
					nextGameState = 0;
				}
			}
			break;
		case CHOICE_USER_STATE2:
			if (waitCount == 0) {
				if (!dispMainTextFlag) {
					mGraphMain.SetMainText(GetMainText(5));
				}
				dispMainTextFlag = true;
				dispHandNameFlag[0] = true;
				// The second user turn shows its prompt and decide button at once, with no delay
				// like the first turn's.
				dispButtonFlag[DECIDE_BUTTON] = true;
			}
			// 移動フラグがあればコインを移動させる
			SetCoinMoveFlag(0, 6);
			MoveCoin();
			waitCount++;
			if (waitCount > 6) {
				waitCount = 6;
			}
			break;
		case OPEN_CARD_STATE:
			if (waitCount == 0) {
				if (!dispMainTextFlag) {
					mGraphMain.SetMainText(GetMainText(6));
				}
				dispButtonFlag[DECIDE_BUTTON] = false;
				dispButtonFlag[GAME_OVER_BUTTON] = false;
				faceKind = 0;
				dispMainTextFlag = true;
				// CheckResult runs once per showdown. gameResult 1 is treated as a win below; any
				// other value takes the loss path.
				gameResult = mCard.CheckResult(playerHand, CPUHand);
				mActivity.playSE(PokerActivity.SE_RESULT, 0);
				// カードの点滅効果を消す
				for (int k = 0; k < MAX_HAND; k++) {
					shineCardFlag[k] = false;
				}
			}

			// 移動フラグがあればコインを移動させる
			SetCoinMoveFlag(0, 6);
			MoveCoin();
			// 移動処理
			waitCount++;
			// Frames 31 to 89 flip the CPU's cards every 10 frames: card (count - 30) / 10 - 1, so
			// frame 40 shows card 0 and frame 80 shows card 4.
			if (waitCount > 30 && waitCount < 90) {
				DispCard(CPU, 30);
			} else if (waitCount == 90) {
				mGraphMain.SetHandText(0, GetHandName(0));
				mGraphMain.SetHandText(1, GetHandName(1));
				dispHandNameFlag[1] = true;
				dispButtonFlag[DECIDE_BUTTON] = true;
				dispMainTextFlag = true;
				// Only 1 counts as a win; every other result shows the loss text and the pleased
				// face.
				if (gameResult == 1) {
					mActivity.playSE(PokerActivity.SE_WIN, 0);
					faceKind = ENEMY_FACE_SAD;
					mGraphMain.SetMainText(GetMainText(7));
				} else {
					faceKind = ENEMY_FACE_ENJOY;
					mActivity.playSE(PokerActivity.SE_LOSE, 0);
					mGraphMain.SetMainText(GetMainText(8));
				}
			} else if (waitCount > 90) {
				// Held at 91 so frame 90's announcements fire only once.
				waitCount = 91;
			}
			break;
		case RESULT_STATE:
			if (waitCount == 0) {
				// 現在の表示状態を保存
				for (int num = 0; num < 20; num++) {
					// Snapshots which player slots are occupied, so MoveResultCoin can find free
					// slots for won CPU coins.
					dispPlayerCoinFlag[num] = dispCoinFlag[0][num];
				}
				// カードを隠す
				DispCardFlag(CPU, false);
				DispCardFlag(PLAYER, false);
				// カードの点滅効果を消す
				for (int k = 0; k < MAX_HAND; k++) {
					shineCardFlag[k] = false;
				}
				dispMainTextFlag = true;
				mGraphMain.SetMainText(GetMainText(9));

				for (int num = 0; num < MAX_PLAYER; num++) {
					dispHandNameFlag[num] = false;
				}
				// 今回の勝ち負けコイン数
				if (gameResult == 1) {
					getCoin = nowBetMoney + nowBetMoneyCPU;
				} else if (gameResult == 2) {
					getCoin = -nowBetMoneyCPU;
				}
				// 賭け金をリセット
				nowBetMoneyCPU = 0;
				firstBetMoneyCPU = 0;
				nowBetMoney = 0;
				// サーバーからの受信を待つ
				compConnectFlag = false;
				// データを送信
				sendGameData(0);

				// 受信完了まで決定ボタンは非表示
				dispButtonFlag[DECIDE_BUTTON] = false;
				mGraphMain.ChangeFoldButton(false);
				dispButtonFlag[GAME_OVER_BUTTON] = true;
			}

			// ゲーム結果分のコイン表示
			MoveResultCoin();
			waitCount++;
			// サーバーから受信が完了した
			if (compConnectFlag) {
				dispButtonFlag[DECIDE_BUTTON] = true;
			}
			// タイマーリセット
			if (waitCount == 21) {
				waitCount = 1;
			}
			break;
		}
	} // ------------------------------------------------------------------------

	// コインの移動処理
	public void MoveCoin() {
		// Each moving coin closes a fifth of its remaining distance per pass. Bet-bound coins head
		// for x = 830 design pixels; returning coins head back to their home slot.
		float ex = 0.0f;
		ex = ((COIN_SIZE_X / 2.0f) + 830.0f) * mScaleWidth;
		float ey = 0.0f;
		float space = mScaleHeight * 5.0f;
		float speed = 5.0f;
		int zNum = 0;
		for (int i = 0; i < MAX_PLAYER; i++) {
			// 移動及び動きの終了判定
			for (int k = 0; k < 20; k++) {
				// 画面Zの初期化
				zNum = 20 - k - 1;

				// 賭け金側への移動先を設定
				if (moveCoinFlag[i][k]) {
					// プレイヤーの場合のみZを計算
					if (i == 0) {
						// A player coin's height in the bet pile is the count of visible coins
						// above its slot. With slots 0 to 4 visible, slot 4 lands at 0 and slot 3
						// at 1. CPU coins use 19 minus the slot.
						zNum = 0;
						for (int num = 19; num > k; num--) {
							if (dispCoinFlag[i][num]) {
								zNum++;
							}
						}
					}
					// The coin sound plays once per trip; soundCoinTiming is cleared again when
					// the coin arrives.
					if (!soundCoinTiming[i][k]) {
						mActivity.playSE(PokerActivity.SE_COIN, k);
						soundCoinTiming[i][k] = true;
					}

					// Y最終目的地点決定
					if (i == 0) {
						ey = (MY_COIN_POS_Y - (zNum * space)) 
								+ (COIN_SIZE_Y / 2.0f);
					} else {
						ey = (ENEMY_COIN_POS_Y - (zNum * space)) 
								+ (COIN_SIZE_Y / 2.0f);
					}
					// Z軸座標セット
					coinPosZ[i][k] = zNum;
				}
				if (moveReturnCoinFlag[i][k]) {
					// SE
					if (!soundCoinTiming[i][k]) {
						mActivity.playSE(PokerActivity.SE_COIN, k);
						soundCoinTiming[i][k] = true;
					}
					// 最終目的地点決定
					if (i == 0) {
						ex = MY_COIN_POS_X + (COIN_SIZE_X / 2.0f);
						ey = (MY_COIN_POS_Y - (k * space)) 
								+ (COIN_SIZE_Y / 2.0f);
							
					} else {
						ex = ENEMY_COIN_POS_X + (COIN_SIZE_X / 2.0f);
						ey = (ENEMY_COIN_POS_Y - (k * space)) 
								+ (COIN_SIZE_Y / 2.0f);
					}
					// Z軸座標戻す
					coinPosZ[i][k] = k;
				}
				// 移動状態なら
				if (moveCoinFlag[i][k] || moveReturnCoinFlag[i][k]) {
					// 移動方向
					float mx = (ex - coinPosX[i][k]) / speed;
					float my = (ey - coinPosY[i][k]) / speed;

					// The x step is at least 1 pixel rightward toward the bet area, or leftward
					// when returning, so the easing always overshoots and ends. For example, 100
					// pixels to go steps 20, then 16, then 12.8.
					if (mx < 1.0f && moveCoinFlag[i][k]) {
						mx = 1.0f;
					}
					if (mx > -1.0f && moveReturnCoinFlag[i][k]) {
						mx = -1.0f;
					}
					coinPosX[i][k] += mx;
					coinPosY[i][k] += my;
					// 移動終了判定
					if ((moveCoinFlag[i][k] && coinPosX[i][k] > ex)
							|| (moveReturnCoinFlag[i][k] && coinPosX[i][k] < ex)) {
						moveCoinFlag[i][k] = false;
						moveReturnCoinFlag[i][k] = false;
						soundCoinTiming[i][k] = false;
					}
				}
			}
		}

	} // ------------------------------------------------------------------------

	// コインの移動フラグ運営
	public void SetCoinMoveFlag(int WaitStart, int WaitEnd) {
		// Active only while WaitStart <= waitCount < WaitStart + WaitEnd. On the first active pass
		// it moves every pending moveCoinFlag into tempMoveCoinFlag, then releases one coin per
		// side whenever waitCount % 5 == 1, top slot first.
		int num = 0;
		int returnNum = -1;
		// 待ち時間の範囲外なら実行しない
		if (waitCount < WaitStart) {
			return;
		}
		if (waitCount >= (WaitStart + WaitEnd)) {
			return;
		}
		// コイン移動中
		moveAllCoinFlag = true;
		// 移動フラグを一時保存して初期化
		if (!copyCoinFlag) {
			// Locked on this to exclude onTouchCoin, which sets moveCoinFlag from the UI thread.
			synchronized (this) {
				for (int i = 0; i < MAX_PLAYER; i++) {
					for (int k = 0; k < 20; k++) {
						tempMoveCoinFlag[i][k] = moveCoinFlag[i][k];
						moveCoinFlag[i][k] = false;
					}
				}
			}
			copyCoinFlag = true;
		}

		// 動かす間隔の判定
		num = waitCount % 5;

		if (num == 1) {
			returnNum = 0;
			for (int i = 0; i < MAX_PLAYER; i++) {
				// コインを上の方から順に動かすので19から始める
				for (int k = 19; k > -1; k--) {
					if (tempMoveCoinFlag[i][k]) {
						// 移動フラグをONに
						tempMoveCoinFlag[i][k] = false;
						moveCoinFlag[i][k] = true;
						// 移動したコインをカウントプラス
						returnNum++;
						k = -1;
					}
				}
			}
		}

		// 終了判定
		if (returnNum == 0) {
			copyCoinFlag = false;
			// コインの移動を終わらせるためにカウント変更
			waitCount = WaitStart + WaitEnd;
			// コイン移動終了
			moveAllCoinFlag = false;
			return;
		} else {
			// 移動時間を延長させるためにカウント変更
			if (waitCount == (WaitStart + WaitEnd - 1)) {
				waitCount = WaitStart;
			}
		}
		
	} // ------------------------------------------------------------------------
	
	// 勝ち負けコインの移動フラグ判定
	public void MoveResultCoin() {
		// ベットコインを所定のタイミングで一枚ずつ移動させるフラグ
		if (waitCount % 4 == 0) {
			for (int i = 0; i < MAX_PLAYER; i++) {
				for (int k = 0; k < 20; k++) {
					// ベットゾーンにある場合
					if (coinPosX[i][k] > (mScreenWidth / 2) 
							+ (10 * mScaleWidth)) {
						// 移動フラグをONに
						if (!moveResultCoinFlag[i][k] && dispCoinFlag[i][k]) {
							moveResultCoinFlag[i][k] = true;
							mActivity.playSE(PokerActivity.SE_COIN, k);
							i = MAX_PLAYER;
							k = 20;
						}
					}
				}
			}
		}
		// コイン画像の移動！
		float ex = 0;
		float ey = 0;
		float dis = mScaleHeight * 5.0f;
		float mx = 0;
		float my = 0;

		for (int i = 0; i < MAX_PLAYER; i++) {
			for (int k = 0; k < 20; k++) {
				if (moveResultCoinFlag[i][k]) {
					// On a win the player's own coins go home to their slots; on a loss they fly
					// off the top of the screen.
					if (i == 0) {
						// プレイヤーの賭けたコイン
						if (gameResult == 1) {
							ex = MY_COIN_POS_X + (COIN_SIZE_X / 2.0f);
							ey = (MY_COIN_POS_Y - (k * dis))
									+ (COIN_SIZE_Y / 2.0f);
						} else {
							ex = mScreenWidth / 2;
							ey = -60.0f * mScaleHeight;
						}
						// Z軸座標セット
						coinPosZ[i][k] = k;
					} else {
						if (gameResult == 1) {
							// 勝った場合はCPUのコインをプレイヤーの空き位置へ
							if (saveResultCoinNum[k] == -1) {
								boolean set =false;
								for (int n = 0; n < 20;n++) {
									if (!dispPlayerCoinFlag[n]) {
										ex = MY_COIN_POS_X + (COIN_SIZE_X / 2.0f);
										ey = (MY_COIN_POS_Y - (n * dis)) + (COIN_SIZE_Y / 2.0f);
										dispPlayerCoinFlag[n] = true;
										// Z軸座標セット
										coinPosZ[i][k] = n;
										saveResultCoinNum[k] = n;
										n = 20;
										set = true;
									}
								}
								// 見つからなかった場合
								if (!set) {
									ex = mScreenWidth / 2;
									ey = mScreenHeight + (60.0f * mScaleHeight);
									// Z軸座標セット
									coinPosZ[i][k] = k;
								}
							} else {
									ex = MY_COIN_POS_X + (COIN_SIZE_X / 2.0f);
									ey = (MY_COIN_POS_Y - (saveResultCoinNum[k] * dis)) + (COIN_SIZE_Y / 2.0f);
							}
						} else {
							// CPUへ戻す
							ex = ENEMY_COIN_POS_X + (COIN_SIZE_X / 2.0f);
							ey = (ENEMY_COIN_POS_Y - (k * dis)) + (COIN_SIZE_Y / 2.0f);
							coinPosZ[i][k] = k;
						}
					}
					// 移動方向
					mx = (ex - coinPosX[i][k]) / 5.0f;
					my = (ey - coinPosY[i][k]) / 5.0f;

					// Every destination lies left of the bet area, so the x step is at least 1
					// pixel leftward, and arrival is when x passes the target.
					if (mx > -1.0f) {
						mx = -1.0f;
					}
					coinPosX[i][k] += mx;
					coinPosY[i][k] += my;
						
					// 終了判定
					if (coinPosX[i][k] < ex) {
						moveResultCoinFlag[i][k] = false;
						// CPUのコインのみ移動先をリセット
						if (i == 1) {
							saveResultCoinNum[k] = -1;
						}
					}
				}
			}
		}
	} // ------------------------------------------------------------------------
	
	// カードの移動処理 (渡された番号のカードを移動)
	public void MoveCard(int moveNum, int set) {
		// Targets are x = 250 + 150 * index and y = 360 for the player, or 160 for the CPU, all in
		// scaled design pixels. At scale 1.0, card 2 lands at x = 550.
		float ey = 0.0f;
		float dis = 150.0f * mScaleWidth;
		float down = 200.0f * mScaleHeight;
		ey = 360.0f * mScaleHeight;
		int num = moveNum;
		int myNum = 0;
		// CPUかプレイヤーかで処理を変更
		if (gameState == SET_CARD_STATE) {
			// 配布時は相手と自分に交互に動かす
			if (moveCardNum % MAX_PLAYER == 1) {
				ey -= down;
				myNum = CPU;
			} else {
				myNum = PLAYER;
			}
			num = moveCardNum / MAX_PLAYER;
		} else if (gameState == CHANGE_CARD_STATE && moveNum >= MAX_HAND) {
			// カードチェンジターンのCPUカード
			ey -= down;
			myNum = CPU;
			num = moveNum - MAX_HAND;
		}
		// 移動の必要があるかチェック
		if (moveCardNum >= (MAX_PLAYER * MAX_HAND)) {
			NoSoundFlag = false;
			return;
		}
		if (waitCount == set) {
			NoSoundFlag = false;
		}
		// NoSoundFlag limits the deal sound to once per card; it is cleared on arrival and on the
		// first frame (set).
		if (!NoSoundFlag) {
			mActivity.playSE(PokerActivity.SE_SET_TRUMP, 0);
			NoSoundFlag = true;
		}

		// 目的地点
		float ex = 250.0f * mScaleWidth + (dis * num);
		float px = cardPosX[myNum][num];
		float py = cardPosY[myNum][num];
		// 移動方向
		float mx = (ex - px) / 5.0f;
		float my = (ey - py) / 5.0f;
				
		// The x step is at least 3 pixels leftward, since cards arrive from the right edge.
		if (mx > -3.0f) {
			mx = -3.0f;
		}
		cardPosX[myNum][num] = px + mx;
		cardPosY[myNum][num] = py + my;
		// 終了判定
		if (cardPosX[myNum][num] < ex) {
			// プレイヤーのみ表にする
			if (myNum == 0) {
				// カードの配布管理
				int index = mCard.GetCardNum(myNum, num);
				if (index == 0) {
					// カードを新たに取得
					mCard.CreatCard();
					index = mCard.GetCardNum(myNum, num);
					playerHand = mCard.CheckPokerHand(PLAYER);
					CPUHand = mCard.CheckPokerHand(CPU);
				}
				mGraphMain.SetCardGraph(true, myNum, num, index);
			}
			NoSoundFlag = false;
			// Dealing counts cards toward ten. During an exchange the selection is cleared
			// instead, which lets process() move on to the next selected card.
			if (gameState == SET_CARD_STATE) {
				// カードの枚数＋１を実行
				moveCardNum++;
			} else {
				// 選択状態OFF
				selectCardFlag[myNum][num] = false;
			}
		}

	} // ------------------------------------------------------------------------

	// 選択したカードを回収する処理
	public void CollectCard(int set) {
		// The first collecting frame restarts the walk at slot 0 with the sound re-armed.
		if (waitCount == set) {
			goalCardNum = 0;
			soundFlag = false;
		}
		int num;
		int side;
		
		float ex = 0.0f;
		ex = mScreenWidth;
			
		// 全てのカードを確認した場合
		if (goalCardNum == MAX_PLAYER * MAX_HAND) {
			waitCount = 1240;
			goalCardNum = 0;
			soundFlag = false;
			return;
		}
		
		// プレイヤーかCPUか
		if (goalCardNum >= MAX_HAND){
			num = goalCardNum - MAX_HAND;
			side = CPU;
		} else {
			num = goalCardNum;
			side = PLAYER;
		}
			
		// 選択されていないカードは移動しない
		if (!selectCardFlag[side][num]) {
			goalCardNum++;
			return;
		}

		if (!soundFlag) {
			mActivity.playSE(PokerActivity.SE_GET_TRUMP, 0);
			soundFlag = true;
		}

		// A selected card slides toward the top-right corner with an x step of at least 3, is
		// hidden once past the edge, and the walk moves to the next slot.
		float mx = (ex - cardPosX[side][num]) / 5.0f;
		float my = (0 - cardPosY[side][num]) / 5.0f;
			
		if (mx < 3.0f) {
			mx = 3.0f;
		}
		cardPosX[side][num] += mx;
		cardPosY[side][num] += my;

		if (cardPosX[side][num] > ex) {
			cardPosX[side][num] = ex;
			// カードの非表示化
			mGraphMain.SetCardGraph(false, side, num, 0);
			goalCardNum++;
			soundFlag = false;
		}

	} // ------------------------------------------------------------------------

	// カードを一枚ずつ表にする
	public void DispCard(int kind, int startWait) {
		int numcard = 0;
		// Card index is (waitCount - startWait) / 10 - 1. With startWait 30, frame 40 gives 0 and
		// frame 80 gives 4; earlier frames return.
		numcard = (waitCount - startWait) / 10 - 1;
		if (numcard < 0) {
			return;
		}

		// 10カウントごとに一枚表にする
		if (waitCount % 10 == 0) {
			// プレイヤーなら
			if (kind == 0) {
				int index = mCard.GetCardNum(kind, numcard);
				mGraphMain.SetCardGraph(true, kind, numcard, index);
				mActivity.playSE(PokerActivity.SE_SET_TRUMP, 0);
			} else {
				// CPUなら
				int index = mCard.GetCardNum(kind, numcard);
				mGraphMain.SetCardGraph(true, kind, numcard, index);
				mActivity.playSE(PokerActivity.SE_SET_TRUMP, 0);
			}
		}

	} // ------------------------------------------------------------------------

	// カードの表示フラグ設定
	public void DispCardFlag(int kind, boolean flag) {
		// Sets the visibility of all five cards on one side at once.
		int num;
		// 全枚数チェック
		for (num = 0; num < MAX_HAND; num++) {
			dispCardFlag[kind][num] = flag;
		}

	} // ------------------------------------------------------------------------

	// 各プレイヤーの手役名
	public String GetHandName(int kind) {
		String sendStr = ""; 
		int handLevel;

		// For the player the hand sound plays when a positive rank differs from the last one
		// played; otherwise the stored rank resets to 0. Calling three times with the same one
		// pair therefore plays, stays silent, and plays again.
		if (kind == 0) {
			handLevel = playerHand;
			if (playerHand > 0 
				&& prePlayerHand != playerHand) {
				prePlayerHand = playerHand;
				mActivity.playSE(PokerActivity.SE_SET_HAND, 0);
			} else {
				prePlayerHand = 0;
			}
		} else {
			handLevel = CPUHand;
		}
		// Ranks 0 to 10 map to names; languages other than "ja" and "en" get an empty string.
		if (mActivity.lang.equals("ja")) {
			if (handLevel == 10) {
				sendStr = "5カード";
			} else if (handLevel == 9) {
				sendStr = "ロイヤルストレートフラッシュ";
			} else if (handLevel == 8) {
				sendStr = "ストレートフラッシュ";
			} else if (handLevel == 7) {
				sendStr = "4カード";
			} else if (handLevel == 6) {
				sendStr = "フルハウス";
			} else if (handLevel == 5) {
				sendStr = "フラッシュ";
			} else if (handLevel == 4) {
				sendStr = "ストレート";
			} else if (handLevel == 3) {
				sendStr = "3カード";
			} else if (handLevel == 2) {
				sendStr = "2ペア";
			} else if (handLevel == 1) {
				sendStr = "1ペア";
			} else {
				sendStr = "役なし";
			}

		} else if (mActivity.lang.equals("en")) {
			if (handLevel == 10) {
				sendStr = "five of a kind";
			} else if (handLevel == 9) {
				sendStr = "Royal straight flush";
			} else if (handLevel == 8) {
				sendStr = "Straight flush";
			} else if (handLevel == 7) {
				sendStr = "four of a kind";
			} else if (handLevel == 6) {
				sendStr = "Full House";
			} else if (handLevel == 5) {
				sendStr = "Flush";
			} else if (handLevel == 4) {
				sendStr = "Straight";
			} else if (handLevel == 3) {
				sendStr = "Three of a kind";
			} else if (handLevel == 2) {
				sendStr = "Two pair";
			} else if (handLevel == 1) {
				sendStr = "One pair";
			} else {
				sendStr = "No pair";
			}
		}
		
		// 勝負時に同じ手役だったら補足を表示
		if (gameState == OPEN_CARD_STATE) {
			if (playerHand == CPUHand) {
				sendStr += mCard.GetPlusHandName(kind);
			}
		}
		return sendStr;
	} // ------------------------------------------------------------------------

	// ポップアップカード関数
	public void SetPopUpCard(int kind) {
		// Lifts each selected card on one side by 30 scaled pixels, the same offset as a player
		// tap.
		int num = 0;
		for (num = 0; num < MAX_HAND; num++) {
			if (selectCardFlag[kind][num]) {
				cardPosY[kind][num] -= (30.0f * mScaleHeight);
			}
		}
	} // ------------------------------------------------------------------------

	//CPU思考関数
	public void CPUFirstChoice() {
		Random rand = new Random();
		int randInt = 0;
		int num = 0;

		// nextInt(101) draws 0 to 100. Timid (0) calls on 0-89, normal (1) on 0-49, bold (2) only
		// on 91-100. InitData sets bluffKind to 0.
		randInt = rand.nextInt(100 + 1);

		// 0 最弱 1普通 2最強
		if (bluffKind == 0) {
			if (randInt < 90) {
				CPUChoice = CPU_CALL;
			} else {
				CPUChoice = CPU_BET;
			}
		} else if (bluffKind == 1) {
			if (randInt < 50) {
				CPUChoice = CPU_CALL;
			} else {
				CPUChoice = CPU_BET;
			}
		} else if (bluffKind == 2) {
			if (randInt > 90) {
				CPUChoice = CPU_CALL;
			} else {
				CPUChoice = CPU_BET;
			}
		}
		if (CPUChoice == CPU_BET) {
			// A bet becomes a call when the player has no coins left or the stake is already at
			// MAX_BET.
			if (nowPosseMoney == 0 || (MAX_BET - nowBetMoney) == 0) {
				CPUChoice = CPU_CALL;
			}
		}

		// CPUの判断を処理（0コール　1ベット）
		if (CPUChoice == CPU_CALL) {
			mGraphMain.SetMainText(GetMainText(10));
		} else if (CPUChoice == CPU_BET) {
			// The raise is capped at the smaller of MAX_BET and the player's balance plus stake.
			// It is built from the player's stake, kept below that cap, plus a random amount. The
			// CPU stake is then clamped to what the player can reach.
			int betNum = 0;
			int maxNum = MAX_BET;
			int maxMy = nowPosseMoney + nowBetMoney;
			if (maxMy < maxNum) {
				maxNum = maxMy;
			}
				
			betNum = nowBetMoney;

			// 賭け金が上限に達している場合
			if (betNum >= maxNum) {
				betNum = (maxNum - 1);
			}
			if (betNum < 0) {
				betNum = 0;
			}
			// 持ち金がない場合
			if (maxNum < 1) {
				maxNum = 1;
			}

			Random randomLevel = new Random();
			if (bluffKind == 0) {
				// nextInt(1) always returns 0, so a timid CPU adds exactly 1. Normal adds 2 to 5
				// and bold 5 to 9. For example, MAX_BET 10, stake 3, balance 4 gives a cap of 7; a
				// draw of 3 gives 6, the CPU stake becomes 3 + 6 = 9, then is clamped to 7.
				num = (betNum + (randomLevel.nextInt(1) + 1));
			} else if (bluffKind == 1) {
				num = (betNum + (randomLevel.nextInt(4) + 2));
			} else {
				num = (betNum + (randomLevel.nextInt(5) + 5));
			}
			if (maxNum >= num) {
				betNum = num;
			} else {
				betNum = maxNum;
			}
				
			// 上乗せ前のCPUの賭け金
			int prevBetMoneyCPU = nowBetMoneyCPU;
			nowBetMoneyCPU += betNum;
			if (nowBetMoneyCPU > (nowPosseMoney + nowBetMoney)) {
				nowBetMoneyCPU = (nowPosseMoney + nowBetMoney);
			}
			String mts = "";
			if (mActivity.lang.equals("ja")) {
				mts = "CPUは ";
				mts += (nowBetMoneyCPU);
				mts += " BETした";
				mGraphMain.SetMainText(mts);
			} else if (mActivity.lang.equals("en")) {
				mts = "CPU bets ";
				mts += (nowBetMoneyCPU);
				mGraphMain.SetMainText(mts);
			}

			// 上乗せ分のコインを移動する
			int moveCoinNum = 0;
			// コインを上の方から順に動かすので19から始める
			for (num = 19; num > -1; num--) {
				// x座標が左溜まりの場合のみ
				if (coinPosX[1][num] < LEFT_SIDE) {
					// 移動中でなく、上乗せ分の枚数までの場合
					if (!moveCoinFlag[1][num] && !moveReturnCoinFlag[1][num]) {
						if (moveCoinNum < (nowBetMoneyCPU - prevBetMoneyCPU)) {
							// 移動フラグをONに
							moveCoinFlag[1][num] = true;
						}
					}
					moveCoinNum++;
				}
			}
		}

	} // ------------------------------------------------------------------------

	// CPUの判定処理（はったり）
	public void CPUBetFaise() {

		Random rand = new Random();
		int randInt = 0;
		int num = 0;
		int foldRate = 0;

		// Second-turn odds over 0 to 100: timid calls on 0-79, normal on 0-59, bold only on
		// 91-100.
		randInt = rand.nextInt(100 + 1);

		// 0 最弱 1普通 2最強
		if (bluffKind == 0) {
			if (randInt < 80) {
				CPUChoice = CPU_CALL;
			} else {
				CPUChoice = CPU_BET;
			}
		} else if (bluffKind == 1) {
			if (randInt < 60) {
				CPUChoice = CPU_CALL;
			} else {
				CPUChoice = CPU_BET;
			}
		} else if (bluffKind == 2) {
			if (randInt > 90) {
				CPUChoice = CPU_CALL;
			} else {
				CPUChoice = CPU_BET;
			}
		}
		// foldRate is the player's lead as a percentage of MAX_BET, minus 10, truncated. A stake
		// of 8 against 5 with MAX_BET 10 gives 20, so a weaker CPU folds when nextInt(100) is 20
		// or less (21 of 100). With no lead the rate is at most -10, so no fold.
		foldRate = (int)((float)(nowBetMoney - nowBetMoneyCPU) / MAX_BET * 100.0f) - 10;

		// プレイヤーの手役が強い場合は賭け金の差に応じてフォールド
		if (CPUHand < playerHand) {
			if (rand.nextInt(100) <= foldRate) {
				CPUChoice = CPU_FOLD;
			}
		}

		// 上乗せできない場合はコール
		if (CPUChoice == CPU_BET) {
			if (nowPosseMoney == 0 || (MAX_BET - nowBetMoney) == 0) {
				CPUChoice = CPU_CALL;
			}
		}
		// A CPU already at MAX_BET can only call, whatever was chosen.
		if (nowBetMoneyCPU == MAX_BET) {
			CPUChoice = CPU_CALL;
		}

		// 上乗せ済みの場合はフォールドせずコール
		if (noDropFlag[1] && (CPUChoice == CPU_FOLD)) {
			CPUChoice = CPU_CALL;
		}

		// CPUの判断を処理（0コール　1ベット　2フォールド）
		if (CPUChoice == CPU_CALL) {
			// 賭け金移動
			int moveCoinNum = 0;
			// コインを上の方から順に動かすので19から始める
			for (num = 19; num > -1; num--) {
				// x座標が左溜まりの場合のみ
				if (coinPosX[1][num] < LEFT_SIDE) {
					// Calling moves exactly the gap between stakes from the CPU stack. The fold
					// button is hidden and showdown follows.
					if (moveCoinNum < (nowBetMoney - nowBetMoneyCPU)) {
						// 移動フラグをONに
						moveCoinFlag[1][num] = true;
						// 移動したコインをカウントプラス
						moveCoinNum++;
					}
				}
			}
			nowBetMoneyCPU = nowBetMoney;

			mGraphMain.SetMainText(GetMainText(11));
			dispButtonFlag[GAME_OVER_BUTTON] = false;
			nextGameState = OPEN_CARD_STATE;
		} else if (CPUChoice == CPU_BET) {

			// The second-turn raise uses the same sizing and clamps as CPUFirstChoice.
			int betNum = nowBetMoney;
			int maxNum = MAX_BET;
			int maxMy = nowPosseMoney + nowBetMoney;
			if (maxMy < maxNum) {
				maxNum = maxMy;
			}

			if (betNum >= maxNum) {
				betNum = (maxNum - 1);
			}
			if (betNum < 0) {
				betNum = 0;
			}

			Random randomLevel = new Random();
			if (bluffKind == 0) {
				num = (betNum + (randomLevel.nextInt(1) + 1));
			} else if (bluffKind == 1) {
				num = (betNum + (randomLevel.nextInt(4) + 2));
			} else {
				num = (betNum + (randomLevel.nextInt(5) + 5));
			}

			if (maxNum >= num) {
				betNum = num;
			} else {
				betNum = maxNum;
			}

			// 上乗せ前のCPUの賭け金
			int prevBetMoneyCPU = nowBetMoneyCPU;
			nowBetMoneyCPU += betNum;
			if (nowBetMoneyCPU > (nowPosseMoney + nowBetMoney)) {
				nowBetMoneyCPU = (nowPosseMoney + nowBetMoney);
			}
			String mts = "";
			if (mActivity.lang.equals("ja")) {
				mts = "CPUは ";
				mts += nowBetMoneyCPU;
				mts += " BETした";
				mGraphMain.SetMainText(mts);

			} else if (mActivity.lang.equals("en")) {
				mts = "CPU bets ";
				mts += nowBetMoneyCPU;
				mGraphMain.SetMainText(mts);
			}
			// 上乗せ分のコインを移動する
			int moveCoinNum = 0;
			// コインを上の方から順に動かすので19から始める
			for (num = 19; num > -1; num--) {
				// x座標が左溜まりの場合のみ
				if (coinPosX[1][num] < LEFT_SIDE) {
					// 上乗せ分の枚数までの場合
					if (moveCoinNum < (nowBetMoneyCPU - prevBetMoneyCPU)) {
						// 移動フラグをONに
						moveCoinFlag[1][num] = true;
						// 移動したコインをカウントプラス
						moveCoinNum++;
					}
				}
			}

			// A raise shows the pleased face, forbids a later CPU fold, and hands the turn back to
			// the player.
			faceKind = ENEMY_FACE_ENJOY;
			// 上乗せ済みフラグオン
			noDropFlag[1] = true;
			
			// プレイヤーターンに移行
			nextGameState = CHOICE_USER_STATE2;
		} else if (CPUChoice == CPU_FOLD) {
			// プレイヤーの勝ち
			gameResult = 1;

			// A fold counts as a player win, so RESULT_STATE pays both stakes to the player.
			mGraphMain.SetMainText(GetMainText(12));
			faceKind = ENEMY_FACE_SAD;
			nextGameState = RESULT_STATE;
		}

	} // ------------------------------------------------------------------------

	/**
	 * Drawing helper created in the constructor; it holds the text, card faces and enemy face that
	 * process() updates.
	 */
	GraphMain mGraphMain;
	
	/** FPS情報更新 */
	public void onFPSCountUpdate() {
		
		// refresh FPS
		final long wNowNS = System.nanoTime();
		// Milliseconds since the previous call. 16.0 ms gives 62.5 fps and a label of "FPS:62.5".
		final double elapsed = (wNowNS - mPrevFPSCountNS) / 1000000.0;
		double fps = 1000d / elapsed;
		int ifps = (int)Math.floor(fps);
		// Takes the first decimal digit only, truncated rather than rounded.
		int dfps = (int)Math.floor((fps - ((double)ifps)) * 10d);
		mFPSLabel = "FPS:" + String.valueOf(ifps) + "." + String.valueOf(dfps);
		// 今回の結果を反映
		mPrevFPSCountNS = wNowNS;
	}

	/** ゲームオーバー通知処理 */
	private void gameOver() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.show();
	}

	/** ゲーム全体の終了 */
	private void exitGame() {
		// Finishing the activity tears down the surface, which reaches gameExit through
		// surfaceDestroyed and stops the loop thread.
		mActivity.finish();
	}
	
}
