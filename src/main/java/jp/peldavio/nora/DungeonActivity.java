/*
 * Runs a timed dungeon crawl on a 20×20 tile grid: game settings arrive first through Core2, then
 * each area's collider grid and its two images are fetched, treasure and the start tile are
 * placed, and the inner view draws the scene. Arrow buttons, flicks and taps each post a direction
 * to the view's move Handler, which steps the character or scrolls the 840-pixel map once per tick
 * and checks the grid for walls, treasure, stairs and black holes. A second Handler counts the
 * total time down once per second and shrinks the cloud overlay. Treasure, black holes, running
 * out of time and battle outcomes end the run: an encoded result request goes out, and the screen
 * closes only once the result dialog is dismissed and the reply has arrived. Shared fields such as
 * moveLock, timeState and the character and canvas coordinates tie these paths together, and
 * dialogs set the lock before they wait for the player.
 */
package jp.peldavio.nora;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import jp.peldavio.common.BaseActivity;
import jp.peldavio.common.Core2;
import jp.peldavio.common.SoundLite;
import jp.peldavio.common.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*********************************************************************************
 * ダンジョン
 ********************************************************************************/
public class DungeonActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		GestureDetector.OnGestureListener, Core2.CoreInterface {

	/** チュートリアル判定 */
	private boolean tutorial = true;
	/** サウンドエフェクト */
	private boolean flagSe = true;
	/** 結果送信判定 */
	private boolean sendResult = false;
	/** ダイアログ終了判定 */
	private boolean dismissDialog = false;
	/** 結果 (1=宝 / 2=ブラックホール / 3=時間切れ / 4=戦闘で死亡 / 5=ミミックに負ける / 6=空の宝) */
	private int result = 3;
	/** 終了後に戻るURL */
	private String backUrl;
	/** 顧客ID */
	private int customerId;

	/** Core */
	private Core2 core;
	/** タッチイベント */
	private GestureDetector gestureDetector;
	/** メインビュー */
	private DungeonMainView mainView = null;
	/** 戦闘アニメーション1 */
	private AlphaAnimation battleAlphaStart = null;
	/** 戦闘アニメーション2 */
	private AlphaAnimation battleAlphaEnd = null;
	/** 進行状況ダイアログ */
	private ProgressDialog progressDialog;
	/** SoundLite */
	private SoundLite sound;

	/** 表示幅 */
	private int displayWidth;
	/** キャンバス幅 (ピクセル) */
	private final static int canvasWidthPx = 336;
	/** キャンバス高さ (ピクセル) */
	private final static int canvasHeightPx = 420;
	/** マップ数値計算用 (ピクセル) */
	private final static int mapSizePx = 840;
	/** タイル数値計算用 (ピクセル) */
	private final static int tipSizePx = 42;
	/** キャンバス左端座標の最大値 */
	private final static int canvasLeftMax = 504;
	/** キャンバス上端座標の最大値 */
	private final static int canvasTopMax = 420;
	/** キャンバス幅 (ディスプレイサイズ対応) */
	private int canvasWidth;
	/** キャンバス高さ (ディスプレイサイズ対応) */
	private int canvasHeight;
	/** タイルサイズ (ディスプレイサイズ対応) */
	private int tipSize;
	/** 表示倍率計算用 */
	private float pxScale;
	/** キャラ1回の移動量 (ディスプレイサイズ対応) */
	private static int charMovePx;
	/** キャンバス1回の移動量 (ディスプレイサイズ対応) */
	private static int canvasMovePx;
	/** キャラ当たり判定用 (ディスプレイサイズ対応) */
	private int hitSize;
	/** handlerの間隔、速度 */
	private static int handlerInterval;

	/** マップ左端X座標 */
	private int canvasLeft = 0;
	/** マップ上端Y座標 */
	private int canvasTop = 0;
	/** キャラ初期位置左端X座標 */
	private int charLeft = 0;
	/** キャラ初期位置上端Y座標 */
	private int charTop = 0;
	/** キャラ左端X座標の最大値 */
	private int charLeftMax = 0;
	/** キャラ上端Y座標の最大値 */
	private int charTopMax = 0;

	/** 行列のインデックス (JSONデータをmapデータに変換したもの) */
	private int matrix[][] = new int[20][20];

	/** 次画面方向 (0=ダンジョン初期ポイント / 1=上画面へ / 2=下画面へ / 3=左画面へ / 4=右画面へ) */
	private int changeAreaDirection2 = 0;
	/** キャラ初期位置上端Y座標 (changeAreaCheckで使用) */
	private int charTop2 = 0;
	/** キャラ初期位置左端X座標 (changeAreaCheckで使用) */
	private int charLeft2 = 0;
	/** マップ上端Y座標 (changeAreaCheckで使用) */
	private int canvasTop2 = 0;
	/** マップ左端X座標 (changeAreaCheckで使用) */
	private int canvasLeft2 = 0;
	/** 現在のマップエリア番号 */
	private int mapArea = 0;
	/** マップ前画面方向 (0=ダンジョン初期ポイント / 1=上画面へ / 2=下画面へ / 3=左画面へ / 4=右画面へ) */
	private int changeAreaDirection = 0;
	/** キャラの向き (1=上 / 2=下 / 3=左 / 4=右) */
	private int charDirection = 2;
	/** キャラの歩き方 (0～4) */
	private int charMotion = 1;
	/** DungeonMainView handlerのカウント */
	private int handlerCount = 0;

	/** 宝表示率 */
	private int treasure_percent = 30;
	/** 1画面の宝最大数 */
	private int treasure_max = 3;
	/** ブラックホール率 */
	private int blackhole_percent = 0;
	/** ゲーム全体の制限時間 */
	private int alltime = 130;
	/** 火の数 */
	private int firesize = 16;
	/** ゲーム全体の時間状態 (0=停止中 / 1=動作中) */
	private int timeState = 0;

	/** 敵表示率 */
	private int enemy_percent = 7;
	/** 戦闘の最大回数 */
	private int battle_max = 3;

	/** ワールド */
	private int world = 1;
	/** エリア数 */
	private int area_max = 10;

	/** 全経験値 */
	private int allExp = 0;
	/** ミミックマンか */
	private int mimic = 0;
	/** 戦闘回数 */
	private int battle = 0;

	/** 職業No */
	private int occupation_no = 0;
	/** 宝で手に入れた全ゴールド */
	private int allGold = 0;
	/** 経験値上限 */
	private int exp_max = 0;
	/** ゴールド上限 */
	private int gold_max = 0;

	/** 火が減る間隔 */
	private int fireInterval = 9;
	/** ダンジョンの階 */
	private int basement = 1;

	/** 各階の最大宝数 */
	private int[] treasureMax = new int[11];
	/** 各階の宝表示率 */
	private int[] treasurePercent = new int[11];
	/** 宝の種類率 (0=アイテム / 1=空っぽ / 2=ミミックマン) */
	private int[] itemsPercent = new int[4];

	/** タッチ開始時のX座標 (フリック用) */
	private int gestureX = 0;
	/** タッチ開始時のY座標 (フリック用) */
	private int gestureY = 0;

	/** 移動ボタン、フリックのロック */
	private int moveLock = 0; // 1=ボタンロック実行 / 9=ボタンを離した場合 / それ以外=ボタンロック解除

	/** ゲームのID */
	private int gameId = 0;
	/** 使用キャラ */
	private String char_num = "1-1";
	/** バトルリクエストのJSON */
	private String jsonUrlBattle = "";

	/** 倒した敵と数 */
	private HashMap<String, Integer> enemies = new HashMap<>();

	/** キャラの画像 */
	private Bitmap charBitmap;
	/** 宝の画像 */
	private Bitmap treasureBitmap;
	/** キャラの切り替えRect */
	private Rect charSrc = new Rect(0, 0, tipSizePx, tipSizePx);
	/** キャラのRect (ディスプレイサイズ対応) */
	private Rect charDst;
	/** 宝の切り替えRect1 */
	private Rect treasureSrc1 = new Rect(0, 0, tipSizePx, tipSizePx);
	/** 宝の切り替えRect2 */
	private Rect treasureSrc2 = new Rect(tipSizePx, 0, tipSizePx * 2, tipSizePx);


	/**
	 * Whole map background in map pixels; draw shows only a 336×420 window of it at
	 * canvasLeft/canvasTop, and changeArea recycles it for each new area.
	 */
	private Bitmap baseBitmap; // ベースビットマップ
	/**
	 * Foreground image, painted onto layerCanvas after the treasure sprites so it covers them
	 * where it is opaque.
	 */
	private Bitmap fgBitmap; // 前景ビットマップ
	/**
	 * Cloud overlay drawn last; setFilterBitmap swaps in a lower level as fire runs out.
	 */
	private Bitmap filterBitmap; // 雲ビットマップ
	/**
	 * Transparent 840×840 layer holding the treasure sprites and the foreground; it is drawn over
	 * the character, so scenery can hide the sprite.
	 */
	private Bitmap layerBitmap; // 透明レイヤー
	/**
	 * Wraps layerBitmap; it is null between changeArea and the arrival of the next collider JSON.
	 */
	private Canvas layerCanvas;
	/**
	 * Screen-side target rectangle, canvasWidth×canvasHeight; every map-pixel source rectangle is
	 * scaled into it.
	 */
	private Rect dst;

	/**
	 * Window into the cloud image, set by setFilterSrc; until then it is null, and
	 * Canvas.drawBitmap then draws the whole cloud bitmap.
	 */
	private Rect filterSrc;

	/** マップビュー */
	private class DungeonMainView extends View {
		/**
		 * Sprite that replaces charBitmap when a black hole swallows the character; setMainView
		 * loads it.
		 */
		Bitmap blackBitmap;

		/**
		 * Each constructor ends in initView, so the view takes focus however it is created;
		 * setMainView uses only this one.
		 */
		public DungeonMainView(Context context) {
			super(context);
			initView();
		}

		public DungeonMainView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView();
		}

		public DungeonMainView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initView();
		}

		private void initView() {
			setAlpha(0.99f);
			// フォーカスを当てる
			setFocusable(true);
			// Focus is requested so the view, not a button, receives input first.
			this.requestFocus();
		}

	    /**
	     * Only marks the view dirty; the actual painting happens later in draw, on the UI thread.
	     */
	    public void drawCanvas() {
	    	invalidate();
	    }

		/* View が再描画される度に呼ばれる : Canvasを取得 */
		@Override
		public void draw(Canvas canvas) {
			// Layers are drawn in a fixed order: map, character, treasure/foreground layer, then
			// clouds. Swapping the last two would hide the cloud effect.
			super.draw(canvas);
			try {
				// Source window in map pixels. For example, with canvasLeft 84 and canvasTop 0 it
				// is (84,0)-(420,420), scaled onto the full view.
				Rect src = new Rect(canvasLeft, canvasTop, canvasLeft + canvasWidthPx, canvasTop + canvasHeightPx);
				if (baseBitmap != null) {
					canvas.drawBitmap(baseBitmap, src, dst, null);
				}
				if (charBitmap != null) {
					canvas.drawBitmap(charBitmap, charSrc, charDst, null);
				}
				if (layerBitmap != null) {
					canvas.drawBitmap(layerBitmap, src, dst, null);
				}
				if (filterBitmap != null) {
					canvas.drawBitmap(filterBitmap, filterSrc, dst, null);
				}
			} catch (Exception e) {
				// Any exception while drawing is only printed, so that frame may be left partly
				// drawn.
				e.printStackTrace();
			}
		}

		// 判定用 キャラ位置からマップのタイル位置を取得
		public boolean checkMove(int x, int y, int canvasX, int canvasY) {
			// Maps a probe point given in screen pixels to a grid cell. It multiplies by pxScale,
			// adds the canvas offset in map pixels and divides by 42. Example at displayWidth 720:
			// x=360, pxScale≈0.4667, canvasX=84 gives 168+84=252, and 252/42 is column 6. It
			// returns true when the cell can be entered and false when movement must stop.
			int _x;
			int _y;
			// A probe exactly on the last screen column or row is forced to cell 19 instead of
			// being computed.
			if (x == charLeftMax) {
				_x = 19;
			} else {
				_x = (int) (((float) x * pxScale + (float) canvasX) / (float) tipSizePx);
			}

			if (y == charTopMax) {
				_y = 19;
			} else {
				_y = (int) (((float) y * pxScale + (float) canvasY) / (float) tipSizePx);
			}
			// Probes just past the far edge can reach index 20, so both indices are clamped to 19
			// to stay inside matrix.
			if (_x >= 20) {
				_x = 19;
			}
			if (_y >= 20) {
				_y = 19;
			}

			// Cell 8 is treasure. Movement and the timer stop, the opened sprite (treasureSrc2) is
			// painted with the foreground redrawn above it, and the cell becomes 1 so it now
			// blocks.
			if (matrix[_y][_x] == 8) { // 宝
				moveStopClick(null);
				// 画面に宝のビットマップを描く
				Rect src = new Rect(_x * tipSizePx, _y * tipSizePx, (_x + 1) * tipSizePx, (_y + 1) * tipSizePx);
				// Despite its name, src here is the destination cell on the 840-pixel layer.
				layerCanvas.drawBitmap(treasureBitmap, treasureSrc2, src, null);
				layerCanvas.drawBitmap(fgBitmap, 0, 0, null);
				matrix[_y][_x] = 1;
				// 通常
				int item = getItem();
				// getItem picks the outcome. 1 gives result 6 (empty), 2 sets mimic so the dialog
				// leads to a battle and no result is sent yet, and anything else gives result 1.
				if (item == 1) {
					showTreasureMessage(getString("field_treasure_message1"), 6);
				} else if (item == 2) {
					mimic = 1;
					showTreasureMessage(getString("field_treasure_message2"), 0);
				} else {
					startSe("se13", 1f);
					showTreasureMessage(getString("dungeon_treasure_message1"), 1);
				}
				return false;
			} else if (matrix[_y][_x] == 1) { // 禁止
				// Cell 1 blocks. moveStop switches the loop to idle (what 0), so the sprite keeps
				// animating in place.
				moveStop();
				return false;
			} else if (matrix[_y][_x] == 10) { // 階段
				// Cell 10 is stairs; changeBasementCheck ignores it unless the timer is running.
				changeBasementCheck();
				return false;
			} else if (matrix[_y][_x] == 11) { // ブラックホール
				// Roll is 1 to 99, and the hole triggers only when it is at most
				// blackhole_percent. At 0 it never triggers; at 30, 30 of the 99 values trigger
				// it.
				int random = new Random(System.currentTimeMillis()).nextInt(99) + 1;
				if (random > blackhole_percent) {
					return true;
				}
				// Stops without the idle restart, so the swallowed sprite stays still. The cell is
				// then set to 1 so it cannot trigger again, and result 2 is reported.
				moveStop2();
				charBitmap = blackBitmap;
				charSrc = new Rect(0, 0, tipSizePx, tipSizePx);
				matrix[_y][_x] = 1;
				drawCanvas();

				showTreasureMessage(getString("dungeon_treasure_message2"), 2);
				return false;
			}
			return true;
		}

		// Bitmapの切り替えRectを取得
		public void setCharRect() {
 			// The sprite sheet holds 42-pixel frames three per row, and each direction uses four
 			// frames in reading order: down is frames 0–3, up 4–7, right 8–11, left 12–15.
 			// charMotion 0 matches no case, so the previous frame is kept for that tick.
 			switch (charDirection) {
			case 1:
				switch (charMotion) {
				case 1:
					charSrc = new Rect(tipSizePx, tipSizePx, tipSizePx * 2, tipSizePx * 2);
					break;
				case 2:
					charSrc = new Rect(tipSizePx * 2, tipSizePx, tipSizePx * 3, tipSizePx * 2);
					break;
				case 3:
					charSrc = new Rect(0, tipSizePx * 2, tipSizePx, tipSizePx * 3);
					break;
				case 4:
					charSrc = new Rect(tipSizePx, tipSizePx * 2, tipSizePx * 2, tipSizePx * 3);
					break;
				}
				break;
			case 2:
				switch (charMotion) {
				case 1:
					charSrc = new Rect(0, 0, tipSizePx, tipSizePx);
					break;
				case 2:
					charSrc = new Rect(tipSizePx, 0, tipSizePx * 2, tipSizePx);
					break;
				case 3:
					charSrc = new Rect(tipSizePx * 2, 0, tipSizePx * 3, tipSizePx);
					break;
				case 4:
					charSrc = new Rect(0, tipSizePx, tipSizePx, tipSizePx * 2);
					break;
				}
				break;
			case 3:
				switch (charMotion) {
				case 1:
					charSrc = new Rect(0, tipSizePx * 4, tipSizePx, tipSizePx * 5);
					break;
				case 2:
					charSrc = new Rect(tipSizePx, tipSizePx * 4, tipSizePx * 2, tipSizePx * 5);
					break;
				case 3:
					charSrc = new Rect(tipSizePx * 2, tipSizePx * 4, tipSizePx * 3, tipSizePx * 5);
					break;
				case 4:
					charSrc = new Rect(0, tipSizePx * 5, tipSizePx, tipSizePx * 6);
					break;
				}
				break;
			case 4:
				switch (charMotion) {
				case 1:
					charSrc = new Rect(tipSizePx * 2, tipSizePx * 2, tipSizePx * 3, tipSizePx * 3);
					break;
				case 2:
					charSrc = new Rect(0, tipSizePx * 3, tipSizePx, tipSizePx * 4);
					break;
				case 3:
					charSrc = new Rect(tipSizePx, tipSizePx * 3, tipSizePx * 2, tipSizePx * 4);
					break;
				case 4:
					charSrc = new Rect(tipSizePx * 2, tipSizePx * 3, tipSizePx * 3, tipSizePx * 4);
					break;
				}
				break;
			}
			// Destination is in screen pixels, using the character's current screen position.
			charDst = new Rect(charLeft, charTop, charLeft + tipSize, charTop + tipSize);
		}

		// 雲フィルターの中心をキャラの位置に合わせる
		public void setFilterSrc() {
			// Moves the cloud window opposite to the character so the fixed clear area in the
			// cloud image follows it; 21 is half a 42-pixel tile and aims at the tile's centre.
			// Example: charTop 450 at pxScale≈0.4667 gives 630-210-21=399.
			int top = (int) (630.0f - (float) charTop * pxScale - 21.0f);
			int left = (int) (480.0f - (float) charLeft * pxScale - 21.0f);
			filterSrc = new Rect(left, top, left + canvasWidthPx, top + canvasHeightPx);
		}

		/**
		 * Moving up goes through up to four stages. The character walks while it stays at or below
		 * screen row 5, then the map scrolls, then the character walks on to the screen top, and
		 * at the map top an area change is offered. It returns true to keep the loop stepping and
		 * false to stop it.
		 */
		public boolean moveUp() {
			charDirection = 1;

			// Two probes, hitSize in from each side of the leading edge, let the sprite slip past
			// corners that only graze it.
			if (charTop - (charMovePx) >= (tipSize * 5)) { // キャラの移動
				if (checkMove(charLeft + (hitSize), charTop - (charMovePx), canvasLeft, canvasTop) && checkMove(charLeft + tipSize - (hitSize), charTop - (charMovePx), canvasLeft, canvasTop)) {

					charTop = charTop - (charMovePx);
					// moveLock 9 means the button was released, so the step that lands exactly on
					// a tile boundary ends the move. This is why onCreate makes the step sizes
					// divide the tile size.
					if ((moveLock == 9) && ((charTop % tipSize) == 0)) {
						return false;
					}
				} else {
					return false;
				}
			} else { // キャンバスの移動
				// canvasTop is in map pixels and runs from 0 to canvasTopMax, 420 (20 rows of 42
				// minus a 10-row window).
				if (canvasTop - canvasMovePx >= 0) {
					if (checkMove(charLeft + hitSize, charTop, canvasLeft, canvasTop - canvasMovePx) && checkMove(charLeft + tipSize - (hitSize), charTop, canvasLeft, canvasTop - canvasMovePx)) {

						canvasTop = canvasTop - canvasMovePx;

						if ((moveLock == 9) && ((canvasTop % tipSizePx) == 0)) {
							return false;
						}
					} else {
						return false;
					}
				} else {
					if (charTop - (charMovePx) >= 0) { // キャラの移動
						if (checkMove(charLeft + hitSize, charTop - (charMovePx), canvasLeft, canvasTop) && checkMove(charLeft + tipSize - (hitSize), charTop - (charMovePx), canvasLeft, canvasTop)) {

							charTop = charTop - (charMovePx);
							if ((moveLock == 9) && ((charTop % tipSize) == 0)) {
								return false;
							}
						} else {
							return false;
						}
					} else {  // 現在マップの端まで来た場合は次画面比較
						// 次画面がどの画面かを検知し次画面の向きを決定
						if (changeAreaDirection != 2) {
							// The arrival position is stashed and applied only if the player
							// accepts the dialog. The new area starts at the bottom edge, and
							// recvJsonMap later replaces the horizontal position from the entry
							// marker. When this area was entered moving down (2), no change is
							// offered, and the character just rests against the edge while the
							// loop keeps ticking.
							changeAreaDirection2 = 1;
							charTop2 = charTopMax;
							charLeft2 = tipSize * 4;
							canvasTop2 = canvasTopMax;
							canvasLeft2 = canvasLeft;
							changeAreaCheck();
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * Mirror of moveUp: probes sit below the sprite's bottom edge, screen row 5 is again where
		 * scrolling takes over, and the far bound is charTopMax.
		 */
		public boolean moveDown() {
			charDirection = 2;

			if (charTop + (charMovePx) <= (tipSize * 5)) { // キャラの移動
				if (checkMove(charLeft + (hitSize), charTop + tipSize + (charMovePx), canvasLeft, canvasTop) && checkMove(charLeft + tipSize - (hitSize), charTop + tipSize + (charMovePx), canvasLeft, canvasTop)) {

					charTop = charTop + (charMovePx);
					if ((moveLock == 9) && ((charTop % tipSize) == 0)) {
						return false;
					}
				} else {
					return false;
				}
			} else {
				if (canvasTop + (canvasMovePx) <= canvasTopMax) {
					if (checkMove(charLeft + hitSize, charTop + tipSize, canvasLeft, canvasTop + (canvasMovePx)) && checkMove(charLeft + tipSize - (hitSize), charTop + tipSize, canvasLeft, canvasTop + (canvasMovePx))) {

						canvasTop = canvasTop + (canvasMovePx);

						if ((moveLock == 9) && ((canvasTop % tipSizePx) == 0)) {
							return false;
						}
					} else {
						return false;
					}
				} else {
					if (charTop + (charMovePx) <= charTopMax) { // キャラの移動
						if (checkMove(charLeft + hitSize, charTop + tipSize + (charMovePx), canvasLeft, canvasTop) && checkMove(charLeft + tipSize - (hitSize), charTop + tipSize + (charMovePx), canvasLeft, canvasTop)) {

							charTop = charTop + (charMovePx);
							if ((moveLock == 9) && ((charTop % tipSize) == 0)) {
								return false;
							}
						} else {
							return false;
						}
					} else {  // 現在マップの端まで来た場合は次画面比較
						// 次画面がどの画面かを検知し次画面の向きを決定
						if (changeAreaDirection != 1) {
							// The new area is entered from its top with the map scrolled fully up;
							// no change is offered if this area was entered moving up (1).
							changeAreaDirection2 = 2;
							charTop2 = 0;
							charLeft2 = tipSize * 4;
							canvasTop2 = 0;
							canvasLeft2 = canvasLeft;
							changeAreaCheck();
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * Horizontal mirror of moveUp, with screen column 4 as the point where the map starts
		 * scrolling; canvasLeft runs from 0 to canvasLeftMax, 504.
		 */
		public boolean moveLeft() {
			charDirection = 3;

			if (charLeft - (charMovePx) >= (tipSize * 4)) { // キャラの移動
				if (checkMove(charLeft - (charMovePx), charTop + hitSize, canvasLeft, canvasTop) && checkMove(charLeft - (charMovePx), charTop + tipSize - (hitSize), canvasLeft, canvasTop)) {

					charLeft = charLeft - (charMovePx);
					if ((moveLock == 9) && ((charLeft % tipSize) == 0)) {
						return false;
					}
				} else {
					return false;
				}
			} else {
				if (canvasLeft - (canvasMovePx) >= 0) {
					if (checkMove(charLeft, charTop + hitSize, canvasLeft - (canvasMovePx), canvasTop) && checkMove(charLeft, charTop + tipSize - (hitSize), canvasLeft - (canvasMovePx), canvasTop)) {

						canvasLeft = canvasLeft - (canvasMovePx);

						if ((moveLock == 9) && ((canvasLeft % tipSizePx) == 0)) {
							return false;
						}
					} else {
						return false;
					}
				} else {
					if (charLeft - (charMovePx) >= 0) { // キャラの移動
						if (checkMove(charLeft - (charMovePx), charTop + hitSize, canvasLeft, canvasTop) && checkMove(charLeft - (charMovePx), charTop + tipSize - (hitSize), canvasLeft, canvasTop)) {

							charLeft = charLeft - (charMovePx);
							if ((moveLock == 9) && ((charLeft % tipSize) == 0)) {
								return false;
							}
						} else {
							return false;
						}
					} else {  // 現在マップの端まで来た場合は次画面比較
						// 次画面がどの画面かを検知し次画面の向きを決定
						if (changeAreaDirection != 4) {
							// The new area is entered at its right edge with the map scrolled
							// fully right; recvJsonMap replaces the row from the entry marker.
							changeAreaDirection2 = 3;
							charTop2 = tipSize * 5;
							charLeft2 = charLeftMax;
							canvasTop2 = canvasTop;
							canvasLeft2 = canvasLeftMax;
							changeAreaCheck();
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * Horizontal mirror of moveDown; probes sit just right of the sprite's right edge.
		 */
		public boolean moveRight() {
			charDirection = 4;

			if (charLeft + (charMovePx) <= (tipSize * 4)) { // キャラの移動
				if (checkMove(charLeft + tipSize + (charMovePx), charTop + hitSize, canvasLeft, canvasTop) && checkMove(charLeft + tipSize + (charMovePx), charTop + tipSize - (hitSize), canvasLeft, canvasTop)) {

					charLeft = charLeft + (charMovePx);
					if ((moveLock == 9) && ((charLeft % tipSize) == 0)) {
						return false;
					}
				} else {
					return false;
				}
			} else {
				if (canvasLeft + (canvasMovePx) <= canvasLeftMax) {
					if (checkMove(charLeft + tipSize, charTop + hitSize, canvasLeft + (canvasMovePx), canvasTop) && checkMove(charLeft + tipSize, charTop + tipSize - (hitSize), canvasLeft + (canvasMovePx), canvasTop)) {

						canvasLeft = canvasLeft + (canvasMovePx);

						if ((moveLock == 9) && ((canvasLeft % tipSizePx) == 0)) {
							return false;
						}
					} else {
						return false;
					}
				} else {
					if (charLeft + (charMovePx) <= charLeftMax) { // キャラの移動
						if (checkMove(charLeft + tipSize + (charMovePx), charTop + hitSize, canvasLeft, canvasTop) && checkMove(charLeft + tipSize + (charMovePx), charTop + tipSize - (hitSize), canvasLeft, canvasTop)) {

							charLeft = charLeft + (charMovePx);
							if ((moveLock == 9) && ((charLeft % tipSize) == 0)) {
								return false;
							}
						} else {
							return false;
						}
					} else {  // 現在マップの端まで来た場合は次画面比較
						// 次画面がどの画面かを検知し次画面の向きを決定
						if (changeAreaDirection != 3) {
							// The new area is entered at its left edge; no change is offered if
							// this area was entered moving left (3).
							changeAreaDirection2 = 4;
							charTop2 = tipSize * 5;
							charLeft2 = 0;
							canvasTop2 = canvasTop;
							canvasLeft2 = 0;
							changeAreaCheck();
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * Removes every message the move loop can post (0 idle, 1–4 directions), so at most one
		 * loop runs after a new direction is posted.
		 */
		public void stopHandler() {
			if (moveHandler != null) {
				moveHandler.removeMessages(0);
				moveHandler.removeMessages(1);
				moveHandler.removeMessages(2);
				moveHandler.removeMessages(3);
				moveHandler.removeMessages(4);
			}
		}

		/**
		 * Each message is one tick, re-posted every handlerInterval ms. what 0 idles in place, and
		 * 1 to 4 move up, down, left or right.
		 */
		private Handler moveHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// handlerCount runs 1 to 7 and then resets, so charMotion advances once every
				// seven ticks.
				handlerCount++;
				boolean ret = true;
				if (handlerCount == 7) {
					handlerCount = 0;
				} else if (handlerCount == 1) {
					charMotion++;
					if (charMotion == 5) {
						charMotion = 0;

						// 移動中は一定確率で戦闘開始
						if (msg.what != 0) {
							// An encounter is rolled only once per full walk cycle and only while
							// moving. The roll is 1 to 99 and must be below enemy_percent, so with
							// 7, six of the 99 values start a battle.
							int random = new Random(System.currentTimeMillis()).nextInt(99) + 1;
							if (random < enemy_percent) {
								// battle only grows here, so once it equals battle_max no further
								// random battles occur.
								if (battle != battle_max) {
									moveLock = 1;
									battle++;
									moveStopClick(null);
									startBattle();
									return;
								}
							}
						}
					}
				}

				// A fresh Message is needed because the one being handled is still in use by the
				// Looper.
				Message sendMsg = new Message();
				switch (msg.what) {
				case 1: // 上
					ret = moveUp();
					sendMsg.what = 1;
					break;
				case 2: // 下
					ret = moveDown();
					sendMsg.what = 2;
					break;
				case 3: // 左
					ret = moveLeft();
					sendMsg.what = 3;
					break;
				case 4: // 右
					ret = moveRight();
					sendMsg.what = 4;
					break;
				default:
					sendMsg.what = 0;
					break;
				}
				// After a successful step the sprite frame, cloud window and view are updated and
				// the same direction is scheduled again.
				if (ret) {
					setCharRect();
					setFilterSrc();
					drawCanvas();
					this.sendMessageDelayed(sendMsg, handlerInterval);
				} else {
					// After a release the loop does not end. It drops back to idle, which keeps
					// animating.
					if (moveLock == 9) {
						moveLock = 0;
						drawCanvas();
						sendMsg.what = 0;
						this.sendMessageDelayed(sendMsg, handlerInterval);
					} else {
						// Any other stop ends the loop with a bump sound. Dialogs clear flagSe, so
						// stops caused by them stay silent.
						if (flagSe) {
							startSe("se108", 1.0f);
						}
					}
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("Dungeon: onCreate()");

	    // 通信用変数の初期化
		core = new Core2(this);

		Intent intent = getIntent();
		tutorial = intent.getBooleanExtra("tutorial", false);
		customerId = intent.getIntExtra("customerId", 0);

		// 表示幅を取得する
        SharedPreferences preferences = getSharedPreferences("frame", 0);
        // A missing preference gives 0, and every size derived below would then be 0.
        displayWidth = preferences.getInt("displayWidth", 0);

		// Layoutの指定
		setContentView(getId("activity_dungeon", "layout"));

	    // フォントを設定する
	    this.changeFont();

		setupLoading();
		showLoading();

		// URL取得
		String jsonUrl = "http://dungeon-server.example/member/dan3/data/dan/dan" + customerId + ".json";
		// Battle data address for this customer, handed to the battle screen in startBattleFinish.
		jsonUrlBattle = "http://dungeon-server.example/member/dan3/data/battle/battle" + customerId + ".json";

		/*
		 * サイズ指定関連の処理
		 */
		// キャンバス幅の設定
		tipSize = displayWidth / 8;
		// The view is 8×10 tiles, and the character starts at column 4, row 5. pxScale converts
		// screen pixels to map pixels. At displayWidth 720: tipSize 90, view 720×900, pxScale
		// 420/900≈0.4667.
		canvasWidth = tipSize * 8;
		canvasHeight = tipSize * 10;
		charLeft = tipSize * 4;
		charTop = tipSize * 5;
		charLeftMax = canvasWidth - tipSize;
		charTopMax = canvasHeight - tipSize;
		pxScale = canvasHeightPx / (float)canvasHeight;

		// Character steps are about displayWidth/120 screen pixels and map scrolls about
		// displayWidth/360 map pixels, at least 1. At 720 these are 6 and 2.
		charMovePx = Math.max(1, (int) ((displayWidth) / 120f));
		canvasMovePx = Math.max(1, (int) ((displayWidth) / 360f));

		// タイルサイズで割り切れるようにcharMovePxを変更
		if ((tipSize % charMovePx) != 0) {
			// Raises charMovePx until it divides tipSize, so tile-aligned stops are reached
			// exactly. Example at 1000: tipSize 125, step 8 is tried up to 25, which divides.
			// After 20 tries without a divisor the step is left 20 higher.
			for (int i = 0; i < 20; i++) {
				int tmp = charMovePx + 1;
				if ((tipSize % tmp) == 0) {
					charMovePx = tmp;
					break;
				}
				charMovePx = tmp;
			}
		}

		// タイルサイズで割り切れるようにcanvasMovePxを変更
		if ((tipSizePx % canvasMovePx) != 0) {
			// Same search for scroll steps against the 42-pixel tile. Example at 1440: 4 becomes
			// 6.
			for (int i = 0; i < 20; i++) {
				canvasMovePx++;
				if ((tipSizePx % canvasMovePx) == 0) {
					break;
				}
			}
		}

		// One millisecond between ticks, so speed depends mostly on how quickly the Looper runs
		// the messages.
		handlerInterval = 1;
		// Probe inset of four steps, e.g. 24 pixels at step size 6.
		hitSize = (int) ((float) charMovePx * 4);

		dst = new Rect(0, 0, canvasWidth, canvasHeight);

	    // ジェスチャー関連の初期化
		gestureDetector = new GestureDetector(this, this);
		// アニメーションの初期化
	    battleAlphaStart = new AlphaAnimation(0.0f, 0.8f);
	    // Fade-in and fade-out of 250 ms each; startBattle alternates them twice.
	    battleAlphaStart.setDuration(250);
	    battleAlphaEnd = new AlphaAnimation(0.8f, 0.0f);
	    battleAlphaEnd.setDuration(250);
		// 宝のbitmap
		treasureBitmap = BitmapFactory.decodeResource(getResources(), getId("game_treasure", "drawable"));
		// 雲のBitmap
		filterBitmap = BitmapFactory.decodeResource(getResources(), getId("dungeon_cloud_lv15", "drawable"));

		// 音楽の初期化
		sound = this.getSound(); // must.
		// Sounds are loaded here so startSe can play them later without delay.
		sound.loadSe(getId("se11", "raw"));
		sound.loadSe(getId("se13", "raw"));
		sound.loadSe(getId("se16", "raw"));
		sound.loadSe(getId("se108", "raw"));

		// ゲーム基本情報を取得
		core.sendRequest(1, jsonUrl);
	}

	/* フォントを変更する */
	private void changeFont() {
	    // フォントを設定する
	    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/logo_type_gothic.otf");
	    // Without a typeface the views keep their default font.
	    if (typeface == null) {
	    	return;
	    }
	    // ViewにFontを設定する
	    this.setTypeface("textViewGameStart", typeface);
	    this.setTypeface("textViewDungeonBasement", typeface);
	    this.setTypefaceButton("buttonPause", typeface);
	}

	private void setTypefaceButton(String s, Typeface t) {
		try {
			// The cast or lookup may fail for a view that is not a Button; the error is printed
			// and the font is skipped.
			Button b = (Button) getView(s);
			if (b != null) {
				b.setTypeface(t);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void onClickGameStart(View view) {
		// Hides the start overlay and begins the idle loop; the timer starts only with the first
		// move in onClickMove.
		setVisibility("linearLayoutGameStart", View.GONE);
		// The view may not be built yet if maps are still loading, and then nothing is started.
		if (mainView != null) mainView.moveHandler.sendEmptyMessage(0);
	}

	private void recvJsonGame(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// The settings object is itself a JSON string inside "content", so it is parsed a
			// second time.
			JSONObject content = new JSONObject(jsonObject.getString("content"));
			// A missing key throws and skips every key after it, leaving field defaults;
			// recvJsonGamePost still runs.
			battle_max = content.getInt("battle_max");
			enemy_percent = content.getInt("enemy_percent");
			alltime = content.getInt("alltime");
			world = content.getInt("world");
			area_max = content.getInt("area_max");
			blackhole_percent = content.getInt("blackhole_percent");
			occupation_no = content.getInt("occupation_no");
			exp_max = content.getInt("exp_max");
			gold_max = content.getInt("gold_max");
			gameId = content.getInt("game_id");
			// Index 0 of both floor arrays is unused; floors 1 to 10 are filled.
			treasureMax[1] = content.getInt("treasure_max1");
			treasureMax[2] = content.getInt("treasure_max2");
			treasureMax[3] = content.getInt("treasure_max3");
			treasureMax[4] = content.getInt("treasure_max4");
			treasureMax[5] = content.getInt("treasure_max5");
			treasureMax[6] = content.getInt("treasure_max6");
			treasureMax[7] = content.getInt("treasure_max7");
			treasureMax[8] = content.getInt("treasure_max8");
			treasureMax[9] = content.getInt("treasure_max9");
			treasureMax[10] = content.getInt("treasure_max10");
			treasurePercent[1] = content.getInt("treasure_percent1");
			treasurePercent[2] = content.getInt("treasure_percent2");
			treasurePercent[3] = content.getInt("treasure_percent3");
			treasurePercent[4] = content.getInt("treasure_percent4");
			treasurePercent[5] = content.getInt("treasure_percent5");
			treasurePercent[6] = content.getInt("treasure_percent6");
			treasurePercent[7] = content.getInt("treasure_percent7");
			treasurePercent[8] = content.getInt("treasure_percent8");
			treasurePercent[9] = content.getInt("treasure_percent9");
			treasurePercent[10] = content.getInt("treasure_percent10");
			// Item, empty and mimic chances are used as cumulative thresholds by getItem.
			itemsPercent[0] = content.getInt("pitem1");
			itemsPercent[1] = content.getInt("pempty");
			itemsPercent[2] = content.getInt("pmimic");
			char_num = content.getString("char_num");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		recvJsonGamePost();
	}

	private void recvJsonGamePost() {
		// 使用キャラ取得
		String[] tmp = char_num.split("-",-1);
		// char_num such as "1-1" becomes the drawable name game_char_1_1.
		String imgName = "game_char_" + tmp[0] + "_" + tmp[1];
		charBitmap = BitmapFactory.decodeResource(getResources(), getId(imgName, "drawable"));

		// Floor 1 values apply at start; changeBasementCheck updates them on each descent.
		treasure_max = treasureMax[basement];
		treasure_percent = treasurePercent[basement];
		// Integer seconds per fire level. With 130 and 16 it is 8, so the cloud shrinks whenever
		// the remaining time is a multiple of 8.
		fireInterval = alltime / firesize;

		// マップ呼び出し
		changeArea();
	}

	private void recvJsonMapPost() {
		// 素材が揃ったかチェック
		if ((baseBitmap == null) || (fgBitmap == null)) return;
		// Map JSON, background and foreground arrive separately, and each arrival calls this
		// method; it proceeds only once all three exist. Because hideLoading runs at the end,
		// later calls for the same area return early.
		if ((layerBitmap == null) || (getVisibility("linearLayoutLoading") == View.GONE)) return;

		// The foreground goes onto the layer after the treasure sprites drawn in recvJsonMap, so
		// it sits above them.
		if (layerCanvas != null) layerCanvas.drawBitmap(fgBitmap, 0, 0, null);


		// キャンバスを設置
		if (mainView == null) {
			// The first area builds the view and controls.
			setMainView();
		} else {
			// Later areas only restart the idle loop and unlock movement.
			changeAreaPost(); // 画面遷移時のみ
		}
		// Hiding the loading overlay also closes the readiness gate above.
		hideLoading();
	}

	@Override
	protected void onDestroy() {
		// Handlers are stopped before their owners are dropped, so no queued tick runs against
		// released objects.
		super.onDestroy();
		Util.log("Dungeon: onDestroy()");
		if (mainView != null) {
			mainView.blackBitmap = null;
			mainView.stopHandler();
			mainView.setOnTouchListener(null);
			mainView = null;
		}
		if (timeHandler != null) {
			timeHandler.removeMessages(1);
			timeHandler = null;
		}
		if (core != null) {
			core.remove();
			core = null;
		}
		if (sound != null) {
			sound.stopBgm();
			sound.remove();
			sound = null;
		}
		gestureDetector = null;
		baseBitmap = null;
		charBitmap = null;
		fgBitmap = null;
		treasureBitmap = null;
		filterBitmap = null;
		layerBitmap = null;
		layerCanvas = null;
		// Asks for finalization and collection after dropping the bitmap references.
		System.runFinalization();
		System.gc();
	}

	/**
	 * The battle outcome arrives here as an extra: 1 for a win, 2 for death, anything else for
	 * neither. A win adds experience and gold and counts the enemy. Beating a mimic ends the run
	 * as treasure (1); dying gives 4, or 5 against a mimic. Otherwise the run continues.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Util.log("Dungeon: onNewIntent()");
		if (sound != null) sound.startBgm(6, 1.0f);
		int result = intent.getIntExtra("result", 0);
		boolean finish = false;
		int r = 0;

		if (result == 1) { // 勝利時
			allExp = allExp + intent.getIntExtra("exp", 0);
			allGold = allGold + intent.getIntExtra("gold", 0);

			String name;
			if (mimic == 1) {
				name = getString("field_item_name7");
			} else {
				name = intent.getStringExtra("enemy_name");
			}
			// The first win against a name stores 1.
			int count = enemies.containsKey(name) ? enemies.get(name) + 1 : 1;
			enemies.put(name, count);
			// A mimic win is recorded under a fixed item name and then ends the run as a treasure
			// result.
			if (mimic == 1) {
				r = 1;
				finish = true;
			}
		} else if (result == 2) { // 死亡
			r = 4;
			finish = true;
			if (mimic == 1) r = 5;
		}
		if (finish) {
			sendResult(r);
			showResultMessage();
		} else {
			// The run continues: battle data is refreshed for the next fight, and the mimic flag
			// and movement lock are cleared.
			rewriteJson();
			mimic = 0;
			moveLock = 0;
		}
	}

	/**
	 * The Back key returns false before reaching the base class, so its default handling there is
	 * skipped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.log("Dungeon: onPause()");
		if (sound != null) sound.stopBgm();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.log("Dungeon: onResume()");
		// BGM track 6 is restarted on resume and after each battle in onNewIntent.
		if (sound != null) sound.startBgm(6, 1.0f);
	}

	private void setMainView() {
		// The view is sized canvasWidth×canvasHeight. Its touch listener passes taps and flicks to
		// the gesture detector.
		mainView = new DungeonMainView(this); // タッチ判定用
		mainView.blackBitmap = BitmapFactory.decodeResource(getResources(), getId("blackhole", "drawable"));
		LinearLayout layout = (LinearLayout) getView("linearLayoutDungeonMain");
		if (layout != null) {
			layout.addView(mainView, new LinearLayout.LayoutParams(canvasWidth, canvasHeight));
		}

		// タッチイベント
		mainView.setOnTouchListener(this);
		layout = (LinearLayout) getView("linearLayoutDungeonCtrl");
		if (layout != null) {
			// Pushes the control area 15 pixels below the map view.
			layout.setPadding(0, canvasHeight + 15, 0, 0);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout layout2 = (RelativeLayout) getView("relativeLayoutFieldButton");
		// On tablets the button group gets padding and a border and sits at the bottom. On phones
		// it sits 15 pixels below the map.
		if (Util.isTablet(getApplicationContext())) {
			if (layout2 != null) {
				layout2.setPadding(15, 15, 15, 15);
				layout2.setBackgroundResource(getId("border_field_button", "drawable"));
			}
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			params.setMargins(15, canvasHeight + 15, 0, 0);
		}
		if (layout2 != null) {
			layout2.setLayoutParams(params);
		}

		/*
		 * 画面ボタンの配置
		 *   ●
		 * ●   ●
		 *   ●
		 */
		ImageView up = (ImageView) getView("imageViewFieldButton1");
		ImageView right = (ImageView) getView("imageViewFieldButton2");
		ImageView down = (ImageView) getView("imageViewFieldButton3");
		ImageView left = (ImageView) getView("imageViewFieldButton4");

		// Builds a cross of four buttons, tall for up and down and wide for left and right. At
		// width 720: buttonWidth 108, short side 79, gap 52, m2=160, m1=94. That puts up at
		// (94,0), left at (0,94), right at (160,94) and down at (94,160).
		int buttonWidth = (int)(displayWidth * 0.15f);
		int buttonOtherWidth = (int)(buttonWidth / 168.0f * 124);
		int buttonOpacity = (int)(buttonOtherWidth * 0.66f);
		int m2 = buttonWidth + buttonOpacity;
		int m1 = (int)((buttonWidth * 2 + buttonOpacity - buttonOtherWidth) * 0.5f);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(buttonOtherWidth, buttonWidth);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(buttonWidth, buttonOtherWidth);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(buttonOtherWidth, buttonWidth);
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(buttonWidth, buttonOtherWidth);

		lp1.setMargins(m1, 0, 0, 0);
		lp2.setMargins(m2, m1, 0, 0);
		lp3.setMargins(m1, m2, 0, 0);
		lp4.setMargins(0, m1, 0, 0);
		up.setLayoutParams(lp1);
		right.setLayoutParams(lp2);
		down.setLayoutParams(lp3);
		left.setLayoutParams(lp4);

		// タッチリスナー
		up.setOnTouchListener(onTouchListener);
		right.setOnTouchListener(onTouchListener);
		down.setOnTouchListener(onTouchListener);
		left.setOnTouchListener(onTouchListener);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Main view touches go to the gesture detector; returning true keeps the rest of each gesture
	 * coming here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		v.performClick();
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Arrow buttons move while held. Press starts the move loop and release asks it to stop at the
	 * next tile. Returning true is needed so the release event is delivered.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTouchDownMove(view);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUpMove(view);
				break;
			}
			return true;
		}
	};

	private void onTouchDownMove(View v) {
		// それぞれ機能を分ける
		if (v != null) {
			// The pressed button is dimmed until release restores it.
			v.setAlpha(0.2f);
			switch (v.getId()) {
			// Button order runs clockwise (up, right, down, left) but maps to direction codes 1,
			// 4, 2, 3.
			case R.id.imageViewFieldButton1: // 上
				onClickMove(1);
				break;
			case R.id.imageViewFieldButton2: // 右
				onClickMove(4);
				break;
			case R.id.imageViewFieldButton3: // 下
				onClickMove(2);
				break;
			case R.id.imageViewFieldButton4: // 左
				onClickMove(3);
				break;
			}
		}
	}

	/**
	 * Sets moveLock to 9, so the move loop stops at the next tile boundary. It is skipped while
	 * lock 1 (dialog or battle) is held.
	 */
	private void onTouchUpMove(View v) {
		if (v != null) {
			v.setAlpha(1.0f);
		}

		// 移動がロックされていたらreturn
		if (moveLock == 1) {
			return;
		}
		moveLock = 9;
	}

	/**
	 * Starts moving in direction what (1 up, 2 down, 3 left, 4 right) unless a dialog or battle
	 * holds lock 1.
	 */
	private void onClickMove(int what) {
		if (moveLock == 1) {
			return;
		}
		// Clears a pending release so the new direction is not cut short at the next tile.
		moveLock = 0;
		if (mainView != null) {
			// The old loop is removed first, otherwise two loops would step at once.
			mainView.stopHandler();
			mainView.moveHandler.sendEmptyMessage(what);
		}

		if (timeState == 0) {
			// The countdown starts with the first move after any stop; timeState 1 prevents a
			// second timer loop.
			if (timeHandler != null) {
				timeHandler.sendEmptyMessage(1);
				timeState = 1;
			}
		}
	}

	// 移動と時間を停止する
	public void moveStopClick(View v) {
		// The click sound plays only when called from a view; code paths pass null.
		if (v != null) startSe11();
		moveStop();
		timeStop();
		timeState = 0;
	}

	// 移動と時間を停止する (再開なし)
	private void moveStop2() {
		// Unlike moveStopClick, no idle loop is posted, so the sprite freezes.
		if (mainView != null) mainView.stopHandler();
		if (timeHandler != null) timeHandler.removeMessages(1);
		timeState = 0;
	}

	// 動かないようにしたまま、続きから再開可能
	private void moveStop() {
		// Restarts as idle so animation continues and a later move resumes from here.
		if (mainView != null) {
			mainView.stopHandler();
			mainView.moveHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Only the counting message 1 is removed; movement is left alone.
	 */
	private void timeStop() { // 時間だけ停止
		if (timeHandler != null) timeHandler.removeMessages(1);
	}

	// Filterの変更
	private void setFilterBitmap(int size) {
		// Levels outside 1 to 15 are clamped. The first decrement from 16 gives 15, the level
		// already loaded in onCreate.
		if (size > 15) {
			size = 15;
		} else if (size < 1) {
			size = 1;
		}
		String tmpName = "dungeon_cloud_lv" + size;
		if(filterBitmap != null) {
			// The old image is recycled before the next decode. draw skips the overlay while the
			// field is null.
			filterBitmap.recycle();
			filterBitmap = null;
		}
		filterBitmap = BitmapFactory.decodeResource(getResources(), getId(tmpName, "drawable"));
	}

	// エリアを切り替える
	private void changeArea() {
		// Shows the loading overlay, which arms the readiness gate in recvJsonMapPost, and frees
		// the current images so draw skips them until new ones arrive.
		showLoading();

		// base, fg とりあえずリサイクル
		if (baseBitmap != null) {
			baseBitmap.recycle();
			baseBitmap = null;
		}
		if (fgBitmap != null) {
			fgBitmap.recycle();
			fgBitmap = null;
		}

		if (layerBitmap != null) {
			layerBitmap.recycle();
			layerBitmap = null;
		}
		layerCanvas = null;

		String jsonUrl;
		String imgBgUrl;
		String imgFgUrl;
		// 最大数分の画面から次にランダムマップ決定
		int area;
		// Picks another area from 1 to area_max that differs from the current one. If all 30 draws
		// equal the current area, no request is sent.
		Random random = new Random(System.currentTimeMillis());
		// 検索回数制限
		for (int i = 0; i < 30; i++) {
			area = random.nextInt(area_max) + 1;
			if (area != mapArea) {
				jsonUrl = "http://dungeon-server.example/member/html5/dan2/data/map" + world + "/" + area + "/collider.json";
				imgBgUrl = "http://dungeon-server.example/member/html5/dan2/images/map" + world + "/" + area + "/base.png";
				imgFgUrl = "http://dungeon-server.example/member/html5/dan2/images/map" + world + "/" + area + "/fg.png";

				// Three requests go out at once (collider, background, foreground); arrival order
				// does not matter because recvJsonMapPost waits for all.
				core.sendRequest(2, jsonUrl);
				core.sendRequest(3, imgBgUrl, 0);
				core.sendRequest(4, imgFgUrl, 0);

				String area3;
				// The label suffix shows the entry direction, or a plus sign for a floor's
				// starting area.
				switch (changeAreaDirection) {
				case 1:
					area3 = "\u2191";
					break;
				case 2:
					area3 = "\u2193";
					break;
				case 3:
					area3 = "\u2190";
					break;
				case 4:
					area3 = "\u2192";
					break;
				default:
					area3 = "\uff0b";
					break;
				}
				// Passed through Core2 as message 1, which recvMessage shows via updateMapNo.
				String area2 = "dan2/map" + world + "/" + area + area3;
				core.sendMessage(1, area2);
				mapArea = area;
				break;
			}
		}
	}

	// 各階層の画面名を更新(messageから受け取る)
	private void updateMapNo(String stage) {
		setText("textViewMapNo", stage);
	}

	@SuppressWarnings("unchecked")
	private void recvJsonMap(String json) {

		// A fresh grid is created so values from the previous area cannot remain.
		matrix = new int[20][20]; // 行列分配列値をクリア

		boolean treasureCreate = false;
     	// 宝表示判定
		Random random = new Random(System.currentTimeMillis());
     	// Roll 1 to 99 against treasure_percent decides whether this screen has any treasure at
     	// all.
     	if ((random.nextInt(99) + 1) <= treasure_percent) { // 宝表示決定
     		treasureCreate = true;
     	}

		// treasure_maxに達するまで宝を置く
		int treasureNo = random.nextInt(treasure_max);

		// Transparent layer in map pixels, replacing the one freed by changeArea.
		layerBitmap = Bitmap.createBitmap(mapSizePx, mapSizePx, Bitmap.Config.ARGB_4444);
		layerCanvas = new Canvas(layerBitmap);

		// indexの配列を作ってシャッフル
		@SuppressWarnings("rawtypes")
		ArrayList list1 = new ArrayList();
		@SuppressWarnings("rawtypes")
		ArrayList list2 = new ArrayList();
		// Row and column orders are shuffled so the treasure cells kept are chosen at random.
		for(int i=0; i<20; i++){
			list1.add(i);
            list2.add(i);
		}
		Collections.shuffle(list1);
		Collections.shuffle(list2);

		Integer i;
		Integer j;

		boolean state = false;
		try {

			JSONArray josonArray = new JSONArray(json);
			Iterator<Integer> iterator = list1.iterator();
			while(iterator.hasNext()){
				i = iterator.next();

				// i is the row (y) and j the column (x), matching matrix[y][x] in checkMove.
				JSONArray josonArray2 = josonArray.getJSONArray(i);
				Iterator<Integer> iterator2 = list2.iterator();
				while(iterator2.hasNext()){
					j = iterator2.next();
					matrix[i][j] = josonArray2.getInt(j);

					if (matrix[i][j] == 8) { // 宝を表示する場合
						// treasureNo starts at a random 0 to treasure_max-1 and counts up to
						// treasure_max. With treasure_max 3 and a start of 1, up to two treasures
						// are placed. Unused treasure cells become 0, plain floor.
						if ((treasureCreate) && (treasureNo != treasure_max)) { // 宝最大値にするか、宝なし表示にするか
							treasureNo++;
							Rect src = new Rect((j * tipSizePx), (i * tipSizePx), ((j + 1) * tipSizePx),((i + 1) * tipSizePx));
							layerCanvas.drawBitmap(treasureBitmap, treasureSrc1, src, null);
						} else {
							matrix[i][j] = 0;
						}
					} else if ((changeAreaDirection == 0) && (matrix[i][j] == 5)) { // 初回起動時
						// Marker 5 sets the start on a floor's first area; marker 3 or 2 fixes the
						// column after a vertical change, and marker 7 or 6 fixes the row after a
						// horizontal one.
						getStartPointY(i);
						getStartPointX(j);
						state = true;
					} else if (((changeAreaDirection == 1) && (matrix[i][j] == 3)
						|| (changeAreaDirection == 2) && (matrix[i][j] == 2))) { // 上下移動時
						getStartPointX(j);
						state = true;
					} else if (((changeAreaDirection == 3) && (matrix[i][j] == 7)
						|| (changeAreaDirection == 4) && (matrix[i][j] == 6))) { // 左右移動時
						getStartPointY(i);
						state = true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Without a matching start marker the area is rejected and another is requested.
		if (state) {
			recvJsonMapPost();
		} else {
			changeArea(); // データが無い可能性があるので繰り返す
		}

	}

	private void recvImageBg(Bitmap bitmap) {
		// Each image arrival re-checks the readiness gate.
		baseBitmap = bitmap;
		recvJsonMapPost();
	}

	private void recvImageFg(Bitmap bitmap) {
		fgBitmap = bitmap;
		recvJsonMapPost();
	}

	/**
	 * Places the view vertically so grid row i ends up under the character. Rows 0–4 keep the map
	 * at the top and put the character on row i. Rows 16–19 scroll fully down, so row 17 gives
	 * canvasTop 420 and the character on screen row 7. Middle rows scroll the map and expect
	 * charTop to already be on row 5; row 10 gives canvasTop 210.
	 */
	private void getStartPointY(int i) {
		// Y座標だけを見て割り出す
		if (i <= 4) { canvasTop = 0; charTop = tipSize * i;
		} else if (i >= 16) {
			int j = i - 15;
			canvasTop = (tipSizePx * (i - 5 - j)); charTop = tipSize * (5 + j);
		} else { canvasTop = tipSizePx * (i - 5); }
	}

	/**
	 * Horizontal counterpart of getStartPointY. Columns 0–3 keep the map at the left, and columns
	 * 17–19 scroll fully right (504) with the character on screen columns 5–7. Middle columns
	 * expect the character on screen column 4; column 16 gives 504.
	 */
	private void getStartPointX(int i) {
		// x座標だけを見て割り出す
		if (i <= 3) { canvasLeft = 0; charLeft = tipSize * i;
		} else if (i >= 17) {
			int j = i - 16;
			canvasLeft = (tipSizePx * (i - 4 - j)); charLeft = tipSize * (4 + j);
		} else { canvasLeft = (tipSizePx * (i - 4)); }
	}

	// 階段処理
	private void changeBasementCheck() {
		// Stairs do nothing while the timer is stopped, e.g. before the first move.
		if (timeState == 0) return;
		// Lock, silence and timer stop come before the dialog so the loop cannot step or bump
		// while it is open.
		flagSe = false;
		moveLock = 1;
		if (mainView != null) mainView.stopHandler(); // 移動停止
		if (timeHandler != null) timeHandler.removeMessages(1);
		timeState = 0;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString("dungeon_alert1"));
		builder.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				startSe11();
				// Yes descends one floor, loads that floor's treasure settings and restarts at a
				// start marker (direction 0) in a new random area.
				basement = basement + 1;
				setText("textViewDungeonBasement", getString("dungeon_label", basement));

				// The arrays have 11 entries, so floors past 10 reuse floor 10's values.
				if (basement < 10) {
					// 宝設定
					treasure_max = treasureMax[basement];
					treasure_percent = treasurePercent[basement];
				} else {
					treasure_max = treasureMax[10]; // 最終階のみ設定
					treasure_percent = treasurePercent[10]; // 最終階のみ設定
				}

				// 初期位置から開始
				changeAreaDirection = 0;
				charLeft = tipSize * 4;
				charTop = tipSize * 5;
				// マップ呼び出し
				changeArea();
			}
		});
		builder.setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSe11();
				// No resumes idle and unlocks; the timer stays stopped until the next move.
				changeAreaPost();
			}
		});
		Util.changeDialogFont(builder.show(), this);
	}

	// 移動手続き
	private void changeAreaCheck() {
		// Same lock as the stairs dialog. Yes applies the position stashed by the move method and
		// loads the neighbouring area.
		flagSe = false;
		moveLock = 1;
		if (mainView != null) mainView.stopHandler(); // 移動停止
		if (timeHandler != null) timeHandler.removeMessages(1);
		timeState = 0;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString("dungeon_alert2"));
		builder.setPositiveButton(getString("yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSe11();
				changeAreaDirection = changeAreaDirection2;
				charTop = charTop2;
				charLeft = charLeft2;
				canvasTop = canvasTop2;
				canvasLeft = canvasLeft2;
				changeArea();
			}
		});
		builder.setNegativeButton(getString("no"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSe11();
				changeAreaPost();
			}
		});
		Util.changeDialogFont(builder.show(), this);
	}

	private void changeAreaPost() {
		// Restores the bump sound and idle loop and releases the lock; every "no" choice ends
		// here.
		flagSe = true;
		// handler再開
		if(mainView != null) mainView.moveHandler.sendEmptyMessage(0);
		moveLock = 0;
	}

	/*
	 * 宝を見つけた際のメッセージ
	 * - ミミックの場合はOK後に戦闘、それ以外は結果表示
	 */
	public void showTreasureMessage(String message, int result) {
		// Locks movement and shows the find. For any find but a mimic the result is sent at once,
		// so the server reply may arrive while the dialog is still open.
		flagSe = false;
		moveLock = 1; // 移動をロック

		// ミミックでない場合すぐ送信
		if (mimic != 1) sendResult(result);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				flagSe = true;
				startSe11();
				// OK starts the mimic battle, or shows the summary for other finds.
				if (mimic == 1) {
					startBattle();
				} else {
					showResultMessage();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton(getString("ok"), listener);
		Util.changeDialogFont(builder.show(), this);
	}

	/*
	 * 結果表示
	 */
	public void showResultMessage() {
		// Shows the run summary with movement and timer stopped. Closing it needs the server reply
		// (sendResult) as well as the tap (dismissDialog), and whichever comes last finishes the
		// screen.
		moveLock = 1; // 移動処理を止める
		if (mainView != null) mainView.stopHandler(); // 移動停止
		if (timeHandler != null) timeHandler.removeMessages(1);

		String result1 = "";
		if (enemies != null) {
			// One line per defeated enemy and count, in HashMap order.
			for (Map.Entry<String, Integer> entry : enemies.entrySet()) {
				result1 += entry.getKey() + " \u00d7 " + entry.getValue() + "\n";
			}
		}
		// Totals are capped at exp_max and gold_max before display.
		if (allExp > exp_max) allExp = exp_max;
		if (allGold > gold_max) allGold = gold_max;
		result1 += "\n" + getString("field_get_exp") + "\uff1a" + allExp;
		result1 += "\n" + getString("dungeon_get_gold") + "\uff1a" + allGold;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog = true;
				// If the reply is still pending, a spinner shows and recvResult finishes later.
				if (sendResult) {
					finishActivity();
				} else {
					startSe11();
					showSendingMessage();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString("field_alert4"));
		builder.setMessage(result1);
		builder.setPositiveButton(getString("dungeon_close"), listener);
		Util.changeDialogFont(builder.show(), this);
	}

	/*
	 * 結果送信中
	 */
	private void showSendingMessage() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString("dungeon_message"));
		// Back can dismiss the spinner, but recvResult still finishes the screen when the reply
		// comes.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	private void finishActivity() {
		// Leaves for the tutorial or the main screen, telling it to load the back path set by
		// recvResult.
		if (progressDialog != null) progressDialog.dismiss();
		Intent intent = null;
		if (tutorial) {
			intent = getTutorialClass();
		} else {
			intent = getMainClass();
		}
		if (intent != null) {
			intent.setAction("loadUrl");
			intent.putExtra("loadUrl", "/member/dan3/" + backUrl);
			startActivity(intent);
		}
		finish();
	}

	/************************************************************
	 * 結果を送信
	 ************************************************************/
	// 戦闘後にバトル用JSONを更新する
	private void rewriteJson() {
		// url
		String requestUrl = "http://dungeon-server.example/member/dan3/battle_json.php?lang=ja";
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("customerid", String.valueOf(customerId));
		// Request 5 refreshes the server-side battle data after a win; recvRequest ignores its
		// reply.
		core.sendRequest(5, requestUrl, requestMap);
	}

	// ゲーム終了時に結果を送信する
	private void sendResult(int result) {
		// Caps the totals, then sends customer, occupation, game, experience, gold and the result
		// code in one request. Each value is masked and XORed with one shared key, written as 8
		// hex digits and tagged with letters a to f.
		if (allExp > exp_max) allExp = exp_max;
		if (allGold > gold_max) allGold = gold_max;
		int a1 = customerId & ~0;
		int a2 = (occupation_no << 16) & 0x7FFF0000;
		int a3 = gameId & 0xFFFFF;
		int a4 = allExp & 0x7FFFFFFF;
		int a5 = allGold & 0x8FFFFFFF;
		int key = 0x36614a4e; // XORキー
		a1 = a1 ^ key;
		a2 = a2 ^ key;
		a3 = a3 ^ key;
		a4 = a4 ^ key;
		a5 = a5 ^ key;
		// Integer.toHexString drops leading zeros, so each string is padded to 8 characters; e.g.
		// "1f" becomes "0000001f".
		String h1 = Integer.toHexString(a1);
		String h2 = Integer.toHexString(a2);
		String h3 = Integer.toHexString(a3);
		String h4 = Integer.toHexString(a4);
		String h5 = Integer.toHexString(a5);
		String h6 = Integer.toHexString(key ^ (result & 0xFFFFFF));
		if (h1.length() < 8) {
			while (h1.length() < 8) h1 = "0" + h1;
		}
		if (h2.length() < 8) {
			while (h2.length() < 8) h2 = "0" + h2;
		}
		if (h3.length() < 8) {
			while (h3.length() < 8) h3 = "0" + h3;
		}
		if (h4.length() < 8) {
			while (h4.length() < 8) h4 = "0" + h3;
		}
		if (h5.length() < 8) {
			while (h5.length() < 8) h5 = "0" + h5;
		}
		if (h6.length() < 8) {
			while (h6.length() < 8) h6 = "0" + h6;
		}

		// メッセージ表記用
		this.result = result;

		// 送信パラメータ
		String param = "a" + h1 + "b" + h2 + "c" + h3 + "d" + h4 + "e" + h5 + "f" + h6;
		// request 6's reply is handled by recvResult.
		String requestUrl = "http://dungeon-server.example/api/dan_end.php?lang=ja&param=" + param;

		// メニューへ戻すURL作成...リクエストする
		core.sendRequest(6, requestUrl);
	}

	private void recvResult(String result) {
		// A treasure result (1) goes to the clear page with the server's reply; any other result
		// goes to the game-over page with its code.
		if (this.result == 1) {
			backUrl = "gameclear.php?result=" + result;
		} else {
			backUrl = "gameover.php?result=" + this.result + "&jingle=16&api=on";
		}
		// Marks the reply as received; the screen finishes now only if the summary was already
		// closed.
		sendResult = true;
		if (dismissDialog) {
			finishActivity();
		}
	}

	private int getItem() {
		Random random = new Random(System.currentTimeMillis());
		// Roll 1 to 99 against cumulative thresholds. With 40/30/20, rolls 1–39 give 0, 40–69 give
		// 1, 70–89 give 2, and 90–99 also give 2.
		int r = random.nextInt(99) + 1;
		if (r < itemsPercent[0]) {
			return 0; // アイテム
		} else if (r < itemsPercent[0] + itemsPercent[1]) {
			return 1; // 空っぽ
		} else if (r < itemsPercent[0] + itemsPercent[1] + itemsPercent[2]) {
			return 2; // ミミック
		} else {
			return 2; // 空っぽ以外
		}
	}

	/***********************************************************
	 * 戦闘画面
	 ***********************************************************/
	private void startBattle() {
		// Locks movement and flashes the effect overlay through Core2 messages: show at 0 and 500
		// ms, hide at 250 and 750 ms, and open the battle at 1000 ms.
		moveLock = 1;
		startSe("se16", 1f);
		setVisibility("linearLayoutDungeonEffect", View.VISIBLE);
		core.sendMessageDelayed(2, 0);
		core.sendMessageDelayed(3, 250);
		core.sendMessageDelayed(2, 500);
		core.sendMessageDelayed(3, 750);
		core.sendMessageDelayed(4, 1 * 1000); // 一秒後に
	}

	private void startBattleFinish() {
		// 音楽を停止
		if (sound != null) sound.stopBgm();
		// BGM stops here; onNewIntent restarts it when the battle reports back.
		setVisibility("linearLayoutDungeonEffect", View.GONE);

		// intent
		Intent intent = new Intent(getApplicationContext(), MonsterBattleActivity.class);
		intent.putExtra("configLang", 0);
		intent.putExtra("displayWidth", displayWidth);
		intent.putExtra("jsonUrl", jsonUrlBattle);
		// The mimic flag tells the battle screen which fight to run.
		intent.putExtra("mimic", mimic);
		intent.putExtra("flash", 0);
		intent.putExtra("boss", 0);
		intent.putExtra("game", 3);
		startActivityForResult(intent, 0);
	}

	/***********************************************************
	 * タイマー
	 ***********************************************************/
	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs once a second while message 1 is queued. Each tick takes one second off the
			// clock and lowers the fire level on each multiple of fireInterval. Any value that is
			// not 1 leaves sendMsg.what at 0, which ticks without counting.
			Message sendMsg = new Message();
			switch (msg.what) {
			case 0: // 再開
				sendMsg.what = 0;
				break;
			case 1: // カウント実行
				alltime--;
				// Example: fireInterval 8 lowers the level at 128, 120, 112 and so on down to 8.
				if (alltime % fireInterval == 0) {
					firesize--;
					setFilterBitmap(firesize);
				}
				sendMsg.what = 1;
				break;
			default:
				break;
			}
			// 時間切れ判定
			if (alltime <= 0) {
				// At zero the run ends as result 3, and no further tick is scheduled.
				sendResult(3);
				showResultMessage();
			} else {
				sendMessageDelayed(sendMsg, 1000);
			}
		}
	};

	/***********************************************************
	 * タッチ処理
	 ***********************************************************/
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		//移動開始地点の座標を保持
		int x1 = (int)e.getX();
		// The start point is saved so onFling can measure the flick distance.
		int y1 = (int)e.getY();
		gestureX = x1;
		gestureY = y1;
		return true;
	}

	/**
	 * A flick must travel more than 80 pixels. Horizontal is checked first, so a diagonal flick
	 * over 80 pixels sideways moves left or right.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int x2 = (int)e2.getX();
		int y2 = (int)e2.getY();
		if (x2 < gestureX && gestureX - x2 > 80) { // swipe left
			onClickMove(3);
		} else if (x2 > gestureX && (x2 - gestureX) > 80) { // swipe right
			onClickMove(4);
		} else if (y2 < gestureY && (gestureY - y2) > 80) { // swipe up
			onClickMove(1);
		} else if (y2 > gestureY && (y2 - gestureY) > 80) { // swipe down
			onClickMove(2);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * A tap moves toward the tapped side of the character. The horizontal distance outside the
	 * sprite widens the vertical band, so the split between directions runs along diagonals.
	 * Example: sprite at 360,450 size 90, tap at 200,350: widthTmp 160, 350 is not above 290 nor
	 * below 700, so the move is left.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int x = (int)e.getX();
		int y = (int)e.getY();
		int widthTmp = 0;
		int frameMode = 0;
		// キャラより左=-1 / 右=1 / 重なる=0
		if (x < charLeft) {
			frameMode = -1;
			widthTmp = charLeft - x;
		} else if (x > charLeft + tipSize) {
			frameMode = 1;
			widthTmp = x - (charLeft + tipSize);
		}
		if (y < charTop - widthTmp) {
			onClickMove(1);
		} else if (y > charTop + tipSize + widthTmp) {
			onClickMove(2);
		} else {
			// A tap on the sprite's own column and rows stops movement and the timer.
			if (frameMode == -1) {
				onClickMove(3);
			} else if (frameMode == 1) {
				onClickMove(4);
			} else {
				// キャラ上をタップしたら停止
				moveStopClick(null);
			}
		}
		return false;
	}

	/***********************************************************
	 * Sound
	 ***********************************************************/
	// ボタンSE
	private void startSe11() {
		// Button sound at 30% volume.
		startSe("se11", 0.3f);
	}

	private void startSe(String name, float volume) {
		// Nothing plays once sound has been released in onDestroy.
		if (sound != null) sound.startSe(getId(name, "raw"), volume);
	}

	/***********************************************************
	 * Core
	 ***********************************************************/
	@Override
	public void recvRequest(int id, String data, Bitmap bitmap) {
		// Request ids: 1 settings, 2 collider grid, 3 background, 4 foreground, 6 result reply; 5
		// needs no reply handling.
		switch (id) {
		case 1:
			recvJsonGame(data);
			break;
		case 2:
			recvJsonMap(data);
			break;
		case 3:
			recvImageBg(bitmap);
			break;
		case 4:
			recvImageFg(bitmap);
			break;
		case 6:
			recvResult(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void recvMessage(Message msg) {
		// マップNo.表示と戦闘エフェクトに使う
		switch (msg.what) {
		// Message ids: 1 map label, 2 and 3 battle flash in and out, 4 opens the battle screen.
		case 1: // マップNo.の際に使用
			String map = (String) msg.obj;
			updateMapNo(map);
			break;
		case 2: // 戦闘エフェクト表示
			startAnimation("linearLayoutDungeonEffect", battleAlphaStart);
			break;
		case 3: // 戦闘エフェクト消去
			startAnimation("linearLayoutDungeonEffect", battleAlphaEnd);
			break;
		case 4:
			startBattleFinish();
			break;
		default:
			break;
		}
	}
}
