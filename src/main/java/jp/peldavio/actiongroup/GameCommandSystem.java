/*
 * Queues battle commands and applies the effects of battle items to units. setInstance must run
 * first, because every other method reads the references it copies out of the activity. setCmd is
 * the entry point: the host appends the command to cmdList through addCmdList, while any other
 * device hands it to the battle object for sending. The doItem methods change a target's HP,
 * gauges or status levels, and many of them first ask isControlUnit, so that change is made only
 * on the device that controls the target. Most of them also credit the user with one support point
 * when the target is another unit.
 */
package jp.peldavio.actiongroup;

import android.content.Context;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETSound;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

//#########################################################################################
//【 コマンドシステム 】
//#########################################################################################

class GameCommandSystem {
	BattleActivity activity;
	GameBattle battle;
	GameEffect effect;
	ViewStage viewStage; 
	ViewGamePad viewGamePad;
	TETViewChatBox viewChatBox;
	TETViewItemBox viewItemBox;
	TETSound sound; 
	DataUnit[] unitData, playerData, enemyData;
	DataUnit my;
	
	/**
	 * The context is cast to BattleActivity, so it must be one; the fields stay null until this
	 * runs.
	 */
	void setInstance(Context context)
	{
		activity = (BattleActivity)context;
		sound = activity.sound;
		battle = (GameBattle)activity.battle;				
		viewStage = (ViewStage)activity.viewStage;
		effect = viewStage.effect;
		viewGamePad = (ViewGamePad)activity.viewGamePad;
		viewChatBox	= activity.viewChatBox;
		viewItemBox = activity.viewItemBox; 
		unitData = activity.unitData;
		playerData = activity.playerData;
		enemyData = activity.enemyData;
		my = activity.my;
	}	
	
	//=======================================================================================
	//【 コマンドセット 】
	//=======================================================================================
	
	ArrayList<TETDataCmd> cmdList = new ArrayList<>(); //コマンドリスト
	boolean cmdListWaitFlag; 
	int cmdListWaitCount;	
	
	/**
	 * Marks the user as having chosen. For the own unit it also turns off target support and
	 * refreshes the command buttons before the command is queued or sent. The kind is saved on the
	 * user in both the host and non-host paths.
	 */
	void setCmd(int kind, DataUnit user, int target)
	{
		user.isCmdSelect = true;
		if(user.isMy) 
		{
			viewGamePad.setTargetSupportFlag(false); //ターゲットサポートOFF 
			viewGamePad.upDateCmdBtn();
		}
		
		//コマンドセット
		if (activity.isHost())
		{
			addCmdList(kind, user, target);			
		}else
		{
			battle.setUdpCmd(user, kind, target);
		}
		
		user.cmdKindSave = kind;
	}
	
	void addCmdList(int kind, DataUnit user, int target)
	{
		TETDataCmd cmd = new TETDataCmd();
		cmd.kind = kind;
		cmd.userIdx = user.idx;
		cmd.targetIdx = target;	
		// Kinds 61 and above go to the front, ahead of everything already queued, so among them
		// the newest comes first: with [A(10)] queued, adding B(61) and then C(70) gives [C, B,
		// A].
		if (kind >= 61) 
			cmdList.add(0, cmd); //アイテムなど、一部のコマンドは優先度を高く
		else
			cmdList.add(cmd);
	}
	
	/**
	 * True for the own unit, or for a CPU unit when this device is the host.
	 */
	private boolean isControlUnit(DataUnit unit){
		return (unit.isMy || (activity.isHost() && unit.isCpu));
	}

	//=======================================================================================	
	//【 アイテム使用処理 】
	//=======================================================================================
	
	//HP回復I /////////////////////////////////////////////////////////////////////////////////////////////////////////
	void doItemHpHeal1(DataUnit doUnit, DataUnit dmgUnit)
	{		
		// Unlike the gauge items, this heal is not gated by isControlUnit. It still applies while
		// the target's death motion is playing and stops only once that motion has ended.
		if(!dmgUnit.isDeathMotionEnd()) //回復処理
			battle.setHealHpRate(doUnit, dmgUnit, 0.4f); //HP40%回復
		
		// Comparing idx keeps self-use from earning support credit.
		if (doUnit.idx != dmgUnit.idx) doUnit.mvpSupport += 1; //MVP
	}
	
	//HP回復II /////////////////////////////////////////////////////////////////////////////////////////////////////////
	void doItemHpHeal2(DataUnit doUnit, DataUnit dmgUnit)
	{		
		if(!dmgUnit.isDeathMotionEnd()) //対象の死亡モーションが終了していない場合のみ回復
			battle.setHealHpRate(doUnit, dmgUnit, 1.0f); //HP100%回復

		if (doUnit.idx != dmgUnit.idx) doUnit.mvpSupport += 1; //MVP	
	}
	
	//ActSp回復I /////////////////////////////////////////////////////////////////////////////////////////////////////////
	void doItemActHeal1(DataUnit doUnit, DataUnit dmgUnit)
	{
		if (isControlUnit(dmgUnit) && !dmgUnit.isDeath()) {
			// Assigns rather than adds, so a second use made while the first value is still set
			// leaves it at 700.
			dmgUnit.actValPlusTemp = 700;
		}
			
		if (doUnit.idx != dmgUnit.idx) doUnit.mvpSupport += 1; //MVP
	}
	
	//ActSp回復II /////////////////////////////////////////////////////////////////////////////////////////////////////////
	void doItemActHeal2(DataUnit doUnit, DataUnit dmgUnit)
	{	
		// Not gated by isControlUnit, and each use doubles the multiplier again, so 1.0 becomes
		// 2.0 and then 4.0.
		dmgUnit.stActUp = 1;
		dmgUnit.actValPlus *= 2.0f;

		if (doUnit.idx != dmgUnit.idx) doUnit.mvpSupport += 1; //MVP
	}

	//SlSp回復I /////////////////////////////////////////////////////////////////////////////////////////////////////////	
	void doItemSklHeal1(DataUnit doUnit, DataUnit dmgUnit)
	{
		if (isControlUnit(dmgUnit) && !dmgUnit.isDeath()) {
			dmgUnit.sklValPlusTemp = 700; 
		}
		
		if (doUnit.idx != dmgUnit.idx) doUnit.mvpSupport += 1; //MVP
	}

	//SlSp回復II /////////////////////////////////////////////////////////////////////////////////////////////////////////
	void doItemSklHeal2(DataUnit doUnit, DataUnit dmgUnit)
	{	
		if (isControlUnit(dmgUnit) && !dmgUnit.isDeath()) {
			dmgUnit.sklValPlusTemp = 1000; 
		}
		
		if (doUnit.idx != dmgUnit.idx) doUnit.mvpSupport += 1; //MVP
	}

	//雷I /////////////////////////////////////////////////////////////////////////////////////////////////////////	
	void doItemThunder1(DataUnit doUnit, DataUnit dmgUnit)
	{		
		battle.setDmgHpRate(doUnit, dmgUnit, 0.2f); //HP20%ダメージ
	}

	//雷II /////////////////////////////////////////////////////////////////////////////////////////////////////////
	void doItemThunder2(DataUnit doUnit, DataUnit dmgUnit)
	{	
		battle.setDmgHpRate(doUnit, dmgUnit, 0.4f); //HP40%ダメージ
	}
	
	//復活I /////////////////////////////////////////////////////////////////////////////////////////////////////////
	void doItemRevive1(DataUnit doUnit, DataUnit dmgUnit)
	{		
		// Applies only when no revive state is set, so an existing level-2 revive is never lowered
		// to 1.
		if(isControlUnit(dmgUnit) && dmgUnit.stRevive == 0){
			dmgUnit.stRevive = 1; //状態異常：復活ON
		}
		// The user's revive item is spent whether or not the target's state changed.
		doUnit.haveItemRevive1 = false;
		if(doUnit.isMy)	viewGamePad.viewContinue.upDateWindow(); //復活マーク消える
		
		if (doUnit.idx != dmgUnit.idx) doUnit.mvpSupport += 1; //MVP
	}
	
	//復活II /////////////////////////////////////////////////////////////////////////////////////////////////////////	
	void doItemRevive2(DataUnit doUnit, DataUnit dmgUnit)
	{		
		// Level 2 overwrites any existing revive state, including level 1.
		if(isControlUnit(dmgUnit))
			dmgUnit.stRevive = 2; 

		doUnit.haveItemRevive2 = false;
		if(doUnit.isMy)	viewGamePad.viewContinue.upDateWindow(); //復活マーク消える

		if (doUnit.idx != dmgUnit.idx) doUnit.mvpSupport += 1; //MVP
	}	
	
	//暗闇I /////////////////////////////////////////////////////////////////////////////////////////////////////////	
	void doItemDark1(DataUnit dmgUnit)
	{
		// Only an unaffected unit is blinded, and its counter restarts from zero; the level-2
		// version below overwrites any level without resetting the counter.
		if(isControlUnit(dmgUnit) && dmgUnit.stDark == 0) {
			dmgUnit.stDarkCount = 0;
			dmgUnit.stDark = 1;
		}
	}
	
	//暗闇II /////////////////////////////////////////////////////////////////////////////////////////////////////////
	void doItemDark2(DataUnit dmgUnit)
	{
		if (isControlUnit(dmgUnit)) {
			dmgUnit.stDark = 2; 
		}	
	}
	
	//毒I /////////////////////////////////////////////////////////////////////////////////////////////////////////	
	void doItemPoison1(DataUnit doUnit, DataUnit dmgUnit)
	{	
		if(isControlUnit(dmgUnit) && dmgUnit.stPoison == 0) {
			// The poisoner is recorded on the target and both poison counters restart.
			dmgUnit.stPoisonUser = doUnit;
			dmgUnit.stPoisonCount = 0;
			dmgUnit.stPoisonDmgCount = 0;
			dmgUnit.stPoison = 1; //状態異常:毒ON
		}
	}
	
	//毒II /////////////////////////////////////////////////////////////////////////////////////////////////////////
	void doItemPoison2(DataUnit doUnit, DataUnit dmgUnit)
	{	
		// Also overwrites a level-1 poison, recording the new user and restarting both counters.
		if(isControlUnit(dmgUnit)){
			dmgUnit.stPoisonUser = doUnit;
			dmgUnit.stPoisonCount = 0;
			dmgUnit.stPoisonDmgCount = 0;
			dmgUnit.stPoison = 2; 
		}
	}	

	//魔石 /////////////////////////////////////////////////////////////////////////////////////////////////////////
	void doItemChange(DataUnit dmgUnit)
	{	
		// The stats shrink on every device, but HP shrinks only on the controlling one.
		if(!dmgUnit.isDeath()) //戦闘不能でない 
		{
			//ステータス３割減
			dmgUnit.maxHp = (int)(dmgUnit.maxHp * 0.7f);
			// Int truncation can reach 0: maxHp 1 becomes (int)0.7 = 0, so it is clamped back to
			// 1. Repeated use compounds, so 100 becomes 70 and then 49.
			if (dmgUnit.maxHp < 1) dmgUnit.maxHp = 1;

			dmgUnit.atk = (int)(dmgUnit.atk * 0.7f);
			dmgUnit.def = (int)(dmgUnit.def * 0.7f);
			dmgUnit.agi = (int)(dmgUnit.agi * 0.7f);

			dmgUnit.actValPlus *= 0.7f;
			viewGamePad.upDateStatusArea(); //ゲームパッド更新
			dmgUnit.stChange = 1;
			
			if (isControlUnit(dmgUnit))
			{
				dmgUnit.hp = (int)(dmgUnit.hp * 0.7f);
				// HP is held at 1 or more for the same reason, so this item never defeats a unit.
				if (dmgUnit.hp < 1) dmgUnit.hp = 1;
				dmgUnit.upDateHpGauge();
			}	
		}
	}	

	//状態異常回復 /////////////////////////////////////////////////////////////////////////////////////////////////////////	
	void doItemStHeal(DataUnit doUnit, DataUnit dmgUnit)
	{	
		if(isControlUnit(dmgUnit) && !dmgUnit.isDeath()) 
		{
			// Full HP, both gauge bonuses set to 1000 and debuffs cleared, all only on the
			// controlling device and only for a unit that is not down.
			battle.setHealHpRate(doUnit, dmgUnit, 1.0f); //HP100%回復
			dmgUnit.actValPlusTemp = 1000;
			dmgUnit.sklValPlusTemp = 1000;
			battle.setDeBuffReset(dmgUnit);	
		}
		
		if (doUnit.idx != dmgUnit.idx) doUnit.mvpSupport += 1; //MVP
	}
	
	//マウス化I /////////////////////////////////////////////////////////////////////////////////////////////////////////	
	void doItemRat1(DataUnit doUnit, DataUnit dmgUnit)
	{	
		// Level 1 applies only when the unit has no rat state; level 2 below overwrites either
		// level.
		if(isControlUnit(dmgUnit) && !dmgUnit.isDeath() && dmgUnit.stRat == 0) 
		{
			dmgUnit.stRat = 1;
		}
		
		if (doUnit.idx != dmgUnit.idx) doUnit.mvpSupport += 1; //MVP
	}

	//マウス化II /////////////////////////////////////////////////////////////////////////////////////////////////////////	
	void doItemRat2(DataUnit doUnit, DataUnit dmgUnit)
	{	
		if(isControlUnit(dmgUnit) && !dmgUnit.isDeath()) 
		{
			dmgUnit.stRat = 2;
		}
		
		if (doUnit.idx != dmgUnit.idx) doUnit.mvpSupport += 1; //MVP
	}	
	//=======================================================================================
}
