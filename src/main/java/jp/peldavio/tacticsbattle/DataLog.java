/*
 * Builds and draws one battle-log message as a row of coloured text labels. createLabelList starts
 * with the acting unit's name, then adds localised fragments chosen by the event type and
 * language. It moves x right by each label's measured width plus 8 so the fragments sit side by
 * side on the shared baseline y of 40. A DataLog keeps such a list, and drawCanvas paints every
 * label moved by a common offset. Paints come from the map: blue or red for the unit's side, green
 * for item names, white for linking text, and one shared stroke paint.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Canvas;

import java.util.ArrayList;

//----------------------------------------------------------------------------------------------------
class DataLog{
	/**
	 * Labels in left-to-right order, as built by createLabelList; drawCanvas paints them in this
	 * order.
	 */
	ArrayList<DataLabel> labelList;
	int count;
	//--------------------------------------------------------------------------------
	void drawCanvas(float ofsX,float ofsY,Canvas canvas){
		for(DataLabel label : labelList){
			label.drawCanvas(ofsX,ofsY,canvas);
		}
	}
	//----------------------------------------------------------------------------------------------------
	static ArrayList<DataLabel> createLabelList(int eventType,DataUnit unit,MainView main_view){
		// Picks the word order: Japanese puts particles around the item name, while English puts a
		// verb phrase after the name.
		boolean isJapan=main_view.activity.isJapan;
		GameMap theMap=main_view.map;
		ArrayList<DataLabel> labelList=new ArrayList<DataLabel>();
		float baseX=30,baseY=40;
		float x=baseX;
		DataLabel label;
		label=new DataLabel();
		// The name is blue for the player's own units and red otherwise, so the side can be read
		// at a glance.
		if(unit.isMy){
			label.paint=theMap.logPaintBLUE;
		}else{
			label.paint=theMap.logPaintRED;
		}
		label.paintStroke=theMap.logPaintStroke;
		// For example, with a name 60 wide, the next fragment starts at 30+60+8=98.
		label.setTextVerticalY(unit.name,x,baseY);		labelList.add(label);x+=label.getTextWidth()+8;
		switch(eventType){
		// Written first, but the switch still matches cases 1 to 6 before falling back here.
		default:{		//アイテム使用（eventType-100 がアイテム番号）
			String key=main_view.item.getItemName(eventType-100);
			if(isJapan){
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY("が",x,baseY);		labelList.add(label);x+=label.getTextWidth()+8;
				label=new DataLabel();
				label.paint=theMap.logPaintGREEN;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY(key,x,baseY);		labelList.add(label);x+=label.getTextWidth()+8;
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				// This is the last fragment, so x is not advanced.
				label.setTextVerticalY("を使用！",x,baseY);		labelList.add(label);
			}else{
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY(" used a ",x,baseY);		labelList.add(label);x+=label.getTextWidth()+8;
				label=new DataLabel();
				label.paint=theMap.logPaintGREEN;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY(key,x,baseY);		labelList.add(label);
			}
			break;
		}
		//----------------------------------------------------------------------------------------------------
		case 1:			//拾得
		case 2:{		//回復薬
			if(isJapan){
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY("が",x,baseY);		labelList.add(label);x+=label.getTextWidth()+8;
				label=new DataLabel();
				label.paint=theMap.logPaintGREEN;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY("回復薬",x,baseY);		labelList.add(label);x+=label.getTextWidth()+8;
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				if(eventType==1){
					label.setTextVerticalY("を獲得！",x,baseY);		labelList.add(label);
				}else{
					label.setTextVerticalY("を使用！",x,baseY);		labelList.add(label);
				}
			}else{
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				if(eventType==1){
					label.setTextVerticalY(" found a ",x,baseY);		labelList.add(label);x+=label.getTextWidth()+8;
				}else{
					label.setTextVerticalY(" used a ",x,baseY);		labelList.add(label);x+=label.getTextWidth()+8;
				}
				label=new DataLabel();
				label.paint=theMap.logPaintGREEN;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY("Potion",x,baseY);		labelList.add(label);
			}
			break;
		}
		//----------------------------------------------------------------------------------------------------
		case 3:{		//魔法陣
			if(isJapan){
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY("が魔法陣で転移！",x,baseY);		labelList.add(label);
			}else{
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY(" teleported!",x,baseY);		labelList.add(label);
			}
			break;
		}
		case 4:{		//落とし穴
			if(isJapan){
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY("が落とし穴に嵌った！",x,baseY);		labelList.add(label);
			}else{
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY(" fell into a pitfall!",x,baseY);		labelList.add(label);
			}
			break;
		}
		case 5:{		//爆弾
			if(isJapan){
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY("が爆弾に接触！",x,baseY);		labelList.add(label);
			}else{
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY(" stepped on bomb!",x,baseY);		labelList.add(label);
			}
			break;
		}
		case 6:{		//復活
			if(isJapan){
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY("は復活した！",x,baseY);		labelList.add(label);
			}else{
				label=new DataLabel();
				label.paint=theMap.logPaintWHITE;
				label.paintStroke=theMap.logPaintStroke;
				label.setTextVerticalY(" revived!",x,baseY);		labelList.add(label);
			}
			break;
		}
		}
		// The list always holds at least the name label, so it is never empty.
		return(labelList);
	}
}
//----------------------------------------------------------------------------------------------------
