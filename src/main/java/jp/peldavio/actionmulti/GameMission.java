/*
 * Runs a timed mission mini-game inside a battle, cycling through waiting (0), an active mission
 * (1) and a result phase (2). Each transition is packed into a TETDataCmd and queued on the
 * battle's command list, and doCmd later applies it. The host picks missions, ends them and counts
 * successes, while each unit's own client, or the host for CPU units, records hits on marks and
 * applies effects to its units. upDate measures whole seconds from missionStartCont and calls the
 * handler for the current state once per second. Call setInstance, then initView and loadBitmap,
 * before upDate or either draw method.
 */
package jp.peldavio.actionmulti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Random;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETLabel;

public class GameMission{
	private MainActivity activity;
	private GameBattle battle;
	private ViewStage viewStage;
	
	private DataUnit[] unitData;
	private DataUnit[] playerData;
	private DataUnit[] enemyData;
	
	//mission data
	private int[] missionTypeArr = new int[2];   // mission type
	/**
	 * Per side, the number of units with missionSuccess above zero when the mission ended.
	 */
	private int[] successUnitArr = new int[2];   // mission success number of unit
	/**
	 * Column offset from 0 to 39 chosen by the host; markPosSet shifts every mark column by it.
	 */
	private int missionCol;
	private int missionState;  // 0:WAIT 1:MISSION 2:RESULT
	/**
	 * Battle update count at which the current state began; every elapsed-second value is measured
	 * from it.
	 */
	private int missionStartCont;
	/**
	 * Last whole second handled, so the state handlers run only once per new second.
	 */
	private int elapsedSecSave;
	
	private int timeLimitSec;
	/**
	 * Second, counted from the start of the result phase, at which that side's lasting effect
	 * ends; it stays 0 for damage and shield.
	 */
	private int[] missionTimeArr = new int[2]; // mission time count for state2
	
	// view data
	private boolean windowDrawFlag;
	private Paint windowPaint;
	private RectF windowRect;
	private TETBitmap[] iconBmpArr;
	private TETLabel[] iconLabelArr;
	private TETLabel[] msgLabelArr;
	private TETLabel timeLimitLabel;
	private TETLabel[] missionTimeLabelArr;
	private boolean markDrawFlag;
	private Mark[] markArrP; // player side
	private Mark[] markArrE; // enemy side
	
	
	
	GameMission() {
		
		
		
	}
	
	/**
	 * Casts the context to MainActivity and keeps references to its shared unit arrays; doDmg,
	 * hitMark and the other methods read these without null checks.
	 */
	void setInstance(Context context) {
		activity = (MainActivity) context;
		viewStage = (ViewStage) activity.viewStage;
		battle = (GameBattle) activity.battle;
		unitData = activity.unitData;
		playerData = activity.playerData;
		enemyData = activity.enemyData;
		
	}

	/**
	 * With attackSide 0 the player side succeeded, so enemies are hit and only then do the flash
	 * and sound play. Every copy shows the explosion and the hit motion, but only the unit's owner
	 * changes HP. For example, level 2 gives a rate of 0.06 + 0.10 = 0.16.
	 */
	private void doDmg(int attackSide, int level) {
		if(attackSide == 0) {
			viewStage.screenFlashFront(10, Color.RED, 200);
			activity.sound.playSE(20,1.0f);			
		}
		GameEffect effect = viewStage.effect;
		boolean isHost = activity.isHost();
		DataUnit[] targetUnitArr = (attackSide == 0)? enemyData : playerData;
		float dmgRate = dmgRate(level);
		for(DataUnit unit:targetUnitArr) {
			effect.setEffExplosion(unit);
			unit.setMotionDmg();
			if (unit.isMy || (isHost && unit.isCpu)) {
				battle.setDmgHpRate(unit, unit, dmgRate);				
			}
		}
		
	}

	private void doDefDown(int attackSide, int level) {
		if(attackSide == 0) {
			activity.sound.playSE(17,1.0f);
			viewStage.screenFlashFront(10, Color.BLUE, 200);
		}
		GameEffect effect = viewStage.effect;
		DataUnit[] targetUnitArr = (attackSide == 0)? enemyData : playerData;
		for(DataUnit unit:targetUnitArr) {
			effect.setEffDown(unit);
			unit.setMotionDmg();
			// Integer division, so a defSave of 100 becomes 16; every copy sets this whatever the
			// owner, and targetStateReset or doCmdState0 restores defSave.
			unit.def = unit.defSave / 6;
		}
		activity.viewGamePad.upDateStatusArea();
		// Lasts 5 seconds at level 1 and 11 seconds at level 3.
		missionTimeArr[attackSide] = 2 + (3 * level);
		
	}

	private void doFreeze(int attackSide, int level) {
		if(attackSide == 0) {
			activity.sound.playSE(18,1.0f);
			viewStage.screenFlashFront(10, Color.YELLOW, 200);
		}
		GameEffect effect = viewStage.effect;
		boolean isHost = activity.isHost();
		DataUnit[] targetUnitArr = (attackSide == 0)? enemyData : playerData;
		for(DataUnit unit:targetUnitArr) {
			effect.setEffStop(unit);
			if (unit.isMy || (isHost && unit.isCpu)) {
				unit.stFreezeCount = -500;
				unit.stFreeze = 1;
			}
		}
		// Lasts 4 seconds at level 1; upDateState2 then clears stFreeze through targetStateReset.
		missionTimeArr[attackSide] = 1 + (3 * level);
		
	}

	/**
	 * Unlike the other effects, this one targets the succeeding side itself, and shield adds up
	 * across missions.
	 */
	private void doShield(int attackSide, int level) {
		if(attackSide == 0) {
			activity.sound.playSE(10,1.0f);
			viewStage.screenFlashFront(10, Color.BLUE, 200);
		}
		GameEffect effect = viewStage.effect;
		boolean isHost = activity.isHost();
		DataUnit[] targetUnitArr = (attackSide == 0)? playerData : enemyData;
		for(DataUnit unit:targetUnitArr) {
			effect.setEffDef(unit);
			if (unit.isMy || (isHost && unit.isCpu)) {
				unit.shield += level;
			}
		}
	
	}

	/**
	 * Runs every frame while marks are shown. A unit that already succeeded hides the mark it
	 * took, so the hiding shows one frame after the hit. An owned unit that has not succeeded
	 * tests every visible mark, and if it overlaps several, the highest index wins.
	 */
	private void hitMark() {
		boolean isHost = activity.isHost();
		for(DataUnit unit:unitData) {
			Mark[] markArr = (unit.isPlayer()) ? markArrP : markArrE;
			if(unit.missionSuccess > 0) { // already succeeded: hide the mark taken
				int markIdx = unit.missionSuccess - 1;
				if(markIdx < markArr.length) {
					markArr[markIdx].hidden = true;
				}
			} else if  (unit.isMy || (isHost && unit.isCpu)) {
				RectF rect1 = unit.hitRect();
				for(int n=0;n<markArr.length;n++) {
					Mark mark = markArr[n];
					if(!mark.hidden) {
						RectF rect2 = mark.getDrawRect();
						if(RectF.intersects(rect1,rect2)) {
							activity.sound.playSE(11);
							unit.missionSuccess = n + 1;
						}						
					}
				}
			}
		}
	}

	/** ----- COMMAND PROCESS ----- <pre>
	 * STATE0:reset, STATE1:mission start, STATE2:result
	 * </pre>  -----------------*/	
	private void setCmdState0(int upDateCont) {
		int cmdState = 0;
		setCmd(cmdState, 0, 0, upDateCont);
	}
	
	/**
	 * targetIdx is the update count at which the command was made, so the 7-second wait in
	 * upDateState0 counts from the reset.
	 */
	private void doCmdState0(int targetIdx) {
		boolean isHost = activity.isHost();
		for(DataUnit unit:unitData) {
			if (unit.isMy || (isHost && unit.isCpu)) {
				unit.missionSuccess = 0;
				unit.stFreeze = 0;
			}
			unit.def = unit.defSave;
		}
		activity.viewGamePad.upDateStatusArea();
		missionState = 0;
		missionStartCont = targetIdx;
		markDrawFlag = false;
		
	}
	
	private void setCmdState1(int missionType, int col, int upDateCont) {
		int cmdState = 1;
		setCmd(cmdState, missionType, col, upDateCont);
	}
	
	/**
	 * missionTypeE must run before missionStartCont is overwritten, because it reads the start
	 * count of the waiting state.
	 */
	private void doCmdState1(int missionType, int col, int targetIdx) {
		
		missionState = 1;
		missionTypeArr[0] = missionType;
		missionTypeArr[1] = missionTypeE(missionType);
		missionCol = col;
		missionStartCont = targetIdx;
		timeLimitSec = 25;
		
		changeView();
	}

	/**
	 * cont + 1 is from 1 to 3, so the enemy type always differs from the player type. For example,
	 * a start count of 100 gives cont 1, and type 3 gives (3 + 2) % 4 = 1.
	 */
	private int missionTypeE(int missionType) {
		int cont = missionStartCont % 3;
		int enemyType = (missionType + (cont+1)) % 4;
		return enemyType;
	}
	
	private void setCmdState2(int playerSuccessMax, int enemySuccessMax, int upDateCont) {
		int cmdState = 2;
		setCmd(cmdState, playerSuccessMax, enemySuccessMax, upDateCont);
	}
	
	private void doCmdState2(int playerSuccessMax, int enemySuccessMax, int targetIdx) {
		
		missionState = 2;
		successUnitArr[0] = playerSuccessMax;
		successUnitArr[1] = enemySuccessMax;
		missionStartCont = targetIdx;
		
		// The timers are zeroed first, so damage and shield results, which set no duration, leave
		// 0.
		for(int n =0;n<2;n++) {			
			int successCnt = successUnitArr[n];
			missionTimeArr[n] = 0;
			if(successCnt > 0) {
				switch(missionTypeArr[n]) {
				case 0: // extra damage		
					doDmg(n, successCnt);
					break;
				case 1: // defence down
					doDefDown(n, successCnt);
					break;
				case 2: // freeze
					doFreeze(n, successCnt);					
					break;
				case 3: // shield
					doShield(n, successCnt);
					break;
				}
				
			}
		}

		changeView();
		
	}	

	// state, cmd1 and cmd2 are packed into userIdx as decimal digits
	private void setCmd(int cmdState, int cmd1, int cmd2, int targetIdx) {
		TETDataCmd cmd = new TETDataCmd();
		cmd.kind = 90;
		// doCmd takes cmd1 from a single decimal digit, so cmd1 must stay between 0 and 9, while
		// cmd2 takes all higher digits. For example, state 1, type 2 and column 37 give 1 + 20 +
		// 3700 = 3721.
		cmd.userIdx = cmdState + (10 * cmd1) + (100 * cmd2);
		cmd.targetIdx = targetIdx;
			
		// Inserted at the head of the list rather than appended.
		battle.gameCommand.cmdList.add(0,cmd);					
	}
	

	void doCmd(TETDataCmd cmd) {
		// Reverses setCmd: 3721 decodes to state 1, cmd1 2 and cmd2 37.
		int cmdState = cmd.userIdx % 10;
		int cmd1 = (cmd.userIdx % 100) / 10;
		int cmd2 = cmd.userIdx / 100;
		int targetContIdx = cmd.targetIdx;
		
		switch(cmdState) {
			case 0: // reset
				doCmdState0(targetContIdx);
				break;		
			case 1: // mission start
				doCmdState1(cmd1, cmd2, targetContIdx); 
				break;
			case 2: // result
				doCmdState2(cmd1, cmd2, targetContIdx);
				break;			
		}
				
	}
	

	void upDate() {
		
		// When the battle has ended, a reset is queued as long as the state is not already 0;
		// doCmdState0 sets the state to 0, so the queuing stops.
		if(battle.endBattleFlag) {
			if(missionState != 0) {
				setCmdState0((int)battle.upDateCount);
			}
			return;
		}
		
		// One second is counted as 24 updates; for example, 120 updates after the start give 5
		// seconds.
		int elapsedSec = (int)((battle.upDateCount - missionStartCont) / 24L);
		
		// 	mission mark hit
		if(markDrawFlag) {
			hitMark();
		}
		
		// hitMark above runs every frame, but the state logic below runs only when the whole
		// second changes.
		if(elapsedSecSave == elapsedSec) return;
		elapsedSecSave = elapsedSec;
				
		switch(missionState) {
			case 0:	 // wait for next mission
				upDateState0(elapsedSec); 
				break;		
			case 1: 
				upDateState1(elapsedSec); 
				break;
			case 2:  // result and effect time
				upDateState2(elapsedSec);
				break;			
		}
		
	}
	
	
	/**
	 * Only the host starts missions, and only from second 7 on every third second, so the first
	 * try comes at second 9. The type is from 0 to 3 and the column from 0 to 39.
	 */
	private void upDateState0(int elapsedSec) {
		// new mission create
		if(activity.isHost()) {
			if(elapsedSec >= 7) {
				if(elapsedSec % 3 == 0) {
					Random rnd = new Random();
					int missionType =  rnd.nextInt(4);
					int col = rnd.nextInt(40);
					setCmdState1(missionType, col, (int)battle.upDateCount);
				}
			}
		}
				
	}

	private void upDateState1(int elapsedSec) {
		
		// Shows the countdown from 25. Once time runs out, the window closes and the host counts
		// successful units per side for the result command.
		if(elapsedSec < timeLimitSec ) {
			timeLimitLabel.setText( timeLimitTextGet(elapsedSec) );
			
		} else {
			windowDrawFlag = false;
			//--check mission success		
			if(activity.isHost()) {
				int playerSuccessMax = 0;
				int enemySuccessMax = 0;
				for(DataUnit unit:unitData) {
					if(unit.missionSuccess > 0) {
						if(unit.isPlayer()) {
							playerSuccessMax++;
						} else {
							enemySuccessMax++;
						}
					}
				}
				setCmdState2(playerSuccessMax, enemySuccessMax, (int)battle.upDateCount);							
			}
			
		}
	
	}	
	
	private void upDateState2(int elapsedSec) {
		
		// The result window stays open for 4 seconds, then owned units' success flags are cleared.
		if( windowDrawFlag && elapsedSec >= 4) {
			windowDrawFlag = false;
					
			boolean isHost = activity.isHost();
			for(DataUnit unit:unitData) {
				if (unit.isMy || (isHost && unit.isCpu)) {
					unit.missionSuccess = 0;
				}
			}
		}
		//--end check
		boolean missionEndFlag = !windowDrawFlag;
		
		//--check time		
		for(int team = 0;team<2;team++) {
			
			// For example, a defence-down timer of 8 updates the label through second 8, and at
			// exactly second 8 it restores the targets. A side whose timer is still running keeps
			// the phase open.
			if(elapsedSec <= missionTimeArr[team]) {
				missionTimeLabelArr[team].setText( missionTimeTextGet(team, elapsedSec) );
				if (elapsedSec == missionTimeArr[team]) {
					DataUnit[] targetUnitArr = (team == 0)? enemyData : playerData;
					targetStateReset(targetUnitArr);
				}
				missionEndFlag = false;
			}
		}
		
		// The phase ends only after the window has closed and both side timers have passed; then
		// the host queues a reset.
		if(missionEndFlag) {
			if(activity.isHost()) {
				setCmdState0((int)battle.upDateCount);		
			}
		}
		
	}
	
	/**
	 * Owned units lose freeze, and every copy restores def; this mirrors doCmdState0.
	 */
	private void targetStateReset(DataUnit[] targetUnitArr) {
		boolean isHost = activity.isHost();
		for(DataUnit unit:targetUnitArr) {
			if (unit.isMy || (isHost && unit.isCpu)) {
				unit.stFreeze = 0;
			}
			unit.def = unit.defSave;
		}
		activity.viewGamePad.upDateStatusArea();
	}

	/** ____ for Draw ____ */
	
	void drawCanvas(Canvas c) {
		// msg label
		if(missionState == 0) return;
				
		// The window closes before the result timers end, and the timer labels stay visible on
		// their own until then.
		if(windowDrawFlag) {
			c.drawRoundRect(windowRect, 20, 20, windowPaint);
			for(TETBitmap bitmap:iconBmpArr) bitmap.drawCanvas(c);
			for(TETLabel label:iconLabelArr) label.drawCanvas(c);
			for(TETLabel label:msgLabelArr) label.drawCanvas(c);
			timeLimitLabel.drawCanvas(c);
		}
		for(TETLabel label:missionTimeLabelArr) label.drawCanvas(c);
	}
	
	void drawCanvasMark(Canvas c) {
		if(markDrawFlag) {
			// Enemy marks are drawn first, so player marks are drawn on top of them.
			for(Mark mark:markArrE) {
				if(!mark.hidden) mark.drawCanvas(c);
			}
			for(Mark mark:markArrP) {
				if(!mark.hidden) mark.drawCanvas(c);
			}
		}
	}
	
	void initView() {
		Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mainPaint.setColor(Color.argb(120, 255, 255, 255));
		windowPaint = mainPaint;
	
		RectF r = new RectF();
		// Fixed layout coordinates: a 900 by 220 panel whose top-left corner is at (270, 435).
		r.set(270,435,270+900,435+220);
		windowRect = r;
		
		Paint paintTempP = TETLabel.createPaint(42, Color.rgb(240,240,255));
		Paint paintTempE = TETLabel.createPaint(42, Color.rgb(255,240,240));
		Paint strokePaintP = TETLabel.createPaintStroke(42, Color.rgb(0,0,150), 7);
		Paint strokePaintE = TETLabel.createPaintStroke(42, Color.rgb(150,0,0), 7);
		
		Paint timeLabelPaintP = TETLabel.createPaint(28, Color.rgb(240,240,255));
		Paint timeLabelPaintE = TETLabel.createPaint(28, Color.rgb(255,240,240));
		Paint timeLabelStrokeP = TETLabel.createPaintStroke(28, Color.rgb(0,0,150), 5);		
		Paint timeLabelStrokeE = TETLabel.createPaintStroke(28, Color.rgb(150,0,0), 5);
	
		iconBmpArr = new TETBitmap[2];
		iconLabelArr = new TETLabel[2];
		//------------
		msgLabelArr = new TETLabel[2];
		missionTimeLabelArr = new TETLabel[2];
		
		for(int team = 0;team<2;team++) {
			int addH = (team == 0)? -2 : 2;
			// The icon top is near 439.67 for team 0 and 550.33 for team 1, which puts one row per
			// side inside the panel.
			float y = 435 + (100 * team) + (6.6666666f * (team + 1)) + addH;
			// icon
			TETBitmap bitmap = new TETBitmap();
			bitmap.setSize(100, 100);
			bitmap.setPos(320, y);
			iconBmpArr[team] = bitmap;
			
			// icon label
			TETLabel label = new TETLabel();
			label.paint = TETLabel.createPaint(20, Color.WHITE);
			label.paintStroke = TETLabel.createPaintStroke(20, Color.BLACK, 5);
			label.alignment = 1; // center
			label.setPos(370, y + 50 + 10);	
			iconLabelArr[team] = label;

			// The message baseline is 55 below the icon top for team 0 (494.67) and 45 below for
			// team 1 (595.33).
			y = y + 50 + ((team == 0)?5:-5);			
			// msg
			label = new TETLabel();
			label.paint = (team == 0)? paintTempP : paintTempE;
			label.paintStroke = (team == 0)? strokePaintP : strokePaintE;
			label.alignment = 0; // left
			label.setPos(460, y);
			msgLabelArr[team] = label;
			
			y = 350 + (50 * team);
			label = new TETLabel();
			label.paint = (team == 0)? timeLabelPaintP : timeLabelPaintE;
			label.paintStroke = (team == 0)? timeLabelStrokeP : timeLabelStrokeE;
			label.alignment = 0; // left
			label.setPos(840, y);
			missionTimeLabelArr[team] = label;
			
			// mission mark
			Mark[] tempArr = new Mark[4];
			for(int n = 0;n < 4;n++) {
				Mark mark = new Mark();
				mark.setSize(144, 144);
				tempArr[n] = mark;
			}			
			if(team == 0) {
				markArrP = tempArr;
			} else {
				markArrE = tempArr;
			}
			
		}			
		
		TETLabel label = new TETLabel();
		label.paint = TETLabel.createPaint(34, Color.WHITE);
		label.paintStroke = TETLabel.createPaintStroke(34, Color.BLACK, 7);
		label.alignment = 1; // center
		label.setPos(1440 / 2, 404);
		timeLimitLabel = label;
		
		
	}	
	
	public void loadBitmap() {
		// Four images, picked by mission type through setBmpIdx in changeView and markPosSet.
		Bitmap[] arrBmpTemp = viewStage.loadArrBitmap("mission",4);
		for(TETBitmap bitmap:iconBmpArr) {
			bitmap.setBitmap(arrBmpTemp);
		}
		for(Mark mark:markArrP) {
			mark.setBitmap(arrBmpTemp);
		}
		for(Mark mark:markArrE) {
			mark.setBitmap(arrBmpTemp);
		}

	}

	/**
	 * Called on entering state 1 or state 2; it fills both sides' icons and messages, clears the
	 * timers and opens the window. Marks are placed and shown only in state 1.
	 */
	private void changeView() {
		
		for(int team = 0;team<2;team++) {
			
			int missionType = missionTypeArr[team];
			
			iconBmpArr[team].setBmpIdx(missionType);
			
			iconLabelArr[team].setText( iconTextGet(missionType) );
			
			//--msg text	
			msgLabelArr[team].setText( msgGet(team) );
			
			missionTimeLabelArr[team].setText("");
			
		}
		
		timeLimitLabel.setText("");
		
		windowDrawFlag = true;	
		
		if(missionState == 1) {  // mark
			markPosSet();
			markDrawFlag = true;
		} else {
			markDrawFlag = false;
		}
		
	}
	
	private void markPosSet() {

		int baseCont = activity.gameSetting;
		
		for(int team = 0;team<2;team++) {			
			Mark[] tempArr = (team == 0) ? markArrP : markArrE;
			
			// Player marks sit 9 columns apart and enemy marks 7 columns apart. For example, with
			// missionCol 30 the player columns are 39, 8, 17 and 26.
			int markColSpan = (team == 0) ? 9 : 7;
			int missionType = this.missionTypeArr[team];
			
			for(int markIdx = 0;markIdx < tempArr.length; markIdx++) {
				
				int col = markIdx + 1;		
				col *= markColSpan;
				col += missionCol;
				if(col >= 40) col = col % 40;
				int groundHeight = viewStage.groundHeightData[col];
				
				// look for a free row above the ground, up to 8 tries
				int row = 0;
				for(int n = 0;n < 8;n++) {					
					// The divisor is 14 minus groundHeight, so it requires groundHeight below 14.
					// With groundHeight 4 and gameSetting 20, the first try gives 20 % 10 + 9 =
					// 19, and each later try moves one row up or wraps.
					row = (baseCont - n) % (25 - (groundHeight + 2) - 9) + 9;					
					if(viewStage.blockGet(row, col) == null) break;
					// If all eight tries hit a block, the mark falls back to row 5.
					if(n == 7) row = 5;
				}
				
				float x = col * 144;
				float y = row * 144;
				
				Mark mark = tempArr[markIdx];
				mark.setPos(x,y);
				mark.setBmpIdx(missionType);
				mark.hidden = false;
			}
			
		}
		
	}
	
	/**
	 * Returns an empty message in state 0; a result shows the success count followed by the effect
	 * text.
	 */
	private String msgGet(int team) {
		String msgStr = "";
		switch(missionState) {
		case 1:
			if(team == 0) {
				msgStr = "を 自軍で探せ！";
			} else {
				msgStr = "を 敵軍に取られるな！";
			}			
			break;
		case 2:
			int successCnt = successUnitArr[team];
			if(successCnt == 0) {
				msgStr = (team == 0)? "自軍はミッションに失敗した..." : "敵軍はミッション失敗した！";
			} else {
				int missionType = missionTypeArr[team];
				msgStr = successCnt + "人 成功！";
				msgStr += typeMsgGet(team, missionType, successCnt);
			}
			break;
		}
		return msgStr;
	}
	
	private String typeMsgGet(int team, int missionType, int successCnt) {
		String msgStr = "";
		switch(missionType) {
		case 0:			
			msgStr += (team == 0)? "敵軍" : "自軍";
			msgStr += "に 大ダメージ！";
			break;
		case 1:			
			msgStr += (team == 0)? "敵軍" : "自軍";
			msgStr += "の 防御力がダウン！";
			break;
		case 2:			
			msgStr += (team == 0)? "敵軍" : "自軍";
			msgStr += "は フリーズした！";
			break;
		case 3:			
			// Shield names the succeeding side itself, because doShield protects that side.
			msgStr += (team == 0)? "自軍" : "敵軍";
			msgStr += "に シールド[" + successCnt + "] 効果";
			break;
		}
		return msgStr;
	}
	
	private String timeLimitTextGet(int elapsedSec) {
		int remain = timeLimitSec - elapsedSec;
		String msgStr = "ミッション発生中！残り " + remain + "秒";
		return msgStr;
	}
	
	/**
	 * Returns text only for defence down and freeze while time remains; other types and expired
	 * timers clear the label.
	 */
	private String missionTimeTextGet(int team, int elapsedSec) {
		int remain = missionTimeArr[team] - elapsedSec;
		
		if(missionTimeArr[team] > 0 && remain > 0) {
			int missionType = missionTypeArr[team];
			String msgStr = (team == 0)? "敵軍" : "自軍";
			if(missionType == 1) {				
				msgStr += "の防御ダウン中！残り " + remain + "秒";
			} else if(missionType == 2){
				msgStr += "がフリーズ中！残り " + remain + "秒";
			} else {
				return "";
			}
			return msgStr;
		}
		
		return "";
	}

	/**
	 * Level 1 gives 0.11 and level 4 gives 0.26, rising by 0.05 for each successful unit.
	 */
	private float dmgRate(int level) {
		return 0.06f + level * 0.05f;
	}
	
	/**
	 * Any type outside 0 to 3 gives an empty label.
	 */
	private String iconTextGet(int missionType) {
		String iconText = "";
		switch(missionType) {
		case 0:
			iconText = "ダメージ連携";
			break;
		case 1:
			iconText = "防御ダウン連携";
			break;
		case 2:
			iconText = "フリーズ連携";
			break;
		case 3:
			iconText = "シールド連携";
			break;
		}
		return iconText;
	}	
	/** ____ INNER CLASS ____ */
	
	private class Mark extends TETBitmap {
		/**
		 * markPosSet clears this when it places a mark, and hitMark sets it once a unit has taken
		 * the mark; a hidden mark is neither drawn nor hit-tested.
		 */
		boolean hidden;
		
		Mark() {
			
		}
		
	}
	
/** ____ INNERCLASS END ____ */
	
}
