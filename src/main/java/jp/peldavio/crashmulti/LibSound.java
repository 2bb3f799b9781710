/*
 * Manages looping background music through MediaPlayer and short effects through SoundPool, each
 * created only when the activity's bgm or se setting is on. The int constants index mSeId, which
 * maps each effect to the sound ID returned by SoundPool.load. Callers pass a constant to
 * playSESmall, playSE or playSELoud, which differ only in volume. Every method other than the
 * constructor checks its player for null, so calls do nothing when that sound type is off or after
 * release.
 */
package jp.peldavio.crashmulti;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * <pre>
 * BGM,SEの管理
 * mBgm(bgm)はnull検査をする。
 * </pre>
 */
class LibSound {
	
	/**
	 * Null when music is disabled or after release.
	 */
	private MediaPlayer mBgm;//bgm
	private SoundPool mSoundPool;//se
	
	static final int BTN=0;
	static final int BTN2=1;
	static final int FLK=2;
	static final int ATK=3;
	static final int DEF=4;
	static final int HEAL=5;
	static final int CHARGE=6;
	static final int SP=7;
	static final int COOP=8;
	static final int ATK2=9;
	static final int SP2=10;
	static final int BOMB=11;
	static final int THUNDER=12;
	static final int DEBUFF=13;
	static final int DEATH=14;
	/**
	 * Every constant must stay below MAX_SE, since each one indexes mSeId directly.
	 */
	static final int ACT_MAX=15;
	static final int WIND=16;
	static final int WIN=17;
	static final int LOSE=18;
	static final int ATK_UP=19;
	static final int SKL=20;
	static final int HIT=21;
	static final int BOUND=22;
	static final int SPD_UP=23;
	static final int LASER=24;
	static final int WARP=25;
	//次のを追加したらSEの数を変える
	
	private static final int MAX_SE=30;
	/**
	 * Filled only in the constructor and only when se is enabled; slots with no constant keep
	 * their default of 0.
	 */
	private int[] mSeId=new int[MAX_SE];
	
	
	LibSound(MainView mainView) {
		MainActivity activity=mainView.activity;
		Context context=activity.getApplicationContext();
		
		if(activity.configBgm){
		//音声ファイルを読み込む（リソースとして登録されている音源ファイル）
		mBgm=MediaPlayer.create(context, activity.getId("bgm_crash", "raw"));
		//ループ再生する
		mBgm.setLooping(true);
		}
		
		//オプション設定で音あり選択時
		if(activity.configSe){
			// Allows up to MAX_SE streams at once. SoundPool.load is asynchronous, so an effect
			// played right after construction may not be ready yet.
			mSoundPool=new SoundPool(MAX_SE, AudioManager.STREAM_MUSIC, 0);
			mSeId[BTN] = mSoundPool.load(context, activity.getId("se08", "raw"), 0);
			mSeId[BTN2] = mSoundPool.load(context, activity.getId("change_target_rb", "raw"), 0);
			mSeId[FLK] = mSoundPool.load(context, activity.getId("se87", "raw"), 0);
			mSeId[ATK] = mSoundPool.load(context, activity.getId("attack_rb", "raw"), 0);
			mSeId[DEF] = mSoundPool.load(context, activity.getId("def_rb", "raw"), 0);
			mSeId[HEAL] = mSoundPool.load(context, activity.getId("se47", "raw"), 0);
			mSeId[CHARGE] = mSoundPool.load(context, activity.getId("charge2_rb", "raw"), 0);
			mSeId[SP] = mSoundPool.load(context, activity.getId("se24", "raw"), 0);
			mSeId[COOP] = mSoundPool.load(context, activity.getId("charge_rb", "raw"), 0);
			mSeId[ATK2] = mSoundPool.load(context, activity.getId("se44", "raw"), 0);
			mSeId[SP2] = mSoundPool.load(context, activity.getId("se48", "raw"), 0);
			mSeId[BOMB] = mSoundPool.load(context, activity.getId("se18", "raw"), 0);
			mSeId[THUNDER] = mSoundPool.load(context, activity.getId("se32", "raw"), 0);
			mSeId[DEBUFF] = mSoundPool.load(context, activity.getId("se25", "raw"), 0);
			mSeId[DEATH] = mSoundPool.load(context, activity.getId("se63", "raw"), 0);
			mSeId[ACT_MAX] = mSoundPool.load(context, activity.getId("decision9", "raw"), 0);
			mSeId[WIND] = mSoundPool.load(context, activity.getId("se02", "raw"), 0);
			mSeId[WIN] = mSoundPool.load(context, activity.getId("jingle13", "raw"), 0);
			mSeId[LOSE] = mSoundPool.load(context, activity.getId("jingle14", "raw"), 0);
			mSeId[ATK_UP] = mSoundPool.load(context, activity.getId("se83", "raw"), 0);
			mSeId[SKL] = mSoundPool.load(context, activity.getId("se58", "raw"), 0);
			mSeId[HIT] = mSoundPool.load(context, activity.getId("se71", "raw"), 0);
			mSeId[BOUND] = mSoundPool.load(context, activity.getId("boyon1", "raw"), 0);
			mSeId[SPD_UP] = mSoundPool.load(context, activity.getId("se103", "raw"), 0);
			mSeId[LASER] = mSoundPool.load(context, activity.getId("se06", "raw"), 0);
			mSeId[WARP] = mSoundPool.load(context, activity.getId("se27", "raw"), 0);
			//次のを追加したらMAX数を変える
		}
	}
	
	
	void setVolumeBGM(float l, float r) {
		if (mBgm != null) {
			mBgm.setVolume(l, r);
		}
	}
	
	
	/**
	 * bgm再生
	 */
	void startBgm() {
		if (mBgm != null) {
			mBgm.start();
		}
	}
	
	
	/**
	 * se再生
	 * @param seId
	 */
	void playSESmall(final int seId) {
		playSE(seId,0.5f,0.5f);
	}
	
	
	void playSE(final int seId) {
		playSE(seId,0.8f,0.8f);
	}
	void playSELoud(final int seId) {
		playSE(seId,1.0f,1.0f);
	}
	
	
	private void playSE(int seId,float a,float b){
		if (mSoundPool != null) {
			// Uses priority 0, no loop and normal rate 1; the left and right volumes come from the
			// wrappers as 0.5, 0.8 or 1.0.
			mSoundPool.play(mSeId[seId], a, b, 0, 0, 1);
		}
	}
	
	
	/**
	 * サウンドリソースの解放
	 */
	void release() throws Exception {
		//BGMオブジェクトの停止＆解放
		if (mBgm != null) {
			// Stops the player only if it is playing, then releases it. Nulling both fields
			// afterwards turns later startBgm and playSE calls into no-ops.
			if (mBgm.isPlaying()) {
				mBgm.stop();
			}
			mBgm.release();
			mBgm = null;
		}
		//サウンドリソースを解放
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}
}
