/*
 * Plays a looping video on a surface, choosing the raw resource from the video parameter of the
 * url extra, while a label blinks every second. If BGM is off in config, the music stream is muted
 * during the video, and the saved volume is written back on close and on destroy. The MediaPlayer
 * follows the surface: surfaceCreated builds and prepares it and surfaceDestroyed releases it.
 * onClickClose is also reached on a playback error; it stops everything and sends the decoded
 * next_url to the main activity as loadUrl.
 */
package jp.peldavio.nora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

public class SceneVideoActivity extends BaseActivity implements SurfaceHolder.Callback{

	private SurfaceView surfaceView = null;

	private SoundLite sound = null;
	private TimerHandler timerHandler = null;

	private AudioManager audioManager = null;
	/**
	 * Music stream volume when the screen opened; a value of 0 means nothing is restored later.
	 */
	private int musicVolume = 0;

	/**
	 * Raw resource id of the video to play.
	 */
	private int video = 0;
	private String nextUrl = "";
	private boolean visible = false;

	private MediaPlayer mediaPlayer = null;

	private AlphaAnimation alphaIn = null;
	private AlphaAnimation alphaOut = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("SceneVideo: onCreate()");

		timerHandler = new TimerHandler(this);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");

		SharedPreferences pref = getSharedPreferences("frame", 0);
		int displayWidth = pref.getInt("displayWidth", 0);

		setContentView(getId("activity_scene_video", "layout"));

		// フォント変更
		changeFont();

		// 次のURL
		nextUrl = Util.getClipString(url, "next_url=([^&]+)");

		// 動画
		String videoStr = Util.getClipString(url, "video=([^&]+)");
		// An empty video parameter falls back to video_scene1; e.g. video=3 gives video_scene3.
		video = getId("video_scene" + (videoStr.equals("") ? "1" : videoStr), "raw");
		URLCodec codec = new URLCodec();
		try {
			// The clipped value is still URL-encoded; on a decode error nextUrl keeps the encoded
			// text.
			nextUrl = codec.decode(nextUrl, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}

		// Settings
		SharedPreferences preferences = getSharedPreferences("config", 0);
		boolean bgmFlag = preferences.getBoolean("configBgm", true);

		// Sound
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioManager != null) {
			musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Mutes only when BGM is off and the volume is not already 0, so the restore below has
			// a value to return to.
			if (!bgmFlag && musicVolume != 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}
		}

		// Sound
		sound = getSound();
		sound.loadSe(getId("se11", "raw"));

		// Video
		surfaceView = (SurfaceView) getView("surfaceView");
		if (surfaceView != null) {
			SurfaceHolder holder = surfaceView.getHolder();
			holder.addCallback(this);

			// サイズ調整 (640x960 の場合)
			RelativeLayout.LayoutParams params =
					new RelativeLayout.LayoutParams(
							displayWidth, (int) (displayWidth / 640.0 * 960.0));
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			surfaceView.setLayoutParams(params);
		}

		alphaIn = new AlphaAnimation(0, 1);
		alphaOut = new AlphaAnimation(1, 0);
		alphaIn.setDuration(1000);
		alphaOut.setDuration(1000);

		if (timerHandler != null) {
			timerHandler.sendEmptyMessage(0);
		}
	}

	private void changeFont() {
		// フォント変更
		Typeface typeface =
				Typeface.createFromAsset(getAssets(), "fonts/logo_type_gothic.otf");
		if (typeface == null) {
			return;
		}

		try {
			setTypeface("textViewBlink", typeface);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the music volume, stops the blink loop and the player, then passes nextUrl to the
	 * main activity; finish runs even when getMainClass returns null.
	 */
	public void onClickClose(View v) {
		// Settings
		if (musicVolume != 0 && audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
		}

		if (sound != null) {
			sound.startSe(R.raw.se11, 0.3f);
		}

		if (timerHandler != null) {
			timerHandler.removeMessages(0);
		}

		resetMediaPlayer();

		Intent intent = getMainClass();
		if(intent != null){
			intent.setAction("loadUrl");
			intent.putExtra("loadUrl", nextUrl);
			startActivity(intent);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("SceneVideo: onDestroy()");

		if (timerHandler != null) {
			timerHandler = null;
		}

		if (sound != null) {
			sound.remove();
			sound = null;
		}
		surfaceView = null;
		// Restoring here as well means leaving without onClickClose does not keep the stream
		// muted.
		if (musicVolume != 0 && audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
		}
		audioManager = null;

		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.log("SceneVideo: onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.log("SceneVideo: onResume()");
	}

	/**
	 * Alternates fading out and fading in the blinking label, one 1000 ms fade per tick.
	 */
	private void timerProcess(){
		if (visible) {
			visible = false;
			startAnimation("textViewBlink", alphaOut);
		} else {
			visible = true;
			startAnimation("textViewBlink", alphaIn);
		}
	}

	/**
	 * The weak reference lets the activity be collected while messages are pending; once it is
	 * gone handleMessage stops reposting.
	 */
	private static class TimerHandler extends Handler {
		private WeakReference<SceneVideoActivity> mRef;

		private TimerHandler(SceneVideoActivity r) {
			mRef = new WeakReference<SceneVideoActivity>(r);
		}

		@Override
		public void handleMessage(Message msg) {
			final SceneVideoActivity activity = mRef != null ? mRef.get() : null;
			if (activity == null) {
				return;
			}

			activity.timerProcess();

			Message message = new Message();
			sendMessageDelayed(message, 1000);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			} else {
				mediaPlayer.reset();
			}
			
			Context context = getApplicationContext();
			mediaPlayer.setDataSource(context,
									  Uri.parse("android.resource://"
												+ context.getPackageName() + "/" + video));
			mediaPlayer.setLooping(true);
			mediaPlayer.setDisplay(holder);
			mediaPlayer.prepareAsync();

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						mediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// A playback error closes the screen as if the user had tapped close.
					onClickClose(null);
					return false;
				}
			});
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing here means surfaceCreated builds a new player when the surface comes back.
		resetMediaPlayer();
	}
	
	/**
	 * Stops and releases the player and clears the field, so a second call, e.g. surfaceDestroyed
	 * after onClickClose, does nothing.
	 */
	public void resetMediaPlayer(){
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
