/*
 * Base layout for the game screens: it places children by pixel margins, loads bitmaps and
 * drawables by resource name, and runs alpha, translation and scale animations. Each view keeps
 * its own rectangle in Frame; insertView writes that rectangle when a TETView or TETImgView is
 * added, and frame and frameUpDate push later changes back into the layout params. setInstance
 * copies the shared game objects from the activity so that subclasses can reach them directly.
 * doRelease walks the child tree to clear image drawables and click listeners, and its bitmap
 * overloads recycle bitmaps.
 */
package jp.peldavio.tet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class TETView extends RelativeLayout {


    public static final int DESIGN_WIDTH = 1440;
    public static final int DESIGN_HEIGHT = 2560;

    /**
     * Last rectangle set for this view, in pixels; initView, frame and insertView write it.
     */
    public Frame frame;

    public class Frame{
        public int x;
        public int y;
        public int width;
        public int height;
    }

    protected Context context;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the view; the
     * fade and visibility methods run through it.
     */
    protected Handler handler;

    protected TETActivityBase tetActivity;

    protected TETDataUnit[] tetUnitData;
    protected TETDataUnit[] tetPlayerData;
    protected TETDataUnit[] tetEnemyData;
    protected TETDataUnit tetMy;
    protected TETBattle tetBattle;
    protected TETViewStage tetViewStage;
    protected TETViewGamePad tetViewGamePad;
    protected TETViewChatBox viewChatBox;
    protected TETViewItemBox viewItemBox;
    protected TETSound sound;

    protected TETUdp udp;

    public TETView(Context context) {
        super(context);
        this.context = context;
        handler= new Handler();
        frame = new Frame();
    }

    /**
     * The context must be a TETActivityBase or the cast throws ClassCastException; the references
     * are copied at call time, so fields the activity assigns later are not seen here.
     */
    public void setInstance(Context context) {
        TETActivityBase activity = (TETActivityBase)context;
        this.tetActivity = activity;
        this.tetUnitData = activity.tetUnitData;
        this.tetPlayerData = activity.tetPlayerData;
        this.tetEnemyData = activity.tetEnemyData;
        this.tetMy = activity.tetMy;
        this.tetBattle = activity.battle;
        this.tetViewStage = activity.viewStage;
        this.tetViewGamePad = activity.viewGamePad;
        this.viewChatBox = activity.viewChatBox;
        this.viewItemBox = activity.viewItemBox;
        this.sound = activity.sound;
        this.udp = activity.udp;
    }

    //フレームセット
    public void frame(int x, int y, int width, int height) {
        if(frame==null){
            return;
        }
        frame.x=x;
        frame.y=y;
        frame.width = width;
        frame.height = height;
        // Layout params exist only after the view is added to a parent, so before that only the
        // stored frame changes, and addView applies it later.
        if(this.getParent()!=null){
            frameUpDate();
        }
    }

    public void frameUpDate(){
        // The cast needs MarginLayoutParams, which the RelativeLayout params set by insertView
        // are.
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)getLayoutParams();
        param.leftMargin = frame.x;
        param.topMargin = frame.y;
        param.width = frame.width;
        param.height = frame.height;
        setLayoutParams(param);
    }

    /**
     * Stores the rectangle without touching the layout, so that addView(TETView) can place the
     * view later.
     */
    public void initView(int x, int y, int width, int height){
        if(frame==null){
            return;
        }
        frame.x=x;
        frame.y=y;
        frame.width = width;
        frame.height = height;
    }

    public void addView(TETView view){

        if(view==null || view.frame==null){
            return;
        }
        // Places the child at its own frame, for example the 0,0,300,200 given earlier through
        // initView.
        addView(view,view.frame.x,view.frame.y,view.frame.width,view.frame.height);
    }

    public void addView(TETImgView view){
        if(view==null || view.frame==null){
            return;
        }
        addView(view,view.frame.x,view.frame.y,view.frame.width,view.frame.height);
    }

    public void addView(View view,int x ,int y , int widht , int height){
        insertView(this,view,x,y,widht,height);
    }

    public void insertView(ViewGroup parent,View view,int x ,int y , int width , int height){

        if(parent==null || view==null){
            return;
        }
        // Position is given as left and top margins inside the parent; right and bottom margins
        // stay 0.
        RelativeLayout.LayoutParams param =new RelativeLayout.LayoutParams(width,height);
        param.setMargins(x,y,0,0);
        parent.addView(view,param);
        // Copies the values back so the child's frame matches what was applied; other view types
        // keep no frame.
        if(view instanceof TETView){
            TETView tet = (TETView)view;
            tet.frame.x=x;
            tet.frame.y=y;
            tet.frame.width=width;
            tet.frame.height=height;
        }else
        if(view instanceof TETImgView){
            TETImgView img = (TETImgView)view;
            img.frame.x=x;
            img.frame.y=y;
            img.frame.width=width;
            img.frame.height=height;
        }
    }

    //座標セット
    public static void setPosView(View v,float posX,float posY) {
        // Translation moves the drawing away from the margin position without a new layout pass.
        v.setTranslationX(posX);
        v.setTranslationY(posY);
    }

    //サイズセット
    public static void setSizeView(View v, int w, int h){
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
        param.height = h;
        param.width = w;
        v.setLayoutParams(param);
    }


    public int getImgId(String name){
        String packageName = this.getContext().getPackageName();
        // getIdentifier returns 0 when no drawable has that name.
        return this.getResources().getIdentifier(name, "drawable", packageName);
    }
    public int getStrId(String name){
        String packageName = this.getContext().getPackageName();
        return this.getResources().getIdentifier(name, "string", packageName);
    }

    public Bitmap loadBitmap(String name){
        return BitmapFactory.decodeResource(getResources(), getImgId(name));
    }

    public Bitmap[] loadArrBitmap(String name, int max){
        return loadArrBitmap(name, max, (Matrix)null);
    }
    public Bitmap[] loadArrBitmap(String name, int max, int angle){
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        return loadArrBitmap(name,max,matrix);
    }
    public Bitmap[] loadArrBitmapHorizontal(String name, int max) {
        // A scale of -1 on x mirrors each frame left to right; loadArrBitmapVertical does the same
        // on y.
        return loadArrBitmap(name,max, -1.0f, 1.0f);
    }
    public Bitmap[] loadArrBitmapVertical(String name,int max) {
        return loadArrBitmap(name,max, 1.0f, -1.0f);
    }

    public Bitmap[] loadArrBitmap(String name, int max, float sx, float sy) {
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        return loadArrBitmap(name, max, matrix);
    }

    public Bitmap[] loadArrBitmap(String name,int max,Matrix matrix){

        Resources resources = getResources();
        Bitmap[] bmpArr = new Bitmap[max];
        Bitmap bmp;

        for(int i=0;i< max;i++){

            //一枚の時"gr"、複数の時は"gr0""gr1"・・
            bmp = BitmapFactory.decodeResource(resources, max == 1 ? getImgId(name) : getImgId(name + i));

            if(matrix!=null){
                // createBitmap can return the source itself when the matrix changes nothing, so
                // the source is recycled only when a new bitmap was made.
                bmpArr[i] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                if(bmpArr[i]!=bmp) bmp.recycle();
            }else{
                bmpArr[i] = bmp;
            }
        }
        return bmpArr;
    }

    //フェードアウト
    public void fadeOut(final View v, int time, int delay, final boolean remove){
        final ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 0.0f);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(time);
        // Because start is posted, the listener added below is in place before the animation
        // begins, even with delay 0, when this runs on the handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        },delay);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // true detaches v from this view; false keeps it in place but invisible, with
                // alpha left at 0.
                if(remove){
                    removeView(v);
                }else{
                    v.setVisibility(INVISIBLE);
                }
            }
        });
    }

    public void animationMoveX(View v ,float fromX, float toX ,int timeSpan){
        ObjectAnimator animation = animationMove(v,fromX,toX,"X");
        animation.setDuration(timeSpan);
        animation.start();
    }
    public void animationMoveY(View v ,float fromY, float toY ,int timeSpan) {
        ObjectAnimator animation = animationMove(v,fromY,toY,"Y");
        animation.setDuration(timeSpan);
        animation.start();
    }

    private ObjectAnimator animationMove(View v ,float from, float to ,String xy) {
        // "X" or "Y" picks translationX or translationY; OvershootInterpolator passes the target
        // before settling on it.
        ObjectAnimator animation = ObjectAnimator.ofFloat(v, "translation"+xy, from, to);
        animation.setInterpolator(new OvershootInterpolator());
        return animation;
    }

    public void animationScale(final View v ,float from, float to ,int timeSpan){
        final ObjectAnimator animationX = ObjectAnimator.ofFloat(v, "scaleX", from, to);
        final ObjectAnimator animationY = ObjectAnimator.ofFloat(v, "scaleY", from, to);
        AnimatorSet animationSet = new AnimatorSet();
        animationSet.setDuration(timeSpan);
        animationSet.playTogether(animationX, animationY);
        animationSet.start();
    }


    public void setDrawable(View v ,String name) {

        Resources resources = getResources();

        int id = getImgId(name);
        v.setBackground(resources.getDrawable(id));

    }

    public void setDrawable(View v ,String[] idNames) {

        //コマ送りアニメーションを背景に設置
        final int interval = 200;

        Resources resources = getResources();
        AnimationDrawable progressDrawable = new AnimationDrawable();

        //アニメを枚数文ループ
        for (String idName : idNames) {
            int id = getImgId(idName);
            progressDrawable.addFrame(resources.getDrawable(id), interval);
        }
        progressDrawable.setOneShot(false);
        v.setBackground(progressDrawable);
        progressDrawable.start();

    }


    //任意非表示
    public void setHidden(final boolean boo){
        // Posted so it can be called from any thread; true hides the view, and the change takes
        // effect when the handler's looper runs the task.
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(boo ? INVISIBLE : VISIBLE);
                    }
                }
        );

    }

    //表示反転
    public void setHiddenReverse(){
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Visibility is read when the task runs, so two quick calls toggle twice;
                        // GONE becomes INVISIBLE, not VISIBLE.
                        int vis = (getVisibility() == INVISIBLE ? VISIBLE:INVISIBLE);
                        setVisibility(vis);
                    }
                }
        );

    }

    //リリース
    public void doRelease(){
            doRelease(this);
    }

        //リリース
    private void doRelease(ViewGroup vGroup){

        if(vGroup==null){
            return;
        }

        // Nested ViewGroups are walked recursively and only ImageView leaves reach
        // doRelease(View), so click listeners are cleared on those alone.
        for(int i=0;i<vGroup.getChildCount();i++){
            View child = vGroup.getChildAt(i);
            if(child instanceof ViewGroup){
                doRelease((ViewGroup)child);
            }else
            if(child instanceof ImageView){
                // The cast picks the doRelease(View) overload, because an ImageView that is not a
                // ViewGroup has no closer match.
                doRelease((ImageView)child);
            }
        }

    }

    //リリース
    private void doRelease(View v) {

        if(v==null){
            return;
        }

        if(v instanceof ImageView){
            ((ImageView)v).setImageDrawable(null);
        }
        v.setOnClickListener(null);

    }

    protected void doRelease(Bitmap bmp){
        if(bmp==null){
            return;
        }
        // After recycle the bitmap's pixels are freed, and it must not be drawn again.
        bmp.recycle();
    }

    protected void doRelease(Bitmap[] bmpArr){
        if(bmpArr==null){
            return;
        }
        int size = bmpArr.length;
        for(int i=0;i<size;i++){
            // Null entries are skipped by the single-bitmap overload.
            doRelease(bmpArr[i]);
        }
    }

    public Bitmap[] createArrBmp(Bitmap... bmps) {
        // Varargs already packs the arguments into an array, which is returned unchanged.
        return bmps;
    }

}
