/*
 * Plays a battle screen whose outcome is fixed by the server: onCreate asks Core2 for the battle
 * JSON, and recvRequest hands the reply to recvJson, which fills the stats and the per-turn
 * tables, then requests the support images and the enemy picture. Taps on attack, next and skip
 * move a shared state counter (0–2 player turns, 3–5 enemy turns, 6 done) and a result code. Each
 * turn either shows its text at once or starts a timed effect whose steps are scheduled on Core2
 * and handled in recvMessage by the same codes, and the last step shows the turn text and advances
 * state. A self-reposting TimerHandler blinks the command marks every 500 ms. After the win or
 * lose message, the next tap opens the main screen with the game URL and closes this one.
 */
package jp.peldavio.nora;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Core2.CoreInterface so that request replies arrive in recvRequest and scheduled
 * effect steps arrive in recvMessage.
 */
public class UserBattleActivity extends BaseActivity implements Core2.CoreInterface
{
	private Core2 core;
	private TimerHandler timerHandler;

	// プレイヤーステータス
	private int playerwin = 0;		// プレイヤー勝利フラグ(勝者判定フラグ)
	private int level = 1;		// プレイヤーレベル
	private int atk = 1;		// プレイヤー攻撃力
	private int guard = 1;		// プレイヤー防御力
	private int pspeed = 1;		// プレイヤー素早さ

	// 進行状態
	private int state = 0;
	/**
	 * 0 while turns are still playing; 1 or 2 (taken from playerwin) once the win or lose message
	 * is due; 4 after that message is shown, so the next tap leaves the screen.
	 */
	private int result = 0;

	/**
	 * 0 while the attack command waits for its first tap, 1 after attack or skip; it blocks repeat
	 * attack taps and makes timerProcess blink NEXT instead of the command mark.
	 */
	private int commandLock = 0;

	/**
	 * Milliseconds per fade step, also used as the spacing of the scheduled attack and damage
	 * steps, so each of those effects finishes 4 × 100 = 400 ms after it starts.
	 */
	private int alphaDuration = 100;
	/**
	 * Milliseconds per slide; a support sequence slides in at 0, slides out at 2 × 500 = 1000 ms
	 * and finishes at 3 × 500 = 1500 ms.
	 */
	private int translateDuration = 500;

	private String mark = "\u25BA";
	/**
	 * Replaced in onCreate by the mark between two newlines; timerProcess toggles it beside the
	 * attack command.
	 */
	private String commandMark = mark;

	// プレイヤー詳細
	private String occupation = "";		// プレイヤー職業
	private String name_player = "";		// プレイヤー名前
	private String textatk = "";		// 攻撃力について
	private String skillattack = ""; 	// 攻撃スキル

	// NPC詳細
	private String enemy_name = "";		// NPC名
	private String enemy_img = "";		// NPC画像

	/**
	 * Handed to the next screen as the loadUrl extra when this screen is left.
	 */
	private String gameurl = "";

	// SUPPORT
	// [x][ターン]: 各ターンの行動
	// [0]: テキスト
	// [1]: 画像名
	// [2]: 失敗フラグ
	// [3]: タイプ
	private String[][] playerData = new String[4][3];
	/**
	 * Same layout as playerData, but its column is the enemy turn, read as state - 3 while state
	 * is 3 to 5. A fail value of "1" with "buff" in the image name is shown as text only, and type
	 * "2" marks a support turn.
	 */
	private String[][] enemyData = new String[4][3];
	/**
	 * Indexed by turn and filled by requests 10–12 (player) and 20–22 (enemy); a slot stays null
	 * when that turn's type is not "2".
	 */
	private Bitmap[] bitmapSupportPlayer = new Bitmap[3];
	private Bitmap[] bitmapSupportEnemy = new Bitmap[3];

	private SoundLite sound;

	// アニメーション
	private AlphaAnimation attackAlphaStart = null;
	private AlphaAnimation attackAlphaEnd = null;
	private AlphaAnimation damageAlphaStart = null;
	private AlphaAnimation damageAlphaEnd = null;
	/**
	 * The support image sits one screen width left of its place (negative margin set in onCreate),
	 * so these X offsets count from there: the player image slides in from the left and out to the
	 * right, and the enemy image enters from the right and leaves to the left.
	 */
	private TranslateAnimation supportPlayerInTranslate = null;
	private TranslateAnimation supportPlayerOutTranslate = null;
	private TranslateAnimation supportEnemyInTranslate = null;
	private TranslateAnimation supportEnemyOutTranslate = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.log("UserBattle: onCreate()");
		core = new Core2(this);
		timerHandler = new TimerHandler(this);

		// パラメータ
		Intent intent = getIntent();
		// The URL of the battle JSON; it is sent as request 1 at the end of onCreate.
		String jsonUrl = intent.getStringExtra("jsonUrl");

		// 画面サイズ
		SharedPreferences frame = getSharedPreferences("frame", Activity.MODE_PRIVATE);
		// Falls back to 0 when nothing was stored, which makes every image size and slide distance
		// below zero.
		int displayWidth = frame.getInt("displayWidth", 0);

		setContentView(getId("activity_user_battle", "layout"));
		changeFont();
		setupLoading();
		// The loading view stays up until recvImageChar receives the enemy picture.
		showLoading();

		// コマンドサイン
		commandMark = "\n" + mark + "\n";

		// コマンドサインブリンキング
		timerHandler.sendEmptyMessage(0);

		// アニメーションの初期化
		attackAlphaStart = new AlphaAnimation(1.0f, 0.1f);
		attackAlphaStart.setDuration(alphaDuration);
		attackAlphaEnd = new AlphaAnimation(0.1f, 1.0f);
		attackAlphaEnd.setDuration(alphaDuration);
		damageAlphaStart = new AlphaAnimation(0, 0.8f);
		damageAlphaStart.setDuration(alphaDuration);
		damageAlphaEnd = new AlphaAnimation(0.8f, 0);
		damageAlphaEnd.setDuration(alphaDuration);
		// setFillAfter keeps the image at its end position after sliding in; the out animations
		// have no fill because the finish step hides the image anyway.
		supportPlayerInTranslate = new TranslateAnimation(0, displayWidth, 0, 0);
		supportPlayerInTranslate.setDuration(translateDuration);
		supportPlayerInTranslate.setInterpolator(new DecelerateInterpolator(1.0f));
		supportPlayerInTranslate.setFillAfter(true);
		supportPlayerOutTranslate = new TranslateAnimation(displayWidth, displayWidth * 2, 0, 0);
		supportPlayerOutTranslate.setDuration(translateDuration);
		supportPlayerOutTranslate.setInterpolator(new DecelerateInterpolator(1.0f));
		supportEnemyInTranslate = new TranslateAnimation(displayWidth * 2, displayWidth, 0, 0);
		supportEnemyInTranslate.setDuration(translateDuration);
		supportEnemyInTranslate.setInterpolator(new DecelerateInterpolator(1.0f));
		supportEnemyInTranslate.setFillAfter(true);
		supportEnemyOutTranslate = new TranslateAnimation(displayWidth, 0, 0, 0);
		supportEnemyOutTranslate.setDuration(translateDuration);
		supportEnemyOutTranslate.setInterpolator(new DecelerateInterpolator(1.0f));

		// 画像サイズ
		int imageHeight = (int) (displayWidth / 23.f * 26.f);
		RelativeLayout.LayoutParams lParams = null;
		// Height is width × 26 / 23, e.g. 460 px wide gives 520 px; the character image, the NEXT
		// overlay and the damage effect share this box.
		lParams = new RelativeLayout.LayoutParams(displayWidth, imageHeight);
		setLayoutParams("imageViewVersusChar", lParams);
		setLayoutParams("linearLayoutVersusNext", lParams);
		setLayoutParams("relativeLayoutVersusEffect", lParams);
		lParams = new RelativeLayout.LayoutParams(displayWidth, imageHeight);
		// A left margin of -displayWidth starts the support image just off screen, where the
		// translate offsets are measured from.
		lParams.setMargins(-displayWidth, 0, 0, 0);
		setLayoutParams("imageViewVersusSupport", lParams);

		sound = getSound();

		// Preloads se11 for taps, se17 for the attack flash, se18 for damage and se19 for support
		// slides.
		sound.loadSe(getId("se11", "raw"));
		sound.loadSe(getId("se17", "raw"));
		sound.loadSe(getId("se18", "raw"));
		sound.loadSe(getId("se19", "raw"));

		// Everything else is driven by the reply, which recvRequest routes to recvJson.
		core.sendRequest(1, jsonUrl);
	}

	private void changeFont()
	{
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/logo_type_gothic.otf");

		if (font == null)
			return;

		// The first RuntimeException stops the remaining views from getting the font; those views
		// keep their default typeface.
		try {
			setTypeface("textViewVersusInfo", font);
			setTypeface("textViewVersusSkipMark", font);
			setTypeface("textViewVersusSkip", font);
			setTypeface("textViewVersusNext", font);
			setTypeface("textViewVersusCommandMark", font);
			setTypeface("textViewVersusCommandAttack", font);
			setTypeface("textViewVersusName", font);
			setTypeface("textViewVersusJob", font);
			setTypeface("textViewVersusLevel", font);
			setTypeface("textViewVersusAtk", font);
			setTypeface("textViewVersusInfo", font);
			setTypeface("textViewVersusGuard", font);
			setTypeface("textViewVersusSpeed", font);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Util.log("UserBattle: onDestroy()");

		if (timerHandler != null) {
			// The first sendEmptyMessage(0) and every repost of new Message() carry what 0, so
			// this removes the pending tick and ends the blink loop.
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

		removeImage("imageViewVersusChar");
		removeImage("imageViewVersusSupport");

		System.runFinalization();
		System.gc();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Util.log("UserBattle: onPause()");

		if (sound != null)
			sound.stopBgm();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Util.log("UserBattle: onResume()");

		if (sound != null)
			sound.startBgm(2, 1.0f);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is not passed to the default handler and is reported as unhandled, so
		// default back handling does not start from this key press.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;

		return super.onKeyDown(keyCode, event);
	}

	private void timerProcess()
	{
		// コマンドサインブリンキング
		if (commandLock == 1) {
			// The skip mark blinks in both modes, one change per 500 ms tick.
			if (getVisibility("textViewVersusSkipMark") == View.VISIBLE) {
				setVisibility("textViewVersusSkipMark", View.GONE);
				setText("textViewVersusCommandMark", "");
			} else {
				setVisibility("textViewVersusSkipMark", View.VISIBLE);
			}
			// While locked, NEXT alternates with and without the leading mark on each tick.
			TextView textViewVersusNext = (TextView)getView("textViewVersusNext");

			if (textViewVersusNext != null) {
				if (textViewVersusNext.getText().toString().equals("NEXT"))
					textViewVersusNext.setText(mark + "NEXT");
				else
					textViewVersusNext.setText("NEXT");
			}
		} else {
			// Before the first attack, the command mark blinks in step with the skip mark.
			if (getVisibility("textViewVersusSkipMark") == View.VISIBLE) {
				setVisibility("textViewVersusSkipMark", View.GONE);
				setText("textViewVersusCommandMark", "");
			} else {
				setVisibility("textViewVersusSkipMark", View.VISIBLE);
				setText("textViewVersusCommandMark", commandMark);
			}
		}

	}

	public void attackCommand(View view)
	{
		// Only the first attack tap counts; later ones do nothing.
		if (commandLock == 1)
			return;

		if (sound != null)
			sound.startSe(getId("se11", "raw"), 0.3f);

		commandLock = 1;
		// The first player turn always starts with the attack flash, whatever turn 0's type or
		// fail flag; its finish step shows turn 0's text and sets state to 1.
		showEffectAttack();
	}

	public void skipCommand(View view)
	{
		setText("textViewVersusSkip", "　");
		setText("textViewVersusSkipMark", "　");
		setVisibility("linearLayoutVersusNext", View.VISIBLE);

		commandLock = 1;
		// Jumping to state 6 bypasses all turns; since result is set here, the call below shows
		// the win or lose message at once and the following tap leaves.
		state = 6;
		result = (playerwin == 1) ? 1 : 2;
		nextCommand(null);
	}

	public void nextCommand(View view)
	{
		try {
			// The leaving tap (result 4) plays no sound.
			if (result != 4 && sound != null)
				sound.startSe(getId("se11", "raw"), 0.3f);

			if (result == 0) {
				// In each animated branch NEXT is hidden until the effect's finish step shows it
				// again, and state advances only in that step; a failed buff just shows its text
				// and advances state here.
				if (state < 3) {
					// player
					if (playerData[2][state].equals("1") && playerData[1][state].contains("buff")) {
						setText("textViewVersusInfo", playerData[0][state]);
						state++;
					} else if (playerData[3][state].equals("2")) {
						setImageBitmap("imageViewVersusSupport", bitmapSupportPlayer[state]);
						setVisibility("imageViewVersusSupport", View.VISIBLE);
						setVisibility("linearLayoutVersusNext", View.GONE);
						showEffectSupportPlayer();
					} else {
						setVisibility("linearLayoutVersusNext", View.GONE);
						showEffectAttack();
					}
				} else if (state == 3 && !enemyData[3][0].equals("2") && !(enemyData[2][0].equals("1") && enemyData[1][0].contains("buff"))) {
					// enemy
					setVisibility("linearLayoutVersusNext", View.GONE);
					// State 3 plays the damage flash here only for a plain, non-support enemy turn
					// 0.
					showEffectDamege();
				} else {
					// Enemy turns use columns state - 3. State 3 plays the damage effect above
					// only for a plain attack in column 0; support turns and failed buffs there come here.
					if (enemyData[2][state - 3].equals("1") && enemyData[1][state - 3].contains("buff")) {
						setText("textViewVersusInfo", enemyData[0][state - 3]);
						state++;

						// E.g. a failed enemy buff at state 5 makes state 6 and sets result here,
						// and this call ends; the next tap shows the message.
						if (state >= 6) {	// 勝敗判定
							result = (playerwin == 1) ? 1 : 2;
						} else
							return;
					} else if (enemyData[3][state - 3].equals("2")) {
						setImageBitmap("imageViewVersusSupport", bitmapSupportEnemy[state - 3]);
						setVisibility("imageViewVersusSupport", View.VISIBLE);
						setVisibility("linearLayoutVersusNext", View.GONE);
						showEffectSupportEnemy();
					} else {
						setVisibility("linearLayoutVersusNext", View.GONE);
						showEffectDamege();
					}
				}
			} else if (result == 1) {
				// Shows the outcome text and sets result to 4 so the next tap opens the next
				// screen.
				setText("textViewVersusInfo", getString("battle_win", enemy_name) + "\n");
				result = 4;
			} else if (result == 2) {
				setText("textViewVersusInfo", getString("battle_lose", enemy_name));
				result = 4;
			} else if (result == 4) {
				try {
					String nextClass;

					// 選択中のUI画面
					if (getUi() >= 3) {
						// UI3
						nextClass = getString("main_class");
					} else {
						// UI1/UI2
						SharedPreferences config = getSharedPreferences("config", Activity.MODE_PRIVATE);
						// Defaults to false, which picks UI2MainActivity.
						boolean classic = config.getBoolean("classicCheck", false);

						if (classic)
							nextClass = "UI1MainActivity";
						else
							nextClass = "UI2MainActivity";
					}

					// The class is looked up by package name plus simple name; on
					// ClassNotFoundException the error is only printed and finish still runs, so
					// the screen closes without opening another.
					String className = getPackageName() + "." + nextClass;
					Intent intent = new Intent(getApplicationContext(), Class.forName(className));
					intent.setAction("loadUrl");
					intent.putExtra("loadUrl", gameurl);
					startActivity(intent);
				} catch (java.lang.ClassNotFoundException e) {
					e.printStackTrace();
				}

				finish();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void showEffectSupportPlayer()
	{
		// Codes 1, 2 and 3 reach recvMessage as slide in, slide out and finish.
		core.sendMessageDelayed(1, 0);
		core.sendMessageDelayed(2, translateDuration * 2);
		core.sendMessageDelayed(3, translateDuration * 3);

		if (sound != null)
			sound.startSe(getId("se19", "raw"), 1.0f);
	}

	private void showEffectSupportPlayerFinish()
	{
		setVisibility("imageViewVersusSupport", View.GONE);

		// Nothing more happens once the player turns are over; otherwise fail "0" plays the attack
		// flash before the text, and any other flag shows the text at once.
		if (state > 2)
			return;

		// player攻撃
		if (playerData[2][state].equals("0"))
			showEffectAttack();
		else
			showEffectAttackFinish();
	}

	private void showEffectSupportEnemy()
	{
		// Codes 4, 5 and 6 reach recvMessage as enemy slide in, slide out and finish.
		core.sendMessageDelayed(4, 0);
		core.sendMessageDelayed(5, translateDuration * 2);
		core.sendMessageDelayed(6, translateDuration * 3);

		if (sound != null)
			sound.startSe(getId("se19", "raw"), 1.0f);
	}

	private void showEffectSupportEnemyFinish()
	{
		setVisibility("imageViewVersusSupport", View.GONE);

		// At state 6 the image is only hidden; otherwise fail "0" plays the damage flash first and
		// any other flag goes straight to the finish step.
		if (state == 6)
			return;

		// enemy攻撃
		if (enemyData[2][state - 3].equals("0"))
			showEffectDamege();
		else
			showEffectDamegeFinish();
	}

	private void showEffectAttack()
	{
		// Codes 7 and 8 fade the character out and back twice, 100 ms apart, and code 9 runs the
		// finish step at 400 ms.
		core.sendMessageDelayed(7, 0);
		core.sendMessageDelayed(8, alphaDuration);
		core.sendMessageDelayed(7, alphaDuration * 2);
		core.sendMessageDelayed(8, alphaDuration * 3);
		core.sendMessageDelayed(9, alphaDuration * 4);

		if (sound != null)
			sound.startSe(getId("se17", "raw"), 0.6f);
	}

	private void showEffectAttackFinish()
	{
		// Only player turns (state 0 to 2) show text here.
		if (state > 2)
			return;

		// player攻撃
		setText("textViewVersusInfo", playerData[0][state]);
		setVisibility("linearLayoutVersusNext", View.VISIBLE);
		// E.g. state 0 shows playerData[0][0] and becomes 1, so the next tap handles player turn
		// 2.
		state++;
	}

	private void showEffectDamege()
	{
		// The effect layer is shown for the two fades by codes 10 and 11 and hidden again by the
		// finish step (code 12).
		setVisibility("relativeLayoutVersusEffect", View.VISIBLE);

		core.sendMessageDelayed(10, 0);
		core.sendMessageDelayed(11, alphaDuration);
		core.sendMessageDelayed(10, alphaDuration * 2);
		core.sendMessageDelayed(11, alphaDuration * 3);
		core.sendMessageDelayed(12, alphaDuration * 4);

		if (sound != null)
			sound.startSe(getId("se18", "raw"), 1.0f);
	}

	private void showEffectDamegeFinish()
	{
		setVisibility("relativeLayoutVersusEffect", View.GONE);
		setVisibility("linearLayoutVersusNext", View.VISIBLE);

		// At state 6 only NEXT is restored, with no text change.
		if (state == 6)
			return;

		// enemy攻撃
		setText("textViewVersusInfo", enemyData[0][state - 3]);
		// E.g. state 3 shows enemyData[0][0] and becomes 4; the step from 5 to 6 also sets the win
		// or lose result.
		state++;

		if (state >= 6) {	// 勝敗判定
			result = (playerwin == 1) ? 1 : 2;
		}
	}

	private void recvJson(String jsonString)
	{
		try {
			// The content value is parsed again from its string form into a second object that
			// holds every field.
			JSONObject json = new JSONObject(jsonString);
			JSONObject jsonContent = new JSONObject(json.getString("content"));

			// Each getInt or getString throws JSONException on a missing key, so parsing stops at
			// the first missing one and later fields keep their earlier values (null for unfilled
			// table slots).
			level = jsonContent.getInt("level");
			atk = jsonContent.getInt("atk");
			guard = jsonContent.getInt("guard");
			pspeed = jsonContent.getInt("pspeed");
			playerwin = jsonContent.getInt("playerwin");

			occupation = jsonContent.getString("occupation");
			name_player = jsonContent.getString("name_player");
			textatk = jsonContent.getString("textatk");
			skillattack = jsonContent.getString("skillattack");

			enemy_name = jsonContent.getString("enemyname");
			enemy_img = jsonContent.getString("enemyimg");

			gameurl = jsonContent.getString("gameurl");

			// player
			playerData[0][0] = jsonContent.getString("pturn1_text");
			playerData[0][1] = jsonContent.getString("pturn2_text");
			playerData[0][2] = jsonContent.getString("pturn3_text");
			playerData[1][0] = jsonContent.getString("pturn1_img");
			playerData[1][1] = jsonContent.getString("pturn2_img");
			playerData[1][2] = jsonContent.getString("pturn3_img");
			playerData[2][0] = jsonContent.getString("pturn1_fail");
			playerData[2][1] = jsonContent.getString("pturn2_fail");
			playerData[2][2] = jsonContent.getString("pturn3_fail");
			playerData[3][0] = jsonContent.getString("pturn1_type");
			playerData[3][1] = jsonContent.getString("pturn2_type");
			playerData[3][2] = jsonContent.getString("pturn3_type");

			// enemy
			enemyData[0][0] = jsonContent.getString("eturn1_text");
			enemyData[0][1] = jsonContent.getString("eturn2_text");
			enemyData[0][2] = jsonContent.getString("eturn3_text");
			enemyData[1][0] = jsonContent.getString("eturn1_img");
			enemyData[1][1] = jsonContent.getString("eturn2_img");
			enemyData[1][2] = jsonContent.getString("eturn3_img");
			enemyData[2][0] = jsonContent.getString("eturn1_fail");
			enemyData[2][1] = jsonContent.getString("eturn2_fail");
			enemyData[2][2] = jsonContent.getString("eturn3_fail");
			enemyData[3][0] = jsonContent.getString("eturn1_type");
			enemyData[3][1] = jsonContent.getString("eturn2_type");
			enemyData[3][2] = jsonContent.getString("eturn3_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs whether or not parsing completed.
		recvJsonPost();
	}

	private void recvJsonPost()
	{
		String space = "";
		String spaceFiller = "";

		// Aligns the stat labels to three full-width characters: a 2-character attack label gets
		// one full-width space, and a 5-character one adds 5 - 3 = 2 spaces to the defense and
		// agility labels.
		int atkSize = textatk.length();

		if (atkSize == 2) {
			// 攻撃力だけ名前が短いため、全角スペースを挟み込む
			space = "　";
		} else if (atkSize > 3) {
			// 攻撃力の名前が長いため、他の項目に全角スペースを足す
			for (int i = 0; i < atkSize-3; i++)
				spaceFiller += "　";
		}
		
		setText("textViewVersusCommandAttack", skillattack);
		setText("textViewVersusInfo", getString("battle_encount", enemy_name));

		setText("textViewVersusName", name_player);
		setText("textViewVersusJob", occupation);
		setText("textViewVersusLevel", getString("battle_level") + "：" +level);
		setText("textViewVersusAtk", textatk + space + "：" + atk);
		setText("textViewVersusGuard", getString("battle_defense") + spaceFiller + "：" + guard);		// 名前文字数が合うよう全角スペースを挟み込む
		setText("textViewVersusSpeed", getString("battle_agility") + spaceFiller + "：" + pspeed);	// 名前文字数が合うよう全角スペースを挟み込む

		// サポート画像を取得
		if (playerData[3][0].equals("2")) {
			// Request codes are 10 + turn for the player and 20 + turn for the enemy, each URL
			// ending in that turn's image name; only support turns (type "2") are fetched.
			core.sendRequest(10, "http://battle.example/member/html5/vs/images/attack/" + playerData[1][0], 0);
		}
		if (playerData[3][1].equals("2")) {
			core.sendRequest(11, "http://battle.example/member/html5/vs/images/attack/" + playerData[1][1], 0);
		}
		if (playerData[3][2].equals("2")) {
			core.sendRequest(12, "http://battle.example/member/html5/vs/images/attack/" + playerData[1][2], 0);
		}
		if (enemyData[3][0].equals("2")) {
			core.sendRequest(20, "http://battle.example/member/html5/vs/images/attack/" + enemyData[1][0], 0);
		}
		if (enemyData[3][1].equals("2")) {
			core.sendRequest(21, "http://battle.example/member/html5/vs/images/attack/" + enemyData[1][1], 0);
		}
		if (enemyData[3][2].equals("2")) {
			core.sendRequest(22, "http://battle.example/member/html5/vs/images/attack/" + enemyData[1][2], 0);
		}

		// 敵キャラクター図を取得
		core.sendRequest(2, "http://battle.example/member/html5/vs/images/enemy/" + enemy_img, 0);
	}

	private void recvImageChar(Bitmap bitmap)
	{
		setImageBitmap("imageViewVersusChar", bitmap);
		// Loading ends when the enemy picture arrives, even if support images are still pending.
		hideLoading();
	}

	private void recvImageSupport(int request, Bitmap bitmap)
	{
		// Codes 10–12 fill player slots 0–2 and 20–22 fill enemy slots 0–2; any other code is
		// ignored.
		switch (request) {
		case 10:
			bitmapSupportPlayer[0] = bitmap;
			break;
		case 11:
			bitmapSupportPlayer[1] = bitmap;
			break;
		case 12:
			bitmapSupportPlayer[2] = bitmap;
			break;
		case 20:
			bitmapSupportEnemy[0] = bitmap;
			break;
		case 21:
			bitmapSupportEnemy[1] = bitmap;
			break;
		case 22:
			bitmapSupportEnemy[2] = bitmap;
			break;
		}
	}

	@Override
	public void recvRequest(int request, String json, Bitmap bitmap)
	{
		// Request codes: 1 is the battle JSON, 2 the enemy picture, 10–12 and 20–22 the support
		// images; other codes are ignored.
		switch (request) {
		case 1:
			recvJson(json);
			break;
		case 2:
			recvImageChar(bitmap);
			break;
		case 10:
		case 11:
		case 12:
		case 20:
		case 21:
		case 22:
			recvImageSupport(request, bitmap);
			break;
		}
	}

	@Override
	public void recvMessage(Message msg)
	{
		// Codes 1–3 run the player support slide, 4–6 the enemy slide, 7–9 the attack flash on the
		// character and 10–12 the damage flash on the effect layer; each group's last code runs
		// its finish step.
		switch (msg.what) {
		case 1:
			startAnimation("imageViewVersusSupport", supportPlayerInTranslate);
			break;
		case 2:
			startAnimation("imageViewVersusSupport", supportPlayerOutTranslate);
			break;
		case 3:
			showEffectSupportPlayerFinish();
			break;
		case 4:
			startAnimation("imageViewVersusSupport", supportEnemyInTranslate);
			break;
		case 5:
			startAnimation("imageViewVersusSupport", supportEnemyOutTranslate);
			break;
		case 6:
			showEffectSupportEnemyFinish();
			break;
		case 7:
			startAnimation("imageViewVersusChar", attackAlphaStart);
			break;
		case 8:
			startAnimation("imageViewVersusChar", attackAlphaEnd);
			break;
		case 9:
			showEffectAttackFinish();
			break;
		case 10:
			startAnimation("relativeLayoutVersusEffect", damageAlphaStart);
			break;
		case 11:
			startAnimation("relativeLayoutVersusEffect", damageAlphaEnd);
			break;
		case 12:
			showEffectDamegeFinish();
			break;
		}
	}

	private static class TimerHandler extends Handler
	{
		/**
		 * A weak reference lets the activity be collected while ticks are still pending.
		 */
		private WeakReference<UserBattleActivity> reference;

		private TimerHandler(UserBattleActivity instance)
		{
			super();
			reference = new WeakReference<UserBattleActivity>(instance);
		}

		@Override
		public void handleMessage(Message msg)
		{
			UserBattleActivity instance = null;

			if (reference != null)
				instance = reference.get();
			// Once the activity is gone, the tick returns without reposting, which ends the loop.
			if (instance == null)
				return;

			instance.timerProcess();

			// Reposts a what-0 message 500 ms later, which keeps the blink running until onDestroy
			// removes it.
			sendMessageDelayed(new Message(), 500);
		}
	}
}
