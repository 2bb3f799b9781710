/*
 * Computes combat values and shows them as floating labels above the two units. getDamage() rolls
 * a heal, a fixed value, a miss sentinel or negative damage. setDamage(), setPoison() and
 * setFailure() turn results into labels via setDamageText(); setDamage() and setPoison() also
 * apply HP changes. Labels sit in damageList: upDate() ages and removes them, and draw()
 * positions, fades and stacks them, so upDate() and draw() are expected to run each frame.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameDamage {

	private static final int FONT_SIZE = 60;
	private static final int WIDTH_MARGIN = 35;
	private static final int MOVE_COUNT = 12;
	private static final int DISP_COUNT = 20;
	
	private static final int MISS_TEXT = 1;
	private static final int FAIL_JA_TEXT = 2;
	private static final int FAIL_EN_TEXT = 3;
	private static final int INVALID_JA_TEXT = 4;
	private static final int INVALID_EN_TEXT = 5;
	
	/**
	 * setDamage() checks for these exact values first, so they show as text and leave HP
	 * unchanged.
	 */
	static final int MISS = 9999990;
	static final int INVALID = 9999991;
	
	/**
	 * One label, split into one string and one LibFrameText per character so each can move and
	 * fade on its own.
	 */
	class DamageData{
		String[] damageText;
		LibFrameText[] frameText;
		int moveCount;
		int dispCount;
		int digit;
		int targetIdx;
		int textKind; // 特殊文字
	}
	
	List<DamageData> damageList = new ArrayList<DamageData>();
	
	private BattleView mView;
	
	/**
	 * Per-frame count of labels already drawn for unit 0 and unit 1, used to stack them.
	 */
	private int[] mTargetOverlap = new int[2];
	
	public GameDamage(BattleView inView){
		mView = inView;
	}
	
	/**
	 * Each label lives 33 calls: 12 while moveCount falls to 0, then 21 until dispCount drops
	 * below 0.
	 */
	public void upDate(){
		if(damageList.size() == 0){
			return;
		}
		for(int i=0; i<damageList.size(); i++){
			DamageData data = damageList.get(i);
			if(data.moveCount > 0){
				data.moveCount--;
			}else{
				data.dispCount--;
				if(data.dispCount < 0){
					damageList.remove(i);
					// Stepping back keeps the entry that shifted into slot i from being skipped.
					i--;
				}
			}
		}
	}
	
	public void draw(Canvas canvas){
		if(damageList.size() == 0){
			return;
		}
		
		for(int i=0; i<mTargetOverlap.length; i++){
			mTargetOverlap[i] = 0; // 重なり具合を初期化
		}
		
		for(int h=0; h<damageList.size(); h++){
			DamageData data = damageList.get(h);

			DataUnit targetData = mView.unit.unitData[data.targetIdx];
			
			// Each earlier label for the same unit lifts this one 55 px; the second is 55 higher,
			// the third 110.
			int overlap = mTargetOverlap[data.targetIdx];
			overlap = overlap * 55;
			mTargetOverlap[data.targetIdx]++;
			
			float pos_x = targetData.pos.x + 135;
			float pos_y = targetData.pos.y + 115 - overlap;
			
			// Integer math before the float store: 3 digits give 105 / 2 = 52.
			float harf_x = data.digit * WIDTH_MARGIN / 2; 

			int textKind = data.textKind;

			for(int i=0; i<data.digit; i++){
				// Later characters start lower and settle sooner. At moveCount 12, char 0 sits at
				// -120, char 1 at -100. Every character stops at -50.
				float y = -(data.moveCount * 10) + i * 20;
				if(y > -50){
					y = -50;
				}
				// Alpha runs from 115 at -120 up to 255 at -50. y never exceeds -50, so the cap
				// only guards the 0–255 range.
				int p = 355 + (int)(2 * y); // 255を超えるとおかしくなる
				p = p > 255 ? 255 : p;
				data.frameText[i].paint.setAlpha(p);
				data.frameText[i].paintStroke.setAlpha(p);

				y += pos_y;
				float x = pos_x + i * WIDTH_MARGIN - harf_x - data.targetIdx * 60;
				
				// 特殊文字の位置補正
				if(textKind == 0){
				}else if(textKind == MISS_TEXT){
					// Word labels replace the 35 px digit pitch with fixed per-letter offsets.
					x = pos_x + i * 40 - harf_x - 8 - data.targetIdx * 60;
					if(i == 0){
						x -= 3;
					}else if(i == 1){
						x += 16;
					}
				}else if(textKind == FAIL_JA_TEXT){
					x = pos_x + i * 60 - harf_x - 8 - data.targetIdx * 60;
					x -= 50;
				}else if(textKind == FAIL_EN_TEXT){
					x += 18;
					if(i == 3){
						x -= 13;
					}else if(i == 5){
						x -= 25;
					}else if(i == 6){
						x -= 35;
					}else{
						if(i >= 4){
							x -= 28;
						}
					}
				}else if(textKind == INVALID_JA_TEXT){
					x = pos_x + i * 60 - harf_x - 8 - data.targetIdx * 60;

					x -= 15;
					
				}else if(textKind == INVALID_EN_TEXT){
					x += 18;
					if(i >= 1){
						x -= 13;
					}
					if(i == 5){
						x -= 15;
					}else if(i == 6){
						x -= 30;
					}
				}
				
				data.frameText[i].draw(data.damageText[i], x, y, canvas);
				
			}
			
			
		}
	}
	
	/**
	 * Labels for a dead target are skipped only when deathMotionCount is 0.
	 */
	public void setDamage(int target, int value){
		DataUnit targetData = mView.unit.unitData[target];
		if(targetData.deathFlag && targetData.deathMotionCount == 0){
			return;
		}
		
		String labal_text = "";
		int color;
		if(value == MISS){
			labal_text = "MISS";
			color = Color.rgb(255, 255, 255);
			setDamageText(target, labal_text, color);
			return;
		}else if(value == INVALID){
			labal_text = "無効";
			if(!"ja".equals(mView.activity.lang)){
				labal_text = "Invalid";
			}
			color = Color.rgb(255, 50, 50);
			setDamageText(target, labal_text, color);
			return;
		}
		
		// Zero also takes this branch: it shows in red and shakes the screen.
		if(value <= 0){
			// 負のダメージ(ダメージを受けた時)

			color = Color.rgb(255, 50, 50);
			mView.shakeScreen(target);
			// Shield drops one step per hit. From 2 to 1 the hit is divided by 3 (-300 becomes
			// -100); from 1 to 0 it is halved.
			if(targetData.shield > 0){
				targetData.shield--;
				if(targetData.shield == 1){
					value = value / 3;
				}else{
					value = value / 2;
				}
			}
		}else{
			// 正のダメージ(回復)
			color = Color.rgb(0, 255, 0);
		}

		labal_text = String.valueOf(value);
		if(value < 0){
			labal_text = String.valueOf(-value);
		}
		setDamageText(target, labal_text, color);
		// Signed value: negative lowers HP, positive heals.
		mView.unit.upDateHp(targetData, value);

	}
	
	/**
	 * Unlike setDamage(), there is no shield cut and no dead-target skip, and death is checked
	 * right after HP changes.
	 */
	public void setPoison(int target, int value){
		DataUnit targetData = mView.unit.unitData[target];

		DamageData data = new DamageData();
		
		data.moveCount = MOVE_COUNT;
		data.dispCount = DISP_COUNT;
		data.targetIdx = target;
		
		int color = Color.rgb(240, 30, 220);
		String labal_text = String.valueOf(value);
		if(value < 0){
			labal_text = String.valueOf(-value);
		}
		setDamageText(target, labal_text, color);
		mView.unit.upDateHp(targetData, value);
		mView.unit.checkDeath();
	}
	
	public void setFailure(int idx){
		DamageData data = new DamageData();
		
		data.moveCount = MOVE_COUNT;
		data.dispCount = DISP_COUNT;
		data.targetIdx = idx;
		
		int color = Color.rgb(255, 255, 255);
		String failureText = "蘇生失敗";
		if(!"ja".equals(mView.activity.lang)){
			failureText = "Failure";
		}
		setDamageText(idx, failureText, color);
	}
	
	/**
	 * s must not be empty, since damageText[0] picks textKind. Labels starting with a digit keep
	 * kind 0.
	 */
	private void setDamageText(int target, String s, int color){
		DamageData data = new DamageData();
		
		data.moveCount = MOVE_COUNT;
		data.dispCount = DISP_COUNT;
		data.targetIdx = target;

		data.digit = s.length();
		data.damageText = new String[data.digit];
		data.frameText = new LibFrameText[data.digit];
		for(int i=0; i<data.digit; i++){
			data.damageText[i] = s.substring(i, i + 1);
			data.frameText[i] = new LibFrameText(FONT_SIZE, mView);
			data.frameText[i].paintStroke.setStrokeWidth(mView.scaleSmall * 6f);
			data.frameText[i].paint.setColor(color);
		}
		
		if("M".equals(data.damageText[0])){
			data.textKind = MISS_TEXT;
		}else if("蘇".equals(data.damageText[0])){
			data.textKind = FAIL_JA_TEXT;
		}else if("F".equals(data.damageText[0])){
			data.textKind = FAIL_EN_TEXT;
		}else if("無".equals(data.damageText[0])){
			data.textKind = INVALID_JA_TEXT;
		}else if("I".equals(data.damageText[0])){
			data.textKind = INVALID_EN_TEXT;
		}
		
		damageList.add(data);
		
	}
	
	 public int getDamage(int cmdKind, int userIdx, int targetIdx){
		DataUnit userData = mView.unit.unitData[userIdx];
		DataUnit targetData = mView.unit.unitData[targetIdx];
		int damage = 1;
		Random r = new Random();

		// Heals 35–50% of max HP: a roll of 10 gives 45%, 450 of 1000, returned positive.
		if(cmdKind == GameCommand.CMD_HEAL){
			float d = r.nextInt(16) + 35;
			d = d * 0.01f;
			damage = (int)(targetData.maxHp * d);
			return damage;
		}else if(cmdKind == GameCommand.CMD_CHRG){
			return 500;
		}else if(cmdKind == GameCommand.CMD_DEF){
			return 1;
		}else{
			// それ以外は下で計算する
		}
		
		// Example: atk 100, def 50 gives 150 with spread 30, so 121 to 179. Below 10 the spread is
		// 2, so nextInt never gets 0.
		damage = userData.atk * 2 - targetData.def;
		int diff = (int)(damage * 0.2f);
		if(damage < 10){
			diff = 2;
		}
		diff = r.nextInt(diff); // 0以上
		if(r.nextInt(2) == 0){
			diff = -diff;
		}
		damage += diff;
		
		// Normal hits clamp to 20–51% of max HP, skills to 51–90% after doubling: 1000 HP gives
		// 200–510 or 510–900.
		int min = (int)(targetData.maxHp * 0.2f);
		int max = (int)(targetData.maxHp * 0.51f);
		if(cmdKind == GameCommand.CMD_SKL){
			damage = damage * 2;
			min = (int)(targetData.maxHp * 0.51f);
			max = (int)(targetData.maxHp * 0.90f);
		}
		damage = damage < min ? min : damage;
		damage = damage < 1 ? 1 : damage;
		damage = damage > max ? max : damage;

		// Scales with the user's lost HP: rat2 at 400 of 1000 gives 0.6 × 5 = 3, triple damage,
		// capped at 99% of the target's max HP.
		if(userData.rat || userData.rat2){
			float coef = 1 - userData.hp / (float)userData.maxHp;
			if(userData.rat){
				coef *= 1.7f;
			}else if(userData.rat2){
				coef *= 5f;
			}
			coef = coef < 1 ? 1 : coef;
			damage = (int)(damage * coef);
			max = (int)(targetData.maxHp * 0.99f);
			damage = damage > max ? max : damage;
		}

		// dark misses 1 time in 4, dark2 3 times in 4.
		boolean dark = false;
		if(userData.dark){
			if(r.nextInt(4) == 0){
				dark = true;
			}
		}else if(userData.dark2){
			if(r.nextInt(4) != 0){
				dark = true;
			}
		}
		if(dark){
			return GameDamage.MISS;
		}

		// Damage is returned negative, matching the sign setDamage() and upDateHp() treat as a
		// hit.
		damage = -damage;
		return damage;
	}
}
