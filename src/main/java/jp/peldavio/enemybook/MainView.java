/*
 * Shows an enemy encyclopedia on a SurfaceView drawn in an 800x1350 design space that is scaled to
 * the real screen. The constructor loads resources and enters a loading scene. A single-thread
 * executor then runs doUpdate followed by doDraw about 30 times a second. While loading, doUpdate
 * calls http.getBookData once a second until setBookInfo receives the server JSON, builds the
 * enemy list and per-game strings, and switches to SCENE_BOOK, which lays out pages and applies
 * game 0. In the book scene, enemy sprite sheets are requested one at a time and arrive through
 * setEnemyImg, while touches scroll pages, switch games or open the EnemyView overlay. doUpdate
 * and onTouchEvent share state under mLock.
 */
package jp.peldavio.enemybook;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.common.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 図鑑画面Viewクラス
 */
public class MainView extends SurfaceView implements SurfaceHolder.Callback {

	private static final long FPS = 30;							// ゲームループ周期（FPS）
	/**
	 * Integer division gives 33333 microseconds per tick for 30 FPS.
	 */
	private static final long INTERVAL = 1000*1000/FPS; 		// ゲームループ周期（μ秒）
	/**
	 * All positions, sizes and touch tests use this 800x1350 space. surfaceCreated scales it to
	 * the view separately on each axis.
	 */
	private static final float DESIGN_SCREEN_WIDTH = 800;
	private static final float DESIGN_SCREEN_HEIGHT = 1350;
	/**
	 * Sets the number of DataGame entries and of bright and dark select buttons; setGameData
	 * writes indexes 0 to 4.
	 */
	private static final int MAX_GAME = 5;						// 最大ゲーム数

	/**
	 * doDraw and onTouchEvent test scene < SCENE_BOOK to mean the loading or ended screens, so
	 * scene values must keep this numeric order.
	 */
	private static final int SCENE_NOT = 0;						// シーン　何もしない
	private static final int SCENE_GET_BOOK_INFO = 1;			// シーン　図鑑情報取得
	private static final int SCENE_BOOK = 3;					// シーン　図鑑

	/**
	 * mAnimeCount must pass 10, so animeNum2 flips between 0 and 1 every 11 update ticks.
	 */
	private static final int ANIME_COUNT_SPD = 10;
	private static final int SCROLL_NOT = 0;					// スクロールしてない
	private static final int SCROLL_TOUCH = 1;					// タッチ指のスクロール
	private static final int SCROLL_ABS = 2;					// 絶対位置スクロール
	/**
	 * At 50 design px per tick, a one-page move of 800 px takes 16 ticks.
	 */
	private static final float SCROLL_SPD = 50;					// スクロールの速度(px/frame)

	private float mScaleX;										// X方向の表示倍率(拡大率)
	private float mScaleY;										// Y方向の表示倍率(拡大率)
	/**
	 * Holds the inverse of mScaleX and mScaleY, turning touch pixels into design coordinates.
	 */
	private PointF mTouchRate = new PointF();					// 表示倍率(縮小率)

	private ScheduledExecutorService mExecutor; 				// メインループ
	private SurfaceHolder mSurfaceHolder;

	MainActivity activity;
	LibHTTP http;
	/**
	 * doUpdate and the body of onTouchEvent hold this lock; doDraw reads state without it.
	 */
	private final Object mLock = new Object();
	private int mScene;											// 現在のシーン
	/**
	 * Counts loop ticks. In the loading scene it paces server polls; in the book scene
	 * loadEnemyImg keeps incrementing it to pace image requests, without a reset in between.
	 */
	private int mHttpCount;										// サーバーからのデータ取得リクエストカウント
	/**
	 * Round-robin cursor into mEnemyDataList; it grows without bound and is reduced modulo the
	 * list size at use.
	 */
	private int mGetImgCount;									// 敵画像リクエストカウント
	/**
	 * Incremented by setEnemyImg once per newly cut sheet, capped at mMaxEnemyImg.
	 */
	private int mLoadEnemyImg;									// ロードした敵画像数
	private int mAnimeCount;									// アニメーション用カウント

	/**
	 * Once true, doUpdate stops calling loadEnemyImg.
	 */
	private boolean isAllEnemyImg;								// すべての敵画像ロード完了フラグ

	private DataImg mEndBtnImg;									// 終了ボタン

	private List<DataImg> mSelectBtnImgList;					// ゲーム数選択ボタンリスト 明るいボタン
	private List<DataImg> mSelectBtnDarkImgList;				// ゲーム数選択ボタンリスト 暗いボタン
	/**
	 * Index shared by mGameDataList, mSelectBtnImgList and mSelectBtnDarkImgList.
	 */
	private int mSelectGame;									// 選択ゲーム数

	private Bitmap mBackImg;
	private List<DataImg> mPageBackImgList;						// ページ背景
	private List<DataEnemy> mEnemyDataList;						// 敵のデータ
	private List<DataGame> mGameDataList;						// ゲーム別敵のデータ

	private Paint mPaintLoadingImg;								// 画像ロード中表示文字のペイント

	/**
	 * When true, surfaceDestroyed recycles bitmaps through release after the loop has stopped.
	 */
	boolean releaseFlag;										// 解放フラグ

	private Runnable mMainLoop = new Runnable(){				// メインループ
		@Override
        public void run() {
			// Runs on the executor thread, so update always finishes before the frame that shows
			// it is drawn.
			doUpdate(); 		// ゲーム状況更新処理
			doDraw();			// ゲーム画面描画処理
        }
	};

	private boolean mLeftBtnFlag;								// 左ページ送りボタン表示フラグ
	private boolean mRightBtnFlag;								// 右ページ送りボタン表示フラグ
	private DataImg mLeftImg;
	private DataImg mRightImg;

	/**
	 * Alternates 0 and 1 in doUpdate and is passed to enemyView.draw as the frame index.
	 */
	int animeNum2;												// アニメーション番号
	EnemyView enemyView;
	/**
	 * While true, doDraw adds the dimmed overlay with enemyView, and touches go to enemyView
	 * instead of the page.
	 */
	boolean enemyViewFlag;

	/**
	 * Holds one of SCROLL_NOT, SCROLL_TOUCH or SCROLL_ABS.
	 */
	private int mScrollState;									// 画面スクロールの状態
	private int mMaxPage;										// 最大ページ
	private int mPage;											// 現在選択中のページ
	private DataLabel mPageLabel;								// ページ表示用ラベル
	private int mMaxEnemyImg;									// 最大敵画像ロード枚数
	private DataLabel mTotalKillLabel;

	/**
	 * Page p (starting at 1) is fully shown when mScrollX is -(p-1)*800. Drawing uses mScrollX +
	 * mTouchScrollX, so a drag shows an offset without committing it.
	 */
	private int mNewPage;										// 絶対位置スクロール用・新ページ
	private float mChangeScrollX;								// 絶対位置スクロール用・変更するスクロール位置
	private float mScrollX;										// 全体のスクロール位置（絶対位置スクロール用）
	private float mTouchScrollX;								// タッチ指によるスクロール位置（タッチ指のスクロール用）
	/**
	 * Set on ACTION_DOWN in design coordinates. setAbsScroll resets it to the origin.
	 */
	private PointF mTouchStart = new PointF();

	private RectF mBlackScreenRect;
	private Paint mBlackScreenPaint;

	/**
	 * doDraw pulses this alpha every frame. Each NEW! label shares this paint and
	 * mNewBossPaintStroke, so all of them fade together.
	 */
	private Paint mNewBossPaint;								// NEW!の文字色(黄色)

	private Paint mNewBossPaintStroke;							// NEW!の文字の縁取り

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public MainView(MainActivity context) {
		super(context);
		mSurfaceHolder = this.getHolder();
		mSurfaceHolder.addCallback(this);
		setClickable(true);

		activity = context;
		http = new LibHTTP(this);
		// enemyView must exist before initData, which assigns its backImg.
		enemyView = new EnemyView(this);

		// ゲームデータリスト初期化
		initData();

		// 図鑑情報取得シーンに変更
		changeScene(SCENE_GET_BOOK_INFO);
	}

	// ************************************************
	// シーン関連
	// ************************************************
	/**
	 * シーンの変更
	 *
	 * @param newScene 新しいシーン
	 */
	public void changeScene(int newScene) {
		Log.v("テスト", "シーン変更する" + newScene);

		// A switch to the book from SCENE_NOT is refused, so after a timeout or exit a late call
		// cannot reopen the book.
		if(newScene == SCENE_BOOK) {
			if(mScene == SCENE_NOT) {
				return;
			}

			// 敵画像URLセット
			setEnemyImgUrl();

			// Must be set before changeGame, whose kill-total label uses it as the denominator.
			// initPage must also run first, because it creates the labels that changeEnemyDataText
			// fills.
			mMaxEnemyImg = mEnemyDataList.size();

			// メインBGM再生
			activity.playBgm();

			// ページ配置初期化
			initPage();

			// ゲーム変更処理
			changeGame(0);
		}

		// The scene is committed last, so doUpdate and doDraw only take the book path once the
		// layout, labels and game data are in place.
		mScene = newScene;
	}

	/**
	 * ゲーム状況更新処理
	 *
	 */
	private void doUpdate() {
		synchronized (mLock) {
			try {
				switch (mScene) {
					case SCENE_GET_BOOK_INFO:
						// 図鑑情報取得シーン
						String sessionId = activity.sessionId;
						// The first request goes out on tick 0 and then every 30 ticks, which is
						// about once a second.
						if(mHttpCount % 30 == 0) http.getBookData(sessionId);
						mHttpCount++;
						// 8 秒で終了
						if(mHttpCount > 240) {
							// SCENE_NOT has no case in this switch, so polling stops here.
							changeScene(SCENE_NOT);
							activity.errorEndDialog();
						}
						break;
					case SCENE_BOOK:
						// 図鑑シーン
						if(!isAllEnemyImg) {
							// 敵画像を取得していない場合
							isAllEnemyImg = loadEnemyImg();
						}
						if(mScrollState == SCROLL_ABS) {
							upDateAbsScroll();
						}
						mAnimeCount++;
						if (mAnimeCount > ANIME_COUNT_SPD) {
							mAnimeCount = 0;
							animeNum2++;
							if (animeNum2 >= 2) {
								animeNum2 = 0;
							}
						}
				}
			} catch (Exception e) {
				Log.d("テスト", "メイン更新 EX=" + e);
			}
		}
	}

	/**
	 * 画像読み込み処理
	 *
	 * @return
	 */
	private boolean loadEnemyImg() {
		// Every fourth tick, it probes up to seven enemies from the round-robin cursor and
		// requests only the first one whose frames are missing. For example, with 3 enemies and
		// cursor 5, it probes indexes 2, 0, 1 and so on. An enemy still waiting for its image can
		// be requested again; setEnemyImg ignores later duplicates.
		if(mHttpCount % 4 == 0) {
			int lotNum = mEnemyDataList.size();
			int num = 0;
			for(int i=0; i<7; i++) {
				num = mGetImgCount % lotNum;
				mGetImgCount++;
				DataEnemy data = mEnemyDataList.get(num);
				List<Bitmap> pImg = data.enemyImgList;
				if(pImg == null) {
					http.getEnemyImg(data.enemyImgUrl);
					break;
				}
			}
		}
		mHttpCount++;

		// 敵画像をすべて取得済みか判定
		boolean allFlag = true;
		// Returns true only when every enemy has frames. An empty list counts as complete.
		for(DataEnemy enemy : mEnemyDataList) {
			List<Bitmap> pImg = enemy.enemyImgList;
			if(pImg == null) {
				// まだその画像取得していない
				allFlag = false;
				break;
			}
		}

		return allFlag;
	}

	private void doDraw() {
		Canvas canvas = null;
		try {
			// The scene is read once, so a single frame never mixes loading and book drawing.
			int scene = mScene;
			canvas = mSurfaceHolder.lockCanvas();
			// Maps design coordinates onto the real surface for everything drawn below.
			canvas.scale(mScaleX, mScaleY);
			canvas.drawRGB(0, 0, 0); // 背景を黒で染める（画面クリア）

			// Loading draws the text and end button; SCENE_NOT draws only the end button. The
			// return still passes through finally, which posts the canvas.
			if(scene < SCENE_BOOK) {
				if(scene != SCENE_NOT) {
					canvas.drawText("Now Loading... " ,50, 1050, mPaintLoadingImg);
				}
				mEndBtnImg.draw(canvas);
				return;
			}

			// スクロールの場所
			float scrollX = mScrollX + mTouchScrollX;

			// ここからDraw
			// ゲーム数選択ボタン
			int selectGame = mSelectGame;
			// Dark buttons are drawn first, and the selected bright button is drawn over them.
			for(int i=0; i<mSelectBtnDarkImgList.size(); i++) {
				if(i != selectGame) {
					mSelectBtnDarkImgList.get(i).draw(canvas);
				}
			}
			mSelectBtnImgList.get(selectGame).draw(canvas);

			// 背景描画
			for(DataImg backImg : mPageBackImgList) {
				backImg.draw(scrollX, canvas);
			}
			for(DataEnemy enemy : mEnemyDataList) {
				enemy.draw(scrollX, canvas);
			}

			// Alpha falls 3 per frame from 255. 192 is the last value drawn, and the next step
			// (189) jumps back to 255, giving a 22-frame pulse.
			int alpha = mNewBossPaint.getAlpha() -3;
			if(alpha < 190) alpha = 255;
			mNewBossPaint.setAlpha(alpha);
			mNewBossPaintStroke.setAlpha(alpha);

			mTotalKillLabel.draw(canvas);
			mPageLabel.draw(canvas);
			if(mLeftBtnFlag) mLeftImg.draw(canvas);
			if(mRightBtnFlag) mRightImg.draw(canvas);
			mEndBtnImg.draw(canvas);

			// 敵データ画面表示
			if(enemyViewFlag) {
				canvas.drawRect(mBlackScreenRect, mBlackScreenPaint);
				enemyView.draw(animeNum2, canvas);
			}

		} finally {
			if (canvas != null) {
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// シーンが図鑑以外の時の終了ボタンをタッチ処理
		if(mScene < SCENE_BOOK) {
			try {
				onTouchEndBtn(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		float touchX = event.getX() * mTouchRate.x;
		float touchY = event.getY() * mTouchRate.y;
		PointF point = new PointF(touchX, touchY);
		// mTouchStart comes from the latest ACTION_DOWN. The 1.8 factor makes a 100 px drag scroll
		// 180 design px.
		float moveX = (point.x - mTouchStart.x)*1.8f;
		float absMoveX = Math.abs(moveX);

		DataImg endBtnImg = this.mEndBtnImg;

		synchronized (mLock) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				mTouchStart.set(touchX, touchY);
				if(enemyViewFlag) {
					// 敵モンスターデータ画面の時
					return true;
				}

				// A touch inside the page area during an animated move freezes the animation at
				// the current mScrollX; the following UP then snaps to the nearest page.
				if(mScrollState == SCROLL_ABS && touchY >= 200 && touchY <= 1270) {
					// 絶対位置スクロールのとき、可能領域ならタッチ指スクロールの準備
					mScrollState = SCROLL_TOUCH;
				}
				if(endBtnImg.isTouchImg(mTouchStart, point)) {
					endBtnImg.filterFlag = true;
					return true;
				}
				break;

			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_UP :
				// CANCEL is treated like UP, so a cancelled gesture can still fire tap actions at
				// its last point.
				endBtnImg.filterFlag = false;
				if(enemyViewFlag) {
					// 敵モンスターデータ画面の時
					enemyView.touchUp(mTouchStart, point);
					break;
				}
				// Taps act only when no scroll was started. A drag past the threshold turns the
				// same gesture into a page snap instead.
				if(mScrollState == SCROLL_NOT) {
					// スクロールしていない

					// ゲーム選択ボタンタッチ処理
					for(int i=0; i<mSelectBtnImgList.size(); i++) {
						DataImg selectBtn = mSelectBtnImgList.get(i);
						// Tapping the game that is already selected does nothing.
						if(selectBtn.isTouchImg(mTouchStart, point) && i != mSelectGame) {
							// 別のボタンを選択した時
							changeGame(i);
							break;
						}
					}

					if(mLeftBtnFlag && mLeftImg.isTouchImg(mTouchStart, point)) {
						// 戻るボタンタッチ処理
						activity.playSE(0);
						setAbsScroll(mPage-1);
					} else if(mRightBtnFlag &&mRightImg.isTouchImg(mTouchStart, point)) {
						// 次へボタンタッチ処理
						activity.playSE(0);
						setAbsScroll(mPage+1);
					}
					// 終了ボタンタッチ処理
					if(endBtnImg.isTouchImg(mTouchStart, point)) {
						activity.playSE(0);
						// 終了
						changeScene(SCENE_NOT);
						activity.exitGame();
					}
					for(DataEnemy enemy : mEnemyDataList) {
						// Enemies that are undiscovered or not yet killed cannot be opened. The
						// hit test uses mScrollX alone, since mTouchScrollX is zero when no drag
						// is active.
						if(enemy.shadowFlag || enemy.unknownFlag) continue;
						if(enemy.isTouchImg(mTouchStart, point, mScrollX)) {
							// 敵画像をタッチ出来ていた時
							activity.playSE(2);

							DataGame gameData = mGameDataList.get(mSelectGame);
							// 敵モンスターデータ画面呼び出し
							enemyView.setEnemyData(gameData, enemy);
							enemyViewFlag = true;
							break;
						}
					}
				} else if(mScrollState == SCROLL_TOUCH) {
					// タッチ指スクロールの時
					int page = (-(int)(mScrollX + moveX) + (int)(DESIGN_SCREEN_WIDTH/2)) / (int)DESIGN_SCREEN_WIDTH+1;
					setAbsScroll(page);
				}
				break;

			case MotionEvent.ACTION_MOVE :
				if(enemyViewFlag) {
					// 敵モンスターデータ画面の時
					enemyView.touchMove(mTouchStart, point);
					return true;
				}
				if(mScrollState == SCROLL_NOT) {
					// スクロールしていない場合
					if(mTouchStart.y >= 200 && mTouchStart.y <= 1270 && absMoveX >= 40) {
						// 可能領域でスクロールが判断時閾値をクリアしている場合
						mScrollState = SCROLL_TOUCH;
					}
				} else if(mScrollState == SCROLL_TOUCH) {
					// スクロールしている場合
					int maxScrollX = -(mMaxPage-1)*(int)DESIGN_SCREEN_WIDTH -300;
					if(mScrollX + moveX > 300 || mScrollX + moveX < maxScrollX) {
						// ページ端にいる時は必要以上スクロールしない
					} else {
						mTouchScrollX = moveX;
					}
				}
				// The end button stays highlighted only while the finger is over it.
				if(endBtnImg.isTouchImg(mTouchStart, point)) {
					endBtnImg.filterFlag = true;
				} else {
					endBtnImg.filterFlag = false;
				}
				break;
		}
		}

		return true;
	}

	/**
	 * 図鑑以外のシーンの終了ボタンタッチ処理
	 * @param event
	 */
	private void onTouchEndBtn(MotionEvent event) {
		float touchX = event.getX() * mTouchRate.x;
		float touchY = event.getY() * mTouchRate.y;
		PointF point = new PointF(touchX, touchY);

		// This is the same object as mTouchStart, so after a DOWN it already holds the new point.
		PointF touchStart = mTouchStart;

		DataImg endBtnImg = this.mEndBtnImg;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				mTouchStart.set(touchX, touchY);
				if(endBtnImg.isTouchImg(touchStart, point)) {
					endBtnImg.filterFlag = true;
				}
				break;

			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_UP :
				endBtnImg.filterFlag = false;
				if(endBtnImg.isTouchImg(touchStart, point)) {
					activity.playSE(0);
					// 終了
					changeScene(SCENE_NOT);
					activity.exitGame();
				}
				break;

			case MotionEvent.ACTION_MOVE :
				if(endBtnImg.isTouchImg(touchStart, point)) {
					endBtnImg.filterFlag = true;
				} else {
					endBtnImg.filterFlag = false;
				}
				break;
		}

	}

	/**
	 * 絶対位置移動スクロールを設定
	 *
	 * @param page 移動先のページ
	 */
	private void setAbsScroll(int page) {
		// Out-of-range pages are clamped to the first or last page. The page sound plays only when
		// the target differs from the current page.
		if(page < 1) {
			page = 1;
		} else if(page > mMaxPage) {
			page = mMaxPage;
		}
		if(page != mPage) activity.playSE(1);

		// Folds the drag offset into mScrollX so the animation starts where the page is currently
		// drawn. For example, page 3 gives a target of -1600.
		mScrollX += mTouchScrollX;
		mTouchScrollX = 0;
		mTouchStart.set(0, 0);
		mScrollState = SCROLL_ABS;
		mChangeScrollX = (page-1)*-DESIGN_SCREEN_WIDTH;
		mNewPage = page;
	}

	/**
	 * ページ絶対スクロール処理
	 */
	private void upDateAbsScroll() {
		boolean endFlag = false;	// 移動完了フラグ
		// Steps 50 px per tick toward the target and snaps once it passes. For example, from -820
		// toward -800 one step reaches -770, which is then corrected to -800. mPage and the label
		// change only when the move ends.
		if(mScrollX > mChangeScrollX) {
			mScrollX -= SCROLL_SPD;
			if(mScrollX <= mChangeScrollX) endFlag = true;
		} else if(mScrollX < mChangeScrollX) {
			mScrollX += SCROLL_SPD;
			if(mScrollX >= mChangeScrollX) endFlag = true;
		} else {
			// すでに目的の位置にいる
			endFlag = true;
		}

		if(endFlag) {
			mScrollX = mChangeScrollX;	// スクロール位置を修正
			mPage = mNewPage;
			changePageText();
			mScrollState = SCROLL_NOT;
		}
	}

	/**
	 * ページテキスト変更処理
	 */
	private void changePageText() {
		// The text, such as "2 / 3", is centred at x 400, the middle of the design width. The
		// arrow flags hide the left arrow on page 1 and the right arrow on the last page.
		mPageLabel.setTextCenter(mPage+" / "+mMaxPage, 400, 1310);

		if(mPage > 1) {
			mLeftBtnFlag = true;
		} else {
			mLeftBtnFlag = false;
		}
		if(mPage < mMaxPage) {
			mRightBtnFlag = true;
		} else {
			mRightBtnFlag = false;
		}
	}

	/**
	 * ゲーム数の情報を変更する 各データと画像を変更する
	 *
	 * @param selectGame 選択されたゲーム
	 */
	private void changeGame(int selectGame) {
		// 変更SE
		activity.playSE(0);

		// ゲームデータ変更
		DataGame gameData = mGameDataList.get(selectGame);
		// Parameters must be set before the text, because the name label reads unknownFlag and
		// shadowFlag. The sound also plays on the initial changeGame(0).
		changeEnemyDataParams(gameData);
		changeEnemyDataText();

		mSelectGame = selectGame;
	}

	/**
	 * ゲーム別データをセット
	 *
	 * @param data
	 */
	private void changeEnemyDataParams(DataGame data) {
		int killTotal = 0;
		String fcid = activity.fcid;
		// A non-empty fcid other than "0" sets the flag for every enemy below.
		boolean fcidFlag = (fcid != null && !"0".equals(fcid) && !"".equals(fcid));

		// Enemy i takes the i-th non-empty "-"-separated entry of each string, and missing entries
		// fall back to 0 or an empty list. The trailing "-" written by setGameData adds no entry.
		for(int i=0; i<mEnemyDataList.size(); i++) {
			DataEnemy enemy = mEnemyDataList.get(i);

			// 戦闘回数
			List<String> battleList = getDataList(data.battleNumData.toString(), "-");
			int num = 0;
			if(i < battleList.size()) {
				num = Integer.parseInt(battleList.get(i));
			}
			enemy.battleNum = num;
			if(num > 0) {
				enemy.unknownFlag = false;
			} else {
				// 未発見フラグをON
				enemy.unknownFlag = true;
			}

			// 討伐回数
			List<String> killList = getDataList(data.killNumData.toString(), "-");
			num = 0;
			if(i < killList.size()) {
				num = Integer.parseInt(killList.get(i));
			}
			enemy.kill = num;
			// Counts enemies with at least one kill, not the kills themselves; for example, kill
			// counts 3-0-5 give 2.
			if(num > 0) {
				killTotal ++;
				enemy.shadowFlag = false;
			} else {
				// 未討伐フラグをON
				enemy.shadowFlag = true;
			}

			// 最大討伐難易度
			List<String> killDifList = getDataList(data.killDifficultyData.toString(), "-");
			num = 0;
			if(i < killDifList.size()) {
				num = Integer.parseInt(killDifList.get(i));
			}
			enemy.killDifficulty = num;

			// 最大実装済難易度
			List<String> maxDifList = getDataList(data.maxDifficultyData.toString(), "-");
			num = 0;
			if(i < maxDifList.size()) {
				num = Integer.parseInt(maxDifList.get(i));
			}
			enemy.maxDifficulty = num;

			// When both values are missing, 0 >= 0 sets the flag.
			if(enemy.killDifficulty >= enemy.maxDifficulty) {
				enemy.maxDifficultyKillFlag = true;
			} else {
				enemy.maxDifficultyKillFlag = false;
			}

			// ステータス
			List<String> statusList = getDataList(data.statusData.toString(), "-");
			int statusLimit = statusList.size();
			List<Integer> pStatusList = new ArrayList<Integer>();
			if(i < statusLimit ) {
				// Each enemy's status entry is split again on commas; for example, "10,20,30"
				// becomes [10, 20, 30].
				List<String> list = getDataList(statusList.get(i), ",");
				for(int k=0; k<list.size();k++) {
					pStatusList.add(Integer.parseInt(list.get(k)));
				}
			}
			enemy.statusList = pStatusList;

			// 攻撃パターン
			List<String> atkList = getDataList(data.atkPatternData.toString(), "-");
			int atkLimit = atkList.size();
			List<Integer> pAtkList = new ArrayList<Integer>();
			if(i < atkLimit) {
				List<String> list = getDataList(atkList.get(i), ",");
				for(int k=0; k<list.size();k++) {
					pAtkList.add(Integer.parseInt(list.get(k)));
				}
			}
			enemy.attackNumList = pAtkList;

			// ミッタリゲストフラグ
			List<String> mitaList = getDataList(data.mitaFlagData.toString(), "-");
			int mitaFlag = 0;
			if(i < mitaList.size()) {
				mitaFlag = Integer.parseInt(mitaList.get(i));
			}
			if(fcidFlag) {
				// FCID入力済みの場合ONに
				mitaFlag = 1;
			}
			enemy.mitaFlag = mitaFlag;
		}
		int maxImgLoad = mMaxEnemyImg;
		// Shows the number of killed enemies over the number of enemies, at y 245.
		mTotalKillLabel.setTextCenter(killTotal+" / "+ maxImgLoad, 400, 245);
	}

	/**
	 * ゲーム変更後の敵データテキスト変更処理
	 *
	 */
	private void changeEnemyDataText() {
		for(DataEnemy enemy : mEnemyDataList) {
			// 敵の名前ラベル変更
			if(enemy.shadowFlag || enemy.unknownFlag) {
				enemy.nameLabel.setTextCenter("unknown", 85, 180);
			} else {
				enemy.nameLabel.setTextCenter(enemy.name, 85, 180);
			}

			// 討伐回数ラベル
			int kill = enemy.kill;
			enemy.killLabel.setTextCenter("討伐数: "+kill, 85, 208);

			// 最大討伐難易度ラベル
			int killDif = enemy.killDifficulty;
			enemy.killDifficultyLabel.setTextCenter("討伐難易度: "+killDif, 85, 236);
		}
	}

	/**
	 * 敵画像URLセット
	 */
	private void setEnemyImgUrl() {
		int lotNum = mEnemyDataList.size();
		for(int i=0; i<lotNum; i++) {
			DataEnemy enemy = mEnemyDataList.get(i);
			// setEnemyImg matches incoming images to enemies when their URL contains this relative
			// path.
			enemy.enemyImgUrl = "boss/"+enemy.enemyNum+".png";
		}
	}

	/**
	 * ページ配置初期化
	 */
	private void initPage() {
		// ページ数算出
		int lotNum = mEnemyDataList.size();
		// Rounded up, with at least one page. For example, 13 enemies give 2 pages and 12 give 1.
		mMaxPage = Math.max(1, (lotNum + 11) / 12);
		mPage = 1;
		changePageText();

		// Creates one background per page, offset by 800 px per page so it scrolls with scrollX.
		List<DataImg> pPageBackImgList = new ArrayList<DataImg>();
		Bitmap backImg = mBackImg;
		// 画像サイズをセット
		for(int i=0; i<mMaxPage; i++) {
			DataImg back = new DataImg(backImg);
			float left = DESIGN_SCREEN_WIDTH*i;
			back.setPos(left, 200);
			back.setSize(800, 1070);
			pPageBackImgList.add(back);
		}
		mPageBackImgList = pPageBackImgList;

		// 敵ボタン配置
		lotNum = mEnemyDataList.size();
		for(int i=0; i<lotNum; i++) {
			DataEnemy enemy = mEnemyDataList.get(i);
			// Each page is a 4-column by 3-row grid. For example, i = 13 lands on page 2 in column
			// 1, row 0, at left 30+190+800 = 1020 and top 270.
			int hozNum = (i % 12) % 4;
			int vtNum = (i % 12) / 4;
			float cellLeft = 30 + (hozNum * 190);
			float cellTop = 270 + (vtNum * 290);
			cellLeft += (i/12) * DESIGN_SCREEN_WIDTH;

			enemy.basePos = new PointF(cellLeft, cellTop);
		}

		// 背景短形
		Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rectPaint.setColor(Color.rgb(255, 255, 255));
		rectPaint.setAlpha(100);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setTextSize(16);
		Typeface tf = Typeface.DEFAULT_BOLD;
		paint.setTypeface(tf);

		Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke.setColor(Color.rgb(80, 40, 0));
		paintStroke.setAlpha(240);
		paintStroke.setTextSize(16);
		tf = Typeface.DEFAULT_BOLD;
		paintStroke.setTypeface(tf);
		paintStroke.setStrokeWidth(3);
		paintStroke.setStyle(Style.STROKE);

		Paint paintStroke2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke2.setColor(Color.rgb(255, 69, 0));		// オレンジ色
		paintStroke2.setTextSize(16);
		tf = Typeface.DEFAULT_BOLD;
		paintStroke2.setTypeface(tf);
		paintStroke2.setStrokeWidth(3);
		paintStroke2.setStyle(Style.STROKE);

		Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint3.setColor(Color.rgb(255, 255, 255));
		paint3.setTextSize(130);
		paint3.setTypeface(tf);

		Paint paintStroke3 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke3.setColor(Color.rgb(80, 40, 0));
		paintStroke3.setAlpha(240);
		paintStroke3.setTextSize(130);
		paintStroke3.setTypeface(tf);
		paintStroke3.setStrokeWidth(6);
		paintStroke3.setStyle(Style.STROKE);

		// 色のないフィルター
		LightingColorFilter shadowFillder = new LightingColorFilter(0, 0);
		Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setColorFilter(shadowFillder);

		// 新規モンスターのラベル文字
		Paint newBossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		newBossPaint.setColor(Color.rgb(255, 255, 0));		// 黄色
		newBossPaint.setTextSize(40);
		tf = Typeface.DEFAULT_BOLD;
		newBossPaint.setTypeface(tf);
		// Kept in fields so doDraw can pulse the alpha. doDraw only reaches that code in
		// SCENE_BOOK, after this method has set the fields.
		mNewBossPaint = newBossPaint;

		Paint newBossPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		newBossPaintStroke.setColor(Color.rgb(255, 69, 0));		// オレンジ色
		newBossPaintStroke.setAlpha(240);
		newBossPaintStroke.setTextSize(40);
		newBossPaintStroke.setTypeface(tf);
		newBossPaintStroke.setStrokeWidth(6);
		newBossPaintStroke.setStyle(Style.STROKE);
		mNewBossPaintStroke = newBossPaintStroke;

		for(int i=0; i<mEnemyDataList.size(); i++) {
			DataEnemy enemy = mEnemyDataList.get(i);
			enemy.paintRect = rectPaint;

			// 敵ナンバーラベル
			DataLabel numLabel = new DataLabel();
			numLabel.paint = paint;
			numLabel.paintStroke = paintStroke;
			String numStr = "No." +enemy.enemyNum;
			numLabel.setTextCenter(numStr, 85, 16);
			enemy.enemyNumLabel = numLabel;

			// 敵の名前ラベル
			DataLabel nameLabel = new DataLabel();
			nameLabel.paint = paint;
			nameLabel.paintStroke = paintStroke;
			enemy.nameLabel = nameLabel;

			// 敵の討伐数ラベル
			DataLabel killLabel = new DataLabel();
			killLabel.paint = paint;
			killLabel.paintStroke = paintStroke;
			enemy.killLabel = killLabel;

			// 敵の討伐難易度ラベル
			DataLabel killDifLabel = new DataLabel();
			killDifLabel.paint = paint;
			killDifLabel.paintStroke = paintStroke;
			enemy.killDifficultyLabel = killDifLabel;

			enemy.paint2 = paint;
			enemy.paintStroke2 = paintStroke2;

			enemy.paintShadow = shadowPaint;

			// 未発見敵の「？」ラベル
			DataLabel unknownLabel = new DataLabel();
			unknownLabel.paint = paint3;
			unknownLabel.paintStroke = paintStroke3;
			unknownLabel.setTextCenter("?", 85, 95);
			enemy.unknownLabel = unknownLabel;

			// 新規モンスターの「NEW!」ラベル
			DataLabel newBossLabel = new DataLabel();
			newBossLabel.paint = newBossPaint;
			newBossLabel.paintStroke = newBossPaintStroke;
			newBossLabel.setTextCenter("NEW!", 85, 120);
			enemy.newBossLabel = newBossLabel;
		}
	}

	/**
	 * 指定文字で区切られた文字列をリストにして返す（空要素は除く）
	 *
	 * @param data 分けるデータ
	 * @param split 区切り文字
	 * @return
	 */
	private List<String> getDataList(String data, String split) {
		List<String> dataList = new ArrayList<String>();
		// split takes a regex, but "-" and "," are literal there. Empty tokens are dropped, so
		// "1--2-" gives [1, 2].
		String[] array = data.split(split);
		for(int i=0; i<array.length; i++) {
			String str = array[i];
			if(!"".equals(str)) dataList.add(str);
		}
		return dataList;
	}

	/**
	 * サーバーから取得した敵の情報を解析して設定
	 *
	 * @param jsonStr
	 */
	public void setBookInfo(String jsonStr) {
		// Responses that arrive after loading has finished are ignored, so repeated polls cannot
		// rebuild the book.
		if(mScene != SCENE_GET_BOOK_INFO) {
			return;
		}
		try {
			// 連結された2つのjsonに分割する
			String[] dataList = jsonStr.split("\\]\\}");
			String data1 = dataList[0] +"]}";
			String data2 = dataList[1] +"]}";
			Util.log("DATA1 ="+data1);
			Util.log("DATA2 ="+data2);

			JSONObject jsonCom = new JSONObject(data1);
			JSONObject jsonCom2 = new JSONObject(data2);

			JSONArray jsonArray;
			// Only the first object supplies the enemy list; if it lacks "kyoutsu", the previous
			// list is kept.
			if(!jsonCom.isNull("kyoutsu")) {
				// 敵状態画面に必要な共通情報
				List<DataEnemy> pList = new ArrayList<DataEnemy>();
				String kyoutsuJson = jsonCom.getString("kyoutsu");
				jsonArray = new JSONArray(kyoutsuJson);
				for(int i=0; i<jsonArray.length(); i++) {
					DataEnemy enemy = new DataEnemy();
					if(!jsonArray.getJSONObject(i).isNull("num")) enemy.enemyNum = jsonArray.getJSONObject(i).getInt("num");
					if(!jsonArray.getJSONObject(i).isNull("name")) enemy.name = jsonArray.getJSONObject(i).getString("name");
					if(!jsonArray.getJSONObject(i).isNull("detail")) enemy.detail = jsonArray.getJSONObject(i).getString("detail");
					pList.add(enemy);
				}
				mEnemyDataList = pList;
			}

			// ゲーム別情報
			setGameData(jsonCom);
			setGameData(jsonCom2);

			// Bookシーンに移行
			changeScene(SCENE_BOOK);

		} catch (Exception e) {
			Log.d("テスト", "json Exception ="+e);
		}
	}

	private void setGameData(JSONObject json) throws Exception{
		JSONArray jsonArray;

		// Maps the JSON keys to select-button indexes: "7"→0, "6"→1, "5"→2, "8"→3, "10"→4.
		if(!json.isNull("5")) {
			String kazeJson = json.getString("5");
			jsonArray = new JSONArray(kazeJson);
			setGameData(2, jsonArray);
		}

		if(!json.isNull("6")) {
			String moeJson = json.getString("6");
			jsonArray = new JSONArray(moeJson);
			setGameData(1, jsonArray);
		}

		if(!json.isNull("7")) {
			String koriJson = json.getString("7");
			jsonArray = new JSONArray(koriJson);
			setGameData(0, jsonArray);
		}

		if(!json.isNull("8")) {
			String roJson = json.getString("8");
			jsonArray = new JSONArray(roJson);
			setGameData(3, jsonArray);
		}

		if(!json.isNull("10")) {
			String shodojson = json.getString("10");
			jsonArray = new JSONArray(shodojson);
			setGameData(4, jsonArray);
		}
	}

	private void setGameData(int idx, JSONArray jsonArray) {
		DataGame data = mGameDataList.get(idx);

		// Each array element stands for one enemy in list order, and each field present is
		// appended with a "-" terminator for changeEnemyDataParams.
		for(int i=0; i<jsonArray.length(); i++) {
			// The try is per element, so a bad element is logged and the rest still load. Fields
			// appended before the failure remain.
			try {
				// 戦闘回数
				if(!jsonArray.getJSONObject(i).isNull("sentou_num")) {
					String sentouNum = jsonArray.getJSONObject(i).getString("sentou_num");
					data.battleNumData.append(sentouNum);
					data.battleNumData.append("-");
				}
				// 討伐数
				if(!jsonArray.getJSONObject(i).isNull("toubatsu_num")) {
					String num = jsonArray.getJSONObject(i).getString("toubatsu_num");
					data.killNumData.append(num);
					data.killNumData.append("-");
				}
				// 最大討伐難易度
				if(!jsonArray.getJSONObject(i).isNull("max_toubatsu_nanido")) {
					String num = jsonArray.getJSONObject(i).getString("max_toubatsu_nanido");
					data.killDifficultyData.append(num);
					data.killDifficultyData.append("-");
				}
				// ステータス
				if(!jsonArray.getJSONObject(i).isNull("status")) {
					String status = jsonArray.getJSONObject(i).getString("status");
					data.statusData.append(status);
					data.statusData.append("-");
				}
				// 攻撃パターン
				if(!jsonArray.getJSONObject(i).isNull("patern")) {
					String patern = jsonArray.getJSONObject(i).getString("patern");
					data.atkPatternData.append(patern);
					data.atkPatternData.append("-");
				}
				// 最大実装難易度
				if(!jsonArray.getJSONObject(i).isNull("max_nanido")) {
					String max = jsonArray.getJSONObject(i).getString("max_nanido");
					data.maxDifficultyData.append(max);
					data.maxDifficultyData.append("-");
				}
				// 攻撃名
				if(!jsonArray.getJSONObject(i).isNull("attack_num")) {
					// Names are stored by attack number, and only when they are non-empty.
					int atkNum = jsonArray.getJSONObject(i).getInt("attack_num");
					if(!jsonArray.getJSONObject(i).isNull("attack_name")) {
						String atkName = jsonArray.getJSONObject(i).getString("attack_name");
						if(atkName != null && !"".equals(atkName)) {
							data.atkName.put(atkNum, atkName);
						}
					}
				}

				// ミッタリゲストフラグ
				if(!jsonArray.getJSONObject(i).isNull("mita")) {
					String str = jsonArray.getJSONObject(i).getString("mita");
					data.mitaFlagData.append(str);
					data.mitaFlagData.append("-");
				}

			} catch (Exception e) {
				Log.d("テスト", "ゲーム情報セットidx"+idx +" Excepiton"+e);
			}
		}
	}

	/**
	 * 敵画像をセットする
	 *
	 * @param url
	 * @param image
	 */
	public void setEnemyImg(String url, Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// The sheet is split into 3 columns and 4 rows; for example, a 390x520 image gives 130x130
		// cells.
		int cellWidth = width / 3;
		int cellHeight = height / 4;

		for(DataEnemy enemy : mEnemyDataList) {
			if(url.contains(enemy.enemyImgUrl)) {
				List<Bitmap> pList = enemy.enemyImgList;
				if(pList == null) {
					pList = new ArrayList<Bitmap>();
				} else {
					// An enemy that already has frames skips repeated responses for the same URL.
					continue;
				}
				// 3x4の12コマに画像を切り出す
				for(int i=0; i<12; i++) {
					// Cells are taken row by row: frame i is at column i%3 and row i/3.
					int left = i%3 * cellWidth;
					int top = i/3 * cellHeight;
					Bitmap createImg = Bitmap.createBitmap(image, left, top, cellWidth, cellHeight);
					pList.add(createImg);
				}
				enemy.src = new Rect(0,0,cellWidth,cellHeight);
				enemy.dst = new RectF(0,0,130,130);
				enemy.enemyImgList = pList;

				image.recycle();

				if(mLoadEnemyImg < mMaxEnemyImg) {
					mLoadEnemyImg++;
				}
			}
		}
		// The sheet is recycled even when no enemy matched the URL.
		image.recycle();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Scales each axis separately, so the design space stretches to fill the view. For
		// example, a 1080x1920 view gives 1.35 by about 1.42, and the touch rates are the
		// inverses.
		mScaleX = getWidth() / DESIGN_SCREEN_WIDTH;
		mScaleY = getHeight() / DESIGN_SCREEN_HEIGHT;
		mTouchRate.x = DESIGN_SCREEN_WIDTH / getWidth();
		mTouchRate.y = DESIGN_SCREEN_HEIGHT / getHeight();
		// A new executor starts on every surface creation, with the first tick running
		// immediately.
		mExecutor = Executors.newSingleThreadScheduledExecutor();
		mExecutor.scheduleAtFixedRate(mMainLoop, 0,
				INTERVAL, TimeUnit.MICROSECONDS);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Waits until a frame in progress has finished before the surface goes away or bitmaps are
		// released.
		mExecutor.shutdownNow();
		try {
			mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}
		if(releaseFlag) release();
	}

	/**
	 * ゲームデータの初期化
	 */
	private void initData() {
		MainActivity context = activity;
		Resources res = context.getResources();

		// ゲーム別敵情報のインスタンス生成
		List<DataGame> pGameDataList = new ArrayList<DataGame>();

		// Creates the five per-game holders with empty builders, which setGameData appends to.
		for(int i=0; i<MAX_GAME; i++) {
			DataGame data = new DataGame();
			data.idx = i;
			data.battleNumData = new StringBuilder();
			data.killNumData = new StringBuilder();
			data.killDifficultyData = new StringBuilder();
			data.maxDifficultyData = new StringBuilder();
			data.statusData = new StringBuilder();
			data.atkPatternData = new StringBuilder();
			data.atkName = new SparseArray<String>();
			data.mitaFlagData = new StringBuilder();
			pGameDataList.add(data);
		}
		mGameDataList = pGameDataList;

		// 背景画像設定
		mBackImg = BitmapFactory.decodeResource(res, context.getId("item_deck_back", "drawable"));

		// 敵データ画面の背景画像のセット
		DataImg backImg = new DataImg(mBackImg);
		backImg.setPos(100, 180);
		backImg.setSize(600, 980);
		enemyView.backImg = backImg;

		// ゲーム選択ボタン用画像設定
		List<DataImg> pSelectBtnImgList = new ArrayList<DataImg>();
		List<DataImg> pSelectBtnDarkImgList = new ArrayList<DataImg>();

		for(int i=0; i<MAX_GAME; i++) {
			StringBuilder str = new StringBuilder();
			// "_0" names the bright button and "_1" the dark one.
			str.append("game_button").append(i+1).append("_1");
			int id = res.getIdentifier("game_button"+(i+1)+"_0", "drawable", activity.getPackageName());
			Bitmap img = BitmapFactory.decodeResource(res, id);
			DataImg difBtn = new DataImg(img);
			// 暗い画像をセット
			img = BitmapFactory.decodeResource(res, res.getIdentifier(str.toString(), "drawable", activity.getPackageName()));
			DataImg darkBtn = new DataImg(img);

			// 画像サイズをセット
			int hz = i %4;		// 横方向の位置
			int vt = i /4;		// 縦方向の位置
			float x = -5+ (hz *190);
			float y = 95+ (vt*-85);
			difBtn.setPos(x, y);
			difBtn.setSize(240, 120);
			darkBtn.setPos(x, y);
			darkBtn.setSize(240, 120);
			pSelectBtnImgList.add(difBtn);
			pSelectBtnDarkImgList.add(darkBtn);
		}
		mSelectBtnImgList = pSelectBtnImgList;
		mSelectBtnDarkImgList = pSelectBtnDarkImgList;

		// 次・前ページ送りボタンの画像読み込み
		Bitmap img = BitmapFactory.decodeResource(res, context.getId("page_left_button", "drawable"));
		DataImg leftBtn = new DataImg(img);
		leftBtn.setPos(280, 1277);
		leftBtn.setSize(66, 66);
		mLeftImg = leftBtn;

		img = BitmapFactory.decodeResource(res, context.getId("page_right_button", "drawable"));
		DataImg rightBtn = new DataImg(img);
		rightBtn.setPos(464, 1277);
		rightBtn.setSize(66, 66);
		mRightImg = rightBtn;

		Paint baseFontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		baseFontPaint.setColor(Color.rgb(255, 255, 255));
		baseFontPaint.setTextSize(30);
		Typeface typeface = Typeface.DEFAULT_BOLD;
		baseFontPaint.setTypeface(typeface);

		Paint baseFontPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		baseFontPaintStroke.setColor(Color.rgb(60, 30, 0));
		baseFontPaintStroke.setAlpha(240);
		baseFontPaintStroke.setTextSize(30);
		typeface = Typeface.DEFAULT_BOLD;
		baseFontPaintStroke.setTypeface(typeface);
		baseFontPaintStroke.setStrokeWidth(3);
		baseFontPaintStroke.setStyle(Style.STROKE);

		DataLabel pageLabel = new DataLabel();
		pageLabel.paint = baseFontPaint;
		pageLabel.paintStroke = baseFontPaintStroke;
		mPageLabel = pageLabel;

		// The total-kill label reuses the page label's paints.
		pageLabel = new DataLabel();
		pageLabel.paint = baseFontPaint;
		pageLabel.paintStroke = baseFontPaintStroke;
		mTotalKillLabel = pageLabel;

		int blackId = activity.getId("black_button", "drawable");
		Bitmap backImgBlack = BitmapFactory.decodeResource(res, blackId);
		int btnId = activity.getId("end_button", "drawable");
		img = BitmapFactory.decodeResource(res, btnId);

		// The end button holds a second bitmap, and the touch handlers switch to it by toggling
		// filterFlag.
		DataImg endBtn = new DataImg(img, backImgBlack);
		endBtn.setPos(320, 1140);
		endBtn.setSize(160, 75);
		mEndBtnImg = endBtn;

		mBlackScreenRect = new RectF(0, 0, DESIGN_SCREEN_WIDTH, DESIGN_SCREEN_HEIGHT);
		Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackPaint.setColor(Color.BLACK);
		// With alpha 155, the full-screen rect dims the book behind the enemy overlay.
		blackPaint.setAlpha(155);
		mBlackScreenPaint = blackPaint;

		baseFontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		baseFontPaint.setColor(Color.rgb(255, 255, 255));
		baseFontPaint.setTextSize(48);
		typeface = Typeface.DEFAULT_BOLD;
		baseFontPaint.setTypeface(typeface);
		mPaintLoadingImg = baseFontPaint;
	}

	private void release() {
		// 敵情報の解放
		if(mEnemyDataList != null) {
			for(DataEnemy enemyData : mEnemyDataList) {
				List<Bitmap> pList = enemyData.enemyImgList;
				if(pList != null) {
					for(Bitmap img: pList) {
						img.recycle();
					}
					enemyData.enemyImgList = null;
				}
			}
			mEnemyDataList = null;
		}

		if(mBackImg != null) {
			mBackImg.recycle();
			mBackImg = null;
		}

		// ゲーム選択ボタンの解放
		if(mSelectBtnImgList != null) {
			for(DataImg img : mSelectBtnImgList) {
				imgRelease(img);
			}
			mSelectBtnImgList = null;
		}
		if(mSelectBtnDarkImgList != null) {
			for(DataImg img : mSelectBtnDarkImgList) {
				imgRelease(img);
			}
			mSelectBtnDarkImgList = null;
		}

		imgRelease(mEndBtnImg);
		mEndBtnImg = null;
		imgRelease(mLeftImg);
		mLeftImg = null;
		imgRelease(mRightImg);
		mRightImg = null;

		if(enemyView != null) {
			enemyView.release();
			enemyView = null;
		}
	}

	private void imgRelease(DataImg img) {
		// Skips null entries.
		if(img != null) img.release();
	}
}
