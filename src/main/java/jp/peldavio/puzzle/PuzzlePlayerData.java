/*
 * Holds per-player puzzle battle state on top of BattlePlayerData, and derives damage limits from
 * hpMax and attack-point timing for CPU players.
 */
package jp.peldavio.puzzle;

import android.graphics.Bitmap;

import jp.peldavio.online.BattlePlayerData;

public class PuzzlePlayerData extends BattlePlayerData {
	public boolean animating = false;
	public int position = 1;
	public int damageDown = 0;
	public int count = 0;
	public int combo = 0;
	public int comboJob = 0;
	public int comboChain = 0;
	public int comboIndex = 10;
	public int attack = 0;
	public int attackSe = 0;
	public int apNext = 5000;
	public int fend = 0;
	public PuzzlePlayerData() {
		super();
		apMax = 5000;
		bitmaps = new Bitmap[5];
	}
	/**
	 * With hpMax 1000 and level 25, hp is 10, so damageMax = 10 × 15 = 150 and damageMin = 100.
	 * damageMin is never below 2.
	 */
	public void setDamageLimit(int level) {
		float hp = (float) hpMax / 100;
		damageMax = (int) (hp * (10 + (float) level / 5));
		damageMin = (int) (hp * 10);
		if(damageMin < 2) {
			damageMin = 2;
		}
	}
	public void resetAp() {
		ap = 0;
		apTime = System.currentTimeMillis();
		if(cpu) {
			// A CPU's next threshold is random in the range from apNext up to, but not including,
			// 2 × apNext.
			apMax = apNext + (int) (Math.random() * apNext);
		}
	}
}
