/*
 * Draws the battle stage, placing each unit in a fixed cell: enemies at x = 130 and players at x =
 * 1060, stacked by cell index. setInstance must run before initView, because it takes the unit
 * array and the win point from the BattleActivity context. Each frame draws the units, then the
 * shared effects, then damage labels and talk over both.
 */
package jp.peldavio.realtimegroup;

import android.content.Context;
import android.graphics.Canvas;

import jp.peldavio.tet.TETViewStage;

// ステージ描画
class ViewStage extends TETViewStage{

	GameEffect effect;

	private DataUnit[] unitData;
	private BattleActivity activity;

	ViewStage(Context context) {
		super(context);

		effect = new GameEffect(context);
	}

	@Override
	public void setInstance(Context context){

		super.setInstance(context);

		effect.setInstance(context);

		// The context must be a BattleActivity, or this cast throws ClassCastException.
		activity = (BattleActivity)context;
		unitData = activity.unitData;
	}

	@Override
	public void initView(int posX,int posY,int width,int height){

		super.initView(posX, posY, width, height);

		super.coopBackInit();

		super.startWinPointInit(activity.winPoint);

		super.startCountInit(1275, 80);

		super.gameOverInit(930);

		setUnit();

		addView();
	}

	@Override
	protected void upDateDraw(){

		super.upDateDraw();
	}

	@Override
	protected void drawCanvas2(boolean back,Canvas g){

		super.drawCanvas2(back, g);

		for(DataUnit unit: unitData){

			unit.drawUnit(back, g);
		}

		effect.drawCanvas(g);

		// A second pass so that every unit's labels draw above all units and effects.
		for(DataUnit unit: unitData){

			unit.drawCanvasDmgLabel(g);
			unit.drawCanvasTalk(g);
		}
	}

	int getCellX(DataUnit unit){

		return unit.isEnemy() ? 130 : 1060;
	}
	int getCellY(DataUnit unit){

		// Cells are 500 apart: cell 0 is at y = 900 and cell 1 at y = 1400.
		return 900 + (unit.cellIdx * 500);
	}

	void setCellPos(DataUnit unit){

		unit.setMovePos(getCellX(unit), getCellY(unit), 10, unit.isDeath());
	}

	private void setUnit(){

		for(DataUnit unit: unitData){

			unit.direction = unit.isEnemy() ? 1 : 3;

			unit.baseX = getCellX(unit);
			unit.baseY = getCellY(unit);
		}
	}

	@Override
	public void loadBitmap(){

		super.loadBitmap();
	}

	@Override
	public void doRelease(){

		super.doRelease();

		if(effect != null){

			effect.doRelease();
			// Nulled after release so that a repeated doRelease skips the effect.
			effect = null;
		}
	}
}
