package jp.peldavio.puzzle;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

public class PuzzleBossActivity extends BattleActivity implements Core2.CoreInterface, BattleResult.ResultInterface, PuzzleUdp.UdpInterface, PuzzleInterface {

	private Core2 core;

	private PuzzleMvp puzzleMvp;
	private PuzzleUdp puzzleUdp;
	private PuzzleItem puzzleItem;
	private BattleResult battleResult;
	private SoundLite sound;

	private TimerHandler timerHandler;

	private PuzzleSystemData systemData;
	private PuzzleMainView mainView;

	private CustomProgressImage progressViewEnemy;
	private BattleGameStart gameStart;
	private BattleGameOver gameOver;

	private CustomProgressView progressViewAuto;
	private CustomProgressView progressViewBreak;
	private CustomProgressView[] progressViewPlayer = new CustomProgressView[4];

	private CustomProgressView[] progressViewEnemyEtc = new CustomProgressView[3];

	private AnimationDrawable[] animationDrawable = new AnimationDrawable[7];
	private AnimationSet[] animationQuakePlayer = new AnimationSet[4];
	private AnimationSet animationQuakeEnemy;
	private AnimationSet[] animationFendPlayer = new AnimationSet[4];

	private ObjectAnimator[] animatorPlayer = new ObjectAnimator[2]; //0:chain
	private ObjectAnimator[][] animatorEnemy = new ObjectAnimator[3][4]; //0:attack effect, 1:attack text, 2:fend
	private ObjectAnimator[] animatorDamagePlayer = new ObjectAnimator[4];
	private ObjectAnimator[][] animatorDamageEnemy = new ObjectAnimator[3][4];
	private ObjectAnimator[][][] animatorAttackPlayer = new ObjectAnimator[4][3][2];
	private ObjectAnimator[][][] animatorAttackEnemy = new ObjectAnimator[3][4][2];
	private ObjectAnimator[][] animatorDanger = new ObjectAnimator[4][2];

	private PuzzlePlayerData[] playerData = new PuzzlePlayerData[4];
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[3];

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
			int def = 3;
			int agi = 3;
			String status = enemyStatus[i];
			// A literal "null" counts as missing. Only exactly three parts override the 4,3,3
			// defaults.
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
			// Slot 0 is the boss and gets 4.5x HP, the others 1.5x, so base 1000 gives 4500 or
			// 1500.
			float hpRate = i == 0 ? 4.5f : 1.5f;
			enemyData[i].hp = (int)(hpMaxBase * hpRate);
			enemyData[i].hpMax = enemyData[i].hp;

			//name
			enemyData[i].name = enemyName[i];
			enemyData[i].image = enemyImg[i];

			//set battle parameter
			enemyData[i].str = (int)(str * (hpMaxBase / 10.0f) * 0.1f);
			enemyData[i].def = (int)(def * (hpMaxBase / 10.0f) * 0.1f);
			enemyData[i].agi = (int)(agi * (hpMaxBase / 10.0f) * 0.1f);
			enemyData[i].strDef = enemyData[i].str;
			enemyData[i].defDef = enemyData[i].def;
			enemyData[i].agiDef = enemyData[i].agi;

			//battle parameter
			int apMax = i == 0 ? 0 : 3000;
			if (agi >= 8) {
				apMax += 2500;
			} else {
				apMax += 4000-(250*(agi-1));
			}
			enemyData[i].apMax = apMax;

			// The minimum damage is 0.05% of max HP, e.g. 4500 gives 2.25.
			enemyData[i].damageMin = enemyData[i].hpMax * 0.0005f;

			//set udp data
			puzzleUdp.enemyData[i].hp = enemyData[i].hp;

			//name, hp text
			setText("textViewNameEnemy"+i, enemyData[i].name);
			setText("textViewHpEnemy"+i, String.valueOf(enemyData[i].hp));

			//pattern
			String pattern = enemyPattern[i];
			// With limit -1, split keeps trailing empty entries; they and any part Util.isNumber
			// rejects become 1.
			if (pattern.equals("null") || pattern.isEmpty()) {
				pattern = "1,2,3";
			}
			String[] array = pattern.split(",", -1);
			int num = array.length;
			enemyData[i].pattern = new int[num];
			for (int i2 = 0; i2 < num; i2++) {
				int val = 1;
				if (array[i2] != null && Util.isNumber(array[i2])) {
					val = Integer.parseInt(array[i2]);
				}
				enemyData[i].pattern[i2] = val;
				// Pattern values 8 and 14 need drawables 5 and 6 prepared before the battle
				// starts.
				if (val == 8) {
					setAnimationDrawable(5);
				} else if (val == 14) {
					setAnimationDrawable(6);
				}
			}
		}

		// This must run after the loop, because it reads enemyData[0].image and name.
		setBossData();
	}

	private void setBossData() {
		//identify boss id
		String bossId = Util.getClipString(enemyData[0].image, "/api/img/boss/(.+).png");
		// The boss id is taken from the image path and falls back to 1 when it is not a number.
		enemyData[0].bossId = Util.isNumber(bossId)? Integer.parseInt(bossId) : 1;

		//set loading image
		String idStr = enemyData[0].bossId <= 9 ? "00"+enemyData[0].bossId : enemyData[0].bossId <= 99 ? "0"+enemyData[0].bossId : String.valueOf(enemyData[0].bossId);
		core.sendRequest(2, "https://peldavio.example/api/img/loading/bb"+idStr+".png", 0);

		//set game status
		gameStart.setEnemyName(systemData.gameSetting, enemyData[0].name);
		setText("textViewHpMaxEnemy0", String.valueOf(enemyData[0].hpMax));
		setAnimationDrawable(1);
	}

	private void setSystemData() {
		Intent intent = getIntent();
		int gameSetting2 = intent.getIntExtra("gameSetting2", 0);
		// For 1..4 these wrap around: 4 gives plusJob 1, and 1 gives minusJob 4.
		systemData.plusJob = gameSetting2 == 4? 1 : gameSetting2+1;
		systemData.minusJob = gameSetting2 == 1? 4 : gameSetting2-1;
		systemData.gameSetting = intent.getIntExtra("gameSetting", 0);
		systemData.winPoint = intent.getIntExtra("winPoint", 0);
		systemData.winPointEnable = intent.getIntExtra("winPointEnable", 1);
		systemData.itemPointW = intent.getIntExtra("itemPointW", 5);
		systemData.itemPointS = intent.getIntExtra("itemPointS", 50);
		int[] encountArray = intent.getIntArrayExtra("encount");

		//encount
		boolean use3x3 = encountArray[0] == 1;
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

	private void setAnimation() {
		//player anim set
		for (int i = 0; i < 4; i++) {
			setAnimationSet(i, true);
		}

		//enemy anim set
		setAnimationSet(0, false);

		//anim drawables
		setAnimationDrawable(2);
		setAnimationDrawable(3);
		setAnimationDrawable(4);

		//display parameter
		PropertyValuesHolder alpha1 = PropertyValuesHolder.ofFloat("alpha", 1, 0);
		PropertyValuesHolder scaleX1 = PropertyValuesHolder.ofFloat("scaleX", 1, 1.2f);
		PropertyValuesHolder scaleY1 = PropertyValuesHolder.ofFloat("scaleY", 1, 1.2f);

		//player
		//chain anim
		TextView textViewChain = (TextView)getView("textViewChain");
		if (textViewChain != null) {
			// Views start transparent so they stay hidden until their animator fades them from 1
			// to 0.
			textViewChain.setAlpha(0);
			animatorPlayer[0] = ObjectAnimator.ofPropertyValuesHolder(textViewChain, alpha1, scaleX1, scaleY1);
			animatorPlayer[0].setDuration(3000);
		}

		//enemy
		for (int i = 0; i < 3; i++) {
			//attack effect anim
			ImageView imageViewEffectAttackEnemy = (ImageView)getView("imageViewEffectAttackEnemy"+i);
			// A view missing from the layout leaves its animator slot null.
			if (imageViewEffectAttackEnemy != null) {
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
				// Enemy damage views are named by enemy index, then player index.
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
					// Four reversed repeats give five 300 ms passes, 1.5 s in all, and an odd pass
					// count ends at alpha 0.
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
	 * Each helper is removed and then nulled, so the null checks skip anything already cleared or
	 * never built.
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
		if (mainView != null) {
			// Bitmaps are released before the view itself is removed.
			mainView.removeBitmaps();
			mainView.remove();mainView = null;
		}

		if (progressViewEnemy != null) {
			progressViewEnemy.remove();progressViewEnemy = null;
		}
		if (gameOver != null) gameOver = null;

		for (int i = 0; i < 4; i++) {
			if (playerData[i] != null) {
				playerData[i].remove();playerData[i] = null;
			}
			if (progressViewPlayer[i] != null) {
				progressViewPlayer[i].remove();progressViewPlayer[i] = null;
			}
			for (int i2 = 0; i2 < 3; i2++) {
				for (int i3 = 0; i3 < 2; i3++) {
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

			// Player 0 has no target image.
			if (i != 0) {
				removeImage("imageViewTargetPlayer"+i);
			}

			// Enemy arrays have only three slots, so they are cleared only for i up to 2.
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
		playerData = null;
		enemyData = null;
		// Drawable slots 4 to 6 lie outside the four-pass loop and are cleared here.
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

	private void startSe11() {
		core.sendMessage(99, getId("se11", "raw"), 0.3f);
	}

	private void startSe(String resName, float rate) {
		core.sendMessage(99, getId(resName, "raw"), rate);
	}

	@Override
	public void startSeIf(int id, float rate) {
		core.sendMessage(98, id, rate);
	}

	/**
	 * The *After variants play on sound directly and do nothing once sound has been removed.
	 */
	private void startSeAfter(int id, float rate) {
		if (sound != null) {
			sound.startSe(id, rate);
		}
	}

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
		// This is a snapshot of the per-player fields and needs all four playerData entries set.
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
	public void sendResult(int arena, int win) {
		battleResult = new BattleResult(this);
		battleResult.sendResult(arena, win, systemData.gameSetting, 2, 5);
		if (arena == 1) {
			showWinPoint(3, win);
		}
	}
	@Override
	public int[] getResultData() {
		// Order: port, gameId, userId, bossId.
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
		if (systemData != null) {
			systemData.gold = gold;
			systemData.exp = exp;
		}
	}

	//host
	private void setHostId() {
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
		// Excluded slots stay 0 and sort first, so the first nonzero id is the minimum, e.g.
		// {0,52,0,17} sorts to {0,0,17,52} and gives 17. With three exclusions only one human
		// remains, so the game runs in cpu mode with you as host.
		if (zero != 3) {
			Arrays.sort(ids);
			int minId = 0;
			for (int i = 0; i < 4; i++) {
				if (ids[i] != 0) {
					minId = ids[i];
					break;
				}
			}
			// You are host only if your own id is that minimum.
			systemData.host = playerData[0].userId <= minId;
			systemData.hostId = minId;
			systemData.hostIndex = puzzleUdp.getIndex(minId);
		} else {
			systemData.cpu = true;
			systemData.host = true;
		}
	}

	private void setHostLabel() {
		if (systemData == null) {
			return;
		}
		puzzleUdp.host = systemData.host;
		puzzleUdp.hostId = systemData.hostId;
		setText("textViewYou", systemData.host? "Host" : "Guest");
		// Moves the host or guest label to the right edge of its parent.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams("textViewYou", lp);
	}

	/**
	 * Live players draw distinct indexes without replacement from 0..count-1, where count comes
	 * from indexes1 and is 2 to 4; dead players get 10.
	 */
	private void setComboIndex() {
		if (systemData.finish) {
			return;
		}
		//random index
		int count = systemData.indexes1.size();
		ArrayList<Integer> temp = new ArrayList<Integer>();
		temp.add(0);
		temp.add(1);
		if (count >= 3) {
			temp.add(2);
		}
		if (count == 4) {
			temp.add(3);
		}

		for (int i = 0; i < 4; i++) {
			if (playerData[i].dead) {
				playerData[i].comboIndex = 10;
			} else {
				count = temp.size();
				// If more live players than indexes exist, this returns before the broadcast
				// below.
				if (count == 0) {
					return;
				}
				int rand = (int)(Math.random()*count);
				playerData[i].comboIndex = temp.get(rand);
				// The shown number is one-based, and only index 0 shows the chain image.
				setText("textViewComboIndexPlayer"+i, String.valueOf(playerData[i].comboIndex+1));
				if (playerData[i].comboIndex == 0) {
					setVisibility("imageViewChainPlayer"+i, View.VISIBLE);
				}
				temp.remove(rand);
			}
		}

		// The key lists the four user ids in slot order and the value lists their indexes in the
		// same order, so both sides map each id to its index.
		String key = "1=" + playerData[0].userId + "," + playerData[1].userId + "," + playerData[2].userId + "," + playerData[3].userId;
		String value = playerData[0].comboIndex + "," + playerData[1].comboIndex + "," + playerData[2].comboIndex + "," + playerData[3].comboIndex;
		puzzleUdp.setSystemCommand(2, key+"="+value);
	}
}
