/*
 * Runs one real-time battle between a player side and an enemy side. upDate moves battleState from
 * a start countdown (0) to fighting (1), an end wait (2) and the end (3). Along the way it fills
 * action and skill gauges, drives CPU and enemy-leader AI, and steps unit animations and moves. On
 * the host, chosen commands queue in commandList; upDateCommandList pops them, merges same-kind
 * commands from one side into a cooperative group, rolls results, sends them through view.udp and
 * expands them into per-unit DataAction queues. upDateUnitAction plays those queues tick by tick,
 * and the unit finishing the group's last action calls turnEnd, which applies poison and revives
 * and checks for a win or loss.
 */
package jp.peldavio.realtimemulti;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.common.Util;

/**
 * Adds the rules, AI and networking of a battle to GameBattleDraw, whose unit lists, cells,
 * buttons and labels it uses.
 */
class GameBattle extends GameBattleDraw {
	/**
	 * Enemy order states. upDateEnemyAi and turnEndEnemy move mEnemyAiState through them: NOT to
	 * READY to WAIT to DO and back to NOT, or READY to ITEM to NOT for an item order, with CANCEL
	 * as a way back to NOT.
	 */
	private static final int AI_STATE_NOT		= 0;//AIのコマンド選択オーダーを出してない状態
	private static final int AI_STATE_READY		= 1;//AIがオーダーを出している状態
	private static final int AI_STATE_WAIT		= 2;//オーダーされたCPUの行動ゲージが溜まるのを待っている状態
	private static final int AI_STATE_DO		= 3;//オーダーされた行動を実行中の状態
	private static final int AI_STATE_CANCEL	= 4;//指定したCPUが生存してなくてアクションがキャンセルされた状態
	private static final int AI_STATE_ITEM		= 5;//指定したCPUがアイテム使用を選択した時（アイテム選択中の状態）
	
	/**
	 * Values stored in mResult and passed to view.sendResult and view.showGameOver; doGameEnd
	 * receives them as the plain numbers 1 and 2.
	 */
	private static final int WIN = 1;
	private static final int LOSE = 2;
	/**
	 * Sentinel returned by getDamage for a dark-status miss. Real damage from getDamage is always
	 * -1 or lower, so setDamage can tell this large positive value apart and show only a miss
	 * label.
	 */
	private static final int MISS = 99999990;

	/**
	 * Incremented on each upDate while auto battle and auto item are both on; every 150th value
	 * triggers itemBox.autoBattleUseItem.
	 */
	private int mAutoUseItemCount;	//オートアイテム使用の間隔カウント
	private DataBtn mAutoBtn;	//オートボタン
	private DataLabel mAutoLabel;	//オートモード文字
	private DataBtn mAutoUseItemBtn;	 //オートでアイテムを使うボタン
	private boolean mIsAutoBattle;	//オートバトル中ならtrue
	private boolean mIsAutoUseItem;	//オートで内部的にアイテムを使うならtrue初期値false

	private int mResult;	//勝敗結果
	boolean isWinEnd;	//勝利済みならtrue

	private int mLastActionIdx;	//最後のアクションインデックスを格納
	/**
	 * Two-phase flag for the head of commandList: the first visit sets it and starts
	 * mCommandWaitCount, and the next visit after the countdown clears it and runs the command.
	 */
	private boolean mIsCommandWait;
	boolean isBattleAction;	//バトル動作中
	private boolean mIsBattleStop;	//バトルアクションが終わったので他プレイヤーの終了待ち
	/**
	 * Number of upDateCommandList calls still to skip before the head command runs; gaugeCount
	 * keeps advancing while this counts down.
	 */
	private int mCommandWaitCount;

	/**
	 * Index into enemyList of the unit giving the current order; upDateEnemyAi reads it only while
	 * mEnemyAiState is not NOT.
	 */
	private int mEnemyAiLeaderIdx;	//敵cpuの中でリーダーになっている（コマンド選択してる）キャラ
	private int mEnemyAiCmdKind;	//敵cpuがさせるコマンド
	private int mEnemyAiAtkPositionKind;	//攻撃対象の位置 0前列1後列
	private int mEnemyAiState;	//敵AIのステート
	/**
	 * Tick counter of the current order, reset to 0 when turnEndEnemy starts an order; READY and
	 * CANCEL key their speech and transitions to the values 40, 80 and 120.
	 */
	private int mEnemyAiCount;	//敵CPUの行動カウント
	/**
	 * idx in playerList chosen when WAIT ends for an attack order; createAbsCmd makes it the
	 * target of every ordered enemy.
	 */
	private int mEnemyAiAtkTargetIdx;	//敵の攻撃対象

	/**
	 * Host-side queue of pending commands, run from the front; createEnemyItemCmd inserts at index
	 * 0, so enemy items run before earlier commands.
	 */
	ArrayList<DataCommand> commandList;//コマンドリスト

	/**
	 * Ticks left in the current shake; setScreenShake sets it to 9, and mShakeX and mShakeY are
	 * the offsets passed to drawing and to touch hit tests.
	 */
	private int mShakeCount;	//画面揺れカウント
	private float mShakeX;	//表示位置補正x
	private float mShakeY;	//表示位置補正y
	private float mShakePower;	//画面振動力
	private int mShakeKind;	//画面振動する向き

	/**
	 * Shared gauge clock: a unit's actVal is (gaugeCount - gaugeCountAct) * actValPlus capped at
	 * 1000. Gauges therefore move only when upDateCommandList advances this counter, which it does
	 * not do during a battle action or while waiting on other players.
	 */
	int gaugeCount;	//ゲージの進み具合カウント

	GameBattle(MainView view) {
		super(view);

		// Countdown in seconds of 30 ticks; upDateGameStartCount starts the fight once it reaches
		// 0.
		gameStartSec = 3;
	}
	
	/**
	 * Synchronized. Once state 3 is stored, every later call returns at once, so the end sequence
	 * runs a single time.
	 */
	private synchronized void changeBattleState(int state) {	//ゲームステート変更		
		if(battleState == 3) return;

		// Entering the end wait drops all enemy commands. gameEndSec then sets how long players
		// may still revive: 0 when nobody holds haveRevive2 and no revive item (kind 109 or 110)
		// is queued, otherwise 5. After a win it is 2 if any item command survives, else 0.
		if(state == 2) {	//ゲームオーバー待ち
			//敵のコマンドは消す
			for(int i = 0; i < commandList.size(); i++) {
				DataCommand comm = commandList.get(i);
				if(comm.userKind == 1) {
					view.getUnit(comm.userKind, comm.userIdx).isCommandSelect = false;
					// i-- keeps the index on the element that shifted into the removed slot.
					commandList.remove(i);
					i--;
				}
			}

			//復活するかチェック
			boolean isRevive = false;
			for(DataUnit unit : playerList) {
				if(unit.haveRevive2) {	//誰かが復活を持っているか
					isRevive = true; break;
				}
			}
			// Records whether any player still holds haveRevive2, before upDateReviveWindow runs
			// at the end of this method.
			isContinueCheck = isRevive;

			//蘇生アイテムのコマンドが残っているか
			boolean isReviveCommand = false;
			for(int i = 0; i < commandList.size(); i++) {
				DataCommand comm = commandList.get(i);
				if(comm.kind == 109 || comm.kind == 110) {
					isReviveCommand = true;
				}
			}
			if(!isRevive && !isReviveCommand) {
				gameEndSec = 0;
			}
			else {
				gameEndSec = 5;	//終了待ち時間
			}

			// After a win only item commands (kind above 100) stay queued; leftover attacks,
			// defends and the like are removed.
			if(mResult == WIN) {
				boolean isExist = false;

				for(int i = 0; i < commandList.size(); i++) {
					DataCommand comm = commandList.get(i);
					if(comm.kind > 100) {
						isExist = true;
					}
					else {
						commandList.remove(i);
						i--;
					}
				}
				
				if(isExist) {
					gameEndSec = 2;
				}
				else {
					gameEndSec = 0;
				}
			}
		}
		else if(state == 3) {	//ゲーム終了
			// Stored first, so any later call, including one from the code below, returns at the
			// guard.
			battleState = state;
			view.itemBox.isGameEnd = true;
			view.itemBox.closeBox();
			view.chatBox.openBox();

			// With win points enabled, the point dialog is shown and the result sent, and the exit
			// button appears 1500 ms later; otherwise the button shows at once.
			if(view.activity.winPointEnable == 1) {
				//ここでwinPoint計算して表示する
				if(mResult == WIN) {
					showMvp();
				}
				else {
					showLoseWinPoint();
				}
				
				//結果送信
				view.sendResult(mResult);

				//ゲームオーバーボタン表示はダイアログの後
				view.activity.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						gameEndBtn.isHidden = false;
					}
				}, 1500);
			}
			else {
				gameEndBtn.isHidden = false;
			}

			view.showGameOver(mResult);
		}
		
		Log.d("テスト", "ステート変更"+ state + " gEndSec " + gameEndSec);
		
		// For state 3 this repeats the earlier assignment; for states 1 and 2 it is the only one.
		battleState = state;
		upDateReviveWindow();
	}
	
	/**
	 * One battle tick. stockState keeps the state at entry, so upDateCommandList still runs on a
	 * tick that began in state 1 or 2 even if this tick changed it, and does not run on the tick
	 * that leaves the countdown.
	 */
	void upDate() {
		if(battleState == 3) return;
		
		int stockState = battleState;
		
		if(battleState == 0) {
			upDateGameStartCount();
		}
		else if(battleState == 1) {
			//スクリーンを揺らす
			upDateScreenShake();

			// The own unit's gauge is updated on this device in any case; CPU gauges are updated
			// only on the host below.
			DataUnit unit = view.getMy();

			float stockActVal = unit.actVal;
			
			upDateUnitGauge(unit);
			
			//ゲージが満タンに
			if(unit.actVal == 1000f && stockActVal < 1000f) {
				view.sound.playSE(15);
				
				setScreenColor(1, 5, Color.WHITE, 150);
			}
			
			//自分の自動戦闘
			if(mIsAutoBattle) {
				if(mIsAutoUseItem) {
					if(++mAutoUseItemCount % 150 == 0 ) view.itemBox.autoBattleUseItem(unit);
				}
				
				// Through upDateCpuAI the own unit picks commands by cpuAiType, unless
				// view.autoType is 4.
				upDateCpuAI(unit);
			}
			
			// Only the host runs enemy orders and CPU gauges and choices.
			if(view.isHost()) {			
				//敵AIの更新
				upDateEnemyAi();
				
				for(DataUnit cunit : allUnitList) {
					if(cunit.isCPU) {
						upDateUnitGauge(cunit);

						//CPUの動作変更
						upDateCpuAI(cunit);
					}
				}
			}
		}
		else if(battleState == 2) {
			upDateGameEndCount();
		}
		
		//ユニットの進行と移動
		for(DataUnit unit : allUnitList) {
			//ユニットアクション
			if(unit.isAction) upDateUnitAction(unit);
			
			//ユニットの移動
			upDateUnitMove(unit);
		}
		
		//コマンド実行＆送信
		if(view.isHost() && (stockState == 1 || stockState == 2)) {
			upDateCommandList();
		}
	}
	
	/**
	 * Draws the battle shifted by the current shake, then the auto button; the auto label and
	 * auto-item button appear only in auto battle.
	 */
	void draw(Canvas canvas) {
		super.draw(mShakeX, mShakeY, canvas);

		mAutoBtn.draw(canvas);
		
		if(mIsAutoBattle) {
			mAutoLabel.draw(canvas);
			mAutoUseItemBtn.draw(canvas);
		}
	}

	/**
	 * Touch handler. It returns after a revive or exit button, so the same tap does not also count
	 * as a command, cell or target tap.
	 */
	void touchUp(PointF point, PointF upPoint) {
		DataUnit myUnit = view.getMy();
	
		// Shake offsets are read once, so all hit tests below use the same shifted positions.
		float shakeX = mShakeX;
		float shakeY = mShakeY;
		
		if(battleState == 1) {
			// While the own unit is dead with no pending command, revive1Btn queues item 9 aimed
			// at itself and revive2Btn queues item 10. myTargetPlayerIdx becomes the own index
			// only for item 9, and it is put back when neither button is hit.
			if(myUnit.isDeath && myUnit.isCommandSelect == false) {
				int targetPlayerIdx = myTargetPlayerIdx;
				
				if(revive1Btn.isTouch(point, upPoint)) {
					myTargetPlayerIdx = view.myIdx;
					view.itemBox.createItemCommand(9);
					
					return;
				}
				else if(revive2Btn.isTouch(point, upPoint)) {
					view.itemBox.createItemCommand(10);
					
					return;
				}

				myTargetPlayerIdx = targetPlayerIdx;
			}
		} else if(battleState == 2) {
			// During the end wait only the group revive, item 10, is offered, and only while
			// gameEndSec is still above 0.
			if(!myUnit.isCommandSelect && gameEndSec > 0) {
				if(revive2Btn.isTouch(point, upPoint)) {
					view.itemBox.createItemCommand(10);
					
					return;
				}
			}
		} else if(battleState == 3) {
			if(gameEndBtn.isTouchScroll(shakeX, shakeY, point, upPoint)) {
				view.activity.exitGame();
				
				return;
			}
		}
		
		//コマンド
		touchUpCommand(point, upPoint);
		
		//動ける時だけセル移動
		if(!myUnit.isAction && !myUnit.isDeath) {
			for(DataBtn btn : playerCellList) {
				if(btn.isTouchScroll(shakeX, shakeY, point, upPoint)) {
					setCellChange(myUnit, btn.idx);
					
					break;
				}
			}
		}
		
		//ターゲット変更
		for(DataUnit unit : allUnitList) {
			if(unit.isTouchScroll(shakeX, shakeY, point, upPoint)) {
				changeTarget(unit.kind, unit.idx);
				
				break;
			}
		}
		
		//オートバトル
		if(mAutoBtn != null && mAutoBtn.isTouch(point, upPoint) && view.itemBox.isClosed()) {
			view.sound.playSE(0);
			
			// The strategy view, when present, is visible exactly while auto battle is on.
			mIsAutoBattle = !mIsAutoBattle;//反転

			if(view.activity.viewStrategy != null) {
				view.activity.viewStrategy.setVisibility(mIsAutoBattle ? View.VISIBLE : View.INVISIBLE);
			}
		}
		// Toggles auto item use and swaps the button image: index 0 for off, 1 for on.
		if(mIsAutoBattle && mAutoUseItemBtn.isTouch(point, upPoint)) {
			view.sound.playSE(0);

			if(mIsAutoUseItem) {
				mIsAutoUseItem = false;
				mAutoUseItemBtn.changeBmpIdx(0);				
			}else {
				mIsAutoUseItem = true;
				mAutoUseItemBtn.changeBmpIdx(1);
			}
		}
	}
	
	/**
	 * Derives both gauges from gaugeCount. A dead unit or one with a pending command is frozen:
	 * setGaugeCount rebases its offsets so its values stay put while the clock moves. Example:
	 * actValPlus 2.5, gaugeCountAct 800 and gaugeCount 1040 give 240 * 2.5 = 600.
	 */
	private void upDateUnitGauge(DataUnit unit) {
		if(unit.isCommandSelect || unit.isDeath) {
			setGaugeCount(unit);
			
			return;
		}
		
		int actGauge = gaugeCount - unit.gaugeCountAct;
		int sklGauge = gaugeCount - unit.gaugeCountSkl;
		
		float actVal = actGauge * unit.actValPlus;
		if(actVal > 1000f) actVal = 1000f;
		unit.actVal = actVal;
		unit.actGauge.setNum(actVal);
		
		float sklVal = sklGauge * unit.sklValPlus;
		if(sklVal > 1000f) sklVal = 1000f;
		unit.sklVal = sklVal;
		unit.sklGauge.setNum(sklVal);
	}
	
	/**
	 * Inverse of the gauge formula: picks offsets that reproduce the current actVal and sklVal at
	 * the present gaugeCount. Example: actVal 500, actValPlus 2.5 and gaugeCount 1000 give
	 * gaugeCountAct 800. Call it after any direct change to actVal or sklVal, or the next
	 * upDateUnitGauge overwrites the change.
	 */
	private void setGaugeCount(DataUnit unit) {
		unit.gaugeCountAct = gaugeCount - (int)(unit.actVal / unit.actValPlus);
		unit.gaugeCountSkl = gaugeCount - (int)(unit.sklVal / unit.sklValPlus);
	}
	
	private void upDateGameStartCount() {
		// Only the host counts and broadcasts each second through view.udp; the switch to state 1
		// below runs whenever gameStartSec is 0 or less.
		if(view.isHost()) {//ホストならカウントする
			gameStartCount++;
			
			// 30 ticks make one countdown second.
			if(gameStartCount >= 30) {
				gameStartCount = 0;
				gameStartSec--;
				
				view.udp.sendGameStartCount(gameStartSec);	
				upDateGameStartLabel();
			}
		}
		
		if(gameStartSec <= 0) {
			// The chat box is hidden at the start only if the player has not touched it yet.
			if(!view.chatBox.isFirstTouch) view.chatBox.closeBox();	//ゲーム始まる時にまだ操作してなければ隠す						
			changeBattleState(1);
		}
	}
	
	/**
	 * The host lowers gameEndSec every 30 ticks, pausing while an action plays or other players
	 * are awaited; below -3 the battle ends. Example: from 0 it takes four counted seconds (-1 to
	 * -4), so 120 counted ticks.
	 */
	private void upDateGameEndCount() {	//ゲームオーバー　コンティニューゲージの更新
		if(view.isHost() && !isBattleAction && !mIsBattleStop) {
			gameEndCount++;
			
			if(gameEndCount >= 30) {
				gameEndCount = 0;
				gameEndSec--;
				
				view.udp.sendGameEndCount(gameEndSec);	
				upDateContinueCount();
			}
		}

		if(gameEndSec < -3) {//-3秒後に強制終了
			changeBattleState(3);
		}
	}
	
	/**
	 * Host command scheduler. It returns while an action animates. After turnEnd sets
	 * mIsBattleStop, it waits until no other connected human player reports isBattleAction 1, then
	 * resumes.
	 */
	private void upDateCommandList() {
		if(isBattleAction) return;
		
		if(mIsBattleStop) {//他プレイヤーのバトルアクションが終わるまで止める
			boolean isExist = false;
			for(DataUnit unit : playerList) {
				if(unit.idx != view.myIdx && !unit.isCPU && !unit.isDisconnect && unit.isBattleAction == 1) {
					isExist = true;
					
					break;
				}
			}
			
			if(isExist) {
				return;
			}
			else mIsBattleStop = false;
		}
		
		// The gauge clock advances only after the two pauses above.
		gaugeCount++;
		
		if(mCommandWaitCount > 0) {
			mCommandWaitCount--;			
			return;
		}
		
		// After a win, a separate path runs only item commands.
		if(isWinEnd) {
			upDateCommandListWinEnd();
			return;
		}
		
		if(commandList.size() > 0) {			
			DataCommand comm = commandList.get(0);
			
			int userKind = comm.userKind;
			int userIdx = comm.userIdx;
			int commKind = comm.kind;
			DataUnit userUnit = view.getUnit(userKind, userIdx);
			
			//実行者が死んでたらキャンセル
			if(userUnit.isDeath && comm.kind <= 100) {
				commandList.remove(0);
				
				return;
			}
			
			//実行前に少し待つ、行動ゲージがほぼ満タンの人がいたら長めに
			if(!mIsCommandWait) {
				mIsCommandWait = true;
				
				int wait = 15;
				
				ArrayList<DataUnit> unitList = view.getUnitList(userKind);
				
				for(DataUnit unit : unitList) {
					if(unit.actVal >= 950) {
						wait = 35;
						
						break;
					}
				}
				
				if(comm.kind > 100) {
					wait = 5;	//アイテムだったら短めに
				}
				
				mCommandWaitCount = wait;
				
				return;
			}
			else mIsCommandWait = false;
			
			ArrayList<DataCommand> actionCommandList = new ArrayList<DataCommand>();
			
			actionCommandList.add(comm);
			commandList.remove(0);

			// Pulls every other queued command of the same kind, from the same side and by a
			// different unit, into one cooperative group. Commands of dead users are removed
			// without joining.
			if(commKind <= 100) {//アイテム以外は同じコマンドをまとめて合体させる
				for(int i = 0; i < commandList.size(); i++) {					
					DataCommand comm2 = commandList.get(i);
					
					if(userKind == comm2.userKind && commKind == comm2.kind && userIdx != comm2.userIdx) {
						if(comm2.kind <= 100) {
							DataUnit userUnit2 = view.getUnit(comm2.userKind, comm2.userIdx);			
							
							if(!userUnit2.isDeath) actionCommandList.add(comm2);
							
							commandList.remove(i);
							i--;
						}
					}
				}				
			}
			
			// Results are rolled here on the host and travel with the commands in sendUnitAction.
			setCommandResult(actionCommandList);
			
			//行動を送る
			view.udp.sendUnitAction(actionCommandList);
			
			//ユニットアクション生成
			createUnitAction(actionCommandList);
			
			//勝利後はアイテムのコマンドが残っているかで終了待ち時間を決める
			if(mResult == WIN) {
				boolean isExist = false;
				
				for(int i = 0; i < commandList.size(); i++) {
					DataCommand comm2 = commandList.get(i);
					
					if(comm2.kind > 100) {
						isExist = true;
					}
				}
				
				if(isExist) {
					gameEndSec = 2;
				}
				else gameEndSec = 0;
			}
		}
	}
	
	/**
	 * After a win, non-item commands are removed one per tick. Each item command runs alone after
	 * a 5-tick delay.
	 */
	private void upDateCommandListWinEnd() {//WIN後の処理
		if(commandList.size() > 0) {
			DataCommand comm = commandList.get(0);
			
			if(comm.kind <= 100) {
				//アイテム以外はみんな消す
				Util.log("WIN 後 アイテム以外消します" + comm.kind);
				commandList.remove(0);
				
				return;
			}
			
			if(!mIsCommandWait) {
				mIsCommandWait = true;				
				mCommandWaitCount = 5;//短めで
				
				return;
			}
			else mIsCommandWait = false;
			
			ArrayList<DataCommand> actionCommandList = new ArrayList<DataCommand>();
			
			actionCommandList.add(comm);
			commandList.remove(0);
			
			setCommandResult(actionCommandList);
			
			view.udp.sendUnitAction(actionCommandList);
			createUnitAction(actionCommandList);
			
			//アイテムのコマンドが残っているかで終了待ち時間を決める
			if(mResult == WIN) {
				boolean isExist = false;
				
				for(int i = 0; i < commandList.size(); i++) {
					DataCommand comm2 = commandList.get(i);
					
					if(comm2.kind > 100) {
						isExist = true;
					}
				}
				
				if(isExist) {
					gameEndSec = 2;
				}
				else gameEndSec = 0;
			}
		}
	}
	
	/**
	 * Fills comm.result for a merged group of size members; coopVal is 1.7, 2.3 or 2.8 for 2, 3 or
	 * 4. Attack uses getDamage, and special uses getDamage at 2.4 times coopVal. Defend gives
	 * shield 2 in a group or 1 alone. Heal gives maxHp*size/4 (maxHp 800 in a pair: 400), and
	 * skill gauge gives size*300. Item commands keep the result they carry.
	 */
	private void setCommandResult(ArrayList<DataCommand> commandList) {
		boolean isCoop = false;
		int size = commandList.size();
		float coopVal = 1f;
		
		if(size > 1) isCoop = true;
		if(size == 2) coopVal = 1.7f;
		else if(size == 3) coopVal = 2.3f;
		else if(size == 4) coopVal = 2.8f;
		
		for(int i = 0; i < commandList.size(); i++) {
			DataCommand comm = commandList.get(i);
			DataUnit userUnit = view.getUnit(comm.userKind, comm.userIdx);
			DataUnit targetUnit = view.getUnit(comm.targetKind, comm.targetIdx);
			
			if(comm.kind == 1) {
				comm.result = getDamage(userUnit, targetUnit, coopVal);
			}
			else if(comm.kind == 2) {
				if(isCoop) comm.result = 2;
				else comm.result =  1;
			}
			else if(comm.kind == 3) {
				comm.result = targetUnit.maxHp * size / 4;// コマンド回復の補正
			}
			else if(comm.kind == 4) {
				comm.result = size * 300;
			}
			else if(comm.kind == 5) {//特技
				comm.result = getDamage(userUnit, targetUnit, coopVal * 2.4f);
			}
		}
	}
	
	/**
	 * Turns commands into per-unit action queues. Each command adds an approach move (kind 6, only
	 * if the user is alive), the effect action, and a kind 7 return to its cell. After a win,
	 * non-item commands are removed, and an empty list does nothing. The list passed in is cleared
	 * at the end.
	 */
	void createUnitAction(ArrayList<DataCommand> commandList) {
		if(isWinEnd) {
			for(int i = 0; i < commandList.size(); i++) {
				DataCommand comm = commandList.get(i);
				
				if(comm.kind <= 100) {
					commandList.remove(i);
					i--;
				}
			}
			
			if(commandList.size() <= 0) return;
		}
		
		isBattleAction = true;
		
		boolean isCoop = false;
		int size = commandList.size();

		if(size > 1) isCoop = true;
		// turnEnd runs when the unit holding the action with this idx empties its queue.
		mLastActionIdx = size -1;
		
		for(int i = 0; i < commandList.size(); i++) {
			boolean isLeader = false;
			
			if(isCoop && i == 0) isLeader = true;

			DataCommand comm = commandList.get(i);
			int userKind = comm.userKind;
			int userIdx = comm.userIdx;
			DataUnit userUnit = view.getUnit(userKind, userIdx);
			int kind = comm.kind;
			int targetKind = comm.targetKind;
			int targetIdx = comm.targetIdx;
			int result = comm.result;
			
			// The command window is set once per group, from its first command.
			if(i == 0) setCmdWindow(kind, size);	//描画処理
			
			ArrayList<DataAction> actionList = userUnit.actionList;
			
			//突進
			if(!userUnit.isDeath) {//生きてる時だけ動かす
				DataAction resAction = new DataAction();
				
				resAction.idx = i;
				resAction.isCoop = isCoop;
				resAction.kind = 6;
				resAction.maxCount = 15;
				
				int resTargetKind = targetKind;
				int resTargetIdx = targetIdx;
				
				// The approach goes to 105 units beside the chosen unit: left of it for a
				// player-side unit, right of it otherwise. Cooperative, same-side, special and
				// item actions choose the user itself, so the user only steps out in place.
				if(isCoop || userKind == targetKind || kind == 5 || comm.kind > 100) {
					resTargetKind = userKind;
					resTargetIdx = userIdx;
				}
				
				resAction.targetKind = resTargetKind;
				resAction.targetIdx = resTargetIdx;
				
				actionList.add(resAction);
			}
		
			DataAction action = new DataAction();
			
			action.idx = i;
			action.isCoop = isCoop;
			action.maxCount = 16;
			action.targetKind = targetKind;
			action.targetIdx = targetIdx;
			
			if(kind == 1) {
				//通常攻撃
				action.kind = 1;
				action.motionKind = 1;
				action.result = result;
			}
			else if(kind == 2) {
				//防御
				action.kind = 2;
				action.motionKind = 2;
				action.result = result;
			}
			else if(kind == 3) {
				//回復
				action.kind = 3;
				action.motionKind = 2;
				action.result = result;
			}			
			else if(kind == 4) {
				//必殺ゲージ上昇
				action.kind = 4;
				action.motionKind = 2;	
				action.result = result;
			}
			else if(kind == 5) {				
				//特技
				action.kind = 5;
				action.motionKind = 1;	
				action.result = result;
			}
			
			//アイテムの処理
			if(kind > 100) {
				
				action.kind = kind;
				action.motionKind = 2;	
				action.result = result;
				action.maxCount = 37;
				
				int itemKind = comm.kind - 100;//アイテム番号に
				
				setScreenColor(0, 100, Color.BLACK, 200);
				
				//アイテムのポイントの追加
				if(itemKind == 2 || itemKind == 4
						|| itemKind == 6 || itemKind == 8
						|| itemKind == 10 || itemKind == 12
						|| itemKind == 14 || itemKind == 15
						|| itemKind == 16 || itemKind == 18) {
					
					userUnit.mvpItem += view.activity.itemPointS;
					
					setScreenShrink(targetKind, 80);
				}
				else {
					userUnit.mvpItem += view.activity.itemPointW;
				}				
			}
			
			//合体の先頭の処理
			if(isLeader) {
				view.sound.playSE(8);	//合体効果音

				if(size == 2) {
					setScreenColor(0, 100, Color.BLACK, 200);
				}
				else if(size == 3) {
					coopBackState = 1;	//背景演出のステート
				}
				else if(size == 4) {
					coopBackState = 2;	//背景演出のステート
				}
			}
			
			actionList.add(action);
		
			//アクション終了
			DataAction endAction = new DataAction();
			
			endAction.idx = i;
			endAction.isCoop = isCoop;
			endAction.kind = 7;
			// maxCount 0 makes the end action finish on its first tick, right after it starts the
			// return move.
			endAction.maxCount = 0;
			
			actionList.add(endAction);

			userUnit.isAction = true;
		}
		
		commandList.clear();
	}
	
	/**
	 * Steps the head action of a unit's queue by one tick. count is the value before this tick's
	 * increment, so count 0 starts the motion, move or return. Later counts fire sounds, effects
	 * and results at fixed ticks: attacks hit at 10, shield, heal and gauge land at 13, coop
	 * flashes at 14, and specials hit at 15.
	 */
	private void upDateUnitAction(DataUnit unit) {
		LibSound sound = view.sound;
		ArrayList<DataAction> actionList = unit.actionList;
		
		if(actionList.size() > 0) {
			DataAction action = actionList.get(0);
			
			int kind = action.kind;
			int targetKind = action.targetKind;
			int targetIdx = action.targetIdx;
			int result = action.result;
			
			DataUnit targetUnit = view.getUnit(targetKind, targetIdx);
			
			int count = action.count;

			action.count++;

			if(count == 0) {	//カウント０にモーションセットする
				switch(kind) {
				
				case 6: {	//移動
					float x = targetUnit.x;
					float y = targetUnit.y;
					
					if(targetKind == 0) {
						// Example: a solo attack on an enemy at x 500 runs to x 605.
						x -= 105;
					}
					else {
						x += 105;
					}
					
					setUnitMove(unit, x, y);
				}
				break;
				
				case 7: {	//元のセルに戻る
					setCellMove(unit);
				}
				break;
				
				default:
					unit.setMotion(action.motionKind);
					break;
				}
			}
			
			//総合エフェクト
			switch(kind) {
			case 1:	//通常攻撃
				if(count == 10) {
					if(action.idx == 0) sound.playSE(3);
					
					setEffect(1, unit, targetUnit);
					setDamage(unit, targetUnit, result);
				} else if(count == 14 && action.idx == 0 && action.isCoop) {
					sound.playSE(9);

					if(coopBackState == 0) {
						setScreenColor(1, 30, Color.RED, 50);
					}
					else {
						setScreenColor(1, 30, Color.RED, 100);
					}

					setScreenShake(targetUnit.kind, 5f);
					setEffect(2, unit, targetUnit);
				}
				break;
			case 2:	//防御
				if(count == 10) {
					if(action.idx == 0) sound.playSE(4);
					
					setEffect(3, unit, targetUnit);
				} else if(count == 13 && !targetUnit.isDeath) {
					// The shield adds the result (1 alone, 2 in a group) and is capped at 2.
					int res = targetUnit.shield + result;
					if(res < 2) targetUnit.shield = res;	//防御効果は最大２
					else targetUnit.shield = 2;
					
					// mvpSupport counts only acts aimed at a unit with a different idx.
					if(unit.idx != targetUnit.idx) unit.mvpSupport++;	//サポートした回数＋
				} else if(count == 14 && action.idx == 0 && action.isCoop) {
					if(coopBackState == 0) {
						setScreenColor(1, 30, Color.BLUE, 50);
					}
					else {
						setScreenColor(1, 30, Color.BLUE, 100);
					}
				}
				break;
			case 3:	//回復
				if(count == 10) {
					if(action.idx == 0) sound.playSE(5);
					
					setEffect(4, unit, targetUnit);
				} else if(count == 13 && !targetUnit.isDeath) {
					setDamage(unit, targetUnit, result);
					
					if(unit.idx != targetUnit.idx) unit.mvpSupport++;	//サポートした回数＋
				} else if(count == 14 && action.idx == 0 && action.isCoop) {
					if(coopBackState == 0) {
						setScreenColor(1, 30, Color.rgb(255, 192, 203), 50);
					}else {
						setScreenColor(1, 30, Color.rgb(255, 192, 203), 100);
					}
				}
				break;
			case 4:	//必殺ゲージ上昇
				if(count == 10) {
					if(action.idx == 0) sound.playSE(6);
					
					setEffect(5, unit, targetUnit);
				} else if(count == 13 && !targetUnit.isDeath) {
					float res = targetUnit.sklVal + result;
					if(res > 1000) res = 1000;
					
					targetUnit.sklVal = res;	//必殺ゲージ上昇
					targetUnit.sklGauge.setNum(res);
					setGaugeCount(targetUnit);
					
					if(unit.idx != targetUnit.idx) unit.mvpSupport++;	//サポートした回数＋
				} else if(count == 14 && action.idx == 0 && action.isCoop) {
					if(coopBackState == 0) {
						setScreenColor(1, 30, Color.rgb(255, 200, 0), 50);
					}
					else {
						setScreenColor(1, 30, Color.rgb(255, 200, 0), 100);
					}
				}
				break;
			case 5:	//特技
				// Cooperative specials start the leader's effect at tick 0; solo specials start
				// theirs at tick 5.
				if(count == 0 && action.idx == 0 && action.isCoop) {
					sound.playBigSE(10);
					
					setEffect(7, unit, targetUnit);
				} else if(count == 5 && !action.isCoop) {
					sound.playSE(7);
					
					setEffect(6, unit, targetUnit);
				} else if(count == 12 && action.idx == 0 && action.isCoop) {
					if(coopBackState == 0) {
						setScreenColor(1, 30, Color.RED, 80);
					}
					else {
						setScreenColor(1, 30, Color.RED, 120);
					}
				} else if(count == 15) {
					if(action.idx == 0) sound.playBigSE(11);
					
					setScreenShake(targetUnit.kind, 15f);
					setEffect(8, unit, targetUnit);
					
					setDamage(unit, targetUnit, result);
				}
				break;				
			}

			//アイテムの処理
			if(kind > 100) {
				doItemAction(unit, action, count);
			}
			
			// When the unit's last action ends, it may pick commands again. If it held the group's
			// final idx, the turn ends, and on the host an enemy finisher lets the enemy AI react.
			if(count >= action.maxCount) {
				//このアクションの攻撃順を格納
				int myIdx = action.idx;

				actionList.remove(0);
				
				//自分のアクション全て終わった時の処理
				if(actionList.size() == 0) {
					unit.isAction = false;
					unit.isCommandSelect = false;	//コマンド終了
					
					if(myIdx == mLastActionIdx) {
						turnEnd();
						
						if(view.isHost() && unit.kind == 1) turnEndEnemy(unit);	//ホストなら敵AIの継続実行
					}
				}
			}
		}
	}

	/**
	 * Per-tick item script, keyed by kind minus 100; effects fire at ticks 15 to 35 within the
	 * 37-tick action. Kinds 1, 3, 5, 7, 9, 11, 13 and 17 act on targetUnit alone; the rest act on
	 * every unit in the target side list.
	 */
	private void doItemAction(DataUnit userUnit, DataAction action, int actCount) {	//アイテムごとの演出と効果
		int targetKind = action.targetKind;
		int targetIdx = action.targetIdx;
		DataUnit targetUnit = view.getUnit(targetKind, targetIdx);
		ArrayList<DataUnit> targetUnitList = view.getUnitList(targetKind);
		LibSound sound = view.sound;
		int itemKind = action.kind - 100;
		
		// Tick 5 shows the item icon speech, whatever the kind.
		if(actCount == 5) {
			view.itemBox.setItemIconTalk(userUnit, itemKind);
		}
		
		switch(itemKind) {
		case 1:
			if(actCount == 15) {
				sound.playSE(5);
				
				setEffect(101, userUnit, targetUnit);
				setScreenColor(1, 30, Color.rgb(255, 192, 203), 50);
			} 
			else if(actCount == 20) {
				// Example: maxHp 800 heals 200.
				setDamage(userUnit, targetUnit, targetUnit.maxHp / 4);//四分の１のHP回復
			}
			
			break;
		case 2:
			if(actCount == 15) {
				itemBackCount = 20;
				
				sound.playBigSE(16);
				
				setEffect(102, userUnit, targetUnit);
				setScreenColor(1, 30, Color.rgb(255, 192, 203), 80);
			}
			else if(actCount == 25) {
				sound.playBigSE(5);
				
				for(DataUnit unit : targetUnitList) {
					setEffect(101, userUnit, unit);
				}				
			}
			else if(actCount == 30) {
				for(DataUnit unit : targetUnitList) {
					// Healing by maxHp fills HP, since changeHp caps at maxHp.
					setDamage(userUnit, unit, unit.maxHp);
				}
			}
			
			break;
		case 3:
			if(actCount == 15) {
				sound.playSE(6);
				setEffect(103, userUnit, targetUnit);					
				setScreenColor(1, 30, Color.rgb(255, 200, 0), 50);
			}
			else if(actCount == 20) {
				// Adds 300 to the action gauge, capped at 1000, then rebases so the next gauge
				// update keeps it.
				float res = targetUnit.actVal + 300;	//行動ゲージ上昇
				if(res > 1000) res = 1000;
				
				targetUnit.actVal = res;
				targetUnit.actGauge.setNum(res);
				
				setGaugeCount(targetUnit);
			}
			
			break;
		case 4:
			if(actCount == 15) {
				itemBackCount = 20;
				sound.playBigSE(16);
				setEffect(104, userUnit, targetUnit);
				setScreenColor(1, 30, Color.rgb(255, 200, 0), 80);
			}
			else if(actCount == 25) {
				sound.playBigSE(6);
				
				for(DataUnit unit : targetUnitList) {
					setEffect(103, userUnit, unit);
				}				
			}
			else if(actCount == 30) {
				for(DataUnit unit : targetUnitList) {
					// The whole side's gauge speed is multiplied by 2.2.
					unit.actSpdUp = 1;	//行動ゲージの速度アップ
					unit.actValPlus *= 2.2f;
				}		
			}
			
			break;
		case 5:
			if(actCount == 15) {
				sound.playSE(6);
				
				setEffect(105, userUnit, targetUnit);
				setScreenColor(1, 30, Color.rgb(255, 200, 0), 50);
			}
			else if(actCount == 20) {
				float res = targetUnit.sklVal + 300;	//必殺ゲージ上昇
				if(res >= 1000) res = 1000;
				
				targetUnit.sklVal = res;
				targetUnit.sklGauge.setNum(res);
				
				setGaugeCount(targetUnit);
			}
			
			break;
		case 6:
			if(actCount == 15) {
				itemBackCount = 20;
				
				sound.playBigSE(16);
				
				setEffect(106, userUnit, targetUnit);
				setScreenColor(1, 30, Color.rgb(255, 200, 0), 80);
			}
			else if(actCount == 25) {
				sound.playBigSE(6);
				
				for(DataUnit unit : targetUnitList) {
					setEffect(105, userUnit, unit);
				}				
			}
			else if(actCount == 30) {
				for(DataUnit unit : targetUnitList) {
					unit.sklVal = 1000f;	//必殺ゲージを1000に
					unit.sklGauge.setNum(1000f);
					
					setGaugeCount(unit);
				}
			}
			
			break;
		case 7:
			if(actCount == 15) {
				sound.playBigSE(12);
				
				setEffect(107, userUnit, targetUnit);
				setScreenColor(1, 30, Color.YELLOW, 50);
			}
			else if(actCount == 25) {
				sound.playBigSE(11);
				
				setEffect(8, userUnit, targetUnit);
				// Negative value is damage: maxHp 1000 gives -200 before shields. Shake kind 3 is
				// vertical.
				setDamage(userUnit, targetUnit, -(int)(targetUnit.maxHp * 0.2f));
				setScreenColor(1, 30, Color.RED, 50);
				setScreenShake(3, 5f);
			}
			
			break;
		case 8:
			if(actCount == 15) {
				itemBackCount = 20;
				sound.playBigSE(12);
				setEffect(108, userUnit, targetUnit);
				setScreenColor(1, 30, Color.YELLOW, 80);
			}
			else if(actCount == 25) {
				sound.playBigSE(12);
				
				for(DataUnit unit : targetUnitList) {
					setEffect(107, userUnit, unit);
				}				
			}
			else if(actCount == 35) {
				sound.playBigSE(11);
				
				for(DataUnit unit : targetUnitList) {
					setEffect(8, userUnit, unit);
					setDamage(userUnit, unit, -(int)(unit.maxHp * 0.4f));
				}
				
				setScreenColor(1, 30, Color.RED, 80);
				setScreenShake(3, 10f);
			}
			
			break;
		case 9:
			// Runs on every tick of this action and clears the user's single revive.
			userUnit.haveRevive = false;

			if(actCount == 15) {
				sound.playSE(5);
				
				setEffect(109, userUnit, targetUnit);
				setScreenColor(1, 30, Color.WHITE, 50);
			}
			else if(actCount == 20) {
				// A dead target returns with a quarter of maxHp only if action.result is 1 and it
				// is connected. isDeath is cleared first because setDamage ignores settled dead
				// units. A living target instead gets revive 1 with that result, which turnEnd
				// applies if it is dead then.
				if(targetUnit.isDeath) {
					if(action.result == 1 && !targetUnit.isDisconnect) {
						targetUnit.isDeath = false;						
						
						setDmgLabelReviveResult(targetUnit, 1);
						
						setDamage(userUnit, targetUnit, targetUnit.maxHp / 4);
					}
					else setDmgLabelReviveResult(targetUnit, 0);
				}
				else if(targetUnit.revive != 2){//死んでなくて大復活もしてないなら
					targetUnit.revive = 1;
					targetUnit.reviveResult = action.result;
				}
			}	
			break;
		case 10:
			// Runs on every tick of this action and clears the user's group revive.
			userUnit.haveRevive2 = false;

			if(actCount == 15) {
				itemBackCount = 20;
				
				sound.playBigSE(16);
				
				setEffect(102, userUnit, targetUnit);
				setScreenColor(1, 30, Color.WHITE, 80);
			}
			else if(actCount == 25) {
				sound.playBigSE(5);
				
				for(DataUnit unit : targetUnitList) {
					setEffect(110, userUnit, unit);
				}
			}
			else if(actCount == 30) {
				// Dead connected units return at full HP. Living units get revive 2, a full revive
				// held for turnEnd, which also stops a later item 9 from overwriting it.
				for(DataUnit unit : targetUnitList) {
					if(unit.isDeath) {
						if(!unit.isDisconnect) {
							unit.isDeath = false;
							
							setDmgLabelReviveResult(unit, 1);
							
							setDamage(userUnit, unit, unit.maxHp);
						}
						else setDmgLabelReviveResult(unit, 0);
					}
					else {//復活済みに
						unit.revive = 2;
					}
				}
				
				Log.d("テスト", "蘇生発動！！！！！");
			}
			
			break;
		case 11:
			if(actCount == 15) {
				sound.playBigSE(13);
				setEffect(111, userUnit, targetUnit);
				setScreenColor(1, 30, Color.BLACK, 50);
			}
			else if(actCount == 20) {
				// Single dark lasts darkCount 5 and is not applied over dark 2.
				if(targetUnit.dark != 2) {
					targetUnit.darkCount = 5;
					targetUnit.dark = 1;
				}
			}
			
			break;
		case 12:
			if(actCount == 15) {
				itemBackCount = 20;
				sound.playBigSE(13);
				setEffect(112, userUnit, targetUnit);
				setScreenColor(1, 30, Color.BLACK, 80);
			}
			else if(actCount == 25) {
				sound.playBigSE(13);
				
				for(DataUnit unit : targetUnitList) {
					setEffect(111, userUnit, unit);
				}				
			}
			else if(actCount == 30) {
				for(DataUnit unit : targetUnitList) {
					unit.dark = 2;
				}
			}
			
			break;
		case 13:
			if(actCount == 15) {
				sound.playBigSE(13);
				setEffect(113, userUnit, targetUnit);
				setScreenColor(1, 30, Color.rgb(220, 30, 220), 50);
			}
			else if(actCount == 20) {
				// Single poison (5 ticks) is not applied over poison 2; poisonUser is credited
				// with the poison damage.
				if(targetUnit.poison != 2) {
					targetUnit.poisonCount = 5;
					targetUnit.poisonUser = userUnit;
					targetUnit.poison = 1;
				}
			}
			
			break;
		case 14:
			if(actCount == 15) {
				itemBackCount = 20;
				sound.playBigSE(13);
				setEffect(114, userUnit, targetUnit);
				setScreenColor(1, 30, Color.rgb(220, 30, 220), 80);
			}
			else if(actCount == 25) {
				sound.playBigSE(13);
				
				for(DataUnit unit : targetUnitList) {
					setEffect(113, userUnit, unit);
				}				
			}
			else if(actCount == 30) {
				for(DataUnit unit : targetUnitList) {
					unit.poisonCount = 5;
					unit.poisonUser = userUnit;
					unit.poison = 2;
				}
			}
			
			break;
		case 15:
			if(actCount == 15) {
				itemBackCount = 20;
				
				sound.playBigSE(8);
				setEffect(115, userUnit, targetUnit);
				setScreenColor(1, 30, Color.RED, 80);
			}
			else if(actCount == 20) {
				sound.playBigSE(13);
				
				for(DataUnit unit : targetUnitList) {
					// change marks weakened units, so the 0.7 scaling happens once per unit.
					// Example: hp 500 and maxHp 800 become 350 and 560, each at least 1. Dead
					// units keep their HP but lose stats.
					if(unit.change == 0) {
						unit.change = 1;
						
						if(!unit.isDeath) {
							float maxHp = unit.maxHp;
							float hp = unit.hp;							
							maxHp = maxHp * 0.7f;
							hp = hp * 0.7f;
							if(hp < 1) hp = 1;
							if(maxHp < 1) maxHp = 1;
							unit.maxHp = (int)maxHp;
							unit.hp = (int)hp;
							
							unit.hpGauge.maxNum = (int)maxHp;
							unit.hpGauge.setNumHpGauge((int)hp);
						}
						
						unit.atk *= 0.7f;
						unit.def *= 0.7f;
						unit.agi *= 0.7f;
						unit.actValPlus *= 0.7f;
					}
				}
				
				upDateStatusScreen();
			}
			
			break;
		case 16:
			if(actCount == 15) {
				itemBackCount = 20;
				
				sound.playBigSE(16);
				setEffect(102, userUnit, targetUnit);
				setScreenColor(1, 30, Color.WHITE, 80);
			}
			else if(actCount == 25) {
				sound.playBigSE(6);
				sound.playBigSE(5);
				
				for(DataUnit unit : targetUnitList) {
					setEffect(116, userUnit, unit);
				}				
			}
			else if(actCount == 30) {
				for(DataUnit unit : targetUnitList) {
					// Clears poison and dark, fills HP, and sets both gauges to 1000 with rebased
					// offsets.
					unit.poison = 0;
					unit.dark = 0;
					setDamage(userUnit, unit, unit.maxHp);// HPを全回復
					unit.actVal = 1000;	//行動ゲージを1000に
					unit.actGauge.setNum(1000);
					unit.sklVal = 1000;	//必殺ゲージを1000に
					unit.sklGauge.setNum(1000);
					
					setGaugeCount(unit);
				}
			}
			
			break;
		case 17:
			if(actCount == 15) {
				sound.playBigSE(19);
				setEffect(117, userUnit, targetUnit);
				setScreenColor(1, 30, Color.RED, 50);
			}
			else if(actCount == 20) {
				// Single rage is not applied over rat 2.
				if(targetUnit.rat != 2) targetUnit.rat = 1;
			}
			
			break;
		case 18:
			if(actCount == 15) {
				itemBackCount = 20;
				
				sound.playBigSE(16);
				setEffect(102, userUnit, targetUnit);
				setScreenColor(1, 30, Color.RED, 80);
			}
			else if(actCount == 25) {
				sound.playBigSE(19);
				
				for(DataUnit unit : targetUnitList) {
					setEffect(117, userUnit, unit);
				}				
			}
			else if(actCount == 30) {
				for(DataUnit unit : targetUnitList) {
					unit.rat = 2;
				}
			}
			
			break;
		
		}
	}
	
	/**
	 * Closes a turn after the group's final action. Each poisoned unit takes a tick. Pending
	 * revives then run: revive 1 brings back a connected dead unit at quarter HP if reviveResult
	 * is 1, and revive 2 at full HP. Then checkGameEnd runs, and mIsBattleStop pauses the
	 * scheduler until other players finish.
	 */
	private void turnEnd() {
		isCmdWindow = false;
		coopBackState = 0;
		
		for(DataUnit unit : allUnitList) {
			if(unit.poison != 0) {//毒
				upDatePoison(unit);
			}

			int revive = unit.revive;
			
			if(unit.isDeath && revive != 0) {
				view.sound.playSE(5);
				
				if(revive == 1) {
					setEffect(109, unit, unit);
					
					if(unit.reviveResult == 1 && !unit.isDisconnect) {
						unit.isDeath = false;
						
						setDmgLabelReviveResult(unit, 1);
						
						setDamage(unit, unit, unit.maxHp / 4);
					}
					else setDmgLabelReviveResult(unit, 0);
				}
				else if(revive == 2) {
					setEffect(110, unit, unit);
					
					if(!unit.isDisconnect) {
						unit.isDeath = false;						
						
						setDmgLabelReviveResult(unit, 1);
						
						setDamage(unit, unit, unit.maxHp);
					}
					else setDmgLabelReviveResult(unit, 0);
				}
				
				// Cleared only when used on a dead unit, so a revive armed on a living unit waits
				// for a later turn.
				unit.revive = 0;
			}
		}
		
		//ターン終了時に勝敗のチェック
		checkGameEnd();
		
		mIsBattleStop = true;	//他プレイヤーのアクション終了を待つ
		isBattleAction = false;
		
		upDateReviveWindow();
	}
	
	/**
	 * Runs on the host after an enemy closes a turn. With no order active, it rolls whether to
	 * give one, then picks a living leader in up to four random tries. A command is then drawn: 0
	 * to 2 attack on a random row, 3 defend, 4 skill gauge, 5 item, and 6 to 8 heal when allowed.
	 */
	private void turnEndEnemy(DataUnit lastUnit) {		
		if(mEnemyAiState == AI_STATE_NOT) {
			Random r = new Random();
			float setting = view.activity.gameSetting * 0.5f;
			float res = 50 + setting;//難易度０で５０
			
			// Chance is 50 + gameSetting*0.5 percent: gameSetting 20 gives res 60, and a roll of 1
			// to 100 above 60 skips the order.
			if(res < r.nextInt(100) + 1) return;	//確率でオーダーを出さない
			
			mEnemyAiLeaderIdx = -1;
			
			//リーダーを決める
			for(int i = 0; i < 4; i++) {
				int res2 = r.nextInt(4);
				
				if(!enemyList.get(res2).isDeath) {
					mEnemyAiLeaderIdx = res2;
					
					break;
				}
			}
			
			if(mEnemyAiLeaderIdx == -1)return;
			
			mEnemyAiState = AI_STATE_READY;
			mEnemyAiCount = 0;
			
			for(DataUnit unit : enemyList) {
				unit.isEnemyAiOrder = false;
			}
			
			DataUnit leaderUnit = enemyList.get(mEnemyAiLeaderIdx);
			leaderUnit.isEnemyAiOrder = true;

			int kind = r.nextInt(6);
			
			// Heal becomes possible only if the leader has heals left and at least two living
			// allies below 80% HP do too; then it takes 3 of the 9 values.
			if(leaderUnit.healNum < 3) {//回復が必要な仲間が多ければ回復も候補に
				int healCount = 0;
				
				for(DataUnit unit : enemyList) {
					if(!unit.isDeath && unit.healNum < 3 && unit.hp < unit.maxHp * 0.8f) healCount++;
				}
				
				if(healCount >= 2) kind = r.nextInt(9);
			}
			
			switch(kind) {
			case 0: 
			case 1:
			case 2:	mEnemyAiCmdKind = 1;
					
					mEnemyAiAtkPositionKind = r.nextInt(2);//攻撃の指定位置 0前列1後列
					
					break;
					
			case 3:	mEnemyAiCmdKind = 2; break;
			case 4:	mEnemyAiCmdKind = 4; break;
			case 5:	mEnemyAiCmdKind = 100; break;
			case 6:
			case 7:
			case 8:	mEnemyAiCmdKind = 3; break;
			}
			
			//アイテム使用の確率
			res = 10 + setting;//難易度０で１０
			
			if(res >= r.nextInt(100) + 1) {
				mEnemyAiCmdKind = 100;
			}
			
			if(mEnemyAiCmdKind == 100) {
				// A leader with no items falls back to an attack order.
				if(leaderUnit.itemNumList.size() > 0) {
					view.chatBox.setTalk(leaderUnit, 3, 15);
					
				}
				else {
					mEnemyAiCmdKind = 1;
					mEnemyAiAtkPositionKind = r.nextInt(2);//攻撃の指定位置 0前列1後列
					
					view.chatBox.setTalk(leaderUnit, 1, 0);
					
				}
			}
			else {
				view.chatBox.setTalk(leaderUnit, 1, 0);
			}
		}
		else if(mEnemyAiState == AI_STATE_DO) {//既に選択指示が出ているなら
			if(lastUnit.isEnemyAiOrder) {
				for(DataUnit unit : enemyList) {
					if(unit.isEnemyAiOrder) view.chatBox.setTalk(unit, 2, 10);
				}

				mEnemyAiState = AI_STATE_NOT;
			}
		}
		else if(mEnemyAiState == AI_STATE_ITEM) {//アイテムを選択した時
			if(lastUnit.isEnemyAiOrder) {
				for(DataUnit unit : enemyList) {
					if(unit.idx != lastUnit.idx) view.chatBox.setTalk(unit, 4, 6);
				}
				
				view.chatBox.setTalk(lastUnit, 4, 7);
				
				mEnemyAiState = AI_STATE_NOT;
			}
		}
	}
	
	/**
	 * Advances the current order on the host. READY speaks at ticks 40, 80 and 120 and recruits
	 * living allies; defend, heal and gauge orders recruit only allies that isCpuUseCmd accepts,
	 * and cancel if none qualify. WAIT holds until every living ordered unit has a full gauge,
	 * then fixes the attack target. CANCEL waits for tick 120, then resets.
	 */
	private void upDateEnemyAi() {//敵CPUのオーダー進行、スピーチバルーンを出す
		if(mEnemyAiState == AI_STATE_NOT) return;
		
		DataUnit leaderUnit = enemyList.get(mEnemyAiLeaderIdx);	//オーダーを出すユニット
		int count = mEnemyAiCount;
		
		mEnemyAiCount++;
		
		if(mEnemyAiState == AI_STATE_READY) {	//オーダー出す→発動待機
			// If the leader dies before the order is given, it is cancelled.
			if(leaderUnit.isDeath) {//リーダーが死んだ時
				view.chatBox.setTalk(leaderUnit, 0, 11);
				
				mEnemyAiState = AI_STATE_CANCEL;
				
				return;
			}
			
			switch(mEnemyAiCmdKind) {
			case 1:
				if(count == 40) {
					view.chatBox.setTalk(leaderUnit, 1, 11);
				}
				else if(count == 80) {
					if(mEnemyAiAtkPositionKind == 0) {
						view.chatBox.setTalk(leaderUnit, 1, 18);
					}
					else view.chatBox.setTalk(leaderUnit, 1, 19);
				}
				else if(count == 120) {
				
					for(DataUnit unit : enemyList) {
						if(!unit.isDeath && unit.idx != leaderUnit.idx) {
							// Every living ally joins an attack order without a check.
							unit.isEnemyAiOrder = true;//攻撃役に入れる
							view.chatBox.setTalk(unit, 2, 2);
						}
					}
					
					mEnemyAiState = AI_STATE_WAIT;
				}
				
				break;
			case 2:
				if(count == 40) {
					view.chatBox.setTalk(leaderUnit, 1, 16);
				}
				else if(count == 80) {
					int okCount = 0;
					
					for(DataUnit unit : enemyList) {
						if(!unit.isDeath && unit.idx != leaderUnit.idx) {
							if(isCpuUseCmd(unit, 2)) {
								okCount++;
								unit.isEnemyAiOrder = true;
								view.chatBox.setTalk(unit, 2, 2);
							}
							else view.chatBox.setTalk(unit, 2, 3);//出来ない
						}
					}
					
					if(okCount > 0) mEnemyAiState = AI_STATE_WAIT;
					else {
						mEnemyAiState = AI_STATE_CANCEL;
					}
				}
				
				break;					
			case 3:
				if(count == 40) {
					view.chatBox.setTalk(leaderUnit, 1, 1);
				}
				else if(count == 80) {
					int okCount = 0;
					
					for(DataUnit unit : enemyList) {
						if(!unit.isDeath && unit.idx != leaderUnit.idx) {
							if(isCpuUseCmd(unit, 3)) {
								okCount++;
								unit.isEnemyAiOrder = true;
								view.chatBox.setTalk(unit, 2, 2);
							}
							else view.chatBox.setTalk(unit, 2, 3);//出来ない
						}
					}
					
					if(okCount > 0) mEnemyAiState = AI_STATE_WAIT;
					else {
						mEnemyAiState = AI_STATE_CANCEL;
					}
				}
					
				break;	
			case 4:
				if(count == 40) {
					view.chatBox.setTalk(leaderUnit, 1, 6);
				}
				else if(count == 80) {
					int okCount = 0;
					
					for(DataUnit unit : enemyList) {
						if(!unit.isDeath && unit.idx != leaderUnit.idx) {
							if(isCpuUseCmd(unit, 4)) {
								okCount++;
								unit.isEnemyAiOrder = true;
								view.chatBox.setTalk(unit, 2, 2);
							}
							else view.chatBox.setTalk(unit, 2, 3);//出来ない
						}
					}
					
					if(okCount > 0) mEnemyAiState = AI_STATE_WAIT;
					else {
						mEnemyAiState = AI_STATE_CANCEL;
					}
				}
				
				break;	
			case 100:
				if(count == 40) {
					view.chatBox.setTalk(leaderUnit, 5, 15);
				}
				else if(count == 80) {
					// For an item order, allies answer with one of two random lines before the
					// item is chosen at tick 120.
					Random r = new Random();
					
					for(DataUnit unit : enemyList) {
						if(unit.idx != leaderUnit.idx) {
							if(r.nextInt(2) == 0) view.chatBox.setTalk(unit, 6, 1);
							else view.chatBox.setTalk(unit, 1, 22);
						}
					}
				}
				else if(count == 120) {
					//アイテム選択に移行
					createEnemyItemCmd(leaderUnit);
					
					mEnemyAiState = AI_STATE_ITEM;
				}
				
				break;
			}
			
		} else if(mEnemyAiState == AI_STATE_WAIT) {
			// upDateCpuAI returns for ordered enemies during WAIT, so their full gauges are held
			// until all are ready.
			for(DataUnit unit : enemyList) {
				if(!unit.isDeath && unit.actVal < 1000f && unit.isEnemyAiOrder) {
					return;
				}
			}
			
			if(mEnemyAiCmdKind == 1) {
				//攻撃対象
				if(mEnemyAiAtkPositionKind == 0) {//前列優先→小さいセルIndex
					int cellIdx = 16;
					
					for(DataUnit unit : playerList) {
						int res = unit.cellIdx + (getCellKind(unit) == 1 ? 0 : 8);
						if(!unit.isDeath && cellIdx > res) {
							cellIdx = res;//一番位置の低いセル
							mEnemyAiAtkTargetIdx = unit.idx;
						}
					}
				}
				else {
					int cellIdx = -1;
					
					for(DataUnit unit : playerList) {
						int res = unit.cellIdx + (getCellKind(unit) == 1 ? 0 : 8);
						if(!unit.isDeath && cellIdx < res) {
							cellIdx = res;//一番位置の高いセル
							mEnemyAiAtkTargetIdx = unit.idx;
						}
					}
				}
			}
				
			mEnemyAiState = AI_STATE_DO;
			
		} else if(mEnemyAiState == AI_STATE_CANCEL) {
			if(count == 120) {//少し待つ
				view.chatBox.setTalk(leaderUnit, 6, 6);

				mEnemyAiState = AI_STATE_NOT;
			}
		}
		
	}
	
	/**
	 * Builds the command an ordered enemy owes. Attacks hit mEnemyAiAtkTargetIdx on the player
	 * side, and other kinds target the user itself; heal also uses one of its three heals.
	 * Attackers step forward and others step back before the command is queued.
	 */
	private void createAbsCmd(DataUnit unit, int kind) {	//オーダーされたコマンドを生成
		int userKind = unit.kind;
		int userIdx = unit.idx;
		int targetKind = unit.kind;
		int targetIdx = unit.idx;
		
		if(kind == 1) {	//攻撃なら
			targetIdx = mEnemyAiAtkTargetIdx;
			targetKind = 0;
		}
		else if(kind == 3) {
			unit.healNum++;
		}
		
		int res = getCellKind(unit);
		
		if(kind == 1) {
			if(res == 0) setCpuCellChange(unit, 1);
		}
		else if(res == 1) {
			setCpuCellChange(unit, 0);
		}
		
		createCommand(kind, userKind, userIdx, targetKind, targetIdx);		
	}
	
	/**
	 * Pops the leader's first item and aims it at the side itemBox chooses, using the leader's
	 * idx. Items other than revives swap a dead target for the last living unit of that side. Item
	 * 9 gets result 1 two times in three. The command goes to the front of commandList.
	 */
	private void createEnemyItemCmd(DataUnit leaderUnit) {	//アイテムコマンド
		if(leaderUnit.itemNumList.size() <= 0) {
			mEnemyAiState = AI_STATE_CANCEL;
			
			return;
		}
		
		Random r = new Random();
		
		int itemKind = leaderUnit.itemNumList.get(0);
		leaderUnit.itemNumList.remove(0);
		
		DataCommand comm = new DataCommand();
		
		comm.kind = itemKind + 100;
		comm.userKind = leaderUnit.kind;
		comm.userIdx = leaderUnit.idx;
		
		int targetKind = view.itemBox.getUseItemTargetKind(leaderUnit, itemKind);
		int targetIdx = leaderUnit.idx;
		DataUnit targetUnit = view.getUnit(targetKind, targetIdx);
		
		if(itemKind != 9 && itemKind != 10) {	//蘇生以外の場合
			if(targetUnit.isDeath) {	//ターゲットが死んでたら生きてるユニットに
				for(DataUnit unit : view.getUnitList(targetKind)) {
					if(!unit.isDeath) {
						targetIdx = unit.idx;
					}
				}
			}
		}
		
		comm.targetKind = targetKind;
		comm.targetIdx = targetIdx;
		
		if(itemKind == 9) {
			if(r.nextInt(3) != 0) {//３分の２で蘇生成功
				comm.result = 1;
			}
		}
		
		leaderUnit.isCommandSelect = true;
		
		commandList.add(0, comm);
	}
	
	/**
	 * Picks a command for a CPU unit or the auto-battling own unit, only when it is alive, its
	 * gauge is full, no command is pending, and after 20 waiting ticks. Ordered enemies follow the
	 * order. Otherwise a roll of six gives attack on 0 to 2 and defend, heal or skill gauge on 3,
	 * 4 or 5. A choice that isCpuUseCmd rejects makes no command, so the unit tries again on a
	 * later tick.
	 */
	private void upDateCpuAI(DataUnit unit) {//CPUのコマンド選択処理
		if(unit.isDeath || unit.actVal < 1000 || unit.isCommandSelect) return;
		
		if(unit.cpuAICmdSelectWaitCount < 20) {
			unit.cpuAICmdSelectWaitCount++;
			return;
		}
		
		if(unit.isMy && view.autoType != 4) {//自分のオートバトル
			cpuAiType(view.autoType, unit);
			
			return;
		} 
		
		if(unit.kind == 1 && unit.isEnemyAiOrder) {//敵CPUがオーダーを受けている場合
			if(mEnemyAiState == AI_STATE_WAIT) return;
			else if(mEnemyAiState == AI_STATE_DO) {
				createAbsCmd(unit, mEnemyAiCmdKind);
				
				return;
			}
		}
		
		Random r = new Random();

		boolean isCmd = true;
		int kind;
		int userKind = unit.kind;
		int userIdx = unit.idx;
		int targetKind;
		int targetIdx = r.nextInt(4);
		DataUnit targetUnit = view.getUnit(0, targetIdx);
		int nr = r.nextInt(6);
		
		if(nr == 0 || nr == 1 || nr == 2) {//攻撃
			if(userKind == 0) {
				targetKind = 1;
				targetUnit = view.getUnit(targetKind, targetIdx);
			}
			else targetKind = 0;
			
			// Up to five more random slots are tried for a living target; if all are dead, no
			// command is made this tick.
			if(targetUnit.isDeath) {//ターゲットが死んでたら生きてるユニットを探す
				isCmd = false;
				
				for(int i = 0; i < 5; i++) {
					targetIdx = r.nextInt(4);
					
					if(!view.getUnit(targetKind, targetIdx).isDeath) {
						isCmd = true;
						
						break;
					}
				}
			}

			// A full skill gauge turns the attack into a special.
			if(unit.sklVal >= 1000) kind = 5;
			else kind = 1;
		}
		else if(nr == 3) {//防御
			if(!isCpuUseCmd(unit, 2)) return;
			
			kind = 2;
			targetKind = unit.kind;
			targetIdx = unit.idx;
		}
		else if(nr == 4) {//回復
			if(!isCpuUseCmd(unit, 3)) return;
			
			unit.healNum++;
			
			// Only the own unit's remaining-heal label is refreshed.
			if(unit.isMy) {
				if(view.activity.JAPAN) healNumLabel.setTextCenter("あと " + (3 - unit.healNum) + "回", 557, 1140);
				else healNumLabel.setTextCenter((3 - unit.healNum) + " times remaining", 557, 1140);
			}
			
			kind = 3;
			targetKind = unit.kind;
			targetIdx = unit.idx;
		}
		else {//必殺ゲージ上昇
			if(!isCpuUseCmd(unit, 4)) return;
			
			kind = 4;
			targetKind = unit.kind;
			targetIdx = unit.idx;
		}
		
		if(isCmd) {
			int cellKind = getCellKind(unit);
			
			// Attacks move the unit to its front cell and other commands to its back cell before
			// queuing.
			if(kind == 1 || kind == 5) {// 攻撃系だったら前に出る
				if(cellKind == 0) setCpuCellChange(unit, 1);
			}
			else if(cellKind == 1) {
				setCpuCellChange(unit, 0);
			}
			
			createCommand(kind, userKind, userIdx, targetKind, targetIdx);
		}
	}
	
	
	//オートバトルの行動タイプ
	private void cpuAiType(int type, DataUnit unit) {
		// Auto battle for the own unit by view.autoType. Type 2 splits into thirds: defend self,
		// heal self, or attack. Type 3 picks an ally, avoiding itself for the first three tries,
		// and splits into quarters: defend, heal (if the ally's HP is at most 80% and the user has
		// heals left), skill gauge (if at most 800), or attack. Other types always attack. A
		// failed check returns without a command.
		Random r = new Random();
		
		int userKind = unit.kind;
		int userIdx = unit.idx;
		DataUnit targetUnit = unit;
		int kind = 0;

		switch(type) {
		case 2://防御と回復は自分に、それ以外は攻撃
			int res = r.nextInt(3);
			
			if(res == 0) {//防御
				if(!isCpuUseCmd(unit, 2)) return;
				kind = 2;
			}
			else if(res == 1) {//回復
				if(!isCpuUseCmd(unit, 3)) return;
				
				unit.healNum++;
				
				if(view.activity.JAPAN) healNumLabel.setTextCenter("あと " + (3 - unit.healNum) + "回", 557, 1140);
				else healNumLabel.setTextCenter((3 - unit.healNum) + " times remaining", 557, 1140);
				
				kind = 3;
			}
			
			break;
		case 3:	//味方を支援する
			targetUnit = view.getUnit(0, r.nextInt(4));
			
			for(int i = 0; i < 5; i++) {//ターゲット設定
				//相手が死んでたら
				if(targetUnit.isDeath) {
					targetUnit = view.getUnit(0, r.nextInt(4));
					
					continue;
				}
				
				if(i < 3 && targetUnit.isMy) {//自分以外を優先
					targetUnit = view.getUnit(0, r.nextInt(4));
					
					continue;
				}
				
				break;
			}
			
			// If every pick was dead, kind stays 0 and the code falls through to attack.
			if(targetUnit.isDeath) break;
			
			int res3 = r.nextInt(4);
			
			if(res3 == 0) {//防御
				if(targetUnit.shield >= 2) return;
				
				kind = 2;
			}
			else if(res3 == 1) {//回復、体力が減ってる時のみ
				if(targetUnit.hp > targetUnit.maxHp * 0.8f || unit.healNum >= 3) return;
				
				unit.healNum++;
				
				if(view.activity.JAPAN) healNumLabel.setTextCenter("あと " + (3 - unit.healNum) + "回", 557, 1140);
				else healNumLabel.setTextCenter((3 - unit.healNum) + " times remaining", 557, 1140);
				
				kind = 3;
			}
			else if(res3 == 2) {//必殺ゲージ上昇
				if(targetUnit.sklVal > 800) return;
				
				kind = 4;
			}
			
			break;
		}
		
		// Attack tries five random enemy slots and makes no command if all of them are dead.
		if(kind == 0) {//攻撃
			for(int i = 0; i < 5; i++) {				
				targetUnit = view.getUnit(1, r.nextInt(4));
		
				if(!targetUnit.isDeath) {
					if(unit.sklVal >= 1000) kind = 5;
					else kind = 1;
					
					break;
				}
			}
		}
		
		if(kind != 0) {
			int cellKind = getCellKind(unit);
			
			//攻撃系だったら前に出る
			if(kind == 1 || kind == 5) {
				if(cellKind == 0) setCpuCellChange(unit, 1);
			}
			else if(cellKind == 1) {
				setCpuCellChange(unit, 0);
			}
			
			createCommand(kind, userKind, userIdx, targetUnit.kind, targetUnit.idx);
		}
	}

	//CPUがそのコマンドを使えるか
	private boolean isCpuUseCmd(DataUnit unit, int kind) {
		// CPU command check: attack is always allowed; defend needs shield below 2; heal needs HP
		// below 80% and fewer than three heals; skill gauge needs sklVal below 800; special needs
		// a full 1000.
		boolean isCmd = false;
		
		if(kind == 1) {
			isCmd = true;//攻撃はいつでもOK
		}
		else if(kind == 2) {
			isCmd = unit.shield < 2;
		}
		else if(kind == 3) {
			isCmd = unit.hp < unit.maxHp * 0.8f && unit.healNum < 3;
		}
		else if(kind == 4) {
			isCmd = unit.sklVal < 800f;
		}	
		else if(kind == 5) {
			isCmd = unit.sklVal >= 1000f;
		}
		
		return isCmd;
	}
	
	/**
	 * Maps command buttons to commands for the own unit: 0 attack, 1 defend, 3 heal, and 4 special
	 * if the skill gauge is full, else skill gauge; 2 toggles the item box. The target is the
	 * current player or enemy selection.
	 */
	private void touchUpCommand(PointF point, PointF upPoint) {//コマンド選択時タッチ判定
		for(DataBtn btn : commandBtnList) {
			if(btn.isTouch(point, upPoint)) {
				if(btn.idx == 2) {	// アイテムのボタン
					view.itemBox.openCloseBox();
					
					return;
				}
				
				view.sound.playSE(0);
				
				int userKind = 0;
				int userIdx = view.myIdx;
				DataUnit unit = playerList.get(view.myIdx);
				int kind = 0;
				int targetKind = 0;
				
				switch(btn.idx) {
				case 0:	kind = 1; targetKind = 1; break;//通常攻撃コマンド
				case 1: kind = 2; targetKind = 0; break;//防御コマンド
				case 3: kind = 3; targetKind = 0;
						// Heal is refused after three uses or while a command is pending or the
						// unit is dead, before healNum is spent.
						if(unit.healNum >= 3 || unit.isCommandSelect || unit.isDeath) return;
						
						unit.healNum++;
						
						if(view.activity.JAPAN) healNumLabel.setTextCenter("あと " + (3 - unit.healNum) + "回", 557, 1140);
						else healNumLabel.setTextCenter((3 - unit.healNum) + " times remaining", 557, 1140);

						break;//回復コマンド
				case 4: if(unit.sklVal >= 1000) {//技コマンド
						kind = 5; targetKind = 1;
					}else {
						kind = 4; targetKind = 0;
					}
						
						break;				
				}
				
				createCommand(kind, userKind, userIdx, targetKind, 
						targetKind == 0 ? myTargetPlayerIdx : myTargetEnemyIdx);
			}
		}
	}
	
	/**
	 * Single entry for new commands. A unit with a pending command is refused, and so is a dead
	 * unit unless the kind is an item. The host queues the command; other devices send it through
	 * view.udp.
	 */
	private void createCommand(int kind, int userKind, 
			int userIdx, int targetKind, int targetIdx) {	//コマンド生成
		DataUnit unit = view.getUnit(userKind, userIdx);
		
		if(unit.isCommandSelect || (unit.isDeath && kind <= 100)) return;//二重押し対処
		
		DataCommand comm = new DataCommand();
		
		comm.kind = kind;
		comm.userKind = userKind;
		comm.userIdx = userIdx;		
		comm.targetKind = targetKind;
		comm.targetIdx = targetIdx;
		
		if(view.isHost()) {
			commandList.add(comm);	
		}
		else {
			view.udp.sendCommand(comm);
		}
		
		// The action gauge restarts at 0, and for a special so does the skill gauge; setGaugeCount
		// rebases both, and isCommandSelect then freezes them until the action ends.
		unit.actVal = 0;	//ゲージ消す
		unit.actGauge.setNum(0);
		
		unit.cpuAICmdSelectWaitCount = 0;
		
		if(kind == 5) {
			unit.sklVal = 0;	//ゲージ消す
			unit.sklGauge.setNum(0);
		}
		
		setGaugeCount(unit);
		
		unit.saveCommand = comm;//コマンド保存
		unit.isCommandSelect = true;
	}

	/**
	 * Tapping the unit already selected does nothing, so the sound plays only on a real change.
	 */
	private void changeTarget(int kind, int idx) {//ターゲット変更
		if(kind == 0) {
			if(myTargetPlayerIdx == idx) return;
			
			myTargetPlayerIdx = idx;
		}
		else {
			if(myTargetEnemyIdx == idx) return;
			
			myTargetEnemyIdx = idx;
		}
		
		//サウンド
		view.sound.playSE(1);
		
		upDateStatusScreen();
	}
	
	/**
	 * Front row returns 1: even cellIdx for players, odd for enemies.
	 */
	private int getCellKind(DataUnit unit) {//前なら1	
		boolean isFront = false;		
		int kind = unit.cellIdx % 2;
		
		if(unit.kind == 0 && kind == 0) isFront = true;
		else if(unit.kind == 1 && kind == 1) isFront = true;
		
		return isFront ? 1 : 0;
	}
	
	/**
	 * Each unit owns cells idx*2 and idx*2+1. Example: player idx 1 uses 2 for front and 3 for
	 * back; enemy idx 1 uses 3 for front and 2 for back.
	 */
	private void setCpuCellChange(DataUnit unit, int kind) {//kind 1で前、0で後ろ
		int res = unit.idx * 2;
		
		if(unit.kind == 0) {
			if(kind == 0) res++;
		}
		else {
			if(kind == 1) res++;
		}
		
		setCellChange(unit, res);
	}

	/**
	 * Refuses a cell already held by any unit of the same side, the unit itself included.
	 */
	private void setCellChange(DataUnit unit, int cellIdx) {	//自発的にセルが変わる時
		ArrayList<DataUnit> list = view.getUnitList(unit.kind);
		
		for(DataUnit uunit : list) {
			if(cellIdx == uunit.cellIdx) return;//既に誰かがいる
		}
		
		//サウンド
		view.sound.playSE(2);	
		
		//セル移動
		unit.cellIdx = cellIdx;
		setCellMove(unit);
	}
	
	/**
	 * Moves the unit to the image position of its cellIdx on its own side's grid.
	 */
	void setCellMove(DataUnit unit) {
		DataImg img;
		
		if(unit.kind == 0) img = playerCellList.get(unit.cellIdx);
		else img = enemyCellList.get(unit.cellIdx);
		
		setUnitMove(unit, img.x, img.y);
	}
	
	/**
	 * Eight-tick ease-out: four steps of 1.7/8 of the distance (85% in total), then four of 0.3/8
	 * (15%). Example: 80 units to the right moves 17 per step, then 3.
	 */
	private void setUnitMove(DataUnit unit, float x, float y) {	//移動先座標指定
		unit.movePosX = x;
		unit.movePosY = y;
		float x2 = unit.movePosX - unit.x;
		float y2 = unit.movePosY - unit.y;
		x2 /= 8;
		y2 /= 8;
		unit.movePowerX = x2 * 1.7f;
		unit.movePowerY = y2 * 1.7f;
		unit.movePowerX2 = x2 * 0.3f;
		unit.movePowerY2 = y2 * 0.3f;
		unit.moveCount = 8;
	}
	
	private void upDateUnitMove(DataUnit unit) {	//移動中の座標変更
		if(unit.moveCount > 0) {
			unit.moveCount--;
			
			if(unit.moveCount >= 4) {
				unit.x += unit.movePowerX;
				unit.y += unit.movePowerY;
			}
			else {
				unit.x += unit.movePowerX2;
				unit.y += unit.movePowerY2;
			}
		
			// The final step snaps to the target, dropping float error.
			if(unit.moveCount <= 0) {
				unit.x = unit.movePosX;
				unit.y = unit.movePosY;
			}
		}
	}
	
	/**
	 * Base is (atk*2 + agi - def) * 0.1, plus or minus a random spread below a tenth of it (at
	 * least 2). It is clamped to 3% to 35% of target maxHp, then multiplied by 1.3 for a front-row
	 * user, 0.7 for a back-row target, coopVal and the rage factor, raised to at least 1 and
	 * returned negative. Example: atk 100, agi 50 and def 50 give 20 plus or minus 0 or 1; maxHp
	 * 1000 clamps it to 30; front user and back target make 27.3, returned as -27.
	 */
	private int getDamage(DataUnit userUnit, DataUnit targetUnit, float coopVal) {

		Random r = new Random();
		float damage = 0f;
		
		damage = (userUnit.atk * 2 + userUnit.agi) - targetUnit.def;
		damage *= 0.1f;
		
		int rand = (int)(damage * 0.1f);
		if(rand < 2) rand = 2;
		
		float rand2 = r.nextInt(rand);
				
		if(r.nextInt(2) == 0) rand2 = -rand2;
		
		damage += rand2;
		
		//ダメージの上限下限
		float min = targetUnit.maxHp * 0.03f;
		float max = targetUnit.maxHp * 0.35f;
		
		if(damage < min) damage = min;
		if(damage > max) damage = max;
		
		if(getCellKind(userUnit) == 1) damage *= 1.3f;
		if(getCellKind(targetUnit) == 0) damage *= 0.7f;
		
		damage *= coopVal;
		
		//HPが減っているほどダメージ増加
		int rat = userUnit.rat;

		// Rage factor is (1 - hp/maxHp) times 1.7 for rat 1 or 2.5 for rat 2, used only above 1,
		// so it boosts damage once HP is below about 41% or 60%.
		if(rat != 0) {
			float rage = (float)userUnit.hp / userUnit.maxHp;
			float res = (1.f - rage) * (userUnit.rat == 2 ? 2.5f : 1.7f);
			if(res < 1.f) res = 1.f;
			
			damage *= res;
		}
		
		if(damage < 1) damage = 1;
		
		int result = -(int)damage;
		
		//暗闇状態の処理
		if(userUnit.dark != 0) {
			boolean isMiss = false;
			if(userUnit.dark == 1) {
				if(r.nextInt(4) == 0) isMiss = true;
			}
			else if(userUnit.dark == 2) {
				if(r.nextInt(2) == 0) isMiss = true;
			}
			
			if(isMiss) {//ミス
				result = MISS;
			}
		}
		
		return result;
	}
	
	/**
	 * Negative values damage, positive values heal, and MISS only shows a label. Units dead with
	 * deathMotionCount 0 are skipped, which is why revives clear isDeath first. A shield scales
	 * damage by 0.5 or 0.3, keeps at least -1 and drops one level. Example: -27 with shield 1
	 * becomes -13, and shield goes to 0.
	 */
	private void setDamage(DataUnit userUnit, DataUnit targetUnit, int damage) {
		if(targetUnit.isDeath && targetUnit.deathMotionCount == 0) {
			return;
		}
		
		if(damage < 0) {
			targetUnit.setMotion(3);
		}
		
		if(damage == MISS) {//ミス表示のみ
			setDmgLabelMiss(targetUnit);
			
			return;
		}
		else if(damage < 0) {
			//防御補正
			if(targetUnit.shield > 0) {
				if(targetUnit.shield == 1) {
					damage *= 0.5f;
				}
				else if(targetUnit.shield == 2) {
					damage *= 0.3f;
				}
				
				if(damage > -1) damage = -1;
				
				targetUnit.shield--;
				
				if(targetUnit.shield < 0) targetUnit.shield = 0;
			}
			
			// mvpDmg grows by the damage left after shields.
			userUnit.mvpDmg -= damage;//ダメージ合計に追加
		}
		
		setDmgLabel(targetUnit, damage);
		
		changeHp(targetUnit, damage);
	}
	
	/**
	 * One poison tick at turn end takes 5% of maxHp (10% for poison 2), credited to poisonUser;
	 * poison clears after poisonCount ticks. Example: maxHp 800 loses 40 or 80.
	 */
	private void upDatePoison(DataUnit unit) {
		if(unit.isDeath && unit.deathMotionCount == 0) return;

		int poison = unit.poison;

		unit.setMotion(3);
		
		int res = 0;
		
		if(poison == 2) {	//猛毒
			res = (int)(unit.maxHp * 0.1f);
		}
		else res = (int)(unit.maxHp * 0.05f);

		if(unit.poisonUser != null) unit.poisonUser.mvpDmg += res;	//毒ダメージ追加
		
		setDmgLabelPoison(unit, res);
		
		changeHp(unit, -res);
		
		unit.poisonCount--;
		if(unit.poisonCount <= 0) {
			unit.poison = 0;
		}
	}
	
	//HPを変化させる
	private void changeHp(DataUnit unit, int mHp) {//マイナス可
		// Applies a signed HP change clamped to 0..maxHp. A living unit that reaches 0 dies:
		// poison and dark 1 clear (dark 2 stays), any pending command is cancelled and the death
		// motion starts.
		int res = unit.hp + mHp;//変更後のHP
		
		if(res < 0) res = 0;
		else if(res > unit.maxHp) res = unit.maxHp;
		
		unit.hp = res;
		unit.hpGauge.setNumHpGauge(res);
		
		if(res <= 0 && !unit.isDeath) {
			view.sound.playBigSE(14);
			
			unit.poison = 0;	//毒を消す
			
			if(unit.dark == 1) unit.dark = 0;

			unit.isCommandSelect = false;	//コマンドキャンセル
			unit.isDeath = true;
			unit.setMotion(4);
		}
	}
	
	/**
	 * Direction by kind: 0 right, 1 left, 2 up, 3 down. Attacks pass the target's side kind, 0 or
	 * 1, so they shake sideways; a power of 0 is ignored.
	 */
	private void setScreenShake(int kind, float power) {
		if(power == 0) return;
		
		mShakeX = 0;
		mShakeY = 0;
		
		mShakeKind = kind;
		mShakePower = power;
		mShakeCount = 9;
	}
	
	/**
	 * Nine ticks. The offset traces 1, 2, 3, 2, 1, 0, -1, 0 times power, then resets to 0 on the
	 * last tick.
	 */
	private void upDateScreenShake() {
		if(mShakeCount > 0) {
			mShakeCount--;
			
			float x = 0;
			float y = 0;
			
			switch(mShakeKind) {
			case 0: x = +mShakePower; break;
			case 1: x = -mShakePower; break;
			case 2: y = -mShakePower; break;
			case 3: y = +mShakePower; break;
			}
			
			if(mShakeCount <= 5 && mShakeCount >= 2) {
				x *= -1;
				y *= -1;
			}
			
			if(mShakeCount > 0) {
				mShakeX += x;
				mShakeY += y;
			}
			else {
				mShakeX = 0;
				mShakeY = 0;
			}
		}
	}
	
	/**
	 * Players count as standing only if alive and connected. Loss is checked first, so a double
	 * wipe is a loss. While both sides stand, the state returns to 1, which resumes fighting after
	 * a revive during the end wait.
	 */
	void checkGameEnd() {//敵味方の勝敗判定
		boolean isPlayer = false;
		boolean isEnemy= false;
		
		for(DataUnit unit : playerList) {
			if(!unit.isDeath && !unit.isDisconnect) {
				isPlayer = true;
				
				break;
			}
		}
		
		for(DataUnit unit : enemyList) {
			if(!unit.isDeath) {
				isEnemy = true;
				
				break;
			}
		}
		
		if(!isPlayer) doGameEnd(LOSE);
		else if(!isEnemy) doGameEnd(WIN);
		else {
			if(battleState != 1) changeBattleState(1);
		}
	}
	
	/**
	 * A win sets isWinEnd; a repeated win only moves state 1 to 2. A loss after a win keeps the
	 * win and just enters the end wait.
	 */
	private void doGameEnd(int win) {//勝敗の決定処理
		Log.d("テスト", "ゲーム終了処理" + win);
		
		if(win == 1) {
			isWinEnd = true;
			
			view.sound.playBigSE(17);
			
			resultLabel.setTextCenter("WIN", 400, 440);
			
			if(mResult == 1) {//既に勝利済み
				Log.d("テスト", "既に勝利済み★");
				if(battleState == 1) changeBattleState(2);
			}
			else {
				mResult = win;
				changeBattleState(2);
			}
		}
		else if(win == 2) {
			if(isWinEnd) {//勝利後に全滅しても勝利のまま
				if(battleState == 1) changeBattleState(2);
				
				return;
			}
			
			view.sound.playBigSE(18);		
			
			resultLabel.setTextCenter("LOSE", 400, 440);
			
			
			mResult = win;
			changeBattleState(2);
		}
		
	}

	//MVP計算
	private void showMvp() {
		// Builds the win dialog. Among living, connected players the top damage, support and item
		// scorers are named, with all ties listed. Support and item show nobody at 0, while damage
		// at 0 names every such player. The own unit earns ceil of 10%, 10% and 20% of winPoint
		// per title, plus ceil of 20% if nobody died or left. Example: winPoint 25 and the damage
		// title add ceil(2.5) = 3.
		MainActivity activity = view.activity;
		int myIdx = view.myIdx;
		DataUnit myUnit = view.getMy();//自分のユニット
		
		String valueMessage = "";
		
		String mMessage = "Damage : ";
		String sMessage = "Support : ";
		String iMessage = "Item : ";
		if(view.activity.JAPAN) {
			mMessage = "ダメージ : ";
			sMessage = "サポート : ";
			iMessage = "アイテム : ";
		}
		
		int winPoint = activity.winPoint;
		int itemPoint = myUnit.mvpItem;
		int point = 0;
		
		//ダメージ
		int dmg = 0;
		
		for(DataUnit unit : playerList) {
			if(unit.isDeath || unit.isDisconnect) continue;
			
			if(dmg < unit.mvpDmg) dmg = unit.mvpDmg;
		}
		
		boolean isExist = false;
		
		for(DataUnit unit : playerList) {
			if(unit.isDeath || unit.isDisconnect) continue;
			
			if(dmg == unit.mvpDmg) {
				if(isExist) mMessage += ", ";
				
				mMessage += unit.name;
				
				//ポイントも足しとく　１０％
				if(unit.idx == myIdx) {
					point += (int)Math.ceil(winPoint * 0.1f);
				}
				
				isExist = true;
			}
		}
		
		//サポート数
		int support = 0;
		
		for(DataUnit unit : playerList) {
			if(unit.isDeath || unit.isDisconnect) continue;
			
			if(support < unit.mvpSupport) support = unit.mvpSupport;
		}
		
		if(support == 0) {
			if(view.activity.JAPAN) sMessage += "該当者なし";
			else sMessage += "is not";
		}
		else {
			isExist = false;
			
			for(DataUnit unit : playerList) {
				if(unit.isDeath || unit.isDisconnect) continue;
				
				if(support == unit.mvpSupport) {
					if(isExist) sMessage += ", ";
					
					sMessage += unit.name;
					
					//ポイントも足しとく　１０％
					if(unit.idx == myIdx) {
						point += (int)Math.ceil(winPoint * 0.1f);
					}
					
					isExist = true;
				}
			}
		}
		
		int item = 0;
		
		for(DataUnit unit : playerList) {
			if(unit.isDeath || unit.isDisconnect) continue;
			
			if(item < unit.mvpItem) item = unit.mvpItem;
		}
		
		if(item == 0) {
			if(view.activity.JAPAN) iMessage += "該当者なし";
			else iMessage += "is not";
		}
		else {
			isExist = false;
			
			for(DataUnit unit : playerList) {
				if(unit.isDeath || unit.isDisconnect) continue;
				
				if(item == unit.mvpItem) {
					if(isExist) iMessage += ", ";
					
					iMessage += unit.name;
					
					//ポイントも足しとく　２０％
					if(unit.idx == myIdx) {
						point += (int)Math.ceil(winPoint * 0.2f);
					}
					
					isExist = true;
				}
			}
		}
		
		valueMessage = mMessage + "\n\n" + sMessage + "\n\n" + iMessage;
		
		boolean isSomeoneDown = false;	//死亡か切断したプレイヤーがいるか
		
		for(DataUnit unit : playerList) {
			if(unit.isDeath || unit.isDisconnect) {
				isSomeoneDown = true;
				
				break;
			}
		}
		
		int alivePoint = 0;
		
		if(!isSomeoneDown) {
			//全員生存ポイント
			alivePoint = (int)Math.ceil(winPoint * 0.2f);
		}
		
		// A dead own unit gets winPoint 10 and no title or survival points, but keeps its item
		// points.
		if(myUnit.isDeath) {//勝利時に自分が死んでいた場合
			winPoint = 10;
			point = 0;
			alivePoint = 0;//死んでたら全員生存ポイントも０
		}
		
		String wStr = "Win points : ";
		String iStr = "Item points : ";
		String pStr = "MVP : ";
		String aStr = "All alive : ";
		String tStr = "Total points : ";
		
		if(view.activity.JAPAN) {
			wStr = "標準勝点 : ";
			iStr = "アイテムpt : ";
			pStr = "MVP : ";
			aStr = "全員生存 : ";
			tStr = "合計勝点 : ";
		}
		
		wStr += winPoint;
		iStr += itemPoint;
		pStr += point;
		aStr += alivePoint;
		
		int resPoint = winPoint + itemPoint + point + alivePoint;
		
		tStr += resPoint;
		
		String message2 = "\n\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n\n";
		
		message2 += wStr + "\n";
		message2 += iStr + "\n";
		message2 += pStr + "\n";
		message2 += aStr + "\n\n";
		
		message2 += tStr;
		
		// The total replaces activity.winPoint before the dialog opens.
		activity.winPoint = resPoint;
		
		valueMessage = valueMessage + message2;
		
		view.activity.showDiaLog(" ☆★☆  MVP  ☆★☆", valueMessage);
			
	}
	
	/**
	 * Loss award is 3 plus the own mvpItem, stored in activity.winPoint and shown in Japanese or
	 * English.
	 */
	private void showLoseWinPoint() {
		MainActivity activity = view.activity;
		DataUnit unit = view.getMy();
		
		activity.winPoint = 3;
		int itemPoint = unit.mvpItem;
		activity.winPoint += itemPoint;
		
		String title = " 勝点獲得";
		
		String message2 = "標準勝点 : 3\nアイテムポイント : " + itemPoint + "\n\n";
		
		message2 += "合計勝点 : " + activity.winPoint;
		
		if(!activity.JAPAN) {
			title = " Get win points";
			
			message2 = "Win points : 3\nItem points : " + itemPoint + "\n\n";
			
			message2 += "Total points : " + activity.winPoint;
		}
		
		activity.showDiaLog(title, message2);
	}
	
	
	/**
	 * Places players on odd cells and enemies on even cells, so getCellKind puts both sides in the
	 * back row at the start. Also creates the command queue and builds the auto battle controls.
	 */
	@Override
	void initData() {
		super.initData();
		
		commandList = new ArrayList<DataCommand>();
		
		for(int i = 0; i < playerList.size(); i++) {
			DataUnit unit = playerList.get(i);
			
			unit.cellIdx = i * 2 + 1;
			DataImg btn = playerCellList.get(unit.cellIdx);
			
			unit.setPos(btn.x, btn.y);
		}
		
		for(int i = 0; i < enemyList.size(); i++) {
			DataUnit unit = enemyList.get(i);
			
			unit.cellIdx = i * 2;
			DataImg btn = enemyCellList.get(unit.cellIdx);
			
			unit.setPos(btn.x, btn.y);
		}
		
		//AUTOボタン
		boolean japan = view.activity.JAPAN;
		Resources r = view.getResources();
		Bitmap bmp = null;
		
		if(japan) bmp = BitmapFactory.decodeResource(r, view.activity.getId("button_icon_auto_ja", "drawable"));
		else bmp = BitmapFactory.decodeResource(r, view.activity.getId("button_icon_auto_en", "drawable"));
		
		DataBtn btn = new DataBtn(bmp);
		btn.setPos(315f, 1250f);
		btn.setSize(80f, 80f);
		
		mAutoBtn = btn;
		
		//テロップ
		DataLabel label = new DataLabel();
		label.paint = MainView.createPaint(26, Color.rgb(255, 255, 0));
		label.paintStroke = MainView.createPaintStroke(26, Color.rgb(255, 69, 0), 5f);
		
		if(japan) label.setTextRightX("オート戦闘", 785f, 1150f);
		else  label.setTextRightX("Auto Battle", 785f, 1150f);
		
		mAutoLabel = label;
		
		//自動アイテム使用ボタン
		Bitmap[] bmps = new Bitmap[] {
				BitmapFactory.decodeResource(r, view.activity.getId("button_olb_auto_item_off", "drawable")),
				BitmapFactory.decodeResource(r, view.activity.getId("button_olb_auto_item_on", "drawable"))
		};
		
		// Auto-item button images are 0 for off and 1 for on, matching the changeBmpIdx calls in
		// touchUp.
		DataBtn btn2 = new DataBtn(bmps);
		btn2.setPos(320f, 1120f);
		btn2.setSize(160f, 106f);
		
		btn2.setExtendRange(0f, -35f, 0f, 0f);
		
		mAutoUseItemBtn = btn2;
	}
	
	/**
	 * Releases the two auto buttons after the base resources and nulls them, so a second call
	 * skips them.
	 */
	@Override
	void release() throws Exception {
		super.release();
		
		if(mAutoBtn != null) {
			mAutoBtn.release();
			mAutoBtn = null;
		}
		if(mAutoUseItemBtn != null) {
			mAutoUseItemBtn.release();
			mAutoUseItemBtn = null;
		}
	}
}
