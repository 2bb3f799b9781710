/*
 * Runs one group battle screen on top of the TETActivityGroup base class. onCreate builds the unit
 * data, the HTTP and UDP helpers, the GameBattle object and four stacked views, then shows the
 * loading scene. The overridden hooks cover CPU takeover of disconnected units, sharing stage data
 * between host and guests, per-scene setup, bitmap loading and release. setUnitData stores the
 * unit arrays and picks my from the base class's myIdx, so hooks that read my or unitData need
 * that call to have happened first.
 */
package jp.peldavio.actiongroup;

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

public class BattleActivity extends TETActivityGroup {

    DataUnit my; //自分のDataUnit
    DataUnit[] unitData;   //DataUnit配列
    DataUnit[] playerData; //プレーヤユニットのデータ配列
    DataUnit[] enemyData; //敵ユニットのデータ配列

    @Override
    public DataUnit[] getFriendData(TETDataUnit myUnitData) {
        // The cast assumes the base class stores DataUnit instances; any other TETDataUnit array
        // would throw ClassCastException here.
        return (DataUnit[])super.getFriendData(myUnitData);
    }

    @Override
    public DataUnit[] getOpponentData(TETDataUnit myUnitData) {
        return (DataUnit[])super.getOpponentData(myUnitData);
    }

    //out シーン１のTETViewをセットアップする
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The unit data is created and prepared for drawing before the views are built, and
        // initViewLoading reads unitData. That field is only assigned in setUnitData, so it is
        // null here unless the setup calls above invoked it.
        super.onCreate(savedInstanceState);

        //アニメーションデータを作成する
        UnitSetup.createUnitData(this);
        //DataUnitの描画用データを設定する
        UnitSetup.initDrawUnit(this);

        http = new TETHttp(2,9,this);
        udp =new TETUdp(this);

        battle = new GameBattle();
        //各ViewInstanceのセットアップ
        initView(this);
        // battle gets the activity only after initView, so the views already exist when it
        // receives the instance.
        battle.setInstance(this);

        //ロードビューの初期化
        initViewLoading("アクション グループ戦",unitData);
        //ロードビューを表示する
        changeScene(1);
    }

    //in 切断されたユニットをCPUに割り当てる
    @Override
    public void setupHost() {
        // Runs after the base host setup, then hands every disconnected unit to the CPU so the
        // host keeps driving it.
        super.setupHost();
        for (DataUnit unit : unitData) {
            if (unit.isDisconnect) {
                unit.isCpu = true;
            }
        }
    }

    //in ViewInstanceをセットアップする
    void initView(Context context) {
        // The root stays invisible while children are added. The views are added in order stage,
        // game pad, item box, chat box, so later views draw over earlier ones. On a 1440x2560
        // layout the item box fills the bottom 224 rows (2336+224=2560). The chat box spans rows
        // 1840 to 2560, covering the item box area as well.
        TETView rootView = createMainLayout();
        //非表示にする
        rootView.setVisibility(View.INVISIBLE);

        //各ViewInstanceの作成
        viewStage = new ViewStage(context);
        viewGamePad = new ViewGamePad(context);
        viewChatBox = new TETViewChatBox(context);
        viewItemBox = new TETViewItemBox(context);

        //インスタンスを設定する
        viewStage.setInstance(context);
        viewGamePad.setInstance(context);
        viewItemBox.setInstance(context);
        viewChatBox.setInstance(context);

        //各座標の設定
        viewStage.initView(0, 0, 1440, 2560);
        viewGamePad.initView(0, 0, 1440, 2560);
        viewItemBox.initView(0, 2336, 1440, 224);
        viewChatBox.initView(0, 1840, 1440, 720);

        //ルートビューに追加する
        rootView.addView(viewStage);
        rootView.addView(viewGamePad);
        rootView.addView(viewItemBox);
        rootView.addView(viewChatBox);

        //表示状態
        rootView.setVisibility(View.VISIBLE);
    }

    //out DataUnitの配列を設定する
    public void setUnitData(DataUnit[] unitData,DataUnit[] playerData,DataUnit[] enemyData) {
        // The base class gets the same arrays, then my is taken from them with the inherited
        // myIdx. unitData must therefore hold at least myIdx+1 entries.
        super.setTETUnitData(unitData,playerData,enemyData);
        this.unitData = unitData;
        this.playerData = playerData;
        this.enemyData = enemyData;
        my = unitData[myIdx];
    }

    //out 共有データを作成する（ホスト用）
    @Override
    protected void createShareDataHost() {
        // A non-empty udp.shareData means the stage was already generated, so the host builds it
        // only once. If the build or apply step throws, the method calls itself to generate a
        // fresh stage.
        try {
            if ((udp.shareData != null)&&(!udp.shareData.isEmpty())) {
                return;
            }

            String shareStr = viewStage.createStageData();
            viewStage.setStageData(shareStr);
            udp.shareData = shareStr;

        } catch (Exception e) {
            //エラー時は再帰呼び出しで作り直す
            createShareDataHost();
        }
    }

    //out 共有データを取得する（ゲスト用）
    @Override
    protected void setShareDataGuest(String shareData) {
        // An identical string is skipped, so a repeated broadcast does not rebuild the stage.
        // udp.shareData is updated only after setStageData succeeds, so data that failed to apply
        // is tried again when it arrives next.
        if ((udp.shareData != null)&&(udp.shareData.equals(shareData))) {
            return;
        }
        try {
            viewStage.setStageData(shareData);
            udp.shareData = shareData;

        } catch (Exception e) {
            //エラーは無視する
        }
    }

    //out CONNECT画面を初期化する
    @Override
    protected void initSceneConnect() {
        loadSound("bgm_action");

        http.getBackImg(bgImg);
    }

    //out DATA画面を初期化する
    @Override
    protected void initSceneData() {
        // Reads my, so setUnitData must have run before this scene is initialised.
        viewItemBox.setDeckInfo(my.deckInfo);
    }

    //out BATTLE画面を初期化する
    @Override
    protected void initSceneBattle() {
        viewStage.startWinPointShow();
        UnitSetup.finalSetupUnit(this);
    }

    //BitMapロード
    @Override
    protected void loadBitmapView() {
        // Each view is checked for null, so this does nothing for views not yet created. The
        // effect bitmaps load last, through a cast to ViewStage, because the inherited field is
        // declared as a more general type.
        if (viewStage!=null) {
            viewStage.loadBitmap();
        }
        if (viewGamePad!=null) {
            viewGamePad.loadBitmap();
        }
        if (viewChatBox!=null) {
            viewChatBox.loadBitmap();
        }
        if (viewItemBox!=null) {
            viewItemBox.loadBitmap();
        }

        if (viewStage!=null) {
            ViewStage viewStage = (ViewStage)this.viewStage;
            if (viewStage.effect!=null) {
                viewStage.effect.loadBitmap();
            }
        }
    }

    //各種リリース処理
    @Override
    protected void doRelease() {
        //UIスレッドでリリースする
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs later, when the handler processes the posted Runnable, so doRelease returns
                // before any view has been released.
                if (viewStage!=null) {
                    viewStage.doRelease();
                }
                if (viewGamePad!=null) {
                    viewGamePad.doRelease();
                }
                if (viewChatBox!=null) {
                    viewChatBox.doRelease();
                }
                if (viewItemBox!=null) {
                    viewItemBox.doRelease();
                }
            }
        });
    }
}
