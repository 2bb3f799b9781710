/*
 * Plays a looping background track through MediaPlayer and short sound effects through SoundPool,
 * each enabled by a flag in the "config" preferences. loadSound must run before startBgm or
 * playSE. Until then, when a flag is off, or after doRelease, the player or pool is null and those
 * calls do nothing. Effect constants are indexes into seId, which holds the sample ids SoundPool
 * returned while loading.
 */
package jp.peldavio.tacticsbattle;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

class GameSound {
    static final int BTN = 0;
    static final int FLK = 1;
    static final int MOVE = 10;
    static final int ATK = 11;
    static final int SKL = 12;
    static final int DMG = 13;
    static final int HEAL = 14;
    static final int EXPLOSION = 15;
    static final int WARP = 16;
    static final int CANNON = 17;
    static final int FALL = 18;
    static final int DEATH = 19;
    static final int ACT_MAX = 20;
    static final int PUT = 21;
    static final int WIND = 22;
    static final int COOP = 23;
    static final int ATK_UP = 24;
	static final int GAUGE = 30;
	static final int THUNDER = 31;
    static final int ELECT = 32;
	static final int POISON = 33;
	static final int WIN = 2;
	static final int LOSE = 3;

	/**
	 * Size of seId and the most streams the pool plays at once; every effect constant must stay
	 * below it.
	 */
	private static final int MAX_SE = 50;

    private MediaPlayer bgm;
    private SoundPool soundPool;
    /**
     * Slots that loadSound never assigns, such as 4 to 9, stay 0.
     */
    private int[] seId = new int[MAX_SE];

    void startBgm() {
        startBgm(0.7f);
    }

    void startBgm(float bgmVolume) {
        if (bgm != null) {
            bgm.setVolume(bgmVolume, bgmVolume);
            // Calling start again after doRelease does nothing, because release also nulls bgm.
            bgm.start();
        }
    }

    void playSE(int soundId) {
        playSE(soundId, 0.6f);
    }
	void playSE(int soundId, float volume) {
		playSE(soundId, volume, volume);
	}
    private void playSE(int soundId, float left, float right) {
        if (soundPool != null) {
            // Priority 0, loop 0 (play once) and rate 1.0, the normal speed.
            soundPool.play(seId[soundId], left, right, 0, 0, 1.0f);
        }
    }

    void loadSound(MainActivity a) {
        Context c = a.getApplicationContext();
        SharedPreferences preferences = a.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Both flags default to true when the preference has never been saved.
        boolean bgmCheck = preferences.getBoolean("bgmCheck", true);
        boolean seCheck = preferences.getBoolean("seCheck", true);

        // bgmセットアップ
        if (bgmCheck) {
            // Looping is set before the first start, so startBgm only has to apply the volume and
            // call start.
            bgm = MediaPlayer.create(c, a.getId("bgm19", "raw"));
            bgm.setLooping(true);
        }

        // seセットアップ
        if (seCheck) {
            // The pool may run 50 streams on the music stream; SoundPool.load works in the
            // background, so an effect played right after this may not sound yet.
            SoundPool sp = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
            seId = new int[MAX_SE];
            seId[0] = getSeId(sp, a, "se08");
            seId[1] = getSeId(sp, a, "se87");
            seId[2] = getSeId(sp, a, "win_battle");
            seId[3] = getSeId(sp, a, "lose_battle");
            seId[10] = getSeId(sp, a, "se49");
            seId[11] = getSeId(sp, a, "attack_rb");
            seId[12] = getSeId(sp, a, "skill");
            seId[13] = getSeId(sp, a, "pzb_player_damage");
            seId[14] = getSeId(sp, a, "se47");
            seId[15] = getSeId(sp, a, "explosion");
            seId[16] = getSeId(sp, a, "circle");
            seId[17] = getSeId(sp, a, "cannon");
            seId[18] = getSeId(sp, a, "se50");
            seId[19] = getSeId(sp, a, "se63");
            seId[20] = getSeId(sp, a, "decision9");
            seId[21] = getSeId(sp, a, "put_item");
            seId[22] = getSeId(sp, a, "se02");
            seId[23] = getSeId(sp, a, "charge_rb");
            seId[24] = getSeId(sp, a, "se83");
            seId[30] = getSeId(sp, a, "charge2_rb");
            seId[31] = getSeId(sp, a, "se32");
            seId[32] = getSeId(sp, a, "se109");
            seId[33] = getSeId(sp, a, "se25");

            // 設定
            soundPool = sp;
        }
    }

    private int getSeId(SoundPool soundPool, MainActivity a, String name) {
        return soundPool.load(a.getApplicationContext(), a.getId(name, "raw"), 0);
    }

    void doRelease() {
        if (bgm != null) {
            // Stops only a track that is playing, then releases it, and nulls it so later calls
            // are skipped.
            if (bgm.isPlaying()) bgm.stop();
            bgm.release();
            bgm = null;
        }

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
