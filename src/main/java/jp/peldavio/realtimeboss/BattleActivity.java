/*
 * Sets up the real-time boss battle screen. onCreate builds unit data and drawing through
 * UnitSetup, creates the HTTP and UDP links and the GameBattle, lays out the four views, hands the
 * activity to the battle, then calls changeScene(1). The base class then calls the scene hooks
 * (connect, data, battle), the share-data hooks, loadBitmapView and doRelease. initSceneConnect
 * and initSceneData read enemyData and my, which only setUnitData assigns, so setUnitData must
 * have run before them.
 */
package jp.peldavio.realtimeboss;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import jp.peldavio.tet.TETActivityBoss;
import jp.peldavio.tet.TETHttp;
import jp.peldavio.tet.TETUdp;
import jp.peldavio.tet.TETView;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

/*******************************************
* BattleActivity
* TETActivityBossを継承
* リアルタイムボスバトルのメインActivity
*******************************************/
public class BattleActivity extends TETActivityBoss{
	
	/**
	 * Assigned in setUnitData from unitData at myIdx; initSceneData reads its deck info for the
	 * item box.
	 */
	DataUnit my;				//MYユニットのデータ参照用
	DataUnit boss;				//BOSSユニットのデータ参照用
	
	//戦闘に参加しているユニットのデータ配列(各自用)
	DataUnit[] unitData;
	//BOSS側プレイヤーのデータ配列(各自用)
	DataUnit[] playerData;
	//BOSS側エネミーのデータ配列(各自用)
	DataUnit[] enemyData;
	

	/*******************************************
	* Activity生成時の処理
	*******************************************/
	@Override
	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		
		//unitSetupの設定
		UnitSetup.createUnitData(this);
		//描画設定
		UnitSetup.initDrawUnit(this);
		
		//通信設定
		http = new TETHttp(3, 6, this);
		udp = new TETUdp(this);
		
		//バトル初期化
		battle = new GameBattle();
		
        //viewの初期化
        initView(this);
		// GameBattle.setInstance copies the view fields and the unitData reference from this
		// activity, so it has to run after initView has created the views.
		battle.setInstance(this);
		
		//読み込み画面の設定
		initViewLoading("リアルタイム ボス戦", unitData);
		
		changeScene(1);
		
	}
	
	/*******************************************
	* viewの初期化処理
	*******************************************/
    void initView(Context context){
		
		// The layout stays hidden while it is built and is shown only after all four views are
		// added.
		TETView ml = createMainLayout();
		
		//構築中は非表示にする
		ml.setVisibility(View.INVISIBLE);
		
		viewStage = new ViewStage(context);
		viewGamePad = new ViewGamePad(context);
		viewChatBox = new TETViewChatBox(context);
		viewItemBox = new TETViewItemBox(context);
		
		//内部メンバにActivityのセット
		viewStage.setInstance(context);
		
		viewGamePad.setInstance(context);
		
		viewItemBox.setInstance(context);
		
		viewChatBox.setInstance(context);
		
		// Read as x, y, width and height on a 1440-wide layout: the chat box runs from 1840 to
		// 2560 and the item box from 2336 to 2560, so both end at the game pad's bottom edge, and
		// the chat box overlaps the last 20 pixels of the stage.
		viewStage.initView(0, 0, 1440, 1860);
		viewGamePad.initView(0, 0, 1440, 2560);
		viewItemBox.initView(0, 2336, 1440, 224);
		viewChatBox.initView(0, 1840, 1440, 720);
		
		//最後にaddView
		ml.addView(viewStage);
		// The game pad rectangle covers the whole screen, and the item box and chat box lie inside
		// it, so the order of these addView calls decides the stacking.
		ml.addView(viewGamePad);
		ml.addView(viewItemBox);
		ml.addView(viewChatBox);
		ml.setVisibility(View.VISIBLE);
    	
	}
	
	/*******************************************
	* ユニットデータのセット
	*******************************************/
	public void setUnitData(DataUnit[] unitData, DataUnit[] playerData, DataUnit[] enemyData){
		
		// The arrays go to the base class first, and typed references are kept here. The boss is
		// the first enemy and my is chosen by myIdx, so enemyData must not be empty and myIdx must
		// be an index into unitData.
		super.setTETUnitData(unitData, playerData, enemyData);
		
		this.unitData   = unitData;
		this.playerData = playerData;
		this.enemyData  = enemyData;
		
		//BOSSユニットのセット
		boss = enemyData[0];
		my = unitData[myIdx];
		
	}
	
	/*******************************************
	*ホストのシェアデータ作成(戦闘開始時)
	*******************************************/
	@Override
	protected void createShareDataHost() {
		try {
			// The host shares the fixed text NO_DATA, and nothing else is shared at battle start.
			udp.shareData = "NO_DATA";
		} catch (Exception e) {
			createShareDataHost();
		}
	}
	
	/*******************************************
	*ホストのシェアデータ受信(戦闘開始時)
	*******************************************/
	@Override
	protected void setShareDataGuest(String rowData) {
		// Guests keep the host's text as it is, without parsing it.
		udp.shareData = rowData;
	}
	
	/*******************************************
	*接続中シーンの初期化処理
	*******************************************/
	@Override
	protected void initSceneConnect() {
		
		//画像
		for(DataUnit m : enemyData){
			// One monster image request is made per enemy, and the boss is included because it is
			// enemyData[0].
			http.getMonsterImg(m);
		}
		
		//BGM読み込み
		this.loadSound("bgm_rb");
		
		//背景設定
		http.getBackImg(bgImg);
		
	}
	
	
	/*******************************************
	*ユニットデータの初期化処理
	*******************************************/
	@Override
	protected void initSceneData() {
		
		//bossStatusセット
		UnitSetup.setEnemyStatus(this);
		
		//アイテムボックスの設定
		viewItemBox.setDeckInfo(my.deckInfo);
		
		// Shared data is reset to NO_DATA after the enemy status is set, which matches the host's
		// value.
		udp.shareData = "NO_DATA";
		
	}
	
	
	/*******************************************
	*戦闘開始前ユニットデータの設定
	*******************************************/
	@Override
	protected void initSceneBattle() {
		
		// GameBattle.endReadyCount removes these two effects when the ready count ends.
		viewStage.startWinPointShow();
		viewStage.encounterMsgShow();
		
		//ステータス設定
		UnitSetup.finalSetupUnit(this);
		
		//他のプレイヤーの接続チェックをやめる
		stopErrorDialog();
		
		//接続人数の取得
		http.getOnlineCount(tetMy);
		
	}
	
	
	/*******************************************
	* ドローアブルの生成、スケール調整
	*******************************************/
	@Override
	protected void loadBitmapView() {
		//view
		if(viewStage != null) ((ViewStage)viewStage).loadBitmap();
		// Each view is null-checked, so views that do not exist yet are skipped. The stage's
		// effect layer is loaded only when both the stage and its effect exist.
		if(viewGamePad != null) ((ViewGamePad)viewGamePad).loadBitmap();
		if(viewChatBox != null) ((TETViewChatBox)viewChatBox).loadBitmap();
		if(viewItemBox != null) ((TETViewItemBox)viewItemBox).loadBitmap();
		
		//エフェクト
		if(viewStage != null && ((ViewStage)viewStage).effect != null )((ViewStage)viewStage).effect.loadBitmap();
	}
	
	/*******************************************
	* Release
	*******************************************/
	@Override
	protected void doRelease() {
		// The release is posted through handler, so the views are freed later by the handler's
		// Runnable rather than inside this call.
		handler.post(new Runnable(){
			@Override
			public void run() {
				//view
				if(viewStage != null) ((ViewStage)viewStage).doRelease();
				if(viewGamePad != null) ((ViewGamePad)viewGamePad).doRelease();
				if(viewChatBox != null) ((TETViewChatBox)viewChatBox).doRelease();
				if(viewItemBox != null) ((TETViewItemBox)viewItemBox).doRelease();
			}
		});
	}
}
