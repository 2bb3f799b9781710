/*
 * Models a wall or panel cell as a DataUnit with its own image, optional label and grid position.
 * It draws itself and counts down per-unit event cooldowns on each draw. isGmkEvent lets a unit
 * trigger the panel once per cooldown. Panel attacks take two calls: a setup method first stores
 * an attack rectangle derived from the unit's hit rectangle, then the matching isPanelAtk check
 * tests other units against it. Until a setup method runs, every check returns false.
 */
package jp.peldavio.actiongroup;

import android.graphics.Canvas;
import android.graphics.RectF;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETLabel;

//城壁データ
class DataGmk extends DataUnit {

    TETLabel labelGmk;
    TETBitmap bmpDataGmk = new TETBitmap();
    int type;
    int row;
    int col;

    private RectF panelAtkRect;

    //ユニットごとのイベントインターバル
    //イベントが発生した場合、カウントをセットする
    //描画ごとに1ずつ減らし、0になったらイベントを発行可能にする。
    private int[] eventIntervalArr = new int[4];

    //描画処理
    //インターバルカウントの更新を行う
    //in countFlag 画像の更新を行うかどうか
    //in canvas 描画用Canvas
    void drawCanvas(boolean countFlag,Canvas canvas) {
        if (isDelete) {
            return;
        }

        if (countFlag) {
            bmpDataGmk.setNextBmpIdx();
        }

        //自身を表示する
        bmpDataGmk.drawCanvas(baseX, baseY, canvas);
        //ラベルを表示する
        if (labelGmk!=null) {
            labelGmk.drawCanvas(baseX, baseY, canvas);
        }

        //インターバルを1カウント減らす
        for (int idx = 0;idx < eventIntervalArr.length;idx++) {
            if (eventIntervalArr[idx] > 0) {
                eventIntervalArr[idx]--;
            }
        }
    }

    //外観の表示サイズを設定する
    //in imgW 幅
    //in imgH 高さ
    void setDrawSize(float imgW,float imgH) {
        // Centres the image inside the baseSize cell. For example, if baseSize were 200, a 160x120
        // image would sit at offset (20,40).
        float movePixel = (baseSize-imgW)/2f;
        float movePixelH = (baseSize-imgH)/2f;
        bmpDataGmk.setPos(movePixel, movePixelH);
        bmpDataGmk.setSize(imgW, imgH);

        //当たり判定は変更しない
    }

    //外観のサイズを変更する POS含む
    void changeDrawSize(float imgW,float imgH) {
        float movePixel = (baseSize-imgW)/2f;
        float movePixelH = (baseSize-imgH)/2f;
        bmpDataGmk.setPos(movePixel, movePixelH);
        bmpDataGmk.setSize(imgW, imgH);
    }

    //ゲートイベントが発生するかどうかチェックする
    //発生する場合カウントをセットする
    //in unit イベント対象ユニット
    boolean isGmkEvent(DataUnit unit) {
        //ワープ中、インターバル中、削除済みの場合はFALSE
        if ((!unit.isWarp)&&(eventIntervalArr[unit.idx] <= 0)&&(!isDelete)) {
            //インターバルの設定
            eventIntervalArr[unit.idx] = 10;
            return true;
        }
        return false;
    }

    //インターバルカウントを一括で変更する
    void setEventIntervalAll(int count) {
        // Setting every unit's count at once, for example to a positive value, blocks gate events
        // for all units for that many draws.
        for (int idx=0;idx<eventIntervalArr.length;idx++) {
            eventIntervalArr[idx] = count;
        }
    }

    //パネルアタックBOMB設定
    void setupPanelAtkRectBomb() {
        panelAtkRect = createAtkRect(180);
    }

    //縦レーザーファイア
    void setupPanelAtkRectLaserV() {
        RectF rect = createAtkRect(-15);

        // The hit rectangle is first shrunk by 15 px on each side, then stretched 1050 px up and
        // down into a vertical beam.
        rect.top -= 1050;
        rect.bottom += 1050;

        panelAtkRect = rect;
    }

    //横レーザーファイア
    void setupPanelAtkRectLaserH() {
        RectF rect = createAtkRect(-15);

        rect.left -= 1050;
        rect.right += 1050;

        panelAtkRect = rect;
    }

    //十字レーザーファイア
    void setupPanelAtkRectLaserJ() {
        // The cross and diagonal setups store only the shrunk cell. isPanelAtkLaserJ and
        // isPanelAtkLaserC build their beams at check time.
        panelAtkRect = createAtkRect(-15);
    }

    //斜めレーザー
    void setupPanelAtkRectLaserC() {
        panelAtkRect = createAtkRect(-15);
    }

    private RectF createAtkRect(int sub) {
        RectF rect = hitRect();

        // A positive sub grows the rectangle on every side (the bomb uses 180), and a negative sub
        // shrinks it.
        rect.left -= sub;
        rect.top -= sub;
        rect.right += sub;
        rect.bottom += sub;

        return rect;
    }

    //bomb
    boolean isPanelAtkBomb(DataUnit unit) {
        if (panelAtkRect == null) {
            return false;
        }
        //範囲にいるかどうかで反応
        return RectF.intersects(panelAtkRect, unit.hitRect());
    }

    //レーザー直線縦
    boolean isPanelAtkLaserV(DataUnit unit) {
        if (panelAtkRect == null) {
            return false;
        }
        //範囲にいるかどうかで反応
        return RectF.intersects(panelAtkRect,  unit.hitRect());
    }

    //レーザー直線横
    boolean isPanelAtkLaserH(DataUnit unit) {
        if (panelAtkRect == null) {
            return false;
        }
        //範囲にいるかどうかで反応
        return RectF.intersects(panelAtkRect,  unit.hitRect());
    }

    //レーザー十字
    boolean isPanelAtkLaserJ(DataUnit unit) {
        if (panelAtkRect == null) {
            return false;
        }

        // The cross is built from copies, so the stored rectangle stays the small cell for later
        // checks.
        RectF rectV = new RectF(panelAtkRect);
        rectV.top -= 1050;
        rectV.bottom += 1050;

        RectF rectH = new RectF(panelAtkRect);
        rectH.left -= 1050;
        rectH.right += 1050;

        //範囲にいるかどうかで反応
        return (RectF.intersects(rectV,  unit.hitRect()))||(RectF.intersects(rectH,  unit.hitRect()));
    }

    //斜めレーザー
    boolean isPanelAtkLaserC(DataUnit unit) {
        if (panelAtkRect == null) {
            return false;
        }

        //横方向の距離が一定以上離れている場合はヒットしない
        float movePixel = unit.getBaseCenterX()-getBaseCenterX();
        // The horizontal distance between centres limits the diagonals to 830 px to either side.
        if (Math.abs(movePixel) > 830f) {
            return false;
        }

        RectF rectC1 = new RectF(panelAtkRect);
        // The copies are placed with their top-left at the same horizontal offset from baseX and
        // plus or minus that offset vertically from baseY, so they sit on the two 45-degree lines
        // through the panel, level with the unit's column. For example, a unit 300 px to the right
        // is tested against cells at (baseX+300, baseY-300) and (baseX+300, baseY+300).
        rectC1.offsetTo(baseX+movePixel, baseY - movePixel);

        RectF rectC2 = new RectF(panelAtkRect);
        rectC2.offsetTo(baseX+movePixel, baseY + movePixel);

        //範囲にいるかどうかで反応
        return (RectF.intersects(rectC1,  unit.hitRect()))||(RectF.intersects(rectC2,  unit.hitRect()));
    }
}
