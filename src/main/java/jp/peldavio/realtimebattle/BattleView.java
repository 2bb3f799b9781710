/*
 * Runs one battle, against a CPU or an online opponent, as a custom Android view that moves
 * through scenes in order: not started, init, sync, battle and end. The first window-focus event
 * builds the helper objects and starts a 24 FPS scheduled executor. Each tick, doUpdate advances
 * the helpers and moves to the next scene once isInitEnd or isSyncEnd reports completion, then
 * postInvalidate triggers onDraw. doUpdate and onDraw both hold mLock, so a frame is never drawn
 * halfway through an update. Touches are mapped into the 840x1400 design space and routed to the
 * helpers, while release2 raises releaseFlag to stop ticks and touch handling.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * ゲームビュー
 */
public class BattleView extends View {

	static final int BACK_IMG_HEIGHT = 960;		//背景画像の高さ
	static final int DESIGN_SCREEN_WIDTH = 840;		//画面サイズの横幅
	static final int DESIGN_SCREEN_HEIGHT = 1400;	//画面サイズの縦幅

	/**
	 * The value is in microseconds (1,000,000 / 24 = 41666 after integer division), matching
	 * TimeUnit.MICROSECONDS in onWindowFocusChanged, so a tick comes about every 41.7 ms.
	 */
	private static final long INTERVAL = 1000 * 1000 / 24;    // メインループの実行間隔(24 FPS相当)
	private static final long FPS = 24;
	/**
	 * animation() resets the counter only after it exceeds this value, so the anime numbers step
	 * once every 5 ticks, not every 4.
	 */
	private static final int ANIME_COUNT_SPD = 4;

	/**
	 * onDraw, doUpdate and onTouchEvent compare scenes with >= and <=, so these numbers must stay
	 * in the order the game moves through them.
	 */
	static final int SCENE_NOT = 0;
	static final int SCENE_INIT = 1;
	static final int SCENE_SYNC = 2;
	static final int SCENE_BATTLE = 3;
	static final int SCENE_END = 4;

	/**
	 * showGameOver picks the win image for 1 and the lose image for 2, and treats any other value
	 * as a draw.
	 */
	static final int WIN = 1;
	static final int LOSE = 2;
	static final int DRAW = 3;

	private Point mTouchPoint = new Point();		//現在のタッチ座標
	private Point mTouchFirstPoint = new Point();	//タッチ開始時の座標
	private boolean startLoopFlag;					//ループ開始したかのフラグ

	int gameScene;									//ゲーム状態
	int connectErrorState = 0;						//0=正常終了 1=通信エラーによる終了
	int result;										//ゲーム結果
	boolean connectError;

	BattleActivity activity;		//ゲームビューを生成したActivity
	Resources resources;			//リソースを取得するためにResourcesクラスを保存
	GameCommand command;			//コマンンド関連の処理
	GameDamage damage;				//ダメージ表示関連の処理
	GameEffect effect;				//エフェクト関連の処理
	GameHelp help;					//ヘルプ関連の処理
	GameItemBox itemBox;			//アイテムボックス関連の処理
	GameLog log;					//ログ関連の処理
	GameMsgBox msgBox;				//メッセージボックス関連の処理
	GameUnit unit;					//ユニット関連の処理

	LibHTTP libHTTP;				//HTTP通信関連の処理
	LibUDP libUDP;					//UDP通信関連の処理
	private LibFrameText mAutoLabel;		//オート戦闘ラベル
	private LibImg mBackImg;		//HTTP通信から取得した背景画像
	private LibImg mEndBtn;			//終了ボタン

	float shakeX;					//画面を揺らす量
	/**
	 * Drawing rectangles are design coordinates multiplied by these scales, and onTouchEvent
	 * divides touch pixels by the same ratios to get back to design coordinates.
	 */
	float scaleX;			//画面サイズを基本サイズ(DESIGN_SCREEN_WIDTH x DESIGN_SCREEN_HEIGTH)にあわせた場合の横の拡大比率
	float scaleY;			//画面サイズを基本サイズ(DESIGN_SCREEN_WIDTH x DESIGN_SCREEN_HEIGTH)にあわせた場合の縦の拡大比率
	float scaleSmall;		//画面サイズを基本サイズ(DESIGN_SCREEN_WIDTH x DESIGN_SCREEN_HEIGTH)にあわせた場合の小さい方の拡大比率
	float screenX;			//画面サイズの横幅
	float screenY;			//画面サイズの縦幅
	private int mAnimeCount;		//アニメカウンタ
	int animeNum2;						//0〜1
	int animeNum4;						//0〜3
	int animeNum12;						//0〜11
	private int mShakePattern;		//画面の揺れのパターン
	private int mShakeCount;		//画面を揺らすカウント
	boolean connectImgFlag;			//CPUと対戦時に表示する画像のフラグ
	private int mInitCount;			//初期化中のフレーム数をカウント
	private int mEndCount;			//ゲーム終了後にレスポンスを送信してからのフレーム数をカウント
	boolean firstSyncFlag;			//ユーザーと対戦時に同期したかのフラグ
	private int backImgNum;			//背景画像番号
	boolean releaseFlag;				//画像を解放したかのフラグ

	boolean isAutoBattle;			//オート戦闘ボタンを押したかのフラグ
	private RectF mAutoBtnDst;					//オート戦闘ボタンの座標
	private RectF mAutoBtnDrawDst;				//オート戦闘ボタンの描画座標
	private Rect mAutoBtnSrc;					//オート戦闘ボタンの画像の範囲座標
	private Bitmap mAutoBtnBmp;						//オート戦闘ボタンの画像
	private Bitmap[] mAutoUseItemBtnBmp;			//オート戦闘のアイテム使用ボタンの画像
	private int mAutoUseItemBtnBmpIdx;      //オート戦闘のアイテム使用ボタンの画像インデックス
	private RectF mAutoUseItemBtnDst;			//オート戦闘のアイテム使用ボタンの座標
	private RectF mAutoUseItemBtnDrawDst;		//オート戦闘のアイテム使用ボタンの描画座標
	private Rect mAutoUseItemBtnSrc;			//オート戦闘のアイテム使用ボタンの画像の範囲座標
	private boolean mIsAutoUseItem;			    //オート戦闘でアイテム自動使用するか
	private int mAutoUseItemCount;			    //オート使用アイテム使用カウンター

	private RectF mEndBtnRect;		//終了ボタンの座標
	/**
	 * Either resultOK or resultNG being true both draws the end button and enables its hit test in
	 * onTouchEvent.
	 */
	boolean resultOK;				//自分の結果送信済み+指定時間経過したかのフラグ
	boolean resultNG;				//自分の結果が未送信か指定時間未経過かのフラグ
	int autoType;

	/**
	 * Held by doUpdate on the timer thread and by onDraw on the UI thread.
	 */
	private final Object mLock = new Object();	//更新処理と描画処理の間に排他処理を施すためのオブジェクト

	private ScheduledExecutorService mExecutor;		//24FPSのタイマーのスレッドを実行するオブジェクト

	/**
	 * コンストラクタ
	 * @param activity ゲームビューを生成したActivity
	 */
	public BattleView(BattleActivity activity) {
		super(activity);
		setClickable(true);
		this.activity = activity;
		resources = activity.getResources();
		gameScene = SCENE_NOT;
	}

	/**
	 * シーン変更
	 * @param nextGameScene 次のシーン
	 */
	public void changeGameScene(int nextGameScene) {

		//ロード中
		Log.v("テスト", "シーン変更"+nextGameScene);
		if (nextGameScene == SCENE_INIT) {

			//必要な情報を初期化
			screenX = getWidth();		//画面の横幅を取得
			screenY = getHeight();		//画面の縦幅を取得
			// Example: on a 720x1400 screen scaleX = 720/840 ≈ 0.857 and scaleY = 1.0, so
			// scaleSmall = 0.857, which keeps stroke widths sized to the narrower axis.
			scaleX = screenX / DESIGN_SCREEN_WIDTH;
			scaleY = screenY / DESIGN_SCREEN_HEIGHT;
			scaleSmall = scaleX <= scaleY ? scaleX : scaleY;
			libHTTP = new LibHTTP(this);
			libUDP = new LibUDP(this);
			command = new GameCommand(this);
			damage = new GameDamage(this);
			effect = new GameEffect(this);
			help = new GameHelp(this);
			itemBox = new GameItemBox(this);
			log = new GameLog(this);
			msgBox = new GameMsgBox(this);
			unit = new GameUnit(this);
			libUDP.killUDP();

			//画像読み込み処理
			loadImg();
			unit.initUnit();

			Bitmap autoBtnBmp;
			if ("ja".equals(activity.lang)){
				autoBtnBmp = BitmapFactory.decodeResource(resources, activity.getId("button_icon_auto_ja", "drawable"));
			} else {
				autoBtnBmp = BitmapFactory.decodeResource(resources, activity.getId("button_icon_auto_en", "drawable"));
			}
			mAutoBtnBmp = autoBtnBmp;
			mAutoBtnSrc = new Rect(0, 0, mAutoBtnBmp.getWidth(), mAutoBtnBmp.getHeight());
			// mAutoBtnDst stays in design units for hit tests against mTouchPoint, while
			// mAutoBtnDrawDst is the same box scaled to pixels for drawing.
			mAutoBtnDst = new RectF(290, 1275, 370, 1355);
			mAutoBtnDrawDst = new RectF(290* scaleX, 1275* scaleY, 370* scaleX, 1355* scaleY);
			LibFrameText autoLabel = new LibFrameText(30, this);
			autoLabel.paint.setColor(Color.rgb(255, 255, 0));			//内側を黄色に
			autoLabel.paintStroke.setColor(Color.rgb(255, 69, 0));		//外側をオレンジがかった赤に
			autoLabel.paintStroke.setStrokeWidth(5 * scaleSmall);
			if ("ja".equals(activity.lang)){
				autoLabel.setRightCenterText("オート戦闘", 825, 1360);
			} else {
				autoLabel.setRightCenterText("Auto Battle", 825, 1360);
			}
			mAutoLabel = autoLabel;
			// Index 0 is the off image and index 1 the on image, chosen by mAutoUseItemBtnBmpIdx;
			// the source rect is taken from the off image only, so both images are drawn with that
			// size.
			Bitmap[] autoUseItemBtnBmp = {
					BitmapFactory.decodeResource(resources, activity.getId("button_olb_auto_item_off", "drawable")),
					BitmapFactory.decodeResource(resources, activity.getId("button_olb_auto_item_on", "drawable"))
			};
			mAutoUseItemBtnBmp = autoUseItemBtnBmp;
			mAutoUseItemBtnSrc = new Rect(0, 0, mAutoUseItemBtnBmp[0].getWidth(), mAutoUseItemBtnBmp[0].getHeight());
			mAutoUseItemBtnDst = new RectF(692, 1115, 820, 1200);
			mAutoUseItemBtnDrawDst = new RectF(692 * scaleX, 1115 * scaleY, 820 * scaleX, 1200 * scaleY);


			//HTTPで背景画像とユーザーの情報取得
			final DataUnit myData = unit.unitData[0];
			final DataUnit enemyData = unit.unitData[1];
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (mBackImg == null) {
						Random rnd = new Random();
						backImgNum = rnd.nextInt(25) + 1;
						libHTTP.getBackImg(backImgNum);
					}
					if (myData.initFlag == false) {
						libHTTP.getUserStatus(myData.id);
					}
					if (enemyData.id > 0 && enemyData.initFlag == false) {
						libHTTP.getUserStatus(enemyData.id);
					}
				}
			});
			thread.start();
			// initGameOver reads scaleX and scaleY, so it must run after they are computed above.
			initGameOver();

		}

		//通信待ち（敵のlocal IPの受信待ち
		else if (nextGameScene == SCENE_SYNC) {

			//BGMを流す
			activity.playBGM();

			//受信処理などを開始
			libUDP.copySocket();
			libUDP.ReceiveStart();
			DataUnit myData = unit.unitData[0];
			DataUnit enemyData = unit.unitData[1];

			//CPU戦の場合
			if (enemyData.id <= 0) {
				// An enemy id of 0 or less means a CPU match, and setting firstSyncFlag here lets
				// isSyncEnd pass on the next tick. An online match instead waits for
				// firstSyncFlag, which this method does not set.
				unit.initCpu();
				unit.cpuBattle = true;		//CPUフラグを立てる
				firstSyncFlag = true;		//同期したフラグを立てる
			}

			//オンライン対戦の場合
			else {

				//GlobalIpが同じ場合は、LocalIpを使う
				if (myData.globalIp.equals(enemyData.globalIp)) {
					enemyData.useIp = enemyData.localIp;
				}

				//GlobalIpが異なる場合はそのまま
				else {
					enemyData.useIp = enemyData.globalIp;
				}

				//同期パケット送信
				libUDP.sendSync();
			}

			//戦闘のステータスバーの設定
			unit.initStatusBar();

			//アクション値を初期化
			unit.initActionVal();

			//アイテム関連の情報を初期化
			itemBox.init();
		}

		//戦闘中
		else if (nextGameScene == SCENE_BATTLE) {
			activity.viewLoading.removeView();
			msgBox.openBox();
			help.showFirsetWinPoint();

			//エフェクト画像の読み込み
			Thread thread2 = new Thread(new Runnable() {
				@Override
				public void run() {
					effect.loadImg();
				}
			});
			thread2.start();

		}

		//ゲーム終了
		else if (nextGameScene == SCENE_END) {

			//まだ終了シーンでない場合
			if (gameScene != SCENE_END) {
				msgBox.openBox();
				connectImgFlag = false;		//CPUの場合の描画設定フラグ
				unit.battleActFlag = true;		//これで止まりやす
				help.setResult(result);		//ヘルプに結果を表示
				itemBox.closeBox();		//アイテムボックスを閉じる
				activity.setVolumeBGM(0.5f, 0.5f);		//BGM音量を下げる
				//ゲームオーバー画面の表示
				showGameOver(result);

				//勝点の獲得（キー未使用のCPU戦は0）
				boolean cpuBattle = unit.cpuBattle;
				if (cpuBattle) {
					cpuBattle = (activity.useKey == 0);
				}
				if (result == DRAW) {
					if (cpuBattle) {
						unit.myWinPoint = 0;
					} else {
						unit.myWinPoint = 2;
					}
				} else if (result == LOSE) {
					if (cpuBattle) {
						unit.myWinPoint = 0;
					} else {
						unit.myWinPoint = 1;
					}
				}
				if (connectErrorState == 1) {
					unit.myWinPoint = 0;
				}

				//0ポイント以外の場合は表示
				int winPt = unit.myWinPoint;
				int itemPt = itemBox.itemPoint;
				int allPt = winPt + itemPt;
				// The dialog appears only for a positive total, and the standard-points line is
				// left out when winPt is 0.
				if (allPt > 0) {
					String msg = "";
					String title = "";
					if ("ja".equals(activity.lang)) {
						if (winPt > 0) {
							msg += "標準勝点 : " + winPt + "\n";
						}
						msg += "アイテムpt : " + itemPt + "\n\n";
						msg += "合計勝点 : " + allPt;
						title = " 勝点獲得";
					} else {
						if (winPt > 0) {
							msg += "Win points : " + winPt + "\n";
						}
						msg += "Item points : " + itemPt + "\n\n";
						msg += "Total points : " + allPt;
						title = " Get win points";
					}
					activity.createDialog(title, msg, "OK");
				}

				//結果を送信
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						sendResult();
					}
				});
				thread.start();

				//1.5秒後にresultOKトゥルー
				activity.mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						resultOK = true;
					}
				}, 1500);
			}

		}

		//シーン変更
		gameScene = nextGameScene;

	}

	/**
	 * UPDATE処理
	 */
	private void doUpdate() {

		//更新処理と描画処理の間に排他処理を施す
		synchronized (mLock) {

			//UDP受信情報を処理
			if (gameScene >= SCENE_SYNC) {
				// UDP data is handled only from SYNC onward, the scene in which ReceiveStart is
				// called.
				libUDP.upDate();
			}

			//アニメ処理
			animation();

			//ダメージ表示を処理
			damage.upDate();

			//アイテムボックスを処理
			itemBox.upDate();

			//メッセージボックスを処理
			msgBox.upDate();

			//ユニット関連の情報を更新
			unit.upDate();

			//1.初期化中
			if (gameScene == SCENE_INIT) {

				//必要データが全て取得できたらシーン変更
				if (isInitEnd()) {
					// A scene change runs inside mLock on the timer thread, so its setup never
					// overlaps a draw.
					changeGameScene(SCENE_SYNC);
				}
			}

			//2.敵のIPがわかるまで
			else if (gameScene == SCENE_SYNC) {

				//相手のIPの取得が終わったかを調べる
				if (isSyncEnd()) {
					changeGameScene(SCENE_BATTLE);
				}
			}

			//3.戦闘中
			else if (gameScene == SCENE_BATTLE) {

				//コマンド関連を更新
				command.upDate();

				//アイテム自動使用
				if (mIsAutoUseItem) {
					// With 24 ticks per second, a multiple of 120 fires about every 5 seconds. The
					// counter is not reset when the option is toggled, so the first use after
					// turning it on can come sooner.
					if ((++mAutoUseItemCount) % 120 == 0) {
						DataUnit myUnit = unit.unitData[0];
						itemBox.autoBattleUseItem(myUnit);
					}
				}

				//ホストの場合は戦闘処理を更新
				if (unit.hostFlag) {
					// Only the host advances battle logic each tick.
					unit.upDateBattle();
				}

			}

			//4.戦闘終了
			else if (gameScene == SCENE_END) {

				//ホストのみUDP接続停止
				if (unit.hostFlag) {

					//送受信リストが残っている間はカウントし、70に達したらUDP接続を停止
					if ((libUDP.sendList.size() != 0 || libUDP.reList.size() != 0) && mEndCount < 70) {
						if (++mEndCount == 70) {
							libUDP.stopUDP();
						}
					}

				}
			}
		}

	}

	/**
	 * ViewのDraw処理
	 */
	@Override
	public void onDraw(Canvas canvas) {

		//更新処理と描画処理の間に排他処理を施す
		synchronized (mLock) {
		try {
			// Draw order is layering: each later call paints over the earlier ones.
			canvas.drawRGB(0, 0, 0);		//画面を初期化

			//敵のIP待ち以降は背景描画
			if (gameScene >= SCENE_SYNC) {
				// mBackImg is non-null here because SCENE_SYNC is reached only after isInitEnd has
				// confirmed the background loaded.
				mBackImg.draw(canvas);
			}
			// Drawn before the units, so the fading black layer dims only the background, while
			// the game-over image is drawn later on top of everything.
			drawGameOverBack(canvas);

			//同期完了までは接続中のヘルプを表示
			if (gameScene <= SCENE_SYNC) {
				help.drawConnect(canvas);
			} else if (connectImgFlag) {
				help.drawConnect2(canvas);
			}

			//戦闘中以降
			if (gameScene >= SCENE_BATTLE) {
				unit.draw(canvas);			//操作キャラと敵を表示
				command.draw(canvas);		//攻撃ボタンやキャラ選択アイコンを表示
				help.draw(canvas);			//ヘルプ内容を表示

				//eff描画処理
				effect.draw(canvas);

				//ダメージ表示
				damage.draw(canvas);

				//オート戦闘ボタン描画
				canvas.drawBitmap(mAutoBtnBmp, mAutoBtnSrc, mAutoBtnDrawDst, null);
				if (isAutoBattle) {
					//オート戦闘ラベル描画
					mAutoLabel.draw(canvas);
					//オート戦闘のアイテム使用ボタン描画
					canvas.drawBitmap(mAutoUseItemBtnBmp[mAutoUseItemBtnBmpIdx], mAutoUseItemBtnSrc, mAutoUseItemBtnDrawDst, null);

				}

				//終了画像
				drawGameOverImg(canvas);

				//結果OKか未送信の場合は終了ボタンを表示
				if (resultOK || resultNG) {
					mEndBtn.draw(canvas);
				}

				//ログ表示
				log.draw(canvas);

				//アイテムボックスを表示
				itemBox.draw(canvas);

				//その他メッセージはこのオブジェクトで表示
				msgBox.draw(canvas);
			}
		}

		//例外時は何もしない
		catch (Exception e) {
			e.printStackTrace();
		}
		}

	}

	/**
	 * タッチ管制の処理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		//タッチ状態のパラメータを格納
		if (gameScene > SCENE_SYNC && !releaseFlag) {
			// Example: on a 1080-pixel-wide screen, a touch at x = 540 becomes 540 * 840 / 1080 =
			// 420 in design units.
			mTouchPoint.x = (int) (event.getX() * DESIGN_SCREEN_WIDTH / screenX);
			mTouchPoint.y = (int) (event.getY() * DESIGN_SCREEN_HEIGHT / screenY);

			//イベントの種類により処理を分ける
			switch (event.getAction()) {

				//タッチ開始時
				case MotionEvent.ACTION_DOWN:

					//初回スタート座標を取得
					if (mTouchFirstPoint.x == 0 && mTouchFirstPoint.y == 0) {
						mTouchFirstPoint.set(mTouchPoint.x, mTouchPoint.y);
					}
					break;

				case MotionEvent.ACTION_MOVE:
					try {
						//メッセージ表示がない場合は下も動かすぞ
						msgBox.touchMove(mTouchFirstPoint, mTouchPoint);
						if (msgBox.state == 0) {
							itemBox.touchMove(mTouchFirstPoint, mTouchPoint);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					try {
						log.touchUp(mTouchFirstPoint, mTouchPoint);

						//アイテム表示がない場合はメッセージのタッチ処理
						if (itemBox.state == 0) {
							msgBox.touchUp(mTouchFirstPoint, mTouchPoint);
						}

						//メッセージ表示がない場合
						if (msgBox.state == 0) {

							//リザルトOKか未送信で、ログ拡大中でなければ終了ボタン判定
							if ((resultOK || resultNG) && !log.bigLog && mEndBtnRect.contains(mTouchFirstPoint.x, mTouchFirstPoint.y) && mEndBtnRect.contains(mTouchPoint.x, mTouchPoint.y)) {
								activity.exitGame();
								return true;
							}

							//終了じゃなければアイテムBOXのタッチ処理
							itemBox.touchUp(mTouchFirstPoint, mTouchPoint);

							//操作キャラ切り替えボタンのタッチ処理
							command.touchUp(mTouchFirstPoint, mTouchPoint);

							//オート戦闘ボタンのタッチ処理
							if (mAutoBtnDst.contains(mTouchFirstPoint.x, mTouchFirstPoint.y) && mAutoBtnDst.contains(mTouchPoint.x, mTouchPoint.y)) {
								// Auto toggling is ignored while the item box is open (state not
								// 0).
								if (itemBox.state == 0) {
									activity.playSE(0);
									isAutoBattle = !isAutoBattle;
									//オート戦闘管理ボタンを表示
									activity.viewStrategy.setVisibility(isAutoBattle ? VISIBLE : INVISIBLE);
								}
							}

							//オート戦闘中の場合
							if (isAutoBattle) {

								//オート戦闘のアイテム使用ボタンのタッチ処理
								if (mAutoUseItemBtnDst.contains(mTouchFirstPoint.x, mTouchFirstPoint.y) && mAutoUseItemBtnDst.contains(mTouchPoint.x, mTouchPoint.y)) {
									if (itemBox.state == 0) {
										activity.playSE(0);
										if (mIsAutoUseItem) {
											mIsAutoUseItem = false;
											mAutoUseItemBtnBmpIdx = 0;
										} else {
											mIsAutoUseItem = true;
											mAutoUseItemBtnBmpIdx = 1;
										}
									}
								}
							}
						}

						//パラメータクリア
						resetTouch();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
		return true;
	}

	/**
	 * タッチパラメータクリア
	 */
	public void resetTouch() {
		mTouchFirstPoint.set(0, 0);
	}

	/**
	 * アニメ処理
	 */
	public void animation() {

		//タイマ
		if (++mAnimeCount > ANIME_COUNT_SPD) {
			// The three counters wrap at 2, 4 and 12, so each advances one step per 5 ticks and
			// gives a looping frame index.
			mAnimeCount = 0;

			//変数更新
			if (++animeNum2 >= 2) {
				animeNum2 = 0;
			}
			if (++animeNum4 >= 4) {
				animeNum4 = 0;
			}
			if (++animeNum12 >= 12) {
				animeNum12 = 0;
			}
		}

		//画面を揺らす
		if (mShakeCount > 0) {
			mShakeCount--;
			// A shake lasts 10 ticks. After the decrement, counts 9 to 5 move one way and counts 4
			// to 0 move back, five steps each. For pattern 0, shakeX rises to 12.5 and then
			// returns to 0. A pattern outside 0 to 3 only counts down.
			switch (mShakePattern) {

				//パターンA[左右に揺らす]
				case 0: {
					if (mShakeCount < 5) {
						shakeX -= 2.5f;
					} else {
						shakeX += 2.5f;
					}
					break;
				}

				//パターンB[左右に揺らす（逆方向）]
				case 1: {
					if (mShakeCount < 5) {
						shakeX += 2.5f;
					} else {
						shakeX -= 2.5f;
					}
					break;
				}

				//パターンC[大きく左右に揺らす]
				case 2: {
					if (mShakeCount < 5) {
						shakeX -= 10.0f;
					} else {
						shakeX += 10.0f;
					}
					break;
				}

				//パターンD[大きく左右に揺らす（逆方向）]
				case 3: {
					if (mShakeCount < 5) {
						shakeX += 10.0f;
					} else {
						shakeX -= 10.0f;
					}
					break;
				}
			}

			//原点に戻す
			if (mShakeCount == 0) {
				// Forces an exact zero at the end so float steps cannot leave a leftover offset.
				shakeX = 0.0f;
			}
		}
	}

	/**
	 * 画面を揺らす
	 * @param pattern 画面を揺らすパターン
	 */
	public void shakeScreen(int pattern) {

		//パターンD以降は強制的に再生
		if (pattern > 2) {
			mShakePattern = pattern;
			mShakeCount = 10;
			shakeX = 0.0f;
		}

		//揺れていない場合のみ再生
		else if (mShakeCount <= 0) {
			mShakePattern = pattern;
			mShakeCount = 10;
			shakeX = 0.0f;
		}
	}

	/* (非 Javadoc)
	 * @see android.view.View#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		//ループ開始
		if (!startLoopFlag) {
			startLoopFlag = true;

			//初回の場合のみ実行
			if (gameScene == SCENE_NOT) {
				//シーン変更処理を読んでやるぜ
				changeGameScene(SCENE_INIT);
			}

			//ループ開始
			mExecutor = Executors.newSingleThreadScheduledExecutor();
			// A single-thread executor with a fixed rate never runs two ticks at once; if a tick
			// runs late, the next one follows sooner.
			mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
		}
	}

	/**
	 * 24FPSタイマーのスレッド用
	 */
	private Runnable mMainLoop = new Runnable() {
		@Override
		public void run() {
			//リリースフラグONなら処理しない
			if (releaseFlag) {
				return;
			}
			doUpdate();
			// The loop runs on the executor thread, so it must use postInvalidate instead of
			// invalidate.
			postInvalidate();
		}
	};

	/**
	 * ゲーム終了処理（ループ停止）
	 */
	void endLoop() {
		// shutdownNow interrupts the loop thread and awaitTermination waits with no real time
		// limit; an interrupt while waiting is ignored.
		mExecutor.shutdownNow();
		try {
			mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (Exception e) {}
	}

	/**
	 * 必要なデータ取得完了の判定
	 * @return チェックの結果完了ならtrue
	 */
	private boolean isInitEnd() {
		DataUnit myData = unit.unitData[0];
		DataUnit enemyData = unit.unitData[1];

		mInitCount++;

		//背景画像だけは読み込み完了していないと処理をおえない
		if (mBackImg == null) {
			return false;
		}

		//自分の情報が取得できたかの判定
		if (myData.initFlag == false) {
			return false;
		}

		//敵の情報が取得できているかの判定（IDが0の場合はcpu判定なのでチェックスキップ）
		if (enemyData.id > 0 && enemyData.initFlag == false) {
			return false;
		}

		//それ以外は全て取得完了
		return true;
	}

	/**
	 * sync終了か
	 */
	private boolean isSyncEnd() {

		//チェックを行う
		if (unit.cpuBattle) {
			return true;
		}
		else if (firstSyncFlag) {
			return true;
		}
		return false;
	}

	/**
	 * 結果を送信
	 */
	private void sendResult() {

		//各項目を暗号化して送信
		int userId = 0x7fffffff & unit.myResultId;			//戦闘ID
		int myUserId = 0x7fffffff & activity.userId[0];		//自分のユーザーID
		int resultFlag = 0x7fffffff & result;				//勝敗結果
		int cpu = 0x7fffffff & (unit.cpuBattle ? 1 : 0);		//CPUだったか？
		int partnerUserId = 0x7fffffff & activity.userId[1];//相手のユーザーID
		int errorFlag = 0x7fffffff & connectErrorState;		//通信エラーの場合は1
		int itemPoint = 0x7fffffff & itemBox.itemPoint;		//獲得したアイテムポイント

		String param = "01:" + Integer.toHexString(912345676) + "_"
				+ "02:" + Integer.toHexString(userId ^ 912345678) + "_"
				+ "03:" + Integer.toHexString(myUserId ^ 912345678) + "_"
				+ "04:" + Integer.toHexString(resultFlag ^ 912345678) + "_"
				+ "05:" + Integer.toHexString(cpu ^ 912345678) + "_"
				+ "06:" + Integer.toHexString(partnerUserId ^ 912345678) + "_"
				+ "07:" + Integer.toHexString(errorFlag ^ 912345678) + "_"
				+ "08:" + Integer.toHexString(itemPoint ^ 912345678) + "";

		String url = LibHTTP.URL_RESULT + "?param=" + param;
		libHTTP.getStringData(url);
	}

	/**
	 * バックグラウンド画像を変更
	 * @param bmp 背景画像
	 */
	public void setBackImg(Bitmap bmp) {

		//戦闘開始前の場合は画像読み込み完了
		if (gameScene == SCENE_INIT && mBackImg == null) {
			mBackImg = new LibImg(bmp, DESIGN_SCREEN_WIDTH, BACK_IMG_HEIGHT, this);
			mBackImg.shakeFlag = true;		//ゆらゆらオブジェ
		}

		//それ以外の場合はビットマップ解放
		else {
			bmp.recycle();
		}
	}

	/**
	 * 画像読み込み
	 */
	public void loadImg() {

		Bitmap ebmp;

		//終了ボタン
		if ("ja".equals(activity.lang)) {
			int lang = activity.getId("end_button_ja", "drawable");
			ebmp = BitmapFactory.decodeResource(resources, lang);
			// The hit rect below matches the image position plus its size: 277 + 287 = 564 and 656
			// + 124 = 780, in design units.
			mEndBtn = new LibImg(ebmp, 287, 124, this);
		}else{
			int lang = activity.getId("end_button_en", "drawable");
			ebmp = BitmapFactory.decodeResource(resources, lang);
			mEndBtn = new LibImg(ebmp, 287, 124, this);
		}
		mEndBtn.setPos(277, 656);
		mEndBtnRect = new RectF(277, 656, 564, 780);
	}

	/**
	 * 終了処理
	 */
	public void release2() {
		// Set first so that the timer loop and onTouchEvent stop touching the helpers before they
		// are nulled below.
		releaseFlag = true;
		command.release();
		command = null;
		effect.release();
		effect = null;
		help.release();
		help = null;
		itemBox.release();
		itemBox = null;
		msgBox.release();
		msgBox = null;
		unit.release();
		unit = null;

		if (mBackImg != null) {
			mBackImg.release();
		}
		if (mEndBtn != null) {
			mEndBtn.release();
		}
		if (mAutoBtnBmp != null) {
			mAutoBtnBmp.recycle();
			mAutoBtnBmp = null;
		}
		if (mAutoUseItemBtnBmp != null) {
			for (Bitmap b : mAutoUseItemBtnBmp) {
				b.recycle();
			}
		}
	}

	//
	//以下ゲームオーバー表示関連
	//

	private RectF gameOverBackRect;
	private Paint gameOverBackPaint;
	private Bitmap gameOverBmp;
	private float gameOverY;
	private float gameOverMovePowerY;
	private int gameOverX;
	private int gameOverWidth;
	private int gameOverHeight;
	private int gameOverMoveCount;
	private int gameOverBoundCount;
	private boolean gameOverShowFlag;

	/**
	 * ゲームオーバー初期化
	 */
	private void initGameOver() {
		float w = DESIGN_SCREEN_WIDTH * scaleX;
		float h = DESIGN_SCREEN_HEIGHT * scaleY;

		//ゲームオーバー背景の黒い背景
		gameOverBackRect = new RectF(0, 0, w, h);
		gameOverBackPaint = new Paint();
		gameOverBackPaint.setColor(Color.BLACK);
		gameOverBackPaint.setAlpha(0);

		//ゲームオーバー画像
		gameOverWidth = (int)(0.75f * w);
		gameOverHeight = (int)((float) gameOverWidth / 463.0f * 225.0f);
		gameOverX = (int)(0.0875f * getWidth());
		// The image starts just above the screen. With height 393 it falls (330 + 393) / 24 ≈ 30.1
		// pixels per frame and lands at y = 330 after 24 draws.
		gameOverY = -gameOverHeight;
		gameOverMoveCount = (int)FPS;
		gameOverMovePowerY = (330 - gameOverY) / gameOverMoveCount;
	}

	/**
	 * ゲームオーバー表示
	 * @param result 1=勝ち2=負け3=引き分け
	 */
	private void showGameOver(int result) {
		String img;
		switch(result) {
			case 1:
				img = "online_win";
				break;
			case 2:
				img = "online_lose";
				break;
			default:
				img = "online_draw";
				break;
		}
		final int imgId = activity.getId(img,"drawable");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Decoding and scaling run off the UI thread. gameOverShowFlag is set only after
				// gameOverBmp is assigned, and both draw methods are gated on that flag.
				Bitmap bmp = BitmapFactory.decodeResource(resources, imgId);
				gameOverBmp = Bitmap.createScaledBitmap(bmp, gameOverWidth, gameOverHeight, true);
				bmp.recycle();
				gameOverShowFlag = true;
			}
		});
		t.start();
	}

	/**
	 * ゲームオーバー背景描写
	 * @param canvas
	 */
	private void drawGameOverBack(Canvas canvas) {
		if (gameOverShowFlag) {
			int alpha = gameOverBackPaint.getAlpha();
			// Alpha rises by 5 per frame from 0, reaching 175 after 35 frames and then holding
			// there.
			if (alpha < 175) {
				alpha += 5;
				gameOverBackPaint.setAlpha(alpha);
			}
			canvas.drawRect(gameOverBackRect, gameOverBackPaint);
		}
	}

	/**
	 * ゲームオーバー画像描写
	 * @param canvas
	 */
	private void drawGameOverImg(Canvas canvas) {
		if (gameOverShowFlag) {
			// The bounce starts the frame after the fall ends. With bCount 2 the image moves down
			// one step, then with 1 and 0 it moves up half a step each time. Example: +30.1 −
			// 15.05 − 15.05 = 0, so it settles back at 330.
			int bCount = gameOverBoundCount;
			if (bCount > 0) {
				gameOverBoundCount = --bCount;
				gameOverY += (bCount < 2) ? -gameOverMovePowerY / 2 : gameOverMovePowerY;
			}
			int mCount = gameOverMoveCount;
			if (mCount > 0) {
				gameOverMoveCount = --mCount;
				gameOverY += gameOverMovePowerY;
				if (mCount <= 0) {
					gameOverBoundCount = 3;
				}
			}
			canvas.drawBitmap(gameOverBmp, gameOverX, gameOverY, null);
		}
	}
}
