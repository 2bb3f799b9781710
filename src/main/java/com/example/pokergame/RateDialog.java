/*
 * Shows the game rules in a dialog, with a WebView that loads a rules page for the activity's
 * language above a close button. Both views are sized from the GameScreen's screen dimensions. The
 * title and button text are set only for "ja" and "en". Clicking the button dismisses the dialog.
 */
package com.example.pokergame;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class RateDialog extends Dialog implements View.OnClickListener  {

	private WebView mHelpView;
	private Button mCloseButton;
	
	private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	private Context mContext;
	GameScreen mGameScreen;
	
	public RateDialog(Context context, GameScreen gs) {
		super(context);
		mContext = context;
		mGameScreen = gs;
	}
 
	// ダイアログ作成時に実行される
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// For any lang other than "ja" or "en" no title is set.
		if(mGameScreen.mActivity.lang.equals("ja"))setTitle("ルール説明");
		else if(mGameScreen.mActivity.lang.equals("en"))setTitle("rule");
		// レイアウトは縦方向
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);

		// ヘルプ画面の作成
		mHelpView = new WebView(mContext);
		// The page is chosen by the lang query parameter taken from the launching Intent.
		mHelpView.loadUrl("http://rules.example/api/p_exp.php?lang="+mGameScreen.mActivity.lang);
		
		
		
		// Width is screen width / 1.3 and height is half the screen; on a 1080x1920 screen that is
		// about 830x960.
		float w = mGameScreen.mScreenWidth/1.3f;
		float h = mGameScreen.mScreenHeight - mGameScreen.mScreenHeight/1.f/2;
		layout.addView(mHelpView, createParam((int)(w),(int)(h)));
				
		// 閉じるボタンの作成
		mCloseButton = new Button(mContext);
		if(mGameScreen.mActivity.lang.equals("ja"))mCloseButton.setText("閉じる");
		else if(mGameScreen.mActivity.lang.equals("en"))mCloseButton.setText("close");
		mCloseButton.setOnClickListener(this);
		
		// The button takes a third of the width and a sixth of the height, for example 360x320 on
		// a 1080x1920 screen.
		w = mGameScreen.mScreenWidth/3.f;
		h = mGameScreen.mScreenHeight/6.f;
		layout.setGravity(Gravity.CENTER);
		layout.addView(mCloseButton,createParam((int)(w),(int)(h)));

		// 画面を設定する
		setContentView(layout);
	}

	// LinearLayout.LayoutParams を簡単に作成する
	private LinearLayout.LayoutParams
		createParam(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	//クリックされたときに実行される
	@Override
	public void onClick(View v) {
		// Only the close button registers this listener, so the check matches only that button.
		if (v == mCloseButton) {
			dismiss();
		}
	}

}
