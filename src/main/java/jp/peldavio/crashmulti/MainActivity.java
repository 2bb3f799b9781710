/*
 * Hosts one battle screen. onCreate reads match data from the launching Intent and sound settings
 * from the "config" preferences, then builds a MainView fitted to at most 9:16 and a draggable
 * strategy window laid over it. A handler callback fires after 60 seconds and shows a boot error
 * dialog if MainView's scene is still below 3; showErrorDialog and exitGame cancel it. exitGame
 * stops the MainView loop, releases its sound and UDP, and finishes. The strategy buttons store
 * the chosen auto-battle type in MainView.autoType and show its localized name in the window's
 * label.
 */
package jp.peldavio.crashmulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.peldavio.common.Util;
import jp.peldavio.tet.TETImgView;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETView;
import jp.peldavio.tet.TETViewLoading;

import org.json.JSONObject;

public class MainActivity extends Activity {

	String battleName;
	boolean JAPAN;
	
	static final int GAME_ID=11;
	static final int GAME_ID2=4;
	
	long bootTime;
	
	int[] userId;
	String backImgUrl;
	
	int gameSetting;
	boolean configBgm, configSe;
	
	int myArmyId, enemyArmyId, enemyId[],itemPointW,itemPointS;
	
	int winPoint,winPointEnable;
	String[] globalIp,localIp;
	int[] portNum,isCpu;
	
	
	//btn(MainView)関連
	private MainView mainView;
	/**
	 * mainViewX is set only when the view is narrowed and centred; mainViewY is never assigned
	 * here, so it stays 0.
	 */
	private int mainViewX,mainViewY,mainViewWidth,mainViewHeight;
	
	//作戦変更ダイアログ（あるいはポップアップ）
	protected TETView viewStrategy;
	private TETLabel strategyLabel;
	private ArrayList<TETImgView> strategyBtnList;
	
	//loading,name
	TETViewLoading viewLoading;
	
	/**
	 * Created on the main thread in onCreate, so runnables posted to it run on the UI thread.
	 */
	Handler handler;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bootTime=System.currentTimeMillis();
		
		//スリープしない設定
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		handler=new Handler();
		// Posted before anything else loads, so a start-up that stalls for a minute still reaches
		// the error dialog.
		setErrorDialog60sec();
		
		// Must run before the loop below and before MainView is built, because it fills userId,
		// configBgm and configSe.
		initIntentData();
		
		//未設定(0以下)のIDはマイナスのIDにする
		for (int i = 0; i < userId.length; i++) {
			// Gives each missing ID a distinct negative value from its slot: slot 0 becomes -1 and
			// slot 2 becomes -3.
			if (userId[i] <= 0) {
				userId[i] = -1 * (i + 1);
			}
		}
		
		//btn(MainView)関連
		
		JAPAN=true;
		// JAPAN was just set to true, replacing the value read from the Intent, so the Japanese
		// name is chosen here.
		if(JAPAN){
			
			
		battleName="クラッシュ 軍団戦";
		
		}else{
		battleName="Crash Army";
		}
		
		// Created before initLayout adds it to the layout and before initViewStrategy writes its
		// autoType.
		mainView=new MainView(this);
		
		initLayout();
		
		initViewStrategy();
		
		viewLoading=new TETViewLoading(this);
		viewLoading.initView(4,this);
		viewLoading.setBattleName("クラッシュ 軍団戦");
	}
	
	

	void showErrorDialog(final int status) {
		
		// Cancels the pending 60-second check so only this dialog appears.
		deleteErrorDialog();
		
		// Posted to the main-thread handler so the dialog is shown on the UI thread wherever this
		// is called from.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Util.showDialogBattleBootError(MainActivity.this, status);
			}
		});
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if(mainView!=null){
			mainView.release2();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// exitGame runs here only when destruction was not started by finish() and the window
		// still has focus.
		if (!isFinishing()) {
			if(hasWindowFocus()){
			exitGame();
			}
		}
	}
	
	
	private void initIntentData() {
		Intent intent = getIntent();
		JAPAN=("ja".equals(intent.getStringExtra("lang")));
		final int configLang=intent.getIntExtra("configLang", 0);
		Util.setLocale(getApplicationContext(),configLang);
		
		userId=intent.getIntArrayExtra("userId");
		globalIp=intent.getStringArrayExtra("globalIp");
		localIp=intent.getStringArrayExtra("localIp");
		portNum=intent.getIntArrayExtra("port");
		isCpu=intent.getIntArrayExtra("isCpu");
		enemyId=intent.getIntArrayExtra("enemyId");
		
		myArmyId = intent.getIntExtra("gunId", 0);
		enemyArmyId = intent.getIntExtra("enemyGunId", 0);

		gameSetting=intent.getIntExtra("gameSetting", 0);
		
		winPoint = intent.getIntExtra("winPoint", 0);
		winPointEnable = intent.getIntExtra("winPointEnable", 0);
		itemPointW = intent.getIntExtra("itemPointW", 0);
		itemPointS = intent.getIntExtra("itemPointS", 0);
		backImgUrl = intent.getStringExtra("bgImg");
		
		// Both settings default to true when nothing was saved; LibSound reads them through
		// MainView.activity.
		SharedPreferences sp=getSharedPreferences("config", Context.MODE_PRIVATE);
		configBgm=sp.getBoolean("bgmCheck", true);
		configSe=sp.getBoolean("seCheck", true);
	}
	
	
	private void initLayout() {
		RelativeLayout base=new RelativeLayout(this);
		base.setBackgroundColor(Color.BLACK);
		setContentView(base);
		
		//適応したViewのサイズを取得するにはRelativeLayout.LayoutParamsを使う。
		Display display=getWindowManager().getDefaultDisplay();
		Point size=new Point();
		display.getSize(size);
		
		float realDisplayW=size.x;
		float realDisplayH=size.y;
		int vw,vh;//viewの実際の描画の値
		RelativeLayout.LayoutParams params;
		
		//9:16より横長の場合は幅を詰めて中央に寄せる
		if(realDisplayW/realDisplayH>0.5625f){
			vh=(int) realDisplayH;
			vw=(int) (vh*0.5625f);
			int margin=(int) ((realDisplayW-vw)/2);
			params=new RelativeLayout.LayoutParams(vw,vh);
			params.setMargins(margin,0,0,0);
			base.addView(mainView,params);
			mainViewX=margin;
		}else{
			base.addView(mainView);
			vw=(int) realDisplayW;
			vh=(int) realDisplayH;
		}
		// Stored for initViewStrategy, which sizes the strategy window and its drag limits from
		// them.
		mainViewWidth=vw;
		mainViewHeight=vh;
	}
	
	
	void exitGame() {
		
		deleteErrorDialog();
		
		if (mainView != null) {
			
			mainView.endLoop();
			
			try {
				// release declares Exception, so it is caught here to let the UDP shutdown and
				// finish() still run.
				mainView.sound.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (mainView.udp != null) {
				mainView.udp.killUDP();
			}
		}
		finish();
	}
	
	
		//別クラスでも使える
		public int getId(String name,String str){
			// getIdentifier returns 0 when no resource has that name and type.
			return getResources().getIdentifier(name,str, getPackageName());
		}
	
	
	void setErrorDialog60sec(){
		// 60*1000 ms is one minute.
		handler.postDelayed(runnableShowErrorDialog,60*1000);
	}
	
	
	void deleteErrorDialog(){
		if(handler!=null){
			handler.removeCallbacks(runnableShowErrorDialog);
		}
	}
	
	
	private Runnable runnableShowErrorDialog = new Runnable(){
		public void run(){
				
				if(mainView!=null){
					
					// Scenes below 3 count as still starting, and the scene number is passed as
					// the error status.
					if(mainView.scene<3){
						Util.showDialogBattleBootError(MainActivity.this, mainView.scene);
					}

				}
			
		}
	};
	
	void showDiaLog(final String title,final String msg) {
	Util.log("showSTACK "+msg);
	
		try{
		
		// The builder and listener are made on the calling thread; the dialog itself is built and
		// shown in the posted runnable on the UI thread.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final DialogInterface.OnClickListener onClick=new
				android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}};
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					builder.setTitle(title);
					builder.setMessage(msg);
					builder.setCancelable(false);
					builder.setPositiveButton("OK",onClick);
					
					final AlertDialog dialog1 = builder.create();
					dialog1.setCanceledOnTouchOutside(false);
					dialog1.show();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		}catch(Exception e){
		}
	}
	
	
	/**
	 * jsonで{get_gold:12,get_ex:34}のような値を受け取る
	 * intのデフォルト値は0。0の場合はダイアログは出さない
	 * @param jsonStr
	 */
	void showDailyDiaLog(String jsonStr){
		try {
			final JSONObject json=new JSONObject(jsonStr);
			String title,msg;
			int gold,exp;
			// isNull is true for a missing key too, so absent values count as 0. For example,
			// {"get_gold":12} gives gold 12 and exp 0 and still shows a dialog, while {} shows
			// none.
			gold=(json.isNull("get_gold"))?0:json.getInt("get_gold");
			exp=(json.isNull("get_ex"))?0:json.getInt("get_ex");
			if(gold!=0||exp!=0){
				if(JAPAN){
					title="デイリー達成！";
					msg="獲得ゴールド："+gold+"G\n獲得経験値："+exp+"exp";
				}else{
					title=" Daily achieved！";
					msg="get Gold："+gold+"G\nget Exp："+exp+"exp";
				}
				showDiaLog(title,msg);
			}
		}catch (Exception e) {
		}
	}
	
	
	int getVersionNum(){
		try {
			PackageInfo info=getPackageManager().getPackageInfo(this.getPackageName(),PackageManager.GET_META_DATA);
			String version = info.versionName;//バージョン取得（String）バージョンコード:versionCode
			// The dots are stripped and the digits joined, so "1.2.3" gives 123 and "1.10" gives
			// 110; any failure returns 9999.
			version=version.replaceAll("\\.","");
			return Integer.parseInt(version);
	
		} catch (Exception e) {
			return 9999;
		}
	}
	
	
	
	void showInitErrorDialog(){
	}
	
	
	void showStackTraceDialog(Exception e){
	}

public int getStrId(String str){
	final String packageName=getPackageName();
	final int id=getResources().getIdentifier(str,"string",packageName);
	return id;
}


//========================================
//　作戦変更
//========================================

/*
作戦Viewのみwindowにしておく。ここにそれだけ入れる。
*/
private class StrategyWindow extends TETView{

	/**
	 * Set only on ACTION_DOWN. Event coordinates are relative to this view, which moves with each
	 * step, so the offset from this point works as the drag distance of each move.
	 */
	private PointF touchFirst = new PointF();
	/**
	 * Becomes true once a drag starts; the button listeners check it so a drag is not also taken
	 * as a tap.
	 */
	private boolean scaleFlag;
	/**
	 * Translation bounds that keep the window inside MainView's area; initViewStrategy fills them.
	 */
	private int limitLeft,limitTop,limitRight,limitBottom;
	
	private StrategyWindow(Context c){
		super(c);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		
		strategyLabel.drawCanvas(canvas);
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		
		final float x=event.getX();
        final float y=event.getY();
        //現在の座標を持ってくる
        
        final int action=event.getAction();
        
       switch(action){
            case MotionEvent.ACTION_DOWN://押した時
            	scaleFlag=false;
            	//これが起点となる。
            	touchFirst.set(x, y);
            break;
            
            case MotionEvent.ACTION_MOVE://ドラッグ時
            	final float subX=x-touchFirst.x;
            	final float subY=y-touchFirst.y;
            	
            	// A move of more than 20 pixels on either axis starts the drag and enlarges the
            	// window to 110% as feedback.
            	if(!scaleFlag&&Math.abs(subX)>20||Math.abs(subY)>20){
            		scaleFlag=true;
            		setScaleX(1.1f);
            		setScaleY(1.1f);
            	}
            	
            	if(scaleFlag){
            		float currentX,currentY;
            		currentX=getTranslationX()+subX;
            		currentY=getTranslationY()+subY;
            		
            		// Clamps the position; with limitLeft 0 and limitRight 540, a target of -30
            		// becomes 0 and 600 becomes 540.
            		if(currentX<limitLeft){
            			currentX=limitLeft;
            		}else if(currentX>limitRight){
            			currentX=limitRight;
            		}
            		
            		if(currentY<limitTop){
            			currentY=limitTop;
            		}else if(currentY>limitBottom){
            			currentY=limitBottom;
            		}
            		
            		setTranslationX(currentX);
            		setTranslationY(currentY);
            	}
            break;
            
            case MotionEvent.ACTION_UP://離したとき
            case MotionEvent.ACTION_CANCEL:
            	   // Restores normal size. scaleFlag stays set until the next ACTION_DOWN, so a
            	   // click fired by this release after a drag is ignored.
            	   this.setScaleX(1.0f);
               this.setScaleY(1.0f);
            break;
       }
       
       // Every event is passed on, so the child buttons still receive taps.
       return super.dispatchTouchEvent(event);
	}
}


protected void initViewStrategy(){

final int vw=mainViewWidth;
final int vh=mainViewHeight;
// Worked layout: with vw=1080, w=540, w2=13, w3=(540-65)/4=118, dx=131, closeW=94, w4=3,
// closeX=443 and h=225.
final int w=(int) (vw*0.5f);
final int w2=w/41;
final int w3=(w-w2*5)/4;
final int dx=w2+w3;
final int closeW=(int) (w3*0.8f);
final int w4=w/164;
final int closeX=w-(w4+closeW);
final int h=dx+closeW;
// Centres the window horizontally inside MainView and puts its centre at 70% of the view's height.
final int x=mainViewX+(vw-w)/2;
final int y=mainViewY+(int)(vh*0.7f)-h/2;

final StrategyWindow window=new StrategyWindow(this);
window.frame(0,0,w,h);
window.setWillNotDraw(false);
window.setClickable(true);
// The window starts hidden.
window.setVisibility(View.INVISIBLE);

this.addContentView(window,new RelativeLayout.LayoutParams(w,h));

	window.setTranslationX(x);
	window.setTranslationY(y);
float cornerSize=w/27.3f;

int borderSize=(int)(w/205f);
GradientDrawable draw=new GradientDrawable();
draw.setStroke(borderSize,Color.WHITE);
draw.setCornerRadius(cornerSize);
draw.setColor(Color.BLACK);
window.setBackground(draw);

window.limitLeft=mainViewX+0;
window.limitTop=mainViewY+0;
// The right and bottom limits subtract the window size so its far edge stays inside MainView.
window.limitRight=mainViewX+mainViewWidth-w;
window.limitBottom=mainViewY+mainViewHeight-h;

this.viewStrategy=window;

final int autoBtnNum=4;
TETImgView imgAutoType;
ArrayList<TETImgView> list=new ArrayList<TETImgView>(autoBtnNum);
for(int i=0;i<autoBtnNum;i++){
int num=i+1;
float alpha;

imgAutoType=new TETImgView(this);
// The four buttons sit in one row at y=w2, each w3 square and spaced dx apart starting at x=w2.
imgAutoType.frame(w2+dx*i,w2,w3,w3);
imgAutoType.loadImageName("online_auto_b"+num);
// Button 3 is dimmed to 0.1, gets no listener and is left out of strategyBtnList, so it cannot be
// chosen.
alpha=(num==3)?0.1f:0.5f;//作戦選択なし
imgAutoType.setAlpha(alpha);
window.addView(imgAutoType);

if(num!=3){
	imgAutoType.setTag(num);
	imgAutoType.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v){
			
			if(!(window.scaleFlag)){
				
				// The tag holds 1, 2 or 4, which is the type passed to onTapBtnStrategy.
				int type=(int)(v.getTag());
				onTapBtnStrategy(type);
			}
		}
	});

	list.add(imgAutoType);
}
}

strategyBtnList=list;

//close
imgAutoType=new TETImgView(this);
// The close button sits on the second row at y=dx, right-aligned with a w4 margin.
imgAutoType.frame(closeX,dx,closeW,closeW);
imgAutoType.loadImageName("btn_close");
imgAutoType.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v){
			if(!(window.scaleFlag)){
			onTapStrategyClose();
			}
			}
});

window.addView(imgAutoType);


int labelPadding=w/55;
int labelx=labelPadding;
int labely=dx+closeW/2;

strategyLabel=new TETLabel();
strategyLabel.paint=TETLabel.createPaint(w/15f,Color.WHITE);
strategyLabel.setPos(labelx,labely);

// Selects type 4 at start, so the label, button alphas and mainView.autoType all begin on that
// strategy.
onTapBtnStrategy(4);

}


private void onTapBtnStrategy(int num){
	
	//update ImageView
	for(TETImgView v: strategyBtnList){
		// Only the chosen button is fully opaque; the others drop to 0.5.
		final float alpha=((int)v.getTag()==num)?1f:0.5f;
		v.setAlpha(alpha);
	}
	
	// The label text comes from the string resources battle_auto_type1, battle_auto_type2 or
	// battle_auto_type4.
	final int idStr=getStrId("battle_auto_type"+num);
	strategyLabel.setText(getResources().getString(idStr));
	final TETView v=viewStrategy;
	// Redraws the window so onDraw paints the new label text.
	v.invalidate();
	
	//オートバトル時の作戦はMainViewに記録する
	mainView.autoType = num;
}


private void onTapStrategyClose(){
	viewStrategy.setVisibility(View.INVISIBLE);
}

//戻るキーは消費して何もしない
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Returns true only for the back key; other keys return false and are left to default
	// handling.
	return keyCode==KeyEvent.KEYCODE_BACK;
}
}
