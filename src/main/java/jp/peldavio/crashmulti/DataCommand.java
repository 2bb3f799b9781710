package jp.peldavio.crashmulti;

//コマンド情報
class DataCommand {
	static final int ATK = 1;//攻撃・呪文
	static final int SKL = 2;//技
	int kind;//種別
	int userIdx;//使用者個体番号
	int userKind;//使用者ユニット
	int targetIdx;//対象
	int targetKind;//種別
	float result;//命中判定用
	float slideX;//攻撃移動時のみ利用
	float slideY;
}
