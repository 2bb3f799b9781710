/*
 * Shows a fortune screen: it fetches one JSON document, renders its top comment as HTML and types
 * the bottom comment with voice. The user can replay the typed comment, skip typing by tapping or
 * releasing on the scroll area, or close the screen.
 */
package jp.peldavio.nora;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.TypeTextView;
import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UranaiActivity extends BaseActivity implements Core2.CoreInterface {

	private Core2 core = null;
	private SoundLite sound = null;
	private TypeTextView typeTextView;

	private String topComment      = "";
	private String bottomComment   = "";
	/**
	 * Kept so onClickRepeat can replay the same text and voice.
	 */
	private String bottomCommentVoice  = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Util.log("Uranai: onCreate()");

		core = new Core2(UranaiActivity.this);

		Intent intent = getIntent();
		String url = intent.getStringExtra("jsonUrl");

		setContentView(getId("activity_uranai", "layout"));

		changeFont();

		setupLoading();
		showLoading();

		sound = getSound();
		sound.loadSe(getId("se11", "raw"));		// repeat, close

		ScrollView scrollView = (ScrollView)getView("scrollView");
		if (scrollView != null) {
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {
					// Only finger release skips typing, and returning false lets the scroll view
					// still handle the touch.
					if (m.getAction() == MotionEvent.ACTION_UP)	{
						typeTextView.skipTypeText();
					}
					return false;
				}
			});

			TextView textViewMessage = (TextView)getView("textViewUranaiMessage");
			// typeTextView is created only when the scroll view exists; the null checks elsewhere
			// cover the case where it does not.
			typeTextView = new TypeTextView(textViewMessage, scrollView, sound);
		}

		// Request 1 is the only request; recvRequest ignores other numbers.
		core.sendRequest(1, url);
	}

	private void changeFont() {
		String ttf = "fonts/logo_type_gothic.otf";
		Typeface typeface =
			Typeface.createFromAsset(getAssets(), ttf);
		if (typeface == null)
			return;

		try {
			setTypeface("textViewUranaiInfo", typeface);
			setTypeface("textViewUranaiMessage", typeface);
			setTypeface("textViewUranaiRepeat", typeface);
			setTypeface("textViewUranaiExit", typeface);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		Util.log("Uranai: onPause()");

		if (sound != null) {
			sound.stopBgm();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		Util.log("Uranai: onResume()");

		if (sound != null) {
			// BGM restarts on every resume because onPause stops it.
			sound.startBgm(13, 1.0f);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		Util.log("Uranai: onDestroy()");

		if (core != null) {
			core.remove();
			core = null;
		}

		if (sound != null) {
			sound.stopBgm();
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

	private void startSe11() {

		if (sound != null)
			sound.startSe(getId("se11", "raw"), 0.3f);
	}

	public void onClickSkip(View view) {

		if (typeTextView != null)
			typeTextView.skipTypeText();
	}

	/**
	 * Stops any running typing before restarting it, so the comment replays from the start.
	 */
	public void onClickRepeat(View view) {

		startSe11();

		if (typeTextView != null) {
			typeTextView.stopTypeText();
			typeTextView.startTypeText(bottomComment, bottomCommentVoice);
		}
	}

	public void onClickClose(View view) {

		startSe11();

		if (typeTextView != null) {
			typeTextView.stopTypeText();
		}
		finish();
	}

	private void recvJson(String json) {
		try {
			JSONObject jsonObject;
			jsonObject = new JSONObject(json);
			topComment    = jsonObject.getString("top_comment");
			bottomComment = jsonObject.getString("bottom_comment");
			bottomCommentVoice   = jsonObject.getString("bottom_comment_voice");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		recvJsonPost();
	}

	private void recvJsonPost() {
		TextView textViewInfo = (TextView) getView("textViewUranaiInfo");
		if (textViewInfo != null) {
			// API 24 and above need the explicit mode flag; older versions use the single-argument
			// form.
			if (Build.VERSION.SDK_INT >= 24) {
				textViewInfo.setText(Html.fromHtml(topComment, Html.FROM_HTML_MODE_COMPACT));
			} else {
				textViewInfo.setText(Html.fromHtml(topComment));
			}
		}

		if (typeTextView != null)
			typeTextView.startTypeText(bottomComment, bottomCommentVoice);

		// Loading is hidden only after the text is set and typing has begun.
		hideLoading();
	}

	@Override
	public void recvRequest(int requestNo, String response, Bitmap bitmap) {
		if (requestNo == 1) {
			recvJson(response);
		}
	}

	@Override
	public void recvMessage(Message msg) { }
}
