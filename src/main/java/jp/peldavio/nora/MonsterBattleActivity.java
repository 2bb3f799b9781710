/*
 * Runs one battle whose outcome and damage ranges come from a downloaded JSON, then hands the
 * result back. onCreate requests the JSON as request 1. recvJson loads the stats, and recvJsonPost
 * fills the status panel and requests the enemy image (2) and the background (3). Once both images
 * arrive, the loading screen hides and a 500 ms timer starts blinking the command and NEXT
 * markers. Each command locks input, plays effects through delayed messages that recvMessage maps
 * to animations and finish steps, and moves turn toward numturn, where the preset win, loss or
 * escape is settled before nextCommand leaves the screen.
 */
package jp.peldavio.nora;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Random;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MonsterBattleActivityクラス
 * モンスターバトルアクティビティ
 */
public class MonsterBattleActivity extends BaseActivity implements Core2.CoreInterface {

	private TimerHandler timerHandler;	// タイマーからのメッセージを処理するハンドラ
	private Core2 core;					// ダウンロード用のネットワーククラス
	private SoundLite sound;			// サウンド用クラス

	private int boss = 0;	// ボス戦フラグ
	private int mimic = 0;	// ミミック戦フラグ
	private int flash = 0;	// フラッシュキャラフラグ
	private int escape = 0;	// 逃走フラグ
	private int game = 2;	// 2...フィールド 3...ダンジョン 4...会員ページ
	/**
	 * The turn on which the battle is decided; the default 3 is replaced by the JSON value, and
	 * turn is compared with it by equality after each increment.
	 */
	private int numturn = 3;	// ターン数
	/**
	 * Only the value 100 is checked; with any other value the final turn ends in a loss unless a
	 * player critical takes it.
	 */
	private int battle_win = 0;	// 戦闘勝利判定 100で勝利
	/**
	 * Checked only when escape is chosen on the final turn; an escape on any earlier turn fails
	 * and passes the turn to the enemy's attack.
	 */
	private int escape_win = 0;	// 逃走判定 0以外で成功
	private int level = 1;	// プレイヤーのレベル
	private int atk = 1;	// ATK
	private int guard = 1;	// DEF
	private int pspeed = 1;	// SPEED
	private int timelose = 0;	// ロス(敗北時)
	private int exp = 0;	// EXP
	private int gold = 0;	// GOLD
	/**
	 * Applies only on the final turn; when it is 1, that turn's attack is shown as a critical and
	 * wins the battle.
	 */
	private int crion = 0;	// プレイヤークリティカルフラグ
	/**
	 * Likewise applies only to the enemy's attack on the final turn.
	 */
	private int ecrion = 0;	// 敵クリティカルフラグ
	/**
	 * Damage bounds for the normal player hit, player critical, enemy hit and enemy critical; they
	 * only change the number shown, never the outcome.
	 */
	private int powermax = 0;	// POWERMAX
	private int powermin = 0;	// POWERMIN
	private int pcpowermax = 0;	// PCPOWERMAX
	private int pcpowermin = 0;	// PCPOWERMIN
	private int epowermax = 0;	// EPOWERMAX
	private int epowermin = 0;	// EPOWERMIN
	private int ecpowermax = 0;	// ECPOWERMAX
	private int ecpowermin = 0;	// ECPOWERMIN

	private String occupation = "";	// 職業
	private String name_player = "";	// 名前
	private String textatk = "";	// 攻撃コマンド名
	private String skillattack = "";	// スキルアタックコマンド名
	private String enemy_name = "";	// 敵の名前
	private String enemy_img = "";		// 画像の名前
	private String battle_bg = "";		// 背景画像の名前
	private String enemy_message = "";   // 敵のメッセージ

	private int turn = 0;	// ターン数
	/**
	 * Setting 4 makes the next NEXT tap take the exit branch of nextCommand.
	 */
	private int result = 0;	// 戦闘結果 0...ターン途中 1...勝利 2...敗北 4.本当に終了
	/**
	 * 1 win, 2 loss, 3 escape; forwarded as the "result" extra and used to pick the member-page
	 * URL, where an escape takes the win URL.
	 */
	private int battleResult = 0;	// 戦闘結果(本当の終了時)
	/**
	 * Set to 1 when a command starts and back to 0 only in showEffectDamegeFinish on a non-final
	 * turn, so attack, escape and skip taps are ignored while an exchange or the end sequence
	 * runs.
	 */
	private int commandLock = 0;	// コマンド実行中フラグ

	private int enemyId = 0;	// 敵番号
	private int occupation_no = 0;	// 自分の職業番号
	private int gameId = 0;			// ゲーム番号
	private int customerId = 0;		// 会員番号

	/**
	 * The two flags let recvImagePost wait for both downloads in whichever order they arrive.
	 */
	private boolean recvImageBg = false;	// 背景画像受信フラグ
	private boolean recvImageChar = false;	// キャラクター画像受信フラグ

	private String mark = "►";		// NEXT点滅時に使われる指標文字列
	/**
	 * Set to mark for attack or to two newlines plus mark for escape, so the blinking marker is
	 * drawn two lines lower after an escape.
	 */
	private String commandMark = "►";	// 自分のコマンドを選択中に画面左下に表示させる指標

	// エフェクト用のアルファアニメーション
	private AlphaAnimation animationChar1 = null;
	/**
	 * Fade pairs played by recvMessage: the Char pair dims the enemy image and restores it, and
	 * the Bg pair raises the effect layer to 0.8 alpha and back; each lasts 100 ms to match the
	 * spacing in showEffect.
	 */
	private AlphaAnimation animationChar2 = null;
	private AlphaAnimation animationBg1 = null;
	private AlphaAnimation animationBg2 = null;

	/**
	 * onCreate
	 * インスタンス作成時に呼ばれる
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("MonsterBattle: onCreate()");

		// インスタンス作成
		getApplicationContext();
		core = new Core2(this);
		timerHandler = new TimerHandler(this);

		// インテントの取得
		Intent intent = getIntent();
		// Only the JSON URL is read here; all battle stats arrive later through recvRequest.
		String jsonUrl = intent.getStringExtra("jsonUrl");	// jsonのURL
		boss = intent.getIntExtra("boss", 0);	// ボスか
		flash = intent.getIntExtra("flash", 0);	// フラッシュキャラか
		mimic = intent.getIntExtra("mimic", 0);	// ミミックか
		game = intent.getIntExtra("game", 2);	// ゲーム名
		// customerId is needed only by sendResult, which runs only for game 4.
		if (game == 4) {
			customerId = intent.getIntExtra("customerId", 0);	// 会員ID
		}

		// 画像サイズの取得
		SharedPreferences sharedPref;
		sharedPref = getSharedPreferences("frame", Context.MODE_PRIVATE);
		// With no stored width, the default 0 gives the square views a zero size.
		int displayWidth = sharedPref.getInt("displayWidth", 0);

		// レイアウトを作成
		setContentView(getId("activity_monster_battle", "layout"));

		// フォントを変更
		changeFont();

		// ローディング画面設定
		setupLoading();
		showLoading();

		// 画像サイズをセット
		RelativeLayout.LayoutParams params;

		// 画面いっぱいに表示する場合
		params = new RelativeLayout.LayoutParams(displayWidth, displayWidth);

		// Background, enemy image, effect overlay and NEXT layer share one square as wide as the
		// display, so they overlap exactly.
		setLayoutParams("imageViewBattleBg", params);
		setLayoutParams("imageViewBattleChar", params);
		setLayoutParams("relativeLayoutBattleEffect", params);
		setLayoutParams("linearLayoutBattleNext", params);

		// アルファー値アニメーションを作成
		animationChar1 = new AlphaAnimation(1.0f, 0.1f);
		animationChar1.setDuration(100);
		animationChar2 = new AlphaAnimation(0.1f, 1.0f);
		animationChar2.setDuration(100);
		animationBg1 = new AlphaAnimation(0.0f, 0.8f);
		animationBg1.setDuration(100);
		animationBg2 = new AlphaAnimation(0.8f, 0.0f);
		animationBg2.setDuration(100);

		// サウンド再生準備
		sound = getSound();
		// The three effects this screen plays: selection (se11), player attack (se17) and enemy
		// attack (se18).
		sound.loadSe(getId("se11", "raw"));
		sound.loadSe(getId("se17", "raw"));
		sound.loadSe(getId("se18", "raw"));

		// バトルJsonのダウンロード開始
		core.sendRequest(1, jsonUrl);
	}

	/**
	 * changeFont
	 * フォントを変更します
	 */
	private void changeFont() {
		// フォントを読み込み
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/logo_type_gothic.otf");
		// When the typeface is null, every view keeps its default font.
		if(typeface == null){
			return;
		}

		// フォントを適用
		try {
			// A RuntimeException from any of these calls is caught below, and the views after it
			// keep the default font.
			setTypeface("textViewBattleInfo", typeface);
			setTypeface("textViewBattleSkipMark", typeface);
			setTypeface("textViewBattleSkip", typeface);
			setTypeface("textViewBattleNext", typeface);

			setTypeface("textViewBattleCommandMark", typeface);
			setTypeface("textViewBattleCommandEscape", typeface);
			setTypeface("textViewBattleCommandAttack", typeface);

			setTypeface("textViewBattleName", typeface);
			setTypeface("textViewBattleJob", typeface);
			setTypeface("textViewBattleLevel", typeface);
			setTypeface("textViewBattleAtk", typeface);
			setTypeface("textViewBattleGuard", typeface);
			setTypeface("textViewBattleSpeed", typeface);

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * onDestroy
	 * インスタンス破棄時に呼ばれる
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("MonsterBattle: onDestroy()");

		// 後始末
		if (timerHandler != null) {
			// Every timer message has what 0, so this one call ends the 500 ms loop; the nulled
			// fields make the null checks elsewhere skip timer and sound work.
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

		// 画像を解放
		removeImage("imageViewBattleBg");
		removeImage("imageViewBattleChar");

		// メモリを解放
		System.runFinalization();
		System.gc();
	}

	/**
	 * onPause
	 * アクティビティが停止したときに呼ばれる
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Util.log("MonsterBattle: onPause()");

		// BGM stops while paused and restarts in onResume.
		if (sound != null) {
			sound.stopBgm();
		}
	}

	/**
	 * onResume
	 * 他のアクティビティから復帰したときに呼ばれる
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Util.log("MonsterBattle: onPause()");

		if (sound != null) {
			sound.startBgm(2, 1.0f);
		}
	}

	/**
	 * onKeyDown
	 * ユーザーからのキー入力時に呼ばれる
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// バックキー
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling super.onKeyDown skips the default back-key handling,
			// so the battle is left through nextCommand rather than the back key.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * タイマー処理(UIスレッド)
	 * NEXT, SKIP, コマンドのバトルアクティビティ独特の処理
	 */
	private void timerProcess() {
		// Runs every 500 ms from TimerHandler. While a command runs, the skip mark and command
		// marker are hidden and the NEXT label alternates between "NEXT" and mark plus "NEXT".
		// Otherwise the skip mark and command marker blink together.
		if (commandLock == 1) {
			// SKIP点滅処理
			if (getVisibility("textViewBattleSkipMark") == View.VISIBLE) {
				setVisibility("textViewBattleSkipMark", View.GONE);
				setText("textViewBattleCommandMark", "");
			}

			// NEXT点滅処理
			TextView tv = (TextView) getView("textViewBattleNext");
			if (tv != null) {
				// The label's own text serves as the toggle state, so no extra field is needed.
				if (tv.getText().toString().equals("NEXT")) {
					tv.setText(mark + "NEXT");
				} else {
					tv.setText("NEXT");
				}
			}
		} else {
			// SKIP点滅処理
			if (getVisibility("textViewBattleSkipMark") == View.VISIBLE) {
				setVisibility("textViewBattleSkipMark", View.GONE);
				setText("textViewBattleCommandMark", "");
			} else {
				setVisibility("textViewBattleSkipMark", View.VISIBLE);
				setText("textViewBattleCommandMark", commandMark);
			}
		}
	}

	/**
	 * SE11開始
	 * 選択音を鳴らす
	 */
	private void startSe11() {
		if (sound != null) {
			sound.startSe(getId("se11", "raw"), 0.3f);
		}
	}

	/**
	 * attackCommand
	 * アタックコマンドが選択された場合に呼ばれる
	 */
	public void attackCommand(View v) {
		// Taps during an exchange are dropped. turn is incremented before showEffectAttack because
		// that method checks for the final turn to decide a critical.
		if (commandLock == 1) {
			return;
		}

		// 選択音をならす
		startSe11();

		// コマンド実行ロックをかける
		commandLock = 1;

		// コマンド選択マークを変更
		commandMark = mark;

		// ターンを通過
		turn++;

		// エフェクトを表示して攻撃処理を開始
		showEffectAttack();
	}

	/**
	 * escapeCommand
	 * 逃走コマンドが選択された場合に呼ばれる
	 */
	public void escapeCommand(View v) {
		if (commandLock == 1) {
			return;
		}

		// 選択音をならす
		startSe11();

		// コマンド実行ロックをかける
		commandLock = 1;

		// コマンド選択マークを変更
		commandMark = "\n\n" + mark;

		// Example with numturn 3: on turns 1 and 2 the escape fails and result 0 lets NEXT start
		// the enemy's attack. On turn 3 it succeeds only if escape_win is nonzero, setting
		// battleResult 3 and result 4 so the next tap leaves.
		if (++turn == numturn && escape_win != 0) {
			// 規定のターンで逃走に成功した場合
			setText("textViewBattleInfo", getString("battle_escape", enemy_name));
			battleResult = 3;
			result = 4;
			escape = 1;
			// Only the member page reports to the server here; field and dungeon get the outcome
			// through intent extras.
			if (game == 4) {
				// 会員ページの場合のみ送信
				sendResult();
			}

		} else {
			// 逃走に失敗した場合
			setText("textViewBattleInfo", getString("battle_do_not_escape") + "\n");
			// A failed escape still costs the turn: NEXT runs the enemy's attack, and on the final
			// turn that attack sets the loss.
			result = 0;

			// 規定ターンに達した場合は逃走フラグを立てる
			if (turn == numturn) {
				// The escape extra is then reported together with the loss.
				escape = 1;
			}
		}

		// NEXT点滅開始
		setVisibility("linearLayoutBattleNext", View.VISIBLE);
	}

	/**
	 * skipCommand
	 * スキップが選択された場合に呼ばれる
	 */
	public void skipCommand(View v) {
		if (commandLock == 1) {
			return;
		}

		// スキップとスキップマークを消す
		setText("textViewBattleSkip", "　");
		// Both labels are overwritten with a full-width space, so they keep their place in the
		// layout but show nothing.
		setText("textViewBattleSkipMark", "　");

		// NEXT点滅開始
		setVisibility("linearLayoutBattleNext", View.VISIBLE);

		// コマンド実行ロックをかける
		commandLock = 1;

		// NEXTがクリックされた場合にスキップの処理を設定
		turn = numturn;		// ターンを規定ターンに
		// Jumps to the preset outcome: battle_win 100 gives 1 (win), anything else gives 2 (loss),
		// and nextCommand shows it at once; crion and ecrion are not consulted on this path.
		result = battle_win == 100 ? 1 : 2;		// 戦闘勝利か敗北を設定

		// ボタンを押した処理(nextCommand)を呼ぶ
		nextCommand(null);
	}

	/**
	 * nextCommand
	 * ネクストが選択された場合に呼ばれる
	 */
	public void nextCommand(View v) {
		// 戦闘結果に応じて処理を分岐
		if (result == 0) {
			// ターン途中

			// 選択音をならす
			startSe11();

			// NEXT点滅終了
			setVisibility("linearLayoutBattleNext", View.GONE);

			// 敵の攻撃演出を表示
			showEffectDamege();

		} else if (result == 1) {
			// 勝利

			// 選択音をならす
			startSe11();

			// 勝利を表示
			setText("textViewBattleInfo", getString("battle_win", enemy_name) + "\n");

			// キャラを消滅
			AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
			a.setDuration(1000);
			ImageView iv = (ImageView) getView("imageViewBattleChar");
			if (iv != null) {
				iv.startAnimation(a);
				iv.setVisibility(View.GONE);
			}

			// 戦闘勝利
			battleResult = 1;
			// With result set to 4, the following tap takes the exit branch; results 1 and 2 each
			// show their message once and then wait for that tap.
			result = 4;
			if (game == 4) {
				sendResult();
			}

		} else if (result == 2) {
			// 敗北

			// 選択音をならす
			startSe11();

			// ペナルティを表示
			String penalty = "";
			// The time penalty line is shown only in the field (game 2); dungeon and member page
			// show the plain loss message.
			if (game == 2) {
				penalty = "\n" + getString("battle_penalty", timelose);
			}

			// 敗北を表示
			setText("textViewBattleInfo", getString("battle_lose", enemy_name) + penalty);

			// 戦闘敗北
			battleResult = 2;
			// As with a win, the next tap leaves the battle.
			result = 4;

		} else if (result == 4) {
			// 本当にバトルを終了
			Intent intent = null;
			try {

				// Field and dungeon are reopened by a class name built from the package name, with
				// FLAG_ACTIVITY_SINGLE_TOP, and receive outcome, rewards, enemy and status flags
				// as extras.
				if (game == 2 || game == 3) {
					// フィールドorダンジョン

					// 選択音をならす
					startSe11();

					// 遷移先のアクティビティ名
					String activityName = game == 2 ? "FieldActivity" : "DungeonActivity";

					// If the class can't be found, ClassNotFoundException is caught below and
					// finish still runs.
					String name = getPackageName() + "." + activityName; // 対象のクラス名

					intent = new Intent(getApplicationContext(), Class.forName(name));

					// 既存のアクティビティを再利用する
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

					// 戦闘結果を転送
					intent.putExtra("result", battleResult);

					// 獲得したExpとGoldを転送
					intent.putExtra("exp", exp);
					// exp and gold are sent for every outcome, alongside battleResult.
					intent.putExtra("gold", gold);

					// 戦闘した敵の名前を転送
					intent.putExtra("enemy_name", enemy_name);

					// 戦闘した敵番号を転送
					intent.putExtra("enemyId", enemyId);

					// 職業番号を転送
					intent.putExtra("occupation_no", occupation_no);

					// 現在のステータスを転送
					intent.putExtra("boss", boss);
					intent.putExtra("flash", flash);
					intent.putExtra("escape", escape);

				} else if (game == 4) {
					// 会員ページ
					String gotoUrl = "";
					String opt = "";
					// Shared query tail appended to both member-page paths.
					opt = "&boss=" + boss;
					opt += "&enemy_id=" + enemyId;
					opt += "&escape=" + escape;

					// Win or escape takes the win path with exp, gold and flash added; a loss gets
					// only the shared tail.
					if (battleResult == 1 || battleResult == 3) {
						// 勝利
						gotoUrl = "/member/battle/win.php?jingle=13";
						gotoUrl += "&exp=" + exp;
						gotoUrl += "&gold=" + gold;
						gotoUrl += "&flash=" + flash;
						gotoUrl += opt;
					} else {
						// 敗北
						gotoUrl = "/member/battle/lose.php?jingle=14";
						gotoUrl += opt;
					}

					// 会員ページを読み込み
					intent = getMainClass();
					// getMainClass may return null, in which case nothing is started but the
					// activity still finishes.
					if (intent != null) {
						intent.setAction("loadUrl");
						intent.putExtra("loadUrl", gotoUrl);
					}
				}

				// 戦闘画面終了
				if (intent != null) {
					// For any other game value the intent stays null and the activity just
					// finishes.
					startActivity(intent);
				}

			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			// 終了
			finish();
		}
	}

	/**
	 * sendResult
	 * 戦闘終了を送信
	 */
	public void sendResult() {
		// Each of the eight values is masked, XORed with the same key, written in hex, left-padded
		// to eight digits and given a letter prefix. The pieces are joined into one param string.
		// The shown callers are the game-4 escape and win paths.
		int num;
		int key;

		// パラメーターを作成(マスクしてからキーでXOR)
		num = customerId & ~0;
		key = 0x36614a4e;
		num ^= key;
		String sCustomerId = Integer.toHexString(num);

		// The occupation number moves into the upper 16 bits, e.g. 3 becomes 0x00030000, and the
		// top bit is cleared.
		num = (occupation_no << 16) & 0x7fff0000;
		key = 0x36614a4e;
		num ^= key;
		String sOccupationNo = Integer.toHexString(num);

		num = gameId & 0xfffff;
		key = 0x36614a4e;
		num ^= key;
		String sGameId = Integer.toHexString(num);

		num = exp & 0x7fffffff;
		key = 0x36614a4e;
		num ^= key;
		String sExp = Integer.toHexString(num);

		num = gold & 0x10ffffff;
		key = 0x36614a4e;
		num ^= key;
		String sGold = Integer.toHexString(num);

		num = boss & 0x20ffffff;
		key = 0x36614a4e;
		num ^= key;
		String sBoss = Integer.toHexString(num);

		// result is 4 at both shown callers, since each sets it before calling.
		num = result & 0x30ffffff;
		key = 0x36614a4e;
		num ^= key;
		String sResult = Integer.toHexString(num);

		num = enemyId & 0x40ffffff;
		key = 0x36614a4e;
		num ^= key;
		String sEnemyId = Integer.toHexString(num);

		// ゼロパディング
		if (sCustomerId.length() < 8) {
			String zero = "0";
			while (sCustomerId.length() < 8) {
				sCustomerId = zero + sCustomerId;
			}
		}
		if (sOccupationNo.length() < 8) {
			String zero = "0";
			while (sOccupationNo.length() < 8) {
				sOccupationNo = zero + sOccupationNo;
			}
		}
		if (sGameId.length() < 8) {
			String zero = "0";
			while (sGameId.length() < 8) {
				sGameId = zero + sGameId;
			}
		}
		if (sExp.length() < 8) {
			String zero = "0";
			while (sExp.length() < 8) {
				sExp = zero + sExp;
			}
		}
		if (sGold.length() < 8) {
			String zero = "0";
			while (sGold.length() < 8) {
				sGold = zero + sGold;
			}
		}
		if (sBoss.length() < 8) {
			String zero = "0";
			while (sBoss.length() < 8) {
				sBoss = zero + sBoss;
			}
		}
		if (sResult.length() < 8) {
			String zero = "0";
			while (sResult.length() < 8) {
				sResult = zero + sResult;
			}
		}
		if (sEnemyId.length() < 8) {
			String zero = "0";
			while (sEnemyId.length() < 8) {
				sEnemyId = zero + sEnemyId;
			}
		}

		// URLの構成
		String param = "";
		// Each piece is one letter plus eight hex digits, 72 characters in all.
		param += "a" + sCustomerId;
		param += "b" + sOccupationNo;
		param += "c" + sGameId;
		param += "d" + sExp;
		param += "e" + sGold;
		param += "f" + sBoss;
		param += "e" + sResult;
		param += "d" + sEnemyId;

		// Sent as request 4, for which recvRequest has no case, so the reply is not acted on.
		String url = "http://game.example/api/battle_end.php?lang=ja&param=" + param;

		// ダウンロード開始
		core.sendRequest(4, url);
	}

	/**
	 * showEffect
	 * エフェクトを表示させる
	 */
	public void showEffect(boolean addToRed) {
		// Queues four messages 100 ms apart, finishing by 300 ms. With true they alternate ids 1
		// and 2, so the enemy image dims and returns twice. With false they alternate ids 3 and 4,
		// so the effect layer flashes twice.
		final int time = 100;
		if (addToRed) {
			// キャラ画像を点滅
			core.sendMessageDelayed(1, 0); // 点滅1
			core.sendMessageDelayed(2, time);
			core.sendMessageDelayed(1, time * 2);
			core.sendMessageDelayed(2, time * 3);
		} else {
			// エフェクト背景を点滅
			core.sendMessageDelayed(3, 0);
			core.sendMessageDelayed(4, time);
			core.sendMessageDelayed(3, time * 2);
			core.sendMessageDelayed(4, time * 3);
		}
	}

	/**
	 * showEffectAttack
	 * 攻撃エフェクトを表示させる
	 */
	private void showEffectAttack() {
		showEffect(true);

		// サウンドを再生
		if (sound != null) {
			sound.startSe(getId("se17", "raw"), 0.6f);
		}

		// 敵画像が消える時間待ってから処理を実行する
		int time = 400;
		// A critical needs the final turn and crion 1: the effect layer is tinted and flashed on
		// top of the image blink, and message 6 leads to the critical finish. Otherwise message 5
		// leads to the normal finish. The 400 ms wait lets the four 100 ms blink steps end first.
		if (turn == numturn && crion == 1) {
			// クリティカル

			// エフェクトの色を変更
			setBackgroundColor("relativeLayoutBattleEffect", 0xFF3333FF);

			// エフェクトを再表示
			setVisibility("relativeLayoutBattleEffect", View.VISIBLE);
			showEffect(false);

			// 時間後、showEffectCliticalAttackFinish()を実行
			core.sendMessageDelayed(6, time);

		} else {
			// 普通のダメージ

			// 時間後、showEffectAttackFinish()を実行
			core.sendMessageDelayed(5, time);
		}
	}

	/**
	 * showEffectAttackFinish
	 * 敵画像が消えた後に攻撃した時のダメージを表示させる
	 */
	private void showEffectAttackFinish() {
		// ダメージ処理
		int damage = powermax;
		// Equal bounds show the fixed value without drawing a random number.
		if (powermax != powermin) {
			Random random = new Random(System.currentTimeMillis());
			int range;
			int base;
			if (powermax > powermin) {
				range = powermax - powermin;
				base = powermin;
			} else {
				range = powermin - powermax;
				base = powermax;
			}
			// Example: powermax 30 and powermin 20 give range 10 and base 20, so damage is 20 to
			// 29; the order of the two bounds makes no difference.
			damage = random.nextInt(range) + base;
		}

		// ダメージ処理
		int resId = getId("battle_damage1", "string");
		String str = getResources().getString(resId, name_player, damage);
		setText("textViewBattleInfo", str);

		// NEXT点滅開始
		setVisibility("linearLayoutBattleNext", View.VISIBLE);

		// On earlier turns, or on the final turn without battle_win 100, result stays 0, so NEXT
		// runs the enemy's attack.
		if (turn == numturn && battle_win == 100) {
			// 戦闘勝利が設定された場合
			result = 1;
		}
	}

	/**
	 * showEffectCliticalAttackFinish
	 * 敵画像が消えた後にクリティカルで攻撃した時のダメージを表示させる
	 */
	private void showEffectCliticalAttackFinish() {
		// エフェクトを非表示に
		setVisibility("relativeLayoutBattleEffect", View.GONE);

		// 元の赤に戻す
		setBackgroundColor("relativeLayoutBattleEffect", 0xFFFF3333);

		// ダメージ処理
		int damage = pcpowermax;
		// Same range rule as the normal hit, written with abs and min: bounds 50 and 40 give 40 to
		// 49. This path runs only on the final turn with crion 1, and it sets a win without
		// checking battle_win.
		if (pcpowermax != pcpowermin) {
			Random random = new Random(System.currentTimeMillis());
			damage = random.nextInt(Math.abs(pcpowermax - pcpowermin)) + Math.min(pcpowermax, pcpowermin);
		}

		// ダメージ処理
		int resId = getId("battle_damage2", "string");
		String str = getResources().getString(resId, name_player, damage);
		setText("textViewBattleInfo", str);

		// NEXT点滅開始
		setVisibility("linearLayoutBattleNext", View.VISIBLE);

		// 戦闘勝利が設定された
		result = 1;
	}

	/**
	 * showEffectDamege
	 * エフェクトを表示させる
	 */
	private void showEffectDamege() {
		int color;
		int time = 400;
		// An enemy critical needs the final turn and ecrion 1; it uses a different tint and
		// message 8. Otherwise the normal tint 0xFFFF3333 and message 7 are used, and either
		// finish step runs 400 ms later.
		if (turn == numturn && ecrion == 1) {
			// クリティカル

			// エフェクトの色を変更
			color = 0xFFFFAA00;

			// 時間後、showEffectCliticalDamageFinish()を実行
			core.sendMessageDelayed(8, time);

		} else {
			// 普通のダメージ

			// エフェクトの色
			color = 0xFFFF3333;

			// 時間後、showEffectDamegeFinish()を実行
			core.sendMessageDelayed(7, time);
		}

		// エフェクトを表示
		setBackgroundColor("relativeLayoutBattleEffect", color);
		// The colour is set before the layer is shown, so the overlay never appears in the
		// previous tint.
		setVisibility("relativeLayoutBattleEffect", View.VISIBLE);
		showEffect(false);

		// サウンドを再生
		if (sound != null) {
			sound.startSe(getId("se18", "raw"), 1.0f);
		}
	}

	/**
	 * showEffectDamegeFinish
	 * 敵から攻撃された時のダメージを表示させる
	 */
	private void showEffectDamegeFinish() {
		// エフェクトを非表示に
		setVisibility("relativeLayoutBattleEffect",View.GONE);

		// ダメージ処理
		int damage = epowermax;
		// Same range rule as the player's hit: a value from the smaller bound up to one less than
		// the larger.
		if (epowermax != epowermin) {
			Random random = new Random(System.currentTimeMillis());
			damage = random.nextInt(Math.abs(epowermax - epowermin)) + Math.min(epowermax, epowermin);
		}

		// ダメージ処理
		int resId = getId("battle_damage3", "string");
		String str = getResources().getString(resId, enemy_name, damage);
		// On the final turn the enemy's hit settles a loss and NEXT appears. On earlier turns only
		// commandLock is released, which re-enables the commands and the marker blinking with no
		// NEXT step.
		setText("textViewBattleInfo", str);

		// ターンが終わっているか
		if (turn == numturn) {
			// 最後の攻撃の場合

			// 戦闘敗北を設定
			result = 2;

			// NEXT点滅開始
			setVisibility("linearLayoutBattleNext", View.VISIBLE);

		} else {
			// コマンド実行ロックを解除
			commandLock = 0;
		}
	}

	/**
	 * showEffectCliticalDamageFinish
	 * 敵からクリティカルで攻撃された時のダメージを表示させる
	 */
	private void showEffectCliticalDamageFinish() {

		// エフェクトを非表示に
		setVisibility("relativeLayoutBattleEffect",View.GONE);

		// 元の赤に戻す
		setBackgroundColor("relativeLayoutBattleEffect", 0xFFFF3333);

		// ダメージ処理
		int damage = ecpowermax;
		// This path runs only on the final turn, so it always ends in a loss.
		if (ecpowermax != ecpowermin) {
			Random random = new Random(System.currentTimeMillis());
			damage = random.nextInt(Math.abs(ecpowermax - ecpowermin)) + Math.min(ecpowermax, ecpowermin);
		}

		// ダメージ処理
		int resId = getId("battle_damage4", "string");
		String str = getResources().getString(resId, enemy_name, damage);
		setText("textViewBattleInfo", str);

		// NEXT点滅開始
		setVisibility("linearLayoutBattleNext", View.VISIBLE);

		// 戦闘敗北を設定
		result = 2;
	}

	/**
	 * recvJson
	 * バトルに必要なJsonを受け取り、ステータスを設定
	 */
	private void recvJson(String recvJson) {
		try {
			// JSONObjectクラスのオブジェクトを作成
			JSONObject rootObject = new JSONObject(recvJson);
			// content is read as a string and parsed a second time as its own object.
			JSONObject contentObject = new JSONObject(rootObject.getString("content"));

			// ステータスを取得
			String prefix;
			// Mimic battles read enemy-specific keys with an "m_" prefix, e.g. "m_numturn" instead
			// of "numturn"; player stats and the enemy-critical keys are shared.
			if (mimic == 0) {
				prefix = "";
			} else {
				prefix = "m_";
			}

			// 共通のステータスを取得
			level = contentObject.getInt("level");
			atk = contentObject.getInt("atk");
			guard = contentObject.getInt("guard");
			pspeed = contentObject.getInt("pspeed");
			timelose = contentObject.getInt("timelose");
			ecrion = contentObject.getInt("ecrion");
			ecpowermax = contentObject.getInt("ecpowermax");
			ecpowermin = contentObject.getInt("ecpowermin");

			numturn = contentObject.getInt(prefix + "numturn");
			battle_win = contentObject.getInt(prefix + "battle_win");
			escape_win = contentObject.getInt(prefix + "escape_win");
			crion = contentObject.getInt(prefix + "crion");
			exp = contentObject.getInt(prefix + "exp");
			gold = contentObject.getInt(prefix + "gold");
			powermax = contentObject.getInt(prefix + "powermax");
			powermin = contentObject.getInt(prefix + "powermin");
			epowermax = contentObject.getInt(prefix + "epowermax");
			epowermin = contentObject.getInt(prefix + "epowermin");
			pcpowermax = contentObject.getInt(prefix + "pcpowermax");
			pcpowermin = contentObject.getInt(prefix + "pcpowermin");

			occupation = contentObject.getString("occupation");
			name_player = contentObject.getString("name_player");
			textatk = contentObject.getString("textatk");
			skillattack = contentObject.getString("skillattack");
			enemy_name = contentObject.getString(prefix + "enemy_name");
			enemy_img = contentObject.getString(prefix + "enemy_img");
			battle_bg = contentObject.getString(prefix + "battle_bg");

			gameId = contentObject.getInt("game_id");
			occupation_no = contentObject.getInt("occupation_no");
			enemy_message = contentObject.getString("enemy_message");

			// my_imagesを消去
			enemy_img = enemy_img.replace("my_images/", "");
			battle_bg = battle_bg.replace("my_images/", "");

			// 敵番号を取得
			String sEnemyId = enemy_img.replaceAll("[^0-9]", "");
			enemyId = Integer.parseInt(sEnemyId);

		} catch (JSONException e) {
			// After a JSON error, fields read before it keep their new values, the rest keep their
			// defaults, and the battle still starts.
			e.printStackTrace();
		}

		// バトル開始の処理
		recvJsonPost();
	}

	/**
	 * recvJsonPost
	 * recvJsonの後の共通処理
	 */
	private void recvJsonPost() {
		// コマンド名をトリミング(3文字でグリッド調整)
		int nameLength = textatk.length();
		// Pads labels so the colons line up. A two-character attack name gets one full-width
		// space. A name longer than three characters gives the defense and agility labels one
		// full-width space per extra character, e.g. a five-character name gives them two.
		String name_trim0 = "";
		String name_trim5 = "";
		if (nameLength == 2) {
			name_trim0 = "　";
		} else if (nameLength > 3) {
			for (int i = 0; i < nameLength - 3; i++) {
				name_trim5 += "　";
			}
		}

		// コマンド表示
		setText("textViewBattleCommandAttack", skillattack + "\n");
		setVisibility("textViewBattleCommandAttack", View.VISIBLE);
		setVisibility("textViewBattleCommandEscape", View.VISIBLE);

		// バトルテキスト
		setText("textViewBattleInfo", getString("battle_encount", enemy_name) + "\n" + enemy_message);

		// ステータス

		String str;

		// 名前
		str = name_player;
		setText("textViewBattleName", str);

		// 職業名
		str = occupation;
		setText("textViewBattleJob", str);

		// レベル
		str = getString("battle_level") + "：" + level;
		setText("textViewBattleLevel", str);

		// 攻撃力
		str = textatk + name_trim0 + "：" + atk;
		setText("textViewBattleAtk", str);

		// 防御力
		str = getString("battle_defense") + name_trim5 + "：" + guard;
		setText("textViewBattleGuard", str);

		// 素早さ
		str = getString("battle_agility") + name_trim5 + "：" + pspeed;
		// After the panel is filled, the enemy and background downloads start; their replies come
		// back as ids 2 and 3 in recvRequest.
		setText("textViewBattleSpeed", str);

		// 敵画像の取得を開始
		core.sendRequest(2, "http://game.example/member/newflash/rpg3/images/" + enemy_img, 0);

		// 背景画像の取得を開始
		core.sendRequest(3, "http://game.example/member/newflash/rpg3/images/" + battle_bg, 0);
	}

	/**
	 * recvImageChar
	 * 画像受信時
	 */
	private void recvImageChar(Bitmap img) {
		// Each image sets its own flag before the shared check, so the second arrival triggers the
		// start.
		recvImageChar = true;
		setImageBitmap("imageViewBattleChar", img);
		recvImagePost();
	}

	/**
	 * recvImageBg
	 * 画像受信時
	 */
	private void recvImageBg(Bitmap img) {
		recvImageBg = true;
		setImageBitmap("imageViewBattleBg", img);
		recvImagePost();
	}

	/**
	 * recvImagePost
	 * 受信後の共通処理
	 */
	private void recvImagePost() {
		// 背景画像とキャラクター画像の両方が受信済みかどうか確認
		if (recvImageBg && recvImageChar) {

			// ロード画面非表示
			hideLoading();

			// タイマーを開始
			if (timerHandler != null) {
				// This first message starts TimerHandler's self-repeating 500 ms loop.
				timerHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * recvRequest
	 * 受信終了時に呼ばれる
	 */
	@Override
	public void recvRequest(int id, String strData, Bitmap imgData) {
		// The ids match the sendRequest calls in this class.
		switch (id) {
		case 1:
			// 起動時のバトルjsonを受け取る
			recvJson(strData);
			break;
		case 2:
			// キャラクター画像を受け取る
			recvImageChar(imgData);
			break;
		case 3:
			// 背景画像を受け取る
			recvImageBg(imgData);
			break;
		}
	}

	/**
	 * recvMessage
	 * ハンドラから受け取ったメッセージを処理する
	 */
	@Override
	public void recvMessage(Message message) {
		// Ids 1 to 4 are the fade steps queued by showEffect. Ids 5 to 8 are the finish steps
		// queued 400 ms after an attack or enemy-attack effect starts.
		switch (message.what) {
		case 1:
			startAnimation("imageViewBattleChar", animationChar1);
			break;
		case 2:
			startAnimation("imageViewBattleChar", animationChar2);
			break;
		case 3:
			startAnimation("relativeLayoutBattleEffect", animationBg1);
			break;
		case 4:
			startAnimation("relativeLayoutBattleEffect", animationBg2);
			break;
		case 5:
			showEffectAttackFinish();
			break;
		case 6:
			showEffectCliticalAttackFinish();
			break;
		case 7:
			showEffectDamegeFinish();
			break;
		case 8:
			showEffectCliticalDamageFinish();
			break;
		}
	}

	/**
	 * TimerHandlerクラス
	 * タイマーからのメッセージを処理する
	 */
	private static class TimerHandler extends Handler {
		/**
		 * A weak reference, so pending delayed messages don't keep a destroyed activity reachable;
		 * once it is gone, no new message is posted and the loop stops.
		 */
		private WeakReference<MonsterBattleActivity> ref;
		private TimerHandler(MonsterBattleActivity activity) {
			ref = new WeakReference<MonsterBattleActivity>(activity);
		}
		@Override
		public void handleMessage(Message message) {
			// 参照先インスタンスの状態を確認
			MonsterBattleActivity activity = null;
			if (ref != null) {
				activity = ref.get();
			}
			if (activity == null) {
				return;
			}

			// タイマー処理
			activity.timerProcess();

			// 0.5秒後に次回の処理を実行
			Message msg = new Message();
			// new Message() has what 0, which onDestroy's removeMessages(0) relies on to end the
			// loop.
			sendMessageDelayed(msg, 500);
		}
	}
}
