/*
 * Shows one grid-cell gimmick, either drawn on a Canvas from cell-based coordinates or as an
 * ImageView placed in the activity. ImageView updates are posted through the activity's handler.
 * doRelease recycles the frames and clears the view.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

//ギミック表示
class DataGimmick extends DataBitmap {

	int type;
	int cellX;
	int cellY;
	int idx;
	int animationCount;
	boolean isEnd;

	private Handler handler;
	private ImageView imgView;

	void initDrawCanvas(Bitmap[] arr, int cellSize) {
		// Cell (3,2) at cellSize 40 maps to pixel (120, 80).
		int x = cellX * cellSize;
		int y = cellY * cellSize;

		super.setBitmap(arr);
		super.setPos(x, y);
		super.setSize(cellSize, cellSize);
	}
	void initImageView(final int cellSize, final MainActivity activity) {
		handler = activity.handler;

		float x = cellX * cellSize;
		float y = cellY * cellSize;

		imgView = new ImageView(activity);
		imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		activity.addViewDesignSize(imgView, x, y, cellSize, cellSize, true);
	}
	void setImageViewBitmap(final Bitmap bmp) {
		// initImageView must run first, because it sets handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The check covers a release that happens between posting and running.
				if (imgView == null) return;
				imgView.setImageBitmap(bmp);
			}
		});
	}

	@Override
	void doRelease() {
		super.doRelease();

		if (imgView != null) {
			imgView.setImageDrawable(null);
			imgView = null;
		}
	}
}
