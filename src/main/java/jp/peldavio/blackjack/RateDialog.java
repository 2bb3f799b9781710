/*
 * Shows the game's help text in a dialog built in code: a scrolling, HTML-formatted text area
 * above a close button, both sized from the MenuScreen's screen dimensions. The title and button
 * label follow the activity's language, Japanese for "ja" and English for "en"; any other value
 * leaves them unset. The close button is the only view it listens to, and clicking it dismisses
 * the dialog.
 */
package jp.peldavio.blackjack;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

public class RateDialog extends Dialog  implements View.OnClickListener {
    private Button mCloseButton;
	private Context mContext;
	MenuScreen mMenuScreen;
	int dialogKind;
	Dialog dialog;

	public RateDialog( Context context , MenuScreen screen ,int Num) {
		super(context);
		mContext = context;
		mMenuScreen    = screen;
		dialogKind = Num;
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(mMenuScreen.mActivity.GetLang().equals("ja")){
			this.setTitle( "ルール説明" );
		}else if(mMenuScreen.mActivity.GetLang().equals("en")){
			this.setTitle( "Rule" );
		}
 
        ScrollView scrollView = new ScrollView( mContext );
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
	  	TextView textView  = new TextView(mContext);
	  	// helpText is parsed as HTML, so tags in it render as formatting rather than showing
	  	// literally.
	  	textView.setText(Html.fromHtml(mMenuScreen.helpText));
	  	// Scaled by the screen's width factor so the text keeps its proportion on different
	  	// displays.
	  	textView.setTextSize(16*mMenuScreen.mScaleWidth);
	  	// Example on a 1080 x 1920 screen: the text area is 1080/1.3 ≈ 830 px wide and 1920 - 960
	  	// = 960 px tall, half the screen height.
	  	float displayWidth =  (mMenuScreen.mScreenWidth/1.3f);
	  	float displayHeight =  (mMenuScreen.mScreenHeight - mMenuScreen.mScreenHeight/2f);
	  	scrollView.addView(textView);
	  	layout.addView( scrollView , createParam( (int)displayWidth , (int)displayHeight ) );
	  	
        // 閉じるボタン
        mCloseButton = new Button(mContext);
       if(mMenuScreen.mActivity.GetLang().equals("ja")){
    	   mCloseButton.setText("閉じる");
		}
		else if(mMenuScreen.mActivity.GetLang().equals("en")){
    	   mCloseButton.setText("Close");
		}
       
        mCloseButton.setOnClickListener (this);
	  	// On the same screen the button is 360 x 320 px, a third of the width and a sixth of the
	  	// height.
	  	float buttonWidth =  (mMenuScreen.mScreenWidth/3f);
	  	float buttonHeight =  (mMenuScreen.mScreenHeight/6f);
	  	layout.setGravity(Gravity.CENTER);
        layout.addView( mCloseButton , createParam( (int)buttonWidth , (int)buttonHeight ));


        // レイアウトの設定
		setContentView( layout );
	
	}
	/**
	 * レイアウトバラメータの生成
	 * @param  width  ウィジェットの幅 
	 * @param  height ウィジェットの高さ 
	 * @return レイアウトバラメータ
	 */
	private LayoutParams createParam( int width , int height ){
		return new LayoutParams( width , height );
	}

	@Override
	public void onClick(View view) {
		// Only this button registers the dialog as its listener, and the check still keeps any
		// other view from closing it.
		if( view == mCloseButton ){
			dismiss();
		}		
	}
}
