/*
 * Runs the in-battle item tray that slides in from the left edge of the screen. initData loads the
 * images and builds one button per item in the local player's deck string. Each frame, upDate
 * moves the slide animation and counts down an item-request timeout, and draw renders the tray.
 * The touch handlers open or close the tray and turn a tapped, usable item into a command through
 * createItemCommand, which stores the command on the local unit, blocks further picks and sends a
 * request text through udp. setItemCommand then completes that command: it hides the button,
 * removes the item from the unit's list, and either queues the command (host) or sends it.
 */
package jp.peldavio.crashmulti;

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
import java.util.Random;

class GameItemBox {

	/**
	 * Tray states: CLOSE is hidden, OPEN is at rest, RIGHT is sliding in and LEFT is sliding out;
	 * draw and the touch handlers branch on them.
	 */
	private static final int STATE_CLOSE = 0;
	private static final int STATE_OPEN = 1;
	private static final int STATE_RIGHT = 2;
	private static final int STATE_LEFT = 3;
	/**
	 * Tray geometry in screen units; BOX_WIDTH is also the distance the tray travels between fully
	 * hidden and fully shown.
	 */
	private static final int BOX_WIDTH = 800;
	private static final int BOX_HEIGHT = 114;
	private static final int BOX_LEFT = 0;
	private static final int BOX_TOP = 1236;
	/**
	 * Distance moved per upDate call, so an 800-wide slide takes 8 calls.
	 */
	private static final int BOX_SCROLL_SPEED = 100;

	private int mState = STATE_CLOSE;
	private DataImg mBoxBackImg;
	DataBtn openBtn;
	private RectF mBoxTouchRect;
	/**
	 * Horizontal offset of the tray: -800 is fully off-screen to the left and 0 is fully shown; it
	 * starts hidden.
	 */
	private int mBoxScrollX = BOX_LEFT - BOX_WIDTH;
	private ArrayList<DataBtn> mItemBtnList;
	private ArrayList<Bitmap> mItemIconBmpList;
	private MainView mView;
	private boolean mIsItemServer;//アイテム使用中
	/**
	 * Calls left before the item-request lock clears; createItemCommand sets it to 45.
	 */
	private int mItemServerWaitCount;
	/**
	 * When set, canUseItem refuses every item.
	 */
	boolean isGameEnd;

	GameItemBox(MainView view) {
		mView = view;
	}

	/**
	 * Moves the offset by 100 per call and clamps it at the end. From -800 the tray reaches 0 on
	 * the 8th call and becomes OPEN; sliding left from 0, it reaches -800 and becomes CLOSE.
	 */
	void upDate() {
		if (mState == STATE_RIGHT) {
			mBoxScrollX += BOX_SCROLL_SPEED;
			if (mBoxScrollX >= BOX_LEFT) {
				mBoxScrollX = BOX_LEFT;
				mState = STATE_OPEN;
			}

		} else if (mState == STATE_LEFT) {
			mBoxScrollX -= BOX_SCROLL_SPEED;
			if (mBoxScrollX <= BOX_LEFT - BOX_WIDTH) {
				mBoxScrollX = BOX_LEFT - BOX_WIDTH;
				mState = STATE_CLOSE;
			}
		}
		if (mIsItemServer) {
			// Post-decrement: with a count of 45, the lock clears on the 46th call and
			// isCommandSelect is reset so the player may choose again.
			if (mItemServerWaitCount-- <= 0) {
				mIsItemServer = false;
				mView.getMy().isCommandSelect = 0;
			}
		}
	}

	/**
	 * In OPEN, each button is drawn at its own position and darkened when canUseItem rejects it.
	 * While sliding, buttons are drawn shifted by the scroll offset and stay dark as openBox or
	 * closeBox left them.
	 */
	void draw(Canvas gc) {

		if (mState == STATE_CLOSE) {
			return;
		}

		mBoxBackImg.draw(mBoxScrollX, 0, gc, null);
		if (mState == STATE_OPEN) {
			for (DataBtn item : mItemBtnList) {
				item.isDark = !canUseItem(item.itemNum);
				item.draw(gc);
			}
		} else {
			for (DataBtn item : mItemBtnList) {
				item.draw(mBoxScrollX, 0, gc);
			}
		}

	}

	/**
	 * Only in OPEN: a drag that starts inside the tray rectangle and moves more than 20 units to
	 * the left closes the tray.
	 */
	void touchMove(PointF start, PointF now) {

		if (mState != STATE_OPEN) {
			return;
		}

		if (mBoxTouchRect.contains(start.x, start.y)
				&& (now.x - start.x < -20)) {
			closeBox();
			return;
		}

	}

	/**
	 * The open button is checked only when the tray is CLOSE. Item taps count only in OPEN, in
	 * scene 3, while the unit is alive and has not yet chosen an action.
	 */
	void touchUp(PointF start, PointF now) {

		if (mState == STATE_CLOSE) {
			if (openBtn.isTouch(start, now)) {
				openBox();
				return;
			}
		}

		if (mState != STATE_OPEN) {
			return;
		}

		DataUnit my = mView.getMy();
		if (my.isCommandSelect == 1 || my.isDeath
				|| mView.scene != 3) {
			return;
		} //死亡、または行動選択済みの場合は無視

		int itemNum = 0;
		for (DataBtn item : mItemBtnList) {
			if (item.isTouch(start, now)) {
				itemNum = item.itemNum;
				break;
			}
		}
		// 0 means no button was hit, because getItemNum gives buttons only numbers from 1 to 18.
		if (itemNum == 0) {
			return;
		}
		if (!canUseItem(itemNum)) {
			return;
		}
		createItemCommand(itemNum);
	}

	/**
	 * Picks an item for an auto-controlled unit. A dead unit tries weak revive (targeting player
	 * index myIdx), then strong revive, with no canUseItem check. A living unit uses an item only
	 * on a 1-in-3 roll and only if the randomly drawn item passes canUseItem.
	 */
	void autoBattleUseItem(DataUnit autoUnit) {

		ArrayList<Integer> itemNumList = autoUnit.itemNumList;

		if (autoUnit.isCommandSelect == 1 || itemNumList.size() <= 0) {
			return;
		}

		if (autoUnit.isDeath) { //死亡の場合は蘇生コマンドを決定
			GameBattle battle = mView.battle;
			if (autoUnit.haveRevive) {
				battle.myTargetKind = 0;
				battle.myTargetIdx = mView.myIdx;
				createItemCommand(9);

			} else if (autoUnit.haveRevive2) {
				createItemCommand(10);
			}
			return;
		}

		Random myRand = new Random();
		// nextInt(3) returns 0, 1 or 2, and only 0 goes on.
		if (myRand.nextInt(3) != 0) {
			return;
		} //67パーの確率で使用しない

		int itemNum = itemNumList.get(myRand.nextInt(itemNumList.size()));
		if (!canUseItem(itemNum)) {
			return;
		} //使用できない場合は行動選択しない

		createItemCommand(itemNum);

	}

	/**
	 * Synchronized so two callers cannot both pass the mIsItemServer check; the lock then holds
	 * for 45 upDate calls. The command kind is 100 plus the item number (item 7 gives 107), which
	 * setItemCommand reverses. Weak revive sets result 1 on two of three rolls, strong revive
	 * always sets it, and other items leave result at the DataCommand default.
	 */
	synchronized void createItemCommand(int itemNum) {

		if (mIsItemServer) {
			return;
		}
		mItemServerWaitCount = 45; //タイムアウトまでのカウント
		mIsItemServer = true; //タイムアウトするまで複数回は選択できない

		mView.sound.playSE(0); //SE再生

		int targetKind;
		DataUnit my = mView.getMy();
		DataCommand command = new DataCommand();
		command.kind = 100 + itemNum;
		command.userKind = 0;
		command.userIdx = mView.myIdx;
		targetKind = getUseItemTargetKind(my, itemNum);
		command.targetKind = targetKind;
		command.targetIdx = mView.battle.myTargetIdx;
		if (itemNum == 9) {
			Random rand = new Random();
			if (rand.nextInt(3) != 0) {
				command.result = 1f;
			}
		} else if (itemNum == 10) {
			command.result = 1f;
		}
		// setItemCommand reads this saved command later, and isCommandSelect 1 makes canUseItem
		// and touchUp reject further picks.
		my.saveCommand = command;
		my.isCommandSelect = 1;
		// The request carries the user id and the item code, combined by GetEncryptionText.
		String text = GetEncryptionText(mView.getMy().userId,
				getItemCode(itemNum));
		mView.udp.sendItemServer(text);

	}

	/**
	 * Must follow createItemCommand, since it reads my.saveCommand. It hides every button with
	 * that item number but removes only the first matching entry from itemNumList, so duplicates
	 * stay usable by autoBattleUseItem. It clears the request lock but leaves isCommandSelect at
	 * 1.
	 */
	void setItemCommand() {

		DataUnit my = mView.getMy();
		DataCommand command = my.saveCommand;
		int itemNum = command.kind - 100;

		for (DataBtn item : mItemBtnList) {
			if (item.itemNum == itemNum) {
				item.isHidden = true;
			}
		} //UIのアイテムを消す

		ArrayList<Integer> itemNumList = my.itemNumList;
		for (int i = 0; i < itemNumList.size(); i++) {
			if (itemNum == itemNumList.get(i)) {
				itemNumList.remove(i);
				break;
			}
		} //内部数値のアイテム番号を消す

		mIsItemServer = false;

		// The host inserts the command at the head of commandList; any other peer sends it through
		// udp.
		if (mView.isHost()) { //ホストの場合
			mView.battle.commandList.add(0, command);

		} else {
			mView.udp.sendCommand(command);
		}

	}

	/**
	 * Icons are indexed by item number minus 1, so only 1 to 18 are valid; sets the unit's
	 * itemTalkCount to 90.
	 */
	void setItemIconTalk(DataUnit unit, int itemNum) {
		Bitmap bmp = mItemIconBmpList.get(itemNum - 1);
		unit.itemTalkIconImg.setBmp(bmp);
		unit.itemTalkCount = 90;
	}

	/**
	 * Does nothing only when already OPEN. From LEFT it reverses direction mid-slide, because
	 * upDate carries on from the current offset. All buttons are darkened until draw in OPEN
	 * recomputes them.
	 */
	private void openBox() {

		if (mState == STATE_OPEN) {
			return;
		}
		mState = STATE_RIGHT;
		mView.sound.playSE(2);

		for (DataBtn item : mItemBtnList) {
			item.isDark = true;
		}

	}

	/**
	 * Mirror of openBox: from RIGHT it reverses the slide, and it does nothing only when already
	 * CLOSE.
	 */
	void closeBox() {
		if (mState == STATE_CLOSE) {
			return;
		}
		mState = STATE_LEFT;
		mView.sound.playSE(2);

		for (DataBtn item : mItemBtnList) {
			item.isDark = true;
		}

	}

	/**
	 * A tray still sliding in (RIGHT) counts as open here, so this call closes it.
	 */
	void openCloseBox() {
		if (mState == STATE_CLOSE || mState == STATE_LEFT) {
			openBox();
		} else {
			closeBox();
		}

	}

	boolean isClosed() {
		return (mState == STATE_CLOSE);
	}

	/**
	 * First applies the general gates: request pending, action already chosen, dead, scene other
	 * than 3, or game ended. Then it checks the item against the current target from
	 * battle.myTargetKind (0 is playerList, anything else is enemyList) and myTargetIdx. The
	 * target is looked up for area items too, so the index must be valid for that list. Unknown
	 * numbers return false, and 16 passes once the gates pass.
	 */
	private boolean canUseItem(int itemNum) {

		boolean canUse = true;

		if (mIsItemServer) {
			canUse = false;
		} //アイテム使用中
		DataUnit my = mView.getMy();
		if (my.isCommandSelect == 1 || my.isDeath
				|| mView.scene != 3 || isGameEnd) {
			canUse = false;
		} //死亡、または行動選択済みの場合は無視

		if (!canUse) {
			return false;
		}

		ArrayList<DataUnit> playerList = mView.playerList;
		ArrayList<DataUnit> enemyList = mView.enemyList;
		GameBattle battle = mView.battle;
		boolean targetFriend = true;
		DataUnit target;
		int targetKind = battle.myTargetKind;
		int targetIdx = battle.myTargetIdx;

		if (targetKind == 0) {
			target = playerList.get(targetIdx);
			targetFriend = true;
		} else {
			target = enemyList.get(targetIdx);
			targetFriend = false;
		}

		switch (itemNum) {

		case 1: { //HP回復(w)
			if (!targetFriend) {
				return false;
			}
			// Weak items need a target on the right side whose state the item can still change.
			if (target.hp >= target.maxHp || target.isDeath) {
				return false;
			}
			break;
		}
		case 2: { //HP回復(s)
			canUse = false;
			// Area items need at least one unit on the relevant side that qualifies.
			for (DataUnit player : playerList) {
				if (player.hp < player.maxHp && !player.isDeath) {
					canUse = true;
				}
			}
			if (!canUse) {
				return false;
			}
			break;
		}
		case 3: { //行動回復(w)
			if (!targetFriend) {
				return false;
			}
			// Action and special gauges count as full at 1000.
			if (target.actVal >= 1000 || target.isDeath) {
				return false;
			}
			break;
		}
		case 4: { //行動回復(s)
			canUse = false;
			for (DataUnit player : playerList) {
				if (player.actSpdUp == 0 && !player.isDeath) {
					canUse = true;
				}
			}
			if (!canUse) {
				return false;
			}
			break;
		}
		case 5: { //必殺回復(w)
			if (!targetFriend) {
				return false;
			}
			if (target.sklVal >= 1000 || target.isDeath) {
				return false;
			}
			break;
		}
		case 6: { //必殺回復(s)
			canUse = false;
			for (DataUnit player : playerList) {
				if (player.sklVal < 1000 && !player.isDeath) {
					canUse = true;
				}
			}
			if (!canUse) {
				return false;
			}
			break;
		}
		case 7: { //サンダー(w)
			if (targetFriend) {
				return false;
			}
			if (target.isDeath) {
				return false;
			}
			break;
		}
		case 8: { //サンダー(s)
			canUse = false;
			for (DataUnit enemy : enemyList) {
				if (!enemy.isDeath) {
					canUse = true;
				}
			}
			if (!canUse) {
				return false;
			}
			break;
		}
		case 9: { //蘇生(w)
			if (!targetFriend) {
				return false;
			}
			// Weak revive checks only revive == 0 and connection, not isDeath.
			if (target.revive != 0 || target.isDisconnect) {
				return false;
			}
			break;
		}
		case 10: { //蘇生(s)
			canUse = false;
			for (DataUnit player : playerList) {
				// Area variants of revive, darkness, poison and rat reject only the value 2, while
				// the weak variants reject any nonzero value.
				if (player.revive != 2 && !player.isDisconnect) {
					canUse = true;
				}
			}
			if (!canUse) {
				return false;
			}
			break;
		}
		case 11: { //暗闇(w)
			if (targetFriend) {
				return false;
			}
			if (target.dark != 0 || target.isDeath) {
				return false;
			}
			break;
		}
		case 12: { //暗闇(s)
			canUse = false;
			for (DataUnit enemy : enemyList) {
				if (enemy.dark != 2 && !enemy.isDeath) {
					canUse = true;
				}
			}
			if (!canUse) {
				return false;
			}
			break;
		}
		case 13: { //毒(w)
			if (targetFriend) {
				return false;
			}
			if (target.poison != 0 || target.isDeath) {
				return false;
			}
			break;
		}
		case 14: { //毒(s)
			canUse = false;
			for (DataUnit enemy : enemyList) {
				if (enemy.poison != 2 && !enemy.isDeath) {
					canUse = true;
				}
			}
			if (!canUse) {
				return false;
			}
			break;
		}
		case 15: { //チェンジ(s)
			canUse = false;
			// Stops at the first enemy with change equal to 0.
			for (DataUnit enemy : enemyList) {
				if (enemy.change != 0) {
					continue;
				}
				canUse = true;
				break;
			}
			if (!canUse) {
				return false;
			}
			break;
		}
		case 16: { //万能薬(s)
			break;
		}
		case 17: { //窮鼠(w)
			if (!targetFriend) {
				return false;
			}
			if (target.rat != 0 || target.isDeath) {
				return false;
			}
			break;
		}
		case 18: { //窮鼠(s)
			canUse = false;
			for (DataUnit player : playerList) {
				if (player.rat != 2 && !player.isDeath) {
					canUse = true;
				}
			}
			if (!canUse) {
				return false;
			}
			break;
		}
		default: {
			return false;
		}

		}

		return canUse;

	}

	/**
	 * Returns 0 for items aimed at allies and 1 for items aimed at enemies; numbers not listed
	 * keep 0. For a unit whose kind is 1 the result is swapped, so thunder (7) gives 0.
	 */
	int getUseItemTargetKind(DataUnit unit, int itemNum) {

		int targetKind = 0;

		switch (itemNum) {

		case 1:/* HP回復(w) */
		case 2: /* HP回復(s) */
		case 3: /* 行動回復(w) */
		case 4: /* 行動回復(s) */
		case 5: /* 必殺回復(w) */
		case 6: /* 必殺回復(s) */
		case 9: /* 蘇生(w) */
		case 10: /* 蘇生(s) */
		case 16: /* 万能薬(s) */
		case 17: /* 窮鼠(w) */
		case 18: /*窮鼠(s) */
		{
			targetKind = 0;
			break;
		}
		case 7:/* サンダー(w) */
		case 8: /* サンダー(s) */
		case 11: /* 暗闇(w) */
		case 12: /* 暗闇(s) */
		case 13: /* 毒(w) */
		case 14: /* 毒(s) */
		case 15: { /* チェンジ(s)*/
			targetKind = 1;
			break;
		}

		}
		if (unit.kind == 1) {
			targetKind = (targetKind == 1) ? 0 : 1;
		}
		return targetKind;

	}

	Bitmap getItemIconBmp(int itemNum) {
		return mItemIconBmpList.get(itemNum - 1);
	}

	/**
	 * Needs mView.playerList, myIdx and the unit's deckInfo to be ready, because createItemBtn
	 * reads them. It must run before draw and the touch handlers, which use the fields it fills.
	 */
	void initData() {

		MainActivity ac = mView.activity;
		Resources res = ac.getResources();
		boolean isJa = ac.JAPAN;
		DataImg img;
		DataBtn btn;
		Bitmap bmp;
		ArrayList<Bitmap> bmpList;

		bmp = BitmapFactory.decodeResource(res,
				ac.getId("money_item_bar", "drawable"));
		img = new DataImg(bmp);
		img.setPos(BOX_LEFT, BOX_TOP);
		img.setSize(BOX_WIDTH, BOX_HEIGHT);
		mBoxBackImg = img;
		// The tray's drawn rectangle is copied so touchMove can test where a drag started.
		mBoxTouchRect = new RectF(img.getDrawRect());

		if (isJa) {
			bmp = BitmapFactory.decodeResource(res,
					ac.getId("button_icon_item_ja", "drawable"));
		} else {
			bmp = BitmapFactory.decodeResource(res,
					ac.getId("button_icon_item_en", "drawable"));
		}
		btn = new DataBtn(bmp);
		btn.setPos(310, 1250);
		btn.setSize(90, 90);
		openBtn = btn;

		bmpList = new ArrayList<Bitmap>();
		// Icons are loaded by name from money_item1 to money_item18, so list index i-1 matches
		// item number i.
		for (int i = 1; i <= 18; i++) {
			bmp = BitmapFactory.decodeResource(res, res.getIdentifier(
					"money_item" + i, "drawable", ac.getPackageName()));
			bmpList.add(bmp);
		}
		mItemIconBmpList = bmpList;

		createItemBtn();

	}

	/**
	 * Splits deckInfo on "-". Empty tokens are skipped without taking a slot, but unknown codes
	 * still advance btnCount and leave a gap. Button x is 30 + 145 × slot, so slot 2 is at 320.
	 */
	private void createItemBtn() {

		ArrayList<DataBtn> itemBtnList = new ArrayList<DataBtn>();
		DataBtn itemBtn;
		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(Color.rgb(255, 255, 255));
		paintText.setTextSize(15);
		paintText.setTypeface(Typeface.DEFAULT_BOLD);
		Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke.setColor(Color.rgb(0, 0, 0));
		paintStroke.setTextSize(15);//テキストサイズ
		paintStroke.setTypeface(Typeface.DEFAULT_BOLD);//Typeface.DEFAULT, Typeface.DEFAULT_BOLD 等
		paintStroke.setStrokeWidth(3);//線の太さ
		paintStroke.setStyle(Paint.Style.STROKE);//描画タイプ

		Paint paintItemDark = mView.paintDark; //Filter

		DataUnit unit = mView.playerList.get(mView.myIdx);
		String itemStr = unit.deckInfo;

		String token;
		String[] strArray = itemStr.split("-");
		int btnCount = 0;
		int itemNum;
		String itemName;

		for (int i = 0; i < strArray.length; i++) {
			token = strArray[i];
			if (token.equals("")) {
				continue;
			}
			itemNum = getItemNum(token);
			if (itemNum > 0) {
				DataLabel label = new DataLabel();
				itemName = getItemName(itemNum);
				label.text = itemName;
				label.paint = paintText;
				label.paintStroke = paintStroke;

				Bitmap bmp = mItemIconBmpList.get(itemNum - 1);
				// Each button keeps its own request text for the deck's user id.
				String text = GetEncryptionText(unit.userId, getItemCode(itemNum));

				itemBtn = new DataBtn(bmp, label);
				itemBtn.setPos(30 + 145 * btnCount, BOX_TOP);
				itemBtn.setSize(145, 120);
				itemBtn.setExtendRange(-9, -18, -9, -18);
				itemBtn.setLabelAdjustY(28f);
				itemBtn.paintDark = paintItemDark; //Dark用
				itemBtn.itemNum = itemNum;
				itemBtn.itemEncryptionText = text;

				itemBtnList.add(itemBtn);
			}
			btnCount++;
		}

		mItemBtnList = itemBtnList;

	}

	/**
	 * Only ever sets the revive flags to true; a deck without revive items leaves them as they
	 * were.
	 */
	void setHaveReviveFlag(DataUnit unit) {

		String token;
		String[] strArray = unit.deckInfo.split("-");
		int itemNum;

		for (int i = 0; i < strArray.length; i++) {
			token = strArray[i];
			if (token.equals("")) {
				continue;
			}
			itemNum = getItemNum(token);
			if (itemNum == 9) { //蘇生を所持
				unit.haveRevive = true;
			}
			if (itemNum == 10) { //蘇生(s)を所持
				unit.haveRevive2 = true;
			}

		}
	}

	/**
	 * Unknown codes return 0; this is the inverse of getItemCode.
	 */
	int getItemNum(String itemCode) {

		int itemNum = 0;//アイテム未所持

		if (itemCode.equals("item0_1w")) {
			itemNum = 1;//HP回復
		} else if (itemCode.equals("item0_1s")) {
			itemNum = 2;//広域HP回復
		} else if (itemCode.equals("item12_1w")) {
			itemNum = 3;//行動回復
		} else if (itemCode.equals("item12_1s")) {
			itemNum = 4;//広域行動回復
		} else if (itemCode.equals("item12_2w")) {
			itemNum = 5;//必殺回復
		} else if (itemCode.equals("item12_2s")) {
			itemNum = 6;//広域必殺回復
		} else if (itemCode.equals("item0_6w")) {
			itemNum = 7;//サンダー
		} else if (itemCode.equals("item0_6s")) {
			itemNum = 8;//広域サンダー
		} else if (itemCode.equals("item0_2w")) {
			itemNum = 9;//蘇生
		} else if (itemCode.equals("item0_2s")) {
			itemNum = 10;//広域蘇生
		} else if (itemCode.equals("item0_5w")) {
			itemNum = 11;//暗闇
		} else if (itemCode.equals("item0_5s")) {
			itemNum = 12;//広域暗闇
		} else if (itemCode.equals("item0_3w")) {
			itemNum = 13;//毒
		} else if (itemCode.equals("item0_3s")) {
			itemNum = 14;//広域毒
		} else if (itemCode.equals("item0_4s")) {
			itemNum = 15;//チェンジ
		} else if (itemCode.equals("item0_7s")) {
			itemNum = 16;//広域万能薬
		} else if (itemCode.equals("item0_8w")) {
			itemNum = 17;//窮鼠の計
		} else if (itemCode.equals("item0_8s")) {
			itemNum = 18;//広域窮鼠の計
		}

		return itemNum;

	}

	/**
	 * Numbers outside 1 to 18 return an empty string.
	 */
	String getItemName(int itemNum) {

		String itemName = "";
		boolean isJp = mView.activity.JAPAN;

		if (isJp) {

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

	// 暗号化プログラム
	private String GetEncryptionText(int id, String str) {

		// Splits the id by 31 (id 100 gives quotient 3 and remainder 7). The string is split on
		// "_" into at most two parts; each character becomes a GetAlphabetNum value, and the
		// values are joined as decimal text. Each part's number is multiplied by 7 and split by
		// 41. The first output field is the sum of all pieces mod 37, followed by the quotient,
		// the remainder, and each part's quotient and remainder, every field ending with a comma.
		long quotient = id / 31;
		long remainder = id % 31;

		long sum = quotient;
		long addend = remainder;

		long[] partQuotients = new long[2];
		long[] partRemainders = new long[2];
		String[] partDigits = new String[2];
		int partCount = 0;

		int idx;
		for (idx = 0; idx < 2; idx++) {
			partDigits[idx] = "";
			partQuotients[idx] = 0;
			partRemainders[idx] = 0;
		}
		for (idx = 0; idx < str.length(); idx++) {
			if ("_".equals(String.valueOf(str.charAt(idx)))) {
				if (partCount < 2) {
					int index = partCount;
					long product = Long.parseLong(partDigits[index]) * 7;
					partQuotients[index] = (product / 41);
					partRemainders[index] = (product % 41);
					partCount++;
				}
			} else {
				partDigits[partCount] = partDigits[partCount] + String.valueOf(GetAlphabetNum(String.valueOf(str.charAt(idx))));
			}
		}
		// With one underscore, the part after it never meets a closing underscore, so it is
		// processed here. With no underscore, partCount stays 0, the first slot keeps its zeros,
		// and only the id pieces feed the sum.
		if (partCount == 1) {
			long product = Long.parseLong(partDigits[partCount]) * 7;
			partQuotients[partCount] = (product / 41);
			partRemainders[partCount] = (product % 41);
		}

		sum += addend;
		for (idx = 0; idx <= partCount; idx++) {
			sum += partQuotients[idx];
			sum += partRemainders[idx];
		}
		id = (int) (sum % 37);

		String result = id + "," + quotient + "," + remainder + ",";

		for (idx = 0; idx <= partCount; idx++) {
			result = result + partQuotients[idx] + "," + partRemainders[idx] + ",";
		}

		return result;

	}

	/**
	 * Maps a–z to 11–36 and 0–9 to 37–46, so each known character adds two digits; any other
	 * character maps to 0 and adds a single digit.
	 */
	private int GetAlphabetNum(String str) {

		int result = 0;

		if (str.equals("a")) {
			result = 11;
		} else if (str.equals("b")) {
			result = 12;
		} else if (str.equals("c")) {
			result = 13;
		} else if (str.equals("d")) {
			result = 14;
		} else if (str.equals("e")) {
			result = 15;
		} else if (str.equals("f")) {
			result = 16;
		} else if (str.equals("g")) {
			result = 17;
		} else if (str.equals("h")) {
			result = 18;
		} else if (str.equals("i")) {
			result = 19;
		} else if (str.equals("j")) {
			result = 20;
		} else if (str.equals("k")) {
			result = 21;
		} else if (str.equals("l")) {
			result = 22;
		} else if (str.equals("m")) {
			result = 23;
		} else if (str.equals("n")) {
			result = 24;
		} else if (str.equals("o")) {
			result = 25;
		} else if (str.equals("p")) {
			result = 26;
		} else if (str.equals("q")) {
			result = 27;
		} else if (str.equals("r")) {
			result = 28;
		} else if (str.equals("s")) {
			result = 29;
		} else if (str.equals("t")) {
			result = 30;
		} else if (str.equals("u")) {
			result = 31;
		} else if (str.equals("v")) {
			result = 32;
		} else if (str.equals("w")) {
			result = 33;
		} else if (str.equals("x")) {
			result = 34;
		} else if (str.equals("y")) {
			result = 35;
		} else if (str.equals("z")) {
			result = 36;
		} else if (str.equals("0")) {
			result = 37;
		} else if (str.equals("1")) {
			result = 38;
		} else if (str.equals("2")) {
			result = 39;
		} else if (str.equals("3")) {
			result = 40;
		} else if (str.equals("4")) {
			result = 41;
		} else if (str.equals("5")) {
			result = 42;
		} else if (str.equals("6")) {
			result = 43;
		} else if (str.equals("7")) {
			result = 44;
		} else if (str.equals("8")) {
			result = 45;
		} else if (str.equals("9")) {
			result = 46;
		}
		return result;

	}

	/**
	 * After this, mItemIconBmpList is null, so getItemIconBmp, setItemIconTalk and createItemBtn
	 * can no longer be called.
	 */
	void release() throws Exception {

		if (mBoxBackImg != null) {
			mBoxBackImg.release();
		}
		if (openBtn != null) {
			openBtn.release();
		}
		if (mItemIconBmpList != null) {
			for (Bitmap bmp : mItemIconBmpList) {
				bmp.recycle();
			}
			mItemIconBmpList = null;
		}

	}

	/**
	 * The inverse of getItemNum; numbers outside 1 to 18 give an empty code.
	 */
	private String getItemCode(int itemNum) {

		String code = "";
		if (itemNum == 1) {
			code = "item0_1w";
		} else if (itemNum == 2) {
			code = "item0_1s";
		} else if (itemNum == 3) {
			code = "item12_1w";
		} else if (itemNum == 4) {
			code = "item12_1s";
		} else if (itemNum == 5) {
			code = "item12_2w";
		} else if (itemNum == 6) {
			code = "item12_2s";
		} else if (itemNum == 7) {
			code = "item0_6w";
		} else if (itemNum == 8) {
			code = "item0_6s";
		} else if (itemNum == 9) {
			code = "item0_2w";
		} else if (itemNum == 10) {
			code = "item0_2s";
		} else if (itemNum == 11) {
			code = "item0_5w";
		} else if (itemNum == 12) {
			code = "item0_5s";
		} else if (itemNum == 13) {
			code = "item0_3w";
		} else if (itemNum == 14) {
			code = "item0_3s";
		} else if (itemNum == 15) {
			code = "item0_4s";
		} else if (itemNum == 16) {
			code = "item0_7s";
		} else if (itemNum == 17) {
			code = "item0_8w";
		} else if (itemNum == 18) {
			code = "item0_8s";
		}
		return code;
	}

}
