/*
 * Runs the first character-creation screen, where the user flicks through four pictures, each with
 * an M and an F image, then through four navigator pictures, before moving on to
 * CharCreate2Activity. A release on the picture area either cycles charNo or navCharId, depending
 * on status, or picks the left or right option by where the finger was lifted. A cycle runs an
 * out-animation, then a delayed effectEnd that swaps the picture, then an in-animation. Each
 * picture change sets allText and voiceIndex, which TypeTextView types out with the matching
 * voice. A dialog that only Yes can close holds input through canSelect and starts the narration
 * once it closes.
 */
package jp.peldavio.nora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.common.SoundLite;
import jp.peldavio.common.TypeTextView;
import jp.peldavio.common.Util;

/**
 * Input goes through onTouch on the picture area and through charSelectM, charSelectF and
 * closeChar, which take a View and are also called directly with null.
 */
@SuppressWarnings("deprecation")
public class CharCreate1Activity extends Activity implements View.OnTouchListener {

	/**
	 * Set once showCharCreate2 runs, so a second tap or button press cannot launch the next screen
	 * twice.
	 */
	private boolean started = false;
	/**
	 * False until Yes is pressed in the start dialog, and cleared again before the second dialog
	 * opens; charSelectM and charSelectF ignore input while it is false.
	 */
	private boolean canSelect = false;

	private Context context = null;
	private Resources resources = null;
	private SoundLite sound = null;

	/**
	 * Read from the launching intent and only put back into the intent for CharCreate2Activity.
	 */
	private String name = null;
	private String bearth = null;
	private String fid = null;
	private String url = null;

	/**
	 * Width in pixels from the frame preferences; it is 0 when the key is absent, which makes both
	 * tap edges 0 and the slide distance 0.
	 */
	private int displayWidth = 0;
	/**
	 * Navigator picture shown while status is 2, kept in 1..4 by onTouch; going back does not
	 * reset it, so the last choice survives.
	 */
	private int navCharId = 1;
	/**
	 * Picture shown while status is 1; onTouch keeps it in 1..4.
	 */
	private int charNo = 1;
	/**
	 * 1 after charSelectM, 2 after charSelectF; passed on to the next screen.
	 */
	private int charS = 1;
	/**
	 * 1 while the paired M/F pictures are shown, 2 while a navigator is shown; it decides what a
	 * flick cycles and what each option does.
	 */
	private int status = 1;
	/**
	 * 0 turns on the jp flag of SoundLite; the value is also given to Util.setLocale and
	 * forwarded.
	 */
	private int configLang = 0;

	/**
	 * X of the last ACTION_DOWN, compared with the ACTION_UP x to detect a flick.
	 */
	private int gestureX = 0;
	private int bootFlag = 0;	// リスナーの二重起動防止用
	private int duration = 200;	// アニメーションのミリ秒時間
	/**
	 * Screen edges set in onCreate: a release left of tapLeft acts as a right flick, and one right
	 * of tapRight acts as a left flick.
	 */
	private int tapLeft =  0;
	private int tapRight =  0;
	private int flick = 0;  // 0:左へフリック、1:右へフリック

	/**
	 * Number of the voice file for allText, e.g. 1003 gives /voice2/1003.m4a.
	 */
	private int voiceIndex = 0;

	private TypeTextView typeTextView = null;
	private String allText = "";
	private String voiceDir = "/voice2/";

	/**
	 * Built in onCreate; the Out sets fade the picture while moving it away, and the In sets fade
	 * the new one in while sliding it back to its place.
	 */
	private AnimationSet imageOutLeftSet = new AnimationSet(true);
	private AnimationSet imageOutRightSet = new AnimationSet(true);
	private AnimationSet imageInLeftSet = new AnimationSet(true);
	private AnimationSet imageInRightSet = new AnimationSet(true);


	/**
	 * Posted by effectStart with the same delay as the fade-out. The image is swapped only once it
	 * is invisible, and then slid back in. For example, charNo 4 flicked left wraps to 1 in
	 * onTouch before it is shown.
	 */
	private final Runnable effectEnd = new Runnable() {
		@Override
		public void run() {
			if (status == 1) {
				changeImageChar();
			} else {
				changeImageNavChar();
			}
			AnimationSet in;
			// A left flick (0) sends the old picture out to the left and brings the new one in
			// from the right, a quarter of the width away; a right flick mirrors this.
			if (flick == 0) {
				in = imageInLeftSet;
			} else {
				in = imageInRightSet;
			}
			findViewById(R.id.linearLayoutCharImageIn).startAnimation(in);
			// Dims the arrow again after effectStart brightened it for the length of the
			// animation.
			findViewById(R.id.imageViewCharArrow).setAlpha(0.5f);
			String path = voiceDir + voiceIndex + ".m4a";
			// Restarts narration for the new picture; onTouch stopped the old one on release.
			typeTextView.startTypeText(allText, path);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Util.log("CharCreate1: onCreate()");

		// The application context is used for SoundLite, Util.setLocale and the next screen's
		// intent.
		context =  this.getApplicationContext();
		resources =  this.getResources();

		Intent intent = this.getIntent();
		this.name = intent.getStringExtra("name");
		this.bearth = intent.getStringExtra("bearth");
		this.fid = intent.getStringExtra("fid");
		this.url = intent.getStringExtra("url");

		// Each default of 1 selects the first picture of its list, and status 1 starts on the
		// paired pictures.
		this.charNo = intent.getIntExtra("charNo", 1);
		this.charS = intent.getIntExtra("charS", 1);
		this.navCharId = intent.getIntExtra("navCharId", 1);
		this.status = intent.getIntExtra("status", 1);
		this.configLang = intent.getIntExtra("configLang", 0);
		Util.setLocale(context, this.configLang);

		// ディスプレイサイズの呼び出し
		SharedPreferences sharedPreferences = this.getSharedPreferences("frame", MODE_PRIVATE);
		this.displayWidth = sharedPreferences.getInt("displayWidth", 0);

		this.started = false;
		this.canSelect = false;

		// ここで、layoutのxmlファイルと関連づけをします
		setContentView(R.layout.activity_char_create1);

		// 一覧画像にリスナーを登録する
		findViewById(R.id.imageViewCharArrow).setAlpha(0.5f);
		// Only this layout gets the flick listener; the scroll view has its own.
		findViewById(R.id.linearLayoutCharImageIn).setOnTouchListener(this);

		// メッセージ、ボイス初期化
		this.allText = this.resources.getString(R.string.char_create_job_message1);
		// Makes the volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// サウンドプールの初期化
		boolean jp = this.configLang == 0;
		this.sound = new SoundLite(this.context, true, true, jp);
		// 効果音を登録する
		this.sound.loadSe(R.raw.se5);
		this.sound.loadSe(R.raw.se11);

		// フリックを認識する境界
		this.tapLeft = (int)(this.displayWidth / 9.0d);
		this.tapRight = this.displayWidth - this.tapLeft;

		// フリック時のアニメーションの設定
		int quarter = (int)(this.displayWidth / 4.0d);
		AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
		AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
		TranslateAnimation outLeft = new TranslateAnimation(0, -quarter, 0, 0);
		TranslateAnimation outRight = new TranslateAnimation(0, quarter, 0, 0);
		TranslateAnimation inLeft = new TranslateAnimation(quarter, 0, 0, 0);
		TranslateAnimation inRight = new TranslateAnimation(-quarter, 0, 0, 0);

		// 消える側と現れる側のアニメーションをまとめる
		this.imageOutLeftSet.addAnimation(alphaOut);
		this.imageOutLeftSet.addAnimation(outLeft);
		this.imageOutLeftSet.setDuration(this.duration);
		this.imageOutRightSet.addAnimation(alphaOut);
		this.imageOutRightSet.addAnimation(outRight);
		this.imageOutRightSet.setDuration(this.duration);
		this.imageInLeftSet.addAnimation(alphaIn);
		this.imageInLeftSet.addAnimation(inLeft);
		this.imageInLeftSet.setDuration(this.duration);
		this.imageInRightSet.addAnimation(alphaIn);
		this.imageInRightSet.addAnimation(inRight);
		this.imageInRightSet.setDuration(this.duration);

		// メッセージ枠の設定し直し
		TextView message = (TextView)this.findViewById(R.id.textViewCharMessage);
		message.setText("");
		ScrollView scrollView = (ScrollView)this.findViewById(R.id.scrollView);
		// A release on the text finishes the typing at once; returning false leaves scrolling to
		// the scroll view.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					typeTextView.skipTypeText();
				}
				return false;
			}
		});
		// TypeTextView writes into the cleared message view and shares this SoundLite; each
		// startTypeText call gives it the text and a voice path.
		this.typeTextView = new TypeTextView(message, scrollView, this.sound);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		// Runs once: focus also changes when the dialogs open and close, and the overlay would be
		// rebuilt each time.
		if (this.bootFlag == 1) {
			return;
		} else {
			this.bootFlag = 1;
		}

		// 矢印画像を表示する
		ImageView imageM = (ImageView)findViewById(R.id.imageViewCharM);
		// Measured heights are ready here, unlike in onCreate, so the arrow overlay can take the
		// height of imageViewCharM.
		int height = imageM.getHeight();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.displayWidth, height);
		// A bottom margin of minus its own height cancels the arrow's height in the parent
		// LinearLayout, so it lies over what follows instead of pushing it down.
		layoutParams.setMargins(0, 0, 0, -height);
		ImageView imageArrow = (ImageView)findViewById(R.id.imageViewCharArrow);
		imageArrow.setLayoutParams(layoutParams);
		imageArrow.setVisibility(View.VISIBLE);

		// Fills the views for the charNo from the intent and sets allText and voiceIndex for it.
		this.changeImageChar();
		// Voice 1001 plays under the first dialog; closing the dialog stops it and starts the
		// picture's own narration.
		startVoice(1001);

		// アラート表示
		String message = this.resources.getString(R.string.char_create_alert1);
		this.showStartAlert(message);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		Util.log("CharCreate1: onDestroy()");

		// ボイスを停止する
		this.sound.stopVoice();

		// 各インスタンス・フィールドをNullクリア、ガベージコレクターへの協力
		((ImageView)this.findViewById(R.id.imageViewCharArrow)).setImageDrawable(null);
		((ImageView)this.findViewById(R.id.imageViewCharM)).setImageDrawable(null);
		((ImageView)this.findViewById(R.id.imageViewCharF)).setImageDrawable(null);
		// startVoiceAsync checks sound for null, so a task that runs after this plays nothing.
		this.typeTextView = null;
		this.sound = null;
		this.context = null;
		this.resources = null;
		System.runFinalization();
		System.gc();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るボタンを無力化
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning without super.onKeyDown means the back key never starts the tracking that
            // the default key-up handling needs to close the screen.
            return false;
        }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows a dialog that only Yes can close. Yes plays se11 and enables input; the dismissal that
	 * follows stops the current voice and types allText with its voice. It is used at start with
	 * alert1 and after a paired-picture choice with alert2.
	 */
	public void showStartAlert(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(CharCreate1Activity.this)
				.setCancelable(false)
				.setIcon(R.drawable.ic_launcher)
				.setTitle("PELDAVIO")
				.setMessage(message)
				.setPositiveButton(
						resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OKボタンクリック
								sound.startSe(R.raw.se11, 0.3f);
								canSelect = true;
							}
						})
				.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// ダイアログを閉じたらメッセージとボイスを開始する
				sound.stopVoice();
				String path = voiceDir + voiceIndex + ".m4a";
				typeTextView.startTypeText(allText, path);
			}
		});
		alertDialog.show();
	}

	/**
	 * Builds /voice2/<voiceNo>.m4a and plays it from the thread pool, off the UI thread; a
	 * rejected task is only logged.
	 */
	private void startVoice(int voiceNo) {
		String path = voiceDir + voiceNo + ".m4a";
		try {
			startVoiceAsync executorTask = new startVoiceAsync(this);
			executorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the activity weakly, so a pending task does not keep a finished screen alive; the
	 * Boolean result is always true and onPostExecute ignores it.
	 */
	private static class startVoiceAsync extends AsyncTask<String, Object, Boolean> {
		private WeakReference<CharCreate1Activity> reference = null;
		private startVoiceAsync(CharCreate1Activity context) {
			this.reference = new WeakReference<CharCreate1Activity>(context);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			CharCreate1Activity context = null;
			if (this.reference != null) {
				context = this.reference.get();
			}
			// The activity may already have been collected by the time the task runs.
			if (context == null) {
				return true;
			}
			if (context.sound != null) {
				context.sound.startVoice(params[0]);
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

	/**
	 * Folds 0 to 4 and 5 to 1, then loads both pictures, the texts and the narration for charNo.
	 * Any other value outside 1..4 leaves the pictures and texts unchanged.
	 */
	public void changeImageChar() {
		if (this.charNo == 0) {
			this.charNo = 4;
		} else if (this.charNo == 5) {
			this.charNo = 1;
		}
		ImageView imageM = (ImageView)this.findViewById(R.id.imageViewCharM);
		ImageView imageF = (ImageView)this.findViewById(R.id.imageViewCharF);
		TextView label = (TextView)this.findViewById(R.id.textViewCharInfo);
		TextView status = (TextView)this.findViewById(R.id.textViewCharStatus);
		TextView selectM = (TextView)this.findViewById(R.id.textViewCharSelectM);
		TextView selectF = (TextView)this.findViewById(R.id.textViewCharSelectF);
		// 0xFFFFFF has a zero alpha byte, so this sets a transparent background.
		imageM.setBackgroundColor(0xFFFFFF);
		imageF.setBackgroundColor(0xFFFFFF);
		if (this.charNo == 1) {
			imageM.setImageResource(R.drawable.char_create_1_1);
			imageF.setImageResource(R.drawable.char_create_1_2);
			label.setText(this.resources.getString(R.string.char_create_job_label1));
			status.setText(this.resources.getString(R.string.char_create_job_status1));
			selectM.setText(this.resources.getString(R.string.char_create_select_job1_male));
			selectF.setText(this.resources.getString(R.string.char_create_select_job1_female));
			this.allText = this.resources.getString(R.string.char_create_job_message1);
			this.voiceIndex = 1003;
		} else if (this.charNo == 2) {
			imageM.setImageResource(R.drawable.char_create_2_1);
			imageF.setImageResource(R.drawable.char_create_2_2);
			label.setText(this.resources.getString(R.string.char_create_job_label2));
			status.setText(this.resources.getString(R.string.char_create_job_status2));
			selectM.setText(this.resources.getString(R.string.char_create_select_job2_male));
			selectF.setText(this.resources.getString(R.string.char_create_select_job2_female));
			this.allText = this.resources.getString(R.string.char_create_job_message2);
			this.voiceIndex = 1004;
		} else if (this.charNo == 3) {
			imageM.setImageResource(R.drawable.char_create_3_1);
			imageF.setImageResource(R.drawable.char_create_3_2);
			label.setText(this.resources.getString(R.string.char_create_job_label3));
			status.setText(this.resources.getString(R.string.char_create_job_status3));
			selectM.setText(this.resources.getString(R.string.char_create_select_job3_male));
			selectF.setText(this.resources.getString(R.string.char_create_select_job3_female));
			this.allText = this.resources.getString(R.string.char_create_job_message3);
			this.voiceIndex = 1005;
		} else if (this.charNo == 4) {
			imageM.setImageResource(R.drawable.char_create_4_1);
			imageF.setImageResource(R.drawable.char_create_4_2);
			label.setText(this.resources.getString(R.string.char_create_job_label4));
			status.setText(this.resources.getString(R.string.char_create_job_status4));
			selectM.setText(this.resources.getString(R.string.char_create_select_job4_male));
			selectF.setText(this.resources.getString(R.string.char_create_select_job4_female));
			this.allText = this.resources.getString(R.string.char_create_job_message4);
			this.voiceIndex = 1006;
		}
	}

	/**
	 * Left option: while status is 2 it goes back to the paired pictures; otherwise it records
	 * charS 1 and moves to the navigator list behind a new dialog.
	 */
	public void charSelectM(View v) {
		if (!this.canSelect) {
			return;
		}
		if (this.status == 2) {
			this.backCharSelect();
		} else {
			// Input stays blocked until Yes is pressed in the next dialog.
			this.canSelect = false;
			this.charS = 1;
			this.showNavCharSelect();
			this.startVoice(1007);
			String message = this.resources.getString(R.string.char_create_alert2);
			this.showStartAlert(message);
		}
	}

	/**
	 * Right option: while status is 2 it confirms the navigator and advances; otherwise it records
	 * charS 2 the same way charSelectM records 1.
	 */
	public void charSelectF(View v) {
		if (!this.canSelect) {
			return;
		}
		if (this.status == 2) {
			this.showCharCreate2();
		} else {
			this.canSelect = false;
			this.charS = 2;
			this.showNavCharSelect();
			this.startVoice(1007);
			String message = this.resources.getString(R.string.char_create_alert2);
			this.showStartAlert(message);
		}
	}

	/**
	 * Switches to status 2 and lays out a single picture: the right picture and status text are
	 * hidden, and the options become back and the navigator choice.
	 */
	public void showNavCharSelect() {

		this.sound.startSe(R.raw.se11, 0.3f);
		this.status = 2;
		TextView message = (TextView)this.findViewById(R.id.textViewCharMessage);
		message.setText("");
		this.changeImageNavChar();
		TextView label = (TextView)this.findViewById(R.id.textViewCharInfo);
		// The label doubles in width to fill the space of the hidden right picture; backCharSelect
		// halves it again.
		label.setWidth(label.getWidth() * 2);
		this.findViewById(R.id.imageViewCharF).setVisibility(View.GONE);
		this.findViewById(R.id.textViewCharStatus).setVisibility(View.GONE);
		TextView selectM = (TextView)this.findViewById(R.id.textViewCharSelectM);
		selectM.setText(this.resources.getString(R.string.char_create_back));
		TextView warning = (TextView)this.findViewById(R.id.textViewCharInfoNav2);
		warning.setText(this.resources.getString(R.string.char_create_warning1));

		// 下詰めへの変更
		LinearLayout linearLayoutCharImage = (LinearLayout)this.findViewById(R.id.linearLayoutCharImage);
		linearLayoutCharImage.setGravity(Gravity.BOTTOM);
		// Only the bottom padding is cleared; the top padding is kept for backCharSelect to copy.
		linearLayoutCharImage.setPadding(0, linearLayoutCharImage.getPaddingTop(), 0, 0);

	}

	/**
	 * Reverses showNavCharSelect without a dialog, so canSelect stays true and the charNo
	 * narration starts at once.
	 */
	private void backCharSelect() {

		this.sound.startSe(R.raw.se11, 0.3f);
		this.status = 1;
		this.sound.stopVoice();
		this.typeTextView.stopTypeText();

		TextView label = (TextView)this.findViewById(R.id.textViewCharInfo);
		this.findViewById(R.id.imageViewCharF).setVisibility(View.VISIBLE);
		this.findViewById(R.id.textViewCharStatus).setVisibility(View.VISIBLE);
		label.setWidth(label.getWidth() / 2);
		TextView warning = (TextView)this.findViewById(R.id.textViewCharInfoNav2);
		warning.setText(this.resources.getString(R.string.char_create_warning2));

		// 中央寄せに戻す
		LinearLayout linearLayoutCharImage = (LinearLayout)this.findViewById(R.id.linearLayoutCharImage);
		linearLayoutCharImage.setGravity(Gravity.CENTER);
		int padding = linearLayoutCharImage.getPaddingTop();
		// Sets the bottom padding equal to the top again, as it was before showNavCharSelect.
		linearLayoutCharImage.setPadding(0, padding, 0, padding);
		
		this.changeImageChar();
		String path = this.voiceDir + this.voiceIndex + ".m4a";
		this.typeTextView.startTypeText(this.allText, path);

	}

	/**
	 * Works like changeImageChar for the navigator list: 0 folds to 4 and 5 to 1, and only the
	 * left picture, the label and the right option text change, with voices 1008 to 1011.
	 */
	public void changeImageNavChar() {

		if (this.navCharId == 0) {
			this.navCharId = 4;
		} else if (this.navCharId == 5) {
			this.navCharId = 1;
		}

		ImageView imageM = (ImageView)this.findViewById(R.id.imageViewCharM);
		TextView label = (TextView)this.findViewById(R.id.textViewCharInfo);
		TextView selectF = (TextView)this.findViewById(R.id.textViewCharSelectF);

		if (this.navCharId == 1) {
			imageM.setImageResource(R.drawable.nav_char1);
			label.setText(this.resources.getString(R.string.char_create_nav_label1));
			selectF.setText(this.resources.getString(R.string.char_create_select_nav1));
			this.allText = this.resources.getString(R.string.char_create_nav_message1);
			this.voiceIndex = 1008;
		} else if (this.navCharId == 2) {
			imageM.setImageResource(R.drawable.nav_char2);
			label.setText(this.resources.getString(R.string.char_create_nav_label2));
			selectF.setText(this.resources.getString(R.string.char_create_select_nav2));
			this.allText = this.resources.getString(R.string.char_create_nav_message2);
			this.voiceIndex = 1009;
		} else if (this.navCharId == 3) {
			imageM.setImageResource(R.drawable.nav_char3);
			label.setText(this.resources.getString(R.string.char_create_nav_label3));
			selectF.setText(this.resources.getString(R.string.char_create_select_nav3));
			this.allText = this.resources.getString(R.string.char_create_nav_message3);
			this.voiceIndex = 1010;
		} else if (this.navCharId == 4) {
			imageM.setImageResource(R.drawable.nav_char4);
			label.setText(this.resources.getString(R.string.char_create_nav_label4));
			selectF.setText(this.resources.getString(R.string.char_create_select_nav4));
			this.allText = this.resources.getString(R.string.char_create_nav_message4);
			this.voiceIndex = 1011;
		}

	}

	/**
	 * Reached from both onTouch and charSelectF, so started allows only the first call through.
	 */
	public void showCharCreate2() {
		Util.log("CharCreate1: showCharCreate2()");
		if (this.started) {
			return;
		}
		this.started = true;
		this.sound.startSe(R.raw.se11, 0.3f);
		this.sound.stopVoice();
		this.typeTextView.stopTypeText();

		// Activity切替
		Intent intent = new Intent(this.context, CharCreate2Activity.class);
		intent.putExtra("name", this.name);
		intent.putExtra("bearth", this.bearth);
		intent.putExtra("fid", this.fid);
		intent.putExtra("url", this.url);
		intent.putExtra("charNo", this.charNo);
		intent.putExtra("charS", this.charS);
		intent.putExtra("navCharId", this.navCharId);
		intent.putExtra("displayWidth", this.displayWidth);
		intent.putExtra("configLang", this.configLang);
		intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		this.startActivity(intent);
		// Finishing this activity lets CharCreate2Activity take its place instead of stacking on
		// top of it.
		this.finish();

	}

	/**
	 * Plays se5, brightens the arrow, runs the out-animation chosen by flick, and posts effectEnd
	 * after the same duration.
	 */
	public void effectStart() {
		this.sound.startSe(R.raw.se5, 1.0f);
		this.findViewById(R.id.imageViewCharArrow).setAlpha(1.0f);
		AnimationSet out;
		if (this.flick == 0) {
			out = this.imageOutLeftSet;
		} else {
			out = this.imageOutRightSet;
		}
        this.findViewById(R.id.linearLayoutCharImageIn).startAnimation(out);
        // The Handler is created on the UI thread, so effectEnd runs there once the out-animation
        // has ended.
        Handler handler = new Handler();
		handler.postDelayed(this.effectEnd, this.duration);
	}

	/**
	 * Leaves without starting the next screen; onDestroy then stops the voice.
	 */
	public void closeChar(View v) {
		this.typeTextView.stopTypeText();
		this.finish();
	}

	/**
	 * Only ACTION_DOWN and ACTION_UP act. A release is first tested as a left flick, then as a
	 * right flick, and otherwise treated as a tap.
	 */
	@Override
	public boolean onTouch(View targetView, MotionEvent motionEvent) {
		// アクセシビリティ対応（警告対策）
		targetView.performClick();
		int gestureX2;
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// スワイプを認識するための処理
			this.gestureX =  (int)motionEvent.getX();
			break;
		case MotionEvent.ACTION_UP:
			// Any release cuts the current narration; effectEnd or the chosen action starts new
			// text.
			this.sound.stopVoice();
			this.typeTextView.stopTypeText();
			gestureX2 = (int)motionEvent.getX();
			// 右から左へのフリック
			if ((gestureX2 < this.gestureX && this.gestureX - gestureX2 > 50) || (this.tapRight > 0 && gestureX2 > this.tapRight)) {
				if (this.status == 1) {
					// Steps forward with wrap: 1 becomes 2, 3 becomes 4, 4 becomes 1.
					this.charNo = this.charNo % 4 + 1;
				} else {
					this.navCharId = this.navCharId % 4 + 1;
				}
				this.flick = 0;
				this.effectStart();
			// 左から右へのフリック
			} else if ((gestureX2 > this.gestureX && gestureX2 - this.gestureX > 50) || gestureX2 < this.tapLeft) {
				if (this.status == 1) {
					// Steps back with wrap: (1+2)%4+1 = 4, (2+2)%4+1 = 1, (4+2)%4+1 = 3.
					this.charNo = (this.charNo + 2) % 4 + 1;
				} else {
					this.navCharId = (this.navCharId + 2) % 4 + 1;
				}
				this.flick = 1;
				this.effectStart();
			// フリック判定に至らなかった場合、タップ位置で選択する
			} else {
				// While a navigator is shown, any release that is not a flick confirms it,
				// wherever it lands.
				if (this.status == 2) {
					// ナビキャラ選択中は次の画面へ進む
					this.showCharCreate2();
					return false;
				}
				// The left half picks the left option and the right half the right one, e.g. x 400
				// of 1080 calls charSelectM.
				if (gestureX2 < this.displayWidth / 2) {
					this.charSelectM(null);
				} else {
					this.charSelectF(null);
				}
			}
			break;
		}
		return true;
	}

}
