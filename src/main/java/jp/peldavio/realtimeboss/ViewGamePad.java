/*
 * Battle control overlay. It turns taps into target changes or moves of the player's unit between
 * cells. It lays out six command buttons, a heal-count label and a blinking glow over the skill
 * button, and sends chosen commands to tetBattle. Buttons are indexed 0 to 5 in cmdBtnList, and
 * their view tags hold the same numbers, which setupCmdBtn, canPushCmdBtn and onTapCmdBtn all rely
 * on. upDateCmdBtnUI sets sklBtnEffFlag, and each upDate call then toggles the glow while the flag
 * holds. initView creates these views, so it must run before the update and draw methods use them.
 */
package jp.peldavio.realtimeboss;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETImgView;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETViewGamePad;

class ViewGamePad extends TETViewGamePad {

	private ArrayList<TETImgView> cmdBtnList;
	private TETLabel healUseNumLabel;
	private boolean sklBtnEffFlag;
	private TETImgView sklBtnEff;
	private int sklBtnEffInterval;

	@Override
	protected void touchEvent(int aMotion, int aPId, float aX, float aY, MotionEvent aEvent) {

		switch(aMotion) {
		//リセット時
		case MotionEvent.ACTION_CANCEL:
			// The body runs only when the caller passes ACTION_CANCEL as aMotion while the raw
			// event is some other action; a genuine cancel falls through to break.
			if (aEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) break;

			PointF pf = getTouchFirst(aPId);
			boolean used = false;

			for (TETDataUnit dUnit: tetUnitData) {

				// A unit is chosen only when both the first touch point and the current point lie
				// inside it.
				if (dUnit.isTouch(pf.x, pf.y) && dUnit.isTouch(aX, aY)) {

					// Dead enemies cannot become targets, but the tap is still consumed.
					if (!dUnit.isEnemy() || !dUnit.isDeath()) {
						tetViewGamePad.targetChange(dUnit);
					}
					used = true;
					break;
				}
			}

			// Cells are checked only when no unit took the tap.
			if (!used) {
				ViewStage vs = (ViewStage)tetViewStage;
				DataCell[] dCells = vs.getPlayerCellArr();
				for (DataCell dCell: dCells) {
					if (dCell.isTouch(pf.x, pf.y) && dCell.isTouch(aX, aY)) {
						DataUnit dMy = (DataUnit)tetMy;
						// The move is refused while my unit is acting or dead, but break still
						// stops at the first cell hit.
						if (!dMy.isAction && !dMy.isDeath()) {
							dCell.setTapFlash();
							vs.setCellChange(dMy, dCell.idx);
						}
						break;
					}
				}
			}
			viewChatBox.closeBox();
			break;
		}
	}

	//コンストラクタ-------------------------------------------
	ViewGamePad(Context context) {
		super(context);
	}

	//初期化----------------------------------------------------------------------------
	@Override
	public void setInstance(Context context) {
		super.setInstance(context);
	}

	@Override
	public void upDate() {

		super.upDate();

		if (sklBtnEffFlag) {
			// The counter is compared before it is incremented, so the glow toggles on every 12th
			// call: at compare values 0 to 10 nothing happens, and at 11 it resets to 0.
			if (sklBtnEffInterval++ > 10) {
				sklBtnEffInterval = 0;
				sklBtnEff.setHiddenReverse();
			}
		}
	}

	//描画----------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawUnitInfo(targetEnemy, canvas);
		drawUnitInfo(targetPlayer, canvas);
		healUseNumLabel.drawCanvas(canvas);
	}

	//選択処理----------------------------------------------------------------------------

	//ターゲットが変わった時の処理
	@Override
	protected void targetChangeAfter() {
		sound.playSE(2);
		upDateStatusArea();
		upDateCmdBtn();
	}

	@Override
	public void initView(int ox, int oy, int dpW, int dpH) {
		super.initView(ox, oy, dpW, dpH);

		initViewCmdBtn();
		initViewHealUseNumLabel();
		BattleActivity ba = (BattleActivity)tetActivity;
		initTarget(ba.my, ba.boss);
		initViewStatus();
		autoBattleBtnInit(553, 2380, 160);
		chatOpenBtnInit(727, 2380, 160);
		autoItemBtnInit(580, 2160, 280, 186);
		endBtnInit(1150);
		strategyWindowInit(310, 1800, 820);
		difficultyLabelInit(25, 2515, ba.gameSetting, 54);
		initViewContinue(1050, context);
		addView();
	}

	@Override
	protected void addView() {
		addView(viewContinue);
	}

	//継続ダイアログ-------------------------------------

	private void initViewContinue(int y, Context c){
		viewContinue.initView(y, c);
		viewContinue.addTips("蘇生アイテムがあれば復活できるかも・・・");
		viewContinue.addTips("負けても勝点は手に入るよ!");
		viewContinue.addTips("味方のために通信は維持しよう");
		viewContinue.addTips("連携やチェインの種類を覚えよう");
		viewContinue.addTips("前方は攻撃が高まるけど防御が下がるよ");
		viewContinue.addTips("後方は防御が高まるけど攻撃が下がるよ");
		viewContinue.addTips("シールドがあれば一部の特殊攻撃を防げるよ");
		viewContinue.addTips("状態異常の確率は相手との戦力差によって変わるよ");
		viewContinue.addTips("味方の状態異常を回復してあげよう");
		viewContinue.addTips("全員生きている状態で勝利すれば勝点が増えるよ");
		viewContinue.addTips("HPが100万以上になると...");
	}

	//ステータスエリア-----------------------------
	private void initViewStatus() {

		for (TETDataUnit dUnit: tetUnitData) {

			paramGaugeInit(dUnit, (dUnit.isPlayer())? 897: 243, 2200, 300, 58, 10);
			chrImgInit(dUnit, (dUnit.isPlayer())? 1240: 0, (dUnit.isPlayer())? 2190: 2170, (dUnit.isPlayer())? 200: 240);
		}
	}

	@Override
	protected void onTapChrBtn(int n) {
		if (tetUnitData[n].isEnemy()) {
			targetChangeNext(targetEnemy, true);
		}
		else {//味方
			targetChangeNext(targetPlayer, false);
		}
	}
	//アップデート処理-------------------------------------------------
	@Override
	public void upDateStatusArea() {
		paramGaugeUpDate(targetEnemy, targetPlayer);
	}

	//コマンドボタン--------------------------------------
	private void initViewCmdBtn() {

		int pW = 252;
		// The source art is 150 by 94, so a 252-wide button gets a height of round(157.92) = 158.
		int pH = Math.round(pW / 150.0f * 94);

		// Five slots leave six equal gaps; a 1440-wide frame gives (1440 - 1260) / 6 = 30.
		int space = (frame.width - pW * 5) / 6;

		ArrayList<TETImgView> cList = new ArrayList<TETImgView>(6);

		//スキルボタンはチャージボタンと同じ位置に置く
		for (int i=0; i<6; i++) {
			// Button 5 reuses slot 4's x so skill and charge overlap; with a gap of 30 that is 30
			// + 4 * 282 = 1158.
			int x = space + ((i != 5)? i: 4) * (space + pW);
			int y = 1940;

			TETImgView iv = new TETImgView(context);
			addView(iv, x, y, pW, pH);

			setupCmdBtn(i, iv);

			cList.add(iv);
		}

		cmdBtnList = cList;

		initViewSklBtnEff(cList.get(5));
	}

	private void setupCmdBtn(int n, TETImgView iv) {
		
		switch (n) {
		
		case 0:
			iv.loadImageName("attack_button");
			break;
		case 1:
			iv.loadImageName("defense_button");
			break;
		case 2:
			iv.loadImageName("item_jp");
			break;
		case 3:
			iv.loadImageName("item_button");
			break;
		case 4:
			iv.loadImageName("charge_button");
			break;
		case 5:
			iv.loadImageName("skill_button");
			break;
		}
		
		// Skill starts hidden because upDateCmdBtnUI swaps it with charge.
		if (n==5) {
			iv.setVisibility(View.INVISIBLE);
		}
		
		// All buttons except the item-box toggle start dimmed until upDateCmdBtnUI enables them.
		if (n != 2) {
			iv.setFilterBlack();
		}
		
		// The index is kept in the tag for onTapCmdBtn and canPushCmdBtn to read back.
		iv.setTag(Integer.valueOf(n));

		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onTapCmdBtn(arg0);
			}

		});
	}



	private void initViewSklBtnEff(TETImgView src) {

		float per = src.frame.width / 150.0f;

		int ox = src.frame.x;
		int oy = src.frame.y;
		int width = src.frame.width;
		int height = src.frame.height;
		// Art is scaled by the button's width ratio; a 252-wide button gives a ratio of 1.68, so
		// 370 by 302.
		int newWidth = Math.round(per * 220);
		int newHeight = Math.round(per * 180);

		// The glow is centred on the button; for 370 over 252 it shifts left by 59.
		ox = ox - (newWidth - width) / 2;
		oy = oy - (newHeight - height) / 2;

		TETImgView iv = new TETImgView(context);
		iv.setVisibility(View.INVISIBLE);
		iv.loadImageName("skill_button_eff");
		// The view is added at the origin and placed by translation.
		addView(iv, 0, 0, newWidth, newHeight);

		iv.setTranslationX(ox);
		iv.setTranslationY(oy);

		sklBtnEff = iv;
	}

	//コマンド送信ルーチン--------------------------------------------
	private synchronized void onTapCmdBtn(View arg0) {
		
		if (!canPushCmdBtn((Integer) arg0.getTag())) {
			return;
		}
		
		TETDataUnit dTarget = null;
		int cmd = 0;
		// When set, defense, button 3 and charge go to the selected player instead of my own unit.
		boolean targetSelfFlag = targetSupportFlag;
		
		int n = (Integer) arg0.getTag();
		
		switch (n) {
		
		case 0://攻撃
			dTarget = targetEnemy;
			cmd = 1;
			break;
		case 1://防御
			dTarget = (targetSelfFlag)? targetPlayer: tetMy;
			cmd = 2;
			break;
		case 2://アイテムボックスの開閉
			// The item box only toggles; cmd stays 0, so no command is sent.
			AlphaAnimation alpha = new AlphaAnimation(0.5f, 1.0f);
			alpha.setDuration(150);
			arg0.startAnimation(alpha);
			viewItemBox.openCloseBox();
			break;
		case 3:
			dTarget = (targetSelfFlag)? targetPlayer: tetMy;
			cmd = 3;
			break;
		case 4://チャージ
			dTarget = (targetSelfFlag)? targetPlayer: tetMy;
			cmd = 4;
			break;
		case 5://SKILL
			dTarget = targetEnemy;
			cmd = 5;
			break;
		}

		if (cmd != 0) {
			// A null target, such as no selected enemy, sends nothing.
			if (dTarget != null) {
				tetBattle.setCmd(cmd, tetMy, dTarget.idx);
			}
		}
	}

	private boolean canPushCmdBtn(int n) {
		if (n == 2) {//アイテムボックス
			return true;
		}
		
		// Commands need a full action gauge, no pending command, a living unit and an item box at
		// use state 0.
		if ( tetMy.isActMax() && !tetMy.isCmdSelect && !tetMy.isDeath() && (viewItemBox.itemUseState == 0)) {
			// Button 3 also needs at least one heal use left.
			if (n != 3 || ((DataUnit)tetMy).healUseNum > 0) {
				return true;
			}
		}

		return false;
	}
	
	//コマンドボタンの画像アップデート--------------------------------
	@Override
	public void upDateCmdBtn() {
		// UI changes are posted to run on handler's thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				upDateCmdBtnUI();
			}
			
		});
	}
	
	private void upDateCmdBtnUI() {
		boolean actMax = tetMy.isActMax();
		boolean sklMax = tetMy.isSklMax();
		boolean isCmdSelect = tetMy.isCmdSelect;

		for (int i=0; i<6; i++) {
			TETImgView iv = cmdBtnList.get(i);
			// Each button is undimmed exactly when it can be pressed.
			if (canPushCmdBtn(i)) {
				iv.removeFilter();
			}
			else {
				iv.setFilterBlack();
			}
		}

		boolean targetSupportFlag = this.targetSupportFlag;

		// Skill replaces charge in the shared slot only when the skill gauge is full and the
		// support target mode is off.
		if (sklMax && !targetSupportFlag) {
			cmdBtnList.get(4).setVisibility(View.INVISIBLE);
			cmdBtnList.get(5).setVisibility(View.VISIBLE);
		}
		else {
			cmdBtnList.get(4).setVisibility(View.VISIBLE);
			cmdBtnList.get(5).setVisibility(View.INVISIBLE);
		}

		sklBtnEffFlag = (actMax && sklMax && !targetSupportFlag && !isCmdSelect);

		// Hiding here stops the glow from staying visible after upDate stops toggling it.
		if (!sklBtnEffFlag) {
			sklBtnEff.setHidden(true);
		}
	}


	//ヒール回数の表示--------------------------------------------------------------
	private void initViewHealUseNumLabel() {
		TETLabel label = new TETLabel();
		label.paint = TETLabel.createPaint(40, Color.WHITE);
		label.alignment = 1;
		label.setPos(1002, 2130);
		healUseNumLabel = label;
		setHealUseNumLabel(((DataUnit)tetMy).healUseNum);
	}

	void setHealUseNumLabel(int n) {
		// Shows the count followed by the suffix "回", for example "3 回".
		healUseNumLabel.setText(n + " 回");
	}

	@Override
	public void loadBitmap() {

		super.loadBitmap();
	}
	//解放処理----------------------------------------------------
	@Override
	public void doRelease() {

		super.doRelease();
	}
}
