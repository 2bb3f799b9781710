/*
 * Runs this game's battle loop on top of TETBattle. Each upDate may let the CPU create commands,
 * then advances unit actions, clears command selections that have waited too long, and refreshes
 * the stage, game pad and open item box. upDateDiff ages timed status effects by the elapsed
 * count. For multiplayer sync, createUnitInfo writes a unit as comma-separated text and
 * setUnitInfo reads the same fields back, so the two must keep the same field order and count.
 * setInstance must run before upDate, because the views and unit arrays come from BattleActivity
 * and stay null until then; command work goes to GameCommand.
 */
package jp.peldavio.crashboss;

import android.content.Context;

import java.util.ArrayList;

import jp.peldavio.tet.TETBattle;
import jp.peldavio.tet.TETCrashArrow;
import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

/**
 * 戦闘シーンの主処理
 */
class GameBattle extends TETBattle {

	/**
	 * These references are copied from BattleActivity in setInstance and stay null until it runs.
	 */
	private BattleActivity activity;
	private ViewStage viewStage;
	private ViewGamePad viewGamePad;
	private TETViewChatBox viewChatBox;
	private TETViewItemBox viewItemBox;

	/**
	 * The arrays are shared with the activity by reference, not copied. upDate walks unitData, and
	 * setUnitInfo reads damage-label targets from unitData[0] to unitData[6].
	 */
	private DataUnit[] unitData;
	private DataUnit[] playerData;
	private DataUnit[] enemyData;
	
	//コマンド関連のクラス
	GameCommand gameCommand;

	GameBattle(){
		super();
		
		//カウント処理のポーズを無効にする
		upDateCountNoPause = true;
		
		// The command helper is built here, but it only gets its context when setInstance is
		// called.
		gameCommand = new GameCommand();
	}
	
	/**
	 * コンテキストを登録
	 * ※コンストラクタで登録できない為、Activityからの登録必須
	 * @param context コンテキスト
	 */
	public void setInstance(Context context){
		// The base class is registered first. The context must be a BattleActivity, or the cast
		// below throws ClassCastException.
		super.setInstance(context);
		
		activity = (BattleActivity) context;
		viewStage = (ViewStage) activity.viewStage;
		viewGamePad = (ViewGamePad) activity.viewGamePad;
		viewChatBox = activity.viewChatBox;
		viewItemBox = activity.viewItemBox;
		unitData = activity.unitData;
		playerData = activity.playerData;
		enemyData = activity.enemyData;

		gameCommand.setInstance(context);
	}

	/**
	 * 処理
	 */
	public void upDate(){
		// The base update runs before this game's own per-tick steps.
		super.upDate();
		
		//コマンド関連
		final GameCommand gameCommand = this.gameCommand;
		//CPUの行動を作成
		if(isCmdCreate()) gameCommand.cpuAi();
		
		// A selection is cleared once more than 150 counts pass since isCmdSelectCountSave. For
		// example, with the count saved at 1000, it clears on the first tick where upDateCount is
		// 1151 or more.
		for(final DataUnit unit : unitData){
			//キャラアクション中の処理
			if(unit.isAction) gameCommand.upDateAction(unit);
			
			//コマンド選択中の状態を一定カウント経過で解除
			if(unit.isCmdSelect){
				if((upDateCount - unit.isCmdSelectCountSave) > 150L){
					unit.isCmdSelect = false;
				}
			}
		}
		
		//描画関連を一括更新
		viewStage.upDate();
		// The views refresh after unit state has changed this tick, so they draw current values.
		viewGamePad.upDate();
		
		//アイテムボックス広げていたら更新
		if(viewItemBox.isOpen) viewItemBox.upDateBtnList();
	}

	// --------------------------------------------------------------------------------
	// 戦闘中のカウント処理
	// --------------------------------------------------------------------------------

	/**
	 * 指定カウント毎の処理
	 */
	protected void upDateDiff(final long diff){
		// Each timer adds diff to its count and casts the result back to int.
		long n;

		//攻撃力アップ・暗闇のカウント
		for(final DataUnit unit : playerData){
			if(unit.stAtkUp != 0){
				n = unit.stAtkUpCount;
				unit.stAtkUpCount = (int)(n + diff);
				
				//一定カウント経過で終了
				if(unit.stAtkUpCount > 312L){
					unit.stAtkUpCount = 0;
					unit.stAtkUp = 0;
				}
			}
			// Darkness is timed only when stDark is 2; other non-zero values are not counted down
			// here.
			if(unit.stDark == 2){
				n = unit.stDarkCount;
				unit.stDarkCount = (int)(n + diff);
				
				if(unit.stDarkCount > 288L){
					unit.stDarkCount = 0;
					unit.stDark = 0;
				}
			}
		}

		//バリアカウント
		for(final DataUnit unit : enemyData){
			// Only enemy units carry barriers. A barrier ends after its count exceeds 288, and
			// barrierNum is cleared with it.
			if(unit.isBarrier()){
				n = unit.barrierCount;
				unit.barrierCount = (int)(n + diff);
				
				if(unit.barrierCount > 288L){
					unit.barrierCount = 0;
					unit.barrierNum = 0;
				}
			}
		}
	}

	// --------------------------------------------------------------------------------
	// コマンド関連処理等
	// --------------------------------------------------------------------------------

	/**
	 * コマンドの登録
	 * @param kind 種類
	 * @param user 使用ユニット
	 * @param target 対象ユニット
	 */
	public void setCmd(final int kind, final TETDataUnit user, final int target){
		// The user must be a DataUnit, or the cast throws.
		gameCommand.setCmd(kind, (DataUnit) user, target);
	}

	/**
	 * コマンドリストの更新処理
	 * キャラアクション中のコマンド消去処理等
	 */
	protected void upDateCmdListHost(){
		gameCommand.upDateCmdList();
	}

	/**
	 * hostが変更された時の処理
	 */
	protected void changeHost(){
		final DataUnit my = activity.my;

		// When this device becomes host while its own unit is still selecting, that unit's last
		// sent kind and target go straight onto the command list.
		if(activity.isHost()){
			if(my.isCmdSelect){
				//コマンドを実行
				gameCommand.addCmdList(my.sendCmdKind, my, my.sendCmdTargetIdx);
			}
		}
	}

	// --------------------------------------------------------------------------------
	// 色んな機能
	// --------------------------------------------------------------------------------

	/**
	 * カウントの終了
	 */
	protected void endReadyCount(){
		//スタート表示を削除
		viewStage.startCountRemove();
		// Clears the start countdown, win-point display and encounter message once the ready count
		// ends.
		viewStage.startWinPointRemove();

		//出現エネミーメッセージを消す
		viewStage.encounterMsgRemove();
	}
	
	/**
	 * 自分自身のゲージ最大時の処理
	 */
	protected void myGaugeMax(){
		viewStage.screenFlashFront(5, -1, 150);
		// The command buttons are refreshed once this player's gauge is full.
		viewGamePad.upDateCmdBtn();
	}

	/**
	 * ユニットを更新
	 * @param unit 対象ユニット
	 * @param turn 経過ターン
	 */
	protected void upDateUnit(final TETDataUnit unit, final long turn){
		// Adds nothing to the base unit update.
		super.upDateUnit(unit, turn);
	}

	/**
	 * HP変動後の各種処理
	 * @param unit 対象ユニット
	 * @param isDeathSave HP0フラグ(処理前)
	 */
	protected void upDateHpEnd(final TETDataUnit unit, final boolean isDeathSave){
		//ユニット個別の処理
		final DataUnit dataUnit = (DataUnit) unit;

		//ユニットのHPゲージ
		dataUnit.upDateHpGauge();

		//HP0、もしくはHP0から回復処理後
		if(isDeathSave != dataUnit.isDeath()){
			// Runs only when the death state changed; isDeathSave holds the state from before the
			// HP change.
			if(dataUnit.isDeath()){

				//ユニット死亡
				dataUnit.direction = dataUnit.isPlayer() ? 3 : 1;
				// A dying unit faces 3 if it is a player and 1 if it is an enemy, then plays its
				// death motion and sound.
				dataUnit.setMotionDeath();
				sound.playSE(9);

				// Only a control unit loses its shield and debuffs when it dies.
				if(isControlUnit(dataUnit)){
					//シールド解除
					dataUnit.shield = 0;
					//操作ユニットならデバフ解除
					setDeBuffReset(dataUnit);
				}
				if(dataUnit.isEnemy()){
					//最後に追加された攻撃者だけを残す
					TETDataUnit lastAttacker = lastAttackFinalAddUnit();
					lastAttackReset();
					if(lastAttacker != null) lastAttackAdd(lastAttacker);
				}
			}else{
				//ユニット復活
				dataUnit.setMotionRevive();
				// A revive plays its own sound and effect and clears isDeathTurnEnd.
				sound.playSE(11);
				viewStage.effect.setEffItem(109, dataUnit);
				dataUnit.isDeathTurnEnd = false;
			}

			//コマンド実行中の場合はキャンセル
			if(dataUnit.isCmdSelect){
				// Only selections with cmdKindSave of 100 or less are cancelled; higher kinds keep
				// their selection.
				if(dataUnit.cmdKindSave <= 100){
					dataUnit.isCmdSelect = false;
				}
			}

			//パネルの自キャラHPが変動した場合の処理
			if(dataUnit.isMy){
				//メニューボタンの変化
				viewGamePad.upDateCmdBtn();
				//続けるボタンの変化
				viewGamePad.viewContinue.upDate();
			}
			//選択中ターゲットが死亡したら次のターゲットに
			if(dataUnit.idx == viewGamePad.targetEnemy.idx){
				// The target moves to the next enemy only on death, not on revive.
				if(dataUnit.isDeath()){
					viewGamePad.targetChangeNext(dataUnit, true);
				}
			}

			//弱点矢印削除
			viewGamePad.arrowReset(dataUnit);
		}
	}

	/**
	 * 最後に追加された攻撃者の取得
	 * @return ユニットデータ(無い場合はnull)
	 */
	private TETDataUnit lastAttackFinalAddUnit(){
		// For an empty list, i is -1, so the method returns null.
		final int i = lastAttackUnit.size() - 1;
		if(i < 0){
			return null;
		}else{
			return lastAttackUnit.get(i);
		}
	}

	/**
	 * 攻撃者を攻撃者リストにセットするかの判定
	 * @param attackerSave 攻撃者データ
	 * @return true=セットする、false=セットしない
	 */
	protected boolean isSetLastAttack(final TETDataUnit attackerSave){
		//攻撃者が無い場合はtrue
		if(attackerSave == null) return true;

		//エネミーはセットしなくてよい
		if(attackerSave.isEnemy()) return false;

		//既にセット済みの場合はセットしない
		for(final TETDataUnit unit : lastAttackUnit){
			// Matching is by idx, so each player attacker is listed at most once. A null attacker
			// returns true and an enemy attacker returns false.
			if(unit.idx == attackerSave.idx) return false;
		}

		return true;
	}

	/**
	 * 戦闘終了時の処理
	 */
	@Override
	protected void endBattle(final int state){
		// An end state of 3 is passed to the base as 1; every other state passes through
		// unchanged.
		super.endBattle(state == 3 ? 1 : state);
	}

	// --------------------------------------------------------------------------------
	// ダメージ計算
	// --------------------------------------------------------------------------------

	/**
	 * ダメージ計算
	 * @param attacker 攻撃者
	 * @param defenser 防御者
	 * @param dmgRate ダメージ倍率(スキル毎補正)
	 * @return ダメージ
	 */
	@Override
	protected int getDamage(final TETDataUnit attacker, final TETDataUnit defenser, final float dmgRate){
		// Fixed coefficients are passed to calcDamage; their meaning is defined in the base class.
		return calcDamage(attacker, defenser, dmgRate, 0.20f, 0.01f, 0.20f);
	}

	// --------------------------------------------------------------------------------
	// ●本通信・ローカル通信用
	// --------------------------------------------------------------------------------

	/**
	 * 共闘対象ユニットかのチェック
	 * @param unit ユニット
	 * @return true=共闘対象、false=共闘対象外
	 */
	protected boolean isFightUnit(final TETDataUnit unit){
		// A unit waiting to revive still counts even though it is not alive, but a disconnected
		// unit never counts.
		return (unit.isAlive() || unit.isReviveState()) && !unit.isDisconnect;
	}

	
	/**
	 * ユニット情報の生成
	 * @param unit 対象ユニット
	 * @return ステータス
	 */
	protected String createUnitInfo(final TETDataUnit unit){
		//途中でもいいので、ステータス生成
		final DataUnit dataUnit = (DataUnit) unit;
		// The field order here must match setUnitInfo, which reads by position.
		StringBuilder sb = new StringBuilder();

		//ユニット情報
		sb.append(dataUnit.idx); sb.append(",");
		sb.append(dataUnit.hp); sb.append(",");
		// Values are rounded to one decimal place. For example, 12.345 × 10 rounds to 123, and 123
		// / 10f gives 12.3.
		sb.append(Math.round(dataUnit.actVal * 10) / 10f); sb.append(",");
		sb.append(Math.round(dataUnit.sklVal * 10) / 10f); sb.append(",");
		sb.append(dataUnit.sendTalkIdx); sb.append(",");
		sb.append(dataUnit.sendTalkCategory); sb.append(",");
		sb.append(dataUnit.sendTalkMsgNum); sb.append(",");
		sb.append(dataUnit.stRevive); sb.append(",");
		sb.append(dataUnit.stRat); sb.append(",");
		sb.append(dataUnit.stDark); sb.append(",");
		sb.append(dataUnit.stPoison); sb.append(",");
		sb.append(dataUnit.stFreeze); sb.append(",");
		sb.append(dataUnit.stWater); sb.append(",");
		sb.append(dataUnit.missionSuccess); sb.append(",");
		//ダメージラベル
		if(dataUnit.isPlayer()){
			//敵のダメージラベル
			for(int i = 4; i < 7; i++){
				// A player sends 3 label pairs for slots 4–6, then pads with "0,0". An enemy sends
				// 4 pairs for slots 0–3. Both give 8 fields, so later positions line up.
				sb.append(dataUnit.sendDmgLabelIdx[i]); sb.append(",");
				sb.append(dataUnit.sendDmgLabelNum[i]); sb.append(",");
			}
			//最後の2列を空で詰める
			sb.append("0,0,");
		}else{
			//味方のダメージラベル
			for(int i = 0; i < 4; i++){
				sb.append(dataUnit.sendDmgLabelIdx[i]); sb.append(",");
				sb.append(dataUnit.sendDmgLabelNum[i]); sb.append(",");
			}
		}
		sb.append(dataUnit.sklState ); sb.append(",");
		sb.append(dataUnit.sendEventIdx ); sb.append(",");
		sb.append(dataUnit.sendEventNum ); sb.append(",");
		sb.append(dataUnit.direction); sb.append(",");
		sb.append(Math.round(dataUnit.baseX * 10) / 10f ); sb.append(",");
		sb.append(Math.round(dataUnit.baseY * 10) / 10f ); sb.append(",");
		sb.append(dataUnit.sendAtkIdx ); sb.append(",");
		sb.append(dataUnit.sendAtkDmgFlag ); sb.append(",");
		sb.append(Math.round(dataUnit.sendAtkX * 10) / 10f ); sb.append(",");
		sb.append(Math.round(dataUnit.sendAtkY * 10) / 10f ); sb.append(",");
		sb.append(Math.round(dataUnit.sendAtkPowerX * 10) / 10f ); sb.append(",");
		sb.append(Math.round(dataUnit.sendAtkPowerY * 10) / 10f ); sb.append(",");

		//矢印情報
		final TETCrashArrow crashArrow = dataUnit.crashArrow;
		sb.append(crashArrow.drawState ); sb.append(",");
		sb.append(Math.round(crashArrow.addScaleX * 10) / 10f ); sb.append(",");
		sb.append(Math.round(crashArrow.addScaleY * 10) / 10f ); sb.append(",");
		// The angle is cast to int because setUnitInfo reads it with parseInt, which rejects text
		// like "12.0".
		sb.append((int) crashArrow.angle ); sb.append(",");

		//その他
		sb.append(dataUnit.shield ); sb.append(",");
		sb.append(dataUnit.stAtkUp ); sb.append(",");

		// The trailing comma leaves an empty last piece, which String.split drops.
		return sb.toString();
	}

	/**
	 * 他プレイヤーとのユニット共有処理
	 * @param unit 対象ユニット
	 * @param datas カンマ区切りの文字列
	 */
	protected void setUnitInfo(final TETDataUnit unit, final String[] datas){
		//先頭はユニット番号なので読み飛ばす
		int n = 1;
		// Reading starts at index 1, because index 0 holds the unit number.
		final DataUnit data = (DataUnit) unit;

		// The current position is saved before the received one overwrites it.
		data.baseXSave = data.baseX;
		data.baseYSave = data.baseY;

		//ユニット情報
		setHp(data, Integer.parseInt(datas[n++]));
		data.actVal = Float.parseFloat(datas[n++]);
		data.sklVal = Float.parseFloat(datas[n++]);
		int sendTalkIdx = Integer.parseInt(datas[n++]);
		// A talk is shown only when its index changed. Otherwise its two fields are skipped so
		// later positions stay aligned.
		if(data.sendTalkIdx != sendTalkIdx){
			data.sendTalkIdx = sendTalkIdx;
			//吹き出しのバトルセット
			int sendTalkCategory = Integer.parseInt(datas[n++]);
			int sendTalkMsgNum = Integer.parseInt(datas[n++]);
			viewChatBox.setTalk(data, sendTalkCategory, sendTalkMsgNum);
		}else{
			n += 2;
		}
		data.stRevive = Integer.parseInt(datas[n++]);
		data.stRat = Integer.parseInt(datas[n++]);
		data.stDark = Integer.parseInt(datas[n++]);
		data.stPoison = Integer.parseInt(datas[n++]);
		data.stFreeze = Integer.parseInt(datas[n++]);
		data.stWater = Integer.parseInt(datas[n++]);
		data.missionSuccess = Integer.parseInt(datas[n++]);

		//ダメージラベル
		int labelIdx, labelNum;
		if(data.isPlayer()){
			//敵のダメージラベル
			for(int i = 4; i < 7; i++){
				labelIdx = Integer.parseInt(datas[n++]);
				labelNum = Integer.parseInt(datas[n++]);
				// A label is applied only when its index changed. The target is unitData[i] and
				// the source is this unit. For players, the two padding fields are skipped after
				// the loop.
				if(data.sendDmgLabelIdx[i] != labelIdx){
					data.sendDmgLabelIdx[i] = labelIdx;
					setDmgLabel(unitData[i], data, labelNum);
				}
			}
			//空で詰めた2列を読み飛ばす
			n += 2;
		}else{
			//味方のダメージラベル
			for(int i = 0; i < 4; i++){
				labelIdx = Integer.parseInt(datas[n++]);
				labelNum = Integer.parseInt(datas[n++]);
				if(data.sendDmgLabelIdx[i] != labelIdx){
					data.sendDmgLabelIdx[i] = labelIdx;
					setDmgLabel(unitData[i], data, labelNum);
				}
			}
		}

		data.sklState = Integer.parseInt(datas[n++]);
		int sendEventIdx = Integer.parseInt(datas[n++]);
		// Event data is read only when its index changed; otherwise one field is skipped.
		if(data.sendEventIdx != sendEventIdx){
			data.sendEventIdx = sendEventIdx;
			data.sendEventNum = Integer.parseInt(datas[n++]);
		}else{
			n += 1;
		}
		data.direction = Integer.parseInt(datas[n++]);
		data.baseX = Float.parseFloat(datas[n++]);
		data.baseY = Float.parseFloat(datas[n++]);
		int sendAtkIdx = Integer.parseInt(datas[n++]);
		// The five attack fields are read only when sendAtkIdx changed; otherwise they are skipped
		// together.
		if(data.sendAtkIdx != sendAtkIdx){
			data.sendAtkIdx = sendAtkIdx;
			data.sendAtkDmgFlag = Integer.parseInt(datas[n++]);
			data.sendAtkX = Float.parseFloat(datas[n++]);
			data.sendAtkY = Float.parseFloat(datas[n++]);
			data.sendAtkPowerX = Float.parseFloat(datas[n++]);
			data.sendAtkPowerY = Float.parseFloat(datas[n++]);
		}else{
			n += 5;
		}

		//矢印情報
		final TETCrashArrow crashArrow = data.crashArrow;
		crashArrow.drawState = Integer.parseInt(datas[n++]);
		crashArrow.addScaleX = Float.parseFloat(datas[n++]);
		crashArrow.addScaleY = Float.parseFloat(datas[n++]);
		// Parsed as an int, matching the int cast in createUnitInfo.
		crashArrow.angle = Integer.parseInt(datas[n++]);

		//その他
		data.shield = Integer.parseInt(datas[n++]);
		data.stAtkUp = Integer.parseInt(datas[n++]);

		//ゲージ更新
		data.upDateActGauge();
		// The gauges are refreshed after all received values are stored.
		data.upDateSklGauge();

	}

	/**
	 * コマンド情報を受信した時の処理
	 * @param unit 対象ユニット
	 * @param receive 受信データ
	 */
	protected void receiveCmdData(final TETDataUnit unit, final String receive){
		//コマンド情報を取得
		final String[] cmdData = receive.split(",");
		// Data that repeats the current sendCmdIdx is ignored. For example, receiving "7,3,2"
		// twice starts command 7 only once.
		final int cmdIdx = Integer.parseInt(cmdData[0]);

		//新しくコマンドが送られてきた場合はセット
		if(unit.sendCmdIdx != cmdIdx){
			unit.sendCmdIdx = cmdIdx;
			final int sendCmdKind = Integer.parseInt(cmdData[1]);
			final int sendCmdTargetIdx = Integer.parseInt(cmdData[2]);
			//コマンド発動
			gameCommand.addCmdList(sendCmdKind, (DataUnit) unit, sendCmdTargetIdx);
		}
	}

	/**
	 * コマンド一覧情報を受信した時の処理(クライアントがホストから)
	 * @param cmdStr コマンド一覧文字列
	 */
	protected void setDoCmdListData(final String cmdStr){
		// The format is a count followed by kind, user and target triples. For example,
		// "2,5,0,4,7,1,6" gives two commands.
		final String[] cmdData = cmdStr.split(",");
		int n = 0;

		//コマンドデータを取得
		final int count = Integer.parseInt(cmdData[n++]);
		final ArrayList<TETDataCmd> list = new ArrayList<>();
		for(int i = 0; i < count; i++){
			final TETDataCmd cmd = new TETDataCmd();
			cmd.kind = Integer.parseInt(cmdData[n++]);
			cmd.userIdx = Integer.parseInt(cmdData[n++]);
			cmd.targetIdx = Integer.parseInt(cmdData[n++]);

			//リストに保存
			list.add(cmd);
		}

		//コマンドを実行
		gameCommand.setUnitAction(list);
	}
	
	/**
	 * 次回ユニットデータ受信待機中か
	 * @return true:データが定期的に来るので待機する
	 */
	protected boolean isContinueWait(){
		// Always waits, because unit data arrives at regular intervals.
		return true;
	}

}
