/*
 * ImageView that holds its position and size in a Frame, loads one or more drawables by resource
 * name and shows them by index, and switches its dim filter and visibility. frame copies the
 * values into margin layout params once the view has a parent, and getFrameRect turns them into a
 * RectF. The filter and visibility methods post their change to the main looper, so any thread may
 * call them; the change happens later, not before they return.
 */
package jp.peldavio.tet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 名前で読み込む画像のView。frameにTETView上の位置と大きさを持つ。
 */
public class TETImgView extends ImageView {

    public Frame frame;

    /**
     * Position and size in the parent's coordinates, kept even before the view is attached.
     */
    public static class Frame {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    private int[] imageIds = new int[0];
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TETImgView(Context context) {
        super(context);
        frame = new Frame();
        setScaleType(ScaleType.FIT_XY);
    }

    //フレームセット
    public void frame(int x, int y, int width, int height) {
        frame.x = x;
        frame.y = y;
        frame.width = width;
        frame.height = height;
        // The layout params are set only after attaching; they must be MarginLayoutParams or the
        // cast throws. Unlike the posted methods below, this runs on the calling thread.
        if (getParent() != null) {
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) getLayoutParams();
            param.leftMargin = x;
            param.topMargin = y;
            param.width = width;
            param.height = height;
            setLayoutParams(param);
        }
    }

    public RectF getFrameRect() {
        // Example: frame(10, 20, 30, 40) gives left 10, top 20, right 40, bottom 60.
        return new RectF(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height);
    }

    //画像をdrawable名で読み込む（最初の画像を表示）
    public void loadImageName(String... names) {
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Android returns 0 for a name with no drawable, so a wrong name leaves a 0 id in the
            // list.
            ids[i] = getResources().getIdentifier(names[i], "drawable", getContext().getPackageName());
        }
        imageIds = ids;
        // An empty call leaves no ids, and setImageIdx(0) then changes nothing.
        setImageIdx(0);
    }

    //読み込んだ画像の切り替え
    public void setImageIdx(int idx) {
        // An out-of-range index is ignored, and the current image stays.
        if (idx < 0 || idx >= imageIds.length) return;
        setImageResource(imageIds[idx]);
    }

    //黒フィルタ
    public void setFilterBlack() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Alpha 150 black drawn over the image's own pixels only (SRC_ATOP), which darkens
                // it without filling transparent areas.
                setColorFilter(Color.argb(150, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
            }
        });
    }

    public void removeFilter() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                clearColorFilter();
            }
        });
    }

    //任意非表示
    public void setHidden(final boolean boo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(boo ? INVISIBLE : VISIBLE);
            }
        });
    }

    //表示反転
    public void setHiddenReverse() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reads visibility when the task runs, so it reflects earlier posted changes; GONE
                // also becomes INVISIBLE.
                setVisibility(getVisibility() == INVISIBLE ? VISIBLE : INVISIBLE);
            }
        });
    }
}
