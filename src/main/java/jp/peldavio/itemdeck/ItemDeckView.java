/*
 * Runs a deck-editing screen on a SurfaceView. At construction it builds five empty decks and
 * their buttons, then a fixed-rate loop on a single-thread executor drives a scene machine: first
 * it polls the server for item and deck data, then it polls for every item's icon, and finally it
 * enters the deck scene, where items are sorted, laid out on pages and placed into five slots per
 * deck. The HTTP helper calls back into setItemInfo, setIconImg and saveResult to advance scenes
 * or end a save. doUpdate and doDraw run on the executor thread, and only doUpdate holds mLock;
 * onTouchEvent runs on the UI thread and reads and writes the same catch, scroll and deck fields.
 * The save button turns all five decks into one query string, which is resent every 20 frames
 * until saveResult clears the save flag or the countdown runs out.
 */
package jp.peldavio.itemdeck;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Surface creation starts the frame loop and surface destruction stops it. All layout uses an
 * 800x1350 design space, which doDraw scales to the real view size.
 */
public class ItemDeckView extends SurfaceView implements SurfaceHolder.Callback {

	//デザイン時の画面幅
	private static final float DESIGN_SCREEN_WIDTH = 800;
	/**
	 * Positions and sizes throughout this class are in these design units; surfaceCreated derives
	 * both the draw scale and the inverse touch scale from them.
	 */
	private static final float DESIGN_SCREEN_HEIGHT = 1350;

	//画面種別
	private static final int SCENE_NOT = 0;
	/**
	 * Scenes advance in ascending order from 1 to 3, and doDraw relies on that order by drawing
	 * nothing while mScene is below SCENE_DECK.
	 */
	private static final int SCENE_GET_ITEM_INFO = 1;
	private static final int SCENE_GET_ICON_IMG = 2;
	private static final int SCENE_DECK = 3;
	
	//ゲーム数
	private static final int MAX_GAME = 5;

	/**
	 * Design units per frame that upDatePage moves the page strip, so crossing one 800-wide page
	 * takes 8 frames.
	 */
	private static final float SCROLL_SPD = 100;

	/**
	 * SCENE_NOT is ignored by both doUpdate and doDraw; the constructor moves on to item-info
	 * fetching.
	 */
	private int mScene = SCENE_NOT;
	
	ItemDeckActivity activity;
	Resources resources;
	
	
	//再生済みのポップSE番号
	private int mSePopIdx;
	
	
	
	//各種サイズ、基本倍率
	private float mScaleX;
	/**
	 * Design-to-pixel scale applied to the canvas each frame; both values stay zero until
	 * surfaceCreated sets them.
	 */
	private float mScaleY;
	//タッチ時の座標補正
	private PointF mTouchRate = new PointF();

	
	
	//--------------------------------------------------
	// Thread
	//--------------------------------------------------
	private static final long FPS = 30;						//描画フレームレート
	/**
	 * With integer division 1000000 / 30 is 33333 microseconds, about 30 frames per second.
	 */
	private static final long INTERVAL = 1000000 / FPS;		//描画更新間隔(マイクロ秒)
	/**
	 * Created in surfaceCreated and shut down in surfaceDestroyed, so each surface lifetime gets a
	 * new executor.
	 */
	private ScheduledExecutorService mExecutor;
	/**
	 * Held only by doUpdate, which serializes updates but not doDraw, onTouchEvent or the HTTP
	 * callbacks, none of which take it.
	 */
	private final Object mLock = new Object();
	/**
	 * Field initializers run right after the SurfaceView super constructor, so the holder exists
	 * before the constructor registers the callback.
	 */
	private SurfaceHolder mSurfaceHolder = getHolder();
	
	//メインループの実装
	private Runnable mMainLoop = new Runnable() {
		// One frame: the update runs before the draw on the same thread, so each frame shows the
		// state its own update produced.
		@Override
		public void run() {
			doUpdate();
			doDraw();
		}
	};
	
	//--------------------------------------------------
	// HTTP
	//--------------------------------------------------
	LibHTTP http;
	
	//通信確認カウンタ
	private long mHTTPcount;
	
	
	
	
	//--------------------------------------------------
	// ゲーム
	//--------------------------------------------------
	//選択中のゲームNo
	private int mSelectGame;
	/**
	 * Bright and dark button images per game, index-aligned with mDeckDataList; doDraw shows the
	 * dark image for every game except the selected one.
	 */
	private List<DataImg> mSelectBtnImgList = new ArrayList<DataImg>();
	private List<DataImg> mSelectBtnDarkImgList = new ArrayList<DataImg>();
	
	
	
	
	//デッキデータ
	private List<DataDeck> mDeckDataList = new ArrayList<DataDeck>();
	//デッキのタグ
	private List<String> mDeckTag = new ArrayList<String>();
	//保存結果メッセージ（座標）
	private PointF mResultTextPos = new PointF();
	/**
	 * saveResult sets the text, its position and a 90-frame counter, and doDraw counts the counter
	 * down and fades the text.
	 */
	private String mResultText;
	private Paint mResultPaint;
	private Paint mResultPaintStroke;
	private int mResultTextCount;

	//アイテムデータのリスト
	private List<DataItem> mItemDataList = new ArrayList<DataItem>();
	
	//移動中のアイテムインデックス
	private int mCatchItemDataIdx;
	/**
	 * Top-left corner of the dragged icon; resetItemCatch parks it off screen at -200,-200.
	 */
	private PointF mCatchIconPos = new PointF();
	
	//移動中アイテムのMarginRect（スロットとのインターセクト用）
	private RectF mCatchIconMarginRect = new RectF();
	
	//アイテムの背景パネル
	private List<DataImg> mPageBackImgList = new ArrayList<DataImg>();
	
	//左ボタン、右ボタン
	private DataImg mLeftImg;
	private DataImg mRightImg;
	/**
	 * Set by changePageText from the current page; these flags control both the drawing and the
	 * tapping of the page arrows.
	 */
	private boolean mLeftBtnFlag;
	private boolean mRightBtnFlag;
	
	//ページ表示テキスト
	private String mPageText;
	private Paint mPageTextPaint;
	private PointF mPageTextPos = new PointF();	
	
	
	/**
	 * mPage is 1-based. mNewPage is the target page and differs from mPage only while upDatePage
	 * scrolls toward mChangeScrollX.
	 */
	private int mPage;
	private int mMaxPage;
	/**
	 * True from changePage until upDatePage reaches the target; onTouchEvent ignores every touch
	 * in the meantime.
	 */
	private boolean mScrollFlag;
	/**
	 * Horizontal offset of the item pages: 0 on page 1 and 800 less for each later page. It is
	 * passed to page drawing and hit tests.
	 */
	private float mScrollX;
	private float mChangeScrollX;
	private int mNewPage;
	
	
	//--------------------------------------------------
	// スロットゾーン
	//--------------------------------------------------
	private DataImg mSlotBackImg;
	
	
	//--------------------------------------------------
	// 保存
	//--------------------------------------------------
	
	//解放フラグ
	boolean releaseFlag;
	
	//HTTP送信用デッキ情報文字列
	private String mAllDeckInfo;
	
	//HTTP送信フラグ
	private boolean mSaveHTTPflag;
	
	//タイムアウト待機用カウンタ
	private int mSaveHttpCount;
	
	//デッキが変更されたかどうか
	boolean changeDeckSlotFlag;
	
	//--------------------------------------------------
	// 背景ボタン
	//--------------------------------------------------
	private List<DataImg> mConfigBtnList = new ArrayList<DataImg>();
	

	//--------------------------------------------------
	// タッチ操作
	//--------------------------------------------------
	//補正後のタッチ座標とタッチ開始座標
	private PointF mTouchPoint = new PointF();
	/**
	 * Point of the last ACTION_DOWN; buttons compare it with the current point through touchImg,
	 * and flicks measure their distance from it.
	 */
	private PointF mTouchStart = new PointF();

	//--------------------------------------------------
	// スロットタッチ・キャッチの状態値
	//--------------------------------------------------
	//何もしていない
	private static final int CATCH_NOT = 0;
	//スロット内でタッチ、キャッチを検知
	private static final int CATCH_CHECK = 1;
	//スロット内でキャッチし、マージン付きでの当たり判定を行う
	private static final int CATCH_DOING = 2;
	
	//移動中アイテムのデッキスロットインデックス
	private int mCatchDeckSlotIdx;
	//キャッチ状態
	private int mCatchState;
	
	
	
	
	//--------------------------------------------------
	// 初期化
	//--------------------------------------------------

	public ItemDeckView(ItemDeckActivity activity) {
		super(activity);

		//Surfaceイベントの定義
		mSurfaceHolder.addCallback(this);
		//タッチイベントの定義
		setClickable(true);

		this.activity = activity;
		// Must be set before initData, which decodes every bitmap through it.
		resources = activity.getResources();
		
		//HTTPクラスの生成
		http = new LibHTTP(this);

		//初期化
		initData();
		
		//サーバからアイテム一覧情報を取得する
		changeScene(SCENE_GET_ITEM_INFO);
		

	}

	/**
	 * Runs the entry work of the target scene, then stores it in mScene. Entering SCENE_DECK needs
	 * this order: sortItemData renumbers item idx values, initDeck maps each deck string to those
	 * new indices, initPage lays items out in sorted order, and changeGame(0) derives availability
	 * and slot flags from the mapped deck. Entering SCENE_GET_ICON_IMG restarts the counter so the
	 * first frame sends requests.
	 */
	public void changeScene(int nextScene){
		
		Log.v("テスト","シーン変更する" + nextScene);
		
		switch(nextScene){
			case SCENE_DECK:
				//BGMの再生を開始する
				activity.playBgm();
				sortItemData();
				initDeck();
				initPage();
				changeGame(0);
				resetItemCatch();
				break;
				
			case SCENE_GET_ICON_IMG:
				mHTTPcount = 0;
				break;
			
			default:
				break;
		}
		
		mScene = nextScene;
		
		Log.v("テスト","シーン変更完了" + mScene);
		
	}


	//----------------------------------------------------------------------------
	// MainLoop
	//----------------------------------------------------------------------------
	/**
	 * 更新
	 */
	private void doUpdate(){
		
		// Serializes the per-frame update; setItemInfo, setIconImg and saveResult change the same
		// state without taking this lock.
		synchronized(mLock){
			
			switch(mScene){
				// Requests go out when the counter is 0, 20, ..., 240, which makes 13 requests.
				// The counter passes 240 on the 241st frame, about 8 seconds at 30 fps, and the
				// error dialog follows.
				case SCENE_GET_ITEM_INFO:
					
					//20フレームに一回通信を行う
					if(mHTTPcount % 20 == 0){
						//サーバにリクエストを投げる
						http.getItemInfo();
					}
					
					//HTTPカウンタをインクリメント
					mHTTPcount++;
					
					//タイムアウト
					if(mHTTPcount > 240){
						
						//ゲーム画面には遷移しない
						changeScene(SCENE_NOT);
						//通信エラーのダイアログを出す
						activity.errorEndDialog();
					}
					
					break;
					
				// Every 30 frames, only items still missing an icon are requested again;
				// setIconImg fills iconImg between frames. With the counter starting at 0, rounds
				// go out at 0, 30, ..., 240 before the timeout.
				case SCENE_GET_ICON_IMG:
					
					//30フレームに一回通信を行う
					if(mHTTPcount % 30 == 0){
						
						for(DataItem itemData : mItemDataList){
							if(itemData.iconImg == null){
								//サーバにリクエストを投げる
								http.getIconImg(itemData.code);
							}
						}
					}
					
					//HTTPカウンタをインクリメント
					mHTTPcount++;
					
					//タイムアウト
					if(mHTTPcount > 240){
						
						//ゲーム画面には遷移しない
						changeScene(SCENE_NOT);
						//通信エラーのダイアログを出す
						activity.errorEndDialog();
						// Returning skips the completion check below, which could otherwise switch
						// to SCENE_DECK right after the scene was set to SCENE_NOT.
						return;
					}
					
					
					
					//未取得のアイコン画像があれば待機する
					for(DataItem itemData : mItemDataList){
						// Any missing icon keeps the view in this scene; it moves on only once
						// every item has an icon.
						if(itemData.iconImg == null){
							return;
						}
					}
					
					//全てのアイコン画像のセットが完了したので次のシーンに遷移する
					changeScene(SCENE_DECK);
					
					break;
					
				case SCENE_DECK:
					// While a save is pending, paging is frozen and the save is resent when the
					// counter is 0, 20, ..., 120, up to 7 sends. mSaveHttpCount starts at 120 and
					// drops below zero on the 121st frame, which reports a failure through
					// saveResult(0).
					if(mSaveHTTPflag){
						//20フレームに一回通信を行う
						if(mHTTPcount % 20 == 0){
							//サーバにリクエストを投げる
							http.saveDeckInfo(mAllDeckInfo);
						}
						
						//HTTPカウンタをインクリメント
						mHTTPcount++;
						//タイムアウト待機カウンタをデクリメント
						mSaveHttpCount--;
						//タイムアウト
						if(mSaveHttpCount < 0){
							//失敗
							saveResult(0);
						}
						
					}else{
						// Page scrolling advances only while no save is pending.
						upDatePage();
					}
					
					break;
					
					
				default:
					break;
			}			
		}

	}
	
	
	

	/**
	 * Draws one frame from back to front: game buttons, slot bar, page backgrounds, page text and
	 * arrows, system buttons, save message, slot icons, page icons and last the dragged icon, so
	 * the dragged icon lies over everything. It also chooses the slot-hover sound.
	 */
	private void doDraw(){

		// Stays null when the method returns early, and the finally block posts only a canvas it
		// actually locked.
		Canvas canvas = null;
		try{
			// SCENE_NOT is 0, so after a timeout or an empty item list nothing is drawn either.
			if(mScene < SCENE_DECK){
				//デッキ画面以外は描画しない
				return;
			}
			
			//描画の準備
			canvas = mSurfaceHolder.lockCanvas();

			//デザインサイズから画面サイズに拡大縮小する
			canvas.scale(mScaleX, mScaleY);
			//背景色の設定
			canvas.drawRGB(0, 0, 0);
			
//デッキ編成タブ			
			float sx = mScrollX;
			
			// Read once so that both button loops use the same selection.
			int selectGame = mSelectGame;
			
			//現在選択されていないボタンを描画する
			for(int gameNo = 0 ; gameNo < mSelectBtnDarkImgList.size() ; gameNo ++){
				if(gameNo != selectGame){
					mSelectBtnDarkImgList.get(gameNo).draw(canvas);
				}
			}
			//選択されているボタンを描画する
			mSelectBtnImgList.get(selectGame).draw(canvas);
			
			//スロットの背景
			mSlotBackImg.draw(canvas);
			
			//アイテムの背景をドローする
			for(DataImg pageBack : mPageBackImgList){
				// Page backgrounds shift with the scroll offset; the slot bar and the buttons
				// above do not.
				pageBack.draw(sx, canvas);
			}
			
			//ページテキスト
			canvas.drawText(mPageText,mPageTextPos.x,mPageTextPos.y,mPageTextPaint);
			
			if(mLeftBtnFlag){
				mLeftImg.draw(canvas);
			}
			
			if(mRightBtnFlag){
				mRightImg.draw(canvas);
			}
			
			//システムボタンのリスト描画を行う
			for(DataImg configBtn: mConfigBtnList){
				configBtn.draw(canvas);
			}
			
			//保存結果メッセージの描画を行う
			if(mResultTextCount > 0){
				// The counter starts at 90 and is decremented before the check, so the last 20
				// drawn frames, with the counter at 19 down to 0, each lower alpha by 12: from 255
				// it reaches 15 on the final frame. The stroke paint follows the fill paint's
				// alpha.
				mResultTextCount--;
				//残り20フレームからフェード処理を開始する
				if(mResultTextCount < 20){
					int alpha = mResultPaint.getAlpha() - 12;
					mResultPaint.setAlpha(alpha);
					mResultPaintStroke.setAlpha(alpha);
				}
				float resultX = mResultTextPos.x;
				float resultY = mResultTextPos.y;
				// Drawing the stroke first and the fill on top gives outlined text.
				canvas.drawText(mResultText, resultX,resultY,mResultPaintStroke);
				canvas.drawText(mResultText, resultX,resultY,mResultPaint);
			}
			
			//アイテムをドローする
			//現在移動中のアイテムのインデックス（移動中以外はマイナス値）
			int catchItemDataIdx = mCatchItemDataIdx;
			RectF CatchIconMarginRect = mCatchIconMarginRect;
			//選択中のゲームのデッキスロット情報
			DataDeck deckData = mDeckDataList.get(mSelectGame);
			//移動中のアイテムとインターセクトしているスロットのインデックス
			int intersectDeckIdx = -1;
			// MAX_GAME also serves as the number of slots per deck.
			for(int idx = 0 ; idx <  MAX_GAME ; idx++){
				
				int itemDataIdx = deckData.itemDataIdxList.get(idx);
			
				// Empty slots are skipped entirely, so hovering over an empty slot never sets
				// intersectDeckIdx and plays no pop sound.
				if(itemDataIdx != -1){
					DataItem useItem = mItemDataList.get(itemDataIdx);
					
					float posX = deckData.pos[idx].x;
					float posY = deckData.pos[idx].y;
					// The catch constants double as draw states: CATCH_CHECK marks the slot's own
					// item while it is dragged, CATCH_DOING marks an occupied slot that the
					// dragged icon overlaps, and CATCH_NOT is the plain icon.
					int drawState;
					
					//移動中だった
					if(itemDataIdx == catchItemDataIdx){
						//移動中を表す描画処理を分岐させる
						drawState = CATCH_CHECK;
						
					//スロットのマージンで持ち上げたアイテムとインターセクトをさせる
					}else if(RectF.intersects(deckData.getSlotMarginRect(idx), CatchIconMarginRect)){
						//マージン付きでもインターセクトをしたのでハイライト処理を行う
						drawState = CATCH_DOING;
						//スロットインデックスをセットする
						intersectDeckIdx = idx;
						
					//通常ドロー
					}else{
						drawState = CATCH_NOT;
					}
					
					//スロットの座標に描画する
					useItem.drawIcon(posX, posY, drawState, canvas);
				}
			}
			
			// Slots 0 to 4 map to sounds 3 to 7, and a sound plays once each time the hovered slot
			// changes. Leaving every slot resets mSePopIdx to 0, so entering the same slot again
			// replays it. If two slots overlap the icon, the higher index wins because the loop
			// keeps the last match.
			if(intersectDeckIdx != -1){
				//スロットごとにポップSEを変える
				int pop = intersectDeckIdx + 3;
				
				if(pop != mSePopIdx){
					mSePopIdx = pop;
					//効果音を再生する
					activity.playSE(pop);
				}
			}else{
				mSePopIdx = 0;
			}		
			
			//ページのアイテムをリストから描画する
			for(DataItem item : mItemDataList){
				//移動中またはデッキ配置済みかどうかを渡す
				boolean marginFlag = false;
				// True for the dragged item and for every item in the selected deck.
				if(item.idx == catchItemDataIdx || item.setDeckFlag){
					marginFlag = true;
				}
				item.drawPageIcon(sx, marginFlag, canvas);
			}
			
			
			
		
			
			//持ち上げたアイコンを描画する
			float catchX = mCatchIconPos.x;
			float catchY = mCatchIconPos.y;
			
			// The shadow is drawn 10 units lower first so the icon sits on it. Both bitmaps are
			// drawn unscaled because initPage and setIconImg already sized them to 147x118.
			if(catchItemDataIdx != -1){
				DataItem catchIcon = mItemDataList.get(catchItemDataIdx);
				canvas.drawBitmap(catchIcon.blackImg, catchX, catchY + 10, null);
				canvas.drawBitmap(catchIcon.iconImg, catchX, catchY, null);
			}
			
			
		}
		finally{
			if(canvas != null){
				//描画の解放
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
		
	}
	
//--------------------------------------------------
// タッチイベント処理
//--------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent evt){
		
		// No touch is handled while data loads or a save is pending; returning true still consumes
		// the event.
		if(mScene == SCENE_GET_ITEM_INFO || mScene == SCENE_GET_ICON_IMG || mSaveHTTPflag ){
			//全てのタッチを受け付けないシーンのフラグ分岐を行う
			return true;
		}else if(mScrollFlag){
			//ページスクロール中は操作を受け付けない
			return true;
		}else{
			
			//補正後のタッチ位置
			float tX = evt.getX() * mTouchRate.x;
			// Converts screen pixels to design units with the inverse of the draw scale: on a
			// 400-pixel-wide view mTouchRate.x is 2, so a touch at x=100 becomes design x=200.
			float tY = evt.getY() * mTouchRate.y;
			mTouchPoint.set(tX, tY);
			PointF tp = mTouchPoint;
			PointF ts = mTouchStart;
			
			//選択中のゲームのデッキスロット情報
			DataDeck deckData = mDeckDataList.get(mSelectGame);

			// Page hit tests use the item positions shifted by this scroll offset.
			float sx = mScrollX;
			
			// getAction is used rather than getActionMasked, so second-pointer events such as
			// ACTION_POINTER_DOWN match none of these cases.
			switch(evt.getAction()){
			case MotionEvent.ACTION_DOWN:
				
				// The start point is stored on every down, even during a drag, and later steps
				// measure against it.
				ts.set(tX, tY);

				//持ち上げ可能状態のみの処理を行う
				if(mCatchState == CATCH_NOT){
					
					//ページ内のアイテムを検索し、持ち上げ可能なアイテムがあるかどうか調べる
					for(DataItem item : mItemDataList){
						// Slotted and unavailable items are skipped, so a press picks up only a
						// free item; the first item whose rect contains the point wins.
						if(item.setDeckFlag){
							//デッキに配置されているアイテムは持ち上げ不可
							continue;
						}
						
						if(item.notAvailableFlag){
							//ゲームに使用不可のアイテムは持ち上げ不可
							continue;
						}
						
						//アイコン座標＋ページのスクロール量で当たり判定を行う
						RectF rect = item.getDrawRect(sx);
						
						if(rect.contains(tX, tY)){
							//持ち上げた
							mCatchItemDataIdx = item.idx;	
							mCatchState = CATCH_CHECK;
							
							break;
						}
						
					}
					
					//デッキスロット内の装備を持ち上げる
					for(int idx = 0 ; idx <  MAX_GAME ; idx++){
						
						// This runs after the page loop, so if both loops matched, the slot wins.
						// Only occupied slots can be picked up, and mCatchDeckSlotIdx is set only
						// on this path, so a page pick keeps its old value.
						int itemDataIdx = deckData.itemDataIdxList.get(idx);
						
						
						if(itemDataIdx == -1){
							//装備スロットに装備が設定されていない
							continue;
						}
						
						if(deckData.frame[idx].contains(tX, tY)){
							
							//摘み上げたアイテムを設定する
							mCatchItemDataIdx = itemDataIdx;
							//摘み上げたスロットのインデックスを保持する
							mCatchDeckSlotIdx = idx;
							//摘み状態にする
							mCatchState = CATCH_CHECK;
							
							break;
						}
						
					}

					
					//システムボタンのタッチ状態を調べる
					for(DataImg configBtn: mConfigBtnList){
						// Buttons are only highlighted on down; whether a button is pressed is
						// decided on up.
						if(configBtn.touchImg(mTouchStart, mTouchPoint)){
							configBtn.filterFlag = true;
						}
					}	
					
				}
				
				break;	
				
				
			case MotionEvent.ACTION_MOVE:
				
				// The icon follows the finger, offset 110 units up and left. The margin rect
				// insets the 147x118 icon by 35 horizontally and 25 vertically: a finger at
				// (400,600) puts the icon at (290,490) and the rect at 325,515 to 402,583.
				if(mCatchState == CATCH_DOING){

					//持ち上げたアイコンの座標を設定する
					float catchIconX = tX - 110;
					float catchIconY = tY - 110;
					
					//移動中の画像の座標を設定
					mCatchIconPos.set(catchIconX,catchIconY);
					
					//スロットとの当たり判定用のマージン矩形を設定する
					mCatchIconMarginRect.left = catchIconX + 35;
					mCatchIconMarginRect.top = catchIconY + 25;
					mCatchIconMarginRect.right = catchIconX + 147 - 35;
					mCatchIconMarginRect.bottom = catchIconY + 118 - 25;
					

				}else if(mCatchState == CATCH_CHECK){
					//ムーブが一度行われたらドラッグとみなす
					mCatchState = CATCH_DOING;
					// The first move only switches to dragging and plays sound 1. Position and
					// margin rect are set from the next move on, so until then the icon stays at
					// its off-screen spot.
					activity.playSE(1);
				}else{
					//横移動のフィルタリング
					if(Math.abs(tp.y - ts.y) < 30){
						//アイテム領域内でのタッチのみ対象とする
						if(ts.y >= 320 && ts.y <= 1270){
							//フリックの検知
							float diffX = tp.x - ts.x;
							// A flick needs less than 30 units of vertical drift, a start between
							// y 320 and 1270, and more than 60 units of horizontal travel:
							// starting at x 500 and reaching x 430 gives -70 and moves to the next
							// page. changePage sets mScrollFlag, which ignores the rest of the
							// gesture, so one flick moves exactly one page.
							if(diffX < -60){
								//次のページ
								int nextPage = mPage + 1;
								if(nextPage <= mMaxPage){
									changePage(nextPage,8);
								}
							}else if(diffX > 60){
								//前のページ
								int nextPage = mPage - 1;
								if(nextPage >= 1){
									changePage(nextPage,8);
								}
								
							}
						}
					}
					//システムボタンのタッチ状態を更新する
					for(DataImg configBtn: mConfigBtnList){
						// During the move the highlight follows the finger onto and off each
						// button.
						if(configBtn.touchImg(mTouchStart, mTouchPoint)){
							configBtn.filterFlag = true;
						}else{
							configBtn.filterFlag = false;
						}
					}
				}
				
				break;
				
				
			// ACTION_UP has no break and falls into the cancel case, so a cancelled gesture also
			// presses buttons or drops the item.
			case MotionEvent.ACTION_UP:
				

			case MotionEvent.ACTION_CANCEL:

				// Up handling depends on state. CATCH_NOT runs button presses, and CATCH_DOING
				// drops the item. CATCH_CHECK, a press on an item with no move, only reaches the
				// reset below, so tapping an item neither moves it nor presses a button.
				if(mCatchState == CATCH_NOT){
					
					
					
					
					//選択ゲーム切り替えボタン
					for(int idx = 0 ; idx < mSelectBtnImgList.size() ; idx++){
						// Tapping a game button other than the selected one switches the edited
						// deck; the selected game is skipped so its sound does not replay.
						DataImg selectBtnImg = mSelectBtnImgList.get(idx);
						if(selectBtnImg.touchImg(mTouchStart, mTouchPoint)){
							
							if(idx == mSelectGame){
								//既存のゲームボタンを押下した
								continue;
							}
							
							//編集中のゲームを変更する
							changeGame(idx);
						}
					}
					
					
					
					
					
					//左右ページボタン
					if(mLeftBtnFlag && mLeftImg.touchImg(mTouchStart, mTouchPoint)){
						//前のページ
						changePage(mPage - 1,0);
					}else if(mRightBtnFlag && mRightImg.touchImg(mTouchStart, mTouchPoint)){
						//次のページ
						changePage(mPage + 1,0);
					}
					
					
					//システムボタンの押下判定を行う
					int configBtnIdx = 0;
					// A button's list position selects its action in pushConfigBtn: 0 auto fill, 1
					// reset, 2 save and 3 exit. Every button's highlight is cleared here.
					for(DataImg configBtn: mConfigBtnList){
						configBtn.filterFlag = false;
						
						if(configBtn.touchImg(mTouchStart, mTouchPoint)){
							//ボタンを押下する
							pushConfigBtn(configBtnIdx);
						}
						configBtnIdx++;
					}

					
				
				}else if(mCatchState == CATCH_DOING){
					
					
					//摘み取りアイテムのアイテム情報
					DataItem catchItem = mItemDataList.get(mCatchItemDataIdx);
					//摘み取りアイテムのマージン矩形
					RectF catchMarginRect = mCatchIconMarginRect;
					
					//接触しているスロットがあったフラグ
					boolean touchFlag = false;
			
					//装備スロットごとに摘み取り矩形とインターセクトしているかを調べる
					for(int idx = 0 ; idx <  MAX_GAME ; idx++){
						
						// Only the first slot whose margin rect overlaps the icon's margin rect
						// receives the drop.
						RectF rect = deckData.getSlotMarginRect(idx);
						
						if(RectF.intersects(rect, catchMarginRect)){
							
							//スロットに格納済みのアイテム
							int tmpItemDataIdx = deckData.itemDataIdxList.get(idx);

							// Three cases. An item from another slot dropped on an occupied slot
							// swaps with the occupant. A page item dropped on an occupied slot
							// evicts the occupant. An item from another slot dropped on an empty
							// slot clears its source slot first. setDeckSlot then stores the item
							// in the target. Dropping an item back on its own slot goes through
							// the swap path with itself and leaves the deck unchanged, though the
							// deck is still marked as changed.
							if(tmpItemDataIdx != -1){
								
								if(catchItem.setDeckFlag){
									//スロット間の移動なので格納済みアイテムを元のスロットと入れ替える
									setDeckSlot(mCatchDeckSlotIdx, mItemDataList.get(tmpItemDataIdx));
									
								}else{
									//格納済みアイテムをスロットから外す
									resetDeckSlot(idx,mItemDataList.get(tmpItemDataIdx));
								}

							}else if(catchItem.setDeckFlag){
								//空きスロットへの移動なので元のスロットを空にする
								resetDeckSlot(mCatchDeckSlotIdx, catchItem);
							}
							
							//摘み取り中のアイテムをスロットに格納する
							setDeckSlot(idx,catchItem);

							
							//衝突を検知した
							touchFlag = true;

							break;
						}
					}
				

					//デッキのアイテムをスロット外で離した場合はデッキから外す
					if(catchItem.setDeckFlag && !touchFlag){
						// A slotted item released outside every slot is removed from its source
						// slot; a page item released there simply stays on the page.
						resetDeckSlot(mCatchDeckSlotIdx,catchItem);
					}

				}
				
				//キャッチ状況をもとに戻す
				resetItemCatch();
				
				break;
				
			}
			
		}
			
		return true;
		
	}
	
	/**
	 * ゲームの選択を変更する
	 * @param nextSelectGame
	 */
	private void changeGame(int nextSelectGame){
		//ボタンSEを再生する
		activity.playSE(0);
		
		//選択ゲームのデッキ
		DataDeck deckData = mDeckDataList.get(nextSelectGame);
		
		// Recomputes availability for the new game: game index 2 blocks one set of four codes,
		// every other game blocks a different set of four, and any other code stays available.
		for(DataItem dataItem: mItemDataList){
			
			boolean notAvailableFlag = false;
			
			
			//選択ゲームに使用できないアイテムの判定を行う

			if(nextSelectGame == 2){
				if("item12_1s".equals(dataItem.code)){
					notAvailableFlag = true;
				}else if("item12_1w".equals(dataItem.code)){
					notAvailableFlag = true;
				}else if("item12_2s".equals(dataItem.code)){
					notAvailableFlag = true;
				}else if("item12_2w".equals(dataItem.code)){
					notAvailableFlag = true;
				}
			}else{
				if("item3_1s".equals(dataItem.code)){
					notAvailableFlag = true;
				}else if("item3_1w".equals(dataItem.code)){
					notAvailableFlag = true;
				}else if("item3_2s".equals(dataItem.code)){
					notAvailableFlag = true;
				}else if("item3_2w".equals(dataItem.code)){
					notAvailableFlag = true;
				}
			}
			
			
			dataItem.notAvailableFlag = notAvailableFlag;
		}
		
		//装備フラグのリセットを行う
		for(DataItem dataItem: mItemDataList){
			// setDeckFlag lives on the item, not per deck, so all flags are cleared before the new
			// deck's items are marked; otherwise items from the old deck would stay blocked.
			dataItem.setDeckFlag = false;
		}
		
		//装備スロットのロードを行う
		for(int slotNo = 0 ; slotNo < MAX_GAME ; slotNo++){
			
			int itemDataIdx = deckData.itemDataIdxList.get(slotNo);
			
			if(itemDataIdx == -1){
				continue;
			}
			
			DataItem dataItem = mItemDataList.get(itemDataIdx);
			dataItem.setDeckFlag = true;
			
		}
		
		// The selection is stored last; the lookups above use the argument, not mSelectGame.
		mSelectGame = nextSelectGame;

	}

	/**
	 * 選択中のデッキのスロットにアイテムを設定する
	 * 
	 * @param idx
	 * @param itemData
	 */
	private void setDeckSlot(int idx,DataItem itemData){
		
		//プレスSEを再生する
		activity.playSE(2);
		
		//データのインサート
		mDeckDataList.get(mSelectGame).itemDataIdxList.set(idx, itemData.idx);

		//装備フラグをオンにする
		itemData.setDeckFlag = true;
		
		//デッキ変更済みフラグ
		changeDeckSlotFlag = true;
	}

	/**
	 * Empties slot idx of the selected deck. Callers must pass the item that was in that slot,
	 * since only that item's flag is cleared.
	 */
	private void resetDeckSlot(int idx,DataItem itemData){
		//プレスSEは再生しない
		
		//スロットを空にする
		mDeckDataList.get(mSelectGame).itemDataIdxList.set(idx, -1);

		//装備フラグをオフにする
		itemData.setDeckFlag = false;
		
		//デッキ変更済みフラグ
		changeDeckSlotFlag = true;
	}
	
	
	/**
	 * Handles the four system buttons by list index; any other code only plays the button sound.
	 */
	private void pushConfigBtn(int btnCode){
		
		//ボタンSEを再生する
		activity.playSE(0);
		
		//選択ゲームに紐づいたデッキデータを取得する
		DataDeck deckData = mDeckDataList.get(mSelectGame);
		
		if(btnCode == 0){
			//自動装備
			for(int i = 0 ; i < MAX_GAME ; i++){
				//スロットの中身を初期化する
				deckData.itemDataIdxList.set(i, -1);
			}
			
			//装備フラグのリセットを行う
			for(DataItem dataItem: mItemDataList){
				dataItem.setDeckFlag = false;
			}
			
			
			// Auto fill tries up to five slots, or fewer when there are fewer items. Each slot
			// draws at most five random indices and takes the first that is neither unavailable
			// nor already in an earlier slot, and a slot whose five tries all fail stays empty.
			// The random numbers are list positions while slots store item.idx; the two agree
			// because sortItemData numbers idx by position.
			int itemLimitNum = mItemDataList.size();
			//装備のできないアイテムリスト
			List<Integer> notAvailableList = new ArrayList<Integer>();

			Random rand = new Random();
			
			int scope = MAX_GAME;
			if(scope > itemLimitNum){
				scope = itemLimitNum;
			}
			
			//選択中のゲームで使用不可のアイテムを収集する
			for (int idx = 0; idx < itemLimitNum; idx++) {
				DataItem dataItem = mItemDataList.get(idx);
				if(dataItem.notAvailableFlag){
					notAvailableList.add(idx);
				}
			}
			
			//重複と使用不可アイテムを除いてランダムに装備させる
			for (int slotIdx = 0; slotIdx < scope; slotIdx++) {
				int replaceItem = -1;
				//抽選は最大5回まで試みる
				for(int retryIdx = 0 ; retryIdx < 5 ; retryIdx++){
					boolean flag = true;
					
					int iconNo = rand.nextInt(itemLimitNum);
					
					for(int innerIdx = 0 ; innerIdx < slotIdx ; innerIdx++){
						
						int containIdx = deckData.itemDataIdxList.get(innerIdx);
						if(containIdx == iconNo){
							//すでにスロットに同じアイテムが存在する
							flag = false;
							break;
						}
					}
					
					for(Integer idValue : notAvailableList){
						// idValue is unboxed, so the comparison is by value.
						if(idValue == iconNo){
							//使用不可のアイテム
							flag = false;
							break;
						}
					}
					
					if(flag){
						replaceItem = iconNo;
						break;
					}
				}
				
				if(replaceItem != -1){
					DataItem putItem = mItemDataList.get(replaceItem);
					setDeckSlot(slotIdx,putItem);
				}
				
				
			}
			
			//デッキ変更済みフラグ
			changeDeckSlotFlag = true;
			
		}else if(btnCode == 1){
			//リセット
			for(int i = 0 ; i < MAX_GAME ; i++){
				//スロットの中身を初期化する
				deckData.itemDataIdxList.set(i, -1);
			}
			
			for(DataItem dataItem: mItemDataList){
				dataItem.setDeckFlag = false;
			}

			//デッキ変更済みフラグ
			changeDeckSlotFlag = true;
		}else if(btnCode == 2){
			//保存ボタン
			
			//送信用のデッキ情報を作成する
			createAllDeckInfo();

			//フラグの制御
			mHTTPcount = 0;
			// Starts the countdown that doUpdate runs. Touches are blocked until saveResult clears
			// mSaveHTTPflag. The text was built once above, so it reflects the decks at the moment
			// of the press.
			mSaveHttpCount = 120;
			mSaveHTTPflag = true;
			
		}else if(btnCode == 3){
			//終了ボタン
			//デッキが変更されていればダイアログを出し、変更されていなければ即時に終了する
			if(changeDeckSlotFlag){
				//変更通知ダイアログ
				activity.createSaveCheckDialog();
			}else{
				//即終了
				activity.exitGame();
			}
		}


	}
	
	/**
	 * 全デッキの情報から送信用の文字列を作成する
	 */
	private void createAllDeckInfo(){
		// Builds the session id followed by each deck's tag and its five slot entries, each
		// wrapped in dashes with 0 for empty: a deck with items A and B in slots 0 and 2 gives
		// slot1=-A--0--B--0--0-. This is the same format initDeck parses back.
		StringBuilder builder = new StringBuilder();
		builder.append("?PHPSESSID=");
		builder.append(activity.sessionId);
		for(int idx = 0 ; idx < MAX_GAME ; idx++){
			
			DataDeck deckData = mDeckDataList.get(idx);
			
			builder.append("&");
			builder.append(mDeckTag.get(idx));
			builder.append("=");
			
			for(int itemIdx = 0 ; itemIdx < MAX_GAME ; itemIdx++){
				
				int itemDataIdx = deckData.itemDataIdxList.get(itemIdx);
				
				if(itemDataIdx == -1){
					builder.append("-0-");
				}else{
					String itemId = mItemDataList.get(itemDataIdx).code;
					builder.append("-");
					builder.append(itemId);
					builder.append("-");
				}
			}
			
		}
		
		mAllDeckInfo = builder.toString();
		
	}

	/**
	 * デッキ保存の結果を表示する
	 * @param result
	 */
	public void saveResult(int result){
			
		String text;
		// 1 means success and any other value failure, including the 0 sent by the save timeout.
		// The text is centered at x 496, so a 200-unit-wide string starts at 396. The message
		// restarts for 90 frames at full alpha, and the pending save ends, which unblocks touches
		// and lets paging resume.
		if(result == 1){
			text = "保存されました!";
		}else{
			text = "保存に失敗しました";
		}
		
		//テキストの中心をX=496に合わせる
		float tX = 496 - mResultPaint.measureText(text) / 2;
	
		//テキスト
		mResultTextPos.set(tX,1190);
		mResultText = text;
		mResultPaint.setAlpha(255);
		mResultPaintStroke.setAlpha(255);
		mResultTextCount = 90;
		mSaveHTTPflag = false;
		
		// Only a success clears the change flag, so after a failed save the exit button still asks
		// before leaving.
		if(result == 1){
			//保存済みなので変更フラグをオフにする
			changeDeckSlotFlag = false;
		}
		
	}

	/**
	 * キャッチ状態を無くす
	 */
	private void resetItemCatch(){
		//キャッチしているアイテムのインデックスをマイナス化
		mCatchItemDataIdx = -1;
		//座標（オフスクリーン）を設定
		mCatchIconPos.set(-200,-200);

		//当たり判定をリセットしておく
		mCatchIconMarginRect.left = 0;
		mCatchIconMarginRect.top = 0;
		mCatchIconMarginRect.right = 0;
		mCatchIconMarginRect.bottom = 0;
		
		//移動状態フラグをオフにする
		mCatchState = CATCH_NOT;		
	}

	/**
	 * ページ送りの処理を行う
	 * @param nextPage
	 * @param seNum
	 */
	private void changePage(int nextPage,int seNum){
		
		//SEを再生する
		activity.playSE(seNum);
		
		//ページスクロールフラグをオンにする
		mScrollFlag = true;
		// The target offset is -(page - 1) * 800, so page 3 gives -1600. upDatePage moves mScrollX
		// there while mPage still holds the old page. The arrow path passes sound 0 and the flick
		// path sound 8.
		int backPage = (nextPage - 1);		
		mChangeScrollX = backPage * -800;
		mNewPage = nextPage;
	
	}
	
	/**
	 * Runs once per frame in the deck scene. mScrollX moves 100 units toward the target and snaps
	 * to it once a step reaches or passes it: going from 0 to -800 takes eight frames, and the
	 * eighth lands exactly and switches the page. Only then are the page text, arrows and
	 * mScrollFlag updated.
	 */
	private void upDatePage(){
		
		//スクロールさせる必要があるかどうか
		
		if(mPage != mNewPage){
			
			float destX = mChangeScrollX; 
			
			float nowX = mScrollX;

			boolean modifyFlag = false;
			
			if(nowX > destX){
				//左方向へ
				nowX -= SCROLL_SPD;
				if(nowX <= destX){
					modifyFlag = true;
				}
			}else if(nowX < destX){
				//右方向へ
				nowX += SCROLL_SPD;
				if(nowX >= destX){
					modifyFlag = true;
				}
			}
			
			if(modifyFlag){
				//座標を補正する
				mScrollX = destX;
				//ページカウントを更新する
				mPage = mNewPage;
				changePageText();
				//ページスクロールフラグをオフにする
				mScrollFlag = false;
			}else{
				mScrollX = nowX;
			}
		}
	}
	
	/**
	 * ページ送りテキストを作成し、変数にセットする
	 */
	private void changePageText(){
		
		// Centers the text at x 400 with its glyph middle 40 units above the 1350 bottom. (descent
		// + ascent) / 2 is negative because ascent is negative, so subtracting it moves the
		// baseline down to that middle.
		String targetText = mPage + " / " + mMaxPage;

		float tX = 400 - mPageTextPaint.measureText(targetText) / 2;
		float tY = 1350 - 40 -  ((mPageTextPaint.descent() + mPageTextPaint.ascent()) / 2);

		//テキスト
		mPageText = targetText;
		mPageTextPos.set(tX,tY);	
		
		// An arrow appears only when a page exists in that direction; with a single page, neither
		// shows.
		if(mPage > 1){
			mLeftBtnFlag = true;
		}else{
			mLeftBtnFlag = false;
		}
		if(mPage < mMaxPage){
			mRightBtnFlag = true;
		}else{
			mRightBtnFlag = false;
		}
	}	
	
	/**
	 * デッキ＜＞装備スロット紐づけ
	 */
	private void initDeck(){
			
		// All decks share the same slot geometry: five slots 145 units apart starting at x 29 and
		// y 202, each 147 wide and reaching down to y 320, so slot 4 starts at x 609.
		PointF[] pointArr = new PointF[MAX_GAME];
		RectF[] rectArr = new RectF[MAX_GAME];	

		for(int posNum = 0 ; posNum < MAX_GAME ; posNum++){
			//スロットは横一列に並べる
			float posX = posNum * 145 + 29;
			float posY = 202;
			pointArr[posNum] = new PointF(posX,posY);
			rectArr[posNum] = new RectF(posX,posY,posX + 147,320);
		}
		
		for(int deckIdx = 0 ; deckIdx < mDeckDataList.size() ; deckIdx++){
			
			List<Integer> idxList = new ArrayList<Integer>();
			
			DataDeck deckData = mDeckDataList.get(deckIdx);
			String deckInfo = deckData.deckInfo;
			
			//デッキ情報が不正かどうか
			boolean resultFlag = false;
			
			String[] codeList = null;
			try{
				codeList = deckInfo.split("-");
				
				// A well-formed string such as -a--b--c--d--e- splits into 10 parts, because
				// Java's split keeps the leading empty string and drops the trailing one. Any
				// other count, or an exception such as one from a null string, resets the deck to
				// five empty slots.
				if(codeList.length != 10){
					resultFlag = true;
				}
			}catch(Exception e){
				resultFlag = true;
				
			}
			if(resultFlag){
				//不正なデッキ情報は空デッキにする
				deckInfo = "-0--0--0--0--0-";
				codeList = deckInfo.split("-");
				deckData.deckInfo = deckInfo;
			}
			
			for(int codeIdx = 0 ; codeIdx < codeList.length ; codeIdx++){
				String targetCode = codeList[codeIdx];
				
				if(("").equals(targetCode)){
					//区切り文字の間の空文字は無視する
					continue;
				}
				
				//アイテムが装備されていない場合
				if("0".equals(targetCode)){
					// -1は空の装備として扱う
					idxList.add(-1);
					continue;
				}
				
				// A code with no matching item in mItemDataList becomes an empty slot. The lookup
				// uses the renumbered idx, which is why sortItemData runs first.
				boolean idxFlag = false;

				//コードが一致するアイテムを探す
				for(DataItem idIndex : mItemDataList){
					if(targetCode.equals(idIndex.code)){
						idxList.add(idIndex.idx);
						idxFlag = true;
						break;
					}
				}
				
				if(!idxFlag){
					idxList.add(-1);
				}
				
			}
			
			// The list has one entry per non-empty part, which makes five for a well-formed
			// string.
			deckData.pos = pointArr;
			deckData.frame = rectArr;
			deckData.itemDataIdxList = idxList;

		}
		
	}
	
	/**
	 * ページ送り初期化処理
	 */
	private void initPage(){
		
		//アイテムの文字描画用
		Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setColor(Color.rgb(255, 255, 255));
		itemPaint.setTextSize(21);
		itemPaint.setTypeface(Typeface.DEFAULT_BOLD);

		Paint itemPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaintStroke.setColor(Color.rgb(100, 50, 0));
		itemPaintStroke.setAlpha(200);
		itemPaintStroke.setTextSize(21);
		itemPaintStroke.setTypeface(Typeface.DEFAULT_BOLD);
		itemPaintStroke.setStrokeWidth(4);
		itemPaintStroke.setStyle(Paint.Style.STROKE);
		
		//アイコンの影画像
		Bitmap blackBitmap = BitmapFactory.decodeResource(resources,
				activity.getId("money_item_black_deck", "drawable"));
		// A single shadow bitmap at icon size is shared by every item.
		Bitmap blackImg = Bitmap.createScaledBitmap(blackBitmap, 147, 118, true);
		blackBitmap.recycle();
		
		//1ページに5列×4行で配置する
		for(int i = 0 ; i < mItemDataList.size() ; i++){
			DataItem item = mItemDataList.get(i);
			int y = i / 5;
			int x = i % 5;
			
			// Each 800-wide page holds 5 columns by 4 rows, with rows 170 apart from y 360. Each
			// later page shifts x by 800 and pulls y back by 680, which is 4 rows. Item 23 sits in
			// column 3, row 4: x = 3*145 + 29 + 800 = 1264 and y = 4*170 + 360 - 680 = 360, the
			// top row of the second page.
			float toX = x * 145 + 29 + (i / 20) * 800;
			float toY = y * 170 + 360;
			if(i >= 20){
				//Y軸のオフセットを補正する
				toY -= (i / 20) * 680;
			}
			
			
			item.pos = new PointF(toX , toY);
				
			item.width = 147;
			item.height = 118;
			item.paint = itemPaint;
			item.paintStroke = itemPaintStroke;
			item.blackImg = blackImg;
			
		}

		
		mPage = 1;
		// The ceiling of items / 20, at least 1: 41 items give (41+19)/20 = 3 pages.
		mMaxPage = Math.max(1, (mItemDataList.size() + 19) / 20);  
		changePageText();
 		
		//ページの背景画像を用意する
		Bitmap itemPage = BitmapFactory.decodeResource(resources,
				activity.getId("item_deck_back", "drawable"));

		// One background per page, at x = page index * 800, drawn with the same scroll offset as
		// the icons.
		for(int i = 0 ; i < mMaxPage ; i++){
			DataImg pageBackImg = new DataImg(itemPage);

			float toX = i * 800; 
			float toY =  320;

			pageBackImg.setPos(toX, toY);
			pageBackImg.setSize(800, 950);

			mPageBackImgList.add(pageBackImg);
		}
	}
	
	
	/**
	 * アイテムデータに設定されている使用数により降順にソートする
	 */
	private void sortItemData(){

		// Sorts by useNum in descending order and renumbers idx to the new positions. The sorted
		// counts are walked from the largest, and at each count every unsorted item with at least
		// that count is taken in list order; sortFlag stops an item from being taken twice. Counts
		// [2,5,2] yield the 5 first, then both 2s in their original order, with idx 0, 1, 2.
		int dataLength = mItemDataList.size();
		
		//ソート用の配列を用意する
		int[] setupItemData = new int[dataLength];

		for(int viewIdx = 0 ; viewIdx < dataLength ; viewIdx++){
			DataItem item = mItemDataList.get(viewIdx);
			setupItemData[viewIdx] = item.useNum;
		}
		
		Arrays.sort(setupItemData);
		
		//振り直すインデックス
		int startIdx = 0;

		//ソート済みのアイテムデータ
		List<DataItem> sortItemDataList = new ArrayList<DataItem>();
		
		//使用数の大きい順にアイテムを取り込んでいく
		for(int setupIdx = dataLength - 1 ; setupIdx >= 0  ; setupIdx--){
			int setNum = setupItemData[setupIdx];
			
			for(int targetIdx = 0 ; targetIdx < dataLength ; targetIdx++){
			
				DataItem targetItem = mItemDataList.get(targetIdx);
				
				if(setNum <= targetItem.useNum){
					//すでに取り込み済みでないか
					if(!targetItem.sortFlag){
						//ソート済みフラグを設定
						targetItem.sortFlag = true;
						// idx must equal the list position, because other methods index
						// mItemDataList by idx.
						targetItem.idx = startIdx;
						startIdx++;
						
						sortItemDataList.add(targetItem);
					}
				}
			}
			
			
		}
		
		//詰め替える
		mItemDataList = sortItemDataList;
		
	}
	
	/**
	 * サーバから取得したアイテム情報とデッキ情報を解析する
	 * @param response
	 */
	public void setItemInfo(String response){
		
		//アイテム情報取得シーン以外では処理しない
		if(mScene != SCENE_GET_ITEM_INFO){
			// Polling sends repeated requests; once one response moves the scene on, any later
			// ones are dropped here.
			return;
		}
		
		boolean flag = false;
		
		//JSONの解析
		try {
			
			JSONArray jsonArray = new JSONArray(response);
			
			// One element may describe an owned item (num > 0) and also, through num2 and col2, a
			// deck string for the deck whose tag equals col2. Elements without a positive num add
			// no item, but their deck fields are still read.
			for(int viewIdx = 0 ; viewIdx < jsonArray.length() ; viewIdx++){
	
				int itemCount = 0;
				//所持数
				if(!jsonArray.getJSONObject(viewIdx).isNull("num")){
					itemCount = jsonArray.getJSONObject(viewIdx).getInt("num");
				}
				
				if(itemCount > 0){
					
					//所持しているアイテムがあれば、以降の解析に失敗しても取得済みとして扱う
					flag = true;
					
					DataItem dataItem = new DataItem();
					
					if(!jsonArray.getJSONObject(viewIdx).isNull("name")){
						dataItem.name = jsonArray.getJSONObject(viewIdx).getString("name");
					}
					if(!jsonArray.getJSONObject(viewIdx).isNull("col")){
						dataItem.code = jsonArray.getJSONObject(viewIdx).getString("col");
					}
					if(!jsonArray.getJSONObject(viewIdx).isNull("count")){
						dataItem.useNum = jsonArray.getJSONObject(viewIdx).getInt("count");
					}
					
					dataItem.numText = "×" + itemCount;
					// For now idx is the array position; sortItemData renumbers it later.
					dataItem.idx = viewIdx;
					
					mItemDataList.add(dataItem);
				}

				//デッキ情報をタグに対応するデッキにセットする
				if(!jsonArray.getJSONObject(viewIdx).isNull("num2")){
					
					String deckInfo = jsonArray.getJSONObject(viewIdx).getString("num2");
					
					if(!jsonArray.getJSONObject(viewIdx).isNull("col2")){
	
						String deckTag = jsonArray.getJSONObject(viewIdx).getString("col2");
						
						for(int tagTmp = 0 ; tagTmp < mDeckTag.size() ; tagTmp++){
								
								if(mDeckTag.get(tagTmp).equals(deckTag)){
									mDeckDataList.get(tagTmp).deckInfo = deckInfo;

								}
							
						}
					}
				}
				
				
			}
			
		} catch (Exception e) {
			Log.v("テスト", "json ex = " + e);
			// A parse error before any owned item is read leaves the scene unchanged, so the next
			// poll retries. After one has been read, the items parsed so far are kept and the flow
			// continues.
			if(!flag){
				//通信をやり直し、タイムアウト時は通信エラーとする
				return;
			}
		}
		
		//所持しているアイテムが無かった
		if(!flag){
			// A response with no owned item shows the activity's dialog and stops in SCENE_NOT, so
			// nothing more is drawn or requested.
			activity.createGacha3Dialog();
			changeScene(SCENE_NOT);
			return;
		}
		
		//アイコン画像の取得に移る
		changeScene(SCENE_GET_ICON_IMG);
		
		
	}
	
	/**
	 * Matches items by substring: every item whose code occurs in the URL and has no icon yet gets
	 * a version scaled to 147x118, so several items can share one download. The source bitmap is
	 * recycled afterward even when no item matched. Responses outside the icon scene are ignored.
	 */
	public void setIconImg(String iconUrl , Bitmap iconBitmap){

		if(mScene != SCENE_GET_ICON_IMG){
			return;
		}
		
		//URLにコードが含まれているアイテムにアイコン画像をセットする
		for(DataItem dataItem : mItemDataList){
			
			if(iconUrl.indexOf(dataItem.code) != -1 && dataItem.iconImg == null){
				//アイテム画像のリサイズ処理
				dataItem.iconImg = Bitmap.createScaledBitmap(iconBitmap, 147, 118, true);
			}
		}
	
		iconBitmap.recycle();

	}


	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
	}

	/**
	 * Derives the scales from the view's current size: a 1080x1920 view gives a draw scale of 1.35
	 * by about 1.42, with the touch scale as its inverse. It then starts the loop at once. The
	 * scales are set only here, so surfaceChanged leaves them as they were.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 現在の実サイズとデザインサイズの比率
		mScaleX = getWidth() / DESIGN_SCREEN_WIDTH;
		mScaleY = getHeight() / DESIGN_SCREEN_HEIGHT;
		
		//タッチ座標をデザインサイズに補正する倍率
		mTouchRate.x = DESIGN_SCREEN_WIDTH / getWidth();
		mTouchRate.y = DESIGN_SCREEN_HEIGHT / getHeight();
		
		// 画面描画の定期処理を開始する
		mExecutor = Executors.newSingleThreadScheduledExecutor();
		// Fixed rate with no initial delay. The executor has one thread, so a frame that overruns
		// the interval delays the next one rather than running alongside it.
		mExecutor.scheduleAtFixedRate(mMainLoop,
				0,
				INTERVAL,
				TimeUnit.MICROSECONDS);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		// 描画ループを停止する
		mExecutor.shutdownNow();
		// Waits for a running frame to finish before release recycles bitmaps; an interruption
		// here is ignored.
		try{
			mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		}catch(final Exception e){
			
		}
		
		if(releaseFlag){
			//リソース解放処理
			release();
		}

	}
	
	/**
	 * 各種データ初期化処理
	 */
	private void initData(){
		
		// Builds five decks with empty strings, the tags slot1 to slot5, and bright and dark
		// buttons per game. Buttons sit 190 units apart in rows of four starting at (-5, 95), so
		// the fifth lands at (-5, 10).
		final int gameBnnWidth = 240;
		final int gameBnnHeight = 120;
		final int gameBnnPosX = -5;
		final int gameBnnPosY = 95;
		
		//ゲームボタンの羅列
		for(int i = 0 ; i < MAX_GAME ; i++){
			
			DataDeck deckData = new DataDeck();
			//空のデッキで初期化する
			deckData.deckInfo = "-0--0--0--0--0-";
			mDeckDataList.add(deckData);
			
			int idx = i + 1;
			String deckTag = "slot" + idx;
			// The tags are both the col2 values matched in setItemInfo and the parameter names
			// written by createAllDeckInfo, so their order decides which deck is which.
			mDeckTag.add(deckTag);

			
			//選択ボタン
			StringBuilder inText = new StringBuilder();
			inText.append("game_button");
			inText.append(idx);
			inText.append("_1");
			
			Bitmap btnBitmap =  BitmapFactory.decodeResource(resources, resources.getIdentifier(
					"game_button" + idx + "_0", "drawable",
					activity.getPackageName()));
			DataImg btnImg = new DataImg(btnBitmap);
			
			Bitmap btnDarkBitmap =  BitmapFactory.decodeResource(resources, resources.getIdentifier(
					inText.toString(), "drawable",
					activity.getPackageName()));
			DataImg btnDarkImg = new DataImg(btnDarkBitmap);
			
			
			//1行に4つ並べ、5つ目以降は上の行に配置する
			int y =  i / 4;
			float btnX = gameBnnPosX + (i % 4)*190;
			float btnY = gameBnnPosY + y*-85;
			//内部座標を設定する（左上基準の原点で計算）
			btnImg.setPos(btnX, btnY);
			//サイズの設定
			btnImg.setSize(gameBnnWidth, gameBnnHeight);		
			
			//内部座標を設定する（左上基準の原点で計算）
			btnDarkImg.setPos(btnX, btnY);
			//サイズの設定
			btnDarkImg.setSize(gameBnnWidth, gameBnnHeight);	
			
			
			mSelectBtnImgList.add(btnImg);
			mSelectBtnDarkImgList.add(btnDarkImg);
			
		}	
		
		//スロット背景
		Bitmap slotBack = BitmapFactory.decodeResource(resources,
				activity.getId("item_deck_bar", "drawable"));

		DataImg slotBackImg = new DataImg(slotBack);
		//内部座標を設定する（左上基準の原点で計算）
		slotBackImg.setPos(0,200);
		//サイズの設定
		slotBackImg.setSize(800,120);
		
		mSlotBackImg = slotBackImg;
		
		//左右ボタン
		Bitmap pageLeftBtn = BitmapFactory.decodeResource(resources, activity.getId("page_left_button", "drawable"));
		DataImg leftImg = new DataImg(pageLeftBtn);
		leftImg.setPos(280,1277);
		leftImg.setSize(66, 66);
		mLeftImg = leftImg;

		Bitmap pageRightBtn = BitmapFactory.decodeResource(resources, activity.getId("page_right_button", "drawable"));
		DataImg rightImg = new DataImg(pageRightBtn);
		rightImg.setPos(464,1277);
		rightImg.setSize(66, 66);
		mRightImg = rightImg;
		
		
		//ページテキスト
		mPageTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPageTextPaint.setColor(Color.rgb(255, 255,255));
		
		mPageTextPaint.setTextSize(30);
		mPageTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		//システムボタンの羅列
		
		//背景色
		Bitmap backImg =  BitmapFactory.decodeResource(resources, activity.getId("black_button", "drawable"));
		
		// The list order sets each button's index, which pushConfigBtn maps to an action.
		List<String> configBtnList = new ArrayList<String>();

		configBtnList.add("auto_set_button");
		configBtnList.add("reset_deck_button");
		configBtnList.add("save_deck_button");
		configBtnList.add("exit_deck_button");
		

		int configBtnWidth = 160;
		int configBtnHeight = 75;
		
		int configBtnSidePos = 32;
		int configBtnSpacingX = 192;
		int configBtnPosY = 1080;
		
		
		for(int btnIdx = 0 ; btnIdx < configBtnList.size() ; btnIdx++){
			
			Bitmap configBtnBitmap =  BitmapFactory.decodeResource(resources, resources.getIdentifier(
					configBtnList.get(btnIdx), "drawable",
					activity.getPackageName()));
			
			DataImg configImg = new DataImg(configBtnBitmap,backImg);
			
			// Buttons 160 wide, starting at x 32 and 192 apart, sit at 32, 224, 416 and 608; the
			// last ends at 768.
			float configBtnX = configBtnSidePos + configBtnSpacingX * btnIdx;
			configImg.setPos(configBtnX, configBtnPosY);
			configImg.setSize(configBtnWidth, configBtnHeight);			
			
			mConfigBtnList.add(configImg);
		}
		
		//保存結果メッセージ
		final int resultTextSize = 26;
		mResultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mResultPaint.setColor(Color.rgb(255, 255,255));
		
		mResultPaint.setTextSize(resultTextSize);
		mResultPaint.setTypeface(Typeface.DEFAULT_BOLD);

		mResultPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		mResultPaintStroke.setColor(Color.rgb(100, 50,0));
		// saveResult sets this alpha of 200 to 255 before the first message appears.
		mResultPaintStroke.setAlpha(200);
		mResultPaintStroke.setTextSize(resultTextSize);
		mResultPaintStroke.setTypeface(Typeface.DEFAULT_BOLD);
		mResultPaintStroke.setStrokeWidth(4);
		mResultPaintStroke.setStyle(Paint.Style.STROKE);
		
	}
	
	

	/**
	 * リソース解放処理
	 */
	private void release(){
		
		// Recycles item icons and releases every DataImg; an exception stops the remaining steps
		// and is only logged.
		try{
			
			//アイテム画像
			for(DataItem item : mItemDataList){
				if(item.iconImg != null){
					item.iconImg.recycle();
				}
				item.iconImg = null;
			}
			//アイテム画像背景
			for(DataImg backImg : mPageBackImgList){
				imgRelease(backImg);
			}
			//システムボタン
			for(DataImg configImg : mConfigBtnList){
				imgRelease(configImg);
			}
			//ゲーム選択ボタン
			for(DataImg btnImg : mSelectBtnImgList){
				imgRelease(btnImg);
			}
			for(DataImg btnImg : mSelectBtnDarkImgList){
				imgRelease(btnImg);
			}
			//デッキ背景
			imgRelease(mSlotBackImg);			
			
			//ページ送りボタン
			imgRelease(mLeftImg);
			imgRelease(mRightImg);
			
			
			
		}catch(Exception e){
			Log.v("テスト", "リリース ex" + e);
		}

		
	}

	/**
	 * ImgDataのリリース処理
	 * @param img
	 */
	private void imgRelease(DataImg img){
		if(img != null){
			img.release();
		}
	}

	
	

}
