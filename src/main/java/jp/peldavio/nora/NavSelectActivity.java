/*
 * Shows one of four navigator characters, lets the user swipe or tap the screen edges to switch
 * between them, and sends the chosen one to a server before returning to the main activity. A
 * switch runs in two halves. effectStart plays a sound and slides the current image out, then
 * posts message 1 through core. recvMessage hands that message to effectStartFinish, which loads
 * the new character and slides it in. The character id, its text and its voice number live in
 * fields that changeImageChar fills and startVoice reads, so changeImageChar must run before
 * startVoice.
 */
package jp.peldavio.nora;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Random;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.RandomMessage;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.TypeTextView;
import jp.peldavio.common.Util;

public class NavSelectActivity extends BaseActivity implements View.OnTouchListener, Core2.CoreInterface {
	private Core2 core = null;
	private TypeTextView typeTextView = null;
	private SoundLite sound = null;

	/**
	 * Selected navigator, kept in 1..4; it comes from the intent with 1 as default and is wrapped
	 * by onTouch and changeImageChar.
	 */
	private int navCharId = 1;

	/**
	 * X of the last ACTION_DOWN on the character image, compared with the ACTION_UP x to tell a
	 * swipe from a tap.
	 */
	private int gestureX = 0;

	/**
	 * Number used as the voice file name: 1007 + navCharId for the intro line, 1..229 for random
	 * lines.
	 */
	private int voiceIndex = 0;
	/**
	 * Direction of the current switch: 0 slides out left and in from the right, 1 does the
	 * opposite.
	 */
	private int flick = 0;
	/**
	 * Edge tap zones in pixels, set in onCreate; a tap left of tapLeft or right of tapRight
	 * switches character like a swipe.
	 */
	private int tapLeft = 0;
	private int tapRight = 0;

	private int customerId = 0;

	/**
	 * Text typed by the next startVoice call.
	 */
	private String allText = "";

	/**
	 * Slide-and-fade sets built once in onCreate and reused on every switch.
	 */
	private AnimationSet imageOutLeftSet = new AnimationSet(true);
	private AnimationSet imageOutRightSet = new AnimationSet(true);
	private AnimationSet imageInLeftSet = new AnimationSet(true);
	private AnimationSet imageInRightSet = new AnimationSet(true);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("NavSelect: onCreate()");

		core = new Core2(this);

		Intent intent = getIntent();
		customerId = intent.getIntExtra("customerId", 0);
		navCharId = intent.getIntExtra("navCharId", 1);

		SharedPreferences pref = getSharedPreferences("frame", 0);
		// A missing value gives 0, which makes both tap zones and the slide distance 0.
		int displayWidth = pref.getInt("displayWidth", 0);

		// Layout
		setContentView(getId("activity_nav_select", "layout"));
		changeFont();

		sound = getSound();
		sound.loadSe(getId("se11", "raw"));
		sound.loadSe(getId("se87", "raw"));

		// 下矢印
		setAlpha("imageViewTalkArrow", 0.5f);

		// タッチ範囲
		tapLeft = (int) (displayWidth / 9.0f);
		tapRight = displayWidth - tapLeft;

		changeImageChar();

		// animation
		AlphaAnimation alphaAnimOut = new AlphaAnimation(1, 0);
		AlphaAnimation alphaAnimIn = new AlphaAnimation(0, 1);

		// Slide distance is a quarter of the display width, e.g. 270 px on a 1080 px display.
		int width = (int) (displayWidth / 4.0f);
		TranslateAnimation translateAnimOutLeft =
				new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -width,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		TranslateAnimation translateAnimOutRight =
				new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, width,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		TranslateAnimation translateAnimInLeft =
				new TranslateAnimation(Animation.ABSOLUTE, width, Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		TranslateAnimation translateAnimInRight =
				new TranslateAnimation(Animation.ABSOLUTE, -width, Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);

		// Each alpha object is shared by two sets; all four sets last 200 ms, matching the delay
		// posted in effectStart.
		imageOutLeftSet.addAnimation(alphaAnimOut);
		imageOutLeftSet.addAnimation(translateAnimOutLeft);
		imageOutLeftSet.setDuration(200);

		imageOutRightSet.addAnimation(alphaAnimOut);
		imageOutRightSet.addAnimation(translateAnimOutRight);
		imageOutRightSet.setDuration(200);

		imageInLeftSet.addAnimation(alphaAnimIn);
		imageInLeftSet.addAnimation(translateAnimInLeft);
		imageInLeftSet.setDuration(200);

		imageInRightSet.addAnimation(alphaAnimIn);
		imageInRightSet.addAnimation(translateAnimInRight);
		imageInRightSet.setDuration(200);

		// ナビキャラ
		ImageView imageViewChar = (ImageView) getView("imageViewTalkChar");
		if (imageViewChar != null) {
			imageViewChar.setOnTouchListener(this);
		}

		// Typing
		ScrollView scrollView = (ScrollView) getView("scrollView");
		if (scrollView != null) {
			// Releasing a touch on the message area finishes the typing at once; returning false
			// keeps normal scrolling.
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						typeTextView.skipTypeText();
					}
					return false;
				}
			});

			TextView textViewMessage = (TextView) getView("textViewTalkMessage");
			// typeTextView exists only when the scroll view is found, so the helpers below check
			// it for null.
			typeTextView = new TypeTextView(textViewMessage, scrollView, sound);
		}

		// Type 2 plays the intro voice that changeImageChar selected.
		startVoice(2);
	}

	/**
	 * Runs after layout, when the background image has its real size. The arrow and character get
	 * that size and a negative top margin of the same height, which pulls them up over the
	 * background. They stay hidden until this runs.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// 画像の位置を再設定
		ImageView imageView = (ImageView) getView("imageViewTalkBg");
		if (imageView != null) {
			int width = imageView.getWidth();
			int height = imageView.getHeight();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			params.setMargins(0, -height, 0, 0);

			setLayoutParams("imageViewTalkArrow", params);
			setLayoutParams("imageViewTalkChar", params);

			setVisibility("imageViewTalkArrow", View.VISIBLE);
			setVisibility("imageViewTalkChar", View.VISIBLE);
		}
	}

	/**
	 * Applies the bundled font to the talk text views; a RuntimeException stops at the failing
	 * view and is only printed.
	 */
	private void changeFont() {
		// フォント変更
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/logo_type_gothic.otf");
		if (typeface == null) {
			return;
		}

		try {
			setTypeface("textViewTalkInfo", typeface);
			setTypeface("textViewTalkMessage", typeface);
			setTypeface("textViewTalkNext", typeface);
			setTypeface("textViewTalkExit", typeface);
			setTypeface("textViewTalkAdvice", typeface);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.log("NavSelect: onPause()");

		if (sound != null) {
			sound.stopBgm();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.log("NavSelect: onResume()");

		if (sound != null) {
			// BGM 7 restarts on every resume, paired with the stop in onPause.
			sound.startBgm(7, 1.0f);
		}
	}

	/**
	 * Releases core, sound and typing helpers and clears the three images before asking for
	 * finalization and garbage collection; the helper fields are null-checked.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("NavSelect: onDestroy()");

		if (core != null) {
			core.remove();
			core = null;
		}

		// Sound
		if (sound != null) {
			sound.stopBgm();
			sound.remove();
			sound = null;
		}

		// Typing
		if (typeTextView != null) {
			typeTextView.remove();
			typeTextView = null;
		}

		removeImage("imageViewTalkBg");
		removeImage("imageViewTalkChar");
		removeImage("imageViewTalkArrow");

		System.runFinalization();
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns false without reaching super.onKeyDown, so the default handling
		// there does not run; the screen is left through closeTalk instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returning true for every event, ACTION_DOWN included, keeps the gesture coming to this
	 * listener so ACTION_UP arrives.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			gestureX = (int) event.getX();
			break;
		case MotionEvent.ACTION_UP:
			int x = (int) event.getX();
			// Example: down at 500 and up at 400 is a 100 px left swipe, moving 2 to 3 or 4 to 1.
			// An up within 50 px of the down and outside both edge zones counts as a tap.
			if ((x < gestureX && (gestureX - x) > 50) || (tapRight > 0 && x > tapRight)) {
				// right
				flick = 0;
				navCharId = navCharId >= 4 ? 1 : navCharId + 1;
				effectStart();
			} else if ((x > gestureX && (x - gestureX) > 50) || x < tapLeft) {
				// left
				flick = 1;
				navCharId = navCharId <= 1 ? 4 : navCharId - 1;
				effectStart();
			} else {
				// A plain tap on the character confirms the current navigator.
				closeTalk(null);
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Starts the out animation and posts message 1 after 200 ms. recvMessage then swaps the image
	 * and slides the new one in. navCharId already holds the new id in 1..4.
	 */
	private void effectStart() {
		if (sound != null) {
			sound.startSe(R.raw.se87, 1.0f);
		}

		// 停止
		stopTypeText();
		setAlpha("imageViewTalkArrow", 1.0f);

		// アニメーション
		startAnimation("imageViewTalkChar", flick == 0 ? imageOutLeftSet : imageOutRightSet);

		// 遅延実行
		core.sendMessageDelayed(1, 200);
	}

	/**
	 * Second half of a switch, run 200 ms after effectStart: loads the new image and texts, slides
	 * them in from the side opposite the exit and dims the arrow again.
	 */
	private void effectStartFinish() {
		// 画像の切り替え
		changeImageChar();

		// アニメーション
		startAnimation("imageViewTalkChar", flick == 0 ? imageInLeftSet : imageInRightSet);
		setAlpha("imageViewTalkArrow", 0.5f);

		startVoice(2);
	}

	private void changeImageChar() {
		// 1〜4 で循環
		if (navCharId == 0) {
			navCharId = 4;
		} else if (navCharId == 5) {
			navCharId = 1;
		}
		setImageResource("imageViewTalkChar", "nav_char" + navCharId);

		setText("textViewTalkInfo", getString("char_create_nav_label" + navCharId));
		setText("textViewTalkExit", getString("char_create_select_nav" + navCharId));
		allText = getString("char_create_nav_message" + navCharId);

		// Example: navCharId 3 gives 1010, which startVoice(2) plays from /voice2/1010.m4a.
		voiceIndex = 1007 + navCharId;

	}

	private void startVoice(int type) {
		// Type 1 uses a folder per character and any other type uses the shared folder; e.g. type
		// 1, navCharId 2 and voiceIndex 57 give /voice1/2/57.m4a.
		String directory = (type == 1) ? "/voice1/" + navCharId + "/" : "/voice2/";
		String filename = voiceIndex + ".m4a";
		String uri = directory + filename;

		if (typeTextView != null) {
			typeTextView.startTypeText(allText, uri);
		}
	}

	public void showNextMessage(View v) {
		// 効果音
		startSe11();

		// 停止
		stopTypeText();

		Random rd = new Random(System.currentTimeMillis());
		// Random line number in 1..229. RandomMessage receives the same number and character, so
		// text and voice file stay paired.
		voiceIndex = rd.nextInt(229) + 1;

		allText = RandomMessage.getRandomMessage(navCharId, voiceIndex, 0);
		startVoice(1);
	}

	public void closeTalk(View v) {
		// 効果音
		startSe11();

		// 停止
		stopTypeText();

		String uri = "http://app.example/member/nav_char.php";

		HashMap<String, String> map = new HashMap<>();
		map.put("nav_char", String.valueOf(navCharId));
		map.put("customer_id", String.valueOf(customerId));

		// Sends the chosen navigator and customer id as request 1; the screen only leaves when
		// recvRequest is called with code 1.
		core.sendRequest(1, uri, map);
	}

	private void startSe11() {
		if (sound != null) {
			sound.startSe(getId("se11", "raw"), 0.3f);
		}
	}

	private void stopTypeText() {
		if (typeTextView != null) {
			typeTextView.stopTypeText();
		}
	}

	/**
	 * Hands navCharId back to the main activity with action setNavChar, then finishes this screen.
	 */
	private void recvData() {
		Intent intent = getMainClass();
		intent.setAction("setNavChar");
		intent.putExtra("navCharId", navCharId);
		startActivity(intent);
		finish();
	}

	@Override
	public void recvRequest(int requestCode, String url, Bitmap bitmap) {
		// The bitmap is unused and any other request code is ignored.
		switch (requestCode) {
		case 1: {
			recvData();
			break;
		}
		}
	}

	@Override
	public void recvMessage(Message msg) {
		// Message 1 is the delayed one posted by effectStart.
		switch (msg.what) {
		case 1: {
			effectStartFinish();
			break;
		}
		}
	}
}
