/*
 * Runs a four-against-four team puzzle battle. Slots 0–3 of the player array are the local team,
 * with slot 0 as this device's player, and slots 4–7 are the opposing team. Nearly every step is
 * posted to Core2 as a numbered message and run from recvMessage: staged setup, delayed animation
 * phases, 50 ms timer ticks and work handed over from network callbacks. Startup goes setContent,
 * setupView, setupData, setupViewAfter; status responses then fill each player, and once all have
 * arrived the timer starts and drives AP, CPU turns, poison, connection checks and UDP sends. A
 * device with systemData.host set applies damage, heals, shields, combo order and combo chains
 * itself and broadcasts them as "="-separated command strings. Other devices send requests and
 * apply what arrives in recvPlayerCommandAfter, recvSystemCommandAfter and recvPlayerHpAfter.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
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

public class PuzzleCorpsActivity extends BattleActivity implements
		Core2.CoreInterface,
		BattleResult.ResultInterface,
		PuzzleUdp.UdpInterface,
		PuzzleInterface {

	// フィールド
	private PuzzleMainView mainView;
	/**
	 * Message loop for the screen: messages posted here come back through recvMessage, which
	 * switches on msg.what. remove() sets this to null, and recvMessage then drops anything still
	 * queued.
	 */
	private Core2 core;
	/**
	 * Created in startTimer once every player's status has arrived; it ticks timerProcess every 50
	 * ms until stopTimer removes its pending message.
	 */
	private TimerHandler timerHandler;
	/**
	 * Shared match state read by almost every method (host flag, start/finish/ready flags,
	 * combo-break gauges, living-slot lists, panel visibility); remove() sets it to null, so late
	 * callbacks check it first.
	 */
	private PuzzleSystemData systemData;
	private SoundLite sound;
	private BattleGameStart gameStart;
	private BattleGameOver gameOver;
	private BattleResult result;
	/**
	 * Network peer for this match; it also maps user ids to slots (setHashMap/getIndex) and
	 * mirrors hp, shield and reraise for each slot in playerData.
	 */
	private PuzzleUdp udp;
	private PuzzleMvp mvp;
	private PuzzleItem puzzleItem;
	/**
	 * Slots 0–3 are this team, with 0 being this device's player, and 4–7 the enemy team; a slot
	 * whose user id is 0 or less is marked dummyData and filled by setDummyData.
	 */
	private PuzzlePlayerData[] player = new PuzzlePlayerData[8];
	private CustomProgressView progressViewAuto;
	/**
	 * Index 0 is the own team's combo-break gauge, which is filled with setProgressReverse; index
	 * 1 is the enemy team's, which uses setProgress.
	 */
	private CustomProgressView[] progressViewBreak = new CustomProgressView[2];
	private CustomProgressView[] progressViewPlayer = new CustomProgressView[8];
	/**
	 * Only indices 2, 3 and 4 are filled (chain background, chain front, item background) by
	 * setAnimationDrawable; the others stay null.
	 */
	private AnimationDrawable[] animationDrawable = new AnimationDrawable[6];
	private AnimationSet[] animationQuakePlayer = new AnimationSet[8];
	private AnimationSet[] animationFendPlayer = new AnimationSet[8];
	/**
	 * Fade-and-grow animators for the chain banner: index 0 for the own team's textViewChain, 1
	 * for textViewChainEnemy.
	 */
	private ObjectAnimator[] animatorPlayer = new ObjectAnimator[2];
	private ObjectAnimator[] animatorDamagePlayer = new ObjectAnimator[8];
	/**
	 * Indexed [attacker slot][target row 0–3][phase], where phase 0 moves the card out to the
	 * target row and phase 1 brings it back; built in setPlayerView.
	 */
	private ObjectAnimator[][][] animatorAttackPlayer = new ObjectAnimator[8][4][2];

	// 処理
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Message 111 runs setContent right away; message 109 calls showDialogBootError after 60
		// s, which only shows a dialog if the match has not reached READY by then.
		super.onCreate(savedInstanceState);
		Util.log("PuzzleCorps: onCreate()");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		systemData = new PuzzleSystemData();
		core = new Core2(this);
		core.sendMessage(111);
		core.sendMessageDelayed(109, 60000);
	}

	/**
	 * Inflates the layout and queues setupView (112) then setupData (113); if inflating throws,
	 * the whole step is retried one second later through message 111.
	 */
	private void setContent() {
		try {
			setContentView(getId("activity_puzzle_corps", "layout"));
			core.sendMessage(112);
			core.sendMessage(113);
		} catch (RuntimeException e) {
			core.sendMessageDelayed(111, 1000);
		}
	}

	/**
	 * Reads the lobby's Intent extras. userId, isCpu, port and the address arrays are indexed by
	 * own-team slot 0–3, and enemyId by enemy slot minus 4. It then builds the player slots,
	 * elects the host, and requests each player's status and the background image.
	 */
	private void setupData() {
		// Intent
		Intent intent = getIntent();
		int[] userId = intent.getIntArrayExtra("userId");
		int[] isCpu = intent.getIntArrayExtra("isCpu");
		int[] port = intent.getIntArrayExtra("port");
		int[] enemyId = intent.getIntArrayExtra("enemyId");
		String[] localAddress = intent.getStringArrayExtra("localIp");
		String[] globalAddress = intent.getStringArrayExtra("globalIp");
		String bgImg = intent.getStringExtra("bgImg");
		systemData.gameSetting = intent.getIntExtra("gameSetting", 0);
		systemData.winPoint = intent.getIntExtra("winPoint", 0);
		systemData.winPointEnable = intent.getIntExtra("winPointEnable", 1);
		systemData.itemPointW = intent.getIntExtra("itemPointW", 5);
		systemData.itemPointS = intent.getIntExtra("itemPointS", 50);
		systemData.gunId = intent.getIntExtra("gunId", 0);
		systemData.enemyGunId = intent.getIntExtra("enemyGunId", 0);
		// ItemView
		puzzleItem = new PuzzleItem(this);
		// UDP
		udp = new PuzzleUdp(this);
		udp.setType(3);
		// Counts CPU teammates among slots 0–3; a count of 3 means this device is the only human
		// on its team.
		int cpuCount = 0;
		for (int i = 0; i < 8; i++) {
			player[i] = new PuzzlePlayerData();
			int id = 0;
			boolean cpu = false;
			// Own-team slots take their id and CPU flag from the Intent; enemy slots 4–7 are
			// always CPU, so their ids come from enemyId.
			if (i <= 3) {
				id = userId[i];
				cpu = isCpu[i] == 1;
			} else {
				id = enemyId[i - 4];
				cpu = true;
			}
			player[i].userId = id;
			// Registers user id to slot; commands from peers name players by user id, and
			// udp.getIndex turns them back into slots with this map.
			udp.setHashMap(id, i);
			// A non-positive id becomes a dummy slot; only real ids count toward playerCountMax,
			// which recvJsonPlayer compares against to know when all status responses are in.
			if (id <= 0) {
				player[i].dummyData = true;
			} else {
				systemData.playerCountMax++;
			}
			if (cpu) {
				if (i <= 3) {
					cpuCount++;
					// Own-team CPU slots reset their AP here; enemy slots get apNext and resetAp
					// in setupGameSetting instead.
					player[i].resetAp();
				}
				player[i].cpu = true;
				udp.setCpuData(i);
			} else {
				udp.setPlayerData(i, port[i], localAddress[i], globalAddress[i]);
			}
		}
		// Must run after the loop because it writes apNext into player[4..7], which are created
		// above.
		setupGameSetting();
		// indexes1 and indexes2 list the living slots of each team; removeIndex takes a slot out
		// on death and resetPlayerDead puts it back.
		for (int i = 0; i <= 3; i++) {
			systemData.indexes1.add(i);
		}
		for (int i = 4; i <= 7; i++) {
			systemData.indexes2.add(i);
		}
		// ホストを設定
		if (cpuCount == 3) {
			systemData.cpu = true;
			systemData.host = true;
			systemData.hostId = player[0].userId;
			systemData.hostIndex = 0;
			udp.recvStart = true;
			udp.recvConnect = true;
		} else {
			setHostId();
		}
		setHostLabel();
		if (systemData.host) {
			// The host deals the first combo order for its own team now; the enemy team's order is
			// dealt by message 14 with offset 4, which startGame posts.
			setComboIndex(0);
		}
		systemData.state = 1;
		player[0].targetEnemy = 4;
		for (int i = 0; i < 8; i++) {
			if (player[i].dummyData) {
				continue;
			}
			// One status request per real player; the request id i + 10 lets recvRequest route the
			// reply to recvJsonPlayer, which subtracts 10 again to find the slot. Slot 0 adds the
			// own flag.
			String url = "http://game.example/api/status_get.php?json=on&game=11&game2=3&id="
					+ player[i].userId;
			if (i == 0) {
				url += "&own=yes";
			}
			core.sendRequest(i + 10, url);
		}
		core.sendRequest(1, "http://game.example" + bgImg, 0);
		core.sendMessage(114);
		// state goes 1 → 2 here and 3 in recvJsonPost; showDialogBootError passes it to the error
		// dialog, so it records how far startup got.
		systemData.state = 2;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning without calling super keeps the default back handling from being started by
		// this key press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.log("PuzzleCorps: onResume()");
		// setupSound returns early once sound exists, so resuming does not restart BGM or reload
		// effects.
		setupSound();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.log("PuzzleCorps: onPause()");
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		Util.log("PuzzleCorps: onUserLeaveHint()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("PuzzleCorps: onDestroy()");
		remove();
		// メモリの解放
		System.runFinalization();
		System.gc();
	}

	private boolean existPlayerData(int i) {
		return player != null && player[i] != null;
	}

	/**
	 * Runs once per activity: BGM 18 at 0.6 volume plus every shared effect the match plays by
	 * resource id. Character attack sounds are loaded later in setPlayerImage.
	 */
	private void setupSound() {
		if (sound != null) {
			return;
		}
		sound = getSound();
		sound.startBgm(18, 0.6f);
		sound.loadSe(getId("se11", "raw"));
		sound.loadSe(getId("se21", "raw"));
		sound.loadSe(getId("se23", "raw"));
		sound.loadSe(getId("se29", "raw"));
		sound.loadSe(getId("se31", "raw"));
		sound.loadSe(getId("se47", "raw"));

		sound.loadSe(getId("se54", "raw"));
		sound.loadSe(getId("se71", "raw"));
		sound.loadSe(getId("se72", "raw"));
		sound.loadSe(getId("se87", "raw"));
		sound.loadSe(getId("se104", "raw"));
		sound.loadSe(getId("se109", "raw"));
		sound.loadSe(getId("jingle13", "raw"));
		sound.loadSe(getId("jingle14", "raw"));
		// パズルコープス 効果音
		sound.loadSe(getId("pzb_move1", "raw"));
		sound.loadSe(getId("pzb_combo1", "raw"));
		sound.loadSe(getId("pzb_player_damage", "raw"));
	}

	/**
	 * Sizes every view from the display size saved under "frame". The board is 6 blocks wide and 5
	 * tall; four player rows share the remaining height. Example: width 1080 and height 1920 give
	 * blockSize 180, board height 900 and height2 1020.
	 */
	private void setupView() {
		Context context = getApplicationContext();
		SharedPreferences pref = getSharedPreferences("frame",
				Context.MODE_PRIVATE);
		systemData.displayWidth = pref.getInt("displayWidth", 0);
		systemData.displayHeight = pref.getInt("displayHeight", 0);
		systemData.tablet = Util.isTablet(context);
		if (systemData.tablet) {
			setTextSize("textViewChain", 40);
			// On tablets the play area is narrowed to a 10:16 portrait strip of the full height
			// and centered, so all later math uses this reduced width.
			systemData.displayWidth = (int) (systemData.displayHeight
					/ 16f * 10f);
			FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
					systemData.displayWidth,
					ViewGroup.LayoutParams.MATCH_PARENT);
			fParams.gravity = Gravity.CENTER;
			setLayoutParams("linearLayoutRoot", fParams);
		}
		int blockSize = (int) (systemData.displayWidth / 6f);
		// The dragged drop is drawn 1.5 times a block, e.g. 270 px for a 180 px block.
		int dropSize = (int) (blockSize * 1.5f);
		int height = (int) (blockSize * 5f);
		int height2 = systemData.displayHeight - height;
		systemData.playerWidth = (int) (systemData.displayWidth * 0.21f);
		systemData.playerHeight = systemData.playerWidth
				+ Util.dipToPx(context, 9);
		// Centers four player rows that overlap by 15% of their height in the space below the
		// board. Example: height2 1020, playerHeight 253 → (1020 − 860.2) × 0.5 = 79.9, so
		// startTop 79.
		systemData.startTop = (int) ((height2 - (systemData.playerHeight * 0.85f) * 4f) * 0.5f);
		// 開始画面
		RelativeLayout rLayout = (RelativeLayout) getView("relativeLayoutLoading");
		if (rLayout != null) {
			gameStart = new BattleGameStart(this);
			gameStart.showGameStart(rLayout, getLocalClassName(), 3);
		}
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
		setLayoutParams("relativeLayoutMain", lParams);
		mainView = (PuzzleMainView) getView("mainView");
		if (mainView != null) {
			mainView.textViewCombo = (TextView) getView("textViewCombo");
			mainView.imageViewDrop = (ImageView) getView("imageViewDrop");
			mainView.linearLayoutLock = (LinearLayout) getView("linearLayoutLock");
			mainView.setInterface(this);
			mainView.setLock(true);
			mainView.setBoss(true);
			mainView.setResources();
			mainView.setAnimationCombo();
			mainView.setSize(blockSize, dropSize);
			mainView.initDrops();
			mainView.paramsDrop = new RelativeLayout.LayoutParams(dropSize,
					dropSize);
			mainView.imageViewDrop.setLayoutParams(mainView.paramsDrop);
			mainView.imageViewDrop.setAlpha(0.5f);
			mainView.paramsCombo = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		// ComboBreak
		progressViewBreak[0] = (CustomProgressView) getView("customProgressViewBreak0");
		progressViewBreak[1] = (CustomProgressView) getView("customProgressViewBreak1");
		progressViewBreak[0].setColor(getId("custom_progress3", "drawable"));
		progressViewBreak[1].setColor(getId("custom_progress1", "drawable"));
		// comboBreakMax is the gauge value setComboBreak caps at before it triggers a combo break.
		progressViewBreak[0].setMax(systemData.comboBreakMax);
		progressViewBreak[1].setMax(systemData.comboBreakMax);
		// 攻撃対象位置
		int width = (int) (systemData.displayWidth * 0.345f);
		int top = systemData.startTop
				+ (int) (systemData.playerHeight * 0.28f);
		int height3 = width * 2;
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(width,
				height3);
		rParams.setMargins(0, top, 0, 0);
		rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("linearLayoutTargetPlayer", rParams);
		rParams = new RelativeLayout.LayoutParams(width, height3);
		rParams.setMargins(0, top, 0, 0);
		setLayoutParams("linearLayoutTargetEnemy", rParams);
		// 左右矢印位置
		rParams = new RelativeLayout.LayoutParams(width,
				(int) (width * 0.5f));
		rParams.setMargins(0, top, 0, 0);
		rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("linearLayoutChangePosition", rParams);
		setAlpha("imageViewChangePosition0", 0.5f);
		setAlpha("imageViewChangePosition1", 0.5f);
		// 左右Player位置
		int positionWidth = (int) (systemData.displayWidth * 0.1725f);
		RelativeLayout.LayoutParams rParamsRight = new RelativeLayout.LayoutParams(
				positionWidth, systemData.playerHeight);
		RelativeLayout.LayoutParams rParamsLeft = new RelativeLayout.LayoutParams(
				positionWidth, systemData.playerHeight);
		rParamsRight.setMargins(0, systemData.startTop, 0, 0);
		rParamsLeft.setMargins(0, systemData.startTop, 0, 0);
		rParamsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rParamsLeft.addRule(RelativeLayout.LEFT_OF, getId("imageViewPositionRight", "id"));
		setLayoutParams("imageViewPositionRight", rParamsRight);
		setLayoutParams("imageViewPositionLeft", rParamsLeft);
		rParams = new RelativeLayout.LayoutParams((int) (width * 0.48f),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("textViewYou", rParams);
		// Item 表示位置
		int size = (int) (height2 * 0.7f);
		RelativeLayout.LayoutParams rBgParams = new RelativeLayout.LayoutParams(
				height2,
				height2);
		RelativeLayout.LayoutParams rRight = new RelativeLayout.LayoutParams(
				height2,
				height2);
		RelativeLayout.LayoutParams rCenter = new RelativeLayout.LayoutParams(
				size,
				size);
		rBgParams.leftMargin = (int) (systemData.displayWidth * 0.08f * -1f);
		rRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rRight.rightMargin = (int) (systemData.displayWidth * 0.24f * -1f);
		rCenter.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams("imageViewEffectItemEnemy", rBgParams);
		setLayoutParams("imageViewEffectItemPlayer", rRight);
		setLayoutParams("imageViewEffectItemPlayerCenter", rCenter);
		// アイテム使用時エラー
		rParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rParams.addRule(RelativeLayout.ABOVE, getId("frameLayoutBattleItem",
				"id"));
		rParams.bottomMargin = Util.dipToPx(context, 10);
		setLayoutParams("textViewUseItemError", rParams);
		// Game End ボタン
		int buttonWidth = (int) (systemData.displayWidth * 0.3f);
		// Keeps the end button at the artwork's 287:124 aspect ratio, e.g. width 324 → height 139.
		int buttonHeight = (int) (buttonWidth / 287f * 124f);
		rParams = new RelativeLayout.LayoutParams(buttonWidth,
				buttonHeight);
		rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams("imageViewEndButton", rParams);
		// Item , Message
		rParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) (systemData.displayWidth / 640d * 370d));
		rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		setLayoutParams("frameLayoutBattleMessage", rParams);
		// Animation Set
		setAnimation();
		// Game Over
		ImageView imageView = (ImageView) getView("imageViewGameOver");
		gameOver = new BattleGameOver(this);
		gameOver.setImageViewGameOver(imageView, systemData.displayWidth);
		// The game-over overlay starts fully transparent; showGameOver fades it in through
		// BattleGameOver.
		setAlpha("linearLayoutEffect", 0f);
	}

	/**
	 * Queued by setupData as message 114, so player[0] already exists when its apMax sets the
	 * auto-mode gauge's maximum.
	 */
	private void setupViewAfter() {
		// GameSetting
		setText("textViewGameSetting", "Lv." + systemData.gameSetting);

		int width = (int) (systemData.displayWidth * 0.66f);
		int height = Util.dipToPx(getApplicationContext(), 15);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				width,
				height);
		progressViewAuto = (CustomProgressView) getView("progressViewAuto");
		if (progressViewAuto != null) {
			progressViewAuto.setLayoutParams(params);
			progressViewAuto.setColor(getId("custom_progress5", "drawable"));
			progressViewAuto.setMax(player[0].apMax);
		}
	}

	/**
	 * Builds per-slot quake, fend and damage-text animations, the three looping or one-shot effect
	 * drawables, and the two chain banner animators that fade to 0 while growing to 1.2× over 3 s.
	 */
	private void setAnimation() {
		// アニメーション Set
		for (int i = 0; i < 8; i++) {
			setAnimationSet(i);
		}
		setAnimationDrawable(2);
		setAnimationDrawable(3);
		setAnimationDrawable(4);
		// AnimatorSet
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha",
				1f, 0f);
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX",
				1f, 1.2f);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY",
				1f, 1.2f);
		TextView textView = (TextView) getView("textViewChain");
		if (textView != null) {
			textView.setAlpha(0f);
			animatorPlayer[0] = ObjectAnimator.ofPropertyValuesHolder(textView,
					alpha,
					scaleX,
					scaleY);
			animatorPlayer[0].setDuration(3000);
		}
		textView = (TextView) getView("textViewChainEnemy");
		if (textView != null) {
			textView.setAlpha(0f);
			animatorPlayer[1] = ObjectAnimator.ofPropertyValuesHolder(textView,
					alpha,
					scaleX,
					scaleY);
			animatorPlayer[1].setDuration(3000);
		}
	}

	/**
	 * Tears down in dependency order: the timer first so no tick runs against fields being
	 * cleared, then core so queued messages are ignored, then network, items, result, sound, state
	 * and board. Each step is null-checked, so it is harmless if setup never finished.
	 */
	private void remove() {
		if (timerHandler != null) {
			stopTimer();
			timerHandler = null;
		}
		if (core != null) {
			core.remove();
			core = null;
		}
		if (mvp != null) {
			mvp.remove();
			mvp = null;
		}
		if (udp != null) {
			udp.remove();
			udp = null;
		}
		if (puzzleItem != null) {
			puzzleItem.remove();
			puzzleItem = null;
		}
		if (result != null) {
			result.remove();
			result = null;
		}
		if (sound != null) {
			sound.stopBgm();
			sound.remove();
			sound = null;
		}
		if (systemData != null) {
			systemData.remove();
			systemData = null;
		}
		if (mainView != null) {
			mainView.removeBitmaps();
			mainView.remove();
			mainView = null;
		}
		gameOver = null;
		// Clears the per-slot animators and images. animationDrawable has 6 entries, hence i ≤ 5;
		// state icons run 0–5 and attack animators have 4 target rows, hence l ≤ 3.
		for (int i = 0; i < 8; i++) {
			player[i] = null;
			progressViewPlayer[i] = null;
			animatorDamagePlayer[i] = null;
			animationQuakePlayer[i] = null;
			animationFendPlayer[i] = null;
			removeImage("imageViewPlayer" + i);
			removeImage("imageViewShieldPlayer" + i);
			removeImage("imageViewFreezePlayer" + i);
			removeImage("imageViewEffectPlayer" + i);
			removeImage("imageViewTargetPlayer" + i);
			if (i <= 5) {
				removeImage("imageViewComboJob" + i);
				animationDrawable[i] = null;
			}
			for (int l = 0; l < 6; l++) {
				removeImage("imageViewStatePlayer" + i + "_" + l);
				if (l <= 3) {
					for (int m = 0; m < 2; m++) {
						animatorAttackPlayer[i][l][m] = null;
					}
				}
			}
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
		// player is nulled last because several methods reached from late callbacks test player ==
		// null before doing anything.
		player = null;
	}

	/**
	 * Effects go through message 99 so they play from recvMessage, where startSeAfter skips them
	 * if sound has already been released.
	 */
	private void startSe11() {
		// UIボタン効果音
		core.sendMessage(99, getId("se11", "raw"), 0.3f);
	}

	private void startSe(String name, float volume) {
		core.sendMessage(99, getId(name, "raw"), volume);
	}

	private void startSeAfter(int soundId, float volume) {
		if (sound != null) {
			sound.startSe(soundId, volume);
		}
	}

	private void startSeIfAfter(int soundId, float volume) {
		if (sound != null) {
			sound.startSe(soundId, 1f, volume);
		}
	}

	/**
	 * Same as startSe but through message 98, which plays via the three-argument
	 * SoundLite.startSe.
	 */
	@Override
	public void startSeIf(int soundId, float volume) {
		core.sendMessage(98, soundId, volume);
	}

	/**
	 * Maps the difficulty level to enemy combo range, enemy AP interval and heal rate, in tens:
	 * ≤10, ≤20 … ≤100, with anything above 100 taking the last branch. Example: level 45 → combo
	 * 2, range 5, second 95, heal 25.
	 */
	private void setupGameSetting() {
		int combo = 3;
		int range = 10;
		int second = 90;
		int heal = 50;
		if (systemData.gameSetting <= 10) {
			combo = 1;
			range = 5;
			second = 115;
			heal = 5;
		} else if (systemData.gameSetting <= 20) {
			combo = 1;
			range = 5;
			second = 110;
			heal = 10;
		} else if (systemData.gameSetting <= 30) {
			combo = 1;
			range = 5;
			second = 105;
			heal = 15;
		} else if (systemData.gameSetting <= 40) {
			combo = 1;
			range = 5;
			second = 100;
			heal = 20;
		} else if (systemData.gameSetting <= 50) {
			combo = 2;
			range = 5;
			second = 95;
			heal = 25;
		} else if (systemData.gameSetting <= 60) {
			combo = 2;
			range = 6;
			second = 90;
			heal = 30;
		} else if (systemData.gameSetting <= 70) {
			combo = 2;
			range = 7;
			second = 85;
			heal = 35;
		} else if (systemData.gameSetting <= 80) {
			combo = 3;
			range = 8;
			second = 80;
			heal = 40;
		} else if (systemData.gameSetting <= 90) {
			combo = 3;
			range = 9;
			second = 75;
			heal = 45;
		} else if (systemData.gameSetting <= 100) {
			combo = 4;
			range = 10;
			second = 70;
			heal = 50;
		} else {
			combo = 1;
			range = 5;
			second = 80;
			heal = 40;
		}
		systemData.comboMin = combo;
		// cpuAction rolls enemy combos as random × comboMax + comboMin, which spans
		// comboMin..range. Level 45: comboMin 2, comboMax 5 − 1 = 4, so combos 2–5.
		systemData.comboMax = range - (combo - 1);
		systemData.healPer = heal;
		// AP値セット
		for (int i = 4; i < 8; i++) {
			// Enemy AP interval is second × 60, e.g. 95 → 5700; resetAp then applies it to each
			// enemy slot.
			player[i].apNext = second * 60;
			player[i].resetAp();
		}
	}

	/**
	 * Only the own team (slots 0–3) is reported for MVP judging.
	 */
	private MvpPlayerData[] getMvpPlayerData() {
		MvpPlayerData[] data = new MvpPlayerData[4];
		for (int i = 0; i < 4; i++) {
			data[i] = new MvpPlayerData();
			data[i].userId = player[i].userId;
			data[i].name = player[i].name;
			data[i].cpu = player[i].cpu;
			data[i].dead = player[i].dead;
			data[i].damagePoint = player[i].damagePoint;
			data[i].supportPoint = player[i].supportPoint;
			data[i].itemPoint = player[i].itemPoint;
		}
		return data;
	}

	@Override
	public void sendResult(int what, int winpoint) {
		result = new BattleResult(this);
		result.sendResult(what, winpoint, systemData.gameSetting, 3, 3);
		if (what == 1) {
			showWinPoint(3, winpoint);
		}
	}

	@Override
	public int[] getResultData() {
		return new int[] {
				udp.playerData[0].port,
				player[0].gameId,
				player[0].userId,
				systemData.gunId,
				systemData.enemyGunId
		};
	}

	@Override
	public void setGoldExp(int gold, int exp) {
		if (systemData != null) {
			systemData.gold = gold;
			systemData.exp = exp;
		}
	}

	/**
	 * Elects the host as the smallest user id among own-team humans still connected; this device
	 * is host if its id is not larger. Example: ids 120 (self) and 87 connected → sorted
	 * {0,0,87,120} → host 87 and this device is a guest. When exactly three slots are CPU or
	 * disconnected, this device becomes host in CPU mode.
	 */
	private void setHostId() {
		systemData.hostId = player[0].userId;
		systemData.hostIndex = 0;
		int[] id = new int[4];
		int count = 0;
		for (int i = 0; i < 4; i++) {
			if (!player[i].cpu && udp.playerData[i].connect) {
				id[i] = player[i].userId;
			} else {
				count++;
			}
		}
		if (count != 3) {
			// Sorting ascending pushes the zero entries for CPU or disconnected slots to the
			// front, so the first non-zero entry is the smallest live id.
			Arrays.sort(id);
			int sortId = 0;
			for (int i = 0; i < 4; i++) {
				if (id[i] != 0) {
					sortId = id[i];
					break;
				}
			}
			systemData.host = player[0].userId <= sortId;
			systemData.hostId = sortId;
			systemData.hostIndex = udp.getIndex(sortId);
		} else {
			systemData.cpu = true;
			systemData.host = true;
		}
	}

	/**
	 * Pushes the election result into udp and relabels "Host"/"Guest"; it is run again at
	 * startGame and after a host drops in connectError.
	 */
	private void setHostLabel() {
		if (systemData == null) {
			return;
		}
		udp.host = systemData.host;
		udp.hostId = systemData.hostId;
		setText("textViewYou", systemData.host ? "Host" : "Guest");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("textViewYou", params);
	}

	/**
	 * Deals each living member of one team a distinct random turn number for the combo chain; dead
	 * members get 10, which marks them as out. The result is broadcast as system command
	 * "1=ids=orders", read by recvPlayerComboIndex. Example: three living → numbers {0,1,2}
	 * shuffled among them.
	 */
	private void setComboIndex(int offset) {
		if (systemData.finish) {
			return;
		}
		int max = offset + 4;
		int size = 0;
		if (offset == 0) {
			size = systemData.indexes1.size();
		} else {
			size = systemData.indexes2.size();
		}
		ArrayList<Integer> indexList = new ArrayList<Integer>();
		// Turn numbers 0 and 1 are always dealt, 2 only for three or more living members, 3 only
		// for four, matching setComboChain's check that the number of players already chained
		// equals the hitter's turn number.
		indexList.add(0);
		indexList.add(1);
		if (size >= 3) {
			indexList.add(2);
		}
		if (size == 4) {
			indexList.add(3);
		}

		for (int i = offset; i < max; i++) {
			if (player[i].dead) {
				player[i].comboIndex = 10;
				continue;
			}
			int listSize = indexList.size();
			if (listSize == 0) {
				return;
			}
			int randId = (int) (Math.random() * listSize);
			player[i].comboIndex = indexList.get(randId);
			// The label shows the turn number plus one, and the player due first (0) gets the
			// highlight effect through message 26.
			setText("textViewComboIndexPlayer" + i, String.valueOf(player[i].comboIndex
					+ 1));
			if (player[i].comboIndex == 0) {
				core.sendMessage(26, i, "effect_cc_char1_4");
			}
			indexList.remove(randId);
		}
		String command = "";
		if (offset == 0) {
			command = getComboIndexCommand1();
		} else {
			command = getComboIndexCommand2();
		}
		udp.setSystemCommand(2, command);
	}

	/**
	 * Switching sides broadcasts "4=position" and re-lays the card; position 0 deals 1.6× damage
	 * and 1 deals 0.8× in getPlayerDamage. Tapping the side already chosen instead clears a
	 * heal/shield target back to self.
	 */
	public void onClickSwitchPosition(View v) {
		if (player[0].dead || player[0].freezing) {
			return;
		}
		startSe("se71", 1.0f);
		boolean sameId = false;
		if (v.getId() == getId("imageViewPositionRight", "id")) {
			sameId = player[0].position == 1;
			player[0].position = 1;
		} else {
			sameId = player[0].position == 0;
			player[0].position = 0;
		}
		if (sameId) {
			if (player[0].targetPlayer == 0) {
				return;
			}
			resetTargetPlayer();
			player[0].targetPlayer = 0;
		} else {
			udp.setPlayerCommand(0, "4=" + player[0].position);
			setPlayerView(0);
		}
	}

	private void resetTargetPlayer() {
		setVisibility("imageViewTargetPlayer1", View.GONE);
		setVisibility("imageViewTargetPlayer2", View.GONE);
		setVisibility("imageViewTargetPlayer3", View.GONE);
	}

	/**
	 * Reuses the click handler with a bare View carrying the target's id; the early return matters
	 * because clicking the current target again would toggle it back to self.
	 */
	private void updateTargetAuto(int index) {
		if (player[0].targetPlayer == index) {
			return;
		}
		View v = new View(this);
		v.setId(getId("linearLayoutTargetPlayer" + index, "id"));
		onClickSwitchTargetPlayer(v);
	}

	/**
	 * Chooses the teammate for heal and shield drops and single-target helping items. Target 0
	 * means self. An unknown view also maps to 0, and tapping the current target again clears it
	 * to 0. While the item panel is open, a tap only closes the panel.
	 */
	public void onClickSwitchTargetPlayer(View v) {
		if (v == null ||
				systemData == null ||
				!existPlayerData(0)) {
			return;
		}
		if (systemData.showItemView) {
			showItemView(false);
			return;
		}
		int resId = v.getId();
		int id = 0;
		if (resId == getId("linearLayoutTargetPlayer0", "id")) {
		} else if (resId == getId("linearLayoutTargetPlayer1", "id")) {
			id = 1;
		} else if (resId == getId("linearLayoutTargetPlayer2", "id")) {
			id = 2;
		} else if (resId == getId("linearLayoutTargetPlayer3", "id")) {
			id = 3;
		}
		if (player[0].dead) {
			return;
		}
		startSe("se71", 1.0f);
		boolean changed = player[0].targetPlayer != id;
		resetTargetPlayer();
		if (changed) {
			setVisibility("imageViewTargetPlayer" + id, View.VISIBLE);
			player[0].targetPlayer = id;
		} else {
			player[0].targetPlayer = 0;
		}
	}

	/**
	 * Chooses which enemy slot this player's attacks and debuff items hit; unknown views default
	 * to slot 4, and dead enemies cannot be chosen.
	 */
	public void onClickSwitchTargetEnemy(View v) {
		if (v == null ||
				systemData == null ||
				!existPlayerData(0)) {
			return;
		}
		if (systemData.showItemView) {
			showItemView(false);
			return;
		}
		int resId = v.getId();
		int id = 4;
		if (resId == getId("linearLayoutTargetEnemy4", "id")) {
		} else if (resId == getId("linearLayoutTargetEnemy5", "id")) {
			id = 5;
		} else if (resId == getId("linearLayoutTargetEnemy6", "id")) {
			id = 6;
		} else if (resId == getId("linearLayoutTargetEnemy7", "id")) {
			id = 7;
		}
		if (player[0].dead || player[id].dead) {
			return;
		}
		startSe("se71", 1.0f);
		switchTargetEnemy(id);
	}

	private void switchTargetEnemy(int index) {
		resetTargetEnemy();
		setVisibility("imageViewTargetPlayer" + index, View.VISIBLE);
		player[0].targetEnemy = index;
	}

	private void resetTargetEnemy() {
		setVisibility("imageViewTargetPlayer4", View.GONE);
		setVisibility("imageViewTargetPlayer5", View.GONE);
		setVisibility("imageViewTargetPlayer6", View.GONE);
		setVisibility("imageViewTargetPlayer7", View.GONE);
	}

	/**
	 * charId has the form "a-b": a picks the attack sound and, with b, the frames c<a>_<b>_0..4.
	 * Example "12-2" → se36 and c12_2_0…c12_2_4. Enemy frames are mirrored horizontally so both
	 * teams face each other. It then sets up name, HP bar, layout and the start-screen portrait.
	 */
	private void setPlayerImage(int index, String charId) {
		if (charId == null || charId.isEmpty()) {
			return;
		}
		String[] temp = charId.split("-", -1);
		player[index].attackSe = getAttackSe(Integer.parseInt(temp[0]));
		if (sound != null) {
			sound.loadSe(player[index].attackSe);
		}
		for (int i = 0; i < 5; i++) {
			int id = getId("c" + temp[0] + "_" + temp[1] + "_" + i, "drawable");
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
			if (index >= 4) {
				// 敵側は左右反転
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				Matrix matrix = new Matrix();
				matrix.preScale(-1, 1);
				Bitmap revertBitmap = Bitmap.createBitmap(bitmap,
						0, 0,
						width, height,
						matrix, true);
				player[index].setBitmap(i, revertBitmap);
			} else {
				player[index].setBitmap(i, bitmap);
			}
		}
		player[index].imageView = (ImageView) getView("imageViewPlayer"
				+ index);
		player[index].setImage(0);
		setText("textViewNamePlayer" + index, player[index].name);
		setText("textViewHpPlayer" + index, String.valueOf(player[index].hp));
		if (systemData.tablet) {
			setTextSize("textViewHpPlayer" + index, 12);
			setTextSize("textViewNamePlayer" + index, 12);
			setTextSize("textViewComboIndexPlayer" + index, 28);
		}
		// HP
		int width = (int) (systemData.playerWidth * 0.6f);
		int height = Util.dipToPx(getApplicationContext(), 7);
		int height3 = Util.dipToPx(getApplicationContext(), 2);
		progressViewPlayer[index] = (CustomProgressView) getView("customProgressViewPlayerHp"
				+ index);
		if (progressViewPlayer[index] != null) {
			progressViewPlayer[index].setMax(player[index].hp);
			progressViewPlayer[index].setColor(getId("custom_progress6",
					"drawable"));
		}
		setPlayerView(index);
		setProgressView(index, width, height, height3);
		gameStart.setPlayerName(index, player[index].name);
		// The start-screen portrait is cut from a sheet as square tiles one third of its width;
		// e.g. a 300 px wide sheet yields two 100×100 tiles at x 0 and x 100.
		String name = "game_char_" + temp[0] + "_" + temp[1];
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					getId(name, "drawable"));
			if (bitmap != null) {
				width = (int) (bitmap.getWidth() / 3d);
				height = width;
				Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, width, height,
						null, true);
				Bitmap bitmap2 = Bitmap.createBitmap(bitmap, width, 0, width,
						width,
						null, true);
				gameStart.setPlayerImage(index, bitmap1, bitmap2);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// This device's own player is shown as connected at once; teammates are marked later by
		// setPlayerConnectAfter.
		if (index == 0) {
			gameStart.setPlayerConnect(0);
		}
	}

	/**
	 * Anchors the HP bar and the square freeze overlay to the card's bottom, on the right for
	 * own-team cards and the left for enemies; the overlay sits above the bar by bar height plus
	 * gap.
	 */
	private void setProgressView(int id, int width, int height, int height3) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width,
				height);
		RelativeLayout.LayoutParams paramsFreeze = new RelativeLayout.LayoutParams(
				width, width);
		if (id <= 3) {
			params.setMargins(0, 0, 0, height3);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			paramsFreeze.setMargins(0, 0, 0, height + height3);
			paramsFreeze.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			params.setMargins(0, 0, 0, height3);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			paramsFreeze.setMargins(height3, 0, 0, height + height3);
			paramsFreeze.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsFreeze.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progressViewPlayer[id].setLayoutParams(params);
		setLayoutParams("imageViewFreezePlayer" + id, paramsFreeze);
		setAlpha("imageViewFreezePlayer" + id, 0.8f);
	}

	/**
	 * Places one player's card and its decorations. Rows overlap by 27%: top = startTop + row × h
	 * − 27% of that. Example h 253, row 2: 506 − 136 → startTop + 370. Position 0 pushes the card
	 * about 0.93 card widths in from its team's edge and position 1 keeps it near the edge.
	 */
	private void setPlayerView(int index) {
		int displayWidth = systemData.displayWidth;
		int playerWidth = systemData.playerWidth;
		int playerHeight = systemData.playerHeight;
		int startTop = systemData.startTop;
		int lastIndex = (index <= 3 ? index : index - 4) * playerHeight;
		int top = startTop + lastIndex - (int) (lastIndex * 0.27f);
		int right = 0;
		int left = 0;
		if (index <= 3) {
			if (player[index].position == 0) {
				right = (int) (playerWidth * 0.93f);
				left = -(int) (playerWidth * 0.1f);
			} else if (player[index].position == 1) {
				right = (int) (playerWidth * 0.1f);
				left = (int) (playerWidth * 0.6f);
			}
		} else {
			if (player[index].position == 0) {
				left = (int) (playerWidth * 0.93f);
				right = -(int) (playerWidth * 0.1f);
			} else if (player[index].position == 1) {
				left = (int) (playerWidth * 0.1f);
				right = (int) (playerWidth * 0.6f);
			}
		}
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
				playerWidth, playerHeight);
		if (index <= 3) {
			listParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		listParams.setMargins(left, top, right, 0);
		setLayoutParams("relativeLayoutPlayer" + index, listParams);
		float mul = 0.7f;
		int bottom = (int) (playerHeight * 0.05f);
		int bgWidth = (int) (mul * playerHeight);
		// The shield image keeps the artwork's 66:126 ratio at 70% of the row height.
		int iconWidth = (int) (bgWidth / 126f * 66);
		RelativeLayout.LayoutParams fParams = new RelativeLayout.LayoutParams(
				iconWidth, bgWidth);
		fParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		fParams.setMargins(0, 0, 0, bottom);
		if (index >= 4) {
			fParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		setLayoutParams("imageViewShieldPlayer" + index, fParams);
		setAlpha("imageViewShieldPlayer" + index, 0.8f);
		float mul2 = 0.1f;
		if (systemData.tablet) {
			mul2 = 0.2f;
		}
		int messageWidth = (int) (playerHeight * 0.6f);
		int topMargin = (int) (mul2 * playerHeight) + top;
		int rightMargin = 0;
		int leftMargin = 0;
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (index <= 3) {
			rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightMargin = right + messageWidth;
		} else {
			leftMargin = left + messageWidth;
		}
		rParams.setMargins(leftMargin, topMargin, rightMargin, 0);
		setLayoutParams("textViewBattleMessage" + index, rParams);
		RelativeLayout.LayoutParams fParamsIcon = new RelativeLayout.LayoutParams(
				bgWidth, bgWidth);
		fParamsIcon.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (!systemData.tablet) {
			fParamsIcon.setMargins(0, 0, 0, bottom);
		}
		if (index >= 4) {
			fParamsIcon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		setLayoutParams("imageViewEffectPlayer" + index, fParamsIcon);
		setLayoutParams("textViewComboIndexPlayer" + index, fParamsIcon);
		int stateTop = (int) (playerHeight * 0.3f);
		int subWidth = (int) (playerHeight * 0.22f);
		RelativeLayout.LayoutParams rParamsState = new RelativeLayout.LayoutParams(
				subWidth,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rParamsMinus = new RelativeLayout.LayoutParams(
				subWidth,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (index <= 3) {
			rParamsState.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rParamsState.setMargins(0, stateTop, (int) (-0.04f * playerHeight), 0);
			rParamsMinus.setMargins(stateTop, stateTop, 0, 0);
		} else {
			rParamsMinus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rParamsMinus.setMargins(0, stateTop, stateTop, 0);
			rParamsState.setMargins((int) (-0.04f * playerHeight), stateTop, 0, 0);
		}
		String name = "linearLayoutStatePlayer" + index;
		setLayoutParams(name, rParamsState);
		setLayoutParams(name + "_minus", rParamsMinus);
		// Every slot but 0 gets a target marker, since slot 0 is never shown as a target of its
		// own choices.
		if (index != 0) {
			// target Player
			int targetWidth = (int) (0.75f * playerHeight);
			int right2 = (int) (playerHeight * -0.1f);
			RelativeLayout.LayoutParams fParamsTarget = new RelativeLayout.LayoutParams(
					targetWidth, targetWidth);
			fParamsTarget.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			if (index <= 3) {
				fParamsTarget.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				fParamsTarget.setMargins(0, stateTop, right2, 0);
			} else {
				fParamsTarget.setMargins(right2, stateTop, 0, 0);
			}
			setLayoutParams("imageViewTargetPlayer" + index, fParamsTarget);
		}
		// Builds, for each of the four rows on the other side, an out-and-back path: 36% of the
		// width toward the other team (negated for enemy cards) and the vertical gap to that row.
		// Return phase 1 waits 450 ms after it is started.
		int attackWidth = (int) (displayWidth * 0.36f);
		if (index >= 4) {
			attackWidth = -attackWidth;
		}
		// 攻撃先(対面の各行)への移動アニメーション
		for (int i = 0; i < 4; i++) {
			int rowTop = i * playerHeight;
			// Vertical offset from this card's own top to the target row's top, using the same 27%
			// overlap formula as top above.
			int top3 = startTop + rowTop - (int) (rowTop * 0.27f) - top;
			RelativeLayout layout = (RelativeLayout) getView("relativeLayoutPlayer"
					+ index);
			if (layout != null) {
				PropertyValuesHolder translationX1 = PropertyValuesHolder.ofFloat(
						"translationX",
						0f, -attackWidth);
				PropertyValuesHolder translationY1 = PropertyValuesHolder.ofFloat(
						"translationY",
						0f, top3);
				animatorAttackPlayer[index][i][0] = ObjectAnimator.ofPropertyValuesHolder(
						layout,
						translationX1,
						translationY1);
				animatorAttackPlayer[index][i][0].setDuration(250);
				PropertyValuesHolder translationX2 = PropertyValuesHolder.ofFloat(
						"translationX",
						-attackWidth, 0f);
				PropertyValuesHolder translationY2 = PropertyValuesHolder.ofFloat(
						"translationY",
						top3, 0f);
				animatorAttackPlayer[index][i][1] = ObjectAnimator.ofPropertyValuesHolder(
						layout,
						translationX2,
						translationY2);
				animatorAttackPlayer[index][i][1].setStartDelay(450);
				animatorAttackPlayer[index][i][1].setDuration(250);
			}
		}
	}

	/**
	 * Drives one attack animation through delayed messages: card moves out at once, frames 2, 3, 4
	 * at 250, 350, 450 ms and frame 1 at 650 ms, hit resolved at 250 ms (68) and animating cleared
	 * at 700 ms (69). Target slots map to rows, e.g. slot 6 → row 2.
	 */
	private void startAnimationStart(int index, int target) {
		player[index].animating = true;
		core.sendMessageDelayed(68, index, target, 250);
		core.sendMessageDelayed(25, index, 2, 250);
		core.sendMessageDelayed(25, index, 3, 350);
		core.sendMessageDelayed(25, index, 4, 450);
		core.sendMessageDelayed(25, index, 1, 650);
		core.sendMessageDelayed(69, index, 700);
		if (target >= 4) {
			target -= 4;
		}
		animatorAttackPlayer[index][target][0].start();
	}

	/**
	 * Resolves the hit at the moment the card arrives. A zero attack shows the fend text on the
	 * target and plays a fend animation; otherwise damage is credited to the attacker's
	 * damagePoint, and on the host the target loses one shield level and takes the damage. The
	 * return phase then starts, its 450 ms delay placing it at 700–950 ms.
	 */
	private void startAnimationEnd(int index, int target) {
		if (player[index].attack == 0) {
			showPlayerFend(target);
			startAnimation("relativeLayoutPlayer" + index,
					animationFendPlayer[target]);
		} else {
			int damage = player[index].attack;
			player[index].damagePoint += damage;
			startSeAfter(player[index].attackSe, 1f);
			if (systemData.host) {
				setPlayerShield(target, player[target].shield - 1);
				showPlayerDamage(target, damage);
			}
		}
		if (target >= 4) {
			target -= 4;
		}
		animatorAttackPlayer[index][target][1].start();
	}

	/**
	 * If the attacker died during its own animation, its fall is shown here, since
	 * showPlayerDamage skips that while animating. Resetting apTime restarts AP accumulation after
	 * the attack.
	 */
	private void endAnimationEnd(int index) {
		if (existPlayerData(index) &&
				player[index].dead) {
			showPlayerDead(index);
		}
		player[index].animating = false;
		player[index].apTime = System.currentTimeMillis();
	}

	/**
	 * Builds a frame animation from a typed-array resource at 100 ms per frame; entries without a
	 * resource id fall back to pzb_clear. Effects 2 and 4 loop with CENTER_CROP, effect 3 plays
	 * once with FIT_XY.
	 */
	private void setAnimationDrawable(int effect) {
		boolean oneShot = true;
		String view = "";
		String name = "";
		int duration = 100;
		switch (effect) {
		case 2:
			view = "imageViewEffectBg";
			name = "effect_cc_bg";
			oneShot = false;
			break;
		case 3:
			view = "imageViewEffectFront";
			name = "effect_cc_front";
			break;
		case 4:
			view = "imageViewEffectItemBg";
			name = "effect_item_bg";
			oneShot = false;
			break;
		default:
			duration = 0;
			break;
		}
		animationDrawable[effect] = new AnimationDrawable();
		animationDrawable[effect].setOneShot(oneShot);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
		if (oneShot) {
			scaleType = ImageView.ScaleType.FIT_XY;
		}
		try {
			// XML配列を取得
			TypedArray typedArray = getResources().obtainTypedArray(
					getId(name, "array"));
			int count = typedArray.length();
			for (int i = 0; i < count; i++) {
				animationDrawable[effect].addFrame(
						new BitmapDrawable(getResources(),
						BitmapFactory.decodeResource(getResources(),
								// 配列から該当の順番のリソースIDを取得
								typedArray.getResourceId(i, getId("pzb_clear", "drawable")),
								options
						)),
						duration);
			}
			ImageView imageView = (ImageView) getView(view);
			if (imageView != null) {
				imageView.setImageDrawable(animationDrawable[effect]);
				imageView.setScaleType(scaleType);

				// XML配列のメモリを解放
				typedArray.recycle();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a slot's three reusable animations: a quake of eight 50 ms, 30 px shakes for hits and
	 * freezes, a fend that slides 100 px out over 300 ms and back over the next 300 ms (reversed
	 * for enemy slots 4–7), and a 1.5 s fade-and-grow for the damage number.
	 */
	private void setAnimationSet(int index) {
		TranslateAnimation[] anime = new TranslateAnimation[10];
		int time = 50;
		int power = 30;
		// 揺れ用
		anime[0] = new TranslateAnimation(0, power, 0, 0);
		anime[1] = new TranslateAnimation(0, -power, 0, 0);
		anime[2] = new TranslateAnimation(0, 0, 0, power);
		anime[3] = new TranslateAnimation(0, 0, 0, -power);
		anime[4] = new TranslateAnimation(0, power, 0, 0);
		anime[5] = new TranslateAnimation(0, -power, 0, 0);
		anime[6] = new TranslateAnimation(0, 0, 0, power);
		anime[7] = new TranslateAnimation(0, 0, 0, -power);
		animationQuakePlayer[index] = new AnimationSet(true);
		for (int i = 0; i < 8; i++) {
			anime[i].setStartOffset(i * time);
			anime[i].setDuration(time);
			animationQuakePlayer[index].addAnimation(anime[i]);
		}
		for (int i = 0; i < 8; i++) {
			anime[i].setDuration(time);
		}
		anime[0].setStartOffset(time);
		anime[1].setStartOffset(time * 2);
		anime[2].setStartOffset(time * 3);
		anime[3].setStartOffset(time * 4);
		anime[4].setStartOffset(time * 5);
		anime[5].setStartOffset(time * 6);
		anime[6].setStartOffset(time * 7);
		power = 100;
		int power2 = -100;
		if (index > 3) {
			power = power2;
			power2 *= -1;
		}
		// 移動用
		anime[8] = new TranslateAnimation(0, power, 0, 0);
		anime[9] = new TranslateAnimation(0, power2, 0, 0);
		anime[8].setDuration(300);
		anime[9].setDuration(300);
		anime[9].setStartOffset(300);
		animationFendPlayer[index] = new AnimationSet(true);
		animationFendPlayer[index].addAnimation(anime[8]);
		animationFendPlayer[index].addAnimation(anime[9]);
		// ダメージ用
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha",
				1f, 0f);
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX",
				1f, 1.2f);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY",
				1f, 1.2f);
		TextView textView = (TextView) getView("textViewDamagePlayer" + index);
		if (textView != null) {
			textView.setAlpha(0f);
			animatorDamagePlayer[index] = ObjectAnimator.ofPropertyValuesHolder(
					textView,
					alpha,
					scaleX,
					scaleY);
			animatorDamagePlayer[index].setDuration(1500);
		}
	}

	/**
	 * Invoked from the layout's end button; plays the UI click sound and closes the screen.
	 */
	public void finishActivity(View v) {
		// 画面を終了する
		startSe11();
		finish();
	}

	/**
	 * Keeps the lower 73% of the downloaded background, e.g. a 1000 px tall image is cut from y
	 * 270 for 730 px. A null bitmap returns before the load flags are set.
	 */
	private void recvImageBg(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int height2 = (int) (height * 0.73f);
		int top = (int) (height * 0.27f);
		try {
			bitmap = Bitmap.createBitmap(bitmap, 0, top, width, height2,
					null, true);
			setImageBitmap("imageViewBg", bitmap);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		systemData.loadImageBg = true;
		systemData.loadImageEnemy = true;
		setPlayerConnect();
	}

	@Override
	public void setPlayerConnect() {
		core.sendMessage(65);
	}

	/**
	 * Marks teammates 1–3 as connected on the start screen once udp reports their start signal.
	 */
	private void setPlayerConnectAfter() {
		for (int i = 1; i < 4; i++) {
			if (udp != null &&
					udp.getRecvStart(i) &&
					gameStart != null) {
				gameStart.setPlayerConnect(i);
			}
		}
	}

	/**
	 * Asks the server whether the match may begin (request 3); recvRequest hides the start view
	 * when the reply is "1". Skipped once READY has shown or the boot error dialog is up.
	 */
	private void setOnlineCount() {
		if (systemData.ready || systemData.showDialogError) {
			return;
		}
		String url = "https://game.example/api/online_count.php"
				+ "?game=11"
				+ "&game2=3"
				+ "&id=" + player[0].userId
				+ "&game_id=" + player[0].gameId;
		core.sendRequest(3, url);
	}

	/**
	 * Fired 60 s after onCreate; it shows the boot error only if READY never appeared, and the
	 * showDialogError flag keeps it to one dialog.
	 */
	private void showDialogBootError() {
		if (systemData == null) {
			return;
		}
		if (!systemData.ready && !systemData.showDialogError) {
			systemData.showDialogError = true;
			Util.showDialogBattleBootError(this, systemData.state);
		}
	}

	/**
	 * Leaves the start screen: empties both combo-break gauges, opens the chat panel, shows the
	 * team's win point and starts READY.
	 */
	private void hideStartView() {
		// 開始画面削除
		progressViewBreak[0].setProgressReverse(0);
		progressViewBreak[1].setProgress(0);
		setVisibility("relativeLayoutLoading", View.GONE);
		if (gameStart != null) {
			gameStart.hideGameStart();
		}
		showMessageView(true);
		showWinPoint(1, systemData.winPoint);
		showReadyGo(1);
	}

	/**
	 * Setting ready here stops the boot error and further online-count requests. READY posts
	 * message 101 with 2 after 1.4 s, which shows GO! and then posts 102 to startGame.
	 */
	private void showReadyGo(int index) {
		if (systemData.showDialogError) {
			return;
		}
		systemData.ready = true;
		int key = 0;
		String value = "";
		if (index == 1) {
			key = 101;
			value = "READY";
		} else {
			key = 102;
			value = "GO!";
		}
		setText("textViewReady", value);
		startAnimation("textViewReady", getAnimationSetReady());
		core.sendMessageDelayed(key, 2, 1400);
	}

	/**
	 * Unlocks and fades in the board, restarts every slot's AP clock from the same instant, and
	 * marks the match started so timerProcess begins its in-game work.
	 */
	private void startGame() {
		Util.log("PuzzleCorps: startGame()");
		setVisibility("textViewReady", View.INVISIBLE);
		setVisibility("textViewWinPointGameStart", View.INVISIBLE);
		setHostLabel();
		showMessageView(false);
		if (mainView != null) {
			mainView.setLock(false);
			mainView.drawCanvas();
			startAnimationAlpha("mainView",
					0f, 0.99f,
					200,
					0);
		}
		if (udp != null) {
			udp.resetTime();
		}
		long time = System.currentTimeMillis();
		for (int i = 0; i < 8; i++) {
			if (player == null || player[i] == null) {
				continue;
			}
			player[i].apTime = time;
		}
		if (systemData != null) {
			systemData.startTime = time;
			systemData.timeCounter = systemData.timeCounterMax;
			systemData.start = true;
			gameStart = null;
			// The host deals the enemy team's combo order 100 ms after start, through message 14
			// with offset 4.
			if (systemData.host) {
				core.sendMessageDelayed(14, 4, 100);
			}
		}
	}

	/**
	 * what 1 is the start banner; 2 is a loss result that fades in after 1.5 s; any other value is
	 * a result with a 500 ms fade. Nothing shows when win points are disabled or the point is 0.
	 */
	private void showWinPoint(int what, int point) {
		if (systemData.winPointEnable == 0 || point == 0) {
			return;
		}
		String key = "win_point_result_message";
		String id = "";
		long startOffset = 0, duration = 1000;
		if (what == 1) {
			key = "win_point_start_message";
			id = "textViewWinPointGameStart";
			startOffset = 0;
		} else {
			if (what == 2) {
				startOffset = 1500;
			} else {
				duration = 500;
			}
			id = "textViewWinPointGameOver";
		}
		try {
			setText(id, getString(key, point),
					getWinpointColor(point));
			startAnimationAlpha(id, 0f, 1f, duration, startOffset);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles one status response: request id minus 10 gives the slot. Own-team slots get a damage
	 * limit from the difficulty level, enemies from 50. When the count of replies reaches
	 * playerCountMax, recvJsonPost finishes startup, so each reply must be counted once.
	 */
	private void recvJsonPlayer(int requestId, String response) {
		int index = requestId - 10;
		if (player == null || player[index] == null) {
			return;
		}
		player[index].parseJson(response);
		udp.playerData[index].hp = player[index].hp;

		if (player[index].charId != null && !player[index].charId.isEmpty()) {
			setPlayerImage(index, player[index].charId);
		}
		if (index <= 3) {
			player[index].setDamageLimit(systemData.gameSetting);
		} else {
			player[index].setDamageLimit(50);
		}
		setPlayerConnect();
		systemData.playerCount++;
		if (systemData.playerCount == systemData.playerCountMax) {
			recvJsonPost();
		}
	}

	/**
	 * Finishes startup: builds item buttons, fills dummy slots, starts the 50 ms timer, and then
	 * either asks the server for the start signal right away (CPU mode) or begins receiving from
	 * peers.
	 */
	private void recvJsonPost() {
		systemData.state = 3;
		setItemButton();
		if (systemData.playerCountMax != 8) {
			setDummyData();
		}
		startTimer();
		if (systemData.cpu) {
			setOnlineCount();
		} else {
			udp.startRecvLoop();
		}
	}

	/**
	 * Gives dummy slots stats scaled to the real players. Average hpMax (integer division) × 0.33
	 * becomes str, def and agi, and three times that becomes HP. Example: 6000 over 5 players →
	 * 1200 → 396 each, HP 1188.
	 */
	private void setDummyData() {
		int levelHp = 0;
		for (int i = 0; i < 8; i++) {
			if (!player[i].dummyData) {
				levelHp += player[i].hpMax;
			}
		}
		levelHp = (int) ((levelHp / systemData.playerCountMax) * 0.33f);
		int levelStatus = levelHp * 3;
		for (int i = 0; i < 8; i++) {
			if (player[i].dummyData) {
				player[i].name = "CPU" + player[i].userId;
				player[i].str = levelHp;
				player[i].def = levelHp;
				player[i].agi = levelHp;
				player[i].hp = levelStatus;
				player[i].hpMax = levelStatus;
				udp.playerData[i].hp = levelStatus;
				setCpuImage(i);
				if (i <= 3) {
					player[i].setDamageLimit(systemData.gameSetting);
				} else {
					player[i].setDamageLimit(50);
				}
			}
		}
	}

	/**
	 * Picks a random character 1–23 at level 1–2 for a dummy slot, e.g. "7-2", then loads it like
	 * a real player.
	 */
	private void setCpuImage(int i) {
		int id = (int) (Math.random() * 23) + 1;
		int lv = (int) (Math.random() * 2) + 1;
		player[i].charId = id + "-" + lv;
		setPlayerImage(i, player[i].charId);
	}

	/**
	 * Shows the five item slots; a code whose id is 0 gets the black placeholder and no label.
	 */
	private void setItemButton() {
		// アイテム
		puzzleItem = new PuzzleItem(this);
		for (int i = 0; i < 5; i++) {
			int drawId = i + 1;
			String code = player[0].itemCodes[i];
			int id = puzzleItem.itemCodeToId(code);
			if (id == 0) {
				setImageResource("imageViewItem" + drawId,
						"battle_item_black");
				setVisibility("textViewItem" + drawId, View.GONE);
			} else {
				setImageResource("imageViewItem" + drawId, code);
				setText("textViewItem" + drawId, getString("battle_item_name" + id));
			}
		}
	}

	/**
	 * Ends the match once (the finish flag guards repeats); data 1 is a win and 2 a loss. On a
	 * loss, a continue countdown is offered if this player or any human teammate still holds
	 * item0_2s; otherwise the loss is reported at once. The board fades at 1.5 s and
	 * showGameOverFinish runs at 3 s.
	 */
	private void showGameOver(int data) {
		if (systemData.finish) {
			return;
		}
		Util.log("PuzzleCorps: showGameOver()");
		// Auto mode is switched off before finish is set, because onClickSwitchAutoMode returns
		// early once finish is true.
		if (systemData.autoMode) {
			onClickSwitchAutoMode(null);
		}
		systemData.finish = true;
		systemData.result = data;
		sound.stopBgm();
		showItemView(false);
		showMessageView(false);
		hideAdvice();
		// 座標判定削除
		mainView.setLock(true);
		mainView.setFinish(true);
		resetComboChain(true);
		resetComboChain(false);
		boolean continueButton = false;
		String key = "imageViewEndButton";
		String viewId = "";
		if (data == 1) {
			startSe("jingle13", 1f);
			if (systemData.winPointEnable == 1) {
				key = "textViewMvpMessage";
			}
		} else if (data == 2) {
			startSe("jingle14", 1f);
			// アイテムチェック Continue
			if (player[0].checkItemCode("item0_2s")) {
				systemData.countDownType = 1;
				viewId = "textViewCountDown1";
				key = "linearLayoutContinue1";
				continueButton = true;
			}
			if (!continueButton) {
				for (int i = 1; i < 4; i++) {
					if (player[i].cpu) {
						continue;
					}
					if (player[i].checkItemCode("item0_2s")) {
						systemData.countDownType = 2;
						viewId = "textViewCountDown2";
						key = "linearLayoutContinue2";
						continueButton = true;
						break;
					}
				}
			}
			if (continueButton) {
				systemData.showCountDown = true;
				systemData.countDown = 5;
				setText(viewId, "5");
				enableContinueButton(true);
			} else {
				sendResultLose();
			}
		}
		// 半透明ブラック
		ImageView gameOverView = (ImageView) getView("imageViewGameOver");
		View effectView = getView("linearLayoutEffect");
		if (gameOver != null) {
			gameOver.showAnimationGameOver(gameOverView, effectView, data);
		}
		// Message 47 fades the board out over 1.5 s and fades in the chosen view: end button, MVP
		// message or a continue panel.
		core.sendMessage(47, 1500, key);
		core.sendMessageDelayed(106, data, (continueButton ? 1 : 0), 3000);
	}

	/**
	 * Three seconds after game over: a win opens the MVP dialog, a loss with continue starts the
	 * countdown, and a plain loss reopens the chat panel.
	 */
	private void showGameOverFinish(int data, int continueButton) {
		if (data == 1) {
			showDialogMvp();
		} else if (data == 2) {
			if (continueButton == 1) {
				updateCountDown();
			} else {
				showMessageView(true);
			}
		}
	}

	/**
	 * Ticks the continue countdown once a second through message 107, 5 → 0. At 0 the loss is
	 * reported; showCountDown is cleared only afterwards because sendResultLose reads it to choose
	 * the 500 ms result style.
	 */
	private void updateCountDown() {
		if (!systemData.showCountDown) {
			return;
		}
		if (systemData.countDown == 0) {
			// lose
			sendResultLose();
			setVisibility("linearLayoutContinue" + systemData.countDownType, View.GONE);
			setVisibility("imageViewEndButton", View.VISIBLE);
			showMessageView(true);
			systemData.showCountDown = false;
			return;
		} else {
			systemData.countDown--;
		}
		setText("textViewCountDown" + systemData.countDownType, String.valueOf(systemData.countDown));
		core.sendMessageDelayed(107, 1000);
	}

	/**
	 * Both buttons are disabled first so the choice cannot be sent twice; "yes" uses the first
	 * slot holding item id 6, or slot 0 if none is found.
	 */
	public void onClickContinue(View v) {
		enableContinueButton(false);
		if (v.getId() == getId("buttonContinueYes", "id")) {
			// 復活
			int index = getButtonIndex(6);
			core.sendMessage(300, index);
		}
	}

	/**
	 * Undoes game-over when a revive lands during the countdown: BGM restarts, finish is cleared
	 * so play continues, and the board and overlay fade back.
	 */
	private void hideContinue() {
		sound.startBgm(18, 0.6f);
		systemData.showCountDown = false;
		systemData.finish = false;
		setVisibility("linearLayoutContinue" + systemData.countDownType, View.GONE);
		showMessageView(false);
		setAlphaMainView(true, 1000);
		// 半透明ブラック
		ImageView gameOverView = (ImageView) getView("imageViewGameOver");
		View effectView = getView("linearLayoutEffect");
		if (gameOver != null) {
			gameOver.hideAnimationGameOver(gameOverView, effectView);
		}
	}

	private void enableContinueButton(boolean enable) {
		Button button = (Button) getView("buttonContinueYes");
		Button button2 = (Button) getView("buttonContinueNo");
		if (button != null) {
			button.setEnabled(enable);
		}
		if (button2 != null) {
			button2.setEnabled(enable);
		}
	}

	/**
	 * A loss is worth the player's item points plus 3, e.g. 55 → 58; nothing is sent when win
	 * points are disabled.
	 */
	private void sendResultLose() {
		if (systemData.winPointEnable == 0) {
			return;
		}
		int key = systemData.showCountDown ? 3 : 2;
		int winpoint = player[0].itemPoint + 3;
		sendResult(2, winpoint);
		showWinPoint(key, winpoint);
	}

	/**
	 * Opens the MVP dialog once per match. A device that has no mvp yet builds it locally with
	 * fiId "1". OK reveals the end button and continues to the gold/exp dialog.
	 */
	private void showDialogMvp() {
		if (systemData.winPointEnable == 0) {
			return;
		}
		if (systemData.showDialogMvp) {
			return;
		}
		Util.log("PuzzleCorps: showDialogMvp()");
		systemData.showDialogMvp = true;
		if (mvp == null) {
			setMvp();
			mvp.fiId = "1";
		}
		startAnimationAlpha("textViewMvpMessage", 1f, 0f, 500, 0);
		Resources res = getResources();
		int teamWinpoint = systemData.winPoint;
		String message = mvp.getDialogMessage(udp.getHashMap(), teamWinpoint, false);

		TextView textView = new TextView(this);
		textView.setTextColor(0xff99ccff);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0f);
		textView.setText(res.getString(getId("mvp_title", "string")));
		textView.setGravity(Gravity.CENTER);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(textView);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(res.getString(getId("ok", "string")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startSe11();
						setVisibility("imageViewEndButton", View.VISIBLE);
						dialog.dismiss();
						showDialogResult();
					}
				});
		builder.show();
	}

	/**
	 * true fades the board in to 0.99 alpha, false fades it out to 0, over the given milliseconds.
	 */
	private void setAlphaMainView(boolean alpha, int duration) {
		float startAlpha = 0f;
		float endAlpha = 0.99f;
		if (!alpha) {
			startAlpha = endAlpha;
			endAlpha = 0f;
		}
		PropertyValuesHolder alphaBg = PropertyValuesHolder.ofFloat("alpha",
				startAlpha, endAlpha);
		ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(mainView,
				alphaBg);
		objectAnimator.setDuration(duration);
		objectAnimator.start();
	}

	/**
	 * Plays the chain effect: both layers start fading at 1 s (message 29) and stop at 1.5 s
	 * (message 28).
	 */
	private void showAnimationComboChain() {
		setVisibility("imageViewEffectBg", View.VISIBLE);
		setVisibility("imageViewEffectFront", View.VISIBLE);
		setAlpha("imageViewEffectBg", 1f);
		setAlpha("imageViewEffectFront", 1f);
		animationDrawable[2].start();
		animationDrawable[3].start();
		core.sendMessageDelayed(29, 1000);
		core.sendMessageDelayed(28, 1500);
		startSe("se109", 1f);
	}

	/**
	 * Returns early if the background layer is not running, so a second stop request does nothing.
	 */
	private void hideAnimationComboChain() {
		if (!animationDrawable[2].isRunning()) {
			return;
		}
		animationDrawable[2].stop();
		animationDrawable[3].stop();
		setVisibility("imageViewEffectBg", View.INVISIBLE);
		setVisibility("imageViewEffectFront", View.INVISIBLE);
	}

	/**
	 * Item background effect; message 40 stops it after 1.2 s.
	 */
	private void showAnimationItem() {
		setVisibility("imageViewEffectItemBg", View.VISIBLE);
		animationDrawable[4].start();
		core.sendMessageDelayed(40, 1200);
	}

	private void hideAnimationItem() {
		if (!animationDrawable[4].isRunning()) {
			return;
		}
		animationDrawable[4].stop();
		setVisibility("imageViewEffectItemBg", View.INVISIBLE);
	}

	/**
	 * Tips the dead character over by 90°, own team one way and enemies the other, and fillAfter
	 * keeps it lying down.
	 */
	private void showPlayerDead(int index) {
		RotateAnimation anime = null;
		if (index <= 3) {
			anime = new RotateAnimation(0, 90,
					RotateAnimation.RELATIVE_TO_SELF, 0.6f,
					RotateAnimation.RELATIVE_TO_SELF, 0.7f);
		} else {
			anime = new RotateAnimation(0, -90,
					RotateAnimation.RELATIVE_TO_SELF, 0.4f,
					RotateAnimation.RELATIVE_TO_SELF, 0.7f);
		}
		anime.setFillAfter(true);
		anime.setDuration(100);
		startAnimation("imageViewPlayer" + index, anime);
	}

	/**
	 * Revives a dead slot: it rejoins its team's living list and stands back up. For this device's
	 * player the board is rebuilt and any countdown or advice is dismissed. The host re-deals that
	 * team's combo order when two or more are alive.
	 */
	private void resetPlayerDead(int index) {
		if (!player[index].dead) {
			return;
		}
		player[index].dead = false;
		RotateAnimation anime = null;
		int size = 0;
		int offset = 0;
		if (index <= 3) {
			anime = new RotateAnimation(90, 0,
					RotateAnimation.RELATIVE_TO_SELF, 0.6f,
					RotateAnimation.RELATIVE_TO_SELF, 0.7f);
			systemData.indexes1.add(index);
			size = systemData.indexes1.size();
			offset = 0;
		} else {
			anime = new RotateAnimation(-90, 0,
					RotateAnimation.RELATIVE_TO_SELF, 0.4f,
					RotateAnimation.RELATIVE_TO_SELF, 0.7f);
			systemData.indexes2.add(index);
			size = systemData.indexes2.size();
			offset = 4;
		}
		anime.setFillAfter(true);
		anime.setDuration(100);
		startAnimation("imageViewPlayer" + index, anime);
		if (index == 0) {
			if (systemData.showCountDown) {
				hideContinue();
			} else {
				hideAdvice();
			}
			setVisibility("imageViewEndButton", View.GONE);
			mainView.setLock(false);
			mainView.setFinish(false);
			mainView.initDrops();
			mainView.drawCanvas();
		}
		if (systemData.host && size >= 2) {
			setComboIndex(offset);
		}
	}

	private void setMvp() {
		mvp = new PuzzleMvp(this);
		mvp.setPlayerData(getMvpPlayerData());
		mvp.setMvp();
	}

	/**
	 * Shows the advice panel after this player dies. getResurrection's sum picks the buttons: 1 or
	 * 2 show one icon (item0_2w for 1, item0_2s for 2), 3 shows both, and any other sum shows
	 * none.
	 */
	private void showAdvice() {
		systemData.showAdvice = true;
		// アイテム
		int itemId = getResurrection();
		switch (itemId) {
		case 1:
		case 2:
			setImageResource("imageViewAdvice1",
					itemId == 1 ? "item0_2w" : "item0_2s");
			setVisibility("imageViewAdvice1", View.VISIBLE);
			setVisibility("imageViewAdvice2_1", View.GONE);
			setVisibility("imageViewAdvice2_2", View.GONE);
			setVisibility("linearLayoutAdviceButton", View.VISIBLE);
			setVisibility("textViewAdvice2", View.VISIBLE);
			break;
		case 3:
			setVisibility("imageViewAdvice1", View.GONE);
			setVisibility("imageViewAdvice2_1", View.VISIBLE);
			setVisibility("imageViewAdvice2_2", View.VISIBLE);
			setVisibility("linearLayoutAdviceButton", View.VISIBLE);
			setVisibility("textViewAdvice2", View.VISIBLE);
			break;
		default:
			setVisibility("linearLayoutAdviceButton", View.GONE);
			setVisibility("textViewAdvice2", View.GONE);
			break;
		}
		startAnimationAlpha("linearLayoutAdvice", 0f, 1f, 700, 0);
		changeAdvice(1);
	}

	private void hideAdvice() {
		if (!systemData.showAdvice) {
			return;
		}
		systemData.showAdvice = false;
		startAnimationAlpha("linearLayoutAdvice", 1f, 0f, 700, 0);
	}

	/**
	 * Cycles hints 1 → 5 and back every 4 s through message 104, stopping once showAdvice is
	 * cleared.
	 */
	private void changeAdvice(int index) {
		if (!systemData.showAdvice) {
			return;
		}
		setText("textViewAdvice1", getString("battle_advice" + index));
		if (++index >= 6) {
			index = 1;
		}
		core.sendMessageDelayed(104, index, 4000);
	}

	/**
	 * The single icon uses item 5 or 6 depending on getResurrection; the two-icon layout maps its
	 * first icon to 5 and second to 6.
	 */
	public void onClickUseResurrection(View v) {
		int index = 0;
		hideAdvice();
		if (v.getId() == getId("imageViewAdvice1", "id")) {
			int id = getResurrection() == 1 ? 5 : 6;
			index = getButtonIndex(id);
		} else if (v.getId() == getId("imageViewAdvice2_1", "id")) {
			index = getButtonIndex(5);
		} else if (v.getId() == getId("imageViewAdvice2_2", "id")) {
			index = getButtonIndex(6);
		}
		core.sendMessage(300, index);
	}

	/**
	 * Adds 1 for each slot holding item id 5 and 2 for each holding id 6.
	 */
	private int getResurrection() {
		int itemId = 0;
		for (int i = 0; i < 5; i++) {
			int id = puzzleItem.itemCodeToId(player[0].itemCodes[i]);
			if (id == 5) {
				itemId += 1;
			} else if (id == 6) {
				itemId += 2;
			}
		}
		return itemId;
	}

	/**
	 * Returns the first slot holding the item id, or 0 if none does.
	 */
	private int getButtonIndex(int itemId) {
		int index = 0;
		for (int i = 0; i < 5; i++) {
			int id = puzzleItem.itemCodeToId(player[0].itemCodes[i]);
			if (id == itemId) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * A bar turns to the warning color below 30% of max HP, e.g. below 300 of 1000; the color is
	 * only reset when the state flips.
	 */
	private void setProgressViewColor(int index) {
		boolean pinch = player[index].hp < (int) (player[index].hpMax * 0.3f);
		if (player[index].pinch != pinch) {
			player[index].pinch = pinch;
			int bgId = 0;
			if (pinch) {
				bgId = getId("custom_progress1", "drawable");
			} else {
				bgId = getId("custom_progress6", "drawable");
			}
			progressViewPlayer[index].setColor(bgId);
		}
	}

	/**
	 * Applies damage, clamped at 0 HP. At 0 the host first tries a pending revive. Reraise 1
	 * succeeds half the time and 2 always; success moves it to 3 or 4, heals 50% or 100% and
	 * returns before death handling. Otherwise the slot dies, leaves the living list, loses
	 * single-target effects and its team's chain, and game end is checked.
	 */
	private void showPlayerDamage(int index, int damage) {
		if (player[index].dead) {
			return;
		}
		player[index].hp = damage > player[index].hp ? 0 : player[index].hp
				- damage;
		if (player[index].hp == 0) {
			if (systemData.host) {
				if (player[index].reraise == 1 || player[index].reraise == 2) {
					// 50% or NoRate
					boolean enabled = player[index].reraise == 1 ? (int) (Math.random() * 2) == 1 : true;
					if (enabled) {
						setPlayerReraise(index, player[index].reraise + 2);
						float rate = player[index].reraise == 4 ? 1f : 0.5f;
						playerHealItem(index, rate);
						return;
					} else {
						setPlayerReraise(index, -1);
					}
				} else {
					setPlayerReraise(index, 0);
				}
			}
			player[index].dead = true;
			player[index].combo = 0;
			player[index].comboChain = 0;
			boolean team1 = index <= 3;
			removeIndex(index);
			useItemBreak(index);
			resetComboChain(team1);
			// An animating slot's fall is shown by endAnimationEnd instead, so it is not shown
			// twice.
			if (!player[index].animating) {
				core.sendMessageDelayed(13, index, 450);
			}
			if (player[index].shield > 0) {
				setPlayerShield(index, 0);
			}
			// Clears the heal/shield target when the chosen teammate dies, or when this player
			// dies while targeting someone else.
			if ((index != 0 && index == player[0].targetPlayer) ||
					(index == 0 && index != player[0].targetPlayer)) {
				player[0].targetPlayer = 0;
				resetTargetPlayer();
			}
			// This player's death locks the board, closes the item panel and leaves auto mode;
			// passing null skips the dead-player check that would block it.
			if (index == 0) {
				mainView.setLock(true);
				mainView.setFinish(true);
				mainView.drawCanvas();
				showItemView(false);
				systemData.fire = false;
				if (systemData.autoMode) {
					onClickSwitchAutoMode(null);
				}
			} else if (index == player[0].targetEnemy) {
				int size = systemData.indexes2.size();
				if (size != 0) {
					int randId = (int) (Math.random() * size);
					switchTargetEnemy(systemData.indexes2.get(randId));
				}
			}
			int count1 = 0;
			int count2 = 0;
			for (int i = 0; i < 8; i++) {
				if (player[i].dead) {
					if (i <= 3) {
						count1++;
					} else {
						count2++;
					}
				}
			}
			// This player dead with teammates alive shows advice; the whole own team dead ends in
			// a loss after 0.5 s; the host with all enemies dead calls setEnemyDestroy after 0.5
			// s.
			if (index == 0 && count1 != 4) {
				showAdvice();
			} else if (count1 == 4) {
				core.sendMessageDelayed(105, 2, 500);
			} else if (systemData.host && count2 == 4) {
				core.sendMessageDelayed(10, 500);
			}
		}
		// The mirrored HP is what udp reports to peers, so it is updated after every change.
		udp.playerData[index].hp = player[index].hp;
		if (!player[index].animating) {
			startAnimation("relativeLayoutPlayer" + index,
					animationQuakePlayer[index]);
		}
		startSe("pzb_player_damage", 1f);
		updatePlayerHp(index, damage, 0);
	}

	/**
	 * The host decides the win: it judges MVP, broadcasts the finish command and ends the match. A
	 * guest waits 5 s and then ends as a win; showGameOver's finish check ignores a second call.
	 */
	private void setEnemyDestroy() {
		if (systemData.host) {
			setMvp();
			// 勝利
			udp.setSystemCommand(1, getFinishCommand());
			udp.setSystemCommand(2, getFinishCommand());
			showGameOver(1);
		} else {
			core.sendMessageDelayed(105, 1, 5000);
		}
	}

	/**
	 * The lists hold Integer, so == compares unboxed values; remove(i) removes by position, not by
	 * value.
	 */
	private void removeIndex(int index) {
		int size;
		if (index <= 3) {
			size = systemData.indexes1.size();
			for (int i = 0; i < size; i++) {
				if (index == systemData.indexes1.get(i)) {
					systemData.indexes1.remove(i);
					break;
				}
			}
		} else {
			size = systemData.indexes2.size();
			for (int i = 0; i < size; i++) {
				if (index == systemData.indexes2.get(i)) {
					systemData.indexes2.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Heals a living slot up to hpMax, e.g. 900 + 300 with max 1000 gives 1000; dead slots are
	 * ignored.
	 */
	private void showPlayerHeal(int index, int damage) {
		if (player[index].dead) {
			return;
		}
		player[index].hp = Math.min(player[index].hp + damage,
				player[index].hpMax);
		udp.playerData[index].hp = player[index].hp;
		updatePlayerHp(index, 0, damage);
	}

	/**
	 * Positive damage shows the number in red; otherwise the heal amount is shown in green, so a
	 * damage of 0 shows the heal value.
	 */
	private void updatePlayerHp(int index, int damage, int heal) {
		int color = 0;
		String text = "";
		if (damage > 0) {
			color = 0xffff3333;
			text = String.valueOf(damage);
		} else {
			color = 0xff00ff99;
			text = String.valueOf(heal);
		}
		progressViewPlayer[index].setProgress(player[index].hp);
		setProgressViewColor(index);
		setText("textViewHpPlayer" + index, String.valueOf(player[index].hp));
		setText("textViewDamagePlayer" + index, text, color, 15);
		animatorDamagePlayer[index].start();
	}

	@Override
	public void recvPlayerReraise(int index, int level) {
		if (level == player[index].reraise) {
			return;
		}
		core.sendMessage(66, index, level);
	}

	/**
	 * Reraise levels: −1 failed, 0 none, 1 and 2 pending from items 5 and 6 (shown through icons 5
	 * and 6), 3 and 4 succeeded. Each change is mirrored to udp so peers receive it.
	 */
	private void setPlayerReraise(int index, int level) {
		if (level == player[index].reraise) {
			return;
		}
		player[index].reraise = level;
		udp.playerData[index].reraise = level;
		switch (level) {
		case -1:
			reraiseFailure(index);
			break;
		case 1:
		case 2:
			setUseItemVisible(index, level + 4, true);
			break;
		case 3:
		case 4:
			reraiseSuccess(index);
			break;
		default:
			break;
		}
	}

	/**
	 * resetPlayerDead returns early for a slot that was never marked dead, as when
	 * showPlayerDamage revives at 0 HP.
	 */
	private void reraiseSuccess(int index) {
		resetPlayerDead(index);
		startSe("se54", 0.6f);
		setUseItemVisible(index, 5, false);
		showBattleMessage(index, getString("battle_reraise_success"));
	}

	/**
	 * This player failing a revive shows the advice panel after 0.5 s, unless it is already open.
	 */
	private void reraiseFailure(int index) {
		startSe("se22", 1f);
		setUseItemVisible(index, 5, false);
		showBattleMessage(index, getString("battle_reraise_failure"));
		if (index == 0 && !systemData.showAdvice) {
			core.sendMessageDelayed(118, 500);
		}
	}

	private void showPlayerError(int index) {
		// 接続エラー
		setText("textViewDamagePlayer" + index,
				getString("connect_error_title"),
				0xffffff00, 12);
	}

	private void showPlayerFend(int index) {
		// かわされた
		startSe("se87", 1.0f);
		setText("textViewDamagePlayer" + index, getString("player_fend3"),
				0xffffff00, 12);
		animatorDamagePlayer[index].start();
	}

	private void showItemMessage(int index, int id) {
		showBattleMessage(index, getString("battle_item_name" + id));
	}

	/**
	 * Clears this player's current combo state between board actions.
	 */
	@Override
	public void resetCombo() {
		player[0].combo = 0;
		player[0].count = 0;
		player[0].comboJob = 0;
		player[0].attack = 0;
	}

	/**
	 * Board callback after drops clear. Kind 0 is an attack unless frozen, 1 heals and 2 shields
	 * the chosen teammate (counting support points when it is not self), and 3 is poison that
	 * damages this player. The fire flag clears when no kind-7 drops remain.
	 */
	@Override
	public void deleteDrops(int targetCombo, int combo, int count) {
		try {
			switch (targetCombo) {
			case 0:
				player[0].combo = combo;
				player[0].count = count;
				player[0].comboJob = mainView.getComboJob();
				if (!player[0].freezing) {
					setPlayerAttack(0, player[0].targetEnemy);
				}
				if (systemData.fire) {
					int dropCount = mainView.getDropsCount(7);
					if (dropCount == 0) {
						systemData.fire = false;
					}
				}
				break;
			case 1:
				startSe("se54", 0.6f);
				// HP回復
				setPlayerHeal(player[0].targetPlayer, count);
				if (player[0].targetPlayer != 0) {
					player[0].supportPoint++;
				}
				break;
			case 2:
				// 防御用
				startSe("se23", 1.0f);
				setPlayerShield(player[0].targetPlayer);
				if (player[0].targetPlayer != 0) {
					player[0].supportPoint++;
				}
				break;
			case 3:
				// Poison costs 6% of max HP per drop, e.g. 4 drops at 1000 max → 240. Guests send
				// it as command 9 so the host applies it.
				int playerHp = getPlayerPoison(0, count);
				if (systemData.host) {
					showPlayerDamage(0, playerHp);
				} else {
					udp.setPlayerCommand(0, "9=" + playerHp);
				}
				break;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Heals 5% of the target's max HP per drop, e.g. 6 drops at 1000 → 300. Guests send
	 * "2=amount=userId" for the host to apply.
	 */
	private void setPlayerHeal(int targetPlayer, int count) {
		int playerHp = getPlayerHeal(targetPlayer, count);
		if (systemData.host) {
			showPlayerHeal(targetPlayer, playerHp);
		} else {
			udp.setPlayerCommand(0, "2=" + playerHp + "="
					+ player[targetPlayer].userId);
		}
	}

	/**
	 * Guests send "3=1=userId"; the host adds one shield level up to the cap in
	 * setPlayerShield(int, int).
	 */
	private void setPlayerShield(int targetPlayer) {
		if (systemData.host) {
			setPlayerShield(targetPlayer, player[targetPlayer].shield + 1);
		} else {
			udp.setPlayerCommand(0, "3=1="
					+ player[targetPlayer].userId);
		}
	}

	private int getPlayerHeal(int index, int count) {
		return (int) (player[index].hpMax * 0.05d * count);
	}

	private int getPlayerPoison(int index, int count) {
		return (int) (player[index].hpMax * 0.06d * count);
	}

	/**
	 * Rolls hit or miss, computes damage, broadcasts "1=combo=job=damage=targetUserId" and starts
	 * the animation. Darkness 1 misses on rolls below 20 of 0–100, darkness 2 below 60. Otherwise
	 * combos of 4 or less without buffs miss below 5 plus an agility gap bonus capped at 20.
	 */
	private void setPlayerAttack(int index, int target) {
		try {
			boolean success = true;
			if (player[index].darkness != 0) {
				// 暗闇による失敗判定
				int rate = (int) (Math.random() * 101);
				int failureRate = player[index].darkness == 1 ? 20 : 60;
				success = rate >= failureRate;
			} else {
				if (player[index].combo <= 4 &&
						player[index].comboPlus == 0 &&
						player[index].damageUp == 0) {
					// 失敗判定
					int rate = (int) (Math.random() * 101);
					int agiRate = 0;
					if (player[target].agi - player[index].agi > 0) {
						// Example: attacker agi 100, target 150 → round((1.5 − 1) × 10) = 5, so
						// rolls below 10 miss.
						agiRate = (int) Math.round((player[target].agi * 1.0 / player[index].agi - 1.0) * 10);
						agiRate = agiRate > 20 ? 20 : agiRate;
					}
					success = rate >= 5 + agiRate;
				}
			}
			player[index].attack = success ? getPlayerDamage(index, target) : 0;
			udp.setPlayerCommand(index, getAttackCommand(index, target));
			core.sendMessage(6, index, target);
			// Only hits on the host feed the combo chain; a miss leaves the chain as it is.
			if (systemData.host && player[index].attack != 0) {
				setComboChain(index);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds to a team's combo-break gauge by combo size: 2 → 100, 3 → 210 … 9 → 2671, 10 or more →
	 * 4435, and 1 adds nothing. A full gauge is capped and fires showComboBreak after 0.5 s. Each
	 * new value is broadcast as "5=" or "6=".
	 */
	private void setComboBreak(int id) {
		if ((id <= 3 && systemData.comboBreak1 == systemData.comboBreakMax) ||
				(id >= 4 && systemData.comboBreak2 == systemData.comboBreakMax)) {
			return;
		}
		int c = 0;
		switch (player[id].combo) {
		case 1:
			return;
		case 2:
			c = 100;
			break;
		case 3:
			c = 210;
			break;
		case 4:
			c = 342;
			break;
		case 5:
			c = 514;
			break;
		case 6:
			c = 754;
			break;
		case 7:
			c = 1114;
			break;
		case 8:
			c = 1691;
			break;
		case 9:
			c = 2671;
			break;
		default:
			c = 4435;
			break;
		}
		if (id <= 3) {
			systemData.comboBreak1 += c;
			if (systemData.comboBreak1 >= systemData.comboBreakMax) {
				systemData.comboBreak1 = systemData.comboBreakMax;
				core.sendMessageDelayed(33, id, 500);
			}
			udp.setSystemCommand(1, "5=" + systemData.comboBreak1);
			progressViewBreak[0].setProgressReverse(systemData.comboBreak1);
		} else {
			systemData.comboBreak2 += c;
			if (systemData.comboBreak2 >= systemData.comboBreakMax) {
				systemData.comboBreak2 = systemData.comboBreakMax;
				core.sendMessageDelayed(33, id, 500);
			}
			udp.setSystemCommand(1, "6=" + systemData.comboBreak2);
			progressViewBreak[1].setProgress(systemData.comboBreak2);
		}
	}

	/**
	 * Picks one of three break effects at random and broadcasts "7=offset=effect" so every device
	 * runs the same one.
	 */
	private void showComboBreak(int id) {
		int offset = 0;
		if (id <= 3) {
		} else {
			offset = 4;
		}
		int r = (int) (Math.random() * 3);
		udp.setSystemCommand(1, "7=" + offset + "=" + r);
		showComboBreak(offset, r);
	}

	/**
	 * Effect 0 freezes the other team for 20 s, 1 gives this team burst (1.5× damage) for 20 s,
	 * and 2 heals this team 30% on the host. The gauge then empties and the banner plays.
	 */
	private void showComboBreak(int offset, int data) {
		int max = offset + 4;
		switch (data) {
		case 0: {
			// 相手チームを凍結
			int i = 4;
			int end = 8;
			if (offset != 0) {
				i = 0;
				end = 4;
			}
			for (; i < end; i++) {
				freezePlayer(i);
				core.sendMessageDelayed(16, i, 20000);
			}
			break;
		}
		case 1:
			for (int i = offset; i < max; i++) {
				player[i].burst = 1;
				core.sendMessageDelayed(17, i, 20000);
			}
			break;
		case 2:
			if (systemData.host) {
				for (int i = offset; i < max; i++) {
					showPlayerHeal(i, (int) (player[i].hpMax * 0.3f));
				}
			}
			break;
		}
		if (offset == 0) {
			systemData.comboBreak1 = 0;
			progressViewBreak[0].setProgressReverse(systemData.comboBreak1);
		} else {
			systemData.comboBreak2 = 0;
			progressViewBreak[1].setProgress(systemData.comboBreak2);
		}
		showAnimationComboChain();
		showTextViewChain(getString("combo_break_corps" + data), offset);
	}

	/**
	 * Runs on the host when a hit lands. Teammates must hit in their dealt turn order. A repeat
	 * hitter or a lone survivor instead feeds the break gauge, as does a hitter out of turn. The
	 * last hitter in turn completes and judges the chain; earlier ones record their combo and
	 * broadcast "2=combo=job=userId=min".
	 */
	private void setComboChain(int index) {
		boolean team1 = true;
		int min = 0;
		int max = 4;
		int targetMin = 4;
		int targetMax = 8;
		int size = 0;
		if (index <= 3) {
			size = systemData.indexes1.size();
			min = 0;
			max = 4;
			targetMin = 4;
			targetMax = 8;
			team1 = true;
		} else {
			size = systemData.indexes2.size();
			min = 4;
			max = 8;
			targetMin = 0;
			targetMax = 4;
			team1 = false;
		}
		// 既にチェイン済み、または一人だけの場合はコンボブレイク
		if (player[index].comboChain > 0 || size == 1) {
			setComboBreak(index);
		} else {
			// 今回コンボ
			int combo = player[index].combo;
			int comboJob = player[index].comboJob;
			// コンボチェイン済の数
			int count2 = 0;
			for (int i = min; i < max; i++) {
				if (player[i].comboChain != 0) {
					count2++;
				}
			}
			if (player[index].comboIndex != count2) {
				setComboBreak(index);
				return;
			}
			if (count2 == size - 1) {
				// 全員分そろったので判定
				int[] combos = new int[4];
				int[] jobs = new int[4];
				for (int i = min; i < max; i++) {
					if (player[i].comboChain == 0 ||
							player[i].comboIndex == 10) {
						continue;
					}
					int id = player[i].comboIndex;
					combos[id] = player[i].comboChain;
					jobs[id] = player[i].comboJob;
				}
				combos[count2] = combo;
				jobs[count2] = comboJob;
				// Limits by living team size: 2 → per-hit 5 and total 14, 3 → 4 and 18, 4 → 3 and
				// 20.
				int comboLimit = 20;
				int totalLimit = 3;
				switch (size) {
				case 2:
					comboLimit = 5;
					totalLimit = 14;
					break;
				case 3:
					comboLimit = 4;
					totalLimit = 18;
					break;
				case 4:
					comboLimit = 3;
					totalLimit = 20;
					break;
				}
				StringBuilder sb = new StringBuilder();
				boolean sameJob = true;
				boolean overLimit = true;
				boolean allSame = true;
				boolean descending = true;
				boolean ascending = true;
				int totalCombo = 0;
				int lastCombo = 0;
				// Flags: allSame (+5), same job throughout (+10), every combo above the per-hit
				// limit (+20), total at least the limit (+30), strictly descending (+40), strictly
				// ascending (+50). With two members, a combo below 4 voids the same, job and order
				// flags.
				for (int i = 0; i < size; i++) {
					int jobId = jobs[i];
					lastCombo = combos[i];
					totalCombo += lastCombo;
					if (lastCombo <= comboLimit) {
						overLimit = false;
					}
					if (i == 0) {
						sb.append(lastCombo);
					} else {
						sb.append("-");
						sb.append(lastCombo);
						if (size == 2 && (combos[0] < 4 || lastCombo < 4)) {
							sameJob = false;
							allSame = false;
							descending = false;
							ascending = false;
							break;
						}
						if (lastCombo > combos[i - 1]) {
							allSame = false;
							descending = false;
						} else {
							if (lastCombo < combos[i - 1]) {
								allSame = false;
							} else {
								descending = false;
							}
							ascending = false;
						}
						if (jobId == 10 || jobId != jobs[i - 1]) {
							sameJob = false;
						}
					}
				}
				// type
				int type = 0;
				int[] chainData = new int[6];
				if (allSame) {
					chainData[0] = lastCombo;
					type = 5;
				}
				if (sameJob) {
					type += 10;
					chainData[1] = 1;
				}
				if (overLimit) {
					type += 20;
					chainData[2] = comboLimit;
				}
				if (totalCombo >= totalLimit) {
					type += 30;
					chainData[3] = totalLimit;
				}
				if (descending) {
					type += 40;
					chainData[4] = 1;
				}
				if (ascending) {
					type += 50;
					chainData[5] = 1;
				}
				String message = "";
				if (type != 0) {
					String comboChainInfo = getComboChainType(chainData, sb.toString());
					float rate = 1f;
					switch (size) {
					case 2:
						rate = 0.2f;
						break;
					case 3:
						rate = 0.4f;
						break;
					case 4:
						rate = 0.6f;
						break;
					}
					udp.setSystemCommand(2, "3=" + comboChainInfo + "=" + min);
					String[] array = getComboChainText(comboChainInfo);
					message = array[0];
					core.sendMessage(30);
					if (team1) {
						core.sendMessage(45, array[1]);
					}
					// Each living enemy takes hpMax × 1% × type × rate after 1.8 s, rate
					// 0.2/0.4/0.6 by team size. Example: three members, 3-4-5 with mixed jobs →
					// only ascending, type 50 → 1000 × 0.01 × 50 × 0.4 = 200.
					for (int i = targetMin; i < targetMax; i++) {
						if (!player[i].dead) {
							int damage = (int) (player[i].hpMax * 0.01f * type * rate);
							core.sendMessageDelayed(37, i, damage, 1800);
						}
					}
				} else {
					udp.setSystemCommand(2, "4=" + min);
					message = getString("combination_failure");
				}
				core.sendMessage(35, min, message);
				resetComboChain(team1);
			} else {
				// コンボチェイン未成立
				player[index].comboChain = combo;
				String command = "2"
						+ "=" + combo
						+ "=" + comboJob
						+ "=" + player[index].userId
						+ "=" + min;
				udp.setSystemCommand(2, command);
				showTextViewChain(team1);
			}
		}
	}

	/**
	 * Serializes the six flag values and the combo sequence, e.g. "0,0,0,0,0,1,3-4-5";
	 * getComboChainText parses the same layout on every device.
	 */
	private String getComboChainType(int[] data, String comboString) {
		return data[0] + ","
				+ data[1] + ","
				+ data[2] + ","
				+ data[3] + ","
				+ data[4] + ","
				+ data[5] + ","
				+ comboString;
	}

	/**
	 * Returns bonus titles and their details, both starting with a newline. Flags 0–3 fill their
	 * detail with the stored number; flags 4–5 fill it with the sequence, e.g. "3-4-5" becomes "3
	 * → 4 → 5".
	 */
	private String[] getComboChainText(String comboChainInfo) {
		StringBuilder sb = new StringBuilder(64);
		StringBuilder sb2 = new StringBuilder(64);
		sb.append("\n");
		sb2.append("\n");
		String[] array = comboChainInfo.split(",", -1);
		String combo = array[6].replaceAll("-", " \u2192 ");
		Resources res = getResources();
		for (int i = 0; i < 6; i++) {
			int type = Integer.parseInt(array[i]);
			if (type == 0) {
				continue;
			}
			String comboText = "combination" + (i + 1);
			String detailText = "combo_detail" + (i + 1);
			int comboId = getId(comboText, "string");
			int detailId = getId(detailText, "string");
			sb.append(res.getString(comboId));
			if (i <= 3) {
				sb2.append(res.getString(detailId, type));
			} else {
				sb2.append(res.getString(detailId, combo));
			}
		}
		return new String[] {
				sb.toString(), sb2.toString()
		};
	}

	private void showComboChainDetail(String comboString) {
		setText("textViewComboChainDetail", comboString);
		startAnimationAlpha("textViewComboChainDetail", 1f, 0f, 4000, 0);
	}

	/**
	 * Ends a team's chain: every member's chain and turn number are cleared (10 = none) and their
	 * markers removed. The host deals a new order 0.5 s later.
	 */
	private void resetComboChain(boolean team1) {
		int max = 8;
		int start = 4;
		if (team1) {
			max = 4;
			start = 0;
		}
		for (int i = start; i < max; i++) {
			player[i].comboJob = 0;
			player[i].comboChain = 0;
			player[i].comboIndex = 10;
			removeImage("imageViewEffectPlayer" + i);
			setText("textViewComboIndexPlayer" + i, "", Color.WHITE);
		}
		resetTextViewChain(team1);
		// 次コンボ番号
		if (systemData.host) {
			core.sendMessageDelayed(14, start, 500);
		}
	}

	/**
	 * Redraws a team's chain progress in three label slots (0–2 own, 3–5 enemy), stopping at the
	 * first empty turn. Members who already hit turn gray, the member whose turn number equals the
	 * hit count is highlighted, and the rest go white.
	 */
	private void showTextViewChain(boolean team1) {
		int max = 8;
		int i = 4;
		if (team1) {
			max = 4;
			i = 0;
		}
		int[] combos = new int[4];
		int[] jobs = new int[4];
		int count = 0;
		// コンボ攻撃と状態
		for (int j = i; j < max; j++) {
			if (player[j].comboChain == 0 ||
					player[j].comboIndex == 10) {
				continue;
			}
			int id = player[j].comboIndex;
			combos[id] = player[j].comboChain;
			jobs[id] = player[j].comboJob;
			count++;
		}
		// コンボ表示
		for (int j = 0; j < 3; j++) {
			if (combos[j] == 0) {
				break;
			}
			int resId = j;
			if (!team1) {
				resId += 3;
			}
			String arrow = j == 0 ? " " : "\u2192 ";
			setText("textViewComboChain" + resId, arrow + combos[j] + " ");
			if (jobs[j] != 10 && jobs[j] != 0) {
				setImageBitmap("imageViewComboJob" + resId, mainView.getBitmap(jobs[j]));
				setVisibility("imageViewComboJob" + resId, View.VISIBLE);
			}
		}
		// コンボ文字色変更
		for (int j = i; j < max; j++) {
			if (player[j].comboChain != 0) {
				core.sendMessage(36, j, 0xffaaaaaa);
			} else if (player[j].comboIndex == count) {
				core.sendMessage(26, j, "effect_cc_char1_4");
			} else {
				core.sendMessage(36, j, Color.WHITE);
			}
		}
	}

	/**
	 * Clears the three chain labels and job icons of one team: indices 0–2 own, 3–5 enemy.
	 */
	private void resetTextViewChain(boolean team1) {
		int max = 6;
		int i = 3;
		if (team1) {
			max = 3;
			i = 0;
		}
		for (; i < max; i++) {
			setText("textViewComboChain" + i, "");
			removeImage("imageViewComboJob" + i);
			setVisibility("imageViewComboJob" + i, View.GONE);
		}
	}

	/**
	 * id 0 writes the own-team banner; any other id writes the enemy banner.
	 */
	private void showTextViewChain(String text, int id) {
		int index = 0;
		if (id == 0) {
			index = 0;
		} else {
			index = 1;
		}
		setText("textViewChain" + (id == 0 ? "" : "Enemy"), text);
		animatorPlayer[index].start();
	}

	/**
	 * Clamps the shield to 0–2, mirrors it to udp for peers, and shows the matching image for the
	 * card's side.
	 */
	private void setPlayerShield(int index, int level) {
		if (level <= -1) {
			level = 0;
		} else if (level >= 3) {
			level = 2;
		}
		player[index].shield = level;
		udp.playerData[index].shield = level;
		ImageView imageView = (ImageView) getView("imageViewShieldPlayer"
				+ index);
		if (imageView == null) {
			return;
		}
		switch (level) {
		case 0:
			imageView.setImageBitmap(null);
			break;
		case 1:
			if (index <= 3) {
				imageView.setImageResource(getId("def_effect", "drawable"));
			} else {
				imageView.setImageResource(getId("def_effect2", "drawable"));
			}
			break;
		case 2:
			if (index <= 3) {
				imageView.setImageResource(getId("def_effect2_1", "drawable"));
			} else {
				imageView.setImageResource(getId("def_effect2_2", "drawable"));
			}
			break;
		}
	}

	/**
	 * Damage = (2·str − def) × (1 + 0.5·(combo−1)) × (1 + 0.01·count) × HP × position × shield ×
	 * debuff × burst × 0.2, clamped to the target's limits. Example: str 100, def 50, combo 3,
	 * count 9, position 0, shield 1 → 150 × 2 × 1.09 × 1.6 × 0.7 × 0.2 = 73.
	 */
	private int getPlayerDamage(int index, int target) {
		int damage = 0;
		try {
			float hitRate = 0.2f;
			// 基本攻撃力
			double baseDamage = player[index].str * 2.0 - player[target].def;
			// コンボ補正
			double comboRate = (player[index].combo - 1) * 0.5 + 1.0;
			// カウント補正
			double countRate = player[index].count * 0.01 + 1.0;
			// HP補正
			double hpRate = 1.0;
			// damageUp 1 scales from 1 to 2 as HP falls, damageUp 2 from 2 to 3; at half HP that
			// is 1.5 and 2.5.
			if (player[index].damageUp == 1) {
				hpRate = 1.0 + (1.0 - (double) player[index].hp / player[index].hpMax);
			} else if (player[index].damageUp == 2) {
				hpRate = 1.0 - (double) player[index].hp / player[index].hpMax + 2.0;
			}
			// 位置補正
			float positionRate = player[index].position == 0 ? 1.6f : 0.8f;
			// 盾補正
			float shieldRate = player[target].shield > 0 ?
					(player[target].shield == 1 ? 0.7f : 0.5f) : 1f;
			// デバフ補正
			float debuffRate = 1f;
			if (player[index].damageDown != 0) {
				debuffRate = player[index].damageDown == 1 ? 0.8f : 0.4f;
			}
			// バースト補正
			float burstRate = 1f;
			if (player[index].burst == 1) {
				burstRate = 1.5f;
			}
			// 最終攻撃力
			damage = (int) (baseDamage * comboRate * countRate * hpRate
					* positionRate * shieldRate * debuffRate * burstRate * hitRate);
			if (damage > player[target].damageMax) {
				damage = player[target].damageMax;
			} else if (damage < player[target].damageMin) {
				damage = player[target].damageMin;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return damage;
	}

	/**
	 * The first tick runs immediately; each tick then re-posts itself 50 ms later.
	 */
	private void startTimer() {
		timerHandler = new TimerHandler(this);
		timerHandler.sendEmptyMessage(0);
	}

	private void stopTimer() {
		if (timerHandler != null) {
			timerHandler.removeMessages(0);
		}
	}

	/**
	 * Holds the activity weakly so a pending tick does not keep a destroyed activity alive; a
	 * cleared reference ends the loop.
	 */
	private static class TimerHandler extends Handler {
		private WeakReference<PuzzleCorpsActivity> reference = null;

		private TimerHandler(PuzzleCorpsActivity activity) {
			super();
			reference = new WeakReference<PuzzleCorpsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PuzzleCorpsActivity activity = null;
			if (reference != null) {
				activity = reference.get();
			}
			if (activity == null) {
				return;
			}
			activity.timerProcess();
			// obtainMessage() has what 0, which is what stopTimer removes to end the loop.
			sendMessageDelayed(this.obtainMessage(), 50);
		}
	}

	/**
	 * One 50 ms tick. timeCounter counts down and wraps to timeCounterMax. During play: own action
	 * every tick, host CPU turns every tick, connection and poison checks every 40 ticks (2 s).
	 * Image flip every 10 ticks until finish. Outside CPU mode, a ready ping is sent before start
	 * and a state update every tick after.
	 */
	private void timerProcess() {
		if (systemData == null) {
			return;
		}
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
				if (systemData.timeCounter % 40 == 0) {
					core.sendMessage(202);
					core.sendMessage(203);
				}
			}
			if (systemData.timeCounter % 10 == 0) {
				core.sendMessage(204);
			}
		}
		if (!systemData.cpu) {
			if (!systemData.start) {
				core.sendMessage(205);
			} else {
				core.sendMessage(206);
			}
		}
	}

	/**
	 * AP is the milliseconds since apTime, capped at apMax; e.g. apTime 10000 and now 12500 → 2500
	 * unless apMax is lower.
	 */
	private void setPlayerAp(int id, long msgTime) {
		int value = (int) (msgTime - player[id].apTime);
		if (value > player[id].apMax) {
			value = player[id].apMax;
		}
		player[id].ap = value;
		if (id == 0) {
			progressViewAuto.setProgress(player[0].ap, 0);
		}
	}

	/**
	 * In auto mode, while alive, unfrozen and not mid-attack, this player's AP fills each tick
	 * and, once full, a CPU-style turn runs through message 209.
	 */
	private void selfAction() {
		// 自分AP
		long msgTime = System.currentTimeMillis();
		if (systemData.playTime % 5 == 0) {
			core.sendMessage(71, msgTime);
		}
		if (player != null &&
				!player[0].dead &&
				!player[0].freezing &&
				!player[0].animating &&
				systemData.autoMode) {
			if (player[0].ap != player[0].apMax) {
				core.sendMessage(70, 0, msgTime);
			} else {
				core.sendMessage(209);
			}
		}
	}

	/**
	 * Plays this player's turn as a CPU would, against the chosen enemy, then empties the auto
	 * gauge.
	 */
	private void autoAction() {
		if (player == null) {
			return;
		}
		cpuAction(0);
		progressViewAuto.setProgress(0, 0);
	}

	/**
	 * The host plays every CPU slot 1–7, teammates and enemies, each taking a turn when its AP is
	 * full.
	 */
	private void hostAction() {
		if (player == null) {
			return;
		}
		long msgTime = System.currentTimeMillis();
		for (int i = 1; i < 8; i++) {
			if (!player[i].cpu ||
					player[i].dead ||
					player[i].freezing) {
				continue;
			}
			if (player[i].ap != player[i].apMax) {
				core.sendMessage(70, i, msgTime);
			} else {
				core.sendMessage(208, i);
			}
		}
	}

	/**
	 * Poison 1 costs 0.75% and poison 2 costs 2.25% of max HP per check, e.g. 15 or 45 at 2000;
	 * checkPoison runs every 2 s.
	 */
	private void showEnemyDamagePoison(int index) {
		float rate = player[index].poison == 1 ? 0.0075f : 0.0225f;
		showPlayerDamage(index, (int) (player[index].hpMax * rate));
	}

	private void loopImage() {
		// 画像ループ
		for (int i = 0; i < 8; i++) {
			if (!player[i].animating &&
					!player[i].freezing &&
					!player[i].dead) {
				// Alternates idle frames 0 and 1 every 10 ticks (0.5 s); animating, frozen and
				// dead cards keep their current frame.
				int index = systemData.timeCounter / 10 % 2 == 0 ? 0 : 1;
				player[i].setImage(index);
			}
		}
	}

	/**
	 * A human teammate silent for over 30 s is treated as disconnected through connectError.
	 */
	private void checkConnect() {
		long time = System.currentTimeMillis();
		for (int i = 1; i < 4; i++) {
			if (player[i].cpu || !udp.playerData[i].connect) {
				continue;
			}
			if (time - udp.playerData[i].time > 30000L) {
				connectError(i);
			}
		}
	}

	private void checkPoison() {
		if (!systemData.host) {
			return;
		}
		for (int i = 0; i < 8; i++) {
			if (player[i].poison != 0) {
				showEnemyDamagePoison(i);
			}
		}
	}

	private void freezePlayer(int index) {
		player[index].freezing = true;
		setVisibility("imageViewFreezePlayer" + index, View.VISIBLE);
		if (!player[index].animating) {
			startAnimation("relativeLayoutPlayer" + index,
					animationQuakePlayer[index]);
		}
	}

	private void freezePlayerBreak(int index) {
		player[index].freezing = false;
		setVisibility("imageViewFreezePlayer" + index, View.GONE);
	}

	/**
	 * One turn for slot index: resets AP, chooses a target (10 means no living target), uses an
	 * item 8% of the time, and rolls combo and job. It may also heal (35%), shield (35%) or chat
	 * (8%), and attacks unless frozen.
	 */
	private void cpuAction(int index) {
		player[index].resetAp();
		boolean auto = index == 0 ? systemData.autoItem : true;
		int target = 0;
		if (index == 0) {
			target = player[0].targetEnemy;
		} else {
			target = getCpuTarget(index);
		}
		if (target == 10) {
			return;
		}
		if (auto && player[index].itemCount > 0) {
			if ((int) (Math.random() * 100) < 8) {
				// item自動使用
				if (isUseCpuHealItem(index)) {
					return;
				}
				if (isUseCpuEtcItem(index, target)) {
					return;
				}
			}
		}
		int type = 0;
		if (index <= 3) {
			// Own-team combos are 1–7; enemy combos use the difficulty range. comboPlus is added
			// on top, and count is three per combo, e.g. 4 + 3 → 7, 21.
			type = (int) (Math.random() * 7) + 1;
		} else {
			type = (int) (Math.random() * systemData.comboMax) + systemData.comboMin;
		}
		int job = (int) (Math.random() * 4) + 1;
		player[index].combo = type + player[index].comboPlus;
		player[index].count = player[index].combo * 3;
		player[index].comboJob = job;
		if ((int) (Math.random() * 100) < 35) {
			core.sendMessageDelayed(43, index, 3, 200);
			if (index == 0 && index != 0) {
				player[0].supportPoint++;
			}
		}
		if ((int) (Math.random() * 100) < 35) {
			if (player[index].shield != 2) {
				core.sendMessageDelayed(44, index, 400);
				if (index == 0 && index != 0) {
					player[0].supportPoint++;
				}
			}
		}
		if ((int) (Math.random() * 100) < 8) {
			core.sendMessageDelayed(20, index, 2000);
		}
		if (!player[index].freezing) {
			setPlayerAttack(index, target);
		}
	}

	/**
	 * Own-team CPUs pick a random enemy 30% of the time and the lowest-HP one otherwise; enemy
	 * CPUs pick randomly 70% of the time. Returns 10 when the other team has no one alive.
	 */
	private int getCpuTarget(int index) {
		int rate = (int) (Math.random() * 100);
		int target = 0;
		if (index <= 3) {
			int count = systemData.indexes2.size();
			if (count == 0) {
				return 10;
			}
			if (rate < 30) {
				int randId = (int) (Math.random() * count);
				target = systemData.indexes2.get(randId);
			} else {
				target = getAttackTarget(systemData.indexes2, count);
			}
		} else {
			int count = systemData.indexes1.size();
			if (count == 0) {
				return 10;
			}
			if (rate < 70) {
				int randId = (int) (Math.random() * count);
				target = systemData.indexes1.get(randId);
			} else {
				target = getAttackTarget(systemData.indexes1, count);
			}
		}
		return target;
	}

	/**
	 * Picks the first helpful recovery item by priority. With two or fewer alive: the team revive
	 * (item0_2s). With three or fewer: the single revive (item0_2w) on a dead, connected teammate.
	 * Then team items when team HP is below half, then the single heal on the weakest teammate
	 * below half.
	 */
	private boolean isUseCpuHealItem(int index) {
		ArrayList<Integer> indexes = index <= 3 ? systemData.indexes1 : systemData.indexes2;
		int size = indexes.size();
		if (size <= 3) {
			if (size <= 2 && player[index].checkItemCode("item0_2s")) {
				if (index == 0) {
					useItemAuto(6);
				} else {
					setUseItemCommand(index, index, 6, "item0_2s");
				}
				return true;
			}
			int target = getDeadTarget(index);
			if (player[index].checkItemCode("item0_2w") &&
					target != 10) {
				if (index == 0) {
					updateTargetAuto(target);
					useItemAuto(5);
				} else {
					setUseItemCommand(index, target, 5, "item0_2w");
				}
				return true;
			}
		}
		boolean isHp = isUseCpuHealItem2(indexes);
		if (player[index].checkItemCode("item0_7s") && isHp) {
			if (index == 0) {
				useItemAuto(4);
			} else {
				setUseItemCommand(index, index, 4, "item0_7s");
			}
			return true;
		}
		if (player[index].checkItemCode("item0_1s") && isHp) {
			if (index == 0) {
				useItemAuto(2);
			} else {
				setUseItemCommand(index, index, 2, "item0_1s");
			}
			return true;
		}
		int target = getHealTarget(indexes);
		if (player[index].checkItemCode("item0_1w") &&
				target != 10) {
			if (index == 0) {
				updateTargetAuto(target);
				useItemAuto(1);
			} else {
				setUseItemCommand(index, target, 1, "item0_1w");
			}
			return true;
		}
		return false;
	}

	/**
	 * True when the listed slots hold less than half their combined max HP, e.g. 900 of 2000.
	 */
	private boolean isUseCpuHealItem2(ArrayList<Integer> indexes) {
		int size = indexes.size();
		int hp = 0;
		int hpMax = 0;
		for (int i = 0; i < size; i++) {
			int id = indexes.get(i);
			hpMax += player[id].hpMax;
			hp += player[id].hp;
		}
		return hp < hpMax * 0.5;
	}

	/**
	 * Returns the teammate with the lowest HP ratio under 50%, or 10 when none is under half.
	 */
	private int getHealTarget(ArrayList<Integer> indexes) {
		int size = indexes.size();
		int target = 10;
		float rate = 1f;
		for (int i = 0; i < size; i++) {
			int id = indexes.get(i);
			float hpRate = player[id].hp * 1f / (player[id].hpMax * 1f);
			if (hpRate < 0.5 && hpRate < rate) {
				target = id;
				rate = hpRate;
			}
		}
		return target;
	}

	/**
	 * Returns the first dead and connected teammate in the slot's team, or 10 when there is none.
	 */
	private int getDeadTarget(int index) {
		int start = index <= 3 ? 0 : 4;
		int max = start + 4;
		for (int i = start; i < max; i++) {
			if (player[i].dead && udp.playerData[i].connect) {
				return i;
			}
		}
		return 10;
	}

	/**
	 * Half the time, uses the first non-empty item slot. Ids up to 6 are left to the recovery
	 * routine, 7–12 are used on the user itself, and 13 and up keep the chosen enemy target.
	 */
	private boolean isUseCpuEtcItem(int index, int target) {
		if ((int) (Math.random() * 2) == 1) {
			String code = "0";
			for (int i = 0; i < 5; i++) {
				code = player[index].itemCodes[i];
				if (!code.equals("0")) {
					break;
				}
			}
			int id = puzzleItem.itemCodeToId(code);
			if (id <= 6) {
				return false;
			}
			if (id < 13) {
				// 味方向けアイテムは自分に使用
				target = index;
			}
			if (index == 0) {
				useItemAuto(id);
			} else {
				setUseItemCommand(index, target, id, code);
			}
			return true;
		}
		return false;
	}

	/**
	 * Sends the item through the same message 300 path as a tap; the lock is lifted by
	 * sendDataItem on failure or by message 303 two seconds later.
	 */
	private void useItemAuto(int id) {
		systemData.itemLock = true;
		int index = 0;
		for (int i = 0; i < 5; i++) {
			if (puzzleItem.itemCodeToId(player[0].itemCodes[i]) == id) {
				index = i;
				break;
			}
		}
		core.sendMessage(300, index);
	}

	/**
	 * Picks a random chat line from groups 2 (1–23), 3 (1–10) or 4 (1–17), e.g. "3_7", shows it
	 * and broadcasts "5=3_7".
	 */
	private void showCpuMessage(int index) {
		int type = (int) (Math.random() * 3);
		int type2 = 2;
		int max = 0;
		switch (type) {
		case 0:
			type2 = 2;
			max = 23;
			break;
		case 1:
			type2 = 3;
			max = 10;
			break;
		case 2:
			type2 = 4;
			max = 17;
			break;
		default:
			type2 = 0;
			break;
		}
		int number = (int) (Math.random() * max) + 1;
		String type3 = type2 + "_" + number;
		udp.setPlayerCommand(index, "5=" + type3);
		core.sendMessage(12, index, getString("battle_message" + type3));
	}

	/**
	 * Returns the lowest-HP slot among the first count entries; hp 0 marks "none yet", and ties
	 * keep the earlier slot.
	 */
	private int getAttackTarget(ArrayList<Integer> indexes, int count) {
		int target = 0;
		int hp = 0;
		// HPが最も少ない相手
		for (int i = 0; i < count; i++) {
			int id = indexes.get(i);
			int nextHp = player[id].hp;
			if (hp == 0 || player[id].hp < hp) {
				target = id;
				hp = nextHp;
			}
		}
		return target;
	}

	/**
	 * "20=1=fi=td=sp=ui"; recvSystemCommandAfter reads the four MVP ids from fields 2–5.
	 */
	private String getFinishCommand() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("20=")
				.append(1)
				.append("=")
				.append(mvp.fiId)
				.append("=")
				.append(mvp.tdId)
				.append("=")
				.append(mvp.spId)
				.append("=")
				.append(mvp.uiId);
		return sb.toString();
	}

	/**
	 * Fields after the type: combo, job, damage and target user id, read back by recvPlayerAttack.
	 */
	private String getAttackCommand(int index, int target) {
		StringBuilder sb = new StringBuilder(128);
		sb.append("1=")
				.append(player[index].combo)
				.append("=")
				.append(player[index].comboJob)
				.append("=")
				.append(player[index].attack)
				.append("=")
				.append(player[target].userId);
		return sb.toString();
	}

	/**
	 * "1=id0,id1,id2,id3=o0,o1,o2,o3" for slots 0–3, with 10 marking a member without a turn.
	 */
	private String getComboIndexCommand1() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("1=")
				.append(player[0].userId)
				.append(",")
				.append(player[1].userId)
				.append(",")
				.append(player[2].userId)
				.append(",")
				.append(player[3].userId)
				.append("=")
				.append(player[0].comboIndex)
				.append(",")
				.append(player[1].comboIndex)
				.append(",")
				.append(player[2].comboIndex)
				.append(",")
				.append(player[3].comboIndex);
		return sb.toString();
	}

	/**
	 * Same layout as getComboIndexCommand1 for enemy slots 4–7.
	 */
	private String getComboIndexCommand2() {
		StringBuilder sb = new StringBuilder(128);
		sb.setLength(0);
		sb.append("1=")
				.append(player[4].userId)
				.append(",")
				.append(player[5].userId)
				.append(",")
				.append(player[6].userId)
				.append(",")
				.append(player[7].userId)
				.append("=")
				.append(player[4].comboIndex)
				.append(",")
				.append(player[5].comboIndex)
				.append(",")
				.append(player[6].comboIndex)
				.append(",")
				.append(player[7].comboIndex);
		return sb.toString();
	}

	@Override
	public void recvStart() {
		setOnlineCount();
	}

	@Override
	public void recvPlayerHp(int index, int value) {
		if (value == player[index].hp) {
			return;
		}
		core.sendMessage(1004, index, value);
	}

	/**
	 * Turns the received HP into a damage or heal of the difference, e.g. 800 → 650 shows 150
	 * damage, so the same effects and death handling run on every device.
	 */
	private void recvPlayerHpAfter(int index, int data) {
		if (data < player[index].hp) {
			showPlayerDamage(index, player[index].hp - data);
		} else if (data > player[index].hp) {
			showPlayerHeal(index, data - player[index].hp);
		}
	}

	@Override
	public void recvPlayerCommand(int index, String command) {
		core.sendMessage(1001, index, command);
	}

	/**
	 * Player commands by type: 1 attack, 2 heal ("2=amount=userId"), 3 shield ("3=levels=userId"),
	 * 4 position, 5 chat, 6 item, 8 fend, 9 and 11 damage applied by the host, 10 freeze for 10 s.
	 * A malformed command is caught and logged.
	 */
	private void recvPlayerCommandAfter(int index, String command) {
		if (command == null || command.isEmpty()) {
			return;
		}
		try {
			String[] array = command.split("=", -1);
			int type = Integer.parseInt(array[0]);
			switch (type) {
			case 1:
				recvPlayerAttack(index, array);
				break;
			case 2:
				recvPlayerHeal(index, Integer.parseInt(array[2]), Integer.parseInt(array[1]));
				break;
			case 3:
				recvPlayerShield(index, Integer.parseInt(array[2]), Integer.parseInt(array[1]));
				break;
			case 4:
				recvPlayerPosition(index, Integer.parseInt(array[1]));
				break;
			case 5:
				recvPlayerMessage(index, array[1]);
				break;
			case 6:
				recvPlayerItem(index, array);
				break;
			case 8:
				showPlayerFend(index);
				break;
			case 9:
			case 11:
				if (systemData.host) {
					showPlayerDamage(index, Integer.parseInt(array[1]));
				}
				break;
			case 10:
				freezePlayer(index);
				core.sendMessageDelayed(16, index, 10000);
				break;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			Util.log("PuzzleCorps: recvPlayerCommand: " + command);
		}
	}

	@Override
	public void recvSystemCommand(int index, String command) {
		core.sendMessage(1003, command);
	}

	/**
	 * System commands from the host: 1 combo order, 2 chain progress, 3 chain success, 4 chain
	 * failure, 5 and 6 gauge values, 7 combo break, 20 match result.
	 */
	private void recvSystemCommandAfter(String command) {
		if (command == null || command.isEmpty()) {
			return;
		}
		try {
			boolean team1 = false;
			String[] array = command.split("=", -1);
			int type = Integer.parseInt(array[0]);
			switch (type) {
			case 1:
				recvPlayerComboIndex(array[1], array[2]);
				break;
			case 2:
				// The trailing field is the team's first slot, so "0" means the own team.
				int id = udp.getIndex(Integer.parseInt(array[3]));
				player[id].comboChain = Integer.parseInt(array[1]);
				player[id].comboJob = Integer.parseInt(array[2]);
				team1 = array[4].equals("0");
				showTextViewChain(team1);
				break;
			case 3:
				int offset = Integer.parseInt(array[2]);
				team1 = offset == 0;
				resetComboChain(team1);
				String[] array2 = getComboChainText(array[1]);
				core.sendMessage(30);
				core.sendMessage(35, offset, array2[0]);
				if (team1) {
					core.sendMessage(45, array2[1]);
				}
				break;
			case 4:
				id = Integer.parseInt(array[1]);
				team1 = id == 0;
				resetComboChain(team1);
				String message = getString("combination_failure");
				core.sendMessage(35, id, message);
				break;
			case 5:
				systemData.comboBreak1 = Integer.parseInt(array[1]);
				progressViewBreak[0].setProgressReverse(systemData.comboBreak1);
				break;
			case 6:
				systemData.comboBreak2 = Integer.parseInt(array[1]);
				progressViewBreak[1].setProgress(systemData.comboBreak2);
				break;
			case 7:
				offset = Integer.parseInt(array[1]);
				int data = Integer.parseInt(array[2]);
				showComboBreak(offset, data);
				break;
			// recvFinish ensures the result is applied once; the host's MVP ids are copied and the
			// match ends as a win through message 105.
			case 20:
				boolean canEdit = !udp.recvFinish;
				if (canEdit) {
					Util.log("PuzzleCorps: recvResultData()");
					udp.recvFinish = true;
					mvp = new PuzzleMvp(this);
					mvp.setPlayerData(getMvpPlayerData());
					mvp.fiId = array[2];
					mvp.tdId = array[3];
					mvp.spId = array[4];
					mvp.uiId = array[5];
					core.sendMessage(105, 1);
				}
				break;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			Util.log("PuzzleCorps: recvSystemCommand: " + command);
		}
	}

	/**
	 * The damage comes from the sender and is not recomputed; the host also feeds the hit into the
	 * combo chain, as setPlayerAttack does locally.
	 */
	private void recvPlayerAttack(int index, String[] array) {
		if (player[index].dead) {
			return;
		}
		int combo = Integer.parseInt(array[1]);
		int job = Integer.parseInt(array[2]);
		int damage = Integer.parseInt(array[3]);
		int target = udp.getIndex(Integer.parseInt(array[4]));
		player[index].attack = damage;
		core.sendMessage(6, index, target);
		if (systemData.host && damage != 0) {
			player[index].combo = combo;
			player[index].comboJob = job;
			setComboChain(index);
		}
	}

	/**
	 * "6=code=targetUserId": the code is removed from the sender's item list before the effect is
	 * applied locally.
	 */
	private void recvPlayerItem(int index, String[] array) {
		int id = puzzleItem.itemCodeToId(array[1]);
		int target = udp.getIndex(Integer.parseInt(array[2]));
		player[index].resetItemCode(array[1]);
		useItem(index, target, id);
	}

	/**
	 * Everyone plays the sound; only the host changes HP, which then reaches peers through udp's
	 * HP sync.
	 */
	private void recvPlayerHeal(int index, int userId, int value) {
		startSe("se54", 0.6f);
		int target = udp.getIndex(userId);
		if (systemData.host) {
			showPlayerHeal(target, value);
		}
		if (index != target) {
			player[index].supportPoint++;
		}
	}

	@Override
	public void recvPlayerShield(int index, int command) {
		if (command == player[index].shield) {
			return;
		}
		core.sendMessage(67, index, command);
	}

	/**
	 * Adds the requested levels to the target on the host; setPlayerShield(int, int) caps the
	 * result at 2.
	 */
	private void recvPlayerShield(int index, int userId, int command) {
		startSe("se23", 1.0f);
		int target = udp.getIndex(userId);
		if (systemData.host) {
			setPlayerShield(target, player[target].shield + command);
		}
		if (index != target) {
			player[index].supportPoint++;
		}
	}

	private void recvPlayerMessage(int index, String number) {
		core.sendMessage(12, index, getString("battle_message" + number));
	}

	/**
	 * Redraws the card and its attack paths only when the position actually changes.
	 */
	private void recvPlayerPosition(int index, int value) {
		if (player[index].position == value) {
			return;
		}
		player[index].position = value;
		setPlayerView(index);
		startSe("se71", 1.0f);
	}

	/**
	 * Applies a dealt turn order: each user id is mapped to its slot, turn 0 gets the highlight,
	 * and 10 blanks the label.
	 */
	private void recvPlayerComboIndex(String column, String data2) {
		String[] id = column.split(",", -1);
		String[] index = data2.split(",", -1);
		int userId = 0;
		for (int i = 0; i < 4; i++) {
			userId = udp.getIndex(Integer.parseInt(id[i]));
			int combo = Integer.parseInt(index[i]);
			player[userId].comboIndex = combo;
			if (player[userId].comboIndex == 0) {
				core.sendMessage(26, userId, "effect_cc_char1_4");
			} else {
				removeImage("imageViewEffectPlayer" + userId);
			}
			if (player[userId].comboIndex == 10) {
				setText("textViewComboIndexPlayer" + userId, "", Color.WHITE);
			} else {
				setText("textViewComboIndexPlayer" + userId, String.valueOf(player[userId].comboIndex + 1), Color.WHITE);
			}
		}
	}

	/**
	 * Treats a teammate as gone: its flags are set so nothing waits on it. Before start it simply
	 * lies dead at 0 HP. During play a pending revive is cancelled first and then all its HP is
	 * dealt as damage, so death handling runs without a revive. A lost host triggers re-election.
	 */
	@Override
	public void connectError(int index) {
		udp.playerData[index].connect = false;
		udp.playerData[index].recvReady = true;
		udp.playerData[index].recvStart = true;
		udp.playerData[index].recvFinish = true;
		if (!udp.getRecvStart(index)) {
			// ゲーム開始前
			player[index].dead = true;
			player[index].hp = 0;
			progressViewPlayer[index].setProgress(player[index].hp);
			showPlayerDead(index);
			removeIndex(index);
		} else {
			// ゲーム中処理
			setPlayerReraise(index, 0);
			setUseItemVisible(index, 5, false);
			showPlayerDamage(index, player[index].hp);
		}
		showPlayerError(index);
		if (!systemData.host && systemData.hostId == player[index].userId) {
			setHostId();
			setHostLabel();
		}
	}

	/**
	 * Skips the dialog and reopens the chat panel when no gold or exp arrived.
	 */
	private void showDialogResult() {
		if (systemData.gold == 0 && systemData.exp == 0) {
			showMessageView(true);
			return;
		}
		Util.log("PuzzleCorps: showDialogResult()");
		Resources res = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(res.getString(getId("gold_exp_result_message", "string"),
				systemData.gold,
				systemData.exp));
		builder.setCancelable(false);
		builder.setPositiveButton(res.getString(getId("ok", "string")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showMessageView(true);
					}
				});
		builder.show();
	}

	/**
	 * A tap on the backdrop closes the item panel first and otherwise the chat panel.
	 */
	public void onClickHideItemView(View v) {
		if (systemData == null) {
			return;
		}
		if (systemData.showItemView) {
			showItemView(false);
		} else if (systemData.showChatView) {
			showMessageView(false);
		}
	}

	public void onClickShowItemView(View v) {
		if (!systemData.start ||
				systemData.finish ||
				player[0].dead) {
			return;
		}
		startSe11();
		boolean show = !systemData.showItemView;
		showItemView(show);
	}

	/**
	 * Opening closes the chat panel first; closing only slides if the panel is open.
	 */
	private void showItemView(boolean show) {
		if (show) {
			showMessageView(false);
			startAnimationTranslate("frameLayoutBattleItem", true);
		} else if (systemData.showItemView) {
			startAnimationTranslate("frameLayoutBattleItem", false);
		}
		systemData.showItemView = show;
	}

	public void onClickShowMessageView(View v) {
		startSe11();
		boolean show = !systemData.showChatView;
		showMessageView(show);
	}

	/**
	 * Mirrors showItemView: the item and chat panels are never open together.
	 */
	private void showMessageView(boolean show) {
		if (show) {
			showItemView(false);
			startAnimationTranslate("frameLayoutBattleMessage", true);
		} else if (systemData.showChatView) {
			startAnimationTranslate("frameLayoutBattleMessage", false);
		}
		systemData.showChatView = show;
	}

	/**
	 * The chat number is the suffix of the tapped view's resource name after
	 * "textViewBattleMessage"; it is shown locally and broadcast as "5=suffix".
	 */
	public void onClickSendBattleMessage(View v) {
		if (v == null ||
				!existPlayerData(0)) {
			return;
		}
		String resOrder = getResources().getResourceEntryName(v.getId());
		String number = Util.getClipString(resOrder, "textViewBattleMessage(.+)");
		udp.setPlayerCommand(0, "5=" + number);
		core.sendMessage(12, 0, getString("battle_message" + number));
		showMessageView(false);
	}

	private void showBattleMessage(int index, String text) {
		startSe("se21", 1.0f);
		setText("textViewBattleMessage" + index, text);
		startAnimationAlpha("textViewBattleMessage" + index, 1f, 0f, 4000, 0);
	}

	/**
	 * Maps character numbers 1–23 to their attack sound; any other number uses pzb_enemy_damage.
	 */
	private int getAttackSe(int id) {
		switch (id) {
		case 1:
			return getId("se24", "raw");
		case 2:
			return getId("se25", "raw");
		case 3:
			return getId("se26", "raw");
		case 4:
			return getId("se27", "raw");
		case 5:
			return getId("se29", "raw");
		case 6:
			return getId("se30", "raw");
		case 7:
			return getId("se31", "raw");
		case 8:
			return getId("se32", "raw");
		case 9:
			return getId("se33", "raw");
		case 10:
			return getId("se34", "raw");
		case 11:
			return getId("se35", "raw");
		case 12:
			return getId("se36", "raw");
		case 13:
			return getId("se37", "raw");
		case 14:
			return getId("se38", "raw");
		case 15:
			return getId("se39", "raw");
		case 16:
			return getId("se40", "raw");
		case 17:
			return getId("se41", "raw");
		case 18:
			return getId("se43", "raw");
		case 19:
			return getId("se44", "raw");
		case 20:
			return getId("se45", "raw");
		case 21:
			return getId("se46", "raw");
		case 22:
			return getId("se48", "raw");
		case 23:
			return getId("se47", "raw");
		}
		return getId("pzb_enemy_damage", "raw");
	}

	// アイテム処理
	public void onClickUseItem(View view) {
		// itemLock blocks further taps until the use succeeds, fails its check, or message 303
		// clears it 2 s later.
		if (systemData.finish ||
				systemData.itemLock ||
				player[0].dead) {
			return;
		}
		systemData.itemLock = true;
		int index = 0;
		int id = view.getId();
		if (id == getId("imageViewItem1", "id")) {
			index = 0;
		} else if (id == getId("imageViewItem2", "id")) {
			index = 1;
		} else if (id == getId("imageViewItem3", "id")) {
			index = 2;
		} else if (id == getId("imageViewItem4", "id")) {
			index = 3;
		} else if (id == getId("imageViewItem5", "id")) {
			index = 4;
		}
		core.sendMessage(300, index);
	}

	/**
	 * Ids 13 and up are debuffs aimed at the chosen enemy; the rest aim at the chosen teammate. A
	 * failed check plays an error and unlocks. With the end button showing, nothing is sent.
	 * Otherwise the slot is remembered and the server is asked to spend the item; recvDataItem
	 * continues on ":ok,".
	 */
	private void sendDataItem(int index) {
		String code = player[0].itemCodes[index];
		int id = puzzleItem.itemCodeToId(code);
		int targetId = id >= 13 ? player[0].targetEnemy : player[0].targetPlayer;
		if (!canUseItem(0, targetId, id)) {
			// エラー
			startSe("se10", 1.0f);
			systemData.itemLock = false;
			startAnimationAlpha("textViewUseItemError", 1f, 0f, 2000, 0);
		} else if (getVisibility("imageViewEndButton") == View.VISIBLE) {
			// cancel
		} else {
			systemData.itemIndex = index;
			puzzleItem.sendDataUseItem(player[0].userId, code);
			core.sendMessageDelayed(303, 2000);
		}
	}

	/**
	 * Decides whether an item would have any effect. start picks the affected team: ids under 13
	 * hit the user's team and ids 13 and up the other. Single-target ids check their target;
	 * team-wide ids need at least one member the effect can still change.
	 */
	private boolean canUseItem(int index, int target, int id) {
		boolean canUse = false;
		int start = 4;
		if (id >= 13 ? index > 3 : index <= 3) {
			start = 0;
		}
		int max = start + 4;
		switch (id) {
		case 1:
			canUse = !player[target].dead &&
					player[target].hp != player[target].hpMax;
			break;
		case 2:
			for (int i = start; i < max; i++) {
				if (!player[i].dead && player[i].hp != player[i].hpMax) {
					canUse = true;
					break;
				}
			}
			break;
		case 3:
		case 4:
			for (int i = start; i < max; i++) {
				if (!player[i].dead) {
					canUse = true;
					break;
				}
			}
			break;
		case 5:
			canUse = udp.playerData[target].connect &&
					(player[target].dead || (player[target].reraise != 1 && player[target].reraise != 2));
			break;
		case 6:
			for (int i = start; i < max; i++) {
				if (udp.playerData[i].connect &&
						(player[i].dead || player[i].reraise != 2)) {
					canUse = true;
				}
			}
			break;
		case 7:
			canUse = !player[target].dead &&
					player[target].damageUp == 0;
			break;
		case 8:
			for (int i = start; i < max; i++) {
				if (!player[i].dead && player[i].damageUp != 2) {
					canUse = true;
				}
			}
			break;
		case 9:
			canUse = !player[target].dead &&
					player[target].comboPlus == 0;
			break;
		case 10:
			for (int i = start; i < max; i++) {
				if (!player[i].dead && player[i].comboPlus != 3) {
					canUse = true;
				}
			}
			break;
		case 11:
		case 12:
		case 19:
		case 20:
			canUse = true;
			break;
		case 13:
			canUse = player[target].poison == 0;
			break;
		case 14:
			for (int i = start; i < max; i++) {
				if (!player[i].dead && player[i].poison != 2) {
					canUse = true;
				}
			}
			break;
		case 15:
			canUse = player[target].darkness == 0;
			break;
		case 16:
			for (int i = start; i < max; i++) {
				if (!player[i].dead && player[i].darkness != 2) {
					canUse = true;
				}
			}
			break;
		case 17:
			canUse = player[target].damageDown == 0;
			break;
		case 18:
			for (int i = start; i < max; i++) {
				if (!player[i].dead && player[i].damageDown != 2) {
					canUse = true;
				}
			}
			break;
		default:
			return false;
		}
		return canUse;
	}

	@Override
	public void recvDataItem(String key) {
		if (!key.startsWith(":ok,")) {
			return;
		}
		if (getVisibility("imageViewEndButton") == View.VISIBLE) {
			// cancel
			return;
		}
		useItem(systemData.itemIndex);
	}

	/**
	 * Uses the slot remembered by sendDataItem, blanks its icon and releases the item lock.
	 */
	private void useItem(int index) {
		String code = player[0].itemCodes[index];
		int id = puzzleItem.itemCodeToId(code);
		int playerIndex = id >= 13 ? player[0].targetEnemy : player[0].targetPlayer;
		setUseItemCommand(0, playerIndex, id, code);
		setImageResource("imageViewItem" + (index + 1), "battle_item_black");
		systemData.itemLock = false;
	}

	/**
	 * Broadcasts "6=code=targetUserId", removes the code from the user's list and applies it
	 * locally.
	 */
	private void setUseItemCommand(int index, int playerIndex, int id, String code) {
		udp.setPlayerCommand(index, "6"
				+ "=" + code
				+ "=" + player[playerIndex].userId);
		player[index].resetItemCode(code);
		useItem(index, playerIndex, id);
	}

	/**
	 * Applies an item's shared effect on every device. Even ids earn itemPointS (default 50), odd
	 * ids earn itemPointW (default 5), and even ids also play the item background. The switch sets
	 * status values and chooses the effect view, image and sound. HP and revive results are left
	 * to useItemHost.
	 */
	private void useItem(int index, int playerIndex, int id) {
		int start = 4;
		int max = 0;
		if (id >= 13 ? index > 3 : index <= 3) {
			start = 0;
		}
		max = start + 4;
		int point = (id % 2 == 0) ? systemData.itemPointS : systemData.itemPointW;
		player[index].itemPoint += point;
		String viewId = "imageViewEffectItemEnemy";
		String viewId2 = start == 0 ? "imageViewEffectItemPlayer" : "imageViewEffectItemEnemy";
		String effect = "effect_combo_plus";
		String sound = "se47";
		switch (id) {
		case 1:
		case 2:
			// 回復
			viewId = viewId2;
			effect = "effect_heal";
			sound = "se54";
			break;
		case 3:
		case 4:
			for (int i = start; i < max; i++) {
				if (!player[i].dead) {
					useItemBreak(i, 13);
					useItemBreak(i, 15);
					useItemBreak(i, 17);
				}
			}
			// 解呪
			viewId = viewId2;
			effect = "effect_cure";
			sound = "se54";
			break;
		case 5:
			// 復活
			viewId = viewId2;
			effect = "effect_resurrect1";
			break;
		case 6:
			// 復活
			viewId = viewId2;
			effect = "effect_resurrect2";
			break;
		case 7:
			player[playerIndex].damageUp = 1;
			viewId = viewId2;
			effect = "effect_damage_plus";
			sound = "se29";
			break;
		case 8:
			for (int i = start; i < max; i++) {
				if (!player[i].dead &&
						player[i].damageUp != 2) {
					player[i].damageUp = 2;
					setUseItemVisible(i, id, true);
				}
			}
			viewId = viewId2;
			effect = "effect_damage_plus";
			sound = "se29";
			break;
		case 9:
			player[playerIndex].comboPlus = 1;
			if (playerIndex == 0) {
				mainView.setComboPlus(player[playerIndex].comboPlus);
			}
			viewId = viewId2;
			sound = "se29";
			break;
		case 10:
			for (int i = start; i < max; i++) {
				if (!player[i].dead && player[i].comboPlus != 3) {
					player[i].comboPlus = 3;
					setUseItemVisible(i, id, true);
					if (i == 0) {
						mainView.setComboPlus(player[0].comboPlus);
					}
				}
			}
			viewId = viewId2;
			sound = "se29";
			break;
		case 11:
		case 12:
			if (index <= 3) {
				mainView.changeDropsAll();
				mainView.drawCanvas();
			}
			viewId = "imageViewEffectItemPlayerCenter";
			effect = "effect_change";
			sound = "se31";
			break;
		case 13:
			// 毒デバフ
			player[playerIndex].poison = 1;
			effect = "effect_poison";
			sound = "se104";
			break;
		case 14:
			for (int i = start; i < max; i++) {
				if (!player[i].dead && player[i].poison != 2) {
					player[i].poison = 2;
					setUseItemVisible(i, id, true);
					core.sendMessageDelayed(302, i, id, 40000);
				}
			}
			effect = "effect_poison";
			sound = "se104";
			break;
		case 15:
			// 暗闇デバフ
			player[playerIndex].darkness = 1;
			effect = "effect_sleep";
			sound = "se104";
			break;
		case 16:
			for (int i = start; i < max; i++) {
				if (!player[i].dead && player[i].darkness != 2) {
					player[i].darkness = 2;
					setUseItemVisible(i, id, true);
				}
			}
			effect = "effect_sleep";
			sound = "se104";
			break;
		case 17:
			// 攻撃力ダウン
			player[playerIndex].damageDown = 1;
			effect = "effect_slow";
			sound = "se104";
			break;
		case 18:
			for (int i = start; i < max; i++) {
				if (!player[i].dead && player[i].damageDown != 2) {
					player[i].damageDown = 2;
					setUseItemVisible(i, id, true);
				}
			}
			effect = "effect_slow";
			sound = "se104";
			break;
		case 19:
		case 20:
			effect = id == 19 ? "effect_thunder1" : "effect_thunder2";
			sound = "se109";
			break;
		default:
			viewId = viewId2;
			effect = "";
			sound = "";
			break;
		}
		// 単体効果の状態表示と解除予約
		switch (id) {
		case 7:
		case 9:
		case 13:
		case 15:
		case 17:
			setUseItemVisible(playerIndex, id, true);
			core.sendMessageDelayed(302, playerIndex, id, 40000);
			break;
		}

		setBackgroundResource(viewId, effect);
		startAnimation(viewId, true);
		if (id % 2 == 0) {
			showAnimationItem();
		}
		startSe(sound, 1f);
		showItemMessage(index, id);
		if (systemData.host) {
			useItemHost(id, playerIndex, index, start, max);
		}
	}

	private void playerHealItem(int index, float per) {
		showPlayerHeal(index, (int) (player[index].hpMax * per));
	}

	/**
	 * Host-only HP and revive results: 1 heals the target 50%; 2–4 fully heal the team (dead
	 * members skipped). 5 sets a pending revive on a living target, or revives a dead one at 50%
	 * half the time. 6 does the same team-wide with level 2 and full heals. 19 deals 15% and 20
	 * deals 40% to all living.
	 */
	private void useItemHost(int id, int playerIndex, int index, int start, int max) {
		switch (id) {
		case 1:
			playerHealItem(playerIndex, 0.5f);
			break;
		case 2:
		case 3:
		case 4:
			for (int i = start; i < max; i++) {
				playerHealItem(i, 1f);
			}
			break;
		case 5:
			if (!udp.playerData[playerIndex].connect) {
				break;
			}
			if (!player[playerIndex].dead) {
				if (player[playerIndex].reraise != 1 && player[playerIndex].reraise != 2) {
					setPlayerReraise(playerIndex, 1);
				}
			} else {
				if ((int) (Math.random() * 2) == 0) {
					setPlayerReraise(playerIndex, -1);
				} else {
					setPlayerReraise(playerIndex, 3);
					playerHealItem(playerIndex, 0.5f);
				}
			}
			break;
		case 6:
			for (int i = start; i < max; i++) {
				if (udp.playerData[i].connect) {
					if (!player[i].dead) {
						if (player[i].reraise != 2) {
							setPlayerReraise(i, 2);
						}
					} else {
						setPlayerReraise(i, 4);
						playerHealItem(i, 1f);
					}
				}
			}
			break;
		case 20:
			for (int i = start; i < max; i++) {
				if (!player[i].dead) {
					showPlayerDamage(i, (int) (player[i].hpMax * 0.4f));
				}
			}
			break;
		case 19:
			if (!player[playerIndex].dead) {
				showPlayerDamage(playerIndex, (int) (player[playerIndex].hpMax * 0.15f));
			}
			break;
		}
	}

	/**
	 * On death every single-target effect is cleared; the dead check inside lets team-wide levels
	 * go too.
	 */
	private void useItemBreak(int playerIndex) {
		useItemBreak(playerIndex, 7);
		useItemBreak(playerIndex, 9);
		useItemBreak(playerIndex, 13);
		useItemBreak(playerIndex, 15);
		useItemBreak(playerIndex, 17);
	}

	/**
	 * Clears one effect and its icon. While the player lives, the team-wide level (2, or 3 for
	 * combo plus) survives the single version's expiry. Poison 2 is protected only from id 13, so
	 * id 14's own 40 s timer can clear it.
	 */
	private void useItemBreak(int playerIndex, int id) {
		switch (id) {
		case 7:
		case 8:
			if (!player[playerIndex].dead &&
					player[playerIndex].damageUp == 2) {
				return;
			}
			player[playerIndex].damageUp = 0;
			break;
		case 9:
		case 10:
			if (!player[playerIndex].dead &&
					player[playerIndex].comboPlus == 3) {
				return;
			}
			player[playerIndex].comboPlus = 0;
			if (playerIndex == 0) {
				mainView.setComboPlus(0);
			}
			break;
		case 13:
		case 14:
			if (!player[playerIndex].dead &&
					player[playerIndex].poison == 2 &&
					id == 13) {
				return;
			}
			player[playerIndex].poison = 0;
			break;
		case 15:
		case 16:
			if (!player[playerIndex].dead &&
					player[playerIndex].darkness == 2) {
				return;
			}
			player[playerIndex].darkness = 0;
			break;
		case 17:
		case 18:
			if (!player[playerIndex].dead &&
					player[playerIndex].damageDown == 2) {
				return;
			}
			player[playerIndex].damageDown = 0;
			break;
		}
		setUseItemVisible(playerIndex, id, false);
	}

	/**
	 * Maps an item to its status icon row and image: odd ids use suffix 1 and even ids suffix 2,
	 * e.g. id 14 → imageViewStatePlayer<p>_3 with icon_poison2.
	 */
	private void setUseItemVisible(int playerIndex, int id, boolean show) {
		int type = 0;
		String str = "";
		switch (id) {
		case 5:
		case 6:
			type = 0;
			str = "rev";
			break;
		case 9:
		case 10:
			type = 1;
			str = "up";
			break;
		case 7:
		case 8:
			type = 2;
			str = "kyuso";
			break;
		case 13:
		case 14:
			type = 3;
			str = "poison";
			break;
		case 15:
		case 16:
			type = 4;
			str = "dark";
			break;
		case 17:
		case 18:
			type = 5;
			str = "down";
			break;
		}
		String view = "imageViewStatePlayer" + playerIndex + "_" + type;
		int visible = !show ? View.GONE : View.VISIBLE;
		setImageResource(view, "icon_" + str + (id % 2 == 0 ? 2 : 1));
		setVisibility(view, visible);
	}

	/**
	 * Taps play a sound and are refused while dead; code passes null to skip both, as showGameOver
	 * and showPlayerDamage do. Toggling swaps the board for the auto gauge and restarts this
	 * player's AP.
	 */
	public void onClickSwitchAutoMode(View v) {
		if (v != null) {
			startSe11();
		}
		if (systemData.finish ||
				(v != null && player[0].dead)) {
			return;
		}
		if (systemData.autoMode) {
			systemData.autoMode = false;
			setVisibility("mainView", View.VISIBLE);
			setVisibility("linearLayoutAuto", View.INVISIBLE);
		} else {
			systemData.autoMode = true;
			setVisibility("mainView", View.INVISIBLE);
			setVisibility("linearLayoutAuto", View.VISIBLE);
		}
		player[0].resetAp();
		if (progressViewAuto != null) {
			progressViewAuto.setProgress(0, 0);
		}
	}

	/**
	 * With autoItem on, cpuAction lets auto mode spend this player's items.
	 */
	public void onClickAutoItemOn(View v) {
		if (systemData == null) {
			return;
		}
		startSe11();
		systemData.autoItem = true;
		setImageResource("imageViewAutoItem", "button_olb_auto_item_on");
	}

	public void onClickAutoItemOff(View v) {
		if (systemData == null) {
			return;
		}
		startSe11();
		systemData.autoItem = false;
		setImageResource("imageViewAutoItem", "button_olb_auto_item_off");
	}

	@Override
	public void recvRequest(int requestId, String response, Bitmap bitmap) {
		switch (requestId) {
		case 1:
			recvImageBg(bitmap);
			break;
		case 3:
			if ("1".equals(response)) {
				hideStartView();
			}
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			recvJsonPlayer(requestId, response);
			break;
		}
	}

	@Override
	public void recvMessage(Message msg) {
		if (core == null) {
			return;
		}
		switch (msg.what) {
		case 6:
			startAnimationStart(msg.arg1, msg.arg2);
			break;
		case 8:
			player[msg.arg1].animating = false;
			break;
		case 10:
			setEnemyDestroy();
			break;
		case 12:
			showBattleMessage(msg.arg1, (String) msg.obj);
			break;
		case 13:
			showPlayerDead(msg.arg1);
			break;
		case 14:
			setComboIndex(msg.arg1);
			break;
		case 15:
			freezePlayer(msg.arg1);
			break;
		case 16:
			freezePlayerBreak(msg.arg1);
			break;
		case 17:
			player[msg.arg1].burst = 0;
			break;
		case 20:
			showCpuMessage(msg.arg1);
			break;
		case 25:
			player[msg.arg1].setImage(msg.arg2);
			break;
		case 26:
			setImageResource("imageViewEffectPlayer" + msg.arg1, (String) msg.obj);
			break;
		case 28:
			hideAnimationComboChain();
			break;
		case 29:
			startAnimationAlpha("imageViewEffectBg", 1f, 0f, 500, 0);
			startAnimationAlpha("imageViewEffectFront", 1f, 0f, 500, 0);
			break;
		case 30:
			showAnimationComboChain();
			break;
		case 33:
			showComboBreak(msg.arg1);
			break;
		case 34:
			showPlayerFend(msg.arg1);
			startAnimation("relativeLayoutPlayer" + msg.arg1,
					animationFendPlayer[msg.arg1]);
			break;
		case 35:
			showTextViewChain((String) msg.obj, msg.arg1);
			break;
		case 36:
			removeImage("imageViewEffectPlayer" + msg.arg1);
			setTextColor("textViewComboIndexPlayer" + msg.arg1, msg.arg2);
			break;
		case 37:
			showPlayerDamage(msg.arg1, msg.arg2);
			break;
		case 39:
			showAnimationItem();
			break;
		case 40:
			hideAnimationItem();
			break;
		case 41:
			recvPlayerPosition(msg.arg1, msg.arg2);
			break;
		case 43:
			setPlayerHeal(msg.arg1, msg.arg2);
			break;
		case 44:
			setPlayerShield(msg.arg1);
			break;
		case 45:
			showComboChainDetail((String) msg.obj);
			break;
		case 46:
			setAlphaMainView(true, msg.arg1);
			break;
		case 47:
			setAlphaMainView(false, msg.arg1);
			startAnimationAlpha((String) msg.obj, 0f, 1f, 1500, 0);
			break;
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
		case 70:
			setPlayerAp(msg.arg1, (Long) msg.obj);
			break;
		case 98:
			startSeIfAfter(msg.arg1, (Float) msg.obj);
			break;
		case 99:
			startSeAfter(msg.arg1, (Float) msg.obj);
			break;
		case 100:
			startTimer();
			break;
		case 101:
			showReadyGo(msg.arg1);
			break;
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
		case 107:
			updateCountDown();
			break;
		case 108:
			showDialogMvp();
			break;
		case 109:
			showDialogBootError();
			break;
		case 110:
			setOnlineCount();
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
			udp.sendDataReady();
			break;
		case 206:
			udp.sendDataUdp();
			break;
		case 208:
			cpuAction(msg.arg1);
			break;
		case 209:
			autoAction();
			break;
		case 300:
			sendDataItem(msg.arg1);
			break;
		case 302:
			useItemBreak(msg.arg1, msg.arg2);
			break;
		case 303:
			systemData.itemLock = false;
			break;
		case 1001:
			recvPlayerCommandAfter(msg.arg1, (String) msg.obj);
			break;
		case 1003:
			recvSystemCommandAfter((String) msg.obj);
			break;
		case 1004:
			recvPlayerHpAfter(msg.arg1, msg.arg2);
			break;
		default:
			break;
		}
	}

	@Override
	public int getEnemyDamage(int command, int target, int len) {
		return 0;
	}

	@Override
	public void recvEnemyCommand(int target, String command2) {
	}

	@Override
	public void recvEnemyHp(int id, int hp) {
	}

	/**
	 * Colors the win point: 160 or more cyan, 80 or less red, otherwise yellow, e.g. 120 → yellow.
	 */
	private int getWinpointColor(int winpoint) {
		int color = 0;
		if (winpoint >= 160) {
			color = 0xff00ffff;
		} else if (winpoint <= 80) {
			color = 0xffff3333;
		} else {
			color = 0xffffff00;
		}
		return color;
	}

}
