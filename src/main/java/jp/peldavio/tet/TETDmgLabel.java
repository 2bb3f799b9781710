/*
 * Damage label that starts 27 above its point, settles 3 per frame until frame 10, and is flagged
 * for deletion at frame 60.
 */
package jp.peldavio.tet;

import android.graphics.Canvas;

class TETDmgLabel extends TETLabel {
    boolean isDelete = false;
    int hitNum = 0;
    int labelKind = 0;
    @Override
    public void drawCanvas(float cx, float cy, Canvas canvas) {
        drawCount++;
        int count = drawCount;
        if (count < 10) {
            cy -= 30 - (count * 3);
        }
        super.drawCanvas(cx, cy, canvas);
        if (count >= 60) {
            isDelete = true;
        }
    }
}
