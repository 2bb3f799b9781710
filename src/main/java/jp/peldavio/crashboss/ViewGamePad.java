/*
 * Handles the battle screen's touch controls and status panel for the player's own unit. A touch
 * that starts and ends on the same unit retargets to it. A drag that begins inside the stage while
 * the own unit is alive with a full action gauge draws a launch arrow. Releasing that drag passes
 * the vector to setMoveStart, which turns it into a direction code, a scaled move vector and a
 * power of 0–120. arrowPointerId links these touch events: -1 means no pointer owns the arrow.
 */
package jp.peldavio.crashboss;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import jp.peldavio.tet.TETCrashArrow;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewGamePad;

class ViewGamePad extends TETViewGamePad {
	private int arrowPointerId = -1;//矢印用
	
	ViewGamePad(Context context) {
		super(context);
	}
	
	@Override
	protected void onTapAutoBattleBtn() {
		super.onTapAutoBattleBtn();
		//自動戦闘を解除した場合は矢印をリセット
		if (!tetMy.autoFlag) {
			arrowReset(tetMy);
		}
	}
	
	/*
	 * プレイヤー選択設定
	 */
	@Override
	protected void targetChangeAfter() {
		sound.playSE(2);
		upDateStatusArea();
		upDateCmdBtn();
	}
	
	//アイコンタップでターゲット切替、自分のアイコンなら必殺
	@Override
	protected void onTapChrBtn(int index) {
		// The tapped unit only decides the branch. Any other unit's icon cycles to the next enemy
		// target rather than selecting that unit.
		TETDataUnit nextTarget = tetUnitData[index];
		if (!nextTarget.isMy) {
			targetChangeNext(targetEnemy, true);
		} else {
			//自分のアイコン、条件を満たしていれば必殺
			if (canSklUse()) {
				sklUse((DataUnit) tetMy);
			} else {
				targetChangeNext(targetPlayer, false);
			}
		}
	}
	
	/*
	 * タッチイベント
	 */
	@Override
	protected void touchEvent(int actionMask, int touchId, float x, float y, MotionEvent m) {
		// Runs only when the mask passed in is ACTION_CANCEL but the event's own action differs,
		// so a genuine system cancel never retargets.
		if (actionMask == MotionEvent.ACTION_CANCEL && m.getActionMasked() != MotionEvent.ACTION_CANCEL) {
			PointF firstPt = getTouchFirst(touchId);
			PointF nowPt = new PointF(x, y);
			for (TETDataUnit unit: tetUnitData) {
				// The start and current points must both hit the same unit, so a drag across units
				// does not retarget. The first match in tetUnitData wins.
				if (unit.isTouch(firstPt.x, firstPt.y) && unit.isTouch(nowPt.x, nowPt.y)) {
					tetViewGamePad.targetChange(unit);
					break;
				}
			}
			viewChatBox.closeBox();
		}
		//矢印操作
		touchEventArrow(actionMask, touchId, x, y, m);
	}

	//操作用矢印
	private void touchEventArrow(int actionMask, int touchId, float eventX, float eventY, MotionEvent m) {
		// A dead unit or one whose action gauge is not full gets no arrow input at all.
		if (tetMy.isDeath() || !tetMy.isActMax()) return;
		TETCrashArrow arrow = tetMy.crashArrow;
		
		if (actionMask == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < m.getPointerCount(); i++) {
				int id = m.getPointerId(i);
				if (id == arrowPointerId) {
					float nowX = m.getX(i);
					float nowY = m.getY(i);
					PointF startPt = getTouchFirst(id);
					// The vector is start minus current, so the arrow points opposite to the
					// finger's drag.
					arrow.upDate(startPt.x - nowX, startPt.y - nowY);
					break;
				}
			}
		} else if (actionMask == 1) {//タッチ開始
			// Only one pointer may steer the arrow; further fingers are ignored until it is
			// released.
			if (arrowPointerId != -1) return;
			//ステージ外のタッチは受けつけない
			if (eventY > tetViewStage.frame.height) return;
			arrowPointerId = touchId;
			arrow.drawState = 0;
		} else if (actionMask == MotionEvent.ACTION_CANCEL) {
			// Only the pointer that claimed the arrow may release it.
			if (arrowPointerId != touchId) return;
			arrowPointerId = -1;
			PointF startPt;
			float direX, direY;
			// A release launches a move only if drawState is 1. Touches that never reached that
			// state are dropped.
			if (arrow.drawState == 1) {
				arrow.drawState = 0;
				startPt = getTouchFirst(touchId);
				direX = startPt.x - eventX;
				direY = startPt.y - eventY;
				setMoveStart((DataUnit) tetMy, direX, direY);
			}
		}
	}
	
	/**
	 * Clears the arrow and, for the own unit, frees the pointer slot so a new drag can start.
	 */
	void arrowReset(TETDataUnit unit) {
		unit.crashArrow.drawState = 0;
		if (unit.isMy) {
			arrowPointerId = -1;
		}
	}
	
	void setMoveStart(DataUnit unit, float direX, float direY) {
		//移動方向を決める、XYどちらか長い方
		float absX = Math.abs(direX);
		float absY = Math.abs(direY);
		float absFrag;
		int dir;
		
		float flickLimit = 300;//フリック長さの上限
		
		// The longer axis sets the direction. A tie goes to the Y branch. Codes are 3 for +X, 1
		// for −X, 0 for +Y and 2 for −Y.
		if (absX > absY) {//X方向
			if (absX > flickLimit) {
				direX = direX > 0 ? flickLimit : - flickLimit;
				// Scales the shorter axis by the same factor to keep the angle. For example,
				// (−600, 150) becomes (−300, 75), so dir = 1.
				direY *= flickLimit / absX;
			}
			dir = direX > 0 ? 3 : 1;
		} else {//Y方向
			if (absY > flickLimit) {
				direY = direY > 0 ? flickLimit : - flickLimit;
				direX *= flickLimit / absY;
			}
			dir = direY > 0 ? 0 : 2;
		}
		float rate = getStageRate();
		direX *= rate;
		direY *= rate;
		
		//長い方の距離を0~120に変換
		if (absX > absY) {
			absFrag = absX;
		} else {
			absFrag = absY;
		}
		float absLimitRate;
		if (absFrag > flickLimit) {
			absFrag = flickLimit;
		}
		absLimitRate = absFrag / flickLimit;
		absFrag = 120 * absLimitRate;
		unit.moveStart(dir, direX, direY, (int)absFrag);
		
		GameBattle hunter = (GameBattle) tetBattle;
		//オーラ中は一定の確率で連続行動
		if (unit.isAura && !unit.isDoubleAction && hunter.upDateCount % 2 != 0) {
			hunter.myGaugeMax();
			unit.isDoubleAction = true;
		} else {
			unit.resetAct();
			unit.isDoubleAction = false;
		}
		((ViewStage)tetViewStage).setEventMoveStart(unit);
	}
	
	private float getStageRate() {
		float rate = 0.15f;
		// Most backgrounds use 0.15. Backgrounds 3, 7 and 10 use their own rates. With 0.15, the
		// example vector (−300, 75) scales to (−45, 11.25).
		switch (((ViewStage)tetViewStage).backImgNum) {
		case 3: rate = 0.17f; break;
		case 7: rate = 0.12f; break;
		case 10: rate = 0.2f; break;
		}
		return rate;
	}
	
	/*
	 * スレッド系統
	 */
	@Override
	public void loadBitmap() {
		super.loadBitmap();
	}
	
	@Override
	public void upDate() {
		super.upDate();
		
	}

	@Override
	public void upDateStatusArea(){
		//選択中のターゲットと自キャラのステータスを表示
		paramGaugeUpDate(targetSupportFlag ? targetPlayer : targetEnemy, tetMy);
	}
	
	void sklUse(DataUnit priv) {
		// Enters the skill state. A unit already moving gets 10 extra move count and two moveUp
		// calls.
		priv.resetSkl();
		priv.sklState = 1;
		if (priv.moveCount > 0) {
			priv.moveCount += 10;
			priv.moveUp();
			priv.moveUp();
		}
		// Sound and button refresh apply only to the player's own unit, not to other units using a
		// skill.
		if (priv.isMy) {
			sound.playSE(22);
			upDateCmdBtn();
		}
	}
	
	/*
	 *描画系統 
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after super so the target's and own unit's info sit on top of the base pad.
		drawUnitInfo(targetSupportFlag ? targetPlayer : targetEnemy, canvas);
		drawUnitInfo(tetMy, canvas);
	}
	
	/*
	 * 準備系統
	 */
	@Override
	public void initView(int x, int y, int w, int h) {
		super.initView(x, y, w, h);
		
		// Needs at least one enemy; the first enemy becomes the initial target.
		initTarget((DataUnit) tetMy, tetEnemyData[0]);
		initViewStatus();
		autoBattleBtnInit(466, 2395, 160);
		itemOpenBtnInit(640, 2395, 160);
		chatOpenBtnInit(814, 2395, 160);
		autoItemBtnInit(1067, 2369, 280, 186);
		endBtnInit(1150);
		strategyWindowInit(310, 1800, 820, 3);
		difficultyLabelInit(25, 2515, tetActivity.gameSetting, 54);
		
		// Must run before addView, which attaches viewContinue.
		initViewContinue(1275, context);
		addView();
	}
	
	@Override
	protected void addView(){
		addView(viewContinue);
	}

	private void initViewContinue(int y, Context context) {
		viewContinue.initView(y, context);
		viewContinue.addTips("蘇生アイテムがあれば復活できるかも・・・");
		viewContinue.addTips("負けても勝点は手に入るよ!");
		viewContinue.addTips("味方のために通信は維持しよう");
		viewContinue.addTips("HPが100万以上になると...");
		viewContinue.addTips("必殺状態になると、攻撃も防御も上がるよ");
		viewContinue.addTips("味方に続けて敵に当たればチェインが発生するよ");
		viewContinue.addTips("チェイン数が多いほど与えるダメージが増えるよ");
		viewContinue.addTips("移動速度によっても与えるダメージは変わるよ");
		viewContinue.addTips("シールドがあれば一部の特殊攻撃を防げるよ");
		viewContinue.addTips("状態異常の確率は相手との戦力差によって変わるよ");
		viewContinue.addTips("全員生きている状態で勝利すれば勝点が増えるよ");
	}

	private void initViewStatus() {
		//ステータスエリア
		for (TETDataUnit unit: tetUnitData) {
			//パラメータゲージ
			int xValArea = unit.isMy ? 820 : 320;
			int xChrArea = unit.isMy ? 1160 : 40;
			paramGaugeInit(unit, xValArea, 2195, 300, 50, 10);
			//HPゲージ
			hpGaugeInit(unit, xValArea, 2135, 300, 40, "", 38);
			//アクションゲージ
			actGaugeInit(unit, xChrArea, 2075, 240, 40, "行動ゲージ", 26);
			//必殺ゲージ
			sklGaugeInit(unit, xChrArea, 2325, 240, 40, "必殺ゲージ", 26);
			//名前ラベル
			nameLabelInit(unit, unit.isMy ? 970 : 470, 2095, 36);
			//状態ラベル
			stateLabelInit(unit, unit.isMy ? 1280 : 160, 2145, 28);
			//顔画像
			chrImgInit(unit, unit.isMy ? 1185 : 65, 2130, 190);
			//必殺フラッシュ
			sklFlashInit(unit, unit.isMy ? 1125 : 5, 2070, 310);
			//状態異常アイコン
			stateIconInit(unit, xChrArea, 2367, 55);
		}
		canSklAuraInit(1175, 2180, 210, 145);
		canSklLabelInit(1280, 2260, 36);
	}

	@Override
	public void doRelease() {
		super.doRelease();
	}

	@Override
	public void upDateCmdBtn() {
	}

}
