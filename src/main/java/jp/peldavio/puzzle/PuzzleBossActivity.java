/*
 * Runs a four-seat cooperative puzzle battle against a boss (enemy 0) and two side enemies (1 and
 * 2). The local player is seat 0 and clears drops on PuzzleMainView; the resulting combos become
 * attacks, heals, shields or self-poison, which are shown here and mirrored to the other seats
 * through PuzzleUdp. Most work is serialized as Core2 message codes that land in recvMessage:
 * setup runs as 111 (layout), 112 (views), 113 (data) and 114 (progress views), and player status
 * and images come back through recvRequest. When every human seat's status has arrived,
 * recvJsonPost starts a 50 ms TimerHandler whose ticks post the AP, host, connection, poison,
 * idle-image and UDP messages. The host is normally the lowest connected user id; it applies
 * damage to enemies, runs enemy and CPU turns, scores the combo chain and broadcasts the finish
 * command, while guests send commands and replay what arrives.
 */
package jp.peldavio.puzzle;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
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
import jp.peldavio.online.CustomProgressImage;
import jp.peldavio.online.CustomProgressView;

/**
 * Acts as the callback target for Core2 messages and requests, battle result reporting, UDP
 * traffic and the puzzle board, so each of these reaches the battle through one of the overridden
 * methods below.
 */
public class PuzzleBossActivity extends BattleActivity implements Core2.CoreInterface, BattleResult.ResultInterface, PuzzleUdp.UdpInterface, PuzzleInterface {

	// instance
	private PuzzleSystemData systemData;
	/**
	 * Board view. It is locked until startGame and again on death or game over, and it reports
	 * cleared drops back through deleteDrops and resetCombo.
	 */
	private PuzzleMainView mainView;
	/**
	 * Built lazily: by the host when the last enemy dies, by a guest in recvResultData, or in
	 * showDialogMvp when neither of those has happened.
	 */
	private PuzzleMvp puzzleMvp;
	/**
	 * Loading screen with seat names and images; startGame sets it to null, so it is only usable
	 * before the game begins.
	 */
	private BattleGameStart gameStart;
	private BattleGameOver gameOver;
	private BattleResult battleResult;
	private PuzzleItem puzzleItem;

	/**
	 * Peer link holding mirrored player and enemy records. The setters here copy HP, shield and
	 * reraise values into it, and command strings go out through setPlayerCommand, setEnemyCommand
	 * and setSystemCommand.
	 */
	private PuzzleUdp puzzleUdp;

	private SoundLite sound;
	/**
	 * Message and request hub; nearly every delayed effect in this class is a message code posted
	 * here and later handled in recvMessage.
	 */
	private Core2 core;
	/**
	 * Created in startTimer once all player data has arrived; its self-reposting 50 ms tick drives
	 * timerProcess.
	 */
	private TimerHandler timerHandler;

	// view
	private CustomProgressView progressViewBreak;
	/**
	 * Local auto-mode AP gauge, reset to zero whenever auto mode toggles or an auto action fires.
	 */
	private CustomProgressView progressViewAuto;
	/**
	 * Boss HP bar built from three image pieces; the side enemies use progressViewEnemyEtc
	 * instead.
	 */
	private CustomProgressImage progressViewEnemy;
	/**
	 * One HP bar per seat, bound in setupViewAfter and laid out by setProgressView.
	 */
	private CustomProgressView[] progressViewPlayer = new CustomProgressView[4];
	/**
	 * Filled for indices 1 and 2 only, matching the side enemies; slot 0 stays null.
	 */
	private CustomProgressView[] progressViewEnemyEtc = new CustomProgressView[3];

	// animation
	private AnimationDrawable[] animationDrawable = new AnimationDrawable[7];
	/**
	 * Per-seat 400 ms shake built in setAnimationSet. It is started when a seat takes damage,
	 * freezes or is hit by a board effect while not mid-attack.
	 */
	private AnimationSet[] animationQuakePlayer = new AnimationSet[4];
	/**
	 * One shake set shared by all three enemies, because setAnimationSet builds a single enemy
	 * set.
	 */
	private AnimationSet animationQuakeEnemy;
	/**
	 * Per-seat dodge slide: 100 px to the right for 300 ms, then back over the next 300 ms.
	 */
	private AnimationSet[] animationFendPlayer = new AnimationSet[4];
	/**
	 * Slot 0 is the combo-chain text fade: 3 s, fading out while growing by 20%.
	 */
	private ObjectAnimator[] animatorPlayer = new ObjectAnimator[2];
	/**
	 * Indexed [enemy][kind]: 0 is the hit flash (500 ms), 1 the attack-name text fade (2 s) and 2
	 * the dodge text fade (2 s).
	 */
	private ObjectAnimator[][] animatorEnemy = new ObjectAnimator[3][4];
	/**
	 * Per-seat damage or heal number that fades out and grows over 1.5 s.
	 */
	private ObjectAnimator[] animatorDamagePlayer = new ObjectAnimator[4];
	/**
	 * Indexed [enemy][attacking seat], so hits from different seats on the same enemy animate
	 * separate text views.
	 */
	private ObjectAnimator[][] animatorDamageEnemy = new ObjectAnimator[3][4];
	/**
	 * Indexed [enemy][target seat row][0 lunge, 1 return]; built in setLayoutParamsEnemy and
	 * started by messages 19 and 20.
	 */
	private ObjectAnimator[][][] animatorAttackEnemy = new ObjectAnimator[3][4][2];
	/**
	 * Indexed [seat row][column]: the warning blink on a danger cell, five 300 ms runs with
	 * REVERSE, so it lasts 1.5 s and ends transparent.
	 */
	private ObjectAnimator[][] animatorDanger = new ObjectAnimator[4][2];
	/**
	 * Indexed [seat][enemy][0 lunge, 1 return]. setPlayerView rebuilds these whenever a seat
	 * changes position, because the travel depends on the row's margins.
	 */
	private ObjectAnimator[][][] animatorAttackPlayer = new ObjectAnimator[4][3][2];

	// data
	private PuzzlePlayerData[] playerData = new PuzzlePlayerData[4];
	/**
	 * Index 0 is the boss, which gets 4.5 times its base HP; 1 and 2 are side enemies with 1.5
	 * times. In playerData, index 0 is the local player.
	 */
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[3];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("PuzzleBoss: onCreate()");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Created first; setupView and setupData fill its display, setting and host fields.
		systemData = new PuzzleSystemData();

		// Core2 is created before anything else so that the whole setup can run as posted
		// messages.
		core = new Core2(this);
		// Message 111 runs setContent, which in turn posts 112 and 113.
		core.sendMessage(111);
		// Message 109 fires after 60 s and shows the boot error dialog only if READY has not been
		// reached and no error dialog is already up.
		core.sendMessageDelayed(109, 60000);
	}

	private void setContent() {
		try {
			// A RuntimeException here is caught below, and 111 is posted again after 1 s.
			setContentView(getId("activity_puzzle_boss", "layout"));

			// setupView must run before setupData, because setupData reaches gameStart (through
			// setBossData), and setupView is what creates it.
			core.sendMessage(112);
			core.sendMessage(113);

		} catch (RuntimeException e) {
			// layout not ready yet: retry later
			core.sendMessageDelayed(111, 1000);
		}
	}

	/**
	 * keyDown
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Util.log("PuzzleBoss: onKeyDown()");

		// The back key returns false without reaching super.onKeyDown; the player leaves through
		// finishActivity instead.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return false;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.log("PuzzleBoss: onResume()");

		// setupSound returns at once when sound already exists, so only the first resume loads the
		// BGM and effects.
		setupSound();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.log("PuzzleBoss: onPause()");
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		Util.log("PuzzleBoss: onUserLeaveHint()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("PuzzleBoss: onDestroy()");

		// remove() stops the timer and clears core first; from then on recvMessage returns early
		// because core is null.
		remove();

		// Asks the runtime to finalize and collect after the bitmaps and animators have been
		// released.
		System.runFinalization();
		System.gc();
	}

	private boolean existPlayerData(int i) {
		// False for a missing seat and also after remove() has set playerData to null, so click
		// handlers that fire late can still call it.
		return !(playerData == null || playerData[i] == null);
	}

	private void setupSound() {
		if (sound != null) {return;}

		sound = getSound();
		// Background track 18 at volume 0.6; each loadSe registers a raw effect so that later
		// startSe calls find it loaded.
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
		sound.loadSe(getId("pzb_move1", "raw"));
		sound.loadSe(getId("pzb_combo1", "raw"));
		sound.loadSe(getId("pzb_player_damage", "raw"));
	}

	/**
	 * Sizes every battle view from the stored display size. The bottom part holds the 6x5 drop
	 * board, and the top part (battleHeight) holds the enemies on the left and the four player
	 * rows on the right. It also creates gameStart, configures mainView, builds the shake and fade
	 * animators and creates gameOver, all before setupData runs.
	 */
	private void setupView() {
		final Context context = getApplicationContext();
		// The display size is read from the frame preferences rather than measured; 0 is used when
		// a key is missing.
		final SharedPreferences prefs = getSharedPreferences("frame", MODE_PRIVATE);
		int width = prefs.getInt("displayWidth", 0);
		int height = prefs.getInt("displayHeight", 0);

		systemData.displayWidth = width;
		systemData.displayHeight = height;
		// Tablet mode narrows the play column and enlarges some text here and in setPlayerImage
		// and setPlayerView.
		systemData.tablet = Util.isTablet(context);

		// tablet
		if (systemData.tablet) {
			// On tablets the column is 10:16 of the height and centered; e.g. height 1600 gives
			// width 1000.
			width = (int)((float) height / 16 * 10);
			final FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
			flParams.gravity = Gravity.CENTER;
			setLayoutParams("linearLayoutRoot", flParams);

			setTextSize("textViewChain", 40);
			setTextSize("textViewEnemyAttack", 24);
			setTextSize("textViewNameEnemy0", 18);
		}

		// size
		final int dropSize = width / 6;
		// dropSize is one sixth of the width because the board is six drops across; the board is
		// five drops tall, and everything above it is battleHeight. With width 1080 and height
		// 1920: dropSize 180, dipSize 270, gridHeight 900, battleHeight 1020, enemySize 432,
		// enemyEtcSize 172.
		final int dipSize = (int)(dropSize * 1.5f);
		final int gridHeight = (int)(dropSize * 5.0f);
		final int battleHeight = height - gridHeight;
		final int enemySize = (int) (width * 0.4f);
		final int enemyEtcSize = (int) (width * 0.16f);

		systemData.battleHeight = battleHeight;
		systemData.enemySize = enemySize;
		// playerHeight adds 9 dp under the square card for the HP bar.
		systemData.playerWidth = (int)(width * 0.21f);
		systemData.playerHeight = systemData.playerWidth + Util.dipToPx(context, 9);
		// Centers four rows that overlap by 15% each; e.g. battleHeight 1020 and playerHeight 250
		// give (1020 - 850) * 0.5 = 85.
		systemData.startTop = (int)((battleHeight - (systemData.playerHeight * 0.85f * 4)) * 0.5f);

		// battle gameStart
		final RelativeLayout rl = (RelativeLayout) getView("relativeLayoutLoading");
		// gameStart is only created when the loading layout exists.
		if (rl != null) {
			gameStart = new BattleGameStart(this);
			gameStart.showGameStart(rl, getLocalClassName(), 2);
		}

		// main view
		setLayoutParams("relativeLayoutMain", new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gridHeight));
		// mainView is handed the combo, damage, drag and lock views it draws into, then switched
		// to boss mode and kept locked until startGame.
		mainView = (PuzzleMainView) getView("mainView");
		if (mainView != null) {
			mainView.textViewCombo = (TextView) getView("textViewCombo");
			mainView.textViewDamage = (TextView) getView("textViewDamageEnemy0_0");
			mainView.imageViewDrop = (ImageView) getView("imageViewDrop");
			mainView.linearLayoutLock = (LinearLayout) getView("linearLayoutLock");

			mainView.setInterface(this);
			mainView.setLock(true);
			mainView.setBoss(true);
			mainView.setResources();
			mainView.setAnimationCombo();
			mainView.setSize(dropSize, dipSize);
			mainView.initDrops();

			// The dragged drop is drawn at 1.5 times a drop's size and half alpha.
			mainView.paramsDrop = new RelativeLayout.LayoutParams(dipSize, dipSize);
			mainView.imageViewDrop.setLayoutParams(mainView.paramsDrop);
			mainView.imageViewDrop.setAlpha(0.5f);

			mainView.paramsCombo = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// progress(combo break)
		final int bWidth = Util.dipToPx(context, 10);
		// The combo-break gauge is a vertical bar 10 dp wide and 35% of the screen height,
		// centered vertically with a 3 dp left margin.
		final int bHeight = (int)((float) height * 0.35f);
		final int bTopMargin = Util.dipToPx(context, 3);
		final RelativeLayout.LayoutParams paramsBreak = new RelativeLayout.LayoutParams(bWidth, bHeight);
		paramsBreak.setMargins(bTopMargin, 0, 0, 0);
		paramsBreak.addRule(RelativeLayout.CENTER_VERTICAL);

		// Its maximum is comboBreakMax; setComboBreak fills it and showComboBreak empties it.
		progressViewBreak = (CustomProgressView) getView("customProgressViewComboBreak");
		if (progressViewBreak != null) {
			progressViewBreak.setLayoutParams(paramsBreak);
			progressViewBreak.setColor(getId("custom_progress7", "drawable"));
			progressViewBreak.setMax(systemData.comboBreakMax);
		}

		// imageViewEffectDamageAll
		final int mWidth = (int)((double) battleHeight / 320 * 140);
		// The whole-screen damage and freeze effects keep a 140:320 width-to-height ratio against
		// battleHeight and hug the right edge; e.g. battleHeight 1020 gives width 446.
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(mWidth, battleHeight);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("imageViewEffectDamageAll", rlParams);

		// imageViewEffectFreeze
		rlParams = new RelativeLayout.LayoutParams(mWidth, battleHeight);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The freeze effect is pushed 10% of its width past the right edge.
		rlParams.setMargins(0, 0, (int)((float) mWidth * -0.1f), 0);
		setLayoutParams("imageViewEffectFreeze", rlParams);

		// tableLayoutDanger
		final int dWidth = (int)(width * 0.345f);
		// The danger grid is two columns of square cells, twice as tall as it is wide; e.g. dWidth
		// 372 gives height 744.
		final int dHeight = dWidth * 2;
		// The grid's top starts 28% into the first player row, and the enemy lunge paths reuse
		// this value as playerTop.
		final int dMarginTop = systemData.startTop + (int)(systemData.playerHeight * 0.28f);
		rlParams = new RelativeLayout.LayoutParams(dWidth, dHeight);
		rlParams.setMargins(0, dMarginTop, 0, 0);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("tableLayoutDanger", rlParams);

		// linearLayoutChangePosition
		systemData.playerSize = (int)((double) width * 0.1725);
		// playerSize (17.25% of the width) is reused for the sword, light, bomb and enemy lunge
		// heights; the change-position strip is one cell tall.
		rlParams = new RelativeLayout.LayoutParams(dWidth, systemData.playerSize);
		rlParams.setMargins(0, dMarginTop, 0, 0);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("linearLayoutChangePosition", rlParams);
		setAlpha("imageViewChangePosition0", 0.5f);
		setAlpha("imageViewChangePosition1", 0.5f);

		// imageView position
		final int ivpWidth = (int)(width * 0.1725f);
		// The left and right position buttons sit side by side at the first row's top; the right
		// one sets position 1 and the left one position 0.
		rlParams = new RelativeLayout.LayoutParams(ivpWidth, systemData.playerHeight);
		rlParams.setMargins(0, systemData.startTop, 0, 0);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("imageViewPositionRight", rlParams);

		rlParams = new RelativeLayout.LayoutParams(ivpWidth, systemData.playerHeight);
		rlParams.setMargins(0, systemData.startTop, 0, 0);
		rlParams.addRule(RelativeLayout.LEFT_OF, getId("imageViewPositionRight", "id"));
		setLayoutParams("imageViewPositionLeft", rlParams);

		// imageViewSword
		rlParams = new RelativeLayout.LayoutParams(systemData.playerSize, systemData.playerSize * 3);
		// The sword is one cell wide and three tall, and stays invisible until setEnemySword
		// animates it.
		setLayoutParams("imageViewSword", rlParams);
		setAlpha("imageViewSword", 0f);

		// imageViewLight
		final int lightSize = (int)(systemData.playerSize * 1.35f);
		// Four light orbs, one per seat, 1.35 cells square and invisible until enemyAttackLight.
		for (int i = 0; i < 4; i++) {
			rlParams = new RelativeLayout.LayoutParams(lightSize, lightSize);
			setLayoutParams("imageViewLight" + i, rlParams);
			setAlpha("imageViewLight" + i, 0f);
		}

		// laser
		final float sizeLaser = (int)(width / 9.0f);
		// Laser pieces: 0 and 4 are tall vertical beams, 2 and 6 wide horizontal ones, and the odd
		// indices square diagonals. With width 1080, sizeLaser is 120, giving 51 by 240, 240 by 51
		// and 192 by 192.
		final int lWidth0 = (int)(sizeLaser * 2.0f);
		final int lWidth1 = (int)(sizeLaser * 1.6f);
		final int lHeight0 = (int)(sizeLaser * 0.42857143f);

		for (int i = 0; i < 8; i++) {
			int widthTmp = 0;
			int heightTmp = 0;

			if ((i % 2) == 0) {
				if ((i == 0) || (i == 4)) {
					widthTmp = lHeight0;
					heightTmp = lWidth0;
				} else {
					widthTmp = lWidth0;
					heightTmp = lHeight0;
				}
			} else {
				widthTmp = lWidth1;
				heightTmp = lWidth1;
			}

			rlParams = new RelativeLayout.LayoutParams(widthTmp, heightTmp);
			setLayoutParams("imageViewLaser" + i, rlParams);
		}

		// imageViewEffectBless
		final int ebHeight = (int)(((float) systemData.battleHeight / 200) * 150);
		// The bless effect is battleHeight wide and three quarters as tall, centered; e.g. 1020 by
		// 765.
		rlParams = new RelativeLayout.LayoutParams(systemData.battleHeight, ebHeight);
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams("imageViewEffectBless", rlParams);

		// textViewYou
		final int yWidth = (int)(dWidth * 0.48f);
		// The host label is 48% of the danger grid width here; setHostLabel later replaces these
		// params with wrap_content.
		rlParams = new RelativeLayout.LayoutParams(yWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("textViewYou", rlParams);

		// item
		final int sizeCenter = (int)(battleHeight * 0.7f);
		// Item effects: the enemy-side one is a battleHeight square pulled 8% of the width off the
		// left edge, the player-side one is pulled 24% off the right edge, and a centered one is
		// 70% of battleHeight.
		final RelativeLayout.LayoutParams paramsEne = new RelativeLayout.LayoutParams(battleHeight, battleHeight);
		final RelativeLayout.LayoutParams paramsPl = new RelativeLayout.LayoutParams(battleHeight, battleHeight);
		final RelativeLayout.LayoutParams paramsCe = new RelativeLayout.LayoutParams(sizeCenter, sizeCenter);
		paramsEne.leftMargin = (int)(width * 0.08f * -1);
		paramsPl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsPl.rightMargin = (int)(width * 0.24f * -1);
		paramsCe.addRule(RelativeLayout.CENTER_IN_PARENT);

		setLayoutParams("imageViewEffectItemEnemy", paramsEne);
		setLayoutParams("imageViewEffectItemPlayer", paramsPl);
		setLayoutParams("imageViewEffectItemPlayerCenter", paramsCe);

		// item error
		final RelativeLayout.LayoutParams paramsItem = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The item error text sits centered, 10 dp above the item drawer.
		paramsItem.addRule(RelativeLayout.CENTER_IN_PARENT);
		paramsItem.addRule(RelativeLayout.ABOVE, getId("frameLayoutBattleItem", "id"));
		paramsItem.bottomMargin = Util.dipToPx(context, 10);
		setLayoutParams("textViewUseItemError", paramsItem);

		// result
		final int irWidth = (int)(width * 0.3f);
		// The end button keeps a 287:124 ratio at 30% of the width; e.g. width 1080 gives 324 by
		// 139.
		final int irHeight = (int)(irWidth / 287.0f * 124.0f);
		rlParams = new RelativeLayout.LayoutParams(irWidth, irHeight);
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams("imageViewEndButton", rlParams);

		// The message drawer height is width * 370 / 640, e.g. 624 for width 1080.
		rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)((double) width / 640 * 370));
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		setLayoutParams("frameLayoutBattleMessage", rlParams);

		// enemy
		setLayoutParamsEnemy(0, battleHeight, enemySize, enemySize, dMarginTop);
		// The boss uses the large size and the side enemies the small one; dMarginTop lets their
		// lunge paths line up with the player rows.
		setLayoutParamsEnemy(1, battleHeight, enemyEtcSize, enemyEtcSize, dMarginTop);
		setLayoutParamsEnemy(2, battleHeight, enemyEtcSize, enemyEtcSize, dMarginTop);

		// animation
		setAnimation();

		// gameOver
		final ImageView iv = (ImageView) getView("imageViewGameOver");
		// gameOver holds the GAME OVER image until showGameOver or hideContinue animates it.
		gameOver = new BattleGameOver(this);
		gameOver.setImageViewGameOver(iv, systemData.displayWidth);

		// The effect overlay starts transparent.
		setAlpha("linearLayoutEffect", 0f);
	}

	/**
	 * Runs as message 114 after setupData has filled playerData and enemyData, because the maxima
	 * used here come from them. It binds the HP bars, lays out each player row with its attack
	 * animators, and sizes the auto gauge.
	 */
	private void setupViewAfter() {
		try {
			final LinearLayout linearLayoutHpMain = (LinearLayout) getView("linearLayoutBossHpMain");
			final ImageView imageViewHpMainRight = (ImageView) getView("imageViewBossHpMainRight");
			if (linearLayoutHpMain != null && imageViewHpMainRight != null) {
				// The boss bar's maximum is enemy 0's hpMax.
				progressViewEnemy = new CustomProgressImage(linearLayoutHpMain, imageViewHpMainRight);
				progressViewEnemy.setMax(enemyData[0].hpMax);
			}

			final int colorId = getId("custom_progress6", "drawable");
			for (int i = 0; i < 4; i++) {
				progressViewPlayer[i] = (CustomProgressView) getView("customProgressViewPlayerHp" + i);
				if (progressViewPlayer[i] != null) {
					// Seat bars start with the HP from the intent; recvJsonPlayer replaces the
					// maximum once the status reply arrives.
					progressViewPlayer[i].setMax(playerData[i].hpMax);
					progressViewPlayer[i].setColor(colorId);
				}

				// hp & apGauge
				setPlayerView(i);
				setProgressView(i);

				// enemyEtc
				if ((i == 1) || (i == 2)) {
					// Side enemy bars exist only for indices 1 and 2, and they are filled on the
					// same pass as seats 1 and 2.
					progressViewEnemyEtc[i] = (CustomProgressView) getView("customProgressViewEnemyHp" + i);
					if (progressViewEnemyEtc[i] != null) {
						progressViewEnemyEtc[i].setMax(enemyData[i].hpMax);
						progressViewEnemyEtc[i].setColor(colorId);
					}
				}
			}
		} catch (RuntimeException e) {
			// A failure while binding is printed, and setup continues with the remaining steps.
			e.printStackTrace();
		}

		// progress (auto play)
		final Context context = getApplicationContext();
		// The auto gauge is 66% of the stored display width and 15 dp tall. Its maximum is the
		// local seat's apMax, since setPlayerAp feeds it milliseconds of charge.
		final int wAuto = (int)(systemData.displayWidth * 0.66f);
		final int hAuto = Util.dipToPx(context, 15);
		final LinearLayout.LayoutParams paramsAuto = new LinearLayout.LayoutParams(wAuto, hAuto);

		progressViewAuto = (CustomProgressView) getView("progressViewAuto");
		if (progressViewAuto != null) {
			progressViewAuto.setLayoutParams(paramsAuto);
			progressViewAuto.setColor(getId("custom_progress5", "drawable"));
			progressViewAuto.setMax(playerData[0].apMax);
		}

		// setting
		setImageResource("imageViewPlusJob", "pzb_drop" + systemData.plusJob);
		setImageResource("imageViewMinusJob", "pzb_drop" + systemData.minusJob);
		setText("textViewGameSetting", "Lv." + systemData.gameSetting);
	}

	/**
	 * Reads the seat lists from the intent (index 0 is the local player), creates the item and UDP
	 * helpers, builds the enemies and seats, and decides the host. It then posts 114 and requests
	 * status JSON for each human seat and the background image.
	 */
	private void setupData() {
		final Intent intent = getIntent();
		final int[] userId = intent.getIntArrayExtra("userId");
		final int[] userHp = intent.getIntArrayExtra("userHp");
		final int[] port = intent.getIntArrayExtra("port");
		final String[] localIp = intent.getStringArrayExtra("localIp");
		final String[] globalIp = intent.getStringArrayExtra("globalIp");
		final String bgImg = intent.getStringExtra("bgImg");

		// class
		puzzleItem = new PuzzleItem(this);
		// Type 2 is passed to PuzzleUdp for this battle mode.
		puzzleUdp = new PuzzleUdp(this);
		puzzleUdp.setType(2);

		// setSystemData
		setSystemData();
		// setSystemData runs before this because setBossData uses gameSetting.
		setEnemyData();

		// setPlayerData
		int count = 0;
		// Seats with a user id of 0 or less become CPU players.
		for (int i = 0; i < 4; i++) {
			playerData[i] = new PuzzlePlayerData();
			final int id = userId[i];
			final int hp = userHp[i];

			playerData[i].userId = id;
			playerData[i].hp = hp;
			playerData[i].hpMax = hp;

			puzzleUdp.playerData[i].hp = hp;
			// Maps user id to seat index; commands from peers carry user ids, which getIndex turns
			// back into seats.
			puzzleUdp.setHashMap(id, i);

			if (id <= 0) {
				count++;

				playerData[i].cpu = true;
				playerData[i].name = "CPU" + count;
				// CPU stats all equal a third of HP; e.g. HP 300 gives 99 each.
				playerData[i].str = (int)(hp * 0.33f);
				playerData[i].def = playerData[i].str;
				playerData[i].agi = playerData[i].str;
				playerData[i].setDamageLimit(systemData.gameSetting);
				playerData[i].resetAp();

				// CPU seats get a random character, and their UDP record is filled locally.
				setCpuImage(i);
				puzzleUdp.setCpuData(i);
			} else {
				// Counts the human seats, including the local one; recvJsonPost runs once this
				// many status replies have been parsed.
				systemData.playerCountMax++;

				puzzleUdp.setPlayerData(i, port[i], localIp[i], globalIp[i]);
			}
		}

		// indexes1 lists living seats. It drives random enemy targeting, the number of combo-chain
		// slots and the revive checks, and it starts with all four.
		systemData.indexes1.add(0);
		systemData.indexes1.add(1);
		systemData.indexes1.add(2);
		systemData.indexes1.add(3);

		// cpu
		if (count == 3) {
			// Three CPU seats means a solo battle: the local player hosts, and the UDP start and
			// connect flags are set so that nothing waits for peers.
			systemData.cpu = true;
			systemData.host = true;
			systemData.hostId = playerData[0].userId;
			systemData.hostIndex = 0;

			puzzleUdp.recvStart = true;
			puzzleUdp.recvConnect = true;
		} else {
			// Otherwise the lowest connected human user id becomes host.
			setHostId();
		}

		// Pushes host state to puzzleUdp and labels the local seat Host or Guest.
		setHostLabel();

		// host
		if (systemData.host) {
			// Only the host deals the combo order; guests receive it through system command 1.
			setComboIndex();
		}

		// state
		systemData.state = 1;

		// targetEnemy
		playerData[0].targetEnemy = 0;

		// Posted before the requests, so setupViewAfter binds the views before any reply reaches
		// recvJsonPlayer, which uses them.
		core.sendMessage(114);

		// request
		for (int i = 0; i < 4; i++) {
			// Request ids 10 to 13 map back to seats in recvJsonPlayer, and the local seat's
			// request adds own=yes.
			if (!playerData[i].cpu) {
				String str = "http://game-server.example/api/status_get.php?json=on&game=5&id=" + playerData[i].userId;
				if (i == 0) {str = str + "&own=yes";}
				core.sendRequest(10 + i, str);
			}
		}

		// bgImg
		core.sendRequest(1, "http://game-server.example" + bgImg, 0);

		// state marks setup progress and is passed to the boot error dialog: 1 while building
		// data, 2 after the requests are sent, 3 once all player data is in.
		systemData.state = 2;
	}

	/**
	 * Timer
	 */
	private static class TimerHandler extends Handler {
		/**
		 * Held weakly so that a pending tick does not keep a destroyed activity alive; a cleared
		 * reference ends the loop.
		 */
		private WeakReference<PuzzleBossActivity> reference;

		private TimerHandler(PuzzleBossActivity activity) {
			reference = new WeakReference<PuzzleBossActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final Activity activity = reference != null ? reference.get() : null;
			if (activity == null) {return;}

			((PuzzleBossActivity)activity).timerProcess();
			// Reposts itself every 50 ms with what 0; stopTimer removes what 0 to end the loop.
			sendMessageDelayed(obtainMessage(), 50);
		}
	}

	/**
	 * Builds the three enemies from intent arrays. For each it requests the image (ids 20 to 22),
	 * parses stats, scales HP and stats from the base HP, sets the AP charge time and reads the
	 * action pattern, then finishes with the boss-only setup.
	 */
	private void setEnemyData() {
		Intent intent = getIntent();
		int[] enemyHp = intent.getIntArrayExtra("enemyHp");
		String[] enemyImg = intent.getStringArrayExtra("enemyImg");
		String[] enemyName = intent.getStringArrayExtra("enemyName");
		String[] enemyStatus = intent.getStringArrayExtra("enemyStatus");
		String[] enemyPattern = intent.getStringArrayExtra("enemyPattern");

		for (int i = 0; i < 3; i++) {
			enemyData[i] = new PuzzleBossEnemyData();

			//set image
			core.sendRequest(20+i, "http://peldavio.example"+enemyImg[i], 0);

			//str,def,agi
			int str = 4;
			// The defaults str 4, def 3, agi 3 apply when the status string is "null", empty, or
			// not exactly three comma-separated values.
			int def = 3;
			int agi = 3;
			String status = enemyStatus[i];
			if (!status.equals("null") && !status.isEmpty()) {
				String[] array = status.split(",", -1);
				if (array.length == 3) {
					str = Integer.parseInt(array[0]);
					def = Integer.parseInt(array[1]);
					agi = Integer.parseInt(array[2]);
				}
			}

			//hp, boss rate
			int hpMaxBase = enemyHp[i];
			// Boss HP is 4.5 times the base and side enemy HP 1.5 times; e.g. base 1000 gives 4500
			// and 1500.
			float hpRate = i == 0 ? 4.5f : 1.5f;
			enemyData[i].hp = (int)(hpMaxBase * hpRate);
			enemyData[i].hpMax = enemyData[i].hp;

			//name
			enemyData[i].name = enemyName[i];
			enemyData[i].image = enemyImg[i];

			//set battle parameter
			enemyData[i].str = (int)(str * (hpMaxBase / 10.0f) * 0.1f);
			// Each stat becomes stat * base / 100, truncated; e.g. str 4 with base 1000 gives 40.
			enemyData[i].def = (int)(def * (hpMaxBase / 10.0f) * 0.1f);
			enemyData[i].agi = (int)(agi * (hpMaxBase / 10.0f) * 0.1f);
			// The defaults keep the scaled values so that hideComboBreak can restore str and def
			// after a break cuts them.
			enemyData[i].strDef = enemyData[i].str;
			enemyData[i].defDef = enemyData[i].def;
			enemyData[i].agiDef = enemyData[i].agi;

			//battle parameter
			int apMax = i == 0 ? 0 : 3000;
			// apMax is the milliseconds an enemy charges between actions. Side enemies add 3000;
			// agi 8 or more adds 2500, and lower agi adds 4000 - 250 * (agi - 1). E.g. with agi 3
			// the boss gets 3500 and a side enemy 6500.
			if (agi >= 8) {
				apMax += 2500;
			} else {
				apMax += 4000-(250*(agi-1));
			}
			enemyData[i].apMax = apMax;

			// Per-enemy minimum damage basis, 0.05% of max HP.
			enemyData[i].damageMin = enemyData[i].hpMax * 0.0005f;

			//set udp data
			puzzleUdp.enemyData[i].hp = enemyData[i].hp;

			//name, hp text
			setText("textViewNameEnemy"+i, enemyData[i].name);
			// The name and HP text go straight to the enemy's views.
			setText("textViewHpEnemy"+i, String.valueOf(enemyData[i].hp));

			//pattern
			String pattern = enemyPattern[i];
			// A missing pattern falls back to single attack, double attack and heal ("1,2,3").
			if (pattern.equals("null") || pattern.isEmpty()) {
				pattern = "1,2,3";
			}
			String[] array = pattern.split(",", -1);
			int num = array.length;
			enemyData[i].pattern = new int[num];
			for (int i2 = 0; i2 < num; i2++) {
				int val = 1;
				// Entries that are not numbers become 1, a single attack.
				if (array[i2] != null && Util.isNumber(array[i2])) {
					val = Integer.parseInt(array[i2]);
				}
				enemyData[i].pattern[i2] = val;
				// Patterns that include freeze (8) or bless (14) preload those frame animations
				// into slots 5 and 6.
				if (val == 8) {
					setAnimationDrawable(5);
				} else if (val == 14) {
					setAnimationDrawable(6);
				}
			}
		}

		setBossData();
	}

	/**
	 * Boss-only setup: derives a numeric boss id from enemy 0's image path, requests the matching
	 * loading image as request 2, and shows the boss name and max HP.
	 */
	private void setBossData() {
		//identify boss id
		String bossId = Util.getClipString(enemyData[0].image, "/api/img/boss/(.+).png");
		// Falls back to boss id 1 when the path does not yield a number.
		enemyData[0].bossId = Util.isNumber(bossId)? Integer.parseInt(bossId) : 1;

		//set loading image
		String idStr = enemyData[0].bossId <= 9 ? "00"+enemyData[0].bossId : enemyData[0].bossId <= 99 ? "0"+enemyData[0].bossId : String.valueOf(enemyData[0].bossId);
		// The id is zero-padded to three digits, e.g. 7 becomes 007 and 42 becomes 042.
		core.sendRequest(2, "https://peldavio.example/api/img/loading/bb"+idStr+".png", 0);

		//set game status
		gameStart.setEnemyName(systemData.gameSetting, enemyData[0].name);
		setText("textViewHpMaxEnemy0", String.valueOf(enemyData[0].hpMax));
		// Slot 1 holds the damage-all frames used by showAnimationDamageAll.
		setAnimationDrawable(1);
	}

	/**
	 * Copies the battle settings from the intent and picks the encounter message.
	 */
	private void setSystemData() {
		Intent intent = getIntent();
		int gameSetting2 = intent.getIntExtra("gameSetting2", 0);
		// Job ids wrap inside 1..4: plus is the next job and minus the previous one. E.g. 4 gives
		// plus 1 and minus 3, and 1 gives plus 2 and minus 4.
		systemData.plusJob = gameSetting2 == 4? 1 : gameSetting2+1;
		systemData.minusJob = gameSetting2 == 1? 4 : gameSetting2-1;
		systemData.gameSetting = intent.getIntExtra("gameSetting", 0);
		systemData.winPoint = intent.getIntExtra("winPoint", 0);
		// winPointEnable defaults to 1 and gates the win point displays and the MVP dialog.
		systemData.winPointEnable = intent.getIntExtra("winPointEnable", 1);
		// Item points credited per use: itemPointS for even item ids and itemPointW for odd ones.
		systemData.itemPointW = intent.getIntExtra("itemPointW", 5);
		systemData.itemPointS = intent.getIntExtra("itemPointS", 50);
		int[] encountArray = intent.getIntArrayExtra("encount");

		//encount
		boolean use3x3 = encountArray[0] == 1;
		// The first unset flag in order picks the message. When the first two flags are set and
		// gameSetting does not exceed the third value, no message is shown.
		boolean useFusion = encountArray[1] == 1;
		int useItem6 = encountArray[2];
		String encount = null;
		if (!use3x3) {
			encount = "battle_encount1";
		} else if (!useFusion) {
			encount = "battle_encount2";
		} else if (systemData.gameSetting > useItem6) {
			encount = "battle_encount3";
		}
		if (encount != null) {
			systemData.encountMessage = getString(encount);
		}
	}

	/**
	 * Builds the shake sets, the looping frame effects, and the fade animators reused for chain
	 * text, enemy hit flashes, enemy attack names, dodge text, damage numbers and danger cells.
	 */
	private void setAnimation() {
		//player anim set
		for (int i = 0; i < 4; i++) {
			setAnimationSet(i, true);
		}

		//enemy anim set
		setAnimationSet(0, false);

		//anim drawables
		setAnimationDrawable(2);
		// Slots 2 and 3 are the chain background and foreground, and slot 4 is the item
		// background.
		setAnimationDrawable(3);
		setAnimationDrawable(4);

		//display parameter
		PropertyValuesHolder alpha1 = PropertyValuesHolder.ofFloat("alpha", 1, 0);
		// These holders are shared by several animators: a fade from 1 to 0 while scaling to 1.2.
		PropertyValuesHolder scaleX1 = PropertyValuesHolder.ofFloat("scaleX", 1, 1.2f);
		PropertyValuesHolder scaleY1 = PropertyValuesHolder.ofFloat("scaleY", 1, 1.2f);

		//player
		//chain anim
		TextView textViewChain = (TextView)getView("textViewChain");
		if (textViewChain != null) {
			textViewChain.setAlpha(0);
			animatorPlayer[0] = ObjectAnimator.ofPropertyValuesHolder(textViewChain, alpha1, scaleX1, scaleY1);
			animatorPlayer[0].setDuration(3000);
		}

		//enemy
		for (int i = 0; i < 3; i++) {
			//attack effect anim
			ImageView imageViewEffectAttackEnemy = (ImageView)getView("imageViewEffectAttackEnemy"+i);
			if (imageViewEffectAttackEnemy != null) {
				// A hit flash on an enemy lasts 500 ms.
				animatorEnemy[i][0] = ObjectAnimator.ofPropertyValuesHolder(imageViewEffectAttackEnemy, alpha1);
				animatorEnemy[i][0].setDuration(500);
			}

			//enemy attack
			TextView textViewEnemyAttack = (TextView)getView("textViewEnemyAttack"+i);
			if (textViewEnemyAttack != null) {
				textViewEnemyAttack.setAlpha(0);
				animatorEnemy[i][1] = ObjectAnimator.ofPropertyValuesHolder(textViewEnemyAttack, alpha1);
				animatorEnemy[i][1].setDuration(2000);
			}
			//enemy fend
			TextView textViewFendEnemy = (TextView)getView("textViewFendEnemy"+i);
			if (textViewFendEnemy != null) {
				textViewFendEnemy.setAlpha(0);
				animatorEnemy[i][2] = ObjectAnimator.ofPropertyValuesHolder(textViewFendEnemy, alpha1);
				animatorEnemy[i][2].setDuration(2000);
			}
		}

		for (int i = 0; i < 4; i++) {
			//damage player
			TextView textViewDamagePlayer = (TextView)getView("textViewDamagePlayer"+i);
			if (textViewDamagePlayer != null) {
				textViewDamagePlayer.setAlpha(0);
				animatorDamagePlayer[i] = ObjectAnimator.ofPropertyValuesHolder(textViewDamagePlayer, alpha1, scaleX1, scaleY1);
				animatorDamagePlayer[i].setDuration(1500);
			}
			//damage enemy
			for (int i2 = 0; i2 < 3; i2++) {
				TextView textViewDamageEnemy = (TextView)getView("textViewDamageEnemy"+i2+"_"+i);
				if (textViewDamageEnemy != null) {
					textViewDamageEnemy.setAlpha(0);
					animatorDamageEnemy[i2][i] = ObjectAnimator.ofPropertyValuesHolder(textViewDamageEnemy, alpha1, scaleX1, scaleY1);
					animatorDamageEnemy[i2][i].setDuration(1500);
				}
			}

			//danger anim
			for (int i2 = 0; i2 < 2; i2++) {
				ImageView imageViewAnim = (ImageView)getView("imageViewDanger"+i+"_"+i2);
				if (imageViewAnim != null) {
					imageViewAnim.setAlpha(0);
					animatorDanger[i][i2] = ObjectAnimator.ofPropertyValuesHolder(imageViewAnim, alpha1);
					// Five runs of 300 ms with REVERSE go 1 to 0, 0 to 1, and so on, ending
					// transparent after 1.5 s, which is the same delay the resolving messages use.
					animatorDanger[i][i2].setRepeatCount(4);
					animatorDanger[i][i2].setRepeatMode(ObjectAnimator.REVERSE);
					animatorDanger[i][i2].setDuration(300);
				}
			}

			//battle message
			setAlpha("textViewBattleMessage"+i, 0);
		}
	}

	/**
	 * Releases everything in a fixed order: the timer first so no new tick runs, then core so
	 * recvMessage stops dispatching, then the helpers, sound, data, views, animator references and
	 * the bitmaps held by image views. Fields are set to null so that later callbacks see empty
	 * state.
	 */
	private void remove() {
		if (timerHandler != null) {
			stopTimer();
			timerHandler = null;
		}
		if (core != null) {
			core.remove();core = null;
		}
		if (puzzleMvp != null) {
			puzzleMvp.remove();puzzleMvp = null;
		}
		if (puzzleUdp != null) {
			puzzleUdp.remove();puzzleUdp = null;
		}
		if (puzzleItem != null) {
			puzzleItem.remove();puzzleItem = null;
		}
		if (battleResult != null) {
			battleResult.remove();battleResult = null;
		}
		if (sound != null) {
			sound.remove();sound = null;
		}
		if (systemData != null) {
			systemData.remove();systemData = null;
		}
		// mainView drops its bitmaps before its own remove.
		if (mainView != null) {
			mainView.removeBitmaps();
			mainView.remove();mainView = null;
		}

		if (progressViewEnemy != null) {
			progressViewEnemy.remove();progressViewEnemy = null;
		}
		if (gameOver != null) gameOver = null;

		// The per-seat loop also clears the enemy entries for indices 0 to 2 in the same pass.
		for (int i = 0; i < 4; i++) {
			if (playerData[i] != null) {
				playerData[i].remove();playerData[i] = null;
			}
			if (progressViewPlayer[i] != null) {
				progressViewPlayer[i].remove();progressViewPlayer[i] = null;
			}
			for (int i2 = 0; i2 < 3; i2++) {
				for (int i3 = 0; i3 < 2; i3++) {
					// Clears both attack animator tables, each indexed seat by enemy by
					// lunge/return.
					animatorAttackPlayer[i][i2][i3] = null;
					animatorAttackEnemy[i2][i][i3] = null;
				}
			}

			animationQuakePlayer[i] = null;
			animationFendPlayer[i] = null;
			animationDrawable[i] = null;
			animatorDamagePlayer[i] = null;
			animatorDanger[i][0] = null;
			animatorDanger[i][1] = null;

			removeImage("imageViewPlayer"+i);
			removeImage("imageViewEffectPlayer"+i);
			removeImage("imageViewShieldPlayer"+i);
			removeImage("imageViewChainPlayer"+i);
			removeImage("imageViewFreezePlayer"+i);

			removeImage("imageViewStatePlayer"+i+"_0");
			removeImage("imageViewStatePlayer"+i+"_1");
			removeImage("imageViewStatePlayer"+i+"_2");

			// Seat 0 has no target ring.
			if (i != 0) {
				removeImage("imageViewTargetPlayer"+i);
			}

			if (i <= 2) {
				if (enemyData[i] != null) {
					enemyData[i].remove();enemyData[i] = null;
				}
				if (progressViewEnemyEtc[i] != null) {
					progressViewEnemyEtc[i].remove();progressViewEnemyEtc[i] = null;
				}

				for (int i2 = 0; i2 < 3; i2++) {
					animatorDamageEnemy[i2][i] = null;
				}
				for (int i2 = 0; i2 < 4; i2++) {
					animatorEnemy[i][i2] = null;
				}

				removeImage("imageViewEnemy"+i);
				removeImage("imageViewShieldEnemy"+i);
				removeImage("imageViewBarrierEnemy"+i);
				removeImage("imageViewFreezeEnemy"+i);
				removeImage("imageViewEffectAttackEnemy"+i);

				removeImage("imageViewTargetEnemy"+i);

				removeImage("imageViewStateEnemy"+i+"_0");
				removeImage("imageViewStateEnemy"+i+"_1");
				removeImage("imageViewStateEnemy"+i+"_2");
				removeImage("imageViewStateEnemy"+i+"_3");
			}
		}
		// The arrays themselves are dropped after their elements; later guards such as
		// existPlayerData rely on this null.
		playerData = null;
		enemyData = null;
		animationDrawable[4] = null;
		animationDrawable[5] = null;
		animationDrawable[6] = null;
		animationQuakePlayer = null;
		animationQuakeEnemy = null;
		animationDrawable = null;
		animatorPlayer[0] = null;
		animatorPlayer = null;
		animatorDamagePlayer = null;
		animatorEnemy = null;
		animatorDamageEnemy = null;
		animatorAttackEnemy = null;
		animatorAttackPlayer = null;

		progressViewAuto = null;
		progressViewBreak = null;
		progressViewPlayer = null;
		progressViewEnemyEtc = null;

		// Item icons, the background and the full-screen effect views release their images.
		removeImage("imageViewItem1");
		removeImage("imageViewItem2");
		removeImage("imageViewItem3");
		removeImage("imageViewItem4");
		removeImage("imageViewItem5");

		removeImage("imageViewBg");
		removeImage("imageViewEffectItemEnemy");
		removeImage("imageViewEffectItemPlayer");
		removeImage("imageViewEffectItemPlayerCenter");
		removeImage("imageViewEffectDamageAll");
		removeImage("imageViewEffectBg");
		removeImage("imageViewEffectFront");
		removeImage("imageViewEffectItemBg");
	}

	/**
	 * Plays the button sound through message 99, so it goes out on the same path as the other
	 * delayed effects.
	 */
	private void startSe11() {
		core.sendMessage(99, getId("se11", "raw"), 0.3f);
	}

	private void startSe(String resName, float rate) {
		core.sendMessage(99, getId(resName, "raw"), rate);
	}

	/**
	 * Interface entry used by other components; it queues message 98 so the effect plays from
	 * recvMessage.
	 */
	@Override
	public void startSeIf(int id, float rate) {
		core.sendMessage(98, id, rate);
	}

	/**
	 * Does nothing once sound has been released in remove().
	 */
	private void startSeAfter(int id, float rate) {
		if (sound != null) {
			sound.startSe(id, rate);
		}
	}

	/**
	 * Passes the value as the third argument to SoundLite, with 1 as the second.
	 */
	private void startSeIfAfter(final int id, final float time) {
		if (sound != null) {
			sound.startSe(id, 1, time);
		}
	}

	/***************************************
	 MVP class
	 ***************************************/
	//puzzle mvp
	private MvpPlayerData[] getMvpPlayerData() {
		// A snapshot of each seat's identity and scoring points for PuzzleMvp; values are read at
		// call time, so later damage is not included.
		MvpPlayerData[] obj = new MvpPlayerData[4];
		for (int i = 0; i < 4; i++) {
			obj[i] = new MvpPlayerData();
			obj[i].userId = playerData[i].userId;
			obj[i].name = playerData[i].name;
			obj[i].cpu = playerData[i].cpu;
			obj[i].dead = playerData[i].dead;
			obj[i].damagePoint = playerData[i].damagePoint;
			obj[i].supportPoint = playerData[i].supportPoint;
			obj[i].itemPoint = playerData[i].itemPoint;
		}
		return obj;
	}


	/***************************************
	 battle result class
	 ***************************************/
	//battle result
	@Override
	public void sendResult(int result, int point) {
		// result 1 is a win and 2 a loss; the mode constants 2 and 5 are passed along with
		// gameSetting.
		battleResult = new BattleResult(this);
		battleResult.sendResult(result, point, systemData.gameSetting, 2, 5);
		// A win shows the earned win point in the game-over view; a loss shows it from
		// sendResultLose.
		if (result == 1) {
			showWinPoint(3, point);
		}
	}
	/**
	 * Four values for BattleResult, in this order: the local UDP port, game id, user id and boss
	 * id.
	 */
	@Override
	public int[] getResultData() {
		int[] rs = new int[4];
		rs[0] = puzzleUdp.playerData[0].port;
		rs[1] = playerData[0].gameId;
		rs[2] = playerData[0].userId;
		rs[3] = enemyData[0].bossId;
		return rs;
	}

	//gold exp
	@Override
	public void setGoldExp(int gold, int exp) {
		// Kept for showDialogResult, which skips its dialog when both are zero.
		if (systemData != null) {
			systemData.gold = gold;
			systemData.exp = exp;
		}
	}

	//host
	private void setHostId() {
		// Starts by assuming the local seat hosts, then looks for the lowest user id among
		// connected human seats. CPU and unconnected seats stay 0, sort to the front and are
		// skipped. E.g. ids [57, 0, 12, 0] sort to [0, 0, 12, 57]: the host is 12, and the local
		// seat 57 is a guest.
		systemData.hostId = playerData[0].userId; //you
		systemData.hostIndex = 0; //you

		int[] ids = new int[4];
		int zero = 0;
		for (int i = 0; i < 4; i++) {
			if (!playerData[i].cpu && puzzleUdp.playerData[i].connect) {
				ids[i] = playerData[i].userId;
			} else {
				zero += 1;
			}
		}
		// When three of the four seats count as zero, the battle is treated as CPU-only and the
		// local seat hosts.
		if (zero != 3) {
			Arrays.sort(ids);
			int minId = 0;
			for (int i = 0; i < 4; i++) {
				if (ids[i] != 0) {
					minId = ids[i];
					break;
				}
			}
			systemData.host = playerData[0].userId <= minId;
			systemData.hostId = minId;
			// hostIndex is the host's seat, resolved from its id.
			systemData.hostIndex = puzzleUdp.getIndex(minId);
		} else {
			systemData.cpu = true;
			systemData.host = true;
		}
	}

	/**
	 * Also called from startGame and connectError, so the label follows host changes.
	 */
	private void setHostLabel() {
		if (systemData == null) {
			return;
		}
		puzzleUdp.host = systemData.host;
		puzzleUdp.hostId = systemData.hostId;
		setText("textViewYou", systemData.host? "Host" : "Guest");
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("textViewYou", lp);
	}

	/**
	 * Host-only: deals a random chain order to the living seats and broadcasts it. The pool holds
	 * 0 and 1, plus 2 and 3 when three or four seats are alive. Living seats draw one value each,
	 * dead seats get 10 (no slot), and the seat drawing order 0 shows the chain icon.
	 */
	private void setComboIndex() {
		if (systemData.finish) {
			return;
		}
		//random index
		int count = systemData.indexes1.size();
		ArrayList<Integer> indexList = new ArrayList<Integer>();
		indexList.add(0);
		indexList.add(1);
		if (count >= 3) {
			indexList.add(2);
		}
		if (count == 4) {
			indexList.add(3);
		}

		for (int i = 0; i < 4; i++) {
			if (playerData[i].dead) {
				playerData[i].comboIndex = 10;
			} else {
				count = indexList.size();
				if (count == 0) {
					return;
				}
				// Each draw removes the value from the pool, so no two seats share an order; an
				// empty pool ends the method before anything is sent.
				int rand = (int)(Math.random()*count);
				playerData[i].comboIndex = indexList.get(rand);
				setText("textViewComboIndexPlayer"+i, String.valueOf(playerData[i].comboIndex+1));
				if (playerData[i].comboIndex == 0) {
					setVisibility("imageViewChainPlayer"+i, View.VISIBLE);
				}
				indexList.remove(rand);
			}
		}

		// Sent as system command "1=ids=orders", e.g. "1=57,12,0,0=1,0,10,10";
		// recvPlayerComboIndex maps each id back to its seat.
		String key = "1=" + playerData[0].userId + "," + playerData[1].userId + "," + playerData[2].userId + "," + playerData[3].userId;
		String value = playerData[0].comboIndex + "," + playerData[1].comboIndex + "," + playerData[2].comboIndex + "," + playerData[3].comboIndex;
		puzzleUdp.setSystemCommand(2, key+"="+value);
	}

	/**
	 * The right button sets position 1 and the left button position 0. Position 0 is the front
	 * row: the local attack multiplier there is 1.6 against 0.8 at the back, and incoming hits are
	 * scaled 1.2 against 0.8.
	 */
	public void onClickSwitchPosition(View v) {
		if (v == null) {
			return;
		}
		if (systemData == null) {
			return;
		}

		if (!existPlayerData(0)) {
			return;
		}

		// Dead or frozen players cannot move.
		if (playerData[0].dead || playerData[0].freezing) {
			return;
		}

		startSe("se71", 0.5f);

		// Tapping the side the player already stands on clears the target player instead
		boolean bBind = (v.getId() == getId("imageViewPositionRight", "id")) ? true : false;
		// bBind becomes true only when the tapped side is the current one; the position is written
		// either way.
		if (bBind) {
			bBind = (playerData[0].position == 1) ? true : false;
			playerData[0].position = 1;
		}
		else {
			bBind = (playerData[0].position == 0) ? true : false;
			playerData[0].position = 0;
		}
		// Tapping the current side only clears a teammate target, and nothing is sent.
		if (bBind) {
			if (playerData[0].targetPlayer == 0) {
				return;
			}
			hideTargetImages();
			playerData[0].targetPlayer = 0;
			return;
		}

		// A real move is broadcast as player command 4 and the row is laid out again, which also
		// rebuilds its lunge animators.
		puzzleUdp.setPlayerCommand(0, "4=" + playerData[0].position);
		setPlayerView(0);
	}

	/**
	 * Seats 1 to 3 only, since seat 0 has no target ring.
	 */
	private void hideTargetImages() {
		for (int i = 1;i < 4;i++) {
			setVisibility("imageViewTargetPlayer" + i, View.INVISIBLE);
		}
	}

	/**
	 * This builds a throwaway view carrying the row id so the click handler can be reused. The
	 * handler toggles, so the current target is not passed again. While the item view is open, the
	 * call only closes that view.
	 */
	private void updateTargetAuto(int index) {
		if (playerData[0].targetPlayer == index) {return;}
		View v = new View(this);
		v.setId(getId("tableRowPlayer" + index, "id"));
		onClickSwitchTargetPlayer(v);
	}

	/**
	 * Selects which seat receives heals, shields and single-target items. Rows 1 to 3 map to those
	 * seats, and any other view means self (0).
	 */
	public void onClickSwitchTargetPlayer(View v) {
		if (v == null) {
			return;
		}
		if (systemData == null) {
			return;
		}

		if (!existPlayerData(0)) {
			return;
		}

		// With the item drawer open, a tap only closes it.
		if (systemData.showItemView) {
			showItemView(false);
			return;
		}

		int idx = 0;
		if (v.getId() == getId("tableRowPlayer1", "id")) {
			idx = 1;
		}
		else if (v.getId() == getId("tableRowPlayer2", "id")) {
			idx = 2;
		}
		else if (v.getId() == getId("tableRowPlayer3", "id")) {
			idx = 3;
		}
		else {
			idx = 0;
		}

		startSe("se71", 0.5f);

		// Tapping the current target clears it back to 0.
		boolean bBind = (playerData[0].targetPlayer == idx) ? false : true;

		hideTargetImages();

		if (bBind) {
			setVisibility("imageViewTargetPlayer" + idx, View.VISIBLE);
			playerData[0].targetPlayer = idx;
		}
		else {
			playerData[0].targetPlayer = 0;
		}
	}

	public void onClickSwitchTargetEnemy(View v) {
		// Any view other than the first two enemy panels counts as enemy 2; dead or missing
		// enemies cannot be targeted.
		int index = 0;
		if (v.getId() == getId("linearLayoutTargetEnemy0", "id")) {
			index = 0;
		}
		else if (v.getId() == getId("linearLayoutTargetEnemy1", "id")) {
			index = 1;
		}
		else {
			index = 2;
		}

		if (enemyData[index] == null) {
			return;
		}

		if (enemyData[index].dead) {
			return;
		}

		switchTargetEnemy(index);
	}

	/**
	 * Sets the local target enemy, which getEnemyDamage uses and attack commands carry, and moves
	 * the target ring.
	 */
	private void switchTargetEnemy(int index) {
		Util.log("PuzzleBoss: switchTargetEnemy: " + index);

		playerData[0].targetEnemy = index;

		setVisibility("imageViewTargetEnemy0", View.INVISIBLE);
		setVisibility("imageViewTargetEnemy1", View.INVISIBLE);
		setVisibility("imageViewTargetEnemy2", View.INVISIBLE);
		setVisibility("imageViewTargetEnemy" + index, View.VISIBLE);
	}

	/**
	 * charId is "character-variant". The character number picks the attack sound, and five frames
	 * c<character>_<variant>_0..4 are decoded for the seat's sprite. The character sheet is cut
	 * into thirds for the loading screen's attack and standby images.
	 */
	private void setPlayerImage(int index, String charId) {
		if (charId == null || charId.isEmpty()) {
			return;
		}

		// Integer.parseInt throws for a non-numeric character part, and a second part is expected
		// after the dash.
		String tmp[] = charId.split("-", -1);

		// The attack sound is loaded now if sound is ready; showEnemyDamage plays it on a hit.
		playerData[index].attackSe = getAttackSe(Integer.parseInt(tmp[0]));
		if (sound != null) {
			sound.loadSe(playerData[index].attackSe);
		}

		String name;
		Bitmap bitmap;
		for (int i = 0;i < 5;i++) {
			name = "c" + tmp[0] + "_" + tmp[1] + "_" + i;
			bitmap = BitmapFactory.decodeResource(getResources()
				, getId(name, "drawable"));
			playerData[index].setBitmap(i, bitmap);
		}

		// Frame 0 is the standby pose.
		playerData[index].imageView = (ImageView)getView("imageViewPlayer" + index);
		playerData[index].setImage(0);

		setText("textViewNamePlayer" + index, playerData[index].name);
		setText("textViewHpPlayer" + index, String.valueOf(playerData[index].hp));
		if (systemData.tablet) {
			setTextSize("textViewHpPlayer" + index, 12);
			setTextSize("textViewNamePlayer" + index, 12);
			setTextSize("textViewComboIndexPlayer" + index, 28);
		}

		// Runs while the loading screen's gameStart is still set.
		gameStart.setPlayerName(index, playerData[index].name);

		try {
			name = "game_char_" + tmp[0] + "_" + tmp[1];
			bitmap = BitmapFactory.decodeResource(getResources()
				, getId(name, "drawable"));
			if (bitmap != null) {
				// The sheet is three squares wide; e.g. width 600 cuts 200 by 200 squares at x 0
				// (attack) and x 200 (standby).
				int size = (int)(bitmap.getWidth() / 3.0);
				Bitmap attack = Bitmap.createBitmap(bitmap, 0, 0, size, size, null, true);
				Bitmap standby = Bitmap.createBitmap(bitmap, size, 0, size, size, null, true);
				gameStart.setPlayerImage(index, attack, standby);
			}
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		// The local seat marks itself connected on the loading screen; the others are marked
		// through setPlayerConnectAfter.
		if (index == 0) {
			gameStart.setPlayerConnect(0);
		}
	}

	/**
	 * Random character 1 to 23 and variant 1 or 2, e.g. "17-2".
	 */
	private void setCpuImage(int index) {
		int id = (int)(Math.random() * 23) + 1;
		int no = (int)(Math.random() * 2) + 1;
		playerData[index].charId = "" + id + "-" + no;
		setPlayerImage(index, playerData[index].charId);
	}

	/**
	 * The HP bar is 60% of the card width and 7 dp tall, at the card's bottom right with a 2 dp
	 * margin; the freeze overlay is a square of the same width just above it. E.g. playerWidth 226
	 * gives a 135 px bar.
	 */
	private void setProgressView(int index) {
		if (!existPlayerData(index)) {
			return;
		}

		int progressWidth = (int)(systemData.playerWidth * 0.6f);
		int progressHeight = Util.dipToPx(getApplicationContext(), 7);
		int margin = Util.dipToPx(getApplicationContext(), 2);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			progressWidth, progressHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(0, 0, 0, margin);
		progressViewPlayer[index].setLayoutParams(lp);

		int freezeSize = progressWidth;
		lp = new RelativeLayout.LayoutParams(progressWidth, freezeSize);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(0, 0, 0, progressHeight + margin);
		setLayoutParams("imageViewFreezePlayer" + index, lp);
		// The freeze overlay stays at 0.8 alpha and is toggled by visibility only.
		setAlpha("imageViewFreezePlayer" + index, 0.8f);
	}

	/**
	 * Lays out one seat's card and its child views from the shared row sizes and the seat's
	 * position, then rebuilds the three lunge-and-return animators toward the enemies.
	 */
	private void setPlayerView(int index) {
		if (!existPlayerData(index)) {
			return;
		}

		int width = systemData.playerWidth;
		int height = systemData.playerHeight;
		int top = systemData.startTop;
		int battleHeight = systemData.battleHeight;

		// Rows overlap by 27% of their height; e.g. startTop 85, height 250, seat 2 gives 85 + 500
		// - 135 = 450.
		top += height * index;
		top -= (int)(height * index * 0.27f);

		int right = 0;
		int enemyMarginLeft = 0;
		// Position 0 sets the card 93% of a card width in from the right edge, nearer the enemies;
		// position 1 sets it only 10% in. enemyMarginLeft shifts the lunge distance to match.
		switch (playerData[index].position) {
		case 0:
			right = (int)(width * 0.93f);
			enemyMarginLeft = (int)(width * 0.1f) * -1;
			break;
		case 1:
			enemyMarginLeft = (int)(width * 0.6f);
			right = (int)(width * 0.1f);
			break;
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, top, right, 0);
		setLayoutParams("relativeLayoutPlayer" + index, lp);

		// The shield image keeps a 66:126 ratio at 70% of the card height.
		int shieldHeight = (int)(height * 0.7f);
		int marginShield = (int)(height * 0.05f);
		lp = new RelativeLayout.LayoutParams(
			(int)(shieldHeight / 126f * 66f), shieldHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(0, 0, 0, marginShield);
		setLayoutParams("imageViewShieldPlayer" + index, lp);
		setAlpha("imageViewShieldPlayer" + index, 0.8f);

		// The battle message sits 10% (20% on tablets) down the card and 60% of a card width
		// further left.
		float rate = (systemData.tablet) ? 0.2f : 0.1f;
		int messageTop = top + (int)(height * rate);
		int messageRight = right + (int)(width * 0.6f);
		lp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, messageTop, messageRight, 0);
		setLayoutParams("textViewBattleMessage" + index, lp);

		// The chain icon and the order text share the same 70% square params.
		int chainSize = (int)(width * 0.7f);
		lp = new RelativeLayout.LayoutParams(chainSize, chainSize);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (!systemData.tablet) {
			lp.setMargins(0, 0, 0, marginShield);
		}
		setLayoutParams("imageViewChainPlayer" + index, lp);
		setLayoutParams("textViewComboIndexPlayer" + index, lp);

		int paramHeight = (int)(height * 0.3f);
		lp = new RelativeLayout.LayoutParams((int)(width * 0.22f),
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, paramHeight, 0, 0);
		setLayoutParams("linearLayoutStatePlayer" + index, lp);

		// Target ring, 75% of the card height, for teammates only.
		if (index != 0) {
			int ms = (int)(height * 0.75f);
			int m = (int)(height * -0.1f);
			lp = new RelativeLayout.LayoutParams(ms, ms);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.setMargins(0, paramHeight, m, 0);
			setLayoutParams("imageViewTargetPlayer" + index, lp);
		}

		// The effect overlay is 90% of the card height, pushed 15% past the card's right edge.
		int effectSize = (int)(height * 0.9f);
		int effectRight = (int)(height * -0.15f);
		lp = new RelativeLayout.LayoutParams(effectSize, effectSize);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, 0, effectRight, 0);
		setLayoutParams("imageViewEffectPlayer" + index, lp);

		// Without the card view no animators are built, though the layout above still applies.
		RelativeLayout rlPlayer = (RelativeLayout)getView("relativeLayoutPlayer" + index);
		if (rlPlayer == null) {
			return;
		}

		int mul = (int)(height * 0.1f * index);
		// Lunge offsets are measured from the card's own top. Enemy 0 is reached 0.8 enemy sizes
		// further left plus enemyMarginLeft; its vertical target is the battle area's middle less
		// 0.8 card heights, minus this row's top, plus 10% of a card height per seat index.
		int mlEnemy0 = enemyMarginLeft + (int)(systemData.enemySize * 0.8f);
		int mtEnemy0 = (int)(battleHeight * 0.5f - height * 0.8f);
		mtEnemy0 -= top;
		mtEnemy0 += mul;
		int mlEnemy1 = enemyMarginLeft + (int)(systemData.enemySize * 0.4f);
		// The side enemies drop the per-seat shift: enemy 1 (the upper one) is 0.342 enemy sizes
		// above, and enemy 2 (the lower one) 0.42 below.
		int mtEnemy1 = (mtEnemy0 - mul);
		int mtEnemy2 = mtEnemy1;
		mtEnemy1 += (int)(systemData.enemySize * 0.42f);
		mtEnemy2 -= (int)(systemData.enemySize * 0.342f);

		int ml = 0;
		int mt = 0;
		for (int i = 0;i < 3;i++) {
			switch (i) {
			case 0:
				ml = mlEnemy0;
				mt = mtEnemy0;
				break;
			case 1:
				ml = mlEnemy1;
				mt = mtEnemy2;
				break;
			default:
				ml = mlEnemy1;
				mt = mtEnemy1;
				break;
			}

			// A negative translationX moves the card left toward the enemy; the return animator
			// reverses both axes.
			PropertyValuesHolder h0 = PropertyValuesHolder.ofFloat("translationX", 0f, -ml);
			PropertyValuesHolder h1 = PropertyValuesHolder.ofFloat("translationY", 0f, mt);
			animatorAttackPlayer[index][i][0] = ObjectAnimator.ofPropertyValuesHolder(
				rlPlayer, h0, h1);
			animatorAttackPlayer[index][i][0].setDuration(250);

			h0 = PropertyValuesHolder.ofFloat("translationX", -ml, 0);
			h1 = PropertyValuesHolder.ofFloat("translationY", mt, 0);
			animatorAttackPlayer[index][i][1] = ObjectAnimator.ofPropertyValuesHolder(
				rlPlayer, h0, h1);
			// startAnimationEnd starts the return 250 ms after the lunge, and it then holds
			// another 450 ms before moving.
			animatorAttackPlayer[index][i][1].setStartDelay(450);
			animatorAttackPlayer[index][i][1].setDuration(250);
		}
	}

	/**
	 * Loads a frame animation from a typed-array resource into slot index and attaches it to its
	 * view. Slots: 1 damage-all, 2 chain background (looping), 3 chain front, 4 item background
	 * (looping), 5 freeze, 6 bless; each slot has its own frame duration.
	 */
	private void setAnimationDrawable(int index) {
		String viewFrame = "";
		String arrayDrawable = "";
		int duration = 0;
		boolean oneShot = true;
		switch (index) {
		case 1:
			viewFrame = "imageViewEffectDamageAll";
			arrayDrawable = "effect_damage_all";
			duration = 100;
			oneShot = true;
			break;
		case 2:
			viewFrame = "imageViewEffectBg";
			arrayDrawable = "effect_cc_bg";
			duration = 100;
			oneShot = false;
			break;
		case 3:
			viewFrame = "imageViewEffectFront";
			arrayDrawable = "effect_cc_front";
			duration = 100;
			oneShot = true;
			break;
		case 4:
			viewFrame = "imageViewEffectItemBg";
			arrayDrawable = "effect_item_bg";
			duration = 85;
			oneShot = false;
			break;
		case 5:
			viewFrame = "imageViewEffectFreeze";
			arrayDrawable = "effect_freeze";
			duration = 100;
			oneShot = true;
			break;
		case 6:
			viewFrame = "imageViewEffectBless";
			arrayDrawable = "effect_bless";
			duration = 66;
			oneShot = true;
			break;
		}

		// Replaces any earlier drawable in this slot.
		animationDrawable[index] = new AnimationDrawable();
		animationDrawable[index].setOneShot(oneShot);

		Bitmap bitmap = null;
		Drawable drawable = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;

		// One-shot effects stretch to the view (FIT_XY), while looping backgrounds crop to fill
		// (CENTER_CROP).
		ImageView.ScaleType scaleType = (oneShot) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP;

		int resId = 0;
		try {
			TypedArray array = getResources().obtainTypedArray(getId(arrayDrawable, "array"));
			int count = array.length();
			for (int i = 0;i < count;i++) {
				// A missing frame entry falls back to the pzb_clear drawable.
				resId = array.getResourceId(i, getId("pzb_clear", "drawable"));
				bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
				drawable = new BitmapDrawable(getResources(), bitmap);
				animationDrawable[index].addFrame(drawable, duration);
			}

			ImageView view = (ImageView)getView(viewFrame);
			if (view != null) {
				view.setImageDrawable(animationDrawable[index]);
				view.setScaleType(scaleType);
				array.recycle();
			}
		}
		catch (OutOfMemoryError e) {
			// Running out of memory leaves the slot with whatever frames were added so far.
			e.printStackTrace();
		}
	}

	/**
	 * Builds the 400 ms shake: eight 30 px moves of 50 ms each, one after another, in the order
	 * right, left, down, up, repeated. Seats also get the dodge slide. Enemies share one shake
	 * set, so index is only used for seats.
	 */
	private void setAnimationSet(int index, boolean isPlayer) {
		TranslateAnimation animation[] = new TranslateAnimation[10];
		int val = 30;
		animation[0] = new TranslateAnimation(0, val, 0, 0);
		animation[1] = new TranslateAnimation(0, val * -1, 0, 0);
		animation[2] = new TranslateAnimation(0, 0, 0, val);
		animation[3] = new TranslateAnimation(0, 0, 0, val * -1);
		animation[4] = new TranslateAnimation(0, val, 0, 0);
		animation[5] = new TranslateAnimation(0, val * -1, 0, 0);
		animation[6] = new TranslateAnimation(0, 0, 0, val);
		animation[7] = new TranslateAnimation(0, 0, 0, val * -1);

		if (isPlayer) {
			animationQuakePlayer[index] = new AnimationSet(true);

			// Dodge slide: 100 px to the right for 300 ms, then a -100 px move starting at 300 ms.
			animation[8] = new TranslateAnimation(0, 100, 0, 0);
			animation[9] = new TranslateAnimation(0, -100, 0, 0);
			animation[8].setDuration(300);
			animation[9].setDuration(300);
			animation[9].setStartOffset(300);

			animationFendPlayer[index] = new AnimationSet(true);
			animationFendPlayer[index].addAnimation(animation[8]);
			animationFendPlayer[index].addAnimation(animation[9]);
		}
		else {
			animationQuakeEnemy = new AnimationSet(true);
		}

		int duration = 50;
		for (int i = 0;i < 8;i++) {
			// Offsets of 0, 50, ... 350 ms make the eight moves play one after another.
			animation[i].setStartOffset(i * 50);
			animation[i].setDuration(duration);

			if (isPlayer) {
				animationQuakePlayer[index].addAnimation(animation[i]);
			}
			else {
				animationQuakeEnemy.addAnimation(animation[i]);
			}
		}
	}

    /**
     * Runs when the online-count reply is "1", or on message 115. It clears both gauges, hides the
     * loading layout, opens the message drawer, and shows the win point, the encounter notice and
     * READY.
     */
    private void hideStartView() {
        // 自動モードのプログレスゲージを消す
        progressViewBreak.setProgressVertical(0, 0);
        progressViewAuto.setProgress(0, 0);

        setVisibility("relativeLayoutLoading", View.GONE);
        if (gameStart != null) {
            gameStart.hideGameStart();
        }

        // メッセージ、ウィンポイント、エンカウントを表示してREADYを開始する
        showMessageView(true);
        showWinPoint(1, systemData.winPoint);
        showEncount();
        // READY leads to GO and then to startGame through messages 101 and 102.
        showReadyGo(1);
    }

    /**
     * Lays out one enemy's panel and its overlays. It then builds, for each of the four player
     * rows, a lunge that moves the panel one enemy width right and up or down to that row, plus
     * the matching return.
     */
    private void setLayoutParamsEnemy(
            int enemyIndex, int mainHeight, int enemyWidth, int enemyHeight, int playerTop) {
        Context context = getApplicationContext();

        // 敵画像レイアウトをセットする
        int enemyLeft, enemyTop;
        if (enemyIndex == 0) {
            // 敵１ 左
            enemyLeft = Util.dipToPx(context, 10);
            // The boss sits 10 dp from the left, vertically centered in the battle area and raised
            // by 10% of its height.
            enemyTop = (int) ((mainHeight - enemyHeight) * 0.5F - enemyHeight * 0.1F);
        } else if (enemyIndex == 1) {
            // 敵２ 右上
            enemyLeft = (int) (systemData.displayWidth * 0.425);
            // Side enemies start at 42.5% of the display width, one above and one below center;
            // e.g. mainHeight 1020 and size 172 give a centered top of 424, enemy 1 at 217 and
            // enemy 2 at 544.
            enemyTop = (int) ((mainHeight - enemyHeight) * 0.5F - enemyHeight * 1.2);
        } else {
            // 敵３ 右下
            enemyLeft = (int) (systemData.displayWidth * 0.425);
            enemyTop = (int) ((mainHeight - enemyHeight) * 0.5F + enemyHeight * 0.7);
        }
        // A wrap-content panel positioned by its margins only.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(enemyLeft, enemyTop, 0, 0);
        setLayoutParams("relativeLayoutEnemy" + enemyIndex, layoutParams);

        // 敵画像のサイズを変える
        layoutParams = new RelativeLayout.LayoutParams(enemyWidth, enemyHeight);
        setLayoutParams("imageViewEnemy" + enemyIndex, layoutParams);

        // 攻撃されたエフェクトレイアウトをセットする（非表示）
        layoutParams = new RelativeLayout.LayoutParams(enemyWidth, enemyHeight);
        setLayoutParams("imageViewEffectAttackEnemy" + enemyIndex, layoutParams);
        // The hit flash starts transparent and is faded by animatorEnemy slot 0.
        setAlpha("imageViewEffectAttackEnemy" + enemyIndex, 0.0F);

        // 凍結レイアウトをセットする
        layoutParams = new RelativeLayout.LayoutParams(enemyWidth, enemyHeight);
        setLayoutParams("imageViewFreezeEnemy" + enemyIndex, layoutParams);
        setAlpha("imageViewFreezeEnemy" + enemyIndex, 0.8F);

        if (enemyIndex == 0) {
            // 凍結時間を表示するテキストレイアウトをセットする
            int margin = Util.dipToPx(context, 20);
            layoutParams = new RelativeLayout.LayoutParams(
                    enemyWidth - margin,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, margin, margin, 0);
            setLayoutParams("textViewFreezeTime", layoutParams);
        }

        // 盾レイアウトをセットする
        int move = (int) ((int) (enemyHeight / 126.0F * 68.0F) * 0.7F);
        int shieldLeftMargin = enemyWidth - move;
        layoutParams = new RelativeLayout.LayoutParams(
                (int) (enemyHeight / 126.0F * 68.0F), enemyHeight);
        layoutParams.setMargins(shieldLeftMargin, 0, 0, 0);
        setLayoutParams("imageViewShieldEnemy" + enemyIndex, layoutParams);
        setAlpha("imageViewShieldEnemy" + enemyIndex, 0.0F);

        // バリアレイアウトをセットする
        int barrierWidth = (int) (enemyWidth * 1.4F);
        // The barrier is 1.4 times the enemy width, centered by negative margins of half the
        // excess; e.g. 432 gives 604 and -86.
        move = (int) ((barrierWidth - enemyWidth) * -0.5F);
        layoutParams = new RelativeLayout.LayoutParams(barrierWidth, barrierWidth);
        layoutParams.topMargin = move;
        layoutParams.leftMargin = move;
        layoutParams.rightMargin = move;
        layoutParams.bottomMargin = move;
        setLayoutParams("imageViewBarrierEnemy" + enemyIndex, layoutParams);
        setAlpha("imageViewBarrierEnemy" + enemyIndex, 0.0F);

        // ダメージオブジェクトレイアウトをセットする
        if (enemyIndex == 0) {
            layoutParams = new RelativeLayout.LayoutParams(enemyWidth, enemyHeight);
        } else {
            // Side enemies get a damage-text area three widths wide, shifted left by one width so
            // it stays centered.
            layoutParams = new RelativeLayout.LayoutParams(enemyWidth * 3, enemyHeight);
            layoutParams.leftMargin = -enemyWidth;
        }
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                getId("imageViewEnemy" + enemyIndex, "id"));
        setLayoutParams("relativeLayoutDamageEnemy" + enemyIndex, layoutParams);

        // 攻撃ターゲットのサイズを変える
        int w_size, left, top, right, bottom;
        // Target ring: for the boss, 90% of its size, shifted a little down and right; for side
        // enemies, 110%, shifted a little down and left with matching negative right and bottom
        // margins.
        if (enemyIndex == 0) {
            // 敵画像のサイズより少し小さめ
            w_size = (int) (enemyWidth * 0.9F);
            top = (int) (enemyWidth * 0.1F);    // 少し下げる
            left = (int) (enemyWidth * 0.05F);  // 少し右へ
            right = 0;
            bottom = 0;
        } else {
            // 敵画像のサイズより少し大きめ、少し左下へ移動させる
            w_size = (int) (enemyWidth * 1.1F);
            top = (int) (enemyWidth * 0.1F);    // 少し下げる
            left = (int) (enemyWidth * -0.05F); // 少し左へ
            right = left;
            bottom = top * -1;
        }
        layoutParams = new RelativeLayout.LayoutParams(w_size, w_size);
        layoutParams.topMargin = top;
        layoutParams.leftMargin = left;
        layoutParams.rightMargin = right;
        layoutParams.bottomMargin = bottom;
        setLayoutParams("imageViewTargetEnemy" + enemyIndex, layoutParams);

        // アニメーションを準備する
        RelativeLayout view = (RelativeLayout) getView("relativeLayoutEnemy" + enemyIndex);
        // Every row shares the same horizontal move, one enemy width to the right.
        PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat(
                "translationX", 0F, (float) enemyWidth);
        PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat(
                "translationX", (float) enemyWidth, 0F);

        for (int i = 0; i < 4; i++) {
            // 攻撃ポジションの高さ調整
            int temp_top = (playerTop + systemData.playerSize * i);
            int dst_top;
            // The boss only moves sideways.
            if (enemyIndex == 0) {
                // 敵１は上下に動かさない
                dst_top = 0;
            } else {
                // Side enemies move vertically by the distance between their own top and the row's
                // top (playerTop plus one cell per seat). E.g. enemyTop 217, playerTop 150, cell
                // 186 and seat 2 give a row top of 522, a move of 305 down.
                if (temp_top < enemyTop) {
                    // 上のプレイヤーを攻撃する時、敵を上に移動させる
                    dst_top = (enemyTop - temp_top) * -1;
                } else {
                    // 下のプレイヤーを攻撃する時、敵を下に移動させる
                    dst_top = temp_top - enemyTop;
                }
            }
            PropertyValuesHolder pvh3 = PropertyValuesHolder.ofFloat("translationY", 0F, dst_top);
            PropertyValuesHolder pvh4 = PropertyValuesHolder.ofFloat("translationY", dst_top, 0F);

            // アニメーションを準備する
            if (view != null) {
                // 攻撃モーションアニメーション
                // 敵を右へ、攻撃するプレイヤーの高さまで移動させる
                animatorAttackEnemy[enemyIndex][i][0] =
                        ObjectAnimator.ofPropertyValuesHolder(view, pvh1, pvh3);
                // Lunge and return each take 300 ms; messages 19 and 20 start them 600 ms apart.
                animatorAttackEnemy[enemyIndex][i][0].setDuration(300);

                // 復帰アニメーション
                // 敵を元の座標に戻す
                animatorAttackEnemy[enemyIndex][i][1] =
                        ObjectAnimator.ofPropertyValuesHolder(view, pvh2, pvh4);
                animatorAttackEnemy[enemyIndex][i][1].setDuration(300);
            }
        }
    }

    /**
     * Layout click target; plays the button sound and closes the activity.
     */
    public void finishActivity(View v) {
        startSe11();
        finish();
    }

    /**
     * Handles image replies 20 to 22. It binds the enemy's view, cuts the sprite sheet when a
     * bitmap arrived, and shows idle frame 5. Each reply sets loadImageEnemy, which loopImage
     * waits for.
     */
    private void recvImageEnemy(int enemyIndex, Bitmap bitmap) {
        if (enemyData != null) {
            enemyData[enemyIndex].imageView = (ImageView) getView("imageViewEnemy" + enemyIndex);
            if (bitmap != null) {
                enemyData[enemyIndex].setBitmaps(bitmap);
            }
            enemyData[enemyIndex].setImage(5);
        }
        if (systemData != null) {
            systemData.loadImageEnemy = true;
            setPlayerConnect();
        }
    }

    private void recvImageEnemyGameStart(Bitmap bitmap) {
        if (gameStart != null && bitmap != null) {
            gameStart.setEnemyImage(0, bitmap);
        }
    }

    /**
     * Shows the lower 73% of the background image; e.g. a 1000 px tall image is cropped from y 270
     * for 730 px.
     */
    private void recvImageBg(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int length = (int) (height * 0.73F);
        int start = (int) (height * 0.27F);
        try {
            // 下部をBossBattleの背景画像として表示する
            setImageBitmap("imageViewBg",
                    Bitmap.createBitmap(bitmap, 0, start, width, length, null, true));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Marks the background as loaded and refreshes the loading screen's connection marks.
        systemData.loadImageBg = true;
        setPlayerConnect();
    }

    /**
     * Request 3 asks for the online count, but only while READY has not been reached and no error
     * dialog is open; a reply of "1" calls hideStartView.
     */
    private void setOnlineCount() {
        // オンライン人数を取得する
        if (!systemData.ready && !systemData.showDialogError) {
            String url = "https://games.example/api/online_count.php?game=5&id=" + playerData[0].userId
                    + "&game_id=" + playerData[0].gameId;
            core.sendRequest(3, url);
        }
    }

    private void showDialogBootError() {
        if (systemData != null && !systemData.ready && !systemData.showDialogError) {
            // The flag keeps the dialog from being shown twice.
            systemData.showDialogError = true;
            Util.showDialogBattleBootError(this, systemData.state);
        }
    }

    /**
     * Ends the battle once; result 1 is a win and 2 a loss. It leaves auto mode, stops the music,
     * closes drawers and overlays, locks the board and clears the chain. It then picks what to
     * show: the MVP message on a win, a continue offer when the local seat or a human teammate
     * holds the revive-all item, or the loss result otherwise.
     */
    private void showGameOver(int result) {
        // The finish flag turns away a second call, e.g. a guest's delayed 105 that arrives after
        // the finish command.
        if (systemData.finish) {
            return;
        }
        Util.log("PuzzleBoss: showGameOver()");

        // 自動モードなら自動モードを終了させる
        if (systemData.autoMode) {
            onClickSwitchAutoMode(null);
        }
        systemData.finish = true;
        systemData.result = result;

        // ＢＧＭを止める
        sound.stopBgm();

        boolean continueFlag = false;
        String buttonID = "imageViewEndButton"; // 終了ボタンIDセット
        String countDown = "";
        showItemView(false);
        showMessageView(false);
        hideAdvice();
        hidePlayerDarkness();
        hidePlayerFog();
        mainView.setLock(true);
        mainView.setFinish(true);
        resetComboChain();
        if (result == 1) {
            // 勝利の場合
            startSe("jingle13", 1.0F);
            if (systemData.winPointEnable == 1) {
                // ＭＶＰメッセージを表示する
                buttonID = "textViewMvpMessage";
            }
        } else {
            // 敗北の場合
            startSe("jingle14", 1.0F);
            // The local seat's own revive-all item is preferred; otherwise the first human
            // teammate holding one is used, with a different button set and countdown view.
            if (playerData[0].checkItemCode("item0_2s")) {
                // 自分のコンテニューを選択できるようにボタンを表示する
                systemData.countDownType = 1;
                buttonID = "linearLayoutContinue1";
                countDown = "textViewCountDown1";
                continueFlag = true;
            } else {
                // CPU以外の他プレイヤーのコンテニューを選択できるようにボタンを表示する
                for (int i = 1; i < 4; i++) {
                    if (!playerData[i].cpu && playerData[i].checkItemCode("item0_2s")) {
                        systemData.countDownType = 2;
                        buttonID = "linearLayoutContinue2";
                        countDown = "textViewCountDown2";
                        continueFlag = true;
                        break;
                    }
                }
            }
            // The countdown starts at 5, and updateCountDown lowers it once a second after the
            // game-over animation.
            if (continueFlag) {
                // カウントダウン表示開始
                systemData.showCountDown = true;
                systemData.countDown = 5;
                setText(countDown, "5");

                // コンテニューボタンを有効にする
                enableContinueButton(true);
            } else {
                // コンテニューできない場合は敗北結果を送信する
                sendResultLose();
            }
        }
        ImageView imageViewGameOverText = (ImageView) getView("imageViewGameOver");
        View effectView = getView("linearLayoutEffect");
        if (gameOver != null) {
            gameOver.showAnimationGameOver(imageViewGameOverText, effectView, result);
        }
        // Message 47 fades the board out over 1500 ms and fades in the chosen button view.
        core.sendMessage(47, 1500, buttonID);
        // After 3 s, message 106 calls showGameOverFinish with the result and whether a continue
        // is on offer.
        core.sendMessageDelayed(106, result, continueFlag ? 1 : 0, 3000);
    }

    private void showGameOverFinish(int gameOverType, int buttonType) {
        // A win opens the MVP dialog; a loss either starts the continue countdown or reopens the
        // message drawer.
        if (gameOverType == 1) {
            // MVPダイアログを表示する
            showDialogMvp();
        } else if (gameOverType == 2) {
            // アニメーション終了
            if (buttonType == 1) {
                // コンテニューカウントダウン開始
                updateCountDown();
            } else {
                // メッセージ表示に戻す
                showMessageView(true);
            }
        }
    }

    /**
     * Counts 5, 4, ... 0 in one-second steps through message 107. Reaching 0 sends the loss,
     * removes the continue buttons and shows the end button.
     */
    private void updateCountDown() {
        if (!systemData.showCountDown) {
            // カウントダウンOFFの場合
            return;
        }
        if (systemData.countDown == 0) {
            // カウントダウン終了：敗北結果を送信し終了ボタンを表示する
            sendResultLose();
            setVisibility("linearLayoutContinue" + systemData.countDownType, View.GONE);
            setVisibility("imageViewEndButton", View.VISIBLE);
            showMessageView(true);
            systemData.showCountDown = false;
        } else {
            // カウントを減らし画面に表示する
            systemData.countDown--;
            setText("textViewCountDown" + systemData.countDownType,
                    String.valueOf(systemData.countDown));
            // 1秒後に再度カウントダウンする
            core.sendMessageDelayed(107, 1000);
        }
    }

    public void onClickContinue(View view) {
        if (view == null) {
            return;
        }

        // コンテニューボタン無効化
        enableContinueButton(false);

        // YESの場合はコンテニューを送信する
        if ((view.getId() == getId("buttonContinueYes", "id"))) {
            // Yes sends the slot holding item 6 through message 300 to the item request path. No
            // only leaves both buttons disabled, so the countdown runs on to zero.
            int buttonIndex = getButtonIndex(6);
            core.sendMessage(300, buttonIndex);
        }
    }

    /**
     * Undoes the game-over screen after a successful revive during the countdown: the music
     * resumes, finish is cleared so play can go on, and the board fades back in.
     */
    private void hideContinue() {
        // ＢＧＭの再開
        sound.startBgm(18, 0.6F);

        // ゲーム情報リセットする
        systemData.showCountDown = false;
        systemData.finish = false;

        // ゲームオーバ非表示
        setVisibility("linearLayoutContinue" + systemData.countDownType, View.GONE);
        showMessageView(false);
        setAlphaMainView(true, 1000);
        ImageView imageViewGameOverText = (ImageView) getView("imageViewGameOver");
        View effectView = getView("linearLayoutEffect");
        if (gameOver != null) {
            gameOver.hideAnimationGameOver(imageViewGameOverText, effectView);
        }
    }

    private void enableContinueButton(boolean enable) {
        Button buttonCon = (Button) getView("buttonContinueYes");
        if (buttonCon != null) {
            buttonCon.setEnabled(enable);
        }
        buttonCon = (Button) getView("buttonContinueNo");
        if (buttonCon != null) {
            buttonCon.setEnabled(enable);
        }
    }

    private void sendResultLose() {
        if (systemData.winPointEnable == 0) {// ウィンポイント無し
            return;
        }
        // The loss point is item points plus 3; e.g. 55 item points give 58. It is shown as kind 3
        // while a continue countdown is running and as kind 2 otherwise.
        int winPoint = playerData[0].itemPoint + 3;
        int winPointDisplay;
        if (systemData.showCountDown) { // コンテニューカウントダウン有
            winPointDisplay = 3;
        } else {
            winPointDisplay = 2;
        }

        // 結果を送信する
        sendResult(2, winPoint);

        // ウィンポイントを表示する
        showWinPoint(winPointDisplay, winPoint);
    }

    /**
     * winPointEnable here is the display kind: 1 at game start, 2 after a loss with no continue
     * (fades in 1.5 s later), 3 after a win or with a continue (0.5 s fade). Nothing is shown when
     * win points are off or the value is 0.
     */
    private void showWinPoint(int winPointEnable, int winPoint) {
        if (systemData.winPointEnable == 0 || winPoint == 0) { // ウィンポイント無し
            return;
        }
        String messageName = "win_point_result_message";
        int winpointColor;
        long alpfaDur = 1000;
        long alpfaDelay = 0;
        String winpointViewName;
        if (winPointEnable == 1) {
            // ゲーム開始時のウインポイント表示
            messageName = "win_point_start_message";
            winpointViewName = "textViewWinPointGameStart";
        } else if (winPointEnable == 2) {
            // ウインポイント表示（コンテニュー無し）
            winpointViewName = "textViewWinPointGameOver";
            alpfaDelay = 1500;
        } else {
            // ウインポイント表示（コンテニュー有）
            winpointViewName = "textViewWinPointGameOver";
            alpfaDur = 500;
        }

        // ウィンポイントを表示する
        try {
            // The color depends on the value; see getWinpointColor.
            winpointColor = getWinpointColor(winPoint);
            setText(winpointViewName, getString(messageName, winPoint), winpointColor);
            startAnimationAlpha(winpointViewName, 0.0F, 1.0F, alpfaDur, alpfaDelay);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blinks the encounter notice: five 530 ms runs with REVERSE, ending transparent.
     */
    private void showEncount() {
        String encountMsg = systemData.encountMessage;
        if (encountMsg == null || encountMsg.isEmpty()) {
            return;
        }
        setText("textViewEncount", encountMsg);
        setVisibility("textViewEncount", 0);
        TextView tvEncount = (TextView) getView("textViewEncount");
        PropertyValuesHolder propertyAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0F, 0.0F);
        ObjectAnimator animatorReady = ObjectAnimator.ofPropertyValuesHolder(tvEncount, propertyAlpha);
        animatorReady.setRepeatCount(4);
        animatorReady.setRepeatMode(ObjectAnimator.REVERSE);
        animatorReady.setDuration(530);
        animatorReady.start();
    }

    /**
     * Step 1 shows READY and, after 1400 ms, posts 101 with step 2; step 2 shows GO! and posts
     * 102, which starts the game. Setting ready stops further online-count requests and the boot
     * error dialog.
     */
    private void showReadyGo(int step) {
        if (systemData.showDialogError) {
            return;
        }
        systemData.ready = true;

        String text;
        int tag;
        if (step == 1) {
            text = "READY";
            tag = 101;
        } else {
            text = "GO!";
            tag = 102;
        }
        setText("textViewReady", text);
        startAnimation("textViewReady", getAnimationSetReady());
        core.sendMessageDelayed(tag, 2, 1400);
    }

    /**
     * Hides the start texts, refreshes the host label, unlocks and fades in the board, and starts
     * all AP clocks from the same instant.
     */
    private void startGame() {
        Util.log("PuzzleBoss: startGame()");

        // Ready画面を非表示
        setVisibility("textViewReady", View.INVISIBLE);
        setVisibility("textViewEncount", View.INVISIBLE);
        setVisibility("textViewWinPointGameStart", View.INVISIBLE);

        // ホストラベルを設定する
        setHostLabel();

        // メインビューをアルファ0から1へアニメーション表示
        showMessageView(false);
        if (mainView != null) {
            mainView.setLock(false);
            mainView.drawCanvas();
            startAnimationAlpha("mainView", 0.0F, 0.99F, 200, 0);
        }

        if (puzzleUdp != null) {
            puzzleUdp.resetTime();
        }
        // AP is measured as time since apTime, so every seat and enemy begins empty at this
        // moment.
        long basicTime = System.currentTimeMillis();
        for (int index = 0; index < 4; index++) {
            if ((playerData != null) && playerData[index] != null) {
                playerData[index].apTime = basicTime;
            }
            if (index <= 2 && (enemyData != null) && enemyData[index] != null) {
                enemyData[index].apTime = basicTime;
            }
        }
        if (systemData != null) {
            systemData.startTime = basicTime;
            systemData.timeCounter = systemData.timeCounterMax;
            systemData.start = true;
            // gameStart is dropped here; setPlayerConnectAfter checks it for null from then on.
            gameStart = null;
        }
    }

    /**
     * Handles status replies 10 to 13 for seats 0 to 3: parses the JSON, loads the character and
     * HP limits, and counts the seat. A reply without a character id returns before it is counted.
     */
    private void recvJsonPlayer(int id, String jsonStr) {
        int pid = id - 10;
        if (!existPlayerData(pid)) {
            return;
        }

        // パラメータをセットする
        playerData[pid].parseJson(jsonStr);

        if (playerData[pid].charId == null || playerData[pid].charId.isEmpty()) {
            return;
        }

        setPlayerImage(pid, playerData[pid].charId);

        // The bar's maximum is replaced with the parsed hpMax.
        progressViewPlayer[pid].setMax(playerData[pid].hpMax);

        // ダメージ上限をセットする
        playerData[pid].setDamageLimit(systemData.gameSetting);

        setPlayerConnect();
        systemData.playerCount++;
        // The equality test means recvJsonPost runs when the last human seat's status arrives.
        if (systemData.playerCount == systemData.playerCountMax) {
            recvJsonPost();
        }
    }

    // 全プレイヤーの情報を受信した後の処理
    private void recvJsonPost() {
        // Runs after every human status is in. It shows the local items, balances the local stats
        // against the boss and starts the 50 ms timer, then either polls the online count (CPU
        // battle) or starts the UDP receive loop.
        systemData.state = 3;

        // 自分のアイテムをセットする
        setItemButton();

        // 敵とのパラメータのバランスを整える
        setEnemyParam();

        // タイマーを開始する
        startTimer();

        // CPU対戦ならオンライン人数を取得し、そうでなければ受信ループを開始する
        if (systemData.cpu) {
            setOnlineCount();
        } else {
            puzzleUdp.startRecvLoop();
        }
    }

    /**
     * Returns a uniform random integer between 80% and 120% of paramMax inclusive, never 0; e.g.
     * 50 gives 40 to 60.
     */
    private int getRandParam(int paramMax) {
        int priParam = (int) (paramMax * 0.8F);
        int lastParam = (int) (paramMax * 1.2F);
        int randParam = priParam + (int) (Math.random() * (lastParam - priParam + 1));
        if (randParam == 0) {
            randParam = 1;
        }
        return randParam;
    }

    /**
     * Adjusts only the local seat: half its agi, rounded, is added to str and def. Then the faster
     * side gets a dodge bonus of 10 per whole ratio step over 1, rounded and capped at 20; e.g.
     * agi 60 against 40 gives (1.5 - 1) * 10 = 5 for the player.
     */
    private void setEnemyParam() {
        // 素早さの半分を攻撃力と防御力に加える
        playerData[0].str += (int) Math.round(playerData[0].agi / 2.0);
        playerData[0].def += (int) Math.round(playerData[0].agi / 2.0);

        // 素早さの差から回避率を決める
        if ((playerData[0].agi - enemyData[0].agi) > 0) {
            systemData.playerFend = (int) Math.round(
                    ((playerData[0].agi * 1.0 / enemyData[0].agi) - 1) * 10);
            // 上限20
            if (systemData.playerFend > 20) {
                systemData.playerFend = 20;
            }
        } else if ((enemyData[0].agi - playerData[0].agi) > 0) {
            systemData.enemyFend = (int) Math.round(
                    ((enemyData[0].agi * 1.0 / playerData[0].agi) - 1) * 10);
            if (systemData.enemyFend > 20) {
                systemData.enemyFend = 20;
            }
        }

        // 通常攻撃のダメージを設定する（80〜120%）
        int percent = (int) (Math.random() * 41) + 80;
        // Base normal damage is (2 * str - boss def) times 80 to 120%; e.g. str 100 and def 40 at
        // 100% give 160. getEnemyDamage multiplies from this value.
        systemData.paramDamage = (playerData[0].str * 2.0 - enemyData[0].def) * (percent * 0.01);
    }

    /**
     * Creates a fresh PuzzleItem and fills the five item slots from the local seat's codes; id 0
     * marks an empty slot.
     */
    private void setItemButton() {
        // アイテムアイコンを表示する
        puzzleItem = new PuzzleItem(this);

        String itemCode;
        for (int index = 0; index < 5; index++) {
            int _index = index + 1;
            itemCode = playerData[0].itemCodes[index];
            int itemId = puzzleItem.itemCodeToId(itemCode);
            if (itemId == 0) {
                // 空欄
                setImageResource("imageViewItem" + _index, "battle_item_black");
                setVisibility("textViewItem" + _index, View.GONE);
            } else {
                setImageResource("imageViewItem" + _index, itemCode);
                setText("textViewItem" + _index, getString("battle_item_name" + itemId));
            }
        }
    }

    private void showDialogMvp() {
        // Shows the MVP dialog once per battle. When no MVP data exists yet it is built here, with
        // the last seat to hit an enemy as finisher. OK shows the end button and moves on to the
        // gold and experience dialog.
        if ((systemData.winPointEnable == 0) || systemData.showDialogMvp) {
            return;
        }
        Util.log("PuzzleBoss: showDialogMvp()");
        systemData.showDialogMvp = true;

        // ＭＶＰ準備できていない場合
        if (puzzleMvp == null) {
            setMvp();
            puzzleMvp.fiId = String.valueOf(playerData[systemData.latest].userId);
        }
        // ＭＶＰメッセージをフェードアウトする
        startAnimationAlpha("textViewMvpMessage", 1.0F, 0.0F, 500, 0);

        // ＭＶＰダイアログを表示する
        String message = puzzleMvp.getDialogMessage(
                puzzleUdp.getHashMap(), systemData.winPoint, true);
        TextView titleView = new TextView(this);
        titleView.setTextColor(0xFF99CCFF);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0F);
        titleView.setText(getString("mvp_title"));
        titleView.setGravity(Gravity.CENTER);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setCustomTitle(titleView);
        ad.setMessage(message);
        ad.setCancelable(false);

        // OKで終了ボタンを表示し結果ダイアログへ
        ad.setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSe11();
                setVisibility("imageViewEndButton", View.VISIBLE);
                dialog.dismiss();
                showDialogResult();
            }
        });
        ad.show();
    }

    /**
     * Fades the board between 0 and 0.99 alpha over time ms.
     */
    private void setAlphaMainView(boolean show, int time) {
        PropertyValuesHolder pvh1;
        if (show) {
            pvh1 = PropertyValuesHolder.ofFloat("alpha", 0F, 0.99F);
        } else {
            pvh1 = PropertyValuesHolder.ofFloat("alpha", 0.99F, 0F);
        }
        ObjectAnimator animatorAttackEnemy = ObjectAnimator.ofPropertyValuesHolder(mainView, pvh1);
        animatorAttackEnemy.setDuration(time);
        animatorAttackEnemy.start();
    }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // 画面
  //////////////////////////////////////////////////////////////////////////////////////////////////
  // ボスダメージ表示
  private void showEnemyDamage(int enemyIndex, int playerIndex) {
    // Shows damage on an enemy; the host applies it first through setEnemyDamage. Attacker 5 is
    // the combo-chain hit, shown in the chain text. An attack value of 0 means the enemy dodged.
    // Any other value plays the seat's attack sound and damage number and credits damagePoint.
    try {
      int damage;
      if (systemData.host) {
        setEnemyDamage(enemyIndex, playerIndex);
      }
      // 連打ダメージ or 防御 or 通常ダメージ
      if (playerIndex == 5) {
        // 連打ダメージ
        String damageText = String.valueOf(systemData.attack);
        setText("textViewChainEnemy" + enemyIndex, damageText);
        startAnimationAlpha("textViewChainEnemy" + enemyIndex, 1, 0, 1500, 0);
      } else if (playerData[playerIndex].attack == 0) {
        // 防御された
        startSe("se87", 1);
        animatorEnemy[enemyIndex][2].start();
      } else {
        // 通常ダメージ
        damage     = playerData[playerIndex].attack;
        String damageText = String.valueOf(damage);
        startSeAfter(playerData[playerIndex].attackSe, 1);
        animatorEnemy[enemyIndex][0].start();
        // Damage points and the finisher seat stop counting once the battle has ended.
        if (!systemData.finish) {
          playerData[playerIndex].damagePoint += damage;
          systemData.latest = playerIndex;
        }
        setText("textViewDamageEnemy" + enemyIndex + "_" + playerIndex, damageText);
        animatorDamageEnemy[enemyIndex][playerIndex].start();
      }
    }
    catch (RuntimeException e) {
      e.printStackTrace();
    }
  }
  // 猛毒ダメージ表示
  private void showEnemyDamagePoison(int enemyIndex) {
    // Poison ticks every 2 s from checkPoison: 0.75% of max HP at level 1 and 2.25% at level 2;
    // e.g. 4500 gives 33 or 101. The host applies it as attacker 4.
    try {
      if (!systemData.finish && !enemyData[enemyIndex].dead) {
        float rate = (enemyData[enemyIndex].poison == 1 ? 0.0075f : 0.0225f);
        int damage = (int)(enemyData[enemyIndex].hpMax * rate);
        if (systemData.host) {
          systemData.poison = damage;
          setEnemyDamage(enemyIndex, 4);
        }
        startSe("se104", 1);
        setText("textViewPoisonEnemy" + enemyIndex, String.valueOf(damage));
        startAnimationAlpha("textViewPoisonEnemy" + enemyIndex, 1, 0, 1500, 0);
      }
    }
    catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  // プレイヤーダメージ(炎)
  private void showPlayerDamageFire() {
    // Fire drops hurt the local seat every 2 s while not in auto mode: 1% of max HP per fire drop
    // (type 7); e.g. 300 HP with 4 fire drops gives 12. Guests send it to the host as player
    // command 11.
    try {
      if (!systemData.finish && !playerData[0].dead) {
        // 炎のドロップ数とHP最大値から、プレイヤーのダメージを求める
        int countFire   = mainView.getDropsCount(7);
        if (countFire != 0) {
          int damage      = (int)(playerData[0].hpMax * 0.01f * countFire);
          if (systemData.host) {
            showPlayerDamage(0, damage);
          } else {
            puzzleUdp.setPlayerCommand(0, "11=" + damage);
          }
        }
      }
    }
    catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  // ボスHPバー更新
  private void updateEnemyHp(int enemyIndex, int playerIndex) {
    // Refreshes the HP bar and text and the low-HP color, and triggers destruction at 0.
    if (enemyIndex == 0) {
      progressViewEnemy.setProgress(enemyData[0].hp);
    } else {
      progressViewEnemyEtc[enemyIndex].setProgress(enemyData[enemyIndex].hp);
    }
    setText("textViewHpEnemy" + enemyIndex, String.valueOf(enemyData[enemyIndex].hp));
    setEnemyPinch(enemyIndex);
    if (enemyData[enemyIndex].hp == 0) {
      setEnemyDestroy(enemyIndex, playerIndex);
    }
  }

  // ボス死亡
  private void setEnemyDestroy(int enemyIndex, int playerIndex) {
    // Marks the enemy dead and fades it out. When all three are dead, the host builds the MVP
    // data, picks the finisher id from the attacker code (4 poison gives "1", 5 the chain gives
    // every living seat's id), broadcasts the finish command and shows the win. A guest shows the
    // win after 5 s unless the finish command arrives first.
    enemyData[enemyIndex].dead = true;
    enemyDestroy(enemyIndex);
    if (    enemyData[0].dead
            && enemyData[1].dead
            && enemyData[2].dead ) {
      // 全ボス死亡 → クリア処理
      if (systemData.host) {
        // MVP計算
        setMvp();
        // プレイヤーID設定
        if (playerIndex == 4) {
          // 猛毒ダメージ
          puzzleMvp.fiId = "1";
        } else if (playerIndex == 5) {
          // 連打ダメージ
          puzzleMvp.fiId = getSpecialFiid();
        } else {
          // 通常ダメージ
          puzzleMvp.fiId = String.valueOf(playerData[playerIndex].userId);
        }
        // 成功メッセージ設定
        puzzleUdp.setSystemCommand(1, getFinishCommand());
        // The finish command is sent with both first arguments, 1 and 2.
        puzzleUdp.setSystemCommand(2, getFinishCommand());
        // クリア処理
        core.sendMessage(105, 1);
      } else {
        core.sendMessageDelayed(105, 1, 5000);
      }
    } else {
      // If the dead enemy was the local target, the highest-numbered living enemy becomes the new
      // target.
      if (enemyIndex == playerData[0].targetEnemy) {
        for (int i = 2; i >= 0; i--) {
          if (!enemyData[i].dead) {
            switchTargetEnemy(i);
            break;
          }
        }
      }
    }
  }

  // ボス瀕死設定
  private void setEnemyPinch(int enemyIndex) {
    // The low-HP state means below 30% of max HP, e.g. under 1350 for 4500; the visuals change
    // only when the state flips.
    int hpPinch = (int)(enemyData[enemyIndex].hpMax * 0.3f);
    boolean pinch = (enemyData[enemyIndex].hp < hpPinch);
    if (enemyData[enemyIndex].pinch != pinch) {
      enemyData[enemyIndex].pinch = pinch;
      // The boss bar swaps its left, middle and right images for the "r" variants, while side
      // enemy bars switch drawable.
      if (enemyIndex == 0) {
        // メインボスHPバー
        String flg = pinch ? "r" : "";
        for (int i = 0; i < 3; i++) {
          String s    = "l";
          String side = "Left";
          switch (i) {
            case 0: s = "l"; side = "Left";   break;
            case 1: s = "m"; side = "Center"; break;
            case 2: s = "r"; side = "Right";  break;
          }
          setImageResource("imageViewBossHpMain" + side,
              "online_hp" + flg + "_" + s);
        }
      } else {
        // 各ボスHPバー
        int colorId = pinch
            ? getId("custom_progress1", "drawable")
            : getId("custom_progress6", "drawable");
        progressViewEnemyEtc[enemyIndex].setColor(colorId);
      }
    }
  }

  // 全体ダメージ表示
  private void showAnimationDamageAll(int enemyIndex) {
    if (systemData.finish) { return; }
    // An animation that is already running is restarted instead of being shown again.
    if (animationDrawable[1].isRunning()) {
      animationDrawable[1].stop();
    } else {
      setVisibility("imageViewEffectDamageAll", View.VISIBLE);
    }
    animationDrawable[1].start();
    showEnemyAttack(enemyIndex);
  }

  // 凍結ダメージ表示
  private void showAnimationFreeze(int enemyIndex) {
    // Freeze attack effect; like damage-all, it restarts if it is already running, and it also
    // plays the enemy's threat motion.
    if (systemData.finish) { return; }
    if (animationDrawable[5].isRunning()) {
      animationDrawable[5].stop();
    } else {
      setVisibility("imageViewEffectFreeze", View.VISIBLE);
    }
    animationDrawable[5].start();
    startSe("se16", 1); // 氷攻撃
    showEnemyAttack(enemyIndex);
  }

  // 祈りアニメーション表示
  private void showAnimationBless() {
    // When not already running, the bless view is first turned 270 degrees instantly and kept
    // there.
    if (systemData.finish) { return; }
    if (animationDrawable[6].isRunning()) {
      animationDrawable[6].stop();
    } else {
      RotateAnimation anime = new RotateAnimation(
          0, 270, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      anime.setFillAfter(true);
      anime.setDuration(1);
      startAnimation("imageViewEffectBless", anime);
    }
    animationDrawable[6].start();
    startSe("tcb_se_fire", 1);
  }

  // 連打開始演出表示
  private void showAnimationComboChain(final String message) {
    // Starts the chain overlay: message 29 fades it after 1 s, 28 stops and hides it at 1.5 s, and
    // 35 shows the message right away.
    setVisibility("imageViewEffectBg", View.VISIBLE);
    setVisibility("imageViewEffectFront", View.VISIBLE);
    setAlpha("imageViewEffectBg", 1);
    setAlpha("imageViewEffectFront", 1);
    animationDrawable[2].start();
    animationDrawable[3].start();
    core.sendMessageDelayed(29, 1000);
    core.sendMessageDelayed(28, 1500);
    core.sendMessage(35, message);
    startSe("se109", 1);
  }

  // 連打開始演出非表示
  private void hideAnimationComboChain() {
    if (animationDrawable[2].isRunning()) {
      animationDrawable[2].stop();
    }
    if (animationDrawable[3].isRunning()) {
      animationDrawable[3].stop();
    }
    setVisibility("imageViewEffectBg", View.INVISIBLE);
    setVisibility("imageViewEffectFront", View.INVISIBLE);
  }

  // アイテム使用演出表示
  private void showAnimationItem() {
    // The item background plays for 1 s, then message 40 hides it.
    setVisibility("imageViewEffectItemBg", View.VISIBLE);
    animationDrawable[4].start();
    core.sendMessageDelayed(40, 1000);
  }

  // アイテム発動非表示
  private void hideAnimationItem() {
    if (animationDrawable[4].isRunning()) {
      animationDrawable[4].stop();
    }
    setVisibility("imageViewEffectItemBg", View.INVISIBLE);
  }

  // プレイヤー死亡
  private void showPlayerDead(int playerIndex) {
    // A dead seat tips 90 degrees around a point 60% across and 70% down its image and stays
    // there.
    RotateAnimation anime = new RotateAnimation(
        0, 90, Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.7f);
    anime.setFillAfter(true);
    anime.setDuration(100);
    startAnimation("imageViewPlayer" + playerIndex, anime);
  }

  // プレイヤー復活
  private void resetPlayerDead(int playerIndex) {
    // Brings a dead seat back: re-adds it to the living list and rotates it upright. For the local
    // seat it also clears the game-over or advice overlay and unlocks a fresh board. With two or
    // more living seats the chain turns back on, and the host deals a new order.
    if (!playerData[playerIndex].dead) { return; }
    playerData[playerIndex].dead = false;
    systemData.indexes1.add(playerIndex);
    RotateAnimation anime = new RotateAnimation(
        90, 0, Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.7f);
    anime.setFillAfter(true);
    anime.setDuration(100);
    startAnimation("imageViewPlayer" + playerIndex, anime);
    if (playerIndex == 0) {
      // A revive during the continue countdown undoes the game-over screen.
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
    if (systemData.indexes1.size() >= 2) {
      systemData.combination = true;
      if (systemData.host) {
        core.sendMessage(14);
      }
    }
  }

  // 復活アイテムの表示
  private void showAdvice() {
    // Opens the revive advice. res sums 1 per single-revive item and 2 per revive-all item over
    // the slots: 1 or 2 shows one icon, 3 shows both, and anything else hides the buttons.
    systemData.showAdvice = true;
    int res = getResurrection();
    switch (res) {
      case 1:
      case 2:
        setImageResource("imageViewAdvice1", res == 1 ? "item0_2w" : "item0_2s");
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
    startAnimationAlpha("linearLayoutAdvice", 0, 1, 700, 0);
    // Starts the rotating hint text at hint 1.
    changeAdvice(1);
  }

  // アドバイス非表示
  private void hideAdvice() {
    if (!systemData.showAdvice) { return; }
    systemData.showAdvice = false;
    startAnimationAlpha("linearLayoutAdvice", 1, 0, 700, 0);
  }

  // アドバイス切替
  private void changeAdvice(int index) {
    // Shows hint index and schedules the next one 4 s later, cycling 1 to 5, until hideAdvice
    // clears the flag.
    if (!systemData.showAdvice) { return; }
    setText("textViewAdvice1", getString("battle_advice" + index));
    int i = index + 1;
    if (i >= 6) { i = 1; }
    core.sendMessageDelayed(104, i, 4000);
  }

  // 復活アイテム使用
  public void onClickUseResurrection(View view) {
    // The tapped advice icon is mapped to the item slot holding item 5 or 6 and sent through
    // message 300; an unmatched view uses slot 0.
    if (view == null) { return; }
    hideAdvice();
    int action   = 0;
    int viewId   = view.getId();
    int id1      = getId("imageViewAdvice1",   "id");
    int id2_1    = getId("imageViewAdvice2_1", "id");
    int id2_2    = getId("imageViewAdvice2_2", "id");
    if        (viewId == id1)   {
      int itemId = (getResurrection() == 1 ? 5 : 6);
      action     = getButtonIndex(itemId);
    } else if (viewId == id2_1) {
      action     = getButtonIndex(5);
    } else if (viewId == id2_2) {
      action     = getButtonIndex(6);
    }
    core.sendMessage(300, action);
  }

  // 復活アイテム所持数を取得
  private int getResurrection() {
    int res = 0;
    for (int i=0; i<5; i++) {
      int itemId = puzzleItem.itemCodeToId(playerData[0].itemCodes[i]);
      if        (itemId == 5) {
        res   += 1;
      } else if (itemId == 6) {
        res   += 2;
      }
    }
    return res;
  }

  // アイテムIDからアクションインデックスを取得
  private int getButtonIndex(int itemId) {
    // Returns the first slot whose item id matches, or 0 when none does.
    int index = 0;
    for (int i=0; i<5; i++) {
      if (puzzleItem.itemCodeToId(playerData[0].itemCodes[i]) == itemId) {
        index = i;
        break;
      }
    }
    return index;
  }

  // プレイヤー瀕死設定
  private void setProgressViewColor(int playerIndex) {
    // The same 30% low-HP rule as for enemies, switching the bar drawable on each flip.
    int hpPinch = (int)(playerData[playerIndex].hpMax * 0.3f);
    boolean pinch = (playerData[playerIndex].hp < hpPinch);
    if (playerData[playerIndex].pinch != pinch) {
      playerData[playerIndex].pinch = pinch;
      int colorId = pinch
          ? getId("custom_progress1", "drawable")
          : getId("custom_progress6", "drawable");
      progressViewPlayer[playerIndex].setColor(colorId);
    }
  }

  // プレイヤーダメージ表示
  private void showPlayerDamage(int playerIndex, int damage) {
    // Applies damage to a seat on this device, clamping HP at 0. At 0 the host checks the seat's
    // armed revive: reraise 1 succeeds on a coin flip and 2 always succeeds; success moves it to 3
    // or 4, heals 50% or 100%, and stops the death there. Otherwise the seat dies: combos clear,
    // it leaves the living list, timed buffs end, shields drop, and targeting and the chain
    // adjust.
    if (playerData[playerIndex].dead) { return; }
    // HP更新
    playerData[playerIndex].hp = damage > playerData[playerIndex].hp
        ? 0
        : playerData[playerIndex].hp - damage;
    if (playerData[playerIndex].hp == 0) {
      // 蘇生判定
      if (systemData.host) {
        if (playerData[playerIndex].reraise == 1
            || playerData[playerIndex].reraise == 2) {
          int res = playerData[playerIndex].reraise == 1
              ? (int)(Math.random()*2)
              : 1;
          if (res != 0) {
            // プレイヤー復活処理
            setPlayerReraise(playerIndex, playerData[playerIndex].reraise+2);
            // setPlayerReraise has just set reraise to 3 or 4, so 4 (revive-all) heals fully and 3
            // heals half.
            playerHealItem(playerIndex,
                playerData[playerIndex].reraise != 4 ? 0.5f : 1);
            return;
          } else {
            // プレイヤー復活失敗処理
            setPlayerReraise(playerIndex, -1);
          }
        } else {
          // With no revive armed, reraise becomes 0, which changes no display.
          setPlayerReraise(playerIndex, 0);
        }
      }
      // プレイヤーデータ更新
      playerData[playerIndex].dead = true;
      playerData[playerIndex].combo = 0;
      playerData[playerIndex].comboChain = 0;
      // プレイヤー復活用インデックス更新
      removeIndex(playerIndex);
      // アイテム打ち消し
      useItemBreak(playerIndex, 0);
      // プレイヤー死亡発動処理
      if (!playerData[playerIndex].animating) {
        // The fall-over is delayed 450 ms; a seat that is mid-attack falls in endAnimationEnd
        // instead.
        core.sendMessageDelayed(13, playerIndex, 450);
      }
      // バリア解除
      if (playerData[playerIndex].shield > 0) {
        setPlayerShield(playerIndex, 0);
      }
      // 表示制御
      if (playerIndex != 0
          && playerIndex == playerData[0].targetPlayer
          || playerIndex == 0
          && playerIndex != playerData[0].targetPlayer) {
        // Reached when the targeted teammate dies, or when the local seat dies while targeting
        // someone.
        hideTargetImages();
        playerData[0].targetPlayer = 0;
      }
      // 連携解除
      if (systemData.combination) {
        // With one seat left the chain is turned off; in either case the partial chain is cleared.
        if (systemData.indexes1.size() == 1) {
          systemData.combination = false;
        }
        resetComboChain();
        setText("textViewChain", "");
      }
      // 自プレイヤー死亡
      if (playerIndex == 0) {
        // 操作不能化
        hidePlayerDarkness();
        // The local seat loses control: darkness clears, the board locks, and the item drawer and
        // auto mode close.
        mainView.setLock(true);
        mainView.setFinish(true);
        mainView.drawCanvas();
        showItemView(false);
        systemData.fire = false;
        if (systemData.autoMode) {
          onClickSwitchAutoMode(null);
        }
      }
      if (    playerData[0].dead
              && playerData[1].dead
              && playerData[2].dead
              && playerData[3].dead) {
        // 全滅
        core.sendMessageDelayed(105, 2, 500);
      } else {
        // 復活アイテム表示
        if (playerIndex == 0) {
          // Only the local seat's death, with survivors left, opens the revive advice; when all
          // four are dead, message 105 with result 2 ends the battle after 500 ms.
          showAdvice();
        }
      }
    }
    // Mirrors the new HP into puzzleUdp's record for this seat.
    puzzleUdp.playerData[playerIndex].hp = playerData[playerIndex].hp;
    if (!playerData[playerIndex].animating) {
      startAnimation("imageViewPlayer" + playerIndex, animationQuakePlayer[playerIndex]);
    }
    startSe("pzb_player_damage", 1);
    updatePlayerHp(playerIndex, damage, 0);
  }

  // プレイヤー復活用インデックス更新
  private void removeIndex(int playerIndex) {
    // Removes the first entry equal to the seat, by the position found here.
    int size = systemData.indexes1.size();
    for (int i=0; i<size; i++) {
      if (playerIndex == systemData.indexes1.get(i).intValue()) {
        systemData.indexes1.remove(i);
        break;
      }
    }
  }

  // プレイヤー回復表示
  private void showPlayerHeal(int playerIndex, int heal) {
    // Heals are capped at hpMax and ignored for dead seats; e.g. 250 of 300 plus 80 gives 300.
    if (playerData[playerIndex].dead) { return; }
    playerData[playerIndex].hp =
        Math.min(playerData[playerIndex].hp + heal, playerData[playerIndex].hpMax);
    puzzleUdp.playerData[playerIndex].hp = playerData[playerIndex].hp;
    updatePlayerHp(playerIndex, 0, heal);
  }

  // プレイヤーHP更新
  private void updatePlayerHp(int playerIndex, int damage, int heal) {
    String value;
    int    color;                  // ダメージ 0xFFFF3333, 回復 0xFF00FF99
    if (damage > 0) {
      value = String.valueOf(damage);
      color = 0xFFFF3333;
    } else {
      value = String.valueOf(heal);
      color = 0xFF00FF99;
    }
    // The bar, the low-HP color and the HP text are all refreshed before the number animates.
    progressViewPlayer[playerIndex].setProgress(playerData[playerIndex].hp);
    setProgressViewColor(playerIndex);
    setText("textViewHpPlayer" + playerIndex, String.valueOf(playerData[playerIndex].hp));
    setText("textViewDamagePlayer" + playerIndex, value, color, 15);
    animatorDamagePlayer[playerIndex].start();
  }

  // プレイヤーエラー表示
  private void showPlayerError(int playerIndex) {
    // The connection error label replaces the damage number.
    setText("textViewDamagePlayer" + playerIndex,
        getString("connect_error_title"), 0xFFFFFF00, 12);
  }

  // プレイヤー防御表示
  private void showPlayerFend(int playerIndex) {
    startSe("se87", 1); // ダメージキャンセル
    setText("textViewDamagePlayer" + playerIndex,
        getString("player_fend3"), 0xFFFFFF00, 12);
    animatorDamagePlayer[playerIndex].start();
    if (!playerData[playerIndex].animating) {
      startAnimation("relativeLayoutPlayer" + playerIndex,
          animationFendPlayer[playerIndex]);
    }
  }

  // アイテムメッセージ表示
  private void showItemMessage(int playerIndex, int itemId) {
    showBattleMessage(playerIndex, getString("battle_item_name" + itemId));
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // オーバーライドメソッド(インターフェース)
  //////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void resetCombo() {
    // Board callback that clears the local seat's combo results before a new move.
    if (playerData != null && playerData[0] != null) {
      playerData[0].combo = 0;
      playerData[0].count = 0;
      playerData[0].comboJob = 0;
      playerData[0].attack = 0;
    }
  }

  // ドロップ消去
  @Override
  public void deleteDrops(int drop, int combo, int count) {
    try {
      // Board callback after drops clear: 0 attacks with the combo and count just made, 1 heals
      // the target seat, 2 adds a shield to it, and 3 is poison that hurts the local seat.
      switch (drop) {
        case 0:
          // プレイヤー攻撃
          playerData[0].combo = combo;
          playerData[0].count = count;
          playerData[0].comboJob = mainView.getComboJob();
          // A frozen seat still records its combo but does not attack.
          if (!playerData[0].freezing) {
            setPlayerAttack(0);
          }
          // Fire stops hurting once no fire drops (type 7) remain.
          if (systemData.fire && mainView.getDropsCount(7) == 0) {
            systemData.fire = false;
          }
          break;
        case 1:
          // プレイヤー回復
          startSe("se54", 0.6f); // プレイヤー回復
          setPlayerHeal(playerData[0].targetPlayer, count);
          // Heals and shields given to another seat count as support points.
          if (playerData[0].targetPlayer != 0) {
            playerData[0].supportPoint++;
          }
          break;
        case 2:
          // プレイヤー防御力アップ
          startSe("se23", 1); // プレイヤー防御力アップ
          addPlayerShield(playerData[0].targetPlayer);
          if (playerData[0].targetPlayer != 0) {
            playerData[0].supportPoint++;
          }
          break;
        case 3:
          // プレイヤー猛毒
          int damage = getPlayerPoison(0, count);
          // Guests report poison to the host as player command 9.
          if (systemData.host) {
            showPlayerDamage(0, damage);
          } else {
            puzzleUdp.setPlayerCommand(0, "9=" + damage);
          }
          break;
        default:
          break;
      }
    }
    catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // ロジック
  //////////////////////////////////////////////////////////////////////////////////////////////////
  // プレイヤー回復
  private void setPlayerHeal(int playerIndex, int count) {
    // The heal is computed from the target's max HP; guests send "2=heal=targetUserId" and the
    // host applies it.
    int heal = getPlayerHeal(playerIndex, count);
    if (systemData.host) {
      showPlayerHeal(playerIndex, heal);
    } else {
      puzzleUdp.setPlayerCommand(
          0, "2=" + heal + "=" + playerData[playerIndex].userId);
    }
  }

  // プレイヤー防御
  private void addPlayerShield(int playerIndex) {
    // Guests send "3=1=targetUserId"; the host adds one shield level, which setPlayerShield caps
    // at 2.
    if (systemData.host) {
      setPlayerShield(playerIndex, playerData[playerIndex].shield+1);
    } else {
      puzzleUdp.setPlayerCommand(
          0, "3=1=" + playerData[playerIndex].userId);
    }
  }

  // プレイヤー回復値: プレイヤーHP最大値の0.05 * count
  private int getPlayerHeal(int playerIndex, int count) {
    // 5% of max HP per drop; e.g. 400 HP and count 6 give 120.
    return (int)(playerData[playerIndex].hpMax * 0.05 * count);
  }

  // プレイヤー猛毒値: プレイヤーHP最大値の0.06 * count
  private int getPlayerPoison(int playerIndex, int count) {
    // 6% of max HP per drop; e.g. 400 HP and count 3 give 72.
    return (int)(playerData[playerIndex].hpMax * 0.06 * count);
  }

  // プレイヤー攻撃
  private void setPlayerAttack(int playerIndex) {
    // 回避判定
    int res = (int)(Math.random() * 101.0);
    // Small combos without buffs can be dodged. res is 0 to 100, so the chance is (enemyFend + 5)
    // out of 101, e.g. 8/101 with enemyFend 3. A dodged attack has value 0.
    if (playerData[playerIndex].combo <= 4
        && playerData[playerIndex].comboPlus == 0
        && playerData[playerIndex].damageUp == 0
        && res < systemData.enemyFend + 5) {
      playerData[playerIndex].attack = 0;
    } else {
      playerData[playerIndex].attack =
          getEnemyDamage(
              playerIndex,
              playerData[playerIndex].combo,
              playerData[playerIndex].count);
    }
    // The attack command is sent even for 0 so that peers show the dodge.
    puzzleUdp.setPlayerCommand(playerIndex, getAttackCommand(playerIndex));
    showPlayerAttack(playerIndex);
    // 連打ダメージを設定
    if (systemData.host && playerData[playerIndex].attack != 0) {
      // Only hits feed the host's chain scoring.
      setComboChain(playerIndex);
    }
  }

  // プレイヤー攻撃表示
  private void showPlayerAttack(int playerIndex) {
    // Timeline: lunge now; impact (68) and frames 2, 3, 4 at 250, 350 and 450 ms; frame 1 at 650
    // ms; end (69) at 700 ms. Until then, animating blocks idle frames, shakes and the fall-over.
    playerData[playerIndex].animating = true;
    int enemyIndex = playerData[playerIndex].targetEnemy;
    core.sendMessageDelayed(68, playerIndex, enemyIndex, 250);
    core.sendMessageDelayed(25, playerIndex, 2, 250);
    core.sendMessageDelayed(25, playerIndex, 3, 350);
    core.sendMessageDelayed(25, playerIndex, 4, 450);
    core.sendMessageDelayed(25, playerIndex, 1, 650);
    core.sendMessageDelayed(69, playerIndex, 700);
    animatorAttackPlayer[playerIndex][enemyIndex][0].start();
  }

  // プレイヤー攻撃終了
  private void startAnimationEnd(int playerIndex, int enemyIndex) {
    // At impact, a hit flashes the enemy, shows frame 1 and shakes it unless it is already moving,
    // attacking or shaking; then the damage is shown and the return lunge begins.
    try {
      // 被弾アニメーション
      if (playerData[playerIndex].attack != 0) {
        setVisibility("imageViewEffectAttackEnemy" + enemyIndex, View.VISIBLE);
        enemyData[enemyIndex].setImage(1);
        if (!enemyData[enemyIndex].moving
            && !enemyData[enemyIndex].attacking
            && !enemyData[enemyIndex].shaking) {
          startAnimation("imageViewEnemy" + enemyIndex, animationQuakeEnemy);
        }
      }
      showEnemyDamage(enemyIndex, playerIndex);
      animatorAttackPlayer[playerIndex][enemyIndex][1].start();
    }
    catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

	/**
	 * Ends an attack: a seat that died in the meantime now falls over, and its AP restarts from
	 * now.
	 */
	private void endAnimationEnd(int index) {
		if (existPlayerData(index)) {
			if(playerData[index].dead) {
				showPlayerDead(index);
			}
		}
		playerData[index].animating = false;
		playerData[index].apTime = System.currentTimeMillis();
	}

	/**
	 * Adds to the combo-break gauge by combo size: 2 adds 100, and so on up to 9 adding 2671; 1
	 * adds nothing, and any other value adds 4435. A full gauge is clamped and triggers the break
	 * 500 ms later. The new value is broadcast as system command 5.
	 */
	private void setComboBreak(int index) {

		// A full gauge waits for the break to empty it.
		if(systemData.comboBreak1 == systemData.comboBreakMax) {
			return;
		}

		int def = 4435;

		switch(playerData[index].combo) {
		case 1:
			return;

		case 2:
			def = 100;
			break;
		case 3:
			def = 210;
			break;
		case 4:
			def = 342;
			break;
		case 5:
			def = 514;
			break;
		case 6:
			def = 754;
			break;
		case 7:
			def = 1114;
			break;
		case 8:
			def = 1691;
			break;
		case 9:
			def = 2671;
			break;
		}

		// E.g. a 5 combo on a gauge at 1000 gives 1514.
		systemData.comboBreak1 += def;

		if(systemData.comboBreak1 >= systemData.comboBreakMax) {
			systemData.comboBreak1 = systemData.comboBreakMax;
			core.sendMessageDelayed(33, 500);
		}

		puzzleUdp.setSystemCommand(1, "5=" + systemData.comboBreak1);

		progressViewBreak.setProgressVertical(systemData.comboBreak1);
	}

	/**
	 * The host picks break effect 0 to 2 and broadcasts it as system command 6 before applying it.
	 */
	private void showComboBreak() {

		int attr = (int)(Math.random() * 3);

		puzzleUdp.setSystemCommand(1, "6=" + attr);

		showComboBreak(attr);
	}

	/**
	 * Break effect on all three enemies: 0 freezes them for 11 s, 1 cuts str to 25% and 2 cuts def
	 * to 25% for 11 s (e.g. str 40 drops to 10). With 1 and 2, every enemy is also frozen for 1 s.
	 * The gauge then resets.
	 */
	private void showComboBreak(int attr) {

		String name = "";
		String res = "";

		for(int i=0; i<3; i++) {

			enemyData[i].freezing = true;

			switch(attr) {
			case 0:
				name = "combo_break0";
				res = "icon_freeze";
				break;

			case 1:
				enemyData[i].str = (int)(enemyData[i].str * 0.25d);
				name = "combo_break1";
				res = "icon_str_down";
				break;

			case 2:
				enemyData[i].def = (int)(enemyData[i].def * 0.25d);
				name = "combo_break2";
				res = "icon_def_down";
				break;
			}

			if(attr == 0) {
				enemyData[i].setImage(1);
			} else {
				setImageResource("imageViewStateEnemy" + i + "_3", res);
				setVisibility("imageViewStateEnemy" + i + "_3", View.VISIBLE);
			}
		}

		// Freeze shows a countdown from 11 that updatePlayTime drives.
		if(attr == 0) {
			//temporarily freeze
			setFreezeTime(11000);
		} else {
			core.sendMessageDelayed(32, 11000);
			core.sendMessageDelayed(34, 0, 1000);
			core.sendMessageDelayed(34, 1, 1000);
			core.sendMessageDelayed(34, 2, 1000);
		}

		showAnimationComboChain(getString(name));

		systemData.comboBreak1 = 0;

		progressViewBreak.setProgressVertical(systemData.comboBreak1);
	}

	/**
	 * Restores str and def from the defaults stored in setEnemyData and hides the break icons.
	 */
	private void hideComboBreak() {
		for(int i=0; i<3; i++) {
			enemyData[i].str = enemyData[i].strDef;
			enemyData[i].def = enemyData[i].defDef;
			setVisibility("imageViewStateEnemy" + i + "_3", View.GONE);
		}
	}

	/**
	 * Unfreezes all enemies and hides their freeze images and the countdown.
	 */
	private void hideEnemyFreeze() {
		for(int i=0; i<3; i++) {
			enemyData[i].freezing = false;
			setVisibility("imageViewFreezeEnemy" + i, View.INVISIBLE);
			setVisibility("textViewFreezeTime", View.INVISIBLE);
		}
	}

	/**
	 * Runs every 5 ticks with the current time and acts only when the whole-second count changes,
	 * stepping the freeze countdown.
	 */
	private void updatePlayTime(long now) {

		int pt = (int)((now - systemData.startTime) / 1000);

		if(pt == systemData.currentTime) {
			return;
		}

		systemData.currentTime = pt;

		if(enemyData[0].fzTimeLimit > 0) {
			updateFreezeTime();
		}
	}

	/**
	 * Stores whole seconds, e.g. 11000 ms gives 11, and shows freeze images on all three enemies.
	 */
	private void setFreezeTime(int time) {

		enemyData[0].fzTime = System.currentTimeMillis();
		enemyData[0].fzTimeLimit = (int)(time / 1000.0f);

		String text = String.valueOf(enemyData[0].fzTimeLimit);

		setText("textViewFreezeTime", text);

		setVisibility("textViewFreezeTime", View.VISIBLE);
		setVisibility("imageViewFreezeEnemy0", View.VISIBLE);
		setVisibility("imageViewFreezeEnemy1", View.VISIBLE);
		setVisibility("imageViewFreezeEnemy2", View.VISIBLE);
	}

	/**
	 * Decrements once per second; reaching 0 unfreezes everything.
	 */
	private void updateFreezeTime() {

		enemyData[0].fzTimeLimit--;

		if(enemyData[0].fzTimeLimit > 0) {
			setText("textViewFreezeTime", String.valueOf(enemyData[0].fzTimeLimit));
		} else {
			hideEnemyFreeze();
		}
	}

	/**
	 * Host-side HP change. attacker 4 uses the poison value, 5 the chain attack, and 0 to 3 that
	 * seat's attack. An enemy already at 0 is skipped; HP is floored at 0 and mirrored to
	 * puzzleUdp before updateEnemyHp runs.
	 */
	private void setEnemyDamage(int index, int attacker) {

		if(enemyData[index].hp == 0) {
			return;
		}

		int damage = 0;

		switch(attacker) {
		case 4:
			damage = systemData.poison;
			break;

		case 5:
			damage = systemData.attack;
			break;

		default:
			damage = playerData[attacker].attack;
			break;
		}

		int hp = enemyData[index].hp - damage;

		if(hp <= 0) {
			hp = 0;
		}

		enemyData[index].hp = hp;

		puzzleUdp.enemyData[index].hp = enemyData[index].hp;

		updateEnemyHp(index, attacker);
	}

	/**
	 * Comma list of the living seats' user ids, e.g. "57,12".
	 */
	private String getSpecialFiid() {

		StringBuilder sb = new StringBuilder(128);

		for(int i=0; i<4; i++) {

			if(playerData[i].dead) {
				continue;
			}

			String userId = String.valueOf(playerData[i].userId);

			if(sb.length() > 0) {
				sb.append(",");
				sb.append(userId);
			} else {
				sb.append(userId);
			}
		}

		return sb.toString();
	}

	/**
	 * Builds MVP data from the current seat snapshot and lets PuzzleMvp pick the winners.
	 */
	private void setMvp() {

		puzzleMvp = new PuzzleMvp(this);

		MvpPlayerData[] player = getMvpPlayerData();

		puzzleMvp.setPlayerData(player);

		puzzleMvp.setMvp();
	}

	private void enemyDestroy(int index) {
		String name = "relativeLayoutEnemy" + index;

		startAnimationAlpha(name, 1.0f, 0.0f, 1000L, 0L);
	}

	/**
	 * Host-only chain scoring after a hit. A seat already in the chain, or any hit while the chain
	 * is off, feeds the break gauge instead. Otherwise the hit must come from the seat whose order
	 * equals the number already chained; a wrong seat also feeds the gauge. A correct seat that is
	 * not last joins the chain and is broadcast, and the last one triggers scoring.
	 */
	private void setComboChain(int index) {

		if(playerData[index].comboChain <= 0 && systemData.combination) {

			int num = systemData.indexes1.size();

			if(num == 0) {
				return;
			}

			int chain = playerData[index].combo;
			int job = playerData[index].comboJob;
			int chainNum = 0; //チェーンしている人数

			for(int i=0; i<4; i++) {
				if(playerData[i].comboChain != 0) {
					chainNum++;
				}
			}

			if(playerData[index].comboIndex != chainNum) {
				setComboBreak(index);
				return;
			}

			if(chainNum != num - 1) {
				playerData[index].comboChain = chain;
				puzzleUdp.setSystemCommand(2, "2" + "=" + chain + "=" + job + "=" + playerData[index].userId);

				showTextViewChain();
				return;
			}

			//どうせここから先は誰もが皆チェーンが始まった状態

			int[] la = new int[4];
			int[] lb = new int[4];

			for(int i=0; i<4; i++) {
				if(playerData[i].comboChain != 0) {
					if(playerData[i].comboIndex != 10) {
						int indexChain = playerData[i].comboIndex;
						la[indexChain] = playerData[i].comboChain;
						lb[indexChain] = playerData[i].comboJob;
					}
				}
			}

			la[chainNum] = chain;
			lb[chainNum] = job;

			int num2 = 20;
			int num4 = 3;

			switch(num) {
			case 2:
				num2 = 5;
				num4 = 14;
				break;

			case 3:
				num2 = 4;
				num4 = 18;
				break;

			case 4:
				num2 = 3;
				num4 = 20;
				break;
			}

			//エイリアスの都合上、下降連鎖＝上昇連鎖、上昇連鎖＝下降連鎖になっている

			boolean ga = true; //ジョブ連鎖 true
			boolean gb = true; //全て基準値超え true
			boolean gd = true; //上昇連鎖 true
			boolean ge = true; //下降連鎖 true
			boolean gf = true; //全て同じチェーン数 true

			int sum = 0;
			StringBuilder numText = new StringBuilder();
			int v = la[0];

			for(int i=0; i<num; i++) {

				int job2 = lb[i];
				int num6 = la[i];

				sum += num6;

				if(num6 <= num2) {
					gb = false;
				}

				if(i == 0) {
					numText.append(num6);
				} else {
					numText.append("-");
					numText.append(num6);

					if(num == 2) {
						if(la[0] < 4 || num6 < 4) {
							gd = false;
							ga = false;
							ge = false;
							gf = false;
							break;
						}
					}

					if(num6 > la[i-1]) {
						//上昇
						gd = false;
						gf = false;

					} else if(num6 < la[i-1]) {
						//下降
						ge = false;
						gf = false;

					} else {
						//横並び
						gd = false;
						ge = false;
					}

					if(job2 == 10) {
						ga = false;
					} else if(job2 != lb[i-1]) {
						ga = false;
					}
				}
			}

			int pt = 0; //合計ポイント

			int[] types = new int[6]; //0:全て同じ、1:ジョブ連鎖、2:全て基準値超え、3:チェーン数合計、4:上昇連鎖、5:下降連鎖

			if(gf) {
				//ポイント１
				pt += 5;
				types[0] = v;
			}

			if(ga) {
				//ポイント２
				pt += 10;
				types[1] = 1;
			}

			if(gb) {
				//ポイント３
				pt += 20;
				types[2] = num2;
			}

			if(sum >= num4) {
				//ポイント４
				pt += 30;
				types[3] = num4;
			}

			if(gd) {
				//ポイント５
				pt += 40;
				types[4] = 1;
			}

			if(ge) {
				//ポイント６
				pt += 50;
				types[5] = 1;
			}

			if(pt != 0) {

				String str = getComboChainType(types, numText.toString());

				float rate = 1.0f;

				switch(num) {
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

				systemData.attack = (int)(enemyData[0].hpMax * 0.01f * pt * rate);

				puzzleUdp.setSystemCommand(2, "3" + "=" + str + "=" + systemData.attack);

				String[] text = getComboChainText(str);;

				core.sendMessage(30, text[0]);
				core.sendMessage(45, text[1]);

				core.sendMessageDelayed(37, 0, 5, 1800);
				core.sendMessageDelayed(37, 1, 5, 1800);
				core.sendMessageDelayed(37, 2, 5, 1800);

			} else {
				puzzleUdp.setSystemCommand(2, "4");
				String text = getString("combination_failure");
				core.sendMessage(35, text);
			}

			resetComboChain();

		} else {

			setComboBreak(index);
		}
	}

	private String getComboChainType(int[] types, String numText) {

		StringBuilder sb = new StringBuilder(64);

		sb.append(types[0]);		//全て同じ
		sb.append(",");
		sb.append(types[1]);		//ジョブ連鎖
		sb.append(",");
		sb.append(types[2]);		//全て基準値超え
		sb.append(",");
		sb.append(types[3]);		//チェーン数合計
		sb.append(",");
		sb.append(types[4]);		//上昇
		sb.append(",");
		sb.append(types[5]);		//下降
		sb.append(",");

		sb.append(numText);

		return sb.toString();
	}

	private String[] getComboChainText(String chain) {

		StringBuilder text = new StringBuilder(64);
		StringBuilder text2 = new StringBuilder(64);

		text.append("\n");
		text2.append("\n");

		String[] types = chain.split(",", -1);

		String numText = types[6].replaceAll("-", " \u2192 ");

		Resources res = getResources();

		for(int i=0; i<6; i++) {

			int num = Integer.parseInt(types[i]);

			if(num != 0) {
				String name = "combination" + String.valueOf(i + 1);
				String name2 = "combo_detail" + String.valueOf(i + 1);
				int fid = getId(name, "string");
				int fid2 = getId(name2, "string");

				text.append(res.getString(fid));

				if(i <= 3) {
					text2.append(res.getString(fid2, num));
				} else {
					text2.append(res.getString(fid2, numText));
				}
			}
		}

		return new String[] { text.toString(), text2.toString() };
	}

	private void showComboChainDetail(String text) {
		String name = "textViewComboChainDetail";
		setText(name, text);
		startAnimationAlpha(name, 1.0f, 0.0f, 4000L, 0L);
	}

	private void resetComboChain() {
		for(int i=0; i<4; i++) {
			playerData[i].comboJob = 0;
			playerData[i].comboChain = 0;
			playerData[i].comboIndex = 10;
			setVisibility("imageViewChainPlayer" + i, View.INVISIBLE);
			setText("textViewComboIndexPlayer" + i, "", -1);
		}

		resetTextViewChain();

		if(systemData.host) {
			if(systemData.combination) {
				core.sendMessageDelayed(14, 500);
			}
		}
	}

	private void showTextViewChain() {

		int[] la = new int[4];
		int[] lb = new int[4];

		int chainLen = 0;

		for(int i=0; i<4; i++) {
			if(playerData[i].comboChain != 0) {
				if(playerData[i].comboIndex != 10) {
					chainLen++;
					int indexChain = playerData[i].comboIndex;
					la[indexChain] = playerData[i].comboChain;
					lb[indexChain] = playerData[i].comboJob;
				}
			}
		}

		for(int i=0; i<3; i++) {

			if(la[i] != 0) {
				String txt;

				if(i == 0) {
					txt = " ";
				} else {
					txt = "\u2192 ";
				}

				setText("textViewComboChain" + i, txt + la[i] + " ");

				if(lb[i] != 10 && lb[i] != 0) {
					setImageBitmap("imageViewComboJob" + i, mainView.getBitmap(lb[i]));
					setVisibility("imageViewComboJob" + i, View.VISIBLE);
				}
			} else {
				break;
			}
		}

		for(int i=0; i<4; i++) {

			if(playerData[i].comboChain != 0) {
				setTextColor("textViewComboIndexPlayer" + i, -5592406);
				setVisibility("imageViewChainPlayer" + i, View.INVISIBLE);

			} else if(playerData[i].comboIndex == chainLen) {
				setTextColor("textViewComboIndexPlayer" + i, -1);
				setVisibility("imageViewChainPlayer" + i, View.VISIBLE);

			} else {
				setTextColor("textViewComboIndexPlayer" + i, -1);
				setVisibility("imageViewChainPlayer" + i, View.INVISIBLE);
			}
		}
	}

	private void resetTextViewChain() {
		for(int i=0; i<3; i++) {
			setText("textViewComboChain" + i, "");
			setVisibility("imageViewComboJob" + i, View.GONE);
		}
	}

	private void showTextViewChain(String text) {
		setText("textViewChain", text);
		animatorPlayer[0].start();
	}

	@Override
	public void recvPlayerReraise(int index, int type) {

		if(type == playerData[index].reraise) {
			return;
		}

		core.sendMessage(66, index, type);
	}

	private void setPlayerReraise(int index, int type) {

		if(type == playerData[index].reraise) {
			return;
		}

		playerData[index].reraise = type;
		puzzleUdp.playerData[index].reraise = playerData[index].reraise;

		switch(type) {
		case -1:
			reraiseFailure(index);
			break;

		case 1:
		case 2:
			setUseItemVisible(index, 0, type - 1 + 5, true);
			break;

		case 3:
		case 4:
			reraiseSuccess(index);
			break;
		}
	}

	private void reraiseSuccess(int index) {
		resetPlayerDead(index);
		startSe("se54", 0.6f);
		setUseItemVisible(index, 0, 5, false);

		String text = getString("battle_reraise_success");
		showBattleMessage(index, text);
	}

	private void reraiseFailure(int index) {
		startSe("se22", 1.0f);
		setUseItemVisible(index, 0, 5, false);

		String text = getString("battle_reraise_failure");
		showBattleMessage(index, text);

		if(index == 0) {
			if(!systemData.showAdvice) {
				core.sendMessageDelayed(118, 500);
			}
		}
	}

	//プレイヤー専用
	private void setPlayerShield(int index, int type) {

		if(type <= -1) {
			type = 0;
		} else if(type >= 3) {
			type = 2;
		}

		if(type == playerData[index].shield) {
			return;
		}

		playerData[index].shield = type;
		puzzleUdp.playerData[index].shield = type;

		try {
			switch(type) {
			case 0:
				removeImage("imageViewShieldPlayer" + index);
				break;

			case 1:
				setImageResource("imageViewShieldPlayer" + index, "def_effect");
				break;

			case 2:
				setImageResource("imageViewShieldPlayer" + index, "def_effect2_1");
				break;
			}

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getEnemyDamage(int index, int level, int item) {

		int eIndex = 0;

		try {
			eIndex = playerData[index].targetEnemy;
		} catch(RuntimeException e) {
			e.printStackTrace();
			return 1;
		}

		//level 1 = 1.0f, 2 = 1.6f, 3 = 2.2f, 4 = 2.8f, 5 = 3.4f

		try {

			float position = 0.8f;
			float close = 1.0f;
			float shield = 1.0f;
			float barrier = 1.0f;
			double param = systemData.paramDamage;

			int comboJobs = mainView.getComboJobs(systemData.plusJob);
			int comboJobs2 = mainView.getComboJobs(systemData.minusJob);
			double attr = 1.0d;

			if(comboJobs > comboJobs2) {
				attr = Math.pow(1.4d, (comboJobs - comboJobs2));
			} else if(comboJobs < comboJobs2) {
				attr = Math.pow(0.8d, (comboJobs2 - comboJobs));
			}

			if(playerData[index].position == 0) {
				position = 1.6f;
			} else {
				position = 0.8f;
			}

			if(playerData[index].damageUp != 0) {
				close = 1.0f - (float) playerData[index].hp / playerData[index].hpMax + playerData[index].damageUp;
			}

			if(enemyData[eIndex].shield == true) {
				shield = 0.5f;
			}

			if(enemyData[eIndex].barrier == true) {
				barrier = 0.25f;
			}

			double ad = param * (1.0d + ((level - 1) * 0.6d));
			double ah = 1.0d + (double)item * 0.01d;
			double dis = 0.6d;

			//前列の場合はよりダメージが大きくなるようにする
			int damage = (int)(ad * dis * ah * attr * position * close * shield * barrier);

			int limit = enemyData[eIndex].getDamageLimit(level);

			if(damage < limit) {
				return limit;

			} else {
				return damage;
			}

		} catch(RuntimeException e) {
			e.printStackTrace();
		}

		return 1;
	}

	private void enemyAttackAll(int index, int messageCode) {

		int delay = 0;

		if(messageCode == 15 || messageCode == 12) {
			delay = 7;
		} else if(messageCode == 8) {
			delay = 23;
		}

		int attr2 = (int)(Math.random() * 2);

		int[] attr = new int[4];

		for(int i=0; i<4; i++) {

			if(messageCode == 12) {
				attr[i] = attr2;
			} else {
				attr[i] = (int)(Math.random() * 2);
			}

			animatorDanger[i][attr[i]].start();
			core.sendMessageDelayed(21, i, attr[i], Integer.valueOf(messageCode), 1500);
		}

		core.sendMessageDelayed(delay, index, 1500);
		core.sendMessageDelayed(26, 0);
		core.sendMessageDelayed(26, 500);
		core.sendMessageDelayed(26, 1000);

		String param = messageCode + "=" + playerData[0].userId + "," + playerData[1].userId + "," + playerData[2].userId + "," + playerData[3].userId;
		param += "=" + attr[0] + "," + attr[1] + "," + attr[2] + "," + attr[3];

		puzzleUdp.setEnemyCommand(index, param);
	}

	private void enemyAttackBomb() {

		core.sendMessageDelayed(26, 0);
		core.sendMessageDelayed(26, 500);
		core.sendMessageDelayed(26, 1000);

		for(int i=0; i<4; i++) {
			int ps = playerData[i].position;
			core.sendMessageDelayed(61, i, ps, 0);
			core.sendMessageDelayed(62, i, ps, 1500);
			core.sendMessageDelayed(63, i, ps, 2000);
			if(systemData.host) {
				core.sendMessageDelayed(21, i, ps, Integer.valueOf(22), 1500);
			}
		}
	}

	private void showImageBomb(int x, int y, int step) {

		ImageView v = (ImageView)getView("imageViewDanger" + x + "_" + y);

		if(v == null) {
			return;
		}

		String res = "";

		switch(step) {

		default:
			res = "pzb_danger";
			v.setAlpha(0.0f);
			break;

		case 1:
			res = "tcb_bomb";
			break;

		case 2:
			res = "explosion";
			break;
		}

		v.setImageResource(getId(res, "drawable"));

		if(step == 1) {
			v.setAlpha(1.0f);
		}
	}

	private void enemyAttackPosition(int index, int messageCode) {

		int[] attr = new int[2];
		int[] pos = new int[2];

		pos[0] = (int)(Math.random() * 4);

		if(messageCode == 11) {
			pos[1] = pos[0];
		} else if(messageCode == 13) {

			if(pos[0] == 3) {
				pos[1] = 2;
			} else {
				pos[1] = pos[0] + 1;
			}
		} else {
			pos[1] = (int)(Math.random() * 4);
		}

		core.sendMessageDelayed(7, index, 1500);
		core.sendMessageDelayed(26, 0);
		core.sendMessageDelayed(26, 500);
		core.sendMessageDelayed(26, 1000);

		for(int i=0; i<2; i++) {

			attr[i] = i;
			animatorDanger[pos[i]][attr[i]].start();

			if(messageCode != 11) {
				core.sendMessageDelayed(21, pos[i], attr[i], Integer.valueOf(messageCode), 1500);
			} else {
				if(i == 0) {
					core.sendMessageDelayed(5, pos[i], 0, Integer.valueOf(118), 1500);
				}
			}
		}

		String param = messageCode + "=" + playerData[pos[0]].userId + "," + playerData[pos[1]].userId;
		param += "=" + attr[0] + "," + attr[1];

		puzzleUdp.setEnemyCommand(index, param);
	}

    // 全体攻撃終了（対象列以外は回避）
    private void enemyAttackAllFinish(int player, int position, int type) {
        if (playerData[player].dead || systemData.finish) {
            return;
        }
        boolean fend = true;
        if (playerData[player].position == position) {
            if (enemyData[0].darkness != 0 && !playerData[player].freezing) {
                int rand = ((int) (Math.random() * 101));
                if (rand >= systemData.playerFend + 10 + (enemyData[0].darkness == 1 ? 15 : 45)) {
                    fend = false;
                }
            } else {
                fend = false;
            }
        }
        // 回避
        if (fend) {
            if (playerData[player].freezing) {
                return;
            }
            puzzleUdp.setPlayerCommand(player, "8");
            showPlayerFend(player);
        } else if (type == 8) {
            puzzleUdp.setPlayerCommand(player, "10");
            showPlayerFreeze(player);
            core.sendMessageDelayed(16, player, 10000);
        } else {
            showPlayerDamage(player, getPlayerDamage(player, 0, type));
        }
    }

    // タイマースタート
    private void startTimer() {
        timerHandler = new TimerHandler(this);
        timerHandler.sendEmptyMessage(0);
    }

    // タイマーストップ
    private void stopTimer() {
        if (timerHandler != null) {
            timerHandler.removeMessages(0);
        }
    }

    // タイマー毎のループ処理
    private void timerProcess() {
        if (systemData == null) {
            return;
        }
        // カウンター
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
        if (systemData.cpu) {
            return;
        }
        if (!systemData.start) {
            core.sendMessage(205);
        } else {
            core.sendMessage(206);
        }
    }

    // ＡＰ設定
    private void setPlayerAp(int player, long apTime) {
        long diff = apTime - playerData[player].apTime;
        if (diff > playerData[player].apMax) {
            diff = playerData[player].apMax;
        } else if (diff < 0) {
            diff = 0;
        }
        playerData[player].ap = (int) diff;
        if (player == 0) {
            progressViewAuto.setProgress(playerData[0].ap, 0);
        }
    }

    // ＡＰ設定（敵）
    private void setEnemyAp(int enemy, long apTime) {
        long diff = apTime - enemyData[enemy].apTime;
        if (diff > enemyData[enemy].apMax) {
            diff = enemyData[enemy].apMax;
        } else if (diff < 0) {
            diff = 0;
        }
        enemyData[enemy].ap = (int) diff;
    }

    // 自動処理
    private void selfAction() {
        long apTime = System.currentTimeMillis();
        if (systemData.playTime % 5 == 0) {
            core.sendMessage(71, apTime);
        }
        if (playerData == null) {
            return;
        }
        if (!playerData[0].dead && !playerData[0].freezing && !playerData[0].animating) {
            if (systemData.autoMode) {
                if (playerData[0].ap != playerData[0].apMax) {
                    core.sendMessage(70, 0, apTime);
                } else {
                    // オート処理
                    core.sendMessage(209);
                }
            }
        }
    }

    // オート処理
    private void autoAction() {
        if (playerData == null) {
            return;
        }
        if (isUseAutoItem()) {
            playerData[0].resetAp();
        } else {
            cpuAction(0);
        }
        progressViewAuto.setProgress(0, 0);
    }

    // オート（アイテム）
    private boolean isUseAutoItem() {
        if (!systemData.autoItem) {
            return false;
        }
        if (isUseCpuHealItem()) {
            return true;
        }
        if (isUseCpuEtcItem()) {
            return true;
        }
        return false;
    }

    // ホスト処理
    private void hostAction() {
        if (playerData == null || enemyData == null) {
            return;
        }
        long apTime = System.currentTimeMillis();
        // 敵
        for (int enemy = 0; enemy < 3; enemy++) {
            if (!enemyData[enemy].dead && !enemyData[enemy].freezing) {
                if (enemyData[enemy].ap != enemyData[enemy].apMax) {
                    core.sendMessage(72, enemy, apTime);
                } else {
                    core.sendMessage(207, enemy);
                }
            }
        }
        // ＣＰＵ処理（プレイヤー）
        for (int i = 1; i < 4; i++) {
            if (!playerData[i].cpu || playerData[i].dead || playerData[i].freezing) {
                continue;
            }
            if (playerData[i].ap != playerData[i].apMax) {
                core.sendMessage(70, i, apTime);
            } else {
                core.sendMessage(208, i);
            }
        }
    }

    // ループ処理
    private void loopImage() {
        if (playerData == null || enemyData == null) {
            return;
        }
        if (systemData == null || !systemData.loadImageEnemy) {
            return;
        }
        for (int enemy = 0; enemy < 3; enemy++) {
            if (enemyData[enemy].attacking || enemyData[enemy].moving || enemyData[enemy].shaking
                    || enemyData[enemy].freezing || enemyData[enemy].dead) {
                continue;
            }
            int image = systemData.timeCounter / 10 % 2 == 0 ? 5 : 8;
            enemyData[enemy].setImage(image);
        }
        for (int i = 0; i < 4; i++) {
            if (playerData[i].animating || playerData[i].freezing || playerData[i].dead) {
                continue;
            }
            int image = systemData.timeCounter / 10 % 2 == 0 ? 0 : 1;
            playerData[i].setImage(image);
        }
    }

    // 接続チェック
    private void checkConnect() {
        long apTime = System.currentTimeMillis();
        // ＣＰＵ以外
        for (int i = 1; i < 4; i++) {
            if (!playerData[i].cpu) {
                if (puzzleUdp.playerData[i].connect) {
                    // タイムアウト
                    if (apTime - puzzleUdp.playerData[i].time > 30000) {
                        connectError(i);
                    }
                }
            }
        }
    }

    // 炎・毒チェック
    private void checkPoison() {
        if (systemData.fire && !systemData.autoMode) {
            showPlayerDamageFire();
        }
        for (int enemy = 0; enemy < 3; enemy++) {
            if (enemyData[enemy].poison != 0) {
                showEnemyDamagePoison(enemy);
            }
        }
    }

    @Override
    // 接続エラー
    public void connectError(int player) {
        puzzleUdp.playerData[player].connect = false;
        puzzleUdp.playerData[player].recvReady = true;
        puzzleUdp.playerData[player].recvStart = true;
        puzzleUdp.playerData[player].recvFinish = true;
        if (puzzleUdp.getRecvStart(player)) {
            setPlayerReraise(player, 0);
            setUseItemVisible(player, 0, 5, false);
            showPlayerDamage(player, playerData[player].hp);
        } else {
            playerData[player].dead = true;
            playerData[player].hp = 0;
            puzzleUdp.playerData[player].hp = 0;
            progressViewPlayer[player].setProgress(playerData[player].hp);
            showPlayerDead(player);
            removeIndex(player);
        }
        showPlayerError(player);
        if (!systemData.host) {
            if (systemData.hostId != playerData[player].userId) {
                return;
            }
            setHostId();
            setHostLabel();
        }
    }

    // 敵行動
    private void enemyAction(int enemy) {
        enemyData[enemy].ap = 0;
        enemyData[enemy].apTime = System.currentTimeMillis();
        int rand = (int) (Math.random() * enemyData[enemy].pattern.length);
        int attack = enemyData[enemy].pattern[rand];
        // cpu: コマンド送信、effect: 攻撃演出
        boolean cpu;
        boolean effect;
        switch (attack) {
            case 1:
            case 21:
                cpu = false;
                effect = true;
                break;
            case 2:
            case 14:
            case 16:
            case 20:
            case 22:
            case 23:
            case 24:
                cpu = true;
                effect = true;
                break;
            case 3:
                if (enemyData[0].hp > enemyData[0].hpMax * 0.5 || enemyData[0].potion == 0) {
                    attack = 1;
                }
                cpu = true;
                effect = false;
                break;
            case 4:
                if (enemyData[enemy].shield) {
                    attack = 1;
                }
                cpu = true;
                effect = false;
                break;
            case 5:
                if (enemyData[enemy].barrier) {
                    attack = 1;
                }
                cpu = true;
                effect = false;
                break;
            case 6:
            case 9:
            case 17:
                if (systemData.autoMode) {
                    attack = 1;
                }
                cpu = true;
                effect = true;
                break;
            case 7:
                if (systemData.darkness) {
                    attack = 1;
                }
                cpu = true;
                effect = true;
                break;
            case 8:
            case 11:
            case 12:
            case 13:
            case 15:
            case 19:
                cpu = false;
                effect = false;
                break;
            case 10:
                if (systemData.fog) {
                    attack = 1;
                }
                cpu = true;
                effect = true;
                break;
            case 18:
                if (systemData.sword) {
                    attack = 1;
                }
                cpu = false;
                effect = true;
                break;
            default:
                attack = 1;
                cpu = true;
                effect = true;
                break;
        }
        if (attack == 1) {
            cpu = false;
            effect = true;
        }
        if (cpu) {
            puzzleUdp.setEnemyCommand(enemy, String.valueOf(attack));
        }
        if (attack != 1) {
            if (effect) {
                showEnemyAttack(enemy);
            }
        }
        showEnemyAttackText(enemy, attack);
        switch (attack) {
            case 1:
                enemyAttackSingle(enemy);
                break;
            case 2:
                enemyAttackDouble(enemy);
                break;
            case 3:
                showEnemyHeal(0);
                break;
            case 4:
                showEnemyShield(enemy);
                break;
            case 5:
                showEnemyBarrier(enemy);
                break;
            case 6:
                enemyAttackRandom(6);
                break;
            case 7:
                enemyAttackDarkness();
                break;
            case 8:
            case 12:
            case 15:
                enemyAttackAll(enemy, attack);
                break;
            case 9:
                enemyAttackRandom(7);
                break;
            case 10:
                enemyAttackFog();
                break;
            case 11:
            case 13:
            case 19:
                enemyAttackPosition(enemy, attack);
                break;
            case 14:
                enemyAttackBless();
                break;
            case 16:
                enemyAttackCharge(enemy);
                break;
            case 17:
                enemyAttackWater();
                break;
            case 18:
                enemyAttackSword(enemy);
                break;
            case 20:
                enemyAttackLaser();
                break;
            case 21:
                enemyAttackFireLine(enemy, null);
                break;
            case 22:
                enemyAttackBomb();
                break;
            case 23:
                enemyAttackLight(enemy);
                break;
            case 24:
                enemyAttackMagic(enemy);
                break;
            default:
                break;
        }
    }

    // 祈り
    private void enemyAttackBless() {
        for (int i = 0; i < 4; i++) {
            core.sendMessageDelayed(21, i, 0, Integer.valueOf(14), 1500);
        }
        showAnimationBless();
    }

    // スライムウォータ
    private void enemyAttackWater() {
        startSe("se104", 1.0f);
        for (int i = 0; i < 4; i++) {
            setBackgroundResource("imageViewEffectPlayer" + i, "effect_water");
            startAnimation("imageViewEffectPlayer" + i, true);
            if (!playerData[i].dead) {
                if (!playerData[i].animating) {
                    startAnimation("imageViewPlayer" + i, animationQuakePlayer[i]);
                }
            }
        }
        mainView.changeDropsHeartBreak();
        mainView.drawCanvas();
    }

    // 魔法攻撃
    private void enemyAttackMagic(int enemy) {
        for (int i = 0; i < 4; i++) {
            setBackgroundResource("imageViewEffectPlayer" + i, "effect_magic");
            startAnimation("imageViewEffectPlayer" + i, true);
            if (!playerData[i].dead) {
                if (!playerData[i].animating) {
                    startAnimation("imageViewPlayer" + i, animationQuakePlayer[i]);
                }
                if (systemData.host) {
                    showPlayerDamage(i, getPlayerDamage(i, enemy, 105));
                }
            }
        }
    }

    // 光線
    private void enemyAttackLight(int enemy) {
        startSe("tcb_se_fire", 1.0f);
        int sizePx = (int) (systemData.displayWidth * 0.1725);
        float prevX = (int) (systemData.displayWidth * 0.5f - sizePx);
        float nowX = (systemData.displayWidth - (int) (sizePx * 1.15)) * 1.0f;
        float prevY = (int) ((systemData.battleHeight - sizePx) * 0.5f);
        int size = systemData.playerHeight;
        int top = systemData.startTop + (int) (sizePx * 0.15);
        for (int i = 0; i < 4; i++) {
            float nowY = (top + size * i) - (int) (size * i * 0.27f);
            ImageView imageView = (ImageView) getView("imageViewLight" + i);
            if (imageView == null) {
                continue;
            }
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageView,
                    PropertyValuesHolder.ofFloat("translationX", prevX, nowX),
                    PropertyValuesHolder.ofFloat("translationY", prevY, nowY),
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.0f),
                    PropertyValuesHolder.ofFloat("alpha", 1.0f, 1.0f));
            animator.setDuration(2000);
            animator.addListener(getLightListener(enemy, i));
            animator.start();
        }
    }

    // 光線リスナー
    private Animator.AnimatorListener getLightListener(final int enemy, final int player) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                enemyAttackLightFinish(enemy, player);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    // 光線終了
    private void enemyAttackLightFinish(int enemy, int player) {
        ImageView imageView = (ImageView) getView("imageViewLight" + player);
        if (imageView == null) {
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageView,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 3.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 3.5f),
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f));
        animator.setDuration(300);
        animator.start();
        if (enemyData[enemy].hp == 0 || playerData[player].dead) {
            return;
        }
        if (playerData[player].position != 1) {
            return;
        }
        if (systemData.host) {
            showPlayerDamage(player, getPlayerDamage(player, enemy, 109));
        }
    }

    // けん
    private void enemyAttackSword(int enemy) {
        int position = (int) (Math.random() * 2);
        puzzleUdp.setEnemyCommand(enemy, "18=" + position);
        setEnemySword(0, position);
    }

    // けん（0: 出現、それ以外: 退場）
    private void setEnemySword(int attack, int position) {
        ImageView imageView = (ImageView) getView("imageViewSword");
        if (imageView == null || systemData == null || systemData.finish) {
            return;
        }
        if (enemyData[0].hp == 0) {
            return;
        }
        startSe("se87", 1.0f);
        int startX = systemData.displayWidth - systemData.playerSize * (2 - position);
        int startY;
        int nowY;
        if (attack == 0) {
            systemData.sword = true;
            startY = systemData.battleHeight;
            nowY = systemData.playerSize * -3;
            core.sendMessageDelayed(52, 1, position, 12000);
        } else {
            systemData.sword = false;
            startY = systemData.playerSize * -3;
            nowY = systemData.battleHeight;
            if (systemData.host) {
                core.sendMessageDelayed(53, position, 1000);
            }
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageView,
                PropertyValuesHolder.ofFloat("translationX", startX, startX),
                PropertyValuesHolder.ofFloat("translationY", startY, nowY),
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 1.0f));
        animator.setDuration(1000);
        animator.start();
    }

    // けんダメージ
    private void setPlayerDamageSword(int position) {
        for (int i = 0; i < 4; i++) {
            if (enemyData[0].hp == 0) {
                continue;
            }
            if (playerData[i].dead) {
                continue;
            }
            if (playerData[i].position != position) {
                continue;
            }
            showPlayerDamage(i, getPlayerDamage(i, 0, 108));
        }
    }

    // チャージ
    private void enemyAttackCharge(int enemy) {
        // 移動
        showEnemyMove(enemy, 0);
        core.sendMessageDelayed(49, enemy, 200);
    }

    // シールド解除
    private void hidePlayerShield(int enemy) {
        for (int i = 0; i < 4; i++) {
            if (!playerData[i].dead) {
                if (!playerData[i].animating) {
                    startAnimation("imageViewPlayer" + i, animationQuakePlayer[i]);
                }
                if (systemData.host) {
                    setPlayerShield(i, 0);
                    setPlayerDamage(i, enemy, 104);
                }
            }
        }
    }

    // ダメージ
    private void setPlayerDamage(int player, int enemy, int type) {
        if (playerData[player].dead) {
            return;
        }
        int rand = ((int) (Math.random() * 101));
        int darkness = enemyData[0].darkness != 0 ? (enemyData[0].darkness == 1 ? 15 : 45) : 0;
        if (rand < systemData.playerFend + 10 + darkness) {
            puzzleUdp.setPlayerCommand(player, "8");
            showPlayerFend(player);
            return;
        }
        showPlayerDamage(player, getPlayerDamage(player, enemy, type));
    }

    // ダメージ計算
    private int getPlayerDamage(int player, int enemy, int type) {
        if (type == 17) {
            return 0;
        }
        int position = playerData[player].position;
        float positionDamage = (position == 0 ? 1.2f : 0.8f);
        float shieldDamage = 1.0f;
        if (playerData[player].shield > 0) {
            shieldDamage = playerData[player].shield == 1 ? 0.7f : 0.5f;
            setPlayerShield(player, playerData[player].shield - 1);
            if (type == 24) {
                return 0;
            }
        }
        float attackDamage = 1.0f;
        if (enemyData[enemy].damageDown != 0) {
            attackDamage = enemyData[enemy].damageDown == 1 ? 0.8f : 0.4f;
        }
        // 倍率
        float attackRate = 0.8f;
        switch (type) {
            case 2:
            case 21:
            case 24:
                attackRate = 0.6f;
                break;
            case 16:
                attackRate = 0.4f;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
                attackRate = 0.8f;
                break;
            default:
                attackRate = 1;
                break;
        }
        int damage = (int) (getRandParam(enemyData[enemy].str) * positionDamage
                * shieldDamage * attackDamage * attackRate);
        // ダメージ
        if (damage > playerData[player].damageMax) {
            damage = playerData[player].damageMax;
        } else if (damage < playerData[player].damageMin) {
            damage = playerData[player].damageMin;
        }

        damage = (int) (damage * 0.9f);

        if (damage < 2) {
            damage = 2;
        }
        return damage;
    }

    // ダメージ終了
    private void playerDamageEnd() {
        if (!playerData[0].animating && !playerData[1].animating
                && !playerData[2].animating && !playerData[3].animating) {
            enemyData[0].setImage(5);
        }
    }

    // 威嚇
    private void showEnemyAttack(int enemy) {
        enemyData[enemy].attacking = true;
        core.sendMessage(22, enemy, 2);
        core.sendMessageDelayed(22, enemy, 5, 400);
        core.sendMessageDelayed(24, enemy, 400);
    }

    // 移動
    private void showEnemyMove(int enemy, int position) {
        enemyData[enemy].moving = true;
        core.sendMessage(19, enemy, position);
        core.sendMessageDelayed(20, enemy, position, 600);
        core.sendMessageDelayed(50, enemy, 800);
    }

    // 回復
    private void showEnemyHeal(int enemy) {
        startSe("se54", 1.0f);
        if (systemData.host) {
            int maxHp = (int) (enemyData[enemy].hpMax * 0.15f);
            enemyData[enemy].hp += maxHp;
            puzzleUdp.enemyData[enemy].hp = enemyData[enemy].hp;
            updateEnemyHp(enemy, 0);
        }
        enemyData[enemy].potion--;
    }

    private void enemyAttackSingle(int attackType) {
        //敵が単体攻撃

        try {
            //生存プレイヤーをランダムに選択
            int size = systemData.indexes1.size();
            if (size == 0) {
                return;
            }
            int index = (int)(size * Math.random());
            int targetIndex = systemData.indexes1.get(index);

            //攻撃をセット
            puzzleUdp.setEnemyCommand(attackType, "1=" + playerData[targetIndex].userId);

            //攻撃表示
            showEnemyMove(attackType, targetIndex);

            //ダメージをセット
            core.sendMessageDelayed(5, targetIndex, attackType, 1, 200);

            //攻撃完了
            core.sendMessageDelayed(51, attackType, 200);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void enemyAttackDouble(int attackType)
    {
        //敵が連続攻撃

        try {
            //生存プレイヤーをランダムに選択
            int size = systemData.indexes1.size();
            if (size == 0) {
                return;
            }
            int index = (int)(size * Math.random());
            int target1 = systemData.indexes1.get(index);
            index = (int)(size * Math.random());
            int target2 = systemData.indexes1.get(index);

            //ダメージをセット
            core.sendMessage(5, target1, attackType, 2);
            core.sendMessageDelayed(5, target2, attackType, 2, 750);

            //攻撃完了
            core.sendMessageDelayed(51, attackType, 750);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    private void enemyAttackRandom(int attackType)
    {
        //敵が盤面攻撃

        //ドロップ数取得
        int count = mainView.getDropsCount(attackType);
        String fileName;
        if (attackType == 6) {
            fileName = "se104";
        }
        else {
            fileName = "tcb_se_fire";
            systemData.fire = true;
        }

        //変化数をセット
        int change = 0;
        if (count < 9) {
            //ドロップ数で変化数を決める
            if (count == 8) {
                change = 1;
            }
            else if (count == 7) {
                change = 2;
            }
            else {
                change = 3;
            }
        }
        startSe(fileName, 1.0f);
        if (playerData[0].dead) {
            return;
        }
        if (change > 0) {
            mainView.changeDropsRandom(attackType, change);
            mainView.drawCanvas();
        }
    }

    private void enemyAttackDarkness()
    {
        //敵が暗闇攻撃

        //効果音開始
        startSe("se104", 1.0f);

        if (playerData[0].dead) {
            return;
        }

        //暗闇表示
        showPlayerDarkness();

        //暗闇終了
        core.sendMessageDelayed(3, 10000);
    }

    private void showPlayerDarkness()
    {
        //プレイヤー盤面暗闇

        systemData.darkness = true;

        //盤面暗闇表示
        mainView.setDarkness(3);
        mainView.drawCanvas();
    }

    private void hidePlayerDarkness()
    {
        //プレイヤー盤面暗闇解除

        if (!systemData.darkness) {
            return;
        }
        systemData.darkness = false;

        //盤面暗闇解除
        mainView.setDarkness(0);
        mainView.drawCanvas();
    }

    private void enemyAttackFog()
    {
        //敵が霧攻撃

        //効果音開始
        startSe("se104", 1.0f);

        if (!playerData[0].dead) {
            //霧表示
            showPlayerFog();

            //霧終了
            core.sendMessageDelayed(4, 10000);
        }

        //画像セット
        enemyData[0].setImage(2);

        //攻撃完了
        core.sendMessageDelayed(9, 400);
    }

    private void showPlayerFog()
    {
        //プレイヤー盤面霧

        int level = (int)(Math.random() * 5) + 1;
        systemData.fog = true;

        //盤面霧表示
        mainView.setFog(level);
        mainView.drawCanvas();
    }

    private void hidePlayerFog()
    {
        //プレイヤー盤面霧解除

        if (!systemData.fog) {
            return;
        }
        systemData.fog = false;

        //盤面霧解除
        mainView.setFog(0);
        mainView.drawCanvas();
    }

    private void showPlayerFreeze(int playerIndex)
    {
        //プレイヤー凍結

        playerData[playerIndex].freezing = true;

        //凍結画像をセット
        setVisibility("imageViewFreezePlayer" + playerIndex, View.VISIBLE);

        //アニメーション開始
        if (!playerData[playerIndex].animating) {
            startAnimation("imageViewPlayer" + playerIndex, animationQuakePlayer[playerIndex]);
        }
    }

    private void hidePlayerFreeze(int playerIndex)
    {
        //プレイヤー凍結解除

        playerData[playerIndex].freezing = false;

        //凍結画像を非表示
        setVisibility("imageViewFreezePlayer" + playerIndex, View.INVISIBLE);
    }

    private void showEnemyShield(int enemyIndex)
    {
        //敵シールド貼る

        //効果音開始
        startSe("se23", 1.0f);

        //シールド設定
        enemyData[enemyIndex].shield = true;

        //シールド画像表示
        startAnimationAlpha("imageViewShieldEnemy" + enemyIndex, 0, 0.8f, 500, 0);

        //シールド解除
        core.sendMessageDelayed(17, enemyIndex, 10000);
    }

    private void hideEnemyShield(int enemyIndex)
    {
        //敵シールド解除

        //シールド解除
        enemyData[enemyIndex].shield = false;

        //シールド画像非表示
        startAnimationAlpha("imageViewShieldEnemy" + enemyIndex, 0.8f, 0, 500, 0);
    }

    private void showEnemyBarrier(int enemyIndex)
    {
        //敵バリア貼る

        //効果音開始
        startSe("se23", 1.0f);

        //バリア設定
        enemyData[enemyIndex].barrier = true;

        //バリア画像表示
        startAnimationAlpha("imageViewBarrierEnemy" + enemyIndex, 0, 0.8f, 500, 0);

        //バリア解除
        core.sendMessageDelayed(56, enemyIndex, 10000);
    }

    private void hideEnemyBarrier(int enemyIndex)
    {
        //敵バリア解除

        //バリア解除
        enemyData[enemyIndex].barrier = false;

        //バリア画像非表示
        startAnimationAlpha("imageViewBarrierEnemy" + enemyIndex, 0.8f, 0, 500, 0);
    }

    private void enemyAttackFireLine(int attackType, String[] commands)
    {
        //敵がファイアーライン攻撃

        //効果音設定、開始
        startSe("tcb_se_fire", 1.0f);

        if (systemData.host) {
            //ターゲット決定（0=上半分、1=下半分）
            int y1 = (int) (Math.random() * 2);
            int y2 = (int) (Math.random() * 2) + 2;
            systemData.lineY[0] = y1;
            systemData.lineY[1] = y2;

            //リアルタイム通信データをセット
            String command = "21";
            command += "=" + playerData[y1].userId;
            command += "=" + playerData[y2].userId;

            puzzleUdp.setEnemyCommand(attackType, command);

            //ダメージをセット
            core.sendMessageDelayed(5, y1, attackType, 115, 1500);
            core.sendMessageDelayed(5, y2, attackType, 115, 1500);
        }
        else {
            //ターゲット決定
            String code = commands[1];
            int index = puzzleUdp.getIndex(Integer.parseInt(code));
            systemData.lineY[0] = index;

            code = commands[2];
            index = puzzleUdp.getIndex(Integer.parseInt(code));
            systemData.lineY[1] = index;
        }

        //ライン攻撃
        for (int line = 0; line <= 9; line++) {
            core.sendMessageDelayed(57, line, line * 200);
        }
    }

    private void showFireLine(int line)
    {
        //炎ライン表示

        View tableLayout = getView("tableLayoutDanger");
        if (tableLayout == null) {
            return;
        }

        //盤面位置、サイズ
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tableLayout.getLayoutParams();
        int top = lp.topMargin;
        int size = (int)(lp.width * 0.5f);
        int fireSize = (int)(size * 0.83333f);

        //表示、位置
        for (int i = 0; i < 2; i++) {
            //ラインy
            int lineY = systemData.lineY[i];
            ImageView imageViewFire = (ImageView)getView("imageViewFireLine" + i);
            if (imageViewFire == null) {
                continue;
            }
            if (line == 9) {
                imageViewFire.setVisibility(View.INVISIBLE);
                continue;
            }

            //位置
            lp = new RelativeLayout.LayoutParams(fireSize, fireSize);
            int y = lineY * size + top;
            lp.topMargin = y;
            int x = line * fireSize;
            lp.leftMargin = x;
            imageViewFire.setLayoutParams(lp);

            if (imageViewFire.getVisibility() != View.VISIBLE) {
                imageViewFire.setVisibility(View.VISIBLE);
            }
        }
    }
    private void enemyAttackLaser()
    {
        //敵がレーザー攻撃

        //効果音開始
        startSe("tcb_se_fire", 1.0f);

        int size = (int)(systemData.displayWidth * 1.0f / 9.0f);
        int sizeR = (int)(size * 0.5f);
        int sizeD = size * 2;
        int sizeA = size * 11;
        int sizeE = (int)(sizeA * -1.0f);
        int left = (int)(systemData.displayWidth * 0.5f - sizeR);
        int top = (int)(systemData.battleHeight * 0.5f - sizeR);

        //盤面方向乱数
        if (systemData.host) {
            for (int i = 0; i < 4; i++) {
                int value = (int)(Math.random() * 2);
                core.sendMessageDelayed(21, i, value, 20, 1000);
            }
        }

        for (int i = 0; i < 8; i++) {
            //レーザー画像
            int tag = i;
            ImageView imageViewLaser = (ImageView)getView("imageViewLaser" + tag);
            if (imageViewLaser == null) {
                continue;
            }
            int imageWidth = imageViewLaser.getLayoutParams().width;
            int imageHeight = imageViewLaser.getLayoutParams().height;

            //初期x, y
            int actualX = left - sizeR;
            int actualY = top - sizeR;

            //サイズ差
            int w = (int)((sizeD - imageWidth) * 0.5f);
            int h = (int)((sizeD - imageHeight) * 0.5f);

            //移動先のx, y
            int x = actualX;
            int y = actualY;
            switch (tag) {
                case 0:
                    actualX += w;
                    x = actualX;
                    y = actualY + sizeE;
                    break;
                case 1:
                    actualX += w;
                    actualY += h;
                    x = actualX + sizeA;
                    y = actualY + sizeE;
                    break;
                case 2:
                    actualY += h;
                    x = actualX + sizeA;
                    y = actualY;
                    break;
                case 3:
                    actualX += w;
                    actualY += h;
                    x = actualX + sizeA;
                    y = actualY + sizeA;
                    break;
                case 4:
                    actualX += w;
                    x = actualX;
                    y = actualY + sizeA;
                    break;
                case 5:
                    actualX += w;
                    actualY += h;
                    x = actualX + sizeE;
                    y = actualY + sizeA;
                    break;
                case 6:
                    actualY += h;
                    x = actualX + sizeE + w;
                    y = actualY;
                    break;
                case 7:
                    actualX += w;
                    actualY += h;
                    x = actualX + sizeE;
                    y = actualY + sizeE;
                    break;
            }

            if (imageViewLaser.getVisibility() != View.VISIBLE) {
                imageViewLaser.setVisibility(View.VISIBLE);
            }
            //アニメーション
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageViewLaser,
                    PropertyValuesHolder.ofFloat("translationX", actualX, x),
                    PropertyValuesHolder.ofFloat("translationY", actualY, y));
            animator.setDuration(2000);
            animator.start();
        }
    }

    private void showEnemyAttackText(int attackType, int motionType)
    {
        //敵攻撃表示
        String text = "";

        switch (motionType) {
            case 1:
                text = "通常攻撃！";
                break;
            case 2:
                text = "連続攻撃！";
                break;
            case 3:
                text = "回復！";
                break;
            case 4:
                text = "シールド！ ダメージ軽減！";
                break;
            case 5:
                text = "バリア！ ダメージ激減！";
                break;
            case 6:
                text = "毒攻撃！ 毒ドロップ発生！";
                break;
            case 7:
                text = "暗やみ攻撃！ 全体目隠し！";
                break;
            case 8:
                text = "フリーズ攻撃！ 行動不可！";
                break;
            case 9:
                text = "火炎攻撃！ 火炎ドロップ発生！";
                break;
            case 10:
                text = "霧攻撃！\u3000部分目隠し！";
                break;
            case 11:
                text = "横ライン攻撃！ 位置ダメージ！";
                break;
            case 12:
                text = "縦ライン攻撃！ 位置ダメージ！";
                break;
            case 13:
                text = "斜めライン攻撃！ 位置ダメージ！";
                break;
            case 14:
                text = "ブレス攻撃！ 前列ダメージ！";
                break;
            case 15:
                text = "全体攻撃！";
                break;
            case 16:
                text = "吹き飛ばし攻撃！ シールド消滅！";
                break;
            case 17:
                text = "水攻撃！ 回復＆盾ドロップ消滅！";
                break;
            case 18:
                text = "降剣攻撃！ 位置ダメージ！";
                break;
            case 19:
                text = "降弾攻撃！ 位置ダメージ！";
                break;
            case 20:
                text = "レーザー攻撃！ ランダムダメージ！";
                break;
            case 21:
                text = "熱線攻撃！ 位置ダメージ！";
                break;
            case 22:
                text = "爆弾攻撃！ 位置ダメージ！";
                break;
            case 23:
                text = "光攻撃！ 後列ダメージ！";
                break;
            case 24:
                text = "魔法攻撃！ 強ダメージ！";
                break;
        }

        //攻撃表示
        setText("textViewEnemyAttack" + attackType, text);

        //攻撃表示アニメーション開始
        animatorEnemy[attackType][1].start();
    }
    private void cpuAction(int index)
    {
        //CPU行動

        //APをリセット
        playerData[index].resetAp();

        //アイテム使用確率、連鎖タイプ最大値
        int probability, probability2, maxCombo;
        //回復対象
        int targetHeal;
        //シールド対象
        int targetShield;

        if (index == 0) {
            switch (playerData[0].autoType) {
                case 1:
                    targetHeal = index;
                    probability = 20;
                    targetShield = index;
                    probability2 = 20;
                    maxCombo = 9;
                    break;
                case 2:
                    targetHeal = index;
                    probability = 50;
                    targetShield = index;
                    probability2 = 50;
                    maxCombo = 5;
                    break;
                case 3:
                    targetHeal = getHealTarget();
                    probability = 30;
                    targetShield = getShieldTarget();
                    probability2 = 30;
                    maxCombo = 6;
                    break;
                default:
                    targetHeal = index;
                    probability = 35;
                    targetShield = index;
                    probability2 = 35;
                    maxCombo = 7;
                    break;
            }
        }
        else {
            //CPU攻撃ターゲット
            playerData[index].targetEnemy = getTargetEnemy();

            targetHeal = index;
            probability = 35;
            targetShield = index;
            probability2 = 35;
            maxCombo = 7;
        }

        //連鎖数チェック
        double value = Math.random();
        int value2 = (int)(Math.random() * 4) + 1;
        playerData[index].combo = (int)(maxCombo * value) + 1 + playerData[index].comboPlus;
        //呪文ゲージセット
        playerData[index].count = playerData[index].combo * 3;
        //連鎖攻撃タイプ
        playerData[index].comboJob = value2;

        if ((int)(Math.random() * 100) < probability) {
            //回復アイテム使用
            core.sendMessageDelayed(43, targetHeal, 3, 200);

            if ((index == 0) && (targetHeal != 0)) {
                //他プレイヤーに支援
                playerData[0].supportPoint++;
            }
        }

        //シールド使用
        if ((int)(Math.random() * 100) < probability2) {
            if (playerData[targetShield].shield != 2) {
                //シールド使用
                core.sendMessageDelayed(44, targetShield, 400);

                if ((index == 0) && (targetShield != 0)) {
                    //他プレイヤーに支援
                    playerData[0].supportPoint++;
                }
            }
        }

        if (!playerData[index].freezing) {
            //攻撃
            setPlayerAttack(index);
        }
    }
    private int getTargetEnemy()
    {
        if (!enemyData[1].dead) {
            return 1;
        }
        if (!enemyData[2].dead) {
            return 2;
        }
        return 0;
    }

    private int getHealTarget()
    {
        //CPU回復ターゲット

        float rate = 1;
        int index = 0;

        for (int i = 0; i < 4; i++) {
            if (playerData[i].dead) {
                continue;
            }

            float value = playerData[i].hp * 1.0f / (playerData[i].hpMax * 1.0f);
            if (value < rate) {
                rate = value;
                index = i;
            }
        }

        return index;
    }

    private int getShieldTarget()
    {
        //CPUシールドターゲット

        int shield = 3;
        int index = 0;

        for (int i = 0; i < 4; i++) {
            if (playerData[i].dead) {
                continue;
            }

            if (playerData[i].shield < shield) {
                shield = playerData[i].shield;
                index = i;
            }
        }

        return index;
    }

    private boolean isUseCpuHealItem()
    {
        //CPU回復アイテム使用

        if (playerData[0].itemCount == 0) {
            //アイテムなし
            return false;
        }

        int size = systemData.indexes1.size();
        if (size <= 3 ) {
            //プレイヤーが減って来た場合
            if ((size <= 2) && playerData[0].checkItemCode("item0_2s")) {
                //大回復
                useItemAuto(6);
                return true;
            }

            //死亡対象
            int deadTarget = getDeadTarget();
            if (playerData[0].checkItemCode("item0_2w") && (deadTarget != 10)) {
                //死亡対象に使用
                updateTargetAuto(deadTarget);
                useItemAuto(5);
                return true;
            }
        }

        boolean useAllRecv = isUseCpuHealItem2(systemData.indexes1);

        if (playerData[0].checkItemCode("item0_7s") && useAllRecv) {
            //全体回復
            useItemAuto(4);
            return true;
        }

        if (playerData[0].checkItemCode("item0_1s") && useAllRecv) {
            //全体小回復
            useItemAuto(2);
            return true;
        }

        int target = getHealTarget(systemData.indexes1);
        if (playerData[0].checkItemCode("item0_1w") && (target != 10)) {
            //回復対象に使用
            updateTargetAuto(target);
            useItemAuto(1);
            return true;
        }

        return false;
    }

    private boolean isUseCpuHealItem2(ArrayList<Integer> indexes)
    {
        //回復発動チェック
        int size = systemData.indexes1.size();
        int maxHp = 0;
        int nowHp = 0;
        int index;
        for (int i = 0; i < size; i++) {
            index = systemData.indexes1.get(i);
            maxHp += playerData[index].hpMax;
            nowHp += playerData[index].hp;
        }

        double value = maxHp;
        value *= 0.5;
        return (nowHp < value);
    }

    private int getHealTarget(ArrayList<Integer> indexes)
    {
        int size = systemData.indexes1.size();
        int index = 10;
        float rate = 1;
        int playerIndex;
        for (int i = 0; i < size; i++) {
            playerIndex = systemData.indexes1.get(i);
            float value = playerData[playerIndex].hp * 1.0f / (playerData[playerIndex].hpMax * 1.0f);
            if ((value < 0.5) && (value < rate)) {
                index = playerIndex;
                rate = value;
            }
        }
        return index;
    }

    private int getDeadTarget()
    {
        int start = (int)(Math.random() * 4);
        int end = start + 4;
        int index;
        for (int i = start; i < end; i++) {
            if (i >= 4) {
                index = i - 4;
            }
            else {
                index = i;
            }
            if (playerData[index].dead && puzzleUdp.playerData[index].connect) {
                return index;
            }
        }
        return 10;
    }

    private boolean isUseCpuEtcItem()
    {
        //CPUその他アイテム使用

        if (playerData[0].itemCount == 0) {
            //アイテムなし
            return false;
        }

        //ランダムに使用
        int r = (int)(Math.random() * 100);
        if (r < 10) {
            String code = "0";
            for (int i = 0; i < 5; i++) {
                code = playerData[0].itemCodes[i];
                if (!code.equals("0")) {
                    //使用
                    break;
                }
            }
            int itemId = puzzleItem.itemCodeToId(code);
            if (itemId <= 6) {
                return false;
            }
            useItemAuto(itemId);
            return true;
        }

        return false;
    }
    private void useItemAuto(int id)
    {
        //アイテム使用
        systemData.itemLock = true;

        int itemId;
        int index = 0;

        for (int i = 0; i < 5; i++) {
            String code = playerData[0].itemCodes[i];
            itemId = puzzleItem.itemCodeToId(code);
            if (itemId == id) {
                index = i;
                break;
            }
        }

        core.sendMessage(300, index);
    }

    @Override
    public void setPlayerConnect()
    {
        //プレイヤー接続

        core.sendMessage(65);
    }
    private void setPlayerConnectAfter()
    {
        //アクティビティ開始後接続

        for (int i = 1; i < 4; i++) {
            if (puzzleUdp != null) {
                if (puzzleUdp.getRecvStart(i)) {
                    if (gameStart != null) {
                        gameStart.setPlayerConnect(i);
                    }
                }
            }
        }
    }
			// 連鎖時の残り時間

	// ファイナルコマンド
	private String getFinishCommand() {
		StringBuilder s = new StringBuilder(128);

		s.append(20).append("=").append(1);

		s.append("=").append(puzzleMvp.fiId);
		s.append("=").append(puzzleMvp.tdId);
		s.append("=").append(puzzleMvp.spId);
		s.append("=").append(puzzleMvp.uiId);

		return s.toString();
	}

	// プレイヤーアタック
	private String getAttackCommand(int playerNum) {
		StringBuilder s = new StringBuilder(64);

		s.append(1);
		s.append("=").append(playerData[playerNum].combo);
		s.append("=").append(playerData[playerNum].comboJob);
		s.append("=").append(playerData[playerNum].attack);

		s.append("=").append(playerData[playerNum].targetEnemy);

		return s.toString();
	}

	@Override
	public void recvStart() {
		setOnlineCount();
	}

	// PLAYER HP
	@Override
	public void recvPlayerHp(int playerNum, int hp) {
		if (hp == playerData[playerNum].hp) return;

		core.sendMessage(1004, playerNum, hp);
	}

	private void recvPlayerHpAfter(int playerNum, int hp) {
		if (hp < playerData[playerNum].hp) {

			int hpDamage = playerData[playerNum].hp - hp;
			showPlayerDamage(playerNum, hpDamage);

		} else if (hp > playerData[playerNum].hp) {

			int hpHeal = hp - playerData[playerNum].hp;
			showPlayerHeal(playerNum, hpHeal);

		}
	}

	// PLAYER COMMAND
	@Override
	public void recvPlayerCommand(int playerNum, String cmd) {
		core.sendMessage(1001, playerNum, cmd);
	}

	private void recvPlayerCommandAfter(int playerNum, String cmd) {
		if (cmd == null || cmd.isEmpty()) return;

		try {
			String[] tokens = cmd.split("=", -1);

			switch (Integer.parseInt(tokens[0])) {
			case 1: recvPlayerAttack(playerNum, tokens); break;			// コンボ攻撃
			case 2: recvPlayerHeal(playerNum, Integer.parseInt(tokens[2]), Integer.parseInt(tokens[1])); break; // ヒール
			case 3: recvPlayerShield(playerNum, Integer.parseInt(tokens[2]), Integer.parseInt(tokens[1])); break; // シールド
			case 4: recvPlayerPosition(playerNum, Integer.parseInt(tokens[1])); break; // ポジション
			case 5: recvPlayerMessage(playerNum, tokens[1]); break;		// メッセージ表示
			case 6: recvPlayerItem(playerNum, tokens); break;			// アイテム
			case 8:// 攻撃は避けた、ダメージもない
				showPlayerFend(playerNum);
				break;
			case 9:// 攻撃は直撃した、ダメージはある
			case 11:
				if (systemData.host)
					showPlayerDamage(playerNum, Integer.parseInt(tokens[1]));
				break;
			case 10:
				showPlayerFreeze(playerNum);
				core.sendMessageDelayed(16, playerNum, 1500 * 4 + 4000);
				break;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			Util.log("PuzzleBoss: recvPlayerCommand: " + cmd);
		}
	}

	// ENEMY HP
	@Override
	public void recvEnemyHp(int enemyNum, int hp) {
		if (hp == enemyData[enemyNum].hp) return;

		enemyData[enemyNum].hp = hp;
		puzzleUdp.enemyData[enemyNum].hp = enemyData[enemyNum].hp;

		core.sendMessage(15, enemyNum, 0);
	}

	// ENEMY COMMAND
	@Override
	public void recvEnemyCommand(int enemyNum, String cmd) {
		core.sendMessage(1002, enemyNum, cmd);
	}

	private void recvEnemyCommandAfter(int enemyNum, String cmd) {
		if (cmd == null || cmd.isEmpty()) return;

		boolean enemyMotion = false;

		try {
			String[] tokens = cmd.split("=", -1);

			int attack = Integer.parseInt(tokens[0]);

			if (attack == 999) return;

			core.sendMessage(38, enemyNum, attack);

			switch (attack) {
			case 1: // 移動
				int targetPlayer = puzzleUdp.getIndex(Integer.parseInt(tokens[1]));
				showEnemyMove(enemyNum, targetPlayer);

				core.sendMessageDelayed(51, enemyNum, 200);

				break;
			case 2:
				core.sendMessageDelayed(51, enemyNum, 750);
				enemyMotion = true;

				break;
			case 3: // 回復
				showEnemyHeal(0);

				break;
			case 4: // シールド
				showEnemyShield(enemyNum);

				break;
			case 5: // シェル
				showEnemyBarrier(enemyNum);

				break;
			case 6:
				enemyAttackRandom(6);
				enemyMotion = true;
				break;
			case 7:
				enemyAttackDarkness();
				enemyMotion = true;
				break;
			case 8:
			case 11:
			case 12:
			case 13:
			case 15:
			case 19:
				recvEnemyAttackAll(enemyNum, attack, tokens[1], tokens[2]);
				break;
			case 9:
				enemyAttackRandom(7);
				enemyMotion = true;
				break;
			case 10:
				enemyAttackFog();
				enemyMotion = true;
				break;
			case 14:
				showAnimationBless();
				enemyMotion = true;
				break;
			case 16:
				enemyAttackCharge(enemyNum);
				enemyMotion = true;
				break;
			case 17:
				enemyAttackWater();
				enemyMotion = true;
				break;
			case 18:
				setEnemySword(0, Integer.parseInt(tokens[1]));
				enemyMotion = true;
				break;
			case 20:
				enemyAttackLaser();
				enemyMotion = true;
				break;
			case 21:
				enemyAttackFireLine(enemyNum, tokens);
				enemyMotion = true;

				break;
			case 22:
				enemyAttackBomb();
				enemyMotion = true;
				break;
			case 23:
				enemyAttackLight(enemyNum);

				enemyMotion = true;

				break;
			case 24:
				enemyAttackMagic(enemyNum);

				enemyMotion = true;

				break;
			default:
				enemyMotion = true;
				break;
			}

			if (enemyMotion) {
				core.sendMessage(51, enemyNum);
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
			Util.log("PuzzleBoss: recvEnemyCommand: " + cmd);
		}
	}

	// SYSTEM COMMAND
	@Override
	public void recvSystemCommand(int playerNum, String cmd) {
		core.sendMessage(1003, cmd);
	}

	private void recvSystemCommandAfter(String cmd) {
		if (cmd == null || cmd.isEmpty()) return;

		try {
			String[] tokens = cmd.split("=", -1);

			switch (Integer.parseInt(tokens[0])) {
			case 1: recvPlayerComboIndex(tokens[1], tokens[2]); break;	// プレイヤーのコンボ順
			case 2: // コンボ連鎖数
				int index2 = puzzleUdp.getIndex(Integer.parseInt(tokens[3]));

				playerData[index2].comboChain = Integer.parseInt(tokens[1]);
				playerData[index2].comboJob = Integer.parseInt(tokens[2]);

				showTextViewChain();

				break;
			case 5: systemData.comboBreak1 = Integer.parseInt(tokens[1]); // コンボを切らさない時間
				progressViewBreak.setProgressVertical(systemData.comboBreak1);	// 残り時間
				break;
			case 6:
				showComboBreak(Integer.parseInt(tokens[1])); break;
			case 3: // 連鎖成功
				core.sendMessage(64);
				String[] cha = getComboChainText(tokens[1]);
				systemData.attack = Integer.parseInt(tokens[2]);	// 与えるダメージ
				core.sendMessage(30, cha[0]);
				core.sendMessage(45, cha[1]);

				core.sendMessageDelayed(37, 0, 5, 1800);
				break;
			case 4: // 連鎖失敗
				core.sendMessage(64);
				core.sendMessage(35, getString("combination_failure"));
				break;
			case 20: // FINAL COMMAND
				recvResultData(tokens);
				break;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			Util.log("PuzzleBoss: recvSystemCommand: " + cmd);
		}
	}

	// 試合結果データ受信
	private void recvResultData(String[] tokens) {
		if (puzzleUdp.recvFinish) return;
		Util.log("PuzzleBoss: recvResultData()");

		puzzleUdp.recvFinish = true;

		puzzleMvp = new PuzzleMvp(this);
		puzzleMvp.setPlayerData(getMvpPlayerData());

		puzzleMvp.fiId = tokens[2];
		puzzleMvp.tdId = tokens[3];
		puzzleMvp.spId = tokens[4];
		puzzleMvp.uiId = tokens[5];

		core.sendMessage(105, 1);
	}

	// プレイヤーアタック
	private void recvPlayerAttack(int playerNum, String[] tokens) {
		if (playerData[playerNum].dead) return;

		//cmd = 1 combo comboJob attack targetEnemy
		int combo = Integer.parseInt(tokens[1]);
		int comboJob = Integer.parseInt(tokens[2]);
		int attack = Integer.parseInt(tokens[3]);
		int targetEnemy = Integer.parseInt(tokens[4]);

		playerData[playerNum].attack = attack;
		playerData[playerNum].targetEnemy = targetEnemy;

		showPlayerAttack(playerNum);

		// HOST チェイン処理
		if (systemData.host && attack != 0) {
			playerData[playerNum].combo = combo;
			playerData[playerNum].comboJob = comboJob;
			setComboChain(playerNum);
		}
	}

	// プレイヤーアイテム使用
	private void recvPlayerItem(int playerNum, String[] tokens) {
		int useItem = puzzleItem.itemCodeToId(tokens[1]); // アイテム種
		int player = puzzleUdp.getIndex(Integer.parseInt(tokens[2])); // ターゲット プレイヤー
		int enemy = Integer.parseInt(tokens[3]); // ターゲット 敵

		playerData[playerNum].resetItemCode(tokens[1]);

		useItem(playerNum, player, enemy, useItem);
	}

	// プレイヤーヒール
	private void recvPlayerHeal(int playerNum, int targetUserId, int heal) {
		startSe("se54", 0.6f);

		int player = puzzleUdp.getIndex(targetUserId);

		if (systemData.host) {
			showPlayerHeal(player, heal);
		}

		if (playerNum != player) {
			playerData[playerNum].supportPoint++;
		}
	}

	// プレイヤーシールド
	@Override
	public void recvPlayerShield(int playerNum, int shield) {
		if (shield == playerData[playerNum].shield) return;

		core.sendMessage(67, playerNum, shield);
	}

	private void recvPlayerShield(int playerNum, int targetUserId, int value) {
		startSe("se23", 1.0f);

		int player = puzzleUdp.getIndex(targetUserId);

		if (systemData.host) {
			setPlayerShield(player, playerData[player].shield + value);
		}

		if (playerNum != player) {
			playerData[playerNum].supportPoint++;
		}
	}

	// プレイヤーメッセージ
	private void recvPlayerMessage(int playerNum, String message) {
		core.sendMessage(12, playerNum, getString("battle_message" + message));
	}

	// プレイヤーポジション
	private void recvPlayerPosition(int playerNum, int position) {
		if (playerData[playerNum].position == position) return;

		playerData[playerNum].position = position;

		setPlayerView(playerNum);

		startSe("se71", 0.5f);
	}


	// プレイヤーのコンボ順
	private void recvPlayerComboIndex(String targetUserIds, String comboIndexes) {
		String[] userIds = targetUserIds.split(",", -1);
		String[] indexes = comboIndexes.split(",", -1);

		for (int i = 0; i < 4; i++) {
			int player = puzzleUdp.getIndex(Integer.parseInt(userIds[i]));
			int index = Integer.parseInt(indexes[i]);

			playerData[player].comboIndex = index;

			// The chain icon and the order text both go to the mapped player index.
			if (index == 0) {
				setVisibility("imageViewChainPlayer" + player, View.VISIBLE);
			} else {
				setVisibility("imageViewChainPlayer" + player, View.INVISIBLE);
			}

			// 10 は順番なし
			if (index == 10) {
				setText("textViewComboIndexPlayer" + player, "", -1);
			} else {
				setText("textViewComboIndexPlayer" + player, String.valueOf(playerData[player].comboIndex + 1), -1);
			}
		}
	}

	// 敵の全体攻撃 対象プレイヤーごとにダメージを通知
	private void recvEnemyAttackAll(int enemyNum, final int attackCommand, String targetUserIds, String damages) {
		int anime = 7;

		if (attackCommand == 8) {
			anime = 23;
		}

		core.sendMessageDelayed(anime, enemyNum, 1500);

		String[] userIds = targetUserIds.split(",", -1);
		String[] attacks = damages.split(",", -1);

		int size = userIds.length;

		for (int i = 0; i < size; i++) {
			int player = puzzleUdp.getIndex(Integer.parseInt(userIds[i]));
			int attack = Integer.parseInt(attacks[i]);

			core.sendMessage(59, player, attack);
		}
	}

	// リザルトダイアログ表示
	private void showDialogResult() {
		if (systemData.gold == 0 && systemData.exp == 0) {
			showMessageView(true);
			return;
		}

		Util.log("PuzzleBoss: showDialogResult()");

		Resources r = getResources();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(r.getString(getId("gold_exp_result_message", "string"), systemData.gold, systemData.exp));
		builder.setCancelable(false);
		builder.setPositiveButton(r.getString(getId("ok", "string")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showMessageView(true);
			}
		});
		builder.show();
	}

	// アイテム 非表示
	public void onClickHideItemView(View view) {
		if (systemData == null) return;

		if (systemData.showItemView) {
			showItemView(false);
		} else if (systemData.showChatView) {
			showMessageView(false);
		}
	}

	// アイテム 表示
	public void onClickShowItemView(View view) {
		if (systemData == null || !existPlayerData(0) || !systemData.start || systemData.finish || playerData[0].dead) return;

		startSe11();
		showItemView(!systemData.showItemView);
	}

	// アイテム 表示切替
	private void showItemView(boolean show) {
		if (show) {
			// メッセージは非表示
			showMessageView(false);
			startAnimationTranslate("frameLayoutBattleItem", true);
		} else if (systemData.showItemView) {
			startAnimationTranslate("frameLayoutBattleItem", false);
		}
		systemData.showItemView = show;
	}

	// メッセージ 表示
	public void onClickShowMessageView(View view) {
		if (systemData == null) return;

		startSe11();
		showMessageView(!systemData.showChatView);
	}

	// メッセージ 表示切替
	private void showMessageView(boolean show) {
		if (show) {
			// アイテムは非表示
			showItemView(false);
			startAnimationTranslate("frameLayoutBattleMessage", true);
		} else if (systemData.showChatView) {
			startAnimationTranslate("frameLayoutBattleMessage", false);
		}
		systemData.showChatView = show;
	}

	// メッセージ 送信
	public void onClickSendBattleMessage(View view) {
		if (view == null || !existPlayerData(0)) return;

		String s = getResources().getResourceEntryName(view.getId());
		s = Util.getClipString(s, "textViewBattleMessage(.+)");

		puzzleUdp.setPlayerCommand(0, "5=" + s);
		core.sendMessage(12, 0, getString("battle_message" + s));

		showMessageView(false);
	}

	// 送信メッセージ表示
	private void showBattleMessage(int playerNum, String message) {
		startSe("se21", 1.0f);

		setText("textViewBattleMessage" + playerNum, message);
		startAnimationAlpha("textViewBattleMessage" + playerNum, 1.0f, 0.0f, 4000L, 0L);
	}


	// プレイヤーを攻撃した時のse
	private int getAttackSe(int attack) {
		switch (attack) {
		case 1: return getId("se24", "raw");
		case 2: return getId("se25", "raw");
		case 3: return getId("se26", "raw");
		case 4: return getId("se27", "raw");
		case 5: return getId("se29", "raw");

		case 6: return getId("se30", "raw");
		case 7: return getId("se31", "raw");

		case 8: return getId("se32", "raw");
		case 9: return getId("se33", "raw");
		case 10: return getId("se34", "raw");
		case 11: return getId("se35", "raw");
		case 12: return getId("se36", "raw");
		case 13: return getId("se37", "raw");
		case 14: return getId("se38", "raw");
		case 15: return getId("se39", "raw");
		case 16: return getId("se40", "raw");
		case 17: return getId("se41", "raw");

		case 18: return getId("se43", "raw");
		case 19: return getId("se44", "raw");
		case 20: return getId("se45", "raw");
		case 21: return getId("se46", "raw");
		case 22: return getId("se48", "raw");

		case 23: return getId("se47", "raw");

		default: return getId("pzb_enemy_damage", "raw");
		}
	}

	// 使用アイテムクリック処理
	public void onClickUseItem(View view) {
		if (view == null || systemData == null || !existPlayerData(0)) return;
		if (systemData.finish || systemData.itemLock || playerData[0].dead) return;

		// 連打を阻止
		systemData.itemLock = true;

		int id = view.getId();

		int item1 = getId("imageViewItem1", "id");
		int item2 = getId("imageViewItem2", "id");
		int item3 = getId("imageViewItem3", "id");
		int item4 = getId("imageViewItem4", "id");
		int item5 = getId("imageViewItem5", "id");

		int index = 0;

		if (id == item1) {
			index = 0;
		} else if (id == item2) {
			index = 1;
		} else if (id == item3) {
			index = 2;
		} else if (id == item4) {
			index = 3;
		} else if (id == item5) {
			index = 4;
		}

		core.sendMessage(300, index);
	}

	// アイテム使用送信
	private void sendDataItem(int index) {
		String itemCode = playerData[0].itemCodes[index];
		int itemId = puzzleItem.itemCodeToId(itemCode);

		boolean use = canUseItem(playerData[0].targetPlayer, playerData[0].targetEnemy, itemId);

		if (!use) {
			startSe("se10", 1.0f);
			systemData.itemLock = false;
			startAnimationAlpha("textViewUseItemError", 1.0f, 0.0f, 2000L, 0L);
		} else {
			if (getVisibility("imageViewEndButton") == View.VISIBLE) return;

			systemData.itemIndex = index;
			puzzleItem.sendDataUseItem(playerData[0].userId, itemCode);

			core.sendMessageDelayed(303, 2000);
		}
	}

	// アイテムを使用できるか
	private boolean canUseItem(int targetPlayer, int targetEnemy, int item) {
		int i;
		boolean use = false;

		switch (item) {
		case 1:
			// 対象が生きていて HPが満タンでないかを調べる
			use = !playerData[targetPlayer].dead
					&& playerData[targetPlayer].hp != playerData[targetPlayer].hpMax;

			break;
		case 2:
		case 3:
		case 4:

			// 回復を必要としている人がいないか
			for (i = 0; i < 4; i++) {
				if (!playerData[i].dead
						&& playerData[i].hp != playerData[i].hpMax) {
					use = true;
					break;
				}
			}

			break;
		case 5:
			use = puzzleUdp.playerData[targetPlayer].connect
					&& (playerData[targetPlayer].dead
					|| playerData[targetPlayer].reraise != 1
					&& playerData[targetPlayer].reraise != 2);
			break;
		case 6:
			// リレイズ可能なプレイヤーがいないか
			for (i = 0; i < 4; i++) {
				if (puzzleUdp.playerData[i].connect) {
					if (playerData[i].dead
							|| playerData[i].reraise != 2) {
						use = true;
					}
				}
			}

			break;
		case 7:
			// ダメージアップ可能か
			use = !playerData[targetPlayer].dead
					&& playerData[targetPlayer].damageUp == 0;
			break;
		case 8:
			// ダメージアップ可能なプレイヤーがいないか
			for (i = 0; i < 4; i++) {
				if (!playerData[i].dead) {
					if (playerData[i].damageUp != 2) {
						use = true;
					}
				}
			}
			break;
		case 9:
			// コンボプラス可能か
			use = !playerData[targetPlayer].dead
					&& playerData[targetPlayer].comboPlus == 0;
			break;
		case 10:
			// コンボプラス可能なプレイヤーがいないか
			for (i = 0; i < 4; i++) {
				if (!playerData[i].dead) {
					if (playerData[i].comboPlus != 3) {
						use = true;
					}
				}
			}
			break;
		case 11:
		case 12:
		case 19:
		case 20:
			// 常に使用可能
			use = true;
			break;
		case 13:
			// 毒を与えられる敵か
			use = enemyData[targetEnemy].poison == 0;
			break;
		case 14:
			// 毒を与えられる敵がいるか
			for (i = 0; i < 3; i++) {
				if (!enemyData[i].dead && enemyData[i].poison != 2) {
					use = true;
				}
			}

			break;
		case 15:
			// 深淵を与えられる敵か
			use = enemyData[targetEnemy].darkness == 0;
			break;
		case 16:
			// 深淵を与えられる敵がいるか
			for (i = 0; i < 3; i++) {
				if (!enemyData[i].dead && enemyData[i].darkness != 2) {
					use = true;
				}
			}

			break;
		case 17:
			// 呪いを与えられる敵か
			use = enemyData[targetEnemy].damageDown == 0;
			break;
		case 18:
			// 呪いを与えられる敵がいるか
			for (i = 0; i < 3; i++) {
				if (!enemyData[i].dead && enemyData[i].damageDown != 2) {
					use = true;
				}
			}

			break;
		default: break;
		}

		return use;
	}

	// アイテム使用応答
	@Override
	public void recvDataItem(String cmd) {
		if (!cmd.startsWith(":ok,")) return;
		if (getVisibility("imageViewEndButton") == View.VISIBLE) return;

		useItem(systemData.itemIndex);
	}

	// アイテム使用
	private void useItem(int index) {
		setUseItemCommand(index);

		// アイテム画像変更
		setImageResource("imageViewItem" + (index + 1), "battle_item_black");

		systemData.itemLock = false;
	}

	// 使用アイテムコマンドセット
	private void setUseItemCommand(int index) {
		int player = playerData[0].targetPlayer;
		int enemy = playerData[0].targetEnemy;
		String itemCode = playerData[0].itemCodes[index];
		int useItem = puzzleItem.itemCodeToId(itemCode);

		puzzleUdp.setPlayerCommand(0, "6=" + itemCode + "=" + playerData[player].userId + "=" + enemy);

		playerData[0].resetItemCode(itemCode);

		useItem(0, player, enemy, useItem);
	}

    /**
     * アイテム使用
     *
     * @param index       使用したプレイヤーインデックス
     * @param targetIndex 対象プレイヤーインデックス
     * @param enemyIndex  対象カエルモンインデックス
     * @param itemId      アイテムID
     */
    private void useItem(int index, int targetIndex, int enemyIndex, int itemId) {

        //アイテムポイント加算
        int point = (itemId % 2 == 0) ?
                systemData.itemPointS : systemData.itemPointW;
        playerData[index].itemPoint += point;

        String viewId = "";
        String targetIds = "";
        String soundId = "";
        int i;
        switch (itemId) {
            case 1:
            case 2:
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_heal";
                soundId = "se54";
                break;
            case 3:
            case 4:
                //暗闇・霧を解除
                hidePlayerDarkness();
                hidePlayerFog();
                //毒ドロップがあれば解除
                if (mainView.getDropsCount(6) > 0 || mainView.getDropsCount(7) > 0) {
                    mainView.changeDropsPoisonBreak();
                    mainView.drawCanvas();
                }
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_cure";
                soundId = "se54";
                break;
            case 5:
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_resurrect1";
                soundId = "se47";
                break;
            case 6:
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_resurrect2";
                soundId = "se47";
                break;

            case 7:
                playerData[targetIndex].damageUp = 1;
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_damage_plus";
                soundId = "se29";
                break;
            case 8:
                //全員アップ
                for (i = 0; i < 4; i++) {
                    //死んでいたら対象外
                    if (playerData[i].dead) continue;
                    //ダメージアップ状態なら上書きしない
                    if (playerData[i].damageUp == 2) continue;

                    playerData[i].damageUp = 2;
                    //演出
                    setUseItemVisible(i, enemyIndex, itemId, true);
                }
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_damage_plus";
                soundId = "se29";
                break;

            case 9:
                playerData[targetIndex].comboPlus = 1;
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_combo_plus";
                soundId = "se29";
                //自分が対象ならコンボプラスを反映
                if (targetIndex == 0) {
                    mainView.setComboPlus(playerData[targetIndex].comboPlus);
                }

                break;
            case 10:
                for (i = 0; i < 4; i++) {
                    //死んでいたら対象外
                    if (playerData[i].dead) continue;
                    //コンボアップ状態なら上書きしない
                    if (playerData[i].comboPlus == 3) continue;

                    playerData[i].comboPlus = 3;
                    //演出
                    setUseItemVisible(i, enemyIndex, itemId, true);
                }
                //自分のコンボプラスを反映
                mainView.setComboPlus(playerData[0].comboPlus);
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_combo_plus";
                soundId = "se29";
                break;

            case 11:
            case 12:
                //ドロップ変更
                mainView.changeDropsAll();
                mainView.drawCanvas();
                viewId = "imageViewEffectItemPlayerCenter";
                targetIds = "effect_change";
                soundId = "se31";
                targetIndex = index;
                break;

            case 13:
                enemyData[enemyIndex].poison = 1;
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_poison";
                soundId = "se104";
                break;
            case 14:
                for (i = 0; i < 3; i++) {
                    //死んでいたら対象外
                    if (enemyData[i].dead) continue;
                    //毒状態なら上書きしない
                    if (enemyData[i].poison == 2) continue;

                    enemyData[i].poison = 2;
                    //演出
                    setUseItemVisible(0, i, itemId, true);
                    //一定時間後に解除
                    core.sendMessageDelayed(302,
                            0, i, itemId,
                            40000);
                }
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_poison";
                soundId = "se104";
                break;
            case 15:
                enemyData[enemyIndex].darkness = 1;
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_sleep";
                soundId = "se104";
                break;
            case 16:
                for (i = 0; i < 3; i++) {
                    //死んでいたら対象外
                    if (enemyData[i].dead) continue;
                    //混乱状態なら上書きしない
                    if (enemyData[i].darkness == 2) continue;

                    enemyData[i].darkness = 2;
                    //演出
                    setUseItemVisible(0, i, itemId, true);
                }
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_sleep";
                soundId = "se104";
                break;
            case 17:
                enemyData[enemyIndex].damageDown = 1;
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_slow";
                soundId = "se104";
                break;
            case 18:
                for (i = 0; i < 3; i++) {
                    //死んでいたら対象外
                    if (enemyData[i].dead) continue;
                    //スロウ状態なら上書きしない
                    if (enemyData[i].damageDown == 2) continue;

                    enemyData[i].damageDown = 2;
                    //演出
                    setUseItemVisible(0, i, itemId, true);
                }
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_slow";
                soundId = "se104";
                break;

            case 19:
                playerData[index].attack = (int) (enemyData[enemyIndex].hpMax * 0.15f);
                showEnemyDamage(enemyIndex, index);
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_thunder1";
                soundId = "se109";
                break;
            case 20:
                for (i = 0; i < 3; i++) {
                    //死んでいたら対象外
                    if (enemyData[i].dead) continue;
                    playerData[index].attack = (int) (enemyData[i].hpMax * 0.4f);
                    showEnemyDamage(i, index);
                }
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_thunder2";
                soundId = "se109";
                break;
            default:
                viewId = "imageViewEffectItemPlayer";
                break;
        }

        //個別解除設定のアイテムを使った場合
        if (itemId == 7 ||
                itemId == 9 ||
                itemId == 13 ||
                itemId == 15 ||
                itemId == 17) {

            //敵対象の場合はプレイヤー側インデックスを0にする
            if (itemId >= 13) {
                targetIndex = 0;
            }
            setUseItemVisible(targetIndex, enemyIndex, itemId, true);
            //一定時間後に解除
            core.sendMessageDelayed(302,
                    targetIndex, enemyIndex, itemId,
                    40000);
        }

        setBackgroundResource(viewId, targetIds);
        startAnimation(viewId, true);
        //偶数IDのアイテムは演出を表示
        if (itemId % 2 == 0) {
            showAnimationItem();
        }
        startSe(soundId, 1.0f);
        showItemMessage(index, itemId);

        //HOSTの処理
        if (systemData.host) {
            useItemHost(itemId, targetIndex, index);
        }
    }

    private void playerHealItem(int index, float parameter) {

        int hp = (int) (playerData[index].hpMax * parameter);
        showPlayerHeal(index, hp);
    }

    private void useItemHost(int itemId, int index, int selfIndex) {

        int i;
        switch (itemId) {
            case 1:
                playerHealItem(index, 0.50f);
                break;
            case 2:
            case 3:
            case 4:
                for (i = 0; i < 4; i++) {
                    playerHealItem(i, 1.00f);
                }
                break;
            case 5:
                //未接続の場合
                if (!puzzleUdp.playerData[index].connect) {
                    break;
                }
                //通常蘇生
                if (!playerData[index].dead) {
                    //既に蘇生状態になっている場合は処理をとばす
                    if (playerData[index].reraise == 1 ||
                            playerData[index].reraise == 2) {
                        break;
                    }
                    setPlayerReraise(index, 1);//通常蘇生
                } else {
                    //確率で蘇生しない
                    if ((int) (Math.random() * 2.0) == 0) {
                        setPlayerReraise(index, -1);//蘇生しない
                    } else {
                        setPlayerReraise(index, 3);//死んでいたら蘇生(HP50%)
                        playerHealItem(index, 0.5f);//HP回復
                    }
                }
                break;
            case 6:
                for (i = 0; i < 4; i++) {
                    //未接続の場合は飛ばす
                    if (!puzzleUdp.playerData[i].connect) {
                        continue;
                    }
                    //全体蘇生
                    if (!playerData[i].dead) {
                        //既に全体蘇生になっている場合は処理をとばす
                        if (playerData[i].reraise == 2) {
                            continue;
                        }
                        setPlayerReraise(i, 2);//全体蘇生
                    } else {
                        setPlayerReraise(i, 4);//死んでいたら蘇生(HP100%)
                        playerHealItem(i, 1.0f);//HP回復
                    }
                }
                break;
        }
    }

    private void useItemBreak(int index, int enemyIndex) {
        useItemBreak(index, enemyIndex, 7);
        useItemBreak(index, enemyIndex, 9);
    }

    private void useItemBreak(int index, int enemyIndex, int itemId) {

        switch (itemId) {
            case 7:
            case 8:
                //死んでいない場合全体ダメージアップの場合はパス
                if (!playerData[index].dead &&
                        playerData[index].damageUp == 2) {
                    return;
                }
                //攻撃力アップ解除
                playerData[index].damageUp = 0;
                break;
            case 9:
            case 10:
                //死んでいない場合全体コンボプラスの場合はパス
                if (!playerData[index].dead &&
                        playerData[index].comboPlus == 3) {
                    return;
                }
                //コンボプラス無し
                playerData[index].comboPlus = 0;
                //コンボプラス表示を解除
                if (playerData[0].targetPlayer == 0) {
                    mainView.setComboPlus(0);
                }
                break;
            case 13:
            case 14:
                //死んでいない場合かつ全体の場合はパス
                if (!enemyData[enemyIndex].dead &&
                        enemyData[enemyIndex].poison == 2 &&
                        itemId == 13) {
                    return;
                }
                enemyData[enemyIndex].poison = 0;
                break;
            case 15:
            case 16:
                //死んでいない場合全体混乱の場合はパス
                if (!enemyData[enemyIndex].dead &&
                        enemyData[enemyIndex].darkness == 2) {
                    return;
                }
                enemyData[enemyIndex].darkness = 0;
                break;
            case 17:
            case 18:
                //死んでいない場合全体スロウの場合はパス
                if (!enemyData[enemyIndex].dead &&
                        enemyData[enemyIndex].damageDown == 2) {
                    return;
                }
                enemyData[enemyIndex].damageDown = 0;
                break;
        }

        //エフェクトを消す
        setUseItemVisible(index, enemyIndex, itemId, false);
    }

    private void setUseItemVisible(int index, int enemyIndex, int itemId, boolean flag) {

        String insViewId = itemId <= 10 ?
                "imageViewStatePlayer" + index : "imageViewStateEnemy" + enemyIndex;
        String imageId = "";
        int stateId = 0;
        switch (itemId) {
            case 5:
            case 6:
                stateId = 0;
                imageId = "rev";
                break;
            case 7:
            case 8:
                stateId = 2;
                imageId = "kyuso";
                break;
            case 9:
            case 10:
                stateId = 1;
                imageId = "up";
                break;

            case 13:
            case 14:
                stateId = 0;
                imageId = "poison";
                break;
            case 15:
            case 16:
                stateId = 1;
                imageId = "dark";
                break;
            case 17:
            case 18:
                stateId = 2;
                imageId = "down";
                break;
        }

        String viewId = insViewId + "_" + stateId;
        int visibility = flag ? View.VISIBLE : View.GONE;
        int parameter = itemId % 2 == 0 ? 2 : 1;
        setImageResource(viewId, "icon_" + imageId + parameter);
        setVisibility(viewId, visibility);
    }

    /* ---------------------------------------
     * AutoMode
     +---------------------------------------*/

    public void onClickSwitchAutoMode(View v) {

        //効果音
        if (v != null) {
            startSe11();
        }
        //基礎チェック
        if (systemData == null || !existPlayerData(0)) return;
        //条件チェック
        if (!systemData.start || systemData.finish || (v != null && playerData[0].dead)) {
            return;
        }

        if (systemData.autoMode) {
            systemData.autoMode = false;
            //表示切り替え
            setVisibility("mainView", View.VISIBLE);
            setVisibility("linearLayoutAuto", View.INVISIBLE);
        } else {
            systemData.autoMode = true;
            //表示切り替え
            setVisibility("mainView", View.INVISIBLE);
            setVisibility("linearLayoutAuto", View.VISIBLE);
        }
        playerData[0].resetAp();
        if (progressViewAuto != null) {
            progressViewAuto.setProgress(0, 0);
        }
    }

    public void onClickAutoItemOn(View v) {

        //基礎チェック
        if (systemData == null) return;
        startSe11();
        systemData.autoItem = true;
        setImageResource("imageViewAutoItem", "button_olb_auto_item_on");
    }

    public void onClickAutoItemOff(View v) {

        //基礎チェック
        if (systemData == null) return;
        startSe11();
        systemData.autoItem = false;
        setImageResource("imageViewAutoItem", "button_olb_auto_item_off");
    }

    /* ---------------------------------------
     * recvRequest
     * recvMessage
     +---------------------------------------*/

    @Override
    public void recvRequest(int category, String url, Bitmap bitmap) {

        switch (category) {
            case 1:
                //背景設定
                recvImageBg(bitmap);
                break;
            case 2:
                recvImageEnemyGameStart(bitmap);
                break;
            case 3:
                if ("1".equals(url)) {
                    hideStartView();
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                recvJsonPlayer(category, url);
                break;
            case 20:
            case 21:
            case 22:
                recvImageEnemy(category - 20, bitmap);
                break;
        }
    }

    @Override
    public void recvMessage(Message mes) {

        if (core == null) return;

        switch (mes.what) {
            case 3:
                hidePlayerDarkness();
                break;
            case 4:
                hidePlayerFog();
                break;
            case 5:
                setPlayerDamage(mes.arg1, mes.arg2, (Integer) mes.obj);
                break;
            case 7:
                showAnimationDamageAll(mes.arg1);
                break;
            case 9:
                playerDamageEnd();
                break;
            case 10:
                enemyDestroy(mes.arg1);
                break;
            case 11:
                enemyAttackAll(mes.arg1, mes.arg2);
                break;
            case 12:
                //テキストの表示
                showBattleMessage(mes.arg1, (String) mes.obj);
                break;
            case 13:
                //死亡時の処理
                showPlayerDead(mes.arg1);
                break;
            case 14:
                setComboIndex();
                break;
            case 15:
                updateEnemyHp(mes.arg1, mes.arg2);
                break;
            case 16:
                hidePlayerFreeze(mes.arg1);
                break;
            case 17:
                hideEnemyShield(mes.arg1);
                break;
            case 19:
                animatorAttackEnemy[mes.arg1][mes.arg2][0].start();
                break;
            case 20:
                animatorAttackEnemy[mes.arg1][mes.arg2][1].start();
                break;
            case 21:
                enemyAttackAllFinish(mes.arg1, mes.arg2, (Integer) mes.obj);
                break;
            case 22:
                enemyData[mes.arg1].setImage(mes.arg2);
                break;
            case 23:
                showAnimationFreeze(mes.arg1);
                break;
            case 24:
                enemyData[mes.arg1].attacking = false;
                break;
            case 25:
                playerData[mes.arg1].setImage(mes.arg2);
                break;
            case 26:
                startSe("se72", 0.4f);
                break;
            case 28:
                hideAnimationComboChain();
                break;
            case 29:
                startAnimationAlpha("imageViewEffectBg", 1.0f, 0, 500, 0);
                startAnimationAlpha("imageViewEffectFront", 1.0f, 0, 500, 0);
                break;
            case 30:
                showAnimationComboChain((String) mes.obj);
                break;
            case 32:
                hideComboBreak();
                break;
            case 33:
                showComboBreak();
                break;
            case 34:
                enemyData[mes.arg1].freezing = false;
                break;
            case 35:
                showTextViewChain((String) mes.obj);
                break;
            case 37:
                showEnemyDamage(mes.arg1, mes.arg2);
                break;
            case 38:
                showEnemyAttackText(mes.arg1, mes.arg2);
                break;
            case 39:
                showAnimationItem();
                break;
            case 40:
                hideAnimationItem();
                break;
            case 41:
                recvPlayerPosition(mes.arg1, mes.arg2);
                break;
            case 42:
                progressViewEnemy.setProgress(enemyData[0].hp);
                break;
            case 43:
                //回復アニメーションの表示
                setPlayerHeal(mes.arg1, mes.arg2);
                break;
            case 44:
                addPlayerShield(mes.arg1);
                break;
            case 45:
                showComboChainDetail((String) mes.obj);
                break;
            case 46:
                setAlphaMainView(true, mes.arg1);
                break;
            case 47:
                setAlphaMainView(false, mes.arg1);
                startAnimationAlpha((String) mes.obj, 0, 1, 1500, 0);
                break;
            case 49:
                hidePlayerShield(mes.arg1);
                break;
            case 50:
                enemyData[mes.arg1].moving = false;
                break;
            case 51:
                showEnemyAttack(mes.arg1);
                break;
            case 52:
                setEnemySword(mes.arg1, mes.arg2);
                break;
            case 53:
                setPlayerDamageSword(mes.arg1);
                break;
            case 56:
                //バリアの非表示
                hideEnemyBarrier(mes.arg1);
                break;
            case 57:
                showFireLine(mes.arg1);
                break;
            case 58:
                setVisibility("imageViewEffectBless", View.INVISIBLE);
                break;
            case 59:
                animatorDanger[mes.arg1][mes.arg2].start();
                break;
            case 61:
                showImageBomb(mes.arg1, mes.arg2, 1);
                break;
            case 62:
                showImageBomb(mes.arg1, mes.arg2, 2);
                break;
            case 63:
                showImageBomb(mes.arg1, mes.arg2, 3);
                break;
            case 64:
                resetComboChain();
                break;
            case 65:
                setPlayerConnectAfter();
                break;
            case 66:
                setPlayerReraise(mes.arg1, mes.arg2);
                break;
            case 67:
                setPlayerShield(mes.arg1, mes.arg2);
                break;
            case 68:
                startAnimationEnd(mes.arg1, mes.arg2);
                break;
            case 69:
                endAnimationEnd(mes.arg1);
                break;
            case 70:
                setPlayerAp(mes.arg1, (Long) mes.obj);
                break;
            case 71:
                updatePlayTime((Long) mes.obj);
                break;
            case 72:
                setEnemyAp(mes.arg1, (Long) mes.obj);
                break;
            case 98:
                startSeIfAfter(mes.arg1, (Float) mes.obj);
                break;
            case 99:
                startSeAfter(mes.arg1, (Float) mes.obj);
                break;
            case 100:
                startTimer();
                break;
            case 101:
                showReadyGo(mes.arg1);
                break;
            case 102:
                startGame();
                break;
            case 104:
                changeAdvice(mes.arg1);
                break;
            case 105:
                showGameOver(mes.arg1);
                break;
            case 106:
                showGameOverFinish(mes.arg1, mes.arg2);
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
                //オンラインカウントのセット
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
                //アドバイス表示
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
                puzzleUdp.sendDataReady();
                break;
            case 206:
                puzzleUdp.sendDataUdp();
                break;
            case 207:
                enemyAction(mes.arg1);
                break;
            case 208:
                cpuAction(mes.arg1);
                break;
            case 209:
                autoAction();
                break;
            case 300:
                sendDataItem(mes.arg1);
                break;
            case 302:
                //アイテム効果の解除
                useItemBreak(mes.arg1, mes.arg2, (Integer) mes.obj);
                break;
            case 303:
                systemData.itemLock = false;
                break;
            case 1001:
                recvPlayerCommandAfter(mes.arg1, (String) mes.obj);
                break;
            case 1002:
                recvEnemyCommandAfter(mes.arg1, (String) mes.obj);
                break;
            case 1003:
                recvSystemCommandAfter((String) mes.obj);
                break;
            case 1004:
                recvPlayerHpAfter(mes.arg1, mes.arg2);
                break;
        }
    }

    private int getWinpointColor(int combo) {
        return combo >= 160 ? 0xFF00FFFF :
                (combo <= 80 ? 0xFFFF3333 :
                        0xFFFFFF00);
    }

}
