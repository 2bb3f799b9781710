/*
 * Drives one computer-controlled unit per call to cpuAction by taking the first action that
 * applies, in a fixed priority: potion, item, skill, adjacent attack, cannon, then a one-square
 * move. Every board query and every effect goes through the CpuInterface held in tif, so no method
 * may run after remove(). cpuAction caches the unit's position in px and py, and the skill,
 * attack, cannon and move helpers read those fields, so they depend on being called from it. Board
 * bounds come from col and row, and type decides which targets and waypoints move() aims for.
 * checkOverlap works separately and pushes a unit that shares a square onto a free neighbouring
 * square.
 */
package jp.peldavio.tactics;

// コンピュータ自動操作クラス
public class TacticsCpu {
    /**
     * Mode read by cpuAction and move(): 2 suppresses random messages and makes move() aim at
     * enemy 0 as a 2×2 block plus enemies 1 and 2; 3 and 4 split the player slots into two
     * opposing halves; any other value targets players 0 to 3.
     */
    private int type = 2;
    /**
     * Board width and height; every bounds check accepts 0 ≤ x < col and 0 ≤ y < row.
     */
    private int col = 9;
    private int row = 11;
    /**
     * Position of the unit being processed, set at the start of cpuAction; checkOverlap uses its
     * own locals of the same names instead.
     */
    private int px, py;

    /**
     * Host callbacks; the code below treats -1 from the index lookups as no unit on that square.
     */
    interface CpuInterface {
        int getPlayerIndex(int x, int y);
        int getEnemyIndex(int index, int x, int y);
        int getUserId(int index);
        int getMove(int x, int y);
        int getPlayerX(int index);
        int getPlayerY(int index);
        int getEnemyX(int index);
        int getEnemyY(int index);
        boolean existUnit(int x, int y);
        boolean canUseItem(int index);
        boolean isWaiting(int index);
        boolean getPlayerBool(int index, String key);
        boolean getEnemyDead(int index);
        String getPosision(int side, int index);
        int getPlayerInt(int index, String key);
        int getPlayerIndexOther(int index, int x, int y);
        int getEnemyIndexOther(int index, int x, int y);
        void setPlayerCommand(int index, String command);
        void setSystemCommand(int channel, String command);
        void setPlayerMove(int index, int x, int y, int angle);
        void resetAp(int index, boolean acted);
        void movePlayer(int index, int x, int y, int id);
        void moveEnemy(int index, int x, int y, int id);
        void useSkill(int index, int direction);
        void showRandomMessage(int index);
        void attack(int attacker, int target);
        void cannonStart(int index, int x, int y);
        void usePotion(int source, int target);
    }
    private CpuInterface tif;

    TacticsCpu(CpuInterface tif) {
        this.tif = tif;
    }
    public void setType(int type) {
        this.type = type;
    }
    /**
     * Drops the callback, so any later call into this object would dereference null.
     */
    public void remove() {
        tif = null;
    }

    // 自動操作メイン
    public void cpuAction(int index) {
        // The position is cached first because every helper below reads px and py rather than
        // querying again.
        px = tif.getPlayerX(index);
        py = tif.getPlayerY(index);
        // Math.random()*100 truncated gives 0 to 99, so values 0 to 7 fire, an 8% chance, and
        // never for type 2.
        if (type != 2 && ((int) (Math.random() * 100) < 8)) {
            tif.showRandomMessage(index);       // 8%の確率でメッセージを吐く
        }

        // HPが減っていればポーションを使う
        if (tif.getPlayerInt(index, "potion") > 0) {
            // Each helper returns true only after it has acted and spent the turn, so the early
            // return stops all lower-priority actions.
            if (canUsePotion(index)) {
                return;
            }
        }

        if (tif.getPlayerInt(index, "itemCount") > 0) {
            // Item use is left wholly to the host; a true result ends the turn here without a
            // resetAp call from this class.
            if (tif.canUseItem(index)) {
                return;
            }
        }

        // A skill is tried only when sp has reached exactly spMax.
        if (tif.getPlayerInt(index, "sp") == tif.getPlayerInt(index, "spMax") ) {
            if (canUseSkill(index)) {
                return;
            }
        }

        // Cannon and movement are fallbacks reached only when no enemy stands on an orthogonally
        // adjacent square.
        if (canAttack(index)) {
            return;
        }

        if (tif.getPlayerBool(index, "cannon")) {
            if (canUseCannon(index)) {
                return;
            }
        }

        // Movement runs last and either moves the unit or ends its turn through resetAp(false).
        move(index);
    }

    // HPが50%未満なら自分にポーションを使う
    private boolean canUsePotion(int index) {
        boolean near = false;
        // Fires below half of hpMax: with hpMax 150, hp 74 qualifies (74 < 75) but hp 75 does not.
        if (tif.getPlayerInt(index, "hp") < tif.getPlayerInt(index, "hpMax") * 0.5) {
            near = true;
        }
        if (near) {
            // Command code 3 carries the user id, while usePotion takes index as both source and
            // target.
            tif.setPlayerCommand(index, "3=" + tif.getUserId(index));
            tif.usePotion(index, index);
            tif.resetAp(index, true);
            return true;
        }
        return false;
    }

    // 4マス以内の直線上に敵がいれば、その方向へスキルを使う
    private boolean canUseSkill(int index) {
        boolean can = false;
        int direction = -1;
        // Scans up, right, down, left as angles 0, 90, 180, 270, each out to four squares; the
        // first enemy found wins, so up takes precedence over right and so on.
        for (int dir = 0; dir < 4; dir++) {
            int angle = dir * 90;
            int x = px, y = py;
            for (int i = 0; i < 4; i++) {
                switch (angle) {
                    // Only one axis changes per angle, so the other coordinate stays at the unit's
                    // own value.
                    case 0: y = py - (i + 1); break;
                    case 90: x = px + (i + 1); break;
                    case 180: y = py + (i + 1); break;
                    case 270: x = px - (i + 1); break;
                }
                // Off-board squares are skipped but the ray keeps going, so a ray leaving the
                // board simply finds nothing.
                if (y > -1 && y < row && x > -1 && x < col) {
                    if (tif.getEnemyIndex(index, x, y) != -1) {
                        can = true;
                        direction = angle;
                        break;
                    }
                }
            }
            if (can) {
                break;
            }
        }
        if (can) {
            // Command code 2 carries the chosen angle.
            tif.setPlayerCommand(index, "2=" + direction);
            tif.useSkill(index, direction);
            tif.resetAp(index, true);
            return true;
        }
        return false;
    }

    // 隣接する敵に通常攻撃を仕掛ける
    private boolean canAttack(int index) {
        int x = 0, y = 0, target = 0;
        boolean can = false;
        // Checks the four orthogonal neighbours in the same up, right, down, left order and
        // attacks only the first enemy found.
        for (int dir = 0; dir < 4; dir++) {
            switch (dir) {
                case 0: x = px; y = py - 1; break;
                case 1: x = px + 1; y = py; break;
                case 2: x = px; y = py + 1; break;
                case 3: x = px - 1; y = py; break;
            }
            // A neighbour can be off the board by at most one step, so comparing with -1, row and
            // col is enough.
            if (y == -1 || y == row || x == -1 || x == col)
                continue;
            target = tif.getEnemyIndex(index, x, y);
            if (target != -1) {
                can = true;
                break;
            }
        }
        if (can) {
            tif.attack(index, target);
            tif.resetAp(index, true);
            return true;
        }
        return false;
    }

    // 周囲7×7（四隅と中央3×3を除く）に敵がいれば大砲を撃つ
    private boolean canUseCannon(int index) {
        boolean can = false;
        int x, y, cannonX = -1, cannonY = -1;
        // 大砲の範囲に敵がいるか検索する
        for (y = py - 3; y <= py + 3; y++) {
            if (y > -1 && y < row) {
                for (x = px - 3; x <= px + 3; x++) {
                    // 範囲内
                    if (x > -1 && x < col) {
                        // Middle rows (offsets -2 to 2) exclude the 3×3 centre, while the top and
                        // bottom rows (offset ±3) exclude only their corners; from (4,5), (4,4) is
                        // skipped as centre and (1,2) as a corner, but (2,3) and (1,3) are in
                        // range.
                        if ((y != py - 3) && (y != py + 3)) {
                            if ((y >= py - 1) && (y <= py + 1) && (x >= px - 1) && x <= px + 1) {
                                // 中央3×3は対象外
                                continue;
                            }
                        } else if ((x == px - 3) || (x == px + 3)) {
                            // 四隅は対象外
                            continue;
                        }
                        if (tif.getEnemyIndex(index, x, y) != -1) {
                            cannonX = x;
                            cannonY = y;
                            can = true;
                            break;
                        }
                    }
                }
                // The inner break leaves only the x loop, so this check is needed to end the y
                // loop too.
                if (can) break;
            }
        }
        if (can) {
            // Command code 1 carries the target square.
            tif.setPlayerCommand(index, "1=" + cannonX + "=" + cannonY);
            tif.cannonStart(index, cannonX, cannonY);
            tif.resetAp(index, true);
            return true;
        }
        return false;
    }

    // 最も近い目標を選び、その方向へ1マス移動する
    private void move(int index) {
        int start = 0, end = 0, side = 0;

        // Picks the index range to measure against: type 3 pits slots 0–3 against 4–7 and type 4
        // pits 0–1 against 2–3, so a unit targets the opposite half; side picks the waypoint list.
        switch (type) {
            case 3:
                if (index <= 3) {
                    start = 4;
                    end = 8;
                    side = 0;
                } else {
                    start = 0;
                    end = 4;
                    side = 1;
                }
                break;
            case 4:
                if (index <= 1) {
                    start = 2;
                    end = 4;
                    side = 0;
                } else {
                    start = 0;
                    end = 2;
                    side = 1;
                }
            break;
            default:
                start = 0;
                end = 4;
                side = 0;
                break;
        }

        int basex = 0, basey = 0;

        boolean mode = false;       // false=ユニットからの距離, true=移動ポイントからの距離
        // A waiting unit ignores units and heads for stored waypoints instead, reading slots from
        // 0 up to 4 for types 2 and 3 and up to 2 otherwise.
        if (tif.isWaiting(index)) {
            mode = true;
            if ((type == 3) || (type == 2)) {
                end = 4;
            } else {
                end = 2;
            }
            start = 0;
            basex = 0;
            basey = 0;
        } else if (type == 2) {
            // ボス(2×2)と他の敵を目標にする
            basex = tif.getEnemyX(0);
            basey = tif.getEnemyY(0);
            // Six slots: indices 0–3 are the four cells of enemy 0's 2×2 body anchored at basex,
            // basey, and indices 4 and 5 map to enemies 1 and 2.
            end = 6;
        }

        int wx = 0, wy = 0;
        // 100 exceeds any distance on a 9×11 board, so the first valid target always replaces it;
        // if none is valid, wx and wy stay at (0,0).
        double dist = 100;
        for (int i = start; i < end; i++) {
            int x = 0, y = 0;
            if (!mode) {

                if (type == 2) {
                    if (i <= 3) {
                        // A dead enemy 0 removes all four of its cells from consideration.
                        if (tif.getEnemyDead(0)) {
                            continue;
                        }
                        switch (i) {
                            case 0: x = basex; y = basey; break;
                            case 1: x = basex + 1; y = basey; break;
                            case 2: x = basex; y = basey + 1; break;
                            case 3: x = basex + 1; y = basey + 1; break;
                        }
                    } else {
                        if (tif.getEnemyDead(i - 3)) {
                            continue;
                        }
                        x = tif.getEnemyX(i - 3);
                        y = tif.getEnemyY(i - 3);
                    }
                } else {
                    if (tif.getPlayerBool(i, "dead")) {
                        continue;
                    }
                    x = tif.getPlayerX(i);
                    y = tif.getPlayerY(i);
                }
            } else {
                // 移動先を取得、値が無ければ処理を行わない
                String posision = tif.getPosision(side, i);
                if (posision == null || posision.isEmpty()) {
                    continue;
                }
                // Waypoints are stored as "x:y"; for example "3:7" gives x 3 and y 7.
                String[] pos = posision.split(":", -1);
                x = Integer.parseInt(pos[0]);
                y = Integer.parseInt(pos[1]);
            }
            // 座標距離の計算
            double dy = py > y ? py - y : y - py;
            double dx = px > x ? px - x : x - px;
            // Euclidean distance; the strict comparison below keeps the earlier slot on ties.
            double dpow = Math.sqrt(Math.pow(dy, 2) + Math.pow(dx, 2));

            if (dpow < dist) {
                wx = x;
                wy = y;
                dist = dpow;
            }
        }

        // Facing toward the target: if both axes differ, the parity of rand picks vertical or
        // horizontal; if only x differs, or the unit already stands on the target, it faces
        // horizontally, 90 in the latter case.
        int dir = 0;
        int rand = (int)(Math.random() * 100);
        if (wy != py) {
            if (wx == px) {
                dir = py > wy ? 0 : 180;
            } else {
                if (rand % 2 == 0) {
                    dir = py > wy ? 0 : 180;
                } else {
                    dir = px > wx ? 270 : 90;
                }
            }
        } else {
            dir = px > wx ? 270 : 90;
        }


        // 移動先が取得できたのでチェック
        boolean can = false;
        int x = 0, y = 0;
        final int baseDir = dir;
        // Tries five squares in order: straight ahead, the two forward diagonals, then the two
        // sideways squares; only the sideways ones change dir. From (4,5) facing 0 the order is
        // (4,4), (3,4), (5,4), (3,5) facing 270, (5,5) facing 90.
        for (int i = 0; i <= 4; i++) {
            // 向きも一緒に設定
            x = px;
            y = py;

            switch (baseDir) {
                case 0:
                    switch (i) {
                        case 0: y = py - 1; break;
                        case 1: x = px - 1; y = py - 1; break;
                        case 2: x = px + 1; y = py - 1; break;
                        case 3: x = px - 1; dir = 270; break;
                        case 4: x = px + 1; dir = 90; break;
                    }
                    break;
                case 90:
                    switch (i) {
                        case 0: x = px + 1; break;
                        case 1: x = px + 1; y = py - 1; break;
                        case 2: x = px + 1; y = py + 1; break;
                        case 3: y = py - 1; dir = 0; break;
                        case 4: y = py + 1; dir = 180; break;
                    }
                    break;
                case 180:
                    switch (i) {
                        case 0: y = py + 1; break;
                        case 1: x = px - 1; y = py + 1; break;
                        case 2: x = px + 1; y = py + 1; break;
                        case 3: x = px - 1; dir = 270; break;
                        case 4: x = px + 1; dir = 90; break;
                    }
                    break;
                case 270:
                    switch (i) {
                        case 0: x = px - 1; break;
                        case 1: x = px - 1; y = py - 1; break;
                        case 2: x = px - 1; y = py + 1; break;
                        case 3: y = py - 1; dir = 0; break;
                        case 4: y = py + 1; dir = 180; break;
                    }
                    break;
            }
            if (x > -1 && x < col && y > -1 && y < row) {
                final int area = tif.getMove(x, y);
                // A square is usable only when getMove reports 1 and no unit stands on it.
                if (area == 1 && !tif.existUnit(x, y)) {
                    can = true;
                    break;
                }
            }
        }

        // If all five candidates are blocked, the unit ends its turn without moving through
        // resetAp(false).
        if (can) {
            tif.setPlayerMove(index, x, y, dir);
            tif.movePlayer(index, x, y, 7);
        } else {
            // 攻撃終了指示
            tif.resetAp(index, false);
        }

    }

    // 他のユニットと重なっていれば、隣の空きマスへ押し出す
    void checkOverlap(int index, boolean player) {
        // 共通
        int px = 0, py = 0, target = -1;
        int x = 0, y = 0;
        int counter = 0, comIndex = 0;
        // For a player, overlap means another player or an enemy on its square; for an enemy, a
        // player or another enemy. Without overlap the method returns at once, and the command
        // code is 6 for players and 5 for enemies.
        if (player) {
            target = tif.getUserId(index);
            px = tif.getPlayerX(index);
            py = tif.getPlayerY(index);
            if (tif.getPlayerIndexOther(index, px, py) == -1) {
                if (tif.getEnemyIndex(index, px, py) == -1) {
                    return;
                }
            }
            counter = 6;
        } else {
            target = index;
            px = tif.getEnemyX(index);
            py = tif.getEnemyY(index);
            if (tif.getPlayerIndex(px, py) == -1) {
                if (tif.getEnemyIndexOther(index, px, py) == -1) {
                    return;
                }
            }
            counter = 5;
        }
        // Tries up, right, down, left and moves to the first in-bounds square with getMove 1 and
        // no unit, announcing it as code=target=x=y on channel 0; if all four are blocked, nothing
        // moves.
        for (int i = 0; i < 4; i++) {
            x = px;
            y = py;
            switch (i) {
                case 0: y = py - 1; break;
                case 1: x = px + 1; break;
                case 2: y = py + 1; break;
                case 3: x = px - 1; break;
            }
            if (x > -1 && x < col && y > -1 && y < row) {
                if (tif.getMove(x, y) == 1) {
                    if (!tif.existUnit(x, y)) {
                        comIndex = counter;
                        tif.setSystemCommand(0, comIndex + "=" + target + "=" + x + "=" + y);
                        if (player) {
                            tif.movePlayer(index, x, y, 6);
                        } else {
                            tif.moveEnemy(index, x, y, 6);
                        }
                        break;
                    }
                }
            }
        }

    }
}
