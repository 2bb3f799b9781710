package jp.peldavio.realtimeboss;

import java.util.ArrayList;

/*********************************
* DataAction
* ユニットの行動アクション一つを細かく管理するためのデータ
*********************************/
class DataAction{
	
	int kind;			//行動種類
	int	count;			//行動経過時間
	int targetIdx;		//行動のターゲットIdx
	/**
	 * Used instead of targetIdx when one action hits several units.
	 */
	ArrayList<Integer> targetIdxList;	//範囲攻撃用ターゲットidx保存リスト
	
	boolean isEnd;		//行動終了フラグ
	int auraCombo;		//オーラアタック行動のコンボ数
	int coopNum;		//協力の段階
	int idx;			//インデックス
	
}
