/*
 * Package-private constants for the crash game: scene numbers 1 to 4, unit and object sizes, an
 * 800 by 1350 design screen, skill and action tuning values, object type codes, damage values, map
 * sides, wall sides and wall kinds, and own and opponent indices.
 */
package jp.peldavio.crash;

public class MyConst {
    /**
     * The private constructor stops instances being made. The fields have package access, so code
     * outside jp.peldavio.crash cannot read them.
     */
    private MyConst() { }

    final static int SCENE_HTTP = 1;
    final static int SCENE_SYNC = 2;
    final static int SCENE_BATTLE = 3;
    final static int SCENE_END = 4;

    final static int MAX_BACK = 15;
    final static int MAX_USER = 2;
    final static int MAX_CHR_IMG = 4;
    final static int OBJ_SIZE = 70;
    final static int PLAYER_SIZE = 100;

    final static float DESIGN_SCREEN_WIDTH = 800.0f;
    final static float DESIGN_SCREEN_HEIGHT = 1350.0f;

    final static float SKL_VAL_PLUS = 3.2f;
    final static float CPU_SKL_VAL_PLUS = 2.5f;
    final static float SKL_MOVE_UP = 1.7f;

    final static float MAX_ACT_VAL = 1000.0f;
    final static float MAX_ACT_VAL_PLUS = 100.0f;
    final static float CPU_MAX_ACT_VAL_PLUS = 60.0f;

    /**
     * The object codes run without gaps from 0 to 19, so MAX_OBJ (20) equals their count and can
     * size an array indexed by them.
     */
    final static int OBJ_PLAYER = 0;
    final static int OBJ_TREE = 1;
    final static int OBJ_BARREL = 2;
    final static int OBJ_MOVE_DOWN = 3;
    final static int OBJ_MOVE_UP = 4;
    final static int OBJ_TOGE = 5;
    final static int OBJ_LIFE = 6;
    final static int OBJ_FIRE = 7;
    final static int OBJ_ATK = 8;
    final static int OBJ_BOMB = 9;
    final static int OBJ_LASER_VERTICAL = 10;
    final static int OBJ_LASER_HORIZONTAL = 11;
    final static int OBJ_LASER_JUJI = 12;
    final static int OBJ_LASER_CROSS = 13;
    final static int OBJ_X_WARP = 14;
    final static int OBJ_Y_WARP = 15;
    final static int OBJ_XY_WARP = 16;
    final static int OBJ_BOUND = 17;
    final static int OBJ_STOP = 18;
    final static int OBJ_DEF = 19;

    final static int MAX_OBJ = 20;

    final static float DMG_FW = 0.04f;
    final static float DMG_LASER = 0.13f;
    final static float DMG_TOGE = 0.06f;
    final static float DMG_BOMB = 0.1f;
    final static float DMG_FIRE = 0.03f;
    final static float DMG_LIFE = 0.3f;

    /**
     * These are negative, so they can never equal an object code from 0 to 19.
     */
    final static int MAP_MY = -1;
    final static int MAP_ENEMY = -2;

    final static int WALL_LEFT = 0;
    final static int WALL_TOP = 1;
    final static int WALL_RIGHT = 2;
    final static int WALL_BOTTOM = 3;

    /**
     * Wall kinds start at 1 while wall sides start at 0, and the two sets overlap in value, so a
     * single field should not hold both.
     */
    final static int WALL_FW = 1;
    final static int WALL_SPD = 2;
    final static int WALL_SLOW = 3;

    /**
     * There are two indices, matching MAX_USER of 2.
     */
    static final int MY = 0;
    static final int ENEMY = 1;

    final static int BIG_OBJ_SIZE = 90;

}
