/*
 * A frame-by-frame sprite animation that can follow a unit. Each draw offsets by movePower times
 * the frame counter, then adds its own position and the target's. It advances to the next bitmap
 * after maxDrawCount+1 draws and sets isDelete once it has passed the last one.
 */
package jp.peldavio.realtimemulti;

import android.graphics.Canvas;

class DataEffect {
    DataUnit target;
    private DataImg img;
    private int mBmpIdx;
    private int mMaxBmpIdx;
    private int mDrawCount;
    int maxDrawCount;
    int kind;
    boolean isDelete;
    float x;
    float y;
    float movePowerX;
    float movePowerY;

    DataEffect(DataImg img) {
        this.img = img;
        // The frame count is cached at creation; deletion is triggered when mBmpIdx reaches it.
        mMaxBmpIdx = img.getMaxImg();
    }

    void draw(float x, float y, Canvas canvas) {
        // 移動計算
        x += movePowerX * mDrawCount;
        y += movePowerY * mDrawCount;
        // 共通のx,yに加算
        x += this.x;
        y += this.y;
        // ユニットのx,yに加算
        if(target != null) {
            x += target.x;
            y += target.y;
        }
        // 指定の座標に描画
        img.draw(mBmpIdx, x, y, canvas);

        // カウンタ加算
        mDrawCount++;

        // 指定カウントを超えたらカウンタを0にし、次の番号へ
        if(mDrawCount > maxDrawCount) {
            mDrawCount = 0;
            mBmpIdx++;
            // リストの最後を超えたら削除
            if(mBmpIdx >= mMaxBmpIdx) {
                isDelete = true;
            }
        }
    }
}
