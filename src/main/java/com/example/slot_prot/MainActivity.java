/*
 * Hosts the slot game screen and owns its audio and language settings. onCreate reads the session
 * id and language from the launching intent, publishes itself through the static instance so other
 * classes can reach strings and sounds, and installs GameScreen as the content view. onResume
 * builds a fresh SoundPool and loads each effect, and onPause releases it, so playSE and stopSE
 * rely on the pool that exists only while the activity is resumed. The looping background music is
 * created once, paused on every pause and restarted on each resume after the first.
 */
package com.example.slot_prot;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;

public class MainActivity extends Activity {
	
	/**
	 * Set in onCreate and never cleared; RateDialog reads the language and localized strings
	 * through it.
	 */
	public static MainActivity instance;
	GameScreen mGameScreen;
	
	/**
	 * 0 selects Japanese and 1 English; used as the index into each localized string array.
	 */
	private int langIndex;
	private MediaPlayer mBGMPlayer;
	private boolean mFirstResume;
	private String mSessionId;
	
	/**
	 * Effect ids accepted by playSE; stopSE acts only on the three looping ones, drum loop, score
	 * up and fever A.
	 */
	public static final int SE_COININ = 1;
	public static final int SE_DRUMLOOP = 2;
	public static final int SE_LEVER = 3;
	public static final int SE_SCORE_UP = 4;
	public static final int SE_COIN_RETURN= 5;
	public static final int SE_FEVER_A= 6;
	public static final int SE_BUTTON_A= 7;
	
	private int mSound_coinIn;
	private int mSound_drumLoop;
	private int mSound_lever;
	private int mSound_score_up;
	private int mSound_coin_return;
	private int mSound_fever_a;
	private int mSound_button_a;
	
	private SoundPool mSoundPool;

	/**
	 * Stream ids returned by SoundPool.play; 0 means no stream is held, which is also what play
	 * returns when it fails.
	 */
	private int mSound_coinIn_stream;
	private int mSound_drumLoop_stream;
	private int mSound_lever_stream;
	private int mSound_score_up_stream;
	private int mSound_drumStop_stream;
	private int mSound_coin_return_stream;
	private int mSound_fever_a_stream;
	private int mSound_button_a_stream;
	
	public String getResourcesString(int arrayId){
		String stringArray[] = getResources().getStringArray(arrayId);
		if(stringArray == null){
			return null;
		}
		// With langIndex 1 the array needs at least two entries, for example index 0 for the
		// Japanese text and index 1 for the English text.
		return stringArray[langIndex];
	}
	public String getLang(){
		if(langIndex == 1){
			return "en";
		}
		return "ja";
	}
	
	public void playSE(int id){
		switch(id){
		case SE_COININ:
			mSound_coinIn_stream = mSoundPool.play(mSound_coinIn, 1.0f, 1.0f, 0, 0, 1.0f);
			break;
		
		case SE_DRUMLOOP:
			// Loop count -1 repeats the sound until stopSE stops the stream; the effects played
			// with loop 0 sound once and are never stopped.
			mSound_drumLoop_stream = mSoundPool.play(mSound_drumLoop, 1.0f, 1.0f, 0, -1, 1.0f);
			break;
			
		case SE_SCORE_UP:
			mSound_score_up_stream = mSoundPool.play(mSound_score_up, 1.0f, 1.0f, 0, -1, 1.0f);
			break;
		case SE_LEVER:
			mSound_lever_stream = mSoundPool.play(mSound_lever, 1.0f, 1.0f, 0, 0, 1.0f);
			break;
			
		case SE_COIN_RETURN:
			mSound_coin_return_stream = mSoundPool.play(mSound_coin_return, 1.0f, 1.0f, 0, 0, 1.0f);
			break;
			
		case SE_FEVER_A:
			mSound_fever_a_stream = mSoundPool.play(mSound_fever_a, 1.0f, 1.0f, 0, -1, 1.0f);
			break;

		case SE_BUTTON_A:
			mSound_button_a_stream = mSoundPool.play(mSound_button_a, 1.0f, 1.0f, 0, 0, 1.0f);
			break;

		}
	}
	
	public void stopSE(int id){
		switch(id){
		case SE_SCORE_UP:
			// Resetting the id to 0 makes a second stopSE call do nothing instead of stopping a
			// stream id that is no longer current.
			if(mSound_score_up_stream != 0){
				mSoundPool.stop(mSound_score_up_stream);
				mSound_score_up_stream = 0;
			}
			break;
			
		case SE_DRUMLOOP:
			if(mSound_drumLoop_stream != 0){
				mSoundPool.stop(mSound_drumLoop_stream);
				mSound_drumLoop_stream = 0;
			}
			break;
			
			
		case SE_FEVER_A:
			if(mSound_fever_a_stream != 0){
				mSoundPool.stop(mSound_fever_a_stream);
				mSound_fever_a_stream = 0;
			}
			break;
			
		}
		
	}
	
	
	public String getSessionID() {
		return mSessionId;
	}
	
	public int getProcessCount(){
		return mGameScreen.getProcessCount();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        langIndex = 0;
        
        Intent intent = getIntent();
        // getStringExtra returns null when the launching intent has no such extra.
        mSessionId = intent.getStringExtra("sessionId");
       
        mGameScreen = new GameScreen(this);
       
        String lang = intent.getStringExtra("lang");
        if("en".equals(lang)){
        	langIndex = 1;
        }
        
        setContentView(mGameScreen);
        
        mBGMPlayer = MediaPlayer.create(this, R.raw.bgm);
        mBGMPlayer.setLooping(true);
        // Keeps the first onResume, which directly follows onCreate, from starting the music;
        // later resumes restart what onPause paused.
        mFirstResume = true;
        

    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	mBGMPlayer.pause();
        // The pool is released on every pause and rebuilt in onResume, so every effect id is
        // reloaded and earlier ids are not reused.
        mSoundPool.release();
        mSoundPool = null;
        mGameScreen.onPause();
    }

    public void startBGM(){
    	if(!mBGMPlayer.isPlaying()){
    		mBGMPlayer.start();
    	}
    }
    
    @Override
    public void onResume(){
    	super.onResume();
        // Allows up to 8 simultaneous streams; loading is asynchronous, so an effect played right
        // after resuming may not sound yet.
        mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        mSound_coinIn = mSoundPool.load(getApplicationContext(), R.raw.coin_in, 0);
        mSound_drumLoop = mSoundPool.load(getApplicationContext(), R.raw.reel, 0);
        mSound_lever = mSoundPool.load(getApplicationContext(), R.raw.lever, 0);
        mSound_score_up = mSoundPool.load(getApplicationContext(), R.raw.score_up, 0);
        mSound_coin_return = mSoundPool.load(getApplicationContext(), R.raw.coin_return, 0);
        mSound_fever_a = mSoundPool.load(getApplicationContext(), R.raw.fever_a, 0);
        mSound_button_a = mSoundPool.load(getApplicationContext(), R.raw.button_a, 0);
        mGameScreen.onResume();
        
        if(mFirstResume == false){
        	startBGM();
        }
        mFirstResume = false;
    }
    
    @Override
    public void onDestroy(){
    	mGameScreen.gameExit();
    	mBGMPlayer.stop();
    	mBGMPlayer.release();
    	mBGMPlayer = null;
    	super.onDestroy();
    }
    
}
