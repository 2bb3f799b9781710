/*
 * A floating label that slides down into place, then flags itself for removal after a fixed number
 * of draws.
 */
package jp.peldavio.realtimemulti;

import android.graphics.Canvas;

class DataDmgLabel extends DataLabel {
    int kind;       // 表示の種類
    DataUnit target;// 表示対象

    int drawCount;  // 表示カウンタ
    boolean isDelete;   // true: 削除

    static final int DMG   = 0;
    static final int HEAL  = 1;
    static final int HIT   = 2;
    static final int MISS  = 3;
    static final int REVIVE= 4;
    static final int POISON= 5;

    private static final int MAX_DRAW_COUNT = 60;

    @Override
    void draw(float x, float y, Canvas canvas) {
        // Labelの描画
        if(drawCount < 10) {
            // For the first 10 draws the label starts 100 px higher and drops 10 px per draw:
            // count 0 gives -100 and count 9 gives -10.
            y -= (100 - drawCount * 10);
        }
        super.draw(x, y, canvas);

        // カウンタ
        drawCount++;

        // 指定カウントを超えたら削除フラグON
        if (drawCount > MAX_DRAW_COUNT) {
            // The counter is incremented before this check, so the flag is set on the 61st draw;
            // removal is left to whoever reads isDelete.
            drawCount = 0;
            isDelete = true;
        }
    }
}
