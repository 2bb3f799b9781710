/*
 * Sets up battle units: it derives CPU stats and boss HP from stage numbers, lays out each unit's
 * sprite frames, icons, labels, gauges and markers relative to its base size, and then attaches
 * the loaded bitmaps. The layout methods (initDraw*, setup*, createShieldArr) create TETBitmap and
 * TETLabel holders with only positions and sizes. loadBitmapUnitParts and loadImgPlayerChar later
 * fill those holders with images, so layout has to run first for every field they use. Many Paint
 * and Bitmap objects are created once and shared by all units. Monster sprites can be loaded on a
 * background thread.
 */
package jp.peldavio.tet;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;

public class TETUnitSetup {

	/**
	 * Mixes the three inputs into one seed, which picks both the sprite id and a stat profile.
	 * Example: mtyBase 0, mty 100, idx 2 gives 102, so the sprite id is "11_1" (102%23=10,
	 * 102%2=0). The profile is case 12 (102%13=11), and the stats become hp 120, atk 40, def 40,
	 * agi 60.
	 */
	protected static void setCpuStatus(TETDataUnit unit, int mty, int mtyBase) {
		final int mtyBasePlus = mtyBase + mty + unit.idx;
		unit.chrImgId = (mtyBasePlus % 23 + 1) + "_" + (mtyBasePlus % 2 + 1);
		// An empty deck string makes setupUnitItem produce an empty item list, so CPU units get no
		// items.
		unit.deckInfo = "";

		float hR, aR, dR, gR;
		StringBuilder sb = new StringBuilder();
		// For a seed of zero or more this gives 1..13. Java's % keeps the sign, so a negative seed
		// that is not a multiple of 13 falls through to default.
		switch (mtyBasePlus % 13 + 1) {
		case 1:
			unit.name = "CPU A";
			sb.append("9,4,3,3");
			break;
		case 2:
			unit.name = "CPU B";
			sb.append("11,3,4,3");
			break;
		case 3:
			unit.name = "CPU C";
			sb.append("10,3,3,4");
			break;
		case 4:
			unit.name = "CPU D";
			sb.append("10,5,3,3");
			break;
		case 5:
			unit.name = "CPU E";
			sb.append("12,3,5,3");
			break;
		case 6:
			unit.name = "CPU F";
			sb.append("11,3,3,5");
			break;
		case 7:
			unit.name = "CPU G";
			sb.append("11,6,3,3");
			break;
		case 8:
			unit.name = "CPU H";
			sb.append("13,3,6,3");
			break;
		case 9:
			unit.name = "CPU I";
			sb.append("12,3,3,6");
			break;
		case 10:
			unit.name = "CPU J";
			sb.append("11,6,4,4");
			break;
		case 11:
			unit.name = "CPU K";
			sb.append("13,4,6,4");
			break;
		case 12:
			unit.name = "CPU L";
			sb.append("12,4,4,6");
			break;
		case 13:
			unit.name = "CPU KING";
			sb.append("20,7,7,7");
			break;
		default:
			unit.name = "CPU ERROR";
			sb.append("8,3,3,3");
			break;
		}

		// Profiles hold hp, atk, def and agi in tenths. Each one is scaled by 0.1 and then by mty,
		// and Math.round turns the result into an int.
		String[] arrStatus = sb.toString().split(",");
		hR = Float.parseFloat(arrStatus[0]) * 0.1f;
		aR = Float.parseFloat(arrStatus[1]) * 0.1f;
		dR = Float.parseFloat(arrStatus[2]) * 0.1f;
		gR = Float.parseFloat(arrStatus[3]) * 0.1f;

        unit.hp  = Math.round(hR * mty);
        unit.atk = Math.round(aR * mty);
        unit.def = Math.round(dR * mty);
        unit.agi = Math.round(gR * mty);

        // maxHp and defSave keep the starting values, so later changes to hp and def can be
        // measured against them or restored.
        unit.maxHp = unit.hp;
        unit.defSave = unit.def;
	}

	/**
	 * Scales baseHp by stage. Stages 1-4 use 0.6-0.9, and stage 5 keeps 1.0 because the switch has
	 * no case for it. Later stages add 0.07 per stage up to stage 30, then 0.05 per stage.
	 * Example: stage 40 gives df 35, so bonus 10 and df 25, per = 1+1.75+0.5 = 3.25, and baseHp
	 * 1000 becomes 3250.
	 */
	protected static int calcBossBaseHp(int baseHp, int stageNum) {
		float per = 1.0f;
		if (stageNum >= 1 && stageNum <= 5) {
			switch (stageNum) {
			case 1: per = 0.6f; break;
			case 2: per = 0.7f; break;
			case 3: per = 0.8f; break;
			case 4: per = 0.9f; break;
			}
		} else {
			// Stages below 1 also reach this branch with a negative df. Stage 0 gives per 0.65.
			float df = stageNum - 5;
			float dfBonus = 0f;
			if (df >= 26.0f) {
				dfBonus = df - 25.0f;
				df = 25.0f;
			}
			per += df * 0.07f +
			       dfBonus * 0.05f;
		}
		int result = Math.round(baseHp * per);
		// The result never goes below 50, which also covers very negative stages that make per
		// negative.
		if (result < 50) {
			result = 50;
		}
		return result;
	}

	/**
	 * Sets up every unit's labels, HP gauge, aura flag and items. Only after that does it compute
	 * gauge speeds, because initGaugeValPlus reads isAura for every unit.
	 */
	protected static void finalSetupUnitShare(TETDataUnit[] unitArray) {
		for (TETDataUnit unit : unitArray) {
			unit.nameLabel.setText(unit.name);
			if (unit.statusNameLabel != null) {
                unit.statusNameLabel.setText(unit.name);
            }
			unit.upDateHpGauge();
			unit.isAura = 
				!unit.isCpu && unit.maxHp >= 1000000;
			setupUnitItem(unit);
		}
		initGaugeValPlus(unitArray);
	}

	/**
	 * Action gain depends on each unit's agi relative to the integer average, rounded to one
	 * decimal and clamped to 0.7..1.3, so actValPlus falls between 12.6 and 23.4. Example: agi 60,
	 * 40 and 50 give average 50, so ratios 1.2 and 0.8 give 21.6 and 14.4. An empty array divides
	 * by zero.
	 */
	private static void initGaugeValPlus(TETDataUnit[] unitArray) {
		int sum = 0;
		for (TETDataUnit unit : unitArray) {
            sum += unit.agi;
        }
		int avg = sum / unitArray.length;
		// The floor of 1 keeps the division valid when every agi is 0.
		if (avg < 1) {
			avg = 1;
		}
		for (TETDataUnit unit : unitArray) {
			float per = (float)unit.agi / (float)avg;
			per = (float)Math.round(per * 10f) / 10f;
			if (per < 0.7f) {
				per = 0.7f;
			} else if (per > 1.3f) {
				per = 1.3f;
			}
			
			unit.actValPlus = 18f * per;
			
			// Bosses always get 3.2, which overrides the aura and normal values.
			unit.sklValPlus = unit.isAura ? 2.2f : 1.8f;
			if (unit.isBoss) {
				unit.sklValPlus = 3.2f;
			}
		}
	}

	/**
	 * itemNumList is always replaced, even when deckInfo is null. Tokens split on "-" become item
	 * numbers, and only positive numbers are kept. The list is then ordered with strong items
	 * first and the rest after, each group in deck order with duplicates kept.
	 */
	private static void setupUnitItem(TETDataUnit unit) {
		unit.itemNumList = new ArrayList<>();
		if (unit.deckInfo == null) {
            return;
        }
		
		ArrayList<Integer> list = new ArrayList<>();
		String[] arrItem = unit.deckInfo.split("-");
		for (String itemIdx : arrItem) {
			// Empty tokens appear for an empty deck string or for leading or doubled dashes, and
			// they are skipped.
			if (itemIdx.equals("")) {
                continue;
            }
			int itemNum = TETViewItemBox.getItemNum(itemIdx);
			// Items 9 and 10 set the revive flags and are still added to the list like any other
			// positive item.
			if (itemNum == 9) {
                unit.haveItemRevive1 = true;
            }
			if (itemNum == 10) {
                unit.haveItemRevive2 = true;
            }
			if (itemNum > 0) {
                list.add(itemNum);
            }
		}
		for (int itemNum : list) {
			if (TETViewItemBox.isStrongItem(itemNum)) {
                unit.itemNumList.add(itemNum);
            }
		}
		for (int itemNum : list) {
			if (!TETViewItemBox.isStrongItem(itemNum)) {
                unit.itemNumList.add(itemNum);
            }
		}
	}

	/** キャラ枠の初期化 */
	protected static void initDrawChar(TETDataUnit setUnit, float bmpSize, float chrSize,
			float touchSize, float standX, float standY) {
		// Players get 4 movement frames and monsters get 6, which matches the indices
		// loadImgPlayerChar and setImgMonsterChar fill in.
		final int motionNum;
		if (!setUnit.isMonster) {
            motionNum = 4;
        } else {
            motionNum = 6;
        }
		
		setUnit.setBaseSize(bmpSize);
		setUnit.setTouchSize(touchSize);
		
		// Each frame is a chrSize square centred in the bmpSize box, then shifted by the stand
		// offset.
		final float marginBase = (bmpSize - chrSize) / 2.0f;
		final float margin = marginBase;
		
		float startX = standX + margin;
		float startY = standY + margin;
		TETBitmap[] bmpBattleMove = new TETBitmap[motionNum];
		for (int i = 0; i < motionNum; i++) {
			TETBitmap data = new TETBitmap();
			data.setPos(startX, startY);
			data.setSize(chrSize, chrSize);
			bmpBattleMove[i] = data;
		}
		setUnit.bmpDataMove = bmpBattleMove;
		
		// Monsters get no attack frames, so bmpDataAtkLeft and bmpDataAtkRight stay unset for
		// them.
		if (setUnit.isMonster) {
            return;
        }
		float BSH = setUnit.baseSize;
		// The attack frame is larger than the character and is placed relative to the unit box,
		// not the stand offset. Example: chrSize 140 and baseSize 200 give atkSize 200 and gap 60.
		// The left frame's x and y become -30, and the right frame's x becomes 30.
		float atkSize = 1.4285715f * chrSize;
        float adjustGapAtk = atkSize - chrSize;
        float atkX = (BSH - chrSize) / 2.0f - adjustGapAtk;
        float atkY = (BSH - chrSize) / 2.0f - adjustGapAtk;
		
		setUnit.bmpDataAtkLeft = new TETBitmap();
		setUnit.bmpDataAtkLeft.setPos(atkX, atkY);
		setUnit.bmpDataAtkLeft.setSize(atkSize, atkSize);
		
		setUnit.bmpDataAtkRight = new TETBitmap();
		setUnit.bmpDataAtkRight.setPos(atkX + adjustGapAtk, atkY);
		setUnit.bmpDataAtkRight.setSize(atkSize, atkSize);
	}

	/** キャラ画像のフィルタ初期化 */
	protected static void initDrawChrFilter(TETDataUnit[] unitDataBase) {
		/* ダメージ・死亡画像 */
		LightingColorFilter filter = new LightingColorFilter(0xFFAAAA, 0x000000);
		Paint paintDmgMotion = new Paint();
		paintDmgMotion.setColorFilter(filter);
		
		// One damage Paint is shared by all units, while each unit gets its own death Paint built
		// with the same filter.
		for (TETDataUnit unit : unitDataBase) {
			unit.paintDmgMotion = paintDmgMotion;
			Paint paintDeathMotion = new Paint();
			paintDeathMotion.setColorFilter(filter);
			unit.paintDeathMotion = paintDeathMotion;
		}
	}
	/** バトルキャラ添付画像初期化 */
	protected static void initDrawArrow(TETDataUnit setUnitData, float w, float h) {
		/* 通常 */
		Paint paintDefault = new Paint();
		// 0xB4 is 180 of 255, so the arrow draws partly transparent.
		paintDefault.setAlpha(0xB4);
		
		final float baseSize = setUnitData.baseSize;
		
		TETCrashArrow arrow = new TETCrashArrow();
		// The arrow is centred inside the unit's base square.
		float arrowX = (baseSize - w)/2.0f;
		float arrowY = (baseSize - h)/2.0f;
		arrow.setPos(arrowX, arrowY);
		arrow.paintDefault = paintDefault;
        setUnitData.crashArrow = arrow;
    }

	/** ターゲットマーク */
	protected static void initDrawTargetMark(TETDataUnit setUnitData, 
			int w, int h, int x, int y, Paint paint) {
		TETBitmap bmp = new TETBitmap();
		bmp.setPos(w, h);
		bmp.setSize(x, y);
		setUnitData.targetMark = bmp;
		setUnitData.targetMarkFilterPaint = paint;
	}

	/**
	 * Creates an unloaded square flash frame. loadBitmapSklFlash later attaches images only to
	 * units where this field was set.
	 */
	protected static void initDrawSklFlash(TETDataUnit setUnitData, int x, int y, int size) {
		TETBitmap bmp = new TETBitmap();
		bmp.setPos(x, y);
		bmp.setSize(size, size);
		setUnitData.bmpSklFlash = bmp;
	}

	/** ダメージラベル初期化 */
	protected static void initDrawDmgLabel(
			TETDataUnit[] unitData, int dmgLabelNumSize) {
		final int dmgColorNum = 8;
		Paint[][] arrPaint = new Paint[dmgColorNum][2];
		// skill damage
		int strokeColor = Color.rgb(0xFF, 0x32, 0x32); //red
		arrPaint[0][0] = TETLabel.createPaint(dmgLabelNumSize, strokeColor);
		arrPaint[0][1] = TETLabel.createPaintStroke(
                dmgLabelNumSize, Color.BLACK, 10.0f);
		// skill heal
		strokeColor = Color.rgb(0, 255, 0); //green
		arrPaint[1][0] = TETLabel.createPaint(dmgLabelNumSize, strokeColor);
		arrPaint[1][1] = TETLabel.createPaintStroke(
                dmgLabelNumSize, Color.BLACK, 10.0f);
		// skill revive
		strokeColor = Color.rgb(240, 30, 220); //pink
		arrPaint[2][0] = TETLabel.createPaint(dmgLabelNumSize, strokeColor);
		arrPaint[2][1] = TETLabel.createPaintStroke(
                dmgLabelNumSize, Color.BLACK, 10.0f);
		// skill charge
		arrPaint[3][0] = TETLabel.createPaint(dmgLabelNumSize - 23, Color.WHITE);
		arrPaint[3][1] = TETLabel.createPaintStroke(
                dmgLabelNumSize - 23, Color.BLACK, 8.0f);
		// skill plus
		arrPaint[4][0] = TETLabel.createPaint(dmgLabelNumSize - 5, Color.WHITE);
		arrPaint[4][1] = TETLabel.createPaintStroke(
                dmgLabelNumSize - 5, Color.BLACK, 8.0f);
		// aura gage up
		strokeColor = Color.rgb(255, 255, 0);
		int stokeColor2 = Color.rgb(255, 69, 00); //orange
		arrPaint[5][0] = TETLabel.createPaint(dmgLabelNumSize - 5, strokeColor);
		arrPaint[5][1] = TETLabel.createPaintStroke(
                dmgLabelNumSize - 5, stokeColor2, 8.0f);
		// freeze
		strokeColor = Color.rgb(200, 240, 255); //ice blue
		stokeColor2 = Color.rgb(0, 50, 180);
		arrPaint[6][0] = TETLabel.createPaint(dmgLabelNumSize - 10, strokeColor);
		arrPaint[6][1] = TETLabel.createPaintStroke(
                dmgLabelNumSize - 10, stokeColor2, 12.0f);
		// OverDrive
		int stokeColor3 = Color.rgb(220, 59, 0); //red orange
		arrPaint[7][0] = TETLabel.createPaint(dmgLabelNumSize - 10, Color.WHITE);
		arrPaint[7][1] = TETLabel.createPaintStroke(
                dmgLabelNumSize - 10, stokeColor3, 12.0f);
		
		for (TETDataUnit unit : unitData) {
			unit.dmgLabelList = new ArrayList<>();
			unit.dmgLabelPaintArr = arrPaint;
			unit.dmgLabelBaseFontSize = dmgLabelNumSize;
		}
	}
	/** 発言枠の初期化 */
	protected static void initDrawTalk(
			TETDataUnit[] unitData, float talkBaseY) {
		final float textSize = 55.0f;
		Paint[] arrPaint = new Paint[2];
		arrPaint[0] = TETLabel.createPaint(textSize, -1); //白（プレイヤー）
		arrPaint[1] = TETLabel.createPaint(textSize, Color.rgb(0xFF, 0x96, 0x96)); //赤（相手）
		for (TETDataUnit unit : unitData) {
			unit.talkBaseY = talkBaseY;
			unit.talkBack = new TETBitmap();
			TETLabel talkLabel = new TETLabel();
			if (unit.isEnemy()) {
				talkLabel.paint = arrPaint[1]; // enemy
			} else {
				talkLabel.paint = arrPaint[0]; // my
			}
			talkLabel.alignment = 1;
			unit.talkLabel = talkLabel;
		}
	}

	/** ステータスアイコンの初期化 */
	protected static void initDrawIcon(TETDataUnit setData,
			float iconBaseX, float iconBaseY, int iconSize) {
		setData.iconDark1    = createIconData(iconBaseX, iconBaseY, iconSize);
		setData.iconDark2    = createIconData(iconBaseX, iconBaseY, iconSize);
		setData.iconPoison1  = createIconData(iconBaseX, iconBaseY, iconSize);
		setData.iconPoison2  = createIconData(iconBaseX, iconBaseY, iconSize);
		setData.iconActUp    = createIconData(iconBaseX, iconBaseY, iconSize);
		setData.iconRevive1  = createIconData(iconBaseX, iconBaseY, iconSize);
		setData.iconRevive2  = createIconData(iconBaseX, iconBaseY, iconSize);
		setData.iconRat1     = createIconData(iconBaseX, iconBaseY, iconSize);
		setData.iconRat2     = createIconData(iconBaseX, iconBaseY, iconSize);
		setData.iconChange   = createIconData(iconBaseX, iconBaseY, iconSize);
		setData.iconFreeze   = createIconData(iconBaseX, iconBaseY, iconSize);
		setData.iconWater    = createIconData(iconBaseX, iconBaseY, iconSize);
		
		setData.iconSize = iconSize;
	}
	private static TETBitmap createIconData(float setX, float setY, int iconSize) {
		TETBitmap iconBitmap = new TETBitmap();
		iconBitmap.setPos(setX, setY);
		iconBitmap.setSize(iconSize, iconSize);
		return iconBitmap;
	}

	/** バリア */
	protected static void initDrawBarrier(TETDataUnit[] unitData) {
		/* バリア*/
		Paint paintBarrier = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBarrier.setColor(Color.WHITE);
		paintBarrier.setAlpha(220);
		for (TETDataUnit unit : unitData) {
            unit.paintBarrier = paintBarrier;
        }
	}

	/**
	 * Places four shield pieces around the unit centre, which is truncated to an int. Piece 0 sits
	 * edgeX above the centre, 1 to the right and below, 2 below by two thirds of edgeX using
	 * integer division, and 3 to the left and below. Angles step 90, 180, 270 and 360.
	 */
	protected static TETBitmap[] createShieldArr(TETDataUnit setUnit,
			int edgeX, int edgeY, int w, int h, Paint paintDefault) {
		final int baseSizeInt = (int)setUnit.baseSizeHalf;
		
		TETBitmap[] arr = new TETBitmap[4];
		
		for (int i = 0; i < 4; i++) {
			TETBitmap bmp = new TETBitmap();
			bmp.paintDefault = paintDefault;
			bmp.setSize(w, h);
			int iX, iY;
			if (i == 0) {
				iX = baseSizeInt;
				iY = baseSizeInt - edgeX;
			} else if (i == 1) {
				iX = baseSizeInt + edgeX;
				iY = baseSizeInt + edgeY;
			} else if (i == 2) {
				iX = baseSizeInt;
				iY = baseSizeInt + (edgeX * 2 / 3);
			} else {
				iX = baseSizeInt - edgeX;
				iY = baseSizeInt + edgeY;
			}
			// The computed points are centres, so half the size is subtracted to get the top-left.
			// Example: centre 100, edgeX 60, w=h=40 puts piece 0 at (80,20).
			bmp.setPos(iX - w / 2, iY - h / 2);
			bmp.angle = i * 90 + 90;
			arr[i] = bmp;
		}
		return arr;
	}

	/**
	 * Only boss units get weak-point markers. The markers' images are loaded later by
	 * loadBitmapWeak.
	 */
	protected static void setupBossWeak(TETDataUnit[] unitData) {
		for (TETDataUnit unit : unitData) {
			if (unit.isBoss) {
				setupBossWeak(unit);
			}
		}
	}
	/**
	 * Four 80x80 markers are centred 40 px outside the top, right, bottom and left edges of the
	 * unit box, so each one touches its edge from outside.
	 */
	private static void setupBossWeak(TETDataUnit unit) {
		TETBitmap[] arr = new TETBitmap[4];
		
		for (int i = 0; i < 4; i++) {
			TETBitmap bitmap = new TETBitmap();
			bitmap.setSize(80, 80);
			switch(i) {
			case 0: bitmap.setPosCenter(unit.baseSizeHalf, -40); break;
			case 1: bitmap.setPosCenter(unit.baseSize + 40, unit.baseSizeHalf); break;
			case 2: bitmap.setPosCenter(unit.baseSizeHalf, unit.baseSize + 40); break;
			case 3: bitmap.setPosCenter(-40, unit.baseSizeHalf); break;
			}
			arr[i] = bitmap;
		}
		unit.weakBmpArr = arr;
	}

	protected static void setupPickMark(TETDataUnit unit, float y, int w, int h) {
		float bSize = unit.baseSize;
		final float imgX = (float)w;
		final float imgY = (float)h;

	    TETBitmap data = new TETBitmap();
	    // The pick mark is centred horizontally in the unit box and vertically on y.
	    data.setPos((bSize - imgX)/2.0f, y - imgY/2.0f);
	    data.setSize(imgX, imgY);
	    unit.chrPick = data;
	}

	protected static void setupBall(TETDataUnit[] unitData, float ballSize) {
		for (TETDataUnit unit : unitData) {
    	    // The ball is a ballSize square centred in each unit's base box.
    	    float margin = (unit.baseSize - ballSize) / 2.0f;
    	    TETBitmap bmpBase = new TETBitmap();
    	    bmpBase.setPos(margin, margin);
    	    bmpBase.setSize(ballSize, ballSize);
    	    unit.bmpBall = bmpBase;
		}
	}

	protected static void setupRedChr(TETDataUnit[] unitData) {
		Paint paint = new Paint();
		// The filter scales green and blue to 0x88/0xFF, a stronger red tint than the damage
		// filter. One Paint is shared by all enemy units.
		paint.setColorFilter(new LightingColorFilter(0xFF8888, 0x000000));
		for (TETDataUnit unit : unitData) {
			if (unit.isEnemy()) {
				unit.chrImgFilterAlways(paint);
			}
		}
	}

	protected static void setupEnemyMark(
			TETDataUnit[] unitData, float textSize, float baseY) {
		Paint paintFill = TETLabel.createPaint(textSize, Color.WHITE);
		// The stroke is a fifth of the text size, so the red outline scales with the label.
		Paint paintStroke = TETLabel.createPaintStroke(textSize,
                Color.rgb(200, 0, 0), textSize / 5f);
		for (TETDataUnit unit : unitData) {
			if (unit.isEnemy()) {
				float y = baseY;
				// Boss labels sit 8 px higher than those of other enemies.
				if (unit.isBoss) {
					y -= 8;
				}
				TETLabel label = new TETLabel();
				label.alignment = 1;
				label.paint = paintFill;
				label.paintStroke = paintStroke;
				label.setPos(unit.baseSizeHalf, y);
				label.setText("ENEMY");
				unit.enemyMarkLabel = label;
			}
		}
	}

	/**
	 * Must run before loadBitmapUnitParts, because loadBitmapGauge reads hpGaugeRedFlag to choose
	 * the HP bar image.
	 */
	protected static void setupRedHpGauge(TETDataUnit[] unitData) {
		for (TETDataUnit unit : unitData) {
			unit.hpGaugeRedFlag = unit.isEnemy();
		}
	}


	// -----------------------------------

	static void loadBitmapUnitParts(TETActivityBase activity) {
		// Each shared image is loaded once and handed to every unit. The talkBack, targetMark and
		// bmpDataAura fields are used without null checks, so they must exist for every unit.
		TETDataUnit[] unitData = activity.tetUnitData;
		loadBitmapGauge(activity, unitData);
		loadBitmapShield(activity, unitData);
		loadBitmapIcon(activity, unitData);
		loadBitmapBall(activity, unitData);
		loadBitmapSklFlash(activity, unitData);
		loadImgChrPickMark(activity);
		loadImgArrow(activity);
		
		Bitmap bmpTalkBack = activity.loadBitmapName("tak");
		Bitmap bmpTarget = activity.loadBitmapName("target");
		Bitmap[] arrBmpAura  = activity.loadArrBitmapName("sp_ok", 10);
		
		for (TETDataUnit unit : unitData) {
			unit.talkBack.setBitmap(bmpTalkBack);
			unit.targetMark.setBitmap(bmpTarget);
			if (unit.statusTargetMark != null) {
                unit.statusTargetMark.setBitmap(bmpTarget);
            }
			unit.bmpDataAura.setBitmap(arrBmpAura);
			if (unit.isBoss && unit.weakBmpArr != null) {
				loadBitmapWeak(activity, unit);
			}
		}
		// The game pad gets the same aura frame array the units use.
		activity.viewGamePad.canSklAuraSetImg(arrBmpAura);
	}

	private static void loadBitmapGauge(TETActivityBase activity, TETDataUnit[] unitData) {
		/* hp gauge (normal) */
		Bitmap addHP = activity.loadBitmapName("hp_bar");
		/* action gauge */
		Bitmap addAct = activity.loadBitmapName("action_bar");
		/* skill gauge */
		Bitmap addSkl = activity.loadBitmapName("skill_bar_coop");
		/* hp gauge (red)*/
		Bitmap addHPRed = null;
		
		for (TETDataUnit unit : unitData) {
	    	/* action */
			unit.actGauge.setBmpGauge1(addAct);
	    	/* skill */
			unit.sklGauge.setBmpGauge1(addSkl);
	    	/* hp */
			if (unit.hpGaugeRedFlag) {
				if (addHPRed == null) {
					addHPRed = activity.loadBitmapName("enemy_status_bar");
				}
				unit.hpGauge.setBmpGauge1(addHPRed);
			} else {
				unit.hpGauge.setBmpGauge1(addHP);
			}
	    	if (unit.statusHpGauge != null) {
	    		unit.statusHpGauge.setBmpGauge1(addHP);
	    	}
	    	if (unit.statusActGauge != null) {
	    		unit.statusActGauge.setBmpGauge1(addAct);
	    	}
	    	if (unit.statusSklGauge != null) {
	    		unit.statusSklGauge.setBmpGauge1(addSkl);
	    	}
		}
	}
	private static void loadBitmapShield(TETActivityBase activity, TETDataUnit[] unitData) {
		Bitmap addShieldW   = activity.loadBitmapName("def_effect");
		Bitmap addShieldS   = activity.loadBitmapName("def_effect2_1");
		
		for (TETDataUnit unit : unitData) {
        	// Every unit must already have four-element shieldBmpW and shieldBmpS arrays holding
        	// objects.
        	for (int i = 0; i < 4; i++) {
        		unit.shieldBmpW[i].setBitmap(addShieldW);
        		unit.shieldBmpS[i].setBitmap(addShieldS);
        	}
        }
	}
	private static void loadBitmapIcon(TETActivityBase activity, TETDataUnit[] unitData) {
		Bitmap addIcDark1   = activity.loadBitmapName("icon_dark1");
		Bitmap addIcDark2   = activity.loadBitmapName("icon_dark2");
		Bitmap addIcPoison1 = activity.loadBitmapName("icon_poison1");
		Bitmap addIcPoison2 = activity.loadBitmapName("icon_poison2");
		Bitmap addIcAct     = activity.loadBitmapName("icon_act");
		Bitmap addIcRevive1 = activity.loadBitmapName("icon_rev1");
		Bitmap addIcRevive2 = activity.loadBitmapName("icon_rev2");
		Bitmap addIcRat1    = activity.loadBitmapName("icon_kyuso1");
		Bitmap addIcRat2    = activity.loadBitmapName("icon_kyuso2");
		Bitmap addIcChange  = activity.loadBitmapName("icon_down");
		Bitmap addIcFreeze  = activity.loadBitmapName("icon_move_stop");
		Bitmap addIcWater   = activity.loadBitmapName("icon_skl_stop");
		
		for (TETDataUnit unit : unitData) {
			unit.iconDark1.setBitmap(addIcDark1);
			unit.iconDark2.setBitmap(addIcDark2);
			unit.iconPoison1.setBitmap(addIcPoison1);
			unit.iconPoison2.setBitmap(addIcPoison2);
			unit.iconActUp.setBitmap(addIcAct);
			unit.iconRevive1.setBitmap(addIcRevive1);
			unit.iconRevive2.setBitmap(addIcRevive2);
			unit.iconRat1.setBitmap(addIcRat1);
			unit.iconRat2.setBitmap(addIcRat2);
			unit.iconChange.setBitmap(addIcChange);
			unit.iconFreeze.setBitmap(addIcFreeze);
			unit.iconWater.setBitmap(addIcWater);
			
			// The status-panel copies of the icons are filled only for units that draw them.
			if (unit.isStIconDraw) {
				unit.stIconDark1.setBitmap(addIcDark1);
				unit.stIconDark2.setBitmap(addIcDark2);
				unit.stIconPoison1.setBitmap(addIcPoison1);
				unit.stIconPoison2.setBitmap(addIcPoison2);
				unit.stIconActUp.setBitmap(addIcAct);
				unit.stIconRevive1.setBitmap(addIcRevive1);
				unit.stIconRevive2.setBitmap(addIcRevive2);
				unit.stIconRat1.setBitmap(addIcRat1);
				unit.stIconRat2.setBitmap(addIcRat2);
				unit.stIconChange.setBitmap(addIcChange);
				unit.stIconFreeze.setBitmap(addIcFreeze);
				unit.stIconWater.setBitmap(addIcWater);
			}
		}
	}
	/**
	 * Picks a ball image by the unit's current hp. Example: hp 200000 is not below 150000 but is
	 * below 300000, so it gets "ball2". Each unit triggers its own load call.
	 */
	private static void loadBitmapBall(TETActivityBase activity, TETDataUnit[] unitData) {
		for (TETDataUnit unit : unitData) {
			if (unit.bmpBall != null) {
				final int hp = unit.hp;
				final Bitmap addBall;
				if (hp < 50000) {
					addBall = activity.loadBitmapName("ball0");
				} else if (hp < 150000) {
					addBall = activity.loadBitmapName("ball1");
				} else if (hp < 300000) {
					addBall = activity.loadBitmapName("ball2");
				} else if (hp < 600000) {
					addBall = activity.loadBitmapName("ball3");
				} else if (hp < 1000000) {
					addBall = activity.loadBitmapName("ball4");
				} else {
					addBall = activity.loadBitmapName("ball5");
				}
				unit.bmpBall.setBitmap(addBall);
			}
		}
	}
	private static void loadBitmapSklFlash(TETActivityBase activity, TETDataUnit[] unitData) {
		// The flash frames are loaded once on first need. If no unit has a flash holder, arrMat
		// stays null, and the game pad is given null.
		Bitmap[] arrMat = null;
		for (TETDataUnit unit : unitData) {
			if (unit.bmpSklFlash != null) {
				if (arrMat == null) {
					arrMat = activity.loadArrBitmapName("flash_", 9);
	        	}
	        	unit.bmpSklFlash.setBitmap(arrMat);
	        }
		}
		activity.viewGamePad.sklFlashSetImg(arrMat);
	}

	/**
	 * Only the player's own unit gets the pick arrow image.
	 */
	private static void loadImgChrPickMark(TETActivityBase activity) {
		if (activity.tetMy.chrPick == null) {
			return;
		}
		Bitmap src = activity.loadBitmapName("arrow");
		activity.tetMy.chrPick.setBitmap(src);
	}

	/**
	 * The check is made only on the player unit. After it passes, every unit's crashArrow is
	 * dereferenced, so all of them must have been set up by initDrawArrow.
	 */
	private static void loadImgArrow(TETActivityBase activity) {
		if (activity.tetMy.crashArrow == null) {
			return;
		}
		Bitmap src = activity.loadBitmapName("slide_arrow");
		for (TETDataUnit unit : activity.tetUnitData) {
			unit.crashArrow.setBitmap(src);
		}
	}

	/**
	 * Each boss loads its own three weak frames and shares them across its four markers.
	 */
	private static void loadBitmapWeak(TETActivityBase activity, TETDataUnit unit) {
		final int NUM = 3;
		Bitmap[] arrMat = activity.loadArrBitmapName("weak", NUM);
		for (TETBitmap weak : unit.weakBmpArr) {
			weak.setBitmap(arrMat);
		}
	}

	// -----------------------------------

	/** 自分キャラセット */
	static void loadImgPlayerChar(TETActivityBase activity) {
		TETDataUnit[] unitData = activity.tetUnitData;
    	for (TETDataUnit data : unitData) {
    		if (!data.isMonster) {
    			loadImgPlayerChar(data, activity);
            }
    	}
	}
	/**
	 * Cuts the sheet into a 3-column by 6-row grid. trimBitmap takes the row first, and each
	 * direction is built from two frames. Attack frames come from three separate files, and the
	 * right-facing set is a horizontal mirror of the left. Any exception is only printed, which
	 * can leave the unit partly loaded.
	 */
	private static void loadImgPlayerChar(TETDataUnit setUnitData,
			TETActivityBase activity) {
		try {
			Bitmap chrFileArr = activity.loadBitmapName("game_char_" + setUnitData.chrImgId);
			int trimW = (chrFileArr.getWidth() / 3);
			int trimH = (chrFileArr.getHeight() / 6);
			
			TETBitmap bmpRight = setUnitData.bmpDataMove[0];
			TETBitmap bmpRightBack = setUnitData.bmpDataMove[1];
			TETBitmap bmpLeft = setUnitData.bmpDataMove[2];
			TETBitmap bmpLeftBack = setUnitData.bmpDataMove[3];
			
			Bitmap mat1 = trimBitmap(chrFileArr, 1, 1, trimW, trimH);
			Bitmap mat2 = trimBitmap(chrFileArr, 1, 2, trimW, trimH);
			Bitmap mat3 = trimBitmap(chrFileArr, 2, 2, trimW, trimH);
			Bitmap mat4 = trimBitmap(chrFileArr, 3, 0, trimW, trimH);
			Bitmap mat5 = trimBitmap(chrFileArr, 0, 0, trimW, trimH);
			Bitmap mat6 = trimBitmap(chrFileArr, 0, 1, trimW, trimH);
			Bitmap mat7 = trimBitmap(chrFileArr, 4, 1, trimW, trimH);
			Bitmap mat8 = trimBitmap(chrFileArr, 4, 0, trimW, trimH);
			
			bmpRight.setBitmap(createArrBmp(mat1, mat2));
			bmpRightBack.setBitmap(createArrBmp(mat3, mat4));
			bmpLeft.setBitmap(createArrBmp(mat5, mat6));
			bmpLeftBack.setBitmap(createArrBmp(mat7, mat8));
			
			Bitmap[] bmpAtk = new Bitmap[3];
			for (int i = 0; i < 3; i++) {
				bmpAtk[i] = activity.loadBitmapName("c" + setUnitData.chrImgId + "_" + (i+2));
	        }
			setUnitData.bmpDataAtkLeft.setBitmap(bmpAtk);
			
			Matrix mat = new Matrix();
            // A scale of -1 on x mirrors the image horizontally. The filter flag smooths the
            // copies.
            mat.preScale(-1.0f, 1.0f);
            Bitmap[] bmpAtkRight = new Bitmap[3];
            for (int i = 0; i < 3; i++) {
            	bmpAtkRight[i] = Bitmap.createBitmap(bmpAtk[i], 0, 0,
            			bmpAtk[i].getWidth(), bmpAtk[i].getHeight(), mat, true);
            }
            setUnitData.bmpDataAtkRight.setBitmap(bmpAtkRight);
            
            // The status portrait shares the frame array of the direction given by
            // statusChrDirection, which must be 0..3 here.
            Bitmap[] bmpMatStatus = setUnitData.bmpDataMove[setUnitData.statusChrDirection].arrBmp;
        	setUnitData.statusChr.setBitmap(bmpMatStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	// -----------------------------------
	
	/** 相手キャラセット */
	static void setImgMonsterChar(TETDataUnit setUnitData, Bitmap bmpChar) {
		try {
			int trimW = (bmpChar.getWidth() / 3);
			int trimH = (bmpChar.getHeight() / 4);
			
			TETBitmap bmpRight = setUnitData.bmpDataMove[0];
			TETBitmap bmpRightBack = setUnitData.bmpDataMove[1];
			TETBitmap bmpRightSlash = setUnitData.bmpDataMove[2];
			TETBitmap bmpRightSlashBack = setUnitData.bmpDataMove[3];
			TETBitmap bmpLeftBack = setUnitData.bmpDataMove[4];
			TETBitmap bmpLeftSlashBack = setUnitData.bmpDataMove[5];
			
			Bitmap mat1 = trimBitmap(bmpChar, 3, 1, trimW, trimH);
			Bitmap mat2 = trimBitmap(bmpChar, 3, 2, trimW, trimH);
			Bitmap mat3 = trimBitmap(bmpChar, 1, 2, trimW, trimH);
			Bitmap mat4 = trimBitmap(bmpChar, 2, 2, trimW, trimH);
			Bitmap mat5 = trimBitmap(bmpChar, 1, 1, trimW, trimH);
			Bitmap mat6 = trimBitmap(bmpChar, 2, 1, trimW, trimH);
			Bitmap mat7 = trimBitmap(bmpChar, 1, 0, trimW, trimH);
			Bitmap mat8 = trimBitmap(bmpChar, 2, 0, trimW, trimH);
			Bitmap mat9 = trimBitmap(bmpChar, 0, 2, trimW, trimH);
			Bitmap mat10 = trimBitmap(bmpChar, 0, 1, trimW, trimH);
			
			bmpRight.setBitmap(createArrBmp(mat1, mat2));
			bmpRightBack.setBitmap(createArrBmp(mat3, mat4));
			bmpRightSlash.setBitmap(createArrBmp(mat5, mat6));
			bmpRightSlashBack.setBitmap(createArrBmp(mat7, mat8));
			bmpLeftBack.setBitmap(createArrBmp(mat9));
			bmpLeftSlashBack.setBitmap(createArrBmp(mat10));
			
			
			Bitmap[] bmpMatStatus = setUnitData.bmpDataMove[setUnitData.statusChrDirection].arrBmp;
			setUnitData.statusChr.setBitmap(bmpMatStatus);
			setUnitData.isSetMonsterImg = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns at once, and images appear when the thread finishes. One "online_enemy" bitmap is
	 * loaded lazily and shared by every enemy that still lacks images.
	 */
	protected static void checkImgMonsterChar(
			final TETDataUnit[] enemyData, final TETActivityBase activity) {
		// 別スレッドで読み込み
		new Thread(new Runnable() {
			@Override
            public void run() {
				Bitmap bmp = null;
				for (TETDataUnit unit : enemyData) {
					if (unit.isSetMonsterImg) {
						continue;
					}
					
					if (bmp == null) {
						bmp = activity.loadBitmapName("online_enemy");
					}
					setImgMonsterChar(unit, bmp);
				}
			}
		}).start();
	}
	
	// -----------------------------------
	
	private static Bitmap trimBitmap(Bitmap setMat, int y, int x, int trimX, int trimY) {
		Bitmap tMat = Bitmap.createBitmap(setMat, x * trimX, y * trimY, trimX, trimY);
		return tMat;
	}
	/**
	 * Returns the array that the varargs call built, so one or more frames become a frame array.
	 */
	private static Bitmap[] createArrBmp(Bitmap... arr) {
		return arr;
	}
}
