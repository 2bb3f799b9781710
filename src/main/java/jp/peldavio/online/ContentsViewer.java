/*
 * Routes in-app page URLs to native game screens, and runs the online matchmaking handshake that
 * ends by launching a battle screen. For ordinary pages, checkUrl picks a page code and fills
 * extraInt or extraString, then startActivity builds the Intent with the shared login extras. For
 * "matching_" URLs, showDialogMatchingStart builds a lobby URL, starts a UDP receive thread and
 * sends the local port to the server. The server's reply of public port and IP moves state to 1,
 * after which the lobby is polled over HTTP until the JSON says the match is ready. The fields
 * receiveLoop, state and matchingUrl link the UI thread, the receive thread and the async tasks.
 */
package jp.peldavio.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.example.pokergame.PokerActivity;
import com.example.slot_prot.MainActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.blackjack.BlackJackActivity;
import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ServerSetting;
import jp.peldavio.common.ExInterface;
import jp.peldavio.common.Util;
import jp.peldavio.itemdeck.ItemDeckActivity;
import jp.peldavio.nora.DungeonActivity;
import jp.peldavio.nora.FieldActivity;
import jp.peldavio.nora.InAppBilling3Activity;
import jp.peldavio.nora.MonsterBattleActivity;
import jp.peldavio.nora.NavSelectActivity;
import jp.peldavio.nora.PrologueActivity;
import jp.peldavio.nora.R;
import jp.peldavio.nora.SceneVideoActivity;
import jp.peldavio.nora.Talk1Activity;
import jp.peldavio.nora.Talk2Activity;
import jp.peldavio.nora.TetrisActivity;
import jp.peldavio.nora.TrainingActivity;
import jp.peldavio.nora.UI1TutorialActivity;
import jp.peldavio.nora.UI2TutorialActivity;
import jp.peldavio.nora.UranaiActivity;
import jp.peldavio.nora.UserBattleActivity;
import jp.peldavio.puzzle.PuzzleBattleActivity;
import jp.peldavio.puzzle.PuzzleBossActivity;
import jp.peldavio.puzzle.PuzzleCorpsActivity;
import jp.peldavio.puzzle.PuzzleGroupActivity;
import jp.peldavio.tactics.TacticsBossActivity;
import jp.peldavio.tactics.TacticsCorpsActivity;
import jp.peldavio.tactics.TacticsGroupActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentsViewer {

	/**
	 * extraInt and extraString carry the one per-page argument from checkUrl into startActivity;
	 * they are public so a caller can also set them before calling startActivity directly.
	 */
	public int extraInt = 0;
	public int configLang = 0;
	public int customerId = 0;
	public String extraString = "";
	public String lang = "";
	public String sessionId = "";
	public String charId = "";
	public String version = "";
	public Activity activity;
	public Context context;
	public Application application;

	/**
	 * Keeps ReceiveLoop running and marks the UDP phase as open; the timeout dialogs and recvData
	 * do nothing once it is false, so it doubles as a "public address not yet received" flag.
	 */
	private boolean receiveLoop;
	private DatagramSocket socket;
	private InetAddress inetAddress;
	private ProgressDialog progressDialog;
	private ExInterface exif;
	/**
	 * Handshake phase: 0 waiting for the UDP reply, 1 polling the lobby, 2 cancelled; recvJson and
	 * the final activity launch both require 1.
	 */
	private int state = 0;
	private int localPort = 0;
	/**
	 * Counts lobby polls in retryRequest, cycling 0..30; it is not read anywhere else here.
	 */
	private int matchingCount = 0;
	/**
	 * Selects the battle screen in setArgsMatching: base game number 1..10, plus 100 for corps or
	 * multi variants, plus 200 for group variants, with 100 itself meaning chat.
	 */
	private int matchingGame = 1;
	/**
	 * Matching kind taken from the start URL: 1 versus, 2 co-op boss, 3 combined-boss, 4 team.
	 */
	private int matchingType = 1;
	/**
	 * Lobby URL built once in showDialogMatchingStart and extended with port and global_ip in
	 * recvData; every poll appends its own "&flag=" value to it.
	 */
	private String matchingUrl = "";

	public ContentsViewer() {
	}

	/**
	 * Takes activity and context from the ExInterface; the no-argument constructor leaves them
	 * null, so startActivity returns early until the public fields are assigned.
	 */
	public ContentsViewer(ExInterface ex) {
		exif = ex;
		activity = exif.getActivity();
		context = exif.getContext();
		application = activity.getApplication();
	}

	// 各オブジェクトのリセット
	public void remove() {
		// After this, startActivity returns immediately, and recvJson cannot recover the activity
		// because exif is also null.
		context = null;
		activity = null;
		application = null;
		progressDialog = null;
		socket = null;
		inetAddress = null;
		exif = null;
	}

	// 渡ったURLのページを開く
	public boolean checkUrl(String url) {

		// Checks run top to bottom and the first substring match wins, so any URL containing
		// "matching_" goes to matchmaking whatever else it holds. A URL that matches nothing
		// returns false and leaves the fields untouched.
		if (url.contains("matching_")) {
			// 対戦
			showDialogMatchingStart(url);
		} else if (url.contains("deck_start.php")) {
			// デッキ
			startActivity(20);
		} else if (url.contains("gun_vs_gun_waite_room.php")) {
			// ガンバト
			String gunId = Util.getClipString(url, "gun_id=([^&]+)&?");
			// For example, "gun_id=12&x=1" gives extraInt 12; a missing gun_id gives 0.
			extraInt = gunId.equals("") ? 0 : Integer.parseInt(gunId);
			startActivity(22);

		} else if (url.contains("book_start.php")) {
			// 図鑑
			String q = Util.getClipString(url, "fcid=([^&]+)&?");
			// A missing fcid falls back to the string "0", so the encyclopedia screen always
			// receives a value.
			extraString = q.equals("") ? "0" : q;
			startActivity(21);

		} else if (url.contains("pay3.php")) {
			// チケット
			extraString = "pay3.php";
			startActivity(18);

		} else if (url.contains("pay5.php")) {
			// 特別ゲームフラグ
			extraString = "pay5.php";
			startActivity(18);

		} else if (url.contains("video_native.php")) {
			// 動画の再生
			extraString = url;
			startActivity(10);

		} else if (url.contains("prologue_native.php")) {
			// プロローグの再生（チュートリアル）
			extraInt = 1;
			startActivity(7);

		} else if (url.contains("versus/play.php")) {
			// PvE
			extraString = "http://game.example/member/versus/data/versus" + customerId + ".json";
			startActivity(3);

		} else if (url.contains("train/play.php")) {
			// 道場
			extraString = "http://game.example/member/train/data/train" + customerId + ".json";
			startActivity(2);

		} else if (url.contains("talk/play.php")) {
			// 夜須報道
			extraString = "http://game.example/member/talk/data/talk" + customerId + ".json";
			startActivity(4);

		} else if (url.contains("talk2/play.php")) {
			// トーク
			extraString = "http://game.example/member/talk2/data/talk" + customerId + ".json";
			startActivity(5);

		} else if (url.contains("uranai_native.php")) {
			// 井戸端雑貨店
			extraString = "http://game.example/api/uranai.php?PHPSESSID=" + sessionId;
			startActivity(6);

		} else if (url.contains("reg_app.php")) {
			// 設定
			extraString = url;
			startActivity(15);

		} else if (url.contains("battle/play.php")) {
			// 通常ストーリー
			boolean isBoss = url.contains("boss=1");
			boolean isFlash = url.contains("flash=1");
			// For example, a URL containing "boss=1" gives the customer's battle JSON URL followed
			// by "?boss=1&flash=0&mimic=0". Case 16 of startActivity reads those flags back out of
			// extraString with contains.
			extraString = "http://game.example/member/battle/data/battle" + customerId + ".json";
			extraString += "?boss=" + ((isBoss) ? 1 : 0) + "&flash=" + ((isFlash) ? 1 : 0) + "&mimic=0";
			startActivity(16);

		} else if (url.contains("slot.php")) {
			// スロット
			startActivity(12);

		} else if (url.contains("poker.php")) {
			// ポーカー
			startActivity(13);

		} else if (url.contains("blackjack.php")) {
			// ブラックジャック
			startActivity(14);

		} else if (url.contains("tetris.php")) {
			// ミニゲーム
			startActivity(23);

		} else if (url.contains("field3/play.php")) {
			// フィールド／ダンジョン
			startActivity(24);

		} else if (url.contains("dan3/play.php")) {
			// フィールド／ダンジョン
			startActivity(25);

		} else {
			return false;
		}

		return true;
	}

	// Activityの遷移
	public void startActivity(int page) {

		// Without both references no Intent can be built or started, so the call is dropped
		// silently.
		if (context == null || activity == null) {
			return;
		}

		Intent intent = null;

		// Page codes with no case here leave intent null and launch nothing.
		switch (page) {
			case 1:
				// ナビ・キャラ選択
				intent = new Intent(context, NavSelectActivity.class);
				intent.putExtra("navCharId", extraInt);
				break;

			case 2:
				// 道場
				intent = new Intent(context, TrainingActivity.class);
				intent.putExtra("jsonUrl", extraString);
				break;

			case 3:
				// ひとりで対戦
				intent = new Intent(context, UserBattleActivity.class);
				intent.putExtra("jsonUrl", extraString);
				break;

			case 4:
				// 夜須報道
				intent = new Intent(context, Talk1Activity.class);
				intent.putExtra("jsonUrl", extraString);
				break;

			case 5:
				// トーク
				intent = new Intent(context, Talk2Activity.class);
				intent.putExtra("jsonUrl", extraString);
				break;

			case 6:
				// 井戸端雑貨店
				intent = new Intent(context, UranaiActivity.class);
				intent.putExtra("jsonUrl", extraString);
				break;

			case 7:
				// プロローグ再生
				intent = new Intent(context, PrologueActivity.class);
				intent.putExtra("mode", extraInt);
				break;

			case 8:
				// チュートリアル
				intent = new Intent(context, UI1TutorialActivity.class);
				break;

			case 9:
				// アプリ・チュートリアル
				intent = new Intent(context, UI2TutorialActivity.class);
				intent.putExtra("name", extraString);
				break;

			case 10:
				// プロローグ以外のムービー再生
				intent = new Intent(context, SceneVideoActivity.class);
				intent.putExtra("url", extraString);
				break;

			case 12:
				// スロット
				intent = new Intent(context, MainActivity.class);
				break;

			case 13:
				// ポーカー
				intent = new Intent(context, PokerActivity.class);
				break;

			case 14:
				// ブラックジャック
				intent = new Intent(context, BlackJackActivity.class);
				break;

			case 16:
				// 協力・対戦
				boolean isBoss = extraString.contains("boss=1");
				boolean isFlash = extraString.contains("flash=1");
				intent = new Intent(context, MonsterBattleActivity.class);
				intent.putExtra("jsonUrl", extraString);
				intent.putExtra("boss", (isBoss) ? 1 : 0);
				intent.putExtra("flash", (isFlash) ? 1 : 0);
				intent.putExtra("mimic", 0);
				intent.putExtra("game", 4);
				break;

			case 18:
				// 課金
				intent = new Intent(context, InAppBilling3Activity.class);
				intent.putExtra("url", extraString);
				break;

			case 20:
				// デッキ
				intent = new Intent(context, ItemDeckActivity.class);
				break;

			case 21:
				// 図鑑
				intent = new Intent(context, jp.peldavio.enemybook.MainActivity.class);
				intent.putExtra("fcid", extraString);
				break;

			case 22:
				// ガンバト
				intent = new Intent(context, jp.peldavio.waitingroom.MainActivity.class);
				intent.putExtra("gunId", extraInt);
				break;

			case 23:
				// ミニゲーム
				intent = new Intent(context, TetrisActivity.class);
				break;

			case 24:
				// フィールド
				intent = new Intent(context, FieldActivity.class);
				break;

			case 25:
				// ダンジョン
				intent = new Intent(context, DungeonActivity.class);
				break;
		}

		if (intent == null) {
			return;
		}

		// Every page receives the same language and session extras after its own page-specific
		// ones.
		intent.putExtra("lang", lang);
		intent.putExtra("configLang", configLang);

		intent.putExtra("customerId", customerId);
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("charId", charId);

		// Request code 0 is shared by every page, so the result handler cannot tell pages apart by
		// request code.
		activity.startActivityForResult(intent, 0);
	}

	// 対戦開始ダイアログを表示
	public void showDialogMatchingStart(String url) {

		String localIp;
		int type;

		try {
			// Both lookups must succeed before any state changes; on IOException the method
			// returns with no dialog and no thread started.
			localIp = getLocalIp();
			inetAddress = InetAddress.getByName(ServerSetting.host("203.0.113.10"));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		if (url.contains("matching_start.php")) {
			type = 1;
		} else if (url.contains("matching_start2.php")) {
			type = 2;
		} else if (url.contains("matching_boss2.php")) {
			type = 3;
		} else if (url.contains("matching_start_group.php")) {
			type = 4;
		} else {
			return;
		}

		matchingType = type;
		Util.log("ContentsViewer: showDialogMatchingStart: " + type);

		if (type == 3) {
			// 合体・帝
			version = activity.getSharedPreferences("device", 0).getString("version", "");
			matchingGame = 11;
			matchingUrl = "http://game.example/udp/";
			// The incoming URL is appended whole after the UDP base path, so its own query string
			// is carried through unchanged.
			matchingUrl += url + "&lang=" + lang + "&version=" + version + "&id=" + customerId + "&local_ip=" + localIp;

		} else {
			// 対戦・チーム
			String game = Util.getClipString(url, "game=([^&]+)&?");
			game = game.equals("") ? "1" : game;
			// Only the leading digits of the game value count: "3abc" gives matchingGame 3, while
			// the raw "3abc" still goes into the URL.
			matchingGame = Integer.parseInt(Util.getClipString(game, "^(\\d+)"));
			String pathName = "";
			String bossData = "";

			switch (type) {
				case 1:
					// 対戦
					pathName = "matching.php";
					break;
				case 2:
					// 協力
					pathName = "matching_boss.php";
					bossData = "&bossdata=new";
					break;
				default :
					// チーム
					matchingGame += 200;
					pathName = "matching_group.php";
					bossData = "";
					break;
			}

			matchingUrl = "http://game.example/udp/" + pathName + "?version=" + version + "&id=" + customerId + "&game=" + game + "&local_ip=" + localIp + bossData;
		}

		int app = getApp();

		if (app != 1) {
			// Only non-default app types add the app parameter; the value comes from getApp.
			matchingUrl += "&app=" + app;
		}

		// Each attempt resets the handshake to phase 0 and restarts the poll count before the
		// receive thread starts.
		state = 0;
		matchingCount = 0;
		receiveLoop = true;

		// The thread starts before getSocket assigns socket. Until then it skips receive, the
		// packet's address is still null, so the address check fails and the loop keeps spinning.
		new ReceiveLoop().start();

		showProgressDialog();
		getSocket();

		// Flag 0 sends the local port over UDP in the background. The 3 s timer then checks
		// whether the server's reply has closed receiveLoop.
		sendRequest(0, "");
		sendMessageDelayed(2, 3000);
	}

	// エラーダイアログを表示
	// 1:リトライ 2:終了
	private void showAlertDialog(int type) {

		// If the UDP reply already arrived, or the user cancelled, receiveLoop is false and the
		// timeout is ignored.
		if (!receiveLoop) {
			return;
		}

		// Type 1 is the first timeout: the port is sent again and a final 3 s timer is armed. Type
		// 2 is the second timeout: matching is abandoned and an error is shown. So without a reply
		// the user sees the error about 6 s after starting.
		if (type == 1) {
			// リトライ
			sendRequest(0, "");
			sendMessageDelayed(3, 3000);

		} else {
			// 終了
			hideProgressDialog();

			Resources resources = activity.getResources();
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

			alert.setCancelable(false);
			alert.setIcon(R.drawable.ic_launcher);
			alert.setTitle(resources.getString(R.string.battle_error_title));
			alert.setMessage(resources.getString(R.string.battle_error_message));
			alert.setPositiveButton(resources.getString(R.string.ok), null);

			AlertDialog dialog = alert.show();
			Util.changeDialogFont(dialog, activity);
		}
	}

	// 対戦開始表示中
	private void showProgressDialog() {

		Resources resources = activity.getResources();
		// The chat wording is used only when matchingGame is exactly 100, as with a game value of
		// 100 in the start URL.
		int message = (matchingGame == 100) ? R.string.matching_message_chat : R.string.matching_message;
		progressDialog = new ProgressDialog(activity);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(resources.getString(message));
		// Back is allowed but outside touches are not. The Cancel button calls hideProgressDialog,
		// which tears the handshake down.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideProgressDialog();
			}
		});
		progressDialog.show();

		Util.changeDialogFont(progressDialog, activity);
	}

	// 対戦開始リトライ終了
	private void hideProgressDialog() {
		// Sets state 2 under the same lock recvData uses, so a UDP reply racing with Cancel cannot
		// move the handshake to phase 1 afterwards.
		matchingCount = 200;
		synchronized (this) {
			receiveLoop = false;
			state = 2;
		}

		// Sends the lobby URL with flag=0 as request flag 2, whose response recvRequest ignores.
		sendRequest(2, matchingUrl + "&flag=0");

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		if (exif != null) {
			// Tells the host interface through executeAsync code 12 that matching has ended.
			exif.executeAsync(12, 0);
		}
	}

	// リトライ回数が上限の場合は0にリセット
	private void retryRequest() {
		// Polling goes on whatever the count; at 30 the counter simply wraps to 0. Message 1
		// repeats the lobby request after 1 s.
		if (matchingCount == 30) {
			matchingCount = 0;
		} else {
			matchingCount++;
		}
		sendMessageDelayed(1, 1000);
	}

	private void sendData() {

		// The payload is the local port as decimal text; for example, port 40123 is sent as the
		// five bytes "40123".
		String localPort = String.valueOf(this.localPort);

		try {
			byte[] buf = localPort.getBytes("UTF-8");
			// The destination port comes from ServerSetting.port with 50010 as its fallback
			// argument. Any send failure is only logged, and the 3 s timers handle the missing
			// reply.
			DatagramPacket packet = new DatagramPacket(buf, buf.length, inetAddress, ServerSetting.port(inetAddress, 50010));
			socket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void recvData(String data) {

		// Replies that arrive after the handshake left phase 0 are ignored.
		if (!receiveLoop) {
			return;
		}

		String[] globalData = data.split(":", -1);

		if (globalData.length < 2) {
			return;
		}

		int globalPort;
		String globalIp = globalData[1];
		String encodedIp;

		try {
			globalPort = Integer.parseInt(globalData[0]);
			encodedIp = URLEncoder.encode(globalIp, "UTF-8");
		} catch (NumberFormatException | UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		// receiveLoop is tested again under the lock because hideProgressDialog may have cancelled
		// during parsing; only the first valid reply appends port and global_ip and moves to phase
		// 1.
		synchronized (this) {
			if (!receiveLoop) {
				return;
			}
			receiveLoop = false;

			matchingUrl += "&port=" + globalPort + "&global_ip=" + encodedIp;
			state = 1;
		}

		// The first lobby poll; its JSON comes back through recvRequest to recvJson.
		sendRequest(1, matchingUrl + "&flag=1");

		Util.log("ContentsViewer: globalIp: " + globalIp);
		Util.log("ContentsViewer: globalPort: " + globalPort);
	}

	private void recvJson(String json) {

		// Only phase 1 accepts lobby responses, so a poll answered after Cancel, with state 2, is
		// dropped.
		if (state != 1) {
			return;
		}

		if (activity == null) {
			if (exif == null) {
				return;
			}
			activity = exif.getActivity();
		}

		Resources resources = activity.getResources();
		JSONObject jsonObj = null;
		int type = matchingType;
		boolean isError = false;
		boolean isRetry = false;
		// Default error text for a disabled game; only the combined-boss kind replaces it with the
		// server's "msg".
		String message = resources.getString(R.string.matching_nogame);

		// An empty or missing response counts as "not ready yet" and triggers another poll rather
		// than an error.
		if (json == null || json.isEmpty()) {
			isRetry = true;

		} else {
			json = json.replace("\ufeff", "");
			json = json.replace("\uefbbBF", "");

			// Versus matches skip the disable_game and rest_time checks, so any parseable JSON
			// goes straight to setArgsMatching.
			if (type == 1) {
				// 通常対戦
				try {
					jsonObj = new JSONObject(json);
				} catch (JSONException e) {
					message = json;
					isError = true;
					e.printStackTrace();
				}

			} else {
				// 協力・チーム対戦・帝合体
				try {
					jsonObj = new JSONObject(json);
					int disable = jsonObj.getInt("disable_game");

					if (disable != 0) {
						if (type == 3) {
							message = jsonObj.getString("msg");
						}
						isError = true;

					} else {
						int restTime = jsonObj.getInt("rest_time");

						Util.log("ContentsViewer: restTime: " + restTime);

						// rest_time 0 means the match is formed. For example, rest_time 5 polls
						// again in 1 s, while rest_time 2 also locks Cancel, because the match is
						// about to close.
						if (restTime == 0) {
							// マッチング成立
							if (type == 3) {
								// The combined-boss kind learns its game only now: a server game
								// of 2 gives 102 and opens the realtime multi screen.
								matchingGame = jsonObj.getInt("game") + 100;
							}

						} else {
							if (restTime <= 3) {
								// もうすぐタイムアウト
								disableCancelButton();
							}
							isRetry = true;
						}
					}
				} catch (JSONException e) {
					message = json;
					isError = true;
					e.printStackTrace();
				}
			}
		}

		// On error the dialog shows the message, and no further poll is scheduled, so the user
		// must press Cancel.
		if (isError) {
			if (progressDialog != null) {
				progressDialog.setMessage(message);
			}
		} else {
			if (isRetry) {
				retryRequest();
			} else {
				// Cancel is locked before the screen switch. setArgsMatching turns it back on only
				// if the JSON is missing keys.
				disableCancelButton();

				try {
					setArgsMatching(jsonObj, type);

				} catch (RuntimeException e) {
					// Runtime failures while building the Intent, such as an array index past the
					// fourth player, lead to another poll instead of ending the handshake.
					retryRequest();
				}
			}
		}
	}

	private void disableCancelButton() {

		// getButton can run before the dialog's buttons exist, so a null button is skipped and
		// runtime errors are only logged.
		try {
			if (progressDialog != null) {
				Button button = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (button != null) {
					button.setEnabled(false);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	// 対戦画面に遷移
	private void setArgsMatching(JSONObject jsonObj, int type) {

		String flashImg = "";
		int gameSetting = 0;
		int gameSetting2 = 0;
		int winPoint = 0;
		int winPointEnable = 0;
		int itemPointW = 0;
		int itemPointS = 0;
		int gunId = 0;
		int gunIdEnemy = 0;
		int useKey = 0;
		// Enemy arrays hold boss plus two enemies; player arrays hold up to four participants.
		int[] enemyHp = new int[3];
		int[] encount = new int[3];
		int[] userId = new int[4];
		int[] userHp = new int[4];
		int[] port = new int[4];
		int[] isCpu = new int[4];
		int[] enemyIdList = new int[4];
		String[] localIp = new String[4];
		String[] globalIp = new String[4];
		String[] enemyImg = new String[3];
		String[] enemyName = new String[3];
		String[] enemyStatus = new String[3];
		String[] enemyPattern = new String[3];
		int bossHpDefault = 0;

		try {
			winPointEnable = jsonObj.getInt("win_point_enable");
			itemPointW = jsonObj.getInt("w_item_use_point");
			itemPointS = jsonObj.getInt("s_item_use_point");

			if (type == 1) {
				// 通常対戦
				userId[0] = jsonObj.getInt("id");
				userId[1] = jsonObj.getInt("e_id");
				port[0] = jsonObj.getInt("port");
				port[1] = jsonObj.getInt("e_port");
				localIp[0] = jsonObj.getString("local_ip");
				localIp[1] = jsonObj.getString("e_local_ip");
				globalIp[0] = jsonObj.getString("ip");
				globalIp[1] = jsonObj.getString("e_ip");

				// A zero own id in the versus reply is replaced with the local customer id.
				if (userId[0] == 0) {
					userId[0] = customerId;
				}

				useKey = (jsonObj.getString("use_key").equals("yes")) ? 1 : 0;

			} else {
				// 協力・チーム対戦・帝合体
				flashImg = jsonObj.getString("bg_img");
				gameSetting = jsonObj.getInt("game_setting");
				gameSetting2 = jsonObj.getInt("game_setting2");
				winPoint = jsonObj.getInt("get_win_point");
				int count = 0;

				// 各プレイヤー情報
				for (int i = 1; i < 5; i++) {

					int id = jsonObj.getInt("id" + i);
					int index;

					if (id == customerId) {
						// 自分のデータは必ず先頭
						index = 0;
					} else {
						count++;
						index = count;
					}
					userId[index] = id;
					port[index] = jsonObj.getInt("port" + i);
					localIp[index] = jsonObj.getString("local_ip" + i);
					globalIp[index] = jsonObj.getString("ip" + i);

					if (type == 2 || type == 4) {
						// 協力・チーム対戦
						userHp[index] = jsonObj.getInt("hp" + i);

					} else {
						// 帝合体
						isCpu[index] = jsonObj.getInt("cpu" + i);
						// Unlike the player arrays, enemy ids keep the server's slot order, i from
						// 1 to 4, with no reordering around the local player.
						enemyIdList[i - 1] = jsonObj.getInt("eid" + i);
					}
				}

				if (type == 2) {
					// 協力
					bossHpDefault = jsonObj.getInt("boss_hp_default");

					enemyHp[0] = jsonObj.getInt("boss_hp");
					enemyHp[1] = jsonObj.getInt("enemy_hp");
					enemyHp[2] = jsonObj.getInt("enemy_hp2");

					enemyImg[0] = jsonObj.getString("boss_img");
					enemyImg[1] = jsonObj.getString("enemy_img");
					enemyImg[2] = jsonObj.getString("enemy_img2");

					enemyName[0] = jsonObj.getString("boss_name");
					enemyName[1] = jsonObj.getString("enemy_name");
					enemyName[2] = jsonObj.getString("enemy_name2");

					enemyStatus[0] = jsonObj.getString("boss_status");
					enemyStatus[1] = jsonObj.getString("enemy_status");
					enemyStatus[2] = jsonObj.getString("enemy_status2");

					enemyPattern[0] = jsonObj.getString("boss_pattern");
					enemyPattern[1] = jsonObj.getString("enemy_pattern");
					enemyPattern[2] = jsonObj.getString("enemy_pattern2");

					encount[0] = jsonObj.getInt("souguu");
					encount[1] = jsonObj.getInt("toubatsu");
					encount[2] = jsonObj.getInt("nanido");

				} else if (type == 3) {
					// 帝合体
					gunId = jsonObj.getInt("gun_id");
					gunIdEnemy = jsonObj.getInt("e_gun_id");

				} else if (type == 4) {
					// チーム対戦
					useKey = (jsonObj.getString("use_key").equals("yes")) ? 1 : 0;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if (progressDialog != null) {
				// A reply missing any expected key is shown raw in the dialog, and Cancel is
				// re-enabled, because recvJson disabled it just before this call.
				progressDialog.setMessage(jsonObj.toString());
				Button button = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (button != null) {
					button.setEnabled(true);
				}
			}
			return;
		}

		Intent intent = null;
		// An unrecognised game number leaves intent null and returns with the dialog still open.
		switch (matchingGame) {
			case 1:
				intent = new Intent(context, jp.peldavio.tacticsbattle.MainActivity.class);
				break;

			case 101:
				intent = new Intent(context, TacticsCorpsActivity.class);
				break;

			case 201:
				intent = new Intent(context, TacticsGroupActivity.class);
				break;

			case 2:
				intent = new Intent(context, jp.peldavio.realtimebattle.BattleActivity.class);
				break;

			case 102:
				intent = new Intent(context, jp.peldavio.realtimemulti.MainActivity.class);
				break;

			case 202:
				intent = new Intent(context, jp.peldavio.realtimegroup.BattleActivity.class);
				break;

			case 3:
				intent = new Intent(context, PuzzleBattleActivity.class);
				break;

			case 103:
				intent = new Intent(context, PuzzleCorpsActivity.class);
				break;

			case 203:
				intent = new Intent(context, PuzzleGroupActivity.class);
				break;

			case 4:
				intent = new Intent(context, jp.peldavio.crash.BattleActivity.class);
				break;

			case 104:
				intent = new Intent(context, jp.peldavio.crashmulti.MainActivity.class);
				break;

			case 204:
				intent = new Intent(context, jp.peldavio.crashgroup.BattleActivity.class);
				break;

			case 5:
				intent = new Intent(context, PuzzleBossActivity.class);
				break;

			case 6:
				intent = new Intent(context, jp.peldavio.realtimeboss.BattleActivity.class);
				break;

			case 7:
				intent = new Intent(context, TacticsBossActivity.class);
				break;

			case 8:
				intent = new Intent(context, jp.peldavio.crashboss.BattleActivity.class);
				break;

			case 9:
				intent = new Intent(context, jp.peldavio.action.BattleActivity.class);
				break;

			case 109:
				intent = new Intent(context, jp.peldavio.actionmulti.MainActivity.class);
				break;

			case 209:
				intent = new Intent(context, jp.peldavio.actiongroup.BattleActivity.class);
				break;

			case 10:
				intent = new Intent(context, jp.peldavio.actionboss.BattleActivity.class);
				break;

			case 100:
				intent = new Intent(context, jp.peldavio.chat.MainActivity.class);
				break;
		}

		if (intent == null) {
			return;
		}

		intent.putExtra("lang", lang);
		intent.putExtra("configLang", configLang);

		// 各プレイヤーの共通情報
		intent.putExtra("userId", userId);
		intent.putExtra("port", port);
		intent.putExtra("localIp", localIp);
		intent.putExtra("globalIp", globalIp);
		intent.putExtra("bgImg", flashImg);
		intent.putExtra("gameSetting", gameSetting);
		intent.putExtra("gameSetting2", gameSetting2);
		intent.putExtra("winPoint", winPoint);
		intent.putExtra("winPointEnable", winPointEnable);
		intent.putExtra("itemPointW", itemPointW);
		intent.putExtra("itemPointS", itemPointS);
		intent.putExtra("useKey", useKey);

		// ゲームモード別の個別のパラメータ
		if (type == 2) {
			// 協力
			intent.putExtra("userHp", userHp);
			intent.putExtra("enemyHp", enemyHp);
			intent.putExtra("enemyImg", enemyImg);
			intent.putExtra("enemyName", enemyName);
			intent.putExtra("enemyStatus", enemyStatus);
			intent.putExtra("enemyPattern", enemyPattern);
			intent.putExtra("bossHpDefault", bossHpDefault);
			intent.putExtra("encount", encount);

		} else if (type == 3) {
			// 帝合体
			intent.putExtra("isCpu", isCpu);
			intent.putExtra("enemyId", enemyIdList);
			intent.putExtra("gunId", gunId);
			intent.putExtra("enemyGunId", gunIdEnemy);

		} else if (type == 4) {
			// チーム対戦
			intent.putExtra("userHp", userHp);
		}

		// The dialog is closed before the phase check, so a match that completed just after a
		// cancel ends silently without a screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		// 対戦ゲーム開始
		if (state != 1) {
			return;
		}

		Util.log("ContentsViewer: startActivity: " + matchingGame);

		activity.startActivity(intent);
	}

	// 非同期通信
	private void sendRequest(int flag, String url) {
		try {
			// The thread pool lets the UDP send and HTTP polls run alongside other AsyncTasks; if
			// the pool rejects the task, the request is only logged and dropped.
			new SendRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, flag, url);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only lobby polls (flag 1) are processed. Flag 0 returns an empty result, and flag 2 is the
	 * cancel notice, so both are ignored.
	 */
	private void recvRequest(int flag, String result) {

		if (flag == 1) {
			recvJson(result);
		}
	}

	// デイレイ処理
	private void sendMessageDelayed(int flag, int time) {
		// The Handler binds to the calling thread's looper, so the delayed work runs on that
		// thread. The message only carries its code, which SendMessage hands straight to
		// recvMessage.
		Handler handler = new Handler();
		handler.postDelayed(new SendMessage(handler.obtainMessage(flag)), time);
	}

	private void recvMessage(Message msg) {

		// Code 1 repeats a lobby poll; codes 2 and 3 are the first and second UDP reply timeouts.
		switch (msg.what) {

			// ロビー
			case 1:
				sendRequest(1, matchingUrl + "&flag=1");
				break;

			// 送信失敗
			case 2:
				showAlertDialog(1);
				break;

			// 送信失敗
			case 3:
				showAlertDialog(2);
				break;
		}
	}

	// レシーバー接続
	private class ReceiveLoop extends Thread {
		/**
		 * Reads datagrams into one 512-byte buffer until receiveLoop goes false, keeping only
		 * packets from the resolved server address whose text contains a colon; errors are logged
		 * and the loop continues.
		 */
		@Override
		public void run() {

			byte[] buf = new byte[512];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);

			while (receiveLoop) {
				try {
					if (socket != null) {
						socket.receive(packet);
					}
					if (inetAddress == null || !inetAddress.equals(packet.getAddress())) {
						continue;
					}

					String data = new String(buf, 0, packet.getLength());

					if (data.isEmpty() || !data.contains(":")) {
						continue;
					}

					recvData(data);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 非同期リクエスト送信
	private static class SendRequest extends AsyncTask<Object, Object, Object> {

		/**
		 * A weak reference lets the viewer be collected while a request is still pending; both
		 * callbacks then do nothing.
		 */
		private WeakReference<ContentsViewer> contentsViewerRef = null;
		/**
		 * Saved in doInBackground so onPostExecute, on the UI thread, knows which kind of request
		 * produced the result.
		 */
		private int flag;

		private SendRequest(ContentsViewer contentsViewer) {
			super();
			contentsViewerRef = new WeakReference<>(contentsViewer);
		}

		@Override
		protected Object doInBackground(Object... params) {

			ContentsViewer contentsViewer = (contentsViewerRef != null) ? contentsViewerRef.get() : null;

			if (contentsViewer == null) {
				return null;
			}

			flag = (int)params[0];

			if (flag == 0) {
				contentsViewer.sendData();
				return "";
			}

			return Util.sendRequest((String)params[1]);
		}

		@Override
		protected void onPostExecute(Object result) {

			ContentsViewer contentsViewer = (contentsViewerRef != null) ? contentsViewerRef.get() : null;

			if (contentsViewer == null) {
				return;
			}

			contentsViewer.recvRequest(flag, (String)result);
		}
	}

	// デイレイ受信
	private class SendMessage implements Runnable {

		/**
		 * The message is only a holder for its "what" code; it is never sent through the Handler's
		 * queue.
		 */
		private Message msg;

		SendMessage(Message msg) {
			this.msg = msg;
		}

		@Override
		public void run() {
			recvMessage(msg);
		}
	}

	// 以下、環境情報の取得
	// ローカルIPアドレスの取得
	private String getLocalIp() {

		// The application context is used for the Wi-Fi service; if the service is unavailable the
		// local IP is sent as an empty string.
		WifiManager wifi = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if (wifi == null) {
			return "";
		}

		int adr = wifi.getConnectionInfo().getIpAddress();

		int da = adr & 0xff;
		int db = adr >> 8 & 0xff;
		int dc = adr >> 16 & 0xff;
		int dd = adr >> 24 & 0xff;

		return da + "." + db + "." + dc + "." + dd;
	}

	// ローカルポート番号の取得
	private int getLocalPort() throws IOException {
		// Binding to port 0 makes the system choose a free port. The socket is closed at once so
		// that number can be reused for the UDP socket.
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		return port;
	}

	// アプリケーション種別
	private int getApp() {
		// R.string.app must hold an integer string, or parseInt throws NumberFormatException.
		return Integer.parseInt(activity.getResources().getString(R.string.app));
	}

	private void getSocket() {
		try {
			localPort = getLocalPort();
			// The application object creates the UDP socket on the chosen port, and this viewer
			// reads it back. If either step fails, socket keeps its old value and the error is
			// only logged.
			ExApplication.setSocket(localPort);
			socket = ExApplication.getSocket();

		} catch (ClassCastException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
