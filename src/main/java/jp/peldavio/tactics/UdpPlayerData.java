/*
 * Holds one player's UDP session state as plain mutable fields: address, IPs and ports, the latest
 * command string, hp, ap and reraise counters, turn, connection and receive flags, and a sparse
 * int map of received commands.
 */
package jp.peldavio.tactics;

import android.util.SparseIntArray;

import java.net.InetAddress;

class UdpPlayerData {
	public boolean cpu;
	public InetAddress inetAddress;
	public int userId;
	public String globalIp = "";
	public String localIp = "";
	/**
	 * The command starts as the string "999" rather than empty.
	 */
	public String command = "999";
	public int hp = 0;
	public int ap = 0;
	public int reraise = 0;
	public int port = 0;

	int recvPort = 0;	//受信先Port
	int sendPort = 0;	//送信先Port
	int turnPort = 0;	//ターン情報送信先Port

	int commandNo = 0;

	public long time = 0;
	public boolean turn = false;
	public boolean connect = true;

	boolean sending = false;
	boolean truePort = false;
	boolean recvReady = false;
	boolean recvStart = false;
	boolean recvFinish = false;
	boolean recvConnect = false;

	SparseIntArray recvCommand = new SparseIntArray();
}
