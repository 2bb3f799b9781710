/*
 * Builds the battle's unit roster and sets each unit's stats and on-screen layout. createUnitData
 * makes one shared array of seven units and hands it to the activity. It then takes the first four
 * as players and the last three as enemies. Both views reference the same unit objects, so edits
 * through either view show up in the other. setEnemyStatus later scales enemy HP and stats from
 * the strongest human player and the difficulty setting. initDrawUnit lays out every sprite, gauge
 * and label, and finalSetupUnit finishes setup.
 */
package jp.peldavio.crashboss;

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

	/**ユニット情報の作成、代入。*/
	static void createUnitData(BattleActivity activity) {
		//使用するユニット数
		final int usePlayerNum = 4, useEnemyNum = 3;
		DataUnit[] unitArr = new DataUnit[usePlayerNum + useEnemyNum];
		for (int i = 0; i < unitArr.length; i++) unitArr[i] = new DataUnit();
		activity.setIntentUnitData(usePlayerNum, useEnemyNum, unitArr);
		
		// isCpu is read from these units only after setIntentUnitData has received the array, so
		// slicing must come after that call.
		DataUnit[] playerArr = new DataUnit[usePlayerNum];
		System.arraycopy(unitArr, 0, playerArr, 0, playerArr.length);		
		
		DataUnit[] enemyArr = new DataUnit[useEnemyNum];
		System.arraycopy(unitArr, usePlayerNum, enemyArr, 0, enemyArr.length);
		//敵の必殺技設定
		for (int i = 0; i < enemyArr.length; i++) GameCommand.setupEnemySkl(enemyArr[i]);
		
		//CPUのステータスの決定
		int hp = activity.bossHpDefault / 4;
		for (DataUnit unit: playerArr) {
			if (unit.isCpu) setCpuStatus(unit, hp, activity.gameSetting);
		}
		
		// Registers the full array and both slices before setupHost runs.
		activity.setUnitData(unitArr, playerArr, enemyArr);
		activity.setupHost();
	}
	
	/**初期化の最後にする設定*/
	static void finalSetupUnit(BattleActivity hunter) {
		finalSetupUnitShare(hunter.unitData);
		hunter.battle.upDateMvpDmgLabel();
		checkImgMonsterChar(hunter.enemyData, hunter);
	}

	/**敵データのステータスを決める*/
	static void setEnemyStatus(BattleActivity hunter) {
		final float bossHpRate0 = 1.3f, bossHpRateUp = 0.01f;
		final float normalHpRate = 0.5f, normalStatusRate = 0.3f;
		final float statusRate = 0.1f;
		//HP
		int standardHpMy = hunter.bossHpDefault / 4;
		// If every player is CPU, maxHp stays 0 and the 70% floor below has no effect.
		int maxHp = 0;
		for (DataUnit player: hunter.playerData) {
			if (player.isCpu) continue;
			if (player.maxHp > maxHp) {
				maxHp = player.maxHp;
			}
		}
		//CPU以外のプレイヤーの最大HPの7割を下限にする
		standardHpMy = Math.max(standardHpMy, (int)(maxHp * 0.7f));
		// Worked example: bossHpDefault 4000 gives 1000, and a human with 2000 max HP raises it to
		// 1400 before calcBossBaseHp applies the difficulty.
		int bossHp = calcBossBaseHp(standardHpMy, hunter.gameSetting);
		int normalHp = (int)(bossHp * normalStatusRate);
		float bossHpRate = bossHpRate0 + bossHpRateUp * hunter.gameSetting;//50→1.8
		DataUnit[] enemyData = hunter.enemyData;
		for (int i = 0; i < enemyData.length; i++) {
			DataUnit enemy = enemyData[i];
			int base = enemy.isBoss ? bossHp : normalHp;
			float rate = enemy.isBoss ? bossHpRate : normalHpRate;
			// With gameSetting 50, the boss gets bossHp×1.8 HP. Normal enemies get bossHp×0.3×0.5
			// = bossHp×0.15.
			enemy.hp = enemy.maxHp = (int)(base * rate);
			//敵ステータスは攻:防:速の順
			String[] data = hunter.enemyStatus[i].split(",");
			float atkRate = statusRate * Float.parseFloat(data[0]);
			float defRate = statusRate * Float.parseFloat(data[1]);
			float agiRate = statusRate * Float.parseFloat(data[2]);
			// Stats scale the unscaled base, not the final HP. Data "3,2,1" on base 1000 gives atk
			// 300, def 200, agi 100.
			enemy.atk = Math.round(base * atkRate);
			enemy.def = Math.round(base * defRate);
			enemy.agi = Math.round(base * agiRate);
			// Keeps the rolled values as defaults so later modified stats can be restored to them.
			enemy.defaultAtk = enemy.atk;
			enemy.defaultDef = enemy.def;
			enemy.defaultAgi = enemy.agi;
		}
	}

	/*
	 * 以下はあまり編集しないメソッド群
	 */
	static void initDrawUnit(TETActivityBase hunter) {
		DataUnit[] unitArr = (DataUnit[]) hunter.tetUnitData;
		DataUnit[] enemyArr = (DataUnit[]) hunter.tetEnemyData;
		
		// Runs before the other steps, because the icon, gauge and effect layout below all read
		// unit.baseSize.
		initDrawChar(unitArr);
		initDrawDmgLabel(unitArr, 65);
		initDrawTalk(unitArr, -90f);
		initDrawIcon(unitArr);
		initDrawGaugeLabel(unitArr);
		initDrawBarrier(unitArr);
		initDrawOther(unitArr);
		//ピックマーク
		setupPickMark(hunter.tetMy, -55f, 84, 70);
		
		//HPボール
		setupBall(unitArr, 176f);
		
		//敵マーク
		setupEnemyMark(enemyArr, 22f, -24f);
		
		//敵HPバー
		setupRedHpGauge(enemyArr);
		//敵弱点
		setupBossWeak(enemyArr);
	}
	
	/**
	 * Picks size arguments by role: boss 200/340/200, other enemies 108/170/170, players
	 * 108/156/170.
	 */
	private static void initDrawChar(DataUnit[] unitArr) {
		float charSizeNormal = 108;
		float charSizeEnemy = 170;
		float charSizeBoss = 200;
		
		int arrowChrSize = 117;
		for (int i = 0; i < unitArr.length; i++) {
			DataUnit unit = unitArr[i];
			if (unit.isBoss) {
				initDrawChar(unit, charSizeBoss, charSizeBoss + 140, charSizeBoss, 0, 5f);
			} else {
				if (unit.isEnemy()) {
					initDrawChar(unit, charSizeNormal, charSizeEnemy, charSizeEnemy, 0, 5f);
				} else {
					initDrawChar(unit, charSizeNormal, charSizeNormal + 48, charSizeEnemy, 0, 5f);
				}
			}
			unit.isPlayer();
			unit.statusChrDirection = 2;
			initDrawArrow(unit, arrowChrSize, 289f);
		}
		initDrawChrFilter(unitArr);
	}
	
	private static void initDrawIcon(DataUnit[] unitArr) {
		for (int i = 0; i < unitArr.length; i++) {
			DataUnit unit = unitArr[i];
			// Centers a 142-wide strip on the unit. For example, baseSize 200 gives x = 29. The
			// gauges below use the same offset.
			float d0 = (unit.baseSize - 142) / 2f;
			int x = (int) d0;
			int y;
			if (unit.isBoss) {
				y = 227;
			} else {
				y = 135;
			}
			int size = 36;
			initDrawIcon(unit, x, y, size);
		}
	}
	
	private static void initDrawGaugeLabel(DataUnit[] unitArr) {
		//背景は画面で一定にする
		Paint pBack = new Paint(Paint.ANTI_ALIAS_FLAG);
		pBack.setColor(Color.rgb(0, 30, 80));
		Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		pBorder.setStyle(Paint.Style.STROKE);
		pBorder.setStrokeWidth(2.2f);
		pBorder.setColor(Color.BLACK);
		Paint pName = TETLabel.createPaint(24, Color.WHITE);
		Paint pNameStroke = TETLabel.createPaintStroke(24, Color.BLACK, 5f);
		Paint pDmg = TETLabel.createPaint(18, Color.rgb(50, 255, 50));
		Paint pDmgStroke = TETLabel.createPaintStroke(18, Color.BLACK, 4f);
		Paint pDisconnect = TETLabel.createPaint(26, Color.RED);
		Paint pDisconnectStroke =  TETLabel.createPaintStroke(26, Color.BLACK, 5f);
		Paint pMission =  TETLabel.createPaint(26, Color.rgb(255, 255, 0));
		Paint pMissionStroke =  TETLabel.createPaintStroke(26, Color.rgb(255, 69, 0), 5f);
		
		for (DataUnit unit: unitArr) {
			int x = (int)((unit.baseSize - 142) / 2f);
			int y;
			//アクションゲージ
			TETGauge actGauge = new TETGauge();
			// Boss gauges and labels sit lower to clear the larger sprite: HP gauge 200 vs 108,
			// name 207 vs 115.
			y = unit.isBoss ? -35: -27;
			actGauge.paintBack = pBack;
			actGauge.paintBorder = pBorder;
			actGauge.initGaugeNormal(x, y, 142, 18);
			// Keeps the gauge hidden while its rate is 0.
			actGauge.gaugeRate0HiddenFlag = true;//レート0不可視
			unit.actGauge = actGauge;
			//必殺ゲージ
			TETGauge sklGauge = new TETGauge();
			y = unit.isBoss ? -17 : -9;
			sklGauge.paintBack = pBack;
			sklGauge.paintBorder = pBorder;
			sklGauge.initGaugeNormal(x, y, 142, 12);
			sklGauge.gaugeRate0HiddenFlag = true;//レート0不可視
			unit.sklGauge = sklGauge;
			
			//HPゲージ
			TETGauge hpGauge = new TETGauge();
			y = unit.isBoss ? 200 : 108;
			hpGauge.paintBack = pBack;
			hpGauge.paintBorder = pBorder;
			hpGauge.initGaugeNormal(x, y, 142, 27);
			unit.hpGauge = hpGauge;
			
			//名前ラベル
			TETLabel nameLabel = new TETLabel();
			y = unit.isBoss ? 207 : 115;
			nameLabel.alignment = 1;
			nameLabel.paint = pName;
			nameLabel.paintStroke = pNameStroke;
			nameLabel.setPos(unit.baseSizeHalf, y);
			unit.nameLabel = nameLabel;
			//ダメージラベル
			TETLabel dmgLabel = new TETLabel();
			dmgLabel.alignment = 0;
			dmgLabel.paint = pDmg;
			dmgLabel.paintStroke = pDmgStroke;
			dmgLabel.setPos(10, 10);
			unit.mvpDmgLabel = dmgLabel;
			// Sets only the prefix here; the damage number is appended by upDateMvpDmgLabel during
			// finalSetupUnit.
			unit.mvpDmgText = "ダメージ ";
			//切断ラベル
			TETLabel disconnectLabel = new TETLabel();
			disconnectLabel.alignment = 1;
			disconnectLabel.paint = pDisconnect;
			disconnectLabel.paintStroke = pDisconnectStroke;
			disconnectLabel.setPos(unit.baseSizeHalf, 80);
			disconnectLabel.setText("接続切れ");
			unit.disconnectLabel = disconnectLabel;
			//ミッション成功ラベル
			TETLabel missionSuccessLabel = new TETLabel();
			missionSuccessLabel.alignment = 1;
			missionSuccessLabel.paint = pMission;
			missionSuccessLabel.paintStroke = pMissionStroke;
			missionSuccessLabel.setPos(unit.baseSizeHalf, 80);
			missionSuccessLabel.setText("ミッション達成");
			unit.missionSuccessLabel = missionSuccessLabel;
		}
	}
	
	private static void initDrawOther(DataUnit[] unitArr) {
		Paint mrkTarget = new Paint();
		// SRC_IN keeps the mark's shape and alpha but paints it fully green. The skill-flash
		// filter does the same in red.
		mrkTarget.setColorFilter(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN));
		Paint bmpBarrier = new Paint();
		// About 59% opaque (150 of 255), shared by both shield bitmap arrays.
		bmpBarrier.setAlpha(150);
		Paint sklFlashFilter = new Paint();
		sklFlashFilter.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN));
		for (int i = 0; i < unitArr.length; i++) {
			DataUnit unit = unitArr[i];
			// Centers a 182-square target mark, for example baseSize 200 gives 9. On a boss the
			// mark is also shifted 46 down.
			int my = (int)((unit.baseSize - 182) / 2f);
			initDrawTargetMark(unit, my, unit.isBoss ? my + 46 : my, 182, 182, mrkTarget);
			
			//シールド
			unit.shieldBmpW = createShieldArr(unit, 100, 0, 162, 207, bmpBarrier);
			unit.shieldBmpS = createShieldArr(unit, 110, 0, 120, 229, bmpBarrier);
			//必殺フラッシュ
			if (unit.isBoss) {
				initDrawSklFlash(unit, -150, -150, 500);
			} else {
				initDrawSklFlash(unit, -117, -117, 342);
			}
			unit.sklFlashFilter = sklFlashFilter;
			//オーラレイヤ
			TETBitmap bmpAura = new TETBitmap();
			bmpAura.setPos(-31, 50);
			bmpAura.setSize(170, 89);
			unit.bmpDataAura = bmpAura;
			
		}
	}
}
