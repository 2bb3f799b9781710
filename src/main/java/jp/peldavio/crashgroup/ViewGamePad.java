/*
 * Turns touches on the battle screen into aimed moves for the player's unit, and lays out the
 * gauges, labels and buttons of the status area. A pointer that goes down on the stage area is
 * claimed as the aiming pointer in arrowPointerId, and while it drags, the arrow is fed its offset
 * from the first touch. When that pointer lifts and the arrow has reached drawState 1,
 * setMoveStart turns the offset into a clamped move, a direction and a frame count. It then either
 * consumes the action or grants one extra action, and tells ViewStage to play the matching start
 * event.
 */
package jp.peldavio.crashgroup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import jp.peldavio.tet.TETCrashArrow;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewGamePad;

class ViewGamePad extends TETViewGamePad {

	ViewGamePad(Context context) {
		super(context);
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onTapAutoBattleBtn() {
		super.onTapAutoBattleBtn();
		// Leaving auto mode clears any half-drawn arrow and frees the claimed pointer so a stale
		// drag cannot fire a move.
		if (!tetMy.autoFlag) {
			arrowReset(tetMy);
		}
	}

	// ------------------------------------------------------------------------
	private int arrowPointerId = -1;
	@Override
	protected void touchEvent(int event, int id, float x, float y, MotionEvent m) {
		//先に引っ掛かるタッチイベント
		if (event == 3 && m.getActionMasked() != MotionEvent.ACTION_CANCEL) {
			PointF pp = getTouchFirst(id);
			//ターゲット変更チェック
			for (TETDataUnit unit : tetUnitData) {
				if (unit.isTouch(pp.x, pp.y) && unit.isTouch(x, y)) {
					tetViewGamePad.targetChange(unit);
					break;
				}
			}
			viewChatBox.closeBox();
		}
		//以下、共通イベント
		touchEventArrow(event, id, x, y, m);
	}

	// ------------------------------------------------------------------------
	private void touchEventArrow(int event, int id, float x, float y, MotionEvent m) {
		// No aiming while the unit is dead or its action gauge is not full; any pointer claimed
		// earlier stays claimed until its own lift.
		if (tetMy.isDeath() || !tetMy.isActMax()) return;
		TETCrashArrow arrow = tetMy.crashArrow;
		switch (event) {
		case 1:
			// Only the first pointer that lands inside the stage height is claimed, so a second
			// finger or a tap on the lower button area cannot take over the arrow.
			if (arrowPointerId == -1 && y <= tetViewStage.frame.height) {
				arrowPointerId = id;
				arrow.drawState = 0;
			}
			break;
		case 2:
			final int pointerCount = m.getPointerCount();
			// Move events carry every active pointer, so the claimed one is found by id rather
			// than by index.
			for (int i = 0; i < pointerCount; i++) {
				int mid = m.getPointerId (i);
				if (mid == arrowPointerId) {
					float mx = m.getX(i), my = m.getY(i);
					PointF pp = getTouchFirst(mid);
					arrow.upDate(pp.x - mx, pp.y - my);
					break;
				}
			}
			break;
		case 3:
			// A lift from any other pointer is ignored; the claimed id is released even when no
			// move follows.
			if (arrowPointerId != id) break;
			arrowPointerId = -1;
			if (arrow.drawState == 1) {
				arrow.drawState = 0;
				PointF pp = getTouchFirst(id);
				// The vector points from the release point back to the first touch, so the unit
				// moves opposite to the drag.
				x = pp.x - x;
				y = pp.y - y;
				setMoveStart((DataUnit)tetMy, x, y);
			}
			break;
		}
	}
	/**
	 * Only the player's own unit owns the claimed pointer, so only it clears the id.
	 */
	void arrowReset(TETDataUnit unit) {
		unit.crashArrow.drawState = 0;
		if (unit.isMy) {
			arrowPointerId = -1;
		}
	}
	// ------------------------------------------------------------------------
	void setMoveStart(DataUnit myUnit, float x, float y) {
		int dir;
		float absX = Math.abs(x);
		float absY = Math.abs(y);
		//最大距離
		final float LimitL = 300;
		// The longer axis picks the direction and is clamped to 300 with the other axis scaled by
		// the same ratio, e.g. (400, 100) becomes (300, 75), direction 3.
		if (absX > absY) {
			//左右
			if (absX > LimitL) {
				if (x > 0) {
					x = LimitL;
				} else {
					x = -LimitL;
				}
				y = y * (LimitL / absX);
			}
			dir = x > 0 ? 3 : 1;
		} else {
			//上下
			if (absY > LimitL) {
				if (y > 0) {
					y = LimitL;
				} else {
					y = -LimitL;
				}
				x = x * (LimitL / absY);
			}
			dir = y > 0 ? 0 : 2;
		}
		//--------
		float rate = getStageRate();
		x *= rate;
		y *= rate;
		// Frame count grows linearly with the longer axis up to 120: 400 clamps to 300 giving 120,
		// while 150 gives 60.
		absX = absX > absY ? absX : absY;
		if (absX > LimitL) absX = LimitL;
		int moveCount = (int)(absX / LimitL * 120);
		//--------
		myUnit.moveStart(dir, x, y, moveCount);
		//--------
		//アウラ or 連撃
		GameBattle battle = (GameBattle)tetBattle;
		// An extra action is granted only when isAura is set, no extra action is already running,
		// and the battle counter is odd; afterwards isDoubleAction is true, so the next move
		// always resets the action, allowing at most one extra action in a row.
		if (!myUnit.isAura || myUnit.isDoubleAction || battle.upDateCount % 2 == 0) {
			myUnit.resetAct();
			myUnit.isDoubleAction = false;
		} else {
			battle.myGaugeMax();
			myUnit.isDoubleAction = true;
		}
		//--------
		((ViewStage)tetViewStage).setEventMoveStart(myUnit);
	}
	private float getStageRate() {
		ViewStage view = (ViewStage)tetViewStage;
		float rate = 0.15f;
		// Backgrounds 3, 7 and 10 scale the move vector differently, and all others use 0.15; e.g.
		// 300 becomes 45 at 0.15.
		switch (view.backImgNum) {
		case 3:
			rate = 0.17f;
			break;
		case 7:
			rate = 0.12f;
			break;
		case 10:
			rate = 0.20f;
			break;
		}
		return rate;
	}

	// ------------------------------------------------------------------------
	public void upDate() {
		super.upDate();

	}
	public void upDateCmdBtn() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawUnitInfo(targetSupportFlag ? targetPlayer : targetEnemy, canvas);
		drawUnitInfo(tetMy, canvas);
	}

	// ------------------------------------------------------------------------
	//ターゲットの変更
	protected void targetChangeAfter() {
		sound.playSE(2);
		upDateStatusArea();
		upDateCmdBtn();
	}

	// ------------------------------------------------------------------------
	public void initView(int ww, int hh, int px, int py) {
		super.initView(ww, hh, px, py);

		DataUnit unit = (DataUnit)tetMy;
		initTarget(unit, tetEnemyData[unit.cellIdx]);
		initViewStatus();
		autoBattleBtnInit(466, 2395, 160);
		itemOpenBtnInit(640, 2395, 160);
		chatOpenBtnInit(814, 2395, 160);
		autoItemBtnInit(1067, 2369, 280, 186);
		timeUpGaugeInit(30, 2495, 406, 60);
		endBtnInit(1150);

		strategyWindowInit(310, 1800, 820, 3);
		initViewContinue(1275, context);
		addView();
	}

	// ------------------------------------------------------------------------
	protected void addView() {
		addView(viewContinue);
	}

	// ------------------------------------------------------------------------
	private void initViewContinue(int y, Context context) {
		viewContinue.initView(y, context);
		viewContinue.addTips("蘇生アイテムがあれば復活できるかも・・・");
		viewContinue.addTips("負けても勝点は手に入るよ!");
		viewContinue.addTips("味方のために通信は維持しよう");
		viewContinue.addTips("HPが100万以上になると...");
		viewContinue.addTips("必殺状態になると、攻撃も防御も上がるよ");
	}

	// ------------------------------------------------------------------------
	private void initViewStatus() {
		for (TETDataUnit unit : tetUnitData) {
			int baseX = unit.isMy ? 820 : 320;
			final int baseY = 2195;
			final int baseW = 300;
			final int baseH = 50;
			final int margin = 10;
			int x = unit.isMy ? 1160 : 40;
			paramGaugeInit(unit, baseX, baseY, baseW, baseH, margin);
			hpGaugeInit(unit, baseX, baseY-60, baseW, baseH - margin, "", 38);

			final int subW = 240;
			final int subH = baseH - margin;
			baseX = x;
			actGaugeInit(unit, baseX, baseY-120, subW, subH, "行動ゲージ", 26);
			sklGaugeInit(unit, baseX, baseY+130, subW, subH, "必殺ゲージ", 26);
			//--------
			boolean isR = !unit.isMy;
			nameLabelInit(unit, isR ? 470 : 970, 2095, 36);
			stateLabelInit(unit, isR ? 160 : 1280, 2145, 28);
			chrImgInit(unit, isR ?  65 : 1185, 2130, 190);
			//--------
			sklFlashInit(unit, isR ?   5 : 1125, 2070, 310);
			int w = 55;
			stateIconInit(unit, x, baseY+172, w);
		}
		//スキルアイコン
		canSklAuraInit(1175, 2180, 210, 145);
		canSklLabelInit(1280, 2260, 36.0F);
	}
	//------------------------------------------------------------------------
	protected void onTapChrBtn(int unitIdx) {
		// Tapping an opponent's portrait cycles the enemy target; tapping the own portrait uses
		// the skill when possible, otherwise cycles the support target.
		if (!tetUnitData[unitIdx].isMy) {
			targetChangeNext(targetEnemy, true);
		} else {
			if (canSklUse()) {
				sklUse();
			} else {
				targetChangeNext(targetPlayer, false);
			}
		}
	}
	public void upDateStatusArea() {
		paramGaugeUpDate(targetSupportFlag ? targetPlayer : targetEnemy, tetMy);
	}
	private void sklUse() {
		DataUnit myUnit = (DataUnit)tetMy;
		sound.playSE(22);
		myUnit.resetSkl();
		myUnit.sklState = 1;
		upDateCmdBtn();
		// Skill use during a move lengthens it by 10 frames and calls moveUp twice.
		if (myUnit.moveCount > 0) {
			myUnit.moveCount += 10;
			myUnit.moveUp();
			myUnit.moveUp();
		}
	}


	// ------------------------------------------------------------------------
	public void loadBitmap() {
		super.loadBitmap();
	}
	public void doRelease() {
		super.doRelease();
	}
}
