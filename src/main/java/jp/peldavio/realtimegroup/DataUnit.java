/*
 * A battle unit built on TETDataUnit that adds a current command, a queue of DataAction steps and
 * movement stepped once per call. setMoveTarget picks a spot beside another unit, and setMovePos
 * splits the distance into a fast first half and a slow second half and sets the facing.
 * upDateMove then advances baseX/baseY until the count runs out and snaps to the destination.
 */
package jp.peldavio.realtimegroup;

import android.graphics.Canvas;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETLabel;

class DataUnit extends TETDataUnit {
	// コマンド
	int nowCmdKind;
	int nowCmdTargetIdx;
	boolean nowCmdTopFlag;
	TETLabel cmdLabel;
	int cmdKindSave;
	// 行動
	boolean isAction;
	ArrayList<DataAction> actionList;
	// 回復アイテム
	int healUseNum;
	// 敵の思考カウント
	int cpuAiWaitCount;
	// district
	int cellIdx;
	// 移動
	private int moveCount;
	private int moveCountHalf;
	private float movePosX; 	// 移動先座標
	private float movePosY;
	private float movePowerX; 	// 1フレームの移動量
	private float movePowerY;
	private float movePowerX2;
	private float movePowerY2;
	private boolean moveStartWait;	// 敵は移動開始を1フレーム遅らせる
	DataUnit() {
		healUseNum = 3;
		actionList = new ArrayList<DataAction>();
		// Seven damage-label slots, matching the seven index/number pairs GameBattle sends and
		// reads for each unit.
		sendDmgLabelIdx = new int[7];
		sendDmgLabelNum = new int[7];
	}
	// ユニットの描画
	void drawUnit(boolean isFight, Canvas canvas) {
		float x = baseX;
		float y = baseY;
		drawChr(x, y, isFight, canvas);
		drawAura(x, y, isFight, canvas);
		drawChrPick(x, y, canvas);
		drawBarrier(x, y, canvas);
		drawShield(isPlayer() ? 3 : 1, x, y, canvas);
		drawTargetMark(x, y, canvas);
		drawGauge(x, y, canvas);
		drawInfoLabel(x, y, canvas);
		drawIcon(x, y, canvas);
		// コマンドのラベル 会話時は上にずらして表示
		float ty = talkCount > 0 ? y - 70 : y;
		cmdLabel.drawCanvas(x, ty, canvas);
	}
	// 対象ユニットの横に移動先をセット
	void setMoveTarget(int count, float adjustX, float adjustY, DataUnit enemyUnit, boolean blockUnitFixedFlag, boolean isHalf) {
		float x;
		float y;
		// Player movers stop 150 left of a player target or 250 right of an enemy target; enemy
		// movers stop 250 left of a player or 150 right of an enemy.
		if (isPlayer()) {
			x = (enemyUnit.isPlayer() ? enemyUnit.baseX - 150 : enemyUnit.baseX + 250);
		} else {
			x = (enemyUnit.isPlayer() ? enemyUnit.baseX - 250 : enemyUnit.baseX + 150);
		}
		y = enemyUnit.baseY;
		x += adjustX;
		y += adjustY;
		// 半分移動
		if (isHalf) {
			float distanceX = (x - baseX);
			float distanceY = (y - baseY);
			x -= distanceX / 2;
			y -= distanceY / 2;
			count = count / 2;
		}
		setMovePos(x, y, count, blockUnitFixedFlag);
	}
	void setMovePos(float x, float y, int count, boolean blockUnitFixedFlag) {
		movePosX = x;
		movePosY = y;
		float distanceX = (movePosX - baseX);	// 移動距離
		float distanceY = (movePosY - baseY);
		// A destination of exactly (0, 0) starts no move, and moveCount is left as it was.
		if (movePosX == 0 && movePosY == 0) return;
		// 前半は1.7倍、後半は0.3倍の速さで移動
		float powerX = (distanceX / count);
		float powerY = (distanceY / count);
		movePowerX = (powerX * 1.7f);
		movePowerY = (powerY * 1.7f);
		movePowerX2 = (powerX * 0.3f);
		movePowerY2 = (powerY * 0.3f);
		if (blockUnitFixedFlag == false) {
			// 縦方向の移動距離が横方向+20より長いときは縦向き
			if (20 + Math.abs(distanceX) < Math.abs(distanceY)) {
				direction = (distanceY > 0) ? 2 : 0;
			// それ以外は横向き
			} else {
				direction = (distanceX > 0) ? 1 : 3;
			}
		}
		if (isEnemy()) moveStartWait = true;
		moveCount = count;
		moveCountHalf = count / 2;
	}
	// 移動の更新
	void upDateMove() {
		if (moveCount > 0) {
			if (moveStartWait) {
				moveStartWait = false;
				return;
			}
			moveCount--;
			// 前半
			if (moveCount >= moveCountHalf) {
				baseX += movePowerX;
				baseY += movePowerY;
			// 後半
			} else {
				baseX += movePowerX2;
				baseY += movePowerY2;
			}
			// 移動終了時
			if (moveCount <= 0) {
				baseX = movePosX;
				baseY = movePosY;
				// 次の行動がないときは向きを戻す
				if (actionList.size() == 0) direction = isEnemy() ? 1 : 3;
			}
		}
	}
	@Override
	protected void doRelease() {
		super.doRelease();
	}
}
