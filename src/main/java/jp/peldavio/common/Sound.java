/*
 * Plays three kinds of audio chosen from a URL or HTML string: looping background music in one
 * MediaPlayer, voice clips and jingles in a second MediaPlayer that lowers the music while it
 * plays, and short effects through a SoundPool. startSound scans the string for query parameters
 * and page paths, picks an effect and a numbered music track, and restarts the music only when the
 * track changes or has stopped. Each *Async method runs the same work on the AsyncTask thread pool
 * through a static task that holds the Sound weakly. An effect is loaded on first request and
 * played from the load callback; later requests replay the cached sample. The three check flags
 * gate music and jingles, voices, and effects.
 */
package jp.peldavio.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.peldavio.nora.R;

public class Sound {
    private Context context;
    private String path;
    private MediaPlayer bgm;
    private MediaPlayer etc;
    /**
     * Pool of up to 100 simultaneous streams. It is recreated lazily in startSe if it is null.
     */
    private SoundPool se;
    public boolean bgmCheck;
    public boolean voiceCheck;
    /**
     * Number of the music track last selected, where 0 means music was stopped on purpose.
     * startSound compares against it to avoid restarting a track that is already playing.
     */
    public int bgmNow = 0;
    public boolean seCheck;
    /**
     * One-shot volume: it is consumed by the next effect that plays and then put back to 1.
     */
    public float seVolume = 1f;
    /**
     * True while a first-time effect load is pending. startSe drops every effect request until the
     * load callback clears it.
     */
    private boolean seLock = false;
    public int navChar;
    /**
     * Sample id of the effect being played. It is shared between startSe and the load callback,
     * which plays whatever id this field holds when loading finishes.
     */
    private Integer soundId;
    /**
     * Cache from raw resource id to SoundPool sample id, so each effect file is loaded only once.
     */
    private HashMap<Integer, Integer> soundIds = new HashMap<>();

    public Sound(Context context, boolean voiceCheck, boolean bgmCheck, boolean seCheck, int navChar){
        bgm = new MediaPlayer();
        etc = new MediaPlayer();
        se = new SoundPool(100, AudioManager.STREAM_MUSIC,0);
        this.context = context;
        this.voiceCheck = voiceCheck;
        this.bgmCheck = bgmCheck;
        this.seCheck = seCheck;
        this.navChar = navChar;
        path = "android.resource://"+this.context.getPackageName()+"/";
        setEventListener(bgm);
        setEventListener(etc);
    }

    /**
     * If the thread pool rejects the task, the request is dropped and only the stack trace is
     * printed. The same holds for the three launchers below.
     */
    public void startSoundAsync(String html){
        try{
            new StartSoundAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, html);
        }catch (RejectedExecutionException e){
            e.printStackTrace();
        }
    }

    public void restartBgmAsync(){
        try{
            new ReStartBgmAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgmNow);
        }catch (RejectedExecutionException e){
            e.printStackTrace();
        }
    }

    public void startVoiceAsync(String html){
        try {
            new StartVoiceAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, html);
        }catch (RejectedExecutionException e){
            e.printStackTrace();
        }
    }

    public void startJingleAsync(String html){
        try {
            new StartJingleAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, html);
        }catch (RejectedExecutionException e){
            e.printStackTrace();
        }
    }

    /**
     * The weak reference stops a queued task from keeping Sound alive. If the instance has already
     * been collected, doInBackground does nothing.
     */
    private static class StartSoundAsync extends AsyncTask<String, Object, Object>{
        private WeakReference<Sound> reference;
        private StartSoundAsync(Sound sound){
            reference = new WeakReference<>(sound);
        }
        @Override
        protected Object doInBackground(String... html) {
            Sound sound = null;
            if(reference != null){
                sound = reference.get();
            }
            if (sound == null) return null;
            sound.startSound(html[0]);
            return null;
        }
    }

    private static class ReStartBgmAsync extends AsyncTask<Integer, Object, Object>{
        private WeakReference<Sound> reference;
        private ReStartBgmAsync(Sound sound){
            reference = new WeakReference<>(sound);
        }
        @Override
        protected Object doInBackground(Integer... params) {
            Sound sound = null;
            if(reference != null){
                sound = reference.get();
            }
            if (sound == null) return null;
            sound.startBgm(params[0]);
            return null;
        }
    }

    private static class StartVoiceAsync extends AsyncTask<String, Object, Object>{
        private WeakReference<Sound> reference;
        private StartVoiceAsync(Sound sound){
            reference = new WeakReference<>(sound);
        }
        @Override
        protected Object doInBackground(String... html) {
            Sound sound = null;
            if(reference != null){
                sound = reference.get();
            }
            if (sound == null) return null;
            sound.startVoice(html[0]);
            return null;
        }
    }

    private static class StartJingleAsync extends AsyncTask<String, Object, Object>{
        private WeakReference<Sound> reference;
        private StartJingleAsync(Sound sound){
            reference = new WeakReference<>(sound);
        }
        @Override
        protected Object doInBackground(String... html) {
            Sound sound = null;
            if(reference != null){
                sound = reference.get();
            }
            if (sound == null) return null;
            sound.startJingle(html[0]);
            return null;
        }
    }

    /**
     * Example: "seft=11&vol=5" plays R.raw.se11 at 0.3, because clip "11" ignores vol;
     * "seft=3&vol=5" plays se3 at getSeVol(5) = 0.5. A number outside 1 to 106 maps to resource 0,
     * which startSe ignores.
     */
    public void startSound(String html){
        if(html.contains("seft=")){
            String clip = Util.getClipString(html, "seft=([0-9]+)");
            int se = clip.equals("") ? 0 : Integer.parseInt(clip);
            se = getSeRes(se);
            float volume = 1;
            if(clip.equals("11")) {
                volume = 0.3f;
            }else if(html.contains("vol=")) {
                clip = Util.getClipString(html, "vol=([0-9]+)");
                volume = clip.equals("") ? 1 : getSeVol(Integer.parseInt(clip));
            }
            startSe(se, volume);
        }else if(!html.contains("&boot=on")){
            startSe(R.raw.se_menu1);
        }
        // Track 7 is the fallback for strings that match none of the page patterns below.
        int nowBgm = 7;
        if(html.contains("bgm=")){
            String clip = Util.getClipString(html, "bgm=([0-9]+)");
            nowBgm = clip.equals("") ? 7 : Integer.parseInt(clip);
            // "bgm=0" stops the music and records 0 without starting anything.
            if(nowBgm == 0){
                bgmNow = nowBgm;
                stopBgm();
                return;
            }
        }else if(html.contains("mobile/index.php") || html.contains("member/index.php")
                ||html.contains("newflash/peldavio4/inn4.php") || html.contains("monster_battle.php?page=result")
                ||html.contains("result.php")||html.contains("zukan")){
            nowBgm = 1;
        }else if(html.contains("monster_battle.php") || html.contains("newflash/vs2/battle3.php")
                ||html.contains("newflash/vs2/battle.php") || html.contains("mail_game_dan.php")
                ||html.contains("mail_game_field.php") || html.contains("newflash/rpg4/game.php")
                ||html.contains("mail_game_custom.php") || html.contains("flashcommand=battle")){
            nowBgm = 2;
        }else if(html.contains("mail_game_boss.php")){
            nowBgm = 3;
        }else if(html.contains("mail_game_af3.php") ||html.contains("newflash/peldavio4/tr.php")){
            nowBgm = 4;
        }else if(html.contains("newflash/field2/") || html.contains("field.php")|| html.contains("sdan4.php")
                ||html.contains("page.php?page=index&stage=3&dir=stage3")){
            nowBgm = 5;
        }else if(html.contains("dan.php") || html.contains("member/sdan")
                ||html.contains("html5/peldavio/game.php?guid=on&menu=no&select=1")
                ||html.contains("html5/peldavio/game.php?guid=on&menu=no&select=2")
                ||html.contains("html5/peldavio/game.php?guid=on&menu=no&select=1&stage=2")
                ||html.contains("game2.php?page=1_before&stage=2") || html.contains("game2.php?page=1&stage=2")
                ||html.contains("game2.php?page=2_before&stage=2") || html.contains("game2.php?page=2&stage=2")){
            nowBgm = 6;
        }else if(html.contains("rank") || html.contains("page.php?page=rank")
                ||html.contains("mtp_ranking.php") || html.contains("meisei_ranking.php")){
            nowBgm = 8;
        }else if(html.contains("game.php") || html.contains("page.php?page=index&stage=2&dir=stage2")
                ||html.contains("html5/peldavio/map.php?guid=on&stage=1"))
        {nowBgm = 9;

        }else if(html.contains("member/battle_new")
                ||html.contains("party.php?page=random") || html.contains("battle3.php")
                ||html.contains("battle4.php") || html.contains("member/entry")
                ||html.contains("boss_monster.php")){
            nowBgm = 10;
        }else if(html.contains("af_pc.php") ||html.contains("change.php")){
            nowBgm = 11;
        }else if(html.contains("gacha") || html.contains("page.php?page=daily_quiz")){
            nowBgm = 12;
        }else if(html.contains("boot.php")){
            nowBgm = bgmNow;
        }
        // A different track is stopped and restarted. The same track is started again only if the
        // player is missing or silent, so a track that is playing is never interrupted.
        if(bgmNow != nowBgm) {
            bgmNow = nowBgm;
            stopBgm();
            startBgm(nowBgm);
        }else if(bgm == null || !bgm.isPlaying()){
            startBgm(nowBgm);
        }
    }

    /**
     * Synchronized like the one-argument overload, so the volume set here belongs to this play and
     * not to a concurrent request.
     */
    public synchronized void startSe(int res, float volume){
        seVolume = volume;
        startSe(res);
    }

    public synchronized void startSe(final int res){
        // Resource 0 is the "no such effect" result of getSeRes.
        if(!seCheck || seLock || res == 0) return;
        if(se == null){
            se = new SoundPool(100, AudioManager.STREAM_MUSIC,0);
        }
        soundId = soundIds.get(res);
        if(soundId == null){
            // The lock and listener cover the asynchronous load. The listener is replaced on every
            // first-time load, and its callback plays the shared soundId, then unlocks and resets
            // the volume.
            seLock = true;
            se.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    synchronized (Sound.this) {
                        if(soundId != null && soundPool != null) {
                            soundPool.play(soundId, seVolume, seVolume, 0, 0, 1);
                            seLock = false;
                            seVolume = 1f;
                        }
                    }
                }
            });
            // Returning here leaves playback to onLoadComplete. Playing straight away would hit a
            // sample that has not finished loading.
            soundId = se.load(context, res, 1);
            soundIds.put(res, soundId);
            return;
        }
        se.play(soundId, seVolume, seVolume, 0, 0, 1);
        seVolume = 1f;
    }

    /**
     * Runnable that can be posted to run later. Setting bgmNow to 0 afterwards means the next
     * startSound that selects any nonzero track sees a change and restarts the music.
     */
    public final Runnable delayStop = new Runnable() {
        public void run() {
            stopBgm();
            bgmNow = 0;
        }
    };

    public void startBgm(){
        startBgm(bgmNow);
    }

    /**
     * Resolves the track number to the raw resource named "bgm" plus the number, for example 5
     * becomes "bgm5". reset() puts the player back to idle so setDataSource is legal whatever its
     * prior state. Playback begins in the prepared callback. Any exception is printed and leaves
     * the music silent.
     */
    public synchronized void startBgm(int id){
        if(!bgmCheck) return;
        try {
            if(bgm == null){bgm = new MediaPlayer();}
            id = getId("bgm"+id, "raw");
            bgm.reset();
            bgm.setDataSource(context, Uri.parse(path + id));
            bgm.setLooping(true);
            bgm.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if(mediaPlayer != null){
                        mediaPlayer.start();
                    }
                }
            });
            bgm.prepareAsync();
        }catch (RuntimeException |IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Also cancels a track that is still preparing.
     */
    public synchronized void stopBgm(){
        if(bgm != null){
            // Pausing is guarded because isPlaying is false while a track is still preparing.
            if(bgm.isPlaying()) bgm.pause();
            bgm.reset();
        }
    }

    /**
     * The volume is applied only while music is playing. Otherwise the call has no effect and
     * nothing is stored.
     */
    public void setVolumeBgm(float vol){
        if(bgm != null && bgm.isPlaying()){
            bgm.setVolume(vol, vol);
        }
    }

    /**
     * Example: "jingle=15" plays R.raw.jingle15. Numbers outside 13 to 24 map to 0. The music is
     * stopped first unless the string contains "bgm_non_stop=on".
     */
    public void startJingle(String html){
        String clip = Util.getClipString(html, "jingle=([0-9]+)");
        if(clip.equals("")) return;
        int id = getJingleRes(Integer.parseInt(clip));
        if(!html.contains("bgm_non_stop=on")) {
            stopBgm();
        }
        startJingle(id);
    }

    /**
     * Jingles share the second player with voices and are gated by bgmCheck. If a clip is already
     * playing, the new jingle is dropped rather than cutting it off.
     */
    public void startJingle(int id){
        if(!bgmCheck) return;
        try {
            if(etc == null) {
                etc = new MediaPlayer();
            }else if (etc.isPlaying()){return;}
            etc.reset();
            etc.setDataSource(context, Uri.parse(path + id));
            startEtc();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void startVoice(String html){
        if(!voiceCheck) return;
        String path;
        // "dirIndex=1" selects a per-character directory built from navChar. Any other string uses
        // a shared directory on the same host.
        if(html.contains("dirIndex=1")){
            path = "http://game.example/voice1/" + navChar + "/";
        }else{
            path = "http://game.example/voice2/";
        }
        // Example: "voice=12" streams "12.m4a" from the chosen directory. A missing number or
        // "voice=0" plays nothing.
        String pattern = "voice=([0-9]{1,})";
        Pattern p1 = Pattern.compile(pattern);
        Matcher m1 = p1.matcher(html);
        if(!m1.find()) {
            return;
        }
        pattern = m1.group(1);
        if(pattern.equals("0")) return;
        pattern+=".m4a";
        try {
            if(etc == null){
                etc = new MediaPlayer();
            }else if (etc.isPlaying()){return;}
            etc.reset();
            etc.setDataSource(path + pattern);
            startEtc();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike startVoice, this method cuts off a playing clip before starting the new one. It
     * returns true once asynchronous preparation has been requested, and false when voices are off
     * or setup throws.
     */
    public boolean startVoice2(String url){
        if(!voiceCheck) return false;
        try {
            if(etc == null){
                etc = new MediaPlayer();
            }else if (etc.isPlaying()){
                stopVoice();
            }
            etc.reset();
            etc.setDataSource(ServerSetting.url("http://game.example" + url));
            startEtc();
            return true;
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }catch (SecurityException e){
            e.printStackTrace();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The music volume is restored here because resetting the player skips the completion callback
     * that would normally undo the ducking.
     */
    public void stopVoice(){
        if(etc != null && etc.isPlaying()){
            etc.pause();
            etc.reset();
            setVolumeBgm(1f);
        }
    }

    /**
     * Callers must already have reset the player and set its data source. The music drops to 0.3
     * when the clip is prepared and returns to full volume when it completes. This completion
     * listener replaces the no-op one installed by setEventListener.
     */
    private void startEtc(){
        etc.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if(bgm != null && bgm.isPlaying()){
                    bgm.setVolume(0.3f, 0.3f);
                }
                if(mediaPlayer != null){
                    mediaPlayer.start();
                }
            }
        });
        etc.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                etc.reset();
                if(bgm != null && bgm.isPlaying()){
                    bgm.setVolume(1f, 1f);
                }
            }
        });
        try {
            etc.prepareAsync();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * getIdentifier returns 0 when no resource has that name and type, so an unknown track number
     * reaches setDataSource as id 0.
     */
    private int getId(String res, String type) {
        int id = context.getResources().getIdentifier(res, type, context.getPackageName());
        return id;
    }

    /**
     * Installs do-nothing listeners on a player. onInfo returns false, which reports the event as
     * not handled.
     */
    private void setEventListener(MediaPlayer media){
        media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {

            }
        });

        media.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override public void onBufferingUpdate(MediaPlayer mp, int percent) {

            }
        });

        media.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        media.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override public void onSeekComplete(MediaPlayer mp) {

            }
        });

        media.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

            }
        });
    }

    /**
     * Maps 1 to 9 to tenths, so vol=4 gives 0.4. Zero, negatives and 10 or more all give full
     * volume.
     */
    public static float getSeVol(int num){
        switch (num){
            case 1: return 0.1f;
            case 2: return 0.2f;
            case 3: return 0.3f;
            case 4: return 0.4f;
            case 5: return 0.5f;
            case 6: return 0.6f;
            case 7: return 0.7f;
            case 8: return 0.8f;
            case 9: return 0.9f;
            default: return 1f;
        }
    }
    /**
     * Only 13 to 24 have jingles. Every other number returns 0.
     */
    public static int getJingleRes(int num){
        switch (num){
            case 13: return R.raw.jingle13;
            case 14: return R.raw.jingle14;
            case 15: return R.raw.jingle15;
            case 16: return R.raw.jingle16;
            case 17: return R.raw.jingle17;
            case 18: return R.raw.jingle18;
            case 19: return R.raw.jingle19;
            case 20: return R.raw.jingle20;
            case 21: return R.raw.jingle21;
            case 22: return R.raw.jingle22;
            case 23: return R.raw.jingle23;
            case 24: return R.raw.jingle24;
            default: return 0;
        }
    }

    /**
     * Maps 1 to 106 straight to the effect of the same number. Anything else returns 0, which
     * startSe treats as nothing to play.
     */
    public static int getSeRes(int num){
        switch (num){
            case 1: return R.raw.se1;
            case 2: return R.raw.se2;
            case 3: return R.raw.se3;
            case 4: return R.raw.se4;
            case 5: return R.raw.se5;
            case 6: return R.raw.se6;
            case 7: return R.raw.se7;
            case 8: return R.raw.se8;
            case 9: return R.raw.se9;
            case 10: return R.raw.se10;
            case 11: return R.raw.se11;
            case 12: return R.raw.se12;
            case 13: return R.raw.se13;
            case 14: return R.raw.se14;
            case 15: return R.raw.se15;
            case 16: return R.raw.se16;
            case 17: return R.raw.se17;
            case 18: return R.raw.se18;
            case 19: return R.raw.se19;
            case 20: return R.raw.se20;
            case 21: return R.raw.se21;
            case 22: return R.raw.se22;
            case 23: return R.raw.se23;
            case 24: return R.raw.se24;
            case 25: return R.raw.se25;
            case 26: return R.raw.se26;
            case 27: return R.raw.se27;
            case 28: return R.raw.se28;
            case 29: return R.raw.se29;
            case 30: return R.raw.se30;
            case 31: return R.raw.se31;
            case 32: return R.raw.se32;
            case 33: return R.raw.se33;
            case 34: return R.raw.se34;
            case 35: return R.raw.se35;
            case 36: return R.raw.se36;
            case 37: return R.raw.se37;
            case 38: return R.raw.se38;
            case 39: return R.raw.se39;
            case 40: return R.raw.se40;
            case 41: return R.raw.se41;
            case 42: return R.raw.se42;
            case 43: return R.raw.se43;
            case 44: return R.raw.se44;
            case 45: return R.raw.se45;
            case 46: return R.raw.se46;
            case 47: return R.raw.se47;
            case 48: return R.raw.se48;
            case 49: return R.raw.se49;
            case 50: return R.raw.se50;
            case 51: return R.raw.se51;
            case 52: return R.raw.se52;
            case 53: return R.raw.se53;
            case 54: return R.raw.se54;
            case 55: return R.raw.se55;
            case 56: return R.raw.se56;
            case 57: return R.raw.se57;
            case 58: return R.raw.se58;
            case 59: return R.raw.se59;
            case 60: return R.raw.se60;
            case 61: return R.raw.se61;
            case 62: return R.raw.se62;
            case 63: return R.raw.se63;
            case 64: return R.raw.se64;
            case 65: return R.raw.se65;
            case 66: return R.raw.se66;
            case 67: return R.raw.se67;
            case 68: return R.raw.se68;
            case 69: return R.raw.se69;
            case 70: return R.raw.se70;
            case 71: return R.raw.se71;
            case 72: return R.raw.se72;
            case 73: return R.raw.se73;
            case 74: return R.raw.se74;
            case 75: return R.raw.se75;
            case 76: return R.raw.se76;
            case 77: return R.raw.se77;
            case 78: return R.raw.se78;
            case 79: return R.raw.se79;
            case 80: return R.raw.se80;
            case 81: return R.raw.se81;
            case 82: return R.raw.se82;
            case 83: return R.raw.se83;
            case 84: return R.raw.se84;
            case 85: return R.raw.se85;
            case 86: return R.raw.se86;
            case 87: return R.raw.se87;
            case 88: return R.raw.se88;
            case 89: return R.raw.se89;
            case 90: return R.raw.se90;
            case 91: return R.raw.se91;
            case 92: return R.raw.se92;
            case 93: return R.raw.se93;
            case 94: return R.raw.se94;
            case 95: return R.raw.se95;
            case 96: return R.raw.se96;
            case 97: return R.raw.se97;
            case 98: return R.raw.se98;
            case 99: return R.raw.se99;
            case 100: return R.raw.se100;
            case 101: return R.raw.se101;
            case 102: return R.raw.se102;
            case 103: return R.raw.se103;
            case 104: return R.raw.se104;
            case 105: return R.raw.se105;
            case 106: return R.raw.se106;
            default: return 0;
        }
    }
}
