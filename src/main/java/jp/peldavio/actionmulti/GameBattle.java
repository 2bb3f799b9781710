/*
 * Adapts the TETBattle framework to this game. setInstance wires in the activity's views and unit
 * arrays. Each frame then runs CPU selection, per-unit actions and view refreshes, and expires
 * timed statuses by elapsed time. Commands go from setCmd into GameCommand: the host queues them
 * and drains them in upDateCmdListHost, while guests later receive the executed list through
 * setDoCmdListData. Unit state travels as a comma-separated record built by createUnitInfo and
 * read back by position in setUnitInfo, so the two must keep the same field order. setInstance
 * must run before upDate, because the views and arrays are null until then.
 */
package jp.peldavio.actionmulti;

import android.content.Context;

import java.util.ArrayList;

import jp.peldavio.tet.TETBattle;
import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

class GameBattle extends TETBattle {
	private MainActivity activity;

	private ViewStage viewStage;
	private ViewGamePad viewGamePad;
	private TETViewChatBox viewChatBox;
	private TETViewItemBox viewItemBox;

	private DataUnit[] unitData;
	private DataUnit[] playerData;
	private DataUnit[] enemyData;

	GameCommand gameCommand;

	GameBattle () {
		upDateCountNoPause = true;	//　TETBattle.upDateCount()をポーズ中も毎フレ実行する
		// The command helper exists from construction, but it only receives its references when
		// setInstance forwards the activity.
		gameCommand = new GameCommand();
	}

	@Override
	public void setInstance(Context context) {
		super.setInstance(context);

		// The context must be the MainActivity; any other Context fails this cast with a
		// ClassCastException.
		activity = (MainActivity) context;
		this.viewStage = (ViewStage) activity.viewStage;
		this.viewGamePad = (ViewGamePad) activity.viewGamePad;
		this.viewChatBox = activity.viewChatBox;
		this.viewItemBox = activity.viewItemBox;
		// These are the activity's own array references, so unit changes made here and in
		// GameCommand act on the same objects.
		this.unitData = activity.unitData;
		this.playerData = activity.playerData;
		this.enemyData = activity.enemyData;

		gameCommand.setInstance(activity);
	}

	@Override
	public void upDate() {
		super.upDate();

		GameCommand cmd = this.gameCommand;

		// CPU行動選択
		if (isBattleStart()) {
			// CPU choices are made only once isBattleStart reports true.
			cmd.cpuAi();
		}

		// 行動処理
		for (DataUnit unit: unitData) {
			if (unit.isAction) {	//行動実行中の場合
				// Units whose isAction flag is false are skipped this frame.
				cmd.upDateAction(unit);
			}
		}

		// 画面描画処理
		viewStage.upDate();
		viewGamePad.upDate();
		// The item box button list is refreshed only while the box is open.
		if (viewItemBox.isOpen) {
			viewItemBox.upDateBtnList();
		}
	}

	@Override
	protected void upDateDiff(long elapseTime) {

		// 攻撃力アップの処理
		for (DataUnit unit: playerData) {
			// Each timer adds elapseTime and, once past its limit, resets both counter and flag.
			// Attack-up clears after its count exceeds 26*12 = 312, and darkness after 24*12 =
			// 288.
			if (unit.stAtkUp != 0) {
				unit.stAtkUpCount += elapseTime;
				if (unit.stAtkUpCount > 26*12) {
					unit.stAtkUpCount = 0;
					unit.stAtkUp = 0;
				}
			}
			// Only darkness level 2 is timed here; level 1 is left as it is by this method.
			if (unit.stDark == 2) {
				unit.stDarkCount += elapseTime;
				if (unit.stDarkCount > 24*12) {
					unit.stDarkCount = 0;
					unit.stDark = 0;
				}
			}
		}

		// Enemies get the attack-up timer plus a barrier timer with the same 288 limit, in place
		// of the darkness timer players have.
		for (DataUnit unit: enemyData) {
			if (unit.stAtkUp != 0) {
				unit.stAtkUpCount += elapseTime;
				if (unit.stAtkUpCount > 26*12) {
					unit.stAtkUpCount = 0;
					unit.stAtkUp = 0;
				}
			}
			if (unit.isBarrier()) {
				unit.barrierCount += elapseTime;
				if (unit.barrierCount > 24*12) {
					unit.barrierCount = 0;
					unit.barrierNum = 0;
				}
			}
		}
	}

	@Override
	public void setCmd(int kind, TETDataUnit du, int targetIdx) {
		// The cast requires every unit the framework passes in to be a DataUnit.
		gameCommand.setCmd(kind, (DataUnit) du, targetIdx);
	}

	// ホストのみ　コマンドリストに順次処理
	@Override
	protected void upDateCmdListHost() {
		gameCommand.upDateCmdList();
	}

	// ホスト交代時の処理
	@Override
	protected void changeHost() {
		// 自分のコマンド選択中の場合
		DataUnit my = activity.my;
		if (activity.isHost() && my.isCmdSelect) {
			// When this device is host after the change and its own unit still has a selection
			// pending, the last sent kind and target are queued locally.
			gameCommand.addCmdList(my.sendCmdKind, my, my.sendCmdTargetIdx);
		}
	}

	// バトル開始時処理
	@Override
	protected void endReadyCount() {
		viewStage.startCountRemove();
		viewStage.startWinPointRemove();
		gameCommand.cpuTalkStartBattle();
	}

	@Override
	protected void myGaugeMax() {
		viewStage.screenFlashFront(5, -1, 150);	// ゲージマックス時画面フラッシュ
		viewGamePad.upDateCmdBtn();		// スキルボタンカラー変更　グレー→スキルカラー
	}

	@Override
	protected void upDateUnit(TETDataUnit du, long waitTime){
		super.upDateUnit(du, waitTime);
	}

	@Override
	protected void upDateHpEnd(TETDataUnit du, boolean isDeathOld) {

		DataUnit unit = (DataUnit) du;
		unit.upDateHpGauge();

		// The block below runs only when the death state flipped across this HP change; otherwise
		// just the gauge is refreshed.
		if (isDeathOld != du.isDeath()) {
			//復活時処理
			if (!du.isDeath()) {
				unit.setMotionRevive();
				sound.playSE(11);
				viewStage.effect.setEffItem(109, unit);
				unit.isDeathTurnEnd = false; // 死亡後即復活判定用
			}
			// 死亡時処理
			else {
				// Dead players face direction 3 and dead enemies direction 1.
				unit.direction = unit.isPlayer() ? 3 : 1;
				unit.setMotionDeath();
				sound.playSE(9);
				// シールド消去
				if (isControlUnit(unit)) {
					unit.shield = 0;
					setDeBuffReset(unit);
				}
				// 敵ユニットの場合　最終Atk処理
				if (unit.isEnemy()) {
					// On an enemy's death, the last-attack list is cut down to its most recently
					// added unit, or left empty if it had none.
					TETDataUnit unitTemp = lastAttackFinalAddUnit();
					lastAttackReset();//初期化作成
					if (unitTemp != null) {
						lastAttackAdd(unitTemp);
					}
				}
			}
			// A pending selection is dropped on death or revival only when cmdKindSave is 100 or
			// less; larger kinds stay selected.
			if (unit.isCmdSelect && unit.cmdKindSave <= 100) {
				unit.isCmdSelect = false;
			}

			// 自分のユニットの場合
			if (unit.isMy) {
				viewGamePad.upDateCmdBtn();
				viewGamePad.viewContinue.upDate();//アイテム使用可否処理のため
			}
			// ターゲットの敵が死んだ場合は次へ移行
			if ((unit.idx == viewGamePad.targetEnemy.idx) && unit.isDeath()) {
				viewGamePad.targetChangeNext(unit, true);
			}
		}
	}

	// 最後に登録された攻撃ユニットを取得する
	private TETDataUnit lastAttackFinalAddUnit() {
		// For an empty list end is -1, so null is returned; otherwise the most recently added unit
		// is returned.
		int end = lastAttackUnit.size()-1;
		if (end < 0) {
			return null;
		}
		else {
			return lastAttackUnit.get(end);
		}
	}

	// 最終攻撃ユニットとして登録するかの判定
	@Override
	protected boolean isSetLastAttack(TETDataUnit du) {
		// Enemies are never recorded, and a player already in the list is not added twice; a null
		// unit yields true.
		if (du != null) {
			if (du.isEnemy()) {
				return false;
			}
			else {
				for (TETDataUnit unit: lastAttackUnit) {
					if (unit.idx == du.idx) {	//すでに登録済みの場合は更新しない
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void endBattle(int battleState) {
		// ゲーム引き分けの場合は勝利扱いとする
		if (battleState == 3) {
			battleState = 1;	// 勝利状態に戻す
		}
		super.endBattle(battleState);
	}

	@Override
	protected int getDamage(TETDataUnit damageUnit, TETDataUnit targetUnit, float baseAttack) {
		// Passes this game's fixed coefficients 0.20, 0.01 and 0.20 to the framework's calcDamage.
		return calcDamage(damageUnit, targetUnit, baseAttack, 0.20f, 0.01f, 0.20f);
	}

	@Override
	protected boolean isFightUnit(TETDataUnit du) {
		// A unit counts as fighting while alive or in revive state, unless it has disconnected.
		if ((du.isAlive() || du.isReviveState()) && !du.isDisconnect) {
			return true;
		}
		return false;
	}

	// 送信用ユニット情報
	@Override
	protected String createUnitInfo(TETDataUnit du) {
		// Every value is followed by a comma, so the record ends with one. setUnitInfo reads by
		// position, so fields added, removed or reordered here must change there in the same way.
		DataUnit unit = (DataUnit) du;

		// ユニット状態保存処理
		StringBuilder sbUnitData = new StringBuilder();

		// int 単独情報
		sbUnitData.append(unit.idx);				sbUnitData.append(",");
		sbUnitData.append(unit.hp);					sbUnitData.append(",");
		// Floats are rounded to one decimal place, so an actVal of 12.345 is sent as 12.3.
		sbUnitData.append(Math.round(unit.actVal * 10f)/10f); sbUnitData.append(",");
		sbUnitData.append(Math.round(unit.sklVal * 10f)/10f); sbUnitData.append(",");
		sbUnitData.append(unit.sendTalkIdx);		sbUnitData.append(",");
		sbUnitData.append(unit.sendTalkCategory);	sbUnitData.append(",");
		sbUnitData.append(unit.sendTalkMsgNum);		sbUnitData.append(",");
		sbUnitData.append(unit.stRevive);			sbUnitData.append(",");
		sbUnitData.append(unit.stRat);				sbUnitData.append(",");
		sbUnitData.append(unit.stDark);				sbUnitData.append(",");
		sbUnitData.append(unit.stPoison);			sbUnitData.append(",");
		sbUnitData.append(unit.stFreeze);			sbUnitData.append(",");
		sbUnitData.append(unit.stWater);			sbUnitData.append(",");
		sbUnitData.append(unit.missionSuccess);		sbUnitData.append(",");

		// 相性ダメージラベル配列情報
		if (unit.isPlayer()) {
			// Players send label slots 4 to 7 and enemies slots 0 to 3, eight values either way,
			// so both records have the same 34 fields.
			for (int i=4; i<8; i++) {
				sbUnitData.append(unit.sendDmgLabelIdx[i]);	sbUnitData.append(",");
				sbUnitData.append(unit.sendDmgLabelNum[i]);	sbUnitData.append(",");
			}
		}
		else {
			for (int i=0; i<4; i++) {
				sbUnitData.append(unit.sendDmgLabelIdx[i]);	sbUnitData.append(",");
				sbUnitData.append(unit.sendDmgLabelNum[i]);	sbUnitData.append(",");
			}
		}

		// 残りi int 単独情報
		sbUnitData.append(unit.sklState);	sbUnitData.append(",");
		sbUnitData.append(unit.sendEventIdx);sbUnitData.append(",");
		sbUnitData.append(unit.sendEventNum);sbUnitData.append(",");
		sbUnitData.append(unit.direction);	sbUnitData.append(",");
		sbUnitData.append(Math.round(unit.baseX * 10f)/10f); sbUnitData.append(",");
		sbUnitData.append(Math.round(unit.baseY * 10f)/10f); sbUnitData.append(",");
		sbUnitData.append(unit.sendAtkIdx); sbUnitData.append(",");
		sbUnitData.append(unit.sendAtkNum); sbUnitData.append(",");
		sbUnitData.append(unit.shield);		sbUnitData.append(",");
		sbUnitData.append(unit.chainNum);		sbUnitData.append(",");
		sbUnitData.append(unit.chainLimitSec);	sbUnitData.append(",");
		sbUnitData.append(unit.sendDodgeIdx);	sbUnitData.append(",");

		return sbUnitData.toString();
	}

	@Override
	protected void setUnitInfo(TETDataUnit du, String[] data) {
		// Reading starts at data[1]. Talk, damage-label, event, attack and dodge fields act only
		// when their index differs from the stored one, so a repeated record does not replay them.
		DataUnit unit = (DataUnit) du;
		// data[0] はユニット番号
		int idx = 1;

		// int 単独情報
		setHp(unit, Integer.parseInt(data[idx++]));
		unit.actVal = Float.parseFloat(data[idx++]);
		unit.sklVal = Float.parseFloat(data[idx++]);

		// シンク型用
		int talkIdx = Integer.parseInt(data[idx++]);
		if (unit.sendTalkIdx != talkIdx) {
			unit.sendTalkIdx = talkIdx;
			int talkCategory = Integer.parseInt(data[idx++]);
			int talkMsgNum = Integer.parseInt(data[idx++]);
			viewChatBox.setTalk(unit, talkCategory, talkMsgNum);
		}
		else {
			// The unread category and message number are stepped over so the following fields stay
			// aligned.
			idx++; idx++;
		}

		unit.stRevive = Integer.parseInt(data[idx++]);
		unit.stRat = Integer.parseInt(data[idx++]);
		unit.stDark = Integer.parseInt(data[idx++]);
		unit.stPoison = Integer.parseInt(data[idx++]);
		unit.stFreeze = Integer.parseInt(data[idx++]);
		unit.stWater = Integer.parseInt(data[idx++]);
		unit.missionSuccess = Integer.parseInt(data[idx++]);

		// 相性ダメージラベル配列情報
		if (unit.isPlayer()) {
			for (int i=4; i<8; i++) {
				int dmgIdx = Integer.parseInt(data[idx++]);
				int dmgNum = Integer.parseInt(data[idx++]);
				if (unit.sendDmgLabelIdx[i] != dmgIdx) {
					unit.sendDmgLabelIdx[i] = dmgIdx;
					// The slot number also selects the other unit from unitData for the label.
					setDmgLabel(unitData[i], unit, dmgNum);
				}
			}
		}
		else {
			for (int i=0; i<4; i++) {
				int dmgIdx = Integer.parseInt(data[idx++]);
				int dmgNum = Integer.parseInt(data[idx++]);
				if (unit.sendDmgLabelIdx[i] != dmgIdx) {
					unit.sendDmgLabelIdx[i] = dmgIdx;
					setDmgLabel(unitData[i], unit, dmgNum);
				}
			}
		}

		// 同期型用
		unit.sklState = Integer.parseInt(data[idx++]);

		int eventIdx = Integer.parseInt(data[idx++]);
		if (unit.sendEventIdx != eventIdx) {
			unit.sendEventIdx = eventIdx;
			unit.sendEventNum = Integer.parseInt(data[idx++]);
		}
		else {
			// Steps over the unread event number to keep alignment.
			idx++;
		}

		unit.direction = Integer.parseInt(data[idx++]);
		unit.baseX = Float.parseFloat(data[idx++]);
		unit.baseY = Float.parseFloat(data[idx++]);

		int atkIdx = Integer.parseInt(data[idx++]);
		if (unit.sendAtkIdx != atkIdx) {
			unit.sendAtkIdx = atkIdx;
			unit.sendAtkNum = Integer.parseInt(data[idx++]);
		}
		else {
			// Steps over the unread attack number to keep alignment.
			idx++;
		}
		unit.shield = Integer.parseInt(data[idx++]);

		unit.chainNum = Integer.parseInt(data[idx++]);
		unit.chainLimitSec = Integer.parseInt(data[idx++]);

		int dodgeIdx = Integer.parseInt(data[idx++]);
		if (unit.sendDodgeIdx != dodgeIdx) {
			unit.sendDodgeIdx = dodgeIdx;
			// A changed dodge index carries no extra value; it only starts the rotate motion.
			unit.setMotionRotate();
		}

		// Gauges are redrawn after actVal and sklVal were overwritten above.
		unit.upDateActGauge();
		unit.upDateSklGauge();
	}

	@Override
	protected void receiveCmdData(TETDataUnit du, String csvData) {
		// Here data[0] is a command sequence number. A command is queued only when that number
		// differs from the last one received, so a resend with the same number is ignored.
		String[] data = csvData.split(",");
		// シンク型用：コマンド宣言
		int index = Integer.parseInt(data[0]); //ユニット番号のかわりにコマンド番号を使用
		if (du.sendCmdIdx != index) {//コマンドが更新された場合のみ
			du.sendCmdIdx = index;
			//コマンド登録
			int kind = Integer.parseInt(data[1]);
			int targetIdx = Integer.parseInt(data[2]);

			gameCommand.addCmdList(kind, (DataUnit) du, targetIdx);
		}
	}

	@Override
	protected void setDoCmdListData(String csvData) {
		// The payload is a count followed by kind, user and target triples. For example,
		// "2,5,0,4,61,1,1" yields command 5 by unit 0 on 4 and command 61 by unit 1 on 1. A count
		// larger than the triples present throws ArrayIndexOutOfBoundsException.
		String[] data = csvData.split(",");
		int index = 0;
		int cmdNum = Integer.parseInt(data[index++]);
		ArrayList<TETDataCmd> cmdList = new ArrayList<TETDataCmd>();
		for (int i=0; i<cmdNum; i++) {
			TETDataCmd cmd = new TETDataCmd();
			cmd.kind = Integer.parseInt(data[index++]);
			cmd.userIdx = Integer.parseInt(data[index++]);
			cmd.targetIdx = Integer.parseInt(data[index++]);

			cmdList.add(cmd);
		}
		gameCommand.setUnitAction(cmdList);
	}

	@Override
	protected boolean isContinueWait() {
		return true;
	}
}
