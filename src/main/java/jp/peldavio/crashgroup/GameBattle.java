/*
 * Game-specific battle logic on top of TETBattle. It pulls the stage, game pad, chat box, item box
 * and unit array from the BattleActivity. Its per-frame update runs the base timers, the CPU AI
 * and each unit's action through GameCommand, then refreshes the views. It reacts to death and
 * revive changes, and writes each unit's state into a comma-separated record that setUnitInfo
 * reads back by fixed index, mirroring positions for reversed units. setInstance must run before
 * upDate or any sync call, because every view and unit field stays null until then.
 */
package jp.peldavio.crashgroup;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import jp.peldavio.tet.TETBattle;
import jp.peldavio.tet.TETCrashArrow;
import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

class GameBattle extends TETBattle
{
	private ViewStage   viewStage;
	private ViewGamePad viewGamePad;
	private TETViewChatBox viewChatBox;
	private TETViewItemBox viewItemBox;
	private DataUnit[]     unitData;
	private BattleActivity activity;
	GameCommand gameCommand;
	
	/**
	 * Cached once in setInstance; changeHost ignores this field and reads activity.my afresh
	 * through a local of the same name.
	 */
	private DataUnit  my;
	
	//コンストラクタ
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	GameBattle()
	{
		gameCommand = new GameCommand();
		setupTimeUp(90);
	}
	
	//セットインスタンス
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	public void setInstance(Context context)
	{
		super.setInstance(context);
		// The context must be a BattleActivity, otherwise the cast throws ClassCastException
		// before any view is wired.
		activity = (BattleActivity)context;
		viewStage  = (ViewStage)activity.viewStage;
		viewGamePad = (ViewGamePad)activity.viewGamePad;
		viewChatBox = activity.viewChatBox;
		viewItemBox = activity.viewItemBox;
		unitData = activity.unitData;
		my = activity.my;
		
		gameCommand.setInstance(context);
	}
	
	//アップデート
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	public void upDate()
	{
		// The base update runs first, so its timers and time-based callbacks have advanced before
		// the AI and unit actions run this frame.
		super.upDate();//スーパークラスのアップデート ここから時間経過関連が呼ばれる
		GameCommand  gameC = gameCommand;
		// The AI only plans commands on frames where the base class reports that commands may be
		// created.
		if(isCmdCreate()) gameC.cpuAi();//CPU思考AI
		
		//アクションの更新	
		for(DataUnit unitDt: unitData) {
			if(unitDt.isAction) gameC.upDateAction(unitDt);
		}		
		viewStage.upDate();
		viewGamePad.upDate();
		// The item box buttons are rebuilt only while the box is open, so a closed box costs
		// nothing per frame.
		if(viewItemBox.isOpen) viewItemBox.upDateBtnList();
	}	
	
	//アップデート（時間差）
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected void upDateDiff(long diffTime)
	{
		for(DataUnit unitDt: unitData){
			// Only units with an active attack-up state count time. For example, a counter at 280
			// plus a diffTime of 16 reaches 296, which is over 288, so both counter and state are
			// reset to 0.
			if(unitDt.stAtkUp != 0){
				unitDt.stAtkUpCount += diffTime;
				if(unitDt.stAtkUpCount > 288)  {
					unitDt.stAtkUpCount = 0;
					unitDt.stAtkUp      = 0;//時間が矯正終了
				}
			}
		}
	}
	
	//コマンドのセット
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	public void setCmd(int kind,TETDataUnit tetUnitDt, int targetIdx)
	{
		gameCommand.setCmd(kind,(DataUnit)tetUnitDt, targetIdx);
	}
	
	//コマンドリストのアップデート（ホスト）
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected void upDateCmdListHost()
	{
		gameCommand.upDateCmdList();
	}
	
	//チェンジホスト
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected void changeHost()
	{
		DataUnit  my = activity.my;
		
		// When this device is host and its own unit already has a command selected, that command
		// is queued locally from the saved sendCmdKind and sendCmdTargetIdx.
		if(activity.isHost()){
			if(my.isCmdSelect) {
				gameCommand.addCmdList(my.sendCmdKind, my, my.sendCmdTargetIdx);
			}
		}
		
	}
	
	//レディカウント終了
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected void endReadyCount()
	{		
		viewStage.startCountRemove();
		viewStage.startWinPointRemove();
		viewStage.encounterMsgRemove();
	}
	
	//自分の必殺ゲージＭＡＸ
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected void myGaugeMax()
	{		
		viewStage.screenFlashFront  (5, Color.WHITE,150);
		viewGamePad.upDateCmdBtn ();
	}
	
	//キャラＨＰの更新
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected void upDateUnit(TETDataUnit tetUnitDt,long diffTime)
	{
		super.upDateUnit(tetUnitDt,diffTime);
	}
	
	//状態異常系 ＨＰ更新
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected void upDateHpEnd(TETDataUnit tetUnitDt,boolean isDeathOld)
	{
		DataUnit  unit = (DataUnit) tetUnitDt;
		
		//ＨＰゲージ更新
		unit.upDateHpGauge();
		
		boolean  isDeathNow = unit.isDeath();//現在
		
		// The body runs only when the death state changed since the previous HP update, so
		// repeated updates of a dead or living unit trigger nothing.
		if(isDeathOld != isDeathNow){
			if(isDeathNow){
				//死んだ時
				unit.direction = 	unit.isPlayer()? 3 : 1;
				unit.setMotionDeath();
				sound.playSE(9);
                // Shield and debuff reset apply only to units this device controls.
                if(isControlUnit(unit)){
					unit.shield = 0;//シールドを消す
                    setDeBuffReset(unit);//デバフのリセット
				}
				
			}
			else{
				//生き返った時
				unit.setMotionRevive();//復活モーション
				sound.playSE(11);
				viewStage.effect.setEffItem(109, unit);//復活エフェクト
				
				unit.isDeathTurnEnd  = false;
				
			}
			
			//チャージ中なら解除
			if(unit.isCmdSelect && unit.cmdKindSave <= 100){
				unit.isCmdSelect = false;
			}
			if(unit.isMy){
				viewGamePad.upDateCmdBtn();
				viewGamePad.viewContinue.upDate();
			}
			
			//ターゲットになってたら次の敵ターゲットを選択する
			if(unit.idx == viewGamePad.targetEnemy.idx && unit.isDeath()){
				viewGamePad.targetChangeNext(unit, true);
			}
			viewGamePad.arrowReset(unit);			
		}
			
			
	}
	
	
	//ＢＴＬ終了処理
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected void endBattle(int result)
	{
		super.endBattle(result);
	}
	
	
	//ダメージ計算
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected int getDamage(TETDataUnit tetUnitDtA,TETDataUnit tetUnitDtD, float sklPower)
	{
		// Fixed coefficients are passed to the base-class formula; every damage roll in this game
		// uses the same three.
		return calcDamage(tetUnitDtA,tetUnitDtD,sklPower,0.2f,0.15f,0.3f);		
	}
	//生きている判定(ダメージや技ヒットの対象）
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected boolean isFightUnit(TETDataUnit tetUnitDt)
	{
		// Reviving units still count as fighting, but disconnected ones never do, even if alive.
		return ( (tetUnitDt.isAlive() || tetUnitDt.isReviveState()) &&  !tetUnitDt.isDisconnect);
	}
	
	
	//ユニット情報の作成
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected String createUnitInfo(TETDataUnit tetUnitDt)
	{
		// Record layout: 0 idx, 1 hp, 2-3 gauges, 4-6 talk, 7-12 statuses, 13 action flag, 14-21
		// four damage-label pairs, 22 sklState, 23-24 event, 25 direction, 26-27 base position,
		// 28-33 attack, 34-37 arrow. Each field ends with a comma, and setUnitInfo depends on this
		// exact order.
		DataUnit  unit = (DataUnit)tetUnitDt;
		StringBuilder  createData = new StringBuilder();
		createData.append(unit.idx).append(",");
		createData.append(unit.hp).append(",");
		// Rounds to one decimal to shorten the text; 3.14159 becomes round(31.4159)=31, then 31/10
		// = 3.1.
		createData.append( Math.round(unit.actVal*10)/(float)10 ).append(",");
		createData.append( Math.round(unit.sklVal*10)/(float)10 ).append(",");
		
		
		createData.append(unit.sendTalkIdx).append(",");//セントーキズイデックス
		createData.append(unit.sendTalkCategory).append(",");//セント トークカテゴリー
		createData.append(unit.sendTalkMsgNum).append(",");//センドトークメッセージナンバー		
		createData.append(unit.stRevive).append(",");//復活
		createData.append(unit.stRat).append(",");//呪い
		createData.append(unit.stDark).append(",");//暗闇
		createData.append(unit.stPoison).append(",");//毒
		createData.append(unit.stFreeze).append(",");//凍結
		createData.append(unit.stWater).append(",");//濡れ		
		createData.append(unit.sendBattleActionFlag).append(",");//戦闘アクション
		// Exactly four label pairs are written, which places sklState at index 22 on the reading
		// side.
		for(int n = 0;n < 4;n++){
			createData.append(unit.sendDmgLabelIdx[n]).append(",");
			createData.append(unit.sendDmgLabelNum[n]).append(",");	
		}		
		createData.append(unit.sklState).append(",");
		createData.append(unit.sendEventIdx).append(",");//イベント
        createData.append(unit.sendEventNum).append(",");

        createData.append(unit.direction).append(",");
        createData.append( Math.round(unit.baseX *10)/(float)10 ).append(",");
        createData.append( Math.round(unit.baseY *10)/(float)10 ).append(",");
        createData.append(unit.sendAtkIdx).append(",");
        createData.append(unit.sendAtkDmgFlag).append(",");
        
        createData.append( Math.round(unit.sendAtkX *10)/(float)10 ).append(",");
        createData.append( Math.round(unit.sendAtkY *10)/(float)10 ).append(",");
        createData.append( Math.round(unit.sendAtkPowerX *10)/(float)10 ).append(",");
        createData.append( Math.round(unit.sendAtkPowerY *10)/(float)10 ).append(",");
        
                
     
        //追加リスト

        TETCrashArrow crashArrow = unit.crashArrow;

        createData.append(crashArrow.drawState).append(",");
        createData.append( Math.round(crashArrow.addScaleX *10)/(float)10 ).append(",");
        createData.append( Math.round(crashArrow.addScaleY *10)/(float)10 ).append(",");
        // The angle is truncated to an int, and the receiver parses it with Integer.parseInt.
        createData.append( (int)crashArrow.angle ).append(",");
       

		return createData.toString();
	}
	
	//ユニットデータのセット
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected void setUnitInfo(TETDataUnit tetUnitDt,String[] info)
	{
		DataUnit  unit = (DataUnit)tetUnitDt;
		
		// The old position is kept before the received position overwrites baseX and baseY.
		unit.baseXSave    = unit.baseX;
		unit.baseYSave   =  unit.baseY;
		
		//ＨＰの処理
		setHp(unit,Integer.parseInt(info[1]) );
		unit.actVal = Float.parseFloat(info[2]) ;//ＡＣＴゲージセット
        unit.sklVal = Float.parseFloat(info[3]) ;//必殺技ゲージセット
       
       //トーク
        int  talkIdx = Integer.parseInt(info[4]);
        // The chat message is shown only when the talk index changes, so resending the same record
        // does not repeat it.
        if(unit.sendTalkIdx != talkIdx){
        	unit.sendTalkIdx = talkIdx;
        	int  talkCategory  = Integer.parseInt(info[5]);//カテゴリー
            int  talkMSgNum  = Integer.parseInt(info[6]);//メッセージナンバー
            viewChatBox.setTalk(unit, talkCategory, talkMSgNum); 	
        }        
        
         
        unit.stRevive = Integer.parseInt(info[7]) ;	//復活
		unit.stRat    = Integer.parseInt(info[8]) ;	//呪い
		unit.stDark   = Integer.parseInt(info[9]) ;	//暗闇
		unit.stPoison = Integer.parseInt(info[10]) ;	//毒
		unit.stFreeze = Integer.parseInt(info[11]) ;	//凍結
		unit.stWater  = Integer.parseInt(info[12]) ;	//ウエット（濡れ）
		
		unit.sendBattleActionFlag  = Integer.parseInt(info[13]) ;//バトルアクションフラグ
				
		int ct = 14;
		// ct walks fields 14 to 21 in pairs. Pair n is tied to unitData[n], so unitData must hold
		// at least four units, and a label is set only when its index changes.
		for(int n = 0;n < 4;n++){
			int  atkIdx  = Integer.parseInt(info[ct++]);//攻撃IDX
            int  dmgNum  = Integer.parseInt(info[ct++]);//ダメージナンバー
            if(unit.sendDmgLabelIdx[n] != atkIdx){
            	unit.sendDmgLabelIdx[n] = atkIdx ;
            	setDmgLabel(unitData[n],unit,dmgNum);//ダメージラベルのセット
            }           
        }
		    
        // After the loop ct equals 22, the same index that is read here.
        unit.sklState = Integer.parseInt(info[22]);
		
		int  eventIdx  = Integer.parseInt(info[23]);//イベント
		// The event number is read only together with a new event index; otherwise the previous
		// number is kept.
		if(unit.sendEventIdx != eventIdx ){
			unit.sendEventIdx = eventIdx ;
			unit.sendEventNum  = Integer.parseInt(info[24]);//イベントナンバー	
		}    
		
		//Ｙ軸リバース相手ユニット 
		if(!unit.isReverseUnit){
	        unit.direction = Integer.parseInt(info[25]);
	        unit.baseX     = Float.parseFloat(info[26]);
	        unit.baseY     = Float.parseFloat(info[27]);
	        
	        int  atkIdx  = Integer.parseInt(info[28]);//攻撃IDX
	        // Attack position and power update only when a new attack index arrives.
	        if(unit.sendAtkIdx != atkIdx){
	        	unit.sendAtkIdx = atkIdx ;
	            unit.sendAtkDmgFlag = Integer.parseInt(info[29]);//攻撃フラグ 
	            
	            unit.sendAtkX       = Float.parseFloat(info[30]);//攻撃Ｘ
	            unit.sendAtkY       = Float.parseFloat(info[31]);//攻撃Ｙ
	            unit.sendAtkPowerX  = Float.parseFloat(info[32]);//攻撃ＰｏｗｅｒＸ
	            unit.sendAtkPowerY  = Float.parseFloat(info[33]);//攻撃ＰｏｗｅｒＹ	        	
	        }  
	        
	        TETCrashArrow crashArrow = unit.crashArrow;
	        
			crashArrow.drawState  = Integer.parseInt(info[34]);//状態
			crashArrow.addScaleX  = Float.parseFloat(info[35]);
			crashArrow.addScaleY  = Float.parseFloat(info[36]);
			crashArrow.angle      = Integer.parseInt(info[37]);
		}
		else{
			
	        // Reversed units are mirrored: position through reverseX/reverseY, direction rotated
	        // by two steps, and power negated because it is a vector.
	        unit.direction = reverseDirection( Integer.parseInt(info[25]) );

	        float  sendBaseX = Float.parseFloat(info[26]);
	        float  sendBaseY = Float.parseFloat(info[27]);
	        unit.baseX     = reverseX(sendBaseX);
	        unit.baseY     = reverseY(sendBaseY);
	        
	        int  atkIdx  = Integer.parseInt(info[28]);//攻撃IDX
	        if(unit.sendAtkIdx != atkIdx){
	        	unit.sendAtkIdx = atkIdx ;
	            unit.sendAtkDmgFlag = Integer.parseInt(info[29]);//攻撃フラグ 
	            float sendAtkX       = Float.parseFloat(info[30]);//攻撃Ｘ
	            float sendAtkY       = Float.parseFloat(info[31]);//攻撃Ｙ
	            unit.sendAtkX  = reverseX(sendAtkX);
	            unit.sendAtkY  = reverseY(sendAtkY);	        
	            unit.sendAtkPowerX  = -Float.parseFloat(info[32]);//攻撃ＰｏｗｅｒＸ
	            unit.sendAtkPowerY  = -Float.parseFloat(info[33]);//攻撃ＰｏｗｅｒＹ	        	
	        }  
	        
	        TETCrashArrow crashArrow = unit.crashArrow;
	        
			crashArrow.drawState  = Integer.parseInt(info[34]);//状態
			crashArrow.addScaleX  = Float.parseFloat(info[35]);
			crashArrow.addScaleY  = Float.parseFloat(info[36]);
			// The mirrored angle is not wrapped, so 270 becomes 450.
			crashArrow.angle  = reverseAngle(Integer.parseInt(info[37]));
		}
		
     
        // The gauges are redrawn after all new values are set.
        unit.upDateActGauge();
        unit.upDateSklGauge();
	}
	
	private int reverseDirection(int direction)
	{
		// Rotates by half of four steps: 0 becomes 2, 1 becomes 3 and 3 becomes 1, so applying it
		// twice restores the input.
		return (direction + 2) % 4;
	}
	
	
	
	//リバースアングル
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	private int reverseAngle(int angle)
	{
		return (angle + 180);
	}
	
	//リバースＸ
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	private float reverseX(float px)
	{
		// Mirrors about the fixed width; 100 becomes 1228, and applying it twice returns the
		// original.
		return 1328 - px;
	}
	
	//リバースＹ
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	private float reverseY(float py)
	{
		// Mirrors about the fixed height; 400 becomes 1488.
		return 1888 - py;
	}
	
	//コマンドデータ受信
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected void receiveCmdData(TETDataUnit tetDataUnit,String info)
	{
		// The expected packet is "cmdIdx,kind,targetIdx"; fewer than three fields are ignored, and
		// non-numeric fields throw NumberFormatException.
		String[]  data = info.split(",");
		if(data.length < 3) return;
		int  cmdIdx    = Integer.parseInt(data[0]);
		// A repeated command index is skipped, so the same command is queued only once.
		if(tetDataUnit.sendCmdIdx != cmdIdx){
			tetDataUnit.sendCmdIdx = cmdIdx;
			int  kind      = Integer.parseInt(data[1]);
			int  targetIdx = Integer.parseInt(data[2]);
			gameCommand.addCmdList(kind,(DataUnit)tetDataUnit,targetIdx);
		}
	}
	
	//アクションデータのセット
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected void setDoCmdListData(String doCmdListData)
	{
		String[]  data = doCmdListData.split(",");
		// The count in field 0 is capped at the number of complete triples. For example,
		// "5,1,0,2,3,1,1" has 7 fields, (7-1)/3 = 2 triples, so min(5,2) = 2 commands are read.
		int  size = Math.min(Integer.parseInt(data[0]), (data.length - 1) / 3);
		ArrayList<TETDataCmd> cmdList = new ArrayList<>();
		
		// ct starts after the count and advances three fields per command: kind, user, target.
		for(int idx = 0,ct = 1;idx < size;idx++){
			TETDataCmd  cmdDt = new TETDataCmd();
			cmdDt.kind      = Integer.parseInt(data[ct++]);
			cmdDt.userIdx   = Integer.parseInt(data[ct++]);
			cmdDt.targetIdx = Integer.parseInt(data[ct++]);
			cmdList.add(cmdDt);
		}
		
		gameCommand.setUnitAction(cmdList);
	}
	
	//コンティニュー待ち
	//＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝
	protected boolean isContinueWait()
	{
		// Always false, so this battle never waits for a continue.
		return false;
	}
}
