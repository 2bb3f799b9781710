/*
 * Holds shared puzzle battle settings and state on top of BattleSystemData: board effect flags,
 * screen and layout sizes, combo limits, fend values and two index lists.
 */
package jp.peldavio.puzzle;

import java.util.ArrayList;

import jp.peldavio.online.BattleSystemData;

public class PuzzleSystemData extends BattleSystemData {
	public boolean fog = false;
	public boolean fire = false;
	public boolean sword = false;
	public boolean darkness = false;
	public int latest = 0;
	public int attack = 0;
	public int poison = 0;
	public int startTop = 0;
	public int playerWidth = 0;
	public int playerHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int battleHeight = 0;
	public int playerSize = 0;
	public int enemySize = 0;
	public int itemIndex = 0;
	/**
	 * Two y coordinates, always allocated with two entries until remove.
	 */
	public int[] lineY = new int[2];
	public ArrayList<Integer> indexes1 = new ArrayList<>();
	public ArrayList<Integer> indexes2 = new ArrayList<>();
	public boolean combination = true;
	public int plusJob = 0;
	public int minusJob = 0;
	public int enemyFend = 0;
	public int playerFend = 0;
	public double paramDamage = 0;
	public int comboMin = 1;
	public int comboMax = 7;
	public int healPer = 0;
	public int comboBreak1 = 0;
	public int comboBreak2 = 0;
	/**
	 * Defaults to 8000, next to the comboBreak1 and comboBreak2 counters, which start at 0.
	 */
	public int comboBreakMax = 8000;
	/**
	 * Only the two lists and lineY are released. Touching them after this throws
	 * NullPointerException, while the scalar fields keep their values.
	 */
	public void remove() {
		indexes1 = null;
		indexes2 = null;
		lineY = null;
	}
}
