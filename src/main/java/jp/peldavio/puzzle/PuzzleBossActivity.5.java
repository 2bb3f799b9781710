package jp.peldavio.puzzle;
import android.animation.ObjectAnimator;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;

import jp.peldavio.common.Core2;
import jp.peldavio.online.BattleActivity;
import jp.peldavio.online.BattleResult;
import jp.peldavio.online.CustomProgressImage;
import jp.peldavio.online.CustomProgressView;

public class PuzzleBossActivity extends BattleActivity implements
                                   Core2.CoreInterface,
                                   BattleResult.ResultInterface,
                                   PuzzleUdp.UdpInterface,
                                   PuzzleInterface
{
  //////////////////////////////////////////////////////////////////////////////////////////////////
  // 変数
  //////////////////////////////////////////////////////////////////////////////////////////////////
  // オブジェクト
  private Core2                  core;                 // ループ
  private PuzzleUdp              puzzleUdp;            // マルチプレイ用
  private PuzzleMvp              puzzleMvp;            // 最強プレイヤー
  private PuzzleItem             puzzleItem;           // アイテム
  private PuzzleSystemData       systemData;           // システムデータ
  private PuzzleMainView         mainView;             // メイン画面
  private CustomProgressView[]   progressViewPlayer     // プレイヤーのHPバー
          = new CustomProgressView[4];
  private CustomProgressView[]   progressViewEnemyEtc   // ボスのHPバー以外のHPバー
          = new CustomProgressView[3];
  private CustomProgressImage    progressViewEnemy;     // メインボスのHPバー
  private AnimationDrawable[]    animationDrawable      // アニメーション: 1:全体, 2:背景アニメ, 3:前景アニメ, 4:アイテム, 5:凍結, 6:祈り
          = new AnimationDrawable[7];
  private AnimationSet           animationQuakeEnemy;   // アニメーション: ボス揺れる
  private AnimationSet[]         animationQuakePlayer   // アニメーション: プレイヤー揺れる
          = new AnimationSet[4];
  private AnimationSet[]         animationFendPlayer    // アニメーション: プレイヤー防御
          = new AnimationSet[4];
  private ObjectAnimator[][]     animatorEnemy          // アニメーター: ボス, 0:被弾, 2:防御
          = new ObjectAnimator[3][4];
  private ObjectAnimator[]       animatorDamagePlayer   // アニメーター: プレイヤーダメージ
          = new ObjectAnimator[4];
  private ObjectAnimator[][]     animatorDamageEnemy    // アニメーター: ボスダメージ
          = new ObjectAnimator[3][4];
  private ObjectAnimator[][][]   animatorAttackPlayer   // アニメーター: プレイヤー攻撃 [プレイヤー][ボス][0:開始, 1:終了]
          = new ObjectAnimator[4][3][2];
  // データ
  private PuzzlePlayerData[]     playerData             // プレイヤーデータ
          = new PuzzlePlayerData[4];
  private PuzzleBossEnemyData[]  enemyData              // ボスデータ
          = new PuzzleBossEnemyData[3];

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // 画面
  //////////////////////////////////////////////////////////////////////////////////////////////////
  // ボスダメージ表示
  private void showEnemyDamage(int enemyIndex, int playerIndex) {
    try {
      int damage;
      // Only the host changes enemy HP; other clients only show the effect.
      if (systemData.host) {
        setEnemyDamage(enemyIndex, playerIndex);
      }
      // 連打ダメージ or 防御 or 通常ダメージ
      if (playerIndex == 5) {
        // 連打ダメージ
        String damageText = String.valueOf(systemData.attack);
        setText("textViewChainEnemy" + enemyIndex, damageText);
        startAnimationAlpha("textViewChainEnemy" + enemyIndex, 1, 0, 1500, 0);
      } else if (playerData[playerIndex].attack == 0) {
        // 防御された
        startSe("se87", 1);
        animatorEnemy[enemyIndex][2].start();
      } else {
        // 通常ダメージ
        damage     = playerData[playerIndex].attack;
        String damageText = String.valueOf(damage);
        startSeAfter(playerData[playerIndex].attackSe, 1);
        animatorEnemy[enemyIndex][0].start();
        // Damage points and the last attacker stop counting once the battle has finished, though
        // the damage is still shown.
        if (!systemData.finish) {
          playerData[playerIndex].damagePoint += damage;
          systemData.latest = playerIndex;
        }
        setText("textViewDamageEnemy" + enemyIndex + "_" + playerIndex, damageText);
        animatorDamageEnemy[enemyIndex][playerIndex].start();
      }
    }
    catch (RuntimeException e) {
      e.printStackTrace();
    }
  }
  // 猛毒ダメージ表示
  private void showEnemyDamagePoison(int enemyIndex) {
    try {
      if (!systemData.finish && !enemyData[enemyIndex].dead) {
        // Poison level 1 takes 0.75% of max HP per tick, any other level 2.25%; with hpMax 100000
        // that is 750 or 2250.
        float rate = (enemyData[enemyIndex].poison == 1 ? 0.0075f : 0.0225f);
        int damage = (int)(enemyData[enemyIndex].hpMax * rate);
        if (systemData.host) {
          // The host stores the amount in systemData.poison before applying it as attacker index
          // 4, the poison slot.
          systemData.poison = damage;
          setEnemyDamage(enemyIndex, 4);
        }
        startSe("se104", 1);
        setText("textViewPoisonEnemy" + enemyIndex, String.valueOf(damage));
        startAnimationAlpha("textViewPoisonEnemy" + enemyIndex, 1, 0, 1500, 0);
      }
    }
    catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  // プレイヤーダメージ(炎)
  private void showPlayerDamageFire() {
    try {
      if (!systemData.finish && !playerData[0].dead) {
        // 炎のドロップ数とHP最大値から、プレイヤーのダメージを求める
        int countFire   = mainView.getDropsCount(7);
        if (countFire != 0) {
          // One percent of max HP per fire drop: hpMax 2000 with 3 fire drops gives 60.
          int damage      = (int)(playerData[0].hpMax * 0.01f * countFire);
          if (systemData.host) {
            showPlayerDamage(0, damage);
          } else {
            // A non-host client sends the damage to the host as command 11 instead of applying it.
            puzzleUdp.setPlayerCommand(0, "11=" + damage);
          }
        }
      }
    }
    catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  // ボスHPバー更新
  private void updateEnemyHp(int enemyIndex, int playerIndex) {
    if (enemyIndex == 0) {
      progressViewEnemy.setProgress(enemyData[0].hp);
    } else {
      progressViewEnemyEtc[enemyIndex].setProgress(enemyData[enemyIndex].hp);
    }
    setText("textViewHpEnemy" + enemyIndex, String.valueOf(enemyData[enemyIndex].hp));
    setEnemyPinch(enemyIndex);
    if (enemyData[enemyIndex].hp == 0) {
      setEnemyDestroy(enemyIndex, playerIndex);
    }
  }

  // ボス死亡
  private void setEnemyDestroy(int enemyIndex, int playerIndex) {
    enemyData[enemyIndex].dead = true;
    enemyDestroy(enemyIndex);
    if (    enemyData[0].dead
            && enemyData[1].dead
            && enemyData[2].dead ) {
      // 全ボス死亡 → クリア処理
      if (systemData.host) {
        // MVP計算
        setMvp();
        // プレイヤーID設定
        if (playerIndex == 4) {
          // 猛毒ダメージ
          puzzleMvp.fiId = "1";
        } else if (playerIndex == 5) {
          // 連打ダメージ
          puzzleMvp.fiId = getSpecialFiid();
        } else {
          // 通常ダメージ
          puzzleMvp.fiId = String.valueOf(playerData[playerIndex].userId);
        }
        // 成功メッセージ設定
        puzzleUdp.setSystemCommand(1, getFinishCommand());
        puzzleUdp.setSystemCommand(2, getFinishCommand());
        // クリア処理
        core.sendMessage(105, 1);
      } else {
        // A non-host client starts the clear screen only after 5 seconds instead of at once.
        core.sendMessageDelayed(105, 1, 5000);
      }
    } else {
      if (enemyIndex == playerData[0].targetEnemy) {
        // When our target dies, the living enemy with the highest index becomes the new target.
        for (int i = 2; i >= 0; i--) {
          if (!enemyData[i].dead) {
            switchTargetEnemy(i);
            break;
          }
        }
      }
    }
  }

  // ボス瀕死設定
  private void setEnemyPinch(int enemyIndex) {
    // Pinch starts strictly below 30% of max HP: hpMax 1000 gives pinch at 299 and below.
    int hpPinch = (int)(enemyData[enemyIndex].hpMax * 0.3f);
    boolean pinch = (enemyData[enemyIndex].hp < hpPinch);
    // The bar images are only swapped when pinch state changes, not on every HP update.
    if (enemyData[enemyIndex].pinch != pinch) {
      enemyData[enemyIndex].pinch = pinch;
      if (enemyIndex == 0) {
        // メインボスHPバー
        String flg = pinch ? "r" : "";
        for (int i = 0; i < 3; i++) {
          String s    = "l";
          String side = "Left";
          switch (i) {
            case 0: s = "l"; side = "Left";   break;
            case 1: s = "m"; side = "Center"; break;
            case 2: s = "r"; side = "Right";  break;
          }
          setImageResource("imageViewBossHpMain" + side,
              "online_hp" + flg + "_" + s);
        }
      } else {
        // 各ボスHPバー
        int colorId = pinch
            ? getId("custom_progress1", "drawable")
            : getId("custom_progress6", "drawable");
        progressViewEnemyEtc[enemyIndex].setColor(colorId);
      }
    }
  }

  // 全体ダメージ表示
  private void showAnimationDamageAll(int enemyIndex) {
    if (systemData.finish) { return; }
    // AnimationDrawable.start() does nothing while the animation runs, so a running one is stopped
    // first to replay it from the first frame; a stopped one only needs its view made visible.
    if (animationDrawable[1].isRunning()) {
      animationDrawable[1].stop();
    } else {
      setVisibility("imageViewEffectDamageAll", View.VISIBLE);
    }
    animationDrawable[1].start();
    showEnemyAttack(enemyIndex);
  }

  // 凍結ダメージ表示
  private void showAnimationFreeze(int enemyIndex) {
    if (systemData.finish) { return; }
    if (animationDrawable[5].isRunning()) {
      animationDrawable[5].stop();
    } else {
      setVisibility("imageViewEffectFreeze", View.VISIBLE);
    }
    animationDrawable[5].start();
    startSe("se16", 1); // 氷攻撃
    showEnemyAttack(enemyIndex);
  }

  // 祈りアニメーション表示
  private void showAnimationBless() {
    if (systemData.finish) { return; }
    if (animationDrawable[6].isRunning()) {
      animationDrawable[6].stop();
    } else {
      // The 1 ms rotation with fillAfter sets the bless image at 270 degrees right away; it is
      // only applied when the animation is not already running.
      RotateAnimation anime = new RotateAnimation(
          0, 270, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      anime.setFillAfter(true);
      anime.setDuration(1);
      startAnimation("imageViewEffectBless", anime);
    }
    animationDrawable[6].start();
    startSe("tcb_se_fire", 1);
  }

  // 連打開始演出表示
  private void showAnimationComboChain(final String message) {
    setVisibility("imageViewEffectBg", View.VISIBLE);
    setVisibility("imageViewEffectFront", View.VISIBLE);
    setAlpha("imageViewEffectBg", 1);
    setAlpha("imageViewEffectFront", 1);
    animationDrawable[2].start();
    animationDrawable[3].start();
    core.sendMessageDelayed(29, 1000);
    core.sendMessageDelayed(28, 1500);
    core.sendMessage(35, message);
    startSe("se109", 1);
  }

  // 連打開始演出非表示
  private void hideAnimationComboChain() {
    if (animationDrawable[2].isRunning()) {
      animationDrawable[2].stop();
    }
    if (animationDrawable[3].isRunning()) {
      animationDrawable[3].stop();
    }
    setVisibility("imageViewEffectBg", View.INVISIBLE);
    setVisibility("imageViewEffectFront", View.INVISIBLE);
  }

  // アイテム使用演出表示
  private void showAnimationItem() {
    setVisibility("imageViewEffectItemBg", View.VISIBLE);
    animationDrawable[4].start();
    core.sendMessageDelayed(40, 1000);
  }

  // アイテム発動非表示
  private void hideAnimationItem() {
    if (animationDrawable[4].isRunning()) {
      animationDrawable[4].stop();
    }
    setVisibility("imageViewEffectItemBg", View.INVISIBLE);
  }

  // プレイヤー死亡
  private void showPlayerDead(int playerIndex) {
    RotateAnimation anime = new RotateAnimation(
        0, 90, Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.7f);
    anime.setFillAfter(true);
    anime.setDuration(100);
    startAnimation("imageViewPlayer" + playerIndex, anime);
  }

  // プレイヤー復活
  private void resetPlayerDead(int playerIndex) {
    if (!playerData[playerIndex].dead) { return; }
    playerData[playerIndex].dead = false;
    systemData.indexes1.add(playerIndex);
    RotateAnimation anime = new RotateAnimation(
        90, 0, Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.7f);
    anime.setFillAfter(true);
    anime.setDuration(100);
    startAnimation("imageViewPlayer" + playerIndex, anime);
    if (playerIndex == 0) {
      if (systemData.showCountDown) {
        hideContinue();
      } else {
        hideAdvice();
      }
      setVisibility("imageViewEndButton", View.GONE);
      mainView.setLock(false);
      mainView.setFinish(false);
      mainView.initDrops();
      mainView.drawCanvas();
    }
    // With two or more living players in indexes1 the combination is turned back on; only the host
    // sends message 14.
    if (systemData.indexes1.size() >= 2) {
      systemData.combination = true;
      if (systemData.host) {
        core.sendMessage(14);
      }
    }
  }

  // 復活アイテムの表示
  private void showAdvice() {
    systemData.showAdvice = true;
    int res = getResurrection();
    switch (res) {
      case 1:
      case 2:
        setImageResource("imageViewAdvice1", res == 1 ? "item0_2w" : "item0_2s");
        setVisibility("imageViewAdvice1", View.VISIBLE);
        setVisibility("imageViewAdvice2_1", View.GONE);
        setVisibility("imageViewAdvice2_2", View.GONE);
        setVisibility("linearLayoutAdviceButton", View.VISIBLE);
        setVisibility("textViewAdvice2", View.VISIBLE);
        break;
      case 3:
        setVisibility("imageViewAdvice1", View.GONE);
        setVisibility("imageViewAdvice2_1", View.VISIBLE);
        setVisibility("imageViewAdvice2_2", View.VISIBLE);
        setVisibility("linearLayoutAdviceButton", View.VISIBLE);
        setVisibility("textViewAdvice2", View.VISIBLE);
        break;
      // Any total other than 1 to 3, including 0, hides the use buttons.
      default:
        setVisibility("linearLayoutAdviceButton", View.GONE);
        setVisibility("textViewAdvice2", View.GONE);
        break;
    }
    startAnimationAlpha("linearLayoutAdvice", 0, 1, 700, 0);
    changeAdvice(1);
  }

  // アドバイス非表示
  private void hideAdvice() {
    if (!systemData.showAdvice) { return; }
    systemData.showAdvice = false;
    startAnimationAlpha("linearLayoutAdvice", 1, 0, 700, 0);
  }

  // アドバイス切替
  private void changeAdvice(int index) {
    if (!systemData.showAdvice) { return; }
    setText("textViewAdvice1", getString("battle_advice" + index));
    int i = index + 1;
    // Advice text cycles 1 to 5 every 4 seconds, 5 wrapping back to 1, and stops once showAdvice
    // is cleared.
    if (i >= 6) { i = 1; }
    core.sendMessageDelayed(104, i, 4000);
  }

  // 復活アイテム使用
  public void onClickUseResurrection(View view) {
    if (view == null) { return; }
    hideAdvice();
    // If the view matches none of the three icons, action stays 0.
    int action   = 0;
    int viewId   = view.getId();
    int id1      = getId("imageViewAdvice1",   "id");
    int id2_1    = getId("imageViewAdvice2_1", "id");
    int id2_2    = getId("imageViewAdvice2_2", "id");
    if        (viewId == id1)   {
      int itemId = (getResurrection() == 1 ? 5 : 6);
      action     = getButtonIndex(itemId);
    } else if (viewId == id2_1) {
      action     = getButtonIndex(5);
    } else if (viewId == id2_2) {
      action     = getButtonIndex(6);
    }
    core.sendMessage(300, action);
  }

  // 復活アイテム所持数を取得
  private int getResurrection() {
    // Each item 5 counts 1 and each item 6 counts 2 over the five item slots, so one of each gives
    // 3.
    int res = 0;
    for (int i=0; i<5; i++) {
      int itemId = puzzleItem.itemCodeToId(playerData[0].itemCodes[i]);
      if        (itemId == 5) {
        res   += 1;
      } else if (itemId == 6) {
        res   += 2;
      }
    }
    return res;
  }

  // アイテムIDからアクションインデックスを取得
  private int getButtonIndex(int itemId) {
    int index = 0;
    for (int i=0; i<5; i++) {
      if (puzzleItem.itemCodeToId(playerData[0].itemCodes[i]) == itemId) {
        index = i;
        break;
      }
    }
    // Returns slot 0 when no slot holds the item.
    return index;
  }

  // プレイヤー瀕死設定
  private void setProgressViewColor(int playerIndex) {
    // Same 30% rule as the bosses: hpMax 500 turns the bar to the pinch color below 150.
    int hpPinch = (int)(playerData[playerIndex].hpMax * 0.3f);
    boolean pinch = (playerData[playerIndex].hp < hpPinch);
    if (playerData[playerIndex].pinch != pinch) {
      playerData[playerIndex].pinch = pinch;
      int colorId = pinch
          ? getId("custom_progress1", "drawable")
          : getId("custom_progress6", "drawable");
      progressViewPlayer[playerIndex].setColor(colorId);
    }
  }

  // プレイヤーダメージ表示
  private void showPlayerDamage(int playerIndex, int damage) {
    if (playerData[playerIndex].dead) { return; }
    // HP更新
    playerData[playerIndex].hp = damage > playerData[playerIndex].hp
        ? 0
        : playerData[playerIndex].hp - damage;
    if (playerData[playerIndex].hp == 0) {
      // 蘇生判定
      if (systemData.host) {
        if (playerData[playerIndex].reraise == 1
            || playerData[playerIndex].reraise == 2) {
          int res = playerData[playerIndex].reraise == 1
              ? (int)(Math.random()*2)
              : 1;
          if (res != 0) {
            // プレイヤー復活処理
            setPlayerReraise(playerIndex, playerData[playerIndex].reraise+2);
            playerHealItem(playerIndex,
                playerData[playerIndex].reraise != 4 ? 0.5f : 1);
            // A revived player leaves here, so the death handling, the HP sync to puzzleUdp and
            // the hit animation below are all skipped.
            return;
          } else {
            // プレイヤー復活失敗処理
            setPlayerReraise(playerIndex, -1);
          }
        } else {
          setPlayerReraise(playerIndex, 0);
        }
      }
      // プレイヤーデータ更新
      playerData[playerIndex].dead = true;
      playerData[playerIndex].combo = 0;
      playerData[playerIndex].comboChain = 0;
      // プレイヤー復活用インデックス更新
      removeIndex(playerIndex);
      // アイテム打ち消し
      useItemBreak(playerIndex, 0);
      // プレイヤー死亡発動処理
      if (!playerData[playerIndex].animating) {
        // The death animation waits 450 ms and is skipped while the player is mid-attack.
        core.sendMessageDelayed(13, playerIndex, 450);
      }
      // バリア解除
      if (playerData[playerIndex].shield > 0) {
        setPlayerShield(playerIndex, 0);
      }
      // 表示制御
      if (playerIndex != 0
          && playerIndex == playerData[0].targetPlayer
          || playerIndex == 0
          && playerIndex != playerData[0].targetPlayer) {
        hideTargetImages();
        playerData[0].targetPlayer = 0;
      }
      // 連携解除
      if (systemData.combination) {
        // The combination ends when only one living player remains.
        if (systemData.indexes1.size() == 1) {
          systemData.combination = false;
        }
        resetComboChain();
        setText("textViewChain", "");
      }
      // 自プレイヤー死亡
      if (playerIndex == 0) {
        // 操作不能化
        hidePlayerDarkness();
        mainView.setLock(true);
        mainView.setFinish(true);
        mainView.drawCanvas();
        showItemView(false);
        systemData.fire = false;
        if (systemData.autoMode) {
          onClickSwitchAutoMode(null);
        }
      }
      // All four players down ends the battle as a loss (message 105, value 2) after 500 ms.
      if (    playerData[0].dead
              && playerData[1].dead
              && playerData[2].dead
              && playerData[3].dead) {
        // 全滅
        core.sendMessageDelayed(105, 2, 500);
      } else {
        // 復活アイテム表示
        if (playerIndex == 0) {
          showAdvice();
        }
      }
    }
    // The updated HP is copied into the UDP player data after every hit that is not a revival.
    puzzleUdp.playerData[playerIndex].hp = playerData[playerIndex].hp;
    if (!playerData[playerIndex].animating) {
      startAnimation("imageViewPlayer" + playerIndex, animationQuakePlayer[playerIndex]);
    }
    startSe("pzb_player_damage", 1);
    updatePlayerHp(playerIndex, damage, 0);
  }

  // プレイヤー復活用インデックス更新
  private void removeIndex(int playerIndex) {
    int size = systemData.indexes1.size();
    for (int i=0; i<size; i++) {
      if (playerIndex == systemData.indexes1.get(i).intValue()) {
        // List.remove(int) removes by position, not by value, so the loop finds where the Integer
        // sits and removes that slot; only the first match is removed.
        systemData.indexes1.remove(i);
        break;
      }
    }
  }

  // プレイヤー回復表示
  private void showPlayerHeal(int playerIndex, int heal) {
    if (playerData[playerIndex].dead) { return; }
    // Heal is capped at max HP: hp 900, heal 200, hpMax 1000 gives 1000.
    playerData[playerIndex].hp =
        Math.min(playerData[playerIndex].hp + heal, playerData[playerIndex].hpMax);
    puzzleUdp.playerData[playerIndex].hp = playerData[playerIndex].hp;
    updatePlayerHp(playerIndex, 0, heal);
  }

  // プレイヤーHP更新
  private void updatePlayerHp(int playerIndex, int damage, int heal) {
    String value;
    int    color;                  // ダメージ 0xFFFF3333, 回復 0xFF00FF99
    // A damage of 0 shows the heal value in green, so a 0 heal shows "0".
    if (damage > 0) {
      value = String.valueOf(damage);
      color = 0xFFFF3333;
    } else {
      value = String.valueOf(heal);
      color = 0xFF00FF99;
    }
    progressViewPlayer[playerIndex].setProgress(playerData[playerIndex].hp);
    setProgressViewColor(playerIndex);
    setText("textViewHpPlayer" + playerIndex, String.valueOf(playerData[playerIndex].hp));
    setText("textViewDamagePlayer" + playerIndex, value, color, 15);
    animatorDamagePlayer[playerIndex].start();
  }

  // プレイヤーエラー表示
  private void showPlayerError(int playerIndex) {
    setText("textViewDamagePlayer" + playerIndex,
        getString("connect_error_title"), 0xFFFFFF00, 12);
  }

  // プレイヤー防御表示
  private void showPlayerFend(int playerIndex) {
    startSe("se87", 1); // ダメージキャンセル
    setText("textViewDamagePlayer" + playerIndex,
        getString("player_fend3"), 0xFFFFFF00, 12);
    animatorDamagePlayer[playerIndex].start();
    if (!playerData[playerIndex].animating) {
      startAnimation("relativeLayoutPlayer" + playerIndex,
          animationFendPlayer[playerIndex]);
    }
  }

  // アイテムメッセージ表示
  private void showItemMessage(int playerIndex, int itemId) {
    showBattleMessage(playerIndex, getString("battle_item_name" + itemId));
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // オーバーライドメソッド(インターフェース)
  //////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void resetCombo() {
    // Safe to call before the player array is filled; it then does nothing.
    if (playerData != null && playerData[0] != null) {
      playerData[0].combo = 0;
      playerData[0].count = 0;
      playerData[0].comboJob = 0;
      playerData[0].attack = 0;
    }
  }

  // ドロップ消去
  @Override
  public void deleteDrops(int drop, int combo, int count) {
    try {
      switch (drop) {
        case 0:
          // プレイヤー攻撃
          playerData[0].combo = combo;
          playerData[0].count = count;
          playerData[0].comboJob = mainView.getComboJob();
          // A frozen player still records combo and count but does not attack.
          if (!playerData[0].freezing) {
            setPlayerAttack(0);
          }
          // The fire flag clears once no fire drops remain on the board.
          if (systemData.fire && mainView.getDropsCount(7) == 0) {
            systemData.fire = false;
          }
          break;
        case 1:
          // プレイヤー回復
          startSe("se54", 0.6f); // プレイヤー回復
          setPlayerHeal(playerData[0].targetPlayer, count);
          // Healing or shielding another player earns a support point; ourselves does not.
          if (playerData[0].targetPlayer != 0) {
            playerData[0].supportPoint++;
          }
          break;
        case 2:
          // プレイヤー防御力アップ
          startSe("se23", 1); // プレイヤー防御力アップ
          addPlayerShield(playerData[0].targetPlayer);
          if (playerData[0].targetPlayer != 0) {
            playerData[0].supportPoint++;
          }
          break;
        case 3:
          // プレイヤー猛毒
          int damage = getPlayerPoison(0, count);
          if (systemData.host) {
            showPlayerDamage(0, damage);
          } else {
            puzzleUdp.setPlayerCommand(0, "9=" + damage);
          }
          break;
        default:
          break;
      }
    }
    catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // ロジック
  //////////////////////////////////////////////////////////////////////////////////////////////////
  // プレイヤー回復
  private void setPlayerHeal(int playerIndex, int count) {
    int heal = getPlayerHeal(playerIndex, count);
    if (systemData.host) {
      showPlayerHeal(playerIndex, heal);
    } else {
      puzzleUdp.setPlayerCommand(
          0, "2=" + heal + "=" + playerData[playerIndex].userId);
    }
  }

  // プレイヤー防御
  private void addPlayerShield(int playerIndex) {
    if (systemData.host) {
      setPlayerShield(playerIndex, playerData[playerIndex].shield+1);
    } else {
      puzzleUdp.setPlayerCommand(
          0, "3=1=" + playerData[playerIndex].userId);
    }
  }

  // プレイヤー回復値: プレイヤーHP最大値の0.05 * count
  private int getPlayerHeal(int playerIndex, int count) {
    // hpMax 1000 with 3 drops heals 150; the product is truncated toward zero.
    return (int)(playerData[playerIndex].hpMax * 0.05 * count);
  }

  // プレイヤー猛毒値: プレイヤーHP最大値の0.06 * count
  private int getPlayerPoison(int playerIndex, int count) {
    // hpMax 1000 with 3 drops deals 180 poison damage to ourselves.
    return (int)(playerData[playerIndex].hpMax * 0.06 * count);
  }

  // プレイヤー攻撃
  private void setPlayerAttack(int playerIndex) {
    // 回避判定
    int res = (int)(Math.random() * 101.0);
    // Dodge only applies to attacks of 4 combos or fewer with no combo or damage boost. res runs
    // from 0 to 100, so enemyFend 10 dodges when res < 15, 15 of 101 values.
    if (playerData[playerIndex].combo <= 4
        && playerData[playerIndex].comboPlus == 0
        && playerData[playerIndex].damageUp == 0
        && res < systemData.enemyFend + 5) {
      playerData[playerIndex].attack = 0;
    } else {
      playerData[playerIndex].attack =
          getEnemyDamage(
              playerIndex,
              playerData[playerIndex].combo,
              playerData[playerIndex].count);
    }
    // The attack command is sent even when the attack was dodged, with attack 0.
    puzzleUdp.setPlayerCommand(playerIndex, getAttackCommand(playerIndex));
    showPlayerAttack(playerIndex);
    // 連打ダメージを設定
    if (systemData.host && playerData[playerIndex].attack != 0) {
      setComboChain(playerIndex);
    }
  }

  // プレイヤー攻撃表示
  private void showPlayerAttack(int playerIndex) {
    // animating stays true until the scheduled steps end; while it is set, hit and guard
    // animations on this player are skipped.
    playerData[playerIndex].animating = true;
    // The target is read once here, so switching target later does not redirect this attack's
    // scheduled steps.
    int enemyIndex = playerData[playerIndex].targetEnemy;
    // Attack timeline: message 68 at 250 ms, frames 2, 3 and 4 at 250, 350 and 450 ms, frame 1 at
    // 650 ms, message 69 at 700 ms.
    core.sendMessageDelayed(68, playerIndex, enemyIndex, 250);
    core.sendMessageDelayed(25, playerIndex, 2, 250);
    core.sendMessageDelayed(25, playerIndex, 3, 350);
    core.sendMessageDelayed(25, playerIndex, 4, 450);
    core.sendMessageDelayed(25, playerIndex, 1, 650);
    core.sendMessageDelayed(69, playerIndex, 700);
    animatorAttackPlayer[playerIndex][enemyIndex][0].start();
  }

  // プレイヤー攻撃終了
  private void startAnimationEnd(int playerIndex, int enemyIndex) {
    try {
      // 被弾アニメーション
      if (playerData[playerIndex].attack != 0) {
        setVisibility("imageViewEffectAttackEnemy" + enemyIndex, View.VISIBLE);
        enemyData[enemyIndex].setImage(1);
        // The hit shake is skipped while the enemy is moving, attacking or already shaking, so
        // that animation is not interrupted.
        if (!enemyData[enemyIndex].moving
            && !enemyData[enemyIndex].attacking
            && !enemyData[enemyIndex].shaking) {
          startAnimation("imageViewEnemy" + enemyIndex, animationQuakeEnemy);
        }
      }
      showEnemyDamage(enemyIndex, playerIndex);
      animatorAttackPlayer[playerIndex][enemyIndex][1].start();
    }
    catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

}
