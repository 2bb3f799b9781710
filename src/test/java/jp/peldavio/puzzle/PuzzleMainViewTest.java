package jp.peldavio.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drop puzzle's rules: matching runs, combos, kinds and the drag that moves a drop. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleMainViewTest {
    private PuzzleMainView view;
    private final List<int[]> attacks = new ArrayList<>();

    @Before
    public void setUp() {
        view = new PuzzleMainView(RuntimeEnvironment.getApplication());
        view.setInterface(new PuzzleInterface() {
            public int getEnemyDamage(int ele, int str, int flag) { return 0; }
            public void resetCombo() {}
            public String getString(String key) { return ""; }
            public void deleteDrops(int target, int shift, int combo) { attacks.add(new int[] {target, shift, combo}); }
            public void recvDataItem(String response) {}
            public void sendResult(int time, int combo) {}
            public void startSeIf(int id, float volume) {}
            public int getId(String type, String code) { return 0; }
        });
        view.setSize(100, 150);
        view.paramsDrop = new RelativeLayout.LayoutParams(150, 150);
        // A board without runs: kinds 1 and 4 alternate in both directions.
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 6; x++) {
                view.setDrop(y, x, (y + x) % 2 == 0 ? 1 : 4);
            }
        }
    }

    private int combos() {
        int sum = 0;
        for (int kind = 0; kind < 8; kind++) {
            sum += view.getComboJobs(kind);
        }
        return sum;
    }

    @Test
    public void runsOfThreeOrMoreMatchAndShorterOnesDoNot() {
        // Two in a row and two in a column match nothing, and then the board unlocks with no attack.
        view.setDrop(4, 0, 2);
        view.setDrop(4, 1, 2);
        view.setDrop(3, 5, 3);
        view.setDrop(2, 5, 3);
        view.setLock(true);
        view.checkDelete();
        assertEquals(0, combos());
        assertEquals(0, view.getCount());
        assertFalse(view.getLock());
        assertTrue(attacks.isEmpty());

        // A run of four is one combo of four drops, not two overlapping runs of three.
        view.setDrop(4, 2, 2);
        view.setDrop(4, 3, 2);
        view.checkDelete();
        assertEquals(1, view.getComboJobs(2));
        assertEquals(1, combos());
        assertEquals(4, view.getCount());
    }

    @Test
    public void crossingRunsOfOneKindAreOneCombo() {
        // An L of kind 3: a row of three and a column of three that share the corner.
        view.setDrop(4, 0, 3);
        view.setDrop(4, 1, 3);
        view.setDrop(4, 2, 3);
        view.setDrop(3, 0, 3);
        view.setDrop(2, 0, 3);
        view.checkDelete();
        assertEquals(1, combos());
        assertEquals(5, view.getCount());
        assertEquals(3, view.getComboJob());
    }

    @Test
    public void comboKindTellsOneAttackKindFromSeveralAndIgnoresHearts() {
        // Hearts (0) do not set the attack kind.
        view.setDrop(0, 0, 0);
        view.setDrop(0, 1, 0);
        view.setDrop(0, 2, 0);
        view.checkDelete();
        assertEquals(0, view.getComboJob());
        assertEquals(1, view.getComboJobs(0));

        // One attack kind besides hearts: that kind.
        view.resetCombo();
        view.setDrop(2, 3, 2);
        view.setDrop(2, 4, 2);
        view.setDrop(2, 5, 2);
        view.checkDelete();
        assertEquals(2, view.getComboJob());
        assertEquals(2, combos());

        // A second attack kind: 10.
        view.resetCombo();
        view.setDrop(4, 3, 3);
        view.setDrop(3, 3, 3);
        view.checkDelete();
        // (2,3) is kind 2, so the column of 3s is only two long: still one attack kind.
        assertEquals(2, view.getComboJob());
        view.resetCombo();
        view.setDrop(4, 4, 3);
        view.setDrop(4, 5, 3);
        view.checkDelete();
        assertEquals(10, view.getComboJob());
        assertEquals(3, combos());
    }

    @Test
    public void changeAllMakesTenCombosOfThreeInEveryHalfRow() {
        view.changeDropsAll();
        view.checkDelete();
        assertEquals(10, combos());
        assertEquals(30, view.getCount());
        assertEquals(2, view.getComboJobs(1));
        assertEquals(2, view.getComboJobs(3));
        assertEquals(1, view.getComboJobs(0));
        assertEquals(1, view.getComboJobs(5));
        assertEquals(10, view.getComboJob());
    }

    @Test
    public void dragCarriesTheDropAlongItsPath() {
        view.setDrop(0, 0, 5);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        assertEquals(99, view.getDrop(0, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 150, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 150, 150, 0));
        // The drops passed over each moved back one step; the carried one lands where the finger left.
        assertEquals(4, view.getDrop(0, 0));
        assertEquals(1, view.getDrop(0, 1));
        assertEquals(5, view.getDrop(1, 1));
        assertTrue(view.getLock());
    }

    @Test
    public void releaseAfterTheEndPutsTheDropBackInItsHole() {
        view.setDrop(0, 0, 5);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The battle ends during the drag, so the next move is not taken.
        view.setFinish(true);
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 50, 0));
        assertEquals(5, view.getDrop(0, 0));
        assertEquals(4, view.getDrop(0, 1));
    }

    @Test
    public void cancelledDragPutsTheDropDownAndChecksMatches() {
        view.setDrop(0, 0, 5);
        view.imageViewDrop = new ImageView(RuntimeEnvironment.getApplication());
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_CANCEL, 150, 50, 0));
        assertEquals(5, view.getDrop(0, 1));
        assertEquals(View.INVISIBLE, view.imageViewDrop.getVisibility());
        assertTrue(view.getLock());
    }

    @Test
    public void removeDuringTheComboCycleStopsItsPendingSteps() {
        // Two runs on the bottom row: the second combo is shown 500 ms after the first.
        view.setDrop(4, 0, 2);
        view.setDrop(4, 1, 2);
        view.setDrop(4, 2, 2);
        view.setDrop(4, 3, 3);
        view.setDrop(4, 4, 3);
        view.setDrop(4, 5, 3);
        view.imageViewDrop = new ImageView(RuntimeEnvironment.getApplication());
        view.paramsCombo = new RelativeLayout.LayoutParams(150, 150);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed while the rest of the cycle waits.
        view.remove();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
