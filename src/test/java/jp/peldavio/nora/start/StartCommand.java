package jp.peldavio.nora.start;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import jp.peldavio.nora.SplashActivity;
import jp.peldavio.nora.StartActivity;
import jp.peldavio.nora.UI1MainActivity;
import jp.peldavio.nora.UI2MainActivity;
import jp.peldavio.testing.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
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
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StartCommand.HostSurfaceView.class)
public class StartCommand {

    private int shots = 0;
    private String dir = "target/start/";
    private final List<Activity> live = new ArrayList<>();

    @Test
    public void start() throws IOException {
        Host.server();
        Start.host();
        System.out.println("stand-in server: nora.server=" + Host.server.setting());
        String device = System.getProperty("nora.device", "");
        if (!device.isEmpty()) {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        }
        String page = System.getProperty("nora.page", "");
        // Each page's screenshots in a folder of its own, e.g. target/start/slot.php/.
        String name = page.replaceAll("^[a-z]+://[^/]+/(member/)?", "").replaceAll("[^A-Za-z0-9._=-]+", "_");
        dir = "target/start/" + (page.isEmpty() ? device : name) + (page.isEmpty() || device.isEmpty() ? "" : "-" + device) + "/";
        File[] old = new File(dir).listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        if (page.contains("game-server.example/")) {
            // A page of the classic main screen's router: the player has chosen the classic screen.
            System.out.println("(setting: classic main screen)");
            RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
                    .putBoolean("confExists", true).putBoolean("classicCheck", true).apply();
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);

        Activity current = open(launch);
        try {
            follow(current, page);
        } catch (RuntimeException crash) {
            // On a device the app would stop here with its error.
            System.out.println("  (the app stopped: " + crash + ")");
            crash.printStackTrace(System.out);
        }
    }

    private void follow(Activity current, String page) throws IOException {
        boolean pageGiven = false;
        for (int screens = 0; current != null && screens < 12; screens++) {
            Activity shown = current;
            run(shown, () -> shadowOf(shown).peekNextStartedActivity() != null || ready(shown), 15000);
            run(shown, () -> false, 1500);
            report(current, "");
            if (shadowOf(current).peekNextStartedActivity() == null) {
                boolean main = current instanceof UI2MainActivity || current instanceof UI1MainActivity;
                if (current instanceof StartActivity) {
                    // The title waits for the player's touch.
                    System.out.println("  (touch start)");
                    current.findViewById(Start.id(current, "linearLayoutTouchStart")).performClick();
                } else if (main && !page.isEmpty() && !pageGiven) {
                    pageGiven = true;
                    System.out.println("  (page " + page + ")");
                    link(current, page);
                    // What the link shows at once (e.g. the matching dialog).
                    report(current, "page");
                } else if (!main) {
                    // A screen of the game: let it run a while, as the player watches.
                    run(shown, () -> shadowOf(shown).peekNextStartedActivity() != null, 5000);
                    if (shadowOf(current).peekNextStartedActivity() == null) {
                        report(current, "running");
                        if (!(current instanceof SplashActivity)) {
                            break;
                        }
                    }
                } else {
                    break;
                }
                Activity from = current;
                run(from, () -> shadowOf(from).peekNextStartedActivity() != null, 20000);
                if (shadowOf(from).peekNextStartedActivity() == null) {
                    report(current, "waiting");
                    break;
                }
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
            if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // The system asks the player, who allows.
                System.out.println("  (the player allows " + String.join(", ", asked.requestedPermissions) + ")");
                shadowOf(current.getApplication()).grantPermissions(asked.requestedPermissions);
                current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                continue;
            }
            if (next.getComponent() == null) {
                System.out.println("  (the app asks the system to open " + next.getDataString() + ")");
                break;
            }
            current = open(next);
        }
    }

    /** Hands a page URL to the WebViewClient of the main screen's WebView, as a tap on that link does. */
    private static void link(Activity main, String url) {
        WebView web = Start.view(main, "webViewMain");
        if (web == null) {
            List<View> all = new ArrayList<>();
            all(main.getWindow().getDecorView(), all);
            web = (WebView) all.stream().filter(v -> v instanceof WebView).findFirst().orElse(null);
        }
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /**
     * Starts the activity an intent names as Android would: created, started, resumed and given
     * window focus; a singleTask activity that already runs gets the intent through onNewIntent.
     */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) {
        try {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // The display turns to the orientation that the manifest gives the screen.
            RuntimeEnvironment.setQualifiers(info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (Activity a : live) {
                    if (a.getClass().getName().equals(intent.getComponent().getClassName()) && !a.isFinishing() && !a.isDestroyed()) {
                        System.out.println("  (onNewIntent " + intent.getAction() + " to " + a.getClass().getSimpleName() + ")");
                        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, intent);
                        return a;
                    }
                }
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // Android lays the window out before it gives it focus.
            layout(controller.get().getWindow().getDecorView());
            Host.focus(controller.get());
            Activity a = controller.get();
            live.add(a);
            return a;
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The display's buffer that each frame of the window is drawn on, and the window drawn last. */
    private static Bitmap frame;
    private static View drawn;

    /**
     * Runs the looper until cond holds, as the device does: each shown SurfaceView has its surface,
     * the window's focus goes to a shown dialog and back, the window is drawn on each frame that a
     * view invalidated, and the GPS gives its position to a location request.
     */
    private static void run(Activity a, BooleanSupplier cond, long millis) {
        Host.runUntil(() -> {
            View decor = a.getWindow().getDecorView();
            surfaces(decor);
            Host.dialogFocus(a);
            if (frame == null) {
                DisplayMetrics m = a.getResources().getDisplayMetrics();
                frame = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
            }
            if (decor.isDirty() || decor != drawn) {
                drawn = decor;
                decor.draw(new Canvas(frame));
            }
            Start.gps();
            return cond.getAsBoolean();
        }, millis);
    }

    /** A SurfaceView that is shown and laid out has its surface; one that is hidden loses it. */
    private static void surfaces(View v) {
        if (v instanceof SurfaceView) {
            Surface s = (Surface) ((SurfaceView) v).getHolder();
            int w = v.getWidth();
            int h = v.getHeight();
            try {
                if (s.hidden && s.created) {
                    for (SurfaceHolder.Callback cb : new ArrayList<>(s.getCallbacks())) {
                        cb.surfaceDestroyed(s);
                    }
                    s.take();
                }
                s.hidden = false;
                if (v.isShown() && w > 0 && h > 0 && (!s.created || s.width != w || s.height != h)) {
                    boolean created = s.created;
                    System.out.println("  (surface " + w + "x" + h + " for " + v.getClass().getName() + ")");
                    s.give(w, h);
                    for (SurfaceHolder.Callback cb : new ArrayList<>(s.getCallbacks())) {
                        if (!created) {
                            cb.surfaceCreated(s);
                        }
                        cb.surfaceChanged(s, PixelFormat.RGBA_8888, w, h);
                    }
                } else if (!v.isShown() && s.created) {
                    for (SurfaceHolder.Callback cb : new ArrayList<>(s.getCallbacks())) {
                        cb.surfaceDestroyed(s);
                    }
                    s.take();
                }
            } catch (RuntimeException e) {
                System.out.println("  (surface of " + v.getClass().getName() + ": " + e + ")");
                e.printStackTrace(System.out);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                surfaces(g.getChildAt(i));
            }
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

    private void report(Activity a, String when) throws IOException {
        System.out.println("== " + a.getClass().getName() + (when.isEmpty() ? "" : " (" + when + ")"));
        List<String> texts = new ArrayList<>();
        texts(a.getWindow().getDecorView(), texts);
        for (String t : texts) {
            System.out.println("  " + t);
        }
        List<View> all = new ArrayList<>();
        all(a.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof SurfaceView && v.isShown()) {
                Surface s = (Surface) ((SurfaceView) v).getHolder();
                System.out.println("  [surface " + v.getClass().getSimpleName() + " " + s.width + "x" + s.height + ", " + s.posts + " frames posted]");
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogDecor = null;
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            List<String> dialogTexts = new ArrayList<>();
            dialogDecor = dialog.getWindow().getDecorView();
            texts(dialogDecor, dialogTexts);
            System.out.println("  [dialog] " + String.join(" / ", dialogTexts));
        }
        File out = new File(dir + String.format("%02d", ++shots) + "-" + a.getClass().getSimpleName()
                + (when.isEmpty() ? "" : "-" + when) + ".png");
        out.getParentFile().mkdirs();
        View decor = a.getWindow().getDecorView();
        DisplayMetrics m = a.getResources().getDisplayMetrics();
        layout(decor);
        Bitmap bitmap = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        composite(decor, canvas);
        if (dialogDecor != null) {
            // The dialog's window over the screen, dimmed behind, as the window manager shows it.
            canvas.drawColor(0x99000000);
            dialogDecor.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels * 9 / 10, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.AT_MOST));
            int w = dialogDecor.getMeasuredWidth();
            int h = dialogDecor.getMeasuredHeight();
            dialogDecor.layout(0, 0, w, h);
            canvas.save();
            canvas.translate((m.widthPixels - w) / 2f, (m.heightPixels - h) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream f = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("  screenshot " + out.getPath());
    }

    /** Lays a window's views out on the whole display. */
    private static void layout(View decor) {
        DisplayMetrics m = decor.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, m.widthPixels, m.heightPixels);
    }

    /**
     * Puts what each SurfaceView's game posted to its surface in its place on the screen, then
     * the views that lie over it (those drawn after it) again, as the compositor shows them.
     */
    private static void composite(View v, Canvas canvas) {
        if (v instanceof SurfaceView && v.isShown()) {
            Surface surface = (Surface) ((SurfaceView) v).getHolder();
            Bitmap posted = surface.posted();
            if (posted != null) {
                int[] at = new int[2];
                v.getLocationInWindow(at);
                // Not while the game posts its next frame (a torn picture).
                synchronized (surface) {
                    canvas.drawBitmap(posted, at[0], at[1], null);
                }
                for (View child = v; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
                    ViewGroup parent = (ViewGroup) child.getParent();
                    for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                        View over = parent.getChildAt(i);
                        if (over.isShown()) {
                            int[] o = new int[2];
                            over.getLocationInWindow(o);
                            canvas.save();
                            canvas.translate(o[0], o[1]);
                            over.draw(canvas);
                            canvas.restore();
                        }
                    }
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                composite(g.getChildAt(i), canvas);
            }
        }
    }

    private static void all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                all(g.getChildAt(i), out);
            }
        }
    }

    /** The host's SurfaceView: its holder is a surface with a bitmap to draw on. */
    @Implements(SurfaceView.class)
    public static class HostSurfaceView extends ShadowSurfaceView {
        private final Surface surface = new Surface();
        @RealObject
        private SurfaceView real;

        /** Hiding a SurfaceView loses its surface, even when it is shown again at once. */
        @Implementation
        protected void setVisibility(int visibility) {
            reflector(SurfaceViewReflector.class, real).setVisibility(visibility);
            if (visibility != View.VISIBLE) {
                surface.hidden = true;
            }
        }

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return surface;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return surface;
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void setVisibility(int visibility);
    }

    /**
     * A surface: lockCanvas draws on its buffer, unlockCanvasAndPost shows the buffer. Two bitmaps
     * for the surface's life (native memory is not the heap's: a bitmap copy per frame would pile up
     * faster than the collector runs).
     */
    public static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        boolean created;
        boolean hidden;
        int width;
        int height;
        private Bitmap buffer;
        private Bitmap shown;
        private Canvas shownCanvas;

        synchronized void give(int w, int h) {
            created = true;
            width = w;
            height = h;
            if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
                buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                shownCanvas = new Canvas(shown);
            }
        }

        synchronized void take() {
            created = false;
        }

        /** What the game last posted, or null before it posted anything. */
        synchronized Bitmap posted() {
            return posts > 0 ? shown : null;
        }

        private int posts;

        @Override
        public synchronized Canvas lockCanvas() {
            if (!created) {
                return null;
            }
            // A fresh canvas each frame, as a surface gives: no matrix or clip left from the last.
            return new Canvas(buffer);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            if (buffer != null) {
                shown.eraseColor(0);
                shownCanvas.drawBitmap(buffer, 0, 0, null);
                posts++;
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }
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
