package jp.peldavio.nora.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import jp.peldavio.nora.StartActivity;
import jp.peldavio.nora.UI2MainActivity;
import jp.peldavio.testing.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README "Start"): boots the manifest's launcher activity under Robolectric
 * against the stand-in server, follows each activity the app starts, and for each screen prints
 * the activity's name and visible texts and saves a screenshot under target/start/. The system
 * property nora.page (optional) is a page URL handed to the main screen's WebViewClient as a tap on
 * that link would, e.g. -Dnora.page=http://game-host.example/member/slot.php or
 * .../member/matching_start.php?game=3. The system property nora.device (optional) is the device's
 * ANDROID_ID: one starting with "new" has no account at the stand-in, so the title leads to
 * character creation. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {

    private int shots = 0;

    @Test
    public void start() throws IOException {
        Host.server();
        Start.host();
        System.out.println("stand-in server: nora.server=" + Host.server.setting());
        String device = System.getProperty("nora.device", "");
        if (!device.isEmpty()) {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);

        String page = System.getProperty("nora.page", "");
        boolean pageGiven = false;
        Activity current = Host.start(launch);
        for (int screens = 0; current != null && screens < 12; screens++) {
            Activity shown = current;
            Host.runUntil(() -> shadowOf(shown).peekNextStartedActivity() != null || ready(shown), 15000);
            Host.run(1500);
            report(current);
            if (shadowOf(current).peekNextStartedActivity() == null) {
                if (current instanceof StartActivity) {
                    // The title waits for the player's touch.
                    System.out.println("  (touch start)");
                    current.findViewById(Start.id(current, "linearLayoutTouchStart")).performClick();
                } else if (current instanceof UI2MainActivity && !page.isEmpty() && !pageGiven) {
                    pageGiven = true;
                    System.out.println("  (page " + page + ")");
                    Start.link(current, page);
                } else {
                    break;
                }
                Activity from = current;
                Host.runUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
                if (shadowOf(from).peekNextStartedActivity() == null) {
                    report(current);
                    break;
                }
            }
            Intent next = shadowOf(current).peekNextStartedActivity();
            if (next.getComponent() == null) {
                System.out.println("  (the app asks the system to open " + next.getDataString() + ")");
                break;
            }
            current = Host.next(current);
        }
    }

    /** A screen is ready once the title can be touched or the main screen's header is filled. */
    private static boolean ready(Activity a) {
        if (a instanceof StartActivity) {
            View touch = a.findViewById(Start.id(a, "linearLayoutTouchStart"));
            return touch != null && touch.getVisibility() == View.VISIBLE;
        }
        if (a instanceof UI2MainActivity) {
            return !Start.text(a, "textViewName").isEmpty();
        }
        return false;
    }

    private void report(Activity a) throws IOException {
        System.out.println("== " + a.getClass().getName());
        List<String> texts = new ArrayList<>();
        texts(a.getWindow().getDecorView(), texts);
        for (String t : texts) {
            System.out.println("  " + t);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("  [dialog] " + String.join(" / ", dialogTexts));
        }
        File out = new File("target/start/" + String.format("%02d", ++shots) + "-" + a.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        View decor = a.getWindow().getDecorView();
        DisplayMetrics m = a.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, m.widthPixels, m.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream f = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("  screenshot " + out.getPath());
    }

    private static void texts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim().replace('\n', ' '));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
    }
}
