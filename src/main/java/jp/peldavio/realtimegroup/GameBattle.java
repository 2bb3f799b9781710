/*
 * Drives a battle on top of TETBattle and hands command queuing and execution to GameCommand. Each
 * upDate lets the CPU create commands when allowed, runs the action of every unit flagged isAction
 * and then its movement, and refreshes the stage, the game pad and an open item box. setInstance
 * must run first, because it wires the views and unitData from the BattleActivity context. Unit
 * state travels as comma-separated text: createUnitInfo writes fields in the order setUnitInfo
 * reads them, and two parsers turn command messages into GameCommand calls.
 */
package jp.peldavio.realtimegroup;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import jp.peldavio.tet.TETBattle;
import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

class GameBattle extends TETBattle {
	// ====================================================================================================
	// 接続
	// ====================================================================================================
	GameCommand gameCommand;		// コマンドの準備・実行処理クラス
	// 全ユニットデータ
	private DataUnit[] unitData;
	// ゲーム描画
	private ViewStage viewStage;
	private ViewGamePad viewGamePad;
	private TETViewChatBox viewChatBox;	// 会話表示クラス
	private TETViewItemBox viewItemBox;		// アイテム表示クラス
	// ゲーム本体
	private BattleActivity activity;
	GameBattle() {
		gameCommand = new GameCommand();
		setupTimeUp(90);
	}
	// 必要アクティビティの設定・他クラスへの設定
	@Override
	public void setInstance(Context context) {
        super.setInstance(context);
		activity = (BattleActivity)context;
		viewStage = (ViewStage)activity.viewStage;
		viewGamePad = (ViewGamePad)activity.viewGamePad;
		viewChatBox = activity.viewChatBox;
		viewItemBox = activity.viewItemBox;
		// This holds the activity's own array reference, so units changed here are the same
		// objects the activity uses.
		unitData = activity.unitData;
		gameCommand.setInstance(context);
	}
	@Override
	public void upDate() {
		super.upDate();
		// CPUの行動を生成
		if (isCmdCreate()) {
			gameCommand.cpuAi();
		}
        // コマンドの実行
		for (DataUnit unit : unitData) {
			// ユニット行動
			if (unit.isAction) {
				gameCommand.upDateAction(unit);
			}
	        // 移動更新
    		unit.upDateMove();
		}
		// 描画情報の更新
		viewStage.upDateDraw();
		viewGamePad.upDate();
		// アイテムのタッチ更新
		if (viewItemBox.isOpen) {
			viewItemBox.upDateBtnList();
		}
	}
	// ====================================================================================================
	// 親・ゲーム進行類
	// ====================================================================================================
	// コマンドのセット
	@Override
	public void setCmd(int kind, TETDataUnit unit, int targetIdx) {
		gameCommand.setCmd(kind, (DataUnit)unit, targetIdx);
	}
	// host側の定期処理
	@Override
	protected void upDateCmdListHost() {
		gameCommand.upDateCmdList();
	}
	// hostの変更があった時の処理
	@Override
	protected void changeHost() {
		// When this client has become host, a command the local unit has selected (isCmdSelect) is
		// put on the command list with its kind and target.
		DataUnit my = activity.my;
		if (activity.isHost()) {
			// 選択中のコマンドをコマンドリストに追加する
			if (my.isCmdSelect) {
				gameCommand.addCmdList(my.sendCmdKind, my, my.sendCmdTargetIdx);
			}
		}
	}
	// カウント終了時のリソース解放
	@Override
	protected void endReadyCount() {
		viewStage.startCountRemove();			// 3・2・1
		viewStage.startWinPointRemove();		// 各待機メッセージ
		viewStage.encounterMsgRemove();			// 遭遇
	}
	// 自分のゲージが最大になったときの処理
	@Override
	protected void myGaugeMax() {
		viewStage.screenFlashFront(5, Color.WHITE, 150);
		viewGamePad.upDateCmdBtn();
	}
	// ユニット毎の更新処理
    @Override
    protected void upDateUnit(TETDataUnit u, long frameCounter) {
    	super.upDateUnit(u, frameCounter);
	}
	// HP更新後の処理
	@Override
	protected void upDateHpEnd(TETDataUnit unit, boolean isDeathBefore) {
        DataUnit deathUnit = (DataUnit)unit;
		deathUnit.upDateHpGauge();
		// 死亡と復活描画
		if (isDeathBefore != deathUnit.isDeath()) {
			if (deathUnit.isDeath()) {
				deathUnit.setMotionDeath();
				sound.playSE(9);
				// A controlled unit that dies loses its shield and has its status effects reset.
				if (isControlUnit(deathUnit)) {
					deathUnit.shield = 0;				// 障壁を解除
					setDeBuffReset(deathUnit);			// 状態異常解除
				}
			} else {
				deathUnit.setMotionRevive();
				sound.playSE(11);
				viewStage.effect.setEffItem(109, deathUnit);
				deathUnit.isDeathTurnEnd = false;
			}
            // 強制解除
            if (deathUnit.isCmdSelect && deathUnit.cmdKindSave <= 100) deathUnit.isCmdSelect = false;
			if (deathUnit.isMy) {
				viewGamePad.upDateCmdBtn();
				viewGamePad.viewContinue.upDate();
			}
			// 死亡したユニットを対象に指定中のとき、対象ユニットを次へ変更
			if (deathUnit.idx == viewGamePad.targetEnemy.idx && deathUnit.isDeath()) {
				viewGamePad.targetChangeNext(deathUnit, true);
			}
		}
	}
	// 戦闘メイン処理終了
	@Override
	protected void endBattle(int winResult) {
        super.endBattle(winResult);
	}
	// ====================================================================================================
	// 実行・継承
	// ====================================================================================================
	// ダメージ計算
	@Override
	protected int getDamage(TETDataUnit attacker, TETDataUnit defender, float skillRange) {
		return calcDamage(attacker, defender, skillRange, 0.3f, 0.15f, 0.3f);
	}
	// 戦闘に参加するユニットか否か
	@Override
	protected boolean isFightUnit(TETDataUnit unit) {
		// A unit fights when it is not disconnected and either its death has not ended its turn or
		// it is in a revive state.
		return (unit.isDeathTurnEnd == false || unit.isReviveState()) && unit.isDisconnect == false;
	}
	// 送信するユニット情報の作成
	@Override
	protected String createUnitInfo(TETDataUnit u) {
		DataUnit unit = (DataUnit)u;
		StringBuilder builder = new StringBuilder();
		builder.append(unit.idx); builder.append(",");
		builder.append(unit.hp); builder.append(",");
		// actVal and sklVal are sent rounded to one decimal: 12.345 becomes round(123.45) = 123,
		// then 12.3.
		builder.append(Math.round(unit.actVal * 10) / 10f); builder.append(",");
		builder.append(Math.round(unit.sklVal * 10) / 10f); builder.append(",");
		builder.append(unit.cellIdx); builder.append(",");
		builder.append(unit.sendTalkIdx); builder.append(",");
		builder.append(unit.sendTalkCategory); builder.append(",");
		builder.append(unit.sendTalkMsgNum); builder.append(",");
		builder.append(unit.shield); builder.append(",");
		builder.append(unit.stRevive); builder.append(",");
		builder.append(unit.stRat); builder.append(",");
		builder.append(unit.stDark); builder.append(",");
		builder.append(unit.stPoison); builder.append(",");
		builder.append(unit.stFreeze); builder.append(",");
		builder.append(unit.stWater); builder.append(",");
		builder.append(unit.sendBattleActionFlag); builder.append(",");
		// Seven index/number pairs fill fields 16 to 29, so a message has 30 fields; the trailing
		// comma adds no field, because String.split drops trailing empty strings.
		for (int i = 0; i < 7; i++) { builder.append(unit.sendDmgLabelIdx[i]); builder.append(","); builder.append(unit.sendDmgLabelNum[i]); builder.append(","); }
		return builder.toString();
	}
	// 受信したユニット情報をセット
	@Override
	protected void setUnitInfo(TETDataUnit u, String[] fields) {
		// Fields are read at the positions createUnitInfo writes; fields 0 and 4 (idx and cellIdx)
		// are not applied here, and any non-numeric field throws NumberFormatException.
		DataUnit unit = (DataUnit)u;
		// 現在の状態
		setHp(unit, Integer.parseInt(fields[1]));
		unit.actVal = Float.parseFloat(fields[2]);
		unit.sklVal = Float.parseFloat(fields[3]);
		// 吹き出し
		int talkIdx = Integer.parseInt(fields[5]);
		// The bubble is set only when the talk index differs from the last one seen, so a repeated
		// state does not reapply it.
		if (unit.sendTalkIdx != talkIdx) {
			unit.sendTalkIdx = talkIdx;
			int talkCategory = Integer.parseInt(fields[6]);
			int talkMsgNum = Integer.parseInt(fields[7]);
			viewChatBox.setTalk(unit, talkCategory, talkMsgNum);
		}
		unit.shield = Integer.parseInt(fields[8]);
		unit.stRevive = Integer.parseInt(fields[9]);
		unit.stRat = Integer.parseInt(fields[10]);
		unit.stDark = Integer.parseInt(fields[11]);
		unit.stPoison = Integer.parseInt(fields[12]);
		unit.stFreeze = Integer.parseInt(fields[13]);
		unit.stWater = Integer.parseInt(fields[14]);
		unit.sendBattleActionFlag = Integer.parseInt(fields[15]);
		// ダメージ表記 - 番号が変わったときのみラベルをセット
		int i = 16;
		// Slot j is passed with unitData[j], so unitData needs at least seven entries; a label is
		// shown only when that slot's index changes.
		for (int j = 0; j < 7; j++) {
			int labelIdx = Integer.parseInt(fields[i]); i++;
			int labelNum = Integer.parseInt(fields[i]); i++;
			if (unit.sendDmgLabelIdx[j] != labelIdx) {
				unit.sendDmgLabelIdx[j] = labelIdx;
				setDmgLabel(unitData[j], unit, labelNum);
			}
		}
		unit.upDateActGauge();
		unit.upDateSklGauge();
	}
	// コマンドデータの解析
	@Override
	protected void receiveCmdData(TETDataUnit u, String data) {
		// The format is count,kind,targetIdx; a count equal to the unit's last sendCmdIdx means
		// the command was already queued, so it is ignored.
		String[] fields = data.split(",");
		int sendCount = Integer.parseInt(fields[0]);
		if (u.sendCmdIdx != sendCount) {
			u.sendCmdIdx = sendCount;
			int sendCmdKind = Integer.parseInt(fields[1]);
			int sendCmdTargetIdx = Integer.parseInt(fields[2]);
			gameCommand.addCmdList(sendCmdKind, (DataUnit)u, sendCmdTargetIdx);
		}
	}
	// 行動リストデータの解析
	@Override
	protected void setDoCmdListData(String data) {
		// The format is a count followed by kind,userIdx,targetIdx triples; for example
		// "2,1,0,3,6,3,0" yields two commands, (1,0,3) and (6,3,0).
		String[] fields = data.split(",");
		int dataSize = Integer.parseInt(fields[0]);
        ArrayList<TETDataCmd> data2 = new ArrayList<TETDataCmd>();
        TETDataCmd cmd;
        int i = 1;
        for (int j = 0; j < dataSize; j++) {
            cmd = new TETDataCmd();
            cmd.kind = Integer.parseInt(fields[i]); i++;
            cmd.userIdx = Integer.parseInt(fields[i]); i++;
            cmd.targetIdx = Integer.parseInt(fields[i]); i++;
            data2.add(cmd);
        }
        // 行動リストをセット
        gameCommand.setUnitAction(data2);
	}
	@Override
	protected void upDateDiff(long diff) {
	}
	@Override
	protected boolean isContinueWait() {
		return false;
	}
}
