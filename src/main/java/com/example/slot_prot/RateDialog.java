/*
 * Shows a help page in a WebView above a close button. The title and button label come from the
 * localized string arrays through MainActivity.instance, so the activity must already have been
 * created. The page is requested with an English query parameter when the language is en and
 * without one otherwise.
 */
package com.example.slot_prot;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class RateDialog extends Dialog implements View.OnClickListener {

	private Context mContext;
	private Button mCloseButton;
	private WebView mHelpView;
	
	
	
	public RateDialog(Context context) {
		super(context);
		mContext = context;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setTitle(
        		MainActivity.instance.getResourcesString(
        				R.array.help_title_list
        		)
        );
		
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		mHelpView = new WebView(mContext);
		if("en".equals(MainActivity.instance.getLang())){
			mHelpView.loadUrl("http://slot-help.example/api/slot_exp.php?lang=en");
		}
		else{
			mHelpView.loadUrl("http://slot-help.example/api/slot_exp.php");
		}
		layout.addView(mHelpView);
		
		mCloseButton = new Button(mContext);
		mCloseButton.setText(
        		MainActivity.instance.getResourcesString(
        				R.array.closeconfirm_title_list
        		)
        );        
		mCloseButton.setOnClickListener(this);
		layout.addView(mCloseButton);
		
		setContentView(layout);
	}
	
	
	
	@Override
	public void onClick(View view) {
		// The close button is the only view registered with this listener, so this check lets only
		// its clicks dismiss the dialog.
		if(view == mCloseButton){
			this.dismiss();
		}
	}

}
