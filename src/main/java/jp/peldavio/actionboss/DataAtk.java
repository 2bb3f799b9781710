/*
 * Models a single attack on the stage. A factory method for each kind sets its position, hit size,
 * sprite, lifetime and velocity. The stage then calls upDate once per frame to move it and count
 * down moveCount, drawCanvas to paint it, and isDmg, isHitUnit and the getDmgRate methods to
 * decide whether and how hard it hurts a unit. The kind field picks the branch in each switch, and
 * 0 is the plain attack from createAtkNormal and createAtkSkl. Hits use a square around
 * centerX/centerY from atkDistanceSet and hitRect, a fixed RectF for area kinds, or a circle for
 * bombs.
 */
package jp.peldavio.actionboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import jp.peldavio.tet.TETBitmap;

class DataAtk {
	/**
	 * Values of kind; the normal attack is 0 and has no constant, so most switches handle it
	 * through their default branch.
	 */
	private static final int FLAME=2;
	private static final int BLOCK_FIRE=1;
	private static final int LINE_ATK=4;
	private static final int BREATH=5;
	private static final int ELECT=6;
	private static final int LASER=9;
	private static final int HEAT_LINE=11;
	private static final int SWORD=7;
	private static final int BOMB=3;
	private static final int METEOR=8;
	private static final int LIGHT=10;
	private int kind;//0:通常攻撃 1:ブロックファイア 2:フレイム 3:爆弾 4:ライン攻撃 5:ブレス 6:電撃 7:剣 8:メテオ 9:レーザー 10:光 11:熱線
	
	/**
	 * Unit that launched the attack; isHitUnit ignores units of its kind and setupAtk reads its
	 * centre and buffs. Block fire leaves it null.
	 */
	DataUnit attacker;
	/**
	 * Set in upDate when moveCount has run out, or in hitUnitAfter on a hit by a kind without
	 * per-unit cooldown.
	 */
	boolean endFlag;
	/**
	 * Remaining frames of life, decremented once per upDate after startDelay; isDmg and
	 * drawCanvasLineAtk compare it to thresholds, so it also times each kind's phases.
	 */
	private int moveCount;
	/**
	 * Bomb position before the current step; hitBlockCheck compares old and new edges to tell
	 * which side a block was entered from.
	 */
	private float centerXSave,centerYSave;
	float centerX,centerY;
	
	//ブロックファイア
	private int[] eventIntervalArr;
	/**
	 * Orbit of block fire: fixed centre, radius in pixels and current angle in degrees.
	 */
	private float rotateCenterX,rotateCenterY;
	private int rotateRadius,rotateAngle;
	
	/**
	 * Charge of a normal attack; 100 and 101 get more range, life and damage.
	 */
	private int atkPower;
	/**
	 * Half the side of the square hit box; also the bomb's circle radius and the margin used when
	 * pushing it out of blocks or off the map edge.
	 */
	private int atkDistanceRadius;
	TETBitmap bmpData;
	/**
	 * Per-frame velocity; for flame and bomb the change values are added to it while the matching
	 * counter is above zero.
	 */
	private float movePowerX,movePowerY;
	private float movePowerChangeX,movePowerChangeY;
	private int movePowerChangeCountX,movePowerChangeCountY;
	/**
	 * 0 while the bomb flies, 1 once it lands on a block with horizontal speed under 1, 2 after
	 * the explosion has been set up.
	 */
	private int bombExplosionState;
	/**
	 * For point attacks atkDistanceSet sizes it and hitRect moves it; area kinds replace it with
	 * the caller's rectangle, which isHitUnit uses unmoved.
	 */
	private RectF atkRect=new RectF();
	
	//ライン攻撃
	private int drawImgCount;
	private TETBitmap[][] lineAtkImgArr;
	
	boolean kindMonsterSkl(){return kind!=0;}
	boolean kindBlockFire(){return kind==BLOCK_FIRE;}
	boolean kindBomb(){return kind==BOMB;}
	boolean kindLineAtk(){return kind==LINE_ATK;}
	boolean kindBreath(){return kind==BREATH;}
	boolean kindElect(){return kind==ELECT;}
	boolean kindLaser(){return kind==LASER;}
	boolean kindHeatLine(){return kind==HEAT_LINE;}
	boolean kindExplosionEff(){return kind==SWORD || kind==ELECT || kind==HEAT_LINE;}
	
	private boolean doEffectFlag;
	/**
	 * True only on the first call for this attack, which lets per-frame code run something once.
	 */
	boolean doEffect(){
		if(!doEffectFlag){
			doEffectFlag=true;
			return true;
		}
		return false;
	}
	
	private DataAtk(){}
	/**
	 * Block fire skips delay and lifetime and is never ended here. Other kinds first use up
	 * startDelay, then end when moveCount is already 0, so a lifetime of N gives N moving frames
	 * and endFlag on call N+1.
	 */
	void upDate(ViewStageSystem system){
		if(kindBlockFire()){
			blockFireUpDate();
			return;
		}
		if(startDelay>0){
			startDelay--;
			return;
		}
		if(moveCount<=0){
			endFlag=true;
			return;
		}
		moveCount--;
		switch(kind){
			case FLAME:
				flameUpDate();
				break;
			case BOMB:
				bombUpDate(system);
				break;
			case LINE_ATK:
				lineAtkUpDate();
				break;
			case BREATH:
				breathUpDate();
				break;
			// Electric and heat line stay on their rectangle; only their lifetime runs down.
			case ELECT:
			case HEAT_LINE:
				break;
			// Normal attacks, sword, meteor, laser and light move in a straight line at constant
			// velocity.
			default:
				centerX+=movePowerX;
				centerY+=movePowerY;
		}
	}
	/**
	 * doAni advances the sprite frame before drawing, so the caller sets the animation rate.
	 * Breath, electric and heat line never get a bmpData, so they draw nothing.
	 */
	void drawCanvas(boolean doAni,Canvas canvas) {
		switch(kind){
			case LINE_ATK:
				drawCanvasLineAtk(canvas);
				break;
			case LIGHT:
				canvas.drawCircle(centerX, centerY, 25, lightPaint);
				break;
			default:
				if(bmpData!=null){
					if(doAni){
						bmpData.setNextBmpIdx();
					}
					bmpData.drawCanvas(centerX, centerY, canvas);
				}
		}
	}
	
	private void imgInit(int w,int h){
		imgInit(w,h,0,0);
	}
	/**
	 * Top-left is stored at (x - w/2, y - h/2); e.g. 150×150 with offset (10,-16) gives (-65,-91).
	 */
	private void imgInit(int w,int h,float x,float y){
		float w2=w;
		float h2=h;
		TETBitmap bmp=new TETBitmap();
		bmp.setPos(x-w2/2, y-h2/2);
		bmp.setSize(w2, h2);
		bmpData=bmp;
	}
	
	/**
	 * atkPower 100 gets a 110-px hit box and a 170-px sprite, other powers 80 and 140; the sprite
	 * angle follows the eight-way direction.
	 */
	static DataAtk createAtkNormal(DataUnit attacker,int atkPower,int direction,Bitmap bmpData,Paint paintDefault){
		DataAtk res=new DataAtk();
		if(atkPower==100){
			res.atkDistanceSet(110);
			res.imgInit(170, 170);
		}else{
			res.atkDistanceSet(80);
			res.imgInit(140, 140);
		}
		res.bmpData.setBitmap(bmpData);
		res.bmpData.angle=atkDirectionDec(direction);
		res.bmpData.paintDefault=paintDefault;
		res.setupAtk(attacker,atkPower,direction);
		return res;
	}
	/**
	 * Skill-sized form of the normal attack with kind still 0: a 400-px box, a 648×432 sprite
	 * turned 180° from the direction, and the same motion and lifetime from setupAtk.
	 */
	static DataAtk createAtkSkl(DataUnit attacker,int atkPower,int direction,Bitmap bmpData,Paint paintDefault){
		DataAtk res=new DataAtk();
		res.atkDistanceSet(400);
		res.imgInit(648, 432);
		res.bmpData.setBitmap(bmpData);
		res.bmpData.angle=180+atkDirectionDec(direction);
		res.bmpData.paintDefault=paintDefault;
		res.setupAtk(attacker,atkPower,direction);
		return res;
	}
	/**
	 * Lifetime is 0.4*(2*atkPower-50), at least 3: power 50 gives 20, 100 gives 60+10=70, 101
	 * gives (int)60.8=60 plus 30 = 90; boss attackers add 8.
	 */
	private void setupAtk(DataUnit attacker,int atkPower,int direction){
		this.attacker=attacker;
		this.atkPower=atkPower;
		// The attack-up state is captured at launch and kept even if the attacker's state changes
		// later.
		atkUpFlag=(attacker.stAtkUp==1);
		centerX=attacker.getBaseCenterX();
		centerY=attacker.getBaseCenterY();
		moveCount=(int)(0.4f*(atkPower+atkPower-50));
		if(moveCount<=3){
			moveCount=3;
		}
		if(atkPower==100){
			moveCount+=10;
		}else if(atkPower==101){
			moveCount+=30;
		}
		if(attacker.isBoss){
			moveCount+=8;
		}
		// 30 px per frame, or 55 at power 101; diagonals use it on both axes, about 42 px per
		// frame.
		int power=30;
		if(atkPower==101){
			power=55;
		}
		// Directions go clockwise on screen from right (0) through down (2), left (4) and up (6);
		// the start is 50 px out on each moving axis. Other values stay at the attacker's centre
		// without moving.
		switch(direction){
			case 0:
				centerX+=50;
				movePowerX=power;
				break;
			case 1:
				centerX+=50;
				centerY+=50;
				movePowerX=power;
				movePowerY=power;
				break;
			case 2:
				centerY+=50;
				movePowerY=power;
				break;
			case 3:
				centerX-=50;
				centerY+=50;
				movePowerX=-power;
				movePowerY=power;
				break;
			case 4:
				centerX-=50;
				movePowerX=-power;
				break;
			case 5:
				centerX-=50;
				centerY-=50;
				movePowerX=-power;
				movePowerY=-power;
				break;
			case 6:
				centerY-=50;
				movePowerY=-power;
				break;
			case 7:
				centerX+=50;
				centerY-=50;
				movePowerX=power;
				movePowerY=-power;
				break;
		}
	}
	/**
	 * No attacker and no lifetime; the cooldown array lets it hit the same unit again every 10
	 * frames instead of ending.
	 */
	static DataAtk createBlockFire(float centerX,float centerY,int radius){
		DataAtk res=new DataAtk();
		res.kind=BLOCK_FIRE;
		res.eventIntervalArr=new int[7];
		res.atkDistanceSet(80);
		res.imgInit(100, 100);
		res.centerX=centerX;
		res.centerY=centerY;
		res.rotateCenterX=centerX;
		res.rotateCenterY=centerY;
		res.rotateRadius=radius;
		return res;
	}
	/**
	 * Places the fire at the current angle, then turns 3° per frame, a full circle in 120 frames;
	 * the angle stays within 1..360.
	 */
	private void blockFireUpDate(){
		int a=rotateAngle;
		int r=rotateRadius;
		centerX=rotateCenterX+(float)(r*Math.cos(a*Math.PI/180));
		centerY=rotateCenterY+(float)(r*Math.sin(a*Math.PI/180));
		a+=3;
		if(a>360){
			a-=360;
		}
		rotateAngle=a;
		for(int i=0;i<eventIntervalArr.length;i++){
			if(eventIntervalArr[i]>0){
				eventIntervalArr[i]--;
			}
		}
	}
	/**
	 * Life is (int)(14*12.86)=180 frames. X speed starts at 1/45 of the gap and gains 1/30 of that
	 * per frame for 30 frames, about 44.5/45 of the gap in total; Y starts at -190, gains 9.5 per
	 * frame for 24 frames and is capped at 35.
	 */
	static DataAtk createFlame(DataUnit attacker,float centerX,float centerY,float targetX){
		DataAtk res=new DataAtk();
		res.attacker=attacker;
		res.kind=FLAME;
		res.atkDistanceSet(120);
		res.imgInit(150, 150);
		res.centerX=centerX;
		res.centerY=centerY;
		res.moveCount=(int)(14*12.86f);
		
		float a,b;
		b=30;
		a=(targetX-centerX)/45;
		res.movePowerX=a;
		res.movePowerChangeCountX=(int)b;
		res.movePowerChangeX=a/res.movePowerChangeCountX;
		
		a=-190;
		res.movePowerY=a;
		res.movePowerChangeCountY=24;
		res.movePowerChangeY=-a/20;
		return res;
	}
	/**
	 * Y moves before its speed changes, X after. Landing at y 3525 cuts the remaining life to 5
	 * frames.
	 */
	private void flameUpDate(){
		centerY+=movePowerY;
		float y=3525;
		if(centerY>y){
			centerY=y;
			if(moveCount>5){
				moveCount=5;
			}
		}
		if(movePowerChangeCountX>0){
			movePowerChangeCountX--;
			centerX+=movePowerX;
			movePowerX+=movePowerChangeX;
		}
		if(movePowerChangeCountY>0){
			movePowerChangeCountY--;
			movePowerY+=movePowerChangeY;
			float y2=35;
			if(movePowerY>y2){
				movePowerY=y2;
			}
		}
	}
	/**
	 * Target 450 px away: X speed 10, gaining 10/30 for 25 frames; Y speed -150-0.02*450 = -159,
	 * gaining 9.94 for 20 frames, capped at 35.
	 */
	static DataAtk createBomb(DataUnit attacker,float x,float y,float targetX){
		DataAtk res=new DataAtk();
		res.attacker=attacker;
		res.kind=BOMB;
		res.atkDistanceSet(110);
		res.imgInit(150, 150,10,-16);
		res.centerX=x;
		res.centerY=y;
		res.moveCount=(int)(14*12.86f);
		
		float a=targetX-x;
		a/=45;
		float b=30;
		res.movePowerX=a;
		res.movePowerChangeCountX=25;
		res.movePowerChangeX=a/b;
		
		int yb=150;
		a=-yb-0.02f*Math.abs(targetX-x);
		res.movePowerY=a;
		res.movePowerChangeCountY=20;
		res.movePowerChangeY=-a/16;
		return res;
	}
	/**
	 * Once landing sets state 1, the next update sets a 25-frame warning circle and delayed effect
	 * and widens the radius to 280. After that only moveCount runs down, and isDmg fires when it
	 * is 1.
	 */
	private void bombUpDate(ViewStageSystem system){
		if(bombExplosionState!=0){
			if(bombExplosionState==1){
				bombExplosionState=2;
				moveCount=25;
				system.warningCircleSet(moveCount, centerX, centerY, 280);
				system.effect.setEffExplosionDelay(moveCount, centerX, centerY);
				atkDistanceRadius=280;
			}
			return;
		}
		centerXSave=centerX;
		centerYSave=centerY;
		centerX+=movePowerX;
		centerY+=movePowerY;
		
		hitBlockCheck(system);
		bombHitOutsideAreaCheck();
		
		if(movePowerChangeCountX>0){
			movePowerChangeCountX--;
			movePowerX+=movePowerChangeX;
		}else{
			if(moveCount>100){
				movePowerX*=0.8f;
			}
		}
		if(movePowerChangeCountY>0){
			movePowerChangeCountY--;
			movePowerY+=movePowerChangeY;
			float y=35;
			if(movePowerY>y){
				movePowerY=y;
			}
		}
	}
	/**
	 * Turns the box corners into 144-px grid cells and checks up to four blocks. The -1 keeps a
	 * box ending exactly on a cell edge out of the next cell. Repeats are skipped only within a
	 * row.
	 */
	private void hitBlockCheck(ViewStageSystem system){
		float size=144;
		float left=hitLeft(centerX);
		float right=hitRight(centerX)-1;
		float top=hitTop(centerY);
		float bottom=hitBottom(centerY)-1;
		int idxx=(int)(left/size);
		int idxx2=(int)(right/size);
		int idxy=(int)(top/size);
		int idxy2=(int)(bottom/size);
		DataGmk gmk0=system.blockGet(idxy, idxx);
		DataGmk gmk1=system.blockGet(idxy, idxx2);
		DataGmk gmk2=system.blockGet(idxy2, idxx);
		DataGmk gmk3=system.blockGet(idxy2, idxx2);
		hitBlockCheck(gmk0,system);
		if(gmk1!=gmk0){
			hitBlockCheck(gmk1,system);
		}
		hitBlockCheck(gmk2,system);
		if(gmk3!=gmk2){
			hitBlockCheck(gmk3,system);
		}
	}
	/**
	 * Chooses the side from the saved position. From above the bomb rests on top and arms only if
	 * X speed is under 1. From below it is pushed under and upward speed is cut by 20%. From a
	 * side it is pushed out and X speed and acceleration frames are cut by 20%.
	 */
	private void hitBlockCheck(DataGmk g,ViewStageSystem system){
		if(!system.isMoveLimitGmk(g)){
			return;
		}
		float top=g.baseY;
		float bottom=g.baseY+g.baseSize;
		float oldTop=hitTop(centerYSave);
		if(hitBottom(centerYSave)-1<=top){//ブロックの上から下へすり抜け
			if(hitBottom(centerY)>=top && !system.moveLimitUp(g)){
				centerY=top-atkDistanceRadius;
				float pwx=movePowerX;
				if(Math.abs(pwx)<1){
					bombExplosionState=1;
				}
			}
		}else if(oldTop>=bottom){//ブロックの下から上へすり抜け
			if(hitTop(centerY)<=bottom && !system.moveLimitDown(g)){
				centerY=bottom+atkDistanceRadius;
				float pwy=movePowerY;
				if(pwy<0){
					movePowerY=pwy*0.8f;
				}
			}
		}else if(centerXSave>centerX){//ブロックの右から左へすり抜け
			float rt=g.baseX+g.baseSize;
			if(hitLeft(centerX)<=rt && !system.moveLimitRight(g)){
				centerX=rt+atkDistanceRadius;
				// Compound assignment casts back to int: 10 becomes 8, 1 becomes 0.
				movePowerChangeCountX*=0.8f;
				movePowerX*=0.8f;
			}
		}else if(centerXSave<centerX){//ブロックの左から右へすり抜け
			float lt=g.baseX;
			if(hitRight(centerX)>=lt && !system.moveLimitLeft(g)){
				centerX=lt-atkDistanceRadius;
				movePowerChangeCountX*=0.8f;
				movePowerX*=0.8f;
			}
		}
	}
	/**
	 * Clamps the bomb inside a 5760 × 3600 area less its radius; touching the bottom cuts the
	 * remaining life to 5 frames.
	 */
	private void bombHitOutsideAreaCheck(){
		int r=atkDistanceRadius;
		float bottom=5760*0.625f-r;
		float right=5760-r;
		if(centerY>bottom){
			centerY=bottom;
			if(moveCount>5){
				moveCount=5;
			}
		}
		if(centerX<r){
			centerX=r;
		}else if(centerX>right){
			centerX=right;
		}
	}
		
	/**
	 * Tile size is half the short side; tiles repeat along the long axis to cover 3600 px or 5760
	 * px from the corner. A 5760×200 rect gives 100-px tiles in 2 rows of 58. Rows are raised 20%
	 * of a tile.
	 */
	static DataAtk createLineAtk(DataUnit attacker,int moveCountAdd,int drawImgCount,RectF hitRect,Bitmap bmpData){
		DataAtk res=new DataAtk();
		res.kind=LINE_ATK;
		res.attacker=attacker;
		res.eventIntervalArr=new int[7];
		res.atkRect=hitRect;
		float x=hitRect.left;
		float y=hitRect.top;
		int lineXCount,lineYCount;
		float imgSize;
		float a=rectWidth(hitRect);
		float b=rectHeight(hitRect);
		if(a<b){
			imgSize=a/2;
			lineYCount=(int)Math.ceil(3600f/imgSize);
			lineXCount=2;
		}else{
			imgSize=b/2;
			lineYCount=2;
			lineXCount=(int)Math.ceil(5760f/imgSize);//マップの横幅分並べる
		}
		float yy=0.2f;
		y-=imgSize*yy;
		TETBitmap[][] imgArr=new TETBitmap[lineYCount][lineXCount];
		float yOffset,xOffset;
		for(int iy=0;iy<lineYCount;iy++){
			yOffset=y+iy*imgSize;
			for(int ix=0;ix<lineXCount;ix++){
				xOffset=x+ix*imgSize;
				TETBitmap bmp=new TETBitmap();
				bmp.setBitmap(bmpData);
				bmp.setPos(xOffset, yOffset);
				bmp.setSize(imgSize, imgSize);
				imgArr[iy][ix]=bmp;
			}
		}
		res.lineAtkImgArr=imgArr;
		res.drawImgCount=drawImgCount;
		res.moveCount=moveCountAdd+drawImgCount;
		return res;
	}
	private void lineAtkUpDate(){
		for(int i=0;i<eventIntervalArr.length;i++){
			if(eventIntervalArr[i]>0){
				eventIntervalArr[i]--;
			}
		}
	}
	/**
	 * Draws only in the last drawImgCount frames, the same window in which isDmg is true.
	 */
	private void drawCanvasLineAtk(Canvas canvas) {
		if(moveCount>drawImgCount){
			return;
		}
		for(TETBitmap[] bmpArrY:lineAtkImgArr){
			for(TETBitmap bmp:bmpArrY){
				bmp.drawCanvas(canvas);
			}
		}
	}
	
	/**
	 * Same timing and cooldown as line attack, with a fixed rectangle and no images.
	 */
	static DataAtk createBreath(DataUnit attacker,int moveCountAdd,int drawImgCount,RectF hitRect){
		DataAtk res=new DataAtk();
		res.kind=BREATH;
		res.attacker=attacker;
		res.eventIntervalArr=new int[7];
		res.atkRect=hitRect;
		res.drawImgCount=drawImgCount;
		res.moveCount=moveCountAdd+drawImgCount;
		return res;
	}
	private void breathUpDate(){
		for(int i=0;i<eventIntervalArr.length;i++){
			if(eventIntervalArr[i]>0){
				eventIntervalArr[i]--;
			}
		}
	}
	/**
	 * drawImgCount stays 0, so isDmg is true only when moveCount has reached 0.
	 */
	static DataAtk createElect(DataUnit attacker,int moveCount,RectF hitRect){
		DataAtk res=new DataAtk();
		res.kind=ELECT;
		res.attacker=attacker;
		res.atkRect=hitRect;
		res.moveCount=moveCount;
		res.centerX=hitRect.left+rectWidth(hitRect)/2;
		res.centerY=hitRect.top+rectHeight(hitRect)/2;
		return res;
	}
	
	/**
	 * Falls at 50 px per frame for 72 frames after startDelay; the 360-px sprite's centre is 100
	 * px above the hit centre.
	 */
	static DataAtk createSword(DataUnit attacker,float x,float y,int startDelay,Bitmap[] bitmap){
		DataAtk res=new DataAtk();
		res.kind=SWORD;
		res.attacker=attacker;
		res.atkDistanceSet(60);
		res.imgInit(120, 360,0,-100);
		res.bmpData.setBitmap(bitmap);
		res.centerX=x;
		res.centerY=y;
		res.movePowerY=50;
		res.moveCount=72;
		res.startDelay=startDelay;
		return res;
	}
	
	/**
	 * idx 0 moves right and down, any other idx left and down, at (±18, 37) px per frame for 98
	 * frames.
	 */
	static DataAtk createMeteor(DataUnit attacker,float x,float y,int idx,int startDelay,Bitmap bitmap){
		DataAtk res=new DataAtk();
		res.kind=METEOR;
		res.attacker=attacker;
		res.atkDistanceSet(110);
		res.imgInit(210, 140);
		res.bmpData.setBitmap(bitmap);
		res.centerX=x;
		res.centerY=y;
		if(idx==0){
			res.bmpData.angle=-116;
			res.movePowerX=18;
			res.movePowerY=37;
		}else{
			res.bmpData.angle=-64;
			res.movePowerX=-18;
			res.movePowerY=37;
		}
		res.moveCount=98;
		res.startDelay=startDelay;
		return res;
	}
	
	/**
	 * 30 px per frame along the angle, starting one step past (x,y); the sprite centre is 150 px
	 * behind the hit point. isDmg stays false for the first 6 moving frames.
	 */
	static DataAtk createLaser(DataUnit attacker,float x,float y,int angle,Bitmap bitmap){
		DataAtk res=new DataAtk();
		res.kind=LASER;
		res.attacker=attacker;
		res.atkDistanceSet(60);
		res.movePowerX=(float)(30*Math.cos(angle*Math.PI/180));
		res.movePowerY=(float)(30*Math.sin(angle*Math.PI/180));
		res.moveCount=120;
		res.centerX=x+res.movePowerX;
		res.centerY=y+res.movePowerY;
		int w=500;
		int h=104;
		res.imgInit(w, h,-res.movePowerX*5,-res.movePowerY*5);
		res.bmpData.setBitmap(bitmap);
		res.bmpData.angle=angle;
		return res;
	}
	
	/**
	 * Set only for light, which draws a circle of radius 25.
	 */
	private Paint lightPaint;
	/**
	 * 20 px per frame along the angle for 180 frames; harmless for the first 8 moving frames
	 * (isDmg needs moveCount below 172).
	 */
	static DataAtk createLight(DataUnit attacker,int startDelay,int angle,float x,float y,Paint paintLight){
		DataAtk res=new DataAtk();
		res.kind=LIGHT;
		res.attacker=attacker;
		res.atkDistanceSet(30);
		res.centerX=x;
		res.centerY=y;
		res.movePowerX=(float)(20*Math.cos(angle*Math.PI/180));
		res.movePowerY=(float)(20*Math.sin(angle*Math.PI/180));
		res.startDelay=startDelay;
		res.lightPaint=paintLight;
		res.moveCount=180;
		return res;
	}
	
	static DataAtk createHeatLine(DataUnit attacker,int moveCount,RectF hitRect){
		DataAtk res=new DataAtk();
		res.kind=HEAT_LINE;
		res.attacker=attacker;
		res.atkRect=hitRect;
		res.moveCount=moveCount;
		res.centerX=hitRect.left+rectWidth(hitRect)/2;
		res.centerY=hitRect.top+rectHeight(hitRect)/2;
		return res;
	}
	
	/**
	 * e.g. r=80 gives an 80-px square and a radius of 40.
	 */
	private void atkDistanceSet(int r){
		atkRect.set(0,0,r,r);
		atkDistanceRadius=r/2;
	}
	/**
	 * Moves the shared atkRect in place, so a held reference changes on the next call.
	 */
	RectF hitRect(){
		atkRect.offsetTo(centerX-atkDistanceRadius, centerY-atkDistanceRadius);
		return atkRect;
	}
	private float hitLeft(float x){return x-atkDistanceRadius;}
	private float hitTop(float y){return y-atkDistanceRadius;}
	private float hitRight(float x){return x+atkDistanceRadius;}
	private float hitBottom(float y){return y+atkDistanceRadius;}
	/**
	 * Squared distances avoid a square root; a distance exactly equal to r is a miss.
	 */
	private boolean hitCircle(DataUnit monster){
		boolean res=false;
		float r=atkDistanceRadius+monster.baseSizeHalf;
		float x=centerX-monster.getBaseCenterX();
		float y=centerY-monster.getBaseCenterY();
		float dist=x*x+y*y;
		if(dist<r*r){
			res=true;
		}
		return res;
	}
	
	/**
	 * Block contact: normal attacks below power 100, flames only while falling, sword and meteor.
	 */
	boolean isHitGmk(){
		switch(kind){
			case 0:
				return atkPower<100;
			case FLAME:
				return movePowerY>0;
			case SWORD:
			case METEOR:
				return true;
		}
		return false;
	}
	/**
	 * Normal attacks and block fire are always damaging.
	 */
	boolean isDmg(){
		switch(kind){
			case SWORD:
			case METEOR:
				return startDelay<=0;
			case FLAME:
				return movePowerY>0;
			case BOMB:
				return (bombExplosionState==2 && moveCount==1);
			case LINE_ATK:
			case BREATH:
			case ELECT:
			case HEAT_LINE:
				return moveCount<=drawImgCount;
			case LASER:
				return moveCount<114;
			case LIGHT:
				return moveCount<172;
		}
		return true;
	}
	/**
	 * Skips units of the attacker's kind (only if an attacker exists), warping units and units
	 * whose death motion has ended. A hit calls hitUnitAfter, so a call can end the attack or
	 * start a cooldown.
	 */
	boolean isHitUnit(DataUnit unit){
		boolean res=false;
		if(attacker!=null && attacker.kind==unit.kind ||
				unit.isWarp ||
				unit.isDeathMotionEnd()){
			return res;
		}
		if(kind==BLOCK_FIRE){
			if(eventIntervalArr[unit.idx]>0){
				return res;
			}
		}
		switch(kind){
			case BOMB:
				res=hitCircle(unit);
				break;
			case LINE_ATK:
			case BREATH:
				if(eventIntervalArr[unit.idx]<=0){
					res=RectF.intersects(atkRect, unit.hitRect());
				}
				break;
			case ELECT:
			case HEAT_LINE:
				res=RectF.intersects(atkRect, unit.hitRect());
				break;
			default:
				// Bosses are tested against their separate boss hit box.
				RectF rcUnit=unit.isBoss?unit.hitRectBoss():unit.hitRect();
				res=RectF.intersects(hitRect(), rcUnit);
		}
		if(res){
			hitUnitAfter(unit);
		}
		return res;
	}
	/**
	 * Cooldown kinds wait 10 frames for that unit; other kinds end on their first hit.
	 */
	private void hitUnitAfter(DataUnit unit){
		switch(kind){
			case BLOCK_FIRE:
			case LINE_ATK:
			case BREATH:
				eventIntervalArr[unit.idx]=10;
				break;
			default:
				endFlag=true;
		}
	}
	
	private boolean atkUpFlag;
	/**
	 * 0.2 + 0.5*atkPower/101, +1.5 at 101, -0.2 if the target's sklState is 1, +0.5 with
	 * attack-up, floored at 0.1. Power 101 with attack-up: 0.2+0.5+1.5+0.5 = 2.7.
	 */
	float getDmgRateNormal(DataUnit monster){
		float res=0.2f;
		res+=0.5f*(atkPower/101f);
		if(atkPower==101){
			res+=1.5f;
		}
		if(monster.sklState==1){
			res-=0.2f;
		}
		if(atkUpFlag){
			res+=0.5f;
		}
		if(res<0.1f){
			res=0.1f;
		}
		return res;
	}
	/**
	 * A shield forces 0.1; otherwise sklState 1 takes 0.2 off, e.g. line attack 0.6 to 0.4.
	 */
	float getDmgRateMonsterSkl(DataUnit unit){
		float res;
		switch(kind){
			case FLAME:
				res=1.3f;
				break;
			case BLOCK_FIRE:
				res=1.0f;
				break;
			case BOMB:
				res=1.9f;
				break;
			case LINE_ATK:
				res=0.6f;
				break;
			case BREATH:
				res=0.8f;
				break;
			case ELECT:
				res=1.4f;
				break;
			case SWORD:
				res=1.5f;
				break;
			case METEOR:
				res=1.7f;
				break;
			case LASER:
				res=1.6f;
				break;
			case LIGHT:
				res=1.2f;
				break;
			case HEAT_LINE:
				res=1.8f;
				break;
			default:
				res=1.0f;
		}
		if(unit.shield>0){
			res=0.1f;
		}else{
			if(unit.sklState==1){
				res-=0.2f;
			}
		}
		if(res<0.1f){
			res=0.1f;
		}
		return res;
	}
	
	private static float rectWidth(RectF rc){return rc.right-rc.left;}
	private static float rectHeight(RectF rc){return rc.bottom-rc.top;}
	/**
	 * Directions 1..7 map to 45° steps; 0 and other values give 0°.
	 */
	private static int atkDirectionDec(int dir){
		int angle;
		switch(dir){
			case 1:
				angle=45;
				break;
			case 2:
				angle=90;
				break;
			case 3:
				angle=135;
				break;
			case 4:
				angle=180;
				break;
			case 5:
				angle=225;
				break;
			case 6:
				angle=270;
				break;
			case 7:
				angle=315;
				break;
			default:
				angle=0;
		}
		return angle;
	}
	/**
	 * Inverse of atkDirectionDec: 45 gives 1, -90 gives 6, 170 gives 4; exactly 30 gives 1 and
	 * exactly -30 gives 7.
	 */
	static int atkDirectionEnc(float angle){
		int dir;
		if(angle>-30 && angle<30){
			dir=0;
		}else if(angle>=30 && angle<=60){
			dir=1;
		}else if(angle>60 && angle<120){
			dir=2;
		}else if(angle>=120 && angle<=150){
			dir=3;
		}else if(angle>150 || angle<-150){
			dir=4;
		}else if(angle>=-150 && angle<=-120){
			dir=5;
		}else if(angle>-120 && angle<-60){
			dir=6;
		}else{
			dir=7;
		}
		return dir;
	}
	/**
	 * Frames before the attack starts; upDate returns early until then (block fire ignores it),
	 * and sword and meteor do no damage.
	 */
	private int startDelay;
}
