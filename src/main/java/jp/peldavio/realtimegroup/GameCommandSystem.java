/*
 * Resolves battle commands for units. setCmd marks a unit as having chosen a command; the host
 * then queues it in cmdList, and a client sends it through battle.setUdpCmd. The do* methods apply
 * an action's outcome (damage, shield, healing, charge, item effects and status states) to the
 * user and the target. setInstance must run before anything else, because every other method reads
 * the activity, views and unit arrays it caches. Stat changes to a target are mostly gated by
 * isControlUnit, so only the device controlling that unit writes them, while mvpSupport is bumped
 * on every device.
 */
package jp.peldavio.realtimegroup;

import android.content.Context;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

class GameCommandSystem {
    BattleActivity activity;
    GameBattle battle;
    GameEffect effect;
    ViewStage viewStage;
    ViewGamePad viewGamePad;
    TETViewChatBox viewChatBox;
    TETViewItemBox viewItemBox;
    TETSound sound;

    DataUnit[] unitData, playerData, enemyData;
    DataUnit my;

    /**
     * Host-side queue of pending commands; addCmdList decides where in the list each command
     * lands.
     */
    ArrayList<TETDataCmd> cmdList = new ArrayList<TETDataCmd>();

    int cmdListWaitCount;
    boolean cmdListWaitFlag;

    /**
     * Casts the context to BattleActivity, so it must be that activity or the cast throws; the
     * references copied here are what every later method uses.
     */
    void setInstance(Context context) {
        activity = (BattleActivity) context;
        sound = activity.sound;
        battle = (GameBattle) activity.battle;
        viewStage = (ViewStage) activity.viewStage;
        effect = viewStage.effect;
        viewGamePad = (ViewGamePad)activity.viewGamePad;
        viewChatBox = activity.viewChatBox;
        viewItemBox = activity.viewItemBox;
        unitData = activity.unitData;
        playerData = activity.playerData;
        enemyData = activity.enemyData;
        my = activity.my;
    }

    // 関数 - 全体のコマンドセット
    void setCmd(int cmdKindSave, DataUnit user, int targetIdx) {
        //行動系のコマンドの場合、行動を実行済みかをリセットする
        if(cmdKindSave <= 60) { user.resetAct(); }
        // Kind 6 also falls within the 60-or-below range, so it gets both the act reset and the
        // skill reset.
        if(cmdKindSave == 6) { user.resetSkl(); }
        //行動済みとしてセット（複数の行動を取るのを防ぐ）
        user.isCmdSelect = true;

        // Only the local player's own unit refreshes the game pad, so commands from remote or CPU
        // units leave the local buttons alone.
        if(user.isMy) {
            viewGamePad.setTargetSupportFlag(false);
            viewGamePad.upDateCmdBtn();
        }

        //Client側の場合は各ユニットの情報とコマンド種別・実行対象をホストに送る
        //Host側の場合は各ユニットの情報とコマンド種別・実行対象をコマンドリストに追加する
        if(activity.isHost()) { addCmdList(cmdKindSave, user, targetIdx); }
        else { battle.setUdpCmd(user, cmdKindSave, targetIdx); }

        //コマンド種別を画面更新のため保管する
        user.cmdKindSave = cmdKindSave;
    }

    //Host側での処理：ユニットから飛んでくるコマンドをコマンドリストに追加する
    void addCmdList(int kind, DataUnit user, int targetIdx) {
        // Kinds 61 and above are inserted at index 0, so later ones end up ahead of earlier ones:
        // starting from [A(5), B(30)], adding C(101) gives [C, A, B], and then adding D(62) gives
        // [D, C, A, B].
        TETDataCmd cmd = new TETDataCmd();
        cmd.kind = kind;
        cmd.userIdx = user.idx;
        cmd.targetIdx = targetIdx;
        //種別61以上のコマンドを一番上に追加する
        if(kind >= 61) { cmdList.add(0, cmd); }
        //その他の各コマンドを順番にリストに追加する
        else { cmdList.add(cmd); }
    }

    /**
     * True for the local player's unit, and for CPU units only when this device is the host.
     */
    private boolean isControlUnit(DataUnit unit) { return unit.isMy || (activity.isHost() && unit.isCpu); }

    // コマンド - 移動
    void doMove(DataUnit user, DataAction action) {
        // The target is looked up by index, so action.targetIdx must be a valid index into
        // unitData.
        DataUnit target = unitData[action.targetIdx];
        user.setMoveTarget(action.moveCount, action.moveAdjustX, action.moveAdjustY, target, action.moveDirectionFixed, action.moveHalf);
    }

    //コマンド - 行動終了後の処理 - 吹き飛ばしあり
    void doActEndBlow(DataUnit user) {
        //吹き飛ばし設定
        user.setMovePos(viewStage.getCellX(user), viewStage.getCellY(user), 5, true);
    }

    //コマンド - 行動終了後の処理
    void doActEnd(DataUnit user) {
        //行動終了時はユニットのセル位置へ移動する
        viewStage.setCellPos(user);
    }

    // コマンド - 攻撃
    void doAtk(DataUnit user, DataUnit target, DataAction action) {
        // The rate passed to doDmg is 1.0, or 1.5 for a coop action; doSkl uses 2.0 and 3.0
        // instead.
        float defRate = action.isCoop ? 1.5f : 1.0f;
        doDmg(user, target, defRate, action);
    }

    // コマンド - 防御
    void doShield(DataUnit user, DataUnit target, DataAction action) {
        //生存しているユニットへのサポートの場合のみ、防御を加える
        if(isControlUnit(target) && !target.isDeath()) {
            //協力時または同期時は、防御を2加算する
            int addShield = (action.isCoop || action.syncDefUp) ? 2 : 1;
            //現在の防御値に防御加算量を加えた値と、最大防御量（2）と比べて、小さいほうの値を設定する。
            target.shield = Math.min((target.shield + addShield), 2);
        }
        //自分自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
        //同期による操作変化があれば実行する
        checkSyncMode(target, action);
    }

    // コマンド - 回避
    void doDodge(DataUnit user, DataAction action) {
        //左右に移動
        user.setMovePos(user.baseX +((user.isEnemy())?-250:250), user.baseY, 6, true);
        // Sync effects for a dodge land on the user itself, since there is no separate target.
        checkSyncMode(user, action);
    }

    // コマンド - 回復
    void doHeal(DataUnit user, DataUnit target, DataAction action) {
        //サポートの場合は100％回復、通常は50％回復
        float healRate = action.isCoop ? 1.0f : 0.5f;
        // syncHealMax forces a full heal even when the action is not coop.
        if(action.syncHealMax)healRate = 1.0f;
        battle.setHealHpRate(user, target, healRate);
        //回復回数を減らす
        user.healUseNum--;

        if(user.isMy) {
            viewGamePad.setHealUseNumLabel(user.healUseNum);
        }

        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        battle.setDeBuffReset(target);
        // Debuffs on the target are cleared on every heal, whoever the target is.
        if (user.idx != target.idx) { user.mvpSupport++; }
        checkSyncMode(target, action);
    }

    // コマンド - チャージ
    void doCharge(DataUnit user, DataUnit target, DataAction action) {
        //生存しているユニットへのサポートの場合のみ、チャージを加える
        if(isControlUnit(target) && target.isAlive()) {
            //チャージ加算値を設定
            target.sklValPlusTemp = action.isCoop ? 700f : 500f;
        }
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
        checkSyncMode(target, action);
    }

    // コマンド - スキル
    void doSkl(DataUnit user, DataUnit target, DataAction action) {
        float defRate = action.isCoop ? 3.0f : 2.0f;
        doDmg(user, target, defRate, action);
    }

    /**
     * A miss is checked before invalid, and neither calls setDmg. Otherwise the rate is scaled:
     * for example, a coop skill at 3.0 with both syncDmgDown and syncDmgUp becomes 3.0 × 0.5 × 1.5
     * = 2.25. The log entry is added in every branch.
     */
    private void doDmg(DataUnit user, DataUnit target, float defRate, DataAction action) {
        //同期でミス・無効時の場合は、ダメージをなしにする
        if(action.syncDmgMiss) { target.setLabelMiss();
        } else if(action.syncDmgInvalid) { target.setLabelInvalid();
        }
        //その他の場合はダメージ計算をする
        else {
            if(action.syncDmgDown) {defRate *= 0.5f;}
            if(action.syncDmgUp) {defRate *= 1.5f;}
            battle.setDmg(user, target, defRate);
        }

        //行動ログを追加する
        viewGamePad.log.addLogDoAction(action, user);
    }

    // 同期
    private void checkSyncMode(DataUnit user, DataAction action) {
        //操作対象のユニットの場合
        if(isControlUnit(user) && user.isAlive()) {
            //同期が発動した場合、同期した種類に応じて効果を発動する
            if(action.syncActUp > 0) { user.actValPlusTemp = action.syncActUp; }
            // The bonuses are stored in temporary fields; this method only sets them and never
            // adds to them.
            if(action.syncSklUp > 0) { user.sklValPlusTemp = action.syncSklUp; }
            // syncChargeNg runs after syncSklUp, so when both are set the charge bonus ends at 0.
            if(action.syncChargeNg) { user.sklValPlusTemp = 0; }
            if(action.syncDefNg) { user.shield = 0; }
        }

        //行動ログを追加する
        viewGamePad.log.addLogDoAction(action, user);
    }

    //コマンド - アイテム - HP回復(小) HPを割合（0.4）で回復
    void doItemHpHeal1(DataUnit user, DataUnit target) {
        // Heals 40% through the same rate-based heal used by doHeal.
        battle.setHealHpRate(user, target, 0.4f);
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
    }

    //コマンド - アイテム - HP回復(大) HP全回復
    void doItemHpHeal2(DataUnit user, DataUnit target) {
        battle.setHealHpRate(user, target, 1.0f);
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
    }

    //コマンド - アイテム - ACT回復(小)
    void doItemActHeal1(DataUnit user, DataUnit target) {
        //生存しているユニットへのサポートの場合のみ、ACTを加える
        if(isControlUnit(target) && !target.isDeath()) {
            //ACT加算値を設定
            target.actValPlusTemp = 700f;
        }
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
    }

    //コマンド - アイテム - ACT回復(大) 速度UP
    void doItemActHeal2(DataUnit user, DataUnit target) {
        //速度UPアップ状態にする
        target.stActUp = 1;
        // actValPlus is doubled on every use and is not gated by control or by death, so two uses
        // multiply it by four.
        target.actValPlus *= 2;
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
    }

    //コマンド - アイテム - SKL回復(小)
    void doItemSklHeal1(DataUnit user, DataUnit target) {
        //生存しているユニットへのサポートの場合のみ、チャージを加える
        if(isControlUnit(target) && !target.isDeath()) {
            //チャージ加算値を設定
            target.sklValPlusTemp = 700f;
        }
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
    }

    //コマンド - アイテム - SKL回復(大) チャージ
    void doItemSklHeal2(DataUnit user, DataUnit target) {
        //生存しているユニットへのサポートの場合のみ、チャージを加える
        if(isControlUnit(target) && !target.isDeath()) {
            //チャージ加算値を設定
            target.sklValPlusTemp = 1000f;
        }
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
    }

    //コマンド - アイテム - 中ダメージ
    void doItemThunder1(DataUnit user, DataUnit target) {
        //HP割合ダメージ
        battle.setDmgHpRate(user, target, 0.2f);
    }

    //コマンド - アイテム - 大ダメージ
    void doItemThunder2(DataUnit user, DataUnit target) {
        //HP割合ダメージ
        battle.setDmgHpRate(user, target, 0.4f);
    }

    //コマンド - アイテム - 蘇生1
    void doItemRevive1(DataUnit user, DataUnit target) {
        // stRevive is raised to 1 only from 0, so an existing level 2 is never lowered.
        if(isControlUnit(target)) {
            if(target.stRevive == 0) {
                //蘇生状態にする
                target.stRevive=1;
            }
        }
        // The item flag is cleared on every device, even when this device did not apply the revive
        // state.
        user.haveItemRevive1 = false;
        if(user.isMy) {
            viewGamePad.viewContinue.upDateWindow();
        }
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
    }

    //コマンド - アイテム - 蘇生2
    void doItemRevive2(DataUnit user, DataUnit target) {
        if(isControlUnit(target)) {
            // Revive 2 overwrites any current revive state without checking it first.
            target.stRevive = 2;
        }
        user.haveItemRevive2 = false;
        if(user.isMy) {
            viewGamePad.viewContinue.upDateWindow();
        }
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
    }

    //コマンド - アイテム - 暗闇1
    void doItemDark1(DataUnit target) {
        if(isControlUnit(target)) {
            // Dark 1 starts only when no dark state is active, and it resets the counter;
            // doItemDark2 overwrites the state and leaves the counter as it is.
            if (target.stDark == 0){
                target.stDarkCount = 0;
                //暗闇状態を開始する
                target.stDark = 1;
            }
        }
    }

    //コマンド - アイテム - 暗闇2
    void doItemDark2(DataUnit target) {
        if(isControlUnit(target)) {
            target.stDark = 2;
        }
    }

    //コマンド - アイテム - 毒1
    void doItemPoison1(DataUnit user, DataUnit target) {
        if(isControlUnit(target)) {
            if (target.stPoison == 0){
                // The poisoner is recorded so later poison handling can refer back to the user;
                // both counters restart from zero.
                target.stPoisonUser = user;
                target.stPoisonCount = 0;
                target.stPoisonDmgCount = 0;
                //毒状態を開始する
                target.stPoison = 1;
            }
        }
    }

    //コマンド - アイテム - 毒2
    void doItemPoison2(DataUnit user, DataUnit target) {
        if(isControlUnit(target)) {
            target.stPoisonUser = user;
            target.stPoisonCount = 0;
            target.stPoisonDmgCount = 0;
            //毒状態を開始する
            target.stPoison = 2;
        }
    }

    //コマンド - アイテム - ステータスダウン
    void doItemChange(DataUnit target) {
        // The stat cuts run on every device for a living target, while the HP cut is limited to
        // the controlling device. Uses stack multiplicatively: two uses leave 0.7 × 0.7 = 0.49 of
        // each stat. Max HP and HP are clamped to at least 1, so for example an HP of 50 drops to
        // 35.
        if(!target.isDeath()){
            //ステータスダウン
            target.maxHp *= 0.7f;
            if(target.maxHp < 1)target.maxHp = 1;
            target.atk *= 0.7f;
            target.def *= 0.7f;
            target.agi *= 0.7f;
            target.actValPlus *= 0.7f;
            // The status area is refreshed right after the cuts so the lowered values are shown at
            // once.
            viewGamePad.upDateStatusArea();
            target.stChange = 1;
            if (isControlUnit(target)) {
                //HPを減らす
                target.hp *= 0.7f;
                if(target.hp < 1)target.hp = 1;
                target.upDateHpGauge();
            }
        }
    }

    //コマンド - アイテム - 状態異常回復
    void doItemStHeal(DataUnit user, DataUnit target) {
        //死んでいる場合はＨＰ回復はない
        if(isControlUnit(target) && !target.isDeath()) {
            //HP回復
            battle.setHealHpRate(user, target, 1.0f);
            //ACTとSKLをMAXにする
            target.actValPlusTemp = 1000;
            // Both temporary bonuses are set to 1000, the same value the SKL(大) item uses for
            // charge.
            target.sklValPlusTemp = 1000;

            //状態異常を治す
            battle.setDeBuffReset(target);
        }
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
    }

    //コマンド - アイテム - 即効1
    void doItemRat1(DataUnit user, DataUnit target) {
        if(isControlUnit(target) && !target.isDeath()) {
            // Rat 1 sets level 1 only when no level is active; doItemRat2 overwrites it with 2.
            if (target.stRat == 0){
                target.stRat = 1;
            }
        }
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
    }

    //コマンド - アイテム - 即効2
    void doItemRat2(DataUnit user, DataUnit target) {
        if(isControlUnit(target) && !target.isDeath()) {
            target.stRat = 2;
        }
        //ユニット自身へのヘルプ以外の場合、MVPを加算する
        if (user.idx != target.idx) { user.mvpSupport++; }
    }
}
