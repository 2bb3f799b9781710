/*
 * Builds a scrolling combat log in which each entry is a row of coloured text pieces drawn onto a
 * plain View. Each addLog* method builds a list of text/paint maps and createRowView turns it into
 * a RowView of TETLabels, placed side by side and then centred across 1440 pixels. The private
 * addLog posts the row to the handler, appends it to the translucent vertical layout, then scrolls
 * to the bottom. initView must run before any entry is added, because it creates scrollView and
 * windowLayout.
 */
package jp.peldavio.realtimegroup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.peldavio.tet.TETDataCmd;
import jp.peldavio.tet.TETDataUnit;
import jp.peldavio.tet.TETLabel;
import jp.peldavio.tet.TETView;
import jp.peldavio.tet.TETViewItemBox;

//--------------------------------------------------------------------------------
/*
* コンバットログ.
*/
class GameLog extends TETView {
    /**
     * LINE_HEIGHT is the height of the turn separator, ROW_HEIGHT the height of every text row,
     * and MAX_LOG_HEIGHT the fixed height of the scroll area.
     */
    private final static int LINE_HEIGHT = 3;
    private final static int FONT_SIZE = 45;
    private final static int ROW_HEIGHT = 74;
    private final static int MAX_LOG_HEIGHT = 700;

    private ScrollView scrollView;

    private LinearLayout windowLayout;
    /**
     * Every paint comes from createPaint, so all log text has the same size and bold face and only
     * the colour changes.
     */
    private Paint paintWhite  = createPaint(Color.WHITE);
    private Paint paintPlayer = createPaint(Color.rgb(200, 200, 255));  //味方
    private Paint paintEnemy  = createPaint(Color.rgb(255, 200, 200));  //敵
    private Paint paintDmg    = createPaint(Color.rgb(255, 80, 80));
    private Paint paintDmgPoison = createPaint(Color.rgb(240, 30, 220));
    private Paint paintHeal   = createPaint(Color.GREEN);               //回復
    private Paint paintItem   = createPaint(Color.rgb(255, 255, 30));   //アイテム
    private Paint paintCoop   = createPaint(Color.rgb(255, 204, 128));  //連携

    //--------------------------------------------------
    //  コンストラクタ
    //--------------------------------------------------
    public GameLog(Context context) {
        super(context);
    }


    @Override //--------------------------------------------------
    public void initView(int x, int y, int w, int h) {
        super.initView(x, y, w, h);

        int wCont = w;
        // Only the width follows the requested size; the height is always MAX_LOG_HEIGHT, whatever
        // h is.
        int hCont = MAX_LOG_HEIGHT;

        //スクロールバー
        this.scrollView = new ScrollView(context);
        addView(scrollView, 0, 0, wCont, hCont);

        //ログ表示エリア
        this.windowLayout = new LinearLayout(context);
        // Alpha 128 of 255 gives a roughly half-transparent black behind the text.
        windowLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));//透過
        windowLayout.setOrientation(LinearLayout.VERTICAL); //縦並び
        // A ScrollView holds a single child, so rows are added to this layout, never to the
        // ScrollView itself.
        scrollView.addView(windowLayout);                   //スクロール内側
    }


    //--------------------------------------------------
    /**攻撃開始 連携・同時行動をログに表示する
     * @param playCmdArr
     */
    void addLogStartAction(boolean isCoop, boolean isPerfectSync, ArrayList<TETDataCmd> playCmdArr) {

        // The first command is treated as the acting one; an empty list makes get(0) throw.
        TETDataCmd tetDataCmd = playCmdArr.get(0);  //行動コマンドデータ
        GameCommand tetCommand  = ((GameBattle)tetBattle).gameCommand;  //コマンド

        TETDataUnit tetDataUnit0 = tetUnitData[tetDataCmd.userIdx];  //行動ユーザーデータ

        //完全連携発動
        if (isCoop && isPerfectSync) {
            // This is the same unit as tetDataUnit0 and serves as the side reference for the
            // opponent search.
            TETDataUnit dataUnit0 = tetUnitData[tetDataCmd.userIdx];  //行動ユーザーデータ

            String cmdName0 = null; //味方側の連携名
            String cmdName1 = null; //敵側の連携名

            // Only the first command whose user is on the other side is logged; if no opposing
            // command exists, nothing is added.
            for (TETDataCmd dataCmd : playCmdArr) { //対立する側の最初のコマンドを探す
                TETDataUnit dataUnitA = tetUnitData[dataCmd.userIdx];

                if (tetActivity.isOpponent(dataUnit0, dataUnitA)) {
                    // The names are ordered so that cmdName0 is always the player side and
                    // cmdName1 the enemy side, whichever side acted first. For example, if an
                    // enemy acts first and the opposing player command is a defend, cmdName0
                    // becomes the defend name.
                    if (dataUnit0.isPlayer()) {
                        cmdName0 = " " + tetCommand.getCmdName(tetDataCmd.kind) + "連携";
                        cmdName1 = " " + tetCommand.getCmdName(dataCmd.kind) + "連携";  //対立する側のCMD
                    } else {
                        cmdName0 = " " + tetCommand.getCmdName(dataCmd.kind) + "連携";  //対立する側のCMD
                        cmdName1 = " " + tetCommand.getCmdName(tetDataCmd.kind) + "連携";
                    }

                    ArrayList<HashMap<String, Object>> strDataArr = new ArrayList<HashMap<String, Object>>();
                    // The row always shows the enemy combo on the left and the player combo on the
                    // right.
                    strDataArr.add(createTextData("敵の", paintEnemy));
                    strDataArr.add(createTextData(cmdName1, paintCoop));
                    strDataArr.add(createTextData("   VS   "));
                    strDataArr.add(createTextData("味方の", paintPlayer));
                    strDataArr.add(createTextData(cmdName0, paintCoop));
                    View rowView = createRowView(strDataArr);

                    addLog(rowView);

                    // The break stops the loop, so at most one VS row is added per call.
                    break;
                }
            }
        }
        //チーム同士の同時行動
        else if (!isCoop && !isPerfectSync) {
            // A lone command logs nothing; the "acted together" line needs at least two commands.
            if (playCmdArr.size() > 1) {
                ArrayList<HashMap<String, Object>> strDataArr = new ArrayList<HashMap<String, Object>>();
                strDataArr.add(createTextData("同時に行動した！"));
                addLog(createRowView(strDataArr));
            }
        }
        //単一チーム連携
        else {
            // This branch is reached when exactly one of isCoop and isPerfectSync is true.
            ArrayList<HashMap<String, Object>> strDataArr = new ArrayList<HashMap<String, Object>>();

            // The side label and its colour follow the acting unit from the first command.
            if (tetDataUnit0.isPlayer())
                strDataArr.add(createTextData("味方の", paintPlayer));
            else
                strDataArr.add(createTextData("敵の", paintEnemy));

            strDataArr.add(createTextData(" " + tetCommand.getCmdName(tetDataCmd.kind) + "連携", paintCoop));

            addLog(createRowView(strDataArr));
        }

    }


    //--------------------------------------------------
    /**メインアクション*/
    void addLogMainAction(DataAction dataAction, DataUnit dataUnit0, DataUnit dataUnit1) {

        // Each name is coloured by its own side, so a unit that targets an ally shows both names
        // in the same colour.
        Paint paintName0 = dataUnit0.isPlayer() ? paintPlayer : paintEnemy;
        Paint paintName1 = dataUnit1.isPlayer() ? paintPlayer : paintEnemy;

        // When actor and target share an idx, "自分" is shown instead of the name; only defend, heal
        // and charge use name1, while attack and special always print dataUnit1.name.
        String name1 = dataUnit0.idx == dataUnit1.idx ? "自分" : dataUnit1.name;

        ArrayList<HashMap<String, Object>> strDataArr = new ArrayList<HashMap<String, Object>>();

        strDataArr.add(createTextData(dataUnit0.name, paintName0));

        // Kind codes: 1 attack, 6 special, 2 defend, 3 evade, 4 heal, 5 charge, above 100 item.
        // Any other kind falls through, and the row holds only the actor's name.
        if (dataAction.kind==1) {           //通常攻撃
            strDataArr.add(createTextData(" は "));
            strDataArr.add(createTextData(dataUnit1.name, paintName1));
            strDataArr.add(createTextData(" を攻撃"));

            // The sync tags are checked in order and only the first match is shown, so a boost or
            // coop hides a miss or invalid flag.
            if (dataAction.syncDmgUp || dataAction.isCoop) {
                strDataArr.add(createTextData(" (50％増し)"));
            } else if (dataAction.syncDmgDown) {
                strDataArr.add(createTextData(" (半減)"));
            } else if (dataAction.syncDmgMiss) {
                strDataArr.add(createTextData(" (ミス)"));
            } else if (dataAction.syncDmgInvalid) {
                strDataArr.add(createTextData(" (無効)"));
            }

        } else if (dataAction.kind==6) {    //必殺
            strDataArr.add(createTextData(" は "));
            strDataArr.add(createTextData(dataUnit1.name, paintName1));
            strDataArr.add(createTextData(" へ必殺"));

            if (dataAction.syncDmgUp || dataAction.isCoop) {
                strDataArr.add(createTextData(" (50％増し)"));
            } else if (dataAction.syncDmgDown) {
                strDataArr.add(createTextData(" (半減)"));
            } else if (dataAction.syncDmgMiss) {
                strDataArr.add(createTextData(" (ミス)"));
            } else if (dataAction.syncDmgInvalid) {
                strDataArr.add(createTextData(" (無効)"));
            }

        } else if (dataAction.kind==2) {    //防御
            strDataArr.add(createTextData(" は "));
            strDataArr.add(createTextData(name1, paintName1));
            strDataArr.add(createTextData(" を防御"));

            if (dataAction.syncDefUp || dataAction.isCoop) {
                strDataArr.add(createTextData(" (2倍)"));
            } else if (dataAction.syncDefNg) {
                strDataArr.add(createTextData(" (無効)"));
            }

        } else if (dataAction.kind==3) {    //回避
            // Evade names no target, so the target name is never read here.
            strDataArr.add(createTextData(" の回避"));
        } else if (dataAction.kind==4) {    //回復
            strDataArr.add(createTextData(" は "));
            strDataArr.add(createTextData(name1, paintName1));
            strDataArr.add(createTextData(" を回復"));
        } else if (dataAction.kind==5) {    //ため
            strDataArr.add(createTextData(" は "));
            strDataArr.add(createTextData(name1, paintName1));
            strDataArr.add(createTextData(" へためる"));

            if (dataAction.syncChargeNg) {
                strDataArr.add(createTextData(" (無効)"));
            }
        } else if (dataAction.kind > 100) {   //アイテム
            // The item index is the kind minus 100, e.g. kind 103 gives item 3; kind 100 itself
            // matches no branch.
            int itemIdx = dataAction.kind - 100;

            String itemName = TETViewItemBox.getItemName(itemIdx);
            strDataArr.add(createTextData(" は "));

            // Items for which isStrongItem is true are logged without a target name.
            if (!TETViewItemBox.isStrongItem(itemIdx)) { //味方に使う場合
                strDataArr.add(createTextData(dataUnit1.name, paintName1));
                strDataArr.add(createTextData(" へ "));
            }

            strDataArr.add(createTextData(itemName, paintItem));
            strDataArr.add(createTextData(" を使用した！"));
        }

        // A row is added on every call, even when no kind branch matched.
        addLog(createRowView(strDataArr));

    }

    //--------------------------------------------------
    /** 行動結果(回復・行動力・必殺ゲージ増加)の表示 */
    //--------------------------------------------------
    void addLogDoAction(DataAction dataAction, DataUnit dataUnit0) {

        // Every row from this method is about the acting unit, so a single name colour is enough.
        Paint paint1 = dataUnit0.isPlayer() ? paintPlayer : paintEnemy;

        String strVal = null;

        //体力回復
        if (dataAction.kind==4) { //体力回復の場合のみ表示する
            // Only heal actions produce this row, even though the method may also add two gauge
            // rows below; one call can add up to three rows.
            ArrayList<HashMap<String, Object>> strDataArr = new ArrayList<HashMap<String, Object>>();
            strDataArr.add(createTextData(dataUnit0.name, paint1));
            strDataArr.add(createTextData(" のHPが"));

            // The shown amount is a fixed text, 100% under coop or max-heal sync and otherwise
            // 50%, and is not computed from HP.
            if (dataAction.isCoop || dataAction.syncHealMax )
                strDataArr.add(createTextData("100%", paintHeal));
            else
                strDataArr.add(createTextData("50%", paintHeal));

            strDataArr.add(createTextData(" 回復した"));

            addLog(createRowView(strDataArr));
        }

        // 行動力が上昇
        if(dataAction.syncActUp>0){
            // The value is divided by 10 and truncated, e.g. 250 shows "25%" and 95 shows "9%";
            // values from 1 to 9 show "0%".
            int fz = (int) (dataAction.syncActUp / 10f);
            strVal = fz + "%";

            ArrayList<HashMap<String, Object>> strDataArr = new ArrayList<HashMap<String, Object>>();
            strDataArr.add(createTextData(dataUnit0.name, paint1));
            strDataArr.add(createTextData(" の行動力が"));
            strDataArr.add(createTextData(strVal, paintHeal));
            strDataArr.add(createTextData("増加した"));

            addLog(createRowView(strDataArr));
        }

        // 必殺ゲージが上昇
        if(dataAction.syncSklUp>0){
            // Same scaling as the action gauge: 125 becomes "12%".
            int fz = (int) (dataAction.syncSklUp / 10f);
            strVal = fz + "%";

            ArrayList<HashMap<String, Object>> strDataArr = new ArrayList<HashMap<String, Object>>();
            strDataArr.add(createTextData(dataUnit0.name, paint1));
            strDataArr.add(createTextData(" の必殺ゲージが"));
            strDataArr.add(createTextData(strVal, paintHeal));
            strDataArr.add(createTextData("増加した"));
            addLog(createRowView(strDataArr));
        }

    }


    //--------------------------------------------------
    /**ターン終わり 区切り線*/
    //--------------------------------------------------
    void addLogTurnEndLine() {
        // A grey, nearly opaque bar only LINE_HEIGHT tall separates turns in the log.
        View view = new View(context);
        view.setBackgroundColor(Color.argb(220, 150, 150, 150));
        addLog(view, LINE_HEIGHT);
    }


    //--------------------------------------------------
    private void addLog(View rowView) {
        // Text rows all share the same ROW_HEIGHT.
        addLog(rowView, ROW_HEIGHT);
    }


    //--------------------------------------------------
    /**UIスレッドでログ行を追加 */
    //--------------------------------------------------
    private void addLog(final View rowView, final int rowHeight) {
        // All view changes happen inside a Runnable posted to the handler, so rows are appended in
        // the order they were posted.
        handler.post(new Runnable() {
            public void run() {
                windowLayout.addView(rowView);
                // The width is fixed at 1440 to match the width that createRowView centres
                // against.
                setSizeView(rowView, 1440, rowHeight);
                //一番下へ移動
                scrollView.post(new Runnable()  {
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });

    }



    //--------------------------------------------------
    private HashMap<String, Object> createTextData(String text) {
        // Text without an explicit paint is drawn white.
        return createTextData(text, paintWhite);
    }

    //--------------------------------------------------
    private HashMap<String, Object> createTextData(String text, Paint paint) {
        // Each piece is a map with the keys "text" and "paint"; createRowView reads them back with
        // casts, so the value types must match.
        HashMap<String, Object> textData = new HashMap<String, Object>();
        textData.put("text", text);
        textData.put("paint", paint);

        return textData;
    }


    //--------------------------------------------------
    /**TETLabel Viewの本体　レイアウトviewに追加されるViewに変換 */
    //--------------------------------------------------
    private View createRowView(ArrayList<HashMap<String, Object>> strDataArr) {

        RowView rowView = new RowView(context);

        try {
            // The label y is 37, half of ROW_HEIGHT, and every piece in a row shares it.
            int y = 37;
            // lx is the running left edge; after the loop it holds the total width of the row.
            float lx = 0;

            //最後までTETLabelを作成
            for (HashMap<String, Object> textData : strDataArr) {
                String lbTxt = (String)textData.get("text");
                Paint lbPaint = (Paint)textData.get("paint");

                TETLabel label = new TETLabel();
                label.paint = lbPaint;

                label.setPos(lx, y);
                label.setText(lbTxt);
                rowView.addLabel(label);    //配列に追加

                // Each label starts where the previous one ended, so the pieces join with no gap
                // beyond their own spaces.
                lx += label.getTextWidth(); //次回の距離
            }

            //中央寄せ // 全体の横幅を調べてズレる分を後戻り
            lx = (1440f - lx)/2f;    //残りの半分
            // The shift is (1440 − total width) / 2; a row 800 wide moves 320 right. A row wider
            // than 1440 gets a negative shift and overflows on both sides.
            for(TETLabel label : rowView.labelArr) {
                label.addPos(lx, 0);
            }
        } catch (Exception e) {
            // On any exception the trace is printed and the partly built row is still returned and
            // logged.
            e.printStackTrace();
        }

        return rowView;
    }

    //--------------------------------------------------
    /**TETLabel用Paint生成 */
    //--------------------------------------------------
    private Paint createPaint(int color) {
        // Anti-aliasing smooths the glyph edges at this large text size.
        Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paint.setColor(color);
        _paint.setTextSize(FONT_SIZE);
        _paint.setTypeface(Typeface.DEFAULT_BOLD); //太字
        return _paint;
    }


    //--------------------------------------------------
    //--------------------------------------------------
    /**RowView Canvasに貼り付ける */
    //--------------------------------------------------
    private class RowView extends View {
        /**
         * Labels are drawn in insertion order, so their list order is their paint order.
         */
        private ArrayList<TETLabel> labelArr;

        //--------------------------------------------------
        RowView(Context context) {
            super(context);
            labelArr = new ArrayList<TETLabel>();
        }

        @Override //--------------------------------------------------
        public void onDraw(Canvas canvas) {
            for (TETLabel label : labelArr) {
                label.drawCanvas(canvas);
            }
        }

        //--------------------------------------------------
        public void addLabel(TETLabel label) {
            labelArr.add(label);
        }
    }


}
