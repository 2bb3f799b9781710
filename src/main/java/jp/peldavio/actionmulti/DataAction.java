/*
 * Plain record of an action's kind, target index, counter and end state.
 */
package jp.peldavio.actionmulti;

class DataAction {
	int kind;
	int targetIdx;
	int count;
	boolean isEnd;
}
