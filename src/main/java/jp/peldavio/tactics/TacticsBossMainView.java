/*
 * Draws a transparent grid overlay for a boss battle and turns touches into grid moves: a drag
 * longer than one cell becomes a direction callback, and lifting the finger reports its pixel
 * point. Game state is pushed into public fields: player and enemy positions in player, the attack
 * type and phase flags, and the bitmaps. Each onDraw reads these and paints, in order, the enemy
 * attack warning or effect, any active skill shots, and then player 0's move or cannon range.
 * Board queries and side effects (whether a cell can be entered, who stands on it, damage, sound)
 * go through MainViewInterface. drawCanvas resets the action grid before onDraw refills it, and
 * remove() frees the bitmaps and drops all state.
 */
package jp.peldavio.tactics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 *
 * ボス戦用 メインView
 *
 */
public class TacticsBossMainView extends View {

    /**
     * Callbacks into the game logic; every board query takes cell coordinates, except onTouchUp,
     * which gets the raw pixel point of the lift.
     */
    interface MainViewInterface {
        void onTouchMove(int direction);
        void onTouchUp(int x, int y);
        boolean canMove(int x, int y);
        /**
         * Returns the enemy index at the cell, or -1 when none; every call here passes 0 as the
         * first argument, and showSkillShot uses the result to index a three-slot array, so it
         * must stay within 0 to 2.
         */
        int getEnemyIndex(int enemyIndex, int x, int y);
        /**
         * Returns -1 when no player stands on the cell; the move and cannon ranges skip occupied
         * cells.
         */
        int getPlayerIndex(int x, int y);
        /**
         * Receives a random attack as "type=xs=ys", built in showEnemyAttackRandom.
         */
        void setEnemyCommand(int enemyIndex, String command);
        void showEnemyDamageSkill(int enemyIndex, int playerIndex);
        /**
         * Called once per target cell on the first effect draw, with the attack type code.
         */
        void checkEnemyAttackFinish(int enemyIndex, int x, int y, int attack);
        void startSe(String path, float volume);
    }

    /**
     * Touch events are ignored while this is null, but drawing calls it directly whenever
     * canAction, an attack or a skill is active, so it must be set before those are enabled.
     */
    private MainViewInterface l;

    /**
     * Board width and height in cells; drawCanvas sizes action from them, and every range check
     * below tests against them.
     */
    public int col = 9;
    public int row = 11;
    /**
     * Side of one cell in pixels, used for drawing and as the drag distance that must be exceeded
     * before a move fires.
     */
    public int cell = 0;
    /**
     * Paint alpha (0 to 255) for the warning markers in showEnemyAttackFinish; attack 22 ignores
     * it and draws opaque.
     */
    public int alpha = 0;

    // タッチ開始座標
    private int fromX,fromY;
    // 行動確認
    public boolean canAction;
    // キャノン選択
    public boolean canCannon;
    // スキル表示
    public boolean showSkill[];
    // 敵専用
    public int enemyAttack;
    /**
     * Index (0 to 2) of the attacking enemy; its data sits in player row enemyAttackEnemy+4, and
     * the shape code treats enemy 0 as two cells wide and tall.
     */
    public int enemyAttackEnemy;
    /**
     * False while only the warning is shown; true sends onDraw straight to showEnemyAttackFinish.
     */
    public boolean enemyAttackFire;
    /**
     * showDanger is set once the target cells are computed, so they are built only once per
     * attack; showFire is set after the first effect draw, so hit checks and sound run once.
     * Neither is cleared in this class.
     */
    public boolean showDanger,showFire;
    // action:1=移動可能,2=攻撃可能,3=侵入不可,4=キャノン範囲
    public int action[][] = new int[col][row];
    // [0-3]=キャラのx,y,向き,スキル発動 [4-6]=敵のx,y,向き
    public int player[][] = new int[7][4];
    /**
     * Slots 0 to 7 hold the skill shot frames, two per direction; 8 is the warning marker, 16 the
     * marker for attack 22, and 9 to 15, 17 and 18 the effect images chosen in
     * showEnemyAttackFinish.
     */
    public Bitmap bitmaps[] = new Bitmap[20];
    // 敵攻撃予定位置
    public String[] attackPositions = new String[32];

    public TacticsBossMainView(Context context) {
        super(context);
        initView();
    }

    public TacticsBossMainView(Context context,AttributeSet attrs) {
        super(context,attrs);
        initView();
    }

    public TacticsBossMainView(Context context,AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        initView();
    }

    private void initView() {
        showSkill = new boolean[4];
        setAlpha(0.99f);
    }

    public void setInterface(MainViewInterface l) {
        this.l = l;
    }

    /**
     * Recycles every loaded bitmap and drops all arrays and the callback. Afterwards touches are
     * ignored, and a draw that reaches the nulled arrays throws a NullPointerException, which
     * onDraw's catch prints.
     */
    public void remove() {
        if (bitmaps!=null) {
            for (int i=0; i<20; i++) {
                if (bitmaps[i]!=null) {
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
        }
        attackPositions = null;
        bitmaps = null;
        action = player = null;
        l = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (l==null) {
            // Returning true even with no callback keeps this view the target for the rest of the
            // gesture.
            return true;
        }
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fromX = x;
                fromY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only one direction fires per event, tested in the order up, right, down, left.
                // Only the axis that moved is reset, so a long diagonal drag produces steps on
                // each axis in turn. With cell 100, a drag from y 500 to 380 exceeds 100 upward
                // and sends 0; the next upward step then needs y below 280.
                if (y<fromY && fromY-y>cell) {
                    l.onTouchMove(0);
                    fromY = y;
                } else if (x>fromX && x-fromX>cell) {
                    l.onTouchMove(90);
                    fromX = x;
                } else if (y>fromY && y-fromY>cell) {
                    l.onTouchMove(180);
                    fromY = y;
                } else if (x<fromX && fromX-x>cell) {
                    l.onTouchMove(270);
                    fromX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                l.onTouchUp(x,y);
                break;
        }
        return true;
    }

    /**
     * Starts a fresh action grid with every cell at 0 and schedules onDraw, which refills it;
     * redraws not started here keep the marks from the previous pass.
     */
    public void drawCanvas() {
        action = new int[col][row];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Clears to transparent so that only the overlays drawn below appear.
            canvas.drawColor(0,PorterDuff.Mode.CLEAR);
            // An enemyAttack of 0 means no attack; otherwise enemyAttackFire picks between the
            // warning and the effect.
            if (enemyAttack!=0) {
                if (!enemyAttackFire) {
                    showEnemyAttack(canvas);
                } else {
                    showEnemyAttackFinish(canvas);
                }
            }
            // Player rows 0 to 3 whose column 3 is 1 have a skill shot showing.
            for (int i=0; i<4; i++) {
                if (player[i][3]==1) {
                    showSkillShot(canvas,i);
                }
            }
            // Ranges are shown only while the player may act, and they are always computed for
            // player 0.
            if (!canAction) {
                return;
            }
            if (!canCannon) {
                // Walls must be marked before showMoveArea runs, because it skips cells already
                // set to 3.
                checkMissingWall();
                showMoveArea(canvas);
            } else {
                showCannonArea(canvas);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // ミッシングウォールかどうか確認して、侵入不可
    private void checkMissingWall() {
        // For each direction, a blocked first step also marks the cell two steps away as 3, so
        // showMoveArea will not offer a two-cell move through a wall. A direction is skipped when
        // either cell is off the board; a player at y 1, for example, gets no upward check because
        // y-2 is -1.
        int x1 = 0,y1 = 0,x2 = 0,y2 = 0;
        int x = player[0][0],y = player[0][1];
        for (int i=0; i<4; i++) {
            switch (i) {
                case 0: // UP
                    x1 = x2 = x;
                    y1 = y-1;
                    y2 = y-2;
                    break;
                case 1: // RIGHT
                    x1 = x+1;
                    x2 = x+2;
                    y1 = y2 = y;
                    break;
                case 2: // DOWN
                    x1 = x2 = x;
                    y1 = y+1;
                    y2 = y+2;
                    break;
                case 3: // LEFT
                    x1 = x-1;
                    x2 = x-2;
                    y1 = y2 = y;
                    break;
            }
            if (x2<0 || x2>=col || y2<0 || y2>=row
                || x1<0 || x1>=col || y1<0 || y1>=row) {
                continue;
            }
            if (!l.canMove(x1,y1)) {
                action[x1][y1] = 3;
                action[x2][y2] = 3;
            }
        }
    }

    /**
     * Walks the 5x5 box around player 0 and keeps the diamond of cells at most two steps away. In
     * this diamond the top and bottom rows keep only the centre column, and the rows next to the
     * player drop the two outer columns.
     */
    private void showMoveArea(Canvas canvas) {
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        int color;
        int x = player[0][0],y = player[0][1];
        int maxX = x+2,maxY = y+2,minX = x-2,minY = y-2;
        int cx,cy;
        for (cy=minY; cy<=maxY; cy++) {
            for (cx=minX; cx<=maxX; cx++) {
                if (cx<0 || cx>=col || cy<0 || cy>=row
                        || cx==x && cy==y) {
                    continue;
                }
                if (cy==minY || cy==maxY) {
                    if (cx!=x) {
                        continue;
                    }
                }
                if (cy==y-1 || cy==y+1) {
                    if (cx==minX || cx==maxX) {
                        continue;
                    }
                }
                // enemy check
                if (l.getEnemyIndex(0,cx,cy)!=-1) {
                    // A cell with an enemy becomes attackable (2) only when it is directly next to
                    // the player; enemies that are diagonal or two steps away are neither drawn
                    // nor marked.
                    if ((cx==x && (cy==y-1 || cy==y+1)) ||
                            (cy==y && (cx==x-1 || cx==x+1))) {
                        action[cx][cy] = 2;
                    } else {
                        continue;
                    }
                } else {
                    // A 3 here comes from checkMissingWall or from an earlier pass on the same
                    // grid.
                    if (action[cx][cy]==3) {
                        continue;
                    }
                    // Blocked cells are marked 3 but not drawn.
                    if (!l.canMove(cx,cy)) {
                        action[cx][cy] = 3;
                        continue;
                    }
                    // skip if player is on the pos
                    if (l.getPlayerIndex(cx,cy)!=-1) {
                        continue;
                    }
                    action[cx][cy] = 1;
                }
                // Only 1 and 2 get this far: 1 is drawn translucent blue and 2 translucent red.
                if (action[cx][cy]==1) {
                    color = 0x660000FF;
                } else {
                    color = 0x66FF0000;
                }
                int cellL = cx*cell,cellT = cy*cell;
                shape.getPaint().setColor(color);
                // The rectangle is inset 2 pixels on the left and top and 4 on the right and
                // bottom; with cell 100, column 3 spans pixels 302 to 396.
                shape.setBounds(cellL+2,cellT+2,cellL+cell-4,cellT+cell-4);
                shape.draw(canvas);
            }
        }
    }

    /**
     * Covers the 7x7 box around player 0 minus its four corners. Cells outside the inner 3x3 are
     * all marked 4 and drawn red, whatever is on them. The inner ring follows the move rules but
     * does not consult earlier 3 marks.
     */
    private void showCannonArea(Canvas canvas) {
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        int color;
        int x = player[0][0],y = player[0][1];
        int maxX = x+3,maxY = y+3,minX = x-3,minY = y-3;
        int cx,cy;
        for (cy=minY; cy<=maxY; cy++) {
            for (cx=minX; cx<=maxX; cx++) {
                if (cx<0 || cx>=col || cy<0 || cy>=row
                        || cx==x && cy==y) {
                    continue;
                }
                if (cy==minY || cy==maxY) {
                    if (cx==minX || cx==maxX) {
                        continue;
                    }
                }
                if (cy<y-1 || cy>y+1 || cx<x-1 || cx>x+1) {
                    action[cx][cy] = 4;
                } else if (l.getEnemyIndex(0,cx,cy)!=-1) {
                    // enemy check
                    if ((cx==x && (cy==y-1 || cy==y+1)) ||
                            (cy==y && (cx==x-1 || cx==x+1))) {
                        action[cx][cy] = 2;
                    } else {
                        continue;
                    }
                } else {
                    if (!l.canMove(cx,cy)) {
                        action[cx][cy] = 3;
                        continue;
                    }
                    // skip if player is on the pos
                    if (l.getPlayerIndex(cx,cy)!=-1) {
                        continue;
                    }
                    action[cx][cy] = 1;
                }
                // Anything but 1 (here 2 or 4) is drawn red.
                if (action[cx][cy]==1) {
                    color = 0x660000FF;
                } else {
                    color = 0x66FF0000;
                }
                int cellL = cx*cell,cellT = cy*cell;
                shape.getPaint().setColor(color);
                shape.setBounds(cellL+2,cellT+2,cellL+cell-4,cellT+cell-4);
                shape.draw(canvas);
            }
        }
    }

    /**
     * Draws the four cells in front of a player along its facing direction, alternating two frames
     * per direction: base 0, 2, 4 or 6, plus 1 on the first and third cell. On the first draw for
     * that player, while showSkill is false, it collects the enemies standing in the beam and
     * reports each hit enemy once through showEnemyDamageSkill. It then sets showSkill, so later
     * redraws only paint. Any direction other than 0, 90 or 180 is drawn as left, and off-board
     * cells are skipped.
     */
    private void showSkillShot(Canvas canvas,int index) {
        int shootX = player[index][0];
        int shootY = player[index][1];
        int direction = player[index][2];
        // The source rectangle takes bitmaps[0]'s size and is used for every frame.
        Rect src = new Rect(0,0,bitmaps[0].getWidth(),bitmaps[0].getHeight());
        int damaged[] = new int[3];
        for (int i=0; i<4; i++) {
            int imgIndex,cx,cy;
            switch (direction) {
                case 0: // UP
                    imgIndex = 0;
                    cx = shootX;
                    cy = shootY-(i+1);
                    break;
                case 90: // RIGHT
                    imgIndex = 2;
                    cx = shootX+(i+1);
                    cy = shootY;
                    break;
                case 180: // DOWN
                    imgIndex = 4;
                    cx = shootX;
                    cy = shootY+(i+1);
                    break;
                case 270: // LEFT
                default:
                    imgIndex = 6;
                    cx = shootX-(i+1);
                    cy = shootY;
                    break;
            }
            if (cx<0 || cx>=col || cy<0 || cy>=row) {
                continue;
            }
            if (i%2==0) {
                imgIndex += 1;
            }
            if (!showSkill[index]) {
                int damageIndex = l.getEnemyIndex(0,cx,cy);
                if (damageIndex!=-1) {
                    damaged[damageIndex] = 1;
                }
            }
            Rect dest = new Rect(0,0,cell,cell);
            dest.offset(cx*cell,cy*cell);
            canvas.drawBitmap(bitmaps[imgIndex],src,dest,null);
        }
        // スキルダメージ表現
        if (!showSkill[index]) {
            showSkill[index] = true;
            for (int i=0; i<3; i++) {
                if (damaged[i]!=0) {
                    l.showEnemyDamageSkill(i,index);
                }
            }
        }
    }

    /**
     * The first call for an attack only fills attackPositions and sets showDanger, drawing
     * nothing; each later call draws the warnings through showEnemyAttackFinish. Types not listed
     * add no cells here.
     */
    private void showEnemyAttack(Canvas canvas) {
        if (showDanger) {
            showEnemyAttackFinish(canvas);
            return;
        }
        switch (enemyAttack) {
            case 11:
                showEnemyAttackLine();
                break;
            case 12:
                showEnemyAttackCrossT();
                break;
            case 13:
                showEnemyAttackCrossX();
                break;
            case 14:
                showEnemyAttackBreath();
                break;
            case 6:
            case 7:
            case 8:
            case 15:
            case 19:
            case 22:
                // Random types also send the chosen cells to the game through setEnemyCommand.
                showEnemyAttackRandom();
                break;
            default:
                break;
        }
        showDanger = true;
    }

    // 敵の上下の横一列
    private void showEnemyAttackLine() {
        // 敵のy座標
        int enemyY = player[enemyAttackEnemy+4][1];
        // Marks the full row above the enemy and the row addY below its y, where enemy 0 uses 2 to
        // clear a body two rows tall. The 18 steps cover two rows of 9 columns. Enemy 0 at y 3
        // gives rows 2 and 5; a row off the board is dropped, leaving 9 entries.
        int addY;
        if (enemyAttackEnemy==0) {
            addY = 2;
        } else {
            addY = 1;
        }
        int attackCount = 0;
        for (int i=0; i<18; i++) {
            int j,y;
            if (i<col) {
                j = i;
                y = enemyY-1;
            } else {
                j = i-col;
                y = enemyY+addY;
            }
            if (y<0 || y>=row) {
                continue;
            }
            attackPositions[attackCount] = j+":"+y;
            attackCount++;
        }
    }

    // 十字
    private void showEnemyAttackCrossT() {
        // 敵のx,y座標
        int enemyX = player[enemyAttackEnemy+4][0];
        int enemyY = player[enemyAttackEnemy+4][1];
        // Marks the enemy's whole column and row, skipping its own cells; enemy 0 counts as 2x2,
        // so both lines are two cells wide. The 20 steps cover the 11 vertical cells and then the
        // 9 horizontal ones. Enemy 0 gets (11-2)*2 + (9-2)*2 = 32 entries, exactly filling
        // attackPositions; other enemies get 10 + 8 = 18.
        int widthCount = 1,heightCount = 1;
        if (enemyAttackEnemy==0) {
            widthCount = 2;
            heightCount = 2;
        }
        int attackCount = 0;
        for (int i=0; i<20; i++) {
            int x,y,widthAddX = 0,widthAddY = 0;
            if (i<row) {
                if (i==enemyY || i==enemyY+widthCount-1) {
                    continue;
                }
                x = enemyX;
                y = i;
            } else {
                x = i-row;
                if (x==enemyX || x==enemyX+heightCount-1) {
                    continue;
                }
                y = enemyY;
            }
            for (int j=0; j<widthCount; j++) {
                if (i < row) {
                    widthAddX = j;
                } else {
                    widthAddY = j;
                }
                // The offset is added on top of the previous step, so with width 2 the pair is x
                // then x+1 (or y then y+1).
                x += widthAddX;
                y += widthAddY;
                attackPositions[attackCount] = x+":"+y;
                attackCount++;
            }
        }
    }

    // X型
    private void showEnemyAttackCrossX() {
        // 敵のx,y座標
        int enemyX = player[enemyAttackEnemy+4][0];
        int enemyY = player[enemyAttackEnemy+4][1];
        // Marks both diagonals. It goes upward from the enemy's row until y reaches -1, which
        // resets j and uses up one of the 11 steps, and then downward. Other enemies get two cells
        // per row, at x-j and x+j; enemy 1 at (4,3) gets (3,2), (5,2), (2,1), (6,1), (1,0) and
        // (7,0) upward. Enemy 0 is treated as 2x2 and gets four cells per row.
        int addTop = 0;
        int maxCount = 2;
        if (enemyAttackEnemy==0) {
            addTop = 1;
            maxCount = 4;
        }
        boolean searching = true;
        int j = 1;
        int x = 0;
        int attackCount = 0;
        for (int i=0; i<11; i++) {
            int y,flipCount;
            if (searching) {
                // 上方向
                y = enemyY-j;
                if (y==-1) {
                    searching = false;
                    j = 1;
                    continue;
                }
                flipCount = -1;
            } else {
                // 下方向
                y = enemyY+j+addTop;
                // When the downward row reaches row, the count drops to 2. The maxCount==2 branch
                // then writes the cells beside enemy 0's body, (enemyX-1, enemyY) and (enemyX+2,
                // enemyY+1), on that step and every remaining one.
                if (y==row) {
                    maxCount = 2;
                }
                flipCount = 1;
            }
            for (int k=0; k<maxCount; k++) {
                if (enemyAttackEnemy==0) {
                    if (maxCount==2) {
                        if (k==0) {
                            x = enemyX-1;
                            y = enemyY;
                        } else {
                            x = enemyX+2;
                            y = enemyY+1;
                        }
                    } else {
                        // flipCount adds a second column beside each diagonal: enemy 0 at (4,5)
                        // with j 1 upward gives y 4 and x values 3, 6, 2 and 5.
                        switch (k) {
                            case 0:
                                x = enemyX-j;
                                break;
                            case 1:
                                x = enemyX+j+addTop;
                                break;
                            case 2:
                                x = enemyX-j+flipCount;
                                break;
                            case 3:
                                x = enemyX+j+addTop+flipCount;
                                break;
                        }
                    }
                } else {
                    if (k==0) {
                        // left
                        x = enemyX-j;
                    } else {
                        // right
                        x = enemyX+j;
                    }
                }
                // Only x is range-checked here; the upward rows stop at -1 on their own.
                if (x<0 || x>=col) {
                    continue;
                }
                attackPositions[attackCount] = x+":"+y;
                attackCount++;
            }
            j++;
        }
    }

    // ブレス
    private void showEnemyAttackBreath() {
        // 敵のx,y座標
        int enemyX = player[enemyAttackEnemy+4][0];
        int enemyY = player[enemyAttackEnemy+4][1];
        int direction = player[enemyAttackEnemy+4][2];
        // Fans out in five widening rows in front of the enemy, along its facing direction. Each
        // row is 2i-sub cells wide and starts at the enemy's column (or row) minus i-1, so enemy 0
        // gets 2, 4, 6, 8 and 10 cells and other enemies get 1, 3, 5, 7 and 9, centred on them.
        // Enemy 0 facing up at (4,6): i 1 covers x 4 to 5 at y 5, and i 2 covers x 3 to 6 at y 4.
        int sub = 0;
        if (enemyAttackEnemy!=0) {
            sub = 1;
        }
        int y = 0,x = 0,start = 0;
        int attackCount = 0;
        for (int i=1; i<6; i++) {
            int count;
            switch (direction) {
                case 0:
                    start = enemyX-i+1;
                    y = enemyY - i;
                    break;
                case 90:
                    start = enemyY-i+1;
                    // The +1-sub puts enemy 0's first row past its second column; for other
                    // enemies it is the adjacent column.
                    x = enemyX + i + 1 - sub;
                    break;
                case 180:
                    start = enemyX-i+1;
                    y = enemyY + i + 1 - sub;
                    break;
                case 270:
                    start = enemyY-i+1;
                    x = enemyX - i;
                    break;
            }
            count = start+i*2-sub;
            // Cells off the board on either axis are dropped, so rows near an edge come out
            // shorter.
            for (int j=start; j<count; j++) {
                if (direction==0 || direction==180) {
                    x = j;
                } else {
                    y = j;
                }
                if (y<0 || y>=row) {
                    continue;
                }
                if (x<0 || x>=col) {
                    continue;
                }
                attackPositions[attackCount] = x+":"+y;
                attackCount++;
            }
        }
    }

    // ランダム
    private void showEnemyAttackRandom() {
        // Picks targetCount distinct random cells: 20 for types 6, 7, 8 and 15, 25 for 19, and 15
        // for 22. A repeated cell undoes the i step and draws again, with the random grid serving
        // as a seen-set. The counts stay under the 99 board cells and the 32 slots, so the loop
        // ends.
        StringBuilder x = new StringBuilder();
        StringBuilder y = new StringBuilder();
        int targetCount = 0;
        switch (enemyAttack) {
            case 6:
            case 7:
            case 8:
            case 15:
                targetCount = 20;
                break;
            case 19:
                targetCount = 25;
                break;
            case 22:
                targetCount = 15;
                break;
        }
        int random[][] = new int[col][row];
        int rx,ry;
        for (int i=0; i<targetCount; i++) {
            rx = (int)(Math.random()*col);
            ry = (int)(Math.random()*row);
            // if duplicated random position, then loop one more random processing.
            if (random[rx][ry]==1) {
                i--;
                continue;
            } else {
                random[rx][ry] = 1;
            }
            if (x.length()==0) {
                x.append(rx);
                y.append(ry);
            } else {
                x.append(",");
                x.append(rx);
                y.append(",");
                y.append(ry);
            }
            attackPositions[i] = rx+":"+ry;
        }
        // The command lists all x values, then all y values: cells (2,5) and (7,1) under type 19
        // give "19=2,7=5,1".
        String command = enemyAttack+"="+x.toString()+"="+y.toString();
        l.setEnemyCommand(0,command);
    }

    // 攻撃予定位置または攻撃の描画
    private void showEnemyAttackFinish(Canvas canvas) {
        // With showDanger set, it draws the warning marker: slot 8 at the alpha field, or slot 16
        // opaque for type 22. Otherwise it draws the effect image and plays the sound for the
        // type.
        int bitmapIndex = 8,imageSize = cell;
        Paint paint = new Paint();
        String path="";
        float volume = 1.0f;
        if (showDanger) {
            if (enemyAttack==22) {
                bitmapIndex = 16;
                paint.setAlpha(255);
            } else {
                paint.setAlpha(alpha);
            }
        } else {
            switch (enemyAttack) {
                case 6:
                    bitmapIndex = 13;
                    path = "se25";
                    break;
                case 7:
                    bitmapIndex = 14;
                    path = "se25";
                    break;
                case 8:
                    bitmapIndex = 15;
                    path = "se25";
                    break;
                case 19:
                    bitmapIndex = 18;
                    path = "tcb_se_fire";
                    break;
                case 22:
                    bitmapIndex = 17;
                    path = "tcb_se_fire";
                    break;
                case 11:
                case 12:
                    bitmapIndex = 10;
                    path = "se29";
                    break;
                case 13:
                    bitmapIndex = 11;
                    path = "se43";
                    break;
                case 14:
                    bitmapIndex = 9;
                    path = "tcb_se_fire";
                    break;
                case 15:
                    volume = 0.7f;
                    bitmapIndex = 12;
                    // The type 15 image spans 3x3 cells, starting from the target's top-left
                    // corner.
                    imageSize = cell*3;
                    path = "se109";
                    break;
                default:
                    bitmapIndex = 8;
                    path = "se25";
                    break;
            }
        }
        Rect src = new Rect(0,0,bitmaps[bitmapIndex].getWidth(),bitmaps[bitmapIndex].getHeight());
        // Stops at the first empty entry, so slots after the ones in use must hold empty strings.
        // The builders write from slot 0 and never clear later slots; a full set of 32 entries
        // ends the loop.
        for (int i=0; i<32; i++) {
            if (attackPositions[i].isEmpty()) {
                break;
            }
            String xy[] = attackPositions[i].split(":",-1);
            int x = Integer.parseInt(xy[0]);
            int y = Integer.parseInt(xy[1]);
            int dx,dy;
            // Type 5 effects are drawn one cell left and two cells up from the target; target
            // (4,6) with cell 100 draws at (300,400).
            if (!showDanger && enemyAttack==5) {
                dx = (x-1)*cell;
                dy = (y-2)*cell;
            } else {
                dx = x*cell;
                dy = y*cell;
            }
            Rect dest = new Rect(0,0,imageSize,imageSize);
            dest.offset(dx,dy);
            canvas.drawBitmap(bitmaps[bitmapIndex],src,dest,paint);
            // check enemy attack finish if showDanger==false
            if (!showDanger && !showFire) {
                l.checkEnemyAttackFinish(enemyAttackEnemy,x,y,enemyAttack);
            }
        }
        // The sound plays once, and showFire blocks repeats on later redraws until it is cleared.
        if (!showDanger && !showFire) {
            l.startSe(path,volume);
            showFire = true;
        }
    }

}
