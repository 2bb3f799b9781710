/*
 * Turns on-screen pad input into actions for the player's unit each frame and builds the battle
 * status display. upDate runs the superclass update, then the move, jump and attack handlers in
 * that order, but skips the handlers once the unit is dead or the battle has not started. The jump
 * and attack handlers spot a new press by comparing this frame's button with the last frame's.
 * They treat two presses within 6 frames as a double tap, which gives a super jump or a blow
 * attack. An attack is packed into sendAtkNum as direction × 1000 + type, and atkFlagDo later
 * unpacks it to play sounds and create attack data.
 */
package jp.peldavio.actiongroup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewGamePadAction;

/**
 * ゲーム画面パッド
 */

class ViewGamePad extends TETViewGamePadAction{

	//ダブルタップ処理用用データ
	private long atkBtnDoubleTapCount;						//カウント
	/**
	 * Starting at -10 means the first press gives 1 - (-10) = 11, which is above 6, so it never
	 * counts as a double tap.
	 */
	private long atkBtnDoubleTapCountSave = -10;			//カウント保持
	private long jumpBtnDoubleTapCount;						//カウント
	private long jumpBtnDoubleTapCountSave = -10;			//カウント保持
	
	/**
	 * Button state from the previous frame, used to act only on the frame a button goes down.
	 */
	private boolean isAtkBtnSave;
	private boolean isJumpBtnSave;

	//速射
	private int quickDelayInterVal;

	//ターゲット取得
	int targetUnitIdxGet(){
		// The target comes from targetSupportFlag, and 0 is returned when there is none.
		TETDataUnit target = targetSupportFlag ? targetPlayer : targetEnemy;
		return target == null ? 0 : target.idx;
	}
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	ViewGamePad(Context context){
		super(context);
	}

	//フリック処理：回避動作
	@Override
	protected void screenFlick(float a_diffX, float a_diffY){
		doDodge((DataUnit)tetMy, a_diffX, a_diffY);
	}

	//回避動作
	void doDodge(DataUnit a_unit, float a_diffX, float a_diffY){
		//動作量
		final float MOVE_POWER = 30;

		// A dodge is dropped when the unit is dead, frozen or the battle has not started, and also
		// when useDodge returns false.
		if(a_unit.isDeath() || a_unit.stFreeze != 0 || !tetBattle.isBattleStart()){
			return;
		}
		if(!a_unit.useDodge()){
			return;
		}
		// The angle is in degrees, from -180 to 180.
		float a_o = (float)(Math.atan2(a_diffY, a_diffX) * 180 / Math.PI);				//角度を求める
		a_unit.direction = unitDirection(a_o);
		// Keeps the flick angle as the attack direction while the move button is not held.
		if(a_unit.isMy && !isMoveBtn){
			moveBtnAngle = a_o;
		}
		a_unit.setMotionRotate();
		//動作をセット
		float a_max = (Math.abs(a_diffX) > Math.abs(a_diffY)) ? Math.abs(a_diffX) : Math.abs(a_diffY);
		// Scales the flick so its larger axis becomes 30; for example, a flick of (60, 20) gives a
		// scale of 30/60 = 0.5 and a move of (30, 10).
		a_max = MOVE_POWER / a_max;
		a_unit.hitMoveSet(a_diffX * a_max, a_diffY * a_max, 10);
		a_unit.resetAct();

		a_unit.sendDodgeIdx++;
	}

	//パッドアップデート処理
	@Override
	public void upDate(){
		super.upDate();
		DataUnit a_my = (DataUnit)tetMy;
		if(a_my.isDeath() || !tetBattle.isBattleStart()){
			return;
		}
		//各種ボタンの処理
		moveBtnOperation(a_my);
		jumpBtnOperation(a_my);
		atkBtnOperation(a_my);
	}

	//移動ボタンの処理
	private void moveBtnOperation(DataUnit a_unit){
		if(isMoveBtn){
			a_unit.direction = unitDirection(moveBtnAngle);
			a_unit.movePowerX = movePowerGetX();
			// On ice the horizontal power is kept for 25 counts instead of 1.
			a_unit.movePowerXCount = a_unit.iceLandingFlag() ? 25 : 1;
			a_unit.downPower = downPowerGet();
		}else{
			a_unit.downPower = 0f;
		}
	}

	//ジャンプボタンの処理
	private void jumpBtnOperation(DataUnit a_unit){
		// Counts up every frame so the gap between presses can be measured.
		jumpBtnDoubleTapCount++;
		if(!isJumpBtnSave && isJumpBtn){
			//kabe飛びチェック
			if(a_unit.wallLandingState != 0 && !a_unit.landingFlag){
				jumpStart(a_unit);
				jumpBtnDoubleTapCountSave = 0;
			}else{
				//ダブルタップチェック
				long a_v = jumpBtnDoubleTapCount;
				a_v -= jumpBtnDoubleTapCountSave;
				jumpBtnDoubleTapCountSave = jumpBtnDoubleTapCount;
				// For example, a press at frame 100 and another at frame 104 give a_v = 4, so a
				// super jump starts.
				if(a_v <= 6){
					jumpSuperStart(a_unit);
					jumpBtnDoubleTapCountSave = 0;
				}else{
					jumpStart(a_unit);
				}
			}
		}
		isJumpBtnSave = isJumpBtn;
		// While the wait count runs, for example 10 frames after a super jump, letting go of the
		// button does not cut the rise; auto-controlled units keep it as well.
		if(a_unit.jumpPowerResetWaitCount > 0){
			a_unit.jumpPowerResetWaitCount--;
		}else if(!isJumpBtn && !a_unit.autoFlag){
			a_unit.jumpPowerCount = 0;
		}
	}

	//ジャンプ処理
	void jumpStart(DataUnit a_unit){
		boolean a_flag = true;
		if(a_unit.wallLandingState != 0 && !a_unit.landingFlag){
			// A wall jump pushes 50 away from the wall (+50 when wallLandingState is 1) and 40
			// upward.
			a_unit.hitMoveSet(a_unit.wallLandingState == 1 ? 50 : -50, -40, 5);
		}else if(a_unit.jumpUseNum < 2){
			if(!a_unit.landingFlag){
				a_unit.jumpUseNum++;
			}
		}else{
			a_flag = false;
		}
		if(a_flag){
			sound.playSE(31);
			a_unit.jumpPower = -80f;
			a_unit.jumpPowerCount = 8;
			a_unit.jumpPowerResetWaitCount = 0;
			a_unit.jumpImgFix();
		}
	}

	//スーパージャンプ処理
	void jumpSuperStart(DataUnit a_unit){
		// Uses the same air-jump limit, but with power -130 held for 13 counts.
		if(a_unit.jumpUseNum >= 2){
			return;
		}
		if(!a_unit.landingFlag){
			a_unit.jumpUseNum++;
		}
		sound.playSE(31);
		a_unit.jumpPower = -130f;
		a_unit.jumpPowerCount = 13;
		a_unit.jumpPowerResetWaitCount = 10;
		a_unit.jumpImgFix();
	}

	//攻撃ボタンの処理
	private void atkBtnOperation(DataUnit a_unit){
		atkBtnDoubleTapCount++;
		if(!isAtkBtnSave && isAtkBtn){
			long a_v = atkBtnDoubleTapCount;
			a_v -= atkBtnDoubleTapCountSave;
			atkBtnDoubleTapCountSave = atkBtnDoubleTapCount;
			// A double tap fires a blow attack and holds off the normal attack for 5 frames.
			if(a_v <= 6){
				atkFlagSetBlow(a_unit);
				atkBtnDoubleTapCountSave = 0;
				a_unit.atkDelay = 5;
			}
		}
		isAtkBtnSave = isAtkBtn;
		// Holding the button repeats the attack each time atkDelay runs out.
		if(a_unit.atkDelay > 0){
			a_unit.atkDelay--;
		}else if(isAtkBtn){
			atkStart(a_unit, moveBtnAngle);
		}
		if(quickDelayInterVal > 0){
			--quickDelayInterVal;
		}
	}

	//攻撃処理
	void atkStart(DataUnit a_unit, float a_angle){
		atkFlagSet(a_unit, a_angle);
		// With aura, a delay of 5 is used only when the 10-frame window has expired, so quick and
		// normal delays take turns.
		if(a_unit.isAura && quickDelayInterVal <= 0){
			quickDelayInterVal = 10;
			a_unit.atkDelay = 5;
		}else{
			a_unit.atkDelay = 10;
			if(a_unit.sklState == 0){
				a_unit.resetAct();
			}
		}
		// The skill state lasts for a single attack.
		a_unit.sklState = 0;
		upDateCmdBtn();
	}

	//攻撃フラグセット
	private void atkFlagSet(DataUnit a_unit, float a_angle){
		int a_dir = DataAtk.atkDirectionEnc(a_angle);
		// Type 101 marks a skill attack; otherwise the type is a percentage of actVal. For
		// example, direction 3 with actVal 500 gives 3 × 1000 + 50 = 3050.
		a_angle = a_unit.sklState == 1 ? 101 : a_unit.actVal / 1000f * 100;
		a_unit.sendAtkNum = a_dir * 1000 + (int)a_angle;
		a_unit.sendAtkIdx++;
	}
	//吹っ飛ばし攻撃フラグセット
	void atkFlagSetBlow(DataUnit a_unit){
		final int NUM = 102;
		// A blow costs 100 skill, with the result kept at 0 or above.
		a_unit.sklVal -= 100f;
		if(a_unit.sklVal < 0){
			a_unit.sklVal = 0;
		}
		a_unit.sendAtkNum = NUM;
		a_unit.sendAtkIdx++;
	}

	//攻撃実行処理
	void atkFlagDo(DataUnit a_unit){
		//角度と種類の計算
		int a_dir = a_unit.sendAtkNum / 1000;
		// For example, 3050 gives direction 3 and type 50.
		int a_type = a_unit.sendAtkNum % 1000;
		//特殊処理
		if(a_type == 102){
			atkFlagDoBlow(a_unit);
			return;
		}
		// The player gets the blue paint only for type 100 and otherwise none; enemies use red2
		// for type 100 and red1 for any other type.
		Paint a_paint = null;
		if(a_unit.isPlayer()){
			//プレイヤー
			if(a_type == 100){
				a_paint = atkImgPaintBlue;
			}
		}else{
			//敵ユニット
			a_paint = (a_type == 100) ? atkImgPaintRed2 : atkImgPaintRed1;
		}
		DataAtk a_atk;
		if(a_type == 101){
			//必殺
			sound.playSE(16, 1.0f);
			sound.playSE(19, 0.3f);
			tetViewStage.screenFlashBack(40, 0xFF000000, 100);
			a_atk = DataAtk.createAtkSkl(a_unit, a_type, a_dir, atkImgSkl, a_paint);
		}else{
			//通常
			sound.playSE(15, 0.3f);
			a_atk = DataAtk.createAtkNormal(a_unit, a_type, a_dir, atkImgNormal, a_paint);
		}
		a_unit.setMotionAtk();
		((ViewStage)tetViewStage).atkDataAdd(a_atk);
	}
	//吹っ飛ばし攻撃処理
	private void atkFlagDoBlow(DataUnit a_unit){
		sound.playSE(23, 1.0f);
		((ViewStage)tetViewStage).effect.setEffBlow(a_unit);
		float a_this_x = a_unit.getBaseCenterX();
		float a_this_y = a_unit.getBaseCenterY();
		DataUnit[] a_targetData;
		float a_x;
		float a_y;
		a_targetData = ((BattleActivity)tetActivity).getOpponentData(a_unit);
		for(DataUnit a_target : a_targetData){
			a_x = a_target.getBaseCenterX();
			a_y = a_target.getBaseCenterY();
			a_x -= a_this_x;
			a_y -= a_this_y;
			// Only opponents within 680 are pushed, and closer ones are pushed harder. For
			// example, dx 340 with dy 0 (set to -1) gives a_pow = (340·0.04 + 30)/340, which makes
			// a move of about (43.6, -0.13).
			if(a_x * a_x + a_y * a_y < 680 * 680){
				a_x = a_target.getBaseCenterX() - a_this_x;
				a_y = a_target.getBaseCenterY() - a_this_y;
				// Stops a zero divisor when the target sits exactly on the unit, and adds a small
				// upward push.
				if(a_y == 0){
					a_y = -1;
				}
				float a_div = Math.abs(a_x) > Math.abs(a_y) ? Math.abs(a_x) : Math.abs(a_y);
				float a_pow = (680 - a_div) * 0.04f + 30;
				a_pow /= a_div;
				a_target.hitMoveSet(a_x * a_pow, a_y * a_pow, 30);
			}
		}
	}

	//必殺技処理
	void sklUse(TETDataUnit a_unit){
		sound.playSE(22);
		a_unit.resetSkl();
		// Setting sklState to 1 makes the next attack be encoded as type 101.
		a_unit.sklState = 1;
		upDateCmdBtn();
	}

	//ボタン以外の描画
	@Override
	protected void onDraw(Canvas a_canvas){
		super.onDraw(a_canvas);
		//ステータスエリアの描画
		TETDataUnit a_target = targetSupportFlag ? targetPlayer : targetEnemy;
		drawUnitInfo(a_target, a_canvas);
		// Draws the target's info first, then the player's own.
		drawUnitInfo(tetMy, a_canvas);
	}

	//ターゲット変更後の処理
	@Override
	protected void targetChangeAfter(){
		sound.playSE(2);
		upDateStatusArea();
		upDateCmdBtn();
	}

	//画面の初期化
	@Override
	public void initView(int a_width, int a_height, int a_idx, int a_group){
		super.initView(a_width, a_height, a_idx, a_group);
		//ターゲット設定
		DataUnit a_my = (DataUnit)tetMy;
		// The first target is the enemy in the same cell as the player.
		initTarget(a_my, tetEnemyData[a_my.cellIdx]);
		//ステータス初期化
		initViewStatus();
		autoBattleBtnInit(366, 2395, 160);
		itemOpenBtnInit(540, 2395, 160);
		chatOpenBtnInit(714, 2395, 160);
		autoItemBtnInit(1067, 2369, 280, 186);
		timeUpGaugeInit(30, 2395, 406, 60);

		initViewContinue(1275, context);
		
		endBtnInit(850);
		strategyWindowInit(310, 1800, 820, 3);
		
		addView();
	}

	@Override
	protected void addView(){
		addView(viewContinue);
	}

	private void initViewContinue(int a_x, Context a_context){
		viewContinue.initView(a_x, a_context);
		viewContinue.addTips("蘇生アイテムがあれば復活できるかも・・・");
		viewContinue.addTips("負けても勝点は手に入るよ!");
		viewContinue.addTips("味方のために通信は維持しよう");
		viewContinue.addTips("HPが100万以上になると...");
		viewContinue.addTips("必殺状態になると、攻撃も防御も上がるよ");
		viewContinue.addTips("倒れた後は画面をスクロールして観戦できるよ");
	}

	//ステータス表示エリアの作成
	private void initViewStatus(){
		final int LEFT_HP = 820;
		final int RIGHT_HP = 320;
		final int LEFT_ACT = 1160;
		final int RIGHT_ACT = 40;
		// Own units are placed at HP x 820 and gauge x 1160, while the others are placed at 320
		// and 40.
		for(TETDataUnit a_unit : tetUnitData){
			int a_x = a_unit.isMy ? LEFT_HP : RIGHT_HP;
			int a_actX = a_unit.isMy ? LEFT_ACT : RIGHT_ACT;
			paramGaugeInit(a_unit, a_x, 1650, 300, 42, 10);
			hpGaugeInit(a_unit, a_x, 1650-53, 300, 38, "", 38);
			actGaugeInit(a_unit, a_actX, 1650-106, 240, 38, "行動ゲージ", 26);
			sklGaugeInit(a_unit, a_actX, 1650+108, 240, 38, "必殺ゲージ", 26);
			nameLabelInit(a_unit, a_unit.isMy ? LEFT_HP+150 : RIGHT_HP+150, 1650-87, 32);
			stateLabelInit(a_unit, a_unit.isMy ? 1280 : 160, 1650-44, 28);
			chrImgInit(a_unit, a_unit.isMy ? LEFT_HP+365 : RIGHT_HP-255, 1650-75, 190);
			sklFlashInit(a_unit, a_unit.isMy ? LEFT_HP+305 : RIGHT_HP-315, 1650-135, 310);
			stateIconInit(a_unit, a_actX, 1650+63, 45);
		}
		canSklAuraInit(1175, 1625, 210, 145);
		canSklLabelInit(1280, 1690, 36);
	}

	//ステータスエリアをタップ＝＞キャラボタンをタップと同じ処理
	@Override
	protected void onTapChrBtn(int a_idx){
		// Tapping an enemy moves to the next enemy target. Tapping an ally uses the skill if it is
		// ready, otherwise it moves to the next ally target.
		if(!tetUnitData[a_idx].isMy){
			targetChangeNext(targetEnemy, false);
		}else if(canSklUse()){
			sklUse(tetMy);
		}else{
			targetChangeNext(targetPlayer, false);
		}
	}
	
	//パワーエリアの更新
	@Override
	public void upDateStatusArea(){
		paramGaugeUpDate(targetSupportFlag ? targetPlayer : targetEnemy, tetMy);
		// Asks for a redraw so the updated gauges appear.
		postInvalidate();
	}

	//画像の読み込み
	@Override
	public void loadBitmap(){
		super.loadBitmap();
	}

	//リソースの解放
	@Override
	public void doRelease(){
		super.doRelease();
	}

	@Override
	public void upDateCmdBtn(){
	}
}
