/*
 * Draws a tutorial overlay on a transparent surface: a translucent dark layer covers the screen,
 * holes leave the message box and one target visible, and an arrow bitmap points at that target.
 * loadBitmap reads displayWidth, displayHeight, footerHeight and buttonHeight, so those must be
 * set before it runs. It then builds the sizes and rectangles that draw uses. onDraw locks the
 * holder's canvas and passes it to draw, which picks what to show from state. The holes work
 * because each inner shape is added counterclockwise against a clockwise outer rectangle, so the
 * default non-zero fill rule leaves them unpainted.
 */
package jp.peldavio.nora;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.peldavio.common.Util;

class SurfaceViewTuto1 extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mSurfaceHolder;

	/**
	 * Taken once when the field is initialised, from the view's own context, and used only to
	 * decode the arrow drawables.
	 */
	private Resources resources = getResources();

	private Bitmap bitmapDown;
	private Bitmap bitmapLeft;

	Context context;
	
	Rect srcDown;
	Rect srcLeft;
	Rect dstDown;
	Rect dstLeft;
	Rect dstLeftSmall;

	/**
	 * Tutorial step read by draw's switch; steps with no branch there only clear the surface,
	 * leaving it fully transparent.
	 */
	int state = 1;
	
	int displayWidth = 0;
	int displayHeight = 0;
	
	int messageWidth = 0;
	int messageHeight = 0;
	int messageLeft = 0;
	int messageRight = 0;
	int messageTop = 0;
	int messageBottom = 0;
	
	int arrowSize = 0;
	int arrowTop = 0;
	int arrowLeft = 0;

	int circleTop = 0;
	int circleLeft = 0;
	int circleRadius = 0;

	// ボタンのサイズ
	int buttonWidth = 0;
	int buttonHeight = 0;

	// フッター部分のサイズ
	int footerWidth = 0;
	int footerHeight = 0;

	// プレビュー部分の高さ
	int imageViewHeight = 0;
	
    public SurfaceViewTuto1(Context con) { 
        super(con); 
        initSurfaceView();
    }
	public SurfaceViewTuto1(Context context, AttributeSet attrs) {
		super(context, attrs);
        initSurfaceView();
	}

	public SurfaceViewTuto1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initSurfaceView();
	}
	

	/**
	 * Must run before any draw that shows an arrow, since the bitmaps and rectangles stay null
	 * until then. Example with displayWidth 1080: arrowSize 154, footerWidth 216, buttonWidth 180,
	 * circleRadius 144.
	 */
	public void loadBitmap() {
        bitmapDown = BitmapFactory.decodeResource(resources, R.drawable.tuto_arrow_down);
        bitmapLeft = BitmapFactory.decodeResource(resources, R.drawable.tuto_arrow_left);

		int bitmapWidth = bitmapDown.getWidth();
		int bitmapHeight = bitmapDown.getHeight();

		/** サイズ変更 **/	
		// ビューごとのサイズ変更
		arrowSize = (int)(displayWidth / 7.0F);
		footerWidth = (int)(displayWidth / 5.0F);
		buttonWidth = (int)(displayWidth / 6.0F);
		
		circleRadius = (int)(displayWidth / 7.5F);

        // Puts the arrow's bottom edge on the top of the button row, which sits directly above the
        // footer.
        arrowTop = displayHeight - footerHeight - buttonHeight - arrowSize;
        
        // Vertical centre of the button row, where the highlight circle is drawn for the
        // isShowArrowDown steps.
        circleTop = displayHeight - footerHeight - (buttonHeight/2);
		
		srcDown = new Rect(0, 0, bitmapWidth, bitmapHeight);
		// 左向き矢印は下向き矢印の縦横を入れ替えたサイズ
		srcLeft = new Rect(0, 0, bitmapHeight, bitmapWidth);
        dstDown = new Rect(0, 0, arrowSize, arrowSize);
        dstLeft = new Rect(0, 0, arrowSize, arrowSize);
        dstLeftSmall = new Rect(0, 0, (int)(arrowSize * 1.0), (int)(arrowSize * 1.0));
	}

	public void initSurfaceView(){
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	public void surfaceCreated(SurfaceHolder holder) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}
	
	/**
	 * If lockCanvas returns null, draw returns early and unlockCanvasAndPost is skipped, because
	 * there is nothing to post.
	 */
	public void onDraw(){
		try {
			Canvas canvas = mSurfaceHolder.lockCanvas();
			try {
				draw(canvas);
			} finally {
				if (canvas != null) {
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		} catch (RuntimeException e) {
			/** surfaceHolderが壊れている場合に例外発生 */
			e.printStackTrace();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if (canvas == null) {
			return;
		}
		// The surface keeps its last frame, so it is cleared first; otherwise the semi-transparent
		// layers would stack up and darken with each call.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Paint paint = new Paint();
		Path path = new Path(); 
		
		boolean isShowArrowDown = false;
		boolean isShowArrowFooterDown = false;
		boolean isShowArrowLeft = false;
		boolean isShowButtonArrowLeft = false;
		
		int leftArrowX = 0;
		int arrowLeftTop = 0;
		int arrowLeftBottom = 0;
		
		// Most steps only set a flag, a target x or a band here, and the shared branches below do
		// the drawing. Steps 6 and 16 draw directly inside the switch. The flags are tested in a
		// fixed else-if order, so at most one of those branches runs.
		switch (state) {
		case 1: // 広角カメラへの文言
			break;
		case 2:
			break;
		case 3: // micro
			isShowArrowDown = true;
			circleLeft = (int)(buttonWidth * 0.5); // ボタンの幅から半分
			break;
		case 4:
			break;
		case 5:
			break;
		case 6: // counter
			// 枠線のみを描画
			arrowLeftTop = messageBottom + 5;
			// The outer and inner rectangles wind in opposite directions, so only a 15 px ring
			// between them is painted in FRAME_COLOR. The vertical band itself comes from the
			// fraction of imageViewHeight.
			arrowLeftBottom = messageBottom + (int)(imageViewHeight / 7.7) + 10;
			int frameRight = (int) (displayWidth / 1.2);
			paint.setColor(FRAME_COLOR);
			path.addRect(10, arrowLeftTop, frameRight, arrowLeftBottom, Path.Direction.CW);
			path.addRect(25, arrowLeftTop + 15, frameRight - 15, arrowLeftBottom - 15, Path.Direction.CCW);
			canvas.drawPath(path, paint);
			break;
		case 7: // result image
			isShowArrowLeft = true;
			arrowLeftTop = messageBottom + (int)(imageViewHeight / 4.8);
			arrowLeftBottom = messageBottom + (int)(imageViewHeight / 2.7);
			leftArrowX = (int) (displayWidth / 2.4);
			break;
		case 8:
			break;
		case 9:
			break;
		case 10: // enlarge
			isShowArrowLeft = true;
			arrowLeftTop = messageBottom + (int)(imageViewHeight / 2.8);
			arrowLeftBottom = messageBottom + (int)(imageViewHeight / 1.92);
			leftArrowX = (int) (displayWidth / 1.9);
			break;
		case 11:
			break;
		case 12:
			break;
		case 13:
			break;
		case 14: // swipe
			isShowArrowLeft = true;
			arrowLeftTop = messageBottom + (int)(imageViewHeight / 1.97);
			arrowLeftBottom = messageBottom + (int)(imageViewHeight / 1.5);
			leftArrowX = (int) (displayWidth / 1.5);
			break;
		case 15:
			break;
		case 16: // sum
			paint.setColor(LINE_COLOR);
			path.addRect(0, 0, displayWidth, messageBottom, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom, Path.Direction.CCW);
			
			// 合計値の4行それぞれに矢印を表示
            int bold = Util.dipToPx(getContext(), 60);
			int arrowLeftTop2 = (int)(displayWidth / 1.27);
			// Centres four rows of height bold in the space below the message, then centres the
			// arrow in the first row. Example: displayHeight 1920, messageBottom 400, bold 180,
			// arrowSize 154 gives 400 + 400 + 90 − 77 = 813.
			int arrowLeftTop3 = messageBottom + (displayHeight - messageBottom - bold * 4) / 2 + (int)(bold / 2.0) - (int)(arrowSize * 1.0 / 2.0);
			
			canvas.drawPath(path, paint);
			// Translations add up, so each later translate(0, bold) moves the next arrow down
			// exactly one row from the one before.
			canvas.translate(arrowLeftTop2, arrowLeftTop3);
			canvas.drawBitmap(bitmapLeft, srcLeft, dstLeftSmall, null);
            canvas.translate(0, bold);
            canvas.drawBitmap(bitmapLeft, srcLeft, dstLeftSmall, null);
            canvas.translate(0, bold);
            canvas.drawBitmap(bitmapLeft, srcLeft, dstLeftSmall, null);
            canvas.translate(0, bold);
            canvas.drawBitmap(bitmapLeft, srcLeft, dstLeftSmall, null);
			break;
		case 17:
			break;
		case 18: // count list button
			isShowArrowFooterDown = true;
			circleLeft = (int)(footerWidth * 0.5);
			break;
		case 19:
			break;
		case 20: // manual button
			isShowArrowDown = true;
			circleLeft = (int)(buttonWidth * 5.5);
			break;
		case 21:
			break;
		case 22:
			break;
		case 23:
			break;
		case 24: // check manual list
			isShowButtonArrowLeft = true;
			break;
		case 25:
			break;
		case 26: // camera button
			isShowArrowFooterDown = true;
			circleLeft = (int)(footerWidth * 0.5);
			break;
		case 27:
			break;
		case 28: // gallery button
			isShowArrowDown = true;
			circleLeft = (int)(buttonWidth * 4.5);
			break;
		case 29:
			break;
		case 30:
			break;
		case 31:
			break;
		case 32: // subtitle view
			isShowButtonArrowLeft = true;
			break;
		case 33:
			break;
		case 34: // hidden flash
			isShowArrowFooterDown = true;
			circleLeft = (int)(footerWidth * 0.5);
			break;
		case 35:
			break;
		case 36: // hidden cameraButton
			isShowArrowFooterDown = true;
			circleLeft = (int)(footerWidth * 3.5);
			break;
		case 37:
			break;
		case 38:
			break;
		case 39: // end
			break;
		case 40:
			break;
		default:
			break;
		}
		
		if(isShowArrowFooterDown) {
			// Centres the arrow horizontally over the circle that circleLeft chose in the switch.
			arrowLeft = circleLeft - (arrowSize / 2);
			paint.setColor(LINE_COLOR);
			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom, Path.Direction.CCW);
			// This circle sits at the vertical middle of the footer, not at circleTop, so footer
			// buttons are highlighted instead of the button row.
			path.addCircle(circleLeft, displayHeight - footerHeight / 2, circleRadius, Path.Direction.CCW);
			
			canvas.drawPath(path, paint);
			// Places the arrow's bottom a tenth of arrowSize above the footer's top edge, keeping
			// it clear of the circle's area.
			canvas.translate(arrowLeft, displayHeight - footerHeight - (int)(arrowSize * 1.1));
			canvas.drawBitmap(bitmapDown, srcDown, dstDown, null);
		} else if(isShowArrowDown){
			arrowLeft = circleLeft - (arrowSize / 2);
			paint.setColor(LINE_COLOR);
			
			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom, Path.Direction.CCW);
			path.addCircle(circleLeft, circleTop, circleRadius, Path.Direction.CCW);
			
			canvas.drawPath(path, paint);
			canvas.translate(arrowLeft, arrowTop);
			canvas.drawBitmap(bitmapDown, srcDown, dstDown, null);
		} else if(isShowArrowLeft){
			// This local shadows the arrowTop field and centres the arrow in the band. Example:
			// band 500 to 800 with arrowSize 154 gives 150 − 77 + 500 = 573.
			int arrowTop = ((arrowLeftBottom - arrowLeftTop) / 2 ) - (arrowSize / 2) + arrowLeftTop;
			paint.setColor(LINE_COLOR);
			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom, Path.Direction.CCW);
			// Cuts a full-width horizontal band out of the dark layer, exposing that slice of the
			// preview area.
			path.addRect(0, arrowLeftTop, displayWidth, arrowLeftBottom, Path.Direction.CCW);
			canvas.drawPath(path, paint);

			canvas.translate(leftArrowX, arrowTop);
			canvas.drawBitmap(bitmapLeft, srcLeft, dstLeft, null);
		} else if(isShowButtonArrowLeft) {
			// Here the exposed band is the button row between the footer and the area above it,
			// rather than a slice of the preview.
			int arrowLeftTopBase  = displayHeight - footerHeight - buttonHeight;
			int arrowLeftBottomBase = displayHeight - footerHeight;
			arrowLeftTop = arrowLeftTopBase + ((arrowLeftBottomBase - arrowLeftTopBase) / 2 ) - (arrowSize / 2);
			leftArrowX = (int) (displayWidth / 1.5);
			paint.setColor(LINE_COLOR);
			path.addRect(0, 0, displayWidth, displayHeight, Path.Direction.CW);
			path.addRect(messageLeft, messageTop, messageRight, messageBottom, Path.Direction.CCW);
			path.addRect(0, arrowLeftTopBase, displayWidth, arrowLeftBottomBase, Path.Direction.CCW);
			canvas.drawPath(path, paint);

			canvas.translate(leftArrowX, arrowLeftTop);
			canvas.drawBitmap(bitmapLeft, srcLeft, dstLeft, null);
		}
	}

    // 背景を暗くする半透明の色
    private static final int LINE_COLOR = 0x88000000;

    // 枠線の色
    private static final int FRAME_COLOR = 0xFFEC008C;
}
