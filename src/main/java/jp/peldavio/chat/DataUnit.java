/*
 * Plain record of a chat participant's ids, port and IP addresses.
 */
package jp.peldavio.chat;

// チャット相手(自分も含む)の接続情報
class DataUnit {
	int		idx;
	int		userId;
	int		port;
	String	globalIp;
	String	localIp;
	String	useIp;		// 送信に使うIP(グローバルかローカル)
}
