/*
 * Drives and draws one slot reel as a vertical strip of 8 symbols in shuffled order, showing a
 * two-cell window of it. The constructor shuffles the symbols, setReelSize fixes pixel sizes and
 * speed limits, and init renders the strip into one tall bitmap from the SlotMachine's cell
 * images, so these must run in that order. After start, each frame calls process to move the reel
 * position and then draw to copy the matching slice of the strip onto the canvas. stop(value)
 * works only while the reel spins at full speed; it swaps speed-based motion for a precomputed
 * slowdown curve that ends on a whole cell.
 */
package com.example.slot_prot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 *
 * スロットリールの描画情報
 * ここでは 3個描画 さらに 1個の余白を描画する
 */
public class SlotDrumReel {
    /**
     * リールの絵柄数　サイズ固定
     */
    private final int mReelRows;
    /**
     * 画面に表示するリールの絵柄数
     */
    private final int mReelViewRows;

    /**
     * Only start, stop, process and reset change this; process acts on ACCELATED and BREAKING_1,
     * while ROLLING keeps the last speed and STOPPED keeps a speed of zero.
     */
    private SlotDrumReel.ReelState mReelStatus = SlotDrumReel.ReelState.REEL_STATE_NONE;
    private SlotMachine mMachine;
    private int mEffect;
    private Rect mEffectCellRect;
    private Paint mEffectPaint;
    /**
     * リールに使う画像
     */
    private Bitmap mReelImage;
    /**
     * リール画像の高さ
     */
    private int mReelImageHeight;
    /**
     * リールの絵の大きさ
     */
    private int mReelCellImageWidth;
    private int mReelCellImageHeight;
    /**
     * リールの大きさ
     */
    private int mReelCellWidth;
    private int mReelCellHeight;
    /**
     * リールの各位置に描画する絵柄の値
     */
    private int[] mCellValues;
    /**
     * リールの値に対応する位置番号
     */
    private int[] mReelValueIndexList;

    private Rect mDrawRect;

    /**
     * リールの位置(絶対位置)
     */
    private double mReelPos;
    /**
     * リールの停止パターン
     */
    private double[] mReelPosList;
    /**
     * リールの速度
     */
    private double mReelSpeed;
    /**
     *  リールの加速度
     */
    private double mReelDSpeed;
    /**
     * リールの最大速度
     */
    private double mMaxSpeed;
    /**
     * リールの加速度
     */
    private double mAccelateDSpeed;
    /**
     * リールの停止動作時間
     */
    double mBreakingLength;
    /**
     * 停止動作開始時間
     */
    private long mBreakMS;

    /**
     * リール画像上の表示領域
     */
    private Rect mReelViewRect;
    /**
     * 表示矩形の一貫性確保のための変数
     */
    private Rect mDrumReelRect;

    /**
     * 前回処理時刻
     */
    private long mPrevProcessMS;

    // リールの状態
    public enum ReelState {
        /**
         * 初期状態 起動時の状態
         */
        REEL_STATE_NONE,
        /**
         * リール加速状態 リールの加速中(リールスタート時の加速)
         * ->REEL_STATE_ACCELATEDからREEL_STATE_ROLLINGに状態遷移
         */
        REEL_STATE_ACCELATED,
        /**
         * リール回転中 最大速度で回転している状態(定速)
         */
        REEL_STATE_ROLLING,
        /**
         * リール停止動作中 その１ 減速中
         */
        REEL_STATE_BREAKING_1,
        /**
         * リール停止動作中 その２
         */
        REEL_STATE_BREAKING_2,
        /**
         * リール停止動作中 その３
         */
        REEL_STATE_BREAKING_3,
        /**
         * リール停止中 停止させるときの最終ステップ
         */
        REEL_STATE_STOPPED,
    }

    public void setEffect(final int effect) {
        mEffect = effect;
    }

    /**
     * リールの絵の大きさを設定する
     * @param w
     * @param h
     */
    public void setReelImageSize(int w,int h){
        mReelCellImageWidth=w;
        mReelCellImageHeight=h;
    }

    /**
     * リールの絵柄のサイズ（Imageからリサイズされない）絵柄の画像サイズ
     * @param w
     * @param h
     */
    public void setReelSize(int w, int h) {
        mReelCellWidth = w;
        mReelCellHeight = h;

        double reel_height = (double)mReelCellHeight;
        // For a cell height of 160 px the acceleration is 0.002 px/ms² and the top speed is 2
        // px/ms, so 16 ms frames add 0.032 each and reach full speed after about 63 frames.
        mAccelateDSpeed  = reel_height/80000.0;
        mMaxSpeed = 1.0 +  (double) mReelCellHeight/160.0;

        // Both rects are two cells tall, which matches the two-cell slice draw cuts out, so by
        // default the strip is drawn at 1:1; the constructor must already have created these Rect
        // objects.
        mDrawRect.set(0,0,mReelCellWidth-1,mReelCellHeight*2-1);
        mReelViewRect.set(0,0,mReelCellWidth-1,mReelCellHeight*2-1);
        mDrumReelRect.set(mDrawRect);
        mEffectCellRect = new Rect(0,0,mReelCellWidth,mReelCellHeight);
    }

    /**
     * Returns the rect filled by setReelSize; setDrawRect replaces mDrawRect with a copy and does
     * not change this one.
     */
    public Rect getRect(){ return mDrumReelRect; }

    /**
     * 初期化
     * リールの画像を作成する
     */
    public void init() {
        // Needs setReelSize first for the cell size, and the machine must be able to supply a cell
        // image for every value 0 to 7.
        this.createReelImage();
    }

    public SlotDrumReel(SlotMachine parent) {
        mMachine = parent;
        mReelRows = 8;
        mReelViewRows = 3;

        // リールは絵柄分文字を用意する
        // 均等に並んでいるこを使う
        mCellValues = new int[mReelRows];
        for (int i = 0; i < mReelRows; i++) {
            mCellValues[i] = i%8;
        }
        // 8回ランダムに並んでいるものをスワップまたは入れ替えする
        for (int i = 0; i < mReelRows; i++) {
            // Each pass swaps two random slots, or does nothing if both picks are the same, so
            // each value stays in the strip exactly once.
            int idx1 = (int) Math.floor(Math.random() * mCellValues.length);
            int idx2 = (int) Math.floor(Math.random() * mCellValues.length);
            if (idx1 != idx2) {
                int temp = mCellValues[idx1];
                mCellValues[idx1] = mCellValues[idx2];
                mCellValues[idx2] = temp;
            }
        }

        // 絵柄の値ごとに、その絵柄の一つ前の位置番号を記録する
        mReelValueIndexList = new int[mReelRows];
        // For each value, stores the slot just before it, wrapping from slot 0 to slot 7; stop
        // starts the slowdown from there.
        for (int i = 0; i < mReelRows; i++) {
            for (int j = 0; j < mReelRows; j++) {
                if (mCellValues[j] == i) {
                    if (j > 0) mReelValueIndexList[i] = j - 1;
                    else mReelValueIndexList[i] = mReelRows - 1;
                }
            }
        }

        mDrawRect = new Rect();        // 描画領域の初期化
        mReelViewRect = new Rect();  // 表示領域の初期化
        mDrumReelRect = new Rect();
        mEffectPaint = new Paint();
        mEffectPaint.setStyle(Paint.Style.FILL);
    }

    public void setReelImage(){
        // Eleven rows: the 8 strip rows plus copies of rows 0 to 2 at the bottom, so a three-row
        // view that starts as low as row 8 still reads real pixels without wrapping.
        mReelImage = Bitmap.createBitmap(mReelCellWidth,mReelCellHeight*(mReelRows+mReelViewRows),Bitmap.Config.ARGB_8888);
        mReelImageHeight = mReelImage.getHeight();
        Canvas bitmapCanvas = new Canvas(mReelImage);
        for (int row = 0; row < mReelRows + mReelViewRows; row++) {
            // 絵柄の画像インデックスを指定し、描画するY座標かける基準値は一つ分の絵柄の高さ
            Bitmap img = mMachine.getReelCellImage(mCellValues[row%mReelRows]);
            bitmapCanvas.drawBitmap(img,0,row*mReelCellHeight,null);
        }
    }
    /**
     * リールの画像を作成
     */
    private void createReelImage() {
        mReelImage = Bitmap.createBitmap(mReelCellWidth,mReelCellHeight*(mReelRows+mReelViewRows),Bitmap.Config.ARGB_8888);
        mReelImageHeight = mReelImage.getHeight();
        Canvas bitmapCanvas = new Canvas(mReelImage);
        for (int row = 0; row < mReelRows + mReelViewRows; row++) {
            // 絵柄の画像インデックスを指定し、描画するY座標かける基準値は一つ分の絵柄の高さ
            Bitmap img = mMachine.getReelCellImage(mCellValues[row%mReelRows]);
            bitmapCanvas.drawBitmap(img,0,row*mReelCellHeight,null);
        }
    }
    public void setDrawRect(Rect rect) {
        mDrawRect = new Rect(rect);        // 指定された描画領域をコピーする
    }

    public ReelState getReelStatus() {
        return mReelStatus;
    }

    public int getViewValue(int idx) {
        // Adds the whole cells scrolled past to idx and wraps by 8; for example, a position of 2.5
        // cells with idx 1 reads slot 3.
        idx = idx + (int) (mReelPos / mReelCellHeight);
        return mCellValues[idx%mReelRows];
    }

    /**
     * 外部から状態を参照する
     * 回転中?
     * @return 加速中・回転中・停止動作中なら true
     */
    public boolean isRolling() {
        return mReelStatus == ReelState.REEL_STATE_ACCELATED ||
                mReelStatus == ReelState.REEL_STATE_ROLLING ||
                mReelStatus == ReelState.REEL_STATE_BREAKING_1 ||
                mReelStatus == ReelState.REEL_STATE_BREAKING_2 ||
                mReelStatus == ReelState.REEL_STATE_BREAKING_3;
    }

    /**
     * 初期化動作
     * リールの位置を０にもどす
     * 速度を停止状態に戻す
     * 加速度を停止状態に戻す
     */
    public void reset() {
        mReelStatus = ReelState.REEL_STATE_NONE;
        mReelPos = 0.0;
        mReelSpeed = 0.0;
        mReelDSpeed = 0.0;
        mBreakingLength = 0.0;
        mBreakMS = 0;
    }

    /**
     * 回転開始処理
     * リールの状態を加速開始中に設定する
     * リールの加速度を設定する
     */
    public void start() {
        mReelStatus = SlotDrumReel.ReelState.REEL_STATE_ACCELATED;
        mReelDSpeed = mAccelateDSpeed;
    }

    /**
     * リールの停止の準備
     * @param i 停止させる絵柄の値
     */
    public void stop(int i) {
        // 定速回転中のみ停止できる
        if (mReelStatus != ReelState.REEL_STATE_ROLLING) return;
        // The index is always between 0 and 7 here, so the idx < 0 branch is only a guard.
        int idx = mReelValueIndexList[i];
        if (idx < 0) {
            idx = mReelRows - 1;
        }
        int damy = mCellValues[idx];
        // Kept in cell units, not pixels, as the first entry of the stop curve; process converts
        // it to pixels.
        mReelPos  = idx;
        mReelStatus = ReelState.REEL_STATE_BREAKING_1;
        mBreakingLength = 0;
        // 停止開始からの経過ミリ秒ごとの位置を用意しておく
        mReelPosList = new double[500 * 13];

        mReelPosList[0] = mReelPos;
        // 値を計算
        for (int idx_pos_list = 1; idx_pos_list < 500 * 13; idx_pos_list++) {
            // Each entry is one millisecond after stop; the step shrinks from 0.004 cell at entry
            // 1 to about 0.00053 cell at the last entries (2 / 3749), so the reel slows down
            // smoothly.
            mReelPosList[idx_pos_list] =
                    mReelPosList[idx_pos_list-1] + 2.0 /((double)(idx_pos_list/2)+500.0);
        }
        // Floors the final entry so the reel comes to rest exactly on a cell boundary.
        mReelPosList[mReelPosList.length-1] =Math.floor(mReelPosList[mReelPosList.length-2]);
        mBreakMS = mMachine.getTime();
    }
    /**
     * リールの状態更新処理
     */
    public void process() {

        long milliTime = mMachine.getTime();
        // Clamps the frame time to 5 to 40 ms so a long pause cannot make the reel jump; on the
        // first call the previous time is 0, so that step counts as 40 ms.
        int elapsedMS = (int) (milliTime - mPrevProcessMS);
        if (elapsedMS < 5) elapsedMS = 5;
        if (elapsedMS > 40) elapsedMS = 40;

        mPrevProcessMS = milliTime;
        // リールに関する処理
        switch (mReelStatus) {
            // リール加速状態 リールの加速中(リールスタート時の加速)
            // REEL_STATE_ACCELATEDからREEL_STATE_ROLLINGに状態遷移
            case REEL_STATE_ACCELATED:
                // 速度がきまるときは等加速度運動とする
                mReelSpeed += mReelDSpeed * ((double)elapsedMS);
                // 最大速度を超えた場合は最大速度で切る
                if (mReelSpeed > mMaxSpeed) {
                    mReelSpeed = mMaxSpeed;
                    mReelDSpeed = 0.0;
                    mReelStatus = ReelState.REEL_STATE_ROLLING;
                }
                break;
            case REEL_STATE_BREAKING_1:
                mReelSpeed = 0.0;                        // 位置は停止パターンから決める

                int bi;
                // The elapsed milliseconds since stop index the curve directly, so the slowdown
                // takes 6500 ms however often process runs.
                bi = (int) (mMachine.getTime()-mBreakMS);
                if (bi < 0 ) { bi = 0; }
                if (bi >= mReelPosList.length) {
                    mReelStatus = ReelState.REEL_STATE_STOPPED;
                    // 停止位置にする 停止指示の絶対位置
                    mReelPos = mReelPosList[mReelPosList.length-1]*(double)mReelCellHeight;
                    // Converts cells to pixels and wraps into the 8-cell strip, truncating the
                    // fraction.
                    mReelPos = ((int)mReelPos)%(mReelCellHeight*mReelRows);  // 無理矢理位置合わせ
                    mReelSpeed = 0.0;
                    break;
                }
                mReelPos = mReelPosList[bi]*(double)mReelCellHeight;
                mReelPos = ((int)mReelPos)%(mReelCellHeight*mReelRows);  // 無理矢理位置合わせ
                break;
        }
        // 処理全般
        mReelPos = mReelPos + (mReelSpeed * (double) elapsedMS);
        // Subtracts one strip length only when the position passes 8 cells, so a position equal to
        // 8 cells is left as is, which the three copied rows at the bottom of the bitmap cover.
        if (mReelPos > mReelCellHeight* mReelRows) {
            mReelPos = mReelPos - (double) (mReelCellHeight* mReelRows);
        }
        // The view spans three cells from the current position, and draw trims half a cell from
        // each end of it.
        mReelViewRect.set(0, (int)mReelPos, mReelCellWidth - 1,
                (int)mReelPos + mReelCellHeight * mReelViewRows - 1);
    }

    /**
     * リール側の描画処理
     * @param canvas
     */
    public void draw(Canvas canvas) {
        if (canvas == null) return;
        mEffect = 0;
        if (mEffect>0) {
            canvas.save();
            canvas.translate(mDrawRect.left, mDrawRect.top + mReelCellHeight / 2);
            // Steps through a 6-phase cycle every 9 process counts; phases 4 and 5 fill nothing,
            // so the highlight blinks.
            switch ((mMachine.getProcessCount() / 9) % 6) {
                case 0:
                    mEffectPaint.setARGB(255, 252, 252, 216);
                    canvas.drawRect(mEffectCellRect, mEffectPaint);
                    break;
                case 1:
                case 2:
                    mEffectPaint.setARGB(255, 232, 232, 160);
                    canvas.drawRect(mEffectCellRect, mEffectPaint);
                    break;
                case 3:
                    mEffectPaint.setARGB(255, 252, 252, 216);
                    canvas.drawRect(mEffectCellRect, mEffectPaint);
                    break;
            }
            canvas.restore();
        }

        // 通常描画 上下半分ずつを除いた範囲の絵柄を表示する
        Rect rect = new Rect(mReelViewRect.left,mReelViewRect.top+mReelCellHeight/2,
                mReelViewRect.right,mReelViewRect.bottom-mReelCellHeight/2);
        // The slice is scaled to mDrawRect, so a draw rect of another size stretches the symbols.
        canvas.drawBitmap(mReelImage, rect, mDrawRect, null);
    }
}
