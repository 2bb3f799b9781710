/*
 * Prepares the units of the real-time boss battle. createUnitData makes one array of units, splits
 * it into player and enemy views sharing the same objects, sets enemy specials and CPU stats, and
 * hands everything to the activity. setEnemyStatus derives enemy HP and stats from the activity's
 * boss HP, difficulty setting and strongest human player. initDrawUnit builds each unit's gauges,
 * labels, marks and images, and finalSetupUnit runs the last shared steps.
 */
package jp.peldavio.realtimeboss;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import jp.peldavio.tet.TETActivityBase;
import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETGauge;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETUnitSetup;

/*******************************************
* UnitSetup
* TETUnitSetupを継承
* リアルタイムボス戦のユニットデータ初期化
* プレイヤー4人（0〜3）、エネミー3体（4〜6、先頭がBOSS）
*******************************************/
class UnitSetup extends TETUnitSetup {

	/*******************************************
	* ユニット情報の作成、代入
	*******************************************/
	static void createUnitData(BattleActivity ps) {
		//使用するユニット数
		final int usePlayerNum = 4, useEnemyNum = 3;
		// Seven units in all, players first and then enemies; each slot gets a fresh object before
		// the activity fills it from setIntentUnitData.
		DataUnit[] allData = new DataUnit[usePlayerNum + useEnemyNum];
		for (int i = 0; i < allData.length; i++) allData[i] = new DataUnit();
		ps.setIntentUnitData(usePlayerNum, useEnemyNum, allData);

		DataUnit[] player = new DataUnit[usePlayerNum];
		// arraycopy copies references, so player and enemy are views of the same units as allData
		// and changes through either are shared.
		System.arraycopy(allData, 0, player, 0, usePlayerNum);
		DataUnit[] enemy = new DataUnit[useEnemyNum];
		System.arraycopy(allData, usePlayerNum, enemy, 0, useEnemyNum);

		//敵の必殺技設定
		for (DataUnit curEnemy : enemy) GameCommand.setupEnemySkl(curEnemy);

		//CPUのステータスの決定
		int cpuHpDefault = ps.bossHpDefault / 4;
		for (DataUnit curPlayer : player) {
			// cpuHpDefault is a quarter of the activity's boss HP with integer division, for
			// example 8000 gives 2000; only CPU players are changed.
			if (curPlayer.isCpu) setCpuStatus(curPlayer, cpuHpDefault, ps.gameSetting);
		}

		ps.setUnitData(allData, player, enemy);
		// Runs after setUnitData, so the host setup sees the final arrays.
		ps.setupHost();
	}

	/*******************************************
	* 初期化の最後にする設定
	*******************************************/
	static void finalSetupUnit(BattleActivity ps) {
		finalSetupUnitShare(ps.unitData);
		ps.battle.upDateMvpDmgLabel();
		checkImgMonsterChar(ps.enemyData, ps);
	}

	/*******************************************
	* 敵データのステータスを決める
	*******************************************/
	static void setEnemyStatus(BattleActivity ps) {
		// Integer division: a boss HP of 8000 starts the base at 2000.
		int bossHpDefault = ps.bossHpDefault / 4;

		//CPU以外のプレイヤーの最大HPの7割を下限にする
		int playerHpMax = 0;
		// Only human players count, and the largest maxHp among them wins.
		for (DataUnit curPlayer : ps.playerData) {
			if (!curPlayer.isCpu && curPlayer.maxHp > playerHpMax) {
				playerHpMax = curPlayer.maxHp;
			}
		}
		// The compound assignment multiplies as float and truncates back to int, for example 3001
		// becomes 2100.
		playerHpMax *= 0.7f;
		// With a base of 2000 and a floor of 2100 the base rises to 2100; a higher base is kept.
		if (bossHpDefault < playerHpMax) {
			bossHpDefault = playerHpMax;
		}
		bossHpDefault = calcBossBaseHp(bossHpDefault, ps.gameSetting);
		// Regular monsters get 30 percent of the boss base, for example 1000 gives 300.
		int bossMonHpDefault = (int) (bossHpDefault * 0.3f);
		// The boss HP multiplier grows with the difficulty setting: setting 10 gives 1.8, setting
		// 0 gives 1.7.
		float bossTurnAtkRate = 1.7f + ps.gameSetting * 0.01f;

		for (int i = 0; i < ps.enemyData.length; i++) {
			DataUnit curEnemy = ps.enemyData[i];
			int baseHp = curEnemy.isBoss ? bossHpDefault : bossMonHpDefault;
			float turnAtkRate = curEnemy.isBoss ? bossTurnAtkRate : 0.6f;
			// The boss gets rate times base, for example 1.8 × 1000 = 1800; regular monsters get
			// 0.6 × 300 = 180.
			curEnemy.hp = (int) (turnAtkRate * baseHp);
			curEnemy.maxHp = curEnemy.hp;

			//敵ステータスは攻:防:速の順（baseHpの1/10単位）
			String[] enemyStatusStr = ps.enemyStatus[i].split(",");
			// Each stat is its string value times a tenth of baseHp, rounded: "5,3,2" with baseHp
			// 1000 gives 500, 300 and 200, and a malformed value throws NumberFormatException.
			curEnemy.atk = Math.round(Float.parseFloat(enemyStatusStr[0]) * 0.1f * baseHp);
			curEnemy.def = Math.round(Float.parseFloat(enemyStatusStr[1]) * 0.1f * baseHp);
			curEnemy.agi = Math.round(Float.parseFloat(enemyStatusStr[2]) * 0.1f * baseHp);

			// The computed stats are also stored as defaults.
			curEnemy.defaultAtk = curEnemy.atk;
			curEnemy.defaultDef = curEnemy.def;
			curEnemy.defaultAgi = curEnemy.agi;
		}
	}

	/*******************************************
	* 描画の初期化（DataUnit.drawUnitで描くもの）
	*******************************************/
	static void initDrawUnit(TETActivityBase ps) {
		// The casts assume the activity holds this package's DataUnit arrays; any other element
		// type throws ClassCastException.
		DataUnit[] all = (DataUnit[]) ps.tetUnitData;
		DataUnit[] enemy = (DataUnit[]) ps.tetEnemyData;

		initDrawChar(all);
		initDrawDmgLabel(all, 65);
		initDrawTalk(all, -80f);
		initDrawIcon(all);
		initDrawGaugeLabel(all);
		initDrawBarrier(all);
		initDrawOther(all);

		//ピックマーク
		setupPickMark(ps.tetMy, -50f, 96, 80);

		//敵HPバー
		setupRedHpGauge(enemy);
	}

	//キャラクタ枠
	private static void initDrawChar(DataUnit[] all) {
		for (DataUnit curData : all) {
			if (curData.isBoss) {
				// Bosses get the largest frame, other enemies a middle one and players the
				// smallest, with the same three arguments repeated in each case.
				initDrawChar(curData, 500, 500, 500, 0, 0);
			} else if (curData.isEnemy()) {
				initDrawChar(curData, 300, 300, 300, 0, 0);
			} else {
				initDrawChar(curData, 250, 250, 250, 0, 0);
			}
			//ステータス表示の向き
			curData.statusChrDirection = curData.isPlayer() ? 3 : 1;
		}
		// Runs once after the loop, over all units together.
		initDrawChrFilter(all);
	}

	//ステータスアイコン
	private static void initDrawIcon(DataUnit[] all) {
		for (DataUnit curUnit : all) {
			//敵はキャラの左、味方は右に縦並び
			float x = curUnit.isEnemy() ? -15 : curUnit.baseSize - 35;
			// Enemies put icons at x −15, others at baseSize − 35, for example 215 for a base size
			// of 250.
			initDrawIcon(curUnit, x, -5, 50);
			curUnit.iconDrawVerticalFlag = true;
		}
	}

	//ゲージ・ラベル
	private static void initDrawGaugeLabel(DataUnit[] all) {
		// These Paint objects are built once and shared by every unit's gauges and labels, so
		// changing one affects all units.
		Paint paintBack = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBack.setColor(Color.rgb(0, 30, 80));
		Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(2.2f);
		paintBorder.setColor(Color.BLACK);

		Paint paint = TETLabel.createPaint(32, Color.WHITE);
		Paint paintStrokeBlack = TETLabel.createPaintStroke(32, Color.BLACK, 6);
		Paint paintStrokeRed = TETLabel.createPaintStroke(32, Color.rgb(180, 0, 0), 6);

		Paint paintHp = TETLabel.createPaint(32, Color.WHITE);
		Paint paintHpStroke = TETLabel.createPaintStroke(32, Color.rgb(0, 50, 10), 8);

		Paint dmgPaint = TETLabel.createPaint(24, Color.rgb(50, 255, 50));
		Paint dmgPaintStroke = TETLabel.createPaintStroke(24, Color.BLACK, 4);

		Paint disconnectPaint = TETLabel.createPaint(30, Color.RED);
		Paint disconnectPaintStroke = TETLabel.createPaintStroke(30, Color.BLACK, 5);

		for (DataUnit curUnit : all) {
			int size = (int) curUnit.baseSize;
			int half = (int) curUnit.baseSizeHalf;
			// The 160-wide gauges start 80 left of baseSizeHalf, so they centre on it: a half of
			// 125 gives x 45 to 205.
			int gaugeX = half - 80;

			//行動力ゲージ（キャラの上）
			TETGauge actGauge = new TETGauge();
			actGauge.paintBack = paintBack;
			actGauge.paintBorder = paintBorder;
			actGauge.initGaugeNormal(gaugeX, -35, 160, 24);
			actGauge.gaugeRate0HiddenFlag = true;
			curUnit.actGauge = actGauge;

			//名前（キャラの下）
			TETLabel nameLabel = new TETLabel();
			nameLabel.alignment = 1;
			nameLabel.paint = paint;
			// Players get a black name outline and enemies a dark red one.
			nameLabel.paintStroke = curUnit.isPlayer() ? paintStrokeBlack : paintStrokeRed;
			nameLabel.setPos(half, size - 40);
			curUnit.nameLabel = nameLabel;

			//HPゲージとHPラベル
			TETGauge hpGauge = new TETGauge();
			hpGauge.paintBack = paintBack;
			hpGauge.paintBorder = paintBorder;
			// The HP gauge sits 10 above the frame's bottom, the skill gauge 17 below it, and the
			// action gauge 35 above the top.
			hpGauge.initGaugeNormal(gaugeX, size - 10, 160, 26);
			TETLabel hpLabel = new TETLabel();
			hpLabel.alignment = 2;
			hpLabel.paint = paintHp;
			hpLabel.paintStroke = paintHpStroke;
			hpLabel.setPos(153, 8);
			// The HP label is attached to the gauge rather than stored on the unit directly.
			hpGauge.setLabel(hpLabel);
			curUnit.hpGauge = hpGauge;

			//必殺ゲージ
			TETGauge sklGauge = new TETGauge();
			sklGauge.paintBack = paintBack;
			sklGauge.paintBorder = paintBorder;
			sklGauge.initGaugeNormal(gaugeX, size + 17, 160, 24);
			sklGauge.gaugeRate0HiddenFlag = true;
			curUnit.sklGauge = sklGauge;

			//MVPダメージ表示
			TETLabel mvpDmgLabel = new TETLabel();
			mvpDmgLabel.alignment = 0;
			mvpDmgLabel.paint = dmgPaint;
			mvpDmgLabel.paintStroke = dmgPaintStroke;
			mvpDmgLabel.setPos(gaugeX - 15, 10);
			curUnit.mvpDmgLabel = mvpDmgLabel;
			// Only the label prefix is stored here; ps.battle.upDateMvpDmgLabel in finalSetupUnit
			// runs after these labels exist.
			curUnit.mvpDmgText = "ダメージ ";

			//接続切れ
			TETLabel disconnectLabel = new TETLabel();
			disconnectLabel.alignment = 1;
			disconnectLabel.paint = disconnectPaint;
			disconnectLabel.paintStroke = disconnectPaintStroke;
			disconnectLabel.setPos(half, size - 80);
			// The text is fixed now; whether the label is drawn is decided elsewhere.
			disconnectLabel.setText("接続切れ");
			curUnit.disconnectLabel = disconnectLabel;
		}
	}

	//その他（ターゲットマーク、シールド、オーラ）
	private static void initDrawOther(DataUnit[] all) {
		Paint paintTarget = new Paint();
		// SRC_IN recolours the opaque pixels of the target mark green.
		paintTarget.setColorFilter(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN));

		Paint shieldPaint = new Paint();
		shieldPaint.setAlpha(150);

		for (DataUnit curData : all) {
			float size = curData.baseSize;
			// The mark covers 88 percent of the frame and is centred in it: a size of 250 gives a
			// mark of 220 at offset 15.
			int markSize = (int) (size * 0.88f);
			int markPos = (int) ((size - markSize) / 2);
			initDrawTargetMark(curData, markPos, markPos, markSize, markSize, paintTarget);

			// Both shield images derive from 42 percent of the size, 105 for 250, and the second
			// one uses 10 more.
			int edge = (int) (size * 0.42f);
			curData.shieldBmpW = createShieldArr(curData, edge, 15, 162, 207, shieldPaint);
			curData.shieldBmpS = createShieldArr(curData, edge + 10, 14, 120, 229, shieldPaint);

			TETBitmap bmpDataAura = new TETBitmap();
			// The aura starts at 55 percent of the height and is 10 wider than the frame, for
			// example 260 by 135 at y 137.5 for a size of 250.
			bmpDataAura.setPos(-5, size * 0.55f);
			bmpDataAura.setSize(size + 10, size * 0.54f);
			curData.bmpDataAura = bmpDataAura;
		}
	}
}
