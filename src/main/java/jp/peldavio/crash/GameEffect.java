/*
 * Plays sprite-frame battle effects on a Canvas: hits, explosions, laser panels with their beams,
 * and item effects. loadImg fills an image table whose positions match the effect constants, and
 * setEffect and setLaserEffect queue nothing until it has run. Each queued TempData holds a copy
 * of its table entry's frame list. draw is called once per frame: it places each queued effect
 * relative to its target unit, drops a frame every SHOW_COUNT calls, removes effects with no
 * frames left, and lets an expiring panel add its lasers to the same queue. Non-host views mirror
 * both positions and laser directions, and release recycles the bitmaps and drops both lists.
 */
package jp.peldavio.crash;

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
import java.util.List;

public class GameEffect
{
    //---- 定数
    static final int NOT = -1;

    /**
     * Each effect constant is also its index in mEffectImgDataList, because loadImg adds entries
     * in exactly this order: 0 to 2 are hit and explosions, 3 to 6 the panels, 7 to 14 the lasers,
     * 15 the laser hit, 16 to 32 item_eff1_ to item_eff17_, 33 a second reference to the ITM_RAT
     * entry, and 34 item_eff18_.
     */
    static final int HIT = 0;   //バトルのヒット
    static final int EXPRO = 1;   //小規模爆発
    static final int BIG_EXPRO = 2;   //大規模爆発
    private static final int PANEL_VERTICAL = 3;   //縦のパネル
    private static final int PANEL_HORIZONTAL = 4;   //横のパネル
    private static final int PANEL_JUJI = 5;   //十字のパネル
    private static final int PANEL_CROSS = 6;   //クロスのパネル

    private static final int LASER_LEFT = 7;   //レーザーの左へ
    private static final int LASER_UP = 8;   //レーザーの上へ
    private static final int LASER_RIGHT = 9;   //レーザーの右へ
    private static final int LASER_DOWN = 10;   //レーザーの下へ
    private static final int LASER_45 = 11;   //レーザーの45°
    private static final int LASER_135 = 12;   //レーザーの135°
    private static final int LASER_225 = 13;   //レーザーの225°
    private static final int LASER_315 = 14;   //レーザーの315°

    static final int HIT_LASER = 15;   //レーザーがあたったら

    static final int ITM_HEAL = 16;   //回復魔法
    static final int ITM_HEAL2 = 17;   //回復魔法
    static final int ITM_ACT = 18;   //行動力回復
    static final int ITM_ACT2 = 19;   //行動力回復
    static final int ITM_SKILL = 20;   //スキル変更
    static final int ITM_SKILL2 = 21;   //スキル変更
    static final int ITM_THUND = 22;   //雷魔法
    static final int ITM_THUND2 = 23;   //雷魔法
    static final int ITM_REVIVE = 24;   //復活
    static final int ITM_REVIVE2 = 25;   //復活
    static final int ITM_DARK = 26;   //闇
    static final int ITM_DARK2 = 27;   //闇
    static final int ITM_POISON = 28;   //毒
    static final int ITM_POISON2 = 29;   //毒
    static final int ITM_CHANGE = 30;   //変化
    static final int ITM_STHEAL = 31;   //STHEAL
    static final int ITM_RAT = 32;   //毒ネズミ
    static final int ITM_RAT2 = 33;   //毒ネズミ
    static final int ITM_RAT_ATK = 34;   //毒ネズミ


    /**
     * After a frame is dropped, the next frame stays for this many draw calls. The first frame
     * lasts for the showCount set at creation: 2 from setEffect, 6 for panels and 17 for lasers.
     */
    private static final int SHOW_COUNT = 2;   //次の画像へ移るカウント

    private BattleView mView;
    private Resources mResources;
    private boolean mIsInit;
    
    //画像
    private List<EffectImgData> mEffectImgDataList = new ArrayList<EffectImgData>();
    /**
     * Effects now playing, in draw order. draw appends to this list while iterating it, and an
     * entry leaves it only once its frame list is empty.
     */
    private List<TempData> mTempDataList = new ArrayList<TempData>();

    //アイテム表示用画像
    private static final int ITEM_IMG_COUNT = 6;   //アイテム表示用背景画像の枚数
    /**
     * Six item backdrops, each a 320x240 crop turned into 240x320. draw picks one by how many
     * frames the item effect has left.
     */
    private Bitmap[] mEffItemBackImg = new Bitmap[ITEM_IMG_COUNT];
    /**
     * One flash paint per side, indexed by DataUnit.idx, so idx must be 0 or 1. setEffect sets the
     * colour, and draw rewrites the alpha before each use.
     */
    private Paint[] mFlashPaint = new Paint[2];   //[idx]
    private Paint mPaintAlpha180;
    private Rect mItemBackImgSrc;
    /**
     * Full 800x1010 drawing area; draw uses the same width and height to mirror positions for the
     * non-host view.
     */
    private Rect backDst;

    private static final int LASER_SHOW = 17;   //レーザのみ長く描写する
    private static final int PANEL_SHOW = 6;   //パネルのみ長く描写する
    
    public GameEffect(BattleView _view)
    {
        mView = _view;
        mResources = mView.resources;

        mPaintAlpha180 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintAlpha180.setAlpha(150);
        
        {   //アイテム表示用背景画像の生成
            Matrix matrix = new Matrix();
            matrix.postRotate(90.0f);
            for (int i = 0; i < ITEM_IMG_COUNT; i++)
            {
                // Backdrops are looked up by name, item_back0 to item_back5. Each decoded bitmap
                // is replaced by its rotated crop, so the source must be at least 320x240.
                int imgId = mResources.getIdentifier("item_back" + i, "drawable", mView.activity.getPackageName());
                mEffItemBackImg[i] = BitmapFactory.decodeResource(mResources, imgId);
                mEffItemBackImg[i] = Bitmap.createBitmap(mEffItemBackImg[i], 0, 0, 320, 240, matrix, true);//320x240を切り抜いて90°回転
            }
            // Matches the 240x320 size produced by the 90-degree rotation.
            mItemBackImgSrc = new Rect(0, 0, 240, 320);
            backDst = new Rect(0, 0, 800, 1010);
        }

        //フラッシュ用ペイントの生成
        mFlashPaint[0] = new Paint();
        mFlashPaint[1] = new Paint();
    }
    
    //エフェクト開始
    public void setEffect(int _effectKind, DataUnit _target)
    {
        // Before loadImg the table is empty, so the call returns instead of indexing into it.
        if (!this.mIsInit) return;
        EffectImgData data = this.mEffectImgDataList.get(_effectKind);
        TempData temp = new TempData();
        temp.effectKind = _effectKind;
        temp.target = _target;
        // The frame list is copied because draw removes frames from it. The table's list and its
        // bitmaps stay whole for later effects of the same kind.
        temp.imgList = new ArrayList<Bitmap>(data.imgList);
        temp.showCount = SHOW_COUNT;
        temp.width = data.width;
        temp.height = data.height;
        temp.src = data.src;
        temp.paint.setAlpha(180);
        this.mTempDataList.add(temp);

        //フラッシュペイントの設定
        int idx = _target.idx;
        // These ten kinds are exactly the ones draw flashes. Other kinds leave the side's paint
        // colour as it was and never use it.
        if(temp.effectKind == ITM_HEAL2 || temp.effectKind == ITM_ACT2 || temp.effectKind == ITM_SKILL2
                || temp.effectKind == ITM_STHEAL || temp.effectKind == ITM_REVIVE2)
        {
            mFlashPaint[idx].setColor(Color.rgb(255, 255, 255));
        }
        else if(temp.effectKind == ITM_THUND2)
        {
            mFlashPaint[idx].setColor(Color.rgb(255, 255, 60));
        }
        else if(temp.effectKind == ITM_POISON2)
        {
            mFlashPaint[idx].setColor(Color.rgb(220, 30, 220));
        }
        else if(temp.effectKind == ITM_DARK2)
        {
            mFlashPaint[idx].setColor(Color.rgb(0, 0, 0));
        }
        else if(temp.effectKind == ITM_RAT2 || temp.effectKind == ITM_CHANGE)
        {
            mFlashPaint[idx].setColor(Color.rgb(255, 0, 0));
        }
    }
    
    //レーザーエフェクト開始（ユニットの種類でパネルを決める）
    public void setLaserEffect(DataUnit _unit)
	{
		if (!this.mIsInit) return;

		// Unit kinds 10 to 13 map to the four panels; any other kind queues nothing.
		switch (_unit.kind)
		{
			case 10:
				createLaser(PANEL_VERTICAL, _unit);
				break;
			case 11:
				createLaser(PANEL_HORIZONTAL, _unit);
				break;
			case 12:
				createLaser(PANEL_JUJI, _unit);
				break;
			case 13:
				createLaser(PANEL_CROSS, _unit);
				break;
		}
	}
    
    //----------------------------------------
    // 内部クラス： 一時保存用データを保持するクラス
    //----------------------------------------
    class TempData
    {
        /**
         * Private copy of the frames still to show; frame 0 is the one drawn.
         */
        List<Bitmap> imgList;
        int effectKind;
        DataUnit target;
        int width;
        int height;
        Rect src;
        RectF dst = new RectF();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int showCount;
        /**
         * Travel that draw adds up frame by frame for lasers; it stays 0 for all other kinds.
         */
        float moveX;
        float moveY;
    }

    //----------------------------------------
    // 内部クラス： 画像データを保存するクラス
    //----------------------------------------
    class EffectImgData
    {
        int width;
        int height;
        Rect src;
        /**
         * Template list shared by every effect of this kind; queued effects copy it rather than
         * consume it.
         */
        List<Bitmap> imgList = new ArrayList<Bitmap>();
    }

    //----------------------------------------
    // レーザーエフェクト
    //----------------------------------------
    private void createLaser(int effectKind, DataUnit _unit)
	{
		//ホスト視点以外は逆向きの画像にする
        int efKind = effectKind;
        // Only the image index is flipped. temp.effectKind keeps the requested direction, so draw
        // applies host offsets and then mirrors the position. Adding 2 modulo 4 swaps opposite
        // directions: LASER_LEFT 7 gives (0+2)%4+7 = 9, LASER_RIGHT, and LASER_45 11 gives 13,
        // LASER_225. Panels 3 to 6 are outside both ranges and keep their image.
        if(!mView.hostFlag)
        {
            if(effectKind >= LASER_LEFT && effectKind <= LASER_DOWN)
            {
                efKind = (((efKind - LASER_LEFT) + 2) % 4) + LASER_LEFT;
            }
            else if(effectKind >= LASER_45 && effectKind <= LASER_315)
            {
                efKind = ((efKind - LASER_45 + 2) % 4) + LASER_45;
            }
        }

		EffectImgData data = this.mEffectImgDataList.get(efKind);
		TempData temp = new TempData();   //初期化
		temp.effectKind = effectKind;
		temp.target = _unit;
		temp.imgList = new ArrayList<Bitmap>(data.imgList);
		temp.width = data.width;
		temp.height = data.height;
		temp.src = data.src;
        //透明度と表示カウントの設定
		int alpha = 220;
		int showCount = 6;
		// Every kind from LASER_LEFT up is a beam: it starts at alpha 200 and fades by 3 per draw,
		// so its 17 draws run from 197 down to 149. Panels stay at 220 for 6 draws. Both branches
		// overwrite the starting values above.
		if (effectKind >= LASER_LEFT)
		{
			showCount = LASER_SHOW;
			alpha = 200;
		}
		else
		{
			alpha = 220;
			showCount = PANEL_SHOW;
		}
		temp.paint.setAlpha(alpha);
        temp.showCount = showCount;
		this.mTempDataList.add(temp);
	}

    //----------------------------------------
    // 描写
    //----------------------------------------
    public void draw(Canvas _canvas)
    {
        //描写
        for (int i = 0; i < mTempDataList.size(); i++)
        {
            // The size is read again on each pass, so lasers that an expiring panel appends below
            // are drawn in this same call.
            TempData temp = this.mTempDataList.get(i);
            if (temp.imgList.size() > 0)
            {
                // Offsets use the requested kind in host orientation; mirroring comes after.
                int drawType = temp.effectKind;
                int idx = temp.target.idx;
                float dX = temp.target.pos.x;
                float dY = temp.target.pos.y;
                boolean alpha = false;
                {   //描写方法を変更
                    // Hit-sized effects shift 50 up and left, or 65 when the target's kind is not
                    // 0.
                    if (drawType == HIT || drawType == EXPRO || drawType == HIT_LASER)
                    {
                        float val = 50.0f;
                        if (temp.target.kind != 0) val = 65.0f;
                        dX -= val;
                        dY -= val;
                    }
                    else if(drawType == BIG_EXPRO)
                    {
                        // BIG_EXPRO uses the same rule with 200, or 215.
                        float val = 200.0f;
                        if (temp.target.kind != 0) val = 215.0f;
                        dX -= val;
                        dY -= val;
                    }
                    else if(drawType == LASER_DOWN)
                    {
                        // Straight lasers sit 17 off the cross axis, and up and left also start
                        // 430 back. Each draw they travel 30 along their direction.
                        alpha = true;
                        dX -= 17;
                        temp.moveY += 30;
                    }
                    else if(drawType == LASER_RIGHT)
                    {
                        alpha = true;
                        dY -= 17;
                        temp.moveX += 30;
                    }
                    else if(drawType == LASER_UP)
                    {
                        alpha = true;
                        dX -= 17;
                        dY -= 430;
                        temp.moveY -= 30;
                    }
                    else if(drawType == LASER_LEFT)
                    {
                        alpha = true;
                        dY -= 17;
                        dX -= 430;
                        temp.moveX -= 30;
                    }
                    else if(drawType == LASER_45)
                    {
                        // Diagonal lasers travel 25 on each axis per draw. The 330 shifts place
                        // the image for the directions that point left or up.
                        alpha = true;

                        float val = 25;
                        temp.moveX += val;
                        temp.moveY += val;
                    }
                    else if(drawType == LASER_135)
                    {
                        alpha = true;
                        dX -= 330;

                        float val = 25;
                        temp.moveX -= val;
                        temp.moveY += val;
                    }
                    else if(drawType == LASER_225)
                    {
                        alpha = true;
                        dX -= 330;
                        dY -= 330;

                        float val = 25.0f;
                        temp.moveX -= val;
                        temp.moveY -= val;
                    }
                    else if(drawType == LASER_315)
                    {
                        alpha = true;
                        dY -= 330;

                        float val = 25.0f;
                        temp.moveX += val;
                        temp.moveY -= val;
                    }
                    else if(drawType == PANEL_VERTICAL || drawType == PANEL_HORIZONTAL || drawType == PANEL_JUJI || drawType == PANEL_CROSS)
                    {
                        float val = 115.0f;
                        dX -= val;
                        dY -= val;
                    }
                    else
                    {
                        // Every other kind, including all item effects, shifts 200 up and left.
                        float val = 200.0f;
                        dX -= val;
                        dY -= val;
                    }
                }

                //アイテム用の描写
                if(drawType == ITM_HEAL2 || drawType == ITM_ACT2 || drawType == ITM_THUND2 || drawType == ITM_DARK2 || drawType == ITM_REVIVE2
                    || drawType == ITM_POISON2 || drawType == ITM_SKILL2 || drawType == ITM_CHANGE  || drawType == ITM_STHEAL
                    || drawType == ITM_RAT2)
                {
                    //フラッシュ
                    int alph = 170 - (temp.imgList.size() * 6);
                    // The flash gets stronger as frames run out: 170 - 8*6 = 122 with 8 frames
                    // left, and 164 with 1 left.
                    this.mFlashPaint[idx].setAlpha(alph);
                    //背景画像
                    int imgIdx = (ITEM_IMG_COUNT - temp.imgList.size());
                    // imgIdx is 6 minus the frames left, clamped at 0: 8 frames give backdrop 0, 3
                    // give 3, and 1 gives 5.
                    if (imgIdx < 0) imgIdx = 0;
                    _canvas.drawBitmap(this.mEffItemBackImg[imgIdx], this.mItemBackImgSrc, this.backDst, this.mFlashPaint[idx]);
                    //フィルター
                    alph = 60 - (temp.imgList.size() * 6);
                    // The same paint then tints the whole area at 60 minus 6 per frame left, for
                    // example 12 at 8 frames and 54 at 1.
                    this.mFlashPaint[idx].setAlpha(alph);
                    _canvas.drawRect(this.backDst, this.mFlashPaint[idx]);
                }

                if (alpha)
                {
                    // Beam paints lose 3 alpha per draw, and the loss takes effect before this
                    // frame is drawn.
                    int al = temp.paint.getAlpha();
                    al = al - 3;//透明度を落としていく
                    temp.paint.setAlpha(al);
                }

                // The travel adds up across calls, so after 5 draws a LASER_RIGHT sits 150 to the
                // right of its start.
                dX += temp.moveX;
                dY += temp.moveY;

                //ホスト視点以外は上下左右反転させる
				if (!mView.hostFlag)
                {
                    // Turns the position 180 degrees within 800x1010: a 200-wide image at dX 100
                    // lands at 800-100-200 = 500.
                    dX = 800 - dX - temp.width;
                    dY = 1010 - dY - temp.height;
				}

				// The same RectF is reused on every draw of this effect.
				temp.dst.left = dX;
				temp.dst.top = dY;
				temp.dst.right = temp.dst.left + (float) temp.width;
				temp.dst.bottom = temp.dst.top + (float) temp.height;

                _canvas.drawBitmap(temp.imgList.get(0), temp.src, temp.dst, temp.paint);

                // showCount counts draws of the current frame. When it reaches 0, the frame is
                // dropped and the next one gets SHOW_COUNT draws.
                temp.showCount--;
                if (temp.showCount <= 0)
                {//次の画像へ
                    temp.showCount = SHOW_COUNT;
                    temp.imgList.remove(0);

                    // Panel images have one frame, so this spawn happens once, when the panel's 6
                    // draws are up. The new lasers share the panel's target and pass through
                    // createLaser, which applies the non-host flip.
                    if (drawType == PANEL_VERTICAL)
					{
						createLaser(LASER_UP, temp.target);
						createLaser(LASER_DOWN, temp.target);
					}
					else if (drawType == PANEL_HORIZONTAL)
					{
						createLaser(LASER_LEFT, temp.target);
						createLaser(LASER_RIGHT, temp.target);
					}
					else if (drawType == PANEL_JUJI)
					{
						createLaser(LASER_UP, temp.target);
						createLaser(LASER_DOWN, temp.target);
						createLaser(LASER_LEFT, temp.target);
						createLaser(LASER_RIGHT, temp.target);
					}
					else if (drawType == PANEL_CROSS)
					{
						createLaser(LASER_45, temp.target);
						createLaser(LASER_135, temp.target);
						createLaser(LASER_225, temp.target);
						createLaser(LASER_315, temp.target);
					}
                }
            }
            else
            {
                // An effect with no frames is removed without drawing. The i-- keeps the loop from
                // skipping the entry that moves into slot i.
                this.mTempDataList.remove(i);
                i--;
            }
        }
    }

    //エフェクト画像の読み込み
    void loadImg()
    {
        // Horizontal mirror, used for the left-pointing laser image.
        Matrix matrixD = new Matrix();
        matrixD.preScale(-1, 1);

        //●  エフェクト画像の読み込み
        loadArrImgResId("hit_eff", 200, 200, 7);
        loadArrImgResId("eff_explosion", 200, 200, 7);

        //大規模の爆発画像の生成
        EffectImgData src = this.mEffectImgDataList.get(EXPRO);
        EffectImgData dst = new EffectImgData();
        dst.src = src.src;
        dst.width = 500;
        dst.height = 500;
        dst.imgList = src.imgList;
        this.mEffectImgDataList.add(dst);

        Matrix matrixM = new Matrix();
        matrixM.preScale(1, -1);

        Matrix matrix45 = new Matrix();
        matrix45.setRotate(45.0f);
        Matrix matrix90 = new Matrix();
        matrix90.setRotate(90.0f);
        Matrix matrix270 = new Matrix();
        matrix270.setRotate(270.0f);
        Matrix matrix135 = new Matrix();
        matrix135.setRotate(135.0f);
        Matrix matrix225 = new Matrix();
        matrix225.setRotate(225.0f);
        Matrix matrix315 = new Matrix();
        matrix315.setRotate(315.0f);

        //● ビーム
        loadImgResId("beam1", 300, 300, matrix90);
        loadImgResId("beam1", 300, 300, null);
        loadImgResId("beam2", 300, 300, null);
        loadImgResId("beam2", 300, 300, matrix45);
        loadImgResId("crb_bullet", 500, 104, matrixD);
        loadImgResId("crb_bullet", 104, 500, matrix270);
        loadImgResId("crb_bullet", 500, 104, null);
        loadImgResId("crb_bullet", 104, 500, matrix90);
        loadImgResId("crb_bullet", 400, 400, matrix45);
        loadImgResId("crb_bullet", 400, 400, matrix135);
        loadImgResId("crb_bullet", 400, 400, matrix225);
        loadImgResId("crb_bullet", 400, 400, matrix315);
        loadArrImgResId("beamhit", 200, 200, 9);

        //● アイテム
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
        loadArrImgResId("item_eff17_", 500, 500, 8);
        // Index 33, ITM_RAT2, is the same EffectImgData object as ITM_RAT. setEffect copies the
        // list, so the two kinds do not eat each other's frames.
        this.mEffectImgDataList.add(this.mEffectImgDataList.get(ITM_RAT));
        loadArrImgResId("item_eff18_", 300, 300, 8);

        // Set last, so setEffect and setLaserEffect do nothing until every index exists.
        mIsInit = true;
    }

    //1枚画像取得
    private void loadImgResId(String resource, int _width, int _height, Matrix _matrix)
    {
        int imgId = this.mResources.getIdentifier(resource, "drawable", this.mView.activity.getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(this.mResources, imgId);
        if (_matrix != null)
        {
            // The transform applies to the whole bitmap, so the source rect below takes the
            // rotated size; a 90-degree turn swaps width and height.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), _matrix, true);
        }
        EffectImgData data = new EffectImgData();
        data.src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Width and height are the drawn size, separate from the bitmap's own size.
        data.width = _width;
        data.height = _height;
        data.imgList.add(bitmap);
        this.mEffectImgDataList.add(data);
    }

    //複数画像取得
    private void loadArrImgResId(String resource, int _width, int _height, int _max)
    {
        EffectImgData data = new EffectImgData();
        Bitmap bitmap = null;
        for (int i = 0; i < _max; i++)
        {
            // Frames are named resource plus 0 to _max-1, for example hit_eff0 to hit_eff6.
            int imgId = this.mResources.getIdentifier(resource + i, "drawable", this.mView.activity.getPackageName());
            bitmap = BitmapFactory.decodeResource(this.mResources, imgId);
            data.imgList.add(bitmap);
        }
        data.width = _width;
        data.height = _height;
        // The source rect comes from the last frame and is used for every frame.
        data.src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        this.mEffectImgDataList.add(data);
    }

    //解放
    public void release() throws Exception
    {
        // Queued effects hold the same Bitmap objects as the table. Both lists are set to null
        // once their bitmaps are recycled.
        if (this.mEffectImgDataList != null)
        {
            for (EffectImgData data : this.mEffectImgDataList)
            {
                for (Bitmap img : data.imgList)
                {
                    img.recycle();
                }
            }
            this.mEffectImgDataList = null;
        }

        if (this.mTempDataList != null)
        {
            for (TempData data : this.mTempDataList)
            {
                for (Bitmap img : data.imgList)
                {
                    img.recycle();
                }
            }
            this.mTempDataList = null;
        }
    }
}//end class
