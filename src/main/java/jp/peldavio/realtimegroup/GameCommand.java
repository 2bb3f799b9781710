/*
 * Runs the command phase of a real-time battle: queued commands in cmdList are released one at a
 * time after a short wait, grouped with matching ally combos or an opposing clash, and turned into
 * per-unit action lists. Each frame, upDateAction steps the head action of a unit through a fixed
 * schedule of frame counts that fire motions, sounds, effects and the do* methods. Once every unit
 * is idle, checkTurnEnd rearms the wait for the next command. cpuAi chooses commands for the own
 * unit in auto mode and, on the host, for CPU units, and submits them through setCmd. Command
 * kinds 1 to 6 are basic commands, and values above 100 carry an item number plus 100.
 */
package jp.peldavio.realtimegroup;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewItemBox;

class GameCommand extends GameCommandSystem {

	/**
	 * Basic command kinds. When opposing combos clash, checkCoopSync pairs them as counters: 1
	 * with 3, 2 with 6, and 4 with 5.
	 */
	static final int CMD_ATK_P = 1;
	static final int CMD_DEF = 2;
	static final int CMD_DODGE = 3;
	static final int CMD_HEAL = 4;
	static final int CMD_CHARGE = 5;
	static final int CMD_SKL = 6;


	// アクションリスト用（攻撃し終わり終わったときに選択不能）
	static final int CMD_END_BLOW = 11;
	/**
	 * Action kinds used only inside action lists. upDateAction sends every kind up to CMD_END to
	 * upDateActionNormal and any larger kind to upDateActionItem.
	 */
	static final int CMD_MOVE = 10;
	// 通常攻撃終了
	static final int CMD_END = 20;
	// アイテムだったら100超，さらにアイテム種類を乗せる

	String getCmdName(int kind) {
		// An item command maps back to its item number by subtracting 100, so kind 107 asks the
		// item box for the name of item 7. Kinds 7 to 100 with no case of their own get an empty
		// label.
		switch (kind) {
		case CMD_ATK_P:
			return "攻撃";
		case CMD_DEF:
			return "防御";
		case CMD_DODGE:
			return "かわす";
		case CMD_HEAL:
			return "回復";
		case CMD_CHARGE:
			return "ためる";
		case CMD_SKL:
			return "必殺";
		default:
			if(kind > 100) {
				return TETViewItemBox.getItemName(kind - 100);
			} else {
				return "";
			}
		}
	}

	/*
	 * シュミレーション　CMDLIST から実行リスト作成
	 */

	void upDateCmdList() {
		// Called repeatedly; only the head of cmdList is considered, and nothing happens while the
		// queue is empty.
		if (cmdList.size() > 0) {
			TETDataCmd upData = cmdList.get(0);
			// The wait is armed only while cmdListWaitFlag is false, and checkTurnEnd resets it.
			// With the default of 5, the head runs on the sixth call: five calls count down from 5
			// to 0, and the next one executes.
			if (!cmdListWaitFlag) {
				cmdListWaitFlag = true;
				// 通常時
				int multiNum = 5;
				// A basic command (kind below 10) waits 30 calls instead of 5 if any unit's action
				// gauge has reached 950. This leaves room for that unit's command to join the
				// queue before the head runs.
				if (upData.kind < 10) {
					for (DataUnit unit : unitData) {
						if (unit.actVal >= 950.0F) {
							// 行動ゲージがほぼ満タンのユニットがいるとき
							multiNum = 30;
							break;
						}
					}
				}
				cmdListWaitCount = multiNum;
			}

			if (cmdListWaitCount > 0) {
				// 待ち時間
				cmdListWaitCount--;
				return;
			}

			// 実行
			cmdList.remove(0);

			// The head is removed before this check, so a command from a dead or frozen user is
			// dropped, not postponed. Only commands with kind up to 100 are dropped, so item
			// commands still run.
			DataUnit dead = unitData[upData.userIdx];
			if ((dead.isDeath() || dead.stFreeze != 0) && upData.kind <= 100) {
				// やられてたら通常攻撃は実行させない
				return;
			}

			// cmdList2 holds every command that starts together this round. The head always comes
			// first, so setUnitAction marks its user as the top of its side.
			ArrayList<TETDataCmd> cmdList2 = new ArrayList<TETDataCmd>();
			cmdList2.add(upData);

			// 攻撃リストの中にカブっている攻撃があれば，ここで一緒に実行
			checkCoopSync(upData, dead, cmdList2);

			// udp送信リスト登録
			battle.setUdpCmdList(cmdList2);

			// 全員のユニット追加
			setUnitAction(cmdList2);

			// Every command released here sets the battle's pause flag once its actions are built.
			battle.upDatePauseFlag = true;
		}
	}

	// 攻撃リストの中にカブっている攻撃があれば，ここで一緒に実行
	private void checkCoopSync(TETDataCmd upData, TETDataUnit dead, ArrayList<TETDataCmd> cmdList2) {
		// Item commands never group. Matches are moved out of cmdList into cmdList2, so a grouped
		// command is not run again later.
		if (cmdList.size() <= 0 || upData.kind > 100) {
			return;
		}

		int shouldStart = 0;
		// まず，味方コマンドの中でかぶっている味方がいれば入れる(味方のみ)
		for (int i = 0; i < cmdList.size(); i++) {
			TETDataCmd cmdList3 = cmdList.get(i);
			TETDataUnit unit3 = unitData[cmdList3.userIdx];
			if (upData.kind == cmdList3.kind && activity.isFriend(dead, unit3)) {
				// 自分と同じコマンドの味方が行動可能なら一緒に入れる
				if(unit3.stFreeze == 0 && unit3.isAlive()) {
					shouldStart = 1;
					cmdList2.add(cmdList3);
					cmdList.remove(i);
					i--;
				}
			}
		}
		// An ally combo formed and at least two commands remain. Only the first eligible opposing
		// command is examined, and every path below returns after it.
		if(shouldStart != 0 && cmdList.size() >= 2) {
			// リストを検索して，相手側の攻撃が自分と同じタイミングで攻撃できれば，ぶつける
			for (int cNum2 = 0; cNum2 < cmdList.size(); cNum2++) {
				TETDataCmd cmdList3 = cmdList.get(cNum2);
				TETDataUnit unit3 = unitData[cmdList3.userIdx];
				if (!activity.isOpponent(dead, unit3)) {
					continue;
				}

				// 敵がアイテム使用とかの場合は通さない
				if (cmdList3.kind > 100 || !unit3.isAlive() || unit3.stFreeze != 0) {
					continue;
				}

				// コマンドの組み合わせが合わなければ不成立
				if (upData.kind == 1 && cmdList3.kind != 3
						|| upData.kind == 2 && cmdList3.kind != 6
						|| upData.kind == 3 && cmdList3.kind != 1
						|| upData.kind == 4 && cmdList3.kind != 5
						|| upData.kind == 5 && cmdList3.kind != 4
						|| upData.kind == 6 && cmdList3.kind != 2
						) {
					// どっちもマッチせず
					return;
				}

				// The opposing command joins only with a partner: a later command of the same kind
				// by a different unit whose kind matches. Index i is removed before cNum2 because
				// i is larger, so cNum2 still points to the right entry.
				for(int i = cNum2 + 1; i < cmdList.size(); i++) {
					// 相手側で同じコマンドを出している味方がいるか否か
					TETDataCmd cmdList4 = cmdList.get(i);
					TETDataUnit unit4 = unitData[cmdList4.userIdx];

					if (unit3.kind == unit4.kind
							&& unit3.idx != unit4.idx
							&& cmdList4.kind == cmdList3.kind
							&& unit4.isAlive()
							&& unit4.stFreeze == 0) {
						// 相手側のコンボを合わせる
						cmdList2.add(cmdList3);
						cmdList2.add(cmdList4);

						cmdList.remove(i);
						cmdList.remove(cNum2);
						return;
					}
				}
				// 撃ち合い不成立
				return;
			}
		} else if(shouldStart == 0) {
			// 撃ち合い
			// 相手側でコンボが成立していたらreturn
			boolean isSoloCoop = isCoop(dead.kind == 0 ? 1 : 0, cmdList);
			if (isSoloCoop) {
				return;
			} else {
				// 敵味方一騎打ち同士の場合，必中選択
				for (int cNum2 = 0; cNum2 < cmdList.size(); cNum2++) {
					TETDataCmd cmdList3 = cmdList.get(cNum2);
					TETDataUnit unit3 = unitData[cmdList3.userIdx];

					if (!activity.isOpponent(dead, unit3)) {
						continue;
					}

					// 敵がアイテム使用とかの場合は通さない
					if (cmdList3.kind >= 100 || !unit3.isAlive() || unit3.stFreeze != 0) {
						continue;
					}

					// 両方ともアタックの場合，互いをターゲットにしていたらぶつける
					if (upData.kind == CMD_ATK_P || upData.kind == CMD_SKL) {
						if (cmdList3.kind == CMD_ATK_P || cmdList3.kind == CMD_SKL) {
							if (upData.targetIdx == unit3.idx && cmdList3.targetIdx == dead.idx) {
								// 互いをターゲットにしている場合
								cmdList2.add(cmdList3);
								cmdList.remove(cNum2);
								return;
							}
						} else {
							if (upData.targetIdx == cmdList3.targetIdx) {
								cmdList2.add(cmdList3);
								cmdList.remove(cNum2);
								return;
							}
						}
					} else {
						if (cmdList3.kind == CMD_ATK_P || cmdList3.kind == CMD_SKL) {
							if (upData.targetIdx == cmdList3.targetIdx) {
								cmdList2.add(cmdList3);
								cmdList.remove(cNum2);
								return;
							}
						} else {
							// 片方アタック以外
							cmdList2.add(cmdList3);
							cmdList.remove(cNum2);
							return;
						}
					}
				}
			}
		}

	}

	/*
	 * アクションリストを選択されたコマンドに基づいて設定
	 */

	void setUnitAction(ArrayList<TETDataCmd> cmdList2) {
		// Builds the action lists for every command in cmdList2. The fields reset in the first
		// loop are then only set for the units taking part.
		GameLog log = viewGamePad.log;
		// Stays 1 while actions run; checkTurnEnd sets it back to 0.
		my.sendBattleActionFlag = 1;

		for (DataUnit unit : unitData) {
			unit.nowCmdKind = 0;
			unit.nowCmdTopFlag = false;
			unit.actionList.clear();
		}

		// 先頭効果確認
		boolean isPlayerTop = true;
		boolean isEnemyTop = true;
		// The first player-side command and the first enemy-side command in cmdList2 each get the
		// top flag. For the head's side, that is always the head itself.
		for (TETDataCmd cmdData : cmdList2) {
			DataUnit unit = unitData[cmdData.userIdx];
			// 本流
			unit.nowCmdKind = cmdData.kind;
			unit.nowCmdTargetIdx = cmdData.targetIdx;

			if (unit.isPlayer()) {
				if (isPlayerTop) {
					unit.nowCmdTopFlag = true;
					isPlayerTop = false;
				}
			} else if (unit.isEnemy()) {
				if (isEnemyTop) {
					unit.nowCmdTopFlag = true;
					isEnemyTop = false;
				}
			}
		}

		// コンボチェック
		boolean isPlayerCoop = isCoop(0, cmdList2);
		boolean isEnemyCoop = isCoop(1, cmdList2);

		// ログ登録->アクションが始まるよ
		log.addLogStartAction(isPlayerCoop, isEnemyCoop, cmdList2);

		// アクション開始時エフェクト
		effect.setEffStartAction(isPlayerCoop, isEnemyCoop, cmdList2, unitData);

		boolean isSetCmdReset = false;

		for (int i = 0; i < cmdList2.size(); i++) {
			TETDataCmd cmdData = cmdList2.get(i);
			DataUnit unit = unitData[cmdData.userIdx];
			DataUnit unit2 = unitData[cmdData.targetIdx];
			DataUnit[] enemyUnit = activity.getOpponentData(unit);

			boolean isCoop = isPlayerCoop;
			if (!unit.isPlayer()) {
				isCoop = isEnemyCoop;
			}

			// lastAttackReset runs once per call, at the first player command. If no player
			// command is in the list, it does not run.
			if (!isSetCmdReset && unit.isPlayer()) {
				// ターン開始っぽいこと設定
				battle.lastAttackReset();
				isSetCmdReset = true;
			}

			unit.cmdLabel.setText(getCmdName(cmdData.kind));

			// ---移動---
			if (unit.isAlive()) {
				DataAction actionData = new DataAction();
				actionData.setupMoveAction(unit, unit2, isCoop);
				unit.actionList.add(actionData);
			}

			// ---攻撃開始---
			DataAction actionData = new DataAction();
			actionData.setupMainAction(unit, unit2, enemyUnit, isCoop, battle.upDateCount);
			unit.actionList.add(actionData);

			log.addLogMainAction(actionData, unit, unit2);

			// アクション終わったら攻撃位置に戻す
			if (unit.isAlive()) {
				DataAction actionData2 = new DataAction();
				actionData2.setupEndAction(unit, unit2, isCoop);
				unit.actionList.add(actionData2);
			}

			// 行動中
			unit.isAction = true;


			// アイテムポイント加点
			if (cmdData.kind > 100) {
				if (TETViewItemBox.isStrongItem(cmdData.kind - 100)) {
					unit.mvpItem += activity.itemPointS;
				} else {
					unit.mvpItem += activity.itemPointW;
				}

				// 使っているか否かを外部に対応
				if (unit.isMy) {
					viewItemBox.itemUseState = 0;
				}

			}
		}

	}


	/**
	 * Looks only at the first non-item command by a unit of unitKind, because the outer loop
	 * breaks after it. The result is true if a later command has the same kind from another unit
	 * of that kind. For example, [P0 attack, P1 defend, P2 attack] gives true, but [P0 defend, P1
	 * attack, P2 attack] gives false.
	 */
	private boolean isCoop(int unitKind, ArrayList<TETDataCmd> cmdList) {
		for(int i = 0; i < cmdList.size(); i++) {
			TETDataCmd commandData = cmdList.get(i);
			TETDataUnit unit = unitData[commandData.userIdx];

			if(unit.kind != unitKind) {
				continue;
			}
			if(commandData.kind > 100) {
				continue;
			}

			for(int c2 = i + 1; c2 < cmdList.size(); c2++) {
				TETDataCmd commandData2 = cmdList.get(c2);
				TETDataUnit unit2 = unitData[commandData2.userIdx];
				if(commandData.kind == commandData2.kind &&
					unit.kind == unit2.kind &&
					unit.idx != unit2.idx) {
					return true;
				}
			}
			break;
		}
		return false;
	}


	/*
	 * 各アクションのアップデート
	 */

	void upDateAction(DataUnit unit) {
		// Advances only the head action of the unit's list once per call. actCount is the frame
		// number before the increment, so the first call sees 0.
		ArrayList<DataAction> actionList = unit.actionList;
		if (actionList.size() > 0) {
			DataAction actionData = actionList.get(0);
			int actKind = actionData.kind;
			int actCount = actionData.count;
			actionData.count++;

			if(actCount == 0) {
				setFirstMotion(actKind, unit);
			}

			// Kinds up to CMD_END, including move and end, are normal actions. Larger kinds are
			// handled as items.
			if (actKind <= CMD_END) {
				//通常
				upDateActionNormal(unit, actionData, actCount);
			} else {
				//アイテム 
				upDateActionItem(unit, actionData, actCount);
			}

			// Any action still running after frame 100 is forced to end.
			if (actCount > 100) {
				actionData.isEnd = true;
			}

			if (actionData.isEnd) {
				actionList.remove(0);

				// When the last action finishes, the unit becomes idle and selectable again. The
				// own unit's pad buttons are refreshed, and checkTurnEnd may close the round.
				if (actionList.size() <= 0) {
					unit.isAction = false;
					unit.isCmdSelect = false;
					unit.cmdLabel.setText("");
					if (unit.isMy) {
						viewGamePad.upDateCmdBtn();
					}

					checkTurnEnd();
				}
			}
		}
	}

	// 最初だけユニットの動きをセットする
	private void setFirstMotion(int kind, TETDataUnit unit) {
		// Only attack, the three support commands and item commands get a starting motion. Move,
		// dodge, skill and end actions start without one.
		switch(kind) {
		case CMD_ATK_P:
			unit.setMotionAtk();
			break;
		case CMD_DEF:
		case CMD_HEAL:
		case CMD_CHARGE:
			unit.setMotionJump();
			break;
		default:
			if(kind > 100) {
				unit.setMotionJump();
			}
			break;
		}
	}

	/**
	 * Acts only when no unit is acting, so the last unit to finish closes the round.
	 */
	private void checkTurnEnd() {
		// リアルタイム用

		// 動いているものがあれば無視
		for(DataUnit unit : unitData){
			if(unit.isAction) {
				return;
			}
		}

		for(DataUnit unit : unitData){
			unit.barrierTurnEndCheck();
		}

		// 攻防開始
		cmdListWaitFlag = false;
		my.sendBattleActionFlag = 0;

		// コンボ背景非表示
		viewStage.coopBackHidden();

		viewGamePad.log.addLogTurnEndLine();

		// Marks units that died during this round.
		for(DataUnit unit : unitData){
			if (unit.isDeath()) {
				unit.isDeathTurnEnd = true;
			}
		}
	}





	private void upDateActionNormal(DataUnit dataUnit1, DataAction action, int actCount) {
		TETSound sound = this.sound;
		GameEffect effect = this.effect;
		DataUnit dataUnit2 = unitData[action.targetIdx];

		// Combo extras such as the flash and shake play only for the top command of a side that
		// formed a combo.
		boolean isCoopTop = (action.isTopCmd && action.isCoop);

		switch(action.kind) {
		case CMD_MOVE:
			if (actCount == 0) {
				doMove(dataUnit1, action);
			} else if (actCount == action.moveEndCount) {
				if (action.reTry > 0) {
					action.reTry--;
					action.reTryMove();
				} else {
					action.isEnd = true;
				}
			}
			break;
		case CMD_END_BLOW:
			if (actCount == 0) {
				doActEndBlow(dataUnit1);
			} else if (actCount == 14) {
				action.isEnd = true;
			}
			break;
		case CMD_END:
			if (actCount == 0) {
				// 攻撃終了後
				doActEnd(dataUnit1);
				action.isEnd = true;
			}
			break;
		case CMD_ATK_P:
			// Frame 0 adds the combo flash, frame 4 deals the hit, and frame 12 either repeats or
			// ends the attack.
			if (actCount == 0 && isCoopTop) {
				sound.playSE(14);
				effect.setEffCoopAtk(dataUnit1);
				viewStage.screenFlashFront(15, 0xffff0000, 200);
			} else if (actCount == 4)
			{
				if (isCoopTop) {
					viewStage.screenShakeLeft();
				}

				sound.playSE(13);
				effect.setEffAtk(dataUnit2);
				doAtk(dataUnit1, dataUnit2, action);
				if (action.isQuickEnd) {
					action.isEnd = true;
				}
			} else if (actCount == 12){
				// A retry resets count to 1, so the next call is frame 1 and the hit lands again
				// at frame 4. It also clears isCoop so the combo extras do not replay.
				if (action.reTry > 0) {
					action.reTry--;
					dataUnit1.setMotionAtk();
					action.isCoop = false;
					action.count = 1;
				} else {
					action.isEnd = true;
				}
			}
			break;
		case CMD_SKL:
			// Skill timeline: motion at frame 1, combo flash at 2, skill effect at 3, flash for
			// the top command at 12, damage at 14, end at 20.
			if (actCount == 1) {
				dataUnit1.setMotionAtk();
			} else if (actCount == 2 && isCoopTop) {
				sound.playSE(16, 1f);
				effect.setEffCoopSkl(dataUnit1);
				viewStage.screenFlashFront(15, 0xff96c8ff, 150);
			} else if (actCount == 3) // 必殺
			{
				effect.setEffSkl(dataUnit1, dataUnit2);
				sound.playSE(15, 1f);
			} else if (actCount == 12) {
				if (action.isTopCmd) {
					viewStage.screenFlashFront(10, 0xffff0000, 200);
				}
			} else if (actCount == 14) {
				if (isCoopTop) {
					viewStage.screenShakeLeft();
				}
				sound.playSE(20);
				effect.setEffExplosion(dataUnit2);
				doSkl(dataUnit1, dataUnit2, action);
			} else if (actCount == 20) {
				action.isEnd = true;
			}
			break;
		case CMD_DEF:
			// Defend, heal and charge share a timeline: jump at frame 6, effect applied to the
			// target at 8, end at 15. Heal and charge also add a combo flash at frame 7.
			if (actCount == 6) {
				dataUnit1.setMotionJump();
			} else if (actCount == 8)
			{
				sound.playSE(10);
				effect.setEffDef(dataUnit2);
				doShield(dataUnit1, dataUnit2, action);
			} else if (actCount == 15) {
				action.isEnd = true;
			}
			break;
		case CMD_HEAL:
			if (actCount == 6) {
				dataUnit1.setMotionJump();
			} else if (actCount == 7 && isCoopTop) {
				viewStage.screenFlashFront(30, 0xffff96c8, 80);
			} else if (actCount == 8) {
				sound.playSE(11);
				effect.setEffHeal(dataUnit2);
				doHeal(dataUnit1, dataUnit2, action);
			} else if (actCount == 15) {
				action.isEnd = true;
			}
			break;
		case CMD_DODGE:
			// Dodge applies at frame 6 but holds the action until frame 40.
			if (actCount == 6)
			{
				sound.playSE(26);
				doDodge(dataUnit1, action);
			} else if (actCount == 40) {
				action.isEnd = true;
			}
			break;
		case CMD_CHARGE:
			if (actCount == 6) {
				dataUnit1.setMotionJump();
			} else if (actCount == 7 && isCoopTop) {
				viewStage.screenFlashFront(30, 0xffffff96, 80);
			} else if (actCount == 8) {
				sound.playSE(12);
				effect.setEffCharge(dataUnit2);
				doCharge(dataUnit1, dataUnit2, action);
			} else if (actCount == 15) {
				action.isEnd = true;
			}
			break;
		default:
			action.isEnd = true;
			break;
		}
	}
	/**
	 * The item number is the action kind minus 100. Single-target items apply at frame 8 and end
	 * at 15. Whole-side items show the item background at 15, apply to each friend or opponent at
	 * 25, and end at 32.
	 */
	private void upDateActionItem(DataUnit user, DataAction action, int actCount) {
		ViewStage viewStage = this.viewStage;
		TETSound sound = this.sound;
		GameEffect effect = this.effect;
		DataUnit target = unitData[action.targetIdx];
		DataUnit[] friend = activity.getFriendData(user);
		DataUnit[] opponent = activity.getOpponentData(user);

		switch (action.kind - 100) {
		case 1:
			if (actCount == 8) {
				sound.playSE(11);
				effect.setEffItem(101, target);
				doItemHpHeal1(user, target);
			} else if (actCount == 15) {
				action.isEnd = true;
			}
			break;
		case 2:
			if (actCount == 15) {
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, 0xffff96c8, 80);
				sound.playSE(23);
				effect.setEffItem(102);
			} else if (actCount == 25) {
				sound.playSE(11, 1f);
				for (DataUnit dataU : friend) {
					effect.setEffItem(101, dataU);
					doItemHpHeal2(user, dataU);
				}
			} else if (actCount == 32) {
				action.isEnd = true;
			}
			break;
		case 3:
			if (actCount == 8) {
				sound.playSE(12);
				effect.setEffItem(103, target);
				doItemActHeal1(user, target);
			} else if (actCount == 15) {
				action.isEnd = true;
			}
			break;
		case 4:
			if (actCount == 15) {
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, 0xffffff96, 80);
				sound.playSE(23);
				effect.setEffItem(104);
			} else if (actCount == 25) {
				sound.playSE(12, 1f);
				for (DataUnit dataU : friend) {
					effect.setEffItem(103, dataU);
					doItemActHeal2(user, dataU);
				}
			} else if (actCount == 32) {
				action.isEnd = true;
			}
			break;
		case 5:
			if (actCount == 8) {
				sound.playSE(12);
				effect.setEffItem(105, target);
				doItemSklHeal1(user, target);
			} else if (actCount == 15) {
				action.isEnd = true;
			}
			break;
		case 6:
			if (actCount == 15) {
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, 0xffffff96, 80);
				sound.playSE(23);
				effect.setEffItem(106);
			} else if (actCount == 25) {
				sound.playSE(12, 1f);
				for (DataUnit dataU : friend) {
					effect.setEffItem(105, dataU);
					doItemSklHeal2(user, dataU);
				}
			} else if (actCount == 32) {
				action.isEnd = true;
			}
			break;
		case 7:
			// The single thunder hits and ends on frame 18 instead of the usual frame 15.
			if (actCount == 8) {
				sound.playSE(18);
				effect.setEffItem(107, target);
			} else if (actCount == 18) {
				sound.playSE(18, 1f);
				effect.setEffExplosion(target);
				viewStage.screenFlashFront(20, 0xffff0000, 120);
				viewStage.screenShakeDown();
				doItemThunder1(user, target);
				action.isEnd = true;
			}
			break;
		case 8:
			// The group thunder marks every opponent at frame 25 and strikes them all at frame 35,
			// ending on that same frame.
			if (actCount == 15) {
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, 0xffffff00, 80);
				sound.playSE(19, 1f);
				effect.setEffItem(108);
			} else if (actCount == 25) {
				sound.playSE(18, 1f);
				for (DataUnit dataU : opponent) {
					effect.setEffItem(107, dataU);
				}
			} else if (actCount == 35) {
				sound.playSE(18, 1f);
				viewStage.screenFlashFront(20, 0xffff0000, 120);
				viewStage.screenShakeDown();
				for (DataUnit dataU : opponent) {
					effect.setEffExplosion(dataU);
					doItemThunder2(user, dataU);
				}
				action.isEnd = true;
			}
			break;
		case 9:
			if (actCount == 8) {
				sound.playSE(11);
				effect.setEffItem(110, target);
				doItemRevive1(user, target);
			} else if (actCount == 15) {
				action.isEnd = true;
			}
			break;
		case 10:
			if (actCount == 8) {
				sound.playSE(11);
				for (DataUnit dataU : friend) {
					effect.setEffItem(110, dataU);
					doItemRevive2(user, dataU);
				}
			} else if (actCount == 15) {
				action.isEnd = true;
			}
			break;
		case 11:
			// Dark items call doItemDark1 and doItemDark2 without the user.
			if (actCount == 8) {
				sound.playSE(17);
				effect.setEffItem(111, target);
				doItemDark1(target);
			} else if (actCount == 15) {
				action.isEnd = true;
			}
			break;
		case 12:
			if (actCount == 15) {
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, 0xff000000, 80);
				sound.playSE(17);
				effect.setEffItem(112);
			} else if (actCount == 25) {
				sound.playSE(17, 1f);
				for (DataUnit dataU : opponent) {
					effect.setEffItem(111, dataU);
					doItemDark2(dataU);
				}
			} else if (actCount == 32) {
				action.isEnd = true;
			}
			break;
		case 13:
			if (actCount == 8) {
				sound.playSE(17);
				effect.setEffItem(113, target);
				doItemPoison1(user, target);
			} else if (actCount == 15) {
				action.isEnd = true;
			}
			break;
		case 14:
			if (actCount == 15) {
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, 0xffc800c8, 80);
				sound.playSE(17);
				effect.setEffItem(114);
			} else if (actCount == 25) {
				sound.playSE(17, 1f);
				for (DataUnit dataU : opponent) {
					effect.setEffItem(113, dataU);
					doItemPoison2(user, dataU);
				}
			} else if (actCount == 32) {
				action.isEnd = true;
			}
			break;
		// Item 15 applies doItemChange to every opponent, with a down effect on each.
		case 15:
			if (actCount == 15) {
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, 0xffff6464, 80);
				sound.playSE(24);
				effect.setEffItem(115);
			} else if (actCount == 25) {
				sound.playSE(17, 1f);
				for (DataUnit dataU : opponent) {
					effect.setEffDown(dataU);
					doItemChange(dataU);
				}
			} else if (actCount == 32) {
				action.isEnd = true;
			}
			break;
		// Item 16 reuses the group display effect 102 for its background phase, then applies
		// doItemStHeal to each friend.
		case 16:
			if (actCount == 15) {
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, 0xffffffff, 80);
				sound.playSE(23);
				effect.setEffItem(102);
			} else if (actCount == 25) {
				sound.playSE(12, 1f);
				for (DataUnit dataU : friend) {
					effect.setEffItem(116, dataU);
					doItemStHeal(user, dataU);
				}
			} else if (actCount == 32) {
				action.isEnd = true;
			}
			break;
		case 17:
			if (actCount == 8) {
				sound.playSE(22);
				effect.setEffItem(117, target);
				doItemRat1(user, target);
			} else if (actCount == 15) {
				action.isEnd = true;
			}
			break;
		case 18:
			if (actCount == 15) {
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, 0xffff0000, 80);
				sound.playSE(12);
				effect.setEffItem(118);
			} else if (actCount == 25) {
				sound.playSE(22, 1f);
				for (DataUnit dataU : friend) {
					effect.setEffItem(117, dataU);
					doItemRat2(user, dataU);
				}
			} else if (actCount == 32) {
				action.isEnd = true;
			}
			break;
		default:
			action.isEnd = true;
			break;
		}
	}




	// 時間測定
	private boolean isCpuAi(DataUnit cpuUnit) {
		// Counts only while the unit's action gauge is full, it is alive, it has no pending
		// command and it is not frozen. The post-increment check is true when the stored value is
		// 26, so the 27th qualifying call returns true and restarts the count.
		if(cpuUnit.isActMax() && !cpuUnit.isDeath() &&
				!cpuUnit.isCmdSelect && cpuUnit.stFreeze == 0){
			// 思考回数加算
			if(cpuUnit.cpuAiWaitCount++ > 25) {
				cpuUnit.cpuAiWaitCount = 0;
				return true;
			}
		}
		return false;
	}

	void cpuAi() {
		// The own unit is driven whenever auto mode is on. CPU units are only driven on the host.
		if (my.autoFlag) {
			cpuAiMy(my);
		}
		// サーバ運営の場合，CPU用の処理をここで行う
		if (activity.isHost()) {
			for (DataUnit dataU : unitData) {
				if (dataU.isCpu && isCpuAi(dataU)) {
					cpuAiPlayer(dataU);
				}
			}
		}
	}

	private void cpuAiMy(DataUnit cpuUnit) {
		// タイミング判定
		if (isCpuAi(cpuUnit)) {
			// Auto types 1 to 3 use the strategy overload; any other type uses the generic CPU
			// logic.
			if (cpuUnit.autoType == 1 || cpuUnit.autoType == 2 || cpuUnit.autoType == 3) {
				cpuAiMy(cpuUnit, cpuUnit.autoType);
				return;
			} else {
				cpuAiPlayer(cpuUnit);
			}
		} else {
			// 自動でアイテムを使う
			if(!cpuUnit.autoItemFlag || cpuUnit.itemNumList.size() <= 0 || cpuUnit.isCmdSelect){
				return;
			}

			// Same post-increment pattern as isCpuAi: an item is considered on the 82nd call, and
			// the count then restarts.
			if(cpuUnit.autoItemUseCount++ > 80) {
				cpuUnit.autoItemUseCount = 0;
			} else {
				return;
			}

			// 死んでいたら蘇生アイテムを使う
			if(!cpuUnit.isDeath()){
				// A living unit has a 1 in 3 chance to use the first item in its list, and that
				// item is removed from the list.
				if (new Random().nextInt(3) == 0) {
					int itemNum = cpuUnit.itemNumList.get(0);
					cpuUnit.itemNumList.remove(0);
					viewItemBox.useItem(itemNum, false);
				}
			} else if(cpuUnit.haveItemRevive1 || cpuUnit.haveItemRevive2){
				for (int itemNum = 0; itemNum < cpuUnit.itemNumList.size(); itemNum++) {
					int num = cpuUnit.itemNumList.get(itemNum);
					if (num == 9 || num == 10) {
						cpuUnit.itemNumList.remove(itemNum);
						viewItemBox.useItem(num, false);
						return;
					}
				}
			}
		}
	}

	private void cpuAiMy(DataUnit cpuUnit, int autoType) {
		int targetIdx = -1;
		int cmd = 0;

		// Defensive: heal self below 80% HP while heals remain. Otherwise, with shield under 2,
		// defend on a 1 in 2 chance. Otherwise dodge if any opponent's action gauge is exactly 0.
		// If none applies, cmd stays 0 and the attack fallback below is used.
		if (autoType == 2) {
			// 防衛的
			if(cpuUnit.healUseNum > 0 && cpuUnit.hp < cpuUnit.maxHp * 0.8f) {
				targetIdx = cpuUnit.idx;
				cmd = CMD_HEAL;
			} else if (cpuUnit.shield < 2 && new Random().nextInt(2) != 0) {
				// シールド張ってなかったら1/2の確率
				targetIdx = cpuUnit.idx;
				cmd = CMD_DEF;
			} else {
				// だれかがアタック待ちなら
				boolean isOpponentDanger = false;
				for(DataUnit opponent : activity.getOpponentData(cpuUnit)) {
					if(opponent.actVal == 0f) {
						isOpponentDanger = true;
						break;
					}
				}
				if(isOpponentDanger) {
					targetIdx = cpuUnit.idx;
					cmd = CMD_DODGE;
				}
			}
		} else if (autoType == 3) {
			// ランダム
			targetIdx = cpuAiRandomTarget(playerData);
			if (targetIdx != -1) {
				DataUnit enemyUnit = unitData[targetIdx];
				if(!enemyUnit.isMy && enemyUnit.shield < 2) {
					cmd = CMD_DEF;
				}

				// ターゲットがダウン＆タメしていなかったら
				if(!enemyUnit.isMy && enemyUnit.sklVal < 600) {
					cmd = CMD_CHARGE;
				}

				if(cpuUnit.healUseNum > 0 && enemyUnit.hp < enemyUnit.maxHp * 0.7f) {
					cmd = CMD_HEAL;
				}
			}

		}

		// Type 1 always lands here, as do the other types when no choice was made. A skill is used
		// if the gauge is full, otherwise an attack, against a random living unit from enemyData.
		if (cmd == 0) {
			// とりあえずランダムで相手を選ぶ
			if (cpuUnit.isSklMax()) {
				cmd = CMD_SKL;
			} else {
				cmd = CMD_ATK_P;
			}
			targetIdx = cpuAiRandomTarget(enemyData);
		}

		if (targetIdx != -1) {
			setCmd(cmd, cpuUnit, targetIdx);
		}
	}

	// 通常CPU用
	private void cpuAiPlayer(DataUnit cpuUnit) {

		Random rand = new Random();

		// Values 0 to 3 each try one support command, and 4 to 8 attack, so an attack or skill is
		// chosen about 5 times in 9. A support choice whose condition fails leaves cmd at 0, and
		// nothing is submitted this time.
		int type = rand.nextInt(9);

		int targetIdx = -1;
		int cmd = 0;

		switch (type) {
		case 0:
			if (cpuUnit.shield < 2) {
				cmd = CMD_DEF;
				targetIdx = cpuUnit.idx;
			}
			break;
		case 1:
			// 回復とりあえず最大体力の場合は無視の2割
			if (cpuUnit.healUseNum > 0 && cpuUnit.hp < cpuUnit.maxHp * 0.8f) {
				cmd = CMD_HEAL;
				targetIdx = cpuUnit.idx;
			}
			break;
		case 2:
			for(DataUnit opponent : activity.getOpponentData(cpuUnit)) {
				if(opponent.actVal == 0f) {
					targetIdx = cpuUnit.idx;
					cmd = CMD_DODGE;
					break;
				}
			}
			break;
		case 3:
			// チャージ
			if (cpuUnit.sklVal < 700) {
				targetIdx = cpuUnit.idx;
				cmd = CMD_CHARGE;
			}
			break;
		default:
			// とりあえずランダムで相手を選ぶ
			if (cpuUnit.isSklMax()) {
				cmd = CMD_SKL;
			} else {
				cmd = CMD_ATK_P;
			}
			targetIdx = cpuAiRandomTarget(activity.getOpponentData(cpuUnit));
			break;
		}

		if (cmd != 0 && targetIdx != -1) {
			setCmd(cmd, cpuUnit, targetIdx);
		}

	}

	// ランダムでターゲットを決める
	private int cpuAiRandomTarget(DataUnit[] targetList) {
		// Tries 5 random picks with repeats allowed, returning the index of the first living unit
		// or -1 if all picks hit dead units. The list must not be empty, since Random.nextInt(0)
		// throws.
		Random rand = new Random();
		int len = targetList.length;
		for (int count = 0; count < 5; count++) {
			int rnd = rand.nextInt(len);
			DataUnit enemy = targetList[rnd];
			if (enemy.isAlive()) {
				return enemy.idx;
			}
		}
		return -1;
	}

}
