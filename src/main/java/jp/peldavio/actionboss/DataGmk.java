/*
 * A stage gimmick: a DataUnit that draws its own bitmap and optional label, fires events on units
 * that touch it, and builds attack areas for panel attacks. Each drawCanvas advances the animation
 * when asked and counts down per-unit event cooldowns. isGmkEvent sets a unit's cooldown to 10
 * after firing. A setupPanelAtkRect method stores one attack rectangle derived from the hit rect,
 * and the matching isPanelAtk test checks a unit's hit rect against it. A test returns false until
 * some setup method has run.
 */
package jp.peldavio.actionboss;

import android.graphics.Canvas;
import android.graphics.RectF;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETLabel;

class DataGmk extends DataUnit {
	/**=============================================================*
	 * Bmp
	 *=============================================================*/
	TETBitmap bmpDataGmk = new TETBitmap();

	/**=============================================================*
	 * GMK Data
	 *=============================================================*/
	/** row, col, gmk.kind*/
	int row,col,type;

	/**=============================================================*
	 * 変数(private)
	 *=============================================================*/
	/** gmkEvent interval */
	private int[] eventIntervalArr = new int[7];

	/**=============================================================
	 * label
	 *=============================================================*/
	TETLabel labelGmk;

	/**=========================================================
	 * 描画
	 *=========================================================*/
	void drawCanvas(boolean isUpDate,Canvas gmkCanvas){
		// A deleted gimmick draws nothing and its cooldowns stop counting down.
		if(isDelete)return;

		// Bitmap描画
		if(isUpDate){
			bmpDataGmk.setNextBmpIdx();
		}
		bmpDataGmk.drawCanvas(baseX, baseY, gmkCanvas);

		// label描画
		if(labelGmk != null){
			labelGmk.drawCanvas(baseX, baseY, gmkCanvas);
		}

		// イベントインターバルカウント
		for(int idx = 0; idx < eventIntervalArr.length; idx++){
			if(eventIntervalArr[idx] > 0){
				eventIntervalArr[idx]--;
			}
		}
	}

	/**=========================================================
	 * 各種初期設定
	 *=========================================================*/
	/** 描画サイズ設定 */
	void setDrawSize(float c,float r){
		// Centers the bitmap inside the baseSize cell: with baseSize 120 and c 80, left is 20.
		float left = (baseSize - c) / 2;
		float top = (baseSize - r) / 2;
		bmpDataGmk.setPos(left, top);
		bmpDataGmk.setSize(c, r);
	}

	void changeDrawSize(float c,float r){
		float left = (baseSize - c) / 2;
		float top = (baseSize - r) / 2;
		bmpDataGmk.setPos(left, top);
		bmpDataGmk.setSize(c, r);
	}

	/**========================================================*
	 * イベント処理
	 *=========================================================*/
	/** Gmkイベント */
	boolean isGmkEvent(DataUnit target){
		// Fires only if the unit is not warping, its own cooldown has expired and the gimmick is
		// not deleted. The same unit then waits 10 draw calls, while other units keep their own
		// slots.
		if(!target.isWarp
				&& eventIntervalArr[target.idx] <= 0
				&& !isDelete){
			eventIntervalArr[target.idx] = 10;
			return true;
		}else{
			return false;
		}
	}

	/** 全体イベントインターバル設定 */
	void setEventIntervalAll(int count){
		for(int i = 0; i < eventIntervalArr.length;i++){
			eventIntervalArr[i] = count;
		}
	}

	/**========================================================*
	 * マクロイベント処理
	 *=========================================================*/
	/** マクロイベントRectクラス */
	private RectF panelAtkRect;

	/** bomb */
	void setupPanelAtkRectBomb(){
		// The bomb area is the hit rect grown by 180 on every side.
		panelAtkRect = createAtkRect(180);
	}

	/** laserV */
	void setupPanelAtkRectLaserV(){
		int height = 1050;
		// The laser core is the hit rect shrunk by 15 on each side, then stretched 1050 both ways
		// along one axis.
		RectF atkRect = createAtkRect(-15);
		atkRect.top -= height;
		atkRect.bottom += height;
		panelAtkRect = atkRect;
	}

	/** laserH */
	void setupPanelAtkRectLaserH(){
		int width = 1050;
		RectF atkRect = createAtkRect(-15);
		atkRect.left -= width;
		atkRect.right += width;
		panelAtkRect = atkRect;
	}

	/** laserJ */
	void setupPanelAtkRectLaserJ(){
		// J and C store only the shrunk core; their test methods extend it at check time.
		panelAtkRect = createAtkRect(-15);
	}

	/** laserC */
	void setupPanelAtkRectLaserC(){
		panelAtkRect = createAtkRect(-15);
	}

	/** メイン処理 */
	private RectF createAtkRect(int length){
		// hitRect builds a new RectF on each call, so widening it here leaves the unit's own rect
		// untouched.
		RectF rect = hitRect();
		rect.left -= length;
		rect.top -= length;
		rect.right += length;
		rect.bottom += length;
		return rect;
	}

	/** bomb */
	boolean isPanelAtkBomb(DataUnit me){
		return panelAtkRect != null
				&& RectF.intersects(panelAtkRect, me.hitRect());
	}

	/** laserV */
	boolean isPanelAtkLaserV(DataUnit me){
		return panelAtkRect != null
				&& RectF.intersects(panelAtkRect, me.hitRect());
	}

	/** laserH */
	boolean isPanelAtkLaserH(DataUnit me){
		return panelAtkRect != null
				&& RectF.intersects(panelAtkRect, me.hitRect());
	}

	/** laserJ */
	boolean isPanelAtkLaserJ(DataUnit me){
		if(panelAtkRect == null)return false;

		// A cross shape: the core is stretched 1050 vertically in one copy and horizontally in
		// another, and either one counts as a hit.
		int height = 1050;
		// LaseV側
		RectF vRect = new RectF(panelAtkRect);
		vRect.top -= height;
		vRect.bottom += height;
		// LaseH側
		RectF hRect = new RectF(panelAtkRect);
		hRect.left -= height;
		hRect.right += height;
		// 一致処理
		boolean isHit = RectF.intersects(vRect, me.hitRect())
				|| RectF.intersects(hRect, me.hitRect());
		return isHit;
	}

	/** laserC */
	boolean isPanelAtkLaserC(DataUnit me){
		if(panelAtkRect == null)return false;

		// 判定範囲
		int height = 830;
		// 45度方向に直線を移動させるため移動後の座標を求める
		float gap = me.getBaseCenterX() - getBaseCenterX();
		if(Math.abs(gap) > height){
			return false;
		}

		// Rect作成
		RectF fRect = new RectF(panelAtkRect);
		// offsetTo moves the core's top-left to the diagonal point above and below at the unit's
		// column: a gap of 100 gives (baseX+100, baseY-100) and (baseX+100, baseY+100).
		fRect.offsetTo(baseX + gap, baseY - gap);
		RectF bRect = new RectF(panelAtkRect);
		bRect.offsetTo(baseX + gap, baseY + gap);

		// 一致処理
		boolean isHit = RectF.intersects(fRect, me.hitRect())
				|| RectF.intersects(bRect, me.hitRect());
		return isHit;
	}

}
