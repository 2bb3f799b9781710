/*
 * Holds the command queue and the effects of items used in battle. setCmd records a selection: on
 * the host it queues it through addCmdList, which puts kinds 61 and above at the front, and on a
 * guest it sends it over UDP. The doItem methods change a unit's stats or statuses, most of them
 * only when this device controls that unit. Many also add a support point to the user when user
 * and target differ.
 */
package jp.peldavio.actionmulti;

import android.content.Context;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

class GameCommandSystem {

	MainActivity activity;
	GameBattle battle;
	GameEffect effect;

	ViewStage viewStage;
	ViewGamePad viewGamePad;
	TETViewChatBox viewChatBox;
	TETViewItemBox viewItemBox;

	DataUnit[] unitData;
	DataUnit[] playerData;
	DataUnit[] enemyData;
	DataUnit my;

	TETSound sound;

	ArrayList<TETDataCmd> cmdList = new ArrayList<TETDataCmd>();
	int cmdListWaitCount;
	boolean cmdListWaitFlag;

	/**
	 * Must run after the activity has created its battle, views, sound and unit arrays, since each
	 * is read here and kept in a field.
	 */
	void setInstance(Context context) {
		activity = (MainActivity) context;

		sound = activity.sound;

		battle = (GameBattle) activity.battle;
		effect = ((ViewStage) activity.viewStage).effect;
		viewStage = (ViewStage) activity.viewStage;
		viewGamePad = (ViewGamePad) activity.viewGamePad;
		viewChatBox = activity.viewChatBox;
		viewItemBox = activity.viewItemBox;

		unitData = activity.unitData;
		playerData = activity.playerData;
		enemyData = activity.enemyData;

		my = activity.my;
	}

	/**
	 * cmdKindSave is the value GameBattle.upDateHpEnd compares with 100 when deciding whether to
	 * drop the selection.
	 */
	void setCmd(int kind, DataUnit sender, int targetIdx) {
		sender.isCmdSelect = true;

		// 自分がコマンドを実行した場合なら
		if (sender.isMy) {
			viewGamePad.setTargetSupportFlag(false);
			viewGamePad.upDateCmdBtn();//ボタンカラーチェンジ
		}

		if (activity.isHost()) {
			addCmdList(kind, sender, targetIdx);
		}
		else {				//ゲストPC側の場合
			battle.setUdpCmd(sender, kind, targetIdx);
		}
		sender.cmdKindSave = kind; //コマンド選択中のボタンを覚える
	}

	// 行動コマンドを追加　ホストが行う
	void addCmdList(int kind, DataUnit sender, int targetIdx) {
		TETDataCmd cmd = new TETDataCmd();
		cmd.kind = kind;
		cmd.userIdx = sender.idx;
		cmd.targetIdx = targetIdx;

		// コマンドの種類でキューの位置を変更
		if (kind >= 61) {
			cmdList.add(0, cmd);
		}
		else {
			cmdList.add(cmd);
		}
	}

	private boolean isControlUnit(DataUnit du) {
		// True for this device's own unit, and for CPU units only on the host.
		return (du.isMy || (activity.isHost() && du.isCpu));
	}

	// アイテム処理 回復回復★
	void doItemHpHeal1(DataUnit attacker, DataUnit hitUnit) {
		// Heals 40% unless the death motion has finished; the support count still rises either
		// way.
		if (!hitUnit.isDeathMotionEnd()) {
			battle.setHealHpRate(attacker, hitUnit, 0.4f);
		}
		if (attacker.idx != hitUnit.idx) {
			attacker.mvpSupport++;
		}
	}

	// アイテム処理 大回復回復★
	void doItemHpHeal2(DataUnit attacker, DataUnit hitUnit) {
		if (!hitUnit.isDeathMotionEnd()) {
			battle.setHealHpRate(attacker, hitUnit, 1.0f);
		}
		if (attacker.idx != hitUnit.idx) {
			attacker.mvpSupport++;
		}
	}

	// アイテム処理 行動力回復
	void doItemActHeal1(DataUnit attacker, DataUnit hitUnit) {
		if (isControlUnit(hitUnit) && !hitUnit.isDeath()) {
			// The value is written only for a controlled, living unit; the support count does not
			// depend on that.
			hitUnit.actValPlusTemp = 700.0f;
		}
		if (attacker.idx != hitUnit.idx) {
			attacker.mvpSupport++;
		}
	}

	// アイテム処理 大行動力回復
	void doItemActHeal2(DataUnit attacker, DataUnit hitUnit) {
		hitUnit.stActUp = 1;
		// There is no control or death check, so each use doubles again: 1.5 becomes 3.0, then
		// 6.0.
		hitUnit.actValPlus *= 2.0f;
		if (attacker.idx != hitUnit.idx) {
			attacker.mvpSupport++;
		}
	}

	// アイテム処理 奥義回復
	void doItemSklHeal1(DataUnit attacker, DataUnit hitUnit) {
		if (isControlUnit(hitUnit) && !hitUnit.isDeath()) {
			hitUnit.sklValPlusTemp = 700.0f;
		}
		if (attacker.idx != hitUnit.idx) {
			attacker.mvpSupport++;
		}
	}

	// アイテム処理 奥義一気回復
	void doItemSklHeal2(DataUnit attacker, DataUnit hitUnit) {
		if (isControlUnit(hitUnit) && !hitUnit.isDeath()) {
			hitUnit.sklValPlusTemp = 1000.0f;
		}
		if (attacker.idx != hitUnit.idx) {
			attacker.mvpSupport++;
		}
	}

	// アイテム処理 落雷
	void doItemThunder1(DataUnit attacker, DataUnit hitUnit) {
		battle.setDmgHpRate(attacker, hitUnit, 0.2f);
	}

	// アイテム処理 大雷
	void doItemThunder2(DataUnit attacker, DataUnit hitUnit) {
		battle.setDmgHpRate(attacker, hitUnit, 0.4f);
	}

	// アイテム処理 復活
	void doItemRevive1(DataUnit attacker, DataUnit hitUnit) {
		// This revive applies only to a unit with no revive state yet, while doItemRevive2
		// overwrites any state. Both clear the user's item flag even when nothing was applied.
		if (isControlUnit(hitUnit) && hitUnit.stRevive == 0) {
			hitUnit.stRevive = 1;
		}
		attacker.haveItemRevive1 = false;
		if (attacker.isMy) {
			viewGamePad.viewContinue.upDateWindow();
		}
		if (attacker.idx != hitUnit.idx) {
			attacker.mvpSupport++;
		}
	}

	// アイテム処理 大復活
	void doItemRevive2(DataUnit attacker, DataUnit hitUnit) {
		if (isControlUnit(hitUnit)) {
			hitUnit.stRevive = 2;
		}
		attacker.haveItemRevive2 = false;
		if (attacker.isMy) {
			viewGamePad.viewContinue.upDateWindow();
		}
		if (attacker.idx != hitUnit.idx) {
			attacker.mvpSupport++;
		}
	}

	// アイテム処理 闇
	void doItemDark1(DataUnit attacker) {
		// Darkness is put on the item's user itself, and only when it is not already dark.
		if (isControlUnit(attacker) && attacker.stDark == 0) {
			attacker.stDarkCount = 0;
			attacker.stDark = 1;
		}
	}

	// アイテム処理 大闇
	void doItemDark2(DataUnit attacker) {
		if (isControlUnit(attacker)) {
			attacker.stDark = 2;
		}
	}

	// アイテム処理 毒
	void doItemPoison1(DataUnit attacker, DataUnit hitUnit) {
		if (isControlUnit(hitUnit) && hitUnit.stPoison == 0) {
			// The poison records its user and restarts both poison counters.
			hitUnit.stPoisonUser = attacker;
			hitUnit.stPoisonCount = 0;
			hitUnit.stPoisonDmgCount = 0;
			hitUnit.stPoison = 1;
		}
	}

	// アイテム処理 大毒
	void doItemPoison2(DataUnit attacker, DataUnit hitUnit) {
		if (isControlUnit(hitUnit)) {
			hitUnit.stPoisonUser = attacker;
			hitUnit.stPoisonCount = 0;
			hitUnit.stPoisonDmgCount = 0;
			hitUnit.stPoison = 2;
		}
	}

	// アイテム処理 変身
	void doItemChange(DataUnit attacker) {
		if (!attacker.isDeath()) {
			// Max HP, atk, def and agi drop to 70% with int truncation, so a maxHp of 101 becomes
			// 70. Current HP is scaled only on the controlling device, and both HP values are kept
			// at 1 or more.
			attacker.maxHp = (int) (attacker.maxHp * 0.7f);
			if (attacker.maxHp < 1) {
				attacker.maxHp = 1;
			}
			attacker.atk = (int) (attacker.atk * 0.7f);
			attacker.def = (int) (attacker.def * 0.7f);
			attacker.agi = (int) (attacker.agi * 0.7f);
			attacker.actValPlus *= 0.7f;
			viewGamePad.upDateStatusArea();
			attacker.stChange = 1;

			if (isControlUnit(attacker)) {
				attacker.hp = (int) (attacker.hp * 0.7f);
				if (attacker.hp < 1) {
					attacker.hp = 1;
				}
				attacker.upDateHpGauge();
			}
		}
	}

	// アイテム処理 全回復
	void doItemStHeal(DataUnit attacker, DataUnit hitUnit) {
		if (isControlUnit(hitUnit) && !hitUnit.isDeath()) {
			// Full heal plus both temporary gauge values set to 1000, then debuffs are cleared.
			battle.setHealHpRate(attacker, hitUnit, 1.0f);
			hitUnit.actValPlusTemp = 1000.0f;
			hitUnit.sklValPlusTemp = 1000.0f;
			battle.setDeBuffReset(hitUnit);
		}
		if (attacker.idx != hitUnit.idx) {
			attacker.mvpSupport++;
		}
	}
	// アイテム処理 封魔
	void doItemRat1(DataUnit attacker, DataUnit hitUnit) {
		// Level 1 is set only on a unit without this status, while doItemRat2 overwrites any
		// level.
		if (isControlUnit(hitUnit) && !hitUnit.isDeath() && hitUnit.stRat == 0) {
			hitUnit.stRat = 1;
		}
		if (attacker.idx != hitUnit.idx) {
			attacker.mvpSupport++;
		}
	}

	void doItemRat2(DataUnit attacker, DataUnit hitUnit) {
		if (isControlUnit(hitUnit) && !hitUnit.isDeath()) {
			hitUnit.stRat = 2;
		}
		if (attacker.idx != hitUnit.idx) {
			attacker.mvpSupport++;
		}
	}
}
