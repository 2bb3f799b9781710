/*
 * Runs the per-frame simulation of the stage: it replays unit events and attack results, moves
 * units, resolves collisions and draws the units, gimmicks, effects and labels. Each frame first
 * replays events and attack results whose counters changed since last seen. Every moving unit then
 * starts its move and sets attack flags before any unit resolves unit, gimmick and wall hits and
 * ends its move, so all units act on the same frame's positions. Events are packed as
 * event*100+param into sendEventNum with sendEventIdx bumped, then decoded by doEvent when the
 * counter change is seen.
 */
package jp.peldavio.crashgroup;

import android.content.Context;
import android.graphics.Canvas;

import jp.peldavio.tet.TETCrashChain;
import jp.peldavio.tet.TETDataUnit;

class ViewStage extends ViewStageSystem {

	ViewStage(Context context) {
		super(context);
		effect = new GameEffect(context);
		chain = new TETCrashChain(context);

	}

	//*****************************************************************************
	protected boolean isControlUnit(TETDataUnit unit) {
		// A unit is driven locally when it is the player's own, or a CPU unit on the host.
		return unit.isMy || (tetActivity.isHost() && unit.isCpu);
	}

	void upDate() {

		//イベント
		for (DataUnit unit : unitData) {
			// Comparing against the saved counter runs each event once, however many frames pass
			// before it is seen.
			if (unit.sendEventIdxSave != unit.sendEventIdx) {
				unit.sendEventIdxSave  = unit.sendEventIdx;
				doEvent(unit);
			}
		}

		//フラグ
		for (DataUnit unit : unitData) {
			if (unit.sendAtkIdxSave != unit.sendAtkIdx) {
				unit.sendAtkIdxSave = unit.sendAtkIdx;
				hitAtkFlagCheck(unit);
			}
		}

		for (DataUnit unit : unitData) {
			if (unit.moveCount > 0 || unit.hitMoveCount > 0) {
				//連撃チェック
				chain.moveUpDateStart(unit);
				//まず移動
				unit.moveUpDateStart();
				hitUnitSetAtkFlag(unit);
			}
		}
		//移動更新
		for (DataUnit unit : unitData) {
			if (unit.moveCount > 0 || unit.hitMoveCount > 0) {
				hitUnitCheck(unit);
				hitGmkCheck(unit);
				hitWallCheck(unit);
				unit.moveUpDateEnd();

				//移動終了時
				boolean isEnd = unit.moveCount <= 0;
				chain.moveUpDateEnd(unit, isEnd);
			}
		}
//---------------------------------------------------------
		super.upDateDraw();

	}

	//*****************************************************************************
	private void hitAtkFlagCheck(DataUnit attack) {
		boolean isHost = activity.isHost();
		//自分にあたっているユニット
		for (DataUnit hit : unitData) {
			if (attack.isHitAtkFlag(hit)) {
				boolean isDmg = attack.isDmgAtkFlag(hit);
				// sendAtkDmgFlag counts hits in the chain, so a value of 3 gives chainCount 2, a
				// label of 2, and a damage rate raised by 1.6.
				int chainCount = attack.sendAtkDmgFlag - 1;
				//当たり時のエフェクト
				if (isDmg) {
					if (attack.sklState == 1 || attack.stAtkUp == 1) {
						sound.playSE(8);
						effect.setEffExplosion(hit);
					} else {
						sound.playSE(27);
						effect.setEffHit(hit);
					}
					//アタックモーション
					if (attack.isAlive()) {
						attack.setMotionAtk();
					}
					//連撃
					if (chainCount > 0) {
						if (attack.isMy) hit.setLabelChainBlue(chainCount);
						else			 hit.setLabelChainRed(chainCount);
					}
				} else {
					sound.playSE(27);
				}
				//－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
				//当たり判定
				if (hit.isMy || (isHost && hit.isCpu)) {
					if (isDmg) {
						float rate = attack.getDmgRate(hit);
						//連撃
						if (chainCount > 0) {
							rate += 0.8f * chainCount;
						}
						tetBattle.setDmg(attack, hit, rate);
					}
					hit.hitMoveStart(attack);
				}
			}
		}
	}
	//ユニットに当った次フレーム
	private void hitUnitSetAtkFlag(DataUnit a) {
		for (DataUnit b : unitData) {
			if (a.idx != b.idx) {
				if (a.isHitNext(b)) {
					a.setAtkFlag();
					chain.hitUnit(a, b);
				}
			}
		}
	}
	//ユニットとの当たり
	private void hitUnitCheck(DataUnit a) {
		for (DataUnit b : unitData) {
			if (a.idx != b.idx) {
				if (a.isHitNext(b)) {
					a.moveDirection(b);
				}
			}
		}
	}
	//ギミックとの当たり
	private void hitGmkCheck(DataUnit unit) {
		for (DataGmk gmk : gmkListAll) {
			if (unit.isHitNext(gmk)) {
				if (isMoveDirection(gmk)) {
					unit.moveDirection(gmk);
					chain.addPointFlagSet(unit);
				}
				//イベント
				if (gmk.isGmkEvent(unit)) {
					setEventGmk(unit, gmk.idx);
					//--------
					super.hitGmk(unit, gmk);
				}
			}
		}
	}
	//壁
	private void hitWallCheck(DataUnit unit) {
		final int xMin = 48;
		// Bounds shrink by the unit size so its whole body stays inside; baseSize 96 gives xMax
		// 1296, and crossing it clamps the position and turns direction to 3.
		int xMax = 1392 - (int)unit.baseSize;
		if (unit.nextBaseX < xMin) {
			unit.nextBaseX = xMin;
			unit.moveDirection(1);
			hitWallLeft(unit);
		} else if (unit.nextBaseX > xMax) {
			unit.nextBaseX = xMax;
			unit.moveDirection(3);
			hitWallRight(unit);
		}
		final int yMin = 48;
		int yMax = 1952 - (int)unit.baseSize;
		if (unit.nextBaseY < yMin) {
			unit.nextBaseY = yMin;
			unit.moveDirection(2);
			hitWallTop(unit);
		} else if (unit.nextBaseY > yMax) {
			unit.nextBaseY = yMax;
			unit.moveDirection(0);
			hitWallBottom(unit);
		}
	}
	//--------------------------------------------------------------------------
	//ユニットのイベント
	void setEventMoveStart(DataUnit unit) {
		if (unit.isDoubleAction) {
			setEvent(unit, 2, 0);
		} else {
			setEvent(unit, 1, 0);
		}
	}
	void setEventGmk(DataUnit unit, int gmkIdx) {
		setEvent(unit, 9, gmkIdx);
	}
	private void setEvent(DataUnit unit, int event, int param) {
		// param must stay within 0 to 99; gimmick 4 packs as 904 and decodes as event 9, param 4.
		unit.sendEventNum = (event * 100) + param;
		unit.sendEventIdx++;
	}
	private void doEvent(DataUnit unit) {
		final int event = unit.sendEventNum / 100;
		final int param = unit.sendEventNum % 100;
		switch (event) {
		case 1:
			unit.setMotionJump();
			sound.playSE(12, 0.2f);
			effect.setEffCharge(unit);
			break;
		case 2:
			unit.setMotionJump();
			unit.setLabelDoubleAction();
			sound.playSE(12, 0.5f);
			effect.setEffCharge(unit);
			break;
		case 9:
			hitGmkEvent(unit, param);
			break;
		}
	}
	//--------------------------------------------------------------------------
	public void initView(int ww, int hh, int px, int py) {
		super.initView(ww, hh, px, py);
		super.startWinPointInit(activity.winPoint);
		super.startCountInit(1275, 80);
		super.gameOverInit(1000);
		addView();
	}

	//--------------------------------------------------------------------------
	protected void drawCanvas1(boolean upDate, Canvas canvas) {
		super.drawCanvas1(upDate, canvas);
		chain.drawCanvas(canvas);
	}

	protected void drawCanvas2(boolean upDate, Canvas canvas) {
		super.drawCanvas2(upDate, canvas);
		for (DataGmk item : gmkListAll) {
			item.drawCanvas(upDate, canvas);
		}
		for (DataUnit unit : unitData) {
			unit.drawUnit(upDate, canvas);
		}
		//エフェクト
		effect.drawCanvas(canvas);
		//ラベル
		for (DataUnit unit : unitData) {
			unit.drawCanvasDmgLabel(canvas);
			unit.drawCanvasTalk(canvas);
		}
	}

	//--------------------------------------------------------------------------
	public void loadBitmap() {
		super.loadBitmap();
	}

	public void doRelease() {
		super.doRelease();
		// Nulling after release makes a second call skip the effect.
		if (effect != null) {
			effect.doRelease();
			effect = null;
		}
	}

}
