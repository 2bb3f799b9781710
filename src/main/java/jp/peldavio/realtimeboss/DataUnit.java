/*
 * Extends the shared unit data with this battle's board cell, heal count, action queue and CPU
 * wait counter, and adds a two-phase slide animation. drawUnit paints the character and aura
 * first, and for a dead monster it stops there. setMoveTarget or setMovePos starts a ten-step
 * move. upDateMove advances that move by one step per call: large steps first, small steps after,
 * then a snap to the exact target.
 */
package jp.peldavio.realtimeboss;

import android.graphics.Canvas;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataUnit;

/*******************************************
* TFRealBossのユニットデータクラス
* TETDataUnitを拡張
*******************************************/
class DataUnit extends TETDataUnit{
	
	//セルマス上の立ち位置
	int cellIdx;
	
	//回復の使用数保存用
	int healUseNum = 3;
	
	/**************************************
	*連携用処理
	**************************************/
	//行動リスト データ配列
	ArrayList<DataAction> actionList = new ArrayList<DataAction>();
	boolean isAction;	//協力行動フラグ
	
	//全体化スキル用シーケンス
	int cmdKindSave;	//コマンドkindの階層などを記録しておく
	
	/**************************************
	*CPU制御用処理
	**************************************/
	int cpuAiWaitCount;	//CPU制御Count
	
	/**************************************
	*描画用処理
	**************************************/
	//位置移動
	private int moveCount;
	private float movePosX;
	private float movePosY;
	private float movePowerX;
	private float movePowerX2;
	private float movePowerY;
	private float movePowerY2;	
	
	//ワザ破壊ユニット処理
	int flameDmgCount;
	
	/*******************************************
	* メソッド：コンストラクタ
	* 
	* 全ての基本データを設定
	*******************************************/
	DataUnit() {
		
		//ダメージ表示設定
		sendDmgLabelIdx = new int[7];
		// Seven slots each for the damage label index and number. GameBattle sends and reads them
		// as pairs, and setUnitInfo ties slot j to unitData[j].
		sendDmgLabelNum = new int[7];
	}
	
	/*******************************************
	* メソッド：ユニット描画
	*******************************************/
	void drawUnit(boolean upDate, Canvas c){
		
		//キャラ描画
		float x = baseX;
		float y = baseY;
		drawChr(x, y, upDate, c);
		drawAura(x, y, upDate, c);
		
		//死んでいるモンスターは他を描画しない
		if(isMonster && isDeath()) return;
		
		drawBarrier(x, y, c);
		drawShield(isPlayer() ? 3 : 1, x, y, c);
		drawTargetMark(x, y, c);
		drawGauge(x, y, c);
		drawInfoLabel(x, y, c);
		drawIcon(x, y, c);
		
	}
	
	
	/*******************************************
	* メソッド：ユニットの目標位置設定
	*******************************************/
	void setMoveTarget(DataUnit enemy){
		
		float x = enemy.baseX;
		float y = enemy.baseY;
		if(isEnemy()){
			// Only x is offset and y is kept. An enemy mover stops 150 right of an enemy target,
			// or left of a player target: by 400 if the mover is the boss, 240 otherwise. A player
			// mover stops right of an enemy target, by 400 if the target is the boss and 240
			// otherwise, or 150 left of a player target.
			x += enemy.isEnemy() ? 150 : isBoss ? -400 : -240;
		}
		else{
			x += enemy.isEnemy() ? (enemy.isBoss ? 400 : 240) : -150;
		}
		setMovePos(x, y);
		
	}
	
	/*******************************************
	* メソッド：ユニットの移動位置設定
	* 
	* 前半は速く、後半は遅く移動する
	*******************************************/
	void setMovePos(float x, float y){
		movePosX = x;
		movePosY = y;
		float mx = movePosX - baseX;
		float my = movePosY - baseY;
		
		//目標位置が原点の場合は動かない
		if(movePosX == 0 && movePosY == 0) return;
		
		int count = 10;
		
		float px = mx / (float)count;
		float py = my / (float)count;

		// Five steps of 0.17 of the distance and then five of 0.03 add up to the whole distance.
		// For example, 100 px moves 17 per step to reach 85, then 3 per step to reach 100.
		movePowerX = px * 1.7f;
		movePowerY = py * 1.7f;
		movePowerX2 = px * 0.3f;
		movePowerY2 = py * 0.3f;

		//移動方向の設定
		if(Math.abs(mx) + 20 < Math.abs(my)){
			// The move counts as vertical only when |dy| exceeds |dx| by more than 20. Then
			// positive dy gives 2 and otherwise 0; in all other cases, positive dx gives 1 and
			// otherwise 3.
			direction = (my > 0) ? 2 : 0;
		}
		else{
			direction = (mx > 0) ? 1 : 3;
		}
		
		//move Start
		moveCount = count;
		
	}
	
	/*******************************************
	* メソッド：ユニットの移動
	*******************************************/
	void upDateMove(){
		if(moveCount > 0){
			moveCount--;
			if(moveCount >= 5){
				baseX += movePowerX;
				baseY += movePowerY;
			}
			else{
				baseX += movePowerX2;
				baseY += movePowerY2;
			}
			
			if(moveCount <= 0){
				baseX = movePosX;
				baseY = movePosY;
				// On arrival, enemies take 2 and other units take 3, the same values setMovePos
				// gives for positive y and for negative x.
				direction = (isEnemy()) ? 2 : 3;
			}
		}
	}
	
	@Override
	protected void doRelease() {
		super.doRelease();
	}
}
