/*
 * Runs a chat panel for the battle screen. A button slides a message box up from below. The player
 * picks a category tab, drags through preset phrases and taps one to show it in a speech bubble
 * above one of two units. upDate animates mBoxScrollY through STATE_UP and STATE_DOWN, and every
 * change of scroll, drag or category is applied by upDatePos, which repositions and fades the
 * images. Touches arrive as touchMove and touchUp calls carrying the gesture's first and current
 * points. A tapped phrase plays a sound, fills player 0's bubble and, outside CPU battles, is sent
 * through mView.libUDP. The constructor calls loadText before loadImg and upDatePos, because the
 * largest phrase count sizes the slot arrays.
 */
package jp.peldavio.crash;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GameMsgBox {

  static final int STATE_CLOSE = 0;
  static final int STATE_OPEN  = 1;
  static final int STATE_UP    = 2;
  static final int STATE_DOWN  = 3;
  /**
   * Holds one of the four STATE_ values; touchMove acts only in STATE_OPEN, and touchUp only in
   * STATE_OPEN or STATE_CLOSE, so touches during the slide animation are ignored.
   */
  int state = STATE_CLOSE;

  private static final int TALK_TEXT_COUNT = 60;

  private static final int MAX_CATEGORY = 4;
  private static final int BOX_WIDTH    = 760;
  private static final int BOX_HEIGHT   = 450;
  private static final int BOX_CLOSE_Y  = 399;
  /**
   * Vertical drag in pixels below which touchMove ignores the gesture; longer drags have this
   * amount subtracted, so the list does not jump when sliding begins.
   */
  private static final int SLIDE_MOVE_INVALID = 20;
  /**
   * Pixels moved per upDate call: opening goes 399, 279, 159, 39, then -81 clamped to 0, so either
   * direction takes four calls.
   */
  private static final int BOX_SPEED    = 120;



  private static final int CATEGORY_WIDTH  = 150;
  private static final int CATEGORY_HEIGHT = 65;

  private static final int BACK_WIDTH  = 227;
  private static final int BACK_HEIGHT = 65;

  /**
   * Set once a drag passes the threshold, so the next touchUp ends the drag instead of counting as
   * a tap.
   */
  private boolean mSlideFlag;
  /**
   * Committed list offset; together with mSlideY (the offset of the drag in progress) it is kept
   * within -mSlideRimit[mCategory] to 0.
   */
  private float mSaveSlideY;
  private float mSlideY;
  private int   mCategory;

  private BattleView mView;

  private LibImg mBoxImg;
  private LibImg[] mCategoryImg;
  private LibImg[] mBackImg;
  private LibImg[] mTalkBackImg;
  private LibText[] mTalkLabel;

  private Bitmap mChatBtnImg;

  private float[] mSlideRimit;
  private Rect mChatBtnSrc;
  private RectF mChatBtnDst;
  private PointF mBoxPos;
  /**
   * Vertical offset added to every box element: 0 when open, BOX_CLOSE_Y when closed.
   */
  private float mBoxScrollY;
  private PointF[] mCategoryPos;
  private PointF[] mBackPos;

  /**
   * One list of phrase labels per category; the index matches mCategory and mSlideRimit.
   */
  private List<List<LibText>> mAllTextLabel;

  /**
   * Scratch hit-test rectangle, overwritten before each test.
   */
  private RectF decisionRect;

  private Bitmap[] mTalkImg;
  /**
   * Frames left for each player's bubble; drawTalk counts these down and draws only while they are
   * positive.
   */
  private int[] mTalkCount;

  public GameMsgBox(BattleView view) {
    mSlideRimit = new float[MAX_CATEGORY];
    mBoxPos = new PointF();
    mBoxScrollY = 399;
    mAllTextLabel = new ArrayList<List<LibText>>(MAX_CATEGORY);
    decisionRect = new RectF();

    mChatBtnSrc = new Rect(0, 0, 128, 128);
    mChatBtnDst = new RectF(420, 1250, 510, 1340);

    mTalkImg = new Bitmap[2];
    mTalkCount = new int[2];

    mView = view;

    int count = loadText();

    mBoxPos.x = 20;
    mBoxPos.y = 900;

    mCategoryPos = new PointF[MAX_CATEGORY];
    for(int i = 0; i<mCategoryPos.length; i++) {
      mCategoryPos[i] = new PointF();
      mCategoryPos[i].x = 55+ i * 180;
      mCategoryPos[i].y = 980;
    }

    // Phrase slots are created for the largest category, so every category's labels have a slot.
    // They sit in rows of three: index 4 is column 1, row 1, at (287, 1146).
    mBackPos = new PointF[count];
    for(int i = 0; i<count; i++) {
      int x = i % 3;
      int y = i / 3;
      mBackPos[i] = new PointF();
      mBackPos[i].x = 42+ x * 245;
      mBackPos[i].y = 1063+ y * 83;
    }

    // upDatePos needs the images from loadImg; with mBoxScrollY at 399 it places everything at the
    // closed offset.
    loadImg(count, view);
    upDatePos();

    mTalkLabel = new LibText[2];

    mTalkLabel[0] = new LibText(22);
    mTalkLabel[1] = new LibText(22);
  }

  public void upDate() {

    if(state == STATE_UP) {
      mBoxScrollY -= BOX_SPEED;
      // The scroll may overshoot by part of a step, so it is clamped and the state only becomes
      // open at the limit.
      if(mBoxScrollY < 0) {
        mBoxScrollY = 0;
        state = STATE_OPEN;
      }
      upDatePos();
    }else if(state == STATE_DOWN) {
      mBoxScrollY += BOX_SPEED;
      if(mBoxScrollY > BOX_CLOSE_Y) {
        mBoxScrollY = BOX_CLOSE_Y;
        state = STATE_CLOSE;
      }
      upDatePos();

    }



  }

  public void draw(Canvas canvas) {


    // The chat button is drawn in every state.
    canvas.drawBitmap(mChatBtnImg, mChatBtnSrc, mChatBtnDst, null);

    if( state != STATE_CLOSE ) {
      mBoxImg.draw(canvas);

      // Only the selected category's labels are drawn, each over the back image with the same
      // index.
      List<LibText> labels = mAllTextLabel.get(mCategory);
      for(int i = 0; i<labels.size();i++) {
        mBackImg[i].draw(canvas);
        labels.get(i).draw(canvas);
      }

      for(int i = 0; i<MAX_CATEGORY;i++) {
        if( mCategory == i)
          mCategoryImg[i].draw(0, canvas);
        else
          mCategoryImg[i].draw(1, canvas);
      }
    }

  }

  /**
   * Each call uses up one frame of every active bubble, so text bubbles last TALK_TEXT_COUNT calls
   * and image bubbles half that.
   */
  public void drawTalk(Canvas canvas) {

    for(int i = 0; i<2; i++ ) {
      if( mTalkCount[i] > 0 ) {
        mTalkCount[i]--;

        DataUnit u = mView.unitData[i];
        // Centres the bubble over the unit's position plus 50 and lifts it 40 px.
        float x = u.pos.x - (mTalkBackImg[i].width  - 100f) / 2f;
        float y = u.pos.y - 40;

        if( mView.hostFlag == false ) {
          // When hostFlag is false, the position is mirrored: for example, x 100 with a 120-wide
          // bubble becomes 800 - 100 - 120 = 580.
          x = 800 - x - mTalkBackImg[i].width;
          y = 1010 - y - 180;
        }


        if( mTalkImg[i] != null ) {
          // Image bubbles are 150 high rather than 50, so they are raised a further 70 px.
          y -= 70;
        }

        float tx = x+mTalkBackImg[i].width/2f;
        float ty = y+22;

        mTalkBackImg[i].setPos(x, y);
        mTalkBackImg[i].draw(canvas);

        if( mTalkLabel[i].text != null ) {
          mTalkLabel[i].setCenterText(mTalkLabel[i].text, tx, ty);
          mTalkLabel[i].draw(canvas);
        }
        if( mTalkImg[i] != null ) {
          canvas.drawBitmap(mTalkImg[i], x+9, y, null);
        }
      }
    }
  }


  //スライド開始
  public void touchMove(PointF first, PointF now) {
    if( state == STATE_OPEN ) {
      decisionRect.left = mBoxPos.x;
      decisionRect.right = mBoxPos.x + BOX_WIDTH;
      // The box is open here, so mBoxScrollY is 0 and the hit area is the box drawn 60 px lower.
      decisionRect.top = mBoxPos.y+60;
      decisionRect.bottom = mBoxPos.y + BOX_HEIGHT+60;

      if(decisionRect.contains(first.x, first.y)) { //スライド判定
        float sy = 0;
        sy = (now.y - first.y);
        if (Math.abs(sy) < SLIDE_MOVE_INVALID) return; // スライド距離の誤差が少ない時スライドさせない

        mSlideFlag = true;
        // Shrinks the drag by the threshold: 50 down gives 30 and 50 up gives -30.
        if (sy > 0) {
          sy -= SLIDE_MOVE_INVALID;
        }
        else {
          sy += SLIDE_MOVE_INVALID;
        }
        // Clamps the committed offset plus the drag to the slide range: with a limit of 166, a
        // saved offset of -150 and a drag of -40, sy becomes -16.
        if( mSaveSlideY+sy < -mSlideRimit[mCategory]) {
          sy = -mSlideRimit[mCategory]-mSaveSlideY;
        } else if( mSaveSlideY+sy > 0) {
          sy = 0-mSaveSlideY;
        }
        // The drag is recomputed from the first point on every move, not accumulated.
        mSlideY = sy;
        upDatePos();
      }
    }
  }

  //決定
  public void touchUp(PointF first, PointF now) {
    if( state == STATE_CLOSE ) { //閉じている時のみオープン
      // Opens only when both the press and the release lie on the chat button.
      if (mChatBtnDst.contains(first.x, first.y) && mChatBtnDst.contains(now.x, now.y)) {
        openBox();
      }
    } else if( state == STATE_OPEN){
      decisionRect.left = mBoxPos.x;
      decisionRect.right = mBoxPos.x + BOX_WIDTH;
      decisionRect.top = mBoxPos.y+60;
      decisionRect.bottom = mBoxPos.y + BOX_HEIGHT+60;
      if( decisionRect.contains(first.x, first.y) )  {
        // Commits the drag offset; a gesture that was a slide ends here without selecting
        // anything.
        mSaveSlideY += mSlideY;
        mSlideY = 0;
        if( mSlideFlag) {
          mSlideFlag = false;
          return;
        }

        for( int i = 0; i<MAX_CATEGORY; i++ ) {
          // Tab hit areas extend 3 px past each edge.
          decisionRect.left = mCategoryPos[i].x-3;
          decisionRect.right = mCategoryPos[i].x+CATEGORY_WIDTH+3;
          decisionRect.top = mCategoryPos[i].y-3 ;
          decisionRect.bottom = mCategoryPos[i].y+CATEGORY_HEIGHT+3;
          if( decisionRect.contains(first.x, first.y) && decisionRect.contains(now.x, now.y)) {
            // Switching category returns the list to its top.
            mSaveSlideY = 0;
            mSlideY = 0;
            mCategory = i;
            mSlideFlag = false;
            upDatePos();
            return;
          }

        }

        List<LibText> labels = mAllTextLabel.get(mCategory);
        for( int i = 0; i<labels.size(); i++ ) {
          float x = mBackPos[i].x;
          float y = mBackPos[i].y+mSaveSlideY+mSlideY+mBoxScrollY;
          // Skips releases above the tab bottom, and slots whose top has risen above y 1012 (the
          // first tab's top plus 32), which is a drag of more than 51 px.
          if( (now.y < mCategoryPos[0].y+CATEGORY_HEIGHT+mBoxScrollY) || (y < mCategoryPos[0].y+CATEGORY_HEIGHT/2+mBoxScrollY)) continue;
          decisionRect.left = x-3;
          decisionRect.right = x+BACK_WIDTH + 3;
          decisionRect.top = y-3 ;
          decisionRect.bottom = y+BACK_HEIGHT+3;
          if( decisionRect.contains(first.x, first.y) && decisionRect.contains(now.x, now.y)) {
            mView.activity.playSE( 0 );
            setTalk(0, mCategory, i);
            mSlideFlag = false;

            //通信対人戦
            if(mView.cpuBattle == false) {
              // Sends the category and index, for example "TAG_TALK2,5".
              mView.libUDP.setData("TAG_TALK" + mCategory + "," + i);
            }

            return;
          }
        }
      } else if( decisionRect.contains(first.x, first.y) == false && decisionRect.contains(now.x, now.y) == false) {
        closeBox();
      }
    }
  }

  public void openBox() {
    if( state == STATE_CLOSE ) {
      mView.activity.playSE( 1 );
      // Each opening starts the list at the top, but keeps the last category.
      mSlideFlag = false;
      mSaveSlideY = 0;
      mSlideY = 0;
      state = STATE_UP;
    }
  }

  public void closeBox() {
    // Ignored unless fully open, so calls during the animation do nothing.
    if( state == STATE_OPEN ) {
      mView.activity.playSE( 1 );
      state = STATE_DOWN;
    }
  }

  public void setTalk(int playerNo, int category, int serifNo) {
    mTalkImg[playerNo] = null;
    List<LibText> labels = mAllTextLabel.get(category);
    String talkText;
    if( serifNo > labels.size()-1) talkText = "未実装メッセージ";
    else talkText = labels.get(serifNo).text;
    mTalkLabel[playerNo].text = talkText;
    // Measured with the bubble label's own paint. Width is at least 80, plus 40 padding, so a 50
    // px text still gets a 120 px bubble.
    float textWidth = mTalkLabel[playerNo].paint.measureText(talkText);
    if(textWidth < 80 ) textWidth = 80;
    mTalkBackImg[playerNo].setSize(textWidth+40, 50);
    mTalkCount[playerNo] =TALK_TEXT_COUNT;
  }

  public void setTalk(int playerNo, Bitmap image) {
    // Clearing the text makes drawTalk skip the label and draw only the image.
    mTalkLabel[playerNo].text = null;
    mTalkImg[playerNo] = image;
    mTalkBackImg[playerNo].setSize(170, 150);
    mTalkCount[playerNo] = TALK_TEXT_COUNT/2;
  }

  public void upDatePos() {
    mBoxImg.setPos(mBoxPos.x, mBoxPos.y+mBoxScrollY);

    for(int i = 0; i<MAX_CATEGORY;i++) {
      float x = mCategoryPos[i].x;
      float y = mCategoryPos[i].y+mBoxScrollY;
      mCategoryImg[i].setPos(x, y);
    }

    List<LibText> labels = mAllTextLabel.get(mCategory);
    for(int i = 0; i<labels.size(); i++) {
      float x = mBackPos[i].x;
      float y = mBackPos[i].y+mSaveSlideY+mSlideY+mBoxScrollY;

      // fy is where the first row sits with no drag. A slot above it loses 3 alpha per pixel, so
      // it is invisible after 85 px; a 40 px rise gives 255 - 120 = 135.
      float fy = mBackPos[0].y+mBoxScrollY;
      int alpah = 255;
      if( fy - y > 0 ) {
        alpah = (int)(255-(fy - y)*3);
        if( alpah < 0 ) alpah = 0;
      }
      // Any slot whose top has passed the tabs' top is hidden outright.
      if( y < mCategoryPos[0].y+mBoxScrollY ) alpah =0;

      mBackImg[i].paint.setAlpha(alpah);
      mBackImg[i].setPos(x, y);

      LibText t = labels.get(i);
      t.paint.setAlpha(alpah);
      // Centres the label in its slot, at x + 113 and y + 32 after integer division.
      t.setCenterText(t.text, x+BACK_WIDTH/2, y+BACK_HEIGHT/2);
    }
  }


  private void loadImg(int backCount, BattleView view) {
    BattleActivity activity = view.activity;
    Resources resources = view.resources;
    String lang = view.activity.lang;

    int id;
    id = activity.getId("message_box_tb", "drawable");
    Bitmap bitMap = BitmapFactory.decodeResource(resources, id);
    mBoxImg = new LibImg(bitMap, BOX_WIDTH, BOX_HEIGHT);

    if( lang.equals("ja") ) {
      id = activity.getId("tcb_chat_ja", "drawable");
    }else {
      id = activity.getId("tcb_chat_en", "drawable");
    }
    mChatBtnImg = BitmapFactory.decodeResource(resources, id);

    mCategoryImg = new LibImg[MAX_CATEGORY];
    for(int i = 0; i < mCategoryImg.length; i++) {
      int no = i;
      // Tab images use numbers 0, 4, 5 and 6, the same mapping loadText uses for phrase resources;
      // each tab has frames _0 (selected) and _1.
      if( i >= 1 ) no += 3;
      Bitmap[] b = new Bitmap[2];
      for (int k = 0; k < b.length; k++) {
        if( lang.equals("ja") ) {
          id = resources.getIdentifier("category"+no+"_"+k, "drawable", activity.getPackageName());
        }else {
          id = resources.getIdentifier("category"+no+"_"+k+"_en", "drawable", activity.getPackageName());
        }
        b[k] = BitmapFactory.decodeResource(resources, id);
      }
      mCategoryImg[i] = new LibImg(b, CATEGORY_WIDTH, CATEGORY_HEIGHT);
    }

    id = activity.getId("message_back_tb", "drawable");
    bitMap = BitmapFactory.decodeResource(resources, id);
    mBackImg = new LibImg[backCount];
    for(int i = 0; i < mBackImg.length; i++) {
      mBackImg[i] = new LibImg(bitMap, BACK_WIDTH, BACK_HEIGHT);
    }

    mTalkBackImg = new LibImg[2];
    // Each player gets its own LibImg; both start at size 0 until setTalk sizes them.
    bitMap = BitmapFactory.decodeResource(resources, activity.getId("tak", "drawable"));
    mTalkBackImg[0] = new LibImg(bitMap, 0, 0);
    bitMap = BitmapFactory.decodeResource(resources, activity.getId("tak", "drawable"));
    mTalkBackImg[1] = new LibImg(bitMap, 0, 0);
  }


  public int loadText() {
    int amax = 0;
    BattleActivity activity = mView.activity;
    Resources resources = mView.resources;

    int id;
    for(int c = 0; c < MAX_CATEGORY; c++) {
      int no = c;
      if( c >= 1 ) no += 3;
      List<LibText> text = new ArrayList<LibText>();
      // Reads msgN_0, msgN_1 and so on until a lookup fails. A missing name gives id 0, getString
      // then throws, and the loop ends, so a gap in the numbering ends the category.
      for (int i = 0; ; i++) {
        try {
          id = resources.getIdentifier("msg" + no + "_" + i, "string", activity.getPackageName());
          LibText t = new LibText(24);
          t.text = activity.getString(id);
          text.add(t);
        } catch (Exception e) {
          break;
        }
      }

      mAllTextLabel.add(text);
    }
    //スライドリミット計算
    for(int c = 0; c < MAX_CATEGORY; c++) {
      // For example, 10 phrases give alast 1 and aline 3, reduced to 1, so the limit is 83 px, one
      // slot row.
      int amount = mAllTextLabel.get(c).size();
      int alast = amount%3;
      int aline = (amount/3);
      if( alast != 0 && aline > 2 ) {
        aline-=2;
      } else if( aline > 3 ) {
        aline-=3;
      }

      mSlideRimit[c] = aline*83;

      if( amax < amount ) amax = amount;
    }

    // The largest category size, which sizes the slot and back-image arrays.
    return amax;
  }

  public void release() {
    if(mBoxImg != null) {
      mBoxImg.release();
      mBoxImg = null;
    }
    if(mBackImg != null) {
      for(LibImg i : mBackImg){
        i.release();
      }
    }
    if(mCategoryImg != null) {
      for(int i = 0, max = mCategoryImg.length; i < max; i++){
        mCategoryImg[i].release();
      }
      mCategoryImg = null;
    }
    if(mChatBtnImg != null) {
      mChatBtnImg.recycle();
      mChatBtnImg = null;
    }
    if(mTalkBackImg != null) {
      for(LibImg i : mTalkBackImg){
        i.release();
      }
      mTalkBackImg = null;
    }
  }
}
