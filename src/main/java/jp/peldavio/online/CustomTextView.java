/*
 * A View that draws one string centred in its bounds with an outline. Each onDraw clears the
 * canvas and strokes the text in the border colour and border width with round joins and caps. It
 * then fills the text in the text colour at the same spot. Only setText calls invalidate, so the
 * other setters take effect at the next redraw.
 */
package jp.peldavio.online;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class CustomTextView extends View{
	private String text;
	private Typeface typeface;
	private int textColor;
	private int textSize;
	private int borderColor;
	private float borderWidth;

	public CustomTextView(Context context){
		super(context);
		initView();
	}

	public CustomTextView(Context context,AttributeSet attrs){
		super(context,attrs);
		initView();
	}

	private void initView(){
		setAlpha(0.99f);
	}

	//フォントを設定する
	public void setTypeface(Typeface typeface){
		this.typeface=typeface;
	}
	//フォントを取得する
	private Typeface getTypeface(){
		return typeface;
	}

	//表示するテキストを設定する
	public void setText(String text){
		this.text=text;
		invalidate();
	}
	//表示するテキストを取得する
	private String getText(){
		return text;
	}

	//文字の色を設定する
	public void setTextColor(int color){
		textColor=color;
	}
	//文字の色を取得する
	private int getTextColor(){
		return textColor;
	}

	//文字サイズを設定する
	public void setTextSize(float size){
		// Stored as three times the argument, truncated, so 12.5 becomes 37; Paint uses this value
		// as pixels.
		textSize=(int)(size*3);
	}
	//文字サイズを取得する
	private int getTextSize(){
		return textSize;
	}

	//ラインの色を設定する
	public void setBorderColor(int color){
		borderColor=color;
	}
	//ラインの色を取得する
	private int getBorderColor(){
		return borderColor;
	}

	//ラインの幅を設定する
	public void setBorderWidth(float width){
		borderWidth=width;
	}
	//ラインの幅を取得する
	private float getBorderWidth(){
		return borderWidth;
	}

	//画面全描画
	@Override protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// Clears the canvas to transparent so no earlier text remains under the new drawing.
		canvas.drawColor(0,PorterDuff.Mode.CLEAR);
		final String text=getText();
		if(text==null)return;

		final Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(getTextSize());
		paint.setTypeface(getTypeface());
		paint.setStrokeWidth(getBorderWidth());
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(getBorderColor());
		paint.setStyle(Paint.Style.STROKE);
		final Rect bounds=new Rect();
		paint.getTextBounds(text,0,text.length(),bounds);
		// Moves the centre of the measured bounds onto the view's centre. With width 200 and
		// bounds left 2, right 82: x = 100 + 40 - 82 = 58, so the ink spans 60 to 140. y does the
		// same with top and bottom.
		final int x=getWidth()/2+bounds.width()/2-bounds.right;
		final int y=getHeight()/2+bounds.height()/2-bounds.bottom;
		canvas.drawText(text,x,y,paint);
		// Width 0 with FILL draws the plain glyphs over the inner half of the outline stroke.
		paint.setStrokeWidth(0);
		paint.setColor(getTextColor());
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text,x,y,paint);
	}
}
