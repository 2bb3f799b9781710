package jp.peldavio.realtimebattle;

//行動データ（コマンド・モーション・ログ）
public class DataAction{

	int kind;			//種類
	int name;			//コマンド・アイテムの番号
	int userIdx;		//行動するユニット
	int targetIdx;		//対象のユニット
	int damage;			//ダメージ・効果値
	boolean initFlag;	//開始したか
	float moveX;		//移動先
	float moveY;
}
