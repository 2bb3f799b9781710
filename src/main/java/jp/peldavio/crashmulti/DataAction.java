package jp.peldavio.crashmulti;

//攻撃・行動
class DataAction {
	/**
	 * Same value as DataCommand.ATK; the only kind constant defined here.
	 */
	static final int ATK = 1;//攻撃・呪文
	
	int kind;//種別
	int idx;//個体指定
	boolean isCoop;//協力かどうか
	int motionKind;//演出種別
	int count;//カウント数
	int maxCount;//カウントmax
	//移動関係
	int moveCount;//カウント
	float movePowerX;//移動単位
	float movePowerY;//移動単位
	//戦闘時変数
	int targetIdx;//対象インデックス
	int targetKind;//対象ユニット種別
	float result;//命中結果
}
