package jp.peldavio.crash;

//通信送信用データ
class DataSend {
	String text;	//送信文字列
	String ip;		//送信先IP
	int port;		//送信先ポート
	int dataIdx;	//データ番号
	int count;		//送信回数
}
