/*
 * Runs the battle turn by releasing queued commands one at a time after a short wait, turning each
 * into an action on its unit, and advancing those actions frame by frame until no unit is acting,
 * when turn-end bookkeeping runs. Command kinds above 100 mean item use, with the item number
 * being kind minus 100. It also drives automatic play: a unit that is ready picks a random living
 * opponent, builds a drag vector toward or away from it over several calls, then starts the move
 * through the game pad. The queue, the wait flag and countdown, unitData, each unit's action list
 * and its cpuAi counters are shared across these methods.
 */
package jp.peldavio.crashgroup;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewItemBox;

class GameCommand extends GameCommandSystem{

	/**
	 * Kinds up to 100 give an empty name; above 100 the item name is looked up by kind minus 100,
	 * so kind 105 names item 5.
	 */
	String getCmdName(int kind){
		if(kind <= 100){
			return "";
		} else{

			int itemKind = kind - 100;

			return TETViewItemBox.getItemName(itemKind);
		}
	}


	/**
	 * Only the head of cmdList is handled per call. When the wait flag is clear, the countdown is
	 * set to 5 and the command is dispatched on the sixth call. The flag is cleared only in
	 * checkTurnEnd, so later commands in the same turn find the count at 0 and go out on their
	 * next call.
	 */
	void upDateCmdList(){

		if(cmdList.size() > 0){
			TETDataCmd cmd = cmdList.get(0);

			if(cmdListWaitFlag == false){
				cmdListWaitFlag = true;
				cmdListWaitCount = 5;
			}
			if(cmdListWaitCount > 0){
				cmdListWaitCount--;
			} else{
				cmdList.remove(0);

				DataUnit unit = unitData[cmd.userIdx];
				// Because && binds tighter than ||, this reads as (alive and not frozen) or item
				// command, so item commands run even for a dead or frozen user. A command that
				// fails the test has already been removed and is dropped without effect.
				if(unit.isDeath() == false && unit.stFreeze == 0 || cmd.kind > 100){

					ArrayList<TETDataCmd> batlCmdList = new ArrayList<TETDataCmd>();
					batlCmdList.add(cmd);

					// The same one-command list goes to the battle object and to setUnitAction, so
					// both see exactly the command released here.
					battle.setUdpCmdList(batlCmdList);
					setUnitAction(batlCmdList);

					battle.upDatePauseFlag = true;
				}
			}
		}

	}


	/**
	 * Every unit's action list is cleared before the new commands are added, so any action still
	 * running on another unit is discarded. Each command then adds one action to its user and
	 * marks the user as acting.
	 */
	void setUnitAction(ArrayList<TETDataCmd> batlCmdList){

		// Cleared back to 0 in checkTurnEnd once no unit is acting.
		my.sendBattleActionFlag = 1;

		for(DataUnit unit : unitData){
			unit.actionList.clear();			// コマンド実行中の攻撃リスト
		}

		for(int i = 0; i < batlCmdList.size(); i++){
			TETDataCmd cmd = batlCmdList.get(i);
			DataUnit unit = unitData[cmd.userIdx];
			DataUnit targetUnit = unitData[cmd.targetIdx];
			DataAction action = new DataAction();
			action.setupMainAction(cmd.kind, targetUnit);
			unit.actionList.add(action);

			unit.isAction = true;


			if(cmd.kind > 100){
				int itemNum = cmd.kind - 100;
				if(TETViewItemBox.isStrongItem(itemNum)){
					// Item use raises the user's MVP item score by one of two point values,
					// depending on whether the item counts as strong.
					unit.mvpItem += activity.itemPointS;
				} else{
					unit.mvpItem += activity.itemPointW;
				}
				if(unit.isMy){
					viewItemBox.itemUseState = 0;
				}
				viewChatBox.setItemTalk(unit, itemNum);
			}



		}
	}



	/**
	 * Only the first action in the list advances. Its count is read before the increment, so the
	 * first call sees 0 and triggers setFirstMotion.
	 */
	void upDateAction(DataUnit unit){
		ArrayList<DataAction> actionList = unit.actionList;

		if(actionList.size() > 0){

			DataAction action = actionList.get(0);

			int actNum = action.kind;
			int count = action.count;
			action.count++;

			if(count == 0){
				setFirstMotion(actNum, unit);
			}


			// Kinds up to 20 go to the normal handler and all others to the item handler.
			if(actNum <= 20){
				upDateActionNormal(unit, action, count);
			} else{
				upDateActionItem(unit, action, count);
			}
			// A cap on action length: the action ends once count passes 100, which is the 102nd
			// call, whatever its handler did.
			if(count > 100){
				action.isEnd = true;
			}

			if(action.isEnd){
				actionList.remove(0);
				// When the last action ends, the unit is free to select a command again, and
				// checkTurnEnd decides whether the whole turn is over.
				if(actionList.size() <= 0){
					unit.isAction = false;
					unit.isCmdSelect = false;		// コマンド実行終了時の処理back flag


					if(unit.isMy){
						viewGamePad.upDateCmdBtn();
					}

					checkTurnEnd();
				}
			}
		}
	}

	/**
	 * Only item commands, with kinds above 100, start with the jump motion.
	 */
	private void setFirstMotion(int actNum, TETDataUnit unit){
		if(actNum > 100){
			unit.setMotionJump();
		}
	}
	/**
	 * This returns early while any unit is still acting. Otherwise it runs each barrier's turn-end
	 * check, re-arms the 5-call wait for the next queued command, clears the send flag, hides the
	 * coop background and marks dead units.
	 */
	private void checkTurnEnd(){
		for(DataUnit unit : unitData){
			if(unit.isAction){
				return;					// 他のユニットが行動中ならreturn
			}
		}

		// 行動するユニットなし＝ターン終了処理
		for(DataUnit unit : unitData){
			unit.barrierTurnEndCheck();
		}

		cmdListWaitFlag = false;

		my.sendBattleActionFlag = 0;

		viewStage.coopBackHidden();



		for(DataUnit unit : unitData){
			if(unit.isDeath()){
				unit.isDeathTurnEnd = true;
			}
		}




	}



	private void upDateActionNormal(DataUnit unit, DataAction action, int count){

	}


	/**
	 * Each item fires its sound, effect and stat change at fixed counts. Single-target items act
	 * at count 8 and end at 15. Area items show the background and flash at 15, act on each unit
	 * at 25 and end at 32. Thunder items end on their hit frame, which is 18 for single and 35 for
	 * area. Unknown item numbers end on their first call.
	 */
	private void upDateActionItem(DataUnit unit, DataAction action, int count){

		ViewStage viewStage = this.viewStage;
		TETSound sound = this.sound;
		GameEffect effect = this.effect;

		// This is resolved for every item, including area items that never use it.
		DataUnit targetUnit = unitData[action.targetIdx];
		// Heal, revive, status-heal and rat items loop over friendUnit. Thunder, dark, poison and
		// change items loop over opUnit.
		DataUnit[] friendUnit = activity.getFriendData(unit);
		DataUnit[] opUnit = activity.getOpponentData(unit);

		int actNum = action.kind - 100;		// 100以上の値をアイテム使用とするので実際のアイテムNumは100を引いて得る


		switch(actNum){
		case 1:		// HP回復 単体
			if(count == 8){
				sound.playSE(11);
				effect.setEffItem(101, targetUnit);
				doItemHpHeal1(unit, targetUnit);

			} else if(count == 15){
				action.isEnd = true;
			}
			break;

		case 2:		// HP回復 全体

			if(count == 15){		// 最初の光
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, Color.rgb(255, 150, 200), 80);
				sound.playSE(23);
				effect.setEffItem(102);

			} else if(count == 25){
				sound.playSE(11, 1);
				for(DataUnit tgUnit : friendUnit){
					effect.setEffItem(101, tgUnit);
					doItemHpHeal2(unit, tgUnit);
				}

			} else if(count == 32){
				action.isEnd = true;
			}
			break;


		case 3:		// 行動値回復 単体
			if(count == 8){
				sound.playSE(12);
				effect.setEffItem(103, targetUnit);
				doItemActHeal1(unit, targetUnit);

			} else if(count == 15){
				action.isEnd = true;
			}
			break;

		case 4:		// 行動値回復 全体

			if(count == 15){		// 最初の光
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, Color.rgb(255, 255, 150), 80);
				sound.playSE(23);
				effect.setEffItem(104);

			} else if(count == 25){
				sound.playSE(12, 1);
				for(DataUnit tgUnit : friendUnit){
					effect.setEffItem(103, tgUnit);
					doItemActHeal2(unit, tgUnit);
				}

			} else if(count == 32){
				action.isEnd = true;
			}
			break;

		case 5:		// スキル回復 単体
			if(count == 8){
				sound.playSE(12);
				effect.setEffItem(105, targetUnit);
				doItemSklHeal1(unit, targetUnit);

			} else if(count == 15){
				action.isEnd = true;
			}
			break;

		case 6:		// スキル回復 全体

			if(count == 15){		// 最初の光
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, Color.rgb(255, 255, 150), 80);
				sound.playSE(23);
				effect.setEffItem(106);

			} else if(count == 25){
				sound.playSE(12, 1);
				for(DataUnit tgUnit : friendUnit){
					effect.setEffItem(105, tgUnit);
					doItemSklHeal2(unit, tgUnit);
				}

			} else if(count == 32){
				action.isEnd = true;
			}
			break;



		case 7:		// 雷撃 単体

			if(count == 8){
				sound.playSE(18);
				effect.setEffItem(107, targetUnit);

			} else if(count == 18){
				sound.playSE(18, 1);
				effect.setEffExplosion(targetUnit);
				viewStage.screenFlashFront(20, Color.RED, 120);
				viewStage.screenShakeDown();
				doItemThunder1(unit, targetUnit);
				action.isEnd = true;
			}
			break;

		case 8:		// 雷撃 全体

			if(count == 15){		// 最初の光
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, Color.YELLOW, 80);
				sound.playSE(19, 1);
				effect.setEffItem(108);
			} else if(count == 25){
				sound.playSE(18, 1);
				// At count 25 only the strike effects are shown. The explosions and damage come at
				// count 35.
				for(DataUnit tgUnit : opUnit){
					effect.setEffItem(107, tgUnit);
				}
			} else if(count == 35){
				sound.playSE(18, 1);
				viewStage.screenFlashFront(20, Color.RED, 120);
				viewStage.screenShakeDown();
				for(DataUnit tgUnit : opUnit){
					effect.setEffExplosion(tgUnit);
					doItemThunder2(unit, tgUnit);
				}
				action.isEnd = true;
			}

			break;



		case 9:			// 復活 単体

			if(count == 8){
				sound.playSE(11);
				effect.setEffItem(110, targetUnit);
				doItemRevive1(unit, targetUnit);

			} else if(count == 15){
				action.isEnd = true;
			}
			break;

		case 10:			// 復活 全体

			if(count == 8){
				sound.playSE(11);
				for(DataUnit tgUnit : friendUnit){
					effect.setEffItem(110, tgUnit);
					doItemRevive2(unit, tgUnit);
				}

			} else if(count == 15){
				action.isEnd = true;
			}
			break;



		case 11:			// 闇

			if(count == 8){
				sound.playSE(17);
				effect.setEffItem(111, targetUnit);
				doItemDark1(targetUnit);
			} else if(count == 15){
				action.isEnd = true;
			}

			break;

		case 12:			// 闇 大

			if(count == 15){
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, Color.BLACK, 80);
				sound.playSE(17);
				effect.setEffItem(112);
			} else if(count == 25){
				sound.playSE(17, 1);
				for(DataUnit tgUnit : opUnit){
					effect.setEffItem(111, tgUnit);
					doItemDark2(tgUnit);
				}
			} else if(count == 32){
				action.isEnd = true;
			}

			break;


		case 13:			// 毒

			if(count == 8){
				sound.playSE(17);
				effect.setEffItem(113, targetUnit);
				doItemPoison1(unit, targetUnit);
			} else if(count == 15){
				action.isEnd = true;
			}

			break;

		case 14:			// 毒 大

			if(count == 15){
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, Color.rgb(200, 0, 200), 80);
				sound.playSE(17);
				effect.setEffItem(114);
			} else if(count == 25){
				sound.playSE(17, 1);
				for(DataUnit tgUnit : opUnit){
					effect.setEffItem(113, tgUnit);
					doItemPoison2(unit, tgUnit);
				}
			} else if(count == 32){
				action.isEnd = true;
			}

			break;



		case 15:			// 相手全体に変化

			if(count == 15){
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, Color.rgb(255, 100, 100), 80);
				sound.playSE(24);
				effect.setEffItem(115);

			} else if(count == 25){
				sound.playSE(17, 1);
				for(DataUnit tgUnit : opUnit){
					effect.setEffDown(tgUnit);
					doItemChange(tgUnit);
				}

			} else if(count == 32){
				action.isEnd = true;
			}

			break;



		case 16:		// 状態回復 全体
			if(count == 15){
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, Color.rgb(255, 255, 255), 80);
				sound.playSE(23);
				effect.setEffItem(102);

			} else if(count == 25){
				sound.playSE(12, 1);
				for(DataUnit tgUnit : friendUnit){
					effect.setEffItem(116, tgUnit);
					doItemStHeal(unit, tgUnit);
				}

			} else if(count == 32){
				action.isEnd = true;
			}
			break;


		case 17:			// ラット 単体
			if(count == 8){
				sound.playSE(22);
				effect.setEffItem(117, targetUnit);
				doItemRat1(unit, targetUnit);

			} else if(count == 15){
				action.isEnd = true;
			}
			break;
		case 18:			// ラット 全体

			if(count == 15){		// 最初の光
				viewStage.itemBackShow(20);
				viewStage.screenFlashFront(30, Color.rgb(255, 0, 0), 80);
				sound.playSE(12);
				effect.setEffItem(118);

			} else if(count == 25){
				sound.playSE(22, 1);
				for(DataUnit tgUnit : friendUnit){
					effect.setEffItem(117, tgUnit);
					doItemRat2(unit, tgUnit);
				}

			} else if(count == 32){
				action.isEnd = true;
			}
			break;





		// Unrecognized item numbers end at once, so the unit is not left acting until the
		// 100-count cap.
		default:
			action.isEnd = true;
			break;
		}

	}





	/****************************************************************************************************
	 * Def. cpu ai
	 * ***********************************************************************************************/

	/** cpu自動コマンド選択可能か */
	private boolean isCpuAi(DataUnit unit){
		// A unit may be auto-driven only when its action gauge is full, it is alive, no command is
		// already selected and it is not frozen.
		if(unit.isActMax() && !unit.isDeath() && !unit.isCmdSelect && unit.stFreeze == 0){
			return true;
		}
		return false;
	}

	void cpuAi(){
		// The player's own unit is auto-driven on any device with autoFlag set, but CPU units are
		// driven only on the host.
		if(my.autoFlag){
			cpuAiMy(my);
		}
		/*
		 * host only / cpu ユニットのコマンドを自動決定する
		 * */
		if(activity.isHost()){
			for(DataUnit unit : unitData){
				if(unit.isCpu){
					if(isCpuAi(unit)){
						cpuAi(unit);
					}
				}
			}
		}
	}




	private void cpuAiMy(DataUnit unit){
		if(isCpuAi(unit)){
			// autoType values 1 to 3 are passed straight through as actType. Only 1 moves toward
			// the target, so 2 and 3 both move away. Any other value falls back to the random
			// choice.
			if(unit.autoType == 1 || unit.autoType == 2 ||
					unit.autoType == 3){
				cpuAi(unit, unit.autoType);
			} else{
				cpuAi(unit);
			}

		} else{			// コマンド選択できない場合はアイテムを使用する可能性あり

			// When no command can be chosen, item use is tried. The post-increment test passes on
			// the 82nd call, which then resets the counter.
			if(unit.autoItemFlag && unit.itemNumList.size() > 0 && !unit.isCmdSelect){

				if(unit.autoItemUseCount++ > 80){
					unit.autoItemUseCount = 0;

					if(!unit.isDeath()){	// 死んでいない
						// When alive, there is a one-in-three chance to use the first listed item.
						// When dead, the first item 9 or 10 found is used, if a revive item is
						// held.
						if(new Random().nextInt(3) == 0){
							int itemNum = unit.itemNumList.get(0);
							unit.itemNumList.remove(0);
							viewItemBox.useItem(itemNum, false);
						}

					} else{						// 死んで居る
						if(unit.haveItemRevive1 || unit.haveItemRevive2){
							for(int i = 0; i < unit.itemNumList.size(); i++){
								int itemNum = unit.itemNumList.get(i);
								if(itemNum == 9 || itemNum == 10){		// 復活アイテム
									unit.itemNumList.remove(i);
									viewItemBox.useItem(itemNum, false);
									break;
								}
							}
						}
					}
				}
			}
		}
	}



	private void cpuAi(DataUnit unit){
		Random rnd = new Random();
		// There is a two-in-three chance of actType 1, which moves toward the target, and a
		// one-in-three chance of actType 2, which moves away.
		if(rnd.nextInt(3) != 0){
			cpuAi(unit, 1);
		} else{
			cpuAi(unit, 2);
		}
	}




	private void cpuAi(DataUnit unit, int actType){

		// At count 0 the drag and step are reset toward a new target. Each call then adds the step
		// of length 8 and redraws the arrow. At count 41, the 42nd call, the accumulated vector,
		// length 8 × 42 = 336, starts the move and the cycle restarts.
		int count = unit.cpuAiMoveChangeCount;
		unit.cpuAiMoveChangeCount++;
		if(count == 0){
			unit.cpuAiMoveX = 0;
			unit.cpuAiMoveY = 0;
			DataUnit opUnit = cpuAiRandomTarget(activity.getOpponentData(unit));
			// ==========================================更新処理=====================================
			float unit1X = unit.getBaseCenterX();
			float unit1Y = unit.getBaseCenterY();
			float unit2X = opUnit.getBaseCenterX();
			float unit2Y = opUnit.getBaseCenterY();

			float dx = unit2X - unit1X;
			float dy = unit2Y - unit1Y;
			// Converting to degrees and back leaves the atan2 direction unchanged. For dx = 3 and
			// dy = 4 the step is (4.8, 6.4).
			float angle = (float) (Math.atan2(dy, dx) * 180 / Math.PI);                    // 角度に変換

			double angle1 = angle * Math.PI / 180;
			float addX = (float) (Math.cos(angle1) * 8);
			float addY = (float) (Math.sin(angle1) * 8);
			if(actType == 1){		// 常に攻撃するbot
				unit.cpuAiMoveAddX = addX;
				unit.cpuAiMoveAddY = addY;

			} else{										// 逆方向へ移動するbot
				unit.cpuAiMoveAddX = -addX;
				unit.cpuAiMoveAddY = -addY;
			}

		}
		unit.cpuAiMoveX += unit.cpuAiMoveAddX;
		unit.cpuAiMoveY += unit.cpuAiMoveAddY;


		unit.crashArrow.upDate(unit.cpuAiMoveX, unit.cpuAiMoveY);


		if(count > 40){
			unit.cpuAiMoveChangeCount = 0;
			unit.crashArrow.drawState = 0;
			viewGamePad.setMoveStart(unit, unit.cpuAiMoveX, unit.cpuAiMoveY);
		}

	}

	/**
	 * Up to five random picks are tried, and the first living one is returned. If none is alive,
	 * opUnit[0] is returned even if dead. An empty array makes nextInt throw.
	 */
	private DataUnit cpuAiRandomTarget(DataUnit[] opUnit){

		Random rnd = new Random();

		for(int i = 0; i < 5; i++){
			int idx = rnd.nextInt(opUnit.length);
			DataUnit target = opUnit[idx];

			if(target.isAlive()){				// とりあえず攻撃は生きているユニットのみ
				return target;
			}
		}
		return opUnit[0];		// 全ての攻撃があたらない場合は０

	}


}
