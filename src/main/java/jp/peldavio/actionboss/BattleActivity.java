/*
 * Sets up and runs a boss battle scene on top of TETActivityBoss. onCreate builds the unit data,
 * the HTTP and UDP helpers, the GameBattle logic and four stacked views, then switches to scene 1.
 * setUnitData stores the unit arrays and picks the own unit and the boss, which the base-class
 * scene hooks then use. Those hooks fetch images and sound, set enemy status and deck info, and
 * place units. The host builds stage data once and publishes it through udp.shareData, while a
 * guest applies received stage data only when it differs from what it already has.
 */
package jp.peldavio.actionboss;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import jp.peldavio.tet.TETActivityBoss;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETHttp;
import jp.peldavio.tet.TETUdp;
import jp.peldavio.tet.TETView;
import jp.peldavio.tet.TETViewChatBox;
import jp.peldavio.tet.TETViewItemBox;

public class BattleActivity extends TETActivityBoss{
	/**========================================================*
	 * Unit Data 配列
	 **=========================================================*/
	DataUnit[] unitData;

	/**
	 * Player and monster subsets, as passed to setUnitData alongside the full unit array.
	 */
	DataUnit[] playerData;
	DataUnit[] enemyData;

	/**========================================================*
	 * 自ユニット・ボス
	 **=========================================================*/
	DataUnit my;
	/**
	 * Always monster[0] once setUnitData has run; null before that.
	 */
	DataUnit boss;

	/**********************************************************
	 * 初期化 ----- Mainシーン初期化
	 **********************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** クラス変数生成 */
		UnitSetup.createUnitData(this);
		// initViewLoading below reads unitData, so the unit setup calls have to come first.
		UnitSetup.initDrawUnit(this);
		/** サブクラスのインスタンス生成 */
		http = new TETHttp(3,10,this);
		udp = new TETUdp(this);
		battle = new GameBattle();
		initView(this);
		// Battle クラスにクラス変数受け渡し
		battle.setInstance(this);

		// Loading View 初期化
		initViewLoading("アクション ボス戦",unitData);

		// シーン変更
		changeScene(1);
	}

	/**
	 * The cast assumes the base class hands back one of the DataUnit arrays given to
	 * setTETUnitData.
	 */
	public DataUnit[] getFriendData(TETDataUnit me){
		return (DataUnit[])super.getFriendData(me);
	}

	public DataUnit[] getOpponentData(TETDataUnit me){
		return (DataUnit[])super.getOpponentData(me);
	}

	// HOSTのdisconnectが起きていたら、それはbotへ
	@Override
	public void setupHost() {
		// After the base host setup, every unit marked disconnected is switched to CPU control so
		// it keeps acting in the battle.
		super.setupHost();
		for(DataUnit me : unitData){
			if(me.isDisconnect){
				me.isCpu = true;
			}
		}
	}

	/**========================================================*
	 * View初期化
	 **=========================================================*/
	void initView(Context context) {
		// Main Layout Create
		TETView mainLayout = createMainLayout();
		// Hidden while the four child views are built and added, then shown at the end.
		mainLayout.setVisibility(View.INVISIBLE);

		// View生成, instanceを設定
		viewStage = new ViewStage(context);
		// viewStage and viewGamePad are base-class fields, so the subclass methods below need
		// casts.
		viewGamePad = new ViewGamePad(context);
		viewChatBox = new TETViewChatBox(context);
		viewItemBox = new TETViewItemBox(context);
		((ViewStage)viewStage).setInstance(context);
		((ViewGamePad)viewGamePad).setInstance(context);
		viewItemBox.setInstance(context);
		viewChatBox.setInstance(context);

		// initView
		((ViewStage)viewStage).initView(0, 0, 1440, 2560);
		((ViewGamePad)viewGamePad).initView(0, 0, 1440, 2560);
		// Both boxes end at y 2560, the bottom of the 1440x2560 layout: 2336+224 and 1840+720.
		viewItemBox.initView(0,2336,1440,224);
		viewChatBox.initView(0,1840,1440,720);

		// setContentView
		mainLayout.addView(viewStage);
		mainLayout.addView(viewGamePad);
		mainLayout.addView(viewItemBox);
		mainLayout.addView(viewChatBox);

		// View visible
		mainLayout.setVisibility(View.VISIBLE);
	}

	/**=============================================================
	 * クラス変数設定
	 *=============================================================*/
	public void setUnitData(DataUnit[] unit,DataUnit[] player, DataUnit[] monster ){
		// UnitをSetup
		super.setTETUnitData(unit, player, monster);
		// 自分のクラス変数に設定
		unitData = unit;
		playerData = player;
		enemyData = monster;
		// Dataの設定
		my = unit[myIdx];
		boss = monster[0];
	}

	/**********************************************************
	 * Host用の変数を生成して、共有
	 **********************************************************/
	@Override
	protected void createShareDataHost() {
		try{
			// Stage data is generated only once, so every later call keeps the same string and all
			// guests receive the same stage.
			if(udp.shareData == null || udp.shareData.isEmpty()){
				String stageData = ((ViewStage) viewStage).createStageData();
				((ViewStage) viewStage).setStageData(stageData);
				udp.shareData = stageData;
			}
		} catch(Exception e) {
			// On any exception the method calls itself again and regenerates the stage.
			createShareDataHost();
		}
	}

	/**********************************************************
	 * Guest用: 共有されたステージ変数を設定
	 **********************************************************/
	@Override
	protected void setShareDataGuest(String shareData) {
		// An identical string that has already been applied is skipped, so the stage is not
		// rebuilt each time the same data arrives.
		if(udp.shareData != null && udp.shareData.equals(shareData)){
			return;
		}
		try{
			((ViewStage)viewStage).setStageData(shareData);
			// Recorded only after setStageData succeeds, so data that failed to apply is tried
			// again when it is received again.
			udp.shareData = shareData;
		} catch(Exception e) {
		}
	}

	/**********************************************************
	 * Http接続シーン
	 **********************************************************/
	@Override
	protected void initSceneConnect(){
		// One monster image request per enemy, followed by the BGM and the background image.
		for(DataUnit me : enemyData){
			http.getMonsterImg(me);
		}
		loadSound("bgm_action");
		http.getBackImg(bgImg);
	}

	/**********************************************************
	 * データ初期化
	 **********************************************************/
	@Override
	protected void initSceneData() {
		// 敵ステータス設定
		UnitSetup.setEnemyStatus(this);
		// デッキ情報表示
		viewItemBox.setDeckInfo(my.deckInfo);
	}

	/**********************************************************
	 * バトルシーン初期化
	 **********************************************************/
	@Override
	protected void initSceneBattle() {
		((ViewStage)viewStage).startWinPointShow();
		((ViewStage)viewStage).encounterMsgShow();
		// Unit初期配置
		UnitSetup.finalSetupUnit(this);
		stopErrorDialog();
		// オンライン数取得
		http.getOnlineCount(tetMy);
	}

	/**********************************************************
	 * Loading中に行う初期化データ
	 **********************************************************/
	@Override
	protected void loadBitmapView(){
		if(viewStage != null){
			((ViewStage)viewStage).loadBitmap();
		}
		if(viewGamePad != null){
			((ViewGamePad)viewGamePad).loadBitmap();
		}
		if(viewChatBox != null){
			viewChatBox.loadBitmap();
		}
		if(viewItemBox != null){
			viewItemBox.loadBitmap();
		}
		// The effect object is checked on its own because it can be null even when the stage
		// exists.
		if(viewStage != null
				&& ((ViewStage)viewStage).effect != null){
			((ViewStage)viewStage).effect.loadBitmap();
		}
	}

	/**=============================================================
	 * Bitmap削除
	 *=============================================================*/
	@Override
	protected void doRelease(){
		// The release work is posted to the activity's handler rather than run directly in the
		// caller.
		handler.post(new Runnable(){
			@Override
			public void run() {
				if(viewStage != null){
					((ViewStage)viewStage).doRelease();
				}
				if(viewGamePad != null){
					((ViewGamePad)viewGamePad).doRelease();
				}
				if(viewChatBox != null){
					viewChatBox.doRelease();
				}
				if(viewItemBox != null){
					viewItemBox.doRelease();
				}
			}
		});
	}
}
