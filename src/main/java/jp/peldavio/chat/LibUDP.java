/*
 * Builds a retry-until-acknowledged layer over UDP for a two-party chat. setData tags each
 * outgoing packet with a rising index and queues it in sendList; every upDate call resends the
 * head of that queue until a matching TAG_RE acknowledgement removes it, and flushes one-shot
 * acknowledgements from reList. The Receive thread hands each datagram to receiveData, which
 * acknowledges it, skips repeats and dispatches messages, image URLs, syncs and disconnects to
 * MainView. If no sync happens in time, packets go through a relay server instead, and too many
 * resends end the conversation.
 */
package jp.peldavio.chat;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ServerSetting;

public class LibUDP {
	private boolean			mLoopFlag;
	/**
	 * Resend limits per queued packet, counted in upDate calls: 600 once relaying outside scene 1,
	 * otherwise 300.
	 */
	private static final int	SEND_COUNT				= 600;
	private static final int	SYNC_COUNT				= 300;

	private static final String	TAG_SYNC				= "SYNC_SEND";
	private static final String	TAG_MSG					= "MSG_SEND";	// メッセージ送信
	private static final String	TAG_DIS					= "DIS_SEND";
	private static final String	TAG_IMG					= "IMG_SEND";
	private static final String	TAG_RE					= "TAG_RE";				// メッセージ受信(返礼用)
	private static final String	TAG_IDX					= "IDX";
	static final String			SERVER_IP				= "203.0.113.17";

	private MainView			mView;

	private int					mDataIdx;
	private int					mRecvIdx;
	private boolean				mChangePortFlag;
	List<DataSend>				sendList				= new ArrayList<DataSend>();
	List<DataSend>				reList					= new ArrayList<DataSend>();

	private boolean				mRelayServerFlag;		// 中継サーバーを使うかどうか
	private int					mRelayCount;
	/**
	 * Static, so every instance shares it; copySocket sets it and killUDP closes it.
	 */
	private static DatagramSocket mSocket;

	/**
	 * Counts upDate calls during a conversation; every 90th call queues a sync, and each matching
	 * acknowledgement resets it to 0.
	 */
	int checkConnectCount;

	public LibUDP(MainView view) {
		mView = view;
	}

	public synchronized void upDate() {
		try {
			// While waiting to connect, 61 calls without a first sync switch this side to the
			// relay.
			if (mView.scene == 1) { // 接続待ち
				if (!mView.firstSyncFlag && !mRelayServerFlag) {
					mRelayCount++;
					if (mRelayCount > 60) {
						checkConnectCount = 0;
						mRelayServerFlag = true;
					}
				}
			} else if (mView.scene == 2) { // 会話中
				checkConnectCount++;
				if (checkConnectCount % 90 == 0) {
					Log.v("テスト", "通信確認");
					sendSync();
				}
			}

			// The host flushes acknowledgements before its own data, the guest after; only the
			// head of sendList goes out per call, so queued packets are delivered one at a time in
			// order.
			if (mView.hostFlag) {
				if (reList.size() > 0) {
					for (int i = 0; i < reList.size(); ++i) {
						sendUDP(reList.get(i));
						// The i-- after removal holds the index at 0, so the loop empties reList,
						// sending each acknowledgement once.
						reList.remove(i--);
					}
				}
				if (sendList.size() > 0) {
					sendUDP(sendList.get(0));
				}
			} else {
				if (sendList.size() > 0) {
					sendUDP(sendList.get(0));
				}
				if (reList.size() > 0) {
					for (int i = 0; i < reList.size(); ++i) {
						sendUDP(reList.get(i));
						reList.remove(i--);
					}
				}
			}
		} catch (Exception e) {
			Log.v("テスト", "udp更新"+e);
		}
	}

	private void connectError(DataSend dataSend) {
		errorEnd();
	}

	/**
	 * Emptying both queues before closing leaves upDate nothing to resend.
	 */
	private void errorEnd() {
		sendList.clear();
		reList.clear();
		mView.changeScene(3); // 会話画面を閉じる
	}

	private synchronized void receiveData(String data) throws Exception {
		int splitIdx;
		DataSend dataSend;
		String allData;

		try {
			// An acknowledgement carries index,relayFlag after TAG_RE: TAG_RE7,1, removes queued
			// packet 7 and turns relay use on here too.
			if (data.indexOf(TAG_RE) != -1) { // 返礼時は該当するデータを送信キューから消去する
				String[] check = data.split(TAG_RE)[1].split(",");
				int reIdx = Integer.parseInt(check[0]);
				int relayFlag = Integer.parseInt(check[1]);

				for (int i = 0; i < sendList.size(); ++i)
				{
					dataSend = sendList.get(i);

					if (dataSend.dataIdx == reIdx)
					{
						sendList.remove(i);

						// 同期成功 相手がリレーサーバーを使っていればこちらも使う
						mView.firstSyncFlag = true;
						checkConnectCount = 0;
						if (relayFlag == 1)
						{
							mRelayServerFlag = true;
						}
						return;
					}
				}
			}

			// After the conversation closes, acknowledgements still clear the queue but new data
			// is ignored.
			if (mView.scene == 3) {
				return;
			}

			if (data.indexOf(TAG_MSG) != -1) { // メッセージを受信した
				// The acknowledgement is queued before the duplicate check, so a resent packet is
				// acknowledged again, which stops the sender retrying when the first
				// acknowledgement was lost.
				setReData(data, TAG_RE);

				// 重複チェック
				if (isDataOverlap(data)) { return; }

				allData = data.split(TAG_MSG)[1];
				// Keeps the text up to the first comma, where setData appended the index field:
				// MSG_SENDhi,IDX4, yields hi.
				splitIdx = allData.split(",")[0].length(); // IDXを揃える

				mView.userMsg.setMsg(allData.substring(0, splitIdx), 1);
			}
			else if (data.indexOf(TAG_IMG) != -1) { // 画像を受信した
				setReData(data, TAG_RE);

				// 重複チェック
				if (isDataOverlap(data)) { return; }

				allData = data.split(TAG_IMG)[1];
				splitIdx = allData.split(",")[0].length(); // IDXを揃える

				String url = allData.substring(0, splitIdx);
				mView.libHTTP.getImgData(url);
			}
			else if (data.indexOf(TAG_SYNC) != -1) { // 同期データを受信した
				setReData(data, TAG_RE);

				// ポート切り出し
				if (!mChangePortFlag) {
					// Only a sync with a field after the index, such as IDX5,50123_x, sets the
					// peer port, and only once per instance; a plain sync from setData leaves
					// check with a single element.
					String[] check = data.split(TAG_IDX)[1].split(",");

					Log.v("テスト", "ポート切り出します" + check.length);

					if (check.length > 1)
					{
						String[] subPort = check[1].split("_");
						int port = Integer.parseInt(subPort[0]);

						if (port != 0) {
							mView.unitData[1].port = port;
						}
						mChangePortFlag = true;
					}
				}
			}
			else if (data.indexOf(TAG_DIS) != -1) { // 切断リクエスト
				setReData(data, TAG_RE);

				// 重複チェック
				if (isDataOverlap(data)) { return; }

				mView.userMsg.setMsg("相手が切断しました。", 2);
				mView.changeScene(3);
			}
		} catch (Exception e) {
			Log.v("テスト", "受信e=" + e);
		}
	}

	/**
	 * Remembers only the last received index, so it catches a repeat of the immediately previous
	 * packet; the sender holds the next packet back until the current one is acknowledged.
	 */
	public boolean isDataOverlap(String data) {
		String[] check = data.split(TAG_IDX)[1].split(",");
		int recvIdx = Integer.parseInt(check[0]);

		if (mRecvIdx == recvIdx)
		{
			return true;
		}

		// 正しく受信したらIDXを更新
		mRecvIdx = recvIdx;
		return false;
	}

	// 送信リストにセットするメソッド
	private synchronized void setData(String message) {
		DataUnit targetUnit;
		targetUnit = mView.unitData[1];

		// Indexes start at 1 and rise per queued packet; sendMsg("hi") queued as packet 3 produces
		// MSG_SENDhi,IDX3, whose trailing comma lets the receiver split the index off.
		mDataIdx++;

		// データ送信用クラスのセット
		DataSend dataSend = new DataSend();
		dataSend.text = message + "," + TAG_IDX + mDataIdx + ",";
		// The destination is fixed at queue time, so a later port change from a sync does not
		// affect packets already waiting.
		dataSend.ip = targetUnit.useIp;
		dataSend.port = targetUnit.port;
		dataSend.dataIdx = mDataIdx;

		sendList.add(dataSend);
	}

	public synchronized void setReData(String data,String header)
	{
		if (mView.scene == 3) {	return;	}

		String allData,targetData;
		int reIdx;
		DataUnit targetUnit;
		targetUnit = mView.unitData[1];

		allData = data.split(TAG_IDX)[1];
		reIdx = Integer.parseInt(allData.split(",")[0]);

		// Acknowledgement text is the header, the received index and this side's relay flag:
		// packet 3 received while relaying gives TAG_RE3,1,.
		targetData = header + reIdx + "," ;
		 targetData += (mRelayServerFlag? 1: 0) + "," ; // リレーサーバーを使うかどうかを送る

		DataSend dataSend = new DataSend();
		dataSend.text = targetData;
		dataSend.ip = targetUnit.useIp;
		dataSend.port = targetUnit.port;

		reList.add(dataSend);
	}

	/** 接続用データを作る */
	public void sendSync()
	{
		setData(TAG_SYNC);
	}

	public void sendDis()
	{
		setData(TAG_DIS);
	}

	public void sendMsg(String msg)
	{
		setData(TAG_MSG + msg);
	}

	public void sendImgUrl(String url)
	{
		setData(TAG_IMG + url);
	}



	// 送信用ソケットを複製
	public void copySocket() {
		ExApplication g = (ExApplication)mView.activity.getApplication();
		// Must run before ReceiveStart and any send, since both use mSocket.
		mSocket = ExApplication.getSocket();
	}

	// 受信スレッド走らせる
	public void ReceiveStart() {
		mLoopFlag = true;
		Receive receive = new Receive();
		receive.start();
		Log.v("テスト", "UDP受信開始");
	}

	/*** キューにつながったパケットの定期送信 ***/
	private void sendUDP(DataSend dataSend) {
		dataSend.count++;

		// The larger limit applies only when relaying outside scene 1.
		int limitCount = (mView.scene != 1 && mRelayServerFlag) ? SEND_COUNT : SYNC_COUNT;

		if (dataSend.count > limitCount) { // 送信回数の上限を超えたら接続エラー
			dataSend.count = 0;
			connectError(dataSend);
		}
		else
		{
			sendUDP(dataSend.text, dataSend.ip, dataSend.port);
		}
	}

	/*** パケットを一回送信する ***/
	private void sendUDP(String data, String ip, int port) {

		// リレーサーバーを使う場合は中継サーバーのIPとポートに変更
		if (mRelayServerFlag && !ip.equals(LibUDP.SERVER_IP)) {
			DataUnit targetUnit;
			targetUnit = mView.unitData[1];

			data = targetUnit.globalIp + "_" + targetUnit.port + "_" + data;
			ip = LibUDP.SERVER_IP;
			port = 51000;
		}

		Log.v("テスト", "送信=" + data);

		try {
			// The relay address is resolved through ServerSetting.host, and every port goes
			// through ServerSetting.port.
			InetAddress inetAddress = InetAddress.getByName(ip.equals(SERVER_IP) ? ServerSetting.host(ip) : ip);
			byte[] sendByte = data.getBytes("UTF-8");
			DatagramPacket packet = new DatagramPacket(sendByte, sendByte.length, inetAddress, ServerSetting.port(inetAddress, port));
			mSocket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// UDP通信の終了
	public synchronized void killUDP() {
		Log.v("テスト", "UDP終了");
		// Clearing the flag and closing the socket make the blocked receive throw, and the loop
		// then exits on the flag.
		mLoopFlag = false;
		sendList.clear();
		reList.clear();
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}

	// 以下UDP通信クラス
	class Receive extends Thread {
		public void run() {
			// Datagrams longer than 1024 bytes are cut to the buffer; one buffer is reused, and
			// getLength gives the current packet's size.
			byte[] data = new byte[1024];
			DatagramPacket packet = new DatagramPacket(data, data.length); // データを受け取るためだけのパケット
			while (mLoopFlag) {
				try {
					// 受信完了まで止まる
					mSocket.receive(packet);
					String rcvMsg = new String(data, 0, packet.getLength());

					// receiveData is synchronized, so it never overlaps upDate or the queueing
					// methods.
					receiveData(rcvMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
