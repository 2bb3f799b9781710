/*
 * Helpers shared by the battle screens, each finding its view through the base activity's lookup
 * and returning without change when none is found. Property animators fade a view's alpha or slide
 * it vertically by its own height. A frame animation in an image view's background is started or
 * stopped together with the view's visibility. A grow-and-shrink scale set is built for callers to
 * run, and a click handler chooses which one of six message tables is shown.
 */
package jp.peldavio.online;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;

import jp.peldavio.common.BaseActivity;

/**
 * バトルActivityのルートクラス
 *
 */
public abstract class BattleActivity extends BaseActivity {
    /**
     * アルファアニメーションの開始
     */
    public void startAnimationAlpha(String idString, float alphaBefore, float alphaAfter, long duration, long delay) {
        View view = getView(idString);
        if (view == null) {
            return;
        }
        // アニメーションのオブジェクトを生成
        PropertyValuesHolder propertyValAlpha = PropertyValuesHolder.ofFloat(
                "alpha", alphaBefore, alphaAfter);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, propertyValAlpha);
        animator.setDuration(duration);
        // With a start delay the animator leaves the view alone until it begins, so the start
        // alpha is applied now; otherwise a fade-in from 0 would first show the view at its
        // current alpha for the whole delay.
        if (delay != 0) {
            animator.setStartDelay(delay);
            if (view.getAlpha() != alphaBefore) {
                view.setAlpha(alphaBefore);
            }
        }
        // The view is made visible whatever the direction, so a fade-out ends with a visible view
        // at alphaAfter (for example 0), not a hidden one.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        // アニメーションを開始
        animator.start();
    }

    /**
     * 背景スライドアニメーション
     */
    public void startAnimationTranslate(String idString, boolean up) {
        View view = getView(idString);
        if (view == null) {
            return;
        }
        // Offsets are the view's current height in pixels: with height 400, up slides from 400 to
        // 0 (in from below) and down from 0 to 400 (out downwards). Before layout the height is 0
        // and nothing moves.
        float startY = 0.0F;
        float endY = 0.0F;
        if (up) {
            startY = view.getHeight();
        } else {
            endY = view.getHeight();
        }

        // ObjectAnimatorでAnimatorオブジェクトを取得
        PropertyValuesHolder valAnimate = PropertyValuesHolder.ofFloat("translationY", startY, endY);
        ObjectAnimator animLogin = ObjectAnimator.ofPropertyValuesHolder(view, valAnimate);
        animLogin.setDuration(200);
        animLogin.start();
    }

    /**
     * アニメーションの開始・停止処理
     */
    public void startAnimation(String idString, boolean start) {
        ImageView view = (ImageView) getView(idString);
        if (view == null) {
            return;
        }
        // The background must be an AnimationDrawable; an out-of-memory error while starting the
        // frames is printed and swallowed.
        try {
            AnimationDrawable animDraw = (AnimationDrawable) view.getBackground();
            if (animDraw != null) {
                if (start) {
                    view.setVisibility(View.VISIBLE);
                    // AnimationDrawable.start does nothing while already running, so it is stopped
                    // first to make the animation begin again from its first frame.
                    if (animDraw.isRunning()) {
                        animDraw.stop();
                    }
                    animDraw.start();
                } else {
                    // Stopping also hides the view, but INVISIBLE keeps its space in the layout.
                    view.setVisibility(View.INVISIBLE);
                    animDraw.stop();
                }
            }
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Ready表示用の拡大縮小アニメーション作成
     * @return アニメーションセット
     */
    public AnimationSet getAnimationSetReady() {
        // Both pivots are the view's centre, so it grows from nothing to 120% and later shrinks
        // back to nothing around the same point.
        ScaleAnimation scaleOpen = new ScaleAnimation(
                0.0F, 1.2F, 0.0F, 1.2F,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5F,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        ScaleAnimation scaleClose = new ScaleAnimation(
                1.2F, 0.0F, 1.2F, 0.0F,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5F,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5F);

        scaleOpen.setDuration(300);
        scaleClose.setDuration(300);
        // The close part waits 1000 ms from the set's start: grow 0-300 ms, hold, shrink 1000-1300
        // ms.
        scaleClose.setStartOffset(1000);

        AnimationSet setOpenClose = new AnimationSet(true);
        setOpenClose.addAnimation(scaleOpen);
        setOpenClose.addAnimation(scaleClose);
        // Fill-after keeps the final frame, where the closing scale is 0, so the view stays
        // invisible after the set ends instead of snapping back to full size.
        setOpenClose.setFillAfter(true);

        return setOpenClose;
    }

    /**
     * メッセージ種別画像タッチ処理
     */
    public void onClickChangeMessageType(View v) {
        if (v == null) {
            return;
        }
        // Ids are resolved by resource name on every click. Resetting all six icons to their _d
        // image and hiding all six tables first leaves at most one pair selected afterwards; a
        // view matching none of the ids leaves every table hidden.
        int viewId = v.getId();
        int id1 = getId("imageViewBattleMessageType1", "id");
        int id2 = getId("imageViewBattleMessageType2", "id");
        int id3 = getId("imageViewBattleMessageType3", "id");
        int id4 = getId("imageViewBattleMessageType4", "id");
        int id5 = getId("imageViewBattleMessageType5", "id");
        int id6 = getId("imageViewBattleMessageType6", "id");

        // 選択を一旦全て解除する
        setImageResource("imageViewBattleMessageType1", "bmc1_d");
        setImageResource("imageViewBattleMessageType2", "bmc2_d");
        setImageResource("imageViewBattleMessageType3", "bmc3_d");
        setImageResource("imageViewBattleMessageType4", "bmc4_d");
        setImageResource("imageViewBattleMessageType5", "bmc5_d");
        setImageResource("imageViewBattleMessageType6", "bmc6_d");
        // 全て非表示にする
        setVisibility("tableLayoutBattleMessage1", View.GONE);
        setVisibility("tableLayoutBattleMessage2", View.GONE);
        setVisibility("tableLayoutBattleMessage3", View.GONE);
        setVisibility("tableLayoutBattleMessage4", View.GONE);
        setVisibility("tableLayoutBattleMessage5", View.GONE);
        setVisibility("tableLayoutBattleMessage6", View.GONE);

        // 選択されたものだけ表示する
        if (viewId == id1) {
            setImageResource("imageViewBattleMessageType1", "bmc1_e");
            setVisibility("tableLayoutBattleMessage1", View.VISIBLE);
        } else if (viewId == id2) {
            setImageResource("imageViewBattleMessageType2", "bmc2_e");
            setVisibility("tableLayoutBattleMessage2", View.VISIBLE);
        } else if (viewId == id3) {
            setImageResource("imageViewBattleMessageType3", "bmc3_e");
            setVisibility("tableLayoutBattleMessage3", View.VISIBLE);
        } else if (viewId == id4) {
            setImageResource("imageViewBattleMessageType4", "bmc4_e");
            setVisibility("tableLayoutBattleMessage4", View.VISIBLE);
        } else if (viewId == id5) {
            setImageResource("imageViewBattleMessageType5", "bmc5_e");
            setVisibility("tableLayoutBattleMessage5", View.VISIBLE);
        } else if (viewId == id6) {
            setImageResource("imageViewBattleMessageType6", "bmc6_e");
            setVisibility("tableLayoutBattleMessage6", View.VISIBLE);
        }

        // スクロールも先頭に戻しておく
        ScrollView scrollView = (ScrollView) findViewById(getId("scrollView", "id"));
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }
}
