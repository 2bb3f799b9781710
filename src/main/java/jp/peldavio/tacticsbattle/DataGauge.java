/*
 * Draws a rounded-rect gauge in layers: an optional background, item and support bars, the main
 * bar, and an optional border. Each bar is the full rounded rect clipped to a width set by
 * changeBarSize. The setup methods give the bars vertical gradient paints. Setting the size comes
 * first: setSize collapses the main clip, and the support and item clips are copied from it during
 * setup.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class DataGauge {
	RectF drawRect = new RectF();
	float x;
	float y;
	private RectF clipRect = new RectF();
	private RectF clipRectSupport;
	private RectF clipRectItem;
	float radius = 10f;
	Paint paintGauge;
	Paint paintGaugeSupport;
	Paint paintGaugeItem;
	Paint paintBack;
	Paint paintBorder;

	DataGauge() {}

	void drawCanvas(Canvas canvas) {
		drawCanvas(0f, 0f, canvas);
	}
	void drawCanvas(float px, float py, Canvas canvas) {
		float mx = x + px;
		float my = y + py;
		// The stored rects are moved to the drawing position on every call. Later offsets can then
		// be added without changing x and y.
		drawRect.offsetTo(mx, my);

		// The layers are painted from back to front, so the main bar covers the support bar, and
		// the support bar covers the item bar.
		if (paintBack != null) canvas.drawRoundRect(drawRect, radius, radius, paintBack);
		if (paintGaugeItem != null) {
			canvas.save();
			clipRectItem.offsetTo(mx, my);
			canvas.clipRect(clipRectItem);
			canvas.drawRoundRect(drawRect, radius, radius, paintGaugeItem);
			canvas.restore();
		}
		if (paintGaugeSupport != null) {
			canvas.save();
			clipRectSupport.offsetTo(mx, my);
			canvas.clipRect(clipRectSupport);
			canvas.drawRoundRect(drawRect, radius, radius, paintGaugeSupport);
			canvas.restore();
		}
		// The main bar is not null-checked, unlike the other layers. Its paint comes from
		// setGaugeGradient.
		canvas.save();
		clipRect.offsetTo(mx, my);
		canvas.clipRect(clipRect);
		canvas.drawRoundRect(drawRect, radius, radius, paintGauge);
		canvas.restore();
		if (paintBorder != null) canvas.drawRoundRect(drawRect, radius, radius, paintBorder);
	}

	void setPos(float x, float y) {
		this.x = x;
		this.y = y;

		// Passing the current width and height again rebuilds right and bottom. It also resets the
		// main clip to zero width.
		setSize(drawRect.width(), drawRect.height());
	}
	void setSize(float w, float h) {
		drawRect.right = drawRect.left + w;
		drawRect.bottom = drawRect.top + h;

		// The main clip is left with zero width, so the bar stays hidden until changeBarSize sets
		// a width.
		clipRect.right = clipRect.left;
		clipRect.bottom = clipRect.top + h;
	}
	/**
	 * The ratio is clamped to the range 0 to 1. With a width of 200 and a ratio of 0.35, the main
	 * bar shows 70 pixels.
	 */
	void changeBarSize(float ratio) {
		if (ratio < 0) ratio = 0;
		else if (ratio > 1) ratio = 1;
		float w = drawRect.width() * ratio;
		clipRect.right = clipRect.left + w;
	}
	/**
	 * These ratios are not clamped. This overload needs clipRectSupport and clipRectItem, which
	 * exist only after setupGaugeMy or setupGaugeEnemy.
	 */
	void changeBarSize(float ratioGauge, float ratioSupport, float ratioItem) {
		float w = drawRect.width();
		clipRect.right = clipRect.left + w * ratioGauge;
		clipRectSupport.right = clipRectSupport.left + w * ratioSupport;
		clipRectItem.right = clipRectItem.left + w * ratioItem;
	}

	void setupGaugeHp() {
		int[] colors = new int[] {
				Color.argb(0xff, 50, 220, 50),
				Color.argb(0xff, 170, 250, 170),
				Color.argb(0xff, 150, 230, 150),
				Color.argb(0xff, 50, 200, 50)
		};
		setGaugeGradient(colors);
	}
	void setupGaugeMy() {
		int[] colors = new int[] {
				Color.argb(0xff, 50, 50, 220),
				Color.argb(0xff, 150, 150, 250),
				Color.argb(0xff, 130, 130, 230),
				Color.argb(0xff, 50, 50, 200)
		};
		setGaugeGradient(colors);
		setupGaugeSupport();
		setupGaugeItem();
	}
	void setupGaugeEnemy() {
		int[] colors = new int[] {
				Color.argb(0xff, 220, 50, 50),
				Color.argb(0xff, 250, 150, 150),
				Color.argb(0xff, 230, 130, 130),
				Color.argb(0xff, 200, 50, 50)
		};
		setGaugeGradient(colors);
		setupGaugeSupport();
		setupGaugeItem();
	}


	private void setupGaugeSupport() {
		// This copies the main clip as it stands, so its height must already be set.
		clipRectSupport = new RectF(clipRect);

		Paint paint = new Paint();
		int[] colors = new int[] {
				Color.argb(0xff, 153, 0, 140),
				Color.argb(0xff, 204, 127, 191),
				Color.argb(0xff, 191, 102, 178),
				Color.argb(0xff, 140, 0, 127)
		};
		setGaugeGradient(paint, colors);

		paintGaugeSupport = paint;
	}
	private void setupGaugeItem() {
		clipRectItem = new RectF(clipRect);

		Paint paint = new Paint();
		int[] colors = new int[] {
				Color.argb(0xff, 216, 114, 0),
				Color.argb(0xff, 255, 204, 127),
				Color.argb(0xff, 242, 191, 51),
				Color.argb(0xff, 204, 102, 0)
		};
		setGaugeGradient(paint, colors);

		paintGaugeItem = paint;
	}
	/**
	 * The anti-aliased paint is created once and reused. Later calls only swap its shader.
	 */
	void setGaugeGradient(int[] colors) {
		if (paintGauge == null) {
			paintGauge = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		setGaugeGradient(paintGauge, colors);
	}
	private void setGaugeGradient(Paint paint, int[] colors) {
		float startX = x;
		float startY = y;
		float endX = startX;
		// The gradient's end point adds drawRect.bottom, an absolute coordinate. For y = 20 and
		// bottom = 50, the colours spread from 20 to 70. CLAMP repeats the end colours beyond that
		// range.
		float endY = startY + drawRect.bottom;
		Shader shader = new LinearGradient(
				startX, startY,
				endX, endY,
				colors, null,
				Shader.TileMode.CLAMP);
		paint.setShader(shader);
	}
}
