/*
 * Runs a timed cooperative mission cycle against the boss: idle, active (four marks placed on the
 * stage for players to touch), then result (an effect scaled by how many players succeeded).
 * Host-side update logic does not change state in place; it packs a command with setCmd, puts it
 * at the front of the battle's command list, and doCmd later decodes it and runs the matching
 * doCmdState method. upDate checks mark hits on every call but moves the state machine forward
 * only when the elapsed whole second changes. setInstance must run first, and initView must run
 * before loadBitmap and any drawing.
 */
package jp.peldavio.actionboss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Random;

import jp.peldavio.tet.TETBitmap;
import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETLabel;

public class GameMission {

    private BattleActivity activity;
    private ViewStage viewStage;
    private GameBattle battle;
    private DataUnit boss;

    private int missionState; // 0=待機 1=ミッション発生中 2=結果発動中
    /**
     * Last elapsed second that was processed, so each state handler runs once per second.
     */
    private int elapsedSecSave;
    /**
     * Update count at the last state change; elapsed seconds are counted from it.
     */
    private int missionStartCont;
    /**
     * Length of the current phase in seconds: 25 while active, 4 for a result, longer after a
     * defense-down or freeze result.
     */
    private int missionSec;
    private int missionType;
    /**
     * First column for the marks, drawn from 0 to 39.
     */
    private int missionCol;
    /**
     * Number of players who found a mark, carried in the result command.
     */
    private int successUnit;

    private RectF windowRect;
    private Paint windowPaint;
    private boolean windowDrawFlag;
    private TETBitmap iconBmp;
    private TETLabel iconLabel;
    private TETLabel labelMsg1;
    private TETLabel labelMsg2;
    private TETLabel labelTime;
    /**
     * Four marks, drawn only while markDrawFlag is set, which is during the active phase.
     */
    private Mark[] markArr;
    private boolean markDrawFlag;

    /**
     * The activity must already hold boss, viewStage and battle, because they are cached here and
     * used by every other method.
     */
    void setInstance(Context _activity) {
        activity = (BattleActivity)_activity;
        boss = activity.boss;
        viewStage = (ViewStage) activity.viewStage;
        battle = (GameBattle)activity.battle;
    }

    /**
     * Sound, flash and effects play on every device, but only the host changes HP. For example, 3
     * successes give a rate of 0.21 of the boss's HP.
     */
    private void doDmg(int unitCount) {
        if (unitCount <= 0) { return; }

        boss.setMotionDmg();
        activity.sound.playSE(20, 1);
        viewStage.effect.setEffExplosion(boss);
        viewStage.screenFlashFront(10, Color.RED, 200);

        if (activity.isHost()) {
            float rate = dmgRate(unitCount);
            battle.setDmgHpRate(boss, boss, rate);
        }
    }

    /**
     * Extends the result phase to 4 + 3 per success, so 2 successes give 10 seconds. Defense drops
     * to one sixth by integer division until doCmdState0 restores defaultDef.
     */
    private void doDefDown(int unitCount) {
        if (unitCount <= 0) { return; }
        boss.setMotionDmg();
        missionSec = 4 + (3 * unitCount);
        boss.def = boss.defaultDef / 6;
        activity.viewGamePad.upDateStatusArea();
        activity.sound.playSE(17, 1);
        viewStage.effect.setEffDown(boss);
        viewStage.screenFlashFront(10, Color.BLUE, 200);
    }

    /**
     * The freeze lasts 5 + 3 per success seconds. Only the host sets stFreeze, and doCmdState0
     * clears it.
     */
    private void doFreeze(int unitCount) {
        if (unitCount <= 0) { return; }
        missionSec = 5 + (3 * unitCount);
        activity.sound.playSE(18, 1);
        viewStage.effect.setEffStop(boss);
        viewStage.screenFlashFront(10, Color.YELLOW, 200);

        if (activity.isHost()) { boss.stFreeze = 1; }
    }

    /**
     * Every player unit gets the visual, but the shield count grows only for this device's own
     * unit or, on the host, CPU units, by the number of successes.
     */
    private void doShield(int unitCount) {
        if (unitCount <= 0) { return; }
        activity.sound.playSE(10, 1);
        viewStage.screenFlashFront(10, Color.BLUE, 200);

        for (DataUnit unit : activity.playerData) {
            viewStage.effect.setEffDef(unit);
            if(!unit.isMy && !(activity. isHost() && unit.isCpu)) { continue; }
            unit.shield = unit.shield + unitCount;
        }
    }

    /**
     * A unit with missionSuccess above 0 found mark index missionSuccess - 1, and that mark is
     * hidden locally, so a mark found by any player disappears here too. Units not yet successful
     * and controlled here are tested against visible marks. A hit stores i+1, so 0 keeps meaning
     * none. The loop does not stop at a hit, so with overlapping marks the last index wins and the
     * sound plays once per overlap.
     */
    private void hitMark() {
        for (DataUnit unit : activity.playerData) {
            int sCont = unit.missionSuccess;
            if(sCont > 0) {
                sCont--;
                if (sCont < markArr.length) {
                    markArr[sCont].hidden = true;
                }
            } else if(unit.isMy || (activity. isHost() && unit.isCpu)) {
                RectF ur = unit.hitRect();
                for (int i = 0; i < markArr.length; i++) {
                    Mark mark = markArr[i];
                    if (mark.hidden) { continue; }
                    RectF mr = mark.getDrawRect();
                    if(!RectF.intersects(ur, mr)) { continue; }
                    activity.sound.playSE(11);
                    unit.missionSuccess = i+1;
                }
            }
        }
    }

    private void setCmdState0(int nowCount) {
        setCmd(0, 0, 0, nowCount);
    }

    /**
     * Clears success only for units this device controls, lifts the freeze on the host, restores
     * the boss's defense, hides marks and restarts the idle timer that upDateState0 counts from.
     */
    private void doCmdState0(int nowCount) {
        boolean isHost = activity. isHost();
        for (DataUnit   unit : activity.playerData) {
            if(unit.isMy || (isHost && unit.isCpu)) {
                unit.missionSuccess = 0;
            }
        }
        if (isHost) {  boss.stFreeze = 0; }
        boss.def = boss.defaultDef;
        activity.viewGamePad.upDateStatusArea();

        missionState = 0;
        markDrawFlag = false;
        missionStartCont = nowCount;
    }

    private void setCmdState1(int missionType, int missionCol, int nowCount) {
            setCmd(1, missionType, missionCol, nowCount);
    }

    /**
     * An active mission always lasts 25 seconds.
     */
    private void doCmdState1(int missionType, int missionCol, int nowCount) {
        missionState = 1;
        this.missionType = missionType;
        this.missionCol = missionCol;
        missionStartCont = nowCount;
        missionSec = 25;
        changeView();
    }

    private void setCmdState2(int missionType, int successUnit, int nowCount) {
            setCmd(2, missionType, successUnit, nowCount);
    }

    /**
     * missionSec is set to 4 before the switch so that doDefDown or doFreeze can lengthen it.
     * changeView runs last so the window text sees the new successUnit and missionSec.
     */
    private void doCmdState2(int missionType, int successUnit, int nowCount) {
        missionState = 2;
        this.missionType = missionType;
        this.successUnit = successUnit;
        missionStartCont = nowCount;
        missionSec = 4;
        switch(missionType) {
            case 0:
                doDmg(successUnit);
                break;
            case 1:
                doDefDown(successUnit);
                break;
            case 2:
                doFreeze(successUnit);
                break;
            case 3:
                doShield(successUnit);
                break;
        }
        changeView();
    }

    /**
     * Packs the command into userIdx as state + type*10 + count*100. For example, state 2, type 1
     * and 3 successes give 312. State and type must stay below 10 to decode correctly. Index 0
     * puts it at the front of the list.
     */
    private void setCmd(int state, int missionType, int systemCount, int nowCount) {
        TETDataCmd cmd = new TETDataCmd();
        cmd.kind = 90;
        cmd.userIdx = state + missionType * 10 + systemCount * 100;
        cmd.targetIdx = nowCount;
        battle.gameCommand.cmdList.add(0, cmd);
    }

    /**
     * Inverse of setCmd: 312 gives state 2, type 1 and count 3. For state 1 the count slot carries
     * missionCol instead of a success count.
     */
    void doCmd(TETDataCmd cmd) {
        int state = cmd.userIdx % 10;
        int missionType = cmd.userIdx % 100 / 10;
        int systemCount = cmd.userIdx / 100;
        int nowCount = cmd.targetIdx;

        switch(state) {
            case 0: doCmdState0(nowCount); break;
            case 1: doCmdState1(missionType, systemCount, nowCount); break;
            case 2: doCmdState2(missionType, systemCount, nowCount); break;
        }
    }

    void upDate() {
        // Once the boss is dead, any running mission falls back to idle and nothing else runs.
        if (boss.isDeath()) {
            if (missionState != 0) {
                setCmdState0((int)battle.upDateCount);
            }
            return;
        }

        // Counts 24 updates per second; for example, 60 updates after the start gives second 2.
        int elapsedSec = (int) ((battle.upDateCount - missionStartCont) / 24);
        if (markDrawFlag) {  hitMark(); }

        if (elapsedSecSave == elapsedSec) { return; }
        elapsedSecSave = elapsedSec;
        switch(missionState) {
            case 0: upDateState0(elapsedSec); break;
            case 1: upDateState1(elapsedSec); break;
            case 2: upDateState2(elapsedSec); break;
        }
    }

    /**
     * Host only. After at least 7 idle seconds, every third second has a 1-in-6 chance of starting
     * a mission with a random type from 0 to 3 and a column from 0 to 39.
     */
    private void upDateState0(int elapsedSec) {
        if(!activity. isHost()) { return; }
        if(elapsedSec < 7) { return; }
        if (elapsedSec % 3 != 0 ) { return; }

        Random r = new Random();
        if (r.nextInt(6) != 0)   { return; }
        setCmdState1(r.nextInt(4), r.nextInt(40), (int)battle.upDateCount);
    }

    /**
     * Shows the countdown until the phase ends. Then the window is hidden everywhere, and the host
     * counts units that found a mark and issues the result command.
     */
    private void upDateState1(int elapsedSec) {
        if (elapsedSec < missionSec) {
            labelTime.setText(timeTextGet(elapsedSec));
            return;
        }
        windowDrawFlag = false;
        if (activity. isHost()) {
            int systemCount = 0;
            for (DataUnit unit : activity.playerData) {
                if (unit.missionSuccess > 0) { systemCount++; }
            }
            setCmdState2(missionType, systemCount, (int) battle.upDateCount);
        }
    }

    /**
     * The result window hides after 4 seconds, but the timer label keeps counting until
     * missionSec, which is longer for defense-down and freeze. Then the host returns to idle.
     */
    private void upDateState2(int elapsedSec) {
        if (windowDrawFlag) {
            if (elapsedSec >= 4) {
                windowDrawFlag = false;
            }
        }

        if (elapsedSec < missionSec) {
            labelTime.setText(timeTextGet(elapsedSec));
            return;
        }

        if (activity. isHost()) {
            setCmdState0((int)battle.upDateCount);
        }
    }

    /**
     * Draws nothing while idle. The time label stays visible through the whole active and result
     * phases, even after the window is hidden.
     */
    void drawCanvas(Canvas canvas) {
        if (missionState == 0) { return; }

        if (windowDrawFlag) {
            canvas.drawRoundRect(windowRect, 20,20,windowPaint);
            iconBmp.drawCanvas(canvas);
            iconLabel.drawCanvas(canvas);
            labelMsg1.drawCanvas(canvas);
            labelMsg2.drawCanvas(canvas);
        }

        labelTime.drawCanvas(canvas);
    }

    void drawCanvasMark(Canvas canvas) {
        if (markDrawFlag) {
            for (Mark mark : markArr)  {
                if(!mark.hidden) { mark.drawCanvas(canvas); }
            }
        }
    }

    /**
     * Builds the window, icon and labels at fixed screen positions. Marks are 16*9 = 144 wide, the
     * same 144 cell size markPosSet uses to place them.
     */
    void initView() {
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pt.setColor(Color.argb(120,255,255,255));
        windowPaint = pt;

        RectF rc = new RectF();
        rc.set(290, 435, 1150, 625);
        windowRect = rc;

        TETBitmap bmp = new TETBitmap();
        bmp.setSize(130, 130);
        bmp.setPos(340, 465);
        iconBmp = bmp;

        // alignment: 0=左寄せ 1=中央
        TETLabel label = new TETLabel();
        label.paint = TETLabel.createPaint(30,Color.WHITE );
        label.paintStroke = TETLabel.createPaintStroke(30,Color.BLACK, 7);
        label.alignment = 1;
        label.setPos(405, 540);
        iconLabel = label;

        label = new TETLabel();
        label.paint = TETLabel.createPaint(45,Color.WHITE );
        label.paintStroke = TETLabel.createPaintStroke(45,Color.BLACK, 8);
        label.alignment = 0;
        label.setPos(550, 495);
        labelMsg1 = label;

        label = new TETLabel();
        label.paint = TETLabel.createPaint(45,Color.WHITE );
        label.paintStroke = TETLabel.createPaintStroke(45,Color.BLACK, 8);
        label.alignment = 0;
        label.setPos(550, 565);
        labelMsg2 = label;

        label = new TETLabel();
        label.paint = TETLabel.createPaint(34,Color.WHITE );
        label.paintStroke = TETLabel.createPaintStroke(34,Color.BLACK, 7);
        label.alignment = 1;
        label.setPos(720, 404);
        labelTime = label;

        Mark[] markArr = new Mark[4];
        for(int i=0; i<markArr.length; i++) {
                Mark mark = new Mark();
                int BEISU = 9; //ミッションマークのサイズ
                int size = 16 * BEISU;
                mark.setSize(size, size);
                markArr[i] = mark;
         }
         this.markArr = markArr;
    }

    /**
     * Loads four images shared by the icon and every mark; each one picks its image by
     * missionType.
     */
    public void loadBitmap() {
        Bitmap[] bmpArr = viewStage.loadArrBitmap("mission", 4);
        iconBmp.setBitmap(bmpArr);
        for (Mark mark : markArr)  { mark.setBitmap(bmpArr); }
    }

    /**
     * Called on entering active or result; marks are placed and shown only for the active phase.
     */
    private void changeView() {
        iconBmp.setBmpIdx(missionType);
        iconLabel.setText(iconTextGet(missionType));
        labelMsg1.setText(msg1Get());
        labelMsg2.setText(msg2Get());
        labelTime.setText("");
        windowDrawFlag = true;
        if(missionState == 1) {
            markPosSet();
            markDrawFlag = true;
        } else {
            markDrawFlag = false;
        }
    }

    /**
     * Columns are spaced 10 apart from missionCol and wrap at 40, so a start of 35 gives 35, 5,
     * 15, 25. Up to eight candidate rows of at least 8 are tried from gameSetting, taking the
     * first with no block. If all eight are taken, row 5 is used. Cells convert to pixels at 144
     * each.
     */
    private void markPosSet() {
        int stageColLen = activity.gameSetting;
        int colStart = missionCol;

        for(int i=0; i<markArr.length; i++) {
            int col = 10*i + colStart;
            if( col >= 40) { col = col % 40; }

            int height = 25 - (viewStage.groundHeightData[col] + 2); //ブロック込の高さ

            int row = 0;
            for(int j=0; j<8; j++) {
                row = 8 + (stageColLen-j) % (height-8); //5 以上にセット
                if( viewStage.blockGet(row, col) == null) { break; }
                if( j == 7) { row = 5; }
            }
            float px = col*144;
            float py = row*144;
            Mark mark = markArr[i];
            mark.setPos(px, py);
            mark.setBmpIdx(missionType);
            mark.hidden = false;
        }
    }

    private String msg1Get() {
        switch(missionState) {
            case 1: return "← を探せ！";
            case 2:
                if (successUnit == 0) {
                    return "ミッション失敗...";
                } else {
                    return "" + successUnit + "人 成功！";
                }
            default: return "";
        }
    }

    /**
     * A failed result leaves this line blank. The damage text repeats dmgRate; for example, maxHp
     * 10000 with 2 successes shows 1600.
     */
    private String msg2Get() {
        if(missionState == 2) {
            if (successUnit == 0) { return "";}
        }

        switch(missionType) {
            case 0:
                if (missionState == 1) {
                    return "成功でボスに大ダメージ";
                }  else {
                    return "ボスに" + ((int) ((float) boss.maxHp * dmgRate(successUnit))) +
                            "ダメージ！";
                }
            case 1:
                if (missionState == 1) {
                    return "成功でボスの防御力ダウン";
                }  else {
                    return "ボスの防御力が下がった！";
                }
            case 2:
                if (missionState == 1) {
                    return "成功でボスがフリーズ";
                }  else {
                    return "ボスがフリーズした！";
                }
            case 3:
                if (missionState == 1) {
                    return "成功で味方にシールド効果";
                }  else {
                    return "味方にシールド[" + successUnit + "] が付与された！";
                }
            default: return "";
        }
    }

    /**
     * Blank for a failed result or a damage result, which has no lasting effect to count down.
     * Otherwise it shows missionSec minus the elapsed seconds.
     */
    private String timeTextGet(int elapsedSec) {
        if(missionState == 2) {
            if (successUnit == 0) { return "";}
            if(missionType == 0) { return ""; }
        }
        int sec = missionSec - elapsedSec;
        switch(missionState) {
            case 1: return "ミッション発生中！残り " + sec + "秒";
            case 2:
                if(missionType == 1) {
                    return "ボスの防御ダウン中！残り " + sec + "秒";
                } else if(missionType == 2) {
                    return "ボスがフリーズ中！残り " + sec + "秒";
                } else {
                    return "";
                }
            default: return "";
        }
    }

    /**
     * 6% of max HP plus 5% per success, so 4 successes give 26%.
     */
    private float dmgRate(int unitCount) { return 0.06f + (0.05f * (float)unitCount); }

    private String iconTextGet(int missionType) {
        switch (missionType) {
            case 0: return "ダメージ連携";
            case 1: return "防御ダウン連携";
            case 2: return "フリーズ連携";
            case 3: return "シールド連携";
            default: return "";
        }
    }

    /**
     * An image with a flag that hitMark sets once a player finds it and markPosSet clears.
     */
    private class Mark extends TETBitmap {
        boolean hidden;
    }
}
