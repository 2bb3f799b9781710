/*
 * Runs a four-player, two-against-two battle screen for a drop puzzle game. Battle slots 0 (the
 * local player) and 1 form the right-hand team, and slots 2 and 3 form the left-hand team; any
 * slot may be played by the CPU. Almost every step is posted as a Core2 message and carried out in
 * recvMessage: startup runs setContent, setupView, setupData and setupViewAfter in turn, network
 * and server callbacks re-post their payloads, and a 50 ms TimerHandler tick drives AP gauges, CPU
 * turns, poison, connection checks and UDP sends. One peer is host and decides HP changes, combo
 * order and combo chains, while guests send '='-separated commands through PuzzleUdp and follow
 * the synced state. Shared state lives in systemData and playerData, and remove() releases it when
 * the activity is destroyed.
 */
package jp.peldavio.puzzle;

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
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;
import jp.peldavio.online.BattleActivity;
import jp.peldavio.online.BattleGameOver;
import jp.peldavio.online.BattleGameStart;
import jp.peldavio.online.BattleResult;
import jp.peldavio.online.CustomProgressView;

/**
 * The overridden callbacks come from the four interfaces: server responses and queued messages
 * (recvRequest, recvMessage), network updates (the recv* methods and connectError), result
 * reporting (getResultData, setGoldExp) and board events (deleteDrops, resetCombo, startSeIf).
 */
public class PuzzleGroupActivity extends BattleActivity
    implements Core2.CoreInterface, BattleResult.ResultInterface, PuzzleUdp.UdpInterface, PuzzleInterface  {

    /**
     * Message loop and HTTP helper. Delayed or deferred steps are posted here and come back as
     * recvMessage cases, which are all ignored once remove() has set this to null.
     */
    private Core2 core;
    private PuzzleSystemData systemData;
    /**
     * Indexed by battle slot: 0 is the local player, 1 the teammate, 2 and 3 the opposing team.
     * setupData assigns the slots through puzzleUdp.getIndex(userId), and remove() replaces the
     * array with null, which is why existPlayerData checks the array itself.
     */
    private PuzzlePlayerData[] playerData = new PuzzlePlayerData[4];
    private PuzzleUdp puzzleUdp;
    private PuzzleItem puzzleItem;
    private BattleResult battleResult;
    private PuzzleMainView mainView;
    private SoundLite sound;
    /**
     * Created in startTimer once every status response has arrived. It calls timerProcess every 50
     * ms until stopTimer removes its pending message.
     */
    private TimerHandler timerHandler;

    private BattleGameStart gameStart;
    private BattleGameOver gameOver;

    /**
     * progressViewAuto shows the local AP gauge while auto mode is on; progressViewPlayer holds
     * one HP bar per slot, filled in setPlayerImage.
     */
    private CustomProgressView progressViewAuto;
    private CustomProgressView[] progressViewPlayer = new CustomProgressView[4];
    /**
     * Team combo-break gauges: index 0 belongs to slots 0–1 and is always updated with
     * setProgressReverse, and index 1 belongs to slots 2–3 and is updated with setProgress.
     */
    private CustomProgressView[] progressViewBreak = new CustomProgressView[2];

    /**
     * setAnimation fills only indexes 2 (combo chain background), 3 (combo chain front) and 4
     * (item background); the other entries stay null.
     */
    private AnimationDrawable[] animationDrawable = new AnimationDrawable[6];
    /**
     * Per-slot shake and "blocked" animation sets, built once per slot in setAnimationSet and
     * replayed by startAnimation.
     */
    private AnimationSet[] animationQuakePlayer = new AnimationSet[4];
    private AnimationSet[] animationFendPlayer = new AnimationSet[4];
    /**
     * Fading, growing chain-count text: [0] belongs to textViewChain for slots 0–1, [1] to
     * textViewChainEnemy for slots 2–3.
     */
    private ObjectAnimator[] animatorPlayer = new ObjectAnimator[2];
    /**
     * Floating damage or heal number per slot; each start() replays a 1.5 s fade on the text set
     * just before it.
     */
    private ObjectAnimator[] animatorDamagePlayer = new ObjectAnimator[4];
    /**
     * Indexed [attacker slot][target row 0 or 1][0 = move toward the target, 1 = move back].
     * setPlayerView rebuilds the entries each time it lays a player out.
     */
    private ObjectAnimator[][][] animatorAttackPlayer = new ObjectAnimator[4][2][2];

    /**
     * Startup only creates systemData and Core2 here; the layout and all data setup run later as
     * queued messages 111 to 114.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.log("PuzzleGroup: onCreate()");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        systemData = new PuzzleSystemData();

        // コアを起動
        core = new Core2(this);
        // Message 111 runs setContent from the message loop instead of inline. If inflation
        // throws, setContent posts 111 again one second later.
        core.sendMessage(111);
    }

    /**
     * Inflates the battle layout, then queues setupView (112) ahead of setupData (113). setupData
     * needs the views: it writes textViewYou and the combo-index texts and replaces the
     * textViewYou layout set by setupView. setupView also creates gameStart, which setPlayerImage
     * calls later.
     */
    private void setContent() {

        try{
            setContentView(getId("activity_puzzle_group", "layout"));

            core.sendMessage(112);
            core.sendMessage(113);

        }catch (RuntimeException e){
            // A RuntimeException during inflation leaves no content, so the whole sequence is
            // retried after 1000 ms rather than continuing with missing views.
            core.sendMessageDelayed(111, 1000);
        }
    }

    /**
     * Reads the match from the launching Intent, ranks the four participants, assigns each user id
     * a battle slot and a team, decides the host, and sends the status and background requests. It
     * ends by queuing setupViewAfter.
     */
    private void setupData(){

        Intent intent = getIntent();
        // The Intent arrays share one order, and entry 0 is the local player: it keeps slot 0 and
        // is the only status request marked as the player's own.
        int[] userId = intent.getIntArrayExtra("userId");
        int[] userHp = intent.getIntArrayExtra("userHp");
        int[] port = intent.getIntArrayExtra("port");
        String[]localIp = intent.getStringArrayExtra("localIp");
        String[] globalIp = intent.getStringArrayExtra("globalIp");
        String bgImg = intent.getStringExtra("bgImg");
        // Defaults apply when the Intent lacks a key: a win point of 0, win points enabled (1), 5
        // points per single-target item use and 50 per group item use.
        systemData.gameSetting = intent.getIntExtra("gameSetting", 0);
        systemData.winPoint = intent.getIntExtra("winPoint", 0);
        systemData.winPointEnable = intent.getIntExtra("winPointEnable", 1);
        systemData.itemPointW = intent.getIntExtra("itemPointW", 5);
        systemData.itemPointS = intent.getIntExtra("itemPointS", 50);
        systemData.useKey = intent.getIntExtra("useKey", 0);

        puzzleItem = new PuzzleItem(this);

        puzzleUdp = new PuzzleUdp(this);
        puzzleUdp.setType(4);

        for(int i = 0; i< 4; i++){
            playerData[i] = new PuzzlePlayerData();
        }

        // Builds three parallel lists ordered by HP from highest to lowest, with ties going to the
        // larger user id. Each later entry is inserted at the rank found by comparing it against
        // the entries placed so far. Example with HP 100, 300, 200, 50: 300 goes to the front, 200
        // goes between 300 and 100, and 50 goes to the end, giving 300, 200, 100, 50.
        ArrayList<Integer> listHp = new ArrayList<>();
        ArrayList<Integer> listUserId = new ArrayList<>();
        ArrayList<Integer> listPlayerNo = new ArrayList<>();

        // Entry 0 seeds the lists, so every later comparison has at least one entry.
        listHp.add(userHp[0]);
        listUserId.add(userId[0]);
        listPlayerNo.add(0);

        int hp;
        int id;
        int rank;
        for(int i = 1; i< 4; i++){

            hp = userHp[i];
            id = userId[i];
            rank = 0;

            // Rank stays 0 (insert at the front) unless the new entry is weaker than the current
            // leader, meaning lower HP, or equal HP with a smaller id. Only then is its place
            // among the later entries searched.
            if((hp < listHp.get(0)) || ((hp == listHp.get(0)) && (id < listUserId.get(0)))){
                if(i == 1){
                    rank = 1;
                }else if(i == 2){
                    // For the third entry there are two ranked entries. It goes before entry 1
                    // when it is stronger than that entry; otherwise it goes to the end.
                    if((hp > listHp.get(1)) || ((hp == listHp.get(1)) && (id > listUserId.get(1)))){
                        rank = 1;
                    }else{
                        rank = 2;
                    }
                }else{
                    // The fourth entry is compared against entries 1 and 2 in turn, and lands at
                    // rank 3 when it is weaker than both.
                    if((hp > listHp.get(1)) || ((hp == listHp.get(1)) && (id > listUserId.get(1)))){
                        rank = 1;
                    }else if((hp > listHp.get(2)) || ((hp == listHp.get(2)) && (id > listUserId.get(2)))){
                        rank = 2;
                    }else{
                        rank = 3;
                    }
                }
            }

            // The same rank is used for all three lists so that HP, id and original index stay
            // aligned.
            listHp.add(rank, userHp[i]);
            listUserId.add(rank, userId[i]);
            listPlayerNo.add(rank, i);
        }

        // Ids of zero or below mark CPU participants. Because the walk follows the ranked order,
        // listCpu and listUser are each sorted strongest first.
        ArrayList<Integer> listCpu = new ArrayList<>();
        ArrayList<Integer> listUser = new ArrayList<>();

        int countCpu = 0;
        int countUser = 0;

        for(int i = 0; i < 4; i++){

            Util.log("PuzzleGroup: HP: " + listHp.get(i) + " ID: " + listUserId.get(i));

            id = listUserId.get(i);

            if(id <= 0){
                countCpu++;
                listCpu.add(id);
            }else{
                countUser++;
                listUser.add(id);
            }
        }

        systemData.cpuCount = countCpu;
        systemData.userCount = countUser;

        // Default mapping: each Intent index becomes its own slot. With only one human (three
        // CPUs) no override follows, so the input order decides the teams.
        puzzleUdp.setHashMap(userId[0], 0);
        puzzleUdp.setHashMap(userId[1], 1);
        puzzleUdp.setHashMap(userId[2], 2);
        puzzleUdp.setHashMap(userId[3], 3);

        Util.log("PuzzleGroup: cpuCount: " + countCpu + " userCount: " + countUser);

        // With two humans, slot 2 (the opposing team) gets the other human, so the two people
        // never share a team. The CPUs fill slots 1 and 3, and the weaker CPU partners the
        // stronger human.
        if(countUser == 2){

            // The local player's rank among the humans only; getArrayRank returns 0 when the id is
            // absent.
            int rankPlayer = getArrayRank(listUser, userId[0]);
            if(rankPlayer == 0){
                // The local player is the stronger human: the weaker CPU (listCpu 1) is the
                // partner, the other human plus the stronger CPU form the opponents.
                puzzleUdp.setHashMap(listCpu.get(1), 1);
                puzzleUdp.setHashMap(listUser.get(1), 2);
                puzzleUdp.setHashMap(listCpu.get(0), 3);
            }else{
                puzzleUdp.setHashMap(listCpu.get(0), 1);
                puzzleUdp.setHashMap(listUser.get(0), 2);
                puzzleUdp.setHashMap(listCpu.get(1), 3);
            }

        }else if(countUser == 3){

            // Three humans: the local player's partner is chosen to balance strength. The
            // strongest human gets the weakest human, the middle human gets the CPU, and the
            // weakest human gets the CPU.
            int rankPlayer = getArrayRank(listUser, userId[0]);
            if(rankPlayer == 0){
                // Strongest local player: partner is the weakest human (listUser 2); the middle
                // human and the CPU oppose.
                puzzleUdp.setHashMap(listUser.get(2), 1);
                puzzleUdp.setHashMap(listUser.get(1), 2);
                puzzleUdp.setHashMap(listCpu.get(0), 3);
            }else if(rankPlayer == 1){
                puzzleUdp.setHashMap(listCpu.get(0), 1);
                puzzleUdp.setHashMap(listUser.get(0), 2);
                puzzleUdp.setHashMap(listUser.get(2), 3);
            }else{
                puzzleUdp.setHashMap(listUser.get(0), 1);
                puzzleUdp.setHashMap(listUser.get(1), 2);
                puzzleUdp.setHashMap(listCpu.get(0), 3);
            }
        }else if(countUser == 4){

            // Four humans: ranks 0 and 3 are paired, and so are ranks 1 and 2. listUserId is used
            // directly because every entry is a human.
            int rankPlayer = getArrayRank(listUser, userId[0]);

            if(rankPlayer == 0){
                // Local is strongest, so the weakest (rank 3) becomes the teammate in slot 1.
                puzzleUdp.setHashMap(listUserId.get(3), 1);
                puzzleUdp.setHashMap(listUserId.get(1), 2);
                puzzleUdp.setHashMap(listUserId.get(2), 3);
            }else if(rankPlayer == 1){
                puzzleUdp.setHashMap(listUserId.get(2), 1);
                puzzleUdp.setHashMap(listUserId.get(0), 2);
                puzzleUdp.setHashMap(listUserId.get(3), 3);
            }else if(rankPlayer == 2){
                puzzleUdp.setHashMap(listUserId.get(1), 1);
                puzzleUdp.setHashMap(listUserId.get(0), 2);
                puzzleUdp.setHashMap(listUserId.get(3), 3);
            }else{
                puzzleUdp.setHashMap(listUserId.get(0), 1);
                puzzleUdp.setHashMap(listUserId.get(1), 2);
                puzzleUdp.setHashMap(listUserId.get(2), 3);
            }
        }

        // Fills playerData through the final id-to-slot mapping, so playerData order follows
        // slots, not Intent order.
        for(int i = 0; i < 4; i++){
            int id_ = userId[i];
            // getIndex returns the slot chosen above; the CPU and network setup below is keyed by
            // that slot.
            int playerNo = puzzleUdp.getIndex(id_);
            playerData[playerNo].userId = id_;

            // CPU slots get dummyData and cpu flags and a fresh AP timer; their stats and picture
            // are generated later in setDummyData.
            if(id_ <= 0){
                playerData[playerNo].dummyData = true;
                playerData[playerNo].cpu = true;
                puzzleUdp.setCpuData(playerNo);
                playerData[playerNo].resetAp();
            }else{
                // playerCountMax counts humans only. recvJsonPlayer compares its playerCount
                // against this to know when every status response has arrived.
                systemData.playerCountMax++;
                puzzleUdp.setPlayerData(playerNo, port[i], localIp[i], globalIp[i]);
            }
        }

        // indexes1 and indexes2 list the living members of the right and left teams. removeIndex
        // and resetPlayerDead keep them current, and CPU targeting and chain logic read them.
        systemData.indexes1.add(0);
        systemData.indexes1.add(1);
        systemData.indexes2.add(2);
        systemData.indexes2.add(3);

        // Three CPUs means the local player plays alone, so it hosts and the UDP receive flags are
        // set at once instead of waiting for peers.
        if(countCpu == 3){
            systemData.cpu = true;
            systemData.host = true;
            systemData.hostId = playerData[0].userId;
            systemData.hostIndex = 0;
            puzzleUdp.recvStart = true;
            puzzleUdp.recvConnect = true;
        }else{
            // Otherwise setHostId elects the smallest connected user id as host.
            setHostId();
        }

        setHostLabel();

        // The host decides the order for the right team now; startGame schedules the left team's
        // order 100 ms after the match begins.
        if(systemData.host){
            setComboIndex(0);
        }

        // The local player starts by attacking slot 2.
        playerData[0].targetEnemy = 2;

        String url;
        // Status is requested only for human slots. The request id is 10 plus the slot, so
        // recvRequest and recvJsonPlayer can map each response back to its slot.
        for(int i = 0; i < 4; i++){
            if(!playerData[i].dummyData){
                url = "http://game.example/api/status_get.php?json=on&game=3&flg=group&id=" + playerData[i].userId;
                if(i == 0){
                    url += "&own=yes";
                }
                core.sendRequest(10 + i, url);
            }
        }

        // Request id 1 is the background image, handled by recvImageBg.
        core.sendRequest(1, "http://game.example" + bgImg, 0);

        // setupViewAfter is queued after the requests, so it runs once setupData has created
        // playerData[0].
        core.sendMessage(114);
    }

    /**
     * For the back key, returns false without passing the event to the superclass, so the base
     * back-key handling in onKeyDown never runs during a battle.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * setupSound does nothing once sound exists, so repeated resumes neither restart the music nor
     * reload effects.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Util.log("PuzzleGroup: onResume()");
        setupSound();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.log("PuzzleGroup: onPause()");
    }

    @Override
    public void onUserLeaveHint(){
        super.onUserLeaveHint();
        Util.log("PuzzleGroup: onUserLeaveHint()");
    }

    /**
     * remove() stops the timer first and then nulls core, so no queued message or tick reaches
     * half-released state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Util.log("PuzzleGroup: onDestroy()");

        remove();

        // Requests finalization and collection after the many bitmaps released by remove(); the
        // runtime may ignore both requests.
        System.runFinalization();
        System.gc();
    }

    /**
     * Returns the position of targetValue in the list, or 0 when it is absent, which cannot be
     * told apart from a real first place.
     */
    private int getArrayRank(ArrayList<Integer> targetArray, int targetValue){

        int size = targetArray.size();
        for(int i = 0; i < size; i++){
            if(targetValue == targetArray.get(i)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Checks only that remove() has not nulled the array or the entry; it does not check that
     * playerNo is within 0–3.
     */
    private boolean existPlayerData(int playerNo){
        return playerData != null && playerData[playerNo] != null;
    }

    /**
     * The music starts at volume 0.6 and every effect used later is loaded up front. Attack sounds
     * are the exception: setPlayerImage loads them per character once it knows the character.
     */
    private void setupSound() {
        if(sound != null){
            return;
        }

        sound = getSound();
        sound.startBgm(18, 0.6f);

        sound.loadSe(getId("se11", "raw"));
        sound.loadSe(getId("se21", "raw"));
        sound.loadSe(getId("se23", "raw"));   // シールド
        sound.loadSe(getId("se29", "raw"));
        sound.loadSe(getId("se31", "raw"));
        sound.loadSe(getId("se47", "raw"));
        sound.loadSe(getId("se54", "raw"));   // 回復
        sound.loadSe(getId("se71", "raw"));
        sound.loadSe(getId("se72", "raw"));
        sound.loadSe(getId("se87", "raw"));   // 防がれた時
        sound.loadSe(getId("se104", "raw"));
        sound.loadSe(getId("se109", "raw"));  // コンボチェイン
        sound.loadSe(getId("jingle13", "raw"));   // 勝利
        sound.loadSe(getId("jingle14", "raw"));   // 敗北
        sound.loadSe(getId("pzb_move1", "raw"));
        sound.loadSe(getId("pzb_combo1", "raw"));
        sound.loadSe(getId("pzb_player_damage", "raw")); // ダメージ
    }

    /**
     * Sizes every battle view from the display size stored under the "frame" preferences, builds
     * gameStart and gameOver, and prepares all reusable animations. All geometry is derived from
     * displayWidth and displayHeight, so a 0 from missing preferences collapses every size to 0.
     */
    private void setupView(){

        Context context = getApplicationContext();

        // Width and height come from preferences saved elsewhere, not from the window. Both
        // default to 0 when missing.
        SharedPreferences preference = getSharedPreferences("frame", MODE_PRIVATE);
        systemData.displayWidth = preference.getInt("displayWidth", 0);
        systemData.displayHeight = preference.getInt("displayHeight", 0);
        systemData.tablet = Util.isTablet(context);

        // タブレットの場合
        if(systemData.tablet){
            setTextSize("textViewChain", 40);
            // On tablets the play area is narrowed to a 10:16 portrait strip centred in the root.
            // Example: height 1600 gives width 1000.
            systemData.displayWidth = (int)((float) systemData.displayHeight / 16.0f * 10.0f);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(systemData.displayWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            setLayoutParams("linearLayoutRoot", params);
        }

        // ドロップ1辺のサイズ
        int sizeDrop1 = (int)((float) systemData.displayWidth / 6.0f);

        // ドラッグ中のドロップのサイズ
        int sizeDrop2 = (int)((float)sizeDrop1 * 1.5f);

        // ドロップ画面の高さ
        int mainViewWidth = (int)((float)sizeDrop1 * 5.0f);
        // A drop is a sixth of the width, and the board is five drops tall. Example at 1080×1920:
        // drops of 180 (270 while dragged), a board 900 tall, and 1020 left for the characters
        // above it.
        int playerViewHeight = systemData.displayHeight - mainViewWidth;
        // Character boxes are 21% of the width, plus 9 dp for the name line. Example: 1080 gives
        // 226, and with 27 px of dp that makes 253.
        systemData.playerWidth = (int) ((float) systemData.displayWidth * 0.21f);
        systemData.playerHeight = systemData.playerWidth + Util.dipToPx(context, 9);
        // Vertically centres four overlapping rows (each counted as 0.85 of a box) in the
        // character area. Example: (1020 − 253 × 0.85 × 4) × 0.5 ≈ 79.
        systemData.startTop = (int)(((float)playerViewHeight - ((float)systemData.playerHeight * 0.85f * 4.0f)) * 0.5f);

        RelativeLayout layoutLoading = (RelativeLayout) getView("relativeLayoutLoading");

        // gameStart exists only when the loading layout is found; setPlayerImage and
        // setPlayerConnectAfter depend on it.
        if(layoutLoading != null){
            gameStart = new BattleGameStart(this);
            gameStart.showGameStart(layoutLoading, getLocalClassName(), 4);
        }

        setLayoutParams("relativeLayoutMain", new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mainViewWidth
        ));

        mainView = (PuzzleMainView) getView("mainView");

        // The board starts locked, and startGame unlocks it after "GO!". The drag preview is 1.5
        // drops wide and half transparent.
        if(mainView != null) {
            mainView.textViewCombo = (TextView) getView("textViewCombo");
            mainView.imageViewDrop = (ImageView) getView("imageViewDrop");
            mainView.linearLayoutLock = (LinearLayout) getView("linearLayoutLock");
            mainView.setInterface(this);
            mainView.setLock(true);
            mainView.setBoss(true);
            mainView.setResources();
            mainView.setAnimationCombo();
            mainView.setSize(sizeDrop1, sizeDrop2);
            mainView.initDrops();

            mainView.paramsDrop = new RelativeLayout.LayoutParams(sizeDrop2, sizeDrop2);
            mainView.imageViewDrop.setLayoutParams(mainView.paramsDrop);
            mainView.imageViewDrop.setAlpha(0.5f);

            mainView.paramsCombo = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // コンボブレイクのゲージとMAX値設定
        progressViewBreak[0] = (CustomProgressView) getView("customProgressViewBreak0");
        // Right-team and left-team gauges share comboBreakMax, the cap setComboBreak also
        // enforces.
        progressViewBreak[1] = (CustomProgressView) getView("customProgressViewBreak1");
        progressViewBreak[0].setColor(getId("custom_progress3", "drawable"));
        progressViewBreak[1].setColor(getId("custom_progress1", "drawable"));
        progressViewBreak[0].setMax(systemData.comboBreakMax);
        progressViewBreak[1].setMax(systemData.comboBreakMax);

        // プレイヤー画像エリア設定
        int width0 = (int) ((float)systemData.displayWidth * 0.345f);
        // Team target areas are 34.5% of the width and 1.95 times as tall, starting two-thirds of
        // the way down the first character box. Example: 1080 gives 372 × 725.
        int height0 = (int)((float)width0 * 1.95f);
        int targetTop = systemData.startTop + (int) ((float) systemData.playerHeight * 0.66f);
        RelativeLayout.LayoutParams paramsTarget1 = new RelativeLayout.LayoutParams(width0, height0);
        paramsTarget1.setMargins(0, targetTop, 0, 0);
        paramsTarget1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setLayoutParams("linearLayoutTargetPlayer", paramsTarget1);

        RelativeLayout.LayoutParams paramsTarget2 = new RelativeLayout.LayoutParams(width0, height0);
        paramsTarget2.setMargins(0, targetTop, 0, 0);
        setLayoutParams("linearLayoutTargetEnemy", paramsTarget2);

        // The position-switch area is half as tall as it is wide and is drawn at half alpha.
        RelativeLayout.LayoutParams paramsTarget3 = new RelativeLayout.LayoutParams(width0, (int)((float)width0 * 0.5f));
        paramsTarget3.setMargins(0, targetTop, 0, 0);
        paramsTarget3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setLayoutParams("linearLayoutChangePosition", paramsTarget3);

        setAlpha("imageViewChangePosition0", 0.5f);
        setAlpha("imageViewChangePosition1", 0.5f);

        // プレイヤー画像エリアの変更ボタンのエリア設定
        int positionWidth = (int)((float) systemData.displayWidth * 0.1725f);
        // The left and right position buttons sit beside the first row, which is where the local
        // player's box is placed.
        int top = getPlayerViewTop(0, systemData.startTop, systemData.playerHeight);

        RelativeLayout.LayoutParams paramsPosition1 = new RelativeLayout.LayoutParams(positionWidth, systemData.playerHeight);
        RelativeLayout.LayoutParams paramsPosition2 = new RelativeLayout.LayoutParams(positionWidth, systemData.playerHeight);

        paramsPosition1.setMargins(0, top, 0, 0);
        paramsPosition2.setMargins(0, top, 0, 0);

        paramsPosition1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsPosition2.addRule(RelativeLayout.LEFT_OF, getId("imageViewPositionRight", "id"));

        setLayoutParams("imageViewPositionRight", paramsPosition1);
        setLayoutParams("imageViewPositionLeft", paramsPosition2);

        // The Host/Guest label is placed a quarter of the target width above the target area;
        // setHostLabel later replaces this layout with a plain right-aligned one.
        int width1 = (int)((float)width0 * 0.48f);
        RelativeLayout.LayoutParams paramsTextViewYou = new RelativeLayout.LayoutParams(width1, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTextViewYou.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        top = (int)((float)targetTop - (float)width0 * 0.25f);
        paramsTextViewYou.setMargins(0, top, 0, 0);
        setLayoutParams("textViewYou", paramsTextViewYou);

        // アイテム演出の画像エリア
        int fhp = (int)((float)playerViewHeight * 0.7f);
        // Item effect images are squares as large as the character area; the centred variant is
        // 70% of it.
        RelativeLayout.LayoutParams paramsItemEffectEnemy = new RelativeLayout.LayoutParams(playerViewHeight, playerViewHeight);
        RelativeLayout.LayoutParams paramsItemEffectPlayer = new RelativeLayout.LayoutParams(playerViewHeight, playerViewHeight);
        RelativeLayout.LayoutParams paramsItemEffectPlayerCenter = new RelativeLayout.LayoutParams(fhp, fhp);

        // Negative margins let the effect images hang partly off the screen edge: 8% of the width
        // on the left, 24% on the right.
        paramsItemEffectEnemy.leftMargin = (int)((float)systemData.displayWidth * 0.08f * -1.0f);
        paramsItemEffectPlayer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsItemEffectPlayer.rightMargin = (int)((float)systemData.displayWidth * 0.24f * -1.0f);
        paramsItemEffectPlayerCenter.addRule(RelativeLayout.CENTER_IN_PARENT);

        setLayoutParams("imageViewEffectItemEnemy", paramsItemEffectEnemy);
        setLayoutParams("imageViewEffectItemPlayer", paramsItemEffectPlayer);
        setLayoutParams("imageViewEffectItemPlayerCenter", paramsItemEffectPlayerCenter);

        // アイテム使用不可メッセージのエリア設定
        RelativeLayout.LayoutParams paramsUseItemError = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        paramsUseItemError.addRule(RelativeLayout.CENTER_IN_PARENT);
        paramsUseItemError.addRule(RelativeLayout.ABOVE, getId("frameLayoutBattleItem", "id"));
        paramsUseItemError.bottomMargin = Util.dipToPx(context, 10);    // margin-bottom
        setLayoutParams("textViewUseItemError", paramsUseItemError);

        // フィニッシュボタンのエリア設定
        int width2 = (int)((float)systemData.displayWidth * 0.30f);
        // Keeps the finish button at a 287:124 aspect ratio. Example: width 324 gives height 139.
        int height2 = (int)((float)width2 / 287.0f * 124.0f);
        RelativeLayout.LayoutParams paramsEndButton = new RelativeLayout.LayoutParams(width2, height2);
        paramsEndButton.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams("imageViewEndButton", paramsEndButton);

        // The message panel is scaled as a 640:370 strip anchored to the bottom. Example: width
        // 1080 gives height 624.
        int height3 = (int)(((double)systemData.displayWidth / 640.0) * 370.0);
        RelativeLayout.LayoutParams paramsItem = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height3);

        paramsItem.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        setLayoutParams("frameLayoutBattleMessage", paramsItem);

        setAnimation();

        // The game-over image is sized from displayWidth here, so it is ready before showGameOver
        // needs it.
        ImageView imageViewGameOver = (ImageView) getView("imageViewGameOver");
        gameOver = new BattleGameOver(this);
        gameOver.setImageViewGameOver(imageViewGameOver, systemData.displayWidth);

        // The game-over effect layer starts fully transparent until gameOver animates it.
        setAlpha("linearLayoutEffect", 0.0f);
    }

    /**
     * Sizes the auto-mode AP bar to 66% of the width with a 15 dp height, and uses
     * playerData[0].apMax as its maximum, so it must run after setupData.
     */
    private void setupViewAfter(){

        int progressAutoWidth = (int)((float)systemData.displayWidth * 0.66f);
        Context context = getApplicationContext();
        int progressHeight = Util.dipToPx(context, 15);

        LinearLayout.LayoutParams progressParamsAuto = new LinearLayout.LayoutParams(progressAutoWidth, progressHeight);

        progressViewAuto = (CustomProgressView) getView("progressViewAuto");
        if(progressViewAuto != null) {
            progressViewAuto.setLayoutParams(progressParamsAuto);
            progressViewAuto.setColor(getId("custom_progress5", "drawable"));
            progressViewAuto.setMax(playerData[0].apMax);
        }
    }

    /**
     * Builds shake, blocked and damage animations for all four slots, the three frame animations,
     * and the two chain-count text animators.
     */
    private void setAnimation(){

        for(int i = 0; i < 4; i++){
            setAnimationSet(i);
        }

        setAnimationDrawable(2);    // CC1
        setAnimationDrawable(3);    // CC2
        setAnimationDrawable(4);    // Item

        // The holders are shared by both text animators: over 3 s each fades from opaque to clear
        // while growing to 1.2 times its size.
        PropertyValuesHolder holderAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.2f);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.2f);

        TextView textViewChain = (TextView) getView("textViewChain");

        if(textViewChain != null){
            textViewChain.setAlpha(0.0f);
            animatorPlayer[0] = ObjectAnimator.ofPropertyValuesHolder(textViewChain, holderAlpha, holderX, holderY);
            // The text starts invisible, so it only shows while the animator runs.
            animatorPlayer[0].setDuration(3000);
        }

        TextView textViewChainEnemy = (TextView) getView("textViewChainEnemy");

        if(textViewChainEnemy != null){
            textViewChainEnemy.setAlpha(0.0f);
            animatorPlayer[1] = ObjectAnimator.ofPropertyValuesHolder(textViewChainEnemy, holderAlpha, holderX, holderY);
            animatorPlayer[1].setDuration(3000);
        }
    }

    /**
     * Stops the timer first so timerProcess cannot run, then releases core, network, items,
     * result, sound, data and board. It then drops every bitmap and animation it owns.
     */
    private void remove() {

        if(timerHandler != null){
            stopTimer();
            timerHandler = null;
        }

        // After this, recvMessage returns at once, so delayed messages still pending in Core2 do
        // nothing.
        if (core != null) {
            core.remove();
            core = null;
        }

        if(puzzleUdp != null){
            puzzleUdp.remove();
            puzzleUdp = null;
        }

        if(puzzleItem != null){
            puzzleItem.remove();
            puzzleItem = null;
        }

        if(battleResult != null){
            battleResult.remove();
            battleResult = null;
        }

        if (sound != null) {
            sound.stopBgm();
            sound.remove();
            sound = null;
        }

        if(systemData != null){
            systemData.remove();
            systemData = null;
        }

        // Board bitmaps are released before the view itself.
        if(mainView != null){
            mainView.removeBitmaps();
            mainView.remove();
            mainView = null;
        }

        gameOver = null;

        // Per-slot references and images: the six state icons per slot and the two attack
        // animators per slot.
        for (int i = 0; i < 4; i++) {
            playerData[i] = null;
            progressViewPlayer[i] = null;
            animatorDamagePlayer[i] = null;
            animationQuakePlayer[i] = null;
            animationFendPlayer[i] = null;

            removeImage("imageViewPlayer" + i);
            removeImage("imageViewShieldPlayer" + i);
            removeImage("imageViewFreezePlayer" + i);
            removeImage("imageViewEffectPlayer" + i);
            removeImage("imageViewTargetPlayer" + i);

            for (int j = 0; j < 6; j++) {
                removeImage("imageViewStatePlayer" + i + "_" + j);

                if(j <= 1){
                    animatorAttackPlayer[i][j][0] = null;
                    animatorAttackPlayer[i][j][1] = null;
                }
            }
        }

        // The six combo-job icons and all six drawable slots, including the ones setAnimation
        // never filled.
        for(int i = 0; i < 6; i++){
            removeImage("imageViewComboJob" + i);
            animationDrawable[i] = null;
        }

        removeImage("imageViewItem1");
        removeImage("imageViewItem2");
        removeImage("imageViewItem3");
        removeImage("imageViewItem4");
        removeImage("imageViewItem5");

        removeImage("imageViewBg");
        removeImage("imageViewEffectItemEnemy");
        removeImage("imageViewEffectItemPlayer");
        removeImage("imageViewEffectItemPlayerCenter");
        removeImage("imageViewEffectBg");
        removeImage("imageViewEffectFront");
        removeImage("imageViewEffectItemBg");
        removeImage("imageViewChangePosition0");
        removeImage("imageViewChangePosition1");

        animatorPlayer[0] = null;
        animatorPlayer[1] = null;

        progressViewBreak[0] = null;
        progressViewBreak[1] = null;

        // Replaces the whole array with null last; existPlayerData and the playerData null checks
        // rely on this.
        playerData = null;
    }

    /**
     * Button click sound at volume 0.3, played through the message loop like every other effect.
     */
    private void startSe11(){
        core.sendMessage(99, getId("se11", "raw"), Float.valueOf(0.3f));
    }

    /**
     * Resolves the raw resource by name and posts message 99, so the effect plays from recvMessage
     * via startSeAfter.
     */
    private void startSe(String id, float vol){
        core.sendMessage(99, getId(id, "raw"), Float.valueOf(vol));
    }

    /**
     * Plays directly, and does nothing before setupSound has run or after remove().
     */
    private void startSeAfter(int id, float vol){
        if(sound != null){
            sound.startSe(id, vol);
        }
    }

    /**
     * Uses the three-argument startSe: left at 1.0 and the caller's value as the third argument.
     */
    private void startSeIfAfter(int id, float vol){
        if(sound != null){
            sound.startSe(id, 1.0f, vol);
        }
    }

    /**
     * Interface entry that routes a sound request through message 98 to startSeIfAfter.
     */
    @Override
    public void startSeIf(int rawId, float flag){
        core.sendMessage(98, rawId, Float.valueOf(flag));
    }

    /**
     * Reports the outcome through BattleResult only when win points are enabled. The last two
     * arguments are fixed for this four-player mode.
     */
    @Override
    public void sendResult(int resultCode, int point) {

        if(systemData.winPointEnable == 0){
            return;
        }

        battleResult = new BattleResult(this);
        battleResult.sendResult(resultCode, point, systemData.gameSetting, 4, 3);
    }

    /**
     * Read by BattleResult. CPU teammates and opponents are reported with id 0 so that only humans
     * are credited.
     */
    @Override
    public int[] getResultData() {

        // port, gameId, userId, userId2, userId3, userId4, cpuCount, itemPoint
        return new int[] {
            puzzleUdp.playerData[0].port,
            playerData[0].gameId,
            playerData[0].userId,
            playerData[1].cpu ? 0 : playerData[1].userId,
            playerData[2].cpu ? 0 : playerData[2].userId,
            playerData[3].cpu ? 0 : playerData[3].userId,
            systemData.cpuCount,
            playerData[0].itemPoint
        };
    }

    /**
     * Stores the rewards that showDialogResult displays; it ignores calls that arrive after
     * remove().
     */
    @Override
    public void setGoldExp(int gold, int exp) {
        if(systemData != null) {
            systemData.gold = gold;
            systemData.exp = exp;
        }
    }

    /**
     * Elects the host as the smallest user id among connected human slots, and sets host on this
     * peer when its own id is that minimum. It starts from the local player so that CPU-only cases
     * keep slot 0.
     */
    private void setHostId(){

        // Defaults used when three slots are CPU or disconnected: then only this peer remains and
        // it hosts.
        systemData.hostId = playerData[0].userId;
        systemData.hostIndex = 0;
        int cpuCount = 0;

        int[] listUserId = new int[4];

        // CPU or disconnected slots keep 0 in listUserId, and human ids are positive, so zero
        // marks "not eligible".
        for(int i = 0; i < 4; i++){
            if(playerData[i].cpu || !puzzleUdp.playerData[i].connect){
                cpuCount++;
            }else {
                listUserId[i] = playerData[i].userId;
            }
        }

        if(cpuCount != 3) {
            int id = 0;
            // After sorting, the zeros come first and the first non-zero entry is the smallest
            // eligible id. Example: eligible ids 57 and 12 with two zeros sort to 0, 0, 12, 57, so
            // 12 hosts.
            Arrays.sort(listUserId);

            // 0以外で最小のユーザーIDをホストにする
            for (int i = 0; i < 4; i++) {
                if(listUserId[i] != 0){
                    id = listUserId[i];
                    break;
                }
            }

            // Uses <= so that the elected peer sees itself as host, and hostIndex records that
            // player's slot for the rest of the code.
            systemData.host = playerData[0].userId <= id;
            systemData.hostId = id;
            systemData.hostIndex = puzzleUdp.getIndex(id);
        }else{
            systemData.cpu = true;
            systemData.host = true;
        }
    }

    /**
     * Copies the host decision to puzzleUdp, then shows "Host" or "Guest". It is called again
     * after startGame and after a host disconnect, so the label follows re-election.
     */
    private void setHostLabel(){

        if(systemData == null){
            return;
        }

        puzzleUdp.host = systemData.host;
        puzzleUdp.hostId = systemData.hostId;

        String label = systemData.host ? "Host" : "Guest";
        setText("textViewYou", label);

        // Replaces the sized, offset layout from setupView with a wrap-content one aligned right.
        RelativeLayout.LayoutParams paramsY = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        paramsY.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setLayoutParams("textViewYou", paramsY);
    }

    // ホストがコンボ順を決める
    private void setComboIndex(int startPlayerNo){

        // The host decides a random attack order for one team and broadcasts it. After the game
        // ends no new order is drawn.
        if(systemData.finish){
            return;
        }

        // Orders 0 and 1 are handed out without repeats. Dead members get 10, which the chain code
        // treats as "no order". Example: both alive, the random pick takes 1 for the first slot,
        // so the second slot gets 0; the labels read 2 and 1.
        int countMax = 2;
        ArrayList<Integer> listCount = new ArrayList<>();
        listCount.add(0);
        listCount.add(1);

        // startPlayerNo is 0 for the right team or 2 for the left, and covers that team's two
        // slots.
        for(int i = startPlayerNo; i < startPlayerNo + countMax; i++){

            // A dead slot does not use up an order, so a lone survivor may draw 0 or 1;
            // setComboChain refuses chains with one survivor anyway.
            if(playerData[i].dead){
                playerData[i].comboIndex = 10;
                continue;
            }

            int size = listCount.size();
            if(size == 0){
                return;
            }

            // Math.random() is below 1, so index stays within the remaining choices.
            int index = (int)(Math.random() * (double)size);
            playerData[i].comboIndex = listCount.get(index);
            setText("textViewComboIndexPlayer" + i, String.valueOf(playerData[i].comboIndex + 1));

            // The member who must attack first gets the first-in-chain marker (message 26).
            if(playerData[i].comboIndex == 0){
                core.sendMessage(26, i,"effect_cc_char1_4");
            }

            listCount.remove(index);
        }

        String sendCommand;
        // The command lists both user ids and both orders of one team; recvPlayerComboIndex on
        // each guest parses it back.
        if(startPlayerNo == 0){
            sendCommand = getComboIndexCommand1();
        }else{
            sendCommand = getComboIndexCommand2();
        }

        puzzleUdp.setSystemCommand(2, sendCommand);
    }

    /**
     * Moves the local player between position 0 (further from the screen edge, 1.6× damage) and
     * position 1 (nearer the edge, 0.8×) and tells the other peers with command "4=position".
     * Tapping the side already held instead clears a teammate support target.
     */
    public void onClickSwitchPosition(View v) {

        // Dead or frozen players cannot move.
        if(playerData[0].dead || playerData[0].freezing){
            return;
        }

        startSe("se71", 1.0f);

        int top;
        // The right button selects position 1 and the left button position 0; top becomes 1 when
        // the tapped position was already held.
        if(v.getId() == getId("imageViewPositionRight", "id")){

            top = (playerData[0].position == 1) ? 1 : 0;
            playerData[0].position = 1;
        }else{

            top = (playerData[0].position == 0) ? 1 : 0;
            playerData[0].position = 0;
        }

        // Re-tapping the current position changes nothing on the board, but drops the teammate
        // support target if one is set.
        if (top == 1) {

            if(playerData[0].targetPlayer == 0){
                return;
            }

            resetTargetPlayer();
            playerData[0].targetPlayer = 0;

        } else {
            // Only a real change is sent and relaid out; receivers ignore an unchanged value in
            // recvPlayerPosition.
            puzzleUdp.setPlayerCommand(0, "4=" + playerData[0].position);
            setPlayerView(0);
        }
    }

    /**
     * Only slot 1 can show a support arrow: slot 0 is the default support target and setPlayerView
     * never sizes an arrow for it.
     */
    private void resetTargetPlayer(){

        setVisibility("imageViewTargetPlayer1", ImageView.GONE);
    }

    /**
     * Used by auto-mode item logic to point heal or revive items at a teammate. It simulates a tap
     * on that teammate's target area so the same toggling and sound apply.
     */
    private void updateTargetAuto(int playerNo){

        if(playerData[0].targetPlayer == playerNo){
            return;
        }
        // A detached View carrying the target area's id is enough for the id comparisons in
        // onClickSwitchTargetPlayer.
        View targetView = new View(this);
        targetView.setId(getId("linearLayoutTargetPlayer" + playerNo, "id"));

        onClickSwitchTargetPlayer(targetView);
    }

    /**
     * Toggles the support target (heal, shield and friendly items) between the teammate in slot 1
     * and the player itself (0).
     */
    public void onClickSwitchTargetPlayer(View v) {

        if(v == null || systemData == null || !existPlayerData(0)){
            return;
        }

        // With the item panel open, a tap only closes the panel and does not change the target.
        if(systemData.showItemView){
            showItemView(false);
            return;
        }

        int top;
        int targetPlayerNo = 0;

        if(v.getId() == getId("linearLayoutTargetPlayer0", "id")){
            targetPlayerNo = 0;
        }else if(v.getId() == getId("linearLayoutTargetPlayer1", "id")){
            targetPlayerNo = 1;
        }

        // Checked after the tapped slot is known but before the click sound, so a dead player's
        // taps are silent.
        if (playerData[0].dead) {
            return;
        }

        startSe("se71", 1.0f);

        // top is 1 when the tapped slot differs from the current target (switch to it), and 0 when
        // it is the current target (fall back to 0).
        top = (playerData[0].targetPlayer == targetPlayerNo) ? 0 : 1;

        resetTargetPlayer();

        if (top == 1) {
            // 切替
            setVisibility("imageViewTargetPlayer" + targetPlayerNo, ImageView.VISIBLE);
            playerData[0].targetPlayer = targetPlayerNo;

        } else {
            playerData[0].targetPlayer = 0;
        }
    }

    /**
     * Chooses which living opponent (slot 2 or 3) the local player's attacks and offensive items
     * hit.
     */
    public void onClickSwitchTargetEnemy(View v) {

        if(v == null || systemData == null || !existPlayerData(0)){
            return;
        }

        if(systemData.showItemView){
            showItemView(false);
            return;
        }

        // Defaults to slot 2 when the view matches neither target area.
        int targetPlayerNo = 2;

        if(v.getId() == getId("linearLayoutTargetEnemy2", "id")){

            targetPlayerNo = 2;
        }else if(v.getId() == getId("linearLayoutTargetEnemy3", "id")){

            targetPlayerNo = 3;
        }

        // 死んでいるプレイヤーには切り替えられない
        if(playerData[0].dead || playerData[targetPlayerNo].dead){
            return;
        }

        startSe("se71", 1.0f);

        switchTargetEnemy(targetPlayerNo);
    }

    /**
     * Hides both enemy arrows before showing the new one, so at most one is visible.
     */
    private void switchTargetEnemy(int targetPlayerNo){

        resetTargetEnemy();
        setVisibility("imageViewTargetPlayer" + targetPlayerNo, ImageView.VISIBLE);
        playerData[0].targetEnemy = targetPlayerNo;
    }

    /**
     * Hides the enemy target arrows for slots 2 and 3.
     */
    private void resetTargetEnemy(){

        setVisibility("imageViewTargetPlayer2", ImageView.GONE);
        setVisibility("imageViewTargetPlayer3", ImageView.GONE);
    }

    /**
     * Loads a character's five animation frames, attack sound and loading-screen portrait from its
     * "character-colour" id, and places its name, HP text, HP bar and layout. The frames are
     * mirrored for the left team.
     */
    private void setPlayerImage(int playerNo, String charId){

        if(charId == null || charId.isEmpty()){
            return;
        }

        // charId must contain a '-' and a numeric first part. Example "7-2": character 7, colour
        // 2, attack sound se31, frames c7_2_0 to c7_2_4.
        String[] listParam = charId.split("-", -1);
        int charNo = Integer.parseInt(listParam[0]);
        playerData[playerNo].attackSe = getAttackSe(charNo);

        // Attack sounds are loaded here, as they depend on the character, instead of in
        // setupSound.
        if(sound != null){
            sound.loadSe(playerData[playerNo].attackSe);
        }

        int id;

        // Frames 0 and 1 are the idle pair cycled by loopImage; frames 1 to 4 are used during
        // attacks.
        for (int i = 0; i < 5; i++) {

            id = getId("c" + listParam[0] + "_" + listParam[1] + "_" + i, "drawable");

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);

            // 左側のプレイヤーは左右反転
            if(playerNo >= 2){
                // A horizontal scale of -1 mirrors the frame so that left-team characters face
                // right.
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.preScale(-1.0f, 1.0f);
                Bitmap bitmap2 = Bitmap.createBitmap(
                        bitmap, 0, 0, w, h, matrix, true);
                playerData[playerNo].setBitmap(i, bitmap2);
            }else{
                playerData[playerNo].setBitmap(i, bitmap);
            }
        }

        // PuzzlePlayerData draws its frames into this view through setImage.
        playerData[playerNo].imageView = (ImageView) getView("imageViewPlayer" + playerNo);

        playerData[playerNo].setImage(0);
        setText("textViewNamePlayer" + playerNo, playerData[playerNo].name);
        setText("textViewHpPlayer" + playerNo, String.valueOf(playerData[playerNo].hp));

        if(systemData.tablet) {
            setTextSize("textViewHpPlayer" + playerNo, 12);
            setTextSize("textViewNamePlayer" + playerNo, 12);
            setTextSize("textViewComboIndexPlayer" + playerNo, 28);
        }

        Context context = getApplicationContext();

        // The HP bar is 60% of the character box wide, 7 dp tall, with a 2 dp margin.
        int progressWidth = (int) ((float)systemData.playerWidth * 0.6f);
        int progressHeight = Util.dipToPx(context,7);
        int progressMargin = Util.dipToPx(context,2);

        progressViewPlayer[playerNo] = (CustomProgressView) getView("customProgressViewPlayerHp" + playerNo);

        if(progressViewPlayer[playerNo] != null) {
            progressViewPlayer[playerNo].setMax(playerData[playerNo].hp);
            progressViewPlayer[playerNo].setColor(getId("custom_progress6", "drawable"));
        }

        // Positions the character and its overlays; this also rebuilds the attack animators.
        setPlayerView(playerNo);

        setProgressView(playerNo, progressWidth, progressHeight, progressMargin);

        // gameStart is nulled in startGame, so this path is meant for characters that load before
        // the match starts.
        gameStart.setPlayerName(playerNo, playerData[playerNo].name);
        Bitmap bitmap = null;
        Bitmap bitmap0 = null;
        Bitmap bitmap1 = null;
        // The portrait sheet is split into thirds by width; the first two square cells of that
        // size become the loading-screen portraits.
        String resId = "game_char_" + listParam[0] + "_" + listParam[1];

        try {
            bitmap = BitmapFactory.decodeResource(getResources(), getId(resId, "drawable"));

            if(bitmap != null){
                int cut = (int)((double)bitmap.getWidth() / 3.0);
                bitmap0 = Bitmap.createBitmap(bitmap, 0, 0, cut, cut, null, true);
                bitmap1 = Bitmap.createBitmap(bitmap, cut, 0, cut, cut, null, true);
                gameStart.setPlayerImage(playerNo, bitmap0, bitmap1);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // The local player counts as connected at once; the other slots are marked in
        // setPlayerConnectAfter.
        if(playerNo == 0){
            gameStart.setPlayerConnect(0);
        }
    }

    /**
     * Lays out the HP bar at the bottom of a character box and the square freeze overlay just
     * above it. Both are anchored to the outer edge for each team.
     */
    private void setProgressView(int playerNo, int progressWidth, int height, int margin){

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
            progressWidth, height);

        RelativeLayout.LayoutParams freezeParams = new RelativeLayout.LayoutParams(
            progressWidth, progressWidth);

        // 右側のプレイヤーと左側のプレイヤーで配置を変える
        if (playerNo <= 1) {
            progressParams.setMargins(0, 0, 0, margin);
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // The freeze overlay sits height + margin above the bottom, so it stays clear of the
            // HP bar.
            freezeParams.setMargins(0, 0, 0, height + margin);
            freezeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        } else {
            progressParams.setMargins(0, 0, 0, margin);
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            freezeParams.setMargins(margin, 0, 0, height + margin);
            freezeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

        progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        freezeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        progressViewPlayer[playerNo].setLayoutParams(progressParams);
        setLayoutParams("imageViewFreezePlayer" + playerNo, freezeParams);
        setAlpha("imageViewFreezePlayer" + playerNo, 0.8f);
    }

    /**
     * Computes the screen layout of one character box from its team, row and position, then places
     * its shield, speech, effect, combo-order, status and target-arrow views. It also rebuilds
     * that slot's attack animators, because their travel depends on the box's top.
     */
    private void setPlayerView(int playerNo){

        if(!existPlayerData(playerNo)){
            return;
        }

        int displayWidth = systemData.displayWidth;
        int playerWidth = systemData.playerWidth;
        int playerHeight = systemData.playerHeight;
        int startTop = systemData.startTop;

        // Rows are per team: slots 0 and 2 use row 0, slots 1 and 3 use row 1.
        int playerNo1 = playerNo;

        // playerNo = 2,3の場合
        if(playerNo >= 2){
            playerNo1 = playerNo - 2;
        }

        // Example with startTop 79 and box height 253: row 0 starts at 171 and row 1 at 540.
        int top = getPlayerViewTop(playerNo1, startTop, playerHeight);
        int right = 0;
        int left = 0;

        // Right team: position 0 sits 93% of the box width in from the right edge (toward the
        // centre), and position 1 sits 10% in from it.
        if (playerNo <= 1) {
            if (playerData[playerNo].position == 0) {
                right = (int) ((float)playerWidth * 0.93f);
                left = (int) ((float)playerWidth * 0.10f) * -1;
            } else if (playerData[playerNo].position == 1) {
                right = (int) ((float)playerWidth * 0.1f);
                left = (int) ((float)playerWidth * 0.6f);
            }
        }else{
            // Left team mirrors this: the margins are measured from the left edge.
            if (playerData[playerNo].position == 0) {
                left = (int) ((float)playerWidth * 0.93f);
                right = (int) ((float)playerWidth * 0.1f) * -1;
            } else if (playerData[playerNo].position == 1) {
                left = (int) ((float)playerWidth * 0.1f);
                right = (int) ((float)playerWidth * 0.6f);
            }
        }

        RelativeLayout.LayoutParams paramsPlayer0 = new RelativeLayout.LayoutParams(
            playerWidth, playerHeight);

        if(playerNo <= 1){
            paramsPlayer0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        // Only the right team aligns to the parent's right; the left team relies on the default
        // left alignment.
        paramsPlayer0.setMargins(left, top, right, 0);

        setLayoutParams("relativeLayoutPlayer" + playerNo, paramsPlayer0);

        // Shield and effect images are 70% of the box height; the shield keeps a 66:126
        // width-to-height ratio.
        int width0 = (int) ((float)playerHeight * 0.7f);
        int width1 = (int) ((float)width0 / 126.0f * 66.0f);
        int height1 = width0;
        int margin1 = (int) ((float)playerHeight * 0.05f);

        RelativeLayout.LayoutParams paramsShield = new RelativeLayout.LayoutParams(
                width1, height1);

        paramsShield.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsShield.setMargins(0, 0, 0, margin1);

        if(playerNo >= 2){
            paramsShield.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        setLayoutParams("imageViewShieldPlayer"+playerNo, paramsShield);
        setAlpha("imageViewShieldPlayer" + playerNo, 0.8f);

        // Speech bubbles start 10% (20% on tablets) down the box and sit beside the character on
        // the inner side.
        float commentRatio = systemData.tablet ? 0.2f : 0.1f;
        int sizec = (int) ((float)playerHeight * 0.6f);
        int messageTop = (int) ((float)playerHeight * commentRatio) + top;

        RelativeLayout.LayoutParams paramsMessage = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        if(playerNo <= 1){
            paramsMessage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsMessage.setMargins(0, messageTop, right + sizec, 0);
        }else{
            paramsMessage.setMargins(left + sizec, messageTop, 0, 0);
        }

        setLayoutParams("textViewBattleMessage" + playerNo, paramsMessage);

        RelativeLayout.LayoutParams paramsEffectItem = new RelativeLayout.LayoutParams(width0, width0);
        paramsEffectItem.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        if(!systemData.tablet) {
            paramsEffectItem.setMargins(0, 0, 0, margin1);
        }

        if(playerNo >= 2){
            paramsEffectItem.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        setLayoutParams("imageViewEffectPlayer" + playerNo, paramsEffectItem);
        setLayoutParams("textViewComboIndexPlayer" + playerNo, paramsEffectItem);

        // 状態アイコンの配置
        int attackedTop = (int) ((float)playerHeight * 0.3f);
        // Two status-icon columns, each 22% of the box height wide, one on each side of the
        // character.
        int attackedSize = (int) ((float)playerHeight * 0.22f);
        int attackedTop_ = (int) ((float)playerHeight * 0.30f);

        RelativeLayout.LayoutParams paramsAttacked0 = new RelativeLayout.LayoutParams(
                attackedSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams paramsAttacked1 = new RelativeLayout.LayoutParams(
                attackedSize, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A small negative margin lets the main column overhang the box edge.
        int attackedLeft = (int) ((float)playerHeight * -0.04f);

        if(playerNo <= 1){
            paramsAttacked0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsAttacked0.setMargins(0, attackedTop, attackedLeft, 0);
            paramsAttacked1.setMargins(attackedTop_, attackedTop, 0, 0);
        }else{
            paramsAttacked1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsAttacked1.setMargins(0, attackedTop, attackedTop_, 0);
            paramsAttacked0.setMargins(attackedLeft, attackedTop_, 0, 0);
        }

        String resName = "linearLayoutStatePlayer" + playerNo;

        setLayoutParams(resName, paramsAttacked0);
        setLayoutParams(resName + "_minus", paramsAttacked1);

        // ターゲット矢印のエリア配置
        if(playerNo != 0){
            // Each slot except 0 gets a target arrow, which shows that it is the current attack or
            // support target.
            int tSize = (int) ((float)playerHeight * 0.75f);
            int tLeft = (int) ((float)playerHeight * -0.10f);

            RelativeLayout.LayoutParams paramsTarget = new RelativeLayout.LayoutParams(tSize, tSize);
            paramsTarget.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            if(playerNo <= 1){
                paramsTarget.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsTarget.setMargins(0, attackedTop, tLeft, 0);
            }else{
                paramsTarget.setMargins(tLeft, attackedTop, 0, 0);
            }

            setLayoutParams("imageViewTargetPlayer" + playerNo, paramsTarget);
        }

        // Without the box view no attack animators are built; startAnimationStart would then have
        // none to start for this slot.
        RelativeLayout attackPlayer = (RelativeLayout) getView("relativeLayoutPlayer" + playerNo);
        if(attackPlayer == null){
            return;
        }

        // 攻撃時の移動アニメーション
        right = (int)(displayWidth * 0.36f);

        // The travel is 36% of the display width, toward the centre: negative x for the right team
        // and positive x for the left.
        if(playerNo >= 2){
            right *= -1;
        }

        for(int i = 0; i < 2; i++){

            // Reuses playerNo1 to hold the top of target row i. The vertical travel is that top
            // minus this box's own top.
            playerNo1 = getPlayerViewTop(i, startTop, playerHeight);

            // Example at width 1080: slot 0 (top 171) attacking row 1 (top 540) moves by (−388,
            // +369) over 250 ms.
            PropertyValuesHolder holderX3 = PropertyValuesHolder.ofFloat("translationX", 0.0f, -right);
            float right_ = -right;
            PropertyValuesHolder holderY3 = PropertyValuesHolder.ofFloat("translationY", 0.0f, playerNo1 - top);
            float top_ = playerNo1 - top;
            animatorAttackPlayer[playerNo][i][0] = ObjectAnimator.ofPropertyValuesHolder(attackPlayer, holderX3, holderY3);
            animatorAttackPlayer[playerNo][i][0].setDuration(250);

            PropertyValuesHolder holderX4 = PropertyValuesHolder.ofFloat("translationX", right_, 0.0f);
            PropertyValuesHolder holderY4 = PropertyValuesHolder.ofFloat("translationY", top_, 0.0f);
            animatorAttackPlayer[playerNo][i][1] = ObjectAnimator.ofPropertyValuesHolder(attackPlayer, holderX4, holderY4);
            // The return leg waits 450 ms, leaving time for the hit at 250 ms and the impact
            // frames before sliding back.
            animatorAttackPlayer[playerNo][i][1].setStartDelay(450);
            animatorAttackPlayer[playerNo][i][1].setDuration(250);
        }
    }

    /**
     * Starts the attack of playerNo on attackTarget and schedules its steps in order. Hit handling
     * comes at 250 ms, frames 2, 3 and 4 at 250, 350 and 450 ms, frame 1 at 650 ms, and the end at
     * 700 ms.
     */
    private void startAnimationStart(int playerNo, int attackTarget){

        playerData[playerNo].animating = true;

        // The hit handler gets the real target slot. The target is reduced to a row only
        // afterwards, for the animator index.
        core.sendMessageDelayed(68, playerNo, attackTarget, 250);

        core.sendMessageDelayed(25, playerNo, 2, 250);
        core.sendMessageDelayed(25, playerNo, 3, 350);
        core.sendMessageDelayed(25, playerNo, 4, 450);
        core.sendMessageDelayed(25, playerNo, 1, 650);

        // endAnimationEnd clears animating. While it is set, showPlayerDamage skips the shake and
        // the death pose, and the AP logic waits.
        core.sendMessageDelayed(69, playerNo, 700);

        // Slots 2 and 3 share rows 0 and 1 with slots 0 and 1, so the animator index is the
        // target's row.
        if (attackTarget >= 2) {
            attackTarget -= 2;
        }

        animatorAttackPlayer[playerNo][attackTarget][0].start();
    }

    /**
     * Runs when the forward move ends. A zero attack shows the "blocked" reaction; a non-zero one
     * plays the attacker's sound and, on the host only, takes one shield charge and applies the
     * damage. Guests then receive the resulting HP through recvPlayerHp.
     */
    private void startAnimationEnd(int playerNo, int attackTarget){

        // attack 0 means a miss or a blocked hit (see setPlayerAttack), shown on the target with
        // the blocked set built for the target's slot.
        if (playerData[playerNo].attack == 0) {
            showPlayerFend(attackTarget);
            startAnimation("relativeLayoutPlayer" + playerNo, animationFendPlayer[attackTarget]);
        } else {
            int damage = playerData[playerNo].attack;
            playerData[playerNo].damagePoint += damage;

            startSeAfter(playerData[playerNo].attackSe, 1.0f);

            // The damage amount was already reduced by the target's shield in getPlayerDamage;
            // here the shield loses one charge, clamped at 0.
            if (systemData.host) {
                int shieldCount = playerData[attackTarget].shield;
                setPlayerShield(attackTarget, shieldCount - 1);
                showPlayerDamage(attackTarget, damage);
            }
        }

        // Converts the target slot to its row to pick the return animator.
        if (attackTarget >= 2) {
            attackTarget -= 2;
        }

        animatorAttackPlayer[playerNo][attackTarget][1].start();
    }

    /**
     * Finishes an attack. A character that died while animating now gets its fallen pose, and its
     * AP timer restarts so the gauge refills from empty.
     */
    private void endAnimationEnd(int playerNo){

        if (existPlayerData(playerNo)) {
            if (playerData[playerNo].dead) {
                showPlayerDead(playerNo);
            }
        }

        playerData[playerNo].animating = false;
        playerData[playerNo].apTime = System.currentTimeMillis();
    }

    /**
     * Builds a frame animation from a typed-array resource and attaches it to its ImageView: index
     * 2 is the looping chain background, 3 the one-shot chain front, 4 the looping item
     * background. Frames are 100 ms each.
     */
    private void setAnimationDrawable(int index){

        TypedArray array = null;
        BitmapDrawable bmpDrawable;

        int duration = 100;
        int id = 0;
        String layout = "";
        String resName = "";
        boolean oneShot = true;

        // Any other index keeps empty names and a 0 ms frame time; setAnimation calls this only
        // with 2, 3 and 4.
        if(index == 2){
            // CC1
            layout = "imageViewEffectBg";
            resName = "effect_cc_bg";
            oneShot = false;
        }else if(index == 3){
            // CC2
            layout = "imageViewEffectFront";
            resName = "effect_cc_front";
        }else if(index == 4){
            // アイテム
            layout = "imageViewEffectItemBg";
            resName = "effect_item_bg";
            oneShot = false;
        }else{
            duration = 0;
        }

        animationDrawable[index] = new AnimationDrawable();
        animationDrawable[index].setOneShot(oneShot);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;

        // One-shot sets stretch to fill the view, and looping sets are cropped to fill it while
        // keeping their aspect.
        ImageView.ScaleType scaleType = oneShot ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP;

        try {
            array = getResources().obtainTypedArray(getId(resName, "array"));
            int count = array.length();

            for(int i = 0; i < count; i++){

                // Array entries that are not resources fall back to the pzb_clear drawable.
                id = array.getResourceId(i, getId("pzb_clear", "drawable"));

                bmpDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), id, options));
                animationDrawable[index].addFrame(bmpDrawable, duration);
            }

            ImageView imageView = (ImageView) getView(layout);

            // The typed array is recycled only inside this branch, after the drawable is set.
            if(imageView != null){
                imageView.setImageDrawable(animationDrawable[index]);
                imageView.setScaleType(scaleType);
                array.recycle();
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds three animations for one slot: a shake, a blocked lunge, and a floating damage text.
     */
    private void setAnimationSet(int playerNo){

        TranslateAnimation[] animations = new TranslateAnimation[10];
        int offset = 30;

        // グラつき
        animations[0] = new TranslateAnimation(0, offset, 0, 0);
        animations[1] = new TranslateAnimation(0, offset * -1, 0, 0);
        animations[2] = new TranslateAnimation(0, 0, 0, offset);
        animations[3] = new TranslateAnimation(0, 0, 0, offset * -1);
        animations[4] = new TranslateAnimation(0, offset, 0, 0);
        animations[5] = new TranslateAnimation(0, offset * -1, 0, 0);
        animations[6] = new TranslateAnimation(0, 0, 0, offset);
        animations[7] = new TranslateAnimation(0, 0, 0, offset * -1);

        // オフセット
        int i1 = 0;

        // The shake is eight 30 px steps (right, left, down, up, repeated) of 50 ms each, played
        // as one set.
        animationQuakePlayer[playerNo] = new AnimationSet(true);
        for(i1 = 0; i1 < 8; i1++){
            animations[i1].setStartOffset(i1 * 50);
            animations[i1].setDuration(50);
            animationQuakePlayer[playerNo].addAnimation(animations[i1]);
        }

        // These calls run after the steps were added and change the same objects. The durations
        // stay 50 ms, while steps 0–6 now start at 50–350 ms and step 7 keeps the 350 ms it got in
        // the loop.
        animations[0].setDuration(50);
        animations[1].setDuration(50);
        animations[2].setDuration(50);
        animations[3].setDuration(50);
        animations[4].setDuration(50);
        animations[5].setDuration(50);
        animations[6].setDuration(50);
        animations[7].setDuration(50);

        animations[0].setStartOffset(50);
        animations[1].setStartOffset(100);
        animations[2].setStartOffset(150);
        animations[3].setStartOffset(200);
        animations[4].setStartOffset(250);
        animations[5].setStartOffset(300);
        animations[6].setStartOffset(350);

        // 防がれた時の動き
        int offsetX = 100;
        // The blocked lunge moves 100 px inward for 300 ms and then moves back by the same amount
        // for 300 ms. The direction is mirrored for the left team.
        int offsetX2 = -100;

        if(playerNo > 1){
            offsetX = -100;
            offsetX2 = 100;
        }

        animations[8] = new TranslateAnimation(0, offsetX, 0, 0);
        animations[9] = new TranslateAnimation(0, offsetX2, 0, 0);

        animations[8].setDuration(300);
        animations[9].setDuration(300);
        animations[9].setStartOffset(300);

        animationFendPlayer[playerNo] = new AnimationSet(true);
        animationFendPlayer[playerNo].addAnimation(animations[8]);
        animationFendPlayer[playerNo].addAnimation(animations[9]);

        PropertyValuesHolder holderAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.2f);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.2f);

        TextView textViewDamagePlayer = (TextView) getView("textViewDamagePlayer" + playerNo);
        if(textViewDamagePlayer != null){
            textViewDamagePlayer.setAlpha(0.0f);
            // The damage text starts invisible and, when started, fades out while growing to 1.2
            // times its size over 1.5 s.
            animatorDamagePlayer[playerNo] = ObjectAnimator.ofPropertyValuesHolder(textViewDamagePlayer, holderAlpha, holderX, holderY);
            animatorDamagePlayer[playerNo].setDuration(1500);
        }
    }

    /**
     * Finish button handler: plays the click and closes the battle; onDestroy then releases
     * everything through remove().
     */
    public void finishActivity(View v) {

        startSe11();
        finish();
    }

    /**
     * Shows the background image cropped to its lower 73%, then marks the background and enemies
     * as loaded and refreshes the connection marks on the loading screen.
     */
    private void recvImageBg(Bitmap bitmap){

        if(bitmap == null){
            return;
        }

        int width = bitmap.getWidth();
        float height = (float)bitmap.getHeight();

        // Example height 1000: skips the top 270 pixels and keeps 730.
        int cut = (int)(0.73f * height);
        int top = (int)(0.27f * height);

        try {
            setImageBitmap("imageViewBg", Bitmap.createBitmap(bitmap, 0, top, width, cut, null, true));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // These flags are set even when cropping ran out of memory, so loading does not stall on
        // the background.
        systemData.loadImageBg = true;
        systemData.loadImageEnemy = true;
        setPlayerConnect();
    }

    /**
     * Network and loading callbacks reach the loading-screen update only through message 65,
     * handled by setPlayerConnectAfter.
     */
    @Override
    public void setPlayerConnect(){
        core.sendMessage(65);
    }

    /**
     * Marks slots 1–3 as connected on the loading screen once puzzleUdp reports their start
     * packet. Slot 0 is marked in setPlayerImage.
     */
    private void setPlayerConnectAfter(){
        for(int i = 1; i < 4; i++){
            if(puzzleUdp != null && puzzleUdp.getRecvStart(i)) {
                if(gameStart != null){
                    gameStart.setPlayerConnect(i);
                }
            }
        }
    }

    /**
     * Leaves the loading screen: it clears both combo-break gauges, opens the message panel, shows
     * the starting win points and begins the READY/GO sequence.
     */
    private void hideStartView(){

        // Team gauges always reset through the same calls used to update them (reverse for the
        // right team).
        progressViewBreak[0].setProgressReverse(0);
        progressViewBreak[1].setProgress(0);
        setVisibility("relativeLayoutLoading", ViewGroup.GONE);

        if(gameStart != null){
            gameStart.hideGameStart();
        }

        showMessageView(true);
        showWinPoint(1, systemData.winPoint);
        // READY shows now; showReadyGo then schedules GO! and startGame, each 1.4 s apart.
        showReadyGo(1);
    }

    /**
     * index 1 shows READY and queues message 101 with 2 (GO!); index 2 shows GO! and queues
     * message 102, which starts the game. The queued argument 2 matters only for 101.
     */
    private void showReadyGo(int index){

        String message;
        int messageId;

        systemData.ready = true;

        if(index == 1){
            message = "READY";
            messageId = 101;
        }else{
            message = "GO!";
            messageId = 102;
        }

        setText("textViewReady", message);

        startAnimation("textViewReady", getAnimationSetReady());

        // 1.4 s gives the text animation time to play before the next step.
        core.sendMessageDelayed(messageId, 2, 1400);
    }

    /**
     * Peers finished their handshake: hide the loading screen through message 115.
     */
    @Override
    public void recvStart() {

        core.sendMessage(115);
    }

    /**
     * Starts the match: it hides the ready text, unlocks and fades in the board, restarts the UDP
     * timing and AP timers, and sets start so that timerProcess begins the per-tick game logic.
     */
    private void startGame(){

        Util.log("PuzzleGroup: startGame()");

        setVisibility("textViewReady", TextView.INVISIBLE);
        setVisibility("textViewWinPointGameStart", TextView.INVISIBLE);

        // The host may have changed while waiting for peers, so the label is refreshed.
        setHostLabel();

        showMessageView(false);

        if(mainView != null){
            mainView.setLock(false);
            mainView.drawCanvas();
            // The board fades from clear to 0.99 alpha over 200 ms.
            startAnimationAlpha("mainView", 0.0f, 0.99f, 200, 0);
        }

        if(puzzleUdp != null){
            puzzleUdp.resetTime();
        }

        // A single timestamp is shared, so every slot's AP gauge starts filling at the same
        // moment.
        long startTime = System.currentTimeMillis();

        for(int i = 0; i < 4; i++){
            if(playerData != null && playerData[i] != null){
                playerData[i].apTime = startTime;
            }
        }

        if(systemData != null){

            systemData.startTime = startTime;
            systemData.timeCounter = systemData.timeCounterMax;
            systemData.start = true;

            // gameStart is no longer needed once the loading screen is gone.
            gameStart = null;

            // The host decides the left team's combo order 100 ms in; the right team's order was
            // decided in setupData.
            if(systemData.host){
                core.sendMessageDelayed(14, 2, 100);
            }
        }
    }

    /**
     * Shows the win point total for the start (index 1: fade in 1 s), the end (index 2: 1.5 s
     * delay, then 1 s) or a quick update (any other index: 0.5 s). Disabled win points, or a point
     * of 0, show nothing.
     */
    private void showWinPoint(int index, int point){

        // A point of 0 is never displayed, including the 0 set for a solo CPU loss.
        if(systemData.winPointEnable == 0
            || point == 0){
            return;
        }

        int messageId = 0;
        String textViewId = null;
        int delay = 0;
        int time = 0;

        if(index == 1){
            // START
            messageId = 1;
            textViewId = "textViewWinPointGameStart";
            delay = 0;
            time = 1000;
        }else if(index == 2){
            // END
            messageId = 2;
            textViewId = "textViewWinPointGameOver";
            delay = 1500;
            time = 1000;
        }else{
            messageId = 3;
            textViewId = "textViewWinPointGameOver";
            delay = 0;
            time = 500;
        }

        String[] messageList = new String[] {
            "win_point_start_message",
            "win_point_result_message",
            "win_point_result_message"
        };

        try{
            // The helper formats the resource with the point; the text colour comes from
            // getWinpointColor.
            String message = getString(messageList[(messageId - 1)], point);
            setText(textViewId, message, getWinpointColor(point));
            startAnimationAlpha(textViewId, 0.0f, 1.0f, time, delay);

        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    /**
     * Handles one player status response: it parses the JSON, copies HP into the UDP state, loads
     * the character and caps damage. When every human has answered, recvJsonPost is called.
     */
    private void recvJsonPlayer(final int requestId, String json){

        // Request ids 10–13 map to slots 0–3 as assigned in setupData.
        int playerNo = requestId - 10;

        if(!existPlayerData(playerNo)){
            return;
        }

        playerData[playerNo].parseJson(json);
        // Mirrors the parsed HP into puzzleUdp, which is the HP state sent to the other peers.
        puzzleUdp.playerData[playerNo].hp = playerData[playerNo].hp;

        if(playerData[playerNo].charId != null && !playerData[playerNo].charId.isEmpty()){
            setPlayerImage(playerNo, playerData[playerNo].charId);
        }

        // Each human gets a damage limit of 50 from setDamageLimit; getPlayerDamage clamps to the
        // range it sets.
        playerData[playerNo].setDamageLimit(50);
        setPlayerConnect();
        systemData.playerCount++;

        // Compared with the human count from setupData, so that CPU slots never block this.
        if(systemData.playerCount == systemData.playerCountMax){
            recvJsonPost();
        }
    }

    /**
     * Runs once after the last status response: it sets the item buttons, fills CPU stats, starts
     * the 50 ms timer, and either starts a solo match at once or starts listening for peers.
     */
    private void recvJsonPost(){

        setItemButton();

        // CPU stats depend on the humans' totals, which are known only now.
        if(systemData.playerCountMax != 4){
            setDummyData();
        }

        startTimer();

        // CPU固定の場合、すぐにスタートさせる
        if(systemData.cpu){
            // A solo match has no peers to wait for, so it goes straight to READY/GO.
            hideStartView();
        }else{
            puzzleUdp.startRecvLoop();
        }
    }

    /**
     * Gives each CPU slot stats scaled to the humans. The base value is a third of the average
     * human hpMax: attack, defence and speed use it, and HP is three times it. Left-team CPUs are
     * doubled in a solo match.
     */
    private void setDummyData(){

        int totalHp = 0;

        // 合計HPを求める
        for(int i = 0; i < 4; i++){
            // Only humans count toward the total.
            if(playerData[i].dummyData){
                continue;
            }
            totalHp += playerData[i].hpMax;
        }

        // CPUの総合力をだいたい揃える
        int bai = (int)(totalHp / systemData.playerCountMax * 0.33f);
        // The division is an integer division before the float multiply. Example: humans with 3000
        // and 1500 hpMax give 4500 / 2 = 2250, and 2250 × 0.33 gives a base of 742 and HP 2226.
        int baseParam;
        float magnification;

        for(int i = 0; i < 4; i++){

            if(!playerData[i].dummyData){
                continue;
            }

            playerData[i].name = "CPU" + playerData[i].userId;

            // In a solo match the two opponents get twice the base (1484, HP 4452 in the example)
            // while the CPU teammate keeps 1×.
            if(systemData.cpu && i >= 2){
                magnification = 2.0f;
            }else{
                magnification = 1.0f;
            }

            // The same multiplier is applied to the base for str, def and agi.
            baseParam = (int)(bai * magnification);
            playerData[i].str = baseParam;
            playerData[i].def = baseParam;
            playerData[i].agi = baseParam;
            playerData[i].hp = (int)(bai * 3 * magnification);
            playerData[i].hpMax = playerData[i].hp;

            // Mirrored into puzzleUdp so that peers see the CPU's HP.
            puzzleUdp.playerData[i].hp = playerData[i].hp;

            playerData[i].setDamageLimit(50);

            setCpuImage(i);
        }
    }

    /**
     * Picks a random look for a CPU: character 1–23 and colour 1–2. Example: Math.random() 0.5
     * gives 1 + (int)(11.5) = character 12.
     */
    private void setCpuImage(int playerNo){

        int min = 1;
        int max = 23;
        int charId = min + (int)((Math.random() * ((max - min) + 1)));

        min = 1;
        max = 2;
        int colorId = min + (int)((Math.random() * ((max - min) + 1)));
        playerData[playerNo].charId = charId + "-" + colorId;
        setPlayerImage(playerNo, playerData[playerNo].charId);
    }

    /**
     * Fills the five item buttons from playerData[0].itemCodes: codes with id 0 show the black
     * placeholder and hide the name, and the others show their image and name.
     */
    private void setItemButton(){

        // Replaces the PuzzleItem created in setupData with a new instance.
        puzzleItem = new PuzzleItem(this);
        String itemCode;
        int itemId;

        for(int i = 0; i < 5; i++){

            itemCode = playerData[0].itemCodes[i];
            itemId = puzzleItem.itemCodeToId(itemCode);

            if(itemId == 0){
                setImageResource("imageViewItem" + (i + 1), "battle_item_black"); // ブラックボタン
                setVisibility("textViewItem" + (i + 1), TextView.GONE);

            }else{
                setImageResource("imageViewItem" + (i + 1), itemCode);
                setText("textViewItem" + (i + 1), getString("battle_item_name" + itemId));
            }
        }
    }

    /**
     * Ends the match once, for result 1 (the opposing team wiped out) or 2 (the local team wiped
     * out). It freezes play, settles win points, reports them, plays the game-over animation and,
     * after 3 s, shows the reward dialog.
     */
    private void showGameOver(int result){

        if(systemData.finish){
            return;
        }

        Util.log("PuzzleGroup: showGameOver()");

        // Auto mode is left before finish is set, because onClickSwitchAutoMode returns early once
        // finish is true.
        if(systemData.autoMode){
            onClickSwitchAutoMode(null);
        }

        // finish makes later calls return at once, and setComboIndex and the auto-mode toggle also
        // check it.
        systemData.finish = true;
        systemData.result = result;

        sound.stopBgm();
        showItemView(false);
        showMessageView(false);
        hideAdvice();

        mainView.setLock(true);
        mainView.setFinish(true);

        resetComboChain(true);
        resetComboChain(false);

        // A win keeps the win point from the Intent; a loss replaces it with 2, or 0 in a solo CPU
        // match unless useKey is 1.
        if(result == 1){
            startSe("jingle13", 1.0f);
        }else if(result == 2){

            startSe("jingle14", 1.0f);

            if(systemData.useKey == 1){
                systemData.winPoint = 2;
            }else{
                systemData.winPoint = systemData.cpu ? 0 : 2;
            }
        }

        // Points earned by using items are added on top, so even a solo loss can score. Example: a
        // solo loss with two single items at 5 each gives 0 + 10.
        systemData.winPoint += playerData[0].itemPoint;

        sendResult(result, systemData.winPoint);

        ImageView imageViewGameOver = (ImageView) getView("imageViewGameOver");
        View linearLayoutEffect = getView("linearLayoutEffect");

        if(gameOver != null){
            gameOver.showAnimationGameOver(imageViewGameOver, linearLayoutEffect, result);
        }

        showWinPoint(2, systemData.winPoint);

        // Message 47 fades the board out over 1500 ms and fades the finish button in.
        core.sendMessage(47, 1500, "imageViewEndButton");
        // showGameOverFinish runs after 3 s, when the game-over animation has had time to play.
        core.sendMessageDelayed(106, result, 0, 3000);
    }

    /**
     * Only opens the reward dialog; result and point are not used here.
     */
    private void showGameOverFinish(int result, int point){
        showDialogResult();
    }

    /**
     * Fades the board in or out over duration ms. The visible end is 0.99 alpha, matching the fade
     * in startGame.
     */
    private void setAlphaMainView(boolean isShow, int duration) {

        float alpha0 = 0.0f;
        float alpha1 = 0.99f;

        if(!isShow){
            alpha0 = 0.99f;
            alpha1 = 0.0f;
        }

        PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("alpha", alpha0, alpha1);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mainView, holder);
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Plays the chain effect. The background loops and the foreground plays once; message 29 fades
     * both at 1 s, and message 28 stops and hides them at 1.5 s.
     */
    private void showAnimationComboChain(){

        setVisibility("imageViewEffectBg", RelativeLayout.VISIBLE);
        setVisibility("imageViewEffectFront", RelativeLayout.VISIBLE);
        setAlpha("imageViewEffectBg", 1.0f);
        setAlpha("imageViewEffectFront", 1.0f);

        animationDrawable[2].start();
        animationDrawable[3].start();

        core.sendMessageDelayed(29, 1000);  // fadeOut
        core.sendMessageDelayed(28, 1500);  // stop
        startSe("se109", 1.0f);
    }

    /**
     * The running check on the background makes a late or repeated stop message harmless.
     */
    private void hideAnimationComboChain(){

        if (!animationDrawable[2].isRunning()) {
            return;
        }

        animationDrawable[2].stop();
        animationDrawable[3].stop();

        setVisibility("imageViewEffectBg", RelativeLayout.INVISIBLE);
        setVisibility("imageViewEffectFront", RelativeLayout.INVISIBLE);
    }

    /**
     * Starts the looping item background; message 40 stops it after 1.2 s.
     */
    private void showAnimationItem(){

        setVisibility("imageViewEffectItemBg", RelativeLayout.VISIBLE);
        animationDrawable[4].start();

        core.sendMessageDelayed(40, 1200);
    }

    /**
     * As with the chain effect, it does nothing when the animation is already stopped.
     */
    private void hideAnimationItem(){

        if (!animationDrawable[4].isRunning()) {
            return;
        }

        animationDrawable[4].stop();
        setVisibility("imageViewEffectItemBg", RelativeLayout.INVISIBLE);
    }

    /**
     * Tips the character over by a quarter turn toward the outside of the screen (clockwise for
     * the right team, counter-clockwise for the left). fillAfter keeps it lying there.
     */
    private void showPlayerDead(int playerNo){

        RotateAnimation rotate;

        if(playerNo <= 1){
            rotate = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.7f);
        }else{
            rotate = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0.4f, Animation.RELATIVE_TO_SELF, 0.7f);
        }
        // Because of fillAfter the pose stays until resetPlayerDead plays the reverse rotation.
        rotate.setFillAfter(true);
        rotate.setDuration(100);

        startAnimation("imageViewPlayer" + playerNo, rotate);
    }

    /**
     * Brings a dead character back: clears dead, rotates it upright, returns it to its team's
     * living list and, for the local player, unlocks a fresh board. It does nothing for a living
     * character.
     */
    private void resetPlayerDead(int playerNo){

        // Callers run this through setPlayerReraise(3 or 4) before healing, because showPlayerHeal
        // ignores dead players.
        if(!playerData[playerNo].dead){
            return;
        }

        playerData[playerNo].dead = false;

        RotateAnimation rotate;
        int count1 = 0;
        int count2 = 0;

        if(playerNo <= 1){
            rotate = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.7f);
            // count1 is the team's first slot, and count2 the number alive after the return, used
            // to decide whether a new order is needed.
            systemData.indexes1.add(playerNo);
            count1 = 0;
            count2 = systemData.indexes1.size();
        }else{
            rotate = new RotateAnimation(-90, 0, Animation.RELATIVE_TO_SELF, 0.4f, Animation.RELATIVE_TO_SELF, 0.7f);
            systemData.indexes2.add(playerNo);
            count1 = 2;
            count2 = systemData.indexes2.size();
        }
        rotate.setFillAfter(true);
        rotate.setDuration(100);

        startAnimation("imageViewPlayer" + playerNo, rotate);

        // The local player gets a new board: the end button and advice are hidden and fresh drops
        // are drawn.
        if (playerNo == 0) {
            hideAdvice();
            setVisibility("imageViewEndButton", ImageView.GONE);
            mainView.setLock(false);
            mainView.setFinish(false);
            mainView.initDrops();
            mainView.drawCanvas();
        }

        // コンボ順を決め直す
        if(systemData.host && count2 >= 2){
            // With two living members again, the host draws a new combo order for that team.
            setComboIndex(count1);
        }
    }

    /**
     * Shows the panel the local player sees after dying while the teammate lives. It offers revive
     * items when the player holds them and starts cycling the hint texts.
     */
    private void showAdvice(){

        systemData.showAdvice = true;

        // getResurrection adds 1 for each single revive (id 5) and 2 for each group revive (id 6).
        // A sum of 1 or 2 shows one item image, 3 shows both, and anything else hides the buttons.
        int useItemType = getResurrection();

        // A sum of 2 shows the group revive image (item0_2s), and a sum of 1 the single revive
        // image (item0_2w).
        if(useItemType == 1 || useItemType == 2){
            String resId = "item0_2w";

            if(useItemType == 2){
                resId = "item0_2s";
            }
            setImageResource("imageViewAdvice1", resId);

            setVisibility("imageViewAdvice1", ImageView.VISIBLE);
            setVisibility("imageViewAdvice2_1", ImageView.GONE);
            setVisibility("imageViewAdvice2_2", ImageView.GONE);
            setVisibility("linearLayoutAdviceButton", ImageView.VISIBLE);
            setVisibility("textViewAdvice2", ImageView.VISIBLE);

        }else if(useItemType == 3){

            setVisibility("imageViewAdvice1", ImageView.GONE);
            setVisibility("imageViewAdvice2_1", ImageView.VISIBLE);
            setVisibility("imageViewAdvice2_2", ImageView.VISIBLE);
            setVisibility("linearLayoutAdviceButton", ImageView.VISIBLE);
            setVisibility("textViewAdvice2", ImageView.VISIBLE);

        }else{
            // No revive items, or a sum of 4 or more: only the hint text is shown.
            setVisibility("linearLayoutAdviceButton", ImageView.GONE);
            setVisibility("textViewAdvice2", ImageView.GONE);
        }

        startAnimationAlpha("linearLayoutAdvice", 0.0f, 1.0f, 700, 0);
        changeAdvice(1);
    }

    /**
     * Fades the advice panel out and clears showAdvice, which also stops the hint cycle in
     * changeAdvice.
     */
    private void hideAdvice(){

        if(!systemData.showAdvice){
            return;
        }

        systemData.showAdvice = false;
        startAnimationAlpha("linearLayoutAdvice", 1.0f, 0.0f, 700, 0);
    }

    /**
     * Shows hint number size and schedules the next in 4 s, cycling 1 to 5 and back to 1. The
     * chain stops at the first call after showAdvice becomes false.
     */
    private void changeAdvice(int size){

        if(!systemData.showAdvice){
            return;
        }

        setText("textViewAdvice1", getString("battle_advice" + size));

        size++;

        int maxAdvice = 5;
        // After 5 the next value is 6, which wraps to 1.
        if(size >= maxAdvice + 1){
            size = 1;
        }

        core.sendMessageDelayed(104, size, 4000);
    }

    /**
     * Uses the revive item tapped in the advice panel. It finds the button slot holding that item
     * and sends it through the normal item path (message 300).
     */
    public void onClickUseResurrection(View v){

        hideAdvice();

        int itemIndex = 0;
        int prev1 = getId("imageViewAdvice1", "id");
        int prev2_1 = getId("imageViewAdvice2_1", "id");
        int prev2_2 = getId("imageViewAdvice2_2", "id");

        // The single image stands for item 5 when the sum is 1, and for item 6 otherwise.
        if(v.getId() == prev1){

            int useItemType = getResurrection();
            boolean used = useItemType == 1;
            // getButtonIndex returns slot 0 when the item is not found.
            itemIndex = getButtonIndex(used ? 5 : 6);

        }else if(v.getId() == prev2_1){

            itemIndex = getButtonIndex(5);

        }else if(v.getId() == prev2_2){
            itemIndex = getButtonIndex(6);
        }

        // Goes through sendDataItem, so the usual target and server checks apply.
        core.sendMessage(300, itemIndex);
    }

    /**
     * Sums the local player's revive items: 1 per single revive (id 5) and 2 per group revive (id
     * 6). Example: one of each gives 3.
     */
    private int getResurrection() {

        String itemCode;
        int itemId;

        // 蘇生アイテムの所持状況を取得
        int count = 0;

        for (int i = 0; i < 5; i++) {
            itemCode = playerData[0].itemCodes[i];
            itemId = puzzleItem.itemCodeToId(itemCode);

            if (itemId == 5) {
                count++;
            }else if (itemId == 6) {
                count += 2;
            }
        }

        return count;
    }

    /**
     * Returns the first button slot (0–4) whose item id matches, or 0 when none does.
     */
    private int getButtonIndex(int targetItemId){

        String itemCode;
        int itemId;
        int itemIndex = 0;

        for (int i = 0; i < 5; i++) {
            itemCode = playerData[0].itemCodes[i];
            itemId = puzzleItem.itemCodeToId(itemCode);

            if (itemId == targetItemId) {
                itemIndex = i;
                break;
            }
        }

        return itemIndex;
    }

    /**
     * Switches the HP bar colour below 30% of hpMax (example: hpMax 1000 turns red once hp is
     * below 300). setColor is called only when the state changes.
     */
    private void setProgressViewColor(int playerNo){

        boolean pinch = playerData[playerNo].hp < (int)((float) playerData[playerNo].hpMax * 0.3f);

        if(playerData[playerNo].pinch != pinch){
            playerData[playerNo].pinch = pinch;
            int resId = getId(pinch ? "custom_progress1" : "custom_progress6", "drawable");
            progressViewPlayer[playerNo].setColor(resId);
        }
    }

    /**
     * Applies damage to a living slot: HP is clamped at 0, and on reaching 0 the host may revive
     * the player with a prepared revive. Otherwise the death is handled: the slot leaves its team
     * list, loses its buffs, its team's chain is reset, targets move, and a team wipe ends the
     * match. Guests reach this through recvPlayerHpAfter with the host's synced HP.
     */
    private void showPlayerDamage(int playerNo, int damage){

        if (playerData[playerNo].dead) {
            return;
        }

        // Damage beyond the remaining HP sets it to 0 instead of going negative.
        playerData[playerNo].hp = damage > playerData[playerNo].hp ? 0 : (playerData[playerNo].hp - damage);

        if (playerData[playerNo].hp == 0) {

            // Only the host rolls the revive; guests learn the outcome from recvPlayerReraise.
            if (systemData.host) {
                // 確率で蘇生させる
                if (playerData[playerNo].reraise == 1 || playerData[playerNo].reraise == 2) {

                    boolean success = false;
                    // A prepared single revive (1) succeeds half the time; a prepared group revive
                    // (2) always succeeds.
                    if(playerData[playerNo].reraise == 1){

                        if ((int) (Math.random() * 2.0d) != 0) {
                            success = true;
                        }
                    }else{
                        success = true;
                    }

                    if(success){
                        // Success moves 1 to 3 or 2 to 4, then heals half (single) or all (group)
                        // of hpMax. It returns before the death handling because the player never
                        // counts as dead.
                        setPlayerReraise(playerNo, playerData[playerNo].reraise + 2);
                        playerHealItem(playerNo, playerData[playerNo].reraise == 4 ? 1.0f : 0.5f);
                        return;
                    }else{
                        // -1 marks the failed revive, which shows the failure message and, for the
                        // local player, the advice panel.
                        setPlayerReraise(playerNo, -1);
                    }
                } else {
                    // Without a prepared revive the state drops to 0, which hides any revive icon.
                    setPlayerReraise(playerNo, 0);
                }
            }

            // side is true for the right team, as resetComboChain expects.
            boolean side = playerNo <= 1;

            playerData[playerNo].dead = true;
            playerData[playerNo].combo = 0;
            playerData[playerNo].comboChain = 0;

            // Removing the slot from its team list keeps it out of CPU targeting, chain counting
            // and new combo orders.
            removeIndex(playerNo);
            useItemBreak(playerNo);
            resetComboChain(side);

            // A character in mid-attack gets its fallen pose from endAnimationEnd; otherwise it
            // falls after 450 ms.
            if (!playerData[playerNo].animating) {
                core.sendMessageDelayed(13, playerNo, 450);
            }

            if (playerData[playerNo].shield > 0) {
                setPlayerShield(playerNo, 0);
            }

            // Clears the support target when that teammate died, or when the local player died
            // while supporting the teammate.
            if ((playerNo != 0) && (playerNo == playerData[0].targetPlayer)
                || ((playerNo == 0) && (playerNo != playerData[0].targetPlayer))) {
                playerData[0].targetPlayer = 0;
                resetTargetPlayer();
            }

            // A dead local player cannot act: the board is locked and the item panel closed, and
            // auto mode is turned off.
            if (playerNo == 0) {
                mainView.setLock(true);
                mainView.setFinish(true);
                mainView.drawCanvas();
                showItemView(false);
                systemData.fire = false;

                if(systemData.autoMode){
                    onClickSwitchAutoMode(null);
                }
            } else if (playerNo == playerData[0].targetEnemy) {

                // When the targeted opponent dies, a random living opponent becomes the new
                // target; with none left the target stays.
                int size = systemData.indexes2.size();
                if (size != 0) {
                    int newTarget = systemData.indexes2.get((int) (Math.random() * (double) size));
                    switchTargetEnemy(newTarget);
                }
            }

            // Counts the dead on each team to detect a wipe.
            int enemy1 = 0;
            int enemy2 = 0;

            for(int i = 0; i < 4; i++){

                if(playerData[i].dead){
                    if(i <= 1){
                        enemy1++;
                    }else{
                        enemy2++;
                    }
                }
            }

            // Checked in order: the local player's death while the teammate lives shows the
            // advice, a right-team wipe is a loss (105 with result 2), and a left-team wipe is a
            // win (message 10).
            if(playerNo == 0 && enemy1 != 2){
                showAdvice();
            }else if(enemy1 == 2){
                core.sendMessageDelayed(105, 2, 500);
            }else if(enemy2 == 2){
                core.sendMessageDelayed(10, 500);
            }
        }

        // HP reaches puzzleUdp only here, so the host sends the new value to the guests.
        puzzleUdp.playerData[playerNo].hp = playerData[playerNo].hp;

        // The shake is skipped during an attack so it does not disturb the attack movement.
        if (!playerData[playerNo].animating) {
            startAnimation("relativeLayoutPlayer" + playerNo, animationQuakePlayer[playerNo]);
        }

        startSe("pzb_player_damage", 1.0f);
        updatePlayerHp(playerNo, damage, 0);
    }

    /**
     * Both opponents are down: the match ends as a win.
     */
    private void setEnemyDestroy(){

        showGameOver(1);
    }

    /**
     * Removes a slot from its team's living list; a slot that is not in the list leaves it
     * unchanged.
     */
    private void removeIndex(int playerNo){

        int size;

        if(playerNo <= 1){
            size = systemData.indexes1.size();
            for(int i = 0; i < size; i++){
                int reserveNo = systemData.indexes1.get(i);
                if(playerNo == reserveNo){
                    systemData.indexes1.remove(i);
                    return;
                }
            }
        }else{
            size = systemData.indexes2.size();
            for(int i = 0; i < size; i++){
                int reserveNo = systemData.indexes2.get(i);
                if(playerNo == reserveNo){
                    systemData.indexes2.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Heals a living slot up to hpMax, mirrors the HP to puzzleUdp and shows the amount. Dead
     * players are ignored, which is why revives clear dead before healing.
     */
    private void showPlayerHeal(int playerNo, int heal){

        if (playerData[playerNo].dead) {
            return;
        }

        // Example: hp 900, hpMax 1000, heal 300 sets hp to 1000, while the popup still shows 300.
        playerData[playerNo].hp = Math.min(playerData[playerNo].hp + heal, playerData[playerNo].hpMax);
        puzzleUdp.playerData[playerNo].hp = playerData[playerNo].hp;

        updatePlayerHp(playerNo, 0, heal);
    }

    /**
     * Refreshes the HP bar, colour and number, then floats either the damage (red) or, when damage
     * is 0, the heal amount (green).
     */
    private void updatePlayerHp(int playerNo, int damage, int heal){

        String hp;
        int color;

        if(damage > 0){
            hp = String.valueOf(damage);
            color = 0xFFFF3333;
        }else{
            hp = String.valueOf(heal);
            color = 0xFF00FF99;
        }

        // The bar's maximum was set to the starting HP in setPlayerImage.
        progressViewPlayer[playerNo].setProgress(playerData[playerNo].hp);

        setProgressViewColor(playerNo);

        setText("textViewHpPlayer" + playerNo, String.valueOf(playerData[playerNo].hp));
        setText("textViewDamagePlayer" + playerNo, hp, color, 15);
        animatorDamagePlayer[playerNo].start();
    }

    /**
     * Network update of another slot's revive state; unchanged values are ignored before queuing
     * message 66.
     */
    @Override
    public void recvPlayerReraise(int playerNo, int reraise) {

        if(reraise == playerData[playerNo].reraise){
            return;
        }

        core.sendMessage(66, playerNo, reraise);
    }

    /**
     * Revive states: -1 failed, 0 none, 1 single revive prepared, 2 group revive prepared, 3
     * single revive succeeded, 4 group revive succeeded. Changes are mirrored to puzzleUdp so that
     * peers follow them.
     */
    private void setPlayerReraise(int playerNo, int reraise) {

        if (reraise == playerData[playerNo].reraise) {
            return;
        }

        playerData[playerNo].reraise = reraise;
        puzzleUdp.playerData[playerNo].reraise = reraise;

        // Preparing (1 or 2) shows the revive icon as item 5 or 6; success and failure hide it
        // again through the calls below.
        if (reraise != -1) {
            if (reraise == 1 || reraise == 2) {
                setUseItemVisible(playerNo, reraise + 4, true);
            } else if (reraise == 3 || reraise == 4) {
                reraiseSuccess(playerNo);
            }
        } else {
            reraiseFailure(playerNo);
        }
    }

    /**
     * Revives through resetPlayerDead (no effect if the player never counted as dead), plays the
     * heal sound and shows the success message by the character.
     */
    private void reraiseSuccess(int playerNo) {

        resetPlayerDead(playerNo);
        startSe("se54", 0.6f);
        setUseItemVisible(playerNo, 5, false);
        showBattleMessage(playerNo, getString("battle_reraise_success"));
    }

    /**
     * Shows the failure message by the character. A failed local player gets the advice panel
     * after 500 ms unless it is already shown.
     */
    private void reraiseFailure(int playerNo) {

        startSe("se22", 1.0f);
        setUseItemVisible(playerNo, 5, false);
        showBattleMessage(playerNo, getString("battle_reraise_failure"));

        if (playerNo == 0 && !systemData.showAdvice) {
            core.sendMessageDelayed(118, 500);
        }
    }

    /**
     * Shows the connection-error title in the slot's damage text without starting its fade.
     */
    private void showPlayerError(int playerNo){

        setText("textViewDamagePlayer" + playerNo, getString("connect_error_title"), Color.YELLOW, 12);
    }

    /**
     * Shows a yellow "blocked" text on the slot that avoided the hit and plays its fade.
     */
    private void showPlayerFend(int playerNo) {

        startSe("se87", 1.0f);
        setText("textViewDamagePlayer" + playerNo, getString("player_fend3"), Color.YELLOW, 12);
        animatorDamagePlayer[playerNo].start();
    }

    /**
     * Shows the item's name in the user's speech bubble.
     */
    private void showItemMessage(int playerNo, int itemType){

        String message = getString("battle_item_name" + itemType);
        showBattleMessage(playerNo, message);
    }

    /**
     * Clears the local player's current move so that a stale combo is not reused.
     */
    @Override
    public void resetCombo() {

        playerData[0].combo = 0;
        playerData[0].count = 0;
        playerData[0].comboJob = 0;
        playerData[0].attack = 0;
    }

    /**
     * Board callback after drops are cleared. type selects the effect: 0 attack, 1 heal, 2 shield,
     * 3 poison on the player itself. A null reference is caught so a late callback cannot crash
     * the activity.
     */
    @Override
    public void deleteDrops(int type, int combo, int count) {

        try {
            switch (type) {
                case 0: // 攻撃

                    // The combo, drop count and drop kind of this clear become the input for the
                    // damage formula and the chain evaluation.
                    playerData[0].combo = combo;
                    playerData[0].count = count;
                    playerData[0].comboJob = mainView.getComboJob();

                    // A frozen player still clears drops but deals no attack.
                    if (!playerData[0].freezing) {
                        setPlayerAttack(0, playerData[0].targetEnemy);
                    }

                    // The fire flag clears once no drops of kind 7 remain on the board.
                    if (systemData.fire) {
                        if (mainView.getDropsCount(7) == 0) {
                            systemData.fire = false;
                        }
                    }
                    break;

                case 1: // 回復
                    startSe("se54", 0.6f);
                    // Heals the support target by 5% of its hpMax per drop.
                    setPlayerHeal(playerData[0].targetPlayer, count);

                    // Helping the teammate instead of oneself earns a support point.
                    if (playerData[0].targetPlayer != 0) {
                        playerData[0].supportPoint++;
                    }
                    break;

                case 2: // シールド
                    startSe("se23", 1.0f);
                    setPlayerShield(playerData[0].targetPlayer);

                    if (playerData[0].targetPlayer != 0) {
                        playerData[0].supportPoint++;
                    }
                    break;

                case 3: // 毒

                    // Poison costs the player 6% of its own hpMax per drop. Example: hpMax 2000
                    // and 4 drops give 480.
                    int enemy1Damage = getPlayerPoison(0, count);

                    if (systemData.host) {
                        showPlayerDamage(0, enemy1Damage);
                    } else {
                        // Guests cannot change HP directly, so they send command 9, which only the
                        // host applies.
                        puzzleUdp.setPlayerCommand(0, "9=" + enemy1Damage);
                    }
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The heal amount is computed locally. The host applies it; a guest sends
     * "2=heal=targetUserId" for the host to apply.
     */
    private void setPlayerHeal(int playerNo, int count){

        int heal = getPlayerHeal(playerNo, count);

        if (systemData.host) {
            showPlayerHeal(playerNo, heal);
        } else {
            String data = "2=" + heal + "=" + playerData[playerNo].userId;
            puzzleUdp.setPlayerCommand(0, data);
        }
    }

    /**
     * Adds one shield charge to the target, or asks the host to with "3=1=targetUserId";
     * setPlayerShield caps it at 2.
     */
    private void setPlayerShield(int playerNo){

        if (systemData.host) {

            int shieldCount = playerData[playerNo].shield;
            setPlayerShield(playerNo, shieldCount + 1);
        } else {

            String data = "3=" + 1 + "=" + playerData[playerNo].userId;
            puzzleUdp.setPlayerCommand(0, data);
        }
    }

    /**
     * 5% of the target's hpMax per cleared drop, truncated. Example: hpMax 2000 and 4 drops give
     * 400.
     */
    private int getPlayerHeal(int playerNo, int count){

        return (int) ((double) playerData[playerNo].hpMax * 0.05d * (double) count);
    }

    /**
     * 6% of the slot's hpMax per cleared drop, truncated.
     */
    private int getPlayerPoison(int playerNo, int count){

        return (int) ((double) playerData[playerNo].hpMax * 0.06d * (double) count);
    }

    /**
     * Works out whether an attack hits and for how much, sends it to the peers, and starts the
     * local animation. The host also runs the chain logic for a hit.
     */
    private void setPlayerAttack(int attackPlayer, int targetPlayer){

        try {
            boolean isHit = true;

            // A darkened attacker misses whenever a roll from 0 to 100 is below 20 (light) or 60
            // (strong), so it hits with 81 or 41 of 101 outcomes.
            if (playerData[attackPlayer].darkness != 0) {
                // 暗闇状態の場合は一定確率で外れる
                int minPercent = playerData[attackPlayer].darkness == 1 ? 20 : 60;
                // The draw is uniform over 0–100 inclusive.
                isHit = (int) (Math.random() * 101.0d) >= minPercent;
            } else if ((playerData[attackPlayer].combo <= 4)
                    && (playerData[attackPlayer].comboPlus == 0)
                    && (playerData[attackPlayer].damageUp == 0)) {

                // Weak attacks (combo 4 or less, with no combo-up or attack-up) can be dodged.
                // Example: target agi 150 and attacker agi 100 give round(0.5 × 10) = 5, so rate
                // 10, and rolls 0–9 miss.
                int isHitInt = (int) (Math.random() * 101.0d);
                int ragRate = 0;

                // 素早さの差で回避率が上がる(最大20)
                if (playerData[targetPlayer].agi - playerData[attackPlayer].agi > 0) {
                    // 20 is kept only when the computed rate exceeds it.
                    ragRate = 20;
                    int rate = (int) Math.round(((double) playerData[targetPlayer].agi * 1.0d / (double) playerData[attackPlayer].agi - 1.0d) * 10.0d);
                    if (rate <= 20) {
                        ragRate = rate;
                    }
                }

                // Every dodgeable attack has a base 5 rate, even when the attacker is faster.
                ragRate += 5;
                isHit = isHitInt >= ragRate;
            }

            // A miss is carried as attack 0, which startAnimationEnd shows as blocked.
            playerData[attackPlayer].attack = isHit ? getPlayerDamage(attackPlayer, targetPlayer) : 0;

            // The command is built after attack is set, so peers receive the same amount.
            puzzleUdp.setPlayerCommand(attackPlayer, getAttackCommand(attackPlayer, targetPlayer));
            core.sendMessage(6, attackPlayer, targetPlayer);

            // Only a hit advances the chain or the combo-break gauge.
            if (systemData.host && (playerData[attackPlayer].attack != 0)) {
                setComboChain(attackPlayer);
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the attacker's team combo-break gauge according to combo size. When it reaches
     * comboBreakMax it is capped there and a combo break fires 500 ms later; the new value is
     * broadcast with "8=userId=value".
     */
    private void setComboBreak(int playerNo){

        // A full gauge stops collecting until showComboBreak empties it.
        if ((playerNo <= 1) && (systemData.comboBreak1 == systemData.comboBreakMax)) {
            return;
        } else if ((playerNo >= 2) && (systemData.comboBreak2 == systemData.comboBreakMax)) {
            return;
        }

        // 加算するゲージ量
        int exp;

        // Gains grow with combo: 2 gives 100, 5 gives 514, 9 gives 2671, and 10 or more gives
        // 4435. A single combo gives nothing.
        switch (playerData[playerNo].combo) {
            case 1:
                return;
            case 2:
                exp = 100;
                break;
            case 3:
                exp = 210;
                break;
            case 4:
                exp = 342;
                break;
            case 5:
                exp = 514;
                break;
            case 6:
                exp = 754;
                break;
            case 7:
                exp = 1114;
                break;
            case 8:
                exp = 1691;
                break;
            case 9:
                exp = 2671;
                break;
            default:
                exp = 4435;
                break;
        }

        int comboBreak;

        // チームのコンボブレイクゲージを加算
        if (playerNo <= 1) {

            systemData.comboBreak1 += exp;
            if (systemData.comboBreak1 >= systemData.comboBreakMax) {
                systemData.comboBreak1 = systemData.comboBreakMax;
                // Message 33 runs showComboBreak(playerNo), which picks the effect and broadcasts
                // it.
                core.sendMessageDelayed(33, playerNo, 500);
            }

            comboBreak = systemData.comboBreak1;
            // The right-team gauge is drawn reversed, matching its side of the screen.
            progressViewBreak[0].setProgressReverse(systemData.comboBreak1);
        } else {

            systemData.comboBreak2 += exp;
            if (systemData.comboBreak2 >= systemData.comboBreakMax) {
                systemData.comboBreak2 = systemData.comboBreakMax;
                core.sendMessageDelayed(33, playerNo, 500);
            }

            comboBreak = systemData.comboBreak2;
            progressViewBreak[1].setProgress(systemData.comboBreak2);
        }

        String data = "8=" + playerData[playerNo].userId + "=" + comboBreak;
        puzzleUdp.setSystemCommand(1, data);
    }

    /**
     * The host picks one of three combo-break effects at random, broadcasts "7=userId=effect",
     * then applies it locally with the same effect so every peer matches.
     */
    private void showComboBreak(int playerNo){

        String data;
        int corps = (int) (Math.random() * 3.0);

        data = "7=" + playerData[playerNo].userId + "=" + corps;
        puzzleUdp.setSystemCommand(1, data);

        showComboBreak(playerNo, corps);
    }

    /**
     * Applies a combo break for playerNo's team: 0 freezes the opposing team for 20 s, 1 gives the
     * own team burst (1.5× damage) for 20 s, and 2 heals the own team 30% on the host. The gauge
     * is then emptied and the effect shown.
     */
    private void showComboBreak(int playerNo, int corps){

        int max1 = 0;
        int max2 = 2;

        if(playerNo <= 1){
            max1 = 0;
            max2 = 2;
        }else{
            max1 = 2;
            max2 = 4;
        }

        // max1 and max2 are the own team's slot range, 0–2 or 2–4.
        switch(corps){
            case 0:
                // 相手チームを凍結
                int enemyMin = playerNo <= 1 ? 2 : 0;

                // Freezes both opponents, including dead ones; message 16 unfreezes each after 20
                // s.
                for (int i = enemyMin; i < enemyMin + 2; i++) {
                    freezePlayer(i);
                    core.sendMessageDelayed(16, i, 20000);
                }
                break;

            case 1:
                // 味方の攻撃力UP
                for (int i = max1; i < max2; i++) {
                    // burst is read by getPlayerDamage, and message 17 clears it after 20 s.
                    playerData[i].burst = 1;
                    core.sendMessageDelayed(17, i, 20000);
                }
                break;

            case 2:
                // 回復
                if (systemData.host) {
                    // Only the host heals; guests receive the new HP through recvPlayerHp.
                    for (int i = max1; i < max2; i++) {
                        showPlayerHeal(i, (int)((float)playerData[i].hpMax * 0.3f));
                    }
                }
                break;
            }

        // Emptying the gauge here also lets setComboBreak collect again.
        if(playerNo <= 1){
            systemData.comboBreak1 = 0;
            progressViewBreak[0].setProgressReverse(systemData.comboBreak1);
        }else{
            systemData.comboBreak2 = 0;
            progressViewBreak[1].setProgress(systemData.comboBreak2);
        }

        // Plays the chain effect and shows the effect's name in the team's chain text.
        core.sendMessage(30);   // showAnimationComboChain
        core.sendMessage(35, playerNo, getString("combo_break_corps" + corps));
    }

    /**
     * Host-only rules for a hit that may continue a combo chain. Members must hit in their drawn
     * order: each earlier hit records its combo, and the last one scores the whole sequence and
     * damages every living opponent. Out-of-order hits, repeated hits and lone survivors feed the
     * combo-break gauge instead.
     */
    private void setComboChain(int playerNo){

        boolean side;

        int min = 0;
        int max = 0;
        int enemyMin = 0;
        int enemyMax = 0;

        ArrayList<Integer> indexes = null;

        // side is true for the right team. min–max is the own team's slot range and
        // enemyMin–enemyMax the opponents'.
        if (playerNo <= 1) {
            indexes = systemData.indexes1;
            min = 0;
            max = 2;
            side = true;
            enemyMin = 2;
            enemyMax = 4;
        } else {
            indexes = systemData.indexes2;
            min = 2;
            max = 4;
            side = false;
            enemyMin = 0;
            enemyMax = 2;
        }

        // 生存プレイヤーの数
        int size = indexes.size();

        // 未チェインかつ生存者が2人以上の場合のみチェインできる
        boolean canChain = playerData[playerNo].comboChain <= 0 && size != 1;

        // A member who already chained in this round, or a team with one survivor, cannot chain;
        // the hit only fills the gauge.
        if(!canChain) {
            // コンボブレイク
            setComboBreak(playerNo);
            return;
        }

        // chainCount counts team members that already have a recorded chain; only the member whose
        // comboIndex equals it may continue.
        int combo = playerData[playerNo].combo;
        int comboJob = playerData[playerNo].comboJob;
        int chainCount = 0;

        // チェイン済みの人数を取得
        int i = min;
        // Counts recorded links on the team, which equals the number of earlier hits in this
        // round.
        while(i < max){
            if(playerData[i].comboChain != 0){
                chainCount++;
            }
            i++;
        }

        // コンボ順が違う場合
        if (playerData[playerNo].comboIndex != chainCount) {
            // コンボブレイク
            setComboBreak(playerNo);
            return;
        }

        // 最後のプレイヤー以外はチェインを記録する
        if (chainCount != size - 1) {
            // Not the last living member: record this combo, broadcast "2=userId=combo=job" and
            // show the partial chain.
            playerData[playerNo].comboChain = combo;

            String data = "2=" + playerData[playerNo].userId + "=" + combo + "=" + comboJob;
            puzzleUdp.setSystemCommand(2, data);

            showTextViewChain(side);
            return;
        }

        // コンボチェイン終わり
        int[] listCombo = new int[4];
        // Rebuilds the sequence by comboIndex so that the scoring below reads it in attack order;
        // orders of 10 are skipped.
        int[] listDrop = new int[4];

        // 前のチェイン数と今回の数値を取得
        for (i = min; i < max; i++) {
            if (playerData[i].comboChain != 0) {
                if(playerData[i].comboIndex != 10){
                    listCombo[playerData[i].comboIndex] = playerData[i].comboChain;
                    listDrop[playerData[i].comboIndex] = playerData[i].comboJob;
                }
            }
        }

        // The current, final hit fills its own order slot.
        listCombo[chainCount] = combo;
        listDrop[chainCount] = comboJob;

        // 合計コンボの条件値と各コンボの最小値
        int pointTotal;
        int minCombo;

        // Thresholds by survivors: 2 need a total of at least 14 with every combo above 5; 3 need
        // 18 and above 4; 4 need 20 and above 3.
        switch(size){
            case 2:
                pointTotal = 14;
                minCombo = 5;
                break;
            case 3:
                pointTotal = 18;
                minCombo = 4;
                break;
            case 4:
                pointTotal = 20;
                minCombo = 3;
                break;
            default:
                pointTotal = 3;
                minCombo = 20;
                break;
        }

        String text = null;
        StringBuilder sb = new StringBuilder();
        boolean isSameJob = true;
        boolean isOverMin = true;
        boolean isSame = true;
        boolean isDown = true;
        boolean isUp = true;
        int total = 0;
        int last = 0;
        int next;

        // チェインの状態を評価
        for (i = 0; i < size; i++) {

            // Each entry adds to the total and can clear isOverMin. The later entries then compare
            // with the one before to keep or clear the equal, falling, rising and same-kind flags.
            int drop = listDrop[i];
            last = listCombo[i];

            total += last;

            // isOverMin needs every combo strictly above minCombo; equal fails.
            if(last <= minCombo) isOverMin = false;

            if (i == 0) {
                sb.append(last);
            } else {

                sb.append("-").append(last);

                // 2人の場合、どちらかが4未満なら評価を終える
                if (size == 2) {
                    // With two members, a combo under 4 on either side clears all shape flags;
                    // total and isOverMin still count both entries.
                    if ((listCombo[0] < 4) || (last < 4)) {
                        isSameJob = false;
                        isSame = false;
                        isDown = false;
                        isUp = false;
                        break;
                    }
                }

                next = i - 1;

                // A rise keeps only isUp, a fall keeps only isDown, and equal keeps only isSame.
                if (last > listCombo[next]) {
                    // 前より多い場合
                    isSame = false;
                    isDown = false;
                } else {
                    if (last < listCombo[next]) {
                        // 前より少ない場合
                        isSame = false;
                    } else {
                        // 同じ場合
                        isDown = false;
                    }
                    isUp = false;
                }

                // 消したドロップの種類が前と同じかどうか
                if((drop == 10) || (drop != listDrop[next])){
                    // Drop kind 10, or a kind different from the previous one, breaks the
                    // same-kind bonus.
                    isSameJob = false;
                }
            }
        }

        // Scores: equal 5, same kind 10, all above minimum 20, total reached 30, falling 40,
        // rising 50. listType records which bonuses apply and their shown value. Example: 6 then 8
        // of the same kind score 10 + 20 + 30 + 50 = 110.
        int[] listType = new int[6];
        int type = 0;

        if(isSame){
            listType[0] = last;
            type = 5;
        }
        if(isSameJob){
            type += 10;
            listType[1] = 1;
        }
        if (isOverMin) {
            type += 20;
            listType[2] = minCombo;
        }
        if (total >= pointTotal) {
            type += 30;
            listType[3] = pointTotal;
        }
        if (isDown) {
            type += 40;
            listType[4] = 1;
        }
        if (isUp) {
            type += 50;
            listType[5] = 1;
        }

        // Any bonus makes the chain succeed; a score of 0 is a chain failure.
        if (type != 0) {
            String detail = getComboChainType(listType, sb.toString());

            float rate = 1.0f;

            // Damage per opponent is hpMax × type% × rate. In the example (110, two members, rate
            // 0.2), an opponent with hpMax 2000 takes 440.
            if(size == 2){
                rate = 0.2f;
            }else if(size == 3){
                rate = 0.4f;
            }else if(size == 4){
                rate = 0.6f;
            }

            // The detail string has no '=', so receivers can split the command on '=' and pass the
            // third field to getComboChainText.
            String data = "3=" + playerData[playerNo].userId + "=" + detail;
            puzzleUdp.setSystemCommand(2, data);

            String[] listText = getComboChainText(detail);

            text = listText[0];
            core.sendMessage(30);   // showAnimationComboChain

            // Only the right team's chains show the bonus breakdown panel.
            if(side){
                core.sendMessage(45, listText[1]);  // showComboChainDetail
            }

            // アニメーション後に相手チームへダメージ
            for (i = enemyMin; i < enemyMax; i++) {
                if (!playerData[i].dead) {
                    // Damage lands 1.8 s later, after the chain effect, and only for opponents
                    // alive now.
                    int damage = (int) ((float)playerData[i].hpMax * 0.01f * (float) type * rate);
                    core.sendMessageDelayed(37, i, damage, 1800);
                }
            }
        } else {
            // コンボチェイン失敗
            String data = "4=" + playerData[playerNo].userId;
            // Failed chains are broadcast as "4=userId" so guests reset that team too.
            puzzleUdp.setSystemCommand(2, data);
            text = getString("combination_failure");
        }

        core.sendMessage(35, playerNo, text);

        // Every finished chain, scored or failed, clears the team's chain state; on the host this
        // also schedules a new combo order.
        resetComboChain(side);
    }

    /**
     * Shows a chain message in the team's chain text using the matching animator; here side is
     * true for the left team (slots 2 and 3).
     */
    private void showTextViewChain(int playerNo, String text){

        boolean side = playerNo > 1;
        int playerNo1 = 0;

        if(side){
            playerNo1 = 1;
        }

        String resId = playerNo1 == 0 ? "textViewChain" : "textViewChainEnemy";
        setText(resId, text);
        animatorPlayer[playerNo1].start();
    }

    /**
     * Packs the six bonus values and the combo sequence into one string. Example:
     * 0,1,5,14,0,1,6-8.
     */
    private String getComboChainType(int[] listType, String detail){

        StringBuilder sb = new StringBuilder(64);

        for(int i = 0; i < 6; i++){
            sb.append(listType[i]);
            sb.append(",");
        }
        sb.append(detail);
        return sb.toString();
    }

    /**
     * Turns a packed chain detail into two texts: the bonus titles, and their formatted
     * explanations. Bonuses 1–4 show their numeric value, and 5–6 show the sequence with arrows
     * (example: "6 → 8").
     */
    private String[] getComboChainText(String detail){

        StringBuilder text1 = new StringBuilder(64);
        StringBuilder text2 = new StringBuilder(64);
        text1.append("\n");
        text2.append("\n");

        // The limit of -1 keeps empty fields, so index 6 always exists for a well-formed string.
        String[] listDetail = detail.split(",", -1);
        String typeText = listDetail[6].replaceAll("-", " → ");
        Resources res = getResources();

        for(int i = 0; i < 6; i++){

            int type = Integer.parseInt(listDetail[i]);

            if(type == 0){
                continue;
            }

            int index = i + 1;
            String id1 = "combination" + index;
            String id2 = "combo_detail" + index;
            int resId1 = getId(id1, "string");
            int resId2 = getId(id2, "string");

            text1.append(res.getString(resId1));

            // Indexes 0–3 hold numbers such as the equal combo, minimum or total; indexes 4 and 5
            // hold only a 1 flag, so they show the sequence text instead.
            if(i <= 3){

                text2.append(res.getString(resId2, type));
            }else{

                text2.append(res.getString(resId2, typeText));
            }
        }

        return new String[] { text1.toString(), text2.toString() };
    }

    /**
     * Shows the bonus breakdown and fades it out over 4 s.
     */
    private void showComboChainDetail(String detail){

        setText("textViewComboChainDetail", detail);
        startAnimationAlpha("textViewComboChainDetail", 1.0f, 0.0f, 4000, 0);
    }

    /**
     * Clears one team's chain round: recorded combos, kinds and orders (order 10 means none), the
     * first-in-chain marker, the order labels and the chain summary. On the host it then asks for
     * a new order after 500 ms.
     */
    private void resetComboChain(boolean isPlayerTurn){

        int min = 0;
        int max = 0;

        if (isPlayerTurn) {
            min = 0;
            max = 2;
        } else {
            min = 2;
            max = 4;
        }

        for (int i = min; i < max; i++) {
            playerData[i].comboJob = 0;
            playerData[i].comboChain = 0;
            // 10 marks "no order" for the chain code and for showTextViewChain.
            playerData[i].comboIndex = 10;
            removeImage("imageViewEffectPlayer" + i);
            setText("textViewComboIndexPlayer" + i, "", -1);
        }

        resetTextViewChain(isPlayerTurn);

        // min is 0 or 2, the team start that setComboIndex expects.
        if (systemData.host) {
            core.sendMessageDelayed(14, min, 500);
        }
    }

    /**
     * Redraws a team's chain summary: up to three "→ combo" entries in attack order with each
     * drop-kind icon. It greys the order labels of members who chained and marks the member due
     * next.
     */
    private void showTextViewChain(boolean isPlayerTurn){

        int min = 0;
        int max = 0;

        if (isPlayerTurn) {
            min = 0;
            max = 2;
        } else {
            min = 2;
            max = 4;
        }

        int size = 0;
        int[] listType = new int[4];
        int[] listJob = new int[4];

        // チェイン数を取得
        for (int i = min; i < max; i++) {

            // Only members with both a recorded chain and a real order are placed, at the index of
            // their order.
            if (playerData[i].comboChain != 0
                && playerData[i].comboIndex != 10) {

                listType[playerData[i].comboIndex] = playerData[i].comboChain;
                listJob[playerData[i].comboIndex] = playerData[i].comboJob;
                size++;
            }
        }

        // Stops at the first empty order, so the summary has no gaps.
        for (int i = 0; i < 3; i++) {

            int type = listType[i];
            int position;

            // 空なら抜ける
            if(type == 0){
                break;
            }

            // The right team uses text slots 0–2 and the left team slots 3–5, matching
            // resetTextViewChain.
            if(isPlayerTurn){
                position = i;
            }else{
                position = i + 3;
            }

            String markDiv = i == 0 ? " " : "→ ";
            setText("textViewComboChain" + position, markDiv + type + " ");

            if (listJob[i] != 10 && listJob[i] != 0) {
                setImageBitmap("imageViewComboJob" + position, mainView.getBitmap(listJob[i]));
                setVisibility("imageViewComboJob" + position, ImageView.VISIBLE);
            }
        }

        // Grey (0xFFAAAAAA) shows an order already used; the member whose order equals the chained
        // count gets the next-in-chain marker, and others stay white.
        for (int i = min; i < max; i++) {
            if (playerData[i].comboChain != 0) {
                core.sendMessage(36, i, 0xFFAAAAAA);
            } else if (playerData[i].comboIndex == size) {
                core.sendMessage(26, i,"effect_cc_char1_4");
            } else {
                core.sendMessage(36, i, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Empties a team's three chain summary slots and icons: 0–2 for the right team, 3–5 for the
     * left.
     */
    private void resetTextViewChain(boolean isPlayerTurn){

        int min = 0;
        int max = 0;

        if (isPlayerTurn) {
            min = 0;
            max = 3;
        } else {
            min = 3;
            max = 6;
        }

        for (int i = min; i < max; i++) {
            setText("textViewComboChain" + i, "");
            removeImage("imageViewComboJob" + i);
            setVisibility("imageViewComboJob" + i, ImageView.GONE);
        }
    }

    /**
     * Sets a slot's shield charges, clamped to 0–2, mirrors them to puzzleUdp and shows the
     * matching side-specific shield image; 0 removes the image.
     */
    private void setPlayerShield(int playerNo, int shield) {

        if (shield <= -1) {
            shield = 0;
        } else if (shield >= 3) {
            shield = 2;
        }

        // getPlayerDamage reads this value: 1 charge lets 70% of the damage through, and 2 charges
        // let 50% through.
        playerData[playerNo].shield = shield;
        puzzleUdp.playerData[playerNo].shield = shield;

        ImageView imageViewShield = (ImageView) getView("imageViewShieldPlayer" + playerNo);
        if(imageViewShield == null){
            return;
        }

        switch (shield) {
            case 0:
                imageViewShield.setImageBitmap(null);
                break;
            case 1:
                if (playerNo <= 1) {
                    imageViewShield.setImageResource(getId("def_effect", "drawable"));
                } else {
                    imageViewShield.setImageResource(getId("def_effect2", "drawable"));
                }
                break;
            case 2:
                if (playerNo <= 1) {
                    imageViewShield.setImageResource(getId("def_effect2_1", "drawable"));
                } else {
                    imageViewShield.setImageResource(getId("def_effect2_2", "drawable"));
                }
                break;
        }
    }

    /**
     * Damage dealt by playerNo1 to playerNo2: (2 × str − def) times multipliers for combo, drops,
     * attack-up, position, shield, damage-down and burst, times 0.2, truncated and clamped to the
     * target's damage limits. It returns 0 if a RuntimeException is caught.
     */
    private int getPlayerDamage(int playerNo1, int playerNo2){

        int damage = 0;

        try {
            // def can exceed twice str, making base negative; the damageMin clamp then decides the
            // result.
            double base = (double) playerData[playerNo1].str * 2.0d - (double) playerData[playerNo2].def;
            // Each combo above 1 adds 50%: combo 5 gives 3.0.
            double comboBai = (double) (playerData[playerNo1].combo - 1) * 0.5d + 1.0d;
            // Each cleared drop adds 1%: 15 drops give 1.15.
            double countBai = (double) playerData[playerNo1].count * 0.01d + 1.0d;

            // ダメージアップ状態の倍率
            double bai = 1.0d;

            // Attack-up grows as HP falls: light gives 2 − hp/hpMax (1.5 at half HP), strong gives
            // 3 − hp/hpMax (2.5 at half HP).
            if(playerData[playerNo1].damageUp == 1){
                bai = 1.0d + (1.0d - (double) playerData[playerNo1].hp / (double) playerData[playerNo1].hpMax);
            }else if(playerData[playerNo1].damageUp == 2){
                bai = 1.0d - (double) playerData[playerNo1].hp / (double) playerData[playerNo1].hpMax + 2.0d;
            }

            // 位置による倍率
            float bai2 = playerData[playerNo1].position == 0 ? 1.6f : 0.8f;

            // シールドがある場合、ダメージカット
            float bai3 = 1.0f;
            if (playerData[playerNo2].shield > 0) {
                bai3 = playerData[playerNo2].shield == 1 ? 0.7f : 0.5f;
            }

            // ダメージダウン状態の場合、ダメージ減
            float bai4 = 1.0f;
            if(playerData[playerNo1].damageDown != 0){
                bai4 = playerData[playerNo1].damageDown == 1 ? 0.8f : 0.4f;
            }

            // バースト状態の場合
            float bai5 = 1.0f;
            if(playerData[playerNo1].burst == 1){
                bai5 = 1.5f;
            }

            // Example: str 300 and def 200 give base 400; with combo 5, 15 drops, position 0 and
            // one shield charge, 400 × 3 × 1.15 × 1.6 × 0.7 × 0.2 ≈ 309.12, which truncates to
            // 309.
            damage = (int) (base * comboBai * countBai * bai
                    * (double) bai2 * (double) bai3 * (double) bai4 * (double) bai5 * (double) 0.2f);

            // ダメージの上限・下限
            if (damage > playerData[playerNo2].damageMax) {
                // The limits come from the target's own damageMax and damageMin, not the
                // attacker's.
                damage = playerData[playerNo2].damageMax;
            } else if (damage < playerData[playerNo2].damageMin) {
                damage = playerData[playerNo2].damageMin;
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return damage;
    }

    /**
     * Starts the 50 ms tick; each handled message posts the next one.
     */
    private void startTimer(){

        timerHandler = new TimerHandler(this);
        timerHandler.sendEmptyMessage(0);
    }

    /**
     * Removing the pending message ends the self-posting chain.
     */
    private void stopTimer(){

        if(timerHandler != null){
            timerHandler.removeMessages(0);
        }
    }

    /**
     * One 50 ms tick. timeCounter counts down and wraps to timeCounterMax. During play each tick
     * updates AP and the local auto action, and the host also runs the CPUs. Every 40 ticks (2 s)
     * connections and poison are checked, and every 10 ticks (0.5 s) idle frames change. In a
     * networked match each tick also sends a ready or state packet.
     */
    private void timerProcess(){

        if(systemData == null){
            return;
        }

        // Counting down to 0 and resetting keeps the % checks below on a regular cycle.
        systemData.timeCounter--;

        if(systemData.timeCounter == 0){

            systemData.timeCounter = systemData.timeCounterMax;
        }

        boolean isHost = systemData.host;
        int count = systemData.timeCounter;

        if(!systemData.finish){

            if(systemData.start){

                // playTime counts ticks since the start; selfAction uses it for a
                // once-every-5-ticks step.
                systemData.playTime++;

                core.sendMessage(200);  // selfAction

                if(isHost){
                    core.sendMessage(201);
                }

                // Multiples of 40 ticks are 2 s apart.
                if(count % 40 == 0){
                    core.sendMessage(202);  // checkConnect
                    core.sendMessage(203);  // checkPoison
                }
            }

            // Idle animation runs before the start too, so characters move on the loading screen.
            if(count % 10 == 0){
                core.sendMessage(204);  // loopImage
            }
        }

        // CPUじゃない場合
        if (!systemData.cpu) {
            // Before the start peers exchange ready packets (205); after it they exchange state
            // (206). Solo matches send neither.
            if (!systemData.start) {
                core.sendMessage(205);  // 準備完了を送信
            } else {
                core.sendMessage(206);  // データを送信
            }
        }

    }

    /**
     * AP is the milliseconds since the slot last acted, capped at apMax; the slot acts once AP
     * reaches apMax. Example: apMax 3000 fills three seconds after the last action.
     */
    private void setPlayerAp(int playerNo, long now){

        int ap = (int) (now - playerData[playerNo].apTime);

        if(ap > playerData[playerNo].apMax){
            ap = playerData[playerNo].apMax;
        }
        playerData[playerNo].ap = ap;

        if(playerNo == 0){
            progressViewAuto.setProgress(playerData[0].ap, 0);
        }
    }

    /**
     * Per-tick step for the local player in auto mode: it refills AP while below the cap, and acts
     * through autoAction once it is full. Dead, frozen or attacking players wait.
     */
    private void selfAction(){

        long now = System.currentTimeMillis();

        if(systemData.playTime % 5 == 0) {
            core.sendMessage(71, Long.valueOf(now));
        }

        // Checked in this order so that playerData[0] is not read after remove() has nulled the
        // array.
        if (playerData == null
                || playerData[0].dead
                || playerData[0].freezing
                || playerData[0].animating
                || !systemData.autoMode) {
            return;
        }

        // ap equal to apMax means the gauge is full and the automatic move is due.
        if(playerData[0].ap != playerData[0].apMax){
            core.sendMessage(70, 0, Long.valueOf(now));
        }else{
            core.sendMessage(209);
        }
    }

    /**
     * Makes the local player's automatic move with the CPU routine, then shows the gauge empty
     * again.
     */
    private void autoAction(){

        if(playerData == null){
            return;
        }

        cpuAction(0);
        progressViewAuto.setProgress(0, 0);
    }

    /**
     * Host-only per-tick step that runs every CPU teammate or opponent in slots 1–3: AP is
     * refilled until full, then the CPU acts.
     */
    private void hostAction(){

        if(playerData == null){
            return;
        }

        long now = System.currentTimeMillis();

        // Slot 0 is never a CPU here; auto mode for it goes through selfAction.
        for(int i = 1; i < 4; i++){
            if(playerData[i].cpu
                && !playerData[i].dead
                && !playerData[i].freezing){

                if(playerData[i].ap != playerData[i].apMax){
                    core.sendMessage(70, i, Long.valueOf(now));
                }else{
                    core.sendMessage(208, i);   // cpuAction
                }
            }
        }
    }

    /**
     * Poison damage applied every 2 s by checkPoison: 0.75% of hpMax for light poison, 2.25% for
     * strong. Example: hpMax 2000 takes 15 or 45.
     */
    private void showEnemyDamagePoison(int playerNo){

        float ratio = playerData[playerNo].poison == 1 ? 0.0075f : 0.0225f;

        int damage = (int) ((float)playerData[playerNo].hpMax * ratio);
        showPlayerDamage(playerNo, damage);
    }

    /**
     * Switches each idle, unfrozen, living character between frames 0 and 1. The frame flips every
     * 10 ticks of timeCounter (0.5 s).
     */
    private void loopImage(){

        for(int i = 0; i < 4; i++){

            if (!playerData[i].animating
                && !playerData[i].freezing
                && !playerData[i].dead){

                // Example: timeCounter 37 gives 3 % 2 = 1, frame 1; timeCounter 25 gives 2 % 2 =
                // 0, frame 0.
                int imageNo = ((int) (systemData.timeCounter / 10) % 2) == 0 ? 0 : 1;

                playerData[i].setImage(imageNo);
            }
        }
    }

    /**
     * Treats a connected human opponent or teammate whose last packet is more than 30 s old as
     * disconnected.
     */
    private void checkConnect(){

        int timeout = 30000;
        long now = System.currentTimeMillis();

        for(int i = 1; i < 4; i++){
            if(!playerData[i].cpu
                && puzzleUdp.playerData[i].connect
                && ( (now - puzzleUdp.playerData[i].time) > timeout)
                ){
                connectError(i);
            }
        }
    }

    /**
     * Host-only: applies one poison step to every poisoned slot, dead ones included;
     * showPlayerDamage ignores those.
     */
    private void checkPoison(){

        if(!systemData.host){
            return;
        }

        for(int i = 0; i < 4; i++){

            if(playerData[i].poison != 0){
                showEnemyDamagePoison(i);
            }
        }
    }

    /**
     * Marks the slot frozen and shows its ice overlay. Frozen players cannot attack, move or act
     * automatically until freezePlayerBreak runs.
     */
    private void freezePlayer(int playerNo){

        playerData[playerNo].freezing = true;
        setVisibility("imageViewFreezePlayer" + playerNo, ImageView.VISIBLE);

        if(!playerData[playerNo].animating){
            startAnimation("relativeLayoutPlayer" + playerNo, animationQuakePlayer[playerNo]);
        }
    }

    /**
     * Ends a freeze; scheduled by message 16 after 20 s (combo break) or 10 s (freeze command).
     */
    private void freezePlayerBreak(int playerNo){

        playerData[playerNo].freezing = false;
        setVisibility("imageViewFreezePlayer" + playerNo, ImageView.GONE);
    }

    /**
     * One automatic move for a CPU slot or for the local player in auto mode. It restarts AP,
     * picks a target, may use an item (8% chance when items remain), then rolls a combo, drop
     * count and kind, may heal or shield itself, may chat, and attacks unless frozen.
     */
    private void cpuAction(int playerNo){

        // Resetting AP first means that even an aborted move starts a new wait.
        playerData[playerNo].resetAp();

        int strength = 8;    // CPUがアイテムを使う確率
        // The local player in auto mode uses items only with the auto-item switch on; CPUs may
        // always use them.
        boolean canUseItem = playerNo != 0 || systemData.autoItem;

        int targetPlayer;

        if(playerNo == 0){
            targetPlayer = playerData[0].targetEnemy;
        }else{
            targetPlayer = getCpuTarget(playerNo);
        }

        // 10 means no living target, so the move ends here.
        if(targetPlayer == 10){
            return;
        }

        // An item use replaces the attack for this move.
        if (canUseItem
                && playerData[playerNo].itemCount > 0
                && ((int) (Math.random() * 100.0d) < strength)) {

            if(isUseCpuHealItem(playerNo)){
                return;
            }

            if(isUseCpuEtcItem(playerNo, targetPlayer)){
                return;
            }
        }

        int rand1 = 0;
        int rand2 = 0;

        // The right team rolls combos 1–7.
        if(playerNo <= 1){
            rand1 = 1;
            rand2 = 7;

            rand1 = (int)(Math.random() * (double)rand2) + rand1;
        }else{
            // The left team rolls comboMin up to comboMin + comboMax − 1 from systemData.
            rand1 = systemData.comboMin;
            rand2 = systemData.comboMax;
            rand1 = (int)(Math.random() * (double)rand2) + rand1;
        }

        rand2 = 4;
        // Drop kind is 1–4; drop count is three per combo, as if each combo cleared three drops.
        int random2 = (int)(Math.random() * (double)rand2) + 1;

        playerData[playerNo].combo = rand1 + playerData[playerNo].comboPlus;
        playerData[playerNo].count = playerData[playerNo].combo * 3;
        playerData[playerNo].comboJob = random2;

        // 35%で回復、シールド
        strength = 35;
        if ((int) (Math.random() * 100) < strength) {
            // 35% chance: after 200 ms the CPU heals itself as if it had cleared 3 heal drops (15%
            // of its hpMax).
            core.sendMessageDelayed(43, playerNo, 3, 200);

            if(playerNo == 0 && playerNo != 0){
                playerData[0].supportPoint++;
            }
        }

        if ((int) (Math.random() * 100) < strength) {
            // A separate 35% chance adds a shield charge after 400 ms, unless it already has the
            // maximum of two.
            if(playerData[playerNo].shield != 2) {
                core.sendMessageDelayed(44, playerNo, 400);

                if (playerNo == 0 && playerNo != 0) {
                    playerData[0].supportPoint++;
                }
            }
        }

        // 8%でメッセージ
        strength = 8;
        if ((int) (Math.random() * 100) < strength) {
            core.sendMessageDelayed(20, playerNo, 2000);
        }

        if(!playerData[playerNo].freezing){
            setPlayerAttack(playerNo, targetPlayer);
        }
    }

    /**
     * Picks an attack target from the living members of the other team, or returns 10 when none
     * are alive. Right-team CPUs pick at random 30% of the time and the lowest-HP opponent
     * otherwise; left-team CPUs pick at random 70% of the time.
     */
    private int getCpuTarget(int playerNo){

        int targetPlayer = 10;

        int rand = (int) (Math.random() * 100.0d);

        if (playerNo <= 1) {
            int size = systemData.indexes2.size();
            if(size == 0){
                return 10;
            }

            // 30%でランダム、70%でターゲット(HP最小)
            if (rand < 30) {
                // Math.random() is below 1, so the index stays within the list.
                targetPlayer = systemData.indexes2.get((int) (Math.random() * (double) size));
            }else {
                targetPlayer = getAttackTarget(systemData.indexes2, size);
            }
        } else {
            int size = systemData.indexes1.size();
            if(size == 0){
                return 10;
            }

            // 70%でランダム、30%でターゲット(HP最小)
            if (rand < 70) {
                targetPlayer = systemData.indexes1.get((int) (Math.random() * (double) size));
            }else{
                targetPlayer = getAttackTarget(systemData.indexes1, size);
            }
        }

        return targetPlayer;
    }

    /**
     * CPU item choice for healing and reviving, tried in order: group revive when two or fewer
     * teammates are alive, single revive on a dead connected teammate, group cure then group heal
     * when team HP is below half, and single heal on a teammate below half HP. It returns true
     * when an item is used.
     */
    private boolean isUseCpuHealItem(int playerNo){

        ArrayList<Integer> indexes;

        if(playerNo <= 1){
            indexes = systemData.indexes1;
        }else {
            indexes = systemData.indexes2;
        }

        int targetPlayer;
        int size = indexes.size();

        // Gated on the living count of the team; each team has two slots.
        if(size <= 3){

            // 2人以下の場合、全体蘇生アイテムの使用
            if(size <= 2){

                // Slot 0 uses items through the normal button path, while CPUs send the item
                // command directly.
                if(playerData[playerNo].checkItemCode("item0_2s")){

                    if(playerNo == 0){
                        useItemAuto(6);
                    }else{
                        setUseItemCommand(playerNo, playerNo, 6, "item0_2s");
                    }
                    return true;
                }
            }

            // The single revive needs a dead, connected teammate; 10 means none.
            targetPlayer = getDeadTarget(playerNo);
            if(playerData[playerNo].checkItemCode("item0_2w") && targetPlayer != 10){

                if(playerNo == 0){
                    updateTargetAuto(targetPlayer);
                    useItemAuto(5);
                }else{
                    setUseItemCommand(playerNo, targetPlayer, 5, "item0_2w");
                }
                return true;
            }
        }

        // Group items are used only when the team's combined HP is under half of its combined
        // maximum.
        boolean allHeal = isUseCpuHealItem2(indexes);

        if(playerData[playerNo].checkItemCode("item0_7s") && allHeal){

            if(playerNo == 0){
                useItemAuto(4);
            }else{
                setUseItemCommand(playerNo, playerNo, 4, "item0_7s");
            }
            return true;
        }

        if(playerData[playerNo].checkItemCode("item0_1s") && allHeal){

            if(playerNo == 0){
                useItemAuto(2);
            }else{
                setUseItemCommand(playerNo, playerNo, 2, "item0_1s");
            }
            return true;
        }

        // The single heal targets the teammate with the lowest HP ratio below 50%.
        targetPlayer = getHealTarget(indexes);
        if(playerData[playerNo].checkItemCode("item0_1w") && targetPlayer != 10){

            if(playerNo == 0){
                updateTargetAuto(targetPlayer);
                useItemAuto(1);
            }else{
                setUseItemCommand(playerNo, targetPlayer, 1, "item0_1w");
            }
            return true;
        }

        return false;
    }

    /**
     * Example: HP 600/2000 and 700/1500 give 1300 < 1750, so group healing is used.
     */
    private boolean isUseCpuHealItem2(ArrayList<Integer> indexes){

        int size = indexes.size();
        int hp = 0;
        int hpMax = 0;
        int playerNo;

        for(int i = 0; i < size; i++){
            playerNo = indexes.get(i);
            hpMax += playerData[playerNo].hpMax;
            hp += playerData[playerNo].hp;
        }

        return hp < (double)hpMax * 0.5d;
    }

    /**
     * Returns the living teammate with the lowest HP ratio, counting only ratios under 0.5, or 10
     * when none qualify. Example: 0.4 and 0.3 pick the second.
     */
    private int getHealTarget(ArrayList<Integer> indexes){

        int targetPlayer = 10;
        int playerNo;
        int size = indexes.size();
        float bai = 1.0f;

        for(int i = 0; i < size; i++){
            playerNo = indexes.get(i);
            float damage = (float)playerData[playerNo].hp * 1.0f;
            float hpMax = (float)playerData[playerNo].hpMax * 1.0f;
            float ratio = damage / hpMax;
            if(ratio < 0.5f && ratio < bai){
                bai = ratio;
                targetPlayer = playerNo;
            }
        }

        return targetPlayer;
    }

    /**
     * Returns the first dead, connected slot on playerNo's team, or 10. A disconnected teammate
     * cannot be revived.
     */
    private int getDeadTarget(int playerNo){

        int targetPlayer = 10;
        int min = playerNo <= 1 ? 0 : 2;
        int max = min + 2;

        for(int i = min; i < max; i++){
            if(playerData[i].dead && puzzleUdp.playerData[i].connect){
                return i;
            }
        }
        return targetPlayer;
    }

    /**
     * Half the time, a CPU tries the first non-"0" item it holds. Heal and revive items (ids 1–6)
     * are left to isUseCpuHealItem. Buff and change items (7–12) target the CPU itself, and
     * offensive items keep the chosen opponent.
     */
    private boolean isUseCpuEtcItem(int playerNo, int targetPlayer){

        boolean use = ((int)(Math.random() * 2.0d) == 1);

        if(use){

            String resultId = "0";

            // Only the first non-"0" slot is considered; later items wait until this one is used.
            for(int i = 0; i < 5; i++){
                resultId = playerData[playerNo].itemCodes[i];
                if(!resultId.equals("0")){
                    break;
                }
            }

            int itemType = puzzleItem.itemCodeToId(resultId);

            // Ids up to 6 are heal, cure and revive items.
            if(itemType <= 6){
                // 回復＆蘇生アイテムの場合は使わない
                return false;
            }

            // Ids 7–12 act on the user's own team, so the CPU is the target.
            if(itemType < 13){
                targetPlayer = playerNo;
            }

            if(playerNo == 0){
                useItemAuto(itemType);
            }else{
                setUseItemCommand(playerNo, targetPlayer, itemType, resultId);
            }
            return true;
        }

        return false;
    }

    /**
     * Lets auto mode use an item like a button press: it locks item use, finds the first slot
     * holding that type (slot 0 if none) and posts message 300.
     */
    private void useItemAuto(int itemType){

        systemData.itemLock = true;

        int index = 0;
        for(int i = 0; i < 5; i++){
            if(puzzleItem.itemCodeToId(playerData[0].itemCodes[i]) == itemType){
                index = i;
                break;
            }
        }

        core.sendMessage(300, index);
    }

    /**
     * Picks a random chat line from one of three groups (1–23, 1–10 or 1–17), sends it as
     * "5=group_number" and shows it by the CPU. Example: group 1 with number 7 gives "3_7".
     */
    private void showCpuMessage(int playerNo){

        int type = (int)(Math.random() * 3.0d);

        int min;
        int max = 2;
        int id = 0;
        int num = 0;

        switch(type){

            case 0:
                min = 1;
                max = 23;
                id = 2;
                num = min + (int)((double)max * Math.random());
                break;

            case 1:
                min = 1;
                max = 10;
                id = 3;
                num = min + (int)((double)max * Math.random());
                break;

            case 2:
                min = 1;
                max = 17;
                id = 4;
                num = min + (int)((double)max * Math.random());
                break;
        }

        // The same group_number key selects the text resource on every peer.
        String message = id + "_" + num;

        puzzleUdp.setPlayerCommand(playerNo, "5=" + message);
        core.sendMessage(12, playerNo, getString("battle_message" + message));
    }

    /**
     * Returns the slot with the lowest HP among the first size entries of indexes, earliest on
     * ties.
     */
    private int getAttackTarget(ArrayList<Integer> indexes, int size){

        int target = 0;
        int hpMin = 0;

        // HPが最小のプレイヤーを探す
        for(int i = 0; i < size; i++){

            int playerNo = indexes.get(i);
            int hp = playerData[playerNo].hp;

            // hpMin 0 means nothing chosen yet, so the first entry is always taken.
            if (hpMin == 0 || hp < hpMin) {
                target = playerNo;
                hpMin = hp;
            }
        }

        return target;
    }

    /**
     * Attack command "1=combo=kind=damage=targetUserId"; recvPlayerAttack reads the fields in this
     * order.
     */
    private String getAttackCommand(int player, int key){

        StringBuilder sb = new StringBuilder(128);
        sb.append("1=");
        sb.append(playerData[player].combo).append("=");
        sb.append(playerData[player].comboJob).append("=");
        sb.append(playerData[player].attack).append("=");
        sb.append(playerData[key].userId);

        return sb.toString();
    }

    /**
     * Right-team order command "1=userId0,userId1=order0,order1" for recvPlayerComboIndex.
     */
    private String getComboIndexCommand1(){

        StringBuilder sb = new StringBuilder(128);
        sb.append("1=");
        sb.append(playerData[0].userId).append(",");
        sb.append(playerData[1].userId).append("=");
        sb.append(playerData[0].comboIndex).append(",");
        sb.append(playerData[1].comboIndex);
        return sb.toString();
    }

    /**
     * Left-team order command, same format for slots 2 and 3.
     */
    private String getComboIndexCommand2(){

        StringBuilder sb = new StringBuilder(128);
        sb.setLength(0);
        sb.append("1=");
        sb.append(playerData[2].userId).append(",");
        sb.append(playerData[3].userId).append("=");
        sb.append(playerData[2].comboIndex).append(",");
        sb.append(playerData[3].comboIndex);
        return sb.toString();
    }

    /**
     * Synced HP from the network. Unchanged values are ignored; other values become a damage or
     * heal display through message 1004.
     */
    @Override
    public void recvPlayerHp(int playerNo, int hp) {

        if(hp == playerData[playerNo].hp){
            return;
        }

        core.sendMessage(1004, playerNo, hp);
    }

    /**
     * Turns the difference into damage or heal so that guests see the same popups and death
     * handling as the host. Example: local 800, received 650 shows 150 damage.
     */
    private void recvPlayerHpAfter(int playerNo, int hp){

        if(hp < playerData[playerNo].hp){
            showPlayerDamage(playerNo, playerData[playerNo].hp - hp);
        }else if(hp > playerData[playerNo].hp){
            showPlayerHeal(playerNo, hp - playerData[playerNo].hp);
        }
    }

    /**
     * A command from another peer's slot, handled in recvMessage through message 1001.
     */
    @Override
    public void recvPlayerCommand(int playerNo, String command) {

        core.sendMessage(1001, playerNo, command);
    }

    /**
     * Splits a player command on '=' (keeping empty fields) and dispatches on its type. Any parse
     * or index error is caught and logged with the raw command.
     */
    private void recvPlayerCommandAfter(int playerNo, String command) {

        if(command == null || command.isEmpty()){
            return;
        }

        try {
            String[] listData = command.split("=", -1);
            int type = Integer.parseInt(listData[0]);

            switch (type) {
                case 1: // 攻撃
                    recvPlayerAttack(playerNo, listData);
                    break;
                case 2: // 回復
                    // Heal sends "2=heal=userId", so the target user id is the second field and
                    // the amount the first.
                    recvPlayerHeal(playerNo, Integer.parseInt(listData[2]), Integer.parseInt(listData[1]));
                    break;

                case 3: // シールド
                    // Shield sends "3=count=userId", read like heal.
                    recvPlayerShield(playerNo, Integer.parseInt(listData[2]), Integer.parseInt(listData[1]));
                    break;

                case 4: // 座標変更
                    recvPlayerPosition(playerNo, Integer.parseInt(listData[1]));
                    break;

                case 5: // ショートチャット
                    recvPlayerMessage(playerNo, listData[1]);
                    break;

                case 6: // アイテム
                    recvPlayerItem(playerNo, listData);
                    break;

                case 9: // ダメージ
                // Types 9 and 11 are HP losses that only the host applies; guests wait for the HP
                // sync.
                case 11:
                    if(systemData.host){
                        showPlayerDamage(playerNo, Integer.parseInt(listData[1]));
                    }
                    break;

                case 10: // 凍結
                    freezePlayer(playerNo);
                    // A freeze by command lasts 10 s.
                    core.sendMessageDelayed(16, playerNo, 10000);   // freezePlayerBreak
                    break;

                case 8: // 防がれた
                    showPlayerFend(playerNo);
                    break;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Util.log("PuzzleGroup: recvPlayerCommand: " + command);
        }
    }

    /**
     * A system command (combo order, chain or combo break), handled in recvMessage through message
     * 1003.
     */
    @Override
    public void recvSystemCommand(int port, String command) {
        core.sendMessage(1003, command);
    }

    /**
     * Applies host-side system commands on this peer. 1 sets combo orders, 2 records a chain link,
     * 3 shows a scored chain, 4 a failed chain, 8 sets a gauge value, and 7 applies a combo break.
     * User ids are mapped to local slots with getIndex.
     */
    private void recvSystemCommandAfter(String command){

        if(command == null || command.isEmpty()){
            return;
        }

        try {
            String[] listData = command.split("=", -1);
            int type = Integer.parseInt(listData[0]);

            switch (type) {
                case 1: // コンボ順
                    recvPlayerComboIndex(listData[1], listData[2]);
                    break;

                case 2: // コンボチェイン
                    // A chain link from the host: the link is recorded and the summary redrawn,
                    // without scoring.
                    int realPlayer = puzzleUdp.getIndex(Integer.parseInt(listData[1]));
                    boolean side = realPlayer <= 1;
                    playerData[realPlayer].comboChain = Integer.parseInt(listData[2]);
                    playerData[realPlayer].comboJob = Integer.parseInt(listData[3]);
                    showTextViewChain(side);
                    break;

                case 3: // コンボチェイン成功
                    realPlayer = puzzleUdp.getIndex(Integer.parseInt(listData[1]));
                    side = realPlayer <= 1;
                    // The host already reset its own chain state when it scored; guests reset here
                    // before showing the result.
                    resetComboChain(side);
                    String[] listText = getComboChainText(listData[2]);
                    core.sendMessage(30);   // showAnimationComboChain
                    core.sendMessage(35, realPlayer, listText[0]); // showTextViewChain
                    if (side) core.sendMessage(45, listText[1]);   // showComboChainDetail
                    break;

                case 4: // コンボチェイン失敗
                    realPlayer = puzzleUdp.getIndex(Integer.parseInt(listData[1]));
                    side = realPlayer <= 1;
                    resetComboChain(side);
                    core.sendMessage(35, realPlayer, getString("combination_failure")); // showTextViewChain
                    break;

                case 8: // コンボブレイクゲージ
                    realPlayer = puzzleUdp.getIndex(Integer.parseInt(listData[1]));
                    side = realPlayer <= 1;
                    // The right-team gauge is drawn reversed, as everywhere else.
                    if(side){
                        systemData.comboBreak1 = Integer.parseInt(listData[2]);
                        progressViewBreak[0].setProgressReverse(systemData.comboBreak1);
                    }else{
                        systemData.comboBreak2 = Integer.parseInt(listData[2]);
                        progressViewBreak[1].setProgress(systemData.comboBreak2);
                    }
                    break;

                case 7: // コンボブレイク発動
                    realPlayer = puzzleUdp.getIndex(Integer.parseInt(listData[1]));
                    showComboBreak(realPlayer, Integer.parseInt(listData[2]));
                    break;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Util.log("PuzzleGroup: recvSystemCommand: " + command);
        }
    }

    /**
     * A remote attack: it stores the sender's damage, starts the local animation toward the mapped
     * target, and on the host feeds the hit into the chain rules with the sender's combo and kind.
     */
    private void recvPlayerAttack(int playerNo, String[] listData){

        if (playerData[playerNo].dead) {
            return;
        }

        int combo = Integer.parseInt(listData[1]);
        int job = Integer.parseInt(listData[2]);
        int damage = Integer.parseInt(listData[3]);
        // The target arrives as a user id and is mapped to this peer's slot numbering.
        int enemy = puzzleUdp.getIndex(Integer.parseInt(listData[4]));

        // The sender's own calculation is used; startAnimationEnd on the host applies this amount.
        playerData[playerNo].attack = damage;

        core.sendMessage(6, playerNo, enemy);

        // Only hits take part in chains, matching setPlayerAttack.
        if(systemData.host && (playerData[playerNo].attack != 0)){
            playerData[playerNo].combo = combo;
            playerData[playerNo].comboJob = job;
            setComboChain(playerNo);
        }
    }

    /**
     * A remote item use, "6=itemCode=targetUserId": the item is removed from the sender's list and
     * its effects applied here.
     */
    private void recvPlayerItem(int playerNo, String[] listData){

        int itemType = puzzleItem.itemCodeToId(listData[1]);
        int targetNo = puzzleUdp.getIndex(Integer.parseInt(listData[2]));

        playerData[playerNo].resetItemCode(listData[1]);
        useItem(playerNo, targetNo, itemType);
    }

    /**
     * Remote heal on targetUserId. The host applies it, and every peer counts a support point for
     * the sender when the target was someone else.
     */
    private void recvPlayerHeal(int playerNo, int userId, int heal){

        startSe("se54", 0.6f);

        int targetNo = puzzleUdp.getIndex(userId);

        if (systemData.host) {
            showPlayerHeal(targetNo, heal);
        }
        if (playerNo != targetNo) {
            playerData[playerNo].supportPoint++;
        }
    }

    /**
     * Synced shield charges for a slot; unchanged values are ignored before message 67 applies
     * them.
     */
    @Override
    public void recvPlayerShield(int playerNo, int shield) {

        if(shield == playerData[playerNo].shield){
            return;
        }

        core.sendMessage(67, playerNo, shield);
    }

    /**
     * Shield command handler: the host adds count charges to the target (capped at 2), and helping
     * another slot earns a support point.
     */
    private void recvPlayerShield(int playerNo, int userId, int count){

        startSe("se23", 1.0f);

        int targetPlayer = puzzleUdp.getIndex(userId);

        if (systemData.host) {
            int shieldCount = playerData[targetPlayer].shield;
            setPlayerShield(targetPlayer, shieldCount + count);
        }

        // アシストポイント加算
        if (playerNo != targetPlayer) {
            playerData[playerNo].supportPoint++;
        }
    }

    /**
     * The message key selects the same text resource used by the sender.
     */
    private void recvPlayerMessage(int playerNo, String message){

        core.sendMessage(12, playerNo, getString("battle_message" + message));
    }

    /**
     * Remote position change: it relays out that character and plays the move sound, and ignores
     * repeats.
     */
    private void recvPlayerPosition(int playerNo, int position){

        if(playerData[playerNo].position == position){
            return;

        }

        playerData[playerNo].position = position;
        setPlayerView(playerNo);
        startSe("se71", 1.0f);
    }

    /**
     * Applies a combo order command. Each comma-separated user id gets the order at the same
     * index. Order 0 gets the first-in-chain marker, and order 10 clears the label.
     */
    private void recvPlayerComboIndex(String playerNo, String comboIndex){

        String[] no = playerNo.split(",", -1);
        String[] index = comboIndex.split(",", -1);
        int length = no.length;
        int playerNo0;
        int comboIndex0;
        for(int i = 0; i < length; i++){
            playerNo0 = puzzleUdp.getIndex(Integer.parseInt(no[i]));
            comboIndex0 = Integer.parseInt(index[i]);
            playerData[playerNo0].comboIndex = comboIndex0;

            if(comboIndex0 == 0){
                core.sendMessage(26, playerNo0,"effect_cc_char1_4");
            }else{
                removeImage("imageViewEffectPlayer" + playerNo0);
            }

            if(comboIndex0 == 10){
                setText("textViewComboIndexPlayer" + playerNo0, "", -1);
            }else {
                setText("textViewComboIndexPlayer" + playerNo0, String.valueOf(playerData[playerNo0].comboIndex + 1), -1);
            }
        }
    }

    /**
     * Marks a peer as gone. Before the battle it is simply dead; during the battle its revive
     * state is cleared and it takes damage equal to its remaining HP, so the normal death logic
     * runs. If it was the host, a new host is elected.
     */
    @Override
    public void connectError(int playerNo) {

        // The receive flags are all set so that puzzleUdp no longer waits on this peer.
        puzzleUdp.playerData[playerNo].connect = false;
        puzzleUdp.playerData[playerNo].recvReady = true;
        puzzleUdp.playerData[playerNo].recvStart = true;
        puzzleUdp.playerData[playerNo].recvFinish = true;

        // 戦闘前
        if(!puzzleUdp.getRecvStart(playerNo)){
            // Pre-battle disconnects skip showPlayerDamage, so the pose, HP bar and team list are
            // updated directly.
            playerData[playerNo].dead = true;
            playerData[playerNo].hp = 0;
            progressViewPlayer[playerNo].setProgress(playerData[playerNo].hp);
            showPlayerDead(playerNo);
            removeIndex(playerNo);

        }else{
            // The revive state is cleared first so that showPlayerDamage does not try to revive a
            // disconnected player.
            setPlayerReraise(playerNo, 0);
            setUseItemVisible(playerNo, 5, false);
            showPlayerDamage(playerNo, playerData[playerNo].hp);
        }

        showPlayerError(playerNo);

        // ホストがエラー
        if(!systemData.host && (systemData.hostId == playerData[playerNo].userId)){
            // Guests whose host vanished choose the smallest remaining id; the label and puzzleUdp
            // follow.
            setHostId();
            setHostLabel();
        }
    }

    /**
     * Shows earned gold and experience in a dialog that cannot be cancelled and reopens the chat
     * panel on OK. With neither earned it opens the chat panel directly.
     */
    private void showDialogResult(){

        // Both values stay 0 until setGoldExp is called, for example when win points are disabled
        // and no result was sent.
        if(systemData.gold == 0 && systemData.exp == 0){
            showMessageView(true);
            return;
        }

        Util.log("PuzzleGroup: showDialogResult()");

        Resources res = getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(res.getString(getId("gold_exp_result_message","string"), systemData.gold, systemData.exp));
        alert.setCancelable(false);
        alert.setPositiveButton(res.getString(getId("ok", "string")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                showMessageView(true);
            }
        });

        alert.show();
    }

    /**
     * Background tap: closes the item panel if it is open, otherwise the chat panel.
     */
    public void onClickHideItemView(View v) {

        if(systemData == null){
            return;
        }

        if(systemData.showItemView){
            showItemView(false);
        }else if(systemData.showChatView){
            showMessageView(false);
        }
    }

    /**
     * The item panel opens only during play, for a living local player.
     */
    public void onClickShowItemView(View v) {

        if(!systemData.start
            || systemData.finish
            || playerData[0].dead){
            return;
        }

        startSe11();
        showItemView(!systemData.showItemView);
    }

    /**
     * Showing the item panel closes the chat panel first. Hiding it animates only when it was
     * open, so repeated hides do not replay the slide.
     */
    private void showItemView(boolean isShow) {

        if (isShow) {
            showMessageView(false);
            startAnimationTranslate("frameLayoutBattleItem", true);
        } else if (systemData.showItemView) {
            startAnimationTranslate("frameLayoutBattleItem", false);
        }

        systemData.showItemView = isShow;
    }

    /**
     * Toggles the chat panel with a click sound.
     */
    public void onClickShowMessageView(View v) {

        startSe11();
        showMessageView(!systemData.showChatView);
    }

    /**
     * Mirrors showItemView: the two panels are never open together.
     */
    private void showMessageView(boolean isShow) {

        if (isShow) {
            showItemView(false);
            startAnimationTranslate("frameLayoutBattleMessage", true);
        } else if(systemData.showChatView){
            startAnimationTranslate("frameLayoutBattleMessage", false);
        }

        systemData.showChatView = isShow;
    }

    /**
     * Sends the tapped quick-chat phrase: its key comes from the view's resource name, is
     * broadcast as "5=key", and is shown by the local character.
     */
    public void onClickSendBattleMessage(View v){

        if(v == null || !existPlayerData(0)){
            return;
        }

        Resources res = getResources();
        // The key is the part of the resource entry name captured after textViewBattleMessage, and
        // it selects the battle_message resource on every peer.
        String mojiRetu = Util.getClipString(res.getResourceEntryName(v.getId()), "textViewBattleMessage(.+)");
        puzzleUdp.setPlayerCommand(0, "5=" + mojiRetu);

        core.sendMessage(12, 0, getString("battle_message" + mojiRetu));
        showMessageView(false);
    }

    /**
     * Plays the chat sound and fades the text by the slot's character over 4 s.
     */
    private void showBattleMessage(int orgIndex, String message){

        startSe("se21", 1.0f);
        setText("textViewBattleMessage" + orgIndex, message);
        startAnimationAlpha("textViewBattleMessage" + orgIndex, 1.0f, 0.0f, 4000, 0);
    }

    /**
     * Maps character numbers 1–23 to their attack sounds; any other number uses the default
     * enemy-damage sound.
     */
    private int getAttackSe(int index){

        int se = 0;

        switch(index){
            case 1: se = getId("se24", "raw");break;
            case 2: se = getId("se25", "raw");break;
            case 3: se = getId("se26", "raw");break;
            case 4: se = getId("se27", "raw");break;
            case 5: se = getId("se29", "raw");break;
            case 6: se = getId("se30", "raw");break;
            case 7: se = getId("se31", "raw");break;
            case 8: se = getId("se32", "raw");break;
            case 9: se = getId("se33", "raw");break;
            case 10: se = getId("se34", "raw");break;
            case 11: se = getId("se35", "raw");break;
            case 12: se = getId("se36", "raw");break;
            case 13: se = getId("se37", "raw");break;
            case 14: se = getId("se38", "raw");break;
            case 15: se = getId("se39", "raw");break;
            case 16: se = getId("se40", "raw");break;
            case 17: se = getId("se41", "raw");break;
            case 18: se = getId("se43", "raw");break;
            case 19: se = getId("se44", "raw");break;
            case 20: se = getId("se45", "raw");break;
            case 21: se = getId("se46", "raw");break;
            case 22: se = getId("se48", "raw");break;
            case 23: se = getId("se47", "raw");break;
            default: se = getId("pzb_enemy_damage", "raw");break;
        }

        return se;
    }

    /**
     * Item button tap: ignored after the match, while another use is pending, or when the player
     * is dead. Otherwise item use is locked and the slot index is passed to sendDataItem through
     * message 300.
     */
    public void onClickUseItem(View v) {

        if(systemData.finish
            || systemData.itemLock
            || playerData[0].dead){
            return;
        }

        // The lock is cleared by useItem after server approval, by a rejected check, or by message
        // 303 after 2 s.
        systemData.itemLock = true;

        int index = 0;

        int layout1 = getId("imageViewItem1", "id");
        int layout2 = getId("imageViewItem2", "id");
        int layout3 = getId("imageViewItem3", "id");
        int layout4 = getId("imageViewItem4", "id");
        int layout5 = getId("imageViewItem5", "id");

        if(v.getId() == layout1){
            index = 0;
        }else if(v.getId() == layout2){
            index = 1;
        }else if(v.getId() == layout3){
            index = 2;
        }else if(v.getId() == layout4){
            index = 3;
        }else if(v.getId() == layout5){
            index = 4;
        }

        core.sendMessage(300, index);
    }

    /**
     * Checks a local item use and asks the server to approve it; recvDataItem applies it once
     * approval arrives.
     */
    private void sendDataItem(int index) {

        String itemCode = playerData[0].itemCodes[index];
        int itemType = puzzleItem.itemCodeToId(itemCode);

        int targetPlayerNo = 0;

        // Ids 13 and up are offensive and aim at the enemy target; lower ids aim at the support
        // target.
        if (itemType >= 13) {
            targetPlayerNo = playerData[0].targetEnemy;
        } else {
            targetPlayerNo = playerData[0].targetPlayer;
        }

        // A rejected use plays the error sound, unlocks items and flashes the error text for 2 s.
        if (!canUseItem(0, targetPlayerNo, itemType)) {
            startSe("se10", 1.0f);
            systemData.itemLock = false;
            startAnimationAlpha("textViewUseItemError", 1.0f, 0.0f, 2000, 0);
            return;
        }

        // 終了ボタン表示中は使わない
        if (getVisibility("imageViewEndButton") == View.VISIBLE) {
            // While the finish button is visible the item is not used, and the lock stays until
            // message 303 is scheduled by a later use.
            return;
        }

        // The slot is remembered because the server reply does not carry it.
        systemData.itemIndex = index;
        puzzleItem.sendDataUseItem(playerData[0].userId, itemCode);
        // Unlocks item use after 2 s even if no reply arrives.
        core.sendMessageDelayed(303, 2000);
    }

    /**
     * Decides whether an item would have an effect. min–max is the team it acts on: the user's own
     * team for ids below 13, and the other team for 13 and up. Example: slot 0 with poison (13)
     * checks slots 2–3; slot 2 with a heal checks 2–3.
     */
    private boolean canUseItem(int playerNo, int targetPlayerNo, int itemType) {

        boolean enable = false;
        int min = 0;
        int max = 0;

        // For offensive items, a user in slots 2–3 acts on slots 0–1; for friendly items, a user
        // in slots 0–1 acts on 0–1.
        if (itemType >= 13 ? playerNo > 1 : playerNo <= 1) {
            min = 0;
            max = 2;
        } else {
            min = 2;
            max = 4;
        }

        switch (itemType) {
            // 回復

            case 1: // 単体
                // Single heal needs a living, hurt target.
                if ((playerData[targetPlayerNo].dead)
                        || (playerData[targetPlayerNo].hp == playerData[targetPlayerNo].hpMax)) {
                    return false;
                }
                break;

            // Group items are allowed while at least one living member lacks the effect at full
            // strength.
            case 2: // 全体
                enable = false;
                for (int i = min; i < max; i++) {
                    if (playerData[i].dead) {
                        continue;
                    }
                    if (playerData[i].hp != playerData[i].hpMax) {
                        enable = true;
                        break;
                    }
                }

                if (!enable) {
                    return false;
                }
                break;

            // 治療

            case 3: // 単体
            // Cures are allowed whenever any member of the team is alive.
            case 4: // 全体
                enable = false;
                for (int i = min; i < max; i++) {
                    if (playerData[i].dead) {
                        continue;
                    }

                    enable = true;
                    break;
                }

                if (!enable) {
                    return false;
                }
                break;

            // 蘇生

            case 5: // 単体
                // Single revive needs a connected target that is either dead or has no revive
                // prepared yet.
                if ((!puzzleUdp.playerData[targetPlayerNo].connect)
                        || (!playerData[targetPlayerNo].dead
                        && (playerData[targetPlayerNo].reraise == 1
                        || playerData[targetPlayerNo].reraise == 2))) {
                    return false;
                }
                break;

            case 6: // 全体
                enable = false;
                for (int i = min; i < max; i++) {
                    if (!puzzleUdp.playerData[i].connect) {
                        continue;
                    }

                    // Group revive is allowed for any connected member that is dead or lacks a
                    // prepared group revive.
                    if (playerData[i].dead
                            || playerData[i].reraise != 2) {
                        enable = true;
                        break;
                    }
                }

                if (!enable) {
                    return false;
                }
                break;

            // 攻撃UP

            case 7: // 単体
                // Single buffs and debuffs fail when the target already has any level of that
                // state.
                if ((playerData[targetPlayerNo].dead)
                        || (playerData[targetPlayerNo].damageUp != 0)) {
                    return false;
                }
                break;

            case 8: // 全体
                enable = false;
                for (int i = min; i < max; i++) {
                    if (playerData[i].dead) {
                        continue;
                    }

                    if (playerData[i].damageUp != 2) {
                        enable = true;
                        break;
                    }
                }

                if (!enable) {
                    return false;
                }
                break;

            // コンボUP

            case 9: // 単体
                if ((playerData[targetPlayerNo].dead)
                        || (playerData[targetPlayerNo].comboPlus != 0)) {
                    return false;
                }
                break;

            case 10: // 全体
                enable = false;
                for (int i = min; i < max; i++) {
                    if (playerData[i].dead) {
                        continue;
                    }

                    if (playerData[i].comboPlus != 3) {
                        enable = true;
                        break;
                    }
                }

                if (!enable) {
                    return false;
                }
                break;

            // Change and thunder items always pass.
            case 11:    // 変化
            case 12:    // 変化
            case 19:    // サンダー1
            case 20:    // サンダー2
                break;

            // 毒

            case 13: // 単体
                if (playerData[targetPlayerNo].poison != 0) {
                    return false;
                }
                break;

            case 14: // 全体
                enable = false;
                for (int i = min; i < max; i++) {
                    if (playerData[i].dead) {
                        continue;
                    }

                    if (playerData[i].poison != 2) {
                        enable = true;
                        break;
                    }
                }

                if (!enable) {
                    return false;
                }
                break;

            // 睡眠

            case 15: // 単体
                if (playerData[targetPlayerNo].darkness != 0) {
                    return false;
                }
                break;

            case 16: // 全体
                enable = false;
                for (int i = min; i < max; i++) {
                    if (playerData[i].dead) {
                        continue;
                    }

                    if (playerData[i].darkness != 2) {
                        enable = true;
                        break;
                    }
                }

                if (!enable) {
                    return false;
                }
                break;

            // ダメージDOWN

            case 17: // 単体
                if (playerData[targetPlayerNo].damageDown != 0) {
                    return false;
                }
                break;

            case 18: // 全体
                enable = false;
                for (int i = min; i < max; i++) {
                    if (playerData[i].dead) {
                        continue;
                    }

                    if (playerData[i].damageDown != 2) {
                        enable = true;
                        break;
                    }
                }

                if (!enable) {
                    return false;
                }
                break;

            // Unknown ids are refused.
            default:
                return false;
        }

        return true;
    }

    /**
     * Server reply to an item request. Only replies starting with ":ok," apply the item held in
     * the remembered slot.
     */
    @Override
    public void recvDataItem(String data) {

        if(!data.startsWith(":ok,")){
            return;
        }

        // 終了ボタン表示中は使わない
        if (getVisibility("imageViewEndButton") == View.VISIBLE) {
            return;
        }

        useItem(systemData.itemIndex);
    }

    /**
     * Uses the approved local item: it sends and applies it through setUseItemCommand, blacks out
     * the button and unlocks item use.
     */
    private void useItem(int index){

        String itemCode = playerData[0].itemCodes[index];
        int itemType = puzzleItem.itemCodeToId(itemCode);
        int targetPlayerNo = 0;

        if (itemType >= 13) {
            targetPlayerNo = playerData[0].targetEnemy;
        } else {
            targetPlayerNo = playerData[0].targetPlayer;
        }

        setUseItemCommand(0, targetPlayerNo, itemType, itemCode);
        // The item is consumed, so its button shows the empty image.
        setImageResource("imageViewItem" + (index + 1), "battle_item_black");

        systemData.itemLock = false;
    }

    /**
     * Broadcasts "6=itemCode=targetUserId" for playerNo, removes the item from that player's list,
     * and applies it on this peer.
     */
    private void setUseItemCommand(int playerNo, int targetPlayerNo, int itemType, String itemCode){

        String data = "6=" + itemCode + "=" + playerData[targetPlayerNo].userId;
        puzzleUdp.setPlayerCommand(playerNo, data);

        playerData[playerNo].resetItemCode(itemCode);
        useItem(playerNo, targetPlayerNo, itemType);
    }

    /**
     * Applies an item's effect on this peer: item points for the user, status flags and icons, the
     * effect animation, sound and name. HP changes are left to useItemHost on the host.
     */
    private void useItem(int playerNo, int targetPlayerNo, int itemType){

        int min;
        int max;

        // Same team selection as canUseItem.
        if (itemType >= 13 ? playerNo > 1 : playerNo <= 1) {
            min = 0;
            max = 2;
        } else {
            min = 2;
            max = 4;
        }

        int point = 0;

        // Even ids are group items worth itemPointS, and odd ids single items worth itemPointW.
        // Example with the defaults: a group heal (2) adds 50, a single poison (13) adds 5.
        if(itemType % 2 == 0){
            point = systemData.itemPointS;
        }else{
            point = systemData.itemPointW;
        }

        playerData[playerNo].itemPoint += point;

        // Offensive items always play on the enemy-side effect image; friendly items use the image
        // on the user's team side.
        String itemLayout = "imageViewEffectItemEnemy";
        String sideLayout = "imageViewEffectItemEnemy";

        if(min == 0){
            sideLayout = "imageViewEffectItemPlayer";
        }

        String backgroundResId = "";
        String seBgm = "";

        switch (itemType) {
            // 回復
            case 1: // 単体
            case 2: // 全体

                itemLayout = sideLayout;
                backgroundResId = "effect_heal";
                seBgm = "se54";
                break;

            // 治療

            case 3: // 単体
            case 4: // 全体

                // Cures clear poison, darkness and damage-down on living members; the host also
                // heals them fully.
                for(int i = min; i < max; i++){
                    if(!playerData[i].dead){
                        useItemBreak(i, 13);
                        useItemBreak(i, 15);
                        useItemBreak(i, 17);
                    }
                }

                itemLayout = sideLayout;
                backgroundResId = "effect_cure";
                seBgm = "se54";
                break;

            // 蘇生
            case 5: // 単体
                itemLayout = sideLayout;
                backgroundResId = "effect_resurrect1";
                seBgm = "se47";
                break;

            case 6: // 全体
                itemLayout = sideLayout;
                backgroundResId = "effect_resurrect2";
                seBgm = "se47";
                break;

            // 攻撃UP
            case 7: // 単体
                playerData[targetPlayerNo].damageUp = 1;
                itemLayout = sideLayout;
                backgroundResId = "effect_damage_plus";
                seBgm = "se29";
                break;

            case 8: // 全体
                for(int i = min; i < max; i++){
                    if(!playerData[i].dead
                            && playerData[i].damageUp != 2){

                        playerData[i].damageUp = 2;
                        setUseItemVisible(i, itemType, true);
                    }
                }

                itemLayout = sideLayout;
                backgroundResId = "effect_damage_plus";
                seBgm = "se29";
                break;

            // コンボUP
            case 9: // 単体
                playerData[targetPlayerNo].comboPlus = 1;
                if(targetPlayerNo == 0){
                    mainView.setComboPlus(playerData[0].comboPlus);
                }

                itemLayout = sideLayout;
                backgroundResId = "effect_combo_plus";
                seBgm = "se29";
                break;

            case 10: // 全体
                for(int i = min; i < max; i++){
                    if(!playerData[i].dead
                            && playerData[i].comboPlus != 3){

                        playerData[i].comboPlus = 3;
                        setUseItemVisible(i, itemType, true);
                        if(i == 0){
                            mainView.setComboPlus(playerData[0].comboPlus);
                        }
                    }
                }

                itemLayout = sideLayout;
                backgroundResId = "effect_combo_plus";
                seBgm = "se29";
                break;

            // 変化
            case 11:
            case 12:

                // Drop change reshuffles the local board only when a right-team player used it.
                if(playerNo <= 1){
                    mainView.changeDropsAll();
                    mainView.drawCanvas();
                }
                itemLayout = "imageViewEffectItemPlayerCenter";
                backgroundResId = "effect_change";
                seBgm = "se31";
                break;

            // 毒
            case 13: // 単体
                playerData[targetPlayerNo].poison = 1;
                backgroundResId = "effect_poison";
                seBgm = "se104";
                break;

            case 14: // 全体
                for(int i = min; i < max; i++){
                    if(!playerData[i].dead
                            && playerData[i].poison != 2){

                        playerData[i].poison = 2;
                        setUseItemVisible(i, itemType, true);
                        // Group poison wears off after 40 s through message 302.
                        core.sendMessageDelayed(302, i, itemType, 40000);
                    }
                }

                backgroundResId = "effect_poison";
                seBgm = "se104";
                break;

            // 睡眠
            case 15: // 単体
                playerData[targetPlayerNo].darkness = 1;
                backgroundResId = "effect_sleep";
                seBgm = "se104";
                break;

            case 16: // 全体
                for(int i = min; i < max; i++){
                    if(!playerData[i].dead
                            && playerData[i].darkness != 2){

                        playerData[i].darkness = 2;
                        setUseItemVisible(i, itemType, true);
                    }
                }

                backgroundResId = "effect_sleep";
                seBgm = "se104";
                break;

            // ダメージDOWN
            case 17: // 単体
                playerData[targetPlayerNo].damageDown = 1;
                backgroundResId = "effect_slow";
                seBgm = "se104";
                break;

            case 18: // 全体
                for(int i = min; i < max; i++){
                    if(!playerData[i].dead
                            && playerData[i].damageDown != 2){

                        playerData[i].damageDown = 2;
                        setUseItemVisible(i, itemType, true);
                    }
                }

                backgroundResId = "effect_slow";
                seBgm = "se104";
                break;

            // 演出系
            case 19: // サンダー1
            case 20: // サンダー2
                backgroundResId = itemType == 19 ? "effect_thunder1" : "effect_thunder2";
                seBgm = "se109";
                break;

            default:
                itemLayout = sideLayout;
                backgroundResId = "";
                seBgm = "";
                break;
        }

        // Single-target buffs and debuffs show their icon and expire after 40 s through message
        // 302 and useItemBreak.
        if(itemType == 7 || itemType == 9
            || itemType == 13 || itemType == 15
            || itemType == 17){

            setUseItemVisible(targetPlayerNo, itemType, true);
            core.sendMessageDelayed(302, targetPlayerNo, itemType, 40000);
        }

        // Effect image and animation play on every peer; group items also play the looping item
        // background.
        setBackgroundResource(itemLayout, backgroundResId);
        startAnimation(itemLayout, true);

        if(itemType % 2 == 0){
            showAnimationItem();
        }
        startSe(seBgm, 1.0f);
        showItemMessage(playerNo, itemType);

        // Only the host changes HP, so guests see heals and damage through the HP sync.
        if(systemData.host){
            useItemHost(itemType, targetPlayerNo, playerNo, min, max);
        }
    }

    /**
     * Heals ratio × hpMax, truncated. Example: 0.5 of 1800 is 900.
     */
    private void playerHealItem(int playerNo, float ratio){

        showPlayerHeal(playerNo, (int)((float)playerData[playerNo].hpMax * ratio));
    }

    /**
     * Host-side HP effects of items. 1 heals half, 2–4 fully heal each team member, 5 prepares or
     * rolls a single revive, 6 prepares or grants a group revive, 19 deals 15% and 20 deals 40% to
     * each living member.
     */
    private void useItemHost(int type, int targetPlayerNo, int playerNo, int min, int max){

        switch(type){
            case 1:
                // 単体回復
                playerHealItem(targetPlayerNo, 0.5f);
                break;

            case 2:
            case 3:
            case 4:
                // 全体回復、治療
                for(int i = min; i < max; i++){
                    // showPlayerHeal ignores dead members, so only the living are healed.
                    playerHealItem(i, 1.0f);
                }
                break;

            case 5:
                // A disconnected target cannot be revived.
                if (!puzzleUdp.playerData[targetPlayerNo].connect) {
                    return;
                }

                // 単体蘇生
                if (!playerData[targetPlayerNo].dead) {
                    if (playerData[targetPlayerNo].reraise != 1
                            && playerData[targetPlayerNo].reraise != 2) {
                        setPlayerReraise(targetPlayerNo, 1);
                    }
                } else {

                    // A dead target gets a 50% roll. On success the state is set to 3 first, which
                    // revives the player, and the heal follows, since healing skips dead players.
                    if ((int) (Math.random() * 2.0d) == 0) {
                        // 失敗
                        setPlayerReraise(targetPlayerNo, -1);
                    } else {
                        // 成功
                        setPlayerReraise(targetPlayerNo, 3);
                        playerHealItem(targetPlayerNo, 0.5f);
                    }
                }
                break;

            case 6:
                // 全体蘇生
                for (int i = min; i < max; i++) {

                    if (!puzzleUdp.playerData[i].connect) {
                        continue;
                    }

                    if (!playerData[i].dead) {
                        if (playerData[i].reraise != 2) {
                            setPlayerReraise(i, 2);
                        }
                    } else {
                        // State 4 revives a dead member before the full heal, for the same reason.
                        setPlayerReraise(i, 4);
                        playerHealItem(i, 1.0f);
                    }
                }
                break;

            case 19:
                // ダメージ15%
                if (!playerData[targetPlayerNo].dead) {
                    showPlayerDamage(targetPlayerNo, (int)((float)playerData[targetPlayerNo].hpMax * 0.15f));
                }
                break;

            case 20:
                // 全体ダメージ40%
                for (int i = min; i < max; i++) {
                    if (playerData[i].dead) {
                        continue;
                    }

                    showPlayerDamage(i, (int)((float)playerData[i].hpMax * 0.4f));
                }
                break;
        }
    }

    /**
     * On death, clears every single-target state (attack-up, combo-up, poison, darkness,
     * damage-down) with the same rules used when they expire.
     */
    private void useItemBreak(int playerNo){

        useItemBreak(playerNo, 7);
        useItemBreak(playerNo, 9);
        useItemBreak(playerNo, 13);
        useItemBreak(playerNo, 15);
        useItemBreak(playerNo, 17);
    }

    /**
     * Ends an item state for one slot. A group-level state (2, or 3 for combo-up) survives
     * single-item expiry while the slot lives, and death always clears it. The icon is hidden only
     * when the state was cleared.
     */
    private void useItemBreak(int playerNo, int itemType){

        switch(itemType){
            // 攻撃UP
            case 7:
            case 8:
                // Attack-up: cleared when dead, or when it is not the group level 2.
                if((playerData[playerNo].dead)
                    || (playerData[playerNo].damageUp != 2)){
                    playerData[playerNo].damageUp = 0;
                }else{
                    return;
                }
                break;

            // コンボUP
            case 9:
            case 10:
                if((playerData[playerNo].dead)
                    || (playerData[playerNo].comboPlus != 3)){

                    playerData[playerNo].comboPlus = 0;
                    if(playerNo == 0){
                        mainView.setComboPlus(playerData[0].comboPlus);
                    }
                }else{
                    return;
                }
                break;

            // 毒
            case 13:
            case 14:
                // Poison: a single expiry (13) leaves a living slot's group poison; a group expiry
                // (14) always clears it.
                if((!playerData[playerNo].dead)
                        && (playerData[playerNo].poison == 2
                        && itemType == 13)){
                    return;
                }else{
                    playerData[playerNo].poison = 0;
                }
                break;

            // 睡眠
            case 15:
            case 16:
                // Darkness and damage-down keep their group level 2 while the slot lives,
                // whichever expiry fired.
                if((!playerData[playerNo].dead)
                    && (playerData[playerNo].darkness == 2)){
                    return;
                }else{
                    playerData[playerNo].darkness = 0;
                }
                break;

            // ダメージDOWN
            case 17:
            case 18:
                if((!playerData[playerNo].dead)
                    && (playerData[playerNo].damageDown == 2)){
                    return;
                }else{
                    playerData[playerNo].damageDown = 0;
                }
                break;
        }

        // The icon slot and image are chosen from itemType, so single and group icons are hidden
        // with the type that ended.
        setUseItemVisible(playerNo, itemType, false);
    }

    /**
     * Shows or hides the status icon for an item type in the slot's icon row. Slots: 0 revive, 1
     * combo-up, 2 attack-up, 3 poison, 4 darkness, 5 damage-down. Odd types use the "1" icon and
     * even types the "2" icon. Example: type 14 uses imageViewStatePlayer{slot}_3 with
     * icon_poison2.
     */
    private void setUseItemVisible(int playerNo, int itemType, boolean isVisible){

        int visible = ImageView.GONE;
        String resId = "";
        int flag = 0;

        switch(itemType){
            case 5:
            case 6:
                resId = "rev"; // 復活
                flag = 0;
                break;

            case 7: // 攻撃UP
            case 8:
                resId = "kyuso";
                flag = 2;
                break;

            case 9:
            case 10:
                resId = "up";
                flag = 1;
                break;

            // 毒
            case 13:
            case 14:
                resId = "poison";
                flag = 3;
                break;

            // 睡眠
            case 15:case 16:
                resId = "dark";
                flag = 4;
                break;

            case 17:
            case 18:
                resId = "down";
                flag = 5;
                break;
        }

        if(isVisible){
            visible = ImageView.VISIBLE;
        }

        String layId = "imageViewStatePlayer" + playerNo + "_" + flag;
        String iconId = itemType % 2 == 0 ? "2" : "1";
        setImageResource(layId, "icon_" + resId + iconId);
        setVisibility(layId, visible);
    }

    /**
     * Toggles auto mode: the board is hidden and the AP panel shown, or the reverse, and the AP
     * gauge restarts. Code paths call it with a null view, which skips the click sound and the
     * dead check.
     */
    public void onClickSwitchAutoMode(View v) {

        if(v != null){
            startSe11();
        }

        // Taps are refused for a dead player, but the code paths that end auto mode on death still
        // pass.
        if (systemData.finish
            || ((v != null) && (playerData[0].dead))) {

            return;
        }

        if (systemData.autoMode) {

            // 通常モードへ移行
            systemData.autoMode = false;

            setVisibility("mainView", View.VISIBLE);
            setVisibility("linearLayoutAuto", LinearLayout.INVISIBLE);

        } else {

            // 自動モードへ移行
            systemData.autoMode = true;
            setVisibility("mainView", View.INVISIBLE);
            setVisibility("linearLayoutAuto", LinearLayout.VISIBLE);
        }

        // AP restarts on every switch, so auto mode never acts at once.
        playerData[0].resetAp();

        if(progressViewAuto != null){
            progressViewAuto.setProgress(0, 0);
        }
    }

    /**
     * Allows auto mode to use items; cpuAction reads autoItem for slot 0.
     */
    public void onClickAutoItemOn(View v) {

        if(systemData == null){
            return;
        }

        startSe11();
        systemData.autoItem = true;
        setImageResource("imageViewAutoItem", "button_olb_auto_item_on");
    }

    public void onClickAutoItemOff(View v) {

        if(systemData == null){
            return;
        }

        startSe11();
        systemData.autoItem = false;
        setImageResource("imageViewAutoItem", "button_olb_auto_item_off");
    }

    /**
     * HTTP results from Core2: request 1 is the background image and 10 and up are player status
     * JSON keyed by slot.
     */
    @Override
    public void recvRequest(int requestId, String result, Bitmap img) {

        switch(requestId){
            case 1:
                recvImageBg(img);
                break;

            case 10:case 11:case 12:case 13:
            case 14:case 15:case 16:case 17:
                recvJsonPlayer(requestId, result);
                break;
        }
    }

    /**
     * Central message dispatcher. Every deferred, delayed or cross-component step ends up here,
     * keyed by msg.what; arg1 is usually a slot.
     */
    @Override
    public void recvMessage(Message msg) {

        // After remove() every message is dropped, including delayed ones scheduled before
        // destruction.
        if (core == null) {
            return;
        }

        switch (msg.what) {
            // startAnimationAttack
            case 6:
                startAnimationStart(msg.arg1, msg.arg2);
                break;

            // endAnimation
            case 8:
                playerData[msg.arg1].animating = false;
                break;

            // setEnemyDestroy
            case 10:
                setEnemyDestroy();
                break;

            // SHOW メッセージ表示
            case 12:
                showBattleMessage(msg.arg1, msg.obj.toString());
                break;

            // startAnimationDead
            case 13:
                showPlayerDead(msg.arg1);
                break;

            // setComboIndex コンボ順
            case 14:
                setComboIndex(msg.arg1);
                break;

            // freezePlayer
            case 15:
                freezePlayer(msg.arg1);
                break;

            // freezePlayerBreak
            case 16:
                freezePlayerBreak(msg.arg1);
                break;

            // attackBurst 状態解除
            case 17:

                playerData[msg.arg1].burst = 0;
                break;

            // Random CPU chat line for slot arg1.
            case 20:
                showCpuMessage(msg.arg1);
                break;

            // Sets animation frame arg2 on slot arg1 during an attack.
            case 25:
                playerData[msg.arg1].setImage(msg.arg2);
                break;

            // Shows the named effect image on a slot; used for the first-in-chain marker.
            case 26:
                setImageResource("imageViewEffectPlayer" + msg.arg1, (String) msg.obj);
                break;

            // hideAnimationComboChain
            case 28:
                hideAnimationComboChain();
                break;

            // コンボチェイン演出のフェードアウト
            case 29:
                startAnimationAlpha("imageViewEffectBg", 1.0f, 0.0f, 500, 0);
                startAnimationAlpha("imageViewEffectFront", 1.0f, 0.0f, 500, 0);
                break;

            // showAnimationComboChain
            case 30:
                showAnimationComboChain();
                break;

            // showComboBreak
            case 33:
                showComboBreak(msg.arg1);
                break;

            // 防がれた時のアニメーション
            case 34:
                showPlayerFend(msg.arg1);
                startAnimation("relativeLayoutPlayer" + msg.arg1, animationFendPlayer[msg.arg1]);
                break;

            // コンボチェイン
            case 35:
                showTextViewChain(msg.arg1, (String) msg.obj);
                break;

            // コンボ
            case 36:
                removeImage("imageViewEffectPlayer" + msg.arg1);
                setTextColor("textViewComboIndexPlayer" + msg.arg1, msg.arg2);
                break;

            // ダメージ
            case 37:
                showPlayerDamage(msg.arg1, msg.arg2);
                break;

            // アイテム演出開始
            case 39:
                showAnimationItem();
                break;

            // アイテム演出終了
            case 40:
                hideAnimationItem();
                break;

            // Applies a position change for slot arg1.
            case 41:
                recvPlayerPosition(msg.arg1, msg.arg2);
                break;

            // 回復
            case 43:
                setPlayerHeal(msg.arg1, msg.arg2);
                break;

            // シールド
            case 44:
                setPlayerShield(msg.arg1);
                break;

            // コンボ情報テキスト表示
            case 45:
                showComboChainDetail((String) msg.obj);
                break;

            // Fades the board in over arg1 ms.
            case 46:
                setAlphaMainView(true, msg.arg1);
                break;

            // Fades the board out over arg1 ms and fades in the named view over 1.5 s.
            case 47:
                setAlphaMainView(false, msg.arg1);
                startAnimationAlpha((String)msg.obj, 0.0f, 1.0f, 1500, 0);
                break;

            // Updates the loading screen's connection marks.
            case 65:
                setPlayerConnectAfter();
                break;

            case 66:
                setPlayerReraise(msg.arg1, msg.arg2);
                break;

            case 67:
                setPlayerShield(msg.arg1, msg.arg2);
                break;

            case 68:
                startAnimationEnd(msg.arg1, msg.arg2);
                break;

            case 69:
                endAnimationEnd(msg.arg1);
                break;

            // Refreshes a slot's AP from the timestamp in obj.
            case 70:
                setPlayerAp(msg.arg1, (Long) msg.obj);
                break;

            // Plays queued effect sounds; obj carries the Float volume or flag.
            case 98:
                startSeIfAfter(msg.arg1, (Float) msg.obj);
                break;

            case 99:
                startSeAfter(msg.arg1, (Float) msg.obj);
                break;

            case 100:
                startTimer();
                break;

            // READY/GO sequence step.
            case 101:
                showReadyGo(msg.arg1);
                break;

            // Starts the match after GO!.
            case 102:
                startGame();
                break;

            case 104:
                changeAdvice(msg.arg1);
                break;

            case 105:
                showGameOver(msg.arg1);
                break;

            case 106:
                showGameOverFinish(msg.arg1, msg.arg2);
                break;

            // Startup sequence: 111 inflates, 112 sizes views, 113 reads match data, 114 finishes
            // views, 115 leaves the loading screen.
            case 111:
                setContent();
                break;

            case 112:
                setupView();
                break;

            case 113:
                setupData();
                break;

            case 114:
                setupViewAfter();
                break;

            case 115:
                hideStartView();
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

            // チェックコネクト
            case 202:
                checkConnect();
                break;

            case 203:
                checkPoison();
                break;

            case 204:
                loopImage();
                break;

            // Per-tick network sends: ready packets before the start, state packets during play.
            case 205:
                puzzleUdp.sendDataReady();
                break;

            case 206:
                puzzleUdp.sendDataUdp();
                break;

            case 208:
                cpuAction(msg.arg1);
                break;

            case 209:
                autoAction();
                break;

            // Item use by slot index; 302 ends an item state and 303 unlocks item buttons.
            case 300:
                sendDataItem(msg.arg1);
                break;

            case 302:
                useItemBreak(msg.arg1, msg.arg2);
                break;

            case 303:
                systemData.itemLock = false;
                break;

            // Network payloads re-posted by the recv* callbacks.
            case 1001:
                recvPlayerCommandAfter(msg.arg1, (String) msg.obj);
                break;

            case 1003:
                recvSystemCommandAfter((String) msg.obj);
                break;

            case 1004:
                recvPlayerHpAfter(msg.arg1, msg.arg2);
                break;
        }
    }

    /**
     * Top of a team row: row 0 starts half a box below startTop, later rows two and a half boxes
     * below, each reduced by 27% of that offset. Example: startTop 79 and box 253 give 171 for row
     * 0 and 540 for row 1.
     */
    private int getPlayerViewTop(int orgIndex, int top, int playerHeight){

        float bai = 0.5f;

        if(orgIndex != 0){
            bai = 2.5f;
        }

        float offset = bai * (float)playerHeight;

        return (int)((float)top + offset - offset * 0.27f);
    }

    /**
     * Win point colour: cyan at 160 or more, red at 80 or less, yellow between.
     */
    private int getWinpointColor(int point){

        int color;

        if(point >= 160){
            color = Color.CYAN;
        }else if(point <= 80){
            color = 0xFFFF3333;
        }else{
            color = Color.YELLOW;
        }

        return color;
    }

    @Override
    public int getEnemyDamage(int type, int key, int damage) {
        return 0;
    }

    @Override
    public void recvEnemyCommand(int type, String command) {
    }

    @Override
    public void recvEnemyHp(int type, int hp) {
    }

    /**
     * Drives timerProcess every 50 ms. It holds the activity weakly so that a pending tick does
     * not keep a destroyed activity alive.
     */
    private static class TimerHandler extends Handler {

        /**
         * Once the activity is collected, get() returns null and the tick chain stops.
         */
        private WeakReference<PuzzleGroupActivity> reference;

        private TimerHandler(PuzzleGroupActivity activity){
            reference = new WeakReference<PuzzleGroupActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            PuzzleGroupActivity activity = null;

            if (reference != null) {
                activity = reference.get();
            }
            if (activity == null) {
                return;
            }
            // Runs the tick before scheduling the next, so a slow tick delays later ticks instead
            // of stacking them.
            activity.timerProcess();                        // メイン処理

            // obtainMessage() has what 0, which is what stopTimer removes.
            sendMessageDelayed(obtainMessage(), 50);     // 50ms後に再設定
        }
    }
}
