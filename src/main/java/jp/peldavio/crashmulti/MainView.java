/*
 * Runs the online battle screen as a custom View, taking it through three scenes: connecting to
 * peers, sharing game data, and the battle itself. A single-thread scheduled executor ticks
 * doUpdate about 30 times a second under mLock and then requests a redraw; onDraw scales the
 * canvas to an 800 by 1350 design space and draws whatever the current scene shows. Four player
 * units and four enemy units are built from the activity's arrays, sorted by user id so that every
 * peer derives the same order and the same host. Unit stats arrive over HTTP through a chain of
 * AsyncTasks. The host then generates the CPU units, serializes them into a comma-separated string
 * and shares it over UDP. Timeouts measured from activity.bootTime mark slow peers as
 * disconnected, elect a new host and regenerate the data, so a match can still start with fewer
 * players.
 */
package jp.peldavio.crashmulti;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.common.Util;
import jp.peldavio.tet.TETViewLoading;

import org.json.JSONObject;

class MainView extends View
{
    /**
     * Negative values are failure scenes. doUpdate and onTouchEvent compare scene numerically
     * (scene >= SCENE_BATTLE, scene < SCENE_BATTLE), so the order CONNECT < DATA < BATTLE must be
     * kept.
     */
    static final int SCENE_FAILURE_STATUS_GET = -1;
    static final int SCENE_FAILURE_STACK = -2;
    static final int SCENE_CONNECT = 1;
    static final int SCENE_DATA = 2;
    static final int SCENE_BATTLE = 3;

    /**
     * Logical canvas size. onWindowFocusChanged divides the real view size by these to get mScaleX
     * and mScaleY, so every draw position and touch coordinate in this class is in this 800 by
     * 1350 space.
     */
    static final float DESIGN_SCREEN_WIDTH = 800;
    static final float DESIGN_SCREEN_HEIGHT = 1350;

    private ScheduledExecutorService mExecutor;
    /**
     * Held by doUpdate for a whole tick, so the animation and update steps of one tick never
     * interleave with another tick.
     */
    private final Object mLock = new Object();
    private boolean startLoopFlag;
    /**
     * animation resets its tick counter only once the count exceeds this value, so the frame
     * counters advance once every 8 ticks.
     */
    private static final int ANIMATION_SPD = 7;
    private static final long FPS = 30;
    /**
     * Tick period in microseconds: 1,000,000 / 30 = 33,333, so about 30 ticks a second. The
     * executor is scheduled with TimeUnit.MICROSECONDS to match, and tick-count thresholds such as
     * 150 and 400 in sendOnlineCount rely on this rate.
     */
    private static final long INTERVAL = 1000 * 1000 / FPS;
    boolean isRelease;
    float mScaleX;
    float mScaleY;
    private int mAnimationCount;
    /**
     * Frame counters that each cycle from 0 to one less than their suffix and are all advanced
     * together by animation. Draw calls pass them as frame indices: animation4 for the four
     * connecting images, animation2 for the two-frame win flames.
     */
    int animation2;
    int animation4;
    int animation5;
    int animation6;
    int animation9;
    int animation10;
    long initCount;
    private LibImg[] mWinNumImg;
    private LibImg mWinBackImg;
    private LibImg mWinMsgImg;
    private int mWinImgCount;
    private LibImg mWinPointImg;
    private LibImg mWinLeft;
    private LibImg mWinRight;
    boolean animationFlag;
    Paint paintDark;
    Paint paintName;
    Paint paintNameStroke;
    boolean isInitData1;
    boolean isInitData2;
    DataImg connectImg;
    /**
     * Current scene. changeScene assigns it only after its switch has run, so code inside a case
     * still sees the previous scene. onlineCountFailure sets -100, which matches no case anywhere.
     */
    int scene;
    String myStatus;
    int hostIdx;
    /**
     * playerList holds indices 0 to 3 in ascending user-id order. allUnitList holds the four
     * players followed by the four enemies, so its positions 0 to 7 are the type codes of the
     * status-fetch chain in backEA.
     */
    ArrayList<DataUnit> playerList;
    ArrayList<DataUnit> enemyList;
    ArrayList<DataUnit> allUnitList;
    Bitmap[] iconArrBmp;
    /**
     * The serialized CPU unit data built by createGameData on the host; upDateInit resends it to
     * peers that have not yet reported receiving it.
     */
    private String shareData;
    MainActivity activity;
    boolean timeOver = false;
    boolean isCpuOnly;
    /**
     * myIdx and hostIdx index playerList. isHost is true when they match.
     */
    int myIdx;
    LibUDP udp;
    LibSound sound;
    GameBattle battle;
    GameChatBox chatBox;
    GameItemBox itemBox;
    private static final int WIN_TOP = 250;
    boolean strong;
    int winPoint;
    int autoType;
    /**
     * The game id taken from the local player's status JSON. It is passed into the online-count
     * URL and not written anywhere else in this class.
     */
    int resultId;
    /**
     * Counts battle ticks spent waiting for the online-count confirmation. Only the call that sees
     * 0 sends the HTTP request, so exactly one request goes out.
     */
    private int onlineCountTimeOut;
    private int loadingUpDateInterval;
    private Paint mConnectTextPaint;



    /**
     * State for the result banner. initGameOver sets the start position, showGameOver loads the
     * image on a background thread, and the two drawGameOver methods advance the fade and the
     * slide one step per draw call.
     */
    private Paint gameOverBackPaint;
    private RectF gameOverBackRect;
    private Bitmap gameOverBmp;
    private boolean gameOverShowFlag;
    private int gameOverBoundCount;
    private int gameOverMoveCount;
    private int gameOverWidth;
    private int gameOverHeight;
    private float gameOverY;
    private int gameOverX;
    private float gameOverMovePowerY;
    /**
     * Builds the players first, because that sets myIdx, hostIdx and isCpuOnly, and then the
     * enemies. The combined list must exist before changeScene(SCENE_CONNECT), since that
     * immediately starts the status-fetch chain, which indexes allUnitList by position.
     */
    MainView(MainActivity activity)
    {
        super(activity);
        this.activity = activity;
        setClickable(true);

        playerList = createPlayerDataList();
        enemyList = createEnemyDataList();

        // Capacity 8 matches four players plus four enemies. initUnitData2 also divides the
        // agility total by 8.
        ArrayList<DataUnit> set = new ArrayList<>(8);
        for(DataUnit u:playerList){
            set.add(u);
        }
        for(DataUnit u:enemyList){
            set.add(u);
        }
        allUnitList = set;
        changeScene(SCENE_CONNECT);
    }

    //==============   ロード

    private void sendOnlineCount()
    {
        // Called once per battle tick until onlineCountOkFlag is set; until then doUpdate skips
        // all battle updates. The request runs on a plain thread. A response of exactly "1" ends
        // the wait, any other reply only lets the tick counter keep running, and a parse exception
        // is printed and swallowed.
        if(onlineCountTimeOut == 0)
        {
            final String url = LibHTTP.getUrlOnlineCount(getMy(), resultId);
            new Thread(new Runnable()
            {
                public void run(){
                    try{
                        String data =  LibHTTP.sendRequest(url);
                        if(data != null){
                            int type = Integer.parseInt(data);
                            if(type == 1){
                                onlineCountSuccess();
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // The counter is read before it is incremented. At 150 ticks (about 150 × 33 ms ≈ 5 s)
        // every other player is handed to udp.killUnit. After 400 ticks (about 13 s) the battle is
        // abandoned with an error.
        int count = onlineCountTimeOut++;
        if(count == 150)
        {//約5秒
            for(DataUnit u:playerList){
                if(u.isMy)continue;
                udp.killUnit(u);
            }
        }else if(count > 400)
        {//約13秒でエラー
            onlineCountFailure();
        }
    }
    /**
     * Posts to the activity's handler, so the flag is set and the error dialog is removed on the
     * UI thread rather than on the HTTP thread.
     */
    private void onlineCountSuccess()
    {
        activity.handler.post(new Runnable()
        {
            public void run(){
                activity.deleteErrorDialog();
                onlineCountOkFlag = true;
            }
        });
    }
    private void onlineCountFailure()
    {
        // -100 falls through every scene switch, so later ticks do nothing, onDraw shows only
        // black, and touches return early because -100 is below SCENE_BATTLE.
        scene = -100;
        udp.killUDP();
        activity.showErrorDialog(100);
    }
    private boolean onlineCountOkFlag;
    private boolean isSendResultFlag;
    /**
     * Synchronized together with the flag, so the result is posted at most once even if several
     * callers report the end of the game. Type 30 sends the URL in backEA, and postEA shows the
     * response as the daily dialog.
     */
    synchronized void sendResult(int itemId)
    {
        if(isSendResultFlag)return;
        isSendResultFlag = true;
        executeAsync(30,LibHTTP.getUrlResult(this, itemId));
    }



    //==============   非同期通信
    void executeAsync(int type, Object option)
    {
        // Starts an ExecuteAsync on the shared thread pool: backEA runs in the background and
        // postEA runs on the UI thread with its result. A failure to start is shown as a
        // stack-trace dialog.
        try{
            new ExecuteAsync(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, type, option);
        }catch(Exception e){
            activity.showStackTraceDialog(e);
        }
    }
    /**
     * Does the blocking part of each async job. Type 30 sends a prepared URL, type 10 fetches the
     * local player's status, and types 0 to 7 fetch the status of the unit at that position in
     * allUnitList.
     */
    private Object backEA(int type, Object option)
    {
        Object data = null;
        switch(type)
        {
            case 30:
                data = LibHTTP.sendRequest((String) option);
                break;
            case 10:
                data = LibHTTP.sendRequest(LibHTTP.getUrlStatus(getMy()));
                break;
            // Types 0 to 7 form a sequential chain over allUnitList. Only CPU-flagged units with a
            // positive user id are fetched. For any other unit the next type is started straight
            // from here and null is returned, so postEA does not start it a second time. Example:
            // if unit 2 is a human, type 2 immediately queues type 3.
            case 0:case 1:case 2:case 3:case 4:case 5:case 6:case 7:
                DataUnit d = allUnitList.get(type);
                if(d.isCPU && d.userId>0){
                    data = LibHTTP.sendRequest(LibHTTP.getUrlStatus(d));
                }else{
                    if(type < 7){
                        executeAsync(type + 1, null);
                    }
                }
                break;
        }
        return data;
    }
    /**
     * Runs on the UI thread with the non-null result of backEA. For the chain, each fetched unit's
     * status is applied and then the next type is started. A fetch that returns null therefore
     * ends the chain at that unit, because onPostExecute drops null results.
     */
    private void postEA(int type, Object data)
    {
        switch(type)
        {
            case 30:
                activity.showDailyDiaLog((String) data);
                break;
            case 10:
                // A non-null myStatus is what lets upDateInit start sending connect packets to
                // peers.
                myStatus = (String) data;
                setStatus(getMy(), myStatus);
                break;
            case 0:case 1:case 2:case 3:case 4:case 5:case 6:case 7:
                setStatus(allUnitList.get(type), (String) data);
                if(type < 7){
                    executeAsync(type + 1, null);
                }
                break;
        }
    }
    /**
     * Fills a unit from its status JSON, reading only the keys that are present and non-null.
     * Units with no positive user id, and units already marked initialized, are ignored, so a
     * repeated response cannot overwrite stats. It also pushes the name and character image to the
     * loading view. A parse error is shown as a stack-trace dialog and leaves isInit false.
     */
    void setStatus(DataUnit d, String data)
    {
        Util.log("ステータスゲット SET " + " KIND= " + d.kind + "IDX" + d.idx);
        if(d.userId <= 0){
            return;
        }
        if(d.isInit){
            return;
        }
        try{
            JSONObject jo = new JSONObject(data);
            if(!jo.isNull("name")){
                // Names are cut to the first 10 characters. Example: a 14-character name keeps
                // characters 0 to 9.
                String name = Util.encodeString(jo.getString("name"));
                d.name = name.length()>10? name.substring(0,10):name;
            }
            if(!jo.isNull("hp")){
                d.hp = jo.getInt("hp");
                // maxHp starts equal to the fetched hp; initUnitData2 later copies both into the
                // HP gauge.
                d.maxHp = d.hp;
            }
            if(!jo.isNull("str")){
                d.atk = jo.getInt("str");
            }
            if(!jo.isNull("def")){
                d.def = jo.getInt("def");
            }
            if(!jo.isNull("agi")){
                d.agi = jo.getInt("agi");
            }
            if(!jo.isNull("char_id")){
                // Example: a char_id of "5-1" becomes "c5_1". loadChrImg later drops the leading
                // "c" to build the "b5_1" and ball drawable names.
                d.chrImgName = "c" + jo.getString("char_id").replace("-", "_");
            }
            if(!jo.isNull("ouen_str")){
                d.supportAtk = jo.getInt("ouen_str");
            }
            if(!jo.isNull("ouen_def")){
                d.supportDef = jo.getInt("ouen_def");
            }
            if(!jo.isNull("ouen_agi")){
                d.supportAgi = jo.getInt("ouen_agi");
            }
            if(!jo.isNull("item_str")){
                d.itemAtk = jo.getInt("item_str");
            }
            if(!jo.isNull("item_def")){
                d.itemDef = jo.getInt("item_def");
            }
            if(!jo.isNull("item_agi")){
                d.itemAgi = jo.getInt("item_agi");
            }
            if(!jo.isNull("deck")){
                d.deckInfo = jo.getString("deck");
            }
            // Only the local player's response supplies the game id used in the online-count URL.
            if(d.isMy){
                if(!jo.isNull("game_id")){
                    resultId = jo.getInt("game_id");
                }
            }
            // Set only after every field has parsed. createGameData relies on this flag to decide
            // which CPU units need generated stats.
            d.isInit = true;
            Util.log("ステータスゲット KIND " + d.kind + " IDX " + d.idx + " " + d.name);
            TETViewLoading v = activity.viewLoading;
            if(d.kind == 1){
                v.setEnemyName(d.idx, d.name);
                v.setEnemyImg(d.idx, d.chrImgName);
            }else{
                v.setPlayerName(d.idx, d.name);
                v.setPlayerImg(d.idx, d.chrImgName);
                // A CPU slot on the player side is shown in state 2 as soon as its status has
                // arrived, because it needs no network connection.
                if(d.isCPU){
                    v.setPlayerState(d.idx, 2);
                }
            }
        }catch(Exception e){
            activity.showStackTraceDialog(e);
        }
    }


    //=============   シーン制御
    void changeScene(int scene)
    {
        // Switches scene and runs the setup for the new one. setHost runs first, so every case
        // sees a host chosen from the players that are currently not disconnected.
        Util.log("シーン変更開始" + scene);
        setHost();
        switch(scene)
        {
            // Creates the battle, chat, item, UDP and sound subsystems. UDP receiving starts
            // before any status request, so packets from peers are not missed. The own-status
            // request (type 10) and the unit chain (type 0) then run concurrently.
            case SCENE_CONNECT:
                battle = new GameBattle(this);
                chatBox = new GameChatBox(this);
                itemBox = new GameItemBox(this);
                udp = new LibUDP(this);
                sound = new LibSound(this);
                udp.copySocket();
                udp.ReceiveStart();
                // initData loads the connecting images, the paints (including paintDark, which
                // initUnitData later shares with every unit) and the win-point images.
                initData();
                executeAsync(10,null);
                executeAsync(0,null);
                isInitData1 = true;
                break;
            case SCENE_DATA:
                // Only the host generates the CPU data. Other peers wait for it over UDP, and
                // upDateInit does not move to battle until it has arrived.
                if(isHost()){
                    createGameData();
                }
                // The heavy bitmap and subsystem setup runs off the tick thread. isInitData2 is
                // set last, so upDateInit only counts this peer as ready after every step here has
                // finished.
                new Thread(new Runnable(){
                    public void run(){
                        initUnitData();
                        chatBox.initData();
                        itemBox.initData();
                        battle.initData();
                        for(DataUnit u:playerList){
                            if(u.isCPU)continue;
                            itemBox.setHaveReviveFlag(u);
                        }
                        isInitData2 = true;
                    }
                }).start();
                break;
            case SCENE_BATTLE:
                // Order matters: the stage is set before initUnitData2 loads character images and
                // fills the gauges, and both happen before the status screen is built and
                // refreshed.
                activity.viewLoading.removeView();
                battle.setBattleStage();
                initUnitData2();
                battle.initStatusScreen();
                battle.myTargetKind = 1;
                battle.myTargetIdx = myIdx;
                battle.upDateStatusScreen();
                // Players that dropped out during setup enter the battle with zero HP, and their
                // gauges are zeroed to match.
                for(DataUnit u:playerList){
                    if(u.isDisconnect){
                        u.hp = 0;
                        u.hpGauge.setNum(0);
                    }
                }
                sound.setVolumeBGM(0.5f,0.5f);
                sound.startBgm();
                // The win-point banner appears only when the activity enables it. setWinPointHelp
                // needs the images that initData created in the connect scene.
                if(activity.winPointEnable == 1){
                    winPoint = activity.winPoint;
                    setWinPointHelp(winPoint);
                }
                // The connecting image is moved and hidden but still drawn by onDraw through the
                // normal draw path.
                connectImg.setPos(20, 900);
                connectImg.isHidden = true;
                chatBox.openBox();
                for(DataUnit u:allUnitList){
                    if(u.isCPU){
                        chatBox.setTalk(u, 0, 0);
                    }
                }
                activity.deleteErrorDialog();
                // Effects are loaded on a separate thread, so entering battle does not wait for
                // them.
                new Thread(new Runnable(){
                    public void run(){
                        battle.initEffect();
                    }
                }).start();
                initGameOver();
                break;
            case SCENE_FAILURE_STATUS_GET:
                activity.showInitErrorDialog();
                break;
            case SCENE_FAILURE_STACK:
                break;
        }
        // The new scene is set only after all of its setup, so doUpdate keeps treating this peer
        // as being in the old scene until the work above has finished.
        this.scene = scene;
        Util.log("シーン変更完了" + scene);
    }
    /**
     * Host-side preparation of shared data. CPU units whose status never arrived get userId 0, so
     * createCpuData generates random stats for them. The host applies its own serialized string
     * through setCpuData, exactly as peers will, and marks itself as having received the data.
     */
    private void createGameData()
    {
        try{
            for(DataUnit u:allUnitList){
                if(!u.isCPU){continue;}
                if(!u.isInit){
                    Util.log("ステータスが未完了 ID"+u.userId+" KIND "+u.kind+" IDX= "+u.idx);
                    u.userId = 0;
                }
            }
            battle.createBattleStage();
            shareData = createCpuData();
            setCpuData(shareData);
            getMy().isReceiveShareData = true;
        }catch(Exception e){
            changeScene(SCENE_FAILURE_STACK);
            activity.showStackTraceDialog(e);
        }
    }







    //===============   画面更新
    private void doUpdate()
    {
        // Runs on the executor thread. animation always advances. Battle updates wait for the
        // online-count confirmation, and the setup scenes run upDateInit; the failure scenes do
        // nothing.
        synchronized(mLock)
        {
            animation();
            if(scene >= SCENE_BATTLE)
            {
                if(!onlineCountOkFlag){
                    sendOnlineCount();
                    return;//カウントここまで
                }
                udp.upDate();
                battle.upDate();
                chatBox.upDate();
                itemBox.upDate();
            }else if(scene == SCENE_CONNECT || scene == SCENE_DATA)
            {
                upDateInit();
            }
        }
    }


    /**
     * Timing state for the data scene: when its wait began, a pass counter that skips the first
     * passes, and the last 5-second mark already handled, so each mark runs once.
     */
    long sceneDataStartTime;
    private boolean sceneDataStartFlag;
    private int sceneDataWaitSec;
    long sceneDataHostChangeTime;
    /**
     * Setup state machine, run on every tenth tick (about three times a second). Elapsed seconds
     * are counted from activity.bootTime, not from scene entry, so the connect thresholds (4, 5, 7
     * and 15 s) and the 30 s time-over all refer to app start.
     */
    void upDateInit()
    {
        // Post-increment modulo 10: ticks 0, 10, 20 and so on pass, the rest return at once.
        if(initCount++ % 10 != 0){
            return;
        }
        long ts2 = System.currentTimeMillis();
        long ts =(ts2-activity.bootTime)/1000;
        DataUnit my = getMy();
        Util.log("経過 "+ts);

        if(scene == SCENE_CONNECT)
        {
            Util.log("CONNECT "+ts);
            // flag ends up true only if every human peer is connected or disconnected, the own
            // status has arrived, images are loaded, and the time rules below allow it. Any peer
            // still pending clears it.
            boolean flag = true;
            for(DataUnit u:playerList)
            {
                if(u.isCPU){continue;}
                if(u.isMy){continue;}
                if(u.isConnect){continue;}
                if(u.isDisconnect){continue;}
                flag = false;
                // For a pending peer: after 4 s it is routed through the relay server, after 5 s
                // the port learned from its packets (if any) replaces the configured one, and
                // after 7 s it is marked disconnected. Connect packets are sent only once myStatus
                // is known.
                if(!u.isRelayServer)
                {
                    if(ts >= 4)
                    {
                        udp.changeRelayServer(u);
                    }
                }
                if(!u.isPortChange)
                {
                    if(ts >= 5)
                    {
                        u.isPortChange = true;
                        if(u.portNumReceive != 0){
                            u.portNum = u.portNumReceive;
                        }
                    }
                }
                if(myStatus != null){
                    udp.sendUnitConnect(u);
                }
                if(ts >= 7){
                    u.isDisconnect = true;
                }
            }
            // The battle cannot start without the local player's own stats.
            if(! my.isInit){
                flag = false;
            }
            if(isInitData1)
            {
                // With human peers the scene also waits until more than 7 s have passed. Example:
                // all peers connected at 3 s still move on only at 8 s. A CPU-only game is exempt
                // but, below, still waits past 2 s.
                if(ts > 7 || isCpuOnly){
                }else{
                    flag = false;
                }
            }else{
                flag = false;
            }
            if(isCpuOnly && ts <=2){
                flag = false;
            }
            if(flag)
            {//接続開始
                changeScene(SCENE_DATA);
            }else if(ts >= 15)
            {//失敗
                // Reached when the connect conditions are still unmet at 15 s after boot; the
                // failure scene shows the init error dialog.
                changeScene(SCENE_FAILURE_STATUS_GET);
            }
        }else if(scene == SCENE_DATA)
        {
            // Skips the first two passes after entering the data scene (about 20 ticks, roughly
            // two thirds of a second) so the background initialization can start before any
            // readiness checks.
            if(sceneDataWaitSec < 2){
                sceneDataWaitSec++;
                return;
            }
            if(!sceneDataStartFlag)
            {
                sceneDataStartFlag = true;
                sceneDataStartTime = System.currentTimeMillis();
            }
            // flag2 starts true only if this peer has both its own initialization and the shared
            // data, and any live peer without the data clears it.
            boolean flag2 = isInitData2 && my.isReceiveShareData;
            for(DataUnit u:playerList)
            {
                if(u.isCPU){continue;}
                if(u.isMy){continue;}
                if(u.isDisconnect){continue;}
                if(!u.isReceiveShareData)
                {
                    flag2 = false;
                    // The host resends the shared data on every pass to each peer that has not
                    // confirmed it. Once this peer is fully ready it also sends a ready message to
                    // every live peer, on every pass.
                    if(myIdx == hostIdx && my.isReceiveShareData){
                            udp.sendGameData(u, shareData);
                    }
                }
                if(my.isReceiveShareData && isInitData2){
                    udp.sendGameDataReady(u);
                }
            }
            // Seconds since the data scene's checks began. The block below runs once at each
            // multiple of 5 (5, 10, 15 …), because sceneDataHostChangeTime records the last mark
            // handled.
            long ts3 = (ts2 - sceneDataStartTime)/1000;
            if(sceneDataHostChangeTime != ts3)
            {
                if(ts3 >= 1 && ts3 % 5==0)
                {
                    sceneDataHostChangeTime = ts3;
                    Util.log("/ シーンデータになってから5秒毎の処理");
                    // The host drops peers that still lack the data. A non-host that still lacks
                    // it marks the host disconnected, re-elects, clears every share flag and, if
                    // it has itself become host, regenerates the data. A non-host that has the
                    // data drops the peers that do not.
                    if(myIdx == hostIdx)
                    {
                        for(DataUnit u : playerList)
                        {
                            if(u.isCPU){continue;}
                            if(u.isMy){continue;}
                            if(u.isReceiveShareData){
                                continue;
                            }
                            u.isDisconnect = true;
                        }
                    }else
                    {
                        if(!my.isReceiveShareData)
                        {//ホストが死んでいる
                            playerList.get(hostIdx).isDisconnect = true;
                            setHost();
                            for(DataUnit u:playerList){
                                u.isReceiveShare1 = false;
                                u.isReceiveShare2 = false;
                                u.isReceiveShareData = false;
                            }
                            if(myIdx == hostIdx){
                                createGameData();
                            }
                        }else{
                            for(DataUnit u : playerList)
                            {//データ未受信のユニットを切断扱いにする
                                if(u.isMy || u.isCPU){continue;}
                                if(u.isReceiveShareData){
                                    continue;
                                }
                                u.isDisconnect = true;
                            }
                        }
                    }
                }
            }
            // Battle starts once everyone live is ready, but with human peers only after more than
            // 3 s of checks, so late ready messages have time to arrive.
            if(ts3 > 3 || isCpuOnly)
            {
                if(flag2){
                    changeScene(SCENE_BATTLE);
                }
            }
        }
        if(!timeOver)
        {
            // Last resort at 30 s after boot: every human peer is marked disconnected and a host
            // is re-elected (which makes the local player host). In the data scene the game data
            // is regenerated so the match can start alone.
            if(ts>=30)
            {//タイムオーバー
                timeOver = true;
                Util.log("タイムオーバー (最終手段)" + "タイムオーバー (最終手段)" + "タイムオーバー (最終手段)");
                for(DataUnit u:playerList)
                {
                    if(u.isCPU || u.isMy){continue;}
                    u.isDisconnect = true;
                }
                setHost();
                if(scene == SCENE_DATA)
                {//ゲームデータを作り直す
                    createGameData();
                }
            }
        }
    }








    //============   描画
    @Override
    public void onDraw(Canvas c)
    {
        // Runs on the UI thread while doUpdate runs on the executor, so both read shared fields
        // without a common lock. Exceptions are printed and swallowed, so a failed frame leaves
        // the screen as drawn so far.
        try{
            // Every coordinate below is in the 800 by 1350 design space; the scale maps it to the
            // real view size.
            c.scale(mScaleX, mScaleY);
            c.drawRGB(0, 0, 0);
            switch(scene)
            {
                case SCENE_BATTLE:
                    battle.draw(c);
                    // mWinImgCount is decremented per drawn frame, so the banner lasts 90 draws,
                    // and drawWinPoint fades it during the last 30.
                    if(mWinImgCount > 0){
                        mWinImgCount--;
                        drawWinPoint(c);
                    }
                    connectImg.draw(animation4, c, null);
                    chatBox.openBtn.draw(c);
                    itemBox.openBtn.draw(c);
                    chatBox.draw(c);
                    itemBox.draw(c);
                    break;
                // The setup scenes draw only the animated connecting image. drawConnectText
                // updates the separate loading view rather than the canvas.
                case SCENE_CONNECT:case SCENE_DATA:
                    drawConnectText(c);
                    connectImg.draw(animation4, c, null);
                    break;
                case SCENE_FAILURE_STACK:
                    break;
                case SCENE_FAILURE_STATUS_GET:
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //=========== タッチ

    private PointF mTouchFirst = new PointF();
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Touches are consumed but ignored before battle and after release, so the setup and
        // failure scenes cannot reach the battle objects.
        if(scene < SCENE_BATTLE){
            return true;
        }
        if(isRelease)return true;
        // Converts screen pixels into design coordinates, the inverse of the scale applied in
        // onDraw.
        float mx = e.getX() / mScaleX;
        float my = e.getY() / mScaleY;
        PointF touch = new PointF(mx, my);
        PointF touchFirst = mTouchFirst;
        switch (e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mTouchFirst.set(mx, my);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The chat box gets gestures only while the item box is closed. The item box and
                // the battle field get them only while the chat box is closed, so an open panel
                // keeps the field from reacting.
                if(itemBox.isClosed()){
                    chatBox.touchMove(touchFirst, touch);
                }
                if(chatBox.isClosed()){
                    itemBox.touchMove(touchFirst, touch);
                    battle.touchMove(touchFirst, touch);
                }
                break;
            // A cancel is handled like a release, with the start point from the last ACTION_DOWN.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(itemBox.isClosed()){
                    chatBox.touchUp(touchFirst, touch);
                }
                if(chatBox.isClosed()){
                    itemBox.touchUp(touchFirst, touch);
                    battle.touchUp(touchFirst, touch);
                }
        }
        return true;
    }



    //===========  タイマー
    private Runnable mMainLoop = new Runnable()
    {
        // The scheduled task. After release2 sets isRelease, ticks become no-ops even if the
        // executor is still running.
        public void run() {
            if (isRelease) {
                return;
            }
            doUpdate();
            postInvalidate();
        }
    };
    private void animation()
    {
        // Example: with ANIMATION_SPD 7 the counter resets on its 8th increment, so at 30 ticks a
        // second each frame counter steps about 3.75 times a second, and animationFlag flips at
        // the same rate.
        mAnimationCount++;
        if(mAnimationCount > ANIMATION_SPD)
        {
            mAnimationCount = 0;
            if(++animation2 >= 2){
                animation2 = 0;
            }
            if(++animation4 >= 4){
                animation4 = 0;
            }
            if(++animation5 >= 5){
                animation5 = 0;
            }
            if(++animation6 >= 6){
                animation6 = 0;
            }
            if(++animation9 >= 9){
                animation9 = 0;
            }
            if(++animation10 >= 10){
                animation10 = 0;
            }
            animationFlag = !animationFlag;
        }
    }

    private void drawConnectText(Canvas c)
    {
        // Only every tenth draw call refreshes the loading view.
        if(++loadingUpDateInterval < 10){
            return;
        }
        loadingUpDateInterval = 0;
        TETViewLoading v = activity.viewLoading;
        // Sets a state for each of the four player slots: 2 for the local player in the data
        // scene, for an initialized CPU and for a peer that has the shared data; 3 for a
        // disconnected peer; otherwise 1.
        for(int i=0;i<4;i++)
        {
            DataUnit u = playerList.get(i);
            if(u.isMy){
                if(scene == SCENE_DATA){
                    v.setPlayerState(u.idx, 2);
                }
            }else if(u.isCPU){
                if(u.isInit){
                    v.setPlayerState(u.idx, 2);
                }
            }else if(u.isDisconnect){
                v.setPlayerState(u.idx, 3);
            }else if(u.isReceiveShareData){
                v.setPlayerState(u.idx, 2);
            }else{
                v.setPlayerState(u.idx, 1);
            }
        }
    }

    /**
     * Draws the image-loading line and then one connection line per remote human, 50 units apart,
     * in Japanese or English according to activity.JAPAN. The loop covers allUnitList, but the
     * skip rule leaves only remote non-CPU units.
     */
    private void drawConnectTextSceneInit(float x, float y, Paint p, Canvas c)
    {
        boolean JAPAN = activity.JAPAN;
        float y2 = y + 50;
        StringBuilder sb = new StringBuilder();
        if(JAPAN){
            sb.append("画像データ:");
            if(!isInitData1){
                sb.append("読み込み中...");
            }else{
                sb.append("OK!");
            }
        }else{
            sb.append("Images:");
            if(!isInitData1){
                sb.append("now loading...");
            }else{
                sb.append("OK!");
            }
        }
        float y3 = y2 + 50;
        c.drawText(sb.toString(), x, y3, p);
        for(DataUnit u:allUnitList)
        {
            if(u.isCPU || u.isMy){continue;}
            StringBuilder sb2 = new StringBuilder();
            sb2.append(u.name);
            sb2.append(":");
            if(JAPAN){
                if(u.isDisconnect){
                    sb2.append("通信切断");
                }else if(u.isConnect){
                    sb2.append("通信OK!");
                }else{
                    sb2.append("通信中...");
                }
            }else if(u.isDisconnect){
                sb2.append("disconnect");
            }else if(u.isConnect){
                sb2.append("connect OK!");
            }else{
                sb2.append("connecting...");
            }
            y3 += 50;
            c.drawText(sb2.toString(), x, y3, p);
        }
    }

    /**
     * Same layout as the connect-scene text, but reports whether the shared game data has been
     * received, both for this peer and for each remote human.
     */
    private void drawConnectTextSceneData(float x, float y, Paint p, Canvas c)
    {
        boolean JAPAN = activity.JAPAN;
        DataUnit my = getMy();
        float y2 = y + 50;
        StringBuilder sb = new StringBuilder();
        if(JAPAN){
            sb.append("ゲームデータ:");
            if(my.isReceiveShareData && isInitData2){
                sb.append("準備完了!");
            }else{
                sb.append("取得中...");
            }
        }else{
            sb.append("Game data:");
            if(my.isReceiveShareData && isInitData2){
                sb.append("Ready!");
            }else{
                sb.append("getting...");
            }
        }
        float y3 = y2 + 50;
        c.drawText(sb.toString(), x, y3, p);
        for(DataUnit u:allUnitList)
        {
            if(u.isCPU || u.isMy){continue;}
            StringBuilder sb2 = new StringBuilder();
            sb2.append(u.name);
            sb2.append(":");
            if(JAPAN){
                if(u.isDisconnect){
                    sb2.append("通信切断");
                }else if(u.isReceiveShareData){
                    sb2.append("準備完了!");
                }else{
                    sb2.append("データ取得中...");
                }
            }else if(u.isDisconnect){
                sb2.append("disconnect");
            }else if(u.isReceiveShareData){
                sb2.append("Ready!");
            }else{
                sb2.append("data loading...");
            }
            y3 += 50;
            c.drawText(sb2.toString(), x, y3, p);
        }
    }

    /**
     * Picks the first player in playerList that is neither CPU nor disconnected. Because the list
     * is sorted by user id, every peer elects the same host: the lowest live user id. If none
     * qualifies, hostIdx keeps its old value. Also refreshes isCpuOnly.
     */
    void setHost()
    {
        for(DataUnit u:playerList){
            if(u.isCPU || u.isDisconnect){continue;}
            hostIdx = u.idx;
            break;
        }
        isCpuOnly = isCpuOnly();
    }

    /**
     * True when no other live human remains, including when all remote players have been marked
     * disconnected.
     */
    boolean isCpuOnly()
    {
        for(DataUnit u:playerList){
            if(u.isMy || u.isCPU || u.isDisconnect){continue;}
            return false;
        }
        return true;
    }

    /**
     * Lower bound for a generated average: at least 60% of the local player's stat, and never
     * below 20. Example: key 100 gives a floor of 60, so an average of 50 becomes 60; key 10 gives
     * 6, which is raised to 20.
     */
    private int checkAverage(int av, int key)
    {
        int i = (int)(key*0.6f);
        if(i < 20){
            i = 20;
        }
        if(av < i){
            av = i;
        }
        return av;
    }
    /**
     * Items 2, 4, …, 14, 15, 16 and 18 count as strong. createItemNumList puts them at the front
     * of a unit's item list.
     */
    private boolean isStrongItem(int i)
    {
        if(i == 2
            || i == 4
            || i == 6
            || i == 8
            || i == 10
            || i == 12
            || i == 14
            || i == 15
            || i == 16
            || i == 18

        )
        {
            return true;
        }
        return false;
    }




    //==============   インスタンス
    boolean isHost()
    {
        // Compares indices only, so it follows re-elections made by setHost.
        return myIdx == hostIdx;
    }
    DataUnit getMy()
    {
        return playerList.get(myIdx);
    }
    DataUnit getHost()
    {
        return playerList.get(hostIdx);
    }

    /**
     * Kind 0 selects the players; any other kind selects the enemies. This matches the kind field
     * written by the two list builders and read by setCpuData.
     */
    DataUnit getUnit(int kind, int idx)
    {
        if (kind == 0) {
            return playerList.get(idx);
        }
        return enemyList.get(idx);
    }

    ArrayList<DataUnit> getUnitList(int kind)
    {
        if (kind == 0) {
            return playerList;
        }
        return enemyList;
    }




    //==========  データ生成
    private ArrayList<DataUnit> createPlayerDataList()
    {
        // Builds the four player units from the activity's parallel arrays, in ascending user-id
        // order. Also sets myIdx, hostIdx and isCpuOnly, and resolves each remote human's address.
        ArrayList<DataUnit> list = new ArrayList<>(4);
        int[] setUserId = new int[4];
        int[] isEnemy = activity.isCpu;
        DataUnit[] arr = new DataUnit[4];

        for(int i=0;i<4;i++)
        {
            DataUnit u = new DataUnit();
            u.kind = 0;
            u.userId = activity.userId[i];
            u.globalIp = activity.globalIp[i];
            u.localIp = activity.localIp[i];
            u.portNum = activity.portNum[i];
            String ip = u.globalIp;
            // A slot counts as CPU when the activity marks it so, or when its global IP is null,
            // "0" or empty.
            if(isEnemy[i]==1 || ip==null || "0".equals(ip) || "".equals(ip)){
                u.isCPU = true;
            }
            arr[i] = u;
            setUserId[i] = activity.userId[i];
        }
        // Sorting the ids gives every peer the same order, which the index-based host election and
        // the UDP and shared-data messages depend on.
        Arrays.sort(setUserId);

        for(int i=0;i<4;i++){
            int userId = setUserId[i];
            for(int n=0;n<4;n++){
                DataUnit unit = arr[n];
                if(unit.userId == userId){
                    list.add(unit);
                }
            }
        }
        // Slot 0 of the activity's unsorted user-id array identifies the local player, and only a
        // non-CPU unit can match it.
        int compare = activity.userId[0];
        int my=-1,host=-1;
        for(int i=0;i<4;i++){
            DataUnit unit = list.get(i);
            unit.idx = i;
            if(unit.isCPU){continue;}
            if(unit.userId == compare){
                unit.isMy = true;
                my = i;
            }
            // The initial host is the first non-CPU unit in sorted order, the same rule setHost
            // uses later.
            if(host == -1){
                host = i;
            }
        }
        myIdx = my;
        hostIdx = host;

        DataUnit my2 = list.get(my);

        boolean isAi = true;
        for(DataUnit u:list){
            u.sendDataList = new ArrayList<>();
            u.reDataList = new ArrayList<>();
            if(u.isCPU){continue;}
            if(u.idx == my){continue;}
            isAi = false;
            try{
                // Peers behind the same public address as the local player are reached on their
                // local IP, others on their global IP. Lookup errors are ignored and leave
                // inetAddress unset.
                if(my2.globalIp.equals(u.globalIp)){
                    u.inetAddress = InetAddress.getByName(u.localIp);
                }else{
                    u.inetAddress = InetAddress.getByName(u.globalIp);
                }
            }catch(Exception e){}
        }
        // isCpuOnly becomes true when no other human slot was found.
        isCpuOnly = isAi;
        return list;
    }
    private ArrayList<DataUnit> createEnemyDataList()
    {
        // The four enemies are always CPU. Arrays.sort reorders the activity's own enemyId array
        // in place, so the enemy order also follows ascending id on every peer.
        ArrayList<DataUnit> list = new ArrayList<>(4);

        int[] arr = activity.enemyId;
        Arrays.sort(arr);

        for(int i=0;i<4; i++){
            DataUnit u = new DataUnit();
            u.kind = 1;
            u.idx = i;
            u.userId = arr[i];
            u.isCPU = true;
            list.add(u);
        }
        return list;
    }

    //========== ゲーム開始
    private void initUnitData()
    {
        // Runs on the data-scene background thread. It creates every unit's gauges, labels, icons
        // and overlay images. Bitmaps and paints are decoded once and shared by reference among
        // all eight units.
        MainActivity a = activity;
        String packName = a.getPackageName();
        Resources res = a.getResources();
        initUnitGauge();

        Paint pw13 = createPaint(13, Color.WHITE);
        Paint ps13 = createPaintStroke(13, Color.BLACK, 3);
        Paint ps13r = createPaintStroke(13, Color.rgb(200, 0, 0), 2.5f);

        Bitmap talkBmp = BitmapFactory.decodeResource(res, a.getId("tak", "drawable"));
        Paint ppp = createPaint(20, Color.WHITE);

        // Nine flash frames, named flash_0 to flash_8, make up the skill-flash animation.
        Bitmap[] flashBmp = new Bitmap[9];
        for (int i = 0; i < 9; i++) {
            flashBmp[i] = BitmapFactory.decodeResource(res, res.getIdentifier("flash_" + i, "drawable", packName));
        }
        Paint skillFlashPaint = new Paint();
        skillFlashPaint.setAlpha(160);

        Bitmap arrowSrc = BitmapFactory.decodeResource(res, a.getId("slide_arrow", "drawable"));
        // The arrow is scaled once to 64 by 158 and the source bitmap is recycled straight away;
        // only the scaled copy is shared.
        Bitmap arrow = Bitmap.createScaledBitmap(arrowSrc, 64, 158, true);
        arrowSrc.recycle();

        // Icon order matters: index i feeds the i-th status icon assigned further down (0 and 1
        // dark, 2 and 3 poison, and so on up to 11 stop).
        this.iconArrBmp = new Bitmap[12];
        Bitmap[] arr = this.iconArrBmp;
        arr[0] = BitmapFactory.decodeResource(res, a.getId("icon_dark1", "drawable"));
        arr[1] = BitmapFactory.decodeResource(res, a.getId("icon_dark2", "drawable"));
        arr[2] = BitmapFactory.decodeResource(res, a.getId("icon_poison1", "drawable"));
        arr[3] = BitmapFactory.decodeResource(res, a.getId("icon_poison2", "drawable"));
        arr[4] = BitmapFactory.decodeResource(res, a.getId("icon_rev1", "drawable"));
        arr[5] = BitmapFactory.decodeResource(res, a.getId("icon_rev2", "drawable"));
        arr[6] = BitmapFactory.decodeResource(res, a.getId("icon_kyuso1", "drawable"));
        arr[7] = BitmapFactory.decodeResource(res, a.getId("icon_kyuso2", "drawable"));
        arr[8] = BitmapFactory.decodeResource(res, a.getId("icon_down", "drawable"));
        arr[9] = BitmapFactory.decodeResource(res, a.getId("icon_act", "drawable"));
        arr[10] = BitmapFactory.decodeResource(res, a.getId("icon_def_down", "drawable"));
        arr[11] = BitmapFactory.decodeResource(res, a.getId("icon_move_stop", "drawable"));
        // Reused as scratch for each unit: cleared, refilled with 12 fresh DataImg wrappers, then
        // read by index.
        ArrayList<DataImg> list3 = new ArrayList<>(10);


        String DEATH;
        String DISCONNECT;
        String COMMAND_SELECTED;
        String MISSION_SUCCESS;
        if(activity.JAPAN)
        {
            DEATH = "戦闘不能";
            DISCONNECT = "通信切断";
            COMMAND_SELECTED = "コマンド選択済み";
            MISSION_SUCCESS = "ミッション達成";
        }else{
            DEATH = "Dead";
            DISCONNECT = "Disconnect";
            COMMAND_SELECTED = "Command selected";
            MISSION_SUCCESS = "Mission Success";
        }
        Paint pd13 = createPaint(13, Color.rgb(255,40,40));
        Paint ps13b = createPaintStroke(13, Color.BLACK, 3);
        Paint pv13 = createPaint(13, Color.YELLOW);
        Paint paintKihon = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintKihon.setStrokeWidth(8);
        paintKihon.setStyle(Paint.Style.STROKE);
        paintKihon.setColor(Color.YELLOW);
        Paint paintKaniHero = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintKaniHero.setStrokeWidth(8);
        paintKaniHero.setStyle(Paint.Style.STROKE);
        paintKaniHero.setColor(Color.BLUE);
        Paint paintKihonEnemy = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintKihonEnemy.setStrokeWidth(8);
        paintKihonEnemy.setStyle(Paint.Style.STROKE);
        paintKihonEnemy.setColor(Color.RED);
        Paint paintRedEnemy = new Paint();
        paintRedEnemy.setColorFilter(new LightingColorFilter(RED_ENEMY, 0));

        for(DataUnit u:allUnitList)
        {
            u.isHitMoveJudgment = true;
            u.isHitMove = true;
            u.hitChrCount = new int[2][4];
            DataLabel dd = new DataLabel();
            dd.paint = pw13;
            dd.paintStroke = ps13;
            u.nameLabel = dd;
            dd = new DataLabel();
            if(u.kind == 0)
            {
                dd.paint = pw13;
                dd.paintStroke = ps13;
                // Player-side units get a white-on-black "CPU" tag, enemies an "ENEMY" tag with a
                // red outline.
                dd.setTextCenter("CPU", 32, -2);
                u.cpuLabel = dd;
            }else{
                dd.paint = pw13;
                dd.paintStroke = ps13r;
                dd.setTextCenter("ENEMY", 32, -2);
                u.cpuLabel = dd;
            }
            u.actionList = new ArrayList<>();
            u.dmgLabelList = new ArrayList<>();
            // The ring colour marks the unit: yellow for the local player, blue for teammates, red
            // for enemies.
            if(u.kind == 0)
            {
                if(u.idx == myIdx){
                    u.chrCirclePaintStroke = paintKihon;
                }else{
                    u.chrCirclePaintStroke = paintKaniHero;
                }
            }else{
                u.chrCirclePaintStroke = paintKihonEnemy;
            }
            DataImg img = new DataImg(flashBmp);
            img.setPos(-78, -78);
            img.setSize(220, 220);
            img.paintDefault = skillFlashPaint;
            u.sklFlashImg = img;
            DataArrow dar = new DataArrow(arrow);
            dar.setRelativePosition(0, -47);
            dar.paintDefault = skillFlashPaint;
            dar.isHidden = 1;
            u.arrow = dar;
            list3.clear();

            for(int i=0;i<12;i++)
            {
                img = new DataImg(arr[i]);
                img.setPos(-8, 74);
                img.setSize(20, 20);
                list3.add(img);
            }

            u.iconDark1 = list3.get(0);
            u.iconDark2 = list3.get(1);
            u.iconPoison1 = list3.get(2);
            u.iconPoison2 = list3.get(3);
            u.iconRevive1 = list3.get(4);
            u.iconRevive2 = list3.get(5);
            u.iconRat1 = list3.get(6);
            u.iconRat2 = list3.get(7);
            u.iconChange = list3.get(8);
            u.iconActSpdUp = list3.get(9);
            u.iconDefDown = list3.get(10);
            u.iconStop = list3.get(11);

            dd = new DataLabel();
            dd.paint = pd13;
            dd.paintStroke = ps13b;
            dd.setTextCenter(DEATH, 32, 48);
            u.deathLabel = dd;

            dd = new DataLabel();
            dd.paint = pd13;
            dd.paintStroke = ps13b;
            dd.setTextCenter(DISCONNECT, 32, 48);
            u.disconnectLabel = dd;

            dd = new DataLabel();
            dd.paint = pv13;
            dd.paintStroke = ps13b;
            dd.setTextCenter(COMMAND_SELECTED, 32, 48);
            u.commandSelectedLabel = dd;

            dd = new DataLabel();
            dd.paint = pv13;
            dd.paintStroke = ps13b;
            dd.setTextCenter(MISSION_SUCCESS, 32, 48);
            u.missionSuccessLabel = dd;

            u.talkBackImg = new DataImg(talkBmp);
            u.talkLabel = new DataLabel();
            u.talkLabel.paint = ppp;

            img = new DataImg(talkBmp);
            img.setPos(-18, -60);
            img.setSize(100, 84);
            u.itemTalkBackImg = img;

            img = new DataImg();
            img.setPos(-8, -55);
            img.setSize(80, 67);
            u.itemTalkIconImg = img;
            // paintDark must already exist from initData, which runs in the connect scene before
            // this method is reached.
            u.deathPaint = paintDark;
            u.paintRedEnemy = paintRedEnemy;
        }
        // Only the local player gets the marker arrow image.
        Bitmap arrowfull = BitmapFactory.decodeResource(res, a.getId("arrow", "drawable"));
        DataImg img1 = new DataImg(arrowfull);
        img1.setPos(12, -40);
        img1.setSize(40, 40);
        getMy().myIdxImg = img1;

    }
    private void initUnitData2()
    {
        // Runs when battle starts, after the shared data has been applied. It builds each unit's
        // item order, loads its images, and sets its speed from its agility relative to the
        // average over all eight units.
        for (DataUnit u : allUnitList) {
            createItemNumList(u);
        }
        loadChrImg(allUnitList);
        float f = 0;
        for (DataUnit u : allUnitList) {
            f += u.agi;
        }
        float agi = f / 8f;
        for (DataUnit u : allUnitList) {
            u.nameLabel.setTextCenter(u.name, 32, 65);
            DataGauge d = u.hpGauge;
            d.maxNum = u.maxHp;
            d.setNum(u.hp);
            // Relative speed clamped to 0.8 to 1.2, then times 10. Example: average 50 and agi 70
            // gives 1.4, clamped to 1.2, so actValPlus is 12; agi 30 gives 0.6, raised to 0.8, so
            // 8.
            float spd = u.agi / agi;
            if (spd < 0.8f) {
                spd = 0.8f;
            } else if (spd > 1.2f) {
                spd = 1.2f;
            }
            u.actValPlus = spd * 10f;
            u.sklValPlus = 1.2f;
        }
    }

    private void createItemNumList(DataUnit u)
    {
        // Units with a user id get their items from the deck string, split on "-", skipping empty
        // parts and names for which getItemNum returns 0 or less. Other units get five distinct
        // random items. Either way, strong items go first, then the rest, each group in its
        // original order.
        ArrayList<Integer> list = new ArrayList<>();
        u.itemNumList = list;
        ArrayList<Integer> itemNum = new ArrayList<>();
        if(u.userId>0)
        {
            String[] arr = u.deckInfo.split("-");
            for (String item : arr) {
                if (item.equals("")) {
                    continue;
                }
                int i = itemBox.getItemNum(item);
                if (i <= 0) {
                    continue;
                }
                itemNum.add(i);
            }
        }else
        {
            // Draws until five distinct values are collected. randomItemW has eight possible
            // results, so this always finishes, and none of them is a strong item.
            int c = 0;
            ArrayList<Integer> list2 = new ArrayList<>();
            Random rand = new Random();
            while(c<5)
            {
                int i=randomItemW(rand);

                boolean f = false;
                for (Integer i2 : list2) {
                    if(i==i2){
                        f = true;
                    }
                }
                if(f){
                    continue;
                }
                itemNum.add(i);
                list2.add(i);
                c++;
            }
        }
        for (Integer i : itemNum) {
            if (!isStrongItem(i)) {
                continue;
            }
            list.add(i);
        }
        for (Integer i : itemNum) {
            if (isStrongItem(i)) {
                continue;
            }
            list.add(i);
        }
    }

    private int randomItemW(Random rand)
    {
        // Uniform choice among eight odd item numbers: each of 1, 3, 5, 7, 9, 11 and 13 has a
        // 1-in-8 chance, and 17 covers the remaining case.
        switch(rand.nextInt(8)){
            case 0:
                return 1;
            case 1:
                return 3;
            case 2:
                return 5;
            case 3:
                return 7;
            case 4:
                return 9;
            case 5:
                return 11;
            case 6:
                return 13;
            default:
                return 17;
        }
    }

    private void initUnitGauge()
    {
        // Both teams use the same HP bar bitmaps. The action gauge runs from 0 to a fixed maximum
        // of 1000.
        MainActivity a = activity;
        Resources res = a.getResources();
        Bitmap bar2 = BitmapFactory.decodeResource(res, a.getId("hp_bar2", "drawable"));
        Bitmap bar = BitmapFactory.decodeResource(res, a.getId("hp_bar", "drawable"));
        Bitmap bar3 = BitmapFactory.decodeResource(res, a.getId("action_bar2", "drawable"));
        Bitmap bar4 = BitmapFactory.decodeResource(res, a.getId("action_bar", "drawable"));

        for(DataUnit u:allUnitList)
        {
            DataGauge gauge;
            if(u.kind == 0){
                gauge = new DataGauge(bar2, bar);
            }else{
                gauge = new DataGauge(bar2, bar);
            }
            gauge.setPos(-8, 57);
            gauge.setSize(80, 16);
            u.hpGauge = gauge;

            gauge = new DataGauge(bar3, bar4);
            gauge.setPos(-8, -10);
            gauge.setSize(80, 14);
            gauge.maxNum = 1000;
            gauge.setNum(0);
            u.actGauge = gauge;
        }
    }

    private void loadChrImg(ArrayList<DataUnit> list1)
    {
        // Loads each unit's character image and the ball frame that matches its maximum HP. If
        // loading fails, the unit's image name is set to "c1_1" and the same index is tried again
        // with that name.
        Resources res = activity.getResources();
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        for(int i=0;i<list1.size();i++)
        {
            DataUnit u = list1.get(i);
            try{
            // Example: "c5_1" split on "c" gives "5_1", so the drawable looked up is "b5_1".
            Bitmap bmp1 = BitmapFactory.decodeResource(res,res.getIdentifier("b" + u.chrImgName.split("c")[1],
                    "drawable", activity.getPackageName()));
            DataImg img = new DataImg(bmp1);
            float f = -13;
            img.setPos(f, f);
            f = 90;
            img.setSize(f, f);
            u.chrImg = img;
            // Maximum HP picks the ball frame: up to 50,000 is ball0, up to 150,000 ball1, up to
            // 300,000 ball2, up to 600,000 ball3, up to 1,000,000 ball4, and anything higher
            // ball5. Example: 200,000 gives ball2.
            int i1 = u.maxHp;
            int i2;
            if(i1 <= 50000){
                i2 = 0;
            }else if(i1 <= 150000){
                i2 = 1;
            }else if(i1 <= 300000){
                i2 = 2;
            }else if(i1 <= 600000){
                i2 = 3;
            }else if(i1 <= 1000000){
                i2 = 4;
            }else{
                i2 = 5;
            }
            Bitmap bmp2 = BitmapFactory.decodeResource(res, res.getIdentifier("ball" + i2, "drawable", activity.getPackageName()));
            img = new DataImg(bmp2);
            img.setPos(-13,-13);
            img.setSize(90,90);
            u.ballImg = img;
            }catch(Exception e){
                 u.chrImgName ="c1_1";
                i--;
            }
        }
    }

    String createCpuData()
    {
        // The shared data is the player-side CPU records followed by the enemy records, each
        // ending in ",DATA", which is the format setCpuData parses.
        String data = createCpuData(playerList);
        data += createCpuData(enemyList);
        return data;
    }
    private String createCpuData(ArrayList<DataUnit> list)
    {
        // Averages the stats of units with a positive user id. Each CPU unit either keeps its
        // fetched stats or gets each stat as that average plus or minus a random amount.
        StringBuilder instr = new StringBuilder();
        float num=0;
        float hp=0, atk=0, def=0, agi=0;
        for(DataUnit u:list)
        {
            if(u.userId>0){
                num++;
                hp += u.hp;
                atk += u.atk;
                def += u.def;
                agi += u.agi;
            }
        }
        int hpA = Math.round(hp/num);
        int atkA = Math.round(atk/num);
        int defA = Math.round(def/num);
        int agiA = Math.round(agi/num);
        DataUnit my = getMy();
        // Each average is raised to the floor that checkAverage derives from the local player's
        // matching stat.
        hpA = checkAverage(hpA, my.hp);
        atkA = checkAverage(atkA, my.atk);
        defA = checkAverage(defA, my.def);
        agiA = checkAverage(agiA, my.agi);
        // Spread is a tenth of the average, at least 2. Example: hpA 1000 gives range1 100, so a
        // generated hp is 1000 ± 1..100, never exactly 1000.
        int range1 = hpA / 10;
        if(range1 < 2){
            range1 = 2;
        }
        int range2 = atkA / 10;
        if(range2 < 2){
            range2 = 2;
        }
        int range3 = defA / 10;
        if(range3 < 2){
            range3 = 2;
        }
        int range4 = agiA / 10;
        if(range4 < 2){
            range4 = 2;
        }
        int count = 1;
        String hp2;
        String atk2;
        String def2;
        String agi2;
        String chrImg;
        String name2;
        String deck;
        int supportAtk=0,supportDef=0, supportAgi=0, atkUp=0,defUp=0,agiUp=0;

        for(DataUnit u:list)
        {
            if(!u.isCPU){continue;}
            int kind = u.kind;
            int idx2 = u.idx;
            // CPU units with fetched statuses are copied as they are. Others become "CPU n" or
            // "ENEMY n", where n counts generated units in this list starting at 1.
            if(u.userId > 0)
            {
                name2 = u.name;
                hp2 = String.valueOf(u.hp);
                atk2 = String.valueOf(u.atk);
                def2 = String.valueOf(u.def);
                agi2 = String.valueOf(u.agi);
                chrImg = u.chrImgName;
                supportAtk = u.supportAtk;
                supportDef = u.supportDef;
                supportAgi = u.supportAgi;
                atkUp = u.itemAtk;
                defUp = u.itemDef;
                agiUp = u.itemAgi;
                deck = u.deckInfo;
            }else
            {
                name2 = (u.kind == 0) ? ("CPU " +count) : ("ENEMY " +count);
                count++;
                int rnd = new Random().nextInt(range1) + 1;
                int rnd2 = new Random().nextInt(2);//0から2の乱数（0,1）
                if(rnd2 == 0){//上昇も下降もランダムにする
                    rnd = -rnd;
                }
                hp2 = String.valueOf(rnd + hpA);
                rnd = new Random().nextInt(range2) + 1;
                rnd2 = new Random().nextInt(2);//0から2の乱数（0,1）
                if(rnd2 == 0){//上昇も下降もランダムにする
                    rnd = -rnd;
                }
                atk2 = String.valueOf(rnd + atkA);
                rnd = new Random().nextInt(range3) + 1;
                rnd2 = new Random().nextInt(2);//0から2の乱数（0,1）
                if(rnd2 == 0){//上昇も下降もランダムにする
                    rnd = -rnd;
                }
                def2 = String.valueOf(rnd + defA);
                rnd = new Random().nextInt(range4) + 1;
                rnd2 = new Random().nextInt(2);//0から2の乱数（0,1）
                if(rnd2 == 0){//上昇も下降もランダムにする
                    rnd = -rnd;
                }
                agi2 = String.valueOf(rnd + agiA);

                // Picks c1_1 to c23_2 at random until the name differs from every image name among
                // the four units in this list, so no two units on one side share an image.
                while(true) {
                    chrImg = "c" + (new Random().nextInt(23)+1) + "_" +(new Random().nextInt(2)+1);
                    boolean matching = false;
                    for(int n2=0;n2<4;n2++){
                        if(chrImg.equals(list.get(n2).chrImgName)){
                            matching = true;
                        }
                    }
                    if(!matching){
                        break;
                    }
                }
                deck = "-";
                supportAtk = 0;
                supportDef = 0;
                supportAgi = 0;
                atkUp = 0;
                defUp = 0;
                agiUp = 0;
            }
            // Record layout: a leading comma, then kind, idx, name, hp, atk, def, agi, image,
            // three support stats, three item stats, deck, and then the DATA marker. The leading
            // comma makes the kind land at field 1 after splitting.
            instr.append("," + kind + "," + idx2 + "," + name2 + ","
                    + hp2 + "," + atk2 + "," + def2 + "," + agi2 + ","
                    + chrImg + "," + supportAtk + "," + supportDef + "," + supportAgi + ","
                    + atkUp + "," + defUp + "," + agiUp + "," + deck + ",DATA");
        }
        return instr.toString();
    }
    void setCpuData(String data)
    {
        // Applies a string built by createCpuData, on the host and on every peer that receives it.
        // Input that is null or has no DATA marker is ignored.
        if(data == null || !data.contains("DATA")){
            return;
        }
        // Splitting on "DATA" gives one record per unit, and the empty trailing part after the
        // last marker is dropped by split. Example: ",0,2,CPU 1,…" splits on commas into "", "0",
        // "2", "CPU 1", …
        String[] arr = data.split("DATA");
        for (String s : arr) {
            String[] cpu = s.split(",");
            // Kind and idx are parsed outside the try, so only the later fields fall back to the
            // error values below.
            int kind = Integer.parseInt(cpu[1]);
            int idx = Integer.parseInt(cpu[2]);
            ArrayList<DataUnit> list = getUnitList(kind);
            DataUnit u = list.get(idx);
            try {
                u.name = cpu[3];
                u.hp = Integer.parseInt(cpu[4]);
                u.maxHp = u.hp;
                u.atk = Integer.parseInt(cpu[5]);
                u.def = Integer.parseInt(cpu[6]);
                u.agi = Integer.parseInt(cpu[7]);
                u.chrImgName = cpu[8];
                u.supportAtk = Integer.parseInt(cpu[9]);
                u.supportDef = Integer.parseInt(cpu[10]);
                u.supportAgi = Integer.parseInt(cpu[11]);
                u.itemAtk = Integer.parseInt(cpu[12]);
                u.itemDef = Integer.parseInt(cpu[13]);
                u.itemAgi = Integer.parseInt(cpu[14]);
                u.deckInfo = cpu[15];
            } catch (Exception e) {
                // On a bad field the unit gets name "ERROR", hp 1 and atk 999999. maxHp keeps
                // whatever value it had already been given.
                u.name = "ERROR";
                u.hp = 1;
                u.atk = 999999;
            }
            Util.log("CPU SET== " + u.name);
        }
    }



    public void drawWinPoint(Canvas canvas)
    {
        int alpha;
        // During the last 30 counts every banner image loses 10 alpha per draw. Starting from 255
        // that reaches 0 after 26 draws, and the images are still drawn at zero alpha after that.
        if(mWinImgCount<30)
        {
            alpha = mWinBackImg.paint.getAlpha();
            if(alpha > 0)
            {
                alpha -= 10;
                if(alpha < 0){
                    alpha = 0;
                }
                mWinBackImg.paint.setAlpha(alpha);
                mWinMsgImg.paint.setAlpha(alpha);
                mWinPointImg.paint.setAlpha(alpha);
                for(int n=0;n<mWinNumImg.length;n++){
                    mWinNumImg[n].paint.setAlpha(alpha);
                }
                mWinLeft.paint.setAlpha(alpha);
                mWinRight.paint.setAlpha(alpha);
            }
        }
        mWinBackImg.draw(canvas);
        mWinMsgImg.draw(canvas);
        mWinPointImg.draw(canvas);
        for(int n=0;n<mWinNumImg.length;n++){
            mWinNumImg[n].draw(canvas);
        }
        // The animated flames on both sides appear only for a strong bonus (300 or more),
        // alternating frames with animation2.
        if(strong){
            mWinLeft.draw(animation2,canvas);
            mWinRight.draw(animation2,canvas);
        }
    }
    public void setWinPointHelp(int winPoint)
    {
        // Builds one digit image per decimal digit of the win point, resets every banner image to
        // full alpha and shows the banner for 90 draws.
        if(winPoint >= 300){
            strong = true;
        }
        Resources res = activity.getResources();
        String str = String.valueOf(winPoint);
        int len = str.length();

        mWinNumImg = new LibImg[len];
        // Digits are placed from right to left. Example: for 350, n=0 is '0' at x 522, n=1 is '5'
        // at 484 and n=2 is '3' at 446, each from its "s"+digit drawable.
        for(int n=0;n<len;n++)
        {
            int keta = len - n;
            int num= Integer.parseInt(str.substring(keta-1, keta));
            Bitmap bmp = BitmapFactory.decodeResource(res, res.getIdentifier("s" + num, "drawable", activity.getPackageName()));
            mWinNumImg[n] = new LibImg(bmp, 40, 48);
            mWinNumImg[n].setPos(522 - n * 38, WIN_TOP + 46);
        }
        mWinBackImg.paint.setAlpha(255);
        mWinMsgImg.paint.setAlpha(255);
        mWinPointImg.paint.setAlpha(255);
        for(int n=0;n<mWinNumImg.length;n++){
            mWinNumImg[n].paint.setAlpha(255);
        }
        mWinLeft.paint.setAlpha(255);
        mWinRight.paint.setAlpha(255);
        mWinImgCount = 90;
    }








    private void initData()
    {
        // Connect-scene asset setup. It must run before the battle scene, because the banner
        // images and paintDark are used there without null checks.
        MainActivity a = activity;
        boolean JAPAN = a.JAPAN;
        Resources res = a.getResources();
        Bitmap[] arr = new Bitmap[4];
        for(int i=0;i<4;i++){
            arr[i] = BitmapFactory.decodeResource(res, res.getIdentifier("connecting" + i, "drawable", activity.getPackageName()));
        }
        DataImg img = new DataImg(arr);
        img.setPos(20, 1020);
        img.setSize(450, 72);
        connectImg = img;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(Color.rgb(255,255,255));
        p1.setTextSize(36);
        p1.setTypeface(Typeface.DEFAULT_BOLD);
        mConnectTextPaint = p1;

        // LightingColorFilter multiplies each RGB channel by 0x44/0xFF, about 27%, so units drawn
        // with paintDark look dimmed.
        LightingColorFilter filter = new LightingColorFilter(0x444444, 0);
        p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColorFilter(filter);
        paintDark = p1;

        paintName = createPaint(30, Color.WHITE);
        paintNameStroke = createPaintStroke(30, Color.BLACK, 4);

        Bitmap pointBack = BitmapFactory.decodeResource(res, a.getId("point_back","drawable"));
        mWinBackImg = new LibImg(pointBack, 740, 120);
        mWinBackImg.setPos(30, WIN_TOP + 10);
        if(JAPAN){
            pointBack = BitmapFactory.decodeResource(res, a.getId("point_text0","drawable"));
        }else{
            pointBack = BitmapFactory.decodeResource(res, a.getId("point_text0_en","drawable"));
        }
        mWinMsgImg = new LibImg(pointBack, 293, 30);
        mWinMsgImg.setPos(124, WIN_TOP + 55);
        if(JAPAN){
            pointBack = BitmapFactory.decodeResource(res, a.getId("point_text1","drawable"));
            mWinPointImg = new LibImg(pointBack, 52, 30);
        }else{
            pointBack = BitmapFactory.decodeResource(res, a.getId("point_text1_en","drawable"));
            mWinPointImg = new LibImg(pointBack, 108, 30);
        }
        mWinPointImg.setPos(571, WIN_TOP + 55);
        Bitmap[] arr2 = {
                BitmapFactory.decodeResource(res, a.getId("f1","drawable")),
                BitmapFactory.decodeResource(res, a.getId("f2","drawable"))
        };
        mWinLeft = new LibImg(arr2, 150, 120);
        mWinLeft.setPos(10-8, WIN_TOP - 70);
        arr2 = new Bitmap[]{
                BitmapFactory.decodeResource(res, a.getId("f3","drawable")),
                BitmapFactory.decodeResource(res, a.getId("f4","drawable"))
        };
        mWinRight = new LibImg(arr2, 150, 120);
        mWinRight.setPos(648, WIN_TOP - 70);
    }
    static Paint createPaint(int size, int color)
    {
        // Bold anti-aliased fill paint for label text at the given size and colour.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        return paint;
    }

    static Paint createPaintStroke(int size, int color, float width)
    {
        // Same as createPaint but in stroke style with the given width. It is drawn under the fill
        // paint to outline text.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    void release2()
    {
        // Sets isRelease first, so ticks and touches stop before any resource is freed. Any
        // failure during release is logged and swallowed, and the remaining releases after it are
        // skipped.
        isRelease = true;
        try{
            if(sound!=null){
                sound.release();
            }
            if(battle != null){
                battle.release();
            }
            if(chatBox != null){
                chatBox.release();
            }
            if(itemBox != null){
                itemBox.release();
            }
            if(playerList != null){
                for(DataUnit u:playerList){
                    u.release();
                }
            }
            if(enemyList != null){
                for(DataUnit u:enemyList){
                    u.release();
                }
            }
            if(iconArrBmp != null){
                for(Bitmap b:iconArrBmp){
                    b.recycle();
                }
            }
            Log.d("テスト", "メモリ解放正常完了");
        }catch(Exception e){
            e.printStackTrace();
            Log.d("テスト", "メモリ解放異常");
        }
    }


    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Starts the loop only on the first focus change, because the view size needed for the
        // scale factors is known by then. Later focus changes do not restart the executor.
        if(!startLoopFlag)
        {
            startLoopFlag = true;
            mScaleX = (float)this.getWidth() / DESIGN_SCREEN_WIDTH;
            mScaleY = (float)this.getHeight() / DESIGN_SCREEN_HEIGHT;

            mExecutor = Executors.newSingleThreadScheduledExecutor();
            mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
        }
    }
    void endLoop()
    {
        // shutdownNow interrupts the loop thread, and the wait has no practical limit, so the
        // caller blocks until any tick in progress finishes.
        mExecutor.shutdownNow();
        try{
            mExecutor.awaitTermination(Long.MAX_VALUE,TimeUnit.MILLISECONDS);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private void initGameOver()
    {
        // The dim layer covers 800 by 1056. The banner is 600 wide and 600/463×225 ≈ 291 high, at
        // x 800×0.0875 = 70. It starts at y −291, just above the screen.
        gameOverBackRect = new RectF(0,0, 800, 1056);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setAlpha(0);
        gameOverBackPaint = p;
        gameOverWidth = 600;
        gameOverHeight = (int)((float)gameOverWidth / 463f * 225f);
        gameOverX = (int)( DESIGN_SCREEN_WIDTH * 0.0875f);
        gameOverY = -gameOverHeight;
        gameOverMoveCount = (int)(FPS*1.0f);//1秒で到達するようにする
        // Per-draw step that brings the banner to y 260 in 30 draws: (260 + 291) / 30 ≈ 18.37.
        gameOverMovePowerY = (260 - gameOverY) / gameOverMoveCount;
    }

    void showGameOver(final int type)
    {
        String fileName;
        // Type 1 chooses the win image and 2 the lose image; any other value chooses the draw
        // image.
        switch(type){
            case 1:
                fileName = "online_win";
                break;
            case 2:
                fileName = "online_lose";
                break;
            default:
                fileName = "online_draw";
                break;
        }
        final int imgId = activity.getId(fileName, "drawable");
        // Decodes and scales the image off the UI thread. The show flag is set only after
        // gameOverBmp is assigned, so the draw methods never see the flag without a bitmap.
        new Thread(new Runnable()
        {
            public void run(){
            Resources res = activity.getResources();
            Bitmap bmp = BitmapFactory.decodeResource(res, imgId);
            gameOverBmp = Bitmap.createScaledBitmap(
                    bmp, gameOverWidth, gameOverHeight, true);
            bmp.recycle();
            gameOverShowFlag = true;
        }}).start();
    }
    void drawGameOverBack(Canvas c)
    {
        if(gameOverShowFlag){
            // Each draw raises the overlay alpha by 5, from 0 to 175, which takes 35 draws.
            int a = gameOverBackPaint.getAlpha();
            if(a < 175){
                a+=5;
                gameOverBackPaint.setAlpha(a);
            }
            c.drawRect(gameOverBackRect, gameOverBackPaint);
        }
    }
    void drawGameOverImg(Canvas c)
    {
        if(gameOverShowFlag)
        {
            // After the 30-step slide, a 3-draw bounce follows: +18.37, then −9.18 twice, a net
            // change of 0, so the banner settles at 260. The bounce starts on the draw after the
            // slide ends, because its block runs first.
            if(gameOverBoundCount>0){
                gameOverBoundCount--;
                gameOverY += (gameOverBoundCount<2)? -gameOverMovePowerY / 2 : gameOverMovePowerY;
            }
            if(gameOverMoveCount>0){
                gameOverMoveCount--;
                gameOverY += gameOverMovePowerY;
                if(gameOverMoveCount <= 0){
                    gameOverBoundCount = 3;
                }
            }
            c.drawBitmap(gameOverBmp, gameOverX, gameOverY, null);
        }
    }
    /**
     * As a LightingColorFilter multiplier, this keeps red and scales green and blue by 0x55/0xFF,
     * tinting enemy images red.
     */
    private final static int RED_ENEMY = 0xFF5555;
    /**
     * Holds the view weakly, so a pending request does not keep it alive. If the view has been
     * collected, or the result is null, nothing is posted back.
     */
    private static class ExecuteAsync extends AsyncTask<Object,Object,Object>
    {
        private WeakReference<MainView> reference;
        private int type;
        private ExecuteAsync(MainView o){
            this.reference = new WeakReference<>(o);
        }
        protected Object doInBackground(Object... param)
        {
            // The type is saved here so onPostExecute can hand the result to postEA under the same
            // code.
            type = (Integer)param[0];
            MainView o = null;
            if(reference != null){
                o = reference.get();
            }
            if (o == null){
                return null;
            }
            return o.backEA(type, param[1]);
        }
        protected void onPostExecute(Object result)
        {
            MainView o = null;
            if(reference != null){
                o = reference.get();
            }
            if(o==null){
                return;
            }
            // A null result means the background step either had nothing to fetch (it has already
            // started the next job itself) or the request returned nothing.
            if(result==null){
                return;
            }
            o.postEA(type, result);
        }
    }

}
