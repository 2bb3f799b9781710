/*
 * Shows a popup explaining a board object or wall when the player holds a finger still on it. The
 * touch callbacks record the press and current points. upDate counts frames while the press is
 * held and, once the count passes TOUCH_OBJ_COUNT, runs one hit test. That test fills up to five
 * text lines, sizes the window and starts the mHelpCount countdown. Each draw call then uses up
 * one frame of that countdown. Text is Japanese when the activity language is "ja" and English
 * otherwise.
 */
package jp.peldavio.crash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GameHelp {
	/**
	 * Number of draw calls the popup stays visible; the last 30 of them fade out.
	 */
	private static final int OBJ_HELP_COUNT = 180;
	
	/**
	 * A press must last more than this many upDate frames (7 or more) before the hit test runs.
	 */
	private static final int TOUCH_OBJ_COUNT = 6;
	
	private BattleActivity mActivity;

	private BattleView mView;

	private String mLang;

	/**
	 * Frames the current press has been held; only touchUp resets it, so a press cancelled by
	 * moving keeps its count until release.
	 */
	private int mTouchCount;
	
	private boolean mTouchFlag;
	
	/**
	 * Remaining draw calls for the popup; zero means hidden.
	 */
	private int mHelpCount;
	
	/**
	 * Walls of the 800 by 1010 board in order left, top, right, bottom, each 50 pixels thick.
	 */
	private RectF[] mWallRect = new RectF[4];

	private LibFrameText[] mHelpLabel;
	
	/**
	 * Top stays at 200; checkTouchObj moves the bottom to fit the line count.
	 */
	private RectF mWindowRect;
	
	private Paint mWindowPaint;
	
	private PointF mTouchPoint = new PointF();

	private PointF mTouchFirstPoint = new PointF();
	
	public GameHelp(BattleView view) {
		mActivity = view.activity;
		mView = view;
		mLang = view.activity.lang;

		mHelpLabel = new LibFrameText[5];
		mHelpLabel[0] = new LibFrameText(50);
		mHelpLabel[0].paintStroke.setStrokeWidth(8);
		mHelpLabel[1] = new LibFrameText(26);
		mHelpLabel[1].paintStroke.setStrokeWidth(4);
		mHelpLabel[2] = new LibFrameText(26);
		mHelpLabel[2].paintStroke.setStrokeWidth(4);
		mHelpLabel[3] = new LibFrameText(26);
		mHelpLabel[3].paintStroke.setStrokeWidth(4);
		mHelpLabel[4] = new LibFrameText(26);
		mHelpLabel[4].paintStroke.setStrokeWidth(4);

		mWindowRect = new RectF(80, 200, 720, 420);
		mWindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWindowPaint.setColor(Color.WHITE);

		mWallRect[0] = new RectF(0, 50, 50, 960);
		mWallRect[1] = new RectF(50, 0, 750, 50);
		mWallRect[2] = new RectF(750, 50, 800, 960);
		mWallRect[3] = new RectF(50, 960, 750, 1010);
	}

	
	/**
	 * checkTouchObj clears mTouchFlag, so each press triggers at most one hit test.
	 */
	public void upDate() {
		if (mTouchFlag) {
			mTouchCount++;
			if (mTouchCount > TOUCH_OBJ_COUNT) {
				checkTouchObj();
			}
		}
	}

	public void draw(Canvas canvas) {
		if (mHelpCount > 0) {
			mHelpCount--;
			int alpha = 0;
			// Fade out during the last 30 frames
			if (mHelpCount <= 30) {
				// Simplifies to 50 + 5 * mHelpCount: at 30 the text alpha is 200, matching the
				// value set when shown, and at 0 it is 50.
				alpha = 200 - (150 - mHelpCount * 5);
				for (int i=0; i<5; i++) {
					mHelpLabel[i].paint.setAlpha(alpha);
					mHelpLabel[i].paintStroke.setAlpha(alpha);
				}
				// Keeps the window 50 below the text, from 150 down to 0, so the window fades out
				// fully.
				mWindowPaint.setAlpha(alpha-50);
			}

			canvas.drawRoundRect(mWindowRect, 10, 10, mWindowPaint);
			for (int i=0; i<5; i++) {
				mHelpLabel[i].draw(canvas);
			}
		}
	}

	public void touchFirst(PointF firstPoint, PointF point) {
		mTouchFlag = true;
		mTouchPoint = point;
		mTouchFirstPoint = firstPoint;
	}

	/**
	 * A drift of 50 pixels or more on either axis from the press point cancels the help check;
	 * smaller moves just update the tracked points.
	 */
	public void touchMove(PointF firstPoint, PointF point) {
		if (mTouchFlag) {
			float w = Math.abs(firstPoint.x - point.x);
			float h = Math.abs(firstPoint.y - point.y);
			if ((w >= 50) || (h >= 50)) {
				mTouchFlag = false;
			} else {
				mTouchPoint = point;
				mTouchFirstPoint = firstPoint;
			}
		}
	}

	public void touchUp() {
		mTouchFlag = false;
		mTouchCount = 0;
	}
	
	
	/**
	 * Objects are tested before walls, and the first match that has text wins and returns. A match
	 * needs both the press point and the current point inside the same rect. A match whose kind
	 * has no text is skipped, and the search continues.
	 */
	private void checkTouchObj() {
		mTouchFlag = false;

		int size = 0;
		List<String> strList = null;

		for(DataUnit data: mView.battle.objData) {
			if (data.delFlag) continue;
			RectF target;
			// Host and guest see the board from different sides, so each uses its own screen rect
			// for the object.
			if (mView.hostFlag) {
				target = data.getRealRect();
			} else {
				target = data.getGestRealRect();
			}

			if (target.contains(mTouchFirstPoint.x, mTouchFirstPoint.y) &&
				target.contains(mTouchPoint.x, mTouchPoint.y)) {

				strList = getObjHelpText(data.kind);
				size = strList.size();
				if (size == 0) continue;

				mActivity.playSE(0);
				for (int i=0; i<5; i++) {
					if (i < size) {
						float y;
						if (i > 0) {
							y = 260 + 25 + 45 * i;
						} else {
							y = 260;
						}
						mHelpLabel[i].paint.setAlpha(200);
						mHelpLabel[i].paintStroke.setAlpha(200);
						mHelpLabel[i].setCenterText(strList.get(i), 400, y);
					} else {
						// Clears leftover lines from a longer earlier popup so they are not drawn
						// again.
						mHelpLabel[i].text = "";
					}
				}
				// Five lines end at 465 and need a bottom of 480; four end at 420 and need 450.
				// Three or fewer fit the default 420.
				if (size == 5) {
					mWindowRect.bottom = 480;
				} else if (size == 4) {
					mWindowRect.bottom = 450;
				} else {
					mWindowRect.bottom = 420;
				}
				mWindowPaint.setAlpha(150);
				mHelpCount = OBJ_HELP_COUNT;
				return;
			}
		}

		for(int wall=0; wall<4; wall++) {
			RectF rect;
			// The guest side uses the opposite wall's rect
			if (mView.hostFlag) {
				rect = mWallRect[wall];
			} else {
				// For example, the guest touching the top wall (index 1) tests rect 3. The text
				// still comes from wallFlag[1], so the flag index is the wall's own and not the
				// rect's.
				rect = mWallRect[(wall + 2) % 4];
			}
			if (rect.contains(mTouchFirstPoint.x, mTouchFirstPoint.y) &&
					rect.contains(mTouchPoint.x, mTouchPoint.y)) {
				strList = getWallHelpText(mView.battle.wallFlag[wall]);
				size = strList.size();
				if (size == 0) continue;

				mActivity.playSE(0);
				for (int i=0; i<5; i++) {
					if (i < size) {
						float y;
						if (i > 0) {
							y = 260 + 25 + 45 * i;
						} else {
							y = 260;
						}
						mHelpLabel[i].paint.setAlpha(200);
						mHelpLabel[i].paintStroke.setAlpha(200);
						mHelpLabel[i].setCenterText(strList.get(i), 400, y);
					} else {
						mHelpLabel[i].text = "";
					}
				}
				if (size == 5) {
					mWindowRect.bottom = 480;
				} else if (size == 4) {
					mWindowRect.bottom = 450;
				} else {
					mWindowRect.bottom = 420;
				}
				mWindowPaint.setAlpha(150);
				mHelpCount = OBJ_HELP_COUNT;
				return;
			}
		}
	}

	
	
	/**
	 * Returns the title followed by description lines, at most five, which matches the label
	 * count. Kinds 10 to 13 share the laser text and 14 to 16 the warp text. Any kind outside 1 to
	 * 18 gives an empty list, which makes the caller skip that object. English and Japanese texts
	 * can differ in line count, which changes the window height.
	 */
	private List<String> getObjHelpText(int kind) {
		List<String> strList = new ArrayList<String>();
		boolean isJapanese = "ja".equals(mLang);
		if (kind == 1) {
			if (isJapanese) {
				strList.add("木");
				strList.add("ぶつかると跳ね返ります。");
			} else {
				strList.add("Tree");
				strList.add("You bounce when you hit it");
			}
		} else if (kind == 2) {
			if (isJapanese) {
				strList.add("樽");
				strList.add("ぶつかると跳ね返ります。数回ぶつかると壊すことができます。");
				strList.add("壊すと何か出てくるかも・・・");
			} else {
				strList.add("Barrel");
				strList.add("You bounce when you hit it.");
				strList.add("You can break a barrel when you crash");
				strList.add("When you hit on it several times");
				strList.add("A lucky thing may happen when you break it");
			}
		} else if (kind == 3) {
			if (isJapanese) {
				strList.add("速度DOWN床");
				strList.add("踏むと移動速度が下がります");
			} else {
				strList.add("Speed down floor");
				strList.add("Your speed decreases when you overlap with it");
			}
		} else if (kind == 4) {
			if (isJapanese) {
				strList.add("速度UP床");
				strList.add("踏むと移動速度が上がります");
			} else {
				strList.add("Speed up floor");
				strList.add("Your speed rises up when you overlap with it");
			}
		} else if (kind == 5) {
			if (isJapanese) {
				strList.add("トゲ");
				strList.add("当たるとダメージを受けます");
				strList.add("ぶつかる事で動かせます");
			} else {
				strList.add("Needle");
				strList.add("You are damaged when you hit it");
				strList.add("You can move needle when you hit it");
			}
		} else if (kind == 6) {
			if (isJapanese) {
				strList.add("ハート");
				strList.add("取るとHPが30%回復します");
			} else {
				strList.add("Portion");
				strList.add("Your HP gauges are replenished when you get it");
			}
		} else if (kind == 7) {
			if (isJapanese) {
				strList.add("炎");
				strList.add("当たるとダメージを受けます");
			} else {
				strList.add("Flame");
				strList.add("You damaged when hit it");
			}
		} else if (kind == 8) {
			if (isJapanese) {
				strList.add("攻撃UP剣");
				strList.add("攻撃力が30%上昇します");
			} else {
				strList.add("Strength up sword");
				strList.add("Attack will rise 30%");
			}
		} else if (kind == 9) {
			if (isJapanese) {
				strList.add("パネル (爆弾)");
				strList.add("踏むと爆弾が爆発します");
				strList.add("踏んだ人はダメージを受けません");
				strList.add("爆風にぶつかった相手がダメージを受けます。");
			} else {
				strList.add("Bomb\u3000pannel");
				strList.add("A bomb explodes when you overlap with it");
				strList.add("The person who stepped it are not damaged");
				strList.add("The opponent who hits the Bomb-Blast are damaged");
			}
		} else if ((kind == 10) ||
				(kind == 11) ||
				(kind == 12) ||
				(kind == 13)) {
			if (isJapanese) {
				strList.add("レーザーパネル");
				strList.add("踏むと矢印の方向にレーザーが出ます");
				strList.add("踏んだ人はダメージを受けません");
				strList.add("レーザーにぶつかった相手がダメージを受けます");
			} else {
				strList.add("Laser\u3000pannel");
				strList.add("A laser appears in the direction of the");
				strList.add("arrow when you overlap with it");
				strList.add("The person who stepped it arenot damaged");
				strList.add("The opponent who hits the Laser are damaged");
			}
		} else if ((kind == 14) ||
				(kind == 15) ||
				(kind == 16)) {
			if (isJapanese) {
				strList.add("ワープ");
				strList.add("踏むと別のワープ位置へ移動します");
				strList.add("ワープによって駒の移動方向が変わります");
			} else {
				strList.add("Warp zone");
				strList.add("You move to another warp zone when you overlap with it");
				strList.add("The direction where you go changes by warp");
			}
		} else if (kind == 17) {
			if (isJapanese) {
				strList.add("バネブロック");
				strList.add("ぶつかると勢いよく跳ね返ります");
			} else {
				strList.add("Spring block");
				strList.add("You bounce like a brick when you hit it");
			}
		} else if (kind == 18) {
			if (isJapanese) {
				strList.add("硬いブロック");
				strList.add("ぶつかっても少ししか跳ね返りません");
			} else {
				strList.add("Hard block");
				strList.add("You bounce little when you hit it");
			}
		}

		return strList;
	}


	/**
	 * Only wall kinds 1, 2 and 3 have text; any other value yields an empty list, so touching that
	 * wall shows nothing.
	 */
	private List<String> getWallHelpText(int wallKind) {
		List<String> strList = new ArrayList<String>();
		boolean isJapanese = "ja".equals(mLang);

		if (wallKind == 2) {
			if (isJapanese) {
				strList.add("バネ壁");
				strList.add("ぶつかると勢いよく跳ね返ります");
			} else {
				strList.add("Spring wall");
				strList.add("You bounce like a brick when you hit it");
			}
		} else if (wallKind == 3) {
			if (isJapanese) {
				strList.add("硬い壁");
				strList.add("ぶつかっても少ししか跳ね返りません");
			} else {
				strList.add("Hard wall");
				strList.add("You bounce little when you hit it");
			}
		} else if (wallKind == 1) {
			if (isJapanese) {
				strList.add("炎の壁");
				strList.add("ぶつかるとダメージを受けます");
			} else {
				strList.add("Flame wall");
				strList.add("You are damaged when you hit it");
			}
		}

		return strList;
	}


}
