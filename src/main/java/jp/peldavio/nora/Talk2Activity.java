/*
 * Drives a two-level chapter picker that fetches its content as JSON, shows choices, types out a
 * spoken line, or hands a URL back to the main screen. onCreate sizes the layout and sends the
 * JSON request through Core2, whose replies return via recvRequest. recvJson fills selectData, and
 * recvJsonPost then shows the scene-1 choices and requests the background image. recvImageBg ends
 * the loading overlay. From there the select and menu click handlers move the shared state field
 * between 1, 2 and 3 through changeState, or call closeView to finish.
 */
package jp.peldavio.nora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.TypeTextView;
import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Talk2Activity extends BaseActivity implements Core2.CoreInterface {
	/**
	 * These request codes are passed to core.sendRequest and come back unchanged as the req
	 * argument of recvRequest, which uses them to pick the handler.
	 */
	private static final int REQ_JSON = 1; // 章の選択データ
	private static final int REQ_IMAGE_BG = 2; // 背景画像
	private static final int SBGM_TALK = 7; // トーク画面のBGM
	private static final String URL_PELDAVIO = "http://talk-host.example/member/html5/content/";

	private Core2 core;
	private SoundLite sound;
	private TypeTextView typeTextView;

	/**
	 * In the code, state 1 shows the scene-1 choices, state 2 shows the scene-2 choices, and state
	 * 3 types out a chosen line. Click handlers and the touch listener branch on this value.
	 */
	private int state = 1; // 1:準備中 2:章の選択中 3:表示中
	private String allText = ""; // 表示中に全文表示する用
	private String voiceUrl = ""; // 表示中に音声再生する用
	/**
	 * Slots are indexed from 1: scenes 1 to 2, items 1 to 4, so index 0 of the first two
	 * dimensions is never filled. Scene 1 only gets a name and a url, while scene 2 also gets a
	 * line and a voice path.
	 */
	private String[][][] selectData = new String[3][5][4]; // 章の選択データ
	// [シーン][項番][名前,jsonUrl or null,セリフ,音声パス]

	// サーバから取得したデータ
	private String start_comment_top; // 冒頭のアニメコメントのセリフ(白文字一括)
	private String bg_start; // トーク開始時の背景画像

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("Talk2: onCreate()");
		core = new Core2(this);

		Intent intent = getIntent();
		// Passed straight to the first request. The activity depends on the caller putting this
		// extra.
		String jsonUrl = intent.getStringExtra("jsonUrl");
		SharedPreferences sp = getSharedPreferences("frame",
				Context.MODE_PRIVATE);
		// If the preference was never stored, the width is 0, and the background is laid out as 0
		// by 0.
		int displayWidth = sp.getInt("displayWidth", 0);

		// 画面生成
		int layout_id = getId("activity_talk2", "layout");
		setContentView(layout_id);
		changeFont();
		setupLoading();
		showLoading();

		// 表示位置補正
		LinearLayout.LayoutParams params = null;
		// Keeps a 24:17 aspect ratio. For example, a width of 720 gives 720 / 24 * 17 = 510 pixels
		// high, computed in double and then truncated to int.
		params = new LinearLayout.LayoutParams(displayWidth,
				(int) ((double) displayWidth / 24 * 17));
		setLayoutParams("imageViewTalkBg", params);

		// サウンド
		sound = getSound();
		sound.loadSe(getId("se11", "raw"));

		// テキスト表示
		ScrollView scrollView = (ScrollView) getView("scrollView");
		if (scrollView != null) {
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// A tap only skips typing while text is being shown, so in the choice states
					// it has no effect.
					if (state == 3) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							typeTextView.skipTypeText();
						}
					}
					// Returning false leaves the event unconsumed, so the ScrollView still scrolls
					// normally.
					return false;
				}
			};
			scrollView.setOnTouchListener(touchListener);

			TextView textView = (TextView) getView("textViewTalkFooter");
			typeTextView = new TypeTextView(textView, scrollView, sound);
		}

		// 章の選択データを取得
		core.sendRequest(REQ_JSON, jsonUrl);
	}

	// フォント変更
	private void changeFont() {
		final String fontAsset = "fonts/logo_type_gothic.otf";
		Typeface odawaraPRBd = Typeface.createFromAsset(getAssets(), fontAsset);
		// Without the font, the views keep their default typeface.
		if (odawaraPRBd == null) {
			return;
		}
		try {
			setTypeface("textViewTalkHeader", odawaraPRBd);
			setTypeface("textViewTalkFooter", odawaraPRBd);
			setTypeface("textViewTalkSelect1", odawaraPRBd);
			setTypeface("textViewTalkSelect2", odawaraPRBd);
			setTypeface("textViewTalkSelect3", odawaraPRBd);
			setTypeface("textViewTalkSelect4", odawaraPRBd);
			setTypeface("textViewTalkMenu1", odawaraPRBd);
			setTypeface("textViewTalkMenu2", odawaraPRBd);
			setTypeface("textViewTalkMenu3", odawaraPRBd);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	// 章の選択データを取得
	private void recvJson(String json) {
		try {
			JSONObject wjson = new JSONObject(json);
			// The content value is itself a JSON string, so it is parsed a second time. getString
			// throws if any listed key is absent, so every key below is required.
			JSONObject jsonContent = new JSONObject(wjson.getString("content"));
			start_comment_top = jsonContent.getString("start_comment_top");
			bg_start = jsonContent.getString("bg_start");

			// 1:シーン

			// 名前
			selectData[1][1][0] = jsonContent.getString("select_1_1_name");
			selectData[1][2][0] = jsonContent.getString("select_1_2_name");
			selectData[1][3][0] = jsonContent.getString("select_1_3_name");
			selectData[1][4][0] = jsonContent.getString("select_1_4_name");

			// jsonUrl or null
			selectData[1][1][1] = jsonContent.getString("select_1_1_url");
			selectData[1][2][1] = jsonContent.getString("select_1_2_url");
			selectData[1][3][1] = jsonContent.getString("select_1_3_url");
			selectData[1][4][1] = jsonContent.getString("select_1_4_url");

			// 2:シーン

			// 名前
			selectData[2][1][0] = jsonContent.getString("select_2_1_name");
			selectData[2][2][0] = jsonContent.getString("select_2_2_name");
			selectData[2][3][0] = jsonContent.getString("select_2_3_name");
			selectData[2][4][0] = jsonContent.getString("select_2_4_name");

			// jsonUrl or null
			selectData[2][1][1] = jsonContent.getString("select_2_1_url");
			selectData[2][2][1] = jsonContent.getString("select_2_2_url");
			selectData[2][3][1] = jsonContent.getString("select_2_3_url");
			selectData[2][4][1] = jsonContent.getString("select_2_4_url");

			// セリフ
			selectData[2][1][2] = jsonContent.getString("select_2_1_comment");
			selectData[2][2][2] = jsonContent.getString("select_2_2_comment");
			selectData[2][3][2] = jsonContent.getString("select_2_3_comment");
			selectData[2][4][2] = jsonContent.getString("select_2_4_comment");

			// 音声パス
			selectData[2][1][3] = jsonContent
					.getString("select_2_1_comment_voice");
			selectData[2][2][3] = jsonContent
					.getString("select_2_2_comment_voice");
			selectData[2][3][3] = jsonContent
					.getString("select_2_3_comment_voice");
			selectData[2][4][3] = jsonContent
					.getString("select_2_4_comment_voice");

		} catch (JSONException e) {
			// Any missing or malformed field abandons the screen: closeView(null) only finishes
			// and opens nothing.
			e.printStackTrace();
			closeView(null);
			return;
		}
		// This runs only after all fields parsed, so recvJsonPost never sees a partly filled
		// selectData.
		recvJsonPost();
	}

	// 章の選択データを取得後
	private void recvJsonPost() {
		// 一括セリフ
		setText("textViewTalkHeader", start_comment_top);
		// 選択肢
		changeState(1);
		// 背景画像を取得
		core.sendRequest(REQ_IMAGE_BG, URL_PELDAVIO + bg_start, 0);
	}

	// トーク開始時の背景画像を取得
	private void recvImageBg(Bitmap bitmap) {
		setImageBitmap("imageViewTalkBg", bitmap);

		// Loading stays visible until the background arrives, so the choices are covered until
		// then.
		hideLoading();
	}

	// ----------------------------------------------------------------------
	// Activity ライフサイクル
	// ----------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("Talk2: onDestroy()");

		// Each resource is released and nulled. The null checks elsewhere then skip work after
		// destruction.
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
		removeImage("imageViewTalkBg");

		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.log("Talk2: onPause()");
		if (sound != null) {
			sound.stopBgm();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.log("Talk2: onResume()");
		// onResume also runs after onCreate, so the BGM starts on first display as well as after
		// each onPause.
		if (sound != null) {
			sound.startBgm(SBGM_TALK, 1.0f);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key is not passed to the superclass, so its default handling does not run
			// here. Leaving goes through menu3 or a jump.
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	// ----------------------------------------------------------------------
	// onClick
	// ----------------------------------------------------------------------
	public void select1(View view) {
		if (state == 1) {
			startSe11();
			changeState(2);
		} else {
			select(1);
		}
	}

	public void select2(View view) {
		// Item 2 always jumps, in either scene, and never plays a line.
		if (state == 1) {
			jump(selectData[1][2][1]);
		} else {
			jump(selectData[2][2][1]);
		}
	}

	public void select3(View view) {
		if (state == 1) {
			jump(selectData[1][3][1]);
		} else {
			select(3);
		}
	}

	public void select4(View view) {
		if (state == 1) {
			jump(selectData[1][4][1]);
		} else {
			select(4);
		}
	}

	private void select(int no) {
		startSe11();
		// The line and voice are copied only when moving from state 2. changeState(state + 1) then
		// takes 2 to 3, which starts typing.
		if (state == 2) {
			typeTextView.initMessage(); // 前の隙間消去
			allText = selectData[2][no][2];
			voiceUrl = selectData[2][no][3];
		}
		changeState(state + 1);
	}

	private void jump(String url) {
		closeView(url);
	}

	// 状態変更
	private void changeState(int sta) {
		// Any value other than 1, 2 or 3 matches no branch and leaves state and the views
		// unchanged.
		if (sta == 2) {
			state = 2; // 章の選択中
			setVisibility("scrollView", View.GONE);
			setVisibility("linearLayoutTalkSelect", View.VISIBLE);
			setText("textViewTalkMenu1", getString("talk_button1"));
			setText("textViewTalkMenu2", "");
			setText("textViewTalkFooter", "");

			setText("textViewTalkSelect1", selectData[2][1][0]);
			setText("textViewTalkSelect2", selectData[2][2][0]);
			setText("textViewTalkSelect3", selectData[2][3][0]);
			setText("textViewTalkSelect4", selectData[2][4][0]);
		} else if (sta == 3) {
			state = 3; // 表示中
			setVisibility("scrollView", View.VISIBLE);
			setVisibility("linearLayoutTalkSelect", View.GONE);
			setText("textViewTalkMenu1", getString("talk_button1"));
			setText("textViewTalkMenu2", getString("talk_button4"));
			startTypeText();
		} else if (sta == 1) {
			state = 1; // 準備中
			setVisibility("scrollView", View.GONE);
			setVisibility("linearLayoutTalkSelect", View.VISIBLE);
			setText("textViewTalkMenu1", "");
			setText("textViewTalkMenu2", "");
			setText("textViewTalkFooter", "");

			setText("textViewTalkSelect1", selectData[1][1][0]);
			setText("textViewTalkSelect2", selectData[1][2][0]);
			setText("textViewTalkSelect3", selectData[1][3][0]);
			setText("textViewTalkSelect4", selectData[1][4][0]);
		}
	}

	public void menu1(View view) {
		startSe11();
		stopTypeText();
		// This steps back one level: 3 returns to the scene-2 list and 2 to the scene-1 list. From
		// 1 it gives 0, which changeState ignores.
		changeState(state - 1);
	}

	/**
	 * Always returns to the scene-1 list, whatever the current level.
	 */
	public void menu2(View view) {
		startSe11();
		stopTypeText();
		changeState(1);
	}

	public void menu3(View view) {
		startSe11();
		closeView(null);
	}

	// Activityを閉じる
	private void closeView(String url) {
		stopTypeText();
		// A null or empty url only closes the screen. Otherwise the main activity is started with
		// action and extra loadUrl, if getMainClass returns an intent.
		if (url != null && !url.isEmpty()) {
			Intent intent = getMainClass();
			if (intent != null) {
				intent.setAction("loadUrl");
				intent.putExtra("loadUrl", url);
				startActivity(intent);
			}
		}
		// The activity finishes in every case, including after the main activity is started.
		finish();
	}

	// 表示開始
	private void startTypeText() {
		// It types allText and voiceUrl as set by the last select call.
		if (typeTextView != null) {
			typeTextView.startTypeText(allText, voiceUrl);
		}
	}

	// 表示終了
	private void stopTypeText() {
		if (typeTextView != null) {
			typeTextView.stopTypeText();
		}
	}

	// SE "se11"
	private void startSe11() {
		if (sound != null) {
			sound.startSe(getId("se11", "raw"), 0.3f);
		}
	}

	// ----------------------------------------------------------------------
	// Core2.CoreInterface
	// ----------------------------------------------------------------------
	@Override
	public void recvRequest(int req, String text, Bitmap bitmap) {
		// Request codes other than the two above are ignored.
		switch (req) {
		case REQ_JSON:
			recvJson(text);
			break;
		case REQ_IMAGE_BG:
			recvImageBg(bitmap);
			break;
		}
	}

	/**
	 * This handler is left empty, so no Core2 message changes this screen.
	 */
	@Override
	public void recvMessage(Message message) {
	}
}
