/*
 * Runs the item tray of a battle screen: it slides in from the left, shows up to five owned items,
 * and turns a tap or an auto-battle roll into an item use sent over the network. The player's item
 * codes are loaded from the hyphen-separated myItem string by init(), and upDate() then recomputes
 * each frame which slots may be pressed. A use goes through three steps: touchUp or
 * autoBattleUseItem records the slot in useItemFlag and sends an encoded key, setUseItem queues or
 * sends the matching action, and useItem applies the effect and empties the slot. upDateDebuf
 * ticks poison and darkness turns.
 */
package jp.peldavio.crash;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

public class GameItemBox{

	/**
	 * Tray state machine: CLOSE and OPEN are at rest, while RIGHT and LEFT are the opening and
	 * closing slides that upDate() advances each frame.
	 */
	static final int STATE_CLOSE	= 0;
	static final int STATE_OPEN		= 1;
	static final int STATE_RIGHT	= 2;
	static final int STATE_LEFT		= 3;

	private static final int BOX_TOP		= 1200;
	private static final int BOX_WIDTH		= 800;
	private static final int BOX_HEIGHT		= 124;
	/**
	 * Fully closed means the 800-pixel-wide tray sits entirely to the left of x = 0.
	 */
	private static final float BOX_CLOSE_X	= -BOX_WIDTH;
	/**
	 * Area where a left flick closes the open tray; both the flick's start and current points must
	 * be inside it.
	 */
	private static final RectF BOX_RECT = new RectF(0, BOX_TOP, BOX_WIDTH, BOX_TOP + 124);
	/**
	 * Pixels moved per frame. Opening from -800 goes -630, -460, -290, -120, then 50, which is
	 * clamped to 0, so a slide takes five frames either way.
	 */
	private static final int BOX_SPEED	= 170;

	private static final int ITEM_WIDTH		= 145;
	private static final int ITEM_HEIGHT	= 130;
	private static final int MAX_ITEM_SLOT	= 5;//アイテムを入れる

	//本数
	static final int JUMP_COUNT	= 9;//雷落ち

	private BattleView mView;
	private BattleActivity mActivity;
	private Bitmap mBoxImg;
	private Bitmap[] mItemImg;
	private Bitmap mBlackImg;
	private Bitmap mItemBtnImg;
	int state 	= STATE_CLOSE;
	private float mBoxScrollX = BOX_CLOSE_X;
	/**
	 * Per slot, true when the item may be pressed; false slots get the black overlay in draw().
	 */
	private boolean[] mButtonFlag = new boolean[MAX_ITEM_SLOT];//ボタンのボタンを押せるか
	/**
	 * Item kind per slot, 1 to 18, with 0 meaning the slot is empty or its code was not
	 * recognised.
	 */
	private int[] mItemNum = new int[MAX_ITEM_SLOT];//アイテムの種類
	private RectF[] mItemRect = new RectF[MAX_ITEM_SLOT];

	/**
	 * Grows only when the local player (user index 0) uses an item, by the activity's itemPointS
	 * for strong kinds and itemPointW otherwise.
	 */
	int itemPoint;//アイテムポイント

	private LibFrameText[] mItemNameLable = new LibFrameText[MAX_ITEM_SLOT];

	//ボタン
	private Rect mItemBtnSrc = new Rect(0,0,128,128);
	/**
	 * Screen rectangle of the open-tray button shown while closed; a tap must both start and end
	 * inside it.
	 */
	private RectF mItemBtnDst = new RectF(310, 1250, 400, 1340);

	String myItem;//自分のセットしたアイテム
	/**
	 * Slot index of the item whose use is pending, or -1 when none; setUseItem and useItem index
	 * mItemNum with it, so they must only run while it holds a slot.
	 */
	int useItemFlag 	= -1;//使用したアイテムフラグ

	//データ保存

	private DataAction mSaveItemAct;


	/**
	 * Loads and scales every bitmap once; the originals are recycled right after scaling so only
	 * the scaled copies stay in memory.
	 */
	public GameItemBox(BattleView view) {

		mView = view;
		mActivity = mView.activity;
		Resources res = mView.resources;

		//枠
		Bitmap img = BitmapFactory.decodeResource(res, mActivity.getId("money_item_bar","drawable"));
		mBoxImg = Bitmap.createScaledBitmap(img, BOX_WIDTH, BOX_HEIGHT, true);
		img.recycle();

		//アイテムの描画配置
		for (int i = 0; i < MAX_ITEM_SLOT; i++) {
			// Slots are 145 pixels apart starting at x = 30, giving left edges 30, 175, 320, 465
			// and 610, so the fifth slot ends at 755 inside the 800-pixel tray.
			int x = i * ITEM_WIDTH + 30;
			mItemRect[i] = new RectF(x, BOX_TOP, x + ITEM_WIDTH, BOX_TOP + ITEM_HEIGHT);
		}

		//アイテム
		mItemImg = new Bitmap[18];
		// Image i holds item kind i + 1, which is why draw() and itemTalk() index with kind - 1.
		for (int i = 0; i < mItemImg.length; i++) {
			img = BitmapFactory.decodeResource(res, res.getIdentifier("money_item" + (i + 1), "drawable", mActivity.getPackageName()));
			mItemImg[i] = Bitmap.createScaledBitmap(img, ITEM_WIDTH, ITEM_HEIGHT, true);
			img.recycle();
		}

		//黒
		img = BitmapFactory.decodeResource(res, mActivity.getId("money_item_black_tb","drawable"));
		mBlackImg = Bitmap.createScaledBitmap(img, ITEM_WIDTH, ITEM_HEIGHT, true);
		img.recycle();

		//ボタン

		if("ja".equals(mView.lang)){
			// The button bitmap is kept at its decoded size; draw() maps its 128x128 source area
			// onto mItemBtnDst instead.
			mItemBtnImg = BitmapFactory.decodeResource(res, mActivity.getId("button_icon_item_ja","drawable"));
		}else{
			mItemBtnImg = BitmapFactory.decodeResource(res, mActivity.getId("button_icon_item_en","drawable"));
		}

    }


    //アップデート
    public void upDate(){

    	//フリック移動
    	switch (state) {
    	// Opening slide: stops at x = 0 and switches to OPEN, which is when slot flags start being
    	// evaluated.
    	case STATE_RIGHT:
    		mBoxScrollX += BOX_SPEED;
    		if (mBoxScrollX > 0) {
    			mBoxScrollX = 0;
    			state = STATE_OPEN;
    		}
    		break;
    	// Closing slide: the overshoot below -800 is clamped before switching to CLOSE, so the
    	// tray never ends up further off-screen.
    	case STATE_LEFT:
    		mBoxScrollX -= BOX_SPEED;
    		if (mBoxScrollX < BOX_CLOSE_X) {
    			mBoxScrollX = BOX_CLOSE_X;
    			state = STATE_CLOSE;
    		}
    		break;
    	}

    	//ボタンのフラグ
    	if (state == STATE_OPEN) {
    		//キャラのアクションが終わったかチェック
    		DataUnit unit = mView.unitData[0];
    		DataUnit mUnit = mView.unitData[1];
    		int scene = mView.scene;
    		boolean atkFlag = mView.battle.battleActionFlag;
    		// A held item is pressable only while the local unit has not chosen an action, is
    		// alive, the view's scene is 3 and no battle action is running; otherwise the final
    		// else disables it.
    		for (int i = 0; i < MAX_ITEM_SLOT; i++) {
    			//アイテムを持っているか
    			if (mItemNum[i] == 0) {
    				// Empty slots are marked true, but draw() skips them and touchUp() also
    				// requires a non-zero kind, so they stay inert.
    				mButtonFlag[i] = true;
    			} else if (!unit.actionSelectFlag && !unit.deathFlag && scene == 3 && !atkFlag) {
    				//アイテムの使用条件を満たすか判断
    				if (mItemNum[i] == 1) {//HP回復弱
        				if(unit.hp < unit.maxHp){//HPが満タンでなければ使える
        					mButtonFlag[i] = true;
        				}else{
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 2) {//HP回復強
        				if(!unit.hpHeal){//まだ使っていなければ使える
        					mButtonFlag[i] = true;
        				}else{
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 3) {//行動弱
        				if(unit.actVal < 1000.0f){//まだ満タンじゃなければつかえる
        					mButtonFlag[i] = true;
        				}else{
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 4) {//行動強
        				if(!unit.actSpdUp){//まだ使っていなければ使える
        					mButtonFlag[i] = true;
        				}else{
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 5) {//必殺弱
        				if (unit.sklVal < 1000.0f) {//満タンじゃなければつかえる
        					mButtonFlag[i] = true;
        				} else {
        					mButtonFlag[i] = false;
        				}
        			} else if(mItemNum[i] == 6) {//必殺強
        				if(!unit.sklSpdUp){//まだ使っていなければ使える
        					mButtonFlag[i] = true;
        				}else{
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 7) {//雷
        				// Thunder, change and cure-all kinds have no extra condition; kinds above
        				// 18 leave the slot's previous flag unchanged.
        				mButtonFlag[i] = true;
        			} else if (mItemNum[i] == 8) {//雷(強)
        				mButtonFlag[i] = true;
        			} else if (mItemNum[i] == 9) {//復活弱
        				if (!unit.revive && !unit.revive2) {//まだ使っていなければ使える
        					mButtonFlag[i] = true;
        				} else {
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 10) {//復活強
        				if (!unit.revive2) {//まだ使っていなければ使える
        					mButtonFlag[i] = true;
        				} else {
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 11) {//暗闇弱
        				if (!mUnit.dark && !mUnit.dark2) {//まだ使っていなければ使える
        					mButtonFlag[i] = true;
        				} else {
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 12) {//暗闇(強)
        				if (!mUnit.dark2) {//まだ使っていなければ使える
        					mButtonFlag[i] = true;
        				} else {
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 13) {//毒
        				if (!mUnit.poison && !mUnit.poison2) {//まだ使っていなければ使える
        					mButtonFlag[i] = true;
        				} else {
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 14) {//毒(強)
        				if (!mUnit.poison2) {//まだ使っていなければ使える
        					mButtonFlag[i] = true;
        				} else {
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 15) {//チェンジ
        				mButtonFlag[i] = true;
        			} else if (mItemNum[i] == 16) {//万能薬
        				mButtonFlag[i] = true;
        			} else if (mItemNum[i] == 17) {//鼠弱
        				if (!unit.rat && !unit.rat2) {//まだ使っていなければ使える
        					mButtonFlag[i] = true;
        				} else {
        					mButtonFlag[i] = false;
        				}
        			} else if (mItemNum[i] == 18) {//鼠強
        				if(!unit.rat2){//まだ使っていなければ使える
        					mButtonFlag[i] = true;
        				}else{
        					mButtonFlag[i] = false;
        				}
        			}

    			} else {
    				// Any slot with an item is disabled while the general use conditions fail, for
    				// example during a running battle action.
    				mButtonFlag[i] = false;
    			}

    		}//for

    	}//if
    }


    //描画
    public void draw(Canvas canvas){

    	// When closed only the open button is drawn; during either slide and when open the tray
    	// and items are drawn at the current scroll offset.
    	if (state == STATE_CLOSE) {
			canvas.drawBitmap(mItemBtnImg, mItemBtnSrc, mItemBtnDst, null);
		} else {
			//ボックス
			canvas.drawBitmap(mBoxImg, mBoxScrollX, BOX_TOP, null);
			for (int i = 0; i < MAX_ITEM_SLOT; i++) {
				if (mItemNum[i] > 0) {
					// Item x is the slot position shifted by the scroll offset, so items slide
					// together with the tray frame.
					float x = mItemRect[i].left + mBoxScrollX;
					canvas.drawBitmap(mItemImg[mItemNum[i] - 1], x, BOX_TOP, null);
					//文字
					if (state == STATE_OPEN) {
						// Names are drawn only when fully open because the labels were placed at
						// fixed, unscrolled positions in init().
						mItemNameLable[i].draw(canvas);
					}
					//黒枠
					if (!mButtonFlag[i]) {
						// The black image is drawn over the item to show that it cannot be pressed
						// right now.
						canvas.drawBitmap(mBlackImg, x, BOX_TOP, null);
					}
				}
			}

		}

    }


    /**
     * A left flick closes the tray: both points must lie in BOX_RECT and the pointer must have
     * moved more than 20 pixels left.
     */
    public void touchMove(PointF startPos, PointF curPos){
    	//左フリックで閉じる
    	if(state == STATE_OPEN && BOX_RECT.contains(startPos.x, startPos.y) && BOX_RECT.contains(curPos.x, curPos.y)) {
			if (curPos.x - startPos.x < -20) {
				closeBox();
			}
		}
    }


    /**
     * A tap counts only when the same enabled slot (or, while closed, the open button) contains
     * both the touch-down and the touch-up point.
     */
    public void touchUp(PointF startPos, PointF curPos){

    	if (state == STATE_OPEN) {
    		DataUnit unit = mView.unitData[0];
    		for (int i = 0; i < MAX_ITEM_SLOT; i++) {
    			//ボタンを押せるなら判定
    			if (mButtonFlag[i] && mItemNum[i] != 0
    					&& mItemRect[i].contains(startPos.x, startPos.y)
    					&& mItemRect[i].contains(curPos.x, curPos.y)) {

    				// Taps during a running battle action, or after the unit already chose an
    				// action, are ignored.
    				if(mView.battle.battleActionFlag)return;//バトル行動中なら抜ける
    				if(unit.actionSelectFlag)return;//行動選択済みなら抜ける

    				// The action is marked as chosen before the pending-item check, so a tap while
    				// another item is pending still uses up the turn's choice.
    				unit.actionSelectFlag = true;
    				//使用中のアイテムがあれば抜ける
    				if (!(useItemFlag == -1))return;
    				useItemFlag = i;

    				//使用アイテムの種類を通信で送る
					int itemNum = mItemNum[i];
					// The item's code string is encoded with the player's user id, for example
					// into "11,3,7,329538203,36,654,17," (see GetEncryptionText), and sent to the
					// other side.
					String key = GetEncryptionText(mView.unitData[0].userId, getItemCode(itemNum));
					mView.libUDP.useItem(key);
        		}
        	}
    	} else if (state == STATE_CLOSE) {
    		if (mItemBtnDst.contains(startPos.x, startPos.y) && mItemBtnDst.contains(curPos.x, curPos.y)) {
    			openBox();
    		}
    	}
    }

	/**
	 * Auto-battle item use: it does nothing while an item is pending, otherwise it tries one
	 * random slot with a one-in-two chance.
	 */
	void autoBattleUseItem(DataUnit unit) {

		if (!(useItemFlag == -1)) return;//使用中なら抜ける

		Random rand = new Random();
		// nextInt(2) returns 0 or 1, so the use is skipped half of the time.
		if (!(rand.nextInt(2) == 0))return;//２分の１で使用

		//リストからアイテムの使用判定
		int useItem;
		// Any of the five slots may be picked, including empty ones, which checkAutoUseItem
		// rejects.
		useItem = rand.nextInt(5);

		//アイテムが使えるか条件判定
		if(!checkAutoUseItem(useItem))return;

		//行動選択済みにする
		mView.unitData[0].actionSelectFlag = true;
		mView.activity.playSE(0);//SE再生

		//使用アイテムフラグ設定
		int itemNum = mItemNum[useItem];
		useItemFlag = useItem;

		//使用アイテムの種類を通信で送る
		String key = GetEncryptionText(mView.unitData[unit.idx].userId, getItemCode(itemNum));
		// The user id for the key comes from the passed unit, while the action-selected flag above
		// is always set on unit 0.
		mView.libUDP.useItem(key);

	}

	/**
	 * Gives the same per-kind answers as the flag logic in upDate() for a single slot, but it does
	 * not consult battleActionFlag.
	 */
	private boolean checkAutoUseItem(int slot) {

		//キャラのアクションが終わったかチェック
		DataUnit unit = mView.unitData[0];
		DataUnit mUnit = mView.unitData[1];
		int scene = mView.scene;

		//アイテムを持っているか
		if (mItemNum[slot] == 0) {
			// An empty slot is never chosen.
			return false;
		} else if (!unit.actionSelectFlag && !unit.deathFlag && scene == 3 ) {

			//アイテムの使用条件を満たすか判断
			if (mItemNum[slot] == 1) {//HP回復弱
				if(unit.hp < unit.maxHp){//HPが満タンでなければ使える
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 2) {//HP回復強
				if(!unit.hpHeal){//まだ使っていなければ使える
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 3) {//行動弱
				if(unit.actVal < 1000.0f){//まだ満タンじゃなければつかえる
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 4) {//行動強
				if(!unit.actSpdUp){//まだ使っていなければ使える
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 5) {//必殺弱
				if (unit.sklVal < 1000.0f) {//満タンじゃなければつかえる
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 6) {//必殺強
				if(!unit.sklSpdUp){//まだ使っていなければ使える
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 7) {//雷
				return true;
			} else if (mItemNum[slot] == 8) {//雷(強)
				return true;
			} else if (mItemNum[slot] == 9) {//復活弱
				if (!unit.revive && !unit.revive2) {//まだ使っていなければ使える
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 10) {//復活強
				if (!unit.revive2) {//まだ使っていなければ使える
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 11) {//暗闇弱
				if (!mUnit.dark && !mUnit.dark2) {//まだ使っていなければ使える
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 12) {//暗闇(強)
				if (!mUnit.dark2) {//まだ使っていなければ使える
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 13) {//毒
				if (!mUnit.poison && !mUnit.poison2) {//まだ使っていなければ使える
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 14) {//毒(強)
				if (!mUnit.poison2) {//まだ使っていなければ使える
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 15) {//チェンジ
				return true;
			} else if (mItemNum[slot] == 16) {//万能薬
				return true;
			} else if (mItemNum[slot] == 17) {//鼠弱
				if (!unit.rat && !unit.rat2) {//まだ使っていなければ使える
					return true;
				}
				return false;
			} else if (mItemNum[slot] == 18) {//鼠強
				if(!unit.rat2){//まだ使っていなければ使える
					return true;
				}
				return false;
			}

		} else {
			return false;
		}

		// Reached only for kinds outside 1 to 18.
		return false;
	}


	/**
	 * Builds the action for the pending item; useItemFlag must hold a slot here, or the index -1
	 * throws.
	 */
	public void setUseItem(){

		//アイテムデータ保存処理
		//アイテムに種類を判定
		int itemKind = mItemNum[useItemFlag];
		int slideX = 0;
		//蘇生(弱)時のランダム処理
		if (itemKind == 9) {
			Random rand = new Random();
			// Only weak revive gets a random 0 or 1, carried to the receiver in the action's
			// slideX field.
			if(!(rand.nextInt(2) == 0)) slideX = 1;//フラグ
		}

		mSaveItemAct =  new DataAction();
		// Action kinds are item kinds shifted by two, for example HP heal weak (1) becomes action
		// kind 3.
		mSaveItemAct.kind = itemKind + 2;
		mSaveItemAct.userIdx = 0;
		mSaveItemAct.slideX = slideX;

		sendItemAction();
	}

	/**
	 * The host appends the saved action to its own battle list; a client sends kind and slideX
	 * over UDP instead, so setUseItem must run first to fill mSaveItemAct.
	 */
	public void sendItemAction(){
		if (mView.hostFlag) {
			mView.battle.actionList.add(mSaveItemAct);
		}else{
			mView.libUDP.sendAction(mSaveItemAct.kind, mSaveItemAct.slideX, 0);
		}
	}

    //アイテムボックスを開く
    private void openBox(){
    	// Opening only starts from CLOSE; the slide itself is done by upDate().
    	if (state == STATE_CLOSE) {

    		//メニューを開く音
    		mView.activity.playSE(1);

    		state = STATE_RIGHT;

    	}
    }


    //アイテムボックスを閉じる
    public void closeBox(){

    	// Closing only starts from OPEN.
    	if(state == STATE_OPEN){

    		//閉じる音
    		mView.activity.playSE(1);

    		state = STATE_LEFT;
    		// All slots are disabled at once so the items show the black overlay while sliding
    		// away, until upDate() evaluates them again after a reopen.
    		for (int i = 0; i < MAX_ITEM_SLOT; i++) {
    			mButtonFlag[i] = false;
    		}
    	}
    }


    //アイテムボックスの強制リセット
    void closeBoxAbs(){

		// Resets straight to the closed position with no slide and no sound.
		mBoxScrollX = BOX_CLOSE_X;
		state = STATE_CLOSE;
		for (int i = 0; i < MAX_ITEM_SLOT; i++) {
			mButtonFlag[i] = false;
		}

	}

    //アイテム使用時
    public void useItem(int userIdx, int itemKind, int randNum) {
    	//アイテムの使用状況をポイントとして使えるようにする
    	if(userIdx == 0){
    		// Strong kinds plus change (15) and cure-all (16) count as strong for item points; all
    		// other kinds add the weak amount.
    		if (itemKind == 2 || itemKind == 4 || itemKind == 6
    				|| itemKind == 8 || itemKind == 10 || itemKind == 12
    				|| itemKind == 14 || itemKind == 15 || itemKind == 16 || itemKind == 18) {
    			itemPoint += mView.activity.itemPointS;
    		}else{
    			itemPoint += mView.activity.itemPointW;
    		}
    	}

		itemTalk(userIdx, itemKind);
		//エフェクト
		int target = getItemTarget(userIdx, itemKind);
		// The target is the user for self-help kinds and the opposing unit for the rest (see
		// getItemTarget).
		DataUnit unit = mView.unitData[target];
		// Effect ids follow the item kind offset by 15; the two revive kinds get no effect here.
		if (itemKind != 9 && itemKind != 10) {
			mView.effect.setEffect(15 + itemKind, unit);
		}

		DataUnit aUnit = mView.unitData[userIdx];
		if (itemKind == 1) {//HP回復弱

			mActivity.playSE(6);

			// Heals 30% of max HP, for example max HP 500 gives 150.
			int hpHeal = (int) (unit.maxHp * 0.3f);
			mView.damage.setDamage(target, hpHeal);

		} else if (itemKind == 2) {//HP回復強
			mActivity.playSE(6);

			unit.hpHeal = true;
		} else if (itemKind == 3) {//行動弱

			mActivity.playSE(18);

			mView.battle.upDateAct(unit, 300);

		} else if (itemKind == 4) {//行動強

			mView.activity.playSE(18);

			unit.actSpdUp = true;

		} else if (itemKind == 5) {//必殺弱

			mView.activity.playSE(18);
			mView.battle.upDateSkl(unit, 300);

		} else if (itemKind == 6) {//必殺強

			mView.activity.playSE(18);

			unit.sklSpdUp = true;
		} else if (itemKind == 7) {//雷

			mView.activity.playSE(19);

			// Thunder damage is negative and scaled from the target's max HP: with max HP 500 weak
			// deals -50 and strong (0.7f below) deals -350.
			int hpVal = -(int) (unit.maxHp * 0.1f);

			mView.damage.setDamage(target, hpVal);

		} else if (itemKind == 8) {//雷(強)

			mView.activity.playSE(19);

			int hpVal = -(int) (unit.maxHp * 0.7f);

			mView.damage.setDamage(target, hpVal);

		} else if (itemKind == 9) {//復活弱

			mView.activity.playSE(6);

			unit.revive = true;
			// randNum is the random flag that setUseItem put in slideX for weak revive.
			unit.reviveFlag = randNum;

		} else if (itemKind == 10) {//復活強

			mView.activity.playSE(6);

			unit.revive = false;
			unit.revive2 = true;

		} else if (itemKind == 11) {//暗闇

			mView.activity.playSE(5);//暗闇音

			unit.dark = true;
			// Weak darkness lasts five counts, ticked down in upDateDebuf; strong darkness
			// replaces the weak flag and sets no count.
			unit.darkCount = (int)(5);

		} else if (itemKind == 12) {//暗闇

			mView.activity.playSE(5);//暗闇音

			unit.dark = false;
			unit.dark2 = true;

		} else if (itemKind == 13) {//毒

			mView.activity.playSE(5);//暗闇音

			unit.poison = true;

			unit.poisonCount = (int)(5);

		} else if (itemKind == 14) {//毒

			mView.activity.playSE(5);//暗闇音

			unit.poison = false;
			unit.poison2 = true;

			unit.poisonCount = (int)(5);
		} else if (itemKind == 15) {//チェンジ

			mView.activity.playSE(20);

			// Change swaps special gauges between user and target, then refreshes both with zero
			// added.
			float changeSkl = aUnit.sklVal;
			aUnit.sklVal = unit.sklVal;
			unit.sklVal = changeSkl;

			mView.battle.upDateSkl(aUnit, 0);
			mView.battle.upDateSkl(unit, 0);
		} else if (itemKind == 16) {//万能薬

			mView.activity.playSE(18);//行動強

			mView.activity.playSE(6);//HP回復強

			// Cure-all heals the full max HP, fills both gauges to 1000 and clears darkness and
			// poison of both strengths.
			mView.damage.setDamage(target, unit.maxHp);

			mView.battle.upDateAct(unit, 1000.0f);
			mView.battle.upDateSkl(unit, 1000.0f);

			unit.dark = false;
			unit.dark2 = false;
			unit.poison = false;
			unit.poison2 = false;
		} else if (itemKind == 17) {//鼠

			mView.activity.playSE(21);//ネズミ音

			unit.rat = true;
		} else if (itemKind == 18) {//鼠強

			mView.activity.playSE(21);//ネズミ音

			unit.rat = false;
			unit.rat2 = true;

		}

		//使用したアイテムを消す
		if(userIdx == 0){
			// Only the local player's use empties a slot; the opponent's uses arrive with another
			// userIdx and leave this tray unchanged.
			mItemNum[useItemFlag] = 0;
			useItemFlag = -1;
		}

	}


    public void itemTalk(int userIdx, int itemKind){

    	// Shows the used item's icon in the message box of the user who used it; itemKind must be
    	// 1 to 18.
    	Bitmap bit = mItemImg[itemKind - 1];

		mView.msgBox.setTalk(userIdx, bit);

    }

    public void upDateDebuf(DataUnit unit){

		// Effects tick only for a unit whose actionFlag is set.
		if(!unit.actionFlag)return;

		//毒
		if (unit.poison || unit.poison2) {
			mView.activity.playSE(5);//暗闇音

			float damageGauge = 0;
			if (unit.poison) {
				// Weak poison takes 3% of max HP per tick, strong 18%.
				damageGauge = 0.03f;
			} else if (unit.poison2) {
				damageGauge = 0.18f;
			}

			//生命力が減る
			int number = -(int) (unit.maxHp * damageGauge);
			// At least 1 HP is always lost: max HP 20 at 3% gives 0.6, truncated to 0, then forced
			// to -1.
			if(number > -1) number = -1;

			mView.damage.setPoison(unit.idx, number);

			//ターン数減らす
			unit.poisonCount--;
			// When the shared count runs out, both poison strengths end together.
			if (unit.poisonCount <= 0) {
				unit.poison = false;//毒終わり
				unit.poison2 = false;//毒終わり
			}

		}

		//ダークネスのターンカウント
		if (unit.dark) {
			//ターン数減らす
			unit.darkCount--;
			// Only weak darkness counts down here.
			if (unit.darkCount <= 0) {
				unit.dark = false;//暗闇終わり
			}

		}


    }


    /**
     * Fills slots from myItem, which must be set before this runs; for example
     * "-item0_1w--item0_6s" puts kind 1 in slot 0 and kind 8 in slot 1.
     */
    public void init(){

    	//アイテム入れる
		String[] item = myItem.split("-"); // ハイフン区切りで分離
		// Empty pieces are skipped, so filled slots are packed from slot 0 with no gaps.
		int count = 0;
		for (int i = 0; i < item.length; i++) {
			if (!item[i].equals("")) {//　もしデータが無ければスルー

				int itemNum = getItemNum(item[i]);
				mItemNum[count] = itemNum;
	    		//ボタン名前をつける
				mItemNameLable[count] = new LibFrameText(15);
				// Label centre x is slot left edge (count * 145 + 32) plus 76, for example 108 for
				// slot 0, at y 1290.
				mItemNameLable[count].setCenterText(getItemName(itemNum), count * ITEM_WIDTH + 32 + 76.0f, 1290.0f);
				count++;
			}
		}

    }

    /**
     * Maps an item code to its kind 1 to 18; unknown codes give 0. getItemCode is the reverse
     * mapping.
     */
    private int getItemNum(String item){
    	int itemNum = 0;
    	if(item.equals("item0_1w")){
    		itemNum = 1;
    	} else if (item.equals("item0_1s")) {
    		itemNum = 2;
    	} else if (item.equals("item12_1w")) {
    		itemNum = 3;
    	} else if (item.equals("item12_1s")) {
    		itemNum = 4;
    	} else if (item.equals("item12_2w")) {
    		itemNum = 5;
    	} else if (item.equals("item12_2s")) {
    		itemNum = 6;
    	} else if (item.equals("item0_6w")) {
    		itemNum = 7;
    	} else if (item.equals("item0_6s")) {
    		itemNum = 8;
    	} else if (item.equals("item0_2w")) {
    		itemNum = 9;
    	} else if (item.equals("item0_2s")) {
    		itemNum = 10;
    	} else if (item.equals("item0_5w")) {
    		itemNum = 11;
      	} else if (item.equals("item0_5s")) {
      		itemNum = 12;
	   	} else if (item.equals("item0_3w")) {
	   		itemNum = 13;
		} else if (item.equals("item0_3s")) {
			itemNum = 14;
		} else if (item.equals("item0_4s")) {
			itemNum = 15;
		} else if (item.equals("item0_7s")) {
			itemNum = 16;
		} else if (item.equals("item0_8w")) {
			itemNum = 17;
		} else if (item.equals("item0_8s")) {
			itemNum = 18;
		}
    	return itemNum;
    }

    /**
     * Unknown kinds give an empty name; the language is read from the activity, not from the view
     * as in the constructor.
     */
    public String getItemName(int itemNum){//アイテム番号を入れたらアイテムの名前が帰る。

    	String itemName = "";

		// Any language other than "ja", including null, uses the English names.
		if ("ja".equals(mView.activity.lang)) {
			if (itemNum == 1) {
				itemName = "HP回復(弱)";
			} else if (itemNum == 2) {
				itemName = "HP回復(強)";
			} else if (itemNum == 3) {
				itemName = "行動回復(弱)";
			} else if (itemNum == 4) {
				itemName = "行動回復(強)";
			} else if (itemNum == 5) {
				itemName = "必殺回復(弱)";
			} else if (itemNum == 6) {
				itemName = "必殺回復(強)";
			} else if (itemNum == 7) {
				itemName = "サンダー(弱)";
			} else if (itemNum == 8) {
				itemName = "サンダー(強)";
			} else if (itemNum == 9) {
				itemName = "蘇生(弱)";
			} else if (itemNum == 10) {
				itemName = "蘇生(強)";
			} else if (itemNum == 11) {
				itemName = "暗闇(弱)";
			} else if (itemNum == 12) {
				itemName = "暗闇(強)";
			} else if (itemNum == 13) {
				itemName = "毒(弱)";
			} else if (itemNum == 14) {
				itemName = "毒(強)";
			} else if (itemNum == 15) {
				itemName = "チェンジ";
			} else if (itemNum == 16) {
				itemName = "万能薬";
			} else if (itemNum == 17) {
				itemName = "窮鼠(弱)";
			} else if (itemNum == 18) {
				itemName = "窮鼠(強)";
			}

		} else {
			if (itemNum == 1) {
				itemName = "Heal(w)";
			} else if (itemNum == 2) {
				itemName = "Heal(s)";
			} else if (itemNum == 3) {
				itemName = "Turn(w)";
			} else if (itemNum == 4) {
				itemName = "Turn(s)";
			} else if (itemNum == 5) {
				itemName = "SP(w)";
			} else if (itemNum == 6) {
				itemName = "SP(s)";
			} else if (itemNum == 7) {
				itemName = "Thunder(w)";
			} else if (itemNum == 8) {
				itemName = "Thunder(s)";
			} else if (itemNum == 9) {
				itemName = "Revive(w)";
			} else if (itemNum == 10) {
				itemName = "Revive(s)";
			} else if (itemNum == 11) {
				itemName = "Darkness(w)";
			} else if (itemNum == 12) {
				itemName = "Darkness(s)";
			} else if (itemNum == 13) {
				itemName = "Poison(w)";
			} else if (itemNum == 14) {
				itemName = "Poison(s)";
			} else if (itemNum == 15) {
				itemName = "Change(s)";
			} else if (itemNum == 16) {
				itemName = "HealStatus(s)";
			} else if (itemNum == 17) {
				itemName = "Rat(w)";
			} else if (itemNum == 18) {
				itemName = "Rat(s)";
			}
		}

    	return itemName;
    }


    //=======================================アイテム暗号化========================================


	private String GetEncryptionText(int meId, String text) {

		//31で割った商と余りに分解
		long meId10 = meId / 31;
		// The user id is split into quotient and remainder by 31; for example id 100 gives 3 and
		// 7.
		long meId1 = meId % 31;

		//区切りごとの値
		long[] text10 = new long[2];
		// Room for two segments, the parts of the code before and after its underscore.
		long[] text1 = new long[2];
		String[] textWord = new String[2];
		for (int i = 0; i < 2; i++) {
			textWord[i] = "";
			text10[i] = 0;
			text1[i] = 0;
		}

		int textNum = 0;//区切り数

		//文字分解
		for (int i = 0; i < text.length(); i++) {

			String textData = String.valueOf(text.charAt(i));//1つの字

			// An underscore closes the current segment: its digit string is parsed, multiplied by
			// 7 and split by 41.
			if ("_".equals(textData)) {
				//配列が大きければ無視
				if (textNum < 2) {
					//アルファベットを数字に変えて7倍をかける
					long textWord41 = Long.parseLong(textWord[textNum]) * 7;

					//41で割った商と余りに分解
					text10[textNum] = textWord41 / 41;
					// For "item0_1w" the first segment digits are "1930152337"; times 7 gives
					// 13511066359, which splits into 329538203 and remainder 36.
					text1[textNum] = textWord41 % 41;

					textNum++;
				}

			} else {//_以外ならテキストを入れる

				// Each character adds two digits (every value from GetAlphabetNum is two digits),
				// for example "i" appends "19".
				textWord[textNum] += String.valueOf(GetAlphabetNum(String.valueOf(text.charAt(i))));

			}
		}


		//_の後文字だったら
		if(textNum == 1){
			//アルファベットを数字に変えて7倍
			long textWord41 = Long.parseLong(textWord[textNum]) * 7;

			//41で割った商と余りに分解
			text10[textNum] = textWord41 / 41;
			// The second segment has no trailing underscore, so it is finished here: "1w" gives
			// "3833", times 7 is 26831, which splits into 654 and 17.
			text1[textNum] = textWord41 % 41;
		}


		//チェックサムの計算
		long key = meId10 + meId1;

		// The checksum is the sum of all quotients and remainders: 3 + 7 + 329538203 + 36 + 654 +
		// 17 = 329538920.
		for(int i = 0; i <= textNum; i++){

			key += text10[i] + text1[i];

		}

		//チェックサム
		key = key % 37;
		// The checksum is taken modulo 37, and 329538920 % 37 = 11.
		String decrypt = null;

		//ID
		decrypt = String.valueOf(key);
		// Output order is checksum, id quotient, id remainder, then a quotient and remainder per
		// segment, each followed by a comma.
		decrypt += "," + String.valueOf(meId10);
		decrypt += "," + String.valueOf(meId1);
		decrypt += ",";

		//文字
		for(int i = 0; i <= textNum; i++){

			decrypt += String.valueOf(text10[i]);
			decrypt += "," + String.valueOf(text1[i]);
			decrypt += ",";
		}


		// For id 100 and "item0_1w" the result is "11,3,7,329538203,36,654,17,".
		return decrypt;

	}


    //アルファベットを数字に変えて
    private int GetAlphabetNum(String alphabet){

    	// Letters a to z map to 11 to 36 and digits 0 to 9 to 37 to 46, so every known character
    	// is two digits; anything else gives 0.
    	int num = 0;
		if (alphabet.equals("a")) {
			num = 11;
		} else if (alphabet.equals("b")) {
			num = 12;
		} else if (alphabet.equals("c")) {
			num = 13;
		} else if (alphabet.equals("d")) {
			num = 14;
		} else if (alphabet.equals("e")) {
			num = 15;
		} else if (alphabet.equals("f")) {
			num = 16;
		} else if (alphabet.equals("g")) {
			num = 17;
		} else if (alphabet.equals("h")) {
			num = 18;
		} else if (alphabet.equals("i")) {
			num = 19;
		} else if (alphabet.equals("j")) {
			num = 20;
		} else if (alphabet.equals("k")) {
			num = 21;
		} else if (alphabet.equals("l")) {
			num = 22;
		} else if (alphabet.equals("m")) {
			num = 23;
		} else if (alphabet.equals("n")) {
			num = 24;
		} else if (alphabet.equals("o")) {
			num = 25;
		} else if (alphabet.equals("p")) {
			num = 26;
		} else if (alphabet.equals("q")) {
			num = 27;
		} else if (alphabet.equals("r")) {
			num = 28;
		} else if (alphabet.equals("s")) {
			num = 29;
		} else if (alphabet.equals("t")) {
			num = 30;
		} else if (alphabet.equals("u")) {
			num = 31;
		} else if (alphabet.equals("v")) {
			num = 32;
		} else if (alphabet.equals("w")) {
			num = 33;
		} else if (alphabet.equals("x")) {
			num = 34;
		} else if (alphabet.equals("y")) {
			num = 35;
		} else if (alphabet.equals("z")) {
			num = 36;
		} else if (alphabet.equals("0")){
			num = 37;
		}else if (alphabet.equals("1")){
			num = 38;
		}else if (alphabet.equals("2")){
			num = 39;
		}else if (alphabet.equals("3")){
			num = 40;
		}else if (alphabet.equals("4")){
			num = 41;
		}else if (alphabet.equals("5")){
			num = 42;
		}else if (alphabet.equals("6")){
			num = 43;
		}else if (alphabet.equals("7")){
			num = 44;
		}else if (alphabet.equals("8")){
			num = 45;
		}else if (alphabet.equals("9")){
			num = 46;
		}

    	return num;
    }


    //メモリ解放
	public void release(){

		// Recycles every bitmap and nulls the field, so draw() must not run after this.
		if(mBoxImg != null){
			mBoxImg.recycle();
			mBoxImg = null;
		}

		if(mItemImg != null){
			for(Bitmap b : mItemImg){
				if(b != null) b.recycle();
			}
			// Null entries are skipped in case loading stopped part way through the array.
			mItemImg = null;
		}

		if(mItemBtnImg != null){
			mItemBtnImg.recycle();
			mItemBtnImg = null;
		}

		if(mBlackImg != null){
			mBlackImg.recycle();
			mBlackImg = null;
		}

	}


	/**
	 * Reverse of getItemNum; kinds outside 1 to 18 give an empty code.
	 */
	private String getItemCode(int itemNum){
		String data = "";

		if(itemNum == 1){
			data = "item0_1w";
		}else if (itemNum == 2){
			data = "item0_1s";
		}else if (itemNum == 3){
			data = "item12_1w";
		}else if (itemNum == 4){
			data = "item12_1s";
		}else if (itemNum == 5){
			data = "item12_2w";
		}else if (itemNum == 6){
			data = "item12_2s";
		}else if (itemNum == 7){
			data = "item0_6w";
		}else if (itemNum == 8){
			data = "item0_6s";
		}else if (itemNum == 9){
			data = "item0_2w";
		}else if (itemNum == 10){
			data = "item0_2s";
		}else if (itemNum == 11){
    		data = "item0_5w";
    	}else if (itemNum == 12){
    		data = "item0_5s";
    	}else if (itemNum == 13){
    		data = "item0_3w";
    	}else if (itemNum == 14){
    		data = "item0_3s";
    	}else if (itemNum == 15){
    		data = "item0_4s";
    	}else if (itemNum == 16){
    		data = "item0_7s";
    	}else if (itemNum == 17){
    		data = "item0_8w";
    	}else if (itemNum == 18){
    		data = "item0_8s";
    	}

		return data;
	}

	/**
	 * Returns a unit index, assuming userIdx is 0 or 1.
	 */
	private int getItemTarget(int userIdx, int itemKind){

		//対象ユニット
		int tgtPlayer = 0;

		//相手か自分か
		if (itemKind == 1 || itemKind == 2 || itemKind == 3
				|| itemKind == 4 || itemKind == 5 || itemKind == 6
				|| itemKind == 9 || itemKind == 10 || itemKind == 16 || itemKind == 17 || itemKind == 18) {
			// Listed kinds (heals, gauges, revives, cure-all, rat) help the user; all others act
			// on the opponent.
			tgtPlayer = 1;
		} else {
			tgtPlayer = 0;
		}

		// Tracing both branches: for self-help kinds the result equals userIdx, for the others it
		// is the other index, so user 0 with thunder targets 1.
		if (userIdx == 0){
			if (tgtPlayer == 0) {
				tgtPlayer = 1;
			} else {
				tgtPlayer = 0;
			}
		}else{
			if (tgtPlayer == 1) {
				tgtPlayer = 1;
			} else {
				tgtPlayer = 0;
			}
		}

		// Always 0 or 1, the index into mView.unitData.
		return tgtPlayer;
	}

}
