package jp.peldavio.tet;

/** The own status reply of a TET battle screen, awaited in real time. */
public final class TetStatus {

    private TetStatus() {
    }

    /**
     * Waits up to about millis of real time, without running the main looper, until the screen's
     * own status reply has arrived. The connect scene gives up when no status has come 6 s after it
     * started, counted on the main looper's clock, which Host.runUntil moves faster than real time,
     * while the reply comes from the stand-in on a real thread: on a loaded machine the clock could
     * otherwise pass the 6 s first.
     */
    public static boolean await(TETActivityBase a, long millis) throws InterruptedException {
        // System.currentTimeMillis follows the looper's clock here: count real sleeps instead.
        for (long waited = 0; waited < millis; waited += 10) {
            if (a.tetMy != null && a.tetMy.statusData != null) {
                return true;
            }
            Thread.sleep(10);
        }
        return a.tetMy != null && a.tetMy.statusData != null;
    }
}
