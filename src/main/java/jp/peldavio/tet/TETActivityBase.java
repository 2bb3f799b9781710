/*
 * Drives the client side of a networked match through connect, data-sharing and battle scenes,
 * plus the dialogs, network watching and bitmap loading that the scenes need. changeScene starts
 * UDP, requests the own status over HTTP and starts a loop that runs upDate five times a second.
 * upDate reads elapsed seconds since timeSave and the flags on each TETDataUnit, sends handshakes,
 * and calls changeScene again to move on or to fail. Entering the battle scene stops that loop and
 * starts battle's own loop. Image and sound loads go through an AsyncTask that calls backEA and
 * postEA by an integer type. Dialogs are posted through handler, and appEnd tells peers, stops
 * both loops and frees resources before finish.
 */
package jp.peldavio.tet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.common.Util;

import org.json.JSONObject;

public abstract class TETActivityBase extends Activity {

    /**
     * Connection type seen when setNetworkEvent ran; later broadcasts are compared against it.
     */
    private NetworkStatus networkStatus;

    /**
     * Created in onCreate with no Looper argument, so it posts to the thread running onCreate;
     * dialogs and the delayed teardown rely on this.
     */
    public Handler handler;
    /**
     * Created by startLoop and stopped by endLoop; there is one per connect/data phase.
     */
    private ScheduledExecutorService executor;
    private static final long FPS = 5;
    /**
     * Period in microseconds: 1000 * 1000 / 5 = 200000 µs, i.e. one upDate every 200 ms.
     */
    private static final long INTERVAL = 1000 * 1000 / FPS;

    public TETUdp udp;
    protected TETHttp http;

    /**
     * Assigned at the end of changeScene. Checks such as scene >= SCENE_BATTLE depend on the order
     * CONNECT < DATA < BATTLE; failure scenes are negative, so they fail every such check.
     */
    protected int scene;
    protected static final int SCENE_CONNECT = 1;

    protected static final int SCENE_DATA = 2;

    protected static final int SCENE_BATTLE = 3;

    /**
     * changeScene turns the three failure scenes into error codes 101 (MY_ID), 102 (STATUS) and
     * 100 (ONLINE_COUNT).
     */
    protected static final int SCENE_FAILURE_MY_ID = -1;

    protected static final int SCENE_FAILURE_STATUS = -2;

    protected static final int SCENE_FAILURE_ONLINE_COUNT = -3;

    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_GROUP = 2;
    public static final int TYPE_BOSS = 3;
    public static final int TYPE_ARMY = 4;

    /**
     * Start of the current timed phase in milliseconds; upDate turns it into whole seconds. Set in
     * onCreate, on entering SCENE_DATA, and again when a guest gives up on the host.
     */
    protected long timeSave;

    /**
     * Last whole-second value seen in the connect scene, so per-second steps run once per second
     * and not on every 200 ms tick.
     */
    protected long timeDiffSave;

    public TETBattle battle;
    public TETViewChatBox viewChatBox;
    public TETViewGamePad viewGamePad;
    public TETViewItemBox viewItemBox;
    public TETViewLoading viewLoading;
    public TETViewStage viewStage;

    public enum NetworkStatus {
        OFF, MOBILE, WIFI, WIMAX, LTE
    }

    /**
     * Keeps the screen on for the whole activity, starts the phase timer and creates the handler
     * and sound before any scene runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.timeSave = System.currentTimeMillis();
        this.handler = new Handler();

        this.sound = new TETSound(this);
    }

    /**
     * 敵味方のデータを登録
     */
    public void setTETUnitData(TETDataUnit[] tet, TETDataUnit[] player, TETDataUnit[] enemy) {
        // myIdx must already be set, since tetMy is read from tetUnitData at that index.
        this.tetUnitData = tet;
        this.tetPlayerData = player;
        this.tetEnemyData = enemy;
        this.tetMy = tetUnitData[myIdx];

        // tetConnectData keeps the non-CPU units in tetUnitData order, including the own unit;
        // setupHost and the handshake loops walk it.
        ArrayList<TETDataUnit> list = new ArrayList<>();
        for (TETDataUnit unit : tetUnitData) {
            if (!unit.isCpu) {
                list.add(unit);
            }
        }
        this.tetConnectData = list.toArray(new TETDataUnit[0]);
    }

    public TETDataUnit[] tetUnitData;
    public TETDataUnit[] tetPlayerData;
    public TETDataUnit[] tetEnemyData;
    public TETDataUnit[] tetConnectData;
    public TETDataUnit tetMy;

    /**
     * hostIdx is used as an index into tetUnitData; setupHost stores a unit's idx field in it.
     */
    public TETDataUnit getHost() {
        return tetUnitData[hostIdx];
    }

    public boolean isHost() {
        return myIdx == hostIdx;
    }

    /**
     * A peer to talk to over UDP: a human unit other than this device that has not been marked
     * disconnected.
     */
    public boolean isConnectUnit(TETDataUnit unit) {
        return !unit.isCpu && !unit.isMy && !unit.isDisconnect;
    }

    /**
     * Sides are decided only by equal kind values.
     */
    public boolean isFriend(TETDataUnit u1, TETDataUnit u2) {
        return u1.kind == u2.kind;
    }

    public boolean isOpponent(TETDataUnit u1, TETDataUnit u2) {
        return u1.kind != u2.kind;
    }

    /**
     * Side arrays are chosen by isEnemy, not by kind, so the two must agree for this to match
     * isFriend.
     */
    public TETDataUnit[] getFriendData(TETDataUnit u) {
        return u.isEnemy() ? tetEnemyData : tetPlayerData;
    }

    public TETDataUnit[] getOpponentData(TETDataUnit u) {
        return u.isEnemy() ? tetPlayerData : tetEnemyData;
    }

    /**
     * Marks the unit dead in the battle first, so battle must already exist, then flags it and
     * re-elects the host.
     */
    public void setDisconnect(TETDataUnit unit) {
        battle.setDeath(unit);
        unit.isDisconnect = true;
        setupHost();
    }

    /**
     * The host is the first non-disconnected unit in tetConnectData, and disConCnt counts the
     * units skipped before it. Example: four entries with the first three disconnected gives
     * disConCnt 3 == 4 - 1, so isCpuOnly becomes true. If none qualify, idx stays 0. When the host
     * is unchanged, the method returns early and isCpuOnly is not re-evaluated.
     */
    public void setupHost() {
        int idx = 0;
        int disConCnt = 0;
        for (TETDataUnit t : tetConnectData) {
            if (!t.isCpu) {
                if (!t.isDisconnect) {
                    idx = t.idx;
                    break;
                }
            }
            disConCnt++;
        }

        if (hostIdx == idx) return;
        hostIdx = idx;

        if (disConCnt == tetConnectData.length - 1) {
            isCpuOnly = true;
        }

        // Only a running battle is told about the new host; in earlier scenes the new hostIdx is
        // just read by isHost.
        if (scene >= SCENE_BATTLE) {
            battle.changeHost();
        }
    }

    public int[] userId;
    public String[] globalIp;
    public String[] localIp;
    public int[] portNum;
    public int myIdx;
    public int hostIdx;
    /**
     * When true, the connect and data scenes advance on 2 s timers without handshakes, and the
     * chat box stays closed.
     */
    public boolean isCpuOnly;
    public int winPoint;
    public int winPointEnable;
    public int itemPointW;
    public int itemPointS;
    public int gameSetting;

    public TETSound sound;

    /**
     * Runs the setup for the target scene first and records it in this.scene last, so during setup
     * scene still holds the previous value.
     */
    protected void changeScene(int scene) {
        Util.log("シーン変更します" + scene);

        //シーンの初期化前処理
        switch (scene) {
            case SCENE_FAILURE_ONLINE_COUNT:
                appError(100);
                break;
            case SCENE_FAILURE_STATUS:
                appError(102);
                break;
            case SCENE_FAILURE_MY_ID:
                appError(101);
                break;
            case SCENE_CONNECT:
                // UDP is started before the user id is checked. An invalid id re-enters with -1
                // and returns, so scene ends at SCENE_FAILURE_MY_ID and this call never assigns
                // SCENE_CONNECT.
                udp.startUDP();

                if (tetMy.userId <= 0) {
                    changeScene(-1);
                    return;
                }

                // The status request fills tetMy.statusData, which upDateSceneConnect waits on for
                // up to 6 s.
                http.getStatus(tetMy);
                startLoop();
                initSceneConnect();
                // Type 3 runs loadBitmapView in the background while the handshake proceeds.
                executeAsync(3);
                break;
            case SCENE_DATA:
                // Resets the timer so the data scene's 3 s and 4 s limits count from this point.
                this.timeSave = System.currentTimeMillis();
                setupHost();

                // The host builds the shared data at once; guests request it in upDateSceneData.
                if (isHost()) {
                    createShareDataHost();
                }
                initSceneData();
                viewLoading.startSceneData(tetUnitData);
                // Types 2 and 4 load unit part bitmaps and player character images in parallel.
                executeAsync(2);
                executeAsync(4);
                break;
            case SCENE_BATTLE:
                // Stops the scene loop before starting battle's own loop, so upDate no longer
                // drives anything.
                endLoop();
                sound.playBgm();
                viewGamePad.upDateStatusArea();
                viewLoading.removeView();
                initSceneBattle();
                battle.startLoop();

                if (!isCpuOnly) {
                    viewChatBox.openBox();
                }
                break;
        }

        Util.log("シーン変更完了" + scene);

        //シーンの初期化後処理
        this.scene = scene;
    }

    /**
     * A zero online count fails the start with code 100; any other count changes nothing.
     */
    void onlineCountSuccessCheck(int onlineCount) {
        if (onlineCount == 0) {
            changeScene(SCENE_FAILURE_ONLINE_COUNT);
        }
    }

    /******************************************
     * Loop関連
     *****************************************/

    protected void startLoop() {
        // Fixed-rate schedule with no initial delay: the first upDate runs at once, then every 200
        // ms.
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.executor.scheduleAtFixedRate(mainLoop, 0L, INTERVAL, TimeUnit.MICROSECONDS);
    }

    /**
     * shutdownNow interrupts a running upDate, and the wait has no practical limit. When called
     * before startLoop, executor is null; the resulting exception is caught and printed.
     */
    protected void endLoop() {
        try {
            executor.shutdownNow();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable mainLoop = new Runnable() {
        @Override
        public void run() {
            upDate();
        }
    };

    /**
     * Elapsed time is truncated to whole seconds, e.g. 6500 ms gives 6. Scenes other than connect
     * and data do nothing here.
     */
    private void upDate() {
        long sec = (System.currentTimeMillis() - timeSave) / 1000;

        switch (scene) {
            case SCENE_CONNECT:
                upDateSceneConnect(sec);
                break;
            case SCENE_DATA:
                upDateSceneData(sec);
                break;
        }
    }

    /**
     * sec counts from timeSave, which in this scene still holds the onCreate time. Until the own
     * status has arrived nothing is sent, and at 6 s the start fails with code 102.
     */
    private void upDateSceneConnect(long sec) {
        String statusData = tetMy.statusData;
        if (statusData == null) {
            if (sec >= 6) {
                changeScene(SCENE_FAILURE_STATUS);
            }
            return;
        }

        // With no human peers left, the handshake is skipped and the data scene starts once 2 s
        // have passed.
        if (isCpuOnly) {
            if (sec >= 2) {
                changeScene(SCENE_DATA);
            }
            return;
        }

        //秒刻みの処理
        boolean isSeconds = false;
        if (this.timeDiffSave != sec) {
            this.timeDiffSave = sec;
            isSeconds = true;
        }

        boolean isOk = true;
        // Each peer that has not acknowledged the status gets it again on every tick. Once per
        // second the fallbacks escalate: from 4 s a relay server is tried while the peer is not on
        // one, at 6 s the port is switched once to the port last received from, if any, and at 8 s
        // the peer is marked disconnected.
        for (TETDataUnit u : tetConnectData) {
            if (!isConnectUnit(u)) continue;

            if (!u.isStatusSendOk) {
                udp.sendMyStatus(u, statusData);

                if (isSeconds) {
                    if (!u.isRelayServer) {
                        if (sec >= 4) {
                            udp.changeRelayServer(u);
                        }
                    }
                    if (!u.isPortChange) {
                        if (sec >= 6) {
                            u.isPortChange = true;
                            if (u.portReceive != 0) {
                                u.portNum = u.portReceive;
                            }
                        }
                    }

                    // A disconnected peer fails isConnectUnit, so it stops holding back isOk from
                    // the next tick.
                    if (sec >= 8) u.isDisconnect = true;
                }

                isOk = false;
            }
        }
        // Records whether every live peer has acknowledged the status, which is the first half of
        // the handshake.
        tetMy.isSceneConnectOk = isOk;

        if (!isOk) return;

        // Second half: each tick asks only the first peer that has not yet reported its own
        // connect-ok. Moving on needs every live peer to report it.
        boolean isSceneOk = true;
        for (TETDataUnit u : tetConnectData) {
            if (!isConnectUnit(u)) continue;

            if (!u.isSceneConnectOk) {
                udp.sendRequestSceneConnectOk(u);
                isSceneOk = false;
                break;
            }
        }

        if (isSceneOk) {
            changeScene(SCENE_DATA);
        }
    }

    /**
     * A guest without shared data requests it from the host on every tick for 3 s. After that it
     * drops the host, elects the next one, builds the data itself if it is now host, and restarts
     * the timer so the new host also gets 3 s. Anyone holding data, and the host, enters the
     * battle once sec reaches 4. Example: data arrives at 1 s, and the battle starts at 4 s.
     */
    protected void upDateSceneData(long sec) {
        if (isCpuOnly) {
            if (sec >= 2) {
                changeScene(SCENE_BATTLE);
            }
            return;
        }

        if (!isHost() && udp.shareData == null) {
            TETDataUnit hostUnit = getHost();

            if (sec >= 3) {
                hostUnit.isDisconnect = true;
                setupHost();
                if (isHost()) {
                    createShareDataHost();
                }
                this.timeSave = System.currentTimeMillis();

            } else {
                udp.sendRequestShareData(hostUnit);
            }
        } else {
            if (sec >= 4) {
                changeScene(SCENE_BATTLE);
            }
        }

        // The loading view is refreshed with unit states on every tick, whichever branch ran.
        viewLoading.upDateSceneData(tetUnitData);
    }

    /******************************************
     * AsyncTask
     *****************************************/

    protected void loadSound(String fileName) {
        executeAsync(1, fileName);
    }

    private void executeAsync(int i) {
        executeAsync(i, null);
    }

    /**
     * Tasks go to the shared thread pool, so several loads run at once instead of queueing on the
     * serial executor. An exception from submitting is printed and the load is dropped.
     */
    private void executeAsync(int i, Object data) {
        try {
            new ExecuteAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity weakly so a running load does not keep a destroyed activity in memory.
     * The type saved in doInBackground is read again in onPostExecute, which runs on the main
     * thread.
     */
    private static class ExecuteAsync extends AsyncTask<Object, Object, Object> {

        private int type;
        private WeakReference<TETActivityBase> reference;

        private ExecuteAsync(TETActivityBase context) {
            this.reference = new WeakReference<>(context);
        }

        @Override

        protected Object doInBackground(Object... params) {
            type = (int) params[0];
            TETActivityBase context = reference != null ? reference.get() : null;
            if (context == null) return null;
            return context.backEA(type, params[1]);
        }

        @Override
        protected void onPostExecute(Object result) {
            TETActivityBase context = reference != null ? reference.get() : null;
            if (context == null) return;
            // backEA in this class returns null for every type, so postEA is reached only when a
            // subclass returns a result.
            if (result == null) return;
            context.postEA(type, result);
        }
    }

    /**
     * Type 1 loads the sound named by data; String.valueOf turns a null into the text "null".
     * Types 2 to 4 load images, and any other type does nothing.
     */
    protected Object backEA(int type, Object data) {
        switch (type) {
            case 1:
                String name = String.valueOf(data);
                this.sound.loadSound(name, this);
                break;
            case 2:
                TETUnitSetup.loadBitmapUnitParts(this);
                break;
            case 3:
                loadBitmapView();
                break;
            case 4:
                TETUnitSetup.loadImgPlayerChar(this);
                break;
        }
        return null;
    }

    /**
     * Hook run on the main thread with a non-null background result; empty here.
     */
    protected void postEA(int type, Object data) {
    }

    /******************************************
     * Dialog
     *****************************************/

    public void showDiaLog(final String title, final String msg) {
        showDiaLog(title, msg, false);
    }

    /**
     * The builder is made on the caller's thread but filled and shown through handler, so loop and
     * background threads can open dialogs. The dialog can't be cancelled by back or by touching
     * outside; OK dismisses it and, when isEndApp is set, ends the app.
     */
    public void showDiaLog(final String title, final String msg, final boolean isEndApp) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // ボタンクリック時のアクションを設定
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isEndApp) {
                    appEnd();
                }
            }
        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.setTitle(title);
                    dialog.setMessage(msg);
                    dialog.setCancelable(false);
                    dialog.setPositiveButton("OK", listener);

                    AlertDialog dia = dialog.create();

                    // 画面をタッチしても、Dialogを閉じれないように。
                    dia.setCanceledOnTouchOutside(false);
                    dia.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Waits delayMillis on handler, then posts the dialog again, so it appears slightly after the
     * delay.
     */
    public void showDiaLogDelay(final String title, final String msg, final int delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showDiaLog(title, msg);
            }
        }, delayMillis);
    }

    /**
     * Missing or null keys count as 0, and no dialog is shown when both are 0. Example:
     * {"get_gold":50} shows 50G and 0exp. Malformed JSON is printed and ignored.
     */
    protected void showDailyDiaLog(String responseStr) {
        try {
            if (responseStr != null && !responseStr.isEmpty()) {
                // ミッション達成の場合
                JSONObject j = new JSONObject(responseStr);
                int get_gold = 0;
                if (!j.isNull("get_gold")) {
                    get_gold = j.getInt("get_gold");
                }
                int get_ex = 0;
                if (!j.isNull("get_ex")) {
                    get_ex = j.getInt("get_ex");
                }

                if (get_gold != 0 || get_ex != 0) {
                    String msg = "獲得ゴールド：" + get_gold + "G\n獲得経験値：" + get_ex + "exp";
                    showDiaLog("デイリー達成！", msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the scene value at the moment it runs as the error code, not the value when it was
     * scheduled.
     */
    private Runnable errorDialogShowRunnable = new Runnable() {
        @Override
        public void run() {
            showErrorDialog(scene);
        }
    };

    /**
     * Watchdog: unless stopErrorDialog cancels it within 40 s, the boot error dialog opens.
     */
    protected void setErrorDialog() {
        this.handler.postDelayed(errorDialogShowRunnable, 40000);
    }

    protected void stopErrorDialog() {
        this.handler.removeCallbacks(errorDialogShowRunnable);
    }

    protected void showErrorDialog(final int code) {
        final Activity act = this;

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancels a pending watchdog first so the same error is not shown twice.
                    stopErrorDialog();
                    Util.showDialogBattleBootError(act, code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void testStackTraceDialog(Exception e) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
        String strDate = dateFormat.format(new Date(System.currentTimeMillis()));

        // Example title: "Stack [3]  Ver [123]" followed by the time on a new line.
        String title = "Stack [" + this.scene + "]  Ver [" + getVersionNum() + "]\n" + strDate;
        String msg = getStackTraceText(e);

        // Keeps only the first 350 characters so the dialog stays readable.
        int len = 350;
        if (msg.length() > len) msg = msg.substring(0, len);

        showDiaLog(title, msg);
    }

    /******************************************
     * Dialog End
     *****************************************/

    protected abstract void loadBitmapView();

    protected abstract void sendResultShowDialog(int result);

    protected abstract void setShareDataGuest(String data);

    /**
     * Called when this device becomes host in the data scene, on entry or after a host fallover.
     */
    protected abstract void createShareDataHost();

    /**
     * The three init hooks run from changeScene after the base setup for their scene.
     */
    protected abstract void initSceneConnect();

    protected abstract void initSceneData();

    protected abstract void initSceneBattle();

    /**
     * Subclass release step, run during appEnd's delayed teardown just before finish.
     */
    protected abstract void doRelease();

    /******************************************
     * Life Cycle
     *****************************************/

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The back key is swallowed so it cannot leave the match; other keys return false without
     * calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 戻るボタン処理
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the app only when the system destroys an activity that is not finishing; a normal
        // finish() skips this.
        if (!this.isFinishing()) {
            appEnd();
        }
    }

    /**
     * Tells peers the app is ending, marks each live peer disconnected, stops both loops and shows
     * the error dialog for code. setDisconnect goes through battle.setDeath for each live peer.
     */
    private void appError(final int code) {
        sendEndApp();
        for (TETDataUnit t : tetConnectData) {
            if (!isConnectUnit(t)) continue;

            setDisconnect(t);
        }
        endLoop();
        if (battle != null) battle.endLoop();

        showErrorDialog(code);
    }

    /**
     * Peers are told first, while UDP is still open, then both loops stop. Units, sound, UDP and
     * subclass resources are freed 100 ms later on handler, after which finish runs. An exception
     * in the first steps is logged with its stack trace.
     */
    public void appEnd() {
        try {
            sendEndApp();
            stopErrorDialog();

            endLoop();
            if (battle != null) battle.endLoop();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tetUnitData != null) {
                        for (TETDataUnit u : tetUnitData) {
                            u.doRelease();
                        }
                    }

                    if (sound != null) sound.doRelease();
                    if (udp != null) udp.endUDP();

                    doRelease();

                    Util.log("メモリ解放 正常に終了しました =");

                    finish();
                }
            }, 100);

        } catch (Exception e) {
            Util.log("メモリ解放 異常 =" + getStackTraceText(e));
        }
    }

    /**
     * Sends only once a scene at or past SCENE_CONNECT was reached and UDP and the peer list
     * exist.
     */
    protected void sendEndApp() {
        if (this.scene >= SCENE_CONNECT && tetConnectData != null && udp != null) {
            for (TETDataUnit u : tetConnectData) {
                if (!isConnectUnit(u)) continue;
                udp.sendEndApp(u);
            }
        }
    }

    /******************************************
     * Life Cycle End
     *****************************************/

    protected TETView createMainLayout() {
        TETView tetMainLayout = new TETView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1440, 2560);
        setContentView(tetMainLayout, params);

        //端末サイズを取得
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float x = size.x; //横
        float y = size.y; //縦
        float ax = 0f; //補正X
        float ay = 0f; //補正Y

        // 9:16より横長の端末
        if (x / y > 9f / 16f) {
            float w916 = y * (9f / 16f);
            ax = (x - w916) / 2f;
            x = w916;
        } else {
            float h916 = x / (9f / 16f);
            ay = (y - h916) / 2f;
            y = h916;
        }

        float dx = 1440f;  //実データX
        float dy = 2560f;  //実データY
        tetMainLayout.setScaleX(x / dx);
        tetMainLayout.setScaleY(y / dy);
        tetMainLayout.setTranslationX((x - dx) / 2f + ax);
        tetMainLayout.setTranslationY((y - dy) / 2f + ay);

        return tetMainLayout;
    }

    /**
     * Total is win plus the own item points, e.g. 100 + 5 = 105, shown 1.2 s later and returned.
     */
    int showEndDialog(int win) {
        int ip = tetMy.mvpItem;
        int newWin = win + ip;

        String br = System.getProperty("line.separator"); //改行コード
        showDiaLogDelay(" 勝点獲得", "標準勝点 : " + win + br + "アイテムポイント : " + ip + br + br + "合計勝点 : " + newWin, 1200);
        return newWin;
    }

    /**
     * Finds, among living players, the highest damage, support and item scores; ties share a
     * category, and the threshold starts at 1 so a zero never qualifies. Example: damage 3, 5, 5
     * keeps both 5s. Any dead player clears the all-alive bonus.
     */
    int showEndDialogMvp(int win) {
        ArrayList<TETDataUnit> lastAttack = battle.lastAttackGet();
        ArrayList<TETDataUnit> dmg = new ArrayList<>(4);
        ArrayList<TETDataUnit> support = new ArrayList<>(4);
        ArrayList<TETDataUnit> item = new ArrayList<>(4);
        int dmgCount = 1;
        int supportCount = 1;
        int itemCount = 1;
        boolean isAll = true;
        for (TETDataUnit t : tetPlayerData) {
            if (t.isDeath()) {
                isAll = false;
                continue;
            }

            if (t.mvpDmg >= dmgCount) {
                if (t.mvpDmg > dmgCount) dmg.clear();
                dmg.add(t);
                dmgCount = t.mvpDmg;
            }

            if (t.mvpSupport >= supportCount) {
                if (t.mvpSupport > supportCount) support.clear();
                support.add(t);
                supportCount = t.mvpSupport;
            }

            if (t.mvpItem >= itemCount) {
                if (t.mvpItem > itemCount) item.clear();
                item.add(t);
                itemCount = t.mvpItem;
            }
        }

        int mvpScore = 0;
        int allLiveScore = 0;
        // Bonuses apply only while the own unit is alive. Last attack, damage and support each add
        // ceil(10% of win); item adds ceil((mvpItem + win) * 0.01 * mvpItem); all alive adds
        // ceil(20% of win). Example: win 100, mvpItem 5, top in damage and item: 10 + ceil(5.25) =
        // 16, plus 20, totals 141.
        if (tetMy.isAlive()) {
            if (isMyMvp(lastAttack)) {
                mvpScore = (int) Math.ceil((float) win * 0.1f);
            }
            if (isMyMvp(dmg)) {
                mvpScore += (int) Math.ceil((float) win * 0.1f);
            }
            if (isMyMvp(support)) {
                mvpScore += (int) Math.ceil((float) win * 0.1f);
            }
            if (isMyMvp(item)) {
                double total = tetMy.mvpItem + win;
                mvpScore += (int) Math.ceil(total * 0.01 * tetMy.mvpItem);
            }

            if (isAll) {
                allLiveScore = (int) Math.ceil((float) win * 0.2f);
            }
        }

        int newWin = win + tetMy.mvpItem + mvpScore + allLiveScore;

        String br = System.getProperty("line.separator"); //改行コード

        String str0 = "最終討伐 : ";
        str0 = str0 + TETActivityBase.this.createMvpText("", lastAttack);
        str0 = str0 + TETActivityBase.this.createMvpText("ダメージ : ", dmg);
        str0 = str0 + TETActivityBase.this.createMvpText("サポート : ", support);
        str0 = str0 + TETActivityBase.this.createMvpText("アイテム : ", item);

        String line = br + "────────────────" + br + br;

        String str1 = "標準勝点 : " + win + br;
        String str2 = "アイテムpt : " + tetMy.mvpItem + br;
        String str3 = "MVP : " + mvpScore + br;
        String str4 = "全員生存 : " + allLiveScore + br + br;
        String str5 = "合計勝点 : " + newWin;

        showDiaLogDelay(" ☆★☆  MVP  ☆★☆", str0 + line + str1 + str2 + str3 + str4 + str5, 1200);
        return newWin;
    }

    /**
     * True when the own unit is among the listed units; false for an empty list.
     */
    private boolean isMyMvp(ArrayList<TETDataUnit> list) {
        for (TETDataUnit i : list) {
            if (i.isMy) return true;
        }
        return false;
    }

    /**
     * Names joined with commas, or "該当なし" for an empty list, followed by a line separator.
     */
    private String createMvpText(String title, ArrayList<TETDataUnit> list) {
        StringBuilder str = new StringBuilder();
        str.append(title);

        if (list.size() <= 0) {
            str.append("該当なし");
        } else {
            int last = list.size() - 1;
            for (int i = 0; i < list.size(); i++) {
                str.append(list.get(i).name);
                if (i < last) str.append(",");
            }
        }

        str.append(System.getProperty("line.separator"));
        return str.toString();
    }

    /******************************************
     * 回線切断検出
     *****************************************/

    private BroadcastReceiver connectivityActionReceiver;
    public boolean networkChangeFlag = false;

    /**
     * Stores the current connection type as the baseline, then registers for connectivity
     * broadcasts, which are delivered on the main thread.
     */
    @SuppressWarnings("deprecation")
    protected void setNetworkEvent() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        networkStatus = getConnectedState(activeNetworkInfo);

        connectivityActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return;
                }
                NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
                NetworkStatus e = getConnectedState(activeNetworkInfo);
                onConnectedChanged(connected, e);
            }
        };
        registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Any type different from the baseline, including going OFF, sets the flag; nothing here
     * resets it or updates the baseline.
     */
    private void onConnectedChanged(boolean isConnected, NetworkStatus networkStatus) {
        if (networkStatus.equals(this.networkStatus)) {
            return;
        }
        this.networkChangeFlag = true;
    }

    /**
     * Only a connected network counts. The mobile types map to MOBILE, refined to LTE by subtype,
     * and types not listed stay OFF.
     */
    public NetworkStatus getConnectedState(NetworkInfo activeNetworkInfo) {
        NetworkStatus connected = NetworkStatus.OFF;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            switch (activeNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    connected = NetworkStatus.WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    connected = NetworkStatus.MOBILE;
                    if (activeNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
                        connected = NetworkStatus.LTE;
                    }
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    connected = NetworkStatus.WIMAX;
                    break;
            }
        }
        return connected;
    }

    /**
     * Declares the battle invalid only when some human has disconnected, there are at least two
     * humans, and every connected peer shares this device's global IP. It must also hold that the
     * network changed or the battle is still early (upDateCount at most 250). Example: 4 units, 1
     * CPU, 1 disconnected, the other human on the same IP, count 100: dialog shown and true
     * returned.
     */
    public boolean isNetworkError() {
        int disCnt = 0;
        int cpuCnt = 0;
        boolean isSameGlobal = true;
        for (TETDataUnit u : tetUnitData) {
            if (u.isCpu) {
                cpuCnt++;
            } else if (u.isDisconnect) {
                disCnt++;
            } else if (!u.isMy && !tetMy.globalIp.equals(u.globalIp)) {
                isSameGlobal = false;
            }
        }

        if (disCnt <= 0) return false;
        if (cpuCnt >= tetUnitData.length - 1) return false;
        if (!isSameGlobal) return false;

        if (networkChangeFlag || battle.upDateCount <= 250) {
            showDiaLogNetworkError(disCnt);
            return true;
        }

        return false;
    }

    private void showDiaLogNetworkError(int disCnt) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
        String strDate = dateFormat.format(new Date(System.currentTimeMillis()));
        String title = "Invalid Battle\n[ dis=" + disCnt + " chg=" + networkChangeFlag + " up=" + battle.upDateCount + " ]";
        String msg = "誠に申し訳ございません。\nこのバトルは無効となります。\n\n";
        msg = msg + "Ver [" + getVersionNum() + "]\n" + strDate;
        // The dialog ends the app when OK is pressed.
        showDiaLog(title, msg, true);
    }

    /******************************************
     * utility
     *****************************************/

    public String getStackTraceText(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        // Writes the full trace into the string buffer; the flush makes sure all of it is there
        // before it is read.
        e.printStackTrace(out);
        out.flush();
        return sw.toString();
    }

    public int getVersionNum() {
        try {
            PackageManager pm = getPackageManager();
            String packageName = getPackageName();
            int flags = PackageManager.GET_META_DATA;
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            // Dots are removed before parsing, e.g. "1.2.3" becomes 123. A missing or non-numeric
            // name gives 9999.
            return Integer.parseInt(packageInfo.versionName.replaceAll("\\.", ""));
        } catch (Exception e) {
            return 9999;
        }
    }

    /**
     * playerDataを(userId)並び順にする
     */
    public void sortPlayerData(TETDataUnit[] playerData) {
        // SparseArray keeps its keys in ascending order, so reading valueAt gives units by userId.
        // Example: 30, 10, 20 becomes 10, 20, 30. A repeated userId keeps only the later unit, so
        // fewer slots are rewritten and the last ones keep their old entries.
        SparseArray<TETDataUnit> sparseArray = new SparseArray<TETDataUnit>();
        for (TETDataUnit unit : playerData) {
            sparseArray.put(unit.userId, unit);
        }

        for (int i = 0; i < sparseArray.size(); i++) {
            playerData[i] = sparseArray.valueAt(i);
        }
    }

    /**
     * 画像の大きさに沿ったViewを追加
     */

    public void addView(ViewGroup parent, View child, int l, int t, int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // Places the child at (l, t) from the parent's top-left through margins on RelativeLayout
        // params.
        params.setMargins(l, t, 0, 0);
        parent.addView(child, params);
    }

    /**
     * 画像のリソースIDを取得
     */
    public int getImgId(String imgName) {
        // Looks up a drawable by name at run time; getIdentifier returns 0 when no such drawable
        // exists.
        return getResources().getIdentifier(imgName, "drawable", getPackageName());
    }

    /**
     * 画像のビットマップを取得
     */
    public Bitmap loadBitmapName(String name) {
        Resources res = this.getResources();
        int id = getImgId(name);
        return BitmapFactory.decodeResource(res, id);
    }

    public Bitmap[] loadArrBitmapName(String name, int len) {
        return loadArrBitmapName(name, len, false, 0);
    }

    /**
     * For len 1 the name is used as given; otherwise frames name0 to name(len-1) are loaded, e.g.
     * walk0, walk1, walk2. Mirroring is applied before rotation.
     */
    public Bitmap[] loadArrBitmapName(String name, int len, boolean xScale, int rotate) {
        Matrix m = null;
        if (xScale || rotate != 0) {
            m = new Matrix();

            if (xScale) {
                m.preScale(-1, 1);
            }

            if (rotate != 0) {
                m.postRotate(rotate);
            }
        }

        Bitmap[] arr = new Bitmap[len];


        for (int i = 0; i < len; i++) {
            Bitmap b;
            if (len == 1) {
                b = loadBitmapName(name);
            } else {
                b = loadBitmapName(name + i);
            }

            if (m != null) {
                // A transformed copy replaces each frame, and the source bitmap is recycled at
                // once to free its memory.
                Bitmap bb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                b.recycle();
                b = bb;
            }

            arr[i] = b;
        }

        return arr;
    }

}
