package jp.peldavio.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import jp.peldavio.common.ExApplication;
import jp.peldavio.testing.Host;

/** Builds the Intent that online.ContentsViewer.setArgsMatching builds for a puzzle battle. */
class PuzzleStart {
    static final int ME = 1001;

    /** The display size SplashActivity stores, which the battle screens read. */
    static void display() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("frame", Context.MODE_PRIVATE).edit()
                .putInt("displayWidth", 720).putInt("displayHeight", 1080).commit();
    }

    /** ContentsViewer.getSocket: a free local port bound as the app's UDP socket. */
    static int socket() throws IOException {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        ExApplication.setSocket(port);
        return port;
    }

    /** The common extras of setArgsMatching; type 1 is a 1-vs-1 battle, else lobby types 2 to 4. */
    static Intent intent(Class<? extends Activity> cls, int type, int[] userId) throws IOException {
        Host.server();
        display();
        // The media info a device's player reads from the sound files.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        int localPort = socket();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        int[] port = new int[4];
        String[] localIp = new String[4];
        String[] globalIp = new String[4];
        for (int i = 0; i < 4; i++) {
            port[i] = userId[i] == ME ? localPort : 0;
            localIp[i] = "127.0.0.1";
            globalIp[i] = "127.0.0.1";
        }
        intent.putExtra("lang", "ja");
        intent.putExtra("configLang", 0);
        intent.putExtra("userId", userId);
        intent.putExtra("port", port);
        intent.putExtra("localIp", localIp);
        intent.putExtra("globalIp", globalIp);
        intent.putExtra("bgImg", type == 1 ? "" : "/api/img/bg/1.png");
        intent.putExtra("gameSetting", type == 1 ? 0 : 3);
        // The lobby gives game_setting2 1 to 4 (the attribute of the day).
        intent.putExtra("gameSetting2", type == 1 ? 0 : 2);
        intent.putExtra("winPoint", type == 1 ? 0 : 10);
        intent.putExtra("winPointEnable", type == 1 ? 0 : 1);
        intent.putExtra("itemPointW", 5);
        intent.putExtra("itemPointS", 50);
        // ContentsViewer puts "usekey"; the battles read "useKey" (mended there by another part).
        intent.putExtra("useKey", 0);
        return intent;
    }

    /** The Intent ContentsViewer starts after matching on the stand-in (its seats and ids), with the host's display and media. */
    static Intent matched(String url) {
        display();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        return jp.peldavio.online.Matching.intent(url);
    }

    /** The screens started by start(), ended by end(). */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts the screen as Host.start does, keeping its controller so that end() can close it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            started.add(controller);
            Host.focus(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the started screens as Android does when they close: onDestroy stops their timers and
     * their UDP receive loop and closes the socket, so that no battle runs on into the next test
     * (whose socket() rebinds the app's socket under it).
     */
    static void end() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        started.clear();
    }

    /** Whether the stand-in took a request containing part since it had taken mark requests. */
    static boolean sentSince(int mark, String part) {
        java.util.List<String> requests = Host.server().requests;
        synchronized (requests) {
            return requests.subList(mark, requests.size()).stream().anyMatch(r -> r.contains(part));
        }
    }
}
