/*
 * Builds the seven battle units, derives enemy stats from a boss HP baseline and the game setting,
 * and creates each unit's drawing objects: gauges, labels, shields, skill flashes and aura. All
 * methods are static and take the activity, which holds the unit arrays they fill and read.
 * createUnitData fills the arrays and setEnemyStatus reads the player and enemy arrays on the
 * activity. The drawing setup reads the activity base's tetUnitData and tetEnemyData arrays.
 */
package jp.peldavio.actionboss;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import jp.peldavio.tet.TETActivityBase;
import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETGauge;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETUnitSetup;

class UnitSetup extends TETUnitSetup {

    /**
     * Indices 0-3 become the four player slots and 4-6 the three enemy slots. Both slices hold the
     * same DataUnit objects as allData, so a change made through either view changes the same
     * unit.
     */
    static void createUnitData(BattleActivity ps) {
        DataUnit[] allData = new DataUnit[7];
        for (int i = 0, ITEM_NUM = allData.length; i < ITEM_NUM; i++) {
            allData[i] = new DataUnit();
        }

        // The counts 4 and 3 must match the array length and the two slices below; resizing one
        // without the others misaligns the slots.
        ps.setIntentUnitData(4, 3, allData);

        DataUnit[] player = new DataUnit[4];
        System.arraycopy(allData, 0, player, 0, 4);
        DataUnit[] enemy = new DataUnit[3];
        System.arraycopy(allData, 4, enemy, 0, 3);

        for (DataUnit curEnemy : enemy) {
            GameCommand.setupEnemySkl(curEnemy);
        }
        // Integer division by four, so a bossHpDefault of 10000 gives CPU allies a 2500 HP
        // baseline and 10003 also gives 2500.
        int cpuHpDefault = ps.bossHpDefault / 4;
        for (DataUnit curPlayer : player) {
            if (curPlayer.isCpu) {
                setCpuStatus(curPlayer, cpuHpDefault, ps.gameSetting);
            }
        }
        ps.setUnitData(allData, player, enemy);
        ps.setupHost();
    }

    static void finalSetupUnit(BattleActivity ps) {
        finalSetupUnitShare(ps.unitData);

        ps.battle.upDateMvpDmgLabel();
        checkImgMonsterChar(ps.enemyData, ps);

        // Applied to every unit, enemies included, after the shared setup and label update, so it
        // is the last value this method writes.
        for (DataUnit curUnit : ps.unitData) {
            curUnit.sklValPlusDmg = 25.0f;
        }
    }

    /**
     * The HP baseline is the larger of a quarter of bossHpDefault and 70% of the strongest human
     * player's maxHp, then passed through calcBossBaseHp with the game setting.
     */
    static void setEnemyStatus(BattleActivity ps) {
        int bossHpDefault = ps.bossHpDefault / 4;

        // CPU allies are skipped; if every player is a CPU the maximum stays 0 and the quarter
        // baseline is kept.
        int playerHpMax = 0;
        for (DataUnit curPlayer : ps.playerData) {
            if (!curPlayer.isCpu) {
                if (curPlayer.maxHp > playerHpMax) {
                    playerHpMax = curPlayer.maxHp;
                }
            }
        }
        // The compound assignment converts the float result back to int by truncation: 1000
        // becomes 700, and 999 becomes 699 rather than 699.3.
        playerHpMax *= 0.7f;
        if (bossHpDefault < playerHpMax) {
            bossHpDefault = playerHpMax;
        }
        bossHpDefault = calcBossBaseHp(bossHpDefault, ps.gameSetting);
        // Non-boss enemies use 30% of the boss baseline, for example 5000 gives 1500.
        int bossMonHpDefault = (int) (bossHpDefault * 0.3f);
        // The boss multiplier grows by 0.01 per setting step, so a setting of 10 gives 1.8.
        float bossMon1TurnAtkRate = 1.7f + ps.gameSetting * 0.01f;
        for (int i = 0; i < ps.enemyData.length; i++) {
            DataUnit curEnemy = ps.enemyData[i];
            int baseHp;
            float turnAtkRate;
            if (curEnemy.isBoss) {
                baseHp = bossHpDefault;
                turnAtkRate = bossMon1TurnAtkRate;
            } else {
                baseHp = bossMonHpDefault;
                turnAtkRate = 0.6f;
            }
            // With a 5000 boss base and rate 1.8 the boss gets 9000 HP, while a 1500 minion base
            // with rate 0.6 gives 900.
            curEnemy.hp = (int) (turnAtkRate * baseHp);
            curEnemy.maxHp = curEnemy.hp;
            // enemyStatus[i] must hold at least three comma-separated numbers for enemy i, or
            // indexing or parsing throws. Each value is scaled by 0.1 against baseHp, not the
            // multiplied hp: "12" with a 5000 base yields 6000.
            String[] enemyStatusStr = ps.enemyStatus[i].split(",");
            float atkRate = Float.parseFloat(enemyStatusStr[0]) * 0.1f;
            float defRate = Float.parseFloat(enemyStatusStr[1]) * 0.1f;
            float agiRate = Float.parseFloat(enemyStatusStr[2]) * 0.1f;
            curEnemy.atk = Math.round(atkRate * baseHp);
            curEnemy.def = Math.round(defRate * baseHp);
            curEnemy.agi = Math.round(agiRate * baseHp);

            // The default copies keep the computed stats as the baseline.
            curEnemy.defaultAtk = curEnemy.atk;
            curEnemy.defaultDef = curEnemy.def;
            curEnemy.defaultAgi = curEnemy.agi;
        }
    }

    /**
     * Most drawing setup runs on the tetUnitData array, while the enemy array supplies only the
     * first enemy's offsets and the red HP gauges.
     */
    static void initDrawUnit(TETActivityBase ps) {
        DataUnit[] player = (DataUnit[]) ps.tetUnitData;
        DataUnit[] enemy = (DataUnit[]) ps.tetEnemyData;

        initDrawChar(player);

        int dmgAdjustY = -0; // 味方はダメージマーク微調整
        initDrawDmgLabel(player, +65 - dmgAdjustY);

        // Assumes at least one enemy; an empty enemy array throws here.
        DataUnit firstEnemy = enemy[0];
        firstEnemy.dmgLabelAdjustY = -60;

        initDrawTalk(player, -140f);

        initDrawIcon(player);

        initDrawGaugeLabel(player);

        initDrawBarrier(player);
        firstEnemy.barrierAdjustY = -100;

        initDrawOther(player);

        setupPickMark(ps.tetMy, -75f, 84, 70);

        setupRedHpGauge(enemy);
    }

    /**
     * Boss, other enemy and player units each get their own fixed size and offset values.
     */
    private static void initDrawChar(DataUnit[] all) {
        for (DataUnit curData : all) {
            if (curData.isBoss) {
                initDrawChar(curData, 100, 350, 200, 0, -100);
            } else if (curData.isEnemy()) {
                initDrawChar(curData, 100, 170, 170, 0, -20);
            } else {
                initDrawChar(curData, 100, 150, 160, 0, -10);
            }
            if (curData.isPlayer()) {
            }
            // Every unit gets direction 2 whatever its kind.
            curData.statusChrDirection = 2;
        }
        initDrawChrFilter(all);
    }

    private static void initDrawIcon(DataUnit[] all) {
        for (DataUnit curUnit : all) {
            initDrawIcon(curUnit, -15, 120, 36);
        }
    }

    /**
     * Each Paint is created once and shared by every unit's gauges and labels, so altering one
     * Paint later changes all of them.
     */
    private static void initDrawGaugeLabel(DataUnit[] all) {
        Paint paintBack = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBack.setColor(Color.rgb(0, 30, 80));
        Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(2.2f);
        paintBorder.setColor(Color.BLACK);

        Paint paint = TETLabel.createPaint(22, Color.WHITE);
        Paint paintStrokeBlack = TETLabel.createPaintStroke(22, Color.BLACK, 5);
        Paint paintStrokeRed = TETLabel.createPaintStroke(22, Color.rgb(180, 0, 0), 5);

        Paint dmgPaint = TETLabel.createPaint(16, Color.rgb(50, 255, 50));
        Paint dmgPaintStroke = TETLabel.createPaintStroke(16, Color.BLACK, 4);

        Paint disconnectPaint = TETLabel.createPaint(26, Color.RED);
        Paint disconnectPaintStroke = TETLabel.createPaintStroke(26, Color.BLACK, 5);

        Paint missionPaint = TETLabel.createPaint(26, Color.rgb(255, 255, 0));
        Paint missionPaintStroke = TETLabel.createPaintStroke(26, Color.rgb(255, 69, 0), 5);

        for (DataUnit curUnit : all) {
            int adjustY;
            // Boss gauges and the damage label sit 160 higher than other units'.
            if (curUnit.isBoss) {
                adjustY = -160;
            } else {
                adjustY = 0;
            }
            TETGauge hpGauge = new TETGauge();
            hpGauge.paintBack = paintBack;
            hpGauge.paintBorder = paintBorder;
            // The bars stack without gaps: HP spans -70 to -56, action from -56 to -48, and skill
            // from -48.
            hpGauge.initGaugeNormal(-10, -70 + adjustY, 120, 14);
            curUnit.hpGauge = hpGauge;

            TETGauge actGauge = new TETGauge();
            actGauge.paintBack = paintBack;
            actGauge.paintBorder = paintBorder;
            actGauge.initGaugeNormal(-10, -56 + adjustY, 120, 8);
            actGauge.gaugeRate0HiddenFlag = true;
            curUnit.actGauge = actGauge;

            TETGauge sklGauge = new TETGauge();
            sklGauge.paintBack = paintBack;
            sklGauge.paintBorder = paintBorder;
            sklGauge.initGaugeNormal(-10, -48 + adjustY, 120,
                    8);
            sklGauge.gaugeRate0HiddenFlag = true;
            curUnit.sklGauge = sklGauge;

            TETLabel nameLabel = new TETLabel();
            nameLabel.alignment = 1;
            nameLabel.paint = paint;
            // Players get a black name outline and all other units a red one.
            nameLabel.paintStroke = curUnit.isPlayer() ? paintStrokeBlack
                    : paintStrokeRed;
            nameLabel.setPos(curUnit.baseSizeHalf, 76);
            curUnit.nameLabel = nameLabel;

            TETLabel mvpDmgLabel = new TETLabel();
            mvpDmgLabel.alignment = 0;
            mvpDmgLabel.paint = dmgPaint;
            mvpDmgLabel.paintStroke = dmgPaintStroke;
            mvpDmgLabel.setPos(-5, -33 + adjustY);
            curUnit.mvpDmgLabel = mvpDmgLabel;
            curUnit.mvpDmgText = "ダメージ ";

            TETLabel disconnectLabel = new TETLabel();
            disconnectLabel.alignment = 1;
            disconnectLabel.paint = disconnectPaint;
            disconnectLabel.paintStroke = disconnectPaintStroke;
            // Disconnect and mission-success labels share one position, 41 below the origin, and
            // every unit gets both.
            disconnectLabel.setPos(curUnit.baseSizeHalf, 41);
            disconnectLabel.setText("接続切れ");
            curUnit.disconnectLabel = disconnectLabel;

            TETLabel missionSuccessLabel = new TETLabel();
            missionSuccessLabel.alignment = 1;
            missionSuccessLabel.paint = missionPaint;
            missionSuccessLabel.paintStroke = missionPaintStroke;
            missionSuccessLabel.setPos(curUnit.baseSizeHalf, 41);
            missionSuccessLabel.setText("ミッション達成");
            curUnit.missionSuccessLabel = missionSuccessLabel;
        }
    }

    /**
     * The target mark, shields, skill flash and aura bitmap are set up per unit, with bosses
     * shifted or enlarged.
     */
    private static void initDrawOther(DataUnit[] all) {
        Paint paintTarget = new Paint();
        // SRC_IN with a solid colour repaints every drawn pixel green while keeping the image's
        // alpha, so the mark becomes a green silhouette.
        paintTarget.setColorFilter(new PorterDuffColorFilter(Color.GREEN,
                PorterDuff.Mode.SRC_IN));

        Paint shieldPaint = new Paint();
        shieldPaint.setAlpha(150);
        Paint sklFlashPaint = new Paint();
        sklFlashPaint.setColorFilter(new PorterDuffColorFilter(Color.RED,
                PorterDuff.Mode.SRC_IN));
        for (DataUnit curData : all) {
            // Bosses place the target mark 105 up instead of 55.
            int adjustY = -55;
            if (curData.isBoss) {
                adjustY = -105;
            }
            initDrawTargetMark(curData, -40, adjustY, 180, 180, paintTarget);

            curData.shieldBmpW = createShieldArr(curData, 100, 0, 162, 207,
                    shieldPaint);
            curData.shieldBmpS = createShieldArr(curData, 110, 0, 120, 229,
                    shieldPaint);
            // Boss shield bitmaps at indices 0, 1 and 3 move up 100 while index 2 stays put, so
            // both shield arrays need at least four entries.
            if (curData.isBoss) { // ボスは特殊
                for (int j = 0; j < 4; j++) {
                    if (j == 2) {
                        continue;
                    }
                    TETBitmap curBmpW = curData.shieldBmpW[j];
                    TETBitmap curBmpS = curData.shieldBmpS[j];
                    curBmpW.movePos(0, -100);
                    curBmpS.movePos(0, -100);
                }
            }

            // The boss flash is larger, 500 against 320, and offset further up and left.
            if (curData.isBoss) {
                initDrawSklFlash(curData, -200, -290, 500);
            } else {
                initDrawSklFlash(curData, -110, -130, 320);
            }
            curData.sklFlashFilter = sklFlashPaint;
            // Each unit gets its own aura bitmap with a fixed position and size.
            TETBitmap bmpDataAura = new TETBitmap();
            bmpDataAura.setPos(-29, 50);
            bmpDataAura.setSize(170, 89);
            curData.bmpDataAura = bmpDataAura;
        }
    }
}
