/*
 * Turns battle commands into their effects on units and the stage. setCmd records a unit's choice,
 * then either queues it in cmdList on the host (addCmdList puts kinds 61 and up at the head) or
 * sends it on through battle.setUdpCmd on a guest. The do* methods apply each outcome: damage
 * through battle.setDmg with a ratio, heals, buffs, and ailments written only to units that
 * isControlUnit accepts. Enemy area skills run in two phases: a warning method shows markers,
 * schedules CPU dodging and, on the host, posts a delayed setCmd with a packed target list; the
 * matching attack method then hits playerData units in those cells and clears a warning flag.
 * Cells form a 4-row, 2-column grid indexed row*2+col (0–7), and setInstance must run before
 * anything else.
 */
package jp.peldavio.realtimeboss;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

//バトルコマンド
class GameCommandSystem {
    BattleActivity activity;
    Handler handler;
    TETSound sound;
    GameBattle battle;
    GameEffect effect;
    ViewGamePad viewGamePad;
    ViewStage viewStage;
    TETViewChatBox viewChatBox;
    TETViewItemBox viewItemBox;

    /**
     * unitData is indexed by targetIdx in doMove, playerData is the victim list for every area
     * attack, and my is this device's own unit, used for auto-dodging on a guest.
     */
    DataUnit[] unitData;
    DataUnit[] playerData;
    DataUnit[] enemyData;
    DataUnit my;

    boolean cmdListWaitFlag;
    int cmdListWaitCount;
    int fogDelaySec;

    /**
     * Each flag is cleared when its attack finishes: line by doLineAtk, cell by doMeteor, doHeat
     * or the last doElect strike, sword once doSword counts every strike done.
     */
    boolean warningLineAtkFlag;
    boolean warningCellAtkFlag;
    boolean warningSwordFlag;

    //コマンドリスト
    ArrayList<TETDataCmd> cmdList = new ArrayList<TETDataCmd>();
    /**
     * electLoopNum is the number of host-side thunder strikes left; each doElect strike decrements
     * it and queues another while it stays above zero. swordCreateNum counts scheduled swords and
     * also scales each one's delay, while swordEndNum counts swords that reached row 3.
     */
    int electLoopNum;
    int swordCreateNum;
    int swordEndNum;

    /**
     * Every field comes from the activity, so this must run before any other method. effect is
     * read from viewStage, so viewStage has to be assigned first.
     */
    void setInstance(Context c){
        activity=(BattleActivity)c;
        handler=activity.handler;
        sound=activity.sound;
        battle=(GameBattle)activity.battle;
        viewStage=(ViewStage)activity.viewStage;
        effect=viewStage.effect;
        viewGamePad=(ViewGamePad)activity.viewGamePad;
        viewChatBox=activity.viewChatBox;
        viewItemBox=activity.viewItemBox;

        unitData=activity.unitData;
        playerData=activity.playerData;
        enemyData=activity.enemyData;
        my=activity.my;
    }

    /**
     * Kinds up to 60 reset the unit's action, and kind 5 also resets its skill. The unit is then
     * marked as having selected, stamped with battle.upDateCount, and the command is routed.
     * cmdKindSave is written last and later read by doFreezeAtk.
     */
    void setCmd(int kind,DataUnit actUnit,int targetIdx){
        //コマンドリセット
        if(kind<=60){
            actUnit.resetAct();  //通常コマンド時のみ
        }
        if(kind==5){
            actUnit.resetSkl();  //補助スキル時のみ
        }

        //コマンドセレクトのセット
        actUnit.isCmdSelect=true;
        actUnit.isCmdSelectCountSave=battle.upDateCount;

        //my選択時
        if(actUnit.isMy){
            viewGamePad.setTargetSupportFlag(false);
            viewGamePad.upDateCmdBtn();
        }

        // Only the host keeps cmdList. A guest hands the same kind, unit and target to
        // battle.setUdpCmd.
        if(activity.isHost()){
            //ホスト時
            addCmdList(kind,actUnit,targetIdx);
        }
        else{
            //ゲスト時
            battle.setUdpCmd(actUnit, kind, targetIdx);
        }

        //コマンドを保存
        actUnit.cmdKindSave = kind;
    }

    /**
     * Kinds 61 and up, which are the delayed enemy skills queued by the warning methods, go to
     * index 0 ahead of everything already queued. All other kinds are appended in arrival order.
     */
    void addCmdList(int kind,DataUnit actUnit,int targetIdx){
        TETDataCmd d=new TETDataCmd();
        d.kind=kind;
        d.userIdx=actUnit.idx;
        d.targetIdx=targetIdx;

        if(kind>=61){
            cmdList.add(0,d);
        }
        else{
            cmdList.add(d);
        }
    }


    /**
     * Hides both the arrow and the circle markers on every player cell, whichever warning put them
     * there.
     */
    void resetDelayAtk(){
        //遅延攻撃の表示解除
        for(DataCell c:viewStage.getPlayerCellArr()){
            c.hideWarningArrow();
            c.hideWarningCircle();
        }
    }


    /**
     * True for this device's own unit, or for any CPU unit when this device is host. Buff and
     * ailment writes below check it, so a unit's state is changed only where this returns true.
     */
    private boolean isControlUnit(DataUnit u){
        return u.isMy || (activity.isHost() && u.isCpu);
    }

    //状態異常成功率
    private boolean isDeBufSuccess(DataUnit def,DataUnit def2){
        boolean ret = false;
        if(!def2.isDeath() && def2.shield<=0){
            Random r=new Random();
            //レベル差判定
            if(def2.maxHp>def.maxHp || def2.isAura){
                if(r.nextInt(4)==0)ret=true;
            }
            else{
                if(def2.maxHp<(def.maxHp/4))ret=true;
                else{
                    if (r.nextInt(2)==0)ret=true;
                }
            }
        }

        return ret;
    }


    /**
     * targetIdx is an index into unitData, not a cell index.
     */
    void doMove(DataUnit actDmg,DataAction ad) {
        DataUnit moveTarget = unitData[ad.targetIdx];
        actDmg.setMoveTarget(moveTarget);
    }

    /**
     * Snaps the unit back to the position of its cell once its action ends.
     */
    void doActEnd(DataUnit actDmg) {
        viewStage.setCellPos(actDmg);
    }

    /**
     * Damage ratio by level: 2→1.8, 3→2.4, 4→2.8, and any other level, including 1, gives 1.0.
     */
    void doPlayerAtk(DataUnit act, DataUnit def, int lv) {
        float ratio = 1.0f;
        switch(lv){
            case 2:ratio=1.8f;break;
            case 3:ratio=2.4f;break;
            case 4:ratio=2.8f;break;
        }
        battle.setDmg(act, def, ratio);
    }

    void doEnemyAtk(DataUnit actDmg, DataUnit targetDmg) {
        battle.setDmg(actDmg, targetDmg,1.0f);
    }

    /**
     * Level 1 adds one shield and any higher level adds two, capped at 2. Example: shield 1 plus a
     * level 3 cast gives 3, clamped to 2. Casting on oneself earns no mvpSupport.
     */
    void doShield(DataUnit act, DataUnit def, int lv) {
        //バフ有無判定
        if (isControlUnit(def) && !def.isDeath()){
            int plus=1;
            if(lv>1)plus=2;
            def.shield=def.shield + plus;
            //最大2回まで
            if(def.shield>2)def.shield=2;
        }

        //MVP判定
        if(act.idx!=def.idx)act.mvpSupport++;
    }

    /**
     * Base rate is 0.3, or 0.2 for an enemy caster, and levels above 1 add 0.175*lv. Example: a
     * player at level 2 gives 0.3+0.35=0.65, and at level 4 gives 1.0. Debuffs are cleared only
     * when the caster is not an enemy.
     */
    void doHeal(DataUnit act, DataUnit def, int lv) {
        float ratio=0.3f;
        if(act.isEnemy())ratio=0.2f;

        if(lv>1){
            ratio += 0.175*lv;
        }

        //回復
        battle.setHealHpRate(act, def, ratio);

        //ヒール使用回数
        act.healUseNum--;
        if(act.isMy) viewGamePad.setHealUseNumLabel(act.healUseNum);

        //状態異常解除
        if(!act.isEnemy()){
            battle.setDeBuffReset(def);
        }

        //MVP判定
        if(act.idx!=def.idx)act.mvpSupport++;
    }

    /**
     * The bonus overwrites sklValPlusTemp rather than adding to it: level 1 gives 475, level 4
     * gives 1000.
     */
    void doCharge(DataUnit act,DataUnit def,int lv){
        //バフ有無判定
        if (isControlUnit(def) && !def.isDeath()){
            int plus=300+lv*175;
            def.sklValPlusTemp=plus;
        }

        //MVP判定
        if(act.idx!=def.idx)act.mvpSupport++;
    }

    /**
     * Skill ratio by level: 2→4.3, 3→4.9, 4→5.3, otherwise 3.5.
     */
    void doSkl(DataUnit act, DataUnit def,int lv) {
        float ratio=3.5f;

        switch(lv){
            case 2:ratio=4.3f;break;
            case 3:ratio=4.9f;break;
            case 4:ratio=5.3f;break;
        }
        battle.setDmg(act, def,ratio);
    }

    /**
     * A shielded target gets ratio 0, but setDmg is still called with it.
     */
    void doMagic(DataUnit act, DataUnit def) {
        float ratio = 1.8f;
        if(def.shield>0){
            ratio = 0;
        }

        battle.setDmg(act, def,ratio);
    }

    void doCombo(DataUnit act, DataUnit def) {
        battle.setDmg(act, def,0.65f);
    }


    /**
     * Arrows are shown on every device. Each row expands to its two cells, for example rows [1,3]
     * become cells 2,3,6,7. Only the host queues kind 61 after 3000 ms, and no CPU dodge is
     * scheduled for this attack.
     */
    void doLineAtkWarning(final DataUnit act, final ArrayList<Integer> rowList) {
        //警告表示
        sound.playSE(25);

        ArrayList<Integer> cellList = createCellIdxListRowList(rowList);
        for (int i : cellList) {
            viewStage.getPlayerCell(i).showWarningArrow();
        }

        if(activity.isHost()){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //コマンドリスト
                    int multiIdx=TETDataCmd.getMultiTargetIdx(rowList);
                    setCmd(61, act, multiIdx);
                }
            }, 3000);
        }
    }


    /**
     * For each row the col-0 cell is checked first. If any unit there is hit, the col-1 cell of
     * that row is skipped, so a unit in col 1 is struck only when col 0 of its row is empty.
     */
    void doLineAtk(DataUnit actDmg, ArrayList<Integer> rowList) {
        DataUnit[] targetList = playerData;

        //警告解除
        ArrayList<Integer> cellList = createCellIdxListRowList(rowList);
        for (int i : cellList) {
            viewStage.getPlayerCell(i).hideWarningArrow();
        }


        //攻撃処理
        sound.playSE(21);

        for (int row:rowList) {
            effect.setEffLineAtk(row);

            boolean isHit = false;

            int cellIdx = row * 2;
            for (DataUnit dmg:targetList){
                if(dmg.cellIdx == cellIdx){
                    effect.setEffLaserHit(dmg);
                    doLineAtkDmg(actDmg, dmg);
                    isHit = true;
                }
            }

            //手前のセルで命中した場合は隣のセルを判定しない
            if(isHit) continue;

            cellIdx++;
            for (DataUnit dmg:targetList){
                if(dmg.cellIdx == cellIdx){
                    effect.setEffLaserHit(dmg);
                    doLineAtkDmg(actDmg, dmg);
                }
            }
        }


        warningLineAtkFlag = false;
    }

    /**
     * def is the attacker and def2 the victim. Ratio 1.4 drops to 0 against a shield.
     */
    private void doLineAtkDmg(DataUnit def,DataUnit def2) {
        float ratio = 1.4f;
        if(def2.shield>0){
            ratio = 0;
        }

        battle.setDmg(def, def2,ratio);
    }

    /**
     * CPU dodging runs on every device after 2000 ms, and cpuAiEnemySklDodge limits it to units
     * that device controls. The host queues kind 65 at 3000 ms, so dodges land one second before
     * the strike is queued.
     */
    void doMeteorWarning(final DataUnit act,final ArrayList<Integer> cellList) {
        sound.playSE(25);

        //警告表示
        for (int i : cellList) {
            viewStage.getPlayerCell(i).showWarningCircle();
        }

        //回避判定 2秒後
        handler.postDelayed(new Runnable() {
            public void run() {
                cpuAiEnemySklDodge(cellList);
            }
        }, 2000);

        if(activity.isHost()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //コマンドリスト登録
                    int multiIdx=TETDataCmd.getMultiTargetIdx(cellList);
                    setCmd(65, act, multiIdx);
                }
            }, 3000);
        }
    }

    /**
     * Each listed cell gets a meteor effect, and every player unit standing in it takes
     * doMeteorDmg.
     */
    void doMeteor(DataUnit actDmg, ArrayList<Integer> cellIdxList) {
        ViewStage vs=viewStage;
        DataUnit[] targetList = playerData;

        //警告解除
        for (int cellIdx:cellIdxList) {
            viewStage.getPlayerCell(cellIdx).hideWarningCircle();
        }

        //攻撃処理

        //メテオ
        sound.playSE(18, 1);
        vs.screenFlashFront(20, Color.RED, 80);

        for (int cellIdx : cellIdxList) {
            effect.setEffMeteor(cellIdx);

            for (DataUnit dmg : targetList) {
                if (dmg.cellIdx == cellIdx) {
                    doMeteorDmg(actDmg, dmg);
                }
            }
        }

        warningCellAtkFlag = false;
    }

    /**
     * Fixed 2.8 with no shield check, unlike the line, thunder and bomb damage.
     */
    private void doMeteorDmg(DataUnit def,DataUnit def2) {
        float ratio = 2.8f;

        battle.setDmg(def, def2,ratio);
    }

    /**
     * The ailment is tried only on a controlled, unpoisoned unit that fails isDeBufSuccess.
     * stPoisonUser records the attacker, and the counters are zeroed before stPoison is raised.
     * The 0.7 hit applies whatever the ailment roll gives.
     */
    void doPoisonAtk(DataUnit actDmg, DataUnit targetDmg) {
        //状態異常処理
        if (isControlUnit(targetDmg)) {
            if(targetDmg.stPoison==0 && isDeBufSuccess(actDmg,targetDmg)){
                targetDmg.stPoisonUser=actDmg;
                targetDmg.stPoisonCount=0;
                targetDmg.stPoisonDmgCount=0;
                targetDmg.stPoison=1;
            }
        }

        battle.setDmg(actDmg, targetDmg,0.7f);
    }

    void doDarkAtk(DataUnit actDmg, DataUnit targetDmg) {
        //状態異常処理
        if (isControlUnit(targetDmg)) {
            if(targetDmg.stDark==0 && isDeBufSuccess(actDmg,targetDmg)){
                targetDmg.stDarkCount=0;
                targetDmg.stDark=1;
            }
        }

        battle.setDmg(actDmg, targetDmg,0.7f);
    }

    /**
     * Freezing resets the unit's pending action and, when its saved kind is at most 100, clears
     * its selection. The pad buttons are then refreshed for the own unit.
     */
    void doFreezeAtk(DataUnit actDmg, DataUnit targetDmg) {
        //状態異常処理
        if (isControlUnit(targetDmg)) {
            if(targetDmg.stFreeze==0 && isDeBufSuccess(actDmg,targetDmg)){
                targetDmg.resetAct();
                targetDmg.stFreezeCount=0;
                targetDmg.stFreeze=1;
                if(targetDmg.cmdKindSave<=100)
                    targetDmg.isCmdSelect = false;
                if(targetDmg.isMy) viewGamePad.upDateCmdBtn();
            }
        }

        battle.setDmg(actDmg, targetDmg,0.7f);
    }

    /**
     * Same pattern as poison and dark, and the own unit's command buttons are refreshed because
     * they depend on the water state.
     */
    void doWaterAtk(DataUnit actDmg, DataUnit targetDmg) {
        //状態異常処理
        if (isControlUnit(targetDmg)) {
            if(targetDmg.stWater==0 && isDeBufSuccess(actDmg,targetDmg)){
                targetDmg.stWaterCount=0;
                targetDmg.stWater=1;
                if(targetDmg.isMy){
                    viewGamePad.upDateCmdBtn();
                }
            }
        }

        battle.setDmg(actDmg, targetDmg,0.7f);
    }

    void doFlameDodge(ArrayList<Integer> targetIdxList){
        cpuAiEnemySklDodge(targetIdxList);
    }

    /**
     * Units in listed cells lose 5% through setDmgHpRate, then each listed cell gets a flame
     * object tied to the attacker. No markers or warning flag are touched here.
     */
    void doFlame(DataUnit actDmg, ArrayList<Integer> cellIdxList) {
        //攻撃処理

        sound.playSE(20, 1);
        viewStage.screenFlashFront(15, Color.RED, 200);

        //ダメージ
        DataUnit[] targetList = playerData;
        for (int cellIdx:cellIdxList) {
            for (DataUnit dmg:targetList){
                if(dmg.cellIdx == cellIdx){
                    doFlameDmg(actDmg, dmg);
                }
            }
        }

        //FireCellのオブジェクトを生成
        for (final int cellIdx:cellIdxList) {
            viewStage.getPlayerCell(cellIdx).setFlame(actDmg);
        }
    }

    void doFlameDmg(DataUnit def,DataUnit def2){
        float ratio = 0.05f;

        battle.setDmgHpRate(def, def2,ratio);
    }

    /**
     * Faster than the meteor warning: dodging runs after 1000 ms and the host queues kind 62 after
     * 2000 ms.
     */
    void doElectWarning(final DataUnit act,final ArrayList<Integer> cellList) {
        //警告表示
        sound.playSE(25);

        for (int i : cellList) {
            viewStage.getPlayerCell(i).showWarningCircle();
        }

        //回避 1秒後
        handler.postDelayed(new Runnable() {
            public void run() {
                cpuAiEnemySklDodge(cellList);
            }
        }, 1000);

        if(activity.isHost()){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //コマンドリスト
                    int multiIdx=TETDataCmd.getMultiTargetIdx(cellList);
                    setCmd(62, act, multiIdx);
                }
            }, 2000);
        }
    }


    /**
     * Clears the circles, flashes yellow, and hits each listed cell at 1.6 (0 against a shield).
     * Only the host counts down electLoopNum and stops at zero. Otherwise it picks 2–5 distinct
     * random cells and queues kind 63 straight away. Example: a count of 3 at the first strike
     * leads to two follow-ups.
     */
    void doElect(DataUnit actDmg,ArrayList<Integer> cellIdxList) {
        DataUnit[] targetList = playerData;
        GameEffect ge = effect;

        //警告解除
        for (int cellIdx:cellIdxList) {
            viewStage.getPlayerCell(cellIdx).hideWarningCircle();
        }

        sound.playSE(18, 1);
        viewStage.screenFlashFront(20, Color.YELLOW, 80);

        //ダメージ
        for (int cellIdx:cellIdxList) {
            ge.setEffThunderAtk(cellIdx);

            for (DataUnit dmg:targetList){
                if(dmg.cellIdx == cellIdx){
                    doElectDmg(actDmg, dmg);
                }
            }
        }

        //2回目警告
        if(activity.isHost()){
            electLoopNum--;
            if(electLoopNum<=0){
                warningCellAtkFlag = false;
                return;
            }

            ArrayList<Integer> cellIdxList2 = createRandomCellIdxList(2, 5, false);
            int multiIdx=TETDataCmd.getMultiTargetIdx(cellIdxList2);
            setCmd(63, actDmg, multiIdx);
        }
    }

    private void doElectDmg(DataUnit def,DataUnit def2) {
        float ratio = 1.6f;
        if(def2.shield>0){
            ratio = 0;
        }

        battle.setDmg(def, def2,ratio);
    }

    /**
     * The host pre-increments swordCreateNum and captures it, so successive swords fire at 3000,
     * 6000 and 9000 ms. Each queues kind 64 with its single packed cell.
     */
    void doSwordWarning(final DataUnit act, final int targetCellIdx) {
        //音
        sound.playSE(14, 1);

        //エフェクト（警笛サイン）
        effect.setEffSwordWar(act, targetCellIdx);

        //コマンドリスト
        if(activity.isHost()){
            final int waitTime=++swordCreateNum;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Integer> targetList = new ArrayList<>();
                    targetList.add(targetCellIdx);
                    int multiIdx=TETDataCmd.getMultiTargetIdx(targetList);
                    setCmd(64, act, multiIdx);
                }
            }, 3000 * waitTime);
        }
    }

    /**
     * createCellIdxListCol treats its argument as a column, giving col, col+2, col+4 and col+6.
     * Example: 1 gives 1,3,5,7.
     */
    void doSwordDodge(int targetCellIdx){
        ArrayList<Integer> targetList=createCellIdxListCol(targetCellIdx);
        cpuAiEnemySklDodge(targetList);
    }

    /**
     * A unit's row is cellIdx/2 and its column cellIdx%2, so cellIdx 5 is row 2, col 1. On the
     * host, a strike at row 3 counts one sword finished, and once finished catches up with created
     * the sword flag is cleared.
     */
    void doSword(DataUnit actDmg, int targetRow, final int targetCol) {
        //攻撃
        DataUnit[] targetList = playerData;

        for (DataUnit dmg:targetList){
            int row = dmg.cellIdx / 2;
            int col = dmg.cellIdx % 2;

            if (row == targetRow && col == targetCol) {
                //爆発エフェクト
                sound.playSE(20);

                effect.setEffExplosion(dmg);

                doSwordDmg(actDmg, dmg);
            }
        }

        //最終行（前衛）処理時判定
        if(targetRow==3 && activity.isHost()) {
            swordEndNum++;
            if (swordEndNum>=swordCreateNum) {
                warningSwordFlag = false;
            }
        }
    }

    private void doSwordDmg(DataUnit def, DataUnit def2){

        battle.setDmg(def, def2,3.2f);
    }

    /**
     * On success dark is forced to level 2 whatever its current level, with no damage dealt.
     */
    void doFog(DataUnit def,DataUnit def2) {
        //霧
        if(isControlUnit(def2) && isDeBufSuccess(def,def2)){
            def2.stDarkCount=0;
            def2.stDark=2;
        }
    }


    /**
     * Only the first listed cell gets an arrow, tilted 45 when that cell is 0 and -45 otherwise.
     * Dodging covers all listed cells at 2000 ms, and the host queues kind 66 at 3000 ms.
     */
    void doHeatWarning(final DataUnit act, final ArrayList<Integer> cellIdxList) {
        //警告表示
        sound.playSE(25);

        //Direction
        int targetCellIdx = cellIdxList.get(0);
        int direction = 45;
        if (targetCellIdx != 0) {
            direction *= -1;
        }

        //警告表示
        viewStage.getPlayerCell(targetCellIdx).showWarningArrow(direction);

        //回避判定 2秒後
        handler.postDelayed(new Runnable() {
            public void run() {
                cpuAiEnemySklDodge(cellIdxList);
            }
        }, 2000);

        if(activity.isHost()){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //コマンドリスト
                    int multiIdx=TETDataCmd.getMultiTargetIdx(cellIdxList);
                    setCmd(66, act, multiIdx);
                }
            }, 3000);
        }

    }

    /**
     * Starts the heat line effect from the first cell without dealing damage. Damage comes from
     * doHeatHitCheck, one cell index at a time.
     */
    void doHeat(ArrayList<Integer> cellIdxList) {
        int targetCellIdx = cellIdxList.get(0);

        //警告解除
        viewStage.getPlayerCell(targetCellIdx).hideWarningArrow();

        //攻撃処理
        effect.setEffHeatLine(targetCellIdx);

        warningCellAtkFlag = false;
    }

    /**
     * lineLoc is a cell index, and every player unit standing in it takes 3.0 damage with an
     * explosion.
     */
    void doHeatHitCheck(DataUnit act, int lineLoc) {
        //攻撃
        DataUnit[] targetList = playerData;

        for (DataUnit dmg:targetList){
            if(dmg.cellIdx == lineLoc){
                doHeatDmg(act, dmg);
            }
        }
    }

    private void doHeatDmg(DataUnit act, DataUnit def){
        effect.setEffExplosion(def);
        battle.setDmg(act, def,3.0f);
    }

    /**
     * Dodge check over column 0 (cells 0,2,4,6), the column doBlow hits hardest.
     */
    void doBlowDodge(){
        ArrayList<Integer> targetList=createCellIdxListCol(0);
        cpuAiEnemySklDodge(targetList);
    }

    /**
     * Every player unit is hit: column 0 takes 0.9 and, if controlled here, is pushed back, while
     * column 1 takes 0.3.
     */
    void doBlow(DataUnit actDmg) {
        //攻撃
        DataUnit[] targetList = playerData;

        for (DataUnit dmg:targetList){
            int col = dmg.cellIdx % 2;

            if (col == 0) {
                battle.setDmg(actDmg, dmg,0.9f);
                //後ろへ下げる
                if(isControlUnit(dmg)){
                    viewStage.setCellBack(dmg);
                }
            }
            else {
                battle.setDmg(actDmg, dmg,0.3f);
            }

        }
    }

    /**
     * The attacker moves 150 right of its base, to y 575 when the first target cell is 0 and to
     * 1275 otherwise. createBreathCellIdxList starts with 0 or 4.
     */
    void doBreathMove(DataUnit actDmg, ArrayList<Integer> cellIdxList){
        int cellIdx = cellIdxList.get(0);

        //移動
        float x=actDmg.baseX+150;
        float y=575;
        if(cellIdx!=0) y = 1275;
        actDmg.setMovePos(x, y);
    }

    void doBreathDodge(ArrayList<Integer> cellIdxList){
        cpuAiEnemySklDodge(cellIdxList);
    }


    /**
     * Each unit in a listed cell gets an explosion and 2.6 damage.
     */
    void doBreath(DataUnit actDmg, ArrayList<Integer> cellIdxList) {

        //攻撃処理
        DataUnit[] targetList = playerData;
        for (int cellIdx:cellIdxList) {
            for (DataUnit dmg:targetList){
                if(dmg.cellIdx == cellIdx){
                    doBreathDmg(actDmg, dmg);
                }
            }
        }
    }

    private void doBreathDmg(DataUnit actDmg, DataUnit dmg){

        effect.setEffExplosion(dmg);

        battle.setDmg(actDmg, dmg,2.6f);
    }

    void doBarrier(DataUnit actDmg,DataUnit bufDmg){
        bufDmg.setBarrier();

        //MVP判定
        if(actDmg.idx!=bufDmg.idx)actDmg.mvpSupport++;
    }

    /**
     * Circles are shown with argument 20 and dodging runs at once. Nothing is queued here.
     */
    void doLightWarning(ArrayList<Integer> cellList) {
        //警告表示
        for (int cellIdx:cellList) {
            viewStage.getPlayerCell(cellIdx).showWarningCircle(20);
        }

        cpuAiEnemySklDodge(cellList);
    }

    void doLight(DataUnit actDmg, ArrayList<Integer> cellIdxList) {

        //攻撃処理
        DataUnit[] targetList = playerData;
        for (int cellIdx:cellIdxList) {
            for (DataUnit dmg:targetList){
                if(dmg.cellIdx == cellIdx){
                    doLightDmg(actDmg, dmg);
                }
            }
        }
    }

    /**
     * Fixed 1.7 with a laser hit effect and no shield check.
     */
    private void doLightDmg(DataUnit def,DataUnit def2) {
        effect.setEffLaserHit(def2);

        float ratio = 1.7f;

        battle.setDmg(def, def2,ratio);
    }

    /**
     * The first entry is a row, so the attacker's target y is that row's col-0 cell y plus 175.
     */
    void doLaserMove(DataUnit actDmg, ArrayList<Integer> cellIdxList){
        int lineIdx = cellIdxList.get(0);

        //横移動
        float x=actDmg.baseX+150;
        float y=ViewStage.getPlayerCellY(lineIdx*2)+175;
        actDmg.setMovePos(x, y);
    }

    void doBomb(DataUnit actDmg,ArrayList<Integer> cellList) {
        //攻撃処理
        sound.playSE(20, 1);
        ViewStage vs = viewStage;
        vs.screenFlashFront(15, Color.RED, 200);

        //ダメージ
        DataUnit[] targetList = playerData;
        for (int cellIdx:cellList) {
            for (DataUnit dmg:targetList){
                if(dmg.cellIdx == cellIdx){
                    doBombDmg(actDmg, dmg);
                }
            }
        }
    }

    /**
     * Ratio 1.3 drops to 0 against a shield.
     */
    private void doBombDmg(DataUnit def, DataUnit def2){
        effect.setEffExplosion(def2);

        float ratio = 1.3f;
        if(def2.shield>0){
            ratio = 0;
        }

        battle.setDmg(def, def2,ratio);
    }



    //CPUスキル回避
    private void cpuAiEnemySklDodge(ArrayList<Integer> cellList) {
        if(activity.isHost()){
            DataUnit[] targetList = playerData;
            for (DataUnit player:targetList) {
                if (player.isCpu || (player.isMy && player.autoFlag)) {
                    cpuAiEnemySklDodge(player, cellList);
                }
            }
        }
        else{
            //オート時のみ
            if(my.autoFlag){
                cpuAiEnemySklDodge(my, cellList);
            }
        }
    }

    /**
     * Dead units stay put, and units other than the own one skip dodging one time in four. A unit
     * standing in any listed cell swaps between its row's front and back cell.
     */
    private void cpuAiEnemySklDodge(DataUnit player, ArrayList<Integer> cellList) {
        if (player.isDeath()) return;

        //自分以外は1/4の確率で回避しない
        if(!player.isMy){
            Random r=new Random();
            if(r.nextInt(4)==0) return;
        }

        boolean hitFlag = false;
        for (int cellIdx:cellList) {
            if (!hitFlag) {
                if (player.cellIdx == cellIdx) {
                    hitFlag = true;
                }
            }
        }

        //前後入れ替え
        if (hitFlag) {
            viewStage.setCellFrontBackChange(player);
        }
    }


    /**
     * Picks a count uniformly in [min,max], then draws cells 0–7, retrying duplicates when isSame
     * is false; distinct draws need max of 8 or less to finish. Example: min 2, max 5 gives
     * nextInt(4)+2, which is 2 to 5 cells.
     */
    static ArrayList<Integer> createRandomCellIdxList(int min,int max,boolean isSame){
        Random r=new Random();
        int randomNum = r.nextInt(max-min+1)+min;
        ArrayList<Integer> list=new ArrayList<Integer>();

        int i=0;
        while (i < randomNum) {
            int x = r.nextInt(8);

            boolean b=true;
            //ユニーク時
            if(!isSame){
                for(int idx:list){
                    if(x==idx){
                        b=false;
                        break;
                    }
                }
            }
            if(b){
                list.add(x);
                i++;
            }
        }

        return list;
    }

    /**
     * Same scheme over rows 0–3, so distinct lists need max of 4 or less.
     */
    static ArrayList<Integer> createRandomRowList(int min,int max,boolean isSame){
        Random r=new Random();
        int randomNum = r.nextInt(max-min+1)+min;
        ArrayList<Integer> list=new ArrayList<Integer>();

        int i=0;
        while (i < randomNum) {
            int x = r.nextInt(4);

            boolean b=true;
            //ユニーク時
            if(!isSame){
                for(int idx:list){
                    if(x==idx){
                        b=false;
                        break;
                    }
                }
            }
            if(b){
                list.add(x);
                i++;
            }
        }

        return list;
    }

    //ライン攻撃用
    private static ArrayList<Integer> createCellIdxListRowList(ArrayList<Integer> list){
        ArrayList<Integer> ret=new ArrayList<Integer>();
        for(int d:list){
            int cellIdx=d*2;
            ret.add(cellIdx);
            cellIdx++;
            ret.add(cellIdx);
        }

        return ret;
    }


    //Swords
    private static ArrayList<Integer> createCellIdxListCol(int col){
        ArrayList<Integer> ret=new ArrayList<Integer>();
        for(int i=0;i<4;i++){
            int cellIdx=i*2+col;
            ret.add(cellIdx);
        }
        return ret;
    }


    /**
     * Same scheme over columns 0–1, so distinct lists need max of 2 or less.
     */
    static ArrayList<Integer> createRandomColumnList(int min,int max,boolean isSame){
        Random r=new Random();
        int randomNum = r.nextInt(max-min+1)+min;
        ArrayList<Integer> list=new ArrayList<>();

        int i=0;
        while (i < randomNum) {
            int x = r.nextInt(2);

            boolean b=true;
            //ユニーク時
            if(!isSame){
                for(int idx:list){
                    if(x==idx){
                        b=false;
                        break;
                    }
                }
            }
            if(b){
                list.add(x);
                i++;
            }
        }

        return list;
    }

    /**
     * One of two zigzag paths with equal chance: 0,3,4,7 or 6,5,2,1. Order matters, because
     * doHeatWarning and doHeat use only the first entry.
     */
    static ArrayList<Integer> createHeatCellIdxList(){
        Random r=new Random();
        int x = r.nextInt(2);

        ArrayList<Integer> list=new ArrayList<Integer>();
        if(x==0){
            list.add(0);
            list.add(3);
            list.add(4);
            list.add(7);
        }
        else{
            list.add(6);
            list.add(5);
            list.add(2);
            list.add(1);
        }

        return list;
    }

    /**
     * Column 0 of rows 0–1, or column 0 of rows 2–3, with equal chance.
     */
    static ArrayList<Integer> createBreathCellIdxList(){
        Random r=new Random();
        int x = r.nextInt(2);

        ArrayList<Integer> list=new ArrayList<Integer>();
        if(x==0){
            list.add(0);
            list.add(2);
        }
        else{
            list.add(4);
            list.add(6);
        }

        return list;
    }

    /**
     * A random cell, its row neighbour, and the cells above and below it in the same column when
     * they exist. Example: 5 gives [5,4,3,7], and 0 gives [0,1,2].
     */
    static ArrayList<Integer> createLightCellIdxList(){
        Random r=new Random();
        int x = r.nextInt(8);
        ArrayList<Integer> list=new ArrayList<Integer>();

        list.add(x);

        //同じ行の隣のセル
        if(x%2==0)list.add(x+1);
        else list.add(x-1);

        //縦線
        int y=x/2;
        if(y==0){
            x+=2;
            list.add(x);
        }
        else if(y==3){
            x-=2;
            list.add(x);
        }
        else{
            list.add(x-2);  //上
            list.add(x+2);  //下
        }

        return list;
    }

    /**
     * One of three equally likely bands of two adjacent rows: rows 0–1 (the default case 0), 1–2
     * or 2–3.
     */
    static ArrayList<Integer> createBombCellIdxList(){
        Random r=new Random();
        int x = r.nextInt(3);
        ArrayList<Integer> list=new ArrayList<Integer>();

        switch(x){
            case 1:
                list.add(2);
                list.add(3);
                list.add(4);
                list.add(5);
                break;
            case 2:
                list.add(4);
                list.add(5);
                list.add(6);
                list.add(7);
                break;
            default:
                list.add(0);
                list.add(1);
                list.add(2);
                list.add(3);
        }

        return list;
    }

    /**
     * Two adjacent rows chosen the same way as the bomb bands: 0–1, 1–2 or 2–3.
     */
    static ArrayList<Integer> createLaserRowList(){
        Random r=new Random();
        int x = r.nextInt(3);
        ArrayList<Integer> list=new ArrayList<>();

        switch(x){
            case 1:
                list.add(1);
                list.add(2);
                break;
            case 2:
                list.add(2);
                list.add(3);
                break;
            default:
                list.add(0);
                list.add(1);
        }

        return list;
    }


    /**
     * Restores 40% by rate, and doItemHpHeal2 below restores 100%.
     */
    void doItemHpHeal1(DataUnit act,DataUnit actTarget){
        battle.setHealHpRate(act, actTarget, 0.4f);

        //MVP判定
        if(act.idx!=actTarget.idx)act.mvpSupport++;
    }

    void doItemHpHeal2(DataUnit act,DataUnit actTarget){
        battle.setHealHpRate(act, actTarget, 1.0f);

        //MVP判定
        if(act.idx!=actTarget.idx)act.mvpSupport++;
    }


    void doItemActHeal1(DataUnit act,DataUnit actTarget){
        //バフ有無判定
        if (isControlUnit(actTarget) && !actTarget.isDeath()) {
            actTarget.actValPlusTemp = 700;
        }

        //MVP判定
        if(act.idx!=actTarget.idx)act.mvpSupport++;
    }

    /**
     * Not gated by isControlUnit, and repeated use compounds: two uses multiply actValPlus by 4.
     */
    void doItemActHeal2(DataUnit act,DataUnit actTarget){
        //得意状態
        actTarget.stActUp=1;
        actTarget.actValPlus *= 2.0f;

        //MVP判定
        if(act.idx!=actTarget.idx)act.mvpSupport++;
    }


    void doItemSklHeal1(DataUnit act,DataUnit actTarget){
        //バフ有無判定
        if (isControlUnit(actTarget) && !actTarget.isDeath()) {
            actTarget.sklValPlusTemp = 700;
        }

        //MVP判定
        if(act.idx!=actTarget.idx)act.mvpSupport++;
    }

    void doItemSklHeal2(DataUnit act,DataUnit actTarget){
        //バフ有無判定
        if (isControlUnit(actTarget) && !actTarget.isDeath()) {
            actTarget.sklValPlusTemp = 1000;
        }

        //MVP判定
        if(act.idx!=actTarget.idx)act.mvpSupport++;
    }


    /**
     * HP-rate damage of 20%, and 40% for the level 2 item below.
     */
    void doItemThunder1(DataUnit act,DataUnit def){

        battle.setDmgHpRate(act, def, 0.2f);
    }

    void doItemThunder2(DataUnit act,DataUnit def){

        battle.setDmgHpRate(act, def, 0.4f);
    }

    /**
     * Level 1 is applied only when no revive is set, so it never overwrites level 2. The user's
     * item is consumed whether or not it took effect.
     */
    void doItemRevive1(DataUnit act,DataUnit def){
        //バフ有無判定
        if (isControlUnit(def) && def.stRevive==0){
            def.stRevive=1;
        }

        act.haveItemRevive1 = false;  //使用後破棄
        if(act.isMy) viewGamePad.viewContinue.upDateWindow();

        //MVP判定
        if(act.idx!=def.idx)act.mvpSupport++;
    }

    void doItemRevive2(DataUnit act,DataUnit def){
        //バフ有無判定
        if (isControlUnit(def)){
            def.stRevive=2;
        }

        act.haveItemRevive2 = false;  //使用後破棄
        if(act.isMy) viewGamePad.viewContinue.upDateWindow();

        //MVP判定
        if(act.idx!=def.idx)act.mvpSupport++;
    }

    /**
     * Level 1 dark applies only to an unaffected unit and resets its counter, while level 2 below
     * overwrites the level and leaves the count as it is.
     */
    void doItemDark1(DataUnit def) {
        if(isControlUnit(def) && def.stDark==0){
            def.stDarkCount=0;
            def.stDark=1;
        }
    }

    void doItemDark2(DataUnit def) {
        if(isControlUnit(def)){
            def.stDark=2;
        }
    }


    /**
     * Item poison skips the isDeBufSuccess roll. Level 1 needs an unpoisoned target, and level 2
     * overwrites any poison and takes over stPoisonUser.
     */
    void doItemPoison1(DataUnit act,DataUnit def) {
        if (isControlUnit(def) && def.stPoison==0){
            def.stPoisonUser=act;
            def.stPoisonCount=0;
            def.stPoisonDmgCount=0;
            def.stPoison=1;
        }
    }

    void doItemPoison2(DataUnit act,DataUnit def) {
        if (isControlUnit(def)){
            def.stPoisonUser=act;
            def.stPoisonCount=0;
            def.stPoisonDmgCount=0;
            def.stPoison=2;
        }
    }


    /**
     * Scales maxHp, atk, def, agi and actValPlus by 0.7 with int truncation, and repeated use
     * compounds. Stats change on every device, but current hp only on the controlling one, floored
     * at 1 like maxHp. Example: hp 5 becomes 3, and hp 1 truncates to 0 and is raised back to 1.
     */
    void doItemChange(DataUnit def) {
        if(!def.isDeath()){
            int newMaxHp = (int) (def.maxHp * 0.7f);
            if (newMaxHp < 1) newMaxHp = 1;
            def.maxHp = newMaxHp;

            def.atk = (int)(def.atk*0.7f);
            def.def = (int)(def.def*0.7f);
            def.agi = (int)(def.agi*0.7f);
            def.actValPlus *= 0.7f;

            //ステータス表示
            viewGamePad.upDateStatusArea();

            //状態異常成功
            def.stChange=1;

            //HPの変動がある場合
            if (isControlUnit(def)) {
                int newHp = (int) (def.hp * 0.7f);
                if (newHp < 1) newHp = 1;
                def.hp = newHp;

                //ゲージ更新
                def.upDateHpGauge();
            }
        }
    }


    /**
     * Full HP-rate heal, both charges set to 1000, then debuffs cleared, all only for a live unit
     * controlled here.
     */
    void doItemStHeal(DataUnit act,DataUnit def){
        //HP回復/クリア処理
        if (isControlUnit(def) && !def.isDeath()) {
            battle.setHealHpRate(act, def, 1.0f);
            //チャージ発動
            def.actValPlusTemp = 1000;
            def.sklValPlusTemp = 1000;

            battle.setDeBuffReset(def);
        }

        //MVP判定
        if(act.idx!=def.idx)act.mvpSupport++;
    }

    /**
     * Rat level 1 needs an unaffected unit, while level 2 below overwrites any level.
     */
    void doItemRat1(DataUnit act,DataUnit def) {
        //ネズミ状態異常
        if (isControlUnit(def) && !def.isDeath() && def.stRat==0) {
            def.stRat=1;
        }

        //MVP判定
        if(act.idx!=def.idx)act.mvpSupport++;
    }

    void doItemRat2(DataUnit act,DataUnit def) {
        if (isControlUnit(def) && !def.isDeath()) {
            def.stRat=2;
        }

        //MVP判定
        if(act.idx!=def.idx)act.mvpSupport++;
    }


}
