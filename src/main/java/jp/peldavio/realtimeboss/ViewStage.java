/*
 * Builds and draws the boss-battle stage: eight player grid cells, the enemy and player units
 * placed on two-column grids, the boss HP gauge, a command message window and effects. setInstance
 * must run first, because it copies the unit arrays from the activity; initView then builds the
 * gauge and cells and places each unit, and loadBitmap and doRelease work on the cells that
 * initView created. Each frame, upDateDraw advances the shared warning-flash alpha, drawCanvas2
 * draws the stage layers in a fixed order, and drawCanvas3 draws the gauge and counts down a
 * pending window removal.
 */
package jp.peldavio.realtimeboss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import jp.peldavio.tet.TETBossGauge;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETViewStage;

class ViewStage extends TETViewStage {
	GameEffect effect;
	private BattleActivity activity;

	/**
	 * Copied from the activity in setInstance, so these refer to the activity's arrays and
	 * initView cannot run before setInstance.
	 */
	private DataUnit[] unitData, playerData, enemyData; //全プレイヤー、味方ユニット、敵ユニット
	private DataUnit boss;
	private DataUnit my;

	private DataCell playerCellArr[]; //セルマス(プレイヤー側)
	protected static final int CELL_SIZE = 250;
	/**
	 * One Paint shared by every player cell, so one alpha animation makes all warnings flash
	 * together; the wait count pauses the fade at each end, and the flag chooses fading up (true)
	 * or down (false).
	 */
	private Paint cellWarFlashPaint;
	private int cellWarFlashWaitCount;
	private boolean cellWarFlashAlphaControl;

	private Paint cmdWindowPaint, cmdWindowPaintStroke;
	private RectF cmdWindowRect;
	private boolean cmdWindowShow;
	/**
	 * When set, drawCanvas3 counts cmdWindowRemoveCount down once per draw and hides the window
	 * when it reaches zero.
	 */
	private boolean cmdWindowRemove;
	private int cmdWindowRemoveCount;
	private TETLabel cmdWindowLabel;

	private PointF touchFirst = new PointF();

	ViewStage(Context context) {
		super(context);

		effect = new GameEffect(context);
	}

	public void setInstance(Context context) {
		super.setInstance(context);

		effect.setInstance(context);

		activity = (BattleActivity)context;
		unitData = activity.unitData;
		playerData = activity.playerData;
		enemyData = activity.enemyData;
		my = activity.my;
		boss = activity.boss;
	}


	//============================================================
	//  初期設定(initView)
	//============================================================
	public void initView(int x, int y, int width, int height) {
		// Order matters: the gauge is stored on boss for drawCanvas3, the cells must exist before
		// loadBitmap, and setUnit needs unitData from setInstance.
		super.initView(x, y, width, height); //勝利ポイント、大ダメージラベル、スタート表示など

		super.coopBackInit();
		super.startWinPointInit(activity.winPoint);
		super.encounterMsgInit(); //「VS ボス」の初期化（位置など）
		super.startCountInit(1050, 90); //スタートカウント
		super.gameOverInit(930); //ゲームオーバーの初期化

		TETBossGauge gauge = new TETBossGauge();
		gauge.initDraw(280,205,880,76,42, activity);
		boss.bossHpGauge = gauge;

		initViewCmdWindow();

		//ステージユニット生成
		playerCellArr = createCellPlayer(); //セルの生成

		setUnit(); //ユニットステータスの設定

		//画面に表示するオブジェクト> CELL(プレイヤー)、敵ユニット、味方ユニット
		addView();
}

	//============================================================
	//  処理開始(upDateDraw)
	//============================================================
	protected void upDateDraw() {
		super.upDateDraw();
		cellWarFlash();
	}

	//============================================================
	//  描画[canvas](drawCanvas2)
	//============================================================
	protected void drawCanvas2(boolean setting, Canvas canvas) {
		super.drawCanvas2(setting, canvas);

		//プレイヤーセル、移動矢印
		for(DataCell data:playerCellArr) data.drawCanvas(setting, canvas);

		//ユニット → セルの後
		for(DataUnit data:enemyData) {
			data.drawUnit(setting, canvas);
		}
		for(DataUnit data:playerData) {
			data.drawUnit(setting, canvas);
		}

		//プレイヤーセル警告
		for(DataCell data:playerCellArr) data.drawCanvasWarningArrow(canvas);

		//エフェクト
		effect.drawCanvas(canvas);

		for(DataUnit data:unitData) {
			data.drawCanvasDmgLabel(canvas);
			data.drawCanvasTalk(canvas);
		}
	}

	//============================================================
	//  描画[canvas](drawCanvas3) ボスHPゲージ＆コマンドウィンドウ
	//============================================================
	protected void drawCanvas3(boolean setting, Canvas canvas) {
		super.drawCanvas3(setting, canvas);

		boss.bossHpGauge.drawCanvas(canvas);

		if(cmdWindowShow) {
			canvas.drawRoundRect(cmdWindowRect, 30, 30, cmdWindowPaint);
			canvas.drawRoundRect(cmdWindowRect, 30, 30, cmdWindowPaintStroke);
			cmdWindowLabel.drawCanvas(canvas);
			// Pre-decrement: after removeCmdWindow sets 20, the window is drawn 20 more times and
			// hidden on the 20th (19, 18, ... 0).
			if(cmdWindowRemove && --cmdWindowRemoveCount <= 0) cmdWindowShow = false;
		}
	}

	DataCell getPlayerCell(int cellIdx) {
		return playerCellArr[cellIdx];
	}

	DataCell[] getPlayerCellArr() {
		return playerCellArr;
	}

	//--------------------------------------------------------
	// x座標取得
	//--------------------------------------------------------
	int getCellX(DataUnit data) {
		// Player and enemy units use separate grids, so the same cellIdx gives a different
		// position on each side.
		if(!data.isEnemy()) return getPlayerCellX(data.cellIdx);
		return getEnemyCellX(data.cellIdx);
	}

	//--------------------------------------------------------
	// y座標取得
	//--------------------------------------------------------
	int getCellY(DataUnit data) {
		if(!data.isEnemy()) return getPlayerCellY(data.cellIdx);
		return getEnemyCellY(data.cellIdx);
	}

	//--------------------------------------------------------
	// セルマスのx座標取得
	//--------------------------------------------------------
	static int getPlayerCellX(int cellIdx) {
		// Two columns 330 apart, indexed by parity; with 8 cells that makes four rows. Example:
		// cellIdx 5 gives x = 830 + 1*330 = 1160 and y = 400 + (5/2)*350 = 1100.
		return 830 + ((cellIdx % 2) * 330);
	}

	//--------------------------------------------------------
	// セルマスのy座標取得
	//--------------------------------------------------------
	static int getPlayerCellY(int cellIdx) {
		return 400 + ((cellIdx / 2) * 350);
	}

	//--------------------------------------------------------
	// エネミー側のセルマスのx座標取得
	//--------------------------------------------------------
	private static int getEnemyCellX(int cellIdx) {
		// Enemy columns are only 50 apart and rows are 525 apart. Example: cellIdx 2 gives x = 170
		// + 0 = 170 and y = 400 + 1*525 = 925.
		return 170 + ((cellIdx % 2) * 50);
	}

	//--------------------------------------------------------
	// エネミー側のセルマスのy座標取得
	//--------------------------------------------------------
	private static int getEnemyCellY(int cellIdx) {
		return 400 + ((cellIdx / 2) * 525);
	}

	//============================================================
	//  前列判定
	//============================================================
	boolean isCellFront(DataUnit data) {
		// The front column is the one at the smaller x distance from the other side. For players
		// that is the even column (x 830); for enemies it is the odd column (x 220), so the parity
		// result is flipped for enemies.
		boolean front = data.cellIdx % 2 == 0;
		if(data.isEnemy()) return !front;
		return front;
	}

	void setCellFront(DataUnit data) {
		if(isCellFront(data)) return; //すでに前
		setCellFrontBackChange(data);
	}

	void setCellBack(DataUnit data) {
		if(!isCellFront(data)) return; //すでに後
		setCellFrontBackChange(data);
	}

	//--------------------------------------------------------
	// 前後逆転
	//--------------------------------------------------------
	void setCellFrontBackChange(DataUnit data) {
		// Moves to the other column of the same row, for example 0 and 1, or 2 and 3.
		if(data.cellIdx % 2 == 0) setCellChange(data, data.cellIdx + 1);
		else setCellChange(data, data.cellIdx - 1);
	}

	//--------------------------------------------------------
	// セルの変更 再生
	//--------------------------------------------------------
	void setCellChange(DataUnit data, int cellIdx) {
		// The move is dropped silently if any unit on the same side already holds the target cell.
		// Asking for the unit's own cell also does nothing, because the unit finds itself there.
		DataUnit[] list;
		if(data.isEnemy()) list = enemyData;
		else list = playerData;

		final int nMax = list.length;
		for(int i = 0; i < nMax; i++) {
			if(list[i].cellIdx == cellIdx) return;
		}

		// Only a move that succeeds plays sound 3, starts the move animation toward the new cell
		// and clears flameDmgCount.
		sound.playSE(3);
		data.cellIdx = cellIdx;
		setCellPos(data);
		data.flameDmgCount = 0;
	}

	//--------------------------------------------------------
	// セルの位置移動
	//--------------------------------------------------------
	void setCellPos(DataUnit data) {
		data.setMovePos(getCellX(data), getCellY(data));
	}

	//============================================================
	//  コマンド表示ウィンドウ
	//============================================================
	private void initViewCmdWindow() {
		// The label is placed at the centre of the rectangle: (80+1360)/2 = 720 and (40+180)/2 =
		// 110.
		cmdWindowRect = new RectF(80, 40, 1360, 180);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.rgb(50, 50, 50));
		p.setAlpha(200);
		cmdWindowPaint = p;
		p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.rgb(150, 150, 150));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(5);
		cmdWindowPaintStroke = p;
		TETLabel label = new TETLabel();
		label.paint = TETLabel.createPaint(64, Color.WHITE);
		label.paintStroke = TETLabel.createPaintStroke(64, Color.BLACK, 8);
		label.alignment = 1;
		label.setPos(720, 110);
		cmdWindowLabel = label;
	}

	void showCmdWindow(String text) {
		// Clearing the flag cancels a removal that is still counting down, so a new message is not
		// hidden by an earlier removeCmdWindow.
		cmdWindowRemove = false;
		cmdWindowLabel.setText(text);
		cmdWindowShow = true;
	}

	void removeCmdWindow() {
		cmdWindowRemoveCount = 20;
		cmdWindowRemove = true;
	}

	//============================================================
	//  初期設定
	//============================================================
	private void setUnit() {
		for(DataUnit data:unitData) {
			boolean enemy = data.isEnemy();

			if(!enemy) {
				data.direction = 3; //向き(プレイヤー側)
				// idx*2+1 is always odd, so players start in the back column: idx 0 to 3 get cells
				// 1, 3, 5 and 7.
				data.cellIdx = data.idx * 2 + 1; //プレイヤーのセルマス上の立ち位置
			}else{
				data.direction = 2; //向き(エネミー側)
				// Enemies with idx 4, 5 and 6 get even cells 2, 0 and 4, which is the back column
				// on the enemy side. Any other idx keeps its current cellIdx.
				switch(data.idx) {
				case 4:
					data.cellIdx = 2; //エネミーのセルマス上の立ち位置
					break;
				case 5:
					data.cellIdx = 0; //エネミーのセルマス上の立ち位置
					break;
				case 6:
					data.cellIdx = 4; //エネミーのセルマス上の立ち位置
					break;
				}
			}

			// These set the starting position directly from the grid; setCellPos is used only for
			// later animated moves.
			data.baseX = getCellX(data);
			data.baseY = getCellY(data);
		}
	}

	//============================================================
	//  プレイヤーのセル生成
	//============================================================
	private DataCell[] createCellPlayer() {
		cellWarFlashPaint = new Paint();
		DataCell[] arr = new DataCell[8];
		for (int i = 0; i < arr.length; i++) {
			DataCell data = new DataCell();
			/** CELLの属性値 　@**/
			data.idx = i; //配列ID = セルのID
			data.paintWarFlash = cellWarFlashPaint;
			/** CELLの座標値 　@**/
			data.setPos(getPlayerCellX(i), getPlayerCellY(i));
			arr[i] = data;
		}
		return arr;
	}

	//============================================================
	//  セルの警告アニメーション
	//============================================================
	private void cellWarFlash() {
		// A new Paint starts at alpha 255 with the flag false, so the alpha steps 255, 245, ...
		// 95. At 85 it is clamped to 90 and holds for 10 updates, then climbs to 250; the next
		// step, 260, is clamped to 255 and holds for 15 updates before falling again.
		if(cellWarFlashWaitCount > 0) {
			--cellWarFlashWaitCount;
			return;
		}

		int alpha = cellWarFlashPaint.getAlpha() + (cellWarFlashAlphaControl ? 10 : -10);
		if(alpha <= 90) {
			alpha = 90;
			cellWarFlashWaitCount = 10;
			cellWarFlashAlphaControl = true;
		}else if(alpha >= 255) {
			alpha = 255;
			cellWarFlashWaitCount = 15;
			cellWarFlashAlphaControl = false;
		}
		cellWarFlashPaint.setAlpha(alpha);
	}

	//============================================================
	//  画像を読み込む
	//============================================================
	public void loadBitmap() {
		super.loadBitmap();

		// All cells share the same bitmaps. playerCellArr must already exist, so this depends on
		// initView having run.
		Bitmap cellBmp = loadBitmap("move_cell");
		Bitmap warA = loadBitmap("warning_laser_cell");
		Bitmap warB = loadBitmap("warning_fireball_cell");
		Bitmap[] flameBmp = loadArrBitmap("obj7_", 3);

		/** CELL画像設定 (プレイヤー） 　@**/
		for (DataCell data : playerCellArr) {
			data.setBitmapCell(cellBmp);
			data.setBitmapWarA(warA);
			data.setBitmapWarB(warB);
			data.setBitmapFlame(flameBmp);
		}
	}

	//============================================================
	//  解放
	//============================================================
	public void doRelease() {
		super.doRelease();

		// effect is set to null after release; BattleActivity.loadBitmapView checks for null
		// before loading its images.
		if(effect != null) {
			effect.doRelease();
			effect = null;
		}
		/**CELLを開放 　@**/
		for(DataCell data : playerCellArr) data.doRelease();
	}
}
