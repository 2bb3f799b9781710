/*
 * Runs a three-reel slot machine screen: it scales and lays out the machine's artwork, turns
 * touches into bets, lever pulls, reel stops and help or exit dialogs, steps a state machine on
 * each tick, and paints the machine onto a Canvas. Setup must call setDrawPosition before
 * setBodyImage, and both setBodyImage and setReelCellImage before init, which passes reel rects
 * and cell sizes to each SlotDrumReel. start() fixes every reel's stop symbol in advance;
 * stop-button touches hand those symbols to the reels, and process() moves ACCELATING to ROLLING
 * to RESULT_SEND, scores the middle row and reports to GameScreen. The falling coin and the
 * lowered lever advance once per draw call, while blinking effects follow GameScreen's process
 * count.
 */
package com.example.slot_prot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;

public class SlotMachine {

    // ドラムリール関連
    private int mReelNum = 3;
    /**
     * Payout multiplier for each of the eight symbols, indexed by the symbol value 0..7 that
     * start() draws; a winning line pays this times the number of coins bet.
     */
    int[] mCellValueRate = {2, 2, 3, 3, 10, 20, 5, 5};
    /**
     * Chance of a forced three-of-a-kind for each symbol at setting 5, where setSettingVal's
     * multiplier is exactly 1.0.
     */
    double[] mSlotRate = {0.07, 0.07, 0.04, 0.04, 0.01, 0.005, 0.02, 0.02};
    /**
     * Running totals of mSlotRate scaled by the setting, used as ascending thresholds for one
     * random draw in start(); null after an out-of-range setting, and start() reads its length
     * directly.
     */
    double[] mSlotSRate;
    private int mReelCellImageWidth;  // リールの目の画像幅
    private int mReelCellImageHeight;  // リールの目の画像高さ
    private int mReelCellWidth;  // リールの目の幅
    private int mReelCellHeight;  // リールの目の高さ
    private int[] mCellCenterY;  // リールの目の中心Y座標

    /**
     * Coins bet this round, 0..3; it also indexes the digit images in draw, so it must stay below
     * 10.
     */
    private int mBetedNum;

    // 目の画像
    private Bitmap[] mReelCellImageList;

    /**
     * One reel per column, built in init(); the array length comes from mReelNum.
     */
    private SlotDrumReel[] mDrumReelList;  // リールのリスト

    // ストップ（リール停止）関連
    private int[] mStopValueList;
    Rect[] mReelRectList;
    private Rect[] mStopButtonRectList;
    /**
     * True once that reel's stop button has been used this spin, so a button stops its reel only
     * once.
     */
    private boolean[] mStopButtonStatus;
    private Bitmap[] mStopButtonImageList;

    // リール描画関連
    private Bitmap[] mDrumCellImage;
    private Bitmap[] mDrumEffectImage;
    private int mCellLineLeft;
    private int mCellLineRight;
    private int mDrawX;
    private int mDrawY;
    private SlotState mSlotStatus;
    private Handler mHandler;
    private MainActivity mActivity;

    // レバー
    private int mLeverDownCount;
    private Bitmap[] mLeverImageList;
    private Rect mClipLever;
    Rect mLeverRect;

    // スロットマシン
    private Bitmap mBodyImage;
    private Bitmap mDrumImage;
    private Bitmap[] mPanelImageList;
    private int mBodyImageY;
    private int mFeverLightY;
    private Bitmap[] mFeverLightImageList;

    // コイン
    private Bitmap[] mCoinINBackImageList;
    private Bitmap mCoinINForeImage;
    private int mVisibleCoinScore;
    private Bitmap[] mDigImageList;
    private Bitmap mCoinImage;
    private Rect[] mCoinFallRectList;
    /**
     * Frame index into mCoinFallRectList for the coin-drop animation, or -1 when no coin is
     * falling.
     */
    private int mCoinFallRectListIndex;
    private Rect mCoinRect;
    private Rect mClipCoinIn;

    // ゲーム画面
    private GameScreen mGameScreen;

    // ストップ用スイッチング
    private volatile boolean mReelStopSwitching;

    // FEVER
    private int mFeverState;
    private int mProcessCount2;

    // Rect
    Rect mCoinInRect;
    Rect mBetRect;
    Rect mCoinScoreRect;
    Rect mHelpButtonRect;
    Rect mExitButtonRect;

    /**
     * Construction time in milliseconds from the monotonic nanoTime clock, the base for getTime().
     */
    private long mStartMS;

    // コンストラクタ
    public SlotMachine(GameScreen gs) {
        mGameScreen = gs;
        // Setting 10 gives a multiplier of 2.0, so the thresholds start at 0.14 and end at 0.55,
        // meaning about 55% of spins are forced wins.
        setSettingVal(10);
        mVisibleCoinScore = 0;
        mLeverDownCount = 0;
        // -1 keeps draw from showing a falling coin until the first bet.
        mCoinFallRectListIndex = -1;
        mReelStopSwitching = false;
        mActivity = mGameScreen.getMainActivity();
        mHandler = new Handler();
        mSlotStatus = SlotState.SLOT_STATE_ON;

        mDrumReelList = new SlotDrumReel[mReelNum];
        mBetedNum = 0;

        mStopValueList = new int[mReelNum];

        // Sized 3 to match the three stop buttons; mReelNum has the same value.
        mStopButtonStatus = new boolean[3];

        mStartMS = System.nanoTime() / 1000000;
    }

    // 設定値が変更された場合
    public void setSettingVal(int val) {
        // Any setting outside 1..10 clears the thresholds instead of building them.
        if (val < 1 || val > 10) {
            mSlotSRate = null;
            return;
        }
        mSlotSRate = new double[mSlotRate.length];
        // Worked example for setting 5: rate is 1.0, so the thresholds are 0.07, 0.14, 0.18, 0.22,
        // 0.23, 0.235, 0.255 and 0.275.
        double rate = ((double) val) * 0.2;
        double r = 0.0;
        for (int i = 0; i < mSlotRate.length; i++) {
            r += mSlotRate[i] * rate;
            mSlotSRate[i] = r;
        }
        return;
    }

    // 結果のコイン数
    int mResultCoinNum;

    public int getResultCoinNum() {
        return mResultCoinNum;
    }

    // 結果の場合の文字列くん
    String mResultStr;

    // 時刻取得
    public long getTime() {
        // Milliseconds since this object was built.
        return System.nanoTime() / 1000000 - mStartMS;
    }

    /**
     * Needs mReelRectList from setBodyImage and the cell sizes from setReelCellImage, because each
     * new reel is configured from them before its own init().
     */
    public void init() {
        for (int i = 0; i < mReelNum; i++) {
            mDrumReelList[i] = new SlotDrumReel(SlotMachine.this);
            mDrumReelList[i].setReelImageSize(mReelCellImageWidth, mReelCellImageHeight);
            mDrumReelList[i].setReelSize(mReelCellWidth, mReelCellHeight);
            mDrumReelList[i].setDrawRect(mReelRectList[i]);
            mDrumReelList[i].init();
        }
        mResultCoinNum = 0;

    }

    /**
     * Puts every reel back to its start and clears the bet, the coin animation and the payout,
     * returning to SLOT_STATE_ON.
     */
    public void reset() {
        for (int i = 0; i < mReelNum; i++) {
            mDrumReelList[i].reset();
        }
        mBetedNum = 0;
        mCoinFallRectListIndex = -1;
        mSlotStatus = SlotState.SLOT_STATE_ON;
        mResultCoinNum = 0;
    }

    /**
     * Clears the round like reset() but leaves the reels where they stopped, then tells GameScreen
     * the round has ended.
     */
    public void nextGame() {
        mBetedNum = 0;
        mCoinFallRectListIndex = -1;
        mSlotStatus = SlotState.SLOT_STATE_ON;
        mResultCoinNum = 0;
        mGameScreen.onEnd();
    }

    // コインの表示数を設定
    public void setVisibleCoinScore(int cnt) {
        mVisibleCoinScore = cnt;
    }


    // FEVERモードにするか
    public void setFever(int i) {
        mFeverState = i;
    }

    // 本体画像に現在のサイズ情報を含めて格納くん
    public void setBodyImage(Bitmap baseImage, Bitmap[] panelImageList) {
        // The layout is written in a 1280-pixel-wide design space; every coordinate and image
        // below is multiplied by this factor, so a 720-pixel-wide body gives 0.5625 and the
        // lever's top of 1331 becomes 748.
        double scale = (double) (baseImage.getWidth()) / 1280.0;
        mPanelImageList = panelImageList;
        // The body image is drawn directly under the first panel image, so its y offset is that
        // panel's height.
        mBodyImageY = panelImageList[0].getHeight();

        mFeverLightY = (int) (460 * scale);
        mFeverLightImageList = new Bitmap[3];
        // Each decoded resource is scaled by the same factor and the unscaled copy is recycled at
        // once to free its memory.
        Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.fever_b);
        mFeverLightImageList[0] = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();
        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.fever_r);
        mFeverLightImageList[1] = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();
        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.fever_w);
        mFeverLightImageList[2] = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();

        mLeverImageList = new Bitmap[2];
        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.lever_up);
        mLeverImageList[0] = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();
        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.lever_down);
        mLeverImageList[1] = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();

        mLeverRect = new Rect();
        mLeverRect.left = (int) (20 * scale);
        mLeverRect.top = (int) (1331 * scale);
        mLeverRect.right = (int) (220 * scale);
        mLeverRect.bottom = (int) (1731 * scale);
        // The lever hit rect stays in machine-local coordinates for onTouch, while this clip copy
        // is shifted by the draw offset current at this call, which is why setDrawPosition must
        // come first.
        mClipLever = new Rect(mLeverRect);
        mClipLever.offset(mDrawX, mDrawY);

        mStopButtonImageList = new Bitmap[3];
        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.stop_button_off);
        mStopButtonImageList[0] = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();
        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.stop_button_push);
        mStopButtonImageList[1] = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();
        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.stop_button_on);
        mStopButtonImageList[2] = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();
        // Three stop buttons spaced 255 design units apart, each 180 units square, all on one row.
        mStopButtonRectList = new Rect[mReelNum];

        mStopButtonRectList[0] = new Rect();
        mStopButtonRectList[0].left = (int) (298 * scale);
        mStopButtonRectList[0].top = (int) (1299 * scale);
        mStopButtonRectList[0].right = (int) (478 * scale);
        mStopButtonRectList[0].bottom = (int) (1479 * scale);

        mStopButtonRectList[1] = new Rect();
        mStopButtonRectList[1].left = (int) (553 * scale);
        mStopButtonRectList[1].top = (int) (1299 * scale);
        mStopButtonRectList[1].right = (int) (733 * scale);
        mStopButtonRectList[1].bottom = (int) (1479 * scale);

        mStopButtonRectList[2] = new Rect();
        mStopButtonRectList[2].left = (int) (808 * scale);
        mStopButtonRectList[2].top = (int) (1299 * scale);
        mStopButtonRectList[2].right = (int) (988 * scale);
        mStopButtonRectList[2].bottom = (int) (1479 * scale);

        mCoinInRect = new Rect();
        mCoinInRect.left = (int) (1070 * scale);
        mCoinInRect.top = (int) (1431 * scale);
        mCoinInRect.right = (int) (1270 * scale);
        mCoinInRect.bottom = (int) (1611 * scale);

        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.drum);
        mDrumImage = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();
        mBodyImage = baseImage;

        // Reel windows are 360 by 720 design units with a 20-unit gap, starting at x 79, so the
        // third reel starts at 2 * 380 + 79 = 839.
        mReelRectList = new Rect[3];

        int s = 360 + 20;
        for (int i = 0; i < 3; i++) {
            int x = (int) ((s * i + 79) * scale);
            int y = (int) (416 * scale);
            mReelRectList[i] = new Rect(x,
                    y,
                    (int) (x + 360 * scale),
                    (int) (y + 720 * scale));
        }

        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.coin);
        mCoinImage = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();
        mCoinRect = new Rect();
        mCoinRect.left = 0;
        mCoinRect.top = 0;
        // Source rect covering the whole coin image, so draw can stretch it into each animation
        // frame's rect.
        mCoinRect.right = mCoinImage.getWidth();
        mCoinRect.bottom = mCoinImage.getHeight();

        mClipCoinIn = new Rect();
        mClipCoinIn.left = (int) (1000 * scale);
        mClipCoinIn.top = (int) (500 * scale);
        mClipCoinIn.right = (int) (1280 * scale);
        mClipCoinIn.bottom = (int) (1200 * scale);
        // Like the lever clip, this one is shifted by the draw offset in effect now.
        mClipCoinIn.offset(mDrawX, mDrawY);

        // Builds the 30 frames of a coin dropping into the slot: centers step 20 units apart and
        // end at the slot's bottom, and the square shrinks by 10% a frame with a floor of 170
        // units.
        mCoinFallRectList = new Rect[30];
        int cx = mCoinInRect.centerX();
        int d = (int) (400 * scale);
        for (int i = 0; i < 30; i++) {
            int y = (int) (mCoinInRect.bottom - (29 - i) * 20 * scale);
            mCoinFallRectList[i] = new Rect();
            mCoinFallRectList[i].left = cx - d / 2;
            mCoinFallRectList[i].right = cx + d / 2;
            mCoinFallRectList[i].top = y - d / 2;
            mCoinFallRectList[i].bottom = y + d / 2;
            // At scale 1.0 the sizes run 400, 360, 324, 291, 261, 234, 210, 189, 170, then the
            // floor holds every later frame at 170.
            d = (int) (d * 0.9);
            if (d < 170 * scale) {
                d = (int) (170 * scale);
            }
        }

        mCoinScoreRect = new Rect();
        mCoinScoreRect.left = (int) (758 * scale);
        mCoinScoreRect.top = (int) (293 * scale);
        mCoinScoreRect.right = (int) (1050 * scale);
        mCoinScoreRect.bottom = (int) (368 * scale);

        mCoinINBackImageList = new Bitmap[2];
        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.coinin_back_off);
        mCoinINBackImageList[0] = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();

        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.coinin_back_on);
        mCoinINBackImageList[1] = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();

        bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.coinin_fore);
        mCoinINForeImage = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                (int) (scale * (double) (bmp.getHeight())), true);
        bmp.recycle();

        mExitButtonRect = new Rect();
        mExitButtonRect.left = (int) (745 * scale);
        mExitButtonRect.top = (int) (1630 * scale);
        mExitButtonRect.right = (int) (985 * scale);
        mExitButtonRect.bottom = (int) (1716 * scale);

        mHelpButtonRect = new Rect();
        mHelpButtonRect.left = (int) (307 * scale);
        mHelpButtonRect.top = (int) (1630 * scale);
        mHelpButtonRect.right = (int) (546 * scale);
        mHelpButtonRect.bottom = (int) (1716 * scale);

        mDigImageList = new Bitmap[10];
        for (int i = 0; i < 10; i++) {
            // Relies on the ten digit drawables n_0 to n_9 having consecutive resource ids, so
            // adding i selects digit i.
            bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.n_0 + i);
            mDigImageList[i] = Bitmap.createScaledBitmap(bmp, (int) (scale * (double) (bmp.getWidth())),
                    (int) (scale * (double) (bmp.getHeight())), true);
            bmp.recycle();
        }

        mBetRect = new Rect();
        mBetRect.left = (int) (346 * scale);
        mBetRect.top = (int) (293 * scale);
        mBetRect.right = (int) (416 * scale);
        mBetRect.bottom = (int) (373 * scale);
    }

    // 現在のベット数
    public int getBetting() {
        return mBetedNum;
    }

    // リールの画像を格納
    public void setReelCellImage(Bitmap[] arg) {
        // Cell size is taken from the first image, so all symbol images are expected to share that
        // size.
        mReelCellImageList = arg;
        mReelCellImageWidth = mReelCellImageList[0].getWidth();
        mReelCellImageHeight = mReelCellImageList[0].getHeight();
        mReelCellWidth = mReelCellImageWidth;
        mReelCellHeight = mReelCellImageHeight;
        mCellCenterY = new int[3];
        for (int i = 0; i < 3; i++) {
            // Centers of the three visible rows, at half, one and a half and two and a half cell
            // heights.
            mCellCenterY[i] = (int) (((double) i + 0.5) * mReelCellHeight);
        }
        mCellLineLeft = 16;
        mCellLineRight = 16 + mReelCellWidth * 3;
    }

    // リールの目の画像取得
    public Bitmap getReelCellImage(int index) {
        return mReelCellImageList[index];
    }

    // ドロースタート位置設定
    public void setDrawPosition(int x, int y) {
        mDrawX = x;
        mDrawY = y;
    }

    // スロットの状態
    public enum SlotState {
        SLOT_STATE_OFF,
        SLOT_STATE_ON,
        SLOT_STATE_BET,
        SLOT_STATE_LEVER_DOWN,
        SLOT_STATE_ACCELATING,
        SLOT_STATE_ROLLING,
        SLOT_STATE_BREAKING,
        SLOT_STATE_RESULT_SEND,
        SLOT_STATE_RESULT
    }

    /**
     * Decides the outcome before any reel moves: one uniform draw in [0,1) is matched against the
     * cumulative thresholds, and the first threshold above it picks the symbol all three reels
     * will show.
     */
    public void start() {
        mSlotStatus = SlotState.SLOT_STATE_ACCELATING;
        mResult = null;

        // レア役の場合は全て同じ目
        double r = Math.random();
        int bVal = -1;

        // Example at setting 10: r = 0.40 fails 0.14, 0.28 and 0.36 but is below 0.44, so symbol 3
        // becomes a forced triple.
        for (int i = 0; i < mSlotSRate.length; i++) {
            if (r < mSlotSRate[i]) {
                bVal = i;
                break;
            }
        }

        // When no threshold matched, each reel gets a random symbol 0..7 and the draw repeats
        // until the three are not all equal, so only the forced path yields a triple.
        if (bVal < 0) {
            do {
                for (int i = 0; i < mReelNum; i++) {
                    mStopValueList[i] = (int) (Math.random() * 8);
                }
            } while ((mStopValueList[0] == mStopValueList[1]) && (mStopValueList[0] == mStopValueList[2]));
        } else {
            for (int i = 0; i < mReelNum; i++) {
                mStopValueList[i] = bVal;
            }

        }

        for (int i = 0; i < mReelNum; i++) {
            mDrumReelList[i].start();
        }
        // Re-enables every stop button for the new spin.
        for (int i = 0; i < 3; i++) {
            mStopButtonStatus[i] = false;
        }


    }

    // 回転中か
    public boolean isDrumReelRolling() {
        for (int i = 0; i < mReelNum; i++) {
            if (mDrumReelList[i].isRolling()) {
                return true;
            }
        }
        return false;
    }


    // タッチ位置のストップボタンの番号（なければ-1）
    private int getStopIndex(double x, double y) {
        // The first button whose rect contains the point wins; coordinates must already be
        // machine-local.
        int ix = (int) x;
        int iy = (int) y;
        for (int i = 0; i < mReelNum; i++) {
            if (mStopButtonRectList[i].contains(ix, iy)) {
                return i;
            }
        }
        return -1;
    }

    public void onTouch(double x, double y) {
        // Touch points arrive in screen space and are shifted into the machine's local layout
        // before any hit test.
        x = x - mDrawX;
        y = y - mDrawY;
        int ix = (int) x;
        int iy = (int) y;
        // The help and exit buttons respond in every state, before the state-specific handling
        // below.
        if (mHelpButtonRect.contains(ix, iy)) {
            RateDialog dlg = new RateDialog(mActivity);
            dlg.show();
        }

        if (mExitButtonRect.contains(ix, iy)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(mActivity.getResourcesString(R.array.exitconfirm_title_list));
            builder.setMessage(mActivity.getResourcesString(R.array.exitconfirm_text_list));
            builder.setPositiveButton(mActivity.getResourcesString(R.array.yesbutton_label_list),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            mActivity.finish();
                        }
                    });
            builder.setNegativeButton(mActivity.getResourcesString(R.array.nobutton_label_list),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }

        switch (mSlotStatus) {
            case SLOT_STATE_ON:
            case SLOT_STATE_BET:
                // A bet needs at least one coin left and fewer than three coins already bet; each
                // accepted tap restarts the coin-drop animation at frame 0.
                if ((mGameScreen.getCoinNum() > 0) && (mBetedNum < 3)) {
                    if (mCoinInRect.contains(ix, iy)) {
                        mGameScreen.onBet();
                        mCoinFallRectListIndex = 0;
                        mBetedNum++;
                        mActivity.playSE(MainActivity.SE_COININ);
                        mSlotStatus = SlotState.SLOT_STATE_BET;
                    }
                }
                // The lever accepts a pull only after at least one bet; it shows the lowered image
                // for the next 8 draw calls and hands the start to GameScreen.
                if (mBetedNum > 0) {
                    if (mLeverRect.contains(ix, iy)) {
                        mActivity.playSE(MainActivity.SE_LEVER);
                        mLeverDownCount = 8;
                        mSlotStatus = SlotState.SLOT_STATE_LEVER_DOWN;
                        mGameScreen.onStart();
                    }
                }
                break;
            case SLOT_STATE_ROLLING:
                // Each stop button stops its own reel once per spin, landing on the symbol chosen
                // in start(); taps outside the buttons or on used buttons do nothing.
                if (!mReelStopSwitching) {
                    mReelStopSwitching = true;
                    int index = getStopIndex(x, y);
                    if (index >= 0 && !mStopButtonStatus[index]) {
                        mDrumReelList[index].stop(mStopValueList[index]);
                        mStopButtonStatus[index] = true;
                        mActivity.playSE(MainActivity.SE_BUTTON_A);
                    }
                    mReelStopSwitching = false;
                }
                break;
        }
    }

    // カウントのゲッター
    public int getProcessCount() {
        // The frame counter kept by GameScreen, which drives every blink and cycle in draw.
        return mGameScreen.getProcessCount();
    }

    public SlotState getStatus() {
        return mSlotStatus;
    }

    private boolean mResult[];

    // 状態処理
    public void process() {
        // Only the spinning states change here; other states wait for touches or for resultOK().
        switch (mSlotStatus) {
            case SLOT_STATE_ACCELATING: {
                boolean accelerating = false;
                for (int i = 0; i < mReelNum; i++) {
                    // Stays in ACCELATING while any reel still reports REEL_STATE_ACCELATED, so
                    // stop buttons are ignored until every reel is up to speed.
                    if (mDrumReelList[i].getReelStatus() == SlotDrumReel.ReelState.REEL_STATE_ACCELATED) {
                        accelerating = true;
                    }
                }
                if (!accelerating) {
                    mSlotStatus = SlotState.SLOT_STATE_ROLLING;
                }
            }
            break;
            case SLOT_STATE_ROLLING: {
                boolean notAllStopped = false;

                for (int i = 0; i < mReelNum; i++) {
                    // The spin is scored only once every reel reports REEL_STATE_STOPPED.
                    if (mDrumReelList[i].getReelStatus() != SlotDrumReel.ReelState.REEL_STATE_STOPPED) {
                        notAllStopped = true;
                    }
                }
                if (!notAllStopped) {
                    mActivity.stopSE(MainActivity.SE_DRUMLOOP);


                    mSlotStatus = SlotState.SLOT_STATE_RESULT_SEND;

                    // 結果の計算くん
                    mResult = new boolean[3];
                    mResultStr = new String();
                    int coinNum = 0;
                    // Only the middle visible row counts: all three reels must show the same
                    // symbol there, and the payout is that symbol's multiplier times the bet, so
                    // symbol 5 at 20 with three coins bet pays 60.
                    if (((mDrumReelList[0].getViewValue(1) == mDrumReelList[1].getViewValue(1))) &&
                            ((mDrumReelList[1].getViewValue(1) == mDrumReelList[2].getViewValue(1)))) {
                        coinNum += mCellValueRate[mDrumReelList[0].getViewValue(1)];
                    }
                    coinNum *= mBetedNum;
                    mResultCoinNum = coinNum;
                    mGameScreen.onGameResult(coinNum);
                }
            }
            break;
        }

        // Reels advance on every tick, whatever the machine state.
        for (int i = 0; i < mReelNum; i++) {
            mDrumReelList[i].process();
        }
        // Every 60 ticks GameScreen is asked to refresh its frame-rate count.
        if (getProcessCount() % 60 == 0) {
            mGameScreen.onFPSCountUpdate();
        }
    }

    /**
     * Called after the result has been shown; a spin that won nothing goes straight to nextGame(),
     * while a win stays in SLOT_STATE_RESULT.
     */
    public void resultOK() {
        mSlotStatus = SlotState.SLOT_STATE_RESULT;
        if (mResultCoinNum < 1) {
            nextGame();
        }
    }

    public void setClip(Canvas canvas) {
        // While waiting for a bet only the coin-slot area is repainted; once a coin is in, the
        // lever area is added with a union so the lever can animate too; other states leave the
        // clip alone.
        switch (mSlotStatus) {
            case SLOT_STATE_ON:
                canvas.clipRect(mClipCoinIn);
                break;
            case SLOT_STATE_BET:
                canvas.clipRect(mClipCoinIn);
                canvas.clipRect(mClipLever, Region.Op.UNION);
                break;
        }
    }

    /**
     * Paints back to front inside the draw offset: reel background, reels, body, panel, stop
     * buttons, lever, score digits, bet digit, coin slot, falling coin, slot front, then fever
     * lights.
     */
    public void draw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        canvas.save();
        canvas.translate(mDrawX, mDrawY);
        canvas.drawBitmap(mDrumImage, 0, 0, null);
        for (int i = 0; i < mReelNum; i++) {
            mDrumReelList[i].setEffect(1);
            mDrumReelList[i].draw(canvas);
        }
        canvas.drawBitmap(mBodyImage, 0, mBodyImageY, null);
        if (mFeverState == 0) {
            canvas.drawBitmap(mPanelImageList[0], 0, 0, null);
        } else {
            // In fever the panel cycles through images 1 to 3, changing every 3 process counts.
            int z = (mGameScreen.getProcessCount() / 3) % 3 + 1;
            canvas.drawBitmap(mPanelImageList[z], 0, 0, null);
        }
        for (int i = 0; i < 3; i++) {
            // Stop buttons show lit only while the reels are rolling and that reel has not been
            // stopped yet.
            if (mSlotStatus == SlotState.SLOT_STATE_ROLLING) {
                if (mStopButtonStatus[i]) {
                    canvas.drawBitmap(mStopButtonImageList[0], mStopButtonRectList[i].left, mStopButtonRectList[i].top, null);
                } else {
                    canvas.drawBitmap(mStopButtonImageList[2], mStopButtonRectList[i].left, mStopButtonRectList[i].top, null);
                }
            } else {
                canvas.drawBitmap(mStopButtonImageList[0], mStopButtonRectList[i].left, mStopButtonRectList[i].top, null);
            }
        }

        // The lever counter drops once per draw, so the lowered image lasts for eight frames after
        // a pull.
        if (mLeverDownCount > 0) {
            canvas.drawBitmap(mLeverImageList[1], mLeverRect.left, mLeverRect.top, null);
            mLeverDownCount--;
        } else {
            canvas.drawBitmap(mLeverImageList[0], mLeverRect.left, mLeverRect.top, null);
        }

        int z = mVisibleCoinScore;
        int k = 0;
        // Writes the score right to left from the score rect's right edge, one digit width per
        // place; the do-while makes a score of 0 still draw one "0", and 305 draws 5, then 0, then
        // 3 further left.
        do {
            int s = z % 10;
            z /= 10;
            canvas.drawBitmap(mDigImageList[s], mCoinScoreRect.right - mDigImageList[s].getWidth() * k, mCoinScoreRect.top, null);
            k++;
        } while (z > 0);
        canvas.drawBitmap(mDigImageList[mBetedNum], mBetRect.left, mBetRect.top, null);
        // The coin slot blinks, switching every 10 process counts, only while another bet is
        // possible.
        if (((mSlotStatus == SlotState.SLOT_STATE_BET) || (mSlotStatus == SlotState.SLOT_STATE_ON))
                && (mBetedNum < 3) && (mGameScreen.getCoinNum() > 0)) {
            int gcount = getProcessCount() / 10;
            if ((gcount % 2) == 0) {
                canvas.drawBitmap(mCoinINBackImageList[1], mCoinInRect.left, mCoinInRect.top, null);
            } else {
                canvas.drawBitmap(mCoinINBackImageList[0], mCoinInRect.left, mCoinInRect.top, null);
            }
        } else {
            canvas.drawBitmap(mCoinINBackImageList[0], mCoinInRect.left, mCoinInRect.top, null);
        }
        if (mCoinFallRectListIndex >= 0) {
            canvas.save();
            // Clipping at the slot's bottom makes the coin vanish as it passes into the slot, and
            // the frame index then moves on, ending the animation after frame 29.
            canvas.clipRect(0, 0, mCoinFallRectList[mCoinFallRectListIndex].right, mCoinInRect.bottom);
            canvas.drawBitmap(mCoinImage, mCoinRect, mCoinFallRectList[mCoinFallRectListIndex], null);
            canvas.restore();
            mCoinFallRectListIndex++;
            if (mCoinFallRectListIndex >= 30) {
                mCoinFallRectListIndex = -1;
            }
        }

        canvas.drawBitmap(mCoinINForeImage, mCoinInRect.left, mCoinInRect.top, null);
        if (mFeverState > 0) {
            // Fever lights cycle through three images every 25 counts with a fourth blank phase,
            // and the stop buttons are repainted in a chase that moves every 5 counts, covering
            // their earlier state.
            int index = (mGameScreen.getProcessCount() / 25) % 4;
            if (index < 3) {
                canvas.drawBitmap(mFeverLightImageList[index], 0, mFeverLightY, null);
            }
            for (int i = 0; i < 3; i++) {
                int index2 = (mGameScreen.getProcessCount() / 5) % 3;
                if (index2 == i) {
                    canvas.drawBitmap(mStopButtonImageList[0], mStopButtonRectList[i].left, mStopButtonRectList[i].top, null);
                } else {
                    canvas.drawBitmap(mStopButtonImageList[2], mStopButtonRectList[i].left, mStopButtonRectList[i].top, null);
                }
            }
        }
        canvas.restore();
    }
}
