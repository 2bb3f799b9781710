/*
 * A touchable image with an optional text label centred on it. Drawing uses paintDark when isDark
 * is set, and the label is skipped when the button is hidden. Any change of position, size, text
 * or label offset re-centres the label on the button. Touch tests reject hidden or dark buttons
 * first, then check both points against the drawn rect, widened by the optional extend range.
 */
package jp.peldavio.realtimemulti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

class DataBtn extends DataImg {
    private DataLabel mLabel;
    /**
     * Margins pushed outward on each side of the hit rect; null means the hit rect is the drawn
     * rect.
     */
    private RectF mExtendRangeRect;
    private float mLabelAdjustY;
    boolean isDark;
    Paint paintDark;

    int     itemNum;
    String  itemEncryptionText;

    DataBtn(Bitmap bmp) {
        super(bmp);
    }
    DataBtn(Bitmap[] arrBmp) {
        super(arrBmp);
    }
    DataBtn(Bitmap bmp, DataLabel label) {
        this(bmp);

        mLabel = label;

        // The size is still 0 here, so the label sits at the origin until a later setPos or
        // setSize re-centres it.
        upDateLabel();
    }

    @Override
    void draw(Canvas canvas) {
        // 描画
        if(isDark) {
            super.draw(canvas, paintDark);
        } else {
            super.draw(canvas);
        }
        // 非表示の場合はここで終了
        if(isHidden) {
            // The image draw already returns early when hidden, so a hidden button draws nothing
            // at all.
            return;
        }
        // ラベル描画
        if(mLabel != null && mLabel.text != null) {
            mLabel.draw(canvas);
        }
    }

    @Override
    void draw(float offsetX, float offsetY, Canvas canvas) {
        // 描画
        if(isDark) {
            super.draw(offsetX, offsetY, canvas, paintDark);
        } else {
            super.draw(offsetX, offsetY, canvas);
        }
        // 非表示の場合はここで終了
        if(isHidden) {
            return;
        }
        // ラベル描画
        if(mLabel != null && mLabel.text != null) {
            mLabel.draw(offsetX, offsetY, canvas);
        }
    }

    boolean isTouch(PointF pos0, PointF pos1) {
        return isTouchScroll(0, 0, pos0, pos1);
    }

    boolean isTouchScroll(float scrollX, float scrollY, PointF pos0, PointF pos1) {
        boolean ret;
        if (isHidden || isDark) {
            ret = false;
        } else {
            // getDrawRect hands back the image's shared rect, so the widening below edits that
            // object in place; it is refilled on the next call.
            RectF rect = getDrawRect(scrollX, scrollY);
            // 判定を拡張する場合は範囲を追加
            if(mExtendRangeRect != null) {
                rect.left       -= mExtendRangeRect.left;
                rect.top        -= mExtendRangeRect.top;
                rect.right      += mExtendRangeRect.right;
                rect.bottom     += mExtendRangeRect.bottom;
            }
            // Both points must fall inside the rect; if either lies outside, the touch fails.
            ret = rect.contains(pos0.x, pos0.y) && rect.contains(pos1.x, pos1.y);
        }
        return ret;
    }

    @Override
    void setPos(float x, float y) {
        super.setPos(x, y);
        // ラベルの位置を更新
        upDateLabel();
    }

    @Override
    void setSize(float w, float h) {
        super.setSize(w, h);
        // ラベルの位置を更新
        upDateLabel();
    }

    void setLabelText(String text) {
        if(mLabel != null) {
            mLabel.text = text;
            // The text width changed, so the centred position is recomputed.
            upDateLabel();
        }
    }

    void changeImg(int idx) {
        super.changeBmpIdx(idx);
    }
    void setLabelAdjustY(float y) {
        mLabelAdjustY = y;
        upDateLabel();
    }

    void setExtendRange(float left, float top, float right, float bottom) {
        if(mExtendRangeRect == null) {
            mExtendRangeRect = new RectF();
        }
        mExtendRangeRect.left   = left;
        mExtendRangeRect.top    = top;
        mExtendRangeRect.right  = right;
        mExtendRangeRect.bottom = bottom;
    }

    private void upDateLabel() {
        if(mLabel != null && mLabel.text != null) {
            // Centre of the drawn area, so x=10 and width 100 give a label centre of 60;
            // mLabelAdjustY then shifts it vertically.
            float x = this.x + getDrawWidth() / 2;
            float y = this.y + getDrawHeight() / 2 + mLabelAdjustY;
            mLabel.setTextCenter(mLabel.text, x, y);
        }
    }

    @Override
    void release() throws Exception {
        super.release();
    }
}
