/*
 * Runs a fixed-rate update-and-draw loop on a SurfaceView and feeds it from touch input and JSON
 * responses. While the surface exists, a single-thread scheduled executor calls doUpdate then
 * doDraw every tick. setInfo parses each response into the inherited state, and the connect scene
 * ends only after one parse succeeds and both legion images are loaded. The scene goes from
 * connect to main to end, and SCENE_NOT halts updating. mLock serializes the update tick with the
 * scene and army-history changes made from touch handling.
 */
package jp.peldavio.waitingroom;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class MainView extends MainViewSystem implements SurfaceHolder.Callback {
	private static final long FPS = 30;
	/**
	 * Microseconds per frame: 1,000,000 / 30 = 33,333 by integer division, about 33.3 ms, matching
	 * the MICROSECONDS unit passed to scheduleAtFixedRate.
	 */
	private static final long INTERVAL = 1000 * 1000 / FPS;

	/**
	 * Set only at the end of a setInfo call that threw nothing and was not stopped or disabled;
	 * doUpdate needs it before leaving the connect scene.
	 */
	private boolean JsonDataOk;
	/**
	 * Keeps initEditText to a single call even though surfaceCreated runs again whenever the
	 * surface is recreated.
	 */
	boolean firstBootCreateView;
	boolean isDisableGame;
	/**
	 * When true, setInfo drops every response except the end-scene empty-string exit check, which
	 * comes before it.
	 */
	boolean isReceiveStop;
	/**
	 * surfaceDestroyed frees resources only when this is set.
	 */
	boolean isRelease;
	private ScheduledExecutorService mExecutor;
	private float mScaleX;
	private float mScaleY;
	private PointF mTouchFirst = new PointF();
	/**
	 * Guards scene changes and isArmyHistory/connect-mode changes from touch handling against the
	 * update tick running on the executor thread.
	 */
	private final Object mLock = new Object();
	//メインループ(更新と描画)
	private Runnable mMainLoop = new Runnable() {
		@Override
		public void run() {
			// Runs on the executor thread; the update always finishes before the frame is drawn.
			doUpdate();
			doDraw();
		}
	};
	private SurfaceHolder mSurfaceHolder;

	MainView(MainActivity activity) {
		super(activity);
		this.activity = activity;

        mSurfaceHolder = getHolder();
        // Only registers callbacks; the loop starts in surfaceCreated, not here.
        mSurfaceHolder.addCallback(this);

        setClickable(true);
        initData();

        // The connect scene creates http and sound, so both exist before any tick or touch can use
        // them.
        changeScene(SCENE_CONNECT);

	}

	void changeScene(int changeScene) {
        Log.d("テスト", "シーン変更開始" + changeScene);

        // Connect builds the HTTP and sound helpers and sets connect mode 1, main starts BGM at
        // half volume, and end sets connect mode 0. Any other value, such as SCENE_NOT, only
        // updates scene.
        switch (changeScene) {
		case SCENE_CONNECT:
			http = new LibHTTP(this);
			sound = new LibSound(this);
			http.setConnect(1);
			break;
		case SCENE_MAIN:
			sound.setVolumeBGM(0.5f, 0.5f);
			sound.startBgm();
			break;
		case SCENE_END:
			http.setConnect(0);
			break;
		}

        scene = changeScene;

        Log.d("テスト", "シーン変更完了" + changeScene);
	}

	private void doUpdate() {
		synchronized (mLock) {
			// SCENE_NOT stops all updating, including http polling; doDraw still clears the screen
			// to black each tick.
			if (scene == SCENE_NOT) {
				return;
			}

            //通信結果の受信、受信内容のセット
            http.upDate();

			switch (scene) {
			case SCENE_CONNECT:
                // Until a response has parsed and both legion images are present, each tick just
                // keeps polling http.
                if (!JsonDataOk) {
                	break;
                }
                if ((myLegionImg == null) || (enemyLegionImg == null)) {
                	break;
                }
                changeScene(2);
				break;
			case SCENE_MAIN:
				//リアルタイム更新
                upDateRealTime();
				break;
			case SCENE_END:
				// Post-increment compares the old value, so with the counter at 0 the exit first
				// fires on the 47th end-scene tick, about 1.5 s at 33 ms per tick.
				if (endConnectCount++ > 45) {
					activity.exitGame();
				}

				//リアルタイム更新
                upDateRealTime();
                break;
			}
		}
    }



	private void doDraw() {
		Canvas canvas = null;

		try {
			canvas = mSurfaceHolder.lockCanvas();
			// Scaling lets all drawing use design-screen coordinates; onTouchEvent divides by the
			// same factors to map touches back.
			canvas.scale(mScaleX, mScaleY);
			canvas.drawRGB(0, 0, 0);

			switch (scene) {
			case SCENE_CONNECT:
                //ロード画面描画
                super.drawLoadingLabel(canvas);
				break;
			case SCENE_END:
			// End falls through to the main drawing so the screen stays visible during the exit
			// countdown.
			case SCENE_MAIN:
				backImg.draw(canvas);

                //ウィンドウ描画
                super.drawWindow(canvas);

                //終了時間、現在時間のテキスト描画
                super.drawEndTime(canvas);

                //軍情報描画
                super.drawLegionInfo(canvas);

                //ボタン描画
                super.drawButton(canvas);

                //名簿・戦歴描画
                if (isArmyHistory != 0) {
                	// Drawn last so the history overlay covers the other widgets.
                	super.drawArmyHistory(canvas);
                }
				break;
			}
        } finally {

            // Unlocking in finally posts the canvas even if a draw call throws, but only when a
            // canvas was actually obtained.
            if (canvas != null) {
            	mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches before the main scene are consumed without effect.
        if (scene < SCENE_MAIN && scene != SCENE_END) {
        	return true;
        }

        // Converts screen pixels to design coordinates, the inverse of the canvas scale.
        float x = event.getX() / mScaleX;
        float y = event.getY() / mScaleY;

        PointF point = new PointF(x, y);
        // This local refers to the same PointF as the field, so the set() on ACTION_DOWN updates
        // the value that later moves and releases compare against.
        PointF mTouchFirst = this.mTouchFirst;

        switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
        	this.mTouchFirst.set(x, y);

        	// While the history overlay is open, only the two history windows get touches and the
        	// buttons below are ignored.
        	if (isArmyHistory != 0) {
        		myArmyHistoryWindow.touchFirst(mTouchFirst);
        		enemyArmyHistoryWindow.touchFirst(mTouchFirst);
            } else {
				logInfoWindow.touchFirst(mTouchFirst);
				memberInfoWindow.touchFirst(mTouchFirst);
				chatWindow.touchFirst(mTouchFirst);
			}

			return true;
		case MotionEvent.ACTION_MOVE:
			if (isArmyHistory != 0) {
        		myArmyHistoryWindow.touchMove(mTouchFirst, point);
        		enemyArmyHistoryWindow.touchMove(mTouchFirst, point);
			} else {
				logInfoWindow.touchMove(mTouchFirst, point);
				memberInfoWindow.touchMove(mTouchFirst, point);
				chatWindow.touchMove(mTouchFirst, point);

				//被りボタンフィルタ
	        	endBtn.isFilter = endBtn.isTouch(mTouchFirst, point);
				// During a move, each button's filter flag follows whether the current gesture
				// still counts as touching it; the help button uses isTouch2.
				battleBtn.isFilter = battleBtn.isTouch(mTouchFirst, point);
				memberBtn.isFilter = memberBtn.isTouch(mTouchFirst, point);
				battleLogBtn.isFilter = battleLogBtn.isTouch(mTouchFirst, point);
				itemDeckBtn.isFilter = itemDeckBtn.isTouch(mTouchFirst, point);
				helpBtn.isFilter = helpBtn.isTouch2(mTouchFirst, point);
			}
        	return true;
		// Cancel is handled the same as a release, and both close text input first.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			//テキスト入力を終了する
			activity.closeEditText();

        	if (isArmyHistory != 0) {
        		myArmyHistoryWindow.touchUp(mTouchFirst, point);
        		enemyArmyHistoryWindow.touchUp(mTouchFirst, point);

        		//タッチが上がったとき、タッチの始まりと終わりが名簿外の時
        		RectF drawRect = armyHistoryBack.getDrawRect();
        		// Closes the overlay only if the gesture both started and ended outside it, so a
        		// drag that starts inside keeps it open.
        		if (!drawRect.contains(mTouchFirst.x, mTouchFirst.y)
        				&& !drawRect.contains(point.x, point.y)) {
                	sound.playSE(LibSound.FLK);
                	isArmyHistory = 0;
        		}

        		//×ボタンが押されたとき
        		final RectF r = armyHistoryCloseBtnRect;
        		// The close button needs both the down point and the up point inside its
        		// rectangle.
        		if (r.contains(mTouchFirst.x, mTouchFirst.y) && r.contains(point.x, point.y)) {
        			sound.playSE(LibSound.FLK);
                	isArmyHistory = 0;
        		}
            } else {
				logInfoWindow.touchUp(mTouchFirst, point);
				memberInfoWindow.touchUp(mTouchFirst, point);
				chatWindow.touchUp(mTouchFirst, point);

				//フィルタ解除
				endBtn.isFilter = false;
				// Buttons are tested in a fixed order and the first hit returns.
				if (endBtn.isTouch(mTouchFirst, point)) {
					sound.playSE(LibSound.BTN);
					// Under the lock because the update tick also reads scene and can change it.
					synchronized (mLock) {
						changeScene(SCENE_END);
					}
					return true;
				}

				battleBtn.isFilter = false;
				if (battleBtn.isTouch(mTouchFirst, point)) {
					sound.playSE(LibSound.BTN);
					activity.showDialogMatchingStart();
					return true;
				}

				memberBtn.isFilter = false;
				if (memberBtn.isTouch(mTouchFirst, point)) {
					sound.playSE(LibSound.BTN);
					myArmyHistoryWindow.resetMsg();
					enemyArmyHistoryWindow.resetMsg();
					// Member lists open with isNotScroll true; the battle log below opens with it
					// false.
					myArmyHistoryWindow.isNotScroll = true;
					enemyArmyHistoryWindow.isNotScroll = true;
					armyHistoryTitleLabel.setTextCenter("団員一覧", 400.0f, 225.0f);
					synchronized (mLock) {
						// In setInfo, mode 2 selects the member-list keys and mode 1 the
						// battle-history keys, so the mode and the connect mode change together
						// under the lock.
						isArmyHistory = 2;
						http.setConnect(3);
					}
					return true;
				}

				battleLogBtn.isFilter = false;
				if (battleLogBtn.isTouch(mTouchFirst, point)) {
					sound.playSE(LibSound.BTN);
					myArmyHistoryWindow.resetMsg();
					enemyArmyHistoryWindow.resetMsg();
					myArmyHistoryWindow.isNotScroll = false;
					enemyArmyHistoryWindow.isNotScroll = false;
					armyHistoryTitleLabel.setTextCenter("戦歴一覧", 400.0f, 225.0f);
					synchronized (mLock) {
						isArmyHistory = 1;
						http.setConnect(2);
					}
					return true;
				}

				itemDeckBtn.isFilter = false;
				if (itemDeckBtn.isTouch(mTouchFirst, point)) {
					sound.playSE(LibSound.BTN);
					activity.showItemDeck();
					return true;
				}

				helpBtn.isFilter = false;
				if (helpBtn.isTouch2(mTouchFirst, point)) {
					// Unlike the other buttons, help plays no sound effect.
					activity.openHelp();
					return true;
				}
			}
        	return true;
		}

        return true;
    }

    /**
     * Every key is optional and checked with isNull first. Any exception, including malformed
     * JSON, is logged and swallowed, which leaves JsonDataOk unchanged for that call.
     */
    void setInfo(String data) {
    	try {
    		//データが空の場合の処理
    		if (scene == SCENE_END) {
	    		// An empty response in the end scene exits at once; this check runs before
	    		// isReceiveStop, so it applies even after receiving stops.
	    		if ("".equals(data)) {
	    			activity.exitGame();
	    			return;
				}
    		}

    		if (isReceiveStop) {
    			return;
    		}

    		JSONObject json = new JSONObject(data);

    		//ゲームが無効になっているか確認
    		if (!json.isNull("disable_game")) {
    			final int disable = json.getInt("disable_game");
    			if(disable == 1) {
    				// The flag is never cleared here, so every later call also switches to
    				// SCENE_NOT, even if disable_game is no longer 1.
    				isDisableGame = true;

    				//サーバ側からメッセージがあった場合
    				String discableMsg = null;
    				if(!json.isNull("msg")) {
    					discableMsg = json.getString("msg");
    				}

    				activity.disableEndDialog(discableMsg);
    			}
    		}

    		if (isDisableGame) { //無効ゲームの時は何もせず帰る
    			// The disabled check comes before any data is applied, so nothing from this
    			// response reaches the UI.
    			changeScene(SCENE_NOT);
    			return;
    		}

    		//自分の名前受信
    		if (myName == null) {
    			if (!json.isNull("my_name")) {
    				String name = json.getString("my_name");
    				//受信したmyNameは13文字までに制限
    				if (name.length() > 13) {
    					// Keeps the first 13 UTF-16 units; for example, a 15-character name loses
    					// its last two. The join message is logged only once because myName is
    					// then non-null.
    					name = name.substring(0, 13);
					}
    				myName = name;
    				String []msgArray = new String[] {name, "が入室しました " + getTime()};
    				logInfoWindow.setLogMsg(msgArray, 1);
    			}
    		}

    		//自軍名受信
    		if (myLegionName.text == null) {
    			if (!json.isNull("gun_name")) setLegionName(0, json.getString("gun_name"));
    		}

    		//相手軍名受信
    		if (enemyLegionName.text == null) {
    			if (!json.isNull("e_gun_name")) setLegionName(1, json.getString("e_gun_name"));
    		}

    		//自軍画像受信
    		if (myLegionImg == null) {
    			if (!json.isNull("gun_img")) {
    				String imgFlag = json.getString("gun_img");
    				// Requested on every response until the image field becomes non-null, which
    				// happens outside this method.
    				http.getMyLegionImg(imgFlag);
    			}
    		}

    		//相手軍画像受信
    		if (enemyLegionImg == null) {
    			if (!json.isNull("e_gun_img")) {
    				String imgFlag = json.getString("e_gun_img");
    				http.getEnemyLegionImg(imgFlag);
    			}
    		}

    		//自軍の戦績受信
    		if (!json.isNull("gun_win_point")) {
    			final String gunWinPoint = json.getString("gun_win_point");
                setLegionPoint(0, gunWinPoint);
    		}

    		//相手軍の戦績受信
    		if (!json.isNull("e_gun_win_point")) {
    			final String e_gun_win_point = json.getString("e_gun_win_point");
                setLegionPoint(1, e_gun_win_point);
    		}

    		//軍戦績ゲージ更新
    		super.upDateLegionWinPointGauge();

    		//自軍戦功受信
    		if (!json.isNull("gun_online_point")) {
                super.setMyWinPoint(json.getString("gun_online_point"));
    		}

    		//オンライン人数受信
    		if (!json.isNull("gun_online_count")) {
    			final int gunOnlineCount = json.getInt("gun_online_count");
                super.upDataBattleBtn(gunOnlineCount);
    		}

    		//自軍の戦局受信
    		if (!json.isNull("count_sum")) {
    			final int countSum = json.getInt("count_sum");
                upDateBattleCount(0, countSum);
    		}

    		//相手軍の戦局受信
    		if (!json.isNull("e_count_sum")) {
    			int enemyCount = json.getInt("e_count_sum");
                upDateBattleCount(1, enemyCount);
    		}

    		//終了時間受信
    		if (!json.isNull("rest_time")) {
    			mEndBattleTimeSec = json.getLong("rest_time");
    			final String time = super.getTimeText(mEndBattleTimeSec);
                mEndBattleTimeLabel2.setTextCenter(time, 400.0f, 160.0f);
    		}

    		//現在時間受信
    		if (!json.isNull("time")) {

    			// Adds 32400 s (9 h) to the epoch seconds, then takes the remainder by 86400 to
    			// get seconds since midnight. For example, time 86400 gives (86400 + 32400) %
    			// 86400 = 32400, which is 09:00:00.
    			mNowTimeSec = (json.getLong("time") + 32400L) % (24 * 60 * 60);
    			final String time = super.getTimeText(mNowTimeSec);
                mNowTimeLabel2.setTextCenter(time, 400.0f, 520.0f);
    		}

    		//チャットログ受信
    		if (!json.isNull("chat_log")) {
    			final String chatMsgs = json.getString("chat_log");
    			// A value of "0" leaves the current chat log unchanged.
    			if (!"0".equals(chatMsgs)) {
                    upDateChatMsg(chatMsgs);
				}
    		}

    		//メンバー情報受信
    		if (!json.isNull("name_list")) {
    			final String names = json.getString("name_list");
    			if (!"0".equals(names)) {
                    super.upDateMember(names);
    			}
    		}

    		//勝敗結果受信
    		if (!json.isNull("result")) {
    			final int result = json.getInt("result");
    			// 0 means no result yet. Results 1, 2 and 3 map to labels and any other value
    			// gives empty text. The isHidden guard sets the label only once.
    			if (result != 0) {
    				battleBtn.isHidden = true;
					mVersusLabel.isHidden = true;
					if (resultLabel.isHidden) {
						String msg = "";
						switch (result) {
						case 1:
							msg = "勝利"; break;
						case 2:
							msg = "敗北"; break;
						case 3:
							msg = "引き分け"; break;
						}
        				resultLabel.setTextCenter(msg, 400.0f, 365.0f);
        				resultLabel.isHidden = false;
					}
    			}
    		}

    		//名簿・戦歴受信
    		if (isArmyHistory == 1) {
    			if (!json.isNull("battle_hist")) {
    				final String myHistory = json.getString("battle_hist");
    				if (!"0".equals(myHistory)) {
                        super.upDateHistory(0, myHistory);
        			}
    			}
    			if (!json.isNull("e_battle_hist")) {
    				final String enemyHistory = json.getString("e_battle_hist");
    				if (!"0".equals(enemyHistory)) {
                        super.upDateHistory(1, enemyHistory);
        			}
    			}
    		} else if (isArmyHistory == 2) {
    			if (!json.isNull("my_danin_list")) {
    				final String myMember = json.getString("my_danin_list");
    				if (!"0".equals(myMember)) {
                        super.upDateArmyMemberList(0, myMember);
        			}
    			}
    			if (!json.isNull("e_danin_list")) {
    				final String enemyMember = json.getString("e_danin_list");
    				if (!"0".equals(enemyMember)) {
                        super.upDateArmyMemberList(1, enemyMember);
        			}
    			}
    		}

            JsonDataOk = true;
    	} catch (Exception e) {
    		Log.d("テスト", "json Exception =" + e);
    		Log.d("テスト", "json Exception Data =" + data);
			e.printStackTrace();
		}
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The scale factors are recomputed on each creation; surfaceChanged is empty, so a size
        // change without recreation keeps the old factors.
        mScaleX = getWidth() / DESIGN_SCREEN_WIDTH;
        mScaleY = getHeight() / DESIGN_SCREEN_HEIGHT;

        if (!firstBootCreateView) {
        	//入力ボックスの初期化(高さや横幅、テキストサイズの調整)
        	activity.initEditText(mScaleX, mScaleY);
        	firstBootCreateView = true;
        }

        // A new executor is needed each time because the previous one was shut down. The delay of
        // 0 runs the first tick immediately.
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	mExecutor.shutdownNow();
        try {
			// Blocks, with no practical time limit, until any running tick finishes, so no frame
			// is still drawing on the surface while destruction completes.
			mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}

        if (isRelease) {
        	release();
        }
    }

    /**
     * Called from the constructor, so all drawable widgets exist before the connect scene and
     * before the first frame.
     */
    void initData() {
    	Resources res = activity.getResources();

    	super.initLoadingLabel();
    	super.initCommonData();
    	super.initEndTime();
    	super.initBack(res);
    	super.initLegionInfo(res);
    	super.initLogInfoWindow();
    	super.initMemberInfoWindow();
    	super.initChatWindow(res);
    	super.initWindowMaskBack();
    	super.initButton();
    	super.initArmyHistory();
    	super.initHelp();
    }

    @Override
    void release() {
    	// Failures in the superclass release are logged and swallowed, so surfaceDestroyed always
    	// returns normally.
    	try {
    		super.release();

    		Log.d("テスト", "メモリ解放正常完了");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("テスト", "メモリ解放異常");
		}
    }

}
