/*
 * Hosts the enemy book screen: it takes the session ID and fcid from the launching intent, reads
 * the BGM and SE switches from the "config" preferences and loads sounds. It then places a
 * MainView inside a horizontal layout that pads wide screens on the left. Pause, destroy and the
 * user-leave hint all go through exitGame, which frees the players, flags the view for release and
 * finishes the activity. The sound methods check the config flag and a non-null player before
 * acting.
 */
package jp.peldavio.enemybook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public class MainActivity extends Activity {
	private static final int MAX_SE = 5;
	/**
	 * Resolves a resource by name at run time, so ("bgm7","raw") gives that raw resource's ID, or
	 * 0 when no such resource exists.
	 */
	public int getId(String id , String defType){
		return getResources().getIdentifier(id, defType, getPackageName());
	}

	private MainView mView;

	private MediaPlayer mBgm = null;
	private SoundPool mSoundPool = null;
	/**
	 * Sound pool IDs are indexed by the SE_ constants, so playSE expects an index from 0 to 4.
	 */
	private int[] mSeId = new int[MAX_SE];

	private boolean mConfigBgm;
	private boolean mConfigSe;
	private Handler mHandler;

	String sessionId;
	String fcid;
	
	private void setTestParam(){
		sessionId = "463464";
		fcid = null;
		mConfigBgm = true;
		mConfigSe = true;
	}

	// SE
	final int SE_BUTTON = 0;
	final int SE_FLICK = 1;
	final int SE_OPEN = 2;
	final int SE_CLOSE = 3;
	final int SE_DMG = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		sessionId  = intent.getStringExtra("sessionId");
		fcid  = intent.getStringExtra("fcid");
		
		// オプション状態取得
		SharedPreferences pref = getSharedPreferences("config",Context.MODE_PRIVATE);
		mConfigBgm = pref.getBoolean("bgmCheck", true);
		mConfigSe = pref.getBoolean("seCheck", true);

		Log.d("テスト","SSID="+(sessionId != null ? "***" : null));
		Log.d("テスト","FCID="+fcid);

		// This runs after the preferences are read because loadSound only creates players for the
		// switches that are enabled.
		loadSound();

		mView = new MainView(this);

		// The Handler is created on the UI thread, so runnables posted from errorEndDialog run
		// there even when it is called from another thread.
		mHandler = new Handler();

		// 幅/高さが 0.64 を超える画面では左に余白を入れる
		LinearLayout lLayout = new LinearLayout(this);
		Display disp = getWindowManager().getDefaultDisplay();
		float dispWidth = disp.getWidth();
		float dispHeight = disp.getHeight();
        float targetW;

        // Worked example: a 1200x1600 screen gives 0.75, so targetW is 1024 and an 88-pixel blank
        // view pads the left. A 1080x1920 screen gives 0.5625, and the view takes the full width.
        if((dispWidth / dispHeight) > 0.64f){
            targetW = 0.64f * dispHeight;
            float padW = (dispWidth - targetW) /2;
            LinearLayout.LayoutParams lLayoutParam =
                    new LinearLayout.LayoutParams((int)padW, (int)(dispHeight));
            lLayout.addView(new View(this), lLayoutParam);
        } else {
            targetW = dispWidth;
        }
		LinearLayout.LayoutParams lLayoutParam =
				new LinearLayout.LayoutParams((int)targetW, (int)dispHeight);
		lLayout.addView(mView, lLayoutParam);

		setContentView(lLayout);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		exitGame();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		exitGame();
	}

	private void loadSound() {
		Context context = getApplicationContext();

		// BGM
		if (mConfigBgm) {
			mBgm = MediaPlayer.create(context, getId("bgm7","raw"));
			mBgm.setLooping(true);
			mBgm.setVolume(0.6f, 0.6f);
		}
		// SE
		if (mConfigSe) {
			mSoundPool = new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
			mSeId[SE_BUTTON] = mSoundPool.load(context, getId("button_tb","raw"), 0);
			mSeId[SE_FLICK] = mSoundPool.load(context, getId("flick_deck","raw"), 0); 
			mSeId[SE_OPEN] = mSoundPool.load(context, getId("put_item","raw"), 0); 
			mSeId[SE_CLOSE] = mSoundPool.load(context, getId("set_item","raw"), 0);   
			mSeId[SE_DMG] = mSoundPool.load(context, getId("se18","raw"), 0);
		}
	}

	public void exitGame() {
		// The fields are nulled after release, so a second call, such as onDestroy after onPause,
		// skips them.
		if (mBgm != null){
			if(mBgm.isPlaying()){
				mBgm.stop();
			}
			mBgm.release();
			mBgm = null;
		}
		if (mSoundPool != null){
			mSoundPool.release();
			mSoundPool = null;
		}
		if(mView != null){
			// The view is not released directly here, only flagged through releaseFlag.
			mView.releaseFlag = true;
		}
		finish();
	}

	// BGMの再生
	public void playBgm() {
		if (mConfigBgm) {
			if(mBgm!=null){
				if(!mBgm.isPlaying()){
					mBgm.start();
				}
			}
		}
	}

	// BGMの音量設定
	public void setBgmVolume(float left , float right) {
		if (mConfigBgm) {
			if(mBgm!=null){
				mBgm.setVolume(left,right);
			}
		}
	}

	// SEの再生
	public void playSE(int id) {
		if (mConfigSe) {
			if(mSoundPool!=null){
				mSoundPool.play(mSeId[id], 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Returning true consumes the back key so it does not close the screen. Other keys
			// return false without calling super.
			return true;
		}
		return false;
	}
	@Override
	public void onUserLeaveHint(){
		exitGame();
	}
	
	public void errorEndDialog() {
		DialogInterface.OnClickListener yesInterFace = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// はいを押したとき
				exitGame();
			}
		};
		
		
	    // The builder is made on the calling thread, but configuring and showing the dialog is
	    // posted to mHandler.
	    final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainActivity.this);
	    mHandler.post(new Runnable() {
	        @Override
	        public void run() {
	            dlgBuilder.setTitle("エラー");
	            dlgBuilder.setMessage("通信状況を確認する。またはログインし直してください。");
				// ダイアログ表示時点ではキャンセルできない
				dlgBuilder.setCancelable(false);

				dlgBuilder.setPositiveButton("OK", yesInterFace);

				// ダイアログ表示
				AlertDialog dialog = dlgBuilder.create();
				// ダイアログ外ではキャンセルできない
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
	        }
	    });
	}
}
