/*
 * Runs peer-to-peer UDP synchronisation over the application's shared socket, with arrays sized
 * for eight players, three enemies and three system slots; slot 0 is the local player, and the
 * send loops cover peers in slots 1 to 3. Callers register players with setHashMap and
 * setPlayerData, call startRecvLoop to start the receive thread, then tick sendDataReady until the
 * start handshake completes, and after that tick sendDataUdp. Both send paths hand each packet to
 * a pooled UDP task, and each slot's sending flag keeps at most one packet in flight per peer.
 * Incoming colon-separated text is dispatched by its numeric code in recvData, deduplicated by
 * command number and forwarded to UdpInterface callbacks. remove stops the loop and closes the
 * socket.
 */
package jp.peldavio.tactics;

import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ServerSetting;
import jp.peldavio.common.Util;

class TacticsUdp {
	public UdpPlayerData[] playerData;
	public UdpEnemyData[] enemyData;
	public UdpSystemData[] systemData;
	public int hostId = 0;
	public boolean host = false;
	public boolean recvStart = false;		//開始判断フラグ
	public boolean recvFinish = false;		//終了判断フラグ
	public boolean recvConnect = false;		//接続判断フラグ
	private volatile boolean recvLoop = false;
	private boolean recvSync = false;		//同期判断フラグ
	/**
	 * Counts down once per sendDataReady or sendDataUdp call; during the handshake, timeCounterMax
	 * minus this value is the number of elapsed ticks.
	 */
	private int timeCounter = 10000;		//カウンタ
	private int timeCounterMax = 10000;		//カウンタMAX値
	/**
	 * Ring position for system commands. It is advanced before each write, so the first command
	 * goes to slot 1.
	 */
	private int index = 0;
	/**
	 * Selects the packet layout: 2 uses codes 5 and 6 with enemy entries, 3 uses codes 3 and 4 for
	 * eight players, and any other value uses codes 7 and 8.
	 */
	private int type = 2;					//プレイモード
	private UdpInterface uif;				//コールバック
	private DatagramSocket socket;			//ソケット
	private StringBuilder sb;				//文字列作成用
	/**
	 * Maps a userId to its slot. SparseIntArray.get returns 0 for an unregistered key, so an
	 * unknown ID resolves to slot 0.
	 */
	private SparseIntArray hashMap = null;	//ID用

	TacticsUdp(UdpInterface uif) {
		this.uif = uif;
		socket = ExApplication.getSocket();
		sb = new StringBuilder(256);
		hashMap = new SparseIntArray();
		try {
			// receive blocks for at most 5 seconds, so the receive thread rechecks recvLoop at
			// least that often.
			socket.setSoTimeout(5000);
		} catch(SocketException e) {
			e.printStackTrace();
		} catch(RuntimeException e) {
			e.printStackTrace();
		}

		playerData = new UdpPlayerData[8];
		enemyData = new UdpEnemyData[3];
		systemData = new UdpSystemData[3];

		for(int i = 0; i < 8; i++) {
			playerData[i] = new UdpPlayerData();
			// Marks command number 0 as already received, so a packet carrying number 0 never
			// triggers recvPlayerCommand.
			playerData[i].recvCommand.put(0, 1);
			if(i <= 2) {
				enemyData[i] = new UdpEnemyData();
				systemData[i] = new UdpSystemData();
			}
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 通信終了処理
	 */
	public void remove() {
		// Clearing the flag ends the receive loop after its current receive returns; closing the
		// socket below makes a blocked receive throw, so the loop wakes up at once.
		recvLoop = false;
		for(int i = 0; i < 8; i++) {
			playerData[i] = null;
			if(i <= 2) {
				enemyData[i] = null;
				systemData[i] = null;
			}
		}
		playerData = null;
		enemyData = null;
		systemData = null;
		hashMap = null;
		uif = null;
		sb = null;
		if(socket != null) {
			socket.close();
		}
	}

	/**
	 * 受信タスク開始
	 */
	void startRecvLoop() {
		recvLoop = true;
		RecvLoop receive = new RecvLoop();
		receive.start();
	}

	/**
	 * ローカルIP受信時、受信時間をリセット（実際の受信時間と異なるが大した差は出ない）
	 */
	void resetTime() {
		// Gives peers 1 to 3 one shared current timestamp, in the same field that
		// recvPlayerDataCommand and recvPlayerDataHp update when packets arrive.
		long time = System.currentTimeMillis();
		for(int i = 1; i < 4; i++) {
			if(playerData[i] != null) {
				playerData[i].time = time;
			}
		}
	}

	/**
	 * CPU用データの設定
	 */
	public void setCpuData(int index) {
		// A CPU slot is marked as ready, started and connected, so the all-peers checks pass
		// without packets, and both send loops skip it.
		playerData[index].cpu = true;
		playerData[index].recvReady = true;
		playerData[index].recvStart = true;
		playerData[index].recvFinish = true;
		playerData[index].recvConnect = true;
	}

	/**
	 * IP受信時のプレイヤーデータセット
	 */
	void setPlayerData(int index, int port, String localIp, String globalIp) {
		playerData[index].port = port;
		playerData[index].localIp = localIp;
		playerData[index].globalIp = globalIp;
		// Slot 0 only records its own addresses. Other slots compare against
		// playerData[0].globalIp, so slot 0 must be set first.
		if(index == 0) return;
		// A peer that reports the same global address as the local player is reached through the
		// relay set by setTurn; any other peer gets packets sent straight to its global address
		// and port.
		if(globalIp.equals(playerData[0].globalIp)) {
			setTurn(index);
		} else {
			playerData[index].sendPort = port;
			try {
				// If resolution fails, or is refused on the main thread, inetAddress is left
				// unchanged.
				playerData[index].inetAddress = InetAddress.getByName(globalIp);
			} catch(UnknownHostException | NetworkOnMainThreadException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * プレイヤーコマンドのセット
	 */
	public void setPlayerCommand(int index, String str) {
		playerData[index].command = str;
		// Receivers forward a command only once per number, so each new command needs the
		// increment. sendDataUdp keeps resending the same string until it is replaced.
		playerData[index].commandNo++;
	}

	/**
	 * エネミーコマンドのセット
	 */
	public void setEnemyCommand(int index, String str) {
		enemyData[index].command = str;
		enemyData[index].commandNo++;
	}

	/**
	 * システムコマンドのセット
	 */
	void setSystemCommand(int targetIndex, String str) {
		// Cycles through three slots: 1, 2, 0, 1, and so on.
		index++;
		if(index == 3) index = 0;
		systemData[index].command = str;
		systemData[index].commandNo++;
	}

	/**
	 * Bt開始信号の取得
	 */
	boolean getRecvStart(int index) {
		return playerData[index].recvStart;
	}

	/**
	 * ID用のキーのバリューをセット
	 */
	void setHashMap(int userId, int index) {
		hashMap.put(userId, index);
		playerData[index].userId = userId;
	}

	/**
	 * ID用のキーでインデックスを取得
	 */
	int getIndex(int userId) {
		return hashMap.get(userId, 0);
	}

	/**
	 * ID用のハッシュマップを取得
	 */
	SparseIntArray getHashMap() {
		return hashMap;
	}

	/**
	 * 開始信号の送信（レディ信号を含む）
	 */
	public void sendDataReady() {
		// Each call is one tick. For a peer that has not started, ticks 100 to 199 switch it to
		// the relay, and from tick 200 on the port it reported is used once known.
		timeCounter--;
		for(int i = 1; i < 4; i++) {				// プレイヤー分ループ
			if(playerData[i].cpu) continue;		// CPUの場合、次のループ
			if(!playerData[i].recvStart) {
				int time = 200;
				if(timeCounter <= timeCounterMax - time) {
					setTurnPort(i);
				} else if(timeCounter <= timeCounterMax - (time / 2)) {
					setTurn(i);
				}
			}
			if(playerData[i].sending) continue;	// 前回の結果が返ってきていない場合、次のループ

			int turn = 0;
			if(playerData[i].turn) {
				turn = 1;
			}

			// Handshake code: -3 until this peer's ready signal has arrived, -2 once it has, -1
			// once the local start flag is also set, and 0 for the host at that point, which sends
			// uif.getSendDataStart instead.
			int code = -3;
			if(playerData[i].recvReady) {
				code = -2;
				if(recvStart) {
					code = -1;
					if(host) {
						code = 0;
					}
				}
			} else {
				code = -3;
			}
			// A non-start packet reads ":code:localUserId:turn:"; for example, user 57 sending
			// directly at code -2 gives ":-2:57:0:".
			String str = ((code == 0) ? uif.getSendDataStart() : ":" + code + ":" + playerData[0].userId + ":" + turn + ":");
			try {
				// The flag is set before execution so later ticks skip this peer until sendData
				// clears it. It is cleared on rejection, because otherwise this peer would never
				// be sent to again.
				playerData[i].sending = true;
				if(playerData[i].turn) {
					// The "globalIp_turnPort_" prefix tells the relay which address and port to
					// forward to.
					str = playerData[i].globalIp + "_" + playerData[i].turnPort + "_" + str;
				}
				UDP udp = new UDP(this);
				udp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, str, i);
			} catch(RejectedExecutionException e) {
				e.printStackTrace();
				playerData[i].sending = false;
			}
		}

		// This sets only the flag. recvConnect and uif.recvStart come from recvStart(), reached
		// through a -1 or 0 packet or the 300-tick timeout below.
		if(!recvStart && playerData[1].recvStart && playerData[2].recvStart && playerData[3].recvStart) {
			recvStart = true;
		}

		// After 300 ticks without all peers started, the handshake is forced to finish and each
		// missing peer is reported through connectError.
		if(!recvStart && timeCounter <= timeCounterMax - 300) {
			recvStart();
			for(int index = 1; index < 4; index++) {
				if(!playerData[index].recvStart) {
					uif.connectError(index);
				}
			}
		}
	}

	/**
	 * 受信完了フラグ処理
	 */
	private void recvStart() {
		recvStart = true;
		recvConnect = true;
		uif.recvStart();
	}

	/**
	 * ルーター越えモードのセット
	 */
	public void setTurn(int index) {
		// Does nothing if the relay is already set, so the relay address stays fixed once chosen.
		if(playerData[index].turn) return;
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName(ServerSetting.host("203.0.113.17"));
		} catch(UnknownHostException e) {
			e.printStackTrace();
		}
		if(inetAddress == null) return;
		playerData[index].inetAddress = inetAddress;
		// Packets now go to the relay's port. turnPort starts as the peer's reported port and may
		// later be replaced with recvPort by setTurnPort.
		playerData[index].sendPort = ServerSetting.port(inetAddress, 51000);
		playerData[index].turnPort = playerData[index].port;
		playerData[index].turn = true;
	}

	/**
	 * 実際の送信ポート先をセット
	 */
	private void setTruePort(String[] str, int index) {
		// str[2] is the sender's relay flag; "0" means it sends directly and there is no port to
		// record.
		if(str[2].equals("0")) return;
		if(!playerData[index].turn) {
			setTurn(index);
		}
		// The text of the fourth field before its first underscore is stored as the peer's port.
		String[] data = str[3].split("_", -1);
		playerData[index].recvPort = Integer.parseInt(data[0]);
	}

	/**
	 * 相手の実際ポートをセット
	 */
	private void setTurnPort(int index) {
		// truePort latches, so turnPort is replaced at most once.
		if(playerData[index].truePort) return;
		if(playerData[index].recvPort != 0) {
			playerData[index].turnPort = playerData[index].recvPort;
			playerData[index].truePort = true;
		}
	}

	/**
	 * 同期用ホストコマンドデータの生成
	 */
	private String getSendDataHostCommand() {
		sb.setLength(0);

		// The layout is ":code:" followed by one "userId/commandNo/command:" per player, then
		// three system entries. Type 2 gives 4 players, 3 enemies and 3 system entries, which
		// matches the ten fields read in recvData case 5.
		switch(type) {
			case 2:	// 超戦ドラCOOP
				sb.append(":5:");
				for(int i = 0; i < 4; i++) {	// プレイヤー
					sb.append(playerData[i].userId);
					sb.append("/");
					sb.append(playerData[i].commandNo);
					sb.append("/");
					sb.append(playerData[i].command);
					sb.append(":");
				}
				for(int i = 0; i < 3; i++) {	// エネミー
					sb.append(i);
					sb.append("/");
					sb.append(enemyData[i].commandNo);
					sb.append("/");
					sb.append(enemyData[i].command);
					sb.append(":");
				}
				break;
			case 3:	// 超戦ドラ8人バトル
				sb.append(":3:");
				for(int i = 0; i < 8; i++) {	// プレイヤー
					sb.append(playerData[i].userId);
					sb.append("/");
					sb.append(playerData[i].commandNo);
					sb.append("/");
					sb.append(playerData[i].command);
					sb.append(":");
				}
				break;
			default:
				sb.append(":7:");
				for(int i = 0; i < 4; i++) {	// プレイヤー
					sb.append(playerData[i].userId);
					sb.append("/");
					sb.append(playerData[i].commandNo);
					sb.append("/");
					sb.append(playerData[i].command);
					sb.append(":");
				}
				break;
		}

		for(int i = 0; i < 3; i++) {	// システム
			sb.append(i);
			sb.append("/");
			sb.append(systemData[i].commandNo);
			sb.append("/");
			sb.append(systemData[i].command);
			sb.append(":");
		}
		return sb.toString();
	}

	/**
	 * 同期用ホストHPデータの生成
	 */
	private String getSendDataHostHp() {
		sb.setLength(0);

		// HP packets carry "userId/hp/reraise/ap:" per player, plus "index/hp:" per enemy for type
		// 2, and no system entries.
		switch(type) {
			case 2:	// 超戦ドラCOOP
				sb.append(":6:");
				for(int i = 0; i < 4; i++) {	// プレイヤー
					sb.append(playerData[i].userId);
					sb.append("/");
					sb.append(playerData[i].hp);
					sb.append("/");
					sb.append(playerData[i].reraise);
					sb.append("/");
					sb.append(playerData[i].ap);
					sb.append(":");
				}
				for(int i = 0; i < 3; i++) {	// エネミー
					sb.append(i);
					sb.append("/");
					sb.append(enemyData[i].hp);
					sb.append(":");
				}
				break;
			case 3:	// 超戦ドラ8人バトル
				sb.append(":4:");
				for(int i = 0; i < 8; i++) {	// プレイヤー
					sb.append(playerData[i].userId);
					sb.append("/");
					sb.append(playerData[i].hp);
					sb.append("/");
					sb.append(playerData[i].reraise);
					sb.append("/");
					sb.append(playerData[i].ap);
					sb.append(":");
				}
				break;
			default:
				sb.append(":8:");
				for(int i = 0; i < 4; i++) {	// プレイヤー
					sb.append(playerData[i].userId);
					sb.append("/");
					sb.append(playerData[i].hp);
					sb.append("/");
					sb.append(playerData[i].reraise);
					sb.append("/");
					sb.append(playerData[i].ap);
					sb.append(":");
				}
				break;
		}

		return sb.toString();
	}

	/**
	 * 同期用ゲストコマンドデータの生成
	 */
	private String getSendDataGuest() {
		// A guest sends only its own command and AP, under code 2.
		sb.setLength(0);
		sb.append(":2:");
		sb.append(playerData[0].userId);
		sb.append("/");
		sb.append(playerData[0].commandNo);
		sb.append("/");
		sb.append(playerData[0].command);
		sb.append("/");
		sb.append(playerData[0].ap);
		sb.append(":");
		return sb.toString();
	}

	/**
	 * 同期用データの送信
	 */
	public void sendDataUdp() {
		// The counter wraps back to its maximum at 0. The host alternates commands on even ticks
		// with HP on odd ticks, and a guest sends only on odd ticks.
		timeCounter--;
		if(timeCounter == 0) {
			timeCounter = timeCounterMax;
		}

		String str = "";

		if(host) {
			if(timeCounter % 2 == 0) {
				str = getSendDataHostCommand();
			} else {
				str = getSendDataHostHp();
			}
		} else {
			if(timeCounter % 2 == 0) {
				return;	//ホスト待ち
			}
			str = getSendDataGuest();
		}
		for(int i = 1; i < 4; i++) {			// プレイヤー分ループ
			if(playerData[i].cpu) continue;	// CPUの場合、次のループ
			if(playerData[i].sending) continue;// 前回の結果が返ってきていない場合、次のループ
			// Packets go only to peers whose connect flag is set.
			if(playerData[i].connect) {
				try {
					playerData[i].sending = true;
					String sendStr = str;
					if(playerData[i].turn) {
						sendStr = playerData[i].globalIp + "_" + playerData[i].turnPort + "_" + str;
					}
					UDP udp = new UDP(this);
					udp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sendStr, i);
				} catch(RejectedExecutionException e) {
					e.printStackTrace();
					playerData[i].sending = false;
				}
			}
		}
	}

	/**
	 * データの送信（別スレッド処理）
	 */
	private String sendData(Object... params) {
		// Runs on a pool thread through UDP.doInBackground; params are the packet text and the
		// peer slot.
		String str = (String) params[0];
		int index = (Integer) params[1];
		// Returns early if remove has already run.
		if(uif == null) return null;// ここに異常なタイミングで来る場合あり
		try {
			byte[] bytes = str.getBytes("UTF-8");
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length, playerData[index].inetAddress,
					playerData[index].sendPort);
			socket.send(packet);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The sending flag is cleared even if the send threw, so the next tick can try again.
		if(playerData != null && playerData[index] != null) {
			playerData[index].sending = false;
		}
		return null;
	}

	/**
	 * データの受信
	 */
	private void recvData(String data) {
		// The leading colon is dropped and trailing empty fields are kept: ":5:a:b:" becomes ["5",
		// "a", "b", ""].
		String[] str = data.replaceFirst(":", "").split(":", -1);

		if(!Util.isNumber(str[0])) {
			return;
		}

		switch(Integer.parseInt(str[0])) {
			case -3:
				// 他プレイヤーのレディ信号
				int num = hashMap.get(Integer.parseInt(str[1]));
				playerData[num].recvReady = true;
				setTruePort(str, num);
				break;
			case -2:
				// 全プレイヤーのレディ信号
				int index = hashMap.get(Integer.parseInt(str[1]));
				playerData[index].recvReady = true;
				playerData[index].recvStart = true;
				setTruePort(str, index);
				uif.setPlayerConnect();
				break;
			case -1:
				// 他プレイヤーのスタート信号
				if(recvConnect) return;
				int k = hashMap.get(Integer.parseInt(str[1]));
				playerData[k].recvReady = true;
				playerData[k].recvStart = true;
				playerData[k].recvConnect = true;
				setTruePort(str, k);
				// The start callback fires once all three peer slots have sent -1; CPU slots
				// already count as connected.
				if(!recvConnect && playerData[1].recvConnect && playerData[2].recvConnect
						&& playerData[3].recvConnect) {
					recvStart();
				}
				break;
			case 0:
				// ホスト同期データ
				if(recvSync) return;	// 既に同期済みの場合、処理しない
				recvSync = true;
				recvStart();	// ホスト同期パケット受信でスタート
				int count = 0;
				switch(type) {
					case 2:	// 超戦ドラCOOP
						count = 8;
						break;
					case 3:	// 超戦ドラ8人バトル
						count = 9;
						break;
					default:
						count = 5;
						break;
				}
				for(int i = 1; i < count; i++) {
					recvSyncData(str[i], i);
				}
				break;
			case 2:
				// ゲストコマンド受信
				recvPlayerDataCommand(str[1], true);
				break;
			case 3:
				// 超戦ドラ8人バトル同期データ
				for(int i = 1; i < 12; i++) {
					if(i <= 8) {
						recvPlayerDataCommand(str[i], false);
					} else {
						recvSystemDataCommand(str[i]);
					}
				}
				break;
			case 4:
				// 超戦ドラ8人バトル同期データ
				for(int i = 1; i < 9; i++) {
					recvPlayerDataHp(str[i], i);
				}
				break;
			case 5:
				// 超戦ドラCOOP同期データ
				for(int i = 1; i < 11; i++) {
					if(i <= 4) {
						recvPlayerDataCommand(str[i], false);
					} else if(i <= 7) {
						recvEnemyDataCommand(str[i]);
					} else {
						recvSystemDataCommand(str[i]);
					}
				}
				break;
			case 6:
				// 超戦ドラCOOP同期データ
				for(int i = 1; i < 8; i++) {
					if(i <= 4) {
						recvPlayerDataHp(str[i], i);
					} else {
						recvEnemyDataHp(str[i]);
					}
				}
				break;
			case 7:
				// 超戦ドラ同期データ
				for(int i = 1; i < 8; i++) {
					if(i <= 4) {
						recvPlayerDataCommand(str[i], false);
					} else {
						recvSystemDataCommand(str[i]);
					}
				}
				break;
			case 8:
				// 超戦ドラ同期データ
				for(int i = 1; i < 5; i++) {
					recvPlayerDataHp(str[i], i);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * ホストの同期データ受信
	 */
	private void recvSyncData(String data, int i) {
		String[] str = data.split("/", -1);
		int n = 0;
		// For type 2, positions 5 to 7 are enemies and are passed on as 5, 6 and 7 rather than as
		// enemy indexes 0 to 2.
		if(type != 2 || i < 5) {	// プレイヤーはIDからインデックスへ変換
			n = hashMap.get(Integer.parseInt(str[0]));
		} else {						// COOPのエネミーは位置をそのまま使用
			n = i;
		}
		int num = Integer.parseInt(str[1]);
		int value = Integer.parseInt(str[2]);
		uif.recvSyncData(n, num, value);
	}

	/**
	 * 一つのプレイヤーデータ(コマンド)受信
	 */
	private void recvPlayerDataCommand(String data, boolean ap) {
		String[] str = data.split("/", -1);
		int index = hashMap.get(Integer.parseInt(str[0]));
		if(ap) {
			playerData[index].time = System.currentTimeMillis();
			uif.recvPlayerAp(index, Integer.parseInt(str[3]));
		}

		int num = Integer.parseInt(str[1]);
		// Each player's command is forwarded once per number. The host resends every even tick, so
		// a lost packet is covered by a later one.
		if(playerData[index].recvCommand.get(num, 0) == 0) {
			playerData[index].recvCommand.put(num, 1);
			uif.recvPlayerCommand(index, str[2]);
		}
	}

	/**
	 * 一つのプレイヤーデータ(HP)受信
	 */
	private void recvPlayerDataHp(String data, int i) {
		String[] str = data.split("/", -1);
		int index = hashMap.get(Integer.parseInt(str[0]));
		uif.recvPlayerHp(index, Integer.parseInt(str[1]));
		uif.recvPlayerReraise(index, Integer.parseInt(str[2]));
		// The first entry describes the sender's own slot, so its time is refreshed. AP from any
		// other entry is applied only to CPU slots other than slot 0.
		if(i == 1) {
			playerData[index].time = System.currentTimeMillis();
		} else {
			if(index == 0 || !playerData[index].cpu) 	return;
		}
		uif.recvPlayerAp(index, Integer.parseInt(str[3]));
	}

	/**
	 * 一つの状態異常データ受信
	 */
	private void recvSystemDataCommand(String data) {
		String[] str = data.split("/", -1);

		int index = Integer.parseInt(str[0]);
		int num = Integer.parseInt(str[1]);
		// An index out of range is ignored.
		if(index < 0 || index >= systemData.length) return;

		if(systemData[index].recvCommand.get(num, 0) == 0) {
			systemData[index].recvCommand.put(num, 1);
			// Keeps the local commandNo in step, so a later setSystemCommand on this device
			// numbers its command past the received one.
			systemData[index].commandNo = num;
			uif.recvSystemCommand(index, str[2]);
		}
	}

	/**
	 * 一つのエネミーデータ受信（コマンド）
	 */
	private void recvEnemyDataCommand(String data) {
		String[] str = data.split("/", -1);

		int index = Integer.parseInt(str[0]);
		int num = Integer.parseInt(str[1]);
		if(index < 0 || index >= enemyData.length) return;

		if(enemyData[index].recvCommand.get(num, 0) == 0) {
			enemyData[index].recvCommand.put(num, 1);
			enemyData[index].commandNo = num;
			uif.recvEnemyCommand(index, str[2]);
		}
	}

	private void recvEnemyDataHp(String data) {
		String[] str = data.split("/", -1);

		int index = Integer.parseInt(str[0]);
		if(index < 0 || index >= enemyData.length) return;
		uif.recvEnemyHp(index, Integer.parseInt(str[1]));
	}

	/**
	 * 受信タスク用
	 */
	private class RecvLoop extends Thread {
		public void run() {
			while(recvLoop) {
				try {
					// A fresh 1024-byte buffer is used per packet; longer datagrams are truncated.
					byte[] bytes = new byte[1024];
					DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
					socket.receive(packet);
					String str = new String(bytes, 0, packet.getLength());
					// Only colon-prefixed packets are parsed. A timeout or parse error is caught
					// per packet, so the loop continues.
					if(str.startsWith(":")) {
						recvData(str);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * インターフェイス
	 */
	interface UdpInterface {
		void connectError(int index);

		void setPlayerConnect();

		void recvStart();

		void recvPlayerCommand(int num, String data);

		void recvPlayerHp(int index, int hp);

		void recvPlayerReraise(int index, int id);

		void recvPlayerAp(int index, int ap);

		void recvEnemyCommand(int index, String data);

		void recvEnemyHp(int index, int hp);

		void recvSystemCommand(int index, String data);

		void recvSyncData(int num, int index, int turn);

		void sendResult(int result, int point);

		String getSendDataStart();
	}

	/**
	 * 別スレッド用クラス
	 */
	private static class UDP extends AsyncTask<Object, Void, String> {
		/**
		 * The weak reference means a queued task does not keep TacticsUdp alive; if it has been
		 * collected, nothing is sent.
		 */
		private WeakReference<TacticsUdp> reference;

		private UDP(TacticsUdp udp) {
			reference = new WeakReference<TacticsUdp>(udp);
		}

		protected String doInBackground(Object... params) {
			TacticsUdp udp = null;
			if(reference != null) {
				udp = reference.get();
			}
			if(udp == null) return null;
			return udp.sendData(params);
		}
	}
}
