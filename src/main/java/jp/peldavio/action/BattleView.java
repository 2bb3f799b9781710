/*
 * Runs one two-player battle screen on an 800x1350 logical canvas that is scaled to the real view.
 * A fixed-rate executor thread calls doUpdate, which polls for the next scene; changeScene runs
 * each scene's entry actions (3 connecting, 4 socket sync, 5 stage setup, 6 fight, 7 result). The
 * UI thread draws the same shared state. unitData[0] is always the local player and unitData[1]
 * the opponent; the opponent is a CPU unit when it has no positive user id. Touches are mapped to
 * logical coordinates and passed to the controller, item box and message box, and release2 stops
 * the loop and touches before it recycles bitmaps.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.common.Util;

import org.json.JSONObject;

/**
 * Holds the scene number, unit data and every HUD image shared by the update thread, the UI thread
 * and the worker threads it starts.
 */
public class BattleView extends View
{
	/**
	 * Built by initData, and each unit's stats are filled in by setStatus; index 0 is the local
	 * player and index 1 the opponent.
	 */
	DataUnit[] unitData;

	/**
	 * Set in initData: true for CPU battles or when the local user id is the smaller one; only the
	 * host builds the stage in scene 5.
	 */
	boolean hostFlag;//trueが親
	/**
	 * True when the opponent's user id is not positive; this skips the UDP sync and the wait for
	 * game data.
	 */
	boolean cpuBattle;

	/**
	 * Chosen at random from 1 to 25 when scene 3 is entered.
	 */
	int backImgNum;
	/**
	 * Scaled to 800x1350 by setBackImg; scene 3 cannot advance while this is null.
	 */
	Bitmap mBackImg;

	BattleActivity activity;
	GameBattle battle;
	GameController controller;
	GameEffect effect;
	GameDamage damage;
	GameItemBox itemBox;
	GameMsgBox msgBox;
	GameStage stage;
	GameStatus status;
	LibHTTP libHTTP;
	LibUDP libUDP;

	Resources resources;
	/**
	 * Counts update ticks; the animeNum counters below advance once per 7 ticks and each wraps at
	 * the number in its name.
	 */
	private int mAnimeCount;
	boolean animeChangeFlag;
	int animeNum2;
	int animeNum4;
	int animeNum9;
	int animeNum10;

	/**
	 * Dark band drawn below the battle field; its top follows the camera on every frame.
	 */
	private RectF mBattleMask = new RectF(0, 800, 800, 1350);
	private Paint mMaskPaint = new Paint( Paint.ANTI_ALIAS_FLAG);

	int scene;
	String lang;
	private boolean startLoopFlag;
	private float mScaleX;
	private float mScaleY;
	private PointF mTouchRate = new PointF();
	static final int MAX_TOUCH = 4;
	private static final long FPS = 30;
	/**
	 * 1000000 / 30 = 33333 microseconds per tick by integer division, so roughly 30 updates a
	 * second.
	 */
	private static final long INTERVAL = 1000000 / FPS;
	private static final int ANIME_COUNT_SPD = 6;
	private static final int WIN_TOP = 250;
	/**
	 * Each slot holds a pointer id, or -1 when the slot is free.
	 */
	private static int[] mPointerID = new int[MAX_TOUCH];
	private PointF[] mTouchPoint = new PointF[MAX_TOUCH];
	/**
	 * Where each touch began; on release it is compared with mTouchPoint, the last position seen.
	 */
	private PointF[] mTouchFirst = new PointF[MAX_TOUCH];
	private ScheduledExecutorService mExecutor;
	/**
	 * Serialises doUpdate ticks.
	 */
	private final Object mLock = new Object();

	private LibFrameText mResultLabel;
	private LibFrameText mSubResultLabel;
	private LibImg mConnectImg;
	private LibImg mEndBtn;
	private LibImg mWinMsgImg;
	private LibImg mWinPointImg;
	private LibImg mWinBackImg;
	private LibImg[] mWinNumImg;
	private LibImg mWinLeft;
	private LibImg mWinRight;
	private LibImg mWinStrong;
	private LibFrameText mReadyLabel;
	/**
	 * In scene 7, either resultOK or resultNG shows the end button and lets a tap on it exit;
	 * resultOK is set 1.5 s after the points dialog.
	 */
	boolean resultOK;
	boolean resultNG;
	boolean startBattle;
	/**
	 * First loaded from the server's win_point, then replaced in scene 7 by the points earned in
	 * this battle.
	 */
	int myWinPoint;
	/**
	 * Frames left to show the win-point banner, set to 90; the banner fades out during the last
	 * 30.
	 */
	private int mWinImgCount;
	int myResultId;

	/**
	 * Set by setWinPointHelp at 9 points and above; veryStrong is set at 12 and above.
	 */
	boolean strong;
	boolean veryStrong;
	/**
	 * A value of 1 forces the earned win points to 0 in scene 7.
	 */
	int connectErrorState;
	int autoType;

	boolean releaseFlag;

	/**
	 * step 3~4 回線接続
	 * step 5 初期化
	 * step 6 戦闘
	 * step 7 終了
	 */
	public BattleView(BattleActivity a)
	{
		super(a);
		Util.log("AAAAA");
		try
		{
			this.setClickable(true);
			this.activity = a;
			this.lang = a.lang;
			this.resources = activity.getResources();

			// Must run first: it creates mConnectImg and the unit data that changeScene(3) reads.
			initData();

			battle = new GameBattle(this);
			controller = new GameController(this);
			effect = new GameEffect(this);
			damage = new GameDamage(this);
			itemBox = new GameItemBox(this);
			msgBox = new GameMsgBox(this);
			stage = new GameStage(this);
			status = new GameStatus(this);
			libHTTP = new LibHTTP(this);
			libUDP = new LibUDP(this);

			for(int i = 0; i < MAX_TOUCH; i++)
			{
				mTouchPoint[i] = new PointF();
				mTouchFirst[i] = new PointF();
			}

			// The field scene starts at 0, so this call always performs the scene-3 entry actions.
			changeScene(3);
		} catch (Exception e)
		{
			// The stack trace is captured as text and cut to 350 characters before it is logged.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();
			String st = sw.toString();
			if (st.length() > 350)
			{
				st = st.substring(0, 350);
			}
			Util.log(" EX !!!!!!!!     " + st);
		}
	}

	/**
	 * Synchronized entry point for scene changes: it runs the entry actions for sceneType and
	 * assigns scene only at the end, so those actions still see the previous scene; asking for the
	 * current scene does nothing.
	 */
	public synchronized void changeScene(int sceneType)
	{
		Log.v("テスト", "◆ シーン変更開始=" + sceneType);

		if(scene == sceneType)
		{
			Log.d("------------", "現在と同じシーン");
			return;
		}

		DataUnit my = unitData[0];
		DataUnit enemy = unitData[1];

		if (sceneType == 3)
		{
			backImgNum = new Random().nextInt(25) + 1;

			mConnectImg.setPos(40,1100);
			connectImgFlag = true;

			// Downloads the background only once; setBackImg stores the result and doUpdate waits
			// for it.
			if(mBackImg == null)
			{
				libHTTP.getBackImg(backImgNum);
			}
			activity.getUserStatus2(0, my.userId);

			// For a CPU opponent no status is fetched: setStatus(0, ...) builds the enemy from the
			// local player's default stats.
			if (enemy.userId > 0)
			{//対人戦
				activity.getUserStatus2(1, enemy.userId);
			}

		} else if (sceneType == 4)
		{
			activity.playBGM();

			itemBox.init();

			//ソケットを接続
			libUDP.copySocket();

			//UDP受信開始
			libUDP.ReceiveStart();

			// Against a human, scene 4 waits until enemy.syncFlag becomes true after this sync.
			if (!cpuBattle)
			{
				libUDP.sync();
			}
		}
		else if(sceneType == 5)
		{
			// Only the host creates and sends the stage; in a human battle both sides then wait
			// for my.gameDataFlag in doUpdate.
			if (hostFlag)
			{
				stage.createStage();

				if (!cpuBattle)
				{
					//ゲームデータを送信
					libUDP.sendGameData();
				}
			}
		}
		else if (sceneType == 6)
		{
			activity.viewLoading.removeView();

			msgBox.openBox();

			startBattle = true;

			mConnectImg.setPos(40,700);
			connectImgFlag = false;

			if(activity.winPointEnable == 1)
			{
				setWinPointHelp(myWinPoint);
			}

			// 50-frame Ready/Go countdown run by onDraw; the controller and battle do not update
			// until it reaches 0.
			readyCount = 50;

			// Needs each unit's imgNum, which setStatus sets.
			loadChrImg();

			status.setChrImg();

			initUnitVal();

			status.upDateStatusBar();

			stage.setStage();

			battle.initRadar();

			// Effect images are decoded on their own thread, so entering the fight does not wait
			// for them.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					effect.loadImg();
				}
			}).start();

			// Resets the game-over animation before any result can be shown.
			initGameOver();
		}
		else if(sceneType == 7)
		{
			if(scene == 7)return;

			// Picks the win, lose or draw image from result and decodes it on a worker thread.
			showGameOver(result);

			itemBox.closeBoxAbs();
			msgBox.openBox();

			activity.setVolumeBGM(0.4f, 0.4f);

			// With no battle started or win points disabled, the end button is shown at once and
			// no points dialog appears.
			if(!startBattle || activity.winPointEnable == 0)
			{
				resultNG = true;
			}

			// cpu stays true only for a CPU battle with useKey 0, and in that case no standard win
			// points are given; for example, a CPU battle with useKey 1 and result 3 still earns 2
			// points.
			boolean cpu = cpuBattle;

			if(cpu)
			{
				if(activity.useKey == 0)
				{
					cpu = true;
				}
				else
				{
					cpu = false;
				}
			}

			// Result 3 gives 2 points and result 2 gives 1 point; any other result leaves
			// myWinPoint as it was.
			if(result == 3)
			{
				if(cpu)
				{
					myWinPoint = 0;
				}
				else
				{
					myWinPoint = 2;
				}
			}
			else if(result == 2)
			{
				if(cpu)
				{
					myWinPoint = 0;
				}
				else
				{
					myWinPoint = 1;
				}

				// If the local unit fell on result 2, connectErrorState is set, which zeroes the
				// points just below.
				if(my.fallFlag)
				{
					connectErrorState = 1;
				}
			}

			if(connectErrorState == 1)
			{
				myWinPoint = 0;
			}

			if (startBattle && activity.winPointEnable == 1)
			{
				// For example, 2 standard points plus 3 item points gives a total of 5; the
				// standard line is left out of the message when it is 0.
				int total = myWinPoint + itemBox.itemPoint;

				String title = "";
				String msg = "";

				if ("ja".equals(activity.lang))
				{
					title = " 勝点獲得";

					if (myWinPoint > 0)
					{
						msg += "標準勝点 : " + myWinPoint + "\n";
					}

					msg += "アイテムpt : " + itemBox.itemPoint + "\n\n";
					msg += "合計勝点 : " + total;
				}
				else
				{
					title = " Get win points";
					if (myWinPoint > 0)
					{
						msg += "Win points : " + myWinPoint + "\n";
					}

					msg += "Item points : " + itemBox.itemPoint + "\n\n";
					msg += "Total points : " + total;
				}

				activity.createDialog(title, msg, "OK");

				// The result is sent from a separate thread so the network call does not block
				// this one.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						libHTTP.sendResult();
					}
				}).start();

				activity.mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						resultOK = true;
					}
				}, 1500);
			}
		}
		else if(sceneType == 9)
		{
			// Debug-style shortcut: it builds the stage, disables win points, enters scene 6 with
			// no countdown and ends the battle with 3 at once. It returns before the final
			// assignment, so scene keeps whatever value the nested calls left instead of 9.
			stage.createStage();

			activity.winPointEnable = 0;

			changeScene(6);
			readyCount = 0;
			cpuBattle = true;
			battle.endBattle(3, false);
			return;
		}

		scene = sceneType;
	}

	/**
	 * One tick on the executor thread under mLock: UDP traffic is handled first, then pending
	 * effects in CPU battles, the animation counters and finally the scene-specific polling.
	 */
	private void doUpdate()
	{
		synchronized(mLock)
		{
			libUDP.upDate();

			DataUnit my = unitData[0];
			DataUnit enemy = unitData[1];

			// In CPU battles, the effect and damage requests pending on each unit are turned into
			// effect and damage entries here.
			if(cpuBattle)
			{
				setDamageEffect(my);
				setDamageEffect(enemy);
			}

			animation();

			if (scene == 3)
			{
				// Both initFlags are set by setStatus; a CPU enemy's flag is set while the local
				// status is processed.
				if(mBackImg != null && my.initFlag && enemy.initFlag)
				{
					changeScene(4);
				}

			}
			else if (scene == 4)
			{
				if(cpuBattle || enemy.syncFlag)
				{
					changeScene(5);
				}

			}
			else if(scene == 5)
			{
				if(cpuBattle)
				{//CPU戦
					changeScene(6);
				}
				else
				{
					if(my.gameDataFlag)
					{
						changeScene(6);
					}
				}
			}
			else if(scene == 6 || scene == 7)
			{
				// Scene 7 keeps the boxes updating but stops the controller and battle logic.
				if(scene == 6 && readyCount <= 0)
				{
					controller.upDate();

					try
					{
						battle.upDate();
					}catch(Exception e)
					{
						Log.v("テスト", "戦闘更新ex=" + e);
					}
				}

				// The item box and message box exclude each other: each updates only while the
				// other's state is 0.
				if(msgBox.state == 0)
				{
					itemBox.upDate();
				}

				if(itemBox.state == 0)
				{
					msgBox.upDate();
				}
			}
		}
	}

	/**
	 * Draws nothing but black before scene 6; everything is drawn in logical coordinates after
	 * scaling.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		try
		{
			canvas.scale(mScaleX, mScaleY);

			canvas.drawRGB(0, 0, 0);

			if(scene == 6 || scene == 7)
			{
				canvas.drawBitmap(mBackImg, 0, 0, null);

				drawGameOverBack(canvas);

				DataUnit my = unitData[0];

				// The camera follows the local unit horizontally, clamped to 0..1600; for example,
				// x 2000 gives 1600 and x 100 gives 0.
				float camX = my.pos.x - 360;
				if(camX < 0)
				{
					camX = 0;
				}
				else if(camX > 1600)
				{
					camX = 1600;
				}

				// camY is y - 360 only while y is at most 360, and 0 otherwise; for example, y 200
				// gives -160 and y 500 gives 0.
				float camY = my.pos.y - 360;
				if(my.pos.y > 360)
				{
					camY = 0;
				}

				// The world layers are drawn first and then covered by the mask; the controller,
				// status and boxes are drawn over it.
				stage.draw(camX, camY, canvas);

				battle.draw(camX, camY, canvas);

				effect.draw(camX, camY, canvas);

				damage.draw(camX, camY, canvas);

				// For example, camY -160 moves the mask top down to 960.
				mBattleMask.top = 800 - camY;
				canvas.drawRect(mBattleMask, mMaskPaint);

				controller.draw(canvas);

				status.draw(canvas);

				drawGameOverImg(canvas);

				if(msgBox.state == 0)
				{
					itemBox.draw(canvas);
				}

				if(itemBox.state == 0)
				{
					msgBox.draw(canvas);
				}

				// This and the countdown below count drawn frames, not update ticks.
				if(mWinImgCount > 0)
				{
					mWinImgCount--;

					drawWinPoint(canvas);
				}

				// After the decrement, values 49..25 draw "Ready" at size 130 - n (81 up to 105),
				// and values 24..0 draw "Go" at size 100 - n (76 up to 100).
				if(readyCount > 0)
				{
					readyCount--;

					if(readyCount >= 25)
					{
						mReadyLabel.paint.setTextSize(130 - readyCount);
						mReadyLabel.paintStroke.setTextSize(130 - readyCount);
						mReadyLabel.drawCenter("Ready", 400, 410, canvas);
					}
					else
					{
						mReadyLabel.paint.setTextSize(100 - readyCount);
						mReadyLabel.paintStroke.setTextSize(100 - readyCount);
						mReadyLabel.drawCenter("Go", 400, 410, canvas);
					}

					// When the countdown ends, the message box closes unless the player has
					// already touched it.
					if(readyCount == 0 && msgBox.firstTouch == false)
					{
						msgBox.closeBox();
					}
				}

				if(scene == 7 && (resultOK || resultNG) )
				{
					mEndBtn.draw(canvas);
				}

				if(connectImgFlag)
				{
					mConnectImg.draw(animeNum4, canvas);
				}

				msgBox.drawTalk(camX, camY, canvas);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are consumed but ignored before the fight or after release; coordinates below
		// are turned into logical units with mTouchRate.
		if(scene < 6 || releaseFlag)return true;

		int action = event.getActionMasked();
		int index = event.getActionIndex();
		int id = event.getPointerId(index);
		float x = event.getX(index) * mTouchRate.x;
		float y = event.getY(index) * mTouchRate.y;

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				// The first finger always takes slot 0, and every other slot is cleared so stale
				// ids from earlier gestures are dropped.
				for (int i = 0; i < MAX_TOUCH; i++)
				{
					if (i == 0)
					{
						mPointerID[i] = id;
						mTouchPoint[i].set(x, y);
						mTouchFirst[i].set(x, y);

						if(msgBox.state == 0)
						{
							controller.touchFirst(i, mTouchPoint[i]);
						}
					}
					else
					{
						mPointerID[i] = -1;
					}
				}
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				for (int i = 0; i < MAX_TOUCH; i++)
				{
					if (mPointerID[i] < 0)
					{
						continue;
					}

					// The pointer's index can change between events, so it is looked up again by
					// id; the raw coordinate is cast to int before it is scaled.
					int pointer = event.findPointerIndex(mPointerID[i]);
					mTouchPoint[i].x = (int) event.getX(pointer) * mTouchRate.x;
					mTouchPoint[i].y = (int) event.getY(pointer) * mTouchRate.y;

					if (msgBox.state == 0)
					{
						controller.touchMove(i, mTouchPoint[i]);
						itemBox.touchMove(mTouchFirst[i], mTouchPoint[i]);
					}

					if (itemBox.state == 0)
					{
						msgBox.touchMove(mTouchFirst[i], mTouchPoint[i]);
					}
				}
				break;
			}

			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// An extra finger takes the first free slot; a fifth finger finds none and is
				// ignored.
				for (int i = 0; i < MAX_TOUCH; i++)
				{
					if (mPointerID[i] == -1)
					{
						mPointerID[i] = id;
						mTouchPoint[i].set(x, y);
						mTouchFirst[i].set(x, y);

						if(msgBox.state == 0)
						{
							controller.touchFirst(i, mTouchPoint[i]);
						}
						break;
					}
				}
				break;
			}

			case MotionEvent.ACTION_POINTER_UP:
			{
				// The lifted finger's slot is freed, and the receivers get both its start point
				// and its last point.
				for (int i = 0; i < MAX_TOUCH; i++)
				{
					if (mPointerID[i] == id)
					{
						mPointerID[i] = -1;

						if(msgBox.state == 0)
						{
							controller.touchUp(i, mTouchFirst[i], mTouchPoint[i]);
							itemBox.touchUp(mTouchFirst[i], mTouchPoint[i]);
						}

						if(itemBox.state == 0)
						{
							msgBox.touchUp(mTouchFirst[i], mTouchPoint[i]);
						}

						break;
					}
				}
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				for (int i = 0; i < MAX_TOUCH; i++)
				{
					if (mPointerID[i] == id)
					{
						mPointerID[i] = -1;

						if(msgBox.state == 0)
						{
							controller.touchUp(i, mTouchFirst[i], mTouchPoint[i]);
							itemBox.touchUp(mTouchFirst[i], mTouchPoint[i]);
						}

						if(itemBox.state == 0)
						{
							msgBox.touchUp(mTouchFirst[i], mTouchPoint[i]);
						}

						// Exits only when the touch both started and ended inside the end button,
						// so a drag that starts or ends outside it does nothing.
						if(scene == 7 && (resultOK || resultNG) )
						{
							if(mEndBtn.dst.contains(mTouchFirst[i].x, mTouchFirst[i].y)
									&& mEndBtn.dst.contains(mTouchPoint[i].x, mTouchPoint[i].y) )
							{
								activity.exitGame();
							}
						}

						break;
					}
				}
				break;
			}
		}

		return true;
	}

	/**
	 * Each call is one tick; on every 7th tick the flag toggles and each counter steps and wraps,
	 * so animeNum4 runs 0,1,2,3,0 with one step about every 0.23 s.
	 */
	public void animation()
	{
		mAnimeCount++;
		if (mAnimeCount > ANIME_COUNT_SPD)
		{
			mAnimeCount = 0;

			animeChangeFlag = !animeChangeFlag;

			animeNum2++;
			if (animeNum2 >= 2)
			{
				animeNum2 = 0;
			}

			animeNum4++;
			if (animeNum4 >= 4)
			{
				animeNum4 = 0;
			}

			animeNum9++;
			if (animeNum9 >= 9)
			{
				animeNum9 = 0;
			}

			animeNum10++;
			if (animeNum10 >= 10)
			{
				animeNum10 = 0;
			}
		}
	}

	/**
	 * effKind -1 and dmgFlag 0 mean nothing is pending; each request is reset after it is handed
	 * over, so it fires only once.
	 */
	public void setDamageEffect(DataUnit unit)
	{
		if(unit.effKind != -1)
		{
			effect.setEffect(unit.effKind, unit);
			unit.effKind = - 1;
		}

		if(unit.dmgFlag != 0)
		{
			damage.setDamage(unit, unit.dmgFlag);
			unit.dmgFlag = 0;
		}
	}

	/**
	 * While fewer than 30 frames remain, every banner image loses 10 alpha per frame from 255,
	 * reaching 0 after 26 frames; the side images are drawn only for strong, and both frames of
	 * the bonus image only for veryStrong.
	 */
	public void drawWinPoint(Canvas canvas)
	{
		int alpha;
		if(mWinImgCount < 30)
		{
			alpha = mWinBackImg.paint.getAlpha();
			if(alpha > 0)
			{
				alpha -= 10;
				if(alpha < 0)
				{
					alpha = 0;
				}

				mWinBackImg.paint.setAlpha(alpha);
				mWinMsgImg.paint.setAlpha(alpha);
				mWinPointImg.paint.setAlpha(alpha);

				for(int i = 0; i < mWinNumImg.length; i++)
				{
					mWinNumImg[i].paint.setAlpha(alpha);
				}

				mWinLeft.paint.setAlpha(alpha);
				mWinRight.paint.setAlpha(alpha);
				mWinStrong.paint.setAlpha(alpha);
			}
		}

		mWinBackImg.draw(canvas);
		mWinMsgImg.draw(canvas);
		mWinPointImg.draw(canvas);

		for(int i = 0; i < mWinNumImg.length; i++)
		{
			mWinNumImg[i].draw(canvas);
		}

		if(strong)
		{
			mWinLeft.draw(animeNum2, canvas);
			mWinRight.draw(animeNum2, canvas);
		}

		if(veryStrong)
		{
			mWinStrong.draw(0, canvas);
			mWinStrong.draw(1, canvas);
		}
	}

	/**
	 * Neither flag is cleared here. Digits are built right to left from drawables named "s" plus
	 * the digit: 12 puts "2" at x 522 and "1" at x 484. It then resets all alphas to 255 and shows
	 * the banner for 90 frames.
	 */
	public void setWinPointHelp(int point)
	{
		if(point >= 9)
		{
			strong = true;
		}

		if(point >= 12)
		{
			veryStrong = true;
		}

		Bitmap bmp;

		Resources res = resources;
		String strPoint = String.valueOf(point);
		int len = strPoint.length();

		mWinNumImg = new LibImg[len];

		int id;
		int num;

		for(int i = 0; i < len; i++)
		{
			num = Integer.parseInt(strPoint.substring(len - (i + 1), len - i));
			id = res.getIdentifier("s" + num, "drawable", activity.getPackageName());
			bmp = BitmapFactory.decodeResource(res, id);
			mWinNumImg[i] = new LibImg(bmp, 40, 48);
			mWinNumImg[i].setPos(522 - 38 * i ,296);
		}

		mWinBackImg.paint.setAlpha(255);
		mWinMsgImg.paint.setAlpha(255);
		mWinPointImg.paint.setAlpha(255);

		for(int i = 0; i < mWinNumImg.length; i++)
		{
			mWinNumImg[i].paint.setAlpha(255);
		}

		mWinLeft.paint.setAlpha(255);
		mWinRight.paint.setAlpha(255);
		mWinStrong.paint.setAlpha(255);

		mWinImgCount = 90;
	}

	public void setResultText(String r,String r2)
	{
		mResultLabel.setCenterText(r, 400, 500);
		mSubResultLabel.setCenterText(r2, 400, 400);
	}

	/**
	 * Replaces only the sub label; the main result text stays as it is.
	 */
	public void setResultNGtext()
	{
		String text;

		if("ja".equals(lang))
		{
			text = "結果の送信に失敗しました";
		}
		else
		{
			text = "connect error";
		}

		mSubResultLabel.setCenterText(text, 400, 400);
	}

	public void setBackImg(Bitmap bmp)
	{
		// Accepted only once and only while connecting (scene 0 too: the download starts in
		// changeScene(3) before it sets scene); the given bitmap is always recycled, so the caller
		// must not use it afterward.
		if(scene <= 3 && mBackImg == null)
		{
			mBackImg = Bitmap.createScaledBitmap(bmp, 800, 1350, true);
		}
		bmp.recycle();
	}

	/**
	 * Fills one unit from a server JSON status, applying only the keys that are present and not
	 * null. Any exception, such as bad JSON, a wrong type or an out-of-range unitNum, is swallowed
	 * before initFlag is set, so the flag keeps its old value.
	 */
	public void setStatus(int unitNum, String json)
	{
		Log.d("-----", "SET STATUS " + unitNum);

		try
		{
			DataUnit unit = unitData[unitNum];

			String str;

			JSONObject obj = new JSONObject(json);

			if (!obj.isNull("name"))
			{
				// The decoded name is cut to its first 10 characters.
				str = Util.encodeString(obj.getString("name"));
				if (str.length() > 10)
				{
					str = str.substring(0, 10);
				}
				unit.name = str;
			}

			if (!obj.isNull("lv"))
			{
				unit.lv = obj.getInt("lv");
			}

			if (!obj.isNull("hp"))
			{
				unit.hp = obj.getInt("hp");
				// The received hp also becomes the full health the unit starts with.
				unit.maxHp = unit.hp;
			}

			if (!obj.isNull("str"))
			{
				unit.atk = obj.getInt("str");
			}

			if (!obj.isNull("def"))
			{
				unit.def = obj.getInt("def");
			}

			if (!obj.isNull("agi"))
			{
				unit.dex = obj.getInt("agi");
			}

			if (!obj.isNull("char_id"))
			{
				str = obj.getString("char_id");
				// Dashes become underscores: "3-1" gives "c3_1", which loadChrImg uses as a
				// drawable prefix.
				unit.imgNum = "c" + str.replace("-", "_");
			}

			if (!obj.isNull("ouen_str"))
			{
				unit.ouenKouka[0] = obj.getInt("ouen_str");
			}

			if (!obj.isNull("ouen_def"))
			{
				unit.ouenKouka[1] = obj.getInt("ouen_def");
			}

			if (!obj.isNull("ouen_agi"))
			{
				unit.ouenKouka[2] = obj.getInt("ouen_agi");
			}

			if (!obj.isNull("item_str"))
			{
				unit.itemKouka[0] = obj.getInt("item_str");
			}

			if (!obj.isNull("item_def"))
			{
				unit.itemKouka[1] = obj.getInt("item_def");
			}

			if (!obj.isNull("item_agi"))
			{
				unit.itemKouka[2] = obj.getInt("item_agi");
			}

			if(unitNum == 0)
			{//自分のデータ

				if (!obj.isNull("game_id"))
				{
					myResultId = obj.getInt("game_id");
				}

				if (!obj.isNull("win_point"))
				{
					myWinPoint = obj.getInt("win_point");
				}

				//使用アイテム IDの取得
				if (!obj.isNull("deck"))
				{
					itemBox.myItem = obj.getString("deck");
				}

				// The CPU enemy starts from the local player's default stats; then r is 0.1..0.4,
				// so maxHp is multiplied by 1.1..1.4 and the other stats by 0.9..1.2. For example,
				// r 0.2 turns hp 1000 into 1200 and leaves atk 100 at 100.
				if(cpuBattle)
				{
					DataUnit enemy = unitData[1];
					enemy.name = "CPU";

					if (!obj.isNull("hp_default"))
					{
						enemy.maxHp = obj.getInt("hp_default");
					}

					if (!obj.isNull("str_default"))
					{
						enemy.atk = obj.getInt("str_default");
					}

					if (!obj.isNull("def_default"))
					{
						enemy.def = obj.getInt("def_default");
					}

					if (!obj.isNull("agi_default"))
					{
						enemy.dex = obj.getInt("agi_default");
					}

					//CPUの能力を増やす
					float r = (float)(1 + new Random().nextInt(4)) / 10;

					enemy.maxHp *= (1.0f + r);
					enemy.atk *= (0.8f + r);
					enemy.def *= (0.8f + r);
					enemy.dex *= (0.8f + r);

					enemy.hp = enemy.maxHp;

					battle.upDateHp(enemy, 0);

					//CPUの画像設定
					String id;
					// Draws "c<1..23>_<1..2>" until it differs from the local player's imgNum,
					// which char_id above has already set.
					while(true)
					{
						id = "c" + (new Random().nextInt(23) + 1) + "_" + (new Random().nextInt(2) + 1);
						if(id.equals(unit.imgNum) == false)
						{
							break;
						}
					}
					enemy.imgNum = id;

					enemy.initFlag = true;

					activity.viewLoading.setEnemyInfo(enemy.name);
					activity.viewLoading.setEnemyImg(0, enemy.imgNum);
				}
			}

			// HP display and the loading screen are updated only after all stats are in; initFlag
			// then lets scene 3 advance.
			battle.upDateHp(unit, 0);

			unit.initFlag = true;

			if(unitNum == 0)
			{
				activity.viewLoading.setPlayerName(0, unit.name);
				activity.viewLoading.setPlayerImg(0, unit.imgNum);
			}
			else
			{
				activity.viewLoading.setEnemyInfo(unit.name);
				activity.viewLoading.setEnemyImg(0, unit.imgNum);
			}

		} catch (Exception e)
		{

		}
	}

	/**
	 * For each unit, five frames "<imgNum>_<j>" are scaled to 120x120 into chrImg[0], with
	 * mirrored copies in chrImg[1]. The sheet "game_char_" plus the text after the "c" ("c3_1"
	 * gives "game_char_3_1") is cut into 42-pixel chips: row 1 at x 42 and 84 into chrImg[2], row
	 * 0 at x 0 and 42 into chrImg[3], each doubled to 84.
	 */
	private void loadChrImg()
	{
		int id;
		String strId;
		int width = 120;
		Bitmap bmp;

		Matrix mtx = new Matrix();
		// A -1 x scale flips the frames horizontally.
		mtx.preScale(-1, 1);

		DataUnit unit;

		for(int i = 0; i < 2; i++)
		{//プレイヤーごと
			unit = unitData[i];

			for (int j = 0; j < 5; j++)
			{
				strId = unit.imgNum + "_" + j;

				id = resources.getIdentifier(strId, "drawable", activity.getPackageName());
				bmp = BitmapFactory.decodeResource(resources, id);
				unit.chrImg[0][j] = Bitmap.createScaledBitmap(bmp, width, width, true);
				bmp.recycle();

				unit.chrImg[1][j] = Bitmap.createBitmap(unit.chrImg[0][j], 0, 0, width, width, mtx, true);
			}

			//プレイヤーごとの画像 x2, y2
			String[] split = unit.imgNum.split("c");
			id = resources.getIdentifier("game_char_" + split[1], "drawable", activity.getPackageName());
			bmp = BitmapFactory.decodeResource(resources, id);

			int chipWidth = 42;
			Bitmap b;
			for(int k = 0; k < 2; k++)
			{
				b = Bitmap.createBitmap(bmp, chipWidth * k + chipWidth, chipWidth, chipWidth, chipWidth);
				unit.chrImg[2][k] = Bitmap.createScaledBitmap(b, chipWidth*2, chipWidth*2, true);
				b.recycle();

				b = Bitmap.createBitmap(bmp, chipWidth * k, 0, chipWidth, chipWidth);
				unit.chrImg[3][k] = Bitmap.createScaledBitmap(b, chipWidth*2, chipWidth*2, true);
				b.recycle();
			}
			bmp.recycle();
		}
	}

	/**
	 * Each unit's share of the total dex is clamped to 0.3..0.7 and then times 7: dex 30 against
	 * 70 gives 2.1 and 4.9, and dex 10 against 90 gives the same after clamping. The remaining
	 * movement values are the same for both units.
	 */
	public void initUnitVal()
	{
		float total = 0;
		for(DataUnit u: unitData)
		{
			total += u.dex;
		}

		float r;
		for(DataUnit u: unitData)
		{
			r = (float)u.dex / (float)total;
			if(r < 0.3f)
			{
				r = 0.3f;
			}

			if(r > 0.7f)
			{
				r = 0.7f;
			}

			u.actValPlus = 7 * r;

			u.moveSpd = 12;

			u.maxJumpCount = 13;
			u.maxJumpPower = 37;

			u.maxAtkDelay = 15;
			u.atkMoveCount = 27;
			u.atkMoveSpd = 20;
		}
	}

	private void initData()
	{
		unitData = new DataUnit[2];

		DataUnit my = new DataUnit();
		DataUnit enemy = new DataUnit();

		unitData[0] = my;
		unitData[1] = enemy;

		// Both units take their user id, IPs and port from the activity's arrays at the same
		// index; the local radar is blue, the enemy's red, both at alpha 150.
		for(int i = 0; i < 2; i++)
		{
			DataUnit unit = unitData[i];
			unit.chrImg = new Bitmap[4][5];
			unit.width = 80;
			unit.height = 80;
			unit.idx = i;
			unit.userId = activity.userId[i];
			unit.selialId = String.valueOf(unit.userId);
			unit.globalIp = activity.globalIp[i];
			unit.localIp = activity.localIp[i];
			unit.port = activity.portNum[i];

			unit.atkFlag = -1;
			unit.blockFlag = -1;

			unit.effKind = -1;

			if(i == 0)
			{
				unit.radarPaint.setColor(Color.BLUE);
			}
			else
			{
				unit.radarPaint.setColor(Color.RED);
			}

			unit.radarPaint.setAlpha(150);

			Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(30);
			unit.blowAwayPaint = paint;
		}

		// Against a human, the smaller user id becomes the host, so the two devices pick opposite
		// roles.
		if(enemy.userId <= 0)
		{//対戦相手が居なければCPU戦
			cpuBattle = true;
			hostFlag = true;
		}
		else
		{
			if(my.userId < enemy.userId)
			{//自分の番号が小さければホストとする
				hostFlag = true;
			}
			else
			{
				hostFlag = false;
			}
		}

		if(!cpuBattle)
		{
			// When both share a global IP, the opponent is reached through its local IP instead.
			if(enemy.globalIp.equals(my.globalIp))
			{
				enemy.useIp = enemy.localIp;
			}
			else
			{
				enemy.useIp = enemy.globalIp;
			}
		}

		activity.getApplicationContext();

		mResultLabel = new LibFrameText(80);
		mResultLabel.paintStroke.setStrokeWidth(9);

		mSubResultLabel = new LibFrameText(50);
		mSubResultLabel.paintStroke.setStrokeWidth(5);

		Bitmap bmp;
		int id;

		id = activity.getId("point_back", "drawable");
		bmp = BitmapFactory.decodeResource(resources, id);
		mWinBackImg = new LibImg(bmp, 740, 120);
		mWinBackImg.setPos(30, 260);

		if("ja".equals(lang))
		{
			id = activity.getId("point_text0", "drawable");
			bmp = BitmapFactory.decodeResource(resources, id);
		}
		else
		{
			id = activity.getId("point_text0_en", "drawable");
			bmp = BitmapFactory.decodeResource(resources, id);
		}
		mWinMsgImg = new LibImg(bmp, 293, 30);
		mWinMsgImg.setPos(124, 305);

		int msgType;
		if("ja".equals(lang))
		{
			id = activity.getId("point_text1", "drawable");
			bmp = BitmapFactory.decodeResource(resources, id);
			msgType = 52;
		}
		else
		{
			id = activity.getId("point_text1_en", "drawable");
			bmp = BitmapFactory.decodeResource(resources, id);
			msgType = 108;
		}

		mWinPointImg = new LibImg(bmp, msgType, 30);
		mWinPointImg.setPos(571, 305);

		Bitmap[] subBmp;

		subBmp = new Bitmap[2];
		id = activity.getId("f1", "drawable");
		subBmp[0] = BitmapFactory.decodeResource(resources, id);
		id = activity.getId("f2", "drawable");
		subBmp[1] = BitmapFactory.decodeResource(resources, id);
		mWinLeft = new LibImg(subBmp, 150, 120);
		mWinLeft.setPos(2, 180);

		subBmp = new Bitmap[2];
		id = activity.getId("f3", "drawable");
		subBmp[0] = BitmapFactory.decodeResource(resources, id);
		id = activity.getId("f4", "drawable");
		subBmp[1] = BitmapFactory.decodeResource(resources, id);
		mWinRight = new LibImg(subBmp, 150, 120);
		mWinRight.setPos(648, 180);

		subBmp = new Bitmap[2];
		id = activity.getId("bonus_back", "drawable");
		subBmp[0] = BitmapFactory.decodeResource(resources, id);

		if("ja".equals(lang))
		{
			id = activity.getId("bonus_text", "drawable");
			subBmp[1] = BitmapFactory.decodeResource(resources, id);
		}
		else
		{
			id = activity.getId("bonus_text_en", "drawable");
			subBmp[1] = BitmapFactory.decodeResource(resources, id);
		}
		mWinStrong = new LibImg(subBmp, 250, 121);
		mWinStrong.setPos(140, 190);

		subBmp = new Bitmap[4];
		for(int i = 0; i < 4; i++)
		{
			int resId = resources.getIdentifier("connecting" + i, "drawable", activity.getPackageName());
			subBmp[i] = BitmapFactory.decodeResource(resources, resId);
		}
		mConnectImg = new LibImg(subBmp, 450, 72);

		if("ja".equals(lang))
		{
			id = activity.getId("end_button_ja", "drawable");
			bmp = BitmapFactory.decodeResource(resources, id);
		}
		else
		{
			id = activity.getId("end_button_en", "drawable");
			bmp = BitmapFactory.decodeResource(resources, id);
		}
		mEndBtn = new LibImg(bmp, 287, 124);
		mEndBtn.setPos(256, 570);

		mResultLabel = new LibFrameText(80);
		mResultLabel.paintStroke.setStrokeWidth(9);

		mSubResultLabel = new LibFrameText(50);
		mSubResultLabel.paintStroke.setStrokeWidth(5);

		mMaskPaint.setColor(Color.rgb(30, 30, 30));

		// Starts at size 10; onDraw resizes it on every countdown frame.
		mReadyLabel = new LibFrameText(10);
		mReadyLabel.paintStroke.setStrokeWidth(3);
		mReadyLabel.paint.setColor(Color.rgb(255, 255, 0));
		mReadyLabel.paintStroke.setColor(Color.rgb(255, 69, 0));
	}

	/**
	 * Runs its setup only on the first focus change: the scale maps 800x1350 to the view size, so
	 * 1080x1920 gives 1.35 x 1.422, and touch rates are the inverses. The loop is started once and
	 * later focus changes do not restart it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (!startLoopFlag)
		{
			startLoopFlag = true;

			mScaleX = (float)this.getWidth() / 800.0f;
			mScaleY = (float)this.getHeight()/ 1350.0f;

			mTouchRate.x = 800.0f / this.getWidth();
			mTouchRate.y = 1350.0f / this.getHeight();

			mExecutor = Executors.newSingleThreadScheduledExecutor();
			mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
		}
	}

	/**
	 * Runs on the executor thread; postInvalidate makes the UI thread call onDraw.
	 */
	private Runnable mMainLoop = new Runnable()
	{
		@Override
		public void run()
		{
			if(releaseFlag)return;

			doUpdate();

			postInvalidate();
		}
	};

	/**
	 * shutdownNow interrupts the loop and the wait has no real limit, so no tick is running once
	 * this returns.
	 */
	void endLoop()
	{
		mExecutor.shutdownNow();
		try
		{
			mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (Exception e)
		{
		}
	}

	/**
	 * releaseFlag is set first so later ticks and touches return early before the bitmaps below
	 * are recycled and cleared.
	 */
	void release2()
	{
		releaseFlag = true;

		imgRelease(mBackImg);
		mBackImg = null;

		imgRelease(mConnectImg);
		mConnectImg = null;

		imgRelease(mEndBtn);
		mEndBtn = null;

		imgRelease(mWinBackImg);
		mWinBackImg = null;

		imgRelease(mWinMsgImg);
		mWinMsgImg = null;

		imgRelease(mWinPointImg);
		mWinPointImg = null;

		imgRelease(mWinLeft);
		mWinLeft = null;

		imgRelease(mWinRight);
		mWinRight = null;

		imgRelease(mWinStrong);
		mWinStrong = null;

		if(unitData != null)
		{
			for(DataUnit u: unitData)
			{
				if(u != null)
				{
					imgRelease(u.chrImg);
					u.chrImg = null;
				}
			}
		}

		battle.release();
		battle = null;

		status.release();
		status = null;

		controller.release();
		controller = null;

		effect.release();
		effect = null;

		itemBox.release();
		itemBox = null;

		msgBox.release();
		msgBox = null;

		stage.release();
		stage = null;
	}

	/**
	 * Each overload accepts null and recycles everything it holds, recursing through nested
	 * arrays.
	 */
	public void imgRelease(Bitmap b)
	{
		if(b != null)
		{
			b.recycle();
		}
	}

	public void imgRelease(Bitmap[] b)
	{
		if(b != null)
		{
			for(Bitmap bmp: b)
			{
				imgRelease(bmp);
			}
		}
	}

	public void imgRelease(Bitmap[][] b)
	{
		if(b != null)
		{
			for(Bitmap[] bmp: b)
			{
				imgRelease(bmp);
			}
		}
	}

	public void imgRelease(LibImg img)
	{
		if(img != null)
		{
			img.release();
		}
	}

	//------------------------------
	//ゲーム終了表示
	//------------------------------
	private int gameOverX;
	private float gameOverY;
	private float gameOverMovePowerY;
	private int gameOverMoveCount;
	private int gameOverBoundCount;
	private int gameOverHeight;
	private int gameOverWidth;
	private Paint gameOverBackPaint;
	private RectF gameOverBackRect;
	private Bitmap gameOverBmp;
	/**
	 * Volatile: set by the decoding thread after gameOverBmp is assigned, so the draw thread sees
	 * the bitmap once it sees the flag.
	 */
	private volatile boolean gameOverShowFlag;
	boolean connectImgFlag;
	int readyCount;
	int result;
	int resultCount;
	int endWaitCount;


	/**
	 * Width 600 gives a height of 291 (600 / 463 * 225 = 291.58, truncated), and x is 70. The
	 * image starts just above the screen at -291 and must travel 601 pixels to y 310 in 30 frames,
	 * about 20.03 per frame.
	 */
	private void initGameOver()
	{
		gameOverBackRect = new RectF(0, 0, 800, 800);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAlpha(0);
		gameOverBackPaint = paint;
		gameOverWidth = 600;
		gameOverHeight = (int)((gameOverWidth / 463.0f) * 225.0f);
		gameOverX = (int)(800 * 0.0875f);
		gameOverY = - gameOverHeight;
		gameOverMoveCount = (int)(FPS * 1);
		float moveLength = 310 - gameOverY;
		gameOverMovePowerY = moveLength / gameOverMoveCount;
	}

	/**
	 * 1 selects the win image, 2 the lose image and any other value the draw image; decoding and
	 * scaling happen off the UI thread.
	 */
	private void showGameOver(int winer)
	{
		String itemName = "";
		if(winer == 1)
		{
			itemName = "online_win";
		}
		else if(winer == 2)
		{
			itemName = "online_lose";
		}
		else
		{
			itemName = "online_draw";
		}

		final int imgId = activity.getId(itemName, "drawable");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap b = BitmapFactory.decodeResource(resources, imgId);
				gameOverBmp = Bitmap.createScaledBitmap(b, gameOverWidth, gameOverHeight, true);
				b.recycle();
				gameOverShowFlag = true;
			}
		}).start();
	}

	/**
	 * Darkens the top 800 pixels by 5 alpha per frame until it reaches 175, which takes 35 frames.
	 */
	void drawGameOverBack(Canvas canvas)
	{
		if(gameOverShowFlag == true)
		{
			int alpha = gameOverBackPaint.getAlpha();
			if(alpha < 175)
			{
				alpha += 5;
				gameOverBackPaint.setAlpha(alpha);
			}

			canvas.drawRect(gameOverBackRect, gameOverBackPaint);
		}
	}

	/**
	 * The image falls for 30 frames and then bounces over the next three: +20.03 to about 330,
	 * then -10.02 twice, settling back at 310. The bounce starts the frame after the fall ends,
	 * because its block runs first.
	 */
	private void drawGameOverImg(Canvas canvas)
	{
		if(gameOverShowFlag == true)
		{
			if(gameOverBoundCount > 0)
			{
				gameOverBoundCount--;

				float plusY = gameOverMovePowerY;

				if(gameOverBoundCount < 2)
				{
					plusY = - gameOverMovePowerY / 2;
				}

				gameOverY += plusY;
			}

			if(gameOverMoveCount > 0)
			{
				gameOverMoveCount--;
				gameOverY += gameOverMovePowerY;
				if(gameOverMoveCount <= 0)
				{
					gameOverBoundCount = 3;
				}
			}

			canvas.drawBitmap(gameOverBmp, gameOverX, gameOverY, null);
		}
	}
}
