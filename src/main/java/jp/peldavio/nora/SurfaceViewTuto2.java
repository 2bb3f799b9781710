/*
 * Draws a tutorial overlay on a SurfaceView. For the current state it dims the screen with a
 * translucent black mask, leaves see-through holes over the message box and over a target (a
 * circle, an oval or a horizontal band), and places a down or left arrow bitmap that points at the
 * target. Callers fill in the layout fields, call loadBitmap once displayWidth is known, set state
 * and then call onDraw, which locks the holder's canvas, runs draw and posts the frame. The holes
 * work because Path's default winding fill leaves counter-clockwise shapes inside a clockwise
 * rectangle unfilled.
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
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.peldavio.common.Util;

class SurfaceViewTuto2 extends SurfaceView implements SurfaceHolder.Callback{

	private SurfaceHolder mSurfaceHolder;
	private Resources r;
	private Bitmap bitmap /* for arrow */;
	private Bitmap bitmapLeft /* for arrow */;
	/**
	 * Source and destination rectangles for the arrow bitmaps. loadBitmap creates them, so they
	 * are null until it runs.
	 */
	Rect srcDown;
	Rect srcLeft;
	Rect dstDown;
	Rect dstLeft;
	Rect dstLeftSmall;
	Context context;

	/**
	 * Tutorial step chosen by draw's switch. State 1 and any value not listed there draw only the
	 * cleared, empty frame.
	 */
	int state;
	int displayWidth;
	int displayHeight;
	int messageWidth;
	int messageHeight;
	int messageLeft;
	int messageRight;
	int messageTop;
	int messageBottom;
	int arrowSize;
	/**
	 * Radius of the circular hole in pointDownMode. State 36 overwrites it with 0.6 of
	 * circleRadius2, and it keeps that value until loadBitmap runs again.
	 */
	int circleRadius1;
	int circleRadius2;
	int buttonWidth;
	int buttonHeight;
	int footerWidth;
	int footerHeight;
	int headerHeight;
	int imageViewHeight;

	//contructor
	public SurfaceViewTuto2(Context context){
		// All three constructors zero every layout field and start at state 1, so nothing visible
		// is drawn until the sizes and a state are set.
		super(context);
		this.r = getResources();
		this.state= 1;
		this.displayWidth=0;
		this.displayHeight=0;

		this.messageWidth=0;
		this.messageHeight=0;
		this.messageLeft=0;
		this.messageRight=0;
		this.messageTop=0;
		this.messageBottom=0;

		this.arrowSize=0;
		this.circleRadius1=0;
		this.circleRadius2=0;
		this.buttonWidth=0;
		this.buttonHeight=0;
		this.footerWidth=0;
		this.footerHeight=0;
		this.headerHeight=0;
		this.imageViewHeight=0;
		initSurfaceView(context);
	}

	public SurfaceViewTuto2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.r = getResources();
		this.state= 1;
		this.displayWidth=0;
		this.displayHeight=0;

		this.messageWidth=0;
		this.messageHeight=0;
		this.messageLeft=0;
		this.messageRight=0;
		this.messageTop=0;
		this.messageBottom=0;

		this.arrowSize=0;
		this.circleRadius1=0;
		this.circleRadius2=0;
		this.buttonWidth=0;
		this.buttonHeight=0;
		this.footerWidth=0;
		this.footerHeight=0;
		this.headerHeight=0;
		this.imageViewHeight=0;
		initSurfaceView(context);
	}

	public SurfaceViewTuto2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.r = getResources();
		this.state= 1;
		this.displayWidth=0;
		this.displayHeight=0;

		this.messageWidth=0;
		this.messageHeight=0;
		this.messageLeft=0;
		this.messageRight=0;
		this.messageTop=0;
		this.messageBottom=0;

		this.arrowSize=0;
		this.circleRadius1=0;
		this.circleRadius2=0;
		this.buttonWidth=0;
		this.buttonHeight=0;
		this.footerWidth=0;
		this.footerHeight=0;
		this.headerHeight=0;
		this.imageViewHeight=0;
		initSurfaceView(context);
	}

	/**
	 * Decodes both arrow images and derives the sizes from displayWidth, which must already be set
	 * or every size comes out 0. For displayWidth 1080 this gives arrowSize 154, footerWidth and
	 * buttonWidth 180, circleRadius1 166 and circleRadius2 144.
	 */
	public void loadBitmap(){
		this.bitmap = BitmapFactory.decodeResource(this.r, R.drawable.tuto_arrow_down);
		this.bitmapLeft = BitmapFactory.decodeResource(this.r, R.drawable.tuto_arrow_left);
		int w = this.bitmap.getWidth();
		int h = this.bitmap.getHeight();
		int DisplayWidth = this.displayWidth;
		this.arrowSize = (int)((float)DisplayWidth/7);
		this.footerWidth = (int)((float)DisplayWidth/6);
		this.buttonWidth = (int)((float)DisplayWidth/6);
		this.circleRadius1 = (int)((float)DisplayWidth/6.5f);
		this.circleRadius2 = (int)((float)DisplayWidth/7.5f);

		this.srcDown = new Rect(0, 0, w, h);
		// The left arrow's source rectangle takes the down bitmap's height as its width and the
		// down bitmap's width as its height.
		this.srcLeft = new Rect(0, 0, h, w);
		// Destination rects sit at the origin; draw moves them into place with canvas.translate
		// before each drawBitmap.
		this.dstDown = new Rect(0, 0, this.arrowSize, this.arrowSize);
		this.dstLeft = new Rect(0, 0, this.arrowSize, this.arrowSize);
		this.dstLeftSmall = new Rect(0, 0, (int)(this.arrowSize*1.0), (int)(this.arrowSize*1.0));
	}

	//サーフェイス生成処理
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	//サーフェイス変更処理
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}
	//サーフェイス破棄処理
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	//init処理
	public void initSurfaceView(Context context)
	{
		// Kept for the Util.dipToPx calls in draw.
		this.context = context;
		// バッファ
		mSurfaceHolder = getHolder();
		//コールバック設定
		mSurfaceHolder.addCallback(this);
	}

	//サーフェイスへの描画処理
	//・既存の描画内容の削除
	//・描画処理
	//を行っている
	public void onDraw()
	{
		// サーフェイスキャンバス
		Canvas    canvas;
		// lockCanvas can return null when the surface is not ready. In that case draw returns at
		// once and nothing is posted.
		canvas = mSurfaceHolder.lockCanvas();
		draw(canvas);
		if( canvas!=null )mSurfaceHolder.unlockCanvasAndPost(canvas);
	}

	//描画処理
	@Override
	public void draw(Canvas canvas){
		if( canvas==null )return;
		super.draw(canvas);
		Paint paint = new Paint();
		Path path = new Path();

		boolean rectMode=false;
		boolean pointDownMode=false;
		boolean pointLeftMode=false;
		boolean pointDownSmallMode=false;
		boolean pointDownFooterMode=false;
		boolean pointLeftButtonMode=false;

		int xCenter=0;
		int yCenter=0;
		int rectTop=0;
		int rectBottom=0;
		int rectLeft=0;
		int rectRight=0;
		int xLeft=0;
		int leftArrowSize=(int)(arrowSize*1.0);

		// 画面消去
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// The canvas was cleared to transparent just above, so each frame starts empty. The switch
		// only sets flags and positions, except for states 6 and 16, which draw directly; the
		// rectMode block below does the masking.
		switch( this.state )
		{
			case 1:
				break;
			case 3:
			case 20:
				rectMode=true;
				pointDownMode=true;
				xCenter = (int)((float)displayWidth*0.5);
				// The circle centre sits above the message top by 0.6 of the message height. With
				// messageTop 800 and messageHeight 300 it is 620.
				yCenter = (int) (messageTop-(float)messageHeight*0.6f);
				break;
			case 28:
				rectMode=true;
				pointDownMode=true;
				xCenter = (int)((float)displayWidth*0.5);
				yCenter = (int) (messageTop-(float)messageHeight*0.6f);
				break;
			case 5:
				rectMode=true;
				pointDownSmallMode=true;
				yCenter = this.headerHeight+Util.dipToPx(context, 70);
				break;
			case 6:
				rectTop=messageBottom+5;
				rectBottom=messageBottom+(int)(this.imageViewHeight/7.7)+10;
				rectLeft=10;
				rectRight=this.displayWidth-10;
				// An outer clockwise rect and a counter-clockwise rect inset by 15 leave a
				// 15-pixel magenta frame. There is no dimming mask, since rectMode stays false.
				path.addRect(rectLeft, rectTop, rectRight, rectBottom, Path.Direction.CW);
				path.addRect(rectLeft+15, rectTop+15, rectRight-15, rectBottom-15, Path.Direction.CCW);
				paint.setColor(0xFFEC008C);
				canvas.drawPath(path, paint);
				break;
			case 7:
				// With messageBottom 600 and imageViewHeight 1000, rectTop is 808 and rectBottom
				// is 970. On a 1080-wide display xLeft is 450.
				rectTop = this.messageBottom + (int)(this.imageViewHeight/4.8);
				rectBottom = this.messageBottom + (int)(this.imageViewHeight/2.7);
				xLeft = (int)((float)displayWidth/2.4);
				rectMode=true;
				pointLeftMode=true;
				break;
			case 10:
				rectTop = this.messageBottom + (int)(this.imageViewHeight/2.8);
				rectBottom = this.messageBottom + (int)(this.imageViewHeight/1.92);
				xLeft = (int)((float)displayWidth/1.9);
				rectMode=true;
				pointLeftMode=true;
				break;
			case 14:
				rectBottom= this.messageBottom + (int)(this.imageViewHeight/1.5);
				rectTop = this.messageBottom + (int)(this.imageViewHeight/1.97);
				xLeft = (int)((float)displayWidth/1.3);
				rectMode=true;
				pointLeftMode=true;
				break;
			case 16:
				int ls = (int)((float)displayWidth/1.27);
				int yOffset=Util.dipToPx(context, 60);
				// Centres a column of four yOffset-high slots in the space below the message, then
				// centres the arrow in the first slot. With displayHeight 1920, messageBottom 600,
				// yOffset 180 and leftArrowSize 154: 600 + 300 + 90 - 77 = 913.
				int offsetY = (int)(this.messageBottom+(this.displayHeight-this.messageBottom-yOffset*4)/2)+(int)((float)yOffset/2)-(int)((float)leftArrowSize*1.0/2);
				paint.setColor(0x88000000);
				// The mask here covers only the screen above messageBottom, with the message box
				// cut out.
				path.addRect(0, 0, this.displayWidth, this.messageBottom, Path.Direction.CW);  //top
				path.addRect(this.messageLeft, this.messageTop, this.messageRight, this.messageBottom, Path.Direction.CCW);  //message
				canvas.drawPath(path, paint);
				// translate is cumulative, so each later translate(0, yOffset) places the next of
				// the four arrows one slot lower.
				canvas.translate(ls, offsetY);
				canvas.drawBitmap(bitmapLeft, srcLeft, dstLeftSmall, null);
				canvas.translate(0, yOffset);
				canvas.drawBitmap(bitmapLeft, srcLeft, dstLeftSmall, null);
				canvas.translate(0, yOffset);
				canvas.drawBitmap(bitmapLeft, srcLeft, dstLeftSmall, null);
				canvas.translate(0, yOffset);
				canvas.drawBitmap(bitmapLeft, srcLeft, dstLeftSmall, null);
				break;
			case 18:
			case 26:
			case 34:
				rectMode=true;
				pointDownFooterMode=true;
				// This is the centre of the first footerWidth-wide slot, which is 90 for a
				// footerWidth of 180.
				xCenter = (int)((float)footerWidth*0.5);
				break;
			case 22:
				rectMode=true;
				pointDownSmallMode=true;
				yCenter = this.headerHeight+Util.dipToPx(context, 188);
				break;
			case 24:
			case 32:
				rectMode=true;
				pointLeftButtonMode=true;
				break;
			case 30:
				rectMode=true;
				pointDownSmallMode=true;
				yCenter = this.headerHeight+Util.dipToPx(context, 306);
				break;
			case 36:
				rectMode=true;
				pointDownMode=true;
				xCenter = (int)((float)footerWidth*5.72);
				yCenter = (int)((float)this.displayHeight-(float)this.footerHeight*1.3);
				// Writes the field, not a local, so the smaller radius carries over into later
				// states.
				circleRadius1= (int)((float)circleRadius2*0.6);
				break;
			default:
				break;
		}

		if( rectMode )
		{
			if( pointDownMode )
			{
				int arrowH=0;
				int arrowV=0;
				{
					arrowH = xCenter - arrowSize/2;
					// The arrow's bottom ends half an arrowSize above the circle centre. With
					// yCenter 620 and arrowSize 154, its top is at 389.
					arrowV = (int)((double)yCenter - (double)arrowSize*1.5);
				}

				paint.setColor(0x88000000);  //black with alpha

				path.addRect(0, 0, this.displayWidth, this.displayHeight, Path.Direction.CW);  //whole screen
				path.addRect(this.messageLeft, this.messageTop, this.messageRight, this.messageBottom+1, Path.Direction.CCW);  //message
				path.addCircle(xCenter, yCenter, circleRadius1, Path.Direction.CCW);

				canvas.drawPath(path, paint);
				canvas.translate(arrowH, arrowV);
				canvas.drawBitmap(bitmap, srcDown, dstDown, null);
			}
			else if( pointDownSmallMode )
			{
				// Always centred horizontally, which overrides any xCenter set in the switch.
				xCenter = (int)((float)displayWidth*0.5);
				int arrowH=0;
				int arrowV=0;
				{
					arrowH = xCenter - arrowSize/2;
					// The arrow is vertically centred on yCenter, which is also the oval's top, so
					// its lower half overlaps the oval.
					arrowV = (int)((double)yCenter - (double)arrowSize*0.5);
				}

				paint.setColor(0x88000000);  //black with alpha

				// Unlike the other modes, this one cuts no hole for the message box.
				path.addRect(0, 0, this.displayWidth, this.displayHeight, Path.Direction.CW);  //whole screen

				// 280dp x 98dp oval centered horizontally, top at yCenter
				{
					int ovalWidth = Util.dipToPx(context, 280);
					int x1= (int)((this.displayWidth-ovalWidth)/2);
					int x2=x1+ovalWidth;
					int y1=yCenter;
					int y2=yCenter+Util.dipToPx(context, 98);
					RectF oval = new RectF(x1,y1, x2,y2);
					path.addOval(oval, Path.Direction.CCW);
				}
				canvas.drawPath(path, paint);
				canvas.translate(arrowH, arrowV);
				canvas.drawBitmap(bitmap, srcDown, dstDown, null);
			}
			else if( pointLeftMode )
			{
				int offsetA=(int)((float)arrowSize/2);
				// The half-height is divided as ints before the cast. The arrow is then shifted up
				// by half its size so it is centred on the band; in the state 7 example above,
				// (970-808)/2 + 808 - 77 = 812.
				int y=(int)((float)((rectBottom-rectTop)/2)+rectTop);
				y=y-offsetA;
				paint.setColor(0x88000000);  //black with alpha
				path.addRect(0, 0, this.displayWidth, this.displayHeight, Path.Direction.CW);  //whole screen
				path.addRect(this.messageLeft, this.messageTop, this.messageRight, this.messageBottom+1, Path.Direction.CCW);

				// The band hole spans the full width between rectTop and rectBottom.
				path.addRect(0, rectTop, displayWidth, rectBottom, Path.Direction.CCW);
				canvas.drawPath(path, paint);
				canvas.translate(xLeft, y);
				canvas.drawBitmap(bitmapLeft, srcLeft, dstLeft, null);
			}
			else if( pointLeftButtonMode )
			{
				// button row just above the footer
				int buttonTop=this.displayHeight-this.footerHeight-this.buttonHeight;
				int buttonBottom=this.displayHeight-this.footerHeight;
				// With buttonHeight still 0, the band has no height, and only the arrow shows over
				// the mask.
				int y=(buttonBottom-buttonTop)/2+buttonTop-arrowSize/2;
				paint.setColor(0x88000000);  //black with alpha
				path.addRect(0, 0, this.displayWidth, this.displayHeight, Path.Direction.CW);  //whole screen
				path.addRect(this.messageLeft, this.messageTop, this.messageRight, this.messageBottom+1, Path.Direction.CCW);

				path.addRect(0, buttonTop, displayWidth, buttonBottom, Path.Direction.CCW);
				canvas.drawPath(path, paint);
				canvas.translate((int)((float)displayWidth/1.5), y);
				canvas.drawBitmap(bitmapLeft, srcLeft, dstLeft, null);
			}
			else if( pointDownFooterMode )
			{
				int arrowH = xCenter - arrowSize/2;

				paint.setColor(0x88000000);  //black with alpha
				path.addRect(0, 0, this.displayWidth, this.displayHeight, Path.Direction.CW);  //whole screen
				path.addRect(this.messageLeft, this.messageTop, this.messageRight, this.messageBottom+1, Path.Direction.CCW);  //message
				// The hole is centred on the footer's vertical middle, with radius circleRadius2.
				path.addCircle(xCenter, this.displayHeight-this.footerHeight/2, circleRadius2, Path.Direction.CCW);

				canvas.drawPath(path, paint);
				// The arrow's bottom ends 0.1 of an arrowSize above the top of the footer.
				canvas.translate(arrowH, this.displayHeight-this.footerHeight-(int)(arrowSize*1.1));
				canvas.drawBitmap(bitmap, srcDown, dstDown, null);
			}
		}
	}

}
