/*
 * One tray slot, made of an item image, a name label and an inset tap area whose click listener is
 * attached by the tray. The enabled state is held in a field and shown by a colour filter on the
 * image, applied later on the handler. initView must run before setCanUse or setupItemCode,
 * because both use the views it creates.
 */
package jp.peldavio.tet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TETViewItemButton extends TETView {
	private ImageView imgView;
	private TextView textView;
	/**
	 * Only this inset area, 231×156 at (15,30) inside the 261×216 slot, receives the taps that use
	 * an item.
	 */
	public View tapView;//タッチ判定View
	/**
	 * 0 means no item; setupItemCode sets it from the code.
	 */
	public int		itemNum;//アイテム番号
	private boolean isCanUse;

	//ボタンのview全体のサイズ
	public static final int VIEW_WIDTH	= 261;
	public static final int VIEW_HEIGHT	= 216;


	public TETViewItemButton( Context context ) {
		super(context);
	}


	//使用可否取得
	public boolean isCanUse() {
		return isCanUse;
	}

	//使用可否設定
	public void setCanUse( final boolean canUse ) {
		// isCanUse starts false; initView sets it true first so new buttons get the dimming
		// filter.
		if(isCanUse == canUse)return;
		// The field changes at once, while the filter change is posted, so isCanUse can lead what
		// is drawn.
		isCanUse = canUse;
		handler.post(new Runnable() {
			public void run() {
				if(!canUse){
					imgView.setColorFilter(Integer.MIN_VALUE);
				}else{
					imgView.setColorFilter(null);
				}
			}
		});
	}


	//初期化
	public void initView(Context context) {
		//アイテム画像
		ImageView img = new ImageView(context);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(img, 0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		imgView = img;

		//アイテム名表示ラベル
		TextView label = new TextView(context);
		label.setTypeface(Typeface.DEFAULT_BOLD);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.WHITE);
		label.setShadowLayer( 4, 3, 3, Color.BLACK );
		addView(label, 0, 115, VIEW_WIDTH, 66);
		textView = label;

		//タップ判定のViewの追加
		View tap = new View(context);
		addView(tap, 15 , 30, 231 , 156);
		tapView = tap;

		isCanUse = true;
		setCanUse(false);
	}


	//アイテム名を文字画像にセット
	public void setupItemCode(final String itemCode) {
		// Set at call time, not inside the post, so setDeckInfo sees the number before the UI
		// update runs.
		itemNum = TETViewItemBox.getItemNum(itemCode);//コードからナンバーに変換

		final TETViewItemButton self = this;

		handler.post(new Runnable() {
			public void run() {
				// An unknown code removes the button from its parent; the tray then drops it from
				// its list.
				if(itemNum == 0) {
					((ViewGroup)getParent()).removeView(self);
					return;
				}
				//ボタンテキストセット
				textView.setText(TETViewItemBox.getItemName(itemNum));

				//画像セット
				int id = getImgId(itemCode);
				imgView.setImageResource( id );
			}
		});
	}
}
