/*
 * Builds and places the game's visual effects on top of the TETEffect base. Most methods are thin
 * wrappers: createDataEff creates the effect data, and addEff then places it on a unit, at a point
 * or at a point with an angle. addEffMove is used instead for effects that travel between two
 * points. The panel lasers, breath and bad-status effects first work out a position, a direction
 * or a draw delay before they add the effect.
 */
package jp.peldavio.actionmulti;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataEff;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETEffect;

/**
 * ゲームのエフェクト
 */

public class GameEffect extends TETEffect {
	/**
	 * Turns degree into radians and builds a 200-long offset from the unit's center, so the beam
	 * starts one offset out and travels to five offsets out along the same ray. For example,
	 * degree 0 gives vx=200 and vy=0, so the beam moves from x+200 to x+1000 with y unchanged.
	 */
	private void setEffPanelLaser(TETDataUnit unit,int degree){
		float x = unit.getBaseCenterX();
		float y = unit.getBaseCenterY();

		double r = 200;

		double rad = degree * Math.PI / 180.0;
		float vx = (float)(Math.cos(rad) * r);
		float vy = (float)(Math.sin(rad) * r);

		TETDataEff data = createDataEff(38,500,104,1);
		addEffMove(data,8,x+vx,y+vy,x+vx*5,y+vy*5,degree);
	}

	GameEffect(Context context){
		super(context);
	}

	void setEffHeal(TETDataUnit unit){
		TETDataEff data = createDataEff(4,380,380,2);
		addEff(data,unit);
	}

	void setEffDef(TETDataUnit unit){
		TETDataEff data = createDataEff(3,380,380,2);
		addEff(data,unit);
	}

	public void setEffCharge(TETDataUnit unit){
		TETDataEff data = createDataEff(5,380,380,1);
		addEff(data,unit);
	}

	public void setEffHit(TETDataUnit unit){
		TETDataEff data = createDataEff(37,320,320,2);
		addEff(data,unit);
	}

	public void setEffExplosion(TETDataUnit unit){
		TETDataEff data = createDataEff(21,380,380,2);
		addEff(data,unit);
	}

	public void setEffDown(TETDataUnit unit){
		TETDataEff data = createDataEff(23,380,380,2);
		addEff(data,unit);
	}

	void setEffStop(TETDataUnit unit){
		TETDataEff data = createDataEff(22,380,380,2);
		addEff(data,unit);
	}

	public void setEffLaserHit(TETDataUnit unit){
		TETDataEff data = createDataEff(26,380,380,2);
		addEff(data,unit);
	}

	//アイテムエフェクト表示(現在地)
	public void setEffItem(int itemType,TETDataUnit unit){
		TETDataEff data = createDataEff(itemType,380,380,2);
		addEff(data,unit);
	}

	public void setEffItem(int itemType){
		// Adds a fixed offset to the current scroll position, so the item effect lands at the same
		// spot on the screen however far the stage has scrolled.
		float x = tetViewStage.screenScrollGetX() + 720;
		float y = tetViewStage.screenScrollGetY() + 780;
		TETDataEff data = createDataEff(itemType,1500,1500,2);
		addEff(data,x,y);
	}

	//パネル爆発エフェクト表示(爆発)
	public void setEffPanelExplosion(TETDataUnit unit){
		TETDataEff data = createDataEff(21,700,700,2);
		addEff(data, unit);
	}

	//パネルエフェクト表示 (レーザー縦)
	public void setEffPanelLaserV(TETDataUnit unit){
		// 270-180 is 90, so the two calls fire beams in opposite directions along the vertical
		// axis.
		setEffPanelLaser(unit,270 - 180);
		setEffPanelLaser(unit,270);
	}

	//パネルエフェクト表示 (レーザー横)
	public void setEffPanelLaserH(TETDataUnit unit){
		setEffPanelLaser(unit,0);
		setEffPanelLaser(unit,0 + 180);
	}

	//パネルエフェクト表示 (レーザー斜め)
	public void setEffPanelLaserC(TETDataUnit unit){
		// Four beams 90 degrees apart cover both diagonals in both directions.
		setEffPanelLaser(unit,45);
		setEffPanelLaser(unit,135);
		setEffPanelLaser(unit,225);
		setEffPanelLaser(unit,315);
	}

	//ダブルリングエフェクト表示
	void setEffBlow(TETDataUnit unit){
		float x = unit.getBaseCenterX();
		float y = unit.getBaseCenterY();

		// Players pass -1 as the color argument, while every other unit gets a light red ring.
		if(unit.isPlayer()){
			setEffDoubleRing(x,y,0,0,-1);
		}else{
			setEffDoubleRing(x,y,0,0,Color.rgb(255,150,150));
		}
	}

	//ユニットエフェクト表示(攻撃)
	void setEffAtk(TETDataUnit unit){
		TETDataEff data = createDataEff(1,300,300,5);
		addEff(data,unit);
	}

	//ユニットエフェクト表示(毒)
	void setEffAtkPoison(TETDataUnit unit){
		// All four status effects go through setEffBadStatus, so they share the same size and draw
		// delay and differ only in resource id.
		int resID = 113;
		setEffBadStatus(unit,resID);
	}

	//ユニットエフェクト表示(ダーク)
	void setEffAtkDark(TETDataUnit unit){
		int resID = 111;
		setEffBadStatus(unit,resID);
	}

	//ユニットエフェクト表示(水)
	void setEffAtkWater(TETDataUnit unit){
		int resID = 24;
		setEffBadStatus(unit,resID);
	}

	//ユニットエフェクト表示(凍結)
	void setEffAtkFreeze(TETDataUnit unit){
		int resID = 22;
		setEffBadStatus(unit,resID);
	}

	//状態異常エフェクト
	private void setEffBadStatus(TETDataUnit unit,int resID){
		TETDataEff data = createDataEff(resID,300,300,2);
		data.setDrawStartDelay(10);//描画開始を10遅らせる
		addEff(data,unit);
	}

	//爆発エフェクト(遅延あり)
	void setEffExplosionDelay(int wait,float x,float y){
		TETDataEff data = createDataEff(21,620,620,2);
		data.setDrawStartDelay(wait);
		addEff(data,x,y);
	}

	/**
	 * type picks a direction from 0 to 3, and the effect is shifted half its height that way and
	 * rotated to match. For example, type 1 with height 400 gives x += 200 and degree 270. Any
	 * other type keeps the given point and degree 0.
	 */
	void setEffBreath(int type,float x,float y,int width,int height,int wait){
		TETDataEff data = createDataEff(32,width,height,1);
		int offset = height / 2;
		int degree = 0;

		//向きに応じて位置と角度を調整
		switch (type) {
			case 0:
				y -= offset;
				degree = 180;
				break;
			case 1:
				x += offset;
				degree = 270;
				break;
			case 2:
				y += offset;
				break;
			case 3:
				x -= offset;
				degree = 90;
				break;
		}
		// wait delays the start of drawing, the same way as in setEffExplosionDelay.
		data.setDrawStartDelay(wait);
		addEff(data,x,y,degree);
	}

	//雷エフェクト
	void setEffElect(float x,float y){
		addEff(createDataEff(107,320,480,2),x,y);
	}

	//光線エフェクト
	void setEffLightWar(float x,float y){
		setEffBallShrink(x,y,350,550,16,Color.argb(220,255,255,255));
	}

	//火炎エフェクト
	void setEffHeatLineWar(float x,float y){
		setEffBallShrink(x,y,350,550,16,Color.argb(160,255,30,30));
	}

	//炎の壁エフェクト
	void setEffHeatLine(ArrayList<PointF> ptList,int probWait){
		int bodyColor = Color.rgb(220,20,10);
		setEffectPath(30,ptList,28,bodyColor,probWait);
	}

	//パネルエフェクト表示 (霧)
	void setEffFog(){
		TETDataEff data = createDataEff(27,6760,5070,2);
		// The fog slides horizontally from x 2380 to 3380 while y stays fixed.
		addEffMove(data,25,2380f,2360f,3380f,2360f);
	}
}
