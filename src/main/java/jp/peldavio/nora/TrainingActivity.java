/*
 * Runs a three-step training scene: it loads a JSON script, shows a character image with a typed
 * opening comment, lets the user pick one of three commands, then shows the result and returns to
 * the main screen. Data arrives through Core2 requests that land in recvRequest: request 1 is the
 * JSON, 2 is the character image and 3 is an optional result image. Screen changes are driven by
 * two chained animations on the effect layer, and the shared state counter decides what each
 * animation end does. A weakly held handler blinks the selection and next markers every 500 ms
 * until onDestroy.
 */
package jp.peldavio.nora;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.TypeTextView;
import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingActivity extends BaseActivity implements Core2.CoreInterface {

	private Core2 core = null;
	private TimerHandler timerHandler = null;
	private SoundLite sound = null;
	private TypeTextView typeTextView;
	private int displayWidth;
	/**
	 * Step counter: 0 while choosing a command, 1 after the first effect (event shown), 2 after
	 * the second (result shown).
	 */
	private int state = 0;
	/**
	 * Set while an effect animation runs so nextCommand ignores taps until effectSet2 ends.
	 */
	private boolean nextLock = false;
	/**
	 * Selection marker text; leading newlines push it down to the second or third command row, and
	 * timerProcess restores it on each blink.
	 */
	private String mark;

	// 変更要素
	private String imageBg   = "";
	private String allText  = "";

	private String imageFileChar   = "";
	/**
	 * A value containing "-" means no result image is downloaded and a built-in background is
	 * used, with "-f" choosing the failed one.
	 */
	private String imageFileResult = "";

	private String startCommentVoice = "";

	private String eventCommentTop = "";
	private String eventCommentBelow = "";
	private String eventCommentVoice = "";

	private String resultCommentTop   = "";
	private String resultCommentBelow = "";
	private String resultCommentVoice = "";

	private String event1CommentTop   = "";
	private String event2CommentTop   = "";
	private String event3CommentTop   = "";

	private String event1CommentVoice = "";
	private String event2CommentVoice = "";
	private String event3CommentVoice = "";

	/**
	 * Result image from request 3; it stays null if that request is never made or has not
	 * returned.
	 */
	private Bitmap bitmapMaterial = null;

	/**
	 * effectSet1 brings the effect layer in and effectSet2 takes it out; content is swapped
	 * between the two.
	 */
	private AnimationSet effectSet1 = null;
	private AnimationSet effectSet2 = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Util.log("Training: onCreate()");

		core = new Core2(TrainingActivity.this);
		timerHandler = new TimerHandler(this);

		Intent intent = getIntent();
		String url = intent.getStringExtra("jsonUrl");

		SharedPreferences prefs = getSharedPreferences("frame", MODE_PRIVATE);
		// Defaults to 0 if no width was saved under the "frame" preferences, which would give
		// zero-sized layouts and animation offsets.
		displayWidth = prefs.getInt("displayWidth", 0);
		int displayHeight = prefs.getInt("displayHeight", 0);

		setContentView(getId("activity_training", "layout"));

		changeFont();

		setupLoading();
		showLoading();

		// Height keeps a 23:26 ratio, e.g. width 1080 gives (int)(1080 / 23 * 26) = 1220.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
			displayWidth,
			(int)(displayWidth / 23f * 26f));
		setLayoutParams("imageViewTraining", layout);

		// アニメーション準備
		AlphaAnimation effectAlpha1 =
			new AlphaAnimation(0.0f, 0.7f);
		AlphaAnimation effectAlpha2 =
			new AlphaAnimation(0.7f, 0.0f);
		TranslateAnimation effectMove1 =
			new TranslateAnimation(-displayWidth, 0, 0, 0);
		TranslateAnimation effectMove2 =
			new TranslateAnimation(0, displayWidth, 0, 0);
		// The same rotation object is added to both sets, pivoting at the screen centre.
		RotateAnimation effectRotate =
			new RotateAnimation(0, 360, displayWidth / 2f, displayHeight / 2f);

		effectSet1 = new AnimationSet(true);
		effectSet1.addAnimation(effectAlpha1);
		effectSet1.addAnimation(effectMove1);
		effectSet1.addAnimation(effectRotate);
		effectSet1.setDuration(600);
		effectSet1.setInterpolator(new DecelerateInterpolator(1.0f));

		effectSet2 = new AnimationSet(true);
		effectSet2.addAnimation(effectAlpha2);
		effectSet2.addAnimation(effectMove2);
		effectSet2.addAnimation(effectRotate);
		effectSet2.setDuration(600);
		effectSet2.setInterpolator(new DecelerateInterpolator(1.0f));

		effectSet1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Each completed fade-in advances the step, so the first effect shows the event
				// and the second shows the result.
				state++;
				if (state == 1) {
					startTraning();
				} else if (state == 2) {
					finishTraning();
				}
				// The fade-out starts only after the content swap, so the change happens while the
				// layer is covering the screen.
				startAnimation("linearLayoutTrainingEffect", effectSet2);
			}
		});

		effectSet2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation)	{
				setVisibility("linearLayoutTrainingEffect", View.GONE);

				// タイプ開始
				if (state == 1) {
					if (typeTextView != null)
						typeTextView.startTypeText(eventCommentTop, eventCommentVoice);
				} else if (state == 2) {
					// When the result has its own downloaded image, the result voice is cleared
					// and the result text is typed silently.
					if (!imageFileResult.contains("-"))
						resultCommentVoice = "";

					if (typeTextView != null)
						typeTextView.startTypeText(resultCommentTop, resultCommentVoice);
				}
				// Taps on next are accepted again only now that the whole effect has finished.
				nextLock = false;
			}
		});

		sound = getSound();
		sound.loadSe(getId("se11", "raw"));			// コマンド
		sound.loadSe(getId("jingle15", "raw"));		// 結果
		sound.loadSe(getId("jingle16", "raw"));		// 結果

		mark =  "\u25ba";

		TextView textView =
			(TextView)getView("textViewTrainingTop");
		typeTextView = new TypeTextView(textView, null, sound);

		// Only the JSON is requested here; image requests follow from recvJson once file names are
		// known.
		core.sendRequest(1, url);
	}

	private void changeFont() {
		String ttf = "fonts/logo_type_gothic.otf";
		Typeface typeface =
			Typeface.createFromAsset(getAssets(), ttf);
		// Without a typeface the views keep their default font.
		if (typeface == null)
			return;

		try {
			setTypeface("textViewTrainingTop", typeface);
			setTypeface("textViewTrainingCommandMark", typeface);
			setTypeface("textViewTrainingCommandMental", typeface);
			setTypeface("textViewTrainingCommandPhysical", typeface);
			setTypeface("textViewTrainingCommandBattle", typeface);
			setTypeface("textViewTrainingBelow", typeface);
			setTypeface("textViewTrainingNextMark", typeface);
			setTypeface("textViewTrainingNext", typeface);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		Util.log("Training: onDestroy()");

		// The handler reposts messages with what 0, so this removes the pending blink and stops
		// the loop.
		if (timerHandler != null) {
			timerHandler.removeMessages(0);
			timerHandler = null;
		}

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

		// The result bitmap is owned by this activity and is recycled here.
		if (bitmapMaterial != null) {
			bitmapMaterial.recycle();
			bitmapMaterial = null;
		}

		removeImage("imageViewTraining");

		System.runFinalization();
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super bypasses the default back handling, so the back
		// key does not leave this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {

		super.onPause();
		Util.log("Training: onPause()");

		if (sound != null) {
			sound.stopBgm();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		Util.log("Training: onResume()");

		if (sound != null) {
			// BGM restarts on every resume because onPause stops it.
			sound.startBgm(4, 1.0f);
		}
	}

	public void onClickSkip(View view) {

		if (typeTextView != null)
			typeTextView.skipTypeText();
	}

	/**
	 * Copies the first event's texts into the active event fields, highlights the battle row and
	 * starts the transition; the other two command methods do the same for events 2 and 3.
	 */
	public void battleCommand(View view) {

		imageBg =  "training_bg_1";
		eventCommentTop   = event1CommentTop;
		eventCommentBelow = getString("training_select1");
		eventCommentVoice = event1CommentVoice;

		mark = "\u25ba";
		setText("textViewTrainingCommandMark", mark, Color.YELLOW);
		setTextColor("textViewTrainingCommandBattle", Color.YELLOW);
		setTextColor("textViewTrainingCommandPhysical", Color.WHITE);
		setTextColor("textViewTrainingCommandMental", Color.WHITE);
		startEffect();
	}

	public void physicalCommand(View view) {

		imageBg =  "training_bg_2";
		eventCommentTop   = event2CommentTop;
		eventCommentBelow = getString("training_select2");
		eventCommentVoice = event2CommentVoice;

		mark = "\n" + "\u25ba";
		setText("textViewTrainingCommandMark", mark, Color.YELLOW);
		setTextColor("textViewTrainingCommandBattle", Color.WHITE);
		setTextColor("textViewTrainingCommandPhysical", Color.YELLOW);
		setTextColor("textViewTrainingCommandMental", Color.WHITE);
		startEffect();
	}

	public void mentalCommand(View view) {

		imageBg =  "training_bg_3";
		eventCommentTop   = event3CommentTop;
		eventCommentBelow = getString("training_select3");
		eventCommentVoice = event3CommentVoice;

		mark = "\n\n" + "\u25ba";
		setText("textViewTrainingCommandMark", mark, Color.YELLOW);
		setTextColor("textViewTrainingCommandBattle", Color.WHITE);
		setTextColor("textViewTrainingCommandPhysical", Color.WHITE);
		setTextColor("textViewTrainingCommandMental", Color.YELLOW);
		startEffect();
	}

	public void nextCommand(View view) {

		// Ignored before any command is chosen (state 0) and while an effect is running.
		if (state == 0 || nextLock)
			return;

		if (state == 1) {
			startEffect();
		} else if(state==2) {
			finishActivity();
		}
	}

	private void startEffect() {

		// Locked before the animation starts; unlocked at the end of effectSet2.
		nextLock = true;

		if (sound != null) {
			sound.stopTypeSe();
			sound.startSe(getId("se11", "raw"), 0.3f);
		}

		startAnimation("linearLayoutTrainingEffect", effectSet1);
	}

	private void startTraning() {

		if (typeTextView != null) {
			typeTextView.stopTypeText();
		}

		// imageBg was set by the chosen command method before the effect began.
		setBackgroundResource("imageViewTraining", imageBg);
		setText("textViewTrainingTop", "");
		setText("textViewTrainingBelow", eventCommentBelow);

		setVisibility("relativeLayoutTrainingCommand", View.GONE);	// コマンド選択
		setVisibility("textViewTrainingCommandMark", View.GONE);	// 選択反転
		setVisibility("linearLayoutTrainingCommand", View.GONE);
		setVisibility("linearLayoutTrainingNext", View.VISIBLE);	// 次へ
		setVisibility("textViewTrainingBelow", View.VISIBLE);		// コメント
	}

	private void finishTraning() {

		if (typeTextView != null) {
			typeTextView.stopTypeText();
		}

		setText("textViewTrainingTop", "");
		setText("textViewTrainingBelow", resultCommentBelow);

		// A downloaded result image shrinks the image view and replaces the background; otherwise
		// the background is picked from the "-f" marker.
		if (!imageFileResult.contains("-")) {
			changeImageViewSize();
			ImageView iv = (ImageView)getView("imageViewTraining");
			if (iv != null) {
				iv.setImageBitmap(bitmapMaterial);
				iv.setBackground(null);
			}
		} else {
			setBackgroundResource("imageViewTraining",
								  imageFileResult.contains("-f") ?
								  "training_bg_failed" : "training_bg_success");
		}

		// The "-f" marker also picks the jingle, and the BGM is halved so it plays over it.
		String jingle = (imageFileResult.contains("-f") ? "jingle16" : "jingle15");
		if (sound != null) {
			sound.setVolumeBgm(0.5f);
			sound.startSe(getId(jingle, "raw"), 1.0f);
		}
	}

	private void changeImageViewSize() {
		int w = displayWidth;
		// Result image uses a 24:17 ratio, e.g. width 1080 gives (int)(1080 / 24 * 17) = 765.
		int h = (int)(displayWidth / 24d * 17d);
		LinearLayout.LayoutParams layoutParams =
			new LinearLayout.LayoutParams(w, h);
		setLayoutParams("imageViewTraining", layoutParams);

		LinearLayout layout =
			(LinearLayout) getView("linearLayoutTrainingBelow");
		if (layout != null) {
			ViewGroup.MarginLayoutParams marginParams =
				(ViewGroup.MarginLayoutParams) layout.getLayoutParams();
			// Margins of the lower text area are cleared to fit the shorter image.
			marginParams.setMargins(0, 0, 0, 0);
			layout.setLayoutParams(marginParams);
		}
	}

	private void timerProcess() {

		// Toggles each tick, blinking the next marker and swapping the selection marker with a
		// blank so both flash together.
		if (getVisibility("textViewTrainingNextMark") == View.VISIBLE) {
			setVisibility("textViewTrainingNextMark", View.GONE);	// 次へ
			setText("textViewTrainingCommandMark", "\u3000");	// 選択反転
		} else {
			setVisibility("textViewTrainingNextMark", View.VISIBLE);	// 次へ
			setText("textViewTrainingCommandMark", mark);	// 選択反転
		}
	}

	private void finishActivity() {

		try {
			if (typeTextView != null) {
				typeTextView.stopTypeText();
			}
			String className;
			// UI version 3 and above names the main class in a string resource; older UIs choose
			// between two fixed classes from a saved preference.
			if (getUi() >= 3) {
				// 新UIはmain_classに記載あり
				className = getString("main_class");
			} else {
				// 旧UIは設定を見て判断
				SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
				boolean classicCheck = prefs.getBoolean("classicCheck", false);
				className = classicCheck ? "UI1MainActivity" : "UI2MainActivity";
			}
			String fullName = getPackageName() + "." + className;
			Intent intent = new Intent(getApplicationContext(),
									   Class.forName(fullName));
			intent.setAction("showMypage");
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		finish();
	}

	private void recvJson(String json) {

		try {
			JSONObject jsonObject;
			JSONObject jsonContents;
			jsonObject = new JSONObject(json);
			// The "content" field holds JSON encoded as a string, so it is parsed a second time.
			jsonContents = new JSONObject(jsonObject.getString("content"));

			String comment =
				jsonContents.getString("start_comment_top");

			imageFileChar = jsonContents.getString("bg_start");
			imageFileResult = jsonContents.getString("bg_result");

			event1CommentTop =
				jsonContents.getString("event1_comment_top");
			event2CommentTop =
				jsonContents.getString("event2_comment_top");
			event3CommentTop =
				jsonContents.getString("event3_comment_top");

			resultCommentTop   = jsonContents.getString("result_comment_top");
			resultCommentBelow = jsonContents.getString("result_comment_below");

			startCommentVoice =
				jsonContents.getString("start_comment_voice");
			event1CommentVoice =
				jsonContents.getString("event1_comment_voice");
			event2CommentVoice =
				jsonContents.getString("event2_comment_voice");
			event3CommentVoice =
				jsonContents.getString("event3_comment_voice");
			resultCommentVoice =
				jsonContents.getString("result_comment_voice");

			allText = comment;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 画像取得
		recvJsonPost();
	}

	private void recvJsonPost() {

		/* 画像取得（1回目） */
		String imgUrl =
			"http://game.example/html/new_char2/640/" + imageFileChar;
		core.sendRequest(2, imgUrl, 0);

		// Request 3 is made only when the result name has no "-", matching the check in
		// finishTraning.
		if (!imageFileResult.contains("-")) {
			/* 画像取得（2回目） */
			String imgUrlResult =
				"http://game.example/member/html5/game/images/train/" +
				imageFileResult;
			core.sendRequest(3, imgUrlResult, 0);
		}
	}

	private void recvImageChar(Bitmap bitmap) {

		setImageBitmap("imageViewTraining", bitmap);
		hideLoading();

		if (typeTextView != null) {
			typeTextView.startTypeText(allText, startCommentVoice);
		}

		// Starts the blink loop; the handler reposts itself every 500 ms.
		if (timerHandler != null) {
			timerHandler.sendEmptyMessage(0);
		}
	}

	private void recvImageMaterial(Bitmap bitmap) {

		bitmapMaterial = bitmap;
	}

	@Override
	public void recvRequest(int requestNo, String text, Bitmap bitmap) {

		// Dispatches on the request number given to core.sendRequest: 1 JSON, 2 character image, 3
		// result image.
		if (requestNo == 1) {
			recvJson(text);
		} else if (requestNo == 2) {
			recvImageChar(bitmap);
		} else if (requestNo == 3) {
			recvImageMaterial(bitmap);
		}
	}

	@Override
	public void recvMessage(Message msg) { }

	/**
	 * Holds the activity weakly so pending messages do not keep it alive; once it is collected the
	 * loop stops reposting.
	 */
	private static class TimerHandler extends Handler {

		private WeakReference<TrainingActivity> reference;

		private TimerHandler(TrainingActivity activity) {
			reference = new WeakReference<TrainingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			TrainingActivity activity = null;
			if (reference != null) {
				activity = reference.get();
			}
			if (activity == null)
				return;

			activity.timerProcess();

			// A new message has what 0, so onDestroy's removeMessages(0) cancels it.
			sendMessageDelayed(new Message(), 500);
		}
	}
}
