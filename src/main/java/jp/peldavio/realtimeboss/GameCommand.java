/*
 * Runs the battle's command flow from queue to on-screen action. upDateCmdList takes the head of
 * the inherited cmdList after a short countdown. It merges matching player commands into one
 * cooperative group, sends the group through battle and passes it to setUnitAction, which builds a
 * move, main and end DataAction for each member. upDateAction is then called per unit and advances
 * that unit's head action by one count, firing sounds, effects and do* methods at fixed counts.
 * When no unit is acting, checkTurnEnd reopens the queue. Kinds up to 20 are basic commands, 21 to
 * 100 are enemy skills and delayed strikes, and above 100 are items, where kind minus 100 is the
 * item number.
 */
package jp.peldavio.realtimeboss;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewItemBox;

/**
 * Uses inherited shared state such as cmdList, unitData, playerData, enemyData, battle, viewStage,
 * the cooldown and warning flags, and the do* effect methods. All of it is read and written here
 * across the queue, action and AI paths.
 */
class GameCommand extends GameCommandSystem {

    /**
     * Player kinds 1 to 5 are all below 10. upDateCmdList only merges kinds below 10 into
     * cooperative groups, and only those kinds can trigger the long wait when an act gauge is near
     * full.
     */
    final static int CMD_ATK_P = 1;   // 味方：通常攻撃
    final static int CMD_DEF   = 2;   // 味方：防御
    final static int CMD_HEAL  = 3;   // 味方：回復
    final static int CMD_CHARGE= 4;   // 味方：ためる
    final static int CMD_SKL   = 5;   // 味方：必殺コマンド
    /**
     * Enemy basic attack. It is kept below 10 and named "攻撃" like CMD_ATK_P, but it is never
     * merged because the merge also requires a non-enemy user.
     */
    final static private int CMD_ATK_E = 6;   // 敵：通常攻撃

    /**
     * Delayed kinds 61 to 66 fall in the range isDelayCmd accepts, so setUnitAction gives them
     * only a main action, with no move or end action.
     */
    final static int CMD_DELAY_LINE    = 61;  //遅延コマンド：ライン攻撃
    final static int CMD_DELAY_ELECT   = 62;  //遅延コマンド：電撃攻撃
    final static int CMD_NEXT_ELECT    = 63;  //遅延コマンド：電撃攻撃（次回発動）
    final static int CMD_DELAY_SWORD   = 64;  //遅延コマンド：剣攻撃
    final static int CMD_DELAY_METEOR  = 65;  //遅延コマンド：岩攻撃
    final static int CMD_DELAY_HEAT    = 66;  //遅延コマンド：熱線攻撃


    /**
     * CMD_MOVE and CMD_END are internal action kinds that setUnitAction wraps around each command.
     * Both are at most 20, so upDateAction routes them through upDateActionNormal.
     */
    final static private int CMD_MOVE     = 19;       //移動
    final static private int CMD_END      = 20;
    /**
     * Enemy skill kinds 21 to 40 go to upDateActionEnemySkl. The two helpers setupEnemySkl and
     * cpuAiEnemy are the only places here that pick them.
     */
    final static private int CMD_COMBO    = 21;       //連続攻撃
    final static private int CMD_SHIELD   = 22;       //シールド
    final static private int CMD_BARRIER  = 23;       //バリア
    final static private int CMD_POISON   = 24;       //毒攻撃
    final static private int CMD_DARK     = 25;       //暗やみ攻撃
    final static private int CMD_FREEZE   = 26;       //氷結攻撃
    final static private int CMD_FLAME    = 27;       //火炎攻撃
    final static private int CMD_FOG      = 28;       //霧攻撃
    final static private int CMD_LINE     = 29;       //ライン攻撃
    final static private int CMD_BREATH   = 30;       //ブレス攻撃
    final static private int CMD_ELECT    = 31;       //電撃攻撃
    final static private int CMD_BLOW     = 32;       //吹き飛ばし攻撃
    final static private int CMD_WATER    = 33;       //水攻撃
    final static private int CMD_SWORD    = 34;       //降剣攻撃
    final static private int CMD_METEOR   = 35;       //岩攻撃
    final static private int CMD_LASER    = 36;       //レーザー攻撃
    final static private int CMD_HEAT     = 37;       //熱攻撃
    final static private int CMD_BOMB     = 38;       //爆弾攻撃
    final static private int CMD_LIGHT    = 39;       //光攻撃
    final static private int CMD_MAGIC    = 40;       //魔法攻撃

    /**
     * コマンド表示
     */
    private String getCmdName(int kind,DataUnit unit, int num){
        // Returns null when the kind has no display name, and setUnitAction then shows no window.
        // Example: num 1 with CMD_DEF gives the unit name followed by "の 防御"; num 3 with CMD_ATK_P
        // gives "3人攻撃連携".
        String cmdName = getCmdName(kind);
        if(cmdName == null)return null;

        StringBuilder sb = new StringBuilder();

        if(num == 1){
            sb.append(unit.name).append("の ").append(cmdName);
        }else{
            sb.append(num).append("人").append(cmdName).append("連携");
        }

        return sb.toString();
    }
    /**
     * Maps a command kind to its display label. Move, end, the delayed kinds and any other
     * unlisted kind up to 100 yield null.
     */
    private String getCmdName(int kind){

        switch (kind){
            case CMD_ATK_P:
            case CMD_ATK_E:
                return "攻撃";
            case CMD_DEF:
                return "防御";
            case CMD_CHARGE:
                return "ためる";
            case CMD_HEAL:
                return "回復";
            case CMD_SKL:
                return "必殺";
            case CMD_COMBO:
                return "連続攻撃";
            case CMD_SHIELD:
                return "シールド";
            case CMD_BARRIER:
                return "バリア";
            case CMD_POISON:
                return "毒攻撃";
            case CMD_DARK:
                return "暗やみ攻撃";
            case CMD_FREEZE:
                return "フリーズ攻撃";
            case CMD_FLAME:
                return "火炎攻撃";
            case CMD_FOG:
                return "霧攻撃";
            case CMD_LINE:
                return "ライン攻撃";
            case CMD_BREATH:
                return "ブレス攻撃";
            case CMD_ELECT:
                return "雷攻撃";
            case CMD_BLOW:
                return "吹き飛ばし攻撃";
            case CMD_WATER:
                return "水攻撃";
            case CMD_SWORD:
                return "降剣攻撃";
            case CMD_METEOR:
                return "降弾攻撃";
            case CMD_LASER:
                return "レーザー攻撃";
            case CMD_HEAT:
                return "熱線攻撃";
            case CMD_BOMB:
                return "爆弾攻撃";
            case CMD_LIGHT:
                return "光攻撃";
            case CMD_MAGIC:
                return "魔法攻撃";
            default:
                // Kind 100 itself also returns null. Only values of 101 and above are looked up as
                // items, so kind 107 asks for the name of item 7.
                if(kind <= 100){
                    return null;
                }
                return TETViewItemBox.getItemName(kind - 100);
        }
    }

    /**
     *コマンドリスト作成
     */
    void upDateCmdList(){

        // Called repeatedly and starts at most one command group per turn. The head is only peeked
        // here so the countdown can finish before it is taken off the queue.
        if(cmdList.size() <= 0)return;

        TETDataCmd tetDataCmd = (TETDataCmd) cmdList.get(0);
        DataUnit cmdUser = (DataUnit) unitData[tetDataCmd.userIdx];

        //初回処理
        if(!cmdListWaitFlag){
            // The flag stays set until checkTurnEnd clears it, so the wait is chosen once per turn
            // and not on every call.
            cmdListWaitFlag = true;

            // The default wait is five calls. With the decrement below, the command is taken on
            // the sixth call, counting the call that set the wait.
            cmdListWaitCount = 5;

            //アクト活力上限
            if(!cmdUser.isEnemy() && tetDataCmd.kind < 10){
                for(DataUnit playerUnit : playerData){
                    if(playerUnit.actVal >= 950.0f){
                        cmdListWaitCount = 30;
                        break;
                    }
                }
            }

        }

        // Each call during the wait only decrements the count and returns. Example: 5 becomes 4,
        // 3, 2, 1 and then 0 over five calls, and the sixth call falls through.
        if(cmdListWaitCount > 0){
            cmdListWaitCount--;
            return;
        }

        //コマンド使用(データ反映)
        cmdList.remove(0);

        //戦闘不能 or 凍結中は除外（アイテム使用は除く）
        if( (cmdUser.isDeath() || cmdUser.stFreeze != 0) && tetDataCmd.kind <= 100  ){
            return;
        }


        //同じコマンドをまとめて作成
        ArrayList<TETDataCmd> tetDataCmdList = new ArrayList<>();
        // The head command goes first so it becomes index 0 in the group. That is the leader whose
        // name, sound and screen effects are shown.
        tetDataCmdList.add(tetDataCmd);

        //同時攻撃処理
        if(tetDataCmd.kind < 10 && !cmdUser.isEnemy()){
            for(int i=0; i < cmdList.size(); i++){

                TETDataCmd tetDataCmdLoop = (TETDataCmd) cmdList.get(i);
                DataUnit cmdUserLoop = (DataUnit) unitData[tetDataCmdLoop.userIdx];

                if(!cmdUserLoop.isEnemy() && tetDataCmd.kind == tetDataCmdLoop.kind &&
                        cmdUserLoop.stFreeze == 0 && !cmdUserLoop.isDeath()){

                    tetDataCmdList.add(tetDataCmdLoop);
                    cmdList.remove(i);
                    i--;
                }
            }
        }

        //他端末に送信
        battle.setUdpCmdList(tetDataCmdList);

        setUnitAction(tetDataCmdList);

        battle.upDatePauseFlag = true;
    }

    /**
     * コマンドをキャラの行動に反映
     * @param tetDataCmdList コマンドリスト
     */
    void setUnitAction(ArrayList<TETDataCmd> tetDataCmdList){

        //連携人数
        int coopNum = tetDataCmdList.size();

        // coopNum is the group size, and each member's position i becomes the action idx. Later
        // code uses idx 0 to run the leader-only presentation exactly once per group.
        for(int i=0; i < tetDataCmdList.size(); i++){

            TETDataCmd tetDataCmd = (TETDataCmd) tetDataCmdList.get(i);
            DataUnit cmdUser = (DataUnit) unitData[tetDataCmd.userIdx];

            //コマンド名の表示(コマンド連携の１発目のみ表示)
            if(i == 0){
                // The name window is built from the leader with the group size, so a three-member
                // attack shows one "3人攻撃連携" window.
                String cmdName = getCmdName(tetDataCmd.kind, cmdUser, coopNum);
                if(cmdName != null){
                    viewStage.showCmdWindow(cmdName);
                }
            }

            // アクション新規作成
            cmdUser.actionList.clear();

            // A targetIdx at or beyond unitData.length is a packed multi-target value. It is
            // decoded into targetIdxList and then replaced with the user's own index. This keeps
            // later unitData[targetIdx] lookups, including the one in createActionMove, inside the
            // array. The command object itself is changed.
            if(tetDataCmd.targetIdx >= unitData.length){
                tetDataCmd.targetIdxList = TETDataCmd.getTargetIdxList(tetDataCmd.targetIdx); //複数ターゲット
                tetDataCmd.targetIdx = cmdUser.idx; //コマンドユーザーを設定
            }

            //移動アクション
            DataAction da = createActionMove(tetDataCmd,i,coopNum);
            if(da != null)cmdUser.actionList.add(da);

            //攻撃アクションセット
            da = createActionMain(tetDataCmd,i, coopNum);
            if(da != null)cmdUser.actionList.add(da);

            //終了アクション
            da = createActionEnd(tetDataCmd);
            if(da != null) cmdUser.actionList.add(da);

            // Setting isAction keeps checkTurnEnd from finishing the turn until this unit's action
            // list has drained.
            cmdUser.isAction = true;
        }

        //自キャラ待ち
        my.sendBattleActionFlag = 1;
    }


    /**
     * 移動アクション
     */
    private DataAction createActionMove(TETDataCmd tetDataCmd,int orderNum,int coopNum){

        // No move action is made for a dead user or a delayed kind. Breath and laser also get
        // none, because their handlers call doBreathMove or doLaserMove at count 0 themselves.
        DataUnit cmdUser = (DataUnit) unitData[tetDataCmd.userIdx];

        //戦闘不能、遅延コマンドは除外
        if(cmdUser.isDeath() || isDelayCmd(tetDataCmd.kind))return null;

        if(tetDataCmd.kind == CMD_BREATH || tetDataCmd.kind == CMD_LASER)return null;

        DataAction da = new DataAction();
        da.idx = orderNum;
        da.coopNum = coopNum;

        da.kind = CMD_MOVE;

        //単独での相手への攻撃以外は移動なし
        DataUnit targetUnit = unitData[tetDataCmd.targetIdx];
        boolean isFriend = activity.isFriend(cmdUser, targetUnit);
        // The unit walks to its target only for a solo command aimed at a non-friend that is
        // neither an item nor a special. Allies, cooperative groups, items and CMD_SKL move to the
        // user's own index instead. Example: a solo attack on an enemy targets the enemy, while
        // the same attack in a two-unit group targets the user.
        if(isFriend || coopNum > 1 || tetDataCmd.kind > 100 || tetDataCmd.kind == CMD_SKL){
            //コマンドユーザーを代入
            da.targetIdx = tetDataCmd.userIdx;
        }else{
            da.targetIdx = tetDataCmd.targetIdx;
        }

        return da;
    }

    /**
     * 攻撃アクションセット
     */
    private DataAction createActionMain(TETDataCmd tetDataCmd,int idx,int coopNum){

        // Unlike the move and end builders, this always returns an action, even for a dead user.
        // It copies the kind and both target forms from the command.
        DataUnit cmdUser = (DataUnit)unitData[tetDataCmd.userIdx];

        DataAction da = new DataAction();
        da.idx = idx;

        da.kind = tetDataCmd.kind;
        da.coopNum = coopNum;
        da.targetIdx = tetDataCmd.targetIdx;
        da.targetIdxList = tetDataCmd.targetIdxList;

        // auraCombo is 0, 1 or 2, taken from battle.upDateCount modulo 3, and counts the extra
        // hits that CMD_ATK_P replays at count 12. Example: an upDateCount of 8 gives 2 extra
        // hits, three in total.
        if(tetDataCmd.kind == CMD_ATK_P && cmdUser.isAura){
            da.auraCombo = (int)(battle.upDateCount % 3);
        }

        //コマンドユーザーのみ処理
        if(idx == 0)setupActionMain(cmdUser,da);

        return da;
    }
    /**
     * Group size is tested before kind, so a cooperative CMD_SKL shows the group presentation and
     * not the special flash. Items are never merged, since merging needs a kind below 10, so an
     * item always has coopNum 1 and reaches its own branch.
     */
    private void setupActionMain(DataUnit cmdUser,DataAction da){

        //味方の場合は最終攻撃情報をリセット
        if(!cmdUser.isEnemy())battle.lastAttackReset();

        // Four, three and two members each play the same sound with a different backdrop: gold,
        // blue, or a black flash.
        if(da.coopNum == 4){
            sound.playSE(24);
            viewStage.coopBackShowGold();

        }else if(da.coopNum == 3){
            sound.playSE(24);
            viewStage.coopBackShowBlue();

        }else if(da.coopNum == 2){
            sound.playSE(24);
            viewStage.screenFlashBack(50,0xff000000,180);

        }else  if(da.kind == CMD_SKL){
            viewStage.screenFlashBack(50,0xff000000,180);

        }else if(da.kind > 100){
            //アイテム使用

            int itemKind = da.kind - 100;
            // itemKind is the item number, kind minus 100. Strong items add itemPointS to the
            // user's mvpItem and get a longer flash with a directional scale. Other items add
            // itemPointW and get a shorter flash.
            if(TETViewItemBox.isStrongItem(itemKind)){
                //ミッション値 付与
                cmdUser.mvpItem += activity.itemPointS;

                sound.playSE(23,1.0f); // 効果音 アイテム（強）使用
                viewStage.screenFlashBack(90,0xff000000,180);

                // The screen scales right for items aimed at enemies and left for the rest.
                if(TETViewItemBox.isEnemyTargetItem(itemKind)){
                    viewStage.screenScaleRight(70);
                }else{
                    viewStage.screenScaleLeft(70);
                }

            }else{
                //ミッション値 付与
                cmdUser.mvpItem += activity.itemPointW;

                viewStage.screenFlashBack(60,0xff000000,180);
            }
            // Every item use, strong or weak, posts the user's item talk line.
            viewChatBox.setItemTalk(cmdUser,itemKind);

            // Only the device's own unit resets the item box state after an item use.
            if(cmdUser.isMy){
                viewItemBox.itemUseState = 0;
            }
        }
    }

    /**
     * 終了アクション
     */
    private DataAction createActionEnd(TETDataCmd tetDataCmd){

        // Returns null for the same cases createActionMove skips, dead users and delayed kinds.
        // Those commands therefore never reach doActEnd.
        DataUnit cmdUser = (DataUnit)unitData[tetDataCmd.userIdx];

        //戦闘不能、遅延コマンドは除外
        if(cmdUser.isDeath() || isDelayCmd(tetDataCmd.kind))return null;

        DataAction temp = new DataAction();
        temp.kind = CMD_END;
        return temp;
    }

    //アクション１件分処理
    void upDateAction(DataUnit cmdUser){

        // Processes one count of the unit's first action. Does nothing when the unit has no
        // actions left.
        ArrayList<DataAction> actionList = cmdUser.actionList;
        if(actionList.size() <= 0)return;
        DataAction da = (DataAction)actionList.get(0);

        final int kind = da.kind;
        // The count is read before the increment, so a handler sees 0 on its first call. A handler
        // that writes da.count makes the next call see that value. Example: CMD_COMBO writing 0
        // replays its sequence, and setFirstMotion fires again.
        final int count = da.count;
        da.count++;

        if(count == 0){
            setFirstMotion(kind,cmdUser);
        }

        // Dispatch is by range: up to 20 covers player commands, CMD_ATK_E, CMD_HEAL chosen by
        // enemies, move and end; 21 to 100 covers enemy skills and delayed strikes; above 100
        // covers items.
        if(kind <= 20){
            //自軍攻撃
            upDateActionNormal(cmdUser,da,count);

        }else if(kind <= 100){
            //敵スキル攻撃
            upDateActionEnemySkl(cmdUser,da,count);
        }else{
            //アイテム効果
            upDateActionItem(cmdUser,da,count);
        }

        //強制終了判定
        if(count > 100){
            // Any action whose read count passes 100 is ended here, so a kind that no handler ends
            // still stops after 102 calls. Handlers that reset da.count restart this limit on each
            // pass.
            da.isEnd = true;
        }


        if(da.isEnd){
            // Removing the finished action exposes the next one for the following call. When the
            // list empties, the unit leaves the acting state, its command selection is cleared,
            // the own unit's pad buttons refresh, and the turn-end check runs.
            actionList.remove(0);
            if(actionList.size() <= 0){
                cmdUser.isAction = false;
                cmdUser.isCmdSelect = false;

                if(cmdUser.isMy)viewGamePad.upDateCmdBtn();

                //全員の行動待ちをチェック
                checkTurnEnd();
            }
        }
    }

    /**
     * Chooses the motion played on an action's first count. Attack-type kinds swing and support
     * kinds and items jump. Every other kind, including move, end, breath, laser, shield and the
     * delayed strikes, starts with no motion.
     */
    private void setFirstMotion(int kind,TETDataUnit unit){

        switch(kind){
            case CMD_ATK_P:
            case CMD_ATK_E:
            case CMD_COMBO:
            case CMD_BOMB:
            case CMD_ELECT:
            case CMD_SWORD:
            case CMD_FLAME:
            case CMD_FOG:
            case CMD_METEOR:
            case CMD_LINE:
            case CMD_HEAT:
            case CMD_LIGHT:
            case CMD_MAGIC:
                unit.setMotionAtk();
                break;
            case CMD_DEF:
            case CMD_CHARGE:
            case CMD_HEAL:
            case CMD_BARRIER:
                unit.setMotionJump();
                break;
            default:
                if(kind > 100){
                    unit.setMotionJump();
                }
                break;
        }
    }

    //全員のアクション待ちチェック
    private void checkTurnEnd(){
        // Returns while any unit is still acting, so only the last unit to finish runs the
        // turn-end steps below.
        for(DataUnit u : unitData){
            if(u.isAction)return;
        }

        //ターン終了チェック
        for(DataUnit u : unitData){
            // Each unit's barrier is checked before the flags are reset.
            u.barrierTurnEndCheck();
        }

        //ターン終了処理
        cmdListWaitFlag = false;
        // Clearing cmdListWaitFlag above makes the next upDateCmdList call set up a fresh wait for
        // the next command. Resetting sendBattleActionFlag undoes the 1 set in setUnitAction.
        my.sendBattleActionFlag = 0;

        // Hides the cooperative backdrop and the command name window shown for this turn's group.
        viewStage.coopBackHidden();
        viewStage.removeCmdWindow();

        for(DataUnit u : unitData){
            if(u.isDeath()){
                // Every unit dead at turn end is marked through isDeathTurnEnd.
                u.isDeathTurnEnd = true;
            }
        }
    }

    //	★★★★★★★★アクションリスト★★★★★★★★

    //プレイヤーユニット アクション
    private void upDateActionNormal(DataUnit cmdUser,DataAction da,int count){

        // Local aliases for the view, sound and effect objects used by each case below.
        ViewStage vSt = viewStage;
        TETSound  se =sound;
        GameEffect eff = effect;

        // For move actions of groups, friends and items, this is the user's own index, as set in
        // createActionMove.
        DataUnit targetUnit = (DataUnit)unitData[da.targetIdx];

        //連携攻撃
        boolean isCoop = (da.idx == 0 && da.coopNum > 1);

        switch(da.kind){

            case CMD_MOVE:			//移動
                // Calls doMove once on the first count and ends on count 14, so every move takes
                // 15 calls.
                if(count==0){
                    doMove(cmdUser,da);
                }else if(count==14){
                    da.isEnd = true;
                }
                break;

            case CMD_END:			//終了
                // Calls doActEnd and ends in the same call, so the end action lasts one update.
                if(count==0){
                    doActEnd(cmdUser);
                    da.isEnd = true;
                }
                break;

            case CMD_ATK_P:			//通常攻撃
                // Timeline: at count 0 the cooperative intro plays (leader only), at 4 the hit
                // lands through doPlayerAtk with the group size, and at 12 the action either ends
                // or replays.
                if(count== 0 && isCoop){

                    se.playSE(14);
                    eff.setEffCoopAtk();
                    vSt.screenFlashFront(15,0xffff0000,200);

                }else if(count== 4){

                    if(isCoop){
                        vSt.screenShakeLeft();
                    }
                    se.playSE(13);   //攻撃SE
                    eff.setEffAtk(targetUnit);
                    doPlayerAtk(cmdUser,targetUnit,da.coopNum);

                }else if(count==12){

                    // For an aura replay, auraCombo is decremented and coopNum drops to 1 so the
                    // extra hit counts as solo. Because da.count is set to 1, the next call reads
                    // 1 and skips both the intro and setFirstMotion, so the swing motion is
                    // started here. Example: auraCombo 2 gives hits on three passes.
                    if(da.auraCombo > 0){

                        da.auraCombo--;
                        cmdUser.setMotionAtk();
                        da.coopNum = 1;
                        da.count = 1;

                    }else{
                        da.isEnd = true;
                    }
                }
                break;

            case CMD_DEF:			//防御

                // The unit jumps at 6, after the jump that setFirstMotion started at 0. doShield
                // at 8 receives the group size, and the action ends at 15.
                if(count== 6){		//ジャンプ
                    cmdUser.setMotionJump();
                }else if(count== 8){

                    se.playSE(10);
                    eff.setEffDef(targetUnit);
                    doShield(cmdUser,targetUnit,da.coopNum);

                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case CMD_CHARGE:		//ためる
                // Charge follows the defend timing. The leader of a group adds a yellow flash at
                // 7, and doCharge at 8 receives the group size.
                if(count== 6){		//ジャンプ
                    cmdUser.setMotionJump();
                }else if(count== 7 && isCoop){
                    vSt.screenFlashFront(30,
                            Color.rgb(255,255,150),80);
                }else if(count== 8){
                    se.playSE(12);
                    eff.setEffCharge(targetUnit);

                    doCharge(cmdUser,targetUnit,da.coopNum);
                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case CMD_HEAL:			//回復
                // Heal uses the same 6, 8, 15 timing with a pink leader flash at 7. doHeal
                // receives the group size.
                if(count== 6){		//ジャンプ
                    cmdUser.setMotionJump();
                }else if(count== 7 && isCoop){
                    vSt.screenFlashFront(30,
                            Color.rgb(255,150,200),80);
                }else if(count== 8){
                    se.playSE(11);
                    eff.setEffHeal(targetUnit);

                    doHeal(cmdUser,targetUnit,da.coopNum); //回復効果使用
                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case CMD_SKL:			//必殺コマンド

                // Timeline: swing at 6, cooperative intro at 7, effect at 8, leader-only red flash
                // at 17, damage through doSkl with the group size at 19, end at 26. Every member
                // runs its own damage step at 19.
                if(count== 6){
                    cmdUser.setMotionAtk();

                }else if(count== 7 && isCoop){

                    se.playSE(16,1.0f);
                    eff.setEffCoopSkl();
                    vSt.screenFlashFront(15,Color.rgb(150,200,255),150);

                }else if(count== 8){		//エフェクト
                    eff.setEffSkl(cmdUser,targetUnit);    //エフェクト表示
                    se.playSE(15,1.0f);

                }else if(count==17 && da.idx == 0){		//画面フラッシュ

                    vSt.screenFlashFront(10,0xffff0000,200);

                }else if(count==19){		//HP減少

                    if(isCoop){
                        vSt.screenShakeLeft();
                    }
                    se.playSE(20);
                    eff.setEffExplosion(targetUnit);
                    doSkl(cmdUser,targetUnit,da.coopNum); 	//スキル攻撃
                }else if(count==26){   //終了
                    da.isEnd = true;
                }
                break;

            case CMD_ATK_E:			//敵 通常攻撃

                // The enemy basic attack hits at 2 and ends at 12. It has no cooperative branch.
                if(count== 2){

                    se.playSE(13);   //攻撃SE
                    eff.setEffAtk(targetUnit);
                    doEnemyAtk(cmdUser,targetUnit); 	//通常攻撃

                }else if(count==12){
                    da.isEnd = true;
                }
                break;

            default:
                // Any other kind up to 20 that lacks a case ends on its first call.
                da.isEnd = true;
                break;
        }
    }

    //敵キャラスキル アクション
    private void upDateActionEnemySkl(DataUnit cmdUser,DataAction da,int count){

        ViewStage vSt = viewStage;
        TETSound  se =sound;
        GameEffect eff = effect;
        // For multi-target skills, targetIdx is the user's own index, so those cases read
        // da.targetIdxList instead of targetUnit.
        DataUnit targetUnit = (DataUnit)unitData[da.targetIdx];

        switch(da.kind){

            case CMD_BREATH:		//ブレス攻撃
                // Timeline: doBreathMove at 0, breath motion and dodge check at 15, damage at 25,
                // end at 38.
                if(count==0){
                    doBreathMove(cmdUser,da.targetIdxList);

                }else if(count==15){
                    cmdUser.setMotionBreath();
                    se.playSE(24,1.0f);
                    eff.setEffBreath(cmdUser);
                    doBreathDodge(da.targetIdxList);

                }else if(count==25){
                    doBreath(cmdUser,da.targetIdxList);

                }else if(count==38){
                    da.isEnd = true;
                }
                break;

            case CMD_COMBO:			//連続攻撃
                // At 2 the first listed target is hit. At 20 that entry is dropped, and if more
                // remain the count restarts at 0 for the next hit. Example: three targets give
                // three hits, 21 calls each.
                if(count== 2){

                    DataUnit target = (DataUnit) unitData[(Integer)da.targetIdxList.get(0)];
                    se.playSE(13);   //攻撃SE
                    eff.setEffAtk(target);
                    doCombo(cmdUser,target);

                }else if(count==20){

                    da.targetIdxList.remove(0);
                    if(da.targetIdxList.size() > 0){
                        da.count = 0;
                    }else{
                        da.isEnd = true;
                    }
                }
                break;

            case CMD_BARRIER:		//バリア
                // doBarrier applies at 2 to targetUnit, which cpuAiEnemy sets to the user itself.
                if(count== 2){
                    se.playSE(10);
                    doBarrier(cmdUser,targetUnit);

                }else if(count==12){   //終了
                    da.isEnd = true;
                }
                break;

            case CMD_POISON:			//毒攻撃
                // Hit and doPoisonAtk at 2, follow-up effect and sound at 7, end at 12. The dark,
                // freeze and water cases use the same timing with their own effects.
                if(count== 2){

                    se.playSE(13);   //攻撃SE
                    eff.setEffAtk(targetUnit);
                    doPoisonAtk(cmdUser,targetUnit);

                }else if(count== 7){
                    se.playSE(17);
                    eff.setEffItem(113,targetUnit);

                }else if(count==12){
                    da.isEnd = true;
                }
                break;

            case CMD_DARK:			//暗やみ攻撃
                if(count== 2){

                    se.playSE(13);   //攻撃SE
                    eff.setEffAtk(targetUnit);
                    doDarkAtk(cmdUser,targetUnit);

                }else if(count== 7){
                    se.playSE(17);
                    eff.setEffItem(111,targetUnit);

                }else if(count==12){
                    da.isEnd = true;
                }
                break;

            case CMD_FREEZE:		//フリーズ攻撃
                if(count== 2){

                    se.playSE(13);   //攻撃SE
                    eff.setEffAtk(targetUnit);
                    doFreezeAtk(cmdUser,targetUnit);

                }else if(count== 7){

                    se.playSE(18);
                    eff.setEffStop(targetUnit);

                }else if(count==12){
                    da.isEnd = true;
                }
                break;

            case CMD_FLAME:			//火炎攻撃
                // Timeline: warning effect over the listed cells at 2, dodge check at 15, damage
                // through doFlame at 22, end at 27.
                if(count== 2){

                    se.playSE(17);
                    vSt.screenFlashFront(5,0xffff0000,200);
                    eff.setEffFlame(cmdUser,da.targetIdxList);

                }else if(count==15){
                    doFlameDodge(da.targetIdxList);

                }else if(count==22){
                    doFlame(cmdUser,da.targetIdxList);

                }else if(count==27){
                    da.isEnd = true;
                }
                break;

            case CMD_FOG:			//霧攻撃
                if(count== 2){

                    se.playSE(23,1.0f);
                    vSt.screenFlashFront(30,0xffffffff,130);
                    eff.setEffFog();

                }else if(count==20){
                    // At 20 every member of playerData gets the effect and doFog. No death check
                    // is made here, so dead units are passed to doFog too.
                    DataUnit[] playerData = this.playerData;
                    for(DataUnit target : playerData){
                        eff.setEffItem(111,target);
                        doFog(cmdUser,target);
                    }

                }else if(count==25){
                    da.isEnd = true;
                }
                break;

            case CMD_LINE:			//ライン攻撃

                // This kind only calls doLineAtkWarning. The damage path is the separate
                // CMD_DELAY_LINE case, which calls doLineAtk.
                if(count== 2){

                    doLineAtkWarning(cmdUser,da.targetIdxList);

                }else if(count==25){
                    da.isEnd = true;
                }
                break;

            case CMD_DELAY_LINE:	//遅延コマンド：ライン攻撃
                if(count== 2){
                    doLineAtk(cmdUser,da.targetIdxList);

                }else if(count==25){
                    da.isEnd = true;
                }
                break;

            case CMD_ELECT:			//電撃攻撃
                // Like the line attack, this kind only warns. CMD_DELAY_ELECT applies doElect, and
                // CMD_NEXT_ELECT repeats the warning on its first count and ends at 10.
                if(count== 2){
                    doElectWarning(cmdUser,da.targetIdxList);

                }else if(count==25){
                    da.isEnd = true;
                }
                break;

            case CMD_DELAY_ELECT:	//遅延コマンド：電撃攻撃
                if(count== 2){
                    doElect(cmdUser,da.targetIdxList);

                }else if(count==25){
                    da.isEnd = true;
                }
                break;

            case CMD_NEXT_ELECT:	//遅延コマンド：電撃攻撃（次回発動）

                if(count== 0){
                    doElectWarning(cmdUser,da.targetIdxList);

                }else if(count==10){
                    da.isEnd = true;
                }
                break;

            case CMD_BLOW:			//吹き飛ばし攻撃
                // Timeline: dodge check at 0, swing at 8, flash and effect at 10, doBlow at 15,
                // end at 28.
                if(count== 0){
                    doBlowDodge();

                }else if(count== 8){
                    cmdUser.setMotionAtk();

                }else if(count==10){
                    se.playSE(23,1.0f);
                    vSt.screenFlashFront(15,0xffffffff,200);
                    eff.setEffBlow(cmdUser);

                }else if(count==15){
                    doBlow(cmdUser);

                }else if(count==28){
                    da.isEnd = true;
                }
                break;

            case CMD_WATER:			//水攻撃
                if(count== 2){

                    se.playSE(13);   //攻撃SE
                    eff.setEffAtk(targetUnit);
                    doWaterAtk(cmdUser,targetUnit);

                }else if(count== 7){

                    se.playSE(17);
                    eff.setEffWater(targetUnit);

                }else if(count==12){
                    da.isEnd = true;
                }
                break;

            case CMD_SWORD:			//降剣攻撃
                // One warning per listed column at 2, then the entry is dropped at 20. The count
                // restarts if more remain, the same loop as CMD_COMBO.
                if(count== 2){

                    int targetIdx = (Integer)da.targetIdxList.get(0);
                    doSwordWarning(cmdUser,targetIdx);

                }else if(count==20){

                    da.targetIdxList.remove(0);
                    if(da.targetIdxList.size() > 0){
                        da.count = 0;
                    }else{
                        da.isEnd = true;
                    }
                }
                break;

            case CMD_DELAY_SWORD:	//遅延コマンド：剣攻撃
                // The index is read on every call before the count checks, so targetIdxList must
                // stay non-empty for the whole action. Four doSword strikes numbered 0 to 3 land
                // at counts 10, 15, 20 and 25.
                int targetIdx = (Integer)da.targetIdxList.get(0);
                if(count== 2){
                    doSwordDodge(targetIdx);

                }else if(count== 7){
                    vSt.screenFlashFront(20,Color.rgb(255,69,0),100);
                    sound.playSE(14,1.0f);
                    effect.setEffSword(targetIdx);

                }else if(count==10){
                    doSword(cmdUser,0,targetIdx);

                }else if(count==15){
                    doSword(cmdUser,1,targetIdx);

                }else if(count==20){
                    doSword(cmdUser,2,targetIdx);

                }else if(count==25){
                    doSword(cmdUser,3,targetIdx);

                }else if(count==30){
                    da.isEnd = true;
                }
                break;

            case CMD_METEOR:		//岩攻撃
                if(count== 2){

                    // Warns only. The damage comes from CMD_DELAY_METEOR through doMeteor.
                    doMeteorWarning(cmdUser,da.targetIdxList);

                }else if(count==25){
                    da.isEnd = true;
                }
                break;

            case CMD_DELAY_METEOR:	//遅延コマンド：岩攻撃
                if(count== 2){
                    doMeteor(cmdUser,da.targetIdxList);

                }else if(count==25){
                    da.isEnd = true;
                }
                break;

            case CMD_LASER:			//レーザー攻撃
                // Unlike the line attack, the laser both moves at 0 and deals damage itself with
                // doLineAtk at 22, then ends at 42.
                if(count== 0){
                    doLaserMove(cmdUser,da.targetIdxList);

                }else if(count==20){
                    cmdUser.setMotionAtk();
                }else if(count==22){
                    doLineAtk(cmdUser,da.targetIdxList);

                }else if(count==42){
                    da.isEnd = true;
                }
                break;

            case CMD_HEAT:			//熱線攻撃
                // Warning effect at 2, doHeatWarning at 20, end at 25. The strike itself is the
                // CMD_DELAY_HEAT case.
                if(count== 2){
                    se.playSE(23,1.0f);
                    eff.setEffHeatLineWar(da.targetIdxList);
                    vSt.screenFlashBack(30,0xff000000,200);

                }else if(count==20){
                    doHeatWarning(cmdUser,da.targetIdxList);

                }else if(count==25){
                    da.isEnd = true;
                }
                break;

            case CMD_DELAY_HEAT:	//遅延コマンド：熱線攻撃
                // doHeat at 2 is followed by hit checks on list entries 0, 1, 2 and 3 at counts 5,
                // 8, 11 and 14, so the list must hold at least four entries.
                if(count== 0){
                    vSt.screenFlashBack(50,0xff000000,240);

                }else if(count==2){
                    doHeat(da.targetIdxList);

                }else if(count==5){
                    int warIdx = (Integer)da.targetIdxList.get(0);
                    doHeatHitCheck(cmdUser,warIdx);

                }else if(count==8){
                    int warIdx = (Integer)da.targetIdxList.get(1);
                    doHeatHitCheck(cmdUser,warIdx);

                }else if(count==11){
                    int warIdx = (Integer)da.targetIdxList.get(2);
                    doHeatHitCheck(cmdUser,warIdx);

                }else if(count==14){
                    int warIdx = (Integer)da.targetIdxList.get(3);
                    doHeatHitCheck(cmdUser,warIdx);

                }else if(count==15){
                    se.playSE(18,1.0f);
                    vSt.screenFlashFront(3,Color.rgb(255,50,50),255);

                }else if(count==20){
                    da.isEnd = true;
                }
                break;

            case CMD_BOMB:			//爆弾攻撃
                // Warning effect at 2, explosion effect at 25, damage through doBomb at 30, end at
                // 35.
                if(count== 2){
                    se.playSE(17);
                    eff.setEffBombWar(cmdUser,da.targetIdxList);

                }else if(count==25){
                    se.playSE(20);
                    eff.setEffBomb(da.targetIdxList);

                }else if(count==30){
                    doBomb(cmdUser,da.targetIdxList);

                }else if(count==35){
                    da.isEnd = true;
                }
                break;

            case CMD_LIGHT:			//光攻撃
                // Warning at 2, sound at 18, light effect at 22, flash at 25, damage through
                // doLight at 30, end at 35.
                if(count== 2){
                    se.playSE(23,1.0f);

                    vSt.screenFlashBack(50,0xffffffff,200);
                    eff.setEffLightWar(da.targetIdxList);
                    doLightWarning(da.targetIdxList);

                }else if(count==18){
                    se.playSE(19,1.0f);

                }else if(count==22){
                    eff.setEffLight(da.targetIdxList);

                }else if(count==25){
                    vSt.screenFlashFront(10,Color.rgb(200,200,255),255);

                }else if(count==30){
                    doLight(cmdUser,da.targetIdxList);

                }else if(count==35){
                    da.isEnd = true;
                }
                break;

            case CMD_SHIELD:		//シールド
                if(count== 6){		//ジャンプ
                    cmdUser.setMotionJump();

                }else if(count== 8){
                    se.playSE(10);
                    // The shield goes to every unit in enemyData, not only the user, each with a
                    // fixed strength argument of 2.
                    for(DataUnit target : enemyData){
                        eff.setEffDef(target);
                        doShield(cmdUser,target,2);	//２人分のシールド
                    }

                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case CMD_MAGIC:			//魔法攻撃
                // Magic hits targetUnit through doMagic at 2 and ends at 12.
                if(count== 2){

                    se.playSE(13);   //攻撃SE
                    eff.setEffMagic(targetUnit);
                    doMagic(cmdUser,targetUnit);

                }else if(count==12){
                    da.isEnd = true;
                }
                break;

            default:
                da.isEnd = true;
                break;
        }
    }


    //アイテムアクション
    private void upDateActionItem(DataUnit cmdUser,DataAction da,int count){

        ViewStage vSt = viewStage;
        TETSound  se =sound;
        GameEffect eff = effect;
        DataUnit targetUnit = (DataUnit)unitData[da.targetIdx];
        // kind is the item number. Single-target items act at 8 and end at 15. Party-wide items
        // show the item backdrop at 15, apply to each unit at 25 and end at 32. Revive-all acts at
        // 8, and the thunder items end inside their damage step.
        int kind = da.kind - 100;

        switch(kind){
            case 1:		//体力回復（単体）
                if(count== 8){

                    se.playSE(11);
                    eff.setEffItem(101,targetUnit);
                    doItemHpHeal1(cmdUser,targetUnit); //回復効果使用

                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case 2:		//体力回復（全体）
                if(count==15){
                    vSt.itemBackShow(20);
                    vSt.screenFlashFront(
                            30,Color.rgb(255,150,200),80);
                    se.playSE(23);
                    eff.setEffItem(102);

                }else if(count==25){

                    se.playSE(11,1.0f);
                    // Healing, activity, skill, status, revive and rat items loop over playerData.
                    // Poison, dark, thunder and weakening items loop over enemyData.
                    for(DataUnit target : playerData){
                        eff.setEffItem(101,target);
                        doItemHpHeal2(cmdUser,target);
                    }
                }else if(count==32){   //終了
                    da.isEnd = true;
                }
                break;

            case 3:		//活力回復（単体）
                if(count== 8){

                    se.playSE(12);
                    eff.setEffItem(103,targetUnit);
                    doItemActHeal1(cmdUser,targetUnit); //回復効果使用

                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case 4:		//活力回復（全体）
                if(count==15){
                    vSt.itemBackShow(20);
                    vSt.screenFlashFront(
                            30,Color.rgb(255,255,150),80);
                    se.playSE(23);
                    eff.setEffItem(104);

                }else if(count==25){

                    se.playSE(12,1.0f);
                    for(DataUnit target : playerData){
                        eff.setEffItem(103,target);
                        doItemActHeal2(cmdUser,target);
                    }
                }else if(count==32){   //終了
                    da.isEnd = true;
                }
                break;

            case 5:		//必殺ゲージ回復（単体）
                if(count== 8){

                    se.playSE(12);
                    eff.setEffItem(105,targetUnit);
                    doItemSklHeal1(cmdUser,targetUnit); //回復効果使用
                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case 6:		//必殺ゲージ回復（全体）
                if(count==15){
                    vSt.itemBackShow(20);
                    vSt.screenFlashFront(
                            30,Color.rgb(255,255,150),80);
                    se.playSE(23);
                    eff.setEffItem(106);

                }else if(count==25){

                    se.playSE(12,1.0f);
                    for(DataUnit target : playerData){
                        eff.setEffItem(105,target);
                        doItemSklHeal2(cmdUser,target);
                    }
                }else if(count==32){   //終了
                    da.isEnd = true;
                }
                break;

            case 16:		//ステータス回復
                if(count==15){
                    vSt.itemBackShow(20);
                    vSt.screenFlashFront(
                            30,Color.rgb(255,255,255),80);
                    se.playSE(23);
                    eff.setEffItem(102);

                }else if(count==25){

                    se.playSE(12,1.0f);
                    for(DataUnit target : playerData){
                        eff.setEffItem(116,target);
                        doItemStHeal(cmdUser,target);
                    }
                }else if(count==32){   //終了
                    da.isEnd = true;
                }
                break;

            case 9:		//戦闘復帰（単体）
                if(count== 8){

                    se.playSE(11);
                    eff.setEffItem(110,targetUnit);
                    doItemRevive1(cmdUser,targetUnit); //回復効果使用
                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case 10:		//戦闘復帰（全体）
                if(count== 8){

                    se.playSE(11);
                    for(DataUnit target : playerData){
                        eff.setEffItem(110,target);
                        doItemRevive2(cmdUser,target);
                    }
                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case 17:		//ラット（単体）
                if(count== 8){

                    se.playSE(22);
                    eff.setEffItem(117,targetUnit);
                    doItemRat1(cmdUser,targetUnit); //使用
                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case 18:		//ラット（全体）
                if(count==15){
                    vSt.itemBackShow(20);
                    vSt.screenFlashFront(
                            30,Color.rgb(255,0,0),80);
                    se.playSE(12);
                    eff.setEffItem(118);

                }else if(count==25){

                    se.playSE(22,1.0f);
                    for(DataUnit target : playerData){
                        eff.setEffItem(117,target);
                        doItemRat2(cmdUser,target);
                    }
                }else if(count==32){   //終了
                    da.isEnd = true;
                }
                break;

            case 13:		//毒（単体）
                if(count== 8){

                    se.playSE(17);
                    eff.setEffItem(113,targetUnit);
                    doItemPoison1(cmdUser,targetUnit); //使用
                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case 14:		//毒（全体）
                if(count==15){
                    vSt.itemBackShow(20);
                    vSt.screenFlashFront(
                            30,Color.rgb(200,0,200),80);
                    se.playSE(17);
                    eff.setEffItem(114);

                }else if(count==25){

                    se.playSE(17,1.0f);
                    for(DataUnit target : enemyData){
                        eff.setEffItem(113,target);
                        doItemPoison2(cmdUser,target);
                    }
                }else if(count==32){   //終了
                    da.isEnd = true;
                }
                break;

            case 11:	//暗闇（単体）

                if(count== 8){

                    se.playSE(17);
                    eff.setEffItem(111,targetUnit);
                    doItemDark1(targetUnit); //使用
                }else if(count==15){   //終了
                    da.isEnd = true;
                }
                break;

            case 12:	//暗闇（全体）
                if(count==15){
                    vSt.itemBackShow(20);
                    vSt.screenFlashFront(
                            30,Color.rgb(0,0,0),80);
                    se.playSE(17);
                    eff.setEffItem(112);

                }else if(count==25){

                    se.playSE(17,1.0f);

                    for(DataUnit target : enemyData){
                        eff.setEffItem(111,target);
                        doItemDark2(target);	//使用
                    }
                }else if(count==32){   //終了
                    da.isEnd = true;
                }
                break;

            case 7:	//雷（単体）
                // Single thunder shows its effect at 8 and strikes at 18, setting isEnd in the
                // same call, so it lasts 19 calls.
                if(count== 8){

                    se.playSE(18);
                    eff.setEffItem(107,targetUnit);

                }else if(count==18){

                    se.playSE(18,1.0f);
                    eff.setEffExplosion(targetUnit);
                    vSt.screenFlashFront(20,0xffff0000,120);
                    vSt.screenShakeDown();

                    doItemThunder1(cmdUser,targetUnit); //使用
                    da.isEnd = true;
                }
                break;

            case 8:	//雷（全体）
                // Group thunder shows the backdrop at 15, marks each enemy at 25, and strikes
                // every enemy at 35, ending in the same call.
                if(count==15){
                    vSt.itemBackShow(20);
                    vSt.screenFlashFront(
                            30,0xffffff00,80);
                    se.playSE(19,1.0f);
                    eff.setEffItem(108);

                }else if(count==25){

                    se.playSE(18,1.0f);
                    for(DataUnit target : enemyData){
                        eff.setEffItem(107,target);
                    }
                }else if(count==35){

                    se.playSE(18,1.0f);
                    vSt.screenFlashFront(20,0xffff0000,120);
                    vSt.screenShakeDown();

                    for(DataUnit target : enemyData){
                        eff.setEffExplosion(target);
                        doItemThunder2(cmdUser,target);	//使用
                    }
                    da.isEnd = true;
                }
                break;

            case 15:		//弱体化
                if(count==15){
                    vSt.itemBackShow(20);
                    vSt.screenFlashFront(
                            30,Color.rgb(255,100,100),80);
                    se.playSE(24);
                    eff.setEffItem(115);

                }else if(count==25){

                    se.playSE(17,1.0f);
                    for(DataUnit target : enemyData){
                        eff.setEffDown(target);
                        doItemChange(target);	//使用
                    }
                }else if(count==32){   //終了
                    da.isEnd = true;
                }
                break;

            default: //未対応アイテム
                // An item number without a case ends on its first call, with no effect applied.
                da.isEnd = true;

                break;
        }
    }

    /**
     * ＣＰＵキャラの行動判定
     */
    private boolean isCpuAi(DataUnit u){
        // A unit may act only with a full act gauge, alive, not already selecting, and not frozen.
        // Otherwise the wait counter does not advance.
        if(!u.isActMax())return false;
        if(u.isDeath())return false;
        if(u.isCmdSelect)return false;
        if(u.stFreeze != 0)return false;

        // The post-increment compares the old value, so the check passes on the 27th eligible
        // call. Example: the counter climbs from 0 to 26, and the call that reads 26 resets it to
        // 0 and returns true.
        if(u.cpuAiWaitCount++ > 25){
            u.cpuAiWaitCount = 0;
            return true;
        }

        return false;
    }
    /**
     * The own unit's auto play runs on every device for that device's unit. All other CPU units,
     * allies and enemies, are driven only on the host.
     */
    void cpuAi(){

        if(my.autoFlag){
            cpuAiMy(my);
        }

        if(!activity.isHost())return;

        for(DataUnit u : unitData){

            // Only units flagged isCpu are considered. Allies go to the random player AI and
            // enemies to the skill-list AI.
            if(!u.isCpu)continue;

            if(isCpuAi(u)){
                if(!u.isEnemy()){
                    cpuAiPlayer(u);
                }else{
                    cpuAiEnemy(u);
                }
            }
        }
    }
    /**
     * A ready unit with autoType 1, 2 or 3 uses that strategy, and any other type uses the random
     * player AI. When the unit is not ready, the auto item routine runs instead.
     */
    private void cpuAiMy(DataUnit u){

        if(isCpuAi(u)){

            if(u.autoType == 1 || u.autoType == 2 || u.autoType == 3){
                cpuAiMy(u,u.autoType);
            }else{
                cpuAiPlayer(u);
            }

        }else{
            if(u.autoItemFlag && u.itemNumList.size() > 0 && !u.isCmdSelect){

                // Items are considered on the 82nd eligible call, because the counter is compared
                // before the increment and must exceed 80.
                if(u.autoItemUseCount++ > 80){
                    u.autoItemUseCount = 0;

                    if(!u.isDeath()){
                        //ランダムでアイテム使用

                        Random random = new Random();
                        // A living unit then has a one-in-three chance to use the first item in
                        // its list. The item is removed from the list before useItem runs.
                        if(random.nextInt(3) == 0){

                            int useItemNum = u.itemNumList.get(0);
                            u.itemNumList.remove(0);
                            viewItemBox.useItem(useItemNum,false);
                        }

                    }else if(u.haveItemRevive1 || u.haveItemRevive2){
                        //戦闘復帰アイテムが有効な場合

                        for(int i=0; i < u.itemNumList.size(); i++){
                            int useItemNum = u.itemNumList.get(i);
                            // A dead unit with a revive flag searches for item 9 or 10, the single
                            // and party revives in upDateActionItem, and uses the first one found.
                            if(useItemNum == 9 || useItemNum == 10){

                                u.itemNumList.remove(i);
                                viewItemBox.useItem(useItemNum,false);
                                break;
                            }
                        }
                    }
                }
            }

        }
    }
    /**
     * Type 1 always attacks a random living enemy, using the special when its gauge is full. Type
     * 2 first heals itself when heals remain and hp is below 80 percent (for example 799 of 1000),
     * then defends while shield is below 2, and otherwise attacks.
     */
    private void cpuAiMy(DataUnit u,int type){

        int targetKind = -1;
        int targetIdx = -1;

        switch(type){
            case 1:
                targetKind = CMD_ATK_P;
                if(u.isSklMax()){
                    targetKind = CMD_SKL;
                }
                targetIdx = cpuAiRandomTarget(enemyData);
                break;
            case 2:
                if(u.healUseNum > 0 && u.hp < u.maxHp * 0.8f){
                    targetKind = CMD_HEAL;
                    targetIdx = u.idx;
                }else if(u.shield < 2){
                    targetKind = CMD_DEF;
                    targetIdx = u.idx;
                }else{
                    targetKind = CMD_ATK_P;
                    if(u.isSklMax()){
                        targetKind = CMD_SKL;
                    }
                    targetIdx = cpuAiRandomTarget(enemyData);
                }
                break;
            case 3:
                //ランダムターゲット
                int idx = cpuAiRandomTarget(playerData);
                // No living player was drawn, so no command is issued this time.
                if(idx == -1)break;
                DataUnit targetUnit = unitData[idx];

                targetKind = CMD_DEF;

                targetIdx = -1;
                // The rules are applied in order and later ones override earlier ones. Example: an
                // ally other than the own unit with shield 3, sklVal 500 and full hp goes from
                // defend to attack to charge, so the AI charges that ally.
                if(targetUnit.isMy || targetUnit.shield >= 2)targetKind = CMD_ATK_P;
                if(!targetUnit.isMy && targetUnit.sklVal < 600)targetKind = CMD_CHARGE;
                if(u.healUseNum > 0 && targetUnit.hp < targetUnit.maxHp * 0.7f)targetKind = CMD_HEAL;

                // An attack result is redirected to a random living enemy. Support kinds stay on
                // the chosen ally.
                if(targetKind == CMD_ATK_P){
                    if(u.isSklMax()){
                        targetKind = CMD_SKL;
                    }
                    targetIdx = cpuAiRandomTarget(enemyData);
                }else{
                    targetIdx = idx;
                }
                break;
        }

        // A target of -1 means no living unit was drawn, and the unit does nothing. Its wait
        // counter has already been reset.
        if(targetIdx == -1)return;

        setCmd(targetKind, u, targetIdx);
        cpuAiMoveCell(targetKind,u);
    }
    private void cpuAiPlayer(DataUnit u){

        Random random = new Random();

        // Draws 0 to 7. Defend, heal and charge each have a one-in-eight chance and only apply
        // when their condition holds. Values 3 to 7 attack, five chances in eight.
        int rNum = random.nextInt(8);

        int targetKind = -1;
        int targetIdx = -1;

        switch(rNum){
            case 0:   //味方防御
                if(u.shield < 2){
                    targetKind = CMD_DEF;
                    targetIdx = u.idx;
                }
                break;
            case 1:   //味方回復
                if(u.healUseNum > 0 && u.hp < u.maxHp * 0.8f){
                    targetKind = CMD_HEAL;
                    targetIdx = u.idx;
                }
                break;
            case 2:   //ゲージチャージ
                if(u.sklVal < 700){
                    targetKind = CMD_CHARGE;
                    targetIdx = u.idx;
                }
                break;

            default: //敵攻撃
                targetKind = CMD_ATK_P;
                if(u.isSklMax()){
                    targetKind = CMD_SKL;
                }
                targetIdx = cpuAiRandomTarget(enemyData);
                break;
        }

        // When a support draw fails its condition, nothing is issued. Because isCpuAi already
        // reset its counter, the next try comes at least 27 calls later.
        if(targetKind == -1 || targetIdx == -1)return;

        setCmd(targetKind, u, targetIdx);
        cpuAiMoveCell(targetKind,u);
    }
    private void cpuAiEnemy(DataUnit u){

        Random random = new Random();

        DataUnit bossUnit = activity.boss;	//ボス

        int listSize = u.enemySklList.size();	//リストサイズ

        // Picks one entry at random from the list built by setupEnemySkl, which always holds at
        // least one CMD_ATK_E, so duplicate entries raise a kind's chance.
        int targetKind = u.enemySklList.get(random.nextInt(listSize));
        int targetIdx = -1;

        switch(targetKind){

            case CMD_HEAL:   //ボスの回復
                // The enemy heals the boss only while heals remain and the boss is below max hp.
                // CMD_HEAL is a basic kind, so it runs through upDateActionNormal.
                if(u.healUseNum > 0 && bossUnit.hp < bossUnit.maxHp){
                    targetIdx = bossUnit.idx;
                }
                break;

            case CMD_COMBO:			//連続攻撃

                // Two random player targets, plus a third with a one-in-three chance, are packed
                // into one multi-target value. CMD_COMBO then hits them in list order.
                ArrayList<Integer> targetList = new ArrayList<>();
                targetList.add( cpuAiRandomTarget(playerData) );
                targetList.add( cpuAiRandomTarget(playerData) );
                //ランダムで連撃回数を増やす
                if(random.nextInt(3) == 0){
                    targetList.add( cpuAiRandomTarget(playerData) );
                }
                targetIdx = TETDataCmd.getMultiTargetIdx(targetList);

                break;
            case CMD_SHIELD:		//シールド
                // A shield is issued only when the user has none, and a barrier only when
                // useBarrier returns true. Otherwise no target is set and nothing happens.
                if(u.shield > 0)break;
                targetIdx = u.idx;
                break;
            case CMD_BARRIER:		//バリア
                if(!u.useBarrier())break;
                targetIdx = u.idx;
                break;
            case CMD_FLAME:			//火炎攻撃
                ArrayList<Integer> cellList = createRandomCellIdxList(2,3,false);
                targetIdx = TETDataCmd.getMultiTargetIdx(cellList);

                break;
            case CMD_FOG:			//霧攻撃
                // Fog is blocked while fogDelaySec is positive, and each use sets it to 60.
                if(fogDelaySec > 0)break;
                fogDelaySec = 60;

                targetIdx = u.idx;
                break;
            case CMD_LINE:			//ライン攻撃
                // Line, thunder, sword, meteor and heat attacks return at once while their warning
                // flag is set. This method only sets those flags. Thunder, meteor and heat share
                // warningCellAtkFlag, so only one of the three can be pending.
                if(warningLineAtkFlag)return;
                warningLineAtkFlag = true;

                ArrayList<Integer> rowList = createRandomRowList(2,3,false);
                targetIdx = TETDataCmd.getMultiTargetIdx(rowList);
                break;
            case CMD_BREATH:		//ブレス攻撃
                ArrayList<Integer> breathList = createBreathCellIdxList();
                targetIdx = TETDataCmd.getMultiTargetIdx(breathList);
                break;
            case CMD_ELECT:			//雷攻撃
                if(warningCellAtkFlag)return;
                warningCellAtkFlag = true;

                // electLoopNum is set to 2, 3 or 4.
                electLoopNum = random.nextInt(3) + 2;
                ArrayList<Integer> elecList = createRandomCellIdxList(2,5,false);
                targetIdx = TETDataCmd.getMultiTargetIdx(elecList);
                break;
            case CMD_BLOW:			//吹き飛ばし攻撃
                targetIdx = u.idx;
                break;
            case CMD_SWORD:			//剣攻撃
                if(warningSwordFlag)return;
                warningSwordFlag = true;

                // Starting a sword attack resets both sword counters to zero before the columns
                // are chosen.
                swordCreateNum = 0;
                swordEndNum = 0;

                ArrayList<Integer> swordList = createRandomColumnList(2,3,true);
                targetIdx = TETDataCmd.getMultiTargetIdx(swordList);

                break;
            case CMD_METEOR:		//岩攻撃
                if(warningCellAtkFlag)return;
                warningCellAtkFlag = true;

                ArrayList<Integer> meteorList = createRandomCellIdxList(3,4,false);
                targetIdx = TETDataCmd.getMultiTargetIdx(meteorList);
                break;
            case CMD_LASER:			//レーザー攻撃
                ArrayList<Integer> laserList = createLaserRowList();
                targetIdx = TETDataCmd.getMultiTargetIdx(laserList);

                break;
            case CMD_HEAT:			//熱攻撃
                if(warningCellAtkFlag)return;
                warningCellAtkFlag = true;

                ArrayList<Integer> heatList = createHeatCellIdxList();
                targetIdx = TETDataCmd.getMultiTargetIdx(heatList);

                break;
            case CMD_BOMB:			//爆弾攻撃
                ArrayList<Integer> bombList = createBombCellIdxList();
                targetIdx = TETDataCmd.getMultiTargetIdx(bombList);

                break;
            case CMD_LIGHT:			//光攻撃
                ArrayList<Integer> lightList = createLightCellIdxList();
                targetIdx = TETDataCmd.getMultiTargetIdx(lightList);

                break;
            default:
                // Kinds without special targeting, such as the basic enemy attack, poison, dark,
                // freeze, water and magic, hit one random living player.
                targetIdx = cpuAiRandomTarget(playerData);
                break;
        }

        // No usable target means no command. Combo targets are not checked here, so a -1 from a
        // failed draw can end up inside the packed list.
        if(targetIdx == -1)return;

        setCmd(targetKind, u, targetIdx);
        cpuAiMoveCell(targetKind,u);
    }
    /**
     * Makes up to five random draws with replacement from the given array and returns the global
     * idx of the first living unit. It can return -1 even when a living unit exists. Example: with
     * three of four dead, all five draws miss with chance (3/4)^5, about 0.24. The array must be
     * non-empty, or nextInt throws.
     */
    private int cpuAiRandomTarget(DataUnit[] unitData){
        Random random = new Random();
        //生き残っているキャラを抽選
        for(int i=0; i < 5; i++){
            DataUnit u = unitData[random.nextInt(unitData.length)];
            if(!u.isDeath()){
                return u.idx;
            }
        }
        return -1;
    }
    private void cpuAiMoveCell(int commandKind,DataUnit u){
        // Melee kinds, meaning both basic attacks, combo, magic and the special, move the unit to
        // the front cell. Every other kind moves it to the back cell.
        if(commandKind != CMD_ATK_P && commandKind != CMD_COMBO &&
                commandKind != CMD_MAGIC && commandKind != CMD_SKL && commandKind != CMD_ATK_E){

            viewStage.setCellBack(u);
        }else{
            viewStage.setCellFront(u);
        }
    }

    // 敵必殺設定
    static void setupEnemySkl(DataUnit enemy){

        // Builds the weighted skill list that cpuAiEnemy samples from. Bosses start with one basic
        // attack and other enemies with two, then each recognized comma-separated code in
        // enemyPattern adds one kind. Example: a non-boss with pattern "2, 9,x" gets two attacks,
        // combo and flame, each drawn one time in four.
        ArrayList<Integer> enemySklList = new ArrayList<>();

        //通常攻撃をリストに追加
        enemySklList.add(CMD_ATK_E);
        if(!enemy.isBoss){
            enemySklList.add(CMD_ATK_E);
        }

        String[] strArray = enemy.enemyPattern.split(",");

        for(String str : strArray){

            int kind = -1;

            // Codes are trimmed, so spaces around commas are allowed. Codes 11, 12 and 13 all add
            // the line attack, and blank or unknown codes add nothing.
            switch(str.trim()){
                case "1":
                    kind = CMD_ATK_E;
                    break;
                case "2":
                    kind = CMD_COMBO;
                    break;
                case "3":
                    kind = CMD_HEAL;
                    break;
                case "4":
                    kind = CMD_SHIELD;
                    break;
                case "5":
                    kind = CMD_BARRIER;
                    break;
                case "6":
                    kind = CMD_POISON;
                    break;
                case "7":
                    kind = CMD_DARK;
                    break;
                case "8":
                    kind = CMD_FREEZE;
                    break;
                case "9":
                    kind = CMD_FLAME;
                    break;
                case "10":
                    kind = CMD_FOG;
                    break;
                case "11":
                case "12":
                case "13":	//ライン攻撃
                    kind = CMD_LINE;
                    break;
                case "14":
                    kind = CMD_BREATH;
                    break;
                case "15":
                    kind = CMD_ELECT;
                    break;
                case "16":
                    kind = CMD_BLOW;
                    break;
                case "17":
                    kind = CMD_WATER;
                    break;
                case "18":
                    kind = CMD_SWORD;
                    break;
                case "19":
                    kind = CMD_METEOR;
                    break;
                case "20":
                    kind = CMD_LASER;
                    break;
                case "21":
                    kind = CMD_HEAT;
                    break;
                case "22":
                    kind = CMD_BOMB;
                    break;
                case "23":
                    kind = CMD_LIGHT;
                    break;
                case "24":
                    kind = CMD_MAGIC;
                    break;
            }
            if(kind != -1){
                enemySklList.add(kind);
            }
        }

        enemy.enemySklList = enemySklList;
    }

    //遅延コマンドか判定
    private boolean isDelayCmd(int kind){
        // Accepts kinds 61 to 100 inclusive, which covers the six delayed kinds. Move, end and the
        // enemy skills fall below this range, and items lie above it.
        if(kind >= CMD_DELAY_LINE && kind <= 100){
            return true;
        }
        return false;
    }
}
