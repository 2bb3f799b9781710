/*
 * Exchanges text messages with the opponent and a game server over one shared DatagramSocket.
 * startReceive takes the socket from ExApplication and starts a Receive thread that loops while
 * mLoopFlag is set, handing each datagram to receiveData. killUDP clears the flag and closes the
 * socket, which ends that loop. Peer messages have the form command, TAG, payload, TAG; sendData
 * builds them and receiveData splits them, while untagged text is treated as a server reply. When
 * the opponent is marked as a relay server, sendUDP prefixes the opponent's address and port and
 * sends to the relay port instead.
 */
package jp.peldavio.tacticsbattle;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ServerSetting;
import jp.peldavio.common.Util;
import jp.peldavio.tet.TETViewLoading;

/**
 * UDP通信ライブラリ
 *
 */
class LibUDP {

	/** サーバーのグローバルIPアドレス */
	private static final String SERVER_IP = "203.0.113.17";

	/** タグ */
	private static final String TAG = "TaG";

	/** ループ判定 */
	private volatile boolean mLoopFlag;

	/** 親のView */
	private MainView mainView;
	/** UDPソケット */
	private DatagramSocket mSocket;

	/** コンストラクタ
	 * @param mainView */
	LibUDP(MainView mainView) {
		this.mainView = mainView;
	}

	/** UDP受信スレッド */
	private class Receive extends Thread {
		@Override
		public void run() {

			// One buffer and packet are reused for every datagram, and datagrams longer than 1024
			// bytes are truncated.
			byte[] buf = new byte[1024];
			DatagramPacket pac = new DatagramPacket(buf, buf.length);

			try {
				while (mLoopFlag) {
					// The field is copied to a local so that killUDP setting mSocket to null
					// cannot cause a null dereference between the check and the receive call.
					DatagramSocket socket = mSocket;
					if (socket == null) {
						break;
					}
					socket.receive(pac);
					int len = pac.getLength();
					String recvStr = new String(buf, 0, len);
					receiveData(recvStr);
				}
			} catch (SocketException e) {
				// ソケットが閉じられたら終了
			} catch (Exception e) {
				// Any other failure, including a parse error thrown from receiveData, is shown in
				// a dialog and ends this thread.
				mainView.activity.showStackTraceDialog(e);
			}
		}

	}

	/**
	 * データ受信
	 *
	 * @param data
	 */
	private void receiveData(String data) {
		// A scene below 1 means the game has not started, so all input is dropped, server replies
		// included.
		int scene = mainView.scene;
		// ゲーム開始しているか
		if (scene < 1) {
			return;
		}

		if (!data.contains(TAG)) {
			receiveDataServer(data);
			return;
		}

		DataUnit opponent = mainView.enemy;

		// Example: "1TaGstatTaG5000_x" splits into "1", "stat" and "5000_x". split drops trailing
		// empty strings, so a third element exists only when text follows the second tag.
		String[] datas = data.split(TAG);
		if (datas.length < 2) {
			return;
		}
		int command;
		try {
			command = Integer.parseInt(datas[0]); // 最初のデータが番号
		} catch (NumberFormatException e) {
			return;
		}
		String str = datas[1];
		int i;

		switch (command) {

		case 1: // ステータス
			// Status and map data are acknowledged before they are applied.
			returnSend(command);
			opponent.setStatusPlayer(str);
			Util.log("UDPで画像セット " + opponent.name);

			TETViewLoading viewLoading = mainView.activity.viewLoading;
			viewLoading.setEnemyInfo(opponent.name); // 敵の名前セット
			viewLoading.setEnemyImg(0, opponent.chrImgName);

			// ポート番号が付いていれば受信ポートに設定
			if (3 <= datas.length) {

				if (datas[2].isEmpty() == false) {
					String[] strArray = datas[2].split("_");

					// Only the text before the first underscore is used as the port, and 0 keeps
					// the previous receive port.
					i = Integer.parseInt(strArray[0]);

					if (i != 0) {
						opponent.portReceive = i;
					}

					Util.log( "ポート番号ついてるよ"+ i
							+ " 元データ" + str );
				}
			}


			break;

		case 2: // マップデータ
			opponent.isSetMapData = true; // 自分のマップの敵位置のデータにセット

			returnSend(command);
			mainView.setMapData(str); // マップ上に敵キャラを出す

			break;

		case 3: // 他のプレイヤーの動きや攻撃を受けた時のデータを受け取る

			// 戦闘シーンではないなら
			if (scene < 3) {
				// Movement data is ignored until the scene reaches 3.
				return;
			}

			mainView.setInfoOpponent(str);

			break;

		case 101:
			// 101 acknowledges our status. A payload of 1 means the opponent goes through the
			// relay, so we switch to the relay as well.
			opponent.isConnect = true;
			// リレー処理
			if (Integer.parseInt(str) == 1) { // リレーサーバーになると相手が申す
				changeRelayServer(opponent);
				Util.log("相手がリレー " + opponent.name);

			}
			break;

		case 102:
			opponent.isSetMapData = true; // 自分のマップの敵位置のデータにセット
			break;
		}
	}

	/** サーバーからのデータ受信 */
	private void receiveDataServer(String str) {
		if (str.contains("udp_recv_ok")) {
			// State 1 becomes 2 when the server confirms receipt; other states are kept.
			if (mainView.item.itemUseState == 1) {
				mainView.item.itemUseState = 2;
			}
			mainView.isConnectOk = true;
		}
	}

	/**
	 * 受信したことを相手に通知
	 *
	 * @param num
	 */
	private void returnSend(int num) {
		DataUnit my = mainView.my;
		DataUnit opponent = mainView.enemy;

		StringBuilder sb = new StringBuilder();

		switch (num) {
		case 1: // ステータス
			// Example: with relay on, the reply is "101TaG1TaG".
			sb.append(101);
			sb.append(TAG);
			if (my.isRelayServer == true) { // リレー
				sb.append(1);
			} else {
				sb.append(0);
			}
			sb.append(TAG);
			break;

		case 2:
			sb.append(102);
			sb.append(TAG);
			sb.append(1);
			sb.append(TAG);
			break;
		}

		sendUDP(opponent, sb.toString());
	}

	/** リレーサーバーに置き換え
	 * @param opponent */
	void changeRelayServer(DataUnit opponent) {
			Util.log("リレーに変更" + opponent.name);

			opponent.isRelayServer = true;
			try {
				// From here on, sendUDP sends to the server host instead of the opponent's
				// address.
				opponent.inetAddress = InetAddress.getByName(ServerSetting.host(SERVER_IP));
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * 自分のステータスデータをセット
	 *
	 * @param opponent
	 * @param str
	 */
	void sendMyStatus(DataUnit opponent, String str) {
		sendData(opponent, 1, str);

	}

	/**
	 * 自分のマップデータをセット
	 *
	 * @param opponent
	 * @param str
	 */
	void sendMapData(DataUnit opponent, String str) {
		sendData(opponent, 2, str);

	}

	/**
	 * 自分の動いた時間とか座標をセット
	 *
	 * @param opponent
	 * @param str
	 */
	void sendMyInfo(DataUnit opponent, String str) {
		sendData(opponent, 3, str);

	}

	/**
	 * Example: type 3 with payload "x" gives "3TaGxTaG".
	 */
	private void sendData(DataUnit opponent, int type, String str) {
		StringBuilder sb = new StringBuilder();
		sb.append(type);
		sb.append(TAG);
		sb.append(str);
		sb.append(TAG);
		sendUDP(opponent, sb.toString());
	}

	/** 自分から相手にデータ送信
	 * @param opponent
	 * @param sendData */
	private void sendUDP(DataUnit opponent, String sendData) {

		int portSend = opponent.portNum;

		if (opponent.isRelayServer == true) { // 送信対象がリレーサーバーの時

			// The payload then becomes globalIp_portNum_payload, so the relay can forward it to
			// the opponent.
			portSend = ServerSetting.port(opponent.inetAddress, 51000); // リレー機能用ポートに固定

			// リレーなんで相手に送る相手のデータを合体させる
			sendData = new StringBuilder().append(opponent.globalIp)
					.append("_").append(opponent.portNum).append("_")
					.append(sendData).toString();


		}

		try {
			byte[] bytesSend = sendData.getBytes("UTF-8");
			DatagramPacket pac = new DatagramPacket(bytesSend,
					bytesSend.length, opponent.inetAddress, portSend);
			mSocket.send(pac);
		} catch (Exception e) {
		}
	}

	/**
	 * サーバーにアイテムチェック
	 * @param str */
	void sendItemServer(String str) {
		sendServerThread(str, 55554);
	}

	void sendUdpCheckServer() {
		// Sends "check,", our port and ",". A later untagged reply containing udp_recv_ok sets
		// isConnectOk in receiveDataServer.
		sendServerThread("check," + mainView.my.portNum + ",", 50011);
	}


	/**
	 * サーバーにデータ送信
	 *
	 * @param dataStr
	 * @param portNum
	 */
	private void sendServerThread(String dataStr, final int portNum) {

		// Each call starts its own thread, so the host lookup and the send do not block the
		// caller.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					InetAddress inetAddress = InetAddress.getByName(ServerSetting.host(SERVER_IP));
					byte[] bytesSend = dataStr.getBytes("UTF-8");
					DatagramPacket pac = new DatagramPacket(bytesSend, bytesSend.length,
							inetAddress, ServerSetting.port(inetAddress, portNum));
					mSocket.send(pac);
				} catch (Exception e) {
				}
			}
		};
		// スレッドを実行
		(new Thread(runnable)).start();
	}

	/** UDP受信開始 */
	void startReceive() {
		// Every send uses mSocket, so this must run before any send.
		mSocket = ExApplication.getSocket();
		mLoopFlag = true;

		(new Receive()).start();
	}

	/** 終了 */
	void killUDP() {
		// The flag is cleared before closing, so the SocketException thrown by a blocked receive
		// ends the thread quietly.
		mLoopFlag = false;
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}

}
