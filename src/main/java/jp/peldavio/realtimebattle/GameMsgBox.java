/*
 * Runs the in-battle chat panel: a button that slides a panel up from the bottom of the screen,
 * four tabs of preset phrases read from string resources, and timed speech bubbles beside the two
 * units. The constructor must call loadText first, because it fills mAllTextLabel and returns the
 * largest phrase count that sizes the layout and image arrays built afterwards. Each frame, upDate
 * advances the slide animation through the state field and draw renders it. touchMove and touchUp
 * scroll the phrase list, switch tabs, or pick a phrase. A picked phrase becomes bubble 0 and is
 * sent over UDP unless the battle is against the CPU.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GameMsgBox {
	//メッセージボックスサイズ
	private static final int BOX_WIDTH = 800;
	private static final int BOX_HEIGHT = 480;
	/**
	 * Amount subtracted from or added to mBoxScrollY on each upDate call; opening from 429 goes
	 * 309, 189, 69, then clamps from -51 to 0, so the slide takes four frames.
	 */
	private static final int BOX_SPEED = 120;
	/**
	 * Drag dead zone: vertical drags shorter than this are ignored, and longer ones are shortened
	 * by it so the list does not jump when scrolling starts.
	 */
	private static final int SLIDE_MOVE_INVALID = 20;
	//カテゴリーサイズ
	private static final int CATEGORY_WIDTH = 150;
	private static final int CATEGORY_HEIGHT = 65;
	private static final int MAX_CATEGORY = 4;
	//メッセージサイズ
	private static final int BACK_WIDTH = 240;
	private static final int BACK_HEIGHT = 65;
	
	/**
	 * Lifetime of a text bubble, counted in draw calls; image bubbles last half as long.
	 */
	private static final int TALK_TEXT_COUNT = 60;
	//メッセージボックスの状態
	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN = 1;
	static final int STATE_UP = 2;
	static final int STATE_DOWN = 3;
	/**
	 * Cycles CLOSE -> UP -> OPEN -> DOWN -> CLOSE; UP and DOWN last only while upDate is still
	 * moving mBoxScrollY.
	 */
	int state = STATE_CLOSE;

	//メッセージボックスの位置
	private PointF mBoxPos = new PointF();
	/**
	 * Vertical offset added to every panel element: 0 when fully raised and BOX_HEIGHT-51 when
	 * fully lowered.
	 */
	private float mBoxScrollY = BOX_HEIGHT-51;
	private LibImg mBoxImg;

	//カテゴリーの位置
	private	PointF[] mCategoryPos;
	private	LibImg[] mCategoryImg;

	//選択位置
	private int mCategory;
	/**
	 * Scroll offset committed by earlier drags; mSlideY holds the offset of the drag in progress,
	 * and touchUp folds it in.
	 */
	private float mSaveSlideY;
	private float mSlideY;
	/**
	 * Per-tab maximum upward scroll, stored as a positive number; the combined scroll is kept
	 * between -limit and 0.
	 */
	private float mSlideRimit[] = new float[MAX_CATEGORY];
	/**
	 * Set once a drag passes the dead zone, so the next release inside the panel ends the scroll
	 * instead of counting as a tap.
	 */
	private boolean mSlideFlag;

	//単語の位置
	private PointF[] mBackPos;
	private List<List<LibText>> mAllTextLabel = new ArrayList<List<LibText>>(MAX_CATEGORY);
	private LibImg[] mBackImg;
	/**
	 * Shared hit-test rectangle; each check overwrites it.
	 */
	private RectF decisionRect = new RectF();
	private Bitmap[] mTalkImg = new Bitmap[2];
	/**
	 * Remaining draw calls for bubbles 0 and 1; index i pairs with mView.unit.unitData[i].
	 */
	private int[] mTalkCount = new int[2];
	private LibText[] mTalkLabel;

	private Bitmap mChatBtnImg;
	private LibImg[] mTalkBackImg;
	
	private Rect mChatBtnSrc = new Rect(0,0,128,128);
	/**
	 * Chat button in layout units; touchUp tests touches against this unscaled rectangle, while
	 * drawing uses the scaled mChatBtnDrawDst.
	 */
	private RectF CHAT_BTN_DST = new RectF(470,1275,550,1355);
	private RectF mChatBtnDrawDst;
	private float mScaleX;
	private float mScaleY;

	private BattleView mView;
	GameMsgBox(BattleView v) {
		int maxText;
		mView = v;
		mScaleX = mView.scaleX;
		mScaleY = mView.scaleY;

		//それぞれの文章数を調べる
		maxText = loadText();

		//初期位置作成
		mBoxPos.x = 20;
		mBoxPos.y = 920;
		//カテゴリーの左上の位置
		mCategoryPos = new PointF[4];
		for(int i=0;i<mCategoryPos.length;i++){
			mCategoryPos[i] = new PointF();
			mCategoryPos[i].x = 75+i*(CATEGORY_WIDTH+30);
			mCategoryPos[i].y = 1000;
		}
		//各単語の左上の位置
		mBackPos = new PointF[maxText];
		for(int i=0;i<maxText;i++){
			// Three-column grid, 258 apart horizontally and 83 apart vertically; for example, i=4
			// gives col 1, row 1, which is (300, 1166).
			int col = i % 3;
			int row = i / 3;
			mBackPos[i] = new PointF();
			mBackPos[i].x = 42+col*258;
			mBackPos[i].y = 1083+row*83;
		}
		loadImg(maxText,mView);

		// Places every image once, at the lowered offset, before the first draw.
		upDatePos();

		mTalkLabel = new LibText[2];
		mTalkLabel[0] = new LibText(30,mView);
		mTalkLabel[1] = new LibText(30,mView);

		mChatBtnDrawDst = new RectF(CHAT_BTN_DST.left*mScaleX,CHAT_BTN_DST.top*mScaleY,CHAT_BTN_DST.right*mScaleX,CHAT_BTN_DST.bottom*mScaleY);
	}

	public void upDate() {
		if(state==STATE_UP){
			mBoxScrollY -= BOX_SPEED;
			if(mBoxScrollY<0){
				mBoxScrollY = 0;
				state = STATE_OPEN;
			}
			upDatePos();
		}
		else if(state==STATE_DOWN){
			mBoxScrollY += BOX_SPEED;
			if(mBoxScrollY>BOX_HEIGHT-51){
				mBoxScrollY = BOX_HEIGHT-51;
				state = STATE_CLOSE;
			}
			upDatePos();
		}
	}

	/**
	 * The tab matching mCategory uses frame 0 and the other tabs frame 1. Each bubble's count is
	 * decremented here, so its lifetime depends on how often draw is called.
	 */
	public void draw(Canvas c) {
		if(state==STATE_CLOSE&&mView.itemBox.state==0){
			c.drawBitmap(mChatBtnImg, mChatBtnSrc, mChatBtnDrawDst, null);
		}
		if(state!=STATE_CLOSE){
			mBoxImg.draw(c);

			List<LibText> l = mAllTextLabel.get(mCategory);
			for(int i=0;i<l.size();i++){
				mBackImg[i].draw(c);
				l.get(i).draw(c);
			}

			if(mCategory!=0)mCategoryImg[0].draw(1,c);
			else mCategoryImg[0].draw(0,c);
			if(mCategory!=1)mCategoryImg[1].draw(1,c);
			else mCategoryImg[1].draw(0,c);
			if(mCategory!=2)mCategoryImg[2].draw(1,c);
			else mCategoryImg[2].draw(0,c);
			if(mCategory!=3)mCategoryImg[3].draw(1,c);
			else mCategoryImg[3].draw(0,c);
		}
		for(int i=0;i<mTalkCount.length;i++){
			if(mTalkCount[i]>0){
				float x,y,centerX,textY;
				mTalkCount[i]--;
				DataUnit u = mView.unit.unitData[i];
				// Bubble 0 sits to the left, with its right edge 100 units past the unit's x;
				// bubble 1 starts 110 units to its right.
				if(i==0){
					x = u.pos.x-mTalkBackImg[i].width+100;
					y = u.pos.y+30;
					centerX = x + mTalkBackImg[i].width/2;
				}
				else{
					x = u.pos.x+110;
					y = u.pos.y+30;
					centerX = x + mTalkBackImg[i].width/2;
				}
				textY = y + 28;
				mTalkBackImg[i].setPos(x,y);
				mTalkBackImg[i].draw(c);
				if(mTalkLabel[i].text!=null){
					mTalkLabel[i].setCenterText(mTalkLabel[i].text,centerX,textY);
					mTalkLabel[i].draw(c);

				}
				if(mTalkImg[i]!=null){
					c.drawBitmap(mTalkImg[i], (x+9)*mScaleX, y*mScaleY, null);
				}
			}
		}
	}

	/**
	 * Scrolls the current tab's phrases while a drag stays inside the open panel. For example,
	 * with mSaveSlideY -50, a limit of 166 and a drag of -150: the dead zone leaves -130, the
	 * check gives -180, so mSlideY becomes -116 and the total stops at -166.
	 */
	public void touchMove(Point s, Point v) {
		float slideY;
		if(state==STATE_OPEN){
			decisionRect.left = mBoxPos.x;
			decisionRect.right = mBoxPos.x+BOX_WIDTH;
			// The panel hit area ignores mBoxScrollY because it is only tested while OPEN, when
			// the offset is 0.
			decisionRect.top = mBoxPos.y+60;
			decisionRect.bottom = mBoxPos.y+BOX_HEIGHT+60;
			if(decisionRect.contains(s.x, s.y)){
				slideY = v.y - s.y;
				if(Math.abs(slideY)<SLIDE_MOVE_INVALID){
					return;
				}
				mSlideFlag = true;
				if(slideY>0)slideY = slideY-SLIDE_MOVE_INVALID;
				else slideY = slideY+SLIDE_MOVE_INVALID;
				float checkY = mSaveSlideY+slideY;
				if(checkY<-mSlideRimit[mCategory]){
					mSlideY = -mSlideRimit[mCategory] - mSaveSlideY;
				}
				else if(checkY>0){
					mSlideY = 0 - mSaveSlideY;
				}
				else{
					mSlideY = slideY;
				}
				upDatePos();
			}
		}
	}

	/**
	 * Both the press point s and the release point v must fall in the same target, so sliding off
	 * a button cancels it.
	 */
	public void touchUp(Point s, Point v) {
		if(state==STATE_CLOSE){
			if(CHAT_BTN_DST.contains(s.x,s.y)&&CHAT_BTN_DST.contains(v.x,v.y)){
				openBox();
			}
		}
		else if(state==STATE_OPEN){
			decisionRect.left = mBoxPos.x;
			decisionRect.right = mBoxPos.x+BOX_WIDTH;
			decisionRect.top = mBoxPos.y+60;
			decisionRect.bottom = mBoxPos.y+BOX_HEIGHT+60;
			if(decisionRect.contains(s.x, s.y)){
				// Commits the finished drag before checking whether this release was a scroll or a
				// tap.
				mSaveSlideY += mSlideY;
				mSlideY = 0;

				if(mSlideFlag){
					mSlideFlag = false;
					return;
				}
				//タブ選択
				for(int i=0;i<MAX_CATEGORY;i++){
					decisionRect.left = mCategoryPos[i].x - 3;
					decisionRect.right = mCategoryPos[i].x + CATEGORY_WIDTH + 3;
					decisionRect.top = mCategoryPos[i].y - 3;
					decisionRect.bottom = mCategoryPos[i].y + CATEGORY_HEIGHT + 3;
					if(decisionRect.contains(s.x, s.y)&&decisionRect.contains(v.x, v.y)){
						// Switching tabs resets the scroll, because each tab has its own slide
						// limit.
						mSaveSlideY = 0;
						mSlideY = 0;
						mCategory = i;
						mSlideFlag = false;
						upDatePos();
						return;
					}
				}

				//文章選択
				List<LibText> l = mAllTextLabel.get(mCategory);
				for(int i=0;i<l.size();i++){
					float x = mBackPos[i].x;
					float y = mBackPos[i].y+mSaveSlideY + mSlideY + mBoxScrollY;
					// Skips phrases scrolled up under the tab row, and releases above the tabs'
					// bottom edge, so that a tap on a faded row does not select it.
					if(v.y<mCategoryPos[0].y + CATEGORY_HEIGHT+mBoxScrollY||
							y<mCategoryPos[0].y + CATEGORY_HEIGHT/2+mBoxScrollY){
						//変な場所に当たる場合
						continue;
					}
					decisionRect.left = x - 3;
					decisionRect.right = x + BACK_WIDTH + 3;
					decisionRect.top = y - 3;
					decisionRect.bottom = y + BACK_HEIGHT + 3;
					if(decisionRect.contains(s.x, s.y)&&decisionRect.contains(v.x, v.y)){

						mView.activity.playSE(1);
						// The local player's phrase always goes to bubble 0.
						setTalk(0,mCategory,i);
						mSlideFlag = false;
						if(!mView.unit.cpuBattle){
							mView.libUDP.sendTalk(mCategory, i);
						}
						return;
					}
				}
			}
			else{
				// decisionRect still holds the panel bounds here; the panel closes only when both
				// press and release land outside it.
				if(!decisionRect.contains(s.x, s.y)&&!decisionRect.contains(v.x, v.y)){
					closeBox();
				}
			}
		}
	}


	/**
	 * Only acts from CLOSE, and closeBox only from OPEN, so taps during the slide animation are
	 * ignored.
	 */
	public void openBox() {
		if(state == STATE_CLOSE){
			mView.activity.playSE(9);
			mSlideFlag = false;
			mSaveSlideY = 0;
			mSlideY = 0;
			state = STATE_UP;
		}
	}
	public void closeBox() {
		if(state==STATE_OPEN){
			mView.activity.playSE(9);
			state = STATE_DOWN;
		}
	}

	public void setTalk(int target,int category,int number){
		mTalkImg[target] = null;
		String text;
		List<LibText> l = mAllTextLabel.get(category);
		// A phrase index beyond the tab's list falls back to a fixed placeholder string.
		if(number>l.size()-1)
			text = "未実装メッセージ";
		else
			text = l.get(number).text;
		mTalkLabel[target].text = text;
		//サイズと位置調節
		float width = mTalkLabel[target].paint.measureText(text)*840/mView.screenX;
		if(width<80){
			width = 80;
		}
		mTalkBackImg[target].setSize(width + 40, 63);
		mTalkCount[target] = TALK_TEXT_COUNT;
	}
	public void setTalk(int target,Bitmap b) {
		// Clearing the text makes draw show only the bitmap.
		mTalkLabel[target].text = null;
		mTalkImg[target] = b;
		mTalkBackImg[target].setSize(170, 150);
		mTalkCount[target] = TALK_TEXT_COUNT/2;
	}
	void upDatePos(){
		float x,y;
		mBoxImg.setPos(20,mBoxPos.y+mBoxScrollY);
		for(int i=0;i<MAX_CATEGORY;i++){
			x = mCategoryPos[i].x;
			y = mCategoryPos[i].y + mBoxScrollY;
			mCategoryImg[i].setPos(x, y);
		}
		List<LibText> l = mAllTextLabel.get(mCategory);
		for(int i=0;i<l.size();i++){
			x = mBackPos[i].x;
			y = mBackPos[i].y+mSaveSlideY + mSlideY + mBoxScrollY;
			// Distance this row has scrolled above the first row's resting top; the alpha falls by
			// 3 per unit, so 40 units gives 135, and 85 or more gives 0.
			float checkA = mBackPos[0].y+mBoxScrollY-y;
			int alpha;

			if(checkA>0){
				alpha = (int)(255-checkA*3);
				if(alpha<0)	alpha = 0;
			}
			else alpha = 255;
			// Rows above the tab row's top edge are hidden completely.
			if(y<mCategoryPos[0].y+mBoxScrollY)alpha = 0;
			mBackImg[i].paint.setAlpha(alpha);
			mBackImg[i].setPos(x, y);
			LibText label = l.get(i);
			label.paint.setAlpha(alpha);
			label.setCenterText(label.text,x+120,y+32);
		}

	}
	private void loadImg(int maxText,BattleView v){
		BattleActivity act = v.activity;
		Resources r = v.resources;
		String lang = v.activity.lang;

		//メッセージパネル
		Bitmap mMsgBox = BitmapFactory.decodeResource(r,act.getId("message_box_tb", "drawable"));
		mBoxImg = new LibImg(mMsgBox,BOX_WIDTH,BOX_HEIGHT,v);
		mCategoryImg = new LibImg[MAX_CATEGORY];
		for(int i=0;i<mCategoryImg.length;i++){
			int rIdIndex = i;
			// Tab resources use indexes 0, 4, 5 and 6; loadText uses the same mapping for phrase
			// names.
			if(i>=1)rIdIndex=i+3;
			Bitmap[] sImg = new Bitmap[2];
			for(int j=0;j<2;j++){
				int id;
				if(lang.equals("ja"))
					id = r.getIdentifier("category"+rIdIndex+"_"+j, "drawable", act.getPackageName());
				else{
					id = r.getIdentifier("category"+rIdIndex+"_"+j+"_en", "drawable", act.getPackageName());
				}
				sImg[j] = BitmapFactory.decodeResource(r,id);
			}
			mCategoryImg[i] = new LibImg(sImg,CATEGORY_WIDTH,CATEGORY_HEIGHT,v);
		}
		//メッセージ
		Bitmap mMsgBack = BitmapFactory.decodeResource(r,act.getId("message_back_tb", "drawable"));
		mBackImg = new LibImg[maxText];
		for(int i=0;i<mBackImg.length;i++){
			// Every phrase slot gets its own LibImg over one shared bitmap, so each row keeps its
			// own position and alpha.
			mBackImg[i] = new LibImg(mMsgBack,BACK_WIDTH,BACK_HEIGHT,v);
		}
		//吹き出し画像
		mTalkBackImg = new LibImg[2];
		Bitmap talkBackBmp = BitmapFactory.decodeResource(r,act.getId("talk_back", "drawable"));
		// Sized 0 by 0 until setTalk gives a bubble its size.
		mTalkBackImg[0] = new LibImg(talkBackBmp,0,0,v);
		Bitmap talkBackBmp2 = BitmapFactory.decodeResource(r,act.getId("talk_back2", "drawable"));
		mTalkBackImg[1] = new LibImg(talkBackBmp2,0,0,v);

		if(lang.equals("ja")){
			mChatBtnImg = BitmapFactory.decodeResource(r, act.getId("tcb_chat_ja","drawable"));
		}
		else{
			mChatBtnImg = BitmapFactory.decodeResource(r, act.getId("tcb_chat_en","drawable"));
		}

	}
	public int loadText(){
		BattleActivity act = mView.activity;
		Resources r = mView.resources;
		
		for(int i=0;i<4;i++){
			int rIdIndex = i;
			if(i>=1)rIdIndex=i+3;
			List<LibText> l = new ArrayList<LibText>();
			//存在しない文字列に当たるまで読み込む
			for(int j=0;;j++){
				int id;
				try{
					id = r.getIdentifier("msg"+rIdIndex+"_"+j, "string", act.getPackageName());
					LibText t = new LibText(24,mView);
					t.text = act.getString(id);
					l.add(t);
				}
				catch(Exception e){
					break;
				}
			}
			mAllTextLabel.add(l);
		}

		int maxText=0;
		for(int i=0;i<MAX_CATEGORY;i++){
			List<LibText> l = mAllTextLabel.get(i);
			int c = l.size();
			// Turns a phrase count into the scroll limit in 83-unit rows. For example, 10 phrases
			// gives col 1, row 3, so the limit is 83; 12 gives row 4, which is reduced to 1, also
			// 83; 7 or 9 gives 0.
			int col = c%3;
			int row = c/3;
			if(col!=0&&row>2){
				row-=2;
			}
			else if(row>3){
				row-=3;
			}
			else{
				row = 0;
			}
			mSlideRimit[i] = row*83;
			// The largest count across tabs sizes mBackPos and mBackImg, so any tab's rows fit.
			if(maxText < c)maxText =c;
		}
		return maxText;
	}



	/**
	 * Frees the panel, button, phrase, tab and bubble images.
	 */
	public void release() {
		if(mBoxImg!=null){
			mBoxImg.release();
			mBoxImg = null;
		}
		if(mChatBtnImg!=null){
			mChatBtnImg.recycle();
			mChatBtnImg = null;
		}
		if(mBackImg!=null){
			for(LibImg l:mBackImg){
				l.release();
			}
		}
		if(mCategoryImg!=null){
			for(LibImg l:mCategoryImg){
				l.release();
			}
			mCategoryImg = null;
		}
		if(mTalkBackImg!=null){
			for(LibImg l:mTalkBackImg){
				l.release();
			}
			mTalkBackImg = null;
		}
	}
}
