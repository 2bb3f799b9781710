/*
 * Runs a two-player battle screen as four numbered scenes: 1 loads both players' status, 2
 * prepares the stage and UDP sync, 3 is the battle, and 4 shows and reports the result. A
 * single-thread scheduled executor calls doUpdate about 30 times a second under mLock, then
 * requests a redraw; onDraw paints on a logical 800x1350 canvas scaled to the view. doUpdate moves
 * from scene 1 to 2 to 3 once its waiting conditions hold. The helper objects are all built with
 * this view, and unitData holds two units: index 0 is the local player and index 1 the opponent.
 * An opponent userId of zero or less makes a CPU battle, whose enemy is built from the player's
 * own status reply.
 */
package jp.peldavio.crash;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.peldavio.tet.TETViewLoading;

/**
 * Owns the shared battle state, the update loop, touch routing and the win-point and game-over
 * overlays.
 */
public class BattleView extends View 
{
	private static final long FPS = 30;
	/**
	 * Tick period in microseconds, 1000000/30 = 33333, matching the MICROSECONDS unit passed to
	 * scheduleAtFixedRate.
	 */
	private static final long INTERVAL = 1000*1000/FPS;
    private static final int WIN_TOP = 350;
    /**
     * animation() flips its frame counters when mAnimeCount goes past this, which happens every
     * 7th update.
     */
    private static final int ANIME_COUNT_SPD = 6;
    private int mAnimeCount;
    private Bitmap[] mConnectImg;
    private PointF mTouchPoint = new PointF();
    private PointF mTouchFirstPoint = new PointF();
    Resources resources;
    String lang;
    /**
     * Monitor held for the whole of each doUpdate tick; changeScene synchronizes on the view
     * itself instead.
     */
    private final Object mLock = new Object();
    boolean hostFlag;
    boolean firstSyncFlag;
    boolean enemyDataFlag;
    boolean connectImgFlag;
    boolean cpuBattle;
    int myResultId;
    /**
     * Holds the points loaded from the status reply until scene 4 replaces them with the points
     * earned in this battle.
     */
    int myWinPoint;
    int autoType;
    int result;
    /**
     * Each animeNumN cycles from 0 to N-1 and serves as a frame index for N-frame animations.
     */
    int animeNum2;
    int animeNum3;
    int animeNum4;
    int animeNum5;
    int animeNum9;
    int animeNum10;
    boolean animeChangeFlag;
    private ScheduledExecutorService mExecutor;
    private boolean startLoopFlag;
    float mScaleX;
    float mScaleY;
    BattleActivity activity;
    GameBattle battle;
    GameHelp help;
    LibHTTP libHTTP;
    LibUDP libUDP;
    GameDamage damage;
    GameEffect effect;
    GameMsgBox msgBox;
    GameItemBox itemBox;
	DataUnit[] unitData;
	boolean releaseFlag;
	int scene;
	
    private LibImg mWinBackImg;
	private LibImg mWinMsgImg;
	private LibImg mWinPointImg;
	private LibImg[] mWinNumImg;
	private LibImg mWinLeft;
	private LibImg mWinRight;
	private LibImg mWinStrong;
	private LibImg mEndBtn;
	private LibFrameText mResultLabel;
	private LibFrameText mSubResultLabel;
	private int mWinImgCount;
	/**
	 * A value of 1 forces the earned win points to 0 in scene 4.
	 */
	int connectErrorState;
	/**
	 * Either result flag makes the end button visible and touchable in scene 4.
	 */
	boolean resultOK;
	boolean resultNG;
	boolean strong;
	boolean veryStrong;
	private Bitmap[] mStatusBarImg;
    /**
     * Counts update ticks spent waiting in scene 1.
     */
    private long mHTTPcount;
    private long mResultCount;
    private int mEndWaitCount;

    /**
     * initData runs last because it needs the activity, resources and lang set just before it.
     */
    public BattleView(BattleActivity activity) 
    {
        super(activity);
        setClickable(true);
    	this.activity = activity;
    	resources = activity.getResources();
    	lang = activity.lang;
    	initData();
    }
    
    //シーン切り替え
	synchronized void changeScene(int scene) 
	{
	    // Re-entering the current scene is ignored, so setup such as the fetch threads or UDP
	    // start runs only once per scene.
	    if(this.scene == scene) return;
		// Final locals let the anonymous thread below read both units.
		final DataUnit my = unitData[0];//MY
		final DataUnit enemy = unitData[1];//相手
		// Clears the touch start point so a gesture begun in the previous scene does not carry
		// over.
		resetTouch();
		
		if(scene == 1)//プレイヤー情報取得
		{
			connectImgFlag = true;
			// The fetch runs off the calling thread; doUpdate polls both units' initFlag before it
			// advances to scene 2.
			new Thread(new Runnable()
			{public void run()
			{
				if(my.initFlag == false)
				{
					libHTTP.getUserStatus(my.userId);
				}
				// No request is sent for a CPU opponent (userId of zero or less), because its data
				// comes from the player's reply.
				if(enemy.userId > 0 && enemy.initFlag ==false)
				{
					libHTTP.getUserStatus(enemy.userId);
				}
			}}).start();
		}
		else if(scene == 2)//バトル開始準備
		{
		    activity.playBGM();
		    
			battle.createStage();//ステージ系データ生成、初回だけ読み込み
			
			itemBox.init();
			
			// Receiving starts in every battle, but the outgoing sync starts only against a real
			// opponent.
			libUDP.ReceiveStart();

			if(cpuBattle == false) 
				libUDP.sync();//出力開始、同期処理
		}else if(scene == 3)//メイン
		{
			activity.viewLoading.removeView();
			msgBox.openBox();
			
			battle.loadBackImg();
	        // Shows the banner for the win points loaded from the status reply; setWinPointHelp
	        // starts its 90-frame countdown.
	        if(activity.winPointEnable==1) 
	        	setWinPointHelp(myWinPoint);

			connectImgFlag = false;
			
			// Character and ball images must be loaded before initStatusBar, which wraps chrImg[0]
			// and ballImg in images.
			loadChrImg();//キャラ画像読み込み
			battle.loadWallImg();//壁画像読み込み
			initActionVal();
			initStatusBar();//ステータスバー
			battle.setObject();//背景画像、壁、点滅

			// Effect images load on their own thread so the scene switch does not wait for them.
			new Thread(new Runnable()
			{public void run()
			{
			    effect.loadImg();
			}}).start();
			
			// Sets the size and start position that showGameOver and drawGameOverImg rely on in
			// scene 4.
			initGameOver();
		}
		else if(scene == 4)//リザルト
		{
			if(this.scene == 4) return;
			showGameOver(result);
			itemBox.closeBoxAbs();
			msgBox.openBox();
			activity.setVolumeBGM(0.4f,0.4f);
			
			// With win points disabled, the end button is shown at once and nothing is sent.
			if(activity.winPointEnable == 0) resultNG = true;

			// The else binds to the inner if, so noPointFlag ends true only for a CPU battle with
			// useKey 0; a CPU battle with any other key, or any online battle, gives false.
			boolean noPointFlag = cpuBattle;
			if(noPointFlag)if(activity.useKey==0)noPointFlag = true;
			else noPointFlag = false;
			// Result 3 earns 2 points and result 2 earns 1, or 0 when noPointFlag is set; any
			// other result leaves myWinPoint unchanged.
			if(result == 3) 
			{
				if(noPointFlag)myWinPoint = 0;
				else myWinPoint = 2;
			}
			else if(result == 2) 
			{
				if(noPointFlag)myWinPoint = 0;
				else myWinPoint = 1;
			}
			if(connectErrorState == 1) myWinPoint = 0;
			
			if(activity.winPointEnable==1)
			{
			    String msg = "";
				int myPoint = myWinPoint;
				int item = itemBox.itemPoint;
				// Worked case: 2 result points plus 3 item points show a dialog with a total of 5;
				// a total of 0 shows no dialog.
				int sum = myPoint + item;
				String title = "";
				if(sum > 0){
					if("ja".equals(activity.lang))
					{
						title = " 勝点獲得";
						if(myPoint > 0) msg += "標準勝点"+" : "+myPoint+"\n";
						msg += "アイテムpt"+" : "+item+"\n\n";
						msg += "合計勝点"+" : "+sum;
					}else{
						title = " Get win points";
						if(myPoint > 0) msg += "Win points"+" : "+myPoint+"\n";
						msg += "Item points"+" : "+item+"\n\n";
						msg += "Total points"+" : "+sum;
					}
					activity.createDialog(title, msg, "OK");
				}

				//サーバーと通信スレッド立ち上げ
				new Thread(new Runnable()
				{public void run(){ 
					libHTTP.sendResult();//結果レポート
				}}).start();
				
				// The end button appears 1.5 seconds after the report thread starts, not when the
				// report finishes.
				activity.mHandler.postDelayed(new Runnable()
				{public void run()
				{
					resultOK = true;
				}}, 1500);//ずらす
			}
		}
		// The new scene is stored last, so every check above still sees the previous scene.
		this.scene = scene;
	}

	private void doUpdate() 
	{
		synchronized (mLock) 
		{
			// UDP is serviced on every tick, whatever the scene.
			libUDP.upDate();
		   	animation();

			// Works on a snapshot, because changeScene below can change this.scene partway
			// through.
			int s = this.scene;
			if(s == 1)//プレイヤー情報取得
			{
				final DataUnit my = unitData[0];//MY
				DataUnit enemy = unitData[1];//相手
				
				mHTTPcount++;
				// Stays in scene 1 until both units are marked loaded; a failed parse in setStatus
				// never sets the flag, so the wait continues.
				if(my.initFlag != true) return;
				if(enemy.initFlag != true) return;
				
				changeScene(2);
			}
			else if(s == 2)//バトル開始準備
			{
				boolean sync = false;
				// Online play needs both the first sync and the opponent's data; a CPU battle
				// skips both.
				if(firstSyncFlag && enemyDataFlag) 
	            {
	                sync = true;
	            }
				if(cpuBattle) sync = true;
				if(sync)changeScene(3);
			}
			else if(s == 3 || s == 4)//メイン、リザルト
			{
				help.upDate();
				// The battle stops updating once the result scene starts, while help and the boxes
				// keep running.
				if(scene == 3) battle.upDate();
				// Only one of the two boxes updates, and only while the other is closed (state 0);
				// if both are open, neither updates.
				if(msgBox.state == 0) itemBox.upDate();
				if(itemBox.state == 0) msgBox.upDate();
			}
		}
	}
	
	/**
	 * Runs on the UI thread without mLock, reading the state that the loop thread writes.
	 */
	public void onDraw(Canvas canvas) 
	{
		try
		{
			// Everything below is drawn in 800-wide logical coordinates.
			canvas.scale(mScaleX, mScaleY);
			canvas.drawRGB(0, 0, 0);
			if(scene == 3 || scene ==4) 
			{
				battle.draw(canvas);
				effect.draw(canvas);
				damage.draw(canvas);
				
				//勝点獲得
				if(mWinImgCount > 0)
				{       
					// The win-point countdown falls once per drawn frame, not once per update.
					--mWinImgCount;
					drawWinPoint(canvas);
				}
				drawGameOverImg(canvas);
				if(msgBox.state == 0)itemBox.draw(canvas);
				if(itemBox.state == 0)msgBox.draw(canvas);
				// animeNum4 ranges over 0..3, matching the four connecting frames.
				if(connectImgFlag)canvas.drawBitmap(mConnectImg[animeNum4], 40, 880, null);
				
				if(scene==4 && (resultOK || resultNG))mEndBtn.draw(canvas);
				help.draw(canvas);
				msgBox.drawTalk(canvas);
			}
		}catch (Exception e){e.printStackTrace();}
		
	}
	public boolean onTouchEvent( MotionEvent event ){ 
		// Touches are consumed but ignored before the battle scene and while resources are being
		// released.
		if(scene < 3 || releaseFlag) return true;
		mTouchPoint.x = event.getX();//タッチ座標保存
		mTouchPoint.y = event.getY();
		// Converts screen pixels to logical units; with a 1080-wide view the scale is 1.35, so x
		// 540 becomes 400.
		mTouchPoint.x /= mScaleX;
		mTouchPoint.y /= mScaleY;
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_DOWN:
		    mTouchFirstPoint.set(mTouchPoint.x, mTouchPoint.y);
			if(scene == 3 || scene ==4) help.touchFirst(mTouchFirstPoint, mTouchPoint);
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			help.touchUp();
			if(scene == 3) battle.touchUp(mTouchFirstPoint, mTouchPoint);
			else if(scene == 4 && (resultOK||resultNG))
			{
				// Exit needs both the press and the release inside the button, so sliding onto or
				// off it does nothing.
				if(mEndBtn.dst.contains(mTouchFirstPoint.x, mTouchFirstPoint.y))
				{
					if(mEndBtn.dst.contains(mTouchPoint.x, mTouchPoint.y))
					{
					    activity.exitGame();
					}
				}

			}
			// The same open-box exclusion as in doUpdate decides which box gets the release.
			if(msgBox.state == 0)itemBox.touchUp(mTouchFirstPoint, mTouchPoint);
			if(itemBox.state == 0)msgBox.touchUp(mTouchFirstPoint, mTouchPoint);
			break;
			
		case MotionEvent.ACTION_MOVE:
			help.touchMove(mTouchFirstPoint, mTouchPoint);
			if(scene == 3) battle.touchMove(mTouchFirstPoint, mTouchPoint);
			if(msgBox.state == 0)itemBox.touchMove(mTouchFirstPoint, mTouchPoint);
			if(itemBox.state == 0)msgBox.touchMove(mTouchFirstPoint, mTouchPoint);
			break;
		}
		return true;
	}
	
	public void resetTouch(){
		mTouchFirstPoint.set(0,0);
	}
	public void animation(){
		// Example: animeNum4 holds each of its 4 frames for 7 ticks, about 233 ms at 30 fps.
		if(++mAnimeCount > ANIME_COUNT_SPD)
		{
			mAnimeCount = 0;
			animeChangeFlag = !animeChangeFlag;
			if(++animeNum2 >= 2) animeNum2 = 0;
			if(++animeNum3 >= 3) animeNum3 = 0;
			if(++animeNum4 >= 4) animeNum4 = 0;
			if(++animeNum5 >= 5) animeNum5 = 0;
			if(++animeNum9 >= 9) animeNum9 = 0;
			if(++animeNum10 >= 10) animeNum10 = 0;
		}
	}
	
	public void setResultText(String r,String l){//結果表示
		// x 400 is the horizontal centre of the 800-wide logical canvas.
		mResultLabel.setCenterText(r, 400, 500);
		mSubResultLabel.setCenterText(l, 400, 400);
	}

	public void setResultNGtext(){
		String text = "";
		if("ja".equals(lang))
		{
			text = "結果の送信に失敗しました";
		}
		else text = "connect error";
		mSubResultLabel.setCenterText(text, 400, 400);
	}

	/**
	 * The first focus change is the first point where getWidth and getHeight are known, so
	 * scaling, scene 1 and the loop start here just once, guarded by startLoopFlag.
	 */
	@Override 
	public void onWindowFocusChanged(boolean hasWindowFocus) 
	{
		super.onWindowFocusChanged(hasWindowFocus);
		
		if (!startLoopFlag)
		{
			startLoopFlag = true;
			// Example: a 1080x1920 view gives scales of 1.35 and about 1.42.
			float scaleX = getWidth() / 800.0f;
			float scaleY = getHeight() / 1350.0f;
			mScaleX = scaleX;
			mScaleY = scaleY;
			// Scene 1 starts here, once the activity has made its loading view, which the status
			// replies fill in.
			changeScene(1);
			
			mExecutor = Executors.newSingleThreadScheduledExecutor();
			// Starts at once, with no delay, at a fixed rate of INTERVAL.
			mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS);
		}
	}
    
	private Runnable mMainLoop = new Runnable()
	{
        public void run() 
        {
        	// Once release2 sets releaseFlag, ticks stop touching the state that is being freed.
        	if(releaseFlag) return;//解放処理中
            doUpdate();
            // postInvalidate is used because this runs on the executor thread, not the UI thread.
            postInvalidate();
        }
    };

      
    void endLoop()
    {
    	// shutdownNow interrupts the loop, then the wait blocks until any running tick has
    	// finished.
    	mExecutor.shutdownNow();
        try 
        {
            mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } 
        catch (Exception e) {}
    }
    
    /**
     * type picks the unit (0 for the player, 1 for the opponent); text is the reply as
     * newline-separated fields read by index.
     */
    public void setStatus(int type,String text)//Http通信
    {
    	DataUnit unit = unitData[type];
    	// A duplicate reply for a unit that is already loaded is ignored.
    	if(unit.initFlag) return;
    	{
	    	try
	    	{
	    		String[] s = text.split("\n");
	    		String name = s[0];
	    		// Names longer than 10 characters are cut to their first 10.
	    		if(name.length()>10)name = name.substring(0, 10);
	    		unit.name = name;
	    		unit.lv = Integer.parseInt(s[1]);
	    		unit.maxHp = Integer.parseInt(s[2]);
	    		unit.hp = unit.maxHp;
                unit.atk = Integer.parseInt(s[4]);//攻撃
                unit.def = Integer.parseInt(s[5]);//防御
                unit.dex = Integer.parseInt(s[6]);//素早さ
                unit.job = s[7];
                unit.imgNum = s[9];
                // Fields 18 to 23 are trimmed before parsing; the earlier numeric fields are not.
                unit.ouenKouka[0] = Integer.parseInt(s[18].trim());//応援効果
                unit.ouenKouka[1] = Integer.parseInt(s[19].trim());
                unit.ouenKouka[2] = Integer.parseInt(s[20].trim());
                unit.itemKouka[0] = Integer.parseInt(s[21].trim());//持続系アイテム効果
                unit.itemKouka[1] = Integer.parseInt(s[22].trim());
                unit.itemKouka[2] = Integer.parseInt(s[23].trim());
                if(type == 0)
                {
                	//ID、勝点、アイテムデータ
                	myResultId = Integer.parseInt(s[11]);
                	myWinPoint = Integer.parseInt(s[12]);
                	itemBox.myItem = s[13];

                	//CPU戦の場合
                	if(cpuBattle)
                	{
                		// The CPU enemy's base stats come from fields 14 to 17 of the player's
                		// reply, not from a request of its own.
                		DataUnit enemy = unitData[1];
                		enemy.maxHp = Integer.parseInt(s[14].trim());
                		enemy.atk = Integer.parseInt(s[15].trim());
                		enemy.def = Integer.parseInt(s[16].trim());
                		enemy.dex = Integer.parseInt(s[17].trim());
                        // Example: cpuLevel 5 gives hosei 0.5, so a maxHp of 1000 becomes 1500 and
                        // dex is multiplied by 1.0; each compound assignment truncates the float
                        // product back to int.
                        int cpuLevel = new Random().nextInt(10)+1;//1~10
                        float hosei = cpuLevel/10.0f;//0.1 ~ 1
                        enemy.maxHp *= (1.0f + hosei);
                		enemy.atk   *= (2.9f + hosei);
                		enemy.def   *= (0.8f + hosei);
                		enemy.dex   *= (0.5f + hosei);
                		enemy.hp = enemy.maxHp;
                		battle.upDateHp(enemy, 0);
                        // Draws from 46 possible image names until one differs from the player's,
                        // so the loop ends almost at once.
                        while(true)
                        {
                			int rand1 = new Random().nextInt(23)+1;
                			int rand2 = new Random().nextInt(2)+1;
                			String npc = "c"+rand1+"_"+rand2;
                			if(!npc.equals(unit.imgNum))//自分のキャラとかぶらなければ抜ける
                			{
                            	enemy.imgNum = npc;//エネミー画像設定
                				break;
                			}
                        }
                		
                		enemy.initFlag = true;
            			final TETViewLoading viewLoading = activity.viewLoading;
                        viewLoading.setEnemyInfo(enemy.name);
                        viewLoading.setEnemyImg(0, enemy.imgNum);
                	}
                }
	    	}catch(Exception e)
	    	{
	    		e.printStackTrace();
	    		// On any parse or index failure the error dialog is posted to the UI handler and
	    		// the unit stays unloaded.
	    		final String title = "ja".equals(lang) ? " 通信エラー" : " Connection error";
	    		final String msg = "ja".equals(lang) ? "ステータスの取得に失敗しました" : "connect error";
	    		activity.mHandler.post(new Runnable()
	    		{public void run()
	    		{
	    			activity.createDialog(title, msg, "OK");
	    		}});
	    		return;
	    	}
    	}

		// Refreshes the HP bar, then sets initFlag, which releases the scene-1 wait.
		battle.upDateHp(unit, 0);
		unit.initFlag = true;

		//ローディング画面へ反映処理
		TETViewLoading viewLoading = activity.viewLoading;
		if(type == 0) 
		{
			viewLoading.setPlayerName(0,unit.name);
			viewLoading.setPlayerImg(0,unit.imgNum);
		}else{
			viewLoading.setEnemyInfo(unit.name);
			viewLoading.setEnemyImg(0,unit.imgNum);
		}
    }
    
    public void initStatusBar()
    {
    	// Rows are units (0 player, 1 opponent) and columns are atk, def, dex.
    	int[][] xx = new int[2][3];
    	DataUnit[] unitData = this.unitData;
    	DataUnit data1 = unitData[0];//1P
    	DataUnit data2 = unitData[1];//2P
    	int barW_p = 200;//ステータスバーの長さ
    	xx[0][0] = data1.atk;
    	xx[0][1] = data1.def;
    	xx[0][2] = data1.dex;
    	xx[1][0] = data2.atk;
    	xx[1][1] = data2.def;
    	xx[1][2] = data2.dex;
    	for(int i=0; i<=1; i++)
    	{
    		DataUnit unit = unitData[i];
    		unit.statusBar = new LibBar[3];
    		unit.ouenBar = new LibBar[3];
    		unit.itemBar = new LibBar[3];
    		int y0 = 1093;
        	// The player's bars start at x 413 and the opponent's at 187; rows sit at y 1093, 1128
        	// and 1163.
        	int x1 = 413 - i*226;
    		int space = 35;

    		for(int j=0; j<=2; j++)//3種ステータス
    		{
    			int bar1,bar2,bar3;//通常、応援系、アイテム系
    			float max;

    			max = xx[0][j]+xx[1][j];
    			// Each unit's bar is its share of the two units' combined stat times 200 px; atk
    			// 300 against 100 gives 150 and 50. If both stats are 0, the NaN casts to 0 and
    			// the bar is then clamped to 3.
    			bar1 = (int)(xx[i][j] *100/max /100*barW_p);//通常ステータスバー
    			bar2 = 0;
    			bar3 = 0;
    			
    			// Splits the bar into base, support and item parts; with atk 300, support 60 and
    			// item 30, a 150 px bar becomes 105 + 30 + 15.
    			if(unit.ouenKouka[j] > 0 || unit.itemKouka[j] > 0) 
    			{
    				float syou = xx[i][j];
    				float bJyouhen = (xx[i][j]-(unit.ouenKouka[j]+unit.itemKouka[j]))*100/syou;
    				float bOuen = unit.ouenKouka[j]*100/syou;
    				float bItem = unit.itemKouka[j]*100/syou;
    				bar2 = (int)(bOuen/100*bar1);
    				bar3 = (int)(bItem/100*bar1);
    				bar1 = (int)(bJyouhen/100*bar1);
    			}
    			// Each drawn segment is at least 3 px wide, so a tiny value still shows.
    			if(bar1 < 3) bar1 = 3;
    			unit.statusBar[j] = new LibBar
    					(x1,y0+space*j,bar1,24,mStatusBarImg[i],null, null,0);
    			if(unit.ouenKouka[j] > 0)
    			{
    				if(bar2 < 3) bar2 = 3;
    				unit.ouenBar[j] = new LibBar
    						(x1+bar1,y0+space*j,bar2,24,
    								mStatusBarImg[2],null, null,0);
    			}
    			if(unit.itemKouka[j] > 0)
    			{
    				if(bar3 < 3) bar3 = 3;
    				unit.itemBar[j] = new LibBar
    						(	x1+bar1+bar2,
    								y0+space*j,bar3,24,
    								mStatusBarImg[3],null, null,0);
    			}
    		}	
    	}

		// The player's portrait sits on the right at x 655 and the opponent's on the left at 45,
		// matching the bar sides.
		data1.stChrImg = new LibImg(data1.chrImg[0], 100,100);
		data1.stChrImg.setPos(655,1050);
		data2.stChrImg = new LibImg(data2.chrImg[0], 100,100);
		data2.stChrImg.setPos(45,1050);
		
		data1.stBallImg = new LibImg(data1.ballImg, 100,100);
		data1.stBallImg.setPos(655,1050);
		data2.stBallImg = new LibImg(data2.ballImg, 100,100);
		data2.stBallImg.setPos(45,1050);
		
    	int baseX = 433;
		String gage1;
		String gage2;
		String atk;
		String def;
		String dex;
		if("ja".equals(lang))
		{
			gage1 = "行動力";
			gage2 = "必殺ゲージ";
			atk = "攻撃力 ";
			def = "防御力 ";
			dex = "素早さ ";
		}else
		{
			gage1 = "Turn Gauge";
			gage2 = "SP Power Gauge";
			atk = "Strength ";
			def =  "Defense ";
			dex = "Dexterity ";
		}
		String noName;
		if("ja".equals(lang)) noName = "名前未設定";
		else noName = "no name";
		// A null or empty name is shown as the localized placeholder, and a CPU opponent is always
		// shown as "CPU".
		if(data1.name == null || "".equals(data1.name))
			data1.name = noName;
		if(data2.name == null || "".equals(data2.name))
			data2.name = noName;
		if(cpuBattle)data2.name = "CPU";
		
		data1.nameLabel.setCenterText(data1.name,baseX+80, 1028);
		data1.actLable.setCenterText(gage1,baseX+272, 1025);
		data1.sklLabel.setCenterText(gage2,baseX+272, 1175);

		data1.atkLabel.setLeftCenterText(atk + data1.atk,baseX, 1105);
		data1.defLabel.setLeftCenterText(def + data1.def,baseX, 1140);
		data1.dexLabel.setLeftCenterText(dex + data1.dex,baseX, 1175);
		
		// The opponent's labels reuse the player's layout, moved 226 px left (338 px for the gauge
		// captions).
		data2.nameLabel.setCenterText(data2.name,baseX-146, 1028);
		data2.actLable.setCenterText(gage1,baseX-338, 1025);
		data2.sklLabel.setCenterText(gage2,baseX-338, 1175);

		data2.atkLabel.setLeftCenterText(atk + data2.atk,baseX-226, 1105);
		data2.defLabel.setLeftCenterText(def + data2.def,baseX-226, 1140);
		data2.dexLabel.setLeftCenterText(dex + data2.dex,baseX-226, 1175);
		
    }
    
    public void initActionVal(){
    	float dexTotal = 0;
    	DataUnit[] unitData = this.unitData;
    	for(DataUnit unit : unitData)
    		dexTotal += unit.dex;
    	for(DataUnit unit : unitData)
    	{
    		// Each unit's share of total dex, clamped to 0.3..0.7, scales its gauge speed; dex 300
    		// against 100 gives 0.75 and 0.25, clamped to 70 and 30, or 42 and 18 in a CPU battle,
    		// where k is 60.
    		float hosei = unit.dex/dexTotal;
    		if(hosei < 0.3f)hosei = 0.3f;
    		if(hosei > 0.7f)hosei = 0.7f;
    		int k = 100;
            if(cpuBattle) k = 60;
            unit.actValPlus = (int)(k * hosei);//行動力ゲージ上昇スピード;
    	}
	}
    public void drawWinPoint(Canvas canvas){
    	int pa;
		// During the last 30 frames of the countdown, every banner image shares the back image's
		// alpha lowered by 10 per frame and clamped at 0.
		if(mWinImgCount < 30)
		{
			int a = mWinBackImg.paint.getAlpha();
			if(a > 0)
			{
				a-=10;
				if(a < 0)a = 0;
				pa = a;
				mWinBackImg.paint.setAlpha(pa);
				
				mWinMsgImg.paint.setAlpha(pa);
				mWinPointImg.paint.setAlpha(pa);
				for(int i = 0; i < mWinNumImg.length; ++i)
					mWinNumImg[i].paint.setAlpha(pa);
				mWinLeft.paint.setAlpha(pa);
				mWinRight.paint.setAlpha(pa);
				mWinStrong.paint.setAlpha(pa);
			}
			
		}
		mWinBackImg.draw(canvas);
		mWinMsgImg.draw(canvas);
		mWinPointImg.draw(canvas);
		for(int i = 0; i < mWinNumImg.length; ++i)
			mWinNumImg[i].draw(canvas);
		
		// The side flourishes animate between two frames via animeNum2; the bonus image draws both
		// of its frames together.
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

    public void setWinPointHelp(int points)
    {
		// The thresholds only ever set these flags, so once set they stay true.
		if(points >= 9) strong = true;
		if(points >= 12) veryStrong = true;
        String packName = activity.getPackageName();
        Resources res = resources;
    	String pa = String.valueOf(points);
    	int len = pa.length();
    	mWinNumImg = new LibImg[len];

    	// Digits are placed right to left: for 12, i = 0 loads "s2" at x 522 and i = 1 loads "s1"
    	// at 484.
    	for(int i = 0; i < len; ++i)
    	{
    		int a = len-i;
    		int id = res.getIdentifier("s" + Integer.parseInt(pa.substring(a-1,a)),"drawable",packName);
            Bitmap img1 = BitmapFactory.decodeResource(res,id);

    		mWinNumImg[i] = new LibImg(img1, 40, 48);
    		mWinNumImg[i].setPos(522-i*38, 396);
    	}
    	mWinImgCount = 90;
    }
    
    private void loadChrImg()
    {
    	int n = 2;
    	for(int i=0; i<n; i++)
    	{
    		DataUnit unit = unitData[i];
    		// Unit 0 uses "b" images and unit 1 "a" images; imgNum "c12_1" gives "b12_1".
    		String h = unit.idx==0 ? "b" : "a";
    		String line = h + unit.imgNum.split("c")[1];//画像番号取得
    		int id = resources.getIdentifier(line, "drawable", activity.getPackageName());
    		Bitmap bmp = BitmapFactory.decodeResource(resources, id);
    		// Each source bitmap is recycled once its 100x100 copy exists.
    		unit.chrImg[0] = Bitmap.createScaledBitmap(bmp, 100, 100, true);
    		unit.width = unit.chrImg[0].getWidth();
    		unit.height = unit.chrImg[0].getHeight();
    		bmp.recycle();
    		
    		//必殺技ボール
    		int id2 = 0;
    		int hp = unit.maxHp;
    		// The ball tier grows with maxHp; for example 200000 falls in the 150001..300000 band
    		// and loads ball2.
    		if(hp <= 50000) id2 = 0;
    		else if(hp <= 150000) id2 = 1;
    		else if(hp <= 300000) id2 = 2;
    		else if(hp <= 600000) id2 = 3;
    		else if(hp <= 1000000) id2 = 4;
    		else id2 = 5;
    		id = resources.getIdentifier("ball"+id2, "drawable", activity.getPackageName());
    		bmp = BitmapFactory.decodeResource(resources, id);
    		unit.ballImg = Bitmap.createScaledBitmap(bmp, 100, 100, true);
    		bmp.recycle();
    	}
    }
   

    private void initData()
    {
    	BattleActivity act = activity;
    	int n = 2;
    	// Creates the two units, their labels, bars and shared bitmaps, the overlay images and the
    	// helpers, then copies the connection data for both players from the activity.
    	DataUnit[] unitData = new DataUnit[n];
		this.unitData = unitData;
		unitData[0] = new DataUnit();
		unitData[1] = new DataUnit();

		unitData[0].idx = 0;
		unitData[1].idx = 1;

    	Bitmap actionBar2 = BitmapFactory.decodeResource(resources,act.getId("action_bar2","drawable"));
    	Bitmap actionBar = BitmapFactory.decodeResource(resources,act.getId("action_bar","drawable"));
    	Bitmap skillBar2 = BitmapFactory.decodeResource(resources,act.getId("skill_bar2_coop","drawable"));
    	Bitmap skillBar = BitmapFactory.decodeResource(resources,act.getId("skill_bar_coop","drawable"));
    	Bitmap hpBar2 = BitmapFactory.decodeResource(resources,act.getId("hp_bar2","drawable"));
    	Bitmap hpBar = BitmapFactory.decodeResource(resources,act.getId("hp_bar","drawable"));
    	Bitmap hpBar_red = BitmapFactory.decodeResource(resources,act.getId("hp_bar_red","drawable"));
    		
    	for(int i=0; i<n; i++)
    	{
    		DataUnit unit = unitData[i];

    		unit.hpLabel = new LibFrameText(24);
    		unit.nameLabel = new LibFrameText(24);
    		unit.actLable = new LibFrameText(17);
    		unit.sklLabel = new LibFrameText(17);
    		unit.atkLabel = new LibFrameText(17);
    		unit.defLabel = new LibFrameText(17);
    		unit.dexLabel = new LibFrameText(17);

    		// Action and skill bars start at x 635 for the player and 25 for the opponent.
    		int x = 635 - i*610;//Pスタート座標
    		int x2 = x;
    		int y = 1013;
    		int y2 = 1163;//2段目
    		unit.actBar = new LibBar(x,y,140,24,actionBar2,actionBar, null,0);
    		unit.sklBar = new LibBar(x2,y2,140,24,skillBar2,skillBar, null,0);
    		unit.hpBar = new LibBar(413-i*226,1050,200,24,hpBar2,hpBar, hpBar_red, 35);
    		
    		unit.chrImg = new Bitmap[1];
    		unit.deathLabel = new LibFrameText(24);
    		unit.deathLabel.paint.setColor(Color.RED);
    	}
    	
    	Bitmap[] bmp = new Bitmap[4];
    	mStatusBarImg = bmp;
    	int id1 = act.getId("my_status_bar","drawable");
    	bmp[0] = BitmapFactory.decodeResource(resources,id1);//(1pステータス)
    	id1 = act.getId("enemy_status_bar","drawable");
    	bmp[1] = BitmapFactory.decodeResource(resources,id1);//(2pステータス)
    	id1 = act.getId("ouen_status_bar","drawable");
    	bmp[2] = BitmapFactory.decodeResource(resources, id1);//(応援)
    	id1 = act.getId("item_status_bar","drawable");
    	bmp[3] = BitmapFactory.decodeResource(resources, id1);//(アイテム)
    	
    	//接続画像
    	mConnectImg = new Bitmap[4];
    	for(int i = 0; i < 4; ++i)
    	{
    		int id2 = resources.getIdentifier("connecting"+i,"drawable",
    				act.getPackageName());
			Bitmap img = BitmapFactory.decodeResource(resources,id2);
			mConnectImg[i] = Bitmap.createScaledBitmap(img, 450, 72, true);
			img.recycle();
    	}
    	
    	//勝利敗北ボタン
    	Bitmap btn = null;
		if("ja".equals(lang)) btn = BitmapFactory.decodeResource(resources,
				act.getId("end_button_ja","drawable"));
		else	btn = BitmapFactory.decodeResource(resources,
				act.getId("end_button_en","drawable"));
		mEndBtn = new LibImg(btn, 287, 124);
		mEndBtn.setPos(256, 570);
		mResultLabel = new LibFrameText(80);
		mResultLabel.paintStroke.setStrokeWidth(9);
		mSubResultLabel = new LibFrameText(50);
		mSubResultLabel.paintStroke.setStrokeWidth(5);
		//メッセージ
		int resId = act.getId("point_back","drawable");
    	Bitmap img = BitmapFactory.decodeResource(resources,resId);
    	mWinBackImg = new LibImg(img, 740, 120);
    	mWinBackImg.setPos(30,360);
    	if("ja".equals(lang)) img = BitmapFactory.decodeResource(resources,
    			act.getId("point_text0","drawable"));
    	else img = BitmapFactory.decodeResource(resources,
    			act.getId("point_text0_en","drawable"));
    	mWinMsgImg = new LibImg(img, 293, 30);
    	mWinMsgImg.setPos(124, 405);
    	if("ja".equals(lang))
    	{
    		img = BitmapFactory.decodeResource(
    				resources,	act.getId("point_text1","drawable"));
    		mWinPointImg = new LibImg(img, 52, 30);
    	}
    	else
    	{
    		img = BitmapFactory.decodeResource(
    				resources, act.getId("point_text1_en","drawable"));
    		mWinPointImg = new LibImg(img, 108, 30);
    	}
    	mWinPointImg.setPos(571, 405);
    	
    	Bitmap[] imgArr = new Bitmap[2];
    	int resIdA = act.getId("f1","drawable");
    	imgArr[0] = BitmapFactory.decodeResource(resources,resIdA);
    	resIdA = act.getId("f2","drawable");
    	imgArr[1] = BitmapFactory.decodeResource(resources,resIdA);
    	mWinLeft = new LibImg(imgArr, 150, 120);
    	mWinLeft.setPos(2, 280);
    	
    	imgArr = new Bitmap[2];
    	resIdA = act.getId("f3","drawable");
    	imgArr[0] = BitmapFactory.decodeResource(resources,resIdA);
    	resIdA = act.getId("f4","drawable");
    	imgArr[1] = BitmapFactory.decodeResource(resources,resIdA);
    	mWinRight = new LibImg(imgArr, 150, 120);
    	mWinRight.setPos(648, 280);
    	
    	imgArr = new Bitmap[2];
    	resIdA = act.getId("bonus_back","drawable");
    	imgArr[0] = BitmapFactory.decodeResource(resources,resIdA);
    	if("ja".equals(lang))
    	{
    		resIdA = act.getId("bonus_text","drawable");
    		imgArr[1] = BitmapFactory.decodeResource(resources,resIdA);
    	}
    	else
    	{
    		resIdA = act.getId("bonus_text_en","drawable");
    		imgArr[1] = BitmapFactory.decodeResource(resources,resIdA);
    	}
    	mWinStrong = new LibImg(imgArr, 250, 121);
    	mWinStrong.setPos(140, 290);
    	
    	// The helpers are built after every bitmap and label above, since each gets this view.
    	libHTTP = new LibHTTP(this);
    	libUDP = new LibUDP(this);
    	damage = new GameDamage(this);
    	effect = new GameEffect(this);
    	msgBox = new GameMsgBox(this);
    	itemBox = new GameItemBox(this);
    	battle = new GameBattle(this);
    	help = new GameHelp(this);
    	
    	DataUnit data1 = unitData[0];//自分
    	DataUnit data2 = unitData[1];//相手
    	//ユーザーデータからステータスを設定する
        data1.userId = activity.userId[0];
        data1.selialId = String.valueOf(data1.userId);
        data1.localIp = activity.localIp[0];
        data1.globalIp = activity.globalIp[0];
        data1.port = activity.portNum[0];
        
        data2.userId = activity.userId[1];
        data2.selialId = String.valueOf(data2.userId);
        data2.localIp = activity.localIp[1];
        data2.globalIp = activity.globalIp[1];
        data2.port = activity.portNum[1];

        // Players behind the same global IP reach each other by local IP; otherwise the global IP
        // is used.
        if(data2.globalIp.equals(data1.globalIp))//同じIP
        	data2.useIp = data2.localIp;
        else data2.useIp = data2.globalIp;
        // Runs after useIp is set for the opponent.
        libUDP.copySocket();
	
    	// Against a CPU this side always hosts; online, the lower userId hosts, and equal ids give
    	// no host on this side.
    	if(data2.userId <= 0)
		{
			cpuBattle = true;//CPUとのバトルの場合
			hostFlag = true;
		} 
    	else if(data1.userId < data2.userId) hostFlag = true;
    	else hostFlag = false;
	}
    
    void release2() 
    {
    	// Set first, so the main loop and touch handling stop before the bitmaps are recycled.
    	releaseFlag = true;
		// Any exception ends the release silently, skipping everything after the failing step.
		try
		{
	    	arrImgRelease(mStatusBarImg);
	    	mStatusBarImg = null;
	    	arrImgRelease(mConnectImg);mConnectImg = null;
	    	battle.release();
	    	effect.release();
	    	msgBox.release();
	    	itemBox.release();

	    	for(DataUnit unit : unitData)
	    	{
	    		unit.actBar.release();
	    		unit.sklBar.release();
	    		unit.hpBar.release();
	    		arrImgRelease(unit.chrImg);
	    		unit.stChrImg.release();
	    		unit.sklOkImg.release();
	    		imgRelease(unit.ballImg);
	    	}
	    	
			if(mWinBackImg != null)  {mWinBackImg.release();mWinBackImg=null;} 
			if(mWinMsgImg != null) {mWinMsgImg.release();} 
			if(mWinPointImg!= null){mWinPointImg.release();}
			if(mWinLeft != null){mWinLeft.release();}
			if(mWinRight != null)  {mWinRight.release();}
			if(mWinStrong != null) {mWinStrong.release();}
		}
		catch (Exception e){}
    }
    
    public void imgRelease(Bitmap img)
    {
    	// A null bitmap is skipped.
    	if(img != null)img.recycle();
    }
    
    public void arrImgRelease(Bitmap[] bmp)
    {
    	// Both a null array and null entries are skipped.
    	if(bmp == null) return;
    	for(Bitmap b : bmp) 
    	{
    		if(b != null) b.recycle();
    	}
    }
    
    
    
    
    //ゲームオーバー表示-------------------------------------------------------------
    
    private RectF gameOverBackRect;
    private Paint gameOverBackPaint;
    private boolean gameOverShowFlag;
    
    private Bitmap gameOverBmp;
    private int gameOverWidth;
    private int gameOverHeight;
    private float gameOverY;
    private int gameOverX;
    private float gameOverMovePowerY;
    private int gameOverMoveCount;
    private int gameOverBoundCount;
    
    private void initGameOver() 
    {
    	// 800 x 0.0875 places the image at x 70.
    	float gameOverXRate = 0.0875f;//調整係数
    	gameOverBackRect = new RectF(0,0,800,1010);
    	Paint p = new Paint();
    	p.setColor(Color.BLACK);
    	p.setAlpha(0);
    	gameOverBackPaint = p;//背景
    	gameOverWidth = 600;
    	// Keeps the 463:225 aspect ratio: 600 wide gives 291 high after truncation.
    	gameOverHeight = (int)(gameOverWidth/463.0f*225.0f);
    	gameOverX = (int)(800*gameOverXRate);
    	
    	//画像の高さ分下げておく
    	gameOverY = -gameOverHeight;
    	gameOverMoveCount = (int)(FPS*1.0f);
    	// Over 30 frames, each step is (310 + 291) / 30, about 20 px, bringing the image down to y
    	// 310.
    	gameOverMovePowerY = (310-gameOverY)/gameOverMoveCount;
    }
    private void showGameOver(int result) 
    {
    	String res = "";
    	switch(result) 
    	{
    	case 1:res = "online_win";break;
    	case 2:res = "online_lose";break;
    	case 3:res = "online_draw";break;
    	// Any value other than 1, 2 or 3 uses the draw image.
    	default:res = "online_draw";break;
    	}
    	final int imgId = activity.getId(res,"drawable");
    	//別スレッドで画像読み込み
		new Thread(new Runnable()
    	{public void run()
    	{
    		Bitmap bmpTemp = BitmapFactory.decodeResource(resources,imgId);
    		// The bitmap is assigned before the show flag, so drawing begins only after it is
    		// loaded.
    		gameOverBmp = Bitmap.createScaledBitmap(bmpTemp, gameOverWidth, gameOverHeight,true);
    		bmpTemp.recycle();
    		gameOverShowFlag = true;
    	}}).start();
    }
    void drawGameOverBack(Canvas canvas)
    {
    	if(gameOverShowFlag)
    	{
        	int a = gameOverBackPaint.getAlpha();
        	// Alpha rises by 5 per frame until it reaches 175, taking 35 frames from 0.
        	if(a < 175)
        	{
        		a+=5;
        		gameOverBackPaint.setAlpha(a);
        	}
    		canvas.drawRect(gameOverBackRect, gameOverBackPaint);
    	}
    }
    private void drawGameOverImg(Canvas canvas) 
    {
    	if(gameOverShowFlag)
    	{
    		// The bounce runs after the drop: the next frame moves down about 20 px, then two
    		// frames each move up half of that, ending back at 310.
    		if(gameOverBoundCount > 0)
    		{
    			gameOverBoundCount--;
    			float move;
    			if(gameOverBoundCount < 2)move = -gameOverMovePowerY/2;
    			else move = gameOverMovePowerY;
    			gameOverY += move;//跳ねる
    		}

    		if(gameOverMoveCount > 0)
    		{
    			gameOverMoveCount--;
    			gameOverY += gameOverMovePowerY;
    			
    			// Starts the 3-frame bounce on the frame where the drop ends.
    			if(gameOverMoveCount <= 0)
    			{
    				gameOverBoundCount = 3;//回数
    			}
    		}
    		canvas.drawBitmap(gameOverBmp, gameOverX, gameOverY, null);
    	}
	}
}
