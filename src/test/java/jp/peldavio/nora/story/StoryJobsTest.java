package jp.peldavio.nora.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import jp.peldavio.nora.TrainingActivity;
import jp.peldavio.testing.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each story screen started with the Intent ContentsViewer builds for its page, played to its result. */
@RunWith(RobolectricTestRunner.class)
public class StoryJobsTest {

    @Before
    public void setUp() {
        Story.host();
    }

    @Test
    public void dojoTrainsAndReturnsToMyPage() {
        TrainingActivity a = Host.start(Story.page(TrainingActivity.class)
                .putExtra("jsonUrl", "http://game.example/member/train/data/train1001.json"));
        assertTrue(Host.runUntil(() -> Story.visibility(a, "linearLayoutLoading") == View.GONE, 5000));
        Story.awaitRequest("game.example/member/html5/game/images/train/train_result1.png");
        Story.click(a, "textViewTrainingCommandPhysical");
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTrainingBelow").equals("体力修行"), 5000));
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTrainingTop").equals("体力修行だ"), 5000));
        Story.click(a, "textViewTrainingNext");
        assertTrue(Host.runUntil(() -> Story.text(a, "textViewTrainingBelow").equals("攻撃力が1上がった"), 5000));
        Host.run(1500);
        Story.click(a, "textViewTrainingNext");
        Story.openedInMain(a, "showMypage", null, null);
    }
}
