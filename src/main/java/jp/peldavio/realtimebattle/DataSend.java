package jp.peldavio.realtimebattle;

//UDP送信データ
public class DataSend{

	String textData;	//送信テキスト
	String ip;			//送信先IP
	int port;			//送信先ポート
	int dataIdx;		//データ番号（受信確認用）
	int count;			//送信回数
}
