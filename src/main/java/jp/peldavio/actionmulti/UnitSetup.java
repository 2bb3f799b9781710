/*
 * Static setup steps for the eight battle units, called from MainActivity. createUnitData makes
 * eight empty units and lets the activity fill them from the intent as four and four. It splits
 * them so indexes 0-3 are players and 4-7 are enemies, stores both arrays and then runs host
 * setup. initDrawUnit runs before the network is set up. It lays out character images, gauges,
 * labels, icons, target marks, shields and auras on the activity's tetUnitData array, then tints
 * tetEnemyData red. Later, setCpuStatusIdNone and finalSetupUnit fill in stats for CPUs without an
 * id and finish the shared setup.
 */
package jp.peldavio.actionmulti;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import jp.peldavio.tet.TETActivityBase;
import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETGauge;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETUnitSetup;

class UnitSetup extends TETUnitSetup{
	static void createUnitData(MainActivity con){
		DataUnit[] tmpUnitData = new DataUnit[8];
		for(int i=0; i<tmpUnitData.length; i++){
			tmpUnitData[i] = new DataUnit();
		}
		con.setIntentUnitData(4, 4, tmpUnitData);

		DataUnit[] tmpPlayerData = new DataUnit[4];
		DataUnit[] tmpEnemyData = new DataUnit[4];
		// The first four units become the player team and the last four the enemy team. These
		// arrays share the same unit objects as tmpUnitData, so a change through either one shows
		// in both.
		System.arraycopy(tmpUnitData, 0, tmpPlayerData, 0, 4);
		System.arraycopy(tmpUnitData, 4, tmpEnemyData, 0, 4);
		con.setUnitData(tmpUnitData, tmpPlayerData, tmpEnemyData);
		con.setupHost();
	}

	static void setCpuStatusIdNone(MainActivity con){
		setCpuStatusIdNone(con.playerData, con.gameSetting);
		setCpuStatusIdNone(con.enemyData, con.gameSetting);
	}

	//IDなしのCPUのステータスを仲間の平均HPをもとに設定する
	private static void setCpuStatusIdNone(DataUnit[] arr, int setting){
		// The HP total covers only units that have an id. For example, maxHp 300 and 500 give 800
		// over 2 units, so each id-less CPU gets 400.
		int hp = 0;
		int cnt = 0;
		for(DataUnit unit : arr){
			if(!unit.isIdNone()) {
				hp += unit.maxHp;
				cnt++;
			}
		}
		// The floor of 10 is applied to the sum before the division. With no units that have an
		// id, hp is 10 and cnt is 0, so 10 is used. A sum of 15 over 2 units still drops to 7.
		if(hp < 10) hp = 10;
		if(cnt > 0) hp = hp / cnt;
		for(DataUnit unit : arr){
			if(unit.isCpu && unit.isIdNone())
				setCpuStatus(unit, hp, setting);

	}	}

	static void finalSetupUnit(MainActivity con) {
		finalSetupUnitShare(con.unitData);
		con.battle.upDateMvpDmgLabel();
		for(DataUnit unit : con.unitData){
			// Every unit gets a skill damage bonus of 25. This runs after the shared finalization
			// and the MVP label update.
			unit.sklValPlusDmg = 25;

	}	}

	static void initDrawUnit(TETActivityBase con){
		DataUnit[] playerData = (DataUnit[]) con.tetUnitData;
		DataUnit[] enemyData = (DataUnit[]) con.tetEnemyData;
		initDrawChar(playerData);           //画像の位置、サイズ
		initDrawDmgLabel(playerData, 65);   //ダメージラベル
		initDrawTalk(playerData, -140);     //吹き出し
		initDrawIcon(playerData);           //アイコン
		initDrawGaugeLabel(playerData);     //HPゲージ、ラベル、etc
		initDrawOther(playerData);          //ターゲットマーク、シールド、スキル発動、etc
		setupPickMark(con.tetMy, -75, 84, 70);
		setupRedChr(enemyData);             //敵画像を赤くする
		setupRedHpGauge(enemyData);         //敵のHPゲージを赤くする
	}
	//キャラ
	private static void initDrawChar(DataUnit[] arr){
		for(DataUnit unit : arr){
			initDrawChar(unit, 100, 150, 160, 0, -10);
			unit.isPlayer();
			unit.statusChrDirection = 2;
		}
		initDrawChrFilter(arr);
	}
	//アイコン
	private static void initDrawIcon(DataUnit[] arr){
		int top = 120;
		int size = 36;
		for(DataUnit unit : arr){
			initDrawIcon(unit, -15, top, size);
	}	}
	//HPゲージ、ラベル、etc
	private static void initDrawGaugeLabel(DataUnit[] arr){
// One set of Paint objects is made once and shared by all units' gauges and labels, so changing a
// paint later changes it on every unit.
float textSize = 22;
float strokeWidth = 5;	Paint paintBack = new Paint(Paint.ANTI_ALIAS_FLAG);
						paintBack.setColor(Color.rgb( 0,  30,  80));
	Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
						paintBorder.setStyle(Paint.Style.STROKE);
						paintBorder.setStrokeWidth(2.2f);
						paintBorder.setColor(Color.BLACK);
	Paint paintNormal = TETLabel.createPaint(textSize, Color.WHITE);
	Paint paintStroke = TETLabel.createPaintStroke(textSize, Color.BLACK, strokeWidth);
	Paint paintStrokeEnemy = TETLabel.createPaintStroke(textSize, Color.rgb(180, 0, 0), 8);

	textSize = 16;
	// textSize and strokeWidth are reused below. The mission-success paints take the size 26 and
	// stroke 5 set for the disconnect label.
	strokeWidth = 4;Paint paintDmgLabel = TETLabel.createPaint(textSize, Color.rgb(50, 255, 50));
	Paint paintDmgLabelStroke = TETLabel.createPaintStroke(textSize, Color.BLACK, strokeWidth);

	textSize = 26;
	strokeWidth = 5;Paint paintDisconnect = TETLabel.createPaint(textSize, Color.RED);
	Paint paintDisconnectStroke = TETLabel.createPaintStroke(textSize, Color.BLACK, strokeWidth);

	Paint paintMissionSuccess = TETLabel.createPaint(textSize, Color.rgb(255, 255,   0));
	Paint paintMissionSuccessStroke = TETLabel.createPaintStroke(textSize, Color.rgb(255,  69,   0), strokeWidth);

	for(DataUnit unit : arr){
		//HPゲージ
		TETGauge hpGauge = new TETGauge();
				 hpGauge.paintBack = paintBack;
				 hpGauge.paintBorder = paintBorder;
				 // The three gauges stack with no gap: HP runs from y -70 to -56 (height 14),
				 // action from -56 to -48, and skill from -48 to -40.
				 hpGauge.initGaugeNormal(-10, -70, 120, 14);
		unit.hpGauge = hpGauge;
		//アクションゲージ
		TETGauge actGauge = new TETGauge();
				 actGauge.paintBack = paintBack;
				 actGauge.paintBorder = paintBorder;
				 actGauge.initGaugeNormal(-10, -56, 120, 8);
		actGauge.gaugeRate0HiddenFlag = true;
		unit.actGauge = actGauge;
		//スキルゲージ
		TETGauge sklGauge = new TETGauge();
				 sklGauge.paintBack = paintBack;
				 sklGauge.paintBorder = paintBorder;
				 sklGauge.initGaugeNormal(-10, -48, 120, 8);
		sklGauge.gaugeRate0HiddenFlag = true;
		unit.sklGauge = sklGauge;
		//NAME
		TETLabel label = new TETLabel();
				 label.alignment = 1;
				 label.paint = paintNormal;
				 // Player names get a black outline, while enemy names get a dark red outline 8
				 // wide.
				 label.paintStroke = unit.isPlayer() ? paintStroke : paintStrokeEnemy;
				 label.setPos(unit.baseSizeHalf, 76);
		unit.nameLabel = label;
		//ダメージ
		label = new TETLabel();
		label.alignment = 0;
		label.paint = paintDmgLabel;
		label.paintStroke = paintDmgLabelStroke;
		label.setPos(-5, -33);
		unit.mvpDmgLabel = label;
		unit.mvpDmgText = "ダメージ ";
		//DISCONNECT
		label = new TETLabel();
		label.alignment = 1;
		label.paint = paintDisconnect;
		label.paintStroke = paintDisconnectStroke;
		// The disconnect label and the mission label sit at the same spot, (baseSizeHalf, 41).
		label.setPos(unit.baseSizeHalf, 41);
		String str = "接続切れ";
		label.setText(str);
		unit.disconnectLabel = label;
		//MISSON SUCCESS
		label = new TETLabel();
		label.alignment = 1;
		label.paint = paintMissionSuccess;
		label.paintStroke = paintMissionSuccessStroke;
		label.setPos(unit.baseSizeHalf, 41);
		str = "ミッション達成";
		label.setText(str);
		unit.missionSuccessLabel = label;
}	}
	//ターゲットマーク、シールド、スキル発動、etc
	private static void initDrawOther(DataUnit[] arr){

		//ターゲットマーク
		Paint paint = new Paint();
				// SRC_IN keeps the alpha of the mark image but paints all visible pixels green.
				paint.setColorFilter(new PorterDuffColorFilter(
						Color.GREEN, PorterDuff.Mode.SRC_IN));

		for(DataUnit unit : arr){
			initDrawTargetMark(unit, -40, -55, 180, 180, paint);
		}
		//シールド
		paint = new Paint();
			// Shields are drawn at alpha 150 out of 255, so the character shows through.
			paint.setAlpha(150);

		for(DataUnit unit : arr){

			unit.shieldBmpW = createShieldArr(unit, 100,   0, 162, 207, paint);
			unit.shieldBmpS = createShieldArr(unit, 110,   0, 120, 229, paint);
		}
		//スキル発動
		paint = new Paint();
			paint.setColorFilter(new PorterDuffColorFilter(
					Color.RED, PorterDuff.Mode.SRC_IN));

		for(DataUnit unit : arr){
			//赤くするフィルター
			initDrawSklFlash(unit, -110, -130, 320);
			// Every unit shares this single red SRC_IN paint for its skill flash.
			unit.sklFlashFilter = paint;
		}
		//オーラ画像
		for(DataUnit unit : arr){
			// Each unit gets its own aura bitmap holder at offset (-29, 50) with size 170x89.
			TETBitmap bmpData = new TETBitmap();
			bmpData.setPos(-29, 50);
			bmpData.setSize(170, 89);
			unit.bmpDataAura = bmpData;
}	}	}
