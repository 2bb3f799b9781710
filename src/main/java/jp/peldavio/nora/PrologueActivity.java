/*
 * Steps through four prologue pages, each typed out with its voice clip and a matching image,
 * while a handler fades the next label in and out every second. The first page starts in onCreate.
 * Each later page comes from onClickNext, which first finishes any typing and then moves state
 * from 0 up to 3. A click on the last page calls onClickGameStart, which stops sound and blinking
 * and, only when mode is 0, starts the tutorial activity before finishing.
 */
package jp.peldavio.nora;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.TypeTextView;
import jp.peldavio.common.Util;

public class PrologueActivity extends BaseActivity {
	private TypeTextView typeTextView = null;

	private SoundLite sound = null;
	private TimerHandler timerHandler = null;

	private boolean visible = false;
	/**
	 * Page shown, 0..3; page text, voice and image use state + 1.
	 */
	private int state = 0;

	/**
	 * From the intent; 0 starts the tutorial on leaving, any other value only finishes.
	 */
	private int mode = 0;

	private AlphaAnimation alphaIn = null;
	private AlphaAnimation alphaOut = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("Prologue: onCreate()");

		timerHandler = new TimerHandler(this);

		Intent intent = getIntent();
		mode = intent.getIntExtra("mode", 0);

		setContentView(getId("activity_prologue", "layout"));

		changeFont();

		sound = getSound();
		sound.loadSe(getId("se11", "raw"));

		TextView textViewPrologue = (TextView) getView("textViewPrologue");
		typeTextView = new TypeTextView(textViewPrologue, null, sound);
		typeTextView.startTypeText(getString("prologue1"), "/proro/1.m4a");

		alphaIn = new AlphaAnimation(0, 1);
		alphaOut = new AlphaAnimation(1, 0);
		alphaIn.setDuration(1000);
		alphaOut.setDuration(1000);

		// Starts the blink loop; TimerHandler reposts a message each second.
		timerHandler.sendEmptyMessage(0);
	}

	private void changeFont() {
		// フォント変更
		Typeface typeface =
				Typeface.createFromAsset(getAssets(), "fonts/logo_type_gothic.otf");
		if (typeface == null) {
			return;
		}

		try {
			setTypeface("textViewPrologue", typeface);
			setTypeface("textViewPrologueNext", typeface);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void onClickNext(View v) {
		// A click while text is still typing only completes it; this relies on typeTextView built
		// in onCreate.
		if (!typeTextView.skipped) {
			typeTextView.skipTypeText();
			return;
		}

		if (sound != null) {
			sound.startSe(getId("se11", "raw"), 0.3f);
		}

		// 文章生成完了
		if (state == 3) {
			onClickGameStart(null);
			return;
		}

		// The text is cleared and recoloured before the next page types: white for pages 2 and 4
		// and black for page 3. Pages 3 and 4 also get a translucent dark bar behind the next
		// button.
		state++;
		switch (state) {
		case 1:
			setText("textViewPrologue", "", Color.WHITE);
			break;
		case 2:
			setText("textViewPrologue", "", Color.BLACK);
			setBackgroundColor("linearLayoutPrologueNext", 0x44000000);
			break;
		case 3:
			setText("textViewPrologue", "", Color.WHITE);
			setBackgroundColor("linearLayoutPrologueNext", 0x44000000);
			break;
		default: {
			break;
		}
		}

		// 次の文章
		int idx = state + 1;
		if (typeTextView != null) {
			typeTextView.stopTypeText();
			typeTextView.startTypeText(getString("prologue" + idx), "/proro/" + idx + ".m4a");
		}

		// 画像変更
		setImageResource("imageViewPrologue", "prologue" + idx);
	}

	public void onClickGameStart(View v) {
		if (sound != null) {
			sound.startSe(getId("se11", "raw"), 0.3f);
			sound.stopBgm();
			sound.stopVoice();
		}

		if (typeTextView != null) {
			typeTextView.stopTypeText();
		}

		if (timerHandler != null) {
			// Reposted blink messages have what 0, so this ends the loop.
			timerHandler.removeMessages(0);
		}

		if (mode == 0) {
			// ゲームスタート
			try {
				String className;
				String action;
				// UI 3 or above reads the class name from the start_class string, while lower
				// versions build it, e.g. UI 2 gives UI2MainActivity. A missing class is printed
				// and the activity still finishes.
				if (getUi() >= 3) {
					className = getString("start_class");
					action = "startTutorial";
				} else {
					// バージョンによってClass名を変更する
					className = "UI" + getUi() + "MainActivity";
					action = "showTutorial";
				}

				String className2 = getPackageName() + "." + className;
				Intent intent = new Intent(getApplicationContext(), Class.forName(className2));
				intent.setAction(action);
				startActivity(intent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("Prologue: onDestroy()");

		if (timerHandler != null) {
			// Only the field is cleared; the handler holds the activity weakly and stops reposting
			// once it has been collected.
			timerHandler = null;
		}

		if (sound != null) {
			sound.remove();
			sound = null;
		}

		if (typeTextView != null) {
			typeTextView.remove();
			typeTextView = null;
		}

		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.log("Prologue: onPause()");

		if (sound != null) {
			sound.stopBgm();
			sound.stopVoice();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.log("Prologue: onResume()");

		if (sound != null) {
			sound.startBgm(8, 1.0f);
		}
	}

	/**
	 * Alternates fading out and fading in the next label; each 1000 ms fade fills one timer tick.
	 */
	private void timerProcess(){
		if (visible) {
			visible = false;
			startAnimation("textViewPrologueNext", alphaOut);
		} else {
			visible = true;
			startAnimation("textViewPrologueNext", alphaIn);
		}
	}

	/**
	 * The weak reference lets the activity be collected while messages are pending; when it is
	 * gone handleMessage returns without reposting, which ends the loop.
	 */
	private static class TimerHandler extends Handler {
		private WeakReference<PrologueActivity> mRef;

		private TimerHandler(PrologueActivity r) {
			mRef = new WeakReference<PrologueActivity>(r);
		}

		@Override
		public void handleMessage(Message msg) {
			final PrologueActivity activity = mRef != null ? mRef.get() : null;
			if (activity == null) {
				return;
			}

			activity.timerProcess();

			Message message = new Message();
			sendMessageDelayed(message, 1000);
		}
	}
}
