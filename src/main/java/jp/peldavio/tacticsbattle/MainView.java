/*
 * Runs one match of a two-unit battle on a custom Android View, against either a remote player
 * over UDP or a locally simulated CPU. A single-thread scheduled executor calls doUpdate about 28
 * times a second. Before battle it moves through the connect, data and battle scenes by polling
 * init flags and elapsed seconds. During battle it advances the units by the change in a shared
 * tick counter, exchanges state strings with the opponent, and checks for death, time-out or lost
 * contact. Background jobs run as ExecuteAsync tasks: an integer type picks the worker-side job in
 * backEA and the UI-side handler in postEA. Drawing scales a 1440×2560 design space to the real
 * view size.
 */
package jp.peldavio.tacticsbattle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.common.Util;
import jp.peldavio.tet.TETViewLoading;

/**
 * Shares the activity's unit objects with the game helpers, which all receive this view. Scene
 * changes, endBattle, setMapData and opponent packets are synchronized on the view.
 */
class MainView extends View {

	final static int SCENE_GAME_INIT_FAILURE = -1;
	final static int SCENE_CONNECT = 1;
	final static int SCENE_DATA = 2;
	final static int SCENE_BATTLE = 3;
	/**
	 * All positions and touch checks use these design coordinates, and onWindowFocusChanged
	 * derives scaleX and scaleY from them.
	 */
	final static float DESIGN_SCREEN_WIDTH = 1440f;
	final static float DESIGN_SCREEN_HEIGHT = 2560f;
	/**
	 * Y where the lower control area begins. Touches above offsets from it close the chat and item
	 * boxes.
	 */
	final static int PARTS_BASE_Y = 1760;
	private final static long FPS = 28;
	/**
	 * The interval is in microseconds: 1,000,000 / 28 = 35,714 by integer division, scheduled with
	 * TimeUnit.MICROSECONDS.
	 */
	private final static long INTERVAL = 1000000 / FPS;

	MainActivity activity;
	/**
	 * unitData is indexed by each unit's idx, which is 0 or 1, as getOpponentUnit assumes.
	 */
	DataUnit my, enemy, unitData[];
	private float scaleX, scaleY;

	int scene;
	private String myStatusData, jsonStrMap;
	/**
	 * Set by postEA when background jobs 11 and 12 finish. They gate the connect-to-data and
	 * data-to-battle transitions.
	 */
	boolean isInitData1, isInitData2;
	/**
	 * Cleared by checkConnectError once 200 silent ticks pass, and read after 220 to pick the end
	 * reason.
	 */
	boolean isConnectOk;
	/**
	 * Counts pre-battle loop ticks, so upDateInitCount acts only on every ninth one.
	 */
	private long initCount;
	long sceneDataStartTime;
	/**
	 * Incremented each online battle tick and reset to 0 after each fully parsed opponent packet,
	 * so it measures ticks since valid contact.
	 */
	int connectCheckCount;

	private ScheduledExecutorService executor;
	/**
	 * upDateUnitCount is the tick generation. The host or a CPU game counts it locally, while a
	 * guest copies it from the host's packets. The saved copy is the last value processed, so
	 * their difference is how many ticks to advance.
	 */
	private long upDateUnitCount, upDateUnitCountSave;
	/**
	 * Last whole-second value handled, so upDateInitSec does its work once per second.
	 */
	private long timeDiffSave;
	int autoType;

	GameMap map;
	GameEffect effect;
	GameStatus status;
	GameItem item;
	GameChat chat;
	GameSound sound;
	LibUDP udp;

	/**
	 * isEndBattle latches once a result is decided. isEndBtn turns true one second later and both
	 * shows and enables the end button.
	 */
	boolean isEndBattle;
	boolean isEndBtn;

	private Bitmap gameOverBmp;
	/**
	 * Game-over banner state: y position, per-frame step, descent and bounce frame counters, and a
	 * flag set once the bitmap is ready.
	 */
	private float gameOverY;
	private RectF gameOverBackRect;
	private Paint gameOverBackPaint;
	private int gameOverX, gameOverWidth, gameOverHeight;
	private int gameOverMoveCount, gameOverBoundCount;
	private float gameOverMovePowerY;
	private boolean gameOverShowFlag;

	/**
	 * Makes sure the loop is started only once.
	 */
	private boolean startLoopFlag;
	/**
	 * Design-space point of the last ACTION_DOWN, compared with the release point.
	 */
	private PointF mTouchFirst = new PointF();
	/**
	 * Set by doRelease. It stops both the loop body and touch handling.
	 */
	private boolean isRelease;

	/**
	 * Frames left for the pre-battle win-point banner, set to 80 at battle start. While it is
	 * positive, the tick counter does not advance.
	 */
	int showWPCount;
	DataLabel endLabel1, endLabel2;
	DataBitmap endBtn;
	DataBitmap showWPBack, showWPMsg1, showWPMsg2;
	DataBitmap[] showWPNum;
	Paint showWPPaint;

	/**
	 * timeLimitCount accumulates ticks toward a second, and timeLimitSec counts down from
	 * TIME_LIMIT.
	 */
	int timeLimitCount, timeLimitSec;
	int TIME_LIMIT = 90;
	DataLabel timeLimitLabel;

	/**
	 * Runs on the executor thread. postInvalidate then asks for onDraw on the UI thread.
	 */
	private Runnable mainLoop = new Runnable() {
		public void run() {
			if (isRelease) {
				return;
			}
			doUpdate();
			postInvalidate();
		}
	};

	/**
	 * The context must be the MainActivity, because it is cast and its units are shared. All
	 * helpers are built before the first scene request.
	 */
	MainView(Context context) {
		super(context);
		setClickable(true);

		activity = (MainActivity) context;
		my = activity.my;
		enemy = activity.enemy;
		unitData = activity.unitData;

		map = new GameMap(this);
		effect = new GameEffect(this);
		status = new GameStatus(this);
		item = new GameItem(this);
		chat = new GameChat(this);
		sound = new GameSound();
		udp = new LibUDP(this);

		// Because changeScene posts to the handler, SCENE_CONNECT setup runs after the constructor
		// returns.
		changeScene(SCENE_CONNECT);
	}

	/**
	 * Picks the other slot: idx 0 gives unitData[1], and any other idx gives unitData[0].
	 */
	DataUnit getOpponentUnit(DataUnit unit) {
		int idx = unit.idx == 0 ? 1 : 0;
		return unitData[idx];
	}

	/**
	 * Posting keeps every transition on the activity handler's thread, whether the request comes
	 * from the loop thread or from network callbacks.
	 */
	void changeScene(final int newScene) {
		activity.handler.post(new Runnable() {
			public void run() {
				changeSceneSync(newScene);
			}
		});
	}

	/**
	 * scene is assigned only after the switch. A second queued request for the same scene returns
	 * early, and an unlisted value is simply stored.
	 */
	private synchronized void changeSceneSync(int newScene) {
		Util.log("シーン変更開始" + newScene);

		// 現在シーンと同じなら処理不要
		if (newScene == scene) {
			return;
		}

		switch (newScene) {
		case SCENE_GAME_INIT_FAILURE:
			activity.showGameInitFailureDialog();
			break;
		case SCENE_CONNECT:
			// Starts UDP receive, then runs in parallel the player-status request (job 0), image
			// and sound loading (job 11) and effect bitmaps (job 13).
			udp.startReceive();
			executeAsync(0, LibHTTP.getUrlStatus(my));
			executeAsync(11, null);
			executeAsync(13, null);

			break;
		case SCENE_DATA:
			// ホストはマップ情報を組み換え
			if (my.isHost) {
				// Host only: the fetched map JSON is rewritten and applied. For a CPU game the CPU
				// stats are generated here, before job 12 reads the agility values.
				jsonStrMap = GameMap.rewriteJsonStrMap(jsonStrMap);
				setMapData(jsonStrMap);
				if (enemy.isCPU) {
					initCpuData();
				}
			}
			// Job 12 runs initData2, whose completion lets upDateInitCount enter battle.
			executeAsync(12, null);
			break;
		case SCENE_BATTLE:
			activity.viewLoading.removeView();

			// Must run before any endBattle, because showGameOver scales its bitmap to the size
			// computed here.
			initGameOver();

			// 対戦相手が切断しているならマップ変更
			boolean hostChangeFlag = !enemy.isCPU && enemy.isDisconnect;
			if (hostChangeFlag) {
				jsonStrMap = GameMap.createFixedMapData();
				setMapData(jsonStrMap);
				my.isHost = true;
			}

			// initData3 comes before endBattle(4) so the parts are placed first. The end labels it
			// uses were built earlier by initData2.
			initData3();
			status.clearFilterBtnChatItem();

			if (hostChangeFlag) {
				endBattle(4);
			} else {
				if (!enemy.isCPU) {
					// Opens the chat box 300 ms later for online games. drawShowWP closes it when
					// the banner countdown reaches 0.
					activity.handler.postDelayed(new Runnable() {
						public void run() {
							chat.openBox();
						}
					}, 300);
				}
				showWPCount = 80; // ゲームスタートWP表示
			}
			activity.TEST();
			break;
		}
		scene = newScene;

		Util.log("シーン変更OK   " + newScene);
	}

	/**
	 * If starting the task throws, the exception is printed and swallowed, so that job simply does
	 * not run.
	 */
	void executeAsync(int type, Object objParam) {
		try {
			ExecuteAsync ea = new ExecuteAsync(this);
			ea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type, objParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a pool thread. Types 0, 1 and 100 send an HTTP request to the URL string, 2 fetches
	 * an image, and 11, 12 and 13 load resources and return 0. A non-null result is needed,
	 * because onPostExecute drops null before postEA.
	 */
	protected Object backEA(int type, Object objParam) {
		switch (type) {
		case 11:
			initData1();
			return 0;
		case 12:
			initData2();
			return 0;
		case 0:
		case 1:
			return LibHTTP.sendRequest((String) objParam);
		case 2:
			return LibHTTP.getImageBitmap((String) objParam);
		case 13:
			effect.loadBitmap();
			return 0;
		case 100:
			return LibHTTP.sendRequest((String) objParam);
		default:
			return null;
		}
	}

	/**
	 * Runs on the UI thread. Type 13 and unknown types do nothing.
	 */
	private void postEA(int type, Object objParam) {
		switch (type) {
		default:
		case 13:
			break;
		case 11:
			isInitData1 = true;
			break;
		case 12:
			isInitData2 = true;
			break;
		case 0:
			myStatusData = (String) objParam;
			// type is 0 in this branch, so this fills unitData[0] and loading-screen slot 0 from
			// the status response.
			DataUnit unit = unitData[type];
			unit.setStatusPlayer(myStatusData);
			TETViewLoading viewLoading = activity.viewLoading;
			viewLoading.setPlayerName(0, unit.name);
			viewLoading.setPlayerImg(0, unit.chrImgName);

			// ホストの場合はマップを作成
			if (my.isHost) {
				// Picks a map index from 1 to 54 inclusive. The type 1 response stores jsonStrMap,
				// which SCENE_DATA later applies.
				int mapIdx = (new Random()).nextInt(54) + 1;
				String urlParam = LibHTTP.getUrlMapInfo(mapIdx, enemy.isCPU);
				executeAsync(1, urlParam);
			}
			break;
		case 1:
			jsonStrMap = (String) objParam;
			break;
		case 2:
			Bitmap bitmap = (Bitmap) objParam;
			map.setImageViewMapBack(bitmap);
			break;
		case 100:
			String json = (String) objParam;
			activity.showDailyDiaLog(json);
			break;
		}
	}

	// メインループスレッド
	private void doUpdate() {
		// Scenes -1, 1 and 2 take the pre-battle path, and SCENE_BATTLE runs the match.
		if (scene < SCENE_BATTLE) {
			long now = System.currentTimeMillis();
			upDateInitCount(now);
			upDateInitSec(now);
		} else {
			upDateBattleMain();
		}
	}

	private void upDateBattleMain() {
		boolean isCPU = enemy.isCPU;
		boolean isHost = my.isHost;
		GameSound sound = this.sound;

		// Units move only when the tick counter has moved. goTime can exceed 1 on a guest: if the
		// saved value is 100 and a packet sets 103, all updates advance by 3.
		if (upDateUnitCount > upDateUnitCountSave) {
			long goTime = upDateUnitCount - upDateUnitCountSave;
			upDateUnitCountSave = upDateUnitCount;

			boolean isMyAct = my.upDateAct(goTime);
			boolean isMySkl = my.upDateSkl(goTime);

			my.upDateBufDeBuf(goTime, map);

			// A CPU enemy is simulated here. An online enemy's state arrives through
			// setInfoOpponent instead.
			if (isCPU) {
				enemy.upDateAct(goTime);
				enemy.upDateSkl(goTime);
				enemy.upDateBufDeBuf(goTime, map);
			}

			// A full action gauge plays a sound, flashes the map, refreshes the buttons and builds
			// the attack rectangle.
			if (isMyAct) {
				sound.playSE(GameSound.ACT_MAX, 0.1f);
				map.setFlash();
				status.btnUpDate();
				map.createActionRect(my);// 攻撃Rect作成
			}

			if (isMySkl) {
				sound.playSE(GameSound.ATK_UP, 0.1f);
				map.setFlash();
				status.btnUpDate();
			}
			// The clock uses the same goTime, so a guest's countdown follows the host's ticks.
			upDateTimeLimit(goTime);

		}

		map.upDate();
		status.upDate();
		if (item.isOpen()) {
			item.btnUpDate();
		}

		// Only CPU games and the host count ticks locally. Counting pauses while the start banner
		// shows.
		if (isCPU) {
			if (showWPCount <= 0) { // 開始WP表示中は更新停止
				upDateUnitCount++; // ローカルでカウントアップ
			}
		} else {
			String strInfo = my.createInfoData();
			if (isHost) {
				if (showWPCount <= 0) { // 開始WP表示中は更新停止
					upDateUnitCount++; // ローカルでカウントアップ
				}
				// The host appends its generation as the last field, which the guest reads as
				// receiveDiv[length - 1].
				strInfo += upDateUnitCount; // ホストは世代数を相手に教える
			}
			udp.sendMyInfo(enemy, strInfo);

			// サーバー間接続
			if (!isEndBattle) {
				checkConnectError();
			}
		}

		if (!isEndBattle) {
			checkEndBattle();
		}
	}

	// 通信が途絶えた場合の処理
	private void checkConnectError() {
		// count is the value before the increment. From 201 to 220 silent ticks the server is
		// queried each tick and isConnectOk is cleared. Beyond 220 the battle ends as an opponent
		// error if isConnectOk was set again, otherwise this side is marked disconnected, which
		// checkEndBattle turns into endBattle(3). At 28 ticks a second, 220 ticks is about 7.9 s.
		int count = connectCheckCount++;
		if (count > 220) {
			if (isConnectOk) {
				endBattle(2);
			} else {
				my.isDisconnect = true;// pointserverにも繋がってない
			}
		} else if (count > 200) {
			isConnectOk = false;
			// pointserverに問い合わせ
			udp.sendUdpCheckServer();
		}
	}

	/**
	 * Checks, in order, own disconnection, a dead unit and time-out. The first that holds ends the
	 * battle.
	 */
	private void checkEndBattle() {
		// 自分が切断状態なら終了
		if (my.isDisconnect) {
			endBattle(3);
			return;
		}

		for (DataUnit unit : unitData) {
			if (unit.hp <= 0 && !unit.isDeath) {
				// 死んだ場合の処理
				if (unit.stRevive == 0) {
					sound.playSE(GameSound.DEATH);
					unit.isDeath = true;
					status.btnUpDate();
					endBattle(0);
					return;
				} else if (unit.stRevive == 1 || unit.stRevive == 2) {
					// 復活
					if (unit.isMy || unit.isCPU) {
						map.setDamageRevive(unit);
						unit.stRevive = 0;
					}
				}
			}
		}

		// TIME LIMIT
		if (timeLimitSec <= 0) {
			endBattle(1);
			return;
		}
	}

	/**
	 * Synchronized and latched by isEndBattle, because it can be called from the loop thread, UDP
	 * receive and scene setup.
	 */
	synchronized void endBattle(int result_type) {
		if (isEndBattle) {
			return;
		}

		// 対人戦ならチャット表示
		if (!enemy.isCPU) {
			activity.handler.post(new Runnable() {
				public void run() {
					chat.openBox();
				}
			});
		}

		// 勝敗セット 0:エラー 1:勝利 2:敗北 3:引き分け
		boolean isJapan = activity.isJapan;
		int point = 0;
		int result = 0;
		String resultMessage = "";
		switch (result_type) {
		case 0:// 自分か相手が死亡
			if (my.isDeath && enemy.isDeath) {
				// 同時死亡は引き分け
				result = 3;
			} else if (my.isDeath) {
				result = 2;
			} else {
				result = 1;
			}
			break;
		case 1:// 時間切れ
			// HP ratios decide a time-out. For example, 300/1000 = 0.3 against 150/600 = 0.25
			// gives a win.
			float ratioMy = (float) my.hp / my.maxHp;
			float ratioEnemy = (float) enemy.hp / enemy.maxHp;
			if (ratioMy == ratioEnemy) {
				result = 3;
			} else if (ratioMy < ratioEnemy) {
				result = 2;
			} else {
				result = 1;
			}
			resultMessage = isJapan ? "タイムオーバー" : "Time Over";
			break;
		case 2:// 相手が接続エラー
			result = 1;
			resultMessage = isJapan ? "対戦相手の通信が切れました" : "Enemy connect error";
			break;
		case 3:// 自分が接続エラー
			result = 2;
			resultMessage = isJapan ? "通信が出来ませんでした" : "You connect error";
			break;
		// Type 4 leaves result 0, which shows ERROR, records nothing and shows no point dialog.
		case 4:// 接続タイムアウトエラー
			resultMessage = isJapan ? "対戦相手との接続に失敗しました" : "connect error";
			break;
		default:
			break;
		}

		// WIN/LOSEメッセージ
		String resultStr;
		switch (result) {
		case 1:
			resultStr = isJapan ? "勝利" : "WIN";
			break;
		case 2:
			resultStr = isJapan ? "敗北" : "LOSE";
			break;
		case 3:
			resultStr = isJapan ? "引き分け" : "DRAW";
			break;
		default:
			resultStr = isJapan ? "エラー" : "ERROR";
		}
		// Result 0 falls into showGameOver's default and uses the draw image.
		showGameOver(result);
		endLabel1.setTextCenter(resultStr, 720, 730);
		endLabel2.setTextCenter(resultMessage, 720, 880);
		if (result == 1) {
			sound.playSE(GameSound.WIN, 1f);
		} else {
			sound.playSE(GameSound.LOSE, 1f);
		}

		isEndBattle = true;

		// 戦績記録
		if (result != 0) {
			executeAsync(100, LibHTTP.getUrlResult(result, this));
		}

		// ボタン表示時間
		activity.handler.postDelayed(new Runnable() {
			public void run() {
				isEndBtn = true;
			}
		}, 1000);

		// ポイント表示
		if (result_type == 0 || result_type == 1 || result_type == 2) {
			boolean isNoPointMode = enemy.isCPU;
			if (isNoPointMode) {
				if (activity.useKey == 0) {
					isNoPointMode = true;
				} else {
					isNoPointMode = false;
				}
			}
			switch (result) {
			case 1:
				point = my.winPoint;
				break;
			case 2:
				point = 1;
				if (isNoPointMode) {
					point = 0;
				}
				break;
			case 3:
				point = 2;
				if (isNoPointMode) {
					point = 0;
				}
				break;
			}
			activity.showWinPointDiaLog(point);
		}
	}

	// UDP受信時処理
	synchronized void setInfoOpponent(String strData) {
		DataUnit unit = enemy;
		if (strData == null) {
			return;
		}
		final String[] receiveDiv = strData.split(",");
		// 項目数が不足しているデータは無視
		if (receiveDiv.length < 22) {
			return;
		}
		try {
			int id = 0;
			int val = Integer.parseInt(receiveDiv[id++]);
			if (unit.hp != val) {
				unit.hp = val;
				unit.upDateGaugeHp();
			}
			unit.direction = Integer.parseInt(receiveDiv[id++]);
			int idx = Integer.parseInt(receiveDiv[id++]);
			if (unit.sendActIdx != idx) {
				unit.sendActIdx = idx;
				int action = Integer.parseInt(receiveDiv[id++]);
				int direction = Integer.parseInt(receiveDiv[id++]);
				int fixedX = Integer.parseInt(receiveDiv[id++]);
				map.setAction(unit, action, direction, fixedX);
			} else {
				// Skips the unchanged group's payload so id stays aligned with later fields.
				id += 3;
			}
			idx = Integer.parseInt(receiveDiv[id++]);
			if (unit.sendDmgIdx != idx) {
				unit.sendDmgIdx = idx;
				int dmgKind = Integer.parseInt(receiveDiv[id++]);
				int dmgNum = Integer.parseInt(receiveDiv[id++]);
				map.setDmgAction(unit, dmgKind, dmgNum);
			} else {
				id += 2;
			}
			idx = Integer.parseInt(receiveDiv[id++]);
			if (unit.sendGmkIdx != idx) {
				unit.sendGmkIdx = idx;
				int gimmickId = Integer.parseInt(receiveDiv[id++]);
				int stgimmick = Integer.parseInt(receiveDiv[id++]);
				map.changeGmkState(unit, gimmickId, stgimmick);
			} else {
				id += 2;
			}
			idx = Integer.parseInt(receiveDiv[id++]);
			if (unit.sendTalkIdx != idx) {
				unit.sendTalkIdx = idx;
				int chatId = Integer.parseInt(receiveDiv[id++]);
				int chatTime = Integer.parseInt(receiveDiv[id++]);
				chat.setTalk(unit, chatId, chatTime);
			} else {
				id += 2;
			}
			idx = Integer.parseInt(receiveDiv[id++]);
			if (unit.sendItemIdx != idx) {
				unit.sendItemIdx = idx;
				int itemId = Integer.parseInt(receiveDiv[id++]);
				item.setItemAction(unit, itemId);
			} else {
				id += 1;
			}
			unit.stPoison = Integer.parseInt(receiveDiv[id++]);
			unit.stDark = Integer.parseInt(receiveDiv[id++]);
			unit.stStop = Integer.parseInt(receiveDiv[id++]);
			unit.stRevive = Integer.parseInt(receiveDiv[id++]);
			unit.isDisconnect = Integer.parseInt(receiveDiv[id++]) == 1;
			// 相手が切断した場合
			if (unit.isDisconnect) {
				endBattle(2);
				my.isHost = true;
			}

			if (!my.isHost) {
				upDateUnitCount = Integer.parseInt(receiveDiv[receiveDiv.length - 1]);// 世代数
			}
		} catch (NumberFormatException e) {
			// 数値として解釈できないデータは無視
			return;
		}

		// 通信が途絶えた場合エラーとする処理
		connectCheckCount = 0;
	}

	private void upDateInitCount(long now) {
		// The first call proceeds (0 % 9), then every ninth tick, about three times a second.
		if (initCount++ % 9 != 0) {
			return;
		}

		// Despite the name, this holds whole seconds since activity.bootTime.
		long fps = (now - activity.bootTime) / 1000;
		// CPU戦以外の場合のみサーバーに問い合わせ
		boolean isUdp = (!enemy.isCPU) && !enemy.isDisconnect;
		switch (scene) {
		case SCENE_CONNECT:
			// While an online opponent has not connected, status is resent and the scene waits.
			if (isUdp && !enemy.isConnect) {
				// 繰り返し送信
				if (myStatusData != null) {
					udp.sendMyStatus(enemy, myStatusData);
				}
				return;
			}
			// Moves on once own status and job 11 are done and at least 2 s have passed since
			// boot. sceneDataStartTime then starts the data-scene timeout.
			if (my.isInitStatus && isInitData1) {
				if (fps >= 2) {
					changeScene(SCENE_DATA);
					sceneDataStartTime = System.currentTimeMillis();
				}
			}
			break;
		case SCENE_DATA:
			if (isUdp) {
				// ホストはマップデータチェックと送信
				if (my.isHost && !enemy.isSetMapData && jsonStrMap != null) {
					udp.sendMapData(enemy, jsonStrMap);
				}

				if (!my.isSetMapData || !enemy.isSetMapData) {
					return;
				}
			}
			// CPU or disconnected games skip the map wait and need only job 12.
			if (!isInitData2) {
				return;// 2の初期化完了
			}
			changeScene(SCENE_BATTLE);
			break;
		}
	}

	/**
	 * Timeouts run once per second. In connect, an unconnected online opponent gets a relay switch
	 * at 4 s, a one-time port switch to portReceive (if nonzero) at 5 s, and is marked
	 * disconnected at 7 s, which lets the offline path proceed. At 8 s after boot, a connect scene
	 * still in place fails.
	 */
	private void upDateInitSec(long now) {

		long fps = (now - activity.bootTime) / 1000;
		if (fps == timeDiffSave) {
			return;
		}
		timeDiffSave = fps;
		// CPU戦以外の場合のみサーバーに問い合わせ
		boolean isUdp = (!enemy.isCPU) && !enemy.isDisconnect;
		switch (scene) {
		case SCENE_CONNECT:
			if (isUdp && !enemy.isConnect) {
				if (!enemy.isRelayServer) {
					if (fps >= 4) {
						udp.changeRelayServer(enemy);
					}
				}
				if (!enemy.isPortChange) {
					if (fps >= 5) {
						enemy.isPortChange = true;
						if (enemy.portReceive != 0) {
							enemy.portNum = enemy.portReceive;
						}
					}
				}
				if (fps >= 7) {
					enemy.isDisconnect = true;
				}
			}
			if (fps >= 8) {
				changeScene(SCENE_GAME_INIT_FAILURE);
			}
			break;
		case SCENE_DATA:
			// Measured from sceneDataStartTime. At 4 s an online opponent is marked disconnected,
			// so the map wait is skipped. At 6 s initialization fails.
			fps = (now - sceneDataStartTime) / 1000;
			if (isUdp && fps >= 4) {
				enemy.isDisconnect = true;
			}
			if (fps >= 6) {
				changeScene(SCENE_GAME_INIT_FAILURE);
			}
			break;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// 背景描画
		canvas.scale(scaleX, scaleY);
		drawGameOverBack(canvas);

		map.drawCanvas(canvas);
		status.drawCanvas(canvas);
		effect.drawCanvas(canvas);
		if (scene >= SCENE_BATTLE) {
			for (DataUnit unit : unitData) {
				unit.drawDmgLabel(canvas);
			}
			if (showWPCount > 0) {
				// Decremented per drawn frame, so the banner length counts frames, not loop ticks.
				showWPCount--;
				drawShowWP(showWPCount, canvas);
			} else {
				// WPを表示中は表示しない
				timeLimitLabel.drawCanvas(canvas);
			}
			for (DataUnit unit : unitData) {
				unit.drawCanvasTalk(canvas);
			}

			drawGameOverImg(canvas);
			if (isEndBattle) {
				endLabel2.drawCanvas(canvas);
				if (isEndBtn) {
					endBtn.drawCanvas(canvas);
				}
			}
		}
	}

	/**
	 * All banner pieces share showWPPaint, so they fade together. For counts 14 down to 1, alpha
	 * drops by 15 each frame (255 to 45). At count 0 the chat box closure is posted.
	 */
	private void drawShowWP(int count, Canvas canvas) {
		showWPBack.drawCanvas(canvas);
		showWPMsg1.drawCanvas(canvas);
		showWPMsg2.drawCanvas(canvas);
		for (DataBitmap data : showWPNum) {
			if (data != null) {
				data.drawCanvas(canvas);
			}
		}
		if (count <= 0) {
			// チャットを閉じる
			activity.handler.post(new Runnable() {
				public void run() {
					chat.closeBox();
				}
			});
		} else if (count < 15) {
			showWPPaint.setAlpha(showWPPaint.getAlpha() - 15);
		}
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRelease) {
			return true;
		}

		// Converts the touch into design space. A tap counts only if the press and the release are
		// both inside the same region.
		float touchX = event.getX() / scaleX;
		float touchY = event.getY() / scaleY;

		final PointF pointCurrent = new PointF(touchX, touchY);
		final PointF pointFirst = mTouchFirst;
		final int action = event.getAction();
		switch (action) {
		default:
			break;
		case MotionEvent.ACTION_DOWN:
			pointFirst.set(touchX, touchY);
			break;
		case MotionEvent.ACTION_UP:
		// A cancel is treated like a release.
		case MotionEvent.ACTION_CANCEL:
			if (isEndBtn) {
				RectF rect = endBtn.getDrawRect();
				if (rect.contains(pointFirst.x, pointFirst.y) && rect.contains(pointCurrent.x, pointCurrent.y)) {
					activity.exitGame();
				}
			}
			// An open box consumes the release. Chat closes on touches above y 1195, the item box
			// above 1536.
			if (chat.isOpen()) {
				if (pointFirst.y < PARTS_BASE_Y - 565 && pointCurrent.y < PARTS_BASE_Y - 565) {
					chat.closeBox();
				}
				return true;
			} else if (item.isOpen()) {
				if (pointFirst.y < PARTS_BASE_Y - 224 && pointCurrent.y < PARTS_BASE_Y - 224) {
					item.closeBox();
				}
				return true;
			}
			if (scene < SCENE_BATTLE) {
				return true;
			}
			map.touchUp(pointFirst, pointCurrent);

			performClick();
			break;
		}
		return true;
	}

	/**
	 * my.isSetMapData stops a second application. If parsing throws, the fixed map is applied
	 * through the same path. The background image is fetched as job 2.
	 */
	synchronized void setMapData(String json) {
		try {
			// 同時実行防止
			if (my.isSetMapData) {
				return;
			}
			map.setMapData(json);
			executeAsync(2, LibHTTP.getUrlMapBack(map.urlMapImage));
			my.isSetMapData = true;
		} catch (Exception e) {
			// エラー時はマップ情報を固定にする
			jsonStrMap = GameMap.createFixedMapData();
			setMapData(jsonStrMap);
		}
	}

	/**
	 * The CPU copies the player's level and derives each stat by a random offset from the player's
	 * defaults. maxHp and defSave copy the drawn hp and def. The image name is c1 to c23 with a
	 * suffix of 1 or 2.
	 */
	private void initCpuData() {
		DataUnit unitDist = enemy;

		unitDist.name = "CPU";
		unitDist.lv = my.lv;
		unitDist.hp = changeCpuStatus(my.defaultHp);
		unitDist.maxHp = unitDist.hp;
		unitDist.atk = changeCpuStatus(my.defaultAtk);
		unitDist.def = changeCpuStatus(my.defaultDef);
		unitDist.defSave = unitDist.def;
		unitDist.agi = changeCpuStatus(my.defaultAgi);

		int charaType = (new Random()).nextInt(23) + 1;
		int wepenType = (new Random()).nextInt(2) + 1;
		unitDist.chrImgName = "c" + charaType + "_" + wepenType;

		TETViewLoading viewLoading = activity.viewLoading;
		viewLoading.setEnemyInfo(unitDist.name);
		viewLoading.setEnemyImg(0, unitDist.chrImgName);
	}

	/**
	 * Adds or subtracts 1 to max(value / 10, 2). For example, 500 gives 450 to 549, never 500, and
	 * 15 gives 13, 14, 16 or 17.
	 */
	private int changeCpuStatus(int value) {
		final int base = 10;
		int difference = value / base;
		if (difference < base / 5) {
			difference = base / 5;
		}
		Random random = new Random();
		int result = random.nextInt(difference) + 1;
		int axis = random.nextInt(2);
		if (axis == 0) {
			result = value - result;
		} else {
			result = value + result;
		}
		return result;
	}

	// 画像などの初期化
	void initData1() {
		// マップ初期化
		map.loadBitmap();
		// ステータス初期化
		status.loadBitmap();
		// アイテム初期化
		item.loadBitmap();
		// チャット初期化
		chat.loadBitmap();
		// サウンド初期化
		sound.loadSound(activity);
		sound.startBgm();
	}

	// 描画系の初期化
	void initData2() {

		// ゲージ的増加の設定
		initGaugeValPlus();

		// キャラ画像読込
		for (DataUnit unit : unitData) {
			unit.loadBitmapPlayerChr(this);
		}

		// 試合開始前の表示WP
		initDrawShowWP();

		// タイムリミットラベル
		initTimeLabel();
		// 終了ラベル
		initEndBtn();
	}

	/**
	 * Runs on the handler thread during the battle transition, after layout has given the view its
	 * size.
	 */
	void initData3() {
		// マップ位置設定
		map.initDraw();
		// 吹き出し
		chat.initDraw(PARTS_BASE_Y);
		// アイテムボックス
		item.initDraw(PARTS_BASE_Y);
		// ステータスのボタン設定
		status.initDraw(PARTS_BASE_Y);
	}

	// ターンからのゲージ加算値の設定
	void initGaugeValPlus() {
		// The action increment is 18 times the unit's agility ratio to the average, clamped. For
		// example, agi 60 and 40 average 50, giving 21.6 and 14.4. Agi 100 and 20 average 60, and
		// the ratios clamp to 1.3 and 0.7, giving 23.4 and 12.6. The minimum of 1 prevents
		// division by zero.
		int aveAgi = (my.agi + enemy.agi) / 2;
		if (aveAgi < 1) {
			aveAgi = 1;
		}
		for (DataUnit unit : unitData) {
			// 1.3～0.7の値
			float ratio = (float) unit.agi / aveAgi;
			if (ratio < 0.7f) {
				ratio = 0.7f;
			} else if (ratio > 1.3f) {
				ratio = 1.3f;
			}
			unit.actValPlus = ratio * 18f;

			// スキルゲージは一定
			unit.sklValPlus = 2.2f;
		}
	}

	/**
	 * Builds the start banner with one shared Paint, so drawShowWP's alpha change fades every
	 * piece.
	 */
	private void initDrawShowWP() {
		boolean isJapan = activity.isJapan;
		Paint paint = new Paint();

		showWPPaint = paint;

		// 背景
		DataBitmap back = new DataBitmap();
		Bitmap bitmap = loadBitmapName("point_back");
		back.setBitmap(createArrBmp(bitmap));
		back.setPos(40, 20);
		back.setSize(1360, 214);
		back.paintDefault = paint;
		showWPBack = back;

		// メッセージ1
		DataBitmap msg = new DataBitmap();
		if (isJapan) {
			bitmap = loadBitmapName("point_text0");
		} else {
			bitmap = loadBitmapName("point_text0_en");
		}
		msg.setBitmap(createArrBmp(bitmap));
		msg.setPos(215, 95);
		msg.setSize(650, 67);
		msg.paintDefault = paint;
		showWPMsg1 = msg;

		// メッセージ2
		msg = new DataBitmap();
		if (isJapan) {
			bitmap = loadBitmapName("point_text1");
			msg.setBitmap(createArrBmp(bitmap));
			msg.setPos(1022, 95);
			msg.setSize(116, 67);
		} else {
			bitmap = loadBitmapName("point_text1_en");
			msg.setBitmap(createArrBmp(bitmap));
			msg.setPos(1022, 95);
			msg.setSize(241, 67);
		}
		msg.paintDefault = paint;
		showWPMsg2 = msg;

		// WP
		int winPoint = my.winPoint;
		// Clamped to 0–99 and split into digits. The tens image is created only when nonzero: 7
		// fills only numData[1], and 35 uses s3 and s5. drawShowWP skips the null slot.
		if (winPoint > 99) {
			winPoint = 99;
		} else if (winPoint < 0) {
			winPoint = 0;
		}
		DataBitmap[] numData = new DataBitmap[2];
		int keta1 = winPoint / 10;
		int keta2 = winPoint % 10;
		if (keta1 > 0) {
			msg = new DataBitmap();
			bitmap = loadBitmapName("s" + keta1);
			msg.setBitmap(createArrBmp(bitmap));
			msg.setPos(880, 87);
			msg.setSize(67, 80);
			msg.paintDefault = paint;
			numData[0] = msg;
		}
		msg = new DataBitmap();
		bitmap = loadBitmapName("s" + keta2);
		msg.setBitmap(createArrBmp(bitmap));
		msg.setPos(945, 87);
		msg.setSize(67, 80);
		msg.paintDefault = paint;
		numData[1] = msg;
		showWPNum = numData;
	}

	private void initTimeLabel() {
		timeLimitSec = TIME_LIMIT;

		DataLabel label = new DataLabel();
		label.paint = createPaint(84, 0xffffffff);
		label.paintStroke = createPaintStroke(84, 0xff000000, 10f);
		label.setTextVerticalY(getTimeLimitText(timeLimitSec), 1200f, 60);
		timeLimitLabel = label;
	}

	/**
	 * For example, 90 gives "1 : 30", 65 gives "1 : 05", and a negative value gives "0 : 00".
	 */
	private String getTimeLimitText(int timeSec) {
		if (timeSec < 0) {
			timeSec = 0;
		}

		int minutes = timeSec / 60;
		int seconds = timeSec % 60;

		StringBuilder sb = new StringBuilder();
		sb.append(minutes);
		sb.append(" : ");
		if (seconds < 10) {
			sb.append("0");
		}
		sb.append(seconds);
		return sb.toString();
	}

	/**
	 * A second passes once accumulated ticks exceed 28, and the reset drops any surplus. For
	 * example, 27 plus a goTime of 3 makes 30, which takes one second off and resets to 0.
	 */
	private void upDateTimeLimit(long time) {
		timeLimitCount += time;
		if (timeLimitCount <= 28) {
			return;
		}
		timeLimitCount = 0;
		timeLimitSec--;
		timeLimitLabel.text = getTimeLimitText(timeLimitSec);
	}

	private void initEndBtn() {
		DataBitmap bitmap = new DataBitmap();
		Bitmap bmp;
		if (activity.isJapan) {
			bmp = loadBitmapName("end_button_ja");
		} else {
			bmp = loadBitmapName("end_button_en");
		}
		bitmap.setBitmap(createArrBmp(bmp));
		bitmap.setPos(500, 950);
		bitmap.setSize(440, 190);
		endBtn = bitmap;

		DataLabel label = new DataLabel();
		label.paint = createPaint(200, 0xffffffff);
		label.paintStroke = createPaintStroke(200, 0xff000000, 14f);
		endLabel1 = label;

		label = new DataLabel();
		label.paint = createPaint(60, 0xffffffff);
		label.paintStroke = createPaintStroke(60, 0xff000000, 8f);
		endLabel2 = label;
	}

	private Bitmap loadBitmapName(String name) {
		Resources resources = activity.getResources();
		// Looks the drawable up by its resource name through activity.getId.
		int id = activity.getId(name, "drawable");
		return BitmapFactory.decodeResource(resources, id);
	}

	static Paint createPaint(int fontSize, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		return paint;
	}

	/**
	 * Drawn together with a fill paint of the same size to give outlined text.
	 */
	static Paint createPaintStroke(int fontSize, int color, float stroke) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setStrokeWidth(stroke);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs once, on the first focus change, when the view has a size. It computes the scales
		// and starts the loop with no initial delay.
		if (!startLoopFlag) {
			startLoopFlag = true;

			scaleX = getWidth() / DESIGN_SCREEN_WIDTH;
			scaleY = getHeight() / DESIGN_SCREEN_HEIGHT;

			executor = Executors.newSingleThreadScheduledExecutor();
			executor.scheduleAtFixedRate(mainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
		}
	}

	/**
	 * Interrupts the loop and waits for a running tick to finish. On interrupt it restores the
	 * thread's flag. Release always follows.
	 */
	void endLoop() {
		try {
			if (executor != null) {
				executor.shutdownNow();
				executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			doRelease();
		}
	}

	private void doRelease() {
		// Set at once so any late tick or touch returns immediately. The components are released
		// 500 ms later on the handler.
		isRelease = true;
		// リソース解放
		activity.handler.postDelayed(new Runnable() {
			public void run() {
				try {
					if (sound != null) {
						sound.doRelease();
					}
					if (map != null) {
						map.doRelease();
					}
					if (effect != null) {
						effect.doRelease();
					}
					if (status != null) {
						status.doRelease();
					}
					if (item != null) {
						item.doRelease();
					}
					if (chat != null) {
						chat.doRelease();
					}
					if (udp != null) {
						udp.killUDP();
					}
					for (DataUnit unit : unitData) {
						unit.doRelease();
					}
					Util.log("メモリ解放正常完了");
				} catch (Exception e) {
					e.printStackTrace();
					Util.log("メモリ解放異常");
				}
			}
		}, 500);
	}

	private void initGameOver() {
		gameOverBackRect = new RectF(0, 0, DESIGN_SCREEN_WIDTH, PARTS_BASE_Y);
		Paint paint = new Paint();
		paint.setColor(0xff000000);
		paint.setAlpha(0);
		gameOverBackPaint = paint;

		gameOverWidth = 1080;
		// The banner is 1080 wide, and its height keeps the 463:225 ratio: 1080 / 463 × 225 ≈
		// 524.8, so 524. It starts at y −524 and reaches 290 in 28 frames, about 29.07 per frame.
		gameOverHeight = (int) (gameOverWidth / 463f * 225f);
		gameOverX = (int) (getWidth() * 0.0875f);
		gameOverY = -gameOverHeight;
		final float y = 290f;
		gameOverMoveCount = (int) FPS;// 1秒でY移動
		gameOverMovePowerY = (y - gameOverY) / gameOverMoveCount;
	}

	void showGameOver(int result) {
		String fileName;
		switch (result) {
		case 1:
			fileName = "online_win";
			break;
		case 2:
			fileName = "online_lose";
			break;
		default:
			fileName = "online_draw";
			break;
		}
		final int imgId = activity.getId(fileName, "drawable");

		// Decodes and scales off the UI thread. gameOverShowFlag is set only after gameOverBmp
		// exists, and both draw methods wait for that flag.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Resources resources = activity.getResources();
				Bitmap bitmap = BitmapFactory.decodeResource(resources, imgId);
				gameOverBmp = Bitmap.createScaledBitmap(bitmap, gameOverWidth, gameOverHeight, true);
				bitmap.recycle();
				gameOverShowFlag = true;
			}
		});

		thread.start();
	}

	void drawGameOverBack(Canvas canvas) {
		if (!gameOverShowFlag) {
			return;
		}
		// Darkens by 5 alpha per frame from 0 until it reaches 175, which takes 35 frames.
		int alpha = gameOverBackPaint.getAlpha();
		if (alpha < 175) {
			gameOverBackPaint.setAlpha(alpha + 5);
		}
		canvas.drawRect(gameOverBackRect, gameOverBackPaint);

	}

	void drawGameOverImg(Canvas canvas) {
		if (!gameOverShowFlag) {
			return;
		}
		// After the 28-frame descent, the bounce starts on the next frame. It overshoots one full
		// step, then moves back half a step on each of two frames, ending at 290.
		if (gameOverBoundCount > 0) {
			gameOverBoundCount--;
			float y = gameOverMovePowerY;
			if (gameOverBoundCount < 2) {
				y /= -2f;
			}
			gameOverY += y;
		}
		if (gameOverMoveCount > 0) {
			gameOverMoveCount--;
			gameOverY += gameOverMovePowerY;
			if (gameOverMoveCount <= 0) {
				gameOverBoundCount = 3;
			}
		}
		canvas.drawBitmap(gameOverBmp, gameOverX, gameOverY, null);
	}

	/**
	 * Wraps the varargs into the array that setBitmap takes.
	 */
	private Bitmap[] createArrBmp(Bitmap... param) {
		return param;
	}


	/**
	 * Holds the view only weakly, so a pending task does not keep it alive. type is stored in
	 * doInBackground for onPostExecute.
	 */
	private static class ExecuteAsync extends AsyncTask<Object, Object, Object> {

		private WeakReference<MainView> reference;
		private int type;

		private ExecuteAsync(MainView view) {
			reference = new WeakReference<MainView>(view);

		}

		@Override
		protected Object doInBackground(Object... params) {
			type = (Integer) params[0];
			MainView gameView = null;
			if (reference != null) {
				gameView = reference.get();
			}
			if (gameView == null) {
				return null;
			}
			return gameView.backEA(type, params[1]);
		}

		@Override
		protected void onPostExecute(Object params) {
			MainView gameView = null;
			if (reference != null) {
				gameView = reference.get();
			}
			if (gameView == null) {
				return;
			}
			// Null results never reach postEA, whether from unknown types, a collected view or a
			// job that returned null.
			if (params == null) {
				return;
			}
			gameView.postEA(type, params);
		}

	}

}
