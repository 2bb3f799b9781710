/*
 * Computes battle damage and queues floating text over units. The calculators return a negative
 * number for HP loss, or the MISS sentinel. setDamage, setPoison and the buff and revive setters
 * build one DamageData per message through setDamageText and append it to damageList. draw is
 * called once per frame and positions every queued entry above its target. It first counts
 * moveCount down while the text settles, then counts dispCount down, and removes the entry once
 * dispCount goes below zero.
 */
package jp.peldavio.crash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

//ゲーム画面ダメージ描画
public class GameDamage {
	private static final int WIDTH_MARGIN = 35 ;
	private static final int OTHER_WIDTH_MARGIN = 30 ;
	private static final int MOVE_COUNT = 20 ;
	/**
	 * After its 20 moving frames, an entry is drawn 51 more times, because removal waits until
	 * dispCount is below zero.
	 */
	private static final int DISP_COUNT = MOVE_COUNT + 50 ;
	private static final int TEXT_NORMAL = 0 ;
	private static final int TEXT_ATK_UP = 1 ;
	private static final int TEXT_MISS = 2 ;
	/**
	 * Returned in place of a damage value; setDamage checks for it before any HP change, so a MISS
	 * never reaches upDateHp.
	 */
	static final int MISS = 9999990 ;
	private static final int FONT_SIZE = 60 ;
	
	/**
	 * Counts the entries already drawn for each target in the current frame, so targetIdx must be
	 * 0 or 1; draw resets it on every call.
	 */
	private int[] mTargetOverlap = new int[2] ;
	private BattleActivity mActivity ;
	private BattleView mView ;
	private String mLang ;
	
	//構造体クラス
	class DamageData {
		int moveCount ;
		int dispCount ;
		int targetIdx ;
		int digit ;
		String[] damageText ;
		LibFrameText[] frameText ;
		int textKind ;
	}
	List<DamageData> damageList = new ArrayList<DamageData>() ;
	
	//コンストラクタ
	public GameDamage(BattleView view){
		mActivity = view.activity ;
		mView = view ;
		mLang = view.lang ;
	}
	
	public void draw(Canvas canvas){
		if(damageList.size() > 0){
			//ダメージを重ならせないための計算（強制的）
			for(int i=0; i<mTargetOverlap.length; i++){
				mTargetOverlap[i] = 0 ;
			}
			for(int listIdx=0; listIdx<damageList.size(); listIdx++){
				DamageData data = damageList.get(listIdx) ;
				DataUnit target = mView.unitData[data.targetIdx] ;
				float targetX = target.pos.x ;
				float targetY = target.pos.y ;
				// On the non-host side the position is mirrored across the 800 by 1010 field, and
				// the unit size is subtracted so the box keeps its extent.
				if(!mView.hostFlag){
					targetX = 800.0f - targetX - target.width ;
					targetY = 1010.0f - targetY - target.height ;			
				}
				//ダメージを重ならせない
				int yOverlap = mTargetOverlap[data.targetIdx]*55 ;
				mTargetOverlap[data.targetIdx]++ ;
				
				float widthMargin ;  //各数字の幅
				float defaultX = targetX + 50 ;//マージンなどを考慮した数字描画のX値
				float defaultY = targetY +100 - yOverlap ; //マージンなどを考慮した数字描画のY値
				if(data.textKind == TEXT_ATK_UP){
					widthMargin = OTHER_WIDTH_MARGIN ;
				} else if(data.textKind == TEXT_MISS){
					widthMargin = OTHER_WIDTH_MARGIN ;
				} else {
					widthMargin = WIDTH_MARGIN ;
				}
				// Centres the text on defaultX: three digits at 35 give 52.5, so they start 52.5
				// left of defaultX.
				float startX = (data.digit*widthMargin)/2 ; //start位置の調整
				for(int i=0; i<data.digit; i++){
					//決まった位置から表示の動きにするための調整
					float moveY = -(data.moveCount*10) + i*20 ; 
					if(moveY > -50){
						moveY = -50 ;
					}
					float moveX = i*widthMargin ;
					// Alpha rises as the digit settles: moveY -100 gives 155, and a digit at rest
					// gives 255.
					float alphaMove = (moveY*2)+355 ; 
					if(alphaMove > 255){
						alphaMove = 255 ;
					}
					data.frameText[i].paint.setAlpha((int)alphaMove);
					data.frameText[i].paintStroke.setAlpha((int)alphaMove);
					float drawX = defaultX+moveX - startX ;
					//数字によってミリ単位でやるので別計算							
					if(data.textKind == TEXT_MISS){
						drawX += 3 ;
						if(i==1){
							drawX += 10 ;
						}
					}
					data.frameText[i].draw(data.damageText[i],
							drawX, defaultY+moveY, canvas);
				}
				if(data.moveCount > 0){
					data.moveCount-- ;
				} else {
					data.dispCount-- ;
					if(data.dispCount < 0){
						// Stepping listIdx back keeps the entry that shifts into this slot from
						// being skipped.
						damageList.remove(listIdx) ;
						listIdx-- ;
					}
				}
			}
		}
	}
	
	//プレイヤーダメージ計算
	public int getPlayerDamage(DataUnit player, DataUnit target){
		// Incremented on every call; the dark checks below use it to choose which attacks miss.
		player.atkCount++ ;
		float axisY = Math.abs(player.movePower.x) > Math.abs(player.movePower.y) ? Math.abs(player.movePower.x) : Math.abs(player.movePower.y) ;
		// Example: atk 50 against def 40 gives (100 - 40) * 0.3 = 18; zero or less becomes 1.
		float atk = (player.atk*2 - target.def)*0.3f ;
		if(atk <= 0){
			atk = 1 ;
		}
		// The speed factor is 1 + the larger axis/100; speed 50 turns 18 into 27.
		float num1 = axisY/100 ;
		num1+= 1 ;
		float damage = atk*num1 ;
		int minDamage = (int)(target.maxHp*0.07f) ;
		int maxDamage = (int)(target.maxHp*0.22f) ;
		if(player.sklUseFlag){
			damage = (int)(damage*1.8f) ;
			minDamage = (int)(target.maxHp*0.12f) ;
			maxDamage = (int)(target.maxHp*0.27f) ;
		}
		// The result is clamped to 7–22% of the target's max HP, or 12–27% when a skill multiplies
		// it by 1.8 first.
		if(damage < minDamage){
			damage = minDamage ;
		}
		if(damage < 1){
			damage = 1 ;
		}
		if(damage > maxDamage){
			damage = maxDamage ;
		}
		//瀕死状態の判定
		if(player.rat || player.rat2){
			// The fraction of HP lost is scaled, floored at 1, and capped at 32%. For rat2 with
			// half HP left, 0.5 * 4 doubles the damage. For rat at half HP, 0.85 becomes 1 and
			// gives no boost.
			float hp = 1.0f - (float)player.hp/player.maxHp ; 
			if(player.rat){
				hp*=1.7f ;
			} else if(player.rat2){
				hp*=4.0f ;
			}
			if(hp < 1){
				hp = 1 ;
			}
			damage *= hp ;
			float maxDamage2 = (int)(target.maxHp*0.32f) ;
			if(damage > maxDamage2){
				damage = maxDamage2 ;
			}
		}	
		//闇状態ではMISSになる
		if (player.dark ? player.atkCount % 5 == 0 :
			player.dark2 && player.atkCount % 3 != 0) {
			return MISS ;
		} else {
			return (int)-damage ;
		}
	}
	
	//オブジェクトダメージ計算１
	public int getObjDamage(DataUnit player, float num1){
		float axisY = Math.abs(player.movePower.x) > Math.abs(player.movePower.y) ? Math.abs(player.movePower.x) : Math.abs(player.movePower.y) ;
		float axisZ = Math.abs(player.hitMovePower.x) > Math.abs(player.hitMovePower.y) ? Math.abs(player.hitMovePower.x) : Math.abs(player.hitMovePower.y) ;
		axisZ *= 1.5 ;
		//移動量と被弾時の移動量の大きい方を使う
		if(!(axisY > axisZ)){
			axisY = axisZ ;
		}
		float damage = player.maxHp*num1 ;
		if(damage <= 0){
			damage = 1 ;
		}
		// An exact float match on 0.3 returns a positive, unscaled value, which setDamage shows in
		// green as a gain.
		if(num1 == 0.3f) {
			//倍率0.3のときは補正しない
		} else {
			damage *= -1 ;
			// Example: max HP 100, num1 0.1 and speed 80 give -10 * 2 = -20; with a skill in use
			// this becomes -2.
			damage *= (axisY/80 + 1) ; 
			if(player.sklUseFlag){
				damage *= 0.1f ;
				damage = (int)damage ;
			}
			if(damage > -1){
				Log.v("テスト",  "オブジェダメージ変更前" + damage);
				damage = -1 ;
			}
			//闇状態ではMISSになる
			int enemyIdx = player.idx == 0 ? 1 : 0 ;
			DataUnit target = mView.unitData[enemyIdx] ;
			target.atkCount++ ;
			if (target.dark ? target.atkCount % 5 == 0 :
				target.dark2 && target.atkCount % 3 != 0) {
				  damage = MISS ;
			}
		}
		Log.v("テスト", "オブジェダメージ結果" + damage + " rate =" + num1);
		return (int)damage ;
	}
	
	public void setDamage(int targetIdx, int damage){
		DataUnit target = mView.unitData[targetIdx] ;
		// A warping unit gets no text and no HP change.
		if(target.warpCount > 0){
			//ワープ中にダメージは無しにする
		} else if (damage == MISS) {
			int damageColor = Color.rgb(255, 255, 255);
			setDamageText(targetIdx, "MISS", damageColor, TEXT_MISS); 
		} else {
			int damageColor ;
			// Zero or negative means damage, shown red with a sound; positive values are green.
			// Both show without a sign.
			if(damage <= 0){
				mActivity.playBigSE(3);
				damageColor = Color.rgb(255, 50, 50);
			} else {
				damageColor = Color.rgb(0, 255, 0);
			}
			String viewDamage = String.valueOf(damage);
			if(damage < 0){
				viewDamage = String.valueOf(-damage);
			}
			setDamageText(targetIdx, viewDamage, damageColor, TEXT_NORMAL);
			mView.battle.upDateHp(target, damage) ;
		}
	}
	
	/**
	 * Unlike setDamage, this never checks warping or MISS, so it always plays its sound and
	 * changes HP.
	 */
	public void setPoison(int targetIdx, int damage) {
		DataUnit target = mView.unitData[targetIdx];
		int damageColor = Color.rgb(240, 30, 220);
		mActivity.playBigSE(5);
		String viewDamage = String.valueOf(damage);
		if(damage < 0){
			viewDamage = String.valueOf(-damage);
		}
		setDamageText(targetIdx, viewDamage, damageColor, TEXT_NORMAL);
		mView.battle.upDateHp(target, damage);
	}	
	
	public void setAtkUp(int targetIdx){
		int textColor = Color.rgb(255, 255, 50);
		String atkUp ;
		if("ja".equals(mLang)){
			atkUp = "攻撃力30%上昇" ;
		} else {
			atkUp = "Strength30% Up" ;
		}
		// Status texts reuse TEXT_ATK_UP for the small font and the narrower spacing.
		setDamageText(targetIdx, atkUp, textColor, TEXT_ATK_UP);
	}
	
	public void setDefUp(int targetIdx){
		int textColor = Color.rgb(100, 100, 255);
		String defUp ;
		if("ja".equals(mLang)){
			defUp = "防御力30%上昇" ;
		} else {
			defUp = "Defense30% Up" ;
		}
		setDamageText(targetIdx, defUp, textColor, TEXT_ATK_UP);
	}
	
	public void setReviveText(int targetIdx, boolean success){
		int textColor = Color.rgb(255, 255, 255);
		String text ;
		if(success){
			if("ja".equals(mLang)){
				text = "蘇生成功" ;
			} else {
				text = "Success" ;
			}
		} else {
			if("ja".equals(mLang)){
				text = "蘇生失敗" ;
			} else {
				text = "Failure" ;
			}
		}
		setDamageText(targetIdx, text, textColor, TEXT_ATK_UP);
	}
	
	//テキストの設定
	private void setDamageText(int targetIdx, String text, int textColor, int textKind){
		DamageData add = new DamageData() ;
		add.moveCount = MOVE_COUNT ;
		add.dispCount = DISP_COUNT ;
		add.targetIdx = targetIdx ;
		// digit is the character count of any text, and each character gets its own LibFrameText
		// so it animates separately.
		add.digit = text.length();
		add.damageText = new String[add.digit] ;
		add.frameText = new LibFrameText[add.digit] ;
		int fontSize = FONT_SIZE ;
		if(textKind == TEXT_ATK_UP || textKind == TEXT_MISS){
			fontSize =30 ;
		}
		for(int i=0; i<add.digit; i++){
			add.damageText[i] = text.substring(i, i+1) ;
			add.frameText[i] = new LibFrameText(fontSize) ;
			add.frameText[i].paintStroke.setStrokeWidth(6);
			add.frameText[i].paint.setColor(textColor);
		}
		add.textKind = textKind ;
		damageList.add(add) ;
	}
}
