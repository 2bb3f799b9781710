/*
 * Runs a two-unit grid battle map. It parses map JSON into cell flags, gimmicks and start cells,
 * and builds attack, cannon and move highlight cells for each unit. Player taps and flicks and the
 * automatic AI both funnel into setAction, which plays sounds and effects, moves units and applies
 * damage. upDate drives the AI and triggers a gimmick's effect once a move completes. drawCanvas
 * paints highlights, gimmicks, units, darkness overlays and log lines. The expected order is
 * setMapData, loadBitmap and initDraw before drawing, because isInitDraw stays false until
 * initDraw completes and drawCanvas does nothing until then.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Random;

import jp.peldavio.common.Util;

import org.json.JSONArray;
import org.json.JSONObject;

//---------- マップ関連
class GameMap {

	final private static int ANIMATION_SPD = 7;			//アニメーション速さ
	/**
	 * Pixel size of one square, set by setMapData as 1440 divided by the column count; touch
	 * coordinates are divided by it to get cell indices.
	 */
	int cellSize;
	private float mapWidth;
	private float mapHeight;
	/**
	 * The same array the parent view holds, so unit state changed here is seen by the parent and
	 * the other way round.
	 */
	private DataUnit[] unitData;
	/**
	 * Per-cell floor flags indexed [y][x], filled row by row from the map's "move" array; a value
	 * of 2 makes a cell unusable as a move or warp target.
	 */
	private int[][] moveFlag;
	/**
	 * Gimmicks with duplicate positions dropped; each element's idx equals its array position, so
	 * gimmickData[idx] and the cannon action number (10 + idx) both resolve back to it.
	 */
	private DataGimmick[] gimmickData;
	private int row;
	private int column;
	private Rect darkRect;
	private Paint dark1Paint = null;
	private RadialGradient dark1Gradient;
	private Paint dark2Paint = null;
	private RadialGradient dark2Gradient;
	private ImageView imgViewBack;
	private boolean isInitDraw;
	/**
	 * Frame counter; every ANIMATION_SPD draws it wraps and marks that frame as an animation step.
	 */
	private int animationCount;
	/**
	 * Counts animation steps to blink the warp paint: alpha drops to 170 on step 2 and returns to
	 * 255 on step 4, then the count restarts.
	 */
	private int paintWarpControlCount;
	private Paint paintWarp;
    private Paint flashPaint;
    /**
     * Remaining frames of the white flash; each frame draws it and lowers flashPaint alpha by 20.
     */
    private int flashCount;
	private Bitmap[] bmpBomb;
	private Bitmap[] bmpFall;
	private Bitmap[] bmpWarp;
	private Bitmap[] bmpBox;
	private Bitmap[] bmpCannon;
	/**
	 * On-screen log entries; each counts down one per drawn frame and is removed at zero.
	 */
	private ArrayList<DataLog> logList;
	private MainView parent;
	ImageView imgViewItemBack;
	Paint logPaintWHITE;
	Paint logPaintRED;
	Paint logPaintBLUE;
	Paint logPaintGREEN;
	Paint logPaintStroke;
	String urlMapImage;

	//---------- コンストラクタ
	GameMap(MainView parent) {
		// The constructor only wires references and creates the background views; map data,
		// bitmaps and paints come later through setMapData, loadBitmap and initDraw.
		this.parent = parent;
		unitData = parent.unitData;
		initImageViewBack();
	}
	
	//---------- 更新
	void upDate() {
		// For each unit, an automatic unit may start an action first, then its movement advances;
		// a gimmick recorded by checkHitGimmick fires only on the tick where upDateMove returns
		// true.
		for (DataUnit ud : unitData) {
			if (ud.isCPU || ud.isAuto) cpuAI(ud);
			if (ud.upDateMove() && ud.hitGimmick != null) {
				doHitGimmick(ud, ud.hitGimmick);
			}
		}

	}

	//---------- CPU AI
	private void cpuAI(DataUnit ud) {
		// AI flow in priority order: skill if the skill gauge is full and the opponent is lined
		// up; heal; attack if adjacent; cannon shot if the opponent is in range; otherwise move.
		if (parent.isEndBattle) return;
		if (ud.isDeath) return;
		if (ud.isMy) {
			// Auto item use for the own unit runs even before the action gauge is full; the
			// post-increment means it fires on the 102nd call, since the old value must exceed
			// 100, then restarts.
			if (ud.isAutoItem && ud.AIItemCount++ > 100) {
				ud.AIItemCount = 0;
				parent.item.cpuAICheckDoItem(ud);
			}
		}
		if (!ud.isActMax() || ud.stStop == 1) return;
		// Throttles decisions: with the gauge full, the unit waits 20 calls and acts on the 21st,
		// when the old value reaches 20.
		if (ud.AICount++ < 20) return;
		ud.AICount = 0;
		// The CPU opponent always uses mode 4; only the own unit follows the player's chosen
		// parent.autoType. Mode 1 skips healing here and always approaches in cpuAIDoMove.
		int autoType = ud.isMy ? parent.autoType : 4;
		if (ud.isSklMax() && cpuAICheckDoSkl(ud)) return;
		if (autoType != 1) {
			//HP回復
			if (ud.healNum > 0 && ud.hp < ud.maxHp) {
				ud.resetAct();
				ud.healNum--;
				// The heal amount is a 0.4 share taken through getDamage, and setDamageHeal forces
				// the sign positive.
				int damage = ud.getDamage(0.4f);
				setDamageHeal(ud, damage);
				return;
			}
		}
		// Highlight cells must be rebuilt from the current positions before the attack check and
		// the cannon and move lists below read them.
		createActionRect(ud);
		if (!ud.cellRectAtk.isHidden) {
			doAtk(ud);
			return;
		}
		if (cpuAICheckDoCannon(ud)) return;
		cpuAIDoMove(ud);
	}

	//スキル発動判定
	private boolean cpuAICheckDoSkl(DataUnit ud) {
		// The opponent must share a row or column and be at most 4 cells away. For example (2,3)
		// against (2,6) gives diffX 0 and diffY 3, so the unit faces down (2) and fires; (2,3)
		// against (3,6) does not qualify.
		DataUnit opUnit = parent.getOpponentUnit(ud);
		int diffX = Math.abs(ud.cellX - opUnit.cellX);
		int diffY = Math.abs(ud.cellY - opUnit.cellY);
		boolean isDoSkl = false;
		//向き: 0=上 1=右 2=下 3=左
		if (diffX == 0 && diffY <= 4) {
			if (ud.cellY < opUnit.cellY) ud.direction = 2;
			else ud.direction = 0;
			isDoSkl = true;
		} else
		if (diffY == 0 && diffX <= 4) {
			if (ud.cellX < opUnit.cellX) ud.direction = 1;
			else ud.direction = 3;
			isDoSkl = true;
		}
		if (isDoSkl) {
			// Both gauges are emptied before action 2 runs, so the skill cannot repeat until they
			// refill.
			ud.resetAct();
			ud.resetSkl();
			setAction(ud, 2, 0, 0);
			if (ud.isMy) ud.setInfoAtk(2);
		}
		return isDoSkl;
	}
	
	//CPUの大砲攻撃判定
	private boolean cpuAICheckDoCannon(DataUnit ud) {
		DataUnit opUnit = parent.getOpponentUnit(ud);
		// Only visible cannon cells count; they are all hidden unless the unit is riding a cannon,
		// so this returns false for a unit that is not on one.
		for (DataCellRect dcr : ud.cellRectCannon) {
			if (dcr.isHidden) continue;
			if (dcr.cellX == opUnit.cellX && dcr.cellY == opUnit.cellY) {
				doCannon(ud, dcr.cellX, dcr.cellY);
				return true;
			}
		}
		return false;
	}

	//CPUの移動判定
	private void cpuAIDoMove(DataUnit ud) {
		//行動できるゲージがＭＡＸの場合のみ
		Random rand = new Random();
		// The list holds 12 cells in the fixed index order set by createMoveRect: 0-3 one step up,
		// right, down, left; 4-7 two steps in the same order; 8-11 diagonals.
		ArrayList<DataCellRect> moveList = ud.cellRectMove;
		//近くの大砲・ボックスへ移動
		for (int i = 0; i < moveList.size(); i++) {
			DataCellRect dcr1 = moveList.get(i);
			if (dcr1.isHidden) continue;
			for (DataGimmick dg : gimmickData) {
				switch (dg.type) {
				case 6:
					//大砲が近くにあったら1/2の確率で乗る。
					if (dg.cellX == dcr1.cellX &&
							dg.cellY == dcr1.cellY &&
							rand.nextInt(2) == 0) {
						//大砲があるマスまで移動
						doMove(ud, dcr1.cellX, dcr1.cellY);
						return;
					}
					break;
				case 5:
					//ボックスを壊す。
					if (dg.isEnd) break;
					if (dg.cellX == dcr1.cellX &&
							dg.cellY == dcr1.cellY) {
						//ボックスがあるマスまで移動
						doMove(ud, dcr1.cellX, dcr1.cellY);
						return;
					}
					break;
				}
			}
		}
		int autoType;
		if (ud.isMy) autoType = parent.autoType;
		else autoType = 4;
		// Chance to approach the opponent: always in mode 1, 1/2 in mode 2 (nextInt(2) != 0), and
		// 3/4 otherwise, including the CPU's mode 4.
		if (autoType == 1
			|| rand.nextInt(autoType == 2 ? 2 : 4) != 0) {
			//相手との距離で移動
			DataUnit opUnit = parent.getOpponentUnit(ud);
			int diffX = Math.abs(ud.cellX - opUnit.cellX);
			int diffY = Math.abs(ud.cellY - opUnit.cellY);
			DataCellRect dcr1 = null;
			boolean isCellPos = false;
			// Vertical distance is closed first, trying the two-step cell and then the one-step
			// cell. For example, opponent 4 rows below tries index 6 and then 2. If both are
			// hidden, the horizontal check still runs.
			if (diffY >= 2) {
				if (ud.cellY < opUnit.cellY) {
					dcr1 = moveList.get(6);
					isCellPos = !dcr1.isHidden;
					if (!isCellPos) {
						dcr1 = moveList.get(2);
						if (!dcr1.isHidden) isCellPos = true;
					}
				} else {
					dcr1 = moveList.get(4);
					isCellPos = !dcr1.isHidden;
					if (!isCellPos) {
						dcr1 = moveList.get(0);
						if (!dcr1.isHidden) isCellPos = true;
					}
				}
			}
			if (!isCellPos && diffX >= 2) {
				if (ud.cellX < opUnit.cellX) {
					dcr1 = moveList.get(5);
					if (!dcr1.isHidden) isCellPos = true;
					if (!isCellPos) {
						dcr1 = moveList.get(1);
						if (!dcr1.isHidden) isCellPos = true;
					}
				} else {
					dcr1 = moveList.get(7);
					if (!dcr1.isHidden) isCellPos = true;
					if (!isCellPos) {
						dcr1 = moveList.get(3);
						if (!dcr1.isHidden) isCellPos = true;
					}
				}
			}
			if (isCellPos) {
				doMove(ud, dcr1.cellX, dcr1.cellY);
				return;
			}
		}
		//ランダムで移動
		for (int i = 0; i < 5; i++) {
			DataCellRect dcr1 = moveList.get(rand.nextInt(moveList.size()));
			if (dcr1.isHidden) continue;
			doMove(ud, dcr1.cellX, dcr1.cellY);
			return;
		}
	}

	//---------- Canvas描画
	void drawCanvas(Canvas cv) {
		// Nothing is drawn until initDraw has created the paints, gimmick drawables and highlight
		// cells.
		if (!isInitDraw) return;
		DataUnit my = parent.my;
		if (flashCount > 0) {
			// With setFlash values the frames draw at alpha 60, 40 and 20, ending at 0 after 3
			// frames.
			flashCount--;
			cv.drawRect(darkRect, flashPaint);
			int alpha = flashPaint.getAlpha() - 20;
			flashPaint.setAlpha(alpha);
		}
		//アニメーション
		boolean isAnimation = false;
		if (++animationCount >= ANIMATION_SPD) {
			isAnimation = true;
			animationCount = 0;
		}
		if (isAnimation) {
			paintWarpControlCount++;
			if (paintWarpControlCount == 2) paintWarp.setAlpha(170);
			else if (paintWarpControlCount >= 4) {
				paintWarp.setAlpha(255);
				paintWarpControlCount = 0;
			}
		}
		// Highlights are shown only for the local unit and only while its action gauge is full,
		// matching when touchUp accepts a tap.
		if (my.isActMax()) {
			my.cellRectAtk.drawCanvas(cv);
			for (DataCellRect dcr : my.cellRectCannon) {
				dcr.drawCanvas(cv);
			}
			for (DataCellRect dcr : my.cellRectMove) {
				dcr.drawCanvas(cv);
			}
		}
		//ギミック
		for (DataGimmick dg : gimmickData) {
			switch (dg.type) {
			case 4:
			case 6:
				// Warp and cannon gimmicks show frame 1 for animationCount frames after firing,
				// then drop back to frame 0.
				if (dg.animationCount > 0) {
					if (--dg.animationCount <= 0) dg.bmpIdx = 0;
				}
				dg.drawCanvas(cv);
				break;
			}
		}
		for (DataUnit ud : unitData) ud.drawCanvas(isAnimation, cv);
		//暗転
		if (my.stDark == 1) {
			Matrix mx01 = new Matrix();
			mx01.setTranslate(my.drawX, my.drawY);
			dark1Gradient.setLocalMatrix(mx01);
			cv.drawRect(darkRect, dark1Paint);
		} else if (my.stDark == 2) {
			Matrix mx02 = new Matrix();
			mx02.setTranslate(my.drawX, my.drawY);
			dark2Gradient.setLocalMatrix(mx02);
			cv.drawRect(darkRect, dark2Paint);
		}
		// Logs are drawn last so they sit above the darkness overlay.
		drawLog(cv);
	}
	
	//---------- タッチ
	void touchUp(PointF dwPoint, PointF upPoint) {
		// A flick only turns the unit and never acts. A tap acts only when the press and release
		// fall in the same cell, with attack taking priority over move, then cannon.
		if (checkFlick(dwPoint, upPoint)) return;
		DataUnit my = parent.my;
		if (my.stStop == 1 || my.isDeath) return;
		if (!my.isActMax()) return;
		// Integer division of pixels by cellSize gives the cell; with cellSize 160, x = 330 maps
		// to column 2.
		int dwCellX = (int)(dwPoint.x / cellSize);
		int dwCellY = (int)(dwPoint.y / cellSize);
		int upCellX = (int)(upPoint.x / cellSize);
		int upCellY = (int)(upPoint.y / cellSize);
		if (dwCellX == upCellX && dwCellY == upCellY) {
			if (isHitCellRect(my.cellRectAtk, upCellX, upCellY)) {
				doAtk(my);
				return;
			}
			if (isHitCellRectList(my.cellRectMove, upCellX, upCellY)) {
				doMove(my, upCellX, upCellY);
				return;
			}
			if (isHitCellRectList(my.cellRectCannon, upCellX, upCellY)) {
				doCannon(my, upCellX, upCellY);
				return;
			}
		}
	}
	
	//攻撃開始
	private void doAtk(DataUnit ud) {
		// Emptying the gauge first hides the local highlights at once, and btnUpDate refreshes the
		// status buttons for the own unit.
		ud.resetAct();
		if (ud.isMy) parent.status.btnUpDate();
		DataUnit op = parent.getOpponentUnit(ud);
		// The unit turns toward the opponent before the hit check in setAction, which tests the
		// attack against the unit's facing.
		ud.direction = getTargetDirection(ud, op);
		setAction(ud, 1, 0, 0);
		if (ud.isMy) ud.setInfoAtk(1);
	}
	
	//移動開始
	private void doMove(DataUnit ud, int cellX, int cellY) {
		// The landing gimmick is looked up before the move starts, so its first stage (for example
		// a bomb icon showing) happens immediately; its effect waits for the move to finish in
		// upDate.
		checkHitGimmick(ud, cellX, cellY);
		ud.resetAct();
		if (ud.isMy) parent.status.btnUpDate();
		setAction(ud, 3, cellX, cellY);
		if (ud.isMy) ud.setInfoMove(cellX, cellY);
	}

	//大砲攻撃
	private void doCannon(DataUnit ud, int cellX, int cellY) {
		ud.resetAct();
		if (ud.isMy) parent.status.btnUpDate();
		//大砲のアクション番号は10 + ギミック番号
		int actionType = ud.hitGimmick.idx + 10;
		setAction(ud, actionType, cellX, cellY);
		if (ud.isMy) ud.setInfoCannon(actionType, cellX, cellY);
	}

	//フリック操作のチェック
	private boolean checkFlick(PointF dwPoint, PointF upPoint) {
		boolean result = false;
		// The swipe must pass 40% of a cell on its main axis; with cellSize 160 that is 64 px. The
		// larger axis wins and equal movement counts as vertical.
		float d = cellSize * 0.4f;
		float x = upPoint.x - dwPoint.x;
		float y = upPoint.y - dwPoint.y;
		float absX = Math.abs(x);
		float absY = Math.abs(y);
		DataUnit ud = parent.my;
		if (absX > absY) {
			if (x > d) {
				ud.direction = 1;
				result = true;
			} else
			if (x < -d) {
				ud.direction = 3;
				result = true;
			}
		} else {
			if (y > d) {
				ud.direction = 2;
				result = true;
			} else
			if (y < -d) {
				ud.direction = 0;
				result = true;
			}
		}
		if (result) parent.sound.playSE(GameSound.FLK);
		return result;
	}

	//移動先のギミック判定
	private void checkHitGimmick(DataUnit ud, int cellX, int cellY) {
		// Cleared first so leaving a cannon cell removes cannon mode. setMapData keeps at most one
		// gimmick per cell, so at most one match is found.
		ud.hitGimmick = null;
		ud.isCannon = false;
		for (DataGimmick dg : gimmickData) {
			// Used gimmicks (isEnd) are skipped. Warp and cannon never set isEnd in
			// changeGmkState2, so they trigger on every visit.
			if (!dg.isEnd && cellX == dg.cellX && cellY == dg.cellY) {
				//ギミックが発動
				changeGmkState(ud, dg.idx, 1);
				ud.setInfoGmk(dg.idx, 1);
				ud.hitGimmick = dg;
			}
		}
	}

	//ユニットがヒットしたギミックの効果処理
	private void doHitGimmick(DataUnit ud, DataGimmick dg) {
		changeGmkState(ud, dg.idx, 2);
		ud.setInfoGmk(dg.idx, 2);
		GameSound sound = parent.sound;
		GameEffect effect = parent.effect;
		switch (dg.type) {
		case 2:
			//ダメージ処理
			int damage = ud.getDamage(0.30f);
			setDamage(ud, damage);
			break;
		case 3:
			// The unit is stopped: stStop 1 blocks cpuAI and touchUp, and the counter is reset at
			// 0.
			setAction(ud, 5, 0, 0);
			ud.setInfoStop();
			ud.resetAct();
			ud.stStopCount = 0;
			ud.stStop = 1;
			break;
		case 4:
			doWarp(ud);
			break;
		case 5:
			sound.playSE(GameSound.PUT, 1.0f);
			// Opening a box gives one stored heal, used by the AI heal step.
			ud.healNum++;
			if (ud.isMy) parent.status.btnUpDate();
			break;
		case 6:
			ud.isCannon = true;
			break;
		}
	}
	
	//ワープ処理
	private void doWarp(DataUnit ud) {
		// Draws random cells until one is not blocked (flag 2), not the opponent's cell and not
		// holding any gimmick, used or not.
		DataUnit opponent = parent.getOpponentUnit(ud);
		Random rd = new Random();
		while (true) {
			int warpCellX = rd.nextInt(column);
			int warpCellY = rd.nextInt(row);
			//検査
			if (moveFlag[warpCellY][warpCellX] == 2) continue;
			if (opponent.cellX == warpCellX && opponent.cellY == warpCellY) continue;
			//ギミック
			boolean noCell = false;
			for (DataGimmick dg : gimmickData) {
				if (dg.cellX == warpCellX && dg.cellY == warpCellY) {
					noCell = true;
					break;
				}
			}
			if (!noCell) {
				setAction(ud, 4, warpCellX, warpCellY);
				ud.setInfoWarp(warpCellX, warpCellY);
				return;
			}
		}
	}
	
	//ユニットの行動呼び出し
	void setAction(final DataUnit unit, final int actionType, final int cellX, final int cellY) {
		final MainView parent = this.parent;
		final GameEffect eff = parent.effect;
		final GameSound se = parent.sound;
		final DataUnit op = parent.getOpponentUnit(unit);
		// Hits are checked only when the opponent is the local unit or a CPU unit; otherwise
		// damage is not applied here.
		final boolean isCheckHit = op.isMy || op.isCPU;
		switch (actionType) {
		case 3:
			se.playSE(GameSound.MOVE);
			unit.setCellMove(cellX, cellY);
			break;
		case 4:
			se.playSE(GameSound.WARP);
			unit.setCellPos(cellX, cellY);
			break;
		case 1:
			se.playSE(GameSound.ATK);
			unit.setMotionAtk();
			// A normal attack uses hit code 1; the skill below uses hit code 4 and a 2.2 damage
			// multiplier.
			if (isCheckHit && op.isHitCellAtk(1, unit)) {
				int damage = op.getDamage(unit);
				setDamage(op, damage);
			}
			break;
		case 2:
			se.playSE(GameSound.THUNDER, 1.0f);
			unit.setMotionAtk();
			eff.setSklEffect(unit);
			if (isCheckHit && op.isHitCellAtk(4, unit)) {
				float pc = 2.2f;
				int damage = op.getDamage(unit, pc);
				setDamage(op, damage);
			}
			break;
		case 5:
			//落下
			unit.setDmgLabelFall();
			// The fall's damage motion, sound and stop effect start 200 ms after the fall label so
			// they follow it.
			parent.activity.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					unit.setMotionDmg();
					se.playSE(GameSound.POISON, 0.5f);
					eff.setEffectUnit(GameEffect.EFF_STOP, unit);
				}
			}
			, 200);
			break;
		default:
			//大砲
			se.playSE(GameSound.CANNON, 1.0f);
			// Any action number not listed above is a cannon shot; subtracting 10 gives the
			// gimmick index, so action 13 fires gimmickData[3].
			int gmkIdx = actionType - 10;
			final DataGimmick dg = gimmickData[gmkIdx];
			int degree = getCellAngle(dg.cellX, dg.cellY, cellX, cellY);
			unit.setAngleDirection(degree);
			unit.setMotionJump();
			dg.angle = degree;
			dg.bmpIdx = 1;
			// Shows the firing frame for 20 draw frames; drawCanvas counts it down and restores
			// frame 0.
			dg.animationCount = 20;
			eff.setEffectCell(GameEffect.EFF_CANNON,
				dg.cellX, dg.cellY, cellX, cellY);
			parent.activity.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					se.playSE(GameSound.EXPLOSION, 1.0f);
					if (!isCheckHit) return;
					// The opponent's cell is read when the 600 ms delay ends, so an opponent who
					// moved off the target by then takes no damage.
					if (op.cellX == cellX && op.cellY == cellY) {
						float pc = 0.34f;
						int damage = op.getDamage(pc);
						setDamage(op, damage);
					}
				}
			}
			, 600);
		}
		// When the other unit acts, its position or state may have changed, so the local unit's
		// highlight cells are rebuilt from the new situation.
		if (!unit.isMy) createActionRect(parent.my);
	}
	
	//---------- HP処理
	void setDamage(DataUnit ud, int damage) {
		int actionType = 0;
		setDamage(ud, actionType, damage);
	}
	void setDamage(DataUnit ud, int actionType, int damage) {
		// Damage is always applied as a negative HP change, whatever sign the caller passes; 30
		// and -30 both subtract 30.
		if (damage > 0) damage = -damage;
		ud.changeHp(damage);
		setDmgAction(ud, actionType, damage);
		ud.setInfoDmg(actionType, damage);
	}
	
	//ＨＰ回復
	void setDamageHeal(DataUnit ud, int damage) {
		if (damage < 0) damage = -damage;
		ud.changeHp(damage);
		setDmgAction(ud, 1, damage);
		ud.setInfoDmg(1, damage);
	}

	//蘇生
	void setDamageRevive(DataUnit ud) {
		// Result 0 restores nothing, 1 restores a 0.50 share, 2 a full share; the result is passed
		// on as the value so setDmgAction picks the matching label.
		int result = ud.stReviveResult;
		if (result == 1) {
			ud.changeHp(ud.getDamage(0.50f));
		} else if (result == 2) {
			ud.changeHp(ud.getDamage(1));
		}
		setDmgAction(ud, 3, result);
		ud.setInfoDmg(3, result);
	}
		
	//ダメージ、回復処理
	void setDmgAction(DataUnit ud, int actionType, int value) {
		GameSound sound = parent.sound;
		switch (actionType) {
		case 0:
			//ダメージ
			sound.playSE(GameSound.DMG);
			ud.setMotionDmg();
			ud.setDmgLabelDMG(value);
			break;
		case 1:
			//回復
			sound.playSE(GameSound.HEAL);
			ud.setMotionJump();
			ud.setDmgLabelHEAL(value);
			// The log is written only below 45% of max HP; with maxHp 1000, a heal of 400 writes
			// log 2 and a heal of 500 writes none.
			if (Math.abs(value) < ud.maxHp * 0.45f) {
				//大回復はログなし
				setLog(2, ud);
			}
			break;
		case 2:
			//毒のダメージ処理
			sound.playSE(GameSound.POISON);
			ud.setMotionDmg();
			ud.setDmgLabelPOISON(value);
			break;
		case 3:
			sound.playSE(GameSound.HEAL);
			parent.effect.setEffectUnit(
				GameEffect.EFF_REVIVE1, ud);
			ud.setMotionJump();
			if (value == 0) {
				//復活失敗
				ud.setDmgLabelRevive(0);
			} else {
				//復活成功
				ud.setDmgLabelRevive(1);
				if (value == 1) {
					ud.setDmgLabelHEAL(ud.getDamage(0.5f));
				} else if (value == 2) {
					ud.setDmgLabelHEAL(ud.getDamage(1));
				}
				setLog(6, ud);
			}
			break;
		}
	}
	
	//ギミック状態変更
	void changeGmkState(DataUnit ud, int idx, int type) {
		// Stage 1 runs when a unit chooses the cell and stage 2 when it arrives; idx is the
		// gimmick's array position.
		DataGimmick dg = gimmickData[idx];
		switch (type) {
		case 1:
			changeGmkState1(dg);
			break;
		case 2:
			changeGmkState2(ud, dg);
			break;
		}
	}
	private void changeGmkState1(DataGimmick dg) {
		GameSound sound = parent.sound;
		switch (dg.type) {
		case 2:
			sound.playSE(GameSound.PUT, 1.0f);
			dg.bmpIdx = 1;
			dg.setImageViewBitmap(bmpBomb[0]);
			break;
		case 3:
			sound.playSE(GameSound.FALL, 1.0f);
			dg.bmpIdx = 1;
			dg.setImageViewBitmap(bmpFall[0]);
			break;
		}
	}
	/**
	 * Bomb, fall and box set isEnd so they fire once. Warp only animates for 10 frames and stays
	 * live. A cannon matches no case, so it writes no log.
	 */
	private void changeGmkState2(DataUnit ud, DataGimmick dg) {
		int logType = 0;
		GameEffect effect = parent.effect;
		GameSound sound = parent.sound;
		switch (dg.type) {
		case 2:
			sound.playSE(GameSound.EXPLOSION, 1.0f);
			effect.setEffectCell(GameEffect.EFF_EXPLOSION,
				dg.cellX, dg.cellY);
			dg.bmpIdx = 0;
			dg.setImageViewBitmap(bmpBomb[1]);
			dg.isEnd = true;
			logType = 5;
			break;
		case 3:
			dg.isEnd = true;
			logType = 4;
			break;
		case 4:
			logType = 3;
			dg.bmpIdx = 1;
			dg.animationCount = 10;
			break;
		case 5:
			logType = 1;
			dg.bmpIdx = 1;
			dg.setImageViewBitmap(bmpBox[1]);
			dg.isEnd = true;
			break;
		}
		if (logType != 0) setLog(logType, ud);
	}
	
	//---------- 当たり判定
	private boolean isHitCellRectList(ArrayList<DataCellRect> arr, int x, int y) {
		for (DataCellRect c : arr) {
			if (isHitCellRect(c, x, y)) return true;
		}
		return false;
	}
	/**
	 * Hidden cells never match, so a tap on a hidden cell does nothing.
	 */
	private boolean isHitCellRect(DataCellRect c, int x, int y) {
		if (c.isHidden) return false;
		if (x == c.cellX && y == c.cellY) {
			return true;
		}
		return false;
	}
	
	//---------- 各種アクションの対象マス作成
	void createActionRect(DataUnit ud) {
		// Order matters: the attack and cannon cells do not depend on the move list, but
		// setMoveRect reads isCannon, which must already be set.
		int ux = ud.cellX;
		int uy = ud.cellY;
		createAtkRect(ud, ux, uy);				//攻撃範囲生成
		createCannonRect(ud, ux, uy);			//大砲範囲生成
		createMoveRect(ud, ux, uy);	//移動先生成
	}

	//攻撃範囲
	private void createAtkRect(DataUnit ud, int ux, int uy) {
		DataCellRect atk = ud.cellRectAtk;
		if (parent.isEndBattle) {
			//バトル終了時は無効
			atk.isHidden = true;
			return;
		}
		DataUnit op = parent.getOpponentUnit(ud);
		int opx = op.cellX;
		int opy = op.cellY;
		// Attack is possible only when the opponent is orthogonally adjacent. For example, unit
		// (3,5) and opponent (4,5) match the second test and light cell (4,5).
		if (ux == opx && uy - 1 == opy) {
			atk.setCellPos(opx, opy);
			atk.isHidden = false;
		} else
		if (ux + 1 == opx && uy == opy) {
			atk.setCellPos(opx, opy);
			atk.isHidden = false;
		} else
		if (ux == opx && uy + 1 == opy) {
			atk.setCellPos(opx, opy);
			atk.isHidden = false;
		} else
		if (ux - 1 == opx && uy == opy) {
			atk.setCellPos(opx, opy);
			atk.isHidden = false;
		} else {
			atk.isHidden = true;
		}
	}

	//大砲範囲
	private void createCannonRect(DataUnit ud, int ux, int uy) {
		// Without cannon mode all 36 cells are hidden, so cpuAICheckDoCannon and touchUp find
		// nothing to fire at.
		if (!ud.isCannon) {
			for (DataCellRect dcr : ud.cellRectCannon) {
				dcr.isHidden = true;
			}
			return;
		}
		int cellX = 0;
		int c = 0;
		// Walks a 7x7 square centred on the unit, offset by -3. It skips the 4 corners and the
		// inner 3x3, leaving 49 - 4 - 9 = 36 cells. That count equals the 6 * 6 list built in
		// initDrawActionRect, so c runs 0 to 35.
		for (int i = 0; i < 7 * 7; i++) {
			cellX = i % 7;
			int cellY = i / 7;
			//四隅を除く
			if (cellY == 0 && cellX == 0) continue;
			if (cellY == 0 && cellX == 6) continue;
			if (cellY == 6 && cellX == 0) continue;
			if (cellY == 6 && cellX == 6) continue;
			//中心の3*3を除く
			if (cellY >= 2 && cellY <= 4 && cellX >= 2 && cellX <= 4) continue;
			setCannonRect(ud, c, cellX + ux - 3, cellY + uy - 3);
			c++;
		}
	}
	private void setCannonRect(DataUnit ud, int idx, int cellX, int cellY) {
		DataCellRect dcr = ud.cellRectCannon.get(idx);
		// Cells beyond the map edge stay in the list but are hidden, keeping the indices fixed.
		if (cellX >= 0 && cellY >= 0
			&& cellX < column && cellY < row) {
			dcr.setCellPos(cellX, cellY);
			dcr.isHidden = false;
		} else {
			dcr.isHidden = true;
		}
	}

	//移動先
	private void createMoveRect(DataUnit ud, int ux, int uy) {
		// Indices 0-3 must be set before 4-7, because setMoveRect hides a two-step cell when the
		// one-step cell in the same direction is already hidden.
		int y = uy - 1;
		setMoveRect(ud, 0, ux, y);								//上
		int x = ux + 1;
		setMoveRect(ud, 1, x, uy);								//右
		y = uy + 1;
		setMoveRect(ud, 2, ux, y);								//下
		x = ux - 1;
		setMoveRect(ud, 3, x, uy);								//左

		y = uy - 2;
		setMoveRect(ud, 4, ux, y);								//上2
		x = ux + 2;
		setMoveRect(ud, 5, x, uy);								//右2
		y = uy + 2;
		setMoveRect(ud, 6, ux, y);								//下2
		x = ux - 2;
		setMoveRect(ud, 7, x, uy);								//左2

		x = ux - 1;
		y = uy - 1;
		setMoveRect(ud, 8, x, y);								//左上
		x = ux + 1;
		y = uy - 1;
		setMoveRect(ud, 9, x, y);								//右上
		x = ux - 1;
		y = uy + 1;
		setMoveRect(ud, 10, x, y);								//左下
		x = ux + 1;
		y = uy + 1;
		setMoveRect(ud, 11, x, y);								//右下
	}
	private void setMoveRect(DataUnit ud, int idx, int cellX, int cellY) {
		ArrayList<DataCellRect> moveList = ud.cellRectMove;
		DataCellRect dcr = moveList.get(idx);
		boolean isMyCannon = ud.isCannon;
		DataUnit op = parent.getOpponentUnit(ud);
		// Checks run in order: off the map, blocked floor, the opponent's cell, then, for the
		// two-step cells only, a hidden one-step cell or riding a cannon. A unit on a cannon can
		// therefore only move one step, orthogonally or diagonally.
		if (cellX < 0 || cellY < 0
			|| cellX >= column || cellY >= row) {
			dcr.isHidden = true;
		} else
			if (moveFlag[cellY][cellX] == 2) {
			//移動禁止
			dcr.isHidden = true;
		} else
			if (op.cellX == cellX && op.cellY == cellY) {
			//対戦相手のマス
			dcr.isHidden = true;
		} else
			if (idx == 4
			&& (moveList.get(0).isHidden || isMyCannon)) {
			//上2
			dcr.isHidden = true;
		} else
			if (idx == 5
			&& (moveList.get(1).isHidden || isMyCannon)) {
			//右2
			dcr.isHidden = true;
		} else
			if (idx == 6
			&& (moveList.get(2).isHidden || isMyCannon)) {
			//下2
			dcr.isHidden = true;
		} else
			if (idx == 7
			&& (moveList.get(3).isHidden || isMyCannon)) {
			//左2
			dcr.isHidden = true;
		} else {
			dcr.setCellPos(cellX, cellY);
			dcr.isHidden = false;
		}
	}

	//---------- 画面白フラッシュ
	void setFlash() {
		// Starts the fade that drawCanvas plays out over 3 frames.
		int c = 60;
		flashPaint.setAlpha(c);
		flashCount = 3;
	}
	
	//---------- マップJSONに爆弾と落とし穴をランダムに追加
	static String rewriteJsonStrMap(String orgJsonStr) {
		try {
		    JSONObject jsonObject = new JSONObject(orgJsonStr);
			// Adds 1-5 entries of type "2" and 1-5 of type "3" at random cells. They are appended
			// after the existing objects, so when setMapData drops duplicate positions the earlier
			// entry at that cell is kept.
			if (!jsonObject.isNull("object")) {
				JSONArray obj = jsonObject.getJSONArray("object");
				Random random = new Random();
				int r = jsonObject.getInt("rows");
				int c = jsonObject.getInt("cols");
				int addGmkCount = random.nextInt(5) + 1;
				for (int i = 0; i < addGmkCount; i++) {
					JSONObject obj2 = new JSONObject();
					obj2.put("type", "2");
					obj2.put("x", random.nextInt(c));
					obj2.put("y", random.nextInt(r));
					obj.put(obj2);
				}
				addGmkCount = random.nextInt(5) + 1;
				for (int i = 0; i < addGmkCount; i++) {
					JSONObject obj2 = new JSONObject();
					obj2.put("type", "3");
					obj2.put("x", random.nextInt(c));
					obj2.put("y", random.nextInt(r));
					obj.put(obj2);
				}
			}
		    // The "jump" key is dropped from every rewritten map. Any parse or write error returns
		    // the fixed map text instead.
		    jsonObject.remove("jump");
		    return jsonObject.toString();
		} catch (Exception e) {
			return createFixedMapData();
		}
	}
	
	//---------- マップ読み込み
	void setMapData(String mapData) throws Exception {
		JSONObject jsonObject = new JSONObject(mapData);
		row = jsonObject.getInt("rows");
		column = jsonObject.getInt("cols");
		// Fits the map to a 1440-wide design width; 9 columns give cellSize 160, so 11 rows give a
		// 1760-high map, the same height as the background views.
		cellSize = (int)(1440f / column);
		mapWidth = cellSize * column;
		mapHeight = cellSize * row;
		moveFlag = new int[row][column];
		//移動床
		if (!jsonObject.isNull("move")) {
			JSONArray objArray = jsonObject.getJSONArray("move");
			for (int i = 0; i < objArray.length(); i++) {
				// The flat "move" array is row-major: with 9 columns, entry 20 is x = 2, y = 2.
				int x = i % column;
				int y = i / column;
				moveFlag[y][x] = objArray.getInt(i);
			}
		}
		//ギミック
		if (!jsonObject.isNull("object")) {
			JSONArray objArray = jsonObject.getJSONArray("object");
			ArrayList<DataGimmick> list = new ArrayList<>();
			int idx = 0;
			for (int i = 0; i < objArray.length(); i++) {
				JSONObject jsonObject1 = (JSONObject)objArray.get(i);
				int cellX = jsonObject1.getInt("x");
				int cellY = jsonObject1.getInt("y");
				boolean isDouble = false;
				// The first object at a position wins; later ones at the same cell are skipped
				// without using up an idx, so idx stays equal to the list position.
				for (int j = 0; j < list.size(); j++) {
					DataGimmick dg = list.get(j);
					if (cellX == dg.cellX && cellY == dg.cellY) {
						isDouble = true;
						break;
					}
				}
				if (!isDouble) {
					DataGimmick dg = new DataGimmick();
					dg.idx = idx++;
					dg.type = jsonObject1.getInt("type");
					dg.cellX = cellX;
					dg.cellY = cellY;
					list.add(dg);
				}
			}
			gimmickData = list.toArray(new DataGimmick[list.size()]);
		}
		//プレイヤー
		for (DataUnit ud : unitData) {
			// The unit that is not the host takes the player1 start values and the host takes
			// player2.
			if (!ud.isHost) {
				ud.cellX = jsonObject.getInt("player1_x");
				ud.cellY = jsonObject.getInt("player1_y");
				ud.direction = getGameDirection(jsonObject.getInt("player1_direction"));
			} else {
				ud.cellX = jsonObject.getInt("player2_x");
				ud.cellY = jsonObject.getInt("player2_y");
				ud.direction = getGameDirection(jsonObject.getInt("player2_direction"));
			}
			ud.cellSize = cellSize;
		}
		//背景画像
		if (!jsonObject.isNull("map_image")) {
			urlMapImage = jsonObject.getString("map_image");
		}
	}

	//ゲームの0-360を0-3に変換
	private int getGameDirection(int degree) {
		// Map angles run counter-clockwise from the right: 0 gives 1 (right), 90 gives 0 (up), 180
		// gives 3 (left), 270 gives 2 (down). Any other value falls back to 0.
		int direction = 0;
		switch (degree) {
		case 0:
			direction = 1;
			break;
		case 90:
			direction = 0;
			break;
		case 180:
			direction = 3;
			break;
		case 270:
			direction = 2;
			break;
		}
		return direction;
	}

	//*****************************************************************
	//*** ロード関連
	//*****************************************************************

	//---------- 画像ロード
	void loadBitmap() {
		bmpBomb = createArrBmp(//
			loadBitmapName("bomb_icon")
			, loadBitmapName("bomb_2")
		);
		bmpFall = createArrBmp(//
			loadBitmapName("pitfall")
		);
		bmpWarp = createArrBmp(//
			loadBitmapName("circle")
			, loadBitmapName("circle_a")
		);
		bmpBox = createArrBmp(//
			loadBitmapName("box")
			, loadBitmapName("box_open")
		);
		//ビットマップ-90度回転させる
		Matrix m = new Matrix();
		// The cannon images are turned -90 degrees once here; initDrawGimmick then starts each
		// cannon at angle 90, the angle getCellAngle gives for aiming right.
		m.setRotate(-90f);
		Bitmap b1 = changeBmp(loadBitmapName("cannon_0"), m);
		Bitmap b2 = changeBmp(loadBitmapName("cannon_1"), m);
		bmpCannon = createArrBmp(b1, b2);
	}

	//---------- ImageViewの生成
	private void initImageViewBack() {
		MainActivity activity = parent.activity;
		//ImageView
		ImageView iv = new ImageView(activity);
		// Both views cover the full 1440 x 1760 design area. The second is placed over the first
		// and drawn at alpha 160 of 255.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		activity.addViewDesignSize(iv,
			0, 0, 1440, 1760);
		imgViewBack = iv;
		iv = new ImageView(activity);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setAlpha(160);
		activity.addViewDesignSize(iv,
			0, 0, 1440, 1760);
		imgViewItemBack = iv;
	}

	void setImageViewMapBack(Bitmap bmp) {
		try {
			// Any error while setting the bitmap is ignored, and the call does nothing once
			// doRelease has cleared the view.
			if (imgViewBack != null) imgViewBack.setImageBitmap(bmp);
		} catch (Exception e) { }
	}
	
	//*****************************************************************
	//*** 描画関連
	//*****************************************************************
	//---------- StageGameView描画準備
	void initDraw() {
		// flashPaint must exist before setFlash is called. The initDraw* calls need gimmickData,
		// cellSize and the bitmaps from setMapData and loadBitmap.
		flashPaint = new Paint();
		flashPaint.setColor(Color.WHITE);
		initDrawGimmick();
		initDrawPlayer();
		initDrawActionRect();
		initDrawDark(parent.my);
		initLog();
		isInitDraw = true;
	}

	//---------- Log準備
	private void initLog() {
		logList = new ArrayList<>();
		int pc = 40;
		logPaintWHITE = MainView.createPaint(pc, Color.WHITE);
		logPaintBLUE = MainView.createPaint(pc,
				Color.rgb(200, 220, 255));
		logPaintRED = MainView.createPaint(pc,
			Color.rgb(255, 200, 200));
		logPaintGREEN = MainView.createPaint(pc,
			Color.rgb(200, 255, 200));
		logPaintStroke = MainView.createPaintStroke(pc, Color.BLACK, 5f);
	}

	//---------- ログ作成
	void setLog(int type, DataUnit ud) {
		String lg = "ログのセット";
		lg += type;
		Util.log(lg);
		DataLog dl = new DataLog();
		dl.labelList = DataLog.createLabelList(type, ud, parent);
		// Each entry lives for 300 drawn frames.
		dl.count = 300;
		logList.add(dl);
	}
	
	//---------- Canvasにログ描画
	private void drawLog(Canvas canvas) {
		for (int i = 0; i < logList.size(); i++) {
			DataLog l = logList.get(i);
			// Entries stack 58 px apart. After removing an entry, i steps back so the next entry,
			// now shifted into this slot, is not skipped.
			int y = 58 * i;
			l.drawCanvas(0, y, canvas);
			if (--l.count <= 0) {
				logList.remove(i);
				i--;
			}
		}
	}

	//---------- 以下gmk準備
	private void initDrawGimmick() {
		MainActivity activity = parent.activity;
		paintWarp = new Paint();
		for (DataGimmick dg : gimmickData) {
			switch (dg.type) {
			case 2:
			case 3:
				// Bomb, fall and box gimmicks are shown as their own ImageViews; warp and cannon
				// are drawn on the canvas from bitmap frames. Every warp shares paintWarp, so they
				// all blink together.
				dg.initImageView(cellSize, activity);
				break;
			case 6:
				dg.initDrawCanvas(bmpCannon, cellSize);
				dg.angle = 90;
				break;
			case 4:
				dg.initDrawCanvas(bmpWarp, cellSize);
				dg.paintDefault = paintWarp;
				break;
			case 5:
				dg.initImageView(cellSize, activity);
				dg.setImageViewBitmap(bmpBox[0]);
				break;
			}
		}
	}

	//---------- 以下player準備
	private void initDrawPlayer() {
		initDrawPlayerGauge();
		initDrawPlayerDmgLabel();
		Paint p1 = new Paint();
		// This filter multiplies red by 0xCC/0xFF and zeroes green and blue, giving a red tint
		// that is used as the damage-motion paint.
		p1.setColorFilter(new LightingColorFilter(0xCC0000, 0x00));
		Bitmap cnv1 = loadBitmapName("tak");
		int pc = 55;
		Paint paint1 = MainView.createPaint(pc, Color.WHITE);
		Bitmap markBmp1 = loadBitmapName("x");
		for (DataUnit ud : unitData) {
			//キャラ
			DataBitmap actData;
			for (int i = 0; i < ud.bmpDataMoveChr.length; i++) {
				actData = ud.bmpDataMoveChr[i];
				actData.setSize(cellSize, cellSize);
			}
			// Attack frames are drawn larger than a cell, at 10/7 of its size; cellSize 160 gives
			// 228 px.
			float pc2 = cellSize * (10f / 7f);
			int chrW = (int)pc2;
			int chrH = (int)pc2;
			ud.bmpDataAtkChrLeft.setSize(chrW, chrH);
			ud.bmpDataAtkChrRight.setSize(chrW, chrH);
			ud.setCellPos(ud.cellX, ud.cellY);
			//ダメージモーション
			ud.paintDmgMotion = p1;
			//セリフ
			DataBitmap d1 = new DataBitmap();
			d1.setBitmap(createArrBmp(cnv1));
			ud.talkBack = d1;
			DataLabel talkLabel = new DataLabel();
			talkLabel.paint = paint1;
			ud.talkLabel = talkLabel;
			//死亡マーク
			DataBitmap mark = new DataBitmap();
			Bitmap[] markBmps = createArrBmp(markBmp1);
			mark.setBitmap(markBmps);
			mark.setSize(cellSize, cellSize);
			ud.deathMark = mark;
			//My表示
			if (ud.isMy) {
				DataBitmap markMy = new DataBitmap();
				Bitmap[] markMyBmps = createArrBmp(loadBitmapName("arrow"));
				markMy.setBitmap(markMyBmps);
				markMy.setPos(50, -45);
				markMy.setSize(60, 50);
				ud.myMark = markMy;
			}
		}
	}
	
	//---------- ゲージ準備
	private void initDrawPlayerGauge() {
		// The gauges take 90% of the cell width, centred, and 11% of its height. With cellSize
		// 160: width 144, left 8, height 17, action bar at y 1 and HP bar at y 142.
		final int W = (int)(cellSize * 0.9f);
		int LEFT = (cellSize - W) / 2;
		final int H = (int)(cellSize * 0.11f);
		Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setColor(Color.BLACK);
		Paint actPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		actPaint.setColor(Color.YELLOW);
		Paint hpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		hpPaint.setColor(Color.GREEN);
		Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		float pc = 2.5f;
		borderPaint.setStrokeWidth(pc);
		borderPaint.setColor(Color.WHITE);
		for (DataUnit ud : unitData) {
			DataGauge actGauge = new DataGauge();
			actGauge.setPos(LEFT, (int)(1));
			actGauge.setSize(W, H);
			actGauge.paintBack = backPaint;
			actGauge.paintGauge = actPaint;
			actGauge.paintBorder = borderPaint;
			ud.actGauge = actGauge;
			DataGauge hpGauge = new DataGauge();
			hpGauge.setPos(LEFT, cellSize - H - (int)(1));
			hpGauge.setSize(W, H);
			hpGauge.paintBack = backPaint;
			hpGauge.paintGauge = hpPaint;
			hpGauge.paintBorder = borderPaint;
			// Starts the HP bar full; the action gauge keeps its default fill.
			hpGauge.changeBarSize(1);
			ud.hpGauge = hpGauge;
		}
	}
	
	//---------- ダメージラベル準備
	private void initDrawPlayerDmgLabel() {
		int pc = 55;
		ArrayList<Paint> paintList = new ArrayList<>();
		ArrayList<Paint> paintListStroke = new ArrayList<>();
		//ダメージ
		paintList.add(MainView.createPaint(pc, Color.rgb(255, 50, 50)));
		paintListStroke.add(MainView.createPaintStroke(pc, Color.BLACK, 8f));
		//回復
		paintList.add(MainView.createPaint(pc, Color.rgb(0, 255, 0)));
		paintListStroke.add(MainView.createPaintStroke(pc, Color.BLACK, 8f));
		//毒
		paintList.add(MainView.createPaint(pc, Color.rgb(240, 30, 220)));
		paintListStroke.add(MainView.createPaintStroke(pc, Color.BLACK, 8f));
		//復活
		pc = 45;
		paintList.add(MainView.createPaint(pc, Color.WHITE));
		paintListStroke.add(MainView.createPaintStroke(pc, Color.BLACK, 8f));
		String textRevive[];
		String textFall;
		if (parent.activity.isJapan) {
			textRevive = new String[] { "蘇生失敗", "蘇生成功" };
			textFall = "落下しました";
		} else {
			textRevive = new String[] { "Revive failure", "Revive success" };
			textFall = "You fell down";
		}

		for (DataUnit ud : unitData) {
			ud.dmgLabelList = new ArrayList<>();
			ud.dmgLabelPaintList = paintList;
			ud.dmgLabelPaintStrokeList = paintListStroke;
			ud.dmgLabelTextRevive = textRevive;
			ud.dmgLabelTextFall = textFall;
		 }
	}
	
	//---------- 各種アクションの対象マス作成
	private void initDrawActionRect() {
		Paint atkRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		atkRectPaint.setColor(Color.RED);
		atkRectPaint.setAlpha(100);
		Paint moveRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		moveRectPaint.setColor(Color.BLUE);
		moveRectPaint.setAlpha(100);
		for (DataUnit ud : unitData) {
			//攻撃範囲
			ud.cellRectAtk = new DataCellRect(cellSize, atkRectPaint);
			//大砲範囲
			ArrayList<DataCellRect> cells = new ArrayList<>(6 * 6);
			for (int i = 0; i < 6 * 6; i++) {
				cells.add(new DataCellRect(cellSize, atkRectPaint));
			}
			ud.cellRectCannon = cells;
			//移動先
			cells = new ArrayList<>(4 + 4 + 4);
			for (int i = 0; i < 4 + 4 + 4; i++) {
				cells.add(new DataCellRect(cellSize, moveRectPaint));
			}
			ud.cellRectMove = cells;
		}	
	}

	//---------- 暗転準備
	private void initDrawDark(DataUnit ud) {
		//暗転用
		Rect r1 = new Rect();
		// The overlay rectangle covers the whole map area computed in setMapData.
		r1.left = 0;
		r1.top = 0;
		r1.right = (int)mapWidth;
		r1.bottom = (int)mapHeight;
		darkRect = r1;
		//マスの半分からやる
		int c = cellSize / 2;
		if (true) {
			Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
			p1.setDither(true);
			// The gradient runs from fully transparent at the centre to mostly opaque black at the
			// radius; CLAMP keeps everything beyond the radius dark.
			RadialGradient gradient = new RadialGradient(c, c, 400f,
				0xFFFFFF, 0xEE000000, Shader.TileMode.CLAMP);
			p1.setShader(gradient);
			dark1Gradient = gradient;
			dark1Paint = p1;
		}
		if (true) {
			Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
			p1.setDither(true);
			RadialGradient gradient = new RadialGradient(c, c, 250f,
				0xFFFFFF, 0xEE000000, Shader.TileMode.CLAMP);
			p1.setShader(gradient);
			dark2Gradient = gradient;
			dark2Paint = p1;
		}
	}
	
	//---------- ロード補助系
	private Bitmap loadBitmapName(String name) {
		MainActivity a = parent.activity;
		// Resources are looked up by name at run time through the activity's getId.
		int id = a.getId(name, "drawable");
		Bitmap bmp = BitmapFactory.decodeResource(a.getResources(), id);
		return bmp;
	}
	private Bitmap changeBmp(Bitmap bmp, Matrix m) {
		// Builds a new bitmap with the matrix applied, using filtering.
		return Bitmap.createBitmap(bmp, 0, 0,
			bmp.getWidth(), bmp.getHeight(), m, true);
	}
	
	//---------- 解放
	void doRelease() {
		if (imgViewBack != null) {
			imgViewBack.setImageDrawable(null);
			imgViewBack = null;
		}
		// Assumes setMapData and loadBitmap have run, since gimmickData and each bitmap array are
		// iterated directly.
		for (DataGimmick dg : gimmickData) dg.doRelease();
		doReleaseArrBitmap(bmpBomb);
		bmpBomb = null;
		doReleaseArrBitmap(bmpFall);
		bmpFall = null;
		doReleaseArrBitmap(bmpWarp);
		bmpWarp = null;
		doReleaseArrBitmap(bmpBox);
		bmpBox = null;
		doReleaseArrBitmap(bmpCannon);
		bmpCannon = null;
	}
	private void doReleaseArrBitmap(Bitmap[] bmps) {
		for (Bitmap bmp : bmps) bmp.recycle();
	}
	private Bitmap[] createArrBmp(Bitmap... bmp) {
		// The varargs parameter already is an array, so the bitmaps are returned as given.
		return bmp;
	}
	
	//固定マップデータ
	static String createFixedMapData() {
		// Used when map JSON cannot be rewritten: a 9 x 11 map with every floor flag 1, start
		// cells (1,5) and (7,5) facing right and left, and two of each of gimmick types 4, 5 and
		// 6.
		String lg = "{\n";
		lg += "\"comment\":\"\u87c7\uff7eCPU\u7e5d\u69ed\u30e3\u7e5d\u8f38\",\n";
		lg += "\"cols\":9,\n";
		lg += "\"rows\":11,\n";
		lg += "\"map_image\":\"map_cpu_01.png\",\n";
		lg += "\"move\":[\n";
		lg += "1,1,1,1,1,1,1,1,1,\n"+
		"1,1,1,1,1,1,1,1,1,\n"+
		"1,1,1,1,1,1,1,1,1,\n"+
		"1,1,1,1,1,1,1,1,1,\n"+
		"1,1,1,1,1,1,1,1,1,\n"+
		"1,1,1,1,1,1,1,1,1,\n"+
		"1,1,1,1,1,1,1,1,1,\n"+
		"1,1,1,1,1,1,1,1,1,\n"+
		"1,1,1,1,1,1,1,1,1,\n"+
		"1,1,1,1,1,1,1,1,1,\n"+
		"1,1,1,1,1,1,1,1,1\n";
		lg += "],\n";
		lg += "\"player1_x\":1,\n";
		lg += "\"player1_y\":5,\n";
		lg += "\"player1_direction\":0,\n";
		lg += "\"player2_x\":7,\n";
		lg += "\"player2_y\":5,\n";
		lg += "\"player2_direction\":180,\n";
		lg += "\"object\":[\n";
		lg += "{\"type\":4,\"x\":8,\"y\":4},\n";
		lg += "{\"type\":4,\"x\":1,\"y\":7},\n";
		lg += "{\"type\":5,\"x\":3,\"y\":8},\n";
		lg += "{\"type\":5,\"x\":6,\"y\":3},\n";
		lg += "{\"type\":6,\"x\":2,\"y\":7},\n";
		lg += "{\"type\":6,\"x\":7,\"y\":2}\n";
		lg += "]\n";
		lg += "}";
		return lg;
	}

	//*****************************************************************
	//*** 補助
	//*****************************************************************

	//ラジアンを角度に変換
	private int getCellAngle(int sx, int sy, int dx, int dy) {
		sx *= cellSize;
		sy *= cellSize;
		dx *= cellSize;
		dy *= cellSize;
		// Screen y grows downward, so atan2 plus 90 makes up 0 degrees and goes clockwise: a
		// target above gives -90 + 90 = 0, right 90, below 180, left 270, and up-left -135 + 90 =
		// -45, then 315.
		int a = (int)(Math.atan2(dy - sy, dx - sx) * 180 / Math.PI) + 90;
				//上向きを0度とする
		if (a < 0) a += 360;
		return a;
	}

	//両者位置からどの方向にいるかを返す
	private int getTargetDirection(DataUnit one, DataUnit other) {
		int oneCX = one.cellX;
		int oneCY = one.cellY;
		int otherCX = other.cellX;
		int otherCY = other.cellY;
		int diffX = Math.abs(oneCX - otherCX);
		int diffY = Math.abs(oneCY - otherCY);
		int direction = 0;
		// The larger axis decides the facing; equal distances count as vertical. For example, a
		// difference of (2,2) with the other unit above gives 0 (up).
		if (diffX > diffY) {
			if (otherCX < oneCX) {
				direction = 3;
			} else {
				direction = 1;
			}
		} else {
			if (otherCY < oneCY) {
				direction = 0;
			} else {
				direction = 2;
			}
		}
		return direction;
	}
	
}
