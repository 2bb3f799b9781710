/*
 * Draws a filled square inset by 3 pixels inside one grid cell, hidden until isHidden is cleared.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

//移動可能コマ・攻撃可能コマ表示用
class DataCellRect {
	Paint paint;
	boolean isHidden;
	int cellX;
	int cellY;

	private int cellSize;
	private int cellPadding;
	private Rect rect;

	DataCellRect(int cellSize, Paint paint) {
		this.cellSize = cellSize;
		this.paint = paint;
		isHidden = true;
		cellPadding = 3;

		rect = new Rect();
		// For a cellSize of 60, the square is 54 by 54.
		int tmp = cellSize - cellPadding * 2;
		rect.set(0, 0, tmp, tmp);
	}

	void drawCanvas(Canvas canvas) {
		if (isHidden) return;
		canvas.drawRect(rect, paint);
	}

	void setCellPos(int x, int y) {
		cellX = x;
		cellY = y;
		// For cell (2,1) with size 60, the square's top-left lands at (123, 63).
		rect.offsetTo(cellPadding + x * cellSize, cellPadding + y * cellSize);
	}
}
