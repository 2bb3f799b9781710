/*
 * Runs a four-against-four grid battle screen. Slots 0–3 are the local team, with slot 0 as this
 * device's own unit, and slots 4–7 are the opposing team. Human peers are synchronised through
 * TacticsUdp, and CPU units are driven by TacticsCpu. Startup and most state changes are posted as
 * numbered messages through core and handled in recvMessage, so setContent, setupView and
 * setupData run in that order on one message loop, and network or animation callbacks are
 * re-posted there before they touch views. A 50 ms TimerHandler tick drives timerProcess, which
 * fans out to AP/SP recharge, CPU turns on the host, connection and poison checks, sprite cycling
 * and UDP sends. The host alone applies damage, spawns capture areas and resolves their effects,
 * then broadcasts "code=field=..." commands that every device replays; remove() tears the shared
 * state down.
 */
package jp.peldavio.tactics;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Random;

import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;
import jp.peldavio.online.BattleActivity;
import jp.peldavio.online.BattleGameOver;
import jp.peldavio.online.BattleGameStart;
import jp.peldavio.online.BattleItem;
import jp.peldavio.online.BattleResult;
import jp.peldavio.online.CustomProgressView;

/**
 * Implements the callbacks of the core helper, the result sender, the CPU driver, the UDP layer,
 * the board view and the item system, so each of those helpers reads player state from, and pushes
 * side effects back into, this activity.
 */
public class TacticsCorpsActivity extends BattleActivity
        implements Core2.CoreInterface,
        BattleResult.ResultInterface,
        TacticsCpu.CpuInterface,
        TacticsUdp.UdpInterface,
        TacticsCorpsMainView.MainViewInterface,
        BattleItem.ItemInterface,
        TacticsInterface {

    /**
     * Message and request hub. remove() sets it to null, which is why recvMessage returns at once
     * when it is null.
     */
    private Core2 core;
    /**
     * Created only in startTimer, after every status reply has arrived. Its self-rescheduling
     * ticks end when stopTimer removes the pending message.
     */
    private TimerHandler timerHandler;
    private SoundLite sound;

    /**
     * Built either by setMvp when this device sees all enemies die, or by recvResultData when a
     * peer's finish command arrives. getFinishCommand reads its four ids, so it must exist before
     * that call.
     */
    private TacticsMvp tacticsMvp;
    private TacticsCpu tacticsCpu;
    private TacticsUdp tacticsUdp;
    private TacticsSystemData systemData;
    /**
     * Indexed by slot throughout: 0–3 local team, 4–7 opposing team. Many loops split the teams
     * with i <= 3 or ranges of four starting at 0 or 4.
     */
    private TacticsPlayerData[] playerData = new TacticsPlayerData[8];
    private TacticsCorpsMainView mainView;

    /**
     * Only slot 0 has a skill bar. setPlayerSp updates it just for index 0.
     */
    private CustomProgressView progressViewSkill;
    /**
     * Filled per slot in setPlayerView. AP recharge, resetAp and message 59 all write the progress
     * of these bars.
     */
    private CustomProgressView[] progressViewAp = new CustomProgressView[8];
    private CustomProgressView[] progressViewHp = new CustomProgressView[8];

    /**
     * Reused for every area-effect announcement, so showSpecial only restarts it instead of
     * building a new animator.
     */
    private ObjectAnimator animatorSpot;
    private ObjectAnimator animatorLimitTime;
    private AnimationSet[] animationShakePlayer = new AnimationSet[8];
    /**
     * Frame animations built in setExtraAnimation: entries 0 and 1 loop, and entry 2 (hearts)
     * plays once on potion use through showAnimationDrawable.
     */
    private AnimationDrawable[] animationDrawable = new AnimationDrawable[3];
    private ObjectAnimator[] animationDamagePlayer = new ObjectAnimator[8];

    private BattleItem battleItem;
    private BattleResult battleResult;
    private BattleGameStart gameStart;
    private BattleGameOver gameOver;
    /**
     * Slot currently shown in the "Other" status panel. updatePlayerHp and setPlayerChange refresh
     * that panel only when the changed slot equals this value.
     */
    private int statusOtherIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.log("TacticsCorps: onCreate()");
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // systemData is created before core so that the first queued handlers (setupView,
        // setupData) find it in place.
        systemData = new TacticsSystemData();
        core = new Core2(this);
        // Message 111 runs setContent, which inflates the layout and then queues 112 (setupView)
        // and 113 (setupData), so views are sized before data arrives.
        core.sendMessage(111);
        // Message 109 fires after 60 seconds and shows the boot-error dialog unless showReadyGo
        // has already set ready or the dialog is already up.
        core.sendMessageDelayed(109, 1000*60);
    }

    private void setContent() {
        try {
            // Layout inflation and the two follow-up messages happen only when this succeeds, so
            // setupView and setupData are never queued before a content view exists.
            setContentView(getId("activity_tactics_corps", "layout"));
            core.sendMessage(112);
            core.sendMessage(113);
        }
        catch (RuntimeException e) {
            // On failure the whole step is retried one second later through message 111, which
            // comes back here.
            core.sendMessageDelayed(111, 1000);
        }
    }

    /**
     * Returning false for the back key without calling super keeps the base activity from handling
     * it during the battle.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 「戻る」ボタンを無効に
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.log("TacticsCorps: onResume()");
        // setupSound returns early once sound exists, so repeated resumes neither restart the
        // background track nor reload effects.
        setupSound();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.log("TacticsCorps: onPause()");
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Util.log("TacticsCorps: onUserLeaveHint()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.log("TacticsCorps: onDestroy()");
        // remove() releases helpers and nulls references before the runtime is asked to finalise
        // and collect.
        remove();
        java.lang.System.runFinalization();
        java.lang.System.gc();
    }

    /**
     * Guards accessors that can still be called after remove() has set playerData to null.
     */
    private boolean existPlayerData(int player) {
        return (playerData != null && playerData[player] != null);
    }

    /**
     * Releases each helper and nulls its reference so that late callbacks see null and bail out:
     * recvMessage checks core, moveFinish checks playerData and systemData, and timerProcess
     * checks systemData.
     */
    private void remove() {
        if (core != null) {
            core.remove();
            core = null;
        }
        if (timerHandler != null) {
            // stopTimer reads the timerHandler field, so it must run before the field is cleared,
            // or the pending tick would stay queued.
            stopTimer();
            timerHandler = null;
        }
        if (tacticsMvp != null) {
            tacticsMvp.remove();
            tacticsMvp = null;
        }
        if (tacticsCpu != null) {
            tacticsCpu.remove();
            tacticsCpu = null;
        }
        if (tacticsUdp != null) {
            tacticsUdp.remove();
            tacticsUdp = null;
        }
        if (battleItem != null) {
            battleItem.remove();
            battleItem = null;
        }
        if (battleResult != null) {
            battleResult.remove();
            battleResult = null;
        }
        if (sound != null) {
            sound.remove();
            sound = null;
        }
        if (systemData != null) {
            systemData.remove();
            systemData = null;
        }
        if (mainView != null) {
            mainView.remove();
            mainView = null;
        }
        gameOver = null;

        if (playerData != null) {
            // Detaches the backgrounds of the per-slot bars and drops the player data and
            // animation references before the arrays themselves are nulled.
            for (int i = 0; i < 4; i++) {
                if (playerData[i] != null) {
                    playerData[i].remove();
                    playerData[i] = null;
                }
                if (progressViewAp[i] != null) {
                    progressViewAp[i].setBackground(null);
                    progressViewAp[i] = null;
                }
                if (progressViewHp[i] != null) {
                    progressViewHp[i].setBackground(null);
                    progressViewHp[i] = null;
                }
                animationShakePlayer[i] = null;
                animationDamagePlayer[i] = null;
            }
        }
        playerData = null;
        progressViewAp = null;
        progressViewHp = null;
        progressViewSkill = null;
        animatorSpot = null;
        animatorLimitTime = null;
        animationShakePlayer = null;
        animationDamagePlayer = null;

        // Passes the background and player image view names to removeImage so their bitmaps are
        // released with the activity.
        removeImage("imageViewBackground");
        removeImage("imageViewPlayer0");
        removeImage("imageViewPlayer1");
        removeImage("imageViewPlayer2");
        removeImage("imageViewPlayer3");
    }

    /**
     * Sizes the board from the screen width saved in the "frame" preferences. cellWidth is that
     * width divided by the column count, the board is cellWidth*col by cellWidth*row, and it is
     * centred by half the leftover width. Example: a width of 1000 with 9 columns gives cellWidth
     * 111, a board 999 wide, and a left margin of (int)0.5 = 0.
     */
    private void setupView() {
        SharedPreferences sp = getSharedPreferences("frame", Context.MODE_PRIVATE);
        int sw = sp.getInt("displayWidth", 0);
        int sh = sp.getInt("displayHeight", 0);
        Context context = this.getApplicationContext();
        if (Util.isTablet(context)) {
            // On tablets the width becomes a 10:16 slice of the stored height, and the root layout
            // is centred at that width. For example, a height of 1600 gives (1600/16)*10 = 1000.
            sw = (int)((float)sh/16*10);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sw, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            setLayoutParams("linearLayoutRoot", params);
        }
        int margin;

        // The 1.0f factor makes the division happen in floating point before it is truncated to
        // whole pixels.
        systemData.cellWidth = (int)(1.0f*sw/systemData.col);
        int width = (systemData.cellWidth*systemData.col);
        int height = (systemData.cellWidth*systemData.row);

        mainView = (TacticsCorpsMainView)getView("mainView");
        mainView.setInterface(this);
        mainView.cell = systemData.cellWidth;

        RelativeLayout layoutLoading = (RelativeLayout)getView("relativeLayoutLoading");
        if (layoutLoading != null) {
            // The loading overlay is only built when the layout contains it. setPlayerImage and
            // setPlayerConnectAfter later fill it with names, portraits and connection marks.
            gameStart = new BattleGameStart(this);
            gameStart.showGameStart(layoutLoading, getLocalClassName(), 3);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        margin = (int)((sw-width)*0.5f);
        params.leftMargin = margin;
        setLayoutParams("relativeLayoutMain", params);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, width);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams("imageViewEffectFront", params1);

        params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int)((float)sw/800*350));
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams("frameLayoutBattleMessage", params1);

        params1 = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setLayoutParams("textViewLimitTime", params1);

        // The area-start banner sits 2.5 cells below the top of the board, e.g. 250 px with
        // cellWidth 100.
        margin = (int)(systemData.cellWidth*2.5f);
        params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params1.topMargin = margin;
        setLayoutParams("textViewSpotStart", params1);

        params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        params1.addRule(RelativeLayout.ABOVE, getId("frameLayoutBattleItem", "id"));
        params1.bottomMargin = Util.dipToPx(context, 10);
        setLayoutParams("textViewUseItemError", params1);

        margin = (int)(systemData.cellWidth*2.5f);
        // The end button is 2.5 cells wide and is placed above the win-point text, which
        // showEndButton fades in together with it.
        params1 = new RelativeLayout.LayoutParams(margin, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params1.addRule(RelativeLayout.ABOVE, getId("textViewWinPoint", "id"));
        setLayoutParams("imageViewEndButton", params1);

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        // Both continue panels sit two cells above the bottom. Only the one chosen by
        // countDownType in showGameOver is shown.
        params2.bottomMargin = systemData.cellWidth*2;
        setLayoutParams("linearLayoutContinue1", params2);

        params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        params2.bottomMargin = systemData.cellWidth*2;
        setLayoutParams("linearLayoutContinue2", params2);

        // 弾の画像
        mainView.bitmaps[0] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_0_1", "drawable"));
        // These eight decodes fill mainView.bitmaps with two bullet frames per facing (0, 90, 180,
        // 270), in that order at indices 0–7.
        mainView.bitmaps[1] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_0_2", "drawable"));
        mainView.bitmaps[2] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_90_1", "drawable"));
        mainView.bitmaps[3] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_90_2", "drawable"));
        mainView.bitmaps[4] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_180_1", "drawable"));
        mainView.bitmaps[5] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_180_2", "drawable"));
        mainView.bitmaps[6] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_270_1", "drawable"));
        mainView.bitmaps[7] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_270_2", "drawable"));

        // 初期の向き
        mainView.player[0][2] = 180;
        // All eight units start facing 180. Column 2 of mainView.player is the facing, columns 0
        // and 1 are the cell written by moveFinish, and column 3 is the skill flag set by
        // useSkill.
        mainView.player[1][2] = 180;
        mainView.player[2][2] = 180;
        mainView.player[3][2] = 180;
        mainView.player[4][2] = 180;
        mainView.player[5][2] = 180;
        mainView.player[6][2] = 180;
        mainView.player[7][2] = 180;

        // Needs the per-slot damage labels and effect views from the inflated layout, so it runs
        // only after the layout params above are applied.
        setAnimation();

        ImageView imageViewGameOver = (ImageView)getView("imageViewGameOver");
        gameOver = new BattleGameOver(this);
        // sw is handed over so the game-over banner can size itself to the board width.
        gameOver.setImageViewGameOver(imageViewGameOver, sw);

        // The effect layer starts fully transparent. The game-over animation receives it and
        // changes it later.
        setAlpha("linearLayoutEffect", 0.0f);
    }

    /**
     * Reads the match setup from the launching intent and creates one TacticsPlayerData per slot.
     * Each user id is registered with tacticsUdp so that ids arriving in commands map back to
     * slots. It then fires the map request (id 5) and one status request per real player (ids
     * 10–17), and settles who hosts.
     */
    private void setupData() {
        Intent data = getIntent();
        int stageId = data.getIntExtra("gameSetting2", 0);
        // Stage ids below 10 are zero-padded to two digits in the map name, e.g. 7 becomes "07"
        // and 12 stays "12".
        String jsonUrl = "https://game.example/udp/member/data/map_vs_" + ((stageId <= 9 ? "0" : "") + stageId) + ".json";
        // Request 5 comes back through recvRequest to recvJsonMap.
        core.sendRequest(5, jsonUrl);

        int[] userId = data.getIntArrayExtra("userId");
        int[] isCpu = data.getIntArrayExtra("isCpu");
        int[] port = data.getIntArrayExtra("port");
        int[] enemyId = data.getIntArrayExtra("enemyId");
        String[] localIp = data.getStringArrayExtra("localIp");
        String[] globalIp = data.getStringArrayExtra("globalIp");
        systemData.gameSetting = data.getIntExtra("gameSetting", 0);
        systemData.winPoint = data.getIntExtra("winPoint", 0);
        systemData.winPointEnable = data.getIntExtra("winPointEnable", 1);
        // The defaults 5 and 50 feed setUseItem: odd item ids add itemPointW and even ids add
        // itemPointS.
        systemData.itemPointW = data.getIntExtra("itemPointW", 5);
        systemData.itemPointS = data.getIntExtra("itemPointS", 50);
        systemData.gunId = data.getIntExtra("gunId", 0);
        systemData.enemyGunId = data.getIntExtra("enemyGunId", 0);

        tacticsCpu = new TacticsCpu(this);
        tacticsCpu.setType(3);
        tacticsUdp = new TacticsUdp(this);
        tacticsUdp.setType(3);
        int cpuCount = 0;
        // Slots 0–3 take ids and CPU flags from the userId and isCpu arrays. Slots 4–7 take ids
        // from enemyId and are always CPU-controlled.
        for (int i = 0; i < 8; i++) {
            playerData[i] = new TacticsPlayerData();

            int uid;
            boolean cpu = false;
            if (i <= 3) {
                uid = userId[i];
                cpu = (isCpu[i] == 1);
            }
            else {
                uid = enemyId[i-4];
                cpu = true;
            }
            playerData[i].userId = uid;
            // Every slot, real or empty, is registered so that tacticsUdp.getIndex can turn a user
            // id back into this slot number.
            tacticsUdp.setHashMap(uid, i);
            // A user id of 0 or less marks an empty slot that setDummyData fills later. Only real
            // ids raise playerCountMax, which recvJson compares against to know when every status
            // reply is in.
            if (uid <= 0)
                playerData[i].dummyData = true;
            else
                systemData.playerCountMax++;

            if (cpu) {
                // Only local CPU slots are counted. Three of them means slot 0 is the only human
                // on the team.
                if (i <= 3)
                    cpuCount++;
                playerData[i].cpu = true;
                tacticsUdp.setCpuData(i);
            }
            else {
                // Human peers get their port and local and global addresses so tacticsUdp can
                // reach them directly.
                tacticsUdp.setPlayerData(i, port[i], localIp[i], globalIp[i]);
            }
        }

        for (int i = 0; i < 8; i++) {
            if (playerData[i].dummyData)
                continue;
            // One status request per real slot. The request id 10+i lets recvJson recover the slot
            // as requestId-10; for example, slot 5 uses id 15.
            String url = "https://game.example/api/status_get.php?json=on&game=11&game2=1&id=" + playerData[i].userId;
            // Only the request for slot 0 is marked as the device's own.
            if (i == 0) url += "&own=yes";
            core.sendRequest(10+i, url);
        }

        // CPUしかいない場合はすぐホストを決める
        if (cpuCount == 3) {
            // With no human teammates this device hosts at once. The UDP start and connect flags
            // are set so it does not wait for peers that do not exist.
            systemData.cpu = true;
            systemData.host = true;
            systemData.hostId = playerData[0].userId;
            systemData.hostIndex = 0;
            tacticsUdp.recvStart = true;
            tacticsUdp.recvConnect = true;
        }
        else {
            // Otherwise the host is elected among connected humans.
            setHostId();
        }
        // Must follow every host decision so tacticsUdp and the level label agree with systemData.
        setHostLabel();
    }

    /**
     * Elects the host as the lowest user id among connected, non-CPU local slots. This device
     * hosts when its own id is not greater than that id. Example: slot 0 id 42, slot 1 CPU, slot 2
     * id 17, slot 3 id 90 gives sorted [0,17,42,90]; the first non-zero is 17, so slot 2 hosts and
     * this device is a guest. If nothing but CPUs and dropped peers remain, this device keeps the
     * role.
     */
    private void setHostId() {
        systemData.hostId = playerData[0].userId;
        systemData.hostIndex = 0;

        int[] userId = new int[4];
        int cpuCount = 0;
        for (int i = 0; i < 4; i++) {
            // Disconnected peers are counted together with CPUs, so connectError can re-run this
            // election without them. Their entries stay 0.
            if (playerData[i].cpu || !tacticsUdp.playerData[i].connect) {
                cpuCount++;
            }
            else {
                userId[i] = playerData[i].userId;
            }
        }

        // CPUしかいない場合はリターン
        if (cpuCount == 3) {
            systemData.cpu = true;
            systemData.host = true;
            return;
        }

        // Sorting moves the zero entries left by CPU or disconnected slots to the front, and the
        // loop below skips them.
        Arrays.sort(userId);
        int id = 0;
        for (int i = 0; i < 4; i++) {
            if (userId[i] != 0) {
                id = userId[i];
                break;
            }
        }
        systemData.host = (playerData[0].userId <= id);
        systemData.hostId = id;
        // Converts the elected id back to its slot through the map filled in setupData.
        systemData.hostIndex = tacticsUdp.getIndex(id);
    }

    private void setHostLabel() {
        // Copies the decision into the UDP layer, then shows "Lv.<gameSetting>" followed by Host
        // or Guest.
        tacticsUdp.host = systemData.host;
        tacticsUdp.hostId = systemData.hostId;
        String host = systemData.host ? "Host" : "Guest";
        setText("textViewGameSetting", "　Lv." + systemData.gameSetting + "　" + host);
    }

    /**
     * Handles status replies 10–17, with slot = requestId-10. Local slots get
     * setDamageLimitCorps(gameSetting) and setApMax(50), while opposing slots get the two values
     * swapped.
     */
    private void recvJson(int requestId, String json) {
        int index = requestId - 10;
        // A reply can land after remove() has cleared the player data. In that case it is dropped.
        if (playerData == null || playerData[index] == null)
            return;
        playerData[index].parseJson(json);

        if (index <= 3) {
            playerData[index].setDamageLimitCorps(systemData.gameSetting);
            playerData[index].setApMax(50);
        }
        else {
            playerData[index].setDamageLimitCorps(50);
            playerData[index].setApMax(systemData.gameSetting);
        }

        // The UDP mirror of hp must match the parsed hp before any sync packet goes out.
        tacticsUdp.playerData[index].hp = playerData[index].hp;

        // When the number of handled replies reaches playerCountMax, recvJsonPost finishes setup.
        // Empty slots never send a request, so they are not waited for.
        systemData.playerCount++;
        if (systemData.playerCount == systemData.playerCountMax) {
            recvJsonPost();
        }
    }

    /**
     * Completes setup once all status replies are in. It fills empty slots and queues message 4
     * (setPlayerView) for all eight slots. It then shows slot 0 and slot 4 in the status panels,
     * lays out the control buttons, updates connection marks, starts the 50 ms timer and builds
     * the item buttons.
     */
    private void recvJsonPost() {
        // プレイヤー人数が8人いない場合はダミーデータを追加
        if (systemData.playerCountMax != 8) {
            // Empty slots must get stats before setPlayerView sizes their HP bars from hpMax.
            setDummyData();
        }

        for (int i = 0; i < 8; i++) {
            // Posted rather than called directly, so each slot's view setup runs as its own
            // message after this method returns.
            core.sendMessage(4, i);
        }
        setStatusView(0, true);
        setStatusView(4, true);
        setButtonView();
        setPlayerConnect();
        startTimer();
        setItemButton();

        if (systemData.cpu) {
            // A CPU-only match asks the server for the online count straight away. Otherwise the
            // UDP receive loop starts, and recvStart triggers the same request later.
            setOnlineCount();
        }
        else {
            tacticsUdp.startRecvLoop();
        }
    }

    /**
     * Gives every empty slot the same stats, derived from the real players: a third of their
     * average hpMax for str, def and agi, and three times that for hp. Example: six real players
     * with 6000 total hpMax give 6000/6 = 1000, then ×0.33 = 330 for each stat, and hp = hpMax =
     * 990.
     */
    private void setDummyData() {
        int total = 0;
        for (int i = 0; i < 8; i++) {
            if (!playerData[i].dummyData)
                total += playerData[i].hpMax;
        }
        int statusAve = (int)(total/systemData.playerCountMax*0.33f);

        for (int i = 0; i < 8; i++) {
            if (!playerData[i].dummyData)
                continue;
            // Empty slots carry ids of 0 or below, so their names read "CPU0" or "CPU-n".
            playerData[i].name = "CPU" + playerData[i].userId;
            playerData[i].str = statusAve;
            playerData[i].def = statusAve;
            playerData[i].agi = statusAve;
            playerData[i].hp = statusAve*3;
            playerData[i].hpMax = playerData[i].hp;
            setCpuImage(i);
            // Empty slots get the same damage-limit and AP-max split as recvJson applies to real
            // players of the same team.
            if (i <= 3) {
                playerData[i].setDamageLimitCorps(systemData.gameSetting);
                playerData[i].setApMax(50);
            }
            else {
                playerData[i].setDamageLimitCorps(50);
                playerData[i].setApMax(systemData.gameSetting);
            }
        }
    }

    /**
     * Picks sprite id "c1-c2" with c1 in 1–23 and c2 in 1–2, since Math.random() is below 1.
     * setPlayerImage splits the id on '-' to build the drawable name, e.g. "7-2" gives
     * game_char_7_2.
     */
    private void setCpuImage(int index) {
        int c1 = (int)(1 + Math.random() * 23); // 1～23
        int c2 = (int)(1 + Math.random() * 2); // 1～2
        playerData[index].charId = c1 + "-" + c2;
    }

    /**
     * Builds the start packet as ":0:" followed by "userId/x/y:" for each of the eight slots in
     * slot order, e.g. ":0:42/3/9:17/5/9:...".
     */
    @Override
    public String getSendDataStart() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(":0:");
        for (int i = 0; i < 8; i++) {
            sb.append(playerData[i].userId);
            sb.append("/");
            sb.append(playerData[i].x);
            sb.append("/");
            sb.append(playerData[i].y);
            sb.append(":");
        }
        return sb.toString();
    }

    /**
     * Builds system command 20 as "20=1=" followed by the four MVP ids joined by '='.
     * recvResultData on peers reads fields 2–5, so the order here must stay fi, td, sp, ui.
     */
    private String getFinishCommand() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("20=");
        sb.append(1);
        sb.append("=");
        sb.append(tacticsMvp.fiId);
        sb.append("=");
        sb.append(tacticsMvp.tdId);
        sb.append("=");
        sb.append(tacticsMvp.spId);
        sb.append("=");
        sb.append(tacticsMvp.uiId);
        return sb.toString();
    }

    /**
     * Handles a peer's finish command. recvFinish makes later copies of the command no-ops. The
     * peer's MVP ids replace a local computation, so every device shows the same result. Message
     * 105 then runs showGameOver with state 1.
     */
    private void recvResultData(String[] data) {
        if (tacticsUdp.recvFinish)
            return;
        Util.log("TacticsCorps: recvResultData()");
        tacticsUdp.recvFinish = true;

        tacticsMvp = new TacticsMvp(this);
        tacticsMvp.setPlayerData(getMvpPlayerData());
        tacticsMvp.fiId = data[2];
        tacticsMvp.tdId = data[3];
        tacticsMvp.spId = data[4];
        tacticsMvp.uiId = data[5];

        core.sendMessage(105, 1);
    }

    @Override
    public void recvStart() {
        // Starting the online-count request here means hideStartView runs once the server replies
        // "1".
        setOnlineCount();
    }

    @Override
    public void recvSyncData(int index, int x, int y) {
        // Message 53 moves the unit with type 8, which jumps without animation or AP cost.
        core.sendMessage(53, index, x, Integer.valueOf(y));
    }

    /**
     * Drops repeated values here, then re-posts as 1004 so that the hp change and its display run
     * on the message loop.
     */
    @Override
    public void recvPlayerHp(int index, int hp) {
        // 同じHPの場合すぐに返す
        if (hp == playerData[index].hp)
            return;
        core.sendMessage(1004, index, hp);
    }

    /**
     * Compares against the stored hp again at handling time, then shows the difference as damage
     * or heal. For example, going from 500 to 420 shows 80 damage, and 420 to 600 shows a 180
     * heal. An equal value changes nothing.
     */
    private void recvPlayerHpAfter(int index, int hp) {
        if (hp < playerData[index].hp) {
            // ダメージ処理
            showPlayerDamage(index, playerData[index].hp - hp);
        }
        else if (hp > playerData[index].hp) {
            // 回復処理
            showPlayerHeal(index, hp - playerData[index].hp);
        }
        else {
            return;
        }
        playerData[index].hp = hp;
        // updatePlayerHp also handles the death check when the new hp is 0.
        updatePlayerHp(index);
    }

    @Override
    public void recvPlayerAp(int index, int ap) {
        // 同じAPの場合すぐに返す
        if (ap == playerData[index].ap)
            return;
        // The value is stored immediately, and the bar is redrawn later through message 59.
        playerData[index].ap = ap;
        core.sendMessage(59, index);
    }

    @Override
    public void recvPlayerCommand(int index, String command) {
        // Re-posted as message 1001 so that parsing and view changes happen on the message loop.
        core.sendMessage(1001, index, command);
    }

    /**
     * Replays a peer's player command "code=arg=...". Unknown codes are ignored. A missing field
     * or a bad number throws, which is caught and logged below, so a malformed packet is lost
     * without stopping the game. Fields carrying a user id are turned back into slots with
     * tacticsUdp.getIndex.
     */
    public void recvPlayerCommandAfter(int index, String command) {
        if (command == null || command.isEmpty())
            return;

        // 各プレイヤーに実行して欲しい処理を記述
        try {
            // The -1 limit keeps empty trailing fields, so field positions stay fixed even when a
            // value is blank.
            String[] data = command.split("=", -1);

            switch (Integer.parseInt(data[0])) {
                case 0: // 通常攻撃
                    recvPlayerAttack(index, data);
                    break;
                case 1: // 大砲
                    cannonStart(index, Integer.parseInt(data[1]), Integer.parseInt(data[2]));
                    break;
                case 2: // SPスキル
                    useSkill(index, Integer.parseInt(data[1]));
                    break;
                case 3: // ポーション
                    // The potion target arrives as a user id, matching the "3=<userId>" built in
                    // onClickUsePotion.
                    usePotion(index, tacticsUdp.getIndex(Integer.parseInt(data[1])));
                    break;
                case 4: // メッセージ
                	// Chat keys arrive as the suffix of a battle_message string resource, e.g.
                	// "2_5".
                	showBattleMessage(index, getString("battle_message" + data[1]));
                    break;
                case 5: // アイテム
                    recvPlayerItem(index, data);
                    break;
                case 7: // 移動
                    recvPlayerMove(index, data);
                    break;
                case 8: // ワープ
                    recvPlayerWarp(index, data);
                    break;
                case 10: // 回避
                    setPlayerDirection(index, Integer.parseInt(data[1]));
                    // Code 10 is the miss sent by attack under darkness: field 1 is the attacker's
                    // facing and field 2 the target's user id, whose label shows the dodge text.
                    showPlayerFend(tacticsUdp.getIndex(Integer.parseInt(data[2])));
                	break;
                case 12: // 方向転換
                    setPlayerDirection(index, Integer.parseInt(data[1]));
                    break;
            }
        }
        catch (RuntimeException e) {
        	e.printStackTrace();
        	Util.log("TacticsCorps: recvPlayerCommand: " + command);
        }
    }

    private void recvPlayerAttack(int index, String[] data) {
        // "0="+dmg+"="+direction+"="+user_id
        int damage = Integer.parseInt(data[1]);
        // Field order matches "0=damage=direction=userId" as built in attack.
        int direction = Integer.parseInt(data[2]);
        int target = tacticsUdp.getIndex(Integer.parseInt(data[3]));
        setPlayerDirection(index, direction);
        // damagePoint is credited on every device so the local MVP calculation counts hits by
        // peers.
        playerData[index].damagePoint += damage;
        // ダメージはホスト側で反映する
        if (systemData.host)
            setPlayerDamage(target, damage, index);
    }

    /**
     * Clears the used code from the user's list so it cannot be replayed, points battleItem at the
     * named targets, then applies the item. Both targets arrive as user ids.
     */
    private void recvPlayerItem(int index, String[] data) {
        // "5="+code+"="+target+"="+target_e
        int itemId = battleItem.itemCodeToId(data[1]);
        int target = tacticsUdp.getIndex(Integer.parseInt(data[2]));
        int target_e = tacticsUdp.getIndex(Integer.parseInt(data[3]));
        playerData[index].resetItemCode(data[1]);
        battleItem.setTarget(index, target, target_e);
        battleItem.useItem(index, itemId);
    }

    private void recvPlayerMove(int index, String[] data) {
        // "7="+x+"="+y+"="+direction
        int x = Integer.parseInt(data[1]);
        int y = Integer.parseInt(data[2]);
        setPlayerDirection(index, Integer.parseInt(data[3]));
        // Type 7 is a normal step: a 300 ms slide, and on the host an AP reset.
        movePlayer(index, x, y, 7);
    }

    /**
     * Jumps the unit instantly, then message 33 makes it visible again 300 ms later, since
     * circleStart hid it at the warp pad.
     */
    private void recvPlayerWarp(int index, String[] data) {
        // "8="+x+"="+y
        movePlayer(index, Integer.parseInt(data[1]), Integer.parseInt(data[2]), 8);
        core.sendMessageDelayed(33, index, 300);
    }

    @Override
    public void recvSystemCommand(int index, String command) {
        // The sender index is not used. The command is re-posted as 1003 so it is parsed on the
        // message loop.
        core.sendMessage(1003, command);
    }

    /**
     * Replays a host system command. Codes 1 and 3 carry an area layout for recvSpecialArea. Code
     * 2 fires an area effect (type, count, side, other). Code 4 shows a chain hit on the slot of
     * the given user id. Code 6 slides a unit over 200 ms. Code 20 ends the match. Parse failures
     * are caught and logged.
     */
    private void recvSystemCommandAfter(String command) {
        if (command == null || command.isEmpty())
            return;

        String[] data = command.split("=", -1);
        // システム側で実行して欲しい処理を記述
        try {
            switch (Integer.parseInt(data[0])) {
                case 1: // 陣地設定
                	recvSpecialArea(command);
                    break;
                case 2: // 陣地効果発動
                	showSpecial(Integer.parseInt(data[1]), Integer.parseInt(data[2]), Integer.parseInt(data[3]), Integer.parseInt(data[4]));
                    break;
                case 3: // 陣地更新
                	recvSpecialArea(command);
                	break;
                case 4: // 連係攻撃
                	showPlayerChain(tacticsUdp.getIndex(Integer.parseInt(data[1])), Integer.parseInt(data[2]), Integer.parseInt(data[3]));
                	break;
                case 6: // 移動
					movePlayer(tacticsUdp.getIndex(Integer.parseInt(data[1])), Integer.parseInt(data[2]), Integer.parseInt(data[3]), 6);
					break;
                case 20: // 試合終了
                    recvResultData(data);
                    break;
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            Util.log("TacticsCorps: recvSystemCommand: " + command);
        }
    }

    /**
     * Fills the Self panel for slot 0, or the Other panel for any other slot, recording the latter
     * in statusOtherIndex. It also records the slot as the chosen ally (0–3) or enemy (4–7); those
     * choices are the defaults for potion and item targeting.
     */
    @Override
    public void setStatusView(int target, boolean animate) {
        String iv, tvn, tvh, tvs;
        if (target == 0) {
            iv = "imageViewStatusSelf";
            tvn = "textViewStatusSelfName";
            tvh = "textViewStatusSelfHp";
            tvs = "textViewStatusSelf";
        }
        else {
            iv = "imageViewStatusOther";
            tvn = "textViewStatusOtherName";
            tvh = "textViewStatusOtherHp";
            tvs = "textViewStatusOther";
            statusOtherIndex = target;
        }

        String name = playerData[target].name;
        String hp = "HP：" + playerData[target].hp;
        String status = "攻撃力：" + playerData[target].str + "\n";
        status += "防御力：" + playerData[target].def + "\n";
        status += "素早さ：" + playerData[target].agi;

        setText(tvn, name);
        setText(tvh, hp);
        setText(tvs, status);

        int si, ei;
        // Ally markers cover slots 1–3 (slot 0 has none) and enemy markers slots 4–7. For example,
        // target 5 shows imageViewTarget5 and hides 4, 6 and 7.
        if (target <= 3) {
            systemData.targetPlayer = target;

            si = 1;
            ei = 4;
        }
        else {
            systemData.targetEnemy = target;

            si = 4;
            ei = 8;
        }
        int visible;
        for (int i = si; i < ei; i++) {
            visible = (i == target) ? View.VISIBLE : View.INVISIBLE;
            setVisibility("imageViewTarget" + i, visible);
        }

        // With animate set, only the portrait is sized to 1.1 cells; setPlayerImage supplies the
        // bitmap for slots 0 and 4. Otherwise the slot's first sprite frame is put into the
        // portrait.
        if (animate) {
            RelativeLayout.LayoutParams params;
            int width = (int)(systemData.cellWidth*1.1f);
            params = new RelativeLayout.LayoutParams(width, width);
            setLayoutParams(iv, params);
        }
        else {
            setImageBitmap(iv, playerData[target].bitmaps[0]);
        }
    }

    private void setButtonView() {
        // The potion count starts at "0" and is rewritten by usePotion and boxFinish.
        setText("textViewStatusPotion", "0");

        // All control sizes are fractions of a cell. With cellWidth 100: buttons 100×100, skill
        // bar 100×13, potion count 100×30, margins 12, 20 and -5.
        int width = (int)(systemData.cellWidth*1.0f);
        int width2 = (int)(systemData.cellWidth*0.13f);
        int width3 = (int)(systemData.cellWidth*0.3f);
        int margin = (int)(systemData.cellWidth*0.12f);
        int margin2 = (int)(systemData.cellWidth*0.2f);
        int margin3 = (int)(systemData.cellWidth*-0.05f);

        // Each pass lays out one control. The relative rules chain off imageViewStatusSkill,
        // customProgressViewSkill and imageViewStatusChat, so those ids anchor the whole block on
        // the right edge.
        for (int i = 0; i < 8; i++) {
            // Slot 7 keeps an 85:128 ratio, e.g. (int)(100/85*128) = 150 px wide for cellWidth
            // 100.
            int blockWidth = (i == 7) ? (int)(width/85.0f*128) : width;
            int blockHeight;
            if      (i == 2) blockHeight = width2;
            else if (i == 5) blockHeight = width3;
            else             blockHeight = width;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(blockWidth, blockHeight);
            // Pass 3 keeps this default name and so positions the chat button.
            String iv = "imageViewStatusChat";
            switch (i) {
                case 0:
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.topMargin = margin;
                    params.rightMargin = margin;
                    iv = "imageViewStatusSkill";
                    break;
                case 1:
                    params.addRule(RelativeLayout.LEFT_OF, getId("imageViewStatusSkill", "id"));
                    params.topMargin = margin;
                    params.rightMargin = margin2;
                    iv = "imageViewStatusPotion";
                    break;
                case 2:
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.BELOW, getId("imageViewStatusSkill", "id"));
                    params.rightMargin = margin;
                    params.bottomMargin = margin;
                    iv = "customProgressViewSkill";
                    break;
                case 3:
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.BELOW, getId("customProgressViewSkill", "id"));
                    params.rightMargin = margin;
                    break;
                case 4:
                    params.addRule(RelativeLayout.LEFT_OF, getId("imageViewStatusSkill", "id"));
                    params.addRule(RelativeLayout.BELOW, getId("customProgressViewSkill", "id"));
                    params.rightMargin = margin2;
                    iv = "imageViewStatusItem";
                    break;
                case 5:
                    params.addRule(RelativeLayout.LEFT_OF, getId("imageViewStatusSkill", "id"));
                    params.addRule(RelativeLayout.BELOW, getId("imageViewStatusSkill", "id"));
                    params.topMargin = margin3;
                    params.rightMargin = margin2;
                    iv = "textViewStatusPotion";
                    break;
                case 6:
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.BELOW, getId("imageViewStatusChat", "id"));
                    params.topMargin = margin2;
                    params.rightMargin = margin;
                    iv = "imageViewStatusAuto";
                    break;
                default:
                    params.addRule(RelativeLayout.LEFT_OF, getId("imageViewStatusSkill", "id"));
                    params.addRule(RelativeLayout.BELOW, getId("imageViewStatusChat", "id"));
                    params.topMargin = margin2;
                    params.rightMargin = margin2;
                    iv = "imageViewStatusAutoItem";
                    break;
            }
            setLayoutParams(iv, params);
        }
    }

    private void setAnimation() {
        for (int i = 0; i < 8; i++) {
            setPlayerAnimation(i);
        }
        setExtraAnimation();
    }

    /**
     * Builds the slot's two reusable animations. The damage label grows to 1.2× while fading out
     * over 1.5 s. The shake is eight 50 ms moves of 30 px (right, left, down, up, then again),
     * each offset by 50 ms, so a shake lasts 400 ms.
     */
    private void setPlayerAnimation(int index) {
        TextView tv = (TextView)getView("textViewPlayerDamage" + index);
        PropertyValuesHolder pvhs1 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.2f);
        PropertyValuesHolder pvhs2 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.2f);
        PropertyValuesHolder pvha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        // The target is the slot's damage label, so showPlayerDamage, showPlayerHeal,
        // showPlayerFend and showPlayerChain all reuse this one animator.
        animationDamagePlayer[index] = ObjectAnimator.ofPropertyValuesHolder(tv, pvhs1, pvhs2, pvha);
        animationDamagePlayer[index].setDuration(1500);

        animationShakePlayer[index] = new AnimationSet(true);
        int length = 30;
        Animation[] animation = new Animation[8];
        animation[0] = new TranslateAnimation(0.0f, length, 0.0f, 0.0f);
        animation[1] = new TranslateAnimation(0.0f, -length, 0.0f, 0.0f);
        animation[2] = new TranslateAnimation(0.0f, 0.0f, 0.0f, length);
        animation[3] = new TranslateAnimation(0.0f, 0.0f, 0.0f, -length);
        animation[4] = new TranslateAnimation(0.0f, length, 0.0f, 0.0f);
        animation[5] = new TranslateAnimation(0.0f, -length, 0.0f, 0.0f);
        animation[6] = new TranslateAnimation(0.0f, 0.0f, 0.0f, length);
        animation[7] = new TranslateAnimation(0.0f, 0.0f, 0.0f, -length);
        for (int j = 0; j < animation.length; j++) {
            // Offsets of j×50 ms make the translations play one after another instead of all at
            // once.
            animation[j].setStartOffset(j * 50);
            animation[j].setDuration(50);
            animationShakePlayer[index].addAnimation(animation[j]);
        }
    }

    /**
     * Builds the three frame animations and two shared animators. The area banner fades while
     * scaling to 1.2× over 2 s. The countdown label pulses to 1.6× and back, 200 ms each way, 400
     * ms in total.
     */
    private void setExtraAnimation() {
        setAnimationDrawable(0);
        setAnimationDrawable(1);
        setAnimationDrawable(2);

        PropertyValuesHolder pvha, pvhs1, pvhs2;
        pvha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        pvhs1 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.2f);
        pvhs2 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.2f);

        TextView tv = (TextView)getView("textViewSpot");
        // Hidden until animatorSpot runs, so the area banner does not show at rest.
        tv.setAlpha(0);
        animatorSpot = ObjectAnimator.ofPropertyValuesHolder(tv, pvha, pvhs1, pvhs2);
        animatorSpot.setDuration(2000);

        pvhs1 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.6f);
        pvhs2 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.6f);

        tv = (TextView)getView("textViewLimitTime");
        animatorLimitTime = ObjectAnimator.ofPropertyValuesHolder(tv, pvhs1, pvhs2);
        animatorLimitTime.setDuration(200);
        animatorLimitTime.setRepeatCount(1);
        animatorLimitTime.setRepeatMode(ValueAnimator.REVERSE);
    }

    /**
     * Runs once per slot through message 4. It binds AP and HP bars (allies and enemies use
     * different colour drawables), gives the unit container one cell, loads the sprite and lays
     * out the unit's overlays relative to that cell.
     */
    private void setPlayerView(int index) {
        int resourceId5, resourceId6;
        if (index <= 3) {
            resourceId5 = getId("custom_progress5", "drawable");
            resourceId6 = getId("custom_progress6", "drawable");
        }
        else {
            resourceId5 = getId("custom_progress3", "drawable");
            resourceId6 = getId("custom_progress1", "drawable");
        }
        progressViewAp[index] = (CustomProgressView)getView("customProgressViewAp" + index);
        progressViewAp[index].setMax(playerData[index].apMax);
        progressViewAp[index].setColor(resourceId5);
        // AP starts empty. Recharge begins when startGame stamps apTime.
        progressViewAp[index].setProgress(0, 0);

        progressViewHp[index] = (CustomProgressView)getView("customProgressViewHp" + index);
        progressViewHp[index].setMax(playerData[index].hpMax);
        progressViewHp[index].setColor(resourceId6);
        // The UDP mirror of hp is reset from the player data so that the first sync matches the
        // bar.
        tacticsUdp.playerData[index].hp = playerData[index].hp;

        if (index == 0) {
            progressViewSkill = (CustomProgressView)getView("customProgressViewSkill");
            progressViewSkill.setMax(playerData[index].spMax);
            progressViewSkill.setColor(getId("custom_progress3", "drawable"));
            progressViewSkill.setProgress(0, 0);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
        setLayoutParams("relativeLayoutPlayer"+index, params);

        setPlayerImage(index, playerData[index].charId);
        setText("textViewPlayerName" + index, playerData[index].name);

        int width = (int)(systemData.cellWidth*1.25f);
        // The target marker is 1.25 cells wide and is centred by equal negative margins. For
        // cellWidth 100: width 125, margin (int)(25×-0.5) = -12.
        int margin = (int)((width-systemData.cellWidth)*-0.5f);
        params = new RelativeLayout.LayoutParams(width, width);
        params.topMargin = margin;
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.bottomMargin = margin;
        setLayoutParams("imageViewTarget" + index, params);

        // The damage label is three cells wide with one-cell negative margins, so it overhangs the
        // unit on both sides.
        width = systemData.cellWidth*3;
        margin = systemData.cellWidth*-1;
        params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams("textViewPlayerDamage" + index, params);

        // Six status icons, each a third of a cell, in two columns: j 0–2 on the right and j 3–5
        // on the left, stacked at tops 0, sw and 2·sw. For cellWidth 90: 30 px icons at tops 0, 30
        // and 60.
        int sw = (int)(systemData.cellWidth/3.0f);
        for (int j = 0; j < 6; j++) {
            params = new RelativeLayout.LayoutParams(sw, sw);
            if (j <= 2) {
                params.topMargin = sw*j;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            else {
                params.topMargin = sw*(j-3);
            }
            setLayoutParams("imageViewStatePlayer"+index+"_"+j, params);
        }

        sw = (int)(systemData.cellWidth*0.45f);
        params = new RelativeLayout.LayoutParams(sw, sw);
        params.addRule(RelativeLayout.ABOVE, getId("customProgressViewHp" + index, "id"));
        setLayoutParams("imageViewShieldPlayer" + index, params);

        // Only the host scatters units to random free cells. start is still false during setup, so
        // randomJump sends no warp command from here.
        if (systemData.host) {
            randomJump(index);
        }
    }

    /**
     * charId "a-b" selects drawable game_char_a_b. An out-of-memory failure while decoding is
     * caught, leaving the slot without sprite frames, but the loading screen still receives the
     * name.
     */
    private void setPlayerImage(int index, String charId) {
        if (charId == null || charId.isEmpty())
            return;
        String[] data = charId.split("-", -1);
        int resourceId = getId("game_char_" + data[0] + "_" + data[1], "drawable");

        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            playerData[index].setBitmaps(bitmap);
            playerData[index].imageView = (ImageView)getView("imageViewPlayer"+index);
            playerData[index].setImage(0);
            // Slots 0 and 4 are the ones recvJsonPost first shows in the Self and Other panels, so
            // their portraits are set here.
            if (index == 0)
                setImageBitmap("imageViewStatusSelf", playerData[index].bitmaps[0]);
            else if (index == 4)
                setImageBitmap("imageViewStatusOther", playerData[index].bitmaps[0]);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // gameStart is cleared in startGame, so this path relies on running during setup.
        gameStart.setPlayerName(index, playerData[index].name);
        gameStart.setPlayerImage(index, playerData[index].getImage(0), playerData[index].getImage(1));
        // The own slot is marked connected at once. Slots 1–3 are marked by setPlayerConnectAfter
        // as tacticsUdp reports them.
        if (index == 0)
            gameStart.setPlayerConnect(0);
    }

    /**
     * Parses the map layout, requests its background image (request 1, answered through
     * recvImageBg), then places one ImageView on every cell whose object index is non-zero. The
     * view is kept in imageViews[index] so setObjectImage can swap its picture later (warp flash,
     * box opened, cannon firing).
     */
    private void recvJsonMap(String json) {
        systemData.parseJson(json);

        String jpegUrl = "https://game.example/udp/member/img/map/" + systemData.mapImage;
        core.sendRequest(1, jpegUrl, 0);

        RelativeLayout relativeLayout = (RelativeLayout)getView("relativeLayoutObject");
        for (int y = 0; y < systemData.row; y++) {
            for (int x = 0; x < systemData.col; x++) {
                // 配置されたオブジェクトを画面に貼り付け
                int index = systemData.object[x][y];
                if (index == 0)
                    continue;
                systemData.imageViews[index] = new ImageView(this);
                String imageName = "";
                // objects[index] is the kind of object behind a cell's index. moveFinish uses the
                // same kinds 4, 5 and 6 to trigger warp, box and cannon handling.
                switch (systemData.objects[index]) {
                    case 2: imageName = "bomb_2";   break; // ボム
                    case 3: imageName = "pitfall2"; break; // 落とし穴2
                    case 4: imageName = "circle";   break; // ワープ(青)
                    case 5: imageName = "box";      break; // 箱
                    case 6: imageName = "cannon_0"; break; // 大砲
                }
				systemData.imageViews[index].setImageResource(getId(imageName, "drawable"));
                if (relativeLayout != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
                    // Cell to pixel: for cellWidth 100, the object at (3,2) sits at left 300 and
                    // top 200.
                    params.leftMargin = systemData.cellWidth*x;
                    params.topMargin = systemData.cellWidth*y;
                    relativeLayout.addView(systemData.imageViews[index], params);
                }
            }
        }
    }

    private void setupSound() {
        if (sound != null)
            return;
        // Starts background track 19 at 0.7 volume and preloads every effect that startSe later
        // looks up by the same raw resource name.
        sound = getSound();
        sound.startBgm(19, 0.7f);
        sound.loadSe(getId("se1", "raw"));
        sound.loadSe(getId("se4", "raw"));
        sound.loadSe(getId("se11", "raw"));
        sound.loadSe(getId("se19", "raw"));
        sound.loadSe(getId("se21", "raw"));
        sound.loadSe(getId("se23", "raw"));
        sound.loadSe(getId("se25", "raw"));
        sound.loadSe(getId("se29", "raw"));
        sound.loadSe(getId("se31", "raw"));
        sound.loadSe(getId("se43", "raw"));
        sound.loadSe(getId("se47", "raw"));
        sound.loadSe(getId("se54", "raw"));
        sound.loadSe(getId("se72", "raw"));
        sound.loadSe(getId("se87", "raw"));
        sound.loadSe(getId("se104", "raw"));
        sound.loadSe(getId("se109", "raw"));
        sound.loadSe(getId("tcb_se_fire", "raw"));
        sound.loadSe(getId("pzb_enemy_damage", "raw"));
        sound.loadSe(getId("pzb_player_damage", "raw"));
        sound.loadSe(getId("tcb_se_cannon2", "raw"));
        sound.loadSe(getId("jingle13", "raw"));
        sound.loadSe(getId("jingle14", "raw"));

        sound.loadSe(getId("tcb_se_freez2", "raw"));
        sound.loadSe(getId("tcb_se_damage2", "raw"));
        sound.loadSe(getId("tcb_se_shield2", "raw"));
    }

    /**
     * Puts the bullet view on the cannon's cell so that the relative translation in cannonStart
     * starts from there.
     */
    private void setLayoutParamsBullet(int player, int x, int y) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
        params.leftMargin = x*systemData.cellWidth;
        params.topMargin = y*systemData.cellWidth;
        setLayoutParams("imageViewBullet"+player, params);
    }

    @Override
    public void setPlayerConnect() {
        // Posted as message 65 so the loading-screen marks are updated on the message loop.
        core.sendMessage(65);
    }

    private void setPlayerConnectAfter() {
        for (int i = 1; i < 4; i++) {
            // Both guards are needed because gameStart is cleared in startGame and tacticsUdp in
            // remove(), while connection callbacks can still arrive.
            if (tacticsUdp != null && tacticsUdp.getRecvStart(i) && gameStart != null) {
                gameStart.setPlayerConnect(i);
            }
        }
    }

    /**
     * Builds the item system and shows the own player's five item slots. The item code doubles as
     * the drawable name, and an id of 0 from itemCodeToId marks an empty slot with a placeholder
     * and no label.
     */
    private void setItemButton() {
        battleItem = new BattleItem(this);
        battleItem.setType(3);

        for (int i = 0; i < 5; i++) {
            String itemCode = playerData[0].itemCodes[i];
            int itemId = battleItem.itemCodeToId(itemCode);
            if (itemId == 0) {
                setImageResource("imageViewItem" + (i+1), "battle_item_black");
                setVisibility("textViewItem" + (i+1), View.GONE);
            }
            else {
                setImageResource("imageViewItem" + (i+1), itemCode);
                setText("textViewItem" + (i+1), getString("battle_item_name" + itemId));
            }
        }
    }

    /**
     * Builds one frame animation from a typed-array resource, showing each frame for the given
     * duration: type 0 loops at 100 ms, type 1 loops at 85 ms, type 2 plays once at 125 ms. A
     * missing array entry falls back to pzb_clear.
     */
    private void setAnimationDrawable(int type) {
        int resourceId, duration;
        boolean oneShot;
        switch (type) {
            case 0: resourceId = getId("effect_cc_bg", "array");    oneShot = false; duration = 100; break;
            case 1: resourceId = getId("effect_item_bg", "array");  oneShot = false; duration = 85;  break;
            case 2: resourceId = getId("effect_hearts", "array");   oneShot = true;  duration = 125; break;
            default: resourceId = 0; oneShot = true; duration = 125;
        }

        animationDrawable[type] = new AnimationDrawable();
        animationDrawable[type].setOneShot(oneShot);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        try {
            TypedArray array = getResources().obtainTypedArray(resourceId);
            for (int i = 0, length = array.length(); i < length; i++) {
                int drawableId = array.getResourceId(i, getId("pzb_clear","drawable"));
                animationDrawable[type].addFrame(
                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), drawableId, options)),
                        duration);
            }
            // The typed array is released once its frames are copied. An out-of-memory error stops
            // the loop and leaves the frames added so far.
            array.recycle();
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the effect two cells wide, shifted half a cell left and up by 0.5 cells (hearts, type
     * 2) or 0.75 cells from the unit's cell. Example: cellWidth 100, unit at (3,4), type 2 gives a
     * 200×200 effect at left 250 and top 350.
     */
    private void showAnimationDrawable(int index, int type) {
        int width = (int)(systemData.cellWidth*2.0f);
        float f = (type == 2) ? 0.5f : 0.75f;
        float base = systemData.cellWidth*0.5f;
        float offsetY = systemData.cellWidth*f;
        int marginLeft = (int)(systemData.cellWidth*playerData[index].x-base);
        int marginTop = (int)(systemData.cellWidth*playerData[index].y-offsetY);

        ImageView iv = (ImageView)getView("imageViewEffect");
        if (iv == null)
            return;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        iv.setLayoutParams(params);
        try {
            iv.setImageDrawable(animationDrawable[type]);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setVisibility(View.VISIBLE);
            // Stopping first lets start() play the animation again from its first frame when the
            // same effect is triggered twice.
            if (animationDrawable[type].isRunning())
                animationDrawable[type].stop();
            animationDrawable[type].start();
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1 fades in the start message over 1 s, type 2 waits 1.5 s and then fades in over 1 s,
     * and any other type fades in over 0.5 s. Types 2 and 3 show the result message. Nothing is
     * shown when win points are disabled.
     */
    private void showWinPoint(int type, int winPoint) {
        if (systemData.winPointEnable == 0)
            return;

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        String key = "win_point_result_message";
        switch (type) {
            case 1:
                alphaAnimation.setDuration(1000);
                key = "win_point_start_message";
                break;
            case 2:
                alphaAnimation.setDuration(1000);
                alphaAnimation.setStartOffset(1500);
                break;
            default:
                alphaAnimation.setDuration(500);
        }

        try {
            // Picks the text colour from thresholds on the point value, see getWinPointColor.
            int color = getWinPointColor(winPoint);
            TextView textView = (TextView)getView("textViewWinPoint");
            if (textView != null) {
                textView.setText(getString(key, winPoint));
                textView.setTextColor(color);
                textView.setVisibility(View.VISIBLE);
                textView.startAnimation(alphaAnimation);
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void setOnlineCount() {
        // Stops asking once the game is ready or the boot-error dialog is up. A reply of "1" on
        // request 3 leads to hideStartView.
        if (systemData.ready || systemData.showDialogError)
            return;
        String url = "https://game.example/api/online_count.php?game=11&game2=1&id=" + playerData[0].userId + "&game_id=" + playerData[0].gameId;
        core.sendRequest(3, url);
    }

    /**
     * Target of the 60-second timeout posted in onCreate. showReadyGo sets ready, which turns this
     * into a no-op.
     */
    private void showDialogBootError() {
        if (systemData == null || systemData.ready || systemData.showDialogError)
            return;
        systemData.showDialogError = true;
        Util.showDialogBattleBootError(this, systemData.state);
    }

    /**
     * Called when the server confirms everyone is online. It removes the loading overlay, opens
     * the chat panel, shows the win-point target and starts READY.
     */
    private void hideStartView() {
        setVisibility("relativeLayoutLoading", View.GONE);
        if (gameStart != null) {
            gameStart.hideGameStart();
        }
        showMessageView(true);
        showWinPoint(1, systemData.winPoint);
        showReadyGo(1);
    }

    /**
     * State 1 shows READY and posts message 101 with arg 2 after 1.4 s. That call returns here as
     * GO!, which then posts 102 to run startGame. Setting ready also stops the boot-error dialog
     * and further online-count requests.
     */
    private void showReadyGo(int state) {
        if (systemData.showDialogError)
            return;

        int sentMessageKey = 0;
        systemData.ready = true;
        String text = "";
        if (state == 1) {
            sentMessageKey = 101;
            text = "READY";
        }
        else {
            sentMessageKey = 102;
            text = "GO!";
        }
        setText("textViewReady", text);
        startAnimation("textViewReady", getAnimationSetReady());
        core.sendMessageDelayed(sentMessageKey, 2, 1400);
    }

    /**
     * Clears the overlays and starts the clock. AP and SP are measured as milliseconds since
     * apTime and spTime, so stamping both with now starts every bar empty. start enables
     * selfAction and hostAction in timerProcess.
     */
    private void startGame() {
        setVisibility("textViewEncount", View.INVISIBLE);
        setVisibility("textViewWinPoint", View.INVISIBLE);
        setVisibility("textViewReady", View.INVISIBLE);
        showMessageView(false);

        tacticsUdp.resetTime();
        systemData.timeCounter = systemData.timeCounterMax;
        long now = java.lang.System.currentTimeMillis();
        systemData.startTime = now;
        for (int i = 0; i < 8; i++) {
            playerData[i].apTime = now;
            playerData[i].spTime = now;
        }
        systemData.start = true;
        // The loading screen is gone, so its helper is dropped; setPlayerConnectAfter checks for
        // null.
        gameStart = null;
    }

    /**
     * Runs once until hideContinue clears finish after a revive. State 1 is a win and 2 a loss. On
     * a loss, a continue countdown is offered if slot 0, or else a human ally, holds item code
     * item0_2s; otherwise the loss result is sent immediately. After 3 s, message 106 runs
     * showGameOverFinish with the state and whether a countdown is running.
     */
    private void showGameOver(int state) {
        if (systemData.finish)
            return;
        Util.log("TacticsCorps: showGameOver()");
        // Auto mode is switched off before finish is set, because onClickSwitchAutoMode does
        // nothing once finish is true.
        if (systemData.autoMode) {
            onClickSwitchAutoMode(null);
        }
        systemData.finish = true;
        systemData.result = state;
        sound.stopBgm();
        hideMainView();
        showMessageView(false);
        hideAdvice();

        int continueFlag = 0;
        String id = "";
        if (state == 1) {
            showItemView(false);
            startSe("jingle13", 1.0f);
            // A win fades in the MVP message when win points are on, or the end button directly
            // when they are off.
            if (systemData.winPointEnable == 1) {
                id = "textViewMvpMessage";
            }
            else {
                id = "imageViewEndButton";
            }
        }
        else {
            boolean showContinue = false;
            String textViewId = "";
            String linearLayoutId = "";
            startSe("jingle14", 1.0f);
            if (playerData[0].checkItemCode("item0_2s")) {
                systemData.countDownType = 1;
                showContinue = true;
                textViewId = "textViewCountDown1";
                linearLayoutId = "linearLayoutContinue1";
            }
            else {
                for (int i = 1; i < 4; i++) {
                    if (!playerData[i].cpu && playerData[i].checkItemCode("item0_2s")) {
                        systemData.countDownType = 2;
                        showContinue = true;
                        textViewId = "textViewCountDown2";
                        linearLayoutId = "linearLayoutContinue2";
                        break;
                    }
                }
            }

            if (showContinue) {
                systemData.showCountDown = true;
                // The countdown starts at 5. Its first decrement comes from showGameOverFinish
                // three seconds later.
                systemData.countDown = 5;
                setText(textViewId, "5");
                continueFlag = 1;
                enableContinueButton(true);
                id = linearLayoutId;
            }
            else {
                sendResultLose();
                id = "imageViewEndButton";
            }
        }
        ImageView imageViewGameOver = (ImageView)getView("imageViewGameOver");
        View linearLayoutEffect = getView("linearLayoutEffect");
        if (gameOver != null) {
            gameOver.showAnimationGameOver(imageViewGameOver, linearLayoutEffect, state);
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(1500);
        startAnimation(id, alphaAnimation);
        core.sendMessageDelayed(106, state, continueFlag, 3000);
    }

    /**
     * Second stage of the end screen, 3 s after showGameOver. A win opens the MVP dialog. A loss
     * either starts ticking the continue countdown or just reopens the chat panel.
     */
    private void showGameOverFinish(int state, int continueFlag) {
        if (state == 1) {
            showDialogMvp();
        }
        else if (state == 2) {
            if (continueFlag == 1)
                updateCountDown();
            else
                showMessageView(true);
        }
    }

    /**
     * Shown once per match and only when win points are on. If no finish command or local win
     * built tacticsMvp, it is computed here from local data and fiId is set to "1". Dismissing it
     * leads to the gold/exp dialog.
     */
    private void showDialogMvp() {
        if (systemData.winPointEnable == 0 || systemData.showDialogMvp)
            return;
        Util.log("TacticsCorps: showDialogMvp()");
        systemData.showDialogMvp = true;
        Resources resources = getResources();

        if (tacticsMvp == null) {
            setMvp();
            tacticsMvp.fiId = "1";
        }
        try {
            String message;
            // The UDP id-to-slot map lets the MVP text resolve user ids into players.
            message = tacticsMvp.getDialogMessage(tacticsUdp.getHashMap(), systemData.winPoint, false);
            TextView titleTextView = new TextView(this);
            titleTextView.setTextColor(0xFF99CCFF);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            titleTextView.setText(getString("mvp_title"));
            titleTextView.setGravity(Gravity.CENTER);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCustomTitle(titleTextView);
            builder.setMessage(message);
            // Not cancellable, so the only way on is the OK button, which chains to
            // showDialogResult.
            builder.setCancelable(false);
            builder.setPositiveButton(resources.getString(getId("ok", "string")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startSe11();
                    dialog.dismiss();
                    showDialogResult();
                }
            });
            builder.show();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the dialog when both gold and exp are 0 and goes straight to the end button. The
     * values come from setGoldExp.
     */
    private void showDialogResult() {
        if (systemData.gold == 0 && systemData.exp == 0) {
            showEndButton();
            return;
        }

        try {
            Resources resources = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(resources.getString(getId("gold_exp_result_message", "string"), systemData.gold, systemData.exp));
            builder.setCancelable(false);
            builder.setPositiveButton(resources.getString(getId("ok", "string")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showEndButton();
                }
            });
            builder.show();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void showEndButton() {
        setVisibility("textViewMvpMessage", View.INVISIBLE);

        // アニメーション
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        startAnimation("imageViewEndButton", alphaAnimation);
        startAnimation("textViewWinPoint", alphaAnimation);
        showMessageView(true);
    }

    /**
     * Runs once per second through message 107 while the continue panel is up. Example: from 5 the
     * first call shows 4, the fifth call shows 0, and the sixth call sends the loss, hides the
     * panel and shows the end screen. A revive clears showCountDown and stops the chain.
     */
    private void updateCountDown() {
        if (!systemData.showCountDown)
            return;

        if (systemData.countDown == 0) {
            sendResultLose();
            setVisibility("linearLayoutContinue"+systemData.countDownType, View.GONE);
            showEndButton();
            showMessageView(true);
            systemData.showCountDown = false;
            return;
        }

        systemData.countDown--;
        setText("textViewCountDown"+systemData.countDownType, String.valueOf(systemData.countDown));
        core.sendMessageDelayed(107, 1000);
    }

    /**
     * Both buttons are disabled on the first tap to prevent double use. Only Yes sends message 300
     * with the index of the own slot holding item id 6, or 0 if none does.
     */
    public void onClickContinue(View view) {
        if (view == null)
            return;
        enableContinueButton(false);

        if (view.getId() == getId("buttonContinueYes", "id")) {
            int index = getButtonIndex(6);
            core.sendMessage(300, index);
        }
    }

    /**
     * Undoes the loss screen after a revive. Clearing finish lets the battle logic run again,
     * background track 18 starts, and the game-over animation is reversed.
     */
    private void hideContinue() {
        sound.startBgm(18, 0.6f);
        systemData.showCountDown = false;
        systemData.finish = false;
        setVisibility("linearLayoutContinue"+systemData.countDownType, View.GONE);
        showMessageView(false);
        ImageView imageViewGameOver = (ImageView)getView("imageViewGameOver");
        View linearLayoutEffect = getView("linearLayoutEffect");
        if (gameOver != null) {
            gameOver.hideAnimationGameOver(imageViewGameOver, linearLayoutEffect);
        }
    }

    private void enableContinueButton(boolean b) {
        Button button;
        button = (Button)getView("buttonContinueYes");
        if (button != null) button.setEnabled(b);
        button = (Button)getView("buttonContinueNo");
        if (button != null) button.setEnabled(b);
    }

    /**
     * The loss is worth 3 plus the own itemPoint, e.g. 3 + 55 = 58. While the countdown is active
     * the points fade in immediately (type 3); otherwise they use the delayed type 2 fade.
     */
    private void sendResultLose() {
        if (systemData.winPointEnable == 0)
            return;
        int type = systemData.showCountDown ? 3 : 2;
        int point = 3 + playerData[0].itemPoint;
        sendResult(2, point);
        showWinPoint(type, point);
    }

    /**
     * Creates a new BattleResult for each call. On a win the points are shown immediately.
     */
    @Override
    public void sendResult(int state, int point) {
        Util.log("TacticsCorps: sendResult(" + state + ", " + point + ")");
        battleResult = new BattleResult(this);
        battleResult.sendResult(state, point, systemData.gameSetting, 3, 1);
        if (state == 1)
            showWinPoint(3, point);
    }

    /**
     * BattleResult receives these by position: own port, game id, user id, gun id, enemy gun id.
     */
    @Override
    public int[] getResultData() {
        int[] data = new int[5];
        data[0] = tacticsUdp.playerData[0].port;
        data[1] = playerData[0].gameId;
        data[2] = playerData[0].userId;
        data[3] = systemData.gunId;
        data[4] = systemData.enemyGunId;
        return data;
    }

    @Override
    public void setGoldExp(int gold, int exp) {
        // systemData is null once remove() has run, so a late reply is ignored.
        if (systemData != null) {
            systemData.gold = gold;
            systemData.exp = exp;
        }
    }

    /**
     * Swaps the picture of a map object by its index. Indices without a view, such as those never
     * placed by recvJsonMap, are ignored.
     */
    private void setObjectImage(int index, String name) {
        if (systemData == null || systemData.imageViews[index] == null)
            return;
        systemData.imageViews[index].setImageResource(getId(name, "drawable"));
    }

    /**
     * Uses a potion from slot 0 on the chosen ally, falling back to self when that ally is dead or
     * already at full hp. The "3=<userId>" command lets peers replay it through usePotion. Like
     * every action, it empties AP and hides the action overlay.
     */
    public void onClickUsePotion(View view) {
        if (systemData == null || !existPlayerData(0) || !systemData.canPotion || !systemData.canAction
                || systemData.finish || playerData[0].dead
                || playerData[0].freezing || playerData[0].potion == 0)
            return;

        resetAction(0);
        int target = systemData.targetPlayer;
        if (playerData[target].dead || playerData[target].hp == playerData[target].hpMax)
            target = 0;
        tacticsUdp.setPlayerCommand(0, "3=" + playerData[target].userId);
        usePotion(0, target);
        resetAp(0, true);
        hideMainView();
    }

    /**
     * Every device decrements the user's potion count and plays the heart effect, but only the
     * host heals, by the full missing amount. For example, hpMax 800 and hp 300 heal 500. Healing
     * someone else raises supportPoint, which feeds the MVP data.
     */
    @Override
    public void usePotion(int player, int target) {
        playerData[player].potion--;
        if (player != target)
            playerData[player].supportPoint++;
        if (player == 0)
            setText("textViewStatusPotion", String.valueOf(playerData[0].potion));

        showAnimationDrawable(target, 2);

        if (!systemData.host)
            return;
        int health = playerData[target].hpMax - playerData[target].hp;
        showPlayerHeal(target, health);
        setPlayerHeal(target, health);
    }

    /**
     * Heals up to hpMax; a dead unit cannot be healed. The UDP mirror is updated, and message 32
     * refreshes the bar and label.
     */
    @Override
    public void setPlayerHeal(int index, int health) {
        if (playerData[index].dead)
            return;
        playerData[index].hp = Math.min(playerData[index].hp + health, playerData[index].hpMax);
        tacticsUdp.playerData[index].hp = playerData[index].hp;
        core.sendMessage(32, index);
    }

    /**
     * itemLock blocks further taps until notUseItem or message 303 clears it. Item targets are the
     * currently chosen ally and enemy from setStatusView.
     */
    public void onClickUseItem(View view) {
        if (systemData.finish || systemData.itemLock || playerData[0].dead)
            return;
        systemData.itemLock = true;
        battleItem.setTarget(0, systemData.targetPlayer, systemData.targetEnemy);
        int index = battleItem.getItemIndex(view.getId());
        core.sendMessage(300, index);
    }

    @Override
    public void notUseItem() {
        // Plays the refusal sound, releases the lock and fades the error text over 2 s.
        startSe("se10", 1.0f);
        systemData.itemLock = false;
        startAnimationAlpha("textViewUseItemError", 1.0f, 0.0f, 2000, 0);
    }

    @Override
    public String getItemCode(int index, int i) {
        return playerData[index].itemCodes[i];
    }

    @Override
    public int getUserId(int index) {
        return playerData[index].userId;
    }

    @Override
    public void resetItemlock(int index) {
        // Message 303 clears itemLock.
        core.sendMessageDelayed(303, index);
    }

    @Override
    public void resetItemCode(int index, String itemCode) {
        playerData[index].resetItemCode(itemCode);
    }

    @Override
    public boolean getFinish() {
        // A loss with a running continue countdown is not yet treated as finished.
        return (!systemData.showCountDown && systemData.finish);
    }

    @Override
    public boolean getHost() {
        return systemData.host;
    }

    @Override
    public void showItemMessage(int player, int itemId) {
        String message = getString("battle_item_name" + itemId);
        core.sendMessage(37, player, message);
    }

    @Override
    public void setUseItem(int player, int itemId) {
        // Even item ids add itemPointS and odd ids add itemPointW. With the intent defaults, item
        // 4 adds 50 and item 3 adds 5.
        int itemPoint = (itemId%2 == 0) ? systemData.itemPointS : systemData.itemPointW;
        playerData[player].itemPoint += itemPoint;
    }

    /**
     * AP counts milliseconds since apTime, so burst 1 means a 2500 ms full bar with AP set to
     * 2400. Any other value restores a 4000 ms bar with AP emptied. The bar is rescaled to match.
     */
    private void setPlayerBurst(int index, int burstFlag) {
        playerData[index].burst = burstFlag;
        playerData[index].apMax = (playerData[index].burst == 1) ? 25*100 : 40*100;
        playerData[index].ap = (playerData[index].burst == 1) ? 24*100 : 0;
        progressViewAp[index].setMax(playerData[index].apMax);
        progressViewAp[index].setProgress(playerData[index].ap, 0);
    }

    /**
     * Change 1 scales stats and hpMax by 0.8, any other value by 1.25, keeping the hp fraction.
     * For example, hpMax 1000 and hp 500 with change 1 become hpMax 800 and hp 400. The visible
     * panels are refreshed if they show this slot.
     */
    private void setPlayerChange(int index, int changeFlag) {
        playerData[index].change = changeFlag;
        float ratio = (playerData[index].change == 1) ? 0.8f : 1.25f;
        float hp = (playerData[index].hp*1.0f)/(playerData[index].hpMax*1.0f);
        playerData[index].str = (int)(playerData[index].str*ratio);
        playerData[index].def = (int)(playerData[index].def*ratio);
        playerData[index].agi = (int)(playerData[index].agi*ratio);
        playerData[index].hpMax = (int)(playerData[index].hpMax*ratio);
        playerData[index].hp = (int)(playerData[index].hpMax*hp);

        progressViewHp[index].setMax(playerData[index].hpMax);
        progressViewHp[index].setProgress(playerData[index].hp);

        if (index == 0 || index == statusOtherIndex) {
            String tvh = (index == 0) ? "textViewStatusSelfHp" : "textViewStatusOtherHp";
            String tvs = (index == 0) ? "textViewStatusSelf"   : "textViewStatusOther";
            String status = "攻撃力：" + playerData[index].str + "\n";
            status += "防御力：" + playerData[index].def + "\n";
            status += "素早さ：" + playerData[index].agi;
            setText(tvs, status);
            setText(tvh, "HP：" + playerData[index].hp);
        }
    }

    @Override
    public void useItemElixir(int index) {
        // Clears poison and darkness and refills AP and SP. Message 63 ends freezing, and
        // battleItem is told to end item effects 12, 14 and 16 on the same player.
        playerData[index].poison = 0;
        playerData[index].darkness = 0;
        setPlayerAp(index);
        setPlayerSp(index);

        core.sendMessage(63, index);
        battleItem.useItemBreak(index, index, 12);
        battleItem.useItemBreak(index, index, 14);
        battleItem.useItemBreak(index, index, 16);
    }

    @Override
    public void useItemBreak(int player, int itemIndex, int itemId) {
        // Message 302 fires after 40 s and calls battleItem.useItemBreak with the same player,
        // index and item id.
        core.sendMessageDelayed(302, player, itemIndex, Integer.valueOf(itemId), 1000*40);
    }

    @Override
    public void showEffectBg(int index) {
        ImageView iv = (ImageView)getView("imageViewEffectBg");
        if (iv == null)
            return;
        try {
            iv.setImageDrawable(animationDrawable[index]);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setVisibility(View.VISIBLE);
            iv.setAlpha(1.0f);
            if (animationDrawable[index].isRunning())
                animationDrawable[index].stop();
            animationDrawable[index].start();

            // Effect 0 loops, so it has to be hidden explicitly after 1.5 s by message 43. The
            // others are hidden after 1 s.
            int duration = (index == 0) ? 1500 : 1000; // 0はループ
            core.sendMessageDelayed(43, index, duration);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void hideEffectBg(int index) {
        ImageView iv = (ImageView)getView("imageViewEffectBg");
        if (iv == null)
            return;
        if (animationDrawable[index].isRunning())
            animationDrawable[index].stop();
        iv.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showEffectFront(String name) {
        try {
            ImageView iv = (ImageView)getView("imageViewEffectFront");
            if (iv != null) {
                // The name refers to an xml animation drawable set as the view background. Message
                // 85 hides it after 1 s.
                int resourceId = getId(name, "xml");
                iv.setBackgroundResource(resourceId);
                iv.setVisibility(View.VISIBLE);

                AnimationDrawable animationDrawable = (AnimationDrawable)iv.getBackground();
                if (animationDrawable != null) {
                    if (animationDrawable.isRunning())
                        animationDrawable.stop();
                    animationDrawable.start();
                    core.sendMessageDelayed(85, 1000);
                }
            }
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void hideEffectFront() {
        ImageView iv = (ImageView)getView("imageViewEffectFront");
        if (iv != null) {
            AnimationDrawable animationDrawable = (AnimationDrawable)iv.getBackground();
            if (animationDrawable != null && animationDrawable.isRunning())
                animationDrawable.stop();
            iv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fires the special skill in the own facing direction. "2=<facing>" lets peers replay useSkill
     * with the same facing, and AP is spent.
     */
    public void onClickUseSkill(View view) {
        if (systemData == null || !existPlayerData(0) || !systemData.canSkill || !systemData.canAction
                || systemData.finish || playerData[0].dead || playerData[0].freezing)
            return;

        resetAction(0);
        tacticsUdp.setPlayerCommand(0, "2=" + playerData[0].direction);
        useSkill(0, playerData[0].direction);
        resetAp(0, true);
        hideMainView();
    }

    @Override
    public void useSkill(int player, int direction) {
        // Resetting spTime to now restarts SP recharge from zero. Column 3 of mainView.player is
        // set for the board view, and message 15 clears it together with showSkill after 500 ms.
        playerData[player].sp = 0;
        playerData[player].spTime = java.lang.System.currentTimeMillis();
        playerData[player].setDirection(direction);
        mainView.player[player][2] = direction;
        mainView.player[player][3] = 1;
        core.sendMessage(54);
        core.sendMessageDelayed(15, player, 500);
    }

    /**
     * Faces the move: 180 when the target is lower on the grid, otherwise 0; a horizontal move
     * overrides this with 270 (left) or 90 (right). For example, (3,4) to (4,4) faces 90. The move
     * is broadcast before it is animated locally.
     */
    private void moveSelf(int x, int y) {
        int direction = (y > playerData[0].y) ? 180 : 0;
        if (x < playerData[0].x)
            direction = 270;
        else if (x > playerData[0].x)
            direction = 90;
        setPlayerMove(0, x, y, direction);
        movePlayer(0, x, y, 7);
    }

    @Override
    public void setPlayerMove(int index, int x, int y, int direction) {
        // Broadcasts "7=x=y=direction" for peers and turns the unit through message 25.
        tacticsUdp.setPlayerCommand(index, "7=" + x + "=" + y + "=" + direction);
        core.sendMessage(25, index, direction);
    }

    @Override
    public boolean isWaiting(int index) {
        // True while an area round is running (limitTime non-zero), the unit's side has not fired
        // its effect yet, and the unit is not already holding an area.
        int side = (index <= 3) ? 0 : 1;
        return (!systemData.special[side] && systemData.limitTime != 0 && !playerData[index].special);
    }

    @Override
    public String getPosision(int x, int y) {
        // specialPositions is filled as [side][slot] with "x:y" strings, or "" when empty, so the
        // two arguments select side and slot.
        return systemData.specialPositions[x][y];
    }

    @Override
    public int getMove(int x, int y) {
        return systemData.move[x][y];
    }

    @Override
    public int getPlayerInt(int index, String key) {
        switch (key) {
            case "hp":        return playerData[index].hp;
            case "hpMax":     return playerData[index].hpMax;
            case "ap":        return playerData[index].ap;
            case "apMax":     return playerData[index].apMax;
            case "sp":        return playerData[index].sp;
            case "spMax":     return playerData[index].spMax;
            case "potion":    return playerData[index].potion;
            case "itemCount": return playerData[index].itemCount;
            default: break;
        }
        // Unknown keys read as 0.
        return 0;
    }

    @Override
    public boolean getPlayerBool(int index, String key) {
        switch (key) {
            case "dead":    return playerData[index].dead;
            case "cannon":  return playerData[index].cannon;
            case "special": return playerData[index].special;
        }
        return false;
    }

    @Override
    public int getPlayerX(int index) {
        return playerData[index].x;
    }

    @Override
    public int getPlayerY(int index) {
        return playerData[index].y;
    }

    /**
     * Empty: in this mode enemies are player slots 4–7, and they move through movePlayer.
     */
    @Override
    public void moveEnemy(int targetPlayer, int x, int y, int direction) {
    }

    /**
     * Type 6 slides over 200 ms, type 8 jumps instantly, and any other type (7) slides over 300
     * ms. A type-7 move also resets AP on the host or for the own unit: fully for a non-adjacent
     * move, halved otherwise. For example, dx=1, dy=0 is adjacent and halves AP; dx=1, dy=1
     * empties it.
     */
    @Override
    public void movePlayer(int player, int x, int y, int type) {
        long duration;
        if (type == 6) {
            duration = 200;
        }
        else if (type == 8) {
            duration = 0;
        }
        else {
            duration = 300;
            int dx = x-playerData[player].x;
            int dy = y-playerData[player].y;
            boolean notAdjacent = !(((dx == 1 || dx == -1) && dy == 0) || ((dy == 1 || dy == -1) && dx == 0));

            if (systemData.host || player == 0) {
                resetAp(player, notAdjacent);
            }
        }

        int startX = playerData[player].x*systemData.cellWidth;
        int startY = playerData[player].y*systemData.cellWidth;
        int goalX = x*systemData.cellWidth;
        int goalY = y*systemData.cellWidth;
        // The new cell is stored before the animation, so occupancy checks (existUnit,
        // getEnemyIndex) see the destination immediately. moving stays true until moveFinish.
        playerData[player].x = x;
        playerData[player].y = y;
        playerData[player].moving = true;

        // The container is translated by absolute pixel offsets from the old cell to the new one,
        // e.g. (2,3) to (3,3) with cellWidth 100 goes from (200,300) to (300,300).
        PropertyValuesHolder pvhx = PropertyValuesHolder.ofFloat("translationX", startX, goalX);
        PropertyValuesHolder pvhy = PropertyValuesHolder.ofFloat("translationY", startY, goalY);
        RelativeLayout imageView = (RelativeLayout)getView("relativeLayoutPlayer"+player);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageView, pvhx, pvhy);
        animator.setDuration(duration);
        animator.addListener(getMoveListener(player));
        animator.start();
    }

    /**
     * Only the end of the slide triggers moveFinish; a cancelled animation does not.
     */
    private Animator.AnimatorListener getMoveListener(final int player) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                moveFinish(player);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    /**
     * Post-move handling for the cell the unit landed on. On the host it queues the CPU overlap
     * check (74) and, during an area round, the capture check (44) 100 ms later. The object under
     * the cell decides the effect, and the board view is given the new position and redrawn.
     */
    private void moveFinish(int player) {
        // 移動後の処理を記述
        if (playerData == null || playerData[player] == null || systemData == null)
            return;
        int x = playerData[player].x;
        int y = playerData[player].y;

        // Coordinates outside 0–8 by 0–10 end the handling here.
        if (x <= -1|| x >= 9 || y <= -1 || y >= 11)
            return;

        playerData[player].moving = false;
        // Leaving any cell cancels cannon use. Only a cannon cell below sets it again.
        playerData[player].cannon = false;
        if (player == 0) mainView.canCannon = false;

        if (systemData.host) {
            core.sendMessage(74, player);
            if (systemData.limitTime > 0) {
                core.sendMessageDelayed(44, 100);
            }
        }

        int index = systemData.object[x][y];
        switch (systemData.objects[index]) {
            // Warp pads run circleStart and boxes run boxFinish, both posted with the unit and the
            // object index.
            case 4: core.sendMessage(7, player, index); break; // ワープ（青）
            case 5: core.sendMessage(9, player, index); break; // 箱
            case 6: { // 大砲
                // Standing on a cannon lets the unit fire from it; the bullet view is moved onto
                // this cell first.
                if (player == 0) mainView.canCannon = true;
                playerData[player].cannon = true;
                setLayoutParamsBullet(player, x, y);
                break;
            }
        }
        mainView.player[player][0] = x;
        mainView.player[player][1] = y;
        if (systemData.canAction) {
            core.sendMessage(54);
        }
    }

    /**
     * Flashes the warp pad for 600 ms and hides the unit. For the own unit, or for a CPU on the
     * host, randomJump runs after 300 ms (message 34) and the unit reappears at 600 ms (33). Other
     * units land where their owner's "8=" warp command says.
     */
    private void circleStart(int player, int index) {
        startSe("se1", 1.0f);
        setObjectImage(index, "circle_a");
        core.sendMessageDelayed(8, index, 600);
        setVisibility("relativeLayoutPlayer"+player, View.INVISIBLE);
        if (player == 0 || (systemData.host && playerData[player].cpu)) {
            core.sendMessageDelayed(33, player, 600);
            core.sendMessageDelayed(34, player, 300);
        }
    }

    /**
     * Tries random cells that are walkable (move value 1), free of objects and free of units. The
     * 100th attempt keeps the unit's current cell instead, so at most 99 random cells are tested.
     * After the match has started, the destination is broadcast as "8=x=y".
     */
    private void randomJump(int player) {
        Random random = new Random();
        boolean decide = false;
        int x = 0;
        int y = 0;
        int limit = 0;
        while (!decide) {
            x = random.nextInt(systemData.col);
            y = random.nextInt(systemData.row);
            limit++;
            if (limit == 100) {
                if (playerData != null && playerData[player] != null) {
                    x = playerData[player].x;
                    y = playerData[player].y;
                }
                break;
            }
            if (systemData.move[x][y] != 1 || systemData.object[x][y] != 0 || existUnit(x, y)) { continue; }
            decide = true;
        }
        if (systemData.start) {
            tacticsUdp.setPlayerCommand(player, "8=" + x + "=" + y);
        }
        movePlayer(player, x, y, 8);
    }

    private void boxFinish(int player, int index) {
        setObjectImage(index, "box_open");
        // Setting the object kind to 0 means later visits to this cell trigger nothing, while the
        // opened box picture stays.
        systemData.objects[index] = 0;
        playerData[player].potion++;
        if (player == 0)
            setText("textViewStatusPotion", String.valueOf(playerData[player].potion));
    }

    /**
     * Fires the cannon's bullet from the unit's cell to the target cell. The facing is chosen in
     * order: two or more rows up is 0, two or more down is 180, two or more columns left is 270,
     * anything else 90. For example, (4,6) to (4,3) faces 0 and the bullet travels 3 cells up over
     * 400 ms.
     */
    @Override
    public void cannonStart(int player, int goalX, int goalY) {
        int startX = playerData[player].x;
        int startY = playerData[player].y;
        int direction;
        if      (goalY <= startY-2) { direction = 0; }
        else if (goalY >= startY+2) { direction = 180; }
        else if (goalX <= startX-2) { direction = 270; }
        else                        { direction = 90; }
        core.sendMessage(25, player, direction);

        int x = (goalX-startX)*systemData.cellWidth;
        int y = (goalY-startY)*systemData.cellWidth;
        TranslateAnimation animation = new TranslateAnimation(0,x, 0,y);
        // fillAfter keeps the bullet at the landing cell until cannonFinish hides it.
        animation.setFillAfter(true);
        animation.setDuration(400);

        // 大砲の画像を変更
        setCannonImage(startX, startY, "cannon_1");

        ImageView iv = (ImageView)getView("imageViewBullet"+player);
        if (iv != null) {
            iv.setImageResource(getId("bullet", "drawable"));
            iv.setVisibility(View.VISIBLE);
            iv.startAnimation(animation);
        }

        // The hit lands at 400 ms, matching the slide. The bullet is cleared and the cannon
        // picture restored at 900 ms.
        core.sendMessageDelayed(11, player, goalX, Integer.valueOf(goalY), 400); // 着弾
        core.sendMessageDelayed(10, player, 900); // 弾を消す
        core.sendMessageDelayed(12, startX, startY, "cannon_0", 900); // 大砲の画像を戻す
    }

    /**
     * Swaps the bullet for an explosion. Only a living opposing unit on the landing cell is hit,
     * for type-2 damage: 5% of its hpMax times the 0.8–1.2 roll. Only the host lowers hp.
     */
    private void cannonLanding(int player, int goalX, int goalY) {
        startSe("tcb_se_cannon2", 0.5f);
        setImageResource("imageViewBullet"+player, "explosion");

        int enemyId = getEnemyIndex(player, goalX, goalY);
        if (enemyId != -1) {
            int damage = getPlayerDamage(player, enemyId, 2);
            playerData[player].damagePoint += damage;
            if (systemData.host)
                setPlayerDamage(enemyId, damage, player);
        }
    }

    private void cannonFinish(int player) {
        ImageView iv = (ImageView)getView("imageViewBullet"+player);
        if (iv != null) {
            iv.setVisibility(View.INVISIBLE);
            iv.setImageDrawable(null);
            // Cancelling the fill-after translation lets the hidden bullet start from its base
            // cell on the next shot.
            iv.getAnimation().cancel();
        }
    }

    private void setCannonImage(int x, int y, String name) {
        int objectIndex = systemData.object[x][y];
        // Only a cell holding a cannon (kind 6) gets the picture change; any other cell is left
        // alone.
        if (systemData.objects[objectIndex] != 6)
            return;
        setObjectImage(objectIndex, name);
    }

    @Override
    public void showPlayerDamage(int index, int damage) {
        startSe("pzb_player_damage", 0.7f);
        setText("textViewPlayerDamage" + index, String.valueOf(damage), 0xFFFF3333); // 赤
        animationDamagePlayer[index].start();
        // The shake is skipped while the unit is sliding or poisoned.
        if (!playerData[index].moving && playerData[index].poison == 0)
            startAnimation("imageViewPlayer" + index, animationShakePlayer[index]);
    }

    private void showPlayerHeal(int index, int heal) {
        startSe("se54", 1.0f);
        setText("textViewPlayerDamage" + index, String.valueOf(heal), 0xFF33FFFF); // 水色
        animationDamagePlayer[index].start();
    }

    /**
     * Host-only damage path. A chain bonus from getChainDamage replaces the damage when larger;
     * callers pass enemyIndex 14 (poison) or 15 (area damage) to skip chains. At zero hp a reraise
     * may revive the unit instead; otherwise the mirrored hp is set and message 32 runs the death
     * check.
     */
    @Override
    public void setPlayerDamage(int index, int damage, int enemyIndex) {
        // ホスト側が処理する記述
        // 各プレイヤーの計算にダメージ値を反映する
        // 同期用にHP値を送信する

        if (playerData[index].dead)
            return;

        // 連携攻撃処理から
        boolean noChain = true;
        if (enemyIndex <= 7) {
            int chain = getChainDamage(index, damage, enemyIndex);
            if (chain > damage) {
                damage = chain;
                noChain = false;
            }
        }

        // Hp never drops below 0: damage larger than hp sets it to 0.
        playerData[index].hp = (damage > playerData[index].hp) ? 0 : (playerData[index].hp - damage);
        if (playerData[index].hp == 0) {
            // Without an armed reraise (1 or 2) the state is reset to 0. With reraise 1 the revive
            // succeeds half the time; with 2 it always succeeds.
            if (playerData[index].reraise != 1 && playerData[index].reraise != 2) {
                setPlayerReraise(index, 0); // リセットさせたいだけ
            }
            else {
                int success = playerData[index].reraise == 1 ? (int)(Math.random()*2) : 1; // 0:失敗, 1:成功
                if (success != 0) {
                    // Success becomes 3 (from 1) or 4 (from 2). State 4 heals to full, state 3 to
                    // half of hpMax, and the method returns before the death check.
                    setPlayerReraise(index, playerData[index].reraise+2); // 3:成功, 4:超復活
                    float ratio = (playerData[index].reraise == 4) ? 1.0f : 0.5f;
                    playerHealItem(index, ratio);
                    return; // 復活した場合はダメージ処理しない
                }
                // A failed roll sets -1, and the death handling below proceeds.
                setPlayerReraise(index, -1);
            }
        }

        tacticsUdp.playerData[index].hp = playerData[index].hp;
        // Chain hits show their own label through message 36, so the plain damage number is only
        // posted when there was no chain.
        if (noChain) {
            core.sendMessage(30, index, damage);
        }
        core.sendMessage(32, index);
    }

    @Override
    public void playerHealItem(int index, float ratio) {
        // Heals a fraction of hpMax, e.g. 0.5 of 900 is 450, then shows it.
        int health = (int)(playerData[index].hpMax*ratio);
        setPlayerHeal(index, health);
        showPlayerHeal(index, health);
    }

    @Override
    public void recvPlayerReraise(int index, int reraise) {
        // Ignores repeated values, then applies the change on the message loop through 66.
        if (reraise == playerData[index].reraise)
            return;
        core.sendMessage(66, index, reraise);
    }

    /**
     * 1 or 2 arms a reraise and shows the item marker with id reraise+4 (5 or 6). 3 or 4 runs the
     * revive, and -1 runs the failure. Repeated values are ignored, so each transition runs once.
     */
    @Override
    public void setPlayerReraise(int index, int reraise) {
        if (reraise == playerData[index].reraise)
            return;
        playerData[index].reraise = reraise;
        tacticsUdp.playerData[index].reraise = reraise;

        switch (reraise) {
            case 1:
            case 2:
                battleItem.setUseItemVisible(index, 0, (reraise+4), true);
                break;
            case 3:
            case 4:
                reraiseSuccess(index);
                break;
            case -1:
                reraiseFailure(index);
                break;
        }
    }

    /**
     * Clears the dead state, hides the reraise marker and announces the revive over the unit.
     */
    private void reraiseSuccess(int index) {
        resetPlayerDead(index);
        startSe("se54", 0.6f);
        battleItem.setUseItemVisible(index, 0, 5, false);
        showBattleMessage(index, getString("battle_reraise_success"));
    }

    private void reraiseFailure(int index) {
        startSe("se22", 1.0f);
        battleItem.setUseItemVisible(index, 0, 5, false);
        showBattleMessage(index, getString("battle_reraise_failure"));
        // For the own unit, the death advice is shown 500 ms later unless it is already up.
        if (index == 0 && !systemData.showAdvice) {
            core.sendMessageDelayed(118, 500);
        }
    }

    /**
     * Restores a dead unit: hides the dead mark and sets the name colour back (white for allies,
     * black for enemies, the reverse of updatePlayerHp). For the own unit it closes the continue
     * panel or the advice.
     */
    private void resetPlayerDead(int index) {
        if (!playerData[index].dead)
            return;
        playerData[index].dead = false;
        setVisibility("imageViewPlayerDead" + index, View.INVISIBLE);

        int color = (index <= 3) ? 0xFFFFFFFF : 0xFF000000;
        setTextColor("textViewPlayerName" + index, color);
        if (index == 0) {
            if (systemData.showCountDown) {
                hideContinue();
            }
            else {
                hideAdvice();
            }
        }
    }

    /**
     * Refreshes the hp label and bar, and at 0 hp handles death. The unit is marked dead and loses
     * its area hold, its items are broken and it is unfrozen (63). The own unit loses its overlay,
     * item panel and auto mode. Dead units are then counted per side to decide between advice, a
     * loss or a win.
     */
    private void updatePlayerHp(int index) {
        // HP表示更新と死亡判定
        if (index == 0) {
            setText("textViewStatusSelfHp", "HP：" + playerData[index].hp);
        }
        else if (index == statusOtherIndex) {
            setText("textViewStatusOtherHp", "HP：" + playerData[index].hp);
        }
        progressViewHp[index].setProgress(playerData[index].hp);

        if (playerData[index].hp == 0) {
            playerData[index].dead = true;
            playerData[index].special = false;
            battleItem.useItemBreakAll(index);
            core.sendMessage(63, index);

            String iv = (index <= 3) ? "border_tcb_unit_w" : "border_tcb_unit_k";
            setBackgroundResource("imageViewPlayerSpot" + index, iv);
            setVisibility("imageViewPlayerDead" + index, View.VISIBLE);
            int color = (index <= 3) ? 0xFF000000 : 0xFFFFFFFF;
            setTextColor("textViewPlayerName" + index, color);
            // Emptying AP stops the dead unit from recharging and greys the own skill and potion
            // buttons.
            resetAp(index, true);
            if (index == 0) {
                hideMainView();
                showItemView(false);
                if (systemData.autoMode) {
                    onClickSwitchAutoMode(null);
                }
            }
            else {
                // When the chosen enemy dies, the first living enemy in slot order becomes the new
                // target, so item and attack targeting stays on a living unit.
                if (index == systemData.targetEnemy) {
                    // 対象を次の敵に変更
                    for (int i = 4; i < 8; i++) {
                        if (!playerData[i].dead) {
                            setStatusView(i, false);
                            break;
                        }
                    }
                }
            }

            int deadAllies = 0;
            int deadEnemies = 0;
            for (int i = 0; i < 8; i++) {
                if (playerData[i].dead) {
                    if (i <= 3) deadAllies++;
                    else        deadEnemies++;
                }
            }

            // The own unit's death with allies still alive opens the advice. Four dead allies is a
            // loss, four dead enemies a win.
            if (index == 0 && deadAllies != 4) {
                showAdvice();
            }
            else if (deadAllies == 4) {
                // 負け
                showGameOver(2);
            }
            else if (deadEnemies == 4) {
                // 勝ち
                setMvp();
                tacticsUdp.setSystemCommand(1, getFinishCommand());
                tacticsUdp.setSystemCommand(2, getFinishCommand());
                showGameOver(1);
            }

            // A dead unit no longer counts for area capture, so the host re-checks areas 100 ms
            // later.
            if (systemData.host && systemData.limitTime > 0) {
                core.sendMessageDelayed(44, 100);
            }
        }
    }

    /**
     * Builds the MVP from the four local slots only, see getMvpPlayerData.
     */
    private void setMvp() {
        tacticsMvp = new TacticsMvp(this);
        tacticsMvp.setPlayerData(getMvpPlayerData());
        tacticsMvp.setMvp();
    }

    /**
     * getResurrection counts 1 per item id 5 and 2 per id 6 among the five own slots; for example,
     * one of each gives 3. During the countdown, 1 becomes 0 and 3 becomes 2. Mode 1 or 2 shows
     * one button (item0_2w or item0_2s picture), mode 3 shows both, and anything else hides the
     * buttons. Tips start cycling with changeAdvice(1).
     */
    private void showAdvice() {
        systemData.showAdvice = true;
        int resurrection = getResurrection();

        int mode = resurrection;
        if (systemData.showCountDown) {
            if (resurrection == 1) mode = 0;
            else if (resurrection == 3) mode = 2;
        }

        if (mode == 1 || mode == 2) {
            setImageResource("imageViewAdvice1", (mode == 1) ? "item0_2w" : "item0_2s");
            setVisibility("imageViewAdvice1", View.VISIBLE);
            setVisibility("imageViewAdvice2_1", View.GONE);
            setVisibility("imageViewAdvice2_2", View.GONE);
            setVisibility("linearLayoutAdviceButton", View.VISIBLE);
            setVisibility("textViewAdvice2", View.VISIBLE);
        }
        else if (mode == 3) {
            setVisibility("imageViewAdvice1", View.GONE);
            setVisibility("imageViewAdvice2_1", View.VISIBLE);
            setVisibility("imageViewAdvice2_2", View.VISIBLE);
            setVisibility("linearLayoutAdviceButton", View.VISIBLE);
            setVisibility("textViewAdvice2", View.VISIBLE);
        }
        else {
            setVisibility("linearLayoutAdviceButton", View.GONE);
            setVisibility("textViewAdvice2", View.GONE);
        }
        setVisibility("linearLayoutAdvice", View.VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // fillAfter keeps the panel visible at full alpha once the fade-in ends.
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(700);
        startAnimation("linearLayoutAdvice", alphaAnimation);
        if (systemData.showCountDown) {
            startAnimation("textViewCountDown", alphaAnimation);
        }
        changeAdvice(1);
    }

    /**
     * The flag check makes repeated calls harmless. hideAdvice is called from showGameOver,
     * resetPlayerDead and the revive buttons.
     */
    private void hideAdvice() {
        if (!systemData.showAdvice)
            return;
        systemData.showAdvice = false;

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(700);
        startAnimation("linearLayoutAdvice", alphaAnimation);
        if (systemData.showCountDown) {
            startAnimation("textViewCountDown", alphaAnimation);
        }
    }

    /**
     * Shows tip battle_advice<type> and schedules the next one 4 s later, cycling 1 through 5
     * (after 5 comes 1). The chain stops on the first call after hideAdvice clears the flag.
     */
    private void changeAdvice(int type) {
        if (!systemData.showAdvice)
            return;
        setText("textViewAdvice1", getString("battle_advice" + type));
        type++;
        core.sendMessageDelayed(104, ((type < 6) ? type : 1), 1000*4);
    }

    public void onClickUseResurrection(View view) {
        hideAdvice();
        int index = 0;
        int id1 = getId("imageViewAdvice1",    "id");
        int id2 = getId("imageViewAdvice2_1",  "id");
        int id3 = getId("imageViewAdvice2_2",  "id");
        // The single-button layout uses item id 5 when the count is exactly 1, otherwise id 6.
        if      (view.getId() == id1) index = getButtonIndex(getResurrection() == 1 ? 5 : 6);
        else if (view.getId() == id2) index = getButtonIndex(5);
        else if (view.getId() == id3) index = getButtonIndex(6);
        // Message 300 passes the chosen slot index to battleItem.sendDataItem.
        core.sendMessage(300, index);
    }

    /**
     * Item id 5 counts 1 and id 6 counts 2. The total selects the advice layout in showAdvice.
     */
    private int getResurrection() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            int value = battleItem.itemCodeToId(playerData[0].itemCodes[i]);
            if      (value == 5) count++;
            else if (value == 6) count += 2;
        }
        return count;
    }

    /**
     * Returns the first of the five own slots holding the item id, or 0 when none does.
     */
    private int getButtonIndex(int searchId) {
        int index = 0;
        for (int i = 0; i < 5; i++) {
            int itemId = battleItem.itemCodeToId(playerData[0].itemCodes[i]);
            if (itemId == searchId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Damage of one hit, before the chain bonus: 0 against a shield. The roll is 80–120%. Normal
     * attacks deal (str+agi-def)×0.1×roll, skills three times that, and cannon shots 5% of the
     * target's hpMax times the roll. For example, str 100, agi 60 and def 40 at roll 1.0 give 12,
     * or 36 for a skill.
     */
    private int getPlayerDamage(int from, int to, int type) {
        if (playerData[to].shield == 1) {
            return 0;
        }
        int ratio = (int)(Math.random() * 41) + 80; // 80～120
        float random = (ratio*0.01f);
        int damage = 0;
        if (type == 0 || type == 1) { // 通常攻撃・スキル
            damage = (int)((playerData[from].str+playerData[from].agi-playerData[to].def)*0.1f*random*(type == 0 ? 1:3));
        }
        else if (type == 2) { // 大砲
            damage = (int)(playerData[to].hpMax*0.05*random);
        }
        // Normal and skill hits are clamped to the target's damageMin..damageMax, while cannon
        // shots keep their raw value.
        if (type != 2) { // 大砲はダメージ制限しない
            if (damage > playerData[to].damageMax) {
                damage = playerData[to].damageMax;
            }
            else if (damage < playerData[to].damageMin) {
                damage = playerData[to].damageMin;
            }
        }
        // damageUp 1 multiplies by 1 plus the missing hp fraction (×1.5 at half hp), and damageUp
        // 2 by 3 minus the hp fraction (×2.5 at half hp). The product is truncated back to int.
        if (playerData[from].damageUp != 0) { // 残りHPが少ないほどダメージ上昇
            float type2;
            if (playerData[from].damageUp == 1)
                type2 = 1+(1-((float)playerData[from].hp/playerData[from].hpMax));
            else if (playerData[from].damageUp == 2)
                type2 = 1-((float)playerData[from].hp/playerData[from].hpMax)+2;
            else
                type2 = 1;
            damage *= type2;
        }
        return damage;
    }

    @Override
    public void showPlayerDamageSkill(int from, int to) {
        // ダメージはホスト側で反映する
        int damage = getPlayerDamage(from, to, 1);
        // Every device credits the attacker for MVP scoring; only the host changes hp.
        playerData[from].damagePoint += damage;
        if (systemData.host)
            setPlayerDamage(to, damage, from);
    }

    private void showPlayerFend(int index) {
        startSe("se87", 1.0f);
        setText("textViewPlayerDamage" + index, getString("player_fend3"), 0xFFFFFF33); // 黄色
        animationDamagePlayer[index].start();
    }

    /**
     * Tracks which attackers of the hitting side have struck this target. Their flags are cleared
     * when the target's last chain stamp is more than 3 s old. A repeat hit by a flagged attacker,
     * or a first attacker, deals plain damage. With count living flagged attackers the damage
     * becomes damage×(count+1)×0.4: 100 becomes 120 for two, 160 for three and 200 for four, and a
     * fourth clears all flags.
     */
    private int getChainDamage(int player, int damage, int from) {
        int start = from <= 3 ? 0 : 4;
        int end   = start+4;
        long now = java.lang.System.currentTimeMillis();
        if ((now-systemData.chainTimes[player]) > 1000*3) {
            for (int i = start; i < end; i++) {
                playerData[i].chains[player] = false;
            }
        }
        if (playerData[from].chains[player]) {
            return damage;
        }
        playerData[from].chains[player] = true;
        systemData.chainTimes[player] = now;

        int count = 0;
        for (int i = start; i < end; i++) {
            if (!playerData[i].dead && playerData[i].chains[player])
                count++;
        }
        if (count == 1)
            return damage;
        if (count == 4) {
            for (int i = start; i < end; i++) {
                playerData[i].chains[player] = false;
            }
        }
        // The bonus is broadcast as "4=userId=count=damage" for peers and shown locally through
        // message 36.
        damage = (int)(damage*((count+1)*0.4f));

        // 連係攻撃を他プレイヤーに送信
        tacticsUdp.setSystemCommand(2, "4=" + playerData[player].userId + "=" + count + "=" + damage);
        core.sendMessage(36, player, count, Integer.valueOf(damage));
        return damage;
    }

    /**
     * Two attackers show yellow, three orange, and any other count red. The label text is built
     * from the tcb_chain format with count and damage.
     */
    private void showPlayerChain(int player, int count, int damage) {
        int color;
        switch (count) {
            case 2:  color = 0xFFFFFF00; break;
            case 3:  color = 0xFFFF8800; break;
            default: color = 0xFFFF0000; break;
        }
        try {
            String str = getResources().getString(getId("tcb_chain", "string"), count, damage);
            setText("textViewPlayerDamage" + player, str, color);
        }
        catch(RuntimeException e) {
            e.printStackTrace();
        }
        startSe("pzb_player_damage", 0.7f);
        animationDamagePlayer[player].start();
        if (!playerData[player].moving) {
            startAnimation("imageViewPlayer" + player, animationShakePlayer[player]);
        }
    }

    /**
     * The MVP covers only local slots 0–3, copying identity, state and the damage, support and
     * item points gathered during the match.
     */
    private MvpPlayerData[] getMvpPlayerData() {
        MvpPlayerData[] data = new MvpPlayerData[4];
        for (int i = 0; i < 4; i++) {
            data[i] = new MvpPlayerData();
            data[i].userId = playerData[i].userId;
			data[i].name = playerData[i].name;
            data[i].cpu = playerData[i].cpu;
            data[i].dead = playerData[i].dead;
            data[i].damagePoint = playerData[i].damagePoint;
            data[i].supportPoint = playerData[i].supportPoint;
            data[i].itemPoint = playerData[i].itemPoint;
        }
        return data;
    }

    @Override
    public boolean canMove(int x, int y) {
        return (systemData.move[x][y] == 1);
    }

    /**
     * Dead units still occupy their cell for this check; randomJump and showSpecialArea rely on it
     * to avoid stacked units.
     */
    @Override
    public boolean existUnit(int x, int y) {
        for (int i = 0; i < 8; i++) {
            if (playerData[i] == null) continue;
            if (playerData[i].x == x && playerData[i].y == y)
                return true;
        }
        return false;
    }

    /**
     * Returns the first slot standing on the cell, dead or alive, or -1.
     */
    @Override
    public int getPlayerIndex(int x, int y) {
        for (int i = 0; i < 8; i++) {
            if (playerData[i] == null) continue;
            if (playerData[i].x == x && playerData[i].y == y)
                return i;
        }
        return -1;
    }

    @Override
    public int getPlayerIndexOther(int index, int x, int y) {
        // Searches only the given unit's own team, skipping the unit itself.
        int start = (index <= 3) ? 0 : 4;
        int end   = start + 4;
        for (int i = start; i < end; i++) {
            if (i == index || playerData[i] == null) continue;
            if (playerData[i].x == x && playerData[i].y == y) return i;
        }
        return -1;
    }

    @Override
    public int getEnemyIndexOther(int index, int x, int y) {
        return -1; // 使わない
    }

    @Override
    public int getEnemyIndex(int index, int x, int y) {
        // Searches the opposing team and ignores dead units, so a corpse on the cell does not
        // absorb a hit.
        int start = (index <= 3) ? 4 : 0;
        int end   = start + 4;
        for (int i = start; i < end; i++) {
            if (playerData[i] == null) continue;
            if (playerData[i].x == x && playerData[i].y == y && !playerData[i].dead)
                return i;
        }
        return -1;
    }

    @Override
    public int getEnemyX(int index) {
        return 0; // 使わない
    }

    @Override
    public int getEnemyY(int index) {
        return 0; // 使わない
    }

    @Override
    public boolean getEnemyDead(int index) {
        return true; // 使わない
    }

    @Override
    public void recvEnemyHp(int index, int hp) {
        // 使わない
    }

    @Override
    public void recvEnemyCommand(int index, String command) {
        // 使わない
    }

    /**
     * Turns a tap into a cell by integer division; for example, x 250 with cellWidth 100 is column
     * 2. mainView.action marks cells for move (1), cannon target (4) and attack (2). An enemy is
     * only attacked when an action is available and its cell is marked 2; otherwise the tap just
     * retargets.
     */
    @Override
    public void onTouchUp(int x, int y) {
        int action;
        x /= systemData.cellWidth;
        y /= systemData.cellWidth;

        // Taps outside the board are ignored before any array access.
        if (x >= systemData.col || x <= -1 || y >= systemData.row || y <= -1)
            return;

        int target = getPlayerIndex(x, y);
        if      (mainView.action[x][y] == 1) action = 4; // 移動
		else if (mainView.action[x][y] == 4) action = 5; // 大砲
        else if (target == -1)               action = 0; // 画面タッチ
        else if (target <= 3)                action = 1; // プレイヤーセット
        else if (!systemData.canAction || mainView.action[x][y] != 2)
                                             action = 2; // 敵をターゲット
        else                                 action = 3; // 敵に攻撃

        switch (action) {
            case 1:
            case 2:
                setStatusView(target, false); break;
            case 3:
                hideMainView();
                attack(0, target);
                resetAp(0, true);
                break;
            case 4:
                hideMainView();
                moveSelf(x, y);
                break;
            case 5:
                hideMainView();
                tacticsUdp.setPlayerCommand(0, "1=" + x + "=" + y);
                cannonStart(0, x, y);
                resetAp(0, true);
                break;
            // A tap on an empty cell closes the item and message panels.
            default: hideItemView(); break;
        }
    }

    @Override
    public void onTouchMove(int direction) {
        // Turning is allowed at any AP but not while the unit is dead or frozen. "12=<direction>"
        // lets peers turn it too.
        if (playerData == null || playerData[0] == null || playerData[0].dead || playerData[0].freezing)
            return;
        tacticsUdp.setPlayerCommand(0, "12=" + direction);
        core.sendMessage(25, 0, direction);
    }

    private void showMainView() {
        // systemData and the board view keep separate canAction flags, so both are set together
        // and the board is redrawn.
        systemData.canAction = true;
        mainView.canAction = true;
        core.sendMessage(54);
    }

    private void hideMainView() {
        systemData.canAction = false;
        mainView.canAction = false;
        core.sendMessage(54);
    }

    /**
     * Faces the target from its relative cell: one row up is 0, one column right 90, one row down
     * 180, otherwise 270. Under darkness 1 or 2, a roll 0–100 below 40 or 80 misses:
     * "10=direction=userId" is broadcast and the dodge label shown. Otherwise the damage is
     * computed here, broadcast as "0=damage=direction=userId" and applied by the host.
     */
    @Override
    public void attack(int player, int target) {
        int x = playerData[player].x;
        int y = playerData[player].y;
        int tx = playerData[target].x;
        int ty = playerData[target].y;
        int direction;
        if (y == ty+1) { // 上
            direction = 0;
        }
        else if (x == tx-1) { // 右
            direction = 90;
        }
        else if (y == ty-1) { // 下
            direction = 180;
        }
        else { // 左
            direction = 270;
        }
        core.sendMessage(25, player, direction);

        if (playerData[player].darkness != 0) { // 闇状態のときは攻撃が外れる
            int miss = (playerData[player].darkness == 1) ? 40 : 80; // 軽度のとき：40%, 重度のとき：80%の確率で外れる
            if ((int)(Math.random()*101) < miss) {
                tacticsUdp.setPlayerCommand(player, "10=" + direction + "=" + playerData[target].userId);
                core.sendMessage(67, target);
                return;
            }
        }
        int damage = getPlayerDamage(player, target, 0);
        tacticsUdp.setPlayerCommand(player, "0=" + damage + "=" + direction + "=" + playerData[target].userId);
        playerData[player].damagePoint += damage;
        if (systemData.host)
            setPlayerDamage(target, damage, player);
    }

    /**
     * With zero set, AP empties. Otherwise the bar shows half the current AP while apTime is
     * backdated 2 s, so the next recharge tick recomputes AP as elapsed time: about 2000 plus
     * whatever time has passed. For example, 3000 shows 1500 briefly, then about 2050 on the next
     * tick.
     */
    @Override
    public void resetAp(int index, boolean zero) {
        int ap;
        long now = java.lang.System.currentTimeMillis();
        if (zero) {
            ap = 0;
        }
        else {
            ap = (int)(playerData[index].ap*0.5f);
            now -= 2000;
        }
        playerData[index].ap = ap;
        playerData[index].apTime = now;
        progressViewAp[index].setProgress(ap, 0);
        resetAction(index);
    }

    /**
     * Greys the own skill and potion buttons. selfAction enables them again once AP is full.
     */
    private void resetAction(int index) {
        if (index == 0 && systemData.canSkill) {
            systemData.canSkill = false;
            systemData.canPotion = false;
            setImageResource("imageViewStatusSkill",  "skill_d");
            setImageResource("imageViewStatusPotion", "item_d");
        }
    }

    private void startTimer() {
        timerHandler = new TimerHandler(this);
        // The first tick runs at once, and each tick reschedules the next one 50 ms later.
        timerHandler.sendEmptyMessage(0);
    }

    private void stopTimer() {
        if (timerHandler != null) {
            // Removing message 0 breaks the self-rescheduling chain in TimerHandler.
            timerHandler.removeMessages(0);
        }
    }

    /**
     * Runs every 50 ms. timeCounter counts down and wraps to timeCounterMax. While playing and not
     * finished: selfAction every tick and hostAction on the host; connection and poison checks
     * when timeCounter is divisible by 40 (every 2 s between wraps); sprite frames when it is
     * divisible by 10, even before the match starts. UDP ready packets go out before start and
     * data packets after, except in CPU-only matches.
     */
    private void timerProcess() {
        if (systemData == null)
            return;

        systemData.timeCounter--;
        if (systemData.timeCounter == 0) {
            systemData.timeCounter = systemData.timeCounterMax;
        }
        if (!systemData.finish) {
            if (systemData.start) {
                systemData.playTime++;
                core.sendMessage(200);
                if (systemData.host) {
                    core.sendMessage(201);
                }
                if (systemData.timeCounter%40 == 0) {
                    core.sendMessage(202);
                    core.sendMessage(203);
                }
            }
            if (systemData.timeCounter%10 == 0) {
                core.sendMessage(204);
            }
        }
        if (!systemData.cpu) {
            if (!systemData.start) {
                core.sendMessage(205);
            }
            else {
                core.sendMessage(206);
            }
        }
    }

    private void setPlayerDirection(int index, int direction) {
        // Keeps the player's sprite facing and the board view's column 2 in step.
        playerData[index].setDirection(direction);
        mainView.player[index][2] = direction;
    }

    @Override
    public void setPlayerSp(int index) {
        // Fills SP by backdating spTime by spMax ms, so the elapsed-time recharge keeps reporting
        // it full.
        playerData[index].spTime = java.lang.System.currentTimeMillis()-playerData[index].spMax;
        playerData[index].sp = playerData[index].spMax;
        if (index == 0)
            progressViewSkill.setProgress(playerData[index].sp, 0);
    }

    /**
     * SP is the milliseconds since spTime, clamped to 0..spMax; for example, spMax 20000 after 5 s
     * gives 5000. Only slot 0 has a visible skill bar.
     */
    private void setPlayerSp(int index, long now) {
        long sp = now-playerData[index].spTime;
        if (sp > playerData[index].spMax)
            sp = playerData[index].spMax;
        else if (sp < 0)
            sp = 0;
        playerData[index].sp = (int)sp;
        if (index == 0)
            progressViewSkill.setProgress(playerData[index].sp, 0);
    }

    @Override
    public void setPlayerAp(int index) {
        // Same backdating trick as setPlayerSp, so the recharge in setPlayerAp(index, now) keeps
        // AP full. The UDP mirror is updated for peers.
        playerData[index].apTime = java.lang.System.currentTimeMillis()-playerData[index].apMax;
        playerData[index].ap = playerData[index].apMax;
        tacticsUdp.playerData[index].ap = playerData[index].ap;
        progressViewAp[index].setProgress(playerData[index].ap, 0);
    }

    /**
     * AP is the milliseconds since apTime, clamped to 0..apMax, so a 4000 max refills in 4 s from
     * an empty bar. The UDP mirror and the bar follow every tick.
     */
    private void setPlayerAp(int index, long now) {
        long ap = now-playerData[index].apTime;
        if (ap > playerData[index].apMax)
            ap = playerData[index].apMax;
        else if (ap < 0)
            ap = 0;
        playerData[index].ap = (int)ap;
        tacticsUdp.playerData[index].ap = playerData[index].ap;
        progressViewAp[index].setProgress(playerData[index].ap, 0);
    }

    // 自分の行動処理
    private void selfAction() {
        // Every fifth playTime tick (250 ms at 50 ms ticks) posts 71 to refresh the clock. When AP
        // is full and the overlay is hidden, auto mode hands the turn to tacticsCpu (208),
        // otherwise the overlay opens. On later ticks the skill button is enabled only with full
        // SP, and the potion button only with a potion.
        long now = java.lang.System.currentTimeMillis();

        if (systemData.playTime%5 == 0) {
            core.sendMessage(71, now);
        }
        if (playerData == null || playerData[0].dead || playerData[0].freezing)
            return;

        if (playerData[0].sp != playerData[0].spMax)
            core.sendMessage(69, 0, now);
        if (playerData[0].ap != playerData[0].apMax) {
            core.sendMessage(70, 0, now);
        }
        else {
            if (systemData.canAction) {
                if (!systemData.canSkill && playerData[0].sp == playerData[0].spMax) {
                    systemData.canSkill = true;
                    setImageResource("imageViewStatusSkill", "skill");
                }
                if (!systemData.canPotion && playerData[0].potion >= 1) {
                    systemData.canPotion = true;
                    setImageResource("imageViewStatusPotion", "item");
                }
            }
            else {
                if (systemData.autoMode) {
                    core.sendMessage(208, 0);
                }
                else {
                    showMainView();
                }
            }
        }
    }

    @Override
    public int getPlayerHp(int targetPlayer) {
        return existPlayerData(targetPlayer) ? playerData[targetPlayer].hp : 0;
    }

    @Override
    public int getPlayerHpMax(int targetPlayer) {
        return existPlayerData(targetPlayer) ? playerData[targetPlayer].hpMax : 0;
    }

    @Override
    public boolean getPlayerDead(int targetPlayer) {
        return (!existPlayerData(targetPlayer) || playerData[targetPlayer].dead);
    }

    @Override
    public int getPlayerState(int targetPlayer, int type) {
        return existPlayerData(targetPlayer) ? playerData[targetPlayer].getState(type) : 0;
    }

    @Override
    public void setPlayerState(int targetPlayer, int type, int value) {
        if (!existPlayerData(targetPlayer))
            return;
        switch (type) {
            case 6:  setPlayerBurst(targetPlayer, value); break;
            case 7:  setPlayerChange(targetPlayer, value); break;
            default: playerData[targetPlayer].setState(type, value); break;
        }
    }

    @Override
    public boolean checkItemCode(int index, String code) {
        return (existPlayerData(index) && playerData[index].checkItemCode(code));
    }

	@Override
    public boolean canUseItem(int index) {
		// CPU-controlled slots always roll; the own slot rolls only with auto item on. On a
		// (int)(random×100) value below 8, battleItem tries a healing item first, then any other,
		// and a successful use empties AP.
		boolean execute = (index != 0) || systemData.autoItem;
		if (execute) {
			int value = (int)(Math.random()*100);
			int per = 8; // 実行確率 8%
			if (value < per) {
                if (battleItem.canUseItemHeal(index)) {
                    // 回復処理
                    resetAp(index, true);
                    return true;
                }
                else if (battleItem.canUseItemEtc(index)) {
                    resetAp(index, true);
                    return true;
                }
            }
		}
		return false;
	}

    // CPUの行動処理（ホストのみ）
    private void hostAction() {
        // Covers slots 1–7 that are CPU-controlled, alive and not frozen. Each recharges SP and
        // AP, and once AP is full message 208 runs tacticsCpu.cpuAction for that slot.
        if (playerData == null)
            return;
        long now = java.lang.System.currentTimeMillis();
        for (int i = 1; i < 8; i++) {
            if (!playerData[i].cpu || playerData[i].dead || playerData[i].freezing)
                continue;
            if (playerData[i].sp != playerData[i].spMax) {
                core.sendMessage(69, i, now);
            }
            if (playerData[i].ap != playerData[i].apMax) {
                core.sendMessage(70, i, now);
            }
            else {
                // CPUの行動
                core.sendMessage(208, i);
            }
        }
    }

    /**
     * Seconds since startTime as mm:ss, e.g. 125 s shows "Time 02:05". The rest runs only when the
     * second changes. During an area round the countdown ticks (50), and the host spawns new areas
     * (52) each time the second count is a multiple of 40.
     */
    private void updatePlayTime(long now) {
        int time = (int)((now-systemData.startTime)/1000);
        if (time == systemData.currentTime)
            return;

        systemData.currentTime = time;
        int minute = time/60;
        int second = time-(minute*60);
        String minuteStr = (minute <= 9 ? "0" : "") + minute;
        String secondStr = (second <= 9 ? "0" : "") + second;
        String str = "Time " + minuteStr + ":" + secondStr;
        setText("textViewInfo", str);

        if (systemData.limitTime > 0) {
            core.sendMessage(50);
        }
        if (systemData.host && systemData.currentTime%40 == 0) {
            core.sendMessage(52);
        }
    }

    /**
     * Counts the 30 s area round down and pulses the label. At 0 both sides' areas are cleared. On
     * the host, each side with occupants then fires its effect: if both have occupants, side 0
     * fires with the screen effect and side 1 without it, and a single side fires with it.
     */
    private void updateLimitTime() {
        systemData.limitTime--;
        setText("textViewLimitTime", String.valueOf(systemData.limitTime));
        setVisibility("textViewLimitTime", View.VISIBLE);
        animatorLimitTime.start();
        if (systemData.limitTime > 0)
            return;

        setVisibility("textViewLimitTime", View.INVISIBLE);

        systemData.special[0] = false;
        systemData.special[1] = false;
        // The occupant counts are taken before hideSpecialArea clears the special flags;
        // afterwards they would be 0.
        int r1 = getSpecialCount(0);
        int r2 = getSpecialCount(1);
        hideSpecialArea(0);
        hideSpecialArea(1);
        if (!systemData.host)
            return;
        int type = systemData.specialType;
        if (r1 != 0 && r2 != 0) {
            showSpecial(type, r1, 0, 1);
            showSpecial(type, r2, 1, 0);
        }
        else if (r1 != 0) {
            showSpecial(type, r1, 0, 1);
        }
        else if (r2 != 0) {
            showSpecial(type, r2, 1, 1);
        }
    }

    /**
     * Starts a 30 s round, called when side 0's area layout arrives.
     */
    private void resetLimitTime() {
        systemData.limitTime = 30;
        setText("textViewLimitTime", String.valueOf(systemData.limitTime));
        setVisibility("textViewLimitTime", View.VISIBLE);
        animatorLimitTime.start();
    }

    /**
     * Host-only, through message 52. Picks an effect type 0–2 and, for each side, four distinct
     * free cells that are walkable, object-free, unit-free and below row 0; y is drawn from 1 to
     * row-1. The spots grid is shared across both sides, so all eight cells differ.
     */
    private void showSpecialArea() {
        systemData.specialType = (int)(Math.random()*3); // 0～2に
        int[][] spots = new int[systemData.col][systemData.row];
        for (int k = 0; k < 2; k++) {
            StringBuilder b1 = new StringBuilder(32);
            StringBuilder b2 = new StringBuilder(32);
            int count = 0;
            while (count != 4) {
                int x = (int)(Math.random()*systemData.col);
                int y = (int)(1 + Math.random()*(systemData.row-1));
                if (systemData.move[x][y] == 1 && systemData.object[x][y] == 0 && !existUnit(x, y) && spots[x][y] != 1) {
                    spots[x][y] = 1;
                    if (b1.length() == 0) {
                        b1.append(x);
                        b2.append(y);
                    }
                    else {
                        b1.append(",");
                        b1.append(x);
                        b2.append(",");
                        b2.append(y);
                    }
                    count++;
                }
            }
            // Layout "1=type=xs=ys==side": field 4 (occupants) is empty because nobody holds an
            // area yet. It is queued to peers and applied locally through message 57.
            String str = "1=" + systemData.specialType + "=" + b1.toString() + "=" + b2.toString() + "==" + k;
            tacticsUdp.setSystemCommand(k, str);
            core.sendMessage(57, str);
        }
    }

    /**
     * Fields are 1 type, 2 x list, 3 y list, 4 occupant user ids and 5 side. Guests first clear
     * the side's old markers. Each cell gets a pulsing marker imageViewSpot<side><k> and its "x:y"
     * in specialPositions[side][k]. A full list of four on side 0 announces the round and starts
     * the timer. A shorter list, from a capture update, marks the listed occupants instead.
     */
    private void recvSpecialArea(String command) {
        String[] data = command.split("=", -1);
        String[] data2 = data[2].split(",", -1);
        String[] data3 = data[3].split(",", -1);
        systemData.specialType = Integer.parseInt(data[1]);
        if (!Util.isNumber(data[5]))
            return;
        int side = Integer.parseInt(data[5]);
        if (!systemData.host) {
            resetSpecialArea(side);
        }

        int knd = data2.length;
        for (int k = 0; k < knd; k++) {
            // Blank or non-numeric entries, such as a blank list after all cells are taken, are
            // skipped.
            if (!Util.isNumber(data2[k]) || !Util.isNumber(data3[k]))
                continue;
            int x = Integer.parseInt(data2[k]);
            int y = Integer.parseInt(data3[k]);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
            params.leftMargin = systemData.cellWidth*x;
            params.topMargin = systemData.cellWidth*y;
            AlphaAnimation animation = new AlphaAnimation(0.8f, 0.2f);
            // Pulses between 0.8 and 0.2 alpha each second until stopAnimation is called on the
            // marker.
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setDuration(1000);
            ImageView iv = (ImageView)getView("imageViewSpot"+side+k);
            if (iv != null) {
                iv.setLayoutParams(params);
                int resourceId = getId("border_tcb_spot" + side + systemData.specialType, "drawable");
                iv.setBackgroundResource(resourceId);
                iv.setVisibility(View.VISIBLE);
                iv.startAnimation(animation);
            }
            systemData.specialPositions[side][k] = x+":"+y;
        }

        if (knd == 4) {
            if (side == 0) {
                showSpecialMessage();
                resetLimitTime();
            }
        }
        else {
            recvSpecialPlayer(data[4]);
        }
    }

    private void showSpecialMessage() {
        startSe("se75", 1.0f);
        String s = getString("tcb_sp1_start") + getString("tcb_sp1_" + systemData.specialType);
        TextView tv = (TextView)getView("textViewSpotStart");
        PropertyValuesHolder pvha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(tv, pvha);
        animator.setDuration(5000);

        if (tv != null) {
            tv.setText(s);
            tv.setVisibility(View.VISIBLE);
            animator.start();
        }
    }

    /**
     * Marks the units named by user id as holding an area: they get the side's capture border and
     * special = true.
     */
    private void recvSpecialPlayer(String str) {
        if (str.isEmpty())
            return;
        String[] data = str.split(",", -1);
        for (String aData : data) {
            int index = tacticsUdp.getIndex(Integer.parseInt(aData));
            String border = (index <= 3) ? "border_tcb_unit_c" : "border_tcb_unit_y";
            setBackgroundResource("imageViewPlayerSpot" + index, border);
            playerData[index].special = true;
        }
    }

    /**
     * Clears both the side's area markers and its holders.
     */
    private void hideSpecialArea(int target) {
        resetSpecialArea(target);
        resetSpecialPlayer(target);
    }

    private void resetSpecialArea(int target) {
        for (int i = 0; i < 4; i++) {
            stopAnimation("imageViewSpot"+target+i);
            systemData.specialPositions[target][i] = "";
        }
    }

    private void resetSpecialPlayer(int target) {
        String border;
        int start;
        if (target == 0) { border = "border_tcb_unit_w"; start = 0; }
        else             { border = "border_tcb_unit_k"; start = 4; }
        int end = start+4;
        for (int j = start; j < end; j++) {
            setBackgroundResource("imageViewPlayerSpot" + j, border);
            playerData[j].special = false;
        }
    }

    private int getAliveCount(int target) {
        int count = 0;
        int start = (target == 0) ? 0 : 4;
        int end = start + 4;
        for (int i = start; i < end; i++) {
            if (!playerData[i].dead)
                count++;
        }
        return count;
    }

    private int getSpecialCount(int target) {
        int count = 0;
        int start = (target == 0) ? 0: 4;
        int end = start + 4;
        for (int i = start; i < end; i++) {
            if (!playerData[i].dead && playerData[i].special)
                count++;
        }
        return count;
    }

    /**
     * Runs only during an area round; checkSpecial is applied to both sides.
     */
    private void checkSpecialHost() {
        if (systemData.limitTime == 0) return;
        checkSpecial(0);
        checkSpecial(1);
    }

    /**
     * An area of a side is captured by a living unit of that same side that holds none yet: the
     * marker stops, the cell is cleared and the unit is flagged. Any cell occupied by a unit of
     * that side is left out of the broadcast list. When every living unit of the side holds an
     * area, the effect fires at once; otherwise the remaining cells and holder ids go out as
     * command 3.
     */
    private void checkSpecial(int target) { // 0:自分チーム側, 1:相手側
        boolean update = false;
        StringBuilder b1 = new StringBuilder(32);
        StringBuilder b2 = new StringBuilder(32);
        StringBuilder b3 = new StringBuilder(64);
        String border;
        int start;
        if (target == 0) {
            border = "border_tcb_unit_c";
            start = 0;
        }
        else {
            border = "border_tcb_unit_y";
            start = 4;
        }

        for (int i = 0; i < 4; i++) {
            if (systemData.specialPositions[target][i].isEmpty())
                continue;
            String[] data = systemData.specialPositions[target][i].split(":", -1);
            int x = Integer.parseInt(data[0]);
            int y = Integer.parseInt(data[1]);
            int result = getPlayerIndex(x, y);
            boolean keep = true;
            // The two extra conditions keep the occupant on the same side: slots 0–3 for side 0,
            // slots 4–7 for side 1.
            if (result != -1 && (target != 0 || result < 4) && (target != 1 || result > 3)) {
                // 陣地乗っ取り処理
                if (!playerData[result].dead && !playerData[result].special) {
                    update = true;
                    stopAnimation("imageViewSpot"+target+i);
                    setBackgroundResource("imageViewPlayerSpot" + result, border);
                    playerData[result].special = true;
                    systemData.specialPositions[target][i] = "";
                }
                keep = false;
            }
            if (keep) {
                if (b1.length() == 0) {
                    b1.append(x);
                    b2.append(y);
                }
                else {
                    b1.append(",");
                    b1.append(x);
                    b2.append(",");
                    b2.append(y);
                }
            }
        }

        int count = 0;
        int live = 0;
        int end = start+4;
        for (int j = start; j < end; j++) {
            if (playerData[j].special) {
                count++;
                if (b3.length() == 0) {
                    b3.append(playerData[j].userId);
                }
                else {
                    b3.append(",");
                    b3.append(playerData[j].userId);
                }
            }
            if (!playerData[j].dead) {
                live++;
            }
        }
        if (update) {
            // For example, side 0 with three living allies that all hold areas fires with count 3.
            // With live 0 it never fires.
            if (count == live && live != 0) {
                showSpecial(systemData.specialType, count, target, 1);
            }
            else {
                String str = "3=" + systemData.specialType + "=" + b1.toString() + "=" + b2.toString() + "=" + b3.toString() + "=" + target;
                tacticsUdp.setSystemCommand(target, str);
            }
        }
    }

    /**
     * The host broadcasts "2=type=count=side=other". The side's round ends, and once both sides
     * have fired the countdown stops. After 1 s message 46 applies the effect scaled by count.
     * other 0 skips the banner, screen effect and sound, so two sides firing together show them
     * once.
     */
    private void showSpecial(int type, int count, int side, int other) {
        if (systemData.host) {
            tacticsUdp.setSystemCommand(side, "2=" + type + "=" + count + "=" + side + "=" + other);
        }

        // 陣地リセット
        systemData.special[side] = true;
        hideSpecialArea(side);
        if (systemData.special[0] && systemData.special[1]) { // 残り時間処理リセット
            setVisibility("textViewLimitTime", View.INVISIBLE);
            systemData.special[0] = false;
            systemData.special[1] = false;
            systemData.limitTime = 0;
        }
        core.sendMessageDelayed(46, type, count, Integer.valueOf(side), 1000);
        if (other == 0)
            return;

        core.sendMessageDelayed(45, type, 1000);
        String key = "";
        switch (type) {
            case 0: key = "effect_tcb_fleeze";  break;
            case 1: key = "effect_tcb_damage";  break;
            case 2: key = "effect_tcb_shield";  break;
        }

        // Looping background effect 0 plus the full-screen xml effect named by type; message 45
        // fades them after 1 s.
        core.sendMessage(42, 0);
        core.sendMessage(84, key);
        startSe("se19", 1.0f);
        try {
            String s = getString("tcb_sp1_count", count) + getString("tcb_sp1_" + type);
            setText("textViewSpot", s);
            if (animatorSpot != null) {
                animatorSpot.start();
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the background effect out over 0.5 s and plays the sound matching the effect type.
     */
    private void hideSpecialEffect(int type) {
        ImageView iv = (ImageView)getView("imageViewEffectBg");
        PropertyValuesHolder pvha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(iv, pvha);
        animator.setDuration(500);
        animator.start();

        String key = "";
        switch (type) {
            case 0: key = "tcb_se_freez2";  break;
            case 1: key = "tcb_se_damage2"; break;
            case 2: key = "tcb_se_shield2"; break;
        }
        startSe(key, 1.0f);
    }

    private void showSpecialFinish(int type, int count, int target) {
        switch (type) {
            case 0: showSpecialFreeze(count, target); break;
            case 1: showSpecialDamage(count, target); break;
            case 2: showSpecialShield(count, target); break;
        }
    }

    /**
     * Freezes every living unit of the opposing side for 8 s per holder (count 2 gives 16 s);
     * message 63 then unfreezes it. A frozen own unit also loses its overlay and buttons.
     */
    private void showSpecialFreeze(int count, int side) {
        int start = (side == 0) ? 4 : 0;
        int end   = start + 4;
        for (int i = start; i < end; i++) {
            if (playerData[i].dead)
                continue;

            if (i == 0 && systemData.canAction) {
                setImageResource("imageViewStatusSkill",  "skill_d");
                setImageResource("imageViewStatusPotion", "item_d");
                hideMainView();
            }
            playerData[i].setFilter(8);
            playerData[i].freezing = true;
            core.sendMessageDelayed(63, i, 1000*8*count);
        }
    }

    private void showSpecialDamage(int count, int side) {
        int start = (side == 0) ? 4 : 0;
        int end   = start + 4;
        for (int i = start; i < end; i++) {
            if (playerData[i].dead)
                continue;
            // Each living opposing unit loses 10% of hpMax per holder, e.g. count 3 and hpMax 1000
            // give 300. The host applies it with enemyIndex 15, which skips chain logic.
            int percent = (int)(playerData[i].hpMax*0.1*count);
            if (systemData.host) {
                setPlayerDamage(i, percent, 15);
            }
        }
    }

    /**
     * Shields every living unit of the firing side for 8 s per holder; getPlayerDamage returns 0
     * while shield is 1, and message 49 ends it.
     */
    private void showSpecialShield(int count, int side) {
        int start = (side == 0) ? 0 : 4;
        int end   = start + 4;
        for (int i = start; i < end; i++) {
            if (playerData[i].dead)
                continue;

            setVisibility("imageViewShieldPlayer" + i, View.VISIBLE);
            playerData[i].shield = 1;
            core.sendMessageDelayed(49, i, 1000*8*count);
        }
    }

    /**
     * Forwards commands from the CPU and item helpers to the UDP layer.
     */
    @Override
    public void setPlayerCommand(int index, String command) {
        tacticsUdp.setPlayerCommand(index, command);
    }

    @Override
    public void setSystemCommand(int index, String command) {
        tacticsUdp.setSystemCommand(index, command);
    }

    @Override
    public void startSe(String key, float volume) {
        // Names resolve to raw resources. sound is null after remove(), so late effects are
        // ignored.
        if (sound != null)
            sound.startSe(getId(key, "raw"), volume);
    }

    private void startSe11() {
        if (sound != null)
            sound.startSe(getId("se11", "raw"), 0.3f);
    }

    /**
     * Cycles each active unit's sprite through four frames from imageStart, e.g. 4, 5, 6, 7, 4.
     * Dead and frozen units keep their frame.
     */
    private void loopImage() {
        if (playerData == null)
            return;
        for (int i = 0; i < 8; i++) {
            if (playerData[i].dead || playerData[i].freezing) continue;
            int index = playerData[i].imageIndex;
            if      (index == playerData[i].imageStart+3) index = playerData[i].imageStart;
            else                                          index++;
            playerData[i].imageIndex = index;
            playerData[i].setImage(index);
        }
    }

    /**
     * A human ally whose last packet time is more than 30 s old is dropped through message 68
     * (connectError). CPU slots and peers already dropped are skipped.
     */
    private void checkConnect() {
        long now = java.lang.System.currentTimeMillis();
        for (int i = 1; i < 4; i++) {
            if (playerData[i].cpu || !tacticsUdp.playerData[i].connect) continue;
            if ((now-tacticsUdp.playerData[i].time) > 1000*30) {
                core.sendMessage(68, i);
            }
        }
    }

    @Override
    public boolean getPlayerConnect(int index) {
        return tacticsUdp.playerData[index].connect;
    }

    /**
     * Marks the peer as gone and sets its ready, start and finish receive flags as if received. Hp
     * is forced to 0 and reraise cleared, so message 32 marks it dead with no revive, and message
     * 64 shows the disconnect mark.
     */
    @Override
    public void connectError(int index) {
        tacticsUdp.playerData[index].connect = false;
        tacticsUdp.playerData[index].recvReady = true;
        tacticsUdp.playerData[index].recvStart = true;
        tacticsUdp.playerData[index].recvFinish = true;

        // 切断されたユーザーはHP0、リレイズ消失
        playerData[index].hp = 0;
        playerData[index].reraise = 0;
        core.sendMessage(64, index);
        core.sendMessage(32, index);

        // 切断されたユーザーがホストだったら次のホストを決める
        if (!systemData.host && systemData.hostId == playerData[index].userId) {
            setHostId();
            setHostLabel();
        }
    }

    /**
     * Each poisoned living unit loses 3.5% of hpMax per check, e.g. 70 for hpMax 2000. The host
     * applies it with enemyIndex 14 so chains are skipped, and one sound plays if anyone was hit.
     */
    private void checkPoison() {
        if (systemData.finish)
            return;
        boolean execute = false;

        for (int i = 0; i < 8; i++) {
            if (playerData[i].dead || playerData[i].poison == 0) continue;
            execute = true;
            int percent = (int)(playerData[i].hpMax*0.035f); // 3.5%
            if (systemData.host) {
                setPlayerDamage(i, percent, 14);
            }
        }
        if (execute)
            startSe("se25", 1.0f);
    }

    /**
     * Internal callers pass null to force the toggle even when the own unit is dead; a tap by a
     * dead player is ignored. Turning auto on at full AP hides the overlay and hands the turn to
     * tacticsCpu (208 with slot 0).
     */
    public void onClickSwitchAutoMode(View view) {
        if (view != null)
            startSe11();

        if (!systemData.finish && (view == null || !playerData[0].dead)) {
            if (systemData.autoMode) {
                systemData.autoMode = false;
                setVisibility("imageViewStatusAutoItem", View.INVISIBLE);
            }
            else {
                systemData.autoMode = true;
                setVisibility("imageViewStatusAutoItem", View.VISIBLE);
                if (playerData[0].ap == playerData[0].apMax) {
                    hideMainView();
                    core.sendMessage(208, 0);
                }
            }
        }
    }

    public void onClickSwitchAutoItem(View view) {
        // The flag is read by canUseItem for the own slot.
        if (systemData.autoItem) {
            systemData.autoItem = false;
            setImageResource("imageViewStatusAutoItem", "button_olb_auto_item_off");
        }
        else {
            systemData.autoItem = true;
            setImageResource("imageViewStatusAutoItem", "button_olb_auto_item_on");
        }
    }

    public void hideItemView() {
        View itemView = getView("frameLayoutBattleItem");
        View messageView = getView("frameLayoutBattleMessage");
        // Only panels that are currently visible are closed.
        if (itemView != null && itemView.getVisibility() == View.VISIBLE) {
            showItemView(false);
        }
        if (messageView != null && messageView.getVisibility() == View.VISIBLE) {
            showMessageView(false);
        }
    }

    public void onClickShowItemView(View view) {
        // The item panel opens only during a running match with a living own unit.
        if (systemData == null || !existPlayerData(0) || !systemData.start || systemData.finish || playerData[0].dead)
            return;
        startSe11();
        showItemView(!systemData.showItemView);
    }

    /**
     * The item and message panels exclude each other: showing one hides the other. Hiding animates
     * only if the panel was open, so repeated hides do not replay the slide.
     */
    private void showItemView(boolean show) {
        if (show) {
            showMessageView(false);
            startAnimationTranslate("frameLayoutBattleItem", true);
        }
        else {
            if (systemData.showItemView) {
                startAnimationTranslate("frameLayoutBattleItem", false);
            }
        }
        systemData.showItemView = show;
    }

    public void onClickShowMessageView(View view) {
        if (systemData == null)
            return;
        startSe11();
        showMessageView(!systemData.showChatView);
    }

    private void showMessageView(boolean show) {
        if (show) {
            showItemView(false);
            startAnimationTranslate("frameLayoutBattleMessage", true);
        }
        else {
            if (systemData.showChatView) {
                startAnimationTranslate("frameLayoutBattleMessage", false);
            }
        }
        systemData.showChatView = show;
    }

    /**
     * The message key is taken from the tapped view's resource name using the pattern
     * textViewBattleMessage(.+). It is broadcast as "4=<key>" and shown over the own unit through
     * message 37.
     */
    public void onClickSendBattleMessage(View view) {
        String name = getResources().getResourceEntryName(view.getId());
        name = Util.getClipString(name, "textViewBattleMessage(.+)");
        tacticsUdp.setPlayerCommand(0, "4=" + name);
        core.sendMessage(37, 0, getString("battle_message" + name));
        showMessageView(false);
    }

    /**
     * Places a three-cell bubble over the unit, kept on the board. The left column is x-1, or 0 at
     * the left edge and col-3 at the right edge. The top is row y-1, or row 1 when the unit is on
     * row 0. For example, col 9 and a unit at (8,0) give left 6 and top 1.
     */
    private void setChatMessage(int player) {
        int x = playerData[player].x;
        int y = playerData[player].y;
        int left = (x == 0) ? 0 : (x == (systemData.col-1)) ? (systemData.col-1)-2 : x-1;
        int top = (y == 0) ? 1 : y-1;

        int width = systemData.cellWidth*3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int)(systemData.cellWidth*0.7));
        params.leftMargin = left*systemData.cellWidth;
        params.topMargin = (int)(top*systemData.cellWidth+systemData.cellWidth*0.15f);
        setLayoutParams("textViewChatMessage" + player, params);
    }

    private void showBattleMessage(int player, String message) {
        startSe("se21", 1.0f);
        setChatMessage(player);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        // fillAfter keeps the bubble at zero alpha after the 3 s fade, so it stays hidden without
        // changing visibility.
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(3000);
        TextView textView = (TextView)getView("textViewChatMessage" + player);
        if (textView != null) {
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
            textView.startAnimation(alphaAnimation);
        }
    }

    @Override
    public void showRandomMessage(int player) {
        // Message 73 runs showCpuMessage 300 ms later.
        core.sendMessageDelayed(73, player, 300);
    }

    /**
     * Picks group 2, 3 or 4 with 23, 10 or 17 messages and then a number from 1 to that size; for
     * example, "3_7" selects battle_message3_7. It is broadcast and shown locally.
     */
    private void showCpuMessage(int player) {
        int max = 0;
        int endKey = 0;
        switch ((int)(Math.random()*3)) {
            case 0: endKey = 2; max = 23; break;
            case 1: endKey = 3; max = 10; break;
            case 2: endKey = 4; max = 17; break;
        }
        String key = endKey + "_" + (int)(1 + Math.random()*max);
        tacticsUdp.setPlayerCommand(player, "4=" + key);
        showBattleMessage(player, getString("battle_message" + key));
    }

    private void recvImageBg(Bitmap bitmap) {
        setImageBitmap("imageViewBackground", bitmap);
        // loadImageBg records that the map background has arrived.
        systemData.loadImageBg = true;
    }

    public void onClickFinish(View view) {
        startSe11();
        finish();
    }

    /**
     * Request ids match those sent earlier: 1 background image, 5 map, 3 online count, and 10–17
     * status for slot id-10.
     */
    @Override
    public void recvRequest(int requestId, String json, Bitmap bitmap) {
        switch (requestId) {
            case 1: // JPEG
                recvImageBg(bitmap);
                break;
            case 5: // MAP
                recvJsonMap(json);
                break;
            case 3: // ONLINE_COUNT
                if ("1".equals(json)) {
                    hideStartView();
                }
                break;
            case 10: // ユーザー情報
            case 11: // ユーザー情報
            case 12: // ユーザー情報
            case 13: // ユーザー情報
            case 14: // ユーザー情報
            case 15: // ユーザー情報
            case 16: // ユーザー情報
            case 17: // ユーザー情報
                recvJson(requestId, json);
                break;
        }
    }

    /**
     * Single dispatcher for everything posted through core. arg1 and arg2 carry slots, coordinates
     * or flags, and obj carries the extra value (boxed Integer, Long or String), so each poster
     * and its case must agree on the layout.
     */
    @Override
    public void recvMessage(Message msg) {
        if (core == null) return;
    	switch (msg.what) {
            case 4: // プレイヤー作成
                setPlayerView(msg.arg1);
                break;
            case 5: // プレイヤー移動終了
                moveFinish(msg.arg1);
                break;
            case 6: // オブジェクト画像変更
                setObjectImage(msg.arg1, (String)msg.obj);
                break;
            case 7: // プレイヤー移動（ワープ）
                circleStart(msg.arg1, msg.arg2);
                break;
            case 8: // ワープ画像を戻す
                setObjectImage(msg.arg1, "circle");
                break;
            case 9: // ボックス終了
                boxFinish(msg.arg1, msg.arg2);
                break;
            case 10: // 大砲終了
                cannonFinish(msg.arg1);
                break;
            case 11: // 大砲着弾
                cannonLanding(msg.arg1, msg.arg2, (Integer)msg.obj);
                break;
            case 12: // 大砲の画像を戻す
                setCannonImage(msg.arg1, msg.arg2, (String)msg.obj);
                break;
            case 15: // SP攻撃終了
                mainView.player[msg.arg1][3] = 0;
                mainView.showSkill[msg.arg1] = false;
                mainView.drawCanvas();
                break;
            case 21: // SE再生
                startSe((String)msg.obj, 0.7f);
                break;
            case 20: // アルファ変化
                mainView.alpha = msg.arg1;
                mainView.drawCanvas();
                break;
            case 23: // プレイヤー移動
                movePlayer(msg.arg1, msg.arg2, (Integer)msg.obj, 6);
                break;
            case 24: // プレイヤー移動
                movePlayer(msg.arg1, msg.arg2, (Integer)msg.obj, 7);
                break;
            case 25: // プレイヤー方向設定
                setPlayerDirection(msg.arg1, msg.arg2);
                break;
            case 30: // ダメージボード表示
                showPlayerDamage(msg.arg1, msg.arg2);
                break;
            case 31: // 回復ボード表示
                showPlayerHeal(msg.arg1, msg.arg2);
                break;
            case 32: // HP表示更新と死亡判定
                updatePlayerHp(msg.arg1);
                break;
            case 33: // プレイヤーの表示を戻す
                setVisibility("relativeLayoutPlayer"+msg.arg1, View.VISIBLE);
                break;
            case 34: // プレイヤーランダムテレポート
                randomJump(msg.arg1);
                break;
            case 36: // 連鎖攻撃処理
                showPlayerChain(msg.arg1, msg.arg2, (Integer)msg.obj);
                break;
            case 37: // 発言表示処理
                showBattleMessage(msg.arg1, (String)msg.obj);
                break;
            case 38: // 発言位置設定
                setChatMessage(msg.arg1);
                break;
            case 39: // スキル処理
                useSkill(msg.arg1, msg.arg2);
                break;
            case 41: // プレイヤーコマンド送信
                tacticsUdp.setPlayerCommand(msg.arg1, (String)msg.obj);
                break;
            case 42: // 特殊エフェクト（枠）表示
                showEffectBg(msg.arg1);
                break;
            case 43: // 特殊エフェクト（枠）非表示
                hideEffectBg(msg.arg1);
                break;
            case 44: // 特殊領域チェック
                checkSpecialHost();
                break;
            case 45: // 特殊効果発動終了処理
                hideSpecialEffect(msg.arg1);
                break;
            case 46: // 特殊効果発動
                showSpecialFinish(msg.arg1, msg.arg2, (Integer)msg.obj);
                break;
            case 48: // シールド有効化
                showSpecialShield(msg.arg1, msg.arg2);
                break;
            case 49: // シールド終了
                playerData[msg.arg1].shield = 0;
                setVisibility("imageViewShieldPlayer"+msg.arg1, View.INVISIBLE);
                break;
            case 50: // 陣地タイム更新
                updateLimitTime();
                break;
            case 51: // ポーション処理
                usePotion(msg.arg1, msg.arg2);
                break;
            case 52: // 陣地作成
                showSpecialArea();
                break;
            case 53: // 同期移動
                movePlayer(msg.arg1, msg.arg2, (Integer)msg.obj, 8);
                break;
            case 54: // ゲーム描写
                mainView.drawCanvas();
                break;
            case 57: // 陣地受信
                recvSpecialArea((String)msg.obj);
                break;
            case 59: // AP表示更新
                progressViewAp[msg.arg1].setProgress(playerData[msg.arg1].ap, 0);
                break;
            case 60: // ダメージ処理
                setPlayerDamage(msg.arg1, msg.arg2, (Integer)msg.obj);
                break;
            case 61: // 毒消し
                playerData[msg.arg1].poison = 0;
                break;
            case 62: // 暗闇解除
                playerData[msg.arg1].darkness = 0;
                break;
            case 63: // 氷状態解除
                playerData[msg.arg1].freezing = false;
                playerData[msg.arg1].setFilter(0);
                break;
            case 64: // 切断エラー
                setImageResource("imageViewPlayerDead" + msg.arg1, "tcb_x_ce");
                break;
            case 65: // 接続表示更新
                setPlayerConnectAfter();
                break;
            case 66: // リレイズ設定
                setPlayerReraise(msg.arg1, msg.arg2);
                break;
            // Posted by attack when darkness makes the hit miss; shows the dodge label on the
            // target.
            case 67:
                showPlayerFend(msg.arg1);
                break;
            case 68: // プレイヤー切断
                connectError(msg.arg1);
                break;
            case 69: // SP更新
                setPlayerSp(msg.arg1, (Long)msg.obj);
                break;
            case 70: // AP更新
                setPlayerAp(msg.arg1, (Long)msg.obj);
                break;
            case 71: // 経過時間更新
                updatePlayTime((Long)msg.obj);
                break;
            case 73: // CPUのメッセージ処理
                showCpuMessage(msg.arg1);
                break;
            case 74: // CPUの重なりチェック
                tacticsCpu.checkOverlap(msg.arg1, true);
                break;
            case 84: // 特殊エフェクト表示、画面効果
                showEffectFront((String)msg.obj);
                break;
            case 85:
                hideEffectFront();
                break;
            case 100: // タイマー開始処理
                startTimer();
                break;
            case 101: // READY/GO表示
                showReadyGo(msg.arg1);
                break;
            // Second step after GO!, posted by showReadyGo.
            case 102:
                startGame();
                break;
            case 104:
                changeAdvice(msg.arg1);
                break;
            case 105: // ゲーム終了
                showGameOver(msg.arg1);
                break;
            // Posted by showGameOver 3 s after it starts, with the state and continue flag.
            case 106:
                showGameOverFinish(msg.arg1, msg.arg2);
                break;
            case 107:
                updateCountDown();
                break;
            case 108: // MVP表示
                showDialogMvp();
                break;
            case 109:
                showDialogBootError();
                break;
            case 110:
                setOnlineCount();
                break;
            // Startup chain: 111 inflates the layout, then 112 sizes views and 113 loads data.
            case 111:
                setContent();
                break;
            case 112:
                setupView();
                break;
            case 113:
                setupData();
                break;
            case 115: // ゲーム開始ロード
                hideStartView();
                break;
        	case 118:
                showAdvice();
            	break;
            // Codes 200–206 are the per-tick jobs fanned out by timerProcess.
            case 200:
                selfAction();
                break;
            case 201:
                hostAction();
                break;
            case 202:
                checkConnect();
                break;
            case 203:
                checkPoison();
                break;
            case 204:
                loopImage();
                break;
            case 205:
                tacticsUdp.sendDataReady();
                break;
            case 206:
                tacticsUdp.sendDataUdp();
                break;
            case 208:
            	tacticsCpu.cpuAction(msg.arg1);
                break;
            // Item use by slot index; battleItem sends it to peers and applies it.
            case 300:
                battleItem.sendDataItem(msg.arg1);
                break;
            case 302:
                battleItem.useItemBreak(msg.arg1, msg.arg2, (Integer)msg.obj);
                break;
            case 303:
                systemData.itemLock = false;
                break;
            case 304:
                battleItem.useItem(msg.arg1, msg.arg2);
                break;
            case 1001:
                recvPlayerCommandAfter(msg.arg1, (String) msg.obj);
                break;
            case 1003:
                recvSystemCommandAfter((String)msg.obj);
                break;
            case 1004:
                recvPlayerHpAfter(msg.arg1, msg.arg2);
                break;
        }
    }

    /**
     * Points of 160 or more and 80 or less get their own colours, anything in between the third;
     * for example, a 58-point loss shows in the ≤80 colour.
     */
    private int getWinPointColor(int point) {
        int color;
        if      (point >= 160) { color = 0xFF00FFFF; } // 水色
        else if (point <= 80)  { color = 0xFFFF3333; } // 赤
        else                   { color = 0xFFFFFF00; } // 黄色
        return color;
    }

    /**
     * Holds the activity only weakly so a pending tick does not keep a destroyed activity alive.
     * Each tick calls timerProcess and reschedules itself 50 ms later, so stopTimer must remove
     * message 0 to end the loop.
     */
    private static class TimerHandler extends Handler {
        private WeakReference<TacticsCorpsActivity> reference;
        private TimerHandler(TacticsCorpsActivity activity) {
            reference = new WeakReference<TacticsCorpsActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            TacticsCorpsActivity activity = (reference != null) ? reference.get() : null;
            // Once the activity has been collected the chain ends here, because no further tick is
            // scheduled.
            if (activity == null) return;
            activity.timerProcess();
            sendMessageDelayed(obtainMessage(), 50);
        }
    }

}
