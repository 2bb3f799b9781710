/*
 * Runs a two-unit battle. It holds both units' state, turns chosen commands into frame-by-frame
 * animation steps, grows the gauges and the time limit, and draws the units, bars and status
 * icons. Commands collect in commandList, filled by cpuAutoCommand in CPU matches. upDateBattle
 * takes them off, sends pairs from different units through setSimMotion, and setMotion expands
 * each command into a per-unit queue in mMotionList. Each frame upDate advances the head of each
 * queue through doMotion and then runs any knockout slides. Setup order is the constructor,
 * initUnit, setStatus or initCpu for each unit, and then initStatusBar and initActionVal, which
 * read the stats set before them.
 */
package jp.peldavio.realtimebattle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.peldavio.tet.TETViewLoading;

public class GameUnit {
    //画像サイズ
    private static final int SHIELD_WIDTH = 108;
    /**
     * Sizes are in layout units, not pixels; initData multiplies them by mScaleX/mScaleY to build
     * the scaled bitmaps.
     */
    private static final int SHIELD_HEIGHT = 138;
    private final static int SHIELD2_WIDTH = 110;
    private final static int SHIELD2_HEIGHT = 210;
    private static final int ICON_SIZE = 34;

    //モーションの種類とアニメーションカウント
    private static final int MOTION_MOVE = 0;
    /**
     * These values serve both as command kinds and as animation-step kinds in mMotionList, and
     * setMotion maps one to the other. For example, a command of kind 1 becomes a MOTION_DEF step,
     * and kind 7 plays a MOTION_ATK step after moving to the middle.
     */
    private static final int MOTION_ATK = 1;
    private static final int MOTION_DEF = 2;
    private static final int MOTION_HEAL = 3;
    private static final int MOTION_CHRG = 4;
    private static final int MOTION_SKL = 5;
    private static final int MOTION_WAIT = 6;
    private static final int MOTION_CANCEL = 7;
    private static final int MOTION_END = 8;
    /**
     * Frames per animation step: doMotion counts unit.motionCount down from 12, so sprite flips,
     * sounds and hits fire at fixed counts such as 11, 8, 6, 4 and 2.
     */
    private static final int MOTION_COUNT = 12;
    /**
     * Frame count of the knockout slide. draw rotates the fallen sprite by (9 - deathMotionCount)
     * * 10 degrees, so it reaches 90 degrees when the count hits 0.
     */
    private static final int DEATH_MOTION_COUNT = 9;

    //CPUコマンド設定の待機カウント
    private static final int CPU_WAIT_COUNT = 60;

    //行動力・必殺ゲージの最大値と増加量
    static final int MAX_ACT_VAL = 1000;
    static final int MAX_SKL_VAL = 1000;
    /**
     * Base gauge gain per tick, multiplied by each unit's clamped dex share in initActionVal; the
     * ON_ value replaces it when cpuBattle is false.
     */
    static final float MAX_ACT_VAL_PLUS = 70.0f;
    static final float ON_MAX_ACT_VAL_PLUS = 150.0f;
    /**
     * Special gauge gain per host tick in upDateVal: 3 against the CPU and 6 online, times 6 with
     * sklSpdUp. At 3 per tick, an empty gauge fills 1000 in 334 ticks.
     */
    static final float SKL_VAL_PLUS = 3.0f;
    static final float ON_SKL_VAL_PLUS = 6.0f;

    //敵ステータス
    private int CPU_ATK;
    /**
     * The CPU base stats are read from the player's status string in setStatus, only when the
     * opponent has no user id, and initCpu adds random offsets to them.
     */
    private int CPU_DEF;
    private int CPU_DEX;

    /**
     * Almost every side effect (log, effects, damage numbers, items, sounds, scene change) goes
     * through this view rather than being done here.
     */
    private BattleView mView;
    private BattleActivity mActivity;
    private Resources mRes;

    //各種サイズの変数
    private float mScaleX;
    /**
     * Every draw position is a layout coordinate multiplied by these factors.
     */
    private float mScaleY;

    //キャラデータ
    DataUnit unitData[] = new DataUnit[2];

    //それぞれが実行する行動の配列
    List<DataAction> commandList = new ArrayList<>();
    /**
     * Holds one queue per unit index, created in initData. doMotion only ever runs element 0 of
     * each queue, so the two units animate side by side while each unit's own steps play strictly
     * in order.
     */
    List<List<DataAction>> mMotionList = new ArrayList<>();
    /**
     * Holds one entry per knocked-out unit; checkDeath adds entries and deathMotion drains them.
     */
    List<DataAction> deathList = new ArrayList<>();
    /**
     * Entries are never removed; winMotion keeps cycling them until the scene changes.
     */
    List<DataAction> winList = new ArrayList<>();

    /**
     * Counts the frames after both queues have emptied. upDate returns early three times (the
     * count goes 1, 2, 3) and clears the turn on the fourth call.
     */
    private int mMotionEndWaitCount;
    private boolean mMotionEndFlag;

    //必殺バー
    private LibImg mSklBarEff;
    /**
     * The bar and its label show only unit 0's special gauge.
     */
    private LibBar mSklBar;
    private LibFrameText mSklBarLabel;

    //必殺バーエフェクトの点滅カウント
    private int mSklBarEffCount;

    //防御シールド
    private Bitmap[] mShieldImg = new Bitmap[2];
    /**
     * In each pair, index 0 is the scaled image and index 1 is its mirror, picked by unit.idx in
     * draw so the shield faces the right way for each side.
     */
    private Bitmap[] mShield2Img = new Bitmap[2];

    //アイコン画像
    private Bitmap[] mIconImgDark;
    private Bitmap[] mIconImgPoison;
    private Bitmap[] mIconImgRat;
    private Bitmap[] mIconImgRevive;
    private Bitmap mIconImgHp;
    private Bitmap mIconImgAct;
    private Bitmap mIconImgSkl;

    //残り時間バー
    private static final int TIME_RIMIT = 1200;
    /**
     * Counts down by one per host tick in upDateVal, so a match lasts 1200 ticks; timeRimitPercent
     * is derived from it.
     */
    private int mTimeRimit = TIME_RIMIT;
    private LibBar mTimeBar;
    private LibFrameText mTimeBarLabel;

    //バフデバフバー
    private LibText mStatusBarLabel[];

    //防御シールドの描画用
    private Paint mShieldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Ensures upDateAct closes the message box only once, the first time any unit's gauge is full.
     */
    private boolean mFirstChatCloseFlag;

    //CPU設定時の待機時間に使うカウンタ
    private int cpuWaitCount;

    //オンライン対戦時に自分がホストかの判定
    boolean hostFlag;

    //オンライン対戦で両者が攻撃予約した際に同時発動の対象となるものかの判定に使うカウント回数
    private int mSimWaitCount;
    /**
     * Used online only: it is set while a lone command waits for the opponent's near-full gauge,
     * and onlineUpDate then adds one to mSimWaitCount per tick. CPU matches increment the count
     * directly in upDateBattle.
     */
    private boolean mSimWaitFlag;

    /**
     * True from setMotion until upDate clears the turn. While it is set, gauges do not grow, no
     * new command is dispatched, and the act bars are hidden.
     */
    boolean battleActFlag;
    /**
     * Stays false until the first command plays. Until then upDateVal gives every unit a flat
     * gauge gain of 25 (CPU) or 45 (online) instead of the dex-based rate.
     */
    boolean firstBattleActFlag;
    boolean cpuBattle;
    boolean gameEndFlag;
    boolean timeUpFlag;
    boolean sklBarEffFlag;
    /**
     * Remaining time as an integer percentage; upDateVal judges the match by HP once it reaches 0.
     */
    int timeRimitPercent = 100;
    int myResultId;
    int myWinPoint;

    /**
     * Copies the view's activity, resources and scales first, because initData uses them to build
     * the shared bars, shields and icons. The units themselves are created later by initUnit.
     */
    public GameUnit(BattleView view) {
        mView = view;
        mActivity = mView.activity;
        mRes = mView.resources;
        mScaleX = mView.scaleX;
        mScaleY = mView.scaleY;
        initData();
    }

    /**
     * Per-frame animation step. After the game ends only the winner's loop runs. CPU matches also
     * grow the gauges here when no turn is playing, while online matches do that in onlineUpDate.
     */
    public void upDate() {
        if (gameEndFlag) {
            winMotion();
            return;
        }

        // Both queues emptied on an earlier frame. After the short wait, the turn's leftovers are
        // cleared so a new command can be dispatched.
        if (mMotionEndFlag) {
            if (mMotionEndWaitCount < 3) {
                mMotionEndWaitCount++;
                return;
            }

            // Resetting patternNum puts both sprites back on frame 0, and a null cmdLabel text
            // stops draw from showing the last command's name.
            mMotionEndWaitCount = 0;
            for (int idx = 0; idx < 2; idx++) {
                DataUnit unit = unitData[idx];
                unit.patternNum = 0;
                unit.cmdLabel.text = null;
            }
            mView.log.setLine();
            // Any command queued while the turn played is dropped, so a unit has to choose again
            // after every turn.
            commandList.clear();
            battleActFlag = false;
            mMotionEndFlag = false;
        }

        //モーションを実行
        for (List<DataAction> motionList : mMotionList) {
            if (motionList.size() > 0) {
                DataAction motion = motionList.get(0);
                doMotion(motion);
            }
        }
        // Runs every frame, even between turns, because revive and game-end checks happen when a
        // knockout slide finishes.
        deathMotion();

        if (cpuBattle) {
            if (!battleActFlag) {
                upDateVal();
            }
        }
    }

    /**
     * Online counterpart of the gauge part of upDate. It also ages the simultaneous-action wait
     * while mSimWaitFlag is set, so upDateBattle's hold ends after 5 ticks.
     */
    public void onlineUpDate() {
        if (!battleActFlag) {
            upDateVal();
            if (mSimWaitFlag) {
                mSimWaitCount++;
            }
        }
    }

    /**
     * Draws each unit in index order, then the shared special gauge, time bar and stat labels.
     * Every x is offset by the view's shake and every coordinate is multiplied by the scale.
     */
    public void draw(Canvas canvas) {
        float shakeX = mView.shakeX;

        for (DataUnit unit : unitData) {
            float posX = unit.pos.x + shakeX;
            float posY = unit.pos.y;

            if (!unit.deathFlag) { //通常
                //立ち絵
                canvas.drawBitmap(unit.chrImg[unit.patternNum],
                        posX * mScaleX, posY * mScaleY, null);

                //防御効果キャラクター
                if (unit.shield == 1) {
                    // Shield level 1 is drawn at x+5 for unit 0 and x+95 for unit 1 (idx * 90 +
                    // 5), 65 units below the sprite's top.
                    float shieldX = posX + (unit.idx * (90) + 5);
                    float shieldY = posY + 65;
                    canvas.drawBitmap(mShieldImg[unit.idx],
                            shieldX * mScaleX, shieldY * mScaleY, mShieldPaint);

                } else if (unit.shield == 2) {
                    // Level 2 uses the taller image at x-5 for unit 0 and x+105 for unit 1.
                    float shieldX = posX + (unit.idx * (SHIELD2_WIDTH) - 5);
                    float shieldY = posY + 22;
                    canvas.drawBitmap(mShield2Img[unit.idx],
                            shieldX * mScaleX, shieldY * mScaleY, mShieldPaint);
                }

                //ステータスアイコンを表示
                float iconX = 590 - unit.idx * 560 + shakeX;
                // Icons start at x 590 for unit 0 and x 30 for unit 1, and the x moves right by
                // ICON_SIZE only after an icon is drawn, so absent statuses leave no gap. In each
                // pair the first flag wins over the second.
                float iconY = 710;

                if (unit.dark) {
                    canvas.drawBitmap(mIconImgDark[0],
                            iconX * mScaleX, iconY * mScaleY, null);
                    iconX += ICON_SIZE;
                } else if (unit.dark2) {
                    canvas.drawBitmap(mIconImgDark[1],
                            iconX * mScaleX, iconY * mScaleY, null);
                    iconX += ICON_SIZE;
                }

                if (unit.poison) {
                    canvas.drawBitmap(mIconImgPoison[0],
                            iconX * mScaleX, iconY * mScaleY, null);
                    iconX += ICON_SIZE;
                } else if (unit.poison2) {
                    canvas.drawBitmap(mIconImgPoison[1],
                            iconX * mScaleX, iconY * mScaleY, null);
                    iconX += ICON_SIZE;
                }

                if (unit.rat) {
                    canvas.drawBitmap(mIconImgRat[0],
                            iconX * mScaleX, iconY * mScaleY, null);
                    iconX += ICON_SIZE;
                } else if (unit.rat2) {
                    canvas.drawBitmap(mIconImgRat[1],
                            iconX * mScaleX, iconY * mScaleY, null);
                    iconX += ICON_SIZE;
                }

                if (unit.revive) {
                    canvas.drawBitmap(mIconImgRevive[0],
                            iconX * mScaleX, iconY * mScaleY, null);
                    iconX += ICON_SIZE;
                } else if (unit.revive2) {
                    canvas.drawBitmap(mIconImgRevive[1],
                            iconX * mScaleX, iconY * mScaleY, null);
                    iconX += ICON_SIZE;
                }

                if (unit.hpHeal) {
                    canvas.drawBitmap(mIconImgHp,
                            iconX * mScaleX, iconY * mScaleY, null);
                    iconX += ICON_SIZE;
                }

                if (unit.actSpdUp) {
                    canvas.drawBitmap(mIconImgAct,
                            iconX * mScaleX, iconY * mScaleY, null);
                    iconX += ICON_SIZE;
                }

                if (unit.sklSpdUp) {
                    canvas.drawBitmap(mIconImgSkl,
                            iconX * mScaleX, iconY * mScaleY, null);
                }
            } else { //戦闘不能
                // The fallen sprite turns about its top-left corner and moves in an arc. With s =
                // 9 - deathMotionCount, the rotation is 10s degrees, x moves by 35s, and y rises
                // by up to 45 before drifting down by 2.4s. At s = 9, unit 0 ends at 90 degrees,
                // shifted by +315 and +21.6.
                Matrix matrix = new Matrix();

                int rotateAngle = (DEATH_MOTION_COUNT - unit.deathMotionCount) * 10;
                float moveAngleX = (DEATH_MOTION_COUNT - unit.deathMotionCount) * 35;
                float moveAngleY = -(45 - Math.abs(45 - rotateAngle))
                        + (DEATH_MOTION_COUNT - unit.deathMotionCount) * 2.4f;

                // Unit 1 falls the other way. The y arc is computed before the angle is negated,
                // so it still uses the positive angle; at s = 9 it ends at -90 degrees, shifted by
                // -103.5 and +238.5.
                if (unit.idx == 1) {
                    moveAngleX = (DEATH_MOTION_COUNT - unit.deathMotionCount) * -11.5f;
                    moveAngleY = -(45 - Math.abs(45 - rotateAngle))
                            + (DEATH_MOTION_COUNT - unit.deathMotionCount) * 26.5f;
                    rotateAngle = -rotateAngle;
                }

                matrix.postRotate(rotateAngle);
                matrix.postTranslate((posX + moveAngleX) * mScaleX, (posY + moveAngleY) * mScaleY);
                // Always uses frame 0 once knocked out, whatever patternNum was.
                canvas.drawBitmap(unit.chrImg[0], matrix, null);
            }

            //小画像
            unit.miniChrImg.draw(canvas);

            //hp数値
            unit.hpLabel.draw(canvas);

            //行動バー
            if (!battleActFlag) {
                // The act gauge is hidden while a turn plays, because gauges do not grow then.
                unit.actLabel.draw(canvas);
                unit.actBar.draw(unit.actPercent, canvas);
            }

            //hpバー
            unit.hpBar.draw(unit.hpPercent, canvas);

            //名前レベル
            unit.nameLabel.draw(canvas);

            //ステータスバー
            for (int i = 0; i < 3; i++) {
                unit.statusBar[i].draw(0, canvas);

                // The support and item segments are drawn under the same conditions initStatusBar
                // uses to create them, so their null entries are never touched.
                if (unit.ouenKouka[i] > 0) {
                    unit.ouenBar[i].draw(0, canvas);
                }

                if (unit.itemKouka[i] > 0) {
                    unit.itemBar[i].draw(0, canvas);
                }
            }

            //コマンドテキスト
            if (unit.cmdLabel.text != null) {
                unit.cmdLabel.draw(canvas);
            }
        }

        //必殺バー
        DataUnit playerUnit = unitData[0];
        // Only the player's (unit 0) special gauge is ever drawn.
        mSklBar.draw(playerUnit.sklPercent, canvas);
        mSklBarLabel.draw(canvas);

        //必殺点滅エフェクト
        if (mSklBarEffCount > 0) {
            // upDateSkl sets the count to 30. Each frame the count falls first, so the alpha fades
            // from 245 (29 * 5 + 100) down to 100 on the last frame.
            mSklBarEffCount--;
            mSklBarEff.paint.setAlpha(mSklBarEffCount * 5 + 100);
            mSklBarEff.draw(canvas);
        }

        //制限時間
        mTimeBar.draw(timeRimitPercent, canvas);
        mTimeBarLabel.draw(canvas);

        //バフ＆デバフ
        for (int i = 0; i < 3; i++) {
            mStatusBarLabel[i].draw(canvas);
        }
    }

    /**
     * Dispatches at most one command, or one simultaneous pair, per call, and only between turns.
     * A command from a knocked-out unit is discarded. When the other unit's gauge is almost full,
     * a lone command is held for a while so a reply can arrive and pair with it.
     */
    public void upDateBattle() {
        if (!battleActFlag) {
            if (!mMotionEndFlag) {
                if (cpuBattle) {
                    cpuAutoCommand();
                }

                //コマンドリストが空でない場合モーションを実行する
                if (commandList.size() > 0) {
                    LibUDP udp = mView.libUDP;

                    DataAction motion1 = commandList.get(0);
                    // Only the discarded entry is removed; the next call looks at whatever is now
                    // first.
                    if (unitData[motion1.userIdx].deathFlag) {
                        commandList.remove(0);
                        return;
                    }

                    // Only the first two entries are compared. If both belong to the same unit,
                    // the first plays alone and the second is cleared below.
                    if (commandList.size() >= 2) {
                        DataAction motion2 = commandList.get(1);
                        if (motion1.userIdx != motion2.userIdx) {
                            // The list is emptied before setSimMotion, whose setMotion calls mark
                            // the turn as playing.
                            commandList.clear();
                            //相手にコマンドを送信
                            if (!cpuBattle) {
                                udp.sendMotion(motion1, motion2);
                            }
                            setSimMotion(motion1, motion2);
                            return;
                        }
                    }

                    //相手の行動力が満タン間近なら同時発動を待つ
                    int otherIdx = 0;
                    if (motion1.userIdx == 0) {
                        otherIdx = 1;
                    }

                    // The hold ends once the other gauge is 980 or less, or once the wait reaches
                    // 10 calls in CPU matches or 5 onlineUpDate ticks online. setMotion then
                    // resets both the count and the flag.
                    if (unitData[otherIdx].actVal > 980
                            && ((cpuBattle && mSimWaitCount < 10)
                            || (!cpuBattle && mSimWaitCount < 5))) {
                        if (cpuBattle) {
                            mSimWaitCount++;
                        } else {
                            mSimWaitFlag = true;
                        }
                        return;
                    }

                    // Everything after the first entry is dropped together with it.
                    commandList.clear();
                    //相手にコマンドを送信
                    if (!cpuBattle) {
                        udp.sendMotion(motion1);
                    }

                    mView.log.setBattleLog(motion1);
                    setMotion(motion1);
                }
            }
        }
    }

    /**
     * The first call on a step sets it up: the frame count, the per-frame movement, or the wait
     * sound. Each later call advances one frame and fires the step's effects at fixed counts.
     * After the count reaches 0, the next call removes the step, so a step lasts 14 calls in all.
     */
    private void doMotion(DataAction motion) {
        if (!motion.initFlag) {
            motion.initFlag = true;
            DataUnit unit = unitData[motion.userIdx];
            unit.motionCount = MOTION_COUNT;

            if (motion.kind == MOTION_MOVE
                    || motion.kind == MOTION_END) {
                if (motion.kind == MOTION_END) {
                    // Knockouts are checked when the return step begins, which is after the
                    // action's hit frames have already run.
                    checkDeath();
                }

                float baseX = motion.moveX;
                float baseY = motion.moveY;
                unit.movePos.set(baseX, baseY);

                float distanceX = unit.movePos.x - unit.pos.x;
                float distanceY = unit.movePos.y - unit.pos.y;

                // For example, a distance of 120 gives 10 per frame. Counts 11 to 6 then move 19
                // per frame and counts 5 to 0 move 1, which makes 6 * 19 + 6 * 1 = 120: a fast
                // dash, then easing in.
                float moveX = distanceX / MOTION_COUNT;
                float moveY = distanceY / MOTION_COUNT;
                unit.moveDistance.set(moveX * 1.9f, moveY * 1.9f);
                unit.moveDistance2.set(moveX * 0.1f, moveY * 0.1f);
            } else if (motion.kind == MOTION_WAIT) {
                BattleActivity activity = mView.activity;
                activity.playSE(16);
            }
        } else {
            DataUnit unit = unitData[motion.userIdx];

            if (unit.motionCount > 0) {
                unit.motionCount--;

                if (motion.kind == MOTION_MOVE
                        || motion.kind == MOTION_END) {
                    // Flips between frames 0 and 1 three times during a move.
                    if (unit.motionCount == 11 || unit.motionCount == 7
                            || unit.motionCount == 4) {
                        unit.patternNum++;
                        if (unit.patternNum >= 2) {
                            unit.patternNum = 0;
                        }
                    }

                    if (unit.motionCount >= 6) {
                        unit.pos.x += unit.moveDistance.x;
                        unit.pos.y += unit.moveDistance.y;
                    } else {
                        unit.pos.x += unit.moveDistance2.x;
                        unit.pos.y += unit.moveDistance2.y;
                    }

                    // Snaps to the exact target to remove float drift from the twelve additions.
                    if (unit.motionCount == 0) {
                        unit.pos.x = unit.movePos.x;
                        unit.pos.y = unit.movePos.y;
                    }
                } else if (motion.kind == MOTION_ATK) {
                    // Steps the sprite through frames 0 to 4 four times per attack, wrapping from
                    // 5 back to 0.
                    if (unit.motionCount == 11 || unit.motionCount == 8
                            || unit.motionCount == 5 || unit.motionCount == 2) {
                        unit.patternNum++;
                        if (unit.patternNum >= 5) {
                            unit.patternNum = 0;
                        }
                    }

                    // The hit lands at count 4. The sound depends on whether the damage equals the
                    // marker 9999990, and the effect depends on the attacker's rat/rat2 flags.
                    // Only rat is cleared after one hit, so rat2 lasts through further attacks.
                    if (unit.motionCount == 4) {
                        if (unit.rat || unit.rat2) {
                            if (motion.damage == 9999990) {
                                mView.activity.playSE(9);
                            } else {
                                mView.activity.playSE(12);
                            }

                            mView.effect.setEffect(26,
                                    motion.userIdx, motion.targetIdx);
                            unit.rat = false;
                        } else {
                            if (motion.damage == 9999990) {
                                mView.activity.playSE(9);
                            } else {
                                mView.activity.playSE(2);
                            }

                            mView.effect.setEffect(0,
                                    motion.userIdx, motion.targetIdx);
                        }

                        mView.damage.setDamage(motion.targetIdx, motion.damage);
                    }
                } else if (motion.kind == MOTION_DEF) {
                    // Adds the action's damage value to the target's shield level at count 6 and
                    // caps it at 2, so two level-1 actions stack to the maximum.
                    if (unit.motionCount == 11) {
                        mView.effect.setEffect(4,
                                motion.userIdx, motion.targetIdx);
                    } else if (unit.motionCount == 6) {
                        mView.activity.playSE(3);
                        unitData[motion.targetIdx].shield += motion.damage;

                        if (unitData[motion.targetIdx].shield > 2) {
                            unitData[motion.targetIdx].shield = 2;
                        }
                    }
                } else if (motion.kind == MOTION_HEAL) {
                    if (unit.motionCount == 11) {
                        mView.effect.setEffect(5,
                                motion.userIdx, motion.targetIdx);
                    } else if (unit.motionCount == 6) {
                        mView.activity.playSE(4);
                        mView.damage.setDamage(motion.targetIdx, motion.damage);
                    }
                } else if (motion.kind == MOTION_CHRG) {
                    // Adds the action's damage value to the actor's own special gauge, capped at
                    // 1000; setSimMotion sets it to 700 in several pairings.
                    if (unit.motionCount == 11) {
                        mView.effect.setEffect(6,
                                motion.userIdx, motion.targetIdx);
                    } else if (unit.motionCount == 6) {
                        mView.activity.playSE(5);
                        upDateSkl(unit, motion.damage);
                    }
                } else if (motion.kind == MOTION_SKL) {
                    if (unit.motionCount == 11 || unit.motionCount == 8
                            || unit.motionCount == 5 || unit.motionCount == 2) {
                        unit.patternNum++;
                        if (unit.patternNum >= 5) {
                            unit.patternNum = 0;
                        }
                    }

                    // The special plays its effect at count 8 and hits at count 2.
                    if (unit.motionCount == 8) {
                        mView.activity.playSE(10);
                        mView.effect.setEffect(2,
                                motion.userIdx, motion.targetIdx);
                    } else if (unit.motionCount == 2) {
                        if (unit.rat || unit.rat2) {
                            if (motion.damage == 9999990) {
                                mView.activity.playSE(9);
                            } else {
                                mView.activity.playSE(12);
                            }

                            mView.effect.setEffect(26,
                                    motion.userIdx, motion.targetIdx);
                            unit.rat = false;
                        } else {
                            if (motion.damage == 9999990) {
                                mView.activity.playSE(9);
                            } else {
                                mView.activity.playSE(2);
                            }

                            mView.effect.setEffect(0,
                                    motion.userIdx, motion.targetIdx);
                        }

                        // A special removes every shield level on the target before its damage is
                        // applied.
                        unitData[motion.targetIdx].shield = 0;
                        mView.damage.setDamage(motion.targetIdx, motion.damage);
                    }
                } else if (motion.kind == MOTION_CANCEL) {
                    if (unit.motionCount == 11 || unit.motionCount == 7
                            || unit.motionCount == 4) {
                        unit.patternNum++;
                        if (unit.patternNum >= 2) {
                            unit.patternNum = 0;
                        }
                    }

                    // Moves x by 25 per frame for counts 11 to 3 (9 frames) and then 40 the other
                    // way for counts 2 to 0 (3 frames). Unit 0 goes -225 then +120, a net -105;
                    // unit 1 mirrors that. The return step that follows moves it back to basePos.
                    if (unit.motionCount > 2) {
                        int splitX = 50;
                        int centerX = splitX - splitX / 2;
                        unit.pos.x += (unit.idx * splitX - centerX);
                    } else {
                        int splitX = 80;
                        int centerX = splitX - splitX / 2;
                        unit.pos.x += -(unit.idx * splitX - centerX);
                    }
                }
            } else {
                // The count reached zero on an earlier call, so this call retires the step.
                mView.log.addSubList();

                DataUnit myUnit = unitData[0];
                DataUnit enemyUnit = unitData[1];

                if (motion.userIdx == 0) {
                    mMotionList.get(0).remove(0);

                    if (mMotionList.get(0).size() == 0) {
                        //baffdebuff更新
                        mView.itemBox.upDateDebuf(myUnit);
                    }
                } else if (motion.userIdx == 1) {
                    mMotionList.get(1).remove(0);

                    if (mMotionList.get(1).size() == 0) {
                        //baffdebuff更新
                        mView.itemBox.upDateDebuf(enemyUnit);
                    }
                }

                // The turn ends only when both queues are empty, so a paired action waits for the
                // slower unit.
                if (mMotionList.get(0).size() == 0
                        && mMotionList.get(1).size() == 0) {
                    //両者のモーションが終了
                    myUnit.cmdSelectFlag = false;
                    enemyUnit.cmdSelectFlag = false;
                    mMotionEndFlag = true;
                }
            }
        }
    }

    /**
     * Expands one command into animation steps on the actor's queue and always ends with a return
     * to basePos. It also marks a turn as playing and resets the simultaneous-wait state. Kind 0
     * moves next to the foe and strikes, 1 shields in place, 2 steps back and waits, 3 and 4 heal
     * and charge in place, 5 is the special, 6 uses an item, and 7 and 8 are the clash kinds
     * setSimMotion makes.
     */
    public void setMotion(DataAction motion) {
        mView.command.resetCmdTime();

        int kind = motion.kind;
        int userIdx = motion.userIdx;
        int targetIdx = motion.targetIdx;
        int damage = motion.damage;
        DataUnit unit = unitData[userIdx];
        battleActFlag = true;
        firstBattleActFlag = true;
        mSimWaitCount = 0;
        mSimWaitFlag = false;

        String cmdText = mView.command.getCmdText(motion.name);
        // Command labels are centred at x 700 for unit 0 and x 140 for unit 1; item names use x
        // 650 and x 190 (650 - 460).
        float posX = 700 - userIdx * 560;

        if (kind == 6) {
            String itemName = mView.itemBox.getItemName(motion.name);
            unitData[userIdx].cmdLabel.setCenterText(itemName,
                    650 - userIdx * 460, 445);
        } else {
            unitData[userIdx].cmdLabel.setCenterText(cmdText, posX, 445);
        }

        if (kind == MOTION_MOVE) {
            DataAction motionMove = new DataAction();
            motionMove.kind = MOTION_MOVE;
            motionMove.userIdx = userIdx;

            float baseX = userIdx * 390 + 120;
            float baseY = 520;
            motionMove.moveX = baseX;
            motionMove.moveY = baseY;

            mMotionList.get(userIdx).add(motionMove);

            DataAction motionAtk = new DataAction();
            motionAtk.kind = MOTION_ATK;
            motionAtk.userIdx = userIdx;
            motionAtk.targetIdx = targetIdx;
            motionAtk.damage = damage;
            mMotionList.get(userIdx).add(motionAtk);
        } else if (kind == MOTION_SKL) {
            DataAction motionSkl = new DataAction();
            motionSkl.kind = MOTION_SKL;
            motionSkl.userIdx = userIdx;
            motionSkl.targetIdx = targetIdx;
            motionSkl.damage = damage;
            mMotionList.get(userIdx).add(motionSkl);
        } else if (kind == MOTION_ATK
                || kind == MOTION_HEAL
                || kind == MOTION_CHRG) {
            if (kind == MOTION_ATK) {
                // Adds 500 to the gauge directly. The cap of 1000 is applied only on the next
                // upDateAct, which also refreshes actPercent.
                unit.actVal += 500;
            }

            DataAction motionDef = new DataAction();
            if (kind == MOTION_ATK) {
                motionDef.kind = MOTION_DEF;
            } else if (kind == MOTION_HEAL) {
                motionDef.kind = MOTION_HEAL;
            } else if (kind == MOTION_CHRG) {
                motionDef.kind = MOTION_CHRG;
            }

            motionDef.userIdx = userIdx;
            motionDef.targetIdx = targetIdx;
            motionDef.damage = damage;

            mMotionList.get(userIdx).add(motionDef);
        } else if (kind == MOTION_DEF) {
            // Evading gives back 700 gauge points, also uncapped until the next upDateAct.
            unit.actVal += 700;

            DataAction motionMove = new DataAction();
            motionMove.kind = MOTION_MOVE;
            motionMove.userIdx = userIdx;

            float baseX = 610 - userIdx * 590;
            float baseY = 520;
            motionMove.moveX = baseX;
            motionMove.moveY = baseY;
            mMotionList.get(userIdx).add(motionMove);

            DataAction motionWait = new DataAction();
            motionWait.kind = MOTION_WAIT;
            motionWait.userIdx = userIdx;
            mMotionList.get(userIdx).add(motionWait);
        } else if (kind == MOTION_CANCEL) {
            DataAction motionMove = new DataAction();
            motionMove.kind = MOTION_MOVE;
            motionMove.userIdx = userIdx;

            // Clash moves meet near the middle, at x 390 for unit 0 and x 240 for unit 1, before
            // striking.
            float baseX = 390 - userIdx * 150;
            float baseY = 520;
            motionMove.moveX = baseX;
            motionMove.moveY = baseY;
            mMotionList.get(userIdx).add(motionMove);

            DataAction motionAtk = new DataAction();
            motionAtk.kind = MOTION_ATK;
            motionAtk.userIdx = userIdx;
            motionAtk.targetIdx = targetIdx;
            motionAtk.damage = damage;
            mMotionList.get(userIdx).add(motionAtk);
        } else if (kind == MOTION_END) {
            DataAction motionCancel = new DataAction();
            motionCancel.kind = MOTION_CANCEL;
            motionCancel.userIdx = userIdx;
            motionCancel.targetIdx = targetIdx;
            motionCancel.damage = damage;
            mMotionList.get(userIdx).add(motionCancel);
        } else if (kind == 6) {
            int itemId = motion.name;
            // Items queue no animation of their own; only the return step below follows.
            mView.itemBox.useItem(userIdx, targetIdx, itemId, damage);
        }

        //元の位置に戻る移動アクション
        DataAction motionEnd = new DataAction();
        motionEnd.userIdx = userIdx;
        motionEnd.kind = MOTION_END;
        motionEnd.moveX = unitData[userIdx].basePos.x;
        motionEnd.moveY = unitData[userIdx].basePos.y;
        mMotionList.get(userIdx).add(motionEnd);
    }

    //同時発動時のコマンドの組み合わせによる補正 (0:攻撃 1:防御 2:回避 3:回復 4:チャージ 5:必殺)
    public void setSimMotion(DataAction motion1, DataAction motion2) {
        // Changes both commands in place before setMotion expands them, so kinds, damage values or
        // gauges reflect the pairing. Pairs not listed, such as any involving an item, pass
        // through unchanged. motion1 is queued first, but the two queues play in parallel.
        int kind1 = motion1.kind;
        int kind2 = motion2.kind;
        DataUnit unit1 = unitData[motion1.userIdx];
        DataUnit unit2 = unitData[motion2.userIdx];

        // Attack against attack turns both into clash moves (kind 7) with damage times 1.5, except
        // when the damage holds the 9999990 marker.
        if (kind1 == 0 && kind2 == 0) { //攻撃同士
            motion1.kind = 7;
            if (motion1.damage != 9999990) {
                // The compound assignment truncates back to int, so 25 becomes 37, not 37.5.
                motion1.damage *= 1.5f;
            }
            motion2.kind = 7;
            if (motion2.damage != 9999990) {
                motion2.damage *= 1.5f;
            }
        } else if (kind1 == 0 && kind2 == 1) { //攻撃vs防御
            // Gauge bonuses are added directly with no cap; the next upDateAct or upDateSkl call
            // clamps them to 1000.
            unit2.actVal += 400;
            unit2.sklVal += 250;
        } else if (kind1 == 1 && kind2 == 0) { //攻撃vs防御
            unit1.actVal += 400;
            unit1.sklVal += 250;
        } else if (kind1 == 1 && kind2 == 1) { //防御同士
            // For kind 1 the damage value is the shield amount added by the MOTION_DEF step, so
            // doubling 1 gives 2, which is already the cap.
            motion1.damage *= 2;
            motion2.damage *= 2;
            unit1.actVal += 400;
            unit2.actVal += 400;
        } else if (kind1 == 0 && kind2 == 4) { //攻撃vsチャージ
            // The charge amount is fixed at 700 special points whatever the command carried.
            motion2.damage = 700;
        } else if (kind1 == 4 && kind2 == 0) { //攻撃vsチャージ
            motion1.damage = 700;
        } else if (kind1 == 1 && kind2 == 4) { //防御vsチャージ
            unit1.actVal += 400;
            motion2.damage = 700;
        } else if (kind1 == 4 && kind2 == 1) { //防御vsチャージ
            motion1.damage = 700;
            unit2.actVal += 400;
        } else if (kind1 == 4 && kind2 == 4) { //チャージ同士
            motion1.damage = 700;
            motion2.damage = 700;
        } else if (kind1 == 0 && kind2 == 2) { //攻撃vs回避
            // The attacker's damage becomes the 9999990 marker that doMotion checks when the hit
            // lands, and the evader gains gauge points.
            motion1.damage = 9999990;
            unit2.actVal += 200;
            unit2.sklVal += 500;
        } else if (kind1 == 2 && kind2 == 0) { //攻撃vs回避
            motion2.damage = 9999990;
            unit1.actVal += 200;
            unit1.sklVal += 500;
        } else if (kind1 == 1 && kind2 == 2
                || kind1 == 2 && kind2 == 1) { //防御vs回避
            // The same pair of bonuses applies whichever order the two commands arrived in.
            unit1.actVal += 990;
            unit2.actVal += 990;
        } else if (kind1 == 4 && kind2 == 2) { //チャージvs回避
            motion1.damage = 700;
        } else if (kind1 == 2 && kind2 == 4) { //チャージvs回避
            motion2.damage = 700;
        } else if (kind1 == 2 && kind2 == 2) { //回避同士
            unit1.actVal += 990;
            unit2.actVal += 990;
        } else if (kind1 == 0 && kind2 == 5) { //攻撃vs必殺
            // The attack becomes kind 8, which setMotion expands into a recoil step instead of a
            // strike, while the special gets 1.5 times damage.
            motion1.kind = 8;
            if (motion2.damage != 9999990) {
                motion2.damage *= 1.5f;
            }
        } else if (kind1 == 5 && kind2 == 0) { //攻撃vs必殺
            if (motion1.damage != 9999990) {
                motion1.damage *= 1.5f;
            }
            motion2.kind = 8;
        } else if (kind1 == 1 && kind2 == 5) { //防御vs必殺
            // A shield amount of 0 adds nothing, and the special's hit clears any shield the
            // target already had.
            motion1.damage = 0;
        } else if (kind1 == 5 && kind2 == 1) { //防御vs必殺
            motion2.damage = 0;
        } else if (kind1 == 4 && kind2 == 5) { //チャージvs必殺
            motion1.damage = 0;
        } else if (kind1 == 5 && kind2 == 4) { //チャージvs必殺
            motion2.damage = 0;
        } else if (kind1 == 2 && kind2 == 5) { //回避vs必殺
            unit1.actVal += 200;
            unit1.sklVal += 500;
            motion2.damage = 9999990;
        } else if (kind1 == 5 && kind2 == 2) { //回避vs必殺
            motion1.damage = 9999990;
            unit2.actVal += 200;
            unit2.sklVal += 500;
        } else if (kind1 == 5 && kind2 == 5) { //必殺同士
            if (motion1.damage != 9999990) {
                motion1.damage *= 1.5f;
            }

            if (motion2.damage != 9999990) {
                motion2.damage *= 1.5f;
            }
        } else if (kind1 == 0 && kind2 == 3) { //攻撃vs回復
            // The attacker gets the marker 9999991, and the healer's amount becomes its own full
            // maxHp.
            motion1.damage = 9999991;
            motion2.damage = unit2.maxHp;
        } else if (kind1 == 3 && kind2 == 0) { //攻撃vs回復
            motion2.damage = 9999991;
            motion1.damage = unit1.maxHp;
        } else if (kind1 == 1 && kind2 == 3) { //防御vs回復
            motion1.damage *= 2;
            motion2.damage = unit2.maxHp;
            unit1.actVal += 400;
        } else if (kind1 == 3 && kind2 == 1) { //防御vs回復
            motion1.damage = unit1.maxHp;
            motion2.damage *= 2;
            unit2.actVal += 400;
        } else if (kind1 == 4 && kind2 == 3) { //チャージvs回復
            motion1.damage = 700;
            motion2.damage = unit2.maxHp;
        } else if (kind1 == 3 && kind2 == 4) { //チャージvs回復
            motion1.damage = unit1.maxHp;
            motion2.damage = 700;
        } else if (kind1 == 2 && kind2 == 3) { //回避vs回復
            motion2.damage = unit2.maxHp;
        } else if (kind1 == 3 && kind2 == 2) { //回避vs回復
            motion1.damage = unit1.maxHp;
        } else if (kind1 == 5 && kind2 == 3) { //必殺vs回復
            motion1.damage = 9999991;
            motion2.damage = unit2.maxHp;
        } else if (kind1 == 3 && kind2 == 5) { //必殺vs回復
            motion1.damage = unit1.maxHp;
            motion2.damage = 9999991;
        } else if (kind1 == 3 && kind2 == 3) { //回復同士
            motion1.damage = unit1.maxHp;
            motion2.damage = unit2.maxHp;
        }

        //ログにコマンドセット
        mView.log.setSimLog();
        mView.log.setBattleLog(motion1, motion2);
        setMotion(motion1);
        setMotion(motion2);

        //エフェクトセット
        mView.effect.setSimEffect();
    }

    /**
     * Adds hpPlus (negative for damage), clamps HP to 0..maxHp, and rebuilds the right-aligned HP
     * label and hpPercent.
     */
    public void upDateHp(DataUnit unit, int hpPlus) {
        unit.hp += hpPlus;
        if (unit.hp > unit.maxHp) {
            unit.hp = unit.maxHp;
        } else if (unit.hp < 0) {
            unit.hp = 0;
        }

        String text = unit.hp + " / " + unit.maxHp;

        // A width of 0 means not measured yet. The text is measured once on the widest string,
        // "max / max", so the right edge stays put as digits drop.
        float textWidth = unit.hpTextWidth;
        if (textWidth == 0) {
            String maxText = unit.maxHp + " / " + unit.maxHp;
            textWidth = unit.hpLabel.paint.measureText(maxText);
            // Converts pixels into the 840-wide layout units. For example, 168 px on a 1680 px
            // screen gives 84 units, so unit 0's right edge sits at 700 + 42 = 742.
            textWidth = textWidth * 840 / mView.screenX;
            unit.hpTextWidth = textWidth;
        }

        float posX = 700 + textWidth / 2;
        if (unit.idx == 1) {
            posX = 140 + textWidth / 2;
        }

        unit.hpLabel.setRightCenterText(text, posX, 760);

        // The long product keeps hp * 100 from overflowing an int; for example, 37 of 120 gives
        // 3700 / 120 = 30.
        unit.hpPercent = (int) (unit.hp * 100L / unit.maxHp);
    }

    /**
     * Adds to the gauge, caps it at 1000 with no lower bound, and derives the bar percentage.
     * Callers pass 0 just to refresh the percentage after actVal was changed directly.
     */
    public void upDateAct(DataUnit unit, float actPlus) {
        unit.actVal += actPlus;
        if (unit.actVal > MAX_ACT_VAL) {
            unit.actVal = MAX_ACT_VAL;
        }

        unit.actPercent = unit.actVal * 100 / MAX_ACT_VAL;

        // Runs on the first full gauge of either unit.
        if (!mFirstChatCloseFlag && unit.actVal >= MAX_ACT_VAL) {
            mFirstChatCloseFlag = true;
            mView.msgBox.closeBox();
        }
    }

    /**
     * Adds to the special gauge, caps it at 1000 and derives sklPercent. Passing 0 only clamps and
     * refreshes a value that was changed directly.
     */
    public void upDateSkl(DataUnit unit, float sklPlus) {
        unit.sklVal += sklPlus;
        if (unit.sklVal > MAX_SKL_VAL) {
            unit.sklVal = MAX_SKL_VAL;
        }

        unit.sklPercent = unit.sklVal * 100 / MAX_SKL_VAL;

        // The flash is armed only while sklBarEffFlag is false. This class sets the flag but never
        // clears it.
        if (!sklBarEffFlag && unit.idx == 0 && unit.sklPercent >= 100) {
            sklBarEffFlag = true;
            mSklBarEffCount = 30;
        }
    }

    /**
     * Marks every unit whose HP reached 0 as knocked out and queues its slide. Units already
     * knocked out are skipped, so each knockout is queued only once.
     */
    public void checkDeath() {
        for (DataUnit unit : unitData) {
            if (unit.deathFlag) {
                continue;
            }

            // The gauge and shield are cleared at once, so a fallen unit shows no shield and gains
            // nothing while it is down.
            if (unit.hp <= 0) {
                unit.deathMotionCount = 9;
                unit.deathFlag = true;
                unit.actVal = 0;
                unit.shield = 0;

                if (unit.idx == 0) {
                    mView.command.resetCmdTime();
                }

                DataAction motion = new DataAction();
                motion.userIdx = unit.idx;
                deathList.add(motion);

                // The shake strength is idx + 2, so the two units produce different shakes.
                mView.shakeScreen(unit.idx + 2);
            }
        }
    }

    /**
     * Slides each knocked-out unit back to basePos over 9 frames and then settles revive items.
     * The game-end check runs only when the list's last entry finishes.
     */
    private void deathMotion() {
        // The last index is captured before any removal. If two slides finish on the same frame,
        // removing the first shifts the second to index 0; it is then handled on the next frame as
        // the last entry.
        int maxIdx = deathList.size() - 1;
        for (int idx = 0; idx < deathList.size(); idx++) {
            DataAction motion = deathList.get(idx);
            DataUnit unit = unitData[motion.userIdx];

            if (!motion.initFlag) {
                motion.initFlag = true;
                float baseX = unit.basePos.x;
                float baseY = unit.basePos.y;
                unit.movePos.set(baseX, baseY);

                float distanceX = unit.movePos.x - unit.pos.x;
                float distanceY = unit.movePos.y - unit.pos.y;

                float moveX = distanceX / DEATH_MOTION_COUNT;
                float moveY = distanceY / DEATH_MOTION_COUNT;
                unit.moveDistance.set(moveX, moveY);

                // The count is set again here because winMotion reuses this counter.
                unit.deathMotionCount = DEATH_MOTION_COUNT;
            } else {
                if (unit.deathMotionCount > 0) {
                    unit.deathMotionCount--;
                    unit.pos.x += unit.moveDistance.x;
                    unit.pos.y += unit.moveDistance.y;

                    if (unit.deathMotionCount == 0) {
                        unit.pos.x = unit.movePos.x;
                        unit.pos.y = unit.movePos.y;
                    }
                } else {
                    // Removing during the loop is what lets the shifted entry wait until the next
                    // frame, as described above.
                    deathList.remove(idx);
                    if (unit.revive) {
                        // With revive, success depends on reviveFlag. On success the unit returns
                        // with a quarter of maxHp (120 gives 30); otherwise a failure is shown and
                        // the unit stays down. With revive2 the unit always returns at full HP.
                        if (unit.reviveFlag == 1) {
                            //復活成功
                            mView.activity.playSE(4);
                            mView.effect.setEffect(16,
                                    unit.idx, unit.idx);

                            unit.deathFlag = false;

                            // setDamage receives the heal amount, so the unit is set back up with
                            // that HP.
                            int healHP = unit.maxHp / 4;
                            mView.damage.setDamage(unit.idx, healHP);
                            unit.cmdSelectFlag = false;
                            mView.log.setReviveLog(unit, true);
                        } else {
                            //復活失敗
                            mView.damage.setFailure(unit.idx);
                            mView.log.setReviveLog(unit, false);
                        }
                    } else if (unit.revive2) {
                        //復活成功
                        mView.activity.playSE(4);
                        mView.effect.setEffect(17,
                                unit.idx, unit.idx);
                        unit.deathFlag = false;
                        int healHP = unit.maxHp;
                        mView.damage.setDamage(unit.idx, healHP);
                        unit.cmdSelectFlag = false;
                        mView.log.setRevive2Log(unit);
                    }

                    // Both revive items are used up whether they worked or not. Poison and the
                    // first dark status are cleared too, but dark2 and both rat flags stay.
                    unit.revive = false;
                    unit.revive2 = false;
                    unit.poison = false;
                    unit.poison2 = false;
                    unit.dark = false;

                    // This call runs after any revive above, so a unit that came back does not
                    // count as lost.
                    if (idx == maxIdx) {
                        checkGameEnd();
                    }
                }
            }
        }
    }

    /**
     * Result codes follow the labels: 1 win, 2 loss, 3 draw. The winner starts its victory loop
     * and the view moves to scene 4.
     */
    private void checkGameEnd() {
        DataUnit myUnit = unitData[0];
        DataUnit oppUnit = unitData[1];

        // Both down at once is a draw, with no victory loop.
        if (myUnit.deathFlag && oppUnit.deathFlag) { //引き分け
            mView.result = 3;
            gameEndFlag = true;
        } else if (myUnit.deathFlag) { //負け
            setWinMotion(oppUnit, MOTION_MOVE);
            mView.result = 2;
            gameEndFlag = true;
        } else if (oppUnit.deathFlag) { //勝ち
            mView.result = 1;
            setWinMotion(myUnit, MOTION_MOVE);
            gameEndFlag = true;
        }

        if (gameEndFlag) {
            mView.log.setLine();
            myUnit.cmdLabel.text = null;
            oppUnit.cmdLabel.text = null;
            // Runs only when a result was decided; if neither unit is down, nothing happens.
            mView.changeGameScene(4);
        }
    }

    /**
     * Queues a victory loop for the unit; kind decides whether it starts by rising or by
     * returning.
     */
    public void setWinMotion(DataUnit unit, int kind) {
        DataAction motion = new DataAction();
        motion.kind = kind;
        motion.userIdx = unit.idx;
        winList.add(motion);
    }

    /**
     * Loops forever between rising to y 360 and dropping back to basePos, 12 frames each. It
     * borrows deathMotionCount as the frame counter and copies the view's shared animeNum2 as the
     * sprite frame.
     */
    private void winMotion() {
        for (int idx = 0; idx < winList.size(); idx++) {
            DataAction motion = winList.get(idx);
            DataUnit unit = unitData[motion.userIdx];

            if (!motion.initFlag) {
                motion.initFlag = true;
                float baseX = unit.basePos.x;
                float baseY = unit.basePos.y;
                // With MOTION_MOVE the target y is 360; any other kind returns to basePos.
                if (motion.kind == MOTION_MOVE) {
                    baseY = 360;
                }
                unit.movePos.set(baseX, baseY);

                float distanceX = unit.movePos.x - unit.pos.x;
                float distanceY = unit.movePos.y - unit.pos.y;

                float moveX = distanceX / MOTION_COUNT;
                float moveY = distanceY / MOTION_COUNT;
                // Rising uses 1.7 then 0.3, and returning uses 0.3 then 1.7. Either way 6 * 1.7 +
                // 6 * 0.3 = 12 twelfths, so the full distance is covered.
                if (motion.kind == MOTION_MOVE) {
                    unit.moveDistance.set(moveX * 1.7f, moveY * 1.7f);
                    unit.moveDistance2.set(moveX * 0.3f, moveY * 0.3f);
                } else {
                    unit.moveDistance.set(moveX * 0.3f, moveY * 0.3f);
                    unit.moveDistance2.set(moveX * 1.7f, moveY * 1.7f);
                }

                unit.deathMotionCount = MOTION_COUNT;
            } else {
                if (unit.deathMotionCount > 0) {
                    unit.deathMotionCount--;
                    // Keeps using animeNum2 so the winner's sprite stays in step with the view's
                    // shared animation counter.
                    unit.patternNum = mView.animeNum2;

                    if (unit.deathMotionCount >= 6) {
                        unit.pos.x += unit.moveDistance.x;
                        unit.pos.y += unit.moveDistance.y;
                    } else {
                        unit.pos.x += unit.moveDistance2.x;
                        unit.pos.y += unit.moveDistance2.y;
                    }

                    if (unit.deathMotionCount == 0) {
                        unit.pos.x = unit.movePos.x;
                        unit.pos.y = unit.movePos.y;
                    }
                } else {
                    // Clearing initFlag makes the next call set up the opposite leg.
                    motion.initFlag = false;
                    if (motion.kind == MOTION_MOVE) {
                        motion.kind = MOTION_ATK;
                    } else {
                        motion.kind = MOTION_MOVE;
                    }
                }
            }
        }
    }

    /**
     * Runs once per tick between turns. At time-up it judges by HP percentage and ends the game,
     * without returning early. The host grows both units' gauges and the timer. Other devices only
     * refresh percentages and labels from the current values. Finally it sends a pending item use.
     */
    public void upDateVal() {
        if (timeRimitPercent <= 0) {
            //判定
            DataUnit myUnit = unitData[0];
            DataUnit oppUnit = unitData[1];

            // Compares truncated percentages, so 120 of 200 and 60 of 100 (both 60) count as a
            // draw.
            if (myUnit.hpPercent == oppUnit.hpPercent) { //引き分け
                mView.result = 3;
            } else if (myUnit.hpPercent < oppUnit.hpPercent) { //負け
                setWinMotion(oppUnit, MOTION_MOVE);
                mView.result = 2;
            } else { //勝ち
                setWinMotion(myUnit, MOTION_MOVE);
                mView.result = 1;
            }

            timeUpFlag = true;
            gameEndFlag = true;
            mView.log.setLine();
            myUnit.cmdLabel.text = null;
            oppUnit.cmdLabel.text = null;
            mView.changeGameScene(4);
        }

        // Read again because the time-up block's locals are out of scope here.
        DataUnit myUnit = unitData[0];
        DataUnit oppUnit = unitData[1];

        // Only the host adds gauge, heal and time. A unit that is knocked out or already has a
        // command chosen gets nothing.
        if (hostFlag) {
            for (DataUnit unit : unitData) {
                if (!unit.deathFlag
                        && !unit.cmdSelectFlag) {
                    //行動力
                    float actPlus = unit.actValPlus;
                    // Before the first command ever plays, both units use the same flat gain, so
                    // the opening turn does not depend on dex.
                    if (!firstBattleActFlag) {
                        actPlus = 25;
                        if (!cpuBattle) {
                            actPlus = 45;
                        }
                    }

                    // actSpdUp replaces any earlier choice with four times the dex-based rate,
                    // even before the first action.
                    if (unit.actSpdUp) {
                        actPlus = unit.actValPlus * 4f;
                    }

                    upDateAct(unit, actPlus);

                    //チャージ
                    float sklPlus = SKL_VAL_PLUS;
                    if (!cpuBattle) {
                        sklPlus = ON_SKL_VAL_PLUS;
                    }

                    // sklSpdUp multiplies the chosen rate, giving 18 per tick against the CPU and
                    // 36 online.
                    if (unit.sklSpdUp) {
                        sklPlus *= 6f;
                    }

                    upDateSkl(unit, sklPlus);

                    //HP自動回復
                    if (unit.hpHeal) {
                        // Heals every sixth tick for this unit.
                        unit.hpHealCount++;

                        if (unit.hpHealCount >= 6) {
                            unit.hpHealCount = 0;
                            // Heals 6% of maxHp, truncated and doubled online, with at least 1
                            // point. For example, maxHp 120 gives 7 (14 online), and maxHp 10
                            // gives 0, which is raised to 1.
                            int healHP = (int) (unit.maxHp * 0.06f);

                            if (!cpuBattle) {
                                healHP *= 2;
                            }

                            if (healHP == 0) {
                                healHP = 1;
                            }

                            upDateHp(unit, healHP);
                        }
                    }
                }
            }

            mTimeRimit--;
            // Integer maths gives 599 * 100 / 1200 = 49, so the percentage drops a step about
            // every 12 ticks.
            timeRimitPercent = (int) (mTimeRimit * 100 / TIME_RIMIT);
        } else {
            // The non-host only re-clamps and refreshes, and only while the player has no command
            // chosen.
            if (!myUnit.cmdSelectFlag) {
                upDateAct(myUnit, 0);
                upDateAct(oppUnit, 0);
                upDateSkl(myUnit, 0);
                upDateSkl(oppUnit, 0);
            }

            //HP更新
            upDateHp(myUnit, 0);
            upDateHp(oppUnit, 0);
        }

        //アイテムの使用フラグがONならコマンドセットして送信
        if (!myUnit.cmdSelectFlag
                && mView.itemBox.useItemFlag != -1) {
            // Marking the player as choosing first stops the item from being sent again on the
            // next tick.
            myUnit.cmdSelectFlag = true;
            mView.itemBox.sendItemAction();
        }
    }

    /**
     * Chooses the CPU's command once its gauge is full. If the player's command is already
     * waiting, the reply becomes a second entry, which upDateBattle resolves through setSimMotion.
     * A chosen command empties the CPU gauge and marks it as choosing. Branches that return early
     * skip that reset, so the next call rolls again.
     */
    private void cpuAutoCommand() {
        DataUnit oppUnit = unitData[1];

        // Below a full gauge the CPU does nothing, and cpuWaitCount is left as it is.
        if (oppUnit.actVal >= MAX_ACT_VAL) {
            DataUnit myUnit = unitData[0];

            // The player's command is waiting, so the CPU reacts to its kind.
            if (commandList.size() > 0) {
                DataAction motion = commandList.get(0);

                // Against an attack or special, a roll of 0 counters and a roll of 1 shields.
                // Rolls 2 to 4 heal when HP is below 55% and heals remain, and evade otherwise.
                if (motion.kind == MOTION_MOVE || motion.kind == MOTION_SKL) {
                    int rand = new Random().nextInt(5);

                    if (rand == 0) {
                        DataAction subMotion = new DataAction();
                        subMotion.kind = MOTION_MOVE;
                        // Whenever the special gauge is full the attack becomes a special, and the
                        // gauge is emptied at the moment of choosing.
                        if (oppUnit.sklVal >= 1000) {
                            subMotion.kind = MOTION_SKL;
                            oppUnit.sklVal = 0;
                        }
                        subMotion.name = subMotion.kind;
                        subMotion.userIdx = 1;
                        subMotion.targetIdx = 0;
                        subMotion.damage = mView.damage.getDamage(subMotion.kind,
                                subMotion.userIdx, subMotion.targetIdx);
                        commandList.add(subMotion);
                    } else if (rand == 1) {
                        DataAction subMotion = new DataAction();
                        subMotion.kind = MOTION_ATK;
                        subMotion.name = subMotion.kind;
                        subMotion.userIdx = 1;
                        subMotion.targetIdx = 1;
                        subMotion.damage = mView.damage.getDamage(subMotion.kind,
                                subMotion.userIdx, subMotion.targetIdx);
                        commandList.add(subMotion);
                    } else if (oppUnit.hpPercent < 55 && oppUnit.canHeal > 0) {
                        oppUnit.canHeal--;
                        DataAction subMotion = new DataAction();
                        subMotion.kind = MOTION_HEAL;
                        subMotion.name = subMotion.kind;
                        subMotion.userIdx = 1;
                        subMotion.targetIdx = 1;
                        subMotion.damage = mView.damage.getDamage(subMotion.kind,
                                subMotion.userIdx, subMotion.targetIdx);
                        commandList.add(subMotion);
                    } else {
                        DataAction subMotion = new DataAction();
                        subMotion.kind = MOTION_DEF;
                        subMotion.name = subMotion.kind;
                        subMotion.userIdx = 1;
                        subMotion.targetIdx = 1;
                        subMotion.damage = mView.damage.getDamage(subMotion.kind,
                                subMotion.userIdx, subMotion.targetIdx);
                        commandList.add(subMotion);
                    }
                } else if (motion.kind == MOTION_ATK) {
                    // Against a shield, with more than 800 special points, the CPU attacks (or
                    // uses the special) if its own shield is already 2 and shields otherwise. With
                    // 800 or fewer it charges.
                    if (oppUnit.sklVal > 800) {
                        if (oppUnit.shield >= 2) {
                            DataAction subMotion = new DataAction();
                            subMotion.kind = MOTION_MOVE;
                            if (oppUnit.sklVal >= 1000) {
                                subMotion.kind = MOTION_SKL;
                                oppUnit.sklVal = 0;
                            }
                            subMotion.name = subMotion.kind;
                            subMotion.userIdx = 1;
                            subMotion.targetIdx = 0;
                            subMotion.damage = mView.damage.getDamage(subMotion.kind,
                                    subMotion.userIdx, subMotion.targetIdx);
                            commandList.add(subMotion);
                        } else {
                            DataAction subMotion = new DataAction();
                            subMotion.kind = MOTION_ATK;
                            subMotion.name = subMotion.kind;
                            subMotion.userIdx = 1;
                            subMotion.targetIdx = 1;
                            subMotion.damage = mView.damage.getDamage(subMotion.kind,
                                    subMotion.userIdx, subMotion.targetIdx);
                            commandList.add(subMotion);
                        }
                    } else {
                        DataAction subMotion = new DataAction();
                        subMotion.kind = MOTION_CHRG;
                        subMotion.name = subMotion.kind;
                        subMotion.userIdx = 1;
                        subMotion.targetIdx = 1;
                        subMotion.damage = mView.damage.getDamage(subMotion.kind,
                                subMotion.userIdx, subMotion.targetIdx);
                        commandList.add(subMotion);
                    }
                } else if (motion.kind == MOTION_HEAL) {
                    // Against a heal, the CPU uses the special if its gauge is full and charges
                    // otherwise.
                    if (oppUnit.sklVal >= 1000) {
                        DataAction subMotion = new DataAction();
                        subMotion.kind = MOTION_SKL;
                        oppUnit.sklVal = 0;
                        subMotion.name = subMotion.kind;
                        subMotion.userIdx = 1;
                        subMotion.targetIdx = 0;
                        subMotion.damage = mView.damage.getDamage(subMotion.kind,
                                subMotion.userIdx, subMotion.targetIdx);
                        commandList.add(subMotion);
                    } else {
                        DataAction subMotion = new DataAction();
                        subMotion.kind = MOTION_CHRG;
                        subMotion.name = subMotion.kind;
                        subMotion.userIdx = 1;
                        subMotion.targetIdx = 1;
                        subMotion.damage = mView.damage.getDamage(subMotion.kind,
                                subMotion.userIdx, subMotion.targetIdx);
                        commandList.add(subMotion);
                    }
                } else if (motion.kind == MOTION_DEF) {
                    // Against an evade the CPU makes no choice and keeps its full gauge, so it
                    // decides again on the next call.
                    return;
                } else {
                    // Against any other kind (charge, item, clash) the CPU attacks, or uses the
                    // special when full.
                    DataAction subMotion = new DataAction();
                    subMotion.kind = MOTION_MOVE;
                    if (oppUnit.sklVal >= 1000) {
                        subMotion.kind = MOTION_SKL;
                        oppUnit.sklVal = 0;
                    }
                    subMotion.name = subMotion.kind;
                    subMotion.userIdx = 1;
                    subMotion.targetIdx = 0;
                    subMotion.damage = mView.damage.getDamage(subMotion.kind,
                            subMotion.userIdx, subMotion.targetIdx);
                    commandList.add(subMotion);
                }
            } else {
                // When the player's gauge is above 950, the CPU waits up to 60 calls for a command
                // it can react to. cpuWaitCount reaches 60 only on this path.
                if (myUnit.actVal > 950) {
                    cpuWaitCount++;
                    if (cpuWaitCount < CPU_WAIT_COUNT) {
                        return;
                    }
                }

                int rand = new Random().nextInt(5);

                // After the full wait, a roll of 0 or 2 evades (kind 2) before any other branch is
                // considered.
                if (cpuWaitCount == CPU_WAIT_COUNT
                        && (rand == 0 || rand == 2)) {
                    DataAction motion = new DataAction();
                    motion.kind = MOTION_DEF;
                    motion.name = motion.kind;
                    motion.userIdx = 1;
                    motion.targetIdx = oppUnit.idx;
                    motion.damage = mView.damage.getDamage(motion.kind,
                            motion.userIdx, motion.targetIdx);
                    commandList.add(motion);
                } else if ((cpuWaitCount == 0 && myUnit.hpPercent < 45)
                        || (rand == 0 || rand == 1)) {
                    // Attacks on a roll of 0 or 1, or whenever no wait happened and the player's
                    // HP is below 45%.
                    DataAction motion = new DataAction();
                    motion.kind = MOTION_MOVE;
                    if (oppUnit.sklVal >= 1000) {
                        motion.kind = MOTION_SKL;
                        oppUnit.sklVal = 0;
                    }
                    motion.name = motion.kind;
                    motion.userIdx = 1;
                    motion.targetIdx = 0;
                    motion.damage = mView.damage.getDamage(motion.kind,
                            motion.userIdx, motion.targetIdx);
                    commandList.add(motion);
                } else if (rand == 2) {
                    // A roll of 2 shields, unless the shield is already at 2, in which case
                    // nothing is chosen this call.
                    if (oppUnit.shield >= 2) {
                        return;
                    }

                    DataAction motion = new DataAction();
                    motion.kind = MOTION_ATK;
                    motion.name = motion.kind;
                    motion.userIdx = 1;
                    motion.targetIdx = 1;
                    motion.damage = mView.damage.getDamage(motion.kind,
                            motion.userIdx, motion.targetIdx);
                    commandList.add(motion);
                } else if (rand == 3) {
                    // A roll of 3 heals only while heals remain and HP is at most 80%; otherwise
                    // nothing is chosen.
                    if (oppUnit.canHeal <= 0
                            || oppUnit.hpPercent > 80) {
                        return;
                    }

                    oppUnit.canHeal--;
                    DataAction motion = new DataAction();
                    motion.kind = MOTION_HEAL;
                    motion.name = motion.kind;
                    motion.userIdx = 1;
                    motion.targetIdx = 1;
                    motion.damage = mView.damage.getDamage(motion.kind,
                            motion.userIdx, motion.targetIdx);
                    commandList.add(motion);
                } else if (rand == 4) {
                    // A roll of 4 charges only while the special gauge is at most 800.
                    if (oppUnit.sklVal > 800) {
                        return;
                    }

                    DataAction motion = new DataAction();
                    motion.kind = MOTION_CHRG;
                    motion.name = motion.kind;
                    motion.userIdx = 1;
                    motion.targetIdx = 1;
                    motion.damage = mView.damage.getDamage(motion.kind,
                            motion.userIdx, motion.targetIdx);
                    commandList.add(motion);
                }
            }

            // Also reached when no roll branch added a command, which leaves the CPU marked as
            // choosing with nothing queued.
            oppUnit.actVal = 0;
            oppUnit.actPercent = oppUnit.actVal * 100 / MAX_ACT_VAL;
            oppUnit.cmdSelectFlag = true;
            cpuWaitCount = 0;
        }
    }

    /**
     * Creates both units with their ids, network addresses, base positions, command labels and HP
     * and act bars. It must run before setStatus or initCpu, which fill these units.
     */
    public void initUnit() {
        BattleActivity activity = mActivity;
        DataUnit myUnit = new DataUnit();
        DataUnit oppUnit = new DataUnit();
        unitData[0] = myUnit;
        unitData[1] = oppUnit;

        myUnit.chrImg = new Bitmap[5];
        oppUnit.chrImg = new Bitmap[5];

        myUnit.idx = 0;
        oppUnit.idx = 1;
        myUnit.id = mActivity.userId[0];
        oppUnit.id = mActivity.userId[1];
        myUnit.globalIp = mActivity.globalIp[0];
        myUnit.localIp = mActivity.localIp[0];
        myUnit.portNum = mActivity.portNum[0];
        oppUnit.globalIp = mActivity.globalIp[1];
        oppUnit.localIp = mActivity.localIp[1];
        oppUnit.portNum = mActivity.portNum[1];

        // The lower user id hosts, so equal ids leave both sides not hosting. Without an opponent
        // id (a CPU match) this device hosts.
        if (oppUnit.id > 0) {
            if (myUnit.id < oppUnit.id) {
                hostFlag = true;
            } else {
                hostFlag = false;
            }
        } else {
            hostFlag = true;
        }

        // The player stands on the right (x 565) and the opponent on the left (x 65), both at y
        // 520.
        myUnit.basePos.set(565, 520);
        oppUnit.basePos.set(65, 520);
        myUnit.pos.set(myUnit.basePos.x, myUnit.basePos.y);
        oppUnit.pos.set(oppUnit.basePos.x, oppUnit.basePos.y);

        //コマンドテキスト
        myUnit.cmdLabel = new LibFrameText(70, mView);
        myUnit.cmdLabel.shakeFlag = true;
        myUnit.cmdLabel.paintStroke.setStrokeWidth(6f * mView.scaleSmall);
        oppUnit.cmdLabel = new LibFrameText(70, mView);
        oppUnit.cmdLabel.shakeFlag = true;
        oppUnit.cmdLabel.paintStroke.setStrokeWidth(6f * mView.scaleSmall);

        //HPバー
        int backId = activity.getId("hp_bar2", "drawable");
        Bitmap backImg = BitmapFactory.decodeResource(mRes, backId);
        int imgId = activity.getId("hp_bar", "drawable");
        Bitmap frontImg = BitmapFactory.decodeResource(mRes, imgId);
        int imgId2 = activity.getId("hp_bar_red", "drawable");
        Bitmap frontImg2 = BitmapFactory.decodeResource(mRes, imgId2);
        myUnit.hpBar = new LibBar(635, 780, 130, 18, backImg, frontImg,
                frontImg2, 35, true, mView);
        oppUnit.hpBar = new LibBar(75, 780, 130, 18, backImg, frontImg,
                frontImg2, 35, true, mView);

        //行動バー
        int backId1 = activity.getId("action_bar2", "drawable");
        Bitmap backImg1 = BitmapFactory.decodeResource(mRes, backId1);
        int imgId1 = activity.getId("action_bar", "drawable");
        Bitmap frontImg1 = BitmapFactory.decodeResource(mRes, imgId1);
        myUnit.actBar = new LibBar(645, 525, 110, 16, backImg1, frontImg1,
                null, 0, true, mView);
        oppUnit.actBar = new LibBar(85, 525, 110, 16, backImg1, frontImg1,
                null, 0, true, mView);

        //行動バーテキスト
        String actText = "Turn Gauge";
        // Any language other than exactly "ja" keeps the English label.
        if ("ja".equals(activity.lang)) {
            actText = "行動力";
        }
        myUnit.actLabel = new LibFrameText(22, mView);
        myUnit.actLabel.setCenterText(actText, 700, 510);
        myUnit.actLabel.shakeFlag = true;
        oppUnit.actLabel = new LibFrameText(22, mView);
        oppUnit.actLabel.setCenterText(actText, 140, 510);
        oppUnit.actLabel.shakeFlag = true;
    }

    // setting status
    public void setStatus(int userIdx, String status) {
        // Parses a newline-separated status for one unit and builds its name and HP labels, images
        // and loading-screen info. Any parse failure or missing field is caught and logged. That
        // leaves the unit partly filled with initFlag false, so a later call can try again.
        DataUnit unit = unitData[userIdx];

        // After one successful parse, later status messages for this unit are ignored.
        if (unit.initFlag) {
            return;
        }

        String nameText = null;

        try {
            String[] statusArr = status.split("\n");
            nameText = statusArr[0];

            // Names longer than 10 characters are cut to their first 10.
            if (nameText.length() > 10) {
                nameText = nameText.substring(0, 10);
            }

            unit.name = nameText;
            unit.lv = Integer.parseInt(statusArr[1]);
            unit.maxHp = Integer.parseInt(statusArr[2]);
            unit.hp = unit.maxHp;
            unit.atk = Integer.parseInt(statusArr[4]);
            unit.def = Integer.parseInt(statusArr[5]);
            unit.dex = Integer.parseInt(statusArr[6]);
            unit.job = statusArr[7];
            unit.imgNum = statusArr[9];

            unit.nameLabel = new LibFrameText(22, mView);
            String nameLabel = "Lv" + unit.lv + ":" + unit.name;

            unit.nameLabel.setCenterText(nameLabel, 700 - unit.idx * 560, 820);
            unit.nameLabel.shakeFlag = true;

            unit.hpLabel = new LibFrameText(26, mView);
            unit.hpLabel.paint.setColor(Color.rgb(200, 255, 180));
            unit.hpLabel.paintStroke.setColor(Color.rgb(0, 70, 0));
            unit.hpLabel.shakeFlag = true;
            // Needs hpLabel created just above; with 0 added it only builds the label and
            // hpPercent.
            upDateHp(unit, 0);

            unit.ouenKouka[0] = Integer.parseInt(statusArr[18].trim());
            unit.ouenKouka[1] = Integer.parseInt(statusArr[19].trim());
            unit.ouenKouka[2] = Integer.parseInt(statusArr[20].trim());
            unit.itemKouka[0] = Integer.parseInt(statusArr[21].trim());
            unit.itemKouka[1] = Integer.parseInt(statusArr[22].trim());
            unit.itemKouka[2] = Integer.parseInt(statusArr[23].trim());

            if (userIdx == 0) {
                myResultId = Integer.parseInt(statusArr[11]);
                myWinPoint = Integer.parseInt(statusArr[12]);
                mView.itemBox.myItem = statusArr[13];
                mView.help.setWinPointHelp(myWinPoint);

                // The CPU base stats are taken from the player's own status when the opponent has
                // no id.
                if (mView.activity.userId[1] <= 0) {
                    CPU_ATK = Integer.parseInt(statusArr[15].trim());
                    CPU_DEF = Integer.parseInt(statusArr[16].trim());
                    CPU_DEX = Integer.parseInt(statusArr[17].trim());
                }
            }

            // initFlag is set only after the images load, so an exception above leaves the unit
            // open to another setStatus call.
            loadImg(userIdx, unit.imgNum);
            unit.initFlag = true;

            TETViewLoading loading = mView.activity.viewLoading;
            if (userIdx == 0) {
                loading.setPlayerName(0, unit.name);
                loading.setPlayerImg(0, unit.imgNum);
            } else {
                loading.setEnemyInfo(unit.name);
                loading.setEnemyImg(0, unit.imgNum);
            }
        } catch (Exception ex) {
            // Failures are only logged; the caller is not told.
            Log.v("テスト", "ex" + ex);
        }
    }

    /**
     * Builds the CPU opponent from the player's stats with random offsets, or from the CPU base
     * stats when the opponent has no id. It also picks a random look different from the player's.
     * Each stat's offset sign moves the CPU level by 2, so the level changes by -6, -2, +2 or +6,
     * never below 1.
     */
    public void initCpu() {
        DataUnit myUnit = unitData[0];
        int atk = myUnit.atk;
        int def = myUnit.def;
        int dex = myUnit.dex;
        DataUnit oppUnit = unitData[1];
        // Each offset bound is an eighth of the stat, for example atk 40 gives a bound of 5.
        int[] statusPlus = {atk / 8, def / 8, dex / 8};
        int lv = myUnit.lv;
        Random rand = new Random();

        for (int i = 0; i < 3; i++) {
            if (statusPlus[i] < 2) {
                statusPlus[i] = 2;
            }

            // Offsets run from 1 to the bound, so atk 40 gets 1 to 5. Very low stats still get 1
            // or 2 because the bound is raised to at least 2.
            statusPlus[i] = rand.nextInt(statusPlus[i]) + 1;
            // The CPU stat goes up or down with even odds, and its level moves the same way.
            int signIdx = rand.nextInt(2);
            if (signIdx == 0) {
                statusPlus[i] = -statusPlus[i];
                lv -= 2;
            } else {
                lv += 2;
            }
        }

        // The level cannot go below 1.
        if (lv < 1) {
            lv = 1;
        }

        oppUnit.name = "CPU";
        oppUnit.lv = lv;
        oppUnit.atk = atk + statusPlus[0];
        oppUnit.def = def + statusPlus[1];
        oppUnit.dex = dex + statusPlus[2];
        oppUnit.maxHp = oppUnit.atk + oppUnit.def + oppUnit.dex;
        oppUnit.hp = oppUnit.maxHp;

        // Replaces the player-based stats while reusing the same offsets and level; maxHp is
        // always atk + def + dex.
        if (mView.activity.userId[1] <= 0) {
            oppUnit.lv = lv;
            oppUnit.atk = CPU_ATK + statusPlus[0];
            oppUnit.def = CPU_DEF + statusPlus[1];
            oppUnit.dex = CPU_DEX + statusPlus[2];
            oppUnit.maxHp = oppUnit.atk + oppUnit.def + oppUnit.dex;
            oppUnit.hp = oppUnit.maxHp;
        }

        oppUnit.nameLabel = new LibFrameText(22, mView);
        String nameLabel = "Lv" + oppUnit.lv + ":" + oppUnit.name;
        oppUnit.nameLabel.setCenterText(nameLabel, 700 - oppUnit.idx * 560, 820);
        oppUnit.nameLabel.shakeFlag = true;

        oppUnit.hpLabel = new LibFrameText(26, mView);
        oppUnit.hpLabel.paint.setColor(Color.rgb(200, 255, 180));
        oppUnit.hpLabel.paintStroke.setColor(Color.rgb(0, 70, 0));
        oppUnit.hpLabel.shakeFlag = true;
        upDateHp(oppUnit, 0);

        String img = "";

        // Draws names of the form c<1..23>_<1..2> until one differs from the player's.
        do {
            int chrNum = new Random().nextInt(23) + 1;
            int chrNum2 = new Random().nextInt(2) + 1;
            img = "c" + chrNum + "_" + chrNum2;
        } while (img.equals(myUnit.imgNum));

        oppUnit.imgNum = img;
        loadImg(1, oppUnit.imgNum);
        oppUnit.initFlag = true;

        TETViewLoading loading = mActivity.viewLoading;
        loading.setEnemyInfo(oppUnit.name);
        loading.setEnemyImg(0, oppUnit.imgNum);
    }

    //プレイヤーごとのキャラ画像を読み込むメソッド
    private void loadImg(int userIdx, String imgId) {
        // Loads five frames named imgId_0 to imgId_4 and scales each to 210 by 210 layout units.
        // On any exception it starts over with the default look "c1_1".
        DataUnit unit = unitData[userIdx];
        int width = (int) (210 * mScaleX);
        int height = (int) (210 * mScaleY);

        Matrix matrix = new Matrix();
        // The matrix flips images horizontally; it is used so the opponent's frames face the
        // player.
        matrix.preScale(-1, 1);

        try {
            for (int i = 0; i < unit.chrImg.length; i++) {
                int id = mRes.getIdentifier(imgId + "_" + i,
                        "drawable", mActivity.getPackageName());
                unit.chrImg[i] = BitmapFactory.decodeResource(mRes, id);
                unit.chrImg[i] = Bitmap.createScaledBitmap(unit.chrImg[i],
                        width, height, true);

                // Only unit 1 is mirrored, so both fighters face each other.
                if (userIdx == 1) {
                    unit.chrImg[i] = Bitmap.createBitmap(unit.chrImg[i], 0, 0,
                            width, height, matrix, true);
                }
            }

            // Frame 0 also becomes the small portrait, placed at y 1200 and x 715 for the player
            // or x 80 for the opponent.
            unit.miniChrImg = new LibImg(unit.chrImg[0], 120, 120, mView);
            float movePosX = 715 - unit.idx * 635;
            unit.miniChrImg.setPos(movePosX, 1200);
        } catch (Exception ex) {
            Log.v("テスト", "画像番号 ex" + ex + "imgNum" + imgId);
            loadImg(userIdx, "c1_1");
        }
    }

    /**
     * Builds the shared, unit-independent parts: the two motion queues, the special and time bars,
     * the stat labels, both shield images and all status icons. Each source bitmap is recycled
     * once its scaled copy exists.
     */
    private void initData() {
        BattleActivity activity = mActivity;
        // Queue order matters: index 0 is the player and index 1 the opponent, matching unit.idx
        // everywhere else.
        List<DataAction> motionList1 = new ArrayList<>();
        List<DataAction> motionList2 = new ArrayList<>();
        mMotionList.add(motionList1);
        mMotionList.add(motionList2);

        String sklText = "SP Power Gauge";
        if ("ja".equals(activity.lang)) {
            sklText = "必殺ゲージ";
        }

        mSklBarLabel = new LibFrameText(28, mView);
        mSklBarLabel.setCenterText(sklText, 700, 927);
        mSklBarLabel.shakeFlag = true;

        //必殺ゲージ
        int backId = activity.getId("skill_bar2", "drawable");
        Bitmap backImg = BitmapFactory.decodeResource(mRes, backId);
        int imgId = activity.getId("skill_bar", "drawable");
        Bitmap frontImg = BitmapFactory.decodeResource(mRes, imgId);
        mSklBar = new LibBar(600, 870, 200, 30, backImg, frontImg, null, 0, true, mView);

        //必殺ゲージエフェクト
        int imgId2 = activity.getId("skill_bar_eff", "drawable");
        Bitmap img2 = BitmapFactory.decodeResource(mRes, imgId2);
        mSklBarEff = new LibImg(img2, 250, 80, mView);
        mSklBarEff.setPos(575, 845);
        mSklBarEff.shakeFlag = true;

        String timeText = "Remaining Time";
        if ("ja".equals(activity.lang)) {
            timeText = "制限時間";
        }

        mTimeBarLabel = new LibFrameText(28, mView);
        mTimeBarLabel.setCenterText(timeText, 140, 927);
        mTimeBarLabel.shakeFlag = true;

        //残り時間ゲージ
        int backId2 = activity.getId("time_bar2", "drawable");
        Bitmap backImg2 = BitmapFactory.decodeResource(mRes, backId2);
        int imgId3 = activity.getId("time_bar", "drawable");
        Bitmap frontImg3 = BitmapFactory.decodeResource(mRes, imgId3);
        int imgId4 = activity.getId("time_bar_red", "drawable");
        Bitmap frontImg4 = BitmapFactory.decodeResource(mRes, imgId4);
        mTimeBar = new LibBar(40, 870, 200, 30, backImg2, frontImg3, frontImg4, 30, true, mView);

        String strText1 = "Strength";
        String strText2 = "Defense";
        String strText3 = "Dexterity";
        if ("ja".equals(activity.lang)) {
            strText1 = "攻撃力";
            strText2 = "防御力";
            strText3 = "素早さ";
        }
        mStatusBarLabel = new LibText[3];
        mStatusBarLabel[0] = new LibText(22, mView);
        mStatusBarLabel[0].setLeftCenterText(strText1, 678, 1235);
        mStatusBarLabel[1] = new LibText(22, mView);
        mStatusBarLabel[1].setLeftCenterText(strText2, 678, 1280);
        mStatusBarLabel[2] = new LibText(22, mView);
        mStatusBarLabel[2].setLeftCenterText(strText3, 678, 1325);

        //防御バリア
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        int id = activity.getId("def_effect", "drawable");
        Bitmap img = BitmapFactory.decodeResource(mRes, id);
        int shieldW = (int) (SHIELD_WIDTH * mScaleX);
        int shieldH = (int) (SHIELD_HEIGHT * mScaleY);

        // The unscaled source is recycled right after scaling; the mirrored copy is then made from
        // the scaled image.
        mShieldImg[0] = Bitmap.createScaledBitmap(img, shieldW, shieldH, true);
        img.recycle();
        mShieldImg[1] = Bitmap.createBitmap(mShieldImg[0], 0, 0,
                shieldW, shieldH, matrix, true);

        int id2 = activity.getId("def_effect2_1", "drawable");
        Bitmap img3 = BitmapFactory.decodeResource(mRes, id2);
        int shieldW2 = (int) (SHIELD2_WIDTH * mScaleX);
        int shieldH2 = (int) (SHIELD2_HEIGHT * mScaleY);

        mShield2Img[0] = Bitmap.createScaledBitmap(img3, shieldW2, shieldH2, true);
        img3.recycle();
        mShield2Img[1] = Bitmap.createBitmap(mShield2Img[0], 0, 0,
                shieldW2, shieldH2, matrix, true);

        // All shields are drawn partly transparent, at 180 of 255.
        mShieldPaint.setAlpha(180);

        // Every icon is scaled to the same 34-unit square that draw steps by.
        int iconW = (int) (ICON_SIZE * mScaleX);
        int iconH = (int) (ICON_SIZE * mScaleY);

        mIconImgDark = new Bitmap[2];
        id = activity.getId("icon_dark1", "drawable");
        img = BitmapFactory.decodeResource(mRes, id);
        mIconImgDark[0] = Bitmap.createScaledBitmap(img, iconW, iconH, true);
        img.recycle();

        id = activity.getId("icon_dark2", "drawable");
        img = BitmapFactory.decodeResource(mRes, id);
        mIconImgDark[1] = Bitmap.createScaledBitmap(img, iconW, iconH, true);
        img.recycle();

        mIconImgPoison = new Bitmap[2];
        id = activity.getId("icon_poison1", "drawable");
        img = BitmapFactory.decodeResource(mRes, id);
        mIconImgPoison[0] = Bitmap.createScaledBitmap(img, iconW, iconH, true);
        img.recycle();
        id = activity.getId("icon_poison2", "drawable");
        img = BitmapFactory.decodeResource(mRes, id);
        mIconImgPoison[1] = Bitmap.createScaledBitmap(img, iconW, iconH, true);
        img.recycle();

        mIconImgRat = new Bitmap[2];
        id = activity.getId("icon_kyuso1", "drawable");
        img = BitmapFactory.decodeResource(mRes, id);
        mIconImgRat[0] = Bitmap.createScaledBitmap(img, iconW, iconH, true);
        img.recycle();
        id = activity.getId("icon_kyuso2", "drawable");
        img = BitmapFactory.decodeResource(mRes, id);
        mIconImgRat[1] = Bitmap.createScaledBitmap(img, iconW, iconH, true);
        img.recycle();

        mIconImgRevive = new Bitmap[2];
        id = activity.getId("icon_rev1", "drawable");
        img = BitmapFactory.decodeResource(mRes, id);
        mIconImgRevive[0] = Bitmap.createScaledBitmap(img, iconW, iconH, true);
        img.recycle();
        id = activity.getId("icon_rev2", "drawable");
        img = BitmapFactory.decodeResource(mRes, id);
        mIconImgRevive[1] = Bitmap.createScaledBitmap(img, iconW, iconH, true);
        img.recycle();

        id = activity.getId("icon_hp", "drawable");
        img = BitmapFactory.decodeResource(mRes, id);
        mIconImgHp = Bitmap.createScaledBitmap(img, iconW, iconH, true);
        img.recycle();

        id = activity.getId("icon_act", "drawable");
        img = BitmapFactory.decodeResource(mRes, id);
        mIconImgAct = Bitmap.createScaledBitmap(img, iconW, iconH, true);
        img.recycle();

        id = activity.getId("icon_skl", "drawable");
        img = BitmapFactory.decodeResource(mRes, id);
        mIconImgSkl = Bitmap.createScaledBitmap(img, iconW, iconH, true);
        img.recycle();
    }

    /**
     * Builds each unit's three stat bars, in rows for attack, defence and dex at y 1220, 1265 and
     * 1310. Each bar's width is that unit's share of both units' total for the stat, out of 140
     * units. When support or item boosts exist, the bar splits into base, support and item
     * segments drawn end to end. It needs both units' stats and boost values filled in first.
     */
    public void initStatusBar() {
        BattleActivity activity = mActivity;
        Bitmap[] imgs = new Bitmap[4];

        int id = activity.getId("my_status_bar", "drawable");
        imgs[0] = BitmapFactory.decodeResource(mRes, id);

        id = activity.getId("enemy_status_bar", "drawable");
        imgs[1] = BitmapFactory.decodeResource(mRes, id);

        id = activity.getId("ouen_status_bar", "drawable");
        imgs[2] = BitmapFactory.decodeResource(mRes, id);

        id = activity.getId("item_status_bar", "drawable");
        imgs[3] = BitmapFactory.decodeResource(mRes, id);

        //[ユーザー][攻撃力,防御力,素早さ]
        int[][] statusArr = new int[2][3];
        // Row 0 holds the player's stats and row 1 the opponent's, matching unit index.
        statusArr[0][0] = unitData[0].atk;
        statusArr[0][1] = unitData[0].def;
        statusArr[0][2] = unitData[0].dex;
        statusArr[1][0] = unitData[1].atk;
        statusArr[1][1] = unitData[1].def;
        statusArr[1][2] = unitData[1].dex;

        for (int userIdx = 0; userIdx < 2; userIdx++) {
            DataUnit unit = unitData[userIdx];
            unit.statusBar = new LibBar[3];
            unit.ouenBar = new LibBar[3];
            unit.itemBar = new LibBar[3];
            // The player's bars start at x 535 and the opponent's at x 165.
            int setPosX = 535 - userIdx * 370;
            int setPosY;

            for (int i = 0; i < 3; i++) {
                // The float sum avoids integer division. For example, atk 60 against 40 gives 60 *
                // 100 / 100 = 60%, so the width is 84 of 140 units, and the other unit gets 56.
                float sumStatus = (float) statusArr[0][i] + statusArr[1][i];
                int barWidth = (int) ((statusArr[userIdx][i] * 100 / sumStatus)
                        / 100f * 140f);

                int ouenWidth = 0;
                int itemWidth = 0;

                // Splits the width by each part's share of the stat. For example, atk 60 with
                // support 12 and item 6 splits 84 into support 16 (20%), item 8 (10%) and base 58
                // (70%). Truncation loses 2 units.
                if (unit.ouenKouka[i] > 0 || unit.itemKouka[i] > 0) {
                    float ouenPercent = unit.ouenKouka[i] * 100 / (float) statusArr[userIdx][i];
                    float itemPercent = unit.itemKouka[i] * 100 / (float) statusArr[userIdx][i];
                    float basePercent = (statusArr[userIdx][i] - (unit.ouenKouka[i] + unit.itemKouka[i]))
                            * 100 / (float) statusArr[userIdx][i];

                    ouenWidth = (int) (barWidth * (ouenPercent / 100f));
                    itemWidth = (int) (barWidth * (itemPercent / 100f));
                    barWidth = (int) (barWidth * (basePercent / 100f));
                }

                // Every segment is at least 3 units wide so it stays visible.
                if (barWidth < 3) {
                    barWidth = 3;
                }

                setPosY = 1220 + i * 45;
                unit.statusBar[i] = new LibBar(setPosX, setPosY,
                        barWidth, 30, imgs[userIdx], null, null, 0, false, mView);

                if (unit.ouenKouka[i] > 0) {
                    if (ouenWidth < 3) {
                        ouenWidth = 3;
                    }
                    // The support segment starts where the base ends, and the item segment below
                    // starts after both.
                    unit.ouenBar[i] = new LibBar(setPosX + barWidth,
                            setPosY, ouenWidth, 30, imgs[2], null, null, 0, false, mView);
                }

                if (unit.itemKouka[i] > 0) {
                    if (itemWidth < 3) {
                        itemWidth = 3;
                    }
                    unit.itemBar[i] = new LibBar(setPosX + barWidth + ouenWidth,
                            setPosY, itemWidth, 30, imgs[3], null, null, 0, false, mView);
                }
            }
        }
    }

    /**
     * Sets each unit's per-tick gauge gain from its share of total dex, clamped to 30 to 70%. For
     * example, dex 30 against 90 gives 0.3 and 0.7, so 21 and 49 per tick against the CPU, filling
     * 1000 in 48 and 21 ticks. It reads cpuBattle and dex, so they must already be set.
     */
    public void initActionVal() {
        float sumDex = 0;
        for (DataUnit unit : unitData) {
            sumDex += unit.dex;
        }

        for (DataUnit unit : unitData) {
            float dexRate = unit.dex / sumDex;

            // The clamp keeps the faster unit from getting more than 7/3 of the slower unit's
            // gain.
            if (dexRate < 0.3f) {
                dexRate = 0.3f;
            }

            if (dexRate > 0.7f) {
                dexRate = 0.7f;
            }

            float baseSpeed = MAX_ACT_VAL_PLUS;
            if (!cpuBattle) {
                baseSpeed = ON_MAX_ACT_VAL_PLUS;
            }

            // Online, the same shares apply to 150, for example 45 and 105.
            unit.actValPlus = baseSpeed * dexRate;
        }
    }

    /**
     * Recycles each unit's frames, portrait and bars, then the shared bars, shields and icons.
     * Null checks let it run after setup stopped partway. Any exception ends the release at that
     * point and is not passed on.
     */
    public void release() {
        try {
            for (DataUnit unit : unitData) {
                // A unit slot is still null if initUnit never ran.
                if (unit == null) {
                    continue;
                }

                if (unit != null) {
                    arrRelease(unit.chrImg);
                }

                if (unit != null && unit.miniChrImg != null) {
                    unit.miniChrImg.release();
                    unit.miniChrImg = null;
                }

                if (unit.actBar != null) {
                    unit.actBar.release();
                }

                if (unit.hpBar != null) {
                    unit.hpBar.release();
                }

                if (unit.statusBar != null) {
                    for (int i = 0; i < unit.statusBar.length; i++) {
                        // Every status bar entry is created by initStatusBar, so these are not
                        // null-checked.
                        unit.statusBar[i].release();
                    }
                }

                //応援・アイテム効果が無いステータスのバーは作られていない
                if (unit.ouenBar != null) {
                    for (int i = 0; i < unit.ouenBar.length; i++) {
                        if (unit.ouenBar[i] != null) {
                            unit.ouenBar[i].release();
                        }
                    }
                }

                if (unit.itemBar != null) {
                    for (int i = 0; i < unit.itemBar.length; i++) {
                        if (unit.itemBar[i] != null) {
                            unit.itemBar[i].release();
                        }
                    }
                }
            }

            if (mSklBar != null) {
                mSklBar.release();
            }

            if (mSklBarEff != null) {
                mSklBarEff.release();
            }

            if (mTimeBar != null) {
                mTimeBar.release();
            }

            arrRelease(mShieldImg);
            arrRelease(mShield2Img);

            arrRelease(mIconImgDark);
            arrRelease(mIconImgPoison);
            arrRelease(mIconImgRat);
            arrRelease(mIconImgRevive);
            release(mIconImgHp);
            release(mIconImgAct);
            release(mIconImgSkl);
        } catch (Exception ex) {
        }
    }

    /**
     * Recycles a single bitmap; null is ignored.
     */
    private void release(Bitmap img) {
        if (img != null) {
            img.recycle();
        }
    }

    /**
     * Recycles every bitmap in the array, skipping a null array and null entries.
     */
    private void arrRelease(Bitmap[] imgs) {
        if (imgs != null) {
            for (int i = 0; i < imgs.length; i++) {
                Bitmap img = imgs[i];
                if (img != null) {
                    img.recycle();
                }
            }
        }
    }
}
