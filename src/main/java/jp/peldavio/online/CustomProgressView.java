/*
 * A FrameLayout whose single LinearLayout child is stretched to the view's size on each onDraw.
 * Progress is shown by sliding that child with a decelerating TranslateAnimation that holds its
 * end position. The three setters map current/max to a leftward, rightward or downward offset. All
 * three share oldMargin, so each animation starts where the last finished one ended, whatever its
 * direction.
 */
package jp.peldavio.online;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CustomProgressView extends FrameLayout{
	private int progressMax=0;
	private int width=0;
	private int height=0;
	private int oldMargin=0;
	private int newMargin=0;
	private LinearLayout linearLayoutProgress;
	private FrameLayout.LayoutParams params;

	public CustomProgressView(Context context){
		super(context);
		initView(context);
	}

	public CustomProgressView(Context context,AttributeSet attrs){
		super(context,attrs);
		initView(context);
	}

	private void initView(Context context){
		linearLayoutProgress=new LinearLayout(context);
		// The child starts at 0 by 0. Until onDraw runs, width and height stay 0, so every
		// progress offset comes out 0.
		params=new FrameLayout.LayoutParams(0,0);
		addView(linearLayoutProgress,params);
	}

	@Override protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		width=getWidth();
		height=getHeight();
		params.width=width;
		params.height=height;
		linearLayoutProgress.setLayoutParams(params);
	}

	public void remove(){
		if(linearLayoutProgress!=null){
			linearLayoutProgress.setBackground(null);
			linearLayoutProgress=null;
		}
		params=null;
	}

	// 進捗の最大値設定
	public void setMax(int max){
		progressMax=max;
	}

	//色設定
	public void setColor(int resIdColor){
		// Throws NullPointerException once remove() has nulled the child.
		linearLayoutProgress.setBackgroundResource(resIdColor);
	}

	//進捗状況の設定
	public void setProgress(int current){
		setProgress(current,500);
	}
	//進捗状況の設定
	public void setProgress(int current,int time){
		// Example: width 300, max 100 and current 25 give 75 - 300 = -225, which puts the child's
		// right edge 75 px from the left edge.
		newMargin=(int)((width*1.0f/progressMax)*current)-width;
		final TranslateAnimation mTranslate=new TranslateAnimation(oldMargin,newMargin,0,0);
		mTranslate.setInterpolator(new DecelerateInterpolator());
		mTranslate.setFillAfter(true);
		mTranslate.setDuration(time);
		mTranslate.setAnimationListener(new Animation.AnimationListener(){
			// oldMargin changes only when an animation finishes, so a call made mid-animation
			// restarts from the last finished offset.
			public void onAnimationEnd(Animation arg0){ oldMargin=newMargin; }
			public void onAnimationRepeat(Animation arg0){}
			public void onAnimationStart(Animation arg0){}
		});
		linearLayoutProgress.startAnimation(mTranslate);
	}

	//進捗状況の設定(反転)
	public void setProgressReverse(int current){
		setProgressReverse(current,500);
	}
	//進捗状況の設定(反転)
	public void setProgressReverse(int current,int time){
		// Example: width 300, max 100 and current 25 give 300 - 75 = 225, which puts the child's
		// left edge 75 px before the right edge.
		newMargin=width-(int)((width*1.0f/progressMax)*current);
		final TranslateAnimation mTranslate=new TranslateAnimation(oldMargin,newMargin,0,0);
		mTranslate.setInterpolator(new DecelerateInterpolator());
		mTranslate.setFillAfter(true);
		mTranslate.setDuration(time);
		mTranslate.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation arg0){ oldMargin=newMargin; }
			public void onAnimationRepeat(Animation arg0){}
			public void onAnimationStart(Animation arg0){}
		});
		linearLayoutProgress.startAnimation(mTranslate);
	}

	//進捗状況の設定(縦型)
	public void setProgressVertical(int current){
		setProgressVertical(current,500);
	}
	//進捗状況の設定(縦型)
	public void setProgressVertical(int current,int time){
		// Example: height 200, max 50 and current 10 give 200 - 40 = 160, which puts the child's
		// top 40 px above the bottom. Here the shared oldMargin serves as a Y offset.
		newMargin=height-(int)((height*1.0f/progressMax)*current);
		final TranslateAnimation mTranslate=new TranslateAnimation(0,0,oldMargin,newMargin);
		mTranslate.setInterpolator(new DecelerateInterpolator());
		mTranslate.setFillAfter(true);
		mTranslate.setDuration(time);
		mTranslate.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation arg0){ oldMargin=newMargin; }
			public void onAnimationRepeat(Animation arg0){}
			public void onAnimationStart(Animation arg0){}
		});
		linearLayoutProgress.startAnimation(mTranslate);
	}
}
