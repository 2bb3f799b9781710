package jp.peldavio.puzzle;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import jp.peldavio.common.Core2;
import jp.peldavio.common.Util;
import jp.peldavio.online.BattleActivity;
import jp.peldavio.online.BattleResult;
import jp.peldavio.online.CustomProgressView;

public class PuzzleBossActivity extends BattleActivity
		implements Core2.CoreInterface, BattleResult.ResultInterface, PuzzleUdp.UdpInterface, PuzzleInterface {

	private Core2 core;								// コア
	private PuzzleSystemData systemData;			// システムデータ
	private PuzzlePlayerData[] playerData = new PuzzlePlayerData[4];	// プレイヤーデータ
	private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[3]; // 敵データ
	private PuzzleUdp puzzleUdp;					// UDP
	private PuzzleItem puzzleItem;					// アイテム
	private PuzzleMvp puzzleMvp;					// 試合結果

	private CustomProgressView progressViewBreak;			// 連鎖時の残り時間

	// ファイナルコマンド
	private String getFinishCommand() {
		// Layout is "20=1=fiId=tdId=spId=uiId"; recvResultData reads the four ids back from
		// tokens[2] to tokens[5].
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
		// Layout is "1=combo=comboJob=attack=targetEnemy", for example "1=5=2=300=1";
		// recvPlayerAttack reads tokens[1] to tokens[4].
		StringBuilder s = new StringBuilder(64);

		s.append(1);
		s.append("=").append(playerData[playerNum].combo);
		s.append("=").append(playerData[playerNum].comboJob);
		s.append("=").append(playerData[playerNum].attack);

		s.append("=").append(playerData[playerNum].targetEnemy);

		return s.toString();
	}

	/**
	 * Each recv callback only posts a message to core; the matching *After method does the work
	 * when core hands it back.
	 */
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

	/**
	 * Runs before the stored hp is updated, so the gap to the new value is what gets shown: stored
	 * 120 and received 90 shows 30 damage, received 150 shows 30 heal, and an equal value shows
	 * nothing.
	 */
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
			// The -1 limit keeps trailing empty fields, so token positions stay fixed: "5=" splits
			// to ["5", ""], not ["5"].
			String[] tokens = cmd.split("=", -1);

			switch (Integer.parseInt(tokens[0])) {
			case 1: recvPlayerAttack(playerNum, tokens); break;			// コンボ攻撃
			// The amount comes before the target in these commands: tokens[1] is the amount and
			// tokens[2] the target user id, so the arguments are passed swapped.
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
				// Delay is 1500 * 4 + 4000 = 10000 ms.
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

			// 999 returns before message 38 is posted, so it changes nothing on screen.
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

			// Moves and command 2 post 51 themselves after a delay, and heal, shield, barrier and
			// area attacks post none; every other command posts it at once.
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
		// A repeated final command is ignored once the first has been taken.
		if (puzzleUdp.recvFinish) return;
		Util.log("PuzzleBoss: recvResultData()");

		puzzleUdp.recvFinish = true;

		puzzleMvp = new PuzzleMvp(this);
		puzzleMvp.setPlayerData(getMvpPlayerData());

		// Reads the layout written by getFinishCommand: "20=1=fi=td=sp=ui" gives tokens[2] to
		// tokens[5].
		puzzleMvp.fiId = tokens[2];
		puzzleMvp.tdId = tokens[3];
		puzzleMvp.spId = tokens[4];
		puzzleMvp.uiId = tokens[5];

		core.sendMessage(105, 1);
	}

	// プレイヤーアタック
	private void recvPlayerAttack(int playerNum, String[] tokens) {
		// Commands from a dead player are ignored.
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
		// Layout is "6=itemCode=targetUserId=enemy", as written by setUseItemCommand; the target
		// is sent as a user id and mapped back to a local index.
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

		// Support points count only when the sender helps someone other than itself.
		if (playerNum != player) {
			playerData[playerNum].supportPoint++;
		}
	}

	// プレイヤーシールド
	@Override
	public void recvPlayerShield(int playerNum, int shield) {
		// Takes an absolute shield value; the private overload below adds an amount to the current
		// shield.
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

		// Both lists must hold four entries, or the caller drops the whole command.
		for (int i = 0; i < 4; i++) {
			int player = puzzleUdp.getIndex(Integer.parseInt(userIds[i]));
			int index = Integer.parseInt(indexes[i]);

			playerData[player].comboIndex = index;

			// The chain icon is chosen by list position i, while the order text goes to the mapped
			// player index.
			if (index == 0) {
				setVisibility("imageViewChainPlayer" + i, View.VISIBLE);
			} else {
				setVisibility("imageViewChainPlayer" + i, View.INVISIBLE);
			}

			// 10 は順番なし
			if (index == 10) {
				setText("textViewComboIndexPlayer" + player, "", -1);
			} else {
				// Shown 1-based: comboIndex 0 displays "1".
				setText("textViewComboIndexPlayer" + player, String.valueOf(playerData[player].comboIndex + 1), -1);
			}
		}
	}

	// 敵の全体攻撃 対象プレイヤーごとにダメージを通知
	private void recvEnemyAttackAll(int enemyNum, final int attackCommand, String targetUserIds, String damages) {
		// Command 8 plays animation 23 and the others play 7, after 1500 ms.
		int anime = 7;

		if (attackCommand == 8) {
			anime = 23;
		}

		core.sendMessageDelayed(anime, enemyNum, 1500);

		String[] userIds = targetUserIds.split(",", -1);
		String[] attacks = damages.split(",", -1);

		int size = userIds.length;

		// Ids and damages are paired by position; a damage list shorter than the id list throws.
		for (int i = 0; i < size; i++) {
			int player = puzzleUdp.getIndex(Integer.parseInt(userIds[i]));
			int attack = Integer.parseInt(attacks[i]);

			core.sendMessage(59, player, attack);
		}
	}

	// リザルトダイアログ表示
	private void showDialogResult() {
		// With no gold and no exp the dialog is skipped and the message view opens directly.
		if (systemData.gold == 0 && systemData.exp == 0) {
			showMessageView(true);
			return;
		}

		Util.log("PuzzleBoss: showDialogResult()");

		Resources r = getResources();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(r.getString(getId("gold_exp_result_message", "string"), systemData.gold, systemData.exp));
		// Not cancelable, so the message view opens only through OK.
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

		// When both panels are open the item view closes first.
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
		// Showing one panel hides the other. Hiding animates only when the panel is shown, so a
		// hidden panel is never animated out twice.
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
		// Only the show branch calls showItemView, and only with false, so the two methods never
		// call each other in a loop.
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

		// The suffix of the tapped view's resource name becomes the message key, for example
		// textViewBattleMessage3 gives "3". Other players turn it back into "battle_message3".
		String s = getResources().getResourceEntryName(view.getId());
		s = Util.getClipString(s, "textViewBattleMessage(.+)");

		puzzleUdp.setPlayerCommand(0, "5=" + s);
		// Shown locally as player 0 at once, without waiting for the echo.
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

		// Unlisted attack values use the generic enemy damage sound.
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

		// A view that matches none of the five slots falls back to slot 0.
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

			// Stored so recvDataItem knows which slot the server answered for.
			systemData.itemIndex = index;
			puzzleItem.sendDataUseItem(playerData[0].userId, itemCode);

			core.sendMessageDelayed(303, 2000);
		}
	}

	// アイテムを使用できるか
	private boolean canUseItem(int targetPlayer, int targetEnemy, int item) {
		int i;
		boolean use = false;

		// Unknown item ids fall through and return false. Single-target items need the status at
		// 0; group items need at least one eligible member not already at the value checked.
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
			// Needs a connected target that is either dead or has a reraise value other than 1 or
			// 2.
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
		// Only a reply starting with ":ok," uses the item.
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

		// The item code is read before resetItemCode clears it. The target goes out as a user id,
		// not as a local index.
		puzzleUdp.setPlayerCommand(0, "6=" + itemCode + "=" + playerData[player].userId + "=" + enemy);

		playerData[0].resetItemCode(itemCode);

		useItem(0, player, enemy, useItem);
	}
}
