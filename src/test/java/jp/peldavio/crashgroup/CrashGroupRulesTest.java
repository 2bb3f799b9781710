package jp.peldavio.crashgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crash rules of the group stage, on a battle started as the program does and then stopped. */
@RunWith(RobolectricTestRunner.class)
public class CrashGroupRulesTest {

    private BattleActivity a;

    @After
    public void release() {
        if (a != null) Host.run(400);
    }

    private static void place(DataUnit u, float x, float y) {
        u.baseX = u.baseXSave = u.nextBaseX = x;
        u.baseY = u.baseYSave = u.nextBaseY = y;
    }

    @Test
    public void stageWallsBarrelsAndPanelsBetweenTheTeams() throws Exception {
        Host.server();
        a = Host.start(CrashGroupBattleTest.groupIntent(1004, 50400));
        assertTrue(Host.runUntil(() -> a.battle != null && a.battle.isBattleStart(), 20000));
        a.appEnd();
        ViewStage stage = (ViewStage) a.viewStage;

        // background 7; left wall slow; a barrel, a laser (vertical) panel, two warps.
        stage.setStageData("7,0,0,0,2,DT2,6,3,10,8,6,14,4,1,14,10,10,DT");
        assertEquals(7, stage.backImgNum);
        assertEquals(4, stage.gmkListAll.size());
        DataUnit my = a.my;
        my.moveStart(0, 10f, 10f, 20);
        // A slow wall cuts the move to 0.3 of its length.
        stage.hitWallLeft(my);
        assertEquals(6, my.moveCount);
        my.moveCount = 0;

        // A group barrel always breaks into a life item.
        DataGmk barrel = stage.gmkListAll.get(0);
        for (int i = 0; i < 3; i++) stage.hitGmkEvent(my, 0);
        assertEquals(ViewStageSystem.GMK_LIFE, barrel.kind);
        assertFalse(barrel.isDelete);

        // The laser panel hits the other team in its column, never the own team.
        DataGmk laser = stage.gmkListAll.get(1);
        DataUnit[] mine = a.getFriendData(my);
        DataUnit[] theirs = a.getOpponentData(my);
        DataUnit mate = mine[0] == my ? mine[1] : mine[0];
        place(theirs[0], laser.baseX, 300);
        place(theirs[1], 100, 300);
        place(mate, laser.baseX, 1600);
        int in = theirs[0].hp, out = theirs[1].hp, own = mate.hp;
        stage.hitGmkEvent(my, 1);
        assertTrue(theirs[0].hp < in);
        assertEquals(out, theirs[1].hp);
        assertEquals(own, mate.hp);

        // The stage draws its walls (speed-up and slow) and gimmicks; 8 redraws advance them once.
        stage.setStageData("1,1,2,1,2,DT2,6,3,10,8,6,14,4,1,14,10,10,DT");
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1440, 2000, android.graphics.Bitmap.Config.ARGB_8888));
        stage.layout(0, 0, 1440, 2000);
        for (int i = 0; i < 8; i++) stage.draw(canvas);
    }
}
