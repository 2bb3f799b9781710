/*
 * Shows a chat panel that slides up from the bottom of its parent: seven category buttons across
 * the top choose a phrase list, and a pool of reusable image and text button pairs below shows
 * that list in a three-column grid inside a scroll view. Tapping a phrase shows it on the local
 * unit through setTalk, sends the same category and index to tetBattle over UDP, and closes the
 * panel. Opening and closing are posted to the handler and animate translationY; isBoxAnimation
 * drops requests made during an animation, and isOpen flips only when an animation ends. initView
 * builds every list and view that the other methods read, so it must run before any category
 * change or open.
 */
package jp.peldavio.tet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class TETViewChatBox extends TETView {
	/**
	 * Number of normal phrase categories and category buttons; setTalk treats a category equal to
	 * this value (7) as the special case that looks up unit names.
	 */
	private static final int MAX_CATEGORY = 7;

	/**
	 * Indexed first by category and then by phrase index; the phrase index is the same idx that is
	 * passed to setTalk and setUdpTalk.
	 */
	protected ArrayList<ArrayList<String>> chatTextList;
	private ArrayList<TETImgView> categoryBtnList;
	private ArrayList<ImageView> chatBtnImgViewList;
	private ArrayList<TextView> chatBtnTxtViewList;
	private ScrollView chatScrollView;
	private RelativeLayout chatBtnArea;
	protected int category;

	/**
	 * isOpen describes the last finished animation, not one in progress.
	 */
	private boolean isOpen = false;
	private boolean isBoxAnimation = false;

	public TETViewChatBox(Context context) {
		super(context);
		setClickable(true);
	}

	private void onClickBtnChat(View view) {
		// The tag is the slot number set in initViewChat, which matches the phrase index because
		// changeCategoryBtn fills slots in list order.
		int idx = (Integer)view.getTag();
		// 発言
		setTalk(tetMy, category, idx);
		// UDP
		tetBattle.setUdpTalk(tetMy, category, idx);
		// 閉じる
		closeBox();
	}
	public void setTalk(TETDataUnit dataUnit, int category, int idx) {
		sound.playSE(1);
		// For example, category 3 with idx 5 reads chatTextList.get(3).get(5), while category 7
		// goes to setTalkSp; the sound plays in every case, even when nothing is said.
		if (category > MAX_CATEGORY - 1) {
			// 特殊
			setTalkSp(dataUnit, category, idx);
		} else {
			// 通常
			dataUnit.setTalk(chatTextList.get(category).get(idx));
		}
	}
	private void setTalkSp(TETDataUnit dataUnit, int category, int idx) {
		if (category == MAX_CATEGORY) {
			// An idx past the end of tetUnitData is dropped silently; category values above 7 also
			// fall through with no talk.
			if (tetUnitData.length <= idx) {
				return;
			}
			String name = tetUnitData[idx].name + "";
			dataUnit.setTalk(name);
		}
	}

	public void setItemTalk(TETDataUnit dataUnit, int itemId) {
		sound.playSE(1);
		dataUnit.setTalk(TETViewItemBox.getItemName(itemId));
	}

	@Override
	public void initView(int baseX, int baseY, int width, int height) {
		super.initView(baseX, baseY, width, height);

		// 背景
		isOpen = false;
		// Starting one full height down keeps the panel out of sight and matches isOpen being
		// false. The calls below run in order because categoryChange(0) needs the category
		// buttons, the scroll view and the slot lists to exist already.
		setTranslationY(height);
		setBackgroundResource(getImgId("message_box_tb"));

		// カテゴリーボタン
		initViewCategory(context);
		// チャットボタン
		initViewChat(height, context);
		// チャットテキスト
		categoryChange(0);

		// 閉じるボタン
		initViewCloseBtn(context);
	}

	private void initViewCategory(final Context context) {
		ArrayList<TETImgView> categoryBtnList = new ArrayList<TETImgView>();
		// Each button is tagged with its category index and loads two images, where image index 0
		// marks the selected category and 1 marks the others.
		for (int i = 0; i < MAX_CATEGORY; ++i) {
			TETImgView imgView = new TETImgView(context);
			imgView.loadImageName("category"+i+"_0", "category"+i+"_1");
			imgView.setTag(i);
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClickBtnCategory(view);
				}
			});
			categoryBtnList.add(imgView);

			int marginTop = 120;
			int dispSizeX = 170;
			int dispSizeY = 95;
			int marginBase = 35;
			int baseSizeX = 200;
			// The x position is 35 + 200 * i, so button 6 spans 1235 to 1405 and leaves a 30 px
			// gap between neighbours, since each button is 170 wide.
			addView(imgView, marginBase+baseSizeX*i, marginTop, dispSizeX, dispSizeY);
		}
		this.categoryBtnList = categoryBtnList;
	}

	private void onClickBtnCategory(View view) {
		// カテゴリー変更
		// カテゴリー ボタンイメージ変更
		// 下部ボタン
		int category = (Integer)view.getTag();
		// Tapping the current category again does nothing: no sound and no scroll reset.
		if (this.category == category) {
			return;
		}
		sound.playSE(1);
		categoryChange(category);
	}
	private void categoryChange(int category) {
		// this.category is updated only after the buttons and area have been rebuilt from the new
		// category's list.
		changeCategoryBtn(category);
		chatAreHeightChange(category);
		this.category = category;
	}
	private void changeCategoryBtn(int category) {
		// Jumping back to the top makes a new list start at its first row.
		chatScrollView.setScrollY(0);
		// 全てのボタンの色を変更
		for (int i = 0; i < categoryBtnList.size(); ++i) {
			categoryBtnList.get(i).setImageIdx(i == category ? 0 : 1);
		}

		// 下部のボタンの配置
		int chatNum = chatTextList.get(category).size();
		// The slot pool holds as many slots as the largest category, so indexes up to chatNum - 1
		// are always in range; slots past chatNum are hidden and moved back to the origin.
		for (int i = 0; i < chatBtnImgViewList.size(); ++i) {
			if (i < chatNum) {
				TextView textView = chatBtnTxtViewList.get(i);
				textView.setText(chatTextList.get(category).get(i));
				// Only slots that are hidden get positioned again, because a visible slot is
				// already at the place that its index dictates.
				if (textView.getVisibility() == View.INVISIBLE) {
					chatBtnShow(i);
				}
			} else {
				chatBtnHidden(i);
			}
		}
	}

	private void initViewChat(int viewSizeY, Context context) {
		// テキスト制作
		chatTextList = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < MAX_CATEGORY; ++i) {
			chatTextList.add(getChatText(i));
		}

		// 最大のチャット数を取得
		int maxChat = 0;
		// maxChat is the size of the longest category (category 1, with 25 entries), so a single
		// pool of slots serves every category.
		for (int i = 0; i< chatTextList.size(); ++i) {
			int num = chatTextList.get(i).size();
			if (maxChat < num) {
				maxChat = num;
			}
		}

		// スクロール追加
		int scrollSizeY = viewSizeY - 230;
		ScrollView scrollView = new ScrollView(context);
		chatScrollView = scrollView;
		addView(chatScrollView, 0, 230, 1440, scrollSizeY);

		// チャットボタン追加用
		chatBtnArea = new RelativeLayout(context);

		// リソースIDを取得
		int resourceId = getImgId("message_back_tb");

		ArrayList<ImageView> imageViewList = new ArrayList<ImageView>(maxChat);
		ArrayList<TextView> textViewList = new ArrayList<TextView>(maxChat);
		for (int i = 0; i < maxChat; ++i) {
			// 画像ボタン ---------------------------
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ScaleType.FIT_XY);
			imageView.setImageResource(resourceId);
			imageView.setVisibility(View.INVISIBLE);
			// Each slot begins at the origin and hidden; chatBtnShow moves it into the grid when a
			// category uses it.
			insertView(chatBtnArea, imageView, 0, 0, 420, 110);
			imageViewList.add(imageView);

			// テキストボタン ---------------------------
			TextView textView = new TextView(context);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
			textView.setGravity(Gravity.CENTER);
			textView.setVisibility(View.INVISIBLE);
			insertView(chatBtnArea, textView, 0, 0, 420, 110);
			textViewList.add(textView);
			// ボタン処理追加
			textView.setTag(i);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClickBtnChat(view);
				}
			});
		}

		// 退避
		this.chatBtnImgViewList = imageViewList;
		this.chatBtnTxtViewList = textViewList;

		// The content starts at zero size; chatAreHeightChange sets its real height for each
		// category.
		insertView(chatScrollView, chatBtnArea, 0, 0, 0, 0);
	}

	private void chatBtnShow(int idx) {
		ImageView imageView = chatBtnImgViewList.get(idx);
		TextView textView = chatBtnTxtViewList.get(idx);

		// 表示位置計算
		final int dispX = idx % 3;
		final int dispY = idx / 3;
		final int marginX = 420+40;
		final int marginY = 25+110;
		final int baseX = 50;
		final int baseY = 20;
		float posX = baseX + dispX * marginX;
		float posY = baseY + dispY * marginY;

		setPosView(imageView, posX, posY);
		setPosView(textView, posX, posY);
		textView.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.VISIBLE);
	}

	private void chatAreHeightChange(int category) {
		// サイズ取得
		int maxNum = chatTextList.get(category).size();
		// 行数計算
		final int dispY = (maxNum-1) / 3 + 1;
		// 高さ計算
		final int marginY = 25+110;
		final int screenSizeY = 20;
		int sizeY = screenSizeY+ dispY*marginY;

		// サイズ変更
		setSizeView(chatBtnArea, 1440, sizeY);
	}

	private void chatBtnHidden(int idx) {
		ImageView imageView = chatBtnImgViewList.get(idx);
		TextView textView = chatBtnTxtViewList.get(idx);

		setPosView(imageView, 0.0f, 0.0f);
		setPosView(textView, 0.0f, 0.0f);
		textView.setVisibility(View.INVISIBLE);
		imageView.setVisibility(View.INVISIBLE);
	}

	private void initViewCloseBtn(Context context) {
		View closeBtn = new View(context);
		// An invisible tap area, 350 by 100, at the top centre of the panel (x 545 to 895) closes
		// it.
		addView(closeBtn, 545, 0, 350, 100);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeBox();
			}
		});
	}

	public void loadBitmap() {
	}

	public void openBox() {
		if (isOpen == false) {
			// 開く
			openCloseBox();
		}
	}

	public void closeBox() {
		if (isOpen == true) {
			// 閉じる
			openCloseBox();
		}
	}

	public void openCloseBox() {
		// openBox and closeBox check isOpen when they are called, but the animation itself always
		// runs later through the handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				openCloseBoxUI();
			}
		});
	}
	private void openCloseBoxUI() {
		// Requests that arrive while an animation runs are dropped, not queued.
		if (isBoxAnimation == true) {
			return;
		}
		isBoxAnimation = true;
		// 音
		sound.playSE(3);
		// アニメーション
		ObjectAnimator anim;
		if (isOpen == false) {
			// The laid-out height is the full slide distance, matching the offset that initView
			// set.
			float max = getHeight();
			// 開く
			anim = ObjectAnimator.ofFloat(this, "translationY", max, 0);
			anim.setInterpolator(new DecelerateInterpolator());
		} else {
			float max = getHeight();
			// 閉じる
			anim = ObjectAnimator.ofFloat(this, "translationY", 0, max);
			anim.setInterpolator(new AccelerateInterpolator());
		}
		anim.setDuration(150);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The state flips only on completion, so a closeBox call made while the panel is
				// still opening finds isOpen false and does nothing.
				isOpen = !isOpen;
				isBoxAnimation = false;
			}
		});
		anim.start();
	}

	/**
	 * Builds a new list for each call, and any category outside 0 to 6 gives an empty list. The
	 * idx values sent to setUdpTalk are positions in these lists, so inserting or removing an
	 * entry shifts every later index in that category.
	 */
	private ArrayList<String> getChatText(int category) {
		ArrayList<String> textArray = new ArrayList<String>();
		switch (category) {
		case 0:
			textArray.add("");
			textArray.add("はじめまして");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("お手柔らかに");
			textArray.add("また会ったね");
			textArray.add("ワクワクするぜ");
			textArray.add("先輩、宜しくです");
			textArray.add("新入りさんよろ！");
			textArray.add("新参者です。");
			textArray.add("");
			break;
		case 1:
			textArray.add("");
			textArray.add("");
			textArray.add("手を抜かないで");
			textArray.add("通信きらないで");
			textArray.add("このまま押し切れ");
			textArray.add("私のゲージ溜めて");
			textArray.add("君のゲージ溜めて");
			textArray.add("援護してくれ");
			textArray.add("アイテム使える？");
			textArray.add("サポートお願い！");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("ちょっと待って！");
			textArray.add("とどめ指して！");
			textArray.add("同時を狙おう！");
			textArray.add("");
			textArray.add("");
			textArray.add("上を狙って！");
			textArray.add("下を狙って！");
			textArray.add("真ん中を狙って！");
			textArray.add("ゲージためて！");
			textArray.add("イケ～～！！");
			textArray.add("必殺を使って！");
			textArray.add("チェイン続けよう");
			break;
		case 2:
			textArray.add("ムムム・・・");
			textArray.add("");
			textArray.add("");
			textArray.add("それは出来ない");
			textArray.add("持ってない。");
			textArray.add("使いたくない。");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("ミスった・・・");
			textArray.add("");
			textArray.add("");
			textArray.add("そりゃないよ");
			textArray.add("すまぬ、見逃した");
			textArray.add("");
			textArray.add("もうやってる！");
			break;
		case 3:
			textArray.add("");
			textArray.add("");
			textArray.add("必殺を使う！");
			textArray.add("ランキング目指す");
			textArray.add("必殺使えそう");
			textArray.add("サポートします！");
			textArray.add("トドメをさす！");
			textArray.add("ゲージためます！");
			textArray.add("上を狙います");
			textArray.add("下を狙います");
			textArray.add("真ん中を狙います");
			textArray.add("");
			textArray.add("回復します！");
			textArray.add("");
			textArray.add("とっておきだ！");
			textArray.add("そろそろ使うか...");
			textArray.add("くらえ課金パワー");
			textArray.add("アイテム持ってる");
			break;
		case 4:
			textArray.add("");
			textArray.add("");
			textArray.add("おかぁさ～ん！");
			textArray.add("やったか！？");
			textArray.add("");
			textArray.add("");
			textArray.add("惚れちゃいそう");
			textArray.add("やっぱ私強いわw");
			textArray.add("やっぱ私弱いわw");
			textArray.add("課金マジックw");
			break;
		case 5:
			textArray.add("");
			textArray.add("かかってきなさい");
			textArray.add("");
			textArray.add("私を怒らせたな？");
			textArray.add("覚えてろよ！");
			textArray.add("かわせるかな？");
			textArray.add("3秒でボンッだ");
			textArray.add("");
			textArray.add("私を見くびるな");
			textArray.add("思い知りなさい");
			textArray.add("この程度かい？");
			textArray.add("ガッカリだよ・・・");
			textArray.add("今何かした？");
			textArray.add("無課金で悪い？");
			textArray.add("みたか課金パワー");
			textArray.add("私の力を知れ！");
			textArray.add("遊びはここまでだ");
			break;
		case 6:
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("");
			textArray.add("wwwww");
			textArray.add("");
			textArray.add("見事なコンボだ");
			textArray.add("");
			textArray.add("負ける気がしない");
			textArray.add("");
			textArray.add("連敗中・・・");
			textArray.add("");
			textArray.add("なん...だと...！？");
			break;
		}
		return textArray;
	}

	@Override
	public void doRelease() {
		// Nothing beyond the base class is released here.
		super.doRelease();
	}

}
