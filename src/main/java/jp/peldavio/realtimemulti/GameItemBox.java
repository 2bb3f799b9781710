/*
 * Runs the in-battle item tray. The tray is a bar that slides in and out at the bottom of the
 * screen and shows one button per item in the player's deck. It also turns a chosen item into a
 * battle command. initData loads the bar, the open button and 18 icons, and must run before
 * createItemBtn, which reads those icons while parsing the deck string. Each frame, upDate
 * advances the slide and the server-wait countdown, and draw paints the bar. A tap or an
 * auto-battle turn goes through canUseItem to createItemCommand, which stores the command on the
 * local unit and sends a coded string to the item server; setItemCommand later consumes the item
 * and queues or sends that stored command.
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
import java.util.Random;

class GameItemBox {
	/**
	 * Bar geometry is in screen pixels. The bar spans the full 800 px width, so closed means
	 * shifted fully off the left edge.
	 */
	private static final int BOX_TOP = 1236;
	private static final int BOX_LEFT = 0;
	private static final int BOX_WIDTH = 800;
	private static final int BOX_HEIGHT = 114;
	/**
	 * Pixels moved per upDate call, so a full 800 px slide takes 8 frames.
	 */
	private static final int BOX_SCROLL_SPEED = 100;
	/**
	 * STATE_RIGHT and STATE_LEFT are the sliding-in and sliding-out phases between CLOSE and OPEN.
	 */
	private static final int STATE_CLOSE = 0;
	private static final int STATE_OPEN = 1;
	private static final int STATE_RIGHT = 2;
	private static final int STATE_LEFT = 3;

	private MainView mView;
	/**
	 * True while an item request is waiting on the server; while it is set, canUseItem refuses
	 * every item and createItemCommand returns at once.
	 */
	private boolean mIsItemServer;
	private int mItemServerWaitCount;
	private ArrayList<Bitmap> mItemIconBmpList;
	private ArrayList<DataBtn> mItemBtnList;
	private int mState = STATE_CLOSE;
	/**
	 * Horizontal offset of the bar: -BOX_WIDTH when closed, 0 when open.
	 */
	private int mBoxScrollX = -BOX_WIDTH;
	private DataImg mBoxBackImg;
	private RectF mBoxTouchRect;
	DataBtn openBtn;
	boolean isGameEnd;

	GameItemBox(MainView view) {
		mView = view;
	}
	/**
	 * Steps the slide by one frame and clamps to the end position before switching state, so the
	 * offset never overshoots.
	 */
	void upDate() {
		if (mState == STATE_RIGHT) {
			mBoxScrollX += BOX_SCROLL_SPEED;
			if (mBoxScrollX >= 0) {
				mBoxScrollX = 0;
				mState = STATE_OPEN;
			}
		} else if (mState == STATE_LEFT) {
			mBoxScrollX -= BOX_SCROLL_SPEED;
			if (mBoxScrollX <= -BOX_WIDTH) {
				mBoxScrollX = -BOX_WIDTH;
				mState = STATE_CLOSE;
			}
		}
		// The decrement happens after the comparison, so with a count of 45 the wait ends on the
		// 46th call. That call also releases the player's command lock.
		if (mIsItemServer && mItemServerWaitCount-- <= 0) {
			mIsItemServer = false;
			mView.getMy().isCommandSelect = false;
		}
	}
	/**
	 * While open, each button is drawn at its own position with its dark flag recomputed from
	 * canUseItem. While sliding, buttons are drawn shifted by the current offset.
	 */
	void draw(Canvas canvas) {
		if (mState == STATE_CLOSE) return;

		mBoxBackImg.draw(mBoxScrollX, 0, canvas, null);

		if (mState == STATE_OPEN) {
			for (DataBtn itemBtn : mItemBtnList) {
				itemBtn.isDark = ! canUseItem(itemBtn.itemNum);
				itemBtn.draw(canvas);
			}
		} else {
			for (DataBtn itemBtn : mItemBtnList) {
				itemBtn.draw(mBoxScrollX, 0, canvas);
			}
		}
	}
	void touchMove(PointF s, PointF c) {
		if (mState != STATE_OPEN) return;

		// A drag that starts on the bar and ends more than 20 px to the left closes it.
		if (mBoxTouchRect.contains(s.x, s.y) && c.x - s.x < -20) {
			closeBox();
		}

	}

	/**
	 * Fires the first touched item button. If that item can't be used, the loop stops and nothing
	 * is sent.
	 */
	void touchUp(PointF s, PointF c) {
		if (mState != STATE_OPEN) return;

		DataUnit my = mView.getMy();
		if (my.isCommandSelect || my.isDeath) return;

		//アイテムボタン
		if (mView.scene == 3) {
			int itemNum;
			for (DataBtn itemBtn : mItemBtnList) {
				if (itemBtn.isTouch(s, c)) {
					itemNum = itemBtn.itemNum;
					if (! canUseItem(itemNum)) break;
					createItemCommand(itemNum);
					return;
				}
			}
		}

	}

	/**
	 * Picks an item for an automatic turn. A dead unit uses Revive (9) aimed at itself if it has
	 * one, otherwise Revive all (10), and does nothing if it has neither. A living unit has a
	 * one-in-three chance to try a random item from its list, and skips the turn if that item
	 * can't be used now.
	 */
	void autoBattleUseItem(DataUnit unit) {
		ArrayList<Integer> itemNumList = unit.itemNumList;
		if (unit.isCommandSelect || itemNumList.size() == 0) return;

		int itemNum = 0;
		if (unit.isDeath) {
			GameBattle battle = mView.battle;
			if (unit.haveRevive) {
				battle.myTargetPlayerIdx = mView.myIdx;
				itemNum = 9;
			} else if (unit.haveRevive2) {
				itemNum = 10;
			} else {
				return;
			}
		} else {
			Random rand = new Random();
			//use chance 1/3
			if (rand.nextInt(3) != 0) return;

			itemNum = itemNumList.get(rand.nextInt(itemNumList.size()));
			if (! canUseItem(itemNum)) return;
		}

		createItemCommand(itemNum);
	}

	/**
	 * The method is synchronized and checks mIsItemServer first, so two callers can't both start a
	 * request. The item number is offset by 100 in the command kind, so item 7 becomes kind 107;
	 * setItemCommand subtracts the 100 again.
	 */
	synchronized void createItemCommand(int itemNum) {
		if (mIsItemServer) return;

		mItemServerWaitCount = 45;
		mIsItemServer = true;
		mView.sound.playSE(0);

		DataUnit my = mView.getMy();
		DataCommand command = new DataCommand();
		command.kind = itemNum + 100;
		command.userKind = 0;
		command.userIdx = mView.myIdx;
		// Target kind 0 selects the chosen player; any other kind selects the chosen enemy.
		command.targetKind = getUseItemTargetKind(my, itemNum);
		if (command.targetKind == 0) {
			command.targetIdx = mView.battle.myTargetPlayerIdx;
		} else {
			command.targetIdx = mView.battle.myTargetEnemyIdx;
		}

		// Revive succeeds when nextInt(3) returns 1 or 2, two of three outcomes. Revive all always
		// succeeds.
		if (itemNum == 9) {
			Random rand = new Random();
			//success chance 2/3
			if (rand.nextInt(3) != 0) {
				command.result = 1;
			}
		} else if (itemNum == 10) {
			command.result = 1;
		}

		// The command is held on the unit and not sent until setItemCommand runs.
		my.saveCommand = command;
		my.isCommandSelect = true;

		String text = GetEncryptionText(mView.getMy().userId, getItemCode(itemNum));

		mView.udp.sendItemServer(text);
	}

	/**
	 * Consumes the item stored by createItemCommand. It hides every button with that number,
	 * removes one matching entry from the unit's list, and clears the server wait. The host
	 * inserts the command at index 0, ahead of queued commands; other devices send it over UDP.
	 */
	void setItemCommand() {
		DataUnit my = mView.getMy();
		DataCommand command = my.saveCommand;
		int itemNum = command.kind - 100;

		//change boxItem view
		for (DataBtn itemBtn : mItemBtnList) {
			if (itemBtn.itemNum == itemNum) itemBtn.isHidden = true;
		}
		ArrayList<Integer> itemNumList = my.itemNumList;
		for (int i = 0; i < itemNumList.size(); i++) {
			if (itemNum == itemNumList.get(i)) {
				itemNumList.remove(i);
				break;
			}
		}

		mIsItemServer = false;
		if (mView.isHost()) {
			mView.battle.commandList.add(0, command);
		} else {
			mView.udp.sendCommand(command);
		}
	}

	/**
	 * itemNum is 1-based, matching the icon order loaded in initData. The talk icon count is set
	 * to 90.
	 */
	void setItemIconTalk(DataUnit unit, int itemNum) {
		Bitmap bmp = mItemIconBmpList.get(itemNum - 1);
		unit.itemTalkIconImg.setBmp(bmp);
		unit.itemTalkCount = 90;
	}

	/**
	 * Buttons are darkened for the slide; draw recomputes them once the bar is fully open.
	 */
	private void openBox() {
		if (mState != STATE_OPEN) {
			mState = STATE_RIGHT;
			mView.sound.playSE(2);

			//button
			for (DataBtn itemBtn : mItemBtnList) {
				itemBtn.isDark = true;
			}
		}
	}
	void closeBox() {
		if (mState != STATE_CLOSE) {
			mState = STATE_LEFT;
			mView.sound.playSE(2);

			//button
			for (DataBtn itemBtn : mItemBtnList) {
				itemBtn.isDark = true;
			}
		}
	}
	/**
	 * A bar that is sliding out counts as closed and is reopened; a bar that is sliding in is
	 * closed.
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
	 * Checks the general conditions first: no pending request, no chosen command, player alive,
	 * scene 3 and game not over. It then checks a per-item condition on the current targets. Both
	 * selected units are read before the switch, so both target indexes must be valid even for
	 * items that ignore them.
	 */
	private boolean canUseItem(int itemNum) {
		if (mIsItemServer) return false;

		MainView view = mView;
		DataUnit my = view.getMy();
		if (my.isCommandSelect || my.isDeath) return false;
		if (mView.scene != 3) return false;
		if (isGameEnd) return false;

		GameBattle battle = view.battle;
		ArrayList<DataUnit> playerList = mView.playerList;
		ArrayList<DataUnit> enemyList = mView.enemyList;
		DataUnit mySel = playerList.get(battle.myTargetPlayerIdx);
		DataUnit enemySel = enemyList.get(battle.myTargetEnemyIdx);

		// Single-target versions require the status field to be 0, while the all versions accept
		// any unit whose value is not 2. Unlisted item numbers fall through to false.
		switch (itemNum) {
			case 1: //HPH single
				return (mySel.hp < mySel.maxHp && ! mySel.isDeath);
			case 2: //HPH all
				for (DataUnit player : playerList) {
					if (player.hp < player.maxHp && ! player.isDeath) return true;
				}
				return false;
			case 3: //TurnH single
				return (mySel.actVal < 1000 && ! mySel.isDeath);
			case 4: //TurnH all
				for (DataUnit player : playerList) {
					if (player.actSpdUp == 0 && ! player.isDeath) return true;
				}
				return false;
			case 5: //SPH single
				return (mySel.sklVal < 1000 && ! mySel.isDeath);
			case 6: //SPH all
				for (DataUnit player : playerList) {
					if (player.sklVal < 1000 && ! player.isDeath) return true;
				}
				return false;
			case 7: //Thunder
				return (! enemySel.isDeath);
			case 8: //Thunder all
				for (DataUnit enemy : enemyList) {
					if (! enemy.isDeath) return true;
				}
				return false;
			case 9: //Revive
				return (mySel.revive == 0 && ! mySel.isDisconnect);
			case 10: //Revive all
				for (DataUnit player : playerList) {
					if (player.revive != 2 && ! player.isDisconnect) return true;
				}
				return false;
			case 11: //Darkness
				return (enemySel.dark == 0 && ! enemySel.isDeath);
			case 12: //Darkness all
				for (DataUnit enemy : enemyList) {
					if (enemy.dark != 2 && ! enemy.isDeath) return true;
				}
				return false;
			case 13: //Poison
				return (enemySel.poison == 0 && ! enemySel.isDeath);
			case 14: //Poison all
				for (DataUnit enemy : enemyList) {
					if (enemy.poison != 2 && ! enemy.isDeath) return true;
				}
				return false;
			case 15: //Change
				for (DataUnit enemy : enemyList) {
					if (enemy.change == 0) return true;
				}
				return false;
			case 16: //HealStatus
				return true;
			case 17: //Rat
				return (mySel.rat == 0 && ! mySel.isDeath);
			case 18: //Rat all
				for (DataUnit player : playerList) {
					if (player.rat != 2 && ! player.isDeath) return true;
				}
				return false;
		}

		return false;
	}

	/**
	 * Returns 0 for items aimed at the user's side and 1 for the opposite side. The result is
	 * flipped when unit.kind is 1: (0+1)%2 = 1 and (1+1)%2 = 0. Unlisted numbers give 0.
	 */
	int getUseItemTargetKind(DataUnit unit, int itemNum) {
		int kind = 0;
		switch (itemNum) {
			case 1: //HPH single
			case 2: //HPH all
			case 3: //TurnH single
			case 4: //TurnH all
			case 5: //SPH single
			case 6: //SPH all
			case 9: //Revive
			case 10: //Revive all
			case 16: //HealStatus
			case 17: //Rat
			case 18: //Rat all
				kind = 0;
				break;
			case 7: //Thunder
			case 8: //Thunder all
			case 11: //Darkness
			case 12: //Darkness all
			case 13: //Poison
			case 14: //Poison all
			case 15: //Change
				kind = 1;
				break;

		}
		if (unit.kind == 1) { kind = (kind + 1) % 2; }

		return kind;
	}

	/**
	 * Uses the same 1-based index as setItemIconTalk.
	 */
	Bitmap getItemIconBmp(int itemNum) {
		return mItemIconBmpList.get(itemNum - 1);
	}

	/**
	 * Loads the bar, the language-dependent open button and the 18 icons. Icon money_itemN is
	 * stored at index N-1, so an item number minus one selects its icon.
	 */
	void initData() {
		MainActivity ma = mView.activity;
		Resources res = ma.getResources();
		boolean isJapan = ma.JAPAN;
		DataImg img;
		DataBtn btn;
		Bitmap bmp;

		bmp = BitmapFactory.decodeResource(res, ma.getId("money_item_bar", "drawable"));
		img = new DataImg(bmp); img.setPos(BOX_LEFT, BOX_TOP);
		img.setSize(BOX_WIDTH, BOX_HEIGHT);
		mBoxBackImg = img;
		// The swipe-to-close area is fixed at the bar's open-position rectangle.
		mBoxTouchRect = new RectF(img.getDrawRect());

		if (isJapan) {
			bmp = BitmapFactory.decodeResource(res, ma.getId("button_icon_item_ja", "drawable"));
		} else {
			bmp = BitmapFactory.decodeResource(res, ma.getId("button_icon_item_en", "drawable"));
		}
		btn = new DataBtn(bmp); btn.setPos(290, BOX_TOP + 4);
		btn.setSize(100, 100);
		openBtn = btn;

		ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
		for (int i = 0; i < 18; i++) {
			bmp = BitmapFactory.decodeResource(res, res.getIdentifier("money_item" + (i+1), "drawable", ma.getPackageName()));
			bmpList.add(bmp);
		}
		mItemIconBmpList = bmpList;

	}
	/**
	 * Builds one button per known item code in the local player's deckInfo, which is a '-'
	 * separated list. Empty pieces are skipped without taking a slot.
	 */
	void createItemBtn() {
		DataUnit unit = mView.playerList.get(mView.myIdx);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255, 255, 255)); paint.setTextSize(15); paint.setTypeface(Typeface.DEFAULT_BOLD);
		Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke.setColor(Color.rgb(0, 0, 0)); paintStroke.setTextSize(15); paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
		paintStroke.setStrokeWidth(3); paintStroke.setStyle(Paint.Style.STROKE);
		Paint paintDark = mView.paintDark;

		ArrayList<DataBtn> btnList = new ArrayList<DataBtn>();
		DataLabel label;
		DataBtn btn;
		Bitmap bmp;

		int i = 0;
		String[] dataDeckInfo = unit.deckInfo.split("-");
		int itemNum;
		String itemCode, itemEncryptionText;
		for (String itemCodeStr : dataDeckInfo) {
			if (itemCodeStr.equals("")) continue;
			itemNum = getItemNum(itemCodeStr);
			if (itemNum > 0) {
				label = new DataLabel(); label.text = getItemName(itemNum);
				label.paint = paint; label.paintStroke = paintStroke;
				bmp = mItemIconBmpList.get(itemNum - 1);
				itemCode = getItemCode(itemNum);
				itemEncryptionText = GetEncryptionText(unit.userId, itemCode);

				btn = new DataBtn(bmp, label);
				// Slot x is 30 + 145·i, so the third slot (i = 2) sits at x = 320.
				btn.setPos(BOX_LEFT + 30 + 145 * i, BOX_TOP);
				btn.setSize(145, 120);
				btn.setExtendRange(-9, -18, -9, -18);
				btn.setLabelAdjustY(28);
				btn.paintDark = paintDark;
				btn.itemNum = itemNum;
				btn.itemEncryptionText = itemEncryptionText;
				btnList.add(btn);
			}

			// i advances for unknown codes too, leaving an empty slot where no button is drawn.
			i++;
			if (itemNum == 9) unit.haveRevive = true;
			if (itemNum == 10) unit.haveRevive2 = true;
		}

		mItemBtnList = btnList;
	}
	/**
	 * Sets the same revive flags as createItemBtn, without building any buttons.
	 */
	void setHaveReviveFlag(DataUnit unit) {
		String[] dataDeckInfo = unit.deckInfo.split("-");
		int itemNum;
		for (String itemCodeStr : dataDeckInfo) {
			if (itemCodeStr.equals("")) continue;
			itemNum = getItemNum(itemCodeStr);
			if (itemNum == 9) unit.haveRevive = true;
			if (itemNum == 10) unit.haveRevive2 = true;
		}
	}
	/**
	 * Maps item codes to numbers 1–18, and getItemCode maps them back. Unknown codes give 0.
	 */
	int getItemNum(String code) {
		if (code.equals("item0_1w")) {
			return 1;
		} else if (code.equals("item0_1s")) {
			return 2;
		} else if (code.equals("item12_1w")) {
			return 3;
		} else if (code.equals("item12_1s")) {
			return 4;
		} else if (code.equals("item12_2w")) {
			return 5;
		} else if (code.equals("item12_2s")) {
			return 6;
		} else if (code.equals("item0_6w")) {
			return 7;
		} else if (code.equals("item0_6s")) {
			return 8;
		} else if (code.equals("item0_2w")) {
			return 9;
		} else if (code.equals("item0_2s")) {
			return 10;
		} else if (code.equals("item0_5w")) {
			return 11;
		} else if (code.equals("item0_5s")) {
			return 12;
		} else if (code.equals("item0_3w")) {
			return 13;
		} else if (code.equals("item0_3s")) {
			return 14;
		} else if (code.equals("item0_4s")) {
			return 15;
		} else if (code.equals("item0_7s")) {
			return 16;
		} else if (code.equals("item0_8w")) {
			return 17;
		} else if (code.equals("item0_8s")) {
			return 18;
		}

		return 0;
	}
	/**
	 * Unknown numbers give an empty name.
	 */
	String getItemName(int itemNum) {
		String name = "";

		MainActivity ma = mView.activity;
		if (ma.JAPAN) {
			switch (itemNum) {
				case 1: name = "HP回復(弱)"; break;
				case 2: name = "HP回復(強)"; break;
				case 3: name = "行動回復(弱)"; break;
				case 4: name = "行動回復(強)"; break;
				case 5: name = "必殺回復(弱)"; break;
				case 6: name = "必殺回復(強)"; break;
				case 7: name = "サンダー(弱)"; break;
				case 8: name = "サンダー(強)"; break;
				case 9: name = "蘇生(弱)"; break;
				case 10: name = "蘇生(強)"; break;
				case 11: name = "暗闇(弱)"; break;
				case 12: name = "暗闇(強)"; break;
				case 13: name = "毒(弱)"; break;
				case 14: name = "毒(強)"; break;
				case 15: name = "チェンジ"; break;
				case 16: name = "万能薬"; break;
				case 17: name = "窮鼠(弱)"; break;
				case 18: name = "窮鼠(強)"; break;
				default : break;
			}
		} else {
			switch (itemNum) {
				case 1: name = "Heal(w)"; break;
				case 2: name = "Heal(s)"; break;
				case 3: name = "Turn(w)"; break;
				case 4: name = "Turn(s)"; break;
				case 5: name = "SP(w)"; break;
				case 6: name = "SP(s)"; break;
				case 7: name = "Thunder(w)"; break;
				case 8: name = "Thunder(s)"; break;
				case 9: name = "Revive(w)"; break;
				case 10: name = "Revive(s)"; break;
				case 11: name = "Darkness(w)"; break;
				case 12: name = "Darkness(s)"; break;
				case 13: name = "Poison(w)"; break;
				case 14: name = "Poison(s)"; break;
				case 15: name = "Change(s)"; break;
				case 16: name = "HealStatus(s)"; break;
				case 17: name = "Rat(w)"; break;
				case 18: name = "Rat(s)"; break;
				default : break;
			}
		}

		return name;
	}

	/**
	 * Builds a comma list of numbers from a user id and an item code. The id gives id/31 and
	 * id%31. Each '_'-separated part of the code becomes a string of GetAlphabetNum values, which
	 * is multiplied by 7 and split into /41 and %41. The first number is the sum of all the others
	 * mod 37. For example, id 100 with item0_1w gives 3,7; "item0" gives 1930152337·7, so
	 * 329538203,36; "1w" gives 3833·7 = 26831, so 654,17. The total mod 37 is 11, and the result
	 * is "11,3,7,329538203,36,654,17,".
	 */
	private String GetEncryptionText(int userId, String itemCode) {
		final int CODE_NUM = 2;
		long userCode1, userRemain1;
		long[] numArray = new long[CODE_NUM];
		long[] remainArray = new long[CODE_NUM];
		String[] textArray = new String[CODE_NUM];

		for (int i = 0; i < CODE_NUM; i++) {
			textArray[i] = ""; numArray[i] = 0; remainArray[i] = 0;
		}

		userCode1 = userId / 31; userRemain1 = userId % 31;
		int s = itemCode.length();
		int codeCount = 0;
		for (int i = 0; i < s; i++) {
			String str = String.valueOf(itemCode.charAt(i));
			if ("_".equals(str)) {
				if (codeCount < CODE_NUM) {
					long num = Long.parseLong(textArray[codeCount]) * 7;
					numArray[codeCount] = num / 41; remainArray[codeCount] = num % 41;
					codeCount++;
				}
			} else {
				int alpNum = GetAlphabetNum(str);
				textArray[codeCount] = textArray[codeCount] + String.valueOf(alpNum);
			}
		}

		// With one '_', the text after it is only collected inside the loop, so it is converted
		// here.
		if (codeCount == 1) {
			long num = Long.parseLong(textArray[codeCount]) * 7;
			numArray[codeCount] = num / 41; remainArray[codeCount] = num % 41;
		}

		long total = userCode1 + userRemain1;
		for (int i = 0; i <= codeCount; i++) {
			total += (numArray[i] + remainArray[i]);
		}
		total %= 37;

		String enText = String.valueOf(total) + "," +
				String.valueOf(userCode1) + "," + String.valueOf(userRemain1) + ",";
		for (int i = 0; i <= codeCount; i++) {
			enText += (String.valueOf(numArray[i]) + "," + String.valueOf(remainArray[i]) + ",");
		}

		return enText;
	}
	/**
	 * Letters a–z map to 11–36 and digits 0–9 map to 37–46, so each character adds two decimal
	 * digits. Anything else gives 0.
	 */
	private int GetAlphabetNum(String str) {
		int num = 0;
		if (str.equals("a")) {
			num = 11;
		} else if (str.equals("b")) {
			num = 12;
		} else if (str.equals("c")) {
			num = 13;
		} else if (str.equals("d")) {
			num = 14;
		} else if (str.equals("e")) {
			num = 15;
		} else if (str.equals("f")) {
			num = 16;
		} else if (str.equals("g")) {
			num = 17;
		} else if (str.equals("h")) {
			num = 18;
		} else if (str.equals("i")) {
			num = 19;
		} else if (str.equals("j")) {
			num = 20;
		} else if (str.equals("k")) {
			num = 21;
		} else if (str.equals("l")) {
			num = 22;
		} else if (str.equals("m")) {
			num = 23;
		} else if (str.equals("n")) {
			num = 24;
		} else if (str.equals("o")) {
			num = 25;
		} else if (str.equals("p")) {
			num = 26;
		} else if (str.equals("q")) {
			num = 27;
		} else if (str.equals("r")) {
			num = 28;
		} else if (str.equals("s")) {
			num = 29;
		} else if (str.equals("t")) {
			num = 30;
		} else if (str.equals("u")) {
			num = 31;
		} else if (str.equals("v")) {
			num = 32;
		} else if (str.equals("w")) {
			num = 33;
		} else if (str.equals("x")) {
			num = 34;
		} else if (str.equals("y")) {
			num = 35;
		} else if (str.equals("z")) {
			num = 36;
		} else if (str.equals("0")) {
			num = 37;
		} else if (str.equals("1")) {
			num = 38;
		} else if (str.equals("2")) {
			num = 39;
		} else if (str.equals("3")) {
			num = 40;
		} else if (str.equals("4")) {
			num = 41;
		} else if (str.equals("5")) {
			num = 42;
		} else if (str.equals("6")) {
			num = 43;
		} else if (str.equals("7")) {
			num = 44;
		} else if (str.equals("8")) {
			num = 45;
		} else if (str.equals("9")) {
			num = 46;
		}

		return num;
	}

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


	/**
	 * Frees the bar, the open button and the icon bitmaps. The icon list is set to null, so icon
	 * lookups need initData to run again.
	 */
	void release() throws Exception {
		if (mBoxBackImg != null) { mBoxBackImg.release(); }
		if (openBtn != null) { openBtn.release(); }

		if (mItemIconBmpList != null) {
			for (Bitmap bmp : mItemIconBmpList) { bmp.recycle(); }
			mItemIconBmpList = null;
		}

	}
}
