/*
 * Holds the state of one battle participant, either a player or an enemy, and draws it on a Canvas
 * each frame: the sprite with its motion offsets, the status icons, the gauges, damage labels and
 * talk bubbles. setBmp must run before setSize, which divides by the image size, and both must run
 * before drawChrImg. setMotion loads frame counters, and each drawChrImg call uses up one count,
 * so a motion advances once per frame. The connection, talk and CPU fields are only stored here;
 * no method in this class reads them. release recycles the bitmaps and releases the gauges and
 * images.
 */
package jp.peldavio.realtimemulti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.net.InetAddress;
import java.util.ArrayList;

public class DataUnit
{
	/**
	 * kind holds PLAYER or ENEMY. drawChrImg mirrors its offsets by kind, and release recycles
	 * statusChrBmp only when kind is 0.
	 */
	static final int PLAYER = 0;
	static final int ENEMY = 1;
	
	/**
	 * Motion ids for setMotion. Its switch ignores any other value.
	 */
	static final int MOTION_ATK = 1;
	static final int MOTION_JUMP = 2;
	static final int MOTION_DMG = 3;
	static final int MOTION_DEATH = 4;
	
	int userId;
	int idx;
	int kind;
	String name = "Unknown";
	int hp;
	int maxHp;
	int lv;
	String job;
	int atk;
	int agi;
	int def;
	int healNum;
	boolean isInit;
	
	String deckInfo = "";
	
	int itemAtk;
	int itemAgi;
	int itemDef;
	ArrayList<Integer> itemNumList;
	
	// サポートキャラ情報
	int supportAtk;
	int supportAgi;
	int supportDef;
	
	DataImg itemTalkBackImg;
	DataImg itemTalkIconImg;
	int itemTalkCount;
	
	boolean isMy;
	boolean isCPU;
	boolean isEnemyAiOrder;
	
	/**
	 * dark, poison, revive and rat are levels: drawInfo shows an icon for level 1 or 2 and draws
	 * nothing for any other value.
	 */
	int dark;
	int darkCount;
	int poison;
	int poisonCount;
	DataUnit poisonUser;
	
	/**
	 * A shield of 1 or 2 selects shieldImgList index 0 or 1 in drawChrImg; any other value draws
	 * no shield.
	 */
	int shield;
	ArrayList <DataImg> shieldImgList;
	DataImg iconDark1;
	DataImg iconDark2;
	DataImg iconPoison1;
	DataImg iconPoison2;
	
	DataImg iconRevive1;
	DataImg iconRevive2;
	DataImg iconRat1;
	DataImg iconRat2;
	
	boolean haveRevive;
	boolean haveRevive2;
	int revive;
	int rat;
	int reviveResult;
	int ratCount;
	
	DataImg iconChange;
	int change;
	
	DataImg iconActSpdUp;
	int actSpdUp;
	
	boolean isDeath;
	int deathMotionCount;
	
	String chrImgName;
	Bitmap statusMyBmp;
	Bitmap statusChrBmp;
	ArrayList<DataAction> actionList;
	/**
	 * The idle cell in mArrBmp. setBmp also takes the sprite size from this cell.
	 */
	private static final int DEFAULT_CELL_INDEX = 0;
    /**
     * The marker offset cycles 0,1,…,6 and then wraps to 0: at 6 the post-increment test 6 > 5
     * passes, so it is reset.
     */
    private static final int MYIDX_IMG_ADJUST_MAX = 5;
	private int mImgWidth;
	private int mImgHeight;
	private float mImgHalfWidth;
	private float mImgHalfHeight;
	private float mScaleX;
	private float mScaleY;
	/**
	 * Shared by every doDrawChrImg call. setTranslate resets it each time, so no transform carries
	 * over between frames.
	 */
	private Matrix mMatrix = new Matrix();
	private Bitmap[] mArrBmp;
	private int mJumpMotionCount;
	private int mDmgMotionCount;
	private int mAtkMotionCount;
	float x;
	float y;
	float width;
	float height;
	float movePowerX;
	float movePowerY;
	float movePosX;
	float movePosY;
	float movePowerX2;
	float movePowerY2;
	
	DataLabel nameLabel;
	DataLabel deathLabel;
	DataLabel disconnectLabel;
	DataLabel cpuLabel;

	DataImg myIdxImg;
	private int mMyIdxImgAdjustY;
	private boolean mMyIdxImgControl;

	DataGauge hpGauge;
	DataGauge sklGauge;
	DataGauge actGauge;

	int dmgHit;
	int gaugeCountSkl;
	int gaugeCountAct;
	ArrayList<DataDmgLabel> dmgLabelList;

	boolean isCommandSelect;
	boolean isAction;
	
	int cellIdx;
	float sklVal;
	float sklValPlus;
	float actVal;
	float actValPlus;

	RectF chrRect;

	boolean isDisconnect;
	String localIp;
	String globalIp;
	int portNum;
	int portNumReceive;

	InetAddress inetAddress;
	ArrayList<DataSend> sendDataList;
	int sendDataIdx;

	ArrayList<DataSend> reDataList;
	int receiveDataIdx;
	
	// 接続できたか
	boolean isConnect;
	
	int connectDelayCount;
	int moveCount;
	
	int talkSendIdx;
	int talkCategory;
	int talkTextIdx;
	int talkCount;
	DataImg talkBackImg;
	DataLabel talkLabel;
	
	// P2P接続時
	boolean isRelayServer;
	int relayChangeCount;
	boolean isPortChange;
	boolean isReceiveShareData;
	
	// CPUのコマンドを決定するためのワーク変数的なもの
	int cpuAICmdSelectWaitCount;
	int isBattleAction;
	DataCommand saveCommand;
	
	// 各プレイヤーの勝利の立役者を表示するためのデータ
	int mvpDmg;
	int mvpItem;
	int mvpSupport;
	
	DataUnit()
	{
	}
	
	/**
	 * bmpIdx is the caller's default cell, and active motions override it in order: jump and
	 * damage give 1, attack gives 2 to 4, death forces 0.
	 */
	void drawChrImg(int bmpIdx, float centerX, float centerY, Canvas canvas)
    {
        float posX = x + centerX;
        float posY = y + centerY;
        int rotation = 0;
        Paint paint = null;

        // 揺れ幅は減算前のカウントで決まる
        if (mJumpMotionCount > 0)
        {
        	// The jump makes two hops. With a count of 18 the lift falls from 16 px to 0 as the
        	// count goes 18 to 10, then jumps to 18 px at count 9 and falls to 2 px at count 1.
        	int alpha = mJumpMotionCount > 9 ? mJumpMotionCount - 10 : mJumpMotionCount;
        	mJumpMotionCount--;
        	posY -= alpha * 2;
        	bmpIdx = 1;
        }

        if (mDmgMotionCount > 0)
        {
        	// The sprite is pushed backward, right for the player and left for the enemy, starting
        	// at 24 px (12 × 2) and shrinking 2 px per frame.
        	if (kind == PLAYER)
        		posX += mDmgMotionCount * 2;
            else
            	posX -= mDmgMotionCount * 2;
        	mDmgMotionCount--;
        	bmpIdx = 1;
        }
        // 最大16アニメ
        if (mAtkMotionCount > 0)
        {
        	// The counter is decremented before the test, so a count of 16 gives cell 2 for counts
        	// 15 to 11, cell 3 for 10 to 6, and cell 4 for 5 to 0.
        	mAtkMotionCount--;
            if (mAtkMotionCount >= 11)
            	bmpIdx = 2;
            else if (mAtkMotionCount >= 6)
            	bmpIdx = 3;
            else
            	bmpIdx = 4;
        }
        if(kind == 0) posX -= 50F;
        else posX += 12F;
        posY -= 50F;
        
        if(isDeath)
        {
        	int rotateAlpha = 0;
        	int posXAdjust = 0;
        	// With a count of 18, the first frame gives rotateAlpha 85 and a shift of 51 px. Both
        	// fall to 0, so the player ends rotated 90° and the enemy −90°.
        	if (deathMotionCount > 0)
            {
        		--deathMotionCount;
        		rotateAlpha += deathMotionCount * 5;
        		posXAdjust = deathMotionCount * 3;
            }
        	if(kind == 0)
        	{
        		posX -= posXAdjust;
                posX += 54;
            	rotation = 90 - rotateAlpha;
        	}
        	else
        	{
        		posX += posXAdjust;
                posX -= 54;
        		rotation = rotateAlpha - 90;
        	}
            bmpIdx = DEFAULT_CELL_INDEX;
        }
    	// A null paint draws with the default settings.
    	doDrawChrImg(mArrBmp[bmpIdx], rotation, posX, posY, canvas, paint);

        // The shield is drawn at the unshifted centre, so motion offsets do not move it.
        if (shield == 1) shieldImgList.get(0).draw(x + centerX, y + centerY, canvas);
        else if(shield == 2) shieldImgList.get(1).draw(x + centerX, y + centerY, canvas);
    }

    private void doDrawChrImg(Bitmap bmp, int rotation, float centerX, float centerY, Canvas canvas, Paint paint)
    {
    	Matrix matrix = mMatrix;
        // postScale scales about the target point, and preRotate turns the bitmap about its own
        // centre before the translation. Together they draw the sprite scaled and spun in place.
        matrix.setTranslate(centerX, centerY);
        matrix.postScale(mScaleX, mScaleY, centerX, centerY);
        if (rotation != 0)
        	matrix.preRotate(rotation, mImgHalfWidth, mImgHalfHeight);
        canvas.drawBitmap(bmp, matrix, paint);
    }
    
	// 情報表示
	void drawInfo(float adjustX, float adjustY, Canvas canvas)
	{
		// Each icon shown moves dy down 26 px so icons stack. The disconnect, death and marker
		// drawings use the unshifted y.
		float dx = x + adjustX;
		float dy = y + adjustY;

		nameLabel.draw(dx, dy, canvas);

		hpGauge.draw(dx, dy, canvas);
		sklGauge.draw(dx, dy, canvas);
		actGauge.draw(dx, dy, canvas);
		
		if(isCPU) cpuLabel.draw(dx, dy, canvas);
		
		if(dark == 1)
		{
			iconDark1.draw(dx, dy, canvas);
			dy += 26;
		}
		else if(dark == 2)
		{
			iconDark2.draw(dx, dy, canvas);
			dy += 26;
		}
		
		if(poison == 1)
		{
			iconPoison1.draw(dx, dy, canvas);
			dy += 26;
		}
		else if(poison == 2)
		{
			iconPoison2.draw(dx, dy, canvas);
			dy += 26;
		}
		
		if(revive == 1)
		{
			iconRevive1.draw(dx, dy, canvas);
			dy += 26;
		}
		else if(revive == 2)
		{
			iconRevive2.draw(dx, dy, canvas);
			dy += 26;
		}
		
		if(rat == 1)
		{
			iconRat1.draw(dx, dy, canvas);
			dy += 26;
		}
		else if(rat == 2)
		{
			iconRat2.draw(dx, dy, canvas);
			dy += 26;
		}
		
		if(change == 1)
		{
			iconChange.draw(dx, dy, canvas);
			dy += 26;
		}
		
		if(actSpdUp == 1)
		{
			iconActSpdUp.draw(dx, dy, canvas);
		}
		
		// The disconnect label takes precedence: a disconnected dead unit shows only it.
		if(isDisconnect)
		{
			disconnectLabel.draw(dx, y + adjustY, canvas);
		}
		else if(isDeath)
		{
			deathLabel.draw(dx, y + adjustY, canvas);
		}

		if(myIdxImg != null)
		{
			// This flag flips on every call, so the marker bob advances on every second frame.
			mMyIdxImgControl = !mMyIdxImgControl;
			if(mMyIdxImgControl)
			{
				if(mMyIdxImgAdjustY++ > MYIDX_IMG_ADJUST_MAX) mMyIdxImgAdjustY = 0;
			}
			
			myIdxImg.draw(dx, y + adjustY + mMyIdxImgAdjustY, canvas);
		}
	}

	void drawDmgLabel(float adjustX, float adjustY, Canvas canvas)
	{
		float dx = x + adjustX;
		float dy = y + adjustY;

		// Labels stack 40 px higher per list index. A finished label is removed after its last
		// draw, and i-- keeps the next label from being skipped.
		for(int i = 0; i < dmgLabelList.size(); i++)
		{
			DataDmgLabel dmgLabel = dmgLabelList.get(i);
			dmgLabel.draw(dx, dy + (i * -40), canvas);
			
			if(dmgLabel.isDelete)
			{
				// Removing a finished kind-2 label clears dmgHit.
				if(dmgLabel.kind == 2) dmgHit = 0;
				dmgLabelList.remove(i);
				i--;
			}
		}
	}
	
	boolean isTouchScroll(float adjustX, float adjustY, PointF touchPos1, PointF touchPos2)
	{
		// chrRect is reused and must be set before this is called. The result is true only when
		// both touch points fall inside the unit's box.
		chrRect.left = x + adjustX;
		chrRect.top = y + adjustY;
		chrRect.right = x + width + adjustX;
		chrRect.bottom = y + height + adjustY;

		return (chrRect.contains(touchPos1.x, touchPos1.y) && chrRect.contains(touchPos2.x, touchPos2.y));
	}

	void drawTalk(float adjustX, float adjustY, Canvas canvas)
	{
		// Each bubble stays visible while its count is positive, and every call uses up one frame.
		if(itemTalkCount > 0)
		{
			itemTalkCount--;
			
			float dx = x + adjustX;
			float dy = y + adjustY;
			
			itemTalkBackImg.draw(dx, dy, canvas);
			itemTalkIconImg.draw(dx, dy, canvas);
		}
		
		if(talkCount > 0)
		{
			talkCount--;
			
			float dx = x + adjustX;
			float dy = y + adjustY;
			
			talkBackImg.draw(dx, dy, canvas);
			talkLabel.draw(dx, dy, canvas);
		}
	}
	
	void setPos(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
	
	void setBmp(Bitmap[] bitmaps)
	{
		// The array is kept without copying; release later recycles its bitmaps.
		mArrBmp = bitmaps;
		Bitmap bitmap = bitmaps[DEFAULT_CELL_INDEX];
		final int imgWidth = bitmap.getWidth();
		final int imgHeight = bitmap.getHeight();
		mImgWidth = imgWidth;
		mImgHeight = imgHeight;
		mImgHalfWidth = imgWidth / 2.0F;
		mImgHalfHeight = imgHeight / 2.0F;
	}
	void setSize(float width, float height)
	{
		// This needs setBmp first, because the scale is target size over bitmap size; for example,
		// a 128 px image at width 64 gives 0.5.
		mScaleX = width / mImgWidth;
		mScaleY = height / mImgHeight;
	}

	// モーション
	void setMotion(int motionIdx)
	{
		switch(motionIdx)
		{
			case MOTION_JUMP:
				// A jump is ignored while the unit is dead; the other motions are not.
				if(!isDeath) mJumpMotionCount = 18;
				break;
			case MOTION_DMG:
				mDmgMotionCount = 12;
				break;
			case MOTION_ATK:
				mAtkMotionCount = 16;
				break;
			case MOTION_DEATH:
				deathMotionCount = 18;
				break;
		}
	}
	
	void release() throws Exception
	{
		// bitmap
		if(mArrBmp != null)
		{
			// mArrBmp is nulled after recycling, so a second release skips this loop.
			for(Bitmap bmp : mArrBmp) bmp.recycle();
			mArrBmp = null;
		}
		
		// hpGauge
		if(hpGauge != null)
		{
			hpGauge.release();
		}

		// sklGauge
		if(sklGauge != null)
		{
			sklGauge.release();
		}
		
		// actGauge
		if(actGauge != null)
		{
			actGauge.release();
		}

		// shieldImg
		if(shieldImgList != null)
		{
			for(DataImg shieldImg : shieldImgList) shieldImg.release();
		}
		
		// myIdxImg
		if(myIdxImg != null)
		{
			myIdxImg.release();
		}

		if(statusMyBmp != null)
		{
			statusMyBmp.recycle();
			statusMyBmp = null;
		}

		// statusChrBmp is recycled only for the player kind; statusMyBmp is recycled for any kind.
		if(kind == 0 && statusChrBmp != null)
		{
			statusChrBmp.recycle();
			statusChrBmp = null;
		}
	}
    
}
