/*
 * Runs a four-against-four action team battle on the shared framework base activity. onCreate
 * builds the eight units through UnitSetup, creates the HTTP and UDP helpers and the battle scene,
 * stacks the views and then moves to scene 1. The framework then calls the scene hooks: connect
 * loads statuses, sound and background, data fills in CPUs without an id, and battle finishes unit
 * setup. The host builds the stage as a string and stores it in udp.shareData. Guests apply the
 * string they receive, so every device draws the same stage.
 */
package jp.peldavio.actionmulti;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import jp.peldavio.tet.TETActivityArmy;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETHttp;
import jp.peldavio.tet.TETUdp;
import jp.peldavio.tet.TETView;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

public class MainActivity  extends TETActivityArmy{

	DataUnit[] playerData;
	DataUnit[] enemyData;
	DataUnit[] unitData;
	DataUnit my;

	@Override
	public DataUnit[] getFriendData(TETDataUnit unit) {
		return (DataUnit[]) super.getFriendData(unit);
	}

	@Override
	public DataUnit[] getOpponentData(TETDataUnit unit) {
		return (DataUnit[]) super.getOpponentData(unit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Unit
		UnitSetup.createUnitData(this);
    	UnitSetup.initDrawUnit(this);
		//SuperClass
		http = new TETHttp(4, 9, this);
		udp = new TETUdp(this);
		//Battle Scene
		battle = new GameBattle();
		//View
		initView(this);
		//SetInstance
		battle.setInstance(this);
		//ViewLoading
		initViewLoading("アクション 軍団戦", unitData);
		//ChangeScene
		changeScene(1);
	}

	@Override
	public void setupHost() {
		super.setupHost();
		// When this device hosts, units whose players have already disconnected are turned into
		// CPUs so the match can still go on.
		for(DataUnit unit : unitData){
			if(unit.isDisconnect) unit.isCpu = true;
	}	}

	void initView(Context con){
		TETView layout = createMainLayout();
		// The root layout stays hidden while the four child views are created and sized, and is
		// shown again once all of them have been added.
		layout.setVisibility(View.INVISIBLE);
		viewStage = new ViewStage(con);
		viewGamePad = new ViewGamePad(con);
		viewChatBox = new TETViewChatBox(con);
		viewItemBox = new TETViewItemBox(con);
		viewStage.setInstance(con);
		viewGamePad.setInstance(con);
		viewItemBox.setInstance(con);
		viewChatBox.setInstance(con);
		// Sizes use a 1440x2560 canvas. The item box takes the bottom 224 rows (2336+224=2560) and
		// the chat box the bottom 720 (1840+720=2560), on top of the full-screen stage and game
		// pad.
		viewStage.initView(0, 0, 1440, 2560);
		viewGamePad.initView(0, 0, 1440, 2560);
		viewItemBox.initView(0, 2336, 1440, 224);
		viewChatBox.initView(0, 1840, 1440, 720);
		layout.addView(viewStage);
		layout.addView(viewGamePad);
		layout.addView(viewItemBox);
		layout.addView(viewChatBox);
		layout.setVisibility(View.VISIBLE);
	}

	public void setUnitData(DataUnit[] unitData, DataUnit[] playerData, DataUnit[] enemyData){
		super.setTETUnitData(unitData, playerData, enemyData);
		this.unitData = unitData;
		this.playerData = playerData;
		this.enemyData = enemyData;
		// myIdx must already be a valid index into unitData, otherwise this throws before my is
		// set.
		my = unitData[myIdx];
	}

	@Override
	protected void createShareDataHost() {
		try{
			// The stage is built only once. If shareData already holds a string, later calls
			// return and keep that same stage for all guests.
			if(udp.shareData != null && !udp.shareData.isEmpty()) return;
			// On an exception the method calls itself to build a new stage, and keeps doing so
			// until one build and apply succeed.
			String str = viewStage.createStageData();
			viewStage.setStageData(str);
			udp.shareData = str;
		}catch(Exception e){
			//作成に失敗した場合はやり直す
			createShareDataHost();
	}	}

	@Override
	protected void setShareDataGuest(String shareData) {
		// The same data is not applied twice. If applying fails, shareData stays unchanged, so the
		// next copy of that string is tried again.
		if(udp.shareData != null && udp.shareData.equals(shareData)) return;
		try{
			viewStage.setStageData(shareData);
			udp.shareData = shareData;
		}catch(Exception e){}
	}

	@Override
	protected void initSceneConnect() {
		for(DataUnit unit : unitData){
			// Only CPUs with an id get their status from the server. CPUs without an id get stats
			// derived from their team in initSceneData.
			if(unit.isCpu && !unit.isIdNone()) http.getStatus(unit);
		}
		loadSound("bgm_action");
		http.getBackImg(bgImg);
	}

	@Override
	protected void initSceneData() {
		UnitSetup.setCpuStatusIdNone(this);
		viewItemBox.setDeckInfo(my.deckInfo);
	}

	@Override
	protected void initSceneBattle() {
		viewStage.startWinPointShow();
		UnitSetup.finalSetupUnit(this);
		stopErrorDialog();
		http.getOnlineCount(tetMy);
	}

	@Override
	protected void loadBitmapView() {
		if(viewStage != null) viewStage.loadBitmap();
		if(viewGamePad != null) viewGamePad.loadBitmap();
		if(viewChatBox != null) viewChatBox.loadBitmap();
		if(viewItemBox != null) viewItemBox.loadBitmap();
		// The effect bitmaps belong to the stage, so they load only when a stage exists.
		if(viewStage != null){
			ViewStage stage = (ViewStage) viewStage;
			if(stage.effect != null) stage.effect.loadBitmap();
	}	}

	@Override
	protected void doRelease() {
		// Posting to the handler runs the view releases later on the handler's thread, not at once
		// inside this call.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(viewStage != null) viewStage.doRelease();
				if(viewGamePad != null) viewGamePad.doRelease();
				if(viewChatBox != null) viewChatBox.doRelease();
				if(viewItemBox != null) viewItemBox.doRelease();
			}
		});
	}
}
