/*
 * Loads background music and sound effects once at construction, according to the activity's
 * configBgm and configSe flags, and plays them on request. The int constants below are indexes
 * into mSeId and match the order of the load calls in the constructor. Every playback method
 * checks its player for null, so a disabled setting or an earlier release turns those calls into
 * no-ops.
 */
package jp.peldavio.realtimemulti;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * SE再生ライブラリ
 */
class LibSound {
    // SE定義値
    static final int BTN = 0;
    static final int BTN2 = 1;
    static final int FLK = 2;
    static final int ATK = 3;
    static final int DEF = 4;
    static final int HEAL = 5;
    static final int CHARGE = 6;
    static final int SP = 7;
    static final int COOP = 8;
    static final int ATK2 = 9;
    static final int SP2 = 10;
    static final int BOMB = 11;
    static final int THUNDER = 12;
    static final int DEBUFF = 13;
    static final int DEATH = 14;
    static final int ACT_MAX = 15;
    static final int WIND = 16;
    static final int WIN = 17;
    static final int LOSE = 18;
    static final int ATK_UP = 19;

    private MediaPlayer mBgm;
    private SoundPool mSoundPool;
    /**
     * MAX_SE sets both the pool's limit on simultaneous streams and the array length. Only slots 0
     * to 19 are loaded; the rest stay 0.
     */
    private static final int MAX_SE = 30;
    private int[] mSeId = new int[MAX_SE];

    LibSound(final MainView view) {
        MainActivity a = view.activity;
        Context c = a.getApplicationContext();
        //BGM
        if (a.configBgm) {
            // Looping keeps the music playing until release stops it.
            mBgm = MediaPlayer.create(c, a.getId("bgm_rb", "raw"));
            mBgm.setLooping(true);
        }
        //SE
        if (a.configSe) {
            // SoundPool.load returns an id at once but loads in the background, so a sound played
            // before its loading finishes may not be heard.
            mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
            // Each slot must line up with the constant of the same value; for example, slot 3
            // holds the sound played for ATK.
            mSeId[0] = mSoundPool.load(c, a.getId("se08", "raw"), 0); //選択
            mSeId[1] = mSoundPool.load(c, a.getId("change_target_rb", "raw"), 0); //決定
            mSeId[2] = mSoundPool.load(c, a.getId("se87", "raw"), 0); //キャンセル
            mSeId[3] = mSoundPool.load(c, a.getId("attack_rb", "raw"), 0); //普通攻撃
            mSeId[4] = mSoundPool.load(c, a.getId("def_rb", "raw"), 0); //防御
            mSeId[5] = mSoundPool.load(c, a.getId("se47", "raw"), 0); //回復
            mSeId[6] = mSoundPool.load(c, a.getId("charge2_rb", "raw"), 0); //充電（スロット）
            mSeId[7] = mSoundPool.load(c, a.getId("se24", "raw"), 0); //スペシャル（金）
            mSeId[8] = mSoundPool.load(c, a.getId("charge_rb", "raw"), 0); //協力時充電（スロット開始）
            mSeId[9] = mSoundPool.load(c, a.getId("se44", "raw"), 0); //協力技（銀・ダメ）
            mSeId[10] = mSoundPool.load(c, a.getId("se48", "raw"), 0); //協力技（銀・回復）
            mSeId[11] = mSoundPool.load(c, a.getId("se18", "raw"), 0); //爆発
            mSeId[12] = mSoundPool.load(c, a.getId("se32", "raw"), 0); //感電
            mSeId[13] = mSoundPool.load(c, a.getId("se25", "raw"), 0); //弱体
            mSeId[14] = mSoundPool.load(c, a.getId("se63", "raw"), 0); //死亡
            mSeId[15] = mSoundPool.load(c, a.getId("decision9", "raw"), 0); //戦闘開始SE
            mSeId[16] = mSoundPool.load(c, a.getId("se02", "raw"), 0); //風
            mSeId[17] = mSoundPool.load(c, a.getId("jingle13", "raw"), 0); //勝利SE
            mSeId[18] = mSoundPool.load(c, a.getId("jingle14", "raw"), 0); //敗北SE
            mSeId[19] = mSoundPool.load(c, a.getId("se83", "raw"), 0); //攻撃アップ
        }
    }

    void setVolumeBGM(float left, float right) {
        if (mBgm != null) {
            mBgm.setVolume(left, right);
        }
    }

    void startBgm() {
        if (mBgm != null) {
            mBgm.start();
        }
    }

    void playSE(final int n) {
        // Normal effects play at 0.8 on both channels, while playBigSE uses full volume 1.
        playSE(n, 0.8f, 0.8f);
    }

    void playBigSE(final int n) {
        playSE(n, 1f, 1f);
    }

    private void playSE(final int n, float left, float right) {
        if (mSoundPool != null) {
            // The remaining arguments are priority 0, loop 0 (play once) and rate 1 (normal
            // speed). n is used directly as the array index.
            mSoundPool.play(mSeId[n], left, right, 0, 0, 1f);
        }
    }

    void release() throws Exception {
        if (mBgm != null) {
            // Stops only while playing, then releases and nulls each player. Later play calls then
            // skip it, and release can run again without effect.
            if (mBgm.isPlaying()) {
                mBgm.stop();
            }
            mBgm.release();
            mBgm = null;
        }
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

}
