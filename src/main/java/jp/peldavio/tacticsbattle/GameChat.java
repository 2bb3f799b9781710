/*
 * Builds and runs a slide-up chat panel in which the player picks one of four phrase categories
 * and then a phrase that the own unit speaks. Setup must go loadBitmap first, then initDraw, which
 * builds the layout, the category buttons and a pool of phrase buttons sized to the longest
 * category. Category clicks relabel and lay out the pooled buttons in a three-column grid, while
 * phrase clicks call setTalk and close the panel. Opening and closing run a short translationY
 * animation guarded by doAnimation, and canvasClipping keeps the game canvas from drawing under
 * the panel while it is shown.
 */
package jp.peldavio.tacticsbattle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

//***************************************************************************************************
//	GameChat
//***************************************************************************************************
class GameChat {
	
	// 変数
	private MainView mainView;
	/**
	 * Root layout of the panel; it is the view moved by the open and close animations.
	 */
	private RelativeLayout boxLayout;
	/**
	 * Holds the pooled phrase buttons inside the scroll view; its height is recomputed per
	 * category so scrolling stops at the last row.
	 */
	private RelativeLayout chatBtnArea;
	private Bitmap boxBackBmp;
	private ImageView boxBackImgView;
	private Bitmap chatBtnBackBmp;
	private ScrollView chatScrollView;
	/**
	 * Image and text pools share indexes: entry i of both lists forms one phrase button, and only
	 * the text view takes clicks.
	 */
	private ArrayList<ImageView> chatBtnImgViewList;
	private ArrayList<TextView> chatBtnTxtViewList;
	/**
	 * Indexed [category slot][k], where k 0 is the selected look and k 1 the unselected one.
	 */
	private Bitmap[][] categoryBtnArrBmp;
	private ArrayList<ImageView> categoryBtnImgViewList;
	/**
	 * One phrase list per category slot 0 to 3, in the same order as the category buttons.
	 */
	private ArrayList<ArrayList<String>> chatTextList;
	/**
	 * Only written inside the runnable that changeCategory posts, so it can lag a click until that
	 * runnable runs.
	 */
	private int category;
	/**
	 * True from the start of the open animation to the end of the close animation; read by
	 * canvasClipping.
	 */
	private boolean isClipCanvas;

	/**
	 * Screen area of the panel, built in initDraw and cut out of the canvas while isClipCanvas
	 * holds.
	 */
	private Rect clipRect;
	
	// 定数
	private static final int BOX_WIDTH = 1440;
	static final int BOX_HEIGHT = 565;

	/**
	 * State changes only in animation end callbacks, so it still reads closed while the panel is
	 * sliding open.
	 */
	private int state = STATE_CLOSE;

	// アニメーション中か
	private boolean doAnimation;
	// 表示状態定数
	private static final int STATE_CLOSE = 0;
	/**
	 * Referencing these constants above their declaration is legal because they are compile-time
	 * constants.
	 */
	private static final int STATE_OPEN = 1;

	// コンストラクター
	GameChat(MainView Gv) { 
		mainView = Gv;
	}
	
	// ボタン押
	private void onClickBtnCategory(View v) {
		// The tag is the slot index set in initDrawCategory; clicking the selected category again
		// does nothing, not even a sound.
		int ctg = (Integer)v.getTag();
		if (category == ctg) return;
		mainView.sound.playSE(GameSound.BTN);
		changeCategory(ctg);
	}
	// ボタン押 Chat
	private void onClickBtnChat(View v) {
		// Speaks with the current category and the button's pool index, records the same pair on
		// the unit, then hides the panel.
		DataUnit my = mainView.my;
		int uIdx = (Integer)v.getTag();
		setTalk(my, category, uIdx);
		my.setInfoTalk(category, uIdx);
		closeBox();
	}
	// 喋る
	void setTalk(DataUnit unit, int category, int talkIdx) {
		mainView.sound.playSE(GameSound.BTN);
		ArrayList<String> textList = chatTextList.get(category);
		String str;
		// An index past the end of the category's list gets a fixed fallback string instead of
		// throwing.
		if (talkIdx > textList.size()-1) {
			str = "未実装メッセージ";
		} else {
			str = textList.get(talkIdx);
		}
		unit.setTalk(str);
	}

	// クリップ
	void canvasClipping(Canvas canvas) {
		if (isClipCanvas) {
			// DIFFERENCE removes clipRect from the drawable area, so later canvas drawing skips
			// the part covered by the panel.
			canvas.clipRect(clipRect,Region.Op.DIFFERENCE); 
		}
	}

	// チャットボックス開く
	void openBox() {
		// Opening or closing an already open or closed panel is ignored here; setBoxHidden then
		// rejects calls made while an animation runs.
		if (state == STATE_CLOSE) {
			setBoxHidden(false);
		}
	}
	// チャットボックス閉じる
	void closeBox() {
		if (state == STATE_OPEN) {
			setBoxHidden(true);
		}
	}
	// チャット開閉
	void openCloseBox() {
		if (state == STATE_CLOSE) {
			openBox();
		} else {
			closeBox();
		}
	}
	// 開いているか
	boolean isOpen() {
		return state == STATE_OPEN;
	}
	
	// チャットボックス隠し トグル状態遷移
	private void setBoxHidden(boolean isHidden) {
		// アニメーション中は抜ける
		if (doAnimation) return;
		// Set before the animator starts and cleared only in its end callback, which blocks a
		// second toggle mid-slide.
		doAnimation = true;
		GameSound sound = mainView.sound;
		
		// The slide distance is the panel's measured height, so this assumes the layout has been
		// measured; a height of 0 makes the slide invisible.
		int height = boxLayout.getHeight();
		if (isHidden) {
			
			// 隠す
			sound.playSE(GameSound.FLK);
			// Closing runs from the raised position back to 0; the panel is hidden and the clip
			// dropped only once the slide ends, so it stays visible and clipped while moving.
			ObjectAnimator anime = ObjectAnimator.ofFloat(boxLayout,"translationY",-height,0);
			anime.setDuration(150);
			anime.setInterpolator(new AccelerateInterpolator());
			anime.addListener(new AnimatorListenerAdapter(){
				
				@Override
				public void onAnimationEnd(Animator animation) { 
					boxLayout.setVisibility(View.INVISIBLE);
					// クリアキャンバスリセット
					state = STATE_CLOSE;
					isClipCanvas = false;
					doAnimation = false;
				}
				
			});
			
			anime.start();
			
		} else {
			
			// 表示させる
			boxLayout.setVisibility(View.VISIBLE);
			
			// クリアキャンバス設定
			isClipCanvas = true;
			
			sound.playSE(GameSound.FLK);
			// Opening raises the panel by its own height over 150 ms, decelerating into place.
			ObjectAnimator anime = ObjectAnimator.ofFloat(boxLayout,"translationY",0,-height);
			anime.setDuration(150);
			anime.setInterpolator(new DecelerateInterpolator());
			anime.addListener(new AnimatorListenerAdapter(){
				
				@Override
				public void onAnimationEnd(Animator animation) { 
					state = STATE_OPEN;
					doAnimation = false;
				}
				
			});
			
			anime.start();
			
		}
		
	}
	

	//======================================================================
	//	カテゴリ切換
	//======================================================================
	private void changeCategory(final int newCategory) {
		// UI処理
		mainView.activity.handler.post(new Runnable(){
			
			@Override
			public void run() { 
				setCategoryBtn(newCategory);
			
				category = newCategory;
			}
			
		});
	}


	// カテゴリボタン set
	private void setCategoryBtn(int newCategory) {
		// 位置リセット
		chatScrollView.setScrollY(0);
		
		// カテゴリボタン設定
		int ctgSize = categoryBtnImgViewList.size();
		for (int i = 0; i < ctgSize; i++) {
			ImageView btnImg = categoryBtnImgViewList.get(i);
			// Example: with slot 2 selected, button 2 gets bitmap [2][0] and buttons 0, 1 and 3
			// get their [k=1] bitmap.
			if (i == newCategory) {
				btnImg.setImageBitmap(categoryBtnArrBmp[i][0]);
			} else {
				btnImg.setImageBitmap(categoryBtnArrBmp[i][1]);
			}
		}
		
		// チャットボタン設定
		int chtSize = chatTextList.get(newCategory).size();
		// The pool is as large as the longest list; indexes past the new list's size are hidden
		// and parked at 0,0.
		int idxMax = chatBtnImgViewList.size();
		for (int i = 0; i < idxMax; i++) {
			if (i < chtSize) {
				TextView btnTxt = chatBtnTxtViewList.get(i);
				
				btnTxt.setText(chatTextList.get(newCategory).get(i));
				// 隠されている場合のみ表示処理
				if (btnTxt.getVisibility() == View.INVISIBLE) {
					showChatBtnIdx(i);
				}
				
			} else {
				removeChatBtnIdx(i);
			}
		}
		// ボタンエリア 高さ変更
		updateChatAreHeight(newCategory);
	}
	

	//======================================================================
	//	描画
	//======================================================================
	
	// ビットマップ読み込み
	void loadBitmap() {
		MainActivity activity = mainView.activity;
		boolean isJapan = activity.isJapan;
		// The top 38 pixels of the box image are cropped off before use.
		int margin = 38;
		Bitmap bmp = loadBitmapName("message_box_tb");
		boxBackBmp = Bitmap.createBitmap(bmp,0,margin,bmp.getWidth(), bmp.getHeight() - margin);
		chatBtnBackBmp = loadBitmapName("message_back_tb");
		Bitmap[][] arrBmp = new Bitmap[4][2];
		for (int i = 0; i < 4; i++) {
			
			int ctgIdx = i;
			// Slots 1 to 3 load resource numbers 4, 5 and 6, the same mapping loadChatText uses,
			// so the images and phrase lists line up.
			if (i == 1) {
				ctgIdx = 4;
			} else if (i == 2) {
				ctgIdx = 5;
			} else if (i == 3) {
				ctgIdx = 6;
			}
			
			for (int k = 0; k < 2; k++) {
				String bmpName = "category" + ctgIdx + "_" + k;
				if (!isJapan) bmpName += "";
				// Resource names are built as category, number, underscore, k; for slot 1 with k 0
				// that gives category4_0.
				arrBmp[i][k] = loadBitmapName(bmpName);
			}
			
		}
		// Must be filled before initDraw, since initDrawCategory sizes its loop by this array and
		// the panel and button views use the other two bitmaps.
		categoryBtnArrBmp = arrBmp;
	}
	
	// 描画用生成・絶対座標(left,bottom)
	void initDraw(int canvasBottom) {
		MainActivity activity = mainView.activity;
		// ごっそりレイアウト
		RelativeLayout layout = new RelativeLayout(activity);
		boxLayout = layout;
		// Starts hidden; setBoxHidden makes it visible when opening.
		layout.setVisibility(View.INVISIBLE);
		activity.addViewDesignSize(layout,0,canvasBottom,BOX_WIDTH,BOX_HEIGHT);
		
		// Rect 保持
		clipRect = new Rect(0,canvasBottom-BOX_HEIGHT,BOX_WIDTH,canvasBottom-BOX_HEIGHT+BOX_HEIGHT);
		
		// ボックス背景
		ImageView backImgView = new ImageView(activity);
		{
			ImageView imageView = backImgView;
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageBitmap(boxBackBmp);
			
			boxBackImgView = imageView;
		}
		activity.addViewDesignSize(layout,backImgView,0,0,BOX_WIDTH,BOX_HEIGHT);
		
		// カテゴリボタン設定
		initDrawCategory();
		
		// チャットボタンエリア設定
		initDrawChat(BOX_WIDTH,BOX_HEIGHT);
		
		// カテゴリ設定 初期値へ。
		changeCategory(0);
	}
	
	private void initDrawCategory() {
		MainActivity activity = mainView.activity;
		ArrayList<ImageView> viewList = new ArrayList<ImageView>();
		for (int i = 0; i < categoryBtnArrBmp.length; i++) {
			ImageView btnImgView = new ImageView(activity);
			final ImageView imageView = btnImgView;
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setTag(i);
			imageView.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					onClickBtnCategory(v);
				}
			
			});
			viewList.add(imageView);
			
			// Buttons sit in one row 300 design units apart: slot 0 at left 160, slot 3 at left
			// 1060, all at top 45 and 220 by 95 in size.
			activity.addViewDesignSize(boxLayout,btnImgView,160+(300*(i)),45, 220,95);
		}
		categoryBtnImgViewList = viewList;
	}
	
	
	private void initDrawChat(int canvasWidth, int canvasHeight) {
		MainActivity activity = mainView.activity;
		// チャット種類取得
		chatTextList = loadChatText();
		// カテゴリすべて見て、一番多いの取得
		int idxRepeat = 0;
		// With the lists loadChatText builds, the longest has 31 entries, so the pool holds 31
		// button pairs.
		for (int i = 0; i < chatTextList.size(); i++) {
			int size = chatTextList.get(i).size();
			if (idxRepeat < size) idxRepeat = size;
		}
		
		// スクロールエリア
		ScrollView scrollView = new ScrollView(activity);
		chatScrollView = scrollView;
		// The scroll area starts below the category row, at y 155, and fills the rest of the
		// panel.
		activity.addViewDesignSize(boxLayout,scrollView,0,155,canvasWidth,canvasHeight-155);
		
		// ボタンエリア
		RelativeLayout btnArea = new RelativeLayout(activity);
		chatBtnArea = btnArea;
		
		// ボタンセット用意
		ArrayList<ImageView> chatBtnImgViewList = new ArrayList<ImageView>(idxRepeat);
		ArrayList<TextView> chatBtnTxtViewList = new ArrayList<TextView>(idxRepeat);
		Bitmap btnBackBmp = chatBtnBackBmp;
		for (int i = 0; i < idxRepeat; i++) {
			ImageView btnImgView = new ImageView(activity);
			final ImageView btnImg = btnImgView;
			btnImg.setScaleType(ImageView.ScaleType.FIT_XY);
			// The background bitmap is set through the handler, so it appears after this method
			// returns.
			setImageViewBitmap(btnImg,btnBackBmp);
			btnImg.setVisibility(View.INVISIBLE);
			
			// Every button starts stacked at 0,0; showChatBtnIdx later moves it into its grid
			// cell.
			activity.addViewDesignSize(chatBtnArea,btnImg,0,0,420,110);
			// 詰めたらどかす
			chatBtnImgViewList.add(btnImg);
			
			TextView btnTxt = new TextView(activity);
			btnTxt.setTypeface(Typeface.DEFAULT_BOLD);
			activity.setFontSize(btnTxt,40);
			btnTxt.setGravity(Gravity.CENTER);
			btnTxt.setVisibility(View.INVISIBLE);
			
			// Added after its background, so the text view lies on top and takes the click.
			activity.addViewDesignSize(chatBtnArea,btnTxt,0,0,420,110);
			chatBtnTxtViewList.add(btnTxt);
			// The tag is the pool index that onClickBtnChat passes on as the phrase index.
			btnTxt.setTag(i);
			btnTxt.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					onClickBtnChat(v);
				}
				
			});
		}
		this.chatBtnImgViewList = chatBtnImgViewList;
		this.chatBtnTxtViewList = chatBtnTxtViewList;
		
		// Added with a zero size; updateChatAreHeight sets the real height once a category is
		// chosen.
		activity.addViewDesignSize(scrollView,chatBtnArea,0,0,0,0);
		
	}

	private void showChatBtnIdx(int i) {
		MainActivity activity = mainView.activity;
		ImageView btnImg = chatBtnImgViewList.get(i);
		TextView btnTxt = chatBtnTxtViewList.get(i);

		// Three columns: index 4 gives row 1, column 1, placed at left 50 + 460 = 510 and top 20 +
		// 135 = 155.
		int y = i / 3;
		int x = i % 3;
		float left = 50 + (460 * x);
		float top = 20 + (135 * y);
		
		activity.setViewDesignPos(btnImg,left,top);
		activity.setViewDesignPos(btnTxt,left,top);
		btnTxt.setVisibility(View.VISIBLE);
		btnImg.setVisibility(View.VISIBLE);
	}
	
	private void removeChatBtnIdx(int i) {
		MainActivity activity = mainView.activity;
		ImageView btnImg = chatBtnImgViewList.get(i);
		TextView btnTxt = chatBtnTxtViewList.get(i);

		// Parked at the origin so hidden buttons never extend the area past the visible rows.
		activity.setViewDesignPos(btnImg,0,0);
		activity.setViewDesignPos(btnTxt,0,0);
		btnTxt.setVisibility(View.INVISIBLE);
		btnImg.setVisibility(View.INVISIBLE);
	}
	
	private void updateChatAreHeight(int category) {
		int c = category;
		int size = chatTextList.get(c).size();
		// Rows needed is (size - 1) / 3 + 1; 10 phrases give 4 rows and height 20 + 4 * 135 = 560,
		// and an empty list, through Java's truncating division, gives 155.
		int y = (size - 1) / 3;
		int height = 20 + (y + 1) * 135; 
		mainView.activity.setViewDesignSize(chatBtnArea,1440,height);
	}

	
	private Bitmap loadBitmapName(String str) {
		MainActivity activity = mainView.activity;
		// The name is resolved to a drawable resource id through the activity before decoding.
		return BitmapFactory.decodeResource(activity.getResources(),activity.getId(str,"drawable"));
	}
	
	private void setImageViewBitmap(final ImageView imageView, final Bitmap bmp) {
		// Posted so the bitmap is applied on the handler's thread even when called from setup.
		mainView.activity.handler.post(new Runnable(){
			
			@Override
			public void run() { 
				imageView.setImageBitmap(bmp);
			}
		
		});
	}
	
	private ArrayList<ArrayList<String>> loadChatText() {
		boolean isJapan = mainView.activity.isJapan;
		ArrayList<ArrayList<String>> strArrayList = new ArrayList<ArrayList<String>>();
		// Builds the four lists in the slot order the category buttons use, taking each list's
		// text from isJapan.
		for (int i = 0; i < 4; i++) {
			int category = i;
			if (i == 1) {
				category = 4;
			} else if (i == 2) {
				category = 5;
			} else if (i == 3) {
				category = 6;
			}
			ArrayList<String> strList = new ArrayList<String>();
			// Entry positions matter: a phrase's index is the button index and the talk index that
			// setInfoTalk stores, so reordering or removing entries changes which phrase an index
			// means.
			switch(category) {
			
			case 0:
				if (isJapan) {
					strList.add("");
					strList.add("はじめまして");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("お手柔らかに");
					strList.add("また会ったね");
					strList.add("ワクワクするぜ");
					strList.add("先輩、宜しくです");
					strList.add("新入りさんよろ！");
					strList.add("新参者です。");
					strList.add("");
				} else {
					strList.add("Being moderate");
					strList.add("Nice to meet u");
					strList.add("Good evening!");
					strList.add("Hello");
					strList.add("Thanks!");
					strList.add("Do it gently");
					strList.add("Hello,again");
					strList.add("Get excited!");
					strList.add("");
					strList.add("Hi,newbie!");
					strList.add("I'm a newbie");
					strList.add("Sorry!");
				}
				break;
				
			case 4:
				if (isJapan) {
					strList.add("");
					strList.add("");
					strList.add("おかぁさ～ん！");
					strList.add("やったか！？");
					strList.add("");
					strList.add("");
					strList.add("惚れちゃいそう");
					strList.add("やっぱ私強いわw");
					strList.add("やっぱ私弱いわw");
					strList.add("課金マジックw");
				} else {
					strList.add("");
					strList.add("");
					strList.add("Mamma!!");
					strList.add("Finish?!");
					strList.add("You are 120pt.");
					strList.add("ACME!");
					strList.add("I may love u");
					strList.add("I'm really strong");
					strList.add("I'm really weakly");
					strList.add("Charging magic");
				}
				break;
			
			case 5:
				if (isJapan) {
					strList.add("");
					strList.add("かかってきなさい");
					strList.add("");
					strList.add("私を怒らせたな？");
					strList.add("覚えてろよ！");
					strList.add("かわせるかな？");
					strList.add("3秒でボンッだ");
					strList.add("");
					strList.add("私を見くびるな");
					strList.add("思い知りなさい");
					strList.add("この程度かい？");
					strList.add("ガッカリだよ・・・");
					strList.add("今何かした？");
					strList.add("無課金で悪い？");
					strList.add("みたか課金パワー");
					strList.add("私の力を知れ！");
					strList.add("遊びはここまで");
				} else {
					strList.add("I will beat you!");
					strList.add("Come on!");
					strList.add("");
					strList.add("You are softy!");
					strList.add("Don't forget!");
					strList.add("Can u dodge?");
					strList.add("Instant killing!");
					strList.add("I don't forgive");
					strList.add("Hold me cheap!");
					strList.add("Know yourself");
					strList.add("Is that all?");
					strList.add("You let me down");
					strList.add("What'd you do?");
					strList.add("dammit!");
					strList.add("rekt");
					strList.add("");
					strList.add("Play time is over");
				}
				break;
			
			case 6:
				if (isJapan) {
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("wwwww");
					strList.add("");
					strList.add("見事なコンボだ");
					strList.add("");
					strList.add("負ける気がしない");
					strList.add("");
					strList.add("連敗中・・・");
					strList.add("");
					strList.add("なん...だと...！？");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("後は任せた！");
					strList.add("うわーん（泣）");
					strList.add("");
				} else {
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("");
					strList.add("Finally!");
					strList.add("");
					strList.add("");
					strList.add("Great combos");
					strList.add("You look strong!");
					strList.add("I never lose");
					strList.add("That was close!");
					strList.add("Losing streak");
					strList.add("");
					strList.add("What?");
					strList.add("Jesus");
					strList.add("Go for it");
					strList.add("I reflected on the battle");
					strList.add("Good job");
					strList.add("Just a little more");
					strList.add("You are in charge");
					strList.add("");
					strList.add("Well done");
				}
				break;
				
				
			}
			
			// A list is added for every slot, so chatTextList.get(category) works for slots 0 to
			// 3.
			strArrayList.add(strList);
		}
		return strArrayList;
	}
	
	
	void doRelease() {
		
		// 解放
		if (boxBackImgView != null) {
			// Drawables are detached from the views before their bitmaps are recycled, so no view
			// draws a recycled bitmap.
			boxBackImgView.setImageDrawable(null);
			boxBackImgView = null;
		}
		if (boxBackBmp != null) boxBackBmp.recycle();
		
		if (categoryBtnImgViewList != null) {
			for (ImageView imgView : categoryBtnImgViewList) {
				imgView.setImageDrawable(null);
			}
			categoryBtnImgViewList = null;
		}
		if (categoryBtnArrBmp != null) {
			// Both the selected and unselected images of every slot are recycled.
			for (Bitmap[] bmps : categoryBtnArrBmp) {
				for (Bitmap bmp : bmps) {
					bmp.recycle();
				}
			}
		}
		
		if (chatBtnImgViewList != null) {
			for (ImageView imgView : chatBtnImgViewList) {
				imgView.setImageDrawable(null);
			}
			chatBtnImgViewList = null;
		}
		if (chatBtnBackBmp != null) chatBtnBackBmp.recycle();
	}
	
}
