/*
 * Sets up a four-slot battle roster and builds each unit's on-screen parts. createUnitData hands
 * fresh units to the activity, then setupTeam ranks them by HP (making equal HPs unique first),
 * pairs them into two teams, and gives empty slots CPU stats with an HP derived from the ranked
 * survivors. The pair containing the local unit is then swapped into eUn, and the roster goes back
 * to the activity before setupHost. initDrawUnit builds per-unit drawing objects, such as gauges,
 * labels, icons, shields and target marks, with fixed offsets and Paints shared by every unit.
 */
package jp.peldavio.realtimegroup;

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

//--------------------------------------------------------------------------------
/** ユニットデータ初期化 */
class UnitSetup extends TETUnitSetup {

    //--------------------------------------------------
    static void createUnitData(BattleActivity act) {
        // The battle always has exactly four slots, filled or empty.
        final int ALL_UNIT=4;

        // allUnitData keeps slot order; the team arrays only refer to the same objects.
        DataUnit[] allUnitData = new DataUnit[ALL_UNIT];   //idxは常にずれない
        for (int i = 0; i < ALL_UNIT; i++) {
            allUnitData[i] = new DataUnit();
        }
        // The activity receives the array before setupTeam reads each unit's hp and isIdNone.
        act.setIntentUnitData(allUnitData);


        //チーム分け
        DataUnit[] mUn = new DataUnit[2];
        DataUnit[] eUn = new DataUnit[2];

        setupTeam(mUn, eUn, allUnitData, act.gameSetting);  //生き残りユニット数から２名ずつに分ける

        // Only the second member of each pair is given cellIdx 1; the first keeps its default.
        mUn[1].cellIdx = 1;
        eUn[1].cellIdx = 1;

        // After the swap, the pair holding the unit with isMy is in eUn, and the other pair is in
        // mUn and gets kind 1.
        if (mUn[0].isMy || mUn[1].isMy) { //自分が含まれる側をeUnへ
            //入れ替え
            DataUnit[] tmpArr= mUn;
            mUn = eUn;
            eUn = tmpArr;
        }

        //キャラ種類
        for (DataUnit iMyUnit : mUn) {
            iMyUnit.kind = 1;
        }

        // The team arrays are passed as eUn first, then mUn, before the host is set up.
        act.setUnitData(allUnitData, eUn, mUn);
        act.setupHost();
    }

    //--------------------------------------------------
    /**味方・敵分け*/
    //--------------------------------------------------
    private static void setupTeam(DataUnit[] myUnit, DataUnit[] enemyUnit, DataUnit[] allUnit, int setting) {

        //生き残りカウント
        int survivorCnt = 0;
        // Survivors are slots that are not isIdNone; the count picks both the pairing and the CPU
        // HP rule.
        for (DataUnit dataUnit: allUnit) {
            if (!dataUnit.isIdNone()) survivorCnt++;
        }

        //HP降順ソート
        DataUnit[] allUnitArr = new DataUnit[allUnit.length];
        // Sorting works on a copy of the array, so allUnit keeps its order, but hp changes made
        // during sorting affect the shared units.
        System.arraycopy(allUnit, 0, allUnitArr, 0, allUnit.length);
        sortStrongData(allUnitArr);

        //生存が３人の場合
        if (survivorCnt == 3) {
            // With three survivors, ranks 0 and 2 face ranks 1 and 3; in every other case ranks 0
            // and 3 face ranks 1 and 2.
            myUnit[0] = allUnitArr[0];
            myUnit[1] = allUnitArr[2];
            enemyUnit[0] = allUnitArr[1];
            enemyUnit[1] = allUnitArr[3];
        }
        //それ以外
        else {
            myUnit[0] = allUnitArr[0];
            myUnit[1] = allUnitArr[3];
            enemyUnit[0] = allUnitArr[1];
            enemyUnit[1] = allUnitArr[2];
        }

        //CPUのHPを決定する
        int hpEnemy = 0;
        int hpSelf  = 0;

        // Counts of 0 or 4 leave both HPs at 0, and case 3 sets only hpEnemy. Example for 3:
        // ranked HPs 500, 400, 300 give hpEnemy = 500 + 300 − 400 = 400.
        switch (survivorCnt) {
            //生存１人
            case 1: {
                hpSelf = allUnitArr[0].hp;
                hpEnemy = hpSelf;
                break;
            }
            //生存２人
            case 2: {
                hpSelf  = allUnitArr[1].hp;
                hpEnemy = allUnitArr[0].hp;
                break;
            }
            //生存３人
            case 3: {
                TETDataUnit spUnit = allUnitArr[1];  //2番目に強いユニット
                hpEnemy = allUnitArr[0].hp+allUnitArr[2].hp - spUnit.hp;
                break;
            }
        }

        // Only empty slots receive CPU status; filled slots keep their own stats.
        for (TETDataUnit iMyUnit : myUnit) {    //自分側CPU
            if (iMyUnit.isIdNone()) {
                setCpuStatus(iMyUnit, hpSelf, setting);
            }
        }

        for (TETDataUnit iEnemyUnit : enemyUnit) {  //敵CPU分
            if (iEnemyUnit.isIdNone()) {
                setCpuStatus(iEnemyUnit, hpEnemy, setting);
            }
        }
    }



    //--------------------------------------------------
    /**HPの重複を修正した後 HP降順に並べ替える
     * @param allUnitArr*/
    //--------------------------------------------------
    private static void sortStrongData(TETDataUnit[] allUnitArr) {

        //HPが重複する場合は HP+1 として再チェックする
        for (int index = 0; index < allUnitArr.length; index++) {

            // A duplicate HP is raised by 1 and index-- rechecks the same unit until its value is
            // unique. Example: 100, 100, 100, 0 becomes 101, 102, 100, 0.
            TETDataUnit dataUnit1 = allUnitArr[index];
            for (int index2 = 0; index2 < allUnitArr.length; index2++) {
                if (index != index2) {
                    TETDataUnit dataUnit2 = allUnitArr[index2];

                    if (dataUnit1.hp == dataUnit2.hp) { //同じ値の場合
                        dataUnit1.hp++;
                        index--;
                        break;
                    }
                }
            }
        }

        //HPをキーにして並べ替える
        SparseArray<TETDataUnit> sortTable = new SparseArray<>();
        // HP values must be unique here because equal keys would overwrite each other and drop a
        // unit from the table.
        for (TETDataUnit dataUnit: allUnitArr) {
            sortTable.put(dataUnit.hp, dataUnit);
        }

        int dstIndex = 0;
        // SparseArray keeps keys ascending, so reading from the end gives HP descending; with
        // unique keys, every slot is rewritten.
        for (int index = sortTable.size()-1; index >= 0; index--) { //降順
            allUnitArr[dstIndex++] = sortTable.valueAt(index);
        }

    }


    //--------------------------------------------------
    /**バトル後 設定*/
    //--------------------------------------------------
    static void finalSetupUnit(BattleActivity act) {
        // The shared post-battle setup runs before the MVP damage label is updated.
        finalSetupUnitShare(act.unitData);
        act.battle.upDateMvpDmgLabel();
    }



    //--------------------------------------------------
    // DRAW
    //--------------------------------------------------
    static void initDrawUnit(TETActivityBase act) {
        DataUnit[] unitArr = (DataUnit[])act.tetUnitData;

        //キャラクタ
        initDrawChar(unitArr);

        //ダメージ
        initDrawDmgLabel(unitArr, 65);

        //台詞
        initDrawTalk(unitArr, -80);

        //アイコン
        initDrawIcon(unitArr);

        // hpゲージ バーとかラベル表示
        initDrawGaugeLabel(unitArr);

        //シールド
        initDrawBarrier(unitArr);

        //その他
        initDrawOther(unitArr);

        // The pick mark is set up for the local unit only.
        setupPickMark(act.tetMy, -50, 96, 80);

    }



    //--------------------------------------------------
    private static void initDrawChar(DataUnit [] unitArr) {
        for (DataUnit dataUnit : unitArr) {

            int w=250;
            int h=300;
            int viewW=300;

            // Every unit gets the same 250×300 character box in a 300-wide view.
            initDrawChar(dataUnit, w, h, viewW, 0, 0);

            //左右方向
            dataUnit.statusChrDirection = dataUnit.isPlayer() ?
                    3 : 1;
        }

        // The filter runs after the loop, once every unit has its character set up.
        initDrawChrFilter(unitArr);
    }



    //--------------------------------------------------
    private static void initDrawIcon(DataUnit [] unitArr) {
        for (DataUnit dataUnit : unitArr) {
            // Enemy icons sit at x −15 and all others at 215, and the icons are stacked
            // vertically.
            int x = (dataUnit.isEnemy()) ? -15 : 215;
            initDrawIcon(dataUnit, x, -5, 50);
            dataUnit.iconDrawVerticalFlag = true;   //縦並び
        }
    }


    // hpゲージ バーとかラベル表示
    private static void initDrawGaugeLabel(DataUnit [] unitArr) {

        // These Paint objects are shared by every unit's gauges, so changing one changes them all.
        Paint gBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gBackPaint.setColor(Color.rgb(0, 30, 80));

        Paint gBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gBorderPaint.setStyle(Paint.Style.STROKE);
        gBorderPaint.setStrokeWidth(2.2f);
        gBorderPaint.setColor(Color.BLACK);  //黒


        // HP
        float fontSize = 32;
        // The label paints are also created once and shared by all units.
        Paint  labelPaintHP = TETLabel.createPaint(fontSize,  Color.WHITE);
        Paint labelPaintHPStroke = TETLabel.createPaintStroke(fontSize, Color.rgb(0, 50, 10), 8);

        // 名前
        Paint labelPaintName = TETLabel.createPaint(fontSize, Color.WHITE);
        Paint labelPaintNameStroke = TETLabel.createPaintStroke(fontSize, Color.BLACK, 6);


        Paint labelPaintMvpDmg = TETLabel.createPaint(24, Color.rgb(50, 255, 50));  //総ダメージ表示
        Paint labelPaintMvpDmgStroke = TETLabel.createPaintStroke(24, Color.BLACK, 4);  //黒

        Paint labelPaintDisconnect = TETLabel.createPaint(30,  Color.RED);  //接続切れ
        Paint labelPaintDisconnectStroke = TETLabel.createPaintStroke(30, Color.BLACK, 5);  //黒

        Paint labelPaintCmd = TETLabel.createPaint(70, Color.WHITE);
        Paint labelPaintCmdStroke = TETLabel.createPaintStroke(70, Color.BLACK, 10);  //黒

        //---------- 行動力ゲージ
        for (DataUnit dataUnit : unitArr) {

            TETGauge actGauge = new TETGauge();

            // The action, HP and skill gauges share x 45 and width 160 and are stacked at y −35,
            // 240 and 267.
            int LFT_X = 45;
            int LFT_Y = -35;
            actGauge.paintBack = gBackPaint;
            actGauge.paintBorder = gBorderPaint;

            actGauge.initGaugeNormal(LFT_X, LFT_Y, 160, 24);
            // Only the action and skill gauges use gaugeRate0HiddenFlag; the HP gauge does not.
            actGauge.gaugeRate0HiddenFlag = true;

            dataUnit.actGauge = actGauge;

            //--------------------
            //名前ラベル
            TETLabel nameLabel = new TETLabel();
            dataUnit.nameLabel = nameLabel;

            nameLabel.alignment = 1;   //中央寄せ

            nameLabel.paint = labelPaintName;
            nameLabel.paintStroke = labelPaintNameStroke;
            nameLabel.setPos(125, 210);


            //---------- HPゲージ
            TETGauge hpGauge = new TETGauge();
            dataUnit.hpGauge = hpGauge;

            int HX = 45;
            int HY = 240;
            hpGauge.paintBack = gBackPaint;
            hpGauge.paintBorder = gBorderPaint;
            hpGauge.initGaugeNormal(HX, HY, 160, 26);

            //HPラベル
            TETLabel labelHP = new TETLabel();
            labelHP.alignment = 2;    //右寄せ
            labelHP.paint = labelPaintHP;
            labelHP.paintStroke = labelPaintHPStroke;
            labelHP.setPos(153, 8);

            // The HP label belongs to the gauge and is not a field of the unit.
            dataUnit.hpGauge.setLabel(labelHP); //hpゲージ側で設定

            //---------- 必殺ゲージ
            TETGauge sklGauge = new TETGauge();
            sklGauge.paintBack = gBackPaint;
            sklGauge.paintBorder = gBorderPaint;
            sklGauge.initGaugeNormal(LFT_X, 267, 160, 24);

            sklGauge.gaugeRate0HiddenFlag = true;

            dataUnit.sklGauge = sklGauge;

            //---------- MVPダメージ表示
            TETLabel mvpDmgLabel = new TETLabel();
            mvpDmgLabel.alignment = 0; //左寄せ
            mvpDmgLabel.paint = labelPaintMvpDmg;
            mvpDmgLabel.paintStroke = labelPaintMvpDmgStroke;
            mvpDmgLabel.setPos(30, 10);
            dataUnit.mvpDmgLabel = mvpDmgLabel;

            // This text is the fixed prefix for the MVP damage label.
            dataUnit.mvpDmgText = "ダメージ ";


            //接続切れ
            TETLabel disconnectLabel = new TETLabel();
            disconnectLabel.alignment = 1; //中央寄せ
            disconnectLabel.paint = labelPaintDisconnect;
            disconnectLabel.paintStroke = labelPaintDisconnectStroke;
            disconnectLabel.setPos(125, 170);
            disconnectLabel.setText("接続切れ");

            dataUnit.disconnectLabel = disconnectLabel;


            //行動中のコマンド
            TETLabel cmdLabel = new TETLabel();
            cmdLabel.alignment = 1; //中央寄せ
            labelPaintCmd = cmdLabel.paint = labelPaintCmd;
            cmdLabel.paintStroke = labelPaintCmdStroke;
            cmdLabel.setPos(125, -50);
            dataUnit.cmdLabel = cmdLabel;
        }
    }



    //--------------------------------------------------
    /* その他(ターゲットカーソルなど) */
    //--------------------------------------------------
    private static void initDrawOther(DataUnit [] unitArr) {

        Paint targetMarkPaint = new Paint();      //ターゲットマークペイント
        // SRC_IN keeps the mark bitmap's alpha but replaces its colour with green.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);   //緑
        targetMarkPaint.setColorFilter(filter);

        //シールド用
        Paint shieldWinPaint = new Paint();
        // Alpha 150 of 255 makes the shields partly see-through.
        shieldWinPaint.setAlpha(150);  //0=透明~255=不透明

        for (DataUnit dataUnit : unitArr) {

            //ターゲットマーク
            initDrawTargetMark(dataUnit, 15, 15, 220, 220, targetMarkPaint);

            //シールド画像
            dataUnit.shieldBmpW = createShieldArr(dataUnit, 153-47, 15, 162, 207, shieldWinPaint);
            // The two shield images differ only in their offsets and sizes and share the same
            // translucent paint.
            dataUnit.shieldBmpS = createShieldArr(dataUnit, 161-44, 14, 120, 229, shieldWinPaint);

            //オーラ部分
            TETBitmap bmpData = new TETBitmap();
            // The aura area sits just below the unit's origin and is wider than the character box.
            bmpData.setPos(-5 ,140-3);
            bmpData.setSize(260, 135);

            dataUnit.bmpDataAura = bmpData;
        }
    }



}
