/*
 * Opens the item deck activity with the Intent fields it reads and gives its view an 800 by 1350
 * fake surface. The test waits for scene 3 and checks that three items were loaded. It then taps
 * the save button and waits for both the success text and a deck_save request whose first slot
 * matches. Private fields are read by reflection. The finally block calls surfaceDestroyed on
 * every registered callback, so the view's surface is torn down even when an assertion fails.
 */
package jp.peldavio.itemdeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import com.example.slot_prot.DrawnSurfaceView;
import java.lang.reflect.Field;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Item deck (page 20, deck_start.php): owned items and decks from item_get.php, icons, save with deck_save.php. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnSurfaceView.class)
public class ItemDeckTest {

    @Before
    public void setUp() {
        Host.server();
        // Every media source is given a 600000 ms clip so MediaPlayer preparation succeeds under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /**
     * Looks only at the runtime class's own declared fields; reflection failures become
     * IllegalStateException.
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
     * A press and a release 50 ms apart at one point, in the view's own coordinates.
     */
    private static void tap(ItemDeckView v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void loadsTheItemsAndSavesTheDecks() {
        // the Intent ContentsViewer.startActivity(20) builds
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ItemDeckActivity.class);
        i.putExtra("lang", "ja");
        i.putExtra("configLang", 0);
        i.putExtra("customerId", 20);
        i.putExtra("sessionId", "standin-session");
        i.putExtra("charId", "1-1");
        ItemDeckActivity a = Host.start(i);
        ItemDeckView v = (ItemDeckView) field(a, "mView");
        Host.surface(v, 800, 1350);
        try {
            assertTrue(Host.runUntil(() -> (int) field(v, "mScene") == 3, 10000));
            assertEquals(3, ((java.util.List<?>) field(v, "mItemDataList")).size());
            // the save button: third of the four buttons at y 1080 (x 416, 160 wide)
            tap(v, 416 + 80, 1080 + 40);
            assertTrue(Host.runUntil(() -> "保存されました!".equals(field(v, "mResultText")), 10000));
            // Only the request's start is checked: the session and slot1's content; slot2 onward
            // may hold anything.
            assertTrue(Host.server.requests.stream().anyMatch(r -> r.startsWith(
                    "itemdeck.example/api/deck_save.php?PHPSESSID=standin-session&slot1=-101--0--0--0--0-&slot2=")));
        } finally {
            // Every callback on the fake holder gets surfaceDestroyed.
            for (SurfaceHolder.Callback cb : org.robolectric.Shadows.shadowOf(v).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceDestroyed(v.getHolder());
            }
        }
    }
}
