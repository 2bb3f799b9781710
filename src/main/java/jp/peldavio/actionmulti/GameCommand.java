/*
 * Runs battle commands and CPU behaviour for a match. Queued commands are taken one at a time by
 * upDateCmdList, sent out over UDP, and turned into per-unit actions by setUnitAction.
 * upDateAction then plays each action frame by frame through upDateActionItem until it ends.
 * Command kinds above 100 are items, where kind minus 100 picks the item, and kind 90 is a mission
 * command handed to the stage mission. cpuAi drives moving, jumping, attacking and skills for the
 * auto-controlled own unit and, on the host only, for each live, unfrozen CPU unit, and runs a
 * timed state machine in which enemy units stage item use or gang up on one player with scripted
 * chat lines. Turn state is shared through cmdListWaitFlag, each unit's isAction flag and
 * my.sendBattleActionFlag, which checkTurnEnd resets once no unit is acting.
 */
package jp.peldavio.actionmulti;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewItemBox;

class GameCommand extends GameCommandSystem {

	/**
	 * Command kind that bypasses unit lookup and action setup and goes to viewStage.mission.doCmd
	 * instead.
	 */
	static final int CMD_MISSION = 90;

	/**
	 * Prefixes the item name with the user's name, or returns null when getCmdName(kind) gives
	 * null, so non-item commands show no command window.
	 */
	private String getCmdName(int kind, DataUnit user) {
		String cmdText = getCmdName(kind);
		if (cmdText == null) {
			return null;
		}
		return user.name + "の " + cmdText;
	}

	private String getCmdName(int kind) {
		String cmdText = null;
		// Kinds of 100 or less are not items and get no name; for an item, kind 103 looks up item
		// 3.
		if (kind <= 100) {
			return null;
		}
		cmdText = TETViewItemBox.getItemName(kind - 100);
		return cmdText;
	}

	// ----------------------------
	// バトルコマンド
	// ----------------------------
	// コマンドリスト更新
	void upDateCmdList() {
		// The queue head waits a short delay before it runs. The first call of a turn sets the
		// count to 5 and drops it to 4, and the next four calls count down to 0, so the command
		// runs on the sixth call. The flag stays true until checkTurnEnd clears it, so later
		// commands in the same turn run on consecutive calls without a new wait.
		if (cmdList.size() > 0) {
			TETDataCmd cmd = cmdList.get(0);
			if (cmdListWaitFlag == false) {
				cmdListWaitFlag = true;
				cmdListWaitCount = 5;
			}
			if (cmdListWaitCount > 0) {
				cmdListWaitCount--;
				return;
			}
			// The command is dequeued before the dead or frozen check, so a skipped command is
			// dropped and never retried.
			cmdList.remove(0);
			// 死亡・凍結中のキャラクタは何もしない。ミッションコマンドは対象外
			if (cmd.kind != GameCommand.CMD_MISSION) {
				TETDataUnit unit = unitData[cmd.userIdx];
				// Only non-item commands are skipped for a dead or frozen user; item commands
				// (kind above 100) still run.
				if ((unit.isDeath() == true || unit.stFreeze != 0) && cmd.kind <= 100) {
					return;
				}
			}
			// コマンド実行
			ArrayList<TETDataCmd> list = new ArrayList<TETDataCmd>();
			// A one-element list carries the single command, both to the UDP send list and to
			// setUnitAction.
			list.add(cmd);
			// ユーザーコマンドリスト（UDP送信用）に追加
			battle.setUdpCmdList(list);
			// ユーザーコマンド実行
			setUnitAction(list);
			// Set after each executed command so the battle loop refreshes its pause state.
			battle.upDatePauseFlag = true;
		}
	}

	// コマンドセット。コマンドエレメントから各ユニットに。
	void setUnitAction(ArrayList<TETDataCmd> cmdEleList) {

		//  バトルコマンドキャラクタアクション送信フラグ
		my.sendBattleActionFlag = 1;
		// リセット
		for (DataUnit unit : unitData) {
			// Every call clears the pending actions of units not running an action before adding the new ones.
			if (unit.isAction == false) {
				unit.actionList.clear();
			}
		}

		// コマンドセット
		for (int i = 0; i < cmdEleList.size(); i++) {
			// Mission commands clear the action send flag set above and create no unit action;
			// every other command appends one DataAction to its user's queue.
			TETDataCmd cmd = cmdEleList.get(i);
			if (cmd.kind == CMD_MISSION) {
				// ミッションコマンド
				my.sendBattleActionFlag = 0;
				viewStage.mission.doCmd(cmd);
			} else {
				DataUnit unit = unitData[cmd.userIdx];

				String cmdName = getCmdName(cmd.kind, unit);
				if (cmdName != null) {
					viewStage.cmdWindowShow(cmdName);
				}

				DataAction action = new DataAction();
				action.kind = cmd.kind;
				action.targetIdx = cmd.targetIdx;
				unit.actionList.add(action);

				// Marks the unit busy so later resets keep its queue and checkTurnEnd waits for
				// it.
				unit.isAction = true;

				// アイテムの場合追加するMVPポイントをセット
				if (cmd.kind > 100) {
					// Strong items add itemPointS to the user's MVP item score and all others add
					// itemPointW; for example, kind 107 scores item 7.
					int itemKind = cmd.kind - 100;
					if (TETViewItemBox.isStrongItem(itemKind)) {
						unit.mvpItem += activity.itemPointS;
					} else {
						unit.mvpItem += activity.itemPointW;
					}
					// Only the own unit's use resets the item box state.
					if (unit.isMy == true) {
						viewItemBox.itemUseState = 0;
					}
					// アイテム時のチャット
					viewChatBox.setItemTalk(unit, itemKind);
					// ログ追加
					viewStage.logAddItemCmd(cmdName);
				}

			}
		}
	}

	// アクション（アイテムなど）の処理
	void upDateAction(DataUnit unit) {
		ArrayList<DataAction> vec = unit.actionList;
		if (vec.size() > 0) {
			// Only the head action plays; frame is the count before this call's increment, so the
			// first call sees frame 0 and sets the opening motion.
			DataAction action = vec.get(0);
			int kind = action.kind;
			int frame = action.count;
			action.count++;
			if (frame == 0) {
				setFirstMotion(kind, unit);
			}
			upDateActionItem(unit, action, frame);
			// Caps an action at 102 calls (frames 0 to 101) even if its item timeline never sets
			// isEnd.
			if (frame > 100) {
				action.isEnd = true;
			}
			if (action.isEnd == true) {
				vec.remove(0);
				// When the last queued action ends, the unit becomes free to select a command
				// again, the own unit's command button is refreshed, and the turn end is checked.
				if (vec.size() <= 0) {
					unit.isAction = false;
					unit.isCmdSelect = false;
					if (unit.isMy == true) {
						viewGamePad.upDateCmdBtn();
					}
					checkTurnEnd();
				}
			}
		}
	}

	// アクション開始最初のモーションセット
	private void setFirstMotion(int kind, DataUnit unit) {
		// ジャンプ
		if (kind > 100) {
			// Item actions start with a jump motion; other kinds get no opening motion here.
			unit.setMotionJump();
		}
	}

	/**
	 * Ends the turn only when no unit in unitData is acting. Clearing cmdListWaitFlag makes the
	 * next queued command wait the five-call delay again.
	 */
	private void checkTurnEnd() {
		// すべてのユニットのアクション終了を確認
		for (DataUnit unit : unitData) {
			if (unit.isAction == true) {
				return;
			}
		}
		// アクション終了
		cmdListWaitFlag = false;
		my.sendBattleActionFlag = 0;
		viewStage.coopBackHidden();
	}

	// アイテム使用の処理
	private void upDateActionItem(DataUnit user, DataAction action, int frame) {
		// The target is read from targetIdx for every item, and team-wide items use myList or
		// enemyList instead. Friends and opponents are taken relative to the user, so the same
		// item works for either side.
		ViewStage stage = viewStage;
		TETSound se = sound;
		GameEffect eff = effect;
		DataUnit target = unitData[action.targetIdx];
		DataUnit[] myList = activity.getFriendData(user);
		DataUnit[] enemyList = activity.getOpponentData(user);

		switch (action.kind - 100) {

			// ↓アイテムコマンド

			// 回復(小)
			case 1:
				// Each item runs a frame timeline, and each step returns at once so only one step
				// fires per frame. Single-target items act at frame 8 and end at frame 15.
				if (frame == 8) {
					se.playSE(11);
					eff.setEffItem(101, target);
					doItemHpHeal1(user, target);
					return;
				}
				if (frame == 15) {
					action.isEnd = true;
					return;
				}
				break;

			// 回復(中)
			case 2:
				// Team-wide items show a backdrop, flash and effect at frame 15, apply to every
				// unit in the list at frame 25, and end at frame 32.
				if (frame == 15) {
					stage.itemBackShow(20);
					stage.screenFlashFront(30, Color.rgb(255, 150, 200), 80);
					se.playSE(23);
					eff.setEffItem(102);
					return;
				}
				if (frame == 25) {
					se.playSE(11, 1.0f);
					for (DataUnit unit : myList) {
						eff.setEffItem(101, unit);
						doItemHpHeal2(user, unit);
					}
					return;
				}
				if (frame == 32) {
					action.isEnd = true;
					return;
				}
				break;

			// 気力回復(小)
			case 3:
				if (frame == 8) {
					se.playSE(12);
					eff.setEffItem(103, target);
					doItemActHeal1(user, target);
					return;
				}
				if (frame == 15) {
					action.isEnd = true;
					return;
				}
				break;

			// 気力回復(中)
			case 4:
				if (frame == 15) {
					stage.itemBackShow(20);
					stage.screenFlashFront(30, Color.rgb(255, 255, 150), 80);
					se.playSE(23);
					eff.setEffItem(104);
					return;
				}
				if (frame == 25) {
					se.playSE(12, 1.0f);
					for (DataUnit unit : myList) {
						eff.setEffItem(103, unit);
						doItemActHeal2(user, unit);
					}
					return;
				}
				if (frame == 32) {
					action.isEnd = true;
					return;
				}
				break;

			// パワー回復(小)
			case 5:
				if (frame == 8) {
					se.playSE(12);
					eff.setEffItem(105, target);
					doItemSklHeal1(user, target);
					return;
				}
				if (frame == 15) {
					action.isEnd = true;
					return;
				}
				break;

			// パワー回復(中)
			case 6:
				if (frame == 15) {
					stage.itemBackShow(20);
					stage.screenFlashFront(30, Color.rgb(255, 255, 150), 80);
					se.playSE(23);
					eff.setEffItem(106);
					return;
				}
				if (frame == 25) {
					se.playSE(12, 1.0f);
					for (DataUnit unit : myList) {
						eff.setEffItem(105, unit);
						doItemSklHeal2(user, unit);
					}
					return;
				}
				if (frame == 32) {
					action.isEnd = true;
					return;
				}
				break;

			// 雷撃(単体)
			case 7:
				if (frame == 8) {
					se.playSE(18);
					eff.setEffItem(107, target);
					return;
				}
				// Thunder lands and ends on the same frame, 18, instead of waiting for a separate
				// end frame.
				if (frame == 18) {
					se.playSE(18, 1.0f);
					eff.setEffExplosion(target);
					stage.screenFlashFront(20, Color.RED, 120);
					stage.screenShakeDown();
					doItemThunder1(user, target);
					action.isEnd = true;
					return;
				}
				break;

			// 雷撃(全体)
			case 8:
				if (frame == 15) {
					stage.itemBackShow(20);
					stage.screenFlashFront(30, Color.YELLOW, 80);
					se.playSE(19, 1.0f);
					eff.setEffItem(108);
					return;
				}
				// Bolts appear on each opponent at frame 25, but damage and explosions come at
				// frame 35, which is also the end.
				if (frame == 25) {
					se.playSE(18, 1.0f);
					for (DataUnit unit : enemyList) {
						eff.setEffItem(107, unit);
					}
					return;
				}
				if (frame == 35) {
					se.playSE(18, 1.0f);
					stage.screenFlashFront(20, Color.RED, 120);
					stage.screenShakeDown();
					for (DataUnit unit : enemyList) {
						eff.setEffExplosion(unit);
						doItemThunder2(user, unit);
					}
					action.isEnd = true;
					return;
				}
				break;

			// 復活(単体)
			case 9:
				if (frame == 8) {
					se.playSE(11);
					eff.setEffItem(110, target);
					doItemRevive1(user, target);
					return;
				}
				if (frame == 15) {
					action.isEnd = true;
					return;
				}
				break;

			// 復活(全体)
			case 10:
				// The team revive acts at frame 8 on every friend, with no backdrop step.
				if (frame == 8) {
					se.playSE(11);
					for (DataUnit unit : myList) {
						eff.setEffItem(110, unit);
						doItemRevive2(user, unit);
					}
					return;
				}
				if (frame == 15) {
					action.isEnd = true;
					return;
				}
				break;

			// 暗闇
			case 11:
				if (frame == 8) {
					se.playSE(17);
					eff.setEffItem(111, target);
					doItemDark1(target);
					return;
				}
				if (frame == 15) {
					action.isEnd = true;
					return;
				}
				break;

			// 暗闇(全体)
			case 12:
				if (frame == 15) {
					stage.itemBackShow(20);
					stage.screenFlashFront(30, Color.rgb(0, 0, 0), 80);
					se.playSE(17);
					eff.setEffItem(112);
					return;
				}
				if (frame == 25) {
					se.playSE(17, 1.0f);
					for (DataUnit unit : enemyList) {
						eff.setEffItem(111, unit);
						doItemDark2(unit);
					}
					return;
				}
				if (frame == 32) {
					action.isEnd = true;
					return;
				}
				break;

			// 毒
			case 13:
				if (frame == 8) {
					se.playSE(17);
					eff.setEffItem(113, target);
					doItemPoison1(user, target);
					return;
				}
				if (frame == 15) {
					action.isEnd = true;
					return;
				}
				break;

			// 毒(全体)
			case 14:
				if (frame == 15) {
					stage.itemBackShow(20);
					stage.screenFlashFront(30, Color.rgb(200, 0, 200), 80);
					se.playSE(17);
					eff.setEffItem(114);
					return;
				}
				if (frame == 25) {
					se.playSE(17, 1.0f);
					for (DataUnit unit : enemyList) {
						eff.setEffItem(113, unit);
						doItemPoison2(user, unit);
					}
					return;
				}
				if (frame == 32) {
					action.isEnd = true;
					return;
				}
				break;

			// チェンジ
			case 15:
				if (frame == 15) {
					stage.itemBackShow(20);
					stage.screenFlashFront(30, Color.rgb(255, 100, 100), 80);
					se.playSE(24);
					eff.setEffItem(115);
					return;
				}
				if (frame == 25) {
					se.playSE(17, 1.0f);
					for (DataUnit unit : enemyList) {
						eff.setEffDown(unit);
						doItemChange(unit);
					}
					return;
				}
				if (frame == 32) {
					action.isEnd = true;
					return;
				}
				break;

			// 全回復
			case 16:
				if (frame == 15) {
					stage.itemBackShow(20);
					stage.screenFlashFront(30, Color.rgb(255, 255, 255), 80);
					se.playSE(23);
					eff.setEffItem(102);
					return;
				}
				if (frame == 25) {
					se.playSE(12, 1.0f);
					for (DataUnit unit : myList) {
						eff.setEffItem(116, unit);
						doItemStHeal(user, unit);
					}
					return;
				}
				if (frame == 32) {
					action.isEnd = true;
					return;
				}
				break;

			// ネズミ(単体)
			case 17:
				if (frame == 8) {
					se.playSE(22);
					eff.setEffItem(117, target);
					doItemRat1(user, target);
					return;
				}
				if (frame == 15) {
					action.isEnd = true;
					return;
				}
				break;
			// ネズミ(全体)
			case 18:
				if (frame == 15) {
					stage.itemBackShow(20);
					stage.screenFlashFront(30, Color.rgb(255, 0, 0), 80);
					se.playSE(12);
					eff.setEffItem(118);
					return;
				}
				if (frame == 25) {
					se.playSE(22, 1.0f);
					for (DataUnit unit : myList) {
						eff.setEffItem(117, unit);
						doItemRat2(user, unit);
					}
					return;
				}
				if (frame == 32) {
					action.isEnd = true;
					return;
				}
				break;

			// Unknown item numbers end at frame 0 instead of running until the frame cap in
			// upDateAction.
			default:
				action.isEnd = true;
				break;
		}
	}

	// ---------------------------
	// CPUのAIコマンド
	// ---------------------------
	private boolean isCpuAi(DataUnit unit) {
		// Dead or frozen units get no AI input this frame.
		if (unit.isDeath()) {
			return false;
		}
		if (unit.stFreeze != 0) {
			return false;
		}
		return true;
	}

	/**
	 * The own unit's auto-play runs on every device, while CPU units and the army director run
	 * only on the host, so each CPU decision is made in one place.
	 */
	void cpuAi() {
		if (my.autoFlag) {
			cpuAiMy(my);
		}
		if (activity.isHost() == false) {
			return;
		}

		for (DataUnit unit : unitData) {
			if (unit.isCpu == false) {
				continue;
			}
			if (isCpuAi(unit) == false) {
				continue;
			}
			cpuAi(unit);
		}
		cpuAiArmyEnemy();
	}

	/**
	 * autoType 1 to 3 forces that AI type; any other value falls back to the random 4:1 mix in
	 * cpuAi(unit).
	 */
	private void cpuAiMy(DataUnit unit) {

		if (isCpuAi(unit)) {
			if (unit.autoType == 1 ||//
					unit.autoType == 2 || //
					unit.autoType == 3) {
				cpuAi(unit, unit.autoType);
			} else {
				cpuAi(unit);
			}
		}

		if (unit.autoItemFlag == false) {
			return;
		}
		// 所持するアイテムをランダムなタイミングで使う
		if (unit.itemNumList.size() <= 0) {
			return;
		}
		if (unit.isCmdSelect) {
			return;
		}
		// The post-increment compares the old value, so the check first passes on the 82nd frame
		// (old value 81). If no command can be created yet, the counter is not reset and the check
		// repeats next frame.
		if (unit.autoItemUseCount++ > 80) {
			if (battle.isCmdCreate() == false) {
				return;
			}
			unit.autoItemUseCount = 0;
			if (unit.isDeath() == false) {
				// A live unit uses its first held item with a 1-in-3 chance per check.
				Random rand = new Random();
				if (rand.nextInt(3) == 0) {
					int itemNum = unit.itemNumList.get(0);
					unit.itemNumList.remove(0);
					viewItemBox.useItem(itemNum, false);
				}
			} else {
				// A dead unit only looks for item 9 or 10. The loop breaks right after removing
				// index i, so the removal does not skip elements.
				if (unit.haveItemRevive1 ||//
						unit.haveItemRevive2) {
					// すべてのアイテムより復活系を優先的に選択
					for (int i = 0; i < unit.itemNumList.size(); i++) {
						int itemNum = unit.itemNumList.get(i);
						if (itemNum != 9 &&//
								itemNum != 10) {
							continue;
						}
						unit.itemNumList.remove(i);
						viewItemBox.useItem(itemNum, false);
						break;
					}
				}
			}

		}

	}

	/**
	 * nextInt(5) gives 0 to 4, so type 1 is chosen four times in five.
	 */
	private void cpuAi(DataUnit unit) {
		Random rand = new Random();
		if (rand.nextInt(5) != 0) {
			cpuAi(unit, 1);
			return;
		}
		// 20%でタイプ2のAI
		cpuAi(unit, 2);

	}

	private void cpuAi(DataUnit unit, int aiType) {
		if (unit.isDeath()) {
			return;
		}
		// セミオートの場合
		if (viewGamePad.isSemiAuto(unit)) {
			// Semi-auto units only get the anti-fall jump; steering is left to the player.
			cpuAiNoFall(unit);
			return;
		}
		// ターゲットを決める
		if (unit.cpuAiTarget == null//
				|| unit.cpuAiTargetChangeCount >= 200) {
			// A target is kept for 200 frames while alive; a dead target adds 10 per frame, so it
			// is dropped after about 20 frames. The army director sets -500 to hold a forced
			// target for about 700 frames.
			unit.cpuAiTargetChangeCount = 0;
			unit.cpuAiTarget = cpuAiRandomTarget(activity.getOpponentData(unit));
		}
		if (unit.cpuAiTarget.isAlive()) {
			unit.cpuAiTargetChangeCount++;
		} else {
			unit.cpuAiTargetChangeCount += 10;
		}
		// スキルはゲージ最大時に一定間隔で発動
		if (unit.isSklMax()) {
			// With a full skill gauge, the skill fires on the 31st frame of waiting (old value
			// 30), then the wait starts again.
			if (unit.cpuAiSklStateCount++ >= 30) {
				unit.cpuAiSklStateCount = 0;
				viewGamePad.sklUse(unit);
			}
		}

		// ターゲット設定
		float myX = unit.getBaseCenterX();
		// The angle is in whole degrees from -180 to 180; for example, dx = 100 and dy = 100 gives
		// atan2 = 0.785 rad, which is 45.
		float myY = unit.getBaseCenterY();
		float tgX = unit.cpuAiTarget.getBaseCenterX();
		float tgY = unit.cpuAiTarget.getBaseCenterY();
		float absX = tgX - myX;
		float absY = tgY - myY;
		absX = Math.abs(absX);
		absY = Math.abs(absY);
		// 動く方向はターゲットに向かう
		double rad = Math.atan2(tgY - myY, tgX - myX);
		int angle = (int) (rad * 180 / Math.PI);
		unit.direction = viewGamePad.unitDirection(angle);

		// 移動
		cpuAiMove(unit, aiType, tgX - myX, absX);

		// ジャンプ
		cpuAiJump(unit, absX, absY);

		// 攻撃
		cpuAiAtk(unit, absX, absY, angle);

		if (unit.cpuAiTalkInterval > 0) {
			unit.cpuAiTalkInterval--;
		}
		if (unit.cpuAiAbsTalkCount > 0) {
			unit.cpuAiAbsTalkCount--;
		}
	}

	/**
	 * absXdrct is the signed x distance to the target and absX its size. The chosen push is stored
	 * in movePowerX, with movePowerXCount saying how many frames it lasts.
	 */
	private void cpuAiMove(DataUnit unit, int aiType, float absXdrct, float absX) {
		Random rand = new Random();
		float powerX = 0;
		int moveMaxCount = 1;
		if (unit.cpuAiMoveReverseCount > 0) {
			unit.cpuAiMoveReverseCount--;
			// While reversing, the push points away from the target: a target to the left
			// (negative dx) gives +25. Direction 1 and 3 are swapped to match.
			if (absXdrct < 0) {
				powerX = 25;
			} else {
				powerX = -25;
			}
			if (unit.direction == 3) {
				unit.direction = 1;
			} else if (unit.direction == 1) {
				unit.direction = 3;
			}
		} else if (battle.upDateCount % 25 == 0 && (rand
				.nextInt(aiType == 2 ? 3
						: 8) == 0)) {
			// 一定間隔で確率により反対方向に走る
			if (aiType == 2) {
				// A reversal is rolled every 25th battle frame: type 2 has a 1-in-3 chance and
				// runs away for 70 frames, type 1 has a 1-in-8 chance for 20 frames. The rolling
				// frame itself sets no push.
				unit.cpuAiMoveReverseCount = 70;
			} else {
				unit.cpuAiMoveReverseCount = 20;
			}
		} else {
			// 運動
			if (absX > 20) {
				// No push within 20 units, a push of 6 from 21 to 80, and 25 beyond. For example,
				// dx = -50 gives -6.
				if (absX > 80) {
					powerX = 25;
				} else {
					powerX = 6;
				}
				if (absXdrct < 0) {
					powerX = -powerX;
				}
			}
		}
		if (powerX != 0) {
			unit.movePowerX = powerX;
			// On ice the push lasts 25 frames instead of 1.
			if (unit.iceLandingFlag()) {
				moveMaxCount = 25;
			}
			unit.movePowerXCount = moveMaxCount;
		}
	}

	// ジャンプ
	private void cpuAiJump(DataUnit unit, float absX, float absY) {
		Random rand = new Random();
		boolean doJump = false;
		// Jump conditions are checked in priority order. Wall contact rolls 1 in 10; two used
		// jumps block further jumps; a landed unit rolls 1 in 30; in the air, a unit with no jump
		// power left rolls 1 in 10 only when the target is over 500 away on both axes. Any frame
		// without a jump falls through to the anti-fall check.
		if (unit.wallLandingState != 0) {
			// 壁ジャンプ
			if (rand.nextInt(10) == 0) {
				doJump = true;
			}
		} else if (unit.jumpUseNum >= 2) {
			// ジャンプ回数上限
		} else if (unit.landingFlag) {
			// 着地状態からジャンプ
			if (rand.nextInt(30) == 0) {
				doJump = true;
			}
		} else if (unit.jumpPowerCount <= 0 && absX > 500 && absY > 500) {
			// 空中ジャンプ
			if (rand.nextInt(10) == 0) {
				doJump = true;
			}
		}
		if (doJump) {
			viewGamePad.jumpStart(unit);
		} else {
			cpuAiNoFall(unit);
		}
	}

	private void cpuAiNoFall(DataUnit unit) {
		boolean doJump = false;
		// フィールド下
		if (unit.baseY > 3600.0f - (unit.baseSize + 40)) {
			// The threshold shrinks with size; for example, baseSize 100 gives 3600 - 140 = 3460.
			// wallLandingState is set before jumpStart so the jump is taken as a wall jump.
			doJump = true;
			// 壁ジャンプ
			unit.wallLandingState = 1;
		}
		if (doJump) {
			viewGamePad.jumpStart(unit);
		}
	}

	// 攻撃
	private void cpuAiAtk(DataUnit unit, float absX, float absY, int angle) {
		// While atkDelay counts down, the unit does nothing else here, including combo attacks.
		if (unit.atkDelay > 0) {
			unit.atkDelay--;
			return;
		}

		// スキルコンボ中は連続攻撃
		if (unit.eSklComboFlag > 0) {
			// During a skill combo the unit attacks every frame, with no range, angle or
			// target-death check. It sets a 20-frame cooldown for after the combo.
			unit.cpuAiAtkNextCount = 20;
			unit.direction = viewGamePad.unitDirection(angle);
			viewGamePad.atkStart(unit, angle);
			return;
		}

		// ターゲットが死んでいたら何もしない
		if (unit.cpuAiTarget.isDeath()) {
			return;
		}

		// After a normal attack there is a 35-frame cooldown, counted down here.
		if (unit.cpuAiAtkNextCount > 0) {
			unit.cpuAiAtkNextCount--;
			return;
		}
		// 攻撃範囲外
		float range = unit.actVal;
		// Range is actVal with a floor of 240. The skill bonus of 200 only applies when actVal is
		// already 240 or more, and enemies add 100. For example, actVal 300 during a skill for an
		// enemy gives 600; actVal 100 for an enemy gives 340.
		if (range < 240) {
			range = 240;
		} else if (unit.sklState == 1) {
			// スキル発動中は攻撃範囲を広げる
			range += 200;
		}
		// 敵は攻撃範囲をおおきくとる
		if (unit.isEnemy()) {
			range += 100;
		}
		// Both axes must be within range; this is a box test, not a distance.
		if (absX > range || absY > range) {
			return;
		}
		// Attacks are refused in the 15 to 30 degree bands around each diagonal. For example, -20
		// (abs 20) is refused, while 0, 45, 90 and 180 are allowed.
		int angleAbs = Math.abs(angle);
		// 角度調整。斜めには攻撃しない
		if ((angleAbs >= 15 && angleAbs <= 30) || //
				(angleAbs >= 60 && angleAbs <= 75) || //
				(angleAbs >= 105 && angleAbs <= 120) || //
				(angleAbs >= 150 && angleAbs <= 165)) {
			return;
		}
		unit.cpuAiAtkNextCount = 35;
		unit.direction = viewGamePad.unitDirection(angle);
		viewGamePad.atkStart(unit, angle);
	}

	// ランダムターゲット
	private DataUnit cpuAiRandomTarget(DataUnit[] arrayList) {
		// 乱数でターゲットセット
		Random rand = new Random();
		// Tries five random picks for a living unit. If none is found, it returns a sixth pick
		// that may be dead. The array must not be empty, because nextInt(0) throws
		// IllegalArgumentException.
		DataUnit unit;
		for (int i = 0; i < 5; i++) {
			unit = arrayList[rand.nextInt(arrayList.length)];
			if (unit.isAlive()) {
				return unit;
			}
		}
		return arrayList[rand.nextInt(arrayList.length)];
	}

	// 軍対戦CPU-CPU実行
	private int armyEnemyAiCount;
	/**
	 * State 0 waits to start an episode, 1 runs item use, 2 runs the hunt for one player, and 3 is
	 * a short close after a hunt with no one left. armyEnemyAiCount is the frame count within the
	 * current state.
	 */
	private int armyEnemyAiState;
	/**
	 * The item user in state 1, or the player being hunted in state 2.
	 */
	private DataUnit armyEnemyAiUnit;
	/**
	 * The enemy that opens each episode's chat and is left out of some replies.
	 */
	private DataUnit armyEnemyAiQuestionUnit;
	private int armyEnemyAiItemNum;

	private void cpuAiArmyEnemy() {
		if (battle.endBattleFlag) {
			return;
		}
		Random rand = new Random();
		// Each episode starts by resetting the count to 0, so the next call sees 1 and fires the
		// opening line.
		armyEnemyAiCount++;
		switch (armyEnemyAiState) {
			case 0:
				// In state 0 a start is rolled every 100th frame with a 1-in-3 chance. Item use is
				// tried first, and the hunt only if no item is used.
				if (armyEnemyAiCount % 100 != 0) {
					break;
				}
				// 33%の確率でランダムで実行
				if (rand.nextInt(3) != 0) {
					break;
				}
				armyEnemyAiCount = 0;
				// アイテム使用
				if (armyEnemyUseItemCheck(rand)) {
					armyEnemyAiState = 1;
				} else if (armyEnemyAbsTargetCheck()) {
					armyEnemyAiState = 2;
				}
				break;
			// アイテム使用
			case 1:
				DataUnit target1 = armyEnemyAiUnit;
				// Item episode timeline: chat lines at 1, 75, 150, 225 and 300; the item is used
				// at 375 if the user still lives, otherwise the episode ends early with a failure
				// line; a line at 450; closing at 500.
				if (armyEnemyAiCount == 1) {
					cpuTalkUseItem1();
				} else if (armyEnemyAiCount == 75) {
					cpuTalkUseItem2(target1);
				} else if (armyEnemyAiCount == 150) {
					cpuTalkUseItem3(target1);
				} else if (armyEnemyAiCount == 225) {
					cpuTalkUseItem4(target1);
				} else if (armyEnemyAiCount == 300) {
					cpuTalkUseItem5(target1);
				} else if (armyEnemyAiCount == 375) {
					// アイテムを使う
					if (target1.isAlive()) {
						viewItemBox.useItemArmyEnemy(target1, armyEnemyAiItemNum);
					} else {
						cpuTalkUseItemFailure(target1);
						armyEnemyAiState = 0;
						armyEnemyAiCount = 0;
					}
				} else if (armyEnemyAiCount == 450) {
					cpuTalkUseItem6(target1);
				} else if (armyEnemyAiCount >= 500) {
					cpuTalkUseItem7(target1);
					armyEnemyAiState = 0;
					armyEnemyAiCount = 0;
				}
				break;
			// 倒すターゲットを決める
			case 2:
				DataUnit target = armyEnemyAiUnit;
				// count holds the value from the start of this call, so the success check below
				// still runs in a call that reset the counter.
				int count = armyEnemyAiCount;
				if (armyEnemyAiCount == 1) {
					cpuTalkAbsTarget1();
				} else if (armyEnemyAiCount == 75) {
					cpuTalkAbsTarget2();
				} else if (armyEnemyAiCount == 150) {
					// すべての敵がターゲットを追いかける
					if (target.isAlive()) {
						cpuTalkAbsTarget3();
						// At frame 150 every enemy is pointed at the target. Enemies other than
						// the question unit are counted alive; if none are, the episode goes to
						// state 3.
						int myTeamLiveCount = 0;
						for (DataUnit unit : enemyData) {
							unit.cpuAiTarget = target;
							unit.cpuAiTargetChangeCount = -500;
							if (unit.idx != armyEnemyAiQuestionUnit.idx) {
								if (unit.isAlive()) {
									myTeamLiveCount++;
								}
							}
						}
						if (myTeamLiveCount == 0) {
							// 既に居ないので終了させる
							armyEnemyAiState = 3;
							armyEnemyAiCount = 0;
						}
					} else {
						// 既に居ないので終了させる
						cpuTalkAbsTargetFailure1();
						armyEnemyAiState = 3;
						armyEnemyAiCount = 0;
					}
				} else if (armyEnemyAiCount >= 550) {
					// 失敗
					cpuTalkAbsTargetFailure3();
					// After 550 frames the hunt fails, and each enemy's change count is set to 200
					// so it picks a new target on its next AI frame.
					armyEnemyAiState = 0;
					armyEnemyAiCount = 0;
					for (DataUnit unit : enemyData) {
						unit.cpuAiTargetChangeCount = 200;
					}
				}
				// From frame 151 on, a dead target ends the episode as a success.
				if (count > 150) {
					if (target.isDeath()) {
						cpuTalkAbsTargetSuccess();
						armyEnemyAiState = 0;
						armyEnemyAiCount = 0;
					}
				}
				break;
			case 3:
				// State 3 waits 75 frames, then closes with a failure line.
				if (armyEnemyAiCount >= 75) {
					cpuTalkAbsTargetFailure2();
					armyEnemyAiState = 0;
					armyEnemyAiCount = 0;
					break;
				}
				break;
		}
	}

	// アイテム使用CPU-CPU実行
	private boolean armyEnemyUseItemCheck(Random rand) {
		// gameSetting is floored at 3 and divided by 3. The roll passes on 0 to percent: for
		// example, 3 gives percent 1 and a 2% chance, while 30 gives percent 10 and 11%.
		int diff = activity.gameSetting;
		if (diff < 3) {
			diff = 3;
		}
		int percent = diff / 3;
		if (rand.nextInt(100) > percent) {
			return false;
		}
		DataUnit target = cpuAiRandomTarget(enemyData);
		if (!target.isAlive() || target.itemNumList.size() <= 0) {
			return false;
		}
		// The item is taken off the user's list now, though it is only used at frame 375.
		int itemNum = target.itemNumList.get(0);
		target.itemNumList.remove(0);
		armyEnemyAiUnit = target;
		armyEnemyAiItemNum = itemNum;
		// The question unit ends up as the last other enemy in enemyData order. With only one
		// enemy, the previous value is kept.
		for (DataUnit unit : enemyData) {
			if (unit.idx == target.idx) {
				continue;
			}
			armyEnemyAiQuestionUnit = unit;
		}
		return true;
	}

	// ターゲット実行
	private boolean armyEnemyAbsTargetCheck() {
		// The speaker is a random enemy and may be dead; only the hunted player must be alive.
		DataUnit enemy1 = cpuAiRandomTarget(enemyData);
		DataUnit enemy2 = cpuAiRandomTarget(playerData);
		if (enemy2.isAlive()) {
			armyEnemyAiQuestionUnit = enemy1;
			armyEnemyAiUnit = enemy2;
			return true;
		}
		return false;
	}

	// トークAIコマンド
	private boolean isTalkNg(DataUnit unit, int category, int msg) {
		// 前回と同じカテゴリとメッセージの場合は一定期間トークNG
		if (unit.cpuAiTalkInterval > 0) {
			// A repeat of the same category and message is blocked while the 120-frame interval
			// set by cpuAiTalkSave is still running.
			if (unit.cpuAiTalkCategorySave == category //
					&& unit.cpuAiTalkMsgSave == msg) {
				return true;
			}
		}
		return false;
	}

	// トーク保存
	private void cpuAiTalkSave(DataUnit unit, int category, int msg) {
		unit.cpuAiTalkCategorySave = category;
		unit.cpuAiTalkMsgSave = msg;
		unit.cpuAiTalkInterval = 120;
	}

	private void cpuTalk(DataUnit unit, int category, int msg, boolean notCheck) {
		// Scripted lines (notCheck) always play and silence ordinary lines for 70 frames, but they
		// are not saved for the repeat check. Ordinary lines are dropped during that silence or
		// when they repeat.
		if (notCheck) {
			unit.cpuAiAbsTalkCount = 70;
		} else if (unit.cpuAiAbsTalkCount > 0) {
			return;
		} else if (isTalkNg(unit, category, msg) == true) {
			return;
		} else {
			cpuAiTalkSave(unit, category, msg);
		}
		// セットする
		viewChatBox.setTalk(unit, category, msg);
		// 送信する
		battle.setUdpTalk(unit, category, msg);
	}

	// 開始時のトークセット
	void cpuTalkStartBattle() {
		// Only the host rolls opening lines; they reach other devices through setUdpTalk.
		if (activity.isHost() == false) {
			return;
		}
		Random rand = new Random();
		for (DataUnit unit : enemyData) {
			cpuTalkStartBattle(unit, rand);
		}
	}

	private void cpuTalkStartBattle(DataUnit unit, Random rand) {
		// 開始時トーク
		switch (rand.nextInt(13)) {
			// nextInt(13) gives 0 to 12, but only 0 to 5 talk, so each enemy speaks at the start
			// with a 6-in-13 chance.
			case 0:
				cpuTalk(unit, 0, 3, false);
				break;
			case 1:
				cpuTalk(unit, 0, 5, false);
				break;
			case 2:
				cpuTalk(unit, 0, 7, false);
				break;
			case 3:
				cpuTalk(unit, 5, 1, false);
				break;
			case 4:
				cpuTalk(unit, 5, 6, false);
				break;
			case 5:
				cpuTalk(unit, 6, 18, false);
				break;
		}
	}

	// 避けた時のトーク
	void cpuTalkDodge(DataUnit unit) {
		// Goes through the ordinary checks, so frequent dodges do not repeat the line within 120
		// frames.
		cpuTalk(unit, 5, 12, false);
	}

	// アイテム使用トーク
	private void cpuTalkUseItem1() {
		DataUnit target = armyEnemyAiQuestionUnit;
		// Uses the question unit chosen in armyEnemyUseItemCheck.
		cpuTalk(target, 1, 8, true);
	}

	private void cpuTalkUseItem2(DataUnit nonTalk) {
		Random rand = new Random();
		for (DataUnit unit : enemyData) {
			if (unit.isDeath()) {
				continue;
			}
			if (unit.idx == nonTalk.idx) {
				continue;
			}
			if (unit.idx == armyEnemyAiQuestionUnit.idx) {
				continue;
			}
			// Enemies with no items left say a fixed line; the others pick one of two lines.
			if (unit.itemNumList.size() <= 0) {
				cpuTalk(unit, 2, 4, true);
				continue;
			}
			if (rand.nextInt(2) == 0) {
				cpuTalk(unit, 2, 3, true);
			} else {
				cpuTalk(unit, 2, 5, true);
			}
		}
	}

	private void cpuTalkUseItem3(DataUnit nonTalk) {
		cpuTalk(nonTalk, 3, 15, true);
	}

	private void cpuTalkUseItem4(DataUnit nonTalk) {
		Random rand = new Random();
		for (DataUnit unit : enemyData) {
			if (unit.isDeath()) {
				continue;
			}
			if (unit.idx == nonTalk.idx) {
				continue;
			}
			switch (rand.nextInt(4)) {
				// Value 3 has no case, so each enemy stays silent with a 1-in-4 chance.
				case 0:
					cpuTalk(unit, 6, 1, true);
					break;
				case 1:
					cpuTalk(unit, 1, 22, true);
					break;
				case 2:
					cpuTalk(unit, 6, 10, true);
					break;
			}
		}
	}

	private void cpuTalkUseItem5(DataUnit nonTalk) {
		Random rand = new Random();
		switch (rand.nextInt(3)) {
			// Each of the three lines has a 1-in-3 chance.
			case 0:
				cpuTalk(nonTalk, 5, 15, true);
				break;
			case 1:
				cpuTalk(nonTalk, 5, 16, true);
				break;
			default:
				cpuTalk(nonTalk, 5, 9, true);
				break;
		}
	}

	private void cpuTalkUseItem6(DataUnit talkUnit) {
		Random rand = new Random();
		if (rand.nextInt(2) == 0) {
			cpuTalk(talkUnit, 4, 7, true);
		} else {
			cpuTalk(talkUnit, 6, 5, true);
		}
	}

	private void cpuTalkUseItem7(DataUnit nonTalk) {
		Random rand = new Random();
		for (DataUnit unit : enemyData) {
			if (unit.isDeath()) {
				continue;
			}
			if (unit.idx == nonTalk.idx) {
				continue;
			}
			if (rand.nextInt(2) == 0) {
				cpuTalk(unit, 2, 10, true);
			} else {
				cpuTalk(unit, 4, 6, true);
			}
		}
	}

	private void cpuTalkUseItemFailure(DataUnit nonTalk) {
		Random rand = new Random();
		if (rand.nextInt(2) == 0) {
			cpuTalk(nonTalk, 6, 22, true);
		} else {
			cpuTalk(nonTalk, 6, 6, true);
		}
	}

	// 倒すターゲット
	private void cpuTalkAbsTarget1() {
		DataUnit target = armyEnemyAiQuestionUnit;
		cpuTalk(target, 1, 0, true);
	}

	private void cpuTalkAbsTarget2() {
		DataUnit target = armyEnemyAiQuestionUnit;
		// The message number passed is the hunted unit's idx.
		cpuTalk(target, 7, armyEnemyAiUnit.idx, true);
	}

	private void cpuTalkAbsTarget3() {
		Random rand = new Random();
		for (DataUnit unit : enemyData) {
			if (unit.idx == armyEnemyAiQuestionUnit.idx) {
				continue;
			}
			if (unit.isDeath()) {
				continue;
			}
			if (rand.nextInt(2) == 0) {
				cpuTalk(unit, 2, 2, true);
			} else {
				cpuTalk(unit, 2, 1, true);
			}
		}
	}

	private void cpuTalkAbsTargetSuccess() {
		Random rand = new Random();
		for (DataUnit unit : enemyData) {
			if (unit.isDeath()) {
				continue;
			}
			switch (rand.nextInt(8)) {
				// Cases 0 to 4 each have a 1-in-8 chance; the default covers 5 to 7, giving 3 in
				// 8.
				case 0:
					cpuTalk(unit, 6, 16, true);
					break;
				case 1:
					cpuTalk(unit, 6, 1, true);
					break;
				case 2:
					cpuTalk(unit, 6, 5, true);
					break;
				case 3:
					cpuTalk(unit, 4, 7, true);
					break;
				case 4:
					cpuTalk(unit, 4, 4, true);
					break;
				default:
					cpuTalk(unit, 2, 10, true);
					break;
			}
		}
	}

	private void cpuTalkAbsTargetFailure1() {
		for (DataUnit unit : enemyData) {
			if (unit.isDeath()) {
				continue;
			}
			if (unit.idx == armyEnemyAiQuestionUnit.idx) {
				continue;
			}
			cpuTalk(unit, 2, 3, true);
		}
	}

	private void cpuTalkAbsTargetFailure2() {
		cpuTalk(armyEnemyAiQuestionUnit, 6, 6, true);
	}

	private void cpuTalkAbsTargetFailure3() {
		Random rand = new Random();
		if (rand.nextInt(2) == 0) {
			cpuTalk(armyEnemyAiQuestionUnit, 6, 2, true);
		} else {
			cpuTalk(armyEnemyAiQuestionUnit, 2, 0, true);
		}
	}
}
