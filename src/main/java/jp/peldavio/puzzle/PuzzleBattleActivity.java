/*
 * Runs a timed two-player puzzle battle against either a networked opponent or a local CPU.
 * Clearing drops deals damage, heals or poisons, and items apply buffs and debuffs with timed
 * expiry. Setup is a chain of Core2 message codes: inflate the layout, size the views, request
 * both players' status, show the start overlay, play READY/GO, then start a 50 ms timer. That
 * timer drives the clock, CPU attacks, auto mode, connection checks and UDP sends. The host
 * applies HP changes itself. The guest sends effects as commands over PuzzleUdp and updates its
 * copy when HP values arrive.
 */
package jp.peldavio.puzzle;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import jp.peldavio.online.CustomProgressView;

public class PuzzleBattleActivity extends BattleActivity implements Core2.CoreInterface, BattleResult.ResultInterface, PuzzleUdp.UdpInterface, PuzzleInterface {

	/**
	 * Connection kinds produced by getConnectedState. onConnectedChanged compares each broadcast
	 * against the kind saved at creation, and in a networked battle any change counts as a
	 * disconnect.
	 */
	private enum NetworkStatus {
		OFF,
		MOBILE,
		WIFI,
		WIMAX,
		LTE
	}

	/**
	 * Message hub for this screen. Codes posted through sendMessage and sendMessageDelayed come
	 * back to recvMessage, and requests sent with a REQUEST_* id are matched by that id in
	 * recvRequest.
	 */
	private Core2 core;
	private PuzzleSystemData systemData;
	/**
	 * Index 0 is the local player and index 1 is the opponent, human or CPU. puzzleUdp.playerData
	 * uses the same indices, and every HP change here copies hp into it so the next UDP send
	 * carries the current value.
	 */
	private PuzzlePlayerData[] playerData;
	private BattleResult battleResult;
	private PuzzleUdp puzzleUdp;
	private PuzzleItem puzzleItem;
	private PuzzleMainView mainView;
	private BroadcastReceiver connectivityActionReceiver;
	private NetworkStatus networkStatus;
	private SoundLite sound;
	private BattleGameStart gameStart;
	private BattleGameOver gameOver;
	/**
	 * Drives timerProcess every 50 ms once startTimer runs. remove() and showDialogConnectError
	 * stop it.
	 */
	private TimerHandler timerHandler;

	private ProgressBar progressBarEnemyTime;
	private CustomProgressView progressViewAuto;
	private CustomProgressView customProgressViewEnemyHp;
	private CustomProgressView customProgressViewPlayerHp;
	private AnimationSet animationPlayerQuake;
	private AnimationSet animationEnemyQuake;
	/**
	 * Slot 4 holds the looping item background built by setAnimationDrawable(4); showAnimationItem
	 * and hideAnimationItem start and stop it.
	 */
	private AnimationDrawable[] animationDrawable;
	/**
	 * Short flash over the whole screen used for damage and fend feedback. Callers set the layer's
	 * background colour before each start, so one animator serves several colours.
	 */
	private ObjectAnimator animatorFlash;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Initialisation is posted as message 111 instead of calling setContent directly, so
		// layout inflation and everything after it runs through recvMessage. The two arrays are
		// sized for slot 4 of the drawables and for the two players.
		super.onCreate(savedInstanceState);
		Util.log("PuzzleBattle: onCreate()");
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.animationDrawable = new AnimationDrawable[5];
		this.playerData = new PuzzlePlayerData[2];
		this.systemData = new PuzzleSystemData();
		this.core = new Core2(this);
		this.core.sendMessage(111);
		this.setNetworkEvent();
	}

	/**
	 * If inflating the layout throws, message 111 is reposted after 1000 ms and the whole chain
	 * retries. On success, 112 (setupView) is queued before 113 (setupData), because setupData
	 * writes to views that setupView sizes and looks up.
	 */
	private void setContent() {
		try {
			this.setContentView(this.getId("activity_puzzle_battle", "layout"));
			this.core.sendMessage(112);
			this.core.sendMessage(113);
		} catch(RuntimeException e) {
			this.core.sendMessageDelayed(111, 1000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key returns false without reaching super, so it never closes the battle. Any
		// other key is passed to super.
		return keyCode != KeyEvent.KEYCODE_BACK && super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.log("PuzzleBattle: onResume()");
		this.setupSound();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.log("PuzzleBattle: onPause()");
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		Util.log("PuzzleBattle: onUserLeaveHint()");
	}

	@Override
	protected void onDestroy() {
		// After remove() releases the game objects, the code asks the runtime to run finalizers
		// and collect garbage.
		super.onDestroy();
		Util.log("PuzzleBattle: onDestroy()");
		this.remove();
		System.runFinalization();
		System.gc();
	}

	/**
	 * The timer is stopped before core is cleared because each tick calls core.sendMessage; a tick
	 * after core became null would fail. playerData is cleared last, and recvJsonPlayer checks it
	 * for null in case a late response arrives.
	 */
	private void remove() {
		if(this.timerHandler != null) {
			this.stopTimer();
			this.timerHandler = null;
		}

		if(this.core != null) {
			this.core.remove();
			this.core = null;
		}

		if(this.puzzleUdp != null) {
			this.puzzleUdp.remove();
			this.puzzleUdp = null;
		}

		if(this.puzzleItem != null) {
			this.puzzleItem.remove();
			this.puzzleItem = null;
		}

		if(this.battleResult != null) {
			this.battleResult.remove();
			this.battleResult = null;
		}

		if(this.sound != null) {
			this.sound.stopBgm();
			this.sound.remove();
			this.sound = null;
		}

		if(this.systemData != null) {
			this.systemData.remove();
			this.systemData = null;
		}

		if(this.mainView != null) {
			this.mainView.removeBitmaps();
			this.mainView.remove();
			this.mainView = null;
		}

		this.gameOver = null;

		// The receiver is null when setNetworkEvent found no ConnectivityManager, so there is
		// nothing to unregister then.
		if(this.connectivityActionReceiver != null) {
			this.unregisterReceiver(this.connectivityActionReceiver);
		}

		this.removeImage(IMAGE_VIEW_MAIN_CHAR);

		this.progressViewAuto = null;
		this.progressBarEnemyTime = null;
		this.customProgressViewPlayerHp = null;
		this.customProgressViewEnemyHp = null;

		this.playerData[0] = null;
		this.playerData[1] = null;
		this.playerData = null;
	}

	/**
	 * The display size comes from the "frame" preferences and reads as 0 when absent. On a tablet
	 * the play width is derived from the height at 10:16 and the root layout is centred at that
	 * width. For example, a height of 1600 gives a width of 1000.
	 */
	private void setupView() {
		Context context = this.getApplicationContext();
		SharedPreferences preferences = this.getSharedPreferences("frame", Context.MODE_PRIVATE);
		int displayWidth = preferences.getInt("displayWidth", 0);
		int displayHeight = preferences.getInt("displayHeight", 0);
		this.systemData.displayWidth = displayWidth;
		this.systemData.displayHeight = displayHeight;
		this.systemData.tablet = Util.isTablet(context);

		if(this.systemData.tablet) {
			displayWidth = (int)((float)displayHeight / 16.0f * 10.0f);
			FrameLayout.LayoutParams layoutParamsRoot = new FrameLayout.LayoutParams(displayWidth, FrameLayout.LayoutParams.MATCH_PARENT);
			layoutParamsRoot.gravity = Gravity.CENTER;
			this.setLayoutParams("linearLayoutRoot", layoutParamsRoot);
		}

		// The board is six cells wide and five cells tall, and a dragged drop is 1.5 cells. A
		// width of 1080 gives a cell of 180, a board height of 900 and a drop of 270.
		int cellSize = (int)((float)displayWidth / 6.0f);
		int mainHeight = (int)((float)cellSize * 5.0f);
		int dropSize = (int)((float)cellSize * 1.5f);
		RelativeLayout loading = (RelativeLayout)this.getView("relativeLayoutLoading");

		if(loading != null) {
			this.gameStart = new BattleGameStart(this);
			this.gameStart.showGameStart(loading, this.getLocalClassName(), 1);
		}

		this.setLayoutParams("relativeLayoutMain", new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainHeight));
		this.mainView = (PuzzleMainView)this.getView("mainView");

		if(this.mainView != null) {
			this.mainView.textViewCombo = (TextView)this.getView("textViewCombo");
			this.mainView.textViewDamage = (TextView)this.getView("textViewEnemyDamage");
			this.mainView.imageViewDrop = (ImageView)this.getView("imageViewDrop");
			this.mainView.linearLayoutLock = (LinearLayout)this.getView("linearLayoutLock");
			this.mainView.setInterface(this);
			// The board stays locked until startGame unlocks it after GO.
			this.mainView.setLock(true);
			this.mainView.setResources();
			this.mainView.setAnimationCombo();
			this.mainView.setSize(cellSize, dropSize);
			this.mainView.initDrops();
			this.mainView.setImageDragon();
			this.mainView.setBoss(false);
			this.mainView.paramsDrop = new RelativeLayout.LayoutParams(dropSize, dropSize);
			this.mainView.imageViewDrop.setLayoutParams(this.mainView.paramsDrop);
			this.mainView.imageViewDrop.setAlpha(0.5f);
			this.mainView.paramsCombo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}

		this.progressBarEnemyTime = (ProgressBar)this.getView("progressBarEnemyTime");

		if(this.progressBarEnemyTime != null) {
			// The maximum is in milliseconds and matches the 120000 ms match length. hideStartView
			// and updatePlayTime set the progress to the remaining time.
			this.progressBarEnemyTime.setMax(120000);
		}

		this.customProgressViewEnemyHp = (CustomProgressView)this.getView("customProgressViewEnemyHp");
		this.customProgressViewPlayerHp = (CustomProgressView)this.getView("customProgressViewPlayerHp");

		// The item effect image is a square filling the height left below the board. A 1920
		// display with a 900 board gives a 1020 square.
		int effectSize = displayHeight - mainHeight;
		RelativeLayout.LayoutParams paramsEffect = new RelativeLayout.LayoutParams(effectSize, effectSize);
		paramsEffect.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.setLayoutParams("imageViewEffectItem", paramsEffect);

		RelativeLayout.LayoutParams paramsErrorMessage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsErrorMessage.addRule(RelativeLayout.CENTER_IN_PARENT);
		paramsErrorMessage.addRule(RelativeLayout.ABOVE, this.getId("frameLayoutBattleItem", "id"));
		paramsErrorMessage.bottomMargin = Util.dipToPx(context, 10);
		this.setLayoutParams("textViewUseItemError", paramsErrorMessage);

		int buttonWidth = (int)((float)displayWidth * 0.3f);
		// The end button keeps a 287:124 aspect ratio at 30% of the width. A width of 1080 gives
		// 324 by 139.
		RelativeLayout.LayoutParams paramsEndButton = new RelativeLayout.LayoutParams(buttonWidth, (int)((float)buttonWidth / 287.0f * 124.0f));
		paramsEndButton.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.setLayoutParams("imageViewEndButton", paramsEndButton);

		int rootMargin = Util.dipToPx(context, 20);
		RelativeLayout.LayoutParams paramsItem = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsItem.setMargins(0, 0, 0, rootMargin);
		paramsItem.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.setLayoutParams("frameLayoutBattleItem", paramsItem);

		// The message panel's height keeps a 640:370 ratio to the width, so 1080 gives 624.
		RelativeLayout.LayoutParams paramsMessage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)((double)displayWidth / 640.0 * 370.0));
		paramsMessage.setMargins(0, 0, 0, rootMargin);
		paramsMessage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.setLayoutParams("frameLayoutBattleMessage", paramsMessage);

		RelativeLayout.LayoutParams paramsHost = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsHost.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsHost.addRule(RelativeLayout.ABOVE, this.getId("tableLayoutPZB", "id"));
		this.setLayoutParams("textViewHost", paramsHost);

		this.setAnimation();

		ImageView result = (ImageView)this.getView("imageViewGameOver");
		this.gameOver = new BattleGameOver(this);
		this.gameOver.setImageViewGameOver(result, displayWidth);
		// The effect layer starts fully transparent; BattleGameOver receives it in showGameOver.
		this.setAlpha("linearLayoutEffect", 0.0f);
	}

	/**
	 * The flash fades alpha from 1 to 0 over 100 ms, then repeats twice in reverse, for three
	 * passes of about 300 ms. The layer is shown on start and hidden on end.
	 */
	private void setAnimation() {
		LinearLayout viewGroup = (LinearLayout)this.getView("linearLayoutEffectFlash");
		PropertyValuesHolder propertyFlash = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
		this.animatorFlash = ObjectAnimator.ofPropertyValuesHolder(viewGroup, propertyFlash);
		this.animatorFlash.setRepeatCount(2);
		this.animatorFlash.setRepeatMode(ObjectAnimator.REVERSE);
		this.animatorFlash.setDuration(100);
		this.animatorFlash.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
				setVisibility("linearLayoutEffectFlash", View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				setVisibility("linearLayoutEffectFlash", View.INVISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

		});

		// Each step slides the view 30 px right, left, down or up from its rest position.
		int xfFrom = 30;
		int xfTo = -30;
		int yfFrom = 30;
		int yfTo = -30;
		TranslateAnimation[] translate = new TranslateAnimation[10];
		translate[0] = new TranslateAnimation(0, xfFrom, 0, 0);
		translate[1] = new TranslateAnimation(0, xfTo, 0, 0);
		translate[2] = new TranslateAnimation(0, 0, 0, yfFrom);
		translate[3] = new TranslateAnimation(0, 0, 0, yfTo);
		translate[4] = new TranslateAnimation(0, xfFrom, 0, 0);
		translate[5] = new TranslateAnimation(0, xfTo, 0, 0);
		translate[6] = new TranslateAnimation(0, 0, 0, yfFrom);
		translate[7] = new TranslateAnimation(0, 0, 0, yfTo);
		this.animationPlayerQuake = new AnimationSet(true);
		this.animationEnemyQuake = new AnimationSet(true);

		// Step i starts at i*50 ms and lasts 50 ms, so a shake runs 400 ms. The same
		// TranslateAnimation objects are added to both the player and enemy sets.
		for(int i = 0; i < 8; i++) {
			translate[i].setStartOffset(i * 50);
			translate[i].setDuration(50);
			this.animationPlayerQuake.addAnimation(translate[i]);
			this.animationEnemyQuake.addAnimation(translate[i]);
		}
	}

	/**
	 * This runs from message 114 after both player records are parsed, because the auto gauge's
	 * maximum is apMax from playerData[0]. The gauge is 66% of the display width and 15 dp tall.
	 */
	private void setupViewAfter() {
		LinearLayout.LayoutParams paramsProgress = new LinearLayout.LayoutParams((int)(this.systemData.displayWidth * 0.66f), Util.dipToPx(this.getApplicationContext(), 15));
		this.progressViewAuto = (CustomProgressView)this.getView("progressViewAuto");

		if(this.progressViewAuto != null) {
			this.progressViewAuto.setLayoutParams(paramsProgress);
			this.progressViewAuto.setColor(this.getId("custom_progress5", "drawable"));
			this.progressViewAuto.setMax(this.playerData[0].apMax);
		}
	}

	/**
	 * The launching intent must supply arrays with at least two entries for user ids, ports and
	 * IPs. Index i of each array becomes playerData[i] and PuzzleUdp's player i, and apMax is
	 * fixed at 100 for both players.
	 */
	private void setupData() {
		Intent intent = this.getIntent();
		int[] userId = intent.getIntArrayExtra("userId");
		int[] port = intent.getIntArrayExtra("port");
		String[] globalIp = intent.getStringArrayExtra("globalIp");
		String[] localIp = intent.getStringArrayExtra("localIp");
		this.puzzleItem = new PuzzleItem(this);
		this.puzzleUdp = new PuzzleUdp(this);
		this.puzzleUdp.setType(1);

		for(int i = 0; i < 2; i++) {
			this.playerData[i] = new PuzzlePlayerData();
			this.playerData[i].userId = userId[i];
			this.playerData[i].apMax = 100;
			this.puzzleUdp.setPlayerData(i, port[i], localIp[i], globalIp[i]);
			this.puzzleUdp.setHashMap(userId[i], i);
		}

		this.puzzleUdp.setCpuData(2);
		this.puzzleUdp.setCpuData(3);
		// The result defaults to 2 until showGameOver sets it. The counter runs 2400 timer ticks;
		// at 50 ms per tick that is 120 s, matching the clock.
		this.systemData.result = 2;
		this.systemData.timeCounter = 2400;
		this.systemData.timeCounterMax = 2400;
		this.systemData.itemPointW = intent.getIntExtra("itemPointW", 5);
		this.systemData.itemPointS = intent.getIntExtra("itemPointS", 50);
		this.systemData.useKey = intent.getIntExtra("useKey", 0);

		// A user id of 0 for the opponent means a CPU battle, where the local side is always host.
		// Otherwise the lower user id hosts: with ids 120 and 345, the local player 120 is host
		// and the other device is guest.
		if(this.playerData[1].userId == 0) {
			this.systemData.cpu = true;
			this.systemData.host = true;
			this.puzzleUdp.setCpuData(1);
			this.puzzleUdp.host = this.systemData.host;
		} else {
			this.systemData.cpu = false;
			this.systemData.host = userId[0] < userId[1];
			this.puzzleUdp.host = this.systemData.host;
		}

		this.setText("textViewHost", this.systemData.host ? "Host" : "Guest");
		this.setAnimationDrawable(4);
		// In a CPU battle only the local status is requested. recvJsonPlayer counts that one
		// response twice so the start sequence still fires.
		this.core.sendRequest(REQUEST_PLAYER_1, BASE_URL + "/api/status_get.php?json=on&game=3" +
				"&id=" + this.playerData[0].userId + "&own=yes");

		if(!this.systemData.cpu) {
			this.core.sendRequest(REQUEST_PLAYER_2, BASE_URL + "/api/status_get.php?json=on&game=3" +
				"&id=" + this.playerData[1].userId);
		}
	}

	/**
	 * The early return keeps repeated onResume calls from restarting the BGM and reloading
	 * effects. Every name passed later to startSe must be loaded here to be played.
	 */
	private void setupSound() {
		if(this.sound != null) {
			return;
		}

		this.sound = this.getSound();
		this.sound.startBgm(18, BGM_BATTLE_VOLUME);
		this.sound.loadSe(this.getId("se87", "raw"));
		this.sound.loadSe(this.getId("se11", "raw"));
		this.sound.loadSe(this.getId("se54", "raw"));
		this.sound.loadSe(this.getId("se25", "raw"));
		this.sound.loadSe(this.getId("pzb_move1", "raw"));
		this.sound.loadSe(this.getId("pzb_combo1", "raw"));
		this.sound.loadSe(this.getId("pzb_enemy_damage", "raw"));
		this.sound.loadSe(this.getId("pzb_player_damage", "raw"));
		this.sound.loadSe(this.getId("se4", "raw"));
		this.sound.loadSe(this.getId("se47", "raw"));
		this.sound.loadSe(this.getId("se31", "raw"));
		this.sound.loadSe(this.getId("se29", "raw"));
		this.sound.loadSe(this.getId("se20", "raw"));
		this.sound.loadSe(this.getId("se21", "raw"));
		this.sound.loadSe(this.getId("se109", "raw"));
		this.sound.loadSe(this.getId("jingle13", "raw"));
		this.sound.loadSe(this.getId("jingle14", "raw"));
	}

	/**
	 * Builds the frames for slot id from the drawable array named by targetDrawables. Id 4 loops
	 * at 100 ms per frame with CENTER_CROP scaling. An OutOfMemoryError while decoding is caught
	 * and printed, leaving the slot with the frames added so far.
	 */
	private void setAnimationDrawable(int id) {
		String targetImage;
		String targetDrawables;
		int duration;
		boolean isOneShot;

		if(id == 4) {
			targetImage = IMAGE_VIEW_ITEM_EFFECT_BG;
			targetDrawables = "effect_item_bg";
			duration = 100;
			isOneShot = false;
		} else {
			targetImage = "";
			targetDrawables = "";
			duration = 0;
			isOneShot = true;
		}

		this.animationDrawable[id] = new AnimationDrawable();
		this.animationDrawable[id].setOneShot(isOneShot);
		BitmapFactory.Options options = new BitmapFactory.Options();
		ImageView.ScaleType scaleType = isOneShot ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP;

		try {
			TypedArray typedArray = this.getResources().obtainTypedArray(this.getId(targetDrawables, "array"));
			int count = typedArray.length();

			for(int i = 0; i < count; i++) {
				// An array entry that is not a resource falls back to the pzb_clear drawable.
				BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(), BitmapFactory.decodeResource(this.getResources(), typedArray.getResourceId(i, this.getId("pzb_clear", "drawable")), options));
				this.animationDrawable[id].addFrame(bitmapDrawable, duration);
			}

			ImageView imageView = (ImageView)this.getView(targetImage);

			if(imageView != null) {
				imageView.setImageDrawable(this.animationDrawable[id]);
				imageView.setScaleType(scaleType);
				typedArray.recycle();
			}
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	private void showAnimationItem() {
		this.setVisibility("imageViewEffectItemBg", View.VISIBLE);
		this.animationDrawable[4].start();
	}

	/**
	 * Returns early when the animation is not running, so a late message 23 leaves the view as it
	 * is.
	 */
	private void hideAnimationItem() {
		if(!this.animationDrawable[4].isRunning()) {
			return;
		}

		this.animationDrawable[4].stop();
		this.setVisibility("imageViewEffectItemBg", View.INVISIBLE);
	}

	/**
	 * Item ids come in odd/even pairs sharing one rule. Heals need missing HP. Cures need some
	 * ailment or missing HP. Reraise, damage-up and combo-plus need that effect inactive. Ids 13
	 * to 18 need a human opponent without the matching debuff. Ids 11, 12, 19 and 20 are always
	 * usable, and unknown ids are refused.
	 */
	private boolean canUseItem(int id) {
		boolean result;

		switch(id) {
			case 1:
			case 2:
				result = this.playerData[0].hp != this.playerData[0].hpMax;
				break;
			case 3:
			case 4:
				result = this.playerData[0].damageDown != 0 || this.mainView.getCloud() != 0 || this.mainView.getDropsCount(6) != 0 || this.playerData[0].hp != this.playerData[0].hpMax;
				break;
			case 5:
			case 6:
				result = this.playerData[0].reraise == 0;
				break;
			case 7:
			case 8:
				result = this.playerData[0].damageUp == 0;
				break;
			case 9:
			case 10:
				result = this.playerData[0].comboPlus == 0;
				break;
			case 11:
			case 12:
			case 19:
			case 20:
				result = true;
				break;
			case 13:
			case 14:
				result = !this.systemData.cpu;
				break;
			case 15:
			case 16:
				result = !this.systemData.cpu && this.playerData[1].darkness == 0;
				break;
			case 17:
			case 18:
				result = !this.systemData.cpu && this.playerData[1].damageDown == 0;
				break;
			default:
				result = false;
		}

		return result;
	}

	@SuppressWarnings("unused")
	public void onClickUseItem(View view) {
		// itemLock is set here and cleared by the refusal path in sendDataItem, by useItem, or by
		// message 24 two seconds after a request. A view that matches none of the five ids falls
		// through to slot 0.
		if(this.systemData.finish || this.systemData.itemLock) {
			return;
		}

		this.systemData.itemLock = true;
		int itemIndex = 0;
		int viewKey = view.getId();
		int resId1 = this.getId("imageViewItem1", "id");
		int resId2 = this.getId("imageViewItem2", "id");
		int resId3 = this.getId("imageViewItem3", "id");
		int resId4 = this.getId("imageViewItem4", "id");
		int resId5 = this.getId("imageViewItem5", "id");
		if(viewKey == resId1) itemIndex = 0;
		else if(viewKey == resId2) itemIndex = 1;
		else if(viewKey == resId3) itemIndex = 2;
		else if(viewKey == resId4) itemIndex = 3;
		else if(viewKey == resId5) itemIndex = 4;

		this.core.sendMessage(300, itemIndex);
	}

	/**
	 * A refused item plays se10, unlocks and fades in the error text. Once the end button is
	 * visible, the request is dropped and itemLock stays set. Otherwise the slot is remembered in
	 * systemData.itemIndex for recvDataItem, and message 24 clears the lock after 2000 ms even if
	 * no reply arrives.
	 */
	private void sendDataItem(int index) {
		String itemCode = this.playerData[0].itemCodes[index];
		int itemId = this.puzzleItem.itemCodeToId(itemCode);
		boolean canUse = this.canUseItem(itemId);

		if(!canUse) {
			this.startSe("se10", 1.0f);
			this.systemData.itemLock = false;
			this.startAnimationAlpha("textViewUseItemError", 1.0f, 0.0f, 2000, 0);
			return;
		}

		if(this.getVisibility("imageViewEndButton") == View.VISIBLE) {
			return;
		}

		this.systemData.itemIndex = index;
		this.puzzleItem.sendDataUseItem(this.playerData[0].userId, itemCode);
		this.core.sendMessageDelayed(24, 2000);
	}

	@Override
	public void recvDataItem(String response) {
		// Only a reply starting with ":ok," applies the item, and only while the game has not
		// ended.
		if(!response.startsWith(":ok,")) {
			return;
		}

		if(this.getVisibility("imageViewEndButton") == View.VISIBLE) {
			return;
		}

		this.useItem(this.systemData.itemIndex);
	}

	/**
	 * The slot's button is blacked out after use and the lock is released.
	 */
	private void useItem(int index) {
		this.setUseItemCommand(index);
		this.setImageResource(IMAGE_VIEW_ITEM + (index + 1), "battle_item_black");
		this.systemData.itemLock = false;
	}

	/**
	 * Sends "4=itemId" so the opponent applies the mirrored effect in useItemEnemy. The slot's
	 * code is reset in playerData before the local effect runs.
	 */
	private void setUseItemCommand(int index) {
		String itemCode = this.playerData[0].itemCodes[index];
		int itemId = this.puzzleItem.itemCodeToId(itemCode);
		this.puzzleUdp.setPlayerCommand(0, "4=" + itemId);
		this.playerData[0].resetItemCode(itemCode);
		this.useItem2(itemId);
	}

	/**
	 * Effects that change HP run only on the host, since the guest's "4=" command makes the host
	 * apply them.
	 */
	private void useItem2(int id) {
		String effectXml;
		String soundName;
		float volume = 1.0f;

		switch(id) {
			case 1:
			case 2:
				effectXml = "effect_heal";
				soundName = "se54";
				this.showEffectAnimation(this.getId(effectXml, "xml"));
				this.startSe(soundName, volume);
				if(this.systemData.host) {
					// For example, with hpMax 500, id 1 heals 100 and id 2 heals 500, capped at
					// hpMax by showPlayerHeal.
					float itemRateHeal = id == 1 ? 0.2f : 1.0f;
					this.showPlayerHeal((int)((float)this.playerData[0].hpMax * itemRateHeal));
				}
				break;
			case 3:
			case 4:
				effectXml = "effect_cure";
				soundName = "se54";
				this.showEffectAnimation(this.getId(effectXml, "xml"));
				this.startSe(soundName, volume);
				this.comboLimitPlayerBreak();
				this.mainView.changeDropsPoisonBreak();
				this.mainView.setDarkness(0);
				this.mainView.drawCanvas();
				if(this.systemData.host) {
					this.showPlayerHeal(this.playerData[0].hpMax);
				}
				break;
			case 5:
			case 6:
				soundName = "se47";
				this.startSe(soundName, volume);
				if(id == 5) {
					effectXml = "effect_resurrect1";
					this.showEffectAnimation(this.getId(effectXml, "xml"));
					this.reraisePlayer(1);
				} else {
					effectXml = "effect_resurrect2";
					this.showEffectAnimation(this.getId(effectXml, "xml"));
					this.reraisePlayer(2);
				}
				break;
			case 7:
			case 8:
				effectXml = "effect_damage_plus";
				soundName = "se29";
				this.showEffectAnimation(this.getId(effectXml, "xml"));
				this.startSe(soundName, volume);
				if(id == 7) {
					this.damageUpPlayer(1);
					// The odd-id version expires through message 315 after 20 s, while the even-id
					// version stays until reset. Ids 9, 15 and 17 below follow the same pattern
					// with their own break messages.
					this.core.sendMessageDelayed(315, 20000);
				} else {
					this.damageUpPlayer(2);
				}
				break;
			case 9:
			case 10:
				effectXml = "effect_combo_plus";
				soundName = "se29";
				this.showEffectAnimation(this.getId(effectXml, "xml"));
				this.startSe(soundName, volume);
				if(id == 9) {
					this.comboPlusPlayer(1);
					this.core.sendMessageDelayed(311, 20000);
				} else {
					this.comboPlusPlayer(4);
				}
				break;
			case 11:
			case 12:
				effectXml = "effect_change";
				soundName = "se31";
				this.showEffectAnimation(this.getId(effectXml, "xml"));
				this.startSe(soundName, volume);
				this.mainView.changeDropsAll();
				this.mainView.drawCanvas();
				break;
			case 13:
			case 14:
				effectXml = "effect_poison";
				soundName = "se25";
				this.showEffectAnimation(this.getId(effectXml, "xml"));
				this.startSe(soundName, volume);
				// Nothing changes locally. The opponent's useItemEnemy turns 6 (id 13) or 15 (id
				// 14) of its drops into type 6.
				break;
			case 15:
			case 16:
				effectXml = "effect_sleep";
				soundName = "se25";
				this.showEffectAnimation(this.getId(effectXml, "xml"));
				this.startSe(soundName, volume);
				if(id == 15) {
					this.darknessEnemy(1);
					this.core.sendMessageDelayed(309, 20000);
				} else {
					this.darknessEnemy(2);
				}
				break;
			case 17:
			case 18:
				effectXml = "effect_slow";
				soundName = "se25";
				this.showEffectAnimation(this.getId(effectXml, "xml"));
				this.startSe(soundName, volume);
				if(id == 17) {
					this.comboLimitEnemy(2);
					this.core.sendMessageDelayed(305, 20000);
				} else {
					this.comboLimitEnemy(6);
				}
				break;
			case 19:
			case 20:
				if(id == 19) {
					effectXml = "effect_thunder1";
				} else {
					effectXml = "effect_thunder2";
				}
				soundName = "se109";
				this.showEffectAnimation(this.getId(effectXml, "xml"));
				this.startSe(soundName, volume);
				if(this.systemData.host) {
					// For example, with an enemy hpMax of 400, id 19 deals 60 and id 20 deals 180.
					float itemRateThunder = id == 19 ? 0.15f : 0.45f;
					this.showEnemyDamage((int)((float)this.playerData[1].hpMax * itemRateThunder));
				}
				break;
		}

		this.showEffectItem(id, true);

		// Even ids also play the looping item background for 1300 ms and add itemPointS (default
		// 50). Odd ids add itemPointW (default 5). showGameOver adds these points to the win point
		// total.
		if(id % 2 == 0) {
			this.core.sendMessage(22);
			this.core.sendMessageDelayed(23, 1300);
			this.playerData[0].itemPoint += this.systemData.itemPointS;
		} else {
			this.playerData[0].itemPoint += this.systemData.itemPointW;
		}
	}

	@SuppressWarnings("unused")
	public void finishActivity(View view) {
		this.startSe11();
		this.finish();
	}

	/**
	 * A CPU battle has no UDP start signal, so the start overlay is dismissed as soon as the enemy
	 * image arrives. Networked battles wait for recvStart instead.
	 */
	private void recvImageEnemy(Bitmap bitmap) {
		this.setImageBitmap(IMAGE_VIEW_MAIN_CHAR, bitmap);
		this.setVisibility("textViewImageLoading", View.GONE);
		this.startAnimationAlpha(IMAGE_VIEW_MAIN_CHAR, 0.0f, 1.0f, 1000, 0);

		if(this.systemData.cpu) {
			this.hideStartView();
		}
	}

	/**
	 * Shows nothing when win points are disabled or zero. Id 1 fades in the start message, id 2
	 * the result message after a 1500 ms delay, and any other id the connection error text. A
	 * RuntimeException from the text lookups is printed and the message is skipped.
	 */
	private void showWinPoint(int id) {
		int winPoint = this.systemData.winPoint;

		if(this.systemData.winPointEnable == 0 || winPoint == 0) {
			return;
		}

		int duration;
		int offset;
		String viewName;
		String result;

		switch(id) {
			case 1:
				viewName = "textViewWinPointGameStart";
				result = "win_point_start_message";
				duration = 1000;
				offset = 0;
				break;
			case 2:
				viewName = "textViewWinPointGameOver";
				result = "win_point_result_message";
				duration = 1000;
				offset = 1500;
				break;
			default:
				viewName = "textViewWinPointGameOver";
				result = "connect_error_message3";
				duration = 500;
				offset = 0;
				break;
		}

		try {
			String message = this.getString(result, winPoint);
			int winPointColor = this.getWinpointColor(winPoint);
			this.setText(viewName, message, winPointColor);
			this.startAnimationAlpha(viewName, 0.0f, 1.0f, duration, offset);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void recvJsonPlayer(int id, String response) {
		// REQUEST_PLAYER_1 and REQUEST_PLAYER_2 are consecutive, so subtracting the first gives
		// index 0 or 1. Each parsed response adds 1 to playerCount, or 2 in a CPU battle where the
		// opponent is generated instead. The battle setup continues when the count reaches 2.
		int targetId = id - REQUEST_PLAYER_1;

		if(this.playerData == null || this.playerData[targetId] == null) {
			return;
		}

		this.playerData[targetId].parseJson(response);
		this.puzzleUdp.playerData[targetId].hp = this.playerData[targetId].hp;

		if(this.systemData.cpu) {
			this.setCpuParam();
			this.systemData.playerCount++;
		}

		this.systemData.playerCount++;

		if(this.systemData.playerCount == 2) {
			this.recvJsonPost();
		}
	}

	/**
	 * The order matters. setupViewAfter (message 114) reads apMax, the item buttons and panels
	 * need the parsed data, and the timer starts before any UDP receive loop so ready packets
	 * begin flowing.
	 */
	private void recvJsonPost() {
		this.systemData.winPoint = this.playerData[0].winPoint;
		this.core.sendMessage(114);
		this.setItemButton();
		this.setPlayerParam();
		this.setEnemyParam();
		this.startTimer();

		if(!this.systemData.cpu) {
			this.puzzleUdp.startRecvLoop();
		}
	}

	/**
	 * Returns a random integer between 80% and 120% of param, truncated, and never below 1. For
	 * param 50 the range is 40 to 60, and for param 0 the result is 1.
	 */
	private int getCpuParam(int param) {
		int min = (int)(0.8f * (float)param);
		int max = (int)(1.2f * (float)param);
		int enemyParam = (int)(Math.random() * (double)(max - min + 1)) + min;

		if(enemyParam == 0) {
			enemyParam = 1;
		}

		return enemyParam;
	}

	/**
	 * The CPU's stats are drawn around the player's base stats, and its hpMax is their sum. For
	 * example, 40 + 35 + 25 gives 100.
	 */
	private void setCpuParam() {
		this.playerData[1].name = "CPU";
		this.playerData[1].lv = this.getCpuParam(this.playerData[0].lv);
		this.playerData[1].str = this.getCpuParam(this.playerData[0].strDefault);
		this.playerData[1].def = this.getCpuParam(this.playerData[0].defDefault);
		this.playerData[1].agi = this.getCpuParam(this.playerData[0].agiDefault);
		this.playerData[1].hpMax = this.playerData[1].str + this.playerData[1].def + this.playerData[1].agi;
		this.playerData[1].charId = CPU_CHAR_ID;
		this.playerData[1].job = CPU_JOB;
		this.playerData[1].jobName = this.getString("char_create_job_name" + CPU_JOB);
		this.playerData[1].image = CPU_IMAGE_URL;
	}

	/**
	 * charId has the form "a-b" and selects the drawable game_char_a_b. Two squares, each a third
	 * of the image width on a side, are cut from the top row and handed to the start overlay. The
	 * boolean is createBitmap's filter argument: true for the local player and false for the
	 * opponent.
	 */
	private void setLoadingImage(int id) {
		String[] char_id = this.playerData[id].charId.split("-", -1);
		String gameCharImageName = "game_char_" + char_id[0] + "_" + char_id[1];
		Bitmap bitmap;

		try {
			bitmap = BitmapFactory.decodeResource(this.getResources(), this.getId(gameCharImageName, "drawable"));

			if(bitmap == null) {
				return;
			}

			int cutSize = (int)((double)bitmap.getWidth() / 3.0);
			boolean flip;

			if(id == 0) {
				flip = true;
			} else {
				flip = false;
			}

			Bitmap bitmapCutLeft = Bitmap.createBitmap(bitmap, 0, 0, cutSize, cutSize, null, flip);
			Bitmap bitmapCutRight = Bitmap.createBitmap(bitmap, cutSize, 0, cutSize, cutSize, null, flip);
			this.gameStart.setPlayerImage(id, bitmapCutLeft, bitmapCutRight);

			if(id == 0) {
				this.gameStart.setPlayerName(id, this.playerData[id].name);
				this.gameStart.setPlayerConnect(0);
			} else {
				this.gameStart.setEnemyName(this.playerData[id].lv, this.playerData[id].name);
			}
		} catch(OutOfMemoryError e){
			e.printStackTrace();
		}
	}

	private void setEnemyParam() {
		// The enemy portrait is fetched as REQUEST_IMAGE_ENEMY and comes back through
		// recvImageEnemy. Enemy HP starts full and is copied into PuzzleUdp.
		this.core.sendRequest(REQUEST_IMAGE_ENEMY, BASE_URL + this.playerData[1].image, 0);
		this.setLoadingImage(1);
		this.setText("textViewEnemyName", this.playerData[1].name + "　" + this.playerData[1].jobName + "　Lv:" + this.playerData[1].lv);
		String param = this.getString("battle_strength") + ":" + this.playerData[1].str + "　";
		param += this.getString("battle_defense") + ":" + this.playerData[1].def + "　";
		param += this.getString("battle_agility") + ":" + this.playerData[1].agi;
		this.setText("textViewEnemyParam", param);
		this.playerData[1].hp = this.playerData[1].hpMax;
		this.puzzleUdp.playerData[1].hp = this.playerData[1].hp;

		if(this.customProgressViewEnemyHp == null) {
			this.customProgressViewEnemyHp = (CustomProgressView)this.getView("customProgressViewEnemyHp");
		}

		if(this.customProgressViewEnemyHp != null) {
			this.customProgressViewEnemyHp.setMax(this.playerData[1].hpMax);
			this.customProgressViewEnemyHp.setColor(this.getId("custom_progress1", "drawable"));
		}

		this.setText("textViewEnemyHp", this.playerData[1].hp + " / " + this.playerData[1].hpMax);
	}

	private void setPlayerParam() {
		this.setLoadingImage(0);
		this.setText("textViewPlayerName", this.playerData[0].name + "　" + this.playerData[0].jobName + "　Lv:" + this.playerData[0].lv);
		String str = this.getString("battle_strength") + ":" + this.playerData[0].str + "　";
		str += this.getString("battle_defense") + ":" + this.playerData[0].def + "　";
		str += this.getString("battle_agility") + ":" + this.playerData[0].agi;
		this.setText("textViewPlayerParam", str);
		// The local player also starts at full HP, with the value mirrored to PuzzleUdp for the
		// first send.
		this.playerData[0].hp = this.playerData[0].hpMax;
		this.puzzleUdp.playerData[0].hp = this.playerData[0].hp;

		if(this.customProgressViewPlayerHp == null) {
			this.customProgressViewPlayerHp = (CustomProgressView)this.getView("customProgressViewPlayerHp");
		}

		if(this.customProgressViewPlayerHp != null) {
			this.customProgressViewPlayerHp.setMax(this.playerData[0].hpMax);
			this.customProgressViewPlayerHp.setColor(this.getId("custom_progress2", "drawable"));
		}

		this.setText("textViewPlayerHp", this.playerData[0].hp + " / " + this.playerData[0].hpMax);
	}

	private void setParamDamage() {
		// Half of agility, rounded, is added to both strength and defence. With agility 25, 13 is
		// added to each.
		this.playerData[0].str += (int)Math.round((double)this.playerData[0].agi / 2.0);
		this.playerData[0].def += (int)Math.round((double)this.playerData[0].agi / 2.0);

		// The faster side gets a fend bonus of (ratio − 1) × 10, capped at 15. Agility 30 against
		// 20 gives 5. On equal agility neither side gets a bonus.
		if(this.playerData[0].agi - this.playerData[1].agi > 0) {
			this.playerData[0].fend = (int)Math.round(((double)this.playerData[0].agi * 1.0 / (double)this.playerData[1].agi - 1.0) * 10.0);

			if(this.playerData[0].fend > 15) {
				this.playerData[0].fend = 15;
			}
		} else if(this.playerData[1].agi - this.playerData[0].agi > 0) {
			this.playerData[1].fend = (int)Math.round(((double)this.playerData[1].agi * 1.0 / (double)this.playerData[0].agi - 1.0) * 10.0);

			if(this.playerData[1].fend > 15) {
				this.playerData[1].fend = 15;
			}
		}

		// Base damage is (2 × str − enemy def) scaled by a random 80 to 120%, then clamped to 5 to
		// 25% of the enemy's hpMax. For example, str 60, def 40 and rate 100 give 80; with an
		// enemy hpMax of 300 that is clamped to 75.
		int rate = (int)(Math.random() * 41) + 80;
		this.systemData.paramDamage = ((double)this.playerData[0].str * 2.0 - (double)this.playerData[1].def) * ((double)rate * 0.01);
		int minDmg = (int)((double)this.playerData[1].hpMax * 0.05);
		int maxDmg = (int)((double)this.playerData[1].hpMax * 0.25);

		if(this.systemData.paramDamage < (double)minDmg) {
			this.systemData.paramDamage = minDmg;
		} else if(this.systemData.paramDamage > (double)maxDmg) {
			this.systemData.paramDamage = maxDmg;
		}

		// Jobs cycle through 1 to 4 around the enemy's job. Job 4 gives plusJob 1 and minusJob 3,
		// and job 1 gives plusJob 2 and minusJob 4. getEnemyDamage compares combos of these two
		// jobs.
		this.systemData.plusJob = this.playerData[1].job == 4 ? 1 : this.playerData[1].job + 1;
		this.systemData.minusJob = this.playerData[1].job == 1 ? 4 : this.playerData[1].job - 1;

		try {
			this.setImageBitmap("imageViewPlusJob", this.mainView.getBitmap(this.systemData.plusJob));
			this.setImageBitmap("imageViewMinusJob", this.mainView.getBitmap(this.systemData.minusJob));
		} catch(RuntimeException e) {
			e.printStackTrace();
		}

		this.setVisibility("tableLayoutPZB", View.VISIBLE);
	}

	private void setItemButton() {
		this.setButtonImage(0);
		this.setButtonImage(1);
		this.setButtonImage(2);
		this.setButtonImage(3);
		this.setButtonImage(4);
	}

	/**
	 * Item id 0 marks an empty slot: it shows the black image and hides the label. Otherwise the
	 * item code itself is the drawable name, and the label comes from battle_item_name plus the
	 * id. The PuzzleItem is created here if setupData has not run yet.
	 */
	private void setButtonImage(int id) {
		int targetId = id + 1;
		String itemCode = this.playerData[0].itemCodes[id];
		int resId;

		if(this.puzzleItem == null) {
			this.puzzleItem = new PuzzleItem(this);
		}

		int itemId = this.puzzleItem.itemCodeToId(itemCode);
		boolean enemy = false;

		if(itemId == 0) {
			resId = this.getId("battle_item_black", "drawable");
			this.setVisibility("textViewItem" + targetId, View.GONE);
		} else {
			resId = this.getId(itemCode, "drawable");
			if(itemId >= 13 && itemId <= 18) { enemy = true; }
			this.setText("textViewItem" + targetId, this.getString("battle_item_name" + itemId));
		}

		try {
			ImageView imageView = (ImageView)this.getView(IMAGE_VIEW_ITEM + targetId);

			if(imageView != null) {
				imageView.setImageResource(resId);

				// items that only work against a human opponent are greyed out in CPU battles
				if(this.systemData.cpu && enemy) {
					imageView.setColorFilter(0xBB333333);
				}
			}
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void hostAction() {
	}

	/**
	 * Clamps enemy HP at 0 and mirrors it to PuzzleUdp before the bar and text update. It then
	 * plays the hit sound, enemy shake, blue flash and damage number.
	 */
	private void showEnemyDamage(int damage) {
		this.playerData[1].hp -= damage;

		if(this.playerData[1].hp < 0) {
			this.playerData[1].hp = 0;
		}

		this.puzzleUdp.playerData[1].hp = this.playerData[1].hp;

		// On the host, zero HP ends the game or tries the enemy's reraise. The guest instead
		// schedules checkResult(1) two seconds later, which ends the game only if HP is still 0
		// after any update from the host.
		if(this.playerData[1].hp == 0) {
			if(this.systemData.host) {
				if(this.playerData[1].reraise == 0) {
					this.reraiseNone(1);
				} else {
					this.reraiseBreak(1);
				}
			} else {
				this.core.sendMessageDelayed(106, 1, 2000);
			}
		}

		if(this.customProgressViewEnemyHp != null) {
			this.customProgressViewEnemyHp.setProgress(this.playerData[1].hp);
		}

		this.setText("textViewEnemyHp", this.playerData[1].hp + " / " + this.playerData[1].hpMax);
		this.startSe("pzb_enemy_damage", 1.0f);
		this.startAnimation(IMAGE_VIEW_MAIN_CHAR, this.animationEnemyQuake);
		this.setBackgroundColor("linearLayoutEffectFlash", 0x99CCCCFF);
		this.animatorFlash.start();
		this.setText("textViewEnemyDamage", String.valueOf(damage), 0xFF00CCFF, 40);
		this.startAnimationAlpha("textViewEnemyDamage", 1.0f, 0.0f, 2000, 0);
	}

	private void showEnemyHeal(int heal) {
		this.playerData[1].hp += heal;

		if(this.playerData[1].hp > this.playerData[1].hpMax) {
			this.playerData[1].hp = this.playerData[1].hpMax;
		}

		this.puzzleUdp.playerData[1].hp = this.playerData[1].hp;

		if(this.customProgressViewEnemyHp != null) {
			this.customProgressViewEnemyHp.setProgress(this.playerData[1].hp);
		}

		this.setText("textViewEnemyHp", this.playerData[1].hp + " / " + this.playerData[1].hpMax);
	}

	private void enemyDestroy() {
		Util.log("PuzzleBattle: enemyDestroy()");
		this.startAnimationAlpha(IMAGE_VIEW_MAIN_CHAR, 1.0f, 0.0f, 1000, 0);
	}

	private void showPlayerDamage(int damage) {
		// Mirrors showEnemyDamage for the local player. reraiseNone(2) means a loss, and the guest
		// re-checks with checkResult(2). The HP bar shakes instead of the portrait, and the flash
		// is red.
		this.playerData[0].hp -= damage;

		if(this.playerData[0].hp < 0) {
			this.playerData[0].hp = 0;
		}

		this.puzzleUdp.playerData[0].hp = this.playerData[0].hp;

		if(this.playerData[0].hp == 0) {
			if(this.systemData.host) {
				if(this.playerData[0].reraise == 0) {
					this.reraiseNone(2);
				} else {
					this.reraiseBreak(0);
				}
			} else {
				this.core.sendMessageDelayed(106, 2, 2000);
			}
		}

		if(this.customProgressViewPlayerHp != null) {
			this.customProgressViewPlayerHp.setProgress(this.playerData[0].hp);
			this.customProgressViewPlayerHp.startAnimation(this.animationPlayerQuake);
		}

		this.startSe("pzb_player_damage", 1.0f);
		this.setBackgroundColor("linearLayoutEffectFlash", 0x99FF3333);
		this.animatorFlash.start();
		this.setText("textViewPlayerHp", this.playerData[0].hp + " / " + this.playerData[0].hpMax);
		this.setText("textViewPlayerDamage", "-" + damage, 0xFFFF3333, 30);
		this.startAnimationAlpha("textViewPlayerDamage", 1.0f, 0.0f, 2000, 0);
	}

	private void showPlayerHeal(int heal) {
		// Heals are capped at hpMax; for example, 450 + 100 with hpMax 500 becomes 500. The shown
		// amount is the requested heal, not the capped difference.
		this.playerData[0].hp += heal;

		if(this.playerData[0].hp > this.playerData[0].hpMax) {
			this.playerData[0].hp = this.playerData[0].hpMax;
		}

		this.puzzleUdp.playerData[0].hp = this.playerData[0].hp;

		if(this.customProgressViewPlayerHp != null) {
			this.customProgressViewPlayerHp.setProgress(this.playerData[0].hp);
		}

		this.setText("textViewPlayerHp", this.playerData[0].hp + " / " + this.playerData[0].hpMax);
		this.setText("textViewPlayerDamage", "+" + heal, 0xFFFF00FF, 30);
		this.startAnimationAlpha("textViewPlayerDamage", 1.0f, 0.0f, 2000, 0);
	}

	private void checkResult(int id) {
		// Ends the game only if it has not finished and the side named by id still has 0 HP. Id 1
		// checks the enemy and id 2 checks the player.
		if(this.systemData.finish || (id == 1 && this.playerData[1].hp != 0) || (id == 2 && this.playerData[0].hp != 0)) {
			return;
		}

		this.finishGame();
		this.showGameOver(id);
	}

	private void reraiseNone(int id) {
		this.finishGame();
		this.showGameOver(id);
	}

	/**
	 * Id 0 is the local player and id 1 the enemy. Reraise 2 always survives, reraise 1 survives
	 * half the time, and no reraise means defeat. A survivor sends "6=1" or "7=1" so the other
	 * device applies the same revival, then revives locally 600 ms later through message 319 or
	 * 321. A failed reraise 1 first shows the failure message.
	 */
	private void reraiseBreak(int id) {
		String commandKey;
		if(id == 0) { commandKey = "6"; } else { commandKey = "7"; }
		boolean destroy = false;

		if(this.playerData[id].reraise == 2) {
			destroy = false;
		} else if(this.playerData[id].reraise == 1) {
			int result = (int)(Math.random() * 2);

			if(result != 0) {
				destroy = false;
			} else {
				if(id == 0) {
					this.reraisePlayerBreak(0);
				} else {
					this.reraiseEnemyBreak(0);
				}

				destroy = true;
			}
		} else {
			destroy = true;
		}

		if(destroy) {
			this.finishGame();
			this.showGameOver(id == 0 ? 2 : 1);
		} else {
			this.puzzleUdp.setPlayerCommand(0, commandKey + "=" + 1);
			int methodKey;
			if(id == 0) { methodKey = 319; } else { methodKey = 321; }
			this.core.sendMessageDelayed(methodKey, 1, 600);
		}
	}

	@Override
	public void resetCombo() {
		this.playerData[0].combo = 0;
		this.playerData[0].count = 0;
		this.playerData[0].comboJob = 0;
		this.playerData[0].attack = 0;
	}

	private void hideStartView() {
		// The clock is set to the full 120000 ms before GO, and the match damage base is computed
		// from the now-final stats. Then the chat panel, start win points and READY are shown.
		this.systemData.currentTime = 120000;
		this.progressBarEnemyTime.setProgress(this.systemData.currentTime);
		this.setParamDamage();
		this.setVisibility("relativeLayoutLoading", View.GONE);

		if(this.gameStart != null) {
			this.gameStart.hideGameStart();
		}

		this.showMessageView(true);
		this.showWinPoint(1);
		this.showReadyGo(1);
	}

	private void showReadyGo(int id) {
		// Each caption waits 1400 ms and then posts its follow-up with arg1 = 2. READY (101) leads
		// to showReadyGo(2) for GO!, GO! (102) leads to startGame, and TIME UP! (108) leads to
		// finishTimeUp.
		this.systemData.ready = true;
		String viewName;
		String text;
		int delayedMessageCode;

		switch(id) {
			case 1:
				viewName = "textViewReady";
				text = "READY";
				delayedMessageCode = 101;
				break;
			case 2:
				viewName = "textViewReady";
				text = "GO!";
				delayedMessageCode = 102;
				break;
			default:
				viewName = "textViewGameOver";
				text = "TIME UP!";
				delayedMessageCode = 108;
				break;
		}

		this.setText(viewName, text);
		this.startAnimation(viewName, this.getAnimationSetReady());
		this.core.sendMessageDelayed(delayedMessageCode, 2, 1400);
	}

	/**
	 * Unlocks and shows the board. It resets PuzzleUdp's timing, stamps the AP and clock start
	 * times, and sets start so the timer begins counting. gameStart is dropped because the overlay
	 * is no longer used.
	 */
	private void startGame() {
		Util.log("PuzzleBattle: startGame()");
		this.setVisibility("textViewReady", View.INVISIBLE);
		this.setVisibility("textViewWinPointGameStart", View.INVISIBLE);
		this.showMessageView(false);

		if(this.mainView != null) {
			this.mainView.setLock(false);
			this.mainView.drawCanvas();
			this.mainView.setVisibility(View.VISIBLE);
		}

		if(this.puzzleUdp != null) {
			this.puzzleUdp.resetTime();
		}

		long currentTime = System.currentTimeMillis();

		for(int i = 0; i < 2; i++) {
			if(this.playerData != null && this.playerData[i] != null) {
				this.playerData[i].apTime = currentTime;
			}
		}

		if(this.systemData != null) {
			this.systemData.startTime = currentTime;
			this.systemData.timeCounter = this.systemData.timeCounterMax;
			this.systemData.start = true;
			this.gameStart = null;
		}
	}

	private void timeUp() {
		if(this.systemData.finish) {
			return;
		}

		this.finishGame();
		this.showReadyGo(3);
	}

	private void finishTimeUp() {
		// Only the host decides a timed-out match, comparing HP fractions. For example, 150/300 =
		// 0.5 against 100/250 = 0.4 is a win (1). Equal fractions are a draw (3). The guest learns
		// the result from the host's "8=" command.
		if(this.systemData.host) {
			double rateP = (double)this.playerData[0].hp * 1.0 / (double)this.playerData[0].hpMax;
			double rateE = (double)this.playerData[1].hp * 1.0 / (double)this.playerData[1].hpMax;
			if(rateP > rateE) {
				this.showGameOver(1);
			} else if(rateP < rateE) {
				this.showGameOver(2);
			} else {
				this.showGameOver(3);
			}
		}
	}

	/**
	 * Runs once per battle. Auto mode is switched off first with a null view, which skips the
	 * dead-player check in onClickSwitchAutoMode. Then the BGM stops, open panels close and the
	 * board locks.
	 */
	private void finishGame() {
		if(this.systemData.finish) {
			return;
		}

		Util.log("PuzzleBattle: finishGame()");

		if(this.systemData.autoMode) {
			this.onClickSwitchAutoMode(null);
		}

		this.systemData.finish = true;
		this.sound.stopBgm();
		this.onClickHideItemView(null);
		this.mainView.setLock(true);
		this.mainView.setFinish(true);
	}

	/**
	 * Result id 1 is a win, 2 a loss and 3 a draw. The host sends the result with both HP values
	 * so the guest can show the same ending. The result is sent to the server here unless a
	 * disconnect is in progress; onConnectedChanged sends it once the network returns.
	 */
	private void showGameOver(int id) {
		Util.log("PuzzleBattle: showGameOver()");
		this.systemData.result = id;

		if(this.systemData.host) {
			this.puzzleUdp.setPlayerCommand(0, "8=" + id + "=" + this.playerData[0].hp + "=" + this.playerData[1].hp);
		}

		if(!this.systemData.disconnect) {
			this.sendResult(id, 0);
		}

		switch(id) {
			case 1:
				this.startSe("jingle13", 1.0f);
				if(this.playerData[1].hp == 0) { this.enemyDestroy(); }
				break;
			case 2:
				this.startSe("jingle14", 1.0f);

				// A loss earns 1 and a draw 2. In CPU battles these are earned only when useKey is
				// 1. A win keeps the value loaded from the player record.
				if(this.systemData.useKey == 1) {
					this.systemData.winPoint = 1;
				} else {
					this.systemData.winPoint = this.systemData.cpu ? 0 : 1;
				}

				break;
			default:
				this.startSe("jingle14", 1.0f);

				if(this.systemData.useKey == 1) {
					this.systemData.winPoint = 2;
				} else {
					this.systemData.winPoint = this.systemData.cpu ? 0 : 2;
				}

				break;
		}

		// Item points are added on top. For example, a networked loss after one strong and one
		// weak item gives 1 + 55 = 56.
		this.systemData.winPoint += this.playerData[0].itemPoint;

		if(this.systemData.winPoint > 0 || this.systemData.disconnect) {
			this.showWinPoint(this.systemData.disconnect ? 3 : 2);
		}

		ImageView imageView = (ImageView)this.getView("imageViewGameOver");
		View effectView = this.getView("linearLayoutEffect");

		if(this.gameOver != null) {
			this.gameOver.showAnimationGameOver(imageView, effectView, id);
		}

		// The end button fades in over 1500 ms. Message 47 fades the board out using arg1 as the
		// duration, and message 48 opens the result dialog 3000 ms later.
		this.startAnimationAlpha("imageViewEndButton", 0.0f, 1.0f, 1500, 0);
		this.core.sendMessage(47, 1500);
		this.core.sendMessageDelayed(48, 3000);
	}

	/**
	 * Fades the board between 0 and 0.99 alpha in the given direction over duration ms.
	 */
	private void setAlphaMainView(boolean visible, int duration) {
		float alphaStart;
		float alphaEnd;

		if(visible) {
			alphaStart = 0.0f;
			alphaEnd = 0.99f;
		} else {
			alphaStart = 0.99f;
			alphaEnd = 0.0f;
		}

		PropertyValuesHolder propertyFrame = PropertyValuesHolder.ofFloat("alpha", alphaStart, alphaEnd);
		ObjectAnimator animatorFrame = ObjectAnimator.ofPropertyValuesHolder(this.mainView, propertyFrame);
		animatorFrame.setDuration(duration);
		animatorFrame.start();
	}

	private void showGameOverFinish() {
		this.showDialogResult();
	}

	/**
	 * The background resource must be an AnimationDrawable, since it is cast. A running animation
	 * is stopped first so each use replays from the first frame.
	 */
	private void showEffectAnimation(int resId) {
		ImageView effect = (ImageView)this.getView("imageViewEffectItem");

		if(effect != null) {
			effect.setVisibility(View.VISIBLE);
			effect.setBackgroundResource(resId);
			AnimationDrawable anim = (AnimationDrawable)effect.getBackground();

			if(anim.isRunning()) {
				anim.stop();
			}

			anim.start();
		}
	}

	private void showPlayerDamageCombo(int combo) {
		this.setText("textViewEnemyCombo", this.getString("enemy_combo", combo));
		this.startAnimationAlpha("textViewEnemyCombo", 1.0f, 0.0f, 2000, 0);
	}

	private void showPlayerFend() {
		try {
			this.startSe("se87", 1.0f);
			this.setText("textViewPlayerDamage", this.getString("player_fend1"), 0xFFFFFF00, 20);
			this.startAnimationAlpha("textViewPlayerDamage", 1.0f, 0.0f, 2000, 0);
			this.setBackgroundColor("linearLayoutEffectFlash", 0x99FFFF00);
			this.animatorFlash.start();
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void showEnemyFend() {
		try {
			this.startSe("se87", 1.0f);
			this.setText("textViewEnemyDamage", this.getString("enemy_fend1"), 0xFFFFFF00, 25);
			this.startAnimationAlpha("textViewEnemyDamage", 1.0f, 0.0f, 2000, 0);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void showEffectItem(int id, boolean player) {
		int color;
		String message_name;

		if(player) {
			color = ITEM_EFFECT_PLAYER_COLOR;
			message_name = "player_item_message";
		} else {
			color = ITEM_EFFECT_ENEMY_COLOR;
			message_name = "enemy_item_message";
		}

		this.setText("textViewItemMessage", this.getString(message_name, this.getString("battle_item_name" + id)), color);
		this.startAnimationAlpha("textViewItemMessage", 1.0f, 0.0f, 3000, 0);
	}

	/**
	 * Holds the activity weakly so queued ticks do not keep a destroyed activity alive. Each
	 * handled tick schedules the next after 50 ms, so the loop only stops when stopTimer removes
	 * the queued message or the activity has been collected.
	 */
	private static class TimerHandler extends Handler {
		private WeakReference<PuzzleBattleActivity> reference;

		private TimerHandler(PuzzleBattleActivity activity) {
			this.reference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			if(this.reference == null) {
				return;
			}

			PuzzleBattleActivity activity = this.reference.get();

			if(activity == null) {
				return;
			}

			activity.timerProcess();
			sendMessageDelayed(obtainMessage(), 50);
		}
	}

	private void startTimer() {
		Util.log("PuzzleBattle: startTimer()");
		this.timerHandler = new TimerHandler(this);
		this.timerHandler.sendEmptyMessage(0);
	}

	private void stopTimer() {
		Util.log("PuzzleBattle: stopTimer()");

		if(this.timerHandler != null) {
			this.timerHandler.removeMessages(0);
		}
	}

	/**
	 * Game ticks run only after GO and before the finish. Each tick decrements the counter, runs
	 * selfAction, checks the connection every 40 ticks (2 s) in networked play, and makes the CPU
	 * attack every 100 ticks (5 s). Networked play also sends a UDP packet every tick: ready
	 * packets before the start, state packets after.
	 */
	private void timerProcess() {
		if(this.systemData == null) {
			return;
		}

		if(!this.systemData.finish && this.systemData.start) {
			if(this.systemData.timeCounter > 0) {
				this.systemData.timeCounter--;
			}

			this.systemData.playTime++;
			this.core.sendMessage(200);

			if(!this.systemData.cpu && (this.systemData.timeCounter % 40 == 0)) {
				this.core.sendMessage(202);
			}

			if(this.systemData.cpu && (this.systemData.timeCounter % 100 == 0)) {
				this.core.sendMessage(207);
			}
		}

		if(!this.systemData.cpu) {
			if(!this.systemData.start) {
				this.core.sendMessage(205);
			} else {
				this.core.sendMessage(206);
			}
		}
	}

	private void selfAction() {
		// The clock is refreshed every fifth tick, about every 250 ms. Auto mode advances on every
		// tick.
		if(this.systemData.playTime % 5 == 0) {
			this.updatePlayTime(System.currentTimeMillis());
		}

		if(this.systemData.autoMode) {
			this.autoAction();
		}
	}

	private void updatePlayTime(long now) {
		// Remaining time is measured against the wall clock instead of counting ticks. For
		// example, 30500 ms after startTime it shows 89500. Once it reaches 0, the guard at the
		// top stops further updates, so timeUp runs from here only once.
		if(this.systemData.currentTime == 0) {
			return;
		}

		int timeElapsed = (int)(now - this.systemData.startTime);
		this.systemData.currentTime = 120000 - timeElapsed;

		if(this.systemData.currentTime < 0) {
			this.systemData.currentTime = 0;
		}

		if(this.systemData.currentTime == 0) {
			this.timeUp();
		}

		this.progressBarEnemyTime.setProgress(this.systemData.currentTime);
	}

	private void autoAction() {
		// AP rises by 1 per tick, so with apMax 100 a full gauge takes about 100 ticks, or roughly
		// 5 s. When full, AP resets and an auto item is tried first; if none is used, a random
		// attack is made.
		if(this.playerData[0].dead) {
			return;
		}

		if(this.playerData[0].ap < this.playerData[0].apMax) {
			this.playerData[0].ap++;
		} else {
			this.playerData[0].ap = 0;

			if(!this.isUseAutoItem()) {
				this.cpuAction();
			}
		}

		if(this.progressViewAuto != null) {
			this.progressViewAuto.setProgress(this.playerData[0].ap, 0);
		}
	}

	private void enemyAction() {
		// The player avoids the hit when a roll of 0 to 100 is below fend + 10. Otherwise damage
		// is 20% of a value drawn around the CPU's hpMax. With hpMax 300 the draw is 240 to 360,
		// giving 48 to 72.
		if((int)(Math.random() * (double)(100 + 1)) < this.playerData[0].fend + 10) {
			this.showPlayerFend();
		} else {
			int enemyStr = this.getCpuParam(this.playerData[1].hpMax);
			int damage = (int)((float)enemyStr * 0.2f);
			this.showPlayerDamage(damage);
		}
	}

	private void cpuAction() {
		// Picks a combo of 1 to 7 with an enhance level three times that. There is a 35% chance of
		// also healing at level 3 200 ms later through message 2, which is 15% of hpMax.
		int level = (int)(Math.random() * 7.0) + 1;
		double variation = Math.random() * 100.0;

		if((int)variation < 35) {
			this.core.sendMessageDelayed(2, 3, 200);
		}

		this.setPlayerAttack(level, level * 3);
	}

	/**
	 * Auto items are tried only when the auto item switch is on. Heal items take priority over the
	 * rest.
	 */
	private boolean isUseAutoItem() {
		if(!this.systemData.autoItem) {
			return false;
		}

		if(this.isUseCpuHealItem()) {
			return true;
		} else {
			if(this.isUseCpuEtcItem()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Checks are made in a fixed order, each against an HP threshold. The first item owned whose
	 * condition holds is used. For example, at 35% HP with item0_1w owned, item0_1w is used,
	 * because its 60% check comes first. Reraise items are skipped while a reraise is already
	 * active.
	 */
	private boolean isUseCpuHealItem() {
		if(this.playerData[0].itemCount == 0) {
			return false;
		}

		String item_code = "";

		if(this.playerData[0].checkItemCode("item0_1w") && this.playerData[0].hp <= (float)this.playerData[0].hpMax * 0.6f) {
			item_code = "item0_1w";
		} else if(this.playerData[0].checkItemCode("item0_1s") && this.playerData[0].hp <= (float)this.playerData[0].hpMax * 0.4f) {
			item_code = "item0_1s";
		} else if(this.playerData[0].checkItemCode("item0_2w") && this.playerData[0].hp <= (float)this.playerData[0].hpMax * 0.5f && this.playerData[0].reraise == 0) {
			item_code = "item0_2w";
		} else if(this.playerData[0].checkItemCode("item0_2s") && this.playerData[0].hp <= (float)this.playerData[0].hpMax * 0.3f && this.playerData[0].reraise == 0) {
			item_code = "item0_2s";
		} else if(this.playerData[0].checkItemCode("item0_7s") && this.playerData[0].hp <= (float)this.playerData[0].hpMax * 0.2f) {
			item_code = "item0_7s";
		}

		if(!item_code.isEmpty()) {
			this.useItemAuto(item_code);
			return true;
		}

		return false;
	}

	private boolean isUseCpuEtcItem() {
		if(this.playerData[0].itemCount == 0) {
			return false;
		}

		// A 10% chance per full gauge. The first non-empty slot is taken, and items with id 6 or
		// lower are left for the heal logic.
		if((int)(Math.random() * 100.0) < 10) {
			String item_code = "0";

			for(int i = 0; i < 5; i++) {
				item_code = this.playerData[0].itemCodes[i];

				if(!item_code.equals("0")) {
					break;
				}
			}

			int itemId = this.puzzleItem.itemCodeToId(item_code);

			if(itemId <= 6) {
				return false;
			}

			this.useItemAuto(item_code);
			return true;
		}

		return false;
	}

	private void useItemAuto(String code) {
		// Slot lookup falls back to 0 when the code is not found. The item then goes through the
		// same message 300 path as a tap.
		this.systemData.itemLock = true;
		int index = 0;

		for(int i = 0; i < 5; i++) {
			if(code.equals(this.playerData[0].itemCodes[i])) {
				index = i;
				break;
			}
		}

		this.core.sendMessage(300, index);
	}

	private String getAttackCommand() {
		// Format is "1=combo=attack", for example "1=4=37"; an attack of 0 means the hit was
		// fended.
		return "1=" + this.playerData[0].combo + "=" + this.playerData[0].attack;
	}

	/**
	 * Opens the connection error dialog when the opponent's last timestamp in PuzzleUdp is more
	 * than 10 s old.
	 */
	private void checkConnect() {
		if(this.systemData.finish) {
			return;
		}

		long enemyTime = this.puzzleUdp.playerData[1].time;
		long currentTime = System.currentTimeMillis();
		long timeDifference = currentTime - enemyTime;

		if(timeDifference > 10000L) {
			this.showDialogConnectError();
		}
	}

	/**
	 * Turns an HP value from the host into a damage or heal display for that side. For example,
	 * 300 falling to 250 shows 50 damage. The show methods then store the new HP.
	 */
	private void recvPlayerHpAfter(int player, int hp) {
		if(hp < this.playerData[player].hp) {
			int damage = this.playerData[player].hp - hp;

			if(player == 0) {
				this.showPlayerDamage(damage);
			} else {
				this.showEnemyDamage(damage);
			}
		} else if(hp > this.playerData[player].hp) {
			int heal = hp - this.playerData[player].hp;

			if(player == 0) {
				this.showPlayerHeal(heal);
			} else {
				this.showEnemyHeal(heal);
			}
		}
	}

	/**
	 * Commands come from the opponent's point of view, so its player is the local enemy. Code 1 is
	 * its attack on us, 2 its heal, 3 poison damage to itself, 4 an item, 5 a chat message, 6 and
	 * 7 reraise outcomes, and 8 the host's result. Malformed fields throw and are caught here.
	 */
	private void recvPlayerCommandAfter(int id, String data) {
		if(data == null || data.isEmpty()) {
			return;
		}

		int commandId;
		String[] commandData;

		try {
			commandData = data.split("=", -1);
			commandId = Integer.parseInt(commandData[0]);

			switch(commandId) {
				case 1:
					int combo = Integer.parseInt(commandData[1]);
					int attack = Integer.parseInt(commandData[2]);

					if(combo > 0) {
						this.showPlayerDamageCombo(combo);
					}

					if(attack == 0) {
						this.showPlayerFend();
					} else if(this.systemData.host) {
						this.showPlayerDamage(attack);
					}
					break;
				case 2:
					if(this.systemData.host) {
						int heal = Integer.parseInt(commandData[1]);
						this.showEnemyHeal(heal);
					}
					break;
				case 3:
					if(this.systemData.host) {
						int damage = Integer.parseInt(commandData[1]);
						this.showEnemyDamage(damage);
					}
					break;
				case 4:
					int item = Integer.parseInt(commandData[1]);
					this.useItemEnemy(item);
					break;
				case 5:
					this.showMessage(false, commandData[1]);
					break;
				case 6:
					int reraise = Integer.parseInt(commandData[1]);
					this.reraiseEnemyBreak(reraise);
					break;
				case 7:
					int reraise2 = Integer.parseInt(commandData[1]);
					this.reraisePlayerBreak(reraise2);
					break;
				case 8:
					this.recvResultData(commandData);
					break;
			}
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void recvResultData(String[] data) {
		// recvFinish makes duplicate result packets end the game only once. HP fields are the
		// sender's player then enemy, so they map to local indices 1 and 0.
		if(this.puzzleUdp.recvFinish) {
			return;
		}

		this.puzzleUdp.recvFinish = true;
		int result = Integer.parseInt(data[1]);
		int result_data = 1;

		if(data.length >= 3) {
			this.recvPlayerHp(1, Integer.parseInt(data[2]));
			this.recvPlayerHp(0, Integer.parseInt(data[3]));
		}

		// the received result is from the host's side, so win and lose are swapped
		switch(result) {
			case 1:
				result_data = 2;
				break;
			case 3:
				result_data = 3;
				break;
		}

		this.finishGame();
		this.showGameOver(result_data);
	}

	private void recvSystemCommandAfter(String data) {
		try {
			String[] dataList = data.split("=", -1);
			Integer.parseInt(dataList[0]);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors useItem2 for items the opponent used. Heal, cure and thunder HP changes happen only
	 * on the host. Poison, sleep and slow act on the local board and combos, with the weaker
	 * versions expiring after 20 s through their break messages.
	 */
	private void useItemEnemy(int id) {
		this.startSe("se25", 1.0f);
		this.showEffectItem(id, false);

		switch(id) {
			case 1:
			case 2:
				if(this.systemData.host) {
					float itemRateHeal = id == 1 ? 0.2f : 1.0f;
					this.showEnemyHeal((int)((float)this.playerData[1].hpMax * itemRateHeal));
				}
				break;
			case 3:
			case 4:
				this.darknessEnemyBreak();
				this.comboLimitEnemyBreak();
				if(this.systemData.host) {
					this.showEnemyHeal(this.playerData[1].hpMax);
				}
				break;
			case 5:
				this.reraiseEnemy(1);
				break;
			case 6:
				this.reraiseEnemy(2);
				break;
			case 7:
				this.damageUpEnemy(1);
				this.core.sendMessageDelayed(307, 20000);
				break;
			case 8:
				this.damageUpEnemy(2);
				break;
			case 9:
				this.comboPlusEnemy(1);
				this.core.sendMessageDelayed(303, 20000);
				break;
			case 10:
				this.comboPlusEnemy(4);
				break;
			case 13:
				this.changeDropsPoison(6);
				break;
			case 14:
				this.changeDropsPoison(15);
				break;
			case 15:
				this.darknessPlayer(1);
				this.core.sendMessageDelayed(317, 20000);
				break;
			case 16:
				this.darknessPlayer(2);
				break;
			case 17:
				this.comboLimitPlayer(2);
				this.core.sendMessageDelayed(313, 20000);
				break;
			case 18:
				this.comboLimitPlayer(6);
				break;
			case 19:
			case 20:
				if(this.systemData.host) {
					float itemRateThunder = id == 19 ? 0.15f : 0.45f;
					this.showPlayerDamage((int)((float)this.playerData[0].hpMax * itemRateThunder));
				}
				break;
		}
	}

	/**
	 * Turns num random drops on the local board into type 6 and redraws.
	 */
	private void changeDropsPoison(int num) {
		this.mainView.changeDropsRandom(6, num);
		this.mainView.drawCanvas();
	}

	private void comboLimitEnemy(int id) {
		// damageDown is the combo count at or below which our attacks are fended in
		// setPlayerAttack. Value 2 blocks combos of 1 or 2, and value 6 blocks up to 6. The
		// setters below all pair a status value with its icon, and each break method resets the
		// value to 0 and hides the icon.
		this.playerData[1].damageDown = id;
		this.setImageResource("imageViewIconEnemy3", id == 2 ? "icon_down1" : "icon_down2");
		this.setVisibility("imageViewIconEnemy3", View.VISIBLE);
	}

	private void comboLimitEnemyBreak() {
		this.playerData[1].damageDown = 0;
		this.setVisibility("imageViewIconEnemy3", View.GONE);
	}

	private void comboPlusEnemy(int id) {
		this.playerData[1].comboPlus = id;
		this.setImageResource("imageViewIconEnemy2", id == 1 ? "icon_up1" : "icon_up2");
		this.setVisibility("imageViewIconEnemy2", View.VISIBLE);
	}

	private void comboPlusEnemyBreak() {
		this.playerData[1].comboPlus = 0;
		this.setVisibility("imageViewIconEnemy2", View.GONE);
	}

	private void damageUpEnemy(int id) {
		this.playerData[1].damageUp = id;
		this.setImageResource("imageViewIconEnemy1", id == 1 ? "icon_kyuso1" : "icon_kyuso2");
		this.setVisibility("imageViewIconEnemy1", View.VISIBLE);
	}

	private void damageUpEnemyBreak() {
		this.playerData[1].damageUp = 0;
		this.setVisibility("imageViewIconEnemy1", View.GONE);
	}

	private void darknessEnemy(int id) {
		this.playerData[1].darkness = id;
		this.setImageResource("imageViewIconEnemy4", id == 1 ? "icon_dark1" : "icon_dark2");
		this.setVisibility("imageViewIconEnemy4", View.VISIBLE);
	}

	private void darknessEnemyBreak() {
		this.playerData[1].darkness = 0;
		this.setVisibility("imageViewIconEnemy4", View.GONE);
	}

	private void damageUpPlayer(int id) {
		this.playerData[0].damageUp = id;
		this.setImageResource("imageViewIconPlayer1", id == 1 ? "icon_kyuso1" : "icon_kyuso2");
		this.setVisibility("imageViewIconPlayer1", View.VISIBLE);
	}

	private void damageUpPlayerBreak() {
		this.playerData[0].damageUp = 0;
		this.setVisibility("imageViewIconPlayer1", View.GONE);
	}

	private void comboPlusPlayer(int id) {
		// Unlike the enemy setters, the local combo bonus is also pushed to the board view.
		this.playerData[0].comboPlus = id;
		this.mainView.setComboPlus(id);
		this.setImageResource("imageViewIconPlayer2", id == 1 ? "icon_up1" : "icon_up2");
		this.setVisibility("imageViewIconPlayer2", View.VISIBLE);
	}

	private void comboPlusPlayerBreak() {
		this.playerData[0].comboPlus = 0;
		this.mainView.setComboPlus(0);
		this.setVisibility("imageViewIconPlayer2", View.GONE);
	}

	private void comboLimitPlayer(int id) {
		this.playerData[0].damageDown = id;
		this.setImageResource("imageViewIconPlayer3", id == 2 ? "icon_down1" : "icon_down2");
		this.setVisibility("imageViewIconPlayer3", View.VISIBLE);
	}

	private void comboLimitPlayerBreak() {
		this.playerData[0].damageDown = 0;
		this.setVisibility("imageViewIconPlayer3", View.GONE);
	}

	private void darknessPlayer(int id) {
		// The board is redrawn immediately so the darkness level shows without waiting for the
		// next move.
		this.playerData[0].darkness = id;
		this.mainView.setDarkness(id);
		this.mainView.drawCanvas();
		this.setImageResource("imageViewIconPlayer4", id == 1 ? "icon_dark1" : "icon_dark2");
		this.setVisibility("imageViewIconPlayer4", View.VISIBLE);
	}

	private void darknessPlayerBreak() {
		this.playerData[0].darkness = 0;
		this.mainView.setDarkness(0);
		this.mainView.drawCanvas();
		this.setVisibility("imageViewIconPlayer4", View.GONE);
	}

	private void reraisePlayer(int id) {
		// The HP bar changes colour while a reraise is held, and reraiseBreak reads the level (1
		// or 2) when HP hits 0.
		this.playerData[0].reraise = id;

		if(this.customProgressViewPlayerHp != null) {
			this.customProgressViewPlayerHp.setColor(this.getId("custom_progress3", "drawable"));
		}

		this.setImageResource("imageViewIconPlayer0", id == 1 ? "icon_rev1" : "icon_rev2");
		this.setVisibility("imageViewIconPlayer0", View.VISIBLE);
	}

	private void reraisePlayerBreak(int result) {
		// Result 1 means revival: the host heals 50% of hpMax for reraise 1 or 100% for reraise 2.
		// Any other result shows the failure text. In both cases the reraise is consumed and the
		// normal bar colour returns.
		if(result == 1) {
			float itemRateHeal = 1.0f;
			this.startSe("se54", 1.0f);

			if(this.systemData.host) {
				if(this.playerData[0].reraise == 1) {
					itemRateHeal = 0.5f;
				}

				this.showPlayerHeal((int)((float)this.playerData[0].hpMax * itemRateHeal));
			}
		} else {
			this.setText("textViewItemMessage", this.getString("battle_item_failure405_"), ITEM_EFFECT_ENEMY_COLOR);
			this.startAnimationAlpha("textViewItemMessage", 1.0f, 0.0f, 3000, 0);
		}

		this.playerData[0].reraise = 0;

		if(this.customProgressViewPlayerHp != null) {
			this.customProgressViewPlayerHp.setColor(this.getId("custom_progress2", "drawable"));
		}

		this.setVisibility("imageViewIconPlayer0", View.GONE);
	}

	private void reraiseEnemy(int id) {
		this.playerData[1].reraise = id;

		if(this.customProgressViewEnemyHp != null) {
			this.customProgressViewEnemyHp.setColor(this.getId("custom_progress4", "drawable"));
		}

		this.setImageResource("imageViewIconEnemy0", id == 1 ? "icon_rev1" : "icon_rev2");
		this.setVisibility("imageViewIconEnemy0", View.VISIBLE);
	}

	private void reraiseEnemyBreak(int result) {
		// Only the host heals the enemy. A guest just clears the status and waits for the HP value
		// from the host.
		if(result == 1 && this.systemData.host) {
			float itemRateHeal = 1.0f;
			if(this.playerData[1].reraise == 1) {
				itemRateHeal = 0.5f;
			}

			this.showEnemyHeal((int)((float)this.playerData[1].hpMax * itemRateHeal));
		}

		this.playerData[1].reraise = 0;

		if(this.customProgressViewEnemyHp != null) {
			this.customProgressViewEnemyHp.setColor(this.getId("custom_progress1", "drawable"));
		}

		this.setVisibility("imageViewIconEnemy0", View.GONE);
	}

	/**
	 * Ignored after the finish and in CPU battles. If the loading overlay is still up, the battle
	 * never started and the boot dialog closes the screen. Otherwise the match ends and confirming
	 * the dialog records a win.
	 */
	private void showDialogConnectError() {
		Util.log("PuzzleBattle: showDialogConnectError()");

		if(this.systemData.finish || this.systemData.cpu) {
			return;
		}

		this.stopTimer();
		if(this.getVisibility("relativeLayoutLoading") == View.VISIBLE) {
			this.showDialogConnectErrorBoot();
			return;
		}
		this.finishGame();
		Resources r = this.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(r.getString(this.getId("connect_error_title", "string")));
		builder.setMessage(r.getString(this.getId("connect_error_message1", "string")));
		builder.setCancelable(false);
		builder.setPositiveButton(r.getString(this.getId("yes", "string")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showGameOver(1);
			}
		});
		builder.show();
	}

	/**
	 * Marks the battle finished so the dialog appears once, and its button closes the activity.
	 */
	private void showDialogConnectErrorBoot() {
		if(this.systemData.finish) {
			return;
		}

		this.systemData.finish = true;
		Resources r = this.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(r.getString(this.getId("connect_error_title", "string")));
		builder.setMessage(r.getString(this.getId("connect_error_message2", "string")));
		builder.setCancelable(false);
		builder.setPositiveButton(r.getString(this.getId("yes", "string")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finishActivity(null);
			}
		});
		builder.show();
	}

	/**
	 * Skips the dialog when neither gold nor experience was earned and reopens the chat panel
	 * directly.
	 */
	private void showDialogResult() {
		if(this.systemData.gold == 0 && this.systemData.exp == 0) {
			this.showMessageView(true);
			return;
		}

		Resources r = this.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(r.getString(this.getId("gold_exp_result_message", "string"), this.systemData.gold, this.systemData.exp));
		builder.setCancelable(false);
		builder.setPositiveButton(r.getString(this.getId("ok", "string")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showMessageView(true);
			}
		});
		builder.show();
	}

	@SuppressWarnings("unused")
	public void onClickSwitchAutoMode(View view) {
		this.startSe11();

		if(this.systemData == null) {
			return;
		}

		if(!this.systemData.start || this.systemData.finish || (view != null && this.playerData[0].dead)) {
			return;
		}

		int mainView;
		int autoView;

		if(this.systemData.autoMode) {
			this.systemData.autoMode = false;
			mainView = View.VISIBLE;
			autoView = View.INVISIBLE;
		} else {
			this.systemData.autoMode = true;
			mainView = View.INVISIBLE;
			autoView = View.VISIBLE;
		}

		this.setVisibility("mainView", mainView);
		this.setVisibility("linearLayoutAuto", autoView);
		this.playerData[0].resetAp();

		if(this.progressViewAuto != null) {
			this.progressViewAuto.setProgress(0, 0);
		}
	}

	@SuppressWarnings("unused")
	public void onClickAutoItemOn(View view) {
		if(this.systemData == null) {
			return;
		}

		this.startSe11();
		this.systemData.autoItem = true;
		this.setImageResource("imageViewAutoItem", "button_olb_auto_item_on");
	}

	@SuppressWarnings("unused")
	public void onClickAutoItemOff(View view) {
		if(this.systemData == null) {
			return;
		}

		this.startSe11();
		this.systemData.autoItem = false;
		this.setImageResource("imageViewAutoItem", "button_olb_auto_item_off");
	}

	@SuppressWarnings("unused")
	public void onClickHideItemView(View view) {
		if(this.systemData == null) {
			return;
		}

		if(this.systemData.showItemView) {
			this.showItemView(false);
		} else if(this.systemData.showChatView) {
			this.showMessageView(false);
		}
	}

	@SuppressWarnings("unused")
	public void onClickShowItemView(View view) {
		if(this.systemData == null) {
			return;
		}

		if(!this.systemData.start || this.systemData.finish || this.playerData[0].dead) {
			return;
		}

		this.startSe11();
		this.showItemView(!this.systemData.showItemView);
	}

	/**
	 * The item and chat panels are mutually exclusive; opening one closes the other. A hide only
	 * slides the panel out if it was showing, so an already hidden panel is not animated.
	 */
	private void showItemView(boolean show) {
		if(show) {
			this.showMessageView(false);
			this.startAnimationTranslate("frameLayoutBattleItem", true);
		} else if(this.systemData.showItemView) {
			this.startAnimationTranslate("frameLayoutBattleItem", false);
		}

		this.systemData.showItemView = show;
	}

	@SuppressWarnings("unused")
	public void onClickShowMessageView(View view) {
		if(this.systemData == null) {
			return;
		}

		this.startSe11();
		this.showMessageView(!this.systemData.showChatView);
	}

	private void showMessageView(boolean show) {
		if(show) {
			this.showItemView(false);
			this.startAnimationTranslate("frameLayoutBattleMessage", true);
		} else if(this.systemData.showChatView) {
			this.startAnimationTranslate("frameLayoutBattleMessage", false);
		}

		this.systemData.showChatView = show;
	}

	@SuppressWarnings("unused")
	public void onClickSendBattleMessage(View view) {
		Resources resources = this.getResources();
		String buttonName = resources.getResourceEntryName(view.getId());
		String messageCode = Util.getClipString(buttonName, "textViewBattleMessage(.+)");
		this.puzzleUdp.setPlayerCommand(0, "5=" + messageCode);
		this.showMessageView(false);
		this.showMessage(true, messageCode);
	}

	/**
	 * The local player's message plays se20 at half volume and the opponent's plays se21. Each
	 * fades out over 4 s.
	 */
	public void showMessage(boolean player, String messageCode) {
		String messageTextView;

		if(player) {
			this.startSe("se20", 0.5f);
			messageTextView = "textViewBattleMessagePlayer";
		} else {
			this.startSe("se21", 1.0f);
			messageTextView = "textViewBattleMessageEnemy";
		}

		this.setText(messageTextView, this.getString("battle_message" + messageCode));
		this.startAnimationAlpha(messageTextView, 1.0f, 0.0f, 4000, 0);
	}

	/**
	 * Records the current connection kind, then registers a connectivity broadcast receiver that
	 * reports each change to onConnectedChanged.
	 */
	private void setNetworkEvent() {
		ConnectivityManager connectivityManager = (ConnectivityManager)this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		if(connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			this.networkStatus = this.getConnectedState(networkInfo);
			this.connectivityActionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

					if(connectivityManager != null) {
						NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
						boolean connected = networkInfo != null && networkInfo.isConnected();
						NetworkStatus status = getConnectedState(networkInfo);
						onConnectedChanged(connected, status);
					}
				}
			};

			this.registerReceiver(this.connectivityActionReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		}
	}

	private void onConnectedChanged(boolean connected, NetworkStatus status) {
		// A change is ignored if the kind is unchanged or the battle is against the CPU. After a
		// normal finish it is ignored too, but once disconnected, later broadcasts still pass. The
		// first change counts as a loss. Any broadcast with a working connection then sends that
		// loss result.
		if(status.equals(this.networkStatus) || this.systemData.cpu) {
			return;
		}

		if(this.systemData.finish && !this.systemData.disconnect) {
			return;
		}

		if(!this.systemData.disconnect) {
			this.disconnect();
		}

		if(connected) {
			this.sendResult(2, 0);
		}
	}

	/**
	 * disconnect is set before showGameOver so the result is not sent while offline.
	 */
	private void disconnect() {
		Util.log("PuzzleBattle: disconnect()");
		this.systemData.disconnect = true;
		this.setVisibility("relativeLayoutLoading", View.GONE);
		this.finishGame();
		this.showGameOver(2);
	}

	/**
	 * Mobile types, and type 4, map to LTE or MOBILE by subtype. Wi-Fi maps to WIFI and type 6 to
	 * WIMAX. A missing or unconnected network, or any other type, gives OFF.
	 */
	public NetworkStatus getConnectedState(NetworkInfo networkInfo) {
		NetworkStatus networkState = NetworkStatus.OFF;

		if(networkInfo != null && networkInfo.isConnected()) {
			switch(networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
				case 4:
					if(networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
						networkState = NetworkStatus.LTE;
					} else {
						networkState = NetworkStatus.MOBILE;
					}

					break;
				case ConnectivityManager.TYPE_WIFI:
					networkState = NetworkStatus.WIFI;
					break;
				case 6:
					networkState = NetworkStatus.WIMAX;
					break;
			}
		}

		return networkState;
	}

	@Override
	public void startSeIf(int sound_id, float se_rate) {
		if(this.sound != null) {
			this.sound.startSe(sound_id, 1.0f, se_rate);
		}
	}

	private void startSe(String file_name, float se_rate) { if(this.sound != null) this.sound.startSe(this.getId(file_name, "raw"), se_rate); }
	private void startSe11() { this.startSe("se11", 0.3f); }

	@Override
	public void deleteDrops(int id, int count, int level) {
		try {
			switch(id) {
				case 0:
					this.playerData[0].combo = count;
					this.setPlayerAttack(count, level);
					break;
				case 1:
					this.startSe("se54", 1.0f);
					this.setPlayerHeal(level);
					break;
				case 3:
					int poison = this.getPlayerPoison(level);
					if(this.systemData.host) {
						this.showPlayerDamage(poison);
					} else {
						this.puzzleUdp.setPlayerCommand(0, "3=" + poison);
					}
					break;
			}
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void setPlayerHeal(int level) {
		int heal = this.getPlayerHeal(level);

		if(this.systemData.host) {
			this.showPlayerHeal(heal);
		} else {
			this.puzzleUdp.setPlayerCommand(0, "2=" + heal);
		}
	}

	private int getPlayerHeal(int level) {
		// Heals take 5% of hpMax per level and poison 6%. With hpMax 400 at level 3, that is 60
		// and 72.
		return (int)((double)this.playerData[0].hpMax * 0.05 * (double)level);
	}

	private int getPlayerPoison(int level) {
		return (int)((double)this.playerData[0].hpMax * 0.06 * (double)level);
	}

	private void setPlayerAttack(int count, int level) {
		// Our attack is fended when the combo is at or below the damageDown limit. Without buffs,
		// a single combo misses on a roll below 50 of 0 to 100, and combos up to 4 miss below the
		// enemy's fend + 5. The command is always sent, but only the host applies the damage
		// locally.
		boolean fend = false;
		int rand = (int)(Math.random() * 101.0);

		if(count <= this.playerData[0].damageDown) {
			fend = true;
		} else if(this.playerData[0].comboPlus == 0 && this.playerData[0].damageUp == 0) {
			if(count == 1 && rand < 50) {
				fend = true;
			} else if(count <= 4 && rand < (this.playerData[1].fend + 5)) {
				fend = true;
			}
		}

		if(fend) {
			this.playerData[0].attack = 0;
			this.showEnemyFend();
		} else {
			this.playerData[0].attack = this.getEnemyDamage(0, count, level);
		}

		this.puzzleUdp.setPlayerCommand(0, this.getAttackCommand());

		if(this.systemData.host && this.playerData[0].attack != 0) {
			this.showEnemyDamage(this.playerData[0].attack);
		}
	}

	@Override
	public int getEnemyDamage(int id, int count, int level) {
		double comboBonus = (double)(count - 1) * 0.4 + 1.0;
		double levelBonus = 0.4;
		if(count <= 3) {
			levelBonus = 0.1 * (double)count;
		}
		double enhanceBonus = (double)level * 0.01 + 1.0;
		double advantageRate = 1.0;
		double damageUpRate = 1.0;

		if(this.mainView != null) {
			int job1 = this.mainView.getComboJobs(this.systemData.plusJob);
			int job3 = this.mainView.getComboJobs(this.systemData.minusJob);

			if(job1 > job3) {
				advantageRate = Math.pow(1.4, job1 - job3);
			} else if(job1 < job3) {
				advantageRate = Math.pow(0.8, job3 - job1);
			}
		}

		// Damage-up scales with missing HP. At half HP, level 1 gives 1.5 and level 2 gives 2.5.
		if(this.playerData[0].damageUp == 1) {
			double hpRate = (double)this.playerData[0].hp / (double)this.playerData[0].hpMax;
			damageUpRate = 1.0 + (1.0 - hpRate);
		} else if(this.playerData[0].damageUp == 2) {
			double hpRate = (double)this.playerData[0].hp / (double)this.playerData[0].hpMax;
			damageUpRate = 1.0 - hpRate + 2.0;
		}

		int enemyDamage = (int)(this.systemData.paramDamage * comboBonus * levelBonus * enhanceBonus * advantageRate * damageUpRate);
		return enemyDamage > 0 ? enemyDamage : 1;
	}

	@Override
	public void sendResult(int id, int ranking) {
		if(this.systemData.winPointEnable == 0) {
			return;
		}

		this.battleResult = new BattleResult(this);
		this.battleResult.sendResult(id, ranking, this.systemData.gameSetting, 1, 3);
	}

	@Override
	public int[] getResultData() {
		int[] resultData = new int[8];
		resultData[0] = this.puzzleUdp.playerData[0].port;
		resultData[1] = this.playerData[0].gameId;
		resultData[2] = this.playerData[0].userId;
		resultData[3] = this.systemData.cpu ? 1 : 0;
		resultData[4] = this.playerData[1].userId;
		resultData[5] = this.systemData.disconnect ? 1 : 0;
		resultData[6] = this.playerData[0].itemPoint;
		return resultData;
	}

	@Override
	public void setGoldExp(int gold, int exp) {
		if(this.systemData != null) {
			this.systemData.gold = gold;
			this.systemData.exp = exp;
		}
	}

	@Override
	public void recvStart() {
		this.core.sendMessage(115);
	}

	@Override
	public void recvPlayerHp(int player, int hp) {
		if(hp == this.playerData[player].hp) {
			return;
		}

		this.core.sendMessage(1004, player, hp);
	}

	@Override
	public void recvPlayerCommand(int player, String data) {
		this.core.sendMessage(1001, player, data);
	}

	@Override
	public void recvSystemCommand(int player, String data) {
		this.core.sendMessage(1003, data);
	}

	@Override
	public void recvRequest(int id, String response, Bitmap bitmap) {
		if(id == REQUEST_IMAGE_ENEMY) {
			this.recvImageEnemy(bitmap);
		} else if(id == REQUEST_PLAYER_1 || id == REQUEST_PLAYER_2) {
			this.recvJsonPlayer(id, response);
		}
	}

	@Override
	public void recvMessage(Message message) {
		if(this.core == null) {
			return;
		}

		switch(message.what) {
			case 2:
				this.setPlayerHeal(message.arg1);
				break;
			case 10:
				this.enemyDestroy();
				break;
			case 22:
				this.showAnimationItem();
				break;
			case 23:
				this.hideAnimationItem();
				break;
			case 24:
				this.systemData.itemLock = false;
				break;
			case 46:
				this.setAlphaMainView(true, message.arg1);
				break;
			case 47:
				this.setAlphaMainView(false, message.arg1);
				break;
			case 48:
				this.showGameOverFinish();
				break;
			case 49:
				this.setAnimation();
				break;
			case 100:
				this.startTimer();
				break;
			case 101:
				this.showReadyGo(message.arg1);
				break;
			case 102:
				this.startGame();
				break;
			case 106:
				this.checkResult(message.arg1);
				break;
			case 108:
				this.finishTimeUp();
				break;
			case 111:
				this.setContent();
				break;
			case 112:
				this.setupView();
				break;
			case 113:
				this.setupData();
				break;
			case 114:
				this.setupViewAfter();
				break;
			case 115:
				this.hideStartView();
				break;
			case 200:
				this.selfAction();
				break;
			case 201:
				this.hostAction();
				break;
			case 202:
				this.checkConnect();
				break;
			case 205:
				this.puzzleUdp.sendDataReady();
				break;
			case 206:
				this.puzzleUdp.sendDataUdp();
				break;
			case 207:
				this.enemyAction();
				break;
			case 208:
				this.cpuAction();
				break;
			case 209:
				this.autoAction();
				break;
			case 300:
				this.sendDataItem(message.arg1);
				break;
			case 301:
				this.changeDropsPoison(message.arg1);
				break;
			case 302:
				this.comboPlusEnemy(message.arg1);
				break;
			case 303:
				this.comboPlusEnemyBreak();
				break;
			case 304:
				this.comboLimitEnemy(message.arg1);
				break;
			case 305:
				this.comboLimitEnemyBreak();
				break;
			case 306:
				this.damageUpEnemy(message.arg1);
				break;
			case 307:
				this.damageUpEnemyBreak();
				break;
			case 308:
				this.darknessEnemy(message.arg1);
				break;
			case 309:
				this.darknessEnemyBreak();
				break;
			case 310:
				this.comboPlusPlayer(message.arg1);
				break;
			case 311:
				this.comboPlusPlayerBreak();
				break;
			case 312:
				this.comboLimitPlayer(message.arg1);
				break;
			case 313:
				this.comboLimitPlayerBreak();
				break;
			case 314:
				this.damageUpPlayer(message.arg1);
				break;
			case 315:
				this.damageUpPlayerBreak();
				break;
			case 316:
				this.darknessPlayer(message.arg1);
				break;
			case 317:
				this.darknessPlayerBreak();
				break;
			case 318:
				this.reraisePlayer(message.arg1);
				break;
			case 319:
				this.reraisePlayerBreak(message.arg1);
				break;
			case 320:
				this.reraiseEnemy(message.arg1);
				break;
			case 321:
				this.reraiseEnemyBreak(message.arg1);
				break;
			case 1001:
				this.recvPlayerCommandAfter(message.arg1, (String)message.obj);
				break;
			case 1003:
				this.recvSystemCommandAfter((String)message.obj);
				break;
			case 1004:
				this.recvPlayerHpAfter(message.arg1, message.arg2);
				break;
		}
	}

	private int getWinpointColor(int winPoint) {
		// Win point colours: 9 or more is cyan, 3 or less is red, and anything between is yellow.
		return winPoint >= 9 ? 0xFF00FFFF : winPoint <= 3 ? 0xFFFF3333 : 0xFFFFFF00;
	}

	@Override
	public void connectError(int id) {
	}

	@Override
	public void recvEnemyCommand(int id, String data) {
	}

	@Override
	public void recvEnemyHp(int id, int hp) {
	}

	@Override
	public void recvPlayerReraise(int id, int reraise) {
	}

	@Override
	public void recvPlayerShield(int id, int shield) {
	}

	@Override
	public void setPlayerConnect() {
	}

	/**
	 * The two player request ids must stay consecutive, because recvJsonPlayer derives the player
	 * index by subtraction.
	 */
	private static final int REQUEST_IMAGE_ENEMY = 2;
	private static final int REQUEST_PLAYER_1 = 10;
	private static final int REQUEST_PLAYER_2 = 11;

	private static final String BASE_URL = "http://game-server.example";

	private static final float BGM_BATTLE_VOLUME = 0.6f;

	/**
	 * The CPU character id is split on "-" in setLoadingImage to pick its drawable.
	 */
	private static final String CPU_CHAR_ID = "4-2";
	private static final String CPU_IMAGE_URL = "/html/images/cpu/1.png";
	private static final int CPU_JOB = 4;

	private static final int ITEM_EFFECT_PLAYER_COLOR = 0xFF00FFAA;
	private static final int ITEM_EFFECT_ENEMY_COLOR = 0xFFFF3333;

	private static final String IMAGE_VIEW_MAIN_CHAR = "imageViewMainChar";
	private static final String IMAGE_VIEW_ITEM = "imageViewItem";
	private static final String IMAGE_VIEW_ITEM_EFFECT_BG = "imageViewEffectItemBg";

}
