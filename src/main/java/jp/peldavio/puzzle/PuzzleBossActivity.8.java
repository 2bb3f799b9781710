package jp.peldavio.puzzle;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;

import jp.peldavio.common.Core2;
import jp.peldavio.online.BattleActivity;
import jp.peldavio.online.BattleGameStart;
import jp.peldavio.online.BattleResult;

public class PuzzleBossActivity extends BattleActivity implements Core2.CoreInterface, BattleResult.ResultInterface, PuzzleUdp.UdpInterface, PuzzleInterface {

    //*** 変数宣言 ***

    private Core2 core;
    private BattleGameStart gameStart;
    private PuzzleSystemData systemData;
    private PuzzleMainView mainView;
    private PuzzleItem puzzleItem;
    private PuzzleUdp puzzleUdp;

    private AnimationSet[] animationQuakePlayer = new AnimationSet[4];
    private ObjectAnimator[][] animatorEnemy = new ObjectAnimator[3][4];

    private PuzzlePlayerData[] playerData = new PuzzlePlayerData[4];
    private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[3];

    private void enemyAttackSingle(int attackType) {
        //敵が単体攻撃

        try {
            //生存プレイヤーをランダムに選択
            int size = systemData.indexes1.size();
            // With no living players, nothing is sent. The completion message 51 is not queued
            // either.
            if (size == 0) {
                return;
            }
            // Math.random() is in [0,1), so index falls in 0..size-1. For example, size 3 gives 0,
            // 1 or 2.
            int index = (int)(size * Math.random());
            int targetIndex = systemData.indexes1.get(index);

            //攻撃をセット
            puzzleUdp.setEnemyCommand(attackType, "1=" + playerData[targetIndex].userId);

            //攻撃表示
            showEnemyMove(attackType, targetIndex);

            //ダメージをセット
            core.sendMessageDelayed(5, targetIndex, attackType, 1, 200);

            //攻撃完了
            core.sendMessageDelayed(51, attackType, 200);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void enemyAttackDouble(int attackType)
    {
        //敵が連続攻撃

        try {
            //生存プレイヤーをランダムに選択
            int size = systemData.indexes1.size();
            if (size == 0) {
                return;
            }
            // The two picks are independent, so both hits can land on the same player. With one
            // survivor they always do.
            int index = (int)(size * Math.random());
            int target1 = systemData.indexes1.get(index);
            index = (int)(size * Math.random());
            int target2 = systemData.indexes1.get(index);

            //ダメージをセット
            core.sendMessage(5, target1, attackType, 2);
            // The second hit and the completion message share the same 750 ms delay.
            core.sendMessageDelayed(5, target2, attackType, 2, 750);

            //攻撃完了
            core.sendMessageDelayed(51, attackType, 750);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    private void enemyAttackRandom(int attackType)
    {
        //敵が盤面攻撃

        //ドロップ数取得
        int count = mainView.getDropsCount(attackType);
        String fileName;
        if (attackType == 6) {
            fileName = "se104";
        }
        else {
            fileName = "tcb_se_fire";
            systemData.fire = true;
        }

        //変化数をセット
        int change = 0;
        // Board drop count maps to changes: 8 gives 1, 7 gives 2, anything below 7 (including 0)
        // gives 3. Nine or more changes nothing.
        if (count < 9) {
            //ドロップ数で変化数を決める
            if (count == 8) {
                change = 1;
            }
            else if (count == 7) {
                change = 2;
            }
            else {
                change = 3;
            }
        }
        startSe(fileName, 1.0f);
        // The sound and the fire flag are set even when the local player is dead. Only the board
        // change is skipped.
        if (playerData[0].dead) {
            return;
        }
        if (change > 0) {
            mainView.changeDropsRandom(attackType, change);
            mainView.drawCanvas();
        }
    }

    private void enemyAttackDarkness()
    {
        //敵が暗闇攻撃

        //効果音開始
        startSe("se104", 1.0f);

        if (playerData[0].dead) {
            return;
        }

        //暗闇表示
        showPlayerDarkness();

        //暗闇終了
        core.sendMessageDelayed(3, 10000);
    }

    private void showPlayerDarkness()
    {
        //プレイヤー盤面暗闇

        systemData.darkness = true;

        //盤面暗闇表示
        mainView.setDarkness(3);
        mainView.drawCanvas();
    }

    private void hidePlayerDarkness()
    {
        //プレイヤー盤面暗闇解除

        if (!systemData.darkness) {
            return;
        }
        systemData.darkness = false;

        //盤面暗闇解除
        mainView.setDarkness(0);
        mainView.drawCanvas();
    }

    private void enemyAttackFog()
    {
        //敵が霧攻撃

        //効果音開始
        startSe("se104", 1.0f);

        // A dead player gets no fog and no fog timer. The enemy image and the completion message
        // still follow.
        if (!playerData[0].dead) {
            //霧表示
            showPlayerFog();

            //霧終了
            core.sendMessageDelayed(4, 10000);
        }

        //画像セット
        enemyData[0].setImage(2);

        //攻撃完了
        core.sendMessageDelayed(9, 400);
    }

    private void showPlayerFog()
    {
        //プレイヤー盤面霧

        int level = (int)(Math.random() * 5) + 1;
        systemData.fog = true;

        //盤面霧表示
        mainView.setFog(level);
        mainView.drawCanvas();
    }

    private void hidePlayerFog()
    {
        //プレイヤー盤面霧解除

        if (!systemData.fog) {
            return;
        }
        systemData.fog = false;

        //盤面霧解除
        mainView.setFog(0);
        mainView.drawCanvas();
    }

    private void showPlayerFreeze(int playerIndex)
    {
        //プレイヤー凍結

        playerData[playerIndex].freezing = true;

        //凍結画像をセット
        setVisibility("imageViewFreezePlayer" + playerIndex, View.VISIBLE);

        //アニメーション開始
        if (!playerData[playerIndex].animating) {
            startAnimation("imageViewPlayer" + playerIndex, animationQuakePlayer[playerIndex]);
        }
    }

    private void hidePlayerFreeze(int playerIndex)
    {
        //プレイヤー凍結解除

        playerData[playerIndex].freezing = false;

        //凍結画像を非表示
        setVisibility("imageViewFreezePlayer" + playerIndex, View.INVISIBLE);
    }

    private void showEnemyShield(int enemyIndex)
    {
        //敵シールド貼る

        //効果音開始
        startSe("se23", 1.0f);

        //シールド設定
        enemyData[enemyIndex].shield = true;

        //シールド画像表示
        startAnimationAlpha("imageViewShieldEnemy" + enemyIndex, 0, 0.8f, 500, 0);

        //シールド解除
        core.sendMessageDelayed(17, enemyIndex, 10000);
    }

    private void hideEnemyShield(int enemyIndex)
    {
        //敵シールド解除

        //シールド解除
        enemyData[enemyIndex].shield = false;

        //シールド画像非表示
        startAnimationAlpha("imageViewShieldEnemy" + enemyIndex, 0.8f, 0, 500, 0);
    }

    private void showEnemyBarrier(int enemyIndex)
    {
        //敵バリア貼る

        //効果音開始
        startSe("se23", 1.0f);

        //バリア設定
        enemyData[enemyIndex].barrier = true;

        //バリア画像表示
        startAnimationAlpha("imageViewBarrierEnemy" + enemyIndex, 0, 0.8f, 500, 0);

        //バリア解除
        core.sendMessageDelayed(56, enemyIndex, 10000);
    }

    private void hideEnemyBarrier(int enemyIndex)
    {
        //敵バリア解除

        //バリア解除
        enemyData[enemyIndex].barrier = false;

        //バリア画像非表示
        startAnimationAlpha("imageViewBarrierEnemy" + enemyIndex, 0.8f, 0, 500, 0);
    }

    private void enemyAttackFireLine(int attackType, String[] commands)
    {
        //敵がファイアーライン攻撃

        //効果音設定、開始
        startSe("tcb_se_fire", 1.0f);

        if (systemData.host) {
            //ターゲット決定（0=上半分、1=下半分）
            int y1 = (int) (Math.random() * 2);
            int y2 = (int) (Math.random() * 2) + 2;
            systemData.lineY[0] = y1;
            systemData.lineY[1] = y2;

            //リアルタイム通信データをセット
            String command = "21";
            command += "=" + playerData[y1].userId;
            command += "=" + playerData[y2].userId;

            puzzleUdp.setEnemyCommand(attackType, command);

            //ダメージをセット
            core.sendMessageDelayed(5, y1, attackType, 115, 1500);
            core.sendMessageDelayed(5, y2, attackType, 115, 1500);
        }
        else {
            //ターゲット決定
            String code = commands[1];
            int index = puzzleUdp.getIndex(Integer.parseInt(code));
            systemData.lineY[0] = index;

            code = commands[2];
            index = puzzleUdp.getIndex(Integer.parseInt(code));
            systemData.lineY[1] = index;
        }

        //ライン攻撃
        for (int line = 0; line <= 9; line++) {
            core.sendMessageDelayed(57, line, line * 200);
        }
    }

    private void showFireLine(int line)
    {
        //炎ライン表示

        View tableLayout = getView("tableLayoutDanger");
        if (tableLayout == null) {
            return;
        }

        //盤面位置、サイズ
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tableLayout.getLayoutParams();
        int top = lp.topMargin;
        // Flame cells are about 5/6 of half the danger table's width. For example, width 600 gives
        // size 300 and fireSize 249, so step 3 sits at x 747 and row lineY 2 at top + 600.
        int size = (int)(lp.width * 0.5f);
        int fireSize = (int)(size * 0.83333f);

        //表示、位置
        for (int i = 0; i < 2; i++) {
            //ラインy
            int lineY = systemData.lineY[i];
            ImageView imageViewFire = (ImageView)getView("imageViewFireLine" + i);
            if (imageViewFire == null) {
                continue;
            }
            // The last step only hides the sprite and skips the layout update.
            if (line == 9) {
                imageViewFire.setVisibility(View.INVISIBLE);
                continue;
            }

            //位置
            lp = new RelativeLayout.LayoutParams(fireSize, fireSize);
            int y = lineY * size + top;
            lp.topMargin = y;
            int x = line * fireSize;
            lp.leftMargin = x;
            imageViewFire.setLayoutParams(lp);

            if (imageViewFire.getVisibility() != View.VISIBLE) {
                imageViewFire.setVisibility(View.VISIBLE);
            }
        }
    }
    private void enemyAttackLaser()
    {
        //敵がレーザー攻撃

        //効果音開始
        startSe("tcb_se_fire", 1.0f);

        // Worked numbers for displayWidth 1080: size 120, sizeR 60, sizeD 240, sizeA 1320, sizeE
        // -1320, left 480. The start point left - sizeR is the corner of a 2*size square centred
        // on the battle area.
        int size = (int)(systemData.displayWidth * 1.0f / 9.0f);
        int sizeR = (int)(size * 0.5f);
        int sizeD = size * 2;
        int sizeA = size * 11;
        int sizeE = (int)(sizeA * -1.0f);
        int left = (int)(systemData.displayWidth * 0.5f - sizeR);
        int top = (int)(systemData.battleHeight * 0.5f - sizeR);

        //盤面方向乱数
        if (systemData.host) {
            // Only the host rolls a 0-or-1 value for each of the four boards. All four messages
            // fire together after 1000 ms.
            for (int i = 0; i < 4; i++) {
                int value = (int)(Math.random() * 2);
                core.sendMessageDelayed(21, i, value, 20, 1000);
            }
        }

        for (int i = 0; i < 8; i++) {
            //レーザー画像
            int tag = i;
            ImageView imageViewLaser = (ImageView)getView("imageViewLaser" + tag);
            if (imageViewLaser == null) {
                continue;
            }
            int imageWidth = imageViewLaser.getLayoutParams().width;
            int imageHeight = imageViewLaser.getLayoutParams().height;

            //初期x, y
            int actualX = left - sizeR;
            int actualY = top - sizeR;

            //サイズ差
            int w = (int)((sizeD - imageWidth) * 0.5f);
            int h = (int)((sizeD - imageHeight) * 0.5f);

            //移動先のx, y
            int x = actualX;
            int y = actualY;
            // Tags 0–7 fly out in eight directions, clockwise from straight up (0 up, 2 right, 4
            // down, 6 left, odd tags diagonal). Using sizeA (11 cells) carries them well past the
            // screen edge.
            switch (tag) {
                case 0:
                    actualX += w;
                    x = actualX;
                    y = actualY + sizeE;
                    break;
                case 1:
                    actualX += w;
                    actualY += h;
                    x = actualX + sizeA;
                    y = actualY + sizeE;
                    break;
                case 2:
                    actualY += h;
                    x = actualX + sizeA;
                    y = actualY;
                    break;
                case 3:
                    actualX += w;
                    actualY += h;
                    x = actualX + sizeA;
                    y = actualY + sizeA;
                    break;
                case 4:
                    actualX += w;
                    x = actualX;
                    y = actualY + sizeA;
                    break;
                case 5:
                    actualX += w;
                    actualY += h;
                    x = actualX + sizeE;
                    y = actualY + sizeA;
                    break;
                case 6:
                    actualY += h;
                    x = actualX + sizeE + w;
                    y = actualY;
                    break;
                case 7:
                    actualX += w;
                    actualY += h;
                    x = actualX + sizeE;
                    y = actualY + sizeE;
                    break;
            }

            if (imageViewLaser.getVisibility() != View.VISIBLE) {
                imageViewLaser.setVisibility(View.VISIBLE);
            }
            //アニメーション
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageViewLaser,
                    PropertyValuesHolder.ofFloat("translationX", actualX, x),
                    PropertyValuesHolder.ofFloat("translationY", actualY, y));
            animator.setDuration(2000);
            animator.start();
        }
    }

    /**
     * A motionType outside 1..24 leaves the text empty, but the animation still runs. attackType
     * indexes the three rows of animatorEnemy here, so it must be 0..2.
     */
    private void showEnemyAttackText(int attackType, int motionType)
    {
        //敵攻撃表示
        String text = "";

        switch (motionType) {
            case 1:
                text = "通常攻撃！";
                break;
            case 2:
                text = "連続攻撃！";
                break;
            case 3:
                text = "回復！";
                break;
            case 4:
                text = "シールド！ ダメージ軽減！";
                break;
            case 5:
                text = "バリア！ ダメージ激減！";
                break;
            case 6:
                text = "毒攻撃！ 毒ドロップ発生！";
                break;
            case 7:
                text = "暗やみ攻撃！ 全体目隠し！";
                break;
            case 8:
                text = "フリーズ攻撃！ 行動不可！";
                break;
            case 9:
                text = "火炎攻撃！ 火炎ドロップ発生！";
                break;
            case 10:
                text = "霧攻撃！\u3000部分目隠し！";
                break;
            case 11:
                text = "横ライン攻撃！ 位置ダメージ！";
                break;
            case 12:
                text = "縦ライン攻撃！ 位置ダメージ！";
                break;
            case 13:
                text = "斜めライン攻撃！ 位置ダメージ！";
                break;
            case 14:
                text = "ブレス攻撃！ 前列ダメージ！";
                break;
            case 15:
                text = "全体攻撃！";
                break;
            case 16:
                text = "吹き飛ばし攻撃！ シールド消滅！";
                break;
            case 17:
                text = "水攻撃！ 回復＆盾ドロップ消滅！";
                break;
            case 18:
                text = "降剣攻撃！ 位置ダメージ！";
                break;
            case 19:
                text = "降弾攻撃！ 位置ダメージ！";
                break;
            case 20:
                text = "レーザー攻撃！ ランダムダメージ！";
                break;
            case 21:
                text = "熱線攻撃！ 位置ダメージ！";
                break;
            case 22:
                text = "爆弾攻撃！ 位置ダメージ！";
                break;
            case 23:
                text = "光攻撃！ 後列ダメージ！";
                break;
            case 24:
                text = "魔法攻撃！ 強ダメージ！";
                break;
        }

        //攻撃表示
        setText("textViewEnemyAttack" + attackType, text);

        //攻撃表示アニメーション開始
        animatorEnemy[attackType][1].start();
    }
    private void cpuAction(int index)
    {
        //CPU行動

        //APをリセット
        playerData[index].resetAp();

        //アイテム使用確率、連鎖タイプ最大値
        int probability, probability2, maxCombo;
        //回復対象
        int targetHeal;
        //シールド対象
        int targetShield;

        if (index == 0) {
            switch (playerData[0].autoType) {
                case 1:
                    targetHeal = index;
                    probability = 20;
                    targetShield = index;
                    probability2 = 20;
                    maxCombo = 9;
                    break;
                case 2:
                    targetHeal = index;
                    probability = 50;
                    targetShield = index;
                    probability2 = 50;
                    maxCombo = 5;
                    break;
                case 3:
                    targetHeal = getHealTarget();
                    probability = 30;
                    targetShield = getShieldTarget();
                    probability2 = 30;
                    maxCombo = 6;
                    break;
                default:
                    targetHeal = index;
                    probability = 35;
                    targetShield = index;
                    probability2 = 35;
                    maxCombo = 7;
                    break;
            }
        }
        else {
            //CPU攻撃ターゲット
            playerData[index].targetEnemy = getTargetEnemy();

            targetHeal = index;
            probability = 35;
            targetShield = index;
            probability2 = 35;
            maxCombo = 7;
        }

        //連鎖数チェック
        double value = Math.random();
        int value2 = (int)(Math.random() * 4) + 1;
        // The combo falls in 1..maxCombo plus comboPlus. For example, maxCombo 7 with comboPlus 0
        // gives 1..7, and combo 4 fills the gauge to 12.
        playerData[index].combo = (int)(maxCombo * value) + 1 + playerData[index].comboPlus;
        //呪文ゲージセット
        playerData[index].count = playerData[index].combo * 3;
        //連鎖攻撃タイプ
        playerData[index].comboJob = value2;

        // probability is a percent, because the roll is 0..99: a value of 20 succeeds 20 times in
        // 100. The heal roll and shield roll are independent, so both can fire, at 200 ms and 400
        // ms.
        if ((int)(Math.random() * 100) < probability) {
            //回復アイテム使用
            core.sendMessageDelayed(43, targetHeal, 3, 200);

            // Support points count only when player 0 helps someone other than itself.
            if ((index == 0) && (targetHeal != 0)) {
                //他プレイヤーに支援
                playerData[0].supportPoint++;
            }
        }

        //シールド使用
        if ((int)(Math.random() * 100) < probability2) {
            // The shield is skipped when the target's shield is already 2.
            if (playerData[targetShield].shield != 2) {
                //シールド使用
                core.sendMessageDelayed(44, targetShield, 400);

                if ((index == 0) && (targetShield != 0)) {
                    //他プレイヤーに支援
                    playerData[0].supportPoint++;
                }
            }
        }

        // A frozen player can still use items but does not attack.
        if (!playerData[index].freezing) {
            //攻撃
            setPlayerAttack(index);
        }
    }
    private int getTargetEnemy()
    {
        // Prefers enemy 1, then 2. It falls back to 0 without checking whether 0 is dead.
        if (!enemyData[1].dead) {
            return 1;
        }
        if (!enemyData[2].dead) {
            return 2;
        }
        return 0;
    }

    private int getHealTarget()
    {
        //CPU回復ターゲット

        float rate = 1;
        int index = 0;

        for (int i = 0; i < 4; i++) {
            if (playerData[i].dead) {
                continue;
            }

            float value = playerData[i].hp * 1.0f / (playerData[i].hpMax * 1.0f);
            if (value < rate) {
                rate = value;
                index = i;
            }
        }

        return index;
    }

    private int getShieldTarget()
    {
        //CPUシールドターゲット

        int shield = 3;
        int index = 0;

        for (int i = 0; i < 4; i++) {
            if (playerData[i].dead) {
                continue;
            }

            if (playerData[i].shield < shield) {
                shield = playerData[i].shield;
                index = i;
            }
        }

        return index;
    }

    private boolean isUseCpuHealItem()
    {
        //CPU回復アイテム使用

        if (playerData[0].itemCount == 0) {
            //アイテムなし
            return false;
        }

        int size = systemData.indexes1.size();
        // Heal order: first a big heal when two or fewer players live, then a revive while three
        // or fewer live, then a party heal below half of total HP, then a single heal. 10 means no
        // target.
        if (size <= 3 ) {
            //プレイヤーが減って来た場合
            if ((size <= 2) && playerData[0].checkItemCode("item0_2s")) {
                //大回復
                useItemAuto(6);
                return true;
            }

            //死亡対象
            int deadTarget = getDeadTarget();
            if (playerData[0].checkItemCode("item0_2w") && (deadTarget != 10)) {
                //死亡対象に使用
                updateTargetAuto(deadTarget);
                useItemAuto(5);
                return true;
            }
        }

        boolean useAllRecv = isUseCpuHealItem2(systemData.indexes1);

        if (playerData[0].checkItemCode("item0_7s") && useAllRecv) {
            //全体回復
            useItemAuto(4);
            return true;
        }

        if (playerData[0].checkItemCode("item0_1s") && useAllRecv) {
            //全体小回復
            useItemAuto(2);
            return true;
        }

        int target = getHealTarget(systemData.indexes1);
        if (playerData[0].checkItemCode("item0_1w") && (target != 10)) {
            //回復対象に使用
            updateTargetAuto(target);
            useItemAuto(1);
            return true;
        }

        return false;
    }

    private boolean isUseCpuHealItem2(ArrayList<Integer> indexes)
    {
        //回復発動チェック
        int size = systemData.indexes1.size();
        int maxHp = 0;
        int nowHp = 0;
        int index;
        for (int i = 0; i < size; i++) {
            index = systemData.indexes1.get(i);
            maxHp += playerData[index].hpMax;
            nowHp += playerData[index].hp;
        }

        // Party total HP is compared against half the total max. For example, max 400 with 199
        // current returns true, and 200 returns false.
        double value = maxHp;
        value *= 0.5;
        return (nowHp < value);
    }

    private int getHealTarget(ArrayList<Integer> indexes)
    {
        int size = systemData.indexes1.size();
        int index = 10;
        float rate = 1;
        int playerIndex;
        for (int i = 0; i < size; i++) {
            playerIndex = systemData.indexes1.get(i);
            float value = playerData[playerIndex].hp * 1.0f / (playerData[playerIndex].hpMax * 1.0f);
            // Only players under 50% are eligible, and the lowest ratio wins. If nobody qualifies,
            // 10 is returned.
            if ((value < 0.5) && (value < rate)) {
                index = playerIndex;
                rate = value;
            }
        }
        return index;
    }

    private int getDeadTarget()
    {
        // A random start spreads the choice among dead connected players. For example, start 2
        // scans 2, 3, 0, 1.
        int start = (int)(Math.random() * 4);
        int end = start + 4;
        int index;
        for (int i = start; i < end; i++) {
            if (i >= 4) {
                index = i - 4;
            }
            else {
                index = i;
            }
            if (playerData[index].dead && puzzleUdp.playerData[index].connect) {
                return index;
            }
        }
        return 10;
    }

    private boolean isUseCpuEtcItem()
    {
        //CPUその他アイテム使用

        if (playerData[0].itemCount == 0) {
            //アイテムなし
            return false;
        }

        //ランダムに使用
        int r = (int)(Math.random() * 100);
        // About a 10% chance per call. The first non-"0" slot is taken. Ids 6 and below are left
        // to the heal path, so this returns false for them.
        if (r < 10) {
            String code = "0";
            for (int i = 0; i < 5; i++) {
                code = playerData[0].itemCodes[i];
                if (!code.equals("0")) {
                    //使用
                    break;
                }
            }
            int itemId = puzzleItem.itemCodeToId(code);
            if (itemId <= 6) {
                return false;
            }
            useItemAuto(itemId);
            return true;
        }

        return false;
    }
    private void useItemAuto(int id)
    {
        //アイテム使用
        systemData.itemLock = true;

        int itemId;
        int index = 0;

        // If no slot holds the id, index stays 0 and slot 0 is sent.
        for (int i = 0; i < 5; i++) {
            String code = playerData[0].itemCodes[i];
            itemId = puzzleItem.itemCodeToId(code);
            if (itemId == id) {
                index = i;
                break;
            }
        }

        core.sendMessage(300, index);
    }

    @Override
    public void setPlayerConnect()
    {
        //プレイヤー接続

        core.sendMessage(65);
    }
    private void setPlayerConnectAfter()
    {
        //アクティビティ開始後接続

        for (int i = 1; i < 4; i++) {
            if (puzzleUdp != null) {
                if (puzzleUdp.getRecvStart(i)) {
                    if (gameStart != null) {
                        gameStart.setPlayerConnect(i);
                    }
                }
            }
        }
    }
}
