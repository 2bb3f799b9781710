/*
 * Builds the four battle units, splits them into two teams of two with CPU units added to balance
 * hit points, and prepares each unit's drawing objects. createUnitData makes the units and hands
 * them to the activity. It then has setupTeam sort them by hit points through sortStrongData and
 * assign teams and CPU values, passes the teams back and calls setupHost. finalSetupUnit applies
 * the shared final setup and refreshes the MVP damage labels. initDrawUnit creates characters,
 * labels, icons, gauges, shields and marks, and adds red images, enemy marks and red HP gauges
 * only for the enemy array.
 */
package jp.peldavio.crashgroup;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.SparseArray;

import jp.peldavio.tet.TETActivityBase;
import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETGauge;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETUnitSetup;

/**
 * あらゆるキャラクター情報を設定
 */
class UnitSetup extends TETUnitSetup {
    /** マスタキャラクターデータ作成 */
    static void createUnitData(BattleActivity act) {
        DataUnit [] unitData = new DataUnit[4];
        for ( int i = 0; i < 4; i++ ) {
            unitData[i] = new DataUnit();
        }
        act.setIntentUnitData(unitData);

        //2チームに分ける
        DataUnit [] myData = new DataUnit[2];
        DataUnit [] yourData = new DataUnit[2];

        // Both team arrays are filled by setupTeam with the same unit objects held in unitData.
        setupTeam(myData, yourData, unitData, act.gameSetting);

        // The second member of each team takes cell 1.
        myData[1].cellIdx = 1;
        yourData[1].cellIdx = 1;

        // Only the first array is checked: if it holds the local player it is swapped, so the
        // local player's team is always passed second to setUnitData. The team passed third gets
        // kind 1.
        if ( myData[0].isMy || myData[1].isMy ) {
            DataUnit[] tmp = myData;
            myData = yourData;
            yourData = tmp;
        }
        for ( DataUnit unit : myData ) {
            unit.kind = 1;
        }

        act.setUnitData(unitData, yourData, myData);
        act.setupHost();
    }

    private static void setupTeam(DataUnit[] myData, DataUnit[] yourData, DataUnit[] unitData, int gameSetting) {

        //number of appearance
        int num = 0;
        // Counts the units with an id; the rest are filled in as CPUs below.
        for ( DataUnit unit : unitData ) {
            if ( !unit.isIdNone() ) {
                num++;
            }
        }

        // The copy is sorted, but it holds the same unit objects, so the tie-breaking hp changes
        // in sortStrongData stay on the units.
        DataUnit [] unitData_copy = new DataUnit[unitData.length];
        System.arraycopy(unitData, 0, unitData_copy, 0, unitData.length);
        sortStrongData(unitData_copy);
        int myDataCpuMan = 0;
        int yourDataCpuMan = 0;

        // With three units, the strongest and the third share a side; otherwise the strongest
        // pairs with the weakest. Positions are by descending hp.
        if ( num == 3 ) {
            myData[0] = unitData_copy[0];
            myData[1] = unitData_copy[2];
            yourData[0] = unitData_copy[1];
            yourData[1] = unitData_copy[3];
        }else{
            myData[0] = unitData_copy[0];
            myData[1] = unitData_copy[3];
            yourData[0] = unitData_copy[1];
            yourData[1] = unitData_copy[2];
        }

        //CPUのHP計算
        switch (num) {
            // The CPU value is the first plus the third minus the second, so the second unit plus
            // it equals the other side's pair: hp 500, 400, 300 gives 400.
            case 3:
                yourDataCpuMan = unitData_copy[0].hp + unitData_copy[2].hp - unitData_copy[1].hp;
                break;
            // Each side's CPU value is the other side's real unit's hp, so with the CPU slots at
            // positions 2 and 3 both sides total hp0 + hp1.
            case 2:
                myDataCpuMan = unitData_copy[1].hp;
                yourDataCpuMan = unitData_copy[0].hp;
                break;
            // Zero or four units match no case; both values stay 0, and with four units no slot
            // lacks an id.
            case 1:
                myDataCpuMan = unitData_copy[0].hp;
                yourDataCpuMan = unitData_copy[0].hp;
                break;
        }

        // Only slots without an id receive CPU status.
        for ( TETDataUnit unit : myData ) {
            if ( unit.isIdNone() ){
                setCpuStatus(unit, myDataCpuMan, gameSetting);
            }
        }
        for ( TETDataUnit unit : yourData ) {
            if ( unit.isIdNone() ){
                setCpuStatus(unit, yourDataCpuMan, gameSetting);
            }
        }
    }

    /** 高いHP降順に並び替え */
    private static void sortStrongData(TETDataUnit[] unitData) {

        //同じ数字はSparseArrayで正常に処理されないため数字を変更
        for ( int i = 0; i < unitData.length; i++ ) {
            // SparseArray keeps one value per key, so equal hp values are split by raising the
            // current unit's hp by 1 and re-checking it from the start. For hp 100, 100, 80, 50
            // the first becomes 101.
            TETDataUnit tmpi = unitData[i];
            for ( int j = 0; j < unitData.length; j++ ) {
                if ( i == j ) { continue; }
                TETDataUnit tmpj  = unitData[j];
                if ( tmpi.hp == tmpj.hp ) {
                    tmpi.hp++;//同じ数字なら+1して再チェック
                    i--;
                    break;
                }
            }
        }

        // SparseArray keeps keys in ascending order, so reading from the last index writes units
        // back in descending hp: 101, 100, 80, 50.
        SparseArray<TETDataUnit> sortTable = new SparseArray<>();
        for ( TETDataUnit unit : unitData ) {
            sortTable.put(unit.hp, unit);
        }

        int cnt = 0;
        for ( int i = sortTable.size() - 1; i >= 0; i-- ) {
            unitData[cnt] = sortTable.valueAt(i);
            cnt++;
        }
    }

    /** キャラクターの最終設定 */
    static void finalSetupUnit(BattleActivity act) {
        DataUnit [] unitData = act.unitData;

        finalSetupUnitShare(unitData);

        //MVPダメージラベル更新
        act.battle.upDateMvpDmgLabel();
    }

    /* ゲーム毎に異なる必要のない描画用設定 */
    static void initDrawUnit(TETActivityBase act){
        // Common drawing objects go to the tetUnitData array; the red-tinting and enemy marks go
        // only to tetEnemyData.
        DataUnit [] myData = (DataUnit[]) act.tetUnitData;
        DataUnit [] yourData = (DataUnit[]) act.tetEnemyData;

        initDrawChar(myData);//キャラアニメーション操作、フィルター

        int siz = 65;
        initDrawDmgLabel(myData, siz);//ダメージ表示ラベル

        float speechY = -90 ;
        initDrawTalk(myData, speechY);//会話Androidのダイアログの様なもの

        initDrawIcon(myData);//アイテムアイコン

        initDrawGaugeLabel(myData);//HP等のゲージ

        initDrawBarrier(myData);//バリア演出
        initDrawOther(myData);

        int padding = 84;
        int baseDis = 70;
        // The pick arrow is attached only to the activity's own unit.
        setupPickMark(act.tetMy, -55, padding, baseDis);//プレイヤーキャラ描画の上に重なるピック矢印マーク

        setupBall(myData, 176);//ボールオブジェクト

        setupRedChr(yourData);//キャラ画像赤色変更
        setupEnemyMark(yourData, 24, -22);//敵マーク描画
        setupRedHpGauge(yourData);//敵HPゲージ描画
    }

    /** Srcチャチャっとしたモーションset */
    private static void initDrawChar(DataUnit [] myData) {
        for ( DataUnit unit : myData ) {
            initDrawChar(unit, 112, 156, 170, 0, 5);

            unit.isPlayer();

            // Every unit is given the same direction value 2.
            unit.statusChrDirection = 2;//全キャラ統一

            //動く矢印マーク
            initDrawArrow(unit, 117, 289);//画像中心とずれるためoffsetX
        }
        initDrawChrFilter(myData);
    }

    /** ステータスアイコン */
    private static void initDrawIcon(DataUnit [] myData) {
        for ( DataUnit unit : myData ) {
            initDrawIcon(unit, -15, 137, 36);
        }
    }

    /** 各ゲージ等ラベル */
    private static void initDrawGaugeLabel(DataUnit [] myData) {
        // One set of Paint objects is shared by all units' gauges and labels, so changing one
        // changes every unit.
        Paint fillBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillBackPaint.setColor(Color.rgb(0, 30, 80));
        Paint strokeBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeBorderPaint.setStyle(Paint.Style.STROKE);
        strokeBorderPaint.setStrokeWidth(2.2f);
        strokeBorderPaint.setColor(Color.BLACK);


        float fontSize = 24;
        int fillColor = Color.WHITE;
        int strokeColor = Color.BLACK;
        float strokeWidth = 5;
        Paint txtPaint = TETLabel.createPaint(fontSize, fillColor);
        Paint txtPaintStroke = TETLabel.createPaintStroke(fontSize, strokeColor,strokeWidth);


        // These smaller green paints are for the MVP damage label.
        fontSize = 18;
        fillColor = Color.rgb(50,255,50);
        strokeColor = Color.BLACK;
        strokeWidth = 4;

        Paint mvpTxtPaint = TETLabel.createPaint(fontSize, fillColor);
        Paint mvpTxtPaintStroke = TETLabel.createPaintStroke(fontSize, strokeColor,strokeWidth);


        fontSize = 26;
        fillColor = Color.RED;
        strokeWidth = 5;
        // strokeColor is still black from above, so the red disconnect text keeps a black outline.
        Paint discPaint = TETLabel.createPaint(fontSize, fillColor);
        Paint discPaintStroke = TETLabel.createPaintStroke(fontSize, strokeColor,strokeWidth);


        for ( DataUnit unit : myData ) {
            int offX = -15;
            int actOffY = -25;
            TETGauge actGauge = new TETGauge();
            actGauge.paintBack = fillBackPaint;
            actGauge.paintBorder = strokeBorderPaint;
            int actW = 142;
            // The act gauge spans y -25 to -7 and the skill gauge starts at -7, so the two sit
            // stacked; both use gaugeRate0HiddenFlag, which the HP gauge does not.
            actGauge.initGaugeNormal(offX, actOffY, actW,18);
            actGauge.gaugeRate0HiddenFlag = true;
            unit.actGauge = actGauge;


            int sklOffY = -7;
            TETGauge sklGauge = new TETGauge();
            sklGauge.paintBack = fillBackPaint;
            sklGauge.paintBorder = strokeBorderPaint;
            int sklW = 142;
            sklGauge.initGaugeNormal(offX, sklOffY, sklW,12);
            sklGauge.gaugeRate0HiddenFlag = true;
            unit.sklGauge = sklGauge;


            int hpOffY = 110;
            TETGauge hpGauge = new TETGauge();
            hpGauge.paintBack = fillBackPaint;
            hpGauge.paintBorder = strokeBorderPaint;
            int hpW = 142;
            // The HP gauge sits below the character at y 110, 27 px high, with the same width and
            // x offset.
            hpGauge.initGaugeNormal(offX, hpOffY, hpW,27);
            unit.hpGauge = hpGauge;


            TETLabel nameLabel = new TETLabel();
            nameLabel.alignment = 1;
            nameLabel.paint = txtPaint;
            nameLabel.paintStroke = txtPaintStroke;
            nameLabel.setPos(unit.baseSizeHalf, 117);
            unit.nameLabel = nameLabel;


            TETLabel mvpDmgLabel = new TETLabel();
            mvpDmgLabel.alignment = 0;
            mvpDmgLabel.paint = mvpTxtPaint;
            mvpDmgLabel.paintStroke = mvpTxtPaintStroke;
            mvpDmgLabel.setPos(10, 10);
            unit.mvpDmgLabel = mvpDmgLabel;
            unit.mvpDmgText = "ダメージ ";


            TETLabel disconnectLabel = new TETLabel();
            disconnectLabel.alignment = 1;
            disconnectLabel.paint = discPaint;
            disconnectLabel.paintStroke = discPaintStroke;
            disconnectLabel.setPos(unit.baseSizeHalf, 82);
            disconnectLabel.setText("接続切れ");
            unit.disconnectLabel = disconnectLabel;
        }
    }

    /** ターゲットマーク、シールド等の演出 */
    private static void initDrawOther(DataUnit [] myData) {
        // SRC_IN with a solid color paints every opaque pixel green while keeping the image's
        // alpha; the skill filter below does the same in red.
        Paint targetFilter = new Paint();
        targetFilter.setColorFilter(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN));


        Paint shieldPaint = new Paint();
        // Alpha 150 of 255 draws the shields at about 59% opacity.
        shieldPaint.setAlpha(150);


        Paint sklFilter = new Paint();
        sklFilter.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN));


        for ( DataUnit unit : myData ) {
            int targetOffset = -35;
            int targetSize = 182;
            initDrawTargetMark(unit, targetOffset, targetOffset, targetSize, targetSize, targetFilter);

            int dirPosW = 100;
            int whdW = 162;
            int whdH = 207;
            // Two shield sets are built with different sizes and offsets (162×207 at 100, 120×229
            // at 110).
            unit.shieldBmpW = createShieldArr(unit, dirPosW, 0, whdW, whdH, shieldPaint);


            int dirPosS = 110;
            whdW = 120;
            whdH = 229;
            unit.shieldBmpS = createShieldArr(unit, dirPosS, 0, whdW, whdH, shieldPaint);


            int offset = - 115;
            initDrawSklFlash(unit, offset, offset, 342);
            unit.sklFlashFilter = sklFilter;


            //オーラ画像
            TETBitmap aura = new TETBitmap();
            aura.setPos(-29, 50);
            aura.setSize(170, 89);
            unit.bmpDataAura = aura;
        }
    }
}
