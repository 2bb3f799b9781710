/*
 * Second step of character creation: shows the job, sex and navigator picked earlier, lets the
 * user edit a login name and a birth date, and sends a registration request. onCreate reads the
 * earlier choices from the Intent extras and takes ids from the query of the url extra. The first
 * window focus shows the character image and a start alert. gameStartCheck checks the fields and
 * asks for confirmation, gameStart1 posts the form through Core2, and recvRequest hands the reply
 * to sendRequestPost. An error code re-enables the buttons; any other reply is kept as opUrl, and
 * gameStart2 saves the choice and opens the next screen.
 */
package jp.peldavio.nora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;

/**
 * Implements Core2's callback interface so the Core2 built in onCreate can return the request
 * result to recvRequest.
 */
public class CharCreate2Activity extends Activity implements Core2.CoreInterface {

	private Context context;
	private Resources resources;
	private SoundLite sound;
	private AnimationDrawable loading;
	/**
	 * Guards gameStartCheck and backCharSelect against repeated taps; it is set when the user
	 * confirms or goes back, and cleared only when the server reply is an error code.
	 */
	private boolean started = false;
	private int displayWidth = 0;
	private int charNo = 1;
	/**
	 * The value 1 is shown as male and any other value as female; it is joined with charNo as
	 * "charNo-charS" to pick the image and the saved charId.
	 */
	private int charS = 1;
	private int navCharId = 1;
	/**
	 * Date the picker opens at; it starts at 1 January 1980 because the month is zero-based, as
	 * DatePicker uses. Each date the user picks replaces it, so reopening the picker shows the
	 * last choice.
	 */
	private int calYear = 1980;
	private int calMonth = 0;
	private int calDay = 1;
	private String url, uid, afid, first_reg, fid;
	/**
	 * Makes the focus handler run only once, since onWindowFocusChanged fires on every focus
	 * change, including after each dialog closes.
	 */
	private int bootFlag = 0;
	/**
	 * Read by the dialog button listener in showAlert and set by each showAlert call, so only the
	 * latest alert decides whether the screen closes.
	 */
	private int closeFlag = 0;
	private String char_num = "";
	/**
	 * Activity that gameStart2 starts; it is chosen from the classicCheck preference together with
	 * sendUI.
	 */
	private Class<?> className = null;
	private DatePickerDialog mDatePickerDialog = null;
	private int configLang = 0;
	private String lang = "";
	private Core2 core;
	// サーバから返された、起動先へ渡すURL
	private String opUrl = null;

	private String name = "";
	private String bearth = "";
	/**
	 * Birth date in the form sent to the server: year, then month, then day, with no separators.
	 * It differs from bearth, which holds the text shown in the field.
	 */
	private String sendBearth = "";
	private String sendNavChar = "";
	private String sendUI = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.log("CharCreate2: onCreate()");

		//コンテキスト・リソースの取得
		this.context = getApplicationContext();
		this.resources = getResources();

		core = new Core2(this);

		Intent intent = getIntent();

		//intentから取り出し
		this.name = intent.getStringExtra("name");
		this.bearth = intent.getStringExtra("bearth");
		this.fid = intent.getStringExtra("fid");
		this.url = intent.getStringExtra("url");
		this.charNo = intent.getIntExtra("charNo", 1);
		this.charS = intent.getIntExtra("charS", 1);
		this.navCharId = intent.getIntExtra("navCharId", 1);

		this.configLang = intent.getIntExtra("configLang", 0);
		// 言語セット
		this.lang = Util.setLocale(this.context, this.configLang);

		//アプリ設定の取り出し
		final SharedPreferences frame = getSharedPreferences("frame", MODE_PRIVATE);
		// Kept only to pass back to CharCreate1Activity; the loading size below is used as both
		// the width and the height of the spinner.
		this.displayWidth = frame.getInt("displayWidth", 0);
		int loadingHeight = frame.getInt("loadingHeight", 0);

		// 画面
		started = false;

		setContentView(R.layout.activity_char_create2);

		ImageView view = (ImageView) findViewById(R.id.imageViewLoading);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				loadingHeight, loadingHeight));
		loading = (AnimationDrawable) view.getBackground();
		// The loading overlay stays hidden until gameStart1 shows it.
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);

		//サイドボタンでメディアボリューム操作ができるようにする
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//音
		boolean badVoice = false;
		// Only configLang 0 sets the last SoundLite flag; every other setting leaves it false.
		if (this.configLang == 0) {
			badVoice = true;
		}
		sound = new SoundLite(this.context, true, true, badVoice);
		sound.loadSe(R.raw.se11);
		startVoice(1002);

		final SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
		final SharedPreferences.Editor configEditor = config.edit();
		// Clears the deleted flag in the config preferences each time this screen is created.
		configEditor.putBoolean("deleted", false);
		configEditor.apply();

		// ビューへの表示、各変数へのセット
		boolean uiFlag = config.getBoolean("classicCheck", true);
		// classicCheck defaults to true when it was never stored, which selects UI1MainActivity
		// and ui "1".
		if (uiFlag == true) {
			this.sendUI = "1";
			this.className = UI1MainActivity.class;

		} else {
			this.sendUI = "2";
			this.className = StartActivity.class;
		}

		// uid, afid and first_reg come only from the url extra's query string. fid is taken from
		// it only when the Intent carried no fid extra, so a query without these keys leaves them
		// null in the request.
		Uri aUri = Uri.parse(this.url);
		this.uid = aUri.getQueryParameter("uid");
		this.afid = aUri.getQueryParameter("afid");
		this.first_reg = aUri.getQueryParameter("first_reg");
		if (this.fid == null)
			this.fid = aUri.getQueryParameter("fid");
		// キャラ
		String job = "";
		// A charNo or navCharId outside 1 to 4 leaves the job or navigator name empty in the info
		// line rather than failing.
		if (this.charNo == 1) {
			job = resources.getString(R.string.char_create_job_name1);
		} else if (this.charNo == 2) {
			job = resources.getString(R.string.char_create_job_name2);
		} else if (this.charNo == 3) {
			job = resources.getString(R.string.char_create_job_name3);
		} else if (this.charNo == 4) {
			job = resources.getString(R.string.char_create_job_name4);
		}
		String sex = "";
		if (this.charS == 1) {
			sex = resources.getString(R.string.char_create_male);
		} else {
			sex = resources.getString(R.string.char_create_female);
		}
		String navName = "";
		if (this.navCharId == 1) {
			navName = resources.getString(R.string.char_create_nav_name1);
		} else if (this.navCharId == 2) {
			navName = resources.getString(R.string.char_create_nav_name2);
		} else if (this.navCharId == 3) {
			navName = resources.getString(R.string.char_create_nav_name3);
		} else if (this.navCharId == 4) {
			navName = resources.getString(R.string.char_create_nav_name4);
		}
		// For example, charNo 3 and charS 2 give "3-2", the key that getCharRes looks up.
		this.char_num = this.charNo + "-" + this.charS;
		String result = "【" + job + " : " + sex + " / " + navName + "】";
		((TextView)findViewById(R.id.textViewChar2Info)).setText(result);

		this.sendNavChar = String.valueOf(this.navCharId);

		// ログイン名
		((EditText)findViewById(R.id.editViewChar2Name)).setText(this.name);
		// 生年月日
		EditText textViewChar2Bearth = (EditText)findViewById(R.id.editViewChar2Bearth);
		textViewChar2Bearth.setText(this.bearth);
		// A date passed back in the bearth extra is converted to the send form here, so sendBearth
		// is set even if the picker is never opened. For configLang 0 the text is year/month/day,
		// so "1995/03/07" becomes "19950307". Otherwise it is month/day/year, and "03/07/1995" is
		// reordered to the same "19950307". Text without exactly three slash-separated parts
		// leaves sendBearth unchanged.
		if (this.bearth != null && this.bearth.length() > 0) {
			String[] ymd = this.bearth.split("/", -1);
			if (ymd.length == 3) {
				this.sendBearth = (this.configLang == 0) ? ymd[0] + ymd[1] + ymd[2] : ymd[2] + ymd[0] + ymd[1];
			}
		}
		textViewChar2Bearth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDatePickerDialog = new DatePickerDialog(CharCreate2Activity.this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
							String year1 = String.valueOf(year);
							// DatePicker months are zero-based, so 1 is added before padding.
							// Picking 7 March 1995 gives monthOfYear 2, so month1 is "03" and day1
							// is "07".
							String month1 = String.format("%1$02d", monthOfYear + 1);
							String day1 = String.format("%1$02d", dayOfMonth);
							if (configLang == 0) {
								bearth = year1 + "/" + month1 + "/" + day1;
							} else {
								bearth = month1 + "/" + day1 + "/" + year1;
							}
							((EditText)findViewById(R.id.editViewChar2Bearth)).setText(bearth);
							mDatePickerDialog.dismiss();

							calYear = year;
							calMonth = monthOfYear;
							calDay = dayOfMonth;
							// sendBearth is set here as yyyyMMdd, and in onCreate from the
							// "bearth" extra.
							sendBearth = year1 + month1 + day1;
						}
					},
					calYear, calMonth, calDay
				);
				mDatePickerDialog.show();
			}
		});
		// A long press empties the field, and gameStartCheck then rejects the form until a date is
		// entered again.
		textViewChar2Bearth.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				((EditText)findViewById(R.id.editViewChar2Bearth)).setText("");
				return true;
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (bootFlag == 1) return;
		bootFlag = 1;

		// キャラの表示切替
		((ImageView)this.findViewById(R.id.imageViewChar2Char)).setImageResource(this.getCharRes(this.char_num));

		// ゲーム開始
		String message = resources.getString(R.string.char_create_alert3);
		// Shown once for this screen; its only button plays the click sound.
		showStartAlert(message);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Util.log("CharCreate2: onDestroy()");

		//音の停止
		sound.stopVoice();

		((ImageView)this.findViewById(R.id.imageViewChar2Char)).setImageDrawable(null);

		sound = null;
		context = null;
		loading = null;
		resources = null;
		// core is released and cleared so that it is not used after the activity is gone.
		if (core != null) {
			core.remove();
			core = null;
		}

		//自動ガーベージコレクション実行
		System.runFinalization();
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//バックキー：無効
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returns false without calling super, so the base class never receives the back key
			// on this screen.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// アプリケーションID
	private int getApp() {
		// Reads the app resource string as an integer; a non-numeric value throws
		// NumberFormatException. gameStart1 sends it only when it is not 1.
		return Integer.parseInt(getResources().getString(R.string.app));
	}

	/**
	 * キャラ画像の切替
	 */
	public int getCharRes(String char_num){
		int id = R.drawable.char_create_1_1;
		// Any key other than the eight listed pairs, such as "5-1" or "1-3", falls back to the 1-1
		// image.
		switch (char_num) {
			case "1-1": id = R.drawable.char_create_1_1; break;
			case "1-2": id = R.drawable.char_create_1_2; break;
			case "2-1": id = R.drawable.char_create_2_1; break;
			case "2-2": id = R.drawable.char_create_2_2; break;
			case "3-1": id = R.drawable.char_create_3_1; break;
			case "3-2": id = R.drawable.char_create_3_2; break;
			case "4-1": id = R.drawable.char_create_4_1; break;
			case "4-2": id = R.drawable.char_create_4_2; break;
			default: break;
		}
		return id;
	}

	/**
	 * ボイスを再生する。
	 */
	public void startVoice(int soundId) {
		// For example, id 1002 gives the path "/voice2/1002.m4a".
		String filePath = "/voice2/" + soundId + ".m4a";
		sound.startVoice(filePath);
	}

	// ゲーム開始しますか
	public void gameStartCheck(View v) {
		// Once started is set, taps are ignored until an error reply clears it.
		if (started) return;
		sound.startSe(R.raw.se11, 0.3f);

		this.name = ((EditText)findViewById(R.id.editViewChar2Name)).getText().toString();
		this.bearth = ((EditText)findViewById(R.id.editViewChar2Bearth)).getText().toString();

		//入力チェック: ログイン名
		if (this.name.equals("")) {
			String message = resources.getString(R.string.char_create_alert4);
			showAlert(message, 0);
			return;
		}
		//入力チェック: 生年月日
		if (this.bearth.equals("")) {
			String message = resources.getString(R.string.char_create_alert5);
			showAlert(message, 0);
			return;
		}

		// ユーザー名
		String username = resources.getString(R.string.char_create_nickname);
		// 生年月日
		String dob = resources.getString(R.string.char_create_birthday);
		// 確認メッセージ
		String check = resources.getString(R.string.char_create_check);
		check = username + "：" + this.name + "\n" + dob + "：" + this.bearth + "\n\n" + check;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("");
		builder.setMessage(check);
		builder.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// started is set before sending, so the start and back buttons cannot fire again
				// while this request is pending.
				started = true;
				sound.startSe(R.raw.se11, 0.3f);
				gameStart1();
			}
		});
		builder.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sound.startSe(R.raw.se11, 0.3f);
			}
		});
		builder.show();
	}

	// ゲーム開始：データ送信
	private void gameStart1() {
		Util.log("CharCreate2: gameStart1()");

		loading.start();
		findViewById(R.id.linearLayoutLoading).setVisibility(View.VISIBLE);

		final int app = getApp();
		// Adds a fixed "-1" to the charNo-charS pair, so charNo 3 and charS 2 send "3-2-1".
		String char2 = this.charNo + "-" + this.charS + "-1";

		final SharedPreferences device = getSharedPreferences("device", MODE_PRIVATE);
		//端末情報から取り出す為に、データを取得
		// 広告ID
		String adId = device.getString("adId", "");
		// AndroidID
		String androidId = device.getString("androidId", "");
		// バージョン情報
		String version = device.getString("version", "");
		String emuStr = device.getString("emu", "");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ui", this.sendUI);
		params.put("lang", this.lang);
		params.put("uid", this.uid);
		params.put("fid", this.fid);
		params.put("afid", this.afid);
		params.put("first_reg", this.first_reg);
		params.put("login_id", this.name);
		params.put("bearth", this.sendBearth);
		params.put("char", char2);
		params.put("nav_char", this.sendNavChar);
		// The same ad id is also sent under the keys imei and sid.
		params.put("googleadid", adId);
		params.put("andid", androidId);
		params.put("imei", adId);
		params.put("sid", adId);
		params.put("version", version);
		if (app != 1) {
			params.put("app", String.valueOf(app));
		}
		// emu は '&' 区切り：先頭が値、続く2つが key=value の組
		String[] emuStrArray = emuStr.split("&", -1);
		params.put("emu", emuStrArray[0]);
		for(int i = 1; i < 3 && i < emuStrArray.length; i++) {
			String[] keyValue = emuStrArray[i].split("=", -1);
			if (keyValue.length < 2) continue;
			params.put(keyValue[0], keyValue[1]);
		}

		// Request id 1 is the id that recvRequest checks to route the reply to sendRequestPost.
		core.sendRequest(1, "https://registration.example/mobile/reg_app_exec.php", params);
	}

	private void sendRequestPost(String message) {
		// Only the exact strings "0" to "3" count as codes; anything else, including an empty
		// string, is taken as the URL for the next screen.
		int switchInt = -1;
		switch (message) {
			case "0":
				switchInt = 0;
				break;
			case "1":
				switchInt = 1;
				break;
			case "2":
				switchInt = 2;
				break;
			case "3":
				switchInt = 3;
				break;
			default:
				// 上記以外は配信先サーバへと変更するURLなので、処理対象とする
				switchInt = -1;
				break;
		}

		// On a code, the overlay is hidden and started is cleared so the user can try again. In
		// the URL case started stays set, because the screen finishes.
		if (switchInt != -1) {
			started = false;
			loading.stop();
			findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
		}
		switch (switchInt) {
			case 0:
				String error1 = resources.getString(R.string.char_create_error1);
				showAlert(error1, 0);
				break;
			case 1:
				String error2 = resources.getString(R.string.char_create_error2);
				showAlert(error2, 0);
				break;
			case 2:
				// '2'の場合は確認後に画面を閉じる
				String error3 = resources.getString(R.string.char_create_error3);
				// This is the only code that passes closeFlag 1, so confirming its alert finishes
				// the activity.
				showAlert(error3, 1);
				break;
			case 3:
				String error4 = resources.getString(R.string.char_create_error4);
				showAlert(error4, 0);
				break;
			default:
				// 送信先サーバへと変更するURLなので、ゲーム起動処理を呼ぶ
				opUrl = message;
				gameStart2();
		}
	}

	// ゲーム開始：ゲーム起動/ゲーム終了
	private void gameStart2() {
		Util.log("CharCreate2: gameStart2()");

		//キャラIDとナビキャラIDをプリファレンスに書き込み
		try{
			SharedPreferences userData = getSharedPreferences(
					"userData", MODE_PRIVATE);
			SharedPreferences.Editor userDataEditor = userData.edit();
			// Stored without the "-1" suffix that is sent to the server, for example "3-2".
			userDataEditor.putString("charId", this.charNo+"-"+this.charS);
			userDataEditor.putInt("navCharId", this.navCharId);
			userDataEditor.apply();
		}catch(RuntimeException re){
			re.printStackTrace();
		}

		Intent intent = new Intent(this.context, this.className);
		intent.setAction("firstBoot");
		// 送信先サーバへと変更するURLをIntentに渡す
		intent.putExtra("opUrl", this.opUrl);
		intent.putExtra("navCharId", this.navCharId);
		startActivity(intent);
		// finish removes this screen, so it is not left on the back stack behind the one just
		// started.
		finish();

	}

	private void showStartAlert(String message) {
		loading.stop();
		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);							//ダイアログの外側として動作するかどうかの指定
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(resources.getString(R.string.appName));
		builder.setMessage(message);
		builder.setPositiveButton(resources.getString(R.string.yes),
				//選択肢をクリックした時に呼び出される処理
				new DialogInterface.OnClickListener() {
					//選択肢をクリックした時に呼び出される処理
					public void onClick(DialogInterface dialog, int which) {
						sound.startSe(R.raw.se11, 0.3f);
					}
				}
		);
		//ダイアログの作成と表示
		builder.show();
	}

	private void showAlert(String message, int closeFlag) {
		// Any value other than 1 is treated as 0.
		if (closeFlag == 1) {
			this.closeFlag = 1;
		} else {
			this.closeFlag = 0;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);							//ダイアログの外側として動作するかどうかの指定
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(resources.getString(R.string.appName));
		builder.setMessage(message);
		builder.setPositiveButton(resources.getString(R.string.yes),
				// 選択肢をクリックした時に呼び出される処理
				new DialogInterface.OnClickListener() {
					//選択肢をクリックした時に呼び出される処理
					public void onClick(DialogInterface dialog, int which) {
						sound.startSe(R.raw.se11, 0.3f);

						// Reads the field rather than the parameter; the two hold the same value
						// unless another showAlert ran before the button was pressed.
						if (CharCreate2Activity.this.closeFlag == 1) {
							CharCreate2Activity.this.finish();
						}
					}
				}
		);
		//ダイアログの作成と表示
		builder.show();
	}

	// キャラセレへ戻る
	public void backCharSelect(View v) {
		// Setting started first blocks the start button and a second back tap while
		// CharCreate1Activity launches.
		if (started) return;
		started = true;
		sound.startSe(R.raw.se11, 0.3f);
		sound.stopVoice();

		// The current field values are sent back, so CharCreate1Activity receives the edited name
		// and date together with url and fid.
		this.name = ((EditText)findViewById(R.id.editViewChar2Name)).getText().toString();
		this.bearth = ((EditText)findViewById(R.id.editViewChar2Bearth)).getText().toString();

		// キャラクター作成へ移動
		Intent intent = new Intent(this.context, CharCreate1Activity.class);
		intent.putExtra("displayWidth", this.displayWidth);
		intent.putExtra("configLang", this.configLang);
		intent.putExtra("navCharId", this.navCharId);
		intent.putExtra("charS", this.charS);
		intent.putExtra("charNo", this.charNo);
		intent.putExtra("status", 1);
		intent.putExtra("name", this.name);
		intent.putExtra("bearth", this.bearth);
		intent.putExtra("fid", this.fid);
		intent.putExtra("url", this.url);
		intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		startActivity(intent);
		finish();
	}

	// 閉じるボタン
	public void closeChar(View v) {
		finish();
	}

	@Override
	public void recvMessage(Message msg) {

	}

	@Override
	public void recvRequest(int requestId, String recvStr, Bitmap recvImg) {
		// Only request 1 from gameStart1 is handled; any other id is ignored.
		if (requestId == 1) {
			this.sendRequestPost(recvStr);
		}
	}

}
