/*
 * Models one attack hitbox. It is either a shot that leaves a unit in one of eight directions and
 * flies straight for a set number of frames, or a block fire that circles a fixed point. The
 * factories build and place it, upDate moves it each frame, hitRect, isHitUnit and isHitGmk answer
 * collision checks, and getDmgRateNormal scales damage from atkPower. A shot sets endFlag when its
 * frames run out or when it hits a unit.
 */
package jp.peldavio.actionmulti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import jp.peldavio.tet.TETBitmap;

class DataAtk {
	boolean endFlag;
	DataUnit attacker;
	TETBitmap bmpData;
	private int kind;
	/**
	 * This is a per-unit cooldown in frames indexed by DataUnit.idx, so unit idx must be below 8.
	 */
	private int[] eventIntervalArr;//ブロックファイア用ｲﾍﾞﾝﾄ間隔
	boolean kindBlockFire() {
		return kind == BLOCK_FIRE;
	}
	private static final int BLOCK_FIRE = 1;
	private float rotateCenterX;
	private float rotateCenterY;
	private int rotateRadius;
	private int rotateAngle;
	boolean kindNormalAtk() {
		// Powers 100 and 101 are skill attacks; anything below is normal.
		return atkPower < 100;
	}
	private RectF atkRect = new RectF();
	private int atkDistanceRadius;//atkRectの半径
	private int atkPower; // 攻撃力
	private boolean atkUpFlag; //ATK_UPｽｷﾙを取得済の場合true
	private float centerX;
	private float centerY;
	private float movePowerX;
	private float movePowerY;
	private int moveCount;
	private DataAtk() {}
	void upDate() {
		// Block fire orbits instead and never sets endFlag here.
		if(kindBlockFire()){
			blockFireUpDate();
			return;
		}
		// A shot ends on the update after its count reaches 0.
		if( moveCount <= 0 ){
			endFlag = true;
		}else{
			--moveCount;
			centerX += movePowerX;
			centerY += movePowerY;
		}
	}
	void drawCanvas(boolean nextIdx,Canvas canvas){
		if( bmpData != null ){
			// nextIdx advances the animation frame before drawing.
			if(nextIdx) bmpData.setNextBmpIdx();
			bmpData.drawCanvas(centerX, centerY,canvas);
		}
	}

	private void imgInit(int w,int h) {
		float centerX = w / 2.0f;
		float centerY = h / 2.0f;
		TETBitmap tb = new TETBitmap();
		// Offsets by half the size so the image is centered on centerX and centerY.
		tb.setPos(-centerX, -centerY);
		tb.setSize((float) w, (float) h);
		bmpData = tb;
	}
	static DataAtk createAtkNormal(
			DataUnit du,
			int atkPower,
			int attackDirection,
			Bitmap bitmap,
			Paint paint) {
		DataAtk atk = new DataAtk();
		// Power 100 gets a larger 110 px hitbox and a 170 px image.
		if(atkPower == 100 ){
			atk.atkDistanceSet(110);
			atk.imgInit(170,170);
		}else{
			atk.atkDistanceSet(80);
			atk.imgInit(140,140);
		}
		atk.bmpData.setBitmap(bitmap);
		atk.bmpData.angle = atkDirectionDec(attackDirection);
		atk.bmpData.paintDefault = paint;
		atk.setupAtk(du, atkPower, attackDirection);
		return atk;
	}
	static DataAtk createAtkSkl(
			DataUnit du,
			int atkPower,
			int attackDirection,
			Bitmap bitmap,
			Paint paint) {
		DataAtk atk = new DataAtk();
		atk.atkDistanceSet(400);
		atk.imgInit(648,432);
		atk.bmpData.setBitmap(bitmap);
		// The skill image is turned 180 degrees from the attack direction.
		atk.bmpData.angle = atkDirectionDec(attackDirection)+180;
		atk.bmpData.paintDefault = paint;
		atk.setupAtk(du, atkPower, attackDirection);
		return atk;
	}
	private void setupAtk(
			DataUnit du,
			int atkPower,
			int attackDirection) {
		attacker = du;
		this.atkPower = atkPower;
		atkUpFlag = (du.stAtkUp == 1);
		centerX = du.getBaseCenterX();
		centerY = du.getBaseCenterY();
		// The count is (2p-50)*0.4, floored at 3: p 50 gives 20, p 30 gives 4, p 20 gives 3, and p
		// 100 gives 60+10.
		float moveCount = (atkPower+atkPower-50)*0.4f;
		if(moveCount>3f){
			this.moveCount = 0<(int)moveCount ? (int)moveCount : 3;
		}else{
			this.moveCount = 3;
		}
		int speed = 30;
		if( atkPower == 100 ){//skillATK
			this.moveCount += 10;
		}else if(atkPower == 101){//skillATK
			this.moveCount += 30;
		}
		// Enemy shots fly 5 frames longer.
		if(du.isEnemy()) this.moveCount += 5;
		// Power 101 moves at 55 px per frame and others at 30; diagonals use full speed on both
		// axes.
		speed = (atkPower==101)? 55 : speed;
		// 0:右 1:右下 2:下 3:左下 4:左 5:左上 6:上 7:右上
		switch(attackDirection){
		// The shot starts 50 px out from the unit's center in the attack direction.
		case 0:
			centerX += 50;
			movePowerX = speed;
			break;
		case 1:
			centerX += 50;
			centerY += 50;
			movePowerX = speed;
			movePowerY = speed;
			break;
		case 2:
			centerY += 50;
			movePowerY = speed;
			break;
		case 3:
			centerX -= 50;
			centerY += 50;
			movePowerX = -speed;
			movePowerY = speed;
			break;
		case 4:
			centerX -= 50;
			movePowerX = -speed;
			break;
		case 5:
			centerX -= 50;
			centerY -= 50;
			movePowerX = -speed;
			movePowerY = -speed;
			break;
		case 6:
			centerY -= 50;
			movePowerY = -speed;
			break;
		case 7:
			centerX += 50;
			centerY -= 50;
			movePowerX = speed;
			movePowerY = -speed;
			break;
		}
	}

	//////////////////////////////////////////////////ﾌﾞﾛｯｸﾌｧｲﾔｰｸﾞﾙｰﾌﾟ///////////////////
	static DataAtk createBlockFire(float centerX,float centerY,int rotateRadius) {
		// With no attacker, isHitUnit lets it hit units of any kind; the first update moves it
		// rotateRadius right of the center.
		DataAtk atk = new DataAtk();
		atk.kind = BLOCK_FIRE;
		atk.eventIntervalArr = new int[8];
		atk.atkDistanceSet(80);
		atk.imgInit(100,100);
		atk.centerX = centerX;
		atk.centerY = centerY;
		atk.rotateCenterX = centerX;
		atk.rotateCenterY = centerY;
		atk.rotateRadius = rotateRadius;
		return atk;
	}
	private void blockFireUpDate() {
		centerX = rotateCenterX
				+ (float) (Math.cos((rotateAngle * Math.PI) / 180) * rotateRadius);
		centerY = rotateCenterY
				+ (float) (Math.sin((rotateAngle * Math.PI) / 180) * rotateRadius);
		// It turns 3 degrees per frame, so a full circle takes 120 frames; 363 wraps to 3 and 360
		// stays.
		rotateAngle+=3;
		rotateAngle = ( rotateAngle > 360 )? rotateAngle-360 : rotateAngle;
		// Counts down each unit's hit cooldown.
		for (int i=0;i<eventIntervalArr.length;++i) {
			if(eventIntervalArr[i] > 0) --eventIntervalArr[i];
		}
	}

	private void atkDistanceSet(int distance) {
		// The hitbox is a square with side distance.
		atkRect.set(0, 0, distance, distance);
		atkDistanceRadius = distance / 2;
	}
	RectF hitRect() {
		// Centers the shared rect on the attack; the same instance is returned each call.
		float offsetX = centerX - atkDistanceRadius;
		float offsetY = centerY - atkDistanceRadius;
		atkRect.offsetTo(offsetX, offsetY);
		return atkRect;
	}
	boolean isHitGmk(){
		if( kindBlockFire() ) return false;
		// Only normal shots collide with blocks.
		return (atkPower < 100);
	}
	boolean isHitUnit(DataUnit du){
		// Skips units of the attacker's kind, warping units and units whose death motion has
		// ended.
		if( attacker==null || attacker.kind != du.kind ){
			if( ! du.isWarp && !du.isDeathMotionEnd() ){
				if(kind == BLOCK_FIRE){
					if(eventIntervalArr[du.idx] > 0 ) return false;
				}
				boolean f = RectF.intersects(hitRect(), du.hitRect());
				if(f) hitUnitAfter(du);
				return f;
			}
		}
		return false;
	}
	private void hitUnitAfter(DataUnit du) {
		if(kindBlockFire()){
			// Block fire keeps going with a 10-frame cooldown per unit, while a shot ends on its
			// first hit.
			eventIntervalArr[du.idx] = 10;
		}else{
			endFlag = true;
		}
	}
	float getDmgRateNormal(DataUnit hitUnit) {
		// Example: p 50 gives 50/101*0.5+0.2, about 0.45; p 101 gives 0.7+1.5 = 2.2. sklState 1
		// takes off 0.2, ATK_UP adds 0.5, and the result is floored at 0.1.
		float dmgRate = (atkPower / 101.0f) * 0.5f + 0.2f;
		dmgRate += (atkPower == 101 )? 1.5f : 0f;
		dmgRate -= ((hitUnit.sklState == 1))? 0.2f : 0f;
		dmgRate +=( atkUpFlag )? 0.5f:0f;
		dmgRate = (dmgRate < 0.1f)? 0.1f:dmgRate;
		return dmgRate;
	}
	private static int atkDirectionDec(int direction) {
		// Each step adds 45 degrees in the order of the direction comment (2 is down at 90);
		// unknown codes give 0.
		switch (direction) {
		case 0:
			return 0;
		case 1:
			return 45;
		case 2:
			return 90;
		case 3:
			return 135;
		case 4:
			return 180;
		case 5:
			return 225;
		case 6:
			return 270;
		case 7:
			return 315;
		}
		return 0;
	}
	static int atkDirectionEnc(float angle) {
		int direction = 0;
		// Expects degrees in -180..180; the 30 and 60 borders go to diagonal 1, and -30 to -60
		// fall to 7 through the final else.
		if( angle>-30f && angle<30f ) direction = 0;//右
		else if(angle >= 30  && angle <= 60)direction = 1;
		else if(angle > 60  && angle < 120)direction = 2;
		else if(angle >= 120 && angle <= 150)direction = 3;
		else if(angle > 150  || angle < -150)direction = 4;//左
		else if(angle <= -120 && angle >= -150)direction = 5;
		else if(angle < -60 && angle > -120)direction = 6;
		else direction = 7;
		return direction;
	}

}
