/*
 * Holds one playfield unit's launch movement, knockback, warp travel and attack state, on top of
 * the shared unit data it extends. Each frame, moveUpDateStart builds nextBaseX/nextBaseY from
 * baseX/baseY plus the launch and knockback powers, or from warp placement. moveDirection can then
 * push that next position outside another unit's rect and turn the powers away from it. setAtkFlag
 * snapshots the next position and the summed power as this frame's attack. moveUpDateEnd commits
 * the next position, keeping the old one for hitRectPrev, and decays counters and powers; hit
 * rects need setBaseSize to have run first.
 */
package jp.peldavio.crashboss;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

import jp.peldavio.tet.TETDataUnit;

class DataUnit extends TETDataUnit
{
	//action
	ArrayList<DataAction> actionList = new ArrayList<DataAction>();
	/**
	 * A monster with this set ignores knockback in hitMoveStart.
	 */
	boolean isAction;
	/**
	 * Cleared when the launch count runs out in moveUpDateEnd.
	 */
	boolean isDoubleAction;
	
	//cpuAI
	int cpuAiWaitCount;
	int cpuAiMoveChangeCount;
	float cpuAiMoveX;
	float cpuAiMoveY;
	float cpuAiMoveAddX;
	float cpuAiMoveAddY;
	
	//base
	float baseXSave;
	float baseYSave;
	
	//move
	private int moveStartWaitCount;
	private float movePowerX;
	private float movePowerY;
	int moveCount;
	/**
	 * Unit whose attack caused the current knockback; isHitMoveFriend compares its kind with this
	 * one.
	 */
	private DataUnit hitMoveUser;
	private float hitMovePowerX;
	private float hitMovePowerY;
	int hitMoveCount;
	/**
	 * Position computed for this frame; becomes baseX/baseY in moveUpDateEnd.
	 */
	float nextBaseX;
	float nextBaseY;
	
	//warp
	boolean isWarp;
	private DataGmk warpStart;
	private DataGmk warpEnd;
	/**
	 * Frames since the warp began: the unit jumps to the exit at 15, and from 20 the warp may end.
	 */
	int warpCount;
	
	//attack
	int sendAtkIdx;
	int sendAtkIdxSave;
	float sendAtkX;
	float sendAtkY;
	float sendAtkPowerX;
	float sendAtkPowerY;
	int sendAtkDmgFlag; //攻撃が敵にヒットして敵にダメージのある攻撃が出た。重複カウント
	/**
	 * Stays null until setBaseSize runs, so the hit rect methods depend on that call.
	 */
	private RectF hitRectBase;
	
	//skill
	int eSklHealUseNum;
	int eSklBarrierUseNum;
	boolean eSklComboFlag;
	
	//event
	int sendEventIdx;
	int sendEventIdxSave;
	int sendEventNum;
	
	//status
	boolean isDelete;
	int cmdKindSave;

	
	DataUnit()
	{
		sendDmgLabelIdx = new int[7];
		sendDmgLabelNum = new int[7];
	}

	
	@Override
	public void upDateAct(long time)
	{
		// While launched, the base class action update is skipped.
		if(moveCount > 0)
			return;

		super.upDateAct(time);
	}

	
	void drawUnit(boolean isDraw, Canvas canvas)
	{
		float drawX = baseX;
		float drawY = baseY;
		
		drawSklFlash(drawX, drawY, isDraw, canvas);
		
		if(isAlive())
			crashArrow.drawCanvas(drawX, drawY, canvas);
		
		if(!isBoss)
			drawBall(drawX, drawY, canvas);

		drawChrPick(drawX, drawY, canvas);
		
		drawChr(drawX, drawY, isDraw, canvas);
		drawAura(drawX, drawY, isDraw, canvas);
		drawBarrier(drawX, drawY, canvas);
		drawShield(drawX, drawY, canvas);
		drawTargetMark(drawX, drawY, canvas);
		drawGauge(drawX, drawY, canvas);
		
		drawInfoLabel(drawX, drawY, canvas);
		drawInfoLabel(drawX, drawY, canvas);
		drawIcon(drawX, drawY, canvas);
		drawMissionLabel(drawX, drawY, canvas);
		
		if(isBoss)
			weakDraw(canvas);
	}
	
	
		
	void setAtkFlag()
	{
		// For the first 20 warp frames the previous attack snapshot is left unchanged.
		if(isWarp && warpCount < 20)
			return;

		sendAtkX = nextBaseX;	
		sendAtkY = nextBaseY;	
		
		sendAtkPowerX = 0;
		sendAtkPowerY = 0;
		
		if(moveCount > 0)
		{
			sendAtkPowerX += movePowerX;
			sendAtkPowerY += movePowerY;
		}
		
		if(hitMoveCount > 0)
		{
			sendAtkPowerX += hitMovePowerX;
			sendAtkPowerY += hitMovePowerY;
		}		
		
		// Counts only while alive and either launched or knocked back by a same-kind unit; e.g.
		// chainNum 2 gives a flag of 3.
		sendAtkDmgFlag = ((isAlive()) && (moveCount > 0 || isHitMoveFriend())) ? 1 : 0;		
		if(sendAtkDmgFlag == 1)
			sendAtkDmgFlag += chainNum;
		
		sendAtkIdx++;
	}
	
	
	
	boolean isHitAtkFlag(DataUnit dataPc)
	{
		// A unit never hits itself.
		if(this.idx == dataPc.idx)
			return false;
		
		// Also testing the target's previous rect catches a target that moved through the attack
		// area this frame.
		return RectF.intersects(hitRectAtk(), dataPc.hitRect()) || RectF.intersects(hitRectAtk(), dataPc.hitRectPrev());
	}
	
	
	boolean isDmgAtkFlag(DataUnit dataPc)
	{
		if(this.kind == dataPc.kind)
			return false;
		
		if(!dataPc.isAlive())
			return false;
		
		return sendAtkDmgFlag > 0;
	}
	
	
	/**
	 * Widens the attack box by 8 on every side: with size 40 and a snapshot at (100,100) the box
	 * is (92,92)-(148,148).
	 */
	private RectF hitRectAtk()
	{
		float xOne =  8;
		float yOne =  8;
		float wOne =  8;
		float hOne =  8;

		float x = sendAtkX - xOne;
		float y = sendAtkY - yOne;
		float w = hitRectBase.width() + wOne * 2;
		float h = hitRectBase.height() + hOne * 2;
		
		return new RectF(x, y, x + w, y + h);
	}
	
	
	boolean isHitMoveFriend()
	{
		return hitMoveUser != null && hitMoveUser.kind == this.kind;
	}
	
	
	@Override
	protected void setBaseSize(float adjSize)
	{
		super.setBaseSize(adjSize);

		// Square at the origin; hitRect copies it and moves the copy to a position.
		hitRectBase = new RectF(0, 0, adjSize, adjSize);
	}


	boolean isHitNext(DataUnit dataPc)
	{
		return !dataPc.isDelete && RectF.intersects(hitRectNext(), dataPc.hitRect());
	}
	
	
	RectF hitRect()
	{
		return hitRect(baseX, baseY);
	}
	
	private RectF hitRectPrev()
	{
		return hitRect(baseXSave, baseYSave);
	}	
	
	private RectF hitRectNext()
	{
		return hitRect(nextBaseX, nextBaseY);
	}
	
	private RectF hitRect(float baseX, float baseY)
	{
		// Works on a copy so hitRectBase stays at the origin.
		RectF retRect = new RectF(hitRectBase);
		retRect.offsetTo(baseX, baseY);
		return retRect;
	}
	
	
	void moveStart(int direction, float moveX, float moveY, int moveCount)
	{
		// Launching a unit that is already moving adds no start delay.
		if(this.moveCount <= 0 && hitMoveCount <= 0)
			moveStartWaitCount = 7;

		if(isAlive())
			this.direction = direction;
		
		this.movePowerX = moveX;
		this.movePowerY = moveY;
		this.moveCount = moveCount;
	}
	
	
	void hitMoveStart(DataUnit dataPcAtk)
	{
		if(isMonster)
		{
			if(isAction)
				return;
		}
		
		// Example: attacker power (50,-20) on a non-boss gives (15,-6) and count 6; on a boss
		// (5,-2) gives 2, raised to the minimum of 3.
		float add = isBoss ? 0.1f : 0.3f;
		this.hitMoveUser = dataPcAtk;
		this.hitMovePowerX = dataPcAtk.sendAtkPowerX * add;
		this.hitMovePowerY = dataPcAtk.sendAtkPowerY * add;
		
		float power = Math.abs(hitMovePowerX) > Math.abs(hitMovePowerY) ? Math.abs(hitMovePowerX) : Math.abs(hitMovePowerY);
		hitMoveCount = (int)(power  * 0.4f);
		if(hitMoveCount < 3)
			hitMoveCount = 3;
	}
	
	
	void hitMoveSet(float moveX, float moveY, int moveCount)
	{
		this.hitMovePowerX = moveX;
		this.hitMovePowerY = moveY;
		this.hitMoveCount = moveCount;
	}
	
	
	void moveUpDateStart()
	{
		nextBaseX = baseX;
		nextBaseY = baseY;

		// During the delay nextBase equals base, but moveUpDateEnd still runs its countdowns for
		// these frames.
		if(moveStartWaitCount > 0)
		{
			moveStartWaitCount--;
			return;
		}
		
		if(moveCount > 0)
		{
			nextBaseX += movePowerX;
			nextBaseY += movePowerY;
		}
		
		if(hitMoveCount > 0)
		{
			nextBaseX += hitMovePowerX;
			nextBaseY += hitMovePowerY;
		}
		
		// Warp placement overrides the position just computed.
		if(isWarp)
			upDateWarpMove();
	}
	
	
	void moveUpDateEnd()
	{
		if(moveCount > 0)
		{
			moveCount--;
			
			if(moveCount <= 0)
			{
				sklState = 0;
				isDoubleAction = false;
				
				if(isMonster)
					stAtkUp = 0;
			}
		}
		
		if(hitMoveCount > 0)
			hitMoveCount--;
		
		baseXSave = baseX;
		baseYSave = baseY;
		baseX = nextBaseX;
		baseY = nextBaseY;
		
		// Powers decay each frame, by 0.8 below 25 frames left and by 0.5 below 10; this also
		// happens when moveCount is already 0.
		if(moveCount < 25)
			moveRate(moveCount < 10 ? 0.5f : 0.8f);
		
		if(hitMoveCount < 25)
			hitMoveRate(hitMoveCount < 10 ? 0.5f : 0.8f);
	}
	
	
	
	void moveUp()
	{
		moveRate(1.2f);
		hitMoveRate(1.2f);
		// Example: 20 becomes 22, but 9 stays 9 after int truncation.
		if(moveCount < 30)
			moveCount = (int)(moveCount * 1.1f);
		if(hitMoveCount < 30)
			hitMoveCount = (int)(hitMoveCount * 1.1f);
	}	
	
	
	void moveDown()
	{
		if(isBoss)
		{
			moveRate(0.6f);
			hitMoveRate(0.6f);
			moveCount = (int)(moveCount * 0.5f);
			hitMoveCount = (int)(hitMoveCount * 0.5f);
			return;
		}
		
		moveRate(0.5f);
		hitMoveRate(0.5f);
		moveCount = (int)(moveCount * 0.4f);
		hitMoveCount = (int)(hitMoveCount * 0.4f);
	}	
	
		
	/**
	 * A result above 100 on either axis is refused, and the old power is kept.
	 */
	private void moveRate(float rate)
	{
		float setX = movePowerX * rate;
		float setY = movePowerY * rate;
		if(Math.abs(setX) > 100 || Math.abs(setY) > 100)
			return;
		movePowerX = setX;
		movePowerY = setY;
	}
	
	
	private void hitMoveRate(float rate)
	{
		float setX = hitMovePowerX * rate;
		float setY = hitMovePowerY * rate;
		if(Math.abs(setX) > 100 || Math.abs(setY) > 100)
			return;
		hitMovePowerX = setX;
		hitMovePowerY = setY;
	}
	
	
	void moveDirection(DataUnit dataPcAtk)
	{
		RectF rect = dataPcAtk.hitRect();
		
		float otherX = dataPcAtk.getBaseCenterX();
		float otherY = dataPcAtk.getBaseCenterY();
		float thisX = this.getBaseCenterX();
		float thisY = this.getBaseCenterY();
		
		// Angle in degrees of the vector from the other unit's center to this one's, truncated to
		// int; on the canvas y grows downward, so about -90 means this unit is above.
		double rad = Math.atan2(thisY - otherY, thisX - otherX);
		int degree = (int)(rad * 180 / Math.PI);		
		
		if(degree > -135 && degree < -45)
		{//上から
			// Each side case places this unit just outside the other's rect on that side, then
			// turns the powers away from it.
			nextBaseY = rect.top - baseSize;
			moveDirection(0);
		}
		else if(degree > -45 && degree < 45)
		{//右から
			nextBaseX = rect.right;
			moveDirection(1);
		}
		else if(degree > 45 && degree < 135)
		{//下から
			nextBaseY = rect.bottom;
			moveDirection(2);
		}
		else if(degree > 135 || degree < -135)
		{//左から
			nextBaseX = rect.left - baseSize;
			moveDirection(3);
		}
		else
		{//角
			// Only the exact angles 45, -45 and 135 and all others that fail the open ranges reach
			// here; -135 goes to the last branch.
			if(degree == -45)
			{//右上
				nextBaseX = rect.right;
				nextBaseY = rect.top - baseSize;
			}
			else if(degree == 45)
			{//右下
				nextBaseX = rect.right;
				nextBaseY = rect.bottom;
			}
			else if(degree == 135)
			{///左下
				nextBaseX = rect.left - baseSize;
				nextBaseY = rect.bottom;
			}
			else
			{///左上
				nextBaseX = rect.left - baseSize;
				nextBaseY = rect.top - baseSize;
			}
			
			moveDirectionReverse();
		}
	}


	/**
	 * Direction 0 is up, 1 right, 2 down, 3 left; each case forces the sign of both powers on that
	 * axis toward the given side.
	 */
	void moveDirection(int direction)
	{
		switch(direction)
		{
			case 0 ://上
				if(movePowerY > 0)
					movePowerY = -movePowerY;
				if(hitMovePowerY > 0)
					hitMovePowerY = -hitMovePowerY;
				break;
			case 2 ://下
				if(movePowerY < 0)
					movePowerY = -movePowerY;
				if(hitMovePowerY < 0)
					hitMovePowerY = -hitMovePowerY;					
				break;
			case 3 ://左
				if(movePowerX > 0)
					movePowerX = -movePowerX;
				if(hitMovePowerX > 0)
					hitMovePowerX = -hitMovePowerX;
				break;
			case 1 ://右
				if(movePowerX < 0)
					movePowerX = -movePowerX;
				if(hitMovePowerX < 0)
					hitMovePowerX = -hitMovePowerX;					
				break;
		}
		
		if(isAlive())
			this.direction = direction;
	}
	

	/**
	 * At a corner, both axes of both powers are flipped.
	 */
	private void moveDirectionReverse()
	{
		movePowerX = -movePowerX;
		movePowerY = -movePowerY;
		
		hitMovePowerY = -hitMovePowerY;					
		hitMovePowerX = -hitMovePowerX;
		
		if(isAlive())
			direction = getReverseDirection();
	}
	
	
	
	void setWarp(DataGmk putWarpStart, DataGmk putWarpEnd)
	{
		// A new warp is ignored while one is running.
		if(isWarp)
			return;

		warpFitPos(putWarpStart);
		
		warpStart = putWarpStart;
		warpEnd = putWarpEnd;
		warpCount = 0;
		isWarp = true;
		
		if(chainNum > 0)
			chainPointAddFlag = true;
	}

	
	private void upDateWarpMove()
	{
		// Stages use the count before the increment.
		int count = warpCount;
		warpCount++;
		
		if(count < 15)
		{
			warpFitPos(warpStart);
		}
		else if(count == 15)
		{
			// Exit boost: moveCount 20 becomes 22 in moveUp, then 26 here.
			moveUp();
			moveCount = (int)(moveCount * 1.2f);

			warpFitPos(warpEnd);

			if(chainNum > 0)
				chainPointAddFlag = true;
		}
		else
		{
			if(count >= 20)
			{
				// After 20 frames the warp ends once the unit no longer overlaps the exit.
				if(!RectF.intersects(hitRect(), warpEnd.hitRect()))
					isWarp = false;
			}
		}
	}
	
	
	private void warpFitPos(DataGmk dataGmk)
	{
		// Centers the unit on the gimmick: a gimmick of 64 and a unit of 40 give an offset of 12.
		float x = (dataGmk.baseSize - baseSize) / 2;
		float y = (dataGmk.baseSize - baseSize) / 2;
		nextBaseX = dataGmk.baseX + x;
		nextBaseY = dataGmk.baseY + y;
	}
	
	
	float getDmgRate(DataUnit pcDef)
	{
		float dmgRate = 0;
		float powerMax = 100;
		float powerMin = 20;
				
		// The larger power axis is clamped to 20..100 and gives a rate of 0.2 to 1.0. Example: 50
		// gives 0.5, +0.3 for own skill state 1 and -0.2 for the defender's gives 0.6; the floor
		// is 0.1.
		float pow = Math.abs(sendAtkPowerX) > Math.abs(sendAtkPowerY) ? Math.abs(sendAtkPowerX) : Math.abs(sendAtkPowerY);
		
		if(pow > powerMax)
			pow = powerMax;
		else if(pow < powerMin)
			pow = powerMin;
			
		dmgRate = pow / powerMax;
		
		if(sklState == 1)
			dmgRate += 0.3f;

		if(pcDef.sklState == 1)
			dmgRate -= 0.2f;
		
		if(stAtkUp == 1)
		{
			if(isMonster)
				dmgRate += 0.6f;
			else
				dmgRate += 0.8f;
		}
		
		if(dmgRate < 0.1f)
			dmgRate = 0.1f;
		
		return dmgRate;
	}
	
	@Override
	protected void doRelease()
	{
		super.doRelease();
	}
}
