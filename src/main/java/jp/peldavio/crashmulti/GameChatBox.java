/*
 * Runs an in-game chat panel that slides up from the bottom of the screen and offers preset
 * phrases in seven categories, laid out as a scrollable grid of three buttons per row under a row
 * of category tabs. initData must run first: it loads the phrase lists for the current language,
 * builds the buttons and selects category 0. After that, upDate animates the slide on each frame,
 * draw renders the panel, and touchMove and touchUp drive scrolling, tab changes and phrase picks.
 * A picked phrase goes through setTalk, which stores it on a DataUnit and sizes that unit's speech
 * bubble.
 */
package jp.peldavio.crashmulti;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;

// チャット画面クラス
class GameChatBox {

    // チャットボックスの開状態
    private static final int STATE_CLOSE = 0;
    /**
     * UP and DOWN are transitional states. upDate moves mBoxScrollY by 86 per call and settles
     * into OPEN at 0 or CLOSE at 430, so a full slide takes 430 / 86 = 5 calls in either
     * direction.
     */
    private static final int STATE_OPEN = 1;
    private static final int STATE_UP = 2;
    private static final int STATE_DOWN = 3;

    // ボックスの表示位置・サイズ
    private static final int BOX_LEFT = 20;
    /**
     * The panel spans y 920 to 1350 when fully open. While it slides, draw adds mBoxScrollY to
     * every element, so at 430 the whole panel sits below its resting place.
     */
    private static final int BOX_TOP = 920;
    private static final int BOX_WIDTH = 760;
    private static final int BOX_HEIGHT = 430;
    // ボックスの上げ下げスピード
    private static final int BOX_SCROLL_SPEED = 86;

    // チャットのカテゴリ数
    private static final int MAX_CATEGORY = 7;

    // 横に3つ並んだボタンリスト
    private ArrayList<DataBtn> mChatBtnList;
    // セリフボックスのカテゴリボタンリスト
    private ArrayList<DataBtn> mCategoryBtnList;
    /**
     * Holds 0 to 6 once initData has finished. initData sets it to -1 only for a moment, so that
     * changeCategory(0) does not return early.
     */
    private int mCategory;//選択中のカテゴリ

    // ボタンのスクロール
    private boolean mChatBtnScrollFlag;//スクロール中
    /**
     * This is the offset of the drag in progress, measured from where the drag started. It is
     * folded into mChatBtnScrollYSave when the finger lifts.
     */
    private float mChatBtnScrollY;
    /**
     * This is the committed scroll offset, and it is never positive. draw and touchUp add the two
     * offsets to get the effective shift of the phrase grid.
     */
    private float mChatBtnScrollYSave;
    /**
     * This is the most negative total offset allowed. changeCategory recomputes it from the row
     * count of the selected category.
     */
    private float mChatBtnScrollYLimit;

    // リストのテキスト(カテゴリのボタン数だけ配列を持つ)
    private ArrayList<ArrayList<String>> mChatTextList;

    // チャットボックスの開閉ボタン
    DataBtn openBtn;
    /**
     * This is the offset added to y when drawing. It is 0 when the panel is open and BOX_HEIGHT
     * when it is closed.
     */
    private int mState = STATE_CLOSE;
    // ボックスの背景画像
    private DataImg mBoxBackImg;

    // 一度画面を離してから判定させるフラグ
    boolean isFirstTouch;

    // 一定エリアをタッチすると閉じるための判定エリア
    private RectF mBoxTouchRect;

    // 親
    private MainView mView;

    // スクロールのための画面上のスクロール量
    private int mBoxScrollY = BOX_HEIGHT;

    // コンストラクタ
    GameChatBox(MainView view) {
        //親からメインクラスを取得
        mView = view;
    }

    // 計算
    void upDate() {
        // Outside UP and DOWN nothing changes. Both branches clamp, so the offset can never
        // overshoot 0 or 430.
        if (mState == STATE_UP) {
            mBoxScrollY -= BOX_SCROLL_SPEED;
            if (mBoxScrollY <= 0) {
                mBoxScrollY = 0;
                mState = STATE_OPEN;
            }
        } else if (mState == STATE_DOWN) {
            mBoxScrollY += BOX_SCROLL_SPEED;
            if (mBoxScrollY >= BOX_HEIGHT) {
                mBoxScrollY = BOX_HEIGHT;
                mState = STATE_CLOSE;
            }
        }
    }

    // 描画
    void draw(Canvas canvas) {
        // When closed, nothing is drawn, not even a partly hidden panel. The open button is not
        // drawn here.
        if (mState == STATE_CLOSE) return;

        mBoxBackImg.draw(0, mBoxScrollY, canvas, null);
        for (DataBtn btn : mChatBtnList) {
            float scrollY = mChatBtnScrollY + mChatBtnScrollYSave;
            // The buttons in each row share one Paint, created in createChatBtn and used as both
            // the label paint and paintDefault. Setting alpha on the first-column button therefore
            // fades the whole row.
            if (btn.idx % 3 == 0) {
                //上端に近づくほど透明にする
                float dis = btn.y + scrollY;
                int a = 255;
                // Rows fade as they rise above 1083, the first row's home y. For example, dis =
                // 1043 gives a = 255 + (1043 - 1083) * 2.5 = 155, and any dis at or below 981
                // clamps to 0.
                if (dis < (1083.0f)) {
                    a += (int) ((dis - (1083.0f)) * 2.5);
                    if (a < 0) a = 0;
                }
                btn.paintDefault.setAlpha(a);
            }
            // The phrase grid gets both the drag scroll and the slide offset. The category tabs
            // below get only the slide offset, so they stay fixed while the grid scrolls.
            btn.draw(0, scrollY + mBoxScrollY, canvas);
        }
        for (DataBtn btn : mCategoryBtnList) {
            btn.draw(0, mBoxScrollY, canvas);
        }
    }

    // ボックス内のスクロール
    void touchMove(PointF start, PointF now) {
        // Only a fully open panel scrolls. mBoxTouchRect is in resting coordinates, which match
        // the drawing only when mBoxScrollY is 0.
        if (mState != STATE_OPEN) return;

        //範囲内のスクロール処理
        if (mBoxTouchRect.contains(start.x, start.y)) {
            // yy is the total movement since touch-down, not the change since the last call. That
            // is why it replaces mChatBtnScrollY instead of being added to it.
            float yy = now.y - start.y;
            if (mChatBtnScrollFlag) {
                // The clamp keeps save + yy within [limit, 0]. For example, with limit -545, save
                // -500 and yy -80, the total is -580, so yy becomes -545 + 500 = -45.
                float total = yy + mChatBtnScrollYSave;
                //引きすぎチェック
                if (total > 0) yy = -mChatBtnScrollYSave;
                else if (total < mChatBtnScrollYLimit) yy = mChatBtnScrollYLimit - mChatBtnScrollYSave;
                mChatBtnScrollY = yy;
            } else {
                // Movement under 17 px still counts as a tap. The call that crosses the threshold
                // only sets the flag, and the grid starts following the finger on the next move.
                if (Math.abs(yy) > 17.0f) {
                    mChatBtnScrollFlag = true;
                    isFirstTouch = true;
                }
            }
        }
    }

    // セリフ選択
    void touchUp(PointF start, PointF now) {
        //ボックスを出す
        if (mState == STATE_CLOSE && openBtn.isTouch(start, now)) openBox();

        // Because the open button's touch has just switched the state to UP, this return stops the
        // same touch from also picking a phrase.
        if (mState != STATE_OPEN) return;

        //スクロール動いてたらボタン選択を無視
        if (mChatBtnScrollFlag) {
            // After a drag, the offset is committed and the touch is used up, so releasing over a
            // button does not select it.
            mChatBtnScrollFlag = false;
            mChatBtnScrollYSave += mChatBtnScrollY;
            mChatBtnScrollY = 0;
            return;
        }

        // Tabs are tested before phrases. Phrase hits use isTouchScroll, which is given the
        // current scroll, so the hit test follows the shifted grid.
        if (mBoxTouchRect.contains(start.x, start.y)) {
            //カテゴリ
            for (DataBtn btn : mCategoryBtnList) {
                //選択
                if (btn.isTouch(start, now)) {
                    changeCategory(btn.idx);
                    isFirstTouch = true;
                    return;
                }
            }

            //チャット文
            float scrollY = mChatBtnScrollY + mChatBtnScrollYSave;
            for (DataBtn btn : mChatBtnList) {
                //選択
                if (btn.isTouchScroll(0, scrollY, start, now)) {
                    //文字が見切れてたら無視
                    if ((btn.y + scrollY) < (1055.0f)) return;

                    // The player's own unit is passed, so setTalk also records the pick for
                    // sending. btn.idx is the phrase's index in the current category.
                    mView.sound.playSE(0);
                    setTalk(mView.getMy(), mCategory, btn.idx);
                    isFirstTouch = true;
                    return;
                }
            }
        } else if (!mBoxTouchRect.contains(start.x, start.y) && !mBoxTouchRect.contains(now.x, now.y)) {
            //どっちも範囲外にあればclose
            closeBox();
        }
    }

    // ボックスを開く
    void openBox() {
        // The test is against OPEN, not against UP. Calling this while closing reverses the slide
        // from the current offset, and calling it again while rising replays the sound.
        if (mState != STATE_OPEN) {
            mView.sound.playSE(2);
            mState = STATE_UP;
        }
    }

    // ボックスを閉じる
    void closeBox() {
        // The same pattern mirrors openBox. A panel that is rising can be turned back down
        // partway.
        if (mState != STATE_CLOSE) {
            mView.sound.playSE(2);
            mState = STATE_DOWN;
        }
    }

    // 状態チェック
    boolean isClosed() {
        return mState == STATE_CLOSE;
    }

    // カテゴリの選択
    private void changeCategory(int idx) {
        // Picking the tab that is already selected does nothing, which keeps the scroll position.
        if (idx == mCategory) return;

        mView.sound.playSE(0);
        //カテゴリボタン
        for (DataBtn crbtn : mCategoryBtnList) {
            if (crbtn.idx == idx) {
                //選択されたボタンは明るく
                crbtn.changeImg(0);
            } else {
                //他は暗く
                crbtn.changeImg(1);
            }
        }

        //セリフ
        ArrayList<String> list = mChatTextList.get(idx);

        //セリフボタンにセット
        for (DataBtn crbtn : mChatBtnList) {
            // Buttons are created for the largest category. Those past the end of the current list
            // are hidden rather than removed, so idx always equals the phrase index.
            int i = crbtn.idx;
            if (i < list.size()) {
                crbtn.setLabelText(list.get(i));
                crbtn.isHidden = false;
            } else {
                crbtn.isHidden = true;
            }
        }

        //スクロール位置をクリア
        mChatBtnScrollY = 0;
        mChatBtnScrollYSave = 0;
        mChatBtnScrollFlag = false;
        //スクロールのリミットを設定
        int line = (list.size() - 1) / 3 + 1;
        // line is the number of three-button rows. For 25 phrases, line = 24 / 3 + 1 = 9 and the
        // limit is -((9 - 3) * 83 + 47) = -545. For 10 phrases, line = 4 and the limit is -130.
        // Three rows or fewer, including an empty list, still allow 47 px.
        if (line <= 3) mChatBtnScrollYLimit = -(47.0f);
        else mChatBtnScrollYLimit = -(((line - 3) * 83 + 47));

        mCategory = idx;
    }

    /**
     * Shows phrase index no of category on the unit's speech bubble. The text comes from this
     * device's list, so a received pair shows whatever text sits at that position locally. Any
     * exception, such as a category outside 0 to 6 or a negative no, is printed and swallowed, and
     * the bubble is left unchanged.
     */
    void setTalk(DataUnit unit, int category, int no) {
        try {
            //自分か、ホストが管理するCPUの発言なら送信用に記録
            if ((unit.kind == 0 && mView.myIdx == unit.idx)
                    || (mView.isHost() && unit.isCPU)) {
                // Recording happens only for the player's own unit (kind 0 with a matching myIdx)
                // or, on the host, for CPU units. Incrementing talkSendIdx makes each statement
                // distinct even when the same pair is picked twice.
                unit.talkCategory = category;
                unit.talkTextIdx = no;
                unit.talkSendIdx++;
            }
            //表示処理
            ArrayList<String> list = mChatTextList.get(category);
            String str;
            // An index past the end of the list shows a fixed placeholder string instead of
            // throwing.
            if (no > (list.size() - 1)) str = "未実装メッセージ";
            else str = list.get(no);

            // The bubble is the text width plus 25, with a minimum of 70, centred on a 64-wide
            // area. For example, 100 px of text gives width 125 and dx = (64 - 125) / 2 = -30.5.
            float width = unit.talkLabel.paint.measureText(str) + 25;
            if (width < 70) width = 70;
            float dx = (64 - width) / 2;

            unit.talkLabel.setTextCenter(str, 32, -(10.0f));
            unit.talkBackImg.setPos(dx, -(25.0f));
            unit.talkBackImg.setSize(width, 35);
            // talkCount is set to 90 each time, so a new phrase restarts the count even while an
            // older bubble is still showing.
            unit.talkCount = 90;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初期化
    void initData() {
        Bitmap bmp;
        MainActivity act = mView.activity;
        Resources res = act.getResources();
        boolean jap = act.JAPAN;

        //ＴＢ背景
        bmp = BitmapFactory.decodeResource(res, act.getId("message_box_tb", "drawable"));
        // The background is placed at its open position. Sliding is done only by the offsets
        // passed to draw.
        DataImg img = new DataImg(bmp);
        img.setPos(BOX_LEFT, BOX_TOP);
        img.setSize(BOX_WIDTH, BOX_HEIGHT);
        mBoxBackImg = img;
        //ＴＢタッチ範囲(少し狭める)
        RectF rect = new RectF(img.getDrawRect());
        rect.top += 55.0f;
        // Raising the top edge by 55 px leaves a strip at the top of the box that counts as
        // outside. Touches that both start and end there close the panel in touchUp.
        mBoxTouchRect = rect;

        //開閉ボタン
        if (jap) bmp = BitmapFactory.decodeResource(res, act.getId("tcb_chat_ja", "drawable"));
        else bmp = BitmapFactory.decodeResource(res, act.getId("tcb_chat_en", "drawable"));
        DataBtn btn = new DataBtn(bmp);
        // The open button is placed in screen coordinates and is not drawn or moved by this class.
        btn.setPos(420, 1250);
        btn.setSize(90, 90);
        openBtn = btn;

        //セリフリスト取得
        mChatTextList = loadChatText();
        //セリフボタン生成
        createChatBtn();
        //カテゴリボタン生成
        createCategoryBtn();

        // changeCategory returns early when idx equals mCategory. Without -1 here, the default 0
        // would skip filling labels and setting the scroll limit.
        mCategory = -1;
        changeCategory(0);
    }

    /*　セリフ　*/
    //セリフボタン生成
    private void createChatBtn() {
        Bitmap bmp;
        Paint paint;
        MainActivity act = mView.activity;
        Resources res = act.getResources();

        //セリフの最大数
        int h = 0;
        // h is the size of the largest category, so one button set can show any category. With a
        // 31-phrase category, this gives 31 buttons in hm = 30 / 3 + 1 = 11 rows.
        for (int i = 0; i < MAX_CATEGORY; ++i) {
            int s = mChatTextList.get(i).size();
            if (h < s) h = s;
        }
        int hm = (h - 1) / 3 + 1;

        /*共通テキスト*/
        ArrayList<Paint> paints = new ArrayList<Paint>();
        // One Paint is made per row, not per button. This is what lets draw fade a full row
        // through a single setAlpha.
        for (int j = 0; j < hm; ++j) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(255, 255, 255));
            paint.setTextSize(24);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paints.add(paint);
        }

        //リストボタン作成
        ArrayList<DataBtn> list = new ArrayList<DataBtn>(h);
        bmp = BitmapFactory.decodeResource(res, act.getId("message_back_tb", "drawable"));
        // Buttons are filled row by row. For example, i = 7 gives column 1 and row 2 at (42 + 245,
        // 1083 + 166) = (287, 1249), and rows are 83 px apart, matching the step in the scroll
        // limit.
        for (int i = 0; i < h; ++i) {
            int x = i % 3;
            int y = i / 3;
            DataBtn btn;

            paint = paints.get(y);

            DataLabel label = new DataLabel();
            label.paint = paint;

            btn = new DataBtn(bmp, label);
            btn.idx = i;
            btn.setPos(42 + 245 * x, 1083 + 83 * y);
            btn.setSize(227, 65);
            btn.paintDefault = paint;

            list.add(btn);
        }

        mChatBtnList = list;
    }

    /*　カテゴリボタン　*/
    private void createCategoryBtn() {
        Bitmap bmp;
        MainActivity act = mView.activity;
        boolean jap = act.JAPAN;
        Resources res = act.getResources();
        ArrayList<DataBtn> list = new ArrayList<DataBtn>(MAX_CATEGORY);

        //カテゴリボタン
        for (int i = 0; i < MAX_CATEGORY; ++i) {
            // Each tab gets two images, category<i>_0 and category<i>_1. changeCategory shows
            // image 0 on the selected tab and image 1 on the others.
            Bitmap[] bmps = new Bitmap[2];
            DataBtn btn;
            for (int j = 0; j < 2; ++j) {
                //画像読み込み
                if (jap)
                    bmp = BitmapFactory.decodeResource(res, res.getIdentifier("category" + i + "_" + j, "drawable", act.getPackageName()));
                else
                    bmp = BitmapFactory.decodeResource(res, res.getIdentifier("category" + i + "_" + j + "", "drawable", act.getPackageName()));
                bmps[j] = bmp;
            }
            btn = new DataBtn(bmps);
            btn.idx = i;
            // Seven tabs at a 105 px step span x 38 to 762 (668 + 94), which fits inside the 20 to
            // 780 box.
            btn.setPos(38 + 105 * i, 995);
            btn.setSize(94, 65);
            btn.setExtendRange(5.0f, 3.0f, 5.0f, 3.0f);
            list.add(btn);
        }

        mCategoryBtnList = list;
    }

    // リストのテキストをロード
    private ArrayList<ArrayList<String>> loadChatText() {
        // The language is read once here, so the phrase lists keep that language until initData
        // runs again.
        boolean jap = mView.activity.JAPAN;

        //カテゴリリスト
        ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();

        //リスト内のセリフリスト生成
        for (int i = 0; i < MAX_CATEGORY; ++i) {
            // A string's position in its list is the index used by buttons, by setTalk and by
            // talkTextIdx. Inserting or removing an entry shifts every later phrase, including
            // ones that are "" but still take a button slot.
            ArrayList<String> tmp = new ArrayList<String>();

            // The loop runs only from 0 to 6, so every index has a case. Each case fills the
            // Japanese or the English list.
            switch (i) {
                /*あいさつ*/
                case 0:
                    if (jap) {
                        tmp.add("");
                        tmp.add("はじめまして");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("お手柔らかに");
                        tmp.add("また会ったね");
                        tmp.add("ワクワクするぜ");
                        tmp.add("先輩、宜しくです");
                        tmp.add("新入りさんよろ！");
                        tmp.add("新参者です。");
                        tmp.add("");
                    } else {
                        tmp.add("Being moderate");
                        tmp.add("Nice to meet u");
                        tmp.add("Good evening!");
                        tmp.add("Hello");
                        tmp.add("Thanks!");
                        tmp.add("Do it gently");
                        tmp.add("Hello,again");
                        tmp.add("Get excited!");
                        tmp.add("");
                        tmp.add("Hi,newbie!");
                        tmp.add("I'm a newbie");
                        tmp.add("Sorry!");
                    }
                    break;

                case 1:
                    if (jap) {
                        tmp.add("");
                        tmp.add("");
                        tmp.add("手を抜かないで");
                        tmp.add("通信きらないで");
                        tmp.add("このまま押し切れ");
                        tmp.add("私のゲージ溜めて");
                        tmp.add("君のゲージ溜めて");
                        tmp.add("援護してくれ");
                        tmp.add("アイテム使える？");
                        tmp.add("サポートお願い！");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("ちょっと待って！");
                        tmp.add("とどめ指して！");
                        tmp.add("同時を狙おう！");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("上を狙って！");
                        tmp.add("下を狙って！");
                        tmp.add("真ん中を狙って！");
                        tmp.add("ゲージためて！");
                        tmp.add("イケ～～！！");
                        tmp.add("必殺を使って！");
                        tmp.add("チェイン続けよう");
                    } else {
                        tmp.add("Let's link!");
                        tmp.add("Heal me");
                        tmp.add("Don't slack off!");
                        tmp.add("Keep network!");
                        tmp.add("That's the way!");
                        tmp.add("Charge m gauge");
                        tmp.add("Charge ur gauge");
                        tmp.add("");
                        tmp.add("Can u use Item?");
                        tmp.add("Support me");
                        tmp.add("Wait");
                        tmp.add("Attack now");
                        tmp.add("Help me");
                        tmp.add("Wait a bit");
                        tmp.add("Wring neck!");
                        tmp.add("Simultaneously!");
                        tmp.add("Defend me");
                        tmp.add("Back!");
                        tmp.add("");
                        tmp.add("Aim at bottom!");
                        tmp.add("Aim at center!");
                        tmp.add("Charge ur gauge");
                        tmp.add("");
                        tmp.add("SP now");
                        tmp.add("Continue Chain");
                    }
                    break;

                case 2:
                    if (jap) {
                        tmp.add("ムムム・・・");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("それは出来ない");
                        tmp.add("持ってない。");
                        tmp.add("使いたくない。");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("ミスった・・・");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("そりゃないよ");
                        tmp.add("すまぬ、見逃した");
                        tmp.add("");
                        tmp.add("もうやってる！");
                    } else {
                        tmp.add("");
                        tmp.add("I'll do my best");
                        tmp.add("Okay!");
                        tmp.add("I can't it");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("Which?");
                        tmp.add("Never mind");
                        tmp.add("Way to go!");
                        tmp.add("Oh,shit!!");
                        tmp.add("Nice!");
                        tmp.add("I'm thinking now");
                        tmp.add("");
                        tmp.add("Overlooked it");
                        tmp.add("");
                        tmp.add("I'm doing it");
                    }
                    break;

                /*意思表示*/
                case 3:
                    if (jap) {
                        tmp.add("");
                        tmp.add("");
                        tmp.add("必殺を使う！");
                        tmp.add("ランキング目指す");
                        tmp.add("必殺使えそう");
                        tmp.add("サポートします！");
                        tmp.add("トドメをさす！");
                        tmp.add("ゲージためます！");
                        tmp.add("上を狙います");
                        tmp.add("下を狙います");
                        tmp.add("真ん中を狙います");
                        tmp.add("");
                        tmp.add("回復します！");
                        tmp.add("");
                        tmp.add("とっておきだ！");
                        tmp.add("そろそろ使うか...");
                        tmp.add("くらえ課金パワー");
                        tmp.add("アイテム持ってる");
                    } else {
                        tmp.add("I will attack!");
                        tmp.add("I will defend!");
                        tmp.add("I will use SP");
                        tmp.add("I aim at ranking");
                        tmp.add("SP will be full");
                        tmp.add("I'll support you");
                        tmp.add("I'll wring neck!");
                        tmp.add("I'll charge SP");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("I will back!");
                        tmp.add("I will heal.");
                        tmp.add("I wanna defeat");
                        tmp.add("Secret skill!");
                        tmp.add("Well, I will use.");
                        tmp.add("Charging power!");
                        tmp.add("I have item");
                    }
                    break;
                case 4:
                    if (jap) {
                        tmp.add("");
                        tmp.add("");
                        tmp.add("おかぁさ～ん！");
                        tmp.add("やったか！？");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("惚れちゃいそう");
                        tmp.add("やっぱ私強いわw");
                        tmp.add("やっぱ私弱いわw");
                        tmp.add("課金マジックw");
                    } else {
                        tmp.add("");
                        tmp.add("");
                        tmp.add("Mamma!!");
                        tmp.add("Finish?!");
                        tmp.add("You are 120pt.");
                        tmp.add("PELDAVIO!");
                        tmp.add("I may love u");
                        tmp.add("I'm really strong");
                        tmp.add("I'm really weakly");
                        tmp.add("Charging magic");
                    }
                    break;
                /*挑発*/
                case 5:
                    if (jap) {
                        tmp.add("");
                        tmp.add("かかってきなさい");
                        tmp.add("");
                        tmp.add("私を怒らせたな？");
                        tmp.add("覚えてろよ！");
                        tmp.add("かわせるかな？");
                        tmp.add("3秒でボンッだ");
                        tmp.add("");
                        tmp.add("私を見くびるな");
                        tmp.add("思い知りなさい");
                        tmp.add("この程度かい？");
                        tmp.add("ガッカリだよ・・・");
                        tmp.add("今何かした？");
                        tmp.add("無課金で悪い？");
                        tmp.add("みたか課金パワー");
                        tmp.add("私の力を知れ！");
                        tmp.add("遊びはここまでだ");
                    } else {
                        tmp.add("I will beat you!");
                        tmp.add("Come on!");
                        tmp.add("");
                        tmp.add("You are softy!");
                        tmp.add("Don't forget!");
                        tmp.add("Can u dodge?");
                        tmp.add("Instant killing!");
                        tmp.add("I don't forgive");
                        tmp.add("Hold me cheap!");
                        tmp.add("Know yourself");
                        tmp.add("Is that all?");
                        tmp.add("You let me down");
                        tmp.add("What'd you do?");
                        tmp.add("dammit!");
                        tmp.add("rekt");
                        tmp.add("");
                        tmp.add("Play time is over");
                    }
                    break;
                case 6:
                    if (jap) {
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("wwwww");
                        tmp.add("");
                        tmp.add("見事なコンボだ");
                        tmp.add("");
                        tmp.add("負ける気がしない");
                        tmp.add("");
                        tmp.add("連敗中・・・");
                        tmp.add("");
                        tmp.add("なん...だと...！？");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("後は任せた！");
                        tmp.add("うわーん（泣）");
                        tmp.add("");
                    } else {
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("Finally!");
                        tmp.add("");
                        tmp.add("");
                        tmp.add("Great combos");
                        tmp.add("You look strong!");
                        tmp.add("I never lose");
                        tmp.add("That was close!");
                        tmp.add("Losing streak");
                        tmp.add("");
                        tmp.add("What?");
                        tmp.add("Jesus");
                        tmp.add("Go for it");
                        tmp.add("I reflected on the battle");
                        tmp.add("Good job");
                        tmp.add("Just a little more");
                        tmp.add("You are in charge");
                        tmp.add("");
                        tmp.add("Well done");
                    }
                    break;
            }
            //リストに追加
            list.add(tmp);
        }

        // The outer list has exactly MAX_CATEGORY entries in category order, which createChatBtn
        // and setTalk index directly.
        return list;
    }

    // 解放・メモリリーク防止
    void release() throws Exception {
        // The lists are set to null after releasing, and nothing is rebuilt. initData must run
        // again before draw or any touch method is used.
        if (mBoxBackImg != null) mBoxBackImg.release();
        if (openBtn != null) openBtn.release();
        if (mCategoryBtnList != null) {
            for (DataBtn ch : mCategoryBtnList) ch.release();
            mCategoryBtnList = null;
        }
        if (mChatBtnList != null) {
            for (DataBtn ch : mChatBtnList) ch.release();
            mChatBtnList = null;
        }
    }
}
