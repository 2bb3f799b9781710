/*
 * Renders one frame of a two-sided battle scene onto an Android Canvas in a fixed coordinate
 * space, 800 wide, with the field ending at y 980 and buttons and a status panel below it. Other
 * code calls the setters (setEffect, setDmgLabel, setScreenColor, setScreenShrink, setCmdWindow
 * and the upDate methods) to queue effects, start counters or change label text. draw() then uses
 * those counters and queues, advancing each animation by one step per call. initData, initEffect
 * and initStatusScreen all have to run before draw, because draw reads objects that each of them
 * creates. The unit lists are shared by reference with the view, and release frees the images
 * built here.
 */
package jp.peldavio.realtimemulti;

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
import java.util.Random;

/**
 * Holds no game rules: it only lays out, animates and draws, reading unit state from DataUnit
 * objects and from fields of MainView.
 */
class GameBattleDraw {
    
    /**
     * Width of the battle field; the background images are stretched to it and setScreenShrink
     * uses it for its pivots. BATTLE_HEIGHT is the field's bottom edge: command buttons start at y
     * 1030 and the status panel spans roughly y 1165 to 1335.
     */
    private static final int BATTLE_WIDTH = 800;
    static final int BATTLE_HEIGHT = 980;

    /**
     * Effect kinds accepted by the public setEffect; codes 1 to 8 come from commands and 101 to
     * 118 from items, and each maps to a fixed index in mEffectImgList.
     */
    static final int EFF_ATK = 1;
    static final int EFF_ATK_COOP = 2;
    static final int EFF_DEF = 3;
    static final int EFF_HEAL = 4;
    static final int EFF_CHARGE = 5;
    static final int EFF_SP = 6;
    static final int EFF_SP_COOP = 7;
    static final int EFF_EXPLOSION = 8;
    static final int EFF_HP_HEAL1 = 101;
    static final int EFF_HP_HEAL2 = 102;
    static final int EFF_ACT_HEAL1 = 103;
    static final int EFF_ACT_HEAL2 = 104;
    static final int EFF_SP_HEAL1 = 105;
    static final int EFF_SP_HEAL2 = 106;
    static final int EFF_THUNDER1 = 107;
    static final int EFF_THUNDER2 = 108;
    static final int EFF_REVIVE1 = 109;
    static final int EFF_REVIVE2 = 110;
    static final int EFF_DARK1 = 111;
    static final int EFF_DARK2 = 112;
    static final int EFF_POISON1 = 113;
    static final int EFF_POISON2 = 114;
    static final int EFF_CHANGE = 115;
    static final int EFF_ST_HEAL = 116;
    static final int EFF_RAT1 = 117;
    static final int EFF_RAT2 = 118;
    
    /**
     * Values of battleState. drawGameInfo compares with >= STATE_CONTINUE, so the numeric order of
     * these constants matters.
     */
    static final int STATE_COUNT = 0;
    static final int STATE_BATTLE = 1;
    static final int STATE_CONTINUE = 2;
    static final int STATE_END = 3;
    
    MainView view;
    
    /**
     * The same list objects the view holds, assigned in initData, so changes the view makes are
     * seen here without copying.
     */
    ArrayList<DataUnit> playerList;
    ArrayList<DataUnit> enemyList;
    ArrayList<DataUnit> allUnitList;
    /**
     * Eight tappable cells on the right side and eight plain cell images on the left, laid out by
     * initCell.
     */
    ArrayList<DataBtn> playerCellList;
    ArrayList<DataImg> enemyCellList;
    /**
     * Five command buttons with idx 0 to 4. drawCommandBtn leaves the dark flag of idx 2 alone and
     * also dims idx 3 once healNum reaches 3.
     */
    ArrayList<DataBtn> commandBtnList;
    
    private DataImg backImg;
    private DataImg mCoopBackImg;  //連携時の背景
    private DataImg mCoopBackImg2; //連携時の背景2
    private DataImg mItemBackImg;
    /**
     * Set by other code; each draw call lowers it by one and draws mItemBackImg while it is above
     * zero.
     */
    int itemBackCount; //アイテム使用時の背景の残りカウント
    private Rect mScreenRect; //バトル画面範囲
    private Rect mScreenOutRect;
    private Paint mScreenOutPaint;
    private Paint mScreenColorPaint;
    private Paint mScreenColorPaint2;
    /**
     * Frames left for the first full-screen tint. During the last 10 frames its alpha drops by 20
     * per frame. The second count works the same way for the tint drawn above the item background.
     */
    private int mScreenColorCount;
    private int mScreenColorCount2;
    private DataImg mTargetPlayerImg;
    private DataImg mTargetEnemyImg;
    /**
     * Two images: index 0 is the plain skill overlay and index 1 the larger highlighted one.
     * drawCommandBtn indexes this list with view.animation2, so that value has to stay at 0 or 1.
     */
    private ArrayList<DataImg> mCommandSklImgList; //必殺ボタンの画像リスト
    
    private ArrayList<DataImg> mEffectImgList; //エフェクトの画像リスト
    /**
     * Effects currently playing; drawEffect removes an entry once its isDelete flag is set.
     */
    private ArrayList<DataEffect> mEffectList;
    /**
     * Set only by initEffect; until then setEffect returns without queuing anything, because
     * mEffectImgList does not exist yet.
     */
    private boolean mIsInitEffect;
    
    /**
     * All 18 status gauges in draw order. The two nested lists are indexed by stat (0 attack, 1
     * defense, 2 agility), and each inner list holds the base, support and item gauge of one side.
     */
    private ArrayList<DataGauge> mStatusGaugeDrawList;
    private ArrayList<ArrayList<DataGauge>> mStatusMyGaugeList;
    private ArrayList<ArrayList<DataGauge>> mStatusTargetGaugeList;
    private String[] mStatusNameArr;
    private DataLabel mStatusMyNameLabel;
    private DataLabel mStatusTargetNameLabel;
    private DataImg mStatusMyChrImg;
    private DataImg mStatusTargetChrImg;
    
    /**
     * Both lists are indexed by damage-label kind: 0 heal, 1 damage, 2 hit count, 3 miss, 4 revive
     * result, 5 poison. The order must match initDmgLabelPaint.
     */
    private ArrayList<Paint> mDmgLabelPaintList;
    private ArrayList<Paint> mDmgLabelPaintStrokeList;
    
    private DataLabel mTipsLabel;
    private ArrayList<String> mTipsMsgList;
    /**
     * mTipsMsgCount counts frames since the tip last changed. mTipsMsgIdx is the tip shown now;
     * its initial 0 matches the first tip that initReviveWindow puts in mTipsLabel.
     */
    private int mTipsMsgCount;
    private int mTipsMsgIdx;
    private DataLabel mGameStartLabel;
    /**
     * Frames left in the start-countdown animation; upDateGameStartLabel sets it to 60.
     */
    private int mGameStartLabelCount;
    /**
     * Four labels: 0 is the "Continue?" title, 1 and 2 are message lines, and 3 shows the
     * remaining seconds.
     */
    private ArrayList<DataLabel> mContinueLabelList;
    DataBtn gameEndBtn;
    private DataLabel gameSettingLabel;
    private Paint mCmdWindowPaint;
    private Paint mCmdWindowPaintStroke;
    private RectF mCmdWindowRect;
    private DataLabel mCmdWindowLabel;
    DataLabel resultLabel;
    DataBtn revive1Btn;
    DataBtn revive2Btn;
    private Paint mReviveWindowPaint;
    private RectF mReviveWindowRect;
    private DataLabel mReviveTapLabel;
    DataLabel healNumLabel;
    
    /**
     * Indexes into playerList and enemyList of the units under the target markers; the status
     * panel shows the same two units.
     */
    int myTargetPlayerIdx;
    int myTargetEnemyIdx;
    int gameStartSec;
    int gameStartCount;
    int battleState;
    int gameEndSec;
    int gameEndCount;
    boolean isCmdWindow;
    boolean isContinueCheck; //コンティニュー確認画面を表示するか
    /**
     * 1 and 2 select the two animated cooperation backgrounds; any other value draws the normal
     * backImg.
     */
    int coopBackState; //背景変更時のタイミング状態(coop)
    /**
     * 0 means no zoom, 1 shrinking, 2 holding at the smallest scale and 3 growing back;
     * upDateScreenScale moves through these states.
     */
    private int mScreenScaleState;
    private int mScreenScaleCount;
    private float mScreenScale;
    private float mScreenScalePosX;
    
    GameBattleDraw(MainView view) {
        this.view = view;
    }
    
    /**
     * Layers are painted back to front. Only the field layers (cells, units, markers, effects,
     * damage numbers) and the talk bubbles are scaled. The talk bubbles are drawn in a second
     * scaled block after the overlays, so they sit above the game-over image and the windows but
     * below the command buttons and status panel.
     */
    void draw(float offsetX, float offsetY, Canvas canvas) {
        
        //背景描画
        drawBack(canvas);
        view.drawGameOverBack(canvas); //ゲーム終了時の背景
        
        // Read into a local before upDateScreenScale runs. On the frame where that call drops the
        // state back to 0, save and restore still stay paired.
        boolean hasScale = mScreenScaleState != 0;
        if (hasScale) {
            upDateScreenScale();
            canvas.save();
            // Pivot is the field's bottom edge at the chosen x. With scale 0.94 and pivot x 800,
            // the point (0,0) lands at (800 - 0.94*800, 980 - 0.94*980) = (48, 58.8).
            canvas.scale(mScreenScale, mScreenScale, mScreenScalePosX, BATTLE_HEIGHT);
        }

        //セル描画
        drawCell(offsetX, offsetY, canvas);
        
        //キャラクター描画
        drawUnit(offsetX, offsetY, canvas);
        
        //ターゲット描画
        drawTarget(offsetX, offsetY, canvas);
        
        //エフェクト描画
        drawEffect(offsetX, offsetY, canvas);
        
        //ダメージ数値ラベル描画
        for (DataUnit unit : allUnitList) {
            // Drawn inside the scaled block so the numbers stay over their units while the field
            // is zoomed.
            unit.drawDmgLabel(offsetX, offsetY, canvas);
        }
        
        if (hasScale) canvas.restore();
        
        // Drawn unscaled, so it is not affected by a shrink that is still running.
        view.drawGameOverImg(canvas);
        
        //ゲーム開始カウントダウンなどのゲーム情報を描画
        drawGameInfo(canvas);
        
        //コマンド選択中の表示
        drawCmdWindow(canvas);
        
        //蘇生待ち表示
        drawReviveWindow(canvas);
 
        //各キャラの会話を描画
        if (hasScale) {
            // A second transform with the same values, because the overlays above had to be drawn
            // unscaled between the two blocks.
            canvas.save();
            canvas.scale(mScreenScale, mScreenScale, mScreenScalePosX, BATTLE_HEIGHT);
        }
        for (DataUnit unit : allUnitList) {
            unit.drawTalk(offsetX, offsetY, canvas);
        }
        if (hasScale) canvas.restore();
        
        //コマンドボタン描画
        drawCommandBtn(canvas);
        
        //ステータスウィンドウ描画
        drawStatusScreen(canvas);
        
    }
    
    /**
     * Draws the background, then the first tint, the item background and the second tint, in that
     * order. setScreenColor with idx 0 therefore tints under the item background, and idx 1 tints
     * over it.
     */
    private void drawBack(Canvas canvas) {
        if (coopBackState == 1) {
            mCoopBackImg.draw(view.animation5,canvas);
        }
        else if (coopBackState == 2) {
            mCoopBackImg2.draw(view.animation5, canvas);
        }
        else {
            if (backImg != null) backImg.draw(canvas); //通常時の描画
        }
        
        // Example: count 15 at alpha 200 gives five frames at 200, then ten frames at 180, 160 and
        // so on down to 0, because the count is decremented before the < 10 check.
        if (mScreenColorCount > 0) {
            mScreenColorCount--;
            if (mScreenColorCount < 10) {
                int a = mScreenColorPaint.getAlpha() - 20;
                // Clamped because alpha values below 0 are not valid for a Paint.
                a = (a < 0) ? 0 : a;
                mScreenColorPaint.setAlpha(a);
            }
            canvas.drawRect(mScreenRect, mScreenColorPaint);
        }
    
        // Each draw uses one frame of the count; the frame shown comes from view.animation6.
        if (itemBackCount > 0) {
            itemBackCount --;
            mItemBackImg.draw(view.animation6, canvas);
        }
        
        if (mScreenColorCount2 > 0) {
            mScreenColorCount2--;
            if (mScreenColorCount2 < 10) {
                int a = mScreenColorPaint2.getAlpha() - 20;
                a = (a < 0) ? 0 : a;
                mScreenColorPaint2.setAlpha(a);
            }
            canvas.drawRect(mScreenRect, mScreenColorPaint2);
        }
    }
    
    /**
     * Player cells first, then enemy cells; the units are drawn over both afterwards.
     */
    private void drawCell(float offsetX, float offsetY, Canvas canvas) {
        for (DataBtn cell : playerCellList) cell.draw(offsetX, offsetY, canvas);
        for (DataImg cell : enemyCellList) cell.draw(offsetX, offsetY, canvas);
    }
    
    /**
     * Image and info are drawn one unit at a time, so a later unit's image can cover an earlier
     * unit's info.
     */
    private void drawUnit(float offsetX, float offsetY, Canvas canvas) {
        //アニメーション用の値とオフセット値を渡して描画
        //キャラクター画像と情報を描画する
        int animation = view.animation2;
        for (DataUnit unit : allUnitList) {
            unit.drawChrImg(animation, offsetX, offsetY, canvas);
            unit.drawInfo(offsetX, offsetY, canvas);
        }
    }
    
    /**
     * Each marker is inset 15 from the unit's top-left corner. Since 15 + 110 + 15 = 140, the
     * 110-square marker is centred on a 140-wide unit, the cell size used by initCell.
     */
    private void drawTarget(float offsetX, float offsetY, Canvas canvas) {
        float targetPad = 15f;
        // Both indexes must be in range; ArrayList.get throws otherwise, and this runs every
        // frame.
        DataUnit myDataUnit = playerList.get(myTargetPlayerIdx);
        float tx = myDataUnit.x + offsetX + targetPad;
        float ty = myDataUnit.y + offsetY + targetPad;
        mTargetPlayerImg.draw(tx, ty, canvas);
        DataUnit enemyDataUnit = enemyList.get(myTargetEnemyIdx);
        float tx2 = enemyDataUnit.x + offsetX + targetPad;
        float ty2 = enemyDataUnit.y + offsetY + targetPad;
        mTargetEnemyImg.draw(tx2, ty2, canvas);
    }
    
    /**
     * Draws every queued effect once per frame and drops the ones that have finished.
     */
    private void drawEffect(float offsetX, float offsetY, Canvas canvas) {
        //エフェクトの描画後、最大の描画回数を越えていたら削除する
        for (int i = 0; i < mEffectList.size(); i++) {
            DataEffect effectData = mEffectList.get(i);
            effectData.draw(offsetX, offsetY, canvas);
            //限界まで描画が終わったら配列から削除する
            if (effectData.isDelete) {
                mEffectList.remove(i);
                // Steps back after a removal so the element that moved into slot i is not skipped.
                i--;
            }
        }
    }
    
    /**
     * Fill, then outline, then text, using a corner radius of 25.
     */
    private void drawCmdWindow(Canvas canvas) {
        if (isCmdWindow) {
            float rr = 25;
            canvas.drawRoundRect(mCmdWindowRect, rr, rr, mCmdWindowPaint);
            canvas.drawRoundRect(mCmdWindowRect, rr, rr, mCmdWindowPaintStroke);
            mCmdWindowLabel.draw(canvas);
        }
    }
    
    /**
     * Shown only while the local player is dead. In STATE_CONTINUE it shows the continue prompt,
     * and in STATE_BATTLE it shows rotating tips plus any revive buttons that upDateReviveWindow
     * unhid. Other states draw nothing.
     */
    private void drawReviveWindow(Canvas canvas) {
        DataUnit my = view.getMy();
        if (!my.isDeath) return;
        // Stays null unless the player has already picked a command, in which case the buttons get
        // view.paintDark.
        Paint btnPaint = null;
        switch (battleState) {
            case STATE_CONTINUE:
                // The prompt disappears when the countdown reaches 0 or when continue checking is
                // off, even though the player is still dead.
                if (!isContinueCheck || gameEndSec <= 0) break;
                float rr = 25;
                canvas.drawRoundRect(mReviveWindowRect, rr, rr, mReviveWindowPaint);
                for (DataLabel label : mContinueLabelList) label.draw(canvas);
                if (my.isCommandSelect) btnPaint = view.paintDark;
                revive2Btn.draw(canvas, btnPaint);
                break;
            case STATE_BATTLE:
                // rr was declared in the previous case. Java switch cases share one scope, but the
                // initializer does not run when control jumps straight here, so it must be
                // assigned again.
                rr = 25;
                canvas.drawRoundRect(mReviveWindowRect, rr, rr, mReviveWindowPaint);
                mTipsLabel.draw(canvas);
                
                // The tip changes on the 91st frame after the last change, because the count is
                // incremented before the > 90 test and then reset to 0.
                mTipsMsgCount++;
                if (mTipsMsgCount > 90) {
                    mTipsMsgCount = 0;
                    //繰り返し同じメッセージを表示しないようにする
                    Random random = new Random();
                    int index;
                    do {
                        index = random.nextInt(mTipsMsgList.size());
                    } while (index == mTipsMsgIdx);
                    mTipsMsgIdx = index;
                    String msg = mTipsMsgList.get(index);
                    mTipsLabel.setTextCenter(msg, 400, 540);
                }
                
                if (my.isCommandSelect) btnPaint = view.paintDark;
                revive1Btn.draw(canvas, btnPaint);
                revive2Btn.draw(canvas, btnPaint);
                mReviveTapLabel.draw(canvas);
                break;
        }
    }
    
    /**
     * Runs the countdown animation. upDateGameStartLabel sets the count to 60, so after the
     * decrement the count runs 59 down to 0. At counts 59 to 41 (19 frames) the text grows by 2
     * per frame, from 130 to 168. At 40 to 30 it holds. At 29 to 0 (30 frames) alpha falls by 8
     * per frame, from 255 to 15.
     */
    private void drawGameInfo(Canvas canvas) {
        //ゲームスタートのカウントダウンを描画
        if (mGameStartLabelCount > 0) {
            mGameStartLabelCount--;
            DataLabel label = mGameStartLabel;
            int count = mGameStartLabelCount;
            if (count < 30) {
                int alpha = label.paint.getAlpha() - 8;
                label.paint.setAlpha(alpha);
                label.paintStroke.setAlpha(alpha);
            }
            else if (count > 40) {
                String msg = label.text;
                int size = (int)label.paint.getTextSize() + 2;
                label.paint.setTextSize(size);
                label.paintStroke.setTextSize(size);
                // Re-centred after each size change so the growing text stays centred on x 400.
                label.setTextCenter(msg, 400, 545);
            }
            label.draw(canvas);
        }
        //ゲーム終了時のエンドボタンを描画
        if (battleState >= STATE_CONTINUE) {
            // The end button appears only in STATE_END; STATE_CONTINUE passes the outer test but
            // draws nothing here.
            if (battleState == STATE_END) gameEndBtn.draw(canvas);
        } 
        // The difficulty text is drawn in every state.
        gameSettingLabel.draw(canvas);
    }
    
    /**
     * A command is available only when actVal has reached 1000, no command is selected yet and the
     * player is alive. Every button except idx 2 is dimmed otherwise, and idx 3 is also dimmed
     * after three heals.
     */
    private void drawCommandBtn(Canvas canvas) {
        DataUnit myData = playerList.get(view.myIdx);
        boolean canAct = myData.actVal >= 1000f;
        boolean canSkl = myData.sklVal >= 1000f;
        boolean act = false;
        if (canAct && !myData.isCommandSelect && !myData.isDeath) act = true;
        for (DataBtn btn : commandBtnList) {
            int btnIdx = btn.idx;
            //idx == 2のボタンは暗さを変更しない
            if (btnIdx != 2) {
                //行動できない場合、またはidx == 3のボタンで回復回数が3回以上の場合は暗く表示する
                boolean isDark = !act || (btnIdx == 3 && myData.healNum >= 3);
                btn.isDark = isDark;
            }
            btn.draw(canvas);
        }
        // The skill overlay appears once sklVal reaches 1000. It uses the animated image only
        // while commands are available and the targeted enemy is alive; otherwise it shows the
        // plain image at index 0.
        if (canSkl) {
            DataUnit enemyData = view.getUnit(1, myTargetEnemyIdx);
            if (act && !enemyData.isDeath) mCommandSklImgList.get(view.animation2).draw(canvas, null);
            else mCommandSklImgList.get(0).draw(canvas);
        }
        // Its text starts as three remaining uses in initCommand; other code updates it.
        healNumLabel.draw(canvas);
    }
    
    /**
     * Portraits and names first, then gauges in the order set by initStatusScreen.
     */
    private void drawStatusScreen(Canvas canvas) {
        mStatusMyChrImg.draw(canvas);
        mStatusTargetChrImg.draw(canvas);
        mStatusMyNameLabel.draw(canvas);
        mStatusTargetNameLabel.draw(canvas);
        for (DataGauge gauge : mStatusGaugeDrawList) gauge.draw(canvas);
    }
    
    /**
     * Only the first bitmap is kept. Any later call recycles the bitmap it receives, so callers
     * hand over the bitmap and must not use it afterwards.
     */
    void setBackImg(Bitmap bmp) {
        DataImg data = backImg;
        if (data == null) {
            data = new DataImg(bmp);
            data.setPos(0,0);
            data.setSize(BATTLE_WIDTH,BATTLE_HEIGHT);
            backImg = data;
        } else {
            bmp.recycle();
        }
    }
    
    /**
     * posIdx 0 pins the left edge, 1 the right edge and 2 the centre; any other value keeps the
     * previous pivot. The scale restarts from 1 even if a shrink is still running, and count sets
     * the hold length used by upDateScreenScale.
     */
    void setScreenShrink(int posIdx, int count) {
        mScreenScale = 1f;
        float posScaleX = mScreenScalePosX;
        switch (posIdx) {
            case 0:
                posScaleX = 0;
                break;
            case 1:
                posScaleX = BATTLE_WIDTH;
                break;
            case 2:
                posScaleX = BATTLE_WIDTH / 2f;
                break;
            default:
                break;
        }
        mScreenScalePosX = posScaleX;
        mScreenScaleState = 1;
        mScreenScaleCount = count;
    }
    
    /**
     * Called once per drawn frame. Scale drops by 0.03 per frame until it is clamped at 0.94. It
     * then holds for a number of frames set by mScreenScaleCount, and grows back by 0.03 per frame
     * until it is clamped at 1, which returns the state to 0.
     */
    private void upDateScreenScale() {
        if (mScreenScaleState == 0) return;
        int state = mScreenScaleState;
        float scale = mScreenScale;
        switch (state) {
            case 1:
                scale -= 0.03f;
                if (scale <= 0.94f) {
                    scale = 0.94f;
                    state = 2;
                }
                break;
            case 2:
                mScreenScaleCount--;
                // The hold ends only when the decremented count equals exactly 1. With count 5,
                // the frames count down 4, 3, 2, 1, giving four hold frames before growing starts.
                if (mScreenScaleCount == 1) state = 3;
                break;
            case 3:
                scale += 0.03f;
                if (scale >= 1f) {
                    scale = 1f;
                    state = 0;
                }
                break;
            default:return;
        }
        mScreenScaleState = state;
        mScreenScale = scale;
    }
    
    /**
     * idx 0 sets the tint under the item background and idx 1 the tint over it; other idx values
     * are ignored. A new tint replaces the current one only if its count is at least the frames
     * still left, so a short flash cannot cut off a longer one.
     */
    void setScreenColor(int idx, int count, int color, int alpha) {
        switch (idx) {
            case 0:
                if (count >= mScreenColorCount) {
                    mScreenColorPaint.setColor(color);
                    // Alpha is set after setColor because setColor also overwrites the Paint's
                    // alpha with the colour's own alpha.
                    mScreenColorPaint.setAlpha(alpha);
                    mScreenColorCount = count;
                }
                return;
            case 1:
                if (count >= mScreenColorCount2) {
                    mScreenColorPaint2.setColor(color);
                    mScreenColorPaint2.setAlpha(alpha);
                    mScreenColorCount2 = count;
                }
                return;
        }
    }
    
    /**
     * Maps an effect kind to an image index and a placement, using targetKind == 1 to pick
     * side-specific variants. Fixed positions centre the wide images over a cell block. For
     * example, a 600-wide image at x -115 is centred on x 185, the middle of the left cells (25 to
     * 345). At x 315 it is centred on x 615, the middle of the right cells (455 to 775).
     */
    void setEffect(int kind, DataUnit myData, DataUnit targetData) {
        if (!mIsInitEffect) return;
        int targetKind = targetData.kind;
        switch (kind) {
            case EFF_ATK:
                if (targetKind == 1) setEffect(kind, 0, targetData, 3);
                else setEffect(kind, 1, targetData, 3);
                return;
            case EFF_ATK_COOP:
                // The 400-wide image at x -15 or x 415 is also centred on x 185 or x 615.
                if (targetKind == 1) setEffect(kind, 2, -15, 220, 1);
                else setEffect(kind, 2, 415, 220, 1);
                return;
            case EFF_DEF:
                setEffect(kind, 3, targetData, 2);
                return;
            case EFF_HEAL:
                setEffect(kind, 4, targetData, 2);
                return;
            case EFF_CHARGE:
                setEffect(kind, 5, targetData, 2);
                return;
            case EFF_SP:
                // Uses the mirrored image (index 7) when targetKind is not 1, and starts from the
                // attacker's position.
                if (targetKind == 1) setEffect(kind, 6, myData, targetData, 15);
                else setEffect(kind, 7, myData, targetData, 15);
                return;
            case EFF_SP_COOP:
                // The 800-wide image starts just outside the field at x 800 or -800; the
                // six-argument overload then gives it movePowerX -70 or 70 toward the field.
                if (targetKind == 1) setEffect(kind, 8, BATTLE_WIDTH, 140, targetData, 20);
                else setEffect(kind, 9, -BATTLE_WIDTH, 140, targetData, 20);
                return;
            case EFF_EXPLOSION:
                setEffect(kind, 10, targetData, 2);
                return;
            case EFF_HP_HEAL1:
                setEffect(kind, 11, targetData, 1);
                return;
            case EFF_HP_HEAL2:
                if (targetKind == 1) setEffect(kind, 12, -115, 240, 2);
                else setEffect(kind, 12, 315, 240, 2);
                return;
            case EFF_ACT_HEAL1:
                setEffect(kind, 13, targetData, 1);
                return;
            case EFF_ACT_HEAL2:
                if (targetKind == 1) setEffect(kind, 14, -115, 240, 2);
                else setEffect(kind, 14, 315, 240, 2);
                return;
            case EFF_SP_HEAL1:
                setEffect(kind, 15, targetData, 1);
                return;
            case EFF_SP_HEAL2:
                if (targetKind == 1) setEffect(kind, 16, -115, 240, 2);
                else setEffect(kind, 16, 315, 240, 2);
                return;
            case EFF_THUNDER1:
                setEffect(kind, 17, targetData, 1);
                return;
            case EFF_THUNDER2:
                if (targetKind == 1) setEffect(kind, 18, -115, 240, 2);
                else setEffect(kind, 18, 315, 240, 2);
                return;
            case EFF_REVIVE1:
                setEffect(kind, 19, targetData, 1);
                return;
            case EFF_REVIVE2:
                setEffect(kind, 20, targetData, 1);
                return;
            case EFF_DARK1:
                setEffect(kind, 21, targetData, 2);
                return;
            case EFF_DARK2:
                if (targetKind == 1) setEffect(kind, 22, -115, 240, 2);
                else setEffect(kind, 22, 315, 240, 2);
                return;
            case EFF_POISON1:
                setEffect(kind, 23, targetData, 2);
                return;
            case EFF_POISON2:
                if (targetKind == 1) setEffect(kind, 24, -115, 240, 2);
                else setEffect(kind, 24, 315, 240, 2);
                return;
            case EFF_CHANGE:
                if (targetKind == 1) setEffect(kind, 25, -115, 240, 2);
                else setEffect(kind, 25, 315, 240, 2);
                return;
            case EFF_ST_HEAL:
                setEffect(kind, 26, targetData, 2);
                return;
            case EFF_RAT1:
                setEffect(kind, 27, targetData, 1);
                return;
            case EFF_RAT2:
                setEffect(kind, 28, targetData, 1);
                return;
        }
    }
    
    /**
     * Centres the image over the unit by halving the size difference; for example, a 140-wide unit
     * and a 180-wide image give x -20. The offset is stored together with target rather than added
     * to the unit's position.
     */
    private void setEffect(int kind, int eNo, DataUnit data, int maxCount) {
        DataEffect effectData;

        DataImg dataImg = mEffectImgList.get(eNo);
        effectData = new DataEffect(dataImg);
        
        float effectPadX = (data.width - dataImg.getDrawWidth()) / 2f;
        float effectPadY = (data.height - dataImg.getDrawHeight()) / 2f;
        
        effectData.kind = kind;
        effectData.x = effectPadX;
        effectData.y = effectPadY;
        effectData.target = data;
        effectData.maxDrawCount = maxCount;
        mEffectList.add(effectData);
    }
    
    /**
     * Absolute placement with no target unit, used for the effects that cover a whole side.
     */
    private void setEffect(int kind, int eNo, float x, float y, int maxCount) {
        DataImg dataImg = mEffectImgList.get(eNo);
        DataEffect effectData = new DataEffect(dataImg);
        effectData.kind = kind;
        effectData.x = x;
        effectData.y = y;
        effectData.maxDrawCount = maxCount;
        mEffectList.add(effectData);
    }
    
    /**
     * Converts the attacker's centre into an absolute start point for an effect that moves toward
     * the target.
     */
    private void setEffect(int kind, int eNo, DataUnit myData, DataUnit targetData, int maxCount) {
        DataImg dataImg = mEffectImgList.get(eNo);
        float effectPadX = (myData.width - dataImg.getDrawWidth()) / 2f;
        float effectPadY = (myData.height - dataImg.getDrawHeight()) / 2f;
        setEffect(kind, eNo, myData.x + effectPadX, myData.y + effectPadY, targetData, maxCount);
    }
    
    /**
     * Builds an effect at an absolute position and, for the two moving kinds, sets movePowerX and
     * movePowerY. Other kinds leave those fields as DataEffect sets them.
     */
    private void setEffect(int kind, int eNo, float x, float y, DataUnit targetData, int maxCount) {
        
        DataImg dataImg = mEffectImgList.get(eNo);
        DataEffect effectData = new DataEffect(dataImg);
        
        effectData.kind = kind;
        effectData.x = x;
        effectData.y = y;
        
        switch (kind) {
            case EFF_SP:
                float divide = 10f;
                // Splits the gap between the start and the target's top-left corner into ten
                // steps; going from x 100 to a target at x 600 gives 50 per step.
                effectData.movePowerX = (targetData.x - x) / divide;
                effectData.movePowerY = (targetData.y - y) / divide;
                break;
            case EFF_SP_COOP:
                if (targetData.kind == 1) {
                    effectData.movePowerX = -70;
                } else {
                    effectData.movePowerX = 70;
                }
                break;
        }
        
        effectData.maxDrawCount = maxCount;
        mEffectList.add(effectData);
    }
    
    /**
     * A negative finalDmg is a heal. A heal merges into the unit's existing heal label: for
     * example, "120" plus a 30 heal becomes "150", and its display time is reset. Zero and
     * positive values always add a new damage label of kind 1.
     */
    void setDmgLabel(DataUnit data, int finalDmg) {
        if (finalDmg < 0) {
            int heal = -finalDmg;
            for (DataDmgLabel label : data.dmgLabelList) {
                if (label.kind == 0) {
                    String num = label.text;
                    // Safe to parse because kind-0 labels only ever get their text here or from
                    // String.valueOf in the heal branch below.
                    int healTotal = Integer.parseInt(num);
                    int nextHeal = healTotal + heal;
                    label.setTextCenter(String.valueOf(nextHeal), 70, 60);
                    label.drawCount = 0; //描画時間を延長
                    setDmgLabelHit(data);
                    return;
                }
            }
            setDmgLabel(0, data, String.valueOf(heal));
            return;
        }
        setDmgLabel(1, data, String.valueOf(finalDmg));
    }
    
    private void setDmgLabelHit(DataUnit data) {
        // Pre-increment then + 1, evaluated as ints before the string is joined: dmgHit 0 becomes
        // 1 and the label reads "2HIT", since the first merged heal is the unit's second hit.
        String num = ++data.dmgHit + 1 + "HIT";
        // Only one hit label per unit; an existing one is updated and its display time is reset.
        for (DataDmgLabel label : data.dmgLabelList) {
            if (label.kind == 2) {
                label.setTextCenter(num, 70, 60);
                label.drawCount = 0; //描画時間を延長
                return;
            }
        }
        setDmgLabel(2, data, num);
    }
    
    /**
     * kind selects the paints, so it must be in 0 to 5 to match initDmgLabelPaint. The label is
     * added to the target unit's own list, and the unit draws it.
     */
    private void setDmgLabel(int kind, DataUnit targetData, String msg) {
        DataDmgLabel label = new DataDmgLabel();
        label.kind = kind;
        label.paint = mDmgLabelPaintList.get(kind);
        label.paintStroke = mDmgLabelPaintStrokeList.get(kind);
        label.target = targetData;
        label.setTextCenter(msg, 70, 60);
        targetData.dmgLabelList.add(label);
    }
    
    void setDmgLabelMiss(DataUnit data) {
        setDmgLabel(3, data,"MISS");
    }
    
    /**
     * Only i == 1 counts as success; any other value shows the failure text.
     */
    void setDmgLabelReviveResult(DataUnit data,int i) {
        boolean isJapan = view.activity.JAPAN;
        String msg;
        if (isJapan) {
            msg = (i == 1) ? "蘇生成功" : "蘇生失敗";
        } else {
            msg = (i == 1) ? "Success revive" : "Failure revive";
        }
        setDmgLabel(4, data, msg);
    }
    
    void setDmgLabelPoison(DataUnit data, int degree) {
        setDmgLabel(5, data, String.valueOf(degree));
    }
    
    /**
     * With cooperationNum 1 the window opens only when the command has a name. Otherwise the name
     * is combined with the count, for example 3 and attack give "3人攻撃連携" in Japanese or
     * "Cooperative attack3" in English. The window stays visible while isCmdWindow is true.
     */
    void setCmdWindow(int cKind, int cooperationNum) {
        boolean isJapan = view.activity.JAPAN;
        String msg = getCmdName(cKind);
        if (cooperationNum == 1) {
            if (msg == null) return;
            mCmdWindowLabel.setTextCenter(msg, 400, 63);
            isCmdWindow = true;
        } else {
            StringBuilder sb = new StringBuilder();
            String space = " ";
            if (isJapan) {
                sb.append(cooperationNum);
                sb.append("人");
                sb.append(msg);
                sb.append("連携");
                msg = sb.toString();
            } else {
                sb.append("Cooperative");
                sb.append(space);
                sb.append(msg);
                sb.append(cooperationNum);
                msg = sb.toString();
            }
            mCmdWindowLabel.setTextCenter(msg, 400, 63);
            isCmdWindow = true;
        }
    }
    
    /**
     * Codes 1 to 5 are the fixed commands. Codes above 100 are items whose id is cKind - 100,
     * looked up in view.itemBox. Any other code gives null.
     */
    private String getCmdName(int cKind) {
        boolean isJapan = view.activity.JAPAN;
        switch (cKind) {
            case 1 :
                return (isJapan) ? "攻撃" : "attack";
            case 2 :
                return (isJapan) ? "防御" : "defense";
            case 3 :
                return (isJapan) ? "回復" : "recovery";
            case 4 :
                return (isJapan) ? "ためる" : "charge";
            case 5 :
                return (isJapan) ? "必殺" : "SP";
        }
        if (cKind > 100) {
            return view.itemBox.getItemName(cKind - 100);
        } else {
            return null;
        }
    }
    
    /**
     * Refreshes the status panel for the two targeted units. For each of attack, defense and
     * agility, the total is split into base = total - support - item. All gauges in one row share
     * a maximum equal to both units' totals added together, so the two sides can be compared.
     */
    void upDateStatusScreen() {
        DataUnit myData = view.getUnit(0, myTargetPlayerIdx);
        DataUnit eData = view.getUnit(1, myTargetEnemyIdx);
        DataUnit[] unitArr = {myData, eData}; //味方と敵の攻防速を処理する際に使う

        mStatusMyChrImg.setBmp(myData.statusChrBmp);
        mStatusMyNameLabel.setTextRightX(myData.name, 785, 1335);
        mStatusTargetChrImg.setBmp(eData.statusChrBmp);
        mStatusTargetNameLabel.setText(eData.name, 15, 1335);
        
        // Example: attack 120 with support 20 and item 0, against an enemy attack of 80, gives a
        // maximum of 200. Base 100 carries the label "Strength 120", the support gauge shows 20
        // and the item gauge is hidden.
        for (int i = 0; i < 3; i++) {
            int[] myStatusArr = new int[2];
            int[] baseStatusArr = new int[2];
            int[] supportStatusArr = new int[2];
            int[] itemStatusArr = new int[2];
            if (i == 0) {
                //攻撃ステータスの場合
                for (int j = 0; j < 2; j++) {
                    DataUnit unit = unitArr[j];
                    myStatusArr[j] = unit.atk;
                    baseStatusArr[j] = unit.atk - unit.supportAtk - unit.itemAtk;
                    supportStatusArr[j] = unit.supportAtk;
                    itemStatusArr[j] = unit.itemAtk;
                }
            } else if (i == 1) {
                //防御ステータスの場合
                for (int j = 0; j < 2; j++) {
                    DataUnit unit = unitArr[j];
                    myStatusArr[j] =unit.def;
                    baseStatusArr[j] =unit.def - unit.supportDef - unit.itemDef;
                    supportStatusArr[j] =unit.supportDef;
                    itemStatusArr[j] =unit.itemDef;
                }
            } else {
                //素早さステータスの場合
                for (int j = 0; j < 2; j++) {
                    DataUnit unit = unitArr[j];
                    myStatusArr[j] =unit.agi;
                    baseStatusArr[j] =unit.agi - unit.supportAgi - unit.itemAgi;
                    supportStatusArr[j] =unit.supportAgi;
                    itemStatusArr[j] =unit.itemAgi;
                }
            }
            
            //表示ゲージの最大値を敵味方で統一する。
            int maxStatus = myStatusArr[0] + myStatusArr[1];
            String statusName = mStatusNameArr[i];
            String[] statusNameArr = {statusName + myStatusArr[0], statusName + myStatusArr[1]};

            for (int k = 0; k < 2; k++) {
                ArrayList<DataGauge> gaugeLineList;
                if (k == 0) gaugeLineList = mStatusMyGaugeList.get(i);
                else gaugeLineList = mStatusTargetGaugeList.get(i);
                
                DataGauge gauge1 = gaugeLineList.get(0);
                // Picks the bar bitmap from the {my, enemy} array built in initStatusScreen by
                // unit kind, so kind is expected to be 0 or 1.
                gauge1.gaugeImg.changeBmpIdx(unitArr[k].kind);
                gauge1.maxNum = maxStatus;
                gauge1.setNumStatusGauge(baseStatusArr[k], statusNameArr[k]);
                //次のゲージ位置を算出するためにサイズと座標を記録する。
                float gaugeX = gauge1.x + gauge1.gaugeImg.getDrawWidth();
                float gaugeY = gauge1.y;
                
                DataGauge gauge2 = gaugeLineList.get(1);
                if (supportStatusArr[k] == 0) {
                    gauge2.gaugeImg.isHidden = true;
                }
                else {
                    gauge2.gaugeImg.isHidden = false;
                    gauge2.maxNum = maxStatus;
                    gauge2.gaugeImg.setPos(gaugeX, gaugeY);
                    gauge2.setNumStatusGauge(supportStatusArr[k]);
                    // Only advanced when the support gauge is shown, so the item gauge goes
                    // straight after the base gauge when there is no support value.
                    gaugeX += gauge2.gaugeImg.getDrawWidth();
                }
                    
                DataGauge gauge3 = gaugeLineList.get(2);
                if (itemStatusArr[k] == 0) {
                    gauge3.gaugeImg.isHidden = true;
                }
                else {
                    gauge3.gaugeImg.isHidden = false;
                    gauge3.maxNum = maxStatus;
                    gauge3.gaugeImg.setPos(gaugeX, gaugeY);
                    gauge3.setNumStatusGauge(itemStatusArr[k]);
                }
            }
        }
    }
    
    /**
     * Shows the seconds left, or "START!" once gameStartSec is 0 or less. It resets size to 130
     * and alpha to 255 to undo the previous animation, then restarts the 60-frame run in
     * drawGameInfo.
     */
    void upDateGameStartLabel() {
        String text = "START!";
        int sec = gameStartSec;
        if (sec > 0) text = String.valueOf(sec);
        DataLabel label = mGameStartLabel;
        label.paint.setTextSize(130);
        label.paint.setAlpha(255);
        label.paintStroke.setTextSize(130);
        label.paintStroke.setAlpha(255);
        label.setTextCenter(text, 400, 545);
        mGameStartLabelCount = 60;
    }
    
    /**
     * First hides both revive buttons and the tap hint, then lays out the window for the current
     * state; other states leave everything hidden.
     */
    void upDateReviveWindow() {
        DataUnit my = view.getMy();
        revive1Btn.isHidden = true;
        revive2Btn.isHidden = true;
        mReviveTapLabel.isHidden = true;
        switch (battleState) {
            case STATE_BATTLE:
                boolean isRevive = my.haveRevive || my.haveRevive2;
                // 200 high when there are revive items to show, otherwise 60, just enough for the
                // tip line. The rect spans x 120 to 680, centred on 400.
                float rh = isRevive ? 200 : 60;
                float top = 510;
                mReviveWindowRect.left = 120;
                mReviveWindowRect.top = top;
                mReviveWindowRect.right = 680;
                mReviveWindowRect.bottom = top + rh;
                if (!isRevive) return;
                mReviveTapLabel.isHidden = false;
                // One button at x 328 is centred, since 328 + 145/2 ≈ 400. With both buttons they
                // sit at 245 and 410, 145 wide with a 20 gap between them.
                float sx = 328;
                if (my.haveRevive) {
                    if (my.haveRevive2) sx = 245;
                    revive1Btn.setPos(sx, 555);
                    revive1Btn.isHidden = false;
                    sx += 165;//ボタンのサイズ幅 + ボタン間の間隔
                }
                if (my.haveRevive2) {
                    revive2Btn.setPos(sx, 555);
                    revive2Btn.isHidden = false;
                }
                break;
            case STATE_CONTINUE:
                // Same condition as drawReviveWindow, so the layout is only rebuilt while the
                // prompt would actually be drawn.
                if (!isContinueCheck || gameEndSec <= 0) break;
                boolean isJapan = view.activity.JAPAN;
                String msg = "";
                DataLabel label1 = mContinueLabelList.get(1);
                DataLabel label2 = mContinueLabelList.get(2);
                DataLabel label3 = mContinueLabelList.get(3);
                StringBuilder sb = new StringBuilder();
                if (isJapan) {
                    sb.append("あと "); sb.append(gameEndSec); sb.append("秒");
                } else {
                    sb.append(gameEndSec); sb.append(" seconds remaining");
                }
                msg = sb.toString();
                rh = 200;
                // A player holding the stronger revive gets a taller 305 window with the offer and
                // a button, and the seconds move down to y 785. Everyone else sees a 200-high
                // waiting message.
                if (my.haveRevive2) {
                    rh = 305;
                    if (isJapan) {
                        label1.setTextCenter("蘇生(強)を使用して", 400, 610);
                        label2.setTextCenter("コンティニューしますか？", 400, 645);
                    } else {
                        label1.setTextCenter("Would you like to continue", 400, 610);
                        label2.setTextCenter("using Revive(s)?", 400, 645);
                    }
                    label3.setTextCenter(msg, 400, 785);
                    revive2Btn.setPos(328, 655);
                    revive2Btn.isHidden = false;
                } else {
                    if (isJapan) {
                        label1.setTextCenter("他のユーザーがコンティニューを検討中です", 400, 610);
                        label2.setTextCenter("しばらくお待ちください。", 400, 645);
                    } else {
                        label1.setTextCenter("Another user is reviewing Continue", 400, 610);
                        label2.setTextCenter("Please wait...", 400, 645);
                    }
                    label3.setTextCenter(msg, 400, 680);
                }
                top = 510;
                mReviveWindowRect.left = 120;
                mReviveWindowRect.top = top;
                mReviveWindowRect.right = 680;
                mReviveWindowRect.bottom = top + rh;
                break;
        }
    }
    
    /**
     * Rebuilds only the seconds text. It assigns label3.text directly instead of calling
     * setTextCenter as upDateReviveWindow does.
     */
    void upDateContinueCount() {
        boolean isJapan = view.activity.JAPAN;
        String msg = "";
        DataLabel label3 = mContinueLabelList.get(3);
        StringBuilder sb = new StringBuilder();
        if (isJapan) {
            sb.append("あと "); sb.append(gameEndSec); sb.append("秒");
        } else {
            sb.append(gameEndSec); sb.append(" seconds remaining");
        }
        msg = sb.toString();
        label3.text = msg;
    }
    
    /**
     * Builds everything draw needs except effects and the status panel, which initEffect and
     * initStatusScreen create. initReviveWindow runs upDateReviveWindow, so view.getMy() has to
     * work at this point.
     */
    void initData() {
        MainActivity activity = view.activity;
        Resources r = view.getResources();
        String pack = activity.getPackageName();
        boolean isJapan = activity.JAPAN;

        playerList = view.playerList;
        enemyList = view.enemyList;
        allUnitList = view.allUnitList;
        
        initCell(r);
        
        initCommand(r,pack);
        
        initReviveWindow();
        
        initDmgLabelPaint();
    
        // Five frames for each cooperation background, loaded by resource name with an index
        // suffix, for example back_eff0 to back_eff4.
        Bitmap[] backBmpArr = new Bitmap[5];
        Bitmap[] backBmpArr2 = new Bitmap[5];
        int eLen = backBmpArr.length;
        for (int i = 0; i < eLen; i++) {
            backBmpArr[i] = BitmapFactory.decodeResource(r,
                    r.getIdentifier("back_eff" + i, "drawable", pack));
            backBmpArr2[i] = BitmapFactory.decodeResource(r,
                    r.getIdentifier("back2_eff" + i, "drawable", pack));
        }
        DataImg backImg = new DataImg(backBmpArr);
        backImg.setPos(0,0);
        backImg.setSize(BATTLE_WIDTH,BATTLE_HEIGHT);
        mCoopBackImg = backImg;
        backImg = new DataImg(backBmpArr2);
        backImg.setPos(0,0);
        backImg.setSize(BATTLE_WIDTH,BATTLE_HEIGHT);
        mCoopBackImg2 = backImg;
    
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap srcBmp, rotatedBmp;
        backBmpArr = new Bitmap[6];
        eLen = backBmpArr.length;
        for (int i = 0; i < eLen; i++) {
            srcBmp = BitmapFactory.decodeResource(r,
                    r.getIdentifier("item_back" + i, "drawable", pack));
            // Cuts a 320x240 region from each frame and rotates it 90 degrees into a 240x320
            // portrait bitmap, then recycles the source. The region must fit inside the decoded
            // bitmap.
            rotatedBmp = Bitmap.createBitmap(srcBmp,0,0, 320, 240, matrix,true);
            backBmpArr[i] = rotatedBmp;
            srcBmp.recycle();
        }
        backImg = new DataImg(backBmpArr);
        backImg.setPos(0,0);
        backImg.setSize(BATTLE_WIDTH,BATTLE_HEIGHT);
        // The item background is drawn at alpha 50 so the field stays visible through it.
        Paint p = new Paint();
        p.setAlpha(50);
        backImg.paintDefault = p;
        mItemBackImg = backImg;
    
        // The whole field; both screen tints fill this rect.
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = BATTLE_WIDTH;
        rect.bottom = BATTLE_HEIGHT;
        mScreenRect = rect;
    
        // The strip below the field, from y 980 to 1350.
        rect = new Rect();
        rect.left = 0;
        rect.top = BATTLE_HEIGHT;
        rect.right = BATTLE_WIDTH;
        rect.bottom = 1350;
        mScreenOutRect = rect;
        
        p = new Paint();
        p.setColor(Color.BLACK);
        mScreenOutPaint = p;
    
        mScreenColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScreenColorPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // One Paint at alpha 220 and one decoded bitmap are shared by both target markers.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha(220);
    
        Bitmap targetBmp = BitmapFactory.decodeResource(r, activity.getId("target","drawable"));
        DataImg img = new DataImg(targetBmp);
        img.setSize(110,110);
        img.paintDefault = paint;
        mTargetPlayerImg = img;
        img = new DataImg(targetBmp);
        img.setSize(110,110);
        img.paintDefault = paint;
        mTargetEnemyImg = img;
        
        if (isJapan) {
            targetBmp = BitmapFactory.decodeResource(r, activity.getId("end_button", "drawable"));
        } else {
            targetBmp = BitmapFactory.decodeResource(r, activity.getId("end_button_en", "drawable"));
        }
        // Hidden at first and centred horizontally, since 260 + 280/2 = 400.
        DataBtn btn = new DataBtn(targetBmp);
        btn.setPos(260, 520);
        btn.setSize(280, 121);
        btn.isHidden = true;
        gameEndBtn = btn;
        
        DataLabel dl = new DataLabel();
        dl.paint = view.createPaint(100, Color.WHITE);
        int borderPadding = 10;
        dl.paintStroke = view.createPaintStroke(100, Color.BLACK, borderPadding);
        resultLabel = dl;
    
        dl = new DataLabel();
        dl.paint = view.createPaint(100, Color.WHITE);
        dl.paintStroke = view.createPaintStroke(100, Color.BLACK, borderPadding);
        mGameStartLabel = dl;
        // Also sets mGameStartLabelCount to 60, so the first text runs its animation as soon as
        // drawing starts.
        upDateGameStartLabel();
        
        dl = new DataLabel();
        dl.paint = view.createPaint(32, Color.WHITE);
        int gameSetting = view.activity.gameSetting;
        
        if (view.activity.JAPAN) {
            dl.setTextVerticalY("難易度：" + gameSetting, 20,1005);
        } else {
            dl.setTextVerticalY("difficulty：" + gameSetting, 20,1005);
        }
        
        gameSettingLabel = dl;
    }
    
    /**
     * Eight cells per side in two columns and four rows: x = base + (i % 2) * 180 and y = 170 + (i
     * / 2) * 200. For example, player cell 5 is at (635, 570). Enemy cells use base x 25 instead
     * of 455. All cells share one bitmap and one Paint.
     */
    private void initCell(Resources r) {
        MainActivity activity = view.activity;
        Bitmap cellBmp = BitmapFactory.decodeResource(r, activity.getId("move_cell","drawable"));
        Paint cellPaint = new Paint();
        cellPaint.setAlpha(220);
        int len = 8;
        ArrayList<DataBtn> listP = new ArrayList<>(len);
        int i;
        DataBtn btn;
        for (i = 0; i < len; i++) {
            btn = new DataBtn(cellBmp);
            btn.idx = i;
            btn.setPos(455 + (i % 2) * 180, 170 + (i / 2) * 200);
            btn.setSize(140, 140);
            btn.paintDefault = cellPaint;
            listP.add(btn);
        }
        playerCellList = listP;
        ArrayList<DataImg> listE = new ArrayList<>(len);
        DataImg img;
        for (i = 0; i < len; i++) {
            img = new DataImg(cellBmp);
            img.idx = i;
            img.setPos(25 + (i % 2) * 180, 170 + (i / 2) * 200);
            img.setSize(140, 140);
            img.paintDefault = cellPaint;
            listE.add(img);
        }
        enemyCellList = listE;
    }
    
    /**
     * Loads five command buttons plus two skill overlays from seven resource names. Without JAPAN,
     * each name gets "_en" added, except item_jp, which becomes item_en.
     */
    private void initCommand(Resources r, String pack) {
        DataBtn btn;
        boolean isJapan = view.activity.JAPAN;
        int i;
        ArrayList<String> fileArr = new ArrayList<>();
        fileArr.add("attack_button");
        fileArr.add("defense_button");
        fileArr.add("item_jp");
        fileArr.add("item_button");
        fileArr.add("charge_button");
        fileArr.add("skill_button");
        fileArr.add("skill_button_eff");
        String edit;
        int len = fileArr.size();
        if (!isJapan) {
            for (i = 0; i < len; i++) {
                if (i == 2) {
                    edit = "item_en";
                } else {
                    edit = fileArr.get(i) + "_en";
                }
                fileArr.set(i, edit);
            }
        }
        Paint paintDark = view.paintDark;
        int btnLen = 5;
        ArrayList<DataBtn> btnList = new ArrayList<>(btnLen);
        ArrayList<DataImg> sklList = new ArrayList<>(2);
        for (i = 0; i < btnLen; i++) {

            Bitmap bmp = BitmapFactory.decodeResource(r,
                    r.getIdentifier(fileArr.get(i), "drawable", pack));
            btn = new DataBtn(bmp);
            btn.idx = i;
            // Buttons are 142 wide with a 15 gap, so button i starts at 15 + i*157; the last one
            // is at x 643.
            float btnX = 15 + i * 157;
            float btnY = 1030;
            btn.setPos(btnX, btnY);
            btn.setSize(142, 90);
            btn.paintDark = paintDark;
            btnList.add(btn);
    
            // After the last button, the two extra file names (indexes 5 and 6) become the skill
            // overlays placed over it.
            if (i == btnLen - 1) {
                for (int j = 0; j < 2; j++) {
                    bmp = BitmapFactory.decodeResource(r,
                            r.getIdentifier(fileArr.get(i + j + 1), "drawable", pack));
                    btn = new DataBtn(bmp);
                    // idx is set to 0 and 1, matching the index drawCommandBtn takes from
                    // view.animation2.
                    btn.idx = j;
                    if (j == 0) {
                        btn.setPos(btnX, btnY);
                        btn.setSize(142, 90);
                    } else {
                        // The larger overlay shares the button's centre: x 610 + 208/2 = 643 +
                        // 142/2 = 714, and y 989 + 172/2 = 1030 + 90/2 = 1075.
                        btn.setPos(btnX - 33, btnY - 41);
                        btn.setSize(208, 172);
                    }
                    btn.paintDefault = paintDark;
                    sklList.add(btn);
                }
            }
        }
        commandBtnList = btnList;
        mCommandSklImgList = sklList;
        
        DataLabel dl = new DataLabel();
        dl.paint = view.createPaint(20,Color.WHITE);
        dl.paintStroke = view.createPaintStroke(18,Color.BLACK,3);
        if (isJapan) {
            dl.setTextCenter("あと 3回", 557, 1140);
        } else {
            dl.setTextCenter("3 times remaining", 557, 1140);
        }
        healNumLabel = dl;
        
        // The command window spans x 100 to 700, centred on 400 at the top of the field.
        mCmdWindowRect = new RectF(100, 16, 700, 110);
        Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        windowPaint.setColor(Color.rgb(50,50,50));
        mCmdWindowPaint = windowPaint;
        windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        windowPaint.setColor(Color.rgb(150,150,150));
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setStrokeWidth(5);
        mCmdWindowPaintStroke = windowPaint;
        
        dl = new DataLabel();
        dl.paint = view.createPaint(45, Color.WHITE);
        dl.paintStroke = view.createPaintStroke(45, Color.BLACK, 6);
        mCmdWindowLabel = dl;
    }
    
    /**
     * Needs view.getMy() to be ready. Places my portrait on the right and the target's on the
     * left. Each stat row sits at y 1180 + 46*i, with my base gauge at x 490 and the target's at x
     * 110. Only the base gauges get a position and a number label; upDateStatusScreen places the
     * support and item gauges.
     */
    void initStatusScreen(Resources r) {
        MainActivity activity = view.activity;
        boolean isJapan = activity.JAPAN;
        DataUnit myData = view.getMy();
        DataImg img = new DataImg(myData.statusMyBmp);
        img.setPos(655,1165);
        img.setSize(140,140);
        mStatusMyChrImg = img;
        img = new DataImg();
        img.setPos(15, 1165);
        img.setSize(140,140);
        mStatusTargetChrImg = img;

        DataLabel dl = new DataLabel();
        dl.paint = view.createPaint(24, Color.WHITE);
        dl.setTextRightX(myData.name,785,1335);
        mStatusMyNameLabel = dl;
        dl = new DataLabel();
        dl.paint = view.createPaint(24, Color.WHITE);
        mStatusTargetNameLabel = dl;
        int mLen = 3;
        Bitmap emptyBmp = BitmapFactory.decodeResource(r, activity.getId("my_status_bar","drawable"));
        Bitmap enemyBmp = BitmapFactory.decodeResource(r, activity.getId("enemy_status_bar","drawable"));
        Bitmap ouenBmp = BitmapFactory.decodeResource(r, activity.getId("ouen_status_bar","drawable"));
        Bitmap itemBmp = BitmapFactory.decodeResource(r, activity.getId("item_status_bar","drawable"));
        // Index 0 is my bar and 1 the enemy bar; upDateStatusScreen chooses between them with unit
        // kind.
        Bitmap[] bmpArr = {emptyBmp, enemyBmp};
        DataGauge gauge;
        DataLabel label;
        Paint namePaint = view.createPaint(22, Color.WHITE);
        Paint namePaintStroke = view.createPaintStroke(22, Color.BLACK, 3);
        
        int i, j;
        ArrayList<ArrayList<DataGauge>> gaugeMyList = new ArrayList<>(mLen);
        ArrayList<ArrayList<DataGauge>> gaugeTargetList = new ArrayList<>(mLen);

        for (i = 0; i < mLen; i++) {
            for (j = 0; j < 2; j++) {
                ArrayList<DataGauge> newCharGaugeList = new ArrayList<>(mLen);
                // j == 0 builds my row and j == 1 the target's row.
                int gaugeX = j == 1 ? 110 : 490;
                int gaugeY = 1180 + i * 46;

                label = new DataLabel();
                label.paint = namePaint;
                label.paintStroke = namePaintStroke;
                gauge = new DataGauge(bmpArr);
                gauge.setPos(gaugeX, gaugeY);
                gauge.setSize(200, 34);
                gauge.numLabel = label;
                newCharGaugeList.add(gauge);
                gauge = new DataGauge(ouenBmp);
                gauge.setSize(200, 34);
    
                newCharGaugeList.add(gauge);
                gauge = new DataGauge(itemBmp);
                gauge.setSize(200, 34);
                
                newCharGaugeList.add(gauge);
                if (j == 0) {
                    gaugeMyList.add(newCharGaugeList);
                } else {
                    gaugeTargetList.add(newCharGaugeList);
                }
            }
        }
        mStatusMyGaugeList = gaugeMyList;
        mStatusTargetGaugeList = gaugeTargetList;
        
        // Per stat row, the gauges go in as item, support, base (j from 2 to 0), mine first and
        // then the target's, 18 in all. Base gauges are drawn last, over the others.
        ArrayList<DataGauge> gaugeDrawList = new ArrayList<>(18);
        
        for (i = 0; i < mLen; i++) {
            for (j = 2; j >= 0; j--) {
                gauge = mStatusMyGaugeList.get(i).get(j);
                gaugeDrawList.add(gauge);
            }
        }
        for (i = 0; i < mLen; i++) {
            for (j = 2; j >= 0; j--) {
                gauge = mStatusTargetGaugeList.get(i).get(j);
                gaugeDrawList.add(gauge);
            }
        }
        mStatusGaugeDrawList = gaugeDrawList;
        
        // Trailing spaces let upDateStatusScreen append the value directly, as in "Strength 120".
        String[] nameArr = new String[3];
        if (isJapan) {
            nameArr[0] = "攻撃力 ";
            nameArr[1] = "防御力 ";
            nameArr[2] = "素早さ ";
        } else {
            nameArr[0] = "Strength ";
            nameArr[1] = "Defense ";
            nameArr[2] = "Agility ";
        }
        
        mStatusNameArr = nameArr;
    }
    
    /**
     * The revive buttons use item icons 9 and 10 and are given positions later by
     * upDateReviveWindow. The tips start on the first message.
     */
    private void initReviveWindow() {
        boolean isJapan = view.activity.JAPAN;
        mReviveWindowRect = new RectF();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setAlpha(200);
        mReviveWindowPaint = p;
        Bitmap itemBmp1 = view.itemBox.getItemIconBmp(9);
        Bitmap itemBmp2 = view.itemBox.getItemIconBmp(10);
        DataBtn btn = new DataBtn(itemBmp1);
        btn.setSize(145, 120);
        revive1Btn = btn;
        btn = new DataBtn(itemBmp2);
        btn.setSize(145, 120);
        revive2Btn = btn;
        String msg = "タップで使用";
        DataLabel label = new DataLabel();
        label.paint = view.createPaint(18, Color.rgb(255, 255, 0));
        label.paintStroke = view.createPaintStroke(18, Color.rgb(255,69,0), 3);
        if (!isJapan) msg = "Use by the tap";
        label.setTextCenter(msg, 400, 680);
        mReviveTapLabel = label;
        ArrayList<String> msgList = new ArrayList<>();
        if (isJapan) {
            msgList.add("蘇生アイテムがあれば復活できるかも・・・");
            msgList.add("負けても勝点は手に入るよ!");
            msgList.add("味方のために通信は維持しよう");
            msgList.add("連携やチェインの種類を覚えよう");
            msgList.add("前方は攻撃が高まるけど防御が下がるよ");
            msgList.add("後方は防御が高まるけど攻撃が下がるよ");
        } else {
            msgList.add("If there are items you may be able to resurrect...");
            msgList.add("Points can be earned even in the case of defeat!");
            msgList.add("Let's keep network communication for my friends");
            msgList.add("Let's learn the type of cooperation and chain.");
            msgList.add("The attack up in the previous position but the defense down");
            msgList.add("The defense up in the back position but the attack down");
        }
        mTipsMsgList = msgList;
        msg = msgList.get(0);
        label = new DataLabel();
        Paint p1 = view.createPaint(20, Color.WHITE);
        Paint p2 = view.createPaintStroke(20, Color.BLACK, 3);
        label.paint = p1;
        label.paintStroke = p2;
        label.setTextCenter(msg, 400, 540);
        mTipsLabel = label;
        
        p1 = view.createPaint(25, Color.WHITE);
        p2 = view.createPaintStroke(25, Color.BLACK, 3);
        Paint p3 = view.createPaint(44, Color.WHITE);
        Paint p4 = view.createPaintStroke(44, Color.BLACK, 7);
        ArrayList<DataLabel> dlList = new ArrayList<>(4);
        // Labels 1 to 3 share one pair of paints and get their text from upDateReviveWindow; only
        // the title label 0 is set here.
        for (int i = 0; i < 4; i++) {
            label = new DataLabel();
            label.paint = p1;
            label.paintStroke = p2;
            if (i == 0) {
                label.paint = p3;
                label.paintStroke = p4;
                msg = "Continue?";
                if (isJapan) {
                    msg = "コンティニュー？";
                }
                int y = 555;
                label.setTextCenter(msg, 400, y);
            }
            dlList.add(label);
        }
        mContinueLabelList = dlList;
        
        // battleState is still STATE_COUNT when initData calls this, so the call only hides the
        // buttons and the tap hint.
        upDateReviveWindow();
    }
    
    /**
     * Builds 29 effect images at indexes 0 to 28. setEffect uses these numbers directly, so the
     * order must not change. preScale(-1, 1) mirrors horizontally: indexes 1, 7 and 9 are mirrored
     * copies of 0, 6 and 8. Creating mEffectList here is why draw needs this to run first.
     */
    void initEffect(Resources r, String pack) {
        mEffectList = new ArrayList<>();

        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);

        ArrayList<DataImg> effectList = new ArrayList<>();
        effectList.add(createEffectData("atk_effect", 160, 160, 1, r, pack));
        effectList.add(createEffectData("atk_effect", 160, 160, 1, r, pack,matrix));
        effectList.add(createEffectData("attack_eff", 400, 640, 12, r, pack));
        effectList.add(createEffectData("defense_coop_eff", 180, 180, 8, r, pack));
        effectList.add(createEffectData("heal_coop_eff", 180, 180, 8, r, pack));
        effectList.add(createEffectData("charge_coop_eff", 180, 180, 8, r, pack));
        effectList.add(createEffectData("skill_eff_player", 180, 180, 1, r, pack));
        effectList.add(createEffectData("skill_eff_player", 180, 180, 1, r, pack,matrix));
        effectList.add(createEffectData("skill_eff_player", 800, 800, 1, r, pack));
        effectList.add(createEffectData("skill_eff_player", 800, 800, 1, r, pack,matrix));
        effectList.add(createEffectData("eff_explosion", 190, 190, 7, r, pack));
        effectList.add(createEffectData("item_eff1_", 190, 190, 8, r, pack));
        effectList.add(createEffectData("item_eff2_", 600, 600, 8, r, pack));
        effectList.add(createEffectData("item_eff3_", 190, 190, 8, r, pack));
        effectList.add(createEffectData("item_eff4_", 600, 600, 8, r, pack));
        effectList.add(createEffectData("item_eff5_", 190, 190, 8, r, pack));
        effectList.add(createEffectData("item_eff6_", 600, 600, 8, r, pack));
        effectList.add(createEffectData("item_eff7_", 190, 190, 8, r, pack));
        effectList.add(createEffectData("item_eff8_", 600, 600, 8, r, pack));
        effectList.add(createEffectData("item_eff9_", 190, 190, 8, r, pack));
        effectList.add(createEffectData("item_eff10_", 190, 190, 8, r, pack));
        effectList.add(createEffectData("item_eff11_", 190, 190, 8, r, pack));
        effectList.add(createEffectData("item_eff12_", 600, 600, 8, r, pack));
        effectList.add(createEffectData("item_eff13_", 190, 190, 8, r, pack));
        effectList.add(createEffectData("item_eff14_", 600, 600, 8, r, pack));
        effectList.add(createEffectData("item_eff15_", 600, 600, 8, r, pack));
        effectList.add(createEffectData("item_eff16_", 240, 240, 8, r, pack));
        effectList.add(createEffectData("item_eff17_", 210, 210, 8, r, pack));
        effectList.add(createEffectData("item_eff18_", 190, 190, 8, r, pack));
        
        mEffectImgList = effectList;
        
        mIsInitEffect = true;
    }
    
    private DataImg createEffectData(String fileName, int w, int h, int fNum, Resources r, String pack) {
        return createEffectData(fileName, w, h, fNum, r, pack,null);
    }
    /**
     * A single frame uses the plain resource name. Multiple frames add the index, so "item_eff3_"
     * with 8 frames loads item_eff3_0 to item_eff3_7.
     */
    private DataImg createEffectData(String fileName, int w, int h, int fNum, Resources r, String pack, Matrix matrix) {
        Bitmap[] bmpArr = new Bitmap[fNum];
        Bitmap bmp, newBmp;
        for (int i = 0; i < fNum; i++) {
            if (fNum == 1) {
                bmp = BitmapFactory.decodeResource(r,
                        r.getIdentifier(fileName, "drawable", pack));
            } else {
                bmp = BitmapFactory.decodeResource(r,
                        r.getIdentifier(fileName + i, "drawable", pack));
            }
            if (matrix != null) {
                // The transformed copy replaces the decoded bitmap, which is recycled straight
                // away.
                newBmp = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),matrix,true);
                bmpArr[i] = newBmp;
                bmp.recycle();
            } else {
                bmpArr[i] = bmp;
            }
        }
        DataImg img = new DataImg(bmpArr);
        img.setSize(w,h);
        return img;
    }
    
    /**
     * Adds paint and stroke pairs in label-kind order 0 to 5, so the two lists always have the
     * same length.
     */
    private void initDmgLabelPaint() {
        ArrayList<Paint> paintList = new ArrayList<>();
        ArrayList<Paint> paintListStroke = new ArrayList<>();
        paintList.add(view.createPaint(38, Color.rgb(255,50,50)));
        paintListStroke.add(view.createPaintStroke(38, Color.BLACK, 6));
        paintList.add(view.createPaint(38, Color.rgb(0,255,0)));
        paintListStroke.add(view.createPaintStroke(38, Color.BLACK, 6));
        int yellow = Color.rgb(255,255,0);
        int orange = Color.rgb(255,69,0);
        paintList.add(view.createPaint(36, yellow));
        paintListStroke.add(view.createPaintStroke(36, orange, 6));
        paintList.add(view.createPaint(36, Color.WHITE));
        paintListStroke.add(view.createPaintStroke(36, Color.BLACK, 6));
        paintList.add(view.createPaint(30, Color.WHITE));
        paintListStroke.add(view.createPaintStroke(30, Color.BLACK, 6));
        paintList.add(view.createPaint(38, Color.rgb(240,30,220)));
        paintListStroke.add(view.createPaintStroke(38, Color.BLACK, 6));
        mDmgLabelPaintList = paintList;
        mDmgLabelPaintStrokeList = paintListStroke;
    }
    
    /**
     * Each collection is checked for null first, so this can run even if some init methods never
     * ran.
     */
    void release() throws Exception {
        if (backImg != null) backImg.release();
        if (playerCellList != null) for (DataBtn btn : playerCellList) btn.release();
        if (enemyCellList != null) for (DataImg img : enemyCellList) img.release();
        if (commandBtnList != null) for (DataBtn btn : commandBtnList) btn.release();
        if (mCommandSklImgList != null) for (DataImg btn : mCommandSklImgList) btn.release();
        if (mTargetPlayerImg != null) mTargetPlayerImg.release();
        if (mTargetEnemyImg != null) mTargetEnemyImg.release();
        if (mEffectImgList != null) for (DataImg img : mEffectImgList) img.release();
        if (mStatusGaugeDrawList != null) for (DataGauge gauge : mStatusGaugeDrawList) gauge.release();
        if (mItemBackImg != null) mItemBackImg.release();
        if (mCoopBackImg != null) mCoopBackImg.release();
        if (mCoopBackImg2 != null) mCoopBackImg2.release();
        if (gameEndBtn != null) gameEndBtn.release();
        
    }
    
}
