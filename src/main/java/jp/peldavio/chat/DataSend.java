package jp.peldavio.chat;

// 送信キューに積むパケット
class DataSend {
	String	text;
	String	ip;
	int		port;
	int		dataIdx;	// 返礼で消すための通し番号
	int		count;		// 送信回数
}
