/*
 * Runs a slot-machine game on a SurfaceView, with a loop thread that advances and draws a
 * SlotMachine and HTTP requests that keep the coin balance in step with a server. When the surface
 * appears, the machine is sized to the smaller screen side, reel, body and panel bitmaps are
 * scaled and handed to the SlotMachine, the loop thread starts, and the initial player id, coin
 * count and setting are requested. Each game then makes two requests in order: a start request
 * whose reply sets the coin count and setting and spins the reels, and a result request whose
 * reply gives the balance applied after the win count-up. The loop thread reads mGameStatus and
 * mCoinNum, while the bet, end and HTTP callbacks write them. Every failure shows a non-cancelable
 * dialog whose only button finishes the activity.
 */
package com.example.slot_prot;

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

import org.json.JSONObject;

public class GameScreen extends SurfaceView
        implements Runnable,SurfaceHolder.Callback,HTTPLib.HTTPResultHandler {
    /**
     * Created with no looper argument, so it posts to the thread that ran the constructor; onEnd
     * uses it to show the game-over dialog there.
     */
    Handler mHandler;
    /**
     * Time in nanoseconds of the previous FPS update; run seeds it when the loop starts.
     */
    long mPrevFPSCountNS;
    /**
     * Eight reel symbol bitmaps, filled and scaled by loadReelCellImage.
     */
    Bitmap[] mReelImageList;
    Bitmap[] mPanelImageList;
    int mReelCellImageWidth;
    int mReelCellImageHeight;
    Bitmap mBodyImage;
    int mScreenWidth;
    int mScreenHeight;
    int mMachineWidth;
    int mMachineHeight;
    /**
     * Game flow as set in the shown code: INIT until the init reply is accepted, WAIT between
     * games, BET after onBet, REEL_ROLLING once the start reply arrives, then UP_COIN if coins
     * were won or RESULT if not, and WAIT again after onEnd.
     */
    static final int GAMESTATE_INIT = 0;
    static final int GAMESTATE_WAIT = 2;
    static final int GAMESTATE_BET = 3;
    static final int GAMESTATE_REEL_ROLLING = 5;
    static final int GAMESTATE_REEL_BREAKING = 6;
    static final int GAMESTATE_UP_COIN = 8;
    static final int GAMESTATE_RESULT = 9;
    static final int GAMESTATE_OVER = 10;
    int mGameStatus;
    /**
     * Incremented once per loop iteration by process and read through getProcessCount.
     */
    private int mProcessCount;
    Thread mGameThread;
    volatile boolean mGameRunning;  // スレッドの起動・停止フラグ
    SlotMachine mSlotMachine;
    /**
     * Set by onPause and cleared by onResume; while true, gameDraw skips drawing but the loop
     * keeps updating game state.
     */
    private volatile boolean mSuspending;

    // ゲーム終了時にサーバーにわたすＩＤ（ゲーム開始時に生成）
    private int mGameID;

    String mFPSLabel;
    Paint mFPSPaint;
    MainActivity mActivity;

    /**
     * Counts from 0 up to mResultCoinNum during the UP_COIN state and is added to mCoinNum for
     * display.
     */
    private int mUpCoinNum;     // コイン増加演出用
    /**
     * Coins won by the last spin, read from the SlotMachine when the reels reach their result
     * state.
     */
    private int mResultCoinNum;
    private int mPlayerID;
    /**
     * Coin count at the start of the current game; sent in both the start and result requests,
     * taken from the init reply and refreshed by onEnd.
     */
    private int mGameStartCoinNum;
    /**
     * Local coin balance: reduced by one per onBet and overwritten by the start reply and, after
     * the win count-up, by the result reply.
     */
    private int mCoinNum;

    SurfaceHolder mHolder;
    private int mSettingVal;

    private HTTPLib mHTTPLib;
    /**
     * Request in flight: 1 init, 2 start, 3 result, and 0 once a reply has been handled.
     */
    private int mServerCon;
    final static String INIT_URI = "https://slot.example/api/slot_open.php";
    final static String START_URI = "https://slot.example/api/slot_start.php";
    final static String RESULT_URI = "https://slot.example/api/slot_end.php";
    static final int mVer_info = 2;
    static final int mOS_info = 0;
    /**
     * Counts frames; set to 80 when the win count-up finishes and counted down once per frame in
     * the UP_COIN state.
     */
    private int mCoinReturnWait;    // コインが流れ終わるの待ちカウンタ
    /**
     * Balance from the result reply, copied into mCoinNum only when mCoinReturnWait runs out.
     */
    private int mServerCoinNum;
    /**
     * Sets up only state that needs no size; bitmaps, the loop thread and the init request wait
     * for surfaceCreated, where the view's width and height are known.
     */
    public GameScreen(MainActivity activity) {
        super(activity);
        mActivity = activity;
        mHandler = new Handler();
        mReelImageList = new Bitmap[8];

        mSlotMachine = new SlotMachine(this);
        mGameStatus = GAMESTATE_INIT;

        // Registering the callback makes surfaceCreated start the game and surfaceDestroyed stop
        // the loop.
        getHolder().addCallback(this);
        mCoinNum = 0;
        mGameStartCoinNum = 0;
        mSlotMachine.setVisibleCoinScore(0);
        mProcessCount = 0;

        mServerCon = 0;
        mCoinReturnWait = 0;
    }

    public MainActivity getMainActivity(){
        return mActivity;
    }

    @Override
    public  void surfaceChanged(SurfaceHolder holder, int format, int width, int height){

    }

    /**
     * Order matters here: bitmaps must be scaled and given to the SlotMachine before init, the
     * running flag set before the thread starts, and the init request is sent last. Example on a
     * 1080x1920 screen: machine width 1080, height floor(1080*1.40625)=1518,
     * draw_y=(1920-1518)/2=201, reel cell (int)(1080*0.28125)=303 square.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        mScreenWidth = getWidth();
        mScreenHeight = getHeight();
        // 表示サイズ決定
        int machine_width = (int)Math.floor((double)(Math.min(mScreenWidth, mScreenHeight))*1.0);
        mMachineWidth = machine_width;
        mMachineHeight = (int)Math.floor((double)machine_width*1.40625);

        // Centers the machine vertically; when the machine is taller than the screen this goes
        // negative, e.g. 1920x1080 gives (1080-1518)/2=-219 and the top and bottom are cropped.
        int draw_y = (mScreenHeight - mMachineHeight) / 2;

        mReelCellImageWidth = (int)(mMachineWidth * 0.28125);
        mReelCellImageHeight = mReelCellImageWidth;
        loadReelCellImage(mReelCellImageWidth,mReelCellImageHeight);
        mSlotMachine.setReelCellImage(mReelImageList);
        loadBodyImage(mMachineWidth, mMachineHeight);
        mSlotMachine.setBodyImage(mBodyImage,mPanelImageList);
        mSlotMachine.init();

        // ステータス用フォントを生成
        mFPSPaint = new Paint();
        mFPSPaint.setStyle(Paint.Style.FILL);
        mFPSPaint.setARGB(255,128,128,128);
        mFPSPaint.setTextSize(24.0f);

        mSuspending = false;
        mSlotMachine.setDrawPosition(0, draw_y);

        Canvas canvas = mHolder.lockCanvas();
        gameDraw(canvas);
        mHolder.unlockCanvasAndPost(canvas);

        // Must be true before the thread starts, because run loops only while this flag is set.
        mGameRunning = true;
        mGameThread = new Thread(this);
        mGameThread.start();
        mActivity.startBGM();
        // 初期パラメータの取得
        loadInitParam();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder){
        // Stops the loop and waits up to 600 ms for the thread before the surface goes away.
        gameExit();
    }

    /**
     * Decodes icon_0 plus i for i in 0..7, so the eight drawable ids must be consecutive; each is
     * scaled with filtering and the full-size source is recycled.
     */
    private void loadReelCellImage(int imgWidth, int imgHeight){
        Bitmap bitmap;
        for(int i = 0;i < 8;i++){
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_0 + i);
            mReelImageList[i] = bitmap.createScaledBitmap(bitmap,imgWidth, imgHeight,true);
            bitmap.recycle();
        }
    }

    /**
     * Splits the machine height into a body part and a panel part, and all four panels share the
     * panel height. Example with height 1518: body (int)(1518*0.75333)=1143, panels 1518-1143=375.
     */
    private void loadBodyImage(int width, int height){
        int body_height = (int)(height * 0.7533333333333333);
        int panel_height = height - body_height;
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.body);
        mBodyImage = bitmap.createScaledBitmap(bitmap,width, body_height,true);
        bitmap.recycle();

        mPanelImageList = new Bitmap[4];
        bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.panel_0);
        mPanelImageList[0] = bitmap.createScaledBitmap(bitmap,width, panel_height,true);
        bitmap.recycle();
        bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.panel_1);
        mPanelImageList[1] = bitmap.createScaledBitmap(bitmap,width, panel_height,true);
        bitmap.recycle();
        bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.panel_2);
        mPanelImageList[2] = bitmap.createScaledBitmap(bitmap,width, panel_height,true);
        bitmap.recycle();
        bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.panel_3);
        mPanelImageList[3] = bitmap.createScaledBitmap(bitmap,width, panel_height,true);
        bitmap.recycle();
    }


    //******************************************************************************************************************
    // ゲーム開始時の初期パラメータ取得
    public void loadInitParam() {
        // セッションの取得
        String session_id = mActivity.getSessionID();
        // API側で、セッション→プレイヤーID、保持コイン枚数への変換
        if(session_id == null || session_id.length() < 1){
            // Without a session no request is sent; the init error dialog ends the app instead.
            serverError(0);
            return;
        }
        // The session id goes in as the PHPSESSID query parameter; the reply comes back through
        // onHTTPResult, which matches it by INIT_URI.
        String server_url = INIT_URI + "?PHPSESSID=" + session_id;
        mServerCon = 1;
        mHTTPLib = new HTTPLib(this);
        mHTTPLib.get(server_url);
    }

    /**
     * Maps an error code to a dialog: 0 the init error, 1 and 2 the data error, 3 the setting
     * error; any other code shows nothing.
     */
    private void serverError(int num){
        // エラーダイアログ表示
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        switch(num){
            case 0:
                builder.setTitle(mActivity.getResourcesString(R.array.initerror_title_list));
                builder.setMessage(mActivity.getResourcesString(R.array.initerror_text_list));
                builder.setCancelable(false);
                builder.setPositiveButton(mActivity.getResourcesString(R.array.quitbutton_label_list), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // アプリ終了
                        exitGame();
                    }
                });
                builder.show();
                break;
            case 1:
            case 2:
                builder.setTitle(mActivity.getResourcesString(R.array.dataerror_title_list));
                builder.setMessage(mActivity.getResourcesString(R.array.dataerror_text_list));
                builder.setCancelable(false);
                builder.setPositiveButton(mActivity.getResourcesString(R.array.quitbutton_label_list), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // アプリ終了
                        exitGame();
                    }
                });
                builder.show();
                break;
            case 3:
                builder.setTitle(mActivity.getResourcesString(R.array.setting_error_title_list));
                builder.setMessage(mActivity.getResourcesString(R.array.setting_error_text_list));
                builder.setCancelable(false);
                builder.setPositiveButton(mActivity.getResourcesString(R.array.quitbutton_label_list), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // アプリ終了
                        exitGame();
                    }
                });
                builder.show();
                break;
            default:
                break;
        }
    }

    //　引数１（タイトル）、引数２（メッセージ本文）、ダイアログを表示して終了
    public void appExitWidthDialog(String title,String message){
        // エラーダイアログ表示
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(mActivity.getResourcesString(R.array.quitbutton_label_list), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // アプリ終了
                exitGame();
            }
        });
        builder.show();
    }

    /**
     * Shown when the init reply gives fewer than one coin, so a game never starts with an empty
     * balance.
     */
    private void initNoMedal(){
        // エラーダイアログ表示
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getResourcesString(R.array.nomedalover_title_list));
        builder.setMessage(mActivity.getResourcesString(R.array.nomedalover_text_list));
        builder.setCancelable(false);
        builder.setPositiveButton(mActivity.getResourcesString(R.array.quitbutton_label_list), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // アプリ終了
                exitGame();
            }
        });
        builder.show();
    }
    //******************************************************************************************************************
    // [111:222:333:aaaa(title):bbbb(text)]__エラー

    private String[] getErrorInfo(String msg){
        if(msg == null || msg.length() < 5){
            return null;
        }
        // Fields are split before decoding, so a colon inside the title or text must arrive
        // percent-encoded.
        String[] param_list = msg.split(":");
        if(param_list.length < 4){
            return null;
        }
        String[] ret_list = new String[5];
        try{
            ret_list[0] = String.valueOf(Integer.parseInt(param_list[0])); // index
            ret_list[1] = String.valueOf(Integer.parseInt(param_list[1])); // error flag
            ret_list[2] = String.valueOf(Integer.parseInt(param_list[2])); // data error flag
        }catch(Exception e){
            return null;
        }

        if(param_list[3] == null || param_list[3].length() < 1){
            ret_list[3] = null;
        }else{
            try {
                // URL decoding also turns each '+' into a space.
                ret_list[3] = URLDecoder.decode(param_list[3], "UTF8").toString();
            } catch (Exception e) {
                ret_list[3] = null;
            }
        }
        if(param_list.length < 5 || param_list[4] == null || param_list[4].length() < 1){
            ret_list[4] = null;
        }else{
            try {
                ret_list[4] = URLDecoder.decode(param_list[4],"UTF8").toString();
            }catch(Exception e){
                ret_list[4] = null;
            }
        }
        return ret_list;
    }
    //******************************************************************************************************************
    // サーバーから初期設定データ取得完了(json形式)
    public boolean onInitParamLoaded(String jsonType) {
        // json type : {"id":"9","medal":"25","setting":"2"}
        if(jsonType == null){
            serverError(0);
            return false;
        }
        // エラーレスポンス
        if(jsonType.startsWith("ng:")){
            String[] ret_list = getErrorInfo(jsonType.substring(3));
            if(ret_list == null){
                // 交換パラメータ読み込み失敗
                appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),
                        mActivity.getResourcesString(R.array.dataerror_text_list));
            }else {
                // Only error flag "1" takes this path: with data flag "2" and both texts present
                // the server's title and text are shown, otherwise the generic data error.
                if ("1".equals(ret_list[1])) {
                    if("2".equals(ret_list[2])){
                        if(ret_list[3] != null && ret_list[4] != null){
                            appExitWidthDialog(ret_list[3],ret_list[4]);
                        }else{
                            appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),
                                    mActivity.getResourcesString(R.array.dataerror_text_list));
                        }
                    }else {
                        // サーバーエラー
                        appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),
                                mActivity.getResourcesString(R.array.dataerror_text_list));
                    }
                    mServerCon = 0;
                    return false;
                }
            }
            // データエラー
            if(ret_list != null){
                serverError(1);
            }
            mServerCon = 0;
            return false;
        }
        JSONObject jsonObject;
        try{
            jsonObject = new JSONObject(jsonType);
        }catch(Exception e){
            serverError(0);
            return false;
        }
        // -1 marks a missing value, so a server value of exactly -1 is also rejected.
        int id = -1;
        try{
            id = jsonObject.getInt("id");
        }catch(Exception e){
            serverError(0);
            return false;
        }
        if(id == -1){
            serverError(0);
            return false;
        }
        // A parse failure is swallowed here and caught by the -1 check below.
        int medal = -1;
        try{
            medal = jsonObject.getInt("medal");
        }catch(Exception e){

        }
        if(medal == -1){
            serverError(0);
            return false;
        }
        int setting = -1;
        try{
            setting = jsonObject.getInt("setting");
        }catch(Exception e){

        }
        if(setting == -1){
            serverError(0);
            return false;
        }
        // 設定値の範囲チェック
        if(setting < 1 || setting > 10){
            serverError(3);
            return false;
        }
        // Player id and coins are stored only after every check has passed.
        mPlayerID = id;
        mCoinNum = medal;
        if(mCoinNum < 1){
            initNoMedal();
            return false;
        }else{
            mGameStartCoinNum = mCoinNum;
        }
        mGameStatus = GAMESTATE_WAIT;
        return true;
    }
    //******************************************************************************************************************
    // ゲームデータ送信
    // フォーマット: "a" + a + "b" + b + "c" + c + "d" + d（各16進数8ケタ、XORで難読化）
    // a: id
    // b: ベット数 + ゲームID
    // c: ゲーム開始時の残メダル
    // d: チェック値
    private boolean sendGameData(int id,int bet_num,int game_id,int medal_num){
        String str_a = Integer.toHexString((0x36614a4e ^ (id & 0x00ffffff)));
        String str_b = Integer.toHexString((0x36614a4e ^ (((bet_num << 16) & 0x000f0000) | (game_id & 0x0000ffff))));
        String str_c = Integer.toHexString((0x36614a4e ^ (medal_num & 0x7fffffff)));
        String str_d = Integer.toHexString(912345676);
        // toHexString drops leading zeros, so left padding keeps each field eight digits wide.
        if(str_a.length() < 8){
            while(str_a.length() < 8){
                str_a = "0" + str_a;
            }
        }
        if(str_b.length() < 8){
            while(str_b.length() < 8){
                str_b = "0" + str_b;
            }
        }
        if(str_c.length() < 8){
            while(str_c.length() < 8){
                str_c = "0" + str_c;
            }
        }
        if(str_d.length() < 8){
            while(str_d.length() < 8){
                str_d = "0" + str_c;
            }
        }

        String str = "a" + str_a + "b" + str_b + "c" + str_c + "d" + str_d;
        String uri = START_URI + "?param=" + str;
        // The reply is handled in the START_URI branch of onHTTPResult.
        mServerCon = 2;
        mHTTPLib = new HTTPLib(this);
        mHTTPLib.get(uri);
        return true;
    }
    //******************************************************************************************************************
    // ゲームリザルト送信
    // フォーマット: "a" + a + "b" + b + "c" + c + "d" + d（各16進数8ケタ、XORで難読化）
    // a: id
    // b: リザルト種類 + ゲームID
    // c: ゲーム開始時の残メダル
    // d: チェック値
    private boolean sendGameResultData(int id,int result_type,int game_id,int medal_num){
        String str_a = Integer.toHexString((0x36614a4e ^ (id & 0x00ffffff)));
        String str_b = Integer.toHexString((0x36614a4e ^ (((result_type << 16) & 0x7fff0000) | (game_id & 0x0000ffff))));
        String str_c = Integer.toHexString((0x36614a4e ^ (medal_num & 0x7fffffff)));
        String str_d = Integer.toHexString(912345676);

        if(str_a.length() < 8){
            while(str_a.length() < 8){
                str_a = "0" + str_a;
            }
        }
        if(str_b.length() < 8){
            while(str_b.length() < 8){
                str_b = "0" + str_b;
            }
        }
        if(str_c.length() < 8){
            while(str_c.length() < 8){
                str_c = "0" + str_c;
            }
        }
        if(str_d.length() < 8){
            while(str_d.length() < 8){
                str_d = "0" + str_c;
            }
        }
        String str = "a" + str_a + "b" + str_b + "c" + str_c + "d" + str_d;
        String uri = RESULT_URI + "?param=" + str;
        mServerCon = 3;
        mHTTPLib = new HTTPLib(this);
        mHTTPLib.get(uri);
        return true;
    }
    //******************************************************************************************************************

    // 描画直前の計算処理
    private void process(){
        mProcessCount = mProcessCount + 1;
    }
    // ゲーム画面描画
    private void gameDraw(Canvas canvas){
        if((mGameRunning == false) || (mSuspending == true) || (canvas == null)){
            return;
        }
        try{
            canvas.drawARGB(255, 0, 0, 0);
            mSlotMachine.draw(canvas);
        }catch(Exception e){

        }
    }

    public int getCoinNum(){
        return mCoinNum;
    }

    /**
     * Takes one coin per call and returns false with no change when the balance is below one.
     */
    public boolean onBet(){
        if(mCoinNum < 1){
            return false;
        }
        mCoinNum = mCoinNum - 1;
        mGameStatus = GAMESTATE_BET;
        return true;
    }

    /**
     * Clearing the flag ends run at its next check; join waits at most 600 ms, and any exception
     * from it is ignored.
     */
    public void gameExit(){
        mGameRunning = false;
        try {
            mGameThread.join(600);
        } catch (Exception e) {

        }
        mGameThread = null;
    }


    /**
     * Sends the coin count from the start of this game, not the current one; the reply stores the
     * new balance and calls resultOK.
     */
    public  void onGameResult(int result_type){
        // ゲーム終了時にリザルトを送信
        sendGameResultData(mPlayerID,result_type,mGameID,mGameStartCoinNum);
    }

    public int getProcessCount(){
        return mProcessCount;
    }

    /**
     * Each frame it advances the game, handles the result and win count-up, draws, then sleeps so
     * that work plus sleep is about 12 ms, at least 1 ms. Example: 5 ms of work sleeps 7 ms (about
     * 83 fps), and 15 ms of work sleeps 1 ms.
     */
    public void run(){
        long start_time, proc_time;
        int wait_time;
        start_time = System.nanoTime();
        mPrevFPSCountNS = start_time;
        int frmCount = 0;
        long nowNanoTime = 0;
        // ゲーム更新、描画ループ
        while(mGameRunning){
            // ゲーム処理
            process();
            // Shows the plain balance each frame; the UP_COIN branch below replaces it with the
            // balance plus the count-up.
            mSlotMachine.setVisibleCoinScore(mCoinNum);
            mSlotMachine.process();

            // 処理コード（ここはスレッドのタイミングで毎回呼ばれる）
            if((mGameStatus == GAMESTATE_REEL_ROLLING)
                    && (mSlotMachine.getStatus() == SlotMachine.SlotState.SLOT_STATE_RESULT)){
                mResultCoinNum = mSlotMachine.getResultCoinNum();
                mUpCoinNum = 0;
                if(mResultCoinNum > 0){
                    mGameStatus = GAMESTATE_UP_COIN;
                    mActivity.playSE(MainActivity.SE_SCORE_UP);
                    mActivity.playSE(MainActivity.SE_FEVER_A);
                    mSlotMachine.setFever(1);       // コイン増加演出の開始
                }else{
                    mGameStatus = GAMESTATE_RESULT;
                }
            }
            // Adds one coin every second frame until the count-up equals the win, then stops the
            // effects and waits 80 frames. Example: a win of 10 takes about 20 frames to count,
            // then 80 more before the next game.
            if(mGameStatus == GAMESTATE_UP_COIN) {
                mSlotMachine.setVisibleCoinScore(mCoinNum + mUpCoinNum);
                if(mCoinReturnWait > 0){
                    mCoinReturnWait--;
                    if(mCoinReturnWait == 0) {
                        // ゲーム状態の変更を通知
                        mSlotMachine.nextGame();
                        mCoinNum = mServerCoinNum;
                    }
                }else{
                    if(frmCount % 2 == 0){
                        mUpCoinNum++;
                        // mUpCoinNum starts at 0 and mResultCoinNum is at least 1 here, so
                        // stepping by one always reaches equality.
                        if(mUpCoinNum == mResultCoinNum){
                            mActivity.stopSE(MainActivity.SE_SCORE_UP);
                            mActivity.stopSE(MainActivity.SE_FEVER_A);
                            mSlotMachine.setFever(0);
                            mActivity.playSE(MainActivity.SE_COIN_RETURN);
                            mCoinReturnWait = 80;
                        }
                    }
                }
            }

            // ↓ここからゲーム画面描画
            Canvas canvas = mHolder.lockCanvas();
            if(mGameRunning && (canvas != null)){
                // ゲームの描画処理呼び出し(メインループ描画)
                gameDraw(canvas);
                mHolder.unlockCanvasAndPost(canvas);
            }

            // Work time covers everything since the previous wake-up, because start_time is reset
            // after the sleep.
            nowNanoTime = System.nanoTime();
            proc_time = nowNanoTime - start_time;
            if(mGameRunning == true){
                wait_time = 12 - ((int)(proc_time / 1000000));
                if(wait_time < 1){
                    wait_time = 1;
                }
                try{
                    Thread.sleep(wait_time);
                }catch(Exception e){

                }
            }
            nowNanoTime = System.nanoTime();
            start_time = nowNanoTime;

            frmCount++;
        }
    }

    /**
     * Turns the time since the last call into a label with one decimal place. Example: 30 ms gives
     * 1000/30=33.33 fps and "FPS:33.3"; 16.67 ms gives "FPS:60.0".
     */
    public void onFPSCountUpdate() {
        long now_time = System.nanoTime();
        long proc_time = now_time - mPrevFPSCountNS;
        mPrevFPSCountNS = now_time;
        int fpsA, fpsB;
        double frame_time = proc_time / 1000000.0;
        double fps = 1000.0 / frame_time;
        fpsA = (int)Math.floor(fps);
        fpsB = (int)Math.floor((fps - fpsA) * 10);
        mFPSLabel = "FPS:" + String.valueOf(fpsA) + "." + String.valueOf(fpsB);
    }
    //******************************************************************************************************************
    // スタートボタン
    public void onStart(){
        // スタート効果音
        mActivity.playSE(MainActivity.SE_DRUMLOOP);
        // ゲーム開始データを送信
        Date date = new Date();
        // The epoch milliseconds mod 32767 give an id in 0..32766.
        mGameID = (int)(date.getTime() % 32767);
        // The reels do not spin here; startGame runs only when the start reply is accepted.
        sendGameData(mPlayerID,mSlotMachine.getBetting(),mGameID,mGameStartCoinNum);
    }

    /**
     * Called only from the accepted start reply, after the server's coin count and setting have
     * been applied.
     */
    private void startGame(){
        mGameStatus = GAMESTATE_REEL_ROLLING;
        mSlotMachine.start();
    }
    //******************************************************************************************************************
    // スロットの演出終了を通知
    public void onEnd(){
        mGameStatus = GAMESTATE_WAIT;
        mGameStartCoinNum = mCoinNum;    // リプレイ時のゲーム開始時に保持するコイン枚数

        if(mGameStartCoinNum < 1){
            // ゲームオーバー
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gameOver();
                }
            });
        }
    }

    @Override
    // タッチパネルの変化
    public boolean onTouchEvent(MotionEvent ev){
        int x = (int)ev.getX();
        int y = (int)ev.getY();

        if(ev.getAction() == MotionEvent.ACTION_UP){
            mSlotMachine.onTouch(x,y);
        }
        return true;
    }

    /**
     * Routes each reply by which base URI the request URI contains; indexOf matching still works
     * with the query string added. The body is decoded with the platform default charset, and an
     * empty body counts as no reply.
     */
    public void onHTTPResult(String URI,int errorCode,byte[] response){
        if(URI == null){
            return;
        }
        String str = null;
        if(response != null && response.length > 0){
            str = new String(response);
        }
        if(URI.indexOf(INIT_URI) >= 0){
            // 0 == 成功
            if(errorCode != 0 || str == null){
                // Init replies are handled only in the INIT state, so a late or repeated reply
                // cannot reset the coins once the game has started.
                if(mGameStatus == GAMESTATE_INIT) {
                    onInitParamLoaded(null);
                }
                mServerCon = 0;
                return;
            }
            if(mGameStatus == GAMESTATE_INIT) {
                onInitParamLoaded(str);
                mServerCon = 0;
            }
            return;
        }
        if(URI.indexOf(START_URI) >= 0) {
            // A valid reply needs more than the three-character prefix that substring(3) skips
            // below.
            if(errorCode != 0 || str == null || str.length() < 4){
                serverError(1);
                mServerCon = 0;
                return;
            }
            if(str.startsWith("ng:")){
                String[] ret_list = getErrorInfo(str.substring(3));
                if(ret_list == null){
                    // 交換パラメータ読み込み失敗
                    appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),
                            mActivity.getResourcesString(R.array.dataerror_text_list));
                }else {
                    if ("1".equals(ret_list[1])) {
                        if("2".equals(ret_list[2])){
                            if(ret_list[3] != null && ret_list[4] != null){
                                appExitWidthDialog(ret_list[3],ret_list[4]);
                            }else{
                                appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),
                                mActivity.getResourcesString(R.array.dataerror_text_list));
                            }
                        }else {
                            // サーバーエラー
                            appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),
                                    mActivity.getResourcesString(R.array.dataerror_text_list));
                        }
                        mServerCon = 0;
                        return;
                    }
                }
                // データエラー
                mServerCon = 0;
                return;
            }
            // Needs at least four colon-separated fields: field 1 is the new coin count as hex
            // XORed with a fixed mask, and field 2 is the setting.
            String[] container = str.substring(3).split(":");
            if(container.length < 4){
                serverError(1);
                mServerCon = 0;
                return;
            }
            int targetVal = -1;
            int settingVal = -1;
            try{
                // Hex with the top bit set, such as eight digits starting at 8, overflows int and
                // throws, so targetVal stays -1 and a data error follows.
                targetVal = Integer.parseInt(container[1],16) ^ 0x3a551468;
            }catch(Exception e){

            }
            try{
                settingVal = Integer.parseInt(container[2]);
            }catch(Exception e){

            }

            // The setting is checked before the coin count, so a bad setting shows error 3 even
            // when the count is also bad.
            if(settingVal < 1 || settingVal > 10){
                serverError(3);
                mServerCon = 0;
                return;
            }
            if(targetVal >= 0){
                mCoinNum = targetVal;
                mSlotMachine.setVisibleCoinScore(mCoinNum);
                mServerCon = 0;
                mSlotMachine.setSettingVal(settingVal);
                // The coin count and setting are applied before the reels start, so the spin uses
                // the server's values.
                startGame();
                return;
            }else{
                serverError(1);
            }
            mServerCon = 0;
            return;
        }
        if(URI.indexOf(RESULT_URI) >= 0){
            if(errorCode != 0 || str == null){
                serverError(2);
                mServerCon = 0;
                return;
            }
            if(str.startsWith("ng:")){
                String[] ret_list = getErrorInfo(str.substring(3));
                if(ret_list == null){
                    // 交換パラメータ読み込み失敗
                    appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),
                            mActivity.getResourcesString(R.array.dataerror_text_list));
                }else {
                    if ("1".equals(ret_list[1])) {
                        if("2".equals(ret_list[2])){
                            if(ret_list[3] != null && ret_list[4] != null){
                                appExitWidthDialog(ret_list[3],ret_list[4]);
                            }else{
                                appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),
                                        mActivity.getResourcesString(R.array.dataerror_text_list));
                            }
                        }else {
                            // サーバーエラー
                            appExitWidthDialog(mActivity.getResourcesString(R.array.dataerror_title_list),
                                    mActivity.getResourcesString(R.array.dataerror_text_list));
                        }
                        mServerCon = 0;
                        return;
                    }
                }
                // データエラー
                mServerCon = 0;
                return;
            }

            // Needs at least three fields; field 1 is the new balance, encoded the same way as in
            // the start reply.
            String[] container = str.substring(3).split(":");
            if(container.length < 3){
                serverError(1);
                mServerCon = 0;
                return;
            }
            int targetVal = Integer.parseInt(container[1],16);
            targetVal ^= 0x3a551468;
            // A negative decoded balance is reported as a result error (code 2).
            if(targetVal >= 0){
                mServerCoinNum = targetVal;
                // The balance is held back here and applied by the loop after the win count-up and
                // return wait.
                mSlotMachine.resultOK();
                mServerCon = 0;
                return;
            }else{
                serverError(2);
            }
            mServerCon = 0;
        }
    }
    //******************************************************************************************************************
    // ゲームオーバー
    private void gameOver(){
        // Uses MainActivity.instance for its strings where the other dialogs use mActivity; the
        // confirm button finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(MainActivity.instance.getResourcesString(R.array.gameover_title_list));
        builder.setMessage(MainActivity.instance.getResourcesString(R.array.gameover_text_list));
        builder.setCancelable(false);
        builder.setPositiveButton(MainActivity.instance.getResourcesString(R.array.confirmbutton_label_list), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // アプリ終了
                exitGame();;
            }
        });
        builder.show();
    }
    //******************************************************************************************************************
    private void exitGame(){
        // Every error and game-over dialog ends here.
        mActivity.finish();
    }

    /**
     * Stops only drawing; the loop keeps processing and timing the game.
     */
    public void onPause(){
        mSuspending = true;
    }

    public void onResume(){
        mSuspending = false;
    }
}
