/*
 * Holds a map gimmick: it draws its animated image and label, limits how often each unit can
 * trigger it, and tests whether units fall inside its attack area. drawCanvas also acts as the
 * clock, counting down the eight cooldown slots that isGmkEvent sets. A setupPanelAtkRect method
 * must run before the matching isPanelAtk check, which returns false while the area is unset.
 */
package jp.peldavio.actionmulti;

import android.graphics.Canvas;
import android.graphics.RectF;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETLabel;

/**
 * @brief ギミックデータ
 *
 */
class DataGmk extends DataUnit {

	/** ギミック画像 */
	TETBitmap bmpDataGmk = new TETBitmap();

	/** ギミック表示ラベル */
	TETLabel labelGmk;

	/** マップ上の横の枠 */
	int col;

	/** マップ上の縦の枠 */
	int row;

	/** 種類 */
	int type;

	// パネルでのアクションイベント有効無効
	private int[] eventIntervalArr = new int[8];

	// パネルでの攻撃判定
	private RectF panelAtkRect;

	/**
	 * キャンバスに描画
	 */
	void drawCanvas(boolean isAni, Canvas canvas) {
		// Deleted gimmicks neither draw nor count down their cooldowns.
		if (isDelete) return;
		if (isAni) {
			bmpDataGmk.setNextBmpIdx();
		}
		bmpDataGmk.drawCanvas(baseX, baseY, canvas);
		if (labelGmk != null) {
			labelGmk.drawCanvas(baseX, baseY, canvas);
		}
		// Each draw call lowers each positive slot by one, so a cooldown of 10 lasts 10 draws.
		for (int i = 0; i < eventIntervalArr.length; i++) {
			if (eventIntervalArr[i] > 0) eventIntervalArr[i]--;
		}
	}

	/**
	 * 表示サイズの設定
	 */
	void setDrawSize(float imgWidth, float imgHeight) {
		// Centres the image in the baseSize square: baseSize 100 and width 60 give an offset of
		// 20.
		float baseDif = (baseSize - imgWidth) / 2;
		float baseDifY = (baseSize - imgHeight) / 2;
		bmpDataGmk.setPos(baseDif, baseDifY);
		bmpDataGmk.setSize(imgWidth, imgHeight);
	}
	void changeDrawSize(float imgWidth, float imgHeight) {
		float baseDif = (baseSize - imgWidth) / 2;
		float baseDifY = (baseSize - imgHeight) / 2;
		bmpDataGmk.setPos(baseDif, baseDifY);
		bmpDataGmk.setSize(imgWidth, imgHeight);
	}

	/**
	 * ギミックのイベント判定
	 */
	boolean isGmkEvent(DataUnit unit) {
		// 有効フレームの場合は勝つ デリートではない場合は勝つ
		if (!unit.isWarp && eventIntervalArr[unit.idx] <= 0 && !isDelete) {
			// unit.idx picks one of eight slots, so it must lie in 0..7; warping units never
			// trigger.
			eventIntervalArr[unit.idx] = 10;
			return true;
		}
		return false;
	}

	/**
	 * 全てのパネルでのアクションイベントの有効化 無効化
	 */
	void setEventIntervalAll(int interval) {
		for (int i = 0; i < eventIntervalArr.length; i++) {
			eventIntervalArr[i] = interval;
		}
	}

	/**
	 * ギミック用パネルの攻撃判定を作成
	 */
	void setupPanelAtkRectBomb() {
		// A positive margin grows the unit-sized hit square on every side: size 100 at (0,0)
		// becomes -180..280, while the lasers' -15 shrinks it to 15..85.
		panelAtkRect = createAtkRect(180);
	}
	void setupPanelAtkRectLaserV() {
		RectF rect = createAtkRect(-15);
		// Stretches the shrunk square 1050 up and down into a vertical beam, fixed at the
		// gimmick's position when this runs.
		rect.top -= 1050;
		rect.bottom += 1050;
		panelAtkRect = rect;
	}
	void setupPanelAtkRectLaserH() {
		RectF rect = createAtkRect(-15);
		rect.left -= 1050;
		rect.right += 1050;
		panelAtkRect = rect;
	}
	void setupPanelAtkRectLaserJ() {
		panelAtkRect = createAtkRect(-15);
	}
	void setupPanelAtkRectLaserC() {
		panelAtkRect = createAtkRect(-15);
	}

	/**
	 * 指定したギミックから判定作成処理
	 */
	private RectF createAtkRect(int mgn) {
		RectF rect = hitRect();
		rect.left -= mgn;
		rect.top -= mgn;
		rect.right += mgn;
		rect.bottom += mgn;
		return rect;
	}

	/**
	 *  パネル攻撃判定チェック
	 */
	boolean isPanelAtkBomb(DataUnit unit) {
		return (panelAtkRect != null && RectF.intersects(panelAtkRect, unit.hitRect()));
	}
	boolean isPanelAtkLaserV(DataUnit unit) {
		return (panelAtkRect != null && RectF.intersects(panelAtkRect, unit.hitRect()));
	}
	boolean isPanelAtkLaserH(DataUnit unit) {
		return (panelAtkRect != null && RectF.intersects(panelAtkRect, unit.hitRect()));
	}
	boolean isPanelAtkLaserJ(DataUnit unit) {
		if (panelAtkRect == null) return false;
		// Copies leave the stored area unchanged while building a vertical and a horizontal beam,
		// so a unit anywhere on the cross is hit.
		RectF rectV = new RectF(panelAtkRect);
		rectV.top -= 1050;
		rectV.bottom += 1050;
		RectF rectH = new RectF(panelAtkRect);
		rectH.left -= 1050;
		rectH.right += 1050;
		return (RectF.intersects(rectV, unit.hitRect()) || RectF.intersects(rectH, unit.hitRect()));
	}
	boolean isPanelAtkLaserC(DataUnit unit) {
		if (panelAtkRect == null) return false;
		float unitCen = unit.getBaseCenterX();
		float sklCen = getBaseCenterX();
		float cenDif = unitCen - sklCen;
		// Units whose centres lie more than 830 apart horizontally are out of range.
		if (Math.abs(cenDif) > 830) return false;
		RectF rectUp = new RectF(panelAtkRect);
		// Moves the area's corner to the unit's horizontal offset and the same distance up or
		// down, tracing both diagonals; a cenDif of 200 gives tops at baseY-200 and baseY+200.
		rectUp.offsetTo(baseX + cenDif, baseY - cenDif);
		RectF rectDown = new RectF(panelAtkRect);
		rectDown.offsetTo(baseX + cenDif, baseY + cenDif);
		return (RectF.intersects(rectUp, unit.hitRect()) || RectF.intersects(rectDown, unit.hitRect()));
	}

}
