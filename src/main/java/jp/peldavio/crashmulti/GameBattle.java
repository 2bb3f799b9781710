/*
 * Runs a multiplayer battle on a canvas: each frame upDate advances a four-step state (start
 * countdown 0, command input 1, end countdown 2, finished 3), draw paints the scene, and
 * touchMove/touchUp turn drags and taps into commands. The host queues commands in commandList,
 * and clients send theirs to the host over udp. The host pops them in upDateCommandList, groups
 * the other pending unit commands into one cooperative action, broadcasts it and builds per-unit
 * actions with createUnitAction. While isBattleAction is set, upDate moves units and gimmicks
 * until every count runs out; turnEnd then applies poison and revives, checks for a win or loss
 * and replays a slide saved during the action. The host also runs the CPU units and a leader-based
 * enemy plan kept in the mEnemyAi fields.
 */
package jp.peldavio.crashmulti;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * Keeps battle state, the command queue and AI state on top of GameBattleSystem, whose gauge,
 * movement, collision and drawing helpers it calls through super; initData must run before upDate,
 * draw or touchUp because it creates mission and the auto buttons.
 */
class GameBattle extends GameBattleSystem {
	
	/**
	 * True from createUnitAction until turnEnd; while set, upDate runs movement instead of command
	 * processing, upDateCpuAI does nothing, and touchUp stores a released slide instead of sending
	 * it.
	 */
	boolean		isBattleAction;
	/**
	 * True only while createUnitAction is filling action lists, so upDate does not move anything
	 * in that window.
	 */
	boolean		isCreateAction;

	/**
	 * Host-side queue of pending commands: createCommand appends, createEnemyItemCmd inserts at
	 * the front, and upDateCommandList consumes the head.
	 */
	ArrayList<DataCommand> commandList = new ArrayList<DataCommand>();
	
	/**
	 * Created in initData; the host updates it on each command pass and at turn end, and draw
	 * paints its info every frame.
	 */
	GameMission	mission;			//ミッション
	
	/**
	 * Set by touchUp when a valid slide is released during an action and consumed by turnEnd;
	 * starting a new valid drag in touchMove clears it.
	 */
	private boolean mSaveSlideFlag;	//行動中に入力されたスライドを保留しているか
	private float mSaveSlideX;		//保留中のスライドX
	private float mSaveSlideY;		//保留中のスライドY
	
	private DataBtn mAutoBtn;			//オートバトル切替ボタン
    private DataLabel mAutoLabel;		//オートバトル表示ラベル
	private DataBtn mAutoUseItemBtn;	//自動うごき-アイテム使用ON/OFFﾎﾞﾀﾝ

	/**
	 * Stays 0 until doGameEnd sets it; once WIN it is never changed back to LOSE.
	 */
	private int mResult;				//勝敗(WIN,LOSE)
	private int mResultCount;
	
//共通変数
	private static final int WIN = 1;
	private static final int LOSE = 2;
	
	/**
	 * Per-axis clamp for player slides in touchUp, the length at which the arrow reaches full
	 * size, and the cursor length at which a CPU releases its slide.
	 */
	private static final float MAX_SLIDE = 300;		//最大スライドできるカーソル
//AI：変数	
	private boolean mIsBattleStop;			//他プレイヤーの行動終了待ち
	/**
	 * Two-step delay before a head command runs: the first pass sets this and mCommandWaitCount,
	 * and the pass after the count reaches 0 clears it and executes.
	 */
	private boolean mIsCommandWait;			//コマンド実行待ち中か
	private int mCommandWaitCount;			//コマンド実行待ちカウント
	
	private boolean mIsAutoBattle;			//オートフラグ
	/**
	 * Counts state-1 frames while auto item use is on; each multiple of 150 triggers one automatic
	 * item use.
	 */
	private int mAutoUseItemCount;			//オート用アイテム使用カウント
	private boolean mIsAutoUseItem;			//アイテムを使うかどうか

//エネミーAI用
	private int mEnemyAiState;				//ステートフラグ
	/**
	 * Counts upDateEnemyAi calls since the plan started; READY steps fire at 40, 80 and 120, and
	 * CANCEL ends the plan at 120.
	 */
	private int mEnemyAiCount;				//カウント
	private int mEnemyAiLeaderIdx;			//エネミーAI：リーダー　　（テキストで相手に明示する為）
	private int mEnemyAiCmdKind;			//エネミーAI：コマンド種類	（基本攻撃or回復）
	private int mEnemyAiAtkPositionKind;	//エネミーAI：攻撃位置種類	（手前or奥）
	private int mEnemyAiAtkTargetIdx;		//エネミーAI：攻撃ターゲット
	
//※ mEnemyAiState　エネミーAIの状態
	private static final int AI_STATE_NOT = 0;
	private static final int AI_STATE_READY = 1;
	private static final int AI_STATE_WAIT = 2;
	private static final int AI_STATE_DO = 3;
	private static final int AI_STATE_CANCEL = 4;
	private static final int AI_STATE_ITEM = 5;

	/**
	 *コンストラクタ
	 */
	GameBattle(MainView mainView) {
		super(mainView);
		
		// The start countdown runs 5 ticks, and the initial target is the kind 1 unit at the
		// player's own index.
		gameStartSec = 5;
		myTargetKind = 1;
        myTargetIdx = view.myIdx;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//バトル状態を変更する
	////////////////////////////////////////////////////////////////////////////
	private synchronized void changeBattleState(int nextBattleState) {
		//ゲーム終了後は何もしない
		if (battleState == 3) {
			// Once the battle is finished, no transition is accepted, so later win/lose checks or
			// countdown ticks cannot reopen it.
			return;
		}
		
		//コンテニュー時、
		if (nextBattleState == 2) {
			
			//１．敵のコマンドを削除する
	        //２．味方のコンテニューボタンを探す
	        //３．復活アイテムのコマンドを探す
	        //４．ゲ－ム終了までの秒数を決める
			
	        ArrayList<DataCommand> cmdList = commandList;
			// Removing at i and stepping i back keeps the next element from being skipped after
			// the list shifts.
			for (int i=0; i<cmdList.size(); i++) {
				DataCommand cmd = cmdList.get(i);
				if (cmd.userKind == 1) {	//敵コマンドを削除
					cmdList.remove(i);
					i--;
				}
			}
			
			//味方のコンテニューボタンを探す
			boolean isContinue = false;
			// haveRevive2 on any player keeps the continue option open.
			for (DataUnit unit : playerList) {
				if (unit.haveRevive2) {
					isContinue = true;
					break;
				}
			}
			isContinueCheck = isContinue;
			
			//復活アイテムのコマンドを探す
			boolean isAtk = false;
			// Kinds 109 and 110 are item commands for items 9 and 10, the same items the revive
			// and continue buttons in touchUp create.
			for (int i=0; i<cmdList.size(); i++) {
				DataCommand cmd = cmdList.get(i);
				if (cmd.kind == 109 || cmd.kind == 110) {
					isAtk = true;
				}
			}

			// With gameEndSec 0, the state-2 countdown needs 4 more host ticks (0 to -4) before
			// the battle finishes; with 5 it needs 9.
			if (!isContinue && !isAtk) {	//全員コンテニューがなく、復活コマンドもないときゲーム終了
				gameEndSec = 0;
			}
			else {
				gameEndSec = 5;		//上記以外はゲームエンドまで5秒
			}

			// On a win only item commands survive, because unit commands have kinds 1 and 2 and
			// items are 100 plus the item number.
			if (mResult == 1) {		//勝ちの場合

				//アイテム以外のコマンドを消す
				isAtk = false;
				for (int i=0; i<cmdList.size(); i++) {
					DataCommand cmd = cmdList.get(i);
					if (cmd.kind <= 100) {
						cmdList.remove(i);
						i--;
					}
					else {
						isAtk = true;
					}
				}
				
				if (isAtk) {
					gameEndSec = 2;	//アイテムコマンドが残っているときはゲームエンドまで2秒だけ
				}
				else {
					gameEndSec = 0;	//アイテムコマンドが残っていないときゲーム終了
				}
			}
			
		}

		//ゲーム終了
		else if (nextBattleState == 3) {
			// Set before the item box, chat box and dialogs are touched, so anything reading
			// battleState during those calls already sees the finished state.
			battleState = nextBattleState;
			
			//アイテムボックスを閉じ絶対に開けなくする
			view.itemBox.isGameEnd = true;
			view.itemBox.closeBox();
	        
	        view.chatBox.openBox();
	        
	        //勝点を表示する
	        if (view.activity.winPointEnable == 1) {
		        if (mResult == 1) { showMvp(); }
		        else              { showLoseWinPoint(); }
		         
		        view.sendResult(mResult);

				//1.5秒後に終了ボタンを表示する
				view.activity.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						gameEndBtn.isHidden = false;
					}
				}, 1500);
	        }
	        
	        else {
	        	gameEndBtn.isHidden = false;
	        }
			
			view.showGameOver(mResult);
		}
		
		battleState = nextBattleState;
		
		// Runs after every accepted transition so the revive window matches the new state.
		upDateReviveWindow();
	}

	void upDate() {
		// Nothing is updated after the battle has finished; draw and touchUp still run.
		if (battleState == 3) { return; }

		int state = battleState;			//ステート
		int myIdx = view.myIdx;
		boolean isHost = view.isHost();
		DataUnit my = playerList.get(myIdx);
		
		// The shake is advanced every frame in all active states, so draw's shake offsets keep
		// decaying during countdowns.
		super.upDateScreenShake();
		
		switch (state) {
//バトル開始前
		case 0:		//開始カウント中
			if (view.isHost()) {
				// Only the host counts frames: every 30 frames one second is taken off and
				// broadcast, so clients follow the host's count.
				gameStartCount++;
				if (gameStartCount >= 30) {
					gameStartCount = 0;
					gameStartSec--;
					
					view.udp.sendGameStartCount(gameStartSec);
					
					upDateGameStartLabel();
				}
			}
			// Checked on every device, so a client leaves state 0 once the broadcast count reaches
			// 0.
			if (gameStartSec <= 0) {
				if (!view.chatBox.isFirstTouch) { view.chatBox.closeBox(); }		//チャットボックスを閉じる(既にタッチしているときは閉じない)
				changeBattleState(1);
			}
			break;
			
//ｺﾏﾝﾄﾞ選択
		case 1:
			float sv_act = my.actVal;				//現在のアクションゲージ値
			float sv_skl = my.sklVal;				//現在のスキルゲージ値
			// Gauge values before the update are kept so the sound and flash fire once, on the
			// frame a gauge first reaches 1000.
			super.upDateUnitGauge(my);				//バトルゲージ増加（自ユニット）
			
			//行動ゲージ満タンの効果音
			if (my.actVal == 1000 && sv_act < 1000) {
				view.sound.playSE(15);
				setScreenColor(1, 5, -1, 150);			//一瞬フラッシュ
			}
			if (my.sklVal == 1000 && sv_skl < 1000) {
				view.sound.playSE(19);
				setScreenColor(1, 5, -1, 150);			//一瞬フラッシュ
			}
			
			//オート状態のとき
			if (mIsAutoBattle) {
				//自動アイテム使用
				if (mIsAutoUseItem) {	
					mAutoUseItemCount++;
					if (mAutoUseItemCount % 150 == 0) {	//約5秒ごと
						view.itemBox.autoBattleUseItem(my);
					}
				}
				// In auto mode the player's own unit is driven by the same CPU routine as the
				// host's CPU units.
				upDateCpuAI(my);						//自ユニットを動かす
			}
			
			//ホストはCPUを動かす
			if (isHost) {
				// The enemy plan advances before the CPUs act so ordered enemies see this frame's
				// plan state.
				upDateEnemyAi();	//エネミーAIの更新
				for (DataUnit unit : allUnitList) {
					if (unit.isCPU) {
						super.upDateUnitGauge(unit);	//バトルゲージ増加（プレイヤー）
						upDateCpuAI(unit);				//CPUをうごかす
					}
				}
			}

			break;

//バトル終了後
		case 2:
			// The end countdown pauses while an action plays out or while other players are still
			// finishing theirs.
			if (view.isHost() && !isBattleAction && !mIsBattleStop) {		//ホストのみカウント
				gameEndCount++;
				
				//ゲーム終了カウント
				if (gameEndCount >= 30) {
					gameEndCount = 0;
					gameEndSec--;
					view.udp.sendGameEndCount(gameEndSec);
					upDateContinueCount();
				}
			}
			
			// gameEndSec goes below zero before ending, giving a few extra ticks after it reaches
			// 0; for example, from 2 it takes 6 ticks (2 to -4).
			if (gameEndSec < -3) {
				changeBattleState(3);
			}
			
			break;
		}
		
		if (!isBattleAction) {
			//ホストはコマンドリストを処理する
			if (isHost && (state == 1 || state == 2)) {
				// With no action running, only the host pulls the next command, and only in states
				// 1 and 2.
				upDateCommandList();
			}
			return;
		}

//バトル行動中
		if (isCreateAction) { return; }
		
		//ギミック移動処理（動いているものを判定
		for (DataUnit gimmick : gimmickList) {
			// Movement settings are refreshed for gimmicks and units before any collision in this
			// frame.
			super.upDateMoveSetting(gimmick);
		}
		//ユニット移動処理（動いているものを判定）
		for (DataUnit unit : allUnitList) {
			super.upDateMoveSetting(unit);
		}
		
		//ターン終了判定
		boolean isEnd = true;
		for (DataUnit gimmick : gimmickList) {
			//非表示のとき飛ばす
			if (gimmick.isHidden) {
				// A hidden gimmick of kind 3 counts down barrelChangeCount and is handed to
				// changeBarrel at 0 or below; hidden gimmicks never hold the turn open.
				if (gimmick.kind == 3) {
					gimmick.barrelChangeCount--;
					if (gimmick.barrelChangeCount <= 0) {
						super.changeBarrel(gimmick);
					}
				}
				continue;
			}
			
			//移動中のギミックを一つずつチェック
			if (gimmick.hitMoveCount > 0) {
				// A moving gimmick is tested against every unit and the walls before its position
				// is committed.
				for (DataUnit unit : allUnitList) {
					super.hitMoveGimmick(gimmick, unit);	//ギミックの移動の当たり判定
				}
				super.hitWall(gimmick);						//ギミックと壁の衝突判定
				gimmick.x = gimmick.movePosX;
				gimmick.y = gimmick.movePosY;
				// Damping starts once fewer than 20 counts remain and truncates to int, so a power
				// of 100 becomes 90, then 81.
				if (gimmick.hitMoveCount < 20) {
					gimmick.hitMovePowerX = (int)((float)gimmick.hitMovePowerX * 0.9f);
					gimmick.hitMovePowerY = (int)((float)gimmick.hitMovePowerY * 0.9f);
				}
				isEnd = false;		//ターン未終了
			}
		}
		
		//行動を終えたエネミー
		DataUnit isEndUnit = null;
		
		//進行中の行動を一つずつチェック
		for (DataUnit unit : allUnitList) {
			//X.Y退避
			unit.chainSaveX = unit.x;
			// Together with the X line above, records the position before this frame's move.
			unit.chainSaveY = unit.y;				
			//アクションリストが存在する場合
			if (unit.actionList.size() > 0) {
				// A unit with queued actions advances them instead of moving, and it still keeps
				// the turn open.
				super.upDateUnitAction(unit);		//ユニットのアクション（スキル・アイテムetc..）を進める
			}
			//カウントが無くなったら行動終了
			else if (unit.moveCount <= 0 && unit.hitMoveCount <= 0) {
				// Only when both counts are used up is the action closed; if several enemies
				// finish in the same frame, the last one in allUnitList is passed to turnEndEnemy.
				if (unit.isAction) {
					unit.isSklUse = 0;
					unit.isAction = false;		//アクションフラグを解除
					unit.isCommandSelect = 0;	//コマンドセレクトフラグを解除
					
					if (unit.kind == 1) {	//エネミー
						isEndUnit = unit;
					}
				}
				// Skips the isEnd reset below, so finished units never hold the turn open.
				continue;
			}
			//行動を実行して問題ないときユニットの移動処理
			else {					
				//ワープ中でない場合(ワープ中当たり判定対策用）
				if (unit.warpCount <= 20) {
					//ギミックとの当たり判定チェック
					for (int i=0; i<gimmickList.size(); i++) {
						// Gimmicks marked isDel by the hit are removed at once, with i stepped
						// back so the next gimmick is not skipped.
						DataUnit gimmick = gimmickList.get(i);
						if (!gimmick.isHidden) {
							super.hitUnit(unit, gimmick);	//移動中のユニットとギミックの当たり判定
							if (gimmick.isDel) {
								gimmickList.remove(i);	//消す
								i--;
							}
						}
					}

					//ユニットとの当たり判定チェック
					for (DataUnit hitUnit : allUnitList) {
						// A unit is skipped only when both kind and idx match, because players and
						// enemies share index values.
						if (unit.kind == hitUnit.kind && unit.idx == hitUnit.idx) {
							//同ユニットはチェックしない
						}
						else {
							super.hitUnit(unit, hitUnit);	//移動中のユニットと全ユニットの当たり判定
						}
					}
					
					//壁の当たり判定処理
					super.hitWall(unit);						//ユニットと壁の衝突判定
					
					//ユニット座標を更新
					unit.x = unit.movePosX;
					unit.y = unit.movePosY;
					//移動速度のさじげん処理
					if (unit.moveCount < 30) {
						// Movement damping starts once fewer than 30 counts remain, with the same
						// 0.9 truncation as gimmicks.
						unit.movePowerX = (int)((float)unit.movePowerX * 0.9f);
						unit.movePowerY = (int)((float)unit.movePowerY * 0.9f);
					}
				}
			}
			
			// Reached by every unit still moving, including a unit mid-warp (warpCount above 20)
			// that skips collision and position update this frame.
			isEnd = false;		//ターン未終了
		}
		
		if (isEnd) {
			// turnEnd runs on every device, but only the host feeds the finished enemy into the
			// enemy plan.
			turnEnd();
			if (isHost) {
				if (isEndUnit != null) {
					turnEndEnemy(isEndUnit);
				}
			}
		}
	}
	
	void draw(Canvas canvas) {
		// The offsets are read once so every layer is drawn with the same shake in this frame.
		float drawShakeX = shakeX;
		float drawShakeY = shakeY;
		
		// Call order is the drawing order: later layers paint over earlier ones.
		super.drawBack(canvas);					//背景（座標そのまま描画）
		view.drawGameOverBack(canvas);			//ゲームオーバー背景
		super.drawStage(drawShakeX, drawShakeY, canvas);	//ステージ背景（move + shake）
		super.drawUnit(drawShakeX, drawShakeY, canvas);		//キャラ
		super.drawTarget(drawShakeX, drawShakeY, canvas);	//ターゲット
		super.drawEffect(drawShakeX, drawShakeY, canvas);	//技等のエフェクト
        
        //ダメージラベル
        for (DataUnit unit : allUnitList) {
        	unit.drawDmgLabel(drawShakeX, drawShakeY, canvas);
        }
        
        mission.drawInfo(canvas);			//ミッション
        
        view.drawGameOverImg(canvas);		//ゲームオーバー画像
        super.drawGameInfo(canvas);			//インフォ表示（Escape後も）
        super.drawCmdWindow(canvas);		//全てのコマンドウィンドウを表示
        super.drawReviveWindow(canvas);		//リバイブ用ウィンドウ
        
        //トークを描画
        for (DataUnit unit : allUnitList) {
        	unit.drawTalk(drawShakeX, drawShakeY, canvas);
        }
		
		super.drawBack2(canvas);	//黒背景+アイテムパネル

        super.drawStatusScreen(canvas);		//ステータス画面表示
		
		// The auto toggle is always drawn; the label and item button appear only while auto mode
		// is on.
		mAutoBtn.draw(canvas);				//オートバトルボタン
		if (mIsAutoBattle) {
			mAutoLabel.draw(canvas);		//オートバトル表示
			mAutoUseItemBtn.draw(canvas);	//自動うごき-アイテム使用ON/OFFﾎﾞﾀﾝ
		}
	}
	
/*///////////////////////////////////////////////////////////////////////////
 * タッチの処理
 */
	void touchMove(PointF start, PointF now) {
		DataUnit my = view.getMy();
		
		// The arrow follows a drag only when start.y is under 1056 and the own unit could send a
		// command now. These checks match touchUp.
		if (start.y < 1056 
				&& my.actVal >= 1000 
				&& my.isCommandSelect == 0
				&& !my.isAction
				&& !my.isDeath
				&& !my.isStop
				&& !mIsAutoBattle) {
			
			// A new valid drag drops any slide saved during the running action.
			mSaveSlideFlag = false;
			
			DataArrow arrow = view.getMy().arrow;
			
			// The slide is start minus now, the vector that touchUp later sends as slideX/slideY.
			float slideX = start.x - now.x;
			float slideY = start.y - now.y;
			
			//最大値
			float slideXAbs = Math.abs((slideX));
			float slideYAbs = Math.abs((slideY));
			// The arrow is sized by the longer axis, not by the true length.
			float slide = (slideXAbs > slideYAbs) ? slideXAbs : slideYAbs;
			
			//線の長さが50未満の時は表示しない
			if (slide < 50) {
				arrow.isHidden = 1;
			}
			else {
				//長さによってサイズ変更
				if (slide > MAX_SLIDE) { slide = MAX_SLIDE; }
				// Scaling example: a slide of 150 gives ratio 0.5, so scaleX 1.0 and scaleY 1.25;
				// at 300 or more, scaleX 0.5 and scaleY 2.5.
				float haba = slide / MAX_SLIDE;
				arrow.scaleX = 1.5f - haba;
				arrow.scaleY = 2.5f * haba;
				
				float angX = start.x - now.x;
				float angY = start.y - now.y;
				// atan2 of now minus start, converted to degrees with 90 subtracted.
				float an = (float)(Math.atan2(-(angY-0), -(angX-0)) * 180 / Math.PI - 90);
				arrow.angle = an;
				
				arrow.isHidden = 0;
			}
		}
	}
	
	void touchUp(PointF start, PointF now) {
		DataUnit my = view.getMy();

		// Screen shake offsets are used to map touches onto shaken objects.
		float scrollX = shakeX;
		float scrollY = shakeY;
        
        switch (battleState) {
            case 1:
                // A dead unit with no pending command can tap the revive buttons; the one-time
                // revive targets the player's own unit (kind 0).
                if (my.isDeath && my.isCommandSelect == 0) {
                    //１回限りﾘﾊﾞｲﾌﾞ
                    if (revive1Btn.isTouch(start, now)) {
                        myTargetKind = 0;
                        myTargetIdx = view.myIdx;
                        view.itemBox.createItemCommand(9);
                        return;
                    }
                    //コンテニュー
                    else if (revive2Btn.isTouch(start, now)) {
                        view.itemBox.createItemCommand(10);
                        return;
                    }
                }
                // arrow.isHidden 0 means touchMove saw a drag of at least 50, so short taps do not
                // attack.
                if (my.arrow.isHidden == 0
                        && my.actVal >= 1000
                        && my.isCommandSelect == 0
                        && !my.isAction
                        && !my.isDeath
                        && !my.isStop
                        && !mIsAutoBattle) {
                    float attX = start.x - now.x;
                    float attY = start.y - now.y;
                    // Each axis is clamped separately to plus or minus 300; a drag of (-450, 120)
                    // becomes (-300, 120).
                    if (attX > MAX_SLIDE) { attX = MAX_SLIDE; }
                    else if (attX < -MAX_SLIDE) { attX = -MAX_SLIDE; }
                    if (attY > MAX_SLIDE) { attY = MAX_SLIDE; }
                    else if (attY < -MAX_SLIDE) { attY = -MAX_SLIDE; }
                    // During an action the slide is kept for turnEnd instead of being sent now.
                    if (isBattleAction) {
                        mSaveSlideX = attX;
                        mSaveSlideY = attY;
                        mSaveSlideFlag = true;
                    }
                    else {
                        // Kind 2 (skill) is sent when the skill was armed by the skill tap below;
                        // otherwise kind 1.
                        createCommand(
                                my.isSklUse == 1 ? 2 : 1,
                                0,
                                my.idx,
                                attX,
                                attY);
                    }
                }
                break;
            case 2:
                // In state 2 the continue button works only while the end countdown is still above
                // 0.
                if (my.isCommandSelect == 0 && gameEndSec > 0
                        && revive2Btn.isTouch(start, now)) {
                    view.itemBox.createItemCommand(10);
                    return;
                }
                break;
            case 3:
                if (gameEndBtn.isTouchScroll(scrollX, scrollY, start, now)) {
                    view.activity.exitGame();				//ゲーム終了
                    return;
                }
                break;
        }
		
		// Tapping a unit makes it the target; only the first hit unit counts.
		for (DataUnit unit : allUnitList) {
			if (unit.isTouchScroll(scrollX, scrollY, start, now)) {
				super.changeTarget(unit.kind, unit.idx);
				break;
			}
		}
		
		// Both ends of the tap must fall inside the skill frame; arming sets isSklUse and empties
		// the skill gauge.
		if (my.sklVal >= 1000 && statusSklTapFrame.contains(start.x, start.y) 
				&& statusSklTapFrame.contains(now.x, now.y) 
				&& !my.isAction
				&& my.isCommandSelect == 0
				&& my.isSklUse == 0) {
			view.sound.playSELoud(20);
			my.isSklUse = 1;
			my.sklVal = 0;
		}
		
		// Cycles the target index 0 to 3 within the current target kind, so 3 goes back to 0.
		if (statusTargetChangeFrame.contains(start.x, start.y) && statusTargetChangeFrame.contains(now.x, now.y)) {
			int kind = myTargetKind;
			int idx = myTargetIdx;
			idx++;
			if (idx >= 4) { idx = 0; }
			super.changeTarget(kind, idx);
		}
		
		//ｵｰﾄﾊﾞﾄﾙ切替ﾀｯﾁ
		if (mAutoBtn != null && mAutoBtn.isTouch(start, now) && view.itemBox.isClosed()) {
			view.sound.playSE(0);
			mIsAutoBattle = !mIsAutoBattle;
			if (view.activity.viewStrategy != null) { 
				view.activity.viewStrategy.setVisibility((mIsAutoBattle) ? View.VISIBLE : View.INVISIBLE);
			}
		}
		
		if (mIsAutoBattle) {
			//自動アイテム使用
			if (mAutoUseItemBtn.isTouch(start, now)) {
				view.sound.playSE(0);
				// Bitmap index 0 shows off and 1 shows on.
				if (mIsAutoUseItem) {
					mIsAutoUseItem = false;
					mAutoUseItemBtn.changeBmpIdx(0);
				}
				else {
					mIsAutoUseItem = true;
					mAutoUseItemBtn.changeBmpIdx(1);
				}
			}
		}
	}

	

/*===========================================================================
ゲームメインメソッド
 ===========================================================================*/
	
/*///////////////////////////////////////////////////////////////////////////
 * コマンドリストよりコマンドを実行する
 */
	private void upDateCommandList() {
		//ﾊﾞﾄﾙ停止中
		if (mIsBattleStop) {
			// Holds the queue while any other connected human player is still marked as in action
			// from turnEnd.
			for (DataUnit unit : playerList) {
				if (unit.idx != view.myIdx && !unit.isCPU) {
					if (!unit.isDisconnect) {
						if (unit.isBattleAction == 1) {
							return;
						}
					}
				}
			}
			mIsBattleStop = false;
		}
		// Reached on every host frame once the stop is cleared, including frames spent waiting on
		// mCommandWaitCount.
		mission.upDateHost();		//ミッション更新
		
		//コマンド実行を時間で待たせる
		if (mCommandWaitCount > 0) {
			mCommandWaitCount--;
			return;
		}
		
		ArrayList<DataCommand> cmdList = commandList;
		// With an empty queue nothing else is done.
		if (cmdList.size() <= 0) { return; }
		
		DataCommand cmd = cmdList.get(0);
		int userKind = cmd.userKind;
		int userIdx = cmd.userIdx;
		int kind = cmd.kind;
		DataUnit unit = view.getUnit(userKind, userIdx);
		//ユニットが死んでいる場合	
		if (unit.isDeath && cmd.kind <= 100) {
			cmdList.remove(0);
			unit.isCommandSelect = 0;
			return;
		}
		
		//コマンド実行を少し待たせる
		if (!mIsCommandWait) {
			mIsCommandWait = true;
			
			// Delay before a unit command: 35 frames, or 50 when any unit on the user's side has a
			// gauge of 950 or more, giving it time to join; item commands wait only 5.
			int waitCount = 35;
			
			//ゲージがほぼ満タンのユニットがいるときはちょっと長めにする
			ArrayList<DataUnit> list = view.getUnitList(userKind);
			for (DataUnit mUnit : list) {
				if (mUnit.actVal >= 950) { waitCount = 50; break; }
			}
			
			mCommandWaitCount = (kind > 100) ? 5 : waitCount;
			return;
		}
		
		// Every other pending non-item command from a different unit, of either side, joins the
		// group; commands of dead units are removed without joining.
		mIsCommandWait = false;
		ArrayList<DataCommand> sameCmdList = new ArrayList<DataCommand>();	//同コマンドリスト
		sameCmdList.add(cmd);	//自ユニットのコマンドを加える(リストの先頭に)
		cmdList.remove(0);		//元のコマンドリストより削除する
		//アイテムコマンドを除き同コマンドをそろえる・死んでいるﾕﾆｯﾄは動かさない
		if (kind <= 100) {
			for (int i=0; i<cmdList.size(); i++) {
				DataCommand lstCmd = cmdList.get(i);
				//自コマンドは飛ばす
				if (userKind == lstCmd.userKind && userIdx == lstCmd.userIdx) {
					continue;
				}
				
				//アイテムコマンドは飛ばし連携後に行う
				if (lstCmd.kind > 100) {
					continue;
				}
				
				//ユニットが死んでいる場合SkipするがコマンドListから削除する
				DataUnit mUnit = view.getUnit(lstCmd.userKind, lstCmd.userIdx);
				if (!mUnit.isDeath) {
					sameCmdList.add(lstCmd);
				}
				else {
					mUnit.isCommandSelect = 0;
				}
				cmdList.remove(i);
				i--;
			}
		}
		// Multipliers and slide changes are applied before sending, so every device builds the
		// action from the same values.
		setCommandResult(sameCmdList);	//コマンドの独自結果を設定
		
		//アクションデータを送信
		view.udp.sendUnitAction(sameCmdList);
		
		//アクションデータを作成
		createUnitAction(sameCmdList);
		
		// After a win, the remaining time depends on whether item commands are still queued, as in
		// changeBattleState.
		if (mResult == WIN) {
			boolean isAtk = false;
			for (int i=0; i<cmdList.size(); i++) {
				DataCommand lstCmd = cmdList.get(i);
				if (lstCmd.kind > 100) {
					isAtk = true;
				}
			}
			
			if (isAtk) {
				gameEndSec = 2;	//アイテムコマンドが残っているときはゲームエンドまで2秒だけ
			}
			else {
				gameEndSec = 0;	//アイテムコマンドが残っていないときゲーム終了
			}
		}
	}
	
	
	//★連携時コマンドの結果を設定する（スピード変化・ダメージ変化など有利不利を設定する）
	private void setCommandResult(ArrayList<DataCommand> cmdList) {
		//初期設定
		int enemyCount = 0;
		// Counts are taken per side, so a group can hold player and enemy commands together.
		int playerCount = 0;
		for (DataCommand cmd : cmdList) {
			DataUnit unit = view.getUnit(cmd.userKind, cmd.userIdx);
			if (unit.kind == 0) {
				playerCount++;
			}
			else {
				enemyCount++;
			}
		}
		
		//連携パターンチェック
		float enemyPlus = 0.7f + 0.3f * enemyCount;
		// Multiplier 0.7 + 0.3 per unit on that side: one unit gives 1.0, two give 1.3, four give
		// 1.9.
		float plyPlus = 0.7f + 0.3f * playerCount;
		
		//設定
		for (DataCommand cmd : cmdList) {
			//攻撃コマンドのときだけ反映
			int cmdKind = cmd.kind;
			if (cmdKind == 1 || cmdKind == 2) {
				DataUnit unit = view.getUnit(cmd.userKind, cmd.userIdx);
				
				float res = (unit.kind == 0) ? plyPlus : enemyPlus;
				
				//スキルのときさらにアップ☆//
				if (cmdKind == 2) {
					// A skill multiplies further, so a solo skill gives 2.2.
					res *= 2.2f;
				}
				cmd.result = res;
				
				// Background scaling is applied after touchUp's clamp, so a slide of 300 becomes
				// 480 on background 3, 210 on 7 and 540 on 10.
				if (backImgNum == 3) {			//冬背景の時補正
					cmd.slideX = cmd.slideX * 1.6f;
					cmd.slideY = cmd.slideY * 1.6f;
				}
				
				else if (backImgNum == 7) {		//氷背景の時補正
					cmd.slideX = cmd.slideX * 0.7f;
					cmd.slideY = cmd.slideY * 0.7f;
				}
				
				else if (backImgNum == 10) {	//ビーチ背景の時補正
					cmd.slideX = cmd.slideX * 1.8f;
					cmd.slideY = cmd.slideY * 1.8f;
				}
			}
		}
	}
	
	/*///////////////////////////////////////////////////////////////////////////
	 * ユニットを動かすデータを作成（一定間隔）
	 */

    void createUnitAction(ArrayList<DataCommand> cmdList)
    {
        // Both flags are raised first; isCreateAction keeps upDate from moving units until the
        // lists are complete.
        isBattleAction = true;
        isCreateAction = true;
        int csize = cmdList.size();

        boolean isCoop = csize > 1;
        ArrayList<DataUnit> userList = new ArrayList<>();
        boolean isScl = false;
        for (int i = 0; i < cmdList.size(); i++)
        {
            DataCommand cmd = cmdList.get(i);
            int kind = cmd.kind;
            int userKind = cmd.userKind;
            int userIdx = cmd.userIdx;
            int targetKind = cmd.targetKind;
            int targetIdx = cmd.targetIdx;
            float slideX = cmd.slideX;
            float slideY = cmd.slideY;
            float res = cmd.result;

            boolean firstSE = false;
            // The attack sound plays once, for the first command of a cooperative group; a single
            // attack plays none here.
            if (isCoop && i == 0)
            {
                firstSE = true;
            }

            DataUnit commandUser = view.getUnit(userKind, userIdx);
            ArrayList<DataAction> acList = commandUser.actionList;
            DataAction ac = new DataAction();
            userList.add(commandUser);

            ac.idx = i;
            ac.isCoop = isCoop;
            ac.targetKind = targetKind;
            ac.targetIdx = targetIdx;
            ac.result = res;

            // An item action lasts 40 counts and adds itemPointS for the listed item kinds or
            // itemPointW for the others to the user's mvpItem.
            if (kind > 100)
            {
                ac.kind = kind;
                ac.maxCount = 40;
                ac.motionKind = 1;
                acList.add(ac);
                int itemKind = cmd.kind - 100;
                setScreenColor(0, 100, Color.BLACK, 200);        //一瞬フラッシュ
                switch (itemKind) {
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                    case 10:
                    case 12:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                        commandUser.mvpItem += view.activity.itemPointS;
                        break;
                    default:
                        commandUser.mvpItem += view.activity.itemPointW;
                        break;
                }
            }
            else
            {
                ac.kind = 1;

                //スキルのときスピードを上げる
                if (kind == 2) {
                    commandUser.isSklUse = 1;
                    // A skill adds 1.4 times on top of the background scaling.
                    slideX = slideX * 1.4f;		//スキル時スピードアップ
                    slideY = slideY * 1.4f;		//スキル時スピードアップ
                    isScl = true;
                }

                ac.maxCount = 18;
                ac.motionKind = 1;

                //最大値を割り出す
                float slideXAbs = Math.abs((slideX));
                float slideYAbs = Math.abs((slideY));
                // moveCount is the longer axis divided by 2.2, clamped to 20..180: a slide of 300
                // gives 136, a skill slide of 420 gives 180, and a slide of 30 gives 20.
                float move = (slideXAbs > slideYAbs) ? slideXAbs : slideYAbs;
                move /= 2.2f;
                int mc = (int)move;

                if (mc < 20) { mc = 20; }
                else if (mc > 180) { mc = 180; }
                ac.moveCount = mc;

                // The starting speed is 8% of the slide per frame, so 300 gives 24, later damped
                // in upDate.
                float mpX = slideX * 0.08f;
                float mpY = slideY * 0.08f;
                ac.movePowerX = mpX;
                ac.movePowerY = mpY;

                acList.add(ac);
                if (firstSE) {
                    view.sound.playSE(8);
                }
            }
            // The command window is set once, from the first command, with the group size.
            if (i == 0) {
                super.setCmdWindow(commandUser, kind, csize);
            }
        }
        if (isScl) {
            setScreenColor(0, 100, Color.BLACK, 180);
        }
        // Flags are raised after all actions exist, so upDate sees the whole group start together.
        for (DataUnit unit : userList) {
            unit.isAction = true;		//アクションフラグを立てる
        }

		//矢印を非表示にする（行動していない自ユニットは除く）
        for (DataUnit unit : allUnitList) {
            // Arrows are hidden for all units except the player's own unit when it is not acting,
            // so the player can keep aiming.
            if (unit.kind != 0 || unit.idx != view.myIdx || unit.isAction) {
                unit.arrow.isHidden = 1;
            }
        }

        isCreateAction = false;
        // Clears the caller's list, including sameCmdList from upDateCommandList.
        cmdList.clear();
    }
	
/*///////////////////////////////////////////////////////////////////////////
 * ターン終了時処理
 */
	private void turnEnd() {
		isCmdWindow = false;	//コマンドウィンドウを閉じる
		coopBackState = 0;
		
		//ギミックの移動設定リセット
		for (DataUnit gimmick : gimmickList) {
			// Move settings of gimmicks and units are reset before poison, revive and the game-end
			// check.
			super.resetMoveSetting(gimmick);
		}
		
		for (DataUnit unit : allUnitList) {
			//移動設定リセット
			super.resetMoveSetting(unit);
			
			//毒効果
			if (unit.poison != 0) {
				view.sound.playSE(13);
				super.upDatePoison(unit);
			}
			
			boolean revive = unit.isDeath;		//死亡フラグ
			int reviveKind = unit.revive;			//復活の種類
			// A dead unit with a revive set tries it here; revive is cleared afterwards whether it
			// succeeded or not.
			if (revive && reviveKind != 0) {
				view.sound.playSE(5);
				switch (reviveKind) {
				//１回限りリバイブ
				case 1:
					setEffect(108, unit);
					// The one-time revive needs reviveResult 1 and a connection, and then passes
					// maxHp / 4 (100 for 400) to setDamage on itself; continue passes the full
					// maxHp.
					if (unit.reviveResult == 1 && !unit.isDisconnect) {
						unit.isDeath = false;
						super.setDmgLabelReviveResult(unit, 1);
						int dmg = unit.maxHp / 4;
						super.setDamage(unit, unit, dmg);
					}
					else {
						setDmgLabelReviveResult(unit, 0);
					}
					break;

				//コンテニュー
				case 2:
					setEffect(109, unit);
					if (!unit.isDisconnect) {
						unit.isDeath = false;
						super.setDmgLabelReviveResult(unit, 1);
						int dmg = unit.maxHp;
						super.setDamage(unit, unit, dmg);
					}
					else {
						super.setDmgLabelReviveResult(unit, 0);
					}
					break;
				}
				unit.revive = 0;
			}
		}
		
		//ゲームオーバーチェック
		checkGameEnd();
		
		for (DataUnit player : playerList) {		 					
			// Every player is marked in action and the host queue is held until the other humans
			// clear theirs.
			player.isBattleAction = 1;	//バトル行動中だけ進行にする
		}
		mIsBattleStop = true;			//進行を止める
		
        isBattleAction = false;
        upDateReviveWindow();
		
		//中断したｺﾏﾝﾄﾞより実行する
		if (mSaveSlideFlag) {
			mSaveSlideFlag = false;
			
			DataUnit my = view.getMy();
			// A saved slide is replayed only if the player's unit is alive and not stopped; a
			// skill is sent if one is armed.
			if (!my.isDeath && !my.isStop) {
				createCommand(
						(my.isSklUse == 1) ? 2 : 1, 
						0, 
						my.idx, 
						mSaveSlideX, 
						mSaveSlideY);
			}
		}
		
		//ミッションのターン終了処理
		if (view.isHost()) {
			mission.turnEndHost();
		}
	}
	
/*///////////////////////////////////////////////////////////////////////////
 * CPUの動かし方AI
 */
	private void upDateCpuAI(DataUnit unit) {
		//ターン実行中のときはしない
		if (isBattleAction) { return; }
		
		//攻撃コマンドを入れれないときはしない
		if (unit.isDeath || unit.isCommandSelect == 1 || unit.isStop) {
			return;
		}
		
		//スキルが撃てるときは撃たせる
		if (unit.sklVal >= 1000) {
			view.sound.playSELoud(20);
			unit.isSklUse = 1;
			unit.sklVal = 0;
		}
		
		//ゲージがたまっていなければしない
		if (unit.actVal < 1000) {
			return;
		}
		// Ordered enemies hold their attack while the plan waits for every ordered gauge.
		if (unit.kind == 1 && unit.isEnemyAiOrder) {
			if (mEnemyAiState == AI_STATE_WAIT) {
				return;
			}
		}
		
		//ターゲットを狙うか、ランダムに移動するかを決める
		Random rnd = new Random();
		// A count of 0 means plan a new slide; later calls grow the cursor.
		int cc = unit.cpuSlideCount;
		unit.cpuSlideCount++;
		if (cc == 0) {
			//移動その方法を設定する
			int exprot_kind = (unit.kind == 0) ? 1 : 0;
			int exprot_idx = 0;
			float ap = 0, bp = 0;
			
			boolean isRnd = false;
			//エネミーAIの指示による攻撃
			if (unit.kind == 1 && unit.isEnemyAiOrder && mEnemyAiState == AI_STATE_DO) {
				exprot_idx = mEnemyAiAtkTargetIdx;
				isRnd = false;
			}
			//CPU
			else {
				// A roll of 0 out of cpuAtack means a random move: 25% by default, 10% with
				// autoType 1, and always with autoType 2 since nextInt(1) is 0.
				int cpuAtack = 4;
				if (unit.isMy) {
					if (view.autoType == 1) {
						cpuAtack = 10;
					}
					else if (view.autoType == 2) {
						cpuAtack = 1;	//常にランダム移動
					}
				}
				
				// 1/cpuAtackの確率でランダムに移動する
				int randomAtk = rnd.nextInt(cpuAtack);				//ランダム

				if (randomAtk != 0) {
					//生きているターゲットを探す（3回まで）
					for (int i=0; i<3; i++) {
						//ランダムにターゲット設定
						exprot_idx = rnd.nextInt(4);	//ランダムで選択

						DataUnit aite = view.getUnit(exprot_kind, exprot_idx);
						if (!aite.isDeath) {
							break;
						}
					}
				}
				//ランダムに移動させる
				else {
					isRnd = true;
				}
			}
			
			//ランダム設定のぶんも処理する
			if (isRnd) {
				// Per-frame random power where the larger axis gets +1 or +2: rolls 4 and 1 give
				// (5, 1), and equal rolls 1 and 1 give (1, 3); signs are then chosen at random.
				int num_x = rnd.nextInt(6);					//ランダム
				int num_y = rnd.nextInt(6);					//ランダム
				int plus = 0;
				if (num_x > num_y) {
					plus = (num_x >= 3) ? 1 : 2;
					ap = num_x + plus;
					bp = num_y;
				}
				else {
					plus = (num_y >= 3) ? 1 : 2;
					ap = num_x;
					bp = num_y + plus;
				}
				
				num_x = rnd.nextInt(2);
				if (num_x == 0) { ap = -ap; }
				num_y = rnd.nextInt(2);
				if (num_y == 0) { bp = -bp; }
			}
			//ターゲット設定のぶんも処理する
			else {
				// Aimed powers scale the vector so its longer axis reaches 300 in 30 frames: an
				// offset of (120, -60) gives rate 0.4, then (300, -150), then per-frame (10, -5).
				DataUnit aite = view.getUnit(exprot_kind, exprot_idx);
				float mx = aite.x - unit.x;
				float my = aite.y - unit.y;
				
				//最大値を割り出す
				float slideXAbs = Math.abs(mx);
				float slideYAbs = Math.abs(my);
				float slideAbs = (slideXAbs > slideYAbs) ? slideXAbs : slideYAbs;
				
				//※一定の割合にして移動させる（最大スライドまで30カウント）
				int ccnt = 30;
				float rate = slideAbs / MAX_SLIDE;
				float mmx = mx / rate;
				float mmy = my / rate;
				ap = mmx / ccnt;
				bp = mmy / ccnt;
			}
			
			unit.cpuSlidePowerX = ap;
			unit.cpuSlidePowerY = bp;
			unit.cpuSlideX = 0;
			unit.cpuSlideY = 0;
		}
		else {
			//カルソルの移動
			float ap = unit.cpuSlidePowerX;
			float bp = unit.cpuSlidePowerY;
			// The cursor grows by the stored power each frame from 0.
			float sp_x = unit.cpuSlideX + ap;
			float sp_y = unit.cpuSlideY + bp;
			unit.cpuSlideX = sp_x;
			unit.cpuSlideY = sp_y;
			
			DataArrow arrow = unit.arrow;
	        
	        //最大値を割り出す
			float slideXAbs = Math.abs((sp_x));
			float slideYAbs = Math.abs((sp_y));
			float slide = (slideXAbs > slideYAbs) ? slideXAbs : slideYAbs;
			
			//線の長さが50未満の時は表示しない
			if (slide < 50) {
				arrow.isHidden = 1;
			}
			else {
				//長さによってサイズ変更
				if (slide > MAX_SLIDE) { slide = MAX_SLIDE; }
				float haba = slide / MAX_SLIDE;
				arrow.scaleX = 1.5f - haba;
				arrow.scaleY = 2.5f * haba;
				
				float angX = sp_x - 0;
				float angY = sp_y - 0;
				float an = (float)(Math.atan2(-(angY-0), -(angX-0)) * 180 / Math.PI - 90);
				arrow.angle = an;
				// The arrow stays hidden during an action even if the cursor is long.
				if (!isBattleAction) {
					arrow.isHidden = 0;
				}
				
				//カーソルが最大値に達したらスリップさせる
				if (slide >= MAX_SLIDE || cc >= 80) {
					unit.cpuSlideCount = 0;
					createCommand(
							(unit.isSklUse == 1) ? 2 : 1, 
							unit.kind,
							unit.idx, 
							sp_x, 
							sp_y);
				}
			}
		}
	}
	
/*///////////////////////////////////////////////////////////////////////////
 * エネミーAIの実装
 * テキストを詰めて行動ステートによって管理する
 * ﾀｰﾝ終了処理から行動を終えたエネミーを受け取る
 */	
	private void turnEndEnemy(DataUnit unit) {
		//起動させるかランダムに決める
		if (mEnemyAiState == AI_STATE_NOT) {
			Random rnd = new Random();
			// The plan starts with probability (50 + gameSetting/2) percent: gameSetting 20 gives
			// 60%.
			float setting = (float) view.activity.gameSetting * 0.5f;
			if (50 + setting < rnd.nextInt(100) + 1) {
				return;
			}
			
			//最初にリーダーを決める
			mEnemyAiLeaderIdx = -1;
			// Up to 4 random picks look for a living leader; the plan can fail to start even when
			// a leader is alive.
			int cnt = 4;
			for (int i=0; i<cnt; i++) {
				int lea = rnd.nextInt(cnt);
				DataUnit lUnit = enemyList.get(lea);
				if (!lUnit.isDeath) {
					mEnemyAiLeaderIdx = lea;		//CPUを探す
					break;
				}
			}
			//取得に失敗した場合
			if (mEnemyAiLeaderIdx == -1) { return; }
			
			mEnemyAiState = AI_STATE_READY;
			mEnemyAiCount = 0;
			// Only the leader is ordered at first; the others are added at count 120.
			for (DataUnit eUnit : enemyList) {
				eUnit.isEnemyAiOrder = false;
			}
			DataUnit eUnit = enemyList.get(mEnemyAiLeaderIdx);
			eUnit.isEnemyAiOrder = true;
			
			//コマンドを決める（1/40で道具・アイテム、それ以外は攻撃）
			if (rnd.nextInt(40) != 0) {
				mEnemyAiCmdKind = 1;
				mEnemyAiAtkPositionKind = rnd.nextInt(2);	//手前か奥か決める
			}
			else {
				mEnemyAiCmdKind = 100;
			}
			
			//ゲーム設定に応じた確率で道具・アイテムにする
			int itemRandom = rnd.nextInt(100) + 1;
			// Independently of the 1/40 roll, setting + 10 percent of plans switch to an item;
			// gameSetting 20 gives 20%.
			if (setting + 10 >= itemRandom) {
				mEnemyAiCmdKind = 100;
			}
			
			//道具が指定されたとき道具を持っていなかった場合通常攻撃にする
			if (mEnemyAiCmdKind == 100) {
				// An item plan with no items falls back to attack.
				ArrayList<Integer> list = eUnit.itemNumList;
				int size = list.size();
				if (size > 0) {
					view.chatBox.setTalk(eUnit, 3, 15);
				}
				else {
					mEnemyAiCmdKind = 1;
					mEnemyAiAtkPositionKind = rnd.nextInt(2);	//手前か奥か決める
					view.chatBox.setTalk(eUnit, 1, 0);
				}
			}
			else {
				view.chatBox.setTalk(eUnit, 1, 0);
			}
			
		}
		else if (mEnemyAiState == AI_STATE_DO) {
			// Any ordered enemy finishing ends the attack plan, and every ordered enemy speaks.
			if (unit.isEnemyAiOrder) {
				for (DataUnit eUnit : enemyList) {
					if (eUnit.isEnemyAiOrder) {
						view.chatBox.setTalk(eUnit, 2, 10);
					}
				}
				mEnemyAiState = AI_STATE_NOT;
			}
		}
		else if (mEnemyAiState == AI_STATE_ITEM) {
			// The ordered unit finishing its item ends the plan; the others react.
			if (unit.isEnemyAiOrder) {
				for (DataUnit eUnit : enemyList) {
					if (eUnit.idx != unit.idx) {
						view.chatBox.setTalk(eUnit, 4, 6);
					}
				}
				
				view.chatBox.setTalk(unit, 4, 7);
				mEnemyAiState = AI_STATE_NOT;
			}
		}
	}

	private void upDateEnemyAi() {
		//ステータスが何もない場合
		if (mEnemyAiState == AI_STATE_NOT) {
			return;
		}
		
		// Index is valid here because READY is set only after a leader was found.
		DataUnit eUnit = enemyList.get(mEnemyAiLeaderIdx);
		int cnt = mEnemyAiCount;
		mEnemyAiCount++;
		
		if (mEnemyAiState == AI_STATE_READY) {
			//アクターが死亡した場合カットする
			if (eUnit.isDeath) {
				view.chatBox.setTalk(eUnit, 0, 11);
				mEnemyAiState = AI_STATE_CANCEL;
				return;
			}
			
			//コマンドを確認
			switch (mEnemyAiCmdKind) {
			case 1:			//攻撃	
				if (cnt == 40) {
					view.chatBox.setTalk(eUnit, 1, 11);
				}
				else if (cnt == 80) {
					//場所を指定
					if (mEnemyAiAtkPositionKind == 0) {
						view.chatBox.setTalk(eUnit, 1, 18);
					}
					else {
						view.chatBox.setTalk(eUnit, 1, 19);
					}
				}
				else if (cnt == 120) {
					// At 120, every living enemy other than the leader is ordered, and the plan
					// waits for their gauges.
					for (DataUnit mEnemy : enemyList) {
						if (!mEnemy.isDeath) {
							if (mEnemy.idx != eUnit.idx) {
								//指示に従わせる
								mEnemy.isEnemyAiOrder = true;
								view.chatBox.setTalk(mEnemy, 2, 2);
							}
						}
					}
					mEnemyAiState = AI_STATE_WAIT;
				}
				break;
			case 100:		//アイテムを使う
				if (cnt == 40) {
					view.chatBox.setTalk(eUnit, 5, 15);
				}
				else if (cnt == 80) {
					//からかい
					Random rand = new Random();
					for (DataUnit mEnemy : enemyList) {
						if (mEnemy.idx != eUnit.idx) {
							int cmt = rand.nextInt(2);		//50%の確率でコメントを変える
							if (cmt == 0) {
								view.chatBox.setTalk(mEnemy, 6, 1);
							}
							else {
								view.chatBox.setTalk(mEnemy, 1, 22);
							}
						}
					}
				}
				//アイテムを探して実行（時間を空けるために）
				else if (cnt == 120) {
					// The item is chosen and queued at 120; createEnemyItemCmd may switch to
					// CANCEL instead.
					createEnemyItemCmd(eUnit);
					mEnemyAiState = AI_STATE_ITEM;
				}
				break;
			}
		}
		
		//指示を受けたエネミーのゲージがたまるまで待つ
		else if (mEnemyAiState == AI_STATE_WAIT) {
			//条件クリアまで待機
			boolean isNext = true;
			// Continues only when every living ordered enemy has a full action gauge.
			for (DataUnit mEnemy : enemyList) {
				if (!mEnemy.isDeath) {
					if (mEnemy.actVal < 1000 && mEnemy.isEnemyAiOrder) {
						isNext = false;
						break;
					}
				}
			}
			if (!isNext) { return; }
			
			//攻撃コマンドのとき手前か奥のターゲットを決める(攻撃はupDateCpuAI)
			if (mEnemyAiCmdKind == 1) {
				// Near picks the living player with the smallest y and far the largest; with no
				// living player the previous target stays.
				float iyT = 1056;
				float iyB = 0;
				int maxIdx = mEnemyAiAtkPositionKind;
				for (DataUnit mPlayer : playerList) {
					if (!mPlayer.isDeath) {
						//手前
						if (maxIdx == 0) {
							if (iyT > mPlayer.y) {
								iyT = mPlayer.y;
								mEnemyAiAtkTargetIdx = mPlayer.idx;
							}
						}
						//奥
						else {
							if (iyB < mPlayer.y) {
								iyB = mPlayer.y;
								mEnemyAiAtkTargetIdx = mPlayer.idx;
							}
						}
					}
				}
			}

			//スライドをやり直させる
			for (DataUnit mEnemy : enemyList) {
				// Every enemy replans its slide so the ordered ones aim at the chosen target.
				mEnemy.cpuSlideCount = 0;
			}
			mEnemyAiState = AI_STATE_DO;
		}
		
		else if (mEnemyAiState == AI_STATE_CANCEL) {
			if (cnt == 120) {
				view.chatBox.setTalk(eUnit, 6, 6);
				mEnemyAiState = AI_STATE_NOT;
			}
		}
	}
	
	//使用するアイテムコマンドを設定する
	private void createEnemyItemCmd(DataUnit unit) {
		//アイテムを持っていなければキャンセル
		ArrayList<Integer> list = unit.itemNumList;
		int size = list.size();
		// A leader with no items drops the plan.
		if (size <= 0) {
			mEnemyAiState = AI_STATE_CANCEL;
			return;
		}
		
		Random rnd = new Random();
		
		//次に使うアイテムを取り出す
		int num = list.get(0);
		list.remove(0);
		
		//アイテムコマンドを作成
		DataCommand cmd = new DataCommand();
		cmd.kind = num + 100;
		cmd.userKind = unit.kind;
		cmd.userIdx = unit.idx;
		
		//ターゲットの設定
		int kind = view.itemBox.getUseItemTargetKind(unit, num);
		int myIdx = unit.idx;
		DataUnit my = view.getUnit(kind, myIdx);
		int idx = myIdx;
		if (num != 9 && num != 10) {
			if (my.isDeath) {
				//生きているユニットをターゲットにする
				ArrayList<DataUnit> tList = view.getUnitList(kind);
				for (DataUnit mUnit : tList) {
					if (!mUnit.isDeath) {
						idx = mUnit.idx;
					}
				}
				
			}
		}
		
		cmd.targetKind = kind;
		cmd.targetIdx = idx;
		
		if (num == 9) {	//蘇生
			// A revive item gets result 1.0 with 2 in 3 odds; otherwise result keeps its default.
			int i = rnd.nextInt(3);
			if (i != 0) {	//2/3の確率で結果を1にする
				cmd.result = 1.0f;
			}
		}
	
		unit.isCommandSelect = 1;
		// Put at the head so it runs next, while isCommandSelect blocks this leader's attacks
		// until then.
		commandList.add(0, cmd);	//最優先で割り込み
	}
	
/*///////////////////////////////////////////////////////////////////////////
 * 攻撃ｺﾏﾝﾄﾞの作成
 */
	private void createCommand(int cmdKind, int userKind, int userIdx, float slideX, float slideY) {
		DataUnit unit = view.getUnit(userKind, userIdx);
		//コマンド選択済みのときは送らない
		if (unit.isCommandSelect == 1) {
			return;
		}
		
		DataCommand command = new DataCommand();
		command.kind = cmdKind;
		command.userKind = userKind;
		command.userIdx = userIdx;
		command.slideX = slideX;
		command.slideY = slideY;

		//ホストの場合
		if (view.isHost()) {
			// The host queues locally, and a client sends to the host; either way the gauges are
			// emptied locally at once.
			commandList.add(command);
		}
		//クライアントの場合はホストへ送る
		else {
			view.udp.sendCommand(command);
		}
		
		unit.actVal = 0;				//アクションゲージ削除
		unit.actGauge.setNum(0);
		if (cmdKind == 2) {
			unit.sklVal = 0;			//スキルゲージ削除
		}
		unit.saveCommand = command;
		unit.isCommandSelect = 1;		//コマンド選択済み
	}
	
	
/*///////////////////////////////////////////////////////////////////////////
 * ゲーム終了のチェック
 */
	void checkGameEnd() {

		boolean isEnemyLive = false;		//生存フラグ
		boolean isPlayerLive = false;		//生存フラグ
		
		//自軍チェック
		for (DataUnit player : playerList) {
			// Disconnected players count as dead; enemies only by death.
			if (!player.isDeath && !player.isDisconnect) {
				isPlayerLive = true;	//生きてる
				break;
			}
		}
		//敵チェック
		for (DataUnit enemy : enemyList) {
			if (!enemy.isDeath) {
				isEnemyLive = true;		//生きてる
				break;
			}
		}
		
		//どちらかが０になった場合
		if (!isPlayerLive) {
			doGameEnd(LOSE);
		}
		else if (!isEnemyLive) {
			doGameEnd(WIN);
		}
		else {
			// With both sides alive, a battle in state 2 (after a continue) returns to state 1.
			if (battleState != 1) {
				changeBattleState(1);
			}
		}
	}
	
	//ゲーム終了状態にする
	private void doGameEnd(int res) {
		//既に勝っている場合は勝ちのまま
		if (mResult == WIN) {
			res = WIN;
		}
		//負けの場合
		if (res == LOSE) {
			view.sound.playSELoud(18);
			resultLabel.setTextCenter("LOSE", 400, 440);
			mResult = res;
			changeBattleState(2);
		}
		//勝ちの場合
		else if (res == WIN) {
			view.sound.playSELoud(17);
			resultLabel.setTextCenter("WIN", 400, 440);
			if (mResult == WIN) {
				// A repeated win only moves state 1 to 2, with no state change otherwise.
				if (battleState == 1) {
					changeBattleState(2);
				}
			}
			else {
				mResult = res;
				changeBattleState(2);
			}
		}
	}
	
	//最高攻撃者、最高アイテム使用者を探す****************************************
	private void showMvp() {
		int idx = view.myIdx;
		DataUnit my = view.getMy();
		boolean isJp = view.activity.JAPAN;
		String mvpDamage = (isJp) ? "ダメージ : " : "Damage : ";
		String mvpItem   = (isJp) ? "アイテム : " : "Item : ";
		String totalWin  = (isJp) ? "合計勝点 : " : "Total points : ";
		String normalWin = (isJp) ? "標準勝点 : " : "Win points : ";
		String itemWin   = (isJp) ? "アイテムpt : " : "Item points : ";
		String mvpWin    = "MVP : ";
		String allWin    = (isJp) ? "全員生存 : " : "All alive : ";
		
		//基準点
		int basePoint = view.winPoint;
		int itemPoint = my.mvpItem;
		int midMvpWin = 0;
		int mvpAllWin = 0;
		
		//最大値を探す
		int max = 0;
		for (DataUnit unit : playerList) {
			if (!unit.isDeath && !unit.isDisconnect) {
				if (max < unit.mvpDmg) {
					max = unit.mvpDmg;
				}
			}
		}
		boolean isAdd = false;
		for (DataUnit unit : playerList) {
			if (!unit.isDeath && !unit.isDisconnect) {
				if (max == unit.mvpDmg) {
					mvpDamage += (isAdd) ? ", " : "";
					mvpDamage += unit.name;
					
					if (unit.idx == idx) {	//自分
						// Each tied damage leader among living connected players is named; the
						// player's own share adds ceil(10% of base): base 25 adds 3.
						int add = (int) Math.ceil(basePoint * 0.1f);
						midMvpWin += add;	//点数獲得
					}
					isAdd = true;
				}
			}
		}

		max = 0;
		for (DataUnit unit : playerList) {
			if (!unit.isDeath && !unit.isDisconnect) {
				if (max < unit.mvpItem) {
					max = unit.mvpItem;
				}
			}
		}
		// With no item points, no item MVP is named.
		if (max == 0) {
			mvpItem += (isJp) ? "該当者なし" : "is not";
		}
		else {
			isAdd = false;
			for (DataUnit unit : playerList) {
				if (!unit.isDeath && !unit.isDisconnect) {
					if (max == unit.mvpItem) {
						mvpItem += (isAdd) ? ", " : "";
						mvpItem += unit.name;
						
						if (unit.idx == idx) {	//自分
							// Item MVP adds ceil(20%): base 25 adds 5.
							int add = (int) Math.ceil(basePoint * 0.2f);
							midMvpWin += add;	//点数獲得
						}
						isAdd = true;
					}
				}
			}
		}
		
		String desc = mvpDamage + "\n\n" + mvpItem;
		
		boolean isDead = false;
		for (DataUnit unit : playerList) {
			if (unit.isDeath || unit.isDisconnect) {
				isDead = true;
			}
		}
		// With no player dead or disconnected, another ceil(20%) is added.
		if (!isDead) {
			mvpAllWin += (int) Math.ceil(basePoint * 0.2f);
		}
		
		//自分が死んでいる場合
		if (my.isDeath) {
			// A dead player gets base 10 with no bonuses, but keeps item points.
			basePoint = 10;
			midMvpWin = 0;
			mvpAllWin = 0;
		}
		totalWin += basePoint + itemPoint + midMvpWin + mvpAllWin;
		
		normalWin += basePoint;
		itemWin += itemPoint;
		mvpWin += midMvpWin;
		allWin += mvpAllWin;
		
		String res = "\n\n" + "────────────────" + "\n\n" 
				+ normalWin + "\n" 
				+ itemWin + "\n" 
				+ mvpWin + "\n" 
				+ allWin + "\n\n" 
				+ totalWin;

		// Example: base 25, item 4, both MVPs, all alive gives 25 + 4 + 3 + 5 + 5 = 42.
		view.winPoint = basePoint + itemPoint + midMvpWin + mvpAllWin;
		view.activity.showDiaLog(" ☆★☆  MVP  ☆★☆", desc + res);
	}
	
	//敗北時の勝ち点表示
	private void showLoseWinPoint() {
		MainActivity activity = view.activity;
		DataUnit my = view.getMy();
		
		// A loss gives 3 plus item points: 4 item points give 7.
		view.winPoint = 3;
		int itemPoint = my.mvpItem;
		view.winPoint += itemPoint;
		
		String desc = "";
		String title = "";
		if (activity.JAPAN) {
			desc = "標準勝点 : " + 3 + "\n";
			desc += "アイテムポイント : " + itemPoint + "\n\n";
			desc += "合計勝点 : " + view.winPoint;
			title = " 勝点獲得";
		}
		else {
			desc = "Win points : " + 3 + "\n";
			desc += "Item points : " + itemPoint + "\n\n";
			desc += "Total points : " + view.winPoint;
			title = " Get win points";
		}
		
		activity.showDiaLog(title, desc);
	}
	
/*///////////////////////////////////////////////////////////////////////////
 * initとreleaseデータ関連
 */
	@Override
	void initData() {
		// Base data is set up first; backgrounds, the revive window, labels, gimmicks and chains
		// follow.
		super.initData();

		super.initBack();
		super.initReviveWindow();		//復活ウィンドウ初期化
		super.initDmgLabelPaint();		//ダメージラベルペイントデータの生成
		super.initGimmick();			//ギミック初期化
		super.initChain();				//チェインデータの生成
		
    	MainActivity activity = view.activity;
    	boolean isJapan = activity.JAPAN;
    	Resources r = view.getResources();
    	
		//オートボタン初期化
    	Bitmap bitmap = (isJapan) ? BitmapFactory.decodeResource(r, activity.getId("button_icon_auto_ja", "drawable")) : 
    								BitmapFactory.decodeResource(r, activity.getId("button_icon_auto_en", "drawable"));
        // The auto toggle image depends on the language setting.
        DataBtn autoBtn = new DataBtn(bitmap);
        autoBtn.setPos(200, 1250);
        autoBtn.setSize(90, 90);
        mAutoBtn = autoBtn;
        
        DataLabel autoLabel = new DataLabel();
		autoLabel.paint = MainView.createPaint(22, Color.rgb(255, 255, 0));
		autoLabel.paintStroke = MainView.createPaintStroke(22, Color.rgb(255, 69, 0), 6);
		if (isJapan) { autoLabel.setTextCenter("オート戦闘", 705, 1116); }
		else         { autoLabel.setTextCenter("Auto Battle", 705, 1116); }
        mAutoLabel = autoLabel;
        
        //オート時アイテム使用ボタン
    	Bitmap[] autoItemBmp = new Bitmap[2];
    	autoItemBmp[0] = BitmapFactory.decodeResource(r, activity.getId("button_olb_auto_item_off", "drawable"));
    	autoItemBmp[1] = BitmapFactory.decodeResource(r, activity.getId("button_olb_auto_item_on", "drawable"));
    	DataBtn autoItemBtn = new DataBtn(autoItemBmp);
    	autoItemBtn.setPos(575, 1230);
    	autoItemBtn.setSize(160, 106);
    	// The touch area of the item button extends 35 beyond its image on one side.
    	autoItemBtn.setExtendRange(0, -35, 0, 0);
    	mAutoUseItemBtn = autoItemBtn;
		
		// The mission is created last; draw and the host updates need it.
		mission = new GameMission(view);
		mission.initData();
	}
	
	@Override
	void release() throws Exception{
		super.release();
		
        //ボタン解放
        if (mAutoBtn != null) {
        	// Buttons are released and set to null; touchUp checks mAutoBtn for null before use.
        	mAutoBtn.release();
        	mAutoBtn = null;
        }
        if (mAutoUseItemBtn != null) {
        	mAutoUseItemBtn.release();
        	mAutoUseItemBtn = null;
        }
	}

}
