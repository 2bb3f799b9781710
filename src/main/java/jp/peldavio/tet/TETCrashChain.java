/*
 * Tracks each unit's chain during a move and hands finished chain trails to TETDataEff for
 * drawing. The constructor casts the context to TETActivityBase and gives every unit empty point
 * and friend lists. For each update, moveUpDateStart clears the per-update flags, hitUnit records
 * collisions, and moveUpDateEnd adds trail points. When a chain reaches a living enemy of another
 * kind, moveUpDateEnd queues a fading path effect for the player's own units and resets the chain.
 * drawCanvas draws the queued effects and drops each one once its isDrawEnd is set.
 */
package jp.peldavio.tet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

/** chainの座標管理と、線描画をTETDataEffに丸投げするクラス **/
public class TETCrashChain {
	private ArrayList<TETDataEff> drawList = new ArrayList<TETDataEff>();

	public TETCrashChain(Context context) {
		//全て初期化しとく
		for(TETDataUnit unit:((TETActivityBase)context).tetUnitData ){
			unit.chainPointArr = new ArrayList<PointF>();
			unit.chainFriendArr = new ArrayList<TETDataUnit>();
		}
	}


	//とりあえずDrawだけに目をつけよう。
	public void drawCanvas(Canvas _cns) {
		for(int i = 0 ; i < drawList.size() ; i++){
			TETDataEff d = drawList.get(i);
			d.drawCanvas(_cns);
			
			//描画終了したものは削除
			if( d.isDrawEnd ) {
				drawList.remove(i);
				// Steps back after removing an entry so the element that moved into slot i is not
				// skipped.
				i--;
			}
		}
	}



	
	/**-----------------------------------------Move中called-----------------------------------------*/
	/** moveUpDate毎頭で呼び出す */
	public void moveUpDateStart(TETDataUnit dUnit){
	//リセットとか必要なもの
		dUnit.chainHitEnemy = null;
		dUnit.chainPointAddFlag = false;
	}
	
	/** moveUpDate毎尾に呼び出す */
	public void moveUpDateEnd(TETDataUnit dUnit, boolean isTouched){
		if( dUnit.chainPointAddFlag){
			// The trail point is recorded at most once per update, at the unit's center, whatever
			// the number of hits that set the flag.
			addPoint(dUnit, dUnit.getBaseCenterX(), dUnit.getBaseCenterY());
		}
		
		// Reaching a living enemy ends the chain: its center becomes the last point, the trail is
		// drawn, and the state resets. A touch that reaches no enemy only resets.
		if( dUnit.chainHitEnemy != null){
			//chain発動
			addPoint(dUnit, dUnit.chainHitEnemy.getBaseCenterX(),dUnit.chainHitEnemy.getBaseCenterY());
			//draw 座標は、setEffectPathでだんどりする
			doDraw(dUnit);
			
			//初期化
			reset(dUnit);
		}else if(isTouched){
			//敵に当たらずに終わったのでchainは終わり
			reset(dUnit);
		}
	}
	
	
	
	
	/** 点追加フラグを立てる */
	public void addPointFlagSet(TETDataUnit dUnit){
		//0以下なら何もしない(0は、一回も点追加していないので)
		if(dUnit.chainNum <= 0 )return;
		
		dUnit.chainPointAddFlag = true;
	}
	private void addPoint(TETDataUnit dUnit,float x,float y){
		dUnit.chainPointArr.add(new PointF(x,y));
	}
	
	private void reset(TETDataUnit dUnit) {
		dUnit.chainPointArr.clear();
		dUnit.chainFriendArr.clear();
		dUnit.chainNum = 0;
	}

	/**
	 * unit同士が衝突している場合に呼びだす
	 */
	public void hitUnit(TETDataUnit dFix ,TETDataUnit dCol) {
		if( dFix.isMonster )return;
		//有効な衝突なら
		if(dFix.chainNum > 0 ) dFix.chainPointAddFlag = true;
		
		//衝突リストチェック(一度しか衝突ないぜ)
		for(int i = 0; i < dFix.chainFriendArr.size() ; i++){
			// Each partner is compared by idx, so a same-kind unit is counted at most once per
			// chain.
			if( dFix.chainFriendArr.get(i).idx == dCol.idx){
				//もう相手がリストに登録がある→処理しない
				return;
			}
		}
		
		//ここからリストに新たに追加 or chain置き換え でchainカウント
		if( dFix.kind == dCol.kind){
			//同属性の場合 即追加
			dFix.chainPointAddFlag = true;
			dFix.chainFriendArr.add(dCol);
			dFix.chainNum++;
		}else if(dFix.chainNum > 0){
			//異属性に重なりchain中
			if( dCol.isDeathMotionEnd() ){
				//完全に死んだ場合
				dFix.chainPointAddFlag = true;
			}else{
				//追加はせずに、unitだけ保持。
				dFix.chainHitEnemy = dCol;
			}
		}
	}
	
	
	/**
	 * chainの軌跡を描画する(自分のunitのみ)
	 */
	private void doDraw(TETDataUnit dUnit){
		if( !dUnit.isMy )return;
		
		// Hands over a copy of the points, because reset clears the unit's list right after this
		// call.
		setEffectPath(30,new ArrayList<PointF>(dUnit.chainPointArr),40, Color.WHITE );
		
	}
	
	
	
	/** 線描画 */
	private void setEffectPath(int _wait,ArrayList<PointF> _fArr, int _strokeWidth, int _color){
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(_strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(_color);

		// The effect holds the copied points as a path stroked by the given paint. It is drawn
		// with the given wait count and a fading alpha.
		TETDataEff _dEffB = new TETDataEff(82);
		_dEffB.path = new Path();
		_dEffB.pathPointArr = _fArr;
		_dEffB.paintDefault = paint;
		_dEffB.pathPointChangeInterval = 1;
		_dEffB.drawCount = _wait;
		_dEffB.setAlphaChange(_wait,10 * 7,5);
		drawList.add(_dEffB);
	}

	
}
