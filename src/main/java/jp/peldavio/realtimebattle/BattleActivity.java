/*
 * Runs one real-time online battle screen. onCreate sizes a BattleView to a 0.6 width-to-height
 * frame and lays a draggable strategy panel over it. It also reads user IDs, IPs, ports and item
 * points from the launching intent, and loads BGM and sound effects according to the saved config.
 * Other code drives play through playBGM, playSE and createDialog, and reads changeNetworkFlag,
 * which a connectivity receiver sets once the network type differs from the one seen at start.
 * Pausing or leaving through the home button calls exitGame, which stops the view loop and UDP,
 * frees audio and finishes the activity, so a battle is not kept alive in the background.
 */
package jp.peldavio.realtimebattle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import java.util.Locale;

import jp.peldavio.common.Util;
import jp.peldavio.tet.TETImgView;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETView;
import jp.peldavio.tet.TETViewLoading;

public class BattleActivity extends Activity {
    private BattleView mView;
    private MediaPlayer bgm;
    android.os.Handler mHandler;
    private SoundPool mSoundPool;
    private AlertDialog.Builder mDlgBuilder;
    private NetworkStatus networkStatus;
    private BroadcastReceiver connectivityActionReceiver;
    private boolean backgroundFlag;
    boolean changeNetworkFlag; //通信の切り替えが発生したか否か
    boolean dailyPop; //デイリー達成ポップを表示するか否か
    int itemPointW; //アイテムポイント
    int itemPointS; //アイテムポイント
    public int[] portNum; // Intentから受け取ったポート番号を格納する変数
    int[] userId; // Intentから受け取ったユーザーIDを格納する変数
    public String[] globalIp; // Intentから受け取ったグローバルIPを格納する変数
    public String[] localIp; // Intentから受け取ったローカルIPを格納する変数
    public int useKey;
    int gold;   //獲得ゴールド
    int exp;    //獲得経験値
    String lang;    //言語
    private boolean configBgm;
    private boolean configSe;

    private static final int MAX_SE=20;
    /**
     * Indexed by the SE_* constants below (0 to 16); each slot holds the sample ID that
     * SoundPool.load returned, and stays 0 when sound effects are off.
     */
    int[] seId = new int[20];
    static final int SE_BUTTON = 0;
    static final int SE_TARGET = 1;
    static final int SE_ATK = 2;
    static final int SE_DEF = 3;
    static final int SE_HEAL = 4;
    static final int SE_CHRG = 5;
    static final int SE_COOP = 6;
    static final int SE_WIN = 7;
    static final int SE_LOSE = 8;
    static final int SE_FLICK = 9;
    static final int SE_SKILL = 10;
    static final int SE_CELL = 11;
    static final int SE_COOP_ATK = 12;
    static final int SE_THUNDER = 13;
    static final int SE_BUF = 14;
    static final int SE_DEBUF = 15;
    static final int SE_DODGE = 16;

    int userHp[];
    /**
     * Looks up a resource ID by name and type in this package; getIdentifier returns 0 when no
     * such resource exists.
     */
    public int getId(String name,String attr){
        return getResources().getIdentifier(name, attr, getPackageName());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created on the main thread, so this handler runs posted work there, which lets
        // createDialog be called from worker threads.
        mHandler = new android.os.Handler();
        mView = new BattleView(this);
        // setupMainView must run before initViewStrategy, which reads the width, height and
        // margins from the layout params that setContentView attaches here.
        setupMainView(mView);

        initViewStrategy(mView);

        //ローディング画面を作成
        viewLoading = new TETViewLoading(this);
        viewLoading.initView(1, this);
        viewLoading.setBattleName("リアルタイム シングル戦");
        setNetworkEvent();

        Intent intent = getIntent();
        int cl = intent.getIntExtra("configLang", 0);   //言語の設定値を取得
        lang = Util.setLocale(getApplicationContext(), cl);    //言語設定も実行

        itemPointW = intent.getIntExtra("itemPointW", 0);
        itemPointS = intent.getIntExtra("itemPointS", 0);
        // getIntArrayExtra returns null when the extra is missing; the logging loop at the end of
        // onCreate reads userId.length, so the launching intent must supply it.
        userId = intent.getIntArrayExtra("userId");
        globalIp = intent.getStringArrayExtra("globalIp");
        localIp = intent.getStringArrayExtra("localIp");
        portNum = intent.getIntArrayExtra("port");
        useKey = intent.getIntExtra("useKey",0);
        // Both sound switches default to on when the config file has no entry for them.
        SharedPreferences tSharedPreferences = getSharedPreferences("config", Activity.MODE_PRIVATE);
        configBgm = tSharedPreferences.getBoolean("bgmCheck", true);
        configSe = tSharedPreferences.getBoolean("seCheck", true);

        Context context = getApplicationContext();
        // With BGM off, bgm stays null, and playBGM and setVolumeBGM check the flag before
        // touching it.
        if(configBgm) {
            bgm = MediaPlayer.create(context, getId("bgm_rb","raw"));   // BGMインスタンス
            bgm.setLooping(true);
            bgm.setVolume(0.7f, 0.7f);
        }
        if(configSe) {
            mSoundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0); // SEは最大で20個同時に鳴らせる
            // Each load returns a sample ID stored under its SE_* slot; playSE later passes that
            // ID to play.
            seId[SE_BUTTON] = mSoundPool.load(context, getId("button_rb","raw"), 0);
            seId[SE_TARGET] = mSoundPool.load(context, getId("change_target_rb","raw"), 0);
            seId[SE_ATK] = mSoundPool.load(context, getId("attack_rb","raw"), 0);
            seId[SE_DEF] = mSoundPool.load(context, getId("def_rb","raw"), 0);
            seId[SE_HEAL] = mSoundPool.load(context, getId("heal_rb","raw"), 0);
            seId[SE_CHRG] = mSoundPool.load(context, getId("charge2_rb","raw"), 0);
            seId[SE_COOP] = mSoundPool.load(context, getId("charge_rb","raw"), 0);
            seId[SE_WIN] = mSoundPool.load(context, getId("win_battle_rb","raw"), 0);
            seId[SE_LOSE] = mSoundPool.load(context, getId("lose_battle_rb","raw"), 0);
            seId[SE_FLICK] = mSoundPool.load(context, getId("se87_rb","raw"), 0);
            seId[SE_SKILL] = mSoundPool.load(context, getId("se_skill_rb","raw"), 0);
            seId[SE_CELL] = mSoundPool.load(context, getId("flick_rb","raw"), 0);
            seId[SE_COOP_ATK] = mSoundPool.load(context, getId("se44_rb","raw"), 0);
            seId[SE_THUNDER] = mSoundPool.load(context, getId("se32_rb","raw"), 0);
            seId[SE_BUF] = mSoundPool.load(context, getId("se84_rb","raw"), 0);
            seId[SE_DEBUF] = mSoundPool.load(context, getId("se25_rb","raw"), 0);
            seId[SE_DODGE] = mSoundPool.load(context, getId("dodge_tb","raw"), 0);
        }
        // Applies the returned language code to the default locale and to this activity's
        // resources, so resource strings looked up after this point follow it.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);

        for(int i=0;i<userId.length;i++){
            Log.v("テスト","本体からのID = "+userId[i]);
        }
    }
    private void setupMainView(View view) {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();

        defaultDisplay.getSize(screenSize);
        float screenW = screenSize.x;
        float screenH = screenSize.y;
        // 縦横比0.6より横長の場合は縦いっぱい、横に余白を作る。それ以外は横いっぱい、縦に余白を作る
        if( screenW / screenH > 0.6f) {
            // Example: a 1200x1600 screen has ratio 0.75, so the view is 960 wide and 1600 high,
            // with a left margin of 120.
            int mainViewW = (int)(screenH * 0.6f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( mainViewW, (int)screenH);
            params.setMargins( (int)((screenW - mainViewW)/2f), 0, 0, 0);
            setContentView(view, params);
        } else {
            // Example: a 1080x1920 screen has ratio 0.5625, so the view is 1080 wide and 1800
            // high, with a top margin of 60.
            int mainViewH = (int)(screenW / 0.6f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int)screenW, mainViewH);
            params.setMargins(0, (int)((screenH - mainViewH)/2f), 0, 0);
            setContentView(view, params);
        }
    }
    /**
     * Replaces the intent-derived fields with fixed values for two users; the IP strings stay null
     * and the ports 0.
     */
    public void setTestParam() {
        lang = "ja";
        userId = new int[2];
        userId[0] = 4681551;
        userId[1] = 0;
        globalIp = new String[2];
        localIp = new String[2];
        portNum = new int[2];
    }
    @Override
    public void onResume(){
        super.onResume();
        //BGMのリジューム処理はすでにゲーム済みのお話で、起動時は実行されない
        if(bgm!=null && backgroundFlag==true){
            backgroundFlag=false;
            bgm.start();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Any pause ends the battle, because exitGame finishes the activity rather than suspending
        // it.
        if(mView!=null){
            exitGame();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release2 runs inside try, so a failure while releasing the view is printed and does not
        // propagate out of onDestroy.
        try{
            if(mView!=null) mView.release2();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void exitGame() {
        // After the finish() below, isFinishing() is true, so later calls from onPause or
        // onUserLeaveHint return at once.
        if( isFinishing()) return;
        if(mView!=null){
            // The view's loop is stopped before UDP and audio are torn down.
            mView.endLoop();
        }
        if(mView.libUDP!=null) mView.libUDP.killUDP();
        if( bgm != null) {
            if(bgm.isPlaying()) bgm.stop();
            // Releasing and nulling bgm and mSoundPool turns later playBGM, setVolumeBGM and
            // playSE calls into no-ops.
            bgm.release();
            bgm = null;
        }
        if( mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        mView.releaseFlag=true;
        finish();
    }
    public void playBGM() {
        if(configBgm) {
            if (bgm != null) bgm.start();
        }
    }
    public void setVolumeBGM(float left,float right) {
        if(configBgm) {
            if (bgm != null) bgm.setVolume(left, right);
        }
    }
    public void playSE(int idx) {
        if(configSe) {
            // idx must be one of the SE_* constants; the sound plays at volume 0.7 on both
            // channels, priority 0, no loop, normal rate.
            if (mSoundPool != null)
                mSoundPool.play(seId[idx], 0.7f, 0.7f, 0, 0, 1);
        }
    }
    /** ホームボタンでバックグラウンドへ行った時には強制的に終了する */
    @Override
    public void onUserLeaveHint () {
        exitGame();
    }

    public boolean isConnect() {
        // コネクティビティマネージャーのインスタンスを生成
        ConnectivityManager cm = (ConnectivityManager)getSystemService(this.CONNECTIVITY_SERVICE);
        // ネットワーク情報のインスタンスを生成
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // True only when an active network exists and reports itself connected and available.
        return (ni != null && ni.isConnected() && ni.isAvailable() && ni.isConnectedOrConnecting());
    }
    /** ダイアログの表示 */
    public void createDialog(final String title,final String msg,final String button) {
        // Only one dialog is built at a time. The builder is cleared only in the dailyPop branch
        // of the button handler, so after any other dialog, later calls return here.
        if(mDlgBuilder != null) return;

        final BattleActivity battleActivity = this;

        // Posted to the main-thread handler because the dialog must be built and shown on the UI
        // thread.
        mHandler.post(new Runnable() {
            public void run() {

                mDlgBuilder = new AlertDialog.Builder(battleActivity);
                // ダイアログのタイトルを設定します
                mDlgBuilder.setTitle(title);

                // ダイアログのメッセージを設定します
                mDlgBuilder.setMessage(msg);

                // キャンセル不可
                mDlgBuilder.setCancelable(false);
                //確定ボタンが押された時の処理
                mDlgBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When dailyPop is set, the button clears the guard and chains a second
                        // dialog reporting gold and exp, in English when lang is "en" and in
                        // Japanese otherwise.
                        if(dailyPop==true){
                            dailyPop=false;
                            mDlgBuilder = null;
                            String t = "獲得ゴールド："+gold+"G\n獲得経験値："+exp+"exp";
                            String t2 = "デイリー達成！";
                            if(lang.equals("en")){
                                t = "get Gold："+gold+"G\nget Exp："+exp+"exp";
                                t2 = " Daily achieved！";
                            }
                            createDialog(t2,t,"OK");
                        }
                    }
                });
                mDlgBuilder.show();
            }
        });
    }
    /** ネットワークイベントを設定・初期化 */
    public void setNetworkEvent(){
        // Records the network type at start; onConnectedChanged compares every later broadcast
        // with this value, which is not updated afterwards.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        networkStatus = getConnectedState(info);

        this.connectivityActionReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                boolean connected = (info != null && info.isConnected());
                NetworkStatus status = getConnectedState(info);
                onConnectedChanged(connected, status);
            }
        };
        registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** ネットワークの接続状態が切り替わった時に呼び出されるリスナ */
    private void onConnectedChanged(boolean connected, NetworkStatus status){
        //状態に変化がなければ何もしない
        if(status.equals(networkStatus)==true)return;
        Log.v("テスト","通信切り替えした");
        changeNetworkFlag=true;
    }

    /**
     * ネットワークの接続状態を判定
     */
    public NetworkStatus getConnectedState(NetworkInfo networkInfo) {
        // Defaults to OFF, which also covers connected network types not listed below.
        NetworkStatus ret = NetworkStatus.OFF;
        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    // A mobile connection counts as LTE only when its subtype is LTE; any other
                    // subtype maps to MOBILE.
                    if(networkInfo.getSubtype()==TelephonyManager.NETWORK_TYPE_LTE)ret = NetworkStatus.LTE;
                    else ret = NetworkStatus.MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    ret = NetworkStatus.WIFI;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    ret = NetworkStatus.WIMAX;
                    break;
            }
        }
        return ret;
    }
    /** ネットワーク状態を格納するenum列挙体 */
    public enum NetworkStatus {
        OFF,
        MOBILE,
        WIFI,
        WIMAX,
        LTE,
    }
    /**
     * Same lookup as getId, for string resources; returns 0 when the name is absent.
     */
    public int getStrId(String str){
        String packageName = getPackageName();
        int id = getResources().getIdentifier( str, "string", packageName );
        return id;
    }
    //戦略
    private TETLabel strategyLabel;
    protected TETView viewStrategy;
    private ArrayList<TETImgView> strategyBtnList;
    /**
     * Floating panel of strategy buttons that can be dragged within the main view's bounds; it
     * enlarges to 1.1x while dragged.
     */
    private class StrategyWindow extends TETView {
        private boolean scaleFlag;
        private PointF touchFirst = new PointF();
        private int limitLeft, limitTop, limitRight, limitBottom;
        private StrategyWindow(Context context) {
            super(context);
        }
        @Override
        public void onDraw(Canvas canvas) {
            // Only the label is painted here; the child buttons draw themselves.
            strategyLabel.drawCanvas(canvas);
        }
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            float tx = ev.getX();
            float ty = ev.getY();
            float aX, aY;
            switch( ev.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    scaleFlag = false;
                    touchFirst.set(tx, ty);
                    break;
                case MotionEvent.ACTION_MOVE:
                        // Offsets are measured from where the finger first went down.
                        aX = tx - touchFirst.x;
                        aY = ty - touchFirst.y;
                        // Dragging starts when the vertical offset exceeds 20 px, or the
                        // horizontal one does before dragging has begun. scaleFlag then stays set
                        // until the next ACTION_DOWN, and the button listeners ignore clicks while
                        // it is set.
                        if( (!scaleFlag && Math.abs(aX) > 20) ||
                                Math.abs(aY) > 20) {
                            scaleFlag = true;
                            setScaleX(1.1f);
                            setScaleY(1.1f);
                        }
                        if( scaleFlag ) {
                            // Adds the offset to the current translation and clamps the result to
                            // the limits from initViewStrategy, which keep the panel inside the
                            // main view's frame.
                            aX += getTranslationX();
                            aY += getTranslationY();
                            if( aX < limitLeft ) {
                                aX = limitLeft;
                            } else if( aX > limitRight ) {
                                aX = limitRight;
                            }
                            if( aY < limitTop ) {
                                aY = limitTop;
                            } else if( aY > limitBottom ) {
                                aY = limitBottom;
                            }
                            setTranslationX(aX);
                            setTranslationY(aY);
                        }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    setScaleX(1f);
                    setScaleY(1f);
                    break;
                case MotionEvent.ACTION_UP:
                    setScaleX(1f);
                    setScaleY(1f);
                    break;
            }
            // Always passes the event on, so the child buttons still receive taps.
            return super.dispatchTouchEvent(ev);
        }
    }
    /**
     * Builds the strategy panel at half the main view's width, centred horizontally and vertically
     * on 70% of the view's height; the panel starts invisible.
     */
    protected void initViewStrategy(View view) {
        ViewGroup.MarginLayoutParams btnMP = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int mainViewW = btnMP.width;
        int mainViewH = btnMP.height;
        float baseX = btnMP.leftMargin;
        float baseY = btnMP.topMargin;

        // Example: a 1080x1800 view gives strW 540, margin 13, itemW 118, itemW0 94, imgW 443 and
        // imgH 225, so the panel starts 270 px right of the view's left edge.
        int strW = (int)(mainViewW * 0.5f);
        int margin = strW / 41;
        int itemW = (strW - margin * 5) / 4;
        int itemH = itemW;
        int itemW0 = (int)(itemW * 0.8f);
        int itemH0 = itemW0;

        // imgW is the close button's x position, which leaves a gap of strW/164 at the right edge.
        int imgW = strW - (strW / 164 + itemW0);
        int imgH = margin + itemH + itemH0;

        int limitLeft, limitTop, limitRight, limitBottom;

        float offx, offy;
        int h,i;

        offx = baseX + (mainViewW - strW) / 2;
        offy = baseY + (int)(mainViewH * 0.7f) - imgH/2;
        // Clamp range for the panel's translation, so the whole panel stays within the main view.
        limitLeft = (int)baseX;
        limitTop = (int)baseY;
        limitRight = (int)baseX + mainViewW - strW;
        limitBottom = (int)baseY + mainViewH - imgH;

        final StrategyWindow window = new StrategyWindow(this);
        window.frame(0, 0, strW, imgH);
        // setWillNotDraw(false) lets onDraw, and with it the label, run on this view group.
        window.setWillNotDraw(false);
        window.setClickable(true);
        window.setVisibility(View.INVISIBLE);
        // Added on top of the main view; its position comes from translation, not from layout
        // margins.
        addContentView(window, new RelativeLayout.LayoutParams(strW, imgH));
        window.setTranslationX(offx);
        window.setTranslationY(offy);
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke((int)(strW / 205.0f), Color.WHITE);
        gd.setCornerRadius(strW / 27.3f);
        gd.setColor(Color.BLACK);
        window.setBackground(gd);
        window.limitLeft = limitLeft;
        window.limitTop = limitTop;
        window.limitRight = limitRight;
        window.limitBottom = limitBottom;
        viewStrategy = window;

        TETImgView img;
        ArrayList<TETImgView> elemList = new ArrayList(4);
        h = margin;
        // Lays out four buttons left to right, itemW wide with margin between them. Button 3 is
        // dimmed to 0.1 and gets no tag or listener, so it does nothing and is kept out of
        // strategyBtnList, which holds tags 1, 2 and 4.
        for(int i0=0; i0<4; i0++) {
            i = i0 + 1;
            img = new TETImgView(this);
            img.frame(h, margin, itemW, itemH);
            img.loadImageName("online_auto_b" + i);
            img.setAlpha((i==3) ? 0.1f : 0.5f);
            window.addView(img);
            if(i!=3) {
                img.setTag(i);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ignores the click when the touch turned into a drag.
                        if (window.scaleFlag) return;
                        int btn = (Integer) view.getTag();
                        onTapBtnStrategy(btn);
                    }
                });
                elemList.add(img);
            }
            h += margin + itemW;
        }
        strategyBtnList = elemList;
        img = new TETImgView(this);
        // The close button sits at the right of the second row, below the button row.
        img.frame(imgW, margin + itemH, itemW0, itemH0);
        img.loadImageName("btn_close");
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (window.scaleFlag) return;
                onTapStrategyClose();
            }
        });
        window.addView(img);

        // ラベル
        TETLabel label;
        // The label sits in the second row, left of the close button and vertically centred on it.
        int x = strW / 55;
        int y = margin + itemH + itemH0/2;
        float letterSize = strW/15f;
        label = new TETLabel();
        label.paint = TETLabel.createPaint(letterSize, Color.WHITE);
        label.setPos(x, y);
        strategyLabel = label;
        // Selects strategy 4 at start, which also sets its label text and mView.autoType.
        onTapBtnStrategy(4);
    }
    private void onTapBtnStrategy(int btn) {
        TETImgView img;
        // Highlights the button whose tag matches btn and dims the rest to 0.5; tag 3 is never in
        // this list.
        for( TETImgView item : strategyBtnList ) {
            img = item;
            int tag = (Integer)img.getTag();
            img.setAlpha((tag == btn) ? 1f : 0.5f);
        }
        // The label text comes from the string resource battle_auto_type plus the number, for
        // example battle_auto_type4.
        int strId = getStrId("battle_auto_type"+btn);
        strategyLabel.setText(getResources().getString(strId));
        viewStrategy.invalidate();
        // Hands the chosen strategy number to the view as its autoType.
        mView.autoType = btn;
    }
    private void onTapStrategyClose() {
        // Only hides the panel; the chosen strategy stays in effect.
        viewStrategy.setVisibility(View.INVISIBLE);
    }
    //ローディング画面
    TETViewLoading viewLoading;

    //戻るボタンを無効にする
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event){
        // The back key is consumed, so it cannot leave the battle; other keys return false and
        // skip super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
