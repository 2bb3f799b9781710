/*
 * Hosts the game's full-screen view together with looping background music and sound effects.
 * onCreate reads sessionId and lang from the launching Intent, installs a GameScreen and prepares
 * the looping music player. onResume builds a new SoundPool and loads every effect, and onPause
 * releases it, so playSE can only sound between those two calls. Music starts in onResume only
 * after the first resume, the back key is swallowed, and onDestroy ends the game and frees the
 * player.
 */
package com.example.pokergame;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class PokerActivity extends Activity {

	private SoundPool mSoundPool;
	private MediaPlayer mBGMPlayer;

	private boolean mFirstResume;

	GameScreen mGameScreen;

	/**
	 * Sizes both sample-ID arrays and is the SoundPool stream limit, so up to 20 effects can play
	 * at once.
	 */
	private final int MAX_SE_NUM = 20;
	private final int MAX_BGM_NUM = 5;

	/**
	 * Indexed by the SE_* constants, of which only slots 0 to 8 are filled.
	 */
	private int[] SEId = new int[MAX_SE_NUM];
	/**
	 * Holds 20 separate loads of the same coin sound, one per coin position.
	 */
	private int[] CoinSE = new int[MAX_SE_NUM];

	public static final int SE_COIN = 0;
	public static final int SE_BUTTON = 1;
	public static final int SE_SET_TRUMP = 2;
	public static final int SE_GET_TRUMP = 3;
	public static final int SE_SELECT_TRUMP = 4;
	public static final int SE_RESULT = 5;
	public static final int SE_WIN = 6;
	public static final int SE_LOSE = 7;
	public static final int SE_SET_HAND = 8;

	public static final int MAX_POSSE_COIN = 20;

	private String mSessionId;
	String lang;

	/**
	 * SE_COIN plays CoinSE[CoinPoss], and every other number plays SEId[no] and ignores CoinPoss;
	 * for example playSE(SE_WIN, 0) plays SEId[6]. Exceptions are swallowed, so a call made while
	 * mSoundPool is null after onPause does nothing.
	 */
	public void playSE(int no, int CoinPoss) {
		try {
			if (no == SE_COIN) {
				// Plays at full volume on both channels, priority 0, with no loop and normal rate.
				mSoundPool.play(CoinSE[CoinPoss], 1.0f, 1.0f, 0, 0, 1);
				return;
			}
			mSoundPool.play(SEId[no], 1.0f, 1.0f, 0, 0, 1);
		} catch (Exception e) {
		}
	}

	public void stopSE(int no) {
	}

	public void startBGM() {
		if (!mBGMPlayer.isPlaying()) {
			mBGMPlayer.start();
		}
	}

	public String getSessionID() {
		return mSessionId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		mSessionId = intent.getStringExtra("sessionId");
		lang = intent.getStringExtra("lang");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mGameScreen = new GameScreen(this);
		setContentView(mGameScreen);

		// Bgmセットして

		mBGMPlayer = MediaPlayer.create(this, R.raw.etc_bgm1);
		mBGMPlayer.setLooping(true);

		mFirstResume = true;

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing keeps the playback position, so startBGM in a later onResume continues from
		// there.
		mBGMPlayer.pause();

		mSoundPool.release();
		// Nulled after release so that nothing plays on a freed pool until onResume builds a new
		// one.
		mSoundPool = null;

		// ゲームのonPauseメソッドを実行。
		mGameScreen.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

		// A new pool is needed on every resume because onPause released the previous one.
		mSoundPool = new SoundPool(MAX_SE_NUM, AudioManager.STREAM_MUSIC, 0);

		// 効果音をロード

		SEId[SE_COIN] = mSoundPool.load(getApplicationContext(), R.raw.coin, 0);

		for (int i = 0; i < MAX_SE_NUM; i++) {

			CoinSE[i] = mSoundPool.load(getApplicationContext(), R.raw.coin, 0);

		}
		SEId[SE_BUTTON] = mSoundPool.load(getApplicationContext(), R.raw.button, 0);
		SEId[SE_SET_TRUMP] = mSoundPool.load(getApplicationContext(), R.raw.set_trump, 0);
		SEId[SE_GET_TRUMP] = mSoundPool.load(getApplicationContext(), R.raw.get_trump, 0);
		SEId[SE_SELECT_TRUMP] = mSoundPool.load(getApplicationContext(), R.raw.select_card,
				0);
		SEId[SE_RESULT] = mSoundPool.load(getApplicationContext(), R.raw.result, 0);
		SEId[SE_WIN] = mSoundPool.load(getApplicationContext(), R.raw.win, 0);
		SEId[SE_LOSE] = mSoundPool.load(getApplicationContext(), R.raw.lose, 0);
		SEId[SE_SET_HAND] = mSoundPool.load(getApplicationContext(), R.raw.set_hand, 0);
		// ゲームのonResumeメソッドを実行。
		mGameScreen.onResume();

		// The first resume right after onCreate does not start the music; only later resumes
		// restart it.
		if (!mFirstResume) {
			startBGM();
		}
		mFirstResume = false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 戻るキーを無効にする
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back press so it never reaches the default handling that
			// would finish the activity.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onDestroy() {
		// The game is ended before the music player is stopped and released.
		mGameScreen.gameExit();
		mBGMPlayer.stop();
		mBGMPlayer.release();
		mBGMPlayer = null;
		super.onDestroy();
	}

}
