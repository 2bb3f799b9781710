package jp.peldavio.puzzle;

import jp.peldavio.testing.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugTmpTest {
    static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
    @Test
    public void dbg() throws Exception {
        PuzzleBossActivity a = Host.start(PuzzleBossActivityTest.bossIntent(new int[] {PuzzleStart.ME, 0, 0, 0}, new int[] {40, 20, 20}));
        for (int t = 0; t < 8; t++) {
            Host.run(3000);
            PuzzleSystemData s = (PuzzleSystemData) get(a, "systemData");
            Object[] e = (Object[]) get(a, "enemyData");
            Object[] p = (Object[]) get(a, "playerData");
            StringBuilder sb = new StringBuilder("DBG t=" + t + " state=" + s.state + " start=" + s.start + " finish=" + s.finish + " auto=" + s.autoMode + " load=" + a.getVisibility("relativeLayoutLoading") + " count=" + s.playerCount + "/" + s.playerCountMax);
            for (Object x : e) sb.append(" e.hp=").append(((PuzzleBossEnemyData) x).hp);
            for (Object x : p) sb.append(" p.hp=").append(((PuzzlePlayerData) x).hp);
            System.err.println(sb);
            if (t == 1) a.onClickSwitchAutoMode(a.getView("mainView"));
        }
    }
}
