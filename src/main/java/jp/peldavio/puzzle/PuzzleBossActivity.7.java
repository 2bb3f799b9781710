package jp.peldavio.puzzle;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.peldavio.common.Core2;
import jp.peldavio.online.BattleActivity;
import jp.peldavio.online.BattleResult;
import jp.peldavio.online.CustomProgressView;

// ボスバトルクラス
public class PuzzleBossActivity extends BattleActivity implements Core2.CoreInterface,
        BattleResult.ResultInterface, PuzzleUdp.UdpInterface, PuzzleInterface {

    private Core2 core;
    // 画面部分
    private PuzzleMainView mainView;
    // ゲーム部分
    private CustomProgressView progressViewAuto;
    private CustomProgressView[] progressViewPlayer = new CustomProgressView[4];
    private AnimationSet[] animationQuakePlayer = new AnimationSet[4];
    // データ部分
    private PuzzleSystemData systemData;
    private PuzzlePlayerData[] playerData = new PuzzlePlayerData[4];
    private PuzzleBossEnemyData[] enemyData = new PuzzleBossEnemyData[3];
    // 通信部分
    private PuzzleUdp puzzleUdp;
    // タイマー
    private TimerHandler timerHandler;

    // タイマーハンドラ
    private static class TimerHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep the activity alive.
         */
        private WeakReference<PuzzleBossActivity> reference;

        private TimerHandler(PuzzleBossActivity activity) {
            reference = new WeakReference<PuzzleBossActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PuzzleBossActivity activity = null;
            if (reference != null) {
                activity = reference.get();
            }
            if (activity == null) {
                return;
            }
            activity.timerProcess();
            // Re-posts itself every 50 ms, so the loop runs until stopTimer removes the what-0
            // messages. It also ends once the activity has been collected, because that path
            // returns before re-posting.
            sendMessageDelayed(obtainMessage(), 50);
        }
    }

    // 全体攻撃終了（対象列以外は回避）
    private void enemyAttackAllFinish(int player, int position, int type) {
        if (playerData[player].dead || systemData.finish) {
            return;
        }
        // Only a player in the target column can be hit; everyone else always dodges. Inside the
        // column a dodge is possible only while the enemy's darkness is active and the player is
        // not frozen. Example: playerFend 5 with darkness 1 gives threshold 30, so rand 30..100
        // hits.
        boolean fend = true;
        if (playerData[player].position == position) {
            if (enemyData[0].darkness != 0 && !playerData[player].freezing) {
                int rand = ((int) (Math.random() * 101));
                if (rand >= systemData.playerFend + 10 + (enemyData[0].darkness == 1 ? 15 : 45)) {
                    fend = false;
                }
            } else {
                fend = false;
            }
        }
        // 回避
        if (fend) {
            // A frozen player outside the column is skipped silently, with no dodge command or
            // dodge effect.
            if (playerData[player].freezing) {
                return;
            }
            puzzleUdp.setPlayerCommand(player, "8");
            showPlayerFend(player);
        } else if (type == 8) {
            puzzleUdp.setPlayerCommand(player, "10");
            showPlayerFreeze(player);
            // Type 8 freezes instead of damaging. Message 16 for this player is queued 10000 ms
            // later.
            core.sendMessageDelayed(16, player, 10000);
        } else {
            showPlayerDamage(player, getPlayerDamage(player, 0, type));
        }
    }

    // タイマースタート
    private void startTimer() {
        timerHandler = new TimerHandler(this);
        timerHandler.sendEmptyMessage(0);
    }

    // タイマーストップ
    private void stopTimer() {
        if (timerHandler != null) {
            timerHandler.removeMessages(0);
        }
    }

    // タイマー毎のループ処理
    private void timerProcess() {
        if (systemData == null) {
            return;
        }
        // カウンター
        systemData.timeCounter--;
        if (systemData.timeCounter == 0) {
            systemData.timeCounter = systemData.timeCounterMax;
        }
        if (!systemData.finish) {
            if (systemData.start) {
                systemData.playTime++;
                core.sendMessage(200);
                // Enemy turns and CPU players run only on the host. Other clients follow through
                // UDP commands.
                if (systemData.host) {
                    core.sendMessage(201);
                }
                if (systemData.timeCounter % 40 == 0) {
                    core.sendMessage(202);
                    core.sendMessage(203);
                }
            }
            if (systemData.timeCounter % 10 == 0) {
                core.sendMessage(204);
            }
        }
        // CPU games stop here, before messages 205 and 206.
        if (systemData.cpu) {
            return;
        }
        if (!systemData.start) {
            core.sendMessage(205);
        } else {
            core.sendMessage(206);
        }
    }

    // ＡＰ設定
    private void setPlayerAp(int player, long apTime) {
        // AP is the milliseconds since apTime, clamped to 0..apMax before the int cast. With apMax
        // 3000 and 1200 ms elapsed, ap is 1200. A clock that moves backwards gives 0.
        long diff = apTime - playerData[player].apTime;
        if (diff > playerData[player].apMax) {
            diff = playerData[player].apMax;
        } else if (diff < 0) {
            diff = 0;
        }
        playerData[player].ap = (int) diff;
        if (player == 0) {
            progressViewAuto.setProgress(playerData[0].ap, 0);
        }
    }

    // ＡＰ設定（敵）
    private void setEnemyAp(int enemy, long apTime) {
        long diff = apTime - enemyData[enemy].apTime;
        if (diff > enemyData[enemy].apMax) {
            diff = enemyData[enemy].apMax;
        } else if (diff < 0) {
            diff = 0;
        }
        enemyData[enemy].ap = (int) diff;
    }

    // 自動処理
    private void selfAction() {
        long apTime = System.currentTimeMillis();
        // AP refresh message 71 goes out only on every fifth playTime value.
        if (systemData.playTime % 5 == 0) {
            core.sendMessage(71, apTime);
        }
        if (playerData == null) {
            return;
        }
        if (!playerData[0].dead && !playerData[0].freezing && !playerData[0].animating) {
            if (systemData.autoMode) {
                // In auto mode the player charges until AP is full, then acts through message 209.
                if (playerData[0].ap != playerData[0].apMax) {
                    core.sendMessage(70, 0, apTime);
                } else {
                    // オート処理
                    core.sendMessage(209);
                }
            }
        }
    }

    // オート処理
    private void autoAction() {
        if (playerData == null) {
            return;
        }
        if (isUseAutoItem()) {
            playerData[0].resetAp();
        } else {
            cpuAction(0);
        }
        // The bar is cleared whether an item was used or cpuAction ran.
        progressViewAuto.setProgress(0, 0);
    }

    // オート（アイテム）
    private boolean isUseAutoItem() {
        if (!systemData.autoItem) {
            return false;
        }
        // Heal items are tried before the others, so at most one item is used per turn.
        if (isUseCpuHealItem()) {
            return true;
        }
        if (isUseCpuEtcItem()) {
            return true;
        }
        return false;
    }

    // ホスト処理
    private void hostAction() {
        if (playerData == null || enemyData == null) {
            return;
        }
        long apTime = System.currentTimeMillis();
        // 敵
        for (int enemy = 0; enemy < 3; enemy++) {
            if (!enemyData[enemy].dead && !enemyData[enemy].freezing) {
                if (enemyData[enemy].ap != enemyData[enemy].apMax) {
                    core.sendMessage(72, enemy, apTime);
                } else {
                    core.sendMessage(207, enemy);
                }
            }
        }
        // ＣＰＵ処理（プレイヤー）
        for (int i = 1; i < 4; i++) {
            if (!playerData[i].cpu || playerData[i].dead || playerData[i].freezing) {
                continue;
            }
            if (playerData[i].ap != playerData[i].apMax) {
                core.sendMessage(70, i, apTime);
            } else {
                core.sendMessage(208, i);
            }
        }
    }

    // ループ処理
    private void loopImage() {
        if (playerData == null || enemyData == null) {
            return;
        }
        if (systemData == null || !systemData.loadImageEnemy) {
            return;
        }
        for (int enemy = 0; enemy < 3; enemy++) {
            if (enemyData[enemy].attacking || enemyData[enemy].moving || enemyData[enemy].shaking
                    || enemyData[enemy].freezing || enemyData[enemy].dead) {
                continue;
            }
            // Idle units switch frames every 10 ticks. Units that are busy, frozen or dead are
            // skipped so their current frame is not overwritten.
            int image = systemData.timeCounter / 10 % 2 == 0 ? 5 : 8;
            enemyData[enemy].setImage(image);
        }
        for (int i = 0; i < 4; i++) {
            if (playerData[i].animating || playerData[i].freezing || playerData[i].dead) {
                continue;
            }
            int image = systemData.timeCounter / 10 % 2 == 0 ? 0 : 1;
            playerData[i].setImage(image);
        }
    }

    // 接続チェック
    private void checkConnect() {
        long apTime = System.currentTimeMillis();
        // ＣＰＵ以外
        for (int i = 1; i < 4; i++) {
            if (!playerData[i].cpu) {
                if (puzzleUdp.playerData[i].connect) {
                    // タイムアウト
                    if (apTime - puzzleUdp.playerData[i].time > 30000) {
                        connectError(i);
                    }
                }
            }
        }
    }

    // 炎・毒チェック
    private void checkPoison() {
        if (systemData.fire && !systemData.autoMode) {
            showPlayerDamageFire();
        }
        for (int enemy = 0; enemy < 3; enemy++) {
            if (enemyData[enemy].poison != 0) {
                showEnemyDamagePoison(enemy);
            }
        }
    }

    @Override
    // 接続エラー
    public void connectError(int player) {
        puzzleUdp.playerData[player].connect = false;
        // All receive flags are forced true so later sync phases do not wait for the lost player.
        puzzleUdp.playerData[player].recvReady = true;
        puzzleUdp.playerData[player].recvStart = true;
        puzzleUdp.playerData[player].recvFinish = true;
        if (puzzleUdp.getRecvStart(player)) {
            // During play the player is knocked out as a normal hit equal to their HP, after
            // reraise is cleared. Before the start they are marked dead directly.
            setPlayerReraise(player, 0);
            setUseItemVisible(player, 0, 5, false);
            showPlayerDamage(player, playerData[player].hp);
        } else {
            playerData[player].dead = true;
            playerData[player].hp = 0;
            puzzleUdp.playerData[player].hp = 0;
            progressViewPlayer[player].setProgress(playerData[player].hp);
            showPlayerDead(player);
            removeIndex(player);
        }
        showPlayerError(player);
        if (!systemData.host) {
            // A non-host picks a new host only when the lost player was the host.
            if (systemData.hostId != playerData[player].userId) {
                return;
            }
            setHostId();
            setHostLabel();
        }
    }

    // 敵行動
    private void enemyAction(int enemy) {
        enemyData[enemy].ap = 0;
        enemyData[enemy].apTime = System.currentTimeMillis();
        // pattern must not be empty. With length 0 the index is 0 and the array access throws.
        int rand = (int) (Math.random() * enemyData[enemy].pattern.length);
        int attack = enemyData[enemy].pattern[rand];
        // cpu: コマンド送信、effect: 攻撃演出
        boolean cpu;
        boolean effect;
        switch (attack) {
            case 1:
            case 21:
                cpu = false;
                effect = true;
                break;
            case 2:
            case 14:
            case 16:
            case 20:
            case 22:
            case 23:
            case 24:
                cpu = true;
                effect = true;
                break;
            case 3:
                // This checks enemy 0 and heals enemy 0 whichever enemy acted. Healing needs
                // potions and HP at or below half: with hpMax 1000, hp 500 heals and hp 501 falls
                // back to a single attack.
                if (enemyData[0].hp > enemyData[0].hpMax * 0.5 || enemyData[0].potion == 0) {
                    attack = 1;
                }
                cpu = true;
                effect = false;
                break;
            case 4:
                if (enemyData[enemy].shield) {
                    attack = 1;
                }
                cpu = true;
                effect = false;
                break;
            case 5:
                if (enemyData[enemy].barrier) {
                    attack = 1;
                }
                cpu = true;
                effect = false;
                break;
            case 6:
            case 9:
            case 17:
                if (systemData.autoMode) {
                    attack = 1;
                }
                cpu = true;
                effect = true;
                break;
            case 7:
                if (systemData.darkness) {
                    attack = 1;
                }
                cpu = true;
                effect = true;
                break;
            case 8:
            case 11:
            case 12:
            case 13:
            case 15:
            case 19:
                cpu = false;
                effect = false;
                break;
            case 10:
                if (systemData.fog) {
                    attack = 1;
                }
                cpu = true;
                effect = true;
                break;
            case 18:
                if (systemData.sword) {
                    attack = 1;
                }
                cpu = false;
                effect = true;
                break;
            // Unknown pattern values become a single attack.
            default:
                attack = 1;
                cpu = true;
                effect = true;
                break;
        }
        // A single attack is never sent as a command and never plays the intimidation effect. This
        // also covers attacks that fell back to 1 because their effect was already active.
        if (attack == 1) {
            cpu = false;
            effect = true;
        }
        if (cpu) {
            puzzleUdp.setEnemyCommand(enemy, String.valueOf(attack));
        }
        if (attack != 1) {
            if (effect) {
                showEnemyAttack(enemy);
            }
        }
        showEnemyAttackText(enemy, attack);
        switch (attack) {
            case 1:
                enemyAttackSingle(enemy);
                break;
            case 2:
                enemyAttackDouble(enemy);
                break;
            case 3:
                showEnemyHeal(0);
                break;
            case 4:
                showEnemyShield(enemy);
                break;
            case 5:
                showEnemyBarrier(enemy);
                break;
            case 6:
                enemyAttackRandom(6);
                break;
            case 7:
                enemyAttackDarkness();
                break;
            case 8:
            case 12:
            case 15:
                enemyAttackAll(enemy, attack);
                break;
            case 9:
                enemyAttackRandom(7);
                break;
            case 10:
                enemyAttackFog();
                break;
            case 11:
            case 13:
            case 19:
                enemyAttackPosition(enemy, attack);
                break;
            case 14:
                enemyAttackBless();
                break;
            case 16:
                enemyAttackCharge(enemy);
                break;
            case 17:
                enemyAttackWater();
                break;
            case 18:
                enemyAttackSword(enemy);
                break;
            case 20:
                enemyAttackLaser();
                break;
            case 21:
                enemyAttackFireLine(enemy, null);
                break;
            case 22:
                enemyAttackBomb();
                break;
            case 23:
                enemyAttackLight(enemy);
                break;
            case 24:
                enemyAttackMagic(enemy);
                break;
            default:
                break;
        }
    }

    // 祈り
    private void enemyAttackBless() {
        for (int i = 0; i < 4; i++) {
            core.sendMessageDelayed(21, i, 0, Integer.valueOf(14), 1500);
        }
        showAnimationBless();
    }

    // スライムウォータ
    private void enemyAttackWater() {
        startSe("se104", 1.0f);
        for (int i = 0; i < 4; i++) {
            setBackgroundResource("imageViewEffectPlayer" + i, "effect_water");
            startAnimation("imageViewEffectPlayer" + i, true);
            if (!playerData[i].dead) {
                if (!playerData[i].animating) {
                    startAnimation("imageViewPlayer" + i, animationQuakePlayer[i]);
                }
            }
        }
        mainView.changeDropsHeartBreak();
        mainView.drawCanvas();
    }

    // 魔法攻撃
    private void enemyAttackMagic(int enemy) {
        for (int i = 0; i < 4; i++) {
            setBackgroundResource("imageViewEffectPlayer" + i, "effect_magic");
            startAnimation("imageViewEffectPlayer" + i, true);
            if (!playerData[i].dead) {
                if (!playerData[i].animating) {
                    startAnimation("imageViewPlayer" + i, animationQuakePlayer[i]);
                }
                if (systemData.host) {
                    // Magic calls showPlayerDamage directly, so unlike setPlayerDamage it allows
                    // no dodge roll. The damage runs on the host only; the effects run on every
                    // client.
                    showPlayerDamage(i, getPlayerDamage(i, enemy, 105));
                }
            }
        }
    }

    // 光線
    private void enemyAttackLight(int enemy) {
        startSe("tcb_se_fire", 1.0f);
        int sizePx = (int) (systemData.displayWidth * 0.1725);
        // Example at displayWidth 1080: sizePx is 186 and beams start at x 354. They travel to
        // 1080 − 213 = 867 over 2000 ms.
        float prevX = (int) (systemData.displayWidth * 0.5f - sizePx);
        float nowX = (systemData.displayWidth - (int) (sizePx * 1.15)) * 1.0f;
        float prevY = (int) ((systemData.battleHeight - sizePx) * 0.5f);
        int size = systemData.playerHeight;
        int top = systemData.startTop + (int) (sizePx * 0.15);
        for (int i = 0; i < 4; i++) {
            // Each row is 27% closer than playerHeight, so the beams converge toward the bottom
            // rows.
            float nowY = (top + size * i) - (int) (size * i * 0.27f);
            ImageView imageView = (ImageView) getView("imageViewLight" + i);
            if (imageView == null) {
                continue;
            }
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageView,
                    PropertyValuesHolder.ofFloat("translationX", prevX, nowX),
                    PropertyValuesHolder.ofFloat("translationY", prevY, nowY),
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.0f),
                    PropertyValuesHolder.ofFloat("alpha", 1.0f, 1.0f));
            animator.setDuration(2000);
            animator.addListener(getLightListener(enemy, i));
            animator.start();
        }
    }

    // 光線リスナー
    private Animator.AnimatorListener getLightListener(final int enemy, final int player) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so a cancelled beam still
                // reaches the hit check.
                enemyAttackLightFinish(enemy, player);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    // 光線終了
    private void enemyAttackLightFinish(int enemy, int player) {
        ImageView imageView = (ImageView) getView("imageViewLight" + player);
        if (imageView == null) {
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageView,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 3.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 3.5f),
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f));
        animator.setDuration(300);
        animator.start();
        // The burst always plays. Damage applies only if the attacking enemy is alive, the player
        // is alive and in position 1, and this client is the host.
        if (enemyData[enemy].hp == 0 || playerData[player].dead) {
            return;
        }
        if (playerData[player].position != 1) {
            return;
        }
        if (systemData.host) {
            showPlayerDamage(player, getPlayerDamage(player, enemy, 109));
        }
    }

    // けん
    private void enemyAttackSword(int enemy) {
        int position = (int) (Math.random() * 2);
        // The random column goes in the command so every client places the sword in the same
        // column.
        puzzleUdp.setEnemyCommand(enemy, "18=" + position);
        setEnemySword(0, position);
    }

    // けん（0: 出現、それ以外: 退場）
    private void setEnemySword(int attack, int position) {
        ImageView imageView = (ImageView) getView("imageViewSword");
        if (imageView == null || systemData == null || systemData.finish) {
            return;
        }
        if (enemyData[0].hp == 0) {
            return;
        }
        startSe("se87", 1.0f);
        // Position 0 places the sword two player sizes from the right edge, position 1 one size.
        int startX = systemData.displayWidth - systemData.playerSize * (2 - position);
        int startY;
        int nowY;
        if (attack == 0) {
            // sword stays true while the sword is on screen, which makes enemyAction turn a
            // further attack 18 into a single attack. Exit message 52 follows after 12 s.
            systemData.sword = true;
            startY = systemData.battleHeight;
            nowY = systemData.playerSize * -3;
            core.sendMessageDelayed(52, 1, position, 12000);
        } else {
            systemData.sword = false;
            startY = systemData.playerSize * -3;
            nowY = systemData.battleHeight;
            if (systemData.host) {
                // Damage is queued for when the 1000 ms exit animation ends, host only.
                core.sendMessageDelayed(53, position, 1000);
            }
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageView,
                PropertyValuesHolder.ofFloat("translationX", startX, startX),
                PropertyValuesHolder.ofFloat("translationY", startY, nowY),
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 1.0f));
        animator.setDuration(1000);
        animator.start();
    }

    // けんダメージ
    private void setPlayerDamageSword(int position) {
        for (int i = 0; i < 4; i++) {
            // Only enemy 0's HP decides the sword hit, and its str is used for the damage.
            if (enemyData[0].hp == 0) {
                continue;
            }
            if (playerData[i].dead) {
                continue;
            }
            if (playerData[i].position != position) {
                continue;
            }
            showPlayerDamage(i, getPlayerDamage(i, 0, 108));
        }
    }

    // チャージ
    private void enemyAttackCharge(int enemy) {
        // 移動
        showEnemyMove(enemy, 0);
        core.sendMessageDelayed(49, enemy, 200);
    }

    // シールド解除
    private void hidePlayerShield(int enemy) {
        for (int i = 0; i < 4; i++) {
            if (!playerData[i].dead) {
                if (!playerData[i].animating) {
                    startAnimation("imageViewPlayer" + i, animationQuakePlayer[i]);
                }
                if (systemData.host) {
                    setPlayerShield(i, 0);
                    // On the host the shield is cleared first, so type 104 is computed without the
                    // shield reduction. It still gets a dodge roll.
                    setPlayerDamage(i, enemy, 104);
                }
            }
        }
    }

    // ダメージ
    private void setPlayerDamage(int player, int enemy, int type) {
        if (playerData[player].dead) {
            return;
        }
        int rand = ((int) (Math.random() * 101));
        int darkness = enemyData[0].darkness != 0 ? (enemyData[0].darkness == 1 ? 15 : 45) : 0;
        // rand takes 101 values, 0 to 100. With playerFend 20 and darkness 2 the threshold is 75,
        // so the dodge chance is 75/101. Command "8" makes the other clients show the same dodge.
        if (rand < systemData.playerFend + 10 + darkness) {
            puzzleUdp.setPlayerCommand(player, "8");
            showPlayerFend(player);
            return;
        }
        showPlayerDamage(player, getPlayerDamage(player, enemy, type));
    }

    // ダメージ計算
    private int getPlayerDamage(int player, int enemy, int type) {
        if (type == 17) {
            return 0;
        }
        int position = playerData[player].position;
        // Position 0 takes 1.2× damage and any other position 0.8×.
        float positionDamage = (position == 0 ? 1.2f : 0.8f);
        float shieldDamage = 1.0f;
        if (playerData[player].shield > 0) {
            shieldDamage = playerData[player].shield == 1 ? 0.7f : 0.5f;
            // Each hit uses up one shield level, even when type 24 then returns 0. So a level-1
            // shield fully blocks one magic hit and is then gone.
            setPlayerShield(player, playerData[player].shield - 1);
            if (type == 24) {
                return 0;
            }
        }
        float attackDamage = 1.0f;
        if (enemyData[enemy].damageDown != 0) {
            attackDamage = enemyData[enemy].damageDown == 1 ? 0.8f : 0.4f;
        }
        // 倍率
        float attackRate = 0.8f;
        switch (type) {
            case 2:
            case 21:
            case 24:
                attackRate = 0.6f;
                break;
            case 16:
                attackRate = 0.4f;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
                attackRate = 0.8f;
                break;
            default:
                attackRate = 1;
                break;
        }
        // Worked example: a str roll of 100 on position 0 with no shield, no damageDown and
        // default type gives 100 × 1.2 = 120. With damageMax 200 this stays 120, and then 120 ×
        // 0.9 gives 108.
        int damage = (int) (getRandParam(enemyData[enemy].str) * positionDamage
                * shieldDamage * attackDamage * attackRate);
        // ダメージ
        if (damage > playerData[player].damageMax) {
            damage = playerData[player].damageMax;
        } else if (damage < playerData[player].damageMin) {
            damage = playerData[player].damageMin;
        }

        // The 0.9 cut comes after the clamp, so the result can fall below damageMin. With
        // damageMin 10, a clamped 10 becomes 9. The floor of 2 applies last.
        damage = (int) (damage * 0.9f);

        if (damage < 2) {
            damage = 2;
        }
        return damage;
    }

    // ダメージ終了
    private void playerDamageEnd() {
        // Enemy 0 returns to its idle frame only once no player is still animating.
        if (!playerData[0].animating && !playerData[1].animating
                && !playerData[2].animating && !playerData[3].animating) {
            enemyData[0].setImage(5);
        }
    }

    // 威嚇
    private void showEnemyAttack(int enemy) {
        // attacking keeps loopImage from replacing frame 2 and the frame 5 set 400 ms later.
        enemyData[enemy].attacking = true;
        core.sendMessage(22, enemy, 2);
        core.sendMessageDelayed(22, enemy, 5, 400);
        core.sendMessageDelayed(24, enemy, 400);
    }

    // 移動
    private void showEnemyMove(int enemy, int position) {
        // moving keeps loopImage off the enemy until the delayed messages finish the move.
        enemyData[enemy].moving = true;
        core.sendMessage(19, enemy, position);
        core.sendMessageDelayed(20, enemy, position, 600);
        core.sendMessageDelayed(50, enemy, 800);
    }

    // 回復
    private void showEnemyHeal(int enemy) {
        startSe("se54", 1.0f);
        if (systemData.host) {
            // Adds 15% of hpMax, for example +150 for hpMax 1000, with no cap here. Only the host
            // changes hp and copies it to puzzleUdp. The potion count drops on every client.
            int maxHp = (int) (enemyData[enemy].hpMax * 0.15f);
            enemyData[enemy].hp += maxHp;
            puzzleUdp.enemyData[enemy].hp = enemyData[enemy].hp;
            updateEnemyHp(enemy, 0);
        }
        enemyData[enemy].potion--;
    }
}
