/*
 * Turns a chosen battle command into a queued or sent command, and applies each item's effect to a
 * user unit and a target unit. setInstance must run first: it copies the activity's sound, battle,
 * stage effect, game pad, chat and item views and unit arrays into fields that the other methods
 * read. setCmd then routes a command: the host keeps it in cmdList through addCmdList, while any
 * other device hands it to battle.setUdpCmd. The doItem methods change unit state directly, and
 * many of their status changes are guarded by isControlUnit so that only the device controlling
 * the target writes them.
 */
package jp.peldavio.crashgroup;

import android.content.Context;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

/**
 * コマンド選択
 */
class GameCommandSystem {
    BattleActivity activity;

    GameBattle battle;
    GameEffect effect;
    TETSound sound;

    ViewStage viewStage;
    ViewGamePad viewGamePad;
    TETViewChatBox viewChatBox;
    TETViewItemBox viewItemBox;

    DataUnit [] unitData;
    DataUnit [] playerData;
    DataUnit [] enemyData;
    DataUnit my;

    boolean cmdListWaitFlag;
    int cmdListWaitCount;
    /**
     * Host-side queue of pending commands, filled only through addCmdList; the wait flag and count
     * above are not read in this class.
     */
    ArrayList<TETDataCmd> cmdList = new ArrayList<>();

    void setInstance(Context con){
        activity = (BattleActivity) con;

        sound = activity.sound;

        battle = (GameBattle) activity.battle;
        viewStage = (ViewStage) activity.viewStage;
        effect = viewStage.effect;
        viewGamePad = (ViewGamePad) activity.viewGamePad;
        viewChatBox = activity.viewChatBox;
        viewItemBox = activity.viewItemBox;
        unitData = activity.unitData;
        playerData = activity.playerData;
        enemyData = activity.enemyData;
        my = activity.my;
    }

    /**
     * Marks the unit as having chosen, refreshes the pad for the local player's own unit, then
     * routes the command by role: the host queues it locally, a client forwards it through
     * battle.setUdpCmd. In both cases the kind is saved on the unit afterwards.
     */
    void setCmd(int i, DataUnit unit, int targetIdx){
        unit.isCmdSelect = true;
        if ( unit.isMy ) {
            viewGamePad.setTargetSupportFlag(false);
            viewGamePad.upDateCmdBtn();
        }
        if ( activity.isHost() ) {
            addCmdList(i, unit, targetIdx);
        }else{
            battle.setUdpCmd(unit, i, targetIdx);
        }
        unit.cmdKindSave = i;
    }
    /**
     * Kinds of 61 and above are inserted at index 0 so they sit ahead of everything already
     * queued; other kinds append. Example: adding kinds 10, 61, 62 in that order leaves the list
     * as 62, 61, 10, so among several high kinds the newest comes first.
     */
    void addCmdList(int kind, DataUnit unit, int targetIdx) {
        TETDataCmd cmd = new TETDataCmd();
        cmd.kind = kind;
        cmd.userIdx = unit.idx;
        cmd.targetIdx = targetIdx;
        if ( kind >= 61 ) {
            cmdList.add(0, cmd);
        }else{
            cmdList.add(cmd);
        }
    }
    /**
     * True for the local player's unit, or for a CPU unit when this device is the host, so each
     * unit's state is written on exactly the device that drives it.
     */
    private boolean isControlUnit(DataUnit unit){
        return unit.isMy || (activity.isHost() && unit.isCpu);
    }
    /**
     * Heals 40% unless the target's death motion has finished; there is no control check here, so
     * every device calls setHealHpRate.
     */
    void doItemHpHeal1(DataUnit unit, DataUnit targetUnit) {
        if ( !targetUnit.isDeathMotionEnd() ) {
            battle.setHealHpRate(unit, targetUnit, 0.4f);
        }
        // Support credit goes to the user whenever the target is another unit, even if the heal
        // was skipped.
        if ( unit.idx != targetUnit.idx ) {
            unit.mvpSupport++;
        }
    }
    void doItemHpHeal2(DataUnit unit, DataUnit targetUnit) {
        if ( !targetUnit.isDeathMotionEnd() ) {
            battle.setHealHpRate(unit, targetUnit, 1.0f);
        }
        if ( unit.idx != targetUnit.idx ) {
            unit.mvpSupport++;
        }
    }
    /**
     * Large act gauge boost, written only by the controlling device and only while the target is
     * alive.
     */
    void doItemActHeal1(DataUnit unit, DataUnit targetUnit) {
        if (isControlUnit(targetUnit) && !targetUnit.isDeath()) {
            targetUnit.actValPlusTemp = 700;//actGauge大
        }
        if ( unit.idx != targetUnit.idx ) {
            unit.mvpSupport++;
        }
    }
    /**
     * Applied without a control or death check; actValPlus doubles on every use, so two uses turn
     * 1.0 into 4.0.
     */
    void doItemActHeal2(DataUnit unit, DataUnit targetUnit) {
        targetUnit.stActUp = 1;
        targetUnit.actValPlus *= 2;

        if ( unit.idx != targetUnit.idx ) {
            unit.mvpSupport++;
        }
    }
    /**
     * Skill gauge boost of 700, or 1000 in doItemSklHeal2, under the same control and alive
     * checks.
     */
    void doItemSklHeal1(DataUnit unit, DataUnit targetUnit) {
        if (isControlUnit(targetUnit) && !targetUnit.isDeath()) {
            targetUnit.sklValPlusTemp = 700;//sklGauge大
        }
        if ( unit.idx != targetUnit.idx ) {
            unit.mvpSupport++;
        }
    }
    void doItemSklHeal2(DataUnit unit, DataUnit targetUnit) {
        if (isControlUnit(targetUnit) && !targetUnit.isDeath()) {
            targetUnit.sklValPlusTemp = 1000;//sklGauge特大
        }
        if ( unit.idx != targetUnit.idx ) {
            unit.mvpSupport++;
        }
    }
    /**
     * Damage at 20% (0.4 in doItemThunder2); these give no support credit.
     */
    void doItemThunder1(DataUnit unit, DataUnit targetUnit) {
        battle.setDmgHpRate(unit, targetUnit, 0.2f);
    }
    void doItemThunder2(DataUnit unit, DataUnit targetUnit) {
        battle.setDmgHpRate(unit, targetUnit, 0.4f);
    }
    /**
     * Sets revive level 1 only if none is set, so an existing level 2 is kept. The user's item is
     * used up whether or not the target was changed, and the continue window is refreshed for the
     * local player.
     */
    void doItemRevive1(DataUnit unit, DataUnit targetUnit) {
        if (isControlUnit(targetUnit) && targetUnit.stRevive == 0) {
            targetUnit.stRevive = 1;
        }
        unit.haveItemRevive1 = false;
        if ( unit.isMy ) {
            viewGamePad.viewContinue.upDateWindow();
        }
        if ( unit.idx != targetUnit.idx ) {
            unit.mvpSupport++;
        }
    }
    /**
     * Always sets level 2, overriding level 1.
     */
    void doItemRevive2(DataUnit unit, DataUnit targetUnit) {
        if (isControlUnit(targetUnit)) {
            targetUnit.stRevive = 2;
        }
        unit.haveItemRevive2 = false;
        if ( unit.isMy ) {
            viewGamePad.viewContinue.upDateWindow();
        }
        if ( unit.idx != targetUnit.idx ) {
            unit.mvpSupport++;
        }
    }
    /**
     * Starts darkness from a zero count only when the target has none; doItemDark2 sets level 2
     * without resetting the count.
     */
    void doItemDark1(DataUnit targetUnit) {
        if (isControlUnit(targetUnit) && targetUnit.stDark == 0) {
            targetUnit.stDarkCount = 0;
            targetUnit.stDark = 1;
        }
    }
    void doItemDark2(DataUnit targetUnit) {
        if (isControlUnit(targetUnit)) {
            targetUnit.stDark = 2;
        }
    }
    /**
     * Applies level 1 only to an unpoisoned target, recording the user and zeroing both counters;
     * doItemPoison2 does the same unconditionally at level 2.
     */
    void doItemPoison1(DataUnit unit, DataUnit targetUnit) {
        if (isControlUnit(targetUnit) && targetUnit.stPoison == 0) {
            targetUnit.stPoisonUser = unit;//毒を与えたユニット
            targetUnit.stPoisonCount = 0;//カウントを0リセット
            targetUnit.stPoisonDmgCount = 0;//カウントを0リセット
            targetUnit.stPoison = 1;
        }
    }
    void doItemPoison2(DataUnit unit, DataUnit targetUnit) {
        if (isControlUnit(targetUnit)) {
            targetUnit.stPoisonUser = unit;//毒を与えたユニット
            targetUnit.stPoisonCount = 0;//カウントを0リセット
            targetUnit.stPoisonDmgCount = 0;//カウントを0リセット
            targetUnit.stPoison = 2;
        }
    }
    /**
     * Every device scales max HP, attack, defence, agility and the act rate to 70%, truncating
     * through the int cast: atk 15 gives 10.5, then 10.
     */
    void doItemChange(DataUnit unit) {
        if (!unit.isDeath()) {

            //特殊(HP70%)
            int maxHp = (int) (unit.maxHp * 0.7f);
            // Truncation can reach zero (max HP 1 gives 0.7, then 0), so both max HP and current
            // HP are held at 1.
            if (maxHp < 1) {
                maxHp = 1;
            }
            unit.maxHp = maxHp;
            unit.atk = (int) (unit.atk * 0.7f);
            unit.def = (int) (unit.def * 0.7f);
            unit.agi = (int) (unit.agi * 0.7f);
            unit.actValPlus *= 0.7f;//基本ステータス下降にActアップ率も含ませる

            viewGamePad.upDateStatusArea();

            //姿を変えた　処理用
            unit.stChange = 1;

            // Current HP is cut only on the controlling device; other devices change just the
            // stats above.
            if (isControlUnit(unit)) {
                int hp = (int) (unit.hp * 0.7f);
                if (hp < 1) {
                    hp = 1;
                }
                unit.hp = hp;
                unit.upDateHpGauge();
            }
        }
    }
    /**
     * Full heal, both gauges at 1000 and a debuff reset, done only by the controlling device on a
     * living target.
     */
    void doItemStHeal(DataUnit unit, DataUnit targetUnit) {
        //HP全回復
        if (isControlUnit(targetUnit) && !targetUnit.isDeath()) {
            battle.setHealHpRate(unit, targetUnit, 1.0f);//全回復

            //状態異常回復
            targetUnit.actValPlusTemp = 1000;//actGauge特大
            targetUnit.sklValPlusTemp = 1000;//sklGauge特大
            battle.setDeBuffReset(targetUnit);
        }
        if ( unit.idx != targetUnit.idx ) {
            unit.mvpSupport++;
        }
    }
    /**
     * Level 1 only from zero, while doItemRat2 always sets 2; both credit support for another
     * target.
     */
    void doItemRat1(DataUnit unit, DataUnit targetUnit) {
        if (isControlUnit(targetUnit) && !targetUnit.isDeath()) {
            if ( targetUnit.stRat == 0 ) {
                targetUnit.stRat = 1;
            }
        }
        if ( unit.idx != targetUnit.idx ) {
            unit.mvpSupport++;
        }
    }
    void doItemRat2(DataUnit unit, DataUnit targetUnit) {
        if (isControlUnit(targetUnit) && !targetUnit.isDeath()) {
            targetUnit.stRat = 2;
        }
        if ( unit.idx != targetUnit.idx ) {
            unit.mvpSupport++;
        }
    }
}
