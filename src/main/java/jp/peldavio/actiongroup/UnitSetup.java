/*
 * Builds the four battle units and prepares how they are drawn. createUnitData gives four new
 * units to the activity and ranks them by HP. It splits them into two teams of two, gives empty
 * slots CPU stats with HP values taken from the real units, and puts the team holding the own unit
 * on the player side. finalSetupUnit runs the shared final setup. initDrawUnit creates the
 * character images, gauges, labels and overlays for every unit, plus red styling for enemies.
 */
package jp.peldavio.actiongroup;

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

//#########################################################################################
//【 ユニットセットアップ 】
//#########################################################################################

class UnitSetup extends TETUnitSetup{
	
	//=======================================================================================
	//【 ユニットデータ生成 】
	//=======================================================================================		
	static void createUnitData(BattleActivity activity){
		DataUnit unitData[] = new DataUnit[4];
		for (int i = 0; i < unitData.length; i++){
			unitData[i] = new DataUnit();
		}
		activity.setIntentUnitData(unitData);
		
		//---------------------------------------------------------------------------------------
		//チームセットアップ
		//---------------------------------------------------------------------------------------
		DataUnit[] teamA = new DataUnit[2];
		DataUnit[] teamB = new DataUnit[2];
		setupTeam(teamA, teamB, unitData, activity.gameSetting);
		
		//---------------------------------------------------------------------------------------
		//2体目のセル位置設定
		//---------------------------------------------------------------------------------------
		teamA[1].cellIdx = 1;
		teamB[1].cellIdx = 1;
		
		//---------------------------------------------------------------------------------------
		//プレイヤー側か敵側か補正
		//---------------------------------------------------------------------------------------
		if(teamA[0].isMy || teamA[1].isMy) //0か1にいる場合は入れ替え
		{
			DataUnit[] temp;
			temp = teamB;
			teamB = teamA;
			teamA = temp;
		}
		
		//---------------------------------------------------------------------------------------
		//種類設定（敵側）
		//---------------------------------------------------------------------------------------
		for (DataUnit unit : teamA) unit.kind = 1;
		
		activity.setUnitData(unitData, teamB, teamA);
		activity.setupHost(); //ホスト関連設定
	}

	//チームセットアップ
	private static void setupTeam(DataUnit[] teamA, DataUnit[] teamB, DataUnit[] unitData, int gameSetting)
	{
		// Units whose id is set count as active; slots without one get CPU stats below.
		int activeUnit = 0;
		for (DataUnit unit : unitData) if (!unit.isIdNone()) activeUnit++;
		
		DataUnit[] sorted = new DataUnit[unitData.length];
		// The copy holds the same unit objects. Tie-breaking in sortStrongData therefore raises
		// the real units' HP while leaving unitData's order unchanged.
		System.arraycopy(unitData, 0, sorted, 0, unitData.length); 		
		sortStrongData(sorted); //HP強い順に並べ替え
		
		// Pairing by rank: with three active units, A gets 1st and 3rd and B gets 2nd and 4th;
		// otherwise A gets 1st and 4th and B gets 2nd and 3rd.
		if (activeUnit == 3){
			teamA[0] = sorted[0];
			teamA[1] = sorted[2];	
			teamB[0] = sorted[1];
			teamB[1] = sorted[3];	
		}else{
			teamA[0] = sorted[0];
			teamA[1] = sorted[3];	
			teamB[0] = sorted[1];
			teamB[1] = sorted[2];	
		}
		int hpAddA=0, hpAddB=0;
		// HP value handed to each team's empty slots. With two units ranked 500 and 400, A's empty
		// slots get 400 and B's get 500; with four, both stay 0.
		switch (activeUnit){
		case 1:  hpAddA = sorted[0].hp;  hpAddB = sorted[0].hp; break;
		case 2:  hpAddA = sorted[1].hp;  hpAddB = sorted[0].hp; break; 
		// With three units at 500, 400 and 300, B gets 500 + 300 - 400 = 400, the gap between A's
		// 800 and B's 400, while A's value stays 0.
		case 3:  hpAddB = sorted[0].hp + sorted[2].hp - sorted[1].hp;  break; 
		case 4: break;
		}
		
		int len = teamA.length;
		for (int i = 0; i < len; i++){
			TETDataUnit unit = teamA[i];
			// Only empty slots get CPU stats, so real units keep their own.
			if (unit.isIdNone()) setCpuStatus(unit, hpAddA, gameSetting);
		}
		len = teamB.length;
		for (int i = 0; i < len; i++){
			TETDataUnit unit = teamB[i];
			if (unit.isIdNone()) setCpuStatus(unit, hpAddB, gameSetting);
		}		
	}

	//強い順仕分け（同じHPだとSparseArrayで上書きされるため、ずらしてから仕分け）
	private static void sortStrongData(TETDataUnit[] arg)
	{
		TETDataUnit baseUnit, compUnit;
		
		// Makes every HP distinct. On a tie, the current unit's HP rises by 1 and i-- re-checks
		// that unit against all the others. For 300, 300, 300 this yields 301, 302, 300.
		for (int i = 0; i < arg.length; i++){			
			baseUnit = arg[i];
			for (int j = 0; j < arg.length; j++){
				if(i != j){
					compUnit = arg[j];
					if(baseUnit.hp == compUnit.hp){
						baseUnit.hp++; //1つずらして再検索
						i--;
						break;
					}
				}
			}			
		}			
		
		// SparseArray keeps its keys in ascending order, so reading it from the end writes units
		// back strongest first. Distinct HPs ensure no unit is lost to an overwritten key.
		SparseArray<TETDataUnit> list = new SparseArray<TETDataUnit>();
		for (TETDataUnit unit : arg) list.put(unit.hp, unit);
		for (int i = list.size() - 1, j = 0; i >= 0; i--, j++){
			arg[j] = list.valueAt(i);
		}
	}
	
	//=======================================================================================
	//【 ユニット最終セットアップ 】
	//=======================================================================================	
	static void finalSetupUnit(BattleActivity activity)
	{
		finalSetupUnitShare(activity.unitData);
		activity.battle.upDateMvpDmgLabel();
		// Every unit gets the same skill damage bonus of 25 after the shared setup.
		for (DataUnit unit : activity.unitData) unit.sklValPlusDmg = 25.0f; //スキルダメージ増加
	}
	
	//=======================================================================================
	//【 TETユニット初期描画設定 】
	//=======================================================================================	
	static void initDrawUnit(TETActivityBase base)
	{
		// The base arrays are cast to DataUnit, so they must hold DataUnit objects.
		DataUnit[] unitData = (DataUnit[])base.tetUnitData;
		DataUnit[] enemyData = (DataUnit[])base.tetEnemyData;
		
		initDrawChar(unitData);
		initDrawDmgLabel(unitData, 65);
		initDrawTalk(unitData, -140.0f);
		
		initDrawIcon(unitData);
		
		initDrawGaugeLabel(unitData);
		
		initDrawBarrier(unitData);
		initDrawOther(unitData);
		
		setupPickMark(base.tetMy, -75.0f, 84, 70); //自分サーチのタグとして使う		
		setupRedChr(enemyData);
		setupRedHpGauge(enemyData);
	}
	
	//キャラ表示設定 /////////////////////////////////////////////////////////////////////////////
	private static void initDrawChar(DataUnit[] dataUnitArr){
		for (DataUnit dataUnit : dataUnitArr)
		{
	    	initDrawChar(dataUnit, 100.0f, 150.0f, 160.0f, 0, -10.0f);	 
	    	if (dataUnit.isPlayer())
	    		dataUnit.statusChrDirection = 2;
	    	else
	    		dataUnit.statusChrDirection = 2;	    		
		}
		initDrawChrFilter(dataUnitArr);
	}

	//アイコン /////////////////////////////////////////////////////////////////////////////
	private static void initDrawIcon(DataUnit[] dataUnitArr)
	{
		for (DataUnit unit : dataUnitArr){
			initDrawIcon(unit, -15, 120, 36); //アイコン
		}
	}	
	
	//ラベル /////////////////////////////////////////////////////////////////////////////
	private static void initDrawGaugeLabel(DataUnit[] dataUnitArr)
	{			
		float x,y,w,h; 
		// These Paint objects are shared by every unit's gauges and labels, so changing one
		// changes them all.
		Paint paintBack = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBack.setColor(Color.rgb(0, 30, 80));
		
		Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(2.2f);
		paintBorder.setColor(Color.BLACK);
		
		//ラベル名
		String str = "";
		Paint fillPaint = TETLabel.createPaint(22, Color.WHITE);
		Paint strokePaintMy = TETLabel.createPaintStroke(22, Color.BLACK, 5); 
		Paint strokePaintEnemy = TETLabel.createPaintStroke(22, Color.rgb(180, 0, 0), 5); 

		Paint paintMvpDmg = TETLabel.createPaint(16, Color.rgb(50, 255, 50)); //MVPラベル用
		Paint strokePaintMvpDmg = TETLabel.createPaintStroke(16, Color.BLACK, 4);

		Paint paintDisconnect = TETLabel.createPaint(26, Color.RED); 
		Paint strokePaintDisconnect = TETLabel.createPaintStroke(26, Color.BLACK, 5); 		
		
		for (DataUnit dataUnit : dataUnitArr)
		{
			//HPゲージ
			x = -10;
			// The three gauges stack with no gap: HP spans y -70 to -56, Act -56 to -48 and skill
			// -48 to -40.
			y = -70;
			w = 120;
			h = 14;
			TETGauge gaugeHpUnit = new TETGauge();
			gaugeHpUnit.paintBack = paintBack;
			gaugeHpUnit.paintBorder = paintBorder;
			gaugeHpUnit.initGaugeNormal((int)x, (int)y, (int)w, (int)h);
			dataUnit.hpGauge = gaugeHpUnit;
			
			//ActSpゲージ
			x = -10;
			y = -56;
			w = 120;
			h = 8;			
			TETGauge gaugeActUnitSp = new TETGauge();
			gaugeActUnitSp.paintBack = paintBack;
			gaugeActUnitSp.paintBorder = paintBorder;
			gaugeActUnitSp.initGaugeNormal((int)x, (int)y, (int)w, (int)h);
			// Set on the Act and skill gauges only, not on HP.
			gaugeActUnitSp.gaugeRate0HiddenFlag = true;
			dataUnit.actGauge = gaugeActUnitSp;
			
			//SlSpゲージ
			x = -10;
			y = -48;
			w = 120;
			h = 8;			
			TETGauge gaugeSlUnitSp = new TETGauge();
			gaugeSlUnitSp.paintBack = paintBack;
			gaugeSlUnitSp.paintBorder = paintBorder;
			gaugeSlUnitSp.initGaugeNormal((int)x, (int)y, (int)w, (int)h);
			gaugeSlUnitSp.gaugeRate0HiddenFlag = true;
			dataUnit.sklGauge = gaugeSlUnitSp;
			
			//ネームラベル
			x = dataUnit.baseSizeHalf;
			y = 76;
			TETLabel labelUnitName = new TETLabel();
			labelUnitName.alignment = 1;
			labelUnitName.paint = fillPaint;
			// Enemy names get a dark red outline instead of black.
			if (dataUnit.isPlayer())
				labelUnitName.paintStroke = strokePaintMy;
			else
				labelUnitName.paintStroke = strokePaintEnemy;
			labelUnitName.setPos(x, y);
			dataUnit.nameLabel = labelUnitName;
			
			//MVPダメージラベル
			x = -5;
			y = -33;
			TETLabel labelMvpDmg = new TETLabel();
			labelMvpDmg.alignment = 0;
			labelMvpDmg.paint = paintMvpDmg;
			labelMvpDmg.paintStroke = strokePaintMvpDmg;
			labelMvpDmg.setPos(x, y);
			dataUnit.mvpDmgLabel = labelMvpDmg;
			// Only the prefix text is stored here and the MVP label gets no text yet, whereas the
			// disconnect label below is given its text at once.
			str = "ダメージ ";
			dataUnit.mvpDmgText = str;
			
			//接続切れラベル
			x = dataUnit.baseSizeHalf;
			y = 41;
			TETLabel labelDisconnect = new TETLabel();
			labelDisconnect.alignment = 1;
			labelDisconnect.paint = paintDisconnect;
			labelDisconnect.paintStroke = strokePaintDisconnect;
			labelDisconnect.setPos(x, y);
			str = "接続切れ";
			labelDisconnect.setText(str);
			dataUnit.disconnectLabel = labelDisconnect;			
		}
	}

	//その他 /////////////////////////////////////////////////////////////////////////////	
	private static void initDrawOther(DataUnit[] dataUnitArr)
	{
		Paint targetPaint = new Paint();
		// SRC_IN tints the mark's pixels solid green while keeping their alpha; the skill flash
		// filter below does the same with red.
		targetPaint.setColorFilter(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN));
		
		Paint paintBarrier = new Paint();
		// Alpha 150 of 255 draws both barrier images partly transparent.
		paintBarrier.setAlpha(150);
		
		Paint paintSklLightEff = new Paint(); //スキルエフェクト時のフィルター
		paintSklLightEff.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN));
		
		for (DataUnit dataUnit : dataUnitArr)
		{
			//ターゲットマーク
			initDrawTargetMark(dataUnit, -40, -55, 180, 180, targetPaint);			
			
			//バリア弾き出し用の画像
			dataUnit.shieldBmpW = createShieldArr(dataUnit, 100, 0, 162, 207, paintBarrier); //物理バリア			
			dataUnit.shieldBmpS = createShieldArr(dataUnit, 110, 0, 120, 229, paintBarrier); //その他バリア
			
			//スキルフラッシュ＆フィルタ
			initDrawSklFlash(dataUnit, -110, -130, 320);
			dataUnit.sklFlashFilter = paintSklLightEff;
			
			//オーラ
			TETBitmap tetBitmap = new TETBitmap();
			float x = -29;
			float y = 50;
			tetBitmap.setPos(x, y);
			tetBitmap.setSize(170, 89);
			dataUnit.bmpDataAura = tetBitmap;			
		}
	}	
	
}
