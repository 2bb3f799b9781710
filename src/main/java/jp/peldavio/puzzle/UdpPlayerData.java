/*
 * Per-peer state kept by PuzzleUdp: addresses and ports for direct or relayed sending, latest
 * command and stats, handshake flags, and the command numbers already delivered.
 */
package jp.peldavio.puzzle;

import android.util.SparseIntArray;

import java.net.InetAddress;

class UdpPlayerData{
    //データ
    public String	globalIp = "";	    //	グローバルIP
    public String	localIp = "";	//	ローカルIP
    public String	command = "999";	//	操作データ
    public int hp = 0;
    public int		shield = 0;     //	シールド数
    public int		reraise = 0;	//	リレイズ数
    public int		port = 0;		//	port

    //ターン
    int recvPort = 0;
    /**
     * Destination port actually used by sendData: the peer's own port when direct, the relay's
     * port when turned.
     */
    int		sendPort = 0;			//	port
    int		turnPort = 0;	//	ターンポート
    int		commandNo = 0;
    public long		time = 0;

    public boolean	turn = false;		//	ターンしたかどうか
    public boolean	connect = true;	//	接続してるかどうか
    public boolean	cpu;		//	CPUかどうか

    //通信フラグ
    boolean sending = false;
    boolean truePort = false;

    //状態保持
    boolean recvReady = false;
    boolean recvStart = false;
    boolean recvFinish = false;
    boolean recvConnect = false;
    public int userId;

    //データインス
    public InetAddress inetAddress;
    /**
     * Command numbers already passed to the callback. Entries are only added, so each number is
     * delivered at most once.
     */
    SparseIntArray recvCommand;

    UdpPlayerData(){
        recvCommand = new SparseIntArray();
    }
}
