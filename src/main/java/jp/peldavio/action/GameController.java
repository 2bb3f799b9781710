/*
 * Turns multitouch input into per-frame commands for the player unit, unitData[0], and draws the
 * on-screen move pad, jump button, attack button and auto-battle buttons. The touch callbacks
 * store each pointer's position in mTouchPoint, and touchFirst lets one pointer claim the move
 * pad. upDate runs once per frame and reads that shared state to set the unit's direction,
 * movement, jump and attack; in auto mode it hands control to the battle AI instead. touchUp
 * handles whole taps, where both the down and the up point must fall in the target: skill boost,
 * double-tap special, and the auto toggles. setAtk builds an attack, and its bitmaps are prepared
 * in initData and freed by release.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class GameController {
	
	// メンバー //
	private BattleView mView;
	private BattleActivity mActivity;
		
	// タッチコントローラー用 //
	private static final List<PointF> MOVE_BTN = Arrays.asList(
		new PointF(12,950),new PointF(370,950),new PointF(370,1228),new PointF(12,1228)
	);
	/**
	 * The button shapes are convex polygons whose vertices run clockwise on screen (y grows
	 * downward), which is the winding pointJudge needs to report a point as inside.
	 */
	private static final List<PointF> JUMP_BTN = Arrays.asList(
		new PointF(460,950),new PointF(560,950),new PointF(700,1228),new PointF(460,1228)
	);
	private static final List<PointF> ATK_BTN = Arrays.asList(
		new PointF(575,950),new PointF(798,950),new PointF(798,1228),new PointF(715,1228)
	);
	
	private Paint mBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBtnPushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBtnPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix mBtnMatrix = new Matrix();
	Bitmap mMoveBtnImg;
	Bitmap mMoveBtnImg2;
	Bitmap mJumpBtnImg;
	Bitmap mAtkBtnImg;
	private Path mMoveBtnPath = new Path();
	private boolean mMoveBtnFlag;
	private boolean mMoveStart;
	/**
	 * The pointer index that owns the move pad; upDate skips this pointer when it checks the jump
	 * and attack buttons.
	 */
	private int mMoveBtnIdx;
	private boolean mJumpBtnFlag;
	private boolean mAtkBtnFlag;
	private PointF mMoveTouchFirst = new PointF();
	/**
	 * The direction of the drag from the first touch, in degrees from atan2 and so in the range
	 * -180 to 180; draw rotates the arrow image by it.
	 */
	private float mBtnAngle;		
	private float mSlideX;
	private float mSlideY;
	/**
	 * The skill boost tap area; touchUp tests it but nothing in draw paints it.
	 */
	private RectF mSklBtnRect = new RectF(635,805,775,935);
	
	/**
	 * One slot per pointer index, so touch indices must be 0 to 3; a released pointer is parked at
	 * (0,0), which lies outside every button polygon.
	 */
	private PointF[] mTouchPoint = new PointF[4];
	
	/**
	 * Static scratch references that pointJudge overwrites on every call.
	 */
	private static PointF path1 = new PointF();
	private static PointF path2 = new PointF();
	
	/**
	 * Indexed as [style][direction]: style 0 is the 80px normal attack, 1 is the 140px tinted
	 * version and 2 is the 260px skill attack.
	 */
	private Bitmap[][] mAtkImg;
	
	private Paint mBlackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mRedFilterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
	
	private Bitmap mAutoBtnBmp;
	private Rect mAutoBtnSrc;
	private RectF mAutoBtnDst;
	private LibFrameText mAutoLabel;
	private boolean mIsAutoBattle;
	private Bitmap[] mAutoUseItemBtnBmp;
	private Rect mAutoUseItemBtnSrc;
	private RectF mAutoUseItemBtnDst;
	private int mAutoUseItemBtnBmpIdx;
	private boolean mIsAutoUseItem;
	/**
	 * Set by a first tap on the attack button, then counted down by upDate; a second tap before it
	 * expires fires the special attack.
	 */
	boolean mDoubleTapCheckFlag;
	int mDoubleTapCheckCount;
	private int mAutoUseItemCount;
	/**
	 * Records whether the attack set last was a skill-boosted one (flag 101), so the boost can be
	 * cleared on the next frame.
	 */
	private boolean mSklAtkFlag;

	// コンストラクタ //
	public GameController(BattleView view) {
		// 参照保持 //
		this.mView = view;
		this.mActivity = view.activity;
		initData();
	}
	
	/**
	 * The jump and attack flags act on rising edges: they are compared with the values stored from
	 * the previous frame, so this must run exactly once per frame.
	 */
	public void upDate(){
		DataUnit actor = mView.unitData[0]; 
		// Auto mode returns before any touch is read, so mJumpBtnFlag and mAtkBtnFlag keep
		// whatever values they held when auto mode began.
		if(mIsAutoBattle){
			DataUnit enemy = mView.unitData[1];
			mView.battle.cpuAI(enemy,actor);
			if(mIsAutoUseItem){
				mAutoUseItemCount++;
				// With auto item use on, an item is tried every 120 auto frames, counted on a
				// counter that is never reset.
				if(mAutoUseItemCount % 120 == 0){
					mView.itemBox.autoBattleUseItem(actor);
				}
			}
			return;
		}
		// A dead unit gets zero movement and loses any jump hold, and its input is ignored.
		if(actor.deathFlag){
			actor.movePower.x = 0;
			actor.movePower.y = 0;
			actor.jumpCount = 0;
			return;
		}
		float moveSpdX = 0;
		float moveSpdY = 0;
		boolean jumpBtnFlag = false;
		boolean atkBtnFlag = false;
		if(mMoveBtnFlag){
			float touchFirstX = mMoveTouchFirst.x;
			float touchFirstY = mMoveTouchFirst.y;
			float mTouchX = mTouchPoint[mMoveBtnIdx].x;
			float mTouchY = mTouchPoint[mMoveBtnIdx].y;
			float distanceX = Math.abs(touchFirstX - mTouchX);
			float distanceY = Math.abs(touchFirstY - mTouchY);
			float gapTouchY = mTouchY-touchFirstY;
			float gapTouchX = mTouchX-touchFirstX;					
			// Example: a drag of (+100, 0) gives an angle of 0, so keyX is 55 and keyY is 0.
			mBtnAngle = (float) (Math.atan2(gapTouchY, gapTouchX)*180/Math.PI);
			float keyX = (float) (55 * Math.cos((mBtnAngle*Math.PI)/180.0));
			float keyY = (float) (55 * Math.sin((mBtnAngle*Math.PI)/180.0));
			// The knob follows 40% of the drag, capped per axis at the 55px circle along the drag
			// angle: a drag of 100 gives 40, while a drag of 200 gives 80, capped to 55.
			float slideX = 0.4f * gapTouchX;
			float slideY = 0.4f * gapTouchY;
			if(Math.abs(slideX) > Math.abs(keyX)){
				slideX = keyX;					
			}
			if(Math.abs(slideY) > Math.abs(keyY)){
				slideY = keyY;
			}	
			mSlideX = slideX;
			mSlideY = slideY;
			// Hysteresis: walking starts past 20px of horizontal drag and stops under 12px, and
			// between those values the previous state holds.
			if(!mMoveStart && distanceX > 20){
				mMoveStart = true;
			}else if(distanceX < 12){
				mMoveStart = false;
			}
			// When the drag is mostly vertical and longer than 30px, the unit faces up (6, when
			// the finger moved up) or down (7) and horizontal walking stops.
			if(distanceY > 30 && distanceX < distanceY){
				if(touchFirstY > mTouchY){
					actor.direction = 6;
				}else{
					actor.direction = 7;
				}
				mMoveStart = false;
			}			
			if(mMoveStart){
				moveSpdX =  actor.moveSpd;
				if(actor.moveSpdUp){
					moveSpdX *= 1.7f;
				}else if(actor.moveSpdDown){
					moveSpdX *= 0.5f;
				}
				// Walking left negates the speed and sets direction 0, and walking right sets
				// direction 3. A boosted walk speed of 4 becomes 6.8, and a slowed one becomes 2.
				if(touchFirstX > mTouchX){
					moveSpdX = -moveSpdX;
					actor.direction = 0;
				}else if(touchFirstX < mTouchX){
					actor.direction = 3;
				}else{
					moveSpdX = 0;
				}
			}
			float distanceXY = Math.abs(distanceX - distanceY);
			// A near-diagonal drag overrides the direction set above. For example, dx=50 and dy=40
			// differ by 10, which is under 45, so dragging up-left gives direction 1 while the
			// unit still walks left.
			if(distanceX > 20 && distanceXY < 45 & distanceY > 20){			
				if(touchFirstX > mTouchX){
					if(touchFirstY > mTouchY){
						actor.direction = 1;
					}else if(touchFirstY < mTouchY){
						actor.direction = 2;
					}					
				}else if(touchFirstX < mTouchX){
					if(touchFirstY > mTouchY){
						actor.direction = 4;
					}else if(touchFirstY < mTouchY){
						actor.direction = 5;
					}						
				}	
			}
		}else{
			mSlideX = 0;
			mSlideY = 0;
		}		
		// Any other pointer inside a button counts as pressing it, so jump and attack can be held
		// together with the move pad.
		for(int i=0; i<mTouchPoint.length; i++){
			if(mMoveBtnFlag && i == mMoveBtnIdx){
				continue;
			}
			if(pointJudge(JUMP_BTN,mTouchPoint[i])){
				jumpBtnFlag = true;
			}
			if(pointJudge(ATK_BTN,mTouchPoint[i])){
				atkBtnFlag = true;
			}			
		}								
		
		// 壁キック処理 //			
		final int wallJump = actor.wallJump;			
		
		// A jump fires only on the frame the button becomes pressed. Without a wall contact it is
		// allowed while jumpFlag is below 2, which gives at most a double jump; a wall kick skips
		// that limit.
		if(!mJumpBtnFlag && jumpBtnFlag){
			// ジャンプ可能? //
			if(actor.jumpCount <= 0 && (actor.jumpFlag < 2 || wallJump != 0)){
				mActivity.playSE(22);
				actor.jumpCount = actor.maxJumpCount;
				actor.jumpPower = actor.maxJumpPower; 
				if(actor.moveSpdUp){
					actor.jumpPower *= 1.5f;
				}else if(actor.moveSpdDown){
					actor.jumpPower *= 0.6f;
				}
				// A wall kick does not raise jumpFlag. Instead it pushes the unit 18px per frame
				// away from the wall and 8px per frame upward for 5 frames, and turns it to face
				// the push.
				if(wallJump == 0){
					actor.jumpFlag++;
				}else{
					if(wallJump == 1){
						actor.absMovePower.x = -18;
						actor.direction = 1;
					}else if(wallJump == 2){
						actor.absMovePower.x = 18;
						actor.direction = 4;
					}					
					actor.absMovePower.y = -8;
					actor.absMoveCount = 5;						
				}
			}
		}
		
		mJumpBtnFlag = jumpBtnFlag;
		mAtkBtnFlag = atkBtnFlag;
		
		// Letting go of jump ends the hold at once, so the upward power starts to decay sooner and
		// gives a lower jump.
		if(!jumpBtnFlag){
			actor.jumpCount = 0;
		}
		// The upward speed stays at full power while the hold lasts, then falls by 13% each frame,
		// e.g. 20, 17.4, 15.1.
		if(actor.jumpFlag >= 1){
			if(actor.jumpPower > 0){
				moveSpdY = -actor.jumpPower;	 
			}				
			actor.jumpCount--;
			if(actor.jumpCount <= 0){
				actor.jumpPower *= 0.87f; 
			}		
		}
						
		// 攻撃 //
		if(actor.atkDelay > 0){
			// atkDelay equals maxAtkDelay only on the frame after an attack was set. Clearing
			// sklUseFlag there after a boosted attack limits a skill boost to one attack. Holding
			// attack repeats every maxAtkDelay+1 frames.
			if(actor.atkDelay == actor.maxAtkDelay && mSklAtkFlag){				
				actor.sklUseFlag = 0;
			}			
			actor.atkDelay--;
		}else{
			// A held attack button fires again each time the delay runs out. A pending skill boost
			// turns the next attack into flag 101, and otherwise the unit's actPercent is passed
			// as the flag.
			if(mAtkBtnFlag){	
				actor.atkDelay = actor.maxAtkDelay;
				int atkIdx = actor.idx;
				int atkFlag = actor.actPercent;
				if(actor.sklUseFlag == 1){
					atkFlag = 101;
				}
				mSklAtkFlag = (atkFlag == 101);
				setAtk(atkIdx,atkFlag);
			}					
		}
		actor.movePower.x = moveSpdX;
		actor.movePower.y = moveSpdY;
		
		// The double-tap window lasts 13 frames of upDate after the first tap.
		if(mDoubleTapCheckFlag){
			mDoubleTapCheckCount--;
			if(mDoubleTapCheckCount <= 0){
				mDoubleTapCheckFlag = false;
			}
		}			
	}	
	
	// 描画 //
	public void draw(Canvas canvas) {				
		// The move pad fill is darker while a pointer owns it, and the outline is drawn last so it
		// sits on top.
		if(mMoveBtnFlag){
			canvas.drawPath(mMoveBtnPath,mBtnPushPaint);
		}else{
			canvas.drawPath(mMoveBtnPath,mBtnPaint);
		}
		// The arrow image is 180x42 and is rotated about its own centre (90,21), which puts it at
		// (191,1089), the same centre as the 200px knob drawn at (91,989).
		mBtnMatrix.setTranslate(101, 1068);
		mBtnMatrix.preRotate(mBtnAngle, 90, 21);
		canvas.drawBitmap(mMoveBtnImg2,mBtnMatrix,null);
		canvas.drawBitmap(mMoveBtnImg,91+mSlideX,989+mSlideY,null);
		canvas.drawPath(mMoveBtnPath,mBtnPaintStroke);
		// Pressed buttons are drawn through mBlackPaint, which dims them; the images sit at the
		// top-left vertex of their polygons.
		if(mJumpBtnFlag){
			canvas.drawBitmap(mJumpBtnImg,460,950,mBlackPaint);
		}else{
			canvas.drawBitmap(mJumpBtnImg,460,950,null);
		}
		if(mAtkBtnFlag){
			canvas.drawBitmap(mAtkBtnImg,575,950,mBlackPaint);
		}else{
			canvas.drawBitmap(mAtkBtnImg,575,950,null);
		}
		canvas.drawBitmap(mAutoBtnBmp, mAutoBtnSrc, mAutoBtnDst, null);
		// The label and the auto-item toggle are shown only in auto mode, where touchUp also
		// accepts taps on the toggle.
		if(mIsAutoBattle){
			mAutoLabel.draw(canvas);
			canvas.drawBitmap(mAutoUseItemBtnBmp[mAutoUseItemBtnBmpIdx], mAutoUseItemBtnSrc, mAutoUseItemBtnDst, null);
		}
	}
	
	/**
	 * Only the first pointer to land in the pad while it is free claims it. Later pointers in the
	 * pad are still recorded, but upDate tests them only against the jump and attack buttons.
	 */
	public void touchFirst(int idx,PointF point){
		// Moveボタン上？
		if(!mMoveBtnFlag && pointJudge(MOVE_BTN,point)){
			mMoveBtnIdx = idx;
			mMoveTouchFirst.set(point.x,point.y);
			mMoveBtnFlag = true;
		}		
		mTouchPoint[idx].set(point.x,point.y);
	}
	
	/**
	 * Each action here needs both the down point and the up point inside its target, so a press
	 * that slides off the button does nothing.
	 */
	public void touchUp(int idx,PointF down,PointF up){
		if(mMoveBtnFlag && idx == mMoveBtnIdx){
			mMoveBtnFlag = false;
			mMoveStart = false;
		}
		
		final DataUnit actor = mView.unitData[0];
		// スキルブーストボタン
		if(actor.sklVal >= 1000){
			// A full gauge of at least 1000 is spent whole; sklUseFlag=1 makes upDate turn the
			// next attack into a boosted flag-101 attack.
			if(mSklBtnRect.contains(down.x,down.y) && mSklBtnRect.contains(up.x,up.y)){
				mActivity.playBigSE(7);
				actor.sklUseFlag = 1;
				actor.sklVal = 0;
				mView.battle.upDateSkl(actor,0);
				mView.battle.sklMaxInfoFlag = false;
			}
		}
		
		// Parking the pointer at (0,0) takes it out of the button scan in upDate.
		mTouchPoint[idx].set(0,0);
		
		// When a window is open, any release closes it; only a second tap on the attack button,
		// with at least 100 gauge, fires the flag-102 special.
		if(!mDoubleTapCheckFlag){
			if(pointJudge(ATK_BTN,down) && pointJudge(ATK_BTN,up)){
				mDoubleTapCheckCount = 13;
				mDoubleTapCheckFlag = true;
		    	
			}else{
				mDoubleTapCheckFlag = false;
			}
		}else{
			if(pointJudge(ATK_BTN,down) && pointJudge(ATK_BTN,up)){
				if(actor.sklVal >= 100){
					setAtk(actor.idx, 102);
				}
			}
			mDoubleTapCheckFlag = false;
		}
		
		RectF btnDst = mAutoBtnDst;
		// Auto mode can be toggled only while itemBox.state is 0, and the strategy view is shown
		// only while auto mode is on.
		if(btnDst.contains(down.x, down.y) && btnDst.contains(up.x, up.y)){
			if(mView.itemBox.state == 0){
				mView.activity.playSE(0);
				mIsAutoBattle = !mIsAutoBattle;
				if(mView.activity.viewStrategy != null){
					mView.activity.viewStrategy.setVisibility(mIsAutoBattle ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}
		if(mIsAutoBattle == true){
			RectF btnAutoItemDst = mAutoUseItemBtnDst;
			// The toggle also needs msgBox.state to be 0. Its state is kept when auto mode is
			// turned off, so it comes back unchanged later.
			if(btnAutoItemDst.contains(down.x, down.y) && btnAutoItemDst.contains(up.x, up.y)){
				if(mView.msgBox.state == 0){
					if(mView.itemBox.state == 0){
						mView.activity.playSE(0);
						if(mIsAutoUseItem == true){
							mIsAutoUseItem = false;
							mAutoUseItemBtnBmpIdx = 0;
						}else{
							mIsAutoUseItem = true;
							mAutoUseItemBtnBmpIdx = 1;
						}						
					}
				}
			}
		}		
	}
				
	/**
	 * Only the position is stored here; the move pad and the buttons are evaluated later, in
	 * upDate.
	 */
	public void touchMove(int idx,PointF point){
		mTouchPoint[idx].set(point.x,point.y);	
	}	
	
	// タッチをリセット //	
	public void resetTouch(){
		// The stored jump and attack flags are left as they are; upDate recomputes them from the
		// cleared points.
		mMoveBtnFlag = false;
		mMoveStart = false;
		for(int j=0; j<mTouchPoint.length; j++){
			mTouchPoint[j].set(0,0);
		}			
	}
		
	// 攻撃処理 //
	public void setAtk(int unitIdx,int atkFlag){
		// Builds an attack for any unit. Bookkeeping for the gauges and the stored atkFlag happens
		// only for the player, at index 0.
		DataUnit unit = mView.unitData[unitIdx];
		// The special costs 100 skill gauge, and every other attack empties the act gauge.
		if(unitIdx == 0){
			if(atkFlag == 102){
				mView.battle.upDateSkl(unit,-100);
			}else{
				unit.actVal = 0;
				mView.battle.upDateAct(unit,0);
			}
			unit.atkFlag = atkFlag;
		}			
		unit.atkMotionCount = 6;
		// The flag-102 special knocks the target back through the battle and adds no projectile to
		// atkList.
		if(atkFlag == 102){
			mView.battle.setBlowAway(unitIdx);
			return;
		}
		
		int direction = unit.direction;		
		float posX = unit.pos.x;
		float posY = unit.pos.y;	
		int atkMoveCount = unit.atkMoveCount;
		float atkMoveSpd = unit.atkMoveSpd;
		Paint paint = null;
		int imgIdx = 0;
		
		// The position shifts keep the larger images centred on the 80px base image: (260-80)/2 is
		// 90, and (140-80)/2 is 30.
		if(atkFlag == 101){
			imgIdx = 2;
			atkMoveCount += 65;
			atkMoveSpd += 9;
			posX -= 90;
			posY -= 90;
		}else if(atkFlag == 100){
			atkMoveCount *= 2.5f;
			imgIdx = 1;
			paint = mRedFilterPaint;
			posX -= 30;
			posY -= 30;
			atkMoveSpd += 5;
		}else{
			// Ordinary attacks travel further with a higher flag: with atkMoveCount 10, flag 45
			// gives (int)(10*1.1)=11 and flag 90 gives 21. Flag 100 above multiplies it by 2.5 and
			// truncates, so 7 becomes 17.
			atkMoveCount = (int)(atkMoveCount*((atkFlag/45.0f)+0.1f));
		}
		DataAtk atkData = new DataAtk(
			unitIdx,
			atkFlag,
			direction,
			atkMoveCount,
			atkMoveSpd,
			posX,
			posY,
			mAtkImg[imgIdx][direction],
			paint
			);
		// The attack becomes active only once the battle processes atkList; this class keeps no
		// reference to it.
		mView.battle.atkList.add(atkData);		
	}
	
	//　////////////////　以下初期設定　////////////////　//	
	
	// データ初期化 //
	private void initData() {
		// Runs once from the constructor and must finish before any touch or draw call, since it
		// allocates mTouchPoint and every bitmap.
		BattleActivity act = mView.activity;
		Resources res = mView.resources;
	
		// コントローラーペイント
		mBtnPaint.setColor(Color.rgb(40, 40, 40));
		mBtnPushPaint.setColor(Color.rgb(0, 0, 0));
		mBtnPaintStroke.setStrokeWidth(2);
		mBtnPaintStroke.setStyle(Paint.Style.STROKE);
		mBtnPaintStroke.setColor(Color.rgb(150, 150, 150));
		
		// タッチエリア
		for(int i=0;i<MOVE_BTN.size(); i++){
			PointF point = MOVE_BTN.get(i);
			if(i == 0){
				mMoveBtnPath.moveTo(point.x,point.y);
			}else{
				mMoveBtnPath.lineTo(point.x,point.y);
			}
		}
		mMoveBtnPath.close();	
		
		// The points are created once and then only mutated with set(), so their references stay
		// stable.
		for(int i=0;i<mTouchPoint.length;i++){
			mTouchPoint[i] = new PointF();
		}
		
		// モーションコマ画像
		Matrix matrix = new Matrix();	
		matrix.preScale(-1, 1);	
		Matrix matrix2 = new Matrix();
		matrix2.setRotate(45);
		Matrix matrix3 = new Matrix();
		matrix3.setRotate(90);
		Matrix matrix4 = new Matrix();
		matrix4.setRotate(270);
		Matrix matrix5 = new Matrix();
		matrix5.setRotate(135);
		Matrix matrix6 = new Matrix();
		matrix6.setRotate(225);
		Matrix matrix7 = new Matrix();
		matrix7.setRotate(315);		
		// Each source bitmap is recycled as soon as a scaled copy exists, so only the copies are
		// kept.
		mAtkImg = new Bitmap[3][8]; // [種類(高さ)][向き(横幅)]
		Bitmap atk1Img = BitmapFactory.decodeResource(res, act.getId("atk0", "drawable"));
		Bitmap atk1x2Img = Bitmap.createScaledBitmap(atk1Img,80,80,true);
		atk1Img.recycle();
		
		// 通常攻撃用
		mAtkImg[0][0] = Bitmap.createBitmap(atk1x2Img,0,0,80,80,matrix,true);
		// In set 0 the base image is direction 3 and direction 0 is its mirror. Android rotates
		// clockwise on screen, so the rotations follow the direction codes: 270° for 6 and 90° for
		// 7.
		mAtkImg[0][1] = Bitmap.createBitmap(atk1x2Img,0,0,80,80,matrix6,true);
		mAtkImg[0][2] = Bitmap.createBitmap(atk1x2Img,0,0,80,80,matrix5,true);
		mAtkImg[0][3] = atk1x2Img;
		mAtkImg[0][4] = Bitmap.createBitmap(atk1x2Img,0,0,80,80,matrix7,true);
		mAtkImg[0][5] = Bitmap.createBitmap(atk1x2Img,0,0,80,80,matrix2,true);
		mAtkImg[0][6] = Bitmap.createBitmap(atk1x2Img,0,0,80,80,matrix4,true);
		mAtkImg[0][7] = Bitmap.createBitmap(atk1x2Img,0,0,80,80,matrix3,true);
		
		// Set 1 is each direction of set 0 enlarged; setAtk draws it with the red tint paint.
		mAtkImg[1][0] = Bitmap.createScaledBitmap(mAtkImg[0][0],140,140,true);
		mAtkImg[1][1] = Bitmap.createScaledBitmap(mAtkImg[0][1],140,140,true);
		mAtkImg[1][2] = Bitmap.createScaledBitmap(mAtkImg[0][2],140,140,true);
		mAtkImg[1][3] = Bitmap.createScaledBitmap(mAtkImg[0][3],140,140,true);
		mAtkImg[1][4] = Bitmap.createScaledBitmap(mAtkImg[0][4],140,140,true);
		mAtkImg[1][5] = Bitmap.createScaledBitmap(mAtkImg[0][5],140,140,true);
		mAtkImg[1][6] = Bitmap.createScaledBitmap(mAtkImg[0][6],140,140,true);
		mAtkImg[1][7] = Bitmap.createScaledBitmap(mAtkImg[0][7],140,140,true);
				
		// 必殺技用
		Bitmap atk2Img = BitmapFactory.decodeResource(res,  act.getId("atk1", "drawable"));
		Bitmap atk2x2Img = Bitmap.createScaledBitmap(atk2Img,260,260,true);
		atk2Img.recycle();
		// The skill image is stored unrotated as direction 0 and mirrored for 3, so each rotation
		// here is the set-0 angle plus 180°.
		mAtkImg[2][0] = atk2x2Img;
		mAtkImg[2][1] = Bitmap.createBitmap(atk2x2Img,0,0,260,260,matrix2,true);
		mAtkImg[2][2] = Bitmap.createBitmap(atk2x2Img,0,0,260,260,matrix7,true);
		mAtkImg[2][3] = Bitmap.createBitmap(atk2x2Img,0,0,260,260,matrix,true);
		mAtkImg[2][4] = Bitmap.createBitmap(atk2x2Img,0,0,260,260,matrix5,true);
		mAtkImg[2][5] = Bitmap.createBitmap(atk2x2Img,0,0,260,260,matrix6,true);
		mAtkImg[2][6] = Bitmap.createBitmap(atk2x2Img,0,0,260,260,matrix3,true);
		mAtkImg[2][7] = Bitmap.createBitmap(atk2x2Img,0,0,260,260,matrix4,true);
		
		// カラーフィルター関連 //
		LightingColorFilter colorFilter = new LightingColorFilter(0x999999,0);
		// Multiplying each channel by 0x99 dims it to 60%; the red variant keeps red at full
		// strength and dims green and blue.
		mBlackPaint.setColorFilter(colorFilter);
		
		colorFilter = new LightingColorFilter(0xFF9999,0);
		mRedFilterPaint.setColorFilter(colorFilter);
		
		// ボタンの画像　////////////
		Bitmap moveBtnX3 = BitmapFactory.decodeResource(res, act.getId("btn_move", "drawable"));
		mMoveBtnImg = Bitmap.createScaledBitmap(moveBtnX3,200,200,true);
		moveBtnX3.recycle();
		
		moveBtnX3 = BitmapFactory.decodeResource(res, act.getId("btn_move2", "drawable"));
		mMoveBtnImg2 = Bitmap.createScaledBitmap(moveBtnX3,180,42,true);
		moveBtnX3.recycle();
		
		// 言語に応じたボタンの画像
		if("ja".equals(mView.lang)) {
			mJumpBtnImg = BitmapFactory.decodeResource(res, act.getId("btn_jump", "drawable"));
			mAtkBtnImg  = BitmapFactory.decodeResource(res, act.getId("btn_atk", "drawable"));
		} else {
			mJumpBtnImg = BitmapFactory.decodeResource(res, act.getId("btn_jump_en", "drawable"));
			mAtkBtnImg  = BitmapFactory.decodeResource(res, act.getId("btn_atk_en", "drawable"));
		}
		
		if("ja".equals(mView.lang))	mAutoBtnBmp = BitmapFactory.decodeResource(res, act.getId("button_icon_auto_ja", "drawable"));
		else						mAutoBtnBmp = BitmapFactory.decodeResource(res, act.getId("button_icon_auto_en", "drawable"));
		mAutoBtnSrc = new Rect(0,0,mAutoBtnBmp.getWidth(),mAutoBtnBmp.getHeight());
		mAutoBtnDst = new RectF(200, 1250, 290, 1340);
		
		//自動戦闘
		LibFrameText frameText = new LibFrameText(28);
		// The label is centred at y=1295, the vertical middle of the auto button's rectangle (1250
		// to 1340).
		frameText.paint.setColor(Color.rgb(0xFF, 0xFF, 0x00));
		frameText.paintStroke.setColor(Color.rgb(0xFF, 0x45, 0x00));
		frameText.paintStroke.setStrokeWidth(6);
		if("ja".equals(mView.lang))	frameText.setCenterText("オート戦闘", 100, 1295);
		else						frameText.setCenterText("Auto Battle", 100, 1295);
		mAutoLabel = frameText;
		
		//オート戦闘用の設定ボタン
		mAutoUseItemBtnBmp = new Bitmap[]{
			BitmapFactory.decodeResource(res, act.getId("button_olb_auto_item_off", "drawable")),
			BitmapFactory.decodeResource(res, act.getId("button_olb_auto_item_on", "drawable")),
		};
		// 戦闘時の設定ボタン
		mAutoUseItemBtnSrc = new Rect(0,0,mAutoUseItemBtnBmp[0].getWidth(),mAutoUseItemBtnBmp[0].getHeight());
		// The source rect is taken from the off bitmap and used for both states, so both images
		// are expected to share one size.
		mAutoUseItemBtnDst = new RectF(575, 1230, 735, 1336);	
	}
	
	/**
	 * Every bitmap is nulled afterwards, so neither draw nor setAtk may run after this.
	 */
	public void release(){
		mView.imgRelease(mAtkImg);
		mAtkImg = null;		
		mView.imgRelease(mMoveBtnImg);
		mMoveBtnImg = null;
		mView.imgRelease(mMoveBtnImg2);
		mMoveBtnImg2 = null;	
		mView.imgRelease(mJumpBtnImg);
		mJumpBtnImg = null;
		mView.imgRelease(mAtkBtnImg);
		mAtkBtnImg = null;
		mView.imgRelease(mAutoBtnBmp);
		mAutoBtnBmp = null;
		// The array itself is kept, but its slots are cleared.
		for(int i=0; i<mAutoUseItemBtnBmp.length; i++){
			mView.imgRelease(mAutoUseItemBtnBmp[i]);
			mAutoUseItemBtnBmp[i] = null;
		}
	}

	//　////////////////　以下　その他処理　////////////////　//	
	
	// 判定用アルゴリズム //
	private static boolean pointJudge(List<PointF> path,PointF point){
		int i=0;	int vectorSize = path.size();
		while(i<vectorSize){
			path1 = path.get(i);
			if(++i < vectorSize){
				path2 = path.get(i);
			}else{
				path2 = path.get(0);
			}
			// The sign of this cross product tells which side of edge path1→path2 the point lies
			// on. For (100,1000) on the first move pad edge it is 17900; any negative value means
			// the point is outside, and a point exactly on an edge counts as inside.
			float result =	point.x*(path1.y-path2.y) +
							path1.x*(path2.y-point.y) +
							path2.x*(point.y-path1.y);
			if(result < 0) return false;
		}
		return true;
	}
	
}
