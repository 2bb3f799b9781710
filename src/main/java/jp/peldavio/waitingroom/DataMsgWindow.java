/*
 * Keeps a scrollable message log inside the rectangle `frame`, stacking each entry below the last.
 * Each `set*` method lays out one `DataMsg` from `DataLabel` lines, appends it to `msgList` and
 * adds its height plus a gap to `mSumHeight`. It then recomputes the scroll limit, jumps to the
 * newest entry unless a drag is under way, and marks entries outside `frame` as hidden.
 * `touchFirst`, `touchMove` and `touchUp` drive scrolling: `mScrollY` holds the drag in progress
 * and `mScrollYSave` the committed offset, and `draw` shifts every entry by their sum. The paints
 * and bitmaps must be set before the builders run, and `setTitle` before either title update.
 */
package jp.peldavio.waitingroom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class DataMsgWindow {
	//--------メンバ変数--------------
	RectF frame = new RectF();
	/**
	 * Entries in the order added; each frame is fixed in unscrolled content coordinates and only
	 * shifted by the scroll sum when drawn or hit-tested.
	 */
	ArrayList<DataMsg> msgList = new ArrayList<DataMsg>();
	Paint windowPaint;
	Paint logPaintStroke;
	Paint loginPaint;
	Paint logoutPaint;
	Paint memberNamePaint;
	Paint memberNamePaintStroke;
	Paint textPaintMsg;
	Paint armyHistoryNamePaint;
	Paint armyHistoryYellowPaint;
	Paint armyHistoryWhitePaint;
	Paint armyHistoryPaintStroke;
	Bitmap friendPiro;
	Bitmap myPiro;
	Paint friendTextPaintInfo;
	Paint myTextPaintInfo;
	/**
	 * Height of all content stacked so far, gaps included; the next entry starts at frame.top +
	 * mSumHeight plus its own top gap.
	 */
	private float mSumHeight;
	RectF titleFrame;
	String memberTitleText;
	DataLabel titleLabel;
	/**
	 * Set by touchFirst only when the press begins inside frame and cleared by touchUp; while set,
	 * new entries auto-scroll only if mScrollY is 0.
	 */
	private boolean mIsTouch;
	private boolean mScrollFlag;
	/**
	 * Offset of the drag in progress; mScrollYSave holds offsets committed by earlier drags, and
	 * touchMove keeps their sum between mScrollYLimit and 0.
	 */
	private float mScrollY;
	private float mScrollYSave;
    /**
     * Most negative allowed scroll sum, chosen so the bottom of the content can rise no higher
     * than 70% of the frame height.
     */
    private float mScrollYLimit;
    /**
     * Reentry guard: every public builder returns at once while another builder holds it.
     */
    private boolean mIsSetting;
    /**
     * When true, newMsgAutoScroll never moves the view, so new entries do not pull the log to the
     * bottom.
     */
    boolean isNotScroll;
	/**
	* コンストラクタ
	*/
	DataMsgWindow() {
	}

	/**
	* 描画メソッド
	* @param canvas 描画するキャンバス
	*/
	void draw(Canvas canvas) {
		// Drag offset and committed offset are added so an entry drawn mid-drag sits at its
		// committed position plus the current finger movement.
		float sumScroll = mScrollY + mScrollYSave;
		canvas.drawRect(frame, windowPaint);
		for (int i = 0; i < msgList.size(); i++) {
			msgList.get(i).draw(0, sumScroll, canvas);
		}
	}

	void drawTitle(Canvas canvas) {
		canvas.drawRect(titleFrame, windowPaint);
		titleLabel.draw(canvas);

	}

	/**
	 * Moves the top-left corner while keeping the current width and height.
	 */
	void setPos(float x, float y) {
		float width = frame.right - frame.left;
		float height = frame.bottom - frame.top;
		frame.left = x;
		frame.top = y;
		frame.right = x + width;
		frame.bottom = y + height;
	}

	/**
	 * Resizes from the current top-left corner.
	 */
	void setSize (float width, float height) {
		frame.right = frame.left + width;
		frame.bottom = frame.top + height;
	}

	void setLogMsg(String text[], int state) {
		// The guard is also cleared on the unsupported-state early return below, so that path does
		// not lock out later builders.
		if(mIsSetting) {
			return;
		}
		mIsSetting = true;
		float txtHeight;
		Paint textPaint;

		// State 1 picks loginPaint, state 0 picks logoutPaint, and any other value adds nothing.
		if (state == 1) {
			textPaint = loginPaint;
		} else if (state == 0) {
			textPaint = logoutPaint;
		} else {
			mIsSetting = false;
			return;
		}
		Paint textPaintFrame = logPaintStroke;
		float maxWidth = 0.0f;
		// The widest line sets the entry width so every line fits inside it.
		for (String txt : text) {
			float textWidth = textPaint.measureText(txt);
			if (textWidth > maxWidth) {
				maxWidth = textWidth;
			}
		}
		// getFontMetrics with a null argument returns the recommended line spacing, used here as
		// the height of one line.
		float textHeight = textPaint.getFontMetrics(null);
		// Each entry starts 8 px below the previous content; the same 8 px is added to mSumHeight
		// afterwards.
		float y = frame.top + mSumHeight + 8f;
		float top = y;
		float x = frame.left + 10f;
		float pad =5f;
		x += pad;
		DataMsg msg = new DataMsg();
		// Each line advances y by textHeight + 2, with the label centred on its line; for example,
		// two lines of spacing 20 end with y at top + 44, and the entry height becomes 46.
		for(String txt : text) {
			DataLabel label = new DataLabel();
			float txtHalfHeight = textHeight / 2.0f;
			y += txtHalfHeight + 2f;
			label.paint = textPaint;
			label.paintStroke = textPaintFrame;
			label.setTextCenterY(txt, x, y);
			msg.labelList.add(label);
			y += txtHalfHeight;
		}
		msg.setPos(x - pad, top);
		txtHeight = y + 2 - top;
		msg.setSize(maxWidth + pad * 2, txtHeight);
		msgList.add(msg);
		mSumHeight += txtHeight + 8f;
        // For example, a frame 1000 tall holding 900 of content gives a limit of -200; content
        // shorter than 700 gives a positive limit, which blocks scrolling.
        mScrollYLimit = -mSumHeight + (frame.bottom - frame.top) * 0.7f;
		// Auto-scroll is skipped only while a drag has moved the view, so the reader's position is
		// not yanked away.
		if (!mIsTouch || mScrollY == 0) {
			newMsgAutoScroll();
		}
		// Hidden flags are recomputed because the new entry, and possibly the scroll, changed.
		checkMsgHidden();
		mIsSetting = false;
	}

	void setArmyMemberList(String userName, String pt, String cnt, Boolean cancel) {
		if(mIsSetting) {
			return;
		}
		mIsSetting = true;
		Paint namePaint = armyHistoryNamePaint;
		Paint countPaint = armyHistoryYellowPaint;
		Paint otherPaint = armyHistoryWhitePaint;
		Paint textPaintFrame = armyHistoryPaintStroke;

		float width1 = namePaint.measureText(userName);
		// The width comes from the whole second line measured with namePaint, even though its
		// pieces are drawn with other paints.
		float width2 = namePaint.measureText("勝点 " + pt + "  ：残り回数 " + cnt);
        float maxWidth = width1 > width2 ? width1 : width2;

		float textHeight = namePaint.getFontMetrics(null);
		float y = frame.top + mSumHeight + 8f;
		float top = y;
		float x = frame.left + 10f;
		float pad =5f;
		x += pad;
		DataMsg msg1 = new DataMsg();

		//1行目
		DataLabel label = new DataLabel();
		float txtHalfHeight = textHeight / 2.0f;
		y += txtHalfHeight + 2f;
		label.paint = namePaint;
		label.paintStroke = textPaintFrame;
		label.setTextCenterY(userName, x, y);
		msg1.labelList.add(label);
		y += txtHalfHeight;
		//2行目
		txtHalfHeight = textHeight / 2.0f;
		y += txtHalfHeight + 2f;
		label = new DataLabel();
		label.paint = otherPaint;
		label.paintStroke = textPaintFrame;
		label.setTextCenterY("勝点 ", x, y);
		msg1.labelList.add(label);
        // Each following piece starts where the previous one ends, measured with namePaint, so the
        // four labels read as one line.
        float x3 = x + namePaint.measureText("勝点 ");
        label = new DataLabel();
        label.paint = countPaint;
        label.paintStroke = textPaintFrame;
        label.setTextCenterY(pt, x3, y);
        msg1.labelList.add(label);
        float x4 = x3 + namePaint.measureText(pt);
        label = new DataLabel();
        label.paint = otherPaint;
        label.paintStroke = textPaintFrame;
        label.setTextCenterY("  ：残り回数 ", x4, y);
        msg1.labelList.add(label);
        float x5 = x4 + namePaint.measureText("  ：残り回数 ");
        label = new DataLabel();
        label.paint = countPaint;
        label.paintStroke = textPaintFrame;
        label.setTextCenterY(cnt, x5, y);
        msg1.labelList.add(label);

		msg1.setPos(x - pad, top);
		// This height adds a further half line plus 2 px below the last line, unlike setLogMsg,
		// leaving extra space under the entry.
		float txtHeight = y + txtHalfHeight + 2 - top;
		msg1.setSize(maxWidth + pad * 2, txtHeight);
		msgList.add(msg1);
		mSumHeight += txtHeight + 8f;
        mScrollYLimit = -mSumHeight + (frame.bottom - frame.top) * 0.7f;
		if (!mIsTouch || mScrollY == 0) {
			newMsgAutoScroll();
		}
		checkMsgHidden();
		mIsSetting = false;
	}

    void setArmyHistory(String userName, String pt, String cnt, boolean isJapanese) {
        if(mIsSetting) {
            return;
        }
        mIsSetting = true;
        Paint namePaint = armyHistoryNamePaint;
        Paint countPaint = armyHistoryYellowPaint;
        Paint otherPaint = armyHistoryWhitePaint;
        Paint textPaintFrame = armyHistoryPaintStroke;

        StringBuilder builder = new StringBuilder();

        // builder is used only to measure the second line's width; the labels below are built from
        // the same pieces.
        if (isJapanese) {
            builder.append("が ");
            builder.append(pt);
            builder.append("点獲得");
        } else {
            builder.append("Get ");
            builder.append(pt);
            builder.append("points");
        }
        builder.append(cnt);

        float width1 = namePaint.measureText(userName);
        float width2 = namePaint.measureText(builder.toString());
        float maxWidth = width1 > width2 ? width1 : width2;

        float textHeight = namePaint.getFontMetrics(null);
        float y = frame.top + mSumHeight + 8f;
        float top = y;
        float x = frame.left + 10f;
        float pad =5f;
        x += pad;
        DataMsg msg1 = new DataMsg();

        //1行目
        float txtHalfHeight = textHeight / 2.0f;
        y += txtHalfHeight + 2f;
        DataLabel  label = new DataLabel();
        label.paint = namePaint;
        label.paintStroke = textPaintFrame;
        label.setTextCenterY(userName, x, y);
        msg1.labelList.add(label);
        y += txtHalfHeight;
        //2行目
        txtHalfHeight = textHeight / 2.0f;
        y += txtHalfHeight + 2f;
        label = new DataLabel();
        label.paint = otherPaint;
        label.paintStroke = textPaintFrame;
        String text1;
        if(isJapanese) {
            text1 = "が ";
        } else {
            text1 = "Get ";
        }
        label.setTextCenterY(text1, x, y);
        msg1.labelList.add(label);
        // The pieces are chained the same way as in setArmyMemberList, each offset by the
        // namePaint width of the text before it.
        float x2 = x + namePaint.measureText(text1);
        label = new DataLabel();
        label.paint = countPaint;
        label.paintStroke = textPaintFrame;
        label.setTextCenterY(pt, x2, y);
        msg1.labelList.add(label);
        float x3 = x2 + namePaint.measureText(pt);
        label = new DataLabel();
        label.paint = otherPaint;
        label.paintStroke = textPaintFrame;
        if (isJapanese) {
            text1 = "点獲得" + cnt;
        } else {
            text1 = "points" + cnt;
        }
        label.setTextCenterY(text1, x3, y);
        msg1.labelList.add(label);

        msg1.setPos(x - pad, top);
        float txtHeight = y + txtHalfHeight + 2 - top;
        msg1.setSize(maxWidth + pad * 2, txtHeight);
        msgList.add(msg1);
        mSumHeight += txtHeight + 8f;
        mScrollYLimit = -mSumHeight + (frame.bottom - frame.top) * 0.7f;
        if (!mIsTouch || mScrollY == 0) {
            newMsgAutoScroll();
        }
        checkMsgHidden();
        mIsSetting = false;
    }

	void upDateMemberInfo(String friendList[]) {
		if(mIsSetting) {
			return;
		}
		mIsSetting = true;
		// The whole list is rebuilt, so the old entries and their heights are discarded first.
		msgList.clear();
		mSumHeight = 0f;
        for(String user : friendList) {
            // The private overload does not check the guard itself, because this caller already
            // holds it; no auto-scroll runs during the rebuild.
            upDateMemberInfo(user);
        }
		checkMsgHidden();
		int friendNum = friendList.length;
		// For example, three names give the title memberTitleText followed by " (3)"; titleFrame
		// and titleLabel must already exist from setTitle.
		upDateTitle(memberTitleText + " (" + friendNum + ")");
		mIsSetting = false;
	}

    /**
     * Lays out a single-line name entry and updates the height and limit, leaving the hidden-flag
     * refresh to its caller.
     */
    private void upDateMemberInfo(String user) {
		Paint textPaint = memberNamePaint;
		Paint textPaintFrame = memberNamePaintStroke;
		float textHeight = textPaint.getFontMetrics(null);
		float y = frame.top + mSumHeight + 8f;
		float top = y;
		float x = frame.left + 10f;
		float pad =5f;
		x += pad;
		DataMsg msg = new DataMsg();
		float txtHalfHeight = textHeight / 2.0f;
		y += txtHalfHeight + 2f;
		DataLabel label = new DataLabel();
		label.paint = textPaint;
		label.paintStroke = textPaintFrame;
		label.setTextCenterY(user, x, y);
		msg.labelList.add(label);
		y += txtHalfHeight;
		float textWidth = textPaint.measureText(user);
		msg.setPos(x - pad, top);
		float txtHeight = y + 2 - top;
		msg.setSize(textWidth + pad * 2, txtHeight);
		msgList.add(msg);
		mSumHeight += txtHeight + 8f;
		mScrollYLimit = -mSumHeight + (frame.bottom - frame.top) * 0.7f;
	}

	void setChatMsg(int state, String info, String name, String text) {
		if(mIsSetting) {
			return;
		}
		mIsSetting = true;
		float txtHeight;
		// Explicit line breaks become separate lines before any width wrapping is applied.
		String textSpl[] = text.split("\n");
		ArrayList<String> newList = new ArrayList<String>(Arrays.asList(textSpl));
		Paint textPaint = textPaintMsg;
		float maxWidth = 0.0f;
		for (int i = 0; i < newList.size(); i++) {
			String txt = newList.get(i);
			float textWidth = textPaint.measureText(txt);
			// 幅が440を超える行は折り返して次の行に回す
			if(textWidth > 440.0f) {
				// Characters are dropped from the end one at a time until the line fits; the rest
				// is inserted as the next list item, which the loop then visits and wraps again if
				// it is still too wide.
				int pos = txt.length();
				String txt1 = "";
				while(textWidth > 440.0f) {
					pos--;
					txt1 = txt.substring(0, pos);
					textWidth = textPaint.measureText(txt1);
				}
				String txt2 = txt.substring(pos, txt.length());
				newList.set(i, txt1);
				newList.add(i + 1, txt2);
			}
			// After wrapping, textWidth holds the trimmed line's width, so maxWidth never exceeds
			// 440.
			if (textWidth > maxWidth) {
				maxWidth = textWidth;
			}
		}
		float textHeight = textPaint.getFontMetrics(null);
		// The 40 px gap leaves room for the info label, which is centred 10 px above the bubble.
		float y = frame.top + mSumHeight + (10f + 30f);
		float top = y;
		float pad =10f;
		float x;
		// State 0 aligns the bubble left; anything else aligns it right, with the bubble's right
		// edge 30 px inside frame.right. For example, right 700 and maxWidth 300 give x = 360, and
		// the bubble spans 350 to 670.
		if (state == 0) {
			x = frame.left + 30f + pad;
		} else {
			x = frame.right - (30f + maxWidth + pad);
		}
		DataMsg msg = new DataMsg();
		for(String txt : newList) {
			DataLabel label = new DataLabel();
			float txtHalfHeight = textHeight / 2.0f;
			y += txtHalfHeight + 2f;
			label.paint = textPaint;
			label.setTextCenterY(txt, x, y);
			msg.labelList.add(label);
			y += txtHalfHeight;
		}
        x -= pad;
		msg.setPos(x, top);
		txtHeight = y + 2 - top;
		msg.setSize(maxWidth + pad * 2, txtHeight);
		// Each chat entry gets its own white frame paint, which marks it as a bubble.
		Paint drawFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		drawFramePaint.setColor(Color.WHITE);
		msg.drawFramePaint = drawFramePaint;
		// The 20×20 icon sits just outside the bubble's outer edge, overlapping it by 1 px: on the
		// left for state 0, on the right otherwise.
		if (state == 0) {
            msg.piroImg = new DataImg(friendPiro);
            msg.piroImg.setPos(x - 20f + 1f, top);
            msg.piroImg.setSize(20f, 20f);
        } else {
			msg.piroImg = new DataImg(myPiro);
            msg.piroImg.setPos(x + msg.getWidth() - 1f, top);
            msg.piroImg.setSize(20f, 20f);

        }
        DataLabel label = new DataLabel();
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(name);
        // Only the text between the first and second "[" is kept and shown after the name inside "
        // [".
        String infoSpl[] = info.split("\\[");
        strBuf.append(" [").append(infoSpl[1]);
        // The info label starts at the bubble's left edge for state 0, and ends at its right edge
        // otherwise.
        if(state == 0) {
            label.paint = friendTextPaintInfo;
            label.setTextCenterY(strBuf.toString(), x, top - 10f);
        } else {
            label.paint = myTextPaintInfo;
            label.setTextRightXCenterY(strBuf.toString(), x + msg.getWidth(), top - 10f);
        }
        msg.infoLabel = label;

		msgList.add(msg);
		// The advance matches the 40 px top gap used for this entry's start.
		mSumHeight += txtHeight + (10f + 30f);
		mScrollYLimit = -mSumHeight + (frame.bottom - frame.top) * 0.7f;
		if (!mIsTouch || mScrollY == 0) {
			newMsgAutoScroll();
		}
		checkMsgHidden();
		mIsSetting = false;
	}

	/**
	 * Builds a bar above frame, from angleSize above its top to 2 px above it; for example, top
	 * 100 and angleSize 40 give 60 to 98. The label's own text is then centred in the bar.
	 */
	void setTitle(DataLabel dLabel, float angleSize) {
		RectF frame = new RectF();
		frame.left = this.frame.left;
		frame.right = this.frame.right;
		frame.top = this.frame.top - angleSize;
		frame.bottom = this.frame.top - 2.0f;
		titleFrame = frame;

		float centerX = frame.left + (frame.right - frame.left) / 2.0f;
		float centerY = frame.top + (frame.bottom - frame.top) / 2.0f;
		dLabel.setTextCenter(dLabel.text, centerX, centerY);
		titleLabel = dLabel;
	}

	/**
	 * Re-centres new text in the existing bar, so setTitle must run first.
	 */
	void upDateTitle(String msg) {
		float centerX = titleFrame.left + (titleFrame.right - titleFrame.left) / 2.0f;
		float centerY = titleFrame.top + (titleFrame.bottom - titleFrame.top) / 2.0f;
		titleLabel.setTextCenter(msg, centerX, centerY);
	}

	void touchFirst(PointF point) {
		if (frame.contains(point.x, point.y)) {
			mIsTouch = true;
		}
	}

	void touchMove(PointF startPoint, PointF movePoint) {
		if (frame.contains(startPoint.x, startPoint.y)) {
			float moveHeight = movePoint.y - startPoint.y;
			if (!mScrollFlag) {
				// No scrolling starts while content fills less than 70% of the frame height;
				// otherwise the drag must pass 12 px, and the move that crosses that threshold
				// only sets the flag.
				if (mSumHeight < (frame.bottom - frame.top) * 0.7f) {
					return;
				} else if (Math.abs(moveHeight) > 12) {
					mScrollFlag = true;
				}
			} else {
				// Clamps the drag so the sum stays in [limit, 0]; for example, a saved offset of
				// -100 and a drag of +150 give 50, so the drag is cut to +100.
				float sumScroll = moveHeight + mScrollYSave;
				if (sumScroll > 0) {
					moveHeight = -mScrollYSave;
				} else if (sumScroll < mScrollYLimit) {
					moveHeight = mScrollYLimit - mScrollYSave;
				}
				mScrollY = moveHeight;
			}
			checkMsgHidden();
		}
	}

	void touchUp(PointF startPoint, PointF movePoint) {
		mIsTouch = false;
		// The drag offset is folded into the saved offset so the next drag continues from here.
		if (mScrollFlag) {
			mScrollFlag = false;
			mScrollYSave += mScrollY;
			mScrollY = 0;
		}
	}

	private void checkMsgHidden() {
		float sumScroll = mScrollY + mScrollYSave;
		for (int i = 0; i < msgList.size(); i++) {
			DataMsg msg = msgList.get(i);
			RectF msgFrame = msg.getScrollFrame(0, sumScroll);
			// An entry is hidden when its scrolled frame does not overlap the window frame at all.
			msg.isHidden = !RectF.intersects(frame, msgFrame);
		}
	}

    private void newMsgAutoScroll() {
        if(isNotScroll) {
            return;
        }
        // Jumps to the newest content; for example, a saved offset of 0 and a limit of -200 move
        // to -200, while a positive limit leaves 0 unchanged.
        if(mScrollYSave > mScrollYLimit) {
            mScrollYSave = mScrollYLimit;
            mScrollY = 0f;
        }
    }

    /**
     * Clears content and scroll state; the title, paints and mIsTouch are left as they are.
     */
    void resetMsg() {
        msgList.clear();
        mSumHeight = 0f;
        mScrollFlag = false;
        mScrollY = 0f;
        mScrollYSave = 0f;
        mScrollYLimit = 0f;
    }
}
