/*
 * Shows a rounded, translucent panel at the end of a battle that either offers revive items after
 * the player's unit dies or counts down a continue prompt. upDate is polled and picks a display
 * state from tetBattle and tetMy. On a change it posts upDateWindowUI to the handler, which
 * resizes the panel, recentres it on centerY and repositions the revive buttons; while the
 * countdown state holds, only the seconds text is refreshed. upDateDraw rotates the tips text and
 * toggles whether the buttons can be used, and onDraw paints only the labels whose flags are set.
 * addTips must supply at least one tip before state 1 is shown.
 */
package jp.peldavio.tet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/*
 * ユーザコンティニュー時のUI
 */
public class TETViewContinue extends TETView {
    
    /**
     * Vertical centre the panel is kept on; upDateWindowUI sets frame.y to centerY minus half the
     * new height.
     */
    private int centerY;
    
    /**
     * Index of the last tip shown, so getTipsText does not pick the same tip twice in a row.
     */
    private int tipsTextIdxSave;
    private ArrayList<String> tipsTextList;
    private TETLabel tipsLabel;
    private boolean tipsLabelFlag;
    /**
     * Counts upDateDraw calls while tips are shown; the text changes once it passes 90, so on
     * every 91st call.
     */
    private int tipsChangeCount;
    
    private TETViewItemButton reviveBtn1;
    private TETViewItemButton reviveBtn2;
    private TETLabel reviveTapLabel;
    private boolean reviveTapLabelFlag;
    
    private ArrayList<TETLabel> continueLabelList;
    
    private int showState;
    /* showState状態
     * 0 : 非表示
     * 1 : 復活できるのでアイテムボタンを表示
     * 2 : カウントダウン中
     */
    
    TETViewContinue(Context context) {
        super(context);
        setVisibility(INVISIBLE);
    }
    
    public void initView(int initCenterY, Context context) {
        centerY = initCenterY;
        
        // The frame starts with zero height; upDateWindowUI sets the real height and y whenever a
        // state is shown, while x 260 and width 920 stay fixed for every state.
        int w = 920;
        int h = 0;
        int x = 260;
        int y = 0;
        frame(x, y, w, h);
        
        // 背景
        GradientDrawable back = new GradientDrawable();
        back.setCornerRadius(35f);
        back.setColor(Color.argb(153, 0, 0, 0));
        setBackground(back);
        
        // Tips
        initViewTips();
        
        // 復活ボタン
        initViewReviveBtn(context);
        
        // コンティニュー
        initViewContinue();
    }
    
    /**
     * Maps the battle end state to showState: a finished battle hides the panel, endBattleSec at
     * or below 0 shows the revive buttons only if my unit is dead, above 0 up to 4 shows the
     * countdown, and anything higher hides it. Example: endBattleSec 3 gives state 2, and later
     * calls in the same state only rewrite the countdown text and request a redraw.
     */
    public void upDate() {
        int nextShow;
        if(tetBattle.endBattleFlag) {
            nextShow = 0;
        }else if(tetBattle.endBattleSec<=0) {
            nextShow = tetMy.isDeath() ? 1 : 0;
        }else if(tetBattle.endBattleSec<=4) {
            nextShow = 2;
        }else {
            nextShow = 0;
        }
        if(nextShow!=showState) {
            showState = nextShow;
            upDateWindow();
        }else if(showState==2) {
            upDateContinueTime();
            postInvalidate();
        }
    }
    
    public void upDateWindow() {
        // The runnable reads showState when it runs, not when it is posted, so several quick
        // changes rebuild the panel for the latest state.
        handler.post(new Runnable() {
            public void run() {
                upDateWindowUI(showState);
            }
        });
    }
    
    private void upDateWindowUI(int showState) {
        // Hidden first so the panel is never seen mid-resize; state 0 returns here and leaves it
        // hidden with tips off.
        setVisibility(INVISIBLE);
        int nextHeight;
        removeTips();
        switch(showState) {
        case 0:
            return;
        case 1:
            // State 1 is 350 high when any revive item is owned, otherwise 100 for tips alone;
            // state 2 is 510 with the second revive item, otherwise 360, matching the countdown
            // label placed at y 460 or 290 in setContinueText.
            nextHeight = (tetMy.haveItemRevive1 || tetMy.haveItemRevive2) ? 350 : 100;
            showTips();
            break;
        case 2:
            nextHeight = tetMy.haveItemRevive2 ? 510 : 360;
            setContinueText();
            break;
        default:
            return;
        }
        changeReviveBtn(showState);
        frame.height = nextHeight;
        // Recentres vertically: for centerY 900 and height 350 the frame top becomes 725.
        frame.y = centerY - nextHeight/2;
        frameUpDate();
        invalidate();
        setVisibility(VISIBLE);
    }
    
    void upDateDraw() {
        if (showState == 0) {
            return;
        }
        // Tips
        if (tipsLabelFlag) {
            if (++tipsChangeCount > 90) {
                tipsChangeCount = 0;
                tipsLabel.setText(getTipsText());
                postInvalidate();
            }
        }
        // Both buttons are unusable while tetMy.isCmdSelect is set; this is re-evaluated on every
        // call.
        boolean flag = !tetMy.isCmdSelect;
        reviveBtn1.setCanUse( flag );
        reviveBtn2.setCanUse( flag );
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if(tipsLabelFlag) {
            tipsLabel.drawCanvas(canvas);
        }
        
        if(reviveTapLabelFlag) {
            reviveTapLabel.drawCanvas(canvas);
        }
        
        if(showState==2) {
            for(TETLabel label : continueLabelList) {
                label.drawCanvas(canvas);
            }
        }
    }
    
    
    
    private void initViewTips() {
        final float textSize = 40;
        Paint paint= TETLabel.createPaint(textSize, Color.WHITE);
        Paint paintStroke = TETLabel.createPaintStroke(textSize, Color.BLACK, 6f);
        TETLabel label = new TETLabel();
        label.paint = paint;
        label.paintStroke = paintStroke;
        label.alignment = 1;
        tipsLabel = label;
        
        tipsTextList = new ArrayList<>();
    }
    
    public void addTips(String text) {
        tipsTextList.add( text );
    }
    
    private void showTips() {
        tipsChangeCount = 0;
        tipsLabel.setPos(460, 50);
        tipsLabel.setText(getTipsText());
        tipsLabelFlag = true;
    }
    
    private void removeTips() {
        tipsLabelFlag = false;
    }
    
    /**
     * Draws random indexes until one differs from the previous tip, unless only one tip exists; an
     * empty list makes Random.nextInt(0) throw IllegalArgumentException.
     */
    private String getTipsText() {
        Random rand = new Random();
        int size = tipsTextList.size();
        int idx;
        do {
            idx = rand.nextInt(size);
        }while(size>1 && tipsTextIdxSave==idx);
        tipsTextIdxSave = idx;
        return tipsTextList.get(idx);
    }
    
    private void initViewReviveBtn(Context context) {
        for(int i=0;i<2;i++) {
            TETViewItemButton view = new TETViewItemButton(context);
            view.initView(context);
            // Both buttons are added at the origin with size 261 by 216; changeReviveBtn moves
            // them into place later.
            addView(view, 0, 0, 261, 216);
            view.setupItemCode(TETViewItemBox.getItemCode(i==0?9:10));
            // タップイベント
            setTapEvent(i, view);
            if(i==0) {
                reviveBtn1 = view;
            }else {
                reviveBtn2 = view;
            }
        }
        
        // 選択ラベル
        final float textSize = 40;
        Paint paint= TETLabel.createPaint(textSize, Color.rgb(255, 255, 0));
        Paint paintStroke = TETLabel.createPaintStroke(textSize, Color.rgb(255, 69, 0), 6f);
        TETLabel label = new TETLabel();
        label.paint = paint;
        label.paintStroke = paintStroke;
        label.alignment = 1;
        label.setPos(460, 300);
        label.setText("タップで使用");
        reviveTapLabel = label;
    }
    
    private void setTapEvent(final int idx, final TETViewItemButton btn) {
        btn.tapView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The second argument is true only for the first button.
                tetActivity.viewItemBox.useItem(btn.itemNum, idx==0);
            }
        });
    }
    
    private void changeReviveBtn(int state) {
        reviveBtn1.setVisibility( View.INVISIBLE );
        reviveBtn2.setVisibility( View.INVISIBLE );
        // 使用できるアイテム数
        boolean haveItem1 = state == 1 && tetMy.haveItemRevive1;
        // The second item counts in both states but the first only in state 1, so the countdown
        // shows at most the second button.
        boolean haveItem2 = tetMy.haveItemRevive2;
        // どのアイテムを使うか選択ラベル
        reviveTapLabelFlag = state == 1 && (haveItem1 || haveItem2);
        // 復活ボタンの位置
        int y = state == 1 ? 70 : 230;
        // Buttons sit at y 70 in state 1 and 230 in the countdown. The x values centre them in the
        // 920-wide panel: two buttons at 189 and 470 leave 189 on each side with a 20 gap (189 +
        // 261 = 450), and a single button at 329 is (920 - 261) / 2 rounded down.
        if(haveItem1 && haveItem2) {
            int xLeft = 189;
            int xRight = 470;
            showReviveBtn(reviveBtn1, xLeft, y);
            showReviveBtn(reviveBtn2, xRight, y);
        }else if(haveItem1) {
            int xCenter = 329;
            showReviveBtn(reviveBtn1, xCenter, y);
        }else if(haveItem2) {
            int xCenter = 329;
            showReviveBtn(reviveBtn2, xCenter, y);
        }
    }
    
    private void showReviveBtn(TETViewItemButton btn, int localX, int localY) {
        setPosView(btn, localX, localY);
        btn.setVisibility( View.VISIBLE );
    }
    
    private void initViewContinue() {
        ArrayList<TETLabel> list = new ArrayList<>(4);
        for(int i=0;i<4;i++) {
            // Label 0 is the 68-size title; labels 1 and 2 hold the two message lines set in
            // setContinueText, and label 3 holds the remaining-seconds text, whose y is reset
            // there.
            final float textSize = i==0 ? 68 : 44;
            Paint paint= TETLabel.createPaint(textSize, Color.WHITE);
            Paint paintStroke = TETLabel.createPaintStroke(textSize, Color.BLACK, 6f);
            TETLabel label = new TETLabel();
            label.paint = paint;
            label.paintStroke = paintStroke;
            label.alignment = 1;
            int y = 0;
            switch(i) {
            case 0: y=60; break;
            case 1: y=145; break;
            case 2: y=210; break;
            case 3: y=460; break;
            }
            label.setPos(460, y);
            
            if(i==0) {
                label.setText("コンティニュー？");
            }
            list.add(label);
        }
        continueLabelList = list;
    }
    
    private void setContinueText() {
        String text1;
        String text2;
        TETLabel label3 = continueLabelList.get(3);
        if(tetMy.haveItemRevive2) {
            label3.setPos(460, 460);
            text1 = "蘇生(強)を使用して";
            text2 = "コンティニューしますか？";
        }else {
            label3.setPos(460, 290);
            text1 = "他のユーザーがコンティニューを検討中です";
            text2 = "しばらくお待ちください。";
        }
        continueLabelList.get(1).setText(text1);
        continueLabelList.get(2).setText(text2);
        upDateContinueTime();
    }
    
    private void upDateContinueTime() {
        // Shows 5 minus endBattleSec, so endBattleSec 1 reads あと 4秒 and 4 reads あと 1秒.
        String text = "あと "+(5 - tetBattle.endBattleSec)+"秒";
        continueLabelList.get(3).setText(text);
    }
}
