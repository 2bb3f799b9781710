/*
 * Turns queued battle commands into timed unit actions, and drives CPU-controlled units. Commands
 * wait in the inherited cmdList until upDateCmdList releases them one per call, after a short
 * delay at the start of each turn. setUnitAction turns each command into a DataAction on the
 * sending unit. upDateAction then advances that action one update at a time, sending skill kinds
 * to upDateActionEnemySkl and item kinds to upDateActionItem. When no unit is acting, checkTurnEnd
 * re-arms the delay, and cpuAi handles auto-play, targeting, movement, jumps, attacks and monster
 * skills drawn from the list that setupEnemySkl builds.
 */
package jp.peldavio.actionboss;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewItemBox;

/**
 * Command kinds share one int space: 20–40 are the skills declared below, 90 is a mission command,
 * and values above 100 encode an item as 100 plus its item number. upDateAction routes any kind up
 * to 80 to the skill timeline and everything else to the item timeline.
 */
class GameCommand extends GameCommandSystem {

    //	***** ユーザーコマンド *****
    static final int CMD_MISSION = 90;

    private static final int CMD_HEAL = 20;      //回復
    private static final int CMD_COMBO = 21;     //コンボ攻撃
    private static final int CMD_SHIELD = 22;    //シールド
    private static final int CMD_BARRIER = 23;    //防御

    //魔法攻撃
    private static final int CMD_POISON = 24;    //毒魔法
    private static final int CMD_DARK = 25;      //暗黒魔法
    private static final int CMD_FREEZE = 26;    //氷魔法
    private static final int CMD_FLAME = 27;    //炎魔法
    private static final int CMD_FOG = 28;    //霧魔法
    private static final int CMD_LINE = 29;    //ライン攻撃
    private static final int CMD_BREATH = 30;    //ブレス
    private static final int CMD_ELECT = 31;    //雷魔法
    private static final int CMD_BLOW = 32;     //吹き飛ばし
    private static final int CMD_WATER = 33;    //水魔法
    //魔法スキル
    private static final int CMD_SWORD = 34;    //降剣
    private static final int CMD_METEOR = 35;   //隕石
    private static final int CMD_LASER = 36;    //レーザー
    private static final int CMD_HEAT = 37;     //熱線
    private static final int CMD_BOMB = 38;     //爆弾
    private static final int CMD_LIGHT = 39;    //極光
    private static final int CMD_MAGIC = 40;    //魔術

    //ユーザー攻撃コマンド名
    private String getCmdName(int cmdKindIdx, DataUnit sender) {
        // Joins the sender's name to the label and passes null through unchanged, so callers can
        // skip the command window for kinds that have no label.
        String cmdName = getCmdName(cmdKindIdx);
        if (cmdName == null) return null;
        return sender.name + "の " + cmdName;
    }

    /**
     * Kinds above 100 are looked up as items by subtracting 100, so 105 asks TETViewItemBox for
     * item 5. Any other unlisted kind, including the mission kind 90, yields null.
     */
    private String getCmdName(int cmdKindIdx) {
        String cmdName;
        switch (cmdKindIdx) {
            case CMD_HEAL:
                cmdName = "回復";
                break;
            case CMD_COMBO:
                cmdName = "連続攻撃";
                break;
            case CMD_SHIELD:
                cmdName = "シールド";
                break;
            case CMD_BARRIER:
                cmdName = "バリア";
                break;
            //魔法攻撃
            case CMD_POISON:
                cmdName = "毒攻撃";
                break;
            case CMD_DARK:
                cmdName = "暗やみ攻撃";
                break;
            case CMD_FREEZE:
                cmdName = "フリーズ攻撃";
                break;
            case CMD_FLAME:
                cmdName = "火炎攻撃";
                break;
            case CMD_FOG:
                cmdName = "霧攻撃";
                break;
            case CMD_LINE:
                cmdName = "ライン攻撃";
                break;
            case CMD_BREATH:
                cmdName = "ブレス攻撃";
                break;
            case CMD_ELECT:
                cmdName = "雷攻撃";
                break;
            case CMD_BLOW:
                cmdName = "吹き飛ばし攻撃";
                break;
            case CMD_WATER:
                cmdName = "水攻撃";
                break;
            //魔法スキル
            case CMD_SWORD:
                cmdName = "降剣攻撃";
                break;
            case CMD_METEOR:
                cmdName = "降弾攻撃";
                break;
            case CMD_LASER:
                cmdName = "レーザー攻撃";
                break;
            case CMD_HEAT:
                cmdName = "熱線攻撃";
                break;
            case CMD_BOMB:
                cmdName = "爆弾攻撃";
                break;
            case CMD_LIGHT:
                cmdName = "光攻撃";
                break;
            case CMD_MAGIC:
                cmdName = "魔法攻撃";
                break;
            default:
                cmdName = (cmdKindIdx > 100) ? TETViewItemBox.getItemName(cmdKindIdx - 100) : null;
        }
        return cmdName;
    }

    //	***** コマンドリスト更新 *****
    void upDateCmdList() {
        // Holds back the first command of a turn: the first five calls only arm and run a
        // countdown from 5, and the sixth call releases the command. Later commands in the same
        // turn go out on their first call, because the flag stays set and the count stays at zero
        // until checkTurnEnd clears the flag.
        if (cmdList.size() > 0) {
            TETDataCmd cmd = cmdList.get(0);                                                            //コマンドリスト取得
            if(!cmdListWaitFlag) {
                cmdListWaitFlag = true;
                cmdListWaitCount = 5;
            }
            if(cmdListWaitCount > 0) {
                cmdListWaitCount--;
                return;
            }
            // The command is removed before the unit checks below, so a command that is rejected
            // is dropped rather than retried.
            cmdList.remove(0);                                                                        //コマンドリストから削除
            // Mission commands skip the unit check. For other kinds, a unit that is dead or has a
            // non-zero freeze state may only run item kinds (above 100), and any other command
            // returns here and is lost.
            if (cmd.kind != CMD_MISSION) {
                TETDataUnit u = unitData[cmd.userIdx];
                //ダメージが蓄積していたり、凍っていたりするとき
                if (u.isDeath() || u.stFreeze != 0) {
                    //アイテム・補助スキルのコマンドのみ有効
                    if (cmd.kind <= 100) return;
                }
            }
            //コマンド情報をリストに追加
            ArrayList<TETDataCmd> cmdList = new ArrayList<TETDataCmd>();
            // The command is wrapped in a new one-element list, which shadows the queue field.
            // That list is handed to battle and applied locally through setUnitAction, and then
            // battle's upDatePauseFlag is raised.
            cmdList.add(cmd);
            battle.setUdpCmdList(cmdList);
            setUnitAction(cmdList);
            battle.upDatePauseFlag = true;
        }
    }

    //	***** コマンド情報のユニット行動設定 *****
    void setUnitAction(ArrayList<TETDataCmd> cmdList) {
        // Set to 1 while commands are applied; a mission command puts it back to 0, and
        // checkTurnEnd also clears it once every unit is idle.
        my.sendBattleActionFlag = 1;
        // Clears the lists of units with no action running; actions still running are kept.
        for (DataUnit unit : this.unitData) if (!unit.isAction) unit.actionList.clear();            //全ユニットの行動リスト削除
        for (int i=0; i<cmdList.size(); i++) {
            TETDataCmd cmd = cmdList.get(i);
            // Mission commands go to the stage's mission object and create no unit action.
            if (cmd.kind == CMD_MISSION) {
                my.sendBattleActionFlag = 0;
                viewStage.mission.doCmd(cmd);                                                        //ミッション実行
            } else {
                DataUnit unit = unitData[cmd.userIdx];                                                 //ユーザーユニット
                //コマンド
                String cmdName = getCmdName(cmd.kind, unit);
                if(cmdName != null) viewStage.cmdWindowShow(cmdName);                                //コマンドウィンドウ
                //行動設定
                DataAction action = new DataAction();
                action.kind = cmd.kind;
                action.targetIdx = cmd.targetIdx;
                // The action queues behind any still running on this unit, because only idle units
                // had their lists cleared; upDateAction takes actions first in, first out.
                unit.actionList.add(action);                                                        //行動リスト追加
                unit.isAction = true;                                                                //アクション状態
                //アイテムの場合
                if (cmd.kind > 100) {
                    int itemKind = cmd.kind - 100;
                    if (TETViewItemBox.isStrongItem(itemKind)) {
                        unit.mvpItem += activity.itemPointS;
                    } else {
                        unit.mvpItem += activity.itemPointW;
                    }
                    //アイテム使用後のユニット状態
                    if(unit.isMy) viewItemBox.itemUseState = 0;
                    viewChatBox.setItemTalk(unit, itemKind);
                    viewStage.logAddItemCmd(cmdName);
                }
            }
        }
    }

    //	***** ユニット行動更新 *****
    void upDateAction(DataUnit user) {
        // Called once per update for one unit. The count is read before it is incremented, so the
        // first call sees 0 and sets the opening motion, and the timelines compare against this
        // earlier value: an effect at count 8 fires on the ninth update of the action.
        ArrayList<DataAction> actionList = user.actionList;
        if (actionList.size() > 0) {
            DataAction action = actionList.get(0);
            int cmd = action.kind;                                                                //コマンド種類
            int count = action.count;                                                            //カウント
            action.count++;                                                                        //カウントアップ
            if (count == 0) setFirstMotion(cmd, user);                                            //初期モーションへ変更
            // Kinds up to 80 take the skill timeline; item kinds (above 100) take the item
            // timeline.
            if (cmd <= 80) {
                upDateActionEnemySkl(user, action, count);
            } else {
                upDateActionItem(user, action, count);
            }
            // Limit: once count passes 100, the action ends even if its timeline never set isEnd,
            // so a skill-path kind without a matching case stops after 102 updates.
            if (count > 100) action.isEnd = true;                                                //アクション終了フラグ
            //アクション終了
            if (action.isEnd) {
                // The action, command-selection and movement-stop flags are cleared only when the
                // unit's last queued action ends. At that point the pad buttons are refreshed for
                // the local unit and the turn-end check runs.
                actionList.remove(0);
                if (actionList.size() <= 0){
                    user.isAction = false;                                                        //アクション解除
                    user.isCmdSelect = false;
                    user.eSklStopMoveFlag = false;                                                //停止解除
                    if(user.isMy) viewGamePad.upDateCmdBtn();
                    checkTurnEnd();                                                                //ターンの終了チェック
                }
            }
        }
    }

    //攻撃コマンド時の初期モーションへ変更
    private void setFirstMotion(int cmd, DataUnit user) {
        // Picks the motion for the first update of an action. Items and the support skills jump,
        // every other skill plays the attack motion, and poison, dark, freeze, breath and water
        // keep their current motion because their timelines switch to the breath motion later.
        if(cmd > 100) {
            //回復アイテム
            user.setMotionJump();
        } else {
            switch (cmd) {
                case CMD_HEAL:                                                                        //回復魔法
                case CMD_COMBO:                                                                        //物理攻撃
                case CMD_SHIELD:                                                                    //シールド
                case CMD_BARRIER:                                                                    //マジックアーマー
                case CMD_MAGIC:                                                                        //魔術
                    user.setMotionJump();
                    break;
                case CMD_POISON:                                                                    //毒魔法
                case CMD_DARK:                                                                        //暗闇魔法
                case CMD_FREEZE:                                                                    //冷気魔法
                case CMD_BREATH:                                                                    //ブレス
                case CMD_WATER:                                                                        //水魔法
                    break;
                default:
                    user.setMotionAtk();
                    break;
            }
        }
    }

    //ターンの終了チェック
    private void checkTurnEnd() {
        // Returns while any unit still has an action. Only when all units are idle does it re-arm
        // the turn-start delay in upDateCmdList, clear the send flag and hide the co-op
        // background.
        for (DataUnit unit : this.unitData) {
            if (unit.isAction) return;
        }
        cmdListWaitFlag = false;
        my.sendBattleActionFlag = 0;
        viewStage.coopBackHidden();
    }

    //	***** 行動更新 *****
    private void upDateActionEnemySkl(DataUnit user, DataAction action, int count) {
        int cmd = action.kind;                                                                    //コマンド種類
        ViewStage vs = this.viewStage;                                                            //ViewStage
        TETSound sound = this.sound;                                                                    //TETSound
        GameEffect eff = this.effect;                                                            //GameEffect
        //ターゲット
        DataUnit target = user;
        // A target index at or beyond the number of units falls back to the user itself.
        if(action.targetIdx < this.unitData.length) target = this.unitData[action.targetIdx];
        // Each case is a timeline keyed on the pre-increment count. Most attacks fire at count 2
        // and end at 10, while heal and shield wait for a jump at 6 and act at 8.
        switch (cmd) {
            case CMD_HEAL:                                                                            //回復魔法
                // Heal: jump at 6, pink flash at 7, heal applied at 8, and the action ends at 15,
                // which is 16 updates in all.
                if (count == 6) {
                    user.setMotionJump();
                } else if (count == 7) {
                    vs.screenFlashFront(30, Color.rgb(255, 150, 200), 80);                            //フラッシュ
                } else if (count == 8) {
                    doHeal(user, target);                                                            //回復魔法
                } else if (count == 15) {
                    action.isEnd = true;                                                            //アクション終了
                }
                break;
            case CMD_COMBO:                                                                            //物理攻撃
                if (count == 2) {
                    doCombo(user);                                                                    //コンボ攻撃
                } else if (count == 10)  {
                    action.isEnd = true;
                }
                break;
            case CMD_SHIELD:                                                                        //シールド
                if (count == 6) {
                    user.setMotionJump();
                } else if (count == 8) {
                    doShield();                                                                        //シールド魔法
                } else if (count == 15)  {
                    action.isEnd = true;
                }
                break;
            case CMD_BARRIER:                                                                        //マジックアーマー
                if (count == 2) {
                    doBarrier(user, target);                                                        //マジックアーマー魔法
                } else if (count == 12) {
                    action.isEnd = true;
                }
                break;
            case CMD_POISON:                                                                        //毒魔法
            case CMD_DARK:                                                                            //暗闇魔法
            case CMD_FREEZE:                                                                        //冷気魔法
            case CMD_WATER:                                                                            //水魔法
                // These four kinds share one timeline. At count 0 the unit stops moving and a
                // warning circle five times its base size appears (base size 40 gives 200), the
                // breath motion starts at 30, the kind's own effect fires at 32, and the action
                // ends at 35.
                if (count == 0) {
                    user.eSklStopMoveFlag = true;                                                    //移動停止
                    float size = user.baseSize*5;
                    vs.warningCircleSet(32, user,0, -100, size);                                                //警告サークル
                } else if (count == 30) {
                    user.setMotionBreath();                                                            //ブレスモーション
                } else if (count == 32) {
                    // Only poison, dark, freeze and water reach this branch, so anything that is
                    // not poison, dark or water is handled as freeze.
                    if (action.kind == CMD_POISON) {
                        doAtkPoison(user);                                                            //毒魔法
                    } else if (action.kind == CMD_DARK) {
                        doAtkDark(user);                                                            //暗闇魔法
                    } else if(action.kind == CMD_WATER) {
                        doAtkWater(user);                                                            //水魔法
                    } else {
                        doAtkFreeze(user);                                                            //凍結魔法
                    }
                } else if (count == 35)  {
                    action.isEnd = true;
                }
                break;
            case CMD_FLAME:                                                                            //炎魔法
                if (count == 2) {
                    doFlame(user);                                                                    //炎魔法
                } else if (count == 10)  {
                    action.isEnd = true;
                }
                break;
            case CMD_FOG:                                                                            //霧魔法
                // Fog plays its sound, flash and fog effect at 2 but does not call doFog until 20,
                // and ends at 25.
                if (count == 2) {
                    sound.playSE(23, 1.0f);
                    vs.screenFlashFront(30, Color.WHITE, 130);
                    eff.setEffFog();                                                                //霧エフェクト
                } else if (count == 20) {
                    doFog(user);                                                                    //霧魔法
                } else if (count == 25)  {
                    action.isEnd = true;
                }
                break;
            case CMD_LINE:                                                                            //ライン攻撃
                if (count == 2) {
                    doLineAtk(user);
                } else if (count == 10)  {
                    action.isEnd = true;
                }
                break;
            case CMD_BREATH:                                                                        //ブレス
                // Breath attacks at count 0 with movement stopped, then switches to the breath
                // motion at 15, but only when direction is non-zero.
                if (count == 0) {
                    user.eSklStopMoveFlag = true;             //移動停止
                    doBreath(user);
                } else if (count == 15) {
                    if(user.direction != 0) user.setMotionBreath();
                } else if (count == 35)  {
                    action.isEnd = true;
                }
                break;
            case CMD_ELECT:                                                                            //雷魔法
                if (count == 2) {
                    doElect(user);
                } else if (count == 10)  {
                    action.isEnd = true;
                }
                break;
            case CMD_BLOW:                                                                            //吹き飛ばし攻撃
                if (count == 2) {
                    doBlow(user);
                } else if (count == 10)  {
                    action.isEnd = true;
                }
                break;
            case CMD_SWORD:                                                                            //剣魔法
                if (count == 2) {
                    doSword(user);
                } else if (count == 10)  {
                    action.isEnd = true;
                }
                break;
            case CMD_METEOR:                                                                        //隕石魔法
                if (count == 2) {
                    doMeteor(user);
                } else if (count == 10)  {
                    action.isEnd = true;
                }
                break;
            case CMD_LASER:                                                                            //レーザー魔法
                if (count == 2) {
                    doLaser(user);
                } else if (count == 10)  {
                    action.isEnd = true;
                }
                break;
            case CMD_HEAT:                                                                            //熱線魔法
                if (count == 2) {
                    doHeatLine(user);
                } else if (count == 10)  {
                    action.isEnd = true;
                }
                break;
            case CMD_BOMB:                                                                            //爆弾魔法
                if (count == 2) {
                    doBomb(user);
                } else if (count == 10)  {
                    action.isEnd = true;
                }
                break;
            case CMD_LIGHT:                                                                            //光魔法
                // Light has two stages: doLight1 at 2, then doLight2 at 40, where the action also
                // ends. This makes it the longest skill timeline here.
                if (count == 2) {
                    doLight1(user);
                } else if (count == 40)  {
                    doLight2(user);
                    action.isEnd = true;
                }
                break;
            case CMD_MAGIC:                                                                            //魔術
                if (count == 2) {
                    doMagic(user);
                } else if (count == 10)  {
                    action.isEnd = true;
                }
                break;
        }
    }

    //アイテム確認
    private void upDateActionItem(DataUnit user, DataAction action, int count) {
        ViewStage vs = this.viewStage;
        TETSound sound = this.sound;
        GameEffect eff = this.effect;
        // Single-target items act on unitData at the command's target index. The heal, action,
        // skill, revive, rat and SP group items loop over the user's friends, while the thunder,
        // dark, poison and change group items loop over the user's opponents.
        DataUnit target = unitData[action.targetIdx];
        //ユニット
        DataUnit[] units = activity.getFriendData(user);
        DataUnit[] foes = activity.getOpponentData(user);
        //アイテム使用前の準備
        int itemNum = action.kind - 100;
        // Single-target items act at count 8 and end at 15. Most group items show a backdrop and
        // flash at 15, apply to every unit in the group at 25, and end at 32. The thunder items
        // end on the hit itself, at 18 or 35; revive-all (10) uses the single-target timing; an
        // unknown item number ends on its first update.
        switch(itemNum) {
            case 1:            //HP回復小(単体)
                if (count == 8) {
                    sound.playSE(11);
                    eff.setEffItem(101, target);
                    doItemHpHeal1(user, target);
                } else if (count == 15)  {
                    action.isEnd = true;
                }
                break;
            case 2:            //HP回復小(全体)
                if (count == 15) {
                    vs.itemBackShow(20);
                    vs.screenFlashFront(30, Color.rgb(255, 150, 200), 80);
                    sound.playSE(23);
                    eff.setEffItem(102);
                } else if (count == 25) {
                    sound.playSE(11, 1.0f);
                    for (DataUnit u : units) {
                        eff.setEffItem(101, u);
                        doItemHpHeal2(user, u);
                    }
                } else if (count == 32)  {
                    action.isEnd = true;
                }
                break;
            case 3:            //アクション回復小
                if (count == 8) {
                    sound.playSE(12);
                    eff.setEffItem(103, target);
                    doItemActHeal1(user, target);
                } else if (count == 15)  {
                    action.isEnd = true;
                }
                break;
            case 4:            //アクション回復小(全体)
                if (count == 15) {
                    vs.itemBackShow(20);
                    vs.screenFlashFront(30, Color.rgb(255, 255, 150), 80);
                    sound.playSE(23);
                    eff.setEffItem(104);
                } else if (count == 25) {
                    sound.playSE(12, 1.0f);
                    for (DataUnit u : units) {
                        eff.setEffItem(103, u);
                        doItemActHeal2(user, u);
                    }
                } else if (count == 32)  {
                    action.isEnd = true;
                }
                break;
            case 5:            //スキルゲージ回復小
                if (count == 8) {
                    sound.playSE(12);
                    eff.setEffItem(105, target);
                    doItemSklHeal1(user, target);
                } else if (count == 15)  {
                    action.isEnd = true;
                }
                break;
            case 6:            //スキルゲージ回復小(全体)
                if (count == 15) {
                    vs.itemBackShow(20);
                    vs.screenFlashFront(30, Color.rgb(255, 255, 150), 80);
                    sound.playSE(23);
                    eff.setEffItem(106);
                } else if (count == 25) {
                    sound.playSE(12, 1.0f);
                    for (DataUnit u : units) {
                        eff.setEffItem(105, u);
                        doItemSklHeal2(user, u);
                    }
                } else if (count == 32)  {
                    action.isEnd = true;
                }
                break;
            case 7:            //サンダー(単体)
                if (count == 8) {
                    sound.playSE(18);
                    eff.setEffItem(107, target);
                } else if (count == 18) {
                    sound.playSE(18, 1.0f);
                    eff.setEffExplosion(target);
                    vs.screenFlashFront(20, Color.RED, 120);
                    vs.screenShakeDown();
                    doItemThunder1(user, target);
                    action.isEnd = true;
                }
                break;
            // All-target thunder marks every opponent at 25 and strikes them all at 35, with
            // damage applied in the same step as each explosion.
            case 8:            //サンダー(全体)
                if (count == 15) {
                    vs.itemBackShow(20);
                    vs.screenFlashFront(30, Color.YELLOW, 80);
                    sound.playSE(19, 1.0f);
                    eff.setEffItem(108);
                } else if (count == 25) {
                    sound.playSE(18, 1.0f);
                    for (DataUnit u : foes) {
                        eff.setEffItem(107, u);
                    }
                } else if (count == 35) {
                    sound.playSE(18, 1.0f);
                    vs.screenFlashFront(20, Color.RED, 120);
                    vs.screenShakeDown();
                    for (DataUnit u : foes) {
                        eff.setEffExplosion(u);
                        doItemThunder2(user, u);
                    }
                    action.isEnd = true;
                }
                break;
            case 9:            //リバイブ(単体)
                if (count == 8) {
                    sound.playSE(11);
                    eff.setEffItem(110, target);
                    doItemRevive1(user, target);
                } else if (count == 15)  {
                    action.isEnd = true;
                }
                break;
            case 10:            //リバイブ(全体)
                if (count == 8) {
                    sound.playSE(11);
                    for (DataUnit u : units) {
                        eff.setEffItem(110, u);
                        doItemRevive2(user, u);
                    }
                } else if (count == 15)  {
                    action.isEnd = true;
                }
                break;
            case 11:            //闇ガエル(単体)
                if (count == 8) {
                    sound.playSE(17);
                    eff.setEffItem(111, target);
                    doItemDark1(target);
                } else if (count == 15)  {
                    action.isEnd = true;
                }
                break;
            case 12:            //闇ガエル(全体)
                if (count == 15) {
                    vs.itemBackShow(20);
                    vs.screenFlashFront(30, Color.rgb(0, 0, 0), 80);
                    sound.playSE(17);
                    eff.setEffItem(112);
                } else if (count == 25) {
                    sound.playSE(17, 1.0f);
                    for (DataUnit u : foes) {
                        eff.setEffItem(111, u);
                        doItemDark2(u);
                    }
                } else if (count == 32)  {
                    action.isEnd = true;
                }
                break;
            case 13:            //毒ガエル(単体)
                if (count == 8) {
                    sound.playSE(17);
                    eff.setEffItem(113, target);
                    doItemPoison1(user, target);
                } else if (count == 15)  {
                    action.isEnd = true;
                }
                break;
            case 14:            //毒ガエル(全体)
                if (count == 15) {
                    vs.itemBackShow(20);
                    vs.screenFlashFront(30, Color.rgb(200, 0, 200), 80);
                    sound.playSE(17);
                    eff.setEffItem(114);
                } else if (count == 25) {
                    sound.playSE(17, 1.0f);
                    for (DataUnit u : foes) {
                        eff.setEffItem(113, u);
                        doItemPoison2(user, u);
                    }
                } else if (count == 32) {
                    action.isEnd = true;
                }
                break;
            case 15:            //チェンジガエル(全体)
                if (count == 15) {
                    vs.itemBackShow(20);
                    vs.screenFlashFront(30, Color.rgb(255, 100, 100), 80);
                    sound.playSE(24);
                    eff.setEffItem(115);
                } else if (count == 25) {
                    sound.playSE(17, 1.0f);
                    for (DataUnit u : foes) {
                        eff.setEffDown(u);
                        doItemChange(u);
                    }
                } else if (count == 32) {
                    action.isEnd = true;
                }
                break;
            case 16:            //スキルゲージ回復小(全体)SP
                // Passes 102 to setEffItem for the backdrop, the same value item 2 uses, and 116
                // for each unit.
                if (count == 15) {
                    vs.itemBackShow(20);
                    vs.screenFlashFront(30, Color.rgb(255, 255, 255), 80);
                    sound.playSE(23);
                    eff.setEffItem(102);
                } else if (count == 25) {
                    sound.playSE(12, 1.0f);
                    for (DataUnit u : units) {
                        eff.setEffItem(116, u);
                        doItemStHeal(user, u);
                    }
                } else if (count == 32)  {
                    action.isEnd = true;
                }
                break;
            case 17:            //癒ネズミ(単体)
                if (count == 8) {
                    sound.playSE(22);
                    eff.setEffItem(117, target);
                    doItemRat1(user, target);
                } else if (count == 15)  {
                    action.isEnd = true;
                }
                break;
            case 18:            //癒ネズミ(全体)
                if (count == 15) {
                    vs.itemBackShow(20);
                    vs.screenFlashFront(30, Color.rgb(255, 0, 0), 80);
                    sound.playSE(12);
                    eff.setEffItem(118);
                } else if (count == 25) {
                    sound.playSE(22, 1.0f);
                    for (DataUnit u : units) {
                        eff.setEffItem(117,u);
                        doItemRat2(user, u);
                    }
                } else if (count == 32) {
                    action.isEnd = true;
                }
                break;
            default:
                action.isEnd = true;
                break;
        }
    }

    //*****  CPUユニット設定 *****

    private boolean isCpuAi(DataUnit cpu) {
        // A unit takes part in AI control only when it is not dead and its freeze state is zero;
        // the same test gates the local auto-play.
        return !cpu.isDeath() && cpu.stFreeze == 0;
    }
    //CPU AI
    void cpuAi() {
        //自分のユニットのオート
        if(my.autoFlag) cpuAiMy(my);
        //AI コントロール
        if(activity.isHost()) {
            //CPU ALL
            for (DataUnit cpu : this.unitData) {
                // Only the host runs AI for CPU units; on a non-host, cpuAi runs only the local
                // unit's auto-play.
                if (cpu.isCpu && isCpuAi(cpu)) cpuAi(cpu);
            }
        }
    }

    //自分のユニットのオート
    private void cpuAiMy(DataUnit my) {
        //補正コマンドのAPまでの自動制御
        if(isCpuAi(my)) {
          // Auto types 1 to 3 are passed straight through as the AI type; any other value lets
          // cpuAi(DataUnit) roll one at random. Only type 2 changes behaviour in cpuAiMove, so
          // types 1 and 3 move alike.
          if (my.autoType == 1 || my.autoType == 2 || my.autoType == 3) {
                cpuAi(my, my.autoType);
            } else {
                cpuAi(my);
            }
        }
        //自動回復アイテム
        if(my.autoItemFlag && my.itemNumList.size() > 0) {
            //コマンド待ち
            if(!my.isCmdSelect) {
                //時間経過するまで
                if(my.autoItemUseCount++ > 80) {
                    // The use counter is compared before it is incremented, so this point is
                    // reached only after it has passed 80. It is reset only when battle can create
                    // a command; otherwise the check repeats on every later call.
                    if(battle.isCmdCreate()) {
                        my.autoItemUseCount = 0;
                        //生きているとき
                        if(!my.isDeath()) {
                            // While alive, each attempt has a one-in-three chance to use the first
                            // item in the list. The counter was already reset, so a miss waits for
                            // another full interval.
                            if (new Random().nextInt(3) == 0) {
                                int useNum = my.itemNumList.get(0);
                                my.itemNumList.remove(0);
                                viewItemBox.useItem(useNum, false);
                            }
                        } else {
                            //ゾンビ状態のとき
                            if(my.haveItemRevive1 || my.haveItemRevive2) {
                                // When dead, the first item numbered 9 or 10 (the single and all
                                // revive items in upDateActionItem) is removed and used, and the
                                // loop breaks right after the removal.
                                for(int i=0; i<my.itemNumList.size(); i++) {
                                    int itemNum = my.itemNumList.get(i);
                                    if(itemNum == 9 || itemNum == 10) {
                                        my.itemNumList.remove(i);
                                        viewItemBox.useItem(itemNum, false);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //CPU自動攻撃
    private void cpuAi(DataUnit unit) {
        // Four draws out of five give type 1 and one gives type 2; type 2 reverses direction more
        // often and for longer in cpuAiMove.
        int aiType;
        if(new Random().nextInt(5) != 0) {
            aiType = 1;
        } else {
            aiType = 2;
        }
        cpuAi(unit, aiType);
    }

    //	***** CPUユニット設定
    private void cpuAi(DataUnit unit, int aiType) {
        //死亡状態ではないとき
        if (!unit.isDeath()) {
            //セミオートモード制御
            if (viewGamePad.isSemiAuto(unit)) {
                // In semi-auto mode the AI only applies the fall guard and does nothing else for
                // this unit.
                cpuAiNoFall(unit);
            } else {
                //対象が無いときは、ランダムにターゲットを決める
                if (unit.cpuAiTarget == null || unit.cpuAiTargetChangeCount >= 200) {
                    unit.cpuAiTargetChangeCount = 0;
                    unit.cpuAiTarget = cpuAiRandomTarget(activity.getOpponentData(unit));
                }
                //ターゲット変更カウント
                if (unit.cpuAiTarget.isAlive()){
                    unit.cpuAiTargetChangeCount++;
                } else {
                    unit.cpuAiTargetChangeCount += 10;
                }
                //スキルを使用する場合
                if (unit.isSklMax()) {
                    //少し時間を置いて使うようにする
                    if(unit.cpuAiSklStateCount++ >= 30) {
                        // The state counter is compared before it is incremented, so a full gauge
                        // fires the skill on the 31st call. Monsters draw from their enemy skill
                        // list, and other units use the pad's skill action.
                        unit.cpuAiSklStateCount = 0;
                        if(unit.isMonster) {
                            doEnemySkl(unit);
                        } else {
                            viewGamePad.sklUse(unit);
                        }
                    }
                }
                //対象値との距離
                float unitX = unit.getBaseCenterX();
                float unitY = unit.getBaseCenterY();
                float targetX = unit.cpuAiTarget.getBaseCenterX();
                float targetY = unit.cpuAiTarget.getBaseCenterY();
                float diffX = targetX - unitX;
                float diffY = targetY - unitY;
                // Horizontal and vertical distances are kept apart, because move, jump and attack
                // each test them separately. ata is the bearing to the target in whole degrees
                // from -180 to 180.
                float alpha = Math.abs(diffX);
                float beta = Math.abs(diffY);
                //対象値の向き(度)
                int ata = (int)(Math.atan2(diffY, diffX)*180/Math.PI);
                //向きを変える
                unit.direction = viewGamePad.unitDirection(ata);
                //移動
                cpuAiMove(unit, aiType, diffX, alpha);
                //ジャンプ
                cpuAiJump(unit, alpha, beta);
                //攻撃
                cpuAiAtk(unit, alpha, beta, ata);
            }
        }
    }

    //CPU 左右移動 AI
    private void cpuAiMove(DataUnit unit, int aiType, float diffX, float alpha) {
        // Each call either continues a reversal, may start one, or steps toward the target. During
        // a reversal the unit moves 25 away from the target and its facing swaps between
        // directions 1 and 3.
        Random rand = new Random();
        float move = 0;                                                                        //移動力
        if (unit.cpuAiMoveReverseCount > 0) {
            //左右反転時
            unit.cpuAiMoveReverseCount--;
            if(diffX < 0) {
                move = 25;
            } else {
                move = -25;
            }
            if(unit.direction == 3) {
                unit.direction = 1;
            } else if(unit.direction == 1){
                unit.direction = 3;
            }
        } else {
            //ランダムに左右反転
            int rate = 8;
            if (aiType == 2) rate = 3;
            // A reversal can start only on every 25th battle update, with chance 1 in 8 for type 1
            // and 1 in 3 for type 2, and lasts 20 or 70 calls; the call that starts it does not
            // move. Otherwise the unit steps toward the target: 25 when more than 80 away
            // horizontally, 6 when over 20 up to 80, and nothing within 20. For example, diffX
            // -100 gives move -25.
            if ((battle.upDateCount % 25) == 0 && (rand.nextInt(rate) == 0)) {
                //左右反転する
                //（足が短い時は同じ方向に行かないように、カウントを増やす）
                if (aiType == 2) {
                    unit.cpuAiMoveReverseCount = 70;
                } else {
                    unit.cpuAiMoveReverseCount = 20;
                }
            } else {
                if (alpha > 20) {
                    if(alpha > 80) {
                        //早く攻撃したいので移動が大きい
                        move = 25;
                    } else {
                        move = 6;
                    }
                    if(diffX < 0) move = -move;
                }
            }
        }
        if (move != 0) {
            unit.movePowerX = move;
            // On ice the push is held for 25 counts instead of 1.
            unit.movePowerXCount = (unit.iceLandingFlag()) ? 25 : 1;
        }
    }

    //CPU ジャンプ AI
    private void cpuAiJump(DataUnit unit, float alpha, float beta) {
        // Jump chances per call: 1 in 10 on a wall; 1 in 30 when landed; 1 in 10 when airborne
        // with jump time spent and the target more than 500 away on both axes. The landed and
        // airborne cases also need fewer than two jumps used, and whenever no jump is chosen the
        // fall guard runs instead.
        Random rand = new Random();
        boolean jumpFlag = false;                                                                //ジャンプフラグ
        if(unit.wallLandingState != 0) {
            //壁ずりジャンプ時(10%)
            if (rand.nextInt(10) == 0) jumpFlag = true;
        } else if (unit.jumpUseNum < 2) {
            //空中ジャンプ使用可能の時
            if (unit.landingFlag) {
                //着地時(床ジャンプ:3.3%)
                if (rand.nextInt(30) == 0) jumpFlag = true;
            } else if (unit.jumpPowerCount <= 0) {
                //ジャンプ時間を使い切った時(10%)
                if (alpha > 500 && beta > 500) {
                    if (rand.nextInt(10) == 0) jumpFlag = true;
                }
            }
        }
        //ジャンプ調整
        if (jumpFlag) {
            viewGamePad.jumpStart(unit);                                                        //ジャンプ開始
        } else {
            cpuAiNoFall(unit);                                                                    //落下禁止
        }
    }

    //落下禁止
    private void cpuAiNoFall(DataUnit unit) {
        // Once baseY passes 3600 minus the sum of base size and 40 (3460 for a base size of 100),
        // the unit is put into wall state 1 and made to jump.
        if(unit.baseY > 3600.0f - (unit.baseSize + 40) ) {
            unit.wallLandingState = 1;
            viewGamePad.jumpStart(unit);
        }
    }

    //CPU 攻撃発動 AI
    private void cpuAiAtk(DataUnit unit, float alpha, float beta, int ata) {
        float range;
        int next = 0;
        boolean atkFlag;
        // Attack checks run in order. An active delay counts down and blocks the attack, and a
        // combo flag attacks on every call. Otherwise a dead target, a pending follow-up
        // countdown, the range test or the bearing test can block it.
        if (unit.atkDelay > 0) {
            //攻撃ディレイ時
            unit.atkDelay--;
            atkFlag = false;
        } else if (unit.eSklComboFlag > 0) {
            //コンボ時(毎回攻撃)
            next = 20;
            atkFlag = true;
        } else {
            if (unit.cpuAiTarget.isDeath()) {
                //攻撃相手が死亡
                atkFlag = false;
            } else if (unit.cpuAiAtkNextCount > 0) {
                //連続攻撃時
                unit.cpuAiAtkNextCount--;
                atkFlag = false;
            } else {
                //通常(連続攻撃しない)
                range = (unit.actVal < 240) ? 240 : unit.actVal;
                if (unit.actVal >= 240 && unit.sklState == 1) range += 200;                    //[+]スキル状態
                if (unit.isBoss) range += 160;                                                    //[+]ボス
                if (alpha > range || beta > range) {
                    //範囲外のとき
                    atkFlag = false;
                } else {
                    //左右が適切なとき
                    int a = Math.abs(ata);
                    // Bearings whose absolute value is in 15–30, 60–75, 105–120 or 150–165 degrees
                    // never attack. For example, ata -20 gives 20 and is skipped, while 0 or 45
                    // attack.
                    if (a >= 15 && a <= 30 || a >= 60 && a <= 75 || a >= 105 && a <= 120 || a >= 150 && a <= 165) {
                        //攻撃しない
                        atkFlag = false;
                    } else {
                        //攻撃する
                        atkFlag = true;
                        next = 35;
                    }
                }
            }
        }
        //攻撃開始
        if (atkFlag) {
            // After a normal attack the countdown blocks the next 35 calls. A combo attack stores
            // 20, which takes effect only after the combo flag drops, because the combo branch is
            // checked before the countdown; each attack also turns the unit to the same bearing.
            unit.cpuAiAtkNextCount = next;
            unit.direction = viewGamePad.unitDirection((float) ata);
            viewGamePad.atkStart(unit, (float) ata);
        }
    }

    //ランダムターゲット
    private DataUnit cpuAiRandomTarget(DataUnit[] target) {
        // Draws up to five random opponents and returns the first one alive; if all five draws are
        // not alive it returns another random opponent, which may be dead. An empty array makes
        // nextInt throw IllegalArgumentException.
        Random rand = new Random();
        for(int i=0; i<5; i++) {
            DataUnit ret = target[rand.nextInt(target.length)];
            if(ret.isAlive()) return ret;
        }
        return target[rand.nextInt(target.length)];
    }

    //***** 敵スキル設定 *****

    //敵スキル
    private boolean doEnemySkl(DataUnit unit) {
        //ランダム
        Random rand = new Random();
        // One entry is drawn at random, so a duplicated skill is picked more often. If the drawn
        // skill is forbidden the method returns false without trying another, and an empty list
        // makes nextInt throw.
        final ArrayList<Integer> sklList = unit.enemySklList;
        int sklKind = sklList.get(rand.nextInt(sklList.size()));
        if(checkEnemySklNg(unit, sklKind)) return false;
        //ゲージが足りた場合
        int target = -1;
        switch(sklKind) {
            case CMD_LINE:
            case CMD_POISON:
            case CMD_DARK:
            case CMD_FREEZE:
            case CMD_FLAME:
            case CMD_FOG:
            case CMD_BREATH:
            case CMD_ELECT:
            case CMD_WATER:
            case CMD_SWORD:
            case CMD_METEOR:
            case CMD_LASER:
            case CMD_HEAT:
            case CMD_BOMB:
            case CMD_LIGHT:
            case CMD_MAGIC:
            case CMD_HEAL:
            case CMD_COMBO:
            case CMD_SHIELD:
            case CMD_BARRIER:
                // Every listed skill empties the gauge and targets the boss index, while BLOW sets
                // the gauge to 900 instead. A kind outside these cases keeps target at -1, so
                // nothing is set.
                unit.sklVal = 0;
                target = boss.idx;
                break;
            case CMD_BLOW:  //吹き飛ばし
                unit.sklVal = 900;
                target = boss.idx;
                break;
        }
        //コマンドの実行
        if(target != -1) {
            // True is returned only after a command is set, though cpuAi ignores the result.
            setCmd(sklKind, unit, target);                                                    //コマンド実行
            unit.upDateSklGauge();
            return true;
        }
        return false;
    }

    //敵のスキル発動禁止条件
    private boolean checkEnemySklNg(DataUnit unit, int sklKind) {
        // Heal is refused after three uses or while boss.hpRate() is 0.7 or more. Shield is
        // refused while the boss has any shield left, and barrier after three uses or while the
        // unit already has a barrier. The use counters are only read here, never updated.
        switch(sklKind) {
            case CMD_HEAL:              //HP回復
                //３回発動後、またはボスのHPが０．７以上のときは禁止
                if(unit.eSklHealUseNum >= 3 || boss.hpRate() >= 0.7f) return true;
                break;
            case CMD_SHIELD:            //シールド
                //シールド残量がある場合は禁止
                if(boss.shield > 0) return true;
                break;
            case CMD_BARRIER:           //魔術結界
                //３回発動後、またはバリア状態の場合は禁止
                if(unit.eSklBarrierUseNum >= 3 || unit.isBarrier()) return true;
                break;
        }
        return false;
    }

    //敵のスキル設定生成
    static void setupEnemySkl(DataUnit unit) {
        // Splits the pattern on commas and trims each entry. Codes 11 to 13 all map to LINE, and
        // unknown or empty entries are skipped. For example, "2, 6,11,12" gives [21, 24, 29, 29],
        // so LINE is twice as likely to be drawn in doEnemySkl.
        final ArrayList<Integer> sklList = new ArrayList<Integer>();
        final String[] sklArray = unit.enemyPattern.split(",");
        for (String skl : sklArray) {
            int s = -1;
            switch(skl.trim()) {
                case "2": s = CMD_COMBO; break;                                                // 2:コンボ攻撃
                case "3": s = CMD_HEAL; break;                                                // 3:回復
                case "4": s = CMD_SHIELD; break;                                            // 4:シールド
                case "5": s = CMD_BARRIER; break;                                            // 5:マジックアーマー
                case "6": s = CMD_POISON; break;                                            // 6:毒攻撃コマンド
                case "7": s = CMD_DARK; break;                                                // 7:暗やみ攻撃コマンド
                case "8": s = CMD_FREEZE; break;                                            // 8:フリーズ攻撃コマンド
                case "9": s = CMD_FLAME; break;                                                // 9:火炎攻撃コマンド
                case "10": s = CMD_FOG; break;                                                // 10:霧攻撃コマンド
                case "11": case "12": case "13": s = CMD_LINE; break;                        // 11:ライン攻撃 // 12:ライン攻撃 // 13:ライン攻撃
                case "14": s = CMD_BREATH; break;                                            // 14:ブレス攻撃コマンド
                case "15": s = CMD_ELECT; break;                                            // 15:雷攻撃コマンド
                case "16": s = CMD_BLOW; break;                                                // 16:吹き飛ばし攻撃コマンド
                case "17": s = CMD_WATER; break;                                            // 17:水攻撃コマンド
                case "18": s = CMD_SWORD; break;                                            // 18:剣攻撃コマンド
                case "19": s = CMD_METEOR; break;                                            // 19:隕石攻撃コマンド
                case "20": s = CMD_LASER; break;                                            // 20:レーザー攻撃コマンド
                case "21": s = CMD_HEAT; break;                                                // 21:熱線攻撃コマンド
                case "22": s = CMD_BOMB; break;                                                // 22:爆弾攻撃コマンド
                case "23": s = CMD_LIGHT; break;                                            // 23:極光攻撃コマンド
                case "24": s = CMD_MAGIC; break;                                            // 24:魔術攻撃コマンド
            }
            if(s != -1) sklList.add(s);
        }
        unit.enemySklList = sklList;
    }
}
