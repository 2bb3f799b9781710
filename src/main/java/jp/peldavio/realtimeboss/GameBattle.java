/*
 * Plugs this battle's rules into the shared battle loop. After setInstance copies the activity's
 * views and unitData, each upDate call runs CPU commands, each unit's action and move, and the
 * view updates. Commands from the framework, from the host's list and from guests all go to
 * GameCommand. upDateHpEnd handles deaths and revivals, and damage changes depending on whether a
 * unit stands in a front cell. Host and guests exchange unit state as comma-separated text written
 * by createUnitInfo and read back by setUnitInfo in the same field order, and command lists as
 * triples read by setDoCmdListData.
 */
package jp.peldavio.realtimeboss;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import jp.peldavio.tet.TETBattle;
import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

/*******************************************
* TFRealBossのバトルクラス
*******************************************/
class GameBattle extends TETBattle {
	
	private BattleActivity activity;
	private GameCommand gameCommand;
	
	/*******************************************
	* 各種データ配列
	* この辺はクラス内で使いまわすデータ
	*******************************************/
	private DataUnit[] unitData;
	
	private ViewStage viewStage;
	private ViewGamePad viewGamePad;
	private TETViewChatBox viewChatBox;
	private TETViewItemBox viewItemBox;
	
	
	/*******************************************
	* メソッド：コンストラクタ
	*******************************************/
	GameBattle() {
		// The command object exists from construction so that setInstance can pass it the context.
		gameCommand = new GameCommand();
	}
	
	/*******************************************
	* メソッド：BattleActivityの設定
	* activityのデータなどはここで持っていく
	*******************************************/
	@Override
	public void setInstance(Context context) {
		
		super.setInstance(context);
		
		// The context must be a BattleActivity whose views already exist. The view fields and
		// unitData are copies of the activity's references at this moment, so a later reassignment
		// on the activity is not seen here.
		activity = (BattleActivity)context;
		
		/****************************************************
		* 基本生成されるデータ参照
		****************************************************/
		//view
		this.viewStage    = (ViewStage)activity.viewStage;
		this.viewGamePad  = (ViewGamePad)activity.viewGamePad;
		this.viewChatBox = activity.viewChatBox;
		this.viewItemBox = activity.viewItemBox;
		//ユニットデータ
		this.unitData = activity.unitData;
		
		//gameCommand
		gameCommand.setInstance(context);
		
	}
	
	/*******************************************
	* メソッド：毎フレーム描画
	* 各ユニットのupdateとViewのupdate
	*******************************************/
	@Override
	public void upDate() {
		
		//共通基本処理
		super.upDate();
		
		/****************************************************
		* cpuのコマンド実行
		****************************************************/
		if(isCmdCreate()){
			// CPU units pick commands only when the base class reports that commands may be
			// created.
			gameCommand.cpuAi();
		}
		
		/****************************************************
		* 各ユニットのアップデート
		****************************************************/
		for(DataUnit unit : unitData){
			//コマンド実行中のアップデート
			if(unit.isAction) gameCommand.upDateAction(unit);
			//ユニットの移動
			unit.upDateMove();
			
			//ユニットの行動フラグがずっとオンなら勝手にオフに
			if(unit.isCmdSelect && upDateCount - unit.isCmdSelectCountSave > 150){
				// A command selection older than 150 update counts is cleared, so the unit does
				// not stay stuck selecting.
				unit.isCmdSelect = false;
			}
			
		}
		
		/****************************************************
		* Viewのアップデート
		****************************************************/
		viewStage.upDateDraw();
		viewGamePad.upDate();
		
		//アイテムのボタン点滅
		if(viewItemBox.isOpen){
			// The item buttons flash only while the item box is open.
			viewItemBox.upDateBtnList();
		}
		
	}
	
	/*******************************************
	* メソッド：コマンド設定
	* frameWorkのコールバック
	*******************************************/
	@Override
	public void setCmd(int kind, TETDataUnit user, int targetIdx){
		gameCommand.setCmd(kind, (DataUnit)user, targetIdx);
	}
	
	@Override
	protected void upDateCmdListHost() {
		gameCommand.upDateCmdList();
	}
	
	@Override
	protected void changeHost() {
		
		DataUnit my = activity.my;
		// When this device is host and its own unit has a pending selection, that selection is
		// queued with its sent kind and target. Delayed attacks are reset in either case.
		if(activity.isHost() && my.isCmdSelect)
			gameCommand.addCmdList(my.sendCmdKind, my, my.sendCmdTargetIdx);
		
		//行動関連リセット
		gameCommand.resetDelayAtk();
		
	}
	
	@Override
	protected void endReadyCount() {
		
		//エフェクト終了
		viewStage.startCountRemove();
		// Removes the effects that BattleActivity.initSceneBattle started.
		viewStage.startWinPointRemove();
		viewStage.encounterMsgRemove();
		
	}
	
	
	@Override
	protected void myGaugeMax() {
		viewStage.screenFlashFront(5, Color.WHITE, 150);
		// The command buttons are refreshed once my gauge is full.
		viewGamePad.upDateCmdBtn();
	}
	
	/*******************************************
	* メソッド：ユニットごとのアップデート
	*******************************************/
	@Override
	protected void upDateUnit(TETDataUnit unit, long diff) {
		
		super.upDateUnit(unit, diff);
		
		// Only non-enemy units take flame cell damage.
		if(!unit.isEnemy()){
			
			//ワザ破壊ユニットのときのダメージ処理
			checkFlameCellDamage((DataUnit)unit, diff);
			
		}
		
	}
	
	/*******************************************
	* メソッド：ワザ破壊セルのダメージ処理
	*******************************************/
	private void checkFlameCellDamage(DataUnit unit, long diff) {
		
		// Dead units are skipped, and the player cell at cellIdx decides. diff builds up in
		// flameDmgCount; once it exceeds 12, the cell's flameUser deals one hit and the count
		// restarts at 0. With diff 5 per call, the count runs 5, 10, 15, so a hit lands on every
		// third call. A cell without flame resets the count.
		if(unit.isDeath()) return;
		
		//ワザ破壊エリア判定
		DataCell cell = viewStage.getPlayerCell(unit.cellIdx);
		if(cell.isFlame()){
			
			unit.flameDmgCount += diff;
			
			if(unit.flameDmgCount > 12){
				
				unit.flameDmgCount = 0;
				
				// After each hit, CPU units and my unit on auto are switched between the front and
				// back rows.
				gameCommand.doFlameDmg(cell.flameUser, unit);
				
				//戦闘ユニットを自動前後移動
				if(unit.isCpu || (unit.isMy && unit.autoFlag)) viewStage.setCellFrontBackChange(unit);
				
			}
			
		}
		else{
			unit.flameDmgCount = 0;
		}
		
	}
	
	/*******************************************
	* メソッド：HPアップデートで最後に必ず呼ばれるところ
	*******************************************/
	@Override
	protected void upDateHpEnd(TETDataUnit unit, boolean befDeath){
		
		//死んだときのエフェクトなど
		DataUnit du = (DataUnit)unit;
		// The gauge is always refreshed, but the effects below run only when the death state
		// differs from befDeath.
		du.upDateHpGauge();
		
		if(befDeath != du.isDeath()){
			//ユニットの死亡/復活処理
			if(du.isDeath()){
				du.setMotionDeath();
				//効果音
				sound.playSE(9);
				
				//デバフ解除(味方で操作できるものだけ)
				if(isControlUnit(du)){
					// Shield and debuffs are cleared only for units this device controls.
					du.shield = 0;
					setDeBuffReset(du);
				}
			}
			else{
				// Revival also clears isDeathTurnEnd, so isFightUnit counts the unit again, and it
				// restarts the flame damage count.
				du.setMotionRevive();
				//効果音
				sound.playSE(11);
				//回復エフェクト
				viewStage.effect.setEffItem(109, du);				
				//復活時にフラグをリセットする
				du.isDeathTurnEnd = false;	
				//ワザ破壊ダメージカウントのリセット
				du.flameDmgCount = 0;
			}
			
			//コマンドをキャンセル
			if(du.isCmdSelect && du.cmdKindSave <= 100) du.isCmdSelect = false;
			
			//ゲージの更新
			if(du.isMy){
				// For my unit, the command buttons and the continue view are refreshed after any
				// death or revival.
				viewGamePad.upDateCmdBtn();
				//コンティニュー表示
				viewGamePad.viewContinue.upDate();
			}
			
			//死んだユニットがターゲットに設定されている場合、次に移行
			if(du.idx == viewGamePad.targetEnemy.idx && du.isDeath()){
				// When the unit that died was the game pad's target, the target moves on to the
				// next unit.
				viewGamePad.targetChangeNext(du, true);
			}
			
		}
		
	}
	
	@Override
	protected boolean isContinueWait() {
		// Returns true if any player has haveItemRevive2 set, and false for an empty player list.
		for(TETDataUnit du : activity.tetPlayerData){
			if(du.haveItemRevive2) return true;
		}
		return false;
	}
	
	/**
	 * A result of 3 is passed to the base class as 1; other values pass through unchanged.
	 */
	@Override
	protected void endBattle(int resultKind){
		//結果3は1として扱う
		super.endBattle(resultKind == 3 ? 1 : resultKind);
	}
	
	/***************************************************
	* ダメージ計算
	***************************************************/
	@Override
	protected int getDamage(TETDataUnit a, TETDataUnit b, float atkVal) {
		
		//前後ダメージ補正
		if(a.isEnemy()){
			// An enemy hitting a unit that is not in a front cell loses 0.2 of atkVal, and a
			// player attacking from a front cell gains 0.2. For example, 1.0 becomes 0.8 or 1.2
			// before calcDamage.
			if(!viewStage.isCellFront((DataUnit)b)){
				//後ろ
				atkVal -= 0.2f;
			}
		}
		else{
			if(viewStage.isCellFront((DataUnit)a)){
				//前
				atkVal += 0.2f;
			}
		}
		
		return calcDamage(a, b, atkVal, 0.3f);
	}
	
	@Override
	protected boolean isFightUnit(TETDataUnit unit) {
		// A unit fights if it is either not finished dead for the turn or in a revive state, and
		// it is not disconnected.
		return (!unit.isDeathTurnEnd || unit.isReviveState()) && !unit.isDisconnect ? true : false;
	}
	
	/*******************************************
	* メソッド：ホストのユニット情報レスポンス
	*******************************************/
	@Override
	protected String createUnitInfo(TETDataUnit u) {
		
		DataUnit du = (DataUnit)u;
		
		// The field order is idx, hp, actVal, sklVal, cellIdx, three talk fields, shield, six
		// status values and the action flag, then the label index and number pairs, each followed
		// by a comma. With seven label slots that makes 16 + 14 = 30 fields. actVal and sklVal are
		// rounded to one decimal: 3.46 becomes round(34.6) / 10 = 3.5.
		String info = "";
		info += du.idx + ",";
		info += du.hp + ",";
		info += (float)Math.round(du.actVal*10)/10 + ",";
		info += (float)Math.round(du.sklVal*10)/10 + ",";
		info += du.cellIdx + ",";
		info += du.sendTalkIdx + ",";
		info += du.sendTalkCategory + ",";
		info += du.sendTalkMsgNum + ",";
		info += du.shield + ",";
		info += du.stRevive + ",";
		info += du.stRat + ",";
		info += du.stDark + ",";
		info += du.stPoison + ",";
		info += du.stFreeze + ",";
		info += du.stWater + ",";
		info += du.sendBattleActionFlag + ",";
		//ダメージ表示
		for(int i=0; i<du.sendDmgLabelIdx.length; i++){
			info += du.sendDmgLabelIdx[i] + ",";
			info += du.sendDmgLabelNum[i] + ",";
		}
		
		return info;
		
	}
	
	/*******************************************
	* メソッド：ゲストのユニット情報反映
	*******************************************/
	@Override
	protected void setUnitInfo(TETDataUnit u, String[] info) {
		
		DataUnit du = (DataUnit)u;
		
		//項目数が足りないデータは反映しない
		if(info == null || info.length < 16 + du.sendDmgLabelIdx.length * 2) return;
		
		// Index 0 holds idx, which this method does not read.
		int i = 1;
		setHp(du, Integer.parseInt(info[i++]));
		du.actVal = Float.parseFloat(info[i++]);
		du.sklVal = Float.parseFloat(info[i++]);
		int newCellIdx = Integer.parseInt(info[i++]);
		// A changed cell goes through setCellChange instead of being assigned here.
		if(du.cellIdx != newCellIdx){
			//この辺はアニメーションなど
			viewStage.setCellChange(du, newCellIdx);
		}
		
		int newTalkIdx = Integer.parseInt(info[i++]);
		// The talk category and number are read only for a new talk index; otherwise i skips both
		// so the later fields stay aligned.
		if(du.sendTalkIdx != newTalkIdx){
			du.sendTalkIdx = newTalkIdx;
			int talkCategory = Integer.parseInt(info[i++]);
			int talkMsgNum = Integer.parseInt(info[i++]);
			viewChatBox.setTalk(du, talkCategory, talkMsgNum);
		}
		else{
			i = i+2; //読まない分だけ飛ばす
		}
		
		du.shield = Integer.parseInt(info[i++]);

		du.stRevive = Integer.parseInt(info[i++]);
		du.stRat = Integer.parseInt(info[i++]);
		du.stDark = Integer.parseInt(info[i++]);
		du.stPoison = Integer.parseInt(info[i++]);
		du.stFreeze = Integer.parseInt(info[i++]);
		du.stWater = Integer.parseInt(info[i++]);
		du.sendBattleActionFlag = Integer.parseInt(info[i++]);

		//ダメージ表示
		for(int j=0; j<du.sendDmgLabelIdx.length; j++){
			int labelIdx = Integer.parseInt(info[i++]);
			int labelNum = Integer.parseInt(info[i++]);

			//ラベル設定			
			if(du.sendDmgLabelIdx[j] != labelIdx){
				// Label slot j refers to unitData[j]. A changed index shows one label with
				// labelNum, while slots beyond unitData are only stored.
				du.sendDmgLabelIdx[j] = labelIdx;
				//ダメージラベルのセット
				if(j < unitData.length) setDmgLabel(unitData[j], du, labelNum);
			}
			
		}
		
		//バーの描画等
		du.upDateActGauge();
		du.upDateSklGauge();		
		
	}
	
	/*******************************************
	* メソッド：ゲストのユニットコマンド情報反映
	*******************************************/
	@Override
	protected void receiveCmdData(TETDataUnit u, String d) {
		

		DataUnit du = (DataUnit)u;
		
		// The text is sendCmdIdx,kind,targetIdx. Input with fewer than three parts is ignored, and
		// a repeated sendCmdIdx is dropped, so each command is queued once.
		String[] cmdData = d.split(",");
		if(cmdData.length < 3) return;
		int sendCmdIdx = Integer.parseInt(cmdData[0]);
		//違うデータの場合のみ
		if(du.sendCmdIdx != sendCmdIdx){
			du.sendCmdIdx = sendCmdIdx;
			int kind      = Integer.parseInt(cmdData[1]);
			int targetIdx = Integer.parseInt(cmdData[2]);
			gameCommand.addCmdList(kind, du, targetIdx);
		}
		
	}
	
	
	/*******************************************
	* メソッド：ユニットアクションのセット(リスト)
	*******************************************/
	@Override
	protected void setDoCmdListData(String response){
		
		// The first field is the count, followed by kind,user,target triples. The count is capped
		// by the triples actually present: for example, "3,1,0,2,4,1,5" gives min(3, 6/3) = 2
		// commands.
		String[] act = response.split(",");
		
		int num = Integer.parseInt(act[0]);
		//実際に含まれているコマンド数を超えないようにする
		num = Math.min(num, (act.length - 1) / 3);
		
		//接続中のユーザー全員の戦闘処理シミュレート
		ArrayList<TETDataCmd> cmdList = new ArrayList<TETDataCmd>();
		
		//コマンドセット
		int idx = 1;
		for(int i=0; i<num; i++){
			TETDataCmd cmd = new TETDataCmd();
			cmd.kind      = Integer.parseInt(act[idx++]);
			cmd.userIdx   = Integer.parseInt(act[idx++]);
			cmd.targetIdx = Integer.parseInt(act[idx++]);
			cmdList.add(cmd);
		}
		
		// The whole list is handed to GameCommand in one call.
		gameCommand.setUnitAction(cmdList);
		
	}
	
	/*******************************************
	* メソッド：UpDate diff
	*******************************************/
	@Override
	protected void upDateDiff(long diff) {
	}
	
}
