/*
 * Runs battle commands from a queue to finished unit actions. upDateCmdList takes one command at a
 * time from cmdList after a short wait and hands it to battle and to setUnitAction. setUnitAction
 * turns it into a DataAction on the user's actionList, and upDateAction then plays that action one
 * frame at a time on a per-action counter. Kinds 20 to 40 are enemy skills, 90 is a mission
 * command, and kinds above 100 are items numbered kind minus 100. The CPU AI feeds commands by
 * choosing skills, moves and automatic item use. When no unit is still acting, checkTurnEnd resets
 * the shared wait and send flags.
 */
package jp.peldavio.crashboss;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewItemBox;

class GameCommand extends GameCommandSystem{
	/**
	 * Every skill kind here is at or below 80, so upDateAction sends it to upDateActionEnemySkl;
	 * item kinds are 100 plus the item number and go to upDateActionItem.
	 */
	private static final int CMD_HEAL = 20;
	private static final int CMD_COMBO = 21;
	private static final int CMD_SHIELD = 22;
	private static final int CMD_BARRIER = 23;
	private static final int CMD_POISON = 24;
	private static final int CMD_DARK = 25;
	private static final int CMD_FREEZE = 26;
	private static final int CMD_FLAME = 27;
	private static final int CMD_FOG = 28;
	private static final int CMD_LINE = 29;
	private static final int CMD_BREATH = 30;
	private static final int CMD_ELECT = 31;
	private static final int CMD_BLOW = 32;
	private static final int CMD_WATER = 33;
	private static final int CMD_SWORD = 34;
	private static final int CMD_METEOR = 35;
	private static final int CMD_LASER = 36;
	private static final int CMD_HEAT = 37;
	private static final int CMD_BOMB = 38;
	private static final int CMD_LIGHT = 39;
	private static final int CMD_MAGIC = 40;
	/**
	 * Mission commands, at 90, fall between the skill and item ranges; setUnitAction routes them
	 * to the mission object and never queues them as unit actions.
	 */
	static final int CMD_MISSION = 90;

	/**
	 * Builds a label from the user's name, "の " and the command name, for example for CMD_HEAL. It
	 * returns null when getCmdName has no name, and setUnitAction then shows no command window.
	 */
	private String getCmdName(int kind,DataUnit user){
		String cmdName=getCmdName(kind);
		if(cmdName == null) return null;
		return user.name + "の "+cmdName;
	}

	/**
	 * Any other kind at or below 100, CMD_MISSION included, has no name and returns null. A kind
	 * above 100 drops the offset, so 103 looks up the name of item 3.
	 */
	private String getCmdName(int kind){
		switch(kind){
			case CMD_HEAL: return "回復";
			case CMD_COMBO: return "連続攻撃";
			case CMD_SHIELD: return "シールド";
			case CMD_BARRIER: return "バリア";
			case CMD_POISON: return "毒攻撃";
			case CMD_DARK: return "暗やみ攻撃";
			case CMD_FREEZE: return "フリーズ攻撃";
			case CMD_FLAME: return "火炎攻撃";
			case CMD_FOG: return "霧攻撃";
			case CMD_LINE: return "ライン攻撃";
			case CMD_BREATH: return "ブレス攻撃";
			case CMD_ELECT: return "雷攻撃";
			case CMD_BLOW: return "吹き飛ばし攻撃";
			case CMD_WATER: return "水攻撃";
			case CMD_SWORD: return "降剣攻撃";
			case CMD_METEOR: return "降弾攻撃";
			case CMD_LASER: return "レーザー攻撃";
			case CMD_HEAT: return "熱線攻撃";
			case CMD_BOMB: return "爆弾攻撃";
			case CMD_LIGHT: return "光攻撃";
			case CMD_MAGIC: return "魔法攻撃";
		}
		if(kind <=100) return null;
		return TETViewItemBox.getItemName(kind-100);
	}

	/**
	 * Meant to be called repeatedly. While the wait flag is down, the first call raises it and
	 * sets the count to 5; the count reaches 0 on the fifth call and the command goes out on the
	 * sixth. The flag stays up until checkTurnEnd clears it, so later commands queued during the
	 * same turn go out without the wait.
	 */
	void upDateCmdList(){
		if(cmdList.size()<=0) return;
		TETDataCmd data=cmdList.get(0);
		if(!cmdListWaitFlag){
			cmdListWaitFlag=true;
			cmdListWaitCount=5;
		}
		if(cmdListWaitCount>0){
			cmdListWaitCount--;
			return;
		}
		// The command is removed before the user is checked, so a skill from a dead or frozen user
		// is dropped, not retried; item commands (kind above 100) still go through.
		cmdList.remove(0);
		if(data.kind != CMD_MISSION){
			DataUnit unit=unitData[data.userIdx];
			if(unit.isDeath() || unit.stFreeze != 0){
				if(data.kind <= 100) return;
			}
		}
		ArrayList<TETDataCmd>list=new ArrayList<TETDataCmd>();
		list.add(data);
		battle.setUdpCmdList(list);//これ下の２つの前にこれ上に処理入れること
		setUnitAction(list);
		battle.upDatePauseFlag=true;
	}

	/**
	 * Every unit's action queue is cleared first, so only the commands in list are left to play.
	 * The send flag is set to 1 and drops back to 0 if any command in list is a mission command,
	 * wherever it sits.
	 */
	void setUnitAction(ArrayList<TETDataCmd> list) {
		my.sendBattleActionFlag=1;
		for(DataUnit unit:unitData){
			unit.actionList.clear();
		}
		for(int i=0;i<list.size();i++){
			TETDataCmd cmd=list.get(i);
			if(cmd.kind == CMD_MISSION){
				my.sendBattleActionFlag=0;
				viewStage.mission.doCmd(cmd);
				continue;
			}
			DataUnit unit=unitData[cmd.userIdx];
			// The name uses the command's own user, so a label such as "name の 毒攻撃" shows for each
			// non-mission command in order.
			String cmdName=getCmdName(cmd.kind, unit);
			if(cmdName != null){
				viewStage.cmdWindowShow(cmdName);
			}
			DataAction action=new DataAction();
			action.kind=cmd.kind;
			action.targetIdx=cmd.targetIdx;
			unit.actionList.add(action);
			// isAction marks the unit busy; checkTurnEnd ends the turn only when no unit has it
			// set.
			unit.isAction=true;
			// Item use adds the strong or weak item point to the user's MVP score. It resets the
			// item box state only for the player's own unit and triggers that unit's item chat
			// line.
			if(cmd.kind>100){
				int itemKind=cmd.kind-100;
				if(TETViewItemBox.isStrongItem(itemKind)){
					unit.mvpItem+=activity.itemPointS;
				}else{
					unit.mvpItem+=activity.itemPointW;
				}
				if(unit.isMy) viewItemBox.itemUseState=0;
				viewChatBox.setItemTalk(unit, itemKind);
				continue;
			}
		}
	}

	/**
	 * Reads the counter and then increments it, so the first frame sees 0 and sets the opening
	 * motion. Kinds up to 80 play as skills and all others, items included, as items. Once the
	 * head action ends it is removed; when the queue is empty the unit is idle again and may pick
	 * a new command.
	 */
	void upDateAction(DataUnit unit) {
		ArrayList<DataAction> actionList=unit.actionList;
		if(actionList.size() <= 0) return;
		DataAction action=actionList.get(0);
		int kind=action.kind;
		int i=action.count;
		action.count++;
		if(i == 0){
			setFirstMotion(kind,unit);
		}
		if(kind<=80){
			upDateActionEnemySkl(unit, action, i);
		}else{
			upDateActionItem(unit, action, i);
		}
		// Any action still running when its counter reaches 101, the 102nd frame, is forced to
		// end, so a timeline that never sets isEnd cannot stall the turn.
		if(i>100){
			action.isEnd=true;
		}
		if(action.isEnd){
			actionList.remove(0);
			if(actionList.size() <= 0){
				unit.isAction=false;
				unit.isCmdSelect=false;
				if(unit.isMy){
					viewGamePad.upDateCmdBtn();
				}
				checkTurnEnd();
			}
		}
	}

	/**
	 * Items and the support skills heal, combo, shield, barrier and magic start with a jump.
	 * Poison, dark, freeze, breath and water skip the opening motion because their timelines set a
	 * breath motion themselves. Every other kind uses the attack motion.
	 */
	private void setFirstMotion(int kind,TETDataUnit unit){
		if(kind>100){
			unit.setMotionJump();
			return;
		}
		switch(kind){
			case CMD_HEAL:
			case CMD_COMBO:
			case CMD_SHIELD:
			case CMD_BARRIER:
			case CMD_MAGIC:
				unit.setMotionJump();
				return;
			case CMD_POISON:
			case CMD_DARK:
			case CMD_FREEZE:
			case CMD_BREATH:
			case CMD_WATER:
				return;
		}
		unit.setMotionAtk();
	}

	/**
	 * Returns at the first unit that is still acting. Only when all are idle does it clear the
	 * wait flag, so the next queued command again waits five calls in upDateCmdList.
	 */
	private void checkTurnEnd() {
		for(DataUnit unit:unitData){
			if(unit.isAction) return;
		}
		cmdListWaitFlag=false;
		my.sendBattleActionFlag=0;
		viewStage.coopBackHidden();
	}

	/**
	 * A unit may be driven only with a full act gauge, while alive, not frozen and with no command
	 * already chosen.
	 */
	private boolean isCpuAi(DataUnit unit){
		return (unit.isActMax() && !unit.isDeath() && !unit.isCmdSelect && unit.stFreeze == 0);
	}

	void cpuAi(){
		if(my.autoFlag) cpuAiMy(my);
		// Other CPU units are driven only on the host; on other devices only the player's own auto
		// play runs here.
		if(!activity.isHost()) return;
		for(DataUnit unit:unitData){
			if(!unit.isCpu || !isCpuAi(unit)) continue;
			cpuAi(unit);
		}
	}

	/**
	 * With a full gauge, autoType 1 to 3 forces that movement type, and any other value uses the
	 * random mix in cpuAi(unit). Without a full gauge, it may use an item from itemNumList
	 * automatically.
	 */
	private void cpuAiMy(DataUnit unit){
		if(isCpuAi(unit)){
			if(unit.autoType == 1 ||
				unit.autoType == 2 ||
				unit.autoType == 3 ){
				cpuAi(unit, unit.autoType);
			}else{
				cpuAi(unit);
			}
			return;
		}
		if(!unit.autoItemFlag) return;
		if(unit.itemNumList.size() <= 0) return;
		if(unit.isCmdSelect) return;
		// Post-increment: the check passes on the call where the old value is 81, the 82nd call
		// after a reset, and the count then starts over from 0.
		if(unit.autoItemUseCount++<=80) return;
		unit.autoItemUseCount=0;
		if(!unit.isDeath()){
			Random rand=new Random();
			// nextInt(3) gives 0, 1 or 2, so an item is used about one time in three; otherwise
			// the count is already reset and another 82 calls must pass.
			int val=rand.nextInt(3);
			if(val != 0) return;
			int item=unit.itemNumList.get(0);
			unit.itemNumList.remove(0);
			viewItemBox.useItem(item,false);
			return;
		}
		if(!unit.haveItemRevive1 && !unit.haveItemRevive2) return;
		// revive items
		for(int i=0;i<unit.itemNumList.size();i++){
			int item=unit.itemNumList.get(i);
			if(item == 9
					|| item == 10){
				// Removing at i and returning right away keeps the loop from reading past the
				// shifted list.
				unit.itemNumList.remove(i);
				viewItemBox.useItem(item,false);
				return;
			}
		}
	}

	/**
	 * Two draws in three choose type 1, moving toward the target, and one in three chooses type 2.
	 * cpuAi(unit, type) reads the type only on the frame its count is 0, so the draw matters only
	 * on that frame.
	 */
	private void cpuAi(DataUnit unit){
		Random rand=new Random();
		int val=rand.nextInt(3);
		if(val != 0){
			cpuAi(unit,1);
			return;
		}
		cpuAi(unit,2);
	}

	// type 1 moves toward the target, any other type moves away
	private void cpuAi(DataUnit unit,int type){
		if(unit.cpuAiWaitCount>0){
			unit.cpuAiWaitCount--;
			return;
		}
		// Each cycle runs on cpuAiMoveChangeCount. At count 0 it may use a skill and picks a
		// target and direction; every frame adds the step to the aim; once count passes 80 it
		// sends the move. By count 81 the step has been added 82 times, so the aim is 8 × 82 = 656
		// long.
		int count=unit.cpuAiMoveChangeCount;
		unit.cpuAiMoveChangeCount++;
		if(count == 0){
			// A non-monster with a full skill gauge uses its skill through the game pad and still
			// moves. A monster that manages a skill resets the cycle and returns, so the skill
			// replaces this move.
			if(unit.isSklMax()){
				if(!unit.isMonster){
					viewGamePad.sklUse(unit);
				}else{
					if(doEnemySkl(unit)){
						unit.cpuAiMoveChangeCount=0;
						return;
					}
				}
			}
			DataUnit target=cpuAiRandomTarget(activity.getOpponentData(unit));
			unit.cpuAiMoveX=0;
			unit.cpuAiMoveY=0;
			float unitX=unit.getBaseCenterX();
			float unitY=unit.getBaseCenterY();
			float targetX=target.getBaseCenterX();
			float targetY=target.getBaseCenterY();
			float px=targetX - unitX;
			float py=targetY - unitY;
			// Converting atan2 to degrees and back keeps the same angle, so (addX, addY) points at
			// the target with length 8. For example, px = 30 and py = 40 give a step of (4.8,
			// 6.4).
			float r=(float)(Math.atan2(py,px)*180/Math.PI);
			double rad=r*Math.PI/180;
			float addX=(float)(8*Math.cos(rad));
			float addY=(float)(8*Math.sin(rad));
			if(type == 1){
				unit.cpuAiMoveAddX=addX;
				unit.cpuAiMoveAddY=addY;
			}else{
				unit.cpuAiMoveAddX= -1*addX;
				unit.cpuAiMoveAddY= -1*addY;
			}
		}
		unit.cpuAiMoveX += unit.cpuAiMoveAddX;
		unit.cpuAiMoveY += unit.cpuAiMoveAddY;
		unit.crashArrow.upDate(unit.cpuAiMoveX,unit.cpuAiMoveY);
		if(count>80) {
			unit.cpuAiMoveChangeCount=0;
			unit.crashArrow.drawState=0;
			viewGamePad.setMoveStart(unit, unit.cpuAiMoveX,unit.cpuAiMoveY);
			// When the combo flag is set, the move is followed by a full act gauge (1000) and a
			// 50-call pause before this AI acts again.
			if(unit.eSklComboFlag){
				unit.eSklComboFlag=false;
				unit.actVal=1000;
				unit.upDateActGauge();
				unit.cpuAiWaitCount=50;
			}
		}
	}

	/**
	 * Tries up to five random picks for a living unit and otherwise returns units[0], dead or not.
	 * units must not be empty, because nextInt needs a positive bound.
	 */
	private DataUnit cpuAiRandomTarget(DataUnit[] units){
		Random rand=new Random();
		for(int i=0;i<5;i++){
			int n=rand.nextInt(units.length);
			DataUnit unit=units[n];
			if(unit.isAlive()) return unit;
		}
		return units[0];
	}

	/**
	 * Picks a random kind from enemySklList, which must not be empty. A kind refused by
	 * checkEnemySklNg returns false and spends no skill gauge. Most kinds target the boss index,
	 * while heat and sword aim at index 0 or 1 at random. Every kind setupEnemySkl can produce is
	 * covered, so -1 is left only for other kinds.
	 */
	private boolean doEnemySkl(DataUnit unit){
		Random rand=new Random();
		int n=rand.nextInt(unit.enemySklList.size());
		int kind=unit.enemySklList.get(n);
		if(checkEnemySklNg(unit, kind)){
			return false;
		}
		int targetIdx=-1;
		switch(kind){
			case CMD_COMBO:
			case CMD_BARRIER:
			case CMD_FREEZE:
			case CMD_POISON:
			case CMD_DARK:
			case CMD_HEAL:
			case CMD_FLAME:
			case CMD_SHIELD:
			case CMD_FOG:
			case CMD_WATER:
			case CMD_METEOR:
			case CMD_LASER:
			case CMD_BOMB:
			case CMD_LIGHT:
			case CMD_MAGIC:
			case CMD_BREATH:
			case CMD_BLOW:
			case CMD_ELECT:
			case CMD_LINE:
				unit.sklVal=0;
				targetIdx=boss.idx;
				break;
			case CMD_HEAT:
			case CMD_SWORD:
				unit.sklVal=0;
				n=rand.nextInt(2);
				targetIdx=n;
				break;
		}
		if(targetIdx == -1) {
			return false;
		}
		setCmd(kind, unit, targetIdx);
		unit.upDateSklGauge();
		return true;
	}

	/**
	 * Heal is refused after three uses or while the boss has at least 70% HP, barrier after three
	 * uses or while the user already has a barrier, and shield while the boss shield is above 0.
	 */
	private boolean checkEnemySklNg(DataUnit unit,int skl){
		switch(skl){
			case CMD_HEAL:
				if(unit.eSklHealUseNum>=3 || boss.hpRate()>=0.7f){
					return true;
				}
				break;
			case CMD_BARRIER:
				if(unit.eSklBarrierUseNum>=3 || unit.isBarrier()){
					return true;
				}
				break;
			case CMD_SHIELD:
				if(boss.shield>0){
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Splits enemyPattern on commas and trims each code. Codes not listed, such as "1", are
	 * skipped, and 11, 12 and 13 all give CMD_LINE, so "2, 11,12,x" gives [COMBO, LINE, LINE] and
	 * line attacks are drawn twice as often. An empty pattern gives an empty list.
	 */
	static void setupEnemySkl(DataUnit unit){
		ArrayList<Integer> list=new ArrayList<Integer>();
		String[] temp=unit.enemyPattern.split(",");
		for(String str:temp){
			str=str.trim();
			int n=-1;
			switch(str){
				case "2":
					n=CMD_COMBO;
					break;
				case "3":
					n=CMD_HEAL;
					break;
				case "4":
					n=CMD_SHIELD;
					break;
				case "5":
					n=CMD_BARRIER;
					break;
				case "6":
					n=CMD_POISON;
					break;
				case "7":
					n=CMD_DARK;
					break;
				case "8":
					n=CMD_FREEZE;
					break;
				case "9":
					n=CMD_FLAME;
					break;
				case "10":
					n=CMD_FOG;
					break;
				case "11":
				case "12":
				case "13":
					n=CMD_LINE;
					break;
				case "14":
					n=CMD_BREATH;
					break;
				case "15":
					n=CMD_ELECT;
					break;
				case "16":
					n=CMD_BLOW;
					break;
				case "17":
					n=CMD_WATER;
					break;
				case "18":
					n=CMD_SWORD;
					break;
				case "19":
					n=CMD_METEOR;
					break;
				case "20":
					n=CMD_LASER;
					break;
				case "21":
					n=CMD_HEAT;
					break;
				case "22":
					n=CMD_BOMB;
					break;
				case "23":
					n=CMD_LIGHT;
					break;
				case "24":
					n=CMD_MAGIC;
					break;
			}
			if(n == -1) continue;
			list.add(n);
		}
		unit.enemySklList=list;
	}

	private void upDateActionEnemySkl(DataUnit user,DataAction action,int count){
		DataUnit target=user;
		ViewStage vs=viewStage;
		TETSound s=sound;
		GameEffect e=effect;
		// targetIdx starts out as the boss index or 0 or 1, set in doEnemySkl, but flame, meteor
		// and bomb overwrite it. An index at or past the end of unitData leaves the user as
		// target, and only heal and barrier use target.
		if(action.targetIdx < unitData.length){
			target=unitData[action.targetIdx];
		}
		switch(action.kind){
			case CMD_COMBO:
				if(count == 2){
					doCombo(user);
				}else if(count == 10){
					action.isEnd=true;
				}
				break;
			case CMD_POISON:
			case CMD_DARK:
			case CMD_FREEZE:
			case CMD_WATER:
				// The warning circle is given 42, the same count at which the attack lands, after
				// the breath motion at 40.
				if(count == 0){
					vs.warningCircleSet(42, user, user.baseSize*2);
				}else if(count == 40){
					user.setMotionBreath();
				}else if(count == 42){
					if(action.kind == CMD_POISON){
						doAtkPoison(user);
					}else if(action.kind == CMD_DARK){
						doAtkDark(user);
					}else if(action.kind == CMD_WATER){
						doAtkWater(user);
					}else{
						doAtkFreeze(user);
					}
				}else if(count == 45){
					action.isEnd=true;
				}
				break;
			case CMD_FLAME:
				if(count == 2){
					// The chosen direction is stored in targetIdx so that the end step at count 22
					// uses the same direction.
					action.targetIdx = flameDirectionGet(user);
					doFlameStart(user,action.targetIdx);
				}else if(count == 22){
					doFlameEnd(user,action.targetIdx);
				}else if(count == 27){
					action.isEnd=true;
				}
				break;
			case CMD_ELECT:
				if(count == 2){
					doElect(user);
				}else if(count == 7){
					action.isEnd=true;
				}
				break;
			case CMD_BLOW:
				if(count == 2){
					s.playSE(23,1.0f);
					vs.screenFlashFront(15,Color.WHITE,200);
					e.setEffBlow(user);
				}else if(count == 7){
					doBlow(user);
				}else if(count == 20){
					action.isEnd=true;
				}
				break;
			case CMD_LINE:
				if(count == 2){
					doLineAtk(user);
				}else if(count == 10){
					action.isEnd=true;
				}
				break;
			case CMD_FOG:
				if(count == 2){
					s.playSE(23,1.0f);
					vs.screenFlashFront(30,Color.WHITE,130);
					e.setEffFog();
				}else if(count == 20){
					doFog(user);
				}else if(count == 25){
					action.isEnd=true;
				}
				break;
			case CMD_MAGIC:
				if(count == 2){
					doMagic(user);
				}else if(count == 10){
					action.isEnd=true;
				}
				break;
			case CMD_SWORD:
				if(count == 2){
					doSword1(user,action.targetIdx);
				}else if(count == 20){
					user.setMotionAtk();
				}else if(count == 22){
					doSword2(user,action.targetIdx);
				}else if(count == 30){
					action.isEnd=true;
				}
				break;
			case CMD_HEAT:
				if(count == 2){
					doHeatLine(user,action.targetIdx);
				}else if(count == 7){
					action.isEnd=true;
				}
				break;
			case CMD_METEOR:
				if(count == 2){
					action.targetIdx = flameDirectionGet(user);
					doMeteor(user,action.targetIdx);
				}else if(count == 7){
					action.isEnd=true;
				}
				break;
			case CMD_BOMB:
				if(count == 2){
					action.targetIdx = flameDirectionGet(user);
					doBombStart(user, action.targetIdx);
				}else if(count == 22){
					doBombEnd(user, action.targetIdx);
				}else if(count == 27){
					action.isEnd=true;
				}
				break;
			case CMD_LIGHT:
				if(count == 2){
					doLight(user);
				}else if(count == 7){
					action.isEnd=true;
				}
				break;
			case CMD_LASER:
				if(count == 2){
					doLaser(user);
				}else if(count == 7){
					action.isEnd=true;
				}
				break;
			case CMD_HEAL:
				if(count == 6){
					user.setMotionJump();
				}else if(count == 7){
					vs.screenFlashFront(30,Color.rgb(255,150,200),80);
				}else if(count == 8){
					doHeal(user,target);
				}else if(count == 15){
					action.isEnd=true;
				}
				break;
			case CMD_SHIELD:
				if(count == 6){
					user.setMotionJump();
				}else if(count == 8){
					doShield();
				}else if(count == 15){
					action.isEnd=true;
				}
				break;
			case CMD_BARRIER:
				if(count == 2){
					doBarrier(user,target);
				}else if(count == 12){
					action.isEnd=true;
				}
				break;
			case CMD_BREATH:
				if(count == 0){
					doBreath(user);
				}else if(count == 15){
					// At count 15 the breath motion is set again only when the user's direction is
					// not 0.
					if(user.direction != 0) user.setMotionBreath();
				}else if(count == 35){
					action.isEnd=true;
				}
				break;
			default:
				action.isEnd=true;
		}
	}

	/**
	 * Plays an item by its number, kind minus 100. targetIdx is used directly as an index here, so
	 * it must be valid. Single-target items take effect at count 8 and end at 15. Items for the
	 * whole side show a background and flash at 15, take effect at 25 and end at 32.
	 */
	private void upDateActionItem(DataUnit user,DataAction action,int count){
		ViewStage vs=viewStage;
		TETSound s=sound;
		GameEffect e=effect;
		DataUnit target=unitData[action.targetIdx];
		DataUnit[] friend=activity.getFriendData(user);
		DataUnit[] enemy=activity.getOpponentData(user);
		int kind=action.kind-100;
		switch(kind){
			case 1:
				if(count == 8){
					s.playSE(11);
					e.setEffItem(101,target);
					doItemHpHeal1(user,target);
				}else if(count == 15){
					action.isEnd=true;
				}
				break;
			case 2:
				if(count == 15){
					vs.itemBackShow(20);
					vs.screenFlashFront(30,Color.rgb(255,150,200),80);
					s.playSE(23);
					e.setEffItem(102);
				}else if(count == 25){
					s.playSE(11,1.0f);
					for(DataUnit fr:friend){
						e.setEffItem(101,fr);
						doItemHpHeal2(user,fr);
					}
				}else if(count == 32){
					action.isEnd=true;
				}
				break;
			case 3:
				if(count == 8){
					s.playSE(12);
					e.setEffItem(103,target);
					doItemActHeal1(user,target);
				}else if(count == 15){
					action.isEnd=true;
				}
				break;
			case 4:
				if(count == 15){
					vs.itemBackShow(20);
					vs.screenFlashFront(30,Color.rgb(255,255,150),80);
					s.playSE(23);
					e.setEffItem(104);
				}else if(count == 25){
					s.playSE(12,1.0f);
					for(DataUnit fr:friend){
						e.setEffItem(103,fr);
						doItemActHeal2(user,fr);
					}
				}else if(count == 32){
					action.isEnd=true;
				}
				break;
			case 5:
				if(count == 8){
					s.playSE(12);
					e.setEffItem(105,target);
					doItemSklHeal1(user,target);
				}else if(count == 15){
					action.isEnd=true;
				}
				break;
			case 6:
				if(count == 15){
					vs.itemBackShow(20);
					vs.screenFlashFront(30,Color.rgb(255,255,150),80);
					s.playSE(23);
					e.setEffItem(106);
				}else if(count == 25){
					s.playSE(12,1.0f);
					for(DataUnit fr:friend){
						e.setEffItem(105,fr);
						doItemSklHeal2(user,fr);
					}
				}else if(count == 32){
					action.isEnd=true;
				}
				break;
			case 9:
				if(count == 8){
					s.playSE(11);
					e.setEffItem(110,target);
					doItemRevive1(user,target);
				}else if(count == 15){
					action.isEnd=true;
				}
				break;
			case 10:
				if(count == 8){
					s.playSE(11);
					for(DataUnit fr:friend){
						e.setEffItem(110,fr);
						doItemRevive2(user,fr);
					}
				}else if(count == 15){
					action.isEnd=true;
				}
				break;
			case 11:
				if(count == 8){
					s.playSE(17);
					e.setEffItem(111,target);
					doItemDark1(target);
				}else if(count == 15){
					action.isEnd=true;
				}
				break;
			case 12:
				if(count == 15){
					vs.itemBackShow(20);
					vs.screenFlashFront(30,Color.rgb(0,0,0),80);
					s.playSE(17);
					e.setEffItem(112);
				}else if(count == 25){
					s.playSE(17,1.0f);
					for(DataUnit en:enemy){
						e.setEffItem(111,en);
						doItemDark2(en);
					}
				}else if(count == 32){
					action.isEnd=true;
				}
				break;
			case 13:
				if(count == 8){
					s.playSE(17);
					e.setEffItem(113,target);
					doItemPoison1(user,target);
				}else if(count == 15){
					action.isEnd=true;
				}
				break;
			case 14:
				if(count == 15){
					vs.itemBackShow(20);
					vs.screenFlashFront(30,Color.rgb(200,0,200),80);
					s.playSE(17);
					e.setEffItem(114);
				}else if(count == 25){
					s.playSE(17,1.0f);
					for(DataUnit en:enemy){
						e.setEffItem(113,en);
						doItemPoison2(user,en);
					}
				}else if(count == 32){
					action.isEnd=true;
				}
				break;
			case 15:
				if(count == 15){
					vs.itemBackShow(20);
					vs.screenFlashFront(30,Color.rgb(255,100,100),80);
					s.playSE(24);
					e.setEffItem(115);
				}else if(count == 25){
					s.playSE(17,1.0f);
					for(DataUnit en:enemy){
						e.setEffDown(en);
						doItemChange(en);
					}
				}else if(count == 32){
					action.isEnd=true;
				}
				break;
			case 16:
				if(count == 15){
					vs.itemBackShow(20);
					vs.screenFlashFront(30,Color.rgb(255,255,255),80);
					s.playSE(23);
					// The effect id 102 is the same as for item 2, while each friend gets effect
					// 116.
					e.setEffItem(102);
				}else if(count == 25){
					s.playSE(12,1.0f);
					for(DataUnit fr:friend){
						e.setEffItem(116,fr);
						doItemStHeal(user,fr);
					}
				}else if(count == 32){
					action.isEnd=true;
				}
				break;
			case 17:
				if(count == 8){
					s.playSE(22);
					e.setEffItem(117,target);
					doItemRat1(user,target);
				}else if(count == 15){
					action.isEnd=true;
				}
				break;
			case 18:
				if(count == 15){
					vs.itemBackShow(20);
					vs.screenFlashFront(30,Color.rgb(255,0,0),80);
					s.playSE(12);
					e.setEffItem(118);
				}else if(count == 25){
					s.playSE(22,1.0f);
					for(DataUnit fr:friend){
						e.setEffItem(117,fr);
						doItemRat2(user,fr);
					}
				}else if(count == 32){
					action.isEnd=true;
				}
				break;
			// Marks the target at count 8 and explodes at 18, ending on that same frame instead of
			// on a later one.
			case 7:
				if(count == 8){
					s.playSE(18);
					e.setEffItem(107,target);
				}else if(count == 18){
					s.playSE(18,1.0f);
					e.setEffExplosion(target);
					vs.screenFlashFront(20,Color.RED,120);
					vs.screenShakeDown();
					doItemThunder1(user,target);
					action.isEnd=true;
				}
				break;
			// Marks every opponent at count 25 and damages them all at 35, ending on that frame.
			case 8:
				if(count == 15){
					vs.itemBackShow(20);
					vs.screenFlashFront(30,Color.YELLOW,80);
					s.playSE(19,1.0f);
					e.setEffItem(108);
				}else if(count == 25){
					s.playSE(18,1.0f);
					for(DataUnit en:enemy){
						e.setEffItem(107,en);
					}
				}else if(count == 35){
					s.playSE(18,1.0f);
					vs.screenFlashFront(20,Color.RED,120);
					vs.screenShakeDown();
					for(DataUnit en:enemy){
						e.setEffExplosion(en);
						doItemThunder2(user,en);
					}
					action.isEnd=true;
				}
				break;
			default:
				action.isEnd=true;
				break;
		}
	}

}
