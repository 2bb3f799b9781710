/*
 * Hosts the blackjack game as a full-screen activity whose only view is a MenuScreen, and owns its
 * audio. A looping background track is created once in onCreate, while a SoundPool is rebuilt in
 * every onResume and released in every onPause. The session ID and language from the launching
 * Intent are kept for other screens to read through getters. Other code plays sound through playSE
 * and startBGM, and the Back key is swallowed so it cannot close the screen.
 */
package jp.peldavio.blackjack;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class BlackJackActivity extends Activity{
	MenuScreen mMenuScreen;
	private boolean mFirstResume;
	MediaPlayer  mBGMPlayer;									// BGMプレイヤー
	SoundPool mSoundPool;
	public final int MAX_POSSE_COIN = 20;
	public final int SE_COIN        = 0; 
	public final int SE_BUTTON      = 1; 
	public final int SE_SET_TRUMP   = 2; 
	public final int SE_GET_TRUMP   = 3; 
	public final int SE_SELECT_TRUMP = 4; 
	public final int SE_RESULT      = 5; 
	public final int SE_WIN         = 6; 
	public final int SE_LOSE        = 7; 
	public final int SE_SET_HAND    = 8; 
	private final int MAX_SE_NUM = 20;
	/**
	 * Indexed by the SE_ constants; holds sound IDs returned by SoundPool.load, valid only for the
	 * pool created in the latest onResume.
	 */
	int[]  SEId        = new int[MAX_SE_NUM];							// サウンドプールID
	/**
	 * Separate loads of the same coin sound, one per slot up to MAX_POSSE_COIN, picked by the
	 * caller's position.
	 */
	private int CoinSE[]    = new int[MAX_POSSE_COIN];
	private String mSessionId;
	private String mLang;

	public void playSE( int se ,int sePosition){
		try {
			// Coins use sePosition (expected 0..19) to pick a copy; other effects ignore it.
			// Between onPause and onResume mSoundPool is null, so play throws and the empty catch
			// silently drops the sound, as it also does for an out-of-range index.
			if (se == SE_COIN)
				mSoundPool.play( CoinSE[sePosition ], 1.0f , 1.0f, 0, 0, 1.0f );
			else
				mSoundPool.play( SEId[se ], 1.0f , 1.0f, 0, 0, 1.0f );
				
		}catch (Exception e){}
	}

	public void stopSE( int se ){
	}
	
	public String getSessionID(){
		return mSessionId;
	}
	public String GetLang(){
		return mLang;
	}
	
	/** 最初に呼び出される */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        Intent intent = getIntent();
        // Either extra is null if the launching Intent did not supply it.
        mSessionId = intent.getStringExtra("sessionId");
        mLang = intent.getStringExtra("lang");
        
		// The framework requires window features to be requested before setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // メニュー画面生成
		mMenuScreen = new MenuScreen(this);
        setContentView(mMenuScreen);

        // プレイ中BGM
		mBGMPlayer = MediaPlayer.create( this , R.raw.etc_bgm1 );
		// The player is created only here, so pause followed by start resumes from the same
		// position instead of rewinding.
		mBGMPlayer.setLooping( true );
		mBGMPlayer.setVolume( 1.0f , 1.0f );
        mFirstResume = true;
    }
    	
	@Override
	public void onUserLeaveHint() {
	}

	@Override
	public void onPause(){
		super.onPause();
		if( mBGMPlayer != null ){
			mBGMPlayer.pause();
		}
		if( mSoundPool != null ){
			// The pool and all its loaded IDs are discarded here; onResume loads every effect
			// again.
			mSoundPool.release();
			mSoundPool = null;
		}
	}

	public void startBGM() { 
		if( ( mBGMPlayer != null ) && 
    		( mBGMPlayer.isPlaying() == false ) ){
			// The isPlaying check makes repeated calls harmless while the track is already
			// running.
			mBGMPlayer.start();
		}
	}

	@Override
	public void onResume(){
	    super.onResume();
		// At most MAX_SE_NUM (20) sounds can play at once in this pool.
		mSoundPool = new SoundPool( MAX_SE_NUM,AudioManager.STREAM_MUSIC , 0 );
		// Loading is asynchronous, so a playSE issued right after resume may find the sample not
		// yet ready.
		SEId[SE_COIN         ] = mSoundPool.load( getApplicationContext(), R.raw.coin, 0 );
		for( int i = 0 ; i < MAX_POSSE_COIN ; i++){
		CoinSE[i] = mSoundPool.load( getApplicationContext(), R.raw.coin, 0 );
		}
		SEId[SE_BUTTON       ] = mSoundPool.load( getApplicationContext(), R.raw.button, 0 );
		SEId[SE_SET_TRUMP    ] = mSoundPool.load( getApplicationContext(), R.raw.set_trump, 0 );
		SEId[SE_GET_TRUMP    ] = mSoundPool.load( getApplicationContext(), R.raw.get_trump, 0 );
		SEId[SE_SELECT_TRUMP ] = mSoundPool.load( getApplicationContext(), R.raw.select_card, 0 );
		SEId[SE_RESULT       ] = mSoundPool.load( getApplicationContext(), R.raw.result, 0 );
		SEId[SE_WIN          ] = mSoundPool.load( getApplicationContext(), R.raw.win, 0 );
		SEId[SE_LOSE         ] = mSoundPool.load( getApplicationContext(), R.raw.lose, 0 );
		SEId[SE_SET_HAND     ] = mSoundPool.load( getApplicationContext(), R.raw.set_hand, 0 );
	    
    	mFirstResume = false;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {

				case KeyEvent.KEYCODE_BACK :

			    	// Returning true on Back key-down consumes it, so the default finish-on-Back
			    	// never happens; key-up still reaches the superclass.
			    	return true;
			}
			return super.dispatchKeyEvent(event);
		}

	    return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onDestroy () {
		if( mBGMPlayer != null ){
			// Only the background player needs releasing here, because onPause has already
			// released the SoundPool.
			mBGMPlayer.stop();
			mBGMPlayer.release();
			mBGMPlayer = null;
		}
		
		super.onDestroy();
		System.runFinalization();
		System.gc();
	}
	
}
