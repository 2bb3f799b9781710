/*
 * Sets up a group battle screen and its host and guest roles. onCreate builds unit data and
 * drawing through UnitSetup, then the network helpers and battle object. It stacks the stage, game
 * pad, item box and chat views and enters scene 1. The host builds stage data and publishes it in
 * udp.shareData. A guest applies incoming stage data only when it differs from what it already
 * holds.
 */
package jp.peldavio.crashgroup;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import jp.peldavio.tet.TETActivityGroup;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETHttp;
import jp.peldavio.tet.TETUdp;
import jp.peldavio.tet.TETView;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

public class BattleActivity extends TETActivityGroup{

	DataUnit my;
	DataUnit[] playerData;
	DataUnit[] enemyData;
	DataUnit[] unitData;

	@Override
	public DataUnit[] getFriendData(TETDataUnit my){
		return (DataUnit[])super.getFriendData(my);
	}

	@Override
	public DataUnit[] getOpponentData(TETDataUnit my){
		return (DataUnit[])super.getOpponentData(my);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		UnitSetup.createUnitData(this);
		UnitSetup.initDrawUnit(this);
		http = new TETHttp( 2,4, this);
		udp = new TETUdp(this);
		battle = new GameBattle();
		initView(this);
		battle.setInstance(this);//battleにインスタンスをセット
		initViewLoading("クラッシュ グループ戦" , unitData);
		changeScene(1);
	}

	@Override
	public void setupHost(){
		super.setupHost();
		//切断したユニットはCPU操作にする
		for(DataUnit unit : unitData){
			// Disconnected units become CPU units before setupReverseFlag runs, because that
			// method reads isCpu.
			if(unit.isDisconnect){
				unit.isCpu = true;
			}
		}
		setupReverseFlag();
	}

	//ホストを基準にチームと反転表示のフラグを設定
	private void setupReverseFlag(){
		boolean hostFlag = getHost().isPlayer();
		for(DataUnit unit : unitData){
			// A unit is isTeamHost exactly when its side matches the host's. If the host is on the
			// player side, only human enemies are reversed; otherwise every enemy and every CPU
			// unit is.
			boolean isDirectFlag = unit.isPlayer() == hostFlag;
			//ホストと同じ陣営ならtrue
			unit.isTeamHost = isDirectFlag;
			if(hostFlag){
				unit.isReverseUnit = unit.isEnemy() && !unit.isCpu;
			}else{
				unit.isReverseUnit = unit.isEnemy() || unit.isCpu;
			}
		}
	}

	void initView(Context context){
		TETView layout = createMainLayout();
		layout.setVisibility(View.INVISIBLE);
		viewStage = new ViewStage(context);
		viewGamePad = new ViewGamePad(context);
		viewChatBox = new TETViewChatBox(context);
		viewItemBox = new TETViewItemBox(context);

		viewStage.setInstance(context);
		viewGamePad.setInstance(context);
		viewItemBox.setInstance(context);
		viewChatBox.setInstance(context);
		// The item box ends at 2336 + 224 = 2560 and the chat box at 1840 + 720 = 2560, both flush
		// with the bottom of the 2560-high pad, while the stage covers the top 2000.
		viewStage.initView(0, 0, 1440 , 2000);
		viewGamePad.initView(0, 0, 1440 , 2560);
		viewItemBox.initView(0, 2336 , 1440 ,224);
		viewChatBox.initView(0, 1840 , 
				1440 ,720);

		layout.addView(viewStage);//addView追加する順番で
		layout.addView(viewGamePad);//重なり順が決まる
		layout.addView(viewItemBox);
		layout.addView(viewChatBox);
		layout.setVisibility(View.VISIBLE);

	}
	public void setUnitData(DataUnit[] unitData,DataUnit[] playerData,DataUnit[] enemyData){
		super.setTETUnitData(unitData, playerData ,enemyData);
		this.unitData = unitData;
		this.playerData = playerData;
		this.enemyData = enemyData;

		//自分の情報を取り出す
		my = unitData[myIdx];
	}

	@Override
	protected void createShareDataHost(){
		try{
			// The early return stops stage data from being rebuilt once it is published; the host
			// applies it to its own stage before sharing it.
			if(udp.shareData!=null && !udp.shareData.isEmpty()) return;
			String stData = ((ViewStage)viewStage).createStageData();
			((ViewStage)viewStage).setStageData(stData);
			udp.shareData = stData;
		}catch(Exception e){
			createShareDataHost();
		}
	}

	@Override
	protected void setShareDataGuest(String stageData){
		// If applying throws, shareData stays unchanged, so the same data arriving again is tried
		// again.
		if(udp.shareData!=null && udp.shareData.equals(stageData)) return;
		try{
			((ViewStage)viewStage).setStageData(stageData);
			udp.shareData = stageData;
		}catch(Exception e){

		}
	}

	@Override
	protected void initSceneConnect(){
		loadSound("bgm_crash");
	}

	@Override
	protected void initSceneData(){
		viewItemBox.setDeckInfo(my.deckInfo);
	}

	@Override
	protected void initSceneBattle(){
		ViewStage viewStage = ((ViewStage)this.viewStage);
		viewStage.startWinPointShow();
		UnitSetup.finalSetupUnit(this);
	}

	@Override
	protected void loadBitmapView(){
		if(viewStage!=null)viewStage.loadBitmap();
		if(viewGamePad!=null)viewGamePad.loadBitmap();
		if(viewChatBox!=null)viewChatBox.loadBitmap();
		if(viewItemBox!=null)viewItemBox.loadBitmap();
		if(viewStage!=null){
			if( ((ViewStage)viewStage).effect!=null)((ViewStage)viewStage).effect.loadBitmapCrash();
		}
	}

	@Override
	protected void doRelease(){
		// Release is posted to the handler, so the views are freed later on its thread rather than
		// during this call.
		handler.post(new Runnable() {
			@Override
			public void run(){
				if(viewStage!=null)viewStage.doRelease();
				if(viewGamePad!=null)viewGamePad.doRelease();
				if(viewChatBox!=null)viewChatBox.doRelease();
				if(viewItemBox!=null)viewItemBox.doRelease();
			}
		});
	}


}
