/*
 * Loads the battle effect images once, then queues and animates hit, explosion, panel, laser and
 * item effects on a Canvas each frame. loadImg fills an image table whose list positions are the
 * effect kind constants. setEffect and setPannelEffect return early until loadImg sets the init
 * flag. Each queued effect gets its own copy of a frame list; draw uses it up from the front at a
 * fixed number of frames per image, drops the effect once empty, and turns panel effects into
 * spreading lasers. Some item effects also start a six-frame full-screen tinted flash, drawn
 * beneath the effects.
 */
package jp.peldavio.action;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**	各種エフェクトを整理するクラス  */
public class GameEffect {
	
	static final int NOT = -1;			//エフェクトなし
	/**
	 * From here on each kind is the index of its image set in mEffectImgDataList, so the value
	 * must equal the position at which loadImg adds that set; HIT is the first set, hit_eff0
	 * onward.
	 */
	static final int HIT = 0;			//オーソドックスなヒット
	static final int EXPRO = 1;			//爆発
	static final int BIG_EXPRO = 2;		//大きい爆発
	
	private static final int PANEL_VERTICAL = 3;	// パネルイベント縦
	private static final int PANEL_HORIZONTAL = 4;	// パネルイベント横
	private static final int PANEL_JUJI = 5;		// パネルイベント十字
	private static final int PANEL_CROSS = 6;		// パネルイベントX字
	
	/**
	 * LASER_UP is 8 and LASER_RIGHT is 9 to match loadImg's order: the mirrored bullet (left),
	 * turned 270 (up), unturned (right), then turned 90 (down).
	 */
	private static final int LASER_LEFT = 7;	// レーザー狭左
	private static final int LASER_RIGHT = 9;	// レーザー狭右
	private static final int LASER_UP = 8;		// レーザー狭上
	private static final int LASER_DOWN = 10;	// レーザー狭下
	private static final int LASER_45 = 11;		// レーザー斜45
	private static final int LASER_135 = 12;	// レーザー斜135
	private static final int LASER_225 = 13;	// レーザー斜225
	private static final int LASER_315 = 14;	// レーザー斜315
	
	/**
	 * Screen-space area covered by the item flash; draw paints it without the camera offset.
	 */
	private static final Rect SCREEN = new Rect(0, 0, 800, 940);
	/**
	 * Source area of the item background images, which are 240 wide and 320 high once the
	 * constructor turns them.
	 */
	private static final Rect ITEM_BACK_SRC = new Rect(0, 0, 240, 320);
	
	static final int HIT_LASER = 15;	//レーザー当たりエフェクト
	/**
	 * ITM_HEAL through ITM_STHEAL line up with item_eff1_ through item_eff16_ in loadImg.
	 */
	static final int ITM_HEAL = 16;		//HP回復エフェクト
	static final int ITM_HEAL2 = 17;	//HP回復アイテム
	static final int ITM_ACT = 18;
	static final int ITM_ACT2 = 19;
	static final int ITM_SKILL = 20;
	static final int ITM_SKILL2 = 21;
	static final int ITM_THUND = 22;
	static final int ITM_THUND2 = 23;
	static final int ITM_REVIVE = 24;	// 復活
	static final int ITM_REVIVE2 = 25;	// 復活効果アイテム
	static final int ITM_DARK = 26;
	static final int ITM_DARK2 = 27;	// やみ
	static final int ITM_POISON = 28;	// どく
	static final int ITM_POISON2 = 29;	// どく効果アイテム
	static final int ITM_CHANGE = 30;	// 色変え
	static final int ITM_STHEAL = 31;	// 強HP回復アイテム
	static final int ITM_RAT = 32;		// いまいちIMG
	static final int ITM_RAT2 = 33;		// 悪い効果一気に使えないIMG
	
	/**
	 * Frames each image stays up. It is also the count that every effect resets to after its first
	 * image, so lasers and panels hold longer only on that first image.
	 */
	private static final int SHOW_COUNT = 2;		//1コマの表示フレーム数
	/**
	 * Lasers have a single image, so each stays 17 frames and travels 30 or 25 pixels per frame,
	 * reaching 510 or 425 pixels.
	 */
	private static final int LASER_SHOW = 17;		//レーザーの表示フレーム数
	/**
	 * A panel's single image stays 6 frames; when it runs out, draw spawns the lasers.
	 */
	private static final int PANEL_SHOW = 6;		//パネルイベントの表示フレーム数
	
	 /**	表示中エフェクトの情報  */
	class TempData{
		int effectKind;
		DataUnit target;
		/**
		 * A copy per effect, so draw can remove shown frames without touching the shared set in
		 * mEffectImgDataList.
		 */
		List<Bitmap> imgList;		//表示するImgリスト
		Rect src;					//切り取り座標
		/**
		 * Recomputed every frame from the target position, the camera and the offsets, and reused
		 * instead of allocating.
		 */
		RectF dst = new RectF();	//ワールド座標
		int width;					//幅
		int height;					//高さ
		int showCount;				//表示順制御カウント
		/**
		 * Accumulated travel of moving lasers; starts at 0 and is grown by draw each frame.
		 */
		float moveX;				//x移動量
		float moveY;				//y移動量
	}
	 /**	画像データを保持  */
	class EffectImgData{
		List<Bitmap> imgList = new ArrayList<Bitmap>();		//画像リスト
		/**
		 * Covers the whole bitmap, measured on the last frame loaded.
		 */
		Rect src;				//切り取り座標
		/**
		 * Drawn size on the canvas, independent of the bitmap size.
		 */
		int width;				//幅
		int height;				//高さ
	}
	
	private BattleView mView;
	private Resources mResources;
	private List<EffectImgData> mEffectImgDataList = new ArrayList<EffectImgData>();
	private List<TempData> mTempDataList = new ArrayList<TempData>();
	private Paint mPaintAlpha180;
	
	/**
	 * Six background frames that the item flash plays in order.
	 */
	private Bitmap[] mEffItemBackImg = new Bitmap[6];
	private boolean mIsInit;
	/**
	 * Flash frames left; set to 6 and counted down in draw.
	 */
	private int mItemBackCount;
	private Paint mFlashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	GameEffect(BattleView view){
		mView = view;
		mResources = view.resources;
		mPaintAlpha180 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintAlpha180.setAlpha(180);
		
		Matrix m = new Matrix();
		m.postRotate(90);
		for(int i = 0; i < 6; i++){
			mEffItemBackImg[i] =  BitmapFactory.decodeResource(mResources ,
					mResources.getIdentifier("item_back" + i, "drawable", mView.activity.getPackageName()));
			// Each item_back bitmap is cut at 320 by 240 from its top-left and turned 90 degrees,
			// so every source image must be at least that large.
			mEffItemBackImg[i] = Bitmap.createBitmap(mEffItemBackImg[i], 0, 0, 320, 240, m, true);
		}
		
	}
	/**	指定の対象にエフェクトを発生させる  */
	void setEffect(int effectKind, DataUnit target){
		// Returns silently until loadImg finishes, so effects requested earlier are dropped.
		if (!mIsInit) {
			return;
		}
		// BIG_EXPRO shares the explosion frames but draws them at 500 by 500.
		EffectImgData data = mEffectImgDataList.get(effectKind);
		TempData tempData = new TempData();
		tempData.effectKind = effectKind;
		tempData.target = target;
		// Copied because draw removes frames from this list as they are shown.
		tempData.imgList = new ArrayList<Bitmap>(data.imgList);
		tempData.showCount = SHOW_COUNT;
		tempData.width = data.width;
		tempData.height = data.height;
		tempData.src = data.src;
		
		// Sound numbers go straight to the activity. BIG_EXPRO, the lasers and HIT_LASER play
		// nothing here; setPannelEffect plays the big explosion sound itself.
		if (effectKind == HIT) {
			mView.activity.playSE(2);
		} else if (effectKind == EXPRO) {
			mView.activity.playBigSE(3);
		} else if (effectKind == ITM_HEAL || effectKind == ITM_HEAL2 || effectKind == ITM_REVIVE || effectKind == ITM_REVIVE2) {
			mView.activity.playBigSE(6);
		} else if (effectKind == ITM_ACT || effectKind == ITM_ACT2 || effectKind == ITM_SKILL || effectKind == ITM_SKILL2) {
			mView.activity.playBigSE(18);
		} else if (effectKind == ITM_THUND || effectKind == ITM_THUND2) {
			mView.activity.playBigSE(19);
		} else if (effectKind == ITM_DARK || effectKind == ITM_DARK2 || effectKind == ITM_POISON || effectKind == ITM_POISON2) {
			mView.activity.playBigSE(5);
		} else if (effectKind == ITM_CHANGE) {
			mView.activity.playBigSE(20);
		} else if (effectKind == ITM_STHEAL) {
			mView.activity.playBigSE(6);
			// Plays both sounds 6 and 18, the ones used for heal items and for action or skill
			// items.
			mView.activity.playBigSE(18);
		} else if (effectKind == ITM_RAT || effectKind == ITM_RAT2) {
			mView.activity.playBigSE(21);
		}
		
		mTempDataList.add(tempData);
		
		// Only these kinds start the full-screen flash; a later call restarts it with the new
		// color.
		if (effectKind == ITM_HEAL2 || effectKind == ITM_ACT2 || effectKind == ITM_SKILL2 || effectKind == ITM_STHEAL || effectKind == ITM_REVIVE2) {
			// 白フラッシュ
			setStrongItemBack(Color.rgb(255, 255, 255));
		} else if (effectKind == ITM_THUND2) {
			setStrongItemBack(Color.rgb(255, 255, 60));
		} else if (effectKind == ITM_POISON2) {
			setStrongItemBack(Color.rgb(220, 30, 220));
		} else if (effectKind == ITM_DARK2) {
			setStrongItemBack(Color.rgb(0, 0, 0));
		} else if (effectKind == ITM_RAT2 || effectKind == ITM_CHANGE) {
			setStrongItemBack(Color.rgb(255, 0, 0));
		}
		
		
	}
	
	private void setStrongItemBack(int color) {
		// One frame per item_back image: draw decrements first, then shows index 5 minus the
		// count, so 6 yields images 0 through 5 in order.
		mItemBackCount = 6;
		mFlashPaint.setColor(color);
		// Alpha is set after setColor, because setColor also sets alpha from the color (255 here).
		mFlashPaint.setAlpha(60);
	}
	
	/**	パネルイベントごとにエフェクトを発生させる  */
	void setPannelEffect(DataUnit target){
		if (!mIsInit) {
			return;
		}
		
		// Only kinds 9 to 13 have effects; any other kind does nothing.
		int kind = target.kind;
		
		if (kind == 9){
			mView.activity.playBigSE(3);
			setEffect(BIG_EXPRO, target);
		} else if (kind == 10){
			mView.activity.playBigSE(12);
			// Panels start with a single beam image; the lasers follow once it expires in draw.
			createLaser(PANEL_VERTICAL, target);
		} else if (kind == 11){
			mView.activity.playBigSE(12);
			createLaser(PANEL_HORIZONTAL, target);
		} else if (kind == 12){
			mView.activity.playBigSE(12);
			createLaser(PANEL_JUJI, target);
		} else if (kind == 13){
			mView.activity.playBigSE(12);
			createLaser(PANEL_CROSS, target);
		}
	}
	/**
	 * Has no init check, so it is reached only from setPannelEffect after that check, or from draw
	 * for effects that already exist.
	 */
	private void createLaser(int laserKind, DataUnit target){
		EffectImgData data = mEffectImgDataList.get(laserKind);
		TempData tempData = new TempData();
		tempData.effectKind = laserKind;
		tempData.target = target;
		tempData.imgList = new ArrayList<Bitmap>(data.imgList);
		tempData.width = data.width;
		tempData.height = data.height;
		tempData.src = data.src;
		// Kinds 7 and up are moving lasers (17 frames); lower kinds are panels (6 frames).
		tempData.showCount = (laserKind >= LASER_LEFT) ? LASER_SHOW : PANEL_SHOW;
		mTempDataList.add(tempData);
	}
	
	/**	指定の座標にエフェクトを描画させる  */
	void draw(float x, float y, Canvas canvas){

		// The flash is drawn first so the effects appear above it: it fills SCREEN with the tint,
		// then draws the current background frame with the same alpha-60 paint.
		if (mItemBackCount > 0) {
			mItemBackCount--;
			canvas.drawRect(SCREEN, mFlashPaint);
			canvas.drawBitmap(mEffItemBackImg[5-mItemBackCount], ITEM_BACK_SRC, SCREEN, mFlashPaint);
		}
		
		int removeCount = 0;
		// size() is read on each pass, so lasers added by createLaser below are drawn within this
		// same call.
		for(int i = 0; i < mTempDataList.size(); i++){
			TempData data = mTempDataList.get(i);
			if(data.imgList.size() > 0){
				//画像あり
				int effectKind = data.effectKind;
				
				// Position relative to the camera origin x, y. For example, a target at (500, 300)
				// with x, y at (100, 0) gives 400, 300, and a HIT then starts at 340, 240 in a 200
				// by 200 box.
				float moveX = data.target.pos.x - x;
				float moveY = data.target.pos.y - y;
				
				//エフェクトの種類ごとでの座標を制御
				//左上に補正
				if(effectKind == HIT || effectKind == EXPRO || effectKind == HIT_LASER){
					moveX -= 60;
					moveY -= 60;
				}
				else if(effectKind == PANEL_VERTICAL || effectKind == PANEL_HORIZONTAL
						|| effectKind == PANEL_JUJI || effectKind == PANEL_CROSS){
					moveX -= 110;
					moveY -= 110;
				}
				else if(effectKind == LASER_UP){
					// The up and left lasers start 420 pixels back, so most of their 500-pixel
					// length lies before the target, and they move 30 further away each frame.
					moveX -= 12;			//少し
					moveY -= 420;			//盤面のナナメを考慮
					data.moveY -= 30;		//移動
				}
				else if(effectKind == LASER_DOWN){
					moveX -= 12;
					data.moveY += 30;	//移動
				}
				else if(effectKind == LASER_LEFT){
					moveX -= 420;
					moveY -= 12;
					data.moveX -= 30;		//移動
				}
				else if(effectKind == LASER_RIGHT){
					moveY -= 12;
					data.moveX += 30;		//移動
				}
				else if(effectKind == LASER_45){
					// Diagonals move 25 on both axes per frame; the 320 shifts place the 400-pixel
					// box on the side the beam travels toward.
					data.moveX += 25;
					data.moveY += 25;	//45°
				}
				else if(effectKind == LASER_135){
					moveX -= 320;
					data.moveX -= 25;
					data.moveY += 25;	//135°
				}
				else if(effectKind == LASER_225){
					moveX -= 320;
					moveY -= 320;
					data.moveX -= 25;
					data.moveY -= 25;	//225°
				}
				else if(effectKind == LASER_315){
					moveY -= 320;
					data.moveX += 25;
					data.moveY -= 25;	//315°
				}
				else if (effectKind == ITM_STHEAL) {
					moveX -= 200;
					moveY -= 300;
				}
				else{
					//その他
					moveX -= 210;
					moveY -= 210;
				}
				
				// The compound assignment adds the accumulated travel and stores the sum in dst.
				data.dst.left = moveX += data.moveX;
				data.dst.top = moveY += data.moveY;
				
				data.dst.right = data.dst.left + data.width;
				data.dst.bottom = data.dst.top + data.height;
				
				// Always draws the front image; all effects share the alpha-180 paint.
				canvas.drawBitmap(data.imgList.get(0), data.src, data.dst, mPaintAlpha180);
				
				// When the count runs out, the front image is dropped and the count resets to
				// SHOW_COUNT; an entry with no images left waits to be removed.
				data.showCount--;
				if(data.showCount <= 0){
					data.showCount = SHOW_COUNT;
					data.imgList.remove(0);
					// Panels turn into lasers the moment their single image is used up: vertical
					// spawns up and down, horizontal spawns left and right, the cross-shaped panel
					// spawns all four, and the X-shaped panel spawns the four diagonals.
					if(effectKind == PANEL_VERTICAL){
						//縦がきれるタイミングで、縦を2つ追加
						createLaser(LASER_UP, data.target);
						createLaser(LASER_DOWN, data.target);
					}else if(effectKind == PANEL_HORIZONTAL){
						//横が消えるタイミングで、横を2つ追加						
						createLaser(LASER_LEFT, data.target);
						createLaser(LASER_RIGHT, data.target);
					}
					else if(effectKind == PANEL_JUJI){
						createLaser(LASER_UP, data.target);
						createLaser(LASER_DOWN, data.target);
						createLaser(LASER_LEFT, data.target);
						createLaser(LASER_RIGHT, data.target);					
					}
					else if(effectKind == PANEL_CROSS){
						createLaser(LASER_45, data.target);
						createLaser(LASER_135, data.target);
						createLaser(LASER_225, data.target);
						createLaser(LASER_315, data.target);					
					}
					
					
				}
			}
			else if(removeCount < 3){
				//画像なし
				//1回の描画で削除するのは3つまで
				mTempDataList.remove(i);
				// i-- keeps the loop on the element that shifted into this slot. At most three
				// empty entries go per call; the rest wait for later frames.
				i--;
				removeCount++;
			}
		}
	}
	/** エフェクト画像を読み込む  */
	void loadImg(){
		// The order of the add calls fixes every kind index, so new sets must go at the end or the
		// constants must shift to match.
		Matrix flipH, flipV, rotat45, rotat90, rotat270, rotat135, rotat225, rotat315;
		flipH = new Matrix();
		flipH.preScale(-1.0f, 1.0f);	//左右反転行列
		loadArrImgResId("hit_eff", 200, 200, 7);
		loadArrImgResId("eff_explosion", 200, 200, 7);
		EffectImgData explo = mEffectImgDataList.get(EXPRO);
		// Index 2 reuses the explosion bitmaps and source area and changes only the drawn size.
		EffectImgData bigExplo = new EffectImgData();
		bigExplo.src = explo.src;
		bigExplo.width = 500;
		bigExplo.height = 500;
		bigExplo.imgList = explo.imgList;
		mEffectImgDataList.add(bigExplo);
		
		flipV = new Matrix();
		flipV.preScale(1.0f, -1.0f);	//上下反転行列
		flipH = new Matrix();
		flipH.preScale(-1.0f, 1.0f);	//左右反転行列
		rotat45 = new Matrix();
		rotat45.setRotate(45);
		rotat90 = new Matrix();
		rotat90.setRotate(90);
		rotat270 = new Matrix();
		rotat270.setRotate(270);
		rotat135 = new Matrix();
		rotat135.setRotate(135);
		rotat225 = new Matrix();
		rotat225.setRotate(225);
		rotat315 = new Matrix();
		rotat315.setRotate(315);
		// Indexes 3 to 6: beam1 turned 90 for the vertical panel, beam1 for horizontal, beam2 for
		// the cross-shaped panel, and beam2 turned 45 for the X-shaped one.
		loadImgResId("beam1", 300, 300, rotat90);
		loadImgResId("beam1", 300, 300, null);
		
		loadImgResId("beam2", 300, 300, null);
		loadImgResId("beam2", 300, 300, rotat45);
		
		// Indexes 7 to 14 are the directional bullets followed by the four diagonals; width and
		// height swap for the vertical ones.
		loadImgResId("crb_bullet", 500, 104, flipH);
		loadImgResId("crb_bullet", 104, 500, rotat270);
		
		loadImgResId("crb_bullet", 500, 104, null);
		loadImgResId("crb_bullet", 104, 500, rotat90);
		
		loadImgResId("crb_bullet", 400, 400, rotat45);
		loadImgResId("crb_bullet", 400, 400, rotat135);
		loadImgResId("crb_bullet", 400, 400, rotat225);
		loadImgResId("crb_bullet", 400, 400, rotat315);
		
		// Index 15, HIT_LASER.
		loadArrImgResId("beamhit", 200, 200, 9);
		
		loadArrImgResId("item_eff1_", 500, 500, 8);
		loadArrImgResId("item_eff2_", 500, 500, 8);
		loadArrImgResId("item_eff3_", 500, 500, 8);
		loadArrImgResId("item_eff4_", 500, 500, 8);
		loadArrImgResId("item_eff5_", 500, 500, 8);
		loadArrImgResId("item_eff6_", 500, 500, 8);
		loadArrImgResId("item_eff7_", 500, 500, 8);
		loadArrImgResId("item_eff8_", 500, 500, 8);
		loadArrImgResId("item_eff9_", 500, 500, 8);
		loadArrImgResId("item_eff10_", 500, 500, 8);
		loadArrImgResId("item_eff11_", 500, 500, 8);
		loadArrImgResId("item_eff12_", 500, 500, 8);
		loadArrImgResId("item_eff13_", 500, 500, 8);
		loadArrImgResId("item_eff14_", 500, 500, 8);
		loadArrImgResId("item_eff15_", 500, 500, 8);
		loadArrImgResId("item_eff16_", 500, 500, 8);
		// item_eff18_ loads before item_eff17_, so ITM_RAT (32) gets item_eff18_ and ITM_RAT2 (33)
		// gets item_eff17_.
		loadArrImgResId("item_eff18_", 500, 500, 8);
		loadArrImgResId("item_eff17_", 500, 500, 8);
		
		// Set last, so setEffect and setPannelEffect start working only after every set is loaded.
		mIsInit = true;
		
	}
	/**
	 * Loads one bitmap, optionally transformed. src covers the whole transformed bitmap, whose
	 * bounds grow for 45-degree turns; width and height set the drawn size.
	 */
	private void loadImgResId(String resName, int width, int height, Matrix matrix){
		int resId = mResources.getIdentifier(resName, "drawable", mView.activity.getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(mResources, resId);
		if(matrix != null){
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		EffectImgData imgData = new EffectImgData();
		imgData.src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		imgData.width = width;
		imgData.height = height;
		imgData.imgList.add(bitmap);
		mEffectImgDataList.add(imgData);
	}
	/**
	 * Loads the frames resName0 through resName followed by imgCount-1; imgCount must be at least
	 * 1, since src is read from the last frame.
	 */
	private void loadArrImgResId(String resName, int width, int height, int imgCount){
		EffectImgData imgData = new EffectImgData();
		Bitmap bitmap = null;
		for(int i = 0 ;i < imgCount; i++){
			int resId = mResources.getIdentifier(resName + i, "drawable", mView.activity.getPackageName());
			bitmap = BitmapFactory.decodeResource(mResources, resId);
			imgData.imgList.add(bitmap);
		}
		imgData.width = width;
		imgData.height = height;
		imgData.src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());		//同じサイズ
		mEffectImgDataList.add(imgData);
	}
	
	/**
	 * Recycles every loaded and queued bitmap and drops both lists, so no effect may be set or
	 * drawn after it.
	 */
	public void release(){
		
		if (mEffectImgDataList != null) {
			// リソース画像リストのバイナリデータを解放
			Iterator<EffectImgData> iterator = mEffectImgDataList.iterator();
			while (iterator.hasNext()) {
				for (Bitmap bitmap : iterator.next().imgList) {
					bitmap.recycle();
				}
			}
			mEffectImgDataList = null;
		}
		
		if (mTempDataList != null) {
			// エフェクト画像クリーン
			Iterator<TempData> iterator = mTempDataList.iterator();
			while (iterator.hasNext()) {
				for (Bitmap bitmap : iterator.next().imgList) {
					bitmap.recycle();
				}
			}
			mTempDataList = null;
		}
		
		for (Bitmap bitmap : mEffItemBackImg) {
			bitmap.recycle();
		}
		
	}
}
