/*
 * Slides a progress layout sideways with a decelerating animation that keeps its end position. The
 * travel range is the layout width minus half the image width. setProgress maps current/max onto
 * an offset from -width (empty) to 0 (full); for example, width 200, max 100 and current 50 give
 * -100. Each animation starts from oldMargin, which is updated only when an animation ends. setMax
 * needs a nonzero value first.
 */
package jp.peldavio.online;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CustomProgressImage{
	private int progressMax=0;
	private int width=0;
	private int oldMargin=0;
	private int newMargin=0;
	private LinearLayout linearLayoutProgress;

	public CustomProgressImage(LinearLayout linearLayoutProgress,ImageView imageView){
		this.linearLayoutProgress=linearLayoutProgress;
		width=(int)(linearLayoutProgress.getWidth()-imageView.getWidth()*0.5f);
	}

	public void remove(){
		linearLayoutProgress=null;
	}

	// 進捗の最大値設定
	public void setMax(int max){
		progressMax=max;
	}
	//進捗状況の設定
	public void setProgress(int current){
		setProgress(current,500);
	}
	//進捗状況の設定
	public void setProgress(int current,int time){
		newMargin=(int)((width*1.0f/progressMax)*current)-width;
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
}
