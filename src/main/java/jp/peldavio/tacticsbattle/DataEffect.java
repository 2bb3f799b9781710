/*
 * Animates a bitmap sequence, one frame every drawCount draws. Each draw can also apply per-type
 * updates from typeArr. The effect can wait before it starts, hold its last frame for a time, and
 * chain a further effect through effInstance. isDrawEnd marks when it is finished.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;

//エフェクト表示
class DataEffect extends DataBitmap {

	int[] typeArr;
	int waitCountStart;
	int waitCountEnd;
	boolean isDrawEnd;
	private boolean isTypeUpDateEnd;

	//エフェクトの種類
	//1:描画ごとに拡大させる
	//2:描画カウントの前1/3は拡大、後1/3は縮小させる
	//3:エフェクトの移動量(movePowerX, Y)ずつ移動させる
	//4:指定カウントで次のエフェクトを設定する

	GameEffect effInstance;

	//1,2 拡大・縮小率
	float scale;
	//1枚の画像あたりの描画カウント
	int drawCount;
	//描画カウント
	private int count;
	//3 移動量
	float movePowerX;
	float movePowerY;
	//4 設定するエフェクトの種類, 表示位置, 挿入の有無, ループ
	int nextEffKind;
	int nextEffX;
	int nextEffY;
	boolean nextEffInsert;
	int nextEffLoop;
	//4 次のエフェクトを起動するカウント値
	int nextEffCount;

	void initDrawCanvas(Bitmap[] arr, int x, int y, int w, int h) {
		super.setBitmap(arr);
		super.setPos(x, y);
		super.setSize(w, h);
	}

	@Override
	void drawCanvas(Canvas canvas) {
		// While waiting to start, nothing is drawn and count does not advance.
		if (waitCountStart > 0) {
			--waitCountStart;
			return;
		}

		//描画
		super.drawCanvas(canvas);

		//エフェクトの種類別処理(アニメーション)(エフェクトの大きさ， 移動量の変更等)
		if (typeArr != null && !isTypeUpDateEnd) updateType();

		//エフェクト終了時間
		if (++count >= drawCount * (bmpIdx + 1)) {
			if (bmpIdx + 1 < arrBmp.length) ++bmpIdx;
			else {
				//最後まで表示
				if (waitCountEnd > 0) {
					//設定した時間最後の画像を表示
					--waitCountEnd;
					// Type updates stop while the last frame is held. count still rises on each
					// draw.
					isTypeUpDateEnd = true;
					return;
				}
				isDrawEnd = true;
			}
		}
	}

	/**
	 * count is read before it is incremented, so the first update sees 0.
	 */
	private void updateType() {
		for(int type: typeArr) {
			switch (type) {
				case 1:
					//エフェクトを拡大
					super.changeScaleSize(1 + scale, 1 + scale);
					break;
				case 2:
					//前1/3で拡大、後1/3で縮小
					if (count < drawCount / 3) {
						super.changeScaleSize(1 + scale, 1 + scale);
					} else if (count >= (drawCount / 3) * 2) {
						super.changeScaleSize(1 - scale, 1 - scale);
					}
					break;
				case 3:
					//エフェクトの移動量をもとに移動
					super.movePos(movePowerX, movePowerY);
					break;
				case 4:
					//エフェクトにより次のエフェクトを表示
					if (count != nextEffCount) break;
					effInstance.setEffectNext(nextEffKind, nextEffX, nextEffY, nextEffInsert, nextEffLoop);
					break;
			}
		}
	}
}
