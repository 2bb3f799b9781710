/*
 * Creates visual effects for battle events on top of TETEffect. Each public method builds an
 * effect record with createDataEff from fixed kind and size values. It then attaches the record
 * either to a unit or to a stage position. The panel laser methods fan several moving beams out
 * from one unit's centre, and setEffBlow picks a ring colour by side.
 */
package jp.peldavio.actiongroup;

import android.content.Context;
import android.graphics.Color;

import jp.peldavio.tet.TETDataEff;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETEffect;

//#########################################################################################
// 【 ゲーム中エフェクト 】
//#########################################################################################
public class GameEffect extends TETEffect {

	GameEffect(Context context)
	{
		super(context);
	}
	
	public void setEffCharge(TETDataUnit dmgDataUnit) {
		TETDataEff dataEff = createDataEff(5, 380, 380, 1);
		addEff(dataEff, dmgDataUnit);
	}
	
	public void setEffHit(TETDataUnit dmgDataUnit) {
		TETDataEff dataEff = createDataEff(37, 320, 320, 2);
		addEff(dataEff, dmgDataUnit);
	}	
	
	public void setEffExplosion(TETDataUnit dmgDataUnit) {
		TETDataEff dataEff = createDataEff(21, 380, 380, 2);
		addEff(dataEff, dmgDataUnit);
	}

	public void setEffDown(TETDataUnit dataUnit) {
		TETDataEff dataEff = createDataEff(23, 380, 380, 2);
		addEff(dataEff, dataUnit);
	}
	
	public void setEffLaserHit(TETDataUnit dmgDataUnit) {
		TETDataEff dataEff = createDataEff(26, 380, 380, 2);
		addEff(dataEff, dmgDataUnit);
	}	
	
	public void setEffItem(int  kind, TETDataUnit dmgDataUnit) {
		TETDataEff dataEff = createDataEff(kind, 380, 380, 2);
		addEff(dataEff, dmgDataUnit);
	}		
	
	/**
	 * Adding the current scroll offsets keeps the effect at the same screen spot, 720 by 780,
	 * wherever the stage is scrolled.
	 */
	public void setEffItem(int  kind){
		float x = 720.0f + tetViewStage.screenScrollGetX(); 
		float y = 780.0f + tetViewStage.screenScrollGetY();
		TETDataEff dataEff = createDataEff(kind, 1500, 1500, 2);
		addEff(dataEff, x, y);
	}
	
	public void setEffPanelExplosion(TETDataUnit dmgDataUnit){	
		TETDataEff dataEff;
		dataEff = createDataEff(21, 700, 700, 2);
		addEff(dataEff, dmgDataUnit);
	}

	/**
	 * Two opposite beams at 90 and 270 degrees form a vertical line through the unit. H uses 0 and
	 * 180, and C uses the four diagonals.
	 */
	public void setEffPanelLaserV(TETDataUnit dmgDataUnit){	
		setEffPanelLaser(dmgDataUnit, 90);
		setEffPanelLaser(dmgDataUnit, 270);
	}
	
	public void setEffPanelLaserH(TETDataUnit dmgDataUnit){		
		setEffPanelLaser(dmgDataUnit, 0);
		setEffPanelLaser(dmgDataUnit, 180);
	}
	
	public void setEffPanelLaserC(TETDataUnit dmgDataUnit){	
		setEffPanelLaser(dmgDataUnit, 45);
		setEffPanelLaser(dmgDataUnit, 135);
		setEffPanelLaser(dmgDataUnit, 225);
		setEffPanelLaser(dmgDataUnit, 315);
	}
	private void setEffPanelLaser(TETDataUnit dmgDataUnit, int degree){	
		TETDataEff dataEff;
		
		float centerX = dmgDataUnit.getBaseCenterX();
		float centerY = dmgDataUnit.getBaseCenterY();
		float offsetY;
		float offsetX;
		float x;
		float y;
		
		// Converts degrees to radians. The beam starts 200 units from the centre along that angle
		// and moves out to 5 times that offset. At 0 degrees it runs from centreX+200 to
		// centreX+1000 along the unit's centre row.
		double theta = Math.PI * degree / 180;
		offsetX = (float)(Math.cos(theta) * 200.0f);
		offsetY = (float)(Math.sin(theta) * 200.0f);
		x = centerX + offsetX;
		y = centerY + offsetY;
		dataEff = createDataEff(38, 500, 104, 1);
		addEffMove(dataEff, 8, x, y, centerX + (offsetX * 5.0f), centerY + (offsetY * 5.0f), degree);
	}	
	
	void setEffBlow(TETDataUnit dmgDataUnit){		
		float centerX = dmgDataUnit.getBaseCenterX();
		float centerY = dmgDataUnit.getBaseCenterY();		
		// Player units get a white ring and all others a light red one.
		if (dmgDataUnit.isPlayer()) {
			setEffDoubleRing(centerX, centerY, 0, 0, Color.WHITE);
		}else {
			setEffDoubleRing(centerX, centerY, 0, 0, Color.rgb(255, 150, 150));
		}
	}
}
