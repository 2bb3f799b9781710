/*
 * Runs a four-seat team battle on a grid map. Seats 0 and 1 form one side and seats 2 and 3 the
 * other; seat 0 is the local device's player. Startup is staged through message codes that
 * recvMessage handles in order: 111 inflates the layout, 112 sizes the views, 113 builds the
 * players. Replies from recvRequest then bring in the map and each player's status JSON, and the
 * timer starts once all status replies are in. A 50 ms TimerHandler tick drives AP and SP refill,
 * CPU turns, poison, sprite frames and UDP sends. Only the host applies HP changes and
 * special-area effects and broadcasts them as "="-separated commands through TacticsUdp; guests
 * apply what they receive.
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
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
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
 * Implements the callback interfaces of the CPU, UDP, main view, item and result helpers, so each
 * helper built with `this` calls back into this activity.
 */
public class TacticsGroupActivity extends BattleActivity implements Core2.CoreInterface, BattleResult.ResultInterface,
        TacticsCpu.CpuInterface, TacticsUdp.UdpInterface, TacticsCorpsMainView.MainViewInterface,
        BattleItem.ItemInterface, TacticsInterface {

    /**
     * Ticks every 50 ms once startTimer runs; remove() stops it and drops the reference.
     */
    private TimerHandler timerHandler;
    /**
     * Created only in setItemButton, after every status JSON has arrived, so item handlers depend
     * on that step having run.
     */
    private BattleItem battleItem;
    private TacticsCpu tacticsCpu;
    private TacticsUdp tacticsUdp;
    /**
     * Holds the map grid and the match state; remove() sets it to null, which is why several
     * handlers check it before use.
     */
    private TacticsSystemData systemData;
    private BattleResult battleResult;
    private SoundLite sound;

    /**
     * Message and request dispatcher; recvMessage returns at once after remove() sets this field
     * to null.
     */
    private Core2 core;
    private BattleGameStart gameStart;
    private BattleGameOver gameOver;
    private TacticsCorpsMainView mainView;
    /**
     * Indexed by seat, not by launch order: 0 is the local player, 1 its teammate, 2 and 3 the
     * opposing side. tacticsUdp.getIndex converts a user id into one of these seats.
     */
    private TacticsPlayerData[] playerData = new TacticsPlayerData[4];

    /**
     * AP and HP bars per seat; the single skill bar below belongs to seat 0.
     */
    private CustomProgressView[] progressViewAp = new CustomProgressView[4];
    private CustomProgressView[] progressViewHp = new CustomProgressView[4];
    private CustomProgressView progressViewSkill;

    /**
     * Per-seat shake played on damage and chain hits.
     */
    private AnimationSet[] animationShakePlayer = new AnimationSet[4];
    /**
     * Frame animations built by setAnimationDrawable: slots 0 and 1 are full-screen background
     * effects, slot 2 is the one-shot hearts shown on a potion target.
     */
    private AnimationDrawable[] animationDrawable = new AnimationDrawable[3];

    /**
     * Per-seat pop-up animator shared by the damage, heal, miss and chain texts.
     */
    private ObjectAnimator[] animatorDamagePlayer = new ObjectAnimator[4];
    private ObjectAnimator animatorSpot;
    private ObjectAnimator animatorLimitTime;
    /**
     * Seat shown in the "Other" status panel, or -1 before setStatusView sets it; updatePlayerHp
     * and setPlayerChange refresh that panel only for this seat.
     */
    private int otherStatusIndex = -1;

    /**
     * Keeps the screen on, builds the match data and the dispatcher, then sends code 111 so layout
     * inflation runs through recvMessage instead of inside onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.log("TacticsGroup: onCreate()");
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        systemData = new TacticsSystemData();
        core = new Core2(this);
        core.sendMessage(111);
    }

    /**
     * On success sends 112 before 113, so setupView sizes the views before setupData builds the
     * players. If inflation throws a RuntimeException, it sends 111 again after 1000 ms and
     * retries.
     */
    private void setContent() {
        try {
            setContentView(getId("activity_tactics_group", "layout"));
            core.sendMessage(112);
            core.sendMessage(113);
        } catch(RuntimeException e) {
            core.sendMessageDelayed(111, 1000);
        }
    }

    // 戻るボタン禁止
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false for the back key keeps the battle screen open; every other key goes to
        // the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return(false);
        }
        return(super.onKeyDown(keyCode, event));
    }

    protected void onResume() {
        super.onResume();
        Util.log("TacticsGroup: onResume()");
        // setupSound returns early once sound exists, so later resumes do not reload the sound
        // effects.
        setupSound();
    }

    protected void onPause() {
        super.onPause();
        Util.log("TacticsGroup: onPause()");
    }

    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Util.log("TacticsGroup: onUserLeaveHint()");
    }

    protected void onDestroy() {
        super.onDestroy();
        Util.log("TacticsGroup: onDestroy()");
        // Releases helpers, bitmaps and view references before forcing finalization and a GC.
        remove();
        System.runFinalization();
        System.gc();
    }

    /**
     * Linear search that returns the first position holding value. When nothing matches, the
     * result is 0, the same as a match at the head. For example, [7, 3, 9] with 9 gives 2.
     */
    private int getArrayRank(ArrayList<Integer> array, int value) {
        int returnRank = 0;
        int listSize = array.size();
        for(int i = 0; i < listSize; i++) {
            if(value == array.get(i)) {
                returnRank = i;
                break;
            }
        }
        return(returnRank);
    }

    private boolean existPlayerData(int playerIndex) {
        // True only when both the array and the seat exist; the public getters below use it to
        // return defaults once remove() has cleared the data.
        return(playerData != null && playerData[playerIndex] != null);
    }

    private void remove() {
        // core is cleared first, so any message still pending is ignored by recvMessage while the
        // rest is torn down.
        if(core != null) {
            core.remove();
            core = null;
        }
        if(timerHandler != null) {
            stopTimer();
            timerHandler = null;
        }
        if(tacticsCpu != null) {
            tacticsCpu.remove();
            tacticsCpu = null;
        }
        if(tacticsUdp != null) {
            tacticsUdp.remove();
            tacticsUdp = null;
        }
        if(battleItem != null) {
            battleItem.remove();
            battleItem = null;
        }
        if(battleResult != null) {
            battleResult.remove();
            battleResult = null;
        }
        if(sound != null) {
            sound.remove();
            sound = null;
        }
        if(systemData != null) {
            systemData.remove();
            systemData = null;
        }
        if(mainView != null) {
            mainView.remove();
            mainView = null;
        }
        gameOver = null;
        // Per-seat views and animators are cleared inside the loop before the arrays themselves
        // are set to null below.
        if(playerData != null) {
            for(int i = 0; i < 4; i++) {
                if(playerData[i] != null) {
                    playerData[i].remove();
                    playerData[i] = null;
                }
                if(progressViewAp[i] != null) {
                    progressViewAp[i].setBackground(null);
                    progressViewAp[i] = null;
                }
                if(progressViewHp[i] != null) {
                    progressViewHp[i].setBackground(null);
                    progressViewHp[i] = null;
                }
                animationShakePlayer[i] = null;
                animatorDamagePlayer[i] = null;
            }
        }
        playerData = null;
        progressViewAp = null;
        progressViewHp = null;
        progressViewSkill = null;
        animatorSpot = null;
        animatorLimitTime = null;
        animationShakePlayer = null;
        animatorDamagePlayer = null;

        removeImage("imageViewBackground");
        removeImage("imageViewPlayer0");
        removeImage("imageViewPlayer1");
        removeImage("imageViewPlayer2");
        removeImage("imageViewPlayer3");
    }

    private void setupView() {
        // Reads the display size saved under "frame" (0 when missing). On tablets the width
        // becomes height × 10 / 16 and the root is centered at that width; a 1600 px height gives
        // 1000 px.
        SharedPreferences sp = getSharedPreferences("frame", MODE_PRIVATE);
        int displayWidth = sp.getInt("displayWidth", 0);
        int displayHeight = sp.getInt("displayHeight", 0);
        Context context = getApplicationContext();
        if(Util.isTablet(context)) {
            displayWidth = (int)((float)displayHeight / 16.0f * 10.0f);
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(displayWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            lp1.gravity = Gravity.CENTER;
            setLayoutParams("linearLayoutRoot", lp1);
        }

        // One cell is the display width divided by the column count, truncated; for example, 1080
        // px over 9 columns gives 120 px.
        systemData.cellWidth = (int)((float)displayWidth / 1.0f / (float)systemData.col);
        // The map uses the truncated cell, so it can be a few pixels narrower than the display.
        // The remainder is split as the left margin below: 1000 px over 9 columns gives 111 px
        // cells, a 999 px map and a 0 px margin.
        int mapWidth = systemData.cellWidth * systemData.col;
        int mapHeight = systemData.cellWidth * systemData.row;
        mainView = (TacticsCorpsMainView)getView("mainView");
        mainView.setInterface(this);
        mainView.cell = systemData.cellWidth;

        RelativeLayout relativeLayoutLoading = (RelativeLayout)getView("relativeLayoutLoading");
        if(relativeLayoutLoading != null) {
            gameStart = new BattleGameStart(this);
            gameStart.showGameStart(relativeLayoutLoading, getLocalClassName(), 4);
        }
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(mapWidth, mapHeight);
        int missMarginX = (int)((float)(displayWidth - mapWidth) * 0.5f);
        ll.leftMargin = missMarginX;
        setLayoutParams("relativeLayoutMain", ll);
        RelativeLayout.LayoutParams rlEffect = new RelativeLayout.LayoutParams(mapWidth, mapWidth);
        rlEffect.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams("imageViewEffectFront", rlEffect);

        // The message panel height is 350/800 of the width; 1080 px gives 472 px.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)((float)displayWidth / 800.0f * 350.0f));
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams("frameLayoutBattleMessage", rl);
        RelativeLayout.LayoutParams rlLimitTime = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
        rlLimitTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setLayoutParams("textViewLimitTime", rlLimitTime);
        // The special-area start text sits 2.5 cells below the top of its parent.
        int marginTopY = (int)((systemData.cellWidth * 2.5f));
        RelativeLayout.LayoutParams rlStart = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlStart.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlStart.topMargin = marginTopY;
        setLayoutParams("textViewSpotStart", rlStart);
        int marginBottomY = Util.dipToPx(context, 10);
        RelativeLayout.LayoutParams rlUseItemError = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlUseItemError.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlUseItemError.addRule(RelativeLayout.ABOVE, getId("frameLayoutBattleItem", "id"));
        rlUseItemError.bottomMargin = marginBottomY;
        setLayoutParams("textViewUseItemError", rlUseItemError);
        RelativeLayout.LayoutParams rlEnd = new RelativeLayout.LayoutParams((int)((float)systemData.cellWidth * 2.5f), RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlEnd.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlEnd.addRule(RelativeLayout.ABOVE, getId("textViewWinPoint", "id"));
        setLayoutParams("imageViewEndButton", rlEnd);

        // Eight shot bitmaps: two frames each for facings 0, 90, 180 and 270, stored in that
        // order.
        mainView.bitmaps[0] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_0_1", "drawable"));
        mainView.bitmaps[1] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_0_2", "drawable"));
        mainView.bitmaps[2] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_90_1", "drawable"));
        mainView.bitmaps[3] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_90_2", "drawable"));
        mainView.bitmaps[4] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_180_1", "drawable"));
        mainView.bitmaps[5] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_180_2", "drawable"));
        mainView.bitmaps[6] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_270_1", "drawable"));
        mainView.bitmaps[7] = BitmapFactory.decodeResource(getResources(), getId("tcb_shot_270_2", "drawable"));
        // Column 2 of mainView.player holds each seat's facing angle; all four seats start at 180,
        // the same value moveSelf uses for a downward step.
        mainView.player[0][2] = 180;
        mainView.player[1][2] = 180;
        mainView.player[2][2] = 180;
        mainView.player[3][2] = 180;

        // setAnimation looks up the damage texts and the spot text by id, so it must run after the
        // layout set in setContent.
        setAnimation();
        ImageView imageView = (ImageView)getView("imageViewGameOver");
        gameOver = new BattleGameOver(this);
        gameOver.setImageViewGameOver(imageView, displayWidth);
        // The game-over effect layer starts fully transparent.
        setAlpha("linearLayoutEffect", 0.0f);
    }

    private void setupData() {
        // Reads match settings from the launching Intent and requests the map. It then assigns
        // seats and the host, and finally requests status JSON for each human seat.
        Intent intent = getIntent();
        int gameSetting2 = intent.getIntExtra("gameSetting2", 0);
        String mapJson = "http://app.example/udp/team/data/map";
        // Pads the map number to two digits (5 becomes "05", 12 stays "12"). The reply to request
        // id 5 is handled by recvJsonMap.
        String num = (gameSetting2 <= 9 ? "0" + gameSetting2 : String.valueOf(gameSetting2));
        mapJson = mapJson + "_vs_" + num + ".json";
        core.sendRequest(5, mapJson); // マップ情報

        // These arrays follow the launcher's order; userId[0] is mapped to seat 0 below, the local
        // seat.
        int[] userId = intent.getIntArrayExtra("userId");
        int[] userHp = intent.getIntArrayExtra("userHp");
        int[] port = intent.getIntArrayExtra("port");
        String[] localIp = intent.getStringArrayExtra("localIp");
        String[] globalIp = intent.getStringArrayExtra("globalIp");
        systemData.gameSetting = intent.getIntExtra("gameSetting", 0);
        systemData.winPoint = intent.getIntExtra("winPoint", 0);
        // When the extras are absent, the defaults are win points enabled (1), 5 points for
        // odd-numbered items and 50 for even-numbered ones.
        systemData.winPointEnable = intent.getIntExtra("winPointEnable", 1);
        systemData.itemPointW = intent.getIntExtra("itemPointW", 5);
        systemData.itemPointS = intent.getIntExtra("itemPointS", 50);
        systemData.gunId = intent.getIntExtra("gunId", 0);
        systemData.enemyGunId = intent.getIntExtra("enemyGunId", 0);

        tacticsCpu = new TacticsCpu(this);
        // Both helpers receive type 4, the same number this class passes to showGameStart,
        // BattleItem.setType and sendResult.
        tacticsCpu.setType(4);
        tacticsUdp = new TacticsUdp(this);
        tacticsUdp.setType(4);

        for(int i = 0; i < 4; i++) {
            playerData[i] = new TacticsPlayerData();
        }

        // HPの高い順（同じならIDの大きい順）に並べる
        ArrayList<Integer> hps = new ArrayList<Integer>();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<Integer> ranks = new ArrayList<Integer>();
        hps.add(userHp[0]);
        ids.add(userId[0]);
        ranks.add(0);
        // Builds hps, ids and ranks by insertion, ordered by HP descending with ties broken by the
        // larger id. Each later entry chooses a slot add among the entries already placed; add
        // stays 0 when the entry beats the current head.
        for(int i = 1; i < 4; i++) {
            int hp = userHp[i];
            int id = userId[i];
            int add = 0;
            // Worked case with HPs 100, 200, 150, 50 and distinct ids. 200 beats the head and goes
            // to slot 0, giving [200, 100]. 150 is below 200 but above 100, so add is 1: [200,
            // 150, 100]. 50 beats none, so add is 3: [200, 150, 100, 50].
            if(hp < hps.get(0) || (hp == hps.get(0) && id < ids.get(0))) {
                if(i == 1) {
                    add = 1;
                } else if(i == 2) {
                    add = (hp > hps.get(1) || (hp == hps.get(1) && id > ids.get(1))) ? 1 : 2;
                } else {
                    if(hp > hps.get(1) || (hp == hps.get(1) && id > ids.get(1))) {
                        add = 1;
                    } else if(hp > hps.get(2) || (hp == hps.get(2) && id > ids.get(2))) {
                        add = 2;
                    } else {
                        add = 3;
                    }
                }
            }
            hps.add(add, userHp[i]);
            ids.add(add, userId[i]);
            ranks.add(add, i);
        }
        // Splits the sorted ids into empty slots (id ≤ 0, played as CPU) and human ids; both lists
        // keep the HP order.
        ArrayList<Integer> emptyIds = new ArrayList<Integer>();
        ArrayList<Integer> userIds = new ArrayList<Integer>();
        int cpuCount = 0;
        int userCount = 0;
        for(int i = 0; i < 4; i++) {
            Util.log("TacticsGroup: HP: " + hps.get(i) + " ID: " + ids.get(i));
            int id = ids.get(i);
            if(id <= 0) {
                cpuCount++;
                emptyIds.add(id);
            } else {
                userCount++;
                userIds.add(id);
            }
        }
        systemData.cpuCount = cpuCount;
        systemData.userCount = userCount;
        // Registers each id with its launch position first. With two to four humans, the branches
        // below call setHashMap again to place ids into seats 1 to 3 by rank; with one human,
        // launch order stands.
        tacticsUdp.setHashMap(userId[0], 0);
        tacticsUdp.setHashMap(userId[1], 1);
        tacticsUdp.setHashMap(userId[2], 2);
        tacticsUdp.setHashMap(userId[3], 3);
        Util.log("TacticsGroup: cpuCount: " + cpuCount + " userCount: " + userCount);

        // Two humans: the other human is placed in seat 2 on the opposing side, and the two empty
        // ids fill seats 1 and 3, so each side has one human and one CPU. Which empty id goes
        // where depends on whether the local user ranks first.
        if(userCount == 2) {
            int rank = getArrayRank(userIds, userId[0]);
            if(rank == 0) {
                tacticsUdp.setHashMap(emptyIds.get(1), 1);
                tacticsUdp.setHashMap(userIds.get(1), 2);
                tacticsUdp.setHashMap(emptyIds.get(0), 3);
            } else {
                tacticsUdp.setHashMap(emptyIds.get(0), 1);
                tacticsUdp.setHashMap(userIds.get(0), 2);
                tacticsUdp.setHashMap(emptyIds.get(1), 3);
            }
        } else if(userCount == 3) {
            int rank = getArrayRank(userIds, userId[0]);
            if(rank == 0) {
                tacticsUdp.setHashMap(userIds.get(2), 1);
                tacticsUdp.setHashMap(userIds.get(1), 2);
                tacticsUdp.setHashMap(emptyIds.get(0), 3);
            } else if(rank == 1) {
                tacticsUdp.setHashMap(emptyIds.get(0), 1);
                tacticsUdp.setHashMap(userIds.get(0), 2);
                tacticsUdp.setHashMap(userIds.get(2), 3);
            } else {
                tacticsUdp.setHashMap(userIds.get(0), 1);
                tacticsUdp.setHashMap(userIds.get(1), 2);
                tacticsUdp.setHashMap(emptyIds.get(0), 3);
            }
        } else if(userCount == 4) {
            int rank = getArrayRank(userIds, userId[0]);
            if(rank == 0) {
                tacticsUdp.setHashMap(ids.get(3), 1);
                tacticsUdp.setHashMap(ids.get(1), 2);
                tacticsUdp.setHashMap(ids.get(2), 3);
            } else if(rank == 1) {
                tacticsUdp.setHashMap(ids.get(2), 1);
                tacticsUdp.setHashMap(ids.get(0), 2);
                tacticsUdp.setHashMap(ids.get(3), 3);
            } else if(rank == 2) {
                tacticsUdp.setHashMap(ids.get(1), 1);
                tacticsUdp.setHashMap(ids.get(0), 2);
                tacticsUdp.setHashMap(ids.get(3), 3);
            } else {
                tacticsUdp.setHashMap(ids.get(0), 1);
                tacticsUdp.setHashMap(ids.get(1), 2);
                tacticsUdp.setHashMap(ids.get(2), 3);
            }
        }

        // Writes each launch slot into the seat getIndex returns for its id. Ids ≤ 0 become CPU
        // dummies; human ids count toward playerCountMax and have their port and addresses
        // registered with TacticsUdp.
        for(int i = 0; i < 4; i++) {
            int userId2 = userId[i];
            int index = tacticsUdp.getIndex(userId2);
            playerData[index].userId = userId2;
            if(userId2 <= 0) {
                playerData[index].dummyData = true;
                playerData[index].cpu = true;
                tacticsUdp.setCpuData(index);
            } else {
                systemData.playerCountMax++;
                tacticsUdp.setPlayerData(index, port[i], localIp[i], globalIp[i]);
            }
        }

        // With three CPU seats the local device hosts and is marked as already started and
        // connected, so no peer handshake is awaited.
        if(cpuCount == 3) {
            systemData.cpu = true;
            systemData.host = true;
            systemData.hostId = playerData[0].userId;
            systemData.hostIndex = 0;
            tacticsUdp.recvStart = true;
            tacticsUdp.recvConnect = true;

        } else {
            setHostId();
        }

        setHostLabel();

        // The first opposing seat is the initial enemy target.
        playerData[0].targetEnemy = 2;
        for(int i = 0; i < 4; i++) {
            // Status JSON is requested only for human seats, with request id 10 + seat so recvJson
            // can recover the seat; seat 0's request adds an own flag.
            if(!playerData[i].dummyData) {
                String json = "http://app.example/api/status_get.php?json=on&game=1&flg=group&id=";
                json += playerData[i].userId;
                if(i == 0) json += "&own=yes";
                core.sendRequest(10 + i, json);
            }
        }
    }

    private void setHostId() {
        // Seats that are CPU or not connected are counted in error and keep 0 in startIds. After
        // sorting, those zeros come first and are skipped, so the host is the smallest id among
        // connected humans. For example, connected ids 40, 12 and 25 sort to [0, 12, 25, 40]: host
        // 12, and a local id of 40 is a guest. With exactly three seats excluded, the device falls
        // back to CPU mode and hosts.
        systemData.hostId = playerData[0].userId;
        systemData.hostIndex = 0;
        int[] startIds = new int[4];
        int error = 0;
        for(int i = 0; i < 4; i++) {
            if(playerData[i].cpu || !tacticsUdp.playerData[i].connect) {
                error++;
            } else {
                startIds[i] = playerData[i].userId;
            }
        }
        if(error != 3) {
            Arrays.sort(startIds);
            int hostId = 0;
            for(int i = 0; i < 4; i++) {
                if(startIds[i] != 0) {
                    hostId = startIds[i];
                    break;
                }
            }
            boolean host = playerData[0].userId <= hostId;
            systemData.host = host;
            systemData.hostId = hostId;
            systemData.hostIndex = tacticsUdp.getIndex(hostId);
        } else {
            systemData.cpu = true;
            systemData.host = true;
        }
    }

    private void setHostLabel() {
        // Copies the host flag and host id into TacticsUdp and shows Host or Guest; connectError
        // calls this again after a host disconnect.
        tacticsUdp.host = systemData.host;
        tacticsUdp.hostId = systemData.hostId;
        setText("textViewGameSetting", "　" + (systemData.host ? "Host" : "Guest"));
    }

    private void recvJson(int id, String json) {
        // Subtracting 10 undoes the request id chosen in setupData. Each reply is parsed, given 50
        // through setDamageLimitCorps and setApMax, and its HP is mirrored for UDP. Because the
        // check uses ==, recvJsonPost runs only on the reply that brings the count to
        // playerCountMax.
        int index = id - 10;
        if(playerData != null && playerData[index] != null) {
            playerData[index].parseJson(json);
            playerData[index].setDamageLimitCorps(50);
            playerData[index].setApMax(50);
            tacticsUdp.playerData[index].hp = playerData[index].hp;

            systemData.playerCount++;
            if(systemData.playerCount == systemData.playerCountMax) {
                recvJsonPost();
            }
        }
    }

    // すべてのjsonを読み込み後
    private void recvJsonPost() {
        // Dummy stats are built only when some seat is a CPU. Code 4 per seat runs setPlayerView,
        // and the status panels open on seat 0 and the first enemy. CPU-only matches hide the
        // loading view at once; otherwise the UDP loop starts and the loading view stays until
        // code 115, or a request 3 reply of "1", calls hideStartView.
        if(systemData.playerCountMax != 4) setDummyData();
        for(int i = 0; i < 4; i++) {
            core.sendMessage(4, i);
        }
        setStatusView(0, true);
        setStatusView(2, true);
        setButtonView();
        setPlayerConnect();

        startTimer();
        setItemButton();
        if(systemData.cpu) {
            hideStartView();
        } else {
            tacticsUdp.startRecvLoop();
        }
    }

    private void setDummyData() {
        // CPU stats come from the humans' average max HP. param is (int)average × 0.33, truncated;
        // for humans with 300 and 200 HP the average is 250, so param is 82, each CPU gets str,
        // def and agi of 82, and its HP is 246.
        int totalHp = 0;
        for(int i = 0; i < 4; i++) {
            if(!playerData[i].dummyData) {
                totalHp += playerData[i].hpMax;
            }
        }
        int param = (int)((int)((float)totalHp / (float)systemData.playerCountMax) * 0.33f);
        for(int i = 0; i < 4; i++) {
            if(playerData[i].dummyData) {
                playerData[i].name = "CPU" + playerData[i].userId;
                playerData[i].str = param;
                playerData[i].def = param;
                playerData[i].agi = param;
                playerData[i].hp = param * 3;
                playerData[i].hpMax = playerData[i].hp;
                setCpuImage(i);
                playerData[i].setDamageLimitCorps(50);
                playerData[i].setApMax(50);
            }
        }
    }

    // CPUキャラデータ生成
    private void setCpuImage(int playerIndex) {
        // Picks a character 1–23 and a variant 1–2 and stores them as "id-sub", the format
        // setPlayerImage splits on "-".
        int id = (int)(Math.random() * 23.0) + 1;
        int sub = (int)(Math.random() * 2) + 1;
        playerData[playerIndex].charId = id + "-" + sub;
    }

    public String getSendDataStart() {
        // Start packet: ":0:" followed by userId/x/y: for each seat in seat order; a seat with id
        // 12 at (3,4) adds "12/3/4:".
        StringBuilder sb = new StringBuilder(128);
        sb.append(":0:");
        for(int i = 0; i < 4; i++) {
            sb.append(playerData[i].userId);
            sb.append("/");
            sb.append(playerData[i].x);
            sb.append("/");
            sb.append(playerData[i].y);
            sb.append(":");
        }
        return(sb.toString());
    }

    public void recvStart() {
        // UDP callbacks only send codes, so the actual work runs inside recvMessage; 115 hides the
        // start view.
        core.sendMessage(115);
    }

    public void recvSyncData(int playerIndex, int x, int y) {
        // Code 53 moves the seat with kind 8, which takes no animation time.
        core.sendMessage(53, playerIndex, x, Integer.valueOf(y));
    }

    public void recvPlayerHp(int playerIndex, int recvHp) {
        // Unchanged HP is dropped here, so recvPlayerHpAfter sees only real changes.
        if(recvHp == playerData[playerIndex].hp) return;
        core.sendMessage(1004, playerIndex, recvHp);
    }

    private void recvPlayerHpAfter(int playerIndex, int recvHp) {
        // The difference picks the pop-up: HP 120 receiving 90 shows 30 damage, sets HP to 90 and
        // lets updatePlayerHp handle the bar and any death.
        if(recvHp < playerData[playerIndex].hp) {
            showPlayerDamage(playerIndex, playerData[playerIndex].hp - recvHp);
        } else if(recvHp > playerData[playerIndex].hp) {
            showPlayerHeal(playerIndex, recvHp - playerData[playerIndex].hp);
        } else {
            return;
        }
        playerData[playerIndex].hp = recvHp;
        updatePlayerHp(playerIndex);
    }

    public void recvPlayerAp(int playerIndex, int recvAp) {
        // AP is stored directly; code 59 only redraws the bar.
        if(recvAp == playerData[playerIndex].ap) return;
        playerData[playerIndex].ap = recvAp;
        core.sendMessage(59, playerIndex);
    }

    public void recvPlayerCommand(int playerIndex, String code) {
        // Player commands have the form "code=arg=…" and are parsed in recvPlayerCommandAfter
        // through code 1001.
        core.sendMessage(1001, playerIndex, code);
    }

    public void recvPlayerCommandAfter(int playerIndex, String code) {
        if(code == null || code.isEmpty()) return;
        try {
            // A limit of -1 keeps trailing empty fields, so field positions stay fixed. A bad
            // number or a missing field throws a RuntimeException that is logged and drops the
            // command; unknown codes are ignored. The codes match the strings this class builds: 7
            // move, 0 attack, 1 cannon, 5 item, 3 potion, 4 chat, 12 turn, 2 skill, 8 warp, 10
            // missed attack.
            String[] s = code.split("=", -1);
            int command = Integer.parseInt(s[0]);
            switch(command) {
                case 7:
                    recvPlayerMove(playerIndex, s);
                    break;
                case 0:
                    recvPlayerAttack(playerIndex, s);
                    break;
                case 1:
                    cannonStart(playerIndex, Integer.parseInt(s[1]), Integer.parseInt(s[2]));
                    break;
                case 5:
                    recvPlayerItem(playerIndex, s);
                    break;
                case 3:
                    // The potion target arrives as a user id and is converted to a seat.
                    usePotion(playerIndex, tacticsUdp.getIndex(Integer.parseInt(s[1])));
                    break;
                case 4:
                    showBattleMessage(playerIndex, getString("battle_message" + s[1]));
                    break;
                case 12:
                    setPlayerDirection(playerIndex, Integer.parseInt(s[1]));
                    break;
                case 2:
                    useSkill(playerIndex, Integer.parseInt(s[1]));
                    break;
                case 8:
                    recvPlayerWarp(playerIndex, s);
                    break;
                case 10:
                    setPlayerDirection(playerIndex, Integer.parseInt(s[1]));
                    showPlayerFend(tacticsUdp.getIndex(Integer.parseInt(s[2])));
                    break;
            }
        } catch(RuntimeException e) {
            e.printStackTrace();
            Util.log("TacticsGroup: recvPlayerCommand: " + code);
        }
    }

    private void recvPlayerAttack(int playerIndex, String[] s) {
        // 与えたダメージを加算
        int damage = Integer.parseInt(s[1]);
        int targetPlayer = tacticsUdp.getIndex(Integer.parseInt(s[3]));
        setPlayerDirection(playerIndex, Integer.parseInt(s[2]));
        playerData[playerIndex].damagePoint += damage;
        if(systemData.host) setPlayerDamage(targetPlayer, damage, playerIndex);
    }

    private void recvPlayerItem(int playerIndex, String[] s) {
        // The format is "5=itemCode=firstTargetId=secondTargetId"; the code is cleared from the
        // user's slots before the item runs.
        int itemId = battleItem.itemCodeToId(s[1]);
        int firstTarget = tacticsUdp.getIndex(Integer.parseInt(s[2]));
        int secondTarget = tacticsUdp.getIndex(Integer.parseInt(s[3]));
        playerData[playerIndex].resetItemCode(s[1]);
        battleItem.setTarget(playerIndex, firstTarget, secondTarget);
        battleItem.useItem(playerIndex, itemId);
    }

    private void recvPlayerMove(int playerIndex, String[] s) {
        // The format is "7=x=y=direction", as built by setPlayerMove.
        int x = Integer.parseInt(s[1]);
        int y = Integer.parseInt(s[2]);
        setPlayerDirection(playerIndex, Integer.parseInt(s[3]));
        movePlayer(playerIndex, x, y, 7);
    }

    private void recvPlayerWarp(int playerIndex, String[] s) {
        // The warp is instant; code 33 shows the player again after 300 ms, undoing the hide in
        // circleStart.
        movePlayer(playerIndex, Integer.parseInt(s[1]), Integer.parseInt(s[2]), 8);
        core.sendMessageDelayed(33, playerIndex, 300);
    }

    public void recvSystemCommand(int playerIndex, String code) {
        // The sender seat is not used; the code is handled through 1003.
        core.sendMessage(1003, code);
    }

    private void recvSystemCommandAfter(String code) {
        // Codes 1 and 3 lay out special areas. Code 2 applies an effect
        // ("2=special=count=area=isShow"), code 4 shows a chain ("4=userId=count=damage"), and
        // code 6 pushes a seat to x,y with move kind 6.
        if(code == null || code.isEmpty()) return;
        try {
            String[] s = code.split("=", -1);
            int command = Integer.parseInt(s[0]);
            switch(command) {
                case 1:
                    recvSpecialArea(code);
                    break;
                case 2:
                    showSpecial(Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]), Integer.parseInt(s[4]));
                    break;
                case 4:
                    showPlayerChain(tacticsUdp.getIndex(Integer.parseInt(s[1])), Integer.parseInt(s[2]), Integer.parseInt(s[3]));
                    break;
                case 6:
                    movePlayer(tacticsUdp.getIndex(Integer.parseInt(s[1])), Integer.parseInt(s[2]), Integer.parseInt(s[3]), 6);
                    break;
                case 3:
                    recvSpecialArea(code);
                    break;
            }
        } catch(RuntimeException e) {
            e.printStackTrace();
            Util.log("TacticsGroup: recvSystemCommand: " + code);
        }
    }

    // ###########################################################################

    public void setStatusView(int playerIndex, boolean scale) {
        // Seat 0 fills the Self panel; any other seat fills the Other panel and sets
        // otherStatusIndex.
        String imageViewStatus;
        String textViewStatusName;
        String textViewStatusHp;
        String textViewStatus;
        if(playerIndex == 0) {
            imageViewStatus = "imageViewStatusSelf";
            textViewStatusName = "textViewStatusSelfName";
            textViewStatusHp = "textViewStatusSelfHp";
            textViewStatus = "textViewStatusSelf";
        } else {
            imageViewStatus = "imageViewStatusOther";
            otherStatusIndex = playerIndex;
            textViewStatusName = "textViewStatusOtherName";
            textViewStatusHp = "textViewStatusOtherHp";
            textViewStatus = "textViewStatusOther";
        }
        String chara1 = playerData[playerIndex].name;
        String chara2 = "HP：" + playerData[playerIndex].hp;
        String chara3 = "攻撃力：" + playerData[playerIndex].str + "\n";
        chara3 += "防御力：" + playerData[playerIndex].def + "\n";
        chara3 += "素早さ：" + playerData[playerIndex].agi;
        setText(textViewStatusName, chara1);
        setText(textViewStatusHp, chara2);
        setText(textViewStatus, chara3);

        int offset = 2;
        // Seats 0 and 1 set targetPlayer, seats 2 and 3 set targetEnemy. The marker loop runs from
        // offset to 2 × offset: for the own side only marker 1 is touched, shown only for seat 1;
        // for the enemy side, markers 2 and 3 show the chosen seat and hide the other.
        if(playerIndex <= 1) {
            systemData.targetPlayer = playerIndex;
            offset = 1;
        } else {
            systemData.targetEnemy = playerIndex;
        }
        for(int i = offset; i < offset * 2; i++) {
            int visibility = (i == playerIndex) ? View.VISIBLE : View.INVISIBLE;
            setVisibility("imageViewTarget" + i, visibility);
        }
        // With scale set, the portrait is sized to 1.1 cells (132 px for a 120 px cell); otherwise
        // the seat's first frame is shown.
        if(scale) {
            int cellWidth = (int)((float)systemData.cellWidth * 1.1f);
            RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(cellWidth, cellWidth);
            setLayoutParams(imageViewStatus, rll);
        } else {
            setImageBitmap(imageViewStatus, playerData[playerIndex].bitmaps[0]);
        }
    }

    private void setButtonView() {
        // Positions eight HUD controls around the skill button. Later rules refer to the ids of
        // views placed earlier, so the order matters.
        setText("textViewStatusPotion", "0");
        int width = (int)((float)systemData.cellWidth * 1.0f);
        int heightShort = (int)((float)systemData.cellWidth * 0.13f);
        int heightMiddle = (int)((float)systemData.cellWidth * 0.3f);
        int margin1 = (int)((float)systemData.cellWidth * 0.12f);
        int margin2 = (int)((float)systemData.cellWidth * 0.2f);
        // The negative margin (-6 px for a 120 px cell) pulls the potion count up toward its icon.
        int marginSkill = (int)((float)systemData.cellWidth * -0.05f);

        for(int i = 0; i < 8; i++) {
            // Slot 7 is widened by 128/85 (a 120 px cell gives 180 px). The skill bar is 0.13
            // cells tall, the potion count 0.3.
            int width2 = (i == 7) ? (int)((float)width / 85.0f * 128.0f) : width;
            int height = width;
            if(i == 2) height = heightShort;
            if(i == 5) height = heightMiddle;
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(width2, height);
            String key = "imageViewStatusChat";
            switch(i) {
                case 0:
                    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rl.topMargin = margin1;
                    rl.rightMargin = margin1;
                    key = "imageViewStatusSkill";
                    break;
                case 1:
                    rl.addRule(RelativeLayout.LEFT_OF, getId("imageViewStatusSkill", "id"));
                    rl.topMargin = margin1;
                    rl.rightMargin = margin2;
                    key = "imageViewStatusPotion";
                    break;
                case 2:
                    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rl.addRule(RelativeLayout.BELOW, getId("imageViewStatusSkill", "id"));
                    rl.rightMargin = margin1;
                    rl.bottomMargin = margin1;
                    key = "customProgressViewSkill";
                    break;
                case 3:
                    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rl.addRule(RelativeLayout.BELOW, getId("customProgressViewSkill", "id"));
                    rl.rightMargin = margin1;
                    break;
                case 4:
                    rl.addRule(RelativeLayout.LEFT_OF, getId("imageViewStatusSkill", "id"));
                    rl.addRule(RelativeLayout.BELOW, getId("customProgressViewSkill", "id"));
                    rl.rightMargin = margin2;
                    key = "imageViewStatusItem";
                    break;
                case 5:
                    rl.addRule(RelativeLayout.LEFT_OF, getId("imageViewStatusSkill", "id"));
                    rl.addRule(RelativeLayout.BELOW, getId("imageViewStatusSkill", "id"));
                    rl.topMargin = marginSkill;
                    rl.rightMargin = margin2;
                    key = "textViewStatusPotion";
                    break;
                case 6:
                    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rl.addRule(RelativeLayout.BELOW, getId("imageViewStatusChat", "id"));
                    rl.topMargin = margin2;
                    rl.rightMargin = margin1;
                    key = "imageViewStatusAuto";
                    break;
                case 7:
                    rl.addRule(RelativeLayout.LEFT_OF, getId("imageViewStatusSkill", "id"));
                    rl.addRule(RelativeLayout.BELOW, getId("imageViewStatusChat", "id"));
                    rl.topMargin = margin2;
                    rl.rightMargin = margin2;
                    key = "imageViewStatusAutoItem";
                    break;
            }
            setLayoutParams(key, rl);
        }
    }

    private void setAnimation() {
        for(int i = 0; i < 4; i++) {
            setPlayerAnimation(i);
        }
        setExtraAnimation();
    }

    private void setPlayerAnimation(int playerIndex) {
        // The damage text grows to 1.2× while fading out over 1.5 s. The shake set receives
        // translations 0 to 3, each 50 ms and started 50 ms apart: right, left, down, up by 30 px.
        TextView textView = (TextView)getView("textViewPlayerDamage" + playerIndex);
        PropertyValuesHolder propertyValuesHolder;
        propertyValuesHolder = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.2f);
        PropertyValuesHolder propertyValuesHolder1;
        propertyValuesHolder1 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.2f);
        PropertyValuesHolder propertyValuesHolder2;
        propertyValuesHolder2 = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        animatorDamagePlayer[playerIndex] = ObjectAnimator.ofPropertyValuesHolder(textView, propertyValuesHolder, propertyValuesHolder1, propertyValuesHolder2);
        animatorDamagePlayer[playerIndex].setDuration(1500L);

        animationShakePlayer[playerIndex] = new AnimationSet(true);
        TranslateAnimation[] translate = new TranslateAnimation[10];
        float m = 30.0f;
        translate[0] = new TranslateAnimation(0.0f, m, 0.0f, 0.0f);
        translate[1] = new TranslateAnimation(0.0f, -m, 0.0f, 0.0f);
        translate[2] = new TranslateAnimation(0.0f, 0.0f, 0.0f, m);
        translate[3] = new TranslateAnimation(0.0f, 0.0f, 0.0f, -m);
        translate[4] = new TranslateAnimation(0.0f, m, 0.0f, 0.0f);
        translate[5] = new TranslateAnimation(0.0f, -m, 0.0f, 0.0f);
        translate[6] = new TranslateAnimation(0.0f, 0.0f, 0.0f, m);
        translate[7] = new TranslateAnimation(0.0f, 0.0f, 0.0f, -m);
        for(int i = 0; i < 4; i++) {
            translate[i].setStartOffset(i * 50);
            translate[i].setDuration(50);
            animationShakePlayer[playerIndex].addAnimation(translate[i]);
        }
    }

    private void setExtraAnimation() {
        // The spot text starts transparent and later fades out while growing 1.2× over 2 s. The
        // limit counter pulses to 1.6× for 200 ms and reverses once, 400 ms in all.
        setAnimationDrawable(0);
        setAnimationDrawable(1);
        setAnimationDrawable(2);

        PropertyValuesHolder propertyValuesHolder;
        propertyValuesHolder = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        PropertyValuesHolder propertyValuesHolder1;
        propertyValuesHolder1 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.2f);
        PropertyValuesHolder propertyValuesHolder2;
        propertyValuesHolder2 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.2f);
        TextView textView = (TextView)getView("textViewSpot");
        textView.setAlpha(0.0f);
        animatorSpot = ObjectAnimator.ofPropertyValuesHolder(textView, propertyValuesHolder, propertyValuesHolder1, propertyValuesHolder2);
        animatorSpot.setDuration(2000L);

        propertyValuesHolder1 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.6f);
        propertyValuesHolder2 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.6f);
        textView = (TextView)getView("textViewLimitTime");
        animatorLimitTime = ObjectAnimator.ofPropertyValuesHolder(textView, propertyValuesHolder1, propertyValuesHolder2);
        animatorLimitTime.setDuration(200);
        animatorLimitTime.setRepeatCount(1);
        animatorLimitTime.setRepeatMode(ObjectAnimator.REVERSE);
    }

    private void setPlayerView(int playerIndex) {
        // Runs once per seat through code 4. The own side uses progress styles 5 and 6, the
        // opponents 3 and 1, and the AP bar starts empty.
        String color1;
        String color2;
        if(playerIndex <= 1) {
            color1 = "custom_progress5";
            color2 = "custom_progress6";
        } else {
            color1 = "custom_progress3";
            color2 = "custom_progress1";
        }
        progressViewAp[playerIndex] = (CustomProgressView)getView("customProgressViewAp" + playerIndex);
        progressViewAp[playerIndex].setMax(playerData[playerIndex].apMax);
        progressViewAp[playerIndex].setColor(getId(color1, "drawable"));
        progressViewAp[playerIndex].setProgress(0, 0);

        progressViewHp[playerIndex] = (CustomProgressView)getView("customProgressViewHp" + playerIndex);
        progressViewHp[playerIndex].setMax(playerData[playerIndex].hpMax);
        progressViewHp[playerIndex].setColor(getId(color2, "drawable"));
        // HP is mirrored so the UDP state starts with the parsed value.
        tacticsUdp.playerData[playerIndex].hp = playerData[playerIndex].hp;

        if(playerIndex == 0) {
            progressViewSkill = (CustomProgressView)getView("customProgressViewSkill");
            progressViewSkill.setMax(playerData[playerIndex].spMax);
            progressViewSkill.setColor(getId("custom_progress3", "drawable"));
            progressViewSkill.setProgress(0, 0);
        }

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
        setLayoutParams("relativeLayoutPlayer" + playerIndex, rl);
        setPlayerImage(playerIndex, playerData[playerIndex].charId);
        setText("textViewPlayerName" + playerIndex, playerData[playerIndex].name);
        // The target marker is 1.25 cells, centered by equal negative margins: a 120 px cell gives
        // 150 px and -15 px.
        int targetImageSize = (int)((float)systemData.cellWidth * 1.25f);
        int margin = (int)((float)(targetImageSize - (float)systemData.cellWidth) * -0.5f);
        RelativeLayout.LayoutParams rlImageViewTarget = new RelativeLayout.LayoutParams(targetImageSize, targetImageSize);
        rlImageViewTarget.topMargin = margin;
        rlImageViewTarget.leftMargin = margin;
        rlImageViewTarget.rightMargin = margin;
        rlImageViewTarget.bottomMargin = margin;
        setLayoutParams("imageViewTarget" + playerIndex, rlImageViewTarget);
        // The damage text is three cells wide and overhangs the unit by one cell on each side.
        int width = systemData.cellWidth * 3;
        margin = systemData.cellWidth * -1;
        RelativeLayout.LayoutParams rlTextViewPlayerDamage = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlTextViewPlayerDamage.leftMargin = margin;
        rlTextViewPlayerDamage.rightMargin = margin;
        rlTextViewPlayerDamage.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams("textViewPlayerDamage" + playerIndex, rlTextViewPlayerDamage);

        width = (int)((float)systemData.cellWidth / 3.0f);
        // Six status icons of a third of a cell: indices 0–2 stack down the right edge and 3–5
        // down the left.
        for(int i = 0; i < 6; i++) {
            RelativeLayout.LayoutParams rlImageViewStatePlayer = new RelativeLayout.LayoutParams(width, width);
            if(i <= 2) {
                rlImageViewStatePlayer.topMargin = width * i;
                rlImageViewStatePlayer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                rlImageViewStatePlayer.topMargin = width * (i - 3);
            }
            setLayoutParams("imageViewStatePlayer" + playerIndex + "_" + i, rlImageViewStatePlayer);
        }
        width = (int)((float)systemData.cellWidth * 0.45f);
        RelativeLayout.LayoutParams rlImageViewShieldPlayer = new RelativeLayout.LayoutParams(width, width);
        rlImageViewShieldPlayer.addRule(RelativeLayout.ABOVE, getId("customProgressViewHp" + playerIndex, "id"));
        setLayoutParams("imageViewShieldPlayer" + playerIndex, rlImageViewShieldPlayer);

        // Before the start, only the host scatters seats to random free cells; positions reach
        // peers in the start packet.
        if(systemData.host) randomJump(playerIndex);
    }

    private void setPlayerImage(int playerIndex, String charId) {
        // "12-2" becomes drawable game_char_12_2, and an empty id returns before gameStart is
        // updated. This runs before startGame clears gameStart.
        if(charId == null || charId.isEmpty()) return;
        String[] parseId = charId.split("-", -1);
        String suffix = parseId[0] + "_" + parseId[1];
        int resId = getId("game_char_" + suffix, "drawable");
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            playerData[playerIndex].setBitmaps(bitmap);
            playerData[playerIndex].imageView = (ImageView)getView("imageViewPlayer" + playerIndex);
            playerData[playerIndex].setImage(0);
            if(playerIndex == 0) {
                setImageBitmap("imageViewStatusSelf", playerData[playerIndex].bitmaps[0]);
            } else if(playerIndex == 2) {
                setImageBitmap("imageViewStatusOther", playerData[playerIndex].bitmaps[0]);
            }
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
        gameStart.setPlayerName(playerIndex, playerData[playerIndex].name);
        gameStart.setPlayerImage(playerIndex, playerData[playerIndex].getImage(0), playerData[playerIndex].getImage(1));
        if(playerIndex == 0) gameStart.setPlayerConnect(0);
    }

    private void recvJsonMap(String json) {
        // Request 1 fetches the background for recvImageBg. Each non-zero cell of object, indexed
        // [column][row], gets an ImageView stored under its object number so setObjectImage can
        // swap it later.
        systemData.parseJson(json);
        String mapImage = "http://app.example/udp/team/img/map/";
        mapImage += systemData.mapImage;
        core.sendRequest(1, mapImage, 0); // 背景画像

        RelativeLayout relativeLayoutObject = (RelativeLayout)getView("relativeLayoutObject");
        for(int i = 0; i < systemData.row; i++) {
            for(int j = 0; j < systemData.col; j++) {
                int object = systemData.object[j][i];
                if(object == 0) continue;
                systemData.imageViews[object] = new ImageView(this);
                String image = "";
                // The kind in objects picks the image: 2 bomb, 3 pitfall, 4 circle, 5 box, 6
                // cannon. Kind 1 and unknown kinds keep the empty name.
                switch(systemData.objects[object]) {
                    case 1:
                    default:
                        break;
                    case 2:
                        image = "bomb_2";
                        break;
                    case 3:
                        image = "pitfall2";
                        break;
                    case 4:
                        image = "circle";
                        break;
                    case 5:
                        image = "box";
                        break;
                    case 6:
                        image = "cannon_0";
                        break;
                }
                systemData.imageViews[object].setImageResource(getId(image, "drawable"));
                if(relativeLayoutObject != null) {
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
                    rl.leftMargin = systemData.cellWidth * j;
                    rl.topMargin = systemData.cellWidth * i;
                    relativeLayoutObject.addView(systemData.imageViews[object], rl);
                }
            }
        }
    }

    private void setupSound() {
        // Starts background music 19 at 0.7 volume and preloads effects that startSe later finds
        // by raw resource name.
        if(sound != null) return;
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

    private void setLayoutParamsBullet(int playerIndex, int x, int y) {
        // Puts the seat's bullet view over cell (x, y) before a cannon shot.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
        rl.leftMargin = x * systemData.cellWidth;
        rl.topMargin = y * systemData.cellWidth;
        setLayoutParams("imageViewBullet" + playerIndex, rl);
    }

    public void setPlayerConnect() {
        // Code 65 lets setPlayerConnectAfter mark connected peers from recvMessage.
        core.sendMessage(65);
    }

    private void setPlayerConnectAfter() {
        // Seat 0 is marked in setPlayerImage, so only seats 1–3 are checked here.
        for(int i = 1; i < 4; i++) {
            if(tacticsUdp != null && tacticsUdp.getRecvStart(i)) {
                if(gameStart != null) gameStart.setPlayerConnect(i);
            }
        }
    }

    private void setItemButton() {
        // Fills five item slots from seat 0's codes. Item id 0 means an empty slot with a black
        // icon and no label; otherwise the code doubles as the drawable name.
        battleItem = new BattleItem(this);
        battleItem.setType(4);
        for(int i = 0; i < 5; i++) {
            int num = (i + 1);
            String key = playerData[0].itemCodes[i];
            int itemId = battleItem.itemCodeToId(key);
            if(itemId == 0) {
                setImageResource("imageViewItem" + num, "battle_item_black");
                setVisibility("textViewItem" + num, View.GONE);
            } else {
                setImageResource("imageViewItem" + num, key);
                setText("textViewItem" + num, getString("battle_item_name" + itemId));
            }
        }
    }

    // エフェクト設定
    private void setAnimationDrawable(int which) {
        // Slot 0 loops effect_cc_bg at 100 ms per frame, slot 1 loops effect_item_bg at 85 ms, and
        // slot 2 plays effect_hearts once at 125 ms. Missing entries fall back to pzb_clear.
        int subId = 0;
        int duration = 125;
        boolean noLoop = false;
        switch(which) {
            case 0:
                subId = getId("effect_cc_bg", "array");
                duration = 100;
                break;
            case 1:
                subId = getId("effect_item_bg", "array");
                duration = 85;
                break;
            case 2:
                subId = getId("effect_hearts", "array");
                duration = 125;
                noLoop = true;
                break;
        }
        animationDrawable[which] = new AnimationDrawable();
        animationDrawable[which].setOneShot(noLoop);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;

        try {
            TypedArray imgs =  getResources().obtainTypedArray(subId);

            for (int i = 0, n = imgs.length(); i < n; i++) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imgs.getResourceId(i, getId("pzb_clear", "drawable")), options);
                BitmapDrawable drawable =  new BitmapDrawable(getResources(), bitmap);
                animationDrawable[which].addFrame(drawable, duration);
            }
            imgs.recycle();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    // エフェクト表示
    private void showAnimationDrawable(int playerIndex, int which) {
        // Draws a 2×2-cell effect offset half a cell left and 0.75 cell up (0.5 for hearts). With
        // 100 px cells, hearts at (3,4) land at left 250, top 350. The effect view is shared, so a
        // new call replaces the running one.
        int size = (int)((float)systemData.cellWidth * 2.0f);
        float plus = (which == 2) ? 0.5f : 0.75f;
        float adjust = (float)systemData.cellWidth * 0.5f;
        float adjust2 = (float)systemData.cellWidth * plus;
        int x = (int)((float)systemData.cellWidth * (float)playerData[playerIndex].x - adjust);
        int y = (int)((float)systemData.cellWidth * (float)playerData[playerIndex].y - adjust2);
        ImageView imageView = (ImageView)getView("imageViewEffect");
        if(imageView == null) return;
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(size, size);
        rl.topMargin = y;
        rl.leftMargin = x;
        imageView.setLayoutParams(rl);
        try {
            imageView.setImageDrawable(animationDrawable[which]);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setVisibility(View.VISIBLE);
            if(animationDrawable[which].isRunning()) {
                animationDrawable[which].stop();
            }
            animationDrawable[which].start();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void showWinPoint(int kind, int win) {
        // Nothing is shown when win points are off or win is 0. Kind 1 shows the start text over 1
        // s; kind 2 shows the result after a 1.5 s delay; others fade in over 0.5 s.
        if(systemData.winPointEnable == 0 || win == 0) return;
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        String message = "win_point_result_message";
        if(kind == 1) {
            alphaAnimation.setDuration(1000);
            message = "win_point_start_message";
        } else if(kind == 2) {
            alphaAnimation.setDuration(1000);
            alphaAnimation.setStartOffset(1500);
        } else {
            alphaAnimation.setDuration(500);
        }
        try {
            int color = getWinPointColor(win);
            TextView textView = (TextView)getView("textViewWinPoint");
            if(textView != null) {
                textView.setText(getString(message, win));
                textView.setTextColor(color);
                textView.setVisibility(View.VISIBLE);
                textView.startAnimation(alphaAnimation);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void hideStartView() {
        // Reached from code 115, from a request 3 reply of "1", or directly in CPU-only matches.
        setVisibility("relativeLayoutLoading", View.GONE);
        if(gameStart != null) gameStart.hideGameStart();
        showMessageView(true);
        showWinPoint(1, systemData.winPoint);
        showReadyGo(1);
    }

    private void showReadyGo(int time) {
        // Time 1 shows READY and sends 101 with argument 2 after 1400 ms; that call shows GO! and
        // sends 102 after another 1400 ms, which starts the game.
        if(systemData.showDialogError) return;
        systemData.ready = true;
        int what = 101;
        String go = "READY";
        if(time == 1) {
            go = "READY";
        } else {
            what = 102;
            go = "GO!";
        }
        setText("textViewReady", go);
        startAnimation("textViewReady", getAnimationSetReady());
        core.sendMessageDelayed(what, 2, 1400);
    }

    private void startGame() {
        setVisibility("textViewEncount", View.INVISIBLE);
        setVisibility("textViewWinPoint", View.INVISIBLE);
        setVisibility("textViewReady", View.INVISIBLE);
        showMessageView(false);
        // AP and SP clocks restart now, so every seat refills from empty. Setting start lets the
        // timer run gameplay codes.
        tacticsUdp.resetTime();
        systemData.timeCounter = systemData.timeCounterMax;
        long time = System.currentTimeMillis();
        systemData.startTime = time;
        for(int i = 0; i < 4; i++) {
            playerData[i].apTime = time;
            playerData[i].spTime = time;
        }
        systemData.start = true;
        gameStart = null;
    }

    private void showGameOver(int result) {
        // finish makes this run once, even if both sides fall or the call repeats. Auto mode is
        // switched off first, and passing null skips the click sound.
        if(systemData.finish) return;
        Util.log("TacticsGroup: showGameOver()");
        if(systemData.autoMode) onClickSwitchAutoMode(null);
        systemData.finish = true;
        systemData.result = result;
        sound.stopBgm();
        showItemView(false);
        showMessageView(false);
        hideAdvice();
        hideMainView();

        if(result == 1) {
            startSe("jingle13", 1.0f);
        } else {
            startSe("jingle14", 1.0f);
            if(systemData.useKey == 1) {
                systemData.winPoint = 2;
            } else {
                systemData.winPoint = (systemData.cpu) ? 0 : 2;
            }
        }
        systemData.winPoint += playerData[0].itemPoint;
        sendResult(result, systemData.winPoint);
        ImageView imageViewGameOver = (ImageView)getView("imageViewGameOver");
        View linearLayoutEffect = getView("linearLayoutEffect");
        if(gameOver != null) gameOver.showAnimationGameOver(imageViewGameOver, linearLayoutEffect, result);
        showWinPoint(2, systemData.winPoint);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(1500);
        startAnimation("imageViewEndButton", alphaAnimation);
        // アニメーションを見せる時間を取る
        core.sendMessageDelayed(106, result, 0, 3000);
    }

    private void showGameOverFinish(int result, int win) {
        // Ends the match flow by opening the gold and experience dialog.
        showDialogResult();
    }

    private void showDialogResult() {
        // With gold and exp both 0, no dialog is shown and the chat panel reopens. The dialog
        // cannot be cancelled, so the panel returns only through OK.
        if(systemData.gold == 0 && systemData.exp == 0) {
            showMessageView(true);
            return;
        }
        try {
            Resources res = getResources();
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(res.getString(getId("gold_exp_result_message", "string"), systemData.gold, systemData.exp));
            dialog.setCancelable(false);
            dialog.setPositiveButton(res.getString(getId("ok", "string")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int id) {
                    dlg.dismiss();
                    showMessageView(true);
                }
            });
            dialog.show();
        } catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void sendResult(int result, int point) {
        Util.log("TacticsGroup: sendResult(" + result + ", " + point + ")");
        battleResult = new BattleResult(this);
        battleResult.sendResult(result, point, systemData.gameSetting, 4, 1);
    }

    public int[] getResultData() {
        // Eight values for the result report: port, game id, own id, other seats' ids (0 for CPU),
        // CPU count and item points.
        int[] data = new int[8];
        data[0] = tacticsUdp.playerData[0].port;
        data[1] = playerData[0].gameId;
        data[2] = playerData[0].userId;
        data[3] = playerData[1].cpu ? 0 : playerData[1].userId;
        data[4] = playerData[2].cpu ? 0 : playerData[2].userId;
        data[5] = playerData[3].cpu ? 0 : playerData[3].userId;
        data[6] = systemData.cpuCount;
        data[7] = playerData[0].itemPoint;
        return(data);
    }

    public void setGoldExp(int gold, int exp) {
        // Ignored after remove() has cleared systemData.
        if(systemData == null) return;
        systemData.gold = gold;
        systemData.exp = exp;
    }

    private void setObjectImage(int object, String image) {
        // Object numbers without a view, such as 0, are skipped.
        if(systemData == null || systemData.imageViews[object] == null) return;
        systemData.imageViews[object].setImageResource(getId(image, "drawable"));
    }

    // ###########################################################################
    // # ポーションを使用 # ポーションを使用 # ポーションを使用 # ポーションを使用 # ポーションを使用 #
    // ###########################################################################

    public void onClickUsePotion(View v) {
        // Needs potions, and for potion and action to be allowed. The target is the selected
        // teammate unless it is dead or already at full HP, in which case it is self. The command
        // "3=userId" goes out before local use, and the full AP is spent.
        if(systemData == null || !existPlayerData(0)) return;
        if(systemData.canPotion && systemData.canAction && !systemData.finish) {
            if(!playerData[0].dead && !playerData[0].freezing && playerData[0].potion != 0) {
                resetAction(0);
                int target = systemData.targetPlayer;
                if(playerData[target].dead || playerData[target].hp == playerData[target].hpMax) {
                    target = 0;
                }
                tacticsUdp.setPlayerCommand(0, "3=" + playerData[target].userId);
                usePotion(0, target);
                resetAp(0, true);
                hideMainView();
            }
        }
    }

    public void usePotion(int playerIndex, int targetIndex) {
        // Every device decrements the potion count and shows the hearts; healing another seat
        // earns a support point. Only the host computes the heal as the missing HP, so hpMax 300
        // and hp 120 heal 180.
        playerData[playerIndex].potion--;
        if(playerIndex != targetIndex) playerData[playerIndex].supportPoint++;
        if(playerIndex == 0) setText("textViewStatusPotion", String.valueOf(playerData[0].potion));
        showAnimationDrawable(targetIndex, 2);
        if(!systemData.host) return;
        int heal = playerData[targetIndex].hpMax - playerData[targetIndex].hp;
        showPlayerHeal(targetIndex, heal);
        setPlayerHeal(targetIndex, heal);
    }

    public void setPlayerHeal(int playerIndex, int heal) {
        // Dead seats are ignored. HP is clamped to hpMax, mirrored for UDP, and redrawn through
        // code 32.
        if(playerData[playerIndex].dead) return;
        playerData[playerIndex].hp += heal;
        if(playerData[playerIndex].hp > playerData[playerIndex].hpMax) {
            playerData[playerIndex].hp = playerData[playerIndex].hpMax;
        }
        tacticsUdp.playerData[playerIndex].hp = playerData[playerIndex].hp;
        core.sendMessage(32, playerIndex);
    }

    // ###########################################################################
    // # アイテムを使用 # アイテムを使用 # アイテムを使用 # アイテムを使用 # アイテムを使用 #
    // ###########################################################################

    public void onClickUseItem(View view) {
        // itemLock blocks a second item until code 303 or notUseItem clears it. The current
        // targets are handed to BattleItem before code 300 sends the slot.
        if(systemData.finish || systemData.itemLock || playerData[0].dead) return;
        systemData.itemLock = true;
        battleItem.setTarget(0, systemData.targetPlayer, systemData.targetEnemy);
        core.sendMessage(300, battleItem.getItemIndex(view.getId()));
    }

    public void notUseItem() {
        // Releases the lock and flashes the error text, which fades over 2 s.
        startSe("se10", 1.0f);
        systemData.itemLock = false;
        startAnimationAlpha("textViewUseItemError", 1.0f, 0.0f, 2000, 0);
    }

    public String getItemCode(int playerIndex, int index) {
        return(playerData[playerIndex].itemCodes[index]);
    }

    public int getUserId(int playerIndex) {
        return(playerData[playerIndex].userId);
    }

    public void resetItemlock(int playerIndex) {
        // Code 303 clears itemLock.
        core.sendMessageDelayed(303, playerIndex);
    }

    public void resetItemCode(int playerIndex, String code) {
        playerData[playerIndex].resetItemCode(code);
    }

    public boolean getFinish() {
        return(systemData.finish);
    }

    public boolean getHost() {
        return(systemData.host);
    }

    public void showItemMessage(int playerIndex, int itemId) {
        // Shows the item name as a chat bubble over the user through code 37.
        String message = getString("battle_item_name" + itemId);
        core.sendMessage(37, playerIndex, message);
    }

    public void setUseItem(int playerIndex, int itemId) {
        // Even item ids earn itemPointS and odd ids itemPointW; with the defaults, item 6 adds 50
        // and item 5 adds 5.
        int point = (itemId % 2 == 0) ? systemData.itemPointS : systemData.itemPointW;
        playerData[playerIndex].itemPoint += point;
    }

    private void setPlayerBurst(int playerIndex, int burst) {
        // Burst 1 sets AP max to 2500 with 2400 filled; any other value sets 4000 and empties AP.
        // The bar is rescaled to match.
        playerData[playerIndex].burst = burst;
        playerData[playerIndex].apMax = (burst == 1) ? 2500 : 4000;
        playerData[playerIndex].ap = (burst == 1) ? 2400 : 0;
        progressViewAp[playerIndex].setMax(playerData[playerIndex].apMax);
        progressViewAp[playerIndex].setProgress(playerData[playerIndex].ap, 0);
    }

    private void setPlayerChange(int playerIndex, int change) {
        playerData[playerIndex].change = change;
        // Change 1 scales stats by 0.8, anything else by 1.25, truncating through compound
        // assignment. HP keeps its fraction: 150/300 scaled by 1.25 becomes 187/375.
        float p = (change == 1) ? 0.80f : 1.25f;
        float b = ((playerData[playerIndex].hp * 1.0f) / (playerData[playerIndex].hpMax * 1.0f));
        playerData[playerIndex].str *= p;
        playerData[playerIndex].def *= p;
        playerData[playerIndex].agi *= p;
        playerData[playerIndex].hpMax *= p;
        playerData[playerIndex].hp = (int)((float)playerData[playerIndex].hpMax * b);
        progressViewHp[playerIndex].setMax(playerData[playerIndex].hpMax);
        progressViewHp[playerIndex].setProgress(playerData[playerIndex].hp);

        // Text is refreshed only when the seat is on a status panel.
        if(playerIndex == 0 || playerIndex == otherStatusIndex) {
            String textViewStatusHp;
            String textViewStatus;
            String suffix = (playerIndex == 0) ? "Self" : "Other";
            textViewStatusHp = "textViewStatus" + suffix + "Hp";
            textViewStatus = "textViewStatus" + suffix;
            String chara3 = "攻撃力：" + playerData[playerIndex].str + "\n";
            chara3 += "防御力：" + playerData[playerIndex].def + "\n";
            chara3 += "素早さ：" + playerData[playerIndex].agi;
            setText(textViewStatus, chara3);
            setText(textViewStatusHp, "HP：" + playerData[playerIndex].hp);
        }
    }

    public void useItemElixir(int playerIndex) {
        // Clears poison and darkness, fills AP and SP, unfreezes through code 63, and ends item
        // effects 12, 14 and 16 on the seat.
        playerData[playerIndex].poison = 0;
        playerData[playerIndex].darkness = 0;
        setPlayerAp(playerIndex);
        setPlayerSp(playerIndex);
        core.sendMessage(63, playerIndex); //freezing=false
        battleItem.useItemBreak(playerIndex, playerIndex, 12);
        battleItem.useItemBreak(playerIndex, playerIndex, 14);
        battleItem.useItemBreak(playerIndex, playerIndex, 16);
    }

    public void useItemBreak(int playerIndex, int targetIndex, int itemId) {
        // Code 302 runs the break with the same arguments after 40 s, which sets the length of a
        // timed item effect.
        core.sendMessageDelayed(302, playerIndex, targetIndex, Integer.valueOf(itemId), 40000);
    }

    // ###########################################################################
    // # アイテムを使用(エフェクト) # アイテムを使用(エフェクト) # アイテムを使用(エフェクト) #
    // ###########################################################################
    public void showEffectBg(int which) {
        // Plays the chosen frame animation on the background view and sends 43 to hide it after
        // 1.5 s for slot 0, 1 s otherwise. Alpha is reset because hideSpecialEffect fades this
        // view to 0.
        ImageView imageView = (ImageView)getView("imageViewEffectBg");
        if(imageView != null) {
            try {
                imageView.setImageDrawable(animationDrawable[which]);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setVisibility(View.VISIBLE);
                imageView.setAlpha(1.0f);
                if(animationDrawable[which].isRunning()) {
                    animationDrawable[which].stop();
                }
                animationDrawable[which].start();
                int waitTime = (which == 0) ? 1500 : 1000;
                core.sendMessageDelayed(43, which, waitTime);
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    private void hideEffectBg(int which) {
        // Stops the frames before hiding, so a restart begins from the first frame.
        ImageView imageView = (ImageView)getView("imageViewEffectBg");
        if(imageView != null) {
            if(animationDrawable[which].isRunning()) animationDrawable[which].stop();
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    public void showEffectFront(String imageName) {
        try {
            // The name refers to an xml drawable whose background must be an AnimationDrawable;
            // code 85 hides it after 1 s.
            ImageView imageView = (ImageView)getView("imageViewEffectFront");
            if(imageView != null) {
                imageView.setBackgroundResource(getId(imageName, "xml"));
                imageView.setVisibility(View.VISIBLE);
                AnimationDrawable animationDrawable = (AnimationDrawable)imageView.getBackground();
                if(animationDrawable != null) {
                    if(animationDrawable.isRunning()) animationDrawable.stop();
                    animationDrawable.start();
                    core.sendMessageDelayed(85, 1000);
                }
            }
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void hideEffectFront() {
        ImageView imageView = (ImageView)getView("imageViewEffectFront");
        if(imageView != null) {
            AnimationDrawable animationDrawable = (AnimationDrawable)imageView.getBackground();
            if(animationDrawable != null) {
                if(animationDrawable.isRunning()) animationDrawable.stop();
            }
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    // ###########################################################################
    // # スキルを使用 # スキルを使用 # スキルを使用 # スキルを使用 # スキルを使用 # スキルを使用 #
    // ###########################################################################

    public void onClickUseSkill(View v) {
        // canSkill is set by selfAction only when SP is full. The skill fires in the current
        // facing, "2=direction" is broadcast, and the full AP is spent.
        if(systemData == null || !existPlayerData(0)) return;
        if(systemData.canSkill && systemData.canAction && !systemData.finish) {
            if(!playerData[0].dead && !playerData[0].freezing) {
                resetAction(0);
                tacticsUdp.setPlayerCommand(0, "2=" + playerData[0].direction);
                useSkill(0, playerData[0].direction);
                resetAp(0, true);
                hideMainView();
            }
        }
    }

    public void useSkill(int playerIndex, int direction) {
        // SP and its clock restart from zero. Column 3 set to 1 draws the shot, and code 15 clears
        // it after 500 ms.
        playerData[playerIndex].sp = 0;
        playerData[playerIndex].spTime = System.currentTimeMillis();
        playerData[playerIndex].setDirection(direction);
        mainView.player[playerIndex][2] = direction;
        mainView.player[playerIndex][3] = 1;
        core.sendMessage(54); //どうの向きを反映する
        core.sendMessageDelayed(15, playerIndex, 500);
    }

    // ###########################################################################
    // # プレイヤーの動き # プレイヤーの動き # プレイヤーの動き # プレイヤーの動き # プレイヤーの動き #
    // ###########################################################################

    private void moveSelf(int x, int y) {
        // Facing starts at 0 and becomes 180 when y grows; a horizontal change overrides it (270
        // left, 90 right). Stepping from (3,4) to (4,5) therefore faces 90.
        int direction = 0;
        if(y > playerData[0].y) direction = 180;
        if(x < playerData[0].x) direction = 270;
        if(x > playerData[0].x) direction = 90;
        setPlayerMove(0, x, y, direction);
        movePlayer(0, x, y, 7);
    }

    public void setPlayerMove(int playerIndex, int x, int y, int direction) {
        // Broadcasts "7=x=y=direction" and turns the seat through code 25.
        tacticsUdp.setPlayerCommand(playerIndex, "7=" + x + "=" + y + "=" + direction);
        core.sendMessage(25, playerIndex, direction); //どうの向きを変える
    }

    public boolean isWaiting(int playerIndex) {
        int which = 0;
        // Side 0 covers seats 0–1 and side 1 covers seats 2–3. The result is true while a
        // countdown runs, the side has not triggered, and the seat is not on a spot.
        if(playerIndex > 1) which = 1;
        if(systemData.special[which] == false && systemData.limitTime != 0) {
            if(!playerData[playerIndex].special) return(true);
        }
        return(false);
    }

    public String getPosision(int special, int same) {
        // Entries are "x:y", or empty once a spot is consumed.
        return(systemData.specialPositions[special][same]);
    }

    public int getMove(int x, int y) {
        return(systemData.move[x][y]);
    }

    public int getPlayerInt(int playerIndex, String key) {
        // Unknown keys give 0.
        switch(key) {
            case "hp": return(playerData[playerIndex].hp);
            case "hpMax": return(playerData[playerIndex].hpMax);
            case "ap": return(playerData[playerIndex].ap);
            case "apMax": return(playerData[playerIndex].apMax);
            case "sp": return(playerData[playerIndex].sp);
            case "spMax": return(playerData[playerIndex].spMax);
            case "potion": return(playerData[playerIndex].potion);
            case "itemCount": return(playerData[playerIndex].itemCount);
        }
        return(0);
    }

    public boolean getPlayerBool(int playerIndex, String key) {
        // Unknown keys give false.
        switch(key) {
            case "dead": return(playerData[playerIndex].dead);
            case "cannon": return(playerData[playerIndex].cannon);
            case "special": return(playerData[playerIndex].special);
        }
        return(false);
    }

    public int getPlayerX(int playerIndex) {
        return(playerData[playerIndex].x);
    }

    public int getPlayerY(int playerIndex) {
        return(playerData[playerIndex].y);
    }

    // moveKind: 6 押し出し、7 移動、8 ワープ
    public void movePlayer(int playerIndex, int toX, int toY, int moveKind) {
        // Kind 6 (push) lasts 200 ms, kind 8 (warp) 0 ms, anything else 300 ms. A one-cell step
        // halves AP and a longer move empties it, for example (2,3)→(3,3) versus (2,3)→(4,3). AP
        // is charged only on the host or for seat 0.
        long duration = 300;
        if(moveKind == 6) {
            duration = 200;
        } else if(moveKind == 8) {
            duration = 0;
        } else {
            int diffX = toX - playerData[playerIndex].x;
            int diffY = toY - playerData[playerIndex].y;
            boolean isMove = true;
            if((diffX == 1 || diffX == -1) && diffY == 0) isMove = false;
            if((diffY == 1 || diffY == -1) && diffX == 0) isMove = false;
            if(systemData.host || playerIndex == 0) resetAp(playerIndex, isMove);
        }

        // Start pixels come from the old cell. The cell is updated before animating, so later
        // reads see the destination while moving stays true.
        int playerX = playerData[playerIndex].x * systemData.cellWidth;
        int playerY = playerData[playerIndex].y * systemData.cellWidth;
        int targetX = toX * systemData.cellWidth;
        int targetY = toY * systemData.cellWidth;
        playerData[playerIndex].x = toX;
        playerData[playerIndex].y = toY;
        playerData[playerIndex].moving = true;
        ObjectAnimator animatorSet = ObjectAnimator.ofPropertyValuesHolder((RelativeLayout)getView("relativeLayoutPlayer" + playerIndex),
                PropertyValuesHolder.ofFloat("translationX", playerX, targetX),
                PropertyValuesHolder.ofFloat("translationY", playerY, targetY));
        animatorSet.setDuration(duration);
        animatorSet.addListener(getMoveListener(playerIndex));
        animatorSet.start();
    }

    /**
     * Only animation end matters: it hands the seat to moveFinish.
     */
    class MovePlayerListener implements Animator.AnimatorListener {
        private int playerIndex;

        public void setPlayerIndex(int playerIndex) {
            this.playerIndex = playerIndex;
        }

        public void onAnimationStart(Animator animation) {
        }

        public void onAnimationEnd(Animator animation) {
            moveFinish(playerIndex);
        }

        public void onAnimationCancel(Animator animation) {
        }

        public void onAnimationRepeat(Animator animation) {
        }
    }

    private Animator.AnimatorListener getMoveListener(final int playerIndex) {
        // Each move gets its own listener carrying its seat.
        MovePlayerListener listener = new MovePlayerListener();
        listener.setPlayerIndex(playerIndex);
        return(listener);
    }

    private void moveFinish(int playerIndex) {
        // Can run after remove(), hence the null checks. Positions outside columns 0–8 and rows
        // 0–10 return before moving is cleared.
        if(playerData == null || playerData[playerIndex] == null || systemData == null) return;
        int x = playerData[playerIndex].x;
        int y = playerData[playerIndex].y;
        if(x <= -1 || x >= 9 || y <= -1 || y >= 11) return;
        playerData[playerIndex].moving = false;
        playerData[playerIndex].cannon = false;
        if(playerIndex == 0) mainView.canCannon = false;
        // The host sends 74 for the CPU overlap check and, while a countdown runs, rechecks spots
        // 100 ms later.
        if(systemData.host) {
            core.sendMessage(74, playerIndex);
            if(systemData.limitTime > 0) core.sendMessageDelayed(44, 100); //checkSpecialHost()
        }

        int object = systemData.object[x][y];
        // Landing on a circle (kind 4) sends 7, a box (kind 5) sends 9, and a cannon (kind 6) arms
        // the seat for a shot.
        switch (systemData.objects[object]) {
            case 4:
                core.sendMessage(7, playerIndex, object);
                break;
            case 5:
                core.sendMessage(9, playerIndex, object);
                break;
            case 6:
                if(playerIndex == 0) mainView.canCannon = true;
                playerData[playerIndex].cannon = true;
                setLayoutParamsBullet(playerIndex, x, y);
                break;
        }
        mainView.player[playerIndex][0] = x;
        mainView.player[playerIndex][1] = y;
        if(systemData.canAction) core.sendMessage(54); //どうの向きを反映する
    }

    // サークルに乗ったプレイヤーをランダムな位置へ移す
    private void circleStart(int playerIndex, int object) {
        // The circle image flashes and returns through code 8 after 600 ms, and the player is
        // hidden. Only seat 0, or the host for a CPU, schedules the jump (300 ms) and the reshow
        // (600 ms); peers reshow through the warp command.
        startSe("se1", 1.0f);
        setObjectImage(object, "circle_a");
        core.sendMessageDelayed(8, object, 600);
        setVisibility("relativeLayoutPlayer" + playerIndex, View.INVISIBLE);
        if(playerIndex == 0 || (systemData.host && playerData[playerIndex].cpu)) {
            core.sendMessageDelayed(33, playerIndex, 600);
            core.sendMessageDelayed(34, playerIndex, 300);
        }
    }

    private void randomJump(int playerIndex) {
        // Tries random walkable, object-free cells with no unit on them. The 100th try keeps the
        // current cell, so at most 99 random picks are tested. "8=x=y" is broadcast only after the
        // start, since before that the start packet carries positions.
        Random rnd = new Random();
        boolean loop = true;
        int count = 0;
        int x = 0;
        int y = 0;
        while (loop) {
            count++;
            x = rnd.nextInt(systemData.col);
            y = rnd.nextInt(systemData.row);
            if(count == 100) {
                if(playerData != null && playerData[playerIndex] != null) {
                    x = playerData[playerIndex].x;
                    y = playerData[playerIndex].y;
                }
                loop = false;
            } else if(systemData.move[x][y] == 1 && systemData.object[x][y] == 0 && !existUnit(x, y)) {
                loop = false;
            }
        }
        if(systemData.start) {
            tacticsUdp.setPlayerCommand(playerIndex, "8=" + x + "=" + y);
        }
        movePlayer(playerIndex, x, y, 8);
    }

    // 箱を開ける
    private void boxFinish(int playerIndex, int object) {
        setObjectImage(object, "box_open");
        // Setting the kind to 0 stops the box from being opened again; the opener gains one
        // potion.
        systemData.objects[object] = 0;
        playerData[playerIndex].potion++;
        if(playerIndex == 0) setText("textViewStatusPotion", String.valueOf(playerData[playerIndex].potion));
    }

    // ###########################################################################
    // # 大砲 # 大砲 # 大砲 # 大砲 # 大砲 # 大砲 # 大砲 # 大砲 # 大砲 # 大砲 #
    // ###########################################################################

    public void cannonStart(int playerIndex, int toX, int toY) {
        // A target two or more rows up faces 0, two or more down 180, two or more columns left
        // 270, otherwise 90. The bullet flies for 400 ms and stays at its end. Code 11 lands at
        // 400 ms; codes 12 and 10 reset the cannon and the bullet at 900 ms.
        int fromX = playerData[playerIndex].x;
        int fromY = playerData[playerIndex].y;
        int direction = 90;
        if(toY <= fromY - 2) {
            direction = 0;
        } else if(toY >= fromY + 2) {
            direction = 180;
        } else if(toX <= fromX - 2) {
            direction = 270;
        }
        core.sendMessage(25, playerIndex, direction); //どうの向きを変える
        int diffX = (toX - fromX) * systemData.cellWidth;
        int diffY = (toY - fromY) * systemData.cellWidth;
        TranslateAnimation translate = new TranslateAnimation(0, diffX, 0, diffY);
        translate.setFillAfter(true);
        translate.setDuration(400);

        setCannonImage(fromX, fromY, "cannon_1");
        ImageView bullet = (ImageView)getView("imageViewBullet" + playerIndex);
        if(bullet != null) {
            bullet.setImageResource(getId("bullet", "drawable"));
            bullet.setVisibility(View.VISIBLE);
            bullet.startAnimation(translate);
        }
        core.sendMessageDelayed(11, toX, toY, Integer.valueOf(playerIndex), 400);
        core.sendMessageDelayed(12, fromX, fromY, "cannon_0", 900);
        core.sendMessageDelayed(10, playerIndex, 900);
    }

    // 弾丸着弾
    private void cannonLanding(int playerIndex, int toX, int toY) {
        // Type 2 damage is 5% of the target's max HP ±20%. Only a living enemy on the cell is hit.
        // Damage is credited on every device but applied only on the host.
        startSe("tcb_se_cannon2", 0.5f);
        setImageResource("imageViewBullet" + playerIndex, "explosion");
        int target = getEnemyIndex(playerIndex, toX, toY);
        if(target != -1) {
            int damage = getPlayerDamage(playerIndex, target, 2);
            playerData[playerIndex].damagePoint += damage;
            if(systemData.host) setPlayerDamage(target, damage, playerIndex);
        }
    }

    // 弾丸終了
    private void cannonFinish(int playerIndex) {
        // Cancelling the kept animation returns the bullet view to its layout position for the
        // next shot.
        ImageView bullet = (ImageView)getView("imageViewBullet" + playerIndex);
        if(bullet != null) {
            bullet.setVisibility(View.INVISIBLE);
            bullet.setImageDrawable(null);
            bullet.getAnimation().cancel();
        }
    }

    // 大砲の画像を設定する
    private void setCannonImage(int x, int y, String image) {
        // Only cells whose kind is 6 change image.
        int object = systemData.object[x][y];
        if(systemData.objects[object] == 6) {
            setObjectImage(object, image);
        }
    }

    // ###########################################################################
    // # ダメージ # ダメージ # ダメージ # ダメージ # ダメージ # ダメージ # ダメージ # ダメージ #
    // ###########################################################################

    public void showPlayerDamage(int playerIndex, int damage) {
        // Red number; the shake is skipped while the seat is moving or poisoned.
        startSe("pzb_player_damage", 0.7f);
        int color = 0xffff3333;
        setText("textViewPlayerDamage" + playerIndex, String.valueOf(damage), color);
        animatorDamagePlayer[playerIndex].start();
        if(playerData[playerIndex].moving == false && playerData[playerIndex].poison == 0) {
            startAnimation("imageViewPlayer" + playerIndex, animationShakePlayer[playerIndex]);
        }
    }

    private void showPlayerHeal(int playerIndex, int heal) {
        // Cyan number with the heal sound.
        startSe("se54", 1.0f);
        setText("textViewPlayerDamage" + playerIndex, String.valueOf(heal), 0xff33ffff);
        animatorDamagePlayer[playerIndex].start();
    }

    /**
     * Host-side HP loss. from 0–7 are seats and get chain bonuses; 14 (poison) and 15 (special
     * damage) skip them. When a chain raises the damage, its pop-up replaces the plain number.
     */
    public void setPlayerDamage(int playerIndex, int setHp, int from) {

        if(playerData[playerIndex].dead) return;
        boolean isShow = true;
        // プレイヤーからの攻撃のときだけチェインを計算する
        if(from <= 7) {
            int newHp = getChainDamage(playerIndex, setHp, from);
            if(newHp > setHp) {
                setHp = newHp;
                isShow = false;
            }
        }

        // HP floors at 0: 40 HP taking 60 becomes 0.
        playerData[playerIndex].hp = (setHp > playerData[playerIndex].hp) ? 0 : playerData[playerIndex].hp - setHp;
        if(playerData[playerIndex].hp == 0) {
            // Reraise 1 revives with a 50% chance and 2 always does. A revive becomes 3 or 4,
            // heals 50% or 100%, and returns before code 32, so updatePlayerHp never sees the
            // death. A failure sets -1; no reraise sets 0.
            if(playerData[playerIndex].reraise == 1 || playerData[playerIndex].reraise == 2) {
                boolean reraise = (playerData[playerIndex].reraise == 1) ? (((int)(Math.random() * 2) == 0) ? false : true) : true;
                if(reraise) {
                    setPlayerReraise(playerIndex, playerData[playerIndex].reraise + 2);
                    float percent = (playerData[playerIndex].reraise == 4) ? 1.0f : 0.5f;
                    playerHealItem(playerIndex, percent);
                    return;
                }
                setPlayerReraise(playerIndex, -1);
            } else {
                setPlayerReraise(playerIndex, 0);
            }
        }
        tacticsUdp.playerData[playerIndex].hp = playerData[playerIndex].hp;

        if(isShow) core.sendMessage(30, playerIndex, setHp);
        core.sendMessage(32, playerIndex);
    }

    public void playerHealItem(int playerIndex, float percent) {
        // Heals a fraction of max HP: 0.5 of 300 gives 150.
        int heal = (int)((float)playerData[playerIndex].hpMax * percent);
        setPlayerHeal(playerIndex, heal);
        showPlayerHeal(playerIndex, heal);
    }

    public void recvPlayerReraise(int playerIndex, int reraise) {
        // Duplicates are dropped before code 66.
        if(reraise == playerData[playerIndex].reraise) return;
        core.sendMessage(66, playerIndex, reraise);
    }

    public void setPlayerReraise(int playerIndex, int reraise) {
        // Repeated values are ignored. 1 and 2 show item icon 5 or 6, 3 and 4 run the revive, -1
        // the failure, and 0 has no extra effect.
        if(reraise == playerData[playerIndex].reraise) return;
        playerData[playerIndex].reraise = reraise;
        tacticsUdp.playerData[playerIndex].reraise = reraise;
        switch(reraise) {
            case 1:
            case 2:
                battleItem.setUseItemVisible(playerIndex, 0, reraise + 4, true);
                break;
            case 3:
            case 4:
                reraiseSuccess(playerIndex);
                break;
            case -1:
                reraiseFailure(playerIndex);
                break;
        }
    }

    private void reraiseSuccess(int playerIndex) {
        resetPlayerDead(playerIndex);
        startSe("se54", 0.6f);
        battleItem.setUseItemVisible(playerIndex, 0, 5, false);
        showBattleMessage(playerIndex, getString("battle_reraise_success"));
    }

    private void reraiseFailure(int playerIndex) {
        // For seat 0 the advice panel opens 500 ms later unless it is already shown.
        startSe("se22", 1.0f);
        battleItem.setUseItemVisible(playerIndex, 0, 5, false);
        showBattleMessage(playerIndex, getString("battle_reraise_failure"));
        if(playerIndex == 0 && !systemData.showAdvice) core.sendMessageDelayed(118, 500);
    }

    private void resetPlayerDead(int playerIndex) {
        // The name color goes back to white for the own side and black for opponents.
        if(playerData[playerIndex].dead == false) return;
        playerData[playerIndex].dead = false;
        setVisibility("imageViewPlayerDead" + playerIndex, View.INVISIBLE);
        int color = (playerIndex <= 1) ? Color.WHITE : Color.BLACK;
        setTextColor("textViewPlayerName" + playerIndex, color);
        if(playerIndex == 0) hideAdvice();
    }

    private void updatePlayerHp(int playerIndex) {
        // This is where HP 0 becomes death: effects end, the seat unfreezes, the dead marker shows
        // and AP empties. Seat 0 loses its controls and auto mode. If the shown enemy died, the
        // first living opponent becomes the target.
        if(playerIndex == 0) {
            setText("textViewStatusSelfHp", "HP：" + playerData[playerIndex].hp);
        } else if(playerIndex == otherStatusIndex) {
            setText("textViewStatusOtherHp", "HP：" + playerData[playerIndex].hp);
        }
        progressViewHp[playerIndex].setProgress(playerData[playerIndex].hp);
        if(playerData[playerIndex].hp == 0) {
            playerData[playerIndex].dead = true;
            playerData[playerIndex].special = false;
            battleItem.useItemBreakAll(playerIndex);
            core.sendMessage(63, playerIndex); //freezing=false
            String drawable = (playerIndex <= 1) ? "border_tcb_unit_w" : "border_tcb_unit_k";
            setBackgroundResource("imageViewPlayerSpot" + playerIndex, drawable);
            setVisibility("imageViewPlayerDead" + playerIndex, View.VISIBLE);
            int color = (playerIndex <= 1) ? Color.BLACK : Color.WHITE;
            setTextColor("textViewPlayerName" + playerIndex, color);
            resetAp(playerIndex, true);
            int targetPlayer = -1;
            if(playerIndex == 0) {
                hideMainView();
                showItemView(false);
                if(systemData.autoMode) onClickSwitchAutoMode(null);
            } else if(playerIndex == systemData.targetEnemy) {
                for(int i = 2; i < 4; i++) {
                    if(!playerData[i].dead) {
                        targetPlayer = i;
                        break;
                    }
                }
                if(targetPlayer != -1) setStatusView(targetPlayer, false);
            }


            // Counts the dead on each side. The checks form an else-if chain: a local death with a
            // living teammate shows advice; both own seats dead is a loss (2); both opponents dead
            // is a win (1).
            int playerCount1 = 0;
            int playerCount2 = 0;
            for(int i = 0; i < 4; i++) {
                if(playerData[i].dead) {
                    if(i <= 1) {
                        playerCount1++;
                    } else {
                        playerCount2++;
                    }
                }
            }
            if(playerIndex == 0 && playerCount1 != 2) {
                showAdvice();
            } else if(playerCount1 == 2) {
                showGameOver(2);
            } else if(playerCount2 == 2) {
                showGameOver(1);
            }
            if(systemData.host && systemData.limitTime > 0) core.sendMessageDelayed(44, 100); //checkSpecialHost()
        }
    }

    // ###########################################################################
    // # アドバイスを表示 # アドバイスを表示 # アドバイスを表示 # アドバイスを表示 # アドバイス #
    // ###########################################################################

    private void showAdvice() {
        // getResurrection adds 1 per item 5 and 2 per item 6. A sum of 1 or 2 shows one button, 3
        // shows both, and other sums show none. The panel fades in over 700 ms and starts cycling
        // tips.
        systemData.showAdvice = true;
        int reraise = getResurrection();
        if(reraise == 1 || reraise == 2) {
            String drawable2 = (reraise == 1) ? "item0_2w" : "item0_2s";
            setImageResource("imageViewAdvice1", drawable2);
            setVisibility("imageViewAdvice1", View.VISIBLE);
            setVisibility("imageViewAdvice2_1", View.GONE);
            setVisibility("imageViewAdvice2_2", View.GONE);
            setVisibility("linearLayoutAdviceButton", View.VISIBLE);
            setVisibility("textViewAdvice2", View.VISIBLE);
        } else if(reraise == 3) {
            setVisibility("imageViewAdvice1", View.GONE);
            setVisibility("imageViewAdvice2_1", View.VISIBLE);
            setVisibility("imageViewAdvice2_2", View.VISIBLE);
            setVisibility("linearLayoutAdviceButton", View.VISIBLE);
            setVisibility("textViewAdvice2", View.VISIBLE);
        } else {
            setVisibility("linearLayoutAdviceButton", View.GONE);
            setVisibility("textViewAdvice2", View.GONE);
        }
        setVisibility("linearLayoutAdvice", View.VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(700);
        startAnimation("linearLayoutAdvice", alphaAnimation);
        changeAdvice(1);
    }

    private void hideAdvice() {
        // Clearing the flag first stops changeAdvice at its next tick.
        if(!systemData.showAdvice) return;
        systemData.showAdvice = false;
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(700);
        startAnimation("linearLayoutAdvice", alphaAnimation);
    }

    private void changeAdvice(int no) {
        // Shows tips 1 to 5 for 4 s each, wrapping from 5 back to 1.
        if(!systemData.showAdvice) return;
        String message = getString("battle_advice" + no);
        setText("textViewAdvice1", message);
        no++;
        if(no >= 6) no = 1;
        core.sendMessageDelayed(104, no, 4000);
    }

    public void onClickUseResurrection(View v) {
        // Maps the tapped button to an item slot. The single button uses item 5 when the sum is 1
        // and item 6 otherwise; with no match, slot 0 is used.
        hideAdvice();
        int id = v.getId();
        int index = 0;
        int elixir = getId("imageViewAdvice1", "id");
        int raiseMana = getId("imageViewAdvice2_1", "id");
        int raiseSoul = getId("imageViewAdvice2_2", "id");

        if(id == elixir) {
            int reraise = getResurrection();
            index = (reraise == 1) ? getButtonIndex(5) : getButtonIndex(6);
        } else if(id == raiseMana) {
            index = getButtonIndex(5);
        } else if(id == raiseSoul) {
            index = getButtonIndex(6);
        }
        core.sendMessage(300, index);
    }

    private int getResurrection() {
        // Slots holding items [5, 0, 6, 0, 0] give 3.
        int reraise = 0;
        int itemId = 0;
        for(int i = 0; i < 5; i++) {
            itemId = battleItem.itemCodeToId(playerData[0].itemCodes[i]);
            if(itemId == 5) {
                reraise += 1;
            } else if(itemId == 6) {
                reraise += 2;
            }
        }
        return(reraise);
    }

    private int getButtonIndex(int itemId) {
        // Returns the first slot holding that item, or 0 when none does.
        int index = 0;
        for(int i = 0; i < 5; i++) {
            if(battleItem.itemCodeToId(playerData[0].itemCodes[i]) == itemId) {
                index = i;
                break;
            }
        }
        return(index);
    }

    // ###########################################################################
    // # ダメージ計算 # ダメージ計算 # ダメージ計算 # ダメージ計算 # ダメージ計算 # ダメージ計算 #
    // ###########################################################################

    private int getPlayerDamage(int playerIndex1, int playerIndex2, int damageType) {
        // A shielded target takes 0. rate runs from 0.80 to 1.20 in 0.01 steps. Type 0 is (str +
        // agi − def) × 0.1 × rate, type 1 triples it, and type 2 is 5% of max HP.
        if(playerData[playerIndex2].shield == 1) return(0);

        // ＋－20％
        float rate = ((int)(Math.random() * 41) + 80 ) * 0.01f;

        // メイン、サブ
        int damage = 0;
        switch(damageType) {
            case 0:
            case 1:
                float bairitsu = (damageType == 0) ? 1.0f : 3.0f;
                damage = (int)((float)(playerData[playerIndex1].str + playerData[playerIndex1].agi - playerData[playerIndex2].def) * 0.10f * rate * bairitsu);
                break;
            case 2:
                damage = (int)((double)playerData[playerIndex2].hpMax * 0.05 * (double)rate);
                break;
        }

        // 上限、下限
        if(damageType != 2) {
            // Only types 0 and 1 are clamped to the defender's damageMin..damageMax.
            if(damage > playerData[playerIndex2].damageMax) {
                damage = playerData[playerIndex2].damageMax;
            } else if(damage < playerData[playerIndex2].damageMin) {
                damage = playerData[playerIndex2].damageMin;
            }
        }

        // 残りHPに応じてダメージを上げる
        if(playerData[playerIndex1].damageUp != 0) {
            // damageUp 1 multiplies by 2 − hp/hpMax and damageUp 2 by 3 − hp/hpMax. With str 100,
            // agi 60, def 40 and rate 1, a normal hit is 12; at half HP with damageUp 1 it becomes
            // 18.
            double magnify = 1.0f;
            if(playerData[playerIndex1].damageUp == 1) {
                magnify = 1.0f + (1.0f - (double)playerData[playerIndex1].hp / playerData[playerIndex1].hpMax);
            } else if(playerData[playerIndex1].damageUp == 2) {
                magnify = 2.0f + (1.0f - (double)playerData[playerIndex1].hp / playerData[playerIndex1].hpMax);
            }
            damage = (int)((double)damage * magnify);
        }

        return(damage);
    }

    public void showPlayerDamageSkill(int playerIndex1, int playerIndex2) {
        // Type 1 (skill) damage, credited everywhere and applied by the host.
        int damage = getPlayerDamage(playerIndex1, playerIndex2, 1);
        playerData[playerIndex1].damagePoint += damage;
        if(systemData.host) setPlayerDamage(playerIndex2, damage, playerIndex1);
    }

    private void showPlayerFend(int playerIndex) {
        // Yellow miss text for an attack lost to darkness.
        startSe("se87", 1.0f);
        setText("textViewPlayerDamage" + playerIndex, getString("player_fend3"), 0xffffff33);
        animatorDamagePlayer[playerIndex].start();
    }

    // ###########################################################################
    // # チェイン # チェイン # チェイン # チェイン # チェイン # チェイン # チェイン # チェイン #
    // ###########################################################################

    private int getChainDamage(int defencer, int damage, int attacker) {

        // offset selects the attacker's side. A hit more than 3 s after the last first-hit on this
        // defender resets that side's flags. A repeat hit by the same attacker returns plain
        // damage. A second living teammate's hit counts 2, multiplies by 1.2 (20 becomes 24),
        // clears the flags and broadcasts "4=userId=count=damage".
        int offset = 0;
        if(attacker <= 1) {
            offset = 0;
        } else {
            offset = 2;
        }

        int chain = offset + 2;
        long now = System.currentTimeMillis();

        if(now - systemData.chainTimes[defencer] > 3000) {
            for(int i = offset; i < chain; i++) {
                playerData[i].chains[defencer] = false;
            }
        }

        if(!playerData[attacker].chains[defencer]) {
            playerData[attacker].chains[defencer] = true;
            systemData.chainTimes[defencer] = now;
        } else {
            return(damage);
        }

        int myCount = 0;
        for(int i = offset; i < chain; i++) {
            if(!playerData[i].dead && playerData[i].chains[defencer]) {
                myCount++;
            }
        }

        if(myCount == 1) {
            return(damage);
        } else if(myCount == 2) {
            for(int i = offset; i < chain; i++) {
                playerData[i].chains[defencer] = false;
            }
        }

        float rate = (float)(myCount + 1) * 0.4f;
        damage = (int)((float)damage * rate);
        tacticsUdp.setSystemCommand(2, "4=" + playerData[defencer].userId + "=" + myCount + "=" + damage);
        core.sendMessage(36, defencer, myCount, Integer.valueOf(damage));
        return(damage);
    }

    private void showPlayerChain(int playerIndex, int count, int multiply) {
        // Count 2 shows yellow, 3 orange, anything else red; the text receives the count and the
        // boosted damage.
        int color;
        switch(count) {
            case 2: color = 0xffffff00; break;
            case 3: color = 0xffff8800; break;
            default: color = 0xffff0000; break;
        }
        String message = "";
        try {
            Resources res = getResources();
            message = res.getString(getId("tcb_chain", "string"), count, multiply);
            setText("textViewPlayerDamage" + playerIndex, message, color);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        startSe("pzb_player_damage", 0.7f);
        animatorDamagePlayer[playerIndex].start();
        if(playerData[playerIndex].moving == false) {
            startAnimation("imageViewPlayer" + playerIndex, animationShakePlayer[playerIndex]);
        }
    }

    public boolean canMove(int x, int y) {
        // 1 in the move grid marks a walkable cell.
        return(systemData.move[x][y] == 1);
    }

    public boolean existUnit(int x, int y) {
        // Dead seats still occupy their cell here.
        for(int i = 0; i < 4; i++) {
            if(playerData[i] != null) {
                if(playerData[i].x == x && playerData[i].y == y) {
                    return(true);
                }
            }
        }
        return(false);
    }

    public int getPlayerIndex(int x, int y) {
        // Returns the lowest seat on the cell, dead or alive, or -1.
        for(int i = 0; i < 4; i++) {
            if(playerData[i] != null) {
                if(playerData[i].x == x && playerData[i].y == y) {
                    return(i);
                }
            }
        }
        return(-1);
    }

    public int getPlayerIndexOther(int playerIndex, int x, int y) {
        // Searches only the caller's side and skips the caller itself.
        int offset = 2;
        int end = 4;
        if(playerIndex <= 1) {
            offset = 0;
            end = 2;
        }
        for(int i = offset; i < end; i++) {
            if(i != playerIndex && playerData[i] != null) {
                if(playerData[i].x == x && playerData[i].y == y) {
                    return(i);
                }
            }
        }
        return(-1);
    }

    public int getEnemyIndex(int playerIndex, int x, int y) {
        // Searches the opposing side and skips dead seats; -1 when none.
        int playerIndex2 = -1;
        int offset = 2;
        int end = 4;
        if(playerIndex > 1) {
            offset = 0;
            end = 2;
        }
        for(int i = offset; i < end; i++) {
            if(playerData[i] != null && playerData[i].x == x && playerData[i].y == y) {
                if(!playerData[i].dead) {
                    playerIndex2 = i;
                    break;
                }
            }
        }
        return(playerIndex2);
    }

    // ###########################################################################
    // # タッチ # タッチ # タッチ # タッチ # タッチ # タッチ # タッチ # タッチ # タッチ # タッチ #
    // ###########################################################################

    public void onTouchUp(int x, int y) {
        // Pixels are divided by the cell size: with 120 px cells, (250, 370) is cell (2, 3).
        // Division truncates toward zero, so small negative touches map to 0.
        int toX = x / systemData.cellWidth;
        int toY = y / systemData.cellWidth;
        if(toX >= systemData.col || toX <= -1 || toY >= systemData.row || toY <= -1) {
            return;
        }
        int playerIndex2 = getPlayerIndex(toX, toY); // 選択座標にいるプレイヤー

        // Action grid 1 moves and 4 fires the cannon. Otherwise the occupant decides: none closes
        // the panels; own side, or any seat while acting is off, opens its status; an opponent
        // marked 2 is attacked.
        int action = 0;
        if(mainView.action[toX][toY] == 1) {
            action = 4;
        } else if(mainView.action[toX][toY] == 4) {
            action = 5;
        } else {
            if(playerIndex2 == -1) {
                action = 0;
            } else if(playerIndex2 <= 1) {
                action = 1;
            } else if(!systemData.canAction) {
                action = 2;
            } else if(mainView.action[toX][toY] == 2) {
                action = 3;
            } else {
                action = 2;
            }
        }

        switch(action) {
            case 0: hideItemView(); break;
            case 1:
            case 2: setStatusView(playerIndex2, false); break;
            case 3:
                hideMainView();
                attack(0, playerIndex2);
                resetAp(0, true);
                break;
            case 4:
                hideMainView();
                moveSelf(toX, toY);
                break;
            case 5:
                hideMainView();
                tacticsUdp.setPlayerCommand(0, "1=" + toX + "=" + toY);
                cannonStart(0, toX, toY);
                resetAp(0, true);
                break;
        }
    }

    public void onTouchMove(int direction) {
        // Turns without moving and broadcasts "12=direction".
        if(playerData != null && playerData[0] != null && !playerData[0].dead && !playerData[0].freezing) {
            tacticsUdp.setPlayerCommand(0, "12=" + direction);
            core.sendMessage(25, 0, direction); //どうの向きを変える
        }
    }

    private void showMainView() {
        // Redrawing through code 54 shows or hides the action marks.
        systemData.canAction = true;
        mainView.canAction = true;
        core.sendMessage(54); //どうの向きを反映する
    }

    private void hideMainView() {
        systemData.canAction = false;
        mainView.canAction = false;
        core.sendMessage(54); //どうの向きを反映する
    }

    //プレイヤーは攻撃をする、CPUは攻撃を判断する、双方ここに来る
    public void attack(int playerIndex1, int playerIndex2) {
        // Attacker one row below faces 0, one column left 90, one row above 180, anything else
        // 270. Darkness 1 misses on 40 and darkness 2 on 80 of the 101 values 0–100, broadcasting
        // "10=direction=targetId". A hit broadcasts "0=damage=direction=targetId".
        int attackX = playerData[playerIndex1].x;
        int attackY = playerData[playerIndex1].y;
        int playerX2 = playerData[playerIndex2].x;
        int playerY2 = playerData[playerIndex2].y;
        int direction2 = 0;
        if(attackY == playerY2 + 1) {
            direction2 = 0;
        } else if(attackX == playerX2 - 1) {
            direction2 = 90;
        } else if(attackY == playerY2 - 1) {
            direction2 = 180;
        } else {
            direction2 = 270;
        }
        core.sendMessage(25, playerIndex1, direction2); //どうの向きを変える

        if(playerData[playerIndex1].darkness != 0) {
            int darkness = playerData[playerIndex1].darkness;
            int percent = (darkness == 1) ? 40 : 80;
            int rand = (int)(Math.random() * 101);
            if(rand < percent) {
                tacticsUdp.setPlayerCommand(playerIndex1, "10=" + direction2 + "=" + playerData[playerIndex2].userId);
                core.sendMessage(67, playerIndex2); //showPlayerFend(playerIndex);
                return;
            }
        }

        int damage = getPlayerDamage(playerIndex1, playerIndex2, 0);
        tacticsUdp.setPlayerCommand(playerIndex1, "0=" + damage + "=" + direction2 + "=" + playerData[playerIndex2].userId);
        playerData[playerIndex1].damagePoint += damage;
        if(systemData.host) setPlayerDamage(playerIndex2, damage, playerIndex1);
    }

    // 攻撃＆移動するとresetApする
    public void resetAp(int playerIndex, boolean isMove) {
        // A full action empties AP from now. A half action halves AP and backdates the clock by
        // 2000 ms; the next tick recomputes AP from that clock, so it resumes at 2000 capped at
        // apMax.
        long myTime = System.currentTimeMillis();
        if(isMove) {
            playerData[playerIndex].ap = 0;
        } else {
            playerData[playerIndex].ap = (int)((float)playerData[playerIndex].ap * 0.5f);
            myTime -= 2000;
        }
        playerData[playerIndex].apTime = myTime;
        progressViewAp[playerIndex].setProgress(playerData[playerIndex].ap, 0);
        resetAction(playerIndex);
    }

    private void resetAction(int playerIndex) {
        // Greys the skill and potion buttons; selfAction re-enables them at full AP.
        if(playerIndex == 0 && systemData.canSkill) {
            systemData.canSkill = false;
            systemData.canPotion = false;
            setImageResource("imageViewStatusSkill", "skill_d");
            setImageResource("imageViewStatusPotion", "item_d");
        }
    }

    // ###########################################################################
    // # タイマー # タイマー # タイマー # タイマー # タイマー # タイマー # タイマー # タイマー #
    // ###########################################################################

    private void startTimer() {
        // The first tick runs at once; each tick posts a new message 50 ms later with the same
        // what 0, which stopTimer removes.
        timerHandler = new TimerHandler(this);
        timerHandler.sendEmptyMessage(0);
    }

    /**
     * Static, with a weak reference, so pending ticks do not keep a destroyed activity alive;
     * ticking stops once it is collected.
     */
    private static class TimerHandler extends Handler {
        private WeakReference<TacticsGroupActivity> reference;

        private TimerHandler(TacticsGroupActivity activity) {
            reference = new WeakReference<TacticsGroupActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final TacticsGroupActivity activity = (reference == null) ? null : reference.get();
            if(activity == null) return;
            activity.timerProcess();
            sendMessageDelayed(obtainMessage(), 50);
        }
    }

    private void stopTimer() {
        if(timerHandler != null) {
            timerHandler.removeMessages(0);
        }
    }

    private void timerProcess() {
        // The counter counts down and wraps at timeCounterMax. With 50 ms ticks, every 40th tick
        // (2 s) checks connections and poison and every 10th (0.5 s) advances sprite frames.
        // Non-CPU matches send ready packets before the start and state packets after.
        if(systemData == null) return;
        systemData.timeCounter--;
        if(systemData.timeCounter == 0) {
            systemData.timeCounter = systemData.timeCounterMax;
        }
        if(!systemData.finish) {
            if(systemData.start) {
                systemData.playTime++;
                core.sendMessage(200);

                if(systemData.host) core.sendMessage(201);

                if(systemData.timeCounter % 40 == 0) {
                    core.sendMessage(202);
                    core.sendMessage(203);
                }
            }
            if(systemData.timeCounter % 10 == 0) {
                core.sendMessage(204); // 0.5秒ごと
            }
        }
        if(!systemData.cpu) {
            if(!systemData.start) {
                core.sendMessage(205);
            } else {
                core.sendMessage(206);
            }
        }
    }

    // ###########################################################################
    // # 向き、SP、APを設定する
    // ###########################################################################
    private void setPlayerDirection(int playerIndex, int direction) {
        // Updates both the player's facing and the angle the main view draws.
        playerData[playerIndex].setDirection(direction);
        mainView.player[playerIndex][2] = direction;
    }

    // SPをセットする
    public void setPlayerSp(int playerIndex) {
        // Backdating the clock by spMax makes the elapsed-time formula report full SP from now on.
        playerData[playerIndex].spTime = System.currentTimeMillis() - playerData[playerIndex].spMax;
        playerData[playerIndex].sp = playerData[playerIndex].spMax;
        if(playerIndex == 0) progressViewSkill.setProgress(playerData[playerIndex].sp, 0);
    }

    // SPを設定する
    private void setPlayerSp(int playerIndex, long now) {
        // SP is milliseconds since the clock, clamped to 0..spMax: 4000 ms after use with spMax
        // 10000 gives 4000.
        long sp = now - playerData[playerIndex].spTime;
        if(sp > playerData[playerIndex].spMax) {
            sp = playerData[playerIndex].spMax;
        } else if(sp < 0) {
            sp = 0;
        }
        playerData[playerIndex].sp = (int)sp;
        if(playerIndex == 0) progressViewSkill.setProgress(playerData[playerIndex].sp, 0);
    }

    // APをセットする
    public void setPlayerAp(int playerIndex) {
        // Fills AP the same way and mirrors it for UDP.
        playerData[playerIndex].apTime = System.currentTimeMillis() - playerData[playerIndex].apMax;
        playerData[playerIndex].ap = playerData[playerIndex].apMax;
        tacticsUdp.playerData[playerIndex].ap = playerData[playerIndex].ap;
        progressViewAp[playerIndex].setProgress(playerData[playerIndex].ap, 0);
    }

    // APを設定する
    private void setPlayerAp(int playerIndex, long now) {
        // AP is elapsed milliseconds clamped to 0..apMax and mirrored for UDP each tick.
        long ap = now - playerData[playerIndex].apTime;
        if(ap > playerData[playerIndex].apMax) {
            ap = playerData[playerIndex].apMax;
        } else if(ap < 0) {
            ap = 0;
        }
        playerData[playerIndex].ap = (int)ap;
        tacticsUdp.playerData[playerIndex].ap = playerData[playerIndex].ap;
        progressViewAp[playerIndex].setProgress(playerData[playerIndex].ap, 0);
    }

    private void selfAction() {
        // Every fifth tick (250 ms) updates the clock. A dead or frozen seat stops here. At full
        // AP: if controls are shown, skill and potion are enabled as SP and potions allow; auto
        // mode hands the turn to the CPU logic; otherwise controls are shown.
        long now = System.currentTimeMillis();
        if(systemData.playTime % 5 == 0) {
            core.sendMessage(71, Long.valueOf(now));
        }
        if(playerData == null || playerData[0].dead || playerData[0].freezing) return;

        if(playerData[0].sp != playerData[0].spMax) {
            core.sendMessage(69, 0, Long.valueOf(now));
        }
        if(playerData[0].ap != playerData[0].apMax) {
            core.sendMessage(70, 0, Long.valueOf(now));
        } else {
            if(systemData.canAction) {
                if(!systemData.canSkill && playerData[0].sp == playerData[0].spMax) {
                    systemData.canSkill = true;
                    setImageResource("imageViewStatusSkill", "skill");
                }
                if(!systemData.canPotion && playerData[0].potion >= 1) {
                    systemData.canPotion = true;
                    setImageResource("imageViewStatusPotion", "item");
                }
            } else if(systemData.autoMode) {
                core.sendMessage(208, 0);
            } else {
                showMainView();
            }
        }
    }

    public int getPlayerHp(int playerIndex) {
        // Without data, HP reads 0.
        return(existPlayerData(playerIndex) ? playerData[playerIndex].hp : 0);
    }

    public int getPlayerHpMax(int playerIndex) {
        return(existPlayerData(playerIndex) ? playerData[playerIndex].hpMax : 0);
    }

    public boolean getPlayerDead(int playerIndex) {
        // Without data, a seat reads as dead.
        return(existPlayerData(playerIndex) ? playerData[playerIndex].dead : true);
    }

    public int getPlayerState(int playerIndex, int key) {
        return(existPlayerData(playerIndex) ? playerData[playerIndex].getState(key) : 0);
    }

    public void setPlayerState(int playerIndex, int key, int value) {
        // Key 6 goes to setPlayerBurst and 7 to setPlayerChange; other keys go to the player data.
        if(!existPlayerData(playerIndex)) return;
        switch(key) {
            case 6:
                setPlayerBurst(playerIndex, value);
                break;
            case 7:
                setPlayerChange(playerIndex, value);
                break;
            default:
                playerData[playerIndex].setState(key, value);
        }
    }

    public boolean checkItemCode(int playerIndex, String itemCode) {
        return(existPlayerData(playerIndex) && playerData[playerIndex].checkItemCode(itemCode));
    }

    public boolean canUseItem(int playerIndex) {
        // CPU seats, or seat 0 with auto items on, get an 8% roll per call. A heal item is tried
        // first, then another item; a use spends the full AP.
        boolean start = false;
        if(playerIndex != 0 || systemData.autoItem) start = true;
        if(start) {
            int dice = (int)(Math.random() * 100);
            if(dice < 8) {
                boolean useItem = (battleItem.canUseItemHeal(playerIndex)) ? true : battleItem.canUseItemEtc(playerIndex);
                if(useItem) {
                    resetAp(playerIndex, true);
                    return(true);
                }
            }
        }
        return(false);
    }

    private void hostAction() {
        // For each living, unfrozen CPU seat 1–3: refill SP and AP, and at full AP run its turn
        // through code 208.
        if(playerData == null) return;
        long now = System.currentTimeMillis();
        for(int i = 1; i < 4; i++) {
            if(playerData[i].cpu && !playerData[i].dead && !playerData[i].freezing) {
                if(playerData[i].sp != playerData[i].spMax) {
                    core.sendMessage(69, i, Long.valueOf(now));
                }
                if(playerData[i].ap != playerData[i].apMax) {
                    core.sendMessage(70, i, Long.valueOf(now));
                } else {
                    core.sendMessage(208, i);
                }
            }
        }
    }

    private void updatePlayTime(long now) {
        // Whole seconds since the start, shown as mm:ss (75 becomes 01:15) and updated only when
        // the second changes. Each new second ticks the limit countdown, and the host opens new
        // areas whenever the second is a multiple of 40.
        int t = (int)((now - systemData.startTime) / 1000);
        if(t == systemData.currentTime) return;
        systemData.currentTime = t;
        int min = t / 60;
        int sec = t - min * 60;
        String m = (min <= 9) ? "0" + min : String.valueOf(min);
        String s = (sec <= 9) ? "0" + sec : String.valueOf(sec);
        setText("textViewInfo", "Time " + m + ":" + s);
        if(systemData.limitTime > 0) core.sendMessage(50);
        if(systemData.host && (systemData.currentTime % 40 == 0)) core.sendMessage(52);
    }

    private void updateLimitTime() {
        // At 0 the counter hides, both side flags clear, and the seats standing on spots are
        // counted per side before the areas are removed.
        systemData.limitTime--;
        setText("textViewLimitTime", String.valueOf(systemData.limitTime));
        setVisibility("textViewLimitTime", View.VISIBLE);
        animatorLimitTime.start();
        if(systemData.limitTime > 0) return;
        setVisibility("textViewLimitTime", View.INVISIBLE);
        systemData.special[0] = false;
        systemData.special[1] = false;
        int count1 = getSpecialCount(0);
        int count2 = getSpecialCount(1);
        hideSpecialArea(0);
        hideSpecialArea(1);

        if(!systemData.host) return;

        int special = systemData.specialType;
        if(count1 != 0 && count2 != 0) {
            // 両方
            showSpecial(special, count1, 0, 1);
            // When both sides qualify, the second call passes isShow 0, so the visuals play once.
            showSpecial(special, count2, 1, 0);
        } else if(count1 != 0) {
            // 一方
            showSpecial(special, count1, 0, 1);
        } else if(count2 != 0) {
            // 一方
            showSpecial(special, count2, 1, 1);
        }
    }

    private void resetLimitTime() {
        // Starts a 30-second countdown.
        systemData.limitTime = 30;
        setText("textViewLimitTime", String.valueOf(systemData.limitTime));
        setVisibility("textViewLimitTime", View.VISIBLE);
        animatorLimitTime.start();
    }

    // ###########################################################################
    // 殲滅戦 殲滅戦 殲滅戦 殲滅戦 殲滅戦
    // ###########################################################################

    // ホストがspecial位置とspecial数をセットして送信する
    private void showSpecialArea() {
        // Picks a type 0–2 and, for each side, two distinct free cells with y of at least 1. taken
        // stops the two sides from sharing a cell. The command looks like "1=2=3,5=4,7==0": the
        // empty fifth field means no player is on a spot yet.
        int specialType = (int)(Math.random() * 3);
        systemData.specialType = specialType;
        int[][] taken = new int[systemData.col][systemData.row];
        for(int i = 0; i < 2; i++) {
            StringBuilder strX = new StringBuilder(32);
            StringBuilder strY = new StringBuilder(32);
            int count = 0;
            while(true) {
                int x = (int)(Math.random() * systemData.col);
                int y = (int)(Math.random() * (systemData.row - 1)) + 1;
                if(systemData.move[x][y] == 1 && systemData.object[x][y] == 0 && !existUnit(x, y) && taken[x][y] != 1) {
                    taken[x][y] = 1;
                    if(strX.length() == 0) {
                        strX.append(x);
                        strY.append(y);
                    } else {
                        strX.append(",");
                        strX.append(x);
                        strY.append(",");
                        strY.append(y);
                    }
                    count++;
                    if(count == 2) break;
                }
            }
            String value = "1=" + specialType + "=" + strX.toString() + "=" + strY.toString() + "==" + i;
            tacticsUdp.setSystemCommand(i, value);
            core.sendMessage(57, value);
        }
    }

    // spectial位置を受け取る
    private void recvSpecialArea(String code) {
        // Fields are type, xs, ys, player ids and side. A guest whose host sits in seat 2 or 3
        // swaps the side, since seats are relative to each device. A non-numeric side is dropped.
        String[] s = code.split("=", -1);
        String[] strX = s[2].split(",", -1);
        String[] strY = s[3].split(",", -1);
        if(!Util.isNumber(s[5])) return;
        int area = Integer.parseInt(s[5]);
        if(!systemData.host) {
            if(systemData.hostIndex >= 2) {
                if(area == 0) {
                    area = 1;
                } else {
                    area = 0;
                }
            }
            resetSpecialArea(area);
        }
        systemData.specialType = Integer.parseInt(s[1]);

        // Each valid cell gets a pulsing spot (alpha 0.8 to 0.2) and is stored as "x:y". Two cells
        // mean a fresh area, and side 0 alone starts the message and countdown. Fewer mean a later
        // update that marks the listed players.
        int count = strX.length;
        for(int i = 0; i < count; i++) {
            if(!Util.isNumber(strX[i]) || !Util.isNumber(strY[i])) continue;
            int x = Integer.parseInt(strX[i]);
            int y = Integer.parseInt(strY[i]);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(systemData.cellWidth, systemData.cellWidth);
            rl.leftMargin = systemData.cellWidth * x;
            rl.topMargin = systemData.cellWidth * y;
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0.2f);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            alphaAnimation.setDuration(1000);
            ImageView imageView = (ImageView)getView("imageViewSpot" + area + i);
            if(imageView != null) {
                imageView.setLayoutParams(rl);
                imageView.setBackgroundResource(getId("border_tcb_spot" + area + systemData.specialType, "drawable"));
                imageView.setVisibility(View.VISIBLE);
                imageView.startAnimation(alphaAnimation);
            }
            systemData.specialPositions[area][i] = x + ":" + y;
        }
        if(count == 2) {
            if(area == 0) {
                showSpecialMessage();
                resetLimitTime();
            }
        } else {
            recvSpecialPlayer(s[4]);
        }
    }

    private void showSpecialMessage() {
        // The start text fades out over 5 s.
        startSe("se75", 1.0f);
        String value = getString("tcb_sp1_start") + getString("tcb_sp1_" + systemData.specialType);
        TextView textView = (TextView)getView("textViewSpotStart");
        ObjectAnimator animatorSpot2 = ObjectAnimator.ofPropertyValuesHolder(textView, PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f));
        animatorSpot2.setDuration(5000);
        if(textView != null) {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
            animatorSpot2.start();
        }
    }

    private void recvSpecialPlayer(String value) {
        // Own-side players get a cyan border and opponents a yellow one.
        if(value.isEmpty()) return;
        String[] ids = value.split(",", -1);
        for(String id : ids) {
            int playerIndex = tacticsUdp.getIndex(Integer.parseInt(id));
            String drawable = (playerIndex <= 1) ? "border_tcb_unit_c" : "border_tcb_unit_y";
            setBackgroundResource("imageViewPlayerSpot" + playerIndex, drawable);
            playerData[playerIndex].special = true;
        }
    }

    private void hideSpecialArea(int area) {
        // Clears the side's spots and its players' marks.
        resetSpecialArea(area);
        resetSpecialPlayer(area);
    }

    private void resetSpecialArea(int area) {
        for(int i = 0; i < 2; i++) {
            stopAnimation("imageViewSpot" + area + i);
            systemData.specialPositions[area][i] = "";
        }
    }

    private void resetSpecialPlayer(int area) {
        // Side 0 resets seats 0–1 to white, side 1 resets seats 2–3 to black.
        String drawable;
        int offset = 0;
        int end = 2;
        if(area == 0) {
            drawable = "border_tcb_unit_w";
            //0,1
        } else {
            drawable = "border_tcb_unit_k";
            //2,3
            offset = 2;
            end += offset;
        }
        for(int i = offset; i < end; i++) {
            setBackgroundResource("imageViewPlayerSpot" + i, drawable);
            playerData[i].special = false;
        }
    }

    private int getAliveCount(int area) {
        // Counts living seats on the side.
        int count = 0;
        int offset = 0;
        int end = 2;
        if(area != 0) {
            offset = 2;
            end += offset;
        }
        for(int i = offset; i < end; i++) {
            if(!playerData[i].dead) count++;
        }
        return(count);
    }

    private int getSpecialCount(int area) {
        // Counts living seats on the side that stand marked on a spot.
        int count = 0;
        int offset = 0;
        int end = 2;
        if(area != 0) {
            offset = 2;
            end += offset;
        }
        for(int i = offset; i < end; i++) {
            if(!playerData[i].dead && playerData[i].special) count++;
        }
        return(count);
    }

    private void checkSpecialHost() {
        // Does nothing once the countdown has ended.
        if(systemData.limitTime == 0) return;
        checkSpecial(0);
        checkSpecial(1);
    }

    // checkSpecialHost()内でのみ呼ばれる
    private void checkSpecial(int area) {
        // A living own-side player standing on an unclaimed spot claims it and is marked. Spots
        // under any own-side player drop out of the remaining list, while empty or enemy-held
        // spots stay in it.
        StringBuilder strX = new StringBuilder(32);
        StringBuilder strY = new StringBuilder(32);
        StringBuilder value = new StringBuilder(64);
        String drawable = "border_tcb_unit_c";
        int offset = 0;
        if(area == 1) {
            drawable = "border_tcb_unit_y";
            offset = 2;
        }
        boolean assigned = false;
        for(int i = 0; i < 2; i++) {
            if(systemData.specialPositions[area][i].isEmpty()) continue;
            String[] s = systemData.specialPositions[area][i].split(":", -1);
            int x = Integer.parseInt(s[0]);
            int y = Integer.parseInt(s[1]);
            int playerIndex = getPlayerIndex(x, y);
            boolean addSpecial = true;
            boolean sameArea = (area != 0 || playerIndex < 2) && (area != 1 || playerIndex > 1);
            if(playerIndex != -1 && sameArea) {
                if(!playerData[playerIndex].dead && !playerData[playerIndex].special) {
                    stopAnimation("imageViewSpot" + area + i);
                    setBackgroundResource("imageViewPlayerSpot" + playerIndex, drawable);
                    playerData[playerIndex].special = true;
                    systemData.specialPositions[area][i] = "";
                    assigned = true;
                }
                addSpecial = false;
            }
            if(addSpecial) {
                if(strX.length() == 0) {
                    strX.append(x);
                    strY.append(y);
                } else {
                    strX.append(",");
                    strX.append(x);
                    strY.append(",");
                    strY.append(y);
                }
            }
        }
        int count = 0;
        int alive = 0;
        for(int i = offset; i < offset + 2; i++) {
            if(playerData[i].special) {
                count++;
                if(value.length() == 0) {
                    value.append(playerData[i].userId);
                } else {
                    value.append(",");
                    value.append(playerData[i].userId);
                }
            }
            if(!playerData[i].dead) {
                alive++;
            }
        }

        // After a claim, all living members marked triggers a visible effect; otherwise
        // "3=type=xs=ys=ids=side" updates the peers.
        if(assigned) {
            if(count == alive && alive != 0) {
                showSpecial(systemData.specialType, count, area, 1);
            } else {
                String code = "3=" + systemData.specialType + "=" + strX.toString() + "=";
                code += strY.toString() + "=" + value.toString() + "=" + area;
                tacticsUdp.setSystemCommand(area, code);
            }
        }
    }

    // ###########################################################################
    // 効果発動 効果発動 効果発動 効果発動 効果発動 効果発動 special
    // ###########################################################################

    private void showSpecial(int special, int playerCount, int area, int isShow) {

        // 自分ホスト
        if(systemData.host) {
            // The host broadcasts "2=special=count=area=isShow"; a guest whose host sits in seat 2
            // or 3 swaps the side.
            String code = "2=" + special + "=" + playerCount + "=" + area + "=" + isShow;
            tacticsUdp.setSystemCommand(area, code);
        } else {
            if(systemData.hostIndex >= 2) {
                area = (area == 0) ? 1 : 0;
            }
        }

        systemData.special[area] = true;
        hideSpecialArea(area);
        // Once both sides have triggered, the countdown ends.
        if(systemData.special[0] && systemData.special[1]) {
            setVisibility("textViewLimitTime", View.INVISIBLE);
            systemData.special[0] = false;
            systemData.special[1] = false;
            systemData.limitTime = 0;
        }
        // Code 46 applies the effect after 1 s. Visual runs also fade the background (45), play
        // effect 0 and the front animation, and show the count text.
        core.sendMessageDelayed(46, special, playerCount, Integer.valueOf(area), 1000);
        if(isShow == 0) return;
        core.sendMessageDelayed(45, special, playerCount, Integer.valueOf(area), 1000);
        String imageName = "";
        switch(special) {
            case 0: imageName = "effect_tcb_fleeze"; break;
            case 1: imageName = "effect_tcb_damage"; break;
            case 2: imageName = "effect_tcb_shield"; break;
        }
        core.sendMessage(42, 0);
        core.sendMessage(84, imageName);
        startSe("se19", 1.0f);
        try {
            String value = getString("tcb_sp1_count", playerCount) + getString("tcb_sp1_" + special);
            setText("textViewSpot", value);
            if(animatorSpot != null) animatorSpot.start();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void hideSpecialEffect(int special) {
        // Fades the background out over 500 ms with the sound for the type.
        ObjectAnimator animatorSpot2 = ObjectAnimator.ofPropertyValuesHolder((ImageView)getView("imageViewEffectBg"), PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f));
        animatorSpot2.setDuration(500);
        animatorSpot2.start();

        String se = "";
        switch(special) {
            case 0: se = "tcb_se_freez2"; break;
            case 1: se = "tcb_se_damage2"; break;
            case 2: se = "tcb_se_shield2"; break;
        }
        startSe(se, 1.0f);
    }

    // ###########################################################################
    // 効果終了 効果終了 効果終了 効果終了 効果終了 効果終了 special finished
    // ###########################################################################

    private void showSpecialFinish(int special, int playerCount, int area) {
        // Type 0 freezes, type 1 damages, type 2 shields.
        switch(special) {
            case 0: showSpecialFreeze(playerCount, area); break;
            case 1: showSpecialDamage(playerCount, area); break;
            case 2: showSpecialShield(playerCount, area); break;
        }
    }

    private void showSpecialFreeze(int playerCount, int counter) {
        // The counter is the triggering side, and the other side's living seats freeze for 8 s per
        // triggering player (two players give 16 s) until code 63.
        int offset = (counter == 0) ? 2 : 0;
        int end = offset + 2;
        for(int i = offset; i < end; i++) {
            if(!playerData[i].dead) {
                if(i == 0 && systemData.canAction) {
                    // ステータス
                    setImageResource("imageViewStatusSkill", "skill_d");
                    setImageResource("imageViewStatusPotion", "item_d");
                    hideMainView();
                }
                playerData[i].setFilter(8);
                playerData[i].freezing = true;
                core.sendMessageDelayed(63, i, playerCount * 8000); //freezing=false
            }
        }
    }

    private void showSpecialDamage(int playerCount, int counter) {
        // 10% of max HP per triggering player, host only, with source 15 so no chain applies:
        // hpMax 300 with two players takes 60.
        int offset = (counter == 0) ? 2 : 0;
        int end = offset + 2;
        for(int i = offset; i < end; i++) {
            if(!playerData[i].dead) {
                int damage = (int)((double)playerData[i].hpMax * 0.1 * (double)playerCount);
                if(systemData.host) setPlayerDamage(i, damage, 15);
            }
        }
    }

    private void showSpecialShield(int playerCount, int counter) {
        // Shields the triggering side's living seats for 8 s per player; getPlayerDamage returns 0
        // until code 49 clears it.
        int offset = (counter == 0) ? 0 : 2;
        int end = offset + 2;
        for(int i = offset; i < end; i++) {
            if(!playerData[i].dead) {
                setVisibility("imageViewShieldPlayer" + i, View.VISIBLE);
                playerData[i].shield = 1;
                core.sendMessageDelayed(49, i, playerCount * 8000);
            }
        }
    }

    // ###########################################################################
    // TacticsInterface
    // ###########################################################################

    public void setPlayerCommand(int playerIndex, String value) {
        tacticsUdp.setPlayerCommand(playerIndex, value);
    }

    public void setSystemCommand(int key, String value) {
        tacticsUdp.setSystemCommand(key, value);
    }

    public void startSe(String name, float rate) {
        // Silent before setupSound runs and after remove().
        if(sound != null) {
            sound.startSe(getId(name, "raw"), rate);
        }
    }

    private void startSe11() {
        if(sound != null) {
            // Button click at 0.3 volume.
            sound.startSe(getId("se11", "raw"), 0.3f);
        }
    }

    private void loopImage() {
        // Each living, unfrozen seat steps through four frames from imageStart and wraps: with
        // start 4, frames run 4, 5, 6, 7, 4.
        if(playerData == null) return;
        for(int i = 0; i < 4; i++) {
            if(playerData[i].dead || playerData[i].freezing) continue;
            int index = playerData[i].imageIndex;
            if(index == playerData[i].imageStart + 3) {
                index = playerData[i].imageStart;
            } else {
                index++;
            }
            playerData[i].imageIndex = index;
            playerData[i].setImage(index);
        }
    }

    // 30秒以上通信のないプレイヤーを切断扱いにする
    private void checkConnect() {
        // A human peer silent for more than 30000 ms is dropped through code 68. Its connect flag
        // then clears, so it is not reported again.
        long now = System.currentTimeMillis();
        for(int i = 1; i < 4; i++) {
            if(!playerData[i].cpu && tacticsUdp.playerData[i].connect) {
                if(now - tacticsUdp.playerData[i].time > 30000) {
                    core.sendMessage(68, i);
                }
            }
        }
    }

    public boolean getPlayerConnect(int playerIndex) {
        return(tacticsUdp.playerData[playerIndex].connect);
    }

    public void connectError(int playerIndex) {
        // Setting the receive flags stops waits on this peer. HP 0 with no reraise makes code 32
        // treat the seat as dead. A guest whose host dropped recomputes the host and may take
        // over.
        tacticsUdp.playerData[playerIndex].connect = false;
        tacticsUdp.playerData[playerIndex].recvReady = true;
        tacticsUdp.playerData[playerIndex].recvStart = true;
        tacticsUdp.playerData[playerIndex].recvFinish = true;
        playerData[playerIndex].hp = 0;
        playerData[playerIndex].reraise = 0;
        core.sendMessage(64, playerIndex);
        core.sendMessage(32, playerIndex);
        if(!systemData.host) {
            if(systemData.hostId == playerData[playerIndex].userId) {
                setHostId();
                setHostLabel();
            }
        }
    }

    private void checkPoison() {
        // Every 2 s, poisoned seats lose 3.5% of max HP (300 gives 10). Source 14 skips chains,
        // and only the host applies the loss.
        if(systemData.finish) return;
        boolean start = false;
        for(int i = 0; i < 4; i++) {
            if(!playerData[i].dead && playerData[i].poison != 0) {
                int damage = (int)((float)playerData[i].hpMax * 0.035f);
                if(systemData.host) setPlayerDamage(i, damage, 14);
                start = true;
            }
        }
        if(start) {
            startSe("se25", 1.0f);
        }
    }

    // ###########################################################################
    // アプリケーション
    // ###########################################################################

    // オートモードのON、OFFを切り替える
    public void onClickSwitchAutoMode(View v) {
        // A null view marks an internal call, with no click sound, allowed while dead. Turning
        // auto on at full AP hides controls and runs seat 0's turn at once.
        if(v != null) startSe11();
        if(systemData.finish || (v != null && playerData[0].dead)) return;
        if(systemData.autoMode) {
            systemData.autoMode = false;
            setVisibility("imageViewStatusAutoItem", View.INVISIBLE);
        } else {
            systemData.autoMode = true;
            setVisibility("imageViewStatusAutoItem", View.VISIBLE);
            if(playerData[0].ap == playerData[0].apMax) {
                hideMainView();
                core.sendMessage(208, 0);
            }
        }
    }

    public void onClickSwitchAutoItem(View v) {
        // Toggles the flag read by canUseItem.
        if(systemData.autoItem) {
            systemData.autoItem = false;
            setImageResource("imageViewStatusAutoItem", "button_olb_auto_item_off");
        } else {
            systemData.autoItem = true;
            setImageResource("imageViewStatusAutoItem", "button_olb_auto_item_on");
        }
    }

    public void hideItemView() {
        // Closes either panel that is currently visible.
        View itemView = getView("frameLayoutBattleItem");
        View messageView = getView("frameLayoutBattleMessage");
        if(itemView != null && itemView.getVisibility() == View.VISIBLE) {
            showItemView(false);
        }
        if(messageView != null && messageView.getVisibility() == View.VISIBLE) {
            showMessageView(false);
        }
    }

    public void onClickShowItemView(View v) {
        // Opens only during play and while seat 0 is alive.
        if(systemData == null || !existPlayerData(0)) return;
        if(!systemData.start || systemData.finish || playerData[0].dead) return;
        startSe11();
        showItemView(!systemData.showItemView);
    }

    private void showItemView(boolean show) {
        // The two panels exclude each other. A close animates only when the flag says the panel is
        // open, and the flag is updated afterwards.
        if(show) {
            showMessageView(false);
            startAnimationTranslate("frameLayoutBattleItem", true);
        } else if(systemData.showItemView) {
            startAnimationTranslate("frameLayoutBattleItem", false);
        }
        systemData.showItemView = show;
    }

    public void onClickShowMessageView(View v) {
        if(systemData == null) return;
        startSe11();
        showMessageView(!systemData.showChatView);
    }

    private void showMessageView(boolean show) {
        // Mirrors showItemView for the chat panel.
        if(show) {
            showItemView(false);
            startAnimationTranslate("frameLayoutBattleMessage", true);
        } else if(systemData.showChatView) {
            startAnimationTranslate("frameLayoutBattleMessage", false);
        }
        systemData.showChatView = show;
    }

    public void onClickSendBattleMessage(View v) {
        // The number is taken from the view's resource name after textViewBattleMessage, e.g.
        // "2_5", the format showCpuMessage also builds. It is broadcast as "4=number" and shown
        // locally.
        String number = Util.getClipString(getResources().getResourceEntryName(v.getId()), "textViewBattleMessage(.+)");
        tacticsUdp.setPlayerCommand(0, "4=" + number);
        core.sendMessage(37, 0, getString("battle_message" + number));
        showMessageView(false);
    }

    private void setChatMessage(int playerIndex) {
        int playerX = playerData[playerIndex].x;
        int playerY = playerData[playerIndex].y;
        // The bubble is three cells wide, starts one column left, and is held inside the board:
        // with 9 columns, x 8 starts at 6. On the top row it goes below the unit.
        int chatX = (playerX == 0) ? 0 : (playerX == systemData.col - 1) ? systemData.col - 3 : playerX - 1;
        int chatY = (playerY == 0) ? 1 : playerY - 1;
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(systemData.cellWidth * 3, (int)((double)systemData.cellWidth * 0.7));
        layout.leftMargin = systemData.cellWidth * chatX;
        layout.topMargin = (int)((float)(systemData.cellWidth * chatY) + (float)systemData.cellWidth * 0.15f);
        setLayoutParams("textViewChatMessage" + playerIndex, layout);
    }

    private void showBattleMessage(int playerIndex, String message) {
        // Fades over 3 s and stays hidden afterwards.
        startSe("se21", 1.0f);
        setChatMessage(playerIndex);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(3000);
        TextView textView = (TextView)getView("textViewChatMessage" + playerIndex);
        if(textView != null) {
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
            textView.startAnimation(alphaAnimation);
        }
    }

    public void showRandomMessage(int playerIndex) {
        // The CPU chat appears 300 ms later through code 73.
        core.sendMessageDelayed(73, playerIndex, 300);
    }

    private void showCpuMessage(int playerIndex) {
        // Categories 2, 3 and 4 hold 23, 10 and 17 lines; a pick such as "3_7" is broadcast so
        // peers show it too.
        int kind = 0;
        int count = 0;
        int category = (int)(Math.random() * 3);
        switch(category) {
            case 0: kind = 2; count = 23; break;
            case 1: kind = 3; count = 10; break;
            case 2: kind = 4; count = 17; break;
        }
        String number = kind + "_" + (int)((Math.random() * count) + 1);
        tacticsUdp.setPlayerCommand(playerIndex, "4=" + number);
        showBattleMessage(playerIndex, getString("battle_message" + number));

    }

    private void recvImageBg(Bitmap bitmap) {
        // Records that the map background has been loaded.
        setImageBitmap("imageViewBackground", bitmap);
        systemData.loadImageBg = true;
    }

    public void onClickFinish(View view) {
        startSe11();
        finish();
    }

    // ###########################################################################
    //復帰後　復帰後　復帰後　復帰後　復帰後　UIスレッドで　復帰後　UIスレッドで　復帰後　UIスレッドで　
    // ###########################################################################

    public void recvRequest(int id, String json, Bitmap bitmap) {
        // Id 1 carries the background bitmap, 3 the start signal "1", 5 the map JSON, 10–17 status
        // JSON.
        switch(id) {
            case 1: recvImageBg(bitmap); break;
            case 3: if("1".equals(json)) hideStartView(); break;
            case 5: recvJsonMap(json); break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                recvJson(id, json);
                break;
        }
    }

    public void recvMessage(Message msg) {
        // Central dispatcher, ignored after remove(). arg1 usually carries the seat; obj carries a
        // third Integer or a Long timestamp.
        if(core == null) return;
        switch(msg.what) {
            case 4: setPlayerView(msg.arg1); break;
            case 5: moveFinish(msg.arg1); break;
            case 6: setObjectImage(msg.arg1, (String)msg.obj); break;
            case 7: circleStart(msg.arg1, msg.arg2); break;
            case 8: setObjectImage(msg.arg1, "circle"); break;
            case 9: boxFinish(msg.arg1, msg.arg2); break;
            case 10: cannonFinish(msg.arg1); break;
            case 11: cannonLanding((Integer)msg.obj, msg.arg1, msg.arg2); break;
            case 12: setCannonImage(msg.arg1, msg.arg2, (String)msg.obj); break;
            case 15: mainView.player[msg.arg1][3] = 0; mainView.showSkill[msg.arg1] = false; mainView.drawCanvas(); break;
            case 20: mainView.alpha = msg.arg1; mainView.drawCanvas(); break;
            case 21: startSe((String)msg.obj, 0.7f); break;
            case 23: movePlayer(msg.arg1, msg.arg2, (Integer)msg.obj, 6); break;
            case 24: movePlayer(msg.arg1, msg.arg2, (Integer)msg.obj, 7); break;
            case 25: setPlayerDirection(msg.arg1, msg.arg2); break;
            case 26: cannonStart((Integer)msg.obj, msg.arg1, msg.arg2); break;
            case 30: showPlayerDamage(msg.arg1, msg.arg2); break;
            case 31: showPlayerHeal(msg.arg1, msg.arg2); break;
            case 32: updatePlayerHp(msg.arg1); break;
            case 33: setVisibility("relativeLayoutPlayer" + msg.arg1, View.VISIBLE); break;
            case 34: randomJump(msg.arg1); break;
            case 36: showPlayerChain(msg.arg1, msg.arg2, (Integer)msg.obj); break;
            case 37: showBattleMessage(msg.arg1, (String)msg.obj); break;
            case 38: setChatMessage(msg.arg1); break;
            case 39: useSkill(msg.arg1, msg.arg2); break;
            case 41: tacticsUdp.setPlayerCommand(msg.arg1, (String)msg.obj); break;
            case 42: showEffectBg(msg.arg1); break;
            case 43: hideEffectBg(msg.arg1); break;
            case 44: checkSpecialHost(); break;
            case 45: hideSpecialEffect(msg.arg1); break;
            case 46: showSpecialFinish(msg.arg1, msg.arg2, (Integer)msg.obj); break; //specialFinish
            case 48: showSpecialShield(msg.arg1, msg.arg2); break;
            case 49: playerData[msg.arg1].shield = 0; setVisibility("imageViewShieldPlayer" + msg.arg1, View.INVISIBLE); break;
            case 50: updateLimitTime(); break;
            case 51: usePotion(msg.arg1, msg.arg2); break;
            case 52: showSpecialArea(); break;
            case 53: movePlayer(msg.arg1, msg.arg2, (Integer)msg.obj, 8); break;
            case 54: mainView.drawCanvas(); break;
            case 57: recvSpecialArea((String)msg.obj); break;
            case 59: progressViewAp[msg.arg1].setProgress(playerData[msg.arg1].ap, 0); break;
            case 60: setPlayerDamage(msg.arg1, msg.arg2, (Integer)msg.obj); break;
            case 61: playerData[msg.arg1].poison = 0; break;
            case 62: playerData[msg.arg1].darkness = 0; break;
            case 63: playerData[msg.arg1].freezing = false; playerData[msg.arg1].setFilter(0); break;
            case 64: setImageResource("imageViewPlayerDead" + msg.arg1, "tcb_x_ce"); break;
            case 65: setPlayerConnectAfter(); break;
            case 66: setPlayerReraise(msg.arg1, msg.arg2); break;
            case 67: showPlayerFend(msg.arg1); break;
            case 68: connectError(msg.arg1); break;
            case 69: setPlayerSp(msg.arg1, ((Long)msg.obj).longValue()); break;
            case 70: setPlayerAp(msg.arg1, ((Long)msg.obj).longValue()); break;
            case 71: updatePlayTime(((Long)msg.obj).longValue()); break;
            case 73: showCpuMessage(msg.arg1); break;
            case 74: tacticsCpu.checkOverlap(msg.arg1, true); break;
            case 85: hideEffectFront(); break;
            case 84: showEffectFront((String)msg.obj); break;
            case 100: startTimer(); break;
            case 101: showReadyGo(msg.arg1); break;
            case 102: startGame(); break;
            case 104: changeAdvice(msg.arg1); break;
            case 105: showGameOver(msg.arg1); break;
            case 106: showGameOverFinish(msg.arg1, msg.arg2); break;
            case 111: setContent(); break;
            case 112: setupView(); break;
            case 113: setupData(); break;
            case 115: hideStartView(); break;
            case 118: showAdvice(); break;
            case 200: selfAction(); break;
            case 201: hostAction(); break;
            case 202: checkConnect(); break;
            case 203: checkPoison(); break;
            case 204: loopImage(); break;
            case 205: tacticsUdp.sendDataReady(); break;
            case 206: tacticsUdp.sendDataUdp(); break;
            case 208: tacticsCpu.cpuAction(msg.arg1); break;
            case 300: battleItem.sendDataItem(msg.arg1); break;
            case 302: battleItem.useItemBreak(msg.arg1, msg.arg2, (Integer)msg.obj); break;
            case 303: systemData.itemLock = false; break;
            case 304: battleItem.useItem(msg.arg1, msg.arg2); break;
            case 1003: recvSystemCommandAfter((String)msg.obj); break;
            case 1001: recvPlayerCommandAfter(msg.arg1, (String)msg.obj); break;
            case 1004: recvPlayerHpAfter(msg.arg1, msg.arg2); break;
        }
    }

    // dummy
    public void recvEnemyCommand(int playerIndex, String command) { }
    /**
     * There are no separate enemy units in this mode: positions read 0, every enemy reads dead and
     * no index is found.
     */
    public int getEnemyX(int n) { return(0); }
    public int getEnemyY(int n) { return(0); }
    public boolean getEnemyDead(int n) { return(true); }
    public int getEnemyIndexOther(int playerIndex, int x, int y) { return(-1); }
    public void recvEnemyHp(int playerIndex, int hp) { }
    public void moveEnemy(int playerIndex, int toX, int toY, int moveKind) { }

    private int getWinPointColor(int point) {
        // 160 or more shows cyan, 80 or less red, anything between yellow; 57 shows red.
        return((point >= 160) ? 0xff00ffff : (point <= 80) ? 0xffff3333 : 0xffffff00);
    }
}
