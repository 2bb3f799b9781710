package jp.peldavio.puzzle;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.peldavio.common.Core2;
import jp.peldavio.online.BattleActivity;
import jp.peldavio.online.BattleResult;
import jp.peldavio.online.CustomProgressImage;
import jp.peldavio.online.CustomProgressView;

public class PuzzleBossActivity extends BattleActivity implements
        Core2.CoreInterface, BattleResult.ResultInterface, PuzzleUdp.UdpInterface,
        PuzzleInterface {

    private Core2 core;
    private PuzzleSystemData systemData;
    private PuzzleMainView mainView;
    private CustomProgressView progressViewAuto;
    private CustomProgressImage progressViewEnemy;
    private PuzzleUdp puzzleUdp;

    /**
     * Fixed sizes: the loops over players use 4 and the loops over enemies use 3. Index 0 is the
     * local player.
     */
    private PuzzlePlayerData[] playerData = new PuzzlePlayerData[4];
    private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[3];

    /**
     * アイテム使用
     *
     * @param index       使用したプレイヤーインデックス
     * @param targetIndex 対象プレイヤーインデックス
     * @param enemyIndex  対象カエルモンインデックス
     * @param itemId      アイテムID
     */
    private void useItem(int index, int targetIndex, int enemyIndex, int itemId) {

        //アイテムポイント加算
        int point = (itemId % 2 == 0) ?
                systemData.itemPointS : systemData.itemPointW;
        // Points are added before the switch, so every ID scores, even one that hits default. Even
        // IDs (group items) earn itemPointS, and odd ones earn itemPointW.
        playerData[index].itemPoint += point;

        String viewId = "";
        String targetIds = "";
        String soundId = "";
        int i;
        switch (itemId) {
            case 1:
            case 2:
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_heal";
                soundId = "se54";
                break;
            case 3:
            case 4:
                //暗闇・霧を解除
                hidePlayerDarkness();
                hidePlayerFog();
                //毒ドロップがあれば解除
                if (mainView.getDropsCount(6) > 0 || mainView.getDropsCount(7) > 0) {
                    mainView.changeDropsPoisonBreak();
                    mainView.drawCanvas();
                }
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_cure";
                soundId = "se54";
                break;
            case 5:
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_resurrect1";
                soundId = "se47";
                break;
            case 6:
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_resurrect2";
                soundId = "se47";
                break;

            case 7:
                playerData[targetIndex].damageUp = 1;
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_damage_plus";
                soundId = "se29";
                break;
            case 8:
                //全員アップ
                for (i = 0; i < 4; i++) {
                    //死んでいたら対象外
                    if (playerData[i].dead) continue;
                    //ダメージアップ状態なら上書きしない
                    if (playerData[i].damageUp == 2) continue;

                    playerData[i].damageUp = 2;
                    //演出
                    setUseItemVisible(i, enemyIndex, itemId, true);
                }
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_damage_plus";
                soundId = "se29";
                break;

            case 9:
                playerData[targetIndex].comboPlus = 1;
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_combo_plus";
                soundId = "se29";
                //自分が対象ならコンボプラスを反映
                if (targetIndex == 0) {
                    mainView.setComboPlus(playerData[targetIndex].comboPlus);
                }

                break;
            case 10:
                for (i = 0; i < 4; i++) {
                    //死んでいたら対象外
                    if (playerData[i].dead) continue;
                    //コンボアップ状態なら上書きしない
                    if (playerData[i].comboPlus == 3) continue;

                    playerData[i].comboPlus = 3;
                    //演出
                    setUseItemVisible(i, enemyIndex, itemId, true);
                }
                //自分のコンボプラスを反映
                mainView.setComboPlus(playerData[0].comboPlus);
                viewId = "imageViewEffectItemPlayer";
                targetIds = "effect_combo_plus";
                soundId = "se29";
                break;

            case 11:
            case 12:
                //ドロップ変更
                mainView.changeDropsAll();
                mainView.drawCanvas();
                viewId = "imageViewEffectItemPlayerCenter";
                targetIds = "effect_change";
                soundId = "se31";
                // A drop change affects the user's own board, so the target becomes the user for
                // the effect, message and host step.
                targetIndex = index;
                break;

            case 13:
                enemyData[enemyIndex].poison = 1;
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_poison";
                soundId = "se104";
                break;
            case 14:
                for (i = 0; i < 3; i++) {
                    //死んでいたら対象外
                    if (enemyData[i].dead) continue;
                    //毒状態なら上書きしない
                    if (enemyData[i].poison == 2) continue;

                    enemyData[i].poison = 2;
                    //演出
                    setUseItemVisible(0, i, itemId, true);
                    //一定時間後に解除
                    core.sendMessageDelayed(302,
                            0, i, itemId,
                            40000);
                }
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_poison";
                soundId = "se104";
                break;
            case 15:
                enemyData[enemyIndex].darkness = 1;
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_sleep";
                soundId = "se104";
                break;
            case 16:
                for (i = 0; i < 3; i++) {
                    //死んでいたら対象外
                    if (enemyData[i].dead) continue;
                    //混乱状態なら上書きしない
                    if (enemyData[i].darkness == 2) continue;

                    enemyData[i].darkness = 2;
                    //演出
                    setUseItemVisible(0, i, itemId, true);
                }
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_sleep";
                soundId = "se104";
                break;
            case 17:
                enemyData[enemyIndex].damageDown = 1;
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_slow";
                soundId = "se104";
                break;
            case 18:
                for (i = 0; i < 3; i++) {
                    //死んでいたら対象外
                    if (enemyData[i].dead) continue;
                    //スロウ状態なら上書きしない
                    if (enemyData[i].damageDown == 2) continue;

                    enemyData[i].damageDown = 2;
                    //演出
                    setUseItemVisible(0, i, itemId, true);
                }
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_slow";
                soundId = "se104";
                break;

            case 19:
                // Damage is 15% of the enemy's max HP, cut down by the int cast. For example,
                // hpMax 10000 gives 1500, and 999 gives 149. It is stored in the user's attack
                // just before showEnemyDamage is called with the user's index.
                playerData[index].attack = (int) (enemyData[enemyIndex].hpMax * 0.15f);
                showEnemyDamage(enemyIndex, index);
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_thunder1";
                soundId = "se109";
                break;
            case 20:
                for (i = 0; i < 3; i++) {
                    //死んでいたら対象外
                    if (enemyData[i].dead) continue;
                    // attack is overwritten for each living enemy, so each takes 40% of its own
                    // hpMax. For example, 8000 gives 3200.
                    playerData[index].attack = (int) (enemyData[i].hpMax * 0.4f);
                    showEnemyDamage(i, index);
                }
                viewId = "imageViewEffectItemEnemy";
                targetIds = "effect_thunder2";
                soundId = "se109";
                break;
            default:
                viewId = "imageViewEffectItemPlayer";
                break;
        }

        //個別解除設定のアイテムを使った場合
        if (itemId == 7 ||
                itemId == 9 ||
                itemId == 13 ||
                itemId == 15 ||
                itemId == 17) {

            //敵対象の場合はプレイヤー側インデックスを0にする
            if (itemId >= 13) {
                // Enemy-side items keep player index 0. For IDs above 10, setUseItemVisible picks
                // the icon by enemyIndex alone, and the 302 message carries 0 as arg1, so
                // useItemBreak gets a fixed player index.
                targetIndex = 0;
            }
            // Single-target items (7, 9, 13, 15, 17) show their state icon and queue message 302
            // for 40000 ms (40 s). recvMessage turns that message back into useItemBreak(arg1,
            // arg2, itemId).
            setUseItemVisible(targetIndex, enemyIndex, itemId, true);
            //一定時間後に解除
            core.sendMessageDelayed(302,
                    targetIndex, enemyIndex, itemId,
                    40000);
        }

        setBackgroundResource(viewId, targetIds);
        startAnimation(viewId, true);
        //偶数IDのアイテムは演出を表示
        if (itemId % 2 == 0) {
            showAnimationItem();
        }
        startSe(soundId, 1.0f);
        showItemMessage(index, itemId);

        //HOSTの処理
        if (systemData.host) {
            // Only the host applies heals and revives. Other clients only show the effect and
            // message. targetIndex here is the value after any override above (the user for 11 and
            // 12, 0 for 13 and up).
            useItemHost(itemId, targetIndex, index);
        }
    }

    private void playerHealItem(int index, float parameter) {

        // HP to restore is hpMax times the rate, truncated. For example, hpMax 850 at 0.5 gives
        // 425.
        int hp = (int) (playerData[index].hpMax * parameter);
        showPlayerHeal(index, hp);
    }

    private void useItemHost(int itemId, int index, int selfIndex) {

        int i;
        switch (itemId) {
            case 1:
                playerHealItem(index, 0.50f);
                break;
            case 2:
            case 3:
            case 4:
                for (i = 0; i < 4; i++) {
                    playerHealItem(i, 1.00f);
                }
                break;
            case 5:
                //未接続の場合
                if (!puzzleUdp.playerData[index].connect) {
                    break;
                }
                //通常蘇生
                if (!playerData[index].dead) {
                    //既に蘇生状態になっている場合は処理をとばす
                    if (playerData[index].reraise == 1 ||
                            playerData[index].reraise == 2) {
                        break;
                    }
                    setPlayerReraise(index, 1);//通常蘇生
                } else {
                    //確率で蘇生しない
                    if ((int) (Math.random() * 2.0) == 0) {
                        setPlayerReraise(index, -1);//蘇生しない
                    } else {
                        setPlayerReraise(index, 3);//死んでいたら蘇生(HP50%)
                        playerHealItem(index, 0.5f);//HP回復
                    }
                }
                break;
            case 6:
                for (i = 0; i < 4; i++) {
                    //未接続の場合は飛ばす
                    if (!puzzleUdp.playerData[i].connect) {
                        continue;
                    }
                    //全体蘇生
                    if (!playerData[i].dead) {
                        //既に全体蘇生になっている場合は処理をとばす
                        if (playerData[i].reraise == 2) {
                            continue;
                        }
                        setPlayerReraise(i, 2);//全体蘇生
                    } else {
                        setPlayerReraise(i, 4);//死んでいたら蘇生(HP100%)
                        playerHealItem(i, 1.0f);//HP回復
                    }
                }
                break;
        }
    }

    private void useItemBreak(int index, int enemyIndex) {
        // This clears both player buffs for one player. enemyIndex only reaches the icon call,
        // which ignores it for these IDs.
        useItemBreak(index, enemyIndex, 7);
        useItemBreak(index, enemyIndex, 9);
    }

    private void useItemBreak(int index, int enemyIndex, int itemId) {

        switch (itemId) {
            case 7:
            case 8:
                //死んでいない場合全体ダメージアップの場合はパス
                if (!playerData[index].dead &&
                        playerData[index].damageUp == 2) {
                    return;
                }
                //攻撃力アップ解除
                playerData[index].damageUp = 0;
                break;
            case 9:
            case 10:
                //死んでいない場合全体コンボプラスの場合はパス
                if (!playerData[index].dead &&
                        playerData[index].comboPlus == 3) {
                    return;
                }
                //コンボプラス無し
                playerData[index].comboPlus = 0;
                //コンボプラス表示を解除
                if (playerData[0].targetPlayer == 0) {
                    mainView.setComboPlus(0);
                }
                break;
            case 13:
            case 14:
                //死んでいない場合かつ全体の場合はパス
                if (!enemyData[enemyIndex].dead &&
                        enemyData[enemyIndex].poison == 2 &&
                        itemId == 13) {
                    return;
                }
                enemyData[enemyIndex].poison = 0;
                break;
            case 15:
            case 16:
                //死んでいない場合全体混乱の場合はパス
                if (!enemyData[enemyIndex].dead &&
                        enemyData[enemyIndex].darkness == 2) {
                    return;
                }
                enemyData[enemyIndex].darkness = 0;
                break;
            case 17:
            case 18:
                //死んでいない場合全体スロウの場合はパス
                if (!enemyData[enemyIndex].dead &&
                        enemyData[enemyIndex].damageDown == 2) {
                    return;
                }
                enemyData[enemyIndex].damageDown = 0;
                break;
        }

        //エフェクトを消す
        setUseItemVisible(index, enemyIndex, itemId, false);
    }

    private void setUseItemVisible(int index, int enemyIndex, int itemId, boolean flag) {

        // IDs up to 10 affect players and use the player row by index. Higher IDs use the enemy
        // row by enemyIndex. Example: item 10 on player 2 gives view "imageViewStatePlayer2_1"
        // with image "icon_up2".
        String insViewId = itemId <= 10 ?
                "imageViewStatePlayer" + index : "imageViewStateEnemy" + enemyIndex;
        String imageId = "";
        // Each row has three icon slots. Players use 0 revive, 1 combo, 2 damage. Enemies use 0
        // poison, 1 dark, 2 slow.
        int stateId = 0;
        switch (itemId) {
            case 5:
            case 6:
                stateId = 0;
                imageId = "rev";
                break;
            case 7:
            case 8:
                stateId = 2;
                imageId = "kyuso";
                break;
            case 9:
            case 10:
                stateId = 1;
                imageId = "up";
                break;

            case 13:
            case 14:
                stateId = 0;
                imageId = "poison";
                break;
            case 15:
            case 16:
                stateId = 1;
                imageId = "dark";
                break;
            case 17:
            case 18:
                stateId = 2;
                imageId = "down";
                break;
        }

        String viewId = insViewId + "_" + stateId;
        int visibility = flag ? View.VISIBLE : View.GONE;
        // Suffix 2 marks the group (even ID) icon, and 1 the single one. The image is set even
        // when hiding.
        int parameter = itemId % 2 == 0 ? 2 : 1;
        setImageResource(viewId, "icon_" + imageId + parameter);
        setVisibility(viewId, visibility);
    }

    /* ---------------------------------------
     * AutoMode
     +---------------------------------------*/

    public void onClickSwitchAutoMode(View v) {

        //効果音
        if (v != null) {
            startSe11();
        }
        //基礎チェック
        if (systemData == null || !existPlayerData(0)) return;
        //条件チェック
        if (!systemData.start || systemData.finish || (v != null && playerData[0].dead)) {
            return;
        }

        if (systemData.autoMode) {
            systemData.autoMode = false;
            //表示切り替え
            setVisibility("mainView", View.VISIBLE);
            setVisibility("linearLayoutAuto", View.INVISIBLE);
        } else {
            systemData.autoMode = true;
            //表示切り替え
            setVisibility("mainView", View.INVISIBLE);
            setVisibility("linearLayoutAuto", View.VISIBLE);
        }
        // Every toggle resets player 0's AP and the auto gauge, so a charge from one mode does not
        // carry into the other.
        playerData[0].resetAp();
        if (progressViewAuto != null) {
            progressViewAuto.setProgress(0, 0);
        }
    }

    public void onClickAutoItemOn(View v) {

        //基礎チェック
        if (systemData == null) return;
        startSe11();
        systemData.autoItem = true;
        setImageResource("imageViewAutoItem", "button_olb_auto_item_on");
    }

    public void onClickAutoItemOff(View v) {

        //基礎チェック
        if (systemData == null) return;
        startSe11();
        systemData.autoItem = false;
        setImageResource("imageViewAutoItem", "button_olb_auto_item_off");
    }

    /* ---------------------------------------
     * recvRequest
     * recvMessage
     +---------------------------------------*/

    @Override
    public void recvRequest(int category, String url, Bitmap bitmap) {

        switch (category) {
            case 1:
                //背景設定
                recvImageBg(bitmap);
                break;
            case 2:
                recvImageEnemyGameStart(bitmap);
                break;
            case 3:
                // "1".equals is false for a null url, so a null url never hides the start view.
                if ("1".equals(url)) {
                    hideStartView();
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                recvJsonPlayer(category, url);
                break;
            case 20:
            case 21:
            case 22:
                // Categories 20 to 22 map to enemy slots 0 to 2, matching enemyData's length of 3.
                recvImageEnemy(category - 20, bitmap);
                break;
        }
    }

    @Override
    public void recvMessage(Message mes) {

        // Messages that arrive once core is gone are dropped.
        if (core == null) return;

        switch (mes.what) {
            case 3:
                hidePlayerDarkness();
                break;
            case 4:
                hidePlayerFog();
                break;
            case 5:
                // mes.obj is cast by type per case (Integer, String, Long, Float). A sender must
                // box the matching type, and a null obj fails on unboxing.
                setPlayerDamage(mes.arg1, mes.arg2, (Integer) mes.obj);
                break;
            case 7:
                showAnimationDamageAll(mes.arg1);
                break;
            case 9:
                playerDamageEnd();
                break;
            case 10:
                enemyDestroy(mes.arg1);
                break;
            case 11:
                enemyAttackAll(mes.arg1, mes.arg2);
                break;
            case 12:
                //テキストの表示
                showBattleMessage(mes.arg1, (String) mes.obj);
                break;
            case 13:
                //死亡時の処理
                showPlayerDead(mes.arg1);
                break;
            case 14:
                setComboIndex();
                break;
            case 15:
                updateEnemyHp(mes.arg1, mes.arg2);
                break;
            case 16:
                hidePlayerFreeze(mes.arg1);
                break;
            case 17:
                hideEnemyShield(mes.arg1);
                break;
            case 19:
                // arg1 is the enemy (0 to 2) and arg2 the player (0 to 3), matching the [3][4][2]
                // array. Case 20 starts the second animator of the pair.
                animatorAttackEnemy[mes.arg1][mes.arg2][0].start();
                break;
            case 20:
                animatorAttackEnemy[mes.arg1][mes.arg2][1].start();
                break;
            case 21:
                enemyAttackAllFinish(mes.arg1, mes.arg2, (Integer) mes.obj);
                break;
            case 22:
                enemyData[mes.arg1].setImage(mes.arg2);
                break;
            case 23:
                showAnimationFreeze(mes.arg1);
                break;
            case 24:
                enemyData[mes.arg1].attacking = false;
                break;
            case 25:
                playerData[mes.arg1].setImage(mes.arg2);
                break;
            case 26:
                startSe("se72", 0.4f);
                break;
            case 28:
                hideAnimationComboChain();
                break;
            case 29:
                startAnimationAlpha("imageViewEffectBg", 1.0f, 0, 500, 0);
                startAnimationAlpha("imageViewEffectFront", 1.0f, 0, 500, 0);
                break;
            case 30:
                showAnimationComboChain((String) mes.obj);
                break;
            case 32:
                hideComboBreak();
                break;
            case 33:
                showComboBreak();
                break;
            case 34:
                enemyData[mes.arg1].freezing = false;
                break;
            case 35:
                showTextViewChain((String) mes.obj);
                break;
            case 37:
                showEnemyDamage(mes.arg1, mes.arg2);
                break;
            case 38:
                showEnemyAttackText(mes.arg1, mes.arg2);
                break;
            case 39:
                showAnimationItem();
                break;
            case 40:
                hideAnimationItem();
                break;
            case 41:
                recvPlayerPosition(mes.arg1, mes.arg2);
                break;
            case 42:
                // Only the first enemy's HP feeds this gauge.
                progressViewEnemy.setProgress(enemyData[0].hp);
                break;
            case 43:
                //回復アニメーションの表示
                setPlayerHeal(mes.arg1, mes.arg2);
                break;
            case 44:
                addPlayerShield(mes.arg1);
                break;
            case 45:
                showComboChainDetail((String) mes.obj);
                break;
            case 46:
                setAlphaMainView(true, mes.arg1);
                break;
            case 47:
                setAlphaMainView(false, mes.arg1);
                startAnimationAlpha((String) mes.obj, 0, 1, 1500, 0);
                break;
            case 49:
                hidePlayerShield(mes.arg1);
                break;
            case 50:
                enemyData[mes.arg1].moving = false;
                break;
            case 51:
                showEnemyAttack(mes.arg1);
                break;
            case 52:
                setEnemySword(mes.arg1, mes.arg2);
                break;
            case 53:
                setPlayerDamageSword(mes.arg1);
                break;
            case 56:
                //バリアの非表示
                hideEnemyBarrier(mes.arg1);
                break;
            case 57:
                showFireLine(mes.arg1);
                break;
            case 58:
                setVisibility("imageViewEffectBless", View.INVISIBLE);
                break;
            case 59:
                // arg1 must be 0 to 3 and arg2 0 or 1, within animatorDanger's [4][2] size.
                animatorDanger[mes.arg1][mes.arg2].start();
                break;
            case 61:
                showImageBomb(mes.arg1, mes.arg2, 1);
                break;
            case 62:
                showImageBomb(mes.arg1, mes.arg2, 2);
                break;
            case 63:
                showImageBomb(mes.arg1, mes.arg2, 3);
                break;
            case 64:
                resetComboChain();
                break;
            case 65:
                setPlayerConnectAfter();
                break;
            case 66:
                setPlayerReraise(mes.arg1, mes.arg2);
                break;
            case 67:
                setPlayerShield(mes.arg1, mes.arg2);
                break;
            case 68:
                startAnimationEnd(mes.arg1, mes.arg2);
                break;
            case 69:
                endAnimationEnd(mes.arg1);
                break;
            case 70:
                setPlayerAp(mes.arg1, (Long) mes.obj);
                break;
            case 71:
                updatePlayTime((Long) mes.obj);
                break;
            case 72:
                setEnemyAp(mes.arg1, (Long) mes.obj);
                break;
            case 98:
                startSeIfAfter(mes.arg1, (Float) mes.obj);
                break;
            case 99:
                startSeAfter(mes.arg1, (Float) mes.obj);
                break;
            case 100:
                startTimer();
                break;
            case 101:
                showReadyGo(mes.arg1);
                break;
            case 102:
                startGame();
                break;
            case 104:
                changeAdvice(mes.arg1);
                break;
            case 105:
                showGameOver(mes.arg1);
                break;
            case 106:
                showGameOverFinish(mes.arg1, mes.arg2);
                break;
            case 107:
                updateCountDown();
                break;
            case 108:
                showDialogMvp();
                break;
            case 109:
                showDialogBootError();
                break;
            case 110:
                //オンラインカウントのセット
                setOnlineCount();
                break;
            case 111:
                setContent();
                break;
            case 112:
                setupView();
                break;
            case 113:
                setupData();
                break;
            case 114:
                setupViewAfter();
                break;
            case 115:
                hideStartView();
                break;
            case 118:
                //アドバイス表示
                showAdvice();
                break;
            case 200:
                selfAction();
                break;
            case 201:
                hostAction();
                break;
            case 202:
                checkConnect();
                break;
            case 203:
                checkPoison();
                break;
            case 204:
                loopImage();
                break;
            case 205:
                puzzleUdp.sendDataReady();
                break;
            case 206:
                puzzleUdp.sendDataUdp();
                break;
            case 207:
                enemyAction(mes.arg1);
                break;
            case 208:
                cpuAction(mes.arg1);
                break;
            case 209:
                autoAction();
                break;
            case 300:
                sendDataItem(mes.arg1);
                break;
            case 302:
                //アイテム効果の解除
                useItemBreak(mes.arg1, mes.arg2, (Integer) mes.obj);
                break;
            case 303:
                systemData.itemLock = false;
                break;
            case 1001:
                recvPlayerCommandAfter(mes.arg1, (String) mes.obj);
                break;
            case 1002:
                recvEnemyCommandAfter(mes.arg1, (String) mes.obj);
                break;
            case 1003:
                recvSystemCommandAfter((String) mes.obj);
                break;
            case 1004:
                recvPlayerHpAfter(mes.arg1, mes.arg2);
                break;
        }
    }

    private int getWinpointColor(int combo) {
        // The combo count picks an opaque ARGB color. 160 and up gives cyan, 80 and below red, and
        // 81 to 159 yellow.
        return combo >= 160 ? 0xFF00FFFF :
                (combo <= 80 ? 0xFFFF3333 :
                        0xFFFFFF00);
    }

    /* ---------------------------------------
     * Inner Handler
     +---------------------------------------*/

    private static class TimerHandler extends Handler {
        /**
         * The weak reference keeps pending timer messages from holding a finished activity in
         * memory.
         */
        private WeakReference<PuzzleBossActivity> reference;

        private TimerHandler(PuzzleBossActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {

            // Once the activity is collected, the loop ends, because no further message is posted.
            PuzzleBossActivity activity = reference != null ? reference.get() : null;
            if (activity == null) return;
            activity.timerProcess();
            // The handler re-posts itself every 50 ms (about 20 ticks a second) after
            // timerProcess. If timerProcess throws, the next tick is never posted.
            sendMessageDelayed(obtainMessage(), 50L);
        }
    }

    private ObjectAnimator[][][] animatorAttackEnemy = new ObjectAnimator[3][4][2];

    private ObjectAnimator[][] animatorDanger = new ObjectAnimator[4][2];
}
