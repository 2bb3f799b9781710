/*
 * Plain holder for one action: a kind code from the constants below, actor and target kinds and
 * indexes, a coop flag, a motion kind, a count with its maximum, and a result.
 */
package jp.peldavio.realtimemulti;

class DataAction {
    static final  int   ATK         = 1;
    static final  int   DEF         = 2;
    static final  int   HEAL        = 3;
    static final  int   CHARGE      = 4;
    static final  int   SP          = 5;
    static final  int   MOVE        = 6;
    static final  int   END         = 7;

    int     kind;
    int     targetKind;
    int     idx;
    int     targetIdx;
    boolean isCoop;
    int     motionKind;
    int     count;
    int     maxCount;
    int     result;
}
