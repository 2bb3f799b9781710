/*
 * Plays short frame-by-frame battle effects on a Canvas. loadImg must run first: it fills a
 * template list whose positions match the effect-kind constants, and setEffect and setSimEffect
 * queue nothing until it has finished. Each queued effect copies its template's frame list into a
 * live entry. Every draw call paints each live entry once, counts down its frame time and drops
 * the front frame, then removes entries that have no frames left. Some item kinds also fade a
 * full-screen background and a tinted overlay behind the sprite, and release recycles the bitmaps
 * and nulls both lists.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/************************************************************
 * ゲーム中に表示するエフェクトクラス
 ***********************************************************/
public class GameEffect {
    // 表示回数
    private static final int SHOW_COUNT = 2; // 通常2
    // スキル攻撃
    private static final int SKILL_SHOW_COUNT = 10;
    // 通常1回攻撃
    private static final int ATK_SHOW_COUNT = 3;



    static final int NOT		= -1;

    /**
     * Each kind constant is also the index of its template in mEffectImgDataList as filled by
     * loadImg; ATK+1 and SKL+1 hold the horizontally mirrored versions, which is why 1 and 3 have
     * no constant.
     */
    static final int ATK		= 0;
    static final int SKL		= 2;
    static final int DEF		= 4;
    static final int HEAL       = 5;
    static final int CHRG   	= 6;
    static final int SIM    	= 7;

    /**
     * loadImg registers item_eff1_ to item_eff14_ in pairs for 8 to 21, then item_eff15_ to
     * item_eff17_ for 22 to 24, the ITM_RAT template again for 25, and item_eff18_ for 26.
     */
    static final int ITM_HEAL   = 8;
    static final int ITM_HEAL2  = 9;
    static final int ITM_ACT    = 10;
    static final int ITM_ACT2   = 11;
    static final int ITM_SKILL  = 12;
    static final int ITM_SKILL2 = 13;
    static final int ITM_THUND  = 14;
    static final int ITM_THUND2 = 15;
    static final int ITM_REVIVE = 16;
    static final int ITM_REVIVE2= 17;
    static final int ITM_DARK   = 18;
    static final int ITM_DARK2  = 19;
    static final int ITM_POISON = 20;
    static final int ITM_POISON2= 21;
    static final int ITM_CHANGE = 22;
    static final int ITM_STHEAL = 23;
    static final int ITM_RAT    = 24;
    static final int ITM_RAT2   = 25;
    static final int ITM_RAT_ATK= 26;

    /**
     * Six pre-rotated full-screen backgrounds, picked in draw by how many frames an item effect
     * has left.
     */
    private Bitmap[] mEffItemBackImg;
    /**
     * One overlay paint per side, indexed by the target index passed to setEffect, so that index
     * must be 0 or 1 for the flashing item kinds.
     */
    private Paint[] mFlashPaint;
    private Rect mItemBackImgSrc;

    private BattleActivity mActivity;
    private Resources mResources;
    private BattleView mView;

    /**
     * Set to true only when loadImg completes every load; until then setEffect and setSimEffect
     * return without queuing anything.
     */
    private boolean mIsInit;
    private List<EffectImgData> mEffectImgDataList = new ArrayList<EffectImgData>();
    private List<TempData> mTempDataList = new ArrayList<TempData>();
    private Rect backDst;

    // 描画サイズ係数
    private float mScaleX;
    private float mScaleY;

    // コンストラクタ
    public GameEffect(BattleView view) {

        this.mEffItemBackImg = new Bitmap[6];
        this.mFlashPaint = new Paint[2];

        // 各種設定
        this.mActivity = view.activity;
        this.mView = view;
        this.mResources = view.resources;
        // Design coordinates throughout this class are multiplied by these factors to get view
        // pixels.
        this.mScaleX = view.scaleX;
        this.mScaleY = view.scaleY;

        // 90度回転
        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        for(int i = 0; i < 6; i++)
        {
            this.mEffItemBackImg[i] = BitmapFactory.decodeResource(mResources,
                    mResources.getIdentifier("item_back"+ i, "drawable",
                            mActivity.getPackageName()));

            // Takes the top-left 320 by 240 area of each decoded image and turns it a quarter
            // turn, giving a 240 by 320 bitmap that mItemBackImgSrc covers exactly; createBitmap
            // throws if the source is smaller than 320 by 240.
            this.mEffItemBackImg[i] = Bitmap.createBitmap(mEffItemBackImg[i], 0, 0,
                    320, 240, matrix, true);
        }
        this.mItemBackImgSrc = new Rect(0,0,240,320);
        // Full-screen destination of 840 by 960 design units, shared by the background bitmap and
        // the overlay rectangle.
        this.backDst = new Rect(0,0,(int)(840*mScaleX),(int)(960*mScaleY));

        this.mFlashPaint[0] = new Paint();
        this.mFlashPaint[1] = new Paint();
    }

    // エフェクトセット メソッド
    public void setEffect(int effectType, int leftRightFlag, int index) {
        // Before loadImg succeeds the template list is empty, so the lookup below would fail.
        if (!mIsInit) return;

        // effectType must be a valid template index, which holds for the kind constants once
        // loadImg has run.
        EffectImgData effectImgDataTemp = mEffectImgDataList.get(effectType);
        TempData efImgData = new TempData();
        efImgData.effectKind = effectType;
        efImgData.targetIdx = index;

        // 相手フラグ 左右反転
        if ((effectType == GameEffect.ATK || effectType == GameEffect.SKL) && leftRightFlag == 1) {
            // Enemy-side attacks use the mirrored template stored one slot after the normal one.
            effectImgDataTemp = mEffectImgDataList.get(effectType +1);
        }

        // スキル攻撃の場合
        if(effectType == SKL)
        {
            // The skill sprite slides in ten steps, each one tenth of the distance from x to dx:
            // on the player side it starts at 640 and moves (-560 - 640) / 10 = -120 per draw, and
            // for flag 1 it starts at -360 and moves (840 + 360) / 10 = 120.
            float x = 640, dx = -560;
            if (leftRightFlag == 1){
                x  = -360;
                dx = 840;
            }
            efImgData.pos = new PointF();
            efImgData.pos.set(x, 400);

            efImgData.moveDistance = new PointF();
            efImgData.moveDistance.set((dx - x)/10, 0);

            // Copying the list lets draw remove frames without emptying the template; the bitmaps
            // themselves are shared.
            efImgData.imgList = new ArrayList<Bitmap>(effectImgDataTemp.imgList);
            // The skill template holds a single frame, so it stays on screen for ten draws,
            // matching the ten movement steps.
            efImgData.showCount = SKILL_SHOW_COUNT;
        }
        else{
            // 表示可能グラフィック数セット
            efImgData.imgList = new ArrayList<Bitmap>(effectImgDataTemp.imgList);
            // This count only covers the first frame; draw resets the counter to SHOW_COUNT for
            // each later frame, so an 8-frame item effect lasts 16 draws.
            efImgData.showCount = SHOW_COUNT;

            // 攻撃の場合
            if(effectType == ATK)
            {
                // The attack template is a single frame, so a normal attack stays on screen for
                // three draws.
                efImgData.showCount = ATK_SHOW_COUNT;
            }
        }

        // その他パラメータセット
        efImgData.width= effectImgDataTemp.width;
        efImgData.height= effectImgDataTemp.height;
        efImgData.src= effectImgDataTemp.src;

        // 追加
        mTempDataList.add(efImgData);

        // アイテム攻撃の場合
        if(efImgData.effectKind == GameEffect.ITM_HEAL2
                || efImgData.effectKind == GameEffect.ITM_ACT2
                || efImgData.effectKind == GameEffect.ITM_SKILL2
                || efImgData.effectKind == GameEffect.ITM_STHEAL
                || efImgData.effectKind == GameEffect.ITM_REVIVE2)
        {
            // Only the overlay colour is chosen here; draw sets the alpha every frame. The kinds
            // coloured here are the same ones draw treats as full-screen effects, so each flash
            // paint gets its colour before it is used.
            mFlashPaint[index].setColor(Color.rgb(255, 255, 255));
        }
        else   // 雷の場合
        if(efImgData.effectKind == GameEffect.ITM_THUND2){
            mFlashPaint[index].setColor(Color.rgb(255, 255, 60));
        }
        else   // 毒の場合
        if(efImgData.effectKind == GameEffect.ITM_POISON2){
            mFlashPaint[index].setColor(Color.rgb(220, 30, 220));
        }
        else    // 闇の場合
        if(efImgData.effectKind == GameEffect.ITM_DARK2)
        {
            mFlashPaint[index].setColor(Color.rgb(0, 0, 0));
        }
        else    // ネズミ攻撃の場合
        if(efImgData.effectKind == GameEffect.ITM_RAT2
                || efImgData.effectKind == GameEffect.ITM_CHANGE)
        {
            mFlashPaint[index].setColor(Color.rgb(255, 0, 0));
        }
    }

    // シミュレータエフェクトセット メソッド
    public void setSimEffect() {
        if (!mIsInit) return;
        EffectImgData effectImgDataTemp = mEffectImgDataList.get(SIM);
        TempData efImgData = new TempData();
        efImgData.effectKind = SIM;

        // 区分番号
        efImgData.imgList = new ArrayList<Bitmap>(effectImgDataTemp.imgList);
        // line_eff has five frames, so at two draws per frame this effect lasts ten draws.
        efImgData.showCount = 2;

        // 座標、サイズ
        efImgData.width= effectImgDataTemp.width;
        efImgData.height= effectImgDataTemp.height;
        efImgData.src= effectImgDataTemp.src;

        // The position is fixed in design units and computed once, so draw uses dst unchanged;
        // targetIdx stays 0.
        efImgData.dst.left = 260  *mScaleX;
        efImgData.dst.top = 560   *mScaleY;
        efImgData.dst.right = (260 + efImgData.width) *mScaleX;
        efImgData.dst.bottom = (560 + efImgData.height) *mScaleY;

        // 追加
        mTempDataList.add(efImgData);
    }

    // 描画メソッド
    public void draw(Canvas canvas) {

        // An index loop is used because finished entries are removed while iterating.
        for (int i=0; i<mTempDataList.size(); i++)
        {
            TempData efImgData = mTempDataList.get(i);
            if (efImgData.imgList.size() > 0) {
                int effectType = efImgData.effectKind;
                // スキル攻撃の場合
                if (effectType == SKL)
                {
                    float x = efImgData.pos.x;
                    float y = efImgData.pos.y;
                    efImgData.dst.left = x *mScaleX;
                    efImgData.dst.top = y *mScaleY;
                    efImgData.dst.right = (x + efImgData.width) *mScaleX;
                    efImgData.dst.bottom = (y + efImgData.height) *mScaleY;

                    canvas.drawBitmap(efImgData.imgList.get(0),
                            efImgData.src, efImgData.dst, null);

                    // The position advances after drawing, so the first draw shows the sprite at
                    // its starting x.
                    efImgData.pos.x += efImgData.moveDistance.x;
                    efImgData.pos.y += efImgData.moveDistance.y;
                }
                else
                // シミュレーターの場合
                if (effectType == SIM)
                {
                    canvas.drawBitmap(efImgData.imgList.get(0), efImgData.src, efImgData.dst, null);
                }
                else{
                    int index = efImgData.targetIdx;
                    float x, y;
                    // The sprite follows the target unit, so index must be a valid unitData index.
                    x = mView.unit.unitData[index].pos.x;
                    y = mView.unit.unitData[index].pos.y;

                    if (effectType == GameEffect.ATK) {
                        // The side-dependent offset gives index 0 an x shift of +35 and index 1 a
                        // shift of 35 - 70 = -35.
                        x += 35 - index*70;
                        y += 30;
                    }
                    else if (effectType == GameEffect.DEF || effectType == GameEffect.HEAL || effectType == GameEffect.CHRG){
                        x += 15 - index*70;
                        y += 12;
                    }
                    else
                    if(effectType >= GameEffect.ITM_HEAL)
                    {
                        x += -15 - index*70;
                        y += -30;
                    }

                    // 画面全体を覆う用背景
                    if(effectType == GameEffect.ITM_HEAL2

                            || effectType == GameEffect.ITM_ACT2
                            || effectType == GameEffect.ITM_STHEAL
                            || effectType == GameEffect.ITM_SKILL2
                            || effectType == GameEffect.ITM_THUND2

                            || effectType == GameEffect.ITM_REVIVE2
                            || effectType == GameEffect.ITM_DARK2
                            || effectType == GameEffect.ITM_POISON2
                            || effectType == GameEffect.ITM_CHANGE
                            || effectType == GameEffect.ITM_RAT2)
                    {
                        // Opacity rises as frames run out: with 8 frames left the alpha is 170 -
                        // 48 = 122, and with one left it is 164. setAlpha after setColor replaces
                        // the colour's own alpha.
                        int flashAlpha = 170 - efImgData.imgList.size() *6;
                        mFlashPaint[index].setAlpha(flashAlpha);

                        // With 8 frames left this gives -2, clamped to 0; from 6 down to 1 frame
                        // left the index climbs from 0 to 5, stepping through the six backgrounds.
                        int backIndex = 6 - efImgData.imgList.size();
                        if(backIndex < 0)
                        {
                            backIndex = 0;
                        }

                        canvas.drawBitmap(mEffItemBackImg[backIndex], mItemBackImgSrc,
                                backDst, mFlashPaint[index]);

                        // The tinted rectangle fades in more faintly, from alpha 12 with 8 frames
                        // left to 54 with one left.
                        flashAlpha = 60 - efImgData.imgList.size() *6;
                        mFlashPaint[index].setAlpha(flashAlpha);
                        canvas.drawRect(backDst, mFlashPaint[index]);
                    }

                    // dst is overwritten each draw so the sprite tracks the unit's current
                    // position.
                    efImgData.dst.left = x  *mScaleX;
                    efImgData.dst.top = y   *mScaleY;
                    efImgData.dst.right = (x + efImgData.width)  *mScaleX;
                    efImgData.dst.bottom = (y + efImgData.height)  *mScaleY;

                    // 表示
                    canvas.drawBitmap(efImgData.imgList.get(0), efImgData.src, efImgData.dst, null);
                }

                // カウンタ更新 表示回数に達したら次の画像へ
                efImgData.showCount--;
                if (efImgData.showCount <= 0) {
                    // Every kind resets to SHOW_COUNT here, which is why only the first frame gets
                    // the longer ATK or skill count.
                    efImgData.showCount = SHOW_COUNT;

                    efImgData.imgList.remove(0);
                }
            }
            // 削除後に要素数アンマッチとなるので
            else {
                // Stepping i back keeps the element that shifted into slot i from being skipped.
                mTempDataList.remove(i);
                i--;
            }
        }
    }


    // 画像 読み込みメソッド ソート済み必須
    void loadImg() {
        // The call order is the contract: each load appends one template, so the Nth call becomes
        // index N and must match the kind constants. Any exception leaves mIsInit false, which
        // turns effects off.
        try {

            Matrix matrix = new Matrix();
            // A horizontal flip, used for the enemy-side versions of the attack and skill images.
            matrix.preScale(-1, 1);

            // 攻撃
            loadImgResId("atk_effect", 200, 200);
            loadImgResId("atk_effect", 200, 200, matrix);
            // スキル攻撃
            loadImgResId("skill_eff_player", 560, 560);
            loadImgResId("skill_eff_player", 560, 560, matrix);
            // 援護防御
            loadArrImgResId("defense_coop_eff", 240, 240, 8);
            // 援護回復
            loadArrImgResId("heal_coop_eff", 240, 240, 8);
            // 援護充電
            loadArrImgResId("charge_coop_eff", 240, 240, 8);

            // シミュレータ
            loadArrImgResId("line_eff", 320, 184, 5);


            // アイテムエフェクト読み込み
            // 回復
            loadArrImgResId("item_eff1_", 300, 300, 8);
            loadArrImgResId("item_eff2_", 300, 300, 8);

            // 行動回復
            loadArrImgResId("item_eff3_", 300, 300, 8);
            loadArrImgResId("item_eff4_", 300, 300, 8);
            // スキル回復
            loadArrImgResId("item_eff5_", 300, 300, 8);
            loadArrImgResId("item_eff6_", 300, 300, 8);

            // 雷攻撃
            loadArrImgResId("item_eff7_", 300, 300, 8);
            loadArrImgResId("item_eff8_", 300, 300, 8);
            // 蘇生
            loadArrImgResId("item_eff9_", 300, 300, 8);
            loadArrImgResId("item_eff10_", 300, 300, 8);

            // 闇
            loadArrImgResId("item_eff11_", 300, 300, 8);
            loadArrImgResId("item_eff12_", 300, 300, 8);
            // 毒
            loadArrImgResId("item_eff13_", 300, 300, 8);
            loadArrImgResId("item_eff14_", 300, 300, 8);
            // 交換
            loadArrImgResId("item_eff15_", 300, 300, 8);
            // 能力回復
            loadArrImgResId("item_eff16_", 300, 300, 8);
            // ネズミ
            loadArrImgResId("item_eff17_", 300, 300, 8);

            // ネズミ2 (ネズミと同じ画像を登録)
            EffectImgData effectImgDataTemp = mEffectImgDataList.get(ITM_RAT);
            // Registers the same template object again as ITM_RAT2, so kind 25 exists and
            // ITM_RAT_ATK stays at index 26.
            mEffectImgDataList.add(effectImgDataTemp);  // ダミー登録

            // ネズミ攻撃
            loadArrImgResId("item_eff18_", 300, 300, 8);


            // フラグ
            mIsInit = true;
        }
        catch(Exception ignored){

        }
    }

    // 画像数読み込み リソースID メソッド
    private void loadImgResId(String resName, int w, int h) {
        int resID=mResources.getIdentifier(resName, "drawable", mActivity.getPackageName());

        Bitmap bitmap = BitmapFactory.decodeResource(mResources, resID);

        EffectImgData effectImgDataTemp = new EffectImgData();
        // src covers the whole bitmap, while width and height give the drawing size in design
        // units, independent of the bitmap's pixel size.
        effectImgDataTemp.src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        effectImgDataTemp.width = w;
        effectImgDataTemp.height = h;

        effectImgDataTemp.imgList.add(bitmap);

        mEffectImgDataList.add(effectImgDataTemp);
    }

    // 画像 リソースID メソッド
    private void loadImgResId(String resName, int w, int h, Matrix matrix) {
        int resID=mResources.getIdentifier(resName, "drawable", mActivity.getPackageName());

        Bitmap bitmap = BitmapFactory.decodeResource(mResources, resID);
        // Builds the flipped copy that this template keeps.
        Bitmap backBmp = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        EffectImgData effectImgDataTemp = new EffectImgData();
        effectImgDataTemp.src = new Rect(0, 0, backBmp.getWidth(), backBmp.getHeight());
        effectImgDataTemp.width = w;
        effectImgDataTemp.height = h;

        effectImgDataTemp.imgList.add(backBmp);

        mEffectImgDataList.add(effectImgDataTemp);

        // The unflipped source is recycled because the template holds only the flipped copy.
        bitmap.recycle();
    }

    // 連番画像 読み込みメソッド
    private void loadArrImgResId(String unit, int w, int h, int count)
    {
        Bitmap cameraBitmap = null;
        EffectImgData effectImgData = new EffectImgData();

        for (int i = 0; i < count; i++) {
            // Frames are named unit plus a zero-based number, for example item_eff1_0 to
            // item_eff1_7 for a count of 8.
            String resName = unit + i;

            int resID = mResources.getIdentifier(resName, "drawable", mActivity.getPackageName());
            cameraBitmap = BitmapFactory.decodeResource(mResources, resID);
            effectImgData.imgList.add(cameraBitmap);
        }

        effectImgData.width = w;
        effectImgData.height = h;
        // src is taken from the last frame, so every frame is expected to share its size. A count
        // of 0 leaves cameraBitmap null and throws here, which loadImg catches.
        effectImgData.src = new Rect(0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight());

        mEffectImgDataList.add(effectImgData);

    }

    // 解放メソッド
    public void release() {
        List<Bitmap> imgList;

        // Lists and background entries are nulled after recycling, so a second call skips them.
        if (mEffectImgDataList != null) {
            for (EffectImgData data : mEffectImgDataList) {
                imgList = data.imgList;
                for (Bitmap img : imgList)
                    img.recycle();
            }
            mEffectImgDataList = null;
        }
        if (mTempDataList != null) {
            for (TempData data : mTempDataList) {
                imgList = data.imgList;
                for (Bitmap img : imgList)
                    img.recycle();
            }
            mTempDataList = null;
        }

        for(int i = 0; i < 6; i++)
        {
            // 背景
            if(mEffItemBackImg[i] != null)
            {
                mEffItemBackImg[i].recycle();
                mEffItemBackImg[i] = null;
            }
        }
    }

    /**
     * Template for one effect kind: its frame bitmaps, its drawing size in design units and the
     * source rectangle. Every effect queued from it shares these bitmaps.
     */
    class EffectImgData {
        List<Bitmap> imgList;
        int width, height;
        Rect src;

        public EffectImgData() {
            imgList = new ArrayList<Bitmap>();
        }

    }

    // 表示中エフェクトデータ
    class TempData {
        /**
         * Frames still to show; the front entry is the current frame and is removed when showCount
         * reaches zero.
         */
        List<Bitmap> imgList;
        RectF dst;
        Rect src;

        int effectKind;
        int width, height;
        int targetIdx;
        int showCount;

        // スキル
        PointF pos;
        /**
         * Per-draw step for skill effects only; pos and moveDistance stay null for every other
         * kind.
         */
        PointF moveDistance;

        public TempData() {
            // dst is allocated once and overwritten in place each draw.
            dst = new RectF();
        }

    }

}
