package jp.peldavio.crashboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The crash rules of the boss stage: the shared stage string, walls, gimmicks and the boss attacks.
 * Each test starts the battle as the program does, then stops its loops so the rules run alone.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashBossRulesTest {

    private BattleActivity a;
    private ViewStage stage;

    private void startAndStop() throws Exception {
        Host.server();
        a = Host.start(CrashBossBattleTest.bossIntent(1003, 50300, 1, 4000, new int[] {4000, 1000, 1000}));
        assertTrue(Host.runUntil(() -> a.battle != null && a.battle.isBattleStart(), 20000));
        // Stops both loops; the release it posts runs only if the looper is idled again.
        a.appEnd();
        stage = (ViewStage) a.viewStage;
    }

    /** Lets the release that appEnd posted run: views, sound and the UDP receiver end. */
    @After
    public void release() {
        if (a != null) Host.run(400);
    }

    private static void place(DataUnit u, float x, float y) {
        u.baseX = u.baseXSave = u.nextBaseX = x;
        u.baseY = u.baseYSave = u.nextBaseY = y;
    }

    private static android.view.MotionEvent touch(int action, float x, float y) {
        return android.view.MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void aFlickOnTheStageLaunchesTheOwnUnitTheOtherWay() throws Exception {
        startAndStop();
        DataUnit my = a.my;
        my.actVal = 1000f;
        my.moveCount = 0;
        int events = my.sendEventIdx;
        // Pull back 200 px downwards and let go: the unit is launched upwards.
        a.viewGamePad.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 700, 1000));
        a.viewGamePad.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 700, 1200));
        a.viewGamePad.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, 700, 1200));
        assertTrue(my.moveCount > 0);
        assertEquals(events + 1, my.sendEventIdx);
        // After the 7-step wind-up the unit heads up the stage.
        for (int i = 0; i < 8; i++) my.moveUpDateStart();
        assertTrue(my.nextBaseY < my.baseY);
        assertEquals(my.baseX, my.nextBaseX, 0.01f);
        // A touch below the stage (the pad and boxes) does not aim.
        my.actVal = 1000f;
        my.moveCount = 0;
        a.viewGamePad.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, 700, 2100));
        a.viewGamePad.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, 700, 2300));
        a.viewGamePad.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, 700, 2300));
        assertEquals(0, my.moveCount);

        // The whole battle screen (stage, pad, item and chat boxes) draws.
        android.view.View decor = a.getWindow().getDecorView();
        decor.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void stageStringWallsAndGimmicks() throws Exception {
        startAndStop();
        // A host-made stage parses back into the same gimmicks on a guest.
        String made = stage.createStageData();
        stage.setStageData(made);
        String[] triples = made.split(ViewStageSystem.DATA_TAG)[1].split(",");
        assertEquals(triples.length / 3, stage.gmkListAll.size());
        for (int i = 0; i < stage.gmkListAll.size(); i++) {
            DataGmk g = stage.gmkListAll.get(i);
            assertEquals(i, g.idx);
            assertEquals(Integer.parseInt(triples[i * 3]) % 100, g.kind);
            assertEquals(Integer.parseInt(triples[i * 3 + 2]) * ViewStageSystem.CELL_WIDTH, g.baseX, 0f);
            assertEquals(Integer.parseInt(triples[i * 3 + 1]) * ViewStageSystem.CELL_HEIGHT, g.baseY, 0f);
        }

        // background 3; walls top speed-up, right slow, bottom and left normal; a type-1 barrel,
        // two warps, a bomb panel and a life item.
        stage.setStageData("3,1,2,0,0,DT102,5,5,14,4,1,14,10,10,9,8,5,6,12,2,DT");
        assertEquals(3, stage.backImgNum);
        DataUnit my = a.my;
        DataUnit boss = a.boss;

        // Walls: speed-up lengthens a short move, slow shortens it, a plain wall leaves it.
        my.moveStart(0, 10f, 10f, 20);
        stage.hitWallTop(my);
        assertEquals(22, my.moveCount);
        my.moveStart(0, 10f, 10f, 20);
        stage.hitWallRight(my);
        assertEquals(8, my.moveCount);
        my.moveStart(0, 10f, 10f, 20);
        stage.hitWallBottom(my);
        assertEquals(20, my.moveCount);
        my.moveCount = 0;

        // The barrel bounces units and breaks on the third hit into its type's item (1: attack up).
        DataGmk barrel = stage.gmkListAll.get(0);
        assertTrue(stage.isMoveDirection(barrel));
        stage.hitGmkEvent(my, 0);
        stage.hitGmkEvent(my, 0);
        assertEquals("1", barrel.labelGmk.getText());
        stage.hitGmkEvent(my, 0);
        assertEquals(ViewStageSystem.GMK_ATK_UP, barrel.kind);
        assertFalse(stage.isMoveDirection(barrel));
        // Monsters take no items; a player does, and the event removes it.
        boss.stAtkUp = 0;
        stage.hitGmkEvent(boss, 0);
        assertEquals(0, boss.stAtkUp);
        assertFalse(barrel.isDelete);
        my.stAtkUp = 0;
        stage.hitGmkEvent(my, 0);
        assertEquals(1, my.stAtkUp);
        assertTrue(barrel.isDelete);

        // A warp sends the unit on to the other warp.
        DataGmk warpIn = stage.gmkListAll.get(1);
        place(my, warpIn.baseX, warpIn.baseY);
        stage.hitGmk(my, warpIn);
        assertTrue(my.isWarp);

        // The bomb panel hurts the opponents of whoever set it off, and only near the panel.
        DataGmk bomb = stage.gmkListAll.get(3);
        DataUnit mobNear = a.enemyData[1];
        DataUnit mobFar = a.enemyData[2];
        place(mobNear, bomb.baseX + 60, bomb.baseY);
        place(mobFar, 1200, 1800);
        DataUnit friend = a.playerData[0] == my ? a.playerData[1] : a.playerData[0];
        place(friend, bomb.baseX - 60, bomb.baseY);
        int nearHp = mobNear.hp, farHp = mobFar.hp, friendHp = friend.hp;
        stage.hitGmkEvent(my, 3);
        assertTrue(mobNear.hp < nearHp);
        assertEquals(farHp, mobFar.hp);
        assertEquals(friendHp, friend.hp);

        // Life heals a hurt player and is used up; at full HP it is left alone.
        DataGmk life = stage.gmkListAll.get(4);
        my.hp = my.maxHp;
        stage.hitGmkEvent(my, 4);
        assertFalse(life.isDelete);
        my.hp = my.maxHp / 2;
        stage.hitGmkEvent(my, 4);
        assertTrue(my.hp > my.maxHp / 2);
        assertTrue(life.isDelete);

        // A broken stage string throws, so a guest keeps asking the host for it.
        try {
            stage.setStageData("x,DT");
            throw new AssertionError("no exception");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void bossAttacksHitWhereAndWhenTheySay() throws Exception {
        startAndStop();
        DataUnit boss = a.boss;
        DataUnit p0 = a.playerData[0], p1 = a.playerData[1], p2 = a.playerData[2];
        DataUnit p3 = a.playerData[3];
        DataUnit mob = a.enemyData[1];
        place(boss, 620, 250);

        // Bomb: lands, and 30 updates later hurts players within 250 but not those outside nor
        // the boss's own side.
        place(p0, 300, 1000);
        place(p1, 1200, 1000);
        place(mob, 300, 1000);
        int hp0 = p0.hp, hp1 = p1.hp, hpMob = mob.hp;
        stage.atkDataSetBomb(boss, p0.getBaseCenterX(), p0.getBaseCenterY());
        for (int i = 0; i < 30; i++) stage.atkDataUpDate();
        assertEquals(hp0, p0.hp);
        stage.atkDataUpDate();
        assertTrue(p0.hp < hp0);
        assertEquals(hp1, p1.hp);
        assertEquals(hpMob, mob.hp);
        for (int i = 0; i < 10; i++) stage.atkDataUpDate();
        assertTrue(stage.atkDataList.isEmpty());

        // Flame burns only units that are moving through it.
        place(p0, 600, 600);
        place(p1, 600, 600);
        p0.moveStart(0, 5f, 5f, 50);
        p1.moveCount = 0;
        p1.hitMoveSet(0, 0, 0);
        hp0 = p0.hp;
        hp1 = p1.hp;
        stage.atkDataSetFlame(boss, p0.getBaseCenterX(), p0.getBaseCenterY());
        stage.atkDataUpDate();
        assertTrue(p0.hp < hp0);
        assertEquals(hp1, p1.hp);
        stage.atkDataList.clear();
        p0.moveCount = 0;

        // A line attack of a boss facing down is a column through it.
        boss.direction = 2;
        place(p0, boss.getBaseCenterX() - 50, 1500);
        place(p1, 100, 1500);
        hp0 = p0.hp;
        hp1 = p1.hp;
        stage.atkDataSetLineAtk(boss, boss.getBaseCenterX(), boss.getBaseCenterY());
        for (int i = 0; i <= 110; i++) stage.atkDataUpDate();
        assertTrue(p0.hp < hp0);
        assertEquals(hp1, p1.hp);
        stage.atkDataList.clear();

        // Light balls fly out from the boss; one that hits a player hurts it once and is gone.
        float cx = boss.getBaseCenterX(), cy = boss.getBaseCenterY();
        place(p2, cx + 300 - p2.baseSizeHalf, cy - p2.baseSizeHalf);
        place(p0, 100, 1900 - p0.baseSize);
        place(p1, 1300, 1900 - p1.baseSize);
        place(p3, 700, 1900 - p3.baseSize);
        int hp2 = p2.hp;
        stage.atkDataSetLight(boss, cx, cy);
        assertEquals(16, stage.atkDataList.size());
        for (int i = 0; i < 60; i++) stage.atkDataUpDate();
        assertTrue(p2.hp < hp2);
        int after = p2.hp;
        assertEquals(15, stage.atkDataList.size());
        for (int i = 0; i < 20; i++) stage.atkDataUpDate();
        assertEquals(after, p2.hp);
        stage.atkDataList.clear();

        // The stage draws its walls, gimmicks and the attacks in flight (8 redraws advance the
        // animations once).
        stage.setStageData("2,1,2,1,2,DT102,5,5,9,8,5,14,4,1,14,10,10,DT");
        stage.atkDataSetBomb(boss, 700, 1000);
        stage.atkDataSetFlame(boss, 400, 1200);
        stage.atkDataSetLineAtk(boss, 700, 700);
        for (int i = 0; i < 101; i++) stage.atkDataUpDate();
        stage.atkDataSetBomb(boss, 700, 1000);
        stage.atkDataSetFlame(boss, 400, 1200);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1440, 2000, android.graphics.Bitmap.Config.ARGB_8888));
        stage.layout(0, 0, 1440, 2000);
        for (int i = 0; i < 8; i++) stage.draw(canvas);
        assertEquals(3, stage.atkDataList.size());
    }
}
