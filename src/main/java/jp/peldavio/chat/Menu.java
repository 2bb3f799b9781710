/*
 * Draws the bottom menu bar of three buttons and turns taps on them into actions on MainView, its
 * activity, its UDP link and its UserMsg. The label each button shows comes from shared state.
 * mView.scene picks disconnect or exit for the first button. userMsg.touchImg, set while an image
 * is shown full-size, switches the other two between send/output and save/close. The constructor
 * runs initData before anything else, so the labels and paints exist before draw is called.
 */
package jp.peldavio.chat;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class Menu{
	//コンストラクタ
	public Menu(final MainView tView){
		mView=tView;
		initData();
	}

	//変数
	static final RectF MENU_RECT=new RectF(0,1200,800,1300);
	/**
	 * Hit areas in screen coordinates, all inside MENU_RECT and not overlapping, so a single tap
	 * can satisfy at most one of the three checks in touchUp.
	 */
	static final RectF[] BTN={new RectF(10,1205,155,1295),
								new RectF(490,1205,635,1295),
								new RectF(645,1205,790,1295)};
	private MainView mView;
	private LibFrameText mDisMsg,mEndMsg,mSaveMsg,mCloseMsg;
	private LibFrameText mImgMsg,mLogMsg;
	private Paint mMenuBackPaint;
	private Paint mButtonPaint;

	//描画
	public void draw(final Canvas cv){
		cv.drawRect(MENU_RECT,mMenuBackPaint);
		for(int i=0;i<3;i++){
			cv.drawRect(BTN[i],mButtonPaint);
		}
		if(mView.scene==3){
			mEndMsg.draw(cv);
		}else{
			mDisMsg.draw(cv);
		}
		if(mView.userMsg.touchImg){
			mSaveMsg.draw(cv);
			mCloseMsg.draw(cv);
		}else{
			mImgMsg.draw(cv);
			mLogMsg.draw(cv);
		}
	}

	//メニュータッチ
	public void touchUp(final PointF tDown,final PointF tUp){
		MainActivity act=mView.activity;
		int scene=mView.scene;
		//切断・終了
		if(BTN[0].contains(tDown.x,tDown.y)&&BTN[0].contains(tUp.x,tUp.y)){
			// In scene 2 this closes any enlarged image, posts a system message, sends the
			// disconnect and moves to scene 3; in scene 3 it exits; other scenes ignore it.
			if(scene==2){
				mView.userMsg.touchImg=false;
				mView.userMsg.setMsg("切断しました。",2);
				mView.libUDP.sendDis();
				mView.changeScene(3);
			}else if(scene==3){
				mView.activity.exitGame();
			}
		}
		//画像送信・保存
		if(BTN[1].contains(tDown.x,tDown.y)&&BTN[1].contains(tUp.x,tUp.y)){
			// While an enlarged image is open this saves that image, and any exception shows a
			// dialog instead of the toast; otherwise sending an image is allowed only in scene 2.
			if(mView.userMsg.touchImg){
				try{
					act.saveBitmap(mView.userMsg.lightBoxImg.img);
					act.makeToast("保存しました。");
				}catch(Exception e){
					act.createDialog("保存失敗","画像の保存に失敗しました。","閉じる");
				}
			}else{
				if(scene==2){
					act.pushSendImg();
				}else{
					act.createDialog("エラー","未接続です","閉じる");
				}
			}
		}
		//会話を出力・閉じる
		if(BTN[2].contains(tDown.x,tDown.y)&&BTN[2].contains(tUp.x,tUp.y)){
			// The same button either leaves the enlarged image view or exports the conversation
			// log.
			if(mView.userMsg.touchImg){
				mView.userMsg.touchImg=false;
			}else{
				act.pushSaveLogText();
			}
		}
	}

	//初期化
	private void initData(){
		// Each button's center anchors its label, e.g. BTN[0] spans 10..155 by 1205..1295, giving
		// (82.5, 1250).
		PointF[] mPoint=new PointF[3];
		for(int i=0;i<3;i++){
			float left=BTN[i].left,right=BTN[i].right;
			float top=BTN[i].top,bottom=BTN[i].bottom;
			float x=left+(right-left)/2,y=top+(bottom-top)/2;
			mPoint[i]=new PointF(x,y);
		}
		int textSize=24;
		mDisMsg=new LibFrameText(textSize);
		mEndMsg=new LibFrameText(textSize);
		mSaveMsg=new LibFrameText(textSize);
		mCloseMsg=new LibFrameText(textSize);
		mImgMsg=new LibFrameText(textSize);
		mLogMsg=new LibFrameText(textSize);
		// Labels that replace each other share a center, so draw can swap them in place without
		// moving anything.
		mDisMsg.setCenterText("切断する",mPoint[0].x,mPoint[0].y);
		mEndMsg.setCenterText("終了",mPoint[0].x,mPoint[0].y);
		mImgMsg.setCenterText("画像を送る",mPoint[1].x,mPoint[1].y);
		mSaveMsg.setCenterText("保存する",mPoint[1].x,mPoint[1].y);
		mLogMsg.setCenterText("会話を出力",mPoint[2].x,mPoint[2].y);
		mCloseMsg.setCenterText("閉じる",mPoint[2].x,mPoint[2].y);
		mMenuBackPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		mMenuBackPaint.setColor(Color.rgb(0,130,0));
		mButtonPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		mButtonPaint.setColor(Color.rgb(0,200,0));
	}
}
