package jp.peldavio.puzzle;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;
import jp.peldavio.online.BattleActivity;
import jp.peldavio.online.BattleGameOver;
import jp.peldavio.online.BattleGameStart;
import jp.peldavio.online.BattleResult;
import jp.peldavio.online.CustomProgressView;

public class PuzzleBossActivity extends BattleActivity implements Core2.CoreInterface,
        BattleResult.ResultInterface, PuzzleUdp.UdpInterface, PuzzleInterface {

    // メンバー変数
    private Core2 core;
    private PuzzleMainView mainView;
    private PuzzleSystemData systemData;
    private PuzzleUdp puzzleUdp;
    private PuzzleItem puzzleItem;
    private PuzzleMvp puzzleMvp;
    private SoundLite sound;
    private CustomProgressView[] progressViewPlayer = new CustomProgressView[4];
    private CustomProgressView progressViewAuto;
    private CustomProgressView progressViewBreak;
    private ObjectAnimator[][][] animatorAttackEnemy = new ObjectAnimator[3][4][2];
    private PuzzleBossEnemyData enemyData[] = new PuzzleBossEnemyData[3];
    private PuzzlePlayerData playerData[] = new PuzzlePlayerData[4];
    private BattleGameStart gameStart;
    private BattleGameOver gameOver;

    private void hideStartView() {
        // 自動モードのプログレスゲージを消す
        progressViewBreak.setProgressVertical(0, 0);
        progressViewAuto.setProgress(0, 0);

        setVisibility("relativeLayoutLoading", View.GONE);
        if (gameStart != null) {
            gameStart.hideGameStart();
        }

        // メッセージ、ウィンポイント、エンカウントを表示してREADYを開始する
        showMessageView(true);
        showWinPoint(1, systemData.winPoint);
        showEncount();
        showReadyGo(1);
    }

    private void setLayoutParamsEnemy(
            int enemyIndex, int mainHeight, int enemyWidth, int enemyHeight, int playerTop) {
        Context context = getApplicationContext();

        // 敵画像レイアウトをセットする
        int enemyLeft, enemyTop;
        if (enemyIndex == 0) {
            // 敵１ 左
            enemyLeft = Util.dipToPx(context, 10);
            // Enemy 0 is vertically centred and raised by 10% of its height. Enemy 1 sits 1.2
            // heights above centre and enemy 2 sits 0.7 below. Example: mainHeight 1000 and
            // enemyHeight 200 give tops 380, 160 and 540.
            enemyTop = (int) ((mainHeight - enemyHeight) * 0.5F - enemyHeight * 0.1F);
        } else if (enemyIndex == 1) {
            // 敵２ 右上
            enemyLeft = (int) (systemData.displayWidth * 0.425);
            enemyTop = (int) ((mainHeight - enemyHeight) * 0.5F - enemyHeight * 1.2);
        } else {
            // 敵３ 右下
            enemyLeft = (int) (systemData.displayWidth * 0.425);
            enemyTop = (int) ((mainHeight - enemyHeight) * 0.5F + enemyHeight * 0.7);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(enemyLeft, enemyTop, 0, 0);
        setLayoutParams("relativeLayoutEnemy" + enemyIndex, layoutParams);

        // 敵画像のサイズを変える
        layoutParams = new RelativeLayout.LayoutParams(enemyWidth, enemyHeight);
        setLayoutParams("imageViewEnemy" + enemyIndex, layoutParams);

        // 攻撃されたエフェクトレイアウトをセットする（非表示）
        layoutParams = new RelativeLayout.LayoutParams(enemyWidth, enemyHeight);
        setLayoutParams("imageViewEffectAttackEnemy" + enemyIndex, layoutParams);
        setAlpha("imageViewEffectAttackEnemy" + enemyIndex, 0.0F);

        // 凍結レイアウトをセットする
        layoutParams = new RelativeLayout.LayoutParams(enemyWidth, enemyHeight);
        setLayoutParams("imageViewFreezeEnemy" + enemyIndex, layoutParams);
        setAlpha("imageViewFreezeEnemy" + enemyIndex, 0.8F);

        if (enemyIndex == 0) {
            // 凍結時間を表示するテキストレイアウトをセットする
            int margin = Util.dipToPx(context, 20);
            layoutParams = new RelativeLayout.LayoutParams(
                    enemyWidth - margin,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, margin, margin, 0);
            setLayoutParams("textViewFreezeTime", layoutParams);
        }

        // 盾レイアウトをセットする
        int move = (int) ((int) (enemyHeight / 126.0F * 68.0F) * 0.7F);
        int shieldLeftMargin = enemyWidth - move;
        layoutParams = new RelativeLayout.LayoutParams(
                (int) (enemyHeight / 126.0F * 68.0F), enemyHeight);
        layoutParams.setMargins(shieldLeftMargin, 0, 0, 0);
        setLayoutParams("imageViewShieldEnemy" + enemyIndex, layoutParams);
        setAlpha("imageViewShieldEnemy" + enemyIndex, 0.0F);

        // バリアレイアウトをセットする
        int barrierWidth = (int) (enemyWidth * 1.4F);
        // Negative margins centre the 1.4x square barrier on the enemy. Example: enemyWidth 200
        // gives barrier 280 and margins of -40 on every side.
        move = (int) ((barrierWidth - enemyWidth) * -0.5F);
        layoutParams = new RelativeLayout.LayoutParams(barrierWidth, barrierWidth);
        layoutParams.topMargin = move;
        layoutParams.leftMargin = move;
        layoutParams.rightMargin = move;
        layoutParams.bottomMargin = move;
        setLayoutParams("imageViewBarrierEnemy" + enemyIndex, layoutParams);
        setAlpha("imageViewBarrierEnemy" + enemyIndex, 0.0F);

        // ダメージオブジェクトレイアウトをセットする
        if (enemyIndex == 0) {
            layoutParams = new RelativeLayout.LayoutParams(enemyWidth, enemyHeight);
        } else {
            // Enemies 1 and 2 get a damage layer three widths wide, shifted left by one width so
            // the enemy sits in its middle third.
            layoutParams = new RelativeLayout.LayoutParams(enemyWidth * 3, enemyHeight);
            layoutParams.leftMargin = -enemyWidth;
        }
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                getId("imageViewEnemy" + enemyIndex, "id"));
        setLayoutParams("relativeLayoutDamageEnemy" + enemyIndex, layoutParams);

        // 攻撃ターゲットのサイズを変える
        int w_size, left, top, right, bottom;
        if (enemyIndex == 0) {
            // 敵画像のサイズより少し小さめ
            w_size = (int) (enemyWidth * 0.9F);
            top = (int) (enemyWidth * 0.1F);    // 少し下げる
            left = (int) (enemyWidth * 0.05F);  // 少し右へ
            right = 0;
            bottom = 0;
        } else {
            // 敵画像のサイズより少し大きめ、少し左下へ移動させる
            w_size = (int) (enemyWidth * 1.1F);
            top = (int) (enemyWidth * 0.1F);    // 少し下げる
            left = (int) (enemyWidth * -0.05F); // 少し左へ
            right = left;
            bottom = top * -1;
        }
        layoutParams = new RelativeLayout.LayoutParams(w_size, w_size);
        layoutParams.topMargin = top;
        layoutParams.leftMargin = left;
        layoutParams.rightMargin = right;
        layoutParams.bottomMargin = bottom;
        setLayoutParams("imageViewTargetEnemy" + enemyIndex, layoutParams);

        // アニメーションを準備する
        RelativeLayout view = (RelativeLayout) getView("relativeLayoutEnemy" + enemyIndex);
        PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat(
                "translationX", 0F, (float) enemyWidth);
        PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat(
                "translationX", (float) enemyWidth, 0F);

        // Builds one attack/return animator pair per player slot, indexed as [enemy][slot][0 =
        // attack, 1 = return].
        for (int i = 0; i < 4; i++) {
            // 攻撃ポジションの高さ調整
            int temp_top = (playerTop + systemData.playerSize * i);
            int dst_top;
            if (enemyIndex == 0) {
                // 敵１は上下に動かさない
                dst_top = 0;
            } else {
                // Both branches give temp_top - enemyTop, so a negative offset moves up. Example:
                // playerTop 100, playerSize 150, slot 2 gives 400; with enemyTop 160 the offset is
                // 240.
                if (temp_top < enemyTop) {
                    // 上のプレイヤーを攻撃する時、敵を上に移動させる
                    dst_top = (enemyTop - temp_top) * -1;
                } else {
                    // 下のプレイヤーを攻撃する時、敵を下に移動させる
                    dst_top = temp_top - enemyTop;
                }
            }
            PropertyValuesHolder pvh3 = PropertyValuesHolder.ofFloat("translationY", 0F, dst_top);
            PropertyValuesHolder pvh4 = PropertyValuesHolder.ofFloat("translationY", dst_top, 0F);

            // アニメーションを準備する
            if (view != null) {
                // 攻撃モーションアニメーション
                // 敵を右へ、攻撃するプレイヤーの高さまで移動させる
                animatorAttackEnemy[enemyIndex][i][0] =
                        ObjectAnimator.ofPropertyValuesHolder(view, pvh1, pvh3);
                animatorAttackEnemy[enemyIndex][i][0].setDuration(300);

                // 復帰アニメーション
                // 敵を元の座標に戻す
                animatorAttackEnemy[enemyIndex][i][1] =
                        ObjectAnimator.ofPropertyValuesHolder(view, pvh2, pvh4);
                animatorAttackEnemy[enemyIndex][i][1].setDuration(300);
            }
        }
    }

    public void finishActivity(View v) {
        startSe11();
        finish();
    }

    private void recvImageEnemy(int enemyIndex, Bitmap bitmap) {
        if (enemyData != null) {
            enemyData[enemyIndex].imageView = (ImageView) getView("imageViewEnemy" + enemyIndex);
            if (bitmap != null) {
                enemyData[enemyIndex].setBitmaps(bitmap);
            }
            // Calls setImage(5) even without a bitmap, and loadImageEnemy is set in either case so
            // connection setup can go on.
            enemyData[enemyIndex].setImage(5);
        }
        if (systemData != null) {
            systemData.loadImageEnemy = true;
            setPlayerConnect();
        }
    }

    private void recvImageEnemyGameStart(Bitmap bitmap) {
        if (gameStart != null && bitmap != null) {
            gameStart.setEnemyImage(0, bitmap);
        }
    }

    private void recvImageBg(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Keeps the lower 73% of the image. Example: height 1000 crops from row 270 for 730 rows,
        // ending at the bottom edge.
        int length = (int) (height * 0.73F);
        int start = (int) (height * 0.27F);
        try {
            // 下部をBossBattleの背景画像として表示する
            setImageBitmap("imageViewBg",
                    Bitmap.createBitmap(bitmap, 0, start, width, length, null, true));
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the background stays unset, but loadImageBg is still set below
            // so startup is not held back.
            e.printStackTrace();
        }

        systemData.loadImageBg = true;
        setPlayerConnect();
    }

    private void setOnlineCount() {
        // オンライン人数を取得する
        if (!systemData.ready && !systemData.showDialogError) {
            String url = "https://games.example/api/online_count.php?game=5&id=" + playerData[0].userId
                    + "&game_id=" + playerData[0].gameId;
            core.sendRequest(3, url);
        }
    }

    private void showDialogBootError() {
        if (systemData != null && !systemData.ready && !systemData.showDialogError) {
            systemData.showDialogError = true;
            Util.showDialogBattleBootError(this, systemData.state);
        }
    }

    private void showGameOver(int result) {
        // The finish flag makes repeat calls return until hideContinue clears it.
        if (systemData.finish) {
            return;
        }
        Util.log("PuzzleBoss: showGameOver()");

        // 自動モードなら自動モードを終了させる
        if (systemData.autoMode) {
            onClickSwitchAutoMode(null);
        }
        systemData.finish = true;
        systemData.result = result;

        // ＢＧＭを止める
        sound.stopBgm();

        boolean continueFlag = false;
        String buttonID = "imageViewEndButton"; // 終了ボタンIDセット
        String countDown = "";
        showItemView(false);
        showMessageView(false);
        hideAdvice();
        hidePlayerDarkness();
        hidePlayerFog();
        mainView.setLock(true);
        mainView.setFinish(true);
        resetComboChain();
        if (result == 1) {
            // 勝利の場合
            startSe("jingle13", 1.0F);
            if (systemData.winPointEnable == 1) {
                // ＭＶＰメッセージを表示する
                buttonID = "textViewMvpMessage";
            }
        } else {
            // 敗北の場合
            startSe("jingle14", 1.0F);
            // The player's own continue item takes priority. Otherwise the first non-CPU teammate
            // holding it gets the continue button, and CPU players are never offered it.
            if (playerData[0].checkItemCode("item0_2s")) {
                // 自分のコンテニューを選択できるようにボタンを表示する
                systemData.countDownType = 1;
                buttonID = "linearLayoutContinue1";
                countDown = "textViewCountDown1";
                continueFlag = true;
            } else {
                // CPU以外の他プレイヤーのコンテニューを選択できるようにボタンを表示する
                for (int i = 1; i < 4; i++) {
                    if (!playerData[i].cpu && playerData[i].checkItemCode("item0_2s")) {
                        systemData.countDownType = 2;
                        buttonID = "linearLayoutContinue2";
                        countDown = "textViewCountDown2";
                        continueFlag = true;
                        break;
                    }
                }
            }
            if (continueFlag) {
                // カウントダウン表示開始
                systemData.showCountDown = true;
                systemData.countDown = 5;
                // The countdown starts at 5 and is shown as "5" until updateCountDown first runs.
                setText(countDown, "5");

                // コンテニューボタンを有効にする
                enableContinueButton(true);
            } else {
                // コンテニューできない場合は敗北結果を送信する
                sendResultLose();
            }
        }
        ImageView imageViewGameOverText = (ImageView) getView("imageViewGameOver");
        View effectView = getView("linearLayoutEffect");
        if (gameOver != null) {
            gameOver.showAnimationGameOver(imageViewGameOverText, effectView, result);
        }
        core.sendMessage(47, 1500, buttonID);
        core.sendMessageDelayed(106, result, continueFlag ? 1 : 0, 3000);
    }

    private void showGameOverFinish(int gameOverType, int buttonType) {
        if (gameOverType == 1) {
            // MVPダイアログを表示する
            showDialogMvp();
        } else if (gameOverType == 2) {
            // アニメーション終了
            if (buttonType == 1) {
                // コンテニューカウントダウン開始
                updateCountDown();
            } else {
                // メッセージ表示に戻す
                showMessageView(true);
            }
        }
    }

    private void updateCountDown() {
        if (!systemData.showCountDown) {
            // カウントダウンOFFの場合
            return;
        }
        if (systemData.countDown == 0) {
            // カウントダウン終了：敗北結果を送信し終了ボタンを表示する
            sendResultLose();
            setVisibility("linearLayoutContinue" + systemData.countDownType, View.GONE);
            setVisibility("imageViewEndButton", View.VISIBLE);
            showMessageView(true);
            // Clearing the flag makes any later pending tick return at once. hideContinue relies
            // on the same check.
            systemData.showCountDown = false;
        } else {
            // カウントを減らし画面に表示する
            systemData.countDown--;
            setText("textViewCountDown" + systemData.countDownType,
                    String.valueOf(systemData.countDown));
            // 1秒後に再度カウントダウンする
            core.sendMessageDelayed(107, 1000);
        }
    }

    public void onClickContinue(View view) {
        if (view == null) {
            return;
        }

        // コンテニューボタン無効化
        enableContinueButton(false);

        // YESの場合はコンテニューを送信する
        if ((view.getId() == getId("buttonContinueYes", "id"))) {
            int buttonIndex = getButtonIndex(6);
            core.sendMessage(300, buttonIndex);
        }
    }

    private void hideContinue() {
        // ＢＧＭの再開
        sound.startBgm(18, 0.6F);

        // ゲーム情報リセットする
        systemData.showCountDown = false;
        // Clearing finish lets showGameOver run again after a continue.
        systemData.finish = false;

        // ゲームオーバ非表示
        setVisibility("linearLayoutContinue" + systemData.countDownType, View.GONE);
        showMessageView(false);
        setAlphaMainView(true, 1000);
        ImageView imageViewGameOverText = (ImageView) getView("imageViewGameOver");
        View effectView = getView("linearLayoutEffect");
        if (gameOver != null) {
            gameOver.hideAnimationGameOver(imageViewGameOverText, effectView);
        }
    }

    private void enableContinueButton(boolean enable) {
        Button buttonCon = (Button) getView("buttonContinueYes");
        if (buttonCon != null) {
            buttonCon.setEnabled(enable);
        }
        buttonCon = (Button) getView("buttonContinueNo");
        if (buttonCon != null) {
            buttonCon.setEnabled(enable);
        }
    }

    private void sendResultLose() {
        if (systemData.winPointEnable == 0) {// ウィンポイント無し
            return;
        }
        // The loss reward is the player's itemPoint plus 3.
        int winPoint = playerData[0].itemPoint + 3;
        int winPointDisplay;
        if (systemData.showCountDown) { // コンテニューカウントダウン有
            winPointDisplay = 3;
        } else {
            winPointDisplay = 2;
        }

        // 結果を送信する
        sendResult(2, winPoint);

        // ウィンポイントを表示する
        showWinPoint(winPointDisplay, winPoint);
    }

    private void showWinPoint(int winPointEnable, int winPoint) {
        if (systemData.winPointEnable == 0 || winPoint == 0) { // ウィンポイント無し
            return;
        }
        String messageName = "win_point_result_message";
        int winpointColor;
        long alpfaDur = 1000;
        long alpfaDelay = 0;
        String winpointViewName;
        // Type 1 is the start message. Type 2 fades in over 1000 ms after 1500 ms. Any other type
        // fades in over 500 ms with no delay. Returns silently when winPoint is 0.
        if (winPointEnable == 1) {
            // ゲーム開始時のウインポイント表示
            messageName = "win_point_start_message";
            winpointViewName = "textViewWinPointGameStart";
        } else if (winPointEnable == 2) {
            // ウインポイント表示（コンテニュー無し）
            winpointViewName = "textViewWinPointGameOver";
            alpfaDelay = 1500;
        } else {
            // ウインポイント表示（コンテニュー有）
            winpointViewName = "textViewWinPointGameOver";
            alpfaDur = 500;
        }

        // ウィンポイントを表示する
        try {
            winpointColor = getWinpointColor(winPoint);
            setText(winpointViewName, getString(messageName, winPoint), winpointColor);
            startAnimationAlpha(winpointViewName, 0.0F, 1.0F, alpfaDur, alpfaDelay);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void showEncount() {
        String encountMsg = systemData.encountMessage;
        if (encountMsg == null || encountMsg.isEmpty()) {
            return;
        }
        setText("textViewEncount", encountMsg);
        setVisibility("textViewEncount", 0);
        TextView tvEncount = (TextView) getView("textViewEncount");
        PropertyValuesHolder propertyAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0F, 0.0F);
        ObjectAnimator animatorReady = ObjectAnimator.ofPropertyValuesHolder(tvEncount, propertyAlpha);
        // Four reverse repeats give five 530 ms runs, 2650 ms in all. With an odd number of runs
        // the text ends at alpha 0.
        animatorReady.setRepeatCount(4);
        animatorReady.setRepeatMode(ObjectAnimator.REVERSE);
        animatorReady.setDuration(530);
        animatorReady.start();
    }

    private void showReadyGo(int step) {
        if (systemData.showDialogError) {
            return;
        }
        // Once ready is set, setOnlineCount and showDialogBootError do nothing. An error dialog
        // shown earlier stops READY from starting.
        systemData.ready = true;

        String text;
        int tag;
        if (step == 1) {
            text = "READY";
            tag = 101;
        } else {
            text = "GO!";
            tag = 102;
        }
        setText("textViewReady", text);
        startAnimation("textViewReady", getAnimationSetReady());
        // Each step schedules its follow-up 1400 ms later. step 1 shows READY and any other value
        // shows GO!.
        core.sendMessageDelayed(tag, 2, 1400);
    }

    private void startGame() {
        Util.log("PuzzleBoss: startGame()");

        // Ready画面を非表示
        setVisibility("textViewReady", View.INVISIBLE);
        setVisibility("textViewEncount", View.INVISIBLE);
        setVisibility("textViewWinPointGameStart", View.INVISIBLE);

        // ホストラベルを設定する
        setHostLabel();

        // メインビューをアルファ0から1へアニメーション表示
        showMessageView(false);
        if (mainView != null) {
            mainView.setLock(false);
            mainView.drawCanvas();
            startAnimationAlpha("mainView", 0.0F, 0.99F, 200, 0);
        }

        if (puzzleUdp != null) {
            puzzleUdp.resetTime();
        }
        // All players and enemies share one start timestamp. Only indices 0 to 2 exist in
        // enemyData.
        long basicTime = System.currentTimeMillis();
        for (int index = 0; index < 4; index++) {
            if ((playerData != null) && playerData[index] != null) {
                playerData[index].apTime = basicTime;
            }
            if (index <= 2 && (enemyData != null) && enemyData[index] != null) {
                enemyData[index].apTime = basicTime;
            }
        }
        if (systemData != null) {
            systemData.startTime = basicTime;
            systemData.timeCounter = systemData.timeCounterMax;
            systemData.start = true;
            // Dropping gameStart makes hideStartView and recvImageEnemyGameStart skip it from here
            // on.
            gameStart = null;
        }
    }

    private void recvJsonPlayer(int id, String jsonStr) {
        // Message ids 10 to 13 map to player slots 0 to 3. Other ids fail existPlayerData and are
        // dropped.
        int pid = id - 10;
        if (!existPlayerData(pid)) {
            return;
        }

        // パラメータをセットする
        playerData[pid].parseJson(jsonStr);

        // A player without charId is not counted, so recvJsonPost waits until that player's data
        // arrives with one.
        if (playerData[pid].charId == null || playerData[pid].charId.isEmpty()) {
            return;
        }

        setPlayerImage(pid, playerData[pid].charId);

        progressViewPlayer[pid].setMax(playerData[pid].hpMax);

        // ダメージ上限をセットする
        playerData[pid].setDamageLimit(systemData.gameSetting);

        setPlayerConnect();
        // Every accepted message adds one, so repeated data for a slot also counts. The == check
        // fires recvJsonPost only on the exact count.
        systemData.playerCount++;
        if (systemData.playerCount == systemData.playerCountMax) {
            recvJsonPost();
        }
    }

    // 全プレイヤーの情報を受信した後の処理
    private void recvJsonPost() {
        systemData.state = 3;

        // 自分のアイテムをセットする
        setItemButton();

        // 敵とのパラメータのバランスを整える
        setEnemyParam();

        // タイマーを開始する
        startTimer();

        // CPU対戦ならオンライン人数を取得し、そうでなければ受信ループを開始する
        if (systemData.cpu) {
            setOnlineCount();
        } else {
            puzzleUdp.startRecvLoop();
        }
    }

    /**
     * Returns a value from 80% to 120% of paramMax, inclusive. Example: 100 gives 80 to 120. A
     * result of 0, as from paramMax 0 or 1, is raised to 1.
     */
    private int getRandParam(int paramMax) {
        int priParam = (int) (paramMax * 0.8F);
        int lastParam = (int) (paramMax * 1.2F);
        int randParam = priParam + (int) (Math.random() * (lastParam - priParam + 1));
        if (randParam == 0) {
            randParam = 1;
        }
        return randParam;
    }

    /**
     * Changes playerData[0].str and def in place, so running this twice would add the agility
     * bonus twice.
     */
    private void setEnemyParam() {
        // 素早さの半分を攻撃力と防御力に加える
        playerData[0].str += (int) Math.round(playerData[0].agi / 2.0);
        playerData[0].def += (int) Math.round(playerData[0].agi / 2.0);

        // 素早さの差から回避率を決める
        if ((playerData[0].agi - enemyData[0].agi) > 0) {
            // Evasion is 10 points per full agility ratio above 1, capped at 20. Example: agi 30
            // against 20 gives (1.5 - 1) * 10 = 5. With equal agility both stay unchanged.
            systemData.playerFend = (int) Math.round(
                    ((playerData[0].agi * 1.0 / enemyData[0].agi) - 1) * 10);
            // 上限20
            if (systemData.playerFend > 20) {
                systemData.playerFend = 20;
            }
        } else if ((enemyData[0].agi - playerData[0].agi) > 0) {
            systemData.enemyFend = (int) Math.round(
                    ((enemyData[0].agi * 1.0 / playerData[0].agi) - 1) * 10);
            if (systemData.enemyFend > 20) {
                systemData.enemyFend = 20;
            }
        }

        // 通常攻撃のダメージを設定する（80〜120%）
        int percent = (int) (Math.random() * 41) + 80;
        // percent is 80 to 120 inclusive. Example: str 50, def 30 at 100% gives (100 - 30) * 1.0 =
        // 70. The result goes negative when def exceeds twice str.
        systemData.paramDamage = (playerData[0].str * 2.0 - enemyData[0].def) * (percent * 0.01);
    }

    private void setItemButton() {
        // アイテムアイコンを表示する
        puzzleItem = new PuzzleItem(this);

        String itemCode;
        for (int index = 0; index < 5; index++) {
            int _index = index + 1;
            itemCode = playerData[0].itemCodes[index];
            int itemId = puzzleItem.itemCodeToId(itemCode);
            if (itemId == 0) {
                // 空欄
                setImageResource("imageViewItem" + _index, "battle_item_black");
                setVisibility("textViewItem" + _index, View.GONE);
            } else {
                setImageResource("imageViewItem" + _index, itemCode);
                setText("textViewItem" + _index, getString("battle_item_name" + itemId));
            }
        }
    }

    private void showDialogMvp() {
        // The showDialogMvp flag limits the dialog to one showing. It is not cancelable, so only
        // OK leads to the result dialog.
        if ((systemData.winPointEnable == 0) || systemData.showDialogMvp) {
            return;
        }
        Util.log("PuzzleBoss: showDialogMvp()");
        systemData.showDialogMvp = true;

        // ＭＶＰ準備できていない場合
        if (puzzleMvp == null) {
            // Late setup takes fiId from the player in slot systemData.latest.
            setMvp();
            puzzleMvp.fiId = String.valueOf(playerData[systemData.latest].userId);
        }
        // ＭＶＰメッセージをフェードアウトする
        startAnimationAlpha("textViewMvpMessage", 1.0F, 0.0F, 500, 0);

        // ＭＶＰダイアログを表示する
        String message = puzzleMvp.getDialogMessage(
                puzzleUdp.getHashMap(), systemData.winPoint, true);
        TextView titleView = new TextView(this);
        titleView.setTextColor(0xFF99CCFF);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0F);
        titleView.setText(getString("mvp_title"));
        titleView.setGravity(Gravity.CENTER);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setCustomTitle(titleView);
        ad.setMessage(message);
        ad.setCancelable(false);

        // OKで終了ボタンを表示し結果ダイアログへ
        ad.setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSe11();
                setVisibility("imageViewEndButton", View.VISIBLE);
                dialog.dismiss();
                showDialogResult();
            }
        });
        ad.show();
    }

    private void setAlphaMainView(boolean show, int time) {
        PropertyValuesHolder pvh1;
        if (show) {
            pvh1 = PropertyValuesHolder.ofFloat("alpha", 0F, 0.99F);
        } else {
            pvh1 = PropertyValuesHolder.ofFloat("alpha", 0.99F, 0F);
        }
        ObjectAnimator animatorAttackEnemy = ObjectAnimator.ofPropertyValuesHolder(mainView, pvh1);
        animatorAttackEnemy.setDuration(time);
        animatorAttackEnemy.start();
    }

}
