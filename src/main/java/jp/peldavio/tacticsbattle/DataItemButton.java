/*
 * A layout that pairs an image with a bold, white, shadowed caption placed over it. Changes to the
 * image, text and filter are posted through the activity's handler. setFilterBlack skips repeated
 * identical requests. doRelease clears only the image.
 */
package jp.peldavio.tacticsbattle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class DataItemButton extends RelativeLayout {
	private MainActivity activity;
	private ImageView imgView;
	private TextView txtView;
	boolean isUseNG;

	DataItemButton(Context context) {
		super(context);

		// The context must be a MainActivity.
		activity = (MainActivity)context;
		initLayout(activity);
	}

	void setSize(int width, int height) {
		activity.addViewDesignSize(this, imgView, 0, 0, width, height);
		// The caption covers the lower two thirds. A height of 90 gives a 60-pixel caption at y
		// 30, and a height of 100 gives 66 at y 34.
		int h = (height / 3) * 2;
		activity.addViewDesignSize(this, txtView, 0, height - h, width, h);
	}
	private void initLayout(MainActivity activity) {
		imgView = new ImageView(activity);
		imgView.setScaleType(ImageView.ScaleType.FIT_XY);

		txtView = new TextView(activity);
		txtView.setTypeface(Typeface.DEFAULT_BOLD);
		activity.setFontSize(txtView, 30f);
		txtView.setTextColor(Color.WHITE);
		txtView.setShadowLayer(4, 3, 3, Color.BLACK);
		txtView.setGravity(Gravity.CENTER);
	}

	void setBitmap(final Bitmap bmp) {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				if (imgView != null) imgView.setImageBitmap(bmp);
			}
		});
	}
	void setText(final String text) {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				txtView.setText(text);
			}
		});
	}
	void setFilterBlack(final boolean flag) {
		// Returning early on an unchanged flag avoids posting redundant view updates.
		if (isUseNG == flag) return;
		isUseNG = flag;

		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				if (imgView == null) return;
				if (flag) {
					// Integer.MIN_VALUE is the colour 0x80000000, half-transparent black, which
					// darkens the image.
					imgView.setColorFilter(Integer.MIN_VALUE);
				} else {
					imgView.setColorFilter(null);
				}
			}
		});
	}

	/**
	 * These constructors skip initLayout and leave activity unset. Only the Context constructor
	 * prepares the child views.
	 */
	public DataItemButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DataItemButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	void doRelease() {
		if (imgView != null) {
			imgView.setImageDrawable(null);
			imgView = null;
		}
	}
}
