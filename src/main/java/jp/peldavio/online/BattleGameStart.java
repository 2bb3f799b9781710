/*
 * Builds a match start screen at run time inside a given RelativeLayout, placing every child by
 * top and left margins computed from the root's width and giving it a fixed small id so the
 * setters can find it later through viewRoot. showGameStart must run first, on a thread with a
 * looper, since it also starts a Handler loop that every 185 ms steps the connecting bar and, on
 * every other tick, flips each loaded player picture between its two bitmaps. The setters fill in
 * names, pictures and load status as data arrives; hideGameStart stops the loop and drops every
 * reference, after which the setters change nothing.
 */
package jp.peldavio.online;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.peldavio.common.Util;

/**
 * 対戦開始画面
 *
 */
public class BattleGameStart {
    private Activity activity;
    private RelativeLayout viewRoot;
    private TimerHandler timerHandler;
    /**
     * Counts timer ticks; only odd values redraw the player pictures.
     */
    private int tickCount;
    private int[] connectingImages;
    private int connectingFrame;
    /**
     * 1 lays out one player slot, 2 and 4 lay out four (mode 4 as two rows of two), and any other
     * value lays out eight.
     */
    private int mode;
    private int slotCount;
    private Bitmap[] playerBitmaps;
    private Bitmap[] playerBitmapsAlt;
    /**
     * Per player 0-7: 0 while nothing is loaded, then alternating 1 and 2 to choose playerBitmaps
     * or playerBitmapsAlt for the next draw.
     */
    private int[] loadStates;

    public BattleGameStart(Activity act) {
        activity = act;
    }

    private int getId(String strId, String sType) {
        if (activity != null) {
            return activity.getResources().getIdentifier(strId, sType,
                    activity.getPackageName());
        } else {
            return 0;
        }
    }

    /**
     * Lays the screen out top to bottom, with margin holding the next top position; the root must
     * already be laid out, since a width of 0 gives zero-sized views.
     */
    public void showGameStart(RelativeLayout viewRootSrc, String titleTemplate , int modeSrc) {
        Context ctx = activity.getApplicationContext();
        boolean tablet = Util.isTablet(ctx);
        Resources res = activity.getResources();
        int margin = 0;
        viewRoot = viewRootSrc;
        mode = modeSrc;
        int width = viewRoot.getWidth();
        // The arrays below are always sized 8, whatever col is, so player numbers up to 7 can be
        // stored in any mode.
        int col = 8;
        switch(mode) {
            case 1:
                col = 1;
                break;
            case 2:
            case 4:
                col = 4;
                break;
        }
        slotCount = col;
        playerBitmaps = new Bitmap[8];
        playerBitmapsAlt = new Bitmap[8];
        loadStates = new int[8];
        // フォントを作成する
        Typeface type = Typeface.createFromAsset(activity.getAssets(), "fonts/logo_type_gothic.otf");

        // タイトル
        String title = res.getString(getId(titleTemplate, "string"));
        // On a 720-wide phone the title is 720*40/256 = 112 high with text size 20; tablets use a
        // fixed 150 and 30.
        int height = tablet ? 150 : (int)(width * 40 / 256.0f);
        float textSize = tablet ? 30.0f : 20.0f;
        RelativeLayout.LayoutParams paramTitle = new RelativeLayout.LayoutParams(width, height);
        TextView textTitle = new TextView(activity);
        textTitle.setTextColor(Color.WHITE);
        textTitle.setText(title);
        textTitle.setGravity(Gravity.CENTER);
        textTitle.setTypeface(type);
        textTitle.setTextSize(textSize);
        viewRoot.addView(textTitle, paramTitle);
        margin = margin + height;

        // STARTバナー
        int bannerHeight = (int) (width / 512.0f * 220.0f);
        RelativeLayout.LayoutParams paramBanner = new RelativeLayout.LayoutParams(width, bannerHeight);
        paramBanner.setMargins(0, margin, 0, 0);
        int type2 = mode;
        if (mode == 4) {
            type2 = 1;
        }
        ImageView imageViewBanner = new ImageView(activity);
        imageViewBanner.setImageResource(getId("online_start_bg" + type2, "drawable"));
        viewRoot.addView(imageViewBanner, paramBanner);

        // 対戦形式種別のイラストを設置
        if (mode == 1 || mode == 2) {
            // Mode 1 shows a bannerHeight square centred over the banner, left (720-309)/2 = 205;
            // mode 2 covers the full banner. This image, id 10, later receives the opponent's
            // picture.
            int shiki1size = width;
            if (mode == 1) {
                shiki1size = bannerHeight;
            }
            int leftShiki1pos = (int) ((width - shiki1size) * 0.5f);

            // バナーと同じ位置に重ねる
            RelativeLayout.LayoutParams paramShiki1 = new RelativeLayout.LayoutParams(shiki1size, bannerHeight);
            paramShiki1.setMargins(leftShiki1pos, margin, 0, 0);
            ImageView imageViewShiki1 = new ImageView(activity);
            imageViewShiki1.setId(getViewId(10));
            viewRoot.addView(imageViewShiki1, paramShiki1);
            margin = margin + bannerHeight;

            // 対戦形式名フレーム
            RelativeLayout.LayoutParams paramShiki = new RelativeLayout.LayoutParams(width, height);
            paramShiki.setMargins(0, margin, 0, 0);
            TextView textViewShiki = new TextView(activity);
            textViewShiki.setGravity(Gravity.CENTER);
            textViewShiki.setTypeface(type);
            textViewShiki.setTextSize(textSize);
            textViewShiki.setTextColor(Color.WHITE);
            textViewShiki.setText("??????????　　Lv:???");
            textViewShiki.setId(getViewId(20));
            viewRoot.addView(textViewShiki, paramShiki);
            margin = margin + height;
        } else {
            // Without the type image and name row, the next element is placed a further 12% of the
            // banner height below the banner's bottom.
            margin = margin + (int) (bannerHeight * 1.12f);
        }

        // A fifth of the width with a 125:88 proportion: 144 by 101 at left 288 for width 720; the
        // next row starts 1.3 of its height further down.
        int widthVsImage = (int) (width * 0.2f);
        int heightVsImage = (int)(widthVsImage / 125.0f * 88.0f);
        int leftVsImage = (int) ((width - widthVsImage) * 0.5f);

        // VSイラスト
        RelativeLayout.LayoutParams paramVs = new RelativeLayout.LayoutParams(widthVsImage, heightVsImage);
        paramVs.setMargins(leftVsImage, margin, 0, 0);
        ImageView imageViewVs = new ImageView(activity);
        imageViewVs.setImageResource(getId("online_start_vs", "drawable"));
        viewRoot.addView(imageViewVs, paramVs);
        margin = (int) (margin + heightVsImage * 1.3f);


        // プレイヤー名フレーム
        int widthPlayer = (int) (width * 0.25f); // 1/4
        int heightPlayer = tablet ? 30 : (int) (width * 0.0625f); // 16/256
        // margin2 is an absolute top taken only from the title height (112 * 1.35 = 151 on the 720
        // phone), not from margin; it is the top of the second row of player frames.
        int margin2 = (int) (height * (tablet ? 1.85f : 1.35f));
        int width2 = (int) (width * 0.5f);
        int leftOffset = (int) ((width - widthPlayer) * 0.5f);
        // A third of half the width, 120 for width 720, used to pull the four mode-4 frames into
        // two columns.
        int space = (int) (width2 / 3.0f);
        textSize = tablet ? 15.0f: 10.0f;
        // Mode 1 centres slot 0; modes 2 and 8 put slots 0-3 side by side at margin; mode 8 puts
        // slots 4-7 at margin2 as red-bordered CustomTextViews; mode 4 puts slots 0-1 at margin
        // and 2-3 at margin2. Mode 4 at width 720: slot 0 left 120, slot 1 180+240 = 420, slot 2
        // 0+120 = 120, slot 3 180+240 = 420.
        for (int i=0; i<col; i++) {
            int left = widthPlayer * i;
            int top = margin;
            boolean custom = false;
            if (mode == 1) {
                left = leftOffset;
            } else {
                if (i >= 4) {
                    left = widthPlayer * (i - 4);
                    top = margin2;
                    custom = true;
                } else if (mode == 4) {
                    if (i > 1) {
                        left = widthPlayer * (i - 2) + space * (i - 1);
                        top = margin2;
                    } else {
                        left = widthPlayer * i + space * (i + 1);
                    }
                }
            }
            RelativeLayout.LayoutParams paramPlayer = new RelativeLayout.LayoutParams(widthPlayer, heightPlayer);
            paramPlayer.setMargins(left, top, 0, 0);
            if (custom) {
                CustomTextView textViewPlayer = new CustomTextView(activity);
                textViewPlayer.setBorderColor(0xFFFF0000);
                textViewPlayer.setBorderWidth(3.0f);
                textViewPlayer.setTypeface(type);
                textViewPlayer.setTextSize(textSize);
                textViewPlayer.setTextColor(Color.WHITE);
                textViewPlayer.setText("?????");
                // setPlayerName finds these by id 30+i and casts slots 4 and above to
                // CustomTextView, matching how they are created here.
                textViewPlayer.setId(getViewId(30 + i));
                viewRoot.addView(textViewPlayer, paramPlayer);
            } else {
                TextView textViewPlayer = new TextView(activity);
                textViewPlayer.setGravity(Gravity.CENTER);
                textViewPlayer.setTypeface(type);
                textViewPlayer.setTextSize(textSize);
                textViewPlayer.setTextColor(Color.WHITE);
                textViewPlayer.setText("?????");
                textViewPlayer.setId(getViewId(30 + i));
                viewRoot.addView(textViewPlayer, paramPlayer);
            }
        }
        margin = margin + heightPlayer;
        margin2 = margin2 + heightPlayer;

        // パネルイメージ
        int widthPanel = widthVsImage;
        int heightPanel = widthPanel;
        // Centres each panel under its name frame, (180-144)/2 = 18 for width 720; panels get ids
        // 40+i for showPlayerImage.
        int margin3 = (int) ((widthPlayer - widthPanel) * 0.5f);
        // Padding of width/64 on every side, 11 for width 720, inside the border background.
        int topOffset = (int) (width * 0.015625f); // 4/256
        for (int i=0; i<col; i++) {
            int left = widthPlayer * i;
            int top = margin;
            int left2 = left + margin3;
            if (mode == 1) {
                top = margin;
                // The single mode-1 panel shares the VS image's width and left position.
                left2 = leftVsImage;
            } else if (i >= 4) {
                top = margin2;
                left2 = widthPlayer * (i - 4) + margin3;
            } else if (mode == 4) {
                if (i > 1) {
                    top = margin2;
                    left2 = widthPlayer * (i - 2) + space * (i - 1) + margin3;
                } else {
                    top = margin;
                    left2 = left + margin3 + space * (i + 1);
                }
            }
            String wakuname = tablet ? "border_game_start2" : "border_game_start1";
            RelativeLayout.LayoutParams paramPanel = new RelativeLayout.LayoutParams(widthPanel, heightPanel);
            paramPanel.setMargins(left2, top, 0, 0);
            ImageView imageViewPanel = new ImageView(activity);
            imageViewPanel.setPadding(topOffset, topOffset, topOffset, topOffset);
            imageViewPanel.setId(getViewId(40 + i));
            imageViewPanel.setBackgroundResource(getId(wakuname, "drawable"));
            viewRoot.addView(imageViewPanel, paramPanel);
        }
        margin = margin + widthPanel;
        margin2 = margin2 + widthPanel;


        // コネクティングテキスト
        for (int i=0; i<4; i++) {
            // Load labels exist only for the first four slots, and never more than col, so ids
            // 50-53 at most; in mode 8 they sit under the first row only.
            if (i >= col) {
                break;
            }
            int left = widthPlayer * i;
            int top = margin;
            if (mode == 1) {
                left = leftOffset;
            } else if (mode == 4) {
                if (i > 1) {
                    top = margin2;
                    left = widthPlayer * (i - 2) + space * (i - 1);
                } else {
                    left = left + space * (i + 1);
                }
            }
            RelativeLayout.LayoutParams paramCon = new RelativeLayout.LayoutParams(widthPlayer, heightPlayer);
            paramCon.setMargins(left, top, 0, 0);
            TextView textViewCon = new TextView(activity);
            textViewCon.setTextColor(Color.WHITE);
            textViewCon.setText("読み込み中");
            textViewCon.setGravity(Gravity.CENTER);
            textViewCon.setTypeface(type);
            textViewCon.setTextSize(textSize);
            textViewCon.setId(getViewId(50 + i));
            viewRoot.addView(textViewCon, paramCon);
        }
        margin = margin + heightPlayer * 3;


        // コネクティングバー
        int widthCon = width2;
        // Half the width with a 150:24 proportion: 360 by 57 at left 180 for width 720.
        int heightCon = (int) (widthCon / 150.0f * 24.0f);
        int leftCon = (int) ((width - widthCon) * 0.5f);
        RelativeLayout.LayoutParams paramCon = new RelativeLayout.LayoutParams(widthCon, heightCon);
        paramCon.setMargins(leftCon, margin, 0, 0);
        ImageView imageViewCon = new ImageView(activity);
        imageViewCon.setId(getViewId(60));
        viewRoot.addView(imageViewCon, paramCon);
        // Frames 0-3 show connecting0 to connecting3 and frames 4-5 repeat connecting3, so at 185
        // ms a tick the bar holds its last image for three ticks (555 ms) before starting over.
        connectingImages = new int[6];
        for (int i=0; i<4; i++) {
            connectingImages[i] = getId("connecting" + i, "drawable");
        }
        connectingImages[4] = getId("connecting3", "drawable");
        connectingImages[5] = getId("connecting3", "drawable");
        connectingFrame = 0;


        // コネクティングアニメーション開始
        startTimer();
    }


    /// タイマー開始
    private void startTimer() {
        timerHandler = new TimerHandler(this);
        // The first message is handled at once and each handling posts the next, all with what 0,
        // so removeMessages(0) in stopTimer ends the loop.
        timerHandler.sendEmptyMessage(0);
    }

    /// タイマー停止
    private void stopTimer() {
        if (timerHandler != null) {
            timerHandler.removeMessages(0);
        }
    }

    /// タイマーごとの処理
    private void timerProcess() {

        ++connectingFrame;
        if (connectingFrame == 6) {
            connectingFrame = 0;
        }
         // コネクティングバーアニメーション
        if (viewRoot != null) {
            ImageView image = (ImageView)viewRoot.findViewById(getViewId(60));
            if (image != null && connectingImages != null) {
                image.setImageResource(connectingImages[connectingFrame]);
            }
        }

        // プレイヤーアイコンは2回に1回だけ切り替える
        tickCount++;
        // Even ticks return here, so player pictures change every second tick, every 370 ms.
        if ((tickCount % 2) == 0) {
            return;
        }
        // 9999 and 1 are both odd, so the reset bounds the counter without changing which ticks
        // redraw.
        if (tickCount == 9999) {
            tickCount= 1;
        }

        // プレイヤーアイコンのアニメーション
        int count = mode == 1 ? 2 : slotCount;
        for (int i=0; i<count; i++) {
            showPlayerImage(i);
        }
    }


    // ゲーム開始パネルの終了
    public void hideGameStart() {
        // The loop is stopped before the handler is dropped; with activity null, getId returns 0
        // from here on.
        stopTimer();
        activity = null;
        viewRoot = null;
        timerHandler = null;
        connectingImages = null;
        playerBitmaps = null;
        playerBitmapsAlt = null;
        loadStates = null;
    }


    ///////////////////////////////////////////////////
    ///
    /// 対戦相手の情報設定
    ///
    // 対戦相手のレベルと名前の設定
    public void setEnemyName(int level, String name) {
        if (viewRoot != null) {
            // Id 20 exists only in modes 1 and 2; in other modes nothing is found and the call has
            // no effect.
            TextView tv = (TextView)viewRoot.findViewById(getViewId(20));
            if (tv != null) {
                tv.setText(name + "  Lv:" + level);
            }
        }
    }

    // 対戦相手のBitmapデータの設定
    public void setEnemyImage(int type, Bitmap bmp) {
        if (viewRoot != null) {
            // In mode 1, once player 1 has bitmaps, the timer draws into this same view and
            // replaces this picture on its next odd tick.
            ImageView image = (ImageView)viewRoot.findViewById(getViewId(10));
            if (image != null) {
                image.setImageBitmap(bmp);
            }
        }
    }


    ///////////////////////////////////////////////////
    ///
    /// プレイヤーの情報設定
    // プレイヤー名前の設定
    public void setPlayerName(int no, String name) {
        //オーバー文字を対応する
        if (name != null && name.length() > 7) {
            // Names longer than 7 characters keep the first 7 plus an ellipsis, so "ABCDEFGHIJ"
            // becomes "ABCDEFG…"; null is passed on unchanged.
            name = name.substring(0, 7) + '\u2026';
        }

        if (no >= 4) { // カスタム
            if (viewRoot != null) {
                CustomTextView tv = (CustomTextView)viewRoot.findViewById(getViewId(30 + no));
                if (tv != null) {
                    tv.setText(name);
                }
            }
        } else { // 通常
            if (viewRoot != null) {
                TextView tv = (TextView)viewRoot.findViewById(getViewId(30 + no));
                if (tv != null) {
                    tv.setText(name);
                }
            }
        }
    }
    // プレイヤーのBitmapデータの設定
    public void setPlayerImage(int no, Bitmap bmp, Bitmap bmp2) {
        // no must be within 0-7, the arrays' size. Setting state 1 and drawing at once shows bmp
        // now and leaves state 2, so the next odd tick shows bmp2.
        if (playerBitmaps != null) {
            playerBitmaps[no] = bmp;
        }
        if (playerBitmaps != null) {
            playerBitmapsAlt[no] = bmp2;
        }
        if (loadStates != null) {
            loadStates[no] = 1;
        }
        showPlayerImage(no);
    }
    // プレイヤーのBitmapデータの表示
    private void showPlayerImage(int no) {
        Bitmap bmp = null;
        // State 0 draws nothing; 1 draws the primary bitmap and moves to 2, and 2 draws the
        // alternate and moves back to 1, so repeated calls alternate the two pictures.
        int state = (loadStates != null) ? loadStates[no] : 0;
        switch(state) {
            case 0:
                return; //表示なし
            case 1:
                loadStates[no] = 2;
                bmp = (playerBitmaps != null) ? playerBitmaps[no] : null;
                break;
            case 2:
                loadStates[no] = 1;
                bmp = (playerBitmapsAlt != null) ? playerBitmapsAlt[no] : null;
                break;
            default:
                break;
        }

        // Panels carry ids 40+no, except player 1 in mode 1, who has no panel and is drawn into
        // the type image, id 10.
        int index = no + 40;
        if (mode == 1 && no == 1) {
            index = 10;
        }
        if (viewRoot != null) {
            ImageView image = (ImageView)viewRoot.findViewById(getViewId(index));
            if (image != null) {
                image.setImageBitmap(bmp);
            }
        }
    }
    // プレイヤーのゲーム読み込み状況の設定
    public void setPlayerConnect(int no) {
        if (viewRoot != null) {
            // Labels 50+no exist only for no below 4 and below the slot count; other numbers find
            // nothing.
            TextView tv = (TextView) viewRoot.findViewById(getViewId(50 + no));
            if (tv != null) {
                tv.setText("読み込みOK!");
            }
        }
    }
    ///////////////////////////////////////////////////


    ///
    /// 各ビューのIDを返す
    ///
    /// 番号をそのままIDとして使う
    private int getViewId(int index) {
        // The ids are the plain numbers 10 to 60 and are only looked up through viewRoot, so each
        // search stays inside this screen's tree.
        return index;
    }


    /**
     * Holds the screen only through a weak reference, so a queued message does not keep it in
     * memory; once the screen is collected no further message is posted and the loop ends.
     */
    private static class TimerHandler extends Handler {
        private WeakReference<BattleGameStart> startRef;

        private TimerHandler(BattleGameStart start) {
            startRef = new WeakReference<BattleGameStart>(start);
        }

        @Override
        public void handleMessage(Message msg) {
            BattleGameStart start = null;
            if (startRef != null) {
                start = startRef.get();
            }
            if (start == null) {
                return;
            }
            start.timerProcess();

            // 185ミリ秒後に次の処理を実行
            sendMessageDelayed(obtainMessage(), 1000 * 37 / 200);
        }
    }
}
