/*
 * Draws a horizontal gauge made of up to three stacked bitmap bars over a rounded background. Each
 * bar is clipped to a width taken from a rate between 0 and 1. An init method must run first:
 * initGaugeNormal creates only the first clip, which suits the one-rate changeBarSize, and
 * initGaugeStatus creates all three for the three-rate version. drawCanvas paints the background,
 * then bar 3, bar 2 and bar 1 (optionally tinted), then the border and the label.
 */
package jp.peldavio.tet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class TETGauge {


	private Bitmap
	gaugeBmp1, gaugeBmp2, gaugeBmp3;
	/**
	 * The rects are built at the origin, and drawCanvas moves them with offsetTo each frame while
	 * keeping their widths.
	 */
	private RectF gaugeClip1, gaugeClip2, gaugeClip3,
	baseRect;
	private Rect gaugeSrc1, gaugeSrc2, gaugeSrc3;
	private int baseX, baseY;
	public Paint paintBack, paintBorder;


	/**
	 * When gauge1FilterFlag is set, gauge1FilterPaint must be non-null; it is painted over bar 1
	 * inside bar 1's clip.
	 */
	boolean gauge1FilterFlag;
	Paint gauge1FilterPaint;

	private float radius = 8;

	private TETLabel gaugeLabel;

	/**
	 * When set, the whole gauge is skipped while bar 1's clip has zero width.
	 */
	public boolean gaugeRate0HiddenFlag;

	public void initGaugeNormal(int x, int y, int w, int h) {
		baseX = x; baseY = y;

		baseRect = new RectF(0, 0, w, h);
		gaugeClip1 = new RectF(0, 0, 0, h);
	}

	public void initGaugeStatus(int x, int y, int w, int h) {
		baseX = x; baseY = y;

		baseRect = new RectF(0, 0, w, h);
		gaugeClip1 = new RectF(0, 0, 0, h);
		gaugeClip2 = new RectF(0, 0, 0, h);
		gaugeClip3 = new RectF(0, 0, 0, h);
	}


	public void setBmpGauge1(Bitmap bmp) {
		// The source rect spans the full bitmap, which drawCanvas stretches into baseRect.
		gaugeSrc1 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		this.gaugeBmp1 = bmp;
	}
	public void setBmpGauge2(Bitmap bmp) {
		gaugeSrc2 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		this.gaugeBmp2 = bmp;
	}
	public void setBmpGauge3(Bitmap bmp) {
		gaugeSrc3 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		this.gaugeBmp3 = bmp;
	}


	public void setLabel(TETLabel label) {
		this.gaugeLabel = label;
	}
	public void setLabelText(String text) {
		if(gaugeLabel !=null) gaugeLabel.setText(text);
	}

	public void drawCanvas(Canvas canvas) {
		drawCanvas(0, 0, canvas);
	}

	public void drawCanvas(float x, float y, Canvas canvas) {
		if(gaugeRate0HiddenFlag) {
			if(gaugeClip1.width() <= 0) return;
		}
		x += baseX;
		y += baseY;

		baseRect.offsetTo(x, y);
		if(paintBack !=null) {
			canvas.drawRoundRect(baseRect, radius, radius, paintBack);
		}

		// Each bar is drawn at full size and then clipped, so only the filled part shows. save and
		// restore keep each clip from limiting the later draws.
		if(gaugeBmp3 !=null) {
			canvas.save();
			gaugeClip3.offsetTo(x, y);
			canvas.clipRect(gaugeClip3);
			canvas.drawBitmap(gaugeBmp3, gaugeSrc3, baseRect, null);
			canvas.restore();
		}

		if(gaugeBmp2 !=null) {
			canvas.save();
			gaugeClip2.offsetTo(x, y);
			canvas.clipRect(gaugeClip2);
			canvas.drawBitmap(gaugeBmp2, gaugeSrc2, baseRect, null);
			canvas.restore();
		}

		if(gaugeBmp1 !=null) {
			canvas.save();
			gaugeClip1.offsetTo(x, y);
			canvas.clipRect(gaugeClip1);
			canvas.drawBitmap(gaugeBmp1, gaugeSrc1, baseRect, null);

			if(gauge1FilterFlag) canvas.drawRect(baseRect, gauge1FilterPaint);
			canvas.restore();
		}
		if(paintBorder !=null) {
			canvas.drawRoundRect(baseRect, radius, radius, paintBorder);
		}

		if(gaugeLabel !=null) {
			gaugeLabel.drawCanvas(x, y, canvas);
		}
	}

	void changeBarSize(float rate) {
		float valueR = rateCheck(rate);

		// Example: with baseRect width 200 and rate 0.35, the clip's right edge becomes left + 70.
		float wR = valueR * baseRect.width();
		gaugeClip1.right = gaugeClip1.left +  wR;
		
	}

	void changeBarSize(float rate1, float rate2, float rate3) {
		float valueR1 = rateCheck(rate1);
		float valueR2 = rateCheck(rate2);
		float valueR3 = rateCheck(rate3);

		float wW = baseRect.width();
		gaugeClip1.right = gaugeClip1.left +  valueR1 * wW;
		gaugeClip2.right = gaugeClip2.left +  valueR2 * wW;
		gaugeClip3.right = gaugeClip3.left +  valueR3 * wW;
	}

	private float rateCheck(float value) {
		// NaN needs its own check, because every comparison with NaN is false and it would
		// otherwise pass through unchanged.
		if(Float.isNaN(value) || value < 0) return 0;
		if(value > 1) return 1;
		return value;
	}

	/**
	 * Recycling makes these bitmaps unusable for any other holder of the same objects.
	 */
	public void doRelease() {
		if(gaugeBmp1 !=null) {
			gaugeBmp1.recycle();
			gaugeBmp1 = null;
		}
		if(gaugeBmp2 !=null) {
			gaugeBmp2.recycle();
			gaugeBmp2 = null;
		}
		if(gaugeBmp3 !=null) {
			gaugeBmp3.recycle();
			gaugeBmp3 = null;
		}
	}
}
