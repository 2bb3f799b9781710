/*
 * Surface view that holds the two users' connection data and drives the chat screen. It copies the
 * activity's arrays into two DataUnit entries, makes the user with the lower userId the host, and
 * chooses the peer's address. It then creates the menu, HTTP, UDP and message helpers and enters
 * scene 1, which starts UDP receiving and a sync. Once the surface exists, a single-thread
 * executor runs update then draw about 30 times a second in an 800x1300 design space. Scene 1
 * turns into scene 2 when firstSyncFlag becomes true.
 */
package jp.peldavio.chat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {

	MainActivity activity;
	Menu menu;
	LibUDP libUDP;
	LibHTTP libHTTP;
	UserMsg userMsg;
	Resources resources;

	//スレッド管理用
	boolean hostFlag;
	private static final long FPS = 30; //目標FPS
	/**
	 * Period in microseconds: 1,000,000 / 30 = 33,333.
	 */
	private static final long INTERVAL = 1000*1000/FPS; //FPSから求めた更新間隔
	private ScheduledExecutorService mExecutor;

	int scene; //ゲーム進行状態 1:接続中 2:チャット中 3:切断
	private float mScaleX;
	private float mScaleY;

	//キャラクタID
	//0 Me
	//1 Your

	DataUnit[] unitData;
	private PointF mTouchDesignScale = new PointF();
	private PointF mTouchPoint = new PointF();
	private PointF mTouchBeganPoint = new PointF();
	/**
	 * Polled by doUpdate in scene 1; once true, the view switches to scene 2.
	 */
	boolean firstSyncFlag;

	/**
	 * Held for each update step on the loop thread.
	 */
	private final Object mLock = new Object(); //スレッド制御用ロックオブジェクト
	boolean releaseFlag;

	private Runnable mMainLoop = new Runnable() {
		@Override
		public void run() {
			doUpdate();
			doDraw();
		}
	};
	private SurfaceHolder mSurfaceHolder;

	public MainView(MainActivity parentActivity) {
		super(parentActivity);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		setClickable(true);
		activity = parentActivity;
		resources = activity.getResources();
		// Must run before the helpers are built and before changeScene, since it copies the
		// activity's arrays first.
		initData();
		menu = new Menu(this);
		libHTTP = new LibHTTP(this);
		libUDP = new LibUDP(this);
		userMsg = new UserMsg(this);

		// Comes after libUDP is constructed, because scene 1 calls copySocket, ReceiveStart and
		// sendSync on it.
		changeScene(1); // シーン移行
	}

	public void changeScene(int nextScene){ //ゲーム進行状態切り替え
		Log.v("テスト","シーン変更" + nextScene);
		if(nextScene==1){
			if(hostFlag==true){
				Log.v("テスト","ホストです");
			}
			 else{
				Log.v("テスト","ゲストです");
			}
			libUDP.copySocket();
			libUDP.ReceiveStart();
			libUDP.sendSync();

		}
		else if(nextScene==2){
			userMsg.setMsg("つながりました。\nあいさつをしましょう。",2);
		}
		else if(nextScene==3){
			// The disconnect message is added only on the first switch to scene 3, not on repeats.
			if (scene!=3) {
				userMsg.setMsg("相手との接続が切れました。",2);
			}
		}
		scene = nextScene;
		Log.v("テスト", "シーン変更 完了" + nextScene);

	}

	private void doUpdate() {
		synchronized(mLock){
			libUDP.upDate();
			if(scene==1){
				if(firstSyncFlag==true){
					changeScene(2);
				}
			}
			else if(scene == 2){

			}
		}
	}

	private void doDraw() {
		Canvas canvas = null;
		try {
			canvas = mSurfaceHolder.lockCanvas();//描画ロック
			// Scaling lets the helpers draw in 800x1300 design units whatever the surface size.
			canvas.scale(mScaleX,mScaleY);//長さを拡張
			canvas.drawARGB(255,200,240,240);//背景一色

			userMsg.draw(canvas);
			menu.draw(canvas);

		} finally {
			if (canvas != null) {
				mSurfaceHolder.unlockCanvasAndPost(canvas);//描画アンロック
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		/* 指の座標を取得 */
		mTouchPoint.x = event.getX()*mTouchDesignScale.x;
		mTouchPoint.y = event.getY()*mTouchDesignScale.y;

		/* タッチの種類に応じて処理を分岐 */
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouchBeganPoint.set(mTouchPoint.x, mTouchPoint.y);
				break;
			case MotionEvent.ACTION_MOVE:
				// Scrolls by comparing the touch-down y with the current y.
				userMsg.slideScreen(mTouchBeganPoint.y,mTouchPoint.y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// On release or cancel, both the start and end points go to the menu and image tap
				// handling, then scrolling ends.
				menu.touchUp(mTouchBeganPoint,mTouchPoint);
				userMsg.touchImg(mTouchBeganPoint, mTouchPoint);
				userMsg.slideEnd();
				break;
		}

		return true;
	}

	public void sendMsg(String msg){
		userMsg.setMsg(msg, 0);
		libUDP.sendMsg(msg);
	}

	public void sendImg(Bitmap img){
		// The image is shown locally first, then posted over HTTP; resultImgURL passes the
		// resulting URL on through UDP.
		userMsg.setImg(img, 0);
		libHTTP.postBitmap(img);
	}

	public void resultImgURL(String url){
		libUDP.sendImgUrl(url);
	}

	//通信データの初期化
	private void initData(){
		//まず一次元配列確保
		unitData = new DataUnit[2];
		DataUnit[] tmpUsers =new DataUnit[2];

		DataUnit unit0 = new DataUnit();
		DataUnit unit1 = new DataUnit();
		tmpUsers[0] = unit0;
		tmpUsers[1] = unit1;

		//ユーザーIDの格納


		for(int i = 0; i< 2; i++){

			unitData[i] = tmpUsers[i];
			unitData[i].idx = i;

			//チャット用ID
			unitData[i].userId = activity.userId[i];

			//IP
			unitData[i].globalIp = activity.globalIp[i];
			unitData[i].localIp = activity.localIp[i];
			unitData[i].port = activity.portNum[i];


		}

		// Host is the lower userId; equal ids make both sides guests.
		if(unit0.userId<unit1.userId){
			hostFlag = true;
		}
		else{
			hostFlag = false;
		}
		try {
			//同じグローバルIPならローカルIPを使う
			if (unit1.globalIp.equals(unit0.globalIp)) {
				unit1.useIp = unit1.localIp;
			} else {
				unit1.useIp = unit1.globalIp;
			}
		}catch(Exception e){
			Log.v("テスト","IPセット "+e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		//設計サイズ 800x1300
		mScaleX = getWidth() / 800.0f;
		mScaleY = getHeight() / 1300.0f;

		mTouchDesignScale.x = 800.0f / getWidth();
		mTouchDesignScale.y = 1300.0f / getHeight();
		mExecutor = Executors.newSingleThreadScheduledExecutor(); //スレッド作成
		mExecutor.scheduleAtFixedRate(mMainLoop, 0, INTERVAL, TimeUnit.MICROSECONDS); //スレッド実行
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		/**
		スレッド終了方法

		シャットダウンリクエスト発行
		スレッド終了まで無限ループ
		終了できなければ唯の例外処理
		*/
		mExecutor.shutdownNow();
		try{
			mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		}
		catch (Exception e){
		}
		//大片付け
		if(releaseFlag == true) {
			release();
		}
	}

	private void release(){

	}
}
