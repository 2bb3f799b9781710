package jp.peldavio.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The 720 px wide display that PuzzleStart gives the battle, so the board's cells are a sixth of its width. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PuzzleLockTest {

    @After
    public void endBattle() {
        PuzzleStart.end();
    }

    /** A swipe as the player makes it: down, move and up through the window at board cells. */
    private static void swipe(View window, PuzzleMainView board, int row, int fromCol, int toCol) {
        int[] at = new int[2];
        board.getLocationInWindow(at);
        int cell = board.getWidth() / 6;
        float y = at[1] + row * cell + cell / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + fromCol * cell + cell / 2f, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, at[0] + toCol * cell + cell / 2f, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, at[0] + toCol * cell + cell / 2f, y, 0));
    }

    private static int[] drops(PuzzleMainView board) {
        int[] d = new int[30];
        for (int i = 0; i < 30; i++) {
            d[i] = board.getDrop(i / 6, i % 6);
        }
        return d;
    }

    /**
     * The player's swipe ends with the lock layer shown while the combos are counted; a second
     * swipe then meets the layer, so the board and the running combo stay as they are.
     */
    @Test
    public void boardTakesNoSwipeWhileTheLockLayerIsShown() throws Exception {
        PuzzleBattleActivity a = PuzzleStart.start(PuzzleStart.intent(PuzzleBattleActivity.class, 1, new int[] {PuzzleStart.ME, 0, 0, 0}));
        PuzzleMainView board = (PuzzleMainView) a.getView("mainView");
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != View.VISIBLE && !board.getLock(), 20000));
        View window = a.getWindow().getDecorView();

        swipe(window, board, 0, 0, 1);
        assertEquals(View.VISIBLE, a.getVisibility("linearLayoutLock"));
        int[] before = drops(board);
        int count = board.getCount();
        // Two neighbours of different kinds, so that a swipe that reached the board would show.
        int col = 0;
        while (before[6 + col] == before[6 + col + 1]) {
            col++;
        }

        swipe(window, board, 1, col, col + 1);
        assertArrayEquals(before, drops(board));
        assertEquals(count, board.getCount());
        assertEquals(View.INVISIBLE, a.getVisibility("imageViewDrop"));
    }
}
