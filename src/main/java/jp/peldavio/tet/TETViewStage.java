/*
 * Runs an abstract game-stage screen: a child canvas view redraws every frame in three layers, and
 * the middle layer is shifted by zoom, shake and scroll. Effects such as flashes, background
 * animations, zoom, shake and warning markers are counters or flags that callers set and that each
 * onDraw advances once, so their lengths are counted in drawn frames. Overlay views for the start
 * count, win points, encounter message and game-over image are built by protected init methods and
 * are shown or removed through runnables posted to handler. initView must run first, and
 * subclasses call the overlay init methods before addView, which attaches every layer.
 */
package jp.peldavio.tet;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 共通のステージ画面クラス
 */
public abstract class TETViewStage extends TETView {

    /**
     * Active warning markers, drawn in insertion order and pruned by warningDraw; every marker
     * shares the three paints built in warningInit.
     */
    private ArrayList<TETDataWarning> warningDataArr;
    private Paint warningPaintMain;
    private Paint warningPaintSub;
    private Paint warningPaintBorder;

    /**
     * Only hands the context to the parent; child views and effect state are created later in
     * initView.
     */
    protected TETViewStage(Context context) {
        super(context);
    }

    /**
     * Builds the frame-sized drawing canvas and the background, flash, item and warning state; the
     * count, win-point, encounter and game-over overlays are not built here.
     */
    @Override
    public void initView(int x, int y, int w, int h) {
        super.initView(x, y, w, h);
        viewCanvas = new ViewCanvas(context);
        // Lets Android call onDraw on the canvas view; a view flagged as not drawing would skip it
        // and no effect would ever advance.
        viewCanvas.setWillNotDraw(false);
        viewCanvas.frame(0, 0, frame.width, frame.height);
        screenBackInit();
        screenFlashInit();
        itemBackInit();
        warningInit();
    }

    /**
     * Order sets stacking from back to front: background image, game-over dimming layer, game
     * canvas, then the overlays with the game-over image on top. Each field must already have been
     * built by its init method.
     */
    protected void addView(){
        addView(screenBackImgView);
        addView(gameOverBack);
        addView(viewCanvas);
        addView(startCountView);
        addView(startWinPointView);
        addView(encounterMsgView);
        addView(gameOverImgView);
    }

    private TETImgView screenBackImgView;

    void screenBackInit() {
        // Covers the whole stage frame, behind the game canvas in addView order.
        screenBackImgView = new TETImgView(context);
        screenBackImgView.frame(0, 0, frame.width, frame.height);
    }

    public void screenBackSetImg(Bitmap bitmap){
        screenBackImgView.setImageBitmap(bitmap);
    }

    public void screenBackLoadImg(String fileName){
        // Resolves the name through getImgId before setting it as a resource image.
        int resId = getImgId(fileName);
        screenBackImgView.setImageResource(resId);
    }

    /**
     * Frame-sequence bitmaps advance one image every this many onDraw calls.
     */
    private static final int ANIMATION_SPD = 8;
    private int animationCount;
    private ViewCanvas viewCanvas;
    private class ViewCanvas extends TETView {
        ViewCanvas(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            upDateDrawThread();
            boolean animationFlag = false;
            animationCount++;
            if(animationCount >= ANIMATION_SPD) {
                animationFlag = true;
                animationCount = 0;
            }
            drawCanvas1(animationFlag, canvas);
            canvas.save();
            // Zoom is applied before the translate, so scroll and shake distances are scaled too.
            screenScaleUpDate(canvas);
            screenShakeUpDate();
            canvas.translate(-screenScrollX + screenShakeX, -screenScrollY + screenShakeY);
            // Drawn in world coordinates: zoomed about the anchor, moved back by the scroll offset
            // and pushed by the shake offset.
            drawCanvas2(animationFlag, canvas);
            // Drops the zoom, scroll and shake so that layer 3 is drawn in plain screen
            // coordinates.
            canvas.restore();
            drawCanvas3(animationFlag, canvas);
        }
    }

    /**
     * postInvalidate may be called from a non-UI thread; it schedules onDraw, and onDraw is the
     * only place that advances the effects.
     */
    protected void upDateDraw(){
        viewCanvas.postInvalidate();
    }

    /**
     * Empty hook run on the drawing thread at the start of every onDraw, before any layer is
     * drawn.
     */
    public void upDateDrawThread(){
    }

    /**
     * Screen-fixed layer: the co-op background, the back flash over it, the item effect, then the
     * front flash over all of them. Overrides should call super to keep these.
     */
    protected void drawCanvas1(boolean animationFlag, Canvas canvas){
        coopBackDraw(animationFlag, canvas);
        screenFlashDrawBack(canvas);
        itemBackDraw(animationFlag, canvas);
        screenFlashDrawFront(canvas);
    }

    /**
     * Runs inside the transformed canvas, so warning positions are world coordinates that scroll
     * and zoom with the stage.
     */
    protected void drawCanvas2(boolean animationFlag, Canvas canvas){
        warningDraw(canvas);
    }

    /**
     * Empty hook drawn last in screen coordinates, above the world layer.
     */
    protected void drawCanvas3(boolean animationFlag, Canvas canvas){
    }

    /***************************************************/
    // 画面フラッシュ
    /***************************************************/
    private Rect screenRect;
    /**
     * Each paint holds its flash colour and alpha; the matching count is the number of frames the
     * flash has left.
     */
    private Paint screenFlashBackPaint;
    private Paint screenFlashFrontPaint;
    private int screenFlashBackCount;
    private int screenFlashFrontCount;

    private void screenFlashInit() {
        screenRect = new Rect(0, 0, frame.width, frame.height);
        screenFlashFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        screenFlashBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * A request shorter than the running flash is ignored, so a long flash is not cut short: with
     * 30 frames left, a count of 20 does nothing and 40 replaces it. Alpha is set after setColor
     * because setColor also sets alpha from the colour.
     */
    public void screenFlashFront(int count, int color, int alpha){
        if(count < screenFlashFrontCount){
            return;
        }
        screenFlashFrontPaint.setColor(color);
        screenFlashFrontPaint.setAlpha(alpha);
        screenFlashFrontCount = count;
    }

    public void screenFlashBack(int count, int color, int alpha){
        if(count < screenFlashBackCount){
            return;
        }
        screenFlashBackPaint.setColor(color);
        screenFlashBackPaint.setAlpha(alpha);
        screenFlashBackCount = count;
    }

    /**
     * Counts down before drawing, so a flash of n frames draws n times with counts n-1 down to 0.
     */
    private void screenFlashDrawFront(Canvas canvas){
        if(screenFlashFrontCount > 0){
            screenFlashFrontCount--;
            screenFlashDraw(screenFlashFrontCount, screenFlashFrontPaint, canvas);
        }
    }

    private void screenFlashDrawBack(Canvas canvas){
        if(screenFlashBackCount > 0){
            screenFlashBackCount--;
            screenFlashDraw(screenFlashBackCount, screenFlashBackPaint, canvas);
        }
    }

    /**
     * Over the last 10 frames the paint's alpha drops by 20 per frame and stops at 0, so alpha 200
     * reaches exactly 0 on the final frame. The paint keeps the lowered alpha until the next
     * request sets it again.
     */
    private void screenFlashDraw(int count,  Paint paint, Canvas canvas){
        if(count < 10){         // フェードアウト10
            int alpha = paint.getAlpha();
            if(alpha > 0){
                alpha-=20;
                if(alpha < 0)
                    alpha = 0;
                paint.setAlpha(alpha);
            }
        }
        canvas.drawRect(screenRect, paint);
    }

    /***************************************************/
    // 協力戦の背景エフェクト
    /***************************************************/
    private TETBitmap coopBackBlue;
    /**
     * Each holds a frame sequence filled by loadBitmap; the flags pick which one, if either, is
     * drawn.
     */
    private TETBitmap coopBackGold;
    private boolean coopBackBlueFlag;
    private boolean coopBackGoldFlag;

    /**
     * Not called by initView; a subclass that wants co-op effects calls it, and loadBitmap and
     * doRelease check coopBackBlue for null.
     */
    protected void coopBackInit() {
        coopBackBlue = new TETBitmap();
        coopBackBlue.setSize(frame.width, frame.height);
        coopBackGold = new TETBitmap();
        coopBackGold.setSize(frame.width, frame.height);
    }

    /**
     * The show methods keep at most one flag set; coopBackDraw checks blue first.
     */
    public void coopBackShowBlue(){
        coopBackBlueFlag = true;
        coopBackGoldFlag = false;
    }

    public void coopBackShowGold(){
        coopBackBlueFlag = false;
        coopBackGoldFlag = true;
    }

    public void coopBackHidden(){
        coopBackBlueFlag = false;
        coopBackGoldFlag = false;
    }

    /**
     * Only the visible sequence advances, so a hidden one resumes from the image where it stopped.
     */
    private void coopBackDraw(boolean animationFlag, Canvas canvas) {
        if(coopBackBlueFlag) {
            if(animationFlag)
                coopBackBlue.setNextBmpIdx();
            coopBackBlue.drawCanvas(canvas);
        }else if(coopBackGoldFlag) {
            if(animationFlag)
                coopBackGold.setNextBmpIdx();
            coopBackGold.drawCanvas(canvas);
        }
    }

    /***************************************************/
    // アイテムの背景エフェクト
    /***************************************************/
    private TETBitmap itemBack;
    /**
     * Frames left for the item effect; while it is 0 nothing is drawn.
     */
    private int itemBackCount;

    private void itemBackInit() {
        itemBack = new TETBitmap();
        itemBack.setSize(frame.width, frame.height);
    }

    /**
     * Replaces the remaining frames outright, unlike the flash requests, so 0 stops the effect on
     * the next frame.
     */
    public void itemBackShow(int time){
        itemBackCount = time;
    }

    private void itemBackDraw(boolean animationFlag, Canvas canvas) {
        if(itemBackCount > 0) {
            itemBackCount--;
            if(animationFlag)
                itemBack.setNextBmpIdx();
            itemBack.drawCanvas(canvas);
        }
    }

    /***************************************************/
    // 画面ズーム
    /***************************************************/
    private int screenScaleState;           // 0:なし 1:縮小中 2:待機中 3:復帰中
    /**
     * Current zoom factor, between 0.94 and 1 while a zoom runs.
     */
    private float screenScaleRate;
    private int screenScaleType;            // 1:左 2:中央 3:右
    private int screenScaleWaitCount;
    /**
     * X pivot chosen by type: left edge, centre or right edge. The Y pivot is always the bottom
     * edge.
     */
    private float screenScaleAnchorX;

    public void screenScaleLeft(int wait) {
        screenScale(1, wait);
    };
    public void screenScaleCenter(int wait) {
        screenScale(2, wait);
    };
    public void screenScaleRight(int wait) {
        screenScale(3, wait);
    };

    /**
     * A zoom starts only from state 0. During the wait state, a request of the same type just
     * resets the wait count and extends the hold. Requests while shrinking or returning, or of
     * another type while waiting, are ignored.
     */
    private void screenScale(int type, int wait){
        if(screenScaleState == 0) {
            screenScaleType = type;
            screenScaleRate = 1;
            switch(screenScaleType){
                case 1: screenScaleAnchorX = 0;break;
                case 2: screenScaleAnchorX = frame.width/2f;break;
                case 3: screenScaleAnchorX = frame.width;
            }
            screenScaleState = 1;
            screenScaleWaitCount = wait;
        }else if(screenScaleState == 2 && type == screenScaleType){
            screenScaleWaitCount = wait;
        }
    }

    /**
     * Scale shrinks by 0.03 per frame to a floor of 0.94 (1, 0.97, 0.94), then holds while the
     * wait count falls, then grows by 0.03 back to 1 and returns to state 0. A wait of 0 drops to
     * -1 on the first hold frame, so the return begins at once.
     */
    private void screenScaleUpDate(Canvas canvas){
        if(screenScaleState == 0)
            return;
        float scale = screenScaleRate;
        switch(screenScaleState){
        case 1: scale -= 0.03f;
            if(scale <= 0.94f){
                scale = 0.94f;
                screenScaleState = 2;
            }break;
        case 2:
            screenScaleWaitCount--;
            if(screenScaleWaitCount <= 0){
                screenScaleState = 3;
            }break;

        case 3: scale += 0.03f;
            if(scale >= 1){
                scale = 1;
                screenScaleState = 0;
            }break;
        }
        screenScaleRate = scale;
        // Pivoting at the bottom keeps the bottom edge at the chosen anchor fixed while the rest
        // shrinks toward it.
        canvas.scale(screenScaleRate,screenScaleRate, screenScaleAnchorX, frame.height);
    }

    /***************************************************/
    // 画面振動
    /***************************************************/
    private float screenShakeX;
    /**
     * Shake offset added on top of the scroll offset in the world layer; it is back to 0 when a
     * shake ends.
     */
    private float screenShakeY;
    private int screenShakeDirection;
    private int screenShakeCount;

    public void screenShakeUp() {
        screenShakeDirection(1);
    };
    public void screenShakeRight() {
        screenShakeDirection(2);
    };
    public void screenShakeDown() {
        screenShakeDirection(3);
    };
    public void screenShakeLeft() {
        screenShakeDirection(4);
    };

    /**
     * Each start resets the offset and runs 4 frames, replacing any shake still in progress.
     */
    private void screenShakeDirection(int d) {
        screenShakeX = 0;
        screenShakeY = 0;
        screenShakeDirection = d;
        screenShakeCount = 4;
    }

    /**
     * Trace for right: count 3 adds 12 (x=12), count 2 adds 6 (x=18), count 1 subtracts 6 (x=12),
     * and count 0 resets x to 0. Up uses negative y because canvas Y grows downward.
     */
    private void screenShakeUpDate(){
        if(screenShakeCount <= 0)
            return;
        screenShakeCount--;
        float scale = 6;
        if(screenShakeCount == 3)
            scale = 12;
        float x=0, y=0;
        switch(screenShakeDirection) {
        case 1: y = -scale; break;
        case 2: x = scale; break;
        case 3: y = scale; break;
        case 4: x = -scale; break;
        }
        if(screenShakeCount <= 1) {
            x = -x;
            y = -y;
        }

        if(screenShakeCount > 0) {
            screenShakeX += x;
            screenShakeY += y;
        }else{
            screenShakeX = 0;
            screenShakeY = 0;
        }
    }

    /***************************************************/
    // 画面スクロール
    /***************************************************/
    private float screenScrollX;
    /**
     * Scroll offset, kept between 0 and the maximums by screenScroll and subtracted from world
     * drawing.
     */
    private float screenScrollY;
    private float screenScrollMaxX;
    private float screenScrollMaxY;

    public float screenScrollGetX(){
        return screenScrollX;
    }
    public float screenScrollGetY(){
        return screenScrollY;
    }

    /**
     * Maximums start at 0, so until this is called every scroll request clamps to 0,0.
     */
    protected void screenScrollMax(float w, float h){
        screenScrollMaxX = w;
        screenScrollMaxY = h;
    }

    /**
     * Each axis is clamped on its own: with maximums 500 and 300, screenScroll(-20, 400) stores 0
     * and 300.
     */
    public void screenScroll(float x, float y){
        if(x < 0){
            x = 0;
        }else if(x > screenScrollMaxX){
            x = screenScrollMaxX;
        }
        if(y < 0){
            y = 0;
        }else if(y > screenScrollMaxY){
            y = screenScrollMaxY;
        }
        screenScrollX = x;
        screenScrollY = y;
    }

    /***************************************************/
    // 危険範囲の表示
    /***************************************************/
    private void warningInit() {
        warningDataArr = new ArrayList<>();
        warningPaintMain = new Paint(Paint.ANTI_ALIAS_FLAG);
        warningPaintMain.setColor(Color.argb(50, 150, 0,0));
        warningPaintSub = new Paint(Paint.ANTI_ALIAS_FLAG);
        warningPaintSub.setColor(Color.argb(100, 230, 0,0));
        warningPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        warningPaintBorder.setStrokeWidth(2);
        warningPaintBorder.setStyle(Paint.Style.STROKE);
        warningPaintBorder.setColor(Color.argb(100, 230, 0,0));
    }

    /**
     * Passes a null unit with a fixed x and y to circleSet.
     */
    public void warningCircleSet(int progressTime, float x, float y, float radius) {
        TETDataWarning warning = new TETDataWarning(warningPaintMain, warningPaintSub, warningPaintBorder);
        warning.circleSet(progressTime, null, x, y, radius);
        warningDataArr.add(warning);
    }

    /**
     * Passes the unit with x and y of 0 to circleSet.
     */
    public void warningCircleSet(int progressTime, TETDataUnit unit, float radius) {
        TETDataWarning warning = new TETDataWarning(warningPaintMain, warningPaintSub, warningPaintBorder);
        warning.circleSet(progressTime, unit, 0, 0, radius);
        warningDataArr.add(warning);
    }

    /**
     * Passes both the unit and the given x and y to circleSet.
     */
    public void warningCircleSet(int progressTime, TETDataUnit unit, float x, float y, float radius) {
        TETDataWarning warning = new TETDataWarning(warningPaintMain, warningPaintSub, warningPaintBorder);
        warning.circleSet(progressTime, unit, x, y, radius);
        warningDataArr.add(warning);
    }

    public void warningRectSet(int progressTime, int lifeTime, RectF rect) {
        TETDataWarning warning = new TETDataWarning(warningPaintMain, warningPaintSub, warningPaintBorder);
        warning.rectSet(progressTime, lifeTime, rect);
        warningDataArr.add(warning);
    }

    /**
     * Like warningRectSet, but writes the marker's startDelay field directly once rectSet has run.
     */
    public void warningRectDelaySet(int progressTime, int delay, int lifeTime, RectF rect) {
        TETDataWarning warning = new TETDataWarning(warningPaintMain, warningPaintSub, warningPaintBorder);
        warning.rectSet(progressTime, lifeTime, rect);
        warning.startDelay = delay;
        warningDataArr.add(warning);
    }

    /**
     * isDrawEnd is checked after drawing, so a marker still draws on its final frame. i-- keeps
     * the index on the element that shifts into the removed slot.
     */
    private void warningDraw(Canvas canvas){
        for(int i=0; i<warningDataArr.size(); i++) {
            TETDataWarning warning = warningDataArr.get(i);
            warning.drawCanvas(canvas);
            if(warning.isDrawEnd){
                warningDataArr.remove(i--);
            }
        }
    }

    /***************************************************/
    // ステージクリア時のポイント表示
    /***************************************************/

    private TETView startWinPointView;

    /**
     * Builds the hidden point banner from a background, two fixed text images and up to three
     * digit images named s0 to s9.
     */
    protected void startWinPointInit(int winPoint) {
        // ポイント表示
        TETView rView = new TETView(context);
        rView.setBackgroundResource(getImgId("point_back"));
        rView.setVisibility(View.INVISIBLE);
        rView.frame(40, 0, 1360, 214);

        ImageView imgView = new ImageView(context);
        imgView.setImageResource(getImgId("point_text0"));
        rView.addView(imgView, 170, 78, 650, 67);

        imgView = new ImageView(context);
        imgView.setImageResource(getImgId("point_text1"));
        rView.addView(imgView, 1010, 78, 116, 67);

        // Clamps to 0..999 so that three digit slots are always enough.
        if(winPoint > 999)  winPoint = 999;
        else if(winPoint < 0)   winPoint = 0;
        // Leading zeros are left out: 57 shows 5 and 7, 305 shows 3, 0 and 5, and 7 shows only 7.
        // The slots stay at x 825, 885 and 945, so short numbers leave the left slots empty.
        int digit100 = winPoint/100 % 10;
        if(digit100 > 0 ) {
            imgView = new ImageView(context);
            imgView.setImageResource(getImgId("s" + digit100));
            rView.addView(imgView, 825, 70, 67, 80);
        }
        int digit10 = winPoint/10 % 10;
        if(digit10 > 0 || digit100 > 0 ) {
            imgView = new ImageView(context);
            imgView.setImageResource(getImgId("s" + digit10));
            rView.addView(imgView, 885, 70, 67, 80);
        }
        int digit1 = winPoint % 10;
        imgView = new ImageView(context);
        imgView.setImageResource(getImgId("s" + digit1));
        rView.addView(imgView,945, 70, 67, 80);

        startWinPointView = rView;
    }

    public void startWinPointShow() {
        // Posted to handler so view changes happen on that handler's thread, letting game logic
        // call it from elsewhere.
        handler.post(new Runnable() {
            @Override
            public void run() {
                animationMoveY(startWinPointView, -300f, 20f, 400);
                startWinPointView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void startWinPointRemove() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fadeOut(startWinPointView, 1000, 1200, true);
            }
        });
    }

    /***************************************************/
    // ボス戦ステージ開始時のメッセージ表示
    /***************************************************/

    private TETView encounterMsgView;

    /**
     * With no message, encounterMsgView stays null, and show and remove then return without doing
     * anything.
     */
    protected void encounterMsgInit() {
        String msg = getEncounterText();
        if(msg == null || msg.isEmpty())
            return;

        final int MSG_STR_SIZE = 70;
        final int w = 1440;
        final int h = 360;

        TETView rView = new TETView(context);
        rView.frame(0, 250, w, h);
        rView.setVisibility(View.INVISIBLE);
        encounterMsgView = rView;

        // 背景
        ImageView imgView = new ImageView(context);
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        imgView.setImageResource(getImgId("bonus_back"));
        rView.addView(imgView, 270, 0, 900, 360);

        // メッセージ
        Paint paint = TETLabel.createPaint(MSG_STR_SIZE, Color.rgb(255, 255, 0));
        Paint stroke = TETLabel.createPaintStroke(MSG_STR_SIZE, Color.rgb(255, 69, 0),14);
        paint.setTextSkewX(-0.3f);
        stroke.setTextSkewX(-0.3f);
        final TETLabel label = new TETLabel();
        label.paint = paint;
        label.paintStroke = stroke;
        label.alignment = 1;
        // Centres the text at x 680 and y 285 (integer 360/2 = 180, plus 105) inside the 1440 by
        // 360 view.
        label.setPos(680f, h/2+105f);
        label.setText(msg);

        // The canvas is rotated -9 degrees about the view's top-left corner, so the whole label
        // tilts about that corner, not about its own centre.
        rView.addView(new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.rotate(-9f);
                label.drawCanvas(canvas);
            }
        }, 0, 0, w, h);

    }

    /**
     * Only a TETActivityBoss gives text, read from the kind, encounter kind and level in
     * encounterFlag. For kind 1, encounter kind 2 gives the first text, and encounter kind 1 gives
     * the second only when the level is above gameSetting. Kind 2 always gives the third. For
     * example, flag {1,1,5} with gameSetting 3 gives the second; anything else gives null.
     */
    private String getEncounterText() {
        if(!(tetActivity instanceof TETActivityBoss))
            return null;

        final int FLAG_IDX_KIND = 0;
        final int FLAG_IDX_ENCOUNT_KIND = 1;
        final int FLAG_IDX_LEVEL = 2;

        TETActivityBoss bossActivity = (TETActivityBoss)tetActivity;
        int[] flag = bossActivity.encounterFlag;
        // Requires at least three entries; a null or shorter array gives no message.
        if(flag != null && flag.length >= 3){
            int kind = flag[FLAG_IDX_KIND];
            int encountKind = flag[FLAG_IDX_ENCOUNT_KIND];
            int lv = flag[FLAG_IDX_LEVEL];
            switch(kind){
            case 1:
                if(encountKind == 2){
                    return "未討伐モンスターだ！";
                }else if(encountKind == 1 && lv > bossActivity.gameSetting){
                    return "かつてない強さだ！";
                }
                break;
            case 2:
                return "初遭遇モンスターだ！";
            }
        }
        return null;
    }

    public void encounterMsgShow() {
        if(encounterMsgView == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                encounterMsgView.setVisibility(View.VISIBLE);
                animationScale(encounterMsgView, 0.1f, 1.0f, 500);
            }
        });
    }

    public void encounterMsgRemove() {
        if(encounterMsgView == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                fadeOut(encounterMsgView, 1000, 1200, true);
            }
        });
    }

    /***************************************************/
    // ステージ開始のカウント表示
    /***************************************************/
    private TETLabel startCountLabel;
    private TETView startCountView;

    protected void startCountInit(int centerY, int textSize) {
        TETLabel label = new TETLabel();
        label.paint = TETLabel.createPaint(textSize, Color.WHITE);
        label.paintStroke = TETLabel.createPaintStroke(textSize, Color.BLACK,8);
        label.alignment = 1;
        label.setPos(520f,50f);
        startCountLabel = label;

        TETView rView = new TETView(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                startCountLabel.drawCanvas(canvas);
            }
        };
        // Centres a fixed 100-pixel-high strip on centerY: centerY 400 with textSize 90 puts the
        // top at 400 - 50 = 350. The label at 520 is the strip's horizontal centre.
        rView.frame(200, centerY - (textSize + 10)/2, 1040, 100);
        rView.setWillNotDraw(false);
        rView.setVisibility(View.INVISIBLE);
        startCountView = rView;
    }

    /**
     * Counts above 0 show the number and 0 or below shows "START", so 3, 2, 1, 0 reads 3, 2, 1,
     * START. Each call resets the text and restarts the scale animation.
     */
    public void startCountShow(final int time) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                startCountView.setVisibility(View.INVISIBLE);
                if(time > 0)    startCountLabel.setText(String.valueOf(time));
                else    startCountLabel.setText("START");
                startCountView.invalidate();
                animationScale(startCountView, 1.0f, 3.0f, 500);
                startCountView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void startCountRemove() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fadeOut(startCountView, 1000, 1200, true);
            }
        });
    }

    /***************************************************/
    // ゲームオーバー処理
    /***************************************************/
    private TETView gameOverBack;
    private TETImgView gameOverImgView;
    private int gameOverEndY;

    /**
     * The back view covers the stage frame. endY is centerY minus half the 524-pixel image height,
     * so a translationY of endY centres the image on centerY: centerY 400 gives 138.
     */
    protected void gameOverInit(int centerY) {

        TETView rView = new TETView(context);
        rView.frame(frame.x, frame.y, frame.width, frame.height);
        gameOverBack = rView;

        TETImgView imgView = new TETImgView(context);
        imgView.frame(126, 0, 1080, 524);
        gameOverImgView = imgView;

        int h = 524/2;
        gameOverEndY = centerY - h;
    }

    /**
     * Mode 1 shows the win image, 2 the lose image, and any other value the draw image.
     */
    public void gameOverShow(final int mode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showAnimationGameOver(gameOverImgView, gameOverBack, mode);
            }
        });
    }

    /**
     * The three animators start together: the image falls from -height to endY over 1200 ms with
     * acceleration, then after a 1200 ms delay rises by 10% of its height over 300 ms. Meanwhile
     * the black back layer fades to 70% opacity.
     */
    private void showAnimationGameOver(ImageView v, View backView, int mode) {
        if(v == null)
            return;
        if(backView == null)
            return;

        String fileName;
        switch (mode) {
            case 1:
                    fileName = "online_win";
                break;
            case 2:
                    fileName = "online_lose";
                break;
            default:
                fileName = "online_draw";
        }
        int resId = tetActivity.getImgId(fileName);
        v.setImageResource(resId);

        backView.setBackgroundColor(Color.BLACK);

        // getHeight is 0 if the image view has not been laid out yet, and then the drop starts
        // from 0.
        int imgHeight = v.getHeight();
        int endY = gameOverEndY;

        ObjectAnimator animator0 = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("translationY", -imgHeight, endY));
        animator0.setDuration(1200);
        animator0.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("translationY", endY, endY - (int)(imgHeight * 0.1f)));
        animator1.setStartDelay(1200);
        animator1.setDuration(300);
        animator1.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(backView,
                        PropertyValuesHolder.ofFloat("alpha", 0, 0.7f));
        animator2.setDuration(1200);
        animator2.setInterpolator(new AccelerateInterpolator());

        animator0.start();
        animator1.start();
        animator2.start();
    }

    public void loadBitmap(){
        // The co-op sequences load only if coopBackInit has run; the item sequence always loads
        // and needs itemBack from initView.
        if(coopBackBlue != null && coopBackGold != null){
            Bitmap[] bmp = loadArrBitmap("back_eff",5);
            Bitmap[] bmp2 = loadArrBitmap("back2_eff",5);
            coopBackBlue.setBitmap(bmp);
            coopBackGold.setBitmap(bmp2);
        }

        Bitmap[] bmp3 = loadArrBitmap("item_back",6);
        Matrix mtx = new Matrix();
        mtx.setRotate(90);
        // Each frame is replaced by a copy rotated 90 degrees, which swaps its width and height;
        // the source is recycled only after the copy exists.
        for(int i=0; i<bmp3.length; i++) {
            Bitmap img = Bitmap.createBitmap(bmp3[i], 0, 0, bmp3[i].getWidth(), bmp3[i].getHeight(), mtx, true);
            bmp3[i].recycle();
            bmp3[i] = img;
        }
        itemBack.setBitmap(bmp3);
    }

    @Override
    public void doRelease() {
        super.doRelease();
        if(coopBackBlue != null){
            coopBackBlue.doRelease();
            coopBackGold.doRelease();
        }
        itemBack.doRelease();
    }

    /**************************************************/
    // ステージデータ用
    /**************************************************/

    public String createStageData(){
        return null;
    }

    public void setStageData(String dataStr) throws Exception {
        // 子クラスで実装
    }
}
