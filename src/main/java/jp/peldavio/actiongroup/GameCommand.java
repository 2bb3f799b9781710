/*
 * Runs queued battle commands as per-unit actions and drives automatic control of units.
 * upDateCmdList takes the head of cmdList after a short wait and skips dead or frozen users unless
 * the command is an item. setUnitAction turns each command into a DataAction on the acting unit.
 * upDateAction then advances each unit's front action one tick per call, and once no unit is
 * acting checkTurnEnd closes the turn. cpuAi drives the own unit in auto mode and, on the host,
 * CPU units: target choice, horizontal movement, jumps and attacks, with per-unit counters kept on
 * DataUnit between calls.
 */
package jp.peldavio.actiongroup;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewItemBox;

class GameCommand extends GameCommandSystem {
	
	/**
	 * Handles only the head command. The first call arms a five-tick wait, so the command runs on
	 * the sixth call: the count goes 5 to 4, 3, 2, 1, 0, then the command is removed.
	 * cmdListWaitFlag stays true until checkTurnEnd clears it, so later commands in the same turn
	 * find the count at 0 and run with no wait.
	 */
	void upDateCmdList() {
		if (cmdList.size() > 0) {
			TETDataCmd cmd = cmdList.get(0);
			if (!cmdListWaitFlag) {
				cmdListWaitFlag = true;
				cmdListWaitCount = 5;
			}
			if (cmdListWaitCount > 0) {
				cmdListWaitCount--;
				return;
			} else {
				cmdList.remove(0);
				TETDataUnit uu = unitData[cmd.userIdx];
				// The command is already removed here, so a dropped non-item command is lost.
				// Kinds above 100 are items and still go on.
				if (uu.isDeath() || uu.stFreeze != 0) {
					// データが来たら死んでる。処理に進めない。
					if (cmd.kind > 100) {
						// ただし、アイテムは使う事がある
					} else {
						return;
					}
				}
				// This local list hides the cmdList field and wraps the one command, so battle and
				// setUnitAction see a single entry.
				ArrayList<TETDataCmd> cmdList = new ArrayList<TETDataCmd>();
				cmdList.add(cmd);
				battle.setUdpCmdList(cmdList);
				setUnitAction(cmdList);
				battle.upDatePauseFlag = true;
			}
		}
	}
	
	/**
	 * Sets sendBattleActionFlag to 1, and checkTurnEnd sets it back to 0. Each command is appended
	 * as one DataAction to its user's list. For kind 107 the item number is 7, and mvpItem grows
	 * by itemPointS or itemPointW depending on isStrongItem.
	 */
	void setUnitAction(ArrayList<TETDataCmd> cmdList) {
		my.sendBattleActionFlag = 1;
		// Clears the lists of units with no action playing; actions still playing are kept.
		for (DataUnit u : unitData) {
			if (!u.isAction) {
				u.actionList.clear();
			}
		}
		for (int i = 0; i < cmdList.size(); i++) {
			TETDataCmd cmd = cmdList.get(i);
			DataUnit uu = unitData[cmd.userIdx];
			DataUnit target = unitData[cmd.targetIdx];
			DataAction act = new DataAction();
			act.setupMainAction(cmd.kind, target);
			uu.actionList.add(act);
			uu.isAction = true;
			if (cmd.kind > 100) {
				int itemNum = cmd.kind -100;
				if (TETViewItemBox.isStrongItem(itemNum)) {
					uu.mvpItem += activity.itemPointS;
				} else {
					uu.mvpItem += activity.itemPointW;
				}
				// Resets the item box state only when the user is the player's own unit.
				if (uu.isMy) {
					viewItemBox.itemUseState = 0;
				}
				viewChatBox.setItemTalk(uu, itemNum);
			}
		}
	}
	
	/**
	 * count is read before the increment, so the first call sees 0 and plays the first motion.
	 * Kinds 21 to 100 also take the item path, where kind minus 100 matches no case and the action
	 * ends at once. When the last action is removed, the unit stops acting and can select a
	 * command again.
	 */
	void upDateAction(DataUnit unit) {
		ArrayList<DataAction> aList = unit.actionList;
		if (aList.size() > 0) {
			DataAction action = aList.get(0);
			int kind = action.kind;
			int count = action.count;
			action.count ++;
			if (count == 0) {
				setFirstMotion(kind, unit);
			}
			if (kind <= 20) {
				//通常時
				upDateActionNormal(unit, action, count);
			} else {
				//アイテム使用時
				upDateActionItem(unit, action, count);
			}
			// Caps any action at about a hundred ticks, so one that never sets isEnd still ends.
			if (count > 100) {
				//エラー回避用
				action.isEnd = true;
			}
			if (action.isEnd) {
				//終了処理
				aList.remove(0);
				if (aList.size() <= 0) {
					unit.isAction = false;
					unit.isCmdSelect = false;
					if (unit.isMy) {
						viewGamePad.upDateCmdBtn();
					}
					checkTurnEnd();
				}
			}
		}
	}

	private void upDateActionNormal(DataUnit unit, DataAction action, int count) {
		//通常時
	}
	
	/**
	 * Only items, kind above 100, get the jump motion.
	 */
	private void setFirstMotion(int kind, TETDataUnit unit) {
		if (kind > 100) {
			//アイテム使用時
			unit.setMotionJump();
		}
	}
	
	/**
	 * The item number is kind minus 100, and each case fires at fixed count values. Single-target
	 * items act at 8 and end at 15. Whole-side items show a backdrop at 15, apply at 25 and end at
	 * 32. Helpful items loop over the user's friends (uAry), harmful ones over the opponents
	 * (uAryEnemy).
	 */
	private void upDateActionItem(
			DataUnit unit, DataAction action, int count) {
		ViewStage	v	= viewStage;
		TETSound	s	= sound;
		GameEffect	e	= effect;
		DataUnit	uTg	= unitData[action.targetIdx];
		DataUnit[]	uAry	= activity.getFriendData(unit);
		DataUnit[]	uAryEnemy	= activity.getOpponentData(unit);
		int iNum = action.kind - 100;
		switch (iNum) {
		case 1:
			//HP回復（単体）
			if (count == 8) {
				s.playSE(11);
				e.setEffItem(101, uTg);
				doItemHpHeal1(unit, uTg);
			} else if (count == 15) {
				action.isEnd = true;
			}
			break;
		case 2:
			//HP回復（全体）
			if (count == 15) {
				v.itemBackShow(20);
				v.screenFlashFront(
						30, Color.rgb(255, 150, 200), 80);
				s.playSE(23);
				e.setEffItem(102);
			} else if (count == 25) {
				s.playSE(11, 1f);
				for (DataUnit u : uAry) {
					e.setEffItem(101, u);
					doItemHpHeal2(unit, u);
				}
			} else if (count == 32) {
				action.isEnd = true;
			}
			break;
		case 3:
			//ACT回復（単体）
			if (count == 8) {
				s.playSE(12);
				e.setEffItem(103, uTg);
				doItemActHeal1(unit, uTg);
			} else if (count == 15) {
				action.isEnd = true;
			}
			break;
		case 4:
			//ACT回復（全体）
			if (count == 15) {
				v.itemBackShow(20);
				v.screenFlashFront(
						30, Color.rgb(255, 255, 150), 80);
				s.playSE(23);
				e.setEffItem(104);
			} else if (count == 25) {
				s.playSE(12, 1f);
				for (DataUnit u : uAry) {
					e.setEffItem(103, u);
					doItemActHeal2(unit, u);
				}
			} else if (count == 32) {
				action.isEnd = true;
			}
			break;
		case 5:
			//SKL回復（単体）
			if (count == 8) {
				s.playSE(12);
				e.setEffItem(105, uTg);
				doItemSklHeal1(unit, uTg);
				
			} else if (count == 15) {
				action.isEnd = true;
			}
			break;
		case 6:
			//SKL回復（全体）
			if (count == 15) {
				v.itemBackShow(20);
				v.screenFlashFront(
						30, Color.rgb(255, 255, 150), 80);
				s.playSE(23);
				e.setEffItem(106);
			} else if (count == 25) {
				s.playSE(12, 1f);
				for (DataUnit u : uAry) {
					e.setEffItem(105, u);
					doItemSklHeal2(unit, u);
				}
			} else if (count == 32) {
				action.isEnd = true;
			}
			break;
		case 16:
			//状態回復（全体）
			if (count == 15) {
				v.itemBackShow(20);
				v.screenFlashFront(
						30, Color.rgb(255, 255, 255), 80);
				s.playSE(23);
				e.setEffItem(102);
			} else if (count == 25) {
				s.playSE(12, 1f);
				for (DataUnit u : uAry) {
					e.setEffItem(116, u);
					doItemStHeal(unit, u);
				}
			} else if (count == 32) {
				action.isEnd = true;
			}
			break;
		case 11:
			//暗闇（単体）
			if (count == 8) {
				s.playSE(17);
				e.setEffItem(111, uTg);
				doItemDark1(uTg);
			} else if (count == 15) {
				action.isEnd = true;
			}
			break;
		case 12:
			//暗闇（全体）
			if (count == 15) {
				v.itemBackShow(20);
				v.screenFlashFront(
						30, Color.rgb(0, 0, 0), 80);
				s.playSE(17);
				e.setEffItem(112);
			} else if (count == 25) {
				s.playSE(17, 1f);
				for (DataUnit u : uAryEnemy) {
					e.setEffItem(111, u);
					doItemDark2(u);
				}
			} else if (count == 32) {
				action.isEnd = true;
			}
			break;
		case 7:
			//雷（単体）
			if (count == 8) {
				s.playSE(18);
				e.setEffItem(107, uTg);
			} else if (count == 18) {
				s.playSE(18, 1f);
				e.setEffExplosion(uTg);
				v.screenFlashFront(
						20, Color.RED, 120);
				v.screenShakeDown();
				doItemThunder1(unit, uTg);
				action.isEnd = true;
			}
			break;
		case 8:
			//雷（全体）
			if (count == 15) {
				v.itemBackShow(20);
				v.screenFlashFront(
						30, Color.YELLOW, 80);
				s.playSE(19, 1f);
				e.setEffItem(108);
			} else if (count == 25) {
				s.playSE(18, 1f);
				for (DataUnit u : uAryEnemy) {
					e.setEffItem(107, u);
				}
			} else if (count == 35) {
				s.playSE(18, 1f);
				v.screenFlashFront(
						20, Color.RED, 120);
				v.screenShakeDown();
				for (DataUnit u : uAryEnemy) {
					e.setEffExplosion(u);
					doItemThunder2(unit, u);
				}
				action.isEnd = true;
			}
			break;
		case 9:
			//復活（単体）
			if (count == 8) {
				s.playSE(11);
				e.setEffItem(110, uTg);
				doItemRevive1(unit, uTg);
			} else if (count == 15) {
				action.isEnd = true;
			}
			break;
		case 10:
			//復活（全体）
			if (count == 8) {
				s.playSE(11);
				for (DataUnit u : uAry) {
					e.setEffItem(110, u);
					doItemRevive2(unit, u);
				}
			} else if (count == 15) {
				action.isEnd = true;
			}
			break;
		case 13:
			//毒（単体）
			if (count == 8) {
				s.playSE(17);
				e.setEffItem(113, uTg);
				doItemPoison1(unit, uTg);
			} else if (count == 15) {
				action.isEnd = true;
			}
			break;
		case 14:
			//毒（全体）
			if (count == 15) {
				v.itemBackShow(20);
				v.screenFlashFront(
						30, Color.rgb(200, 0, 200), 80);
				s.playSE(17);
				e.setEffItem(114);
			} else if (count == 25) {
				s.playSE(17, 1f);
				for (DataUnit u : uAryEnemy) {
					e.setEffItem(113, u);
					doItemPoison2(unit, u);
				}
			} else if (count == 32) {
				action.isEnd = true;
			}
			break;
		case 15:
			//ダウン（全体）
			if (count == 15) {
				v.itemBackShow(20);
				v.screenFlashFront(
						30, Color.rgb(255, 100, 100), 80);
				s.playSE(24);
				e.setEffItem(115);
			} else if (count == 25) {
				s.playSE(17, 1f);
				for (DataUnit u : uAryEnemy) {
					e.setEffDown(u);
					doItemChange(u);
				}
			} else if (count == 32) {
				action.isEnd = true;
			}
			break;
		case 17:
			//Rat（単体）
			if (count == 8) {
				s.playSE(22);
				e.setEffItem(117, uTg);
				doItemRat1(unit, uTg);
			} else if (count == 15) {
				action.isEnd = true;
			}
			break;
		case 18:
			//Rat（全体）
			if (count == 15) {
				v.itemBackShow(20);
				v.screenFlashFront(
						30, Color.rgb(255, 0, 0), 80);
				s.playSE(12);
				e.setEffItem(118);
			} else if (count == 25) {
				s.playSE(22, 1f);
				for (DataUnit u : uAry) {
					e.setEffItem(117, u);
					doItemRat2(unit, u);
				}
			} else if (count == 32) {
				action.isEnd = true;
			}
			break;
		// An unknown item number ends its action on the first tick.
		default:
			action.isEnd = true;
			break;
		}
	}
	
	/**
	 * Returns while any unit is still acting. Otherwise it runs the barrier checks and clears
	 * cmdListWaitFlag, so the next command waits five ticks again. It also marks dead units with
	 * isDeathTurnEnd.
	 */
	private void checkTurnEnd() {
		for (DataUnit u : unitData) {
			if (u.isAction) {
				return;
			}
		}
		//バリアのターン終了確認
		for (DataUnit u : unitData) {
			u.barrierTurnEndCheck();
		}
		cmdListWaitFlag = false;
		my.sendBattleActionFlag = 0;
		viewStage.coopBackHidden();
		for (DataUnit u : unitData) {
			if (u.isDeath()) {
				u.isDeathTurnEnd = true;
			}
		}
	}
	
	/**
	 * True only for a unit that is alive and not frozen.
	 */
	private boolean isCpuAi(DataUnit unit) {
		if (!unit.isDeath() && unit.stFreeze == 0) {
			//死亡中を除く
			//凍結中を除く
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The own unit in auto mode is driven on every device. CPU units are driven only when this
	 * device is the host.
	 */
	void cpuAi() {
		if (my.autoFlag) {
			cpuAiMy(my);
		}
		if (activity.isHost()) {
			for (DataUnit u : unitData) {
				if (u.isCpu && isCpuAi(u)) {
					cpuAi(u);
				}
			}
		}
	}
	
	/**
	 * autoType 1 to 3 is passed through. Any other value takes the random choice in cpuAi(unit).
	 */
	private void cpuAiMy(DataUnit unit) {
		//自キャラのオートＡＩ
		if (isCpuAi(unit)) {
			if (unit.autoType == 1 || unit.autoType == 2 
					|| unit.autoType == 3) {
				cpuAi(unit, unit.autoType);
			} else {
				cpuAi(unit);
			}
		}
		
		//以下はアイテム使用ＡＩ
		if (unit.autoItemFlag && unit.itemNumList.size() > 0 
				&& !unit.isCmdSelect) {
			// Post-increment compares the old value, so an item is tried only after the counter
			// passes 80 and battle.isCmdCreate() holds. Until then the counter keeps climbing.
			if (unit.autoItemUseCount++ > 80 && battle.isCmdCreate()) {
				unit.autoItemUseCount = 0;
			} else {
				return;
			}
			if (!unit.isDeath()) {
				//生存時：アイテムを使う
				int rnd = new Random().nextInt(3);
				if (rnd == 0) {
					int num = unit.itemNumList.get(0);
					unit.itemNumList.remove(0);
					viewItemBox.useItem(num, false);
				}
			} else {
				//復活アイテムを所持している場合に使う
				if (unit.haveItemRevive1 || unit.haveItemRevive2) {
					// Dead: uses the first item numbered 9 or 10, then returns, so at most one
					// item is used per call.
					for (int i = 0; i < unit.itemNumList.size(); i++) {
						int num = unit.itemNumList.get(i);
						//復活アイテム
						if (num == 9 
								|| num == 10) {
							unit.itemNumList.remove(i);
							viewItemBox.useItem(num, false);
							return;
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Picks type 1 with chance 4 in 5 and type 2 with chance 1 in 5.
	 */
	private void cpuAi(DataUnit unit) {
		int rnd = new Random().nextInt(5);
		if (rnd != 0) {
			cpuAi(unit, 1);
		} else {
			cpuAi(unit, 2);
		}
	}
	
	/**
	 * A semi-auto unit only gets the fall guard. A dead target adds 10 per call to the change
	 * count, so a new target is picked after about 20 calls instead of 200.
	 */
	private void cpuAi(DataUnit unit, int autoType) {
		final int MOVE_BASE = 6;
		if (unit.isDeath()) {
			// 死亡中
			return;
		}
		if (viewGamePad.isSemiAuto(unit)) {
			cpuAiNoFall(unit);
			return;
		}
		//ターゲット集
		if (unit.cpuAiTarget == null
				|| unit.cpuAiTargetChangeCount >= 200) {
			unit.cpuAiTargetChangeCount = 0;
			DataUnit[] uAryTg = activity.getOpponentData(unit);
			unit.cpuAiTarget = cpuAiRandomTarget(uAryTg);
		}
		if (unit.cpuAiTarget.isAlive()) {
			unit.cpuAiTargetChangeCount++;			
		} else {
			//死んでいれば探索を増やす
			unit.cpuAiTargetChangeCount += 10;
		}
		//ＳＴ状態を見て、スキル使用
		if (unit.isSklMax()) {
			// Post-increment resets on the 31st call while the skill gauge is full.
			if (unit.cpuAiSklStateCount++ >= 30) {
				unit.cpuAiSklStateCount = 0;
				viewGamePad.sklUse(unit);
			}
		}
		//ターゲットの方向を取得
		float cx = unit.getBaseCenterX();
		float cy = unit.getBaseCenterY();
		float tx = unit.cpuAiTarget.getBaseCenterX();
		float ty = unit.cpuAiTarget.getBaseCenterY();
		float dx = tx - cx;
		float dy = ty - cy;
		float ax = Math.abs(dx);
		float ay = Math.abs(dy);
		double radian = Math.atan2(dy, dx);
		// The degree is truncated to an int. A target straight to the right at the same height
		// gives 0.
		int degree = (int)(radian * 180.0 / Math.PI);
		unit.direction = viewGamePad.unitDirection(degree);
		//移動
		float mpX = 0;
		// During a reverse run the unit moves away from the target at speed 25, and direction 1
		// and 3 are swapped. A run starts only when upDateCount is a multiple of 25, with chance 1
		// in 3 for type 2 or 1 in 8 otherwise. It lasts 70 or 20 calls.
		if (unit.cpuAiMoveReverseCount > 0) {
			//一定時間単方向への移動
			unit.cpuAiMoveReverseCount--;
			if (dx < 0) {
				mpX = MOVE_BASE + 19;
			} else {
				mpX = -(MOVE_BASE + 19);
			}
			if (unit.direction == 3) {
				unit.direction = 1;
			} else if (unit.direction == 1) {
				unit.direction = 3;
			}
		} else if (battle.upDateCount % 25 == 0
				&& new Random().nextInt(autoType == 2 ? 3 : 8) == 0) {
			//足を止めて反復移動開始
			unit.cpuAiMoveReverseCount 
				= autoType == 2 ? 70 : 20;
			mpX = 0;
		} else if (ax > 20) {
			if (ax > 80) {
				//遠い
				mpX = MOVE_BASE + 19;
			} else {
				//近い
				mpX = MOVE_BASE;
			}
			if (dx < 0) {
				mpX = -mpX;
			}
		} else {
			//目の前で足を止める
			mpX = 0;
		}
		// A zero move leaves the previous movePowerX untouched. On ice the push lasts 25 counts
		// instead of 1.
		if (mpX != 0) {
			unit.movePowerX = mpX;
			unit.movePowerXCount = unit.iceLandingFlag() 
					? 25 : 1;
		}
		//ジャンプ処理
		Random rand = new Random();
		int res;
		int rnd;
		// Jump chance is 1 in 10 while wall sliding. With fewer than two jumps used, it is 1 in 30
		// when landed. In the air it is 1 in 10 only when both gaps exceed 500 and jump power is
		// spent.
		if (unit.wallLandingState != 0) {
			//壁滑り中
			rnd = rand.nextInt(10);
			res = rnd == 0 ? 1 : 0;
		} else if (unit.jumpUseNum < 2) {
			if (unit.landingFlag) {
				//着地中
				rnd = rand.nextInt(30);
				res = rnd == 0 ? 1 : 0;
			} else {
				//空中
				if (unit.jumpPowerCount > 0) {
					res = 0;
				} else if (ax > 500f && ay > 500f) {
					// 突き放されてる
					rnd = rand.nextInt(10);
					res = rnd == 0 ? 1 : 0;
				} else {
					res = 0;
				}
			}
		} else {
			// 使い切ってる
			res = 0;
		}
		if (res == 1) {
			viewGamePad.jumpStart(unit);
		} else {
			// 死なないジャンプ
			cpuAiNoFall(unit);
		}
		
		//攻撃処理
		cpuAiAtk(unit, ax, ay, degree);
	}
	
	/**
	 * With baseSize 60 the threshold is 3600 minus 100, which is 3500. Past it the unit is set to
	 * wall sliding and jumps.
	 */
	private void cpuAiNoFall(DataUnit unit) {
		//死なないジャンプ
		float fy = unit.baseY;
		if (fy > 3600f - (unit.baseSize + 40f)) {
			unit.wallLandingState = 1;
			viewGamePad.jumpStart(unit);
		}
	}
	
	/**
	 * The checks run in order: the wind-up countdown, then a dead target, then the cooldown. Each
	 * one that applies returns before range is tested.
	 */
	private void cpuAiAtk(DataUnit unit, float ax, float ay, int degree) {
		if (unit.atkDelay > 0) {
			//予備動作
			unit.atkDelay--;
			return;
		}
		if (unit.cpuAiTarget.isDeath()) {
			//ターゲットが死んでいる
			return;
		}
		if (unit.cpuAiAtkNextCount > 0) {
			//攻撃休憩中
			unit.cpuAiAtkNextCount--;
			return;
		}
		// The range is actVal raised to at least 240. The 200 skill bonus applies only when actVal
		// is already 240 or more, so an actVal of 100 gives 240 even during a skill.
		float range = unit.actVal;
		if (range < 240f) {
			range = 240f;
		} else {
			if (unit.sklState == 1) {
				//スキル中は攻撃範囲が上がる
				range += 200f;
			}
		}
		if (ax > range || ay > range) {
			//攻撃範囲内ではない
			return;
		} else {
			//斜め攻撃は無駄
			int n = Math.abs(degree);
			if ((n >= 15 && n <= 30) 
					|| (n >= 60 && n <= 75) 
					|| (n >= 105 && n <= 120) 
					|| (n >= 150 && n <= 165)) {
				return;
			}
			//攻撃！
			unit.cpuAiAtkNextCount = 35;
			unit.direction = viewGamePad.unitDirection((float)degree);
			viewGamePad.atkStart(unit, (float)degree);
		}
	}
	
	/**
	 * Tries up to five random picks for a living unit, then returns any random one. An empty array
	 * makes nextInt(0) throw IllegalArgumentException.
	 */
	private DataUnit cpuAiRandomTarget(DataUnit[] uAry) {
		final int LOOP = 5;
		Random rand = new Random();
		for (int i = 0; i < LOOP; i++) {
			int idx = rand.nextInt(uAry.length);
			if (uAry[idx].isAlive()) {
				//生きているものを選ぶ
				return uAry[idx];
			}
		}
		//いなければ好きなだけ
		int idx = rand.nextInt(uAry.length);
		return uAry[idx];
	}
	
}
