/*
 * Draws a grid overlay for a tactics board and turns touches into swipe steps or taps that it
 * forwards to a host through MainViewInterface. The host fills the public fields (grid size, cell
 * pixels, unit data, images, flags) and calls drawCanvas, which resets the action grid and
 * triggers onDraw. onDraw draws skill shots for every unit flagged in player[i][3]; then, if
 * canAction, it tints either the move area or the cannon area around player 0. The action grid
 * stores per-cell codes: 1 free to move, 2 adjacent enemy, 3 blocked, 4 cannon-only.
 */
package jp.peldavio.tactics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TacticsCorpsMainView extends View {
	public boolean canAction;
	public boolean canCannon;
	public int col = 9;
	public int row = 11;
	/**
	 * Pixel size of one grid square; also the swipe distance a finger must pass before a move is
	 * reported.
	 */
	public int cell = 0;
	public int alpha = 0;
	/**
	 * Per unit, true once its skill shot has been drawn, so that unit's damage callbacks fire in
	 * one frame only.
	 */
	public boolean[] showSkill = new boolean[8];
	/**
	 * Indexed [x][y] with sizes col by row; drawCanvas reallocates it with the current col and
	 * row.
	 */
	public int[][] action = new int[9][11];
	/**
	 * Each row holds x, y, a facing in degrees that showSkillShot reads, and a flag that is 1 when
	 * a skill shot should be drawn.
	 */
	public int[][] player = new int[8][4];
	public Bitmap[] bitmaps = new Bitmap[20];
	public String[] attackPositions = new String[32];

	private int fromX;
	private int fromY;
	private MainViewInterface tif;

	interface MainViewInterface {
		void onTouchMove(int direction);
		void onTouchUp(int x, int y);
		void showPlayerDamageSkill(int idPlayer, int idEnemy);
		void startSe(String name, float volume);
		boolean canMove(int x, int y);
		int getEnemyIndex(int idPlayer, int x, int y);
		int getPlayerIndex(int x, int y);
	}

	public TacticsCorpsMainView(Context context) {
		super(context);
		initView();
	}

	public TacticsCorpsMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TacticsCorpsMainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		this.setAlpha(0.99f);
	}

	public void setInterface(MainViewInterface tif) {
		this.tif = tif;
	}

	public void remove() {
		if (bitmaps!= null) {
			for (int i=0; i<20; i++) {
				if (bitmaps[i] != null) {
					bitmaps[i].recycle();
					bitmaps[i] = null;
				}
			}
		}

		attackPositions = null;
		bitmaps = null;
		action = player = null;
		tif = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		super.onTouchEvent(e);

		if (tif == null) {
			return true;
		}

		int x = Math.round(e.getX());
		int y = Math.round(e.getY());

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Start point of the swipe; it is moved forward after each reported step, so one long
			// drag can yield several moves, e.g. with cell 100 a 250px upward drag reports two.
			fromX = x;
			fromY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// 1マス分以上動いたら、その向きへの移動として通知する
			if (y < fromY && (fromY - y) > cell){tif.onTouchMove(0);	  fromY = y;}
			else if (x > fromX && (x - fromX) > cell){tif.onTouchMove(90); fromX = x;}
			else if (y > fromY && (y - fromY) > cell){tif.onTouchMove(180); fromY = y;}
			else if (x < fromX && (fromX - x) > cell){tif.onTouchMove(270); fromX = x;}
			break;
		case MotionEvent.ACTION_UP:
			// Passes raw pixel coordinates; nothing here converts them to grid cells.
			tif.onTouchUp(x, y);
			break;
		}

		return true;
	}

	public void drawCanvas() {
		// A fresh array clears every code, so blocked marks from the previous frame do not carry
		// over; onDraw itself never resets it.
		action = new int[col][row];
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 画面クリア
		try {
			// Clears to transparent so that only the overlay tints and skill images show above
			// what lies beneath.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			// スキルによる着弾範囲と効果(ダメージ処理)
			for (int i=0; i<8; i++) {
				if (player[i][3] == 1) {
					showSkillShot(canvas, i);
				}
			}

			// 行動できない場合は範囲を表示しない
			if (!canAction) {
				return;
			}

			if (!canCannon) {
				// 移動範囲
				checkMissingWall();
				showMoveArea(canvas);
			}
			else {
				// キャノンの着弾範囲
				showCannonArea(canvas);
			}
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before showMoveArea. For up, right, down and left it looks one and two cells from
	 * player 0; if the nearer cell is a wall or enemy, both cells are marked 3, so the far cell
	 * cannot be reached by passing over the blocker.
	 */
	private void checkMissingWall() {
		int id = 0;
		int x0 = player[id][0];
		int y0 = player[id][1];
		for (int d=0; d<4; d++) {
			int x1, x2, y1, y2;

			switch (d) {
			case 0:
				x1 = x0;
				x2 = x0;
				y1 = y0 - 1;
				y2 = y0 - 2;
				break;
			case 1:
				x1 = x0 + 1;
				x2 = x0 + 2;
				y1 = y2 = y0;
				break;
			case 2:
				x1 = x0;
				x2 = x0;
				y1 = y0 + 1;
				y2 = y0 + 2;
				break;
			case 3:
				x1 = x0 - 1;
				x2 = x0 - 2;
				y1 = y2 = y0;
				break;
			default:
				x1 = y1 = x2 = y2 = 0;
				break;
			}

			// When the far cell lies off the board, that direction is skipped entirely, leaving
			// the near cell for showMoveArea to judge.
			if (x2 < 0 || x2 >= col || y2 < 0 || y2 >= row) {
				continue;
			}

			if (x1 >= 0 && x1 < col && y1 >= 0 && y1 < row) {
				// 壁か敵があれば、その先にも進めなくなる
				if (!tif.canMove(x1, y1) || tif.getEnemyIndex(id, x1, y1) != -1) {
					action[x1][y1] = 3;
					action[x2][y2] = 3;
				}
			}
		}
	}

	/**
	 * Scans a 5x5 box but keeps only the 12 cells within two steps, since the corner tests cut it
	 * to a diamond. Only cells coded 1 or 2 reach the painting code.
	 */
	private void showMoveArea(Canvas canvas) {
		ShapeDrawable shape = new ShapeDrawable(new RectShape());
		int color;

		int x1 = player[0][0];
		int y1 = player[0][1];

		int tx;
		int ty;
		int x2 = x1 - 2;
		int y2 = y1 - 2;
		int xmax = x1 + 2;
		int ymax = y1 + 2;
		for (ty=y2; ty<=ymax; ty++) {
			for (tx=x2; tx<=xmax; tx++) {
				if (tx < 0 || tx >= this.col || ty < 0 || ty >= this.row) {
					continue;
				}
				else if (tx == x1 && ty == y1) {
					continue;
				}
				else if ((ty == y2 || ty == ymax) && tx != x1) {
					continue;
				}
				else if ((ty == y1-1 || ty == y1+1) && (tx == x2 || tx == xmax)) {
					continue;
				}

				// Enemy cells are checked first, so an adjacent enemy that checkMissingWall marked
				// 3 is overwritten with 2.
				if (tif.getEnemyIndex(0, tx, ty)!=-1) {
					// 隣接する敵だけを攻撃対象にする
					if ((tx == x1 && (ty == y1-1 || ty == y1 + 1)) || ty == y1 && (tx == x1-1 || tx == x1 + 1)) {
						this.action[tx][ty] = 2;
					}
					else {
						continue;
					}
				}
				else {
					if (this.action[tx][ty] == 3) {
						continue;
					}
					else if (!tif.canMove(tx, ty)) {
						this.action[tx][ty] = 3;
						continue;
					}
					else if (tif.getPlayerIndex(tx, ty) != -1) {
						continue;
					}
					else {
						this.action[tx][ty] = 1;
					}
				}

				// Blue for free cells, red for attackable enemies.
				color      =  action[tx][ty] == 1 ? 0x660000ff : 0x66ff0000;

				int left = tx * this.cell;
				int top = ty * this.cell;

				// マスに色をつける
				shape.getPaint().setColor(color);
				// Insets the tint by 2px at top and left and 4px at right and bottom; with cell
				// 100 and tx 1 it spans 102 to 196.
				shape.setBounds(left + 2, top + 2, left + this.cell - 4, top + this.cell - 4);
				shape.draw(canvas);
			}
		}
	}

	/**
	 * Scans a 7x7 box minus its four corners, 44 cells. The inner 3x3 is judged like the move
	 * area; every outer cell becomes 4 and is painted red whatever it holds.
	 */
	private void showCannonArea(Canvas canvas) {
		ShapeDrawable shape = new ShapeDrawable(new RectShape());
		int color;

		int x1 = player[0][0];
		int y1 = player[0][1];

		int tx;
		int ty;
		int x2 = x1 - 3;
		int y2 = y1 - 3;
		int xmax = x1 + 3;
		int ymax = y1 + 3;
		for (ty=y2; ty<=ymax; ty++) {
			for (tx=x2; tx<=xmax; tx++) {
				if (tx < 0 || tx >= this.col || ty < 0 || ty >= this.row) {
					continue;
				}
				else if (tx == x1 && ty == y1) {
					continue;
				}
				else if (ty == y2 && (tx == x2 || tx == xmax)) {
					continue;
				}
				else if (ty == ymax && (tx == x2 || tx == xmax)) {
					continue;
				}

				if (ty >= y1-1 && ty <= y1+1 && tx >= x1-1 && tx <= x1+1) {
					if(tif.getEnemyIndex(0, tx, ty)!=-1) {
						if ((tx == x1 && (ty == y1-1 || ty == y1 + 1)) || ty == y1 && (tx == x1-1 || tx == x1 + 1)) {
							this.action[tx][ty] = 2;
						}
						else {
							continue;
						}
					}
					else {
						if (!tif.canMove(tx, ty)) {
							action[tx][ty] = 3;
							continue;
						}
						else if (tif.getPlayerIndex(tx, ty) != -1) {
							continue;
						}
						else {
							this.action[tx][ty] = 1;
						}
					}
				}
				else {
					this.action[tx][ty] = 4;
				}

				color      =  action[tx][ty] == 1 ? 0x660000ff : 0x66ff0000;

				int left = tx * this.cell;
				int top = ty * this.cell;

				// マスに色をつける
				shape.getPaint().setColor(color);
				shape.setBounds(left + 2, top + 2, left + this.cell - 4, top + this.cell - 4);
				shape.draw(canvas);
			}
		}
	}

	/**
	 * Draws up to four images along the facing in player[id][2]; any facing other than 0, 90 or
	 * 180 is treated as left. Off-board cells are skipped without ending the loop.
	 */
	private void showSkillShot(Canvas canvas, int id) {
		int bombCnt = 0;
		int x1 = player[id][0];
		int y1 = player[id][1];
		int type = player[id][2];
		int ax1;
		int ay1;

		// The source rectangle takes the size of bitmaps[0] for every image drawn.
		Rect src = new Rect(0, 0, this.bitmaps[0].getWidth(), this.bitmaps[0].getHeight());

		for (int skillCount=0; skillCount<4; skillCount++) {
			switch (type) {
			// 向いている方向へ4マス先まで着弾する
			case 0:
				ax1 = x1;
				ay1 = y1 - (skillCount + 1);
				bombCnt = 0;
				break;
			case 90:
				ax1 = x1 + (skillCount + 1);
				ay1 = y1;
				bombCnt = 2;
				break;
			case 180:
				ax1 = x1;
				ay1 = y1 + (skillCount + 1);
				bombCnt = 4;
				break;
			default:
				ax1 = x1 - (skillCount + 1);
				ay1 = y1;
				bombCnt = 6;
				break;
			}

			if (ax1 >= 0 && ax1 < this.col && ay1 >= 0 && ay1 < this.row) {
				// 向きごとに2枚の画像を交互に使う
				if (skillCount % 2 == 0) {
					// Image index is the direction base plus 1 on even steps; for facing 90 the
					// four steps use 3, 2, 3, 2.
					bombCnt++;
				}

				int enemyIndex1 = tif.getEnemyIndex(id, ax1, ay1);

				// Reports every enemy in the line, but only in the first frame, because showSkill
				// is set only after the loop.
				if (!showSkill[id] && enemyIndex1 != -1) {
					tif.showPlayerDamageSkill(id, enemyIndex1);
				}

				Rect dst = new Rect(0, 0, this.cell, this.cell);
				dst.offset(ax1 * this.cell, ay1 * this.cell);
				canvas.drawBitmap(this.bitmaps[bombCnt], src, dst, null);
			}
		}

		if (!showSkill[id]) {
			showSkill[id] = true;
		}
	}
}
