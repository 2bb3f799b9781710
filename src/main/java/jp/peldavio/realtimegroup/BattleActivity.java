/*
 * Sets up the real-time group battle activity: it builds the unit data, creates the HTTP and UDP
 * links and the battle, and lays out the stage, game pad, item box and chat box at a fixed
 * 1440×2560 size. Framework scene callbacks then load sound and background, pass deck info to the
 * item box, start the win-point display and finish unit setup. Shared UDP data is a plain string
 * that the host resets to "NO_DATA" and the guest stores as received.
 */
package jp.peldavio.realtimegroup;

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

//実装クラス
public class BattleActivity extends TETActivityGroup {
	/**
	 * Filled by setUnitData; my is the entry at the superclass's myIdx.
	 */
	DataUnit[] unitData, playerData, enemyData;
	DataUnit my;

	//【組み合わせで使用】
	public DataUnit[] getFriendData(TETDataUnit data) {
		return (DataUnit[])super.getFriendData(data);
	}
	public DataUnit[] getOpponentData(TETDataUnit data) {
		return (DataUnit[])super.getOpponentData(data);
	}

	//------------------------------------------------------------
	//  導入(onCreate) 初期設定やHttp接続を行う
	//------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Unit data is built before initView so that the views and the loading screen can use
		// unitData.
		UnitSetup.createUnitData(this);
		UnitSetup.initDrawUnit(this);

		int phase = 2;
		http = new TETHttp(phase, 2, this);
		udp = new TETUdp(this);

		battle = new GameBattle();

		// The views are created before battle.setInstance, and initViewLoading receives the unit
		// array before changeScene starts the first scene.
		initView(this);
		battle.setInstance(this);

		initViewLoading("リアルタイム グループ戦", unitData);

		changeScene(1);
	}

	void initView(Context context) {
		TETView mainView = createMainLayout();
		// The layout stays invisible while its children are added and sized, and is shown once at
		// the end; the braces only group the statements.
		mainView.setVisibility(View.INVISIBLE); {
			viewStage = new ViewStage(context);
			viewGamePad = new ViewGamePad(context);
			viewChatBox = new TETViewChatBox(context);
			viewItemBox = new TETViewItemBox(context);

			viewStage.setInstance(context);
			viewGamePad.setInstance(context);
			viewItemBox.setInstance(context);
			viewChatBox.setInstance(context);

			// Stage covers y 0 to 1860, the item box y 2336 to 2560, and the chat box y 1840 to
			// 2560, while the game pad covers the whole screen. A child added later is drawn above
			// the ones before it.
			final int w = 1440, h = 2560, barH = 224, chatH = 720;
			viewStage.initView(0, 0, w, 1860);
			viewGamePad.initView(0, 0, w, h);
			viewItemBox.initView(0, h - barH, w, barH);
			viewChatBox.initView(0, h - chatH, w, chatH);

			mainView.addView(viewStage);
			mainView.addView(viewGamePad);
			mainView.addView(viewItemBox);
			mainView.addView(viewChatBox);
		} mainView.setVisibility(View.VISIBLE);
	}

	public void setUnitData(DataUnit[] unitData, DataUnit[] playerData, DataUnit[] enemyData) {
		super.setTETUnitData(unitData, playerData, enemyData);

		this.unitData = unitData;
		this.playerData = playerData;
		this.enemyData = enemyData;

		my = unitData[myIdx];
	}

	//=========================================================================
	//  同期通信
	//=========================================================================
	//---------------------------------------------------
	// ホスト側
	//---------------------------------------------------
	@Override
	protected void createShareDataHost() {
		try {
			// The host publishes the placeholder string "NO_DATA" as its shared data.
			udp.shareData = "NO_DATA";
		} catch (Exception e) {
			createShareDataHost();
		}
	}

	//---------------------------------------------------
	// ゲスト側
	//---------------------------------------------------
	@Override
	protected void setShareDataGuest(String shareData) {
		// The received string is stored without being parsed.
		udp.shareData = shareData;
	}

	//=========================================================================
	//  シーン開始時の処理
	//=========================================================================
	//------------------------------------------------------------
	//  部屋にいるときに通信が許可されたとき
	//------------------------------------------------------------
	@Override
	protected void initSceneConnect() {
		loadSound("bgm_rb");
		http.getBackImg(bgImg); //背景画像読み込み
	}

	//------------------------------------------------------------
	//  データの受信が完了したとき
	//------------------------------------------------------------
	@Override
	protected void initSceneData() {
		// my must already be set by setUnitData, because its deck info is read here.
		viewItemBox.setDeckInfo(my.deckInfo);

		udp.shareData = "NO_DATA";
	}

	//------------------------------------------------------------
	//  バトル突入時初期化
	//------------------------------------------------------------
	@Override
	protected void initSceneBattle() {
		viewStage.startWinPointShow(); //勝利ポイントの表示

		UnitSetup.finalSetupUnit(this); //ユニットパラメータ設定
	}

	//=========================================================================
	//  画像読み込み
	//=========================================================================
	@Override
	protected void loadBitmapView() {
		// Each view is checked for null, and the stage effect loads after the stage itself.
		if(viewStage != null) viewStage.loadBitmap();
		if(viewGamePad != null) viewGamePad.loadBitmap();
		if(viewChatBox != null) viewChatBox.loadBitmap();
		if(viewItemBox != null) viewItemBox.loadBitmap();
		if(viewStage != null && ((ViewStage)viewStage).effect != null)
			((ViewStage)viewStage).effect.loadBitmap();
	}

	//------------------------------------------------------------
	//  解放
	//------------------------------------------------------------
	protected void doRelease() {
		// Release is posted to the handler, so it runs later on the handler's thread, not inside
		// this call.
		handler.post(new Runnable() {
			public void run() {
				if(viewStage != null) viewStage.doRelease();
				if(viewGamePad != null) viewGamePad.doRelease();
				if(viewChatBox != null) viewChatBox.doRelease();
				if(viewItemBox != null) viewItemBox.doRelease();
			}
		});
	}
}
