/*
 * Runs a blackjack table on a SurfaceView: a background thread repeatedly advances coin and card
 * animations, steps a round through betting, dealing, play and result states, and redraws the
 * whole canvas each pass. Touch events on the UI thread change the same fields the loop reads: bet
 * coins, selected commands, the decide button and the fold dialog. Card values, hand sums and
 * blackjack or split checks come from the Card helper, and each bet or result is reported with an
 * HTTPLib GET whose reply arrives in onHTTPResult and updates posseCoin. The surface lifecycle
 * drives everything: surfaceCreated scales images against a 1025×640 layout, builds layout
 * objects, draws once, starts the loop, loads help text, resets round data and requests the
 * player's parameters; surfaceDestroyed stops and joins the loop.
 */
package jp.peldavio.blackjack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable supplies the game loop run by mGameThread, SurfaceHolder.Callback ties setup and
 * teardown to the drawing surface, and HTTPResultHandler routes every server reply to
 * onHTTPResult.
 */
public class MenuScreen extends SurfaceView implements Runnable,SurfaceHolder.Callback,HTTPLib.HTTPResultHandler {

	// ダイアログのボタン番号
	static final int DIALOG_NO = 2;
	/**
	 * Both button numbers index dialogPosX and dialogPosY, whose slot 0 holds the dialog centre;
	 * onTouchDialog tests slots 1 and 2 and folds only for DIALOG_YES.
	 */
	static final int DIALOG_YES = 1;

	// ゲームフラグ
	volatile boolean mGameRunning;
	// ゲームスレッド
	Thread mGameThread;
	
	// アクティビティ
	BlackJackActivity mActivity;
	MenuScreen mGameScreen;
	
	// サーフェスホルダー
	SurfaceHolder mHolder;

	//バージョン
	static final int	mOS_info	= 0;
	static final int	mVer_info	= 2;

	// FPS表示用
	Paint			mFPSPaint;
	String			mFPSLabel;
	/**
	 * run stamps this at the top of every pass, so onFPSCountUpdate measures the duration of a
	 * single loop pass.
	 */
	long			mPrevFPSCountNS;

	// ディスプレイの横、縦サイズ
	int mScreenWidth;
	int mScreenHeight;

	// 端末の画素数にあわせて画像サイズを変更
	// （ここでは画面サイズ1025×640に合わせるようにする）
	float mScaleWidth;
	/**
	 * Layout is designed for 1025×640, and every size and position is multiplied by these factors;
	 * a 2050×1280 surface gives 2.0 for both.
	 */
	float mScaleHeight;

	// BGMをオン
	boolean firstBGMFlag;
	
	// ヘルプのURI
	static final String resultUrl = "http://game.example/app/game/result.php?game_id=21";
	static final String ruleUrl =   "http://game.example/app/game/help.php?game_id=21";
	static final String args = "?game_id=21";
	static final String baseUrl = "http://game.example/app/";
	
	// HTTPクライアント
	private HTTPLib mHTTPLib;
	static final String INIT_URI   = "https://game.example/api/b_open.php";
	static final String START_URI  = "http://game.example/api/b_start.php";
	static final String START2_URI = "http://game.example/api/b_start2.php";
	static final String RESULT_URI = "http://game.example/api/b_end.php";

	// プレイヤー、メダル関連
	private int	mGameID;			// ゲームID
	int		mPlayerID;				// プレイヤーID
	/**
	 * Medals held, set from server replies and changed locally as coins move between the stack and
	 * the bet.
	 */
	int		posseCoin;				// 所持金
	/**
	 * Snapshot of posseCoin taken by InitData at round start; onTouchCoint uses it to find the top
	 * coin of the stack, which stays fixed while coins are bet.
	 */
	int		firstPosseCoin;			// 一時的な所持金 
	/**
	 * Amount already reported to the server this round; later reports pass only the growth beyond
	 * it, then raise it to the new total.
	 */
	int		firstBetCoin;			// 一時的な掛け金
	/**
	 * Set right after each request is sent and cleared when a successful reply is handled; while
	 * it is set, sendGameData sends nothing and the result-state decide button stays hidden.
	 */
	boolean connectPHPFlag;		// PHPに接続しているかフラグ
	/**
	 * Bet ceiling from the server's max_bet field; zero turns off coin taps entirely and it also
	 * bounds how many coins one round can take from the stack.
	 */
	int		MAX_BET;				// 最大掛け金
	boolean errorFlag;				// エラーフラグ
	
	// json解析データ
	String jsonData;
	String helpText;
	
	// 主なフラグ
	boolean spritFlag;			// スプリットをしているか
	boolean insuranceFlag;		// インシュランスフラグ
	boolean evenMoneyFlag;		// イーブンマネーフラグ
	/**
	 * Recomputed by MoveCard whenever a player card lands; it is true only while no split has
	 * happened and the second card completes a pair that Card accepts for splitting.
	 */
	boolean canSpritFlag;		
	boolean dispDialogFlag;		// ダイアログ表示フラグ
	boolean dispMainTextFlag;	// メインテキスト表示フラグ

	// 所持UI
	Bitmap	coinImg;			// コインの画像
	Bitmap	shineCoinImg;		// 光るコインの画像
	Bitmap	shineButtonImg;		// 光ボタンの画像
	Bitmap	blackCommandImg;	// コマンドが押された時の背景画像
	Bitmap	mBodyImage;			// 本体画像
	
	// その他の画像
	private Bitmap mDialogBack;
	private Bitmap mDialogYes;	
	private Bitmap mDialogNo;
	
	// UIのサイズ定義
	PointF coinSize;			// コインのサイズ
	PointF buttonSize;			// ボタンのサイズ
	PointF commandSize;			// コマンドボタンのサイズ
	
	// コインの定数定義
	final int MAX_COIN = 20;										// コインの最大値
	PointF	FIRST_COIN_POS[] = new PointF[2];						// コインの初期座標
	PointF	BET_COIN_POS[] = new PointF[2];							// プレイヤー、ディラーのコイン座標
	/**
	 * Row 0 is the player's coins and row 1 the dealer's pool; index j is the coin's place in its
	 * stack, each place sitting five scaled pixels above the one below.
	 */
	PointF	coinPos[][] = new PointF[2][MAX_COIN];					// コインの座標 
	PointF	moveCoinSpeed[][] = new PointF[2][MAX_COIN]; 			// コインの移動スピード
	boolean dispCoinFlag[][] = new boolean[2][MAX_COIN];			// 表示フラグ
	/**
	 * Indexed by coin only, because DrawCoint applies the glow to the player row alone.
	 */
	boolean shineCoinFlag[] = new boolean[MAX_COIN];				// 全コインの輝きを有効にする
	
	// 各ボタン定数定義
	final int MAX_BUTTON = 4;
	final int DECIDE_BUTTON = 0;
	final int RULE_BUTTON   = 1;
	final int GAMEOVER_BUTTON = 2;
	final int FOLD_BUTTON	= 3;

	// 各コントロールボタン
	Bitmap	buttonImg[] = new Bitmap[MAX_BUTTON];			// ボタンの画像
	PointF	buttonPos[] = new PointF[MAX_BUTTON];			// コントロールボタンの座標
	boolean dispButtonFlag[] = new boolean[MAX_BUTTON];		// コントロールボタンの表示フラグ
	
	// コマンドボタン定数定義
	final int MAX_COMMAND = 6;
	final int HIT_COMMAND			= 0;
	final int STAY_COMMAND			= 1;
	final int DOUBLE_DOWN_COMMAND	= 2;
	final int SPRIT_COMMAND			= 3;
	final int INSURANCE_COMMAND		= 4;
	final int EVEN_MONEY_COMMAND	= 5;

	// コマンドボタン
	Bitmap	commandImg[] = new Bitmap[MAX_COMMAND];				// コマンド画像
	/**
	 * Row 0 serves the main hand and row 1 the split hand; positions are button centres, so hit
	 * tests and drawing both subtract half of commandSize.
	 */
	PointF	commandPos[][] = new PointF[2][MAX_COMMAND];		// コマンドボタンの座標
	boolean dispCommandFlag[][] = new boolean[2][MAX_COMMAND];	// コマンドボタンの表示フラグ
	boolean pushCommandFlag[][] = new boolean[2][MAX_COMMAND];	// プレイヤーの押したコマンドフラグ
	
	// カードのサイズ
	PointF	cardSize;
	Bitmap	cardDeckImg;
	
	// 全カードの枚数
	final int MAX_CARD = 52;
	/**
	 * Each hand holds at most ten card slots; every per-hand image, position and speed array is
	 * sized by it.
	 */
	final int MAX_HAND = 10;

	// カードの座標
	PointF	PLAYER_CARD_POS[] = new PointF[2];
	PointF	DEALERS_CARD_POS;
	PointF	FIRST_CARD_POS;	// いわゆる山札の場所
	
	// カードの画像
	Bitmap	playerCardImg[][] = new Bitmap[2][MAX_HAND];
	Bitmap	dealersCardImg[] = new Bitmap[MAX_HAND];
	
	// カードの位置
	PointF	playerCardPos[][] = new PointF[2][MAX_HAND];
	PointF	dealersCardPos[] = new PointF[MAX_HAND];
	
	// カードの移動スピード
	PointF	playerMoveCardSpeed[][] = new PointF[2][MAX_HAND];
	PointF	dealersMoveCardSpeed[] = new PointF[MAX_HAND];
	
	// 各自がどのカードまで所持しているのか
	int		playerCardNum[] = new int[2];
	int		dealersCardNum;
	
	// 輝きのカウントとダイアログの座標
	int		shineCoinCount;					// コインの輝きカウント
	int		shineButtonCount;				// ボタンの輝きカウント
	/**
	 * Slot 0 is the dialog centre; slots 1 and 2 are the top-left corners of the yes and no
	 * buttons.
	 */
	float	dialogPosX[] = new float[3];
	float	dialogPosY[] = new float[3];
	float	DIALOG_BUTTON_X;
	float	DIALOG_BUTTON_Y;

	// テキスト
	String mainText;									// メインテキスト
	String dialogTitleText = "フォールド確認";			// ダイアログの注意文
	String dialogText = "";			// ダイアログの表示文
	String dialogText2 = "";			// ダイアログの表示文2

	// ゲームの状態定数
	final int FIRST_STATE		= 0;
	final int SET_CARD_STATE	= 1;
	final int GAME_STATE		= 2;
	final int RESULT_STATE		= 3;
	
	/**
	 * These share gameState with FIRST_STATE; since PLAYER_TURN equals FIRST_STATE (0),
	 * gameState==FIRST_STATE means the player is choosing a command.
	 */
	final int PLAYER_TURN			= 0;
	final int SET_PLAYER_CARD_TURN	= 1;
	final int DEALERS_TURN			= 2;
	final int SET_DEALERS_CARD_TURN	= 3;
	
	/**
	 * CheckResult returns these and gameResult stores them per hand; CalcResultCoin maps them to a
	 * payout.
	 */
	final int WIN		= 0;
	final int LOSE		= 1;
	final int DRAW		= 2;
	
	// 初期状態
	int menuState;// 掛け金を操作する状態
	
	// スレッド内でのゲーム状況
	int	gameState;					// ゲームの状態
	int processCount;				// 処理カウント
	/**
	 * Hand being dealt to or acted on while split, 0 or 1; ProcessGame moves it to 2 after the
	 * second hand and folds 2 back to 0 on the next frame.
	 */
	int taskNum;					// スプリット時のタスク処理
	boolean firstTurnFlag;			// 最初のプレイヤーターンフラグ
	boolean firstDealersTurnFlag;	// 最初のディーラーターンフラグ
	boolean dealersTurnFlag;		// ディーラーターンフラグ（ダブルダウン等）
	int		betCoin;				// 掛け金総数
	int		insuranceCoin;			// インシュランス掛け金
	boolean turnEndFlag[] = new boolean[2];		// タスクが終了しているかのフラグ
	int		gameResult[] = new int[2];			// 結果
	int		resultCount;			// 受信回数を保存
	/**
	 * Payout of the round; CalcResultCoin sets it per hand, run replaces it with the total gain,
	 * and sendGameData packs it into the result report.
	 */
	int		getCoin;				// もらうコイン
	String	resultText[] = new String[2];		// 結果のテキスト
	
	// ハンドラー
	Handler		mHandler;

	/**
	 * Card keeps a reference back to this view and supplies card numbers, sums and blackjack, pair
	 * and split checks.
	 */
	Card	mCard;

	// コンストラクタ
	public MenuScreen(BlackJackActivity activity) {
		// The activity is both the context and the owner of language, sound, BGM and session ID
		// used throughout.
		super(activity);
		mActivity = activity;
		
		// The Handler binds to the thread that runs the constructor; registering the holder
		// callback here is what makes surfaceCreated and surfaceDestroyed reach this view.
		mCard = new Card(this);
		
		// ハンドラーの作成
		mHandler = new Handler();
		
		// サーフェスホルダーのコールバックを自分にする
		this.getHolder().addCallback(this);
	}
	
	// サーフェスが作成されたときに呼ばれるメソッド
	public void surfaceCreated(SurfaceHolder holder) {
	
		// サーフェスホルダー
		mHolder = holder;
		// 画面サイズの記録
		mScreenWidth = this.getWidth();
		mScreenHeight = this.getHeight();
		
		// 画面サイズを元に拡大、縮小率を求める
		// 基準の画面サイズを決める（今回はゲームスタート画面）
		mScaleWidth = mScreenWidth / 1025.0f;
		// Scale factors come from the measured view size, so every asset loaded below must come
		// after these two lines; a 1280×800 view gives 1.249 horizontally and 1.25 vertically.
		mScaleHeight = mScreenHeight / 640.0f;

		//-----------------------
		// 背景画像の読み込み
		//-----------------------
		Bitmap body = BitmapFactory.decodeResource(this.getResources(), R.drawable.back_ground);
		// The background is stretched to the exact surface size rather than scaled by the factors,
		// so it always fills the screen.
		mBodyImage = Bitmap.createScaledBitmap(body, mScreenWidth, mScreenHeight, true);
		
		//-----------------------
		// 変数の初期化
		//-----------------------
		FirstInitCoin();
		// The FirstInit calls allocate the PointF and Bitmap objects that the later Init methods
		// only overwrite, so they must run before InitData.
		FirstInitButton();
		FirstInitCard();
		FirstInitCommand();

		//-----------------------
		// ダイアログの設定
		//-----------------------
		InitDialog();

		//-----------------------
		// デバッグ用FPS表示
		//-----------------------
		mFPSPaint = new Paint();
		mFPSPaint.setStyle(Paint.Style.FILL);
		mFPSPaint.setARGB(0xFF, 0x80, 0x80, 0x80);
		mFPSPaint.setTextSize(24.0f);
		
		//------------------------
		// 初期画面を一度だけ描画
		//------------------------
		Canvas canvas = mHolder.lockCanvas();
		// Drawing one frame on this thread shows the table before the loop starts.
		gameDraw(canvas);
		mHolder.unlockCanvasAndPost(canvas);
		
		//-----------------
		// スレッドの起動
		//-----------------
		mGameRunning = true;
		
		// BGMオンフラグ
		firstBGMFlag = true;
		
		// 接続フラグ
		connectPHPFlag = false;
		
		// スレッドの起動
		mGameThread = new Thread(this);
		// mGameRunning is set before start because run leaves its loop the first time it reads
		// false.
		mGameThread.start();
		
		// ヘルプの読み込み
		LoadJSON();
		
		// 初期データの設定
		InitData();
		mCard.InitCard();
		
		// Sends the session request; the reply reaches onHTTPResult, which hands it to
		// onInitParamLoaded while gameState is still FIRST_STATE.
		loadInitParam();
		
		resultCount = 0;
	}
	
	// 画像リサイズ
	public Bitmap ScaleBMP( Bitmap bmp, float xScale, float yScale ){
		Bitmap resize_bmp;
		
		// Null input passes straight through; new sizes are truncated, so a 45-pixel image at
		// scale 0.7 becomes 31 pixels.
		if ( bmp==null ) return null;
		int org_width = bmp.getWidth();		//元の画像のサイズを取得
		int org_height = bmp.getHeight();
		int new_width = (int)(org_width * xScale);	//新しいサイズ
		int new_height = (int)(org_height * yScale);
		resize_bmp = Bitmap.createScaledBitmap( bmp, new_width, new_height, true );

		return resize_bmp;
	}
	
	/**
	 * Builds the coin images and both coin stacks once; coins are scaled by mScaleWidth on both
	 * axes so they keep their shape on any aspect ratio.
	 */
	private void FirstInitCoin(){
		
		// コイン画像の追加
		Bitmap tempImg = BitmapFactory.decodeResource(this.getResources(), R.drawable.poker_coin );
		// The same horizontal factor is used for height to keep the coin circular.
		coinImg = ScaleBMP( tempImg, mScaleWidth, mScaleWidth );
		
		// 光るコイン画像の追加
		Bitmap tempImg2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.shine_coin );
		shineCoinImg = ScaleBMP( tempImg2, mScaleWidth, mScaleWidth );

		for( int i=0; i<2; i++ ){
			FIRST_COIN_POS[i] = new PointF();
			BET_COIN_POS[i] = new PointF();
	
			FIRST_COIN_POS[i].x = 50*mScaleWidth;
			FIRST_COIN_POS[i].y = mScreenHeight-70*mScaleHeight;
	
			// The two bet piles sit either side of the centre line, pile 1 shifted 100 scaled
			// pixels left of pile 0; InitCoin later moves them 200 apart.
			BET_COIN_POS[i].x = 50*mScaleWidth+mScreenWidth/2.0f-i*100*mScaleWidth;
			BET_COIN_POS[i].y = mScreenHeight/2.0f;
		}
		// コインのサイズ
		coinSize = new PointF();
		coinSize.x = 45*mScaleWidth;
		coinSize.y = 45*mScaleWidth;
		
		// コインの位置、座標
		for( int i=0; i<2; i++ ){
			for( int j=0; j<MAX_COIN; j++ ){
				coinPos[i][j] = new PointF();
				// 座標の設定
				coinPos[i][j].x = FIRST_COIN_POS[i].x;
				// Coin j rises 5·j scaled pixels above the base, so at scale 1.0 the fourth coin
				// (j=3) sits 15 pixels higher.
				coinPos[i][j].y = FIRST_COIN_POS[i].y-(5*mScaleHeight)*j;
	
				// Visibility follows posseCoin at this moment; onInitParamLoaded sets the player
				// row again once the server reports the medal count.
				if( j<posseCoin ) dispCoinFlag[i][j] = true;
				else dispCoinFlag[i][j] = false;
				
				moveCoinSpeed[i][j] = new PointF( 0, 0 );
			}
		}
	}
	
	/**
	 * Each of the four buttons takes its image by language; for a language other than ja or en the
	 * first lookup leaves button_temp null, so ScaleBMP returns null, and later lookups reuse the
	 * previously decoded image.
	 */
	private void FirstInitButton(){
		
		//-------------------
		// ボタン画像の読み込み　
		//-------------------
		Bitmap button_temp = null;
		if(mActivity.GetLang().equals("ja")){
			button_temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.decide_button1 );
		}else if(mActivity.GetLang().equals("en")){
			button_temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.decide_button_en );
		}
		buttonImg[DECIDE_BUTTON] = ScaleBMP( button_temp, mScaleWidth, mScaleHeight );
		
		if(mActivity.GetLang().equals("ja")){
			button_temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.rule_button1 );
		}else if(mActivity.GetLang().equals("en")){
			button_temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.rule_button_en );
		}
		buttonImg[RULE_BUTTON] = ScaleBMP( button_temp, mScaleWidth, mScaleHeight );
		
		if(mActivity.GetLang().equals("ja")){
			button_temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.gameover_button1 );
		}else if(mActivity.GetLang().equals("en")){
			button_temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.gameover_button_en );
		}
		buttonImg[GAMEOVER_BUTTON] = ScaleBMP( button_temp, mScaleWidth, mScaleHeight );
		
		if(mActivity.GetLang().equals("ja")){
			button_temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.fold_button1 );
		}else if(mActivity.GetLang().equals("en")){
			button_temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.fold_button_en );
		}
		buttonImg[FOLD_BUTTON] = ScaleBMP( button_temp, mScaleWidth, mScaleHeight );
		
		// 光るボタンの画像
		button_temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.shine_button );
		shineButtonImg = ScaleBMP( button_temp, mScaleWidth, mScaleHeight );

		// サイズと座標
		buttonSize = new PointF();
		buttonSize.x = 120*mScaleWidth;
		buttonSize.y = 43*mScaleHeight;
		for( int i=0; i<MAX_BUTTON; i++ ){
			dispButtonFlag[i]=false;
			buttonPos[i] = new PointF();
			
			// 座標の設定
			buttonPos[i].x = mScreenWidth-buttonSize.x-10*mScaleWidth;
			// Buttons stack downward from the vertical centre, two button heights apart; at scale
			// 1.0 that is half the height plus 0, 86, 172 and 258 pixels.
			buttonPos[i].y = mScreenHeight/2.0f+i*(buttonSize.y*2);
			
			// The fold button takes the game-over slot; the two are shown in different phases,
			// fold during play and game-over while betting or after a result.
			if( i==3 ){
				buttonPos[i].y = buttonPos[i-1].y;
			}
		}
		// Rule and game-over start visible; the decide button appears only after the first coin is
		// bet.
		dispButtonFlag[RULE_BUTTON] = true;
		dispButtonFlag[GAMEOVER_BUTTON] = true;
	}
	
	/**
	 * Cards are 120×168 at scale 1.0, both axes scaled by mScaleWidth so the card keeps its
	 * proportions.
	 */
	private void FirstInitCard(){
		
		// サイズを指定
		cardSize = new PointF( 120*mScaleWidth, 168*mScaleWidth );
		
		// カードの山札
		Bitmap temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.cardback );
		cardDeckImg = ScaleBMP( temp, mScaleWidth, mScaleWidth );
		
		// 各ポジション指定
		FIRST_CARD_POS = new PointF( mScreenWidth-cardSize.x, 0 );
		PLAYER_CARD_POS[PLAYER_TURN] = new PointF( mScreenWidth/2.0f-cardSize.x, mScreenHeight-cardSize.y*1.5f );
		PLAYER_CARD_POS[SET_PLAYER_CARD_TURN] = new PointF( cardSize.x*2, mScreenHeight-cardSize.y*1.5f );
		DEALERS_CARD_POS = new PointF( mScreenWidth/2.0f-cardSize.x, mScreenHeight-cardSize.y*3 );
			
		// Every slot starts as a card back stacked on the deck, so undealt cards are drawn exactly
		// over the deck image.
		for( int i=0; i<MAX_HAND; i++ ){
			dealersCardImg[i] = ScaleBMP( temp, mScaleWidth, mScaleWidth );
			dealersCardPos[i] = new PointF( FIRST_CARD_POS.x, FIRST_CARD_POS.y );
			dealersMoveCardSpeed[i] = new PointF(0,0);
			for( int j=0; j<2; j++ ){
				playerCardImg[j][i] = ScaleBMP( temp, mScaleWidth, mScaleWidth );
				playerCardPos[j][i] = new PointF( FIRST_CARD_POS.x, FIRST_CARD_POS.y );
				playerMoveCardSpeed[j][i] = new PointF(0,0);
			}
		}
	}

	/**
	 * Loads the six command images plus the darkened overlay for a selected command; positions
	 * stay at zero until SetCommandPos places visible commands.
	 */
	private void FirstInitCommand(){
		
		// コマンド画像の読み込み
		Bitmap temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.hit_button );
		commandImg[HIT_COMMAND] = ScaleBMP( temp, mScaleWidth, mScaleHeight );
		temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.stay_button );
		commandImg[STAY_COMMAND] = ScaleBMP( temp, mScaleWidth, mScaleHeight );
		temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.double_down_button );
		commandImg[DOUBLE_DOWN_COMMAND] = ScaleBMP( temp, mScaleWidth, mScaleHeight );
		temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.sprit_button );
		commandImg[SPRIT_COMMAND] = ScaleBMP( temp, mScaleWidth, mScaleHeight );
		temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.insurance_button );
		commandImg[INSURANCE_COMMAND] = ScaleBMP( temp, mScaleWidth, mScaleHeight );
		temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.even_money_button );
		commandImg[EVEN_MONEY_COMMAND] = ScaleBMP( temp, mScaleWidth, mScaleHeight );
		
		// 選択時の画像
		temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.black_command_button );
		blackCommandImg = ScaleBMP( temp, mScaleWidth, mScaleHeight );
		
		// サイズの定義、座標、表示フラグ
		commandSize = new PointF(120*mScaleWidth, 43*mScaleHeight);
		for( int i=0; i<2; i++ ){
			for( int j=0; j<MAX_COMMAND; j++ ){
				dispCommandFlag[i][j] = false;
				pushCommandFlag[i][j] = false;
				commandPos[i][j] = new PointF();
				commandPos[i][j].x = 0;
				commandPos[i][j].y = 0;
			}
		}
	}

	/**
	 * Loads the fold dialog images and texts and fixes where the dialog and its two buttons sit;
	 * texts default to Japanese and are replaced only for en.
	 */
	private void InitDialog(){
		//-----------------------
		// ダイアログ画像の読み込み
		//-----------------------
		Bitmap temp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.dialog_back);
		mDialogBack = ScaleBMP(temp, mScaleWidth, mScaleHeight);
		
		if(mActivity.GetLang().equals("ja")){
			temp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.yes_button);
		}else if(mActivity.GetLang().equals("en")){
			temp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.yes_button_en);
		}
		mDialogYes = ScaleBMP(temp, mScaleWidth, mScaleHeight);
		
		if(mActivity.GetLang().equals("ja")){
			temp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.no_button);
		}else if(mActivity.GetLang().equals("en")){
			temp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.no_button_en);
		}
		mDialogNo = ScaleBMP(temp, mScaleWidth, mScaleHeight);
		
		dialogText = "ゲームを降りますか？";
		dialogText2 = "(現在の賭け金を半分失います)";
		
		if(mActivity.GetLang().equals("en")){
			dialogTitleText = "Confirm a fold";
			dialogText = "You fold the this game?";
			dialogText2 = "(You lose a bet money)";
		}
		
		// At scale 1.0 on a 1025×640 screen the centre is (512, 320), since the int halves
		// truncate; yes sits at (362, 362) and no at (562, 362), both 100×42.
		DIALOG_BUTTON_X = 100*mScaleWidth;
		DIALOG_BUTTON_Y = 42*mScaleHeight;
		// ダイアログとボタンの表示位置指定
		dialogPosX[0] = mScreenWidth/2;
		dialogPosY[0] = mScreenHeight/2;
		dialogPosX[1] = mScreenWidth/2-1.5f*DIALOG_BUTTON_X;
		dialogPosY[1] = mScreenHeight/2+DIALOG_BUTTON_Y;
		dialogPosX[2] = mScreenWidth/2+0.5f*DIALOG_BUTTON_X;
		dialogPosY[2] = mScreenHeight/2+DIALOG_BUTTON_Y;
	}
	
	// コインの初期化
	private void InitCoin(){
		
		//--------------
		// コインを設定する
		//--------------
		FIRST_COIN_POS[0].x = 50*mScaleWidth;
		// The player stack returns to the bottom-left, while the dealer pool moves near the
		// top-left, away from where FirstInitCoin placed it.
		FIRST_COIN_POS[0].y = mScreenHeight-70*mScaleHeight;
				
		FIRST_COIN_POS[1].x = 150*mScaleWidth;
		FIRST_COIN_POS[1].y = 80*mScaleHeight;
		
		for( int i=0; i<2; i++ ){
			BET_COIN_POS[i].x = 50*mScaleWidth+mScreenWidth/2.0f-i*200*mScaleWidth;
			BET_COIN_POS[i].y = mScreenHeight/2.0f;
		}
		
		float coinHeight = 5*mScaleHeight;
		// コインの座標の設定
		for( int i=0; i<2; i++ ){
			for( int j=0; j<MAX_COIN; j++ ){

				// プレイヤーコインまたはディーラーコインの座標
				coinPos[i][j].x = FIRST_COIN_POS[i].x;
				coinPos[i][j].y = FIRST_COIN_POS[i].y-coinHeight*j;
				if( j<posseCoin ) dispCoinFlag[i][j] = true;
				else dispCoinFlag[i][j] = false;
				// The dealer row is always filled to all twenty coins, since it is the pool from
				// which SetResultCoinMoveSpeed pays winnings.
				if( i==1 ){
					dispCoinFlag[i][j] = true;
				}
							
				// コインの移動スピード初期化
				moveCoinSpeed[i][j].x = 0;
				moveCoinSpeed[i][j].y = 0;
				
				// コインの輝き設定
				shineCoinFlag[j] = true;
			}
		}
		// Every coin glows again at round start, which marks the stack as waiting for a bet; the
		// pulse counter restarts from zero.
		shineCoinCount=0;
	}
	
	// コントロールボタンの初期化
	private void InitButton(){
		// 表示状態
		for( int i=0; i<MAX_BUTTON; i++ ){
			// Every button is hidden first, then rule and game-over are shown, which leaves decide
			// and fold hidden at round start.
			dispButtonFlag[i]=false;
		}
		// 再表示（上記で初期化するから）
		dispButtonFlag[RULE_BUTTON] = true;
		dispButtonFlag[GAMEOVER_BUTTON] = true;
		shineButtonCount=0;
	}

	/**
	 * Moves every card back onto the deck with a back image and resets dealt counts, reusing the
	 * PointF objects made by FirstInitCard.
	 */
	private void InitCard(){
		FIRST_CARD_POS.x = mScreenWidth-cardSize.x;
		FIRST_CARD_POS.y = 0;
		PLAYER_CARD_POS[PLAYER_TURN].x = mScreenWidth/2.0f-cardSize.x;
		PLAYER_CARD_POS[PLAYER_TURN].y = mScreenHeight-cardSize.y*1.5f;
		// Here the split hand's base is one card width from the left edge, not the two widths used
		// in FirstInitCard.
		PLAYER_CARD_POS[SET_PLAYER_CARD_TURN].x = cardSize.x;
		PLAYER_CARD_POS[SET_PLAYER_CARD_TURN].y = mScreenHeight-cardSize.y*1.5f;
		DEALERS_CARD_POS.x = mScreenWidth/2.0f-cardSize.x;
		DEALERS_CARD_POS.y = mScreenHeight-cardSize.y*3;
		dealersCardNum=0;
		Bitmap temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.cardback );
		for( int i=0; i<MAX_HAND; i++ ){
			dealersCardImg[i] = ScaleBMP( temp, mScaleWidth, mScaleWidth );
			dealersCardPos[i].x = FIRST_CARD_POS.x;
			dealersCardPos[i].y = FIRST_CARD_POS.y;
			dealersMoveCardSpeed[i].x = 0;
			dealersMoveCardSpeed[i].y = 0;
			for( int j=0; j<2; j++ ){
				playerCardImg[j][i] = ScaleBMP( temp, mScaleWidth, mScaleWidth  );
				playerCardNum[j] = 0;
				playerCardPos[j][i].x = FIRST_CARD_POS.x;
				playerCardPos[j][i].y = FIRST_CARD_POS.y;
				playerMoveCardSpeed[j][i].x = 0;
				playerMoveCardSpeed[j][i].y = 0;
			}
		}
	}

	/**
	 * Hides and deselects every command for both hands and parks their positions at the origin.
	 */
	private void InitCommand(){
		for( int i=0; i<2; i++ ){
			for( int j=0; j<MAX_COMMAND; j++ ){
				dispCommandFlag[i][j] = false;
				pushCommandFlag[i][j] = false;
				commandPos[i][j].x = 0;
				commandPos[i][j].y = 0;
			}
		}
	}
	
	// 各データの初期化
	public void InitData(){
		
		// The round ID is the current time in milliseconds modulo 32767, so it lies between 0 and
		// 32766; sendGameData replaces a zero ID before sending.
		mGameID = (int)((new Date().getTime()) % 32767);
		
		// 一時的な所持金の確保（もう一度プレイした時のために）
		firstPosseCoin = posseCoin;
		// Bet, insurance, reported bet and payout all restart at zero, so the next report counts
		// from nothing.
		betCoin = 0;
		firstBetCoin = 0;
		insuranceCoin = 0;
		getCoin = 0;
		
		// InitCoin must follow the posseCoin snapshot above because it shows exactly posseCoin
		// player coins.
		InitCoin();				// コインの初期化
		InitButton();			// コントロールボタンの初期化
		InitCard();				// カードの初期化
		InitCommand();			// 各コマンドの初期化
		// Card's own state restarts with the table so hand sums read as empty until cards are
		// dealt.
		mCard.InitCard();
		
		// Both state machines return to their first state: menuState to betting and gameState to
		// awaiting a command.
		menuState	= FIRST_STATE;
		gameState	= FIRST_STATE;
		
		dispMainTextFlag = true;	// メインテキストの表示をオン	
		mainText = GetMainText(FIRST_STATE);	// テキストを取得
		processCount = 0;
		
		taskNum = PLAYER_TURN;	// 最初はプレイヤーから
		insuranceFlag = false;
		
		firstTurnFlag = true;
		firstDealersTurnFlag = true;
		spritFlag = false;
		canSpritFlag = false;
		evenMoneyFlag = false;
		dealersTurnFlag = false;
		errorFlag = false;
		
		// 結果
		for( int i=0; i<2; i++ ){
			turnEndFlag[i] = false;
			gameResult[i] = WIN;
			resultText[i] = "";
		}	

		// 全てのコマンドを初期化
		for( int i=0; i<MAX_COMMAND; i++ ){
			for( int j=0; j<2; j++ ){
				dispCommandFlag[j][i] = false;	// 表示フラグ
				pushCommandFlag[j][i] = false;	// 押したフラグ
			}
		}
		
	}
	
	// ゲーム開始PHPにアクセス
	public void loadInitParam() {
		// セッションIDの取得
		String sid = mActivity.getSessionID();
		// A null or empty session ID shows the session error without sending anything.
		if (sid == null || sid.length() < 1) {
			serverError(0);
			return;
		}
		// HTTPリクエストの送信
		mHTTPLib = new HTTPLib(this);
		// The session ID and language travel as query parameters; the reply is matched back to
		// this request by the INIT_URI prefix in onHTTPResult.
		mHTTPLib.get(INIT_URI + "?PHPSESSID=" + sid + "&lang=" + mActivity.GetLang() );
	}
	
	// サーバーエラーダイアログ
	private void serverError(int kind) {
		
		// Kind 0 shows a localised session error and kinds 1 and 2 a fixed error code; any other
		// kind builds the dialog but never shows it.
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(mActivity);
		
		String txtStr = "エラー";
		if(mActivity.GetLang().equals("en")) txtStr = "Error";
		
		String finishStr = "終了";
		if(mActivity.GetLang().equals("en")) finishStr = "Close";
		
		// Every shown dialog cannot be cancelled, and its only button finishes the activity.
		switch (kind) {
		case 0:
			alertDlg.setTitle(txtStr);
			if(mActivity.GetLang().equals("ja")) {
				alertDlg.setMessage("セッションエラー");
			}else if(mActivity.GetLang().equals("en")){
				alertDlg.setMessage("Session Error");
			}
			alertDlg.setCancelable(false);
			alertDlg.setPositiveButton(finishStr,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					exitGame();
				}
			});
			alertDlg.show();
			break;
		case 1:
		case 2:
			alertDlg.setTitle(txtStr);
			alertDlg.setMessage("Error code:-8");
			alertDlg.setCancelable(false);
			alertDlg.setPositiveButton(finishStr,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					exitGame();
				}
			});
			alertDlg.show();
			break;
		}
		
	}

	// エラーダイアログ
	public void appExitWidthDialog(String title, String msg) {
		// Shows a server-supplied or fixed error and closes the activity on dismissal, unless
		// errorFlag is set by then.
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(mActivity);
		
		// 英語か日本語で判断
		String finishStr = "終了";
		if(mActivity.GetLang().equals("en")) finishStr = "Close";
		
		alertDlg.setTitle(title);
		alertDlg.setMessage(msg);
		alertDlg.setCancelable(false);
		alertDlg.setPositiveButton(finishStr,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// errorFlag is read when the button is tapped, not when the dialog is built;
				// onHTTPResult sets it right after showing some errors, so those dialogs close
				// without ending the game.
				if (!errorFlag) {
					exitGame();
				}
			}
		});
		alertDlg.show();
	}
	
	// メダルが足りない時のダイアログ
	private void initNoMedal(){
		// Shown when the server reports fewer than one medal; closing it ends the activity.
		AlertDialog.Builder	alertDlg = new AlertDialog.Builder(mActivity);
		String langStr = mActivity.GetLang();
		if(langStr.equals("ja")){
			alertDlg.setTitle("メダルがありません");
			alertDlg.setMessage("王様のメダルがありません。ゲーム終了後にフィールドで入手可能です。");
		}else if(langStr.equals("en")){
			alertDlg.setTitle("no medal");
			alertDlg.setMessage("return to menu");
		}
		alertDlg.setCancelable(false);
		alertDlg.setPositiveButton(mActivity.GetLang().equals("en")?"Close":"終了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exitGame();
			}
		});
		alertDlg.show();
	}

	// エラーのキーから情報を細かく検出
	private String[] getErrorInfo(String errorStr) {
		
		// Parses an error body whose leading marker has been cut off, in the form
		// kind:sub:code:title:message, where the title and message are URL-encoded.
		if(errorStr==null || errorStr.length() < 5) return null;
		String data[] = errorStr.split(":");
		
		// At least four fields are required; the message in field 4 may be left out.
		if(data.length < 4) return null;
		
		String result[] = new String[5];
		
		try {
			// The first three fields must be integers, and re-printing them normalises forms such
			// as "01" to "1" so callers can compare against plain strings.
			result[0] = String.valueOf(Integer.parseInt(data[0]));
			result[1] = String.valueOf(Integer.parseInt(data[1]));
			result[2] = String.valueOf(Integer.parseInt(data[2]));
		} catch (Exception e) {
			return null;
		}
		
		if( data[3] ==null || data[3].length() < 1 ){
			result[3] = null;
		}else{
			try {
				result[3] = URLDecoder.decode(data[3], "UTF8").toString();
			} catch (Exception e) {
				result[3] = null;
			}
		}
		// メッセージが省略されている場合もある
		if( data.length < 5 || data[4] == null || data[4].length() < 1 ){
			// An absent, empty or undecodable title or message becomes null, so callers check for
			// null before showing server text; "0:1:2:T%20x:Hi" yields {"0","1","2","T x","Hi"}.
			result[4] = null;
		}else{
			try {
				result[4] = URLDecoder.decode(data[4], "UTF8").toString();
			} catch (Exception e) {
				result[4] = null;
			}
		}
		
		return result;
	}
	
	// ゲーム開始PHPアクセスしたあとの処理
	public boolean onInitParamLoaded(String result) {

		// Returns true only when the player ID, medal count and bet ceiling were all read and at
		// least one medal is held; every failure shows a dialog and returns false.
		if (result == null) {
			serverError(0);
			return false;
		}
		
		//エラーダイアログへの分岐処理
		if(result.startsWith("ng:")) {
			// An error reply is routed by kind: kind 1 shows the server's title and message only
			// for sub-code 2 with both present, kind 2 with sub-code 1 shows them, and anything
			// else that parsed ends in the generic server error.
			String errorInfo[] = getErrorInfo(result.substring(3));
			if(errorInfo==null){
				appExitWidthDialog("Error","Error code:-5");
			}else if ("1".equals(errorInfo[1])) {
				if ("2".equals(errorInfo[2]) && errorInfo[3] != null && errorInfo[4] != null) {
					appExitWidthDialog(errorInfo[3], errorInfo[4]); 
				} else {
					appExitWidthDialog("Error","Error code:-6");
				}
				return false;
			} else if ("2".equals(errorInfo[1])) {
				// A kind 2 reply with a different sub-code falls through to serverError(1) below.
				if("1".equals(errorInfo[2])) {
					appExitWidthDialog(errorInfo[3], errorInfo[4]); 
					return false;
				}
			}
			// A body that failed to parse has already shown code -5, so no second dialog is raised
			// for it.
			if(errorInfo!=null) serverError(1);
			return false;
		}
		
		JSONObject resultObj;
		// Any parse failure or missing field is treated like a session error.
		try {
			resultObj = new JSONObject(result);
		} catch (Exception e) {
			serverError(0);
			return false;
		}
		
		// プレイヤーIDの取得
		int playerId;
		try {
			playerId = resultObj.getInt("id");
		} catch (Exception e) {
			serverError(0);
			return false;
		}
		if(playerId == -1) {
			serverError(0);
			return false;
		}
		
		// 所持メダルの取得
		int medalMax = -1;
		// medalMax starts at -1 so a missing or non-integer medal field is caught by the check
		// that follows.
		try {
			medalMax = resultObj.getInt("medal");
		} catch (Exception e) {
		}
		if(medalMax == -1) {
			serverError(0);
			return false;
		}
		
		//最大掛け金の取得
		MAX_BET = -1;
		try {
			MAX_BET = resultObj.getInt("max_bet");
		} catch (Exception e) {
			MAX_BET = -1;
		}
		if(MAX_BET == -1) {
			serverError(0);
			return false;
		}
	
		//ここで、PlayerIDとメダル数を保持
		mPlayerID = playerId;
		// Both the live count and the round snapshot take the server value, so the coin stack can
		// be tapped at once.
		posseCoin = medalMax;
		firstPosseCoin = medalMax;
	
		// 所持メダル分のコインを表示
		for( int i=0; i<MAX_COIN; i++ ){
			// Only MAX_COIN coins can be drawn; with 35 medals twenty coins show while the label
			// still reads 35.
			dispCoinFlag[0][i] = i<posseCoin;
		}
		
		// medalが1より小さいならダイアログを出す
		if (posseCoin < 1) {
			// A zero balance shows the no-medal dialog, which ends the activity when closed.
			initNoMedal();
			return false;
		}
		return true;
	}

	// ゲームデータをPHPに送信
	private boolean sendGameData(int getMedal) {
		// すでに通信している場合は何もしない
		if (connectPHPFlag) {
			// Returns false only when a request is already outstanding; callers set connectPHPFlag
			// themselves after calling.
			return false;
		}
		// The endpoint depends on menuState: SET_CARD_STATE sends the opening bet, RESULT_STATE
		// sends the payout, and any other state sends an added bet.
		String baseUri = null;
		int temp1,temp2,temp3;
		
		// A zero ID becomes a fresh time-based value plus one, so the ID sent is never zero.
		if(mGameID==0){
			mGameID	= (int)((new Date().getTime()) % 32767)+1;
		}
		
		// Only the low 24 bits of the player ID are packed.
		temp1 = 0x00ffffff&mPlayerID;
		
		if(menuState == SET_CARD_STATE){ // ゲーム開始時
			baseUri = START_URI;
			// The amount sits in bits 16–19 and the round ID in the low 16 bits, since & binds
			// before |; an amount of 3 with ID 1234 (0x4D2) packs to 0x000304D2, and the mask
			// keeps only amounts 0–15 intact.
			temp2 = 0x000f0000&(getMedal<<16)|(mGameID&0x0000ffff);
		}
		else if(menuState == RESULT_STATE){ // 結果の送信
			baseUri = RESULT_URI;
			// For the result, the payout occupies bits 16–30 instead, and each result send is
			// counted in resultCount.
			temp2 = 0x7fff0000&(getCoin<<16)|((mGameID)&0x0000ffff);
			resultCount++;
		}
		else{ // 追加の掛け金
			baseUri = START2_URI;
			// Added bets pack exactly like the opening bet, with the increment placed in the
			// amount field.
			temp2 = 0x000f0000&(getMedal<<16)|(mGameID&0x0000ffff);
		}
		
		// The balance is sent with its sign bit cleared.
		temp3 = 0x7fffffff&posseCoin;
		
		// Each packed value is XORed with the same fixed mask and written as hex, and a fixed
		// fourth value is added as hex.
		String temp1str = Integer.toHexString(0x36614a4e^temp1);
		String temp2str = Integer.toHexString(0x36614a4e^temp2);
		String temp3str = Integer.toHexString(0x36614a4e^temp3);
		String temp4str = Integer.toHexString(912345676);
		
		// toHexString drops leading zeros, so each string is left-padded to eight digits; 0x4D2
		// becomes "000004d2".
		if(temp1str.length() < 8) { for(; temp1str.length() < 8; temp1str = "0" + temp1str); }
		if(temp2str.length() < 8) { for(; temp2str.length() < 8; temp2str = "0" + temp2str); }
		if(temp3str.length() < 8) { for(; temp3str.length() < 8; temp3str = "0" + temp3str); }
		if(temp4str.length() < 8) { for(; temp4str.length() < 8; temp4str = "0" + temp3str); } 
		
		// The four eight-digit fields are joined behind the letter markers a, b, c and d into one
		// query value.
		String param = "a" + temp1str + "b" + temp2str + "c" + temp3str + "d" + temp4str;

		String uri = baseUri + "?param=" + param + "&lang=" + mActivity.GetLang();
		// A new HTTPLib is created per request, and it reports back to this view through
		// onHTTPResult.
		mHTTPLib = new HTTPLib( this );
		mHTTPLib.get( uri );
		return true;
	}
	
	// ゲーム結果取得、通信
	public void onHTTPResult(String url, int code, byte response[] ) {
		// Replies are matched to requests by searching the URL for each endpoint; a code of 0 with
		// a non-empty body counts as success, and the body is decoded with the platform default
		// charset.
		if (url == null) {
			return;
		}

		// レスポンスを文字列にする
		String result = null;
		if (response != null && response.length > 0) {
			result = new String(response);
		}
		// 成功か失敗かの処理（INIT）
		if (url.indexOf(INIT_URI) >= 0) {
			// The init reply always clears the busy flag, but it is handled only while gameState
			// is still FIRST_STATE.
			connectPHPFlag = false;
			if (code == 0 && result != null) {
				if (gameState == FIRST_STATE) {
					onInitParamLoaded(result);
				}
			} else {
				if (gameState == FIRST_STATE) {
					onInitParamLoaded(null);
				}
			}
		}
		//--------
		// prepare
		// /api/b_start.php
		//--------
		else if (url.indexOf(START_URI) >= 0 || url.indexOf(START2_URI) >= 0) {
			// A bet reply shorter than four characters is treated as a failure.
			if (code == 0 && result != null && result.length() >= 4) {
				// エラーコードの解析
				if (result.startsWith("ng:")) { // エラーの場合、エラーを示す文字列が返ってくる
					// Error handling matches onInitParamLoaded except for the codes -1 and -2 and
					// kind 2, which also sets errorFlag and hides the decide button so play cannot
					// continue.
					String errorInfo[] = getErrorInfo(result.substring(3));
					if(errorInfo==null){
						appExitWidthDialog("Error","Error code:-1");
					}else if ("1".equals(errorInfo[1])) {
						if ("2".equals(errorInfo[2]) && errorInfo[3] != null && errorInfo[4] != null) {
							appExitWidthDialog(errorInfo[3], errorInfo[4]); 
						} else {
							appExitWidthDialog("Error","Error code:-2");
						}
						return;
					} else if ("2".equals(errorInfo[1])) {
						if ("1".equals(errorInfo[2])) {
							appExitWidthDialog(errorInfo[3], errorInfo[4]); 
						}
						// エラーフラグを立てる
						errorFlag = true;
						// ボタンを消す
						dispButtonFlag[DECIDE_BUTTON] = false;
						return;
					}
					return;
				}
				
				// A success body has its first three characters skipped and the rest split on
				// colons; at least four fields must follow.
				String	data[] = result.substring(3).split(":");

				if ( data.length < 4 ) {
					serverError(1);
					return;
				}
				
				int pos = -1;
				
				// Field 1 is hex XORed with a fixed mask to give the server's medal balance; if it
				// cannot be parsed, pos keeps -1 and that value is stored.
				try {
					pos = 0x3a551468^Integer.parseInt(data[1],16);
				} catch (Exception e) {
				}
				// The server's balance replaces the locally tracked one, and clearing the busy
				// flag lets the next report go out.
				posseCoin = pos;
				connectPHPFlag = false;
				
			} else {
				serverError(1);
			}
		//--------
		// result
		// /api/b_end.php
		//--------
		} else if (url.indexOf(RESULT_URI) >= 0) {
			// The result reply follows the same error routing with codes -3 and -4.
			if (code == 0 && result != null) {
				if(result.startsWith("ng:")){ // エラーの場合、ここでエラーを示す文字列が返ってくる
					String errorInfo[] = getErrorInfo(result.substring(3));
					if(errorInfo==null){
						appExitWidthDialog("Error","Error code:-3");
					}else if ("1".equals(errorInfo[1])) {
						if ("2".equals(errorInfo[2]) && errorInfo[3] != null && errorInfo[4] != null) {
							appExitWidthDialog(errorInfo[3], errorInfo[4]); 
						} else {
							appExitWidthDialog("Error","Error code:-4");
						}
						return;
					} else if ("2".equals(errorInfo[1])) {
						if("1".equals(errorInfo[2])) {
							appExitWidthDialog(errorInfo[3], errorInfo[4]); 
						}
						// エラーフラグを立てる
						errorFlag = true;
						// ボタンを消す
						dispButtonFlag[DECIDE_BUTTON] = false;
						return;
					}
					return;
				} else {
					// 先頭のゴミ抜き
					String	data[] = result.substring(3).split(":");
					if ( data.length < 3 ) {
						serverError(1);
						return;
					}
					
					// The new balance is decoded like the bet reply's; with fewer than one medal
					// the no-medal dialog appears and the busy flag is left set.
					posseCoin = 0x3a551468^Integer.parseInt(data[1],16);

					//1枚もメダルがない時はダイアログを出す
					if (posseCoin < 1) {
						initNoMedal();
						return;
					}
					
					connectPHPFlag = false;
				}
			} else {
				// A failed result request shows error kind 2, which ends the activity when closed.
				serverError(2);
				return;
			}
		}
	}
	
	// タッチイベントをゲットする
	@Override
	public boolean onTouchEvent(MotionEvent event){
		
		// Only ACTION_UP is acted on, so a tap counts once, on release.
		float x = event.getX();
		float y = event.getY();
		
		switch(event.getAction()){
		case MotionEvent.ACTION_UP:	// タッチを離す
			
			// While the fold dialog is up it takes every tap, and the table underneath ignores
			// input.
			if(dispDialogFlag){	// ダイアログが出ていれば
				onTouchDialog(x,y);
			}else{
				// All three handlers see the same tap; each checks its own state and hit area, so
				// one tap can reach more than one of them.
				onTouchCoint(x,y);	// コイン移動
				onTouchButton(x,y);	// コントロールボタン
				onTouchCommand(x,y);// ゲームコマンドのスイッチ投げ
			}
		}
		
		// Returning true consumes the gesture from ACTION_DOWN on, which is needed for the
		// ACTION_UP to be delivered here.
		return true;
	}

	/**
	 * Tests the tap against the yes and no buttons by their top-left corners and DIALOG_BUTTON
	 * sizes; taps outside both leave the dialog open.
	 */
	public void onTouchDialog(float x,float y){
		
		float x_width = DIALOG_BUTTON_X;
		float y_height = DIALOG_BUTTON_Y;
		// Index 1 is yes and index 2 is no, matching DIALOG_YES and DIALOG_NO.
		for( int i=1; i<=2; i++ ){
			if( x>dialogPosX[i] && x<dialogPosX[i]+x_width ){
				if( y>dialogPosY[i] && y<dialogPosY[i]+y_height ){
					// 「はい」ボタンを押した場合、ゲームを降りる
					if( i==DIALOG_YES ){
						// Folding passes through the result state so that sendGameData picks the
						// result endpoint; half the bet, rounded down, is returned, so a bet of 5
						// returns 2.
						menuState = RESULT_STATE;		// まずは降りる状態へ
						getCoin = betCoin/2;
						// In RESULT_STATE sendGameData packs getCoin, not its argument, so the
						// report carries the half refund.
						sendGameData(betCoin);
						connectPHPFlag = true;
						
						// ポゼッションコインを再計算（半分帰ってくる）
						posseCoin += betCoin/2;
	
						// 再初期化
						getCoin = 0;
						// InitData takes the refunded balance as the new round snapshot and resets
						// every state to betting.
						InitData();
					}
					// 効果音
					mActivity.playSE( mActivity.SE_BUTTON, 0 );
					// Both buttons play the sound and close the dialog; only yes changes the game.
					dispDialogFlag = false;
					return;
				}
			}
		}
	}
	
	// コインを移動させる
	private void onTouchCoint( float x, float y ){
	
		// ベットステート状態
		if( menuState != FIRST_STATE ){
			return;
		}
		
		// Coin taps act only while betting, and never when the server bet ceiling is zero.
		if( MAX_BET==0 ){
			return;
		}
		
		//--------------------------------------
		// プレイヤー側のコインを移動させる（ベット時に）
		//--------------------------------------
		if( x>=FIRST_COIN_POS[0].x
			&& x<=FIRST_COIN_POS[0].x+coinSize.x
			&& y<=FIRST_COIN_POS[0].y+coinSize.y
			&& y>=FIRST_COIN_POS[0].y-coinSize.y*MAX_COIN ){
	
			// 最上段のコインを取得
			int topCoinNum = firstPosseCoin-1;
			// The stack's hit area reaches from the base up twenty coin sizes; the scan starts at
			// the stack's top coin, capped at index 19, and a tap on an empty stack does nothing.
			if( topCoinNum<0 ){
				return;
			}else if( topCoinNum>19 ){
				topCoinNum = 19;
			}
			
			// The scan reaches no more than MAX_BET coins below the top; with the top at index 9
			// and MAX_BET 3, only coins 9, 8 and 7 can be bet.
			int maxLimitCoinNum = topCoinNum-MAX_BET;
			if(maxLimitCoinNum<-1) maxLimitCoinNum = -1;
			for( int i=topCoinNum; i>maxLimitCoinNum; i-- ){
				
				// The first coin found that is visible, at rest and not already on either bet pile
				// is moved, so taps take coins from the top down.
				if( dispCoinFlag[0][i]
					&& moveCoinSpeed[0][i].x==0
					&& moveCoinSpeed[0][i].y==0
					&& coinPos[0][i].x!=BET_COIN_POS[0].x
					&& coinPos[0][i].x!=BET_COIN_POS[1].x ){
					SetMoveCoinSpeed( i, true, 0 );
		
					// ボタンの表示をさせる
					dispButtonFlag[DECIDE_BUTTON] = true;
					// メインテキストの変更
					mainText = GetMainText(1);
					// コインの所持数を減らしていく
					posseCoin--;
					betCoin++;
					// ベットコインが最大値を突破したら輝きを消す
					if( betCoin==MAX_BET ){
						// Once the bet reaches MAX_BET, the coins left below stop glowing to show
						// that no more can be added.
						for( int k=i-1; k>-1; k-- ){
							shineCoinFlag[k]=false;
						}
					}
					// コイン移動の効果音
					mActivity.playSE( mActivity.SE_COIN, i );
					// Setting i to -1 ends the scan, so one tap moves one coin.
					i=-1;
				}
			}
		}
		//--------------------------------------
		// ベット時にコインを戻す
		//--------------------------------------
		if( x>=BET_COIN_POS[0].x
			&& x<=BET_COIN_POS[0].x+coinSize.x
			&& y<=BET_COIN_POS[0].y+coinSize.y
			&& y>=BET_COIN_POS[0].y-coinSize.y*MAX_COIN ){
			// A tap on the bet pile returns the lowest-index bet coin; coins are bet from the top
			// down, so that is the most recently bet one.
			for( int i=0; i<MAX_COIN; i++ ){
				
				// プレイヤーコインまたはディーラーコインの座標
				if( dispCoinFlag[0][i]
					&& moveCoinSpeed[0][i].x==0
					&& moveCoinSpeed[0][i].y==0
					&& coinPos[0][i].x!=FIRST_COIN_POS[0].x ){
					SetMoveCoinSpeed( i, false, 0 );
	
					posseCoin++;
					betCoin--;
					
					// ボタンの表示をさせない
					if( i==firstPosseCoin-1 ){	// 最上段のコイン
						// The stack's top coin is always the first one bet, so its return means
						// the bet is back to zero and the decide button and bet prompt revert.
						dispButtonFlag[DECIDE_BUTTON] = false;
						// メインテキストの変更
						mainText = GetMainText(FIRST_STATE);
					}
					
					mActivity.playSE( mActivity.SE_COIN, i );
					// 輝きオン
					for( int j=0; j<MAX_COIN; j++ ){
						shineCoinFlag[j]=true;
					}
					
					// Setting i to MAX_COIN ends the scan after one coin.
					i=MAX_COIN;
				}
			}
		}
	}
	
	// ボタンを押す（メニューボタン）
	private void onTouchButton( float x, float y ){
	
		// これは座標との当たり判定
		for( int i=0; i<MAX_BUTTON; i++ ){
			// Only visible buttons are hit-tested by their top-left corner and buttonSize, which
			// keeps fold and game-over apart even though they share a rectangle.
			if( dispButtonFlag[i]&&x>=buttonPos[i].x
				&& x<=buttonPos[i].x+buttonSize.x
				&& y>=buttonPos[i].y
				&& y<=buttonPos[i].y+buttonSize.y ){
				
				// 効果音
				mActivity.playSE( mActivity.SE_BUTTON, 0 );
				// Decide advances the round, rule opens RateDialog with this view, game-over
				// finishes the activity, and fold opens the drawn confirmation dialog.
				switch(i){
				case DECIDE_BUTTON:	// 決定ボタン
					TouchDecideButton();
					break;
					
				case RULE_BUTTON:	// ヘルプ
					new RateDialog(mActivity, this, 0).show();
					break;
					
				case GAMEOVER_BUTTON:	// ゲーム終了
					exitGame();
					break;
					
				case FOLD_BUTTON:	// 降りるマーク
					dispDialogFlag = true;
					break;
				}
			}
		}
	}

	/**
	 * Toggles command selections while a command is awaited; selection works like a radio group
	 * within each hand, and the decide button tracks whether a valid choice exists.
	 */
	private void onTouchCommand( float x, float y ){
	
		// Commands respond only in GAME_STATE while gameState says a command is awaited.
		if( gameState!=FIRST_STATE || menuState!=GAME_STATE ) return;
		
		// コマンドの押した処理
		for( int j=0; j<2; j++ ){	// 両サイドから
			// The second hand is checked only after a split; without one the loop returns after
			// hand 0.
			if( spritFlag ){
			}else if( j==1 ) return;
			
			for( int i=0; i<MAX_COMMAND; i++ ){
				if( dispCommandFlag[j][i]
					&& x>=commandPos[j][i].x-commandSize.x*0.5f
					&& x<=commandPos[j][i].x+commandSize.x*0.5f
					&& y>=commandPos[j][i].y-commandSize.y*0.5f
					&& y<=commandPos[j][i].y+commandSize.y*0.5f ){	// 画像内のタッチの場合
						
						// Tapping a selected command deselects it and hides decide, except for
						// insurance and even money, where decide stays so the offer can be
						// declined.
						if( pushCommandFlag[j][i] ){
							pushCommandFlag[j][i] = false;
							if( i!=INSURANCE_COMMAND && i!=EVEN_MONEY_COMMAND ){
								dispButtonFlag[0] = false;
							}
							return;
						}
						mActivity.playSE( mActivity.SE_BUTTON, 0 );
						// A new selection clears the others in the same hand before marking the
						// tapped one.
						for( int k=0; k<MAX_COMMAND; k++ ){
							pushCommandFlag[j][k] = false;
						}
						pushCommandFlag[j][i] = true;
						dispButtonFlag[0] = true;
					}
			}
		}
		// Without a split, the selection above has already shown decide.
		if( spritFlag==false ) return;
		
		// 両方の手でコマンドが選ばれているか確認
		int pushFlagCount = 0;
		
		for( int j=0; j<2; j++ ){
			for( int i=0; i<MAX_COMMAND; i++ ){
				// Each hand counts once if it has finished or has a visible selected command;
				// decide shows only when both count.
				if( turnEndFlag[j]||(dispCommandFlag[j][i]&&pushCommandFlag[j][i]) ){
					pushFlagCount++;
					break;
				}
			}
		}
		
		if(pushFlagCount==2) dispButtonFlag[0] = true;
		else dispButtonFlag[0] = false;
	}
	
	// 決定ボタンを押した場合の処理
	private void TouchDecideButton(){
		
		// Decide taps are ignored while the button is hidden, since the hit test in onTouchButton
		// does not check for it.
		if( dispButtonFlag[0]==false ) return;
		
		// From betting, the round moves to dealing: glow stops, fold replaces game-over and the
		// opening bet is reported.
		if( menuState==FIRST_STATE ){
			menuState = SET_CARD_STATE;
			processCount = 0;
			dispButtonFlag[DECIDE_BUTTON] = false;
			dispButtonFlag[GAMEOVER_BUTTON] = false;
			dispButtonFlag[FOLD_BUTTON] = true;
			dispMainTextFlag = false;
			
			// 掛け金待ち属性を外す
			for( int i=0; i<MAX_COIN; i++ ){
				shineCoinFlag[i] = false;
			}
			
			// 掛け金とりあえずPHP
			sendGameData(betCoin);
			// The opening bet becomes the reported baseline, so later reports send only increases.
			firstBetCoin = betCoin;
			connectPHPFlag = true;
			
		}else if( menuState==RESULT_STATE ){
			menuState = FIRST_STATE;
			// 最後の初期化
			InitData();
			processCount = 0;
			dispButtonFlag[DECIDE_BUTTON] = false;

		}else if( gameState==FIRST_STATE ){	// コマンド選択待ちならプロセス
			// Otherwise, when a command is awaited, the chosen command runs and the fold button
			// disappears until ProcessGame shows it again.
			ProcessCommand();
			dispButtonFlag[FOLD_BUTTON] = false;
			dispMainTextFlag = false;
		}
	}
	
	// 処理の流れ
	private void ProcessCommand(){
		
		// スプリット対応
		if( spritFlag ){	// スプリット時
			// With a split, each hand that chose stay is finished; when both are finished the
			// dealer plays, otherwise ProcessGame deals to the hands still open.
			int turnCheck=0;
			for( int i=0; i<2; i++ ){
				if( pushCommandFlag[i][STAY_COMMAND] ){
					turnCheck++;
					turnEndFlag[i]=true;
					pushCommandFlag[i][STAY_COMMAND] = false;
				}
			}
			// 終了コマンド
			if( turnCheck==2 ){
				gameState = DEALERS_TURN;
			}else{
				gameState = SET_PLAYER_CARD_TURN;
			}
			return;
		}else if( insuranceFlag ){	// インシュランスを買う時の処理
			// Accepted insurance moves coins from the top of the stack until bet plus insurance
			// reaches 1.5 times the bet, truncated; a bet of 4 takes 2 coins and a bet of 3 takes
			// 1.
			if( pushCommandFlag[0][INSURANCE_COMMAND]==true ){
				// 掛け金を取る
				int lastFirstCoin = posseCoin-1;
				if( lastFirstCoin>19 ) lastFirstCoin = 19;
				int insuranceSum = (int)(betCoin*1.5f);
				for( int i=lastFirstCoin; i>-1; i-- ){
					if( dispCoinFlag[0][i]
						&& moveCoinSpeed[0][i].x==0
						&& moveCoinSpeed[0][i].y==0
						&& coinPos[0][i].x!=BET_COIN_POS[0].x
						&& coinPos[0][i].x!=BET_COIN_POS[1].x ){
						SetMoveCoinSpeed( i, true, 0 );
			
						posseCoin--;
						insuranceCoin++;
						if( betCoin+insuranceCoin==insuranceSum ){
							break;
						}
					}
				}
				processCount = 0;
				// Only the growth over firstBetCoin is reported; declining insurance just clears
				// the offer.
				sendGameData(betCoin+insuranceCoin-firstBetCoin);
				firstBetCoin = betCoin+insuranceCoin;
				connectPHPFlag = true;
			}
			pushCommandFlag[0][INSURANCE_COMMAND] = false;
			insuranceFlag = false;
			return;
		}else if( evenMoneyFlag ){
			// Even money stays in force only if it was selected; either way the dealer plays next,
			// and CalcResultCoin reads evenMoneyFlag later.
			if( pushCommandFlag[0][EVEN_MONEY_COMMAND]==false ){
				evenMoneyFlag = false;
			}
			pushCommandFlag[0][EVEN_MONEY_COMMAND] = false;
			gameState = DEALERS_TURN;
			return;
		}
		
		// ーヒット
		if( pushCommandFlag[taskNum][HIT_COMMAND] ){
			// Hit and stay act on the current hand, taskNum; double down and split read hand 0
			// only.
			firstTurnFlag = false;
			pushCommandFlag[taskNum][HIT_COMMAND] = false;
			gameState = SET_PLAYER_CARD_TURN;
			return;
		// ーstay
		}else if( pushCommandFlag[taskNum][STAY_COMMAND] ){
			firstTurnFlag = false;
			pushCommandFlag[taskNum][STAY_COMMAND] = false;
			gameState = DEALERS_TURN;
			return;
		// ーダブルダウン
		}else if( pushCommandFlag[0][DOUBLE_DOWN_COMMAND] ){
			// Double down moves coins until the bet has doubled, so a bet of 3 takes 3 more.
			int baseBetcoin = betCoin;
			// 掛け金を取る
			int lastFirstCoin = posseCoin-1;
			if( lastFirstCoin>19 ) lastFirstCoin = 19;
			for( int i=lastFirstCoin; i>-1; i-- ){
				if( dispCoinFlag[0][i]
					&& moveCoinSpeed[0][i].x==0
					&& moveCoinSpeed[0][i].y==0
					&& coinPos[0][i].x!=BET_COIN_POS[0].x
					&& coinPos[0][i].x!=BET_COIN_POS[1].x ){
					SetMoveCoinSpeed( i, true, 0 );
					
					posseCoin--;
					betCoin++;
					// The scan also stops when it runs out of coins that can move, which leaves a
					// smaller bet.
					if( betCoin==baseBetcoin*2 ){
						break;
					}
				}
			}
			// After the single extra card, ProcessGame sees dealersTurnFlag and hands play to the
			// dealer.
			dealersTurnFlag = true;	// ディーラーのターンにする
			firstTurnFlag = false;
			pushCommandFlag[0][DOUBLE_DOWN_COMMAND] = false;
			gameState = SET_PLAYER_CARD_TURN;
			sendGameData(betCoin+insuranceCoin-firstBetCoin);
			firstBetCoin = betCoin+insuranceCoin;
			connectPHPFlag = true;
			return;
			
		// ースプリット
		}else if( pushCommandFlag[0][SPRIT_COMMAND] ){
			// Split doubles the bet like double down, but its coins go to the second bet pile.
			int baseBetcoin = betCoin;
			// 掛け金を取る
			int lastFirstCoin = posseCoin-1;
			if( lastFirstCoin>19 ) lastFirstCoin = 19;
			for( int i=lastFirstCoin; i>-1; i-- ){
				if( dispCoinFlag[0][i]
					&& moveCoinSpeed[0][i].x==0
					&& moveCoinSpeed[0][i].y==0
					&& coinPos[0][i].x!=BET_COIN_POS[0].x
					&& coinPos[0][i].x!=BET_COIN_POS[1].x ){
					SetMoveCoinSpeed( i, true, 1 );
					
					posseCoin--;
					betCoin++;
					if( betCoin==baseBetcoin*2 ){
						break;
					}
				}
			}
			
			// When Card's CheckAPairFlag holds for the main hand, play passes to the dealer after
			// the next dealing pass, as with double down.
			if( mCard.CheckAPairFlag( false, 0 ) ){
				dealersTurnFlag = true;	// ディーラーのターンにする
			}
			
			// The second card moves to the split hand, both hands now count one card, and Card
			// splits its own records to match.
			MoveToSpritCard();
			
			for( int i=0; i<2; i++ ){
				playerCardNum[i] = 1;
			}
			// カード処理
			mCard.ExeSpritProcess();
			
			firstTurnFlag = false;
			spritFlag = true;
			pushCommandFlag[0][SPRIT_COMMAND] = false;
			dispButtonFlag[DECIDE_BUTTON] = false;
			gameState = SET_PLAYER_CARD_TURN;
			sendGameData(betCoin+insuranceCoin-firstBetCoin);
			firstBetCoin = betCoin+insuranceCoin;
			connectPHPFlag = true;
			return;
		}
	}

	// ゲームのスレッド処理
	@Override
	public void run() {
		
		//-----------------
		// メインループ
		//-----------------
		mPrevFPSCountNS = System.nanoTime();
		// Each pass updates state and animation, then draws; the loop has no sleep, so the
		// processCount timings below are counted in passes.
		while( mGameRunning==true ){
			
			//--------
			// BGM再生
			//--------
			if( firstBGMFlag ){
				// BGM starts from the loop thread on its first pass.
				mActivity.startBGM();
				firstBGMFlag = false;
			}
			
			// While the fold dialog is up and no request is pending, the updates below are skipped
			// and only drawing runs, which freezes animation behind the dialog.
			mPrevFPSCountNS = System.nanoTime();
			
			//----------
			// 計算処理
			//----------
			if( dispDialogFlag==false||connectPHPFlag ){
				
				// コインの移動処理
				if( menuState != RESULT_STATE ){
					// Outside the result state, coins animate toward the stack or the bet, with
					// the second pile added after a split; in the result state a separate routine
					// handles payouts and losses.
					MoveCoin(0);
					if(spritFlag) MoveCoin(1);
				}else{
					MoveResultCoin();	// 結果時の処理
				}
				
				// カードの移動
				MoveCard();
				
				// メニューの状態
				switch( menuState ){
					case FIRST_STATE:	// 掛け金表示設定状態
						
						// 掛け金が0ならば、ボタンを消す
						if( betCoin==0 ){
							dispButtonFlag[DECIDE_BUTTON] = false;
						}
						break;
					case SET_CARD_STATE:// カード配布状態
						
						// Dealing is timed in passes: dealer card at 1, player card at 16, the
						// dealer's hidden card at 31, the second player card at 46, and play
						// starts at 70.
						processCount++;
						if( processCount==1 ){
							SetMoveCardSpeed( true, 0, dealersCardNum );
							dealersCardNum++;
						}
						if( processCount==16 ){
							SetMoveCardSpeed( false, 0, playerCardNum[PLAYER_TURN] );
							playerCardNum[PLAYER_TURN]++;
						}
						if( processCount==31 ){
							SetMoveCardSpeed( true, 0, dealersCardNum );
							dealersCardNum++;
						}
						if( processCount==46 ){
							SetMoveCardSpeed( false, 0, playerCardNum[PLAYER_TURN] );
							playerCardNum[PLAYER_TURN]++;
						}
						
						if( processCount==70 ){
							processCount=0;
							menuState=GAME_STATE;
							dispMainTextFlag = true;
							mainText = GetMainText(2);
						}
						break;
					case GAME_STATE:	// ゲーム状態
						
						ProcessGame();
						break;
					case RESULT_STATE:	// 勝敗の結果状態
						
						// 結果の集計
						if( processCount==0 ){
							// processCount is 0 only on the first result pass, so the tally,
							// payout and report run once per round.
							int savePosseCoin = posseCoin;
							for( int j=0; j<2; j++ ){
								if( j==1&&spritFlag==false ) continue;
								gameResult[j] = CheckResult(j);
									
								if( gameResult[j]==WIN){
									if(mActivity.GetLang().equals("ja")){
										resultText[j]="勝利！";
									}else if(mActivity.GetLang().equals("en")){
										resultText[j]="you win！";
									}
									// 効果音
									mActivity.playSE( mActivity.SE_WIN, 0 );
								}else if( gameResult[j]==LOSE ){
									if(mActivity.GetLang().equals("ja")){
										resultText[j]="敗北！";
									}else if(mActivity.GetLang().equals("en")){
										resultText[j]="you lose！";
									}
									// 効果音
									mActivity.playSE( mActivity.SE_LOSE, 0 );
								}else{
									if(mActivity.GetLang().equals("ja")){
										resultText[j]="引き分け！";
									}else if(mActivity.GetLang().equals("en")){
										resultText[j]="draw game";
									}
								}
								// CalcResultCoin adds each hand's payout to posseCoin, so the
								// difference from the saved balance is the round's total gain.
								CalcResultCoin(j);	// コインの移動
							}
							// もらったコイン
							getCoin = posseCoin-savePosseCoin;
							
							// インシュランスの処理
							if( insuranceCoin>0 ){
								// Insurance pays twice the insurance stake only when the dealer
								// has blackjack.
								if( mCard.CheckBlackJackFlag( true, 0 ) ){
									posseCoin+=insuranceCoin*2;
									getCoin+=insuranceCoin*2;
								}
							}
							sendGameData(getCoin);
							connectPHPFlag = true;
							// 撤退ボタンを消す、次回ゲームのボタンを出す
							dispButtonFlag[FOLD_BUTTON] = false;
							dispButtonFlag[GAMEOVER_BUTTON] = true;
						}
						// Decide, labelled for the next round, appears once the result reply has
						// cleared the busy flag.
						if(connectPHPFlag==false) dispButtonFlag[DECIDE_BUTTON] = true;
						
						processCount++;
						// The counter cycles between 1 and 10 so it never returns to 0 and the
						// tally cannot repeat.
						if( processCount>10 ){
							processCount=1;
						}
						break;
				}
			}
			//----------
			// 描画処理
			//----------
			try {
				// lockCanvas can return null when the surface is not available, and then the frame
				// is skipped; any exception while drawing is dropped.
				final Canvas	canvas = mHolder.lockCanvas();
				if (mGameRunning && (canvas != null)) {
					// この中でcanvasを描画する
					gameDraw(canvas);
					mHolder.unlockCanvasAndPost(canvas);
				}
			} catch (Exception ex) {
			}
			
			System.nanoTime();
			onFPSCountUpdate();		
			System.nanoTime();

		}
	}
	
	/**
	 * Runs once per pass in GAME_STATE, refreshing visible commands and their layout, then
	 * advancing gameState through dealing, the dealer's reveal and the dealer's draws.
	 */
	private void ProcessGame(){
		
		// ーブラックジャック
		if( mCard.CheckBlackJackFlag( false, 0 ) ){
			if( gameState==FIRST_STATE && spritFlag==false ){
				
				// On an unsplit blackjack, a dealer first card whose value mod 100 is 1 or at
				// least 10 offers even money instead of insurance.
				int num = mCard.GetCardNum(true,PLAYER_TURN,0)%100;
				if( num==1 || num>=10 ){
					insuranceFlag = false;
					evenMoneyFlag = true;
				}
				dispButtonFlag[FOLD_BUTTON] = false;
			}
		}
		
		// Commands are rebuilt every pass, so they always follow the current state and flags.
		SetDispCommand();
		SetCommandPos();

		// A pending insurance offer holds everything until decide is pressed.
		if( insuranceFlag ) return;
		
		// taskNum reaches 2 after the second split hand, and this puts it back on the first.
		if( taskNum==2 ) taskNum=0;
		
		// 両方のターンが終了したらディーラーのターンへ
		if( turnEndFlag[0]&&turnEndFlag[1] ){
			// Once both split hands are finished, the dealer plays.
			turnEndFlag[0] = false;
			turnEndFlag[1] = false;
			processCount = 0;
			gameState = DEALERS_TURN;
		}
		if( gameState==FIRST_STATE ){		// プレイヤーが選択時
			
			// コマンド選択待ち
			if( firstTurnFlag==false ) processCount = 0;
			return;
		}else if( gameState==SET_PLAYER_CARD_TURN ){

			// A finished split hand is skipped; after the second hand, play returns to awaiting
			// commands.
			if( spritFlag&&turnEndFlag[taskNum] ){
				taskNum++;
				if( taskNum==2 ){
					gameState = FIRST_STATE;
					taskNum = 0;
				}
				return;
			}
			//-------------
			// カード加算処理
			//-------------
			if( processCount==0 ){
				// A new card is launched on the first pass of this phase and the hand is judged 30
				// passes later, after the card has landed.
				SetMoveCardSpeed( false, taskNum, playerCardNum[taskNum] );
				playerCardNum[taskNum]++;
			}
			processCount++;
			// Without a split, a sum of 21 or more ends the player's turn; otherwise play waits
			// for the next command.
			if( processCount==30 ){
				processCount = 0;
				int sum = mCard.GetSumCardNum(false,taskNum);
				if(sum>=21){
					gameState = DEALERS_TURN;
				}else{
					dispButtonFlag[FOLD_BUTTON] = true;
					gameState = FIRST_STATE;
				}
				// スプリット時対応
				if( spritFlag ){
					// With a split, a sum of 21 or more finishes only that hand; after hand 0 the
					// next card goes straight to hand 1, and after hand 1 both await commands.
					if(sum>=21) turnEndFlag[taskNum] = true;
					dispButtonFlag[FOLD_BUTTON] = true;
					gameState = FIRST_STATE;
					dispMainTextFlag = true;
					taskNum++;
					if( taskNum==1 ){
						gameState = SET_PLAYER_CARD_TURN;
						dispMainTextFlag = false;
						return;
					}
				}
				// After double down, or a split that set dealersTurnFlag, play passes to the
				// dealer once the card has been judged.
				if( dealersTurnFlag ){
					dispButtonFlag[FOLD_BUTTON] = false;
					gameState = DEALERS_TURN;
				}
			}
		}else if( gameState==DEALERS_TURN ){
			// ターンが最初なら、伏せたカードをめくる
			if( firstDealersTurnFlag ){
				// On the dealer's first pass the hidden second card gets its face image, since
				// MoveCard keeps slot 1 face down.
				int cardNum = mCard.SetCardNum(true,PLAYER_TURN,1);
				dealersCardImg[1] = SetCardGraph( cardNum );
				firstDealersTurnFlag = false;
			}
			processCount++;
			// After 10 passes the dealer stands on 17 or more, moving the round to the result
			// state; below 17 the dealer draws.
			if( processCount>=10 ){
				if(mCard.GetSumCardNum(true,PLAYER_TURN)>=17){	// カードの合計が17以上になるまで引く
					menuState = RESULT_STATE;
					gameState = FIRST_STATE;
				}else{
					gameState = SET_DEALERS_CARD_TURN;
				}
				processCount = 0;
			}
		}else if( gameState==SET_DEALERS_CARD_TURN ){
			// Each dealer draw is launched at pass 0 and judged at pass 30, alternating with
			// DEALERS_TURN until the sum reaches 17.
			if( processCount==0 ){
				SetMoveCardSpeed( true, 0, dealersCardNum );
				dealersCardNum++;
			}
			processCount++;
			if( processCount==30 ){
				if(mCard.GetSumCardNum(true,PLAYER_TURN)>=17){	// カードの合計が17以上になるまで引く
					menuState = RESULT_STATE;
					gameState = FIRST_STATE;
				}else{
					gameState = DEALERS_TURN;
				}
				processCount = 0;
			}
		}
	}
	
	/**
	 * Clears every command, then shows only those valid while a command is awaited; an insurance
	 * or even-money offer shows that single command with decide.
	 */
	private void SetDispCommand(){

		// 表示するコマンドの準備
		for( int j=0; j<2; j++ ){
			for( int i=0; i<MAX_COMMAND; i++ ){
				dispCommandFlag[j][i] = false;
			}
		}
		if( gameState!=FIRST_STATE ){
			return;
		}
		
		// ーインシュランス時
		if( insuranceFlag ){
			dispCommandFlag[0][INSURANCE_COMMAND] = true;
			dispButtonFlag[DECIDE_BUTTON] = true;
			return;
		}
		// ーイーブンマネー
		if( evenMoneyFlag ){
			dispCommandFlag[0][EVEN_MONEY_COMMAND] = true;
			dispButtonFlag[DECIDE_BUTTON] = true;
			return;
		}
		
		// The second hand is considered only after a split, and a finished hand shows nothing.
		for( int j=0; j<2; j++ ){
			
			if( spritFlag && j==1 ){
			}else if( j==1 ) return;
			
			if( turnEndFlag[j] ) continue;
			
			// A blackjack hand can only stay.
			if( mCard.CheckBlackJackFlag( false, j ) ){	// ーブラックジャック
				dispCommandFlag[j][STAY_COMMAND] = true;
				continue;
			}
			
			for( int i=0; i<MAX_COMMAND; i++ ){
				dispCommandFlag[j][i] = true;
			}
			dispCommandFlag[j][INSURANCE_COMMAND] = false;
			dispCommandFlag[j][EVEN_MONEY_COMMAND] = false;
	
			// ーダブルダウン時
			if( firstTurnFlag==false || posseCoin<betCoin ){
				// Double down needs the first decision of the hand and at least as many medals as
				// the bet.
				dispCommandFlag[j][DOUBLE_DOWN_COMMAND] = false;
			}
			
			// ースプリット時
			if( canSpritFlag==false || posseCoin<betCoin ){
				// Split also needs canSpritFlag and medals to match the bet.
				dispCommandFlag[j][SPRIT_COMMAND] = false;
			}
		}
	}
	
	/**
	 * Places the visible commands in evenly spaced slots along the horizontal centre line, split
	 * hand first from the left.
	 */
	private void SetCommandPos(){
		
		int dispCommandSum[] = new int[2];
		
		for( int j=0; j<2; j++ ){
			for( int i=0; i<MAX_COMMAND; i++ ){
				if( dispCommandFlag[j][i] ){
					dispCommandSum[j]+=1;
				}
			}
		}
		
		if( dispCommandSum[0]==0&&dispCommandSum[1]==0 ) return;

		
		// After a split each hand reserves two slots, so the layout stays put when one hand
		// finishes.
		if( spritFlag ){
			dispCommandSum[0] = 2;
			dispCommandSum[1] = 2;
		}
	
		// The slot spacing is screen width over the command count plus one; four commands on a
		// 1025-wide screen give 205, so they sit at 205, 410, 615 and 820.
		float offset = mScreenWidth/(dispCommandSum[0]+dispCommandSum[1]+1);	// 区切り
		float yPos = mScreenHeight*0.5f;// 縦位置
	
		dispCommandSum[0]=0;
		dispCommandSum[1]=0;
		for( int j=1; j>-1; j-- ){
			for( int i=0; i<MAX_COMMAND; i++ ){
				if( dispCommandFlag[j][i] ){
					
					dispCommandSum[0]+=1;
					// When the split hand shows nothing, the main hand's first command jumps to
					// slot 3 and stays on the right side.
					if(spritFlag&&dispCommandSum[0]==1&&j==0) dispCommandSum[0]+=2;
					commandPos[j][i].x = dispCommandSum[0]*offset; 
					commandPos[j][i].y = yPos;
				}
			}
		}
	}

	// コインの移動スピードセット
	private void SetMoveCoinSpeed( int clickCoinPos, boolean toBetCoinFlag, int turn ){

		// Sets a coin's velocity so it travels toward the bet pile (toBetCoinFlag) or back to the
		// stack, aiming at the height it will occupy there.
		PointF destPos = new PointF(0,0);	// 目的の座標
		int		adjustCount;				// 補正カウント
		float	moveCoinHeight;				// コインの縦ずらし幅
		
		moveCoinHeight = 5*mScaleHeight;	// コイン1枚分の高さ
		
		if( toBetCoinFlag ){
			destPos.x = BET_COIN_POS[turn].x;
			// 目的地画確認
			// 積み上げ対応
			adjustCount = 0;
			// On the way to the bet, the coin goes above every higher-index coin already on the
			// pile and not heading back, since those were bet earlier.
			if( clickCoinPos!=MAX_COIN-1 ){
				for( int i=clickCoinPos+1; i<MAX_COIN; i++ ){
					if( dispCoinFlag[0][i]
						&& coinPos[0][i].x!=FIRST_COIN_POS[0].x
						&& !(moveCoinSpeed[0][i].x<0) ){
						adjustCount++;
					}
				}
			}
			destPos.y = BET_COIN_POS[turn].y - moveCoinHeight*adjustCount;
		}else{
			destPos.x = FIRST_COIN_POS[0].x;
			// 積み上げの対応
			adjustCount = 0;
			if( clickCoinPos!=0 ){
				for( int i=clickCoinPos-1; i>-1; i-- ){
					if( dispCoinFlag[0][i]
						&& coinPos[0][i].x!=BET_COIN_POS[turn].x
						&& !(moveCoinSpeed[0][i].x>0) ){
						adjustCount++;
					}
				}
			}
			destPos.y = FIRST_COIN_POS[0].y - moveCoinHeight*adjustCount;
		}
		// Velocity is one eighth of the distance and MoveCoin damps it by 0.9 per pass; the free
		// path would total 10/8 of the distance, so the coin overshoots and is snapped onto its
		// target.
		moveCoinSpeed[0][clickCoinPos].x = (destPos.x-coinPos[0][clickCoinPos].x)/8.0f;
		moveCoinSpeed[0][clickCoinPos].y = (destPos.y-coinPos[0][clickCoinPos].y)/8.0f;
	}
	
	// コインを移動させる
	private void MoveCoin(int bet_coin_index) {

		// Only visible moving coins of the player row advance; bet_coin_index picks which bet pile
		// a right-moving coin snaps to, and the loop also passes 1 once a split is active.
		for( int j=0; j<MAX_COIN; j++ ){
			
			if( dispCoinFlag[0][j]
				&& (moveCoinSpeed[0][j].x!=0||moveCoinSpeed[0][j].y!=0) ){
				
				// コインを移動させる
				coinPos[0][j].x += moveCoinSpeed[0][j].x;
				coinPos[0][j].y += moveCoinSpeed[0][j].y;
				
				// 徐々に停止させる
				moveCoinSpeed[0][j].x *= 0.9f;
				// Damping never reaches exactly zero on its own, so each coin stops only when the
				// snap below zeroes its speed.
				moveCoinSpeed[0][j].y *= 0.9f;
				
				// right
				int adjustCount;
				float moveCoinHeight = 5*mScaleHeight;
				
				if( moveCoinSpeed[0][j].x>0 ){
					// A coin moving right snaps when it reaches the bet pile's x, and its height
					// is recomputed from the coins above it so the pile stays neat.
					if( coinPos[0][j].x>=BET_COIN_POS[bet_coin_index].x ){
						coinPos[0][j].x = BET_COIN_POS[bet_coin_index].x;

						// 目的地画の補正
						if( j!=MAX_COIN-1 ){
							adjustCount = 0;
							for( int i=j+1; i<MAX_COIN; i++ ){
								if( dispCoinFlag[0][i]
									&& coinPos[0][i].x!=FIRST_COIN_POS[0].x
									&& !(moveCoinSpeed[0][i].x<0) ){
									adjustCount++;
								}
							}
						}else{
							adjustCount = 0;
						}
						coinPos[0][j].y = BET_COIN_POS[bet_coin_index].y - moveCoinHeight*adjustCount;
						moveCoinSpeed[0][j].x = 0;
						moveCoinSpeed[0][j].y = 0;
					}
				// left
				}else if( moveCoinSpeed[0][j].x<0 ){
					// A coin moving left snaps at the stack and lands above the lower-index coins
					// still there.
					if( coinPos[0][j].x<=FIRST_COIN_POS[0].x ){
						coinPos[0][j].x = FIRST_COIN_POS[0].x;

						// 目的地画の補正
						if( j!=0 ){
							adjustCount = 0;
							for( int i=j-1; i>-1; i-- ){
								if( dispCoinFlag[0][i] && coinPos[0][i].x!=BET_COIN_POS[bet_coin_index].x
									&& !(moveCoinSpeed[0][i].x>0) ){
									adjustCount++;
								}
							}
						}else{
							adjustCount = 0;
						}
						coinPos[0][j].y = FIRST_COIN_POS[0].y - moveCoinHeight*adjustCount;
						moveCoinSpeed[0][j].x = 0;
						moveCoinSpeed[0][j].y = 0;
					}
				}
			}
		}
	}
	
	// カードの移動スピードセット（playerFlagがtrueならディーラー側）
	private void SetMoveCardSpeed( boolean playerFlag, int taskNum, int cardNum ){
	
		// playerFlag true launches a dealer card and false a card of hand taskNum; each card sits
		// half a card width right of the previous, or a quarter after a split.
		float adjCardOffsetX = cardSize.x/2.0f;
		float dest_x=0,dest_y=0;
		
		if( playerFlag ){
			dest_x = DEALERS_CARD_POS.x+adjCardOffsetX*cardNum;
			dest_y = DEALERS_CARD_POS.y;
			// With a card width of 120, dealer card 2 targets 120 pixels right of the dealer base,
			// and its speed is one eighth of the remaining distance.
			dealersMoveCardSpeed[cardNum].x = (dest_x-dealersCardPos[cardNum].x)/8.0f;
			dealersMoveCardSpeed[cardNum].y = (dest_y-dealersCardPos[cardNum].y)/8.0f;
		}else{
			if( spritFlag ){
				adjCardOffsetX = cardSize.x/4.0f;
			}
			dest_x = PLAYER_CARD_POS[taskNum].x+adjCardOffsetX*cardNum;
			dest_y = PLAYER_CARD_POS[taskNum].y;
			playerMoveCardSpeed[taskNum][cardNum].x = (dest_x-playerCardPos[taskNum][cardNum].x)/8.0f;
			playerMoveCardSpeed[taskNum][cardNum].y = (dest_y-playerCardPos[taskNum][cardNum].y)/8.0f;
		}
		
		// カードを配る効果音
		mActivity.playSE( mActivity.SE_SET_TRUMP, 0 );
	}
	
	/**
	 * Splits the hand on screen: the main hand's second card becomes the split hand's first, and
	 * the main hand's second slot returns to the deck as a back to be dealt again.
	 */
	private void MoveToSpritCard(){
		
		// カードを配る効果音
		mActivity.playSE( mActivity.SE_SET_TRUMP, 0 );
		
		// The split hand's first card starts from where the old second card lay and slides to the
		// split base.
		playerCardPos[1][0].x = playerCardPos[0][1].x;
		playerCardPos[1][0].y = playerCardPos[0][1].y;
		
		int cardNum = mCard.GetCardNum( false, 0, 1 );
		playerCardImg[1][0] = SetCardGraph( cardNum );
		
		// カバーをセット(あとでちゃんとしたデータが入る)
		playerCardPos[0][1].x = FIRST_CARD_POS.x;
		// The main hand's second slot returns to the deck, and SET_PLAYER_CARD_TURN later deals a
		// new card into it.
		playerCardPos[0][1].y = FIRST_CARD_POS.y;
		Bitmap temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.cardback );
		playerCardImg[0][1] = ScaleBMP( temp, mScaleWidth, mScaleWidth );
		
		// Only this card moves now; the face image was taken from Card before the slot was reset.
		playerMoveCardSpeed[1][0].x = (PLAYER_CARD_POS[1].x-playerCardPos[1][0].x)/8.0f;
		playerMoveCardSpeed[1][0].y = (PLAYER_CARD_POS[1].y-playerCardPos[1][0].y)/8.0f;
	}
	
	// カード移動メインメソッド（UI側のギミック用）
	private void MoveCard(){
		
		// ディーラーカードsection
		for( int j=0; j<MAX_HAND; j++ ){
			
			// Moving cards advance and damp like coins; landing is detected when x reaches the
			// target, which suits cards arriving from the deck on the right.
			if( dealersMoveCardSpeed[j].x!=0||dealersMoveCardSpeed[j].y!=0 ){
				dealersCardPos[j].x += dealersMoveCardSpeed[j].x;
				dealersCardPos[j].y +=dealersMoveCardSpeed[j].y;// 徐々に停止させる
				dealersMoveCardSpeed[j].x*=0.9f;
				dealersMoveCardSpeed[j].y*=0.9f;
				
				// On landing the card snaps exactly onto its slot and stops.
				if( dealersCardPos[j].x<=DEALERS_CARD_POS.x+cardSize.x/2.0f*j ){
					dealersCardPos[j].x = DEALERS_CARD_POS.x+cardSize.x/2.0f*j;
					dealersCardPos[j].y = DEALERS_CARD_POS.y;
					dealersMoveCardSpeed[j].x = 0;
					dealersMoveCardSpeed[j].y = 0;
					
					// Dealer slot 1 stays face down until ProcessGame turns it over on the
					// dealer's first pass.
					if( j==1 ){	// 2枚目の場合、カードをふせる（なにもしない）
						continue;
					}
					
					// 画像を読み込む
					int cardNum = mCard.SetCardNum(true,PLAYER_TURN,j);
					dealersCardImg[j] = SetCardGraph( cardNum );
					
					// 保険フラグ
					if( j==0 ){
						// A dealer first card whose value mod 100 is 1 offers insurance, if the
						// bet is at least 2 and the medals cover half of it; a bet of 3 needs at
						// least one medal.
						if( cardNum%100==1 ){	// エースなら
							if( posseCoin>=betCoin/2 && betCoin>=2 ){
								insuranceFlag = true;
								dispButtonFlag[FOLD_BUTTON] = false;
								dispButtonFlag[DECIDE_BUTTON] = true;
							}
						}
					}
				}
			}
		}
		// playerカードsection
		for( int i=0; i<2; i++ ){
	
			float onePicOffset=cardSize.x/2.0f;
			// Player cards overlap by half a card width, or a quarter after a split so both hands
			// fit.
			if( spritFlag ) onePicOffset=cardSize.x/4.0f;
			for( int j=0; j<MAX_HAND; j++ ){
				
				if( playerMoveCardSpeed[i][j].x!=0||playerMoveCardSpeed[i][j].y!=0 ){
					playerCardPos[i][j].x += playerMoveCardSpeed[i][j].x;
					playerCardPos[i][j].y += playerMoveCardSpeed[i][j].y;// 徐々に停止させる
					playerMoveCardSpeed[i][j].x*=0.9f;
					playerMoveCardSpeed[i][j].y*=0.9f;
					
					if( playerCardPos[i][j].x<=PLAYER_CARD_POS[i].x+onePicOffset*j ){
						playerCardPos[i][j].x = PLAYER_CARD_POS[i].x+onePicOffset*j;
						playerCardPos[i][j].y = PLAYER_CARD_POS[i].y;
						playerMoveCardSpeed[i][j].x = 0;
						playerMoveCardSpeed[i][j].y = 0;
						
						// Every landed player card gets its face except the split hand's first
						// card, whose face MoveToSpritCard set already.
						if( j!=0||i!=1 ){
							// 画像を貼り付け
							int cardNum = mCard.SetCardNum(false,i,j);
							playerCardImg[i][j] = SetCardGraph( cardNum );
						}
						// スプリットフラグを立てる
						if( spritFlag==false && j==1 && mCard.CheckSpritFlag(false) ){
							// Each landing resets canSpritFlag, so it holds only right after the
							// main hand's second card lands on a splittable pair.
							canSpritFlag = true;
						}else{
							canSpritFlag = false;
						}
					}
				}	
			}
		}
	}
	
	// カードの合計数で勝敗チェック
	private int CheckResult( int turn ){
		
		// ーブラックジャック確認
		if( mCard.CheckBlackJackFlag( true, 0) ){	// ディーラー
			// Blackjacks decide first: dealer blackjack draws against a player blackjack and beats
			// anything else, and a lone player blackjack wins.
			if( mCard.CheckBlackJackFlag( false, turn ) ){
				return DRAW;
			}else{
				return LOSE;
			}
		}else if( mCard.CheckBlackJackFlag( false, turn ) ){
			return WIN;
		}
		
		// These locals hold each side's distance below 21 and hide the fields of the same name; a
		// negative distance means a bust, and a double bust loses.
		int dealersCardNum = 21-mCard.GetSumCardNum(true, 0);
		int playerCardNum = 21-mCard.GetSumCardNum(false, turn );
		
		// バストの確認
		if( dealersCardNum<0 && playerCardNum<0 ){
			return LOSE;
		}else if( dealersCardNum<0 ){
			return WIN;
		}else if( playerCardNum<0 ){
			return LOSE;
		}

		// A positive difference means the player is closer to 21; dealer 18 (distance 3) against
		// player 20 (distance 1) gives 2 and a win.
		int sum = dealersCardNum-playerCardNum;
		if( sum>0 ){
			return WIN;
		}else if( sum<0 ){
			return LOSE;
		}else{
			return DRAW;
		}
	}
	
	// きたる結果によってcoinを前後させる
	private void CalcResultCoin(int turn){

		// コインの増減計算
		getCoin = betCoin;
		// スプリット時の対応
		if( spritFlag ){
			// After a split each hand is settled on half the total bet.
			getCoin=betCoin/2;
		}

		// A blackjack win without even money pays 2.5 times the stake, truncated, so a stake of 3
		// returns 7; other wins return twice the stake.
		if( gameResult[turn]==WIN ){
			if( mCard.CheckBlackJackFlag( false, turn ) && evenMoneyFlag==false )
				getCoin = (int)(getCoin*2.5f);
			else getCoin*=2;
		}else if( gameResult[turn]==DRAW ){
			// A draw returns the stake, doubled when even money was taken; a loss returns nothing.
			if( evenMoneyFlag ){
				getCoin*=2;
			}
		}else{
			// getCoin is the amount credited back, including the stake, not the net gain.
			getCoin = 0;
		}
		
		posseCoin += getCoin;	// 所持金に変換

		// The payout also decides the animation: coins go home on any return and fly off on a
		// loss.
		SetResultCoinMoveSpeed( getCoin );
	}

	//---------------------------------------
	// コインの移動コントロール
	//---------------------------------------
	// 取得したメダル
	private void SetResultCoinMoveSpeed( int getCoin ){

		// The parameter hides the field of the same name; dispCoinNum counts bet coins set moving,
		// then coins drawn from the dealer pool.
		int dispCoinNum = 0;
		for( int j=0; j<MAX_COIN; j++ ){
			
			PointF destPos = new PointF(0,0);	// 目的の座標
			float	moveCoinHeight;				// コインの縦ずらし幅
			
			moveCoinHeight = 5*mScaleHeight;	// コイン1枚分の高さ
			
			// On a loss the bet coins fly above the top centre, stacked one coin height apart;
			// otherwise they head to their own stack place.
			if( getCoin==0 ){
				// 負けの場合、画面上へ
				destPos.x = mScreenWidth*0.5f;
				destPos.y = -coinSize.y - moveCoinHeight*dispCoinNum;
			}else{
				// 手元へ戻す
				destPos.x = FIRST_COIN_POS[0].x;
				destPos.y = FIRST_COIN_POS[0].y - moveCoinHeight*j;
			}
			// 掛け金のコインを移動
			if( dispCoinFlag[0][j]
				&& coinPos[0][j].x!=FIRST_COIN_POS[0].x
				&& !(moveCoinSpeed[0][j].x>0) ){
				// Only coins lying on a bet pile are moved, and no more than betCoin of them.
				dispCoinNum++;
				moveCoinSpeed[0][j].x = (destPos.x-coinPos[0][j].x)/8.0f;
				moveCoinSpeed[0][j].y = (destPos.y-coinPos[0][j].y)/8.0f;
				if( dispCoinNum==betCoin ){
					break;
				}
			}
		}
		// ディーラー分のコインを移動させる
		if( getCoin>dispCoinNum ){
			
			// Any payout beyond the returned coins is shown by dealer-pool coins, taken from the
			// top, sliding toward the bottom centre; a bet of 2 won at double moves 2 bet coins
			// and 2 dealer coins.
			for( int j=MAX_COIN-1; j>-1; j-- ){
				moveCoinSpeed[1][j].x = (mScreenWidth*0.5f-coinPos[1][j].x)/8.0f;
				moveCoinSpeed[1][j].y = (mScreenHeight-coinPos[1][j].y)/8.0f;
				
				dispCoinNum++;
				if( getCoin-dispCoinNum==0 ){
					break;
				}
			}
		}
	}

	//---------------------------------------
	// 結果時のコインの移動制御
	//---------------------------------------
	private void MoveResultCoin(){
		
		// Moves both rows during the result state and retires coins that have left the screen.
		for( int i=0; i<2; i++ ){
			for( int j=0; j<MAX_COIN; j++ ){
				
				if( dispCoinFlag[i][j]
					&& (moveCoinSpeed[i][j].x!=0||moveCoinSpeed[i][j].y!=0) ){
					
					// コインを移動させる
					coinPos[i][j].x += moveCoinSpeed[i][j].x;
					coinPos[i][j].y += moveCoinSpeed[i][j].y;
	
					// 徐々に停止させる
					moveCoinSpeed[i][j].x *= 0.9f;
					moveCoinSpeed[i][j].y *= 0.9f;
					
					// ディーラー分のコインなら、画面から外れると消える
					if( i==1 ){
						// Dealer coins vanish once fully below the bottom edge.
						if( coinPos[i][j].y>mScreenHeight+coinSize.y ){
							dispCoinFlag[i][j] = false;
						}
						continue;
					}else{		// プレイヤー分
						
						// 負けの場合、画面外に上がったら消える
						if( moveCoinSpeed[i][j].y<=0 ){
							// A player coin not moving down is treated as a lost coin and vanishes
							// once above the top edge.
							if( coinPos[i][j].y<-coinSize.y ){
								dispCoinFlag[i][j] = false;
							}
						// 勝ちの場合、勝ったコインを積み上げる
						}else{
							
							int adjustCount=0;
							float moveCoinHeight = 5*mScaleHeight;
							
							// A returning coin snaps when it passes the stack base and is raised
							// above the lower-index coins not still heading out.
							if( coinPos[i][j].x<FIRST_COIN_POS[i].x ){
								coinPos[i][j].x = FIRST_COIN_POS[i].x;
								// 目的地画の補正
								if( j!=0 ){
									for( int k=j-1; k>-1; k-- ){
										if( dispCoinFlag[i][k]
											&& moveCoinSpeed[i][k].x>0 ){
											continue;
										}
										if( dispCoinFlag[i][k] ){
											adjustCount++;
										}
									}
								}else{
									adjustCount = 0;
								}
								coinPos[i][j].y = FIRST_COIN_POS[i].y - moveCoinHeight*adjustCount;
								moveCoinSpeed[i][j].x = 0;
								moveCoinSpeed[i][j].y = 0;
							}
						}
					}
				}	
			}
		}
	}

	/**
	 * Progress 0 prompts for a bet, 1 for the decide button and 2 for a command; other values, or
	 * a language other than ja or en, give an empty string.
	 */
	private String GetMainText( int progress ){

		String string = "";
		boolean isJapan = mActivity.GetLang().equals("ja");
		
		switch( progress ){
			case 0:
				
				if(isJapan) string = "コインをタップして掛け金を追加して下さい";
				else if(mActivity.GetLang().equals("en")) string = "Tap coin and select bet money";
				
				break;
				
			case 1:
				
				if(isJapan) string = "決定ボタンをタップしてゲームスタート";
				else if(mActivity.GetLang().equals("en")) string = "Tap 'OK' and game start!!";
				
				break;
				
			case 2:
				
				if(isJapan) string = "コマンドを選んで下さい";
				else if(mActivity.GetLang().equals("en")) string = "select a command button and tap 'OK'";
				
				break;
		}
		
		return string;
	}
	
	//----------------------------------------------------
	// FPS計算コード
	//----------------------------------------------------
	public void onFPSCountUpdate()
	{
		// NS単位で計測する
		final long nowNS = System.nanoTime();
		// Elapsed time runs from the stamp at the top of the pass, so the label measures one full
		// pass.
		final long elapsedNS = nowNS - mPrevFPSCountNS;
		mPrevFPSCountNS = nowNS;
		
		// ミリ秒に変換
		double	frameMS	= elapsedNS / (1000.0 * 1000.0);
		
		// FPSの算出
		double fps = (1000.0 / frameMS);
		
		// 小数点以下に落とし込む
		int fpsInt = (int)Math.floor(fps);
		// A 16,666,667 ns pass gives 59.99 fps, which becomes "FPS:59.9", since the tenths are
		// floored too.
		int foInt = (int)Math.floor((fps - (double)fpsInt) * 10.0);
		
		mFPSLabel = "FPS:" + String.valueOf(fpsInt) + "." + String.valueOf(foInt);
	}
  
	//------------------------------------------------------------------
	// バックグラウンドからフォアグラウンドにした場合などにこのコードが呼び出される
	//------------------------------------------------------------------
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	
	}
	
	//------------------------
	// サーフェスが壊れる直前に呼び出される
	//------------------------
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag ends the loop after its current pass; joining waits for that pass so
		// nothing draws once the surface is gone.
		mGameRunning = false;
		if (mGameThread != null) {
			try {
				// An interrupted join is ignored and the thread reference is cleared anyway.
				mGameThread.join();
			} catch (InterruptedException e) {
			}
			mGameThread = null;
		}
	}
	
	/**
	 * Help text is fetched off the UI thread and parsed when the task finishes.
	 */
	public void LoadJSON(){
		LoadJsonAsync mTask = new LoadJsonAsync();
		mTask.execute();
	}
	
	/**
	 * doInBackground runs the request on a worker thread and onPostExecute parses on the UI
	 * thread; helpText is set only if the body parses and has a help field.
	 */
	class LoadJsonAsync extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected Object doInBackground(Object... dummy) {
			
			// URLを設定
			String urlStr = "";
			if(mActivity.GetLang().equals("ja")){
				urlStr = "http://game.example/app/game/help.php?lang=ja&game_id=21";
			}else if(mActivity.GetLang().equals("en")){
				urlStr = "http://game.example/app/game/help.php?lang=en&game_id=21";
			}
			// The help URL is picked by language, and the response body is kept in jsonData for
			// onPostExecute.
			jsonData = Util.sendRequest(urlStr);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object results) {
			
			try {
				// A JSON error only prints a stack trace, leaving helpText as it was.
				JSONObject root = new JSONObject(jsonData);
				helpText = root.getString("help");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	//------------------------
	// ゲームの終了時の処理
	//------------------------
	private void exitGame() {
		// アプリ終了
		mActivity.finish();
	}


	//=============================================
	// カード番号からカード画像を取得
	//=============================================
	private Bitmap SetCardGraph( int cardNum ) {
		
		// Card images are drawable resources named "c" plus the card number, found by name at run
		// time.
		Resources	res = mActivity.getResources();
		String		s = "c" + cardNum;
		
		Log.d( "card", s );
		
		// getIdentifier returns 0 when no drawable has that name.
		int drawableId = res.getIdentifier( s,
											"drawable",
											mActivity.getPackageName() );
		
		// カード画像
		Bitmap	temp = BitmapFactory.decodeResource( mActivity.getResources(), drawableId );
		
		return ScaleBMP( temp, mScaleWidth, mScaleWidth );
	}
	
	//================================
	// 描画処理
	//================================
	// キャンバスクリア
	private void gameDraw(Canvas canvas){
		
		// Layers are drawn back to front: background, cards, coins, buttons, commands and text,
		// with the dialog last inside DrawText; any exception abandons the rest of that frame.
		try {
		
			// 画面クリア
			canvas.drawARGB(0xFF, 0x00, 0x00, 0x00);
			
			// 背景を描画
			canvas.drawBitmap( mBodyImage, 0.0f, 0.0f,null );
			
			// カードを表示
			DrawCard( canvas );
			
			// コインを表示
			DrawCoint( canvas );
		
			// ボタンを表示
			DrawButton( canvas );
	
			// コマンドボタンを表示
			DrawCommand( canvas );
			
			// 各種テキスト表示
			DrawText( canvas );
			
		} catch (Exception e) {
		}
		
	}

	// カードの表示処理
	private void DrawCard( Canvas canvas ){
		
		// カードデッキを表示
		canvas.drawBitmap( cardDeckImg, FIRST_CARD_POS.x, FIRST_CARD_POS.y, null );
		
		// ディーラーとプレイヤーのカード
		for( int i=0; i<MAX_HAND; i++ ){
			// All ten slots of each hand are drawn; undealt ones are backs lying on the deck.
			canvas.drawBitmap( dealersCardImg[i], dealersCardPos[i].x, dealersCardPos[i].y, null );
			for( int j=0; j<2; j++ ){
				canvas.drawBitmap( playerCardImg[j][i], playerCardPos[j][i].x, playerCardPos[j][i].y, null );
			}
		}
	}
	
	// コインの表示処理
	private void DrawCoint(Canvas canvas){
		
		// The glow counter advances three steps per frame and wraps after 60, so one pulse lasts
		// about 20 frames; the paint keeps the alpha of the last step.
		Paint set = new Paint();
		for( int i=0; i<3; i++ ){
			shineCoinCount++;
			int alphaValue = SetImageAlpha(shineCoinCount);
			set.setAlpha( alphaValue );
			if(shineCoinCount>60) {
				shineCoinCount=0;
			}
		}
		
		// コインをソートする（描画順を上から順に）
		boolean dispFlag[][] = new boolean[2][MAX_COIN];
		// Sorting y values lets coins be drawn from lowest on screen to highest, so higher coins
		// overlap the ones beneath them.
		float sortNum[][] = new float[2][MAX_COIN];
		for( int i=0; i<2; i++ ){
			for( int j=0; j<MAX_COIN; j++ ){
				sortNum[i][j] = coinPos[i][j].y;
				dispFlag[i][j] = false;
			}
		}
		// Each row is sorted separately, ascending, and then read from the end.
		Arrays.sort(sortNum[0]);
		Arrays.sort(sortNum[1]);
		for( int i=0; i<2; i++ ){
			for( int j=MAX_COIN-1; j>-1; j-- ){
			
				for( int k=0; k<MAX_COIN; k++ ){
					// dispFlag stops a coin from being drawn twice when two coins share a y value.
					if( dispCoinFlag[i][k]
						&& dispFlag[i][k]==false
						&& sortNum[i][j]==coinPos[i][k].y ){
						
						canvas.drawBitmap( coinImg, coinPos[i][k].x, coinPos[i][k].y, null );
						// 輝きも表示させる
						if( shineCoinFlag[k]&&i==0 ){
							canvas.drawBitmap( shineCoinImg, coinPos[i][k].x, coinPos[i][k].y, set );
						}
						dispFlag[i][k] = true;
						break;
					}
				}
			}
		}
	}
	
	// コントロールボタンの表示処理
	private void DrawButton(Canvas canvas){
		
		// Buttons pulse on their own counter; only the decide button gets the glow overlay.
		Paint set = new Paint();
		for( int i=0; i<3; i++ ){
			shineButtonCount++;
			int alphaValue = SetImageAlpha(shineButtonCount);
			set.setAlpha( alphaValue );
			if(shineButtonCount>60) {
				shineButtonCount=0;
			}
		}
		for( int i=0; i<MAX_BUTTON; i++){
			if( dispButtonFlag[i] ){
				canvas.drawBitmap( buttonImg[i], buttonPos[i].x, buttonPos[i].y, null );
				if( i==DECIDE_BUTTON )	// 決定ボタンは光らせる
					canvas.drawBitmap( shineButtonImg, buttonPos[i].x, buttonPos[i].y, set );
			}
		}
	}
	
	// コマンドボタンの表示
	private void DrawCommand(Canvas canvas){
		
		// Positions are centres, so images are offset by half the command size; a selected command
		// gets the dark overlay.
		for( int j=0; j<2; j++ ){
			for( int i=0; i<MAX_COMMAND; i++ ){
				if( dispCommandFlag[j][i] ){
					canvas.drawBitmap( commandImg[i], commandPos[j][i].x-commandSize.x*0.5f, commandPos[j][i].y-commandSize.y*0.5f, null );
					if( pushCommandFlag[j][i] ){
						canvas.drawBitmap( blackCommandImg, commandPos[j][i].x-commandSize.x*0.5f, commandPos[j][i].y-commandSize.y*0.5f, null );
					}
				}
			}
		}
	}
	
	// テキストの表示処理
	public void DrawText(Canvas canvas){
		
		// Text sizes and offsets scale with width; each result text is centred on the screen, and
		// the split hand's sits 200 scaled pixels left.
		int defSize = (int)(40*mScaleWidth);
		float defOffsetX = 200*mScaleWidth;
			
		// 勝敗結果
		if( menuState==RESULT_STATE ){
			for( int j=0; j<2; j++ ){
				if( j==1 && spritFlag==false ) continue;
				SetDrawText( resultText[j],
							mScreenWidth/2-j*defOffsetX,
							mScreenHeight/2,
							canvas, defSize );
			}
		}
		// ディーラーのカードの合計
		if( gameState==DEALERS_TURN || gameState==SET_DEALERS_CARD_TURN || menuState==RESULT_STATE ){
			// The dealer's sum is shown only once the dealer plays or the round has ended, keeping
			// the hidden card's value off screen.
			int cardSum = mCard.GetSumCardNum(true,PLAYER_TURN);
			
			String printStr = "";
			if( mCard.CheckBlackJackFlag( true, PLAYER_TURN ) ) {
				if(mActivity.GetLang().equals("ja")) printStr = "ブラックジャック！";
				else if(mActivity.GetLang().equals("en")) printStr = "BlackJack!";
			}else{
				if(mActivity.GetLang().equals("ja")) printStr = "ディーラーの数：" + String.valueOf(cardSum);
				else if(mActivity.GetLang().equals("en")) printStr = "dealers num：" + String.valueOf(cardSum);
			}
			SetDrawText( printStr,	mScreenWidth/2,
					mScreenHeight/2-mScaleHeight*250,
					canvas, defSize );
		}
		// プレイヤーのカードの合計
		for( int j=0; j<2; j++ ){
			
			int cardSum = mCard.GetSumCardNum(false,j);
			// A hand with no positive sum shows no total, which hides the split hand's label until
			// it exists.
			if( cardSum<=0 ) continue;
			
			String printStr = "";
			if( mCard.CheckBlackJackFlag( false, j ) ){
				if(mActivity.GetLang().equals("ja")) printStr = "ブラックジャック！";
				else if(mActivity.GetLang().equals("en")) printStr = "BlackJack!";
			}else{
				if(mActivity.GetLang().equals("ja")) printStr = "あなたの数：" + String.valueOf(cardSum);
				else if(mActivity.GetLang().equals("en")) printStr = "your num：" + String.valueOf(cardSum);
			}
			SetDrawText( printStr, mScreenWidth/2-j*defOffsetX*1.5f,
					mScreenHeight/2+mScaleHeight*250,
					canvas, defSize);
		}
		// コインの数の表記
		SetDrawText( String.valueOf(posseCoin),
				FIRST_COIN_POS[0].x+coinSize.x*0.5f,
				FIRST_COIN_POS[0].y+coinSize.y,
				canvas, (int)(30*mScaleWidth) );
		// 賭け金の表記
		if(mActivity.GetLang().equals("ja"))
			SetDrawText( "賭金：" + String.valueOf(betCoin),
					FIRST_COIN_POS[0].x+coinSize.x*2.5f,
					FIRST_COIN_POS[0].y+coinSize.y,
					canvas, (int)(30*mScaleWidth) );
		else if(mActivity.GetLang().equals("en"))
			SetDrawText( "bet：" + String.valueOf(betCoin),
					FIRST_COIN_POS[0].x+coinSize.x*2.5f,
					FIRST_COIN_POS[0].y+coinSize.y,
					canvas, (int)(30*mScaleWidth) );
		
		// メインテキスト
		if( dispMainTextFlag ){
			SetDrawText( mainText, mScreenWidth/2, mScaleHeight*80, canvas, (int)(36*mScaleWidth) );
		}
		
		if( dispDialogFlag ) DrawDialog(canvas);
	}

	// 実際にcolor, alpha, sizeを設定して描画
	public void SetDrawText(String s, float x, float y, Canvas canvas, int fontSize ){
		
		// Text is drawn twice: a black translucent outline, one eighth of the font size wide, then
		// white fill on top.
		Paint setText = new Paint();
		setText.setAntiAlias(true);		
		setText.setStrokeWidth(fontSize/8f);
		setText.setColor(Color.BLACK);
		setText.setAlpha(0x77);
		setText.setTextSize(fontSize);
		setText.setStyle(Paint.Style.STROKE);
		// Half the measured width is subtracted so x is the horizontal centre; y is the text
		// baseline.
		float half = setText.measureText(s) / 2;
		canvas.drawText(s, x-half, y, setText);
		
		// A fresh Paint is used for the fill so none of the outline settings carry over.
		setText = new Paint();
		setText.setAntiAlias(true);		
		setText.setStrokeWidth(0);
		setText.setColor(Color.WHITE);
		setText.setTextSize( fontSize );
		setText.setStyle(Paint.Style.FILL);
		canvas.drawText(s, x-half, y, setText);
	}

	// ダイアログ表示
	public void DrawDialog(Canvas canvas){
		
		// The 422×260 dialog background is centred on slot 0, and the buttons are drawn at the
		// corners onTouchDialog tests.
		canvas.drawBitmap(mDialogBack, dialogPosX[0] - (422 * mScaleWidth) / 2,
				dialogPosY[0] - (260 * mScaleHeight) / 2, null);
		canvas.drawBitmap(mDialogYes, dialogPosX[DIALOG_YES], dialogPosY[DIALOG_YES], null);
		canvas.drawBitmap(mDialogNo, dialogPosX[DIALOG_NO], dialogPosY[DIALOG_NO], null);

		SetDrawText(dialogTitleText, mScreenWidth / 2 - 10 * mScaleWidth, 
				mScreenHeight / 2 - DIALOG_BUTTON_Y * 2,
				canvas, (int) (30 * mScaleWidth));

		SetDrawText(dialogText, mScreenWidth / 2 - 10 * mScaleWidth,
				mScreenHeight / 2,
				canvas, (int) (30 * mScaleWidth));
		
		SetDrawText(dialogText2, mScreenWidth / 2 - 10 * mScaleWidth,
				mScreenHeight / 2 + 30 * mScaleHeight,
				canvas, (int) (30 * mScaleWidth));
	}
	
	/**
	 * Glow alpha rises 4 per count to 80 at count 20, falls to 0 at count 40 and stays 0 to 60;
	 * count 10 and count 30 both give 40.
	 */
	public int SetImageAlpha(int count) {
		float alpha_float = 0.0f;
		alpha_float = (float) count * 4f;
		if(count>20){
			alpha_float = 80 - (float) (count-20) * 4f;
		}
		if(alpha_float<0) alpha_float = 0;
		return (int) alpha_float;
	}
}
