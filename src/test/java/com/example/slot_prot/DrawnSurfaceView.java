package com.example.slot_prot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for the mini-games' SurfaceViews: a surface that can be drawn on, as a device's is
 * once created (Robolectric's own holder gives no canvas), handing out frames at the display's pace. Used by the slot, poker, blackjack, item
 * deck and enemy book tests.
 */
@Implements(SurfaceView.class)
public class DrawnSurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            // a frame waits for the display as on a device (a fast one: 8 ms); each frame a new
            // buffer, so nothing piles up from frame to frame
            try {
                Thread.sleep(8);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
