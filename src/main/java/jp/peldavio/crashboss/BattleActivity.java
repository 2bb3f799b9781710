/*
 * A boss-battle activity built on TETActivityBoss. onCreate builds the unit data, the HTTP and UDP
 * helpers, the GameBattle and four stacked views, then enters scene 1. The remaining overrides are
 * per-scene hooks: connect requests the enemy images and music, data sets the enemy status and the
 * deck info, and battle starts the stage messages and the final unit setup. Stage data travels as
 * a string in udp.shareData: the host builds it once, and a guest applies an incoming string only
 * when it differs from the one it holds. setUnitData caches the unit arrays and picks the boss and
 * the player's own unit.
 */
package jp.peldavio.crashboss;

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

public class BattleActivity extends TETActivityBoss {
    DataUnit[] unitData;
    DataUnit[] playerData;
    DataUnit[] enemyData;
    DataUnit my;
    DataUnit boss;

    /**
     * The array cast succeeds only if the base returns an array created as DataUnit[]; any other
     * runtime type throws ClassCastException.
     */
    @Override
    public DataUnit[] getFriendData(TETDataUnit my) {
        return (DataUnit[]) super.getFriendData(my);
    }

    @Override
    public DataUnit[] getOpponentData(TETDataUnit my) {
        return (DataUnit[]) super.getOpponentData(my);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unit data must exist before initDrawUnit runs and before initViewLoading reads
        // unitData.
        UnitSetup.createUnitData(this);
        UnitSetup.initDrawUnit(this);

        http = new TETHttp(3, 8, this);
        udp = new TETUdp(this);
        battle = new GameBattle();
        initView(this);
        battle.setInstance(this);

        initViewLoading("クラッシュ ボス戦", unitData);

        // start with the http scene
        changeScene(1);
    }

    @Override
    public void setupHost() {
        super.setupHost();
        for (DataUnit du : unitData) {
            if (du.isDisconnect) {
                du.isCpu = true;
            }
        }
    }

    @Override
    protected void createShareDataHost() {
        try {
            // The early return means the stage is generated only once, and later calls keep the
            // string that is already shared.
            if (udp.shareData != null && !udp.shareData.isEmpty()) return;
            String stageData = viewStage.createStageData();
            viewStage.setStageData(stageData);
            udp.shareData = stageData;
        } catch (Exception e) {
            // If generation throws, the method calls itself to generate again.
            createShareDataHost();
        }
    }

    @Override
    protected void setShareDataGuest(String shareData) {
        // An identical string is not reapplied. udp.shareData is set only after setStageData
        // succeeds, so a string that throws is tried again on the next call.
        if (udp.shareData != null && udp.shareData.equals(shareData)) return;
        try {
            viewStage.setStageData(shareData);
            udp.shareData = shareData;
        } catch (Exception e) {

        }
    }

    @Override
    protected void initSceneConnect() {

        // Requests one monster image for each enemy unit.
        for (DataUnit du : enemyData) {
            http.getMonsterImg(du);
        }

        loadSound("bgm_crash");
    }

    @Override
    protected void initSceneData() {
        UnitSetup.setEnemyStatus(this);
        viewItemBox.setDeckInfo(my.deckInfo);
    }

    @Override
    protected void initSceneBattle() {
        viewStage.startWinPointShow();
        viewStage.encounterMsgShow();
        UnitSetup.finalSetupUnit(this);
        stopErrorDialog();

        http.getOnlineCount(tetMy);
    }

    @Override
    protected void loadBitmapView() {
        if (viewStage != null)
            viewStage.loadBitmap();
        if (viewGamePad != null)
            viewGamePad.loadBitmap();
        if (viewChatBox != null)
            viewChatBox.loadBitmap();
        if (viewItemBox != null)
            viewItemBox.loadBitmap();
        if (viewStage != null && ((ViewStage) viewStage).effect != null)
            ((ViewStage) viewStage).effect.loadBitmapCrash();
    }

    @Override
    protected void doRelease() {
        // The release work is posted to the handler, so it runs later on the handler's thread; the
        // views are not yet released when doRelease returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (viewStage != null)
                    viewStage.doRelease();
                if (viewGamePad != null)
                    viewGamePad.doRelease();
                if (viewChatBox != null)
                    viewChatBox.doRelease();
                if (viewItemBox != null)
                    viewItemBox.doRelease();
            }
        });
    }

    void initView(Context context) {

        // The layout stays invisible while its four views are added, then it is shown.
        TETView mainLayout = createMainLayout();

        mainLayout.setVisibility(View.INVISIBLE);

        viewStage = new ViewStage(context);
        viewGamePad = new ViewGamePad(context);
        viewChatBox = new TETViewChatBox(context);
        viewItemBox = new TETViewItemBox(context);

        viewStage.setInstance(context);
        viewGamePad.setInstance(context);
        viewItemBox.setInstance(context);
        viewChatBox.setInstance(context);


        // The views share a 1440-wide space. The stage covers height 2000 and the pad covers the
        // full 2560. The item box runs from 2336 to 2560 and the chat box from 1840 to 2560, so
        // both end at the bottom. Children added later are drawn above the earlier ones.
        viewStage.initView(0, 0,  1440, 2000);
        viewGamePad.initView(0, 0, 1440, 2560);
        viewItemBox.initView(0, 2336, 1440, 224);
        viewChatBox.initView(0, 1840, 1440, 720);

        mainLayout.addView(viewStage);
        mainLayout.addView(viewGamePad);
        mainLayout.addView(viewItemBox);
        mainLayout.addView(viewChatBox);

        mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * myIdx must already be a valid index into unit, and e must be non-empty, or the array reads
     * below throw ArrayIndexOutOfBoundsException.
     */
    public void setUnitData(DataUnit[] unit, DataUnit[] p, DataUnit[] e) {
        super.setTETUnitData(unit, p, e);

        unitData = unit;
        playerData = p;
        enemyData = e;

        // The boss is always the first enemy.
        boss = enemyData[0];
        my = unitData[myIdx];
    }

}
