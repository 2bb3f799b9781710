package jp.peldavio.puzzle;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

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
 * Boss battle screen: four player slots (index 0 is this device) against three enemies, where
 * enemy 0 is the boss and 1 and 2 are the smaller ones.
 */
public class PuzzleBossActivity extends BattleActivity implements Core2.CoreInterface, BattleResult.ResultInterface, PuzzleUdp.UdpInterface, PuzzleInterface {

	// instance
	private PuzzleSystemData systemData;
	private PuzzleMainView mainView;
	private PuzzleMvp puzzleMvp;
	private BattleGameStart gameStart;
	private BattleGameOver gameOver;
	private BattleResult battleResult;
	private PuzzleItem puzzleItem;

	private PuzzleUdp puzzleUdp;

	private SoundLite sound;
	private Core2 core;
	private TimerHandler timerHandler;

	// view
	private CustomProgressView progressViewBreak;
	private CustomProgressView progressViewAuto;
	private CustomProgressImage progressViewEnemy;
	private CustomProgressView[] progressViewPlayer = new CustomProgressView[4];
	private CustomProgressView[] progressViewEnemyEtc = new CustomProgressView[3];

	// animation
	private AnimationDrawable[] animationDrawable = new AnimationDrawable[7];
	private AnimationSet[] animationQuakePlayer = new AnimationSet[4];
	private AnimationSet animationQuakeEnemy;
	private AnimationSet[] animationFendPlayer = new AnimationSet[4];
	private ObjectAnimator[] animatorPlayer = new ObjectAnimator[2];
	private ObjectAnimator[][] animatorEnemy = new ObjectAnimator[3][4];
	private ObjectAnimator[] animatorDamagePlayer = new ObjectAnimator[4];
	private ObjectAnimator[][] animatorDamageEnemy = new ObjectAnimator[3][4];
	private ObjectAnimator[][][] animatorAttackEnemy = new ObjectAnimator[3][4][2];
	private ObjectAnimator[][] animatorDanger = new ObjectAnimator[4][2];
	private ObjectAnimator[][][] animatorAttackPlayer = new ObjectAnimator[4][3][2];

	// data
	private PuzzlePlayerData[] playerData = new PuzzlePlayerData[4];
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[3];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("PuzzleBoss: onCreate()");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		systemData = new PuzzleSystemData();

		core = new Core2(this);
		// Message 111 is also what setContent re-sends when the layout cannot be set yet, so this
		// starts that retry loop.
		core.sendMessage(111);
		// Sent once, sixty seconds after creation, whatever state the battle is in by then.
		core.sendMessageDelayed(109, 60000);
	}

	private void setContent() {
		try {
			setContentView(getId("activity_puzzle_boss", "layout"));

			// Messages 112 and 113 are posted only after setContentView succeeded, so whatever
			// they drive can rely on the layout existing.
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

		switch (keyCode) {
		// Returning false without calling super keeps the default back handling from closing the
		// battle.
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

		// remove() runs after super.onDestroy(), so it must not depend on anything the framework
		// tears down there.
		remove();

		System.runFinalization();
		System.gc();
	}

	private boolean existPlayerData(int i) {
		// Only nulls are checked; i must still be in 0..3 or the array access throws.
		return !(playerData == null || playerData[i] == null);
	}

	private void setupSound() {
		// onResume runs on every return to the screen, and this guard keeps the BGM from
		// restarting and the effects from loading twice.
		if (sound != null) {return;}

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
		sound.loadSe(getId("pzb_move1", "raw"));
		sound.loadSe(getId("pzb_combo1", "raw"));
		sound.loadSe(getId("pzb_player_damage", "raw"));
	}

	private void setupView() {
		final Context context = getApplicationContext();
		final SharedPreferences prefs = getSharedPreferences("frame", MODE_PRIVATE);
		// Sizes saved under "frame"; if they were never stored both read as 0 and every size
		// derived below is 0.
		int width = prefs.getInt("displayWidth", 0);
		int height = prefs.getInt("displayHeight", 0);

		systemData.displayWidth = width;
		systemData.displayHeight = height;
		systemData.tablet = Util.isTablet(context);

		// tablet
		if (systemData.tablet) {
			// Tablets get a centred 10:16 column instead of the full width, e.g. height 1600 gives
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
		final int dipSize = (int)(dropSize * 1.5f);
		final int gridHeight = (int)(dropSize * 5.0f);
		final int battleHeight = height - gridHeight;
		final int enemySize = (int) (width * 0.4f);
		final int enemyEtcSize = (int) (width * 0.16f);

		systemData.battleHeight = battleHeight;
		systemData.enemySize = enemySize;
		systemData.playerWidth = (int)(width * 0.21f);
		systemData.playerHeight = systemData.playerWidth + Util.dipToPx(context, 9);
		// Centres four player rows in the battle area, each counted at 85% of its height so
		// neighbouring rows overlap.
		systemData.startTop = (int)((battleHeight - (systemData.playerHeight * 0.85f * 4)) * 0.5f);

		// battle gameStart
		final RelativeLayout rl = (RelativeLayout) getView("relativeLayoutLoading");
		if (rl != null) {
			gameStart = new BattleGameStart(this);
			gameStart.showGameStart(rl, getLocalClassName(), 2);
		}

		// main view
		setLayoutParams("relativeLayoutMain", new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gridHeight));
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

			mainView.paramsDrop = new RelativeLayout.LayoutParams(dipSize, dipSize);
			mainView.imageViewDrop.setLayoutParams(mainView.paramsDrop);
			mainView.imageViewDrop.setAlpha(0.5f);

			mainView.paramsCombo = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// progress(combo break)
		final int bWidth = Util.dipToPx(context, 10);
		final int bHeight = (int)((float) height * 0.35f);
		final int bTopMargin = Util.dipToPx(context, 3);
		final RelativeLayout.LayoutParams paramsBreak = new RelativeLayout.LayoutParams(bWidth, bHeight);
		paramsBreak.setMargins(bTopMargin, 0, 0, 0);
		paramsBreak.addRule(RelativeLayout.CENTER_VERTICAL);

		progressViewBreak = (CustomProgressView) getView("customProgressViewComboBreak");
		if (progressViewBreak != null) {
			progressViewBreak.setLayoutParams(paramsBreak);
			progressViewBreak.setColor(getId("custom_progress7", "drawable"));
			progressViewBreak.setMax(systemData.comboBreakMax);
		}

		// imageViewEffectDamageAll
		final int mWidth = (int)((double) battleHeight / 320 * 140);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(mWidth, battleHeight);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("imageViewEffectDamageAll", rlParams);

		// imageViewEffectFreeze
		rlParams = new RelativeLayout.LayoutParams(mWidth, battleHeight);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The negative right margin pushes the image a tenth of its width past the right edge.
		rlParams.setMargins(0, 0, (int)((float) mWidth * -0.1f), 0);
		setLayoutParams("imageViewEffectFreeze", rlParams);

		// tableLayoutDanger
		final int dWidth = (int)(width * 0.345f);
		final int dHeight = dWidth * 2;
		final int dMarginTop = systemData.startTop + (int)(systemData.playerHeight * 0.28f);
		rlParams = new RelativeLayout.LayoutParams(dWidth, dHeight);
		rlParams.setMargins(0, dMarginTop, 0, 0);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("tableLayoutDanger", rlParams);

		// linearLayoutChangePosition
		systemData.playerSize = (int)((double) width * 0.1725);
		rlParams = new RelativeLayout.LayoutParams(dWidth, systemData.playerSize);
		rlParams.setMargins(0, dMarginTop, 0, 0);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("linearLayoutChangePosition", rlParams);
		setAlpha("imageViewChangePosition0", 0.5f);
		setAlpha("imageViewChangePosition1", 0.5f);

		// imageView position
		final int ivpWidth = (int)(width * 0.1725f);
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
		setLayoutParams("imageViewSword", rlParams);
		setAlpha("imageViewSword", 0f);

		// imageViewLight
		final int lightSize = (int)(systemData.playerSize * 1.35f);
		for (int i = 0; i < 4; i++) {
			rlParams = new RelativeLayout.LayoutParams(lightSize, lightSize);
			setLayoutParams("imageViewLight" + i, rlParams);
			setAlpha("imageViewLight" + i, 0f);
		}

		// laser
		final float sizeLaser = (int)(width / 9.0f);
		final int lWidth0 = (int)(sizeLaser * 2.0f);
		final int lWidth1 = (int)(sizeLaser * 1.6f);
		final int lHeight0 = (int)(sizeLaser * 0.42857143f);

		// Even slots 0 and 4 are tall bars, 2 and 6 are wide bars, odd slots are squares; for
		// width 720: bars 34×160, squares 128×128.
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
		rlParams = new RelativeLayout.LayoutParams(systemData.battleHeight, ebHeight);
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams("imageViewEffectBless", rlParams);

		// textViewYou
		final int yWidth = (int)(dWidth * 0.48f);
		rlParams = new RelativeLayout.LayoutParams(yWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("textViewYou", rlParams);

		// item
		final int sizeCenter = (int)(battleHeight * 0.7f);
		final RelativeLayout.LayoutParams paramsEne = new RelativeLayout.LayoutParams(battleHeight, battleHeight);
		final RelativeLayout.LayoutParams paramsPl = new RelativeLayout.LayoutParams(battleHeight, battleHeight);
		final RelativeLayout.LayoutParams paramsCe = new RelativeLayout.LayoutParams(sizeCenter, sizeCenter);
		// Negative margins let the item effects hang partly off the left and right edges (8% and
		// 24% of width).
		paramsEne.leftMargin = (int)(width * 0.08f * -1);
		paramsPl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsPl.rightMargin = (int)(width * 0.24f * -1);
		paramsCe.addRule(RelativeLayout.CENTER_IN_PARENT);

		setLayoutParams("imageViewEffectItemEnemy", paramsEne);
		setLayoutParams("imageViewEffectItemPlayer", paramsPl);
		setLayoutParams("imageViewEffectItemPlayerCenter", paramsCe);

		// item error
		final RelativeLayout.LayoutParams paramsItem = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsItem.addRule(RelativeLayout.CENTER_IN_PARENT);
		paramsItem.addRule(RelativeLayout.ABOVE, getId("frameLayoutBattleItem", "id"));
		paramsItem.bottomMargin = Util.dipToPx(context, 10);
		setLayoutParams("textViewUseItemError", paramsItem);

		// result
		final int irWidth = (int)(width * 0.3f);
		// Keeps the 287:124 image ratio, e.g. width 720 gives 216×93.
		final int irHeight = (int)(irWidth / 287.0f * 124.0f);
		rlParams = new RelativeLayout.LayoutParams(irWidth, irHeight);
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams("imageViewEndButton", rlParams);

		// Height keeps a 640:370 ratio to width, e.g. 720 gives 416.
		rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)((double) width / 640 * 370));
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		setLayoutParams("frameLayoutBattleMessage", rlParams);

		// enemy
		setLayoutParamsEnemy(0, battleHeight, enemySize, enemySize, dMarginTop);
		setLayoutParamsEnemy(1, battleHeight, enemyEtcSize, enemyEtcSize, dMarginTop);
		setLayoutParamsEnemy(2, battleHeight, enemyEtcSize, enemyEtcSize, dMarginTop);

		// animation
		setAnimation();

		// gameOver
		final ImageView iv = (ImageView) getView("imageViewGameOver");
		gameOver = new BattleGameOver(this);
		gameOver.setImageViewGameOver(iv, systemData.displayWidth);

		setAlpha("linearLayoutEffect", 0f);
	}

	/**
	 * Must run after setupData, since it reads hpMax and apMax from playerData and enemyData.
	 */
	private void setupViewAfter() {
		try {
			final LinearLayout linearLayoutHpMain = (LinearLayout) getView("linearLayoutBossHpMain");
			final ImageView imageViewHpMainRight = (ImageView) getView("imageViewBossHpMainRight");
			if (linearLayoutHpMain != null && imageViewHpMainRight != null) {
				progressViewEnemy = new CustomProgressImage(linearLayoutHpMain, imageViewHpMainRight);
				progressViewEnemy.setMax(enemyData[0].hpMax);
			}

			final int colorId = getId("custom_progress6", "drawable");
			for (int i = 0; i < 4; i++) {
				progressViewPlayer[i] = (CustomProgressView) getView("customProgressViewPlayerHp" + i);
				if (progressViewPlayer[i] != null) {
					progressViewPlayer[i].setMax(playerData[i].hpMax);
					progressViewPlayer[i].setColor(colorId);
				}

				// hp & apGauge
				setPlayerView(i);
				setProgressView(i);

				// enemyEtc
				if ((i == 1) || (i == 2)) {
					progressViewEnemyEtc[i] = (CustomProgressView) getView("customProgressViewEnemyHp" + i);
					if (progressViewEnemyEtc[i] != null) {
						progressViewEnemyEtc[i].setMax(enemyData[i].hpMax);
						progressViewEnemyEtc[i].setColor(colorId);
					}
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		// progress (auto play)
		final Context context = getApplicationContext();
		final int wAuto = (int)(systemData.displayWidth * 0.66f);
		final int hAuto = Util.dipToPx(context, 15);
		final LinearLayout.LayoutParams paramsAuto = new LinearLayout.LayoutParams(wAuto, hAuto);

		progressViewAuto = (CustomProgressView) getView("progressViewAuto");
		if (progressViewAuto != null) {
			progressViewAuto.setLayoutParams(paramsAuto);
			progressViewAuto.setColor(getId("custom_progress5", "drawable"));
			// Reads playerData[0] outside the try, so it throws if setupData has not filled it.
			progressViewAuto.setMax(playerData[0].apMax);
		}

		// setting
		setImageResource("imageViewPlusJob", "pzb_drop" + systemData.plusJob);
		setImageResource("imageViewMinusJob", "pzb_drop" + systemData.minusJob);
		setText("textViewGameSetting", "Lv." + systemData.gameSetting);
	}

	/**
	 * Every array extra must hold at least four entries; port and IP entries are read only for
	 * human slots, and a missing userId or userHp extra throws.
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
		puzzleUdp = new PuzzleUdp(this);
		puzzleUdp.setType(2);

		// setSystemData
		setSystemData();
		setEnemyData();

		// setPlayerData
		int count = 0;
		for (int i = 0; i < 4; i++) {
			playerData[i] = new PuzzlePlayerData();
			final int id = userId[i];
			final int hp = userHp[i];

			playerData[i].userId = id;
			playerData[i].hp = hp;
			playerData[i].hpMax = hp;

			puzzleUdp.playerData[i].hp = hp;
			puzzleUdp.setHashMap(id, i);

			// A non-positive user id marks a CPU slot; CPUs are named in slot order, CPU1, CPU2,
			// CPU3.
			if (id <= 0) {
				count++;

				playerData[i].cpu = true;
				playerData[i].name = "CPU" + count;
				// CPU stats are a third of HP, e.g. hp 300 gives str, def and agi of 99.
				playerData[i].str = (int)(hp * 0.33f);
				playerData[i].def = playerData[i].str;
				playerData[i].agi = playerData[i].str;
				playerData[i].setDamageLimit(systemData.gameSetting);
				playerData[i].resetAp();

				setCpuImage(i);
				puzzleUdp.setCpuData(i);
			} else {
				// Counts only the human slots.
				systemData.playerCountMax++;

				puzzleUdp.setPlayerData(i, port[i], localIp[i], globalIp[i]);
			}
		}

		systemData.indexes1.add(0);
		systemData.indexes1.add(1);
		systemData.indexes1.add(2);
		systemData.indexes1.add(3);

		// cpu
		if (count == 3) {
			systemData.cpu = true;
			systemData.host = true;
			systemData.hostId = playerData[0].userId;
			systemData.hostIndex = 0;

			puzzleUdp.recvStart = true;
			puzzleUdp.recvConnect = true;
		} else {
			setHostId();
		}

		setHostLabel();

		// host
		if (systemData.host) {
			setComboIndex();
		}

		// state
		systemData.state = 1;

		// targetEnemy
		playerData[0].targetEnemy = 0;

		// request
		for (int i = 0; i < 4; i++) {
			// Status requests use ids 10 to 13 so each reply can be matched to its slot; only slot
			// 0 adds own=yes.
			if (!playerData[i].cpu) {
				String str = "http://game-server.example/api/status_get.php?json=on&game=5&id=" + playerData[i].userId;
				if (i == 0) {str = str + "&own=yes";}
				core.sendRequest(10 + i, str);
			}
		}

		// bgImg
		core.sendRequest(1, "http://game-server.example" + bgImg, 0);

		core.sendMessage(114);

		systemData.state = 2;
	}

	/**
	 * Timer
	 */
	private static class TimerHandler extends Handler {
		private WeakReference<PuzzleBossActivity> reference;

		private TimerHandler(PuzzleBossActivity activity) {
			reference = new WeakReference<PuzzleBossActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Stops the loop for good once the activity has been collected, because nothing is
			// rescheduled after this return.
			final Activity activity = reference != null ? reference.get() : null;
			if (activity == null) {return;}

			((PuzzleBossActivity)activity).timerProcess();
			// Re-posts itself, so once started it ticks about every 50 ms (about 20 times a
			// second); ticks are spaced 50 ms after each timerProcess ends, so the rate drifts if
			// it runs long.
			sendMessageDelayed(obtainMessage(), 50);
		}
	}

}
