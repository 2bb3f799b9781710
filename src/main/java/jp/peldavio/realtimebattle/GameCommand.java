/*
 * Runs the player's command bar in a battle screen. It draws five command buttons, shading them
 * while they can't be used, and runs a ten-second countdown for picking a command. A tap or an
 * automatic pick becomes a DataAction. upDate() counts down only while neither unit is acting and
 * both action gauges are full, and only until the player has chosen; when time runs out, or in
 * auto battle, autoCommand() picks instead. touchUp() and autoCommand() both finish in setCmd(),
 * which applies the command at once on the host, or sends it over UDP and waits for cmdOk()
 * otherwise.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Random;

public class GameCommand{

	/**
	 * BigDecimal keeps repeated 0.1 steps exact, so the label reads 10.0, 9.9 … 0.0 with no float
	 * drift.
	 */
	private BigDecimal mCmdTime;
	/**
	 * Counts calls since the last 0.1 step; time drops once every two counted upDate() calls, so a
	 * full 10.0 lasts 200 calls.
	 */
	private int mCmdTimeCount;
	private static final BigDecimal TIME_0 = new BigDecimal("0.0");
	private static final BigDecimal TIME_01 = new BigDecimal("0.1");
	private static final BigDecimal TIME_10 = new BigDecimal("10.0");
	
	private static final int BTN_WIDTH = 150;
	private static final int BTN_HEIGHT = 94;
	private static final int SKL_EFF_BTN_WIDTH = 220;
	private static final int SKL_EFF_BTN_HEIGHT = 180;

	private static final int MAX_BTN = 5;
	private LibImg[] mBtnImg = new LibImg[MAX_BTN];
	private LibImg[] mSklBtnImg = new LibImg[2]; // スキルボタン、エフェクトボタン
	private RectF[] mBtnRect = new RectF[MAX_BTN];
	private LibText mTimeLabel;
	private LibText mTimeLabel2;

	/**
	 * Kinds 0 to 4 also index the five buttons and their bitmaps in initBtn(), so they must stay
	 * below MAX_BTN.
	 */
	static final int CMD_ATK = 0;
	static final int CMD_DEF = 1;
	static final int CMD_BACK = 2;
	static final int CMD_HEAL = 3;
	static final int CMD_CHRG = 4;
	static final int CMD_SKL = 5;
	static final int CMD_ITM = 6;
	static final int CMD_CENTER_ATK = 7;
	static final int CMD_CANCEL = 8;
	
	static final int BTN_TOP = 1020;
	static final int CMD_TIME_TOP = 1162; // 数値
	static final int CMD_TIME_TEXT_TOP = 1237;

	private LibImg mBlackFilterImg; // ボタン描画時のフィルター
	
	/**
	 * false means the next eligible upDate() restarts the countdown at 10.0.
	 */
	boolean cmdTimeFlag;
	/**
	 * Cleared by a client-side setCmd() and set again by the first cmdOk() after it.
	 */
	boolean cmdOkFlag;
	
	private BattleActivity mActivity;
	private BattleView mView;
	/**
	 * Kind sent by a client, held until cmdOk() applies it.
	 */
	private int mSaveCmdkind;
	
	public GameCommand(BattleView bv){
		mView = bv;
		mActivity = mView.activity;
		mTimeLabel = new LibText(60, mView);
		resetCmdTime();

		String label = "コマンド選択時間";
		if(!"ja".equals(mActivity.lang)){
			label = "Command Time";
		}
		mTimeLabel2 = new LibText(24, mView);
		mTimeLabel2.setCenterText(label, 420, CMD_TIME_TEXT_TOP);


		initBtn(mView);
	}
	
	/**
	 * Each early return keeps the timer frozen: an action is playing, the player is dead or has
	 * already chosen, or either gauge is below 1000.
	 */
	public void upDate(){
		if(mView.unit.battleActFlag){
			return;
		}else{
			DataUnit pc = mView.unit.unitData[0];
			DataUnit cpu = mView.unit.unitData[1];
			if(pc.actVal < 1000){
				return;
			}
			if(pc.deathFlag){
				return;
			}
			if(pc.cmdSelectFlag){
				return;
			}
			if(cpu.actVal < 1000){
				return;
			}
		}

		if(mView.isAutoBattle){
			resetCmdTime();
			autoCommand();
			return;
		}
		// First eligible call only starts the countdown at 10.0; later calls count it down.
		if(!cmdTimeFlag){
			cmdTimeFlag = true;
			mCmdTimeCount = 0;
			mCmdTime = TIME_10;
			setCmdTimeLabel();
		}else{
			if(mView.connectImgFlag){ // 接続エラー時は時間をカウントしない
				return;
			}
			mCmdTimeCount++;
			// Example: counts 1 then 2, so 0.1 is taken on every second call.
			if(mCmdTimeCount < 2){
				return;
			}
			mCmdTimeCount = 0;
			mCmdTime = mCmdTime.subtract(TIME_01);
			setCmdTimeLabel();
			// Reaching 0.0 resets the timer and picks a command automatically.
			if(mCmdTime.floatValue()<= 0){
				// 時間切れ
				resetCmdTime();
				autoCommand();
			}
		}
	}
	
	/**
	 * A full skill gauge swaps button 4 for the skill image. Its two images switch on animeNum2
	 * only while a command can be chosen, and animeNum2 indexes a two-element array, so it must be
	 * 0 or 1.
	 */
	public void draw(Canvas canvas){
		boolean battleActFlag = mView.unit.battleActFlag;
		DataUnit pc = mView.unit.unitData[0];
		boolean cmdOkFlag = false;
		boolean sklOkFlag = false;
		if(pc.deathFlag){
		}else{
			if(pc.actVal >= 1000){
				cmdOkFlag = true;
			}
			if(pc.sklVal >= 1000){
				sklOkFlag = true;
			}
		}

		for(int i=0; i<MAX_BTN; i++){
			if(i == 4 && sklOkFlag){
				if(!cmdOkFlag || battleActFlag){
					mSklBtnImg[0].draw(canvas);
				}else{
					mSklBtnImg[mView.animeNum2].draw(canvas);
				}
			}else{
				mBtnImg[i].draw(canvas);
			}
			// The overlay takes mBtnImg[i].dst, so at slot 4 it shades only the normal button
			// area, not the larger effect image.
			if(!cmdOkFlag || battleActFlag || (i == 3 && pc.canHeal <= 0)){ // 回復コマンドのみ別処理
				mBlackFilterImg.dst = mBtnImg[i].dst;
				mBlackFilterImg.draw(canvas);
			}
		}
		mTimeLabel.draw(canvas);
		mTimeLabel2.draw(canvas);
	}
	
	/**
	 * A tap counts only when both the down and up points lie in the same button, so dragging from
	 * one button to another selects nothing.
	 */
	public void touchUp(Point downP, Point upP){
		if(mView.unit.battleActFlag){
			return;
		}else{
			DataUnit pc = mView.unit.unitData[0];
			if(pc.deathFlag){
				return;
			}
			if(pc.actVal < 1000){
				return;
			}
		}
		// Any value other than -1 means an item choice is open, and commands are ignored.
		if(mView.itemBox.useItemFlag != -1){
			return;
		}
		for(int i=0; i<MAX_BTN; i++){
			if(mBtnRect[i].contains(downP.x, downP.y) && mBtnRect[i].contains(upP.x, upP.y)){
				if(i == 3 && mView.unit.unitData[0].canHeal <= 0){
					return; // 回復コマンドのみ別処理
				}
				
				DataUnit pc = mView.unit.unitData[0];
				if(pc.cmdSelectFlag){
					Log.v("テスト", "コマンド選択中");
					return;
				}
				// Set before the action is built, so a second tap is refused until cmdSelectFlag
				// is cleared again.
				pc.cmdSelectFlag = true;
				
				boolean sklOkFlag = false;
				if(!pc.deathFlag && pc.sklVal >= 1000){
					sklOkFlag = true;
				}
				
				// Attack targets the CPU. Defend, evade and heal target the player. Charge targets
				// the player, but becomes a skill on the CPU when the skill gauge is full.
				int targetUnit = 1; // 0=PC, 1=CPU
				
				DataAction da = new DataAction();
				da.kind = i;
				if(i == CMD_DEF){
					targetUnit = 0;
				}else if(i == CMD_BACK){
					targetUnit = 0;
				}else if(i == CMD_HEAL){
					targetUnit = 0;
				}else if(i == CMD_CHRG){
					if(sklOkFlag){
						da.kind = CMD_SKL;
					}else{
						targetUnit = 0;
					}
				}
				da.name = da.kind;
				da.userIdx = 0;
				da.targetIdx = targetUnit;
				da.damage = mView.damage.getDamage(da.kind, da.userIdx, targetUnit);
				setCmd(da);
				return;
			}
		}
	}
	
	/**
	 * Picks the same kind of action a tap would, using the same guards. Any autoType other than 2
	 * or 4 always attacks, or uses the skill.
	 */
	private void autoCommand(){
		DataUnit pc = mView.unit.unitData[0];
		
		if(mView.unit.battleActFlag){
			return;
		}
		if(pc.cmdSelectFlag){
			return;
		}
		if(mView.itemBox.useItemFlag != -1){
			return;
		}
		pc.cmdSelectFlag = true;
		
		int targetUnit = 1; // 0=PC, 1=CPU
		int kind = CMD_ATK;
		
		Random r = new Random();
		// One in three picks attacks. Otherwise: heal if heals remain and HP is below 80% (for
		// example 700 of 1000); else defend while shield is under 2; else attack.
		if(mView.autoType == 2){
			int actNum = r.nextInt(3);
			if(actNum == 0){
				kind = CMD_ATK;
				targetUnit = 1;
			}else if(pc.canHeal > 0 && pc.hp < pc.maxHp * 0.8f){
				kind = CMD_HEAL;
				targetUnit = 0;
			}else if(pc.shield < 2){
				kind = CMD_DEF;
				targetUnit = 0;
			}else{
				kind = CMD_ATK;
				targetUnit = 1;
			}
		}else if(mView.autoType == 4){
			// Six outcomes. 0 defends and 1 heals, each only when allowed. 2 evades only when the
			// enemy gauge is at 980 or more, or at 0. 3 charges. Anything else, or an unmet
			// condition, keeps the default attack.
			int actNum = r.nextInt(6);
			if(actNum == 0 && pc.shield < 2){
				kind = CMD_DEF;
				targetUnit = 0;
			}else if(actNum == 1 && pc.canHeal > 0 && pc.hp < pc.maxHp * 0.8f){
				kind = CMD_HEAL;
				targetUnit = 0;
			}else if(actNum == 2){
				DataUnit ene = mView.unit.unitData[1];
				if(ene.actVal >= 980 || ene.actVal == 0){
					kind = CMD_BACK;
					targetUnit = 0;
				}
			}else if(actNum == 3){
				kind = CMD_CHRG;
				targetUnit = 0;
			}
		}
		
		// A full skill gauge turns either an attack or a charge into a skill aimed at the CPU.
		if(pc.sklVal >= 1000){
			if(kind == CMD_CHRG || kind == CMD_ATK){
				// チャージ・攻撃は必殺に置き換える
				kind = CMD_SKL;
				targetUnit = 1;
			}
		}
		
		DataAction da = new DataAction();
		da.kind = kind;
		da.name = kind;
		da.userIdx = 0;
		da.targetIdx = targetUnit;
		da.damage = mView.damage.getDamage(da.kind, da.userIdx, targetUnit);
		
		setCmd(da);
	}

	/**
	 * The host applies the command locally, sends an act reset unless fighting the CPU, and queues
	 * the action. A client only sends the action and saves its kind for cmdOk().
	 */
	public void setCmd(DataAction da){
		LibUDP udpClass = mView.libUDP;
		if(mView.unit.hostFlag){
			cmdOk(da.kind);
			if(!mView.unit.cpuBattle){
				udpClass.sendResetAct();
			}
			mView.unit.commandList.add(da);
		}else{
			cmdOkFlag = false; // cmdOk()でtrueになる
			mSaveCmdkind = da.kind;
			udpClass.sendCmd(da);

		}
		
	}
	
	/**
	 * Applies the saved kind once; repeat calls do nothing until the next client setCmd() clears
	 * cmdOkFlag.
	 */
	public void cmdOk(){
		if(cmdOkFlag){
			// 既に許可済だったら何もしない
			return;
		}
		cmdOkFlag = true;
		cmdOk(mSaveCmdkind);
	}
	
	/**
	 * Plays a sound, stops the timer and spends what the command costs.
	 */
	private void cmdOk(int kind){
		mView.activity.playSE(0);

		resetCmdTime();
		
		DataUnit pc = mView.unit.unitData[0];
		
		if(kind != CMD_ITM){ // アイテムはリセットしない 
			// Emptying the gauge blocks upDate() and touchUp() until it refills to 1000.
			pc.actVal = 0;
			pc.actPercent = 0;
			mView.unit.upDateAct(pc, 0);
		}
		if(kind == CMD_HEAL){
			pc.canHeal--;
			mView.help.setCanHealText(pc.canHeal);
		}else if(kind == CMD_SKL){
			pc.sklVal = 0;
			pc.sklPercent = 0;
			mView.unit.sklBarEffFlag = false;
		}
	}
	
	/**
	 * Shows 0.0 and clears cmdTimeFlag, so the countdown restarts at 10.0 when the next choice
	 * opens.
	 */
	public void resetCmdTime(){
		cmdTimeFlag = false;
		mCmdTime = TIME_0;
		setCmdTimeLabel();
	}
	
	private void setCmdTimeLabel(){
		String labal = mCmdTime.toPlainString();
		mTimeLabel.setCenterText(labal, 420, CMD_TIME_TOP);
	}

	/**
	 * Returns a Japanese name when lang is "ja", else an English one; item, center attack and
	 * cancel give "".
	 */
	public String getCmdText(int cmdkind){
		String s = "";
		if(cmdkind == CMD_ATK){
			s = "攻撃";
		}else if(cmdkind == CMD_DEF){
			s = "防御";
		}else if(cmdkind == CMD_BACK){
			s = "かわす";
		}else if(cmdkind == CMD_HEAL){
			s = "回復";
		}else if(cmdkind == CMD_CHRG){
			s = "ためる";
		}else if(cmdkind == CMD_SKL){
			s = "必殺";
		}
		if(!"ja".equals(mView.activity.lang)){
			s = "";
			if(cmdkind == CMD_ATK){
				s = "Attack";
			}else if(cmdkind == CMD_DEF){
				s = "Defense";
			}else if(cmdkind == CMD_BACK){
				s = "Evade";
			}else if(cmdkind == CMD_HEAL){
				s = "Heal";
			}else if(cmdkind == CMD_CHRG){
				s = "Charge";
			}else if(cmdkind == CMD_SKL){
				s = "SP";
			}
			
		}
		return s;
	}
	
	private void initBtn(BattleView bv){
		BattleActivity ba = bv.activity;
		Resources r = bv.resources;

		Bitmap bmp_skl = null;
		Bitmap bmp_skl_eff = null;
		Bitmap[] bmp = new Bitmap[MAX_BTN];
		String l = ba.lang;
		if("ja".equals(l)){
			bmp[CMD_ATK] = BitmapFactory.decodeResource(r, ba.getId("attack_button", "drawable"));
			bmp[CMD_DEF] = BitmapFactory.decodeResource(r, ba.getId("defense_button", "drawable"));
			bmp[CMD_BACK] = BitmapFactory.decodeResource(r, ba.getId("dodge_button", "drawable"));
			bmp[CMD_HEAL] = BitmapFactory.decodeResource(r, ba.getId("item_button", "drawable"));
			bmp[CMD_CHRG] = BitmapFactory.decodeResource(r, ba.getId("charge_button", "drawable"));
			bmp_skl = BitmapFactory.decodeResource(r, ba.getId("skill_button", "drawable")); // スキル発動(中央)
			bmp_skl_eff = BitmapFactory.decodeResource(r, ba.getId("skill_button_eff", "drawable")); // スキルエフェクト
		}else{
			bmp[CMD_ATK] = BitmapFactory.decodeResource(r, ba.getId("attack_button_en", "drawable"));
			bmp[CMD_DEF] = BitmapFactory.decodeResource(r, ba.getId("defense_button_en", "drawable"));
			bmp[CMD_BACK] = BitmapFactory.decodeResource(r, ba.getId("dodge_button_en", "drawable"));
			bmp[CMD_HEAL] = BitmapFactory.decodeResource(r, ba.getId("item_button_en", "drawable"));
			bmp[CMD_CHRG] = BitmapFactory.decodeResource(r, ba.getId("charge_button_en", "drawable"));
			bmp_skl = BitmapFactory.decodeResource(r, ba.getId("skill_button_en", "drawable")); // スキル発動(中央)
			bmp_skl_eff = BitmapFactory.decodeResource(r, ba.getId("skill_button_eff_en", "drawable")); // スキルエフェクト
		}
		// Slots are 165 apart: x = 15, 180, 345, 510, 675; each RectF matches the drawn image for
		// hit tests.
		for(int i=0; i<MAX_BTN; i++){
			mBtnImg[i] = new LibImg(bmp[i], BTN_WIDTH, BTN_HEIGHT, bv);
			float x = 15 + (BTN_WIDTH + 15) * i;
			mBtnImg[i].setPos(x, BTN_TOP);
			mBtnRect[i] = new RectF(x, BTN_TOP, x + BTN_WIDTH, BTN_TOP + BTN_HEIGHT);
		}
		// The skill image takes slot 4 at x 675. The 220x180 effect at (640, 977) shares its
		// center (750, 1067).
		mSklBtnImg[0] = new LibImg(bmp_skl, BTN_WIDTH, BTN_HEIGHT, bv);
		mSklBtnImg[0].setPos(675, BTN_TOP);
		mSklBtnImg[1] = new LibImg(bmp_skl_eff, SKL_EFF_BTN_WIDTH, SKL_EFF_BTN_HEIGHT, bv);
		mSklBtnImg[1].setPos(640, BTN_TOP - 43);

		Bitmap bmp_bf = BitmapFactory.decodeResource(r, ba.getId("black_button", "drawable"));
		mBlackFilterImg = new LibImg(bmp_bf, BTN_WIDTH, BTN_HEIGHT, bv);
	}
	
	/**
	 * Arrays are nulled after release, so a second call skips them.
	 */
	public void release(){
		if(mBtnImg != null){
			for(LibImg libImg : mBtnImg){
				libImg.release();
			}
			mBtnImg = null;
		}
		if(mBlackFilterImg != null){
			mBlackFilterImg.release();
			mBlackFilterImg = null;
		}
		if(mSklBtnImg != null){
			for(LibImg libImg : mSklBtnImg){
				libImg.release();
			}
		}
	}
	
}
