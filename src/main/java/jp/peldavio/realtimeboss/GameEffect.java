/*
 * Builds the battle's visual effects. Each method asks the inherited createDataEff for effect data
 * and passes it to addEff, addEffMove or a shape helper such as setEffBallShrink or setEffectPath.
 * The effect is placed on a unit, on a stage cell, or at fixed screen coordinates. Cell positions
 * come from ViewStage.getPlayerCellX/Y shifted to the cell centre. The class keeps no state of its
 * own, so the methods can be called in any order.
 */
package jp.peldavio.realtimeboss;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Iterator;

import jp.peldavio.tet.TETDataEff;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETEffect;

class GameEffect extends TETEffect {

	GameEffect(Context context) {
		super(context);
	}

	//敵と味方で画像を切り替える
	void setEffAtk(TETDataUnit unit) {
		TETDataEff de = createDataEff(unit.isEnemy() ? 1 : 2, 300, 300, 5);
		addEff(de, unit);
	}
	void setEffDef(TETDataUnit unit) {
		TETDataEff de = createDataEff(3, 380, 380, 2);
		addEff(de, unit);
	}
	void setEffHeal(TETDataUnit unit) {
		TETDataEff de = createDataEff(4, 380, 380, 2);
		addEff(de, unit);
	}
	void setEffCharge(TETDataUnit unit) {
		TETDataEff de = createDataEff(5, 380, 380, 2);
		addEff(de, unit);
	}

	void setEffCoopAtk() {
		TETDataEff de = createDataEff(7, 600, 1300, 1);
		addEffMove(de, 10, 500, 1050, 100, 1050);
	}
	void setEffCoopSkl() {
		TETDataEff de = createDataEff(8, 1500, 1500, 1);
		addEffMove(de, 25, 1440, 1050, -200, 1050);
	}
	void setEffExplosion(TETDataUnit unit) {
		TETDataEff de = createDataEff(21 , 380, 380, 2);
		addEff(de, unit);
	}

	void setEffStop(TETDataUnit unit) {
		TETDataEff eff = createDataEff(22, 380, 380, 2);
		addEff(eff, unit);
	}
	void setEffDown(TETDataUnit unit) {
		TETDataEff eff = createDataEff(23, 380, 380, 2);
		addEff(eff, unit);
	}
	void setEffWater(TETDataUnit unit) {
		TETDataEff eff = createDataEff(24, 380, 380, 2);
		addEff(eff, unit);
	}
	void setEffMagic(TETDataUnit unit) {
		TETDataEff eff = createDataEff(25, 380, 380, 2);
		addEff(eff, unit);
	}
	void setEffLaserHit(TETDataUnit unit) {
		TETDataEff eff = createDataEff(26, 380, 380, 2);
		addEff(eff, unit);
	}

	//背景…霧
	void setEffFog() {
		TETDataEff de = createDataEff(27, 2480, 1860, 2);
		addEffMove(de, 25, 200, 930, 1240, 930);
	}

	void setEffSkl(TETDataUnit playerMy, TETDataUnit dMy) {
		TETDataEff de = createDataEff(6, 480, 320, 0);

		float sx = playerMy.getBaseCenterX();
		float sy = playerMy.getBaseCenterY();
		float ex = dMy.getBaseCenterX();
		float ey = dMy.getBaseCenterY();
		float dx = ex - sx;
		float dy = ey - sy;
		//始点から終点への向き
		int degrees = (int)Math.toDegrees(Math.atan2(dy , dx)) + 180;

		addEffMove(de, 10, sx, sy, ex, ey, degrees);
	}

	void setEffLineAtk(int y) {
		TETDataEff eff = createDataEff(28, 600, 300, 2);
		// The argument is doubled before it is used as the cell index, so 1 becomes cell 2. The
		// effect then slides 60 units horizontally, centred 290 right of that cell's x.
		y *= 2;
		float px = ViewStage.getPlayerCellX(y) + 290;
		float py = getCellCenterY(y);
		addEffMove(eff, 10, px - 30, py, px + 30, py);
	}

	void setEffMeteor(int t) {
		TETDataEff eff = createDataEff(29, 420, 420, 2);

		float ex = getCellCenterX(t);
		float ey = getCellCenterY(t);
		// Starts 70 up and to the left of the cell centre and stops 10 short of it, passing 45 as
		// the angle.
		addEffMove(eff, 15, ex - 70, ey - 70, ex - 10, ey - 10, 45);

	}
	/**
	 * Creates one effect per target, and each arcs from the caster's centre to its cell's centre;
	 * an empty list creates none.
	 */
	void setEffFlame(TETDataUnit playerMy, ArrayList<Integer> targetList) {
		Iterator<Integer> it = targetList.iterator();
		float sx = playerMy.getBaseCenterX();
		float sy = playerMy.getBaseCenterY();
		float ex;
		float ey;
		while (it.hasNext()) {
			int t = it.next();
			TETDataEff eff = createDataEff(30, 50, 50, 6);
			ex = getCellCenterX(t);
			ey = getCellCenterY(t);

			eff.setParabolaMove(15, sx, sy, ex, ey);
			eff.setScaleChange(18, 0.2f);
			eff.setDrawEndDelay(7);

			addEff(eff, sx, sy);
		}
	}
	void setEffSwordWar(TETDataUnit dEnemy, int dir) {
		TETDataEff eff = createDataEff(31, 150, 450, 0);

		float ox = dEnemy.getBaseCenterX();
		float oy = dEnemy.getBaseCenterY();

		// A dir of 0 picks cell 0, and any other value picks cell 1.
		float tx = (dir == 0)? getCellCenterX(0) : getCellCenterX(1);
		// The same effect gets an arc from the enemy's centre to the chosen cell at the enemy's
		// height, then a move and a rise.
		eff.setParabolaMoveReverse(15, ox, oy, tx, oy);
		eff.setMove(40, 0, 0);
		eff.setMoveUp(20, 0, -4);

		addEff(eff, ox, oy);
	}
	void setEffSword(int dir) {
		TETDataEff eff = createDataEff(31, 150, 450, 0);

		float tx = (dir == 0)? getCellCenterX(0) : getCellCenterX(1);
		// Falls straight down the chosen cell's column, from y -230 to 2090.
		addEffMove(eff, 20, tx, -230, tx, 2090);
	}
	void setEffLightWar(ArrayList<Integer> targetList) {

		// Only the first target is used; an empty list throws IndexOutOfBoundsException.
		int t = (int)targetList.get(0);
		float ex = getCellCenterX(t);
		float ey = getCellCenterY(t);
		setEffBallShrink(ex, ey, 150, 350, 16, Color.argb(220, 255, 255, 255));
	}

	void setEffBreath(TETDataUnit dMy) {
		TETDataEff eff = createDataEff(32, 700, 525, 1);

		// Offset from the unit's base corner rather than its centre, with 270 passed as the angle.
		float ox = dMy.baseX + 450;
		float oy = dMy.baseY + 125;

		addEff(eff, ox, oy, 270);
	}

	void setEffLight(ArrayList<Integer> targetList) {
		int t = (int)targetList.get(0);
		TETDataEff eff = createDataEff(34, 380, 380, 10);
		float ex = getCellCenterX(t);
		float ey = getCellCenterY(t);
		eff.setScaleChange(10, 0.2f);
		addEff(eff, ex, ey);
	}

	//着弾位置のYは対象の列で決まる
	void setEffBombWar(TETDataUnit playerMy, ArrayList<Integer> targetList) {
		TETDataEff eff = createDataEff(35, 150, 150, 23);
		float sx = playerMy.getBaseCenterX();
		float sy = playerMy.getBaseCenterY();

		int t = (int)targetList.get(0);
		// Target 0 lands at y 700, target 2 at 1050, and any other at 1400; x is fixed at 1120, as
		// in setEffBomb.
		float ey = (t == 0)? 700: (t == 2)? 1050: 1400;
		float ex = 1120;
		eff.setParabolaMove(18, sx, sy, ex, ey);
		addEff(eff, sx, sy);
	}
	void setEffBomb(ArrayList<Integer> targetList) {
		TETDataEff eff = createDataEff(21, 600, 600, 2);
		int t = (int)targetList.get(0);
		addEff(eff, 1120, (t == 0)? 700: (t == 2)? 1050: 1400);
	}

	void setEffBlow(TETDataUnit eMy) {

		float size = 0;
		float size2 = 5;
		// Bosses take a 380 x-offset instead of 220.
		float x = eMy.baseX + ((eMy.isBoss)? 380: 220);
		float y = eMy.baseY + 125;
		setEffDoubleRing(x, y, size2, size, -1);
	}

	void setEffHeatLineWar(ArrayList<Integer> targetList) {
		int t = (int)targetList.get(0);
		float ex = getCellCenterX(t);
		float ey = getCellCenterY(t);
		setEffBallShrink(ex, ey, 150, 350, 16, Color.argb(160, 255, 30, 30));
	}
	void setEffHeatLine(int t) {
		// The path is the target cell followed by three fixed cells, chosen by whether t is 0.
		ArrayList<PointF> pl = new ArrayList<PointF>(6);
		pl.add(getCellCenterPoint(t));

		if (t == 0) {
			pl.add(getCellCenterPoint(3));
			pl.add(getCellCenterPoint(4));
			pl.add(getCellCenterPoint(7));
		}
		else {
			pl.add(getCellCenterPoint(5));
			pl.add(getCellCenterPoint(2));
			pl.add(getCellCenterPoint(1));
		}
		setEffectPath(20, pl, 28, Color.rgb(220, 20, 10));
	}

	void setEffThunderAtk(int t) {
		float ex = getCellCenterX(t);
		float ey = getCellCenterY(t) - 30;
		TETDataEff eff = createDataEff(107, 380, 380, 2);
		addEff(eff, ex, ey);
	}
	/**
	 * The argument is passed straight through as the effect id.
	 */
	void setEffItem(int y, DataUnit eMy) {
		TETDataEff eff = createDataEff(y, 380, 380, 2);
		addEff(eff, eMy);
	}
	void setEffItem(int y) {
		// Screen-fixed variant, centred at 720, 1050 and drawn at 1500 by 1500.
		TETDataEff eff = createDataEff(y, 1500, 1500, 2);
		addEff(eff, 720, 1050);
	}

	private PointF getCellCenterPoint(int t) {
		int x = getCellCenterX(t);
		int y = getCellCenterY(t);
		return new PointF((float)x , (float)y);
	}
	private int getCellCenterX(int t) {
		// Cell origin plus 125 gives its centre; an origin of 100 yields 225.
		int x = 125 + ViewStage.getPlayerCellX(t);
		return x;
	}
	private int getCellCenterY(int t) {
		int y = 125 + ViewStage.getPlayerCellY(t);
		return y;
	}
}
