package jp.peldavio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewRootImpl;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import standin.StandInServer;

/** The host's part in tests: the stand-in server, the main looper, started activities, focus and surfaces. */
public class Host {
    public static StandInServer server;

    /** Starts the stand-in server once and points the app's setting at it. */
    public static StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.startForApp();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper (its clock and real time, so background threads can post) until cond holds. */
    public static boolean runUntil(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return cond.getAsBoolean();
    }

    /** Runs the main looper for about millis of real time. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Starts the activity the given one started last, as Android would, with window focus. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
            focus(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the window focus as Android does once an activity is shown: when its window is attached
     * (at its first frame, so the looper runs until then), through the window's ViewRootImpl, so that
     * hasWindowFocus() holds.
     */
    public static void focus(Activity activity) {
        // Right after the window is attached its ViewRootImpl may not take the focus yet: again until it holds.
        runUntil(() -> {
            windowFocus(activity, true);
            return activity.hasWindowFocus();
        }, 2000);
    }

    /**
     * The window manager's part while an activity shows: a shown dialog of the activity holds the
     * focus, and the activity's window gets it back once the dialog has closed.
     */
    public static void dialogFocus(Activity activity) {
        boolean dialog = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            dialog |= c == activity && d.isShowing();
        }
        if (activity.hasWindowFocus() == dialog && !activity.isFinishing()) {
            windowFocus(activity, !dialog);
        }
    }

    private static void windowFocus(Activity activity, boolean focus) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        if (root != null) {
            ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(focus);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A player's tap at the centre of v where it shows on the screen: the touch goes through the
     * activity's window to whatever view lies on top there. v must show, with a size, inside the window.
     */
    public static void touch(Activity a, View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        View decor = a.getWindow().getDecorView();
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0 || xy[0] < 0 || xy[1] < 0
                || xy[0] + v.getWidth() > decor.getWidth() || xy[1] + v.getHeight() > decor.getHeight()) {
            throw new AssertionError(a.getResources().getResourceEntryName(v.getId()) + " does not show inside the window");
        }
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        run(200);
    }

    /** Gives a SurfaceView its surface and size, as Android does when it is laid out. */
    public static void surface(SurfaceView view, int width, int height) {
        view.layout(0, 0, width, height);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, width, height);
        }
    }

    /** A UDP/TCP port that is free on this machine now. */
    public static int freePort() throws IOException {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    /** How many requests the stand-in has had whose text holds part. */
    public static int count(String part) {
        int n = 0;
        synchronized (Host.server.requests) {
            for (String r : Host.server.requests) {
                if (r.contains(part)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The stand-in's last request whose text holds part, or null. */
    public static String last(String part) {
        String found = null;
        synchronized (Host.server.requests) {
            for (String r : Host.server.requests) {
                if (r.contains(part)) {
                    found = r;
                }
            }
        }
        return found;
    }

    /** Field NN of the XOR-hex result parameter. */
    public static int field(String request, String nn) {
        for (String part : request.substring(request.indexOf("param=") + 6).split("_")) {
            if (part.startsWith(nn + ":")) {
                return (int) Long.parseLong(part.substring(3), 16) ^ 0x36614a4e;
            }
        }
        throw new AssertionError("no field " + nn + " in " + request);
    }

    /**
     * Runs the main looper and draws the window's frames, as the display does (the stage moves its
     * units when it draws), until cond holds.
     */
    public static boolean play(Activity a, BooleanSupplier cond, long millis) {
        View decor = a.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        return Host.runUntil(() -> {
            decor.draw(canvas);
            return cond.getAsBoolean();
        }, millis);
    }
}
