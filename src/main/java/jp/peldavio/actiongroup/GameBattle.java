/*
 * Drives one battle on top of TETBattle, using views, the unit array and the local unit taken from
 * BattleActivity in setInstance, which must run before upDate. On each frame it runs CPU AI once
 * the battle has started and advances the action of every unit flagged isAction. It also routes
 * command callbacks to one shared GameCommand. HP callbacks switch units between the death and
 * revive motions. Unit state is sent as a comma-separated record built by createUnitInfo and
 * parsed by setUnitInfo, whose field orders must stay identical. Received command messages and
 * executed-command lists are parsed and handed to GameCommand.
 */
package jp.peldavio.actiongroup;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import jp.peldavio.tet.TETBattle;
import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

class GameBattle extends TETBattle {

    private DataUnit my;
    private BattleActivity activity;

    //================================================================================================================
    //------------------------------------------------------------------------------------------------
    //戦闘関係
    //------------------------------------------------------------------------------------------------
    GameBattle() {
        setupTimeUp(90);
    }

    private DataUnit[] unitData;
    private ViewStage viewStage;
    private ViewGamePad viewGamePad;
    private TETViewChatBox viewChatBox;
    private TETViewItemBox viewItemBox;
    GameCommand gameCommand = new GameCommand();

    @Override
    public void setInstance(Context context) {
        super.setInstance(context);

        // The casts throw ClassCastException unless the context is a BattleActivity whose views
        // are the game's own subclasses.
        activity = (BattleActivity) context;
        viewStage = (ViewStage) activity.viewStage;
        viewGamePad = (ViewGamePad) activity.viewGamePad;

        viewChatBox = activity.viewChatBox;
        viewItemBox = activity.viewItemBox;

        unitData = activity.unitData;
        my = activity.my;

        gameCommand.setInstance(context);
    }

    @Override
    public void upDate() {
        super.upDate();

        GameCommand command = gameCommand;
        // AI waits for battle start, but queued unit actions advance on every frame.
        if (isBattleStart()) {
            command.cpuAi();
        }
        for (DataUnit u : unitData) {
            if (u.isAction) {
                command.upDateAction(u);
            }
        }

        viewStage.upDate();
        viewGamePad.upDate();

        // The item box button list is refreshed only while the box is open.
        if (viewItemBox.isOpen) {
            viewItemBox.upDateBtnList();
        }
    }

    @Override
    protected void upDateDiff(final long diff) {
        // Elapsed time builds up only for units with an attack boost. For example, diffs of 100
        // give 100, 200 and then 300, and the boost is cleared on the third frame because 300
        // exceeds 288.
        for (DataUnit u : unitData) {
            if (u.stAtkUp == 0) {
                continue;
            }
            //攻撃力UPカウント中の場合
            if ((u.stAtkUpCount += diff) > 288L) {
                u.stAtkUpCount = 0;
                u.stAtkUp = 0;
            }
        }
    }
    //================================================================================================================


    //================================================================================================================
    //------------------------------------------------------------------------------------------------
    //TETBattleのコールバック処理

    @Override
    public void setCmd(int cmdKind, TETDataUnit user, int targetIdx) {
        gameCommand.setCmd(cmdKind, (DataUnit) user, targetIdx);
    }

    @Override
    protected void upDateCmdListHost() {
        gameCommand.upDateCmdList();
    }

    //------------------------------------------------------------------------------------------------
    //ホストチェンジ時の処理
    @Override
    protected void changeHost() {
        // This reads the local unit from the activity again, and the local variable hides the
        // field.
        DataUnit my = activity.my;
        if (!activity.isHost()) {
            return;
        }
        //コマンド選択中でない場合は対象外
        if (!my.isCmdSelect) {
            return;
        }
        //自軍のコマンドを登録
        gameCommand.addCmdList(my.sendCmdKind, my, my.sendCmdTargetIdx);
    }

    @Override
    protected void endReadyCount() {
        viewStage.startCountRemove();
        viewStage.startWinPointRemove();
        viewStage.encounterMsgRemove();
    }
    //================================================================================================================


    //================================================================================================================
    //------------------------------------------------------------------------------------------------
    //自分のゲージMax時にコールバック
    @Override
    protected void myGaugeMax() {
        viewStage.screenFlashFront(5, Color.WHITE, 150);
        viewGamePad.upDateCmdBtn();
    }
    //================================================================================================================


    //================================================================================================================
    //------------------------------------------------------------------------------------------------
    //アップデート
    @Override
    protected void upDateUnit(final TETDataUnit u, final long diff) {
        super.upDateUnit(u, diff);
    }

    //======================================================================================================
    //死亡、復活処理
    //======================================================================================================
    @Override
    protected void upDateHpEnd(final TETDataUnit target, final boolean prevIsDeath) {
        // Everything below runs only when the death state has actually changed during this HP
        // update.
        final DataUnit t = (DataUnit) target;
        t.upDateHpGauge();

        //死亡条件が変わった場合の処理
        if (prevIsDeath != t.isDeath()) {
            if (t.isDeath()) {
                // A non-player unit is turned to direction 1 and a player unit to direction 3.
                t.direction = !t.isPlayer() ? 1 : 3;
                t.setMotionDeath();
                sound.playSE(9);
                if (isControlUnit(t)) {
                    t.shield = 0;
                    setDeBuffReset(t);
                }
            } else {
                t.setMotionRevive();
                sound.playSE(11);
                viewStage.effect.setEffItem(109, t);
                t.isDeathTurnEnd = false;
            }
            //キャラ死亡、復活処理
            if (t.isCmdSelect && t.cmdKindSave <= 100) {
                t.isCmdSelect = false;
            }
            if (t.isMy) {
                viewGamePad.upDateCmdBtn();
                viewGamePad.viewContinue.upDate();
            }

            //死んだ場合があなたが対象にしている相手の場合
            if (t.idx == viewGamePad.targetEnemy.idx && t.isDeath()) {
                viewGamePad.targetChangeNext(t, true);
            }
        }
    }

    //------------------------------------------------------------------------------------------------
    //戦闘終了時コールバック
    @Override
    protected void endBattle(int endKind) {
        super.endBattle(endKind);
    }

    //------------------------------------------------------------------------------------------------
    //ダメージ計算用

    @Override
    protected int getDamage(TETDataUnit user, TETDataUnit target, float base) {
        return calcDamage(user, target, base, 0.2f, 0.1f, 0.25f);
    }


    //------------------------------------------------------------------------------------------------
    //戦闘に参加させるユニットかどうか
    @Override
    protected boolean isFightUnit(TETDataUnit u) {
        //生存中か復活待ちで、切断されていない場合は対象
        return (u.isAlive() || u.isReviveState()) && !u.isDisconnect;
    }

    @Override
    protected boolean isContinueWait() {
        // Always returns false, so the battle never waits for a continue.
        return false;
    }
    //================================================================================================================


    //================================================================================================================
    //------------------------------------------------------------------------------------------------
    //送信時
    //unitsInfo作成用のメソッド
    @Override
    protected String createUnitInfo(TETDataUnit unit) {
        // The record has 32 fields: 0 idx, 1 hp, 2-3 gauges, 4-6 talk, 7-12 statuses, 13 action
        // flag, 14-21 four damage-label pairs, 22 skill state, 23-24 event, 25 direction, 26-27
        // position, 28-29 attack, 30 shield and 31 dodge. The trailing comma is harmless because
        // String.split drops trailing empty strings.
        DataUnit u = (DataUnit) unit;
        StringBuilder sb = new StringBuilder();
        //0キャラクター
        sb.append(u.idx).append(",");
        //1
        sb.append(u.hp).append(",");
        //2
        sb.append(Math.round(u.actVal * 10.0f) / 10.0f).append(",");
        //3
        sb.append(Math.round(u.sklVal * 10.0f) / 10.0f).append(",");

        sb.append(u.sendTalkIdx).append(",");

        sb.append(u.sendTalkCategory).append(",");

        sb.append(u.sendTalkMsgNum).append(",");

        sb.append(u.stRevive).append(",");
        sb.append(u.stRat).append(",");
        sb.append(u.stDark).append(",");
        sb.append(u.stPoison).append(",");
        sb.append(u.stFreeze).append(",");
        sb.append(u.stWater).append(",");

        sb.append(u.sendBattleActionFlag).append(",");

        for (int i = 0; i < 4; i++) {
            sb.append(u.sendDmgLabelIdx[i]).append(",");
            sb.append(u.sendDmgLabelNum[i]).append(",");
        }

        sb.append(u.sklState).append(",");

        sb.append(u.sendEventIdx).append(",");

        sb.append(u.sendEventNum).append(",");

        sb.append(u.direction).append(",");

        sb.append(Math.round(u.baseX * 10.0f) / 10.0f).append(",");
        sb.append(Math.round(u.baseY * 10.0f) / 10.0f).append(",");

        sb.append(u.sendAtkIdx).append(",");

        sb.append(u.sendAtkNum).append(",");

        sb.append(u.shield).append(",");

        sb.append(u.sendDodgeIdx).append(",");

        return sb.toString();
    }

    //------------------------------------------------------------------------------------------------
    //受信時
    //unitsInfo受信時用のメソッド
    @Override
    protected void setUnitInfo(TETDataUnit unit, String[] data) {
        // Field 0 is not read here. Each *Idx field works as a change marker, so a talk, damage
        // label, event, attack or dodge fires only when the received index differs from the stored
        // one, and a repeated record does not replay it.
        DataUnit u = (DataUnit) unit;

        setHp(u, Integer.parseInt(data[1]));

        u.actVal = Float.parseFloat(data[2]);
        u.sklVal = Float.parseFloat(data[3]);

        int idx;
        idx = Integer.parseInt(data[4]);
        if (u.sendTalkIdx != idx) {
            u.sendTalkIdx = idx;
            int msgIdx = Integer.parseInt(data[5]), msgNum = Integer.parseInt(data[6]);
            viewChatBox.setTalk(u, msgIdx, msgNum);
        }

        u.stRevive = Integer.parseInt(data[7]);
        u.stRat = Integer.parseInt(data[8]);
        u.stDark = Integer.parseInt(data[9]);
        u.stPoison = Integer.parseInt(data[10]);
        u.stFreeze = Integer.parseInt(data[11]);
        u.stWater = Integer.parseInt(data[12]);

        int i = 13;
        u.sendBattleActionFlag = Integer.parseInt(data[i++]);
        for (int n = 0; n < 4; n++) {
            idx = Integer.parseInt(data[i++]);
            int n2 = Integer.parseInt(data[i++]);
            if (u.sendDmgLabelIdx[n] != idx) {
                u.sendDmgLabelIdx[n] = idx;
                // Damage-label slot n is credited to unitData[n], so the unit array needs at least
                // four entries.
                setDmgLabel(unitData[n], u, n2);
            }
        }

        u.sklState = Integer.parseInt(data[i++]);

        idx = Integer.parseInt(data[i++]);
        if (u.sendEventIdx != idx) {
            u.sendEventIdx = idx;
            u.sendEventNum = Integer.parseInt(data[i++]);
        } else {
            // When the index has not changed, the number field is skipped anyway so that i stays
            // aligned with the fields after it.
            i++;
        }

        u.direction = Integer.parseInt(data[i++]);
        u.baseX = Float.parseFloat(data[i++]);
        u.baseY = Float.parseFloat(data[i++]);

        idx = Integer.parseInt(data[i++]);
        if (u.sendAtkIdx != idx) {
            u.sendAtkIdx = idx;
            u.sendAtkNum = Integer.parseInt(data[i++]);
        } else {
            i++;
        }

        u.shield = Integer.parseInt(data[i++]);

        // The dodge index is the last field, so i is not advanced.
        idx = Integer.parseInt(data[i]);
        if (u.sendDodgeIdx != idx) {
            u.sendDodgeIdx = idx;
            u.setMotionRotate();
        }

        //オブジェクトに値をセットしてから判断
        u.upDateActGauge();
        u.upDateSklGauge();
    }


    //------------------------------------------------------------------------------------------------
    //コマンドを受け取った時
    @Override
    protected void receiveCmdData(TETDataUnit unit, String received) {
        // The message is "cmdIdx,kind,target", and a repeated cmdIdx is dropped so the same
        // command is not queued twice.
        String[] data = received.split(",");

        int cmdIdx = Integer.parseInt(data[0]);
        if (unit.sendCmdIdx == cmdIdx) {
            return;
        }

        unit.sendCmdIdx = cmdIdx;
        int cmdKind = Integer.parseInt(data[1]), targetIdx = Integer.parseInt(data[2]);

        gameCommand.addCmdList(cmdKind, (DataUnit) unit, targetIdx);
    }

    //------------------------------------------------------------------------------------------------
    //実行コマンドリストを受け取った時
    @Override
    protected void setDoCmdListData(String received) {
        String[] data = received.split(",");
        int s = 0;
        int cmdCount = Integer.parseInt(data[s++]);
        // The declared count is capped at the number of complete triples. For example, "3"
        // followed by seven values gives a length of 8, (8-1)/3 = 2, so two commands are read; a
        // negative count reads none.
        cmdCount = Math.min(cmdCount, (data.length - s) / 3);

        ArrayList<TETDataCmd> cmdList = new ArrayList<>();

        for (int i = 0; i < cmdCount; i++) {
            TETDataCmd cmd = new TETDataCmd();
            cmd.kind = Integer.parseInt(data[s++]);
            cmd.userIdx = Integer.parseInt(data[s++]);
            cmd.targetIdx = Integer.parseInt(data[s++]);

            cmdList.add(cmd);
        }
        gameCommand.setUnitAction(cmdList);
    }
    //================================================================================================================
}
