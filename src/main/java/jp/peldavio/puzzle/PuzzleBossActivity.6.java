package jp.peldavio.puzzle;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import jp.peldavio.common.Core2;
import jp.peldavio.online.BattleActivity;
import jp.peldavio.online.BattleResult;
import jp.peldavio.online.CustomProgressView;

public class PuzzleBossActivity extends BattleActivity implements Core2.CoreInterface, BattleResult.ResultInterface,
		PuzzleUdp.UdpInterface, PuzzleInterface {

	private Core2 core;
	private PuzzleSystemData systemData;
	private PuzzleMainView mainView;
	private PuzzleUdp puzzleUdp;
	private PuzzleMvp puzzleMvp;
	private ObjectAnimator[] animatorPlayer = new ObjectAnimator[2];
	private ObjectAnimator[][] animatorDanger = new ObjectAnimator[4][2];

	private CustomProgressView progressViewBreak;

	private PuzzlePlayerData[] playerData = new PuzzlePlayerData[4];
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[3];

	private void endAnimationEnd(int index) {
		if (existPlayerData(index)) {
			if(playerData[index].dead) {
				showPlayerDead(index);
			}
		}
		playerData[index].animating = false;
		playerData[index].apTime = System.currentTimeMillis();
	}

	private void setComboBreak(int index) {

		// A full gauge stops further filling until showComboBreak resets it to 0.
		if(systemData.comboBreak1 == systemData.comboBreakMax) {
			return;
		}

		// 4435 applies to any combo outside 1 to 9, including 0. Combo 1 adds nothing.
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

		systemData.comboBreak1 += def;

		// Clamped to the maximum. Message 33 is posted only on the step that fills the gauge.
		if(systemData.comboBreak1 >= systemData.comboBreakMax) {
			systemData.comboBreak1 = systemData.comboBreakMax;
			core.sendMessageDelayed(33, 500);
		}

		puzzleUdp.setSystemCommand(1, "5=" + systemData.comboBreak1);

		progressViewBreak.setProgressVertical(systemData.comboBreak1);
	}

	private void showComboBreak() {

		int attr = (int)(Math.random() * 3);

		// The chosen effect is broadcast before it is applied, so peers apply the same attr.
		puzzleUdp.setSystemCommand(1, "6=" + attr);

		showComboBreak(attr);
	}

	private void showComboBreak(int attr) {

		String name = "";
		String res = "";

		for(int i=0; i<3; i++) {

			// Set for every attr, not only the freeze effect.
			enemyData[i].freezing = true;

			switch(attr) {
			case 0:
				name = "combo_break0";
				res = "icon_freeze";
				break;

			case 1:
				// Truncated quarter, e.g. 1000 becomes 250. hideComboBreak restores strDef and
				// defDef.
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

		if(attr == 0) {
			//temporarily freeze
			setFreezeTime(11000);
		} else {
			core.sendMessageDelayed(32, 11000);
			core.sendMessageDelayed(34, 1000);
		}

		showAnimationComboChain(getString(name));

		systemData.comboBreak1 = 0;

		progressViewBreak.setProgressVertical(systemData.comboBreak1);
	}

	private void hideComboBreak() {
		for(int i=0; i<3; i++) {
			enemyData[i].str = enemyData[i].strDef;
			enemyData[i].def = enemyData[i].defDef;
			setVisibility("imageViewStateEnemy" + i + "_3", View.GONE);
		}
	}

	private void hideEnemyFreeze() {
		for(int i=0; i<3; i++) {
			enemyData[i].freezing = false;
			setVisibility("imageViewFreezeEnemy" + i, View.INVISIBLE);
			setVisibility("textViewFreezeTime", View.INVISIBLE);
		}
	}

	private void updatePlayTime(long now) {

		// Whole seconds since start. The freeze countdown ticks at most once per second.
		int pt = (int)((now - systemData.startTime) / 1000);

		if(pt == systemData.currentTime) {
			return;
		}

		systemData.currentTime = pt;

		if(enemyData[0].fzTimeLimit > 0) {
			updateFreezeTime();
		}
	}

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

	private void updateFreezeTime() {

		// After fzTimeLimit ticks the count reaches 0 and all freeze visuals are hidden.
		enemyData[0].fzTimeLimit--;

		if(enemyData[0].fzTimeLimit > 0) {
			setText("textViewFreezeTime", String.valueOf(enemyData[0].fzTimeLimit));
		} else {
			hideEnemyFreeze();
		}
	}

	private void setEnemyDamage(int index, int attacker) {

		// An enemy already at 0 hp takes no further damage and triggers no further hp updates.
		if(enemyData[index].hp == 0) {
			return;
		}

		int damage = 0;

		// 4 is poison, 5 is the combination attack, and any other value is a player index into
		// playerData.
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

		// The UDP copy is kept in step so peers receive the new hp.
		puzzleUdp.enemyData[index].hp = enemyData[index].hp;

		updateEnemyHp(index, attacker);
	}

	private String getSpecialFiid() {

		StringBuilder sb = new StringBuilder(128);

		// Dead players are skipped. The result is empty when all four are dead.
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

	private void setComboChain(int index) {

		// Only a player not yet chained may extend the chain. Otherwise, or with combination off,
		// the combo feeds the break gauge instead.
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

			// comboIndex is the player's turn in the chain order. Acting out of turn adds to the
			// break gauge and leaves the chain as it is.
			if(playerData[index].comboIndex != chainNum) {
				setComboBreak(index);
				return;
			}

			// Until the last of the num players in indexes1 acts, the combo is only recorded and
			// broadcast. Scoring happens once, on the final link.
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

			// num2 is the per-link value every link must exceed, and num4 is the target for the
			// chain sum. Both depend on the number of players.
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
						// With two players, a link below 4 clears every pattern bonus. Only the
						// threshold and sum bonuses can still score.
						if(la[0] < 4 || num6 < 4) {
							gd = false;
							ga = false;
							ge = false;
							gf = false;
							break;
						}
					}

					// gd survives only a strictly falling sequence and ge only a strictly rising
					// one, matching the alias note above. Equal links clear both.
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

			// Example, num 3 with links 5-5-5: all same gives +5 and all above 4 gives +20. The
			// sum 15 is under 18, so pt is 25, or 35 if all jobs match.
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

				// Example: hpMax 100000, pt 25, rate 0.4 gives attack 10000. This value is later
				// used by setEnemyDamage for attacker 5.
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

			// Runs after both success and failure, so every chain attempt ends with all players
			// unassigned.
			resetComboChain();

		} else {

			setComboBreak(index);
		}
	}

	private String getComboChainType(int[] types, String numText) {

		// The format is six type values and then the link text, seven comma fields in all.
		// getComboChainText reads field 6 as the link text.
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

		// The -1 limit keeps trailing empty fields, so types[6] exists even when the link text is
		// empty.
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

				// Types 0 to 3 format their detail string with the stored number. The rising and
				// falling types show the link sequence instead.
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
			// 10 marks a player with no turn in the chain. Chain loops skip this value.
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

			// Slots fill in turn order. The first empty slot ends the display.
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

		// Repeating the current state does nothing, so each state's effects run once.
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
			// Types 1 and 2 show item icons 5 and 6.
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

		// Out-of-range types are clamped to 0..2.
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
			// A bad index yields a damage of 1.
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
				// Each net plus-job combo multiplies by 1.4 and each net minus-job combo by 0.8.
				// For example, 2 against 0 gives 1.96.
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
				close = 1.0f - playerData[index].hp / playerData[index].hpMax + playerData[index].damageUp;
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

			// Damage never drops below the enemy's per-level limit.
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

		// The message posted after 1500 ms is 7 for codes 15 and 12, 23 for code 8, and 0
		// otherwise.
		if(messageCode == 15 || messageCode == 12) {
			delay = 7;
		} else if(messageCode == 8) {
			delay = 23;
		}

		int attr2 = (int)(Math.random() * 2);

		int[] attr = new int[4];

		for(int i=0; i<4; i++) {

			// Code 12 gives all four players the same attack type. Other codes pick one per
			// player.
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

		// Format: code=four user ids=four attack types, in player order.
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
			// Only the host schedules bomb damage. Other devices play the visuals alone.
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

		// Any step other than 1 or 2 resets to a transparent danger image. Step 2 keeps the alpha
		// set in step 1.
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

		// Code 11 hits one position twice, code 13 hits two adjacent positions (3 pairs with 2),
		// and other codes pick both positions independently.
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
				// Code 11 posts a single message 5 for its one position instead of two message-21
				// hits.
				if(i == 0) {
					core.sendMessageDelayed(5, pos[i], 0, Integer.valueOf(118), 1500);
				}
			}
		}

		String param = messageCode + "=" + playerData[pos[0]].userId + "," + playerData[pos[1]].userId;
		param += "=" + attr[0] + "," + attr[1];

		puzzleUdp.setEnemyCommand(index, param);
	}
}
