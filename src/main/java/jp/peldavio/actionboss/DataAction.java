/*
 * Holds one queued unit action: its kind, the index of its target unit, a counter and an end flag.
 */
package jp.peldavio.actionboss;

class DataAction {
	/**========================================================*
	 * アクションデータ
	 **=========================================================*/
	/** アクション種類 */
	int kind;
	/** ターゲットIdx */
	int targetIdx;
	/** アクションカウント */
	int count;
	/** end flag */
	boolean isEnd;

	/**=========================================================
	 * データインスタンス作成
	 * CurrentAction設定用
	 *=========================================================*/
	void setupMainAction(int kind, DataUnit target) {
		this.kind = kind;
		// The target is kept as an index, not a reference; count and isEnd keep their earlier
		// values.
		this.targetIdx = target.idx;
	}
}
