/*
 * Checks the boss screen's grid rules by driving a real TacticsBossMainView and TacticsCpu against
 * Board, a fake that answers both of their callback interfaces from plain arrays and records what
 * they call back. Each view test places units with place and placeEnemy, which update the fake and
 * the view's player table together, then calls draw and reads the view's action marks or
 * attackPositions. The CPU tests call cpuAction and compare the recorded command strings in order.
 */
package jp.peldavio.tactics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The grid rules of the boss screen's view (move and cannon areas, the enemy attack areas, swipes)
 * and of the CPU (attack, skill line, moves that keep off walls and units).
 */
@RunWith(RobolectricTestRunner.class)
public class TacticsGridRulesTest {

    /** A 9×11 board: walls where wall[x][y], players and enemies where placed. */
    static class Board implements TacticsBossMainView.MainViewInterface, TacticsCpu.CpuInterface {
        /**
         * Indexed [x][y] on the 9 by 11 board; a wall makes both canMove and getMove refuse the
         * cell.
         */
        boolean[][] wall = new boolean[9][11];
        /**
         * Each unit is {x, y} or null; getEnemyDead counts a null enemy as dead.
         */
        int[][] players = new int[4][];
        int[][] enemies = new int[3][];
        /**
         * Directions passed to onTouchMove, in the order the swipes produce them.
         */
        List<Integer> moves = new ArrayList<>();
        List<String> commands = new ArrayList<>();
        /**
         * The last enemy command the view sent, checked by the random-area case.
         */
        String sent;
        /**
         * Only the skill gauge varies; it is read against a fixed maximum of 20000, so 20000 means
         * full.
         */
        int sp = 0;

        /**
         * Returns the first unit covering (x, y), or -1; enemy 0 covers a size0 by size0 square
         * from its corner, so a boss at (3,4) with size0 2 answers for (3,4) through (4,5).
         */
        int at(int[][] units, int x, int y, int size0) {
            for (int i = 0; i < units.length; i++) {
                int[] u = units[i];
                if (u == null) continue;
                // Only enemy 0 of the enemies array takes size0; players and the other enemies
                // always cover one cell.
                int size = (units == enemies && i == 0) ? size0 : 1;
                if (x >= u[0] && x < u[0] + size && y >= u[1] && y < u[1] + size) return i;
            }
            return -1;
        }

        @Override public void onTouchMove(int direction) { moves.add(direction); }
        @Override public void onTouchUp(int x, int y) { }
        @Override public boolean canMove(int x, int y) { return !wall[x][y]; }
        @Override public int getEnemyIndex(int index, int x, int y) { return at(enemies, x, y, 2); }
        @Override public int getPlayerIndex(int x, int y) { return at(players, x, y, 1); }
        @Override public void setEnemyCommand(int enemyIndex, String command) { sent = command; }
        @Override public void showEnemyDamageSkill(int enemyIndex, int playerIndex) { commands.add("skillhit=" + enemyIndex); }
        @Override public void checkEnemyAttackFinish(int enemyIndex, int x, int y, int attack) { }
        @Override public void startSe(String path, float volume) { }

        @Override public int getUserId(int index) { return 100 + index; }
        @Override public int getMove(int x, int y) { return wall[x][y] ? 0 : 1; }
        @Override public int getPlayerX(int index) { return players[index][0]; }
        @Override public int getPlayerY(int index) { return players[index][1]; }
        @Override public int getEnemyX(int index) { return enemies[index][0]; }
        @Override public int getEnemyY(int index) { return enemies[index][1]; }
        /**
         * Any player or any enemy, the boss counted at its full 2 by 2, makes a cell occupied for
         * the CPU.
         */
        @Override public boolean existUnit(int x, int y) { return getPlayerIndex(x, y) != -1 || getEnemyIndex(0, x, y) != -1; }
        @Override public boolean canUseItem(int index) { return false; }
        @Override public boolean isWaiting(int index) { return false; }
        @Override public boolean getPlayerBool(int index, String key) { return false; }
        @Override public boolean getEnemyDead(int index) { return enemies[index] == null; }
        @Override public String getPosision(int side, int index) { return null; }
        /**
         * hp equal to hpMax keeps the unit at full health; every other key reads 0.
         */
        @Override public int getPlayerInt(int index, String key) { 
            switch (key) {
                case "sp": return sp;
                case "spMax": return 20000;
                case "hp": case "hpMax": return 10;
                default: return 0;
            }
        }
        /**
         * The asking unit's own cell does not count as another player.
         */
        @Override public int getPlayerIndexOther(int index, int x, int y) {
            int i = getPlayerIndex(x, y);
            return i == index ? -1 : i;
        }
        @Override public int getEnemyIndexOther(int index, int x, int y) { return -1; }
        /**
         * The fake records its callbacks as strings in one list, so a CPU test can check their
         * order.
         */
        @Override public void setPlayerCommand(int index, String command) { commands.add(command); }
        @Override public void setSystemCommand(int channel, String command) { commands.add("sys:" + command); }
        @Override public void setPlayerMove(int index, int x, int y, int angle) { commands.add("move=" + x + "," + y + "," + angle); }
        @Override public void resetAp(int index, boolean acted) { commands.add("ap=" + acted); }
        /**
         * The fake moves the unit's recorded position, which the step tests read back.
         */
        @Override public void movePlayer(int index, int x, int y, int id) { players[index] = new int[] {x, y}; }
        @Override public void moveEnemy(int index, int x, int y, int id) { }
        @Override public void useSkill(int index, int direction) { commands.add("skill=" + direction); }
        @Override public void showRandomMessage(int index) { }
        @Override public void attack(int attacker, int target) { commands.add("attack=" + target); }
        @Override public void cannonStart(int index, int x, int y) { }
        @Override public void usePotion(int source, int target) { }
    }

    Board board;
    TacticsBossMainView view;

    /**
     * A 10 pixel cell makes touch coordinates and the 90 by 110 canvas in draw line up with the 9
     * by 11 board.
     */
    @Before
    public void setUp() {
        board = new Board();
        view = new TacticsBossMainView(RuntimeEnvironment.getApplication());
        view.setInterface(board);
        view.cell = 10;
        // Empty strings mark unused slots, which positions() skips.
        Arrays.fill(view.attackPositions, "");
        for (int i = 0; i < 20; i++) {
            // The first 20 view bitmaps are filled so drawing has an image for each.
            view.bitmaps[i] = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The view keeps players in rows 0 to 3 of its player table, so the fake and the view must
     * agree on each unit.
     */
    void place(int player, int x, int y) {
        board.players[player] = new int[] {x, y};
        view.player[player][0] = x;
        view.player[player][1] = y;
    }

    /**
     * Enemies take rows 4 to 6 of the view's player table, so enemy 1 is row 5.
     */
    void placeEnemy(int enemy, int x, int y) {
        board.enemies[enemy] = new int[] {x, y};
        view.player[enemy + 4][0] = x;
        view.player[enemy + 4][1] = y;
    }

    /**
     * drawCanvas runs before draw, and the tests read the marks and attack cells only after both.
     */
    void draw() {
        view.drawCanvas();
        view.draw(new Canvas(Bitmap.createBitmap(90, 110, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Lists every cell whose action mark equals mark, as "x:y".
     */
    Set<String> cells(int mark) {
        Set<String> s = new HashSet<>();
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 11; y++) {
                if (view.action[x][y] == mark) s.add(x + ":" + y);
            }
        }
        return s;
    }

    Set<String> positions() {
        Set<String> s = new HashSet<>();
        for (String p : view.attackPositions) {
            if (!p.isEmpty()) s.add(p);
        }
        return s;
    }

    /**
     * From (4,5) the 12 cells within two steps, center excluded, are offered with mark 1.
     */
    @Test
    public void moveAreaIsTheDiamondOfTwoAroundWallsUnitsAndTheEdge() {
        place(0, 4, 5);
        view.canAction = true;
        draw();
        assertEquals(new HashSet<>(Arrays.asList("4:3", "3:4", "4:4", "5:4", "2:5", "3:5", "5:5", "6:5", "3:6", "4:6", "5:6", "4:7")), cells(1));

        // a wall above blocks the cell behind it; a player is no target; an enemy is attacked only
        // next to the player, one two cells away is neither
        board.wall[4][4] = true;
        // Player 1 at (6,5) removes that cell; enemy 1 at (3,5) is next to the player and turns
        // mark 2; enemy 2 at (4,7) is two away and drops out of every mark.
        place(1, 6, 5);
        placeEnemy(1, 3, 5);
        placeEnemy(2, 4, 7);
        draw();
        assertEquals(new HashSet<>(Arrays.asList("4:4", "4:3")), cells(3));
        assertEquals(new HashSet<>(Arrays.asList("3:5")), cells(2));
        assertEquals(new HashSet<>(Arrays.asList("3:4", "5:4", "2:5", "5:5", "3:6", "4:6", "5:6")), cells(1));

        // in a corner only the cells on the board count
        board = new Board();
        // A fresh Board clears the wall and the units above before the corner case.
        view.setInterface(board);
        place(0, 0, 0);
        draw();
        // From (0,0) five of the 12 diamond cells stay on the board.
        assertEquals(new HashSet<>(Arrays.asList("1:0", "2:0", "0:1", "1:1", "0:2")), cells(1));

        // nothing is offered while the player cannot act
        view.canAction = false;
        // canAction is false, so no cell gets mark 1.
        draw();
        assertTrue(cells(1).isEmpty());
    }

    @Test
    public void cannonReachesTheRingOutsideTheNearCells() {
        place(0, 4, 5);
        view.canAction = true;
        view.canCannon = true;
        draw();
        Set<String> ring = cells(4);
        // 36 matches a 7 by 7 square around (4,5) less its four corners and less the inner 3 by 3:
        // 49 minus 4 minus 9.
        assertEquals(36, ring.size());
        assertTrue(ring.contains("4:2") && ring.contains("1:5") && ring.contains("2:3") && ring.contains("6:8"));
        // (1,2) and (7,8) are corners of the square, and (5,6) lies in the 3 by 3 that stays mark
        // 1.
        assertTrue(!ring.contains("1:2") && !ring.contains("7:8") && !ring.contains("5:6"));
        // With the cannon on, the move offer shrinks to the eight cells around the player.
        assertEquals(8, cells(1).size());
    }

    @Test
    public void bossAttackAreasFollowItsPositionAndSize() {
        // line: the row above and the row below the 2×2 boss at (3,4)
        placeEnemy(0, 3, 4);
        // Attack code 11 on enemy 0 is the line; the boss fills rows 4 and 5, so rows 3 and 6 give
        // 2 times 9 cells.
        view.enemyAttack = 11;
        view.enemyAttackEnemy = 0;
        draw();
        Set<String> line = positions();
        assertEquals(18, line.size());
        assertTrue(line.contains("0:3") && line.contains("8:3") && line.contains("0:6") && line.contains("8:6"));

        // cross: the two columns and two rows through the boss, without its own cells
        Arrays.fill(view.attackPositions, "");
        // Reset together with attackPositions before each new attack kind.
        view.showDanger = false;
        view.enemyAttack = 12;
        draw();
        Set<String> cross = positions();
        // Columns 3 and 4 give 22 cells and rows 4 and 5 give 18; removing the 4 cells both share
        // and the boss's 4 own cells leaves 22 plus 18 minus 4 minus 4, which is 32.
        assertEquals(32, cross.size());
        assertTrue(cross.contains("3:0") && cross.contains("4:10") && cross.contains("0:4") && cross.contains("8:5"));
        assertTrue(!cross.contains("3:4") && !cross.contains("4:5"));

        // breath of a small enemy at (4,3) facing down: widths 1,3,5,7,9 below it
        Arrays.fill(view.attackPositions, "");
        view.showDanger = false;
        placeEnemy(1, 4, 3);
        // Row 5 is enemy 1; 180 sets it facing down for the breath.
        view.player[5][2] = 180;
        view.enemyAttackEnemy = 1;
        view.enemyAttack = 14;
        draw();
        Set<String> breath = positions();
        // Rows 4 to 8 have widths 1, 3, 5, 7 and 9 centered on x 4, which adds up to 25.
        assertEquals(25, breath.size());
        assertTrue(breath.contains("4:4") && breath.contains("0:8") && breath.contains("8:8"));
        assertTrue(!breath.contains("3:4") && !breath.contains("4:3"));

        // random: distinct cells, sent to the others as "<code>=<xs>=<ys>"
        Arrays.fill(view.attackPositions, "");
        view.showDanger = false;
        view.enemyAttack = 19;
        draw();
        assertEquals(25, positions().size());
        // A limit of -1 keeps trailing empty fields, so a missing x or y list would show up as a
        // short array.
        String[] sent = board.sent.split("=", -1);
        assertEquals("19", sent[0]);
        assertEquals(25, sent[1].split(",").length);
        assertEquals(25, sent[2].split(",").length);
    }

    @Test
    public void skillBeamHitsEachEnemyOnItsLineOnce() {
        place(0, 4, 8);
        placeEnemy(0, 3, 4);
        placeEnemy(1, 4, 6);
        // Player 0 faces 0, taken as up; the second value switches on its skill line.
        view.player[0][2] = 0;
        view.player[0][3] = 1;
        draw();
        // A second draw must add no hit, so each enemy is hit only once.
        draw();
        // Up column 4 from (4,8), enemy 1 at (4,6) and the 2 by 2 boss at (3,4) both lie on the
        // line.
        assertEquals(Arrays.asList("skillhit=0", "skillhit=1"), board.commands);
    }

    @Test
    public void swipesTurnOneStepPerCellCrossed() {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // 5 pixels is less than one 10 pixel cell, so no direction is recorded yet.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 55, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 62, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 62, 38, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 62, 52, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 52, 0));
        // The remaining moves give right 90, up 0, down 180 and left 270.
        assertEquals(Arrays.asList(90, 0, 180, 270), board.moves);
    }

    @Test
    public void cpuAttacksNextToItShootsDownALineOrStepsAroundWalls() {
        TacticsCpu cpu = new TacticsCpu(board);
        // Type 2 is the CPU kind all the CPU tests use.
        cpu.setType(2);

        // an enemy next to it: a plain attack
        place(0, 4, 7);
        placeEnemy(1, 4, 6);
        cpu.cpuAction(0);
        // An attack is followed by resetting AP with acted true.
        assertEquals(Arrays.asList("attack=1", "ap=true"), board.commands);

        // skill gauge full and an enemy three cells to the right: the skill that way
        board.commands.clear();
        board.enemies[1] = null;
        placeEnemy(2, 7, 7);
        placeEnemy(0, 0, 0);
        // Equal to spMax, so the gauge is full.
        board.sp = 20000;
        cpu.cpuAction(0);
        // Enemy 2 at (7,7) is three cells right of (4,7), so the skill goes at 90 and the command
        // "2=90" is sent first.
        assertEquals(Arrays.asList("2=90", "skill=90", "ap=true"), board.commands);

        // nothing in reach: one step toward the boss straight above, around the wall and the ally
        board.commands.clear();
        board.sp = 0;
        board.enemies[2] = null;
        placeEnemy(0, 4, 0);
        place(0, 4, 8);
        // The wall straight above and ally 1 at (3,7) leave (5,7) as the step toward the boss at
        // (4,0).
        board.wall[4][7] = true;
        place(1, 3, 7);
        cpu.cpuAction(0);
        assertEquals(1, board.commands.size());
        assertEquals("move=5,7,0", board.commands.get(0));
        // The fake's movePlayer has stored the new position.
        assertArrayEquals(new int[] {5, 7}, board.players[0]);
    }

    @Test
    public void cpuBlockedAheadAndOnTheLeftSidestepsRightInsteadOfBack() {
        TacticsCpu cpu = new TacticsCpu(board);
        cpu.setType(2);
        placeEnemy(0, 4, 0);
        place(0, 4, 8);
        // Walls ahead and on both diagonals plus the left cell leave (5,8) to the right, facing
        // 90, instead of stepping back.
        board.wall[3][7] = board.wall[4][7] = board.wall[5][7] = board.wall[3][8] = true;
        cpu.cpuAction(0);
        assertEquals(Arrays.asList("move=5,8,90"), board.commands);
    }
}
