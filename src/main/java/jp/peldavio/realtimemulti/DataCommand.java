/*
 * Plain record of one battle command: a kind code from the constants below, user and target kind
 * and index, and a result.
 */
package jp.peldavio.realtimemulti;

class DataCommand {
    int kind;
    int userKind;
    int userIdx;
    int targetKind;
    int targetIdx;
    int result;

    static final int ATK    = 1;
    static final int DEF    = 2;
    static final int HEAL   = 3;
    static final int CHARGE = 4;
    static final int SP     = 5;
}
