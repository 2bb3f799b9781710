package jp.peldavio.crash;

//行動データ（スライド攻撃・スキル・アイテム）
class DataAction {
	int kind;		//種別 0:通常 1:必殺 2以上:アイテム(kind-2)
	int userIdx;	//行動するユニット 0:自分 1:相手
	float slideX;	//スライド量X
	float slideY;	//スライド量Y
}
