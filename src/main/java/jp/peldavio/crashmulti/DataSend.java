package jp.peldavio.crashmulti;

//通信送信用データ
class DataSend{
	/**
	 * Holds one outgoing text with its target and resend timing only.
	 */
	String text;
	int idx;//送信先
	int toUnitIdx;//対象ユニットidx
	int interval;//送信間隔
	int waitCount;//次送信までの待機カウント
	int sendCount;//送信回数
}
