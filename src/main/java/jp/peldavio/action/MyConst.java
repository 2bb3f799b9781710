/*
 * Holds constants shared by the battle code: design screen size, unit and object limits, movement
 * and jump tuning, action and skill gauge limits, damage rates, and codes for direction, object
 * kind, match result and scene.
 */
package jp.peldavio.action;

//-------------------------------------------------------------------------
/**
 *  定数ファイル
 */
public class MyConst
{
    /** 設計時の画面サイズ */
    static final float DESIGN_SCREEN_WIDTH = 800;
    static final float DESIGN_SCREEN_HEIGHT = 1350;
    /** ユニット数 */
    static final int MAX_UNIT = 2;
    /** 一応同時に存在可能数設定 */
    static final int MAX_OBJ = 20;

    /** プレイヤー動作制御  */
    static final float CHR_MARGIN_Y = 5.0f;
    static final float CHR_MARGIN_X = 20.0f;
    static final float MAX_JUMP_POWER = 37.0f;
    static final int MAX_JUMP_COUNT = 13;
    static final int ATK_MOVE_COUNT = 27;
    static final int MOVE_SPD_COUNT = 120;
    static final int MAX_JUMP = 2;

    /**  移動スピード */
    static final float ATK_MOVE_SPD = 20.0f;
    static final float MAX_MOVE_SPD = 12.0f;

    static final int MAX_ATK_DELAY = 15;
    /**
     * Upper limits of the action and skill values that LibUDP sends in each INFO snapshot.
     */
    static final float MAX_ACT_VAL = 1000.0f;
    static final float MAX_ACT_VAL_PLUS = 7.0f;

    static final float MAX_SKL_VAL = 1000.0f;
    static final float SKL_VAL_PLUS = 1.5f;

    /**  ダメージ値  */
    static final float DMG_TOGE = 0.1f;
    static final float DMG_FIRE = 0.08f;
    static final float DMG_FIRE2 = 0.23f;
    static final float DMG_LIFE = 0.3f;
    static final float DMG_LASER = 0.21f;
    static final float DMG_DROP = 0.28f;
    static final float DMG_BOMB = 0.18f;
    static final int OBJ_HIT_COUNT = 30;

    /**  向き  */
    static final int D_LEFT = 0;
    static final int D_LEFT_UP = 1;
    static final int D_LEFT_DOWN = 2;
    static final int D_RIGHT = 3;
    static final int D_RIGHT_UP = 4;
    static final int D_RIGHT_DOWN = 5;
    static final int D_UP = 6;
    static final int D_DOWN = 7;

    /**  オブジェクト種類  */
    static final int OBJ_UNIT = 0;
    static final int OBJ_BLOCK = 1;
    static final int OBJ_BARREL = 2;

    static final int OBJ_MOVE_DOWN = 3;
    static final int OBJ_MOVE_UP = 4;
    static final int OBJ_TOGE = 5;
    static final int OBJ_LIFE = 6;
    static final int OBJ_FIRE = 7;
    static final int OBJ_ATK = 8;
    static final int OBJ_BOMB = 9;
    static final int OBJ_LASER_VERTICAL = 10;
    static final int OBJ_LASER_HORIZONTAL = 11;
    static final int OBJ_LASER_JUJI = 12;
    static final int OBJ_LASER_CROSS = 13;
    static final int OBJ_BOUND = 14;
    static final int OBJ_STOP = 15;
    static final int OBJ_DROP = 16;
    static final int OBJ_ICE = 17;
    static final int OBJ_FIRE2 = 18;
    static final int OBJ_DEF = 19;
    static final int OBJ_WARP = 20;

    /**  勝敗  */
    static final int WIN = 1;
    static final int LOSE = 2;
    static final int DRAW = 3;

    /**  シーン  */
    static final int SCENE_NOT = 0;
    static final int SCENE_DEBUG = 1;
    static final int SCENE_INIT = 3;
    static final int SCENE_SYNC = 4;
    static final int SCENE_DATA = 5;
    static final int SCENE_BATTLE = 6;
    static final int SCENE_END = 7;
    static final int SCENE_DIS = 8;
    static final int SCENE_FIRST_END = 9;

    /**
     * A private constructor blocks instantiation, so the class is used only through its static
     * fields.
     */
    private MyConst()
    {

    }
}
