/*
 * Text label that slides into place over its first ten draws and marks itself for deletion after
 * sixty-one draws.
 */
package jp.peldavio.crashmulti;

import android.graphics.Canvas;

//ダメージラベル
class DataDmgLabel extends DataLabel {
	static final int DMG = 0;
	static final int HEAL = 1;
	static final int HIT = 2;
	static final int MISS = 3;
	static final int REVIVE = 4;
	static final int POISON = 5;
	static final int CHAIN = 6;
	private static final int MAX_DRAW_COUNT = 60;

	int kind;
	DataUnit target;//対象を記憶
	int drawCount;//描写数
	boolean isDelete;//trueの場合削除待ち

	//座標描写(x,yは呼び出し元の座標)
	@Override
	void draw(float x, float y, Canvas canvas){
		// For example, drawCount 0 draws 100 units higher and 9 draws 10 higher. From 10 on, the
		// text is drawn at the given y.
		if(drawCount < 10)	y -= (100 - (drawCount * 10));
		super.draw(x, y, canvas);
		drawCount++;
		if(drawCount > MAX_DRAW_COUNT){
			drawCount = 0;
			isDelete = true;
		}
	}
}
