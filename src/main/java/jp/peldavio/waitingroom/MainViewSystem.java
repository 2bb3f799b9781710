/*
 * Builds, updates and draws a waiting-room screen on an 800 by 1350 design canvas. The screen
 * holds a background, an entry/exit log, a member list, a chat window, a two-side standing
 * (gauges, points, remaining tries, emblems, names), a countdown and clock, buttons, a loading
 * text and a history overlay. The init methods create the drawable objects and must run before the
 * matching draw and update calls. Some init methods read objects that others build:
 * initWindowMaskBack needs the background and three windows, and initArmyHistory needs the
 * background bitmap. The update methods split server text into records on "ababab" and into fields
 * on "llllll", then push the results into the windows and labels. The drawing code repaints strips
 * of the background after the windows are drawn, which covers whatever a window drew outside its
 * frame, and then draws the titles on top.
 */
package jp.peldavio.waitingroom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.SurfaceView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MainViewSystem extends SurfaceView {
	static final int SCENE_NOT = 0;
	static final int SCENE_CONNECT = 1;
	static final int SCENE_MAIN = 2;
	static final int SCENE_END = 3;
	
	/**
	 * Every position and size in this class is in this design space. The mask code divides the
	 * background bitmap's pixel size by these values to map design units to bitmap pixels.
	 */
	static final float DESIGN_SCREEN_WIDTH = 800;
	static final float DESIGN_SCREEN_HEIGHT = 1350;
	
	/**
	 * Names longer than this are cut to their first 13 UTF-16 chars before they are compared or
	 * shown, so two names that share those chars are treated as one member.
	 */
	static final int MAX_NAME_SIZE = 13;
	
	int scene;
	MainActivity activity;
	String myName;
	LibHTTP http;
	LibSound sound;
	
    private static final DateFormat DF_JP = new SimpleDateFormat( "k:mm" , Locale.JAPANESE);
    private static final DateFormat DF_EN = new SimpleDateFormat( "k:mm" , Locale.ENGLISH);
    /**
     * The pattern letter k gives the hour as 1 to 24, so midnight shows as 24. The colons in these
     * patterns are full-width, matching getTimeText.
     */
    private static final DateFormat DF_JP2 = new SimpleDateFormat( "k：mm：ss" , Locale.JAPANESE);
    private static final DateFormat DF_EN2 = new SimpleDateFormat( "k：mm：ss" , Locale.ENGLISH);
    
	/* 背景 */
	DataImg backImg;
	private Bitmap mBackBmp;
	
	/* 入室ログ情報ウィンドウ */
	DataMsgWindow logInfoWindow;
	/**
	 * Stays false until the first upDateMember call. That first member list becomes the starting
	 * state and writes no entry or exit lines.
	 */
	private boolean mLogInfoFirst;
	/**
	 * Holds the truncated names from the last member list that changed the display. upDateMember
	 * compares each new list against it.
	 */
	ArrayList<String> memberNameList;
	
	/* 入室メンバー情報ウィンドウ */
	DataMsgWindow memberInfoWindow;
	
	/* チャットウィンドウ */
	DataMsgWindow chatWindow;
	
	/* 陣営情報 */
	private DataGauge mMyLegionGauge;
	private DataGauge mEnemyLegionGauge;
	DataImg myLegionImg;
	DataImg enemyLegionImg;
	DataLabel myLegionName;
	DataLabel enemyLegionName;
	private DataLabel mEndBattleTimeLabel1;
	DataLabel mEndBattleTimeLabel2;
	private DataLabel mNowTimeLabel1;
	DataLabel mNowTimeLabel2;
	private DataLabel myWinPointLabel;
	private DataLabel myWinPointLabel2;
	DataLabel mVersusLabel;
	private DataLabel mMyLegionBattleCountLabel;
	private DataLabel mEnemyLegionBattleCountLabel;
	DataLabel myLegionWinPointLabel;
	DataLabel enemyLegionWinPointLabel;
	/**
	 * initWindowMaskBack fills five pairs. Each destination strip is in design units, and the
	 * source rect at the same index is in background pixels.
	 */
	private RectF[] mWindowMaskDst;
	private Rect[] mWindowMaskSrc;
	DataLabel resultLabel;
	/**
	 * Holds the last whole second that upDateRealTime saw. initEndTime seeds it, so the first tick
	 * waits for the next second boundary.
	 */
	private long mBootTime;
	/**
	 * Drops by one on each upDateRealTime tick and may go negative. getTimeText shows a negative
	 * value as zero.
	 */
	long mEndBattleTimeSec;
	long mNowTimeSec;
	int battleCount;
	int endConnectCount;
	
	/* ボタン */
	DataGradationBtn endBtn;
	DataGradationBtn battleBtn;
	DataGradationBtn memberBtn;
	DataGradationBtn battleLogBtn;
	DataGradationBtn itemDeckBtn;
	DataGradationBtn helpBtn;
	
	/* 交戦履歴 */
	private DataLabel mArmyHistoryCloseBtn;
	int isArmyHistory;
	DataImg armyHistoryBack;
	DataMsgWindow myArmyHistoryWindow;
	DataMsgWindow enemyArmyHistoryWindow;
	DataLabel armyHistoryTitleLabel;
	Paint armyHistoryFilterPaint;
	RectF armyHistoryFilterRect;
	RectF armyHistoryCloseBtnRect;
	private RectF[] mArmyWindowMaskDst;
	private Rect[] mArmyWindowMaskSrc;
	private Paint mLoadingTextPaint;
	private int mLoadingTextCount;
	private int mLoadingTextState;
	/**
	 * Sets the direction of the result-text pulse in drawLegionInfo: false grows the text, true
	 * shrinks it.
	 */
	private boolean resultScaleControl;
	int myLegionWinPoint;
	int enemyLegionWinPoint;
	/**
	 * Clears the name and all five message windows. Resetting mLogInfoFirst makes the next member
	 * list a fresh baseline, and that call also replaces memberNameList.
	 */
	void resetWindow(){
		myName = null;
		mLogInfoFirst = false;
		
		chatWindow.resetMsg();
		logInfoWindow.resetMsg();
		memberInfoWindow.resetMsg();
		myArmyHistoryWindow.resetMsg();
		enemyArmyHistoryWindow.resetMsg();
	}
	
	/* ********************************** */
	/* 終了時間 */
	/* ********************************** */
	void initEndTime(){
		// Both labels of each pair share one fill paint and one stroke paint. The countdown value
		// label gets no text here; upDateRealTime fills it first, at y 160.
		Paint paint = createPaint(24, Color.WHITE);
		Paint paintStroke = createPaintStroke(24, Color.rgb(60, 30, 0), 4);
		DataLabel label1 = new DataLabel();
		label1.paint = paint;
		label1.paintStroke = paintStroke;
		label1.setTextCenter("対戦終了まで", 400, 120);
		mEndBattleTimeLabel1 = label1;
		
		DataLabel label2 = new DataLabel();
		label2.paint = paint;
		label2.paintStroke = paintStroke;
		mEndBattleTimeLabel2 = label2;
		
		paint = createPaint(30, Color.WHITE);
		paintStroke = createPaintStroke(30, Color.rgb(60, 30, 0), 4);
		label1 = new DataLabel();
		label1.paint = paint;
		label1.paintStroke = paintStroke;
		label1.setTextCenter("現在時刻", 400, 475);
		mNowTimeLabel1 = label1;
		
		label2 = new DataLabel();
		label2.paint = paint;
		label2.paintStroke = paintStroke;
		label2.setTextCenter(this.getTime2(), 400, 520);
		mNowTimeLabel2 = label2;
		
		mBootTime = System.currentTimeMillis() / 1000;
	}
	
	/**
	 * Formats seconds as hours：minutes：seconds and clamps negatives to zero. Minutes and seconds
	 * always get two digits, but hours get a leading zero only when they are zero. Examples: 3725
	 * gives "1：02：05", 45296 gives "12：34：56", and 0 gives "00：00：00".
	 */
	String getTimeText(long sec){
		if(sec < 0){
			sec = 0;
		}
		StringBuilder sb = new StringBuilder();
		long t = sec / 3600;
		if(t < 1){
			sb.append("0");
		}
		sb.append(t);
		sb.append("：");
		t = (sec / 60) % 60;
		if(t < 10){
			sb.append("0");
		}
		sb.append(t);
		sb.append("：");
		t = sec % 60;
		if(t < 10){
			sb.append("0");
		}
		sb.append(t);
		return sb.toString();
	}
	
	/**
	 * Advances both clocks by exactly one second whenever the wall-clock second differs from
	 * mBootTime, however many seconds have passed. The method therefore counts second boundaries
	 * seen, and it must run at least once a second to stay in step.
	 */
	void upDateRealTime(){
		long bootTime = System.currentTimeMillis() / 1000;
		if(bootTime == mBootTime){
			return;
		}
		mBootTime = bootTime;
		
		/* 終了時間更新 */
		mEndBattleTimeSec--;
		String text = getTimeText(mEndBattleTimeSec);
		mEndBattleTimeLabel2.setTextCenter(text, 400, 160);
		
		mNowTimeSec++;
		text = getTimeText(mNowTimeSec);
		mNowTimeLabel2.setTextCenter(text, 400, 520);
	}
	
	void drawEndTime(Canvas canvas){
		mEndBattleTimeLabel1.draw(canvas);
		mEndBattleTimeLabel2.draw(canvas);
		mNowTimeLabel1.draw(canvas);
		mNowTimeLabel2.draw(canvas);
	}
	
	/* ********************************** */
	/* 共通 */
	/* ********************************** */
	void initBack(Resources res){
		// The bitmap is stored twice: inside backImg, stretched over the whole design screen, and
		// as mBackBmp. The mask strips and the history panel reuse mBackBmp.
		Bitmap bitmap = BitmapFactory.decodeResource(res, activity.getId("item_deck_back", "drawable"));
		DataImg img = new DataImg(bitmap);
		img.setPos(0, 0);
		img.setSize(DESIGN_SCREEN_WIDTH, DESIGN_SCREEN_HEIGHT);
		backImg = img;
		mBackBmp = bitmap;
	}
	
	/**
	 * Builds a semi-transparent black panel (alpha 150) at x 30, y 820, sized 220 by 180. It sets
	 * separate 18 px colours for entry lines and exit lines, plus a shared black outline.
	 */
	void initLogInfoWindow(){
		DataMsgWindow window = new DataMsgWindow();
		window.setPos(30, 820);
		window.setSize(220, 180);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(150);
		window.windowPaint = paint;
		
		DataLabel label = new DataLabel();
		label.paint = createPaint(20, Color.WHITE);
		label.paintStroke = createPaintStroke(20, Color.BLACK, 3);
		label.text = "入退室履歴";
		window.setTitle(label, 40);
		
		window.loginPaint = createPaint(18, Color.rgb(0, 200, 255));
		window.logoutPaint = createPaint(18, Color.rgb(255, 50, 50));
		window.logPaintStroke = createPaintStroke(18, Color.BLACK, 3);
		
		logInfoWindow = window;
	}
	
	/**
	 * Like the log window but placed lower, at y 1060. memberTitleText keeps a copy of the title
	 * text for the window's own use.
	 */
	void initMemberInfoWindow(){
		DataMsgWindow window = new DataMsgWindow();
		window.setPos(30, 1060);
		window.setSize(220, 240);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(150);
		window.windowPaint = paint;
		
		DataLabel label = new DataLabel();
		label.paint = createPaint(20, Color.WHITE);
		label.paintStroke = createPaintStroke(20, Color.BLACK, 3);
		label.text = "入室中";
		window.setTitle(label, 40);
		window.memberTitleText = label.text;
		
		window.memberNamePaint = createPaint(18, Color.WHITE);
		window.memberNamePaintStroke = createPaintStroke(18, Color.BLACK, 3);
		
		memberInfoWindow = window;
	}
	
	/**
	 * myPiro is friendPiro mirrored horizontally by a -1 x scale, so the two images face opposite
	 * ways.
	 */
	void initChatWindow(Resources res){
		DataMsgWindow window = new DataMsgWindow();
		window.setPos(270, 680);
		window.setSize(500, 550);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(150);
		window.windowPaint = paint;
		window.textPaintMsg = createPaint(22, Color.BLACK);
		window.myTextPaintInfo = createPaint(14, Color.YELLOW);
		window.friendTextPaintInfo = createPaint(14, Color.GREEN);
		
		Bitmap bmb = BitmapFactory.decodeResource(res, activity.getId("piro", "drawable"));
		window.friendPiro = bmb;
		Matrix imgTransMatrix = new Matrix();
		imgTransMatrix.preScale(-1f, 1f);
		window.myPiro = Bitmap.createBitmap(bmb, 0, 0, bmb.getWidth(), bmb.getHeight(), imgTransMatrix, true);
		
		chatWindow = window;
	}
	
	/**
	 * Must run after initBack, initLogInfoWindow, initMemberInfoWindow and initChatWindow, because
	 * it reads their frames and mBackBmp. The strips cover the left column above, between and
	 * below the log and member windows, and the chat column below and above the chat window.
	 */
	void initWindowMaskBack(){
		mWindowMaskSrc = new Rect[5];
		mWindowMaskDst = new RectF[5];
		float left = logInfoWindow.frame.left;
		float top = 0;
		float right = logInfoWindow.frame.right;
		float bottom = logInfoWindow.frame.top;
		mWindowMaskDst[0] = new RectF(left, top, right, bottom);
		
		top = logInfoWindow.frame.bottom;
		bottom = memberInfoWindow.frame.top;
		mWindowMaskDst[1] = new RectF(left, top, right, bottom);
		
		top = memberInfoWindow.frame.bottom;
		bottom = DESIGN_SCREEN_HEIGHT;
		mWindowMaskDst[2] = new RectF(left, top, right, bottom);
		
		left = chatWindow.frame.left;
		top = chatWindow.frame.bottom;
		right = chatWindow.frame.right;
		bottom = DESIGN_SCREEN_HEIGHT;
		mWindowMaskDst[3] = new RectF(left, top, right, bottom);
		
		left = chatWindow.frame.left;
		top = 0;
		right = chatWindow.frame.right;
		bottom = chatWindow.frame.top;
		mWindowMaskDst[4] = new RectF(left, top, right, bottom);
		
		// Maps design units to bitmap pixels. For a 400 by 675 bitmap both scales are 0.5, so the
		// destination (30, 0, 250, 820) takes the source (15, 0, 125, 410).
		float scaleW = mBackBmp.getWidth() / DESIGN_SCREEN_WIDTH;
		float scaleH = mBackBmp.getHeight() / DESIGN_SCREEN_HEIGHT;
		for(int i=0;i<mWindowMaskDst.length;i++){
			left = mWindowMaskDst[i].left;
			top = mWindowMaskDst[i].top;
			right = mWindowMaskDst[i].right;
			bottom = mWindowMaskDst[i].bottom;
			Rect src = new Rect((int)(left * scaleW), (int)(top * scaleH), (int)(right * scaleW), (int)(bottom * scaleH));
			mWindowMaskSrc[i] = src;
		}
	}
	
	/**
	 * The windows are drawn first, then the background strips over anything outside their frames,
	 * then the titles, so the titles are never covered by a strip.
	 */
	void drawWindow(Canvas canvas){
		logInfoWindow.draw(canvas);
		memberInfoWindow.draw(canvas);
		chatWindow.draw(canvas);
		
		for(int i=0;i<mWindowMaskSrc.length;i++){
			Rect src = mWindowMaskSrc[i];
			RectF dst = mWindowMaskDst[i];
			canvas.drawBitmap(mBackBmp, src, dst, null);
		}
		
		logInfoWindow.drawTitle(canvas);
		memberInfoWindow.drawTitle(canvas);
	}
	
	/**
	 * Expects the full chat history each time and adds only the records past the current message
	 * count. Example: with 3 messages shown and 5 records received, records 3 and 4 are added and
	 * the sound plays once. Any exception, including a failed split, is caught and logged, and the
	 * messages already added are kept.
	 */
	void upDateChatMsg(String val){
		try{
			String[] str = val.split("ababab");
			int cnt = chatWindow.msgList.size();
			if(str.length > cnt){
				/* 更新 */
				sound.playBigSE(LibSound.FLK);
				for(int i=cnt;i<str.length;i++){
					String[] info = str[i].split("llllll");
					String time = info[0];
					// A missing name or message field becomes an empty string. A record with no
					// "llllll" is taken whole as the time.
					String name = info.length > 1 ? info[1] : "";
					String msg = info.length > 2 ? info[2] : "";
					if(name.length() > MAX_NAME_SIZE){
						name = name.substring(0, MAX_NAME_SIZE);
					}
					// The first argument marks the user's own message. If myName is null, this
					// call throws, and the catch below ends the batch.
					if(myName.equals(name)){
						chatWindow.setChatMsg(1, time, name, msg);
					}else{
						chatWindow.setChatMsg(0, time, name, msg);
					}
				}
			}
		}catch(Exception e){
			Log.d("テスト", "Chat" + e);
		}
	}
	
	/**
	 * The first call only sets the baseline. Each later call compares the new list with
	 * memberNameList both ways: names not seen before are logged as entries, and names now absent
	 * are logged as exits, each stamped with getTime. An empty input still yields one empty name,
	 * because splitting an empty string returns a single empty element.
	 */
	void upDateMember(String val){
		String[] str = val.split("ababab");
		for(int i=0;i<str.length;i++){
			String name = str[i];
			if(name.length() > MAX_NAME_SIZE){
				str[i] = name.substring(0, MAX_NAME_SIZE);
			}
		}
		boolean update = false;
		if(mLogInfoFirst){
			ArrayList<String> subList = new ArrayList<String>();
			/* 入室ユーザ */
			for(String name : str){
				boolean add = false;
				
				for(String name2 : memberNameList){
					if(name.equals(name2)){
						add = true;
					}
				}
				
				if(add == false){
					subList.add(name);
					update = true;
				}
			}
			
			ArrayList<String> subList2 = new ArrayList<String>();
			/* 退出ユーザ */
			for(String name : memberNameList){
				boolean add = false;
				
				for(String name2 : str){
					if(name.equals(name2)){
						add = true;
					}
				}
				
				if(add == false){
					subList2.add(name);
					update = true;
				}
			}
			
			/* 入室ユーザログ更新 */
			for(String name : subList){
				String info = "が入室しました " + getTime();
				String[] ary = new String[2];
				ary[0] = name;
				ary[1] = info;
				logInfoWindow.setLogMsg(ary, 1);
			}
			
			/* 退出ユーザログ更新 */
			for(String name : subList2){
				String info = "が退出しました " + getTime();
				String[] ary = new String[2];
				ary[0] = name;
				ary[1] = info;
				logInfoWindow.setLogMsg(ary, 0);
			}
		}else{
			update = true;
		}
		mLogInfoFirst = true;
		
		// The sound, the member window and the baseline change only when some name differs, which
		// is always true on the first call. Duplicate names inside one list are kept as they are.
		if(update){
			sound.playSE(2);
			memberInfoWindow.upDateMemberInfo(str);
			memberNameList = new ArrayList<String>(Arrays.asList(str));
		}
	}
	
	/* ********************************** */
	/* 陣営情報 */
	/* ********************************** */
	void initLegionInfo(Resources res){
		Bitmap bitmap = BitmapFactory.decodeResource(res, activity.getId("my_status_bar", "drawable"));
		DataGauge gauge = new DataGauge(bitmap);
		gauge.setPos(100, 50);
		gauge.setSize(600, 40);
		mMyLegionGauge = gauge;
		bitmap = BitmapFactory.decodeResource(res, activity.getId("enemy_status_bar", "drawable"));
		gauge = new DataGauge(bitmap);
		gauge.setPos(0, 50);
		gauge.setSize(600, 40);
		mEnemyLegionGauge = gauge;
		
		Paint paint = createPaint(24, Color.WHITE);
		Paint paintStroke = createPaintStroke(24, Color.rgb(60, 30, 0), 4);
		
		DataLabel label = new DataLabel();
		label.paint = paint;
		label.paintStroke = paintStroke;
		myLegionName = label;
		label = new DataLabel();
		label.paint = paint;
		label.paintStroke = paintStroke;
		enemyLegionName = label;
		
		paint = createPaint(36, Color.rgb(200, 220, 255));
		paintStroke = createPaintStroke(36, Color.rgb(30, 60, 255), 7);
		label = new DataLabel();
		label.paint = paint;
		label.paintStroke = paintStroke;
		label.text = "0";
		myLegionWinPointLabel = label;
		paint = createPaint(36, Color.rgb(255, 200, 220));
		paintStroke = createPaintStroke(36, Color.rgb(255, 30, 60), 7);
		label = new DataLabel();
		label.paint = paint;
		label.paintStroke = paintStroke;
		label.text = "0";
		enemyLegionWinPointLabel = label;
		
		paint = createPaint(26, Color.WHITE);
		paintStroke = createPaintStroke(26, Color.rgb(60, 30, 0), 5);
		label = new DataLabel();
		label.paint = paint;
		label.paintStroke = paintStroke;
		mMyLegionBattleCountLabel = label;
		label = new DataLabel();
		label.paint = paint;
		label.paintStroke = paintStroke;
		mEnemyLegionBattleCountLabel = label;
		label = new DataLabel();
		label.paint = paint;
		label.paintStroke = paintStroke;
		label.setTextCenter("勝点 ( 自分 )", 400, 235);
		myWinPointLabel = label;
		
		paint = createPaint(30, Color.WHITE);
		paintStroke = createPaintStroke(30, Color.rgb(60, 30, 0), 5);
		label = new DataLabel();
		label.paint = paint;
		label.paintStroke = paintStroke;
		myWinPointLabel2 = label;
		
		paint = createPaint(90, Color.WHITE);
		paintStroke = createPaintStroke(90, Color.rgb(60, 30, 0), 12);
		label = new DataLabel();
		label.paint = paint;
		label.paintStroke = paintStroke;
		label.setTextCenter("VS", 400, 370);
		mVersusLabel = label;
		
		paint = createPaint(10, Color.WHITE);
		paintStroke = createPaintStroke(10, Color.rgb(200, 0, 0), 1);
		label = new DataLabel();
		label.paint = paint;
		label.paintStroke = paintStroke;
		label.isHidden = true;
		resultLabel = label;
	}
	
	void setMyWinPoint(String str){
		int x = 400;
		int y = 275;
		myWinPointLabel2.setTextCenter(str, x, y);
	}
	
	/**
	 * Scales the bitmap so its longer side is 280, then centres it horizontally on x 170 (own
	 * side) or x 630 (enemy side) and vertically in the 280 band below y 220. Example: a 560 by
	 * 280 bitmap gets scale 0.5, becomes 280 by 140, and is placed at x 30, y 290.
	 */
	void setLegionImg(int type, Bitmap bitmap){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float drawWidth = 280;
		float scale = drawWidth / (width > height ? width : height);
		// Compound assignment to int truncates the scaled size toward zero.
		width *= scale;
		height *= scale;
		float y = 220 + (drawWidth - height) / 2;
		// Only the first image for each side is kept. Later images, and any type other than 0 or
		// 1, have their bitmap recycled, so the caller must not use that bitmap afterwards.
		if(type == 0 && myLegionImg == null){
			DataImg img = new DataImg(bitmap);
			img.setSize(width, height);
			int x = 170 - width / 2;
			img.setPos(x, y);
			myLegionImg = img;
		}else if(type == 1 && enemyLegionImg == null){
			DataImg img = new DataImg(bitmap);
			img.setSize(width, height);
			int x = 630 - width / 2;
			img.setPos(x, y);
			enemyLegionImg = img;
		}else{
			bitmap.recycle();
		}
	}
	
	/**
	 * A type other than 0 or 1 is ignored after the name is truncated.
	 */
	void setLegionName(int type, String str){
		if(str.length() > MAX_NAME_SIZE){
			str = str.substring(0, MAX_NAME_SIZE);
		}
		if(type == 0){
			int x = 170;
			int y = 250 + 270;
			myLegionName.setTextCenter(str, x, y);
		}else if(type == 1){
			int x = 630;
			int y = 250 + 270;
			enemyLegionName.setTextCenter(str, x, y);
		}
	}
	
	/**
	 * Stores the parsed point for upDateLegionWinPointGauge and shows it with its prefix. A
	 * non-numeric string makes parseInt throw before the label changes, and a type other than 0 or
	 * 1 changes nothing.
	 */
	void setLegionPoint(int type, String str){
		int x;
		int y = 130;
		String text = "軍勝点：" + str;
		if(type == 0){
			myLegionWinPoint = Integer.parseInt(str);
			x = 170;
			myLegionWinPointLabel.setTextCenter(text, x, y);
		}else if(type == 1){
			enemyLegionWinPoint = Integer.parseInt(str);
			x = 630;
			enemyLegionWinPointLabel.setTextCenter(text, x, y);
		}
	}
	
	/**
	 * Splits the bar in proportion to the two points. Example: with 3 and 1, max is 4, so the own
	 * gauge shows 3 of 4 and the enemy gauge 1 of 4. When both are 0, each gauge shows 5 of 10.
	 */
	void upDateLegionWinPointGauge(){
		int max = myLegionWinPoint + enemyLegionWinPoint;
		
		/* ゲージ更新 (勝点が無い間は半分ずつ表示) */
		if(max > 0){
			mMyLegionGauge.maxNum = max;
			mMyLegionGauge.setNum(myLegionWinPoint);
		}else{
			mMyLegionGauge.maxNum = 10;
			mMyLegionGauge.setNum(5);
		}
		// The enemy gauge starts where the drawn own gauge ends, so the two parts stay joined as
		// the split changes. This needs the own gauge to be updated first.
		float x = mMyLegionGauge.x + mMyLegionGauge.gaugeImg.getDrawWidth();
		float y = mMyLegionGauge.y;
		mEnemyLegionGauge.setPos(x, y);
		if(max > 0){
			mEnemyLegionGauge.maxNum = max;
			mEnemyLegionGauge.setNum(enemyLegionWinPoint);
		}else{
			mEnemyLegionGauge.maxNum = 10;
			mEnemyLegionGauge.setNum(5);
		}
	}
	
	/**
	 * A type other than 0 or 1 leaves both labels unchanged.
	 */
	void upDateBattleCount(int type, int num){
		String str = "残り挑戦回数：" + num;
		int x;
		int y = 190;
		if(type == 0){
			x = 170;
			mMyLegionBattleCountLabel.setTextCenter(str, x, y);
		}else if(type == 1){
			x = 630;
			mEnemyLegionBattleCountLabel.setTextCenter(str, x, y);
		}
	}
	
	/**
	 * myLegionImg and enemyLegionImg must be set by setLegionImg before this runs, because they
	 * are drawn without a null check.
	 */
	void drawLegionInfo(Canvas canvas){
		mMyLegionGauge.draw(canvas);
		mEnemyLegionGauge.draw(canvas);
		myLegionWinPointLabel.draw(canvas);
		enemyLegionWinPointLabel.draw(canvas);
		mMyLegionBattleCountLabel.draw(canvas);
		mEnemyLegionBattleCountLabel.draw(canvas);
		myLegionImg.draw(canvas);
		enemyLegionImg.draw(canvas);
		myLegionName.draw(canvas);
		enemyLegionName.draw(canvas);
		myWinPointLabel.draw(canvas);
		myWinPointLabel2.draw(canvas);
		mVersusLabel.draw(canvas);
		// Once shown, the result text grows by 2 each frame up to 150, then shrinks by 2 down to
		// 110, and repeats. The stroke width follows at one sixth of the size. The starting size
		// of 10 from initLegionInfo climbs to 150 on the first pass.
		if(resultLabel.isHidden == false){
			float size = resultLabel.paint.getTextSize();
			if(resultScaleControl == false){
				if(size + 2 > 150){
					resultScaleControl = true;
					size = 150;
				}else{
					size += 2;
				}
			}else{
				if(size - 2 < 110){
					resultScaleControl = false;
					size = 110;
				}else{
					size -= 2;
				}
			}
			resultLabel.paint.setTextSize(size);
			resultLabel.paintStroke.setTextSize(size);
			resultLabel.paintStroke.setStrokeWidth(size / 6);
			int x = 400;
			int y = 365;
			resultLabel.setTextCenter(resultLabel.text, x, y);
			resultLabel.draw(canvas);
		}
	}
	
	/* ********************************** */
	/* ボタン */
	/* ********************************** */
	void initButton(){
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(150);
		
		DataGradationBtn btn = new DataGradationBtn();
		btn.setPos(30, 560);
		btn.setSize(140, 90);
		btn.setDefaultColor();
		btn.filterPaint = paint;
		btn.setDefaultLabel("終了", 40);
		endBtn = btn;
		
		// The value -1 makes the first upDataBattleBtn call rebuild the label, unless that call
		// also passes -1, in which case the label text stays empty.
		battleCount = -1;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(150);
		
		btn = new DataGradationBtn();
		btn.setPos(200, 560);
		btn.setSize(230, 90);
		btn.setDefaultColor2();
		btn.filterPaint = paint;
		btn.setDefaultLabel("", 40);
		battleBtn = btn;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(150);
		
		btn = new DataGradationBtn();
		btn.setPos(460, 560);
		btn.setSize(140, 90);
		btn.setDefaultColor();
		btn.filterPaint = paint;
		btn.setDefaultLabel("団員", 40);
		memberBtn = btn;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(150);
		
		btn = new DataGradationBtn();
		btn.setPos(630, 560);
		btn.setSize(140, 90);
		btn.setDefaultColor();
		btn.filterPaint = paint;
		btn.setDefaultLabel("戦歴", 40);
		battleLogBtn = btn;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(150);
		
		btn = new DataGradationBtn();
		btn.setPos(30, 680);
		btn.setSize(220, 80);
		btn.setDefaultColor();
		btn.filterPaint = paint;
		btn.setDefaultLabel("アイテム", 40);
		itemDeckBtn = btn;
	}
	
	/**
	 * Returns early when the count has not changed, so the label is not rebuilt every frame.
	 * Counts of zero or below set isNG on the button.
	 */
	void upDataBattleBtn(int num){
		if(battleCount == num){
			return;
		}
		battleCount = num;
		String str = "挑む ( " + num + "回 )";
		battleBtn.changeLabelText(str);
		if(num <= 0){
			battleBtn.isNG = true;
		}else{
			battleBtn.isNG = false;
		}
	}
	
	/**
	 * helpBtn comes from initHelp, which must run before this method.
	 */
	void drawButton(Canvas canvas){
		endBtn.draw(canvas);
		battleBtn.draw(canvas);
		memberBtn.draw(canvas);
		battleLogBtn.draw(canvas);
		itemDeckBtn.draw(canvas);
		helpBtn.draw(canvas);
	}
	
	/* ********************************** */
	/* 共通 */
	/* ********************************** */
	void initCommonData(){
		memberNameList = new ArrayList<String>();
	}
	
	/* ********************************** */
	/* ローディングテキスト */
	/* ********************************** */
	void initLoadingLabel(){
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setTextSize(48);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		mLoadingTextPaint = paint;
	}
	
	/**
	 * Cycles through no dots, one, two and three dots. The post-increment test passes when the
	 * counter was 16, so the state moves on every 17 calls.
	 */
	void drawLoadingLabel(Canvas canvas){
		StringBuilder sb = new StringBuilder();
		sb.append("Now Loading");
		if(mLoadingTextCount++ > 15){
			mLoadingTextCount = 0;
			mLoadingTextState++;
			if(mLoadingTextState >= 4){
				mLoadingTextState = 0;
			}
		}
		if(mLoadingTextState == 1){
			sb.append(".");
		}else if(mLoadingTextState == 2){
			sb.append("..");
		}else if(mLoadingTextState == 3){
			sb.append("...");
		}
		int x = 50;
		int y = 1050;
		canvas.drawText(sb.toString(), x, y, mLoadingTextPaint);
	}
	
	/* ********************************** */
	/* 交戦履歴 */
	/* ********************************** */
	void initArmyHistory(){
		// Must run after initBack, because the panel image and the mask strips use mBackBmp. The
		// two history windows share one panel paint, and the enemy window gets the red name paint
		// while the own window gets the cyan one.
		armyHistoryFilterRect = new RectF(0, 0, DESIGN_SCREEN_WIDTH, DESIGN_SCREEN_HEIGHT);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(200);
		armyHistoryFilterPaint = paint;
		
		DataImg img = new DataImg(mBackBmp);
		img.setPos(60, 175);
		img.setSize(680, 980);
		armyHistoryBack = img;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(150);
		
		DataMsgWindow window = new DataMsgWindow();
		window.setPos(110, 300);
		window.setSize(275, 800);
		window.windowPaint = paint;
		
		DataLabel label = new DataLabel();
		label.paint = createPaint(20, Color.WHITE);
		label.paintStroke = createPaintStroke(20, Color.BLACK, 3);
		label.text = "自軍情報";
		window.setTitle(label, 40);
		
		Paint paint1 = createPaint(20, Color.rgb(0, 200, 255));
		Paint paint2 = createPaint(20, Color.rgb(255, 50, 50));
		Paint paint3 = createPaint(20, Color.YELLOW);
		Paint paint4 = createPaint(20, Color.WHITE);
		Paint paint5 = createPaintStroke(20, Color.BLACK, 3);
		window.armyHistoryNamePaint = paint1;
		window.armyHistoryYellowPaint = paint3;
		window.armyHistoryWhitePaint = paint4;
		window.armyHistoryPaintStroke = paint5;
		myArmyHistoryWindow = window;
		
		window = new DataMsgWindow();
		window.setPos(415, 300);
		window.setSize(275, 800);
		window.windowPaint = paint;
		
		label = new DataLabel();
		label.paint = createPaint(20, Color.WHITE);
		label.paintStroke = createPaintStroke(20, Color.BLACK, 3);
		label.text = "敵軍情報";
		window.setTitle(label, 40);
		window.armyHistoryNamePaint = paint2;
		window.armyHistoryYellowPaint = paint3;
		window.armyHistoryWhitePaint = paint4;
		window.armyHistoryPaintStroke = paint5;
		enemyArmyHistoryWindow = window;
		
		// Builds a 72 by 72 close area, inset 12 from the panel's right edge and 14 from its top.
		// The × is centred at 36, half of that side.
		RectF frame = armyHistoryBack.getDrawRect();
		RectF rect2 = new RectF();
		rect2.left = frame.right - 72 - 12;
		rect2.top = frame.top + 14;
		rect2.right = rect2.left + 72;
		rect2.bottom = rect2.top + 72;
		armyHistoryCloseBtnRect = rect2;
		DataLabel label2 = new DataLabel();
		label2.paint = createPaint(62, Color.WHITE);
		label2.paintStroke = createPaintStroke(62, Color.rgb(60, 30, 0), 8);
		float mojiCenterPos = 36;
		float x = rect2.left + mojiCenterPos;
		float y = rect2.top + mojiCenterPos;
		label2.setTextCenter("×", x, y);
		mArmyHistoryCloseBtn = label2;
		
		label2 = new DataLabel();
		label2.paint = createPaint(30, Color.WHITE);
		label2.paintStroke = createPaintStroke(30, Color.rgb(60, 30, 0), 5);
		armyHistoryTitleLabel = label2;
		
		// The two strips run from the left edge of the own window to the right edge of the enemy
		// window, covering the space above and below both windows inside the panel.
		mArmyWindowMaskSrc = new Rect[2];
		mArmyWindowMaskDst = new RectF[2];
		float left = myArmyHistoryWindow.frame.left;
		float top = armyHistoryBack.y;
		float right = enemyArmyHistoryWindow.frame.right;
		float bottom = myArmyHistoryWindow.frame.top;
		mArmyWindowMaskDst[0] = new RectF(left, top, right, bottom);
		
		top = myArmyHistoryWindow.frame.bottom;
		bottom = armyHistoryBack.y + armyHistoryBack.getDrawHeight();
		mArmyWindowMaskDst[1] = new RectF(left, top, right, bottom);
		
		// The background is stretched into the panel here instead of the full screen. The scale is
		// therefore bitmap size over panel size, and the strip coordinates are first shifted so
		// they are relative to the panel origin.
		float scaleW = mBackBmp.getWidth() / armyHistoryBack.getDrawWidth();
		float scaleH = mBackBmp.getHeight() / armyHistoryBack.getDrawHeight();
		float scrollX = armyHistoryBack.x;
		float scrollY = armyHistoryBack.y;
		for(int i=0;i<mArmyWindowMaskDst.length;i++){
			left = mArmyWindowMaskDst[i].left - scrollX;
			top = mArmyWindowMaskDst[i].top - scrollY;
			right = mArmyWindowMaskDst[i].right - scrollX;
			bottom = mArmyWindowMaskDst[i].bottom - scrollY;
			Rect src = new Rect((int)(left * scaleW), (int)(top * scaleH), (int)(right * scaleW), (int)(bottom * scaleH));
			mArmyWindowMaskSrc[i] = src;
		}
	}
	
	/**
	 * When the record count exceeds the window's message count, every record is passed to the
	 * window again, starting from index 0, not only the new ones. There is no catch here, so a
	 * failed parse throws to the caller.
	 */
	void upDateHistory(int type, String val){
		String[] str = val.split("ababab");
		int cnt = 0;
		if(type == 0){
			cnt = myArmyHistoryWindow.msgList.size();
		}else{
			cnt = enemyArmyHistoryWindow.msgList.size();
		}
		if(str.length > cnt){
			/* 更新 */
			sound.playBigSE(2);
			for(int i=0;i<str.length;i++){
				String[] info = str[i].split("llllll");
				String time = info[0];
				String name = info.length > 1 ? info[1] : "";
				String msg = info.length > 2 ? info[2] : "";
				// Keeps only the part of the time field after the first "[". Example: "x[12:00]"
				// becomes " [12:00]". A time with no "[" makes str2[1] throw.
				String[] str2 = time.split("\\[");
				time = " [" + str2[1];
				if(name.length() > MAX_NAME_SIZE){
					name = name.substring(0, MAX_NAME_SIZE);
				}
				if(type == 0){
					myArmyHistoryWindow.setArmyHistory(name, msg, time, true);
				}else{
					enemyArmyHistoryWindow.setArmyHistory(name, msg, time, true);
				}
			}
		}
	}
	
	/**
	 * Each record needs a name, a numeric level and a job field. The records are reordered by
	 * level, highest first, before being added.
	 */
	void upDateArmyMemberList(int type, String val){
		String[] str = val.split("ababab");
		int cnt = 0;
		if(type == 0){
			cnt = myArmyHistoryWindow.msgList.size();
		}else{
			cnt = enemyArmyHistoryWindow.msgList.size();
		}
		if(str.length > cnt){
			/* 更新 */
			sound.playBigSE(2);
			Integer[] intAry = new Integer[str.length];
			for(int i=0;i<str.length;i++){
				String[] info = str[i].split("llllll");
				intAry[i] = Integer.parseInt(info[1]);
			}
			// For each level in descending order, the first remaining record with that level is
			// taken, so records with equal levels keep their input order. Example: levels 5, 9, 5
			// for A, B, C give B, A, C.
			Arrays.sort(intAry, Collections.reverseOrder());
			
			ArrayList<String> sortList = new ArrayList<String>(str.length);
			ArrayList<String> nonSortList = new ArrayList<String>(Arrays.asList(str));
			for(int i=0;i<intAry.length;i++){
				int level = intAry[i];
				for(int i2=0;i2<nonSortList.size();i2++){
					String info = nonSortList.get(i2);
					int lv = Integer.parseInt(info.split("llllll")[1]);
					if(lv == level){
						sortList.add(info);
						nonSortList.remove(i2);
						break;
					}
				}
			}
			
			for(String info : sortList){
				String[] info2 = info.split("llllll");
				String name = info2[0];
				String lv = info2[1];
				String job = info2[2];
				
				if(name.length() > MAX_NAME_SIZE){
					name = name.substring(0, MAX_NAME_SIZE);
				}
				if(type == 0){
					myArmyHistoryWindow.setArmyMemberList(name, lv, job, true);
				}else{
					enemyArmyHistoryWindow.setArmyMemberList(name, lv, job, true);
				}
			}
		}
	}
	
	void drawArmyHistory(Canvas canvas){
		// Drawing order: dim the whole screen at alpha 200, draw the panel, draw both windows,
		// cover their overflow with the strips, then draw the titles and the close mark on top.
		canvas.drawRect(armyHistoryFilterRect, armyHistoryFilterPaint);
		armyHistoryBack.draw(canvas);
		myArmyHistoryWindow.draw(canvas);
		enemyArmyHistoryWindow.draw(canvas);
		for(int i=0;i<mArmyWindowMaskSrc.length;i++){
			Rect src = mArmyWindowMaskSrc[i];
			RectF dst = mArmyWindowMaskDst[i];
			canvas.drawBitmap(mBackBmp, src, dst, null);
		}
		armyHistoryTitleLabel.draw(canvas);
		myArmyHistoryWindow.drawTitle(canvas);
		enemyArmyHistoryWindow.drawTitle(canvas);
		mArmyHistoryCloseBtn.draw(canvas);
	}
	
	/* ********************************** */
	/* ヘルプ */
	/* ********************************** */
	void initHelp(){
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(150);
		
		DataGradationBtn btn = new DataGradationBtn();
		btn.setPos(718, 38);
		btn.setSize(50, 50);
		btn.setDefaultColor();
		btn.filterPaint = paint;
		btn.setDefaultLabel("？", 46);
		helpBtn = btn;
	}
	
	/* ********************************* */
	/* ペイント作成 */
	/* ********************************* */
	static Paint createPaint(int size, int color){
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(size);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		return paint;
	}
	
	/* ********************************* */
	/* ペイント作成 枠線付き */
	/* ********************************* */
	static Paint createPaintStroke(int size, int color, float stroke){
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(size);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setStrokeWidth(stroke);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}
	
	/* ********************************* */
	/* 時間取得 */
	/* ********************************* */
	String getTime(){
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(DF_JP.format(new Date(System.currentTimeMillis())));
		sb.append("]");
		return sb.toString();
	}
	
	/* ********************************* */
	/* 時間取得 2*/
	/* ********************************* */
	String getTime2(){
		return DF_JP2.format(new Date(System.currentTimeMillis()));
	}
	
	/* ********************************** */
	/* コンストラクタ */
	/* ********************************** */
	MainViewSystem(Context context) {
		super(context);
	}

	/* ********************************* */
	/* 解放処理 */
	/* ********************************* */
	void release() throws Exception{
		if(sound != null){
			sound.release();
		}
		if(backImg != null){
			backImg.release();
		}
		if(myLegionImg != null){
			myLegionImg.release();
		}
		if(enemyLegionImg != null){
			enemyLegionImg.release();
		}
	}
}
