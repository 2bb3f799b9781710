/*
 * Runs a cooperative boss battle: four players (slot 0 is the local one, the others online users
 * or CPUs) on a grid against three enemies, where enemy 0 covers 2×2 cells. Setup is chained
 * through core message codes (111 setContent, 112 setupView, 113 setupData), HTTP replies come
 * back through recvRequest, and once every human status JSON has arrived recvJsonPost builds the
 * unit views and starts a 50 ms TimerHandler tick. Each tick, timerProcess posts codes that
 * recvMessage turns into local AP/SP updates, host-only CPU and enemy decisions, connection and
 * poison checks, sprite frames and UDP sends. Only the host applies damage to enemies and chooses
 * enemy actions, mirroring HP and commands through TacticsUdp; guests apply what arrives through
 * the recv* callbacks, which post to recvMessage before touching views.
 */
package jp.peldavio.tactics;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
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
import jp.peldavio.online.BattleResult;
import jp.peldavio.online.CustomProgressImage;
import jp.peldavio.online.CustomProgressView;

/**
 * ボス戦（協力）: プレイヤー4人（0が自分）対 ボス1体（2×2マス、敵0）と敵2体（敵1,2）。
 * 敵の行動はホストが決めて、エネミーコマンド "攻撃=x列=y列" で他の端末に送る。
 */
public class TacticsBossActivity extends BattleActivity
        implements Core2.CoreInterface,
        BattleResult.ResultInterface,
        TacticsUdp.UdpInterface,
        TacticsCpu.CpuInterface,
        TacticsBossMainView.MainViewInterface,
        TacticsBossItem.ItemInterface,
        TacticsInterface {

    // ボスの攻撃コード（TacticsBossMainViewが描画できるもの）
    private static final int[] AREA_ATTACKS = {6, 7, 8, 11, 12, 13, 14, 15, 19, 22};

    /**
     * Posts immediate and delayed message codes that recvMessage dispatches, and sends the HTTP
     * requests whose replies arrive in recvRequest; remove() sets it to null, and recvMessage
     * ignores every message from then on.
     */
    private Core2 core;
    /**
     * Drives the 50 ms game tick; created in startTimer once all player data has loaded and
     * stopped in remove().
     */
    private TimerHandler timerHandler;
    /**
     * Created on the first onResume by setupSound and kept for later resumes, so the sound effects
     * list is loaded only once.
     */
    private SoundLite sound;

    /**
     * Built at the end of a battle, either from the host's finish command in recvResultData or
     * locally by setMvp, and read by getFinishCommand and showDialogMvp.
     */
    private TacticsMvp tacticsMvp;
    private TacticsCpu tacticsCpu;
    /**
     * Besides the network link, holds mirror playerData and enemyData whose hp, ap and reraise
     * fields this class rewrites whenever the local value changes, so the values sent out match
     * what is shown here.
     */
    private TacticsUdp tacticsUdp;
    private TacticsBossItem tacticsBossItem;
    private TacticsSystemData systemData;
    /**
     * Slot 0 is always the local device's player; slots 1 to 3 are other users or CPUs, matched to
     * user ids through tacticsUdp.setHashMap.
     */
    private TacticsPlayerData[] playerData = new TacticsPlayerData[4];
    /**
     * Slot 0 is the boss with a 2×2 footprint; slots 1 and 2 are single-cell enemies. The
     * mainView.player rows for these are 4 to 6.
     */
    private TacticsBossEnemyData[] enemyData = new TacticsBossEnemyData[3];
    private TacticsBossMainView mainView;

    /**
     * The local player's SP gauge, created only for slot 0 in setPlayerView.
     */
    private CustomProgressView progressViewSkill;
    /**
     * Extra boss HP bar built from layout views only when both exist, so updateEnemyHp checks it
     * for null.
     */
    private CustomProgressImage progressViewBoss;
    /**
     * AP, HP and enemy HP bars, one per unit slot, filled in setPlayerView and setEnemyView and
     * updated on each change.
     */
    private CustomProgressView[] progressViewAp = new CustomProgressView[4];
    private CustomProgressView[] progressViewHp = new CustomProgressView[4];
    private CustomProgressView[] progressViewEnemyHp = new CustomProgressView[3];

    /**
     * Shake animations are built once per unit and reused, so a new hit restarts the same
     * AnimationSet instead of creating another.
     */
    private AnimationSet[] animationShakePlayer = new AnimationSet[4];
    private AnimationSet[] animationShakeEnemy = new AnimationSet[3];
    /**
     * Slot 0 and 1 are looping background effects for showEffectBg; slot 2 is the one-shot hearts
     * used by showAnimationDrawable when a potion is used.
     */
    private AnimationDrawable[] animationDrawable = new AnimationDrawable[3];
    private ObjectAnimator[] animationDamagePlayer = new ObjectAnimator[4];
    private ObjectAnimator[] animationDamageEnemy = new ObjectAnimator[3];
    /**
     * Fades the area attack warning text from fully visible to transparent over 2 seconds each
     * time startEnemyAttack runs.
     */
    private ObjectAnimator animatorWarning;

    private BattleResult battleResult;
    private BattleGameStart gameStart;
    private BattleGameOver gameOver;

    // 敵の攻撃中か（同時に出せる範囲攻撃は1つ）
    private boolean enemyAttacking = false;
    // ボスを倒したプレイヤー（MVPのフィニッシュ）
    private String finishId = "1";
    /**
     * Next position in each enemy's action pattern; enemyAction reads it modulo the pattern length
     * and then increments it, so the pattern repeats forever.
     */
    private int[] patternIndex = new int[3];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The screen is kept on for the whole battle, since the tick loop and network sync must
        // keep running while the player waits.
        super.onCreate(savedInstanceState);
        Util.log("TacticsBoss: onCreate()");
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        systemData = new TacticsSystemData();
        core = new Core2(this);
        // Code 111 runs setContent, which in turn posts 112 (setupView) and 113 (setupData), so
        // the layout exists before any view is looked up.
        core.sendMessage(111);
        // After 60 seconds code 109 runs showDialogBootError, which does nothing if READY has
        // already been shown, so it only fires when startup stalled.
        core.sendMessageDelayed(109, 1000*60);
    }

    private void setContent() {
        // If inflating the layout throws, the whole setup is retried after one second by posting
        // 111 again.
        try {
            setContentView(getId("activity_tactics_boss", "layout"));
            // setupView must run before setupData: setEnemyData writes mainView.player and calls
            // gameStart, both created in setupView.
            core.sendMessage(112);
            core.sendMessage(113);
        }
        catch (RuntimeException e) {
            core.sendMessageDelayed(111, 1000);
        }
    }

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
        Util.log("TacticsBoss: onResume()");
        // setupSound returns at once when sound already exists, so returning from the background
        // does not restart the BGM or reload effects.
        setupSound();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.log("TacticsBoss: onDestroy()");
        // remove() runs after super.onDestroy and clears every helper; callbacks that arrive later
        // (animation ends, delayed messages) check for these nulls.
        remove();
        java.lang.System.runFinalization();
        java.lang.System.gc();
    }

    private boolean existPlayerData(int player) {
        // Guards click handlers that can fire after remove() has cleared the arrays.
        return (playerData != null && playerData[player] != null);
    }

    private void remove() {
        // Clearing core first makes recvMessage return early, so delayed messages queued before
        // this point no longer act on released objects.
        if (core != null) {
            core.remove();
            core = null;
        }
        if (timerHandler != null) {
            // Removes the pending tick message; TimerHandler only reschedules from inside
            // handleMessage, so the loop stops here.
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
        if (tacticsBossItem != null) {
            tacticsBossItem.remove();
            tacticsBossItem = null;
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
        // gameOver has no remove method in use here, so it is only dropped.
        gameOver = null;

        if (playerData != null) {
            for (int i = 0; i < 4; i++) {
                if (playerData[i] != null) {
                    playerData[i].remove();
                    playerData[i] = null;
                }
            }
        }
        if (enemyData != null) {
            for (int i = 0; i < 3; i++) {
                if (enemyData[i] != null) {
                    enemyData[i].remove();
                    enemyData[i] = null;
                }
            }
        }
        // Arrays are set to null after their elements are released so later calls see null and
        // bail out in their guards.
        playerData = null;
        enemyData = null;
        progressViewAp = null;
        progressViewHp = null;
        progressViewEnemyHp = null;
        progressViewSkill = null;
        progressViewBoss = null;
        animationShakePlayer = null;
        animationShakeEnemy = null;
        animationDamagePlayer = null;
        animationDamageEnemy = null;
        animatorWarning = null;

        // Releases the background image that recvImageBg set from the downloaded map picture.
        removeImage("imageViewBackground");
    }

    private void setupView() {
        // sw and sh come from the stored displayWidth and displayHeight; on tablets sw is replaced
        // by a 10:16 width of sh, e.g. sh 1600 gives sw 1000, and the root layout is centered at
        // that width.
        SharedPreferences sp = getSharedPreferences("frame", Context.MODE_PRIVATE);
        int sw = sp.getInt("displayWidth", 0);
        int sh = sp.getInt("displayHeight", 0);
        Context context = this.getApplicationContext();
        if (Util.isTablet(context)) {
            sw = (int)((float)sh/16*10);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sw, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            setLayoutParams("linearLayoutRoot", params);
        }

        // Cells are square and sized from the width; integer truncation can leave a few pixels
        // unused, e.g. sw 1000 with col 9 gives cellWidth 111 and a grid 999 wide.
        systemData.cellWidth = (int)(1.0f*sw/systemData.col);
        int width = (systemData.cellWidth*systemData.col);
        int height = (systemData.cellWidth*systemData.row);

        mainView = (TacticsBossMainView)getView("mainView");
        mainView.setInterface(this);
        mainView.cell = systemData.cellWidth;
        // Empty strings mean no attack position, and the same reset is done at each new area
        // attack and at clear.
        Arrays.fill(mainView.attackPositions, "");

        RelativeLayout layoutLoading = (RelativeLayout)getView("relativeLayoutLoading");
        // The start overlay (player names, images, connect marks) exists only while the loading
        // layout is there; startGame drops gameStart so later updates skip it.
        if (layoutLoading != null) {
            gameStart = new BattleGameStart(this);
            gameStart.showGameStart(layoutLoading, getLocalClassName(), 2);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // The leftover width from truncation is split evenly; for sw 1000 and width 999 the margin
        // is 0 after the int cast.
        params.leftMargin = (int)((sw-width)*0.5f);
        setLayoutParams("relativeLayoutMain", params);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, width);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams("imageViewEffectFront", params1);

        // The battle message panel keeps a fixed 350:800 ratio to the width, e.g. sw 800 gives a
        // panel 350 high.
        params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int)((float)sw/800*350));
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams("frameLayoutBattleMessage", params1);

        params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        params1.addRule(RelativeLayout.ABOVE, getId("frameLayoutBattleItem", "id"));
        params1.bottomMargin = Util.dipToPx(context, 10);
        setLayoutParams("textViewUseItemError", params1);

        // The end button is two and a half cells wide and sits above the win point text.
        params1 = new RelativeLayout.LayoutParams((int)(systemData.cellWidth*2.5f), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params1.addRule(RelativeLayout.ABOVE, getId("textViewWinPoint", "id"));
        setLayoutParams("imageViewEndButton", params1);

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        // Both continue panels sit two cells above the bottom so they do not cover the bottom row
        // of the grid.
        params2.bottomMargin = systemData.cellWidth*2;
        setLayoutParams("linearLayoutContinue1", params2);

        params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        params2.bottomMargin = systemData.cellWidth*2;
        setLayoutParams("linearLayoutContinue2", params2);

        // 弾の画像
        mainView.bitmaps[0] = decodeBitmap("tcb_shot_0_1");
        mainView.bitmaps[1] = decodeBitmap("tcb_shot_0_2");
        mainView.bitmaps[2] = decodeBitmap("tcb_shot_90_1");
        mainView.bitmaps[3] = decodeBitmap("tcb_shot_90_2");
        mainView.bitmaps[4] = decodeBitmap("tcb_shot_180_1");
        mainView.bitmaps[5] = decodeBitmap("tcb_shot_180_2");
        mainView.bitmaps[6] = decodeBitmap("tcb_shot_270_1");
        mainView.bitmaps[7] = decodeBitmap("tcb_shot_270_2");
        // 敵の攻撃の画像（8:予告、9以降:攻撃）
        mainView.bitmaps[8] = decodeBitmap("tcb_warning");
        mainView.bitmaps[9] = decodeBitmap("tcb_fire");
        mainView.bitmaps[10] = decodeBitmap("tcb_shot_90_1");
        mainView.bitmaps[11] = decodeBitmap("tcb_ice");
        mainView.bitmaps[12] = decodeBitmap("explosion");
        mainView.bitmaps[13] = decodeBitmap("tcb_fire");
        mainView.bitmaps[14] = decodeBitmap("tcb_ice");
        mainView.bitmaps[15] = decodeBitmap("explosion");
        mainView.bitmaps[16] = decodeBitmap("tcb_danger");
        mainView.bitmaps[17] = decodeBitmap("tcb_fire");
        mainView.bitmaps[18] = decodeBitmap("tcb_fire");

        // 初期の向き
        for (int i = 0; i < 7; i++) {
            mainView.player[i][2] = 180;
        }

        // Needs the layout's damage TextViews, so it cannot run before setContentView.
        setAnimation();

        ImageView imageViewGameOver = (ImageView)getView("imageViewGameOver");
        gameOver = new BattleGameOver(this);
        gameOver.setImageViewGameOver(imageViewGameOver, sw);

        // The effect layer starts fully transparent; BattleGameOver animates it when the game
        // ends.
        setAlpha("linearLayoutEffect", 0.0f);
    }

    private Bitmap decodeBitmap(String name) {
        // The resource id is looked up by name, so a missing drawable name leads to whatever getId
        // returns for an unknown name.
        return BitmapFactory.decodeResource(getResources(), getId(name, "drawable"));
    }

    private void setupData() {
        Intent data = getIntent();
        // gameSetting2 is the stage number; it is zero-padded to two digits in the request, e.g. 7
        // becomes 07 while 12 stays 12, and the reply is request 5, handled by recvJsonMap.
        int stageId = data.getIntExtra("gameSetting2", 0);
        String jsonUrl = "https://game.example/udp/member/data/map_vs_" + ((stageId <= 9 ? "0" : "") + stageId) + ".json";
        core.sendRequest(5, jsonUrl);

        int[] userId = data.getIntArrayExtra("userId");
        int[] userHp = data.getIntArrayExtra("userHp");
        int[] port = data.getIntArrayExtra("port");
        String[] localIp = data.getStringArrayExtra("localIp");
        String[] globalIp = data.getStringArrayExtra("globalIp");
        systemData.gameSetting = data.getIntExtra("gameSetting", 0);
        systemData.winPoint = data.getIntExtra("winPoint", 0);
        systemData.winPointEnable = data.getIntExtra("winPointEnable", 1);
        // itemPointW and itemPointS are the points added in setUseItem for odd and even item ids,
        // with 5 and 50 as defaults.
        systemData.itemPointW = data.getIntExtra("itemPointW", 5);
        systemData.itemPointS = data.getIntExtra("itemPointS", 50);
        systemData.useKey = data.getIntExtra("useKey", 0);

        // Both helpers get type 2; tacticsUdp must exist before setEnemyData, which writes
        // tacticsUdp.enemyData hp.
        tacticsCpu = new TacticsCpu(this);
        tacticsCpu.setType(2);
        tacticsUdp = new TacticsUdp(this);
        tacticsUdp.setType(2);
        tacticsBossItem = new TacticsBossItem(this);

        // Enemy data is built before players so that enemy positions are known when CPU players
        // are placed.
        setEnemyData();

        int cpuCount = 0;
        for (int i = 0; i < 4; i++) {
            playerData[i] = new TacticsPlayerData();
            int uid = userId[i];
            playerData[i].userId = uid;
            // The UDP layer keeps a user id to slot map used later by getIndex to turn ids from
            // commands into slots.
            tacticsUdp.setHashMap(uid, i);

            // ユーザーIDが0以下はCPU
            if (uid <= 0) {
                cpuCount++;
                int hp = userHp[i];
                playerData[i].cpu = true;
                playerData[i].name = "CPU" + cpuCount;
                playerData[i].hp = hp;
                playerData[i].hpMax = hp;
                playerData[i].str = (int)(hp*0.33f);
                playerData[i].def = playerData[i].str;
                playerData[i].agi = playerData[i].str;
                playerData[i].itemCodes = new String[] {"0", "0", "0", "0", "0"};
                playerData[i].setDamageLimitBoss(systemData.gameSetting);
                playerData[i].setApMax(50);
                tacticsUdp.playerData[i].hp = hp;
                setCpuImage(i);
                tacticsUdp.setCpuData(i);
            }
            else {
                // playerCountMax counts human players; recvJson compares the number of loaded
                // status replies against it.
                systemData.playerCountMax++;
                tacticsUdp.setPlayerData(i, port[i], localIp[i], globalIp[i]);
            }
        }

        // Status requests use ids 10 to 13, one per human slot, and only slot 0 adds the own flag.
        for (int i = 0; i < 4; i++) {
            if (playerData[i].cpu)
                continue;
            String url = "https://game.example/api/status_get.php?json=on&game=11&game2=2&id=" + playerData[i].userId;
            if (i == 0) url += "&own=yes";
            core.sendRequest(10+i, url);
        }

        // CPUしかいない場合はすぐホストを決める
        if (cpuCount == 3) {
            systemData.cpu = true;
            systemData.host = true;
            systemData.hostId = playerData[0].userId;
            systemData.hostIndex = 0;
            tacticsUdp.recvStart = true;
            tacticsUdp.recvConnect = true;
        }
        else {
            // Otherwise the host is elected from connected human ids in setHostId.
            setHostId();
        }
        setHostLabel();
        // The local player starts with itself and the boss as targets.
        playerData[0].targetPlayer = 0;
        playerData[0].targetEnemy = 0;
        systemData.targetEnemy = 0;
    }

    private void setEnemyData() {
        Intent intent = getIntent();
        int[] enemyHp = intent.getIntArrayExtra("enemyHp");
        String[] enemyImg = intent.getStringArrayExtra("enemyImg");
        String[] enemyName = intent.getStringArrayExtra("enemyName");
        String[] enemyStatus = intent.getStringArrayExtra("enemyStatus");
        String[] enemyPattern = intent.getStringArrayExtra("enemyPattern");
        int[] encount = intent.getIntArrayExtra("encount");

        for (int i = 0; i < 3; i++) {
            enemyData[i] = new TacticsBossEnemyData();
            // Enemy images are requested as ids 20 to 22 and routed back to recvImageEnemy by
            // slot.
            core.sendRequest(20+i, "https://game.example" + enemyImg[i], 0);

            // Defaults are used when the status string is missing, the literal "null", empty, not
            // three fields, or has a non-numeric field.
            int str = 4;
            int def = 3;
            int agi = 3;
            String status = enemyStatus[i];
            if (status != null && !status.equals("null") && !status.isEmpty()) {
                String[] array = status.split(",", -1);
                if (array.length == 3 && Util.isNumber(array[0]) && Util.isNumber(array[1]) && Util.isNumber(array[2])) {
                    str = Integer.parseInt(array[0]);
                    def = Integer.parseInt(array[1]);
                    agi = Integer.parseInt(array[2]);
                }
            }

            // ボスは4.5倍、他の敵は1.5倍のHP
            int hpBase = enemyHp[i];
            float hpRate = (i == 0) ? 4.5f : 1.5f;
            enemyData[i].hp = (int)(hpBase*hpRate);
            enemyData[i].hpMax = enemyData[i].hp;
            enemyData[i].name = enemyName[i];
            enemyData[i].image = enemyImg[i];
            // Stats scale with base HP divided by 100, e.g. str 4 and base 200 give 4 × 20 × 0.1 =
            // 8, truncated to int.
            enemyData[i].str = (int)(str*(hpBase/10.0f)*0.1f);
            enemyData[i].def = (int)(def*(hpBase/10.0f)*0.1f);
            enemyData[i].agi = (int)(agi*(hpBase/10.0f)*0.1f);
            // apMax is the wait in milliseconds between actions (setEnemyAp counts elapsed ms):
            // agi 3 gives 4500, agi 7 gives 3500, and agi 8 or more is held at 3000. The raw agi,
            // not the scaled one, is used here.
            enemyData[i].apMax = (agi >= 8) ? 3000 : 5000-(250*(agi-1));
            enemyData[i].setDamageLimit(systemData.gameSetting);
            tacticsUdp.enemyData[i].hp = enemyData[i].hp;

            String pattern = enemyPattern[i];
            // Without a pattern the enemy cycles through codes 1, 11, 1, 14; any non-numeric entry
            // in a given pattern becomes 1.
            if (pattern == null || pattern.equals("null") || pattern.isEmpty()) {
                pattern = "1,11,1,14";
            }
            String[] array = pattern.split(",", -1);
            enemyData[i].pattern = new int[array.length];
            for (int j = 0; j < array.length; j++) {
                enemyData[i].pattern[j] = Util.isNumber(array[j]) ? Integer.parseInt(array[j]) : 1;
            }
        }

        // ボスID（画像名から）
        String bossId = Util.getClipString(enemyData[0].image, "/api/img/boss/(.+).png");
        enemyData[0].bossId = Util.isNumber(bossId) ? Integer.parseInt(bossId) : 1;

        // 初期位置（ボスは2×2）
        setEnemyPosition(0, (systemData.col/2)-1, 1);
        setEnemyPosition(1, 1, 2);
        setEnemyPosition(2, systemData.col-2, 2);

        if (gameStart != null) {
            gameStart.setEnemyName(systemData.gameSetting, enemyData[0].name);
        }
        setText("textViewBossName", enemyData[0].name);

        // 遭遇メッセージ
        if (encount != null && encount.length == 3) {
            String key = null;
            if (encount[0] != 1) key = "battle_encount1";
            else if (encount[1] != 1) key = "battle_encount2";
            else if (systemData.gameSetting > encount[2]) key = "battle_encount3";
            if (key != null) {
                systemData.encountMessage = getString(key);
            }
        }
    }

    private void setEnemyPosition(int index, int x, int y) {
        enemyData[index].x = x;
        enemyData[index].y = y;
        // Enemies use mainView.player rows 4 to 6 so the main view can draw and hit-test them with
        // the same array as players.
        mainView.player[index+4][0] = x;
        mainView.player[index+4][1] = y;
        mainView.player[index+4][2] = enemyData[index].direction;
        // The boss layout is two cells square; the margins put its top-left corner at the cell
        // given.
        int size = (index == 0) ? systemData.cellWidth*2 : systemData.cellWidth;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.leftMargin = x*systemData.cellWidth;
        params.topMargin = y*systemData.cellWidth;
        setLayoutParams("relativeLayoutEnemy" + index, params);
    }

    private void setHostId() {
        // Defaults to the local player; overwritten below unless only one human remains.
        systemData.hostId = playerData[0].userId;
        systemData.hostIndex = 0;

        int[] userId = new int[4];
        int cpuCount = 0;
        for (int i = 0; i < 4; i++) {
            // Both CPUs and humans whose UDP link is down are excluded; their slots stay 0 in
            // userId.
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

        // Sorting moves the zeros to the front, so the first nonzero entry is the smallest
        // connected id, e.g. {0, 25, 0, 12} sorts to {0, 0, 12, 25} and 12 becomes host.
        Arrays.sort(userId);
        int id = 0;
        for (int i = 0; i < 4; i++) {
            if (userId[i] != 0) {
                id = userId[i];
                break;
            }
        }
        // This device is host only if its own id is that smallest id.
        systemData.host = (playerData[0].userId <= id);
        systemData.hostId = id;
        systemData.hostIndex = tacticsUdp.getIndex(id);
    }

    private void setHostLabel() {
        // Pushes the host flag and id into the UDP layer and shows host or guest next to the
        // level.
        tacticsUdp.host = systemData.host;
        tacticsUdp.hostId = systemData.hostId;
        String host = getString(systemData.host ? "tcb_host" : "tcb_guest");
        setText("textViewGameSetting", "　Lv." + systemData.gameSetting + "　" + host);
    }

    private void recvJson(int requestId, String json) {
        // Request ids 10 to 13 map to slots 0 to 3.
        int index = requestId - 10;
        if (playerData == null || playerData[index] == null)
            return;
        playerData[index].parseJson(json);
        // Limits and AP capacity are set after parsing, since both depend on the parsed stats and
        // the level.
        playerData[index].setDamageLimitBoss(systemData.gameSetting);
        playerData[index].setApMax(50);
        tacticsUdp.playerData[index].hp = playerData[index].hp;

        // Each reply adds one; when the count reaches the number of humans every player is ready
        // and the battle views are built.
        systemData.playerCount++;
        if (systemData.playerCount == systemData.playerCountMax) {
            recvJsonPost();
        }
    }

    private void recvJsonPost() {
        for (int i = 0; i < 4; i++) {
            // Code 4 runs setPlayerView for each slot, including CPU slots, which had no status
            // request.
            core.sendMessage(4, i);
        }
        for (int i = 0; i < 3; i++) {
            setEnemyView(i);
        }
        setStatusView(0, true);
        setButtonView();
        setPlayerConnect();
        // The tick loop starts here, before READY, so UDP ready packets and sprite animation run
        // during the start screen.
        startTimer();
        setItemButton();

        // Offline games skip waiting for peers and ask the server at once; otherwise recvStart
        // calls setOnlineCount when the UDP start arrives.
        if (systemData.cpu) {
            setOnlineCount();
        }
        else {
            tacticsUdp.startRecvLoop();
        }
    }

    private void setCpuImage(int index) {
        // Picks a random character "c1-c2" with c1 from 1 to 23 and c2 from 1 to 2; setPlayerImage
        // splits it on "-" to build the drawable name.
        int c1 = (int)(1 + Math.random() * 23); // 1～23
        int c2 = (int)(1 + Math.random() * 2); // 1～2
        playerData[index].charId = c1 + "-" + c2;
    }

    @Override
    public String getSendDataStart() {
        // Builds ":0:" followed by "userId/x/y:" for the four players and "index/x/y:" for the
        // three enemies.
        StringBuilder sb = new StringBuilder(128);
        sb.append(":0:");
        for (int i = 0; i < 4; i++) {
            sb.append(playerData[i].userId);
            sb.append("/");
            sb.append(playerData[i].x);
            sb.append("/");
            sb.append(playerData[i].y);
            sb.append(":");
        }
        for (int i = 0; i < 3; i++) {
            sb.append(i);
            sb.append("/");
            sb.append(enemyData[i].x);
            sb.append("/");
            sb.append(enemyData[i].y);
            sb.append(":");
        }
        return sb.toString();
    }

    private String getFinishCommand() {
        StringBuilder sb = new StringBuilder(128);
        // Format "20=1=fi=td=sp=ui" matches case 20 of recvSystemCommandAfter, which hands the
        // fields to recvResultData as data[2] to data[5].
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

    private void recvResultData(String[] data) {
        // recvFinish makes repeated finish commands from the host (it sends on two channels) apply
        // once.
        if (tacticsUdp.recvFinish)
            return;
        Util.log("TacticsBoss: recvResultData()");
        tacticsUdp.recvFinish = true;

        tacticsMvp = new TacticsMvp(this);
        tacticsMvp.setPlayerData(getMvpPlayerData());
        tacticsMvp.fiId = data[2];
        tacticsMvp.tdId = data[3];
        tacticsMvp.spId = data[4];
        tacticsMvp.uiId = data[5];

        // Code 105 with 1 runs showGameOver as a win on this guest device.
        core.sendMessage(105, 1);
    }

    @Override
    public void recvStart() {
        // Called by the UDP layer once peers have started, so the online count check replaces the
        // local wait.
        setOnlineCount();
    }

    @Override
    public void recvSyncData(int index, int x, int y) {
        // Message only holds two ints, so y travels boxed in obj and is unboxed in case 53.
        core.sendMessage(53, index, x, Integer.valueOf(y));
    }

    private void recvSyncDataAfter(int index, int x, int y) {
        // 0-3:プレイヤー、5-7:敵
        if (index <= 3) {
            movePlayer(index, x, y, 8);
        }
        else if (index >= 5 && index <= 7) {
            moveEnemy(index-5, x, y, 8);
        }
    }

    @Override
    public void recvPlayerHp(int index, int hp) {
        // Unchanged HP is dropped before posting so periodic sync packets do not trigger effects.
        if (hp == playerData[index].hp)
            return;
        core.sendMessage(1004, index, hp);
    }

    /**
     * Compared again on the main thread because local HP may have changed since the callback
     * posted; a damage board or heal number is shown for the difference.
     */
    private void recvPlayerHpAfter(int index, int hp) {
        if (hp < playerData[index].hp) {
            showPlayerDamage(index, playerData[index].hp - hp);
        }
        else if (hp > playerData[index].hp) {
            showPlayerHeal(index, hp - playerData[index].hp);
        }
        else {
            return;
        }
        playerData[index].hp = hp;
        updatePlayerHp(index);
    }

    @Override
    public void recvPlayerAp(int index, int ap) {
        // AP is stored right away; only the bar update is posted as code 59.
        if (ap == playerData[index].ap)
            return;
        playerData[index].ap = ap;
        core.sendMessage(59, index);
    }

    @Override
    public void recvEnemyHp(int index, int hp) {
        // The host owns enemy HP, so it ignores incoming values; guests also skip unchanged
        // values.
        if (systemData.host || enemyData[index].hp == hp)
            return;
        core.sendMessage(1005, index, hp);
    }

    private void recvEnemyHpAfter(int index, int hp) {
        if (hp < enemyData[index].hp) {
            // Only decreases show a damage board; increases (enemy heal) just update the bars.
            showEnemyDamageBoard(index, enemyData[index].hp - hp);
        }
        enemyData[index].hp = hp;
        updateEnemyHp(index, 0);
    }

    @Override
    public void recvPlayerCommand(int index, String command) {
        core.sendMessage(1001, index, command);
    }

    private void recvPlayerCommandAfter(int index, String command) {
        // Commands are "code=field=field"; split keeps trailing empty fields, and any parse or
        // index error is caught and logged so one bad packet does not stop the handler.
        if (command == null || command.isEmpty())
            return;

        try {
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
                    // The potion target is sent as a user id and turned back into this device's
                    // slot.
                    usePotion(index, tacticsUdp.getIndex(Integer.parseInt(data[1])));
                    break;
                case 4: // メッセージ
                    showBattleMessage(index, getString("battle_message" + data[1]));
                    break;
                case 5: // アイテム
                    recvPlayerItem(index, data);
                    break;
                case 7: // 移動
                    setPlayerDirection(index, Integer.parseInt(data[3]));
                    movePlayer(index, Integer.parseInt(data[1]), Integer.parseInt(data[2]), 7);
                    break;
                case 8: // ワープ
                    movePlayer(index, Integer.parseInt(data[1]), Integer.parseInt(data[2]), 8);
                    // A warp places the player at once and shows it again after 300 ms through
                    // code 33, matching the hidden period in pitfallStart and circleStart.
                    core.sendMessageDelayed(33, index, 300);
                    break;
                case 10: // 回避
                    setPlayerDirection(index, Integer.parseInt(data[1]));
                    // A missed attack is sent as code 10 so other devices show the enemy's dodge
                    // text.
                    showEnemyFend(Integer.parseInt(data[2]));
                    break;
                case 12: // 方向転換
                    setPlayerDirection(index, Integer.parseInt(data[1]));
                    break;
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            Util.log("TacticsBoss: recvPlayerCommand: " + command);
        }
    }

    private void recvPlayerAttack(int index, String[] data) {
        // "0="+dmg+"="+direction+"="+enemy
        int damage = Integer.parseInt(data[1]);
        int direction = Integer.parseInt(data[2]);
        int target = Integer.parseInt(data[3]);
        setPlayerDirection(index, direction);
        playerData[index].damagePoint += damage;
        // ダメージはホスト側で反映する
        if (systemData.host)
            setEnemyDamage(target, index, damage, 0);
    }

    private void recvPlayerItem(int index, String[] data) {
        // "5="+code+"="+target+"="+target_e
        int itemId = tacticsBossItem.itemCodeToId(data[1]);
        int target = tacticsUdp.getIndex(Integer.parseInt(data[2]));
        int targetEnemy = Integer.parseInt(data[3]);
        playerData[index].resetItemCode(data[1]);
        tacticsBossItem.getPlayerData();
        tacticsBossItem.getEnemydata();
        tacticsBossItem.useItem(index, target, targetEnemy, itemId);
    }

    @Override
    public void recvEnemyCommand(int index, String command) {
        core.sendMessage(1002, index, command);
    }

    private void recvEnemyCommandAfter(int index, String command) {
        // Enemy commands are dropped once the battle has finished so no new attacks start on the
        // result screen.
        if (command == null || command.isEmpty() || systemData.finish)
            return;
        try {
            // "攻撃=x列=y列"
            String[] data = command.split("=", -1);
            int attack = Integer.parseInt(data[0]);
            switch (attack) {
                case 1: // 単体攻撃
                    showEnemyAttackSingle(index, Integer.parseInt(data[1]), Integer.parseInt(data[2]));
                    break;
                case 3: // 回復
                    // Heal always targets the boss, whichever enemy issued it.
                    healEnemy(0);
                    break;
                case 4: // シールド
                    setEnemyShield(index, true);
                    break;
                default: // 範囲攻撃
                    // Positions arrive as comma lists of x and y; empty lists become zero-length
                    // arrays, in which case startEnemyAttack shows only the warning.
                    String[] xs = data[1].isEmpty() ? new String[0] : data[1].split(",", -1);
                    String[] ys = data[2].isEmpty() ? new String[0] : data[2].split(",", -1);
                    startEnemyAttack(index, attack, xs, ys);
                    break;
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            Util.log("TacticsBoss: recvEnemyCommand: " + command);
        }
    }

    @Override
    public void recvSystemCommand(int index, String command) {
        core.sendMessage(1003, command);
    }

    private void recvSystemCommandAfter(String command) {
        if (command == null || command.isEmpty())
            return;

        String[] data = command.split("=", -1);
        try {
            switch (Integer.parseInt(data[0])) {
                case 4: // 連係攻撃
                    showEnemyChain(Integer.parseInt(data[1]), Integer.parseInt(data[2]), Integer.parseInt(data[3]));
                    break;
                case 5: // 敵の移動
                    moveEnemy(Integer.parseInt(data[1]), Integer.parseInt(data[2]), Integer.parseInt(data[3]), 6);
                    break;
                case 6: // 移動
                    // Player moves from system commands carry a user id, converted to a slot, and
                    // use the 200 ms move.
                    movePlayer(tacticsUdp.getIndex(Integer.parseInt(data[1])), Integer.parseInt(data[2]), Integer.parseInt(data[3]), 6);
                    break;
                case 20: // 試合終了
                    recvResultData(data);
                    break;
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            Util.log("TacticsBoss: recvSystemCommand: " + command);
        }
    }

    @Override
    public void setStatusView(int target, boolean animate) {
        // The local player fills the self panel; any other slot fills the other panel and becomes
        // the target for potions.
        String name = playerData[target].name;
        String hp = "HP：" + playerData[target].hp;
        String status = "攻撃力：" + playerData[target].str + "\n";
        status += "防御力：" + playerData[target].def + "\n";
        status += "素早さ：" + playerData[target].agi;

        if (target == 0) {
            setText("textViewStatusSelfName", name);
            setText("textViewStatusSelfHp", hp);
            setText("textViewStatusSelf", status);
            // The self image is refreshed only when animate is false, so the status update from
            // recvJsonPost leaves it to setPlayerImage.
            if (!animate)
                setImageBitmap("imageViewStatusSelf", playerData[0].getImage(0));
        }
        else {
            setText("textViewStatusOtherName", name);
            setText("textViewStatusOtherHp", hp);
            setText("textViewStatusOther", status);
            setImageBitmap("imageViewStatusOther", playerData[target].getImage(0));
        }
        systemData.targetPlayer = target;
        playerData[0].targetPlayer = target;
        for (int i = 1; i < 4; i++) {
            // Only slots 1 to 3 have target markers; selecting slot 0 hides all of them.
            setVisibility("imageViewTarget" + i, (i == target) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setTargetEnemy(int target) {
        // Kept both in systemData and playerData[0] so CPU and item code reading either see the
        // same enemy target.
        systemData.targetEnemy = target;
        playerData[0].targetEnemy = target;
        for (int i = 0; i < 3; i++) {
            setVisibility("imageViewTargetEnemy" + i, (i == target) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setButtonView() {
        setText("textViewStatusPotion", String.valueOf(playerData[0].potion));
    }

    private void setAnimation() {
        for (int i = 0; i < 4; i++) {
            TextView tv = (TextView)getView("textViewPlayerDamage" + i);
            animationDamagePlayer[i] = getDamageAnimator(tv);
            animationShakePlayer[i] = getShakeAnimation();
        }
        for (int i = 0; i < 3; i++) {
            TextView tv = (TextView)getView("textViewEnemyDamage" + i);
            animationDamageEnemy[i] = getDamageAnimator(tv);
            animationShakeEnemy[i] = getShakeAnimation();
        }
        setAnimationDrawable(0);
        setAnimationDrawable(1);
        setAnimationDrawable(2);

        TextView tv = (TextView)getView("textViewWarning");
        // The warning text fades from opaque to clear in 2 seconds and is restarted for every area
        // attack.
        PropertyValuesHolder pvha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        animatorWarning = ObjectAnimator.ofPropertyValuesHolder(tv, pvha);
        animatorWarning.setDuration(2000);
    }

    private ObjectAnimator getDamageAnimator(TextView tv) {
        // Damage text grows to 1.2 times and fades out over 1.5 seconds; restarting it on a new
        // hit resets it.
        PropertyValuesHolder pvhs1 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.2f);
        PropertyValuesHolder pvhs2 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.2f);
        PropertyValuesHolder pvha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(tv, pvhs1, pvhs2, pvha);
        animator.setDuration(1500);
        return animator;
    }

    private AnimationSet getShakeAnimation() {
        // Eight 50 ms steps cycle right, left, down, up twice, a 400 ms shake; each step starts
        // from zero offset so the unit snaps back between steps.
        AnimationSet set = new AnimationSet(true);
        int length = 30;
        Animation[] animation = new Animation[8];
        for (int j = 0; j < animation.length; j++) {
            switch (j%4) {
                case 0: animation[j] = new TranslateAnimation(0.0f, length, 0.0f, 0.0f); break;
                case 1: animation[j] = new TranslateAnimation(0.0f, -length, 0.0f, 0.0f); break;
                case 2: animation[j] = new TranslateAnimation(0.0f, 0.0f, 0.0f, length); break;
                default: animation[j] = new TranslateAnimation(0.0f, 0.0f, 0.0f, -length); break;
            }
            animation[j].setStartOffset(j * 50);
            animation[j].setDuration(50);
            set.addAnimation(animation[j]);
        }
        return set;
    }

    private void setPlayerView(int index) {
        progressViewAp[index] = (CustomProgressView)getView("customProgressViewAp" + index);
        // AP is shown in milliseconds out of apMax and starts empty; startGame resets the AP clock
        // so it fills from the start of play.
        progressViewAp[index].setMax(playerData[index].apMax);
        progressViewAp[index].setColor(getId("custom_progress5", "drawable"));
        progressViewAp[index].setProgress(0, 0);

        progressViewHp[index] = (CustomProgressView)getView("customProgressViewHp" + index);
        progressViewHp[index].setMax(playerData[index].hpMax);
        progressViewHp[index].setColor(getId("custom_progress6", "drawable"));
        progressViewHp[index].setProgress(playerData[index].hp);
        // The mirror HP is set so the first sync sends the same value as the bar.
        tacticsUdp.playerData[index].hp = playerData[index].hp;

        if (index == 0) {
            progressViewSkill = (CustomProgressView)getView("customProgressViewSkill");
            progressViewSkill.setMax(playerData[index].spMax);
            progressViewSkill.setColor(getId("custom_progress3", "drawable"));
            progressViewSkill.setProgress(0, 0);
        }

        // Player layouts are one cell square; movement is done with translation, not margins.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
        setLayoutParams("relativeLayoutPlayer"+index, params);

        setPlayerImage(index, playerData[index].charId);
        setText("textViewPlayerName" + index, playerData[index].name);

        // The host places every player at a random free cell; randomJump does not send a command
        // before start, so guests get positions another way.
        if (systemData.host) {
            randomJump(index);
        }
    }

    private void setEnemyView(int index) {
        if (index == 0) {
            // The boss bar is built only when both layout views exist.
            LinearLayout linearLayout = (LinearLayout)getView("linearLayoutBossHp");
            ImageView imageView = (ImageView)getView("imageViewBossHp");
            if (linearLayout != null && imageView != null) {
                progressViewBoss = new CustomProgressImage(linearLayout, imageView);
                progressViewBoss.setMax(enemyData[0].hpMax);
            }
        }
        progressViewEnemyHp[index] = (CustomProgressView)getView("customProgressViewEnemyHp" + index);
        progressViewEnemyHp[index].setMax(enemyData[index].hpMax);
        progressViewEnemyHp[index].setColor(getId("custom_progress1", "drawable"));
        progressViewEnemyHp[index].setProgress(enemyData[index].hp);
        enemyData[index].imageView = (ImageView)getView("imageViewEnemy" + index);
        // Enemies start facing 180, and setEnemyPosition re-applies the layout now that views
        // exist.
        enemyData[index].setDirection(180);
        setEnemyPosition(index, enemyData[index].x, enemyData[index].y);
    }

    private void setPlayerImage(int index, String charId) {
        if (charId == null || charId.isEmpty())
            return;
        // charId is "a-b"; the drawable name is built from both parts, so a value without "-"
        // would fail on data[1].
        String[] data = charId.split("-", -1);
        int resourceId = getId("game_char_" + data[0] + "_" + data[1], "drawable");

        try {
            // Running out of memory while decoding only skips the sprite; the name and start
            // overlay are still set below.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            playerData[index].setBitmaps(bitmap);
            playerData[index].imageView = (ImageView)getView("imageViewPlayer"+index);
            playerData[index].setImage(0);
            if (index == 0)
                setImageBitmap("imageViewStatusSelf", playerData[index].bitmaps[0]);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (gameStart != null) {
            gameStart.setPlayerName(index, playerData[index].name);
            // The start overlay gets two frames; slot 0 is marked connected at once since it is
            // this device.
            gameStart.setPlayerImage(index, playerData[index].getImage(0), playerData[index].getImage(1));
            if (index == 0)
                gameStart.setPlayerConnect(0);
        }
    }

    private void recvImageEnemy(int index, Bitmap bitmap) {
        if (enemyData == null || enemyData[index] == null || bitmap == null)
            return;
        try {
            // setBitmaps cuts the image into frames; an image too small throws and is only logged,
            // leaving the old bitmaps.
            enemyData[index].setBitmaps(bitmap);
        }
        catch (RuntimeException e) {
            // 画像の大きさが3×4マスに足りない
            e.printStackTrace();
        }
        // Re-applying the current direction shows the frame for it with the new bitmaps.
        enemyData[index].setDirection(enemyData[index].direction);
    }

    private void recvJsonMap(String json) {
        // Fills the move grid, object grid and object types; the background picture is then
        // requested as id 1.
        systemData.parseJson(json);

        String jpegUrl = "https://game.example/udp/member/img/map/" + systemData.mapImage;
        core.sendRequest(1, jpegUrl, 0);

        RelativeLayout relativeLayout = (RelativeLayout)getView("relativeLayoutObject");
        for (int y = 0; y < systemData.row; y++) {
            for (int x = 0; x < systemData.col; x++) {
                // object[x][y] is an index into objects and imageViews, with 0 meaning an empty
                // cell, so each object gets one ImageView one cell in size.
                int index = systemData.object[x][y];
                if (index == 0)
                    continue;
                systemData.imageViews[index] = new ImageView(this);
                String imageName = "";
                // Object types 2 to 6 are bomb, pitfall, warp, box and cannon; moveFinish triggers
                // on the same types.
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
                    params.leftMargin = systemData.cellWidth*x;
                    params.topMargin = systemData.cellWidth*y;
                    relativeLayout.addView(systemData.imageViews[index], params);
                }
            }
        }
    }

    private void setupSound() {
        // onResume calls this every time; the null check keeps BGM and effect loading to the first
        // call.
        if (sound != null)
            return;
        sound = getSound();
        sound.startBgm(19, 0.7f);
        String[] names = {"se1", "se4", "se11", "se19", "se21", "se25", "se29", "se31", "se43", "se47",
                "se54", "se87", "se104", "se109", "tcb_se_fire", "pzb_enemy_damage", "pzb_player_damage",
                "tcb_se_cannon2", "jingle13", "jingle14", "tcb_se_shield2"};
        for (String name : names) {
            sound.loadSe(getId(name, "raw"));
        }
    }

    @Override
    public void setPlayerConnect() {
        // Posted as code 65 so callers on the UDP side only touch views from recvMessage.
        core.sendMessage(65);
    }

    private void setPlayerConnectAfter() {
        for (int i = 1; i < 4; i++) {
            // Slots whose UDP start has arrived get the connected mark on the start overlay; after
            // startGame gameStart is null and this does nothing.
            if (tacticsUdp != null && tacticsUdp.getRecvStart(i) && gameStart != null) {
                gameStart.setPlayerConnect(i);
            }
        }
    }

    private void setItemButton() {
        for (int i = 0; i < 5; i++) {
            String itemCode = playerData[0].itemCodes[i];
            int itemId = tacticsBossItem.itemCodeToId(itemCode);
            // Item id 0 means an empty slot and shows a black placeholder; otherwise the image
            // resource is named by the item code itself.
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

    private void setAnimationDrawable(int type) {
        int resourceId, duration;
        boolean oneShot;
        switch (type) {
            // Slots 0 and 1 loop until hideEffectBg stops them; slot 2 plays once.
            case 0: resourceId = getId("effect_cc_bg", "array");    oneShot = false; duration = 100; break;
            case 1: resourceId = getId("effect_item_bg", "array");  oneShot = false; duration = 85;  break;
            default: resourceId = getId("effect_hearts", "array");  oneShot = true;  duration = 125; break;
        }

        animationDrawable[type] = new AnimationDrawable();
        animationDrawable[type].setOneShot(oneShot);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        try {
            TypedArray array = getResources().obtainTypedArray(resourceId);
            for (int i = 0, length = array.length(); i < length; i++) {
                // A missing frame id falls back to the pzb_clear drawable; running out of memory
                // leaves the animation with the frames added so far.
                int drawableId = array.getResourceId(i, getId("pzb_clear","drawable"));
                animationDrawable[type].addFrame(
                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), drawableId, options)),
                        duration);
            }
            array.recycle();
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void showAnimationDrawable(int index, int type) {
        // A 2×2 cell effect centered on the player, e.g. cellWidth 100 at x 3 gives left 250 and
        // width 200, centered on cell 3 (300 to 400).
        int width = systemData.cellWidth*2;
        int marginLeft = (int)(systemData.cellWidth*(playerData[index].x-0.5f));
        int marginTop = (int)(systemData.cellWidth*(playerData[index].y-0.5f));

        ImageView iv = (ImageView)getView("imageViewEffect");
        if (iv == null)
            return;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        iv.setLayoutParams(params);
        try {
            iv.setImageDrawable(animationDrawable[type]);
            iv.setVisibility(View.VISIBLE);
            // Stopping first lets the animation restart from frame one if the same effect is still
            // running.
            if (animationDrawable[type].isRunning())
                animationDrawable[type].stop();
            animationDrawable[type].start();
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void showWinPoint(int type, int winPoint) {
        // winPointEnable 0 turns off all win point texts.
        if (systemData.winPointEnable == 0)
            return;

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        String key = "win_point_result_message";
        // Type 1 is the start message over 1 s; type 2 is the result after a 1.5 s delay; anything
        // else is the result faded in over 0.5 s.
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
            TextView textView = (TextView)getView("textViewWinPoint");
            if (textView != null) {
                textView.setText(getString(key, winPoint));
                textView.setVisibility(View.VISIBLE);
                textView.startAnimation(alphaAnimation);
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void setOnlineCount() {
        // Skipped once READY is shown or a boot error dialog is up; reply id 3 with "1" hides the
        // start screen.
        if (systemData.ready || systemData.showDialogError)
            return;
        String url = "https://game.example/api/online_count.php?game=11&game2=2&id=" + playerData[0].userId + "&game_id=" + playerData[0].gameId;
        core.sendRequest(3, url);
    }

    private void showDialogBootError() {
        if (systemData == null || systemData.ready || systemData.showDialogError)
            return;
        // Marked first so showReadyGo and setOnlineCount stop starting the game behind the dialog.
        systemData.showDialogError = true;
        Util.showDialogBattleBootError(this, systemData.state);
    }

    private void hideStartView() {
        setVisibility("relativeLayoutLoading", View.GONE);
        if (gameStart != null) {
            gameStart.hideGameStart();
        }
        // The encounter text chosen in setEnemyData is shown over the READY animation and hidden
        // again in startGame.
        String encount = systemData.encountMessage;
        if (encount != null && !encount.isEmpty()) {
            setText("textViewEncount", encount);
            setVisibility("textViewEncount", View.VISIBLE);
        }
        showWinPoint(1, systemData.winPoint);
        showReadyGo(1);
    }

    private void showReadyGo(int state) {
        // No READY/GO once the boot error dialog has been shown.
        if (systemData.showDialogError)
            return;

        int sentMessageKey;
        // Setting ready makes the 60 s boot error check and further online count requests do
        // nothing.
        systemData.ready = true;
        String text;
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
        // State 1 shows READY and after 1.4 s posts 101 with 2, which shows GO; that posts 102,
        // which runs startGame 1.4 s later.
        core.sendMessageDelayed(sentMessageKey, 2, 1400);
    }

    private void startGame() {
        setVisibility("textViewEncount", View.INVISIBLE);
        setVisibility("textViewWinPoint", View.INVISIBLE);
        setVisibility("textViewReady", View.INVISIBLE);
        showMessageView(false);

        // All AP and SP clocks restart now, so every unit begins play with empty gauges.
        tacticsUdp.resetTime();
        systemData.timeCounter = systemData.timeCounterMax;
        long now = java.lang.System.currentTimeMillis();
        systemData.startTime = now;
        for (int i = 0; i < 4; i++) {
            playerData[i].apTime = now;
            playerData[i].spTime = now;
        }
        for (int i = 0; i < 3; i++) {
            enemyData[i].apTime = now;
        }
        systemData.start = true;
        // Dropping gameStart ends updates to the start overlay from setPlayerImage and
        // setPlayerConnectAfter.
        gameStart = null;
    }

    private void showGameOver(int state) {
        // The finish flag makes a second game over call (host command and guest timeout) do
        // nothing.
        if (systemData.finish)
            return;
        Util.log("TacticsBoss: showGameOver(" + state + ")");
        // Auto mode is switched off with a null view, which skips the click sound and the dead
        // check.
        if (systemData.autoMode) {
            onClickSwitchAutoMode(null);
        }
        systemData.finish = true;
        systemData.result = state;
        if (sound != null)
            sound.stopBgm();
        hideMainView();
        showMessageView(false);
        hideAdvice();
        clearEnemyAttack();

        int continueFlag = 0;
        String id;
        // State 1 is a win, anything else a loss; the win fades in the MVP text, or the end button
        // if win points are off.
        if (state == 1) {
            showItemView(false);
            startSe("jingle13", 1.0f);
            id = (systemData.winPointEnable == 1) ? "textViewMvpMessage" : "imageViewEndButton";
        }
        else {
            startSe("jingle14", 1.0f);
            String textViewId = "";
            String linearLayoutId = "";
            boolean showContinue = false;
            // A continue is offered when the local player holds item0_2s, else when any other
            // human does; the type picks which panel and countdown text are used.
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

            // With a continue the loss is not sent yet; updateCountDown sends it when the
            // countdown runs out.
            if (showContinue) {
                systemData.showCountDown = true;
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
        // After 3 s code 106 calls showGameOverFinish with the state and continue flag.
        core.sendMessageDelayed(106, state, continueFlag, 3000);
    }

    private void showGameOverFinish(int state, int continueFlag) {
        if (state == 1) {
            showDialogMvp();
        }
        else if (state == 2) {
            // With a continue the countdown starts here; without one the chat panel opens.
            if (continueFlag == 1)
                updateCountDown();
            else
                showMessageView(true);
        }
    }

    private void showDialogMvp() {
        // Shown once; with win points off neither the MVP nor the reward dialog appears.
        if (systemData.winPointEnable == 0 || systemData.showDialogMvp)
            return;
        Util.log("TacticsBoss: showDialogMvp()");
        systemData.showDialogMvp = true;
        Resources resources = getResources();

        // If no host result arrived, the MVP is computed locally and finishId (set by setEnemyDead
        // on the host, "1" otherwise) is used.
        if (tacticsMvp == null) {
            setMvp();
            tacticsMvp.fiId = finishId;
        }
        try {
            String message = tacticsMvp.getDialogMessage(tacticsUdp.getHashMap(), systemData.winPoint, true);
            TextView titleTextView = new TextView(this);
            titleTextView.setTextColor(0xFF99CCFF);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            titleTextView.setText(getString("mvp_title"));
            titleTextView.setGravity(Gravity.CENTER);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCustomTitle(titleTextView);
            builder.setMessage(message);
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

    private void showDialogResult() {
        // With no gold or exp reported by BattleResult, the reward dialog is skipped and the end
        // button is shown.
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
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        startAnimation("imageViewEndButton", alphaAnimation);
        startAnimation("textViewWinPoint", alphaAnimation);
        showMessageView(true);
    }

    private void updateCountDown() {
        // The flag is cleared by hideContinue and at expiry, so a late code 107 does nothing.
        if (!systemData.showCountDown)
            return;

        // The countdown shows 5, then 4 to 0 once a second; the call after 0 is shown sends the
        // loss, so the loss comes about one second after 0 appears.
        if (systemData.countDown == 0) {
            sendResultLose();
            setVisibility("linearLayoutContinue"+systemData.countDownType, View.GONE);
            showEndButton();
            systemData.showCountDown = false;
            return;
        }

        systemData.countDown--;
        setText("textViewCountDown"+systemData.countDownType, String.valueOf(systemData.countDown));
        core.sendMessageDelayed(107, 1000);
    }

    public void onClickContinue(View view) {
        if (view == null)
            return;
        enableContinueButton(false);

        // Only the yes button uses an item: the slot holding item id 6 is looked up and code 300
        // sends it through tacticsBossItem. The no button only disables both buttons.
        if (view.getId() == getId("buttonContinueYes", "id")) {
            int index = getButtonIndex(6);
            core.sendMessage(300, index);
        }
    }

    private void hideContinue() {
        // Reverses showGameOver: BGM restarts and finish is cleared so ticks resume the battle.
        if (sound != null)
            sound.startBgm(19, 0.7f);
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
        Button button = (Button)getView("buttonContinueYes");
        if (button != null) button.setEnabled(b);
        button = (Button)getView("buttonContinueNo");
        if (button != null) button.setEnabled(b);
    }

    private void sendResultLose() {
        if (systemData.winPointEnable == 0)
            return;
        // The loss adds 3 plus the item points; during a countdown it uses type 3 (shown at once)
        // rather than type 2 (delayed 1.5 s).
        int type = systemData.showCountDown ? 3 : 2;
        int point = 3 + playerData[0].itemPoint;
        sendResult(2, point);
        showWinPoint(type, point);
    }

    @Override
    public void sendResult(int state, int point) {
        Util.log("TacticsBoss: sendResult(" + state + ", " + point + ")");
        battleResult = new BattleResult(this);
        // A new BattleResult is created per call; its callbacks come back through getResultData
        // and setGoldExp.
        battleResult.sendResult(state, point, systemData.gameSetting, 2, 7);
        if (state == 1)
            showWinPoint(3, point);
    }

    @Override
    public int[] getResultData() {
        // port, gameId, userId, bossId
        int[] data = new int[4];
        // Returned in the order port, game id, user id, boss id.
        data[0] = tacticsUdp.playerData[0].port;
        data[1] = playerData[0].gameId;
        data[2] = playerData[0].userId;
        data[3] = enemyData[0].bossId;
        return data;
    }

    @Override
    public void setGoldExp(int gold, int exp) {
        if (systemData != null) {
            systemData.gold = gold;
            systemData.exp = exp;
        }
    }

    private void setObjectImage(int index, String name) {
        // Objects never placed in recvJsonMap have no ImageView and are skipped.
        if (systemData == null || systemData.imageViews[index] == null)
            return;
        systemData.imageViews[index].setImageResource(getId(name, "drawable"));
    }

    public void onClickUsePotion(View view) {
        if (systemData == null || !existPlayerData(0) || !systemData.canPotion || !systemData.canAction
                || systemData.finish || playerData[0].dead
                || playerData[0].freezing || playerData[0].potion == 0)
            return;

        resetAction(0);
        int target = systemData.targetPlayer;
        // The potion goes to the selected player unless it is dead or at full HP, in which case
        // the user heals themselves.
        if (playerData[target].dead || playerData[target].hp == playerData[target].hpMax)
            target = 0;
        // The command carries the target's user id so receivers can map it to their own slot.
        tacticsUdp.setPlayerCommand(0, "3=" + playerData[target].userId);
        usePotion(0, target);
        resetAp(0, true);
        hideMainView();
    }

    @Override
    public void usePotion(int player, int target) {
        // Every device decrements the user's potion count, so counts stay in step without syncing
        // them.
        playerData[player].potion--;
        if (player != target)
            playerData[player].supportPoint++;
        if (player == 0)
            setText("textViewStatusPotion", String.valueOf(playerData[0].potion));

        showAnimationDrawable(target, 2);

        // Only the host changes HP; guests show the hearts effect and get the HP by sync.
        if (!systemData.host)
            return;
        // A potion heals the target to full, e.g. hpMax 300 and hp 120 gives 180.
        int health = playerData[target].hpMax - playerData[target].hp;
        showPlayerHeal(target, health);
        setPlayerHeal(target, health);
    }

    @Override
    public void setPlayerHeal(int index, int health) {
        // Dead players are not healed; revival goes through setPlayerReraise instead.
        if (playerData[index].dead)
            return;
        playerData[index].hp = Math.min(playerData[index].hp + health, playerData[index].hpMax);
        tacticsUdp.playerData[index].hp = playerData[index].hp;
        core.sendMessage(32, index);
    }

    public void onClickUseItem(View view) {
        if (systemData.finish || systemData.itemLock || playerData[0].dead)
            return;
        // The lock blocks further item clicks until notUseItem or code 303 from resetItemlock
        // releases it.
        systemData.itemLock = true;
        int index = tacticsBossItem.getItemIndex(view.getId());
        core.sendMessage(300, index);
    }

    @Override
    public void notUseItem() {
        startSe("se10", 1.0f);
        systemData.itemLock = false;
        startAnimationAlpha("textViewUseItemError", 1.0f, 0.0f, 2000, 0);
    }

    @Override
    public TacticsPlayerData getPlayerData(int index) {
        return playerData[index];
    }

    @Override
    public TacticsBossEnemyData getEnemyData(int index) {
        return enemyData[index];
    }

    @Override
    public int getAliveCount() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (!playerData[i].dead)
                count++;
        }
        return count;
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
    public void resetItemlock(int time) {
        core.sendMessageDelayed(303, time);
    }

    @Override
    public void resetItemCode(int index, String itemCode) {
        playerData[index].resetItemCode(itemCode);
    }

    @Override
    public boolean getFinish() {
        // During a continue countdown the game is reported as not finished, so items such as
        // revival stay usable.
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
        // Even item ids give the larger itemPointS and odd ids itemPointW.
        int itemPoint = (itemId%2 == 0) ? systemData.itemPointS : systemData.itemPointW;
        playerData[player].itemPoint += itemPoint;
    }

    @Override
    public void setPlayerBurst(int index, int burstFlag) {
        playerData[index].burst = burstFlag;
        // Burst shortens the AP wait to 2500 and starts it at 2400, so the next action is 100 ms
        // away; otherwise AP is 4000 and empty.
        playerData[index].apMax = (burstFlag == 1) ? 25*100 : 40*100;
        playerData[index].ap = (burstFlag == 1) ? 24*100 : 0;
        progressViewAp[index].setMax(playerData[index].apMax);
        progressViewAp[index].setProgress(playerData[index].ap, 0);
    }

    @Override
    public void setEnemyChange(int target) {
        // スロウ（APの溜まりが半分）
        if (enemyData[target].imageView != null)
            enemyData[target].imageView.setColorFilter(0x660000FF);
    }

    @Override
    public void useItemElixir(int index) {
        playerData[index].poison = 0;
        playerData[index].darkness = 0;
        setPlayerAp(index);
        setPlayerSp(index);
        core.sendMessage(63, index);
    }

    @Override
    public void useItemBreak(int player, int enemy, int itemId) {
        // The effect ends after 40 seconds, when code 302 runs useItemBreakAfter with the same
        // ids.
        core.sendMessageDelayed(302, player, enemy, Integer.valueOf(itemId), 1000*40);
    }

    private void useItemBreakAfter(int player, int enemy, int itemId) {
        if (tacticsBossItem == null)
            return;
        tacticsBossItem.useItemBreak(player, enemy, itemId);
        // For items 11 and 12 the tint is removed when the effect ends, unless the enemy is still
        // slowed.
        if ((itemId == 11 || itemId == 12) && enemyData[enemy].imageView != null && !enemyData[enemy].change)
            enemyData[enemy].imageView.setColorFilter(null);
    }

    @Override
    public void showEffectBg(int index) {
        ImageView iv = (ImageView)getView("imageViewEffectBg");
        if (iv == null)
            return;
        try {
            iv.setImageDrawable(animationDrawable[index]);
            iv.setVisibility(View.VISIBLE);
            iv.setAlpha(1.0f);
            if (animationDrawable[index].isRunning())
                animationDrawable[index].stop();
            animationDrawable[index].start();
            // The effect is hidden after 1.5 s for slot 0 and 1 s for the others through code 43.
            core.sendMessageDelayed(43, index, (index == 0) ? 1500 : 1000);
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
        if (name == null || name.isEmpty())
            return;
        try {
            ImageView iv = (ImageView)getView("imageViewEffectFront");
            if (iv != null) {
                // The effect is the view's background animation from an xml resource; code 85
                // hides it after 1 second.
                iv.setBackgroundResource(getId(name, "xml"));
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

    public void onClickUseSkill(View view) {
        if (systemData == null || !existPlayerData(0) || !systemData.canSkill || !systemData.canAction
                || systemData.finish || playerData[0].dead || playerData[0].freezing)
            return;

        resetAction(0);
        // The skill fires in the current facing direction, which is sent with the command.
        tacticsUdp.setPlayerCommand(0, "2=" + playerData[0].direction);
        useSkill(0, playerData[0].direction);
        resetAp(0, true);
        hideMainView();
    }

    @Override
    public void useSkill(int player, int direction) {
        playerData[player].sp = 0;
        // SP restarts from zero now; setPlayerSp with a time fills it again from spTime.
        playerData[player].spTime = java.lang.System.currentTimeMillis();
        setPlayerDirection(player, direction);
        // Column 3 of mainView.player flags the skill drawing; code 15 clears it and showSkill
        // after 500 ms.
        mainView.player[player][3] = 1;
        core.sendMessage(54);
        core.sendMessageDelayed(15, player, 500);
    }

    @Override
    public void showEnemyDamageSkill(int enemy, int player) {
        if (enemyData[enemy].dead)
            return;
        // Skill damage uses type 1, three times normal with a three-times cap, and is scored on
        // every device.
        int damage = getPlayerDamage(player, enemy, 1);
        playerData[player].damagePoint += damage;
        if (systemData.host)
            setEnemyDamage(enemy, player, damage, 1);
    }

    private void moveSelf(int x, int y) {
        // Horizontal movement decides the facing over vertical, e.g. (2,2) to (2,3) faces 180 and
        // (2,2) to (3,2) faces 90; any move not downward that keeps x faces 0.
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
        // Other devices get "7=x=y=direction" and replay the move with the same facing.
        tacticsUdp.setPlayerCommand(index, "7=" + x + "=" + y + "=" + direction);
        core.sendMessage(25, index, direction);
    }

    @Override
    public boolean isWaiting(int index) {
        return false; // 陣地はない
    }

    @Override
    public String getPosision(int side, int index) {
        return null; // 陣地はない
    }

    @Override
    public int getMove(int x, int y) {
        // move[x][y] equal to 1 marks a walkable cell, as canMove shows.
        return systemData.move[x][y];
    }

    @Override
    public int getPlayerInt(int index, String key) {
        // Unknown keys give 0.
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

    @Override
    public int getEnemyX(int index) {
        return enemyData[index].x;
    }

    @Override
    public int getEnemyY(int index) {
        return enemyData[index].y;
    }

    @Override
    public boolean getEnemyDead(int index) {
        return enemyData[index].dead;
    }

    @Override
    public void movePlayer(int player, int x, int y, int type) {
        long duration;
        // Type 6 (system-driven moves) animates in 200 ms, type 8 (warps and sync) is instant, and
        // any other type is a normal 300 ms step that also resets AP.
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
            // A single orthogonal step keeps half the AP and backdates the clock by 2 s; any other
            // move empties AP. Only the host (for all units) and the mover's own device change AP.
            boolean notAdjacent = !(((dx == 1 || dx == -1) && dy == 0) || ((dy == 1 || dy == -1) && dx == 0));

            if (systemData.host || player == 0) {
                resetAp(player, notAdjacent);
            }
        }

        int startX = playerData[player].x*systemData.cellWidth;
        int startY = playerData[player].y*systemData.cellWidth;
        // The logical position changes before the animation so hit tests and occupancy see the new
        // cell at once; moving stays true until moveFinish.
        playerData[player].x = x;
        playerData[player].y = y;
        playerData[player].moving = true;

        // Translation is measured from the layout's origin, so a player's layout never moves and
        // only its translation tracks the cell.
        PropertyValuesHolder pvhx = PropertyValuesHolder.ofFloat("translationX", startX, x*systemData.cellWidth);
        PropertyValuesHolder pvhy = PropertyValuesHolder.ofFloat("translationY", startY, y*systemData.cellWidth);
        View view = getView("relativeLayoutPlayer"+player);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, pvhx, pvhy);
        animator.setDuration(duration);
        animator.addListener(getMoveListener(player));
        animator.start();
    }

    private Animator.AnimatorListener getMoveListener(final int player) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Object effects and overlap checks run only after the move animation ends.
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

    private void moveFinish(int player) {
        // 移動後の処理
        if (playerData == null || playerData[player] == null || systemData == null)
            return;
        int x = playerData[player].x;
        int y = playerData[player].y;

        // A position off the grid returns here, before the moving flag is cleared.
        if (x <= -1 || x >= systemData.col || y <= -1 || y >= systemData.row)
            return;

        playerData[player].moving = false;
        // Cannon use is only possible while standing on a cannon, so the flag is cleared on every
        // move and set again below.
        playerData[player].cannon = false;
        if (player == 0) mainView.canCannon = false;

        if (systemData.host) {
            // The host posts code 74 so TacticsCpu checks this player for overlap.
            core.sendMessage(74, player);
        }

        int index = systemData.object[x][y];
        // The object type under the player decides the effect; bomb, pitfall, warp and box are
        // posted as codes 13, 14, 7 and 9.
        switch (systemData.objects[index]) {
            case 2: core.sendMessage(13, player, index); break; // ボム
            case 3: core.sendMessage(14, player, index); break; // 落とし穴
            case 4: core.sendMessage(7, player, index); break; // ワープ（青）
            case 5: core.sendMessage(9, player, index); break; // 箱
            case 6: { // 大砲
                if (player == 0) mainView.canCannon = true;
                playerData[player].cannon = true;
                setLayoutParamsBullet(player, x, y);
                break;
            }
        }
        mainView.player[player][0] = x;
        mainView.player[player][1] = y;
        // The main view is redrawn only while the local player can act, as it shows move and
        // attack ranges.
        if (systemData.canAction) {
            core.sendMessage(54);
        }
    }

    private void bombStart(int player, int index) {
        // ボム：最大HPの10%のダメージ（ホストが反映）
        startSe("tcb_se_cannon2", 0.5f);
        // The object type is set to 0 so the cell no longer triggers, and after 600 ms code 6
        // restores the bomb image.
        setObjectImage(index, "explosion");
        systemData.objects[index] = 0;
        core.sendMessageDelayed(6, index, "bomb_2", 600);
        if (systemData.host) {
            // Only the host applies the damage, 10% of max HP, e.g. hpMax 300 loses 30.
            setPlayerDamage(player, (int)(playerData[player].hpMax*0.1f), 13);
        }
    }

    private void pitfallStart(int player, int index) {
        // 落とし穴：別の場所に落ちる
        startSe("se4", 1.0f);
        setVisibility("relativeLayoutPlayer"+player, View.INVISIBLE);
        // Only the device that controls the player (itself, or the host for CPUs) moves it:
        // randomJump at 300 ms sends the new cell, and code 33 shows it again at 600 ms.
        if (player == 0 || (systemData.host && playerData[player].cpu)) {
            core.sendMessageDelayed(33, player, 600);
            core.sendMessageDelayed(34, player, 300);
        }
    }

    private void circleStart(int player, int index) {
        startSe("se1", 1.0f);
        setObjectImage(index, "circle_a");
        // The warp image changes for 600 ms and then code 8 restores it.
        core.sendMessageDelayed(8, index, 600);
        setVisibility("relativeLayoutPlayer"+player, View.INVISIBLE);
        if (player == 0 || (systemData.host && playerData[player].cpu)) {
            core.sendMessageDelayed(33, player, 600);
            core.sendMessageDelayed(34, player, 300);
        }
    }

    private void randomJump(int player) {
        Random random = new Random();
        boolean decide = false;
        int x = 0;
        int y = 0;
        int limit = 0;
        // Tries random cells that are walkable, have no object and no living unit; on the 100th
        // try the player stays where it is.
        while (!decide) {
            x = random.nextInt(systemData.col);
            y = random.nextInt(systemData.row);
            limit++;
            if (limit == 100) {
                x = playerData[player].x;
                y = playerData[player].y;
                break;
            }
            if (systemData.move[x][y] != 1 || systemData.object[x][y] != 0 || existUnit(x, y)) { continue; }
            decide = true;
        }
        // Before the battle starts the new position is not sent as a command.
        if (systemData.start) {
            tacticsUdp.setPlayerCommand(player, "8=" + x + "=" + y);
        }
        movePlayer(player, x, y, 8);
    }

    private void boxFinish(int player, int index) {
        setObjectImage(index, "box_open");
        // A box is used once: its type becomes 0 and the player gains one potion.
        systemData.objects[index] = 0;
        playerData[player].potion++;
        if (player == 0)
            setText("textViewStatusPotion", String.valueOf(playerData[player].potion));
    }

    @Override
    public void cannonStart(int player, int goalX, int goalY) {
        int startX = playerData[player].x;
        int startY = playerData[player].y;
        int direction;
        // The facing comes from a goal at least two cells away, checked in the order up, down,
        // left, and otherwise right, e.g. start (4,5) and goal (4,2) face 0, goal (6,5) faces 90.
        if      (goalY <= startY-2) { direction = 0; }
        else if (goalY >= startY+2) { direction = 180; }
        else if (goalX <= startX-2) { direction = 270; }
        else                        { direction = 90; }
        core.sendMessage(25, player, direction);

        // The bullet moves from the player's cell to the goal cell in 400 ms and stays there until
        // cleared.
        TranslateAnimation animation = new TranslateAnimation(0, (goalX-startX)*systemData.cellWidth, 0, (goalY-startY)*systemData.cellWidth);
        animation.setFillAfter(true);
        animation.setDuration(400);

        setCannonImage(startX, startY, "cannon_1");

        ImageView iv = (ImageView)getView("imageViewBullet"+player);
        if (iv != null) {
            iv.setImageResource(getId("bullet", "drawable"));
            iv.setVisibility(View.VISIBLE);
            iv.startAnimation(animation);
        }

        // Landing is at 400 ms; the bullet is cleared and the cannon image restored at 900 ms.
        core.sendMessageDelayed(11, player, goalX, Integer.valueOf(goalY), 400); // 着弾
        core.sendMessageDelayed(10, player, 900); // 弾を消す
        core.sendMessageDelayed(12, startX, startY, "cannon_0", 900); // 大砲の画像を戻す
    }

    private void cannonLanding(int player, int goalX, int goalY) {
        startSe("tcb_se_cannon2", 0.5f);
        setImageResource("imageViewBullet"+player, "explosion");

        // Only living enemies whose footprint covers the goal are hit, including any cell of the
        // boss's 2×2 area.
        int enemy = getEnemyIndex(player, goalX, goalY);
        if (enemy != -1) {
            int damage = getPlayerDamage(player, enemy, 2);
            playerData[player].damagePoint += damage;
            if (systemData.host)
                setEnemyDamage(enemy, player, damage, 2);
        }
    }

    private void cannonFinish(int player) {
        ImageView iv = (ImageView)getView("imageViewBullet"+player);
        if (iv != null) {
            iv.setVisibility(View.INVISIBLE);
            iv.setImageDrawable(null);
            // Cancelling the fill-after animation puts the bullet back at its starting cell for
            // the next shot.
            if (iv.getAnimation() != null)
                iv.getAnimation().cancel();
        }
    }

    private void setCannonImage(int x, int y, String name) {
        int objectIndex = systemData.object[x][y];
        // The image is only changed if the cell's object is still a cannon.
        if (systemData.objects[objectIndex] != 6)
            return;
        setObjectImage(objectIndex, name);
    }

    private void setLayoutParamsBullet(int player, int x, int y) {
        // The bullet starts one cell in size on the cannon's cell; cannonStart translates it from
        // there.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
        params.leftMargin = x*systemData.cellWidth;
        params.topMargin = y*systemData.cellWidth;
        setLayoutParams("imageViewBullet"+player, params);
    }

    // プレイヤーから敵へのダメージ（0:通常攻撃、1:スキル、2:大砲）
    private int getPlayerDamage(int from, int to, int type) {
        // Damage varies randomly from 80% to 120%: normal hits use (str + agi − def) × 0.1, skills
        // triple that and the cap, e.g. str 100, agi 80, def 50 at 100% gives 13 normal or 39
        // skill; the floor damageMin is not tripled.
        TacticsBossEnemyData enemy = enemyData[to];
        int ratio = (int)(Math.random() * 41) + 80; // 80～120
        float random = (ratio*0.01f);
        int damage;
        if (type == 2) { // 大砲はダメージ制限しない
            // Cannon damage is 5% of the enemy's max HP with no cap or floor, e.g. 45 against a
            // 900 HP boss at 100%.
            damage = (int)(enemy.hpMax*0.05*random);
        }
        else {
            damage = (int)((playerData[from].str+playerData[from].agi-enemy.def)*0.1f*random*(type == 0 ? 1:3));
            int max = enemy.damageSetting*(type == 0 ? 1:3);
            if (damage > max) {
                damage = max;
            }
            else if (damage < enemy.damageMin) {
                damage = enemy.damageMin;
            }
        }
        // Low HP raises damage: type 1 multiplies by 1 + missing ratio and type 2 by 2 + missing
        // ratio, e.g. 100 of 400 HP gives 1.75 or 2.75; the compound assignment truncates back to
        // int.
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

    // 敵からプレイヤーへのダメージ（0:単体攻撃、1:範囲攻撃）
    private int getEnemyDamage(int from, int to, int type) {
        // Shield value 1 makes any enemy hit deal 0.
        if (playerData[to].shield == 1) {
            return 0;
        }
        int ratio = (int)(Math.random() * 41) + 80; // 80～120
        float random = (ratio*0.01f);
        // Area hits (type 1) double the base; the result is clamped to the player's limits and
        // then burst multiplies by 1.5, so a bursting enemy can exceed damageMax.
        int damage = (int)((enemyData[from].str+enemyData[from].agi-playerData[to].def)*0.1f*random*(type == 0 ? 1:2));
        if (damage > playerData[to].damageMax) {
            damage = playerData[to].damageMax;
        }
        else if (damage < playerData[to].damageMin) {
            damage = playerData[to].damageMin;
        }
        if (enemyData[from].burst) {
            damage = (int)(damage*1.5f);
        }
        return damage;
    }

    @Override
    public void showEnemyDamage(int target, int player, int damage, int elementType) {
        // 道具によるダメージ（ホストが反映）
        if (enemyData[target].dead)
            return;
        // Item damage counts toward the MVP score on every device; guests show the board now and
        // get the HP later by sync.
        playerData[player].damagePoint += damage;
        if (systemData.host)
            setEnemyDamage(target, player, damage, elementType);
        else
            showEnemyDamageBoard(target, damage);
    }

    @Override
    public void setEnemyDamage(int target, int player, int damage, int elementType) {
        // ホスト側が処理する（HPは同期で送る）
        if (enemyData[target].dead || systemData.finish)
            return;
        // A shield absorbs one hit fully and is removed; code 67 shows the dodge text instead of
        // damage.
        if (enemyData[target].shield) {
            // シールドは1回の攻撃を防ぐ
            setEnemyShield(target, false);
            core.sendMessage(67, target);
            return;
        }

        boolean noChain = true;
        // Chain bonuses only come from players (slots 0 to 3) and not element 3; poison uses
        // player 4, so it never chains.
        if (player <= 3 && elementType != 3) {
            int chain = getChainDamage(target, damage, player);
            // A chain value above the hit means two or more players took part; showEnemyChain then
            // shows the chain text instead of a plain board.
            if (chain > damage) {
                damage = chain;
                noChain = false;
            }
        }

        // HP stops at 0 and is copied to the mirror so the sync sends it.
        enemyData[target].hp = (damage > enemyData[target].hp) ? 0 : (enemyData[target].hp - damage);
        tacticsUdp.enemyData[target].hp = enemyData[target].hp;
        if (noChain) {
            showEnemyDamageBoard(target, damage);
        }
        updateEnemyHp(target, player);
    }

    private void showEnemyDamageBoard(int index, int damage) {
        startSe("pzb_enemy_damage", 0.7f);
        setText("textViewEnemyDamage" + index, String.valueOf(damage), 0xFFFFFFFF);
        animationDamageEnemy[index].start();
        // The shake is skipped while the enemy moves so it does not fight the move animation.
        if (!enemyData[index].moving)
            startAnimation("imageViewEnemy" + index, animationShakeEnemy[index]);
    }

    private void showEnemyFend(int index) {
        startSe("se87", 1.0f);
        setText("textViewEnemyDamage" + index, getString("player_fend3"), 0xFFFFFF33); // 黄色
        animationDamageEnemy[index].start();
    }

    private void updateEnemyHp(int index, int player) {
        if (index == 0 && progressViewBoss != null) {
            progressViewBoss.setProgress(enemyData[0].hp);
        }
        progressViewEnemyHp[index].setProgress(enemyData[index].hp);

        // 残りHPが30%以下でバーストモード
        if (!enemyData[index].pinch && enemyData[index].hp > 0 && enemyData[index].hp <= enemyData[index].hpMax*0.3f) {
            enemyData[index].pinch = true;
            enemyData[index].burst = true;
            enemyData[index].setBurstMode();
        }

        // Death is handled once; later zero-HP updates see dead set.
        if (enemyData[index].hp == 0 && !enemyData[index].dead) {
            setEnemyDead(index, player);
        }
    }

    private void setEnemyDead(int index, int player) {
        enemyData[index].dead = true;
        enemyData[index].shield = false;
        setVisibility("imageViewEnemyDead" + index, View.VISIBLE);
        setVisibility("imageViewShieldEnemy" + index, View.INVISIBLE);
        if (enemyData[index].imageView != null)
            enemyData[index].imageView.setColorFilter(0x99000000);
        // An area attack by this enemy that has not fired yet is cancelled; one already firing is
        // left to finish.
        if (mainView.enemyAttack != 0 && mainView.enemyAttackEnemy == index && !mainView.enemyAttackFire)
            clearEnemyAttack();

        // All three enemies down is a win: the host picks the finisher (player ids only, "1" for
        // poison or other sources), sends the result on two command channels and shows the win at
        // once.
        if (enemyData[0].dead && enemyData[1].dead && enemyData[2].dead) {
            // 全滅 → クリア
            if (systemData.host) {
                // 毒などプレイヤー以外で倒した場合はフィニッシュなし
                finishId = (player >= 0 && player <= 3) ? String.valueOf(playerData[player].userId) : "1";
                setMvp();
                tacticsMvp.fiId = finishId;
                tacticsUdp.setSystemCommand(1, getFinishCommand());
                tacticsUdp.setSystemCommand(2, getFinishCommand());
                core.sendMessage(105, 1);
            }
            else {
                // A guest waits 5 seconds for the host's finish command; whichever comes first
                // shows the win and the other is ignored.
                core.sendMessageDelayed(105, 1, 5000);
            }
        }
        else if (index == systemData.targetEnemy) {
            // 対象を次の敵に変更
            for (int i = 0; i < 3; i++) {
                if (!enemyData[i].dead) {
                    setTargetEnemy(i);
                    break;
                }
            }
        }
    }

    private int getChainDamage(int enemy, int damage, int from) {
        long now = java.lang.System.currentTimeMillis();
        // Chains last 3 seconds from the latest hit on that enemy; after that all players' chain
        // flags for it are cleared.
        if ((now-enemyData[enemy].chainTime) > 1000*3) {
            for (int i = 0; i < 4; i++) {
                playerData[i].chains[enemy] = false;
            }
        }
        // A player who already chained on this enemy in the window adds no bonus.
        if (playerData[from].chains[enemy]) {
            return damage;
        }
        playerData[from].chains[enemy] = true;
        enemyData[enemy].chainTime = now;

        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (!playerData[i].dead && playerData[i].chains[enemy])
                count++;
        }
        // The bonus is (count + 1) × 0.4 of the hit, e.g. second player × 1.2, third × 1.6, fourth
        // × 2.0; at four the flags reset so a new chain begins. Dead players are not counted.
        if (count == 1)
            return damage;
        if (count == 4) {
            for (int i = 0; i < 4; i++) {
                playerData[i].chains[enemy] = false;
            }
        }
        damage = (int)(damage*((count+1)*0.4f));

        // 連係攻撃を他プレイヤーに送信
        tacticsUdp.setSystemCommand(2, "4=" + enemy + "=" + count + "=" + damage);
        core.sendMessage(36, enemy, count, Integer.valueOf(damage));
        return damage;
    }

    private void showEnemyChain(int enemy, int count, int damage) {
        int color;
        switch (count) {
            // Two players show yellow, three orange, and four or more red.
            case 2:  color = 0xFFFFFF00; break;
            case 3:  color = 0xFFFF8800; break;
            default: color = 0xFFFF0000; break;
        }
        try {
            String str = getResources().getString(getId("tcb_chain", "string"), count, damage);
            setText("textViewEnemyDamage" + enemy, str, color);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        startSe("pzb_enemy_damage", 0.7f);
        animationDamageEnemy[enemy].start();
        if (!enemyData[enemy].moving) {
            startAnimation("imageViewEnemy" + enemy, animationShakeEnemy[enemy]);
        }
    }

    private void showPlayerDamage(int index, int damage) {
        startSe("pzb_player_damage", 0.7f);
        setText("textViewPlayerDamage" + index, String.valueOf(damage), 0xFFFF3333); // 赤
        animationDamagePlayer[index].start();
        // The shake is skipped while the player is moving.
        if (!playerData[index].moving)
            startAnimation("imageViewPlayer" + index, animationShakePlayer[index]);
    }

    private void showPlayerHeal(int index, int heal) {
        startSe("se54", 1.0f);
        setText("textViewPlayerDamage" + index, String.valueOf(heal), 0xFF33FFFF); // 水色
        animationDamagePlayer[index].start();
    }

    private void showPlayerFend(int index) {
        startSe("se87", 1.0f);
        setText("textViewPlayerDamage" + index, getString("player_fend3"), 0xFFFFFF33); // 黄色
        animationDamagePlayer[index].start();
    }

    // プレイヤーへのダメージ（ホスト側）
    public void setPlayerDamage(int index, int damage, int enemyIndex) {
        // Host only. HP stops at 0; at 0 a player without reraise gets state 0, reraise 1 has a
        // 50% chance and 2 always succeeds, e.g. hp 30 taking 50 drops to 0 and then checks
        // reraise.
        if (playerData[index].dead || systemData.finish)
            return;

        playerData[index].hp = (damage > playerData[index].hp) ? 0 : (playerData[index].hp - damage);
        if (playerData[index].hp == 0) {
            if (playerData[index].reraise != 1 && playerData[index].reraise != 2) {
                setPlayerReraise(index, 0);
            }
            else {
                int success = playerData[index].reraise == 1 ? (int)(Math.random()*2) : 1; // 0:失敗, 1:成功
                if (success != 0) {
                    // Success stores 3 or 4 and heals 50% or 100% of max HP from 0, then returns;
                    // setPlayerHeal already posts the HP update.
                    setPlayerReraise(index, playerData[index].reraise+2); // 3:成功, 4:超復活
                    float ratio = (playerData[index].reraise == 4) ? 1.0f : 0.5f;
                    playerHealItem(index, ratio);
                    return;
                }
                // Failure stores -1; the zero HP then goes through the normal sync and death check
                // below.
                setPlayerReraise(index, -1);
            }
        }

        tacticsUdp.playerData[index].hp = playerData[index].hp;
        // Code 30 shows the damage board and code 32 updates HP and checks death.
        core.sendMessage(30, index, damage);
        core.sendMessage(32, index);
    }

    @Override
    public void playerHealItem(int index, float ratio) {
        int health = (int)(playerData[index].hpMax*ratio);
        setPlayerHeal(index, health);
        showPlayerHeal(index, health);
    }

    @Override
    public void recvPlayerReraise(int index, int reraise) {
        // Unchanged states are dropped so the periodic sync does not re-trigger effects.
        if (reraise == playerData[index].reraise)
            return;
        core.sendMessage(66, index, reraise);
    }

    @Override
    public void setPlayerReraise(int index, int reraise) {
        if (reraise == playerData[index].reraise)
            return;
        playerData[index].reraise = reraise;
        tacticsUdp.playerData[index].reraise = reraise;

        // States 1 and 2 show the reraise item mark (item ids 5 and 6); 3 and 4 revive the player;
        // -1 shows the failure.
        switch (reraise) {
            case 1:
            case 2:
                tacticsBossItem.setUseItemVisible(index, 0, (reraise+4), true);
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

    private void reraiseSuccess(int index) {
        // Revives only if death was already applied, and closes the continue countdown or the
        // advice panel for the local player.
        resetPlayerDead(index);
        startSe("se54", 0.6f);
        tacticsBossItem.setUseItemVisible(index, 0, 5, false);
        showBattleMessage(index, getString("battle_reraise_success"));
    }

    private void reraiseFailure(int index) {
        startSe("se22", 1.0f);
        tacticsBossItem.setUseItemVisible(index, 0, 5, false);
        showBattleMessage(index, getString("battle_reraise_failure"));
        // The local player gets the advice panel 500 ms later, unless it is already showing.
        if (index == 0 && !systemData.showAdvice) {
            core.sendMessageDelayed(118, 500);
        }
    }

    private void resetPlayerDead(int index) {
        if (!playerData[index].dead)
            return;
        playerData[index].dead = false;
        setVisibility("imageViewPlayerDead" + index, View.INVISIBLE);
        setTextColor("textViewPlayerName" + index, 0xFFFFFFFF);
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
     * Updates the HP text for the local player or the selected other player, then applies death
     * once when HP reaches 0.
     */
    private void updatePlayerHp(int index) {
        // HP表示更新と死亡判定
        if (index == 0) {
            setText("textViewStatusSelfHp", "HP：" + playerData[index].hp);
        }
        else if (index == systemData.targetPlayer) {
            setText("textViewStatusOtherHp", "HP：" + playerData[index].hp);
        }
        progressViewHp[index].setProgress(playerData[index].hp);

        if (playerData[index].hp == 0 && !playerData[index].dead) {
            playerData[index].dead = true;
            // The item helper's copies are refreshed and code 63 clears freezing, so the dead
            // player's state is consistent for items.
            tacticsBossItem.getPlayerData();
            tacticsBossItem.getEnemydata();
            core.sendMessage(63, index);

            setVisibility("imageViewPlayerDead" + index, View.VISIBLE);
            setTextColor("textViewPlayerName" + index, 0xFF000000);
            // A dead player's AP is emptied and, for the local player, actions, the item panel and
            // auto mode are turned off.
            resetAp(index, true);
            if (index == 0) {
                hideMainView();
                showItemView(false);
                if (systemData.autoMode) {
                    onClickSwitchAutoMode(null);
                }
            }

            int deadAllies = 0;
            for (int i = 0; i < 4; i++) {
                if (playerData[i].dead)
                    deadAllies++;
            }
            // Disconnected players count too, since connectError sets their HP to 0; all four dead
            // means a loss.
            if (deadAllies == 4) {
                // 負け
                showGameOver(2);
            }
            else if (index == 0) {
                showAdvice();
            }
        }
    }

    private void setMvp() {
        tacticsMvp = new TacticsMvp(this);
        tacticsMvp.setPlayerData(getMvpPlayerData());
        tacticsMvp.setMvp();
    }

    private void showAdvice() {
        systemData.showAdvice = true;
        // getResurrection adds 1 for each item id 5 and 2 for each id 6, e.g. one of each gives 3.
        // During a countdown only id 6 is offered, so 1 becomes 0 and 3 becomes 2.
        int mode = getResurrection();
        if (systemData.showCountDown) {
            if (mode == 1) mode = 0;
            else if (mode == 3) mode = 2;
        }

        // Totals 1 and 2 show one item button, 3 shows both, and other totals hide the buttons and
        // their text.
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
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(700);
        startAnimation("linearLayoutAdvice", alphaAnimation);
        // Starts the hint text cycle, which runs until hideAdvice clears showAdvice.
        changeAdvice(1);
    }

    private void hideAdvice() {
        if (!systemData.showAdvice)
            return;
        systemData.showAdvice = false;

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(700);
        startAnimation("linearLayoutAdvice", alphaAnimation);
    }

    private void changeAdvice(int type) {
        if (!systemData.showAdvice)
            return;
        // Hints 1 to 5 show in turn every 4 seconds, wrapping from 5 back to 1.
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
        // The single button uses id 5 when only that kind is held, else id 6; the two-button
        // layout maps each button to one id. Code 300 sends the chosen slot.
        if      (view.getId() == id1) index = getButtonIndex(getResurrection() == 1 ? 5 : 6);
        else if (view.getId() == id2) index = getButtonIndex(5);
        else if (view.getId() == id3) index = getButtonIndex(6);
        core.sendMessage(300, index);
    }

    private int getResurrection() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            int value = tacticsBossItem.itemCodeToId(playerData[0].itemCodes[i]);
            if      (value == 5) count++;
            else if (value == 6) count += 2;
        }
        return count;
    }

    private int getButtonIndex(int searchId) {
        // Returns the first slot holding the item, or 0 if none does.
        int index = 0;
        for (int i = 0; i < 5; i++) {
            int itemId = tacticsBossItem.itemCodeToId(playerData[0].itemCodes[i]);
            if (itemId == searchId) {
                index = i;
                break;
            }
        }
        return index;
    }

    private MvpPlayerData[] getMvpPlayerData() {
        // A copy of the scoring fields per player is passed to TacticsMvp, so later changes do not
        // alter the result.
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

    //=========================
    // マップとユニットの位置
    //=========================

    @Override
    public boolean canMove(int x, int y) {
        return (systemData.move[x][y] == 1);
    }

    @Override
    public boolean existUnit(int x, int y) {
        // The index passed to getEnemyIndex is not used, so any living enemy blocks the cell; dead
        // enemies do not.
        return (getPlayerIndex(x, y) != -1 || getEnemyIndex(0, x, y) != -1);
    }

    @Override
    public int getPlayerIndex(int x, int y) {
        for (int i = 0; i < 4; i++) {
            if (playerData[i] == null) continue;
            if (playerData[i].x == x && playerData[i].y == y)
                return i;
        }
        return -1;
    }

    @Override
    public int getPlayerIndexOther(int index, int x, int y) {
        for (int i = 0; i < 4; i++) {
            if (i == index || playerData[i] == null) continue;
            if (playerData[i].x == x && playerData[i].y == y) return i;
        }
        return -1;
    }

    private boolean isEnemyCell(int enemy, int x, int y) {
        // The boss covers its cell and the ones right and below, e.g. at (3,1) it covers x 3 to 4
        // and y 1 to 2.
        int size = (enemy == 0) ? 2 : 1; // ボスは2×2
        int ex = enemyData[enemy].x;
        int ey = enemyData[enemy].y;
        return (x >= ex && x < ex+size && y >= ey && y < ey+size);
    }

    @Override
    public int getEnemyIndex(int index, int x, int y) {
        for (int i = 0; i < 3; i++) {
            if (enemyData[i] == null || enemyData[i].dead) continue;
            if (isEnemyCell(i, x, y))
                return i;
        }
        return -1;
    }

    @Override
    public int getEnemyIndexOther(int index, int x, int y) {
        for (int i = 0; i < 3; i++) {
            if (i == index || enemyData[i] == null || enemyData[i].dead) continue;
            if (isEnemyCell(i, x, y))
                return i;
        }
        return -1;
    }

    @Override
    public void moveEnemy(int enemy, int x, int y, int type) {
        // Facing follows the change in order up, right, down, left, and stays the same if the cell
        // does not change.
        int direction = enemyData[enemy].direction;
        if (y < enemyData[enemy].y)      direction = 0;
        else if (x > enemyData[enemy].x) direction = 90;
        else if (y > enemyData[enemy].y) direction = 180;
        else if (x < enemyData[enemy].x) direction = 270;
        enemyData[enemy].setDirection(direction);

        // Type 8 is instant; other types take 300 ms.
        long duration = (type == 8) ? 0 : 300;
        int startX = enemyData[enemy].x*systemData.cellWidth;
        int startY = enemyData[enemy].y*systemData.cellWidth;
        enemyData[enemy].x = x;
        enemyData[enemy].y = y;
        enemyData[enemy].moving = true;
        mainView.player[enemy+4][0] = x;
        mainView.player[enemy+4][1] = y;
        mainView.player[enemy+4][2] = direction;

        // Unlike players, the enemy layout is moved to the target first and the translation
        // animates from the old offset back to 0, e.g. a move from x 2 to 3 with cellWidth 100
        // starts at −100.
        PropertyValuesHolder pvhx = PropertyValuesHolder.ofFloat("translationX", startX-x*systemData.cellWidth, 0);
        PropertyValuesHolder pvhy = PropertyValuesHolder.ofFloat("translationY", startY-y*systemData.cellWidth, 0);
        setEnemyPosition(enemy, x, y);
        View view = getView("relativeLayoutEnemy" + enemy);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, pvhx, pvhy);
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the animation the host asks TacticsCpu to check the enemy for overlap; the
                // null check covers moves that end after remove().
                if (enemyData != null && enemyData[enemy] != null) {
                    enemyData[enemy].moving = false;
                    if (systemData.host && tacticsCpu != null)
                        tacticsCpu.checkOverlap(enemy, false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    //=========================
    // 敵の行動（ホスト）
    //=========================

    private void setEnemyAp(int enemy, long now) {
        // AP is milliseconds since the last action, halved while slowed, e.g. 3000 ms elapsed
        // gives 1500, and clamped to 0 to apMax.
        long ap = now-enemyData[enemy].apTime;
        if (enemyData[enemy].change) // スロウ中は半分
            ap /= 2;
        if (ap > enemyData[enemy].apMax)
            ap = enemyData[enemy].apMax;
        else if (ap < 0)
            ap = 0;
        enemyData[enemy].ap = (int)ap;
    }

    private void enemyHostAction() {
        if (enemyData == null || systemData.finish)
            return;
        long now = java.lang.System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Dead, frozen or moving enemies neither gain AP nor act; an enemy acts when AP
            // reaches apMax.
            if (enemyData[i].dead || enemyData[i].freezing || enemyData[i].moving)
                continue;
            setEnemyAp(i, now);
            if (enemyData[i].ap >= enemyData[i].apMax) {
                enemyAction(i);
            }
        }
    }

    private void enemyAction(int enemy) {
        enemyData[enemy].ap = 0;
        enemyData[enemy].apTime = java.lang.System.currentTimeMillis();

        int[] pattern = enemyData[enemy].pattern;
        // Pattern codes repeat in order, e.g. 1, 11, 1, 14 gives 1, 11, 1, 14, 1, …
        int attack = pattern[patternIndex[enemy] % pattern.length];
        patternIndex[enemy]++;

        // Heal is replaced by a single attack unless the boss is at 50% HP or below and has a
        // potion; a second shield and a second area attack while one is active also become single
        // attacks.
        if (attack == 3 && (enemyData[0].hp > enemyData[0].hpMax*0.5 || enemyData[0].potion == 0))
            attack = 1;
        if (attack == 4 && enemyData[enemy].shield)
            attack = 1;
        if (isAreaAttack(attack) && (enemyAttacking || systemData.finish))
            attack = 1;

        switch (attack) {
            case 3: // 回復
                tacticsUdp.setEnemyCommand(enemy, "3==");
                healEnemy(0);
                break;
            case 4: // シールド
                tacticsUdp.setEnemyCommand(enemy, "4==");
                setEnemyShield(enemy, true);
                break;
            default:
                if (isAreaAttack(attack)) {
                    switch (attack) {
                        // For these codes mainView chooses the cells and sends them back through
                        // setEnemyCommand; for the others the host sends the code with empty
                        // positions.
                        case 6: case 7: case 8: case 15: case 19: case 22:
                            // 位置はTacticsBossMainViewが決めて送る
                            startEnemyAttack(enemy, attack, null, null);
                            break;
                        default:
                            tacticsUdp.setEnemyCommand(enemy, attack + "==");
                            startEnemyAttack(enemy, attack, null, null);
                            break;
                    }
                }
                else {
                    enemyAttackSingle(enemy);
                }
                break;
        }
    }

    private boolean isAreaAttack(int attack) {
        for (int value : AREA_ATTACKS) {
            if (value == attack)
                return true;
        }
        return false;
    }

    // 隣のプレイヤーを攻撃、いなければ一番近いプレイヤーに1マス近づく
    private void enemyAttackSingle(int enemy) {
        // Distance is measured to the nearest cell of the enemy's footprint, e.g. boss at (3,1)
        // and a player at (5,2) give dx 1 and dy 0, adjacent, so it attacks; (5,3) gives 1 and 1,
        // not adjacent.
        int size = (enemy == 0) ? 2 : 1;
        int ex = enemyData[enemy].x;
        int ey = enemyData[enemy].y;
        int target = -1;
        double dist = 100;
        for (int i = 0; i < 4; i++) {
            if (playerData[i].dead) continue;
            int px = playerData[i].x;
            int py = playerData[i].y;
            int dx = (px < ex) ? ex-px : (px >= ex+size) ? px-(ex+size-1) : 0;
            int dy = (py < ey) ? ey-py : (py >= ey+size) ? py-(ey+size-1) : 0;
            if (dx+dy == 1) {
                String command = "1=" + px + "=" + py;
                tacticsUdp.setEnemyCommand(enemy, command);
                showEnemyAttackSingle(enemy, px, py);
                return;
            }
            // The first living player at the smallest straight-line distance is chased; the start
            // value of 100 lets any player qualify.
            double d = Math.sqrt(dx*dx+dy*dy);
            if (d < dist) {
                dist = d;
                target = i;
            }
        }
        if (target == -1)
            return;

        int tx = playerData[target].x;
        int ty = playerData[target].y;
        int[][] steps;
        // The enemy tries one step along the longer axis first, then the other, and skips zero
        // steps; if both are blocked it stays put.
        if (Math.abs(tx-ex) >= Math.abs(ty-ey))
            steps = new int[][] {{Integer.signum(tx-ex), 0}, {0, Integer.signum(ty-ey)}};
        else
            steps = new int[][] {{0, Integer.signum(ty-ey)}, {Integer.signum(tx-ex), 0}};
        for (int[] step : steps) {
            if (step[0] == 0 && step[1] == 0) continue;
            int nx = ex+step[0];
            int ny = ey+step[1];
            if (canEnemyStand(enemy, nx, ny)) {
                tacticsUdp.setSystemCommand(0, "5=" + enemy + "=" + nx + "=" + ny);
                moveEnemy(enemy, nx, ny, 6);
                return;
            }
        }
    }

    private boolean canEnemyStand(int enemy, int x, int y) {
        int size = (enemy == 0) ? 2 : 1;
        // Every footprint cell must be on the grid, walkable, and free of players and other living
        // enemies.
        for (int cx = x; cx < x+size; cx++) {
            for (int cy = y; cy < y+size; cy++) {
                if (cx < 0 || cx >= systemData.col || cy < 0 || cy >= systemData.row)
                    return false;
                if (systemData.move[cx][cy] != 1 || getPlayerIndex(cx, cy) != -1 || getEnemyIndexOther(enemy, cx, cy) != -1)
                    return false;
            }
        }
        return true;
    }

    private void showEnemyAttackSingle(int enemy, int x, int y) {
        int ex = enemyData[enemy].x;
        int ey = enemyData[enemy].y;
        int direction;
        // Facing is chosen up, right, down, left from the target cell.
        if (y < ey)      direction = 0;
        else if (x > ex) direction = 90;
        else if (y > ey) direction = 180;
        else             direction = 270;
        enemyData[enemy].setDirection(direction);
        mainView.player[enemy+4][2] = direction;
        startSe("se29", 1.0f);
        if (!enemyData[enemy].moving)
            startAnimation("imageViewEnemy" + enemy, animationShakeEnemy[enemy]);

        // Every device shows the attack; only the host finds the player there and applies damage.
        if (!systemData.host)
            return;
        int player = getPlayerIndex(x, y);
        if (player == -1 || playerData[player].dead)
            return;
        // Darkness 1 misses when a roll from 0 to 100 is below 40, darkness 2 below 80; code 68
        // then shows the player's dodge.
        if (enemyData[enemy].darkness != 0) { // 暗闇のときは攻撃が外れる
            int miss = (enemyData[enemy].darkness == 1) ? 40 : 80;
            if ((int)(Math.random()*101) < miss) {
                core.sendMessage(68, player);
                return;
            }
        }
        setPlayerDamage(player, getEnemyDamage(enemy, player, 0), enemy);
    }

    private void healEnemy(int enemy) {
        // The potion count is only lowered while above 0; heal commands from the host still heal
        // on guests.
        if (enemyData[enemy].potion > 0)
            enemyData[enemy].potion--;
        startSe("se54", 1.0f);
        setText("textViewEnemyDamage" + enemy, getString("battle_item_name1"), 0xFF33FFFF);
        animationDamageEnemy[enemy].start();
        if (!systemData.host)
            return;
        // Heals 30% of max HP, capped, e.g. hpMax 900 and hp 400 gives 670; guests only show the
        // effect.
        enemyData[enemy].hp = Math.min(enemyData[enemy].hp + (int)(enemyData[enemy].hpMax*0.3f), enemyData[enemy].hpMax);
        tacticsUdp.enemyData[enemy].hp = enemyData[enemy].hp;
        updateEnemyHp(enemy, -1);
    }

    private void setEnemyShield(int enemy, boolean shield) {
        enemyData[enemy].shield = shield;
        // The shield icon follows the flag; setEnemyDamage removes the shield on the next hit.
        setVisibility("imageViewShieldEnemy" + enemy, shield ? View.VISIBLE : View.INVISIBLE);
        if (shield)
            startSe("tcb_se_shield2", 1.0f);
    }

    // 範囲攻撃の開始（予告 → 2秒後に攻撃）
    private void startEnemyAttack(int enemy, int attack, String[] xs, String[] ys) {
        // Marks an area attack as active, so enemyAction turns further area attacks into single
        // ones until clearEnemyAttack.
        enemyAttacking = true;
        Arrays.fill(mainView.attackPositions, "");
        mainView.enemyAttack = attack;
        mainView.enemyAttackEnemy = enemy;
        mainView.enemyAttackFire = false;
        mainView.showFire = false;
        mainView.showDanger = false;
        if (xs != null && xs.length > 0) {
            // 位置を受け取った場合はそのまま予告を出す
            int count = Math.min(Math.min(xs.length, ys.length), mainView.attackPositions.length);
            for (int i = 0; i < count; i++) {
                mainView.attackPositions[i] = xs[i] + ":" + ys[i];
            }
            mainView.showDanger = true;
        }
        String warning = getString((enemy == 0) ? "tcb_warning1" : "tcb_warning2");
        TextView tv = (TextView)getView("textViewWarning");
        if (tv != null) {
            tv.setText(warning);
            tv.setVisibility(View.VISIBLE);
            // The enemy's slot picks one of two warning texts.
            animatorWarning.start();
        }
        startSe("se19", 1.0f);
        mainView.alpha = 160;
        mainView.drawCanvas();
        // After 2 seconds code 16 fires the attack; in between blinkEnemyAttack toggles the alpha
        // every 500 ms.
        core.sendMessageDelayed(16, 2000);
    }

    // 予告の点滅
    private void blinkEnemyAttack() {
        // Blinking only while a telegraph is up and not fired yet.
        if (mainView == null || mainView.enemyAttack == 0 || mainView.enemyAttackFire)
            return;
        mainView.alpha = (mainView.alpha == 160) ? 60 : 160;
        mainView.drawCanvas();
    }

    private void fireEnemyAttack() {
        if (mainView == null || mainView.enemyAttack == 0)
            return;
        mainView.showDanger = false;
        mainView.enemyAttackFire = true;
        mainView.drawCanvas();
        // The attack is drawn for 1 second and then code 17 clears it.
        core.sendMessageDelayed(17, 1000);
    }

    private void clearEnemyAttack() {
        if (mainView == null)
            return;
        mainView.enemyAttack = 0;
        mainView.enemyAttackFire = false;
        mainView.showDanger = false;
        mainView.showFire = false;
        Arrays.fill(mainView.attackPositions, "");
        mainView.drawCanvas();
        // Clearing enemyAttacking lets enemyAction choose area attacks again.
        enemyAttacking = false;
    }

    @Override
    public void setEnemyCommand(int enemy, String command) {
        // 範囲攻撃の位置（ホストが決めたもの）を送る
        if (systemData.host)
            tacticsUdp.setEnemyCommand(enemy, command);
    }

    @Override
    public void checkEnemyAttackFinish(int enemy, int x, int y, int attack) {
        // Host only, and not after the battle ends.
        if (!systemData.host || systemData.finish)
            return;
        // Code 15 hits a 3×3 area from (x,y), e.g. (2,3) covers x 2 to 4 and y 3 to 5; other codes
        // hit one cell.
        int size = (attack == 15) ? 3 : 1; // 15は3×3
        for (int cx = x; cx < x+size; cx++) {
            for (int cy = y; cy < y+size; cy++) {
                int player = getPlayerIndex(cx, cy);
                if (player == -1 || playerData[player].dead)
                    continue;
                // Area damage is posted as code 60 with the enemy slot boxed in obj, and applied
                // through setPlayerDamage.
                core.sendMessage(60, player, getEnemyDamage(enemy, player, 1), Integer.valueOf(enemy));
            }
        }
    }

    //=========================
    // 操作
    //=========================

    @Override
    public void onTouchUp(int x, int y) {
        // Touch pixels become cells, e.g. cellWidth 100 and a touch at (350,120) gives (3,1);
        // before layout cellWidth is 0 and touches are ignored.
        if (systemData.cellWidth == 0)
            return;
        x /= systemData.cellWidth;
        y /= systemData.cellWidth;

        if (x >= systemData.col || x <= -1 || y >= systemData.row || y <= -1)
            return;

        int player = getPlayerIndex(x, y);
        int enemy = getEnemyIndex(0, x, y);
        // mainView.action marks what a cell allows: 1 move, 4 cannon target, 2 attack.
        if (mainView.action[x][y] == 1) { // 移動
            hideMainView();
            moveSelf(x, y);
        }
        else if (mainView.action[x][y] == 4) { // 大砲
            hideMainView();
            tacticsUdp.setPlayerCommand(0, "1=" + x + "=" + y);
            cannonStart(0, x, y);
            resetAp(0, true);
        }
        else if (enemy != -1) {
            // An enemy in attack range is attacked only while the player can act; otherwise
            // touching it just makes it the target.
            if (systemData.canAction && mainView.action[x][y] == 2) { // 敵に攻撃
                hideMainView();
                attack(0, enemy);
                resetAp(0, true);
            }
            else { // 敵をターゲット
                setTargetEnemy(enemy);
            }
        }
        else if (player != -1) { // プレイヤーをターゲット
            setStatusView(player, false);
        }
        else {
            // A touch on an empty cell closes the item or chat panel.
            hideItemView();
        }
    }

    @Override
    public void onTouchMove(int direction) {
        if (playerData == null || playerData[0] == null || playerData[0].dead || playerData[0].freezing)
            return;
        // Turning sends code 12 and does not use AP.
        tacticsUdp.setPlayerCommand(0, "12=" + direction);
        core.sendMessage(25, 0, direction);
    }

    private void showMainView() {
        // Enables touch actions; code 54 redraws the range display.
        systemData.canAction = true;
        mainView.canAction = true;
        core.sendMessage(54);
    }

    private void hideMainView() {
        systemData.canAction = false;
        mainView.canAction = false;
        core.sendMessage(54);
    }

    @Override
    public void attack(int player, int enemy) {
        int x = playerData[player].x;
        int y = playerData[player].y;
        int ex = enemyData[enemy].x;
        int ey = enemyData[enemy].y;
        int size = (enemy == 0) ? 2 : 1;
        int direction;
        // Facing points from the player to the enemy footprint, e.g. boss at (3,1): player (3,3)
        // faces 0, (2,1) faces 90, (3,0) faces 180, (5,2) faces 270.
        if (y >= ey+size) { // 上
            direction = 0;
        }
        else if (x < ex) { // 右
            direction = 90;
        }
        else if (y < ey) { // 下
            direction = 180;
        }
        else { // 左
            direction = 270;
        }
        core.sendMessage(25, player, direction);

        // Darkness 1 misses 40 out of 101 rolls and 2 misses 80; a miss sends "10=dir=enemy" and
        // shows the dodge here.
        if (playerData[player].darkness != 0) { // 闇状態のときは攻撃が外れる
            int miss = (playerData[player].darkness == 1) ? 40 : 80;
            if ((int)(Math.random()*101) < miss) {
                tacticsUdp.setPlayerCommand(player, "10=" + direction + "=" + enemy);
                core.sendMessage(67, enemy);
                return;
            }
        }
        int damage = getPlayerDamage(player, enemy, 0);
        // The attacker computes damage and sends it; the host applies it locally, guests rely on
        // HP sync.
        tacticsUdp.setPlayerCommand(player, "0=" + damage + "=" + direction + "=" + enemy);
        playerData[player].damagePoint += damage;
        if (systemData.host)
            setEnemyDamage(enemy, player, damage, 0);
    }

    @Override
    public void resetAp(int index, boolean zero) {
        int ap;
        long now = java.lang.System.currentTimeMillis();
        if (zero) {
            ap = 0;
        }
        else {
            // A partial reset keeps half the AP value but sets the clock back only 2 s, so the
            // next update shows 2000 ms of AP, e.g. the full wait for apMax 4000 becomes 2000 ms.
            ap = (int)(playerData[index].ap*0.5f);
            now -= 2000;
        }
        playerData[index].ap = ap;
        playerData[index].apTime = now;
        if (progressViewAp[index] != null)
            progressViewAp[index].setProgress(ap, 0);
        // Using AP also turns off the local skill and potion buttons until selfAction enables them
        // again.
        resetAction(index);
    }

    private void resetAction(int index) {
        // Only when the buttons are active; both are switched off together.
        if (index == 0 && systemData.canSkill) {
            systemData.canSkill = false;
            systemData.canPotion = false;
            setImageResource("imageViewStatusSkill",  "skill_d");
            setImageResource("imageViewStatusPotion", "item_d");
        }
    }

    private void startTimer() {
        timerHandler = new TimerHandler(this);
        // The first tick runs immediately; each tick schedules the next 50 ms later.
        timerHandler.sendEmptyMessage(0);
    }

    private void stopTimer() {
        if (timerHandler != null) {
            timerHandler.removeMessages(0);
        }
    }

    private void timerProcess() {
        if (systemData == null)
            return;

        // timeCounter counts down every tick and wraps back to timeCounterMax at 0; the modulo
        // checks below use it.
        systemData.timeCounter--;
        if (systemData.timeCounter == 0) {
            systemData.timeCounter = systemData.timeCounterMax;
        }
        if (!systemData.finish) {
            // Once started, each tick runs selfAction and, on the host, hostAction; every 40 ticks
            // (2 s) connections and poison are checked.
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
            // Every 10 ticks (500 ms) sprites advance and the telegraph blinks, also before start.
            if (systemData.timeCounter%10 == 0) {
                core.sendMessage(204);
            }
        }
        // UDP packets are skipped in all-CPU games: ready packets before start and data packets
        // after.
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
        playerData[index].setDirection(direction);
        mainView.player[index][2] = direction;
    }

    @Override
    public void setPlayerSp(int index) {
        // Backdating spTime by spMax keeps SP full when it is next recomputed from the clock.
        playerData[index].spTime = java.lang.System.currentTimeMillis()-playerData[index].spMax;
        playerData[index].sp = playerData[index].spMax;
        if (index == 0)
            progressViewSkill.setProgress(playerData[index].sp, 0);
    }

    private void setPlayerSp(int index, long now) {
        // SP is milliseconds since spTime, clamped to 0 to spMax.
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
        // Fills AP and backdates the clock the same way as setPlayerSp.
        playerData[index].apTime = java.lang.System.currentTimeMillis()-playerData[index].apMax;
        playerData[index].ap = playerData[index].apMax;
        tacticsUdp.playerData[index].ap = playerData[index].ap;
        progressViewAp[index].setProgress(playerData[index].ap, 0);
    }

    private void setPlayerAp(int index, long now) {
        // AP is milliseconds since apTime, clamped and copied to the mirror for sync.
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
        // Every 5 ticks (250 ms) the elapsed time text is updated, even while the player is dead.
        long now = java.lang.System.currentTimeMillis();

        if (systemData.playTime%5 == 0) {
            core.sendMessage(71, now);
        }
        if (playerData == null || playerData[0].dead || playerData[0].freezing)
            return;

        // SP and AP are recomputed through codes 69 and 70 until full.
        if (playerData[0].sp != playerData[0].spMax)
            core.sendMessage(69, 0, now);
        if (playerData[0].ap != playerData[0].apMax) {
            core.sendMessage(70, 0, now);
        }
        else {
            // With full AP and actions enabled, the skill button turns on when SP is full and the
            // potion button when a potion is held.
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
                // With full AP and actions off, auto mode lets TacticsCpu act for slot 0 through
                // code 208; otherwise actions are enabled.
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
    public boolean canUseItem(int index) {
        // CPUs always roll and the local player only with auto item on; the roll passes 8% of the
        // time, but only slot 0 with an item the helper allows gets true, with AP emptied.
        boolean execute = (index != 0) || systemData.autoItem;
        if (execute && (int)(Math.random()*100) < 8) { // 実行確率 8%
            if (index == 0 && tacticsBossItem.isUseAutoItem(index)) {
                resetAp(index, true);
                return true;
            }
        }
        return false;
    }

    // CPUの行動処理（ホストのみ）
    private void hostAction() {
        // Host only: each living, unfrozen CPU fills SP and AP, and acts through code 208 once AP
        // is full and it is not moving; enemies then act.
        if (playerData == null)
            return;
        long now = java.lang.System.currentTimeMillis();
        for (int i = 1; i < 4; i++) {
            if (!playerData[i].cpu || playerData[i].dead || playerData[i].freezing)
                continue;
            if (playerData[i].sp != playerData[i].spMax) {
                core.sendMessage(69, i, now);
            }
            if (playerData[i].ap != playerData[i].apMax) {
                core.sendMessage(70, i, now);
            }
            else if (!playerData[i].moving) {
                core.sendMessage(208, i);
            }
        }
        enemyHostAction();
    }

    private void updatePlayTime(long now) {
        // Shows mm:ss of play, e.g. 125 seconds gives 02:05; unchanged seconds skip the update.
        int time = (int)((now-systemData.startTime)/1000);
        if (time == systemData.currentTime)
            return;

        systemData.currentTime = time;
        int minute = time/60;
        int second = time-(minute*60);
        String minuteStr = (minute <= 9 ? "0" : "") + minute;
        String secondStr = (second <= 9 ? "0" : "") + second;
        setText("textViewInfo", getString("tcb_play_time") + " " + minuteStr + ":" + secondStr);
    }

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
        // Effects are looked up by raw resource name; empty or null keys are ignored.
        if (sound != null && key != null && !key.isEmpty())
            sound.startSe(getId(key, "raw"), volume);
    }

    private void startSe11() {
        if (sound != null)
            sound.startSe(getId("se11", "raw"), 0.3f);
    }

    private void loopImage() {
        if (playerData == null)
            return;
        for (int i = 0; i < 4; i++) {
            if (playerData[i].dead || playerData[i].freezing) continue;
            // Players cycle four frames from imageStart, e.g. imageStart 4 gives 4, 5, 6, 7, 4.
            int index = playerData[i].imageIndex;
            if (index == playerData[i].imageStart+3) index = playerData[i].imageStart;
            else                                     index++;
            playerData[i].imageIndex = index;
            playerData[i].setImage(index);
        }
        for (int i = 0; i < 3; i++) {
            if (enemyData[i].dead || enemyData[i].freezing) continue;
            // Enemies switch between two frames every 10 ticks, based on timeCounter.
            int image = (systemData.timeCounter%20 < 10) ? enemyData[i].imageIndex1 : enemyData[i].imageIndex2;
            enemyData[i].setImage(image);
        }
    }

    private void checkConnect() {
        long now = java.lang.System.currentTimeMillis();
        for (int i = 1; i < 4; i++) {
            if (playerData[i].cpu || !tacticsUdp.playerData[i].connect) continue;
            // A human with no packet for 30 seconds is treated as disconnected.
            if ((now-tacticsUdp.playerData[i].time) > 1000*30) {
                connectError(i);
            }
        }
    }

    @Override
    public boolean getPlayerConnect(int index) {
        return tacticsUdp.playerData[index].connect;
    }

    @Override
    public void connectError(int index) {
        // All receive flags are set so nothing waits for this player's ready, start or finish.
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

    private void checkPoison() {
        if (systemData.finish || !systemData.host)
            return;
        boolean execute = false;
        for (int i = 0; i < 3; i++) {
            // Poison 1 takes 1% of max HP and 2 takes 2% every 2 seconds, e.g. 9 or 18 for hpMax
            // 900; player 4 and element 4 keep it out of chains and finisher credit.
            if (enemyData[i].dead || enemyData[i].poison == 0) continue;
            execute = true;
            // 毒：最大HPの1%（猛毒は2%）
            setEnemyDamage(i, 4, (int)(enemyData[i].hpMax*0.01f*enemyData[i].poison), 4);
        }
        if (execute)
            startSe("se25", 1.0f);
    }

    public void onClickSwitchAutoMode(View view) {
        // A null view is an internal call (game over, death): no click sound, and the dead check
        // is skipped.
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
                // If AP is already full, the CPU logic acts at once instead of waiting for the
                // next tick.
                if (playerData[0].ap == playerData[0].apMax) {
                    hideMainView();
                    core.sendMessage(208, 0);
                }
            }
        }
    }

    public void onClickSwitchAutoItem(View view) {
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
        // Closes whichever panel is open.
        if (itemView != null && itemView.getVisibility() == View.VISIBLE) {
            showItemView(false);
        }
        if (messageView != null && messageView.getVisibility() == View.VISIBLE) {
            showMessageView(false);
        }
    }

    public void onClickShowItemView(View view) {
        if (systemData == null || !existPlayerData(0) || !systemData.start || systemData.finish || playerData[0].dead)
            return;
        startSe11();
        // Toggles the item panel; opening it closes the chat panel.
        showItemView(!systemData.showItemView);
    }

    private void showItemView(boolean show) {
        if (show) {
            showMessageView(false);
            // The two panels are mutually exclusive: opening one closes the other.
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

    public void onClickSendBattleMessage(View view) {
        // The message number is the suffix of the tapped view's resource name, sent as code 4 and
        // shown locally.
        String name = getResources().getResourceEntryName(view.getId());
        name = Util.getClipString(name, "textViewBattleMessage(.+)");
        tacticsUdp.setPlayerCommand(0, "4=" + name);
        core.sendMessage(37, 0, getString("battle_message" + name));
        showMessageView(false);
    }

    private void setChatMessage(int player) {
        int x = playerData[player].x;
        int y = playerData[player].y;
        // The bubble is three cells wide and centered on the player, shifted in at the edges: x 0
        // starts at 0 and the last column starts two cells left of it. On the top row it shows
        // below the player.
        int left = (x == 0) ? 0 : (x == (systemData.col-1)) ? (systemData.col-1)-2 : x-1;
        int top = (y == 0) ? 1 : y-1;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(systemData.cellWidth*3, (int)(systemData.cellWidth*0.7));
        params.leftMargin = left*systemData.cellWidth;
        params.topMargin = (int)(top*systemData.cellWidth+systemData.cellWidth*0.15f);
        setLayoutParams("textViewChatMessage" + player, params);
    }

    private void showBattleMessage(int player, String message) {
        startSe("se21", 1.0f);
        setChatMessage(player);

        // The bubble fades over 3 seconds and stays hidden after.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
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
        // ボス戦ではCPUは発言しない（TacticsCpu.setType(2)）
    }

    private void recvImageBg(Bitmap bitmap) {
        // Setting loadImageBg records that the background has arrived.
        setImageBitmap("imageViewBackground", bitmap);
        systemData.loadImageBg = true;
    }

    public void onClickFinish(View view) {
        startSe11();
        finish();
    }

    @Override
    public void recvRequest(int requestId, String json, Bitmap bitmap) {
        // Request ids: 1 background, 3 online count, 5 map JSON, 10 to 13 player status, 20 to 22
        // enemy images.
        switch (requestId) {
            case 1: // JPEG
                recvImageBg(bitmap);
                break;
            case 3: // ONLINE_COUNT
                // Only the reply "1" starts READY; any other reply waits for the next online count
                // request.
                if ("1".equals(json)) {
                    hideStartView();
                }
                break;
            case 5: // MAP
                recvJsonMap(json);
                break;
            case 10: // ユーザー情報
            case 11:
            case 12:
            case 13:
                recvJson(requestId, json);
                break;
            case 20: // 敵画像
            case 21:
            case 22:
                recvImageEnemy(requestId-20, bitmap);
                break;
        }
    }

    @Override
    public void recvMessage(Message msg) {
        // After remove() core is null, so messages posted before destruction are ignored.
        if (core == null) return;
        switch (msg.what) {
            case 4: // プレイヤー作成
                setPlayerView(msg.arg1);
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
            case 13: // ボム
                bombStart(msg.arg1, msg.arg2);
                break;
            case 14: // 落とし穴
                pitfallStart(msg.arg1, msg.arg2);
                break;
            case 15: // SP攻撃終了
                mainView.player[msg.arg1][3] = 0;
                mainView.showSkill[msg.arg1] = false;
                mainView.drawCanvas();
                break;
            case 16: // 敵の範囲攻撃
                fireEnemyAttack();
                break;
            case 17: // 敵の範囲攻撃終了
                clearEnemyAttack();
                break;
            case 25: // プレイヤー方向設定
                setPlayerDirection(msg.arg1, msg.arg2);
                break;
            case 30: // ダメージボード表示
                showPlayerDamage(msg.arg1, msg.arg2);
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
                showEnemyChain(msg.arg1, msg.arg2, (Integer)msg.obj);
                break;
            case 37: // 発言表示処理
                showBattleMessage(msg.arg1, (String)msg.obj);
                break;
            case 43: // 特殊エフェクト（枠）非表示
                hideEffectBg(msg.arg1);
                break;
            case 53: // 同期移動
                recvSyncDataAfter(msg.arg1, msg.arg2, (Integer)msg.obj);
                break;
            case 54: // ゲーム描写
                mainView.drawCanvas();
                break;
            case 59: // AP表示更新
                progressViewAp[msg.arg1].setProgress(playerData[msg.arg1].ap, 0);
                break;
            case 60: // ダメージ処理
                setPlayerDamage(msg.arg1, msg.arg2, (Integer)msg.obj);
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
            case 67: // 敵の回避
                showEnemyFend(msg.arg1);
                break;
            case 68: // プレイヤーの回避
                showPlayerFend(msg.arg1);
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
            case 74: // CPUの重なりチェック
                tacticsCpu.checkOverlap(msg.arg1, true);
                break;
            case 85:
                hideEffectFront();
                break;
            case 101: // READY/GO表示
                showReadyGo(msg.arg1);
                break;
            case 102:
                startGame();
                break;
            case 104:
                changeAdvice(msg.arg1);
                break;
            case 105: // ゲーム終了
                showGameOver(msg.arg1);
                break;
            case 106:
                showGameOverFinish(msg.arg1, msg.arg2);
                break;
            case 107:
                updateCountDown();
                break;
            case 109:
                showDialogBootError();
                break;
            case 111:
                setContent();
                break;
            case 112:
                setupView();
                break;
            case 113:
                setupData();
                break;
            case 118:
                showAdvice();
                break;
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
                blinkEnemyAttack();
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
            case 300:
                tacticsBossItem.sendDataItem(msg.arg1);
                break;
            case 302:
                useItemBreakAfter(msg.arg1, msg.arg2, (Integer)msg.obj);
                break;
            case 303:
                systemData.itemLock = false;
                break;
            case 1001:
                recvPlayerCommandAfter(msg.arg1, (String)msg.obj);
                break;
            case 1002:
                recvEnemyCommandAfter(msg.arg1, (String)msg.obj);
                break;
            case 1003:
                recvSystemCommandAfter((String)msg.obj);
                break;
            case 1004:
                recvPlayerHpAfter(msg.arg1, msg.arg2);
                break;
            case 1005:
                recvEnemyHpAfter(msg.arg1, msg.arg2);
                break;
        }
    }

    private static class TimerHandler extends Handler {
        private WeakReference<TacticsBossActivity> reference;
        private TimerHandler(TacticsBossActivity activity) {
            reference = new WeakReference<TacticsBossActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // Only a weak reference is held, so a pending tick does not keep the activity alive,
            // and the loop ends once it is collected.
            TacticsBossActivity activity = (reference != null) ? reference.get() : null;
            if (activity == null) return;
            activity.timerProcess();
            // Each tick schedules the next one 50 ms later; stopTimer removes that pending message
            // to stop the loop.
            sendMessageDelayed(obtainMessage(), 50);
        }
    }

}
