/*
 * Holds the state of one battle unit, friend or foe, and draws it. The state covers identity and
 * network fields, stats loaded from a JSON object or from the comma-separated string that
 * createStatusData builds, action and skill values that climb to 1000 in upDateAct and upDateSkl,
 * and status-effect, barrier and shield values. The setMotion methods only load frame counters;
 * drawChr, called once per frame, uses up one counter per call in a fixed priority order and picks
 * the bitmap and offset from that counter's value. A damage-style number whose kind is already on
 * screen is added to the shown label instead of starting a second label.
 */
package jp.peldavio.tet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.net.InetAddress;
import java.util.ArrayList;

import jp.peldavio.common.Util;

import org.json.JSONObject;

/**
 * No bitmap, gauge, paint, label or list field is created in this class, so each one must be
 * assigned before the update and draw methods that read it are called; only the status gauges and
 * status labels are checked for null here.
 */
public class TETDataUnit {
    /**
     * Directions run clockwise from 0 to 3, so adding 2 modulo 4 gives the opposite side, and the
     * same codes index the per-direction arrays bmpDataMove, weakBmpArr, shieldBmpW and
     * shieldBmpS.
     */
    public static final int D_UP = 0;
    public static final int D_RIGHT = 1;
    public static final int D_DOWN = 2;
    public static final int D_LEFT = 3;
    
    /**
     * Label kinds index the first dimension of dmgLabelPaintArr and are what getDrawLabel matches
     * on; MISS also carries the invalid text, and BLUE and RED carry the chain, double-action and
     * retry texts.
     */
    static final int LABEL_DMG = 0;
    static final int LABEL_HEAL = 1;
    static final int LABEL_POISON = 2;
    static final int LABEL_REVIVE = 3;
    static final int LABEL_MISS = 4;
    static final int LABEL_HIT= 5;
    static final int LABEL_BLUE = 6;
    static final int LABEL_RED = 7;
    
    // 通信共通
    int userId;
    String globalIp;
    boolean isRelayServer;
    boolean isSceneConnectOk;
    boolean isStatusSendOk;
    // ID交換データ
    public int idx;
    public boolean isMy;
    public String name = "Unknown";
    // ステータスデータ
    String statusData;  // 受信した文字列のまま退避
    /**
     * isEnemy and isPlayer test only this value, so any other number makes both of them false.
     */
    public int kind;    // 味方 0 または 敵 1
    public int hp;      // 現在HP
    public int maxHp;   // 最大HP
    public int atk;
    public int def;
    /**
     * Copy of def taken each time status is loaded, so def can be changed in battle and later
     * restored.
     */
    public int defSave;
    public int agi;
    public int defaultHp;
    public int defaultAtk;
    public int defaultDef;
    public int defaultAgi;
    public int supportAtk;
    public int supportDef;
    public int supportAgi;
    public int itemAtk;
    public int itemDef;
    public int itemAgi;
    String chrImgId = "1_1";
    
    // ゲージ
    public TETGauge hpGauge;
    /**
     * Action value from 0 to 1000: upDateAct adds actValPlus per unit of elapsed time and adds
     * actValPlusTemp once, as a one-shot bonus.
     */
    public float actVal;
    public float actValPlus;
    public float actValPlusTemp;
    public TETGauge actGauge;
    /**
     * Any non-zero value makes drawSklFlash draw the flash without a filter, unless stAtkUp takes
     * precedence.
     */
    public int sklState;
    public float sklVal;
    public float sklValPlus;
    public float sklValPlusDmg;
    public float sklValPlusTemp;
    public TETGauge sklGauge;
    public boolean sklGaugeHidden;
    boolean isStIconDraw;
    
    // グラフィック関連
    public float baseX;
    public float baseY;
    /**
     * Set through setBaseSize so that baseSizeHalf always stays half of it.
     */
    public float baseSize;
    public float baseSizeHalf;
    public int direction;
    
    // 描画
    public boolean isAura;
    public boolean isBoss;
    public boolean isMonster;
    boolean isSetMonsterImg;
    
    TETBitmap bmpDataAtkLeft;
    TETBitmap bmpDataAtkRight;
    public TETBitmap[] bmpDataMove;
    TETBitmap bmpSklFlash;
    public Paint sklFlashFilter;
    
    String chrImgUrl;
    public String deckInfo = "";
    TETBitmap chrPick;
    
    // オーラ
    public TETBitmap bmpDataAura;
    
    TETBitmap bmpBall;
    
    // 状態異常
    public int stRevive;
    public int stActUp;
    public int stDark;
    public int stPoison;
    public TETDataUnit stPoisonUser;
    public int stRat;
    public int stFreeze;
    public int stFreezeCount;
    public int stChange;
    public int stAtkUp;
    public int stAtkUpCount;
    public int stWater;
    public long isCmdSelectCountSave;
    public int stDarkCount;
    public int stPoisonCount;
    public int stWaterCount;
    public int stPoisonDmgCount;
    
    // チェイン
    public int chainNum;
    public boolean[] chainUnitFlag;
    
    // バリア
    public int barrierNum;
    public int barrierCount;
    
    // 防御
    public int shield;
    
    // チェイン演出制御
    public long chainStartCount;
    
    ArrayList<TETDataUnit> chainFriendArr;
    TETDataUnit chainHitEnemy;
    
    // ターゲットマーク
    int targetMarkDrawState;
    TETBitmap targetMark;
    
    // ミッション成功マーク
    public int missionSuccess;
    // ミッション成功時用処理一時退避
    public int missionSuccessSave;
    
    // ステータス表示用
    Paint statusChrPaint;
    TETBitmap statusChr;
    boolean statusChrVisibleFlag;
    public int statusChrDirection;
    
    // 座標タッチ判定用
    private RectF touchRect = new RectF();
    
    int portNum;
    int portReceive;
    
    // inet
    String localIp;
    InetAddress inetAddress;
    /**
     * Example: baseX 100 and baseSize 200 give a center X of 200.
     */
    public float getBaseCenterX() {
        return baseX + baseSizeHalf;
    }
    public float getBaseCenterY() {
        return baseY + baseSizeHalf;
    }
    public float getBaseRight() {
        return baseX + baseSize;
    }
    public float getBaseBottom() {
        return baseY + baseSize;
    }
    /**
     * Must run before setTouchSize, which reads baseSize to center the touch area.
     */
    protected void setBaseSize(float baseSize) {
        this.baseSize = baseSize;
        baseSizeHalf = baseSize / 2.0f;
    }
    private float touchRectAdjustPos;
    /**
     * Centers a square of the given side inside the unit's square; with baseSize 200 and size 160
     * the offset is 20, so the area spans baseX+20 to baseX+180.
     */
    void setTouchSize(float size) {
        touchRectAdjustPos = (baseSize - size) / 2.0f;
        touchRect.set(0, 0, size, size);
    }
    /**
     * RectF.contains counts the left and top edges as inside and the right and bottom edges as
     * outside, so a touch exactly on baseX+touchRectAdjustPos+size misses.
     */
    public boolean isTouch(float tx, float ty) {
        touchRect.offsetTo(baseX + touchRectAdjustPos, baseY + touchRectAdjustPos);
        return touchRect.contains(tx, ty);
    }
    
    public boolean isCpu;
    
    // 接続
    boolean isPortChange;
    public String enemyPattern;
    
    // ACT
    public int autoType;
  	public boolean autoFlag;
  	public boolean autoItemFlag;
  	public int autoItemUseCount;
  	public boolean haveItemRevive1;
    public boolean haveItemRevive2;
    
    public int[] sendDmgLabelIdx;
    public int[] sendDmgLabelNum;
    public int sendCmdKind;
    public int sendCmdIdx;
    public int sendCmdTargetIdx;
    public int sendDodgeIdx;
    public int sendBattleActionFlag;
    public ArrayList<Integer> itemNumList;
    public int sendTalkMsgNum;
    public int sendTalkCategory;
    public int sendTalkIdx;
    
    // ラベル系
    public TETLabel nameLabel;
    public TETLabel mvpDmgLabel;
    public String mvpDmgText;
    int mvpDmg;
    public int mvpItem;
    public int mvpSupport;
    public TETLabel missionSuccessLabel;
    public TETLabel disconnectLabel;
    TETLabel talkLabel;
    public TETLabel chainLabel;
    TETLabel enemyMarkLabel;

    // ステータス追加表示用
    int statusStateLabelKindSave;
    TETLabel statusNameLabel;
    TETLabel statusMvpDmgLabel;
    TETLabel statusStateLabel;
    TETGauge statusHpGauge;
    TETGauge statusActGauge;
    TETGauge statusSklGauge;
    TETBitmap statusSklFlash;
    TETBitmap statusTargetMark;
    public int chainElapsedSecSave;
    
    ArrayList<PointF> chainPointArr;
    
    ArrayList<TETGauge> statusParamGaugeArr;
    
    ArrayList<TETGauge> statusAllGaugeArr;

    protected boolean chainPointAddFlag;
    public boolean isCmdSelect;
    public TETBossGauge bossHpGauge;
    public boolean isDeathSave;
    public boolean isDeathTurnEnd;
    public int chainLimitSec;
    public int chainLimitSecSave;
    private int barrierTurn;
    public int barrierAdjustY;
    
    public boolean isDisconnect;
    
    public int disconnectCheckCount;
    
    public TETCrashArrow crashArrow;
    public ArrayList<Integer> enemySklList;
    boolean hpGaugeRedFlag;
    /**
     * Units facing sideways, and every monster, get a 6-frame attack motion toward their current
     * facing; humans facing up or down just jump instead.
     */
    public void setMotionAtk() {
    	if (direction == D_LEFT || direction == D_RIGHT || isMonster) {
    	    motionAtkDirection = direction;
    		// drawChrAtkMotion maps this countdown to image 0 at counts 6 and 5, image 1 at counts
    		// 4 and 3, and image 2 at counts 2 and 1.
    		motionAtkCount = 6;
    	} else {
    		setMotionJump();
    	}
    }
    public void setMotionJump() {
    	// drawChrJumpMotion raises the unit by 7, 10, 10 and 7 pixels over these four frames.
    	motionJumpCount = 4;
    }
    
    private int motionAtkDirection;
    private int motionDmgDirection;
    public void setMotionDmg() {
        // 死亡モーション中は無視
        if ( motionDeathCount > 0 ) {
            return;
        }
    	// The shake goes toward the back of the unit: facing D_RIGHT (1) gives (1+2)%4 = 3, which
    	// is D_LEFT.
    	motionDmgDirection = getReverseDirection();
    	motionDmgCount = 6;
    }
    
    private int motionDeathCount;
    public void setMotionDeath() {
    	// Clears every other motion first, along with the bitmap angles and the death paint's
    	// alpha left over from earlier motions.
    	resetMotion();
        if (!isMonster) {
            // A human falls over 6 frames; a monster slides and fades over 25 frames in
            // drawChrDeathMotionMonster.
            motionDeathCount = 6;
        } else {
        	// モンスターベース色→透明化
            motionDeathCount = 25;
        }
    }
    
    public void setMotionRevive() {
        resetMotion();
        setMotionJump();
    }
    
    private int motionRotateCount;
    private int motionRotateDirection;
    private int motionRotateDelay;
    /**
     * Rotates the facing bitmap through one full turn over 6 frames, and starts a 10-frame delay
     * that keeps useDodge false until drawChr has counted it down.
     */
    public void setMotionRotate() {
        resetMotion();
        motionRotateDirection = direction;
        motionRotateCount = 6;
        motionRotateDelay = 10;
    }
    
    public void setMotionBreath() {
    	if(isMonster) {
    		// Only monsters react: they show the attack image bmpDataMove[4] for 15 frames through
    		// the attack branch of drawChr.
    		motionAtkCount = 15;
    	}
    }
    
    /**
     * motionRotateDelay is not cleared here, so a dodge cooldown still runs after a reset.
     */
    private void resetMotion() {
    	motionAtkCount = 0;
    	motionDmgCount = 0;
    	motionJumpCount = 0;
    	motionDeathCount = 0;
    	motionRotateCount = 0;
    	for (TETBitmap bmp : bmpDataMove) {
    		bmp.angle = 0;
    	}
    	paintDeathMotion.setAlpha(255);
    }
    
    public boolean isEnemy() {
        return (kind == 1);
    }
    
    public boolean isPlayer() {
        return (kind == 0);
    }
    
    /**
     * きりもみ回避(直角転身)可能か.
     * @return 可能な場合に true
     */
    public boolean useDodge() {
        // drawChr lowers the delay by one on each call, so this turns true 10 frames after
        // setMotionRotate.
        return (motionRotateDelay <= 0);
    }

    /**
     * きりもみ回避中か.
     * @return きりもみ回避中の場合に true
     */
    boolean isDodge() {
        // きりもみ回避の2コマ目あたりから発動
        if (motionRotateCount >= 2) {
            // 再攻撃
            actValPlusTemp = 1000.0f;
            // スキルゲージも上昇
            if (sklValPlusTemp < 50.0f) sklValPlusTemp = 50.0f;
            // The count starts at 6 and drawChr lowers it before each rotated frame, so this holds
            // from setMotionRotate until five frames have been drawn; the bonuses set above are
            // applied by the next upDateAct and upDateSkl, and 1000 fills the action gauge in one
            // step.
            return true;
        }
        return false;
    }
    
    public boolean isIdNone() {
        // Zero or a negative id means no user id has been assigned.
        return (userId <= 0);
    }
    
    public boolean isAlive() {
        return (hp > 0);
    }
    
    public boolean isDeath() {
        // Exact complement of isAlive: hp of 0 or below counts as dead.
        return (hp <= 0);
    }
    /**
     * @return 死亡モーションが終了している場合に true
     */
    public boolean isDeathMotionEnd() {
        // Still false while the death countdown runs, so removal or result handling can wait for
        // the animation to finish.
        return (isDeath() && motionDeathCount <= 0);
    }
    
    public boolean isReviveState() {
        return stRevive != 0;
    }
    
    // 弱点表示
    TETBitmap[] weakBmpArr;
    private int weakDirection;
    private boolean weakDrawFlag;
    
    /**
     * weakDirection must be 0 to 3 because it indexes weakBmpArr; it is stored so that weakDraw
     * draws the same bitmap that was configured here.
     */
    public void weakShow(int bmpIdx, int weakDirection) {
        this.weakDirection = weakDirection;
        weakBmpArr[weakDirection].setBmpIdx(bmpIdx);
        weakDrawFlag = true;
    }
    
    public void weakHidden() {
        weakDrawFlag = false;
    }
    
    protected void weakDraw(Canvas canvas) {
        if (weakDrawFlag) {
            // Drawn at the stored base position rather than at a control position, unlike most of
            // the other draw helpers.
            weakBmpArr[weakDirection].drawCanvas(baseX, baseY, canvas);
        }
    }
    
    protected int getReverseDirection() {
        return (direction + 2) % 4;
    }
    
    public void upDateAct(long elapsedTime) {
        // Freeze, command selection and death all pause the action gauge; nothing accumulates
        // while any of them holds.
        if (stFreeze != 0 || isCmdSelect || isDeath()) {
            return;
        }
        if (actVal < 1000.0f) {
            // Example: actValPlus 0.5 with elapsedTime 16 adds 8; a pending bonus of 1000 then
            // pushes the value past the cap, and it is clamped to 1000.
            actVal += (actValPlus * elapsedTime);
            if (actValPlusTemp > 0) {
                actVal += actValPlusTemp;
                actValPlusTemp = 0;
            }
            if (actVal >= 1000.0f) actVal = 1000.0f;
            // The gauge is only refreshed while the value is below the cap, so a full gauge stays
            // full until resetAct.
            upDateActGauge();
        }
    }
    
    public void upDateActGauge() {
        // Converts to a fraction of the bar, so an actVal of 250 draws a quarter-length bar.
        actGauge.changeBarSize(actVal / 1000.0f);
        if (statusActGauge != null) {
            statusActGauge.changeBarSize(actVal / 1000.0f);
        }
    }

    public void resetAct() {
    	actVal = 0;
    	actGauge.changeBarSize(0);
    	if (statusActGauge != null) {
    	    statusActGauge.changeBarSize(0);
        }
    }
    
    public boolean isActMax() {
        return (actVal >= 1000.0f);
    }
    
    void upDateSkl(long elapsedTime) {
        // The water state blocks skill gain in the same way that freeze blocks action gain.
        if (stWater != 0 || isCmdSelect || isDeath()) {
            return;
        }
        if (sklVal < 1000.0f) {
            sklVal += (sklValPlus * elapsedTime);
            if (sklValPlusTemp > 0) {
                sklVal += sklValPlusTemp;
                sklValPlusTemp = 0;
            }
            // Same cap and one-shot bonus handling as upDateAct, applied to the skill value.
            if (sklVal >= 1000.0f) sklVal = 1000.0f;
            upDateSklGauge();
        }
    }
    
    public void upDateSklGauge() {
        sklGauge.changeBarSize(sklVal / 1000.0f);
        if (statusSklGauge != null) {
            statusSklGauge.changeBarSize(sklVal / 1000.0f);
        }
    }
    
    public void resetSkl() {
        sklVal = 0;
        sklGauge.changeBarSize(0);
        if (statusSklGauge != null) {
            statusSklGauge.changeBarSize(0);
        }
    }
    
    public boolean isSklMax() {
        return (sklVal >= 1000.0f);
    }
    
    /**
     * If a damage label is already showing, the new amount is added to it and the hit count
     * increases, instead of a second number appearing.
     */
    public void setLabelDmg(int labelNum) {
        checkCreateDmgLabel(LABEL_DMG, labelNum);
    }
    
    public void setLabelHeal(int labelNum) {
        checkCreateDmgLabel(LABEL_HEAL, labelNum);
    }
    
    public void setLabelMiss() {
        // Miss, invalid, revive, double-action, retry and chain texts always create a new label
        // and are never merged.
        createDmgLabel(LABEL_MISS, "MISS");
    }
    
    public void setLabelInvalid() {
        createDmgLabel(LABEL_MISS, "無効");
    }
    
    public void setLabelPoison(int labelNum) {
        checkCreateDmgLabel(LABEL_POISON, labelNum);
    }
    
    public void setLabelRevive(int labelNum) {
        // 0 means the revive failed; any other value means it succeeded.
        String reviveText = (labelNum == 0)  ? "蘇生失敗" : "蘇生成功";
        createDmgLabel(LABEL_REVIVE, reviveText);
    }
    
    private void setLabelHit(int hitNum) {
        // Only reached from the damage-merge branch below, with the running hit count of the
        // merged damage label.
        checkCreateDmgLabel(LABEL_HIT, hitNum, "HIT");
    }
    
    public void setLabelDoubleAction() {
        createDmgLabel(LABEL_RED, "2回行動");
    }
    
    public void setLabelReTry() {
        createDmgLabel(LABEL_RED, "リトライ");
    }
    
    public void setLabelChainBlue(int chainNum) {
        createDmgLabel(LABEL_BLUE, chainNum + "chain");
    }
    
    public void setLabelChainRed(int chainNum) {
        createDmgLabel(LABEL_RED, chainNum + "chain");
    }
    
    private void checkCreateDmgLabel(int labelKind, int val) {
        checkCreateDmgLabel(labelKind, val, "");
    }
    
    /**
     * With no label of this kind on screen, a new one is created showing val plus the suffix;
     * otherwise the shown number is increased by val. Example: a DMG label showing 120 that gets
     * 80 more shows 200, its hitNum goes from 0 to 2, and a "2HIT" label is created.
     */
    private void checkCreateDmgLabel(int labelKind, int val, String supportText) {
        try {
            TETDmgLabel targetLabel = getDrawLabel(labelKind);
            if (targetLabel == null) {
                createDmgLabel(labelKind, val + supportText);
            } else {
                int lastLabelVal;
                if (labelKind == LABEL_HIT) {
                    // HIT labels end in the suffix, so their previous count is read from hitNum
                    // because the text cannot be parsed as a number.
                    lastLabelVal = targetLabel.hitNum;
                } else {
                    lastLabelVal = Integer.parseInt(targetLabel.getText());
                }
                String labelText = (val + lastLabelVal) + supportText;
                targetLabel.setText(labelText);
                // Resets the label's draw count so the merged label is drawn from its start again.
                targetLabel.drawCount = 0;
                if (labelKind == LABEL_DMG) {
                    // The first merge already means two hits, so the count jumps from 0 straight
                    // to 2.
                    if (targetLabel.hitNum == 0) {
                        targetLabel.hitNum = 2;
                    } else {
                        targetLabel.hitNum += 1;
                    }
                    setLabelHit(targetLabel.hitNum);
                }
            }
        } catch(Exception e) {
            // A parse failure is only printed; the existing label stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Returns the oldest label of the kind still in the list, because labels are appended in
     * creation order and removed only when drawn as deleted.
     */
    private TETDmgLabel getDrawLabel(int labelKind) {
        TETDmgLabel drawLabel;
        for (int i = 0; i < dmgLabelList.size(); i++) {
            drawLabel = dmgLabelList.get(i);
            if (labelKind == drawLabel.labelKind) {
            	return drawLabel;
            }
        }
        return null;
    }
    
    private void createDmgLabel(int labelKind, String text) {
    	TETDmgLabel dmgLabel = new TETDmgLabel();
    	dmgLabel.labelKind = labelKind;
    	// Row labelKind holds two paints: index 0 for the fill and index 1 for the outline.
    	dmgLabel.paint = dmgLabelPaintArr[labelKind][0];
    	dmgLabel.paintStroke = dmgLabelPaintArr[labelKind][1];
    	dmgLabel.alignment = 1;
    	// The position is relative to the unit, centered and shifted by dmgLabelAdjustY;
    	// drawCanvasDmgLabel adds baseX and baseY when drawing.
    	dmgLabel.setPos(baseSizeHalf, baseSizeHalf + dmgLabelAdjustY);
    	dmgLabel.setText(text);
        dmgLabelList.add(dmgLabel);
    }
    
    ArrayList<TETDmgLabel> dmgLabelList;
    Paint[][] dmgLabelPaintArr;
    int dmgLabelBaseFontSize;
    public int dmgLabelAdjustY;
    
    public void drawCanvasDmgLabel(Canvas canvas) {
    	float initDrawX = baseX;
    	float initDrawY = baseY;
        TETDmgLabel dmgLabel;
        for (int i = 0; i < dmgLabelList.size(); i++) {
            dmgLabel = dmgLabelList.get(i);
            // Each later label is raised by one font size, so three labels sit at baseY, baseY
            // minus the font size, and baseY minus twice the font size.
            dmgLabel.drawCanvas(initDrawX, initDrawY - (dmgLabelBaseFontSize * i), canvas);
            if (dmgLabel.isDelete) {
                dmgLabelList.remove(i);
                // Stepping back after the removal keeps the loop from skipping the label that
                // moved into this index; deleted labels are still drawn once on the frame they are
                // removed.
                i--;
            }
        }
    }
    
    protected int talkCount;
    TETBitmap talkBack;
    float talkBaseY;
    
    void setTalk(String text) {
        // The bubble is the text width plus 34, but never narrower than 80; text 30 wide gives 64,
        // which is raised to 80.
        float talkBackSizeX = talkLabel.getTextWidth(text) + 34;
        if (talkBackSizeX < 80) {
            talkBackSizeX = 80;
        }
        talkBack.setSize(talkBackSizeX, 90);
        // Centers the bubble over the unit: baseSize 200 with an 80-wide bubble puts it at x 60,
        // relative to baseX.
        float talkPosX = (baseSize - talkBackSizeX) / 2.0f;
        talkBack.setPos(talkPosX, talkBaseY);
        // The label is anchored at the unit's center X and at the bubble's vertical middle, 45,
        // raised by 5.
        talkLabel.setPos(baseSizeHalf, talkBaseY + 90.0f/2.0f - 5);
        talkLabel.setText(text);
        // The bubble stays up for 100 drawn frames, because each drawCanvasTalk call lowers this
        // count by one.
        talkCount = 100;
    }

    public void drawCanvasTalk(Canvas canvas) {
        
        if (talkCount <= 0) {
            return;
        }
        
        float initDrawX = baseX;
        float initDrawY = baseY;
        
        // はじっこ判定
        
        // 左端
        float backDrawRight = talkBack.getDrawRight();
        float backDrawX;
        backDrawX = talkBack.drawX;
        // Example: a bubble offset of -20 with baseX 10 gives -10, so the origin moves to 20 and
        // the bubble's left edge sits at 0; otherwise the right edge is kept at or below 1440.
        if (backDrawX + initDrawX < 0) {
            // マップからはみ出るので描画位置を補正するので初期値も修正(消すんじゃないけど)
            initDrawX = -backDrawX;
            // 右端
        } else if (initDrawX + backDrawRight > 1440) {
            // マップからはみ出るので描画位置を補正するので初期値も修正
            initDrawX = 1440 - backDrawRight;
        }
        
        talkCount--;
        talkBack.drawCanvas(initDrawX, initDrawY, canvas);
        talkLabel.drawCanvas(initDrawX, initDrawY, canvas);
    }

    public void drawCanvasTalk(float pointX, float pointY, Canvas canvas) {
        if (talkCount <= 0) {
            return;
        }
        
        float initDrawX = baseX;
        float initDrawY = baseY;
        float backDrawX, backDrawY;
        
        // はじっこ判定 X軸
        backDrawX = talkBack.drawX;
        // Same clamping as the other overload, but inside a window that starts at pointX and
        // pointY and measures 1440 by 2560, with the Y axis clamped too.
        if (backDrawX + initDrawX < pointX) {
            // マップからはみ出るので描画位置を補正するので初期値も修正(消すんじゃないけど)
            initDrawX = pointX - backDrawX;
        } else {
            // 右端
            float backDrawRight = talkBack.getDrawRight();
            float chrRight = pointX + 1440;
            if (initDrawX + backDrawRight > chrRight) {
                // マップからはみ出るので描画位置を補正するので初期値も修正
                initDrawX = chrRight - backDrawRight;
            }
        }
        // Y軸
        backDrawY = talkBack.drawY;
        if (backDrawY + initDrawY < pointY) {
            // マップからはみ出るので描画位置を補正するので初期値も修正(消すんじゃないけど)
            initDrawY = pointY - backDrawY;
        } else {
            // 下端
            float backDrawBottom = talkBack.getDrawBottom();
            float charBottom = pointY + 2560;
            if (initDrawY + backDrawBottom > charBottom) {
                // マップからはみ出るので描画位置を補正するので初期値も修正
                initDrawY = charBottom - backDrawBottom;
            }
        }
        
        talkCount--;
        talkBack.drawCanvas(initDrawX, initDrawY, canvas);
        talkLabel.drawCanvas(initDrawX, initDrawY, canvas);
    }
    
    int resultId;
    
    void setStatusJson(String jsonStr) {
        // After a string status has been accepted, JSON updates are ignored; a JSON load itself
        // does not set statusData, so it can be repeated.
        if (statusData != null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            // ユーザID(自動インクリ)
            if (!json.isNull("game_id")) resultId = json.getInt("game_id");
            
            // ユーザ名
            if (!json.isNull("name")) {
                // The name is passed through Util.encodeString and then cut to at most 10
                // characters.
                name = Util.encodeString(json.getString("name"));
                if (name.length() > 10) name = name.substring(0, 10);
            }
            
            // キャラID
            if (!json.isNull("char_id")) chrImgId = json.getString("char_id").replace("-", "_");
            
            // デッキ
            if (!json.isNull("deck")) deckInfo = json.getString("deck");
            
            // 素体パラメータ
            if (!json.isNull("hp")) hp = json.getInt("hp");
            if (!json.isNull("str")) atk = json.getInt("str");
            if (!json.isNull("def")) def = json.getInt("def");
            if (!json.isNull("agi")) agi = json.getInt("agi");
            // 素体パラメータ(デフォルト)
            if (!json.isNull("hp_default")) defaultHp = json.getInt("hp_default");
            if (!json.isNull("str_default")) defaultAtk = json.getInt("str_default");
            if (!json.isNull("def_default")) defaultDef = json.getInt("def_default");
            if (!json.isNull("agi_default")) defaultAgi = json.getInt("agi_default");
            // 応援パラメータ
            if (!json.isNull("ouen_str")) supportAtk = json.getInt("ouen_str");
            if (!json.isNull("ouen_def")) supportDef = json.getInt("ouen_def");
            if (!json.isNull("ouen_agi")) supportAgi = json.getInt("ouen_agi");
            // アイテムパラメータ
            if (!json.isNull("item_str")) itemAtk = json.getInt("item_str");
            if (!json.isNull("item_def")) itemDef = json.getInt("item_def");
            if (!json.isNull("item_agi")) itemAgi = json.getInt("item_agi");
            
            // The loaded hp becomes the maximum, so every load starts the unit at full health with
            // def saved as its base value.
            maxHp = hp;
            defSave = def;
            
        } catch (Exception e) {
            // On any parse or type error the name becomes ERROR with 1 of 1 hp; fields already
            // read before the failure keep their new values.
            name = "ERROR";
            maxHp = 1;
            hp = 1;
        }
    }
    
    String createStatusData() {
        // Writes idx and the 17 status values in a fixed order, each followed by a comma;
        // setStatusData reads the same indices back.
        StringBuilder sb = new StringBuilder();
        sb.append(idx);
        sb.append(',');
        sb.append(name);
        sb.append(',');
        sb.append(chrImgId);
        sb.append(',');
        sb.append(deckInfo);
        sb.append(',');
        sb.append(hp);
        sb.append(',');
        sb.append(atk);
        sb.append(',');
        sb.append(def);
        sb.append(',');
        sb.append(agi);
        sb.append(',');
        sb.append(defaultHp);
        sb.append(',');
        sb.append(defaultAtk);
        sb.append(',');
        sb.append(defaultDef);
        sb.append(',');
        sb.append(defaultAgi);
        sb.append(',');
        sb.append(supportAtk);
        sb.append(',');
        sb.append(supportDef);
        sb.append(',');
        sb.append(supportAgi);
        sb.append(',');
        sb.append(itemAtk);
        sb.append(',');
        sb.append(itemDef);
        sb.append(',');
        sb.append(itemAgi);
        sb.append(',');

        return sb.toString();
    }
    
    void setStatusData(String statusData) {
        try {
            // String.split drops the empty string after the trailing comma, so a well-formed
            // string yields 18 fields; an empty deck in the middle still keeps its slot. Values
            // must not contain commas, because a comma would shift every later index.
            String[] arrayStatusData = statusData.split(",");
            // Index 0, idx, is skipped: the receiving unit keeps its own idx.
            name = arrayStatusData[1];
            chrImgId = arrayStatusData[2];
            deckInfo = arrayStatusData[3];
            hp = Integer.parseInt(arrayStatusData[4]);
            atk = Integer.parseInt(arrayStatusData[5]);
            def = Integer.parseInt(arrayStatusData[6]);
            agi = Integer.parseInt(arrayStatusData[7]);
            defaultHp = Integer.parseInt(arrayStatusData[8]);
            defaultAtk = Integer.parseInt(arrayStatusData[9]);
            defaultDef = Integer.parseInt(arrayStatusData[10]);
            defaultAgi = Integer.parseInt(arrayStatusData[11]);
            supportAtk = Integer.parseInt(arrayStatusData[12]);
            supportDef = Integer.parseInt(arrayStatusData[13]);
            supportAgi = Integer.parseInt(arrayStatusData[14]);
            itemAtk = Integer.parseInt(arrayStatusData[15]);
            itemDef = Integer.parseInt(arrayStatusData[16]);
            itemAgi = Integer.parseInt(arrayStatusData[17]);
            
            // Stored only after every field has parsed; from then on setStatusJson returns at
            // once.
            this.statusData = statusData;
            
            maxHp = hp;
            defSave = def;
            
        } catch (Exception e) {
            // Too few fields or a non-number leaves earlier fields changed, sets the ERROR name
            // and 1 hp, and leaves statusData unset.
            name = "ERROR";
            maxHp = 1;
            hp = 1;
        }
    }
    
    private int motionJumpCount;
    private float chrPickMoveY;

    // ダメージのモーション
    private void drawChrDmgMotion(float controlX, float controlY, int motionCount, Canvas canvas) {
        // The offset runs 8, 12, 14, 14, 12, 8 over counts 6 to 1, so the unit jolts out and back
        // in the chosen direction.
        int controlVal = 14;
        switch (motionCount) {
        case 1:
        case 6:
            controlVal = 8;
            break;
        case 2:
        case 5:
            controlVal = 12;
            break;
        }
        switch (motionDmgDirection) {
        case D_UP:
	        controlY -= controlVal;
	        break;
        case D_RIGHT:
	        controlX += controlVal;
	        break;
        case D_DOWN:
	        controlY += controlVal;
	        break;
        case D_LEFT:
	        controlX -= controlVal;
	        break;
        }
        // Uses the damage paint with the facing bitmap, while the offset follows
        // motionDmgDirection.
        drawChr(bmpDataMove[direction], controlX, controlY, canvas, paintDmgMotion);
    }
    
    private void drawChrJumpMotion(float controlX, float controlY, int motionCount, Canvas canvas) {
        switch (motionCount) {
        case 4:
    	    controlY -= 7;
    	    break;
        case 3:
        case 2:
    	    controlY -= 10;
    	    break;
        case 1:
    	    controlY -= 7;
    	    break;
        }
        drawChr(bmpDataMove[direction], controlX, controlY, canvas);
    }
    
    private int motionAtkCount;
    private int motionDmgCount;
    
    Paint paintDmgMotion;
    Paint paintDeathMotion;
    
    private boolean chrImgFilterFix;

    /**
     * Applies the paint and then locks it: from here on, chrImgFilter and chrImgFilterHidden
     * return immediately, and nothing in this class releases the lock.
     */
    public void chrImgFilterAlways(Paint paint) {
    	chrImgFilter(paint);
    	chrImgFilterFix = true;
    }

    public void chrImgFilter(Paint paint) {
        if (chrImgFilterFix) {
            return;
        }
        for (TETBitmap bmpData : bmpDataMove) {
            bmpData.paintDefault = paint;
        }
        bmpDataAtkLeft.paintDefault = paint;
        bmpDataAtkRight.paintDefault = paint;
        // The status-screen paint is set here too, but chrImgFilterHidden clears only the move and
        // attack bitmaps.
        statusChrPaint = paint;
    }
    
    public void chrImgFilterHidden() {
        if (chrImgFilterFix) {
            return;
        }
        for (TETBitmap bmpData : bmpDataMove) {
            bmpData.paintDefault = null;
        }
        bmpDataAtkLeft.paintDefault = null;
        bmpDataAtkRight.paintDefault = null;
    }
    
    protected void drawChr(float controlX, float controlY, boolean isAnim, Canvas canvas) {
        
    	// The dodge cooldown counts down on every call, whichever motion is drawn.
    	if (motionRotateDelay > 0) {
    		--motionRotateDelay;
    	}
        // 死亡モーション
    	if (motionDeathCount > 0) {
    		// Post-decrement passes the value before the step, so the death helpers see counts
    		// from 6 (or 25) down to 1.
    		int motionCount = motionDeathCount--;
    		if (!isMonster) {
	    		drawChrDeathMotion(controlX, controlY, motionCount, canvas);
    		} else {
    			drawChrDeathMotionMonster(controlX, controlY, motionCount, canvas);
    		}
    		
    	} else if (isMonster && stFreeze != 0) {
    		// Indices 4 and 5 of bmpDataMove lie beyond the four direction images; a frozen
    		// monster always shows index 5.
    		drawChr(bmpDataMove[5], controlX, controlY, canvas);
    	} else if (motionRotateCount > 0) {
    		--motionRotateCount;
    		// After the decrement the count runs 5 to 0, so the angle runs 60 to 360 degrees in
    		// one full turn; facing left (3) turns the other way.
    		int angleTemp = (6 - motionRotateCount) * 60;
    		bmpDataMove[motionRotateDirection].angle = (motionRotateDirection == 3) ? -angleTemp : angleTemp;
    		bmpDataMove[motionRotateDirection].drawCanvas(controlX, controlY, canvas);
    	} else if (motionDmgCount > 0) {
    		int motionCount = motionDmgCount--;
    		// ダメージモーション
	        if (!isMonster) {
	        	drawChrDmgMotion(controlX, controlY, motionCount, canvas);
	        	// モンスター
	        } else if (isAlive()) {
	        	// A monster that is already dead draws nothing during its damage frames.
	        	drawChr(bmpDataMove[5], controlX, controlY, canvas);
	        }
    	// 死亡状態
        } else if (isDeath()) {
            // Once a human's death motion ends it stays drawn in its facing image; a dead monster
            // is no longer drawn.
            if (!isMonster) {
	            drawChr(bmpDataMove[direction], controlX, controlY, canvas);
            }
    	} else if (motionAtkCount > 0) {
            int motionCount = motionAtkCount--;
            drawChrAtkMotion(controlX, controlY, motionCount, canvas);
    	} else if (motionJumpCount > 0) {
            int motionCount = motionJumpCount--;
            drawChrJumpMotion(controlX, controlY, motionCount, canvas);
        } else {
            TETBitmap drawBitmap = bmpDataMove[direction];
            if (isAnim) {
                // The idle frame only advances on animated calls, so non-animated calls hold the
                // current image.
                drawBitmap.setNextBmpIdx();
            }
            drawChr(drawBitmap, controlX, controlY, canvas);
        }
    }
    
    private void drawChrDeathMotionMonster(float controlX, float controlY, int motionCount , Canvas canvas) {
        TETBitmap drawBitmap = bmpDataMove[5];
        // Slides the monster left by 2 pixels per frame: count 25 gives 2 and count 1 gives 50.
        controlX -= (26 - motionCount) * 2;
        int alpha = 255;
        if (motionCount <= 10) {
        	// Opacity stays full down to count 11, then falls as count*25-15: 235 at count 10 and
        	// 10 at count 1.
        	alpha = (motionCount * 25) - 15;
        }
        paintDeathMotion.setAlpha(alpha);
        drawChr(drawBitmap, controlX, controlY, canvas, paintDeathMotion);
    }
    
    private void drawChrDeathMotion(float controlX, float controlY, int motionCount, Canvas canvas) {
        TETBitmap drawBitmap = bmpDataMove[direction];
        drawBitmap.bmpIdx = 0;
        // Tilts 15 degrees per frame, from 15 at count 6 to 90 at count 1, mirrored when facing
        // right, while the unit sinks from 5 to 10 pixels.
        int angleTemp = (7 - motionCount) * 15;
        drawBitmap.angle = (direction == 1) ? -angleTemp : angleTemp;
        controlY += (11 - motionCount);
        drawChr(drawBitmap, controlX, controlY, canvas, paintDmgMotion);
        
    }

    private void drawChrAtkMotion(float controlX, float controlY, int motionCount, Canvas canvas) {
        if (isMonster) {
            // Monsters show the single attack image bmpDataMove[4] for the whole attack or breath
            // countdown.
            drawChr(bmpDataMove[4], controlX, controlY, canvas);
        } else {
            TETBitmap drawBitmap;
            if (motionAtkDirection == D_LEFT) {
                drawBitmap = bmpDataAtkLeft;
            } else {
                drawBitmap = bmpDataAtkRight;
            }
            int imgNum = 0;
            switch(motionCount) {
            case 1: case 2:
            	imgNum = 2;
            	break;
            case 3: case 4:
            	imgNum = 1;
            	break;
            }
            drawBitmap.bmpIdx = imgNum;
            drawChr(drawBitmap, controlX, controlY, canvas);
        }
    }
    
    private void drawChr(TETBitmap drawBitmap, float controlX, float controlY, Canvas canvas) {
        drawBitmap.drawCanvas(controlX, controlY, canvas);
    }
    
    private void drawChr(TETBitmap drawBitmap, float controlX, float controlY, Canvas canvas, Paint paint) {
        drawBitmap.drawCanvas(controlX, controlY, canvas, paint);
    }
    
    protected void drawChrPick(float controlX, float controlY, Canvas canvas) {
        if (chrPick == null) {
            return;
        }
        
        // Bobs the pick marker down by 0.5 per frame, from 0.5 to 5, then snaps back to 0, giving
        // an 11-frame cycle.
        chrPickMoveY += 0.5f;
        if (chrPickMoveY > 5) {
            chrPickMoveY = 0;
        }
        controlY += chrPickMoveY;
        chrPick.drawCanvas(controlX, controlY, canvas);
    }
    
    protected void drawSklFlash(float controlX, float controlY, boolean isAnim, Canvas canvas) {
        // The attack-up state takes precedence and tints the flash with sklFlashFilter; otherwise
        // the flash is drawn plain only while sklState is set.
        if (stAtkUp != 0) {
            drawSklFlash(controlX, controlY, isAnim, canvas, sklFlashFilter);
        } else if (sklState != 0) {
            drawSklFlash(controlX, controlY, isAnim, canvas, null);
        }
    }
    
    private void drawSklFlash(float controlX, float controlY, boolean isAnim, Canvas canvas, Paint paint) {
        bmpSklFlash.drawCanvas(controlX, controlY, canvas, paint);
        if (isAnim) {
            // アニメーション
            bmpSklFlash.setNextBmpIdx();
        }
    }
    
    protected void drawAura(float controlX, float controlY, boolean isAnim, Canvas canvas) {
        if (isAura) {
            bmpDataAura.drawCanvas(controlX, controlY, canvas);
            if (isAnim) {
                bmpDataAura.setNextBmpIdx();
            }
        }
    }
    
    protected void drawBall(float controlX, float controlY, Canvas canvas) {
        bmpBall.drawCanvas(controlX, controlY, canvas);
    }
    
    public boolean useBarrier() {
        // setBarrier starts a 20-turn countdown, and the barrier can only be raised again once
        // barrierTurnEndCheck has brought it to 0.
        return (barrierTurn <= 0);
    }
    
    public boolean isBarrier() {
        return barrierNum > 0;
    }
    
    private int barrierAngle;
    
    public void setBarrier() {
        // Six orbs, with the radius restarting at 0 so they fly outward again.
        barrierRadian = 0;
        barrierTurn = 20;
        barrierNum = 6;
    }
    
    public void barrierDecrement() {
    	if (barrierNum > 0) {
    	    // Each call uses up one orb, stopping at 0.
    	    --barrierNum;
        }
    }
    
    public void barrierTurnEndCheck() {
        if (barrierTurn > 0) {
            --barrierTurn;
            // Starting from 20, the eighth call reaches 12 and removes any remaining orbs; the
            // next 12 calls are cooldown before useBarrier is true again.
            if(barrierTurn <= 12) {
            	barrierNum = 0;
            }
        }
    }
    
    private boolean barrierRadianControl;
    private float barrierRadian;
    Paint paintBarrier;
    
    protected void drawBarrier(float controlX, float controlY, Canvas canvas) {
        if (barrierNum <= 0) {
            return;
        }
        
        float centerX = controlX + baseSizeHalf;
        float centerY = controlY + baseSizeHalf + barrierAdjustY;
        
        float tempRadian = barrierRadian;
        
        int angleTemp;
        float rx;
        float ry;
        double cosTemp;
        double sinTemp;
        final float CIRCLE_SIZE = 20;
        // Draws the remaining orbs 60 degrees apart, so six orbs make a full ring and fewer leave
        // gaps.
        for (int i = 0; i < barrierNum; i++) {
            angleTemp = barrierAngle + (i * 60);
            // Converts degrees to radians; cosTemp and sinTemp hold the same angle.
            cosTemp = Math.PI * angleTemp / 180.0d;
            rx = (float)(centerX + tempRadian * Math.cos(cosTemp));
            sinTemp = Math.PI * angleTemp / 180.0d;
            ry = (float)(centerY + tempRadian * Math.sin(sinTemp));
            canvas.drawCircle(rx, ry, CIRCLE_SIZE, paintBarrier);
        }
        // The ring turns 2 degrees per frame; the angle is never wrapped, which is harmless
        // because cos and sin are periodic.
        barrierAngle += 2;
        // From 0 the radius grows by 15 per frame and passes 230 after 16 frames at 240; after
        // that it pulses between about 230 and 280 in steps of 4.
        if (tempRadian < 230) {
            tempRadian += 15;
            
        } else {
            if (!barrierRadianControl) {
                tempRadian += 4;
                if (tempRadian >= 280) {
                    barrierRadianControl = true;
                }
            } else {
                tempRadian -= 4;
                if (tempRadian <= 230) {
                    barrierRadianControl = false;
                }
            }
        }
        barrierRadian = tempRadian;
    }
    
    public TETBitmap[] shieldBmpW;
    public TETBitmap[] shieldBmpS;
    
    protected void drawShield(float controlX, float controlY, Canvas canvas) {
        drawShield(direction, controlX, controlY, canvas);
    }

    /**
     * Takes an explicit direction so a caller can draw the shield for a facing other than the
     * unit's current one.
     */
    protected void drawShield(int direction2, float controlX, float controlY, Canvas canvas) {
        // Level 1 uses the W set and level 2 or more the S set; 0 or below draws no shield.
        if (shield == 1) {
            shieldBmpW[direction2].drawCanvas(controlX, controlY, canvas);
        } else if (shield >= 2) {
            shieldBmpS[direction2].drawCanvas(controlX, controlY, canvas);
        }
    }
    
    Paint targetMarkFilterPaint;
    void targetMarkShowState(int drawState) {
        targetMarkDrawState = drawState;
    }
    
    protected void drawTargetMark(float controlX, float controlY, Canvas canvas) {
        // State 1 draws the mark normally, state 2 draws it through targetMarkFilterPaint, and any
        // other value hides it.
        switch (targetMarkDrawState) {
        case 1:
            // 通常
            targetMark.drawCanvas(controlX, controlY, canvas);
            break;
        case 2:
            // フィルタ適用
            targetMark.drawCanvas(controlX, controlY, canvas, targetMarkFilterPaint);
            break;
        }
    }
    
    public float hpRate() {
        // Example: 30 hp of 120 gives 0.25, which is the bar length used by upDateHpGauge.
        return (float)hp / (float)maxHp;
    }
    
    public void upDateHpGauge() {
        float rate = hpRate();
        hpGauge.changeBarSize(rate);
        hpGauge.setLabelText(String.valueOf(hp));
        if (isBoss) {
            bossHpGauge.changeBarSize(rate);
            // The boss bar shows "current / max", for example "30 / 120", while the unit gauges
            // show only current hp.
            String labelText = hp + " / " + maxHp;
            bossHpGauge.setLabelText(labelText);
        }
        if (statusHpGauge != null) {
            statusHpGauge.changeBarSize(rate);
            statusHpGauge.setLabelText(String.valueOf(hp));
        }
    }
    
    protected void drawGauge(float controlX, float controlY, Canvas canvas) {
        // Drawn in this order, so the HP gauge and then the skill gauge are painted over the
        // action gauge where they overlap.
        actGauge.drawCanvas(controlX, controlY, canvas);
        hpGauge.drawCanvas(controlX, controlY, canvas);
        if (!sklGaugeHidden) {
            sklGauge.drawCanvas(controlX, controlY, canvas);
        }
    }

    protected void drawMissionLabel(float controlX, float controlY, Canvas canvas) {
        if (missionSuccess != 0) {
            missionSuccessLabel.drawCanvas(controlX, controlY, canvas);
        }
    }
    
    void mvpDmgLabelPercent(int percent) {
        // Appends the percent and a % sign to the saved mvpDmgText, so the prefix stays fixed
        // between updates.
        mvpDmgLabel.setText(mvpDmgText + percent + "%");
        if (statusMvpDmgLabel != null) {
            statusMvpDmgLabel.setText(mvpDmgText + percent + "%");
        }
    }
    
    protected void drawInfoLabel(float controlX, float controlY, Canvas canvas) {
        nameLabel.drawCanvas(controlX, controlY, canvas);
        // Anything not of kind 1 shows the MVP damage label.
        if (!isEnemy()) {
            mvpDmgLabel.drawCanvas(controlX, controlY, canvas);
        }
        if (isDisconnect) {
            disconnectLabel.drawCanvas(controlX, controlY, canvas);
        }
        if (enemyMarkLabel != null) {
            enemyMarkLabel.drawCanvas(controlX, controlY, canvas);
        }
    }
    
    TETBitmap iconActUp;
    TETBitmap iconDark1;
    TETBitmap iconDark2;
    TETBitmap iconPoison1;
    TETBitmap iconPoison2;
    TETBitmap iconRat1;
    TETBitmap iconRat2;
    TETBitmap iconChange;
    TETBitmap iconFreeze;
    TETBitmap iconWater;
    TETBitmap iconRevive1;
    TETBitmap iconRevive2;
    
    // ステータス表示用アイコン
    TETBitmap stIconActUp;
    TETBitmap stIconDark1;
    TETBitmap stIconDark2;
    TETBitmap stIconPoison1;
    TETBitmap stIconPoison2;
    TETBitmap stIconRat1;
    TETBitmap stIconRat2;
    TETBitmap stIconChange;
    TETBitmap stIconFreeze;
    TETBitmap stIconWater;
    TETBitmap stIconRevive1;
    TETBitmap stIconRevive2;
    int stIconSize;
    
    public boolean iconDrawVerticalFlag;
    int iconSize;
    
    protected void drawIcon(float controlX, float controlY, Canvas canvas) {
        if (iconDrawVerticalFlag) {
            drawIconVertical(controlX, controlY, canvas);
        } else {
            drawIconHorizontal(controlX, controlY, canvas);
        }
    }
    
    /**
     * Each active state is drawn and then pushes the next icon down by iconSize, so icons pack
     * without gaps in a fixed order. Dark, poison, revive and rat use a second icon at value 2;
     * act-up, change, freeze and water show only at value 1.
     */
    private void drawIconVertical(float controlX, float controlY, Canvas canvas) {
        if (stDark == 1) {
            iconDark1.drawCanvas(controlX, controlY, canvas);
            controlY += iconSize;
        } else if (stDark == 2) {
            iconDark2.drawCanvas(controlX, controlY, canvas);
            controlY += iconSize;
        }
        if (stPoison == 1) {
            iconPoison1.drawCanvas(controlX, controlY, canvas);
            controlY += iconSize;
        } else if (stPoison == 2) {
            iconPoison2.drawCanvas(controlX, controlY, canvas);
            controlY += iconSize;
        }
        if (stActUp == 1) {
            iconActUp.drawCanvas(controlX, controlY, canvas);
            controlY += iconSize;
        }
        if (stRevive == 1) {
            iconRevive1.drawCanvas(controlX, controlY, canvas);
            controlY += iconSize;
        } else if (stRevive == 2) {
            iconRevive2.drawCanvas(controlX, controlY, canvas);
            controlY += iconSize;
        }
        if (stRat == 1) {
            iconRat1.drawCanvas(controlX, controlY, canvas);
            controlY += iconSize;
        } else if (stRat == 2) {
            iconRat2.drawCanvas(controlX, controlY, canvas);
            controlY += iconSize;
        }
        if (stChange == 1) {
            iconChange.drawCanvas(controlX, controlY, canvas);
            controlY += iconSize;
        }
        if (stFreeze == 1) {
            iconFreeze.drawCanvas(controlX, controlY, canvas);
            controlY += iconSize;
        }
        if (stWater == 1) {
            iconWater.drawCanvas(controlX, controlY, canvas);
        }
    }
    
    /**
     * Same order and rules as drawIconVertical, but the icons advance along X.
     */
    private void drawIconHorizontal(float controlX, float controlY, Canvas canvas) {
    	if (stDark == 1) {
            iconDark1.drawCanvas(controlX, controlY, canvas);
            controlX += iconSize;
        } else if (stDark == 2) {
            iconDark2.drawCanvas(controlX, controlY, canvas);
            controlX += iconSize;
        }
        if (stPoison == 1) {
            iconPoison1.drawCanvas(controlX, controlY, canvas);
            controlX += iconSize;
        } else if (stPoison == 2) {
            iconPoison2.drawCanvas(controlX, controlY, canvas);
            controlX += iconSize;
        }
        if (stActUp == 1) {
            iconActUp.drawCanvas(controlX, controlY, canvas);
            controlX += iconSize;
        }
        if (stRevive == 1) {
            iconRevive1.drawCanvas(controlX, controlY, canvas);
            controlX += iconSize;
        } else if (stRevive == 2) {
            iconRevive2.drawCanvas(controlX, controlY, canvas);
            controlX += iconSize;
        }
        if (stRat == 1) {
            iconRat1.drawCanvas(controlX, controlY, canvas);
            controlX += iconSize;
        } else if (stRat == 2) {
            iconRat2.drawCanvas(controlX, controlY, canvas);
            controlX += iconSize;
        }
        if (stChange == 1) {
            iconChange.drawCanvas(controlX, controlY, canvas);
            controlX += iconSize;
        }
        if (stFreeze == 1) {
            iconFreeze.drawCanvas(controlX, controlY, canvas);
            controlX += iconSize;
        }
        if (stWater == 1) {
            iconWater.drawCanvas(controlX, controlY, canvas);
        }
    }
    
    /**
     * Attack and move bitmaps are released and their references set to null; the gauges and the
     * crash arrow are released but keep their references.
     */
    protected void doRelease() {
        if (bmpDataAtkLeft != null) {
            bmpDataAtkLeft.doRelease();
            bmpDataAtkLeft = null;
        }
        if (bmpDataAtkRight != null) {
            bmpDataAtkRight.doRelease();
            bmpDataAtkRight = null;
        }
        if (bmpDataMove != null) {
            for (TETBitmap bitmap : bmpDataMove) {
                bitmap.doRelease();
            }
            bmpDataMove = null;
        }
        if (hpGauge != null) {
            hpGauge.doRelease();
        }
        if (actGauge != null) {
            actGauge.doRelease();
        }
        if (sklGauge != null) {
            sklGauge.doRelease();
        }
        if (crashArrow != null) {
            crashArrow.doRelease();
        }
    }
    
}
