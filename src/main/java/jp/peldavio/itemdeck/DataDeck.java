/*
 * Holds deck slot frames and item indices; getSlotMarginRect returns a copy of one frame inset 35
 * sideways, 10 at the top and 25 at the bottom.
 */
package jp.peldavio.itemdeck;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

public class DataDeck {
	RectF[] frame;
	PointF[] pos;
	
	String deckInfo;
	List<Integer> itemDataIdxList;
	public RectF getSlotMarginRect(int idx){
		RectF rect = new RectF(frame[idx]);
		rect.left += 35;
		rect.top += 10;
		rect.right -= 35;
		rect.bottom -= 25;
		return rect;
	}
}
