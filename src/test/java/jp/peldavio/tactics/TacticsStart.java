package jp.peldavio.tactics;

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

/**
 * Starts a tactics screen as online.ContentsViewer.setArgsMatching does after matching: the UDP socket
 * bound through ExApplication.setSocket on a free port, then the common extras and those of the match type.
 */
final class TacticsStart {

    private TacticsStart() {
    }

    /** The frame size that SplashActivity stores and the battle screens read. */
    static void frame(int width, int height) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("frame", Context.MODE_PRIVATE).edit()
                .putInt("displayWidth", width).putInt("displayHeight", height).commit();
    }

    /** ContentsViewer.getSocket: a free port, bound for the battle. */
    static int bindSocket() throws IOException {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        ExApplication.setSocket(port);
        return port;
    }

    /** The extras every matched game gets. */
    static Intent common(Class<?> cls, int[] userId, int[] port, int gameSetting, int gameSetting2) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Peers answer on this machine; this device's own global address differs from theirs, so
        // the code sends to them directly rather than through the relay.
        String[] ip = new String[4];
        for (int i = 0; i < 4; i++) {
            ip[i] = (i == 0) ? "192.0.2.1" : "127.0.0.1";
        }
        intent.putExtra("lang", 0);
        intent.putExtra("configLang", 0);
        intent.putExtra("userId", userId);
        intent.putExtra("port", port);
        intent.putExtra("localIp", ip);
        intent.putExtra("globalIp", ip);
        intent.putExtra("bgImg", "/udp/img/bg1.png");
        intent.putExtra("gameSetting", gameSetting);
        intent.putExtra("gameSetting2", gameSetting2);
        intent.putExtra("winPoint", 100);
        intent.putExtra("winPointEnable", 1);
        intent.putExtra("itemPointW", 5);
        intent.putExtra("itemPointS", 50);
        intent.putExtra("useKey", 0);
        return intent;
    }

    /** Match type 2 (co-op against a boss and two enemies): game 7. */
    static Intent boss(int map, int[] userId, int[] port, int[] userHp, int[] enemyHp, String status, String pattern) {
        Intent intent = common(TacticsBossActivity.class, userId, port, 40, map);
        intent.putExtra("userHp", userHp);
        intent.putExtra("enemyHp", enemyHp);
        intent.putExtra("enemyImg", new String[] {"/api/img/boss/3.png", "/api/img/enemy/1.png", "/api/img/enemy/2.png"});
        intent.putExtra("enemyName", new String[] {"ボス", "敵1", "敵2"});
        intent.putExtra("enemyStatus", new String[] {status, status, status});
        intent.putExtra("enemyPattern", new String[] {pattern, pattern, pattern});
        intent.putExtra("bossHpDefault", enemyHp[0]);
        intent.putExtra("encount", new int[] {1, 1, 50});
        return intent;
    }

    /** The screens started by start(), ended by end(). */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts the screen as Host.start does, keeping its controller so that end() can close it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        Host.server();
        // The host plays the battle music: Robolectric's player needs media info for each source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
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
     * their UDP receive loop and closes the socket, so that no battle runs on into the next test.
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
}
