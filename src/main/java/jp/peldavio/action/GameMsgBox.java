/*
 * Runs the chat panel of a battle screen. A chat button opens a panel that slides up and shows
 * four category tabs over a scrollable three-column grid of message buttons, loaded from string
 * resources. The constructor must call loadText first, because its largest count sizes the button
 * arrays. Then it lays out base positions, loads images and calls upDatePos. Each frame upDate
 * moves the panel through state; touchMove scrolls the grid and touchUp picks a tab or a message.
 * drawTalk counts down and draws the speech bubble that setTalk fills for each of two units.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GameMsgBox {
    private PointF mBoxPos;               //ウィンドウの位置
    private LibImg mBoxImg;          //ウィンドウ画像
    private Bitmap mChatBtnImg;       //チャットボタン
    private Rect mChatBtnSrc;
    private RectF mChatBtnDst;
    private PointF mCategoryPos[];        //カテゴリー表示位置
    private LibImg mCategoryImg[];       //カテゴリー画像
    private LibImg mBackImg[];       //メッセージ背景画像
    private PointF mBackPos[];        //表示位置
    /**
     * Vertical offset added to every panel element. BOX_CLOSE_Y (379) pushes the panel mostly off
     * screen when closed, and 0 means fully open.
     */
    private float mBoxScrollY = BOX_CLOSE_Y;
    /**
     * Largest upward scroll per category, in pixels, computed in loadText. Scroll offsets stay
     * within [-limit, 0].
     */
    private float mSlideRimit[] = new float[MAX_CATEGORY];
    /**
     * Committed scroll offset. mSlideY holds the offset of the drag in progress and is folded in
     * on touchUp.
     */
    private float mSaveSlideY;    //スライド量
    private float mSlideY;    //スライド量
    /**
     * Set once a drag passes the dead zone, so the touchUp that ends the drag is not treated as a
     * tap.
     */
    private boolean mSlideFlag;    //スライド中フラグ
    /**
     * Cycle: CLOSE, then openBox gives UP, upDate reaches OPEN, closeBox gives DOWN, and upDate
     * returns to CLOSE.
     */
    int state = STATE_CLOSE;
    static final int STATE_CLOSE = 0, STATE_OPEN = 1, STATE_UP = 2, STATE_DOWN = 3;

    private int mCategory;                //カテゴリー選択用変数

    /**
     * One list per category in tab order, indexed by mCategory. loadText adds exactly one list per
     * category, even an empty one.
     */
    private List<List<LibText>> mAllTextLabel = new ArrayList<List<LibText>>(MAX_CATEGORY);

    private static final int BOX_WIDTH = 760, BOX_HEIGHT = 430;
    private static final int BOX_CLOSE_Y = 379;
    private static final int CATEGORY_WIDTH = 150, CATEGORY_HEIGHT = 65;
    private static final int BACK_WIDTH = 227, BACK_HEIGHT = 65;

    /**
     * Pixels of vertical drag ignored before scrolling starts; the same amount is then subtracted
     * from the drag.
     */
    private static final int SLIDE_MOVE_INVALID = 20;
    private static final int MAX_CATEGORY = 4;

    /**
     * Scratch rectangle reused by every hit test, so its contents depend on the last test made.
     */
    private RectF decisionRect = new RectF();

    private static final int BOX_SPEED = 120;

    private BattleView mView;

    private static final int TALK_TEXT_COUNT = 60;                       //吹き出し表示カウント
    private Bitmap[] mTalkImg = new Bitmap[2];				//吹き出し個別画像
    private LibText[] mTalkLabel;                             //吹き出し個別ラベル
    /**
     * Frames left for each bubble slot; drawTalk decrements it and draws while it is positive.
     */
    private int[] mTalkCount = new int[2];					//吹き出し表示カウント
    private LibImg[] mTalkBack;                          //吹き出し背景画像
    /**
     * Bubble backgrounds: [0] normal, [1] a vertically flipped copy of [0] for the top edge, [2]
     * for the left edge, [3] for the right edge.
     */
    private Bitmap[] mTalBackImg;

    public GameMsgBox(BattleView view) {
        mView = view;
        mCategoryPos = new PointF[MAX_CATEGORY];
        mChatBtnSrc = new Rect(0, 0, 128, 128);
        mChatBtnDst = new RectF(420, 1250, 510, 1340);
        mBoxPos = new PointF();

        // Largest message count of any category, so the grid arrays fit whichever category is
        // selected.
        int count = loadText();

        mBoxPos.x = 20;
        mBoxPos.y = 920;

        for (int i = 0; i < MAX_CATEGORY; i++) {
            mCategoryPos[i] = new PointF();
            // Tabs sit 180 px apart from x=55: 55, 235, 415, 595.
            mCategoryPos[i].x = i * 180 + 55;
            mCategoryPos[i].y = mBoxPos.y + 80;
        }
        mBackPos = new PointF[count];
        for (int i = 0; i < count; i++) {
            // Grid is three columns wide with an 18 px gap. For i=4 (column 1, row 1): x = 245+42
            // = 287, y = 83+920+163 = 1166.
            int _x = i % 3;
            int _y = i / 3;

            mBackPos[i] = new PointF();
            mBackPos[i].x = _x * (BACK_WIDTH + 18) + 42;
            mBackPos[i].y = _y * (BACK_HEIGHT + 18) + mBoxPos.y + 163;
        }

        loadImg(count, view);

        upDatePos();

        mTalkLabel = new LibText[2];
        mTalkLabel[0] = new LibText(22);
        mTalkLabel[1] = new LibText(22);
    }

    //スライド移動
    public void upDate() {
        // Each call moves the panel 120 px. Opening from 379 goes 259, 139, 19, then -101, which
        // is clamped to 0 and becomes OPEN. Closing goes 120, 240, 360, then 480, which is clamped
        // to 379.
        switch (state) {
            case STATE_UP:
                mBoxScrollY -= BOX_SPEED;
                if (mBoxScrollY < 0) {
                    mBoxScrollY = 0;
                    state = STATE_OPEN;
                }
                upDatePos();
                break;
            case STATE_DOWN:
                mBoxScrollY += BOX_SPEED;
                if (mBoxScrollY > BOX_CLOSE_Y) {
                    mBoxScrollY = BOX_CLOSE_Y;
                    state = STATE_CLOSE;
                }
                upDatePos();
                break;
        }
    }

    public void draw(Canvas canvas) {
        // The chat button is drawn in every state; the rest only when not closed.
        canvas.drawBitmap(mChatBtnImg, mChatBtnSrc, mChatBtnDst, null);

        if (state == STATE_CLOSE) return;

        mBoxImg.draw(canvas);
        List<LibText> allLabel = mAllTextLabel.get(mCategory);

        for (int i = 0; i < allLabel.size(); i++) {
            // mBackImg is sized for the largest category, so any category's index fits.
            mBackImg[i].draw(canvas);
            allLabel.get(i).draw(canvas);
        }

        for (int i = 0; i < MAX_CATEGORY; i++) {
            if (mCategory == i) {
                // Frame 0 marks the selected tab and frame 1 the others.
                mCategoryImg[i].draw(0, canvas);
            } else {
                mCategoryImg[i].draw(1, canvas);
            }
        }
    }

    //吹き出し
    public void drawTalk(float scrollX, float scrollY, Canvas canvas) {
        float backWidth, _x, _y, _tx, _ty;
        boolean widthFlg;
        boolean reverse;
        // Slot i belongs to mView.unitData[i]. touchUp fills slot 0 with the local choice.
        for (int i = 0; i < 2; i++) {
            if (mTalkCount[i] > 0) {
                mTalkCount[i]--;
                DataUnit unit = mView.unitData[i];
                //キャラクター座標軸
                _x = unit.pos.x - (mTalkBack[i].width - 80) / 2 - scrollX;
                _y = unit.pos.y - 40 - scrollY;
                if (mTalkImg[i] != null) {
                    // Image bubbles are 150 tall instead of 50, so they are raised a further 70
                    // px.
                    _y -= 70;
                }
                backWidth = mTalkBack[i].width;
                widthFlg = true;
                reverse = false;

                // Keeps the bubble inside 0..800 horizontally and swaps in an edge background.
                // widthFlg stays true only when nothing was clamped, which restores the normal
                // image below.
                if (_x < 0) {
                    widthFlg = false;
                    mTalkBack[i].setImg(mTalBackImg[2]);
                    _x = 0;
                } else if (_x + backWidth > 800) {
                    widthFlg = false;
                    mTalkBack[i].setImg(mTalBackImg[3]);
                    _x = 800 - backWidth;
                }

                // At the top edge the flipped background is used and the text drops 5 px. At the
                // bottom, only y is moved, to 756, and the image is kept.
                if (_y < 0) {
                    reverse = true;
                    widthFlg = false;
                    mTalkBack[i].setImg(mTalBackImg[1]);
                    _y = 0;
                } else if (_y + 44 > 800) {
                    _y = 800 - 44;
                }

                //はみ出していない時
                if (widthFlg) {
                    mTalkBack[i].setImg(mTalBackImg[0]);
                }

                // Text is centered across the bubble, 22 px below its top.
                _tx = _x + backWidth / 2;
                _ty = _y + 22;

                if (reverse) {
                    _ty += 5;
                }

                mTalkBack[i].setPos(_x, _y);
                mTalkBack[i].draw(canvas);

                if (mTalkLabel[i].text != null) {
                    mTalkLabel[i].setCenterText(mTalkLabel[i].text, _tx, _ty);
                    mTalkLabel[i].draw(canvas);
                }

                if (mTalkImg[i] != null) {
                    canvas.drawBitmap(mTalkImg[i],
                            _x + 9, _y, null);
                }
            }
        }
    }

    /**
     * dy is measured from the gesture start on every call, so mSlideY is replaced, not
     * accumulated. Example: limit 166, mSaveSlideY -150, raw dy -40 gives -20 after the dead zone.
     * -170 is below -166, so dy becomes -16.
     */
    public void touchMove(PointF _start, PointF _end) {
        if (state == STATE_OPEN) {
            decisionRect.left = mBoxPos.x;
            decisionRect.right = decisionRect.left + BOX_WIDTH;
            // Panel hit area: 760x430 starting 60 px below the box top. mBoxScrollY is 0 whenever
            // state is OPEN.
            decisionRect.top = mBoxPos.y + 60;
            decisionRect.bottom = decisionRect.top + BOX_HEIGHT;
            if (decisionRect.contains(_start.x, _start.y)) {

                float dy = _end.y - _start.y;
                if (Math.abs(dy) < SLIDE_MOVE_INVALID)
                    return;

                mSlideFlag = true;

                if (dy > 0)
                    dy -= SLIDE_MOVE_INVALID;
                else
                    dy += SLIDE_MOVE_INVALID;

                if (mSaveSlideY + dy < -mSlideRimit[mCategory]) {
                    dy = -mSlideRimit[mCategory] - mSaveSlideY;
                } else if (mSaveSlideY + dy > 0) {
                    dy = 0 - mSaveSlideY;
                }
                mSlideY = dy;

                upDatePos();

                firstTouch = true;
            }
        }
    }

    boolean firstTouch;

    //タッチ
    public void touchUp(PointF start, PointF end) {
        // While closed, only a tap that both starts and ends on the chat button opens the panel.
        if (state == STATE_CLOSE) {
            if (mChatBtnDst.contains(start.x, start.y) &&
                    mChatBtnDst.contains(end.x, end.y)) {
                openBox();
            }
            return;
        }

        // Taps during the slide animation are ignored.
        if (state != STATE_OPEN) return;

        decisionRect.left = mBoxPos.x;
        decisionRect.right = decisionRect.left + BOX_WIDTH;
        decisionRect.top = mBoxPos.y + 60;
        decisionRect.bottom = decisionRect.top + BOX_HEIGHT;
        if (decisionRect.contains(start.x, start.y)) {

            // Commits the drag offset. A release that ends a drag stops here without selecting
            // anything.
            mSaveSlideY = mSaveSlideY + mSlideY;
            mSlideY = 0;

            if (mSlideFlag) {
                mSlideFlag = false;
                return;
            }

            //カテゴリー
            for (int i = 0; i < MAX_CATEGORY; i++) {
                //オフセット
                int offset = 3;
                // Tab hit boxes are widened by 3 px on each side. Switching tabs resets the
                // scroll.
                decisionRect.left = mCategoryPos[i].x - offset;
                decisionRect.right = mCategoryPos[i].x + CATEGORY_WIDTH + offset;
                decisionRect.top = mCategoryPos[i].y - offset;
                decisionRect.bottom = mCategoryPos[i].y + CATEGORY_HEIGHT + offset;

                if (decisionRect.contains(start.x, start.y) &&
                        decisionRect.contains(end.x, end.y)) {
                    mSaveSlideY = 0;
                    mSlideY = 0;
                    mCategory = i;
                    mSlideFlag = false;
                    upDatePos();

                    firstTouch = true;
                    return;
                }
            }

            //テキストボックス
            //オフセット
            int offset = 3;

            List<LibText> allLabel = mAllTextLabel.get(mCategory);
            for (int i = 0; i < allLabel.size(); i++) {
                float backX = mBackPos[i].x;
                float backY = mBackPos[i].y +
                        mSaveSlideY + mSlideY +
                        mBoxScrollY;

                // Skips a button when the finger lifts above the bottom of the tab row, or when
                // the button's top has scrolled to within 32 px of the tab row top, where it is
                // faded or hidden.
                if (end.y < mCategoryPos[0].y + CATEGORY_HEIGHT + mBoxScrollY) {
                    continue;
                } else if (backY < mCategoryPos[0].y + 32 + mBoxScrollY) {
                    continue;
                }

                decisionRect.left = backX - offset;
                decisionRect.right = backX + BACK_WIDTH + offset;
                decisionRect.top = backY - offset;
                decisionRect.bottom = backY + BACK_HEIGHT + offset;

                if (decisionRect.contains(start.x, start.y) &&
                        decisionRect.contains(end.x, end.y)) {
                    // Plays sound 0, shows the message in the local bubble and passes the choice
                    // to libUDP unless this is a CPU battle.
                    mView.activity.playSE(0);
                    setTalk(0, mCategory, i);
                    mSlideFlag = false;

                    if (!mView.cpuBattle) {
                        mView.libUDP.sendTalk(mCategory, i);
                    }

                    firstTouch = false;
                    return;
                }
            }
        } else if (!decisionRect.contains(start.x, start.y) &&
                !decisionRect.contains(end.x, end.y)) {
            // decisionRect still holds the panel rectangle here. The box closes only if the tap
            // both started and ended outside it.
            closeBox();
        }

    }

    //開く
    public void openBox() {
        // Only works from CLOSE; it clears any leftover scroll and resets the controller's touch
        // state before sliding up.
        if (state == STATE_CLOSE) {
            mView.activity.playSE(1);
            mSlideFlag = false;
            mSaveSlideY = 0;
            mSlideY = 0;

            state = STATE_UP;

            mView.controller.resetTouch();
        }
    }

    //閉じる
    public void closeBox() {
        // Only works from OPEN, so a close request during the animation is dropped.
        if (state == STATE_OPEN) {
            mView.activity.playSE(1);
            state = STATE_DOWN;
        }
    }

    /**
     * テキストを設定
     * @param unitType
     * @param category
     * @param select
     */
    public void setTalk(int unitType, int category, int select) {
        // Clearing the image makes drawTalk draw a text bubble. An index beyond the category's
        // list falls back to a fixed placeholder message.
        mTalkImg[unitType] = null;

        List<LibText> allLabel = mAllTextLabel.get(category);

        String text;
        if (select > allLabel.size() - 1) {
            text = "未実装メッセージ";
        } else {
            text = allLabel.get(select).text;
        }

        mTalkLabel[unitType].text = text;

        float textWidth = mTalkLabel[unitType].paint.measureText(text);
        // Bubble width is the text width (at least 80) plus 40. Text 150 px wide gives a 190x50
        // bubble shown for 60 frames.
        if (textWidth < 80) {
            textWidth = 80;
        }

        mTalkBack[unitType].setSize(textWidth + 40, 50);
        mTalkCount[unitType] = 60;
    }

    /**
     * 画像を設定
     * @param unitType
     * @param image
     */
    public void setTalk(int unitType, Bitmap image) {
        // A null text makes drawTalk skip the label. The bubble is 170x150 and lasts half as long,
        // 30 frames.
        mTalkLabel[unitType].text = null;
        mTalkImg[unitType] = image;

        mTalkBack[unitType].setSize(170, 150);
        mTalkCount[unitType] = TALK_TEXT_COUNT / 2;
    }

    //位置更新
    public void upDatePos() {
        // Recomputes every panel element from its base position plus mBoxScrollY and both scroll
        // offsets. Call it after any of these change.
        mBoxImg.setPos(20, mBoxPos.y + mBoxScrollY);
        for (int i = 0; i < MAX_CATEGORY; i++) {
            float _x = mCategoryPos[i].x;
            float _y = mCategoryPos[i].y + mBoxScrollY;
            mCategoryImg[i].setPos(_x, _y);
        }

        List<LibText> allLabel = mAllTextLabel.get(mCategory);
        for (int i = 0; i < allLabel.size(); i++) {
            float backX = mBackPos[i].x;
            float backY = mBackPos[i].y + mSaveSlideY + mSlideY + mBoxScrollY;

            int opacity = 255;
            // dis is how far a button sits above the first row's rest position. Alpha drops 3 per
            // px, so 50 px gives 105 and 85 px or more gives 0.
            float dis = mBackPos[0].y + mBoxScrollY - backY;
            if (dis > 0) {
                opacity = (int) (255 - dis * 3);
                if (opacity < 0) {
                    opacity = 0;
                }
            }
            // Buttons whose top passes above the tab row top are hidden entirely.
            if (backY < mCategoryPos[0].y + mBoxScrollY) {
                opacity = 0;
            }


            mBackImg[i].paint.setAlpha(opacity);
            mBackImg[i].setPos(backX, backY);

            LibText limg = allLabel.get(i);
            limg.paint.setAlpha(opacity);
            limg.setCenterText(limg.text, backX + BACK_WIDTH / 2, backY + BACK_HEIGHT / 2);
        }
    }

    /**
     * 画像読み込み
     *
     * @param count ボタン数
     * @param view
     */
    private void loadImg(int count, BattleView view) {
        BattleActivity activity = view.activity;
        Resources res = view.resources;
        Bitmap bitImg;
        String lang = view.activity.lang;

        bitImg = BitmapFactory.decodeResource(res, activity.getId("message_box_tb", "drawable"));
        mBoxImg = new LibImg(bitImg, BOX_WIDTH, BOX_HEIGHT);

        if (lang.equals("ja")) {
            mChatBtnImg = BitmapFactory.decodeResource(res, activity.getId("tcb_chat_ja", "drawable"));
        } else {
            mChatBtnImg = BitmapFactory.decodeResource(res, activity.getId("tcb_chat_en", "drawable"));
        }

        int id;
        mCategoryImg = new LibImg[MAX_CATEGORY];
        Bitmap _img[];
        for (int i = 0; i < mCategoryImg.length; i++) {

            // Resource numbers skip 1 to 3: tabs 0..3 use ids 0, 4, 5, 6. loadText uses the same
            // mapping.
            if (i >= 1) {
                id = i + 3;
            } else {
                id = i;
            }
            _img = new Bitmap[2];
            for (int j = 0; j < _img.length; j++) {
                if (lang.equals("ja")) {
                    // Two frames per tab, named category<id>_<frame>, with an _en suffix when the
                    // language is not "ja".
                    _img[j] = BitmapFactory.decodeResource(res,
                            res.getIdentifier(
                                    "category" + id + "_" + j,
                                    "drawable",
                                    activity.getPackageName()));
                } else {
                    _img[j] = BitmapFactory.decodeResource(res,
                            res.getIdentifier(
                                    "category" + id + "_" + j + "_en",
                                    "drawable",
                                    activity.getPackageName()));
                }
            }
            mCategoryImg[i] = new LibImg(_img, CATEGORY_WIDTH, CATEGORY_HEIGHT);
        }

        bitImg = BitmapFactory.decodeResource(res, activity.getId("message_back_tb", "drawable"));
        mBackImg = new LibImg[count];
        for (int i = 0; i < count; i++) {
            // All message buttons share one bitmap.
            mBackImg[i] = new LibImg(bitImg, BACK_WIDTH, BACK_HEIGHT);
        }

        Matrix mtx = new Matrix();
        // Scale (1,-1) flips vertically. createBitmap reads a 300x45 region, so the source bitmap
        // must be at least that large or it throws.
        mtx.preScale(1, -1);

        mTalBackImg = new Bitmap[4];
        mTalBackImg[0] = BitmapFactory.decodeResource(res, activity.getId("tak", "drawable"));
        mTalBackImg[1] = Bitmap.createBitmap(mTalBackImg[0],
                0, 0, 300, 45, mtx, true);
        mTalBackImg[2] = BitmapFactory.decodeResource(res, activity.getId("talk_back2", "drawable"));
        mTalBackImg[3] = BitmapFactory.decodeResource(res, activity.getId("talk_back", "drawable"));

        mTalkBack = new LibImg[2];
        // Size 0x0 until setTalk sets the real bubble size.
        mTalkBack[0] = new LibImg(mTalBackImg[0], 0, 0);
        mTalkBack[1] = new LibImg(mTalBackImg[0], 0, 0);
    }

    /**
     * テキスト読み込み
     *
     * @return 最大数
     */
    public int loadText() {
        BattleActivity activity = mView.activity;
        Resources res = mView.resources;
        int id;
        int index = 0;

        for (int i = 0; i < MAX_CATEGORY; i++) {
            if (i >= 1) {
                id = i + 3;
            } else {
                id = i;
            }

            List<LibText> allText = new ArrayList<LibText>();

            // 存在しないIDで getString が例外を投げるまで読み込む
            try {
                // index restarts at 0 for each category. Whatever exception ends the loop, the
                // collected list is still added in the catch.
                while (true) {
                    int textId = res.getIdentifier("msg" + id + "_" + index, "string", activity.getPackageName());
                    LibText _text = new LibText(24);
                    _text.text = activity.getString(textId);
                    allText.add(_text);
                    index++;
                }
            } catch (Exception e) {
                mAllTextLabel.add(allText);
            }

            index = 0;
        }

        int maxCount = 0;
        int mod, div;
        for (int i = 0; i < MAX_CATEGORY; i++) {

            // Rows beyond the three visible give the scroll limit. Count 14: mod 2, div 4, so 2
            // extra rows and 2*83 = 166. Count 12 gives 1 row (83). Count 7 gives 0.
            int count = mAllTextLabel.get(i).size();
            mod = count % 3;
            div = count / 3;
            if (mod != 0 && div > 2) {
                div = div - 2;
            } else if (div > 3) {
                div -= 3;
            } else {
                div = 0;
            }
            mSlideRimit[i] = BACK_HEIGHT * div + 18 * div;

            if (maxCount < count) {
                maxCount = count;
            }
        }

        // The largest count sizes mBackPos and mBackImg in the constructor.
        return maxCount;
    }

    //開放
    public void release() {
        // Releases the images from loadImg; the bubble backgrounds go through mView.imgRelease.
        if (mBoxImg != null) {
            mBoxImg.release();
            mBoxImg = null;
        }

        if (mChatBtnImg != null) {
            mChatBtnImg.recycle();
            mChatBtnImg = null;
        }

        if (mBackImg != null) {
            for (LibImg limg : mBackImg) {
                limg.release();
            }
        }

        if (mCategoryImg != null) {
            for (LibImg limg : mCategoryImg) {
                limg.release();
            }
            mCategoryImg = null;
        }

        if (mTalBackImg != null) {
            for (Bitmap b : mTalBackImg) {
                mView.imgRelease(b);
            }
        }
    }
}
