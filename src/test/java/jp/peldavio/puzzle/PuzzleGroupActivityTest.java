package jp.peldavio.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import jp.peldavio.testing.Host;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzleGroupActivityTest {

    /** Ends the battle the test left running (its threads and the shared UDP socket). */
    @After
    public void endBattle() {
        PuzzleStart.end();
    }

    /** The extras ContentsViewer adds for a team battle (matching type 4, game 203); CPU seats have ids <= 0. */
    static Intent groupIntent(int[] userId, int[] userHp) throws Exception {
        Intent intent = PuzzleStart.intent(PuzzleGroupActivity.class, 4, userId);
        intent.putExtra("userHp", userHp);
        return intent;
    }

    /**
     * Game 203 as ContentsViewer starts it from the stand-in's 2-vs-2 match (matching_start_group.php,
     * game=3): four distinct players, this one and a CPU partner against two CPUs, played to its result.
     */
    @Test
    public void teamBattleWithCpuPlaysToItsResult() throws Exception {
        int mark = Host.server().requests.size();
        PuzzleGroupActivity a = PuzzleStart.start(PuzzleStart.matched("http://game-host.example/member/matching_start_group.php?game=3"));
        java.util.Set<Integer> seats = new java.util.HashSet<>();
        for (int id : a.getIntent().getIntArrayExtra("userId")) {
            seats.add(seat(a, id));
        }
        assertEquals("[0, 1, 2, 3]", seats.toString());
        assertTrue(Host.runUntil(() -> a.getVisibility("relativeLayoutLoading") != View.VISIBLE, 20000));
        a.onClickSwitchAutoMode(a.getView("mainView"));
        // Against the CPU the other team plays at double strength, so either team may win; the
        // result goes to the server either way.
        assertTrue(Host.runUntil(() -> PuzzleStart.sentSince(mark, "api.example/api/vs_result_group.php?param="), 150000));
    }

    private org.robolectric.android.controller.ActivityController<PuzzleGroupActivity> controller;

    /** Four human players with these HPs, up to the seating (setupData). */
    private PuzzleGroupActivity seated(int[] userHp) throws Exception {
        controller = org.robolectric.Robolectric.buildActivity(PuzzleGroupActivity.class,
                groupIntent(new int[] {PuzzleStart.ME, 2002, 2003, 2004}, userHp)).setup();
        return controller.get();
    }

    private static int seat(PuzzleGroupActivity a, int userId) throws Exception {
        java.lang.reflect.Field f = PuzzleGroupActivity.class.getDeclaredField("puzzleUdp");
        f.setAccessible(true);
        return ((PuzzleUdp) f.get(a)).getIndex(userId);
    }

    /**
     * Four players are ranked by HP (ties by id) and the teams pair rank 0 with rank 3 and rank 1
     * with rank 2; seat 1 is this player's partner, seats 2 and 3 the opponents.
     */
    @Test
    public void teamsPairTheStrongestWithTheWeakest() throws Exception {
        // This player is the strongest: the weakest (2004) is the partner.
        PuzzleGroupActivity a = seated(new int[] {300, 250, 200, 150});
        assertEquals(0, seat(a, PuzzleStart.ME));
        assertEquals(1, seat(a, 2004));
        assertEquals(2, seat(a, 2002));
        assertEquals(3, seat(a, 2003));
        controller.destroy();

        // This player is second (2002 has more HP): the third (2003) is the partner.
        PuzzleGroupActivity b = seated(new int[] {250, 300, 200, 150});
        assertEquals(1, seat(b, 2003));
        assertEquals(2, seat(b, 2002));
        assertEquals(3, seat(b, 2004));
        controller.destroy();

        // Equal HP is decided by the user id, the higher id ranking higher: this player (1001) is
        // last and plays with the first (2004).
        PuzzleGroupActivity c = seated(new int[] {200, 200, 200, 200});
        assertEquals(1, seat(c, 2004));
        assertEquals(2, seat(c, 2003));
        assertEquals(3, seat(c, 2002));
        controller.destroy();
    }
}
