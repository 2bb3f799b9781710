package jp.peldavio.nora.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import java.time.Duration;
import android.content.DialogInterface;
import android.view.SurfaceView;
import android.view.View;
import jp.peldavio.nora.TetrisActivity;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The falling blocks (page 23) as ContentsViewer starts them, played to game over and the score upload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TetrisTest {

    @Before
    public void setUp() {
        Story.host();
    }

    @Test
    public void blocksDroppedToTheTopEndTheGameAndUploadTheHighScore() {
        TetrisActivity a = Host.start(Story.link("http://game-host.example/member/tetris.php"));
        assertTrue(Host.runUntil(() -> Story.visibility(a, "linearLayoutLoading") == View.GONE, 5000));
        SurfaceView field = ReflectionHelpers.getField(a, "fview");
        Host.surface(field, 10 * 40, 20 * 40);
        Story.click(a, "linearLayoutGameStart");
        for (int i = 0; i < 60 && ShadowAlertDialog.getLatestDialog() == null; i++) {
            Story.click(a, "tetrisImageDrop");
            // One fall step (start_speed 800 ms) on the looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        AlertDialog over = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(over != null && over.isShowing());
        // Player 1001, game 5 and the high score 120 tetris_start gave (no line was cleared), each xor 0x36614a4e.
        Story.awaitRequest("game-server.example/api/tetris_end.php?param=a366149a7b36614a4bc36614a36");
        over.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.runUntil(a::isFinishing, 2000));
    }
}
