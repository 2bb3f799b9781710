/*
 * Builds the visual effects for battle actions on top of TETEffect. Each setEff* method creates an
 * effect record through createDataEff, with a resource index, width, height and one more
 * parameter, and then places it on a unit, at a fixed stage point, or as a move between two
 * points. setEffStartAction chooses the opening presentation for a round from the two support
 * flags and the queued commands. It calls setEffSyncLine, which draws one line for every pairing
 * of a player unit and an enemy unit that issue commands.
 */
package jp.peldavio.realtimegroup;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataEff;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETEffect;
import jp.peldavio.tet.TETViewItemBox;

class GameEffect extends TETEffect {

    GameEffect(Context c) {
        super(c);
    }

    // 攻撃
    void setEffAtk(TETDataUnit userData) {
        // Enemy attacks use resource 1 and all other units use resource 2.
        int idx = userData.isEnemy() ? 1 : 2;
        TETDataEff eff = createDataEff(idx, 300, 300, 5);
        addEff(eff, userData);
    }

    // 防御
    void setEffDef(TETDataUnit userData) {
        TETDataEff eff = createDataEff(3, 380, 380, 2);
        addEff(eff, userData);
    }

    // ヒール
    void setEffHeal(TETDataUnit userData) {
        TETDataEff eff = createDataEff(4, 380, 380, 2);
        addEff(eff, userData);
    }

    // チャージ
    void setEffCharge(TETDataUnit userData) {
        TETDataEff eff = createDataEff(5, 380, 380, 2);
        addEff(eff, userData);
    }

    // スキル
    void setEffSkl(TETDataUnit userData, TETDataUnit targetData) {
        // スキルマーク
        int effRes = 6;
        TETDataEff eff = createDataEff(effRes, 480, 320, 0);

        // 始点座標
        float bCenterX = userData.getBaseCenterX();
        float bCenterY = userData.getBaseCenterY();
        // 目標座標
        float tCenterX = targetData.getBaseCenterX();
        float tCenterY = targetData.getBaseCenterY();

        // 方向/角度
        float sizeWH = 100f;
        // The start point is moved 100 toward the opponent's side. For example, a player at center
        // (500, 1000) aiming at (1200, 1000) gives x1 = 400, d = 0 and a = 800, so atan2 returns
        // 0° and the rotation is 180. The int cast truncates, so 45.7° becomes 225.
        float dX = (userData.isPlayer()) ? -sizeWH : sizeWH;
        float x1 = bCenterX + dX;
        float y1 = bCenterY;
        float d = tCenterY - bCenterY;
        float a = tCenterX - x1;
        double f = Math.toDegrees(Math.atan2(d, a));
        int moveFDegrees = 180 + (int) f;
        int moveTime = 8;

        // エフェクトセット
        addEffMove(eff, moveTime, x1, y1, tCenterX, tCenterY, moveFDegrees);
    }

    // 全体攻撃
    void setEffCoopAtk(TETDataUnit userData) {
        int effRes = 7;
        TETDataEff eff = createDataEff(effRes, 600, 1300, 1);

        float x1, x2;
        float y1 = 1050;
        // An enemy's coop attack travels from x 940 to 1340, and a player's travels from 500 to
        // 100, both at y 1050.
        if(userData.isEnemy()) {
            x1 = 940;
            x2 = 1340;
        }
        else {
            x1 = 500;
            x2 = 100;
        }

        addEffMove(eff, 10, x1, y1, x2, y1);
    }

    // 全体スキル
    void setEffCoopSkl(TETDataUnit userData) {
        int effRes = 8;
        TETDataEff eff = createDataEff(effRes, 1500, 1500, 1);
        float x1, x2;
        float y1 = 1050;
        if(userData.isEnemy()) {
            x1 = 0;
            x2 = 1640;
            // Only the enemy version is rotated 180°, and it crosses the stage from 0 to 1640.
            eff.angle = 180f;
        } else {
            x1 = 1440;
            x2 = -200;
        }
        addEffMove(eff, 25, x1, y1, x2, y1);
    }

    // 爆発
    void setEffExplosion(TETDataUnit userData){
        TETDataEff eff = createDataEff(21, 380, 380, 2);
        addEff(eff, userData);
    }

    // ダウン
    void setEffDown(TETDataUnit userData){
        TETDataEff eff = createDataEff(23, 380, 380, 2);
        addEff(eff, userData);
    }

    // アクション開始
    void setEffStartAction(boolean isSuppP, boolean isSuppE,
                           ArrayList<TETDataCmd> cmdList, DataUnit[] unitData) {
        // Both sides supporting shows the gold background, one side shows blue, and both cases
        // play SE 24. With no support, sync lines are drawn when more than one command is queued.
        // Then the first command of kind 6, or of kind above 100, picks the flash and ends the
        // loop; other kinds are skipped.
        if(isSuppP && isSuppE) {
            sound.playSE(24);
            tetViewStage.coopBackShowGold();
        } else if(isSuppP || isSuppE) {
            sound.playSE(24);
            tetViewStage.coopBackShowBlue();
        } else {
            if(cmdList.size() > 1) setEffSyncLine(cmdList, unitData);

            for (TETDataCmd cmd : cmdList) {
                if (cmd.kind == 6) {
                    tetViewStage.screenFlashBack(50, Color.BLACK, 180);
                    break;
                } else if (cmd.kind > 100) {
                    // Item commands carry the item kind offset by 100; for example, kind 105 is
                    // item kind 5.
                    int itemKind = cmd.kind - 100;
                    if (TETViewItemBox.isStrongItem(itemKind)) {
                        sound.playSE(23, 1.0f);
                        tetViewStage.screenFlashBack(90, Color.BLACK, 180);
                        if (TETViewItemBox.isEnemyTargetItem(itemKind)) {
                            tetViewStage.screenScaleRight(70);
                        } else {
                            tetViewStage.screenScaleLeft(70);
                        }
                    } else {
                        tetViewStage.screenFlashBack(60, Color.BLACK, 180);
                    }
                    break;
                }
            }
        }
    }

    // 同期線
    void setEffSyncLine(ArrayList<TETDataCmd> cmdList, DataUnit[] unitData){

        ArrayList<DataUnit> ulP = new ArrayList<DataUnit>();
        ArrayList<DataUnit> ulE = new ArrayList<DataUnit>();

        // Units are split by isPlayer, and each player–enemy pair gets one line. Two players and
        // three enemies give six lines, and a unit with several commands appears more than once.
        for(TETDataCmd cmd : cmdList){
            DataUnit u = unitData[cmd.userIdx];
            if(u.isPlayer()) ulP.add(u);
            else ulE.add(u);
        }

        for(DataUnit p : ulP) {
            for(DataUnit e : ulE) {
                setEffSyncLine(p, e);
            }
        }
    }

    // 同期線
    private void setEffSyncLine(DataUnit p, DataUnit e){

        // セル位置
        int cIdxP, cIdxE;
        // Callers pass units from the player list as p, so the first branch runs: cIdxP comes from
        // e and cIdxE from p.
        if(p.isPlayer()){
            cIdxP = e.cellIdx;
            cIdxE = p.cellIdx;
        } else{
            cIdxP = p.cellIdx;
            cIdxE = e.cellIdx;
        }

        TETDataEff eff = createDataEff(36, 640, 368, 2);

        // 角度計算
        int angle = 0;
        float x = 1440/2;
        int rot = 30;

        float y;
        // Matching cells draw a flat line at y 1525, or at 1025 when the cell is 0. Different
        // cells draw at y 1275, tilted +30° when cIdxP is 0 and −30° otherwise.
        if(cIdxP == cIdxE) {
            y = 1275+250;
            if(cIdxP == 0) y = 1275-250;
        }
        else {
            y = 1275;
            // 異なるセル（斜め）
            if (cIdxP == 0) angle += rot;
            else angle -= rot;
        }

        addEff(eff, x, y, angle);
    }

    // アイテム
    void setEffItem(int idx, DataUnit userData){
        TETDataEff eff = createDataEff(idx, 380, 380, 2);
        addEff(eff, userData);
    }

    // アイテム
    void setEffItem(int idx){
        // The stage-wide version is drawn at 1500×1500 at the fixed point (720, 1050) instead of
        // on a unit.
        int effRes = idx;
        TETDataEff eff = createDataEff(effRes, 1500, 1500, 2);
        addEff(eff, 1440/2f, 1050f);
    }

}
