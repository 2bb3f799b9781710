/*
 * Runs a character talk screen: it fetches a JSON description, then a background image, an
 * optional starting character image and one image per enabled character, through Core2 requests
 * whose codes (1, 2, 3, 11 to 16) route each reply back through recvRequest. The loading overlay
 * stays up until both the background flag and the start-character flag are set. While state is 1
 * the selection list shows; while state is 2 a character's comment types out in TypeTextView, and
 * swipes or edge taps on the character image cycle through characters. Each transition has two
 * halves: an out-animation plus a delayed Core2 message, then recvMessage swaps the content and
 * plays the in-animation.
 */
package jp.peldavio.nora;

import android.app.Activity;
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

import java.util.Random;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.TypeTextView;
import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Talk1Activity extends BaseActivity implements View.OnTouchListener, Core2.CoreInterface{
	
	private Core2 core;
	private SoundLite sound;

	// Receive flag
	private boolean tutorial = false;
	/**
	 * Set once the background image, or the start-character image, has been handled; recvImagePost
	 * hides loading only when both are true.
	 */
	private boolean recvImageBg = false;
	private boolean recvImageChar = false;
	
	/**
	 * X position of the last ACTION_DOWN on the character image, compared with the ACTION_UP
	 * position to tell a swipe from a tap.
	 */
	private int gestureX = 0;
	/**
	 * 1 means the selection list is showing and image touches are ignored; 2 means talk mode.
	 */
	private int state = 1;
	/**
	 * 0 plays the left-moving out and in sets, 1 the right-moving ones.
	 */
	private int flick = 0;
	/**
	 * Durations of the slide and fade halves; each also serves as the Core2 message delay, so the
	 * content swap happens when the out-animation ends.
	 */
	private int duration = 200;
	private int duration2 = 700;
	/**
	 * Edge tap zones, one ninth of the display width in from each side; for width 1080 these are
	 * 120 and 960.
	 */
	private int tapLeft = 0;
	private int tapRight = 0;
	
	/**
	 * Number of enabled characters counted in recvJsonPost; with exactly 1, taps only advance the
	 * comment, and the arrow is shown only when there are more than 1.
	 */
	private int charCount = 0;
	private int charCurrent = 1;
	/**
	 * Comment column 1 to 5 in charData; adding 6 gives the matching voice column 7 to 11.
	 */
	private int commentIndex = 1;
	
	private String start_comment_top;
	private String bg_start;
	private String char_start;
	
	private String allText = "";
	private String voiceUrl = "";
	
	/**
	 * Rows 1 to 6 are characters and row 0 stays unused; column 0 is header text, 1 to 5 comments,
	 * 6 the image path, 7 to 11 the voices for comments 1 to 5.
	 */
	private String[][] charData = new String[7][12];
	/**
	 * Per character: 0 name, 1 on flag (null or "0" disables it), 2 flag, 3 url_on ("1" makes
	 * selecting it leave the screen), 4 the URL.
	 */
	private String[][] selectData = new String[7][5];
	
	private TypeTextView typeTextView;
	private Bitmap bitmapBg = null;
	private Bitmap bitmapChar = null;
	/**
	 * Filled by request codes 11 to 16 minus 10, so slots 1 to 6 are used and slot 0 stays null.
	 */
	private Bitmap[] bitmapChars = new Bitmap[7];
	private AnimationSet imageOutLeftSet = new AnimationSet(true);
	private AnimationSet imageOutRightSet = new AnimationSet(true);
	private AnimationSet imageInLeftSet = new AnimationSet(true);
	private AnimationSet imageInRightSet = new AnimationSet(true);
	/**
	 * Fade used for switching between the selection list and talk mode, built with duration2 in
	 * onCreate.
	 */
	private AlphaAnimation imageOutAlpha = null;
	private AlphaAnimation imageInAlpha = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("Talk1: onCreate()");
		
		// Create
		core = new Core2(this);
		
		// @ Get from preference
		SharedPreferences pref = getSharedPreferences("frame", Activity.MODE_PRIVATE);
		// - Display width
		int width = pref.getInt("displayWidth", 0);

		// Get from intent
		Intent intent = getIntent();
		// When true, closeView always opens the tutorial intent, whatever URL is given.
		tutorial = intent.getBooleanExtra("tutorial", false);
		String jsonUrl = intent.getStringExtra("jsonUrl");
		
		// The layout must be set before any of the view lookups below.
		setContentView(getId("activity_talk1", "layout"));

		changeFont();
		
		// Loading
		setupLoading();
		// The loading overlay stays until recvImagePost sees both flags; the random start next
		// gives commentIndex 1 to 4, because nextInt(4) yields 0 to 3.
		showLoading();
		
		// Init
		commentIndex = new Random(System.currentTimeMillis()).nextInt(4) + 1;
		
		// Size
		int x = (int)((double)width / 4.0);
		// Slide distance x is a quarter of the width, and image height y is 17/24 of the width;
		// for width 1080, x is 270 and y is 765.
		int y = (int)((width / 24.0) * 17.0);
		tapLeft = (int)((double)width / 9.0);
		tapRight = width - tapLeft;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, y);
		setLayoutParams("imageViewTalkBg", lp);
		lp = new LinearLayout.LayoutParams(width, y);
		// A negative top margin equal to the height stacks this view exactly over the background
		// image of the same size; the arrow below is stacked the same way.
		lp.setMargins(0, -y, 0, 0);
		ImageView imageViewTalkChar = (ImageView)getView("imageViewTalkChar");
		if (imageViewTalkChar != null) {
			imageViewTalkChar.setLayoutParams(lp);
			imageViewTalkChar.setVisibility(View.VISIBLE);
			// Only the character image receives the swipe and tap handling in onTouch.
			imageViewTalkChar.setOnTouchListener(this);
		}
		lp = new LinearLayout.LayoutParams(width, y);
		lp.setMargins(0, -y, 0, 0);
		ImageView imageViewTalkArrow = (ImageView)getView("imageViewTalkArrow");
		if (imageViewTalkArrow != null) {
			imageViewTalkArrow.setLayoutParams(lp);
			imageViewTalkArrow.setAlpha(0.5f);
		}
		// -- Animation
		AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
		AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
		// Out slides move the image x pixels away; in slides start x pixels off to the opposite
		// side and end at 0, so a left flick exits left and enters from the right.
		TranslateAnimation transOutLeft = new TranslateAnimation(0, -x, 0, 0);
		TranslateAnimation transOutRight = new TranslateAnimation(0, x, 0, 0);
		TranslateAnimation transInLeft = new TranslateAnimation(x, 0, 0, 0);
		TranslateAnimation transInRight = new TranslateAnimation(-x, 0, 0, 0);
		// The same alpha instances are shared by two sets each; setDuration on a set applies to
		// its child animations.
		imageOutLeftSet.addAnimation(alphaOut);
		imageOutLeftSet.addAnimation(transOutLeft);
		imageOutLeftSet.setDuration(duration);
		imageOutRightSet.addAnimation(alphaOut);
		imageOutRightSet.addAnimation(transOutRight);
		imageOutRightSet.setDuration(duration);
		imageInLeftSet.addAnimation(alphaIn);
		imageInLeftSet.addAnimation(transInLeft);
		imageInLeftSet.setDuration(duration);
		imageInRightSet.addAnimation(alphaIn);
		imageInRightSet.addAnimation(transInRight);
		imageInRightSet.setDuration(duration);
		this.imageOutAlpha = new AlphaAnimation(1, 0);
		this.imageOutAlpha.setDuration(duration2);
		this.imageInAlpha = new AlphaAnimation(0, 1);
		this.imageInAlpha.setDuration(duration2);
		
		// Sound
		sound = getSound();
		// Both effects are loaded up front; startSe11 and flickEffectStart play them by the same
		// resource ids.
		sound.loadSe(getId("se11", "raw"));
		sound.loadSe(getId("se87", "raw"));

		// Text
		ScrollView scrollView = (ScrollView)getView("scrollView");
		if (scrollView != null) {
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
			    public boolean onTouch(View view, MotionEvent event) {
					// On release, the text area skips typing to the full text; returning false
					// lets the ScrollView still scroll.
					if(event.getAction() == MotionEvent.ACTION_UP) {
						typeTextView.skipTypeText();
					}
					return false;
			    }
			});
			TextView textViewTalkFooter = (TextView)getView("textViewTalkFooter");
			// TypeTextView writes into the footer, scrolls the ScrollView and uses sound for
			// voices; after this block the JSON request goes out with code 1, and its reply
			// reaches recvJson.
			this.typeTextView = new TypeTextView(textViewTalkFooter, scrollView, sound);
		}

		// Request
		core.sendRequest(1, jsonUrl);
		
	}
	/**
	 * Applies the bundled font to every header, footer, select and menu text view, and returns
	 * early if the font cannot be created.
	 */
	private void changeFont() {
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/logo_type_gothic.otf");
		if (typeface == null) {
			return ;
		}
		try {
			// - Text
			this.setTypeface("textViewTalkHeader", typeface);
			this.setTypeface("textViewTalkFooter", typeface);
			this.setTypeface("textViewTalkSelect1", typeface);
			this.setTypeface("textViewTalkSelect2", typeface);
			this.setTypeface("textViewTalkSelect3", typeface);
			this.setTypeface("textViewTalkSelect4", typeface);
			this.setTypeface("textViewTalkSelect5", typeface);
			this.setTypeface("textViewTalkSelect6", typeface);
			this.setTypeface("textViewTalkMenu1", typeface);
			this.setTypeface("textViewTalkMenu2", typeface);
			this.setTypeface("textViewTalkMenu3", typeface);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Parses the JSON reply into the start fields, selectData and charData; the first missing key
	 * throws, leaves every later field null and skips straight to recvJsonPost.
	 */
	private void recvJson(String json) {
		try {
			JSONObject object = new JSONObject(json);
			// The "content" value is a JSON string that is itself parsed as a second object.
			JSONObject content = new JSONObject(object.getString("content"));

			start_comment_top = content.getString("start_comment_top");
			bg_start = content.getString("bg_start");
			char_start = content.getString("char_start");

			// Rows 1 to 6 hold the selection fields for characters 1 to 6; row 0 is never written.
			selectData[1][0] = content.getString("char_1_name");
			selectData[1][1] = content.getString("char_1_on");
			selectData[1][2] = content.getString("char_1_flag");
			selectData[1][3] = content.getString("char_1_url_on");
			selectData[1][4] = content.getString("char_1_url");
			selectData[2][0] = content.getString("char_2_name");
			selectData[2][1] = content.getString("char_2_on");
			selectData[2][2] = content.getString("char_2_flag");
			selectData[2][3] = content.getString("char_2_url_on");
			selectData[2][4] = content.getString("char_2_url");
			selectData[3][0] = content.getString("char_3_name");
			selectData[3][1] = content.getString("char_3_on");
			selectData[3][2] = content.getString("char_3_flag");
			selectData[3][3] = content.getString("char_3_url_on");
			selectData[3][4] = content.getString("char_3_url");
			selectData[4][0] = content.getString("char_4_name");
			selectData[4][1] = content.getString("char_4_on");
			selectData[4][2] = content.getString("char_4_flag");
			selectData[4][3] = content.getString("char_4_url_on");
			selectData[4][4] = content.getString("char_4_url");
			selectData[5][0] = content.getString("char_5_name");
			selectData[5][1] = content.getString("char_5_on");
			selectData[5][2] = content.getString("char_5_flag");
			selectData[5][3] = content.getString("char_5_url_on");
			selectData[5][4] = content.getString("char_5_url");
			selectData[6][0] = content.getString("char_6_name");
			selectData[6][1] = content.getString("char_6_on");
			selectData[6][2] = content.getString("char_6_flag");
			selectData[6][3] = content.getString("char_6_url_on");
			selectData[6][4] = content.getString("char_6_url");
			
			// Same row layout for talk data; column 6 holds the image path that recvJsonPost
			// requests.
			charData[1][0] = content.getString("char_1_top");
			charData[1][1] = content.getString("char_1_comment1");
			charData[1][2] = content.getString("char_1_comment2");
			charData[1][3] = content.getString("char_1_comment3");
			charData[1][4] = content.getString("char_1_comment4");
			charData[1][5] = content.getString("char_1_comment5");
			charData[1][6] = content.getString("char_1");
			charData[1][7] = content.getString("char_1_comment1_voice");
			charData[1][8] = content.getString("char_1_comment2_voice");
			charData[1][9] = content.getString("char_1_comment3_voice");
			charData[1][10] = content.getString("char_1_comment4_voice");
			charData[1][11] = content.getString("char_1_comment5_voice");
			charData[2][0] = content.getString("char_2_top");
			charData[2][1] = content.getString("char_2_comment1");
			charData[2][2] = content.getString("char_2_comment2");
			charData[2][3] = content.getString("char_2_comment3");
			charData[2][4] = content.getString("char_2_comment4");
			charData[2][5] = content.getString("char_2_comment5");
			charData[2][6] = content.getString("char_2");
			charData[2][7] = content.getString("char_2_comment1_voice");
			charData[2][8] = content.getString("char_2_comment2_voice");
			charData[2][9] = content.getString("char_2_comment3_voice");
			charData[2][10] = content.getString("char_2_comment4_voice");
			charData[2][11] = content.getString("char_2_comment5_voice");
			charData[3][0] = content.getString("char_3_top");
			charData[3][1] = content.getString("char_3_comment1");
			charData[3][2] = content.getString("char_3_comment2");
			charData[3][3] = content.getString("char_3_comment3");
			charData[3][4] = content.getString("char_3_comment4");
			charData[3][5] = content.getString("char_3_comment5");
			charData[3][6] = content.getString("char_3");
			charData[3][7] = content.getString("char_3_comment1_voice");
			charData[3][8] = content.getString("char_3_comment2_voice");
			charData[3][9] = content.getString("char_3_comment3_voice");
			charData[3][10] = content.getString("char_3_comment4_voice");
			charData[3][11] = content.getString("char_3_comment5_voice");
			charData[4][0] = content.getString("char_4_top");
			charData[4][1] = content.getString("char_4_comment1");
			charData[4][2] = content.getString("char_4_comment2");
			charData[4][3] = content.getString("char_4_comment3");
			charData[4][4] = content.getString("char_4_comment4");
			charData[4][5] = content.getString("char_4_comment5");
			charData[4][6] = content.getString("char_4");
			charData[4][7] = content.getString("char_4_comment1_voice");
			charData[4][8] = content.getString("char_4_comment2_voice");
			charData[4][9] = content.getString("char_4_comment3_voice");
			charData[4][10] = content.getString("char_4_comment4_voice");
			charData[4][11] = content.getString("char_4_comment5_voice");
			charData[5][0] = content.getString("char_5_top");
			charData[5][1] = content.getString("char_5_comment1");
			charData[5][2] = content.getString("char_5_comment2");
			charData[5][3] = content.getString("char_5_comment3");
			charData[5][4] = content.getString("char_5_comment4");
			charData[5][5] = content.getString("char_5_comment5");
			charData[5][6] = content.getString("char_5");
			charData[5][7] = content.getString("char_5_comment1_voice");
			charData[5][8] = content.getString("char_5_comment2_voice");
			charData[5][9] = content.getString("char_5_comment3_voice");
			charData[5][10] = content.getString("char_5_comment4_voice");
			charData[5][11] = content.getString("char_5_comment5_voice");
			charData[6][0] = content.getString("char_6_top");
			charData[6][1] = content.getString("char_6_comment1");
			charData[6][2] = content.getString("char_6_comment2");
			charData[6][3] = content.getString("char_6_comment3");
			charData[6][4] = content.getString("char_6_comment4");
			charData[6][5] = content.getString("char_6_comment5");
			charData[6][6] = content.getString("char_6");
			charData[6][7] = content.getString("char_6_comment1_voice");
			charData[6][8] = content.getString("char_6_comment2_voice");
			charData[6][9] = content.getString("char_6_comment3_voice");
			charData[6][10] = content.getString("char_6_comment4_voice");
			charData[6][11] = content.getString("char_6_comment5_voice");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even after a parse failure, so a null on flag simply skips that character.
		recvJsonPost();
	}
	/**
	 * Counts and labels the enabled characters and requests their images, sets the header, then
	 * requests the start character and the background.
	 */
	private void recvJsonPost() {
		// Init
		for (int i = 1; i < 7; ++i) {
			// A null or "0" on flag leaves the row unlabelled, uncounted and without an image
			// request.
			if (selectData[i][1] == null || selectData[i][1].equals("0")) {
				continue;
			}
			charCount++;
			// Each image request uses code i + 10 (11 to 16), which recvRequest routes to
			// bitmapChars.
			this.setText("textViewTalkSelect" + i, selectData[i][0]);
			// Chars
			core.sendRequest(i + 10, "http://host.example/member/html5/app/" + charData[i][6], 0);
		}
		// Text
		this.setText("textViewTalkHeader", start_comment_top);
		// Chars
		if (char_start == null || char_start.equals("null")) {
			// With no start character there is nothing to wait for, so the flag is set at once and
			// loading waits only for the background.
			recvImageChar = true;
		}
		else {
			// Code 3 routes the reply to recvImageChar(Bitmap).
			core.sendRequest(3, "http://host.example/member/html5/app/" + char_start, 0);
		}
		// Bg
		core.sendRequest(2, "http://host.example/member/html5/app/" + bg_start, 0);
	}
	/**
	 * Shows and keeps the background so onDestroy can recycle it, then checks whether loading can
	 * end.
	 */
	private void recvImageBg(Bitmap bitmap) {
		// Flag
		recvImageBg = true;
		// Bitmap
		this.bitmapBg = bitmap;
		this.setImageBitmap("imageViewTalkBg", bitmap);
		// Post
		recvImagePost();
	}
	/**
	 * Keeps the start-character image, which effectEnd restores whenever the screen returns to the
	 * selection list.
	 */
	private void recvImageChar(Bitmap bitmap) {
		// Flag
		recvImageChar = true;
		// Bitmap
		bitmapChar = bitmap;
		setImageBitmap("imageViewTalkChar", bitmap);
		// Post
		recvImagePost();
	}
	/**
	 * Maps request code 11 to 16 onto slot 1 to 6.
	 */
	private void recvImageChar(int index, Bitmap bitmap) {
		bitmapChars[index - 10] = bitmap;
	}
	/**
	 * Called after each of the two images arrives; loading hides only once both have.
	 */
	private void recvImagePost() {
		// Success?
		if (recvImageBg == true && recvImageChar == true) {
			hideLoading();
		}
	}
	/**
	 * Background music stops while paused and starts again in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Util.log("Talk1: onPause()");
		// Sound
		if (sound != null) {
			this.sound.stopBgm();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		Util.log("Talk1: onResume()");
		// Sound
		if (sound != null) {
			this.sound.startBgm(7, 1.0f);
		}
	}
	/**
	 * Releases Core2, the sound player and the text typer, recycles every kept bitmap and clears
	 * the image views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("Talk1: onDestroy()");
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
		// Text
		if (typeTextView != null) {
			typeTextView.remove();
			typeTextView = null;
		}
		// Bitmap
		if (bitmapBg != null) {
			bitmapBg.recycle();
			bitmapBg = null;
		}
		if (bitmapChar != null) {
			bitmapChar.recycle();
			bitmapChar = null;
		}
		// Starts at 1 because slot 0 of bitmapChars is never filled.
		for (int i = 1; i < 7; ++i) {
			if (bitmapChars[i] != null) {
				bitmapChars[i].recycle();
				bitmapChars[i] = null;
			}
		}
		this.removeImage("imageViewTalkBg");
		this.removeImage("imageViewTalkChar");
		this.removeImage("imageViewTalkArrow");
		// GC
		System.runFinalization();
        System.gc();
	}
	/**
	 * For the Back key this skips super.onKeyDown, so the default back handling does not start
	 * from this method; the screen is left through menu3 or a URL selection.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Puts all six select labels back to white after one was highlighted.
	 */
	private void resetTextColor() {
		for (int i = 1; i < 7; ++i) {
			this.setTextColor("textViewTalkSelect" + i, 0xFFFFFFFF);
		}
	}
	/**
	 * Each of select1 to select6 marks its label yellow and passes its row number to select.
	 */
	public void select1(View v) {
		this.setTextColor("textViewTalkSelect1", 0xFFFFFF00);
		select(1);
	}
	public void select2(View v) {
		this.setTextColor("textViewTalkSelect2", 0xFFFFFF00);
		select(2);
	}
	public void select3(View v) {
		this.setTextColor("textViewTalkSelect3", 0xFFFFFF00);
		select(3);
	}
	public void select4(View v) {
		this.setTextColor("textViewTalkSelect4", 0xFFFFFF00);
		select(4);
	}
	public void select5(View v) {
		this.setTextColor("textViewTalkSelect5", 0xFFFFFF00);
		select(5);
	}
	public void select6(View v) {
		this.setTextColor("textViewTalkSelect6", 0xFFFFFF00);
		select(6);
	}
	/**
	 * Ignores disabled characters; a row with url_on "1" leaves the screen with its URL; otherwise
	 * switches to talk mode with a fade.
	 */
	private void select(int char_) {
		// Check
		if (selectData[char_][1] == null || selectData[char_][1].equals("0")) {
			return;
		}
		if ("1".equals(this.selectData[char_][3])) {
			this.closeView(this.selectData[char_][4]);
			return ;
		}
		// Arrow
		if (this.charCount > 1) {
			// The arrow hint only makes sense when there is another character to flick to.
			this.setVisibility("imageViewTalkArrow", View.VISIBLE);
		}
		// Sound
		this.startSe11();
		// State
		this.state = 2;
		// state must be 2 before effectStart, because effectEnd picks the talk layout from it.
		this.charCurrent = char_;
		// Effect
		this.effectStart();
	}
	/**
	 * Fades the character out, and after duration2 message 1 makes recvMessage call effectEnd.
	 */
	private void effectStart() {
		this.startAnimation("imageViewTalkChar", this.imageOutAlpha);
		// Message
		core.sendMessageDelayed(1, duration2);
	}
	/**
	 * In state 2 builds talk mode for charCurrent and types its comment; otherwise restores the
	 * selection list; both then fade the image back in.
	 */
	private void effectEnd() {
		if (this.state == 2) {
			this.setVisibility("scrollView", View.VISIBLE);
			this.setVisibility("linearLayoutTalkSelect", View.GONE);
			this.setImageBitmap("imageViewTalkChar", this.bitmapChars[this.charCurrent]);
			this.setText("textViewTalkMenu1", this.getString("talk_button1"));
			this.setText("textViewTalkMenu2", this.getString("talk_button2"));
			this.setText("textViewTalkHeader", this.charData[this.charCurrent][0]);
			this.resetTextColor();
			// TypeText
			this.allText = this.charData[this.charCurrent][this.commentIndex];
			this.voiceUrl = this.charData[this.charCurrent][this.commentIndex + 6];
			this.startTypeText();
		}
		else {
			this.setVisibility("scrollView", View.GONE);
			this.setVisibility("linearLayoutTalkSelect", View.VISIBLE);
			this.setImageBitmap("imageViewTalkChar", this.bitmapChar);
			this.setText("textViewTalkMenu1", "");
			this.setText("textViewTalkMenu2", "");
			this.setText("textViewTalkHeader", this.start_comment_top);
			this.setText("textViewTalkFooter", "");
		}
		this.startAnimation("imageViewTalkChar", this.imageInAlpha);
	}
	
	/**
	 * Returns to the selection list: stops typing, hides the arrow if it was shown, and fades back
	 * with state 1.
	 */
	public void menu1(View v) {
		// Sound
		this.startSe11();
		// Type
		this.stopTypeText();
		// Arrow
		if (this.charCount > 1) {
			this.setVisibility("imageViewTalkArrow", View.GONE);
		}
		// State
		this.state = 1;
		// Effect
		this.effectStart();
	}
	/**
	 * Moves to the next comment of the current character, wrapping after 5: from 5 it becomes 6
	 * and is reset to 1.
	 */
	public void menu2(View v) {
		// Sound
		this.startSe11();
		// Type
		this.stopTypeText();
		// Next index
		this.commentIndex += 1;
		if (this.commentIndex == 6) {
			this.commentIndex = 1;
		}
		// Text
		this.allText = this.charData[this.charCurrent][this.commentIndex];
		this.voiceUrl = this.charData[this.charCurrent][this.commentIndex + 6];
		// Type
		this.startTypeText();
	}
	/**
	 * Passes no URL, so unless in tutorial mode no next screen is started and the activity only
	 * finishes.
	 */
	public void menu3(View v) {
		// Sound
		this.startSe11();
		// Close view
		this.closeView(null);
	}
	/**
	 * Tutorial mode takes priority over the URL; a non-empty URL opens the main screen with action
	 * and extra "loadUrl"; in every case this activity finishes.
	 */
	private void closeView(String url) {
		// Type
		this.stopTypeText();
		
		Intent intent = null;
		if (tutorial == true) {
			// Tutorial
			intent = getTutorialClass();
		}
		else if (url != null && url.isEmpty() == false) {
			// loadUrl
			intent = getMainClass();
			if (intent != null) {
				intent.setAction("loadUrl");
				intent.putExtra("loadUrl", url);
			}
		}
		// Start next activity
		if (intent != null) {
			startActivity(intent);
		}
		
		finish();
	}

	/**
	 * Plays the flick sound, stops typing, brightens the arrow and slides the image out; message 2
	 * after duration calls flickEffectEnd.
	 */
	private void flickEffectStart() {
		// Sound
		if (this.sound != null) {
			this.sound.startSe(getId("se87", "raw"), 1.0f);
		}
		// Type
		this.stopTypeText();
		// Arrow
		this.setAlpha("imageViewTalkArrow", 0.8f);
		// Effect
		Animation animation = this.imageOutRightSet;
		if (flick == 0) {
			animation = this.imageOutLeftSet;
		}
		this.startAnimation("imageViewTalkChar", animation);
		// Message
		core.sendMessageDelayed(2, duration);
	}
	/**
	 * Swaps in the new character, slides it in from the matching side, dims the arrow back to 0.5
	 * and types the new text.
	 */
	private void flickEffectEnd() {
		// Image change
		this.changeImageChar();
		// Effect
		Animation animation = this.imageInRightSet;
		if (flick == 0) {
			animation = this.imageInLeftSet;
		}
		this.startAnimation("imageViewTalkChar", animation);
		// Arrow
		this.setAlpha("imageViewTalkArrow", 0.5f);
		// Type
		this.startTypeText();
	}
	/**
	 * Loads header, image, comment and voice for the charCurrent chosen in onTouch, keeping
	 * commentIndex unchanged.
	 */
	private void changeImageChar() {
		this.setImageBitmap("imageViewTalkChar", this.bitmapChars[this.charCurrent]);
		this.setText("textViewTalkHeader", this.charData[this.charCurrent][0]);
		this.allText = this.charData[this.charCurrent][this.commentIndex];
		this.voiceUrl = this.charData[this.charCurrent][this.commentIndex + 6];
	}

	/**
	 * In talk mode, records the press and on release chooses a previous character, a next
	 * character or the next comment; returns true so the image keeps receiving the gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (this.state == 1) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.gestureX = (int)event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// Current.X
			int currentX = (int)event.getX();
			// With one character there is nothing to flick to, so any release advances the
			// comment.
			if (this.charCount == 1) {
				// Next comment
				this.menu2(null);
			}
			else if ((currentX < this.gestureX && this.gestureX - currentX > 50)
					|| (tapRight > 0 && currentX > tapRight)) {
				// Previous character (wraps from 1 to 6)
				for (int i = this.charCurrent - 1; i > -1; --i) {
					// Wraps to row 6 after row 1; for charCurrent 1 with only rows 1 and 3
					// enabled, the scan goes 6, 5, 4, 3 and picks 3; with no other eligible row it
					// returns to charCurrent itself.
					if (i == 0) {
						i = 6;
					}
					if (this.selectData[i][1] == null || this.selectData[i][1].equals("0") || "1".equals(this.selectData[i][3])) {
						continue;
					}
					this.charCurrent = i;
					break;
				}
				this.flick = 0;
				this.flickEffectStart();
			}
			else if ((currentX > this.gestureX && currentX - this.gestureX > 50)
					|| currentX < tapLeft) {
				// Next character (wraps from 6 to 1)
				for (int i = this.charCurrent + 1; i < 8; ++i) {
					// Wraps to row 1 after row 6, skipping disabled rows and URL rows in the same
					// way as the previous-character scan.
					if (i == 7) {
						i = 1;
					}
					if (this.selectData[i][1] == null || this.selectData[i][1].equals("0") || "1".equals(this.selectData[i][3])) {
						continue;
					}
					this.charCurrent = i;
					break;
				}
				this.flick = 1;
				this.flickEffectStart();
			}
			else {
				// Next comment
				this.menu2(null);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		default:
			break;
		}
		// Return
		return true;
	}
	/**
	 * Types allText and voiceUrl as last set by effectEnd, menu2 or changeImageChar.
	 */
	private void startTypeText() {
		if (this.typeTextView != null) {
			typeTextView.startTypeText(allText, voiceUrl);
		}
	}
	private void stopTypeText() {
		if (this.typeTextView != null) {
			this.typeTextView.stopTypeText();
		}
	}
	// Sound
	private void startSe11() {
		// The selection sound plays at 0.3 volume, quieter than the flick sound.
		if (this.sound != null) {
			this.sound.startSe(getId("se11", "raw"), 0.3f);
		}
	}
	/**
	 * Routes Core2 replies by request code: 1 is the JSON, 2 the background, 3 the start
	 * character, and 11 to 16 the per-character images.
	 */
	@Override
	public void recvRequest(int what, String text, Bitmap bitmap) {
		switch (what) {
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			this.recvImageChar(what, bitmap);
			break;
		case 1:
			recvJson(text);
			break;
		case 2:
			recvImageBg(bitmap);
			break;
		case 3:
			recvImageChar(bitmap);
			break;
		default:
			break;
		}
	}
	/**
	 * Message 1 ends a fade transition and message 2 ends a flick; both are posted with delays
	 * matching their animations.
	 */
	@Override
	public void recvMessage(Message msg) {
		switch (msg.what) {
		case 1:
			effectEnd();
			break;
		case 2:
			flickEffectEnd();
			break;
		}
	}
}
