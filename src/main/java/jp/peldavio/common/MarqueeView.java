/*
 * Custom view that draws one line of text and scrolls it from the right edge leftward until it has
 * fully left, repeating mRepeatLimit times. startMarquee runs a worker thread that lowers
 * mCurrentX by mTextMoveSpeed each frame and calls postInvalidate. onDraw draws at that offset on
 * the UI thread. Measuring sizes the view to the text and padding and stores mAscent, which onDraw
 * uses to place the baseline.
 */
package jp.peldavio.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import jp.peldavio.nora.R;

/**
 * テキストをマーキー表示するAndroidビュークラス
 */
public class MarqueeView extends View {
	private Thread mThread = null;
	private int fps = 50;
	/**
	 * fps/50 is 1 ms. clearMarquee and each pass set it to 50/fps, which is also 1 ms.
	 */
	private long frameTime = fps / 50;

	/**
	 * The pause needs mCurrentX minus marginLeft to be exactly 0. With width 300 and margin 0,
	 * speed 5 reaches 0, but speed 7 skips past it and never pauses.
	 */
	public int marginLeft = 0; //左端に付けたい余白

	// テキスト
	private String mText;

	// テキスト描画用のPaint
	private Paint mTextPaint;

	// テキストの横移動量
	private int mTextMoveSpeed;

	// マーキーの繰り返し数
	private int mRepeatCount;

	// マーキーの繰り返し数（制限値）
	private int mRepeatLimit;

	// マーキーの現在のX座標
	private int mCurrentX;

	// マーキーのテキスト終端時にX座標の折り返し点
	private int mLastX;

	// テキストのベースランーの位置
	private int mAscent;

	public MarqueeView(Context context) {
		super(context);

		initMarqueeView();
	}

	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initMarqueeView();

		// 独自定義したXMLの属性を取得
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MarqueeView);


		// テキストの設定
		String text = a.getString(1);
		if (text != null) setText(text);

		// テキストのサイズの設定
		int textSize = a.getDimensionPixelOffset(4,
				0);
		// A size of 0 or a missing size keeps the 13 px set in initMarqueeView.
		if (0 < textSize) setTextSize(textSize);


		// マーキーのBGカラーの設定
		setBackgroundColor(Color.TRANSPARENT);

		// テキストのカラーの設定
		int txtColor = a.getColor(2, Color.WHITE);
		setTextColor(txtColor);

		// テキストの表示繰り返し数の設定
		int repCnt = a.getInteger(0, 1);
		setRepeatLimit(repCnt);

		// テキストのXY座標の移動量をセット
		int moveSpeed = a.getInteger(3, 5);
		setTextMoveSpeed(moveSpeed);

		a.recycle();
	}

	public void clearMarquee(){
		mRepeatCount = 0;
		frameTime = 50 / fps;
		// The start X is the measured width, so before the first measure the text starts at 0.
		mCurrentX = getMarqueeStartX();
		mLastX = getLastX();
	}


	public void startMarquee() {
		clearMarquee();
		// A new thread is created only when none is alive. If one is running, clearMarquee has
		// already reset its count and position, so the scroll restarts from the right edge.
		if(mThread == null || !mThread.isAlive()){
			mThread = new Thread(runnable);
			mThread.start();
		}
	}


	/**
	 * MarqueeViewの基本設定を行う
	 */
	private final void initMarqueeView() {

		// テキスト描画のPaintインスタンス生成
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);

		// テキストをBold(太文字)に変更
		mTextPaint.setTextSize(13);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setColor(Color.WHITE);

		// テキストのX座標の移動量を設定
		mTextMoveSpeed = 5;

		// マーキー繰り返し回数の設定（制限値管理）
		mRepeatCount = 0;
		setRepeatLimit(1);
		setText("");
		setPadding(0, 0, 0, 0);
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * マーキー繰り返し回数（制限値）のセッター
	 */
	public void setRepeatLimit(int repeatLimit) {
		if (0 < repeatLimit) {
			mRepeatLimit = repeatLimit;
		} else {
			// A limit of zero or less becomes 1, so the text always scrolls at least once.
			mRepeatLimit = 1;
		}
	}

	/**
	 * テキストの移動量のセッター
	 */
	public void setTextMoveSpeed(int textMoveSpeed) {
		// A speed of zero or less is ignored and the previous speed is kept.
		if (0 < textMoveSpeed){
			mTextMoveSpeed = textMoveSpeed;
		}
	}

	/**
	 * テキストのセッター
	 */
	public void setText(String text) {
		mText = text;
		requestLayout();
		invalidate();
	}

	/**
	 * テキストサイズの変更
	 */
	public void setTextSize(int textSize)
	{
		mTextPaint.setTextSize(textSize);
		requestLayout();
		invalidate();
	}

	/**
	 * テキストのカラーを変更
	 */
	public void setTextColor(int color)
	{
		mTextPaint.setColor(color);
		invalidate();
	}

	/**
	 * テキストのフォントを変更
	 */
	public void setTypeface(Typeface type)
	{
		mTextPaint.setTypeface(type);
		requestLayout();
		invalidate();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.view.View#onMeasure(int,int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	/**
	 * テキストの横幅を計算
	 */
	private int measureWidth(int measureSpec)
	{
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		int result = specSize;
		// Without an exact size the width is the text width plus padding, capped under AT_MOST.
		// For example, 120 px of text with an AT_MOST of 100 gives 100.
		if (specMode != MeasureSpec.EXACTLY)
		{

			// textWidth must be a value of the paint
			//
			int textWidth = (int) mTextPaint.measureText(mText);

			result = (textWidth + getPaddingLeft() + getPaddingRight());

			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * テキストの縦幅を計算
	 */
	private int measureHeight(int measureSpec)
	{
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// ascent is negative, so -mAscent is the distance from the top to the baseline. Until this
		// first runs, onDraw places the baseline at the top padding.
		mAscent = (int) mTextPaint.ascent();

		int result = specSize;
		if (specMode != MeasureSpec.EXACTLY)
		{
			int textHeight = (int) (-mAscent + mTextPaint.descent());

			result = (textHeight + getPaddingTop() + getPaddingBottom());

			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	// マーキーの開始X座標を取得
	private int getMarqueeStartX() {
		return getMeasuredWidth();
	}

	// マーキーの終端X座標を取得
	private int getLastX() {
		// The pass ends once the text's right end crosses x=0. For example, 120 px of text gives a
		// last X of -120.
		return -(int) mTextPaint.measureText(mText);
	}


	/**
	 * 描画処理
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int x = getPaddingLeft() + mCurrentX;
		int y = getPaddingTop() - mAscent;
		canvas.drawText(mText, x, y, mTextPaint);
	}


	private Runnable runnable = new Runnable() {
		public void run() {
			while (mRepeatCount < mRepeatLimit)
			{
				mCurrentX = getMarqueeStartX();
				mLastX = getLastX();
				// Each frame sleeps frameTime minus the time since the last frame, and skips the
				// sleep when that is not positive.
				long start = System.currentTimeMillis();
				frameTime = 50 / fps;
				while (mCurrentX > mLastX ){
					if(mCurrentX - marginLeft == 0){ // 左端に到達したら、指定秒停止する
						try{
							Thread.sleep(1200);
						}catch(Exception e){
							e.printStackTrace();
						}
						// After the 1200 ms pause the frame time is 400/50 = 8 ms instead of 1 ms,
						// so the rest of the pass moves more slowly.
						frameTime = 400 / fps ;
					}
					mCurrentX -= mTextMoveSpeed;
					postInvalidate();

					long realTime = System.currentTimeMillis();
					long prosTime = realTime - start;
					long sleptTime = frameTime -prosTime;

					if(sleptTime > 0){
						try {
							Thread.sleep(sleptTime);
						}catch (Exception e){
							e.printStackTrace();
						}
					}
					start = System.currentTimeMillis();
				}

				// A pass counts once the text has left the view. The thread ends when the count
				// reaches the limit, and a later startMarquee can then create a new one.
				mRepeatCount++;
			}
		}
	};

}
