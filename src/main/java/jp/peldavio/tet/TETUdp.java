/*
 * Exchanges game messages between peer units over one UDP socket, and sends a few plain-text
 * messages to a fixed server. Outgoing peer messages go through sendData, which joins command,
 * sender index and payload with the TAG delimiter, and then through sendUDP, which sends to the
 * peer directly or wraps the text for the relay. A background Receive thread reads packets while
 * loopFlag is set and passes each to receiveData, which dispatches by command number to the
 * activity, to the battle object or to a reply. startUDP must run before any send, because that is
 * where the socket is taken from the application; endUDP stops the loop and closes the socket
 * shortly after.
 */
package jp.peldavio.tet;

import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ServerSetting;

public class TETUdp {

	/**
	 * Host passed through ServerSetting.host before lookup; both changeRelayServer and sendServer
	 * resolve it.
	 */
	private static final String SERVER_IP = "203.0.113.17";

	/**
	 * Field separator in every peer message; a received string without it is handled as server
	 * data instead.
	 */
	private static final String TAG = "TaG";
	private DatagramSocket socket;
	/**
	 * Payload answered to peers that send command 3; nothing is answered while it is null.
	 */
	public String shareData;

	/**
	 * Volatile so the Receive thread sees the false written by endUDP from another thread.
	 */
	private volatile boolean loopFlag;

	private TETActivityBase activity;
	private Handler handler;

	//ユニットデータ配列
	private TETDataUnit[] unitData;
	/**
	 * Local unit: its idx is written as sender into every outgoing message, and its
	 * isSceneConnectOk decides whether command 2 gets a reply.
	 */
	private TETDataUnit my;



	/**
	 * Takes the handler, unit array and own unit from the activity, so these must exist before
	 * construction; no socket is opened here.
	 */
	public TETUdp(TETActivityBase activity) {
		this.activity = activity;
		handler = activity.handler;
		unitData = activity.tetUnitData;
		my = activity.tetMy;
	}



	//送信先でのデータ受信
	private void receiveData(String strData) {

		//サーバ経由のデータ
		if (!strData.contains(TAG)) {
			// Server replies carry no TAG, for example text containing udp_recv_ok.
			receiveServerData(strData);
			return;
		}


		// Expected form is type, sender index, payload and optional port arguments;
		// "7TaG2TaGxyzTaG" splits to {"7","2","xyz"} because Java's split drops trailing empty
		// strings.
		String[] strArr = strData.split(TAG);
		int type = Integer.parseInt(strArr[0]);
		int senderIdx = Integer.parseInt(strArr[1]);
		// Indexes outside the unit array or pointing at an empty slot are dropped before any state
		// changes.
		if (senderIdx < 0 || senderIdx >= unitData.length || unitData[senderIdx] == null) {
			return;
		}
		TETDataUnit sender = unitData[senderIdx];
		//復帰チェック
		if(sender.isDisconnect) {
			// Any message from a unit marked disconnected clears the mark and reruns setupHost.
			sender.isDisconnect = false;
			activity.setupHost();
		}
		// Reset on every accepted message, so the counter measures silence since the last packet.
		sender.disconnectCheckCount = 0;
		// sendData writes a null payload as "0", so commands without data arrive here with "0".
		String data = strArr[2];

		switch (type) {
		//自ユニットのステータス同期
		case 1:
			// Answers 101 before applying the status, with "1" when this side reaches the sender
			// through the relay, so that the sender switches to the relay too.
			sendData(101, sender, sender.isRelayServer?"1":"0");
			sender.setStatusData(data);

			//1接続時のポート設定　引数がある場合は通常ポートとして参照する
			if (strArr.length >= 4 && !strArr[3].isEmpty()) {
				String[] arrArg = strArr[3].split("_");
				final int revPort = Integer.parseInt(arrArg[0]);
				if (revPort != 0) {
					sender.portReceive = revPort;
				}
			}
			break;

		case 101:
			sender.isStatusSendOk = true;
			// "1" means the peer reaches us through the relay; we then route to that sender
			// through the relay as well, unless that is already the case.
			int serverIdx = Integer.parseInt(data);
			//サーバフラグがfalseならサーバセット
			if (serverIdx == 1 && !sender.isRelayServer) {
				changeRelayServer(sender);
			}
			break;

			// ========================================================
			// シーン遷移
			// ========================================================
		case 2:
			//アプリ起動状態が同じ時同士のみシーン遷移開始
			if (my.isSceneConnectOk) {
				// Acknowledges only when our own side is ready; otherwise the sender gets no
				// reply.
				sendData(102, sender, null);
			}
			break;

		case 102:
			//送信先のシーン遷移切り替え可
			sender.isSceneConnectOk = true;
			break;

		case 103:
			//本体側から送られたshareDataを受信
			activity.setShareDataGuest(data);
			break;

			//ホスト起動前に遷移してきたユニットの対応
		case 3:
			if(shareData != null) sendData(103, sender, shareData);
			break;

			// ========================================================
			// バトル中のデータ
			// ========================================================
		case 7:
			//通常時の更新（HP・アニメーション・座標）
			activity.battle.receiveUnitData(data);
			break;

		case 8://グローバル更新（攻撃など）
			// System data is applied only when it comes from the host unit; command 8 from any
			// other sender is ignored.
			if (sender.idx == activity.hostIdx) {
				activity.battle.receiveSystemData(data);
			}
			break;

		case 9://ユーザー操作
			activity.battle.receiveCmdData(sender, data);
			break;

		case 10://切断処理
			activity.setDisconnect(sender);
			break;

		default:
			break;
		}

	}



	///////////////////////////////////////////////////////////
	// サーバーとの通信
	///////////////////////////////////////////////////////////

	//サーバーからのデータ受信
	private void receiveServerData(String strData) {
		// Only moves state 1 to 2, so a repeated udp_recv_ok while the state is already 2 changes
		// nothing.
		if (strData.contains("udp_recv_ok") && activity.viewItemBox.itemUseState == 1) {
			//正常時のみステータスチェンジ（二重探知回避）
			activity.viewItemBox.itemUseState = 2;
		}
	}



	//ユーザーの担当相手にステータスを送信
	//自状態を送信し相手の状態を返す　非同期　
	void sendMyStatus(TETDataUnit recipientUser, String strStatus) {
		// Command 1: the receiver stores the status and answers 101, which sets isStatusSendOk on
		// this side.
		sendData(1, recipientUser, strStatus);
	}



	//シーン遷移の切り替えについてユーザーの担当相手と確認する
	void sendRequestSceneConnectOk(TETDataUnit recipientUser) {
		// Command 2: a ready peer answers 102, which sets the recipient's isSceneConnectOk here.
		sendData(2, recipientUser, null);
	}



	//共有データリクエスト
	void sendRequestShareData(TETDataUnit recipientUser) {
		// Command 3: the peer answers 103 with its shareData only if it holds one, and this side
		// passes it to setShareDataGuest.
		sendData(3, recipientUser, null);
	}




	///////////////////////////////////////////////////////////////
	// バトル送信処理
	///////////////////////////////////////////////////////////////

	//ユーザー移動・HPデータ送信
	public void sendUnitData(TETDataUnit sendUser, String data){
		sendData(7, sendUser, data);
	}


	//システムデータ(攻撃の有無など)送信
	public void sendSystemData(TETDataUnit sendUser, String data) {
		// Command 8: the receiver applies it only when this unit is its host.
		sendData(8, sendUser, data);

	}


	//プレイヤーコマンド送信
	public void sendCmdData(TETDataUnit sendUser, String cmd) {
		sendData(9, sendUser, cmd);
	}



	void sendEndApp(final TETDataUnit recipientUser) {
		// Command 10 is sent on a new thread, and the receiver then calls setDisconnect for this
		// unit.
		new Thread( new Runnable() {
            @Override
            public void run() {
            	sendData(10, recipientUser, null);
            }
		}).start();

	}




	///////////////////////////////////////////////////////////
	// ポートの開放チェック
	///////////////////////////////////////////////////////////

	//送信チェックUDP
	void sendUdpCheckServer(int count) {
		// A count of 3 gives "check,3,", which is sent to the server as plain text without TAG
		// framing.
		String strSend ="check," + Integer.toString(count) + "," ;
		//リレーにチェック
		sendServer(strSend, 50011);
	}



	///////////////////////////////////////////////////////////
	// ステージ設置系
	///////////////////////////////////////////////////////////
	//アイテムストック数をサーバに送信
	void sendItemSubtract(String strCmd) {
		sendServer(strCmd, 55554);
	}


	///////////////////////////////////////////////////////////
	// リレーサーバ系
	///////////////////////////////////////////////////////////


	//リレー接続設定
	void changeRelayServer(TETDataUnit sendUser) {
		//接続先設定（相手）
		sendUser.isRelayServer = true;
		try {
			// If the lookup fails, isRelayServer is already true while inetAddress keeps its
			// previous value.
			sendUser.inetAddress = InetAddress.getByName(ServerSetting.host(SERVER_IP));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/////////////////////////////////////////////////////////////
	//	送信処理
	/////////////////////////////////////////////////////////////
	private void sendData(int cmdInt, TETDataUnit sendUser, String data) {

		//ユーザーデータ送信
		StringBuilder sb = new StringBuilder();
		// sendData(9, u, "jump") with my.idx 2 produces "9TaG2TaGjumpTaG".
		sb.append(cmdInt);
		sb.append(TAG);
		sb.append(my.idx);
		sb.append(TAG);

		if(data == null) {
			sb.append("0");
		} else {
			sb.append(data);
		}
		sb.append(TAG);

		sendUDP(sendUser, sb.toString());
	}




	private void sendUDP(TETDataUnit sendUser, String strSend) {
		// Sends go to portNum; portReceive, which receiveData sets, is a separate field.
		int port = sendUser.portNum;


		if(sendUser.isRelayServer)
		{
			//サーバーに転送用の文字を付加
			strSend = sendUser.globalIp + "_" + port + "_" + strSend;
			port = 51000;
		}

		try {
			byte[] sendData = strSend.getBytes("UTF-8");
			DatagramPacket sendDp = new DatagramPacket(sendData, sendData.length, sendUser.inetAddress, ServerSetting.port(sendUser.inetAddress, port));
			socket.send(sendDp);
		}
		catch (Exception e) {
		}
	}



	private void sendServer(final String dataStr, final int portNum) {
		// Each call starts its own thread and resolves the server address again.
		new Thread( new Runnable() {
            @Override
            public void run() {
            	try {
            		// サーバーはグローバルから接続
        			InetAddress sendInetAdress = InetAddress.getByName(ServerSetting.host(SERVER_IP));
        			byte[] sendData = dataStr.getBytes("UTF-8");
        			DatagramPacket sendDp = new DatagramPacket(sendData, sendData.length, sendInetAdress, ServerSetting.port(sendInetAdress, portNum));
        			socket.send(sendDp);
        		} catch (Exception e) {
        		}
            }
		}).start();
	}


	///////////////////////////////////////////////////////////
	// UDP起動処理
	///////////////////////////////////////////////////////////

	void startUDP() {
		// Uses the socket held by ExApplication instead of opening one; loopFlag is set before the
		// thread starts so that its loop does not exit at once.
		socket = ExApplication.getSocket();
		loopFlag = true;
		new Receive().start();
	}



	//UDP停止処理
	void endUDP() {
		loopFlag = false;

		//接続切断処理
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			}
		},100);


	}



	/////////////////////////////////////////////////////////////
	//	データ受信
	/////////////////////////////////////////////////////////////

	private class Receive extends Thread {

		@Override
		public void run() {
			// One 1024-byte buffer serves every packet; longer datagrams are cut to that size by
			// DatagramPacket.
			byte[] data = new byte[1024];
			DatagramPacket rdp = new DatagramPacket(data, data.length);
			String strData;
			while (loopFlag) {

				try {

					//受信
					socket.receive(rdp);

					int revSize = rdp.getLength();
					// Only the received length is decoded, so leftover bytes from an earlier,
					// longer packet are ignored.
					strData = new String(data, 0, revSize);
					receiveData(strData);

				} catch (Exception e) {
					// Exceptions, including parse errors thrown by receiveData, are printed and
					// the loop moves on to the next packet.
					e.printStackTrace();
				}

			}

		}

	}



}
