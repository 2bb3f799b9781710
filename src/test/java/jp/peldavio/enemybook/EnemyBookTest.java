/*
 * Opens the enemy book against Host's local server and follows one visit through it. The view gets
 * an 800 by 1350 fake surface, and the test waits for scene 3 and then checks the two enemies
 * loaded for the first tab. It taps the slime's card, which must send the seen report. It then
 * closes the card, switches to the third tab and reopens the card there. Private fields are read
 * by reflection, and the finally block calls surfaceDestroyed on every registered callback so the
 * view gets its surface teardown even when an assertion fails.
 */
package jp.peldavio.enemybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import com.example.slot_prot.DrawnSurfaceView;
import java.lang.reflect.Field;
import java.util.List;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Enemy book (page 21, book_start.php?fcid=): boss_zukan_new.php, boss images, a card's detail and its "seen" report, another tab's card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnSurfaceView.class)
public class EnemyBookTest {

    @Before
    public void setUp() {
        Host.server();
        // Every media source is reported as a 600000 ms clip so the view's sounds can be prepared
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /**
     * Looks only at fields declared on the object's runtime class, not its superclasses; any
     * reflection failure becomes an IllegalStateException.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A press and a release 50 ms apart at the same point; unlike the battle test, no scaling is
     * applied.
     */
    private static void tap(MainView v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void opensTheBookAndReportsASeenEnemy() {
        // the Intent ContentsViewer.startActivity(21) builds for book_start.php?fcid=0 (no friend code)
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        i.putExtra("fcid", "0");
        i.putExtra("lang", "ja");
        i.putExtra("configLang", 0);
        i.putExtra("customerId", 21);
        i.putExtra("sessionId", "standin-session");
        i.putExtra("charId", "1-1");
        MainActivity a = Host.start(i);
        MainView v = (MainView) field(a, "mView");
        Host.surface(v, 800, 1350);
        try {
            assertTrue(Host.runUntil(() -> (int) field(v, "mScene") == 3, 10000));
            List<DataEnemy> enemies = (List<DataEnemy>) field(v, "mEnemyDataList");
            assertEquals(2, enemies.size());
            DataEnemy slime = enemies.get(0);
            // game "7" (the first tab): the slime was fought 3 times and defeated twice, the goblin never defeated
            assertEquals(2, slime.kill);
            assertTrue(enemies.get(1).shadowFlag);
            // The card is hit at its basePos plus a 20/30 offset and 65 more on each axis.
            tap(v, slime.basePos.x + 20 + 65, slime.basePos.y + 30 + 65);
            assertTrue(Host.runUntil(() -> Host.server.requests.contains(
                    "game-api.example/api/boss_mita.php?game=7&bossid=1&PHPSESSID=standin-session"), 10000));

            // a tap outside the card closes it; the third tab (game "5"): the slime, defeated once,
            // opens its card with its three status bars
            tap(v, 5, 1345);
            assertFalse(v.enemyViewFlag);
            // The same DataEnemy object now shows the third tab's numbers, so the list entries are
            // updated in place when the tab changes.
            tap(v, 495, 155);
            assertEquals(1, slime.kill);
            tap(v, slime.basePos.x + 20 + 65, slime.basePos.y + 30 + 65);
            assertTrue(v.enemyViewFlag);
            assertEquals(3, slime.statusList.size());
        } finally {
            // Each callback the view registered on the fake holder gets surfaceDestroyed.
            for (SurfaceHolder.Callback cb : org.robolectric.Shadows.shadowOf(v).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceDestroyed(v.getHolder());
            }
        }
    }
}
