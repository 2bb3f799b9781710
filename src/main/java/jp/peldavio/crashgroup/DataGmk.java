/*
 * A stage object built on DataUnit that draws a frame-advancing bitmap with an optional label,
 * keeps a per-unit event cooldown and holds an attack area. drawCanvas also ticks the cooldowns,
 * so they advance only while the object is drawn and not deleted. The setupPanelAtkRect methods
 * build the area from hitRect, and the isPanelAtk methods test a unit's hit rect against it.
 */
package jp.peldavio.crashgroup;

import android.graphics.Canvas;
import android.graphics.RectF;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETLabel;

class DataGmk extends DataUnit{

	TETBitmap bmpDataGmk = new TETBitmap();
	TETLabel labelGmk;
	/**
	 * One slot per unit idx, so only idx 0 to 3 can be looked up.
	 */
	private int[] eventIntervalArr = new int[4];//イベントのインターバル
	private RectF panelAtkRect;//ラインパネル攻撃

	void drawCanvas(boolean isNextFrame, Canvas canvas){
		if(isDelete) return;
		if(isNextFrame) bmpDataGmk.setNextBmpIdx();
		bmpDataGmk.drawCanvas(baseX,baseY, canvas);
		if(labelGmk!=null){
			labelGmk.drawCanvas(baseX, baseY ,canvas);//描画
		}
		for(int i=0;i<eventIntervalArr.length;i++){
			if(eventIntervalArr[i]>0)
				eventIntervalArr[i]--;
		}
	}

	void setDrawSize(float w,float h){
		// Centres the bitmap in the base square: baseSize 100 and width 60 give an offset of 20.
		float dx = (baseSize - w)/2;
		float dy = (baseSize - h)/2;
		bmpDataGmk.setPos(dx, dy);
		bmpDataGmk.setSize(w, h);
	}

	boolean isGmkEvent(DataUnit unit){
		if(!unit.isWarp && eventIntervalArr[unit.idx]<=0){
			//10フレームのインターバルを置く
			eventIntervalArr[unit.idx] = 10;
			return true;
		}
		return false;
	}

	void setEventIntervalAll(int interval){
		for(int i=0;i<eventIntervalArr.length;i++){
			eventIntervalArr[i] = interval;
		}
	}

	void setupPanelAtkRectBomb(){
		// A positive amount grows the hit rect on each side, 170 for bombs; the lasers pass -15
		// and shrink it instead.
		panelAtkRect = createAtkRect(170);
	}


	void setupPanelAtkRectLaserV(){
		RectF atkRect = createAtkRect(-15);
		atkRect.top=0;
		atkRect.bottom=2000.0F;
		panelAtkRect = atkRect;
	}
	void setupPanelAtkRectLaserH(){
		RectF atkRect = createAtkRect(-15);
		atkRect.left=0;
		atkRect.right=1440.0F;
		panelAtkRect = atkRect;
	}
	void setupPanelAtkRectLaserJ(){
		panelAtkRect = createAtkRect(-15);
	}
	void setupPanelAtkRectLaserC(){
		panelAtkRect = createAtkRect(-15);
	}

	private RectF createAtkRect(int plus){
		RectF atkRect = hitRect();
		atkRect.left-=plus;
		atkRect.top-=plus;
		atkRect.right+=plus;
		atkRect.bottom+=plus;
		return atkRect;
	}

	boolean isPanelAtkBomb(DataUnit unit){
		return panelAtkRect!=null && RectF.intersects(panelAtkRect,unit.hitRect());
	}

	boolean isPanelAtkLaserV(DataUnit unit){
		return panelAtkRect!=null && RectF.intersects(panelAtkRect, unit.hitRect());
	}
	boolean isPanelAtkLaserH(DataUnit unit){
		return panelAtkRect!=null && RectF.intersects(panelAtkRect, unit.hitRect());
	}
	/**
	 * Tests a full-height and a full-width strip through the area, together forming a cross.
	 */
	boolean isPanelAtkLaserJ(DataUnit unit){
		if(panelAtkRect==null) return false;
		RectF atkRectV = new RectF(panelAtkRect);
		atkRectV.top=0;
		atkRectV.bottom=2000.0F;

		RectF atkRectH = new RectF(panelAtkRect);
		atkRectH.left=0;
		atkRectH.right=1440.0F;
		return RectF.intersects(atkRectV,unit.hitRect()) || RectF.intersects(atkRectH,unit.hitRect());
	}
	boolean isPanelAtkLaserC(DataUnit unit){
		if(panelAtkRect==null) return false;
		float unitCX = unit.getBaseCenterX();

		float gmkCX = this.getBaseCenterX();
		float gmkX = baseX;
		float gmkY = baseY;
		// A unit 100 px right of this object's centre gives dist 100, placing the copies at
		// (baseX+100, baseY-100) and (baseX+100, baseY+100), one on each diagonal at the unit's
		// column.
		float dist = unitCX - gmkCX;

		RectF atkRectLU = new RectF(panelAtkRect);//左上から右下に
		atkRectLU.offsetTo(gmkX+dist, gmkY-dist);//見た目だと右上から左下への流れっぽくなる

		RectF atkRectRU = new RectF(panelAtkRect);//右上から左下に
		atkRectRU.offsetTo(gmkX+dist, gmkY+dist);//見た目だと左上から右下への流れっぽくなる

		return RectF.intersects(atkRectLU,unit.hitRect()) 
		|| RectF.intersects(atkRectRU,unit.hitRect());
	}

}
