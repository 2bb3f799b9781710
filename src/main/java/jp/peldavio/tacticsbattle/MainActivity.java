/*
 * Hosts a two-player battle screen, first building both player records from the launching intent
 * and then fitting one game view, centered, inside a fixed 1440×2560 design area. onCreate runs a
 * set order: read the intent, build the player records, lay out the view, capture the network
 * state, then build the draggable strategy window. That window reads the game view's layout
 * params, so initLayout must run before it. Helper methods convert design coordinates into pixels
 * using scaleX and scaleY, and post dialogs and view additions through the shared handler. Network
 * changes and onPause both flag the local player as disconnected, and onPause then closes the
 * activity after a short delay.
 */
package jp.peldavio.tacticsbattle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.peldavio.action.BattleActivity;
import jp.peldavio.common.Util;
import jp.peldavio.tet.TETImgView;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETView;
import jp.peldavio.tet.TETViewLoading;

import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Main-thread handler; the dialogs and the design-size view additions are queued through it,
	 * so they run after the current message finishes.
	 */
	Handler		handler;
	/**
	 * Pixels per design unit on each axis, set once in initLayout and used by every design-size
	 * helper.
	 */
	private  float scaleX;
	private  float scaleY;
	private RelativeLayout mainLayout;
	private MainView mainView;
	TETViewLoading viewLoading;
	public int useKey;
	long bootTime;
	
	/**
	 * my is always index 0 and enemy index 1 of unitData; both stay null if createPlayerData
	 * throws.
	 */
	DataUnit my;
	DataUnit enemy;
	DataUnit[] unitData;
	String gameName;
	int[]	userId;
	String[]	globalIp;
	String[]	localIp;
	int[]	portNum;
	int itemPointW;
	int itemPointS;
	private BattleActivity.NetworkStatus  networkStatus;
	private BroadcastReceiver connectivityActionReceiver;
	static final int GAME_NUM = 1;
	boolean isJapan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bootTime = System.currentTimeMillis();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		handler = new Handler();
		
		initIntentData();

		if( 1 == GAME_NUM ) {
			gameName =  "タクティクスバトル";
		} else {
			gameName =  "Tactics Battle";
		}
		
		try {
			// Failures here (missing intent arrays, host lookup) are caught and shown as a dialog.
			// Because initLayout has not run yet, that dialog reports scene 99.
			unitData = createPlayerData();
			my = unitData[0];
			enemy = unitData[1];
		} catch (Exception e) {
			showStackTraceDialog(e);
		}
		
		initLayout();
		
		setNetworkEvent();
		
		initViewStrategy(mainView);

		viewLoading = new TETViewLoading(this);
		viewLoading.initView(1,this);
		viewLoading.setBattleName("タクティクス シングル戦");
	}
	
	/**
	 * Marks the local player as disconnected at once; after 100 ms exitGame decides whether to
	 * stop the game loop and finish.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if( my != null ) {
			my.isDisconnect = true;
		}
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				public void run() {
					exitGame();
				}
			}, 100);
		}

	}
	/**
	 * Ends the game only while the window still has focus and the activity is not already
	 * finishing. A second call after finish() therefore returns at once.
	 */
	void exitGame() {
       	if( isFinishing() == true ) return;
			
    	if( hasWindowFocus() == true ){
			if( mainView != null ){
				mainView.endLoop();		// ゲームスレッド中断
			}
			finish();
			
		}
    }
	/**
	 * インテントデータの受け取り
	 */
	private void initIntentData() {
		Intent intent = getIntent();
		// Only the exact extra "ja" turns on the Japanese dialog texts; configLang separately sets
		// the app locale through Util.
		isJapan = "ja".equals(intent.getStringExtra("lang"));

		userId = intent.getIntArrayExtra("userId");
		globalIp = intent.getStringArrayExtra("globalIp");
		localIp = intent.getStringArrayExtra("localIp");
		portNum = intent.getIntArrayExtra("port");
		itemPointW = intent.getIntExtra("itemPointW", 0);
		itemPointS = intent.getIntExtra("itemPointS", 0);
		useKey = intent.getIntExtra("useKey", 0);
		int configLang = intent.getIntExtra("configLang", 0);	// 設定言語
		// 言語設定の読み込み
		Util.setLocale( getApplicationContext(), configLang );
	}
	/**
	 * インテントデータの作成
	 */
	private void initIntentDataTest() {
		isJapan = true;
		userId =new int[2];
		globalIp = new String[2];
		localIp = new String[2];
		portNum = new int[2];
		userId[0] = 5404252;
		//相手ユーザーIDが0なのでnpc
		userId[1] = 0;
		itemPointW = 11;
		itemPointS = 50;
	}
	/**
	 * Builds both player records from the four parallel intent arrays, each of which needs at
	 * least two entries. It then decides CPU mode, the host, and the enemy's address.
	 */
	DataUnit[] createPlayerData() throws Exception {
		DataUnit[] pData = new DataUnit[2];
		for(int i=0;i<2;i++){
			DataUnit dataU = new DataUnit();
			dataU.idx = i;
			dataU.userId = userId[i];
			dataU.globalIp = globalIp[i];
			dataU.localIp = localIp[i];
			dataU.portNum = portNum[i];
			pData[i] = dataU;
		}
		
		DataUnit dataMy = pData[0];
		DataUnit dataEnemy = pData[1];
		
		dataMy.isMy = true;
		
		// 相手IDが０の場合、CPU設定
		String ip = dataEnemy.globalIp;
		// The opponent counts as CPU when its id is zero or negative, or its global IP is null,
		// "0" or empty. No address lookup is made in that case.
		dataEnemy.isCPU = dataEnemy.userId <= 0 || ip == null || "0".equals(ip) || "".equals(ip);
		if( dataEnemy.isCPU == true ) {
			// CPUが host
			dataMy.isHost = true;
		} else {
			// ユーザーIDが小さい方がホスト
			if (dataMy.userId <= dataEnemy.userId) {
				dataMy.isHost = true;	// 自分がホストの場合
							
			} else {
				dataEnemy.isHost = true;
			}
			
			// グローバルIPが同じ場合はローカルIPを選択
			if( dataMy.globalIp.equals(dataEnemy.globalIp) == true ) {
				dataEnemy.inetAddress = InetAddress.getByName( dataEnemy.localIp );	
			} else {
				dataEnemy.inetAddress = InetAddress.getByName( dataEnemy.globalIp );
			}
		}
		return pData;
	}
	
	void TEST() {
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();
		mainLayout.removeView(mainView);
		mainLayout.addView(mainView, param);
	}
	private int viewMarginX;
	private int viewMarginY;
	/**
	 * Fits the largest 1440:2560 rectangle inside the display and stores the leftover space as a
	 * centering margin. Example: a 1080×1800 display has rate 0.6, which is above 0.5625. So viewW
	 * = 1800×0.5625 = 1012.5, viewH = 1800, viewMarginX = 33, and both scales come out near 0.703.
	 */
	private void initLayout() {
		mainLayout = new RelativeLayout(this);
		// The root RelativeLayout fills the window. Every later real-size view is positioned by
		// top-left margins within it.
		addContentView( mainLayout, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		float sizeX = point.x;
		float sizeY = point.y;
		
		float viewW;
		float viewH;
		float baseRate = 1440f / 2560f;	// ベースの幅高さ倍率
		float deviceRate = sizeX / sizeY;	// デバイスの幅高さ倍率
		
		// デバイスとベースの幅高さ倍率がどっちが大きいか処理分け
		if(deviceRate > baseRate ){
			viewW = sizeY * baseRate ;	// デバイスのY軸サイズにあわせる
			viewH = sizeY;
			
			// Only one of the two margins is ever set, so the other stays 0 and the view touches
			// those two edges.
			viewMarginX = (int) ((sizeX-viewW)/2);
			
		}else{
			viewW = sizeX;
			viewH = sizeX / baseRate;	// デバイスのX軸サイズにあわせる
			
			viewMarginY = (int) ((sizeY-viewH)/2);
		}
		scaleX = viewW/1440;
		scaleY = viewH/2560f;
		
		mainView = new MainView(this);
		addViewRealSize(mainView,0,0,(int)viewW ,(int)viewH,false);
		
	}
	/**
	 * Adds the centering margin to the given offset, so callers pass coordinates relative to the
	 * game view. When idx2 is true the child goes in at index 2, which needs at least two children
	 * already present.
	 */
	private void addViewRealSize(View v, int tx, int ty, int width, int height, boolean idx2){
		tx += viewMarginX;
		ty += viewMarginY;
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, height);
		p.setMargins(tx, ty, 0 , 0);
		if(idx2){
			mainLayout.addView(v,2, p);
		}else{
			mainLayout.addView(v,p);
		}
	}
	void addViewDesignSize(final View v, final float x, final float y, final float width, final float height){
		addViewDesignSize(v,x,y,width,height,false);
	}
	/**
	 * Posted rather than run at once so it can be called off the main thread. Fractions are
	 * truncated, e.g. x = 100 at scale 0.703 gives tx = 70.
	 */
	void addViewDesignSize(final View v,final float x,final float y,final float width,final float height,final boolean idx2){
		handler.post(new Runnable() {
			public void run() {
				int tx = (int) (x * scaleX);
				int ty = (int) (y * scaleY);
				int w = (int) (width * scaleX);
				int h = (int) (height * scaleY);
				
				addViewRealSize( v,  tx,  ty,  w, h,idx2);
			}
		});
	}


	/**
	 * Unlike the root-layout overload, this one adds no centering margin, because the offsets are
	 * relative to the given layout.
	 */
	private void addViewRealSize(ViewGroup layout, View v, int tx, int ty, int width, int height){
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, height);
		p.setMargins(tx, ty, 0 , 0);
		layout.addView(v,p);
	}
	void addViewDesignSize(final ViewGroup layout, final View v,final float x,final float y, final float width, final float height){
		handler.post(new Runnable() {
			public void run() {
				int tx = (int) (x * scaleX);
				int ty = (int) (y * scaleY);
				int w = (int) (width * scaleX);
				int h = (int) (height * scaleY);
				
				addViewRealSize( layout, v,  tx,  ty,  w, h);
			}
		});
	}
	/**
	 * Applies immediately and casts the existing params, so the view must already be attached with
	 * margin-capable params. A view queued through addViewDesignSize may not be attached yet.
	 */
	void setViewDesignPos(View v, float x, float y) {

		int tx = (int) (x * scaleX);
		int ty = (int) (y * scaleY);
		MarginLayoutParams param = (MarginLayoutParams) v.getLayoutParams();
		param.setMargins(tx, ty, 0, 0);
		v.setLayoutParams(param);
	}
	void setViewDesignSize(View v, float width, float height) {
		int w = (int) (width * scaleX );
		int h = (int) (height * scaleY);
		MarginLayoutParams param = (MarginLayoutParams) v.getLayoutParams();
		param.height = h;
		param.width = w;
		v.setLayoutParams(param);
	}
	/**
	 * Uses the smaller of the two scales so text never overflows either axis. For example, size 40
	 * at scale 0.703 gives about 28 px.
	 */
	void setFontSize(TextView tv,float size){
		float fontScale = scaleY;
		if(scaleX < scaleY ) fontScale = scaleX;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size*fontScale);
	}
	/**
	 * Safe to call from any thread because the builder is only configured and shown inside the
	 * posted runnable. The dialog can be closed only by its button.
	 */
	void showDiaLog( final String titleText, final String msgText, final String btnText ) {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog , int which) {
            	dialog.dismiss();
            }
        };
        
        handler.post(new Runnable() {
			public void run() {
				try {
		            dialog.setTitle(titleText);
		            dialog.setMessage(msgText);            
		            dialog.setCancelable(false);
		            dialog.setPositiveButton(btnText, listener);
		            AlertDialog ad = dialog.create();
		            ad.setCanceledOnTouchOutside(false);
		            ad.show();
				}catch (Exception e) {
					e.printStackTrace();
					Util.log( "ダイアログ EX " + e );
				}
            }
        });
	}
	/**
	 * The standard-points line appears only when winPoint is positive. For example, winPoint 30
	 * with itemPoint 11 shows a total of 41, and winPoint 0 shows only the item and total lines.
	 */
	void showWinPointDiaLog( int winPoint ) {
		String detail = "";
		String title = "";
		int itemPoint = my.itemPoint;
		int allPoint = winPoint + itemPoint;
		if( isJapan == true ) {
			if( winPoint > 0 ) {
				detail += "標準勝点 : " + winPoint + "\n";
			}
			detail += "アイテムpt : " + itemPoint + "\n\n";
			detail += "合計勝点 : " + allPoint;
			title = " 勝点獲得";
		} else {
			if( winPoint > 0 ) {
				detail += "Win points : " + winPoint + "\n";
			}
			detail += "Item points : " + itemPoint + "\n\n";
			detail += "Total points : " + allPoint;
			title = " Get win points";
			
		}
		showDiaLog( title, detail, "OK");
	}
	/**
	 * Reads get_gold and get_ex from the result JSON, treating missing or null keys as 0. A dialog
	 * appears only when at least one is nonzero. Malformed JSON is printed and otherwise ignored.
	 */
	void showDailyDiaLog(String json) {
		Util.log("結果送信の戻り =" + json);
		try {
			JSONObject jsonRoot = new JSONObject(json);
			
			int playerGold = 0;
			int winPoint = 0;
			
			if (!jsonRoot.isNull("get_gold")) {
				playerGold = jsonRoot.getInt("get_gold");
			}
			if (!jsonRoot.isNull("get_ex")) {
				winPoint = jsonRoot.getInt("get_ex");
			}
			
			if (playerGold != 0 || winPoint != 0 ) {
				String detail = "";
				String title = "";
				
				if( isJapan == true ) {
					title = "デイリー達成！";
					detail = "獲得ゴールド：" + playerGold + "G\n";
					detail+= "獲得経験値：" + winPoint + "exp";
				} else {
					title = " Daily achieved！";
					detail = "get Gold：" + playerGold + "G\n";
					detail+= "get Exp：" + winPoint + "exp";
				}
				
				showDiaLog( title, detail, "OK");
			}
			
		}catch( Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Dereferences mainView and my without checks, so it assumes both layout and player creation
	 * succeeded.
	 */
	void showGameInitFailureDialog() {
		MainView render = mainView;
		StringBuilder strBuilder = new StringBuilder(500);
		strBuilder.append(gameName + " Ver [" + getVersionNum() + "]\n");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE );
        String date = sdf.format(new Date(System.currentTimeMillis()));
        strBuilder.append(date + "\n");
        strBuilder.append("\nGame init failure [" + render.scene + "]\n");
        strBuilder.append(my.userId);
        
        if( my.isInitStatus == true ) {
        	strBuilder.append("...success");
        } else {
        	strBuilder.append("...failure");
        }
        strBuilder.append("\ndata1 = ");
        strBuilder.append(render.isInitData1);
        strBuilder.append("\ndata2 = ");
        strBuilder.append(render.isInitData2);
		showDiaLog(	"ERROR", strBuilder.toString(),"OK" );
	}
	/**
	 * scene 99 marks a failure raised before the game view existed.
	 */
	void showStackTraceDialog( Exception e ) {
		int scene = 99;
		if (mainView != null) {
			scene = mainView.scene;
		}
		StringBuilder strBuilder = new StringBuilder(600);
		String title = "Stack [" + scene + "] " + gameName + " Ver [" + getVersionNum() + "]";
		strBuilder.append(title + "\n");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE );
        String date = sdf.format(new Date(System.currentTimeMillis()));
        strBuilder.append(date);
		
		StringWriter sw = new StringWriter();
        PrintWriter  pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        String msg = sw.toString();
        Util.log( "★★ スタック =" + msg );
        // The trace is cut to its first 350 characters to keep the dialog readable; the full text
        // has already gone to the log.
        if ( msg.length() > 350) {
        	msg =  msg.substring(0, 350);
        }
        
        showDiaLog(	strBuilder.toString(), msg ,"OK" );
	}
	int getId(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}
	/**
	 * Removes the dots from versionName and parses the digits, so "1.2.3" becomes 123. Any
	 * failure, such as a missing name or non-numeric parts, yields 9999.
	 */
	int getVersionNum() {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName() , PackageManager.GET_META_DATA );
			String verText = packageInfo.versionName.replaceAll("\\.","");
			versionCode = Integer.parseInt(verText);
		}catch (Exception e) {
			versionCode = 9999;
		}
		return  versionCode;
	}
	/**
	 * Saves the status at registration time as the baseline that every later broadcast is compared
	 * against.
	 */
	public void setNetworkEvent() {
		// 現在の状態取得
		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		networkStatus = getConnectedState(networkInfo);
		
		connectivityActionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
				boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
				
				BattleActivity.NetworkStatus networkType = getConnectedState(activeNetwork);
				onConnectedChanged(isConnected, networkType);
			}
		};
		
		registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	/**
	 * Any status that differs from the baseline, including a switch between Wi-Fi and mobile or a
	 * drop to OFF, marks the local player as disconnected. The flag is never cleared here.
	 */
	private void onConnectedChanged(boolean isConnected, BattleActivity.NetworkStatus networkType){
		if(networkType.equals(networkStatus)){
			return;
		}
		if( my != null ) {
			my.isDisconnect = true;
		}
	}
	/**
	 * Returns OFF for a null or unconnected network. Mobile variants split into LTE and MOBILE by
	 * subtype. Types not listed, such as Ethernet, also fall through to OFF.
	 */
	public BattleActivity.NetworkStatus getConnectedState(NetworkInfo networkInfo){
		BattleActivity.NetworkStatus  result = BattleActivity.NetworkStatus.OFF;
		
		if ( networkInfo != null && networkInfo.isConnected() == true ) {
			switch (networkInfo.getType()) {
		
			case ConnectivityManager.TYPE_MOBILE:  
			case ConnectivityManager.TYPE_MOBILE_DUN: 
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL: 
				if (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
					result = BattleActivity.NetworkStatus.LTE;   //LTE
				} else {
					result = BattleActivity.NetworkStatus.MOBILE;
				}
				break;
				
			case ConnectivityManager.TYPE_WIMAX: 
				result = BattleActivity.NetworkStatus.WIMAX; //WiMAX
				break;
			case ConnectivityManager.TYPE_WIFI:  
				result = BattleActivity.NetworkStatus.WIFI;  //WiFi
				break;
			}
		}
		return result;
	}	
	public int getStrId(String strName) {
		String packageName = getPackageName();
		return getResources().getIdentifier( strName, "string", packageName );
	}
	public enum NetworkStatus {
		OFF,
		MOBILE,		
		WIFI,
		WIMAX,
		LTE,
	}
	protected TETView viewStrategy;
	private TETLabel strategyLabel;
	private ArrayList<TETImgView> strategyBtnList;
	/**
	 * Builds a window half the game view's width holding four icons and a close button. Example:
	 * viewWidth 1012 gives w 506, margin 12, buttons 111 px wide at x 12, 135, 258 and 381, a
	 * close button of 88 px at x 415, and a window height of 211.
	 */
	protected void initViewStrategy(View view) {
		ViewGroup.MarginLayoutParams viewParam = (ViewGroup.MarginLayoutParams) view
				.getLayoutParams();
		int viewWidth = viewParam.width;
		int viewHeight = viewParam.height;
		int viewMarginLeft = viewParam.leftMargin;
		int viewMarginTop = viewParam.topMargin;

		int w = (int) (viewWidth * 0.5f);

		int btnMargin = w / 41;
		int btnWidth = (w - btnMargin * 5) / 4;
		int btnTop = btnMargin + btnWidth;

		//  閉じるボタン
		int closeBtnSize = (int)(btnWidth * 0.8f);
		int closeBtnLeft = w - (w / 164 + closeBtnSize);
		
		int h = btnTop + closeBtnSize;
		int posX = (viewWidth - w) / 2 + viewMarginLeft;
		// The window is centered horizontally and vertically on the point 70% down the game view,
		// offset by the view's centering margin.
		int posY = (int) (viewHeight * 0.7f) + viewMarginTop - h / 2 ;

		final StrategyWindow window = new StrategyWindow(this);
		window.frame(0, 0, w, h);
		window.setWillNotDraw(false);	// viewGroupはonDraw呼ばれない対策
		window.setClickable(true);
		// Created hidden; nothing in this class makes it visible again once onTapStrategyClose
		// hides it.
		window.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		addContentView(window, params);
		window.setTranslationX(posX);
		window.setTranslationY(posY);
		
		GradientDrawable draw = new GradientDrawable();
		draw.setStroke(w/205, Color.WHITE);
		draw.setCornerRadius(w/27.3f);
		draw.setColor(Color.BLACK);
		window.setBackground(draw);
		
		// ドラッグ移動の範囲
		window.limitLeft = viewMarginLeft;
		window.limitTop =	viewMarginTop;
		window.limitRight=	viewMarginLeft + viewWidth - w;
		window.limitBottom = viewMarginTop + viewHeight - h;

		viewStrategy = window;
		
		// アイコン生成
		final int max = 4;	// 数
		strategyBtnList = new ArrayList<TETImgView>(max);
		for (int i = 0; i < max; i++) {
			int type = i + 1;
			TETImgView view1 = new TETImgView(this);
			view1.frame(i * btnTop + btnMargin, btnMargin, btnWidth, btnWidth);
			view1.loadImageName("online_auto_b"+ type);
			float alpha = 0.5f;
			// Icon 3 is dimmed to 0.1, gets no tag or listener, and is left out of
			// strategyBtnList, so it cannot be chosen.
			if( type == 3 ) alpha = 0.1f;
			view1.setAlpha(alpha);
			
			window.addView(view1);

			if( type != 3 ) {
				view1.setTag(type);
				view1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps are ignored while scaleFlag is set, so ending a drag over an icon
						// does not also select it.
						if (window.scaleFlag == false) {
							onTapBtnStrategy((Integer) v.getTag());
						}
					}
				});
				strategyBtnList.add(view1);
			}
		}

		//  closeボタン生成
		TETImgView closeButton = new TETImgView(this);
		closeButton.frame(closeBtnLeft, btnTop, closeBtnSize, closeBtnSize);
		closeButton.loadImageName("btn_close");
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (window.scaleFlag == false) {
					onTapStrategyClose();
				}
			}
		});
		window.addView(closeButton);
		
		float fontS = w/15f;
		int fontX = w/55;
		int fontY = btnTop + closeBtnSize/2;
		
		TETLabel label = new TETLabel();
		label.paint = TETLabel.createPaint(fontS,Color.WHITE);
		label.setPos(fontX,fontY);
		strategyLabel = label;
		
		// Selects type 4 at start-up, which sets mainView.autoType and the label before the user
		// touches anything.
		onTapBtnStrategy(4);
	}
	
	/**
	 * Highlights the chosen icon at full alpha and dims the others to 0.5. It then loads the
	 * string resource battle_auto_type plus the type number, and hands the type to the game view.
	 * getTag is cast without checks, which holds because only tagged icons are in the list.
	 */
	private void onTapBtnStrategy(int type) {
		for (TETImgView view : strategyBtnList) {
			int tag = (Integer) view.getTag();
			float alpha = 0.5f;
			if (tag == type) {
				alpha = 1.0f;
			}
			view.setAlpha(alpha);
		}
		
		String key = "battle_auto_type" + type;
		int id = getStrId(key);
		String str = getResources().getString(id);
		strategyLabel.setText(str);
		viewStrategy.invalidate();
		
		mainView.autoType = type;
	}
	private void onTapStrategyClose() {
		viewStrategy.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Draggable container whose only painting is the strategy label. Dragging is detected in
	 * dispatchTouchEvent, so child buttons still receive the same events.
	 */
	private class StrategyWindow extends TETView {
		private int limitLeft;
		private int limitTop;
		private int limitRight;
		private int limitBottom;
		private boolean scaleFlag;
		
		/**
		 * Touch position at ACTION_DOWN in the window's own coordinates; each move is measured
		 * against it.
		 */
		private PointF touchFirst = new PointF();
		
		private StrategyWindow(Context context) {
			super(context);

		}
		@Override
		public void onDraw(Canvas canvas) {
			strategyLabel.drawCanvas(canvas);
		}
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				scaleFlag = false;
				touchFirst.set(x, y);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				float scale = 20;
				float dx = x - touchFirst.x;
				float dy = y - touchFirst.y;
				// Movement beyond 20 px from the down point starts a drag and enlarges the window
				// to 110% as feedback.
				if(scaleFlag == false && Math.abs(dx) > scale || Math.abs(dy) > scale ) {
						scaleFlag = true;
						setScaleX(1.1f);
						setScaleY(1.1f);
				}
				if (scaleFlag == true) {
					
					// Adds the offset to the current translation and clamps each axis to its
					// limits, so the window cannot leave the game view.
					float posX = getTranslationX() + dx;
					float posY = getTranslationY() + dy;
					if (posX < limitLeft) {
						posX = limitLeft;
					} else if (posX > limitRight) {
						posX = limitRight;
					}
					if (posY < limitTop) {
						posY = limitTop;
					} else if (posY > limitBottom) {
						posY = limitBottom;
					}

					setTranslationX(posX);
					setTranslationY(posY);

				}
				
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				// Restores normal size on release or cancel. scaleFlag stays set until the next
				// ACTION_DOWN, which blocks the click that may follow this release.
				setScaleX(1.0f);
				setScaleY(1.0f);
				break;
			}
			
			}
			// Passing every event on lets child views still see taps, while the drag logic above
			// only watches.
			return super.dispatchTouchEvent(event);
		}
		
	}
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean  flag = false;
    	if( keyCode == KeyEvent.KEYCODE_BACK) {
    		flag = true;
    	}
    	return flag;
    }
}
