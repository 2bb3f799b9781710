/*
 * Runs a timed mission event during a battle between side 0 (player) and side 1 (enemy): the host
 * may start one at a turn end, counts it down, then turns each side's successful units into a
 * damage, defence-down or freeze effect on the other side and shows the outcome in an overlay
 * window. Host changes go through changeMission, which sends the new state over UDP before
 * applying it locally through setNot, setRun or setDo. mState moves from NOT to RUN to DO and back
 * to NOT. initData must run before drawInfo because it builds the bitmaps, paints and labels, and
 * it ends in the idle state.
 */
package jp.peldavio.crashmulti;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

public class GameMission {
	
	/**
	 * Mission phases. NOT is idle, RUN counts down while units try to succeed, and DO keeps
	 * resolved effects and the result window active.
	 */
	private static final int STATE_NOT = 0;
	private static final int STATE_RUN = 1;
	private static final int STATE_DO = 2;
	
	private boolean mIsWindow;
	private RectF mWindowRect;
	private Paint mWindowPaint;
	private Bitmap[] mBlockBmp;
	
	private DataImg mIconPlayer;
	private DataImg mIconEnemy;
	private DataLabel mIconNamePlayer;
	private DataLabel mIconNameEnemy;
	private DataLabel mTimeLabel;
	private DataLabel mTimeLabelPlayer;
	private DataLabel mTimeLabelEnemy;
	private DataLabel mInfoLabelPlayer;
	private DataLabel mInfoLabelEnemy;
	
	private int mKindPlayer;
	private int mKindEnemy;
	/**
	 * In RUN this is the countdown shown on screen. In DO it is how long the player side's effect
	 * lasts, while missionTime2 is the enemy side's effect time and is only used in DO.
	 */
	int missionTime1;
	int missionTime2;
	private int mState;
	/**
	 * Calls to upDateHost since the last changeMission, which resets it to 0.
	 */
	private int mMissionCount;
	/**
	 * drawInfo frames left before the result window closes during DO.
	 */
	private int mWindowDrawCount;
	private MainView mView;
	
	GameMission(MainView view) {
		mView = view;
	}
	
	/** ホストの自動判定 */
	void upDateHost() {
		int state = mState;  
		int count = mMissionCount++;
		
		// Timers drop only on every 30th call, and the first drop comes on the very first call
		// because the count starts at 0. For example, missionTime1 = 10 reaches 0 on the call
		// where count is 270.
		if (state == STATE_RUN) {
			
			// ミッション実行中　残り時間判定
			if (count % 30 == 0) if (--missionTime1 <= 0) {
				changeMission(STATE_DO);
			}
			
		} else if (state == STATE_DO) {
			if (count % 30 == 0) {
				boolean e1 = (--missionTime1 <= 0);
				boolean e2 = (--missionTime2 <= 0);
				
				// Leaves DO only when both effect timers have run out and more than 120 calls have
				// passed. Since decrements fall on multiples of 30, the earliest end is at count
				// 150, even if both timers start at 0.
				if (e1 && e2 && count > 120) {
					changeMission(STATE_NOT);
				}
			}
		}
	}
	/**
	 * Only starts a mission from idle, with a 1 in 4 chance on each call.
	 */
	void turnEndHost() {
		
		// ミッション発生中ではない場合
		if (mState != STATE_NOT) return;
		// ターン終了時におみくじ
		if (new Random().nextInt(4) != 0) return;
		
		// ミッション開始
		changeMission(STATE_RUN);
	}
	private void changeMission(int type) {
		// Resets the shared call counter so the next phase's 30-call timing starts fresh. Each
		// branch sends the change over UDP before applying it locally.
		mMissionCount = 0;
		LibUDP udp = mView.udp;
		if (type == STATE_NOT) {
			udp.sendMissionNot();
			setNot();
			
		} else if (type == STATE_RUN) {
			Random rand = new Random();
			// Countdown of 9 to 12 seconds.
			missionTime1 = rand.nextInt(4) + 9;
			int kind1 = rand.nextInt(3);
			int kind2;
			int target1;
			int target2;
			// Each side gets a different kind from 0 to 2.
			do {
				kind2 = rand.nextInt(3);
			} while(kind1 == kind2);
			
			target1 = 0;
			// Makes three random picks among slots 0 to 3 of side 1, then checks slots 0 to 3 in
			// order (i = 3 to 6), stopping at the first living unit. If every unit is dead,
			// target1 ends at 3.
			for (int i = 0; i < 3 + 4; i++) {
				target1 = i < 3 ? rand.nextInt(4) : i - 3;
				DataUnit unit = mView.getUnit(1, target1);
				if (!unit.isDeath) {
					break;
				}
			}
			target2 = 0;
			// Same search on side 0 for the unit the enemy side aims at.
			for (int i = 0; i < 3 + 4; i++) {
				target2 = i < 3 ? rand.nextInt(4) : i - 3;
				DataUnit unit = mView.getUnit(0, target2);
				if (!unit.isDeath) {
					break;
				}
			}
			
			udp.sendMissionRun(kind1, target1, kind2, target2);
			setRun(kind1, target1, kind2, target2);
			
		} else if (type == STATE_DO) {
			// Success counts come from the units' isMissionSuccess flags, one count per list.
			int missionCount1 = 0;
			for (DataUnit unit : mView.playerList) {
				if (unit.isMissionSuccess) missionCount1++;
			}
			int missionCount2 = 0;
			for (DataUnit unit : mView.enemyList) {
				if (unit.isMissionSuccess) missionCount2++;
			}
			
			// Only kinds 1 and 2 get a duration: three seconds per successful unit plus three, so
			// 2 successes give 9. Kind 0 deals its damage at once in setDo2 and keeps the timer at
			// 0.
			missionTime1 = 0;
			if (missionCount1 == 0) {
				missionTime1 = 0;
			} else {
				if (mKindPlayer == 1) {
					missionTime1 = missionCount1 * 3 + 3;
				} else if (mKindPlayer == 2) {
					missionTime1 = missionCount1 * 3 + 3;
				}
			}
			
			missionTime2 = 0;
			if (missionCount2 == 0) {
				missionTime2 = 0;
			} else {
				if (mKindEnemy == 1) {
					missionTime2 = missionCount2 * 3 + 3;
				} else if (mKindEnemy == 2) {
					missionTime2 = missionCount2 * 3 + 3;
				}
			}
			
			udp.sendMissionDo(missionCount1, missionCount2);
			setDo(missionCount1, missionCount2);
		}
	}
	
	/** ミッションなし設定 */
	void setNot() {
		Log.d("テスト", "ミッション初期化");
		// ユニットの状態を初期化
		for (DataUnit unit : mView.allUnitList) {
			unit.isMissionSuccess = false;
			unit.missionTargetIdx = -1;
			
			unit.isStop = false;
			unit.isDefDown = false;
		}
		mIsWindow = false;
		missionTime1 = 0;
		missionTime2 = 0;
		mState = STATE_NOT;
	}
	/** ミッション発生設定 */
	void setRun(int kind1, int target1, int kind2, int target2) {
		Log.d("テスト", "ミッション開始");
		MainActivity activity = mView.activity;
		// JAPAN selects Japanese text over English throughout this class.
		boolean isJapan = activity.JAPAN;
		
		GameBattle battle = mView.battle;
		
		mView.sound.playSE(15);
		battle.setScreenColor(1, 5, Color.WHITE, 150);
		this.mKindPlayer = kind1;
		this.mKindEnemy = kind2;
		
		// Every unit on a side shares one target index.
		for (DataUnit unit : mView.playerList) {
			unit.missionTargetIdx = target1;
		}
		for (DataUnit unit : mView.enemyList) {
			unit.missionTargetIdx = target2;
		}
		
		// The player side aims at a side 1 unit and the enemy side aims at a side 0 unit. Only the
		// Japanese text names these units.
		DataUnit target1Unit = mView.getUnit(1, target1);
		DataUnit target2Unit = mView.getUnit(0, target2);
		
		if (isJapan) {
			setInfo(0, target1Unit.name + "を狙え！");
			setInfo(1, target2Unit.name + "を守れ！");
		} else {
			setInfo(0, "Let's search!");
			setInfo(1, "Do not get taken by enemies");
		}
		mIsWindow = true;
		mState = STATE_RUN;
	}
	/** ミッション実行設定 */
	void setDo(int missionCount1, int missionCount2) {
		GameBattle battle = mView.battle;
		
		// The sound and the cooperation backdrop follow the larger of the two counts: 2 to 3 sets
		// coopBackState 1, 4 or more sets 2, and a count of 1 changes neither.
		if (missionCount1 <= 0 && missionCount2 <= 0) {
			mView.sound.playSE(13);
		} else {
			int count = 0;
			if (missionCount1 > missionCount2) {
				count = missionCount1;
			} else {
				count = missionCount2;
			}
			if (count >= 4) {
				battle.coopBackCount = 60;
				battle.coopBackState = 2;
			} else if (count >= 2) {
				battle.coopBackCount = 60;
				battle.coopBackState = 1;
			}
			mView.sound.playSELoud(8);
		}
		
		battle.setScreenColor(1, 5, Color.WHITE, 150);
		setDo2(0, missionCount1);
		setDo2(1, missionCount2);
		
		// ユニットの状態を戻す
		for (DataUnit unit : mView.allUnitList) {
			unit.isMissionSuccess = false;
			unit.missionTargetIdx = -1;
		}
		// Keeps the window up for 150 drawInfo calls.
		mWindowDrawCount = 150;
		mState = STATE_DO;
	}
	private void setDo2(int side, int count) {
		boolean isJapan = mView.activity.JAPAN;
		GameBattle battle = mView.battle;
		LibSound sound = mView.sound;
		
		int kind = 0;
		String myStr;
		
		if (side == 0) {
			kind = mKindPlayer;
		} else {
			kind = mKindEnemy;
		}
		
		// The army word is from the player's point of view. A success names the army that is hit
		// (enemy for side 0, own for side 1), and a failure names the side that failed. Kinds from
		// changeMission are 0 to 2, so the kind == 3 test does not fire for them.
		boolean isMy;
		if (side == 0) {
			isMy = (kind == 3 || count == 0) ? false : true;
		} else {
			isMy = (kind == 3 || count == 0) ? true : false;
		}
		if (!isMy) {
			if (isJapan) myStr = "自軍";
			else myStr = "My army";
		} else {
			if (isJapan) myStr = "敵軍";
			else myStr = "Enemy army";
		}
		
		StringBuilder infoStr = new StringBuilder();
		if (count == 0) {
			infoStr.append(myStr);
			if (isJapan) infoStr.append("はミッションに失敗しました...");
			else infoStr.append(" Mission Failure...");
		
		} else {
			infoStr.append(count);
			if (isJapan) infoStr.append("人成功！ ");
			else infoStr.append("success! ");
			
			if (kind == 0) {
				if (isJapan) {
					infoStr.append(myStr);
					infoStr.append(" に大ダメージ！");
				} else {
					infoStr.append("damage to ");
					infoStr.append(myStr);
					infoStr.append("!");
				}
				sound.playSELoud(11);
				
				// Each success adds 8% of max HP. For example, 3 successes against a unit with
				// maxHp 500 give 500 * 0.24 = 120, passed as -120. Dead units are skipped, and
				// checkGameEnd runs afterwards because this damage can end the battle.
				int targetSide = side == 0 ? 1 : 0;
				ArrayList<DataUnit> list = mView.getUnitList(targetSide);
				float damagePer = count * 0.08f;
				for (DataUnit unit : list) {
					if (unit.isDeath) continue;
					
					battle.setEffect(1, unit);
					int damage = -(int)(unit.maxHp * damagePer);
					battle.setDamage(unit, unit, damage);
				}
				battle.checkGameEnd();
				
			} else if (kind == 1) {
				if (isJapan) {
					infoStr.append(myStr);
					infoStr.append(" の防御力ダウン！");
				} else {
					infoStr.append(myStr);
					infoStr.append(" defence down!");
				}
				sound.playSE(13);
				
				int targetSide = side == 0 ? 1 : 0;
				ArrayList<DataUnit> list = mView.getUnitList(targetSide);
				// Each success removes 15% of defence into downDef. For example, def 100 with 2
				// successes gives 70. This loop has no isDeath check, so every unit in the list is
				// affected.
				float damagePer = count * 0.15f;
				for (DataUnit unit : list) {
					battle.setEffect(18, unit);
					
					unit.downDef = (int)(unit.def - (unit.def * damagePer));
					unit.isDefDown = true;
				}
			} else if (kind == 2) {
				if (isJapan) {
					infoStr.append(myStr);
					infoStr.append(" はフリーズした!");
				} else {
					infoStr.append(myStr);
					infoStr.append(" stopped!");
				}
				sound.playSE(12);
				
				int targetSide = side == 0 ? 1 : 0;
				ArrayList<DataUnit> list = mView.getUnitList(targetSide);
				// Every unit on the opposite side gets isStop set.
				for (DataUnit unit : list) {
					battle.setEffect(19, unit);
					unit.isStop = true;
				}
			}
		}
		
		setInfo(side, infoStr.toString());
	}
	
	/**
	 * The mission kind picks the icon's bitmap frame. The name is centred on the icon, and the
	 * info text starts 50 px right of the icon's edge at the icon's vertical middle.
	 */
	private void setInfo(int side, String info) {
		
		int kind;
		DataImg iconImg;
		DataLabel labelName;
		DataLabel labelInfo;
		
		if (side == 0) {
			kind = mKindPlayer;
			iconImg = mIconPlayer;
			labelName = mIconNamePlayer;
			labelInfo = mInfoLabelPlayer;
		} else {
			kind = mKindEnemy;
			iconImg = mIconEnemy;
			labelName = mIconNameEnemy;
			labelInfo = mInfoLabelEnemy;
		}
		
		iconImg.changeBmpIdx(kind);
		float iconCenterX = iconImg.x + iconImg.getDrawWidth() / 2f;
		float iconMiddleY = iconImg.y + iconImg.getDrawHeight() / 2f;
		labelName.setTextCenter(getMissionName(kind), iconCenterX, iconMiddleY);
		labelInfo.setTextVerticalY(info, iconImg.x + iconImg.getDrawWidth() + 50, iconMiddleY);
	}
	
	void drawInfo(Canvas canvas) {
		boolean isJapan = mView.activity.JAPAN;
		int state = mState;
		
		if (mIsWindow) {
			canvas.drawRoundRect(mWindowRect, 25, 25, mWindowPaint);
			
			mIconPlayer.draw(canvas);
			mIconEnemy.draw(canvas);
			
			mIconNamePlayer.draw(canvas);
			mIconNameEnemy.draw(canvas);
			
			mInfoLabelPlayer.draw(canvas);
			mInfoLabelEnemy.draw(canvas);
		}
		
		// During RUN the countdown is drawn centred at x 400.
		if (state == STATE_RUN) {
			StringBuilder infoStr = new StringBuilder();
			if (isJapan) {
				infoStr.append("ミッション発生中! 残り ");
				infoStr.append(missionTime1);
				infoStr.append("秒");
			} else {
				infoStr.append("Mission occurring ");
				infoStr.append(missionTime1);
				infoStr.append("sec");
			}
			
			mTimeLabel.setTextCenter(infoStr.toString(), 400, 135);
			mTimeLabel.draw(canvas);
			
		} else if (state == STATE_DO) {
			// Active effect timers are stacked 35 px apart. The enemy line moves up to the first
			// row when the player's timer has already run out.
			float y = 135;
			
			if (missionTime1 > 0) {
				int kind = mKindPlayer;
				StringBuilder infoStr = new StringBuilder();
				if (isJapan) {
					if (kind == 1) {
						infoStr.append("敵軍防御ダウン 残り ");
					} else if (kind == 2) {
						infoStr.append("敵軍フリーズ 残り ");
					}
					infoStr.append(missionTime1);
					infoStr.append("秒");
				} else {
					if (kind == 1) {
						infoStr.append("Enemy army defence down ");
					} else if (kind == 2) {
						infoStr.append("Enemy army stopped ");
					}
					infoStr.append(missionTime1);
					infoStr.append("sec");
				}
				mTimeLabelPlayer.setTextCenter(infoStr.toString(), 400, y);
				mTimeLabelPlayer.draw(canvas);
				y += 35;
			}
			if (missionTime2 > 0) {
				int kind = mKindEnemy;
				StringBuilder infoStr = new StringBuilder();
				if (isJapan) {
					if (kind == 1) {
						infoStr.append("自軍防御ダウン 残り ");
					} else if (kind == 2) {
						infoStr.append("自軍フリーズ 残り ");
					}
					infoStr.append(missionTime2);
					infoStr.append("秒");
				} else {
					if (kind == 1) {
						infoStr.append("My army defence down ");
					} else if (kind == 2) {
						infoStr.append("My army stopped ");
					}
					infoStr.append(missionTime2);
					infoStr.append("sec");
				}
				mTimeLabelEnemy.setTextCenter(infoStr.toString(), 400, y);
				mTimeLabelEnemy.draw(canvas);
			}
			
			// The post-decrement means that, starting at 150, the window hides on the 151st DO
			// frame.
			if (mWindowDrawCount-- <= 0) mIsWindow = false;
		}
	}
	
	/**
	 * Returns an empty string for any kind other than 0 to 2.
	 */
	private String getMissionName(int kind) {
		boolean isJapan = mView.activity.JAPAN;
		String str = "";
		if (kind == 0) {
			if (isJapan) str = "ダメージ連携";
			else str = "Damage";
		} else if (kind == 1) {
			if (isJapan) str = "防御ダウン連携";
			else str = "Defence down";
		} else if (kind == 2) {
			if (isJapan) str = "フリーズ連携";
			else str = "Stopped";
		}
		return str;
	}
	
	void initData() {
		MainView view = mView;
		MainActivity act = view.activity;
		Resources res = view.getResources();
		String pkgName = act.getPackageName();
		
		// Loads drawables mission0 to mission3 by name. setInfo uses the mission kind as the index
		// into this array.
		Bitmap[] blockArray = new Bitmap[4];
		for (int i = 0; i < blockArray.length; i++) {
			int id = res.getIdentifier("mission" + i, "drawable", pkgName);
			blockArray[i] = BitmapFactory.decodeResource(res, id);
		}
		
		mBlockBmp = blockArray;
		
		// Fixed layout: a 600 by 140 window, with both icons at x 180 and at y 195 and 265 inside
		// it.
		mWindowRect = new RectF(100, 190, 700, 330);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setAlpha(100);
		mWindowPaint = paint;
		
		mIconPlayer = new DataImg(mBlockBmp);
		mIconPlayer.setPos(180, 195);
		mIconPlayer.setSize(60, 60);
		mIconEnemy = new DataImg(mBlockBmp);
		mIconEnemy.setPos(180, 265);
		mIconEnemy.setSize(60, 60);
		
		Paint paintIcon = MainView.createPaint(16, Color.WHITE);
		Paint pstIcon = MainView.createPaintStroke(16, Color.BLACK, 4);
		Paint paintInfo = MainView.createPaint(24, Color.WHITE);
		Paint pstInfoPlayer = MainView.createPaintStroke(24, Color.rgb(0, 0, 200), 4);
		Paint pstInfoEnemy = MainView.createPaintStroke(24, Color.rgb(200, 0, 0), 4);
		
		DataLabel labelIconName1 = new DataLabel();
		labelIconName1.paint = paintIcon;
		labelIconName1.paintStroke = pstIcon;
		DataLabel labelIconName2 = new DataLabel();
		labelIconName2.paint = paintIcon;
		labelIconName2.paintStroke = pstIcon;
		
		DataLabel labelInfo1 = new DataLabel();
		labelInfo1.paint = paintInfo;
		labelInfo1.paintStroke = pstInfoPlayer;
		DataLabel labelInfo2 = new DataLabel();
		labelInfo2.paint = paintInfo;
		labelInfo2.paintStroke = pstInfoEnemy;
		
		mIconNamePlayer = labelIconName1;
		mIconNameEnemy = labelIconName2;
		mInfoLabelPlayer = labelInfo1;
		mInfoLabelEnemy = labelInfo2;
		
		// The three time labels share one fill paint and differ only in stroke colour.
		Paint paintTime = MainView.createPaint(24, Color.WHITE);
		Paint pstTime = MainView.createPaintStroke(24, Color.BLACK, 5);
		Paint pstTimePlayer = MainView.createPaintStroke(24, Color.BLUE, 4);
		Paint pstTimeEnemy = MainView.createPaintStroke(24, Color.rgb(200, 0, 0), 4);
		
		DataLabel timeLabel = new DataLabel();
		timeLabel.paint = paintTime;
		timeLabel.paintStroke = pstTime;
		mTimeLabel = timeLabel;
		
		DataLabel timeLabel1 = new DataLabel();
		timeLabel1.paint = paintTime;
		timeLabel1.paintStroke = pstTimePlayer;
		mTimeLabelPlayer = timeLabel1;
		
		DataLabel timeLabel2 = new DataLabel();
		timeLabel2.paint = paintTime;
		timeLabel2.paintStroke = pstTimeEnemy;
		mTimeLabelEnemy = timeLabel2;
		
		// Starts idle. This needs mView's unit lists to exist already, because setNot walks
		// allUnitList.
		setNot();
	}
	/**
	 * Recycles every icon bitmap and nulls the array, so a second call does nothing.
	 */
	void release() throws Exception {
		Bitmap[] arr = mBlockBmp;
		if (arr != null) {
			for (Bitmap bmp : arr) {
				bmp.recycle();
			}
			mBlockBmp = null;
		}
	}

}
