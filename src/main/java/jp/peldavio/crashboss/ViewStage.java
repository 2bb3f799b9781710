/*
 * Runs the per-frame battle logic and the layered drawing of one stage. upDate updates missions
 * and attack data first. It then replays each unit's pending event and attack whenever that unit's
 * send counter differs from its saved copy. Moving units are handled in two passes: one starts
 * their steps and flags attacks, the other resolves contacts with units, gmk objects and walls.
 * initView must run before drawing, since drawCanvas3 uses the command window and boss gauge it
 * creates.
 */
package jp.peldavio.crashboss;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import jp.peldavio.tet.TETBossGauge;
import jp.peldavio.tet.TETCrashChain;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETLabel;

class ViewStage extends ViewStageSystem{

	private RectF cmdWindowRect;
	private Paint cmdWindowPaint;
	private Paint cmdWindowPaintStroke;
	private TETLabel cmdWindowLabel;
	/**
	 * Frames left to show the command window; cmdWindowShow sets it to 60 and each cmdWindowDraw
	 * call takes one off.
	 */
	private int cmdWindowDrawCount;
	

	ViewStage(Context context){
		super(context);
		effect=new GameEffect(context);
		chain = new TETCrashChain(context);
		mission = new GameMission();
	}

	/**
	 * A unit is driven on this device if it is its own, or if it is a CPU unit and this device is
	 * host, so CPU units are driven only by the host.
	 */
	protected boolean isControlUnit(TETDataUnit unit){
		if(unit.isMy){
			return true;
		}
		return tetActivity.isHost() && unit.isCpu;
	}

	void upDate(){
		mission.upDate();
		
		//共通処理 アクションチェック
		atkDataUpDate();
		//総合アクションイベントの実行
		for(DataUnit unit : unitData){
			// The counter comparison runs doEvent once per change; if setEvent was called twice
			// since the last update, only the latest sendEventNum is acted on.
			if(unit.sendEventIdxSave!=unit.sendEventIdx){
				unit.sendEventIdxSave =unit.sendEventIdx;
				doEvent(unit);
			}
		}
		//攻撃チェック
		for(DataUnit unit : unitData){
			if(unit.sendAtkIdxSave!=unit.sendAtkIdx){
				unit.sendAtkIdxSave =unit.sendAtkIdx;
				hitAtkFlagCheck(unit);
			}
		}
		//ユニットリスト移動初期処理
		for(DataUnit unit : unitData){
			if(unit.moveCount>0 || unit.hitMoveCount>0){
				chain.moveUpDateStart(unit);
				unit.moveUpDateStart();
				hitUnitSetAtkFlag(unit);
			}
		}
		//ユニットリスト移動判定処理
		for(DataUnit unit : unitData){
			if(unit.moveCount>0 || unit.hitMoveCount>0){
				hitUnitCheck(unit);
				hitGmkCheck(unit);
				hitWallCheck(unit);
				unit.moveUpDateEnd();
				// The second argument is true once moveCount is zero or below, even if
				// hitMoveCount is still running.
				chain.moveUpDateEnd(unit , unit.moveCount <=0);
			}
		}
		super.upDateDraw();//ダメージ表示の更新処理 アニメ番号更新処理 ユニットの移動処理
	}

	//攻撃判定チェック！

	private void hitAtkFlagCheck(DataUnit unit){
		// Sound and effects play on every device, but damage and knockback are applied only where
		// the target is driven locally, the same rule as isControlUnit. chainCount is
		// sendAtkDmgFlag minus one, so a flag of 3 gives a chain of 2 and a flag of 1 gives none.
		boolean isHost = activity.isHost();
		for(DataUnit targetUnit : unitData){
			if(unit.isHitAtkFlag(targetUnit)){
				boolean isDmg = unit.isDmgAtkFlag(targetUnit);
				int chainCount = unit.sendAtkDmgFlag-1;
				if(isDmg){//攻撃
					if(unit.sklState==1 || unit.stAtkUp==1){
						sound.playSE(8);
						effect.setEffExplosion(targetUnit);
					}else{
						sound.playSE(27);
						effect.setEffHit(targetUnit);
					}
					if(unit.isAlive()){
						unit.setMotionAtk();
					}
					if(chainCount>0){
						if(unit.isMy){
							targetUnit.setLabelChainBlue(chainCount);
						}else{
							targetUnit.setLabelChainRed(chainCount);
						}
					}
				}else{
					sound.playSE(27);
				}
				if(targetUnit.isMy || (isHost && targetUnit.isCpu)){
					//攻撃
					if(isDmg){
						float powRate = unit.getDmgRate(targetUnit);
						if(chainCount>0){
							// Each chain step adds 0.9 to the rate: a base of 1.0 with chainCount
							// 2 becomes 1.0 + 1.8 = 2.8.
							powRate = powRate + chainCount*0.9f;
						}
						tetBattle.setDmg(unit , targetUnit ,powRate);
					}
					targetUnit.hitMoveStart(unit);
				}
			}
		}
	}

	/**
	 * Sets the attack flag once for each other unit this one would touch on its next step,
	 * notifying chain and mission per pair; self is skipped by idx.
	 */
	private void hitUnitSetAtkFlag(DataUnit unit){
		for(DataUnit targetUnit : unitData){
			//デッドモーションが終了したモンスターはチェック対象外
			if(!(targetUnit.isMonster && targetUnit.isDeathMotionEnd())){
				if(unit.idx != targetUnit.idx && unit.isHitNext(targetUnit)){
					unit.setAtkFlag();
					chain.hitUnit(unit, targetUnit);
					mission.hitUnit(unit, targetUnit);
				}
			}
		}
	}

	private void hitUnitCheck(DataUnit unit){
		for(DataUnit targetUnit : unitData){
			//デッドモーションが終了したモンスターはチェック対象外
			if(!(targetUnit.isMonster && targetUnit.isDeathMotionEnd())){
				if(unit.idx != targetUnit.idx && unit.isHitNext(targetUnit)){
					//当たったら方向転換
					unit.moveDirection(targetUnit);
				}
			}
		}
	}

	/**
	 * Only gmk objects where isMoveDirection holds redirect the unit. An event fires only when
	 * isGmkEvent allows it, which also starts that gmk's ten-frame cooldown for this unit, so a
	 * unit resting on it does not fire every frame.
	 */
	private void hitGmkCheck(DataUnit unit){
		for(DataGmk gmk : gmkListAll){
			if(unit.isHitNext(gmk)){
				//当たったら移動方向を決める
				if(isMoveDirection(gmk)){
					unit.moveDirection(gmk);
					chain.addPointFlagSet(unit);
				}
				//イベント発生フラグをセット
				if(gmk.isGmkEvent(unit)){
					setEventGmk(unit , gmk.idx);
					super.hitGmk(unit, gmk);
				}
			}
		}
	}

	private void hitWallCheck(DataUnit unit){
		// The play area is 1440 by 2000 with a 48 pixel border, so a unit of baseSize 96 may range
		// from 48 to 1392 - 96 = 1296 across. X and Y are checked separately, so a corner hit
		// clamps both axes and calls both wall handlers.
		final int scrWidth = 1440 - 48;
		final int scrHeight = 2000 - 48;
		int scrBaseXMax = scrWidth - (int)unit.baseSize;
		if(unit.nextBaseX < 48){
			//左端
			unit.nextBaseX = 48;
			unit.moveDirection(1);
			hitWallLeft(unit);
		}else if(unit.nextBaseX>scrBaseXMax){
			//右端
			unit.nextBaseX = scrBaseXMax;
			unit.moveDirection(3);
			hitWallRight(unit);
		}
		int scrBaseYMax = scrHeight - (int)unit.baseSize;
		if(unit.nextBaseY < 48){
			//上端
			unit.nextBaseY = 48;
			unit.moveDirection(2);
			hitWallTop(unit);
		}else if(unit.nextBaseY>scrBaseYMax){
			//下端
			unit.nextBaseY = scrBaseYMax;
			unit.moveDirection(0);
			hitWallBottom(unit);
		}
	}

	void setEventMoveStart(DataUnit unit){
		int actionKind = unit.isDoubleAction ? 2 : 1;
		setEvent(unit , actionKind, 0);
	}

	void setEventGmk(DataUnit unit , int gmkIdx){
		int actionKind = 9;
		setEvent(unit , actionKind, gmkIdx);
	}

	private void setEvent(DataUnit unit , int actionKind , int gmkIdx){
		// Packs kind and gmk index as kind*100+index, so kind 9 with gmk 12 gives 912. doEvent
		// splits it back with /100 and %100, which only works for indexes 0 to 99.
		unit.sendEventNum = actionKind*100+gmkIdx;
		unit.sendEventIdx++;
	}


	private void doEvent(DataUnit unit){
		final int actionKind = unit.sendEventNum/100;
		final int gmkIdx = unit.sendEventNum%100;
		if(actionKind==1){
			unit.setMotionJump();
			sound.playSE(12 , 0.2f);
			effect.setEffCharge(unit);
		}else if(actionKind==2){
			unit.setMotionJump();
			unit.setLabelDoubleAction();
			sound.playSE(12 , 0.2f);
			effect.setEffCharge(unit);
		}else if(actionKind==9){
			hitGmkEvent(unit ,gmkIdx );
		}
	}

	//ゲームスタート
	@Override
	public void initView(int scrX , int scrY , int scrWidth , int scrHeight){
		// drawCanvas3 dereferences the boss gauge and the command window rect built here, so this
		// must run before the first draw.
		super.initView(scrX, scrY, scrWidth, scrHeight);
		super.startWinPointInit(activity.winPoint);
		int posY=80;
		super.startCountInit(1000,posY);
		super.encounterMsgInit();
		super.gameOverInit(1000);
		TETBossGauge bossGauge = new TETBossGauge();
		bossGauge.initDraw(330, 205, 780, 54, 34 ,activity);
		boss.bossHpGauge = bossGauge;
		mission.initView();
		cmdWindowInit();
		addView();
	}

	protected void drawCanvas1(boolean isNextFlag ,Canvas canvas){
		super.drawCanvas1(isNextFlag ,canvas);
		chain.drawCanvas(canvas);
	}

	protected void drawCanvas2(boolean isNextFlag ,Canvas canvas){
		super.drawCanvas2(isNextFlag ,canvas);
		atkDataDraw(isNextFlag ,canvas);
		for(DataGmk gmk : gmkListAll){
			gmk.drawCanvas(isNextFlag ,canvas);
		}
		for(DataUnit entData : enemyData){
			if(!entData.isDeathMotionEnd()){
				entData.drawUnit(isNextFlag, canvas);
			}
		}
		for(DataUnit atkData : playerData){
			atkData.drawUnit(isNextFlag, canvas);
		}
		effect.drawCanvas(canvas);
		for(DataUnit unit : unitData){
			unit.drawCanvasDmgLabel(canvas);
			unit.drawCanvasTalk(canvas);
		}
	}

	protected void drawCanvas3(boolean isNextFlag ,Canvas canvas){
		super.drawCanvas3(isNextFlag ,canvas);
		mission.drawCanvas(canvas);
		cmdWindowDraw(canvas);
		boss.bossHpGauge.drawCanvas(canvas);
	}

	private void cmdWindowInit(){
		// The window spans 250 to 1190 across and 95 to 185 down; the label at (720, 140) sits at
		// its centre, and 720 is half the 1440 stage width.
		cmdWindowRect= new RectF(250, 95, 1190, 185 );
		Paint dummyP1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		dummyP1.setColor(Color.rgb(50, 50, 50));
		dummyP1.setAlpha(200);
		cmdWindowPaint =dummyP1;
		Paint dummyP2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		dummyP2.setColor(Color.rgb(150, 150, 150));
		dummyP2.setStyle(Paint.Style.STROKE);
		dummyP2.setStrokeWidth( 5 );
		cmdWindowPaintStroke = dummyP2;
		TETLabel dummyLabel = new TETLabel();
		dummyLabel.paint = TETLabel.createPaint(50f , Color.WHITE );
		dummyLabel.paintStroke = TETLabel.createPaintStroke(50f , Color.BLACK , 8f );
		dummyLabel.alignment=1;
		dummyLabel.setPos(720, 140 );
		cmdWindowLabel = dummyLabel;
	}
	/**コマンド入力待ちに説明文を表示*/
	void cmdWindowShow(String text){
		cmdWindowLabel.setText(text);
		cmdWindowDrawCount=60;
	}
	
	void cmdWindowDraw(Canvas canvas){
		if( cmdWindowDrawCount>0){
			cmdWindowDrawCount--;
			canvas.drawRoundRect(cmdWindowRect , 30 ,30 , cmdWindowPaint );
			canvas.drawRoundRect(cmdWindowRect , 30 ,30 , cmdWindowPaintStroke );
			cmdWindowLabel.drawCanvas(canvas);
		}
	}

	@Override
	public void loadBitmap(){
		super.loadBitmap();
		mission.loadBitmap();
		loadBitmapAtkData();
	}

	@Override
	public void doRelease(){
		super.doRelease();
		if(effect!=null){
			effect.doRelease();
			effect=null;
		}
	}

	
}
