/*
 * Plays one multiplayer battle under Robolectric, from the matching start to the result screen.
 * armyIntent builds the launch Intent and binds the game socket to a free port, Host starts the
 * activity against its local server, and findView finds the MainView in the window's view tree.
 * Once the battle scene is reached, the test stops the view's own loop and advances frames itself
 * with tick. Each step (command phase, a slide attack, a forced win, the result upload and the end
 * button) is then checked one frame at a time. touch multiplies by the view's scale factors, so
 * callers give positions in the game's own coordinates.
 */
package jp.peldavio.crashmulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.net.ServerSocket;

import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Game 104 (crash army) as ContentsViewer starts it after matching: the player with three CPU
 * seats (isCpu) against the four enemies of enemyId[], with the UDP socket bound through
 * ExApplication.setSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashMultiTest {

    private MainActivity activity;

    static Intent armyIntent() throws Exception {
        // Robolectric's MediaPlayer shadow needs media info for each data source it is given; this
        // provider answers every source with a 1000 ms clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Port 0 makes the system pick a free port; the socket is closed right away so the number
        // is free again when ExApplication.setSocket binds it.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        ExApplication.setSocket(port);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        // Seat 0 is the local player (user 10, the id the status request below must carry); only
        // that seat gets the real port and addresses, the other three get "0".
        intent.putExtra("userId", new int[]{10, 21, 22, 23});
        intent.putExtra("port", new int[]{port, 0, 0, 0});
        intent.putExtra("localIp", new String[]{"127.0.0.1", "0", "0", "0"});
        intent.putExtra("globalIp", new String[]{"127.0.0.1", "0", "0", "0"});
        intent.putExtra("bgImg", "");
        intent.putExtra("gameSetting", 1);
        intent.putExtra("gameSetting2", 0);
        intent.putExtra("winPoint", 5);
        intent.putExtra("winPointEnable", 1);
        intent.putExtra("itemPointW", 1);
        intent.putExtra("itemPointS", 2);
        intent.putExtra("useKey", 0);
        // Seats 1 to 3 are CPU, which the test expects to make v.isCpuOnly true.
        intent.putExtra("isCpu", new int[]{0, 1, 1, 1});
        intent.putExtra("enemyId", new int[]{31, 32, 33, 34});
        intent.putExtra("gunId", 1);
        intent.putExtra("enemyGunId", 2);
        return intent;
    }

    static MainView findView(MainActivity a) {
        return find((ViewGroup) a.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the view tree: returns the first MainView met and null if there is
     * none.
     */
    private static MainView find(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            android.view.View c = g.getChildAt(i);
            if (c instanceof MainView) return (MainView) c;
            if (c instanceof ViewGroup) {
                MainView m = find((ViewGroup) c);
                if (m != null) return m;
            }
        }
        return null;
    }

    static void touch(MainView v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Coordinates are scaled by mScaleX/mScaleY here, so (400, 600) means that point in game
        // space whatever the view's size; the event is recycled once delivered.
        MotionEvent e = MotionEvent.obtain(t, t, action, x * v.mScaleX, y * v.mScaleY, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    /** One tick of the view's 30 fps loop, run here once the loop is stopped. */
    static void tick(MainView v, int n) throws Exception {
        // doUpdate is private, so it is reached through reflection.
        java.lang.reflect.Method m = MainView.class.getDeclaredMethod("doUpdate");
        m.setAccessible(true);
        for (int i = 0; i < n; i++) {
            m.invoke(v);
            // Idling the main looper after each update runs whatever that frame posted before the
            // next frame starts.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** The battle part of a frame (MainView.onDraw, which prints what stops it): here an error fails the test. */
    static void frame(MainView v) {
        // The canvas is 800 by 1350, the same size the other views' surfaces get in these tests.
        v.battle.draw(new Canvas(Bitmap.createBitmap(800, 1350, Bitmap.Config.ARGB_8888)));
    }

    @After
    public void tearDown() {
        // The test ends by tapping the end button, which already finishes the activity, so
        // exitGame is only called when a test stopped earlier.
        if (activity != null && !activity.isFinishing()) activity.exitGame();
    }

    @Test
    public void armyBattleIsPlayedFromTheMatchingStartToTheResult() throws Exception {
        Host.server();
        activity = Host.start(armyIntent());
        MainView v = findView(activity);
        assertTrue(v.isHost());
        assertTrue(v.isCpuOnly);

        //ステータス取得 → ゲームデータ → バトル（オンライン人数確認の後、開始カウント）
        assertTrue("battle scene", Host.runUntil(() -> v.scene == MainView.SCENE_BATTLE, 20000));
        // The game data request must be for user 10, the local seat set in armyIntent.
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith("crash-game.example/api/status_get.php?id=10&game=11&game2=4&own=yes&json=on")));
        GameBattle b = v.battle;
        assertEquals(4, b.playerList.size());
        assertEquals(4, b.enemyList.size());
        //ここからはテストがループを回す（ループと同じ doUpdate を1コマずつ）
        v.endLoop();
        // At most 600 ticks (20 s at 30 fps); every 30th tick Host.run(20) gives the server
        // requests time to be answered.
        for (int i = 0; i < 600 && b.battleState != 1; i++) {
            tick(v, 1);
            if (i % 30 == 0) Host.run(20);
        }
        assertEquals("commands open", 1, b.battleState);
        frame(v);
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith("crash-game.example/api/online_count.php?id=10")));

        //自分のユニットで敵に向かってスライド（チャットボックスが閉じてから）
        for (int i = 0; i < 60 && !v.chatBox.isClosed(); i++) tick(v, 1);
        assertTrue(v.chatBox.isClosed());
        // Gimmicks are removed so that only units are left on the field for the slide.
        b.gimmickList.clear();
        DataUnit my = v.getMy();
        // The target is the enemy that has the same index as the player's unit.
        DataUnit target = b.enemyList.get(my.idx);
        my.actVal = 1000;
        float dx = target.x - my.x, dy = target.y - my.y;
        float len = Math.max(Math.abs(dx), Math.abs(dy));
        // The drag starts at (400, 600) and ends 250 units on the side away from the target,
        // measured along its main axis. For example, a target straight to the right (dx 100, dy 0)
        // gives len 100, sx 150 and sy 600.
        float sx = 400 - dx / len * 250, sy = 600 - dy / len * 250;
        int enemyHp = 0;
        for (DataUnit e : b.enemyList) enemyHp += e.hp;
        // Total enemy hp before the attack, the baseline for the hit check.
        final int hp0 = enemyHp;
        touch(v, MotionEvent.ACTION_DOWN, 400, 600);
        touch(v, MotionEvent.ACTION_MOVE, sx, sy);
        touch(v, MotionEvent.ACTION_UP, sx, sy);
        assertEquals(1, my.isCommandSelect);
        int hp = hp0;
        // Ticks until the enemies' summed hp falls below the baseline, for at most 300 frames.
        for (int i = 0; i < 300 && hp >= hp0; i++) {
            tick(v, 1);
            hp = 0;
            for (DataUnit e : b.enemyList) hp += e.hp;
        }
        assertTrue("attack hits", hp < hp0);

        //敵を倒しきって勝ち → 結果送信 → 終了ボタン
        for (int i = 0; i < 600 && b.isBattleAction; i++) tick(v, 1);
        // setDamage gets each enemy's maxHp negated, and checkGameEnd then evaluates the end; the
        // test expects this to end in a WIN.
        for (DataUnit e : b.enemyList) b.setDamage(my, e, -e.maxHp);
        b.checkGameEnd();
        // battleState 3 is the result state asserted next; up to 600 ticks are allowed to reach
        // it.
        for (int i = 0; i < 600 && b.battleState != 3; i++) tick(v, 1);
        assertEquals(3, b.battleState);
        assertEquals("WIN", b.resultLabel.text);
        frame(v);
        // The end button shows only after the result work, so the test waits up to 5 s of Host
        // time for it.
        assertTrue(Host.runUntil(() -> !b.gameEndBtn.isHidden, 5000));
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith("crash-game.example/api/vs_result_gun.php?param=")));
        //結果でチャットボックスが開くので、閉じてから終了ボタン
        v.chatBox.closeBox();
        for (int i = 0; i < 60 && !v.chatBox.isClosed(); i++) tick(v, 1);
        // The tap point lies 140 and 60 units inside the button from its top-left corner.
        float bx = b.gameEndBtn.x + 140, by = b.gameEndBtn.y + 60;
        touch(v, MotionEvent.ACTION_DOWN, bx, by);
        touch(v, MotionEvent.ACTION_UP, bx, by);
        // Tapping the end button finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
