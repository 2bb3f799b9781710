/*
 * Builds and runs a 30-column side-scrolling battle stage. createStage fills stageInfo with random
 * ground heights and object codes. setStage places the two units and turns those codes into
 * DataUnit blocks. Each frame, hitUnit moves a unit with gravity against the ground columns and
 * blocks, and draw renders both. Columns are 80 pixels wide, so the stage spans x 0–2400, and y
 * grows downward from a ground base at 800. DataUnit.kind selects block behaviour and also indexes
 * the frame lists from initData, so createStage must run before setStage, and setStage before
 * hitUnit or draw.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameStage {
	/**
	 * Per column: [0] is the ground height in 80-pixel tiles, and [1] is the object kind plus 100
	 * times a layout number read by setStage, where 0 means no object.
	 */
	int[][] stageInfo = new int[30][2];
	/**
	 * Either 0 or 1; when it is 1, setStage swaps the start sides of the two units.
	 */
	int unitStartPos;
	
	/** ブロックデータ */
	List<DataUnit> blockData = new ArrayList<DataUnit>();
	
	private BattleActivity mActivity;
	private BattleView mView;
	
	/**
	 * Ground tile at 80x80, drawn once for each height step of each column.
	 */
	private Bitmap mBlockImg;
	private Random mRan = new Random();
	/**
	 * Frame lists indexed by block kind, with index 0 empty, so createBlock and changeBarrel
	 * depend on initData adding them in kind order.
	 */
	private List<List<Bitmap>> mBlockImgList = new ArrayList<List<Bitmap>>();
	/**
	 * Set to alpha 160 in initData and handed to every kind 16 block.
	 */
	private Paint mAlphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * A 60x60 image shared by every kind 18 block.
	 */
	private Bitmap mFire2Img;
	
	public GameStage(BattleView pView) {
		mView = pView;
		mActivity = mView.activity;
		
		initData();
	}
	
	/**
	 * Column i is drawn as stageInfo[i][0] tiles stacked upward from y 800, shifted by the scroll
	 * offset; with no scroll, height 3 at column 2 draws tiles at x 160, y 720, 640 and 560. Live
	 * blocks advance their frame, wrapping to 0 at maxAnimeNum, only on frames where the view sets
	 * animeChangeFlag.
	 */
	public void draw(float pPfX, float pPfY,  Canvas pCanvas) {
		float stY = 800.0f - pPfY;
		int blockH = 0;
		for (int i = 0; i < 30; i++) {
			blockH = stageInfo[i][0];
			float stX = i*80 - pPfX;
			
			for (int j = 0; j < blockH; j++) {
				pCanvas.drawBitmap(mBlockImg, stX, stY - (j + 1)*80, null);
			}
		}
		int ls = blockData.size();
		for (int j = 0; j < ls; j++) {
			DataUnit dataUnit = blockData.get(j);
			if (dataUnit.delFlag) {
				continue;
			}
			if (mView.animeChangeFlag) {
				int tNum = dataUnit.animeNum;
				tNum++;
				if (dataUnit.maxAnimeNum <= tNum) {
					tNum = 0;
				}
				dataUnit.animeNum = tNum;
			}
			if (dataUnit.kind == 18) {
				dataUnit.upDateFire2();
			}
			dataUnit.drawBlock(pPfX, pPfY, pCanvas);
		}
	}
	
	/**
	 * Moves one unit by one frame in this order: warp timer, speed timer, then movePos built from
	 * movePower plus any temporary absMovePower, clamped, with gravity added. Ground and block
	 * collisions then adjust movePos before it is copied to pos.
	 */
	public void hitUnit(DataUnit pUnit) {
		// warpCount starts at 60 when a warp block is touched. After decrementing, the values 59
		// down to 50 return early, so the unit is frozen for ten frames, and at 55 it jumps to the
		// partner warp position.
		if (0 < pUnit.warpCount) {
			pUnit.warpCount--;
			
			if (pUnit.warpCount == 50 + 5) {
				pUnit.pos.set(pUnit.warpPos.x, pUnit.warpPos.y);
			}
			if (50 <= pUnit.warpCount) {
				return;
			}
		}
		// When the speed timer reaches 0, both speed flags are cleared together.
		if (0 < pUnit.moveSpdCount) {
			pUnit.moveSpdCount--;
			
			if (pUnit.moveSpdCount <= 0) {
				pUnit.moveSpdUp = false;
				pUnit.moveSpdDown = false;
			}
		}
		
		float pX = pUnit.pos.x;
		float pY = pUnit.pos.y;
		float mpX = pX + pUnit.movePower.x;
		float mpY = pY + pUnit.movePower.y;
		
		// absMovePower is added only while absMoveCount runs, then zeroed so it does not carry
		// into later pushes.
		if (0 < pUnit.absMoveCount) {
			pUnit.absMoveCount--;
			mpX += pUnit.absMovePower.x;
			mpY += pUnit.absMovePower.y;
			
			if (pUnit.absMoveCount <= 0) {
				pUnit.absMovePower.set(0, 0);
			}
		}
		
		// Horizontal range is -20 to 2340, which is 60 pixels past the start of the last column.
		if (mpX < -20.0f) {
			mpX = -20.0f;
		} else if (2340.0f < mpX) {
			mpX = 2340.0f;
		}
		//落下
		mpY += 15.0f;
					
		// hitGround and hitBlock rebuild both flags each frame; wallJump keeps the wall side only
		// when the unit did not land.
		pUnit.wallJumpCheck = 0;
		pUnit.landingFlag = false;
		pUnit.movePos.set(mpX, mpY);
		
		// A unit can overlap two columns, so the column under its x and the next one are tested;
		// pos.x 130 gives p 1, so columns 1 and 2 are checked.
		int p = (int)(pUnit.pos.x/80.0f);
		if (0 <= p) {
			hitGround(p, pUnit);
		}
		if (p + 1 < 30) {
			hitGround(p + 1, pUnit);
		}
		
		hitBlock(pUnit);
		
		if (!pUnit.landingFlag) {
			pUnit.wallJump = pUnit.wallJumpCheck;
			
		} else {
			pUnit.wallJump = 0;
		}
		
		if (pUnit.movePos.x < -20.0f) {
			pUnit.movePos.x = -20.0f;
		} else if (2340.0f < pUnit.movePos.x) {
			pUnit.movePos.x = 2340.0f;
		}
		// y 720 is where a unit stands on a column of height 0 (800 - 80*1), which has no ground
		// tiles. The unit is held there and, unless already dead, given dmgFlag 9999993; revivePos
		// handles this case.
		if (pUnit.movePos.y >= 720.0f) {
			pUnit.movePos.y = 720.0f;
			if (!pUnit.deathFlag) {
				pUnit.dmgFlag = 9999993;
			}
		}
		
		// Any vertical change while jumpFlag is 0 marks the unit airborne with 1; a landing in
		// hitGround or hitBlock sets it back to 0.
		if (pUnit.pos.y != pUnit.movePos.y) {
			if (pUnit.jumpFlag == 0) {
				pUnit.jumpFlag = 1;
			}
		}
		
		pUnit.pos.set(pUnit.movePos.x, pUnit.movePos.y);
	}
	
	/**
	 * blockY is the top y of a unit standing on the column; height 2 at column 5 gives blockX 400
	 * and blockY 560. If the unit's top is at or above that and within 60 horizontally, a move
	 * below is snapped back as a landing. Otherwise the unit is beside the column and is pushed 60
	 * pixels off it, with wallJumpCheck 1 for a column to its right and 2 for one to its left.
	 */
	private void hitGround(int pNum, DataUnit pUnit) {
		float unitCenterX = pUnit.pos.x + 40.0f;
		float unitY = pUnit.pos.y;
		float unitMoveX = pUnit.movePos.x;
		float unitMoveY = pUnit.movePos.y;
		int blockH = stageInfo[pNum][0];
		float blockX = pNum*80;
		float blockY = 800.0f - 80*(blockH + 1);
		float blockCenterX = blockX + 40.0f;
		
		if (unitY <= blockY) {
			if (Math.abs(blockX - unitMoveX) < 60) {
				//着地チェック
				if (blockY < unitMoveY) {
					unitMoveY = blockY;
					pUnit.movePos.y = unitMoveY;
					pUnit.jumpFlag = 0;
					pUnit.landingFlag = true;
				}
			}
		} else {
			if (Math.abs(blockX - unitMoveX) < 60) {
				if (blockCenterX > unitCenterX) {
					//壁チェック
					unitMoveX = blockX - 60;
					pUnit.movePos.x = unitMoveX;
					pUnit.wallJumpCheck = 1;
				} else if (blockCenterX < unitCenterX) {
					//壁チェック
					unitMoveX = blockX + 60;
					pUnit.movePos.x = unitMoveX;
					pUnit.wallJumpCheck = 2;
				}
			}
		}
	}
	
	/**
	 * Tests the unit's move rectangle against every block and picks effects by kind. Kind 7 hurts;
	 * kind 5 is solid and hurts; kinds 4 and 3 change speed; kind 20 warps. Kinds 6, 8, 19 and
	 * 9–13 trigger setBlockHit. Kind 16 is solid until broken and hurts afterward; all other kinds
	 * are plain solid.
	 */
	private void hitBlock(DataUnit pUnit) {
		float pCenterX = pUnit.pos.x + 40.0f;
		float pUpY = pUnit.pos.y + 5.0f;
		float pMUpY = pUnit.movePos.y + 5.0f;
		float pDownY =pUnit.pos.y + pUnit.height;
		float pMDownY = pUnit.movePos.y + pUnit.height;
		RectF uRect = pUnit.getUnitMoveRect();
		
		int ls = blockData.size();
		for (int j = 0; j < ls; j++) {
			DataUnit dataUnit = blockData.get(j);
			if (dataUnit.delFlag) {
				// A deleted kind 2 block counts down the changeCount of 10 set by setBlockHit on
				// each hitBlock call, then returns as kind 6 through changeBarrel.
				if (dataUnit.kind == 2) {
					dataUnit.changeCount--;
					
					if (dataUnit.changeCount <= 0) {
						//爆発後のタル復元
						changeBarrel(dataUnit);
					}
				}
				continue;
			}
			
			float bX = dataUnit.pos.x;
			float bY = dataUnit.pos.y;
			float bCenterX = bX + 40.0f;
			float bDownY = bY + dataUnit.height;
			boolean objFlag = false;
			boolean dmgFlag = false;
			boolean spdUpFlag = false;
			boolean spdDownFlag = false;
			boolean blockArrowFlag = false;
			boolean warpFlag = false;
			float dmgRate = 0.0f;
			RectF bRect = dataUnit.getBlockRect();
			
			//当たり判定
			if (RectF.intersects(uRect, bRect)) {
				int kind = dataUnit.kind;
				if (kind == 7) {
					dmgFlag = true;
					dmgRate = 0.08f;
				} else if (kind == 5) {
					objFlag = true;
					dmgFlag = true;
					dmgRate = 0.10f;
				} else if (kind == 4) {
					spdUpFlag = true;
				} else if (kind == 3) {
					spdDownFlag = true;
				} else if (kind == 20) {
					warpFlag = true;
				} else if (kind == 6
						|| kind == 8
						|| kind == 19
						|| (9 <= kind && kind <= 13)) {
					dmgRate = 0.0f;
					blockArrowFlag = true;
				} else if (kind == 16) {
					if (dataUnit.breakCount <= 0) {
						dmgRate = 0.28f;
						dmgFlag = true;
					} else {
						dmgRate = 0.0f;
						objFlag = true;
					}
					blockArrowFlag = true;
				} else {
					dmgRate = 0.0f;
					objFlag = true;
				}
				
				if (objFlag) {
					//上下コントロール
					boolean landingFlag = false;
					boolean cellingFlag = false;
					
					// Landing case: the unit's bottom was at or above the block top, and the move
					// crosses it.
					if (pDownY <= bY) {
						if (bY < pMDownY) {
							// If blockData[idx+1] sits directly on top of this block, as in
							// setStage's stacked layouts, the landing is left to the upper block
							// so the unit is not snapped into it.
							int bIdx = (dataUnit.idx + 1);
							boolean effFlag = true;
							if (0 <= bIdx && bIdx < blockData.size()) {
								DataUnit tdataUnit = blockData.get(bIdx);
								if (bX == tdataUnit.pos.x
										&& bY == tdataUnit.pos.y + tdataUnit.height) {
									effFlag = false;
								}
							}
							if (effFlag) {
								//着地判定
								landingFlag = true;
								// Puts the unit's top 80 above the block top, which assumes an
								// 80-tall unit.
								pUnit.movePos.y = bY - 80.0f;
								pUnit.jumpFlag = 0;
								pUnit.landingFlag = true;
							}
						}
						
					} else if (pUpY >= bDownY) {
						// Ceiling case: the unit's top plus 5 was at or below the block bottom,
						// and the move crosses it.
						if (bDownY >= pMUpY) {
							// A block directly below at idx-1 would be hit first, so this block's
							// ceiling is skipped.
							int bIdx = (dataUnit.idx - 1);
							boolean effFlag = true;
							
							if (0 <= bIdx && bIdx < blockData.size()) {
								DataUnit tdataUnit = blockData.get(bIdx);
								if (bX == tdataUnit.pos.x
										&& bDownY == tdataUnit.pos.y) {
									effFlag = false;
								}
							}
							if (effFlag) {
								//頭上判定
								cellingFlag = true;
								// Places the unit's top plus 5 exactly on the block bottom.
								pUnit.movePos.y = bDownY - 5.0f;
							}
						}
					} else {
						//壁チェック
						if (bCenterX > pCenterX) {
							pUnit.movePos.x = bX - 60;
							pUnit.wallJumpCheck = 1;
						} else if (bCenterX < pCenterX) {
							pUnit.movePos.x = bX + 60;
							pUnit.wallJumpCheck = 2;
						}
					}
					// Kind 14 pushes the unit away from the touched side at 39.5 per frame for 16
					// frames: upward after a landing, downward after a ceiling hit, and otherwise
					// sideways away from the block centre.
					if (kind == 14) {
						mActivity.playSE(17);
						if (landingFlag) {
							pUnit.absMovePower.y = -39.5f;
						} else if (cellingFlag) {
							pUnit.absMovePower.y = 39.5f;
						} else if (bCenterX > pCenterX) {
							pUnit.absMovePower.x = -39.5f;
						} else if (bCenterX < pCenterX) {
							pUnit.absMovePower.x = 39.5f;
						}
						pUnit.absMoveCount = 16;
					} else if (kind == 17
							&& landingFlag && pUnit.absMovePower.x == 0.0f) {
						// Kind 17, on a landing with no sideways push running, pushes 10 per frame
						// for 4 frames: left for direction 0–2 and right for 3–5.
						switch (pUnit.direction) {
						case 0:
						case 1:
						case 2:
							pUnit.absMovePower.x = -10.0f;
							pUnit.absMoveCount = 4;
							break;
						case 3:
						case 4:
						case 5:
							pUnit.absMovePower.x = 10.0f;
							pUnit.absMoveCount = 4;
							break;
						default:
							break;
						}
					}
				}
			}
			// The 30-call cooldown belongs to the block, not the unit. It runs down on every call
			// whether touched or not, and while it runs no effect below fires for any unit.
			if (0 < dataUnit.objHitCount) {
				dataUnit.objHitCount--;
			} else {
				if (dmgFlag) {
					dataUnit.objHitCount = 30;
					pUnit.dmgFlag = mView.damage.getObjDamage(pUnit, dmgRate);
				}
				if (spdUpFlag) {
					dataUnit.objHitCount = 30;
					pUnit.moveSpdCount = 120;
					pUnit.moveSpdUp = true;
					mActivity.playSE(4);
				}
				if (spdDownFlag) {
					dataUnit.objHitCount = 30;
					pUnit.moveSpdCount = 120;
					pUnit.moveSpdDown = true;
					mActivity.playSE(5);
				}
				if (blockArrowFlag) {
					dataUnit.objHitCount = 30;
					// A kind 16 block is struck only if the unit has already landed this frame, on
					// ground or an earlier block; setBlockHit then lowers its breakCount from 3.
					if (dataUnit.kind == 16) {
						if (pUnit.landingFlag) {
							setBlockHit(pUnit.idx, dataUnit.idx);
							pUnit.blockFlag = dataUnit.idx;
						}
					} else {
						setBlockHit(pUnit.idx, dataUnit.idx);
						pUnit.blockFlag = dataUnit.idx;
					}
				}
				if (warpFlag) {
					// A warp starts only if the unit is not already warping: movePos goes to the
					// entry block, and warpPos to the partner linked in setStage, which hitUnit
					// applies later.
					if (pUnit.warpCount <= 0) {
						pUnit.warpCount = 60;
						DataUnit tDataUnit = blockData.get(dataUnit.sendWarpIdx);
						pUnit.movePos.set(dataUnit.pos.x, dataUnit.pos.y);
						pUnit.warpPos.set(tDataUnit.pos.x, tDataUnit.pos.y);
						
						mActivity.playSE(16);
					}
				}
				// Kind 18 hurts only when isFire2Dmg agrees, at rate 0.23 for a positive userId
				// and 0.08 otherwise.
				if (dataUnit.kind == 18
						&& dataUnit.isFire2Dmg(pUnit)) {
					dataUnit.objHitCount = 30;
					float tmpRate = 0.08f;
					if (0 < pUnit.userId) {
						tmpRate = 0.23f;
					}
					pUnit.dmgFlag = mView.damage.getObjDamage(pUnit, tmpRate);
				}
			}
			
			// Once broken, a kind 16 block falls 15 per call and is deleted below y 800.
			if (dataUnit.kind == 16
					&& dataUnit.breakCount <= 0) {
				dataUnit.pos.y += 15.0f;
				
				if (dataUnit.pos.y > 800.0f) {
					dataUnit.delFlag = true;
				}
			}
		}
	}
	
	/**
	 * Both arguments are indices: pDataUnitNum into blockData and pUnitNum into the view's
	 * unitData.
	 */
	public void setBlockHit(int pUnitNum, int pDataUnitNum) {
		DataUnit dataUnit = blockData.get(pDataUnitNum);
		DataUnit pUnit = mView.unitData[pUnitNum];
		
		int kind = dataUnit.kind;
		if (9 <= kind && kind <= 13) {
			setPannelAtk(pUnitNum, dataUnit);
			
		} else if (kind == 2) {
			// Kind 2 takes 4 hits, using breakCount from createBlock. The last hit plays effect 1,
			// removes the block and starts the 10-call restore countdown in hitBlock.
			dataUnit.breakCount--;
			
			if (dataUnit.breakCount <= 0) {
				//爆発
				mView.effect.setEffect(1, dataUnit);
				dataUnit.delFlag = true;
				dataUnit.changeCount = 10;
			} else {
				mView.effect.setEffect(0, dataUnit);
			}
		} else if (kind == 6) {
			mActivity.playSE(6);
			
			// maxHp 500 gives dmgFlag 150, with the cast truncating any fraction.
			pUnit.dmgFlag = (int)(0.30*pUnit.maxHp);
			dataUnit.delFlag = true;
		} else if (kind == 8) {
			mActivity.playSE(11);
			
			mView.damage.setAtkUp(pUnit);
			// Each pickup multiplies atk by 1.3 and removes the item, so repeated pickups
			// compound.
			pUnit.atk *= 1.3f;
			
			mView.status.upDateStatusBar();
			dataUnit.delFlag = true;
		} else if (kind == 19) {
			mActivity.playSE(11);
			
			mView.damage.setDefUp(pUnit);
			pUnit.def *= 1.3f;
			
			mView.status.upDateStatusBar();
			dataUnit.delFlag = true;
		} else if (kind == 16) {
			dataUnit.breakCount--;
		}
	}
	
	/**
	 * Panel blocks act on the other unit: unit 0 targets unit 1, and any other number targets unit
	 * 0. The panel effect always plays, but damage is computed only when the trigger is unit 1 or
	 * the battle is against the CPU. atkRect is tested first, then atkRect2, then a diagonal test
	 * for kind 13 only, and the first hit sets effKind and dmgFlag.
	 */
	private void setPannelAtk(int pUnitNum, DataUnit pDataUnit) {
		boolean tmpDmgFlag = false;
		int dmgKind = -1;
		int tTgtNum = 0;
		if (pUnitNum == 0) {
			tTgtNum = 1;
		}
		DataUnit pUnit = mView.unitData[tTgtNum];
		
		//カートリッジアイコンセット
		mView.effect.setPannelEffect(pDataUnit);
		
		if (pUnitNum == 1 || mView.cpuBattle) {
			int tDmg = 0;
			if (RectF.intersects(pDataUnit.atkRect, pUnit.getDamageRect())) {
				tmpDmgFlag = true;
				
				if (pDataUnit.kind == 9) {
					//真空波
					dmgKind = 1;
					tDmg = mView.damage.getObjDamage(pUnit, 0.18f);
				} else {
					//ドリル
					dmgKind = 15;
					tDmg = mView.damage.getObjDamage(pUnit, 0.21f);
				}
			} else {
				if (RectF.intersects(pDataUnit.atkRect2, pUnit.getDamageRect())) {
					//とつげき
					tmpDmgFlag = true;
					tDmg = mView.damage.getObjDamage(pUnit, 0.21f);
					dmgKind = 15;
					
				} else {
					if (pDataUnit.kind == 13) {
						//斜め方向の判定
						RectF dRect = pUnit.getDamageRect();
						float aL = dRect.left;
						float aT = dRect.top;
						float aB = dRect.bottom;
						
						float bL = pDataUnit.atkRect.left;
						float bT = pDataUnit.atkRect.top;
						float bB = pDataUnit.atkRect.bottom;
						
						boolean eJudge = false;
						// The block's atkRect is shifted up and down by the distance between left
						// edges, tracing two 45-degree lines. With atkRect left 410, top 410 and
						// bottom 470, a target whose left is 510 gives offset 100, so a span of y
						// 310–370 passes the first test and y 510–570 passes the second.
						if (aT <= bB - (aL - bL) && aB >= bT - (aL - bL)) {
							//判定成功
							eJudge = true;
						} else if (aT <= bB + (aL - bL) && aB >= bT + (aL - bL)) {
							//判定成功
							eJudge = true;
						}
						if (eJudge) {
							tmpDmgFlag = true;
							tDmg = mView.damage.getObjDamage(pUnit, 0.21f);
							dmgKind = 15;
						}
					}
				}
			}
			
			if (tmpDmgFlag) {
				pUnit.effKind = dmgKind;
				pUnit.dmgFlag = tDmg;
			}
		}
	}
	
	/**
	 * Moves a fallen unit to the nearest column with ground, alternating left and right at growing
	 * distance. From column 10 it tries 9, 11, 8, 12 and so on, never column 10 itself, and it
	 * exits only when it finds one; createStage gives columns 0–2 and 27–29 height 3. Height 3 at
	 * column 9 places the unit at (720, 480).
	 */
	public void revivePos(DataUnit pUnit) {
		if (pUnit.movePos.y >= 720.0f) {
			pUnit.absMovePower.set(0, 0);
			
			int num = (int)(pUnit.pos.x/80.0f);
			boolean leftFlag = true;
			int c = 0;
			while (true) {
				//左右交互に探索
				int tNum;
				if (leftFlag) {
					c++;
					tNum = num - c;
				} else {
					tNum = num + c;
				}
				leftFlag = !leftFlag;
				
				if (0 <= tNum && tNum < 30) {
					if (0 < stageInfo[tNum][0]) {
						float x = tNum*80;
						float y = 800.0f - 80*(stageInfo[tNum][0] + 1);
						pUnit.pos.set(x, y);
						pUnit.movePos.set(x, y);
						return;  //終了
					}
				}
			}
		}
	}
	
	/**
	 * Fills stageInfo left to right, with columns 0–2 and 27–29 fixed at height 3. Any other
	 * column starts from the nearest earlier nonzero height, then keeps it, drops to 0 or shifts
	 * by -3 to +3. hCount counts a run of height-0 columns; once it reaches jumpMode (1 against
	 * the CPU, 4 otherwise), the next column is forced above 0, to 2 if the shift ends at or below
	 * 0.
	 */
	public void createStage() {
		unitStartPos = mRan.nextInt(2);
		int jumpMode = 0;
		if (mView.cpuBattle) {
			jumpMode = 1;
		} else {
			jumpMode = 4;
		}
		
		int secondWarpCol = -1;
		int firstHalfWarpCount = 0;
		int idx = 0;
		int hCount = 0;
		int bh = 0;
		for (int i = 0; i < 30; i++) {
			idx = 0;
			// If exactly one warp was placed in the first half, a second one is scheduled at a
			// random column from 15 to 29.
			if (i == 15 && firstHalfWarpCount == 1) {
				//2つ目のワープ位置
				secondWarpCol = mRan.nextInt(15) + 15;
			}
			if (i == 0 || i == 1 || i == 2 || i == 27 || i == 28 || i == 29) {
				bh = 3;
			} else {
				bh = 0;
				
				for (int j = i - 1; j >= 0; j--) {
					bh = stageInfo[j][0];
					if (0 < bh) {
						break;
					}
				}
				// With no height-0 run in progress, one column in three skips this block and keeps
				// the earlier height.
				if (hCount != 0 || (0 != mRan.nextInt(3))) {
					if (hCount >= jumpMode || (0 != mRan.nextInt(2))) {
						int tmpCount = mRan.nextInt(4);
						if (0 == mRan.nextInt(2)) {
							tmpCount *= -1;
						}
						bh += tmpCount;
						if (bh <= 0) {
							if (hCount >= jumpMode) {
								bh = 2;
							} else {
								bh = 0;
							}
						} else {
							// Heights of 7 or more are cut by 0–2 until at most 7; a previous 6
							// plus 3 gives 9, which might become 8 and then 6.
							if (7 <= bh) {
								do {
									tmpCount = mRan.nextInt(3);
									bh -= tmpCount;
								} while (7 < bh);
							}
						}
					} else {
						//地面フラット
						bh = 0;
					}
				}
				
				// Half the columns get an object. Height-0 columns draw from a fixed set in which
				// 17 appears twice. Other columns draw from kinds 1–19, or 1–20 with an extra
				// one-in-five warp while in the first half with no warp yet. A quarter of the time
				// they instead get 18, 17 or 15.
				if (0 == mRan.nextInt(2)) {
					if (bh == 0) {
						//特殊地形
						idx = mRan.nextInt(8);
						switch (idx) {
						case 0:
							idx = 5;
							break;
						case 1:
							idx = 14;
							break;
						case 2:
							idx = 15;
							break;
						case 3:
							idx = 1;
							break;
						case 4:
							idx = 17;
							break;
						case 5:
							idx = 18;
							break;
						case 6:
							idx = 17;
							break;
						default:
							idx = 16;
							break;
						}
					} else {
						if (mRan.nextInt(4) != 0) {
							//特殊オブジェあり
							if (i >= 15 || firstHalfWarpCount != 0) {
								//通常
								idx = mRan.nextInt(19) + 1;
							} else {
								//ワープを含む
								idx = mRan.nextInt(20) + 1;
								int tIdx = mRan.nextInt(5);
								if (tIdx == 0) {
									idx = 20;
								}
								
								if (idx == 20) {
									firstHalfWarpCount++;
								}
							}
						} else {
							//特殊オブジェなし
							int tIndex = mRan.nextInt(3);
							switch (tIndex) {
							case 0:
								idx = 18;
								break;
							case 1:
								idx = 17;
								break;
							default:
								idx = 15;
								break;
							}
						}
					}
					// The hundreds digit selects the setStage layout: kinds 1, 5, 15 and 7 take
					// 0–9, kind 14 takes 0–9 except 6 and 7, kind 16 takes only 0, and others take
					// 0–3, which are all single blocks.
					if (idx == 1
							|| idx == 5
							|| idx == 15
							|| idx == 7) {
						int tCount = mRan.nextInt(10);
						idx += tCount*100;
						
					} else if (idx == 14) {
						int tCount = mRan.nextInt(10);
						while (tCount == 6 || tCount == 7) {
							tCount = mRan.nextInt(10);
						}
						idx += tCount*100;
						
					} else if (idx == 16) {
						int tCount = 0;
						idx += tCount*100;
						
					} else {
						idx += mRan.nextInt(4)*100;
					}
				}
			}
			
			if (bh == 0) {
				hCount += 1;
			} else {
				hCount = 0;
			}
			
			// The second warp overrides whatever the column had, the fixed end columns included,
			// and lifts a height of 0 to 1 or 2.
			if (i == secondWarpCol) {
				//2つ目のワープ
				if (bh == 0) {
					bh = 1 + mRan.nextInt(2);
				}
				idx = 20 + mRan.nextInt(4)*100;
			}
			
			stageInfo[i][0] = bh;
			stageInfo[i][1] = idx;
		}
	}
	
	/**
	 * Picks the local unit by hostFlag and swaps sides when unitStartPos is 1. (80, 480) and
	 * (2240, 480) are columns 1 and 28, standing on the height-3 ends (800 - 80*4 = 480). Each
	 * column's object code then becomes one to three blocks. The base y of 800 - 80*(2+h) is one
	 * row above a standing unit's top, so height 2 puts the block at y 480–560.
	 */
	public void setStage() {
		DataUnit myUnit = null;
		DataUnit yourUnit = null;
		if (mView.hostFlag) {
			myUnit = mView.unitData[0];
			yourUnit = mView.unitData[1];
		} else {
			myUnit = mView.unitData[1];
			yourUnit = mView.unitData[0];
		}
		if (unitStartPos != 0) {
			DataUnit tUnit = myUnit;
			myUnit = yourUnit;
			yourUnit = tUnit;
		}
		myUnit.pos.set(80, 480);
		myUnit.direction = 3;
		
		yourUnit.pos.set(2240, 480);
		yourUnit.direction = 0;
		
		int blockH = 0;
		int n = 0;
		int[] b = new int[2];
		for (int i = 0; i < 30; i++) {
			if (stageInfo[i][1] == 0) {
				continue;
			}
			
			blockH = stageInfo[i][0];
			float x = i*80;
			float tBlockH = blockH;
			int tIdx = stageInfo[i][1];
			int cNum = 0;
			// Code 405 gives layout 4 and kind 5, which makes two touching kind 5 blocks.
			if (100 <= tIdx) {
				cNum = stageInfo[i][1]/100;
				tIdx %= 100;
			}
			// Layouts 0–3 lift a single block by 0–3 rows. Layouts 4 and 5 stack two touching
			// blocks, 6 leaves one row between two, 7 places three with one-row gaps, and 8–9
			// leave three rows between two.
			if (cNum == 0) {
				//1段
				createBlock(tIdx, x, 800.0f - 80*(2 + tBlockH));
				
			} else if (cNum == 1) {
				//1段
				createBlock(tIdx, x, 800.0f - 80*(3 + tBlockH));
				
			} else if (cNum == 2) {
				//1段
				createBlock(tIdx, x, 800.0f - 80*(4 + tBlockH));
				
			} else if (cNum == 3) {
				//1段
				createBlock(tIdx, x, 800.0f - 80*(5 + tBlockH));
				
			} else if (cNum == 4) {
				//2段
				float y = 800.0f - 80*(2 + tBlockH);
				createBlock(tIdx, x, y);
				createBlock(tIdx, x, y - 80.0f);
				
			} else if (cNum == 5) {
				//2段
				float y = 800.0f - 80*(3 + tBlockH);
				createBlock(tIdx, x, y);
				createBlock(tIdx, x, y - 80.0f);
				
			} else if (cNum == 6) {
				//2段
				float y = 800.0f - 80*(2 + tBlockH);
				createBlock(tIdx, x, y);
				createBlock(tIdx, x, y - 160.0f);
				
			} else if (cNum == 7) {
				//3段
				float y = 800.0f - 80*(2 + tBlockH);
				createBlock(tIdx, x, y);
				createBlock(tIdx, x, y - 160.0f);
				createBlock(tIdx, x, y - 320.0f);
				
			} else {
				//2段
				float y = 800.0f - 80*(2 + tBlockH);
				createBlock(tIdx, x, y);
				createBlock(tIdx, x, y - 320.0f);
			}
			
			// A warp column makes exactly one block, since kind 20 only gets layouts 0–3, so each
			// of the two warp indices lands in b and the pair is pointed at each other below.
			if (tIdx == 20) {
				b[n] = blockData.size() - 1;
				n++;
			}
		}
		
		//ワープ出入り口設定
		DataUnit tg = blockData.get(b[0]);
		DataUnit tg2 = blockData.get(b[1]);
		tg.sendWarpIdx = tg2.idx;
		tg2.sendWarpIdx = tg.idx;
	}
	
	/**
	 * Appends a block whose idx equals its position in blockData, which the neighbour checks in
	 * hitBlock, setBlockHit and the warp pairing all rely on. The kind's frames are copied into a
	 * new array, but the Bitmap objects themselves are shared.
	 */
	private void createBlock(int p_Kind, float m_x, float m_y) {
		DataUnit dataUnit = new DataUnit();
		dataUnit.idx = blockData.size();
		dataUnit.kind = p_Kind;
		dataUnit.pos.set(m_x, m_y);
		dataUnit.width = 80;
		dataUnit.height = 80;
		
		List<Bitmap> b1 = mBlockImgList.get(p_Kind);
		Bitmap[] tImgList = new Bitmap[b1.size()];
		for (int i = 0; i < b1.size(); i++) {
			tImgList[i] = b1.get(i);
		}
		dataUnit.blockImg = tImgList;
		dataUnit.maxAnimeNum = b1.size();
		
		float tX = dataUnit.pos.x;
		float tY = dataUnit.pos.y;
		// These bounds reach 1020 pixels beyond the block on each side, so the strips for kinds
		// 10–12 span most of the stage.
		int tx1 = (int)(tX - 1020.0f);
		int ty1 = (int)(tY - 1020.0f);
		int tx2 = (int)(tX + 80 + 1020.0f);
		int ty2 = (int)(tY + 80 + 1020.0f);
		
		if (p_Kind == 2) {
			dataUnit.breakCount = 4;
			
		} else if (p_Kind == 9) {
			// Kind 9 gets a 400-pixel square centred on the block, reaching 160 beyond each side.
			float tx = tX - 160.0f;
			float ty = tY - 160.0f;
			dataUnit.atkRect.left = tx;
			dataUnit.atkRect.top = ty;
			dataUnit.atkRect.right = tx + 400.0f;
			dataUnit.atkRect.bottom = ty + 400.0f;
			
		} else if (p_Kind == 10) {
			// Kind 10 gets a 60-wide vertical strip, kind 11 a horizontal one, kind 12 both, and
			// kind 13 the block's inner 60x60 square used by the diagonal test.
			float tx = tX + 10;
			dataUnit.atkRect.left = tx;
			dataUnit.atkRect.top = ty1;
			dataUnit.atkRect.right = tX + 80 - 10;
			dataUnit.atkRect.bottom = ty2;
			
		} else if (p_Kind == 11) {
			dataUnit.atkRect.left = tx1;
			float ty = tY + 10;
			dataUnit.atkRect.top = ty;
			dataUnit.atkRect.right = tx2;
			dataUnit.atkRect.bottom = tY + 80 - 10;
			
		} else if (p_Kind == 12) {
			float tx = tX + 10;
			dataUnit.atkRect.left = tx;
			dataUnit.atkRect.top = ty1;
			dataUnit.atkRect.right = tX + 80 - 10;
			dataUnit.atkRect.bottom = ty2;
			float ty = tY + 10;
			dataUnit.atkRect2.left = tx1;
			dataUnit.atkRect2.top = ty;
			dataUnit.atkRect2.right = tx2;
			dataUnit.atkRect2.bottom = tY + 80 - 10;
			
		} else if (p_Kind == 13) {
			float tx = tX + 10;
			dataUnit.atkRect.left = tx;
			float ty = tY + 10;
			dataUnit.atkRect.top = ty;
			dataUnit.atkRect.right = tX + 80 - 10;
			dataUnit.atkRect.bottom = tY + 80 - 10;
			
		} else if (p_Kind == 16) {
			dataUnit.breakCount = 3;
			dataUnit.blockPaint = mAlphaPaint;
		
		} else if (p_Kind == 18) {
			List<PointF> pList = new ArrayList<PointF>();
			for (int i = 0; i < 3; i++) {
				pList.add(new PointF());
			}
			dataUnit.firePos = pList;
			dataUnit.fire2Img = mFire2Img;
		}
		
		blockData.add(dataUnit);
	}
	
	/**
	 * Brings an exploded kind 2 block back as kind 6 with kind 6's frames, keeping its idx and
	 * position.
	 */
	private void changeBarrel(DataUnit pDataUnit) {
		//タル復活
		pDataUnit.kind = 6;
		List<Bitmap> b1 = mBlockImgList.get(6);
		Bitmap[] tImgList = new Bitmap[b1.size()];
		for (int i = 0; i < b1.size(); i++) {
			tImgList[i] = b1.get(i);
		}
		pDataUnit.blockImg = tImgList;
		pDataUnit.maxAnimeNum = b1.size();
		pDataUnit.delFlag = false;
	}
	
	/**
	 * Loads the ground tile, then one frame list per kind in kind order, 21 lists in all, since
	 * list position is the kind number. Names ending in "_" are loaded as several numbered frames.
	 */
	private void initData() {
		BattleActivity activity = mView.activity;
		Resources res = mView.resources;
		
		//地面ブロック
		Bitmap bitmap = BitmapFactory.decodeResource(res, activity.getId("block", "drawable"));
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
		mBlockImg = resizedBitmap; 
		bitmap.recycle();
		
		//種類0は画像なし
		List<Bitmap> b1 = new ArrayList<Bitmap>();
		mBlockImgList.add(b1);
		//ブロック
		b1 = getObjImgResId("block", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj2", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj3", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj4", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj5", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj6_", 80, 80, 6);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj7_", 80, 80, 3);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj8_", 80, 80, 9);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj9", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj10", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj11", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj12", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj13", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj15_", 80, 80, 3);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj16", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("block", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj17", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj16", 80, 80, 1);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj18_", 80, 80, 9);
		mBlockImgList.add(b1);
		b1 = getObjImgResId("obj14_", 80, 80, 4);
		mBlockImgList.add(b1);
		
		
		// Alpha 160 of 255 makes kind 16 blocks partly transparent.
		mAlphaPaint.setAlpha(160);
		
		Bitmap bitmap1 = BitmapFactory.decodeResource(res, activity.getId("obj7_0", "drawable"));
		Bitmap resizedBitmap1 = Bitmap.createScaledBitmap(bitmap1, 60, 60, true);
		mFire2Img = resizedBitmap1;
		bitmap1.recycle();
	}
	
	/**
	 * Multi-frame names get the frame number appended, so "obj6_" with 6 frames loads obj6_0 to
	 * obj6_5, while single-frame names are used as-is. Bitmaps not already at the requested size
	 * are scaled, and the decoded original is recycled.
	 */
	private List<Bitmap> getObjImgResId(String p_ResId, int pWidth, int pHeight, int maxAnimeNum) {
		BattleActivity activity = mView.activity;
		Resources res = mView.resources;
		List<Bitmap> list = new ArrayList<Bitmap>();
		
		for (int i = 0; i < maxAnimeNum; i++) {
			Bitmap bitmap = null;
			if (maxAnimeNum == 1) {
				bitmap = BitmapFactory.decodeResource(res, res.getIdentifier(p_ResId, "drawable", activity.getPackageName()));
			} else {
				bitmap = BitmapFactory.decodeResource(res, res.getIdentifier(p_ResId + i, "drawable", activity.getPackageName()));
			}
			if (bitmap.getWidth() != pWidth || bitmap.getHeight() != pHeight) {
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, pWidth, pHeight, true);
				list.add(resizedBitmap); 
				bitmap.recycle();
				
			} else {
				list.add(bitmap);
			}
		}
		
		return list;
	}
	
	/**
	 * Recycles every frame in mBlockImgList; blocks share these bitmaps, so they must not be drawn
	 * after this call.
	 */
	public void release() {
		for (List<Bitmap> blist : mBlockImgList) {
			for (Bitmap b : blist) {
				if (b != null) {
					b.recycle();
				}
			}
		}
	}
}
