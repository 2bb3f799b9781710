/*
 * Animates the end-of-match result image over a cover view. The image is sized from a given width;
 * show then drops it from just above the top to the cover's vertical centre with a small bounce
 * while the black cover fades to 70% opacity, and hide sends it back up and fades the cover out.
 * Drawables are found by resource name through the activity passed in. Hide starts from the
 * position where show's bounce ends, so it is meant to follow a completed show.
 */
package jp.peldavio.online;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 試合終了画像のアニメーション
 *
 */
public class BattleGameOver {
    private Activity activity;

    public BattleGameOver(Activity act) {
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
     * GAMEOVER画像のサイズと位置の設定
     */
    public void setImageViewGameOver(ImageView imageViewGameOver, int width) {
        // With width 800 the image is 600 wide and (int)(600 / 463 * 225) = 291 high, keeping the
        // 463:225 proportion, with a left margin of 70.
        int iWidth = (int) (width * 0.75f);
        int iHeight = (int) (iWidth / 463.0f * 225.0f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iWidth, iHeight);
        params.setMargins((int) (width * 0.0875f), 0, 0, 0);
        if (imageViewGameOver != null) {
            imageViewGameOver.setLayoutParams(params);
        }
    }

    public void showAnimationGameOver(ImageView imageViewGameOver, View viewCover, int win) {
        if (imageViewGameOver == null || viewCover == null) {
            return;
        }
        // win 1 picks the win image, 2 the lose image, and any other value keeps the draw image.
        int id = getId("online_draw", "drawable");
        if (win == 1) {
            id = getId("online_win", "drawable");
        } else if (win == 2) {
            id = getId("online_lose", "drawable");
        }
        imageViewGameOver.setImageResource(id);
        viewCover.setBackgroundColor(0xFF000000);
        viewCover.setVisibility(View.VISIBLE);

        // GAMEOVER画像を中央に下ろす
        int coverHeight = viewCover.getHeight();
        int imageHeight = imageViewGameOver.getHeight();
        int endPosY = (int) ((coverHeight - imageHeight) / 2.0f);
        PropertyValuesHolder valPosY1 = PropertyValuesHolder.ofFloat("translationY",
                -imageHeight, endPosY);
        ObjectAnimator animDown = ObjectAnimator.ofPropertyValuesHolder(imageViewGameOver, valPosY1);
        animDown.setDuration(1200);
        animDown.setInterpolator(new AccelerateInterpolator());

        // GAMEOVER画像を弾ませる
        int finishPosY = endPosY - (int) (imageHeight * 0.1f);
        PropertyValuesHolder valPosY2 = PropertyValuesHolder.ofFloat("translationY",
                endPosY, finishPosY);
        ObjectAnimator animBound = ObjectAnimator.ofPropertyValuesHolder(imageViewGameOver, valPosY2);
        // The bounce waits 1200 ms, the length of the drop, so the two translationY animators run
        // back to back instead of overlapping.
        animBound.setStartDelay(1200);
        animBound.setDuration(300);
        animBound.setInterpolator(new DecelerateInterpolator());

        // フェードインさせる
        PropertyValuesHolder valAlpha = PropertyValuesHolder.ofFloat("alpha", 0.0f, 0.7f);
        ObjectAnimator animFadein = ObjectAnimator.ofPropertyValuesHolder(viewCover, valAlpha);
        animFadein.setDuration(1200);
        animFadein.setInterpolator(new AccelerateInterpolator());

        animDown.start();
        animBound.start();
        animFadein.start();
    }

    public void hideAnimationGameOver(ImageView imageViewGameOver, View viewCover) {
        if (imageViewGameOver == null || viewCover == null) {
            return;
        }

        // GAMEOVER画像を中央から飛ばす
        int coverHeight = viewCover.getHeight();
        int imageHeight = imageViewGameOver.getHeight();
        // Starts where the bounce ends, 325 for the sizes above, and rises to -291, just out of
        // view.
        int startPosY = (int) ((coverHeight - imageHeight) / 2.0f) - (int) (imageHeight * 0.1f);
        int endPosY = -imageHeight;
        PropertyValuesHolder valPosY = PropertyValuesHolder.ofFloat("translationY",
                startPosY, endPosY);
        ObjectAnimator animUp = ObjectAnimator.ofPropertyValuesHolder(imageViewGameOver, valPosY);
        // No duration is set, so the animator's default of 300 ms applies after a 600 ms wait that
        // matches the cover fade; the cover stays VISIBLE at alpha 0 afterwards.
        animUp.setStartDelay(600);
        animUp.setInterpolator(new DecelerateInterpolator());

        // フェードアウトさせる
        PropertyValuesHolder valAlpha = PropertyValuesHolder.ofFloat("alpha", 0.7f, 0.0f);
        ObjectAnimator animFadeout = ObjectAnimator.ofPropertyValuesHolder(viewCover, valAlpha);
        animFadeout.setDuration(600);
        animFadeout.setInterpolator(new DecelerateInterpolator());

        animUp.start();
        animFadeout.start();
    }
}
