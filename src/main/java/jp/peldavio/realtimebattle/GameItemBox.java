/*
 * Holds a player's item slots for a battle screen and runs them through a slide-in panel with
 * close, opening, open and closing states. init fills the slots from a dash-separated list of item
 * codes. upDate moves the panel and, while it is fully open, decides which slots can be used.
 * touchUp or autoBattleUseItem picks a slot, records it in useItemFlag and sends a checksummed
 * item code through the view's UDP helper. setUseItem turns the slot into an action, and useItem
 * applies item effects and empties the slot, so useItemFlag must still name that slot when those
 * two are called.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

public class GameItemBox {

	/**
	 * Number of item slots; it sizes every per-slot array, and the loops that fill and read them.
	 */
	private static final int MAX_ITEM_SLOT = 5;
	
	/**
	 * Layout values are in unscaled design units; drawing multiplies them by the view's scale
	 * factors, while touch hit tests compare against them unscaled.
	 */
	private static final int BOX_WIDTH = 840;
    private static final int BOX_HEIGHT = 130;
    private static final int ITEM_WIDTH = 152;
    private static final int ITEM_HEIGHT = 130;
    private static final int BOX_TOP = 1200;
    private static final Rect BOX_RECT = new Rect( 0, BOX_TOP, BOX_WIDTH, BOX_TOP+BOX_HEIGHT );
    /**
     * An 80x80 area below the box top; it is the hit area for opening the box and, once scaled,
     * where the item button image is drawn.
     */
    private static final RectF ITEM_BTN_DST = new RectF( 380.0f, BOX_TOP+75.0f, 460.0f, BOX_TOP+155.0f ); 
    /**
     * Scroll offset at which the box sits fully off screen to the left.
     */
    private static final float BOX_CLOSE_X = -BOX_WIDTH;
    /**
     * Scroll step per upDate call. From -840 the box reaches -840+5*170 = 10, which is clamped to
     * 0, so opening and closing each take five calls.
     */
    private static final int BOX_SPEED = 170;
	
	/**
	 * Panel states: closed, fully open, sliding right (opening) and sliding left (closing).
	 */
	static final int STATE_CLOSE = 0;
	static final int STATE_OPEN = 1;
	static final int STATE_RIGHT = 2;
	static final int STATE_LEFT = 3;
	static final int JUMP_COUNT = 9;
	
	private BattleView mView;
	/**
	 * Dash-separated item codes that init parses; it must be set before init runs.
	 */
	String myItem;
	int state = 0;
	/**
	 * Slot index of the item whose use is pending, or -1 when none is pending; while it is set, no
	 * second use can start.
	 */
	int useItemFlag = -1;
	int itemPoint;
	/**
	 * Last item action built by setUseItem, kept so that sendItemAction can pass it to the command
	 * again.
	 */
	DataAction mSaveItemAct;
	
	/**
	 * Item number (1 to 18) held in each slot, 0 for an empty or used slot.
	 */
	private int[] mItemNum;
	private Rect[] mItemRect;

	private float mBoxScrollX = BOX_CLOSE_X;
	private float mScaleX;
	private float mScaleY;
	/**
	 * Per-slot usable flag; when it is false, draw covers the item with the black overlay.
	 */
	private boolean[] mButtonFlag = new boolean[MAX_ITEM_SLOT];
	
	private Bitmap mBoxImg;
	private Bitmap[] mItemImg;
	private Bitmap mItemBtnImg;
	private Bitmap mBlackImg;

	/**
	 * Source rectangle taken from the unscaled item button image; the image is stretched into
	 * mItemBtnDrawDst.
	 */
	private Rect mItemBtnSrc = new Rect(0, 0, 128, 128);
	private RectF mItemBtnDrawDst;
	
	/**
	 * Number of turns that the weak darkness and poison effects last before upDateDebuf clears
	 * them.
	 */
	private static final int DARK_COUNT = 5;
	private static final int POISON_COUNT = 5;
	private LibFrameText[] mItemNameLable = new LibFrameText[MAX_ITEM_SLOT];
	
    /**
     * Loads and scales the images, and lays out the slot rectangles, using the view's scale
     * factors. The labels are built later, in init.
     */
    public GameItemBox(BattleView view) {
    	BattleActivity activity = view.activity;
    	mView = view;
    	mItemNum = new int[MAX_ITEM_SLOT];
    	mItemRect = new Rect[MAX_ITEM_SLOT];
		mScaleX = mView.scaleX;
		mScaleY = mView.scaleY;
		
		Resources r = mView.resources;
		mBoxImg = BitmapFactory.decodeResource(r, activity.getId("money_item_bar", "drawable"));
		mBoxImg = Bitmap.createScaledBitmap(mBoxImg, (int)(BOX_WIDTH * mScaleX), (int)(BOX_HEIGHT * mScaleY), true);
		
		// The first slot starts 32 units in, and each later slot is 152 units further right, so
		// slot 4 spans 640 to 792 of the 840-unit box.
		int w = 32;
		for (int ii = 0; ii < MAX_ITEM_SLOT; ii++) {
			mItemRect[ii] = new Rect( w, BOX_TOP, ITEM_WIDTH + w, BOX_TOP + ITEM_HEIGHT );
			w += ITEM_WIDTH;
		}
		
		//アイテム画像
		mItemImg = new Bitmap[18];
		// Item number n uses the drawable money_item n, so mItemImg[n-1] is that item's icon; each
		// decoded source is recycled once its scaled copy exists.
		for(int ii = 0; ii < mItemImg.length; ii++) {
			int drawId = r.getIdentifier("money_item" + (ii+1), "drawable", mView.activity.getPackageName());
		    Bitmap img = BitmapFactory.decodeResource(r, drawId);
		    mItemImg[ii] = Bitmap.createScaledBitmap(img, (int)(ITEM_WIDTH * mScaleX), (int)(ITEM_HEIGHT * mScaleY), true);
		    img.recycle();
		}
		
		mBlackImg = BitmapFactory.decodeResource(r, activity.getId("money_item_black_tb", "drawable"));
		mBlackImg = Bitmap.createScaledBitmap(mBlackImg, (int)(ITEM_WIDTH * mScaleX), (int)(ITEM_HEIGHT * mScaleY), true);
		
		// The button image is left at its decoded size; the draw call stretches its 128x128 source
		// into the scaled button area.
		if ( "ja".equals(mView.activity.lang) ) {
			mItemBtnImg = BitmapFactory.decodeResource(r, activity.getId("button_icon_item_ja", "drawable"));
		} else {
			mItemBtnImg = BitmapFactory.decodeResource(r, activity.getId("button_icon_item_en", "drawable"));
		}
		
		mItemBtnDrawDst = new RectF( ITEM_BTN_DST.left * mScaleX, ITEM_BTN_DST.top * mScaleY,
				ITEM_BTN_DST.right * mScaleX, ITEM_BTN_DST.bottom * mScaleY
		);
    }
    
    
    /**
     * Called once per frame. It advances any slide, then, only while the box is fully open,
     * recomputes each slot's usable flag from the state of both units.
     */
    public void upDate() {
	    // Opening moves the box right until the offset passes 0, then clamps it and marks the box
	    // open.
	    if ( state == STATE_RIGHT ) {						//右開き
	    	mBoxScrollX += BOX_SPEED;
		    if ( mBoxScrollX > 0) {
		    	mBoxScrollX = 0;
		    	state = STATE_OPEN;
		    }
		    
    	} else if ( state == STATE_LEFT ) {				//左閉じ
    		// Closing moves the box left until it passes BOX_CLOSE_X, then clamps it and marks the
    		// box closed.
    		mBoxScrollX -= BOX_SPEED;
    		if ( mBoxScrollX < BOX_CLOSE_X) {
    			mBoxScrollX = BOX_CLOSE_X;
    		    state = STATE_CLOSE;
    		}
    	}
	    
	    if ( state == STATE_OPEN ) {
		    // Index 0 is the player's unit and index 1 is the opponent's unit in every per-unit
		    // check in this class.
		    DataUnit unit = mView.unit.unitData[0];
		    DataUnit eunit = mView.unit.unitData[1];
		    
		    int subScene = mView.gameScene;
		    boolean battleFlag = mView.unit.battleActFlag;
		    
	    	// Same rules as checkAutoUseItem. An empty slot is flagged true only so that it is
	    	// never dimmed; touchUp still skips it through its own nonzero check.
	    	for (int ii = 0; ii < MAX_ITEM_SLOT; ii++) {
	    		if (mItemNum[ii] == 0) {				//アイテム未取得
	    			mButtonFlag[ii] = true;
	    		} else if (unit.cmdSelectFlag ||		//コマンド選択済
	    					unit.deathFlag ||			//自分が死亡している
	    					subScene != 3 ||			//バトルシーンではない
	    					battleFlag				//ターンバトル中
	    		) {
	    			mButtonFlag[ii] = false;
	    		} else if (mItemNum[ii] == 1) {
	    			if (unit.hp < unit.maxHp) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 2) {
	    			if (!unit.hpHeal) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 3) {
	    			if (unit.actVal < 1000) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 4) {
	    			if (!unit.actSpdUp) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 5) {
	    			if (unit.sklVal < 1000) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 6) {
	    			if (!unit.sklSpdUp) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 7) {
	    			mButtonFlag[ii] = true;
	    		} else if (mItemNum[ii] == 8) {
	    			mButtonFlag[ii] = true;
	    			
	    		} else if (mItemNum[ii] == 9) {
	    			if ( unit.revive == false &&
	    					unit.revive2 == false
	    			) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 10) {
	    			if ( unit.revive2 == false  ) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 11) {
	    			if ( eunit.dark == false &&
	    					eunit.dark2 == false
	    			) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 12) {
	    			if ( eunit.dark2 == false  ) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 13) {
	    			if ( eunit.poison == false &&
	    					eunit.poison2 == false
	    			) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 14) {
	    			if ( eunit.poison2 == false ) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 15) {
	    			mButtonFlag[ii] = true;
	    		} else if (mItemNum[ii] == 16) {
	    			mButtonFlag[ii] = true;
	    		} else if (mItemNum[ii] == 17) {
	    			if ( unit.rat == false &&
	    					unit.rat2 == false
	    			) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		} else if (mItemNum[ii] == 18) {
	    			if ( unit.rat2 == false ) {
	    				mButtonFlag[ii] = true;
	    			} else {
	    				mButtonFlag[ii] = false;
	    			}
	    		}
	    	}
	    }
    }

    /**
     * Draws the item button only when the box is closed and the message box is idle. Otherwise it
     * draws the box at its scroll offset, with each held item's icon, its name label only when
     * fully open, and the dark overlay on unusable slots.
     */
    public void draw(Canvas canvas) {
		if ( state == STATE_CLOSE && mView.msgBox.state == 0) {
			//アイテムボタン
			canvas.drawBitmap( mItemBtnImg, mItemBtnSrc, mItemBtnDrawDst, null );
		}
		
		if ( state != STATE_CLOSE ) {
		    //アイテムボックス描画
		    canvas.drawBitmap(mBoxImg, mBoxScrollX * mScaleX, BOX_TOP * mScaleY, null );
		    
		    for(int ii = 0; ii < MAX_ITEM_SLOT; ii++) {
		    	if (mItemNum[ii] > 0) {
					// Icons move with the box because the scroll offset is added to each slot's
					// unscaled left edge before scaling.
					float item_x = mItemRect[ii].left + mBoxScrollX;
		    		canvas.drawBitmap( mItemImg[mItemNum[ii]-1], item_x * mScaleX, BOX_TOP * mScaleY, null );
		    		if (state == STATE_OPEN) mItemNameLable[ii].draw(canvas);
		    		if (!mButtonFlag[ii]) {
		    			canvas.drawBitmap( mBlackImg, item_x * mScaleX, BOX_TOP * mScaleY, null );
		    		}
		    	}
		    }
		}
    }
    
    /**
     * A leftward swipe of more than 20 units, starting and ending inside the box, closes an open
     * box and resets the view's touch tracking.
     */
    public void touchMove(Point down, Point up) {
    	if ( state == STATE_OPEN &&
    			BOX_RECT.contains(down.x, down.y) &&
    			BOX_RECT.contains(up.x, up.y) && up.x - down.x < -20
    	) {
    		closeBox();
    		mView.resetTouch();
    	}
    }
    
    /**
     * A tap counts only if both the press and the release land in the same usable, non-empty slot,
     * or in the item button area when the box is closed.
     */
    public void touchUp(Point down, Point up) {
    	if ( state == STATE_OPEN ) {
	    	for (int ii = 0; ii < MAX_ITEM_SLOT; ii++) {
	    		if ( mButtonFlag[ii] && mItemNum[ii] != 0) {
			    	DataUnit unit = mView.unit.unitData[0];
	    			if ( mItemRect[ii].contains(down.x, down.y) &&
	    					mItemRect[ii].contains(up.x, up.y)
	    			) {
		    			// break leaves the slot loop, so at most one slot is acted on per tap.
		    			if (mView.unit.battleActFlag == true) break;	//ターンバトル中はアイテム使用不可
		    			if (unit.cmdSelectFlag == true) break;			//コマンド選択済
			    		// The command flag is set before the pending-use check, so a tap that
			    		// finds a use already pending still marks the turn's command as chosen.
			    		unit.cmdSelectFlag = true;
			    		if (useItemFlag != -1) break;
			    		useItemFlag = ii;
		    			int num = mItemNum[ii];
		            	String cmd = getItemCode( num );
		            	// The server receives the checksum text built from the player's id and the
		            	// item code, not the slot index.
		            	String enc = GetEncryptionText( mView.unit.unitData[0].id, cmd );
	    				mView.libUDP.useItem( enc );
	    			}
	    		}
	    	}
	    	
    	} else if ( state == STATE_CLOSE ){
    		if ( ITEM_BTN_DST.contains(down.x, down.y) &&
    				ITEM_BTN_DST.contains(up.x, up.y)
    		) {
    			openBox();
    		}
    	}
    }
    
    /**
     * Auto-battle path. With probability one half it tries one random slot, and it gives up if
     * that slot fails checkAutoUseItem; otherwise it sends the same request as a tap.
     */
    void autoBattleUseItem(DataUnit unit) {
    	
    	if (useItemFlag != -1) return;
    	
        Random rnd = new Random();
        if (rnd.nextInt(2) != 0) return;			//1/2の確率で使用する
        
        int idx = rnd.nextInt(MAX_ITEM_SLOT);

    	// Only one random slot is tried per call, so an unusable pick means no item this time,
    	// even if other slots are usable.
    	if (checkAutoUseItem(idx) == false) return;
    	mView.unit.unitData[0].cmdSelectFlag = true;
    	mView.activity.playSE(0);
        int num = mItemNum[idx];
        
        useItemFlag = idx;
        
    	String cmd = getItemCode( num );
    	// The id comes from the unit passed in, while the command flag above is always set on unit
    	// 0.
    	String enc = GetEncryptionText( mView.unit.unitData[unit.idx].id, cmd );
    	mView.libUDP.useItem( enc );
    }
    
    /**
     * Returns true only for a held item whose use conditions hold; it follows the same rules as
     * the flag loop in upDate.
     */
    private boolean checkAutoUseItem(int ii) {
    	    	
	    DataUnit unit = mView.unit.unitData[0];
	    DataUnit eunit = mView.unit.unitData[1];
	    
	    int subScene = mView.gameScene;
	    boolean battleFlag = mView.unit.battleActFlag;
	    
    	if (mItemNum[ii] == 0) {				//アイテム未取得
    		return false;
    	} else if (unit.cmdSelectFlag ||		//コマンド選択済
    				unit.deathFlag ||			//自分が死亡している
    				subScene != 3 ||			//バトルシーンではない
    				battleFlag				//ターンバトル中
    	) {
    		return false;
    	} else if (mItemNum[ii] == 1) {
    		if (unit.hp < unit.maxHp) {
    			return true;
    		} else {
    			return false;
    		}
    	} else if (mItemNum[ii] == 2) {
    		if (!unit.hpHeal) {
    			return true;
    		} else {
    			return false;
    		}
    	} else if (mItemNum[ii] == 3) {
    		if (unit.actVal < 1000) {
    			return true;
    		} else {
    			return false;
    		}
    	} else if (mItemNum[ii] == 4) {
    		if (!unit.actSpdUp) {
    			return true;
    		} else {
    			return false;
    		}
    	} else if (mItemNum[ii] == 5) {
    		if (unit.sklVal < 1000) {
    			return true;
    		} else {
    			return false;
    		}
    	} else if (mItemNum[ii] == 6) {
    		if (!unit.sklSpdUp) {
    			return true;
    		} else {
    			return false;
    		}
    	} else if (mItemNum[ii] == 7) {
    		return true;
    	} else if (mItemNum[ii] == 8) {
    		return true;
    		
    	} else if (mItemNum[ii] == 9) {
    		if ( unit.revive == false &&
    				unit.revive2 == false
    		) {
    			return true;
    		} else {
    			return false;
    		}
    	} else if (mItemNum[ii] == 10) {
			if ( unit.revive2 == false  ) {
				return true;
			} else {
				return false;
			}
		} else if (mItemNum[ii] == 11) {
			if ( eunit.dark == false &&
					eunit.dark2 == false
			) {
				return true;
			} else {
				return false;
			}
		} else if (mItemNum[ii] == 12) {
			if ( eunit.dark2 == false  ) {
				return true;
			} else {
				return false;
			}
		} else if (mItemNum[ii] == 13) {
			if ( eunit.poison == false &&
					eunit.poison2 == false
			) {
				return true;
			} else {
				return false;
			}
		} else if (mItemNum[ii] == 14) {
			if ( eunit.poison2 == false ) {
				return true;
			} else {
				return false;
			}
		} else if (mItemNum[ii] == 15) {
			return true;
		} else if (mItemNum[ii] == 16) {
			return true;
		} else if (mItemNum[ii] == 17) {
			if ( unit.rat == false &&
					unit.rat2 == false
			) {
				return true;
			} else {
				return false;
			}
		} else if (mItemNum[ii] == 18) {
			if ( unit.rat2 == false ) {
				return true;
			} else {
				return false;
			}
		}
    	return false;
    }
    
    /**
     * Builds the item action for the pending slot; useItemFlag must hold a valid slot index here.
     */
    public void setUseItem() {
    	DataUnit unit = mView.unit.unitData[0];
	    DataUnit eunit = mView.unit.unitData[1];    	
    	int item = mItemNum[useItemFlag];
        int value = 0;
        if (item == 1) {								//hp回復(弱)
    		Random rnd = new Random();
    		// nextInt(16) gives 0 to 15, so the rate is 15% to 30%; with maxHp 1000 and a roll of
    		// 5 this heals 200.
    		float healRate = ( 15 + rnd.nextInt(16) ) * 0.01f;		//15%～30%
    		value = (int)(unit.maxHp * healRate);
        } else if (item == 3 || item == 5) {			//行動回復、必殺回復
        	value = 300;
        } else if (item == 7) {							//サンダー(弱)
    		float damageRate = 0.15f;
        	// Damage is negative: 15% of the opponent's maxHp, so 1000 gives -150, and the strong
        	// version gives -800.
        	value = 0 - (int)(eunit.maxHp * damageRate);
        } else if (item == 8) {							//サンダー(強)
    		float damageRate = 0.80f;
        	value = 0 - (int)(eunit.maxHp * damageRate);
        } else if (item == 9 || item == 10) {			//蘇生	        
    		Random rnd = new Random();
    		// Revive items succeed on a coin flip: value 1, otherwise 0. useItem stores it in
    		// reviveFlag for the weak revive.
    		if (rnd.nextInt(2) == 0) value = 1;
    	}
        
        // Items with no value case keep value 0; the target is 0 for the user or 1 for the
        // opponent, as chosen by getItemTarget.
        int target = getItemTarget( item );
		mSaveItemAct = new DataAction();		
		// Action kind 6 is marked as the item log in this code; name carries the item number
		// rather than text.
		mSaveItemAct.kind = 6;										//アイテムログ
		mSaveItemAct.name = item;									//アイテム種類
		mSaveItemAct.userIdx = 0;
		mSaveItemAct.targetIdx = target;
		mSaveItemAct.damage = value;
    	sendItemAction();
    }
    
    public void sendItemAction() {
    	mView.command.setCmd(mSaveItemAct);
    }
    
    private void openBox() {
    	if ( state == STATE_CLOSE ) {
        	mView.activity.playSE(9);
    		state = STATE_RIGHT;	//右に開く
    	}
    }
    
    /**
     * Clearing every usable flag makes the slots draw dimmed while the box slides shut; upDate
     * sets them again only once the box is fully open.
     */
    public void closeBox() {
    	if ( state == STATE_OPEN ) {
        	mView.activity.playSE(9);
    		state = STATE_LEFT;		//左に閉じる
        
	        for (int ii = 0; ii < MAX_ITEM_SLOT; ii++) {
	    		mButtonFlag[ii] = false;
	    	}
    	}
    }
    
    //アイテム効果
    public void useItem(int userIdx, int targetIdx, int item, int monValue) {
        // Only the player's own uses earn item points: strong items (even numbers, plus 15 and 16)
        // add itemPointS and the rest add itemPointW.
        if (userIdx == 0) {
          if ( item == 2 ||
        		  item == 4 ||
        		  item == 6 ||
        		  item == 8 ||
        		  item == 10 ||
        		  item == 12 ||
        		  item == 14 ||
        		  item == 15 ||
        		  item == 16 ||
        		  item == 18
          ) {
        	  itemPoint += mView.activity.itemPointS;				//アイテム強
          } else {
        	  itemPoint += mView.activity.itemPointW;				//アイテム弱
          }
        }
    	
		itemTalk( userIdx, item );
		
        //アイテムエフェクト
		if (item != 9 && item != 10) {							//蘇生以外
			// Effect ids are the item number plus 7 (item 7 plays effect 14); revive items show no
			// effect.
			mView.effect.setEffect( item + 7, userIdx, targetIdx );
		}
		
		// unit is the user and target is the affected side, picked by index; for self-targeted
		// items the two are the same.
		DataUnit unit = mView.unit.unitData[userIdx];
		DataUnit target = mView.unit.unitData[targetIdx];
		
        //回復
		if (item == 1) {										//弱
			mView.activity.playSE(4);
			// monValue carries the amount from setUseItem, negative for thunder damage, and is
			// passed on as is to setDamage.
			mView.damage.setDamage(targetIdx, monValue);
        } else if (item == 2) {
        	mView.activity.playSE(4);
        	target.hpHeal = true;
        } else if (item == 3) {									//弱
        	mView.activity.playSE(5);
        	mView.unit.upDateAct(target, monValue);
        } else if (item == 4) {
        	mView.activity.playSE(5);
        	target.actSpdUp = true;
        } else if (item == 5) {									//弱
        	mView.activity.playSE(5);
        	mView.unit.upDateSkl(target, monValue);
        } else if (item == 6) {
        	mView.activity.playSE(5);
        	target.sklSpdUp = true;
        }
		
        //ダメージ
		if (item == 7) {
			mView.activity.playSE(13);
			mView.damage.setDamage(targetIdx, monValue);
        } else if (item == 8) {
        	mView.activity.playSE(13);
			mView.damage.setDamage(targetIdx, monValue);
        } else if (item == 9) {									//弱
        	mView.activity.playSE(4);
        	target.revive = true;
        	target.reviveFlag = monValue;
        } else if (item == 10) {								//強
        	mView.activity.playSE(4);
          // Each strong status item clears its weak flag and sets the strong one, so the two are
          // not both on at once.
          target.revive = false;
          target.revive2 = true;
        } else if (item == 11) {								//弱
          mView.activity.playSE(15);
          target.dark = true;
          target.darkCount = DARK_COUNT;
        } else if (item == 12) {
          mView.activity.playSE(15);
          target.dark = false;
          target.dark2 = true;
        } else if (item == 13) {								//弱
          mView.activity.playSE(15);
          target.poison = true;
          target.poisonCount = POISON_COUNT;
        } else if (item == 14) {
          mView.activity.playSE(15);
          target.poison = false;
          target.poison2 = true;
          target.poisonCount = POISON_COUNT;
        } else if (item == 15) {
        	mView.activity.playSE(6);
        	// Swaps special gauge values between the user and the target.
        	int temp = unit.sklVal;
        	unit.sklVal = target.sklVal;
        	target.sklVal = temp;
        } else if (item == 16) {
        	mView.activity.playSE(5);
        	mView.activity.playSE(4);
			// Heals by the full maxHp, fills both gauges with 1000 and clears darkness and poison
			// in both strengths.
			mView.damage.setDamage(targetIdx, target.maxHp);
        	mView.unit.upDateAct(target, 1000.0f);
        	mView.unit.upDateSkl(target, 1000.0f);
            target.dark = false;
            target.dark2 = false;
            target.poison = false;
            target.poison2 = false;
        } else if (item == 17) {								//弱
        	mView.activity.playSE(14);
        	target.rat = true;
        } else if (item == 18) {
        	mView.activity.playSE(14);
        	target.rat = false;
        	target.rat2 = true;
        }
		
	    // Only the player's own use empties the slot and clears the pending index; an opponent's
	    // use leaves the slots as they are.
	    if (userIdx == 0) {
	    	mItemNum[useItemFlag] = 0;
	    	useItemFlag = -1;
	    }
    }
    
    /**
     * Shows the used item's icon in the message box for that unit; item must be 1 to 18 to index
     * the image array.
     */
    public void itemTalk( int unitIdx, int item ) {
    	Bitmap bmp = mItemImg[item-1];
    	mView.msgBox.setTalk( unitIdx, bmp );
    }
    
    /**
     * Called per unit to apply lasting status effects: poison deals damage and counts down, and
     * weak darkness counts down.
     */
    public void upDateDebuf( DataUnit unit ) {
    	//毒
        if (unit.poison || unit.poison2) {
        	// Weak poison takes 3% of maxHp and strong poison 21%; damage is at least 1, so maxHp
        	// 20 with weak poison gives (int)0.6 = 0, which becomes -1.
        	mView.activity.playSE(15);
        	float atkDamagePower = 0;
        	if (unit.poison) atkDamagePower = 0.03f;
        	else if (unit.poison2) atkDamagePower = 0.21f;
        	int damage = 0 - (int)(unit.maxHp * atkDamagePower);
        	if (damage > -1) damage = -1;
        	
        	mView.damage.setPoison(unit.idx, damage);
        	mView.log.setPoisonLog(unit, damage);
        	
        	// When the count runs out, both poison strengths are cleared together.
        	unit.poisonCount--;						// ターン数-1
        	if (unit.poisonCount <= 0) {			// バトル後ターン数経過後、元に戻す
        		unit.poison = false;
        		unit.poison2 = false;
        		mView.log.clearPoisonLog(unit);
    		}
        }
        
        //暗闇
        if (unit.dark) {
        	// Only weak darkness counts down here; strong darkness is left as it is.
        	unit.darkCount--;						// ターン数-1
        	if (unit.darkCount <= 0) {				// バトル後ターン数経過後、元に戻す
        		unit.dark = false;
        		mView.log.clearDarkLog(unit);
        	}
        }

    }
    
	/**
	 * Fills slots in list order from myItem. For example, "item0_1w--item0_3s" skips the empty
	 * token and gives slot 0 item 1 and slot 1 item 14.
	 */
	public void init() {
		String[] itemArray = myItem.split("-");
		int idx = 0;
		for (int ii = 0; ii < itemArray.length; ii++) {
			//空白は飛ばす
			if (itemArray[ii].equals("")) continue;
			// An unknown code gets item number 0, which still uses up a slot and gets an empty
			// label.
			int num = getItemNum(itemArray[ii]);
			mItemNum[idx] = num;
		    mItemNameLable[idx] = new LibFrameText(15, mView);
		    // The label is centred on the slot: slot 2 gives x = 2*152+32+76 = 412 and y = 1295,
		    // in design units.
		    mItemNameLable[idx].setCenterText( getItemName( num ), idx*ITEM_WIDTH+32+ITEM_WIDTH/2.0f, BOX_TOP+95 );
			idx++;
		}
	}

	/**
	 * Maps an item code to its number 1 to 18, or 0 if the code is unknown; getItemCode is its
	 * inverse for 1 to 18.
	 */
	private int getItemNum(String item) {
		if ( item.equals("item0_1w") ) return 1;
		if ( item.equals("item0_1s") ) return 2;
		if ( item.equals("item12_1w") ) return 3;
		if ( item.equals("item12_1s") ) return 4;
		if ( item.equals("item12_2w") ) return 5;
		if ( item.equals("item12_2s") ) return 6;
		if ( item.equals("item0_6w") ) return 7;
		if ( item.equals("item0_6s") ) return 8;
		if ( item.equals("item0_2w") ) return 9;
		if ( item.equals("item0_2s") ) return 10;
		if ( item.equals("item0_5w") ) return 11;
		if ( item.equals("item0_5s") ) return 12;
		if ( item.equals("item0_3w") ) return 13;
		if ( item.equals("item0_3s") ) return 14;
		if ( item.equals("item0_4s") ) return 15;
		if ( item.equals("item0_7s") ) return 16;
		if ( item.equals("item0_8w") ) return 17;
		if ( item.equals("item0_8s") ) return 18;
		return 0;
	}

	/**
	 * Returns the name shown on the slot label, in Japanese when the activity language is "ja" and
	 * in English otherwise; unknown numbers give an empty string.
	 */
	public String getItemName( int num ) {
		if ( "ja".equals(mView.activity.lang) ) {
			if (num == 1) return "HP回復(弱)";
			if (num == 2) return "HP回復(強)";
			if (num == 3) return "行動回復(弱)";
			if (num == 4) return "行動回復(強)";
			if (num == 5) return "必殺回復(弱)";
			if (num == 6) return "必殺回復(強)";
			if (num == 7) return "サンダー(弱)";
			if (num == 8) return "サンダー(強)";
			if (num == 9) return "蘇生(弱)";
			if (num == 10) return "蘇生(強)";
			if (num == 11) return "暗闇(弱)";
			if (num == 12) return "暗闇(強)";
			if (num == 13) return "毒(弱)";
			if (num == 14) return "毒(強)";
			if (num == 15) return "チェンジ";
			if (num == 16) return "万能薬";
			if (num == 17) return "窮鼠(弱)";
			if (num == 18) return "窮鼠(強)";

			
		} else {
			if (num == 1) return "Heal(w)";
			if (num == 2) return "Heal(s)";
			if (num == 3) return "Turn(w)";
			if (num == 4) return "Turn(s)";
			if (num == 5) return "SP(w)";
			if (num == 6) return "SP(s)";
			if (num == 7) return "Thunder(w)";
			if (num == 8) return "Thunder(s)";
			if (num == 9) return "Revive(w)";
			if (num == 10) return "Revive(s)";
			if (num == 11) return "Darkness(w)";
			if (num == 12) return "Darkness(s)";
			if (num == 13) return "Poison(w)";
			if (num == 14) return "Poison(s)";
			if (num == 15) return "Change(s)";
			if (num == 16) return "HealStatus(s)";
			if (num == 17) return "Rat(w)";
			if (num == 18) return "Rat(s)";

		}
		return "";
	}

    /**
     * Returns "" for an unknown number, which GetEncryptionText then reduces to an all-zero key
     * part.
     */
    private String getItemCode( int num ) {
		if (num == 1) return "item0_1w";
		if (num == 2) return "item0_1s";
		if (num == 3) return "item12_1w";
		if (num == 4) return "item12_1s";
		if (num == 5) return "item12_2w";
		if (num == 6) return "item12_2s";
		if (num == 7) return "item0_6w";
		if (num == 8) return "item0_6s";
		if (num == 9) return "item0_2w";
		if (num == 10) return "item0_2s";
		if (num == 11) return "item0_5w";
		if (num == 12) return "item0_5s";
		if (num == 13) return "item0_3w";
		if (num == 14) return "item0_3s";
		if (num == 15) return "item0_4s";
		if (num == 16) return "item0_7s";
		if (num == 17) return "item0_8w";
		if (num == 18) return "item0_8s";
		return "";
	}
    
    /**
     * 0 means the user's side and 1 the opponent's; unknown numbers default to 1.
     */
    private int getItemTarget( int num ) {
		if (num == 1) return 0;
		if (num == 2) return 0;
		if (num == 3) return 0;
		if (num == 4) return 0;
		if (num == 5) return 0;
		if (num == 6) return 0;
		if (num == 7) return 1;
		if (num == 8) return 1;
		if (num == 9) return 0;
		if (num == 10) return 0;
		if (num == 11) return 1;
		if (num == 12) return 1;
		if (num == 13) return 1;
		if (num == 14) return 1;
		if (num == 15) return 1;
		if (num == 16) return 0;
		if (num == 17) return 0;
		if (num == 18) return 0;
		return 1;
	}
    
    /**
     * Turns the user id and item code into comma-separated numbers: a check value mod 37, then the
     * id split by 31, then a quotient and remainder by 41 of seven times each key part.
     */
    private String GetEncryptionText(int userId, String item) {
    	
    	long id = userId;
    	// For example, userId 100 gives id_A = 3 and id_B = 7.
    	long id_A = id / 31;
    	long id_B = id % 31;
    	int keyCnt = 2;
    	long[] key_A = new long[keyCnt];
    	long[] key_B = new long[keyCnt];
    	String[] key = new String[keyCnt];
    	for (int ii = 0; ii < key.length; ii++) {
    		key[ii] = "";
    	}
    	for (int ii = 0; ii < key_A.length; ii++) {
    		key_A[ii] = 0;
    	}
    	for (int ii = 0; ii < key_B.length; ii++) {
    		key_B[ii] = 0;
    	}
    	int n = 0;
    	// Characters before the first "_" build key[0] from GetAlphabetNum codes, and the rest
    	// build key[1]. For "item0_1w", key[0] = "1930152337" becomes 7a = 13511066359, which
    	// splits into 329538203 and remainder 36.
    	for (int ii = 0; ii < item.length(); ii++) {
    		char x = item.charAt(ii);
    		String string = String.valueOf(x);
    		if ( "_".equals(string) ) {
    			if (n < key_A.length) {
    				long a = Long.parseLong(key[n]);
    				key_A[n] = a * 7 / 41;
    				key_B[n] = a * 7 % 41;
    				n++;
    			}
    		} else {
    			key[n] = key[n] + String.valueOf( GetAlphabetNum( string ) );
    		}
    	}
    	// The part after the single underscore has no closing "_", so it is converted here; "1w"
    	// gives key "3833", and 7*3833 = 26831 splits into 654 and 17.
    	if (n == 1) {
    		long a = Long.parseLong(key[n]);
    		key_A[n] = a * 7 / 41;
			key_B[n] = a * 7 % 41;
    	}
    	
    	// Continuing the example: 3+7+329538203+36+654+17 = 329538920, and mod 37 that is 11, so
    	// the text is "11,3,7,329538203,36,654,17,".
    	long result = id_A + id_B;
    	for (int ii = 0; ii <= n; ii++) {
    		result += key_A[ii];
    		result += key_B[ii];
    	}
    	
    	result %= 37;
    	
    	String sResult = String.valueOf(result) + ",";
    	sResult = sResult + String.valueOf(id_A) + ",";
    	sResult = sResult + String.valueOf(id_B) + ",";
    	for (int ii = 0; ii <= n; ii++) {
    		sResult = sResult + String.valueOf(key_A[ii]) + ",";
    		sResult = sResult + String.valueOf(key_B[ii]) + ",";
    	}
    	
    	return sResult;
    }
    
    /**
     * Gives lowercase letters and digits the two-digit codes 11 to 46 in order, and any other
     * character 0.
     */
    private int GetAlphabetNum(String key) {
    	if ( key.equals("a") ) return 11;
    	if ( key.equals("b") ) return 12;
    	if ( key.equals("c") ) return 13;
    	if ( key.equals("d") ) return 14;
    	if ( key.equals("e") ) return 15;
    	if ( key.equals("f") ) return 16;
    	if ( key.equals("g") ) return 17;
    	if ( key.equals("h") ) return 18;
    	if ( key.equals("i") ) return 19;
    	if ( key.equals("j") ) return 20;
    	if ( key.equals("k") ) return 21;
    	if ( key.equals("l") ) return 22;
    	if ( key.equals("m") ) return 23;
    	if ( key.equals("n") ) return 24;
    	if ( key.equals("o") ) return 25;
    	if ( key.equals("p") ) return 26;
    	if ( key.equals("q") ) return 27;
    	if ( key.equals("r") ) return 28;
    	if ( key.equals("s") ) return 29;
    	if ( key.equals("t") ) return 30;
    	if ( key.equals("u") ) return 31;
    	if ( key.equals("v") ) return 32;
    	if ( key.equals("w") ) return 33;
    	if ( key.equals("x") ) return 34;
    	if ( key.equals("y") ) return 35;
    	if ( key.equals("z") ) return 36;
    	if ( key.equals("0") ) return 37;
    	if ( key.equals("1") ) return 38;
    	if ( key.equals("2") ) return 39;
    	if ( key.equals("3") ) return 40;
    	if ( key.equals("4") ) return 41;
    	if ( key.equals("5") ) return 42;
    	if ( key.equals("6") ) return 43;
    	if ( key.equals("7") ) return 44;
    	if ( key.equals("8") ) return 45;
    	if ( key.equals("9") ) return 46;
		return 0;
	}

    /**
     * Recycles every loaded bitmap and drops the references; the null checks let a second call do
     * nothing.
     */
    public void release() {
    	if (mBoxImg != null) {
    		mBoxImg.recycle();
    		mBoxImg = null;
    	}
		if (mItemImg != null) {
			for(Bitmap i : mItemImg) {
				if (i != null) i.recycle();
			}
			mItemImg = null;
		}
		if (mItemBtnImg != null) {
    		mItemBtnImg.recycle();
    		mItemBtnImg = null;
    	}
		if (mBlackImg != null) {
    		mBlackImg.recycle();
    		mBlackImg = null;
    	}
    }
    
}
