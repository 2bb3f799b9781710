/*
 * Keeps the on-screen battle log. It turns battle actions and status events into lines of colored
 * text segments, lays each line out centered at a fixed row height, and draws the lines over a
 * translucent backdrop. The setBattleLog methods only stage lines in mSubLogList; they become
 * visible once addSubList flushes them through setLogList, which assigns positions and appends to
 * mLogList. The poison, cure, revive and simultaneous-action methods skip staging and add their
 * lines at once. mLogNum, mLogScrollY and the two backdrop rectangles are shared state that
 * setLogList advances and that draw and touchUp read.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Lengths written as bare numbers are in an unscaled layout and are multiplied by the view's scale
 * factors before drawing, while mLogBackRect stays unscaled for hit testing.
 */
public class GameLog {
    /**
     * Source of the scale factors, the shake offset, the unit data and the item names, read during
     * drawing and while building log lines.
     */
    private BattleView mView;// 親Viewの登録
    /**
     * Lines already laid out, oldest first; only setLogList adds to it and it also bumps mLogNum
     * there, so its size always equals mLogNum.
     */
    private List<DataLog> mLogList = new ArrayList<DataLog>();// ログリスト格納
    /**
     * Staging list filled by the setBattleLog methods; nothing here is drawn until addSubList
     * moves it into mLogList and empties it.
     */
    private List<DataLog> mSubLogList = new ArrayList<DataLog>();// ログリスト格納

    /**
     * colorMy marks names of unit index 0 and colorEnemy those of unit index 1; colorRed,
     * colorGreen and colorPurple mark damage, gains and poison damage, and colorYellow marks item
     * names.
     */
    private int colorMy = Color.rgb(200, 200, 255);
    private int colorEnemy = Color.rgb(255, 200, 200);
    private int colorRed = Color.rgb(255, 80, 80);
    private int colorGreen = Color.rgb(0, 255, 0);
    private int colorYellow = Color.rgb(255, 255, 30);
    private int colorPurple = Color.rgb(240, 30, 220);

    /**
     * True while the enlarged view is shown; only touchUp flips it, and only once more than ten
     * lines exist.
     */
    boolean bigLog;
    static final int LOG_DAMAGE = 0;
    static final int LOG_SIM_ATK = 1;

    /**
     * Count of lines added through setLogList; line n, counting from 1, has its baseline at n * 40
     * - 10 unscaled units before scrolling.
     */
    private int mLogNum;
    /**
     * Row pitch in unscaled units; setLogList also writes the same 40 as a literal when scrolling
     * and resizing the backdrop, so those must change together with this value.
     */
    private static final int LOG_HEIGHT = 40;
    /**
     * Zero or negative vertical shift added to every line, so that once there are more than ten
     * lines the newest one stays in the tenth row.
     */
    private float mLogScrollY;
    /**
     * Gap in pixels between an underlined line's baseline and its separator.
     */
    private float lineBottom;

    // 表示用
    private float mScreenX;// スクリーンサイズX
    /**
     * Scale used for text size and stroke width, as opposed to mScaleX and mScaleY used for
     * positions.
     */
    private float mScaleSmall;
    private float mScaleX;// 解像度に合わせた拡大率
    private float mScaleY;// 解像度に合わせた拡大率
    /**
     * Backdrop in screen pixels, 840 scaled units wide; its bottom grows with each of the first
     * ten lines and is set to 400 or 960 units by the enlarge toggle.
     */
    private RectF mLogBackDst;
    /**
     * Same backdrop in unscaled units, used only for touch hit testing in touchUp.
     */
    private Rect mLogBackRect;
    private Paint mLogBackPaint;
    private Paint mLogBack2Paint;
    private Paint mLogPaint;
    /**
     * Reused shifted copy of the backdrop for shake frames, so draw creates no rectangle per
     * frame.
     */
    private RectF mShakeDst = new RectF();
    private Paint mLinePaint;
    /**
     * Language code read once; "ja" selects Japanese text, and any other value, including null,
     * selects English.
     */
    private String mLang;

    /**
     * Copies the view's scale factors, screen width and language once, so later changes to those
     * view fields do not reach this object; the backdrop starts with zero height and grows as
     * lines arrive.
     */
    public GameLog(BattleView v) {
        mView = v;
        mScaleX = mView.scaleX;
        mScaleY = mView.scaleY;
        mScaleSmall = mView.scaleSmall;
        mScreenX = mView.screenX;
        mLang = mView.activity.lang;
        // ログ表示開始位置の暗幕情報をセット
        mLogBackDst = new RectF(0, 0, 840 * mScaleX, 0);
        mLogBackRect = new Rect(0, 0, 840, 0);
        mLogBackPaint = new Paint();
        // Alpha 150 for the normal backdrop; mLogBack2Paint uses alpha 220, making the enlarged
        // view more opaque.
        mLogBackPaint.setColor(Color.argb(150, 30, 30, 30));
        mLogBack2Paint = new Paint();
        mLogBack2Paint.setColor(Color.argb(220, 30, 30, 30));
        mLogPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // setLogList measures segment widths with this same paint, so changing the text size after
        // lines exist would leave earlier lines centered for the old size.
        mLogPaint.setTextSize(26 * mScaleSmall);
        mLogPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // 細い下線
        lineBottom = 10 * mScaleY;
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.argb(220, 150, 150, 150));
        mLinePaint.setStrokeWidth(3 * mScaleSmall);
    }

    public void upDate() {
    }

    public void upDatePos() {
    }

    /**
     * Draws the backdrop, then every segment of each visible line at its stored position plus the
     * scroll shift, the enlarged-view shift and any horizontal shake. Only lines already laid out
     * by setLogList are drawn; staged lines are not.
     */
    public void draw(Canvas can) {
        // 戦いのログ表示
        int num = mLogList.size();
        // Index into mLogList of the first line to draw; it stays zero while ten or fewer lines
        // exist.
        int j = 0;

        if (mLogNum > 10) {
            // 最新の10件のみ表示
            j = mLogNum - 10;
            j += 0;
        }

        float x = 0;
        float y = 0;
        // Normal backdrop paint; the enlarged view swaps in the more opaque one.
        Paint paint = mLogBackPaint;

        // Enlarged view draws from index 0 and pushes every line down 560 units, so the newest
        // baseline moves from 390 to 950, inside the 960-unit backdrop; the newest 24 lines keep a
        // baseline of 30 units or more, and older ones fall above the top edge.
        if (bigLog) {
            // ログ拡大表示中
            y = 560 * mScaleY;
            paint = mLogBack2Paint;
            j = 0;
        }
        // 暗幕部分描画
        RectF dstF = mLogBackDst;
        // Shake moves both the backdrop and the text sideways by shakeX scaled units; vertical
        // positions are unchanged.
        if (mView.shakeX != 0) {
            x = mView.shakeX * mScaleX;
            mShakeDst.left = mLogBackDst.left + mView.shakeX * mScaleX;
            mShakeDst.top = mLogBackDst.top;
            mShakeDst.right = mLogBackDst.right + mView.shakeX * mScaleX;
            mShakeDst.bottom = mLogBackDst.bottom;
            dstF = mShakeDst;
        }
        // Backdrop is drawn first so the text lands on top of it.
        can.drawRect(dstF, paint);

        // -------------------------------------
        // ログ表示
        String text;
        PointF point;

        // Each line holds parallel lists of text, position and color of equal length, as built by
        // setLogList.
        for (int i = j; i < num; i++) {
            DataLog data = mLogList.get(i);
            for (int l = 0; l < data.arrText.size(); l++) {
                text = data.arrText.get(l);
                point = data.pos.get(l);
                mLogPaint.setColor(data.arrColor.get(l));
                // Stored y plus the scroll shift, which is zero or negative, plus the
                // enlarged-view shift gives the baseline on screen.
                float sy = point.y + mLogScrollY + y;
                can.drawText(text, point.x + x, sy, mLogPaint);
                // Separator goes under the last segment only and spans the full screen width,
                // shifted by the shake offset.
                if (data.lineFlag == true && l == data.arrText.size() - 1) {
                    sy += lineBottom;
                    can.drawLine(x, sy, mScreenX + x, sy, mLinePaint);
                }
            }
        }
    }

    /**
     * Acts only when both points lie inside the backdrop in unscaled units, so callers must pass
     * unscaled coordinates. The enlarge toggle changes only when there are more than ten lines.
     */
    public void touchUp(Point p1, Point p2) {
        if (mLogBackRect.contains(p1.x, p1.y) == true
                && mLogBackRect.contains(p2.x, p2.y) == true) {
            // ログ表示タップ
            if (mLogNum > 10) {
                // 通常表示と拡大表示を切り替え
                bigLog = !bigLog;
                if (bigLog == true) {
                    // Enlarged backdrop reaches 960 units so it covers lines that draw has shifted
                    // down by 560.
                    mLogBackDst.bottom = 960 * mScaleY;
                    mLogBackRect.bottom = (int) 960;
                } else {
                    // Back to ten rows of 40 units, the size setLogList left it at when the tenth
                    // line arrived, since it stops resizing after that.
                    mLogBackDst.bottom = 400 * mScaleY;
                    mLogBackRect.bottom = (int) 400;
                }
            }
            // Runs for any tap inside the backdrop, consuming it even when the toggle is skipped
            // because there are ten lines or fewer.
            mView.resetTouch();
        }
    }

    /**
     * Marks the most recent line in mLogList for an underline and does nothing when the list is
     * empty. setLogList copies lines without their lineFlag, so calling this while lines are still
     * staged would underline the last flushed line instead; call it after addSubList.
     */
    public void setLine() {
        if (mLogList.size() > 0) {
            int i = mLogList.size() - 1;
            DataLog data = mLogList.get(i);
            data.lineFlag = true;
        }
    }

    /**
     * Adds one line straight to the visible log, skipping the staging list, so it shows ahead of
     * any lines still waiting for addSubList.
     */
    public void setSimLog() {
        DataLog data = new DataLog();
        if ("ja".equals(mLang)) {
            data.add("同時に行動した！");
        } else {
            data.add("simultaneous action!");
        }
        setLogList(data);
    }

    /**
     * Logs one action on its own, choosing the message set from action.kind.
     */
    public void setBattleLog(DataAction action) {
        setBattleLog(action.kind, action);
    }

    /**
     * Appends one action's lines to the staging list according to type: 0 attack, 1 defend, 2
     * evade, 3 heal, 4 special-gauge charge, 5 special attack, 6 item; any other type appends
     * nothing. Unit names are looked up by userIdx and targetIdx.
     */
    private void setBattleLog(int type, DataAction action) {
        DataLog data;
        int userIdx = action.userIdx;
        int targetIdx = action.targetIdx;
        int damage = action.damage;

        // Shown amount is the absolute value; e.g. a damage of -35 is displayed as 35.
        String damageWord = String.valueOf(damage);
        if (damage < 0) {
            damageWord = String.valueOf(-damage);
        }

        // This value is shown as MISS; the shield branches below check for it before parsing the
        // word back to a number.
        if (damage == 9999990) {
            damageWord = "MISS";
        }

        int colorUser;
        int colorTarget;

        // Default is the user in colorMy and the target in colorEnemy. Acting on oneself colors
        // both names by the user's side; otherwise unit 1 acting swaps the pair, e.g. userIdx 1
        // with targetIdx 0 gives an enemy-colored user and a my-colored target.
        colorUser = colorMy;
        colorTarget = colorEnemy;
        if (userIdx == targetIdx) {
            colorUser = colorMy;
            colorTarget = colorMy;
            if (userIdx != 0) {
                colorUser = colorEnemy;
                colorTarget = colorEnemy;
            }
        } else {
            if (userIdx == 1) {
                colorUser = colorEnemy;
                colorTarget = colorMy;
            }
        }

        // Indexes go straight into unitData, so an out-of-range userIdx or targetIdx throws before
        // any line is staged.
        DataUnit user = mView.unit.unitData[userIdx];
        DataUnit target = mView.unit.unitData[targetIdx];
        if (type == 0) {
            if ("ja".equals(mLang)) {
                // ダメージ
                data = new DataLog();
                // Each add appends one segment, and setLogList later places segments edge to edge,
                // so any spacing must be inside the text itself, as with the leading spaces in the
                // English strings.
                data.add(user.name, colorUser);
                data.add("は攻撃した");
                mSubLogList.add(data);

                // A shield lowers the shown number by integer division: shield 2 divides by 3 and
                // any other positive value by 2, so 100 becomes 33 or 50. A MISS skips this step,
                // so parseInt never sees that text.
                if (target.shield > 0 && damage != 9999990) {
                    // シールド有効時はダメージ減少
                    data = new DataLog();
                    data.add(target.name, colorTarget);
                    data.add("の防御効果によりダメージが半減した");
                    mSubLogList.add(data);
                    if (target.shield == 2) {
                        damageWord = String.valueOf(Integer.parseInt(damageWord) / 3);
                    } else {
                        damageWord = String.valueOf(Integer.parseInt(damageWord) / 2);
                    }
                }

                // 被ダメージ
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add("に");
                data.add(damageWord, colorRed);
                data.add("ダメージ");
                mSubLogList.add(data);
            } else {
                // ダメージ
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" attacked.");
                mSubLogList.add(data);

                if (target.shield > 0 && damage != 9999990) {
                    // シールド有効時はダメージ減少
                    data = new DataLog();
                    data.add("as a result of ");
                    data.add(target.name, colorTarget);
                    data.add("'s defensive effect, damage was down by half.");
                    mSubLogList.add(data);
                    if (target.shield == 2) {
                        damageWord = String.valueOf(Integer.parseInt(damageWord) / 3);
                    } else {
                        damageWord = String.valueOf(Integer.parseInt(damageWord) / 2);
                    }
                }

                // 被ダメージ
                data = new DataLog();
                data.add(damageWord, colorRed);
                data.add(" points of damage to ");
                data.add(target.name, colorTarget);
                mSubLogList.add(data);
            }
        } else if (type == 1) {
            if ("ja".equals(mLang)) {
                // 防御
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add("は");
                data.add("防御した");
                mSubLogList.add(data);
            } else {
                // 防御
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" defended.");
                mSubLogList.add(data);
            }
        } else if (type == 2) {
            if ("ja".equals(mLang)) {
                // 回避
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add("は");
                data.add("回避した");
                mSubLogList.add(data);
            } else {
                // 回避
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" evaded.");
                mSubLogList.add(data);
            }
        } else if (type == 3) {
            if ("ja".equals(mLang)) {
                // 回復
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add("は");
                data.add(damageWord, colorGreen);
                data.add("回復した");
                mSubLogList.add(data);
            } else {
                // 回復
                data = new DataLog();
                data.add(damageWord, colorGreen);
                data.add(" points of heal to ");
                data.add(target.name, colorTarget);
                mSubLogList.add(data);
            }
        } else if (type == 4) {
            if ("ja".equals(mLang)) {
                // 必殺ゲージ増加
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add("の必殺ゲージが");
                // Type 4 reports a fixed 50%; the figure is written text and is not taken from the
                // action.
                data.add("50%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                // 必殺ゲージ増加
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" charged SP power gauge by ");
                data.add("50%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (type == 5) {
            if ("ja".equals(mLang)) {
                // 必殺発動
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("は必殺攻撃を繰り出した");
                mSubLogList.add(data);

                // A special attack still mentions the target's shield, but the shown damage keeps
                // its full value, unlike the type 0 branch.
                if (target.shield > 0) {
                    // 必殺攻撃によりシールドを無効化
                    data = new DataLog();
                    data.add("必殺攻撃により防御効果が無効化された！");
                    mSubLogList.add(data);
                }

                // ダメージ
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add("に");
                data.add(damageWord, colorRed);
                data.add("ダメージ");
                mSubLogList.add(data);
            } else {
                // 必殺発動
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" unleashed special power.");
                mSubLogList.add(data);

                if (target.shield > 0) {
                    // 必殺攻撃によりシールドを無効化
                    data = new DataLog();
                    data.add("Defensive effect was invalidated by SP power.");
                    mSubLogList.add(data);
                }

                // ダメージ
                data = new DataLog();
                data.add(damageWord, colorRed);
                data.add(" points of damage to ");
                data.add(target.name, colorTarget);
                mSubLogList.add(data);
            }
        } else if (type == 6) {
            // For item actions, name carries the item id, which both selects the effect line and
            // fetches the display name.
            int itemId = action.name;
            String itemName = mView.itemBox.getItemName(itemId);
            // Every item first gets a use line. Ids 1, 3, 5, 7, 8, 15 and 16 then add an effect
            // line, ids 9 and 10 are left to setReviveLog and setRevive2Log, and every other id
            // adds nothing more.
            if ("ja".equals(mLang)) {
                // アイテム使用ログ
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("は");
                data.add(itemName, colorYellow);
                data.add("を使用した");
                mSubLogList.add(data);
            } else {
                // アイテム使用ログ
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" used ");
                data.add(itemName, colorYellow);
                mSubLogList.add(data);
            }

            // アイテム効果ログ
            if (itemId == 1) {
                // 体力回復
                if ("ja".equals(mLang)) {
                    // Item 1 reuses the heal wording, with damageWord as the amount restored.
                    data = new DataLog();
                    data.add(target.name, colorTarget);
                    data.add("は");
                    data.add(damageWord, colorGreen);
                    data.add("回復した");
                    mSubLogList.add(data);
                } else {
                    data = new DataLog();
                    data.add(damageWord, colorGreen);
                    data.add(" points of heal to ");
                    data.add(target.name, colorTarget);
                    mSubLogList.add(data);
                }
            } else if (itemId == 2) {
                // このアクションでは何も表示しない
            } else if (itemId == 3) {
                // ターンゲージ増加30%
                if ("ja".equals(mLang)) {
                    // Item 3 reports a fixed 30% turn gauge gain, written as text rather than read
                    // from the action.
                    data = new DataLog();
                    data.add(target.name, colorTarget);
                    data.add("の行動力が");
                    data.add("30%", colorGreen);
                    data.add("増加した");
                    mSubLogList.add(data);
                } else {
                    data = new DataLog();
                    data.add(target.name, colorTarget);
                    data.add(" charged turn gauge by ");
                    data.add("30%", colorGreen);
                    mSubLogList.add(data);
                }
            } else if (itemId == 4) {
                // このアクションでは何も表示しない
            } else if (itemId == 5) {
                // 必殺ゲージ増加
                if ("ja".equals(mLang)) {
                    data = new DataLog();
                    data.add(target.name, colorTarget);
                    data.add("の必殺ゲージが");
                    data.add("30%", colorGreen);
                    data.add("増加した");
                    mSubLogList.add(data);
                } else {
                    data = new DataLog();
                    data.add(target.name, colorTarget);
                    data.add(" charged SP power gauge by ");
                    data.add("30%", colorGreen);
                    mSubLogList.add(data);
                }
            } else if (itemId == 6) {
                // このアクションでは何も表示しない
            } else if (itemId == 7) {
                // Items 7 and 8 share the damage wording, and damageWord is shown without any
                // shield reduction.
                if ("ja".equals(mLang)) {
                    data = new DataLog();
                    data.add(target.name, colorTarget);
                    data.add("に");
                    data.add(damageWord, colorRed);
                    data.add("ダメージ");
                    mSubLogList.add(data);
                } else {
                    data = new DataLog();
                    data.add(damageWord, colorRed);
                    data.add(" points of damage to ");
                    data.add(target.name, colorTarget);
                    mSubLogList.add(data);
                }
            } else if (itemId == 8) {
                if ("ja".equals(mLang)) {
                    data = new DataLog();
                    data.add(target.name, colorTarget);
                    data.add("に");
                    data.add(damageWord, colorRed);
                    data.add("ダメージ");
                    mSubLogList.add(data);
                } else {
                    data = new DataLog();
                    data.add(damageWord, colorRed);
                    data.add(" points of damage to ");
                    data.add(target.name, colorTarget);
                    mSubLogList.add(data);
                }
            } else if (itemId == 12) {
                // 何も表示しない
            } else if (itemId == 13) {
                // 何も表示しない
            } else if (itemId == 14) {
                // 何も表示しない
            } else if (itemId == 9 || itemId == 10) {
                // 復活ログで表示
            } else if (itemId == 15) {
                // Item 15 prints one line with no unit names.
                if ("ja".equals(mLang)) {
                    data = new DataLog();
                    data.add("お互いの必殺ゲージが入れ替わった！");
                    mSubLogList.add(data);
                } else {
                    data = new DataLog();
                    data.add("swiped each SP gauge!");
                    mSubLogList.add(data);
                }
            } else if (itemId == 16) {
                // 状態異常を治し、全ゲージ増加
                if ("ja".equals(mLang)) {
                    // Item 16 reports a fixed 100% gain to every gauge after the status cure.
                    data = new DataLog();
                    data.add(target.name, colorTarget);
                    data.add("の状態異常が治り、全ゲージが");
                    data.add("100%", colorGreen);
                    data.add("増加した");
                    mSubLogList.add(data);
                } else {
                    data = new DataLog();
                    data.add(target.name, colorTarget);
                    data.add("healed bad status! and all gauge by");
                    data.add("100%", colorGreen);
                    mSubLogList.add(data);
                }
            }
        }
    }

    /**
     * Logs two actions that happened at the same time, adding lines for the combination. Every
     * ordered pair of codes 0 to 5 is covered: 21 orders have their own branch, and the other 15
     * call back with the arguments swapped, which always lands on one of those 21, so the
     * recursion is one level deep. Pairs containing an item log each action separately; any other
     * codes log nothing.
     */
    public void setBattleLog(DataAction action, DataAction other) {
        // 行動の組み合わせ: 0=攻撃 1=防御 2=回避 3=回復 4=必殺ゲージ増加 5=必殺攻撃 6=アイテム
        int spCondition1 = action.name;
        int spCondition2 = other.name;
        if (action.kind == 6) {
            spCondition1 = action.kind;
        }

        if (other.kind == 6) {
            spCondition2 = other.kind;
        }

        // user is this action's actor and target is the other action's actor, not
        // action.targetIdx; colors follow user.idx, and unit 1 swaps the pair.
        DataUnit user = mView.unit.unitData[action.userIdx];
        DataUnit target = mView.unit.unitData[other.userIdx];
        int colorUser = colorMy;
        int colorTarget = colorEnemy;
        if (user.idx == 1) {
            colorUser = colorEnemy;
            colorTarget = colorMy;
        }

        // Amount shown in the pair-specific lines comes from the other action; e.g. in attack
        // versus special attack it is the special attack's damage landing on user.
        int damage = other.damage;
        String damageWord = String.valueOf(damage);
        if (damage < 0) {
            damageWord = String.valueOf(-damage);
        }
        if (damage == 9999990) {
            damageWord = "MISS";
        }

        DataLog data;
        // With both codes 0, name is 0 for each, so a 1.5x notice is followed by both sides logged
        // as type 0 attacks.
        if (spCondition1 == 0 && spCondition2 == 0) {
            // 攻撃と攻撃
            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add("通常の1.5倍ダメージ！");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add("damage is 1.5 times higher than normal.");
                mSubLogList.add(data);
            }
            setBattleLog(action.name, action);
            setBattleLog(other.name, other);
        } else if (spCondition1 == 0 && spCondition2 == 1) {
            // 攻撃と防御
            setBattleLog(other);
            setBattleLog(action);

            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add("攻撃を防ぎ、");
                data.add(target.name, colorTarget);
                data.add("の行動力が");
                data.add("40%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);

                // 必殺ゲージ増加
                data = new DataLog();
                data.add("攻撃を防ぎ、");
                data.add(target.name, colorTarget);
                data.add("の必殺ゲージが");
                data.add("25%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" defended attack and charged turn gauge by ");
                data.add("40%", colorGreen);
                mSubLogList.add(data);

                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" defended attack and charged SP power gauge by ");
                data.add("25%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 1 && spCondition2 == 0) {
            // 順序を入れ替えて処理
            setBattleLog(other, action);
        } else if (spCondition1 == 1 && spCondition2 == 1) {
            // 防御と防御
            setBattleLog(action);
            setBattleLog(other);

            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add("同時行動により強い防御効果が発動！");
                mSubLogList.add(data);

                data = new DataLog();
                data.add("お互いの行動ゲージが");
                data.add("40%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add("strong defensive effect occured by simultaneous action!");
                mSubLogList.add(data);

                data = new DataLog();
                data.add("They charged their turn gauge by ");
                data.add("40%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 0 && spCondition2 == 4) {
            // 攻撃と必殺ゲージ増加
            setBattleLog(action);

            // Only the attack goes through setBattleLog; the charger's usual 50% line is replaced
            // by this 70% line.
            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add("攻撃を受け");
                data.add(target.name, colorTarget);
                data.add("の必殺ゲージが");
                data.add("70%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" was attacked and charged SP power gauge by ");
                data.add("70%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 4 && spCondition2 == 0) {
            // Same swap as the other mirrored branches: this order is handled by the
            // attack-versus-charge branch with the roles exchanged.
            setBattleLog(other, action);
        } else if (spCondition1 == 1 && spCondition2 == 4) {
            // 防御と必殺ゲージ増加
            setBattleLog(action);

            // Only the defend is logged through setBattleLog; the charger, target, gets 70%
            // special gauge and the defender, user, gets 40% turn gauge.
            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add("同時行動により");
                data.add(target.name, colorTarget);
                data.add("の必殺ゲージが");
                data.add("70%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("の行動力が");
                data.add("40%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add("Simultaneous action and ");
                data.add(target.name, colorTarget);
                data.add(" charged SP power gauge by ");
                data.add("70%", colorGreen);
                mSubLogList.add(data);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" charged turn gauge by ");
                data.add("40%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 4 && spCondition2 == 1) {
            setBattleLog(other, action);
        } else if (spCondition1 == 4 && spCondition2 == 4) {
            // 必殺ゲージ増加同士
            if ("ja".equals(mLang)) {
                // Neither action goes through setBattleLog, so both units get the 70% line
                // directly instead of the single-action 50%.
                data = new DataLog();

                data.add("同時行動により");
                data.add(user.name, colorUser);
                data.add("の必殺ゲージが");
                data.add("70%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);

                data = new DataLog();
                data.add("同時行動により");
                data.add(target.name, colorTarget);
                data.add("の必殺ゲージが");
                data.add("70%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add("Simultaneous action and ");
                data.add(user.name, colorUser);
                data.add(" charged SP power gauge by ");
                data.add("70%", colorGreen);
                mSubLogList.add(data);

                data = new DataLog();
                data.add("Simultaneous action and ");
                data.add(target.name, colorTarget);
                data.add(" charged SP power gauge by ");
                data.add("70%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 0 && spCondition2 == 2) {
            // 攻撃回避
            if ("ja".equals(mLang)) {
                // Attack and evade lines are written here instead of through setBattleLog, so no
                // damage line appears; the evader, target, gains 20% turn gauge and 50% special
                // gauge.
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("は攻撃した");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add("は回避した");
                mSubLogList.add(data);

                data = new DataLog();
                data.add("攻撃をかわし、");
                data.add(target.name, colorTarget);
                data.add("の行動力が");
                data.add("20%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);

                data = new DataLog();
                data.add("攻撃をかわし、");
                data.add(target.name, colorTarget);
                data.add("の必殺ゲージが");
                data.add("50%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" attacked.");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" evaded.");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" evaded attack and charged turn gauge by ");
                data.add("20%", colorGreen);
                mSubLogList.add(data);

                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" evaded attack and charged SP power gauge by ");
                data.add("50%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 2 && spCondition2 == 0) {
            setBattleLog(other, action);
        } else if (spCondition1 == 1 && spCondition2 == 2) {
            // 防御と回避
            setBattleLog(action);
            setBattleLog(other);

            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add("お互いの行動ゲージが");
                data.add("99%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add("They charged their turn gauge by ");
                data.add("99%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 2 && spCondition2 == 1) {
            setBattleLog(other, action);
        } else if (spCondition1 == 4 && spCondition2 == 2) {
            // 必殺ゲージ増加と回避
            setBattleLog(other);

            // Only the evade is logged through setBattleLog; the charger, user, gets the 70% line.
            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add("同時行動により");
                data.add(user.name, colorUser);
                data.add("の必殺ゲージが");
                data.add("70%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add("Simultaneous action and ");
                data.add(user.name, colorUser);
                data.add(" charged SP power gauge by ");
                data.add("70%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 2 && spCondition2 == 4) {
            setBattleLog(other, action);
        } else if (spCondition1 == 2 && spCondition2 == 2) {
            // 同時回避ログ
            setBattleLog(action);
            setBattleLog(other);

            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add("お互いの行動ゲージが");
                data.add("99%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add("They charged their turn gauge by ");
                data.add("99%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 0 && spCondition2 == 5) {
            // 攻撃と必殺攻撃
            if ("ja".equals(mLang)) {
                // The special attack interrupts the attacker: user's own attack is never logged,
                // and damageWord, taken from other, is shown as damage to user after the 1.5x
                // notice.
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add("は必殺攻撃を繰り出した");
                mSubLogList.add(data);

                data = new DataLog();
                // 攻撃者の行動キャンセルログ
                data.add("必殺攻撃により");
                data.add(user.name, colorUser);
                data.add("の行動が妨害された！");
                mSubLogList.add(data);

                data = new DataLog();
                data.add("通常の1.5倍ダメージ！");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("に");
                data.add(damageWord, colorRed);
                data.add("ダメージ");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" unleashed special power.");
                mSubLogList.add(data);

                data = new DataLog();
                // 攻撃者の行動キャンセルログ
                data.add(user.name, colorUser);
                data.add("'s action was thwarted by SP power!");
                mSubLogList.add(data);

                data = new DataLog();
                data.add("damage is 1.5 times higher than normal.");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(damageWord, colorRed);
                data.add(" points of damage to ");
                data.add(user.name, colorUser);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 5 && spCondition2 == 0) {
            setBattleLog(other, action);
        } else if (spCondition1 == 1 && spCondition2 == 5) {
            // 防御と必殺攻撃
            setBattleLog(action);

            // After the defend line, the special attack voids the defense, and its damage lands on
            // user without a 1.5x notice.
            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add("は必殺攻撃を繰り出した");
                mSubLogList.add(data);

                data = new DataLog();
                data.add("必殺攻撃により防御効果が無効化された！");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("に");
                data.add(damageWord, colorRed);
                data.add("ダメージ");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" unleashed special power.");
                mSubLogList.add(data);

                data = new DataLog();
                data.add("Defensive effect was invalidated by SP power.");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(damageWord, colorRed);
                data.add(" points of damage to ");
                data.add(user.name, colorUser);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 5 && spCondition2 == 1) {
            setBattleLog(other, action);
        } else if (spCondition1 == 4 && spCondition2 == 5) {
            // 必殺ゲージ増加と必殺攻撃
            if ("ja".equals(mLang)) {
                // Like attack versus special attack but with no 1.5x notice: the charger is
                // interrupted and takes the special attack's damage.
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add("は必殺攻撃を繰り出した");
                mSubLogList.add(data);

                data = new DataLog();
                // 攻撃者の行動キャンセルログ
                data.add("必殺攻撃により");
                data.add(user.name, colorUser);
                data.add("の行動が妨害された！");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("に");
                data.add(damageWord, colorRed);
                data.add("ダメージ");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" unleashed special power.");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("'s action was thwarted by SP power!");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(damageWord, colorRed);
                data.add(" points of damage to ");
                data.add(user.name, colorUser);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 5 && spCondition2 == 4) {
            setBattleLog(other, action);
        } else if (spCondition1 == 2 && spCondition2 == 5) {
            // 回避と必殺攻撃
            if ("ja".equals(mLang)) {
                // The special attack line comes first, then the evade through setBattleLog, then
                // the evader, user, gains 20% turn gauge and 50% special gauge; no damage line is
                // written.
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add("は必殺攻撃を繰り出した");
                mSubLogList.add(data);

                setBattleLog(action);

                data = new DataLog();
                data.add("攻撃をかわし、");
                data.add(user.name, colorUser);
                data.add("の行動力が");
                data.add("20%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);

                data = new DataLog();
                data.add("攻撃をかわし、");
                data.add(user.name, colorUser);
                data.add("の必殺ゲージが");
                data.add("50%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add(target.name, colorTarget);
                data.add(" unleashed special power.");
                mSubLogList.add(data);

                setBattleLog(action);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" evaded attack and charged turn gauge by ");
                data.add("20%", colorGreen);
                mSubLogList.add(data);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" evaded attack and charged SP power gauge by ");
                data.add("50%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 5 && spCondition2 == 2) {
            setBattleLog(other, action);
        } else if (spCondition1 == 5 && spCondition2 == 5) {
            // 必殺攻撃同士
            if ("ja".equals(mLang)) {
                // Same shape as attack versus attack: a 1.5x notice, then each side's own special
                // attack log typed by name, which is 5 here.
                data = new DataLog();
                data.add("通常の1.5倍ダメージ！");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add("damage is 1.5 times higher than normal.");
                mSubLogList.add(data);
            }
            setBattleLog(action.name, action);
            setBattleLog(other.name, other);
        } else if (spCondition1 == 0 && spCondition2 == 3) {
            // 攻撃と回復
            if ("ja".equals(mLang)) {
                // The heal is logged between the attack line and a line voiding the attack, so no
                // damage is shown.
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("は攻撃した");
                mSubLogList.add(data);

                setBattleLog(other);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("の攻撃が無効化された");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" attacked.");
                mSubLogList.add(data);

                setBattleLog(other);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("'s attack was invalidated.");
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 3 && spCondition2 == 0) {
            setBattleLog(other, action);
        } else if (spCondition1 == 1 && spCondition2 == 3) {
            // 防御と回復
            setBattleLog(other);
            // The heal is logged before the defend, then the strong-defense notice and a 40% turn
            // gauge gain for user, the defender.
            setBattleLog(action);

            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add("同時行動により強い防御効果が発動！");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("の行動力が");
                data.add("40%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add("strong defensive effect occured by simultaneous action!");
                mSubLogList.add(data);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" charged turn gauge by ");
                data.add("40%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 3 && spCondition2 == 1) {
            setBattleLog(other, action);
        } else if (spCondition1 == 4 && spCondition2 == 3) {
            // 必殺ゲージ増加と回復
            setBattleLog(other);

            // Only the heal goes through setBattleLog; the charger, user, gets the 70% line.
            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add("同時行動により");
                data.add(user.name, colorUser);
                data.add("の必殺ゲージが");
                data.add("70%", colorGreen);
                data.add("増加した");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add("Simultaneous action and ");
                data.add(user.name, colorUser);
                data.add(" charged SP power gauge by ");
                data.add("70%", colorGreen);
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 3 && spCondition2 == 4) {
            setBattleLog(other, action);
        } else if (spCondition1 == 2 && spCondition2 == 3) {
            // 回避と回復
            setBattleLog(action);
            // Evade and heal are logged separately with no combination line.
            setBattleLog(other);
        } else if (spCondition1 == 3 && spCondition2 == 2) {
            setBattleLog(other, action);
        } else if (spCondition1 == 5 && spCondition2 == 3) {
            // 必殺攻撃と回復
            if ("ja".equals(mLang)) {
                // Like attack versus heal: the special attack is announced, the heal is logged,
                // then the special attack is voided with no damage line.
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("は必殺攻撃を繰り出した");
                mSubLogList.add(data);

                setBattleLog(other);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("の攻撃が無効化された");
                mSubLogList.add(data);
            } else {
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" unleashed special power.");
                mSubLogList.add(data);

                setBattleLog(other);

                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("'s attack was invalidated.");
                mSubLogList.add(data);
            }
        } else if (spCondition1 == 3 && spCondition2 == 5) {
            setBattleLog(other, action);
        } else if (spCondition1 == 3 && spCondition2 == 3) {
            // 回復同士
            setBattleLog(action);
            // Two heals are logged separately with no combination line.
            setBattleLog(other);
        } else {
            // Reached for pairs holding an item or a code outside 0 to 6; only the item case logs,
            // and each action is then logged separately through its kind.
            if (spCondition1 == 6 || spCondition2 == 6) {
                // アイテム使用を含む
                setBattleLog(action);
                setBattleLog(other);
            }
        }
    }

    /**
     * Adds a poison-damage line straight to the visible log, skipping staging; the amount is shown
     * as an absolute value in purple, and no MISS mapping is applied.
     */
    public void setPoisonLog(DataUnit user, int damage) {
        DataLog data;
        String damageWord = String.valueOf(damage);
        if (damage < 0) {
            damageWord = String.valueOf(-damage);
        }
        int colorUser = colorMy;

        // Only idx 1 gets colorEnemy; any other idx is colored with colorMy.
        if (user.idx == 1) {
            colorUser = colorEnemy;
        }

        // 毒ダメージログ
        if ("ja".equals(mLang)) {
            data = new DataLog();
            data.add(user.name, colorUser);
            data.add("は毒により、");
            data.add(damageWord, colorPurple);
            data.add("ダメージ受けた");
            setLogList(data);
        } else {
            data = new DataLog();
            data.add(damageWord, colorPurple);
            data.add(" points of damage to ");
            data.add(user.name, colorUser);
            setLogList(data);
        }
    }

    /**
     * Adds a poison-cured line straight to the visible log, colored by user.idx.
     */
    public void clearPoisonLog(DataUnit user) {
        DataLog data;
        int colorUser = colorMy;

        if (user.idx == 1) {
            colorUser = colorEnemy;
        }

        if ("ja".equals(mLang)) {
            data = new DataLog();
            data.add(user.name, colorUser);
            data.add("の毒状態が治った！");
            setLogList(data);
        } else {
            data = new DataLog();
            data.add(user.name, colorUser);
            data.add(" is cured of a poison!");
            setLogList(data);
        }
    }

    /**
     * Adds a darkness-cured line straight to the visible log, colored by user.idx as in the poison
     * methods.
     */
    public void clearDarkLog(DataUnit user) {
        DataLog data;
        int colorUser = colorMy;

        if (user.idx == 1) {
            colorUser = colorEnemy;
        }

        if ("ja".equals(mLang)) {
            data = new DataLog();
            data.add(user.name, colorUser);
            data.add("の暗闇状態が治った！");
            setLogList(data);
        } else {
            data = new DataLog();
            data.add(user.name, colorUser);
            data.add(" is cured of a darkness!");
            setLogList(data);
        }
    }

    /**
     * Adds a revive line straight to the visible log, naming item 9 from the view's item box;
     * okFlag chooses the success or the failure wording. Item 9 is reported here because the item
     * branch of setBattleLog skips it.
     */
    public void setReviveLog(DataUnit user, boolean okFlag) {
        DataLog data;
        int colorUser = colorMy;

        if (user.idx == 1) {
            colorUser = colorEnemy;
        }

        // Item 9's name is fetched whether or not the revive worked.
        String itemword = mView.itemBox.getItemName(9);
        if (okFlag) {
            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("は" + itemword + "を使い、復活した！");
                setLogList(data);
            } else {
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" used " + itemword + " and revived!");
                setLogList(data);
            }
        } else {
            if ("ja".equals(mLang)) {
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add("は" + itemword + "を使ったが、復活に失敗した");
                setLogList(data);
            } else {
                data = new DataLog();
                data.add(user.name, colorUser);
                data.add(" used " + itemword + " and failure revive");
                setLogList(data);
            }
        }
    }

    /**
     * Same as the success case of setReviveLog but names item 10, which the item branch of
     * setBattleLog also skips.
     */
    public void setRevive2Log(DataUnit user) {
        DataLog data;
        int colorUser = colorMy;

        if (user.idx == 1) {
            colorUser = colorEnemy;
        }

        String itemword = mView.itemBox.getItemName(10);
        if ("ja".equals(mLang)) {
            data = new DataLog();
            data.add(user.name, colorUser);
            data.add("は" + itemword + "を使い、復活した！");
            setLogList(data);
        } else {
            data = new DataLog();
            data.add(user.name, colorUser);
            data.add(" used " + itemword + " and revived!");
            setLogList(data);
        }
    }

    /**
     * Moves staged lines into the visible log in the order they were staged, laying each one out
     * through setLogList, then empties the staging list so a later call cannot add them twice.
     */
    public void addSubList() {
        // サブリストを実ログリストに追加する
        for (DataLog data : mSubLogList) {
            setLogList(data);
        }
        mSubLogList.clear();
    }

    /**
     * Lays out one line and appends a copy to mLogList: it bumps mLogNum, puts the baseline on
     * that row, centers the segments as a group across the screen, then either scrolls the log or
     * grows the backdrop. Only text, position and color are copied, so a lineFlag on the argument
     * is dropped.
     */
    private void setLogList(DataLog data) {
        // メッセージリストに追加
        mLogNum++;

        // Baseline for row mLogNum; e.g. the first line sits at 30 units and the tenth at 390.
        float y = (mLogNum * LOG_HEIGHT - 10) * mScaleY;
        List<Float> list = new ArrayList<Float>();
        float width = 0;
        // list[i] holds the width of segment i - 1, with list[0] equal to 0, so adding list[i]
        // before placing segment i moves x to the end of the previous segment.
        list.add((float) 0);
        for (int i = 0; i < data.arrText.size(); i++) {
            float w = mLogPaint.measureText(data.arrText.get(i));
            list.add(w);
            width += w;
        }
        // 中央寄せで各テキストの位置を決める
        float x = (mScreenX - width) / 2;

        // Example: a screen width of 1080 with segment widths 100 and 60 gives a total of 160 and
        // a start x of 460, so the segments start at 460 and 560.
        DataLog dataNew = new DataLog();
        for (int i = 0; i < data.arrText.size(); i++) {
            x += list.get(i);
            dataNew.arrText.add(data.arrText.get(i));
            dataNew.pos.add(new PointF(x, y));
            dataNew.arrColor.add(data.arrColor.get(i));
        }
        // Positions are fixed once added; the screen width and text size read here are not
        // revisited later.
        mLogList.add(dataNew);

        if (mLogNum > 10) {
            // 10件を超えたらスクロール
            mLogScrollY = (10 - mLogNum) * 40 * mScaleY;
        } else {
            // 暗幕リサイズ
            mLogBackDst.bottom = mLogNum * 40 * mScaleY;
            mLogBackRect.bottom = 40 * mLogNum;
        }
    }
}
