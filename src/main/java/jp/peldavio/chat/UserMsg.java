/*
 * Holds the chat history as a list of DataMsg entries, places each entry once when it is added,
 * and draws them as speech bubbles or rounded images under a vertical scroll offset. setMsg and
 * setImg place the new entry below the running heightSum and pull the offset up so the newest
 * entry stays visible. slideScreen and slideEnd move that offset during a drag. Tapping an image
 * through touchImg switches to a full-width view with its own offset, and the touchImg flag then
 * redirects draw and the slide methods to that view. Every public method is synchronized on the
 * instance.
 */
package jp.peldavio.chat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserMsg{
	//コンストラクタ
	public UserMsg(final MainView tView){
		mView=tView;
		Resources res=mView.resources;
		mTalkPiro=new Bitmap[2];
		mTalkPiro[1]=BitmapFactory.decodeResource(res,mView.activity.getId("piro","drawable"));
		int w=mTalkPiro[1].getWidth(),h=mTalkPiro[1].getHeight();
		mTalkPiroSrc=new Rect(0,0,w,h);
		Matrix m=new Matrix();
		m.preScale(-1,1);
		// Index 0 is a mirrored copy used for the user's own messages and index 1 the original
		// used for the peer; draw indexes this array by userKind.
		mTalkPiro[0]=Bitmap.createBitmap(mTalkPiro[1],0,0,w,h,m,false);
		mName=new String[3];
		mName[0]="自分 ";
		mName[1]="相手 ";
		mName[2]="システム ";
		mTextPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.rgb(0,0,0));
		mTextPaint.setTextSize(26);
		mMiniTextPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		mMiniTextPaint.setColor(Color.rgb(0,0,0));
		mMiniTextPaint.setTextSize(20);
		mTalkBackPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		mTalkBackPaint.setColor(Color.rgb(255,255,255));
		mSystemTalkBackPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		mSystemTalkBackPaint.setColor(Color.rgb(150,220,240));
		// The recommended line spacing serves as the height of one text row.
		fontHeight=mTextPaint.getFontMetrics(null);
		// ascent is negative, so this is the offset from the baseline to the vertical middle of
		// the text, used in draw to center each row.
		fontHelf=(mTextPaint.descent()+mTextPaint.ascent())/2;
	}

	//定数
	private static final int TOP_MARGIN=70;
	private static final int TEXT_MARGIN=50,TEXT_BACK_MARGIN=10;
	private static final int MAX_MSG_WIDTH=14;
	private static final float MAX_IMG_SIZE=500;
	private static final int ROUND=18;
	private static final DateFormat DF_JP=new SimpleDateFormat("k:mm",Locale.JAPANESE);
	private static final DateFormat DF_EN=new SimpleDateFormat("k:mm",Locale.ENGLISH);
	//変数
	private MainView mView;
	volatile boolean touchImg;//送信した画像がタッチされているか
	/**
	 * mScreenY is the offset committed by earlier drags and mSlideY the part of the current drag
	 * not yet committed; draw adds both.
	 */
	private float mScreenY,mSlideY;
	private float mImgScreenY,mImgSlideY;
	/**
	 * Sum of the heights of all entries so far; together with the entry count it places the next
	 * entry below the last one.
	 */
	private float heightSum;
	private List<DataMsg> mMsgInfoList=new ArrayList<DataMsg>();
	private Bitmap[] mTalkPiro;
	private String[] mName;
	private Rect mTalkPiroSrc;
	private Paint mTextPaint,mMiniTextPaint;
	private Paint mTalkBackPaint,mSystemTalkBackPaint;
	DataMsg lightBoxImg;	//選択された画像
	private Rect lightBoxDst;//画像を表示する場所
	private float fontHeight,fontHelf;

	//送信メッセージ生成
	public synchronized void setMsg(final String tMsg,final int tUserKind){
		int userKind=tUserKind;	//0自分1相手2システム
		mView.activity.playSE(0);
		//行ごとに分ける
		String[] msg=tMsg.split("\n");
		List<String> text=new ArrayList<String>();
		float maxWidth=0;
		boolean blankFlag=true;
		for(int i=0;i<msg.length;i++){
			if(msg[i].trim().length()>0){
				blankFlag=false;
			}
			// Lines longer than 14 characters are cut into chunks, e.g. a 30-character line
			// becomes 14, 14 and 2; maxWidth tracks the widest rendered chunk.
			while(msg[i].length()>MAX_MSG_WIDTH){
				String tempMsg=msg[i].substring(0,MAX_MSG_WIDTH);
				float w=mTextPaint.measureText(tempMsg);
				if(maxWidth<w){
					maxWidth=w;
				}
				text.add(tempMsg);
				msg[i]=msg[i].substring(MAX_MSG_WIDTH);
			}
			float w=mTextPaint.measureText(msg[i]);
			if(maxWidth<w){
				maxWidth=w;
			}
			text.add(msg[i]);
		}
		// Input made only of whitespace adds no entry, although the sound has already played.
		if(blankFlag==false){
			DataMsg dataMsg=new DataMsg();
			dataMsg.userKind=userKind;
			dataMsg.msgKind=0;	//0メッセージ1画像
			dataMsg.msg=text;
			// Each entry gets a 50 px gap above it; the first one lands at y = 70 + 50 = 120.
			float y=TOP_MARGIN+TEXT_MARGIN*(mMsgInfoList.size()+1)+heightSum;
			float tempWidth=maxWidth+TEXT_BACK_MARGIN*2;//余白を足す
			float width=tempWidth,height=fontHeight*text.size()+TEXT_BACK_MARGIN*2;//余白をたす
			float x=30;//左寄せ
			// Peer messages sit 30 px from the left, the user's own 30 px from the right edge of
			// the 800 px width, and system messages are centered.
			if(userKind==0){
				x=800-(x+width);
			}else if(userKind==2){
				x=(800-width)/2;
			}
			dataMsg.pos=new PointF(x,y);
			dataMsg.size=new Point((int)Math.floor(width),(int)Math.floor(height));
			dataMsg.time=getTime();
			mMsgInfoList.add(dataMsg);
			heightSum+=height;
			//vYの調整
			float vY,screenMaxY=1300;
			// Example: y=1200, height=100, mScreenY=0 gives vY=1250-100-1200=-50 and rest=-150, so
			// mScreenY becomes -150 and the bubble's bottom is drawn at 1150.
			if(screenMaxY<y+height){
				vY=screenMaxY-(height+TOP_MARGIN+100)+TOP_MARGIN+TEXT_MARGIN-y;
			}else{
				vY=0;//動かす必要なし(上に空きがある)
			}
			float rest=vY<0?(vY-mScreenY)-100:vY-mScreenY;
			if(rest<0){
				mScreenY+=rest;
			}
		}
	}
	//画像メッセージ生成
	public synchronized void setImg(final Bitmap tImg,final int tUserKind){
		int userKind=tUserKind;	//0自分1相手2システム
		mView.activity.playSE(0);
		DataMsg dataMsg=new DataMsg();
		dataMsg.userKind=userKind;
		dataMsg.msgKind=1;	//0メッセージ1画像
		dataMsg.img=changeRaoundBitmap(tImg,ROUND);
		int srcW=tImg.getWidth(),srcH=tImg.getHeight();
		dataMsg.imgSrcRect=new Rect(0,0,srcW,srcH);
		float y=TOP_MARGIN+TEXT_MARGIN*(mMsgInfoList.size()+1)+heightSum;
		int maxSize;
		if(srcW>srcH){
			maxSize=srcW;
		}else{
			maxSize=srcH;
		}
		// The longer side is scaled to 500 px, e.g. 1000x600 becomes 500x300.
		float scale=MAX_IMG_SIZE/maxSize;
		float width,height;
		width=srcW*scale;
		height=srcH*scale;
		float x=30;
		if(userKind==0){
			x=800-(x+width);
		}else if(userKind==2){
			x=(800-width)/2;
		}
		dataMsg.pos=new PointF(x,y);
		dataMsg.size=new Point((int)Math.floor(width),(int)Math.floor(height));
		dataMsg.time=getTime();
		mMsgInfoList.add(dataMsg);
		heightSum+=height;
		float vY,screenMaxY=1300;
		if(screenMaxY<y+height){
			vY=screenMaxY-(height+TOP_MARGIN+100)+TOP_MARGIN+TEXT_MARGIN-y;
		}else{
			vY=0;
		}
		// With the same extra 100 px used for text, the bottom ends at y=1150.
		float rest=vY<0?(vY-mScreenY)-100:vY-mScreenY;
		if(rest<0){
			mScreenY+=rest;
		}
	}

	//スクリーンをスライド
	public synchronized void slideScreen(final float tDown,final float tUp){
		if(touchImg){
			// Example: a lightbox bottom of 1470 gives maxY=-270, so the image can scroll up at
			// most until its bottom meets the menu top at 1200.
			mImgSlideY=tUp-tDown;
			float maxY=-(lightBoxDst.bottom-1200);
			if(maxY>0){
				maxY=0;//上に詰める
			}
			float minY=0;
			if(mImgScreenY+mImgSlideY<maxY){
				mImgSlideY=maxY-mImgScreenY;
			}else if(mImgScreenY+mImgSlideY>minY){
				mImgSlideY=minY-mImgScreenY;
			}
		}else{
			float slideY=tUp-tDown;
			//移動範囲を限定
			float maxY=0;//上限
			// When the last entry ends above 800 the list fits and no slide happens; otherwise a
			// lowY of 1500 gives maxY=-700, which stops the last bottom at 800.
			int size=mMsgInfoList.size()-1;
			if(size>=0){
				DataMsg msg=mMsgInfoList.get(size);
				float lowY=msg.pos.y+msg.size.y;
				if(lowY<800){
					return;
				}else{
					maxY=800-lowY;
				}
			}
			float minY=0;
			if(mScreenY+slideY<maxY){
				slideY=maxY-mScreenY;
			}else if(mScreenY+slideY>minY){
				slideY=minY-mScreenY;
			}
			mSlideY=slideY;
		}
	}

	//スライド終了
	public synchronized void slideEnd(){
		// Commits the drag into the stored offset, so the next drag starts from where this one
		// ended.
		if(touchImg){
			mImgScreenY+=mImgSlideY;
			mImgSlideY=0;
		}else{
			mScreenY+=mSlideY;
			mSlideY=0;
		}
	}

	//描画
	public synchronized void draw(final Canvas cv){
		if(touchImg){
			float left=lightBoxDst.left;
			float top=lightBoxDst.top+(mImgScreenY+mImgSlideY);
			float right=lightBoxDst.right;
			float bottom=lightBoxDst.bottom+(mImgScreenY+mImgSlideY);
			RectF dst=new RectF(left,top,right,bottom);
			cv.drawBitmap(lightBoxImg.img,lightBoxImg.imgSrcRect,dst,null);
		}else{
			for(int i=0;i<mMsgInfoList.size();i++){
				DataMsg msg=mMsgInfoList.get(i);
				float x=msg.pos.x;
				// Positions are stored unscrolled and shifted here, so adding an entry never has
				// to move the existing ones.
				float y=msg.pos.y+(mScreenY+mSlideY);
				float w,h;
				w=msg.size.x;
				h=msg.size.y;
				float tempX1=x+w,tempY1=y+h;
				float _piroX=5,_piroY=5;
				float piroX=x-15,piroY=y+_piroY;
				float piroX1=piroX+20,piroY1=piroY+20;
				float timeX=x,timeY=y-5;
				String name=mName[1]+msg.time;
				// The user's own bubbles put the tail at their right edge and the name
				// right-aligned; all others put both at the left.
				if(msg.userKind==0){
					piroX=tempX1-_piroX;
					piroX1=piroX+20;
					name=mName[0]+msg.time;
					timeX=tempX1-mMiniTextPaint.measureText(name);
				}
				if(msg.msgKind==0){
					if(msg.userKind!=2){
						cv.drawText(name,timeX,timeY,mMiniTextPaint);//UserName
						RectF talkPiroDst=new RectF(piroX,piroY,piroX1,piroY1);
						cv.drawBitmap(mTalkPiro[msg.userKind],mTalkPiroSrc,talkPiroDst,null);//ピロ
						RectF talkRect=new RectF(x,y,tempX1,tempY1);
						cv.drawRoundRect(talkRect,ROUND,ROUND,mTalkBackPaint);
					}else{
						RectF talkRect=new RectF(x,y,tempX1,tempY1);
						cv.drawRoundRect(talkRect,ROUND,ROUND,mSystemTalkBackPaint);
					}
					float textX=x+TEXT_BACK_MARGIN,textY=y+TEXT_BACK_MARGIN;
					// Moves the baseline so the first row is centered inside its fontHeight band
					// below the 10 px padding.
					textY+=fontHeight/2-fontHelf;
					for(int j=0;j<msg.msg.size();j++){
						cv.drawText(msg.msg.get(j),textX,textY+fontHeight*j,mTextPaint);
					}
				}else if(msg.msgKind==1){
					cv.drawText(name,timeX,timeY,mMiniTextPaint);
					RectF dst=new RectF(x,y,x+msg.size.x,y+msg.size.y);
					cv.drawBitmap(msg.img,msg.imgSrcRect,dst,null);
				}
			}
		}
	}

	//画像をタッチ
	public synchronized void touchImg(final PointF tDown,final PointF tUp){
		if(!touchImg){
			// A tap counts only if it moved at most 30 px on each axis and was not released inside
			// the menu bar.
			float x=Math.abs(tDown.x-tUp.x);
			float y=Math.abs(tDown.y-tUp.y);
			if(x>30||y>30){
				return;
			}
			if(Menu.MENU_RECT.top<=tDown.y&&Menu.MENU_RECT.top<=tUp.y){
				return;
			}
			RectF rect;
			for(int i=0;i<mMsgInfoList.size();i++){
				DataMsg msg=mMsgInfoList.get(i);
				if(msg.msgKind==1){
					x=msg.pos.x;
					y=msg.pos.y+(mScreenY+mSlideY);
					rect=new RectF(x,y,x+msg.size.x,y+msg.size.y);
					if(rect.contains(tDown.x,tDown.y)&&rect.contains(tUp.x,tUp.y)){
						lightBoxImg=msg;
						// The image is stretched to the full 800 px width, e.g. 1000x600 becomes
						// 800x480, placed from y=70 to 550.
						int width=msg.img.getWidth();
						float scale=800f/width;
						int height=(int)(msg.img.getHeight()*scale);
						lightBoxDst=new Rect(0,TOP_MARGIN,800,height+TOP_MARGIN);
						mImgScreenY=0;
						mImgSlideY=0;
						touchImg=true;
					}
				}
			}
			// The keyboard closes after any such tap, even when no image was hit.
			mView.activity.closeKeyBoard();//キーボードを閉じる
		}
	}

	//ログを生成
	public synchronized String makeLogText(){
		// Each entry is written as "[name time]" followed by its rows, one newline per row; images
		// are written as a single line.
		String log="";
		for(int i=0;i<mMsgInfoList.size();i++){
			DataMsg msg=mMsgInfoList.get(i);
			String userName="[";
			if(msg.userKind==0){
				userName+=mName[0]+msg.time;
			}else if(msg.userKind==1){
				userName+=mName[1]+msg.time;
			}else if(msg.userKind==2){
				userName+=mName[2]+msg.time;
			}
			userName+="]";
			if(msg.msgKind==0){
				log+=userName;
				for(int j=0;j<msg.msg.size();j++){
					log+=msg.msg.get(j)+"\n";
				}
			}else{//画像
				log+=userName+"画像送信\n";
			}
		}
		return log;
	}

	//時間を取得
	private String getTime(){
		// Pattern "k:mm" gives hours 1 to 24, so 00:05 is formatted as "24:05".
		Date date=new Date(System.currentTimeMillis());
		return DF_JP.format(date);
	}

	//角丸
	private Bitmap changeRaoundBitmap(final Bitmap tImg,final float tRound){
		int width=tImg.getWidth();
		int height=tImg.getHeight();
		Rect src=new Rect(0,0,width,height);
		RectF dst=new RectF(0,0,width,height);
		Bitmap retImg=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		Canvas cv=new Canvas(retImg);
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		// SRC_IN keeps the image only where the opaque rounded rectangle was drawn, so the corners
		// become transparent.
		cv.drawRoundRect(dst,ROUND,ROUND,paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		cv.drawBitmap(tImg,src,src,paint);
		return retImg;
	}
}
