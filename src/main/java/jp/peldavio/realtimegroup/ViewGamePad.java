/*
 * Builds the battle game pad: six command buttons, a heal-count label, status gauges, character
 * images and several helper buttons, all placed at fixed coordinates in initView once the base
 * class is set up. A tap on a command button is checked against the player's unit state and
 * becomes a command number plus a target index sent to tetBattle. A target change plays a sound
 * and then refreshes the status area and the buttons. The button refresh is posted to the handler,
 * and it sets the flag that upDate uses to blink the skill-ready effect.
 */
package jp.peldavio.realtimegroup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETImgView;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETViewGamePad;

// ゲームパッド
class ViewGamePad extends TETViewGamePad{

	GameLog log;

	// コマンドボタン
	private ArrayList<TETImgView> cmdBtnList;

	// 回復残数表示
	private TETLabel healUseNumLabel;

	// スキルボタン使用可能エフェクト
	private TETImgView sklBtnEff;
	private boolean sklBtnEffFlag;
	private int sklBtnEffInterval;

	ViewGamePad(Context context) {
		super(context);

		log = new GameLog(context);
	}

	@Override
	public void setInstance(Context context){

		super.setInstance(context);

		log.setInstance(context);
	}

	@Override
	public void initView(int posX,int posY,int width,int height){

		super.initView(posX, posY, width, height);

		initViewCmdBtn();

		initViewHealUseNumLabel();

		// The first enemy target is the enemy at the player's own cell index, so tetEnemyData must
		// have an entry at that index.
		int cmdIdx = ((DataUnit)tetMy).cellIdx;
		initTarget((DataUnit)tetMy, tetEnemyData[cmdIdx]);

		initViewStatus();

		autoBattleBtnInit(460 + 6, 2395, 160);

		itemOpenBtnInit(634 + 6, 2395, 160);

		chatOpenBtnInit(808 + 6, 2395, 160);

		autoItemBtnInit(580, 216 * 10, 280, 186);

		timeUpGaugeInit(50, 1750, 500, 60);

		endBtnInit(1150);

		strategyWindowInit(310, 1800, 820);

		log.initView(posX, posY, width, height);

		initViewContinue(1275, context);

		// Runs after log and viewContinue are initialised above, because the override also adds
		// those two views.
		addView();
	}

	@Override
	protected void addView(){

		super.addView();
		addView(log);
		addView(viewContinue);
	}

	@Override
	protected void touchEvent(int count, int idx, float x, float y, MotionEvent event){

		switch(count){

		case 3: {
			// Only touch count 3 is handled, and a cancelled gesture changes nothing, not even the
			// chat box.
			if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) break;

			// 押し始めと離した位置が同じユニットならターゲット変更
			PointF pos = getTouchFirst(idx);

			for(TETDataUnit unit: tetUnitData){

				// The target changes only when both the press point and the current point hit the
				// same unit, and the first unit that matches wins.
				if(unit.isTouch(pos.x, pos.y) && unit.isTouch(x, y)){

					tetViewGamePad.targetChange(unit);

					break;
				}
			}

			// The chat box closes on every non-cancelled event of this kind, whether or not a
			// target changed.
			viewChatBox.closeBox();
		}
		break;
		}
	}

	@Override
	public void upDate(){

		super.upDate();

		if(sklBtnEffFlag){

			sklBtnEffInterval++;

			// The counter runs from 1 to 11 and then resets, so the effect toggles every 11
			// updates and blinks over a 22-update period.
			if(sklBtnEffInterval > 10){

				sklBtnEffInterval = 0;
				sklBtnEff.setHiddenReverse();
			}
		}
	}

	@Override
	protected void onDraw(Canvas g){

		super.onDraw(g);

		drawUnitInfo(targetEnemy, g);
		drawUnitInfo(targetPlayer, g);
		healUseNumLabel.drawCanvas(g);
	}

	@Override
	protected void targetChangeAfter(){

		sound.playSE(2);
		upDateStatusArea();
		upDateCmdBtn();
	}

	private void initViewContinue(int posY, Context context){

		viewContinue.initView(posY, context);

		viewContinue.addTips("蘇生アイテムがあれば復活できるかも・・・");
		viewContinue.addTips("負けても勝点は手に入るよ!");
		viewContinue.addTips("味方のために通信は維持しよう");
		viewContinue.addTips("連携や同時モードの種類を覚えよう");
		viewContinue.addTips("HPが100万以上になると...");
	}

	private void initViewStatus(){

		for(TETDataUnit unit: tetUnitData){

			paramGaugeInit(unit, unit.isPlayer() ? 302 + 595 : 160 + 83, 2180, 300, 58, 10);
			chrImgInit(unit, unit.isPlayer() ? 912 + 328 : 0, 2170, 200);
		}
	}

	@Override
	protected void onTapChrBtn(int idx){

		if(tetUnitData[idx].isEnemy()){

			targetChangeNext(targetEnemy, true);
		}
		else{
			targetChangeNext(targetPlayer, false);
		}
	}

	@Override
	public void upDateStatusArea(){

		paramGaugeUpDate(targetEnemy, targetPlayer);
	}

	private void initViewCmdBtn(){

		int baseWidth = 150;
		int width = 252;
		// Keeps the 150:94 image ratio: 252 / 150 * 94 = 157.92, which rounds to a height of 158.
		int height = Math.round(width / (float)baseWidth * 94);
		// Five slots with six equal gaps; for a frame 1440 wide, (1440 - 1260) / 6 = 30.
		int gap = (frame.width - (width * 5)) / 6;
		ArrayList<TETImgView> list = new ArrayList<TETImgView>(6);

		for(int i = 0; i < 6; i++){

			// スキルボタンはチャージボタンと同じ位置
			int idx = i;
			// The skill button (i = 5) shares slot 4 with the charge button, and upDateCmdBtnUI
			// shows only one of the two.
			if(i == 5) idx--;

			int x = gap + ((width + gap) * idx);
			int y = 1940;

			TETImgView img = new TETImgView(context);
			addView(img, x, y, width, height);

			setupCmdBtn(i, img);
			list.add(img);
		}

		cmdBtnList = list;
		initViewSklBtnEff(list.get(5));
	}

	private void setupCmdBtn(int idx, TETImgView img){

		switch(idx){

		case 0: img.loadImageName("attack_button"); break;
		case 1: img.loadImageName("defense_button"); break;
		case 2: img.loadImageName("dodge_button"); break;
		case 3: img.loadImageName("item_button"); break;
		case 4: img.loadImageName("charge_button"); break;
		case 5: {

			img.loadImageName("skill_button");
			img.setVisibility(View.INVISIBLE);
		}
		break;
		}

		img.setFilterBlack();
		// onTapCmdBtn reads this tag back as the button index.
		img.setTag(idx);

		img.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){

				onTapCmdBtn(view);
			}
		});
	}

	private void initViewSklBtnEff(TETImgView base){

		float ratio = base.frame.width / 150.0f;

		int x = base.frame.x;
		int y = base.frame.y;
		int width = base.frame.width;
		int height = base.frame.height;

		// Sized 220x180 in the button's 150-wide units and centred on it: for a width of 252 the
		// ratio is 1.68, giving 370x302, with x shifted left by 59 and y shifted up by 72.
		int actWidth = Math.round(220 * ratio);
		int actHeight = Math.round(180 * ratio);
		int actX = x - ((actWidth - width) / 2);
		int actY = y - ((actHeight - height) / 2);

		TETImgView img = new TETImgView(context);
		img.setVisibility(View.INVISIBLE);
		img.loadImageName("skill_button_eff");

		// Added at the origin and then moved by translation instead of layout position.
		addView(img, 0, 0, actWidth, actHeight);

		img.setTranslationX(actX);
		img.setTranslationY(actY);

		sklBtnEff = img;
	}

	synchronized private void onTapCmdBtn(View view){

		int cmd = 0;
		TETDataUnit target = null;

		int idx = (Integer)view.getTag();
		// The same checks that grey out the buttons also reject the tap here.
		if(!canPushCmdBtn(idx)) return;

		// When the support target is active, defend, heal and charge go to the selected ally
		// instead of the player's own unit.
		boolean support = this.targetSupportFlag;

		switch(idx){

		case 0:

			// 攻撃
			target = targetEnemy;
			cmd = 1;
			break;

		case 1:

			// 防御
			target = support ? targetPlayer : tetMy;

			cmd = 2;
			break;

		case 2:

			// 回避
			target = tetMy;
			cmd = 3;
			break;

		case 3:

			// 回復
			target = support ? targetPlayer : tetMy;

			cmd = 4;
			break;

		case 4:

			// チャージ
			target = support ? targetPlayer : tetMy;

			cmd = 5;
			break;

		case 5:

			// スキル
			target = targetEnemy;
			cmd = 6;
			break;
		}

		// Buttons 0 to 5 map to commands 1 to 6, and nothing is sent if the chosen target is null.
		if(cmd != 0 && target != null) tetBattle.setCmd(cmd, tetMy, target.idx);
	}

	private boolean canPushCmdBtn(int idx){

		DataUnit my = (DataUnit)tetMy;
		boolean actMax = my.isActMax();

		// Every button is blocked until the action gauge is full, and also while a command is
		// already chosen, while the unit is dead or while the item box state is non-zero.
		if(actMax == false || my.isCmdSelect == true || my.isDeath() || viewItemBox.itemUseState != 0){

			return false;
		}

		switch(idx){

		// Heal also needs at least one use left.
		case 3: return my.healUseNum > 0;
		}

		return true;
	}

	@Override
	public void upDateCmdBtn(){

		// Posted to the handler so the view changes run on its thread, whichever thread called
		// this method.
		handler.post(new Runnable(){
			@Override
			public void run(){

				upDateCmdBtnUI();
			}
		});
	}
	private void upDateCmdBtnUI(){

		TETDataUnit my = tetMy;

		boolean actMax = my.isActMax();
		boolean sklMax = my.isSklMax();
		boolean select = my.isCmdSelect;

		for(int i = 0; i < 6; i++){

			TETImgView img = cmdBtnList.get(i);

			if(canPushCmdBtn(i)){

				img.removeFilter();
			}
			else{
				img.setFilterBlack();
			}
		}

		boolean support = this.targetSupportFlag;

		// Skill replaces charge in the shared slot only when the skill gauge is full and the
		// support target is off.
		if(sklMax && !support){

			cmdBtnList.get(4).setVisibility(INVISIBLE);
			cmdBtnList.get(5).setVisibility(VISIBLE);
		}
		else{
			cmdBtnList.get(4).setVisibility(VISIBLE);
			cmdBtnList.get(5).setVisibility(INVISIBLE);
		}

		if(actMax && sklMax && !support && !select){

			sklBtnEffFlag = true;
		}
		else{
			sklBtnEffFlag = false;
			// Hidden at once so the effect can't stay shown after a blink stops part-way.
			sklBtnEff.setHidden(true);
		}
	}

	private void initViewHealUseNumLabel(){

		TETLabel label = new TETLabel();
		label.paint = TETLabel.createPaint(40, Color.WHITE);
		label.alignment = 1;
		label.setPos(1002, 2130);

		healUseNumLabel = label;

		// tetMy must already hold the player's unit, because the label starts from its heal count.
		setHealUseNumLabel(((DataUnit)tetMy).healUseNum);
	}

	void setHealUseNumLabel(int healUseNum){

		healUseNumLabel.setText(healUseNum + " 回");
	}

	@Override
	public void loadBitmap(){

		super.loadBitmap();
	}

	@Override
	public void doRelease(){

		super.doRelease();
	}
}
