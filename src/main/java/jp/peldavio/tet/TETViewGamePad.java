/*
 * Draws each battle unit's status panel (portrait, target mark, gauges, name and state labels,
 * status icons, MVP damage label), turns raw multi-touch events into taps on portraits and
 * on-screen buttons, and tracks the chosen player and enemy targets. Subclasses build widgets with
 * the protected init methods and call drawUnitInfo themselves. onDraw sets the doAnimation tick
 * that every draw helper reads. A tap counts only when a touch starts and ends inside the same
 * widget, so the press point is kept per pointer ID in touchFirstArr. A draggable strategy window,
 * shown while auto battle is on, sets tetMy.autoType.
 */
package jp.peldavio.tet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Abstract base: subclasses supply the touch callback, the portrait-tap and post-target-change
 * hooks, and command-button and status-area updates.
 */
public abstract class TETViewGamePad extends TETView {
    /**
     * Green fill and black stroke shared by the MVP damage label of every unit, since
     * mvpDmgLabelInit assigns these same instances.
     */
    Paint mvpDmgPaint = TETLabel.createPaint(22, Color.rgb(50, 255, 50));
    Paint mvpDmgPaintStroke = TETLabel.createPaintStroke(22, Color.BLACK, 5);

    /**
     * Number of onDraw calls per animation step: frame sequences advance once every 8 draws.
     */
    private final static int ANIMATION_SPD = 8;
    private int animationCount = 0;
    /**
     * Set by onDraw and read by drawUnitInfo, sklFlashDraw and canSklDraw during the same pass.
     */
    private boolean doAnimation;

    /**
     * Press position for each pointer ID, filled by initTouchEvent with 20 reusable points.
     */
    private PointF[] touchFirstArr;

    public TETViewContinue viewContinue;
    private TETImgView autoBattleBtn;
    private TETImgView itemOpenBtn;
    private TETImgView chatOpenBtn;
    private TETImgView autoItemBtn;
    private TETImgView endBtn;
    private TETLabel difficultyLabel;
    private TETGauge timeUpGauge;
    private StrategyWindow strategyWindow;
    private ArrayList<TETImgView> strategyBtnList;
    private TETLabel strategyLabel;

    private TETBitmap canSklAura;
    private TETLabel canSklLabel;

    public TETDataUnit targetPlayer;
    public TETDataUnit targetEnemy;
    /**
     * True while the player-side target is another player (support mode) rather than the local
     * player.
     */
    public boolean targetSupportFlag;

    public TETViewGamePad(Context context) {
        super(context);
        setWillNotDraw(false);
        // viewContinue is created here, so setInstance and upDate can forward to it without a null
        // check.
        viewContinue = new TETViewContinue(context);
        initTouchEvent();
    }

    @Override
    public void setInstance(Context context) {
        super.setInstance(context);
        // The continue view gets the same context as this view.
        viewContinue.setInstance(context);
    }

    @Override
    public void initView(int x, int y, int width, int height) {
        // Runs the base setup first, then gives every unit a fresh empty gauge list. Any gauge
        // init that adds to statusAllGaugeArr must therefore run after initView, or it fails on a
        // null list or has its gauges wiped.
        super.initView(x, y, width, height);
        for (TETDataUnit unit : tetUnitData) {
            unit.statusAllGaugeArr = new ArrayList<>();
        }
    }

    /**
     * Skill is ready when the gauge is full and no skill is active (sklState 0). This is the
     * reverse of sklFlashDraw's condition, so the flash and the ready aura never show together.
     */
    protected boolean canSklUse() {
        return tetMy.isSklMax() && tetMy.sklState == 0;
    }

    public void upDate() {
        viewContinue.upDateDraw();
        // postInvalidate queues a redraw and may be called off the UI thread, unlike invalidate.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Cleared every frame, so doAnimation is true for only one draw out of ANIMATION_SPD:
        // counts 1 through 7 leave it false and the 8th resets the counter and sets it.
        doAnimation = false;
        if (++animationCount >= ANIMATION_SPD) {
            animationCount = 0;
            doAnimation = true;
        }

        if (difficultyLabel != null) {
            difficultyLabel.drawCanvas(canvas);
        }
        if (timeUpGauge != null) {
            timeUpGauge.drawCanvas(canvas);
        }
    }

    // 各ユニットステータス描画
    protected void drawUnitInfo(TETDataUnit unit, Canvas canvas) {
        // The skill flash is drawn first so the portrait is painted on top of it.
        sklFlashDraw(unit, canvas);
        unit.statusChr.drawCanvas(canvas, unit.statusChrPaint);

        // The portrait advances one frame only on animation ticks, i.e. every 8th draw.
        if (doAnimation) {
            unit.statusChr.setNextBmpIdx();
        }

        if (unit.statusTargetMark != null) {
            statusTargetMarkDraw(unit, canvas);
        }

        if (unit.statusAllGaugeArr != null) {
            for (TETGauge gauge : unit.statusAllGaugeArr) {
                gauge.drawCanvas(canvas);
            }
        }

        if (unit.statusNameLabel != null) {
            unit.statusNameLabel.drawCanvas(canvas);
        }
        if (unit.statusStateLabel != null) {
            // Refreshes text and colour before drawing; stateLabelUpDate only touches the label
            // when the state kind changes.
            stateLabelUpDate(unit);
            unit.statusStateLabel.drawCanvas(canvas);
        }

        if (unit.isMy) {
            // Uses tetMy's skill state, not unit's, so only the local player's panel gets the aura
            // and label.
            canSklDraw(canvas);
        }
        if (unit.isStIconDraw) {
            drawIconHorizontal(unit, canvas);
        }
        if (unit.statusMvpDmgLabel != null) {
            unit.statusMvpDmgLabel.drawCanvas(canvas);
        }

        // Marks the portrait as on screen. chrBtnTouch ignores units whose flag is false, and
        // targetChange clears all flags, so portraits can't be tapped again until they are
        // redrawn.
        unit.statusChrVisibleFlag = true;
    }

    /**
     * Packs active status icons left to right: posX grows by one icon size for each icon drawn, so
     * gaps never appear. For example, stDark 2, no poison and stActUp 1 put the second dark icon
     * at 0 and the act-up icon at size. Values other than those tested draw nothing for that
     * status.
     */
    private void drawIconHorizontal(TETDataUnit unit, Canvas canvas) {
        float posX = 0;
        final int size = unit.stIconSize;

        if (unit.stDark == 1) {
            unit.stIconDark1.drawCanvas(posX,0,canvas);
            posX+=size;
        }
        else if (unit.stDark == 2) {
            unit.stIconDark2.drawCanvas(posX,0,canvas);
            posX+=size;
        }
        if (unit.stPoison == 1) {
            unit.stIconPoison1.drawCanvas(posX,0,canvas);
            posX+=size;
        }
        else if (unit.stPoison == 2) {
            unit.stIconPoison2.drawCanvas(posX,0,canvas);
            posX+=size;
        }
        if (unit.stActUp == 1) {
            unit.stIconActUp.drawCanvas(posX,0,canvas);
            posX+=size;
        }
        if (unit.stRevive == 1) {
            unit.stIconRevive1.drawCanvas(posX,0,canvas);
            posX+=size;
        }
        else if (unit.stRevive == 2) {
            unit.stIconRevive2.drawCanvas(posX,0,canvas);
            posX+=size;
        }
        if (unit.stRat == 1) {
            unit.stIconRat1.drawCanvas(posX,0,canvas);
            posX+=size;
        }
        else if (unit.stRat == 2) {
            unit.stIconRat2.drawCanvas(posX,0,canvas);
            posX+=size;
        }
        if (unit.stChange == 1) {
            unit.stIconChange.drawCanvas(posX,0,canvas);
            posX+=size;
        }
        if (unit.stFreeze == 1) {
            unit.stIconFreeze.drawCanvas(posX,0,canvas);
            posX+=size;
        }
        if (unit.stWater == 1) {
            // Water is the last slot, so posX is not advanced after it.
            unit.stIconWater.drawCanvas(posX,0,canvas);
        }
    }

    ///////////////////////
    ///////////////////////
    // タッチイベント
    ///////////////////////
    ///////////////////////

    protected void initTouchEvent() {
        // Room for pointer IDs 0 to 19; higher IDs are ignored by setTouchFirst.
        touchFirstArr = new PointF[20];
        for (int i = 0; i < 20; ++i) {
            touchFirstArr[i] = new PointF();
        }
    }

    private void setTouchFirst(int pointerID, float x, float y) {
        // Pointer IDs past the array are dropped, so such touches keep no start point.
        if (touchFirstArr.length > pointerID) {
            touchFirstArr[pointerID].set(x, y);
        }
    }

    public PointF getTouchFirst(int pointerID) {
        // An out-of-range ID gets a new (0,0) point, which rarely lies inside a button, so that
        // touch usually can't count as a tap.
        if (touchFirstArr.length > pointerID) {
            return touchFirstArr[pointerID];
        }
        else {
            return new PointF();
        }
    }

    @Override
    public boolean performClick() {
        // Calls the base to keep accessibility click handling; onTouchEvent invokes this on every
        // release.
        super.performClick();

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For pointer up and down this is the index of the pointer that changed. For ACTION_MOVE
        // it is always 0, so moves report only the first pointer's position.
        final int action = event.getActionIndex();
        final int touchID = event.getPointerId(action);
        final float x = event.getX(action);
        final float y = event.getY(action);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Event types passed to touchEvent: 1 press, 2 move, 3 release or cancel.
                touchEvent(1, touchID, x, y, event);
                // Stored after the subclass callback, so touchEvent sees the previous start point
                // for this ID during a press.
                setTouchFirst(touchID, x, y);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                touchEvent(2, touchID, x, y, event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                touchEvent(3, touchID, x, y, event);

                // タップ開始時座標を取得
                PointF first = getTouchFirst(touchID);

                // A cancelled gesture still reaches touchEvent but never fires button taps. Each
                // handler compares the release point and the stored start point with its own rect.
                if (event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                    chrBtnTouch(x, y, first);
                    autoBattleBtnTouch(x, y, first);
                    itemOpenBtnTouch(x, y, first);
                    chatOpenBtnTouch(x, y, first);
                    autoItemBtnTouch(x, y, first);
                    endBtnTouch(x, y, first);
                }

                // Resets the slot so a later release without a matching press compares against
                // (0,0).
                setTouchFirst(touchID,0,0);
                performClick();
                break;
            }
        }
        // Always consumes the event, so the view keeps getting the MOVE and UP events of every
        // gesture it sees.
        return true;
    }

    // タッチ状態で呼ばれる
    protected abstract void touchEvent(int eventType, int touchID, float x, float y, MotionEvent event);

    ///////////////////////
    ///////////////////////
    // ターゲット変更
    ///////////////////////
    ///////////////////////

    protected void initTarget(TETDataUnit player, TETDataUnit enemy) {
        targetPlayer = player;
        targetEnemy = enemy;
        // Both start in mark state 1; statusTargetMarkDraw shows state 1 only on enemies.
        targetPlayer.targetMarkShowState(1);
        targetEnemy.targetMarkShowState(1);
    }

    /**
     * Moves the target to the next unit on the same side. With checkDeath, dead units are skipped:
     * the first candidate plus up to 4 more are tried, wrapping through getNextUnit. If all of
     * them are dead, the first unit of that side's array is chosen even if it is dead too.
     */
    public void targetChangeNext(TETDataUnit unit, boolean checkDeath) {
        TETDataUnit nextUnit = getNextUnit(unit);
        if (checkDeath && nextUnit.isDeath()) {
            for (int i = 0; i < 4; i++) {
                nextUnit = getNextUnit(nextUnit);
                if (!nextUnit.isDeath()) {
                    break;
                }
            }

            // 全て死亡状態の場合は先頭のユニットを対象にする
            if (nextUnit.isDeath()) {
                nextUnit = unit.isEnemy() ? tetEnemyData[0] : tetPlayerData[0];
            }
        }

        targetChange(nextUnit);
    }

    /**
     * Replaces the player-side or enemy-side target with unit and updates the mark states.
     * targetChangeAfter runs and all portraits are flagged hidden only when the target actually
     * changed or support mode flipped, so choosing the current target again does nothing but
     * refresh its mark.
     */
    public void targetChange(TETDataUnit unit) {
        boolean targetInitFlag = false;
        boolean targetSupportSave = targetSupportFlag;

        if (!unit.isEnemy()) {
            // 攻撃対象マークの表示状態変更
            if (unit.idx != targetPlayer.idx) {
                targetInitFlag = true;
                // Old target's mark is hidden before the reference moves to the new unit.
                targetPlayer.targetMarkShowState(0);
                targetPlayer = unit;
            }
            // Choosing any player other than the local one switches on support mode, which puts
            // the mark in state 2.
            setTargetSupportFlag(!unit.isMy);
        } else {
            // 攻撃対象マークの表示状態変更
            if (unit.idx != targetEnemy.idx) {
                targetInitFlag = true;
                targetEnemy.targetMarkShowState(0);
                targetEnemy = unit;
            }
            // モンスターが死亡してない場合のみ攻撃対象を表示
            if (unit.isMonster && unit.isDeath()) {
            } else {
                unit.targetMarkShowState(1);
            }
            // Choosing an enemy always leaves support mode, and the player target's mark goes back
            // to state 1.
            setTargetSupportFlag(false);
        }

        if (targetInitFlag || targetSupportSave != targetSupportFlag) {
            targetChangeAfter();

            // ユニットの表示状態を更新
            for (TETDataUnit tetUnit : tetUnitData) {
                tetUnit.statusChrVisibleFlag = false;
            }
        }
    }

    /**
     * State 2 draws the mark through the filter paint on a player; state 1 hides it on players.
     * This is how support mode is shown on screen.
     */
    public void setTargetSupportFlag (boolean supportFlag) {
        // 援護対象マークの表示状態変更
        targetPlayer.targetMarkShowState(supportFlag ? 2 : 1);

        targetSupportFlag = supportFlag;
    }

    // ターゲット変更後の処理
    protected abstract void targetChangeAfter();

    // 次に表示するユニットの情報を取得する
    protected TETDataUnit getNextUnit(TETDataUnit unit) {
        // Looks the unit up by idx, not by reference. If no entry matches, saveIdx stays 0 and the
        // result is the element at index 1.
        TETDataUnit[] unitData = tetActivity.getFriendData(unit);

        int saveIdx = 0;
        for (int i = 0; i < unitData.length; i++) {
            if (unitData[i].idx == unit.idx) {
                saveIdx = i;
                break;
            }
        }

        int nextIdx = saveIdx + 1;
        // Wraps past the end. With 4 units, the unit at index 3 yields the one at index 0.
        if (unitData.length <= nextIdx) nextIdx = 0;

        return unitData[nextIdx];
    }

    ///////////////////////
    ///////////////////////
    // ステータス
    ///////////////////////
    ///////////////////////

    // パラメータゲージ
    protected void paramGaugeInit(TETDataUnit unit, int gaugeX, int gaugeY, int width, int height, int interval) {
        Paint paintLabel = TETLabel.createPaint(36, Color.WHITE);
        Paint paintLabelStroke = TETLabel.createPaintStroke(36, Color.BLACK, 2.5F);

        ArrayList<TETGauge> gaugeArr = new ArrayList<>(3);

        for (int i = 0; i < 3; i++) {
            final int currentY = gaugeY + (height + interval) * i;
            TETGauge gauge = new TETGauge();
            gauge.paintBack = unit.hpGauge.paintBack;
            gauge.paintBorder = unit.hpGauge.paintBorder;
            gauge.initGaugeStatus(gaugeX, currentY, width, height);
            gaugeArr.add(gauge);

            final int labelY = height / 2;
            TETLabel label = new TETLabel();
            label.paint = paintLabel;
            label.paintStroke = paintLabelStroke;
            label.alignment = 0;
            label.setPos(10, labelY);
            gauge.setLabel(label);
        }

        unit.statusParamGaugeArr = gaugeArr;
        // Needs the list made by initView; the three gauges are also kept in statusParamGaugeArr
        // for paramGaugeUpDate and loadBitmap.
        unit.statusAllGaugeArr.addAll(gaugeArr);
    }

    protected void paramGaugeUpDate(TETDataUnit unitA, TETDataUnit unitB) {
        // Two passes, so each unit's gauges compare it against the other: A against B, then B
        // against A. Units without parameter gauges are skipped.
        for (int rev = 0; rev < 2; rev++) {
            TETDataUnit unitMy = rev == 0 ? unitA : unitB;
            TETDataUnit unitEnemy = rev == 0 ? unitB : unitA;

            ArrayList<TETGauge> gaugeArr = unitMy.statusParamGaugeArr;
            if (gaugeArr == null) continue;

            for (int i = 0; i < 3; i++) {
                int my = 0, item = 0, support = 0, enemy = 0;
                String text = null;
                switch (i) {
                    case 0:
                        my = unitMy.atk;
                        item = unitMy.itemAtk;
                        support = unitMy.supportAtk;
                        enemy = unitEnemy.atk;
                        text = "攻撃力: ";
                        break;
                    case 1:
                        my = unitMy.def;
                        item = unitMy.itemDef;
                        support = unitMy.supportDef;
                        enemy = unitEnemy.def;
                        text = "防御力: ";
                        break;
                    case 2:
                        my = unitMy.agi;
                        item = unitMy.itemAgi;
                        support = unitMy.supportAgi;
                        enemy = unitEnemy.agi;
                        text = "素早さ: ";
                        break;
                }
                TETGauge gauge = gaugeArr.get(i);
                float fMy = my;
                float gaugeRateA = 0, gaugeRateB = 0, gaugeRateC = 0;
                // The whole bar is this unit's share of the combined stat, at least 0.02 so a tiny
                // value stays visible. The support and item parts are carved out of that share.
                float rate = fMy / (my + enemy);

                if (rate < 0.02F) {
                    rate = 0.02F;
                }
                gaugeRateA = rate;
                if (support > 0) {
                    gaugeRateB = support / (fMy + enemy);
                    if (gaugeRateB < 0.02F) {
                        gaugeRateB = 0.02F;
                    }
                    gaugeRateA -= gaugeRateB;
                }

                if (item > 0) {
                    gaugeRateC = (float) item / (fMy + enemy);
                    if (gaugeRateC < 0.02F) {
                        gaugeRateC = 0.02F;
                    }
                    gaugeRateA -= gaugeRateC;
                }

                // Turns the three part sizes into cumulative end points. Example: my 60, enemy 40,
                // support 10, item 5 gives rate 0.6, B 0.1, C 0.05 and A 0.45. After this step the
                // ends are 0.45, 0.55 and 0.6, so the outer end equals the unit's share.
                gaugeRateB += gaugeRateA;
                gaugeRateC += gaugeRateB;

                gauge.changeBarSize(gaugeRateA, gaugeRateB, gaugeRateC);
                // The label shows the unit's own stat value, without item and support amounts.
                gauge.setLabelText(text + my);
            }
        }
    }

    // HPゲージ
    protected void hpGaugeInit(TETDataUnit unit, int x, int y, int width, int height, String text, float fontSize) {
        unit.statusHpGauge = gaugeCreate(unit, x, y, width, height, text, fontSize);
        unit.statusAllGaugeArr.add(unit.statusHpGauge);
    }

    // アクションゲージ
    protected void actGaugeInit(TETDataUnit unit, int x, int y, int width, int height, String text, float fontSize) {
        unit.statusActGauge = gaugeCreate(unit, x, y, width, height, text, fontSize);
        unit.statusAllGaugeArr.add(unit.statusActGauge);
    }

    // 援護ゲージ
    protected void sklGaugeInit(TETDataUnit unit, int x, int y, int width, int height, String text, float fontSize) {
        unit.statusSklGauge = gaugeCreate(unit, x, y, width, height, text, fontSize);
        unit.statusAllGaugeArr.add(unit.statusSklGauge);
    }

    // ゲージ生成
    protected TETGauge gaugeCreate(TETDataUnit unit, int x, int y, int width, int height, String text, float fontSize) {
        TETGauge gauge = new TETGauge();
        gauge.paintBack = unit.hpGauge.paintBack;
        gauge.paintBorder = unit.hpGauge.paintBorder;
        gauge.initGaugeNormal(x, y, width, height);

        Paint paintLabel = TETLabel.createPaint(fontSize, Color.WHITE);
        Paint paintLabelStroke = TETLabel.createPaintStroke(fontSize, Color.BLACK, 6);

        TETLabel label = new TETLabel();
        label.alignment = 1;
        label.paint = paintLabel;
        label.paintStroke = paintLabelStroke;
        label.setPos(width / 2, height / 2);
        label.setText(text);
        gauge.setLabel(label);

        return gauge;
    }

    // 名前ラベル
    protected void nameLabelInit(TETDataUnit unit, int x, int y, float fontSize) {
        Paint paintLabel = TETLabel.createPaint(fontSize, Color.WHITE);
        Paint paintLabelStroke = TETLabel.createPaintStroke(fontSize, Color.BLACK, 6);

        TETLabel label = new TETLabel();
        label.alignment = 1;
        label.paint = paintLabel;
        label.paintStroke = paintLabelStroke;
        label.setPos(x, y);

        unit.statusNameLabel = label;
    }

    // ステータスラベル
    protected void stateLabelInit(TETDataUnit unit, int x, int y, float fontSize) {
        Paint paintLabel = TETLabel.createPaint(fontSize, Color.WHITE);
        Paint paintLabelStroke = TETLabel.createPaintStroke(fontSize, Color.BLACK, 6);

        TETLabel label = new TETLabel();
        label.alignment = 1;
        label.paint = paintLabel;
        label.paintStroke = paintLabelStroke;
        label.setPos(x, y);

        unit.statusStateLabel = label;
    }

    /**
     * Priority is disconnect, then death, then mission success, then none. Label text and paint
     * colours are rewritten only when this kind differs from the one cached on the unit.
     */
    private void stateLabelUpDate(TETDataUnit unit) {
        // ステータスラベルの状態更新
        int kind = 0;

        if (unit.isDisconnect) {
            kind = 1;
        }
        else if (unit.isDeath()) {
            kind = 2;
        }
        else if (unit.missionSuccess > 0) {
            kind = 3;
        }

        if (unit.statusStateLabelKindSave != kind) {
            unit.statusStateLabelKindSave = kind;

            TETLabel label = unit.statusStateLabel;
            switch (kind) {
                case 0:
                    // Only the text is cleared; the last colours stay on the paint until another
                    // kind sets them.
                    label.setText("");
                    break;
                case 1:
                    // Changing these colours is local to this unit, because stateLabelInit gives
                    // each label its own paints.
                    label.paint.setColor(Color.RED);
                    label.paintStroke.setColor(Color.BLACK);
                    label.setText("接続切れ");
                    break;
                case 2:
                    label.paint.setColor(Color.RED);
                    label.paintStroke.setColor(Color.BLACK);
                    label.setText("戦闘不能");
                    break;
                case 3:
                    label.paint.setColor(Color.YELLOW);
                    label.paintStroke.setColor(Color.BLACK);
                    label.setText("ミッション達成");
                    break;
            }
        }
    }

    // 状態アイコン
    protected static void stateIconInit(TETDataUnit unit, float x, float y, int size) {
        unit.stIconDark1 = stateIconCreate(x, y, size);
        unit.stIconDark2 = stateIconCreate(x, y, size);
        unit.stIconPoison1 = stateIconCreate(x, y, size);
        unit.stIconPoison2 = stateIconCreate(x, y, size);
        unit.stIconActUp = stateIconCreate(x, y, size);
        unit.stIconRevive1 = stateIconCreate(x, y, size);
        unit.stIconRevive2 = stateIconCreate(x, y, size);
        unit.stIconRat1 = stateIconCreate(x, y, size);
        unit.stIconRat2 = stateIconCreate(x, y, size);
        unit.stIconChange = stateIconCreate(x, y, size);
        unit.stIconFreeze = stateIconCreate(x, y, size);
        unit.stIconWater = stateIconCreate(x, y, size);

        unit.stIconSize = size;
        unit.isStIconDraw = true;
    }

    private static TETBitmap stateIconCreate(float x, float y, int size) {
        TETBitmap bitmap = new TETBitmap();
        bitmap.setPos(x, y);
        bitmap.setSize(size, size);

        return bitmap;
    }

    // 援護point全益アイコン
    protected void sklFlashInit(TETDataUnit unit, int x, int y, int size) {
        unit.statusSklFlash = new TETBitmap();
        unit.statusSklFlash.setPos(x,y);
        unit.statusSklFlash.setSize(size,size);
    }

    private void sklFlashDraw(TETDataUnit unit, Canvas canvas) {
        // 援護ポイント全益エフェクト
        if (unit.sklState == 0 || unit.statusSklFlash == null) {
            return;
        }

        unit.statusSklFlash.drawCanvas(canvas);

        if (doAnimation) {
            unit.statusSklFlash.setNextBmpIdx();
        }
    }

    /**
     * Gives one frame set to every unit that has a flash; units without sklFlashInit are skipped.
     */
    public void sklFlashSetImg(Bitmap[] bitmap) {
        for (TETDataUnit unit : tetUnitData) {
            if (unit.statusSklFlash != null) {
                unit.statusSklFlash.setBitmap(bitmap);
            }
        }
    }

    // 援護ポイントMAX時のオーラ
    protected void canSklAuraInit(int x, int y, int width, int height) {
        TETBitmap bmp = new TETBitmap();
        bmp.setPos(x, y);
        bmp.setSize(width, height);
        canSklAura = bmp;
    }

    // 援護ポイントMAX時のラベル
    protected void canSklLabelInit(int x, int y, float fontSize) {
        Paint paint = TETLabel.createPaint(fontSize, Color.rgb(255, 255, 0));
        Paint paintStroke = TETLabel.createPaintStroke(fontSize, Color.rgb(255, 69, 0), 6);

        TETLabel label = new TETLabel();
        label.alignment = 1;
        label.paint = paint;
        label.paintStroke = paintStroke;
        label.setPos(x ,y);
        label.setText("タップで必殺");

        canSklLabel = label;
    }

    private void canSklDraw(Canvas canvas) {
        // Nothing is drawn unless the local player's skill is full and not yet active.
        if (!canSklUse()) return;

        if (canSklAura != null) {
            canSklAura.drawCanvas(canvas);

            if (doAnimation) {
                canSklAura.setNextBmpIdx();
            }
        }
        if (canSklLabel != null) {
            canSklLabel.drawCanvas(canvas);
        }
    }

    // 援護ポイントMAX時のオーラ画像をアニメーションさせる場合
    public void canSklAuraSetImg(Bitmap[] bitmap) {
        if (canSklAura != null) {
            canSklAura.setBitmap(bitmap);
        }
    }

    // マイ画像
    protected void chrImgInit(TETDataUnit unit, int x, int y, int size) {
        unit.statusChr = new TETBitmap();
        unit.statusChr.setPos(x, y);
        unit.statusChr.setSize(size, size);
    }

    // マイ画像ボタンタッチ
    private void chrBtnTouch(float x, float y, PointF touchFirst) {
        // Every unit whose portrait contains both the press and release points fires onTapChrBtn,
        // so overlapping portraits can each fire.
        for (TETDataUnit unit : tetUnitData) {
            if (!unit.statusChrVisibleFlag) continue;

            final RectF rect = unit.statusChr.getDrawRect();
            // 画像座標範囲内でタッチ
            if (!rect.contains(x, y)) continue;

            // 画像座標範囲内でタップ開始
            if (!rect.contains(touchFirst.x, touchFirst.y)) continue;

            onTapChrBtn(unit.idx);
        }
    }

    // タップ時
    protected abstract void onTapChrBtn(int idx);

    // 攻撃対象マーク
    protected void targetMarkInit(TETDataUnit unit, int x, int y, int size) {
        unit.statusTargetMark = new TETBitmap();
        unit.statusTargetMark.setPos(x, y);
        unit.statusTargetMark.setSize(size, size);
    }

    private void statusTargetMarkDraw(TETDataUnit unit, Canvas canvas) {
        // キャラクター顔画像上に攻撃対象マークを表示させる
        switch (unit.targetMarkDrawState) {
            case 0:
                // 非表示
                break;
            case 1:
                // 攻撃対象表示
                if (unit.isEnemy()) {
                    unit.statusTargetMark.drawCanvas(canvas);
                }
                break;
            case 2:
                // 援護対象表示
                unit.statusTargetMark.drawCanvas(canvas, unit.targetMarkFilterPaint);
                break;
        }
    }

    // MVPダメージラベル
    protected void mvpDmgLabelInit(TETDataUnit unit, int x, int y) {

        TETLabel label = new TETLabel();
        label.alignment = 2;
        label.paint = mvpDmgPaint;
        label.paintStroke = mvpDmgPaintStroke;
        label.setPos(x, y);

        unit.statusMvpDmgLabel = label;
    }

    // 自動戦闘ボタン
    protected void autoBattleBtnInit(int x, int y, int size) {

        TETImgView view = new TETImgView(context);
        view.loadImageName("button_icon_auto_ja");
        addView(view, x, y, size, size);

        autoBattleBtn = view;
    }

    // 自動戦闘ボタンタッチ
    private void autoBattleBtnTouch(float x, float y, PointF touchFirst) {
        if (autoBattleBtn == null) return;

        final RectF rect = autoBattleBtn.getFrameRect();
        // 画像座標範囲内でタッチ
        if (!rect.contains(x, y)) return;

        // 画像座標範囲内でタップ開始
        if (!rect.contains(touchFirst.x, touchFirst.y)) return;

        onTapAutoBattleBtn();
    }

    /**
     * Toggles auto battle and shows or hides the auto item button and strategy window with it.
     * Both must have been created by their init methods before the first tap.
     */
    protected void onTapAutoBattleBtn() {
        sound.playSE(1);
        tetMy.autoFlag = !tetMy.autoFlag;

        if (tetMy.autoFlag) {
            autoItemBtn.setVisibility(View.VISIBLE);
            strategyWindow.setVisibility(View.VISIBLE);
        }
        else {
            autoItemBtn.setVisibility(View.INVISIBLE);
            strategyWindow.setVisibility(View.INVISIBLE);
        }
    }

    // アイテムオープンボタン
    protected void itemOpenBtnInit(int x, int y, int size) {

        TETImgView view = new TETImgView(context);
        view.loadImageName("button_icon_item_ja");
        addView(view, x, y, size, size);

        itemOpenBtn = view;
    }

    private void itemOpenBtnTouch(float x, float y, PointF touchFirst) {
        if (itemOpenBtn == null) return;

        final RectF rect = itemOpenBtn.getFrameRect();
        // 画像座標範囲内でタッチ
        if (!rect.contains(x, y)) return;

        // 画像座標範囲内でタップ開始
        if (!rect.contains(touchFirst.x, touchFirst.y)) return;

        // アイテム画面を開閉する
        viewItemBox.openCloseBox();
    }

    // チャットオープンボタン
    protected void chatOpenBtnInit(int x, int y, int size) {

        TETImgView view = new TETImgView(context);
        view.loadImageName("tcb_chat_ja");
        addView(view, x, y, size, size);

        chatOpenBtn = view;
    }

    private void chatOpenBtnTouch(float x, float y, PointF touchFirst) {
        if (chatOpenBtn == null) return;

        final RectF rect = chatOpenBtn.getFrameRect();
        // 画像座標範囲内でタッチ
        if (!rect.contains(x, y)) return;

        // 画像座標範囲内でタップ開始
        if (!rect.contains(touchFirst.x, touchFirst.y)) return;

        viewChatBox.openBox();
    }

    // 物を使うボタン
    protected void autoItemBtnInit(int x, int y, int width, int height) {

        TETImgView view = new TETImgView(context);
        view.loadImageName("button_olb_auto_item_off", "button_olb_auto_item_on");
        addView(view, x, y, width, height);
        // Hidden until auto battle is switched on by onTapAutoBattleBtn.
        view.setVisibility(INVISIBLE);

        autoItemBtn = view;
    }

    private void autoItemBtnTouch(float x, float y, PointF touchFirst) {
        if (autoItemBtn == null) return;

        final RectF rect = autoItemBtn.getFrameRect();
        // 画像座標範囲内でタッチ
        if (!rect.contains(x, y)) return;

        // 画像座標範囲内でタップ開始
        if (!rect.contains(touchFirst.x, touchFirst.y)) return;

        onTapAutoItemBtn();
    }

    /**
     * Image index 1 is the "on" image and 0 the "off" image, in the order given to loadImageName.
     */
    private void onTapAutoItemBtn() {
        sound.playSE(1);

        tetMy.autoItemFlag = !tetMy.autoItemFlag;
        int imgIdx = tetMy.autoItemFlag ? 1 : 0;

        autoItemBtn.setImageIdx(imgIdx);
    }

    // ゲーム終了ボタン
    protected void endBtnInit(int posY) {
        final int x = 520;
        final int y = posY;
        final int w = 400;
        final int h = 173;

        TETImgView view = new TETImgView(context);
        view.frame(x, y, w, h);
        view.loadImageName("end_button_ja");
        view.setVisibility(View.INVISIBLE);
        addView(view);

        endBtn = view;
    }

    private void endBtnTouch(float x, float y, PointF touchFirst) {
        // A hidden end button takes no taps, so the app can't be closed before it is shown.
        if (endBtn == null || endBtn.getVisibility() == View.INVISIBLE) return;

        final RectF rect = endBtn.getFrameRect();

        // 画像座標範囲内でタッチ
        if (!rect.contains(x, y)) return;

        // 画像座標範囲内でタップ開始
        if (!rect.contains(touchFirst.x, touchFirst.y)) return;

        tetActivity.appEnd();
    }

    // 終了ボタンを遅延して表示する
    void endBtnShowDelay(int delay) {
        if (endBtn == null) return;

        // The delay is in milliseconds, as with Handler.postDelayed; the button is shown on the
        // handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                endBtn.setVisibility(View.VISIBLE);
            }
        }, delay);
    }

    // 難易度ラベル
    protected void difficultyLabelInit(int x, int y, int difficulty, int fontSize) {
        Paint paint = TETLabel.createPaint(fontSize, Color.WHITE);
        TETLabel label = new TETLabel();
        label.paint = paint;
        label.alignment = 0;
        label.setPos(x, y);
        label.setText("難易度：" + difficulty);

        difficultyLabel = label;
    }

    // タイムアップゲージ
    protected void timeUpGaugeInit(int x, int y, int width, int height) {

        Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setColor(Color.rgb(0, 30, 80));
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2.2F);
        borderPaint.setColor(Color.BLACK);

        TETGauge gauge = new TETGauge();
        gauge.paintBack = backPaint;
        gauge.paintBorder = borderPaint;
        gauge.initGaugeNormal(x, y, width, height);
        timeUpGauge = gauge;

        Paint filter = new Paint();
        filter.setColor(Color.argb(150, 255, 0, 0));
        // Red translucent overlay for the first bar, switched on by timeUpGaugeUpDate when time
        // runs low.
        timeUpGauge.gauge1FilterPaint = filter;

        final float fontSize = 38;
        Paint paint = TETLabel.createPaint(fontSize, Color.WHITE);
        Paint paintStroke = TETLabel.createPaintStroke(fontSize, Color.BLACK, 6);

        final int labelX = width / 2;
        final int labelY = height / 2;

        TETLabel label = new TETLabel();
        label.alignment = 1;
        label.paint = paint;
        label.paintStroke = paintStroke;
        label.setPos(labelX, labelY);

        timeUpGauge.setLabel(label);
    }

    /**
     * The bar length comes from remainRate. The text shows currentTime with one decimal, e.g.
     * 12.34 becomes "12.3".
     */
    void timeUpGaugeUpDate(float currentTime, float remainRate) {
        float rate = remainRate;

        timeUpGauge.changeBarSize(rate);

        if (rate < 0.3f) {
            // Once the remaining share drops below 0.3 the red filter is switched on; nothing here
            // switches it off.
            timeUpGauge.gauge1FilterFlag = true;
        }

        timeUpGauge.setLabelText(String.format(Locale.JAPAN, "制限時間 残り %.1f秒", currentTime));
    }

    // 戦略ウィンドウ
    protected void strategyWindowInit(int x, int y, int width) {

        strategyWindowInit(x, y, width, 0);
    }

    // 戦略ウィンドウ
    // disableStrategy 無効にする戦略ボタン番号（1〜4以外なら全て有効）
    protected void strategyWindowInit(int x, int y, int width, int disableStrategy) {
        int btnMargin = 20;
        int btnWidth = (width - btnMargin * 5) / 4;
        int btnStart = btnWidth + 20;

        final float closeScale = 0.8F;
        int closeBtnSize = (int) (btnWidth * closeScale);
        int closeBtnOffset = 5;
        int closeX = width - (closeBtnSize + closeBtnOffset);

        int height = btnStart + closeBtnSize;

        StrategyWindow strategyWindow = new StrategyWindow(context);
        strategyWindow.frame(0, 0, width, height);
        // Placed with translation over a (0,0) frame, so dragging only changes the translation.
        strategyWindow.setTranslationX(x);
        strategyWindow.setTranslationY(y);
        strategyWindow.setVisibility(INVISIBLE);
        addView(strategyWindow);

        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setStroke(4, Color.WHITE);
        bgDrawable.setCornerRadius(30);
        bgDrawable.setColor(Color.BLACK);
        strategyWindow.setBackground(bgDrawable);
        strategyWindow.setClickable(true);

        strategyWindow.limitLeft = 0;
        strategyWindow.limitTop = 0;
        // Limits keep the whole window inside this view while it is dragged.
        strategyWindow.limitRight = frame.width - width;
        strategyWindow.limitBottom = frame.height - height;
        this.strategyWindow = strategyWindow;

        // ボタン作成
        ArrayList<TETImgView> btnList = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            final int idx = i + 1;
            final int x2 = i * btnStart;
            final int y2 = 20;

            TETImgView view = new TETImgView(context);
            view.frame(x2 + 20, y2, btnWidth, btnWidth);
            view.loadImageName("online_auto_b" + idx);
            strategyWindow.addView(view);

            // The disabled button gets no click listener and stays out of btnList, so
            // strategyChange never resets its 0.1 alpha.
            if (idx == disableStrategy) {
                view.setAlpha(0.1F);
            }
            else {
                onTapStrategyBtn(view, idx);
                btnList.add(view);
            }
        }
        strategyBtnList = btnList;

        // 閉じるボタン
        TETImgView view = new TETImgView(context);
        view.frame(closeX, btnStart, closeBtnSize, closeBtnSize);
        view.loadImageName("btn_close");
        onTapStrategyClose(view);
        strategyWindow.addView(view);

        //ラベル
        final float fontSize = 54;
        final int labelX = 15;
        final int labelY = btnStart + closeBtnSize / 2;

        Paint paint = TETLabel.createPaint(fontSize, Color.WHITE);
        TETLabel label = new TETLabel();
        label.paint = paint;
        label.setPos(labelX, labelY);
        strategyLabel = label;

        // This must run last because strategyChange needs strategyBtnList and strategyLabel. It
        // selects the highest enabled strategy and also writes tetMy.autoType.
        strategyChange((int) btnList.get(btnList.size() - 1).getTag());
    }

    /**
     * Draggable panel that holds the strategy buttons. scaleFlag records whether the current
     * gesture has become a drag, and the button listeners read it to ignore taps that end a drag.
     */
    private class StrategyWindow extends TETView {
        private boolean scaleFlag;
        private PointF touchFirst = new PointF();
        private int limitLeft, limitRight, limitTop, limitBottom;

        private StrategyWindow(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Only the strategy label is drawn here; the rounded background and the child buttons
            // are drawn by the base view.
            strategyLabel.drawCanvas(canvas);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Coordinates are local to this view, which moves with its translation. Each move
            // therefore shifts it by the finger's offset from the original press point.
            float newX = event.getX();
            float newY = event.getY();

            final float scale = 1.1F;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    scaleFlag = false;
                    touchFirst.set(newX, newY);
                    break;
                case MotionEvent.ACTION_UP:
                    this.setScaleX(1.0F);
                    this.setScaleY(1.0F);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float differX = newX - touchFirst.x;
                    float differY = newY - touchFirst.y;

                    // Past a 20-pixel move the gesture becomes a drag and the window grows to 1.1
                    // scale as feedback.
                    if (!scaleFlag && Math.abs(differX) > 20 || Math.abs(differY) > 20) {
                        scaleFlag = true;
                        this.setScaleX(scale);
                        this.setScaleY(scale);
                    }

                    if (scaleFlag) {
                        newX = this.getTranslationX() + differX;
                        newY = this.getTranslationY() + differY;

                        // Clamping each axis separately keeps the window on screen while allowing
                        // sliding along an edge.
                        if (newX < limitLeft) {
                            newX = limitLeft;
                        }
                        else if (newX > limitRight) {
                            newX = limitRight;
                        }
                        if (newY < limitTop) {
                            newY = limitTop;
                        }
                        else if (newY > limitBottom) {
                            newY = limitBottom;
                        }

                        this.setTranslationX(newX);
                        this.setTranslationY(newY);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.setScaleX(1.0F);
                    this.setScaleY(1.0F);
                    break;
            }

            // The event still goes to the children, so the buttons see the release and decide from
            // scaleFlag whether to act.
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * The strategy number is stored as the view's tag; strategyChange and the initial selection
     * read it back.
     */
    private void onTapStrategyBtn(View view, final int battleType) {
        view.setTag(battleType);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!strategyWindow.scaleFlag) {
                    final int type = (int) v.getTag();
                    strategyChange(type);
                }
            }
        });
    }

    /**
     * Highlights the chosen button (alpha 1.0), dims the others to 0.5, shows the name from the
     * string resource named "battle_auto_type" plus the number, and stores the choice in
     * tetMy.autoType.
     */
    private void strategyChange(int battleType) {
        for(TETImgView view : strategyBtnList) {
            int type = (int) view.getTag();
            float alpha = (type == battleType) ? 1.0F : 0.5F;
            view.setAlpha(alpha);
        }

        int strategyID = getStrId("battle_auto_type" + battleType);
        strategyLabel.setText(getResources().getString(strategyID));

        // The window must redraw itself, since its onDraw is what paints the label.
        strategyWindow.invalidate();

        // 戦略設定
        tetMy.autoType = battleType;
    }

    private void onTapStrategyClose(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!strategyWindow.scaleFlag) {
                    // A drag that ends on the close button doesn't close the window.
                    strategyWindow.setVisibility(INVISIBLE);
                }
            }
        });
    }

    /**
     * Loads the bar images once and sets them on every unit's parameter gauges: player units get
     * one first-segment image and other units another, while support and item segments share one
     * each. The check looks only at tetMy, so each unit in tetUnitData must have run
     * paramGaugeInit by then.
     */
    public void loadBitmap() {
        if (tetMy.statusParamGaugeArr != null) {
            Bitmap bmp = loadBitmap("my_status_bar");
            Bitmap bmp2 = loadBitmap("enemy_status_bar");
            Bitmap bmp3 = loadBitmap("ouen_status_bar");
            Bitmap bmp4 = loadBitmap("item_status_bar");

            for (final TETDataUnit unit : tetUnitData) {
                for (TETGauge gauge : unit.statusParamGaugeArr) {
                    gauge.setBmpGauge1(unit.isPlayer() ? bmp : bmp2);
                    gauge.setBmpGauge2(bmp3);
                    gauge.setBmpGauge3(bmp4);
                }
            }
        }

        if (timeUpGauge != null) {
            Bitmap bmp = loadBitmap("time_bar");
            timeUpGauge.setBmpGauge1(bmp);
        }
    }

    @Override
    public void doRelease() {

    }

    protected void addView() {}
    public abstract void upDateCmdBtn();
    public abstract void upDateStatusArea();
}
