/*
 * Runs the whole online battle screen: a custom View that owns a fixed-rate game loop, the
 * connection and data-sharing handshake with the other player slots, and the hand-off into the
 * battle itself. One background thread ticks mMainLoop, which calls doUpdate under mLock and then
 * requests a redraw; onDraw takes the same lock, so a draw does not run in the middle of an update
 * pass. The scene field steps from SCENE_CONNECT (peers connect, statuses arrive over HTTP through
 * chained async tasks) to SCENE_DATA (the host turns CPU stats into a shared text record and sends
 * it to every peer) to SCENE_BATTLE, where udp, battle, chatBox and itemBox are updated each tick.
 * playerList and enemyList hold four units each and are joined in allUnitList as indices 0-3 and
 * 4-7; hostIdx and myIdx index playerList.
 */
package jp.peldavio.realtimemulti;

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

class MainView extends View {

    /**
     * INTERVAL is in microseconds: 1000000 / 30 truncates to 33333, so the loop fires about 30
     * times a second, and the tick counts used below (150, 400, every 10th) are in these ticks.
     */
    private static final long FPS = 30;
    private static final long INTERVAL = 1000000 / FPS;
    /**
     * Virtual canvas size that every coordinate in this class is written in; onWindowFocusChanged
     * derives mScaleX and mScaleY from it, onDraw scales up by them and onTouchEvent divides
     * touches back down.
     */
    static final float DESIGN_SCREEN_WIDTH = 800;
    static final float DESIGN_SCREEN_HEIGHT = 1350;

    /**
     * doUpdate and onDraw only act for scenes 1 to 3, so any negative value, including the -100
     * set by onlineCountFailure, stops scene logic and leaves a black screen while the frame
     * counters keep running.
     */
    static final int SCENE_FAILURE_STATUS_GET = -1;
    static final int SCENE_FAILURE_STACK = -2;
    static final int SCENE_CONNECT = 1;
    static final int SCENE_DATA = 2;
    static final int SCENE_BATTLE = 3;

    /**
     * animation() steps the shared frame counters once mAnimationCount exceeds this value, which
     * is every 8th tick, about 3.75 times a second at 30 ticks.
     */
    private final static int ANIMATION_SPD = 7;

    /**
     * Created on the first window focus and shut down by endLoop; its single thread runs
     * mMainLoop.
     */
    private ScheduledExecutorService mExecutor;
    float mScaleX;
    float mScaleY;

    private Paint mConnectTextPaint;

    int hostIdx; // ゲストマスタースレーブ管理用ID
    /**
     * Index of this device's own unit in playerList, set once in createPlayerDataList.
     */
    int myIdx;
    DataImg connectImg;

    /**
     * Current scene, stored at the end of changeScene after the new scene's setup has run, so the
     * loop switches branches only once that setup is done.
     */
    int scene;
    /**
     * isInitData1 is set by postEA once initData1 (async type 21) has built the boxes, sound and
     * unit graphics; isInitData2 is set at the end of SCENE_DATA setup. Both gate the scene
     * changes in upDateInit.
     */
    boolean isInitData1;
    boolean isInitData2;
    /**
     * Null until the async type 10 reply arrives; upDateInit sends connect packets to peers only
     * after it is set.
     */
    String myStatus; // 自分のステータス
    int autoType;

    LibUDP udp;
    MainActivity activity;
    LibSound sound;
    ArrayList<DataUnit> playerList; // 自分も含む
    ArrayList<DataUnit> enemyList;
    ArrayList<DataUnit> allUnitList;
    GameBattle battle;
    GameChatBox chatBox;
    GameItemBox itemBox;
    private DataImg mWinBackImg;
    private DataImg mWinMsgImg;
    private DataImg mWinPointImg;
    private DataImg[] mWinNumImg;
    private DataImg mWinLeftImg;
    private DataImg mWinRightImg;
    private Bitmap gameOverBmp;
    private Paint gameOverBackPaint;
    private RectF gameOverBackRect;
    private boolean gameOverShowFlag;

    private int gameOverX;
    private float gameOverY;
    private int gameOverWidth;
    private int gameOverHeight;
    private int gameOverMoveCount;
    private int gameOverBoundCount;
    private float gameOverMovePowerY;

    /**
     * Text record built by createCpuData; kept so the host can resend it every pass to peers that
     * have not confirmed receipt.
     */
    private String shareData;
    long initCount;
    /**
     * Makes the 30-second cutoff in upDateInit run only once.
     */
    boolean timeOver = false;
    /**
     * sceneDataStartTime marks the first active SCENE_DATA pass; sceneDataHostChangeTime keeps the
     * elapsed second of the last 5-second check so the three passes in one second do not repeat
     * it.
     */
    long sceneDataStartTime;
    long sceneDataHostChangeTime;
    private boolean sceneDataStartFlag;
    /**
     * Game id from this device's own status reply; sent with the online-count request.
     */
    int resultId;
    /**
     * Set by release2; stops the loop body and touch handling.
     */
    boolean isRelease;
    /**
     * True when no other human player is still in the game; recomputed only when setHost runs, and
     * lets the connect and data scenes skip their time waits.
     */
    boolean isCpuOnly;
    /**
     * onWindowFocusChanged starts the loop only on its first call.
     */
    private boolean startLoopFlag;
    /**
     * Set on the UI thread once the server acknowledges the online count; until then the battle
     * scene does nothing but call sendOnlineCount.
     */
    private boolean onlineCountOkFlag;

    /**
     * Reused for the touch-down position; firstPos in onTouchEvent aliases this object, so MOVE
     * and UP compare against the latest DOWN.
     */
    private PointF mTouchFirst = new PointF();
    private int mAnimationCount;
    private int mWinPointDrawCount;
    private boolean mWinPointStrong;
    /**
     * Shared by doUpdate on the loop thread and onDraw on the UI thread.
     */
    private final Object mLock = new Object();

    /**
     * Lets sendResult submit at most once; sendResult is synchronized, so two callers cannot both
     * pass the check.
     */
    private boolean isSendResultFlag;

    Paint paintDark;
    /**
     * Counts skipped upDateInit passes at the start of SCENE_DATA; each pass is 10 ticks, so the
     * two skips delay its work by about two thirds of a second.
     */
    private int sceneDataWaitSec;

    /***********************************************************************
     * 処理間隔。メインループ
     ***********************************************************************/
    private Runnable mMainLoop = new Runnable() {
        // Runs on the executor thread every INTERVAL; postInvalidate is used because invalidate
        // may only be called on the UI thread.
        public void run() {
            if (isRelease)
                return;
            doUpdate();
            postInvalidate();
        }
    };

    /**
     * Ticks spent in the battle scene waiting for the online-count acknowledgement; 0 also means
     * the request has not gone out yet.
     */
    private int onlineCountTimeOut = 0;
    int animation2;
    int animation4;
    int animation5;
    int animation6;
    /**
     * Counts onDraw calls so drawConnectText refreshes the loading view only on every tenth draw.
     */
    private int loadingUpDateInterval;

    /**
     * Called every battle tick until onlineCountOkFlag is set. The HTTP request is sent only on
     * the first call, and a reply of exactly 1 counts as success. Ticks are counted meanwhile: at
     * tick 150 (about 5 s) every other player in playerList is dropped through udp.killUnit, and
     * after tick 400 (about 13.4 s) the game ends with an error.
     */
    private void sendOnlineCount() {

        if (onlineCountTimeOut == 0) {
            final String url = LibHTTP.getUrlOnlineCount(getMy(), resultId);
            // The request runs on its own thread; a failed request or unparsable reply is only
            // printed, leaving the tick counter to decide failure.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String html = LibHTTP.sendRequest(url);
                        if (html != null) {
                            int ret = Integer.parseInt(html);
                            if (ret == 1) {
                                onlineCountSuccess();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // 加算前の値で判定
        int count = onlineCountTimeOut;
        onlineCountTimeOut++;

        // The count is read before the increment, so 150 matches exactly once and the failure
        // branch first fires on the 402nd call (count 401); onlineCountFailure moves scene to
        // -100, so doUpdate stops calling this method afterwards.
        if (count == 150) {
            for (DataUnit unit : playerList) {
                if (!unit.isMy) {
                    udp.killUnit(unit);
                }
            }
        } else if (count > 400) {
            onlineCountFailure();
        }
    }

    /**
     * Called from the request thread; the dialog removal and the flag are posted to the activity's
     * handler so they happen on the UI thread.
     */
    private void onlineCountSuccess() {
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.deleteErrorDialog();
                onlineCountOkFlag = true;
            }
        });
    }

    /**
     * Scene -100 matches no branch in doUpdate or onDraw, so the battle stops updating and
     * drawing; the UDP side is shut down and error dialog 100 is shown.
     */
    private void onlineCountFailure() {
        scene = -100;
        udp.killUDP();
        activity.showErrorDialog(100);
    }

    /***********************************************************************
     * 結果送信
     ***********************************************************************/
    synchronized void sendResult(int result) {
        // The URL is built from this view's state and the result code and sent as async type 30;
        // postEA then shows the server's reply in a dialog and reveals the game-end button.
        if (isSendResultFlag)
            return;

        isSendResultFlag = true;
        String url = LibHTTP.getUrlResult(this, result);
        executeAsync(30, url);
    }

    /***********************************************************************
     * Async
     ***********************************************************************/
    void executeAsync(int type, Object param) {
        // Starts an ExecuteAsync on the shared thread pool, so several types run in parallel
        // (changeScene(1) starts 10, 21 and 0 together). type picks the branch in backEA and
        // postEA; param is read only by type 30. A failure to start is shown as a stack-trace
        // dialog.
        try {
            ExecuteAsync task = new ExecuteAsync(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type, param);
        } catch (Exception e) {
            activity.showStackTraceDialog(e);
        }
    }

    /**
     * Background half of each async type; what it returns reaches postEA only when non-null. Types
     * 0-7 index allUnitList (0-3 players, 4-7 enemies) and form a chain that walks all eight units
     * one after another.
     */
    private Object backEA(int type, Object param) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // 全キャラのステータス取得
                DataUnit unit = allUnitList.get(type);
                // Only CPU units with a server user id are fetched here, and postEA then continues
                // the chain. Any other unit is skipped by starting the next type straight from
                // this thread and returning null; for example a human at index 2 makes type 2
                // start type 3 at once.
                if (unit.isCPU && (unit.userId > 0)) {
                    String url = LibHTTP.getUrlStatus(unit);
                    return LibHTTP.sendRequest(url);
                } else {
                    if (type < 7) {
                        executeAsync(type + 1, null);
                    }
                }
                break;
            // Own status; postEA stores it and then starts the background image download (type
            // 20).
            case 10:
                return LibHTTP.sendRequest(LibHTTP.getUrlStatus(getMy()));
            case 20: // バックグラウンド
                return LibHTTP.getImageBitmapScale(LibHTTP.getUrlBackBitmap(activity.backImgUrl));
            // initData1 runs here on the worker thread; the non-null 0 is returned so that postEA
            // still runs and sets isInitData1.
            case 21:
                initData1();
                return 0;
            case 30:
                return LibHTTP.sendRequest((String) param);
        }
        return null;
    }

    /**
     * Runs on the UI thread after backEA with the same type. Results are cast to what each backEA
     * branch returns: status JSON text for 0-10 and 30, a Bitmap for 20.
     */
    @SuppressWarnings("ConstantConditions")
    private void postEA(int type, Object result) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // setStatus ignores units already set, then the next unit is requested; type 7,
                // the last enemy, ends the chain.
                DataUnit unit = allUnitList.get(type);
                setStatus(unit, (String) result);
                if (type < 7) {
                    executeAsync(type + 1, null);
                }
                break;
            case 10:
                // upDateInit starts sending connect packets once this is non-null.
                myStatus = (String) result;
                setStatus(getMy(), myStatus);
                executeAsync(20, null);
                break;
            case 20: // バックグラウンド
                battle.setBackImg((Bitmap) result);
                break;
            case 21:
                isInitData1 = true;
                break;
            case 30:
                activity.showDailyDiaLog((String) result);
                battle.gameEndBtn.isHidden = false;
                break;
        }
    }

    /***********************************************************************
     * シーン変更
     ***********************************************************************/
    void changeScene(int newScene) {
        // Builds what the new scene needs and only then stores it in scene. setHost runs first so
        // the host choice reflects disconnects made since the last change; SCENE_DATA uses it to
        // decide who creates the shared data. A value with no case, such as SCENE_FAILURE_STACK,
        // is just stored.
        Util.log("シーン変更開始" + newScene);

        // ゲストマスタースレーブ管理用IDをセット
        setHost();

        switch (newScene) {
            case 1:
                // Connect scene setup, run once from the constructor; battle and udp are created
                // here before any async job uses them.
                battle = new GameBattle(this);
                udp = new LibUDP(this);

                // 接続中画像読み込み
                Resources res = activity.getResources();
                // Four frames named connecting0 to connecting3, matching the four-step animation4
                // counter that drives connectImg.
                int connectId[] = new int[4];
                for (int i = 0; i < 4; i++) {
                    connectId[i] = res.getIdentifier("connecting" + i, "drawable", activity.getPackageName());
                }
                Bitmap bmpConnectIng[] = new Bitmap[4];
                for (int i = 0; i < 4; i++) {
                    bmpConnectIng[i] = BitmapFactory.decodeResource(res, connectId[i]);
                }
                DataImg connectImg2 = new DataImg(bmpConnectIng);
                connectImg2.setPos(20, 1020);
                connectImg2.setSize(450, 72);
                connectImg = connectImg2;

                // The socket is prepared and receiving before the three jobs below start in
                // parallel; upDateInit waits for my.isInit and isInitData1 before leaving this
                // scene.
                udp.copySocket();
                udp.ReceiveStart();
                executeAsync(10, null);  //  自分のステータスを取得
                executeAsync(21, null);  //  データ初期化
                executeAsync(0, null);   //　全キャラのステータス取得
                break;
            // Only the host builds and applies the shared CPU data here; other devices get it from
            // the host through udp.sendGameData.
            case 2:
                // ゲームデータ作成
                if (isHost())
                    createGameData();

                // itemBox exists here because SCENE_DATA is entered only after isInitData1, which
                // follows initData1 creating it; only human units get the revive flag check.
                itemBox.createItemBtn();

                for (DataUnit unit : playerList) {
                    if (!unit.isCPU) {
                        itemBox.setHaveReviveFlag(unit);
                    }
                }
                isInitData2 = true;
                break;
            case 3:
                // ローディング画面を消す
                activity.viewLoading.removeView();

                // Item lists, character images and action speeds are finalised before the status
                // screen reads them.
                initUnitData2();

                battle.initStatusScreen(getResources());
                // Both targets start at the own index, so the status screen first shows this
                // player and the enemy in the same slot.
                battle.myTargetPlayerIdx = myIdx;
                battle.myTargetEnemyIdx = myIdx;
                battle.upDateStatusScreen();

                for (DataUnit unit : playerList) {
                    if (unit.isDisconnect)  //　開始時点での切断は強制死亡
                    {
                        unit.isDeath = true;
                        unit.hp = 0;
                        unit.hpGauge.setNumHpGauge(0);
                    }
                }
                sound.setVolumeBGM(0.5f, 0.5f);
                sound.startBgm();

                if (activity.winPointEnable == 1)   // 勝利ポイントを表示
                {
                    // The win-point banner shows for 90 draws, the last 30 fading out in
                    // drawWinPoint.
                    mWinPointDrawCount = 90;
                }

                // connectImg is kept, since onDraw still calls its draw in the battle scene, but
                // moved and hidden.
                connectImg.setPos(20, 900);
                connectImg.isHidden = true;

                chatBox.openBox();
                // Each CPU unit on either team gets an opening line in the chat box.
                for (DataUnit unit : allUnitList) {
                    if (unit.isCPU) {
                        chatBox.setTalk(unit, 0, 0);
                    }
                }

                activity.deleteErrorDialog();

                // エフェクト読み込み
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Effect images load on a separate thread, so the battle starts while they
                        // may still be loading.
                        battle.initEffect(getResources(), activity.getPackageName());
                    }
                }).start();

                // Prepares the game-over overlay's start position and fade paint; showGameOver
                // supplies the image later.
                initGameOver();

                break;
            // Reached from upDateInit when the connect scene has not finished within 15 s; scene
            // becomes -1 after the dialog is shown.
            case SCENE_FAILURE_STATUS_GET:
                activity.showInitErrorDialog();
                break;
        }

        scene = newScene;
        Util.log("シーン変更完了" + newScene);
    }

    /***********************************************************************
     *
     ***********************************************************************/
    private void createGameData() {
        // Host only: turns every unit's stats into the shared record. A CPU whose status never
        // arrived gets userId 0, which makes createCpuData generate random stats for it. The host
        // applies the record itself and marks its own receipt so the SCENE_DATA readiness check
        // counts it. Any exception moves to SCENE_FAILURE_STACK and shows the stack trace.
        try {
            // ステータス設定エラーのキャラクターネームを変更
            for (DataUnit unit : allUnitList) {
                if ((unit.isCPU) && !unit.isInit) {
                    Util.log("ステータスゲットが未完了 ID" + unit.userId + " KIND " + unit.kind + " IDX= " + unit.idx);
                    unit.userId = 0;  //  CPU化の意味も兼ねて
                }
            }

            // 全てのステータスが取得されたのでゲストデータを作成
            shareData = createCpuData();
            setCpuData(shareData);  // CPUは自分でセット

            // 自分の生成したCPUも受け取ったものとして処理
            getMy().isReceiveShareData = true;

        } catch (Exception e) {
            changeScene(SCENE_FAILURE_STACK);
            activity.showStackTraceDialog(e);
        }
    }

    /***********************************************************************
     *
     ***********************************************************************/
    private void doUpdate() {
        // One loop tick: the frame counters advance in every scene; connect and data scenes share
        // upDateInit; the battle scene waits for the online-count acknowledgement before any
        // network or game update runs.
        synchronized (mLock) {
            animation();
            switch (scene) {
                case SCENE_CONNECT:
                case SCENE_DATA:
                    upDateInit();
                    break;
                case SCENE_BATTLE:
                    if (!onlineCountOkFlag) {
                        sendOnlineCount();
                        break;
                    }
                    // マスタースレーブの前に通信
                    udp.upDate();

                    battle.upDate();
                    chatBox.upDate();
                    itemBox.upDate();
                    break;
            }
        }
    }

    /***********************************************************************
     * scene CONNECT
     ***********************************************************************/
    void upDateInit() {
        // 10カウント毎に動作
        if ((initCount++) % 10 != 0)
            return;

        // Work happens on every 10th tick, the first call included, about three passes a second.
        // All deadlines below are whole seconds since activity.bootTime, truncated, so 4999 ms
        // counts as 4.
        long nowTime = System.currentTimeMillis();
        final long subTime = (nowTime - activity.bootTime) / 1000;

        Util.log("経過 " + subTime);

        DataUnit my = getMy();

        switch (scene) {
            case SCENE_CONNECT: {
                Util.log("CONNECT " + subTime);
                boolean isAllConnect = true;

                // Only human peers still pending are handled; connected or disconnected ones no
                // longer affect the scene.
                for (DataUnit unit : playerList) {
                    if (unit.isCPU || unit.isMy || unit.isConnect || unit.isDisconnect)
                        continue;

                    // 接続時間が4秒以内に繋がらなければ、リレーサーバ使用
                    if (!unit.isRelayServer && (4 <= subTime)) {
                        udp.changeRelayServer(unit);
                    }

                    // 接続時間が5秒以内に繋がらなければ、ポート番号変更
                    if (!unit.isPortChange && (5 <= subTime)) {
                        unit.isPortChange = true;
                        // A zero portNumReceive leaves the configured port in place, and
                        // isPortChange is set either way, so the switch is tried only once.
                        if (unit.portNumReceive != 0) {
                            unit.portNum = unit.portNumReceive;
                        }
                    }

                    // ステータスがあれば送信
                    if (myStatus != null) {
                        udp.sendUnitConnect(unit);
                    }

                    // 7秒間繋がらなければ切断
                    if (7 <= subTime) {
                        unit.isDisconnect = true;
                    }

                    // Reached only by a peer that is neither connected nor disconnected, so one
                    // such peer holds the scene back.
                    isAllConnect = false;
                }

                // Leaving needs own status, every peer settled, isInitData1, and either more than
                // 7 s elapsed or no human peers. Example: all peers connect by 3 s and the data is
                // ready; the move still waits for the pass where subTime is 8. Otherwise 15 s
                // brings the status-failure scene.
                boolean isNextKeyUp = my.isInit && isAllConnect;
                isNextKeyUp = isNextKeyUp && ((7 < subTime) || isCpuOnly) && isInitData1;

                if (isNextKeyUp) {
                    changeScene(SCENE_DATA);
                } else if (15 <= subTime) {
                    // ステータス取得もネットワーク座標取得も失敗
                    changeScene(SCENE_FAILURE_STATUS_GET);
                }
                break;
            }
            case SCENE_DATA: {

                // The first two active passes of SCENE_DATA are skipped before its clock starts.
                if (sceneDataWaitSec < 2) {
                    sceneDataWaitSec++;
                    return;
                }

                if (!sceneDataStartFlag) {
                    sceneDataStartFlag = true;
                    sceneDataStartTime = System.currentTimeMillis();
                }

                // Starts as "own shared data and item box ready" and is cleared by any live human
                // peer that has not confirmed the shared data.
                boolean isAllRead = isInitData2 && my.isReceiveShareData;

                for (DataUnit unit : playerList) {
                    if (unit.isCPU || unit.isMy || unit.isDisconnect) {
                        continue;
                    }
                    // The host resends shareData on every pass until the peer's receipt flag turns
                    // true, and every ready device announces readiness to each live peer on every
                    // pass.
                    if (!unit.isReceiveShareData) {
                        // ホストは未受信のユーザにデータを送信
                        if (myIdx == hostIdx && my.isReceiveShareData) {
                            udp.sendGameData(unit, shareData);
                        }
                        isAllRead = false;
                    }

                    // 自分が準備完了の場合送信
                    if (my.isReceiveShareData && isInitData2) {
                        udp.sendGameDataReady(unit);
                    }
                }

                // sub2 is whole seconds since the first active pass; the check below fires on the
                // first pass of seconds 5, 10, 15 and so on.
                long sub2 = (nowTime - sceneDataStartTime) / 1000;
                // 5秒ごとに未受信のユーザを切断. ホストからデータが来ていない場合はホスト変更.
                if (sceneDataHostChangeTime != sub2 && 1 <= sub2 && sub2 % 5 == 0) {
                    sceneDataHostChangeTime = sub2;
                    if (myIdx == hostIdx) {// 自分がホストの場合
                        for (DataUnit unit : playerList) {
                            if (unit.isCPU || unit.isMy) {
                                continue;
                            }
                            if (!unit.isReceiveShareData) {
                                unit.isDisconnect = true;
                            }
                        }
                    } else { // 自分がホスト以外の場合 ホストが来ているかどうか
                        if (!my.isReceiveShareData) { // 来ていない場合は切断

                            // Host failover: the silent host is dropped, the next human in
                            // playerList order becomes host, and all receipt flags reset since
                            // data from the old host no longer counts. If the new host is this
                            // device, it builds fresh data at once.
                            playerList.get(hostIdx).isDisconnect = true;
                            setHost();
                            for (DataUnit unit : playerList) {
                                unit.isReceiveShareData = false;
                            }
                            if (myIdx == hostIdx) {
                                createGameData();
                            }
                        } else {
                            // Data did arrive from the host, so any human peer that still has not
                            // confirmed is dropped.
                            for (DataUnit unit : playerList) {
                                if (!unit.isMy && !unit.isCPU) {
                                    if (!unit.isReceiveShareData) {
                                        unit.isDisconnect = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // 3秒経過またはCPUのみなら開始可能
                boolean isReady = 3 < sub2 || isCpuOnly;
                // With peers ready, the battle starts on the first pass where sub2 is 4 or more;
                // with no human peers it starts as soon as own data and isInitData2 are set.
                isAllRead = isAllRead && isReady;

                if (isAllRead) {
                    changeScene(SCENE_BATTLE);
                }

                break;
            }
        }

        // 時間になっても完了しなかったゲストは切断
        if (!timeOver && (30 <= subTime)) {
            // At 30 s after boot every human peer is dropped. setHost then finds only this
            // device's unit among the humans, so it becomes host and isCpuOnly turns true; in
            // SCENE_DATA it builds the shared data so the readiness check can pass.
            timeOver = true;
            for (DataUnit unit : playerList) {
                if (!unit.isCPU && !unit.isMy) {
                    unit.isDisconnect = true;
                }
            }
            // 完了しなかったゲストを強制分離
            setHost();

            if (scene == SCENE_DATA) {
                createGameData();
            }
        }
    }

    /***********************************************************************
     * draw
     ***********************************************************************/
    @Override
    public void onDraw(Canvas canvasMain) {
        // Runs on the UI thread under mLock. The canvas is scaled once so all drawing uses the
        // 800x1350 design coordinates; an exception is printed and the rest of that frame is
        // skipped.
        synchronized (mLock) {
        try {
            canvasMain.scale(mScaleX, mScaleY);
            canvasMain.drawRGB(0, 0, 0);

            switch (scene) {
                case SCENE_CONNECT:
                case SCENE_DATA:
                    // In the loading scenes only the activity's loading view is refreshed, and the
                    // connect image cycles its four frames with animation4.
                    drawConnectText(canvasMain);
                    connectImg.draw(animation4, canvasMain, null);
                    break;
                case SCENE_BATTLE:
                    battle.draw(canvasMain);
                    // The banner counter runs down per draw rather than per tick, so its 90 steps
                    // follow the redraw rate.
                    if (mWinPointDrawCount > 0) {
                        mWinPointDrawCount--;
                        drawWinPoint(canvasMain);
                    }
                    connectImg.draw(animation4, canvasMain, null);
                    chatBox.openBtn.draw(canvasMain);  //　常に表示
                    chatBox.draw(canvasMain);
                    itemBox.draw(canvasMain);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    }

    /***********************************************************************
     *
     ***********************************************************************/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored before the battle scene (any scene below 3, including the negative
        // failure scenes) and after release; returning true keeps the gesture's later events
        // coming here.
        if (scene < SCENE_BATTLE || isRelease)
            return true;

        // Screen pixels divided by the scale give design coordinates; with mScaleX 1.35 a touch at
        // x 540 becomes 400.
        float currentX = event.getX() / mScaleX;
        float currentY = event.getY() / mScaleY;
        PointF currentPos = new PointF(currentX, currentY);
        PointF firstPos = mTouchFirst;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchFirst.set(currentX, currentY);
                break;
            case MotionEvent.ACTION_MOVE:
                chatBox.touchMove(firstPos, currentPos);
                itemBox.touchMove(firstPos, currentPos);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release reaches the chat box only while the item box is closed, and the item
                // box and battle only while the chat box is closed; with both closed all three get
                // it, so an open box takes the gesture from the others.
                if (itemBox.isClosed()) {
                    chatBox.touchUp(firstPos, currentPos);
                }
                if (chatBox.isClosed()) {
                    itemBox.touchUp(firstPos, currentPos);
                    battle.touchUp(firstPos, currentPos);
                }
                break;
        }
        return true;

    }

    private void animation() {
        // Called every tick; every 8th tick it steps four wrap-around frame counters with periods
        // 2, 4, 5 and 6 that draw code reads for multi-frame images.
        ++mAnimationCount;
        if (mAnimationCount > ANIMATION_SPD) {
            mAnimationCount = 0;
            if (++animation2 >= 2) animation2 = 0;
            if (++animation4 >= 4) animation4 = 0;
            if (++animation5 >= 5) animation5 = 0;
            if (++animation6 >= 6) animation6 = 0;
        }
    }

    /***********************************************************************
     * 画面初期化中の状態表示
     ***********************************************************************/
    private void drawConnectText(Canvas canvasMain) {
        // Draws nothing on the canvas itself: every tenth draw it pushes each player's state into
        // the activity's loading view. State 1 marks a pending human, 2 ready (own unit only in
        // SCENE_DATA, a CPU once its status is set, a human once it confirmed the shared data), 3
        // disconnected.
        loadingUpDateInterval++;
        if (loadingUpDateInterval < 10) {
            return;
        }
        loadingUpDateInterval = 0;

        TETViewLoading vLoading = activity.viewLoading;

        // Indexes 0 to 3 directly, matching the four units createPlayerDataList builds.
        for (int i = 0; i < 4; i++) {
            DataUnit unit = playerList.get(i);
            if (unit.isMy) {
                if (scene == SCENE_DATA) {
                    vLoading.setPlayerState(unit.idx, 2);
                }
                continue;
            }
            if (unit.isCPU) {
                if (unit.isInit) {
                    vLoading.setPlayerState(unit.idx, 2);
                }
                continue;
            }

            if (unit.isDisconnect) {
                vLoading.setPlayerState(unit.idx, 3);

            } else if (unit.isReceiveShareData) {
                vLoading.setPlayerState(unit.idx, 2);

            } else {
                vLoading.setPlayerState(unit.idx, 1);
            }
        }
    }

    private void drawConnectTextSceneInit(float x, float y, Paint paint0, Canvas canvas) {

        // Writes a text column from y: the image-loading line lands 100 units below y (two 50-unit
        // steps), then one line per human peer, each 50 units lower, reporting disconnected,
        // connected or still connecting in Japanese or English according to activity.JAPAN.
        boolean isJapan = activity.JAPAN;
        float moveY = 50;
        y += moveY;

        StringBuilder sb = new StringBuilder();
        if (isJapan) {
            sb.append("画像データ:");
            if (!isInitData1) {
                sb.append("読み込み中...");
            } else {
                sb.append("OK!");
            }
        } else {
            sb.append("Images:");
            if (!isInitData1) {
                sb.append("now loading...");
            } else {
                sb.append("OK!");
            }
        }
        y += moveY;
        canvas.drawText(sb.toString(), x, y, paint0);

        for (DataUnit unit : allUnitList) {
            if (unit.isCPU || unit.isMy) {
                continue;
            }

            sb = new StringBuilder();
            sb.append(unit.name).append(":");
            if (isJapan) {
                if (unit.isDisconnect) {
                    sb.append("通信切断");
                } else if (unit.isConnect) {
                    sb.append("通信OK!");
                } else {
                    sb.append("通信中...");
                }
            } else {
                if (unit.isDisconnect) {
                    sb.append("disconnect");
                } else if (unit.isConnect) {
                    sb.append("connect OK!");
                } else {
                    sb.append("connecting...");
                }
            }

            y += moveY;
            canvas.drawText(sb.toString(), x, y, paint0);
        }
    }

    private void drawConnectTextSceneData(float x, float y, Paint paint0, Canvas canvas) {

        // Same layout as drawConnectTextSceneInit, but the first line reports whether own shared
        // data and isInitData2 are both set, and each peer line reports its shared-data receipt
        // instead of its connection.
        boolean isJapan = activity.JAPAN;
        float moveY = 50;
        DataUnit my = getMy();

        y += moveY;
        StringBuilder sb = new StringBuilder();
        if (isJapan) {
            sb.append("ゲームデータ:");
            if (my.isReceiveShareData && isInitData2) {
                sb.append("準備完了!");
            } else {
                sb.append("取得中...");
            }
        } else {
            sb.append("Game data:");
            if (my.isReceiveShareData && isInitData2) {
                sb.append("Ready!");
            } else {
                sb.append("getting...");
            }
        }

        y += moveY;
        canvas.drawText(sb.toString(), x, y, paint0);

        for (DataUnit unit : allUnitList) {
            if (unit.isCPU || unit.isMy) {
                continue;
            }

            sb = new StringBuilder();
            sb.append(unit.name).append(":");
            if (isJapan) {
                if (unit.isDisconnect) {
                    sb.append("通信切断");
                } else if (unit.isReceiveShareData) {
                    sb.append("準備完了!");
                } else {
                    sb.append("データ取得中...");
                }
            } else {
                if (unit.isDisconnect) {
                    sb.append("disconnect");
                } else if (unit.isReceiveShareData) {
                    sb.append("Ready!");
                } else {
                    sb.append("data loading...");
                }
            }

            y += moveY;
            canvas.drawText(sb.toString(), x, y, paint0);
        }
    }

    /***********************************************************************
     * ホストの設定
     * ホスト＝CPU以外で切断していない先頭
     ***********************************************************************/
    void setHost() {
        // Every device orders playerList the same way, so they all pick the same host. If no human
        // remains connected, hostIdx keeps its previous value; isCpuOnly is refreshed here, so it
        // changes only when setHost runs.
        for (DataUnit unit : playerList) {
            if (unit.isCPU || unit.isDisconnect)
                continue;

            hostIdx = unit.idx;
            break;
        }
        isCpuOnly = isCpuOnly();
    }

    /***********************************************************************
     * 自分以外が全員CPU かどうか
     ***********************************************************************/
    boolean isCpuOnly() {
        // Own unit is skipped; any human peer that is connected or still pending makes the answer
        // false.
        for (DataUnit unit : playerList) {
            if (!unit.isMy && !unit.isCPU && !unit.isDisconnect)
                return false;
        }
        return true;
    }

    /***********************************************************************
     * 自分の取得
     ***********************************************************************/
    DataUnit getMy() {
        return playerList.get(myIdx);
    }

    /***********************************************************************
     * ホストの取得
     ***********************************************************************/
    DataUnit getHost() {
        return playerList.get(hostIdx);
    }

    /***********************************************************************
     * 自分がホストかどうか
     ***********************************************************************/
    boolean isHost() {
        return myIdx == hostIdx;
    }

    /***********************************************************************
     * 対象ユーザの取得
     ***********************************************************************/
    DataUnit getUnit(int teamId, int idx) {
        // Any teamId other than 0 selects the enemy list.
        if (teamId == 0) {
            return playerList.get(idx);
        } else {
            return enemyList.get(idx);
        }
    }

    /***********************************************************************
     * ユニットリストの取得
     ***********************************************************************/
    ArrayList<DataUnit> getUnitList(int teamId) {
        // Same teamId rule as getUnit; setCpuData uses it to resolve the team of each received
        // record.
        if (teamId == 0) {
            return playerList;
        } else {
            return enemyList;
        }
    }

    MainView(MainActivity activity) {
        // Order matters: both lists must exist before changeScene(SCENE_CONNECT), whose async
        // status chain indexes allUnitList.
        super(activity);
        this.activity = activity;
        setClickable(true);

        // データ作成
        playerList = createPlayerDataList();
        enemyList = createEnemyDataList();

        // リスト作り直し
        ArrayList<DataUnit> list = new ArrayList<>(8);
        // Players go in before enemies, so allUnitList indices 0-3 are playerList and 4-7
        // enemyList, the same numbering backEA types 0-7 use.
        for (DataUnit unit : playerList) {
            list.add(unit);
        }
        for (DataUnit unit : enemyList) {
            list.add(unit);
        }
        allUnitList = list;

        // 画面遷移開始
        changeScene(SCENE_CONNECT);
    }

    /***********************************************************************
     * 取得したステータスを設定
     ***********************************************************************/
    void setStatus(DataUnit unit, String param) {
        // Fills a unit from its status JSON. Units without a server id (userId 0 or less) and
        // units already set are left alone, so a repeated reply cannot overwrite stats. Each field
        // is copied only when present and non-null, and the name is cut to 10 characters. isInit
        // turns true only if parsing reaches the end; a bad reply shows a stack trace and leaves
        // it false.
        Util.log("ステータスゲット SET  KIND= " + unit.kind + "IDX" + unit.idx);

        if (unit.userId <= 0) {
            return;
        }

        // 既に設定済みの場合は何もしない
        if (unit.isInit) {
            return;
        }

        try {
            JSONObject json = new JSONObject(param);

            if (!json.isNull("name")) {
                String name = Util.encodeString(json.getString("name"));
                unit.name = name.length() > 10 ? name.substring(0, 10) : name;
            }

            if (!json.isNull("hp")) {
                unit.hp = json.getInt("hp");
                unit.maxHp = unit.hp;
            }

            if (!json.isNull("str")) {
                unit.atk = json.getInt("str");
            }

            if (!json.isNull("def")) {
                unit.def = json.getInt("def");
            }

            if (!json.isNull("agi")) {
                unit.agi = json.getInt("agi");
            }

            if (!json.isNull("char_id")) {
                // char_id gets '-' replaced by '_' and a leading 'c', so "3-1" becomes "c3_1";
                // loadChrImg appends _0 to _4 to find the frame drawables.
                String ret = json.getString("char_id");
                unit.chrImgName = "c" + ret.replace("-", "_");
            }

            if (!json.isNull("ouen_str")) {
                unit.supportAtk = json.getInt("ouen_str");
            }
            if (!json.isNull("ouen_def")) {
                unit.supportDef = json.getInt("ouen_def");
            }
            if (!json.isNull("ouen_agi")) {
                unit.supportAgi = json.getInt("ouen_agi");
            }

            if (!json.isNull("item_str")) {
                unit.itemAtk = json.getInt("item_str");
            }
            if (!json.isNull("item_def")) {
                unit.itemDef = json.getInt("item_def");
            }
            if (!json.isNull("item_agi")) {
                unit.itemAgi = json.getInt("item_agi");
            }

            if (!json.isNull("deck")) {
                unit.deckInfo = json.getString("deck");
            }

            // Only the own unit's reply sets resultId.
            if (unit.isMy && !json.isNull("game_id")) {
                resultId = json.getInt("game_id");
            }

            unit.isInit = true;
            Util.log("ステータスゲット KIND " + unit.kind + " IDX " + unit.idx + " " + unit.name);

            TETViewLoading vLoad = activity.viewLoading;
            // kind 0 fills a player slot of the loading view and kind 1 an enemy slot; a CPU
            // player is marked ready at once since it needs no connection.
            switch (unit.kind) {
                case 0:
                    vLoad.setPlayerName(unit.idx, unit.name);
                    vLoad.setPlayerImg(unit.idx, unit.chrImgName);

                    if (unit.isCPU) {
                        vLoad.setPlayerState(unit.idx, 2);
                    }
                    break;
                case 1:
                    vLoad.setEnemyName(unit.idx, unit.name);
                    vLoad.setEnemyImg(unit.idx, unit.chrImgName);
                    break;
            }

        } catch (Exception e) {
            activity.showStackTraceDialog(e);
        }
    }

    /***********************************************************************
     * プレイヤー全員分のユニットデータ作成
     ***********************************************************************/
    private ArrayList<DataUnit> createPlayerDataList() {
        // Builds the four player units from the activity's per-slot arrays. A slot counts as CPU
        // when flagged in isCpu or when its global IP is null, "0" or empty. The units are then
        // reordered by ascending userId so every device holds the same order and idx values.
        ArrayList<DataUnit> list = new ArrayList<>(4);
        int idArray[] = new int[4];
        int cpuArray[] = activity.isCpu;
        DataUnit[] tmpArray = new DataUnit[4];
        boolean firstCpuOnly = true;

        for (int i = 0; i < 4; i++) {
            DataUnit unit = new DataUnit();
            unit.kind = 0;
            unit.userId = activity.userId[i];
            unit.globalIp = activity.globalIp[i];
            unit.localIp = activity.localIp[i];
            unit.portNum = activity.portNum[i];

            String globalIp = unit.globalIp;
            if (cpuArray[i] == 1 || globalIp == null || "0".equals(globalIp) || "".equals(globalIp)) {
                unit.isCPU = true;
            }
            tmpArray[i] = unit;
            idArray[i] = activity.userId[i];
        }
        Arrays.sort(idArray);
        for (int id : idArray) {
            for (int i = 0; i < 4; i++) {
                DataUnit unit = tmpArray[i];
                if (unit.userId == id) {
                    list.add(unit);
                }
            }
        }

        // The user id in slot 0 is taken as this device's own; its unit is flagged isMy, and the
        // first human in sorted order becomes the initial host.
        int myId = activity.userId[0];
        // 自分とホストを設定
        int host = -1; // ホストのIDX
        int my = -1; // 自分のIDX
        for (int i = 0; i < 4; i++) {
            DataUnit unit = list.get(i);
            unit.idx = i;
            if (!unit.isCPU) {
                if (unit.userId == myId) {
                    unit.isMy = true;
                    my = i;
                }

                if (host == -1) {
                    host = i;
                }
            }
        }

        hostIdx = host;
        myIdx = my;

        // 接続先アドレス作成
        DataUnit myUnit = list.get(my);
        // Every unit gets empty send and receive lists, but only human peers get an address: a
        // peer sharing this device's global IP is reached at its local IP, anyone else at the
        // global one. A failed lookup is ignored and leaves inetAddress unset. Any such peer
        // clears isCpuOnly.
        for (DataUnit unit : list) {
            unit.sendDataList = new ArrayList<>();
            unit.reDataList = new ArrayList<>();

            if (unit.isCPU || (unit.idx == my)) {
                continue;
            }
            firstCpuOnly = false;

            try {
                if (myUnit.globalIp.equals(unit.globalIp)) {
                    unit.inetAddress = InetAddress.getByName(unit.localIp);
                } else {
                    unit.inetAddress = InetAddress.getByName(unit.globalIp);
                }
            } catch (Exception e) {
            }
        }

        isCpuOnly = firstCpuOnly;
        return list;
    }

    /***********************************************************************
     * 敵全員分のユニットデータ作成
     ***********************************************************************/
    private ArrayList<DataUnit> createEnemyDataList() {
        // Enemies are always CPU units of kind 1, ordered by ascending id. Arrays.sort works on
        // the activity's enemyId array itself, so that array is left sorted as well.
        ArrayList<DataUnit> list = new ArrayList<>(4);
        int idArray[] = activity.enemyId;
        Arrays.sort(idArray);

        for (int i = 0; i < 4; i++) {
            DataUnit unit = new DataUnit();
            unit.kind = 1;
            unit.idx = i;
            unit.userId = idArray[i];
            unit.isCPU = true;
            list.add(unit);
        }
        return list;
    }

    /***********************************************************************
     * 全ユニットの表示用データ作成
     ***********************************************************************/
    private void initUnitData() {
        // Runs inside initData1 on a worker thread. Builds per-unit labels, ten status icons,
        // shields and speech bubbles; each bitmap is decoded once and shared by all units, while
        // every unit gets its own DataImg and DataLabel wrappers.
        initUnitGauge();

        MainActivity act = activity;
        Resources res = act.getResources();
        Paint talkPaint;

        Paint namePaint = createPaint(15, 0xFFFFFFFF);
        Paint nameStrokePaint = createPaintStroke(15, 0xFF000000, 3f);

        Bitmap takBmp = BitmapFactory.decodeResource(res, act.getId("tak", "drawable"));

        talkPaint = createPaint(22, 0xFFFFFFFF);

        Bitmap bmp1 = BitmapFactory.decodeResource(res, act.getId("icon_dark1", "drawable"));
        Bitmap bmp2 = BitmapFactory.decodeResource(res, act.getId("icon_dark2", "drawable"));

        Bitmap bmp3 = BitmapFactory.decodeResource(res, act.getId("icon_poison1", "drawable"));
        Bitmap bmp4 = BitmapFactory.decodeResource(res, act.getId("icon_poison2", "drawable"));

        Bitmap bmp5 = BitmapFactory.decodeResource(res, act.getId("icon_rev1", "drawable"));
        Bitmap bmp6 = BitmapFactory.decodeResource(res, act.getId("icon_rev2", "drawable"));

        Bitmap bmp7 = BitmapFactory.decodeResource(res, act.getId("icon_kyuso1", "drawable"));
        Bitmap bmp8 = BitmapFactory.decodeResource(res, act.getId("icon_kyuso2", "drawable"));

        Bitmap bmp9 = BitmapFactory.decodeResource(res, act.getId("icon_down", "drawable"));

        Bitmap bmp10 = BitmapFactory.decodeResource(res, act.getId("icon_act", "drawable"));

        ArrayList<DataImg> bmpList = new ArrayList<>(10);
        String deathStr;
        String disconnectStr;
        if (act.JAPAN) {
            deathStr = "戦闘不能";
            disconnectStr = "回線切断";
        } else {
            deathStr = "Dead";
            disconnectStr = "Disconnect";
        }

        Paint deathPaint = createPaint(15, 0xFFFF0000);
        Paint deathStrokePaint = createPaintStroke(15, 0xFF000000, 3f);

        for (DataUnit unit : allUnitList) {

            DataLabel nameLabel = new DataLabel();
            nameLabel.paint = namePaint;
            nameLabel.paintStroke = nameStrokePaint;
            unit.nameLabel = nameLabel;

            DataLabel cpuLabel = new DataLabel();
            cpuLabel.paint = namePaint;
            cpuLabel.paintStroke = nameStrokePaint;
            cpuLabel.setTextCenter("CPU", 70, -4);
            unit.cpuLabel = cpuLabel;

            unit.actionList = new ArrayList<>();

            unit.width = 140;
            unit.height = 140;
            unit.chrRect = new RectF();

            unit.dmgLabelList = new ArrayList<>();

            float posX;
            // Status icons are placed at x 130 on players and x -16 on enemies.
            if (unit.kind == 0) {
                posX = 130;
            } else {
                posX = -16;
            }

            // bmpList is cleared and refilled for each unit with new DataImg objects, so no two
            // units share an icon object; only the list order matters for the assignments below.
            bmpList.clear();
            Bitmap[] bmpArray = {bmp1, bmp2, bmp3, bmp4, bmp5, bmp6, bmp7, bmp8, bmp9, bmp10};
            for (Bitmap bmp : bmpArray) {
                DataImg bmpImage = new DataImg(bmp);
                bmpImage.setPos(posX, 0);
                bmpImage.setSize(26, 26);
                bmpList.add(bmpImage);
            }

            unit.iconDark1 = bmpList.get(0);
            unit.iconDark2 = bmpList.get(1);
            unit.iconPoison1 = bmpList.get(2);
            unit.iconPoison2 = bmpList.get(3);
            unit.iconRevive1 = bmpList.get(4);
            unit.iconRevive2 = bmpList.get(5);
            unit.iconRat1 = bmpList.get(6);
            unit.iconRat2 = bmpList.get(7);
            unit.iconChange = bmpList.get(8);
            unit.iconActSpdUp = bmpList.get(9);

            DataLabel deathLabel = new DataLabel();
            deathLabel.paint = deathPaint;
            deathLabel.paintStroke = deathStrokePaint;
            deathLabel.setTextCenter(deathStr, 70, 90);
            unit.deathLabel = deathLabel;

            DataLabel disconnectLabel = new DataLabel();
            disconnectLabel.paint = deathPaint;
            disconnectLabel.paintStroke = deathStrokePaint;
            disconnectLabel.setTextCenter(disconnectStr, 70, 90);
            unit.disconnectLabel = disconnectLabel;
        }

        // シールドとして画像読み込み
        Bitmap defBmp1 = BitmapFactory.decodeResource(res, act.getId("def_effect", "drawable"));
        Bitmap defBmp2 = BitmapFactory.decodeResource(res, act.getId("def_effect2_1", "drawable"));

        Paint paint2 = new Paint();
        paint2.setAlpha(150);

        // プレイヤー
        for (DataUnit unit : playerList) {
            ArrayList<DataImg> shieldImgList = new ArrayList<>();

            DataImg shieldImg = new DataImg(defBmp1);
            shieldImg.setPos(-20, 15);
            shieldImg.setSize(86, 110);
            shieldImg.paintDefault = paint2;
            shieldImgList.add(shieldImg);

            shieldImg = new DataImg(defBmp2);
            shieldImg.setPos(-20, 7);
            shieldImg.setSize(66, 126);
            shieldImg.paintDefault = paint2;
            shieldImgList.add(shieldImg);

            unit.shieldImgList = shieldImgList;
            unit.talkBackImg = new DataImg(takBmp);
            unit.talkLabel = new DataLabel();
            unit.talkLabel.paint = talkPaint;

            DataImg itemTalkBackImg = new DataImg(takBmp);
            itemTalkBackImg.setPos(20, -25);
            itemTalkBackImg.setSize(100, 84);
            unit.itemTalkBackImg = itemTalkBackImg;

            DataImg itemTalkIconImg = new DataImg();
            itemTalkIconImg.setPos(30, -20);
            itemTalkIconImg.setSize(80, 67);
            unit.itemTalkIconImg = itemTalkIconImg;
        }

        // 左右反転
        Matrix matrix = new Matrix();
        // Enemy shield and bubble bitmaps are mirrored copies made with a -1 horizontal scale, and
        // their shields sit at x 80 and 100 instead of -20.
        matrix.preScale(-1f, 1f);
        Bitmap defBmp3 = Bitmap.createBitmap(defBmp1, 0, 0, defBmp1.getWidth(), defBmp1.getHeight(), matrix, true);
        Bitmap defBmp4 = Bitmap.createBitmap(defBmp2, 0, 0, defBmp2.getWidth(), defBmp2.getHeight(), matrix, true);
        Bitmap takBmp2 = Bitmap.createBitmap(takBmp, 0, 0, takBmp.getWidth(), takBmp.getHeight(), matrix, true);

        // シールド
        // 敵のプレイヤー
        for (DataUnit unit : enemyList) {
            ArrayList<DataImg> shieldImgList = new ArrayList<>();

            DataImg shieldImg = new DataImg(defBmp3);
            shieldImg.setPos(80, 15);
            shieldImg.setSize(86, 110);
            shieldImg.paintDefault = paint2;
            shieldImgList.add(shieldImg);

            shieldImg = new DataImg(defBmp4);
            shieldImg.setPos(100, 7);
            shieldImg.setSize(66, 126);
            shieldImg.paintDefault = paint2;
            shieldImgList.add(shieldImg);

            unit.shieldImgList = shieldImgList;

            unit.talkBackImg = new DataImg(takBmp2);
            unit.talkLabel = new DataLabel();
            unit.talkLabel.paint = talkPaint;

            DataImg itemTalkBackImg = new DataImg(takBmp2);
            itemTalkBackImg.setPos(20, -25);
            itemTalkBackImg.setSize(100, 84);
            unit.itemTalkBackImg = itemTalkBackImg;

            DataImg itemTalkIconImg = new DataImg();
            itemTalkIconImg.setPos(30, -20);
            itemTalkIconImg.setSize(80, 67);
            unit.itemTalkIconImg = itemTalkIconImg;
        }

        // Only this device's unit gets the arrow marker.
        Bitmap arrowBmp1 = BitmapFactory.decodeResource(res, act.getId("arrow", "drawable"));
        DataImg arrowImg = new DataImg(arrowBmp1);
        arrowImg.setPos(50, -40);
        arrowImg.setSize(40, 40);
        getMy().myIdxImg = arrowImg;
    }

    /***********************************************************************
     * プレイヤー全員分のユニットゲージ作成
     ***********************************************************************/
    private void initUnitGauge() {
        // Three gauges per unit share six decoded bitmaps: HP, whose maximum is set later from
        // maxHp in initUnitData2, plus skill and action, both on a 0-1000 scale and starting
        // empty.
        MainActivity act = activity;
        Resources res = act.getResources();

        Bitmap hpBack = BitmapFactory.decodeResource(res, act.getId("hp_bar2", "drawable"));
        Bitmap hpFront = BitmapFactory.decodeResource(res, act.getId("hp_bar", "drawable"));

        Bitmap sklBack = BitmapFactory.decodeResource(res, act.getId("skill_bar2_coop", "drawable"));
        Bitmap sklFront = BitmapFactory.decodeResource(res, act.getId("skill_bar_coop", "drawable"));

        Bitmap actBack = BitmapFactory.decodeResource(res, act.getId("action_bar2", "drawable"));
        Bitmap actFront = BitmapFactory.decodeResource(res, act.getId("action_bar", "drawable"));

        int numColor = Color.rgb(0, 80, 0);
        Paint hpNumPaint = createPaint(20, 0xFFFFFFFF);
        Paint hpNumPaintStroke = createPaintStroke(20, numColor, 4);

        for (DataUnit unit : allUnitList) {

            // HPゲージ
            DataLabel label1 = new DataLabel();
            label1.paint = hpNumPaint;
            label1.paintStroke = hpNumPaintStroke;

            DataGauge hpGauge = new DataGauge(hpBack, hpFront);
            hpGauge.numLabel = label1;
            hpGauge.setPos(20, 130);
            hpGauge.setSize(100, 15);
            unit.hpGauge = hpGauge;

            // スキルゲージ
            DataGauge sklGauge = new DataGauge(sklBack, sklFront);
            sklGauge.setPos(20, 146);
            sklGauge.setSize(100, 15);
            sklGauge.maxNum = 1000;
            sklGauge.setNum(0);
            unit.sklGauge = sklGauge;

            // アクションゲージ
            DataGauge actGauge = new DataGauge(actBack, actFront);
            actGauge.setPos(20, -14);
            actGauge.setSize(100, 16);
            actGauge.maxNum = 1000;
            actGauge.setNum(0);
            unit.actGauge = actGauge;
        }
    }

    /***********************************************************************
     * 開始直前のユニットデータ設定
     ***********************************************************************/
    private void initUnitData2() {

        // アイテムリスト作成
        for (DataUnit unit : allUnitList) {
            // Battle-start setup; it reads each unit's final deckInfo, chrImgName and stats, which
            // are in place only after the shared data has been applied.
            createItemNumList(unit);
        }

        // 画像読み込み
        loadChrImg(allUnitList);

        // 行動速度設定
        float agiAll = 0;
        for (DataUnit unit : allUnitList) {
            agiAll += unit.agi;
        }

        // Average agility over all eight units; each unit's action gain is 10 times its share of
        // that average, clamped to 8..12. With an average of 50: agi 60 gives 12, agi 50 gives 10,
        // agi 30 gives 6, raised to 8.
        float agiAvg = agiAll / 8;

        for (DataUnit unit : allUnitList) {
            unit.nameLabel.setTextCenter(unit.name, 70, 110);

            unit.hpGauge.maxNum = unit.maxHp;
            unit.hpGauge.setNumHpGauge(unit.hp);

            // 1000を上限とした実数
            float actSpd = (10 * (unit.agi / agiAvg)); // 素早さに応じた加算

            if (actSpd < 8) {
                actSpd = 8;
            } else if (12 < actSpd) {
                actSpd = 12;
            }
            unit.actValPlus = actSpd;

            // Every unit gets the same skill gain per step.
            unit.sklValPlus = 1.2f;
        }
    }

    /***********************************************************************
     * アイテムリスト作成
     ***********************************************************************/
    private void createItemNumList(DataUnit unit) {
        // Builds unit.itemNumList. Units with a server id use their deck string, split on '-',
        // with empty parts skipped and ids mapped by itemBox.getItemNum, dropping non-positive
        // results; other units draw five distinct items at random. The result lists strong items
        // first, then the rest, each group keeping its order.
        ArrayList<Integer> bmpList = new ArrayList<>();
        unit.itemNumList = bmpList;

        ArrayList<Integer> idxList = new ArrayList<>();

        if (unit.userId > 0) {
            String[] a0 = unit.deckInfo.split("-");
            for (String id : a0) {
                if (id.equals(""))
                    continue;

                int itemId = itemBox.getItemNum(id);

                if (itemId > 0) {
                    idxList.add(itemId);
                }
            }
        } else {  //  CPUはランダムでアイテム設定
            ArrayList<Integer> cpuItemList = new ArrayList<>();
            Random wRand = new Random();

            // 重複なしで5つ設定
            for (int i = 0; i < 5; i++) {

                int item = 0;
                // randomItemW has eight possible values, so the retry loop for five distinct items
                // always ends.
                while (true) {
                    item = randomItemW(wRand);
                    boolean isCheckOk = false;

                    for (int item2 : cpuItemList) {
                        if (item == item2) {
                            isCheckOk = true;
                        }
                    }

                    // 重複が無ければループを抜け登録
                    if (!isCheckOk) {
                        break;
                    }
                }
                idxList.add(item);
                cpuItemList.add(item);
            }
        }

        // Example: [3, 2, 5, 4] becomes [2, 4, 3, 5]. Randomly drawn CPU items are all odd values
        // outside isStrongItem's set, so for those units the order is unchanged.
        for (int val : idxList) {
            if (isStrongItem(val)) {
                bmpList.add(val);
            }
        }

        for (int val : idxList) {
            if (!isStrongItem(val)) {
                bmpList.add(val);
            }
        }
    }

    private int randomItemW(Random wRand) {
        // Maps a uniform draw of 0 to 7 onto one of eight item numbers, each with probability 1/8.
        int rand = wRand.nextInt(8);
        int item = 0;

        switch (rand) {
            case 0:
                item = 1;
                break;
            case 1:
                item = 3;
                break;
            case 2:
                item = 5;
                break;
            case 3:
                item = 7;
                break;
            case 4:
                item = 9;
                break;
            case 5:
                item = 11;
                break;
            case 6:
                item = 13;
                break;
            default:
                item = 17;
        }
        return item;
    }

    /***********************************************************************
     * キャラ画像読み込み
     ***********************************************************************/
    private void loadChrImg(ArrayList<DataUnit> list) {
        // Loads the five frames chrImgName_0 to _4 for each unit. Enemy frames are mirrored and
        // the unmirrored originals recycled. Players get a mirrored copy of frame 0 for the status
        // screen and the own unit also keeps the plain frame 0; enemies reuse their already
        // mirrored frame 0. Any exception switches the unit to the default image name and i--
        // repeats the same unit with it.
        Resources res = activity.getResources();

        // 左右反転
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);

        // リストのサイズ内でループ
        for (int i = 0; i < list.size(); i++) {
            DataUnit unit = list.get(i);
            try {
                // アニメーションは _0 〜 _4 の5枚
                int chrId[] = new int[5];
                for (int j = 0; j < 5; j++) {
                    String name = unit.chrImgName;
                    chrId[j] = res.getIdentifier(name + "_" + j, "drawable", activity.getPackageName());
                }
                Bitmap[] bmpArray = new Bitmap[5];
                for (int j = 0; j < 5; j++) {
                    bmpArray[j] = BitmapFactory.decodeResource(res, chrId[j]);
                }

                // 敵プレイヤーを左右反転
                if (unit.kind == 1) {
                    for (int j = 0; j < 5; j++) {
                        Bitmap bmp0 = bmpArray[j];
                        Bitmap bmp1 = Bitmap.createBitmap(bmp0, 0, 0, bmp0.getWidth(), bmp0.getHeight(), matrix, true);
                        bmp0.recycle();
                        bmpArray[j] = bmp1;
                    }
                }

                unit.setBmp(bmpArray);
                unit.setSize(180, 180);

                // ステータス画面用 画像
                if (unit.kind == 0) {
                    Bitmap bmp1 = bmpArray[0];
                    Bitmap bmp2 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
                    unit.statusChrBmp = bmp2;
                    if (unit.idx == myIdx) {
                        unit.statusMyBmp = bmp1;
                    }
                } else {
                    unit.statusChrBmp = bmpArray[0];
                }
            } catch (Exception e) {
                // 読み込めない場合は既定の画像で再試行
                unit.chrImgName = "c1_1";
                i--;
            }
        }

    }

    /***********************************************************************
     * ホストが作成
     ***********************************************************************/
    String createCpuData() {

        // Player records come before enemy records; setCpuData does not depend on this order since
        // each record carries its team and index.
        String str1 = createCpuData(playerList);
        String str2 = createCpuData(enemyList);

        return str1 + str2;
    }

    /***********************************************************************
     * ステータス設定エラーの場合、このデータから設定
     ***********************************************************************/
    private String createCpuData(ArrayList<DataUnit> list) {
        // Generated CPU stats are centred on the average of this list's units that have a server
        // id. If none has one, 0/0 gives NaN and Math.round(NaN) returns 0, so every average drops
        // to checkAverage's floor.
        StringBuilder sb = new StringBuilder();
        float count = 0;
        float hp = 0;
        float atk = 0;
        float def = 0;
        float agi = 0;

        for (DataUnit unit : list) {
            if (unit.userId > 0) {
                count++;
                hp += unit.hp;
                atk += unit.atk;
                def += unit.def;
                agi += unit.agi;
            }
        }

        int hpAvg = Math.round(hp / count);
        int atkAvg = Math.round(atk / count);
        int defAvg = Math.round(def / count);
        int agiAvg = Math.round(agi / count);

        // 自分の基準で補正
        DataUnit my = getMy();
        // Each average is raised to at least 60% of this device's own stat; own hp 500 lifts an hp
        // average of 250 to 300.
        hpAvg = checkAverage(hpAvg, my.hp);
        atkAvg = checkAverage(atkAvg, my.atk);
        defAvg = checkAverage(defAvg, my.def);
        agiAvg = checkAverage(agiAvg, my.agi);

        // The random spread is a tenth of each average, at least 2. A generated stat is the
        // average plus or minus 1..spread, never the average itself: an hp average of 300 gives
        // 270-299 or 301-330.
        int hpPlus = hpAvg / 10;
        if (hpPlus < 2) hpPlus = 2;
        int atkPlus = atkAvg / 10;
        if (atkPlus < 2) atkPlus = 2;
        int defPlus = defAvg / 10;
        if (defPlus < 2) defPlus = 2;
        int agiPlus = agiAvg / 10;
        if (agiPlus < 2) agiPlus = 2;

        String cName = null;
        int cpuNum = 1;
        // Only CPU units are written to the record; human players send nothing here.
        for (DataUnit unit : list) {
            if (!unit.isCPU)
                continue;

            int teamId = unit.kind;
            int idx = unit.idx;

            String name = null;
            String hpStr = null;
            String atkStr = null;
            String defStr = null;
            String agiStr = null;
            String chrName = null;

            int supportAtk = 0;
            int supportDef = 0;
            int supportAgi = 0;

            int itemAtk = 0;
            int itemDef = 0;
            int itemAgi = 0;

            String deckInfo = "-";

            // A CPU without a server id gets "CPU n" or "ENEMY n" with n restarting at 1 for each
            // list, randomized stats, zero bonuses and deck "-"; one with a server id copies its
            // fetched stats and deck.
            if (unit.userId <= 0) {
                if (unit.kind == 0) {
                    name = "CPU " + cpuNum;
                } else {
                    name = "ENEMY " + cpuNum;
                }

                cpuNum++;
                int hpRand = new Random().nextInt(hpPlus) + 1;
                if ((0 == new Random().nextInt(2))) {
                    hpRand = -hpRand;
                }
                int hp2 = hpAvg + hpRand;
                hpStr = String.valueOf(hp2);

                int atkRand = new Random().nextInt(atkPlus) + 1;
                if ((0 == new Random().nextInt(2))) {
                    atkRand = -atkRand;
                }
                int atk2 = atkAvg + atkRand;
                atkStr = String.valueOf(atk2);

                int defRand = new Random().nextInt(defPlus) + 1;
                if ((0 == new Random().nextInt(2))) {
                    defRand = -defRand;
                }
                int def2 = defAvg + defRand;
                defStr = String.valueOf(def2);

                int agiRand = new Random().nextInt(agiPlus) + 1;
                if ((0 == new Random().nextInt(2))) {
                    agiRand = -agiRand;
                }
                int agi2 = agiAvg + agiRand;
                agiStr = String.valueOf(agi2);

                // Picks image names from c1_1 to c23_2 until one differs from the current
                // chrImgName of all four units in this list.
                while (true) {
                    int rand0 = new Random().nextInt(23) + 1;
                    int rand1 = new Random().nextInt(2) + 1;
                    cName = "c" + rand0 + "_" + rand1;

                    boolean isOk = true;

                    for (int i = 0; i < 4; i++) {
                        DataUnit unit0 = list.get(i);
                        if (cName.equals(unit0.chrImgName)) {
                            isOk = false;
                        }
                    }
                    if (isOk) {
                        chrName = cName;
                        break;
                    }
                }

            } else {
                name = unit.name;
                hpStr = String.valueOf(unit.hp);
                atkStr = String.valueOf(unit.atk);
                defStr = String.valueOf(unit.def);
                agiStr = String.valueOf(unit.agi);
                chrName = unit.chrImgName;

                supportAtk = unit.supportAtk;
                supportDef = unit.supportDef;
                supportAgi = unit.supportAgi;

                itemAtk = unit.itemAtk;
                itemDef = unit.itemDef;
                itemAgi = unit.itemAgi;

                deckInfo = unit.deckInfo;
            }
            // Record layout: leading comma, team, idx, name, hp, atk, def, agi, image name, three
            // support and three item bonuses, deck, then the DATA marker setCpuData splits on.
            sb.append("," + teamId + "," + idx + "," + name + "," + hpStr + "," + atkStr + "," + defStr + "," + agiStr + "," + chrName + "," + supportAtk + "," + supportDef + "," + supportAgi + "," + itemAtk + "," + itemDef + "," + itemAgi + "," + deckInfo + "," + "DATA");
        }
        return sb.toString();
    }

    /***********************************************************************
     * 受け取ったデータから設定
     ***********************************************************************/
    void setCpuData(String data) {
        // Applies records from createCpuData, whether built here or received from the host.
        // Splitting on DATA gives one chunk per record; the leading comma leaves field 0 empty, so
        // team and index are fields 1 and 2. Chunks that are too short, have non-numeric team or
        // index, or an index out of range are skipped; the trailing empty chunk drops out this
        // way.
        if (data == null || !data.contains("DATA"))
            return;

        String[] str0 = data.split("DATA");
        for (String cpuData : str0) {
            String[] a0 = cpuData.split(",");
            if (a0.length < 3)
                continue;
            int teamId;
            int idx;
            try {
                teamId = Integer.parseInt(a0[1]);
                idx = Integer.parseInt(a0[2]);
            } catch (NumberFormatException e) {
                continue;
            }

            ArrayList<DataUnit> unitList = getUnitList(teamId);
            if (idx < 0 || idx >= unitList.size())
                continue;
            DataUnit unit = unitList.get(idx);
            try {
                unit.name = a0[3];
                unit.hp = Integer.parseInt(a0[4]);
                unit.maxHp = unit.hp;
                unit.atk = Integer.parseInt(a0[5]);
                unit.def = Integer.parseInt(a0[6]);
                unit.agi = Integer.parseInt(a0[7]);
                unit.chrImgName = a0[8];
                unit.supportAtk = Integer.parseInt(a0[9]);
                unit.supportDef = Integer.parseInt(a0[10]);
                unit.supportAgi = Integer.parseInt(a0[11]);
                unit.itemAtk = Integer.parseInt(a0[12]);
                unit.itemDef = Integer.parseInt(a0[13]);
                unit.itemAgi = Integer.parseInt(a0[14]);
                unit.deckInfo = a0[15];
            } catch (Exception e) {
                // If a later field is missing or not a number, fields parsed before the failure
                // stay set and the unit then gets name ERROR, hp 1 and atk 999999; maxHp is not
                // touched by this fallback.
                unit.name = "ERROR";
                unit.hp = 1;
                unit.atk = 999999;
            }

            Util.log("CPU SET== " + unit.name);
        }
    }

    private void drawWinPoint(Canvas canvas) {
        // During the last 30 of the 90 draws the alpha drops by 10 per draw from 255, reaching 0
        // on the 26th step. All banner images share the Paint made in initWinPointInfo, so they
        // fade together. The side pair is drawn only for a strong win point and alternates frames
        // with animation2.
        Paint paint0;

        if (mWinPointDrawCount < 30) {
            paint0 = mWinBackImg.paintDefault;
            int alpha1 = paint0.getAlpha();
            if (alpha1 > 0) {
                alpha1 -= 10;
                if (alpha1 < 0) alpha1 = 0;
                paint0.setAlpha(alpha1);
            }
        }
        mWinBackImg.draw(canvas);
        mWinMsgImg.draw(canvas);
        mWinPointImg.draw(canvas);

        for (DataImg img : mWinNumImg) {
            img.draw(canvas);
        }

        if (mWinPointStrong) {
            mWinLeftImg.draw(animation2, canvas);
            mWinRightImg.draw(animation2, canvas);
        }
    }

    /***********************************************************************
     * 初期データ作成
     ***********************************************************************/
    private void initData1() {
        // One-time setup run on a worker thread as async type 21: text and darkening paints,
        // win-point images, unit graphics, sound, and the chat and item boxes; battle already
        // exists from changeScene(1). postEA sets isInitData1 when it finishes, which the connect
        // scene waits for.
        Paint connectTextIng = new Paint(Paint.ANTI_ALIAS_FLAG);
        connectTextIng.setColor(Color.rgb(255, 255, 255));
        connectTextIng.setTextSize(36);
        connectTextIng.setTypeface(Typeface.DEFAULT_BOLD);
        mConnectTextPaint = connectTextIng;

        // Multiplies each colour channel by 0x44/0xFF, about 27%, and adds nothing, giving a
        // darkening paint.
        LightingColorFilter lighting = new LightingColorFilter(0x444444, 0);
        paintDark = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDark.setColorFilter(lighting);

        initWinPointInfo();

        initUnitData();

        sound = new LibSound(this);

        chatBox = new GameChatBox(this);
        itemBox = new GameItemBox(this);

        chatBox.initData();
        itemBox.initData();
        battle.initData();
    }

    /***********************************************************************
     * 勝利ポイント関連
     ***********************************************************************/
    private void initWinPointInfo() {

        // Builds the win-point banner: background, message, unit label (Japanese or English
        // image), two two-frame side animations used only when the point is 300 or more, and one
        // image per decimal digit.
        boolean isJapan = activity.JAPAN;

        MainActivity act = activity;
        Resources res = act.getResources();

        int winPoint = activity.winPoint;
        if (winPoint >= 300) {
            mWinPointStrong = true;
        }

        Paint paint0 = new Paint(Paint.ANTI_ALIAS_FLAG);

        Bitmap bmp = BitmapFactory.decodeResource(res, act.getId("point_back", "drawable"));
        DataImg image = new DataImg(bmp);
        image.setPos(30, 10);
        image.setSize(740, 120);
        image.paintDefault = paint0;
        mWinBackImg = image;

        if (isJapan) {
            bmp = BitmapFactory.decodeResource(res, act.getId("point_text0", "drawable"));
        } else {
            bmp = BitmapFactory.decodeResource(res, act.getId("point_text0_en", "drawable"));
        }
        image = new DataImg(bmp);
        image.setSize(293, 30);
        image.setPos(124, 55);
        image.paintDefault = paint0;
        mWinMsgImg = image;

        if (isJapan) {
            bmp = BitmapFactory.decodeResource(res, act.getId("point_text1", "drawable"));
            image = new DataImg(bmp);
            image.setSize(52, 30);
            image.setPos(571, 55);
        } else {
            bmp = BitmapFactory.decodeResource(res, act.getId("point_text1_en", "drawable"));
            image = new DataImg(bmp);
            image.setSize(108, 30);
            image.setPos(571, 55);
        }
        image.paintDefault = paint0;
        mWinPointImg = image;

        // 左アニメ
        Bitmap[] bmpArray = new Bitmap[2];
        bmp = BitmapFactory.decodeResource(res, act.getId("f1", "drawable"));
        bmpArray[0] = bmp;
        bmp = BitmapFactory.decodeResource(res, act.getId("f2", "drawable"));
        bmpArray[1] = bmp;
        DataImg image2 = new DataImg(bmpArray);
        image2.setSize(150, 120);
        image2.setPos(2, -40);
        image2.paintDefault = paint0;
        mWinLeftImg = image2;

        // 右アニメ
        Bitmap[] bmpArray2 = new Bitmap[2];
        bmp = BitmapFactory.decodeResource(res, act.getId("f3", "drawable"));
        bmpArray2[0] = bmp;
        bmp = BitmapFactory.decodeResource(res, act.getId("f4", "drawable"));
        bmpArray2[1] = bmp;
        DataImg image3 = new DataImg(bmpArray2);
        image3.setSize(150, 120);
        image3.setPos(648, -40);
        image3.paintDefault = paint0;
        mWinRightImg = image3;

        String str = String.valueOf(winPoint);
        // 表示するwinpoint桁数分ループ
        int strLength = str.length();
        mWinNumImg = new DataImg[strLength];

        // Digits are placed from the right: i counts from the last digit, each one 38 units
        // further left of x 522. For 125: '5' at 522, '2' at 484, '1' at 446, using drawables s0
        // to s9.
        for (int i = 0; i < strLength; i++) {
            int i2 = strLength - i;
            String str0 = str.substring(i2 - 1, i2);
            int val = Integer.parseInt(str0);
            int id = res.getIdentifier("s" + val, "drawable", activity.getPackageName());
            bmp = BitmapFactory.decodeResource(res, id);

            image = new DataImg(bmp);
            image.setPos(522 - (38 * i), 46);
            image.setSize(40, 48);
            image.paintDefault = paint0;

            mWinNumImg[i] = image;
        }
    }

    /***********************************************************************
     * ペイント作成
     ***********************************************************************/
    static Paint createPaint(int textSize, int color) {
        // Bold anti-aliased fill paint for text.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        return paint;
    }

    static Paint createPaintStroke(int textSize, int color, float strokeW) {
        // Same text settings as createPaint but stroked; the name, death and HP labels pair it
        // with a fill paint of the same size, and strokeW sets the outline thickness.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStrokeWidth(strokeW);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    /***********************************************************************
     * メモリ解放
     ***********************************************************************/
    void release2() {
        // isRelease is set first so the loop body and touch handling stop before anything is
        // freed. Each owner is null-checked since initData1 may not have created it. The banner
        // images are released together when mWinRightImg exists, which initWinPointInfo sets after
        // the other four; any failure is only logged.
        try {
            isRelease = true;
            if (battle != null) {
                battle.release();
            }
            if (chatBox != null) {
                chatBox.release();
            }
            if (itemBox != null) {
                itemBox.release();
            }

            if (playerList != null) {
                for (DataUnit unit : playerList) {
                    unit.release();
                }
            }

            if (enemyList != null) {
                for (DataUnit unit : enemyList) {
                    unit.release();
                }
            }

            if (sound != null) {
                sound.release();
            }

            if (mWinRightImg != null) {
                mWinBackImg.release();
                mWinBackImg = null;

                mWinMsgImg.release();
                mWinMsgImg = null;

                mWinPointImg.release();
                mWinPointImg = null;

                mWinLeftImg.release();
                mWinLeftImg = null;

                mWinRightImg.release();
                mWinRightImg = null;

                if ((mWinNumImg != null)) {

                    for (DataImg img : mWinNumImg) {
                        img.release();
                    }
                    mWinNumImg = null;
                }

            }

            Log.d("テスト", "メモリ解放正常完了");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("テスト", "メモリ解放異常");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first call acts: it computes the scale from the laid-out view size (1080x1920
        // gives 1.35 and about 1.42) and starts the loop with no delay, repeating every INTERVAL
        // microseconds. Later focus changes do not restart it.
        if (startLoopFlag)
            return;

        startLoopFlag = true;
        mScaleX = (float) getWidth() / DESIGN_SCREEN_WIDTH;
        mScaleY = (float) getHeight() / DESIGN_SCREEN_HEIGHT;
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
    }

    void endLoop() {
        // shutdownNow stops further ticks and interrupts a running one; awaitTermination then
        // blocks the caller until the loop thread has finished.
        mExecutor.shutdownNow();
        try {
            mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initGameOver() {
        // Sets up the game-over slide: the image is 600 wide and 600 / 463 * 225 = 291 high after
        // truncation, at x 70 (800 * 0.0875), starting just above the screen at y -291. It then
        // drops (270 + 291) / 30 = 18.7 per draw for 30 draws to reach y 270. The 800x980 backdrop
        // starts fully transparent.
        gameOverBackRect = new RectF(0, 0, 800, 980);

        Paint paint1 = new Paint();
        paint1.setColor(0xFF000000);
        paint1.setAlpha(0);
        gameOverBackPaint = paint1;

        gameOverWidth = 600;
        gameOverHeight = (int) (gameOverWidth / 463f * 225f);
        gameOverX = (int) (DESIGN_SCREEN_WIDTH * 0.0875f);

        gameOverY = -gameOverHeight;

        int target = 270;
        float rate = 30f;

        gameOverMoveCount = (int) rate;
        float count = (target - gameOverY) / (rate);
        gameOverMovePowerY = count;
    }

    void showGameOver(final int result) {

        // Result 1 picks the win image, 2 the lose image, anything else the draw image. Decoding
        // and scaling run on a new thread; gameOverShowFlag is set only after gameOverBmp is
        // assigned, and both draw methods do nothing until then.
        String imgName;
        switch (result) {
            case 1:
                imgName = "online_win";
                break;
            case 2:
                imgName = "online_lose";
                break;
            default:
                imgName = "online_draw";
                break;
        }

        final int imgId = activity.getId(imgName, "drawable");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp0 = BitmapFactory.decodeResource(activity.getResources(), imgId);
                gameOverBmp = Bitmap.createScaledBitmap(bmp0, gameOverWidth, gameOverHeight, true);
                bmp0.recycle();
                gameOverShowFlag = true;
            }
        }).start();
    }

    void drawGameOverBack(Canvas canvas) {
        // Fades the backdrop in by 5 alpha per draw until it reaches 175, which takes 35 draws
        // from transparent.
        if (!gameOverShowFlag)
            return;

        Paint paint1 = gameOverBackPaint;
        int alpha1 = paint1.getAlpha();
        if (alpha1 < 175) {
            alpha1 += 5;
            paint1.setAlpha(alpha1);
        }
        canvas.drawRect(gameOverBackRect, paint1);
    }

    void drawGameOverImg(Canvas canvas) {
        if (!gameOverShowFlag)
            return;

        // After the 30-draw drop the image bounces over 3 draws: +18.7, then -9.35 twice, ending
        // back at y 270. This block runs before the drop block, so the bounce starts on the draw
        // after the last drop step.
        if (gameOverBoundCount > 0) {
            gameOverBoundCount--;
            float powerY = gameOverMovePowerY;
            if (gameOverBoundCount < 2) {
                powerY /= -2;
            }
            gameOverY += powerY;
        }

        if (gameOverMoveCount > 0) {
            gameOverMoveCount--;
            gameOverY += gameOverMovePowerY;
            if (gameOverMoveCount <= 0) {
                gameOverBoundCount = 3;
            }
        }

        canvas.drawBitmap(gameOverBmp, gameOverX, gameOverY, null);
    }

    /***********************************************************************
     * ステータスの割合を補正
     ***********************************************************************/

    private int checkAverage(int avg, int my) {
        // The floor is 60% of my, truncated, or 20, whichever is larger; the average is raised to
        // it but never lowered. With my 25, 60% is 15, so the floor is 20.
        int under = (int) (my * 0.600f);
        if (under < 20) {
            under = 20;
        }

        if (avg < under) {
            avg = under;
        }
        return avg;
    }

    /***********************************************************************
     * 特殊属性のアイテムかどうか
     ***********************************************************************/
    private boolean isStrongItem(int itemNo) {

        // The strong set is the even numbers 2 to 18 plus 15; anything else, including every value
        // randomItemW returns, is not strong.
        boolean isStrong = false;
        switch (itemNo) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
                isStrong = true;
                break;
        }
        return isStrong;
    }

    /**
     * Holds the view through a weak reference so a pending task does not keep it alive; once the
     * view is gone, both halves skip their work.
     */
    private static class ExecuteAsync extends AsyncTask<Object, Object, Object> {

        private WeakReference<MainView> reference;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private int type;

        private ExecuteAsync(MainView view) {
            reference = new WeakReference<>(view);
        }

        @Override
        protected Object doInBackground(Object... paramArg) {
            // Argument 0 is the type and argument 1 the optional parameter, as passed by
            // executeAsync.
            type = (int) paramArg[0];
            MainView view = reference != null ? reference.get() : null;
            return (view == null) ? null : view.backEA(type, paramArg[1]);
        }

        @Override
        protected void onPostExecute(Object result) {
            MainView view = reference != null ? reference.get() : null;
            // A null result skips postEA, so a null reply to a status request ends the 0-7 chain
            // at that unit.
            if (view == null || result == null) return;
            view.postEA(type, result);
        }
    }

}
