/*
 * Builds the game's visual effects on top of the TETEffect engine, each public method pairing one
 * effect number and its size with a placement. Effects are placed on a unit, at fixed coordinates,
 * or on a path from a start point to an end point. Some add a draw-start delay, parabolic travel,
 * scaling or rotation before the effect is registered. The mission, battle and other game code
 * pick an effect by calling the matching method, and every method ends by handing a TETDataEff to
 * the inherited add methods.
 */
package jp.peldavio.crashboss;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataEff;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETEffect;

class GameEffect extends TETEffect
{
	GameEffect(Context ct)
	{
		super(ct);
	}
	
	void setEffCharge(TETDataUnit unit)
	{
		addEff(createDataEff(5,380,380,1),unit);
	}
	void setEffHit(TETDataUnit unit)
	{
		addEff(createDataEff(37,320,320,2),unit);
	}
	void setEffExplosion(TETDataUnit unit)
	{
		addEff(createDataEff(21,380,380,2),unit);
	}
	void setEffDown(TETDataUnit unit)
	{
		addEff(createDataEff(23,380,380,2),unit);
	}
	void setEffStop(TETDataUnit unit)
	{
		addEff(createDataEff(22,380,380,2),unit);
	}
	void setEffLaserHit(TETDataUnit unit)
	{
		addEff(createDataEff(26,380,380,2),unit);
	}
	/**
	 * Takes the game's DataUnit rather than TETDataUnit, and lets the caller choose the effect
	 * number while keeping the 380 by 380 size used by most unit effects.
	 */
	void setEffItem(int no,DataUnit unit)
	{
		addEff(createDataEff(no,380,380,2),unit);
	}
	/**
	 * With no unit, the item effect is drawn larger, at the fixed point 720, 1050.
	 */
	void setEffItem(int no)
	{
		addEff(createDataEff(no,1500,1500,2),720,1050);
	}

	//=====パネル攻撃系==========================================
	void setEffPanelExplosion(TETDataUnit unit)
	{
		addEff(createDataEff(21,600,600,2),unit);
	}
	/**
	 * Two beams in opposite directions, 90 and 270 degrees, make a vertical line through the unit;
	 * the H and C variants do the same horizontally and along both diagonals.
	 */
	void setEffPanelLaserV(TETDataUnit unit)
	{
		setEffPanelLaser(unit,  90);
		setEffPanelLaser(unit, 270);
	}
	void setEffPanelLaserH(TETDataUnit unit)
	{
		setEffPanelLaser(unit,   0);
		setEffPanelLaser(unit, 180);
	}
	void setEffPanelLaserC(TETDataUnit unit)
	{
		setEffPanelLaser(unit,  45);
		setEffPanelLaser(unit, 135);
		setEffPanelLaser(unit, 225);
		setEffPanelLaser(unit, 315);
	}
	/**
	 * Moves one beam outward from the unit's centre along the given angle, with the angle also
	 * passed on as the effect's rotation.
	 */
	private void setEffPanelLaser(TETDataUnit unit,int angle)
	{
		final float SZ=8f;
		float sx=unit.getBaseCenterX();
		float sy=unit.getBaseCenterY();
		float px=0,py=0,dx=0,dy=0;
		// px and py form a point 200 units from the centre along the angle; for 90 degrees that
		// gives roughly 0 and 200.
		px= (float)(200*Math.cos(Math.PI * (double)angle / 180.0));
		py= (float)(200*Math.sin(Math.PI * (double)angle / 180.0));
		// The end point is eight times farther out, so at 90 degrees the beam travels from sy+200
		// to sy+1600 while sx stays the same.
		dx=px*SZ;
		dy=py*SZ;

		TETDataEff eff=createDataEff(38,500,104,1);
		addEffMove(eff,15,sx+px,sy+py,sx+dx,sy+dy,angle);
	}

	//=====攻撃、状態異常系=====================================
	void setEffAtk(TETDataUnit unit)
	{
		addEff(createDataEff(1,300,300,5),unit);
	}
	void setEffAtkPoison(TETDataUnit unit)
	{
		setEffBadStatus(unit,113);
	}
	void setEffAtkDark(TETDataUnit unit)
	{
		setEffBadStatus(unit,111);
	}
	void setEffAtkWater(TETDataUnit unit)
	{
		setEffBadStatus(unit,24);
	}
	void setEffAtkFreeze(TETDataUnit unit)
	{
		setEffBadStatus(unit,22);
	}
	/**
	 * Every status-ailment hit shares the 300 by 300 size and starts drawing 10 ticks late, so
	 * only the effect number differs between them.
	 */
	private void setEffBadStatus(TETDataUnit unit,int no)
	{
		TETDataEff eff=createDataEff(no,300,300,2);
		eff.setDrawStartDelay(10);
		addEff(eff,unit);
	}

	//=====その他攻撃系=============================================
	void setEffHeal(TETDataUnit unit)
	{
		addEff(createDataEff(4,380,380,2),unit);
	}
	void setEffDef(TETDataUnit unit)
	{
		addEff(createDataEff(3,380,380,2),unit);
	}
	void setEffFlame(float sx,float sy,float dx,float dy)
	{
		TETDataEff eff=createDataEff(30, 50, 50, 6);	//炎
		eff.setParabolaMove(15, sx, sy, dx, dy);
		eff.setScaleChange(18, 0.2f);
		eff.setDrawEndDelay(7);
		addEff(eff, sx, sy);
	}
	void setEffBomb(float sx,float sy,float dx,float dy)
	{
		TETDataEff eff=createDataEff(35, 36, 40, 6);	//爆弾
		// The same +20, -32 offset is added to the start and the end, so the whole arc is shifted
		// rather than bent.
		sx+=+20f;
		sy+=-32f;
		eff.setParabolaMove(15, sx, sy, dx + 20f, dy + (-32f));
		eff.setScaleChange(17, 0.2f);
		eff.setDrawEndDelay(20);
		addEff(eff, sx, sy);
	}
	void setEffExplosionDelay(int delay,float x,float y)
	{
		TETDataEff eff=createDataEff(21, 620, 620, 2);
		eff.setDrawStartDelay(delay);
		addEff(eff, x, y);
	}
	/**
	 * Sizes the breath to the unit and rotates it to face the unit's direction, so the image
	 * extends from the unit's centre in that direction.
	 */
	void setEffBreath(TETDataUnit unit,int delay)
	{
		int   direction;
		int   eff_no=32;	//エフェクト番号
		float size=60,screen_dpi=150;
		int   render=1;

		direction=unit.direction;
		// Both sides scale with baseSize against a 60 base, e.g. baseSize 120 gives dRate 2, a 400
		// by 300 effect and a half of 150.
		float dRate=unit.baseSize / size;			//倍率
		int sx=(int)(200* dRate);	//幅
		int sy=(int)(screen_dpi * dRate);
		TETDataEff eff=createDataEff(eff_no,sx,sy,render);
		float ofs_x=unit.getBaseCenterX();	//ブレス中心に表示するようにする
		float ofs_y=unit.getBaseCenterY();
		// Shifting the centre by half the effect's length puts one end of the breath at the unit's
		// centre; for direction 0 it is rotated 180 and moved up by 150 in the example above.
		float half=sy/(float)2;
		int rot_deg=0;
		// A direction outside 0 to 3 keeps rotation 0 and leaves the effect centred on the unit.
		switch(direction){
		case 0:
			rot_deg=180;
			ofs_y-=half;
			break;
		case 1:
			rot_deg=270;
			ofs_x+=half;
			break;
		case 2:
			rot_deg=0;
			ofs_y+=half;
			break;
		case 3:
			rot_deg=90;
			ofs_x-=half;
			break;
		}
		eff.setDrawStartDelay(delay);
		addEff(eff,ofs_x,ofs_y,rot_deg);
	}
	void setEffMeteor(float ofs_x,float ofs_y,int delay)
	{
		TETDataEff eff=createDataEff(29,800,800,2);
		eff.setDrawStartDelay(delay);
		// The meteor moves diagonally at 45 degrees from 140 units up-left of the target to 70
		// units up-left of it.
		addEffMove(eff, 15,
				ofs_x - 140 ,ofs_y -140 ,ofs_x - 70 ,ofs_y - 70 ,45);
	}
	void setEffElect(float ofs_x,float ofs_y,int delay)
	{
		TETDataEff eff=createDataEff(107,300,300,2);
		eff.setDrawStartDelay(delay);
		addEff(eff,ofs_x,ofs_y-100f);
	}
	void setEffSwordWar(TETDataUnit unit,float tx)
	{
		TETDataEff eff=createDataEff(31,150,450,0);
		float sx=unit.getBaseCenterX();
		float sy=unit.getBaseCenterY();
		// The sword flies on a reversed parabola to tx at the unit's height, then two further
		// movement steps are queued.
		eff.setParabolaMoveReverse(15, sx, sy, tx, sy);
		eff.setMove(40,0,0);
		eff.setMoveUp(20,0,-4);
		addEff(eff,sx,sy);
	}

	void setEffSword(float ofs_x,int delay)
	{
		TETDataEff eff=createDataEff(31,150,450,0);
		eff.setDrawStartDelay(delay);
		// Sweeps the sword vertically from y -230 to y 2230 at a fixed x.
		addEffMove(eff,20,ofs_x,-230,ofs_x,2230);
	}
	void setEffLightWar(float ofs_x,float ofs_y)
	{
		// The light and heat-line variants share one shrinking ball of 350 and 550, with the same
		// 16, and differ only in colour and alpha.
		setEffBallShrink(ofs_x,ofs_y,350 , 550 , 16, Color.argb(220, 255, 255, 255));
	}
	void setEffHeatLineWar(float ofs_x,float ofs_y)
	{
		setEffBallShrink(ofs_x, ofs_y, 350, 550, 16, Color.argb(160, 255, 30,30));
	}
	void setEffHeatLine(ArrayList<PointF> list,int target_unit_no)
	{
		// Draws a red path through the given points, passing the target unit number on to
		// setEffectPath.
		setEffectPath(30 , list , 28 , Color.rgb(220, 20, 10), target_unit_no);
	}
	void setEffFog()
	{
		// The fog is 2480 by 1860 and moves horizontally from x 200 to x 1240 at y 930.
		addEffMove(createDataEff(27,2480,1860,2),25,200,930,1240,930);
	}
	void setEffBlow(TETDataUnit unit)
	{
		setEffDoubleRing(unit.getBaseCenterX(), unit.getBaseCenterY(),0,0,-1);
	}
}
