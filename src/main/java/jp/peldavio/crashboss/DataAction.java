/*
 * Plain holder for one action: an end flag, a kind, a target index and a count, with no logic.
 */
package jp.peldavio.crashboss;

class DataAction {

    boolean isEnd;
    int kind;
    int targetIdx;
    int count;

}
