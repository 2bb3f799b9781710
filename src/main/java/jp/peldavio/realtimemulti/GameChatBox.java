/*
 * Runs a slide-up quick-chat panel made of a background image, an open button, seven category
 * buttons and a scrollable three-column grid of preset phrase buttons. Each frame, upDate moves
 * the panel's vertical offset, and draw renders everything shifted by that offset plus the grid's
 * scroll offset. touchMove drag-scrolls the grid, and touchUp opens the panel, switches category,
 * sends a phrase or closes the panel. initData must run before drawing or touch handling, because
 * it builds every button and phrase list and selects category 0. Choosing a phrase calls setTalk,
 * which records the choice on the unit and lays out its speech bubble.
 */
package jp.peldavio.realtimemulti;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;

class GameChatBox {
	private MainView mView;

	//ステータス
	private static final int STATE_CLOSE = 0;
	private static final int STATE_OPEN = 1;
	private static final int STATE_UP = 2;
	private static final int STATE_DOWN = 3;
	/**
	 * States cycle CLOSE, then UP (set by openBox), then OPEN (when upDate reaches offset 0), then
	 * DOWN (set by closeBox), then CLOSE again (when upDate reaches BOX_HEIGHT).
	 */
	private int mState = STATE_CLOSE;

	//定数
	private static final int MAX_CATEGORY = 7;//カテゴリ数
	//-----------------------------------------
	//位置＆寸法
	private static final int BOX_LEFT = 20;//表示位置・左端
	/**
	 * The panel and its buttons use fixed canvas coordinates: the box spans y 920 to 1350, the
	 * category row sits at y 995 and the first phrase row at y 1083.
	 */
	private static final int BOX_TOP = 920;//表示位置・上端
	private static final int BOX_WIDTH = 760;//ボックスサイズ
	private static final int BOX_HEIGHT = 430;
	/**
	 * This is pixels per upDate call, so a full open or close takes exactly 5 frames (430 / 86).
	 */
	private static final int BOX_SCROLL_SPEED = 86;

	private DataImg mBoxBackImg;
	DataBtn openBtn;
	private RectF mBoxTouchRect;
	/**
	 * This offset is added to every drawn y: BOX_HEIGHT pushes the whole panel down by its own
	 * height and 0 shows it fully open.
	 */
	private int mBoxScrollY = BOX_HEIGHT;//ボックス表示位置。Yのみ可変

	private ArrayList<DataBtn> mChatBtnList;

	private boolean mChatBtnScrollFlag;//ボタンスクロール状態
	/**
	 * The grid's drawn offset is always mChatBtnScrollY + mChatBtnScrollYSave, and touchMove
	 * clamps that sum to the range from mChatBtnScrollYLimit up to 0.
	 */
	private float mChatBtnScrollY;//スクロール中の移動量
	private float mChatBtnScrollYSave;//アップ時の移動量
	/**
	 * The limit is negative; changeCategory recomputes it from the number of phrase rows.
	 */
	private float mChatBtnScrollYLimit;//スクロール下限

	private int mCategory;//選択中カテゴリ
	private ArrayList<DataBtn> mCategoryBtnList;//カテゴリボタン
	private ArrayList<ArrayList<String>> mChatTextList;//台詞セリフ


	/**
	 * Set true when a drag-scroll starts, a category is tapped or a phrase is sent; nothing in
	 * this class resets it.
	 */
	boolean isFirstTouch;

	GameChatBox(MainView pView) {
		mView = pView;
	}

	//更新
	void upDate() {
		//移動処理
		if (mState == STATE_UP) {
			// Rising panel: the offset shrinks until it is clamped at 0, and the state becomes
			// OPEN only on that frame.
			mBoxScrollY -= BOX_SCROLL_SPEED;
			if (mBoxScrollY <= 0) {
				mBoxScrollY = 0;
				mState = STATE_OPEN;
			}
		} else if (mState == STATE_DOWN) {
			mBoxScrollY += BOX_SCROLL_SPEED;
			if (mBoxScrollY >= BOX_HEIGHT) {
				mBoxScrollY = BOX_HEIGHT;
				mState = STATE_CLOSE;
			}
		}
	}

	//描画
	void draw(Canvas pCanvas) {
		// Only the fully closed state skips drawing, so the panel stays visible while it slides
		// down.
		if (mState == STATE_CLOSE) return;

		//背景
		mBoxBackImg.draw(0, mBoxScrollY, pCanvas, null);

		//チャットボタン
		for (DataBtn iBtn:mChatBtnList) {
			float scrollY = mChatBtnScrollY + mChatBtnScrollYSave;

			//上端に近づくほど透明にする
			if (iBtn.idx%3 == 0) {
				float absY = iBtn.y + scrollY;
				int iAlpha = 255;
				// Rows above the first row's home y fade by 2.5 alpha per pixel: absY 1003 gives
				// 255 - 200 = 55, and any absY at or below 981 gives 0.
				if (absY < 1083) {
					iAlpha = 255 + (int)((absY-1083)*2.5);
					if (iAlpha < 0) iAlpha = 0;
				}
				iBtn.paintDefault.setAlpha(iAlpha);
			}

			iBtn.draw(0, scrollY + mBoxScrollY, pCanvas);
		}

		//カテゴリボタン
		for (DataBtn iBtn:mCategoryBtnList) {
			// Category buttons follow only the panel slide, not the grid scroll.
			iBtn.draw(0, mBoxScrollY, pCanvas);
		}
	}

	//タッチ処理
	//移動
	void touchMove(PointF pStart, PointF pNow) {
		//開いてないときはスルー
		if (mState != STATE_OPEN) return;

		//範囲内チェック
		if ( mBoxTouchRect.contains(pStart.x, pStart.y) ) {
			//スクロール判定
			float pDistY = pNow.y - pStart.y;
			// A drag becomes a scroll only once it moves more than 17 px vertically; that move
			// only sets the flag, and later moves apply the full distance from pStart.
			if (mChatBtnScrollFlag == false) {
				//判定開始
				if (Math.abs(pDistY) > 17) {
					mChatBtnScrollFlag = true;
					isFirstTouch = true;
				}
			} else {
				//チャットボタンスクロール中
				float distY = mChatBtnScrollYSave + pDistY;
				// Keeps the total offset within the range from the limit up to 0. Example: with
				// Save at -100 and a drag of +150, distY is 50, so pDistY becomes 100 and the
				// total is 0.
				if (distY > 0) {
					pDistY = -mChatBtnScrollYSave;
				} else if(distY < mChatBtnScrollYLimit) {
					pDistY = mChatBtnScrollYLimit - mChatBtnScrollYSave;
				}
				mChatBtnScrollY = pDistY;
			}
		}
	}

	//タッチ離した
	void touchUp(PointF pStart, PointF pNow) {
		//閉じてたら、チャット欄展開ボタンのみ有効
		if (mState == STATE_CLOSE) {
			// After openBox the state is UP, so the OPEN check below returns at once.
			if (openBtn.isTouch(pStart,pNow)) openBox();
		}

		// Below this point only the open panel reacts. A touch that starts and ends outside
		// mBoxTouchRect closes the panel; one that starts outside but ends inside does nothing.
		if (mState != STATE_OPEN) return;//開いてないときはスルー
		// Releasing a drag commits its delta into the saved offset and returns early, so the
		// release is not also taken as a tap.
		if (mChatBtnScrollFlag == true) {
			//スクロールフラグON状態=アップタッチ
			mChatBtnScrollFlag = false;
			mChatBtnScrollYSave += mChatBtnScrollY;
			mChatBtnScrollY = 0;
			return;
		}
		//タッチ範囲チェック
		if ( mBoxTouchRect.contains(pStart.x, pStart.y) ) {
			//専用処理：カテゴリがタッチされたら
			for (DataBtn iBtn:mCategoryBtnList) {
				// Category taps are checked before phrase buttons, and the first hit ends the
				// handling.
				if ( iBtn.isTouch(pStart,pNow) ) {
					changeCategory(iBtn.idx);
					isFirstTouch = true;
					return;
				}
			}

			//チャットボタン処理
			float iScrollY = mChatBtnScrollY + mChatBtnScrollYSave;
			for (DataBtn iBtn:mChatBtnList) {
				// The hit test leaves out mBoxScrollY, which is 0 while OPEN. A hit whose scrolled
				// top lies above 1055 (a faded row) ends the handling without sending anything.
				if ( iBtn.isTouchScroll(0,iScrollY, pStart,pNow) ) {
					//半透明ボタンは無視
					if (iBtn.y+iScrollY < 1055) return;

					//テキスト設定
					mView.sound.playSE(0);
					// The phrase index is the button's idx, which matches its position in the
					// current category's list.
					setTalk(mView.getMy(), mCategory, iBtn.idx);
					isFirstTouch = true;
					return;
				}
			}

		} else if(
			mBoxTouchRect.contains(pStart.x, pStart.y) == false &&
			mBoxTouchRect.contains(pNow.x, pNow.y) == false
		) {
			//その他範囲外をタッチしたら、ボックスを閉じる
			closeBox();
		}
	}

	//--------------------------
	//チャット欄の展開
	void openBox() {
		// Called during DOWN, this reverses the slide from the current offset. Any non-open state
		// restarts the rise and plays the sound.
		if (mState != STATE_OPEN) {
			mView.sound.playSE(2);
			mState = STATE_UP;
		}
	}

	void closeBox() {
		// Called during UP, this reverses the slide from the current offset.
		if (mState != STATE_CLOSE) {
			mView.sound.playSE(2);
			mState = STATE_DOWN;
		}
	}

	/**
	 * Returns false during both slide animations, not only when the panel is open.
	 */
	boolean isClosed() {
		if (mState == STATE_CLOSE) return true;
		return false;
	}

	//--------------------------
	//カテゴリ変更
	private void changeCategory(int idx) {
		// Reselecting the current category keeps the scroll position. initData sets mCategory to
		// -1 so the first call is not skipped.
		if (idx == mCategory) return;
		mView.sound.playSE(0);

		for (DataBtn iBtn:mCategoryBtnList) {
			if (iBtn.idx == idx) {
				// Image 0 marks the selected category and image 1 the others, matching the _0 and
				// _1 bitmaps loaded in createCategoryBtn.
				iBtn.changeImg(0);
			} else {
				iBtn.changeImg(1);
			}
		}

		ArrayList<String> iList = mChatTextList.get(idx);
		for (DataBtn iBtn:mChatBtnList) {
			int iTextIdx = iBtn.idx;
			// Buttons past the end of this category's list are hidden. Empty strings still count
			// as entries, so their buttons stay visible with an empty label.
			if (iTextIdx < iList.size()) {
				iBtn.setLabelText(iList.get(iTextIdx));
				iBtn.isHidden = false;
			} else {
				iBtn.isHidden = true;
			}
		}

		//ボタン移動
		mChatBtnScrollY = 0;
		mChatBtnScrollYSave = 0;
		mChatBtnScrollFlag = false;
		// The row count is size divided by 3, rounded up; for an empty list Java's (-1)/3 is 0,
		// giving 1 row. Example: 25 entries make 9 rows, so the limit is -(9-3)*83 - 47 = -545.
		// Three rows or fewer allow only -47.
		int iRowCount = ( (iList.size()-1)/3 + 1);
		if (iRowCount <= 3) {
			mChatBtnScrollYLimit = -47;
		} else {
			mChatBtnScrollYLimit = -(iRowCount -3) * 83 -47;
		}

		mCategory = idx;
	}

	//--------------------------
	//指定ユニットにテキストを表示
	void setTalk(DataUnit pUnit, int pCategoryIdx, int pTalkIdx) {
		// Any exception, such as an out-of-range category index, is printed and swallowed, leaving
		// the unit's fields partly updated.
		try{
			//自分のユニットの場合のみ、変数に記録
			if (
					(pUnit.kind == 0 && mView.myIdx == pUnit.idx) ||	//自分の場合
					(mView.isHost() && pUnit.isCPU)	//自分以外でも、サーバーが敵又はNPCを操作してる場合
					) {
				// Only the local player's own unit, or a CPU unit when this device is host,
				// records the choice. talkSendIdx increments on every recorded call, even when the
				// same phrase repeats.
				pUnit.talkCategory = pCategoryIdx;
				pUnit.talkTextIdx =  pTalkIdx;
				pUnit.talkSendIdx++;
			}

			//カテゴリのテキスト一覧
			ArrayList<String> pTextList = mChatTextList.get(pCategoryIdx);

			//テキストサイズ
			String pLabel;
			float pTextWidth;
			// An index past the list end shows a fixed placeholder label, while a negative index
			// throws and is caught below.
			if( pTalkIdx > pTextList.size()-1 ) {
				pLabel = "未実装メッセージ";
			} else {
				pLabel = pTextList.get(pTalkIdx);
			}
			// The bubble width is the text width plus 40, with a floor of 80, and it is centred in
			// a 140-wide area. Text 60 px wide gives 100 and x = 20; text 200 px wide gives 240
			// and x = -50.
			pTextWidth = pUnit.talkLabel.paint.measureText(pLabel) + 40;
			if (pTextWidth < 80) {
				pTextWidth = 80;
			}
			float pBWidth = pTextWidth;
			float pBackX = (140 - pBWidth) /2;

			//テキスト設定
			pUnit.talkLabel.setTextCenter(pLabel, 140/2, -30);
			pUnit.talkBackImg.setPos(pBackX, -55);
			pUnit.talkBackImg.setSize(pBWidth, 55);
			pUnit.talkCount = 90;

		}catch (Exception pE){
			pE.printStackTrace();
		}
	}

	//初期化
	void initData() {
		Resources iRes = mView.activity.getResources();
		boolean pJP = mView.activity.JAPAN;

		//------------------------
		//メッセージボックス・背景
		Bitmap iBMP = BitmapFactory.decodeResource(iRes, mView.activity.getId("message_box_tb", "drawable"));
		mBoxBackImg = new DataImg(iBMP);
		mBoxBackImg.setPos(BOX_LEFT, BOX_TOP);
		mBoxBackImg.setSize(BOX_WIDTH, BOX_HEIGHT);
		// The touch area is the background rect at its open position with the top 55 px removed,
		// so y runs from 975 to 1350 and includes the category row at 995.
		mBoxTouchRect = new RectF(mBoxBackImg.getDrawRect());
		mBoxTouchRect.top += 55;

		//------------------------
		//展開ボタン
		if(pJP) {
			iBMP = BitmapFactory.decodeResource(iRes, mView.activity.getId("tcb_chat_ja", "drawable"));
		} else {
			iBMP = BitmapFactory.decodeResource(iRes, mView.activity.getId("tcb_chat_en", "drawable"));
		}
		openBtn = new DataBtn(iBMP);
		openBtn.setPos(405, 1250);
		openBtn.setSize(80,80);

		//チャット用テキスト読み込み
		mChatTextList = loadChatText();

		//------------------------
		//チャットボタン群の作成
		createChatBtn();
		//------------------------
		//カテゴリボタンの作成
		createCategoryBtn();

		//最初のカテゴリ選択
		mCategory = -1;
		// This must follow both create calls because changeCategory fills labels and swaps images
		// on both button lists.
		changeCategory(0);

	}

	//チャットボタン作成
	private void createChatBtn() {
		//ビットマップ用意
		Resources iRes = mView.activity.getResources();
		Bitmap iBMP = BitmapFactory.decodeResource(iRes, mView.activity.getId("message_back_tb", "drawable"));

		//フォントリスト
		int pTextSize = 24;
		// The button count is the longest category list. Category 6 has 31 entries, which gives 31
		// buttons in (31-1)/3 + 1 = 11 rows.
		int pTxtMax = 0;
		for (int ii=0; ii < MAX_CATEGORY; ii++) {
			//チャット文字数計算
			ArrayList<String> pTxtList = mChatTextList.get(ii);
			int pTxtCount = pTxtList.size();
			if (pTxtMax >= pTxtCount) continue;
			pTxtMax = pTxtCount;
		}
		int pRowCount = ((pTxtMax-1)/3 + 1);//3で割って切り上げ
		ArrayList<Paint> pPnMessageList = new ArrayList<>();
		for (int iRow=0; iRow < pRowCount; iRow++) {
			// Each row gets its own Paint so draw can fade rows independently.
			Paint iPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			iPaint.setColor(Color.rgb(255, 255, 255));
			iPaint.setTextSize(pTextSize);
			iPaint.setTypeface(Typeface.DEFAULT_BOLD);
			pPnMessageList.add(iPaint);
		}

		//同じ行のボタンには同じPaintを割り当てる
		int iBtnCount = pTxtMax;
		ArrayList<DataBtn> iList = new ArrayList<>(iBtnCount);
		for (int i=0; i<iBtnCount; i++) {
			int iX = i%3;
			int iY = i/3;

			Paint iPaint = pPnMessageList.get(iY);
			DataLabel pMessageLB = new DataLabel();
			pMessageLB.paint = iPaint;

			DataBtn iBtn =
			new DataBtn(iBMP, pMessageLB);
			iBtn.idx = i;
			// The grid has 245 px between columns and 83 px between rows. For example, i = 7 is
			// column 1, row 2, drawn at (287, 1249).
			iBtn.setPos(42 + iX*245, 1083 + iY*83);
			iBtn.setSize(227, 65);
			// paintDefault is the same Paint object as the label's, so alpha changes in draw reach
			// the text too.
			iBtn.paintDefault = iPaint;

			iList.add(iBtn);
		}
		mChatBtnList = iList;
	}

	//カテゴリボタン作成
	private void createCategoryBtn() {
		MainActivity pAct = mView.activity;
		boolean pJP = mView.activity.JAPAN;

		Bitmap iBMP;
		Resources iRes = pAct.getResources();
		DataBtn iBtn;
		ArrayList<DataBtn> iList = new ArrayList<>(MAX_CATEGORY);
		for (int i=0; i < MAX_CATEGORY; i++) {
			//ボタン画像読み込み
			Bitmap[] iBMPList = new Bitmap[2];
			for (int ii=0; ii < 2; ii++) {
				if(pJP) {
					iBMP = BitmapFactory.decodeResource(iRes,
						iRes.getIdentifier("category" + i + "_" + ii, "drawable", pAct.getPackageName())
					);
				} else {
					iBMP = BitmapFactory.decodeResource(iRes,
							iRes.getIdentifier("category" + i + "_" + ii + "", "drawable", pAct.getPackageName())
					);
				}
				// Slot 0 and slot 1 become the images selected by changeImg(0) and changeImg(1).
				iBMPList[ii] = iBMP;
			}

			//ボタン作成
			iBtn = new DataBtn(iBMPList);
			iBtn.idx = i;
			// Seven buttons 105 px apart starting at x 38. The extended touch range widens each
			// hit area beyond the 94×65 image.
			iBtn.setPos(38+i*105, 995);
			iBtn.setSize(94,65);
			iBtn.setExtendRange(5,3,5,3);
			iList.add(iBtn);
		}
		mCategoryBtnList = iList;
	}

	//テキスト読み込み
	private ArrayList<ArrayList<String>> loadChatText() {
		// The language flag picks which phrase set is loaded, and both sets give every category
		// its own count.
		boolean pJP = mView.activity.JAPAN;

		ArrayList<ArrayList<String>> pTextListList = new ArrayList<>();
		for (int i=0; i < MAX_CATEGORY; i++) {
			ArrayList<String> pList = new ArrayList<>();
			// A phrase's list index is both its button idx and the talk index passed to setTalk,
			// so empty strings keep later phrases at fixed positions.
			switch (i) {
				case 0://挨拶
					if (pJP) {
						pList.add("");
						pList.add("はじめまして");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("お手柔らかに");
						pList.add("また会ったね");
						pList.add("ワクワクするぜ");
						pList.add("先輩、宜しくです");
						pList.add("新入りさんよろ！");
						pList.add("新参者です。");
						pList.add("");
					} else {
						pList.add("Being moderate");
						pList.add("Nice to meet u");
						pList.add("Good evening!");
						pList.add("Hello");
						pList.add("Thanks!");
						pList.add("Do it gently");
						pList.add("Hello,again");
						pList.add("Get excited!");
						pList.add("");
						pList.add("Hi,newbie!");
						pList.add("I'm a newbie");
						pList.add("Sorry!");
					}
					break;
				case 1://激励
					if (pJP) {
						pList.add("");
						pList.add("");
						pList.add("手を抜かないで");
						pList.add("通信きらないで");
						pList.add("このまま押し切れ");
						pList.add("私のゲージ溜めて");
						pList.add("君のゲージ溜めて");
						pList.add("援護してくれ");
						pList.add("アイテム使える？");
						pList.add("サポートお願い！");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("ちょっと待って！");
						pList.add("とどめ指して！");
						pList.add("同時を狙おう！");
						pList.add("");
						pList.add("");
						pList.add("上を狙って！");
						pList.add("下を狙って！");
						pList.add("真ん中を狙って！");
						pList.add("ゲージためて！");
						pList.add("イケ～～！！");
						pList.add("必殺を使って！");
						pList.add("チェイン続けよう");
					} else {
						pList.add("Let's link!");
						pList.add("Heal me");
						pList.add("Don't slack off!");
						pList.add("Keep network!");
						pList.add("That's the way!");
						pList.add("Charge m gauge");
						pList.add("Charge ur gauge");
						pList.add("");
						pList.add("Can u use Item?");
						pList.add("Support me");
						pList.add("Wait");
						pList.add("Attack now");
						pList.add("Help me");
						pList.add("Wait a bit");
						pList.add("Wring neck!");
						pList.add("Simultaneously!");
						pList.add("Defend me");
						pList.add("Back!");
						pList.add("");
						pList.add("Aim at bottom!");
						pList.add("Aim at center!");
						pList.add("Charge ur gauge");
						pList.add("");
						pList.add("SP now");
						pList.add("Continue Chain");
					}
					break;
				case 2://応答
					if (pJP) {
						pList.add("ムムム・・・");
						pList.add("");
						pList.add("");
						pList.add("それは出来ない");
						pList.add("持ってない。");
						pList.add("使いたくない。");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("ミスった・・・");
						pList.add("");
						pList.add("");
						pList.add("そりゃないよ");
						pList.add("すまぬ、見逃した");
						pList.add("");
						pList.add("もうやってる！");
					} else {
						pList.add("");
						pList.add("I'll do my best");
						pList.add("Okay!");
						pList.add("I can't it");
						pList.add("");
						pList.add("");
						pList.add("Which?");
						pList.add("Never mind");
						pList.add("Way to go!");
						pList.add("Oh,shit!!");
						pList.add("Nice!");
						pList.add("I'm thinking now");
						pList.add("");
						pList.add("Overlooked it");
						pList.add("");
						pList.add("I'm doing it");
					}
					break;

				case 3://すること
					if (pJP) {
						pList.add("");
						pList.add("");
						pList.add("必殺を使う！");
						pList.add("ランキング目指す");
						pList.add("必殺使えそう");
						pList.add("サポートします！");
						pList.add("トドメをさす！");
						pList.add("ゲージためます！");
						pList.add("上を狙います");
						pList.add("下を狙います");
						pList.add("真ん中を狙います");
						pList.add("");
						pList.add("回復します！");
						pList.add("");
						pList.add("とっておきだ！");
						pList.add("そろそろ使うか...");
						pList.add("くらえ課金パワー");
						pList.add("アイテム持ってる");
					} else {
						pList.add("I will attack!");
						pList.add("I will defend!");
						pList.add("I will use SP");
						pList.add("I aim at ranking");
						pList.add("SP will be full");
						pList.add("I'll support you");
						pList.add("I'll wring neck!");
						pList.add("I'll charge SP");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("I will back!");
						pList.add("I will heal.");
						pList.add("I wanna defeat");
						pList.add("Secret skill!");
						pList.add("Well, I will use.");
						pList.add("Charging power!");
						pList.add("I have item");
					}
					break;

				case 4://感情
					if (pJP) {
						pList.add("");
						pList.add("");
						pList.add("おかぁさ～ん！");
						pList.add("やったか！？");
						pList.add("");
						pList.add("");
						pList.add("惚れちゃいそう");
						pList.add("やっぱ私強いわw");
						pList.add("やっぱ私弱いわw");
						pList.add("課金マジックw");
					} else {
						pList.add("");
						pList.add("");
						pList.add("Mamma!!");
						pList.add("Finish?!");
						pList.add("You are 120pt.");
						pList.add("KOMORIN!");
						pList.add("I may love u");
						pList.add("I'm really strong");
						pList.add("I'm really weakly");
						pList.add("Charging magic");
					}
					break;

				case 5://挑発
					if (pJP) {
						pList.add("");
						pList.add("かかってきなさい");
						pList.add("");
						pList.add("私を怒らせたな？");
						pList.add("覚えてろよ！");
						pList.add("かわせるかな？");
						pList.add("3秒でボンッだ");
						pList.add("");
						pList.add("私を見くびるな");
						pList.add("思い知りなさい");
						pList.add("この程度かい？");
						pList.add("ガッカリだよ・・・");
						pList.add("今何かした？");
						pList.add("無課金で悪い？");
						pList.add("みたか課金パワー");
						pList.add("私の力を知れ！");
						pList.add("遊びはここまでだ");
					} else {
						pList.add("I will beat you!");
						pList.add("Come on!");
						pList.add("");
						pList.add("You are softy!");
						pList.add("Don't forget!");
						pList.add("Can u dodge?");
						pList.add("Instant killing!");
						pList.add("I don't forgive");
						pList.add("Hold me cheap!");
						pList.add("Know yourself");
						pList.add("Is that all?");
						pList.add("You let me down");
						pList.add("What'd you do?");
						pList.add("dammit!");
						pList.add("rekt");
						pList.add("");
						pList.add("Play time is over");
					}
					break;

				case 6://報告
					if (pJP) {
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("wwwww");
						pList.add("");
						pList.add("見事なコンボだ");
						pList.add("");
						pList.add("負ける気がしない");
						pList.add("");
						pList.add("連敗中・・・");
						pList.add("");
						pList.add("なん...だと...！？");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("後は任せた！");
						pList.add("うわーん（泣）");
						pList.add("");
					} else {
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("");
						pList.add("Finally!");
						pList.add("");
						pList.add("");
						pList.add("Great combos");
						pList.add("You look strong!");
						pList.add("I never lose");
						pList.add("That was close!");
						pList.add("Losing streak");
						pList.add("");
						pList.add("What?");
						pList.add("Jesus");
						pList.add("Go for it");
						pList.add("I reflected on the battle");
						pList.add("Good job");
						pList.add("Just a little more");
						pList.add("You are in charge");
						pList.add("");
						pList.add("Well done");
					}
					break;
			}

			// Lists are added in loop order, so the outer index equals the category number used by
			// changeCategory and setTalk.
			pTextListList.add(pList);
		}
		return pTextListList;
	}


	//--------------------------
	//解放処理
	void release() throws Exception {
		// The button lists are set to null after their buttons are released, so a second release
		// call skips them.
		if (mBoxBackImg != null) mBoxBackImg.release();
		if (openBtn != null) openBtn.release();
		if (mCategoryBtnList != null) {
			for (DataBtn iObj:mCategoryBtnList) {
				iObj.release();
			}
			mCategoryBtnList = null;
		}
		if (mChatBtnList != null) {
			for (DataBtn iObj:mChatBtnList) {
				iObj.release();
			}
			mChatBtnList = null;
		}
	}


}
