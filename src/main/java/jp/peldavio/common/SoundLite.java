/*
 * Plays three kinds of app audio: short effects through a SoundPool of up to 30 streams, a looping
 * background track through one MediaPlayer, and a voice clip from a remote address through a
 * second MediaPlayer. Each start method first checks its category flag, so a category that is off
 * makes its start calls return without sound. checkUrl maps a page address to an effect and a
 * background track and passes them to startSe and startBgm. While a voice clip plays, a playing
 * background track drops to 0.3 and returns to 1.0 when the clip ends or is stopped. remove
 * releases all players and clears the context.
 */
package jp.peldavio.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.IOException;

public class SoundLite {

    private Context context;
    /**
     * Prefix for resource URIs: followed by a numeric raw resource id, it is the data source
     * startBgm loads.
     */
    private String path;

    // se, bgm, voice
    private MediaPlayer bgm, voice;
    private SoundPool se;

    private LiteInterface lite;
    /**
     * Maps a raw resource id to the sample id the pool returned for it. The SparseIntArray default
     * of 0 means not loaded yet, which startSe uses to choose between playing at once and loading
     * first.
     */
    private SparseIntArray soundIds;
    // Pool sample id -> volume for effects requested before their sample finished loading.
    private SparseArray<Float> pendingSe = new SparseArray<>();

    /**
     * Only the start methods and stopTypeSe check these flags; stopBgm, stopVoice and setVolumeBgm
     * act whatever they hold.
     */
    private boolean configBgm, configSe, configVoice;
    /**
     * Value handed to lite.executeAsync when a voice clip finishes; 0 means no callback is sent.
     */
    private int callback = 0;

    /**
     * Stream id of the looping effect from startTypeSe, kept so stopTypeSe can stop that stream.
     */
    private int streamId = 0;
    /**
     * resBgmCurt is the track number last chosen, compared by startBgm(int, float) to avoid
     * restarting a running loop; resBgmNext is the number startBgm() loads as raw resource "bgm"
     * plus that number.
     */
    private int resSe = 0, resBgmCurt = 0, resBgmNext = 0;
    private float volSe = 1.0f, volBgm = 1.0f;

    /**
     * Volume for the se11 effect, both when a URL asks for seft=11 and when it is played by
     * default.
     */
    private float defaltVolume = 0.3f;

    /**
     * All three players are created up front. If creation throws, the exception is logged and any
     * field not yet assigned stays null, which the null checks in the other methods allow for.
     */
    public SoundLite(Context context, boolean configBgm, boolean configSe, boolean configVoice){

        this.context = context;
        this.configBgm = configBgm;
        this.configSe = configSe;
        this.configVoice = configVoice;
        this.path = "android.resource://" + this.context.getPackageName() + "/";

        this.soundIds = new SparseIntArray();

        try{
            this.bgm = new MediaPlayer();
            this.voice = new MediaPlayer();
            // Up to 30 simultaneous effect streams on the music stream, with source quality 0.
            this.se = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);
            this.setEventListener(this.bgm);
            this.setEventListener(this.voice);
        }catch(RuntimeException e){
            e.printStackTrace();
        }

    }

    /**
     * Takes effect on the next start call; sound that is already playing is not stopped here.
     */
    public void setConfig(boolean configBgm, boolean configSe, boolean configVoice){
        this.configBgm = configBgm;
        this.configSe = configSe;
        this.configVoice = configVoice;
    }

    public void setCallback(int callback){
        this.callback = callback;
    }

    public void setInterface(LiteInterface lite){
        this.lite = lite;
    }

    /**
     * Works in order: a jingle parameter wins outright, then an effect is chosen, then a
     * background track. Example: "?seft=3&vol=5" plays raw se3 at 0.1 * 5 = 0.5; "seft=3" without
     * vol plays it at 1.0; "seft=11" ignores vol and uses 0.3.
     */
    public void checkUrl(String accessUrl){

        String jingle = Util.getClipString(accessUrl, "jingle=([0-9]+)");
        // A jingle stops the background track, plays raw jingleN at full volume and returns, so
        // neither the effect nor the track logic below runs.
        if(!jingle.isEmpty()){
            // parseInt drops leading zeros, so jingle=007 looks up jingle7; a number too large for
            // int throws NumberFormatException, which is not caught in this method.
            int resJingle = this.getId("jingle" + Integer.parseInt(jingle), "raw");
            this.stopBgm();
            this.startSe(resJingle, 1.0f);
            return;
        }

        String se = Util.getClipString(accessUrl, "seft=([0-9]+)");

        if(!se.isEmpty()) {
            int resSe = this.getId("se" + Integer.parseInt(se), "raw");
            float volume = this.defaltVolume;
            if (!se.equals("11")) {
                String vol = Util.getClipString(accessUrl, "vol=([0-9]+)");
                if (!vol.isEmpty()) {
                    volume = 0.1f * Integer.parseInt(vol);
                } else {
                    volume = 1.0f;
                }
            }
            // getIdentifier returns 0 when no raw resource has that name, so an unknown seft
            // number plays nothing.
            if(resSe != 0){
                this.startSe(resSe, volume);
            }
        }else{
            // Without seft, every address except the mypage API plays se11 at 0.3.
            if(!accessUrl.contains("/api/app3/mypage.php")){
                int resSe = this.getId("se11", "raw");
                this.startSe(resSe, this.defaltVolume);
            }
        }

        String bgm = Util.getClipString(accessUrl, "bgm=([0-9]+)");
        // bgm=0 stops the track; any other number plays raw bgmN at full volume.
        if(!bgm.isEmpty()){
            int b = Integer.parseInt(bgm);
            if(b == 0){
                this.stopBgm();
            }else{
                float volume = 1.0f;
                this.startBgm(b, volume);
            }
        }else{
            int resBgm;
            // The first matching group wins, so order matters: monster_battle.php?page=result gets
            // 1 here while other monster_battle.php pages get 2; newflash/rpg4/game.php gets 2
            // before the game.php group (9) is reached; any address containing "rank" gets 8.
            if(accessUrl.contains("mobile/index.php") ||
                    accessUrl.contains("member/index.php") ||
                    accessUrl.contains("newflash/peldavio4/inn4.php") ||
                    accessUrl.contains("monster_battle.php?page=result") ||
                    accessUrl.contains("result.php") ||
                    accessUrl.contains("zukan")){
                resBgm = 1;
            }else if(accessUrl.contains("monster_battle.php") ||
                    accessUrl.contains("newflash/vs2/battle3.php") ||
                    accessUrl.contains("newflash/vs2/battle.php") ||
                    accessUrl.contains("mail_game_dan.php") ||
                    accessUrl.contains("mail_game_field.php") ||
                    accessUrl.contains("newflash/rpg4/game.php") ||
                    accessUrl.contains("mail_game_custom.php") ||
                    accessUrl.contains("flashcommand=battle")){
                resBgm = 2;
            }else if(accessUrl.contains("mail_game_boss.php")){
                resBgm = 3;
            }else if(accessUrl.contains("mail_game_af3.php") ||
                    accessUrl.contains("newflash/peldavio4/tr.php")){
                resBgm = 4;
            }else if(accessUrl.contains("newflash/field2/") ||
                    accessUrl.contains("field.php") ||
                    accessUrl.contains("sdan4.php") ||
                    accessUrl.contains("page.php?page=index&stage=3&dir=stage3")){
                resBgm = 5;
            }else if(accessUrl.contains("dan.php") ||
                    accessUrl.contains("member/sdan") ||
                    accessUrl.contains("html5/peldavio/game.php?guid=on&menu=no&select=1") ||
                    accessUrl.contains("html5/peldavio/game.php?guid=on&menu=no&select=2") ||
                    accessUrl.contains("html5/peldavio/game.php?guid=on&menu=no&select=1&stage=2") ||
                    accessUrl.contains("game2.php?page=1_before&stage=2") ||
                    accessUrl.contains("game2.php?page=1&stage=2") ||
                    accessUrl.contains("game2.php?page=2_before&stage=2") ||
                    accessUrl.contains("game2.php?page=2&stage=2")){
                resBgm = 6;
            }else if(accessUrl.contains("rank") ||
                    accessUrl.contains("page.php?page=rank") ||
                    accessUrl.contains("mtp_ranking.php") ||
                    accessUrl.contains("meisei_ranking.php")){
                resBgm = 8;
            }else if(accessUrl.contains("game.php") ||
                    accessUrl.contains("page.php?page=index&stage=2&dir=stage2") ||
                    accessUrl.contains("html5/peldavio/map.php?guid=on&stage=1")){
                resBgm = 9;
            }else if(accessUrl.contains("member/battle_new") ||
                    accessUrl.contains("party.php?page=random") ||
                    accessUrl.contains("battle3.php") ||
                    accessUrl.contains("battle4.php") ||
                    accessUrl.contains("member/entry") ||
                    accessUrl.contains("boss_monster.php")){
                resBgm = 10;
            }else if(accessUrl.contains("af_pc.php") ||
                    accessUrl.contains("change.php")){
                resBgm = 11;
            }else if(accessUrl.contains("gacha") ||
                    accessUrl.contains("page.php?page=daily_quiz")){
                resBgm = 12;
            }else if(accessUrl.contains("boot.php")){
                // Keeps the current track number, so startBgm only reloads it when the player is
                // not playing.
                resBgm = this.resBgmCurt;
            }else{
                // Addresses that match no group get track 7.
                resBgm = 7;
            }
            this.startBgm(resBgm, 1.0f);
        }

    }

    /**
     * Players are reset before release; with soundIds and context cleared, a later loadSe does
     * nothing and a later startSe ends in its catch block.
     */
    public void remove(){
        try{
            if(this.se != null){
                this.se.release();
            }
            if(this.bgm != null){
                this.bgm.reset();
                this.bgm.release();
            }
            if(this.voice != null){
                this.voice.reset();
                this.voice.release();
            }
        }catch(RuntimeException e){
            e.printStackTrace();
        }
        this.lite = null;
        this.context = null;
        this.soundIds = null;
    }

    /**
     * Preloads a raw resource so a later startSe or startTypeSe can play it at once. Loading is
     * asynchronous, and loading the same id again replaces its entry with a new sample id.
     */
    public void loadSe(int soundId){
        try{
            if(this.se != null && this.soundIds != null) {
                this.soundIds.put(soundId, this.se.load(this.context, soundId, 1));
            }
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    public void startSe(int soundId, float volume){
        this.startSe(soundId, volume, 1.0f);
    }

    /**
     * A loaded sample plays right away at the given rate. Otherwise a load starts, the volume is
     * kept in pendingSe under the new sample id, and the load listener plays it once at rate 1.0.
     * A second request while the sample is still loading finds its nonzero id and calls play
     * directly instead of queuing again.
     */
    public void startSe(int soundId, float volume, float rate){
        if(!this.configSe) {
            return;
        }
        try{
            int id = this.soundIds.get(soundId, 0);
            if(this.se != null && id != 0) {
                // Priority 0 and loop 0 play the sample once.
                this.se.play(id, volume, volume, 0, 0, rate);
            }else{
                this.resSe = soundId;
                this.volSe = volume;
                if(this.se != null && this.soundIds != null) {
                    // The pool has a single load listener, replaced on each call. It plays the
                    // sample that finished loading once, if it was requested while loading.
                    this.se.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            try {
                                Float vol = pendingSe.get(sampleId);
                                if (vol != null) {
                                    pendingSe.remove(sampleId);
                                    // Status 0 is a successful load; a failed load drops the
                                    // request without playing.
                                    if (soundPool != null && status == 0) {
                                        soundPool.play(sampleId, vol, vol, 0, 0, 1.0f);
                                    }
                                }
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The sample id is only known once load returns, so it is recorded after the
                    // call and keys both maps.
                    int sampleId = this.se.load(this.context, soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                    this.pendingSe.put(sampleId, volume);
                }
            }

        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    /**
     * Loop -1 repeats the sample until stopTypeSe. It plays only samples already loaded through
     * loadSe and starts no load of its own. Each call overwrites streamId, so only the latest
     * looping stream can be stopped.
     */
    public void startTypeSe(int soundId, float volume){
        if(!this.configSe){
            return;
        }
        try{
            if(this.se != null && this.soundIds != null) {
                this.streamId = this.se.play(this.soundIds.get(soundId), volume, volume, 0, -1, 1.0f);
            }
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    public void stopTypeSe(){

        if(!this.configSe) return;

        try{
            if(this.se != null) {
                this.se.stop(this.streamId);
            }
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    // --------------------------------------------------
    // bgm
    // --------------------------------------------------
    public void startBgm(int soundId, float volume){
        // Records the wanted track and volume. A different number stops the current track and
        // loads the new one; the same number reloads only if the player is not playing. Example:
        // with track 1 playing, another call with 1 does nothing, while a call with 2 stops 1 and
        // loads bgm2. resBgmCurt changes only while configBgm is on.
        if(!this.configBgm) {
            return;
        }

        this.resBgmNext = soundId;
        this.volBgm = volume;
        if(this.resBgmCurt != this.resBgmNext){
            this.resBgmCurt = this.resBgmNext;
            this.stopBgm();
            this.startBgm();
        }else{
            // 同じBGMでもまだ再生されていない場合
            if (this.bgm == null || !this.bgm.isPlaying()) {
                this.startBgm();
            }
        }

    }

    /**
     * Resets the player and loads raw bgm plus resBgmNext by URI, looping at volBgm. Playback
     * starts in the prepared listener, so this returns before sound begins. It does not check
     * configBgm.
     */
    public void startBgm(){

        try{
            int id = this.getId("bgm" + this.resBgmNext, "raw");
            if(this.bgm != null) {
                // Resetting first puts the player back to its idle state, where setDataSource is
                // allowed even if a track was loaded before.
                this.bgm.reset();
                Uri uri = Uri.parse(this.path + id);
                this.bgm.setDataSource(this.context, uri);
                this.bgm.setVolume(this.volBgm, this.volBgm);
                this.bgm.setLooping(true);
                this.bgm.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer){
                        try{
                            if(mediaPlayer != null) {
                                mediaPlayer.start();
                            }
                        }catch(RuntimeException e){
                            e.printStackTrace();
                        }
                    }
                });
                this.bgm.prepareAsync();
            }

        }catch(RuntimeException | IOException e){
            e.printStackTrace();
        }
    }

    /**
     * resBgmCurt is left as is, so a later startBgm with the same number sees the player not
     * playing and reloads it.
     */
    public void stopBgm(){

        try{
            // A playing player is paused; a player still preparing is reset too, so it does not
            // start.
            if(this.bgm != null) {
                if(this.bgm.isPlaying()) this.bgm.pause();
                this.bgm.reset();
            }
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    /**
     * Only applies while the track is playing, and volBgm is not changed, so the next startBgm
     * goes back to volBgm.
     */
    public void setVolumeBgm(float volume){

        try{
            if(this.bgm != null && this.bgm.isPlaying()){
                this.bgm.setVolume(volume, volume);
            }
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    // --------------------------------------------------
    // voice
    // --------------------------------------------------
    public boolean startVoice(String voiceUrl){

        // Returns false when voice is off or setup throws; otherwise the result of startvoice,
        // which is true once preparation is requested, before the clip is known to play. The
        // address is voiceUrl appended to a fixed base and passed through ServerSetting.url.
        if(!this.configVoice) {
            return false;
        }

        try{

            if(this.voice != null){

                if(this.voice.isPlaying()){
                    this.stopVoice();
                }

                this.voice.reset();
                this.voice.setDataSource(ServerSetting.url("http://media.example" + voiceUrl));
            }

            return this.startvoice();

        }catch(RuntimeException | IOException e){
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Only acts while the clip is playing, and in that case also sets the background volume back
     * to 1.0.
     */
    public void stopVoice(){

        try{
            if(this.voice != null  && this.voice.isPlaying()) {
                this.voice.pause();
                this.voice.reset();
                this.setVolumeBgm(1.0f);
            }
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    /**
     * Installs prepared and completion listeners on voice and starts asynchronous preparation; the
     * caller must already have reset the player and set its data source, as startVoice does.
     */
    private boolean startvoice(){

        try{
            if(this.voice != null){
                this.voice.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer){
                        try{
                            // bgmがなっているときのみ下げる
                            if(bgm != null  && bgm.isPlaying()) {
                                bgm.setVolume(0.3f, 0.3f);
                            }

                            if(mediaPlayer != null) {
                                mediaPlayer.start();
                            }

                        }catch(RuntimeException e){
                            e.printStackTrace();
                        }
                    }
                });
                // 再生完了イベントリスナ追加
                this.voice.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer){
                        try{
                            if(voice != null) {
                                voice.reset();
                            }

                            if(bgm != null  && bgm.isPlaying()) {
                                bgm.setVolume(1.0f, 1.0f);
                            }

                            // A nonzero callback requires lite to have been set through
                            // setInterface.
                            if(callback != 0){
                                lite.executeAsync(callback, null);
                            }

                        }catch(RuntimeException e){
                            e.printStackTrace();
                        }
                    }
                });
                this.voice.prepareAsync();
            }
            return true;

        }catch(RuntimeException e){
            e.printStackTrace();
            return false;
        }
    }

    // --------------------------------------------------
    // etc
    // --------------------------------------------------
    private int getId(String name, String type){
        // Looks the resource up by name and type in this app's package; the result is 0 when none
        // exists.
        return this.context.getResources().getIdentifier(name, type, this.context.getPackageName());
    }

    /**
     * Registers no-op listeners on a player. For voice, startvoice later replaces the completion
     * listener.
     */
    private void setEventListener(MediaPlayer mediaPlayer){
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mediaPlayer){
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent){
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener(){
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra){
                return false;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
            @Override
            public void onSeekComplete(MediaPlayer mp){
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener(){
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height){
            }
        });
    }
}
