/*
 * Abstract action-mode game pad that turns multi-touch input into a movement stick, jump and
 * attack buttons, flicks, tapped-unit targeting and, while the player's unit is not alive,
 * dragging to scroll the stage. onTouchEvent runs the superclass handler, converts the masked
 * action to a code (0 cancel, 1 down, 2 move, 3 up) and feeds three handlers in a fixed order, so
 * the stick's pointer is already claimed or released before the jump and attack buttons skip it.
 * The touchEvent override times each pointer against touchTimeCount, which upDate advances once
 * per tick, to tell flicks from slow releases. Subclasses read the stick through movePowerGetX,
 * downPowerGet and moveBtnAngle, and implement screenFlick.
 */
package jp.peldavio.tet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;

/*
 *   ・アクション用ゲームパッド
 */
public abstract class TETViewGamePadAction extends TETViewGamePad {
    
    // 移動スピード
    public static final float MOVE_SPD_RUN = 25f;
    public static final float MOVE_SPD_WALK = 6f;
    static final float DOWN_DIVE_SPD = 35f;
    
    // 経過(動作のタップ判定用(long型で2^63超えるまで))
    protected long touchTimeCount;
    
    // 移動ボタン
    private int moveBtnPointerId = -1;
    /**
     * Its frame bounds decide whether a down event claims the stick.
     */
    private TETImgView moveBtnArea;
    private GradientDrawable moveBtnAreaBack;
    private TETImgView moveBtnBall;
    private TETImgView moveBtnRod;
    /**
     * Stick direction in degrees from atan2 on screen axes (y down), so 90 points down;
     * moveBtnReset leaves it at its last value.
     */
    public float moveBtnAngle;
    /**
     * Ball offset from its rest position, kept within 100 by moveBtnChange; the power getters read
     * it.
     */
    private float moveBtnBallX;
    private float moveBtnBallY;
    protected boolean isMoveBtn;
    
    // ジャンプボタン
    private TETImgView jumpBtn;
    /**
     * Quadrilateral in this view's coordinates used as the hit area instead of the image bounds.
     */
    private PointF[] jumpBtnPath;
    protected boolean isJumpBtn;
    
    // 攻撃ボタン
    private TETImgView atkBtn;
    private PointF[] atkBtnPath;
    protected boolean isAtkBtn;
    
    // 攻撃の画像
    protected Bitmap atkImgNormal;
    public Bitmap atkImgSkl;
    // 攻撃の画像フィルタ
    protected Paint atkImgPaintBlue;
    protected Paint atkImgPaintRed1;
    protected Paint atkImgPaintRed2;
    protected Paint atkImgPaintRed3;
    
    
    // 画面スクロール(モード変更)用
    private int screenScrollPointerId = -1;
    private float screenScrollSaveX;
    private float screenScrollSaveY;
    
    
    protected TETViewGamePadAction(Context context) {
        super(context);
    }
    
    @Override
    public void upDate() {
        // Advances the tick counter after the superclass update; flick timing in touchEvent counts
        // these ticks.
        super.upDate();
        touchTimeCount++;
    }
    
    @Override
    public void initView(int viewWidth, int viewHeight, int imgWidth, int imgHeight) {
        super.initView(viewWidth, viewHeight, imgWidth, imgHeight);
        // Top y shared by the stick area and both buttons; touchEventScreenScroll ignores downs on
        // this row or below it.
        int gap = 1805;
        
        // 移動ボタン
        initViewMoveBtn(gap);
        // ジャンプボタン
        initViewJumpBtn(gap);
        // 攻撃ボタン
        initViewAtkBtn(gap);
        // 攻撃画像フィルタ
        atkImgInit();
    }
    
    @Override
    protected void touchEvent(int action, int pointerId, float x, float y, MotionEvent event) {
        if(action == 1) {
            setTouchFirstTime(pointerId, touchTimeCount);
        }
        // Cancelled gestures skip flick and tap handling.
        if(action == 3 && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
            PointF touchFirst = getTouchFirst(pointerId);
            // フリック判定
            if(pointerId!=moveBtnPointerId) {
                // A flick is a release by a non-stick pointer within 5 ticks of its down, moved
                // more than 50 on either axis; for example, down at tick 100 and up at tick 104
                // after moving 80 right calls screenFlick(80, 0).
                long flickTimeMin = 5;
                long flickTimeSample = touchTimeCount - getTouchFirstTime(pointerId);
                if(flickTimeSample<=flickTimeMin) {
                    // フリック
                    float dx = x-touchFirst.x;
                    float dy = y-touchFirst.y;
                    float absDx = Math.abs(dx);
                    float absDy = Math.abs(dy);
                    if(absDx>50||absDy>50) {
                        screenFlick(dx, dy);
                    }
                }
            }
            // 単なるタップの判定
            float x1 = x + tetViewStage.screenScrollGetX();
            float y1 = y + tetViewStage.screenScrollGetY();
            float x2 = touchFirst.x + tetViewStage.screenScrollGetX();
            float y2 = touchFirst.y + tetViewStage.screenScrollGetY();
            // 触った敵キャラを設定
            for(TETDataUnit unit : tetUnitData) {
                if(unit.isTouch(x1, y1)) {
                    if(unit.isTouch(x2, y2)) {
                        tetViewGamePad.targetChange(unit);
                        break;
                    }
                }
            }
            
            
            // chatコマンドを閉じる
            viewChatBox.closeBox();
        }
        
    }
    
    @Override
    protected void initTouchEvent() {
        super.initTouchEvent();
        // Start times are kept for pointer IDs 0 to 19; larger IDs are not stored.
        touchFirstTimeArr = new long[20];
    }
    
    // ポインタ別のタップ開始時間
    private long[] touchFirstTimeArr;
    
    // ポインタ別のタップ開始時間を設定
    private void setTouchFirstTime(int pointerId, long time) {
        if(touchFirstTimeArr.length>pointerId) {
            touchFirstTimeArr[pointerId] = time;
        }
    }
    
    public long getTouchFirstTime(int pointerId) {
        // Out-of-range IDs read as 0, so their release counts as a flick only while touchTimeCount
        // is 5 or less.
        if(touchFirstTimeArr.length>pointerId) {
            return touchFirstTimeArr[pointerId];
        }else {
            return 0;
        }
    }
    
    /**
     * Semi-automatic only for the player's own unit while the stick is outside its dead zone.
     */
    public boolean isSemiAuto(TETDataUnit unit) {
        if(unit.isMy) {
            if(isMoveBtn) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Buckets a horizontal offset: within 50 either way gives 1, under 130 gives 0 to the left or
     * 2 to the right, and 130 or more gives 3 whatever the sign; for example, -100 gives 0 and
     * -200 gives 3.
     */
    public int unitDirection(float dx) {
        if(Math.abs(dx)<=50) {
            return 1;
        }else if(Math.abs(dx)<130) {
            return dx<0f ? 0 : 2;
        }else {
            return 3;
        }
    }
    
    /**
     * A ball offset above 50 runs at 25, above 30 walks at 6, and anything else gives 0. The ball
     * moves 100/120 of the finger offset, so a straight drag of 40 puts it at 33.3 and walks,
     * while 70 puts it at 58.3 and runs.
     */
    protected float movePowerGetX() {
        float absDx = Math.abs(moveBtnBallX);
        if (absDx > 50f) {
            return moveBtnBallX < 0f ? -MOVE_SPD_RUN : MOVE_SPD_RUN;
        } else if (absDx > 30f) {
            return moveBtnBallX < 0f ? -MOVE_SPD_WALK : MOVE_SPD_WALK;
        }
        return 0;
    }
    
    protected float downPowerGet() {
        // Diving needs a downward ball offset over 70, which a straight downward drag reaches
        // beyond 84.
        if (moveBtnBallY > 70f) {
            return DOWN_DIVE_SPD;
        }else {
            return 0;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ポインタIDはバラバラな値が入る。
        // ポインタ数(pointerCount)より大きな値がくる可能性あり。
        // たとえば MOVE(2回)→UP→DOWN とタップして2点同時にタッチしているときに
        // UP(0)→DOWN(2)→MOVE(2)と取得する。その後MOVE(2)-MOVE(1)に戻ることがある。
        
        boolean ret = super.onTouchEvent(event);
        // for multi touch 動作、コマンドや位置ずらしのみ
        int pointerIndex  = event.getActionIndex();
        int pointerId     = event.getPointerId(pointerIndex);
        float touchX      = event.getX(pointerIndex);
        float touchY      = event.getY(pointerIndex);
        
        // action : 0=リセット 1=DOWN 2=MOVE 3=UP
        int action = 0;
        // ACTION_OUTSIDE counts as a release; any other unmatched action keeps 0 and is handled
        // like a cancel.
        Action1: switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            action = 1;
            break Action1;
        case MotionEvent.ACTION_MOVE:
            action = 2;
            break Action1;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_OUTSIDE:
            action = 3;
            break Action1;
        case MotionEvent.ACTION_CANCEL:
            action = 0;
            break Action1;
        }
        // Order matters: touchEventMove claims or clears moveBtnPointerId before touchEventJumpAtk
        // skips that pointer, so a finger landing on the stick never presses a button.
        touchEventMove(action, pointerId, touchX, touchY, event);
        touchEventJumpAtk(action, pointerId, event);
        touchEventScreenScroll(action, pointerId, touchX, touchY, event);
        return ret;
    }
    
    /*
     * 移動ボタン
     */
    private void touchEventMove(int action, int pointerId, float touchX, float touchY, MotionEvent event) {
        switch (action) {
        case 2: {
            // Ignored until a pointer owns the stick; that pointer is found by ID because its
            // index can change between events.
            if(moveBtnPointerId==-1) return;
            int count = event.getPointerCount();
            for(int i=0;i<count;i++) {
                // シングルタッチではできない
                int id = event.getPointerId(i);
                if(id==moveBtnPointerId) {
                    float x = event.getX(i);
                    float y = event.getY(i);
                    PointF touchFirst = getTouchFirst(id);
                    // moveボタンの動き
                    moveBtnChange(x-touchFirst.x, y-touchFirst.y);
                    break;
                }
            }
            break;
        }
        case 1: {
            // Only one pointer can own the stick, and only a down inside the stick area claims it.
            if(moveBtnPointerId!=-1) return;
            if(!moveBtnArea.getFrameRect().contains( touchX, touchY )) return;
            // moveボタン設定
            moveBtnPointerId = pointerId;
            // moveボタンのエリアを表示
            setMoveBtnAreaFilter(true);
            break;
        }
        // An up from another pointer returns here; the stick's own up falls through to the reset
        // it shares with cancel.
        case 3:
            if(moveBtnPointerId!=pointerId) return;
        case 0:{
            // moveボタン解除
            moveBtnPointerId = -1;
            moveBtnReset();
            // moveボタンのエリアを非表示
            setMoveBtnAreaFilter(false);
            break;
        }
        }
    }
    
    /*
     * ジャンプ・攻撃ボタン
     */
    private void touchEventJumpAtk(int action, int pointerId, MotionEvent event) {
        switch (action) {
        case 0: {
            jumpBtnChange(false);
            atkBtnChange(false);
            break;
        }
        case 2:
        case 1:
        case 3: {
            // Button states are recomputed from every remaining finger on each event, so sliding a
            // finger from jump to attack switches buttons, and each stays pressed while any finger
            // is inside it.
            boolean isJump = false;
            boolean isAtk = false;
            int count = event.getPointerCount();
            for(int i=0;i<count;i++) {
                // アクション対象の指だった場合は無視
                int id = event.getPointerId(i);
                if(id!=moveBtnPointerId) {
                    // On a release the lifting pointer is still reported, so it is skipped to let
                    // its button go up.
                    if(action==3&&id==pointerId) {
                        continue;
                    }
                }else {
                    continue;
                }
                float x = event.getX(i);
                float y = event.getY(i);
                if(!isJump) {
                    isJump = containsPath(jumpBtnPath, x, y);
                }
                if(!isAtk) {
                    isAtk = containsPath(atkBtnPath, x, y);
                }
            }
            jumpBtnChange(isJump);
            atkBtnChange(isAtk);
            break;
        }
        }
    }
    
    /*
     * 画面スクロール変更
     */
    private void touchEventScreenScroll(int action, int pointerId, float touchX, float touchY, MotionEvent event) {
        // 生きてる時は無効
        if(tetMy.isAlive()) return;
        
        // An up from the scrolling pointer falls through to clear it, as a cancel does.
        switch (action) {
        case 3:
            if(screenScrollPointerId!=pointerId) return;
        case 0:
            screenScrollPointerId = -1;
            break;
        case 2: {
            int count = event.getPointerCount();
            for(int i=0;i<count;i++) {
                // シングルタッチ以外
                int id = event.getPointerId(i);
                if(id==screenScrollPointerId) {
                    float x = event.getX(i);
                    float y = event.getY(i);
                    PointF touchFirst = getTouchFirst(id);
                    float dx = x-touchFirst.x;
                    float dy = y-touchFirst.y;
                    float px, py;
                    // Dragging moves the view opposite to the finger, starting from the position
                    // saved at down: saved (100, 200) with the finger moved by (30, -10) scrolls
                    // to (70, 210).
                    px = screenScrollSaveX-dx;
                    py = screenScrollSaveY-dy;
                    tetViewStage.screenScroll(px, py);
                    break;
                }
            }
            break;
        }
        case 1: {
            if(screenScrollPointerId!=-1) return;
            // Downs on the pad row (y 1805 and below) never start a scroll.
            if(touchY>=1805) return;
            screenScrollPointerId = pointerId;
            screenScrollSaveX = tetViewStage.screenScrollGetX();
            screenScrollSaveY = tetViewStage.screenScrollGetY();
            break;
        }
        }
    }
    
    /*
     * 移動ボタン初期化
     */
    private void initViewMoveBtn(int gap) {
        TETImgView view;
        
        // icon background
        view = new TETImgView(context);
        // Kept in a field so setMoveBtnAreaFilter can recolour it; alpha starts at 100, then is
        // 150 while the stick is held and 90 after release.
        final GradientDrawable moveBtnAreaBack = new GradientDrawable();
        moveBtnAreaBack.setStroke(1, Color.argb(150, 255, 255, 255));
        moveBtnAreaBack.setColor(Color.argb(100, 0, 0, 0));
        view.setBackground(moveBtnAreaBack);
        addView(view, 2, gap, 668, 556);
          // icon background white BG View
          this.moveBtnAreaBack = moveBtnAreaBack;
        this.moveBtnArea = view;
        
        // move stick
        view = new TETImgView(context);
        view.loadImageName("btn_move2");
        // The 64-high rod at offset 246 is centred on the 300-high ball at offset 128, which is
        // itself centred in the 556-high area ((556 - 300) / 2).
        addView(view, 184, gap+246, 300, 64);
        this.moveBtnRod = view;
        
        // move ball
        int move_size = 300;
        view = new TETImgView(context);
        view.loadImageName("btn_move");
        addView(view, 184, gap+(556-move_size)/2, move_size, move_size);
        this.moveBtnBall = view;
    }
    
    private void setMoveBtnAreaFilter(boolean isFilter) {
        int alpha = isFilter ? 150 : 90;
        moveBtnAreaBack.setColor(Color.argb(alpha, 0, 0, 0));
        
    }
    
    private void moveBtnChange(float dx, float dy) {
        // Length is the larger axis offset, not the straight-line distance; 15 or less is the dead
        // zone and resets the stick.
        float length = Math.abs(dx)>Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
        if(length>15f) {
            float angle = (float) (Math.atan2(dy, dx)*180.0/Math.PI);
            // Offsets past 120 are scaled so the larger axis becomes 120 while the direction is
            // kept.
            if(length>120f) {
                float r = 120f/length;
                dx*=r;
                dy*=r;
            }
            float angle2 = angle;
            
            float x, y;
            // ボールの最大移動量
            float moveBallScope = 100f;
            
            
            // Each axis takes the smaller magnitude of two values: the point at radius 100 in the
            // drag direction, and the offset scaled by 100/120. A drag of (60, 0) gives circle
            // point (100, 0) and scaled (50, 0), so the ball sits at (50, 0); a drag of (240, 0)
            // is cut to 120 and lands on (100, 0).
            x = (float) (Math.cos(angle2*Math.PI/180.0)*moveBallScope);
            y = (float) (Math.sin(angle2*Math.PI/180.0)*moveBallScope);
            float x2, y2;
            x2 = dx*0.8333333f;
            y2 = dy*0.8333333f;
            if(!(Math.abs(x2)>Math.abs(x))) x = x2;
            if(!(Math.abs(y2)>Math.abs(y))) y = y2;
            
            moveBtnRod.setRotation(angle);
            moveBtnBall.setTranslationX(x);
            moveBtnBall.setTranslationY(y);
            // 座標保持
            moveBtnBallX = x;
            moveBtnBallY = y;
            moveBtnAngle = angle;
            
            isMoveBtn = true;
            
        }else {
            moveBtnReset();
        }
    }
    
    private void moveBtnReset() {
        isMoveBtn = false;
        moveBtnBallX = 0f;
        moveBtnBallY = 0f;
        moveBtnBall.setTranslationX(0f);
        moveBtnBall.setTranslationY(0f);
        moveBtnRod.setRotation(0f);
    }
    
    /*
     * ジャンプボタン初期化
     */
    private void initViewJumpBtn(int gap) {
        TETImgView view;
        PointF point;
        
        view = new TETImgView(context);
        view.loadImageName("btn_jump");
        addView(view, 770, gap, 1440/3, 1668/3);
        this.jumpBtn = view;
        
        // 当たり判定
        PointF[] array = new PointF[4];
        // Vertices run clockwise on screen, as containsPath needs; the right edge slants from x
        // 970 at the top to 1250 at the bottom.
        point = new PointF(770, gap+0);
        array[0] = point;
        point = new PointF(970, gap+0);
        array[1] = point;
        point = new PointF(1250, gap+556);
        array[2] = point;
        point = new PointF(770, gap+556);
        array[3] = point;
        jumpBtnPath = array;
    }
    
    protected void jumpBtnChange(boolean isJump) {
        // Returns early when the state is unchanged, so the filter is set only on a change; a
        // pressed button draws with a half-transparent black filter.
        if(this.isJumpBtn==isJump) return;
        this.isJumpBtn = isJump;
        if(isJump) {
            jumpBtn.setColorFilter(Color.argb(128, 0, 0, 0));
        }else {
            jumpBtn.setColorFilter(null);
        }
    }
    
    /*
     * 攻撃ボタン初期化
     */
    private void initViewAtkBtn(int gap) {
        TETImgView view;
        PointF point;
        
        view = new TETImgView(context);
        view.loadImageName("btn_atk");
        addView(view, 994, gap, 1338/3, 1668/3);
        this.atkBtn = view;
        
        // 当たり判定
        PointF[] array = new PointF[4];
        // The left edge slants from 994 down to 1274, parallel to the jump button's right edge and
        // 24 to its right, so a touch in that strip presses neither button.
        point = new PointF(994, gap+0);
        array[0] = point;
        point = new PointF(1440, gap+0);
        array[1] = point;
        point = new PointF(1440, gap+556);
        array[2] = point;
        point = new PointF(1274, gap+556);
        array[3] = point;
        atkBtnPath = array;
    }
    
    protected void atkBtnChange(boolean isAtk) {
        if(this.isAtkBtn==isAtk) return;
        this.isAtkBtn = isAtk;
        if(isAtk) {
            atkBtn.setColorFilter(Color.argb(128, 0, 0, 0));
        }else {
            atkBtn.setColorFilter(null);
        }
    }
    
    /**
     * Convex-polygon test: for each edge the value is the cross product of the edge with the
     * point, and any negative value puts the point outside, while points on an edge give 0 and
     * count as inside. For the jump edge (770, 1805) to (970, 1805) and point (800, 1905), the
     * value is 770 × -100 + 970 × 100 = 20000, so that edge passes.
     */
    private boolean containsPath(PointF[] poly, float x, float y) {
        int size = poly.length;
        // ポリゴンの各辺の内側にあるかを判定する
        for( int i=0; i<size; i++ ) {
            PointF ti = poly[i];
            int j = i+1;
            PointF tj = (j>=size) ? poly[0] : poly[j];
            float value = (ti.y - tj.y) * x + ti.x * (tj.y - y) + tj.x * (y - ti.y);
            if(value<0f) return false;
        }
        return true;
    }
    
    // 攻撃の画像フィルタ初期化
    private void atkImgInit() {
        ColorFilter filter;
        
        // Each LightingColorFilter multiplies the RGB channels by its colour and adds nothing, so
        // these paints only tint; the blue one keeps blue at full strength and dims red and green.
        atkImgPaintBlue = new Paint();
        filter  = new LightingColorFilter(0xBBBBFF, 0);
        atkImgPaintBlue.setColorFilter(filter);
        
        atkImgPaintRed1 = new Paint();
        filter  = new LightingColorFilter(0xFF6060, 0);
        atkImgPaintRed1.setColorFilter(filter);
        
        atkImgPaintRed2 = new Paint();
        filter  = new LightingColorFilter(0xFF4040, 0);
        atkImgPaintRed2.setColorFilter(filter);
        
        atkImgPaintRed3 = new Paint();
        filter  = new LightingColorFilter(0xFF80DD, 0);
        atkImgPaintRed3.setColorFilter(filter);
    }
    
    @Override
    public void loadBitmap() {
        // Superclass bitmaps load first; atk0 and atk1 then fill the normal and skill attack
        // images.
        super.loadBitmap();
        // バトル画面の攻撃
        atkImgNormal = loadBitmap("atk0");
        atkImgSkl = loadBitmap("atk1");
    }
    
    // フリック実行
    protected abstract void screenFlick(float dx, float dy);
}
