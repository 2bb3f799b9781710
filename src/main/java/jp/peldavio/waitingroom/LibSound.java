/*
 * Wraps Android audio for the game: a looping MediaPlayer for background music and a SoundPool
 * holding three short effects, each built only when the matching sound flag on MainActivity is on.
 * Callers pass the index constants to playSE or playBigSE. Every method checks for null, so
 * disabled or released audio turns each call into a no-op. release() stops and frees both players
 * and nulls them.
 */
package jp.peldavio.waitingroom;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

class LibSound {

	private static final int MAX_SE = 30;

	static final int BTN = 0;
	static final int FLK = 1;
	static final int ACT_MAX = 2;

	/**
	 * Maps the index constants to the sample IDs returned by SoundPool.load; slots that are never
	 * loaded stay 0.
	 */
	private int[] mSeId = new int[MAX_SE];

	// 音プレーヤー
	private MediaPlayer mBgm;
	/** サウンドプール */
	private SoundPool mSoundPool;

	/**
	 * コンストラクタ
	 * @param view メインビュー
	 */
	LibSound(final MainView view) {
		MainActivity act = view.activity;
		Context context = act.getApplicationContext();

		if (act.configBgm) {
			// BGM
			mBgm = MediaPlayer.create(context, act.getId("bgm7", "raw"));
			mBgm.setLooping(true);
		}
		//キャラSE
		if (act.configSe) {
			/** サウンドプール */
			SoundPool sp = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
			mSoundPool = sp;
			mSeId[BTN] = sp.load(context, act.getId("se08", "raw"), 0);
			mSeId[FLK] = sp.load(context, act.getId("se87", "raw"), 0);
			mSeId[ACT_MAX] = sp.load(context, act.getId("decision9", "raw"), 0);
		}
	}

	/**
	 * BGMを制御する
	 * @param left 左側の音量 （0.0-1.0)
	 * @param right 右側の音量( 0.0-1.0)
	 */
	void setVolumeBGM(float left, float right) {
		if (mBgm != null) {
			mBgm.setVolume(left, right);
		}
	}

	/**
	 * BGMを始める
	 */
	void startBgm() {
		if (mBgm != null) {
			// Rewinds first so each start plays from the beginning instead of resuming where
			// pauseBgm stopped.
			mBgm.seekTo(0);
			mBgm.start();
		}
	}

	/**
	 * BGMを止める
	 */
	void pauseBgm() {
		if (mBgm != null && mBgm.isPlaying()) {
			mBgm.pause();
		}
	}

	/**
	 * SEを再生する<br>
	 * 左右とも0.8の音量
	 * @param soundId 再生するSEID
	 */
	void playSE(int soundId) {
		playSE(soundId, 0.8f, 0.8f);
	}

	/**
	 * SEを再生する<br>
	 * 左右とも1.0の音量
	 * @param soundId 再生するSEID
	 */
	void playBigSE(int soundId) {
		playSE(soundId, 1.0f, 1.0f);
	}

	/**
	 * SEを再生する
	 * @param soundId 再生するSEID
	 * @param left 左側の音量 （0.0-1.0)
	 * @param right 右側の音量( 0.0-1.0)
	 */
	private void playSE(int soundId, float left, float right) {
		if (mSoundPool != null) {
			// Priority 0, loop 0 (play once), rate 1 (normal speed).
			mSoundPool.play(mSeId[soundId], left, right, 0, 0, 1);
		}
	}

	/**
	 * リソースを開放する
	 */
	void release() throws Exception {
		if (mBgm != null) {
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
