/*
 * Runs the boss-battle rules on top of TETBattle's battle loop. setInstance must run first: it
 * copies the views and unit arrays from the BattleActivity that later hooks use. Each upDate runs
 * CPU thinking once the battle has started, advances unit actions, clears stale command selections
 * and refreshes the views, while upDateDiff expires timed statuses. HP changes go through
 * upDateHpEnd for death and revive handling. Unit state crosses the network as comma-separated
 * strings: createUnitInfo builds them and setUnitInfo reads them back by fixed position. Received
 * commands are queued or applied through GameCommand.
 */
package jp.peldavio.actionboss;

import android.content.Context;

import java.util.ArrayList;

import jp.peldavio.tet.TETBattle;
import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

class GameBattle extends TETBattle {
    //--------------------------------------------------
    //  Var
    //--------------------------------------------------
    private BattleActivity activity;
    /**
     * Built in the constructor and bound to the context in setInstance; the command hooks below
     * forward to it.
     */
    GameCommand gameCommand;
    private ViewStage viewStage;
    private ViewGamePad viewGamePad;
    private TETViewChatBox viewChatBox;
    private TETViewItemBox viewItemBox;
    /**
     * All units. upDate walks it, and setUnitInfo indexes it by damage-label slot; playerData and
     * enemyData are the per-side arrays used for status expiry.
     */
    private DataUnit[] unitData;
    private DataUnit[] playerData;
    private DataUnit[] enemyData;

    //--------------------------------------------------
    //  New
    //--------------------------------------------------
    GameBattle(){
        upDateCountNoPause = true;

        gameCommand = new GameCommand();
    }

    //--------------------------------------------------
    //  SetUp
    //--------------------------------------------------
    @Override
    public void setInstance(Context ctx){
        super.setInstance(ctx);

        // The cast fails unless the context is a BattleActivity; the views and arrays below come
        // from it, so setInstance must run before upDate or any hook that touches them.
        activity = (BattleActivity) ctx;
        viewStage = (ViewStage) activity.viewStage;
        viewGamePad = (ViewGamePad) activity.viewGamePad;
        viewChatBox = activity.viewChatBox;
        viewItemBox = activity.viewItemBox;

        unitData = activity.unitData;
        playerData = activity.playerData;
        enemyData = activity.enemyData;

        gameCommand.setInstance(ctx);
    }

    //---------------------------------------------------------------------------------
    //
    //  UpDate
    //
    //---------------------------------------------------------------------------------
    @Override
    public void upDate(){
        super.upDate();

        GameCommand gameCmd = gameCommand;

        //CPUの思考
        if(isBattleStart()) gameCmd.cpuAi();

        for(DataUnit unit : unitData){
            //アクションのUpDate
            if(unit.isAction) gameCmd.upDateAction(unit);

            //コマンド選択状態を一定カウント経過で解除
            if(unit.isCmdSelect && upDateCount - unit.isCmdSelectCountSave > 150) unit.isCmdSelect = false;
        }
        viewStage.upDate();

        viewGamePad.upDate();

        // アイテムBtnのUpDate処理（開いている時のみ）
        if(viewItemBox.isOpen) viewItemBox.upDateBtnList();
    }

    @Override
    protected void upDateDiff(long tmSec) {
        //各キャラクターの経過時間による状態解除
        //強化値
        // 一定時間以上経過したか判定
        for(DataUnit unit : playerData){
            //攻撃上昇
            if (unit.stAtkUp != 0 && (unit.stAtkUpCount += tmSec) > 312) {
                unit.stAtkUpCount = 0;
                unit.stAtkUp = 0;
            }
            // 闇発動中かつ、一定時間以上経過したか判定
            if(unit.stDark==2 && (unit.stDarkCount += tmSec) > 288){
                unit.stDarkCount = 0;
                unit.stDark = 0;
            }
        }

        //敵
        for(DataUnit unit : enemyData){
            //攻撃上昇
            if (unit.stAtkUp != 0 && (unit.stAtkUpCount += tmSec) > 312) {
                unit.stAtkUpCount = 0;
                unit.stAtkUp = 0;
            }

            // バリアの判定
            if(unit.isBarrier() && (unit.barrierCount += tmSec) > 288){
                unit.barrierCount = 0;
                unit.barrierNum = 0;
            }
        }
    }

    //---------------------------------------------------------------------------------
    //
    //  Command
    //
    //---------------------------------------------------------------------------------
    // 内部から操作するコマンド処理
    @Override
    public void setCmd(int kind, TETDataUnit unit, int targetIdx){
        gameCommand.setCmd(kind, (DataUnit)unit, targetIdx);
    }

    @Override
    protected void upDateCmdListHost() { gameCommand.upDateCmdList(); }

    /**
     * When the host changes and this device is now host while its own unit is still selecting, the
     * pending command is queued again from the saved kind and target.
     */
    @Override
    protected void changeHost(){
        DataUnit my = activity.my;
        //自分がホストで、コマンド選択中ならコマンドリストに追加
        if(activity.isHost() && my.isCmdSelect) gameCommand.addCmdList(my.sendCmdKind, my, my.sendCmdTargetIdx);
    }

    //---------------------------------------------------------------------------------
    //
    //  NOTE: endReadyCount：カウントダウンが終わった時の処理（バトル開始の直後）
    //
    //---------------------------------------------------------------------------------
    @Override
    protected void endReadyCount(){
        viewStage.startCountRemove();
        viewStage.startWinPointRemove();
        viewStage.encounterMsgRemove();
    }

    //---------------------------------------------------------------------------------
    //
    //  NOTE: myGaugeMax：アクションゲージが最大になった瞬間の処理
    //
    //---------------------------------------------------------------------------------
    @Override
    protected void myGaugeMax(){
        viewStage.screenFlashFront(5, -1, 150);
        viewGamePad.upDateCmdBtn();
    }

    //---------------------------------------------------------------------------------
    //
    //  NOTE: upDateUnit：ゲージ処理中の処理
    //
    //---------------------------------------------------------------------------------
    @Override
    protected void upDateUnit(TETDataUnit unit, long tmSec) {
        super.upDateUnit(unit, tmSec);
    }

    //---------------------------------------------------------------------------------
    //
    //  NOTE: upDateHpEnd：HPを変更し終わった時の処理
    //  　　　 　prevIsDeath：upDateHp実行前の死亡判定
    //
    //---------------------------------------------------------------------------------
    @Override
    protected void upDateHpEnd(TETDataUnit tetUnit, boolean prevIsDeath){
        //HPの表示を強制的に更新
        DataUnit unit = (DataUnit)tetUnit;
        // The gauge is refreshed even when the death state did not change; everything below runs
        // only on a death or revive transition.
        unit.upDateHpGauge();

        //死亡状態が変化した場合の処理
        if(prevIsDeath != unit.isDeath()){
            if(unit.isDeath()){
                //倒された
                unit.direction = unit.isPlayer() ? 3 : 1;
                unit.setMotionDeath();
                sound.playSE(9);

                // 操作権を持つユニットのみ処理する
                if(isControlUnit(unit)){
                    // Shield and debuffs are cleared only for units this device controls; other
                    // units get these values from their owners through setUnitInfo.
                    unit.shield = 0;
                    setDeBuffReset(unit);
                }

                //最終攻撃を行ったユニットを更新
                if(unit.isEnemy()){
                    // When an enemy dies, the last-attack list is reduced to its most recently
                    // added unit. For example [A, B, C] becomes [C], and an empty list stays
                    // empty.
                    TETDataUnit tmpUnit = lastAttackFinalAddUnit();
                    lastAttackReset();
                    if(tmpUnit != null) lastAttackAdd(tmpUnit);
                }
            }else{
                //復活
                unit.setMotionRevive();
                sound.playSE(11);
                viewStage.effect.setEffItem(109, unit);

                //死亡ターン終了フラグを初期化
                unit.isDeathTurnEnd = false;
            }

            //コマンド選択状態を解除
            if(unit.isCmdSelect && unit.cmdKindSave <= 100) unit.isCmdSelect = false;

            //自分の場合はボタン表示を更新
            if(unit.isMy){
                viewGamePad.upDateCmdBtn();
                viewGamePad.viewContinue.upDate();
            }
            //ターゲットが死亡した場合は、次のユニットをターゲットにする
            if(unit.idx == viewGamePad.targetEnemy.idx && unit.isDeath()) viewGamePad.targetChangeNext(unit, true);
        }
    }

    //最後に追加された最終攻撃ユニット
    private TETDataUnit lastAttackFinalAddUnit(){
        // Returns the newest entry, or null when the list is empty (idx is then -1).
        int idx = lastAttackUnit.size()-1;
        if(idx<0){
            return null;
        }else{
            return lastAttackUnit.get(idx);
        }
    }

    //最終攻撃ユニットとして登録するか判定（敵と登録済みのユニットは除外）
    @Override
    protected boolean isSetLastAttack(TETDataUnit unit){
        // A null unit falls through and returns true. Units are matched by idx, so a second entry
        // with the same idx is refused even if it is a different object.
        if(unit!=null) {
            //敵の場合は最終攻撃の対象にしない
            if(unit.isEnemy()){
                return false;

            //二重登録しない処理
            }else{
                //現在最後の攻撃に登録されているか
                for(TETDataUnit attackUnit : lastAttackUnit){
                    if(attackUnit.idx==unit.idx){
                        return false;
                    }
                }
            }
        }

        return true;
    }

    //バトル終了処理
    @Override
    protected void endBattle(int typeEnd) {
        //ダブルKOはプレイヤーの敗北と同じ扱い
        if(typeEnd==3) typeEnd = 1;

        super.endBattle(typeEnd);

    }

    //---------------------------------------------------------------------------------
    //
    //  Damage func
    //
    //---------------------------------------------------------------------------------
    @Override
    protected int getDamage(TETDataUnit unitA, TETDataUnit unitD, float ratV) {
        // Fixed ratio arguments for this game; the damage formula itself is in the base class's
        // calcDamage.
        return calcDamage(unitA, unitD, ratV, 0.2f, 0.01f, 0.2f);
    }

    @Override
    protected boolean isFightUnit(TETDataUnit unit) {
        // A unit counts as fighting when it is alive or in the revive state, and not disconnected.
        return (unit.isAlive() || unit.isReviveState()) && !unit.isDisconnect;
    }

    //---------------------------------------------------------------------------------
    //
    //  TCP/IP function
    //
    //---------------------------------------------------------------------------------
    @Override
    protected String createUnitInfo(TETDataUnit tetUnit) {
        //文字列を生成
        StringBuilder users = new StringBuilder();
        DataUnit unit = (DataUnit)tetUnit;

        //送信データ
        users.append(unit.idx).append(",");
        users.append(unit.hp).append(",");
        // Rounds to one decimal place to keep the string short. For example, 3.456 becomes 34.56,
        // then rounds to 35, then gives 3.5.
        users.append(Math.round(unit.actVal*10)/10f).append(",");
        users.append(Math.round(unit.sklVal*10)/10f).append(",");

        users.append(unit.sendTalkIdx).append(",");
        users.append(unit.sendTalkCategory).append(",");
        users.append(unit.sendTalkMsgNum).append(",");

        users.append(unit.stRevive).append(",");
        users.append(unit.stRat).append(",");
        users.append(unit.stDark).append(",");
        users.append(unit.stPoison).append(",");
        users.append(unit.stFreeze).append(",");
        users.append(unit.stWater).append(",");

        users.append(unit.missionSuccess).append(",");

        // ダメージラベル
        if(unit.isPlayer()) {
            // Players send slots 4 to 6 (three pairs) and enemies send slots 0 to 3 (four pairs),
            // so both take exactly eight fields, 14 to 21.
            for (int i = 4; i < 7; i++) {
                users.append(unit.sendDmgLabelIdx[i]).append(",");
                users.append(unit.sendDmgLabelNum[i]).append(",");
            }
            // These two zeros pad the player's three pairs to the enemy's four, so the fields from
            // 22 on keep the same positions for both.
            users.append("0,").append("0,");// プレイヤーなのでダミー値を追加
        }else{
            for (int i = 0; i < 4; i++) {
                users.append(unit.sendDmgLabelIdx[i]).append(",");
                users.append(unit.sendDmgLabelNum[i]).append(",");
            }
        }

        users.append(unit.sklState).append(",");
        users.append(unit.sendEventIdx).append(",");
        users.append(unit.sendEventNum).append(",");

        users.append(unit.direction).append(",");
        users.append(Math.round(unit.baseX*10)/10f).append(",");
        users.append(Math.round(unit.baseY*10)/10f).append(",");

        users.append(unit.sendAtkIdx).append(",");
        users.append(unit.sendAtkNum).append(",");

        users.append(unit.shield).append(",");

        // The tail depends on the unit type: monsters send two fields (31 and 32) and others send
        // one (31), so the string length varies.
        if(unit.isMonster){
            users.append(unit.chainNum).append(",");
            users.append(unit.chainLimitSec).append(",");
        }else{
            users.append(unit.sendDodgeIdx).append(",");
        }

        return users.toString();
    }

    @Override
    protected void setUnitInfo(TETDataUnit tetUnit, String[] stateBuf) {
        // Reused as the received event counter for talk, damage labels, events, attacks and dodge.
        // Each effect runs only when its counter differs from the stored one, so a repeated packet
        // does not replay it.
        int idx = 0;
        DataUnit unit = (DataUnit)tetUnit;
        //受信データでユニットの値を更新

        setHp(unit, Integer.parseInt(stateBuf[1]));
        unit.actVal = Float.parseFloat(stateBuf[2]);
        unit.sklVal = Float.parseFloat(stateBuf[3]);

        idx = Integer.parseInt(stateBuf[4]);
        if(unit.sendTalkIdx != idx) {
            unit.sendTalkIdx = idx;
            int category = Integer.parseInt(stateBuf[5]);
            int msgNum = Integer.parseInt(stateBuf[6]);
            viewChatBox.setTalk(unit, category, msgNum);
        }

        //状態
        unit.stRevive = Integer.parseInt(stateBuf[7]);
        unit.stRat = Integer.parseInt(stateBuf[8]);
        unit.stDark = Integer.parseInt(stateBuf[9]);
        unit.stPoison = Integer.parseInt(stateBuf[10]);
        unit.stFreeze = Integer.parseInt(stateBuf[11]);
        unit.stWater = Integer.parseInt(stateBuf[12]);

        unit.missionSuccess = Integer.parseInt(stateBuf[13]);

        // ダメージラベルの再設定
        int setIdx = 14;
        if(unit.isPlayer()) {
            for (int i = 4; i < 7; i++) {
                idx = Integer.parseInt(stateBuf[setIdx++]);
                int labelNum = Integer.parseInt(stateBuf[setIdx++]);
                if(unit.sendDmgLabelIdx[i] != idx) {
                    unit.sendDmgLabelIdx[i] = idx;
                    // The slot index i also selects unitData[i] as the first argument of
                    // setDmgLabel, so slots match positions in unitData.
                    setDmgLabel(unitData[i], unit, labelNum);
                }
            }
        }else{
            for (int i = 0; i < 4; i++) {
                idx = Integer.parseInt(stateBuf[setIdx++]);
                int labelNum = Integer.parseInt(stateBuf[setIdx++]);
                if(unit.sendDmgLabelIdx[i] != idx) {
                    unit.sendDmgLabelIdx[i] = idx;
                    setDmgLabel(unitData[i], unit, labelNum);
                }
            }
        }

        // The position is fixed at 22 rather than taken from setIdx: for players setIdx stops at
        // 20, and the padding pair at 20-21 is skipped.
        unit.sklState = Integer.parseInt(stateBuf[22]);

        idx = Integer.parseInt(stateBuf[23]);
        if(unit.sendEventIdx != idx) {
            unit.sendEventIdx = idx;
            // The number is taken only when the index changes; otherwise the old sendEventNum is
            // kept. The attack fields below follow the same rule.
            unit.sendEventNum = Integer.parseInt(stateBuf[24]);
        }

        unit.direction = Integer.parseInt(stateBuf[25]);
        unit.baseX = Float.parseFloat(stateBuf[26]);
        unit.baseY = Float.parseFloat(stateBuf[27]);

        idx = Integer.parseInt(stateBuf[28]);
        if(unit.sendAtkIdx != idx) {
            unit.sendAtkIdx = idx;
            unit.sendAtkNum = Integer.parseInt(stateBuf[29]);
        }

        //設定
        unit.shield = Integer.parseInt(stateBuf[30]);
        if(unit.isMonster){
            unit.chainNum = Integer.parseInt(stateBuf[31]);
            unit.chainLimitSec = Integer.parseInt(stateBuf[32]);
        } else {
            idx = Integer.parseInt(stateBuf[31]);
            if (unit.sendDodgeIdx != idx) {
                unit.sendDodgeIdx = idx;
                // A new dodge index on a non-monster unit plays the rotate motion once.
                unit.setMotionRotate();
            }
        }

        //ゲージを強制的に更新
        unit.upDateActGauge();
        unit.upDateSklGauge();
    }

    @Override
    protected void receiveCmdData(TETDataUnit unit, String sendData) {
        //受信したデータよりコマンドリストに追加
        String[] uCmdData = sendData.split(",");

        // Expected format is "cmdIdx,kind,targetIdx". A command is queued only when cmdIdx differs
        // from the last one seen, which drops repeats of the same send.
        int idx = Integer.parseInt(uCmdData[0]);
        if(unit.sendCmdIdx != idx){
            unit.sendCmdIdx = idx;

            int kind = Integer.parseInt(uCmdData[1]);
            int targetIdx = Integer.parseInt(uCmdData[2]);
            gameCommand.addCmdList(kind, (DataUnit)unit, targetIdx);
        }
    }

    @Override
    protected void setDoCmdListData(String sendData) {
        //受信したデータよりコマンドリストを設定
        String[] cmdInfo = sendData.split(",");

        int cnt = 0;
        // Format: a count followed by kind,userIdx,targetIdx triples. For "2,1,0,4,3,2,5" the
        // count is 2, giving (1,0,4) and (3,2,5).
        int cmdLen = Integer.parseInt(cmdInfo[cnt++]);
        ArrayList<TETDataCmd> cmdList = new ArrayList<TETDataCmd>();

        TETDataCmd cmdData;

        // The loop stops early when fewer than three tokens remain. In the example the second
        // triple starts at cnt 4 and needs 4+3<=7, so it is read; a shorter string would stop
        // after the first.
        for(int i=0; i<cmdLen && cnt+3<=cmdInfo.length; i++) {
            cmdData = new TETDataCmd();
            cmdData.kind = Integer.parseInt(cmdInfo[cnt++]);
            cmdData.userIdx = Integer.parseInt(cmdInfo[cnt++]);
            cmdData.targetIdx = Integer.parseInt(cmdInfo[cnt++]);
            // Triples whose user index falls outside unitData are skipped without consuming extra
            // tokens, so later triples stay aligned.
            if(cmdData.userIdx < 0 || cmdData.userIdx >= unitData.length) continue;
            cmdList.add(cmdData);
        }

        // The whole rebuilt list is handed over at once, in the order it was received.
        gameCommand.setUnitAction(cmdList);
    }

    @Override
    protected boolean isContinueWait(){ return true; }

}
