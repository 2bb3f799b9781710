/*
 * Plays a CPU battle of game 4 through BattleActivity from start to exit. cpuIntent binds the UDP
 * socket and builds the launch extras. The test waits for the battle scene, then stops the view's
 * loop and advances it with tick, which calls the private doUpdate and idles the main looper.
 * touch takes layout coordinates and scales them by the view's mScaleX and mScaleY. An item is
 * used, a slide hits the enemy, the timer is run out, and the result request and the exit button
 * are checked. The helpers are static and package-visible, so CrashRulesTest reuses them.
 */
package jp.peldavio.crash;

import static jp.peldavio.testing.Host.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;


import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Game 4 (crash 1-vs-1) as ContentsViewer starts it after matching, against a CPU opponent
 * (userId[1] 0), with the UDP socket bound through ExApplication.setSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashBattleTest {

    /**
     * Kept so tearDown can exit a battle the test left running.
     */
    private BattleActivity activity;

    /** The Intent and extras ContentsViewer builds for game 4; "useKey" as the battle reads it. */
    static Intent cpuIntent() throws Exception {
        //メディア情報はホスト（端末）が持つもの
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The free port is bound through ExApplication.setSocket and also passed as this side's
        // entry in the port extra.
        int port = freePort();
        ExApplication.setSocket(port);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BattleActivity.class);
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        // This side is 10, the id later seen in status_get.php; the opponent's userId of 0 is what
        // makes it a CPU.
        intent.putExtra("userId", new int[]{10, 0});
        intent.putExtra("port", new int[]{port, 0});
        intent.putExtra("localIp", new String[]{"127.0.0.1", "0"});
        intent.putExtra("globalIp", new String[]{"127.0.0.1", "0"});
        intent.putExtra("bgImg", "");
        intent.putExtra("gameSetting", 0);
        intent.putExtra("gameSetting2", 0);
        intent.putExtra("winPoint", 5);
        intent.putExtra("winPointEnable", 1);
        intent.putExtra("itemPointW", 1);
        intent.putExtra("itemPointS", 2);
        intent.putExtra("useKey", 0);
        return intent;
    }

    /**
     * Only the direct children of the content view are searched.
     */
    static BattleView findView(BattleActivity a) {
        android.view.ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof BattleView) return (BattleView) content.getChildAt(i);
        }
        throw new AssertionError("no BattleView");
    }

    static void touch(BattleView v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Callers give layout coordinates, which are scaled here: x 400 with an mScaleX of 1.5 is
        // sent as 600. The event is recycled after use because it came from MotionEvent's pool.
        MotionEvent e = MotionEvent.obtain(t, t, action, x * v.mScaleX, y * v.mScaleY, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    /** The focus the window manager gives the window (exitGame needs hasWindowFocus). */
    static void windowFocus(android.app.Activity a) {
        // Window focus is delivered straight to the view root, and 50 ms are run so that it is
        // handled.
        a.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        Host.run(50);
    }

    /** One tick of the view's 30 fps loop, run here once the loop is stopped. */
    static void tick(BattleView v, int n) throws Exception {
        // doUpdate is private, so it is reached by reflection. Each call is followed by an idle of
        // the main looper, so work posted during that tick runs before the next one.
        java.lang.reflect.Method m = BattleView.class.getDeclaredMethod("doUpdate");
        m.setAccessible(true);
        for (int i = 0; i < n; i++) {
            m.invoke(v);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        // The main test finishes the activity with the exit button, so exitGame runs only when a
        // test left the battle unfinished.
        if (activity != null && !activity.isFinishing()) activity.exitGame();
    }

    @Test
    public void cpuBattleIsPlayedFromTheMatchingStartToTheResult() throws Exception {
        Host.server();
        activity = Host.start(cpuIntent());
        BattleView v = findView(activity);
        assertTrue(v.cpuBattle);
        assertTrue(v.hostFlag);

        //ステータス取得（スタンドイン）→ 同期なしで盤面へ
        assertTrue("battle scene", Host.runUntil(() -> v.scene == 3, 10000));
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith("game-server.example/api/status_get.php?id=10&game=4&own=yes")));
        DataUnit my = v.unitData[0];
        DataUnit enemy = v.unitData[1];
        assertEquals(5000, my.maxHp);
        assertTrue(enemy.maxHp > 4000);		//CPUはステータスの4000を補正

        //ここからはテストがループを回す（ループと同じ doUpdate を1コマずつ）
        v.endLoop();
        //アイテム：ボックスを開いてHP回復(弱)をタップ → アイテムサーバー（スタンドイン）の許可で使われる
        my.hp = my.maxHp / 2;
        // Allows up to 20 ticks for the message box to open before tapping outside it.
        for (int i = 0; i < 20 && v.msgBox.state != GameMsgBox.STATE_OPEN; i++) tick(v, 1);
        touch(v, MotionEvent.ACTION_DOWN, 400, 300);	//開いているメッセージボックスの外をタップして閉じる
        touch(v, MotionEvent.ACTION_UP, 400, 300);
        tick(v, 10);
        assertEquals(0, v.msgBox.state);
        // The tap at (350,1290) is expected to open the item box; the tap at (100,1260) then picks
        // the item.
        touch(v, MotionEvent.ACTION_DOWN, 350, 1290);
        touch(v, MotionEvent.ACTION_UP, 350, 1290);
        tick(v, 10);
        assertEquals(GameItemBox.STATE_OPEN, v.itemBox.state);
        touch(v, MotionEvent.ACTION_DOWN, 100, 1260);
        touch(v, MotionEvent.ACTION_UP, 100, 1260);
        // The item takes effect only after a server reply, so the loop ticks up to 200 times,
        // sleeping 5 ms each time, until the HP changes.
        for (int i = 0; i < 200 && my.hp == my.maxHp / 2; i++) {
            tick(v, 1);
            Thread.sleep(5);
        }
        // With maxHp at 5000, HP goes from 2500 to 2500 + (int)(5000 × 0.3) = 4000.
        assertEquals(my.maxHp / 2 + (int) (my.maxHp * 0.3f), my.hp);
        // -1 means no item use is pending.
        assertEquals(-1, v.itemBox.useItemFlag);
        for (int i = 0; i < 100 && v.battle.battleActionFlag; i++) tick(v, 1);
        v.itemBox.closeBoxAbs();

        //自分の番：相手に向かってスライド（引いて離す）。盤面は空けて、まっすぐ届くようにする
        for (int i = 0; i < 300 && (v.battle.battleActionFlag || !v.battle.actionList.isEmpty()); i++) tick(v, 1);
        v.battle.objData.clear();
        java.util.Arrays.fill(v.battle.wallFlag, 0);
        // Gives this side 1000 on its gauge and the enemy 0, so it is this side's turn.
        my.actVal = 1000;
        enemy.actVal = 0;
        float mx = my.pos.x + my.width / 2, my_ = my.pos.y + my.height / 2;
        float ex = enemy.pos.x + enemy.width / 2, ey = enemy.pos.y + enemy.height / 2;
        float dx = ex - mx, dy = ey - my_;
        // The drag starts at (500,500) and ends 250 units opposite the enemy along the larger
        // axis. With dx 0 and dy -400, len is 400, so the release is at (500,750): pulling down
        // sends the piece up toward the enemy.
        float len = Math.max(Math.abs(dx), Math.abs(dy));
        float sx = 500 - dx / len * 250, sy = 500 - dy / len * 250;
        int hp0 = enemy.hp;
        touch(v, MotionEvent.ACTION_DOWN, 500, 500);
        touch(v, MotionEvent.ACTION_MOVE, sx, sy);
        touch(v, MotionEvent.ACTION_UP, sx, sy);
        // Either flag shows that the slide was accepted: it may still be selected, or it may
        // already be playing.
        assertTrue("slide queued", my.actionSelectFlag || v.battle.battleActionFlag);
        for (int i = 0; i < 200 && enemy.hp >= hp0; i++) tick(v, 1);
        assertTrue("attack hits", enemy.hp < hp0);

        //タイムアップで決着、結果送信
        for (int i = 0; i < 400 && v.battle.battleActionFlag; i++) tick(v, 1);
        // With rimitTime at 1, 31 ticks of the 30 fps loop are enough to reach time-up and switch
        // to scene 4.
        v.battle.rimitTime = 1;
        tick(v, 31);
        assertEquals(4, v.scene);
        // Any of the three outcome codes 1 to 3 is accepted, since the CPU's play decides which
        // one.
        assertTrue(v.result >= 1 && v.result <= 3);
        assertTrue("result sent", Host.runUntil(() -> v.resultOK, 8000));
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith("game-server.example/api/vs_result.php?param=")));

        //終了ボタンで抜ける（端末と同じくウィンドウにフォーカスがある）
        windowFocus(activity);
        Host.run(300);
        // The tap at (400,630) is the exit button; it finishes the activity only once the window
        // has focus.
        touch(v, MotionEvent.ACTION_DOWN, 400, 630);
        touch(v, MotionEvent.ACTION_UP, 400, 630);
        assertTrue(activity.isFinishing());
    }

    /** A player who chose English (configLang 1) gets the battle's own texts in English. */
    @Test
    public void englishConfigGivesTheEnglishTexts() throws Exception {
        Host.server();
        Intent intent = cpuIntent();
        // configLang 1 must make the activity's lang "en".
        intent.putExtra("configLang", 1);
        activity = Host.start(intent);
        assertEquals("en", activity.lang);
    }
}
