/*
 * Runs the launch screen. It records device and display details on a background task, then loads
 * the saved settings. When no settings are stored, it fetches a first-run configuration from the
 * server. It then plays two bundled video clips, shows a static splash for a second, or goes
 * straight on. Control passes from onCreate to onCreate2 to onCreate3, and executeAsync hands a
 * task number to ExecuteAsync, which runs doInBackground off the main thread and then
 * onPostExecute on it, so each stage starts only after the previous one's preferences are written.
 * The skip button, the end of the video, a playback error and the splash timer all lead to
 * startPeldavio.
 */
package jp.peldavio.nora;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements
        SurfaceHolder.Callback, Core2.CoreInterface {
    /**
     * Sends network requests and timed messages; replies arrive in recvRequest and recvMessage.
     * onDestroy sets it to null, so callers check for null first.
     */
    private Core2 core;
    /**
     * Set by the first startPeldavio call so that later calls return at once.
     */
    private boolean started = false;
    /**
     * Music-stream volume read before the video plays; stays 0 when no video runs, and
     * startPeldavio restores it only when non-zero.
     */
    private int musicVolume = 0;
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer = null;
    private ProgressDialog dialog;
    /**
     * Raw resource id of the clip surfaceCreated plays: the logo clip first, then the opening
     * clip.
     */
    private int video;
    /**
     * Written by saveFrame inside task 1, which finishes before onCreate3 uses it to size the
     * video.
     */
    private int displayWidth;
    /**
     * Filled from the server's pr_url and saved by saveConfig1; stays empty if the reply cannot be
     * parsed.
     */
    private String prUrl = "";

    /**
     * True picks the static splash and UI1MainActivity over StartActivity; onCreate3 forces it
     * false for every app except 1 and 12.
     */
    private boolean classicCheck;
    private boolean tickerCheck;
    private boolean videoCheck;
    private boolean voiceCheck;
    private boolean bgmCheck;
    private boolean seCheck;
    private boolean waveCheck;
    private boolean tapLockCheck;
    private boolean mypageBgCheck;
    private boolean statusTaped = false;
    private boolean configNs;
    private int configLang;
    /**
     * Read once on the main thread in onCreate2, then passed to Core2 and stored by saveId.
     */
    private String userAgent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.log("Splash: onCreate()");
        // Loads the AsyncTask class from the main thread before any task is created.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // 全画面にする
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before any setContentView, and those calls happen only later in onCreate3 or
        // showSplash.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        onCreate2();
    }

    /**
     * Also re-entered from onPostExecute case 4 after dismissing the dialog.
     */
    private void onCreate2() {
        Util.log("Splash: onCreate2()");
        userAgent = getUserAgent();
        // Created before task 1 starts, so onCreate3 can already send the configuration request.
        core = new Core2(this,userAgent);
        // 端末情報を記録
        executeAsync(1);
    }

    /**
     * Runs on the main thread after task 1 has stored the device details and set displayWidth.
     */
    private void onCreate3() {
        Util.log("Splash: onCreate3()");
        int app = getApp();
        SharedPreferences preferences = getSharedPreferences("config",MODE_PRIVATE);
        // 設定のロード
        boolean confExists = preferences.getBoolean("confExists",false);
        classicCheck = preferences.getBoolean("classicCheck",true);
        tickerCheck = preferences.getBoolean("tickerCheck",true);
        videoCheck = preferences.getBoolean("videoCheck",true);
        voiceCheck = preferences.getBoolean("voiceCheck",true);
        bgmCheck = preferences.getBoolean("bgmCheck",true);
        seCheck = preferences.getBoolean("seCheck",true);
        waveCheck = preferences.getBoolean("waveCheck",true);
        tapLockCheck = preferences.getBoolean("tapLockCheck",false);
        mypageBgCheck = preferences.getBoolean("mypageBgCheck",true);
        statusTaped = preferences.getBoolean("statusTaped",false);
        configNs = preferences.getBoolean("configNs",true);
        configLang = preferences.getInt("configLang",0);

        // Only apps 1 and 12 may use the classic screen, whatever the saved value says.
        if (app != 1 && app != 12){
            classicCheck = false;
        }

        // On first launch, the download replaces every later step here. The reply comes back
        // through recvRequest and parseJson, so no video plays on this run.
        if (!confExists){
            // 設定ファイルが無ければダウンロード
            String url = "http://app-server.example/api/start.php?app=" + app;
            Core2 core2 = this.core;
            if (core2 != null) {
                core2.sendRequest(1, url);
            }
            return;
        }

        // 設定の保存
        executeAsync(3);
        // Task 3 saves the settings in parallel with the steps below; onPostExecute has no case 3,
        // so nothing waits for it.
        if (videoCheck == true) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Kept even when nothing is muted; startPeldavio then sets the same volume again.
                musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // With BGM off, the music stream is muted while the video plays; startPeldavio
                // restores the saved volume.
                if (bgmCheck == false && musicVolume != 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
                }
            }

            setContentView(getId("activity_splash_video","layout"));
            changeFont();
            surfaceView = (SurfaceView)getView("surfaceView");
            if (surfaceView != null){
                video = getId("video_logo","raw");
                // Playback starts only in surfaceCreated, once the surface exists.
                surfaceView.getHolder().addCallback(this);
                // Gives the view a 640:960 shape at full width: a width of 720 gives 720 / 640 *
                // 960 = 1080 pixels high.
                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(
                                displayWidth,
                                (int)((double) displayWidth / 640 * 960));
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                surfaceView.setLayoutParams(lp);
            }
        } else {
            if (classicCheck == true) {
                showSplash();
            } else {
                startPeldavio();
            }
        }
    }

    /**
     * A RuntimeException while applying the font is printed and ignored, so the splash still
     * appears.
     */
    private void changeFont(){
        Typeface face= Typeface.createFromAsset(getAssets(), "fonts/logo_type_gothic.otf");
        if (face == null) return;

        try{
            setTypeface("skipText",face);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules message 1 after 1000 ms; recvMessage answers it by calling startPeldavio.
     */
    private void showSplash(){
        setContentView(getId("activity_splash","layout"));
        Core2 core2 = this.core;
        if (core2 != null) {
            core2.sendMessageDelayed(1, 1000);
        }
    }

    // 端末情報
    private void saveFrame(){
        Util.log("Splash: saveFrame()");
        // These defaults are stored when no window manager is available.
        int displayWidth = 720;
        int displayHeight = 1080;
        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            displayWidth = size.x;
            displayHeight = size.y;
        }

        // The circle is 14 percent of the width: 720 * 0.14 = 100.8, truncated to 100.
        int circleSize = (int)(float)(displayWidth * 0.14f);
        SharedPreferences preferences2 =
                getSharedPreferences("frame",MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putInt("displayWidth",displayWidth);
        editor2.putInt("displayHeight",displayHeight);
        editor2.putInt("circleSize",circleSize);
        editor2.apply();

        // The field is set last, and only here, from the measured or default width.
        this.displayWidth = displayWidth;
    }

    /**
     * Returns an empty string if the WebView cannot be created; it is called on the main thread
     * from onCreate2.
     */
    private String getUserAgent() {
        String userAgent = "";
        try {
            WebView webView = new WebView(this);
            userAgent = webView.getSettings().getUserAgentString();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return userAgent;
    }

    /**
     * Runs on the background thread of task 1 because getAdId blocks. It writes the device
     * preferences that other screens read.
     */
    private void saveId() {
        Util.log("Splash: saveId()");
        String emu = getEmu();
        String adId = getAdId();
        String androidId = getAndroidId();
        String serialId = adId;
        // The advertising id is preferred; when it is empty, a non-empty ANDROID_ID is used
        // instead, and the result is stored under both deviceId and serialId.
        if (serialId.isEmpty() && !androidId.isEmpty()) {
            serialId = androidId;
        }
        String version = getVersionName();

        SharedPreferences preferences2 =
                getSharedPreferences("device",MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putString("emu", emu);
        editor2.putString("adId", adId);
        editor2.putString("androidId", androidId);
        editor2.putString("deviceId", serialId);
        editor2.putString("serialId", serialId);
        editor2.putString("version", version);
        editor2.putString("userAgent", userAgent);
        editor2.apply();
    }

    /**
     * Passing a null receiver only returns the last sticky battery broadcast without registering
     * anything. A missing intent leaves both readings at 0.
     */
    private String getEmu() {
        String emu = "0";
        Intent intent = this.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int temperature = 0;
        int voltage = 0;
        if ( intent != null ){
            temperature = intent
                    .getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            voltage = intent
                    .getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        }

        // エミュレータ特有のバッテリー値
        if (temperature == 0
                || voltage == 0
                || (temperature == 250 && voltage == 5000)
                || (temperature == 400 && voltage == 4200)
                || (temperature == 410 && voltage == 4300)
                || (temperature == 420 && voltage == 4400)
                || (temperature == 430 && voltage == 4500)
                || (temperature == 440 && voltage == 4600)
                || (temperature == 26 && voltage == 3)
                || (temperature == 250 && voltage == 4048)
        ) {
            // A zero reading or any listed pair marks the device as an emulator.
            emu = "1";
        }
        // The result reads like query parameters, for example "0&temperature=310&voltage=4100".
        emu += "&temperature=" + temperature;
        emu += "&voltage=" + voltage;
        return emu;
    }

    /**
     * A blocking call, so it runs only from the background task; any of the three caught
     * exceptions leaves the id empty.
     */
    private String getAdId() {
        String adId = "";
        try {
            AdvertisingIdClient.Info adInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            if (adInfo != null) {
                adId = adInfo.getId();
            }
        } catch (IOException
                |GooglePlayServicesNotAvailableException
                |GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return adId;
    }

    private String getAndroidId() {
        String androidId;
        androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Settings may return null; an empty string keeps the isEmpty check in saveId meaningful.
        if (androidId == null) {
            androidId = "";
        }

        return androidId;
    }

    // リスナー
    public void onClickSkipVideo(View view) {
        // Releases the player before leaving, so no clip keeps playing.
        resetMediaPlayer();
        startPeldavio();
    }

    // 自動的にmainに遷移する場合もこちらに飛ぶ
    private void startPeldavio() {
        // The skip button, the end of a clip, a playback error and the timer may each call this,
        // so only the first call acts.
        if ( started ) return; // 二重処理防止
        started = true;

        // ボリューム復活
        if (musicVolume != 0) {
            AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, musicVolume, 0);
        }

        // StartActivity is the default target; the classic setting switches to UI1MainActivity.
        Class mainActivity = StartActivity.class;
        if (classicCheck == true) mainActivity = UI1MainActivity.class;
        Intent intent = new Intent(getApplicationContext(), mainActivity);
        startActivity(intent);
        // Finishing keeps the splash off the back stack.
        finish();
    }

    private void playError() {
        resetMediaPlayer();
        startPeldavio();
    }

    /**
     * Runs only after a first-run download. It writes the full set of settings and sets confExists
     * true so later launches skip the request. The config keys repeat the sound flags.
     */
    private void saveConfig1(){
        Util.log("Splash: saveConfig()");
        SharedPreferences preferences2 =
                getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();

        editor2.putString("prUrl", prUrl);
        editor2.putBoolean("waveCheck", waveCheck);
        editor2.putBoolean("seCheck", seCheck);
        editor2.putBoolean("bgmCheck", bgmCheck);
        editor2.putBoolean("voiceCheck", voiceCheck);
        editor2.putBoolean("videoCheck", videoCheck);
        editor2.putBoolean("tickerCheck", tickerCheck);
        editor2.putBoolean("classicCheck", classicCheck);
        editor2.putBoolean("tapLockCheck", tapLockCheck);
        editor2.putBoolean("mypageBgCheck", mypageBgCheck);
        editor2.putBoolean("statusTaped", statusTaped);
        editor2.putBoolean("confExists", true);
        editor2.putBoolean("deleted", false);
        editor2.putBoolean("configNs",configNs);
        editor2.putInt("configLang",configLang);
        editor2.putBoolean("configBgm", bgmCheck);
        editor2.putBoolean("configSe", seCheck);
        editor2.putBoolean("configVoice", voiceCheck);
        editor2.apply();
    }

    /**
     * Runs on later launches and writes back only the values onCreate3 may have changed, such as
     * classicCheck forced to false.
     */
    private void saveConfig2(){
        Util.log("Splash: saveConfig2()");
        SharedPreferences preferences2 =
                getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("voiceCheck", voiceCheck);
        editor2.putBoolean("classicCheck", classicCheck);
        editor2.putInt("configLang",configLang);
        editor2.putBoolean("configBgm", bgmCheck);
        editor2.putBoolean("configSe", seCheck);
        editor2.putBoolean("configVoice", voiceCheck);
        editor2.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.log("Splash: onDestroy()");

        // Nulling the core makes the null checks in onCreate3 and showSplash skip any later
        // request or timer.
        Core2 core2 = this.core;
        if (core2 != null) {
            core2.remove();
            this.core = null;
        }
        surfaceView = null;
        mediaPlayer = null;
        dialog = null;
        System.runFinalization();
        System.gc();
    }

    // 戻るキー
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るキーが押されなかったことにする
        return keyCode != KeyEvent.KEYCODE_BACK
                && super.onKeyDown(keyCode, event);
    }

    /**
     * An empty or null reply goes straight to case 2 without saving, so confExists stays false and
     * the next launch downloads again.
     */
    private void parseJson(String data){
        Util.log("Splash: parseJson()");
        if (data == null || data.isEmpty()) {
            onPostExecute(2);
            return;
        }
        int app = getApp();
        String ui = "";
        try {
            JSONObject json = new JSONObject(data);
            ui = json.getString("ui");
            prUrl = json.getString("pr_url");
            // The server's ui value decides the classic screen only for apps 1 and 12; "1" turns
            // it on.
            if (app == 1 || app == 12){
                classicCheck = ui.equals("1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 設定の保存
        executeAsync(2);
    }


    // これ以下ビデオ再生

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Called for each new surface, including after the visibility toggle between clips. It
        // reuses or creates the player and starts preparing the current clip.
        try {
            if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
            else mediaPlayer.reset();

            mediaPlayer.setOnPreparedListener(new MediaPlayer
                    .OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try{
                        // Starting can fail on the prepared player; in that case the error path
                        // leaves the splash.
                        mediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        playError();
                    }
                }
            });

            mediaPlayer.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // After the logo clip, it switches to the opening clip and hides then
                            // shows the view. This destroys and recreates the surface, so
                            // surfaceDestroyed releases the player and surfaceCreated plays the
                            // new clip.
                            if (video == getId("video_logo","raw")){
                                video = getId("video_op","raw");
                                if (surfaceView != null) {
                                    surfaceView.setVisibility(View.GONE);
                                    surfaceView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // The opening clip has ended, so the next screen starts.
                                startPeldavio();
                            }
                        }
                    });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false lets the player treat the error as unhandled; the guard in
                    // startPeldavio stops a second start.
                    playError();
                    return false;
                }
            });

            Context context = getApplicationContext();

            // Builds a resource URI from the package name and the numeric raw id held in video.
            mediaPlayer.setDataSource(context,
                Uri.parse("android.resource://" + context.getPackageName()
                    + "/" + video)
            );

            mediaPlayer.setLooping(false);
            mediaPlayer.setDisplay(holder);
            // Preparation runs asynchronously, and playback begins in onPrepared.
            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException
                | IllegalStateException
                | IOException
                | SecurityException
                e) {
            // A failure to set up the clip skips the video and moves on.
            e.printStackTrace();
            playError();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Also runs between the two clips, when the view is hidden.
        resetMediaPlayer();
    }

    /**
     * stop may throw if the player never started, so the exception is caught and release still
     * runs. The field is set to null so surfaceCreated builds a fresh player.
     */
    public void resetMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // 非同期処理
    private void executeAsync(int num) {
        // Uses the thread pool so tasks may run in parallel. A rejected task is only printed, and
        // its onPostExecute stage never runs.
        try {
            new ExecuteAsync(this)
                    .executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            num
                    );
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    private void doInBackground(int num) {
        // Task 1 saves device and display data, task 2 the full downloaded settings, and task 3
        // the subset for later launches.
        switch(num){
            case 1:
                saveId();
                saveFrame();
                break;
            case 3:
                saveConfig2();
                break;
            case 2:
                saveConfig1();
                break;
        }
    }

    private void onPostExecute(int num) {
        // Case 1 continues startup and case 2 ends a first-run download. Apps 1 and 12 show the
        // timed splash; the others leave at once.
        switch(num) {
            case 1:
                onCreate3();
                break;
            case 2:
                int app = getApp();
                if (app == 1 || app == 12) showSplash();
                else startPeldavio();

                break;
            case 4:
                if (dialog != null) dialog.dismiss();
                onCreate2();
                break;
        }
    }

    // コンストラクタ、デストラクタとメインスレッド
    private static class ExecuteAsync
            extends AsyncTask<Object,Object,Object> {
        /**
         * A weak reference, so a pending task does not keep a destroyed activity alive; both steps
         * return early once it is cleared.
         */
        private WeakReference<SplashActivity> reference;

        private ExecuteAsync(SplashActivity context) {
            reference = new WeakReference<>(context);
        }

        @Override
        protected Object doInBackground(Object... params) {
            SplashActivity activity;
            if (reference != null)
                activity = reference.get();
            else return null;

            if (activity == null) return null;
            else {
                // The number is returned so onPostExecute receives the same task number on the
                // main thread.
                int num = (int)params[0];
                activity.doInBackground(num);
                return num;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            SplashActivity activity;
            if (reference != null)
                activity = reference.get();
            else return;

            if (activity == null) return;
            else activity.onPostExecute((int)result);
        }
    }

    // クライアントとメインスレッド
    @Override
    public void recvRequest(int task, String result,
            Bitmap bmp){
        // JSON解析
        if (task == 1) parseJson(result);
    }

    @Override
    public void recvMessage(Message msg){
        // Only message 1, the splash timer, leads to the next screen.
        if (msg.what == 1) {
            //上記のタイマーが実行された場合のみ以下の処理が実行される
            startPeldavio();
        }
    }
}
