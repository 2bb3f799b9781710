/*
 * Exchanges the game's multiplayer messages as tagged text over one UDP socket, with a retry queue
 * per peer and detection of silent peers. The caller's repeated upDate calls count silence for
 * each peer, resend queued reliable messages and acknowledgements, and otherwise broadcast a state
 * snapshot. A Receive thread passes each datagram to receiveData, which picks a handler by tag
 * substring and updates MainView and its battle. A reliable message gets a per-peer sequence
 * number from createSendData and stays queued until a matching TAG_RE removes it, or until the
 * send limit calls connectError. copySocket must run before ReceiveStart or any send, and killUDP
 * ends the receive loop.
 */
package jp.peldavio.crashmulti;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ServerSetting;
import jp.peldavio.common.Util;

/**
 * upDate, receiveData, setData and killUnit synchronize on this instance, so the update calls and
 * the receive thread do not change the peer queues at the same time.
 */
class LibUDP {

	/**
	 * The relay and item server host, which is passed through ServerSetting.host before it is
	 * resolved.
	 */
	private static final String SERVER_IP = "203.0.113.17";

	/**
	 * Marks the trailer "IDX<senderIdx>,<seq>," that handlers split on to find the sender and, for
	 * reliable messages, the sequence number.
	 */
	private static final String TAG_IDX = "IDX";
	/**
	 * Item replies from the server; only the ok reply calls itemBox.setItemCommand.
	 */
	private static final String TAG_ITEM_OK = ":ok,:";
	private static final String TAG_ITEM_NG = ":ng,:";


	/**
	 * In the handshake, CON_SEND carries the sender's status between two copies of the tag, and
	 * the reply CON_RE carries the replier's relay flag.
	 */
	private static final String TAG_CONNECT = "CON_SEND";
	private static final String TAG_CONNECT_RE = "CON_RE";

	private static final String TAG_G_DATA = "G_D_SEND";

	/**
	 * TAG_RE acknowledges a reliable message and removes it from the sender's queue; TAG_WAIT_RE
	 * only sets its waitCount to 3, so setUDP skips the next three attempts.
	 */
	private static final String TAG_RE = "TAG_RE";
	private static final String TAG_WAIT_RE = "TAG_WAIT_RE";

	private static final String TAG_CMD = "CMD_SEND";

	private static final String TAG_UNIT_ACTION = "U_A_SEND";

	private static final String TAG_KILL = "TAG_KILL";
	private static final String TAG_INFO = "INFO";

	private static final String TAG_MISSION = "TAG_MISSION";

	/**
	 * A probe for a silent peer; the receiver does nothing with it except acknowledge it.
	 */
	private static final String TAG_CHECK = "CHK_SEND";

	private static final String TAG_STAGE = "TAG_STG";

	private static final String TAG_CPU = "TAG_CPU";

	private static final String TAG_START_COUNT = "S_C_SEND";
	private static final String TAG_END_COUNT = "E_C_SEND";


	/**
	 * Obtained from ExApplication in copySocket and set to null by killUDP; sends after that throw
	 * inside their try blocks.
	 */
	private DatagramSocket mSocket;

	private MainView mView;

	/**
	 * Checked by the Receive loop on each pass; a receive that is blocked ends when killUDP closes
	 * the socket, which throws out of the loop.
	 */
	private boolean mLoopFlag;

	LibUDP(MainView view) {
		mView = view;
	}

	/**
	 * Each call advances the silence counters, sends queued traffic and decides whether the
	 * connection gauge is shown; it does nothing in CPU-only games.
	 */
	synchronized void upDate() {

		if (mView.isCpuOnly) {
			return;
		}

		ArrayList<DataUnit> playerList = mView.playerList;
		int myIdx = mView.myIdx;
		int hostIdx = mView.hostIdx;
		int scene = mView.scene;

		boolean isBattleAction = mView.battle.isBattleAction;
		boolean isLost = false;

		// Silence is not counted while the battle action plays.
		if (!isBattleAction) {

			// The host watches each connected human peer, and a client watches only the host;
			// TAG_INFO records reset the counter to 0.
			if (myIdx == hostIdx) {
				for (DataUnit unit : playerList) {
					if (unit.isCPU || myIdx == unit.idx || unit.isDisconnect) {
						continue;
					}

					// After 40 silent calls the peer counts as lost; at 90, 180 and so on a check
					// is queued, but only when the queue is empty, so probes do not pile up behind
					// unacknowledged messages.
					if (++unit.connectDelayCount > 40) {
						isLost = true;
						if (unit.connectDelayCount % 90 == 0) {
							if (unit.sendDataList.size() == 0) {
								sendCheck(unit);
								Log.d("テスト", unit.name + "受信こないので通信確認送信");
							}
						}
					}
				}

			} else {
				DataUnit host = mView.getHost();


				if (++host.connectDelayCount > 40) {
					isLost = true;
					if (host.connectDelayCount % 90 == 0) {
						if (host.sendDataList.size() == 0) {
							sendCheck(host);

							Log.d("テスト", host.name + "受信こないので通信確認送信");
						}
					}
				}
			}
		}


		boolean isSend = false;

		for (DataUnit unit : playerList) {
			ArrayList<DataSend> sendDataList = unit.sendDataList;

			ArrayList<DataSend> reDataList = unit.reDataList;
			// An acknowledgement goes out when its interval is a multiple of 3 before the
			// increment, and it is sent once and removed; --i keeps the index on the next element
			// after the removal.
			for (int i = 0; i < reDataList.size(); i++) {
				DataSend data = reDataList.get(i);

				if (data.interval++ % 3 == 0) {
					setUDP(data);

					reDataList.remove(i);
					isSend = true;

					--i;
				}
			}

			// Only the head of the queue is sent, so reliable messages to one peer arrive in
			// order; the head repeats every 11 calls (interval 0 sends, 1 to 10 skip, 11 sends)
			// until TAG_RE removes it.
			if (sendDataList.size() > 0) {
				DataSend data = sendDataList.get(0);

				if (data.interval++ % 11 == 0) {
					setUDP(data);

					isSend = true;
				}
			}
		}



		// Outside scene 3 the gauge is forced to the lost state.
		if (scene == 3) {
			//何かを送信しなかった場合は情報送信
			if (!isSend) {
				sendMyInfo();
			}
		} else {
			isLost = true;
		}

		// The gauge is shown only while lost and while battleState is not 3.
		if (isLost && mView.battle.battleState != 3) {
		} else {
			isLost = false;//通信ゲージ削除
		}

		mView.connectImg.isHidden = !isLost;

	}


	/**
	 * Handles messages received before scene 3: the handshake, stage and CPU data from the host,
	 * and ready notices. The tags are tested in order, and only the first match is handled.
	 */
	private void receiveDataInit(String text) throws Exception {

		Util.log("開始前 受信=   " + text);

		MainView mView = this.mView;
		DataUnit my = mView.getMy();

		// The reply is sent at once through setRe rather than queued; the sender's status is then
		// applied, and a nonzero port in the trailer overrides portNumReceive.
		if (text.contains(TAG_CONNECT)) {

			if (mView.scene < 1) {return;}

			Util.log("★TAG_SYNC きた" );
			setRe(text, TAG_CONNECT_RE);


			String[] idx = text.split(TAG_IDX);
			String[] info = idx[1].split(",");
			int fromIdx = Integer.parseInt(info[0]);

			DataUnit unit = mView.playerList.get(fromIdx);

			// The status is the text between the two CON_SEND copies that sendUnitConnect writes.
			String tag = text.split(TAG_CONNECT)[1];

			mView.setStatus(unit, tag);

			if (unit.isDisconnect) {
				return;
			}

			// For example, info[1] "5000_x" gives a portNum of 5000.
			if (info.length >= 2 && !info[1].isEmpty()) {

				int portNum = Integer.parseInt(info[1].split("_")[0]);

				Util.log("ポート番号ついてるよ" + portNum + " 元データ" + text);

				if (portNum != 0) {

					unit.portNumReceive = portNum;

				}
			}
		} else if (text.contains(TAG_CONNECT_RE)) {

			// Marks the peer as connected; if the peer reports relay mode (1), this side also
			// switches that peer to the relay server.
			String[] idx = text.split(TAG_IDX);
			String[] info = idx[1].split(",");
			int fromIdx = Integer.parseInt(info[0]);
			int isRelay = Integer.parseInt(info[1]);

			DataUnit unit = mView.playerList.get(fromIdx);

			//すでに切断されてる
			if (unit.isDisconnect) {
				return;
			}

			unit.isConnect = true;
			//リレーで送信する
			if (isRelay == 1) {

				Util.log("相手がリレー " + unit.name);

				changeRelayServer(unit);
			}

		} else if (text.contains(TAG_STAGE)) {
			// Stage data is taken only from the connected host and only once; isReceiveShareData
			// becomes true when both the stage part (Share1) and the CPU part (Share2) have
			// arrived.
			if (mView.scene < 2) {return;}

			//データ受信済み
			if (my.isReceiveShare1) {

				if (my.isReceiveShare2) {
					my.isReceiveShareData = true;

				}

				return;
			}

			DataUnit fromUnit = getFromUnit(text);

			//ホストからの情報
			if (fromUnit.idx != mView.hostIdx) {
				return;
			}
			if (fromUnit.isDisconnect) {
				return;
			}

			GameBattle battle = mView.battle;

			// The layout is the background number, then 16 rows of 12 cells, then 4 wall values:
			// 197 numbers in the order sendGameData writes them.
			String[] data = text.split(TAG_STAGE)[1].split(",");

			int pos = 0;

			battle.backImgNum = Integer.parseInt(data[pos++]);

			int[][] stageInfo = new int[16][12];
			for (int i = 0; i < stageInfo.length; i++) {
				for (int j = 0; j < stageInfo[i].length; j++) {
					stageInfo[i][j] = Integer.parseInt(data[pos++]);
				}
			}

			battle.stageInfo = stageInfo;


			int[] wallInfo = new int[4];
			for (int i = 0; i < wallInfo.length; i++) {
				wallInfo[i] = Integer.parseInt(data[pos++]);
			}

			battle.wallInfo = wallInfo;


			my.isReceiveShare1 = true;
			if (my.isReceiveShare2) {
				my.isReceiveShareData = true;
			}

		} else if (text.contains(TAG_CPU)) {


			if (mView.scene < 2) {return;}

			//データ受信済み
			if (my.isReceiveShare2) {

				if (my.isReceiveShare1) {
					my.isReceiveShareData = true;
				}

				return;
			}


			DataUnit fromUnit = getFromUnit(text);

			//ホストからの情報
			if (fromUnit.idx != mView.hostIdx) {
				return;
			}
			if (fromUnit.isDisconnect) {
				return;
			}




			// The text between the two TAG_CPU copies goes to setCpuData unparsed.
			String data = text.split(TAG_CPU)[1];
			mView.setCpuData(data);

			my.isReceiveShare2 = true;
			if (my.isReceiveShare1) {
				my.isReceiveShareData = true;
			}
		} else if (text.contains(TAG_G_DATA)) {

			// A G_D_SEND notice marks that sender as having its shared data.
			String[] idx = text.split(TAG_IDX);
			String[] info = idx[1].split(",");
			int fromIdx = Integer.parseInt(info[0]);

			DataUnit unit = mView.playerList.get(fromIdx);

			//すでに切断されてる
			if (unit.isDisconnect) {
				return;
			}

			unit.isReceiveShareData = true;



		}
	}

	/**
	 * Before scene 3 the work goes to receiveDataInit. Because tags are matched with contains,
	 * branch order decides which handler runs. Malformed text or a bad index throws, and the
	 * Receive thread logs it.
	 */
	private synchronized void receiveData(String text) throws Exception {
		if (mView.scene < 3) {
			receiveDataInit(text);
			return;
		}


		GameBattle battle = mView.battle;
		ArrayList<DataUnit> playerList = mView.playerList;



		if (text.contains(TAG_INFO)) {
			//情報更新 ホストも自分プレイヤーの情報は送信する


			String[] info1 = text.split(TAG_INFO);

			// The layout is "INFO<records>INFO<count>,<senderIdx>,<isAction>,<time1>,<time2>,", so
			// info1[1] holds the unit records and info1[2] holds the header.
			String[] info2 = info1[2].split(",");

			int pos = 0;

			int unitCount = Integer.parseInt(info2[pos++]);

			int dataKind = Integer.parseInt(info2[pos++]);

			DataUnit fromUnit = playerList.get(dataKind);


			// Fields that are not applied are still skipped, so pos stays in line with the header
			// layout.
			if (!battle.isBattleAction) {
				int isAction = Integer.parseInt(info2[pos++]);

				fromUnit.isBattleAction = isAction;
			} else {
				pos++;
			}


			// Mission times are taken only from the host.
			if (fromUnit.idx == mView.hostIdx) {

				int missionTime1 = Integer.parseInt(info2[pos++]);
				int missionTime2 = Integer.parseInt(info2[pos++]);

				battle.mission.missionTime1 = missionTime1;
				battle.mission.missionTime2 = missionTime2;
			} else {
				pos += 2;
			}


			String[] info0 = info1[1].split(",");
			pos = 0;

			// Each record has 13 fields in createInfoData order, so two records take fields 0 to
			// 12 and 13 to 25. The skips below keep that stride when a field is not applied.
			for (int i = 0; i < unitCount; i++) {
				int idx0 = Integer.parseInt(info0[pos++]);
				int idx1 = Integer.parseInt(info0[pos++]);


				DataUnit unit = mView.getUnit(idx0, idx1);

				unit.actVal = Float.parseFloat(info0[pos++]);
				unit.sklVal = Float.parseFloat(info0[pos++]);
				unit.actGauge.setNum(unit.actVal);

				int talk = Integer.parseInt(info0[pos++]);

				// Chat is applied only when the talk index grows, so repeated snapshots do not
				// repeat a message.
				if (talk > unit.talkSendIdx) {
					unit.talkSendIdx = talk;

					int c = Integer.parseInt(info0[pos++]);
					int i1 = Integer.parseInt(info0[pos++]);

					mView.chatBox.setTalk(unit, c, i1);
				} else {
					pos += 2;
				}


				unit.isCommandSelect = Integer.parseInt(info0[pos++]);

				if (!battle.isBattleAction) {
					unit.isSklUse = Integer.parseInt(info0[pos++]);

					DataArrow arrow = unit.arrow;

					arrow.scaleX = Float.parseFloat(info0[pos++]);
					arrow.scaleY = Float.parseFloat(info0[pos++]);

					arrow.angle = Float.parseFloat(info0[pos++]);

					arrow.isHidden = Integer.parseInt(info0[pos++]);
				} else {
					pos += 5;
				}


				// This resets the counter of the unit in the record, which for a host snapshot may
				// be a CPU or enemy unit.
				unit.connectDelayCount = 0;
			}


		} else if (text.contains(TAG_RE)) {
			// Removes the first queued message whose sequence number matches, which lets the next
			// one become the head.
			String[] idx = text.split(TAG_IDX);
			String[] info = idx[1].split(",");

			int fromIdx = Integer.parseInt(info[0]);
			int reIdx = Integer.parseInt(info[1]);

			DataUnit unit = playerList.get(fromIdx);
			ArrayList<DataSend> sendDataList = unit.sendDataList;

			for (int j = 0; j < sendDataList.size(); j++) {
				DataSend sendData = sendDataList.get(j);

				if (sendData.idx == reIdx) {
					sendDataList.remove(j);

					break;
				}
			}
		} else if (text.contains(TAG_WAIT_RE)) {

			String[] idx = text.split(TAG_IDX);
			String[] info = idx[1].split(",");

			int fromIdx = Integer.parseInt(info[0]);
			int reIdx = Integer.parseInt(info[1]);


			DataUnit unit = playerList.get(fromIdx);
			ArrayList<DataSend> sendDataList = unit.sendDataList;

			for (int j = 0; j < sendDataList.size(); j++) {
				DataSend sendData = sendDataList.get(j);

				if (sendData.idx == reIdx) {

					sendData.waitCount = 3;


					break;
				}
			}
		} else if (text.contains(TAG_CMD)) {

			// The acknowledgement is queued before the duplicate check, so a repeat caused by a
			// lost acknowledgement is acknowledged again but not applied twice.
			setReData(text, TAG_RE);

			if (isDataReceived(text)) {
				return;
			}


			String[] cmds1 = text.split(TAG_CMD);


			String[] cmds = cmds1[1].split(",");
			DataCommand command = new DataCommand();


			command.kind = Integer.parseInt(cmds[0]);
			command.userKind = Integer.parseInt(cmds[1]);

			command.userIdx = Integer.parseInt(cmds[2]);

			command.targetKind = Integer.parseInt(cmds[3]);
			command.targetIdx = Integer.parseInt(cmds[4]);

			command.slideX = Float.parseFloat(cmds[5]);
			command.slideY = Float.parseFloat(cmds[6]);
			command.result = Float.parseFloat(cmds[7]);

			// Commands whose kind is above 100 go to the front of the list; connectError follows
			// the same rule.
			if (command.kind <= 100) {


				battle.commandList.add(command);
			} else {
				battle.commandList.add(0, command);
			}


		} else if (text.contains(TAG_UNIT_ACTION)) {

			//アクション更新
			setReData(text, TAG_RE);


			if (isDataReceived(text)) {
				return;
			}


			String[] txt_lists = text.split(TAG_UNIT_ACTION);

			// The layout is "U_A_SEND<8 fields per command>U_A_SEND<count>,", and the count is
			// read from the part after the second tag.
			String[] count = txt_lists[2].split(",");

			int count1 = Integer.parseInt(count[0]);

			ArrayList<DataCommand> commands = new ArrayList<>();

			//コマンドがあるときの処理
			String[] data = txt_lists[1].split(",");
			int pos = 0;

			for (int i = 0; i < count1; i++) {
				DataCommand command = new DataCommand();

				command.kind = Integer.parseInt(data[pos++]);
				command.userKind = Integer.parseInt(data[pos++]);

				command.userIdx = Integer.parseInt(data[pos++]);

				command.targetKind = Integer.parseInt(data[pos++]);
				command.targetIdx = Integer.parseInt(data[pos++]);

				command.slideX = Float.parseFloat(data[pos++]);
				command.slideY = Float.parseFloat(data[pos++]);
				command.result = Float.parseFloat(data[pos++]);

				commands.add(command);
			}
			battle.createUnitAction(commands);

		} else if (text.contains(TAG_MISSION)) {

			setReData(text, TAG_RE);

			if (isDataReceived(text)) {
				return;
			}

			GameMission mission = battle.mission;
			String[] mis1 = text.split(TAG_MISSION);
			String[] mis2 = mis1[1].split(",");

			int kind = Integer.parseInt(mis2[0]);

			// Kind 1 carries four values and kind 2 carries two; any other kind is acknowledged
			// but ignored.
			if (kind == 0) {
				//設定なし
				mission.setNot();
			} else if (kind == 1) {
				int time1 = Integer.parseInt(mis2[1]);
				int time2 = Integer.parseInt(mis2[2]);
				int isSame = Integer.parseInt(mis2[3]);
				int sameTime = Integer.parseInt(mis2[4]);

				mission.setRun(time1, time2, isSame, sameTime);
			} else if (kind == 2) {//クリア
				int time1 = Integer.parseInt(mis2[1]);
				int time2 = Integer.parseInt(mis2[2]);

				mission.setDo(time1, time2);
			}
		} else if (text.contains(TAG_CHECK)) {
			//確認送信されたら相手に受信結果を送る
			setReData(text, TAG_RE);




		} else if (text.contains(TAG_START_COUNT)) {
			setReData(text, TAG_RE);


			if (isDataReceived(text)) {
				return;
			}



			String[] mis1 = text.split(TAG_START_COUNT);
			String[] mis2 = mis1[1].split(",");

			battle.gameStartSec = Integer.parseInt(mis2[0]);


			battle.upDateGameStartLabel();
		} else if (text.contains(TAG_END_COUNT)) {
			setReData(text, TAG_RE);

			if (isDataReceived(text)) {
				return;
			}

			String[] mis1 = text.split(TAG_END_COUNT);
			String[] mis2 = mis1[1].split(",");

			battle.gameEndSec = Integer.parseInt(mis2[0]);

			battle.upDateContinueCount();

		} else if (text.contains(TAG_KILL)) {

			setReData(text, TAG_RE);

			if (isDataReceived(text)) {
				return;
			}


			String[] info = text.split(TAG_KILL);

			String[] data = info[1].split(",");

			int i = Integer.parseInt(data[0]);


			DataUnit unit = playerList.get(i);

			killUnit(unit);


		} else if (text.contains(TAG_ITEM_OK)) {
			Log.d("テスト", "アイテム使用許可OK");
			mView.itemBox.setItemCommand();
		} else if (text.contains(TAG_ITEM_NG)) {
			Log.d("テスト", "アイテム使用許可NG");
		} else if (text.contains(TAG_CPU)) {

			try {

				DataUnit fromUnit = getFromUnit(text);


				//ホストからの情報
				if (fromUnit.idx != mView.hostIdx) {
					return;
				}
				if (fromUnit.isDisconnect) {
					return;
				}

				sendGameDataReady(fromUnit);
			} catch (Exception e) {

			}

		}

	}


	private DataUnit getFromUnit(String text) {
		int fromIdx = Integer.parseInt(text.split(TAG_IDX)[1].split(",")[0]);

		return mView.playerList.get(fromIdx);
	}

	/**
	 * Only the last sequence number from each sender is remembered, so just an immediate repeat is
	 * caught. For example, 7 then 7 returns true, but 7, 8, 7 applies the second 7 again.
	 */
	private boolean isDataReceived(String text) {



		String[] idx = text.split(TAG_IDX);
		String[] info = idx[1].split(",");

		int fromIdx = Integer.parseInt(info[0]);
		int dataIdx = Integer.parseInt(info[1]);

		DataUnit unit = mView.playerList.get(fromIdx);

		if (unit.receiveDataIdx == dataIdx) {
			return true;
		} else {
			unit.receiveDataIdx = dataIdx;
		}

		return false;
	}

	/**
	 * The host queues the message for each connected human peer; a client queues it only for the
	 * host.
	 */
	private synchronized void setData(String text) {
		if (mView.isHost()) {
			setDataAllUnit(text);
		} else {
			DataUnit unit = mView.getHost();

			DataSend sendData = createSendData(mView.myIdx, unit, text);

			unit.sendDataList.add(sendData);
		}
	}

	private void setDataAllUnit(String text) {
		int myIdx = mView.myIdx;
		for (DataUnit unit : mView.playerList) {
			if (!unit.isCPU && unit.idx != myIdx && !unit.isDisconnect) {

				DataSend sendData = createSendData(myIdx, unit, text);

				unit.sendDataList.add(sendData);
			}
		}
	}

	/**
	 * The sequence number is counted per target and incremented before use. For example,
	 * "TAG_KILL2" from index 0 with seq 5 becomes "TAG_KILL2,IDX0,5,".
	 */
	private static DataSend createSendData(int myIdx, DataUnit unit, String text) {
//送信するデータをセットする
		int sendIdx = ++unit.sendDataIdx;
		DataSend data = new DataSend();

		data.text = text + "," + TAG_IDX + myIdx + "," + sendIdx + ",";
		data.idx = sendIdx;

		data.toUnitIdx = unit.idx;
		return data;
	}

	/**
	 * Queues "TAG_REIDX<myIdx>,<seq>," on reDataList, which upDate sends once; nothing is queued
	 * for a disconnected peer.
	 */
	private void setReData(String text, String tag) {
		//受信してから再送信防止する
		String[] idx = text.split(TAG_IDX);
		String[] info = idx[1].split(",");

		int fromIdx = Integer.parseInt(info[0]);
		int dataIdx = Integer.parseInt(info[1]);

		DataUnit unit = mView.playerList.get(fromIdx);

		if (unit.isDisconnect) {
			return;
		}

		DataSend sendData = new DataSend();
		sendData.text = tag + TAG_IDX + mView.myIdx + "," + dataIdx + ",";
		sendData.toUnitIdx = unit.idx;
		unit.reDataList.add(sendData);
	}

	/**
	 * Sends directly without a queue; the relay flag is added only for CON_RE, where the receiver
	 * parses it as info[1].
	 */
	private void setRe(String text, String tag) {

		MainView mView = this.mView;

		int fromIdx = Integer.parseInt(text.split(TAG_IDX)[1].split(",")[0]);
		DataUnit unit = mView.playerList.get(fromIdx);
		StringBuilder str = new StringBuilder();

		str.append(tag).append(TAG_IDX).append(mView.myIdx).append(",");

		if (TAG_CONNECT_RE.equals(tag)) {
			str.append(unit.isRelayServer ? 1 : 0).append(",");
		}

		Util.log(unit.name + "へ返信" + str.toString());

		sendUDP(unit, str.toString());
	}

	void sendGameStartCount(int i) {
		String text = TAG_START_COUNT + i;

		setData(text);
	}

	void sendGameEndCount(int i) {
		String text = TAG_END_COUNT + i;

		setData(text);
	}

	void sendCommand(DataCommand c) {
		// The eight fields are in the same order that receiveData parses for TAG_CMD.
		String text = TAG_CMD + c.kind + "," + c.userKind + "," + c.userIdx + "," +
				c.targetKind + "," + c.targetIdx + "," + c.slideX + "," + c.slideY + "," + c.result + ",";

		setData(text);

	}

	void sendUnitAction(ArrayList<DataCommand> actionList) {
		StringBuilder text = new StringBuilder();

		text.append(TAG_UNIT_ACTION);

		for (DataCommand c : actionList) {
			text.append(c.kind).append(",").append(c.userKind).append(",");

			text.append(c.userIdx).append(",").append(c.targetKind).append(",");

			text.append(c.targetIdx).append(",").append(c.slideX).append(",");
			text.append(c.slideY).append(",").append(c.result).append(",");
		}

		// The command count follows a second copy of the tag.
		text.append(TAG_UNIT_ACTION).append(actionList.size()).append(",");

		setData(text.toString());
	}

	/**
	 * Queues the probe for the given unit directly, whatever this side's role.
	 */
	private void sendCheck(DataUnit unit) {
		String text = TAG_CHECK;
		int myIdx = mView.myIdx;
		DataSend sendData = createSendData(myIdx, unit, text);

		unit.sendDataList.add(sendData);
	}

	private void sendUnitKill(final int i) {
		String text = TAG_KILL + i;

		setData(text);
	}

	/**
	 * Sent on a new thread to the item server on port 55554, outside any retry queue.
	 */
	void sendItemServer(final String textData) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendUDP(textData, SERVER_IP, 55554);
			}
		}).start();
	}


	/**
	 * The host reports its own unit, CPU players and all enemies, while a client reports only its
	 * own unit. The snapshot goes unqueued to each connected human peer.
	 */
	private void sendMyInfo() {

		MainView mView = this.mView;

		int myIdx = mView.myIdx;
		int hostIdx = mView.hostIdx;

		GameMission mission = mView.battle.mission;
		int time1 = mission.missionTime1;
		int time2 = mission.missionTime2;
		StringBuilder text = new StringBuilder();


		text.append(TAG_INFO);


		int isAction = mView.battle.isBattleAction ? 1 : 0;

		if (myIdx == hostIdx) {

			int unitCount = 0;


			for (DataUnit unit : mView.playerList) {
				if (unit.idx == myIdx || unit.isCPU) {
					text.append(createInfoData(unit));
					unitCount++;
				}
			}

			for (DataUnit unit : mView.enemyList) {
				text.append(createInfoData(unit));
				unitCount++;
			}

			text.append(TAG_INFO);
			text.append(unitCount).append(",").append(myIdx).append(",").append(isAction).append(",").append(time1).append(",").append(time2).append(",");

		} else {

			text.append(createInfoData(mView.getMy()));
			text.append(TAG_INFO).append(1).append(",").append(myIdx).append(",").append(isAction).append(",").append(time1).append(",").append(time2).append(",");
		}


		//UDP送信する

		for (DataUnit unit : mView.playerList) {
			if (!unit.isCPU && unit.idx != myIdx && !unit.isDisconnect) {
				sendUDP(unit, text.toString());
			}
		}

	}

	private String createInfoData(DataUnit unit) {

		StringBuilder text = new StringBuilder();

		text.append(unit.kind).append(",");
		text.append(unit.idx).append(",");

		text.append(unit.actVal).append(",");
		text.append(unit.sklVal).append(",");

		text.append(unit.talkSendIdx).append(",");
		text.append(unit.talkCategory).append(",");
		text.append(unit.talkTextIdx).append(",");


		text.append(unit.isCommandSelect).append(",");
		text.append(unit.isSklUse).append(",");

		DataArrow arrow = unit.arrow;

		text.append(arrow.scaleX).append(",");
		text.append(arrow.scaleY).append(",");
		text.append(arrow.angle).append(",");
		text.append(arrow.isHidden).append(",");

		return text.toString();
	}




	/**
	 * Acknowledgements also pass through here, but they are removed after one send. For a queued
	 * head in scene 3, sends fall on every 11th call, so the 21st attempt, about 220 calls after
	 * the first, exceeds the limit of 20.
	 */
	private void setUDP(DataSend data) {

		if (data.waitCount > 0) {
			--data.waitCount;
			return;
		}


		int scene = mView.scene;

		//送信回数の上限を超えたら切断扱い
		int sendMax = scene == 1 ? 30 : 20;


		if (++data.sendCount > sendMax) {
			// The count is reset, so if the message stays queued it gets a new run of attempts.
			data.sendCount = 0;

			//対象を切断する
			connectError(data);
		} else {

			DataUnit unit = mView.playerList.get(data.toUnitIdx);


			sendUDP(unit, data.text);
		}

	}


	/**
	 * Drops the unreachable peer, resubmits this side's pending command, and clears the mission.
	 */
	private void connectError(DataSend sendData) {

		DataUnit unit = mView.playerList.get(sendData.toUnitIdx);

		int myIdx = mView.myIdx;
		int hostIdx = mView.hostIdx;

		GameBattle battle = mView.battle;

		Log.d("テスト", "通信切断" + unit.name + sendData.text);


		//対戦相手を切断状態にする

		if (myIdx == hostIdx) {

			killUnit(unit);
			//相手を切ったから緊急情報を送る
			sendUnitKill(unit.idx);

		} else {

			//ホストが切れたら次のプレイヤーをホストにする
			if (unit.idx == hostIdx) {
				// A client promotes the first connected human after the old host, checking indices
				// up to 2.
				while (++hostIdx < 3) {
					DataUnit unit2 = mView.playerList.get(hostIdx);

					if (!unit2.isDisconnect && !unit2.isCPU) {
						break;
					}
				}

				mView.hostIdx = hostIdx;
				Log.d("テスト", "scene" + mView.scene + "新ホスト" + hostIdx + mView.playerList.get(hostIdx).name);
			}

			killUnit(unit);
		}

		//自分がコマンド実行中なら
		DataUnit my = mView.getMy();

		// A command held while the peer dropped is applied locally if this side is now the host,
		// including a newly promoted one, and is otherwise sent to the host.
		if (my.isCommandSelect == 1) {
			//コマンド実行を保存している
			DataCommand command = my.saveCommand;

			if (myIdx == hostIdx) {
				if (command.kind <= 100) {
					battle.commandList.add(command);
				} else {
					battle.commandList.add(0, command);
				}
			} else {
				sendCommand(command);
			}
		}

		battle.mission.setNot();
	}


	/**
	 * Returns early for a unit already disconnected, so repeat kills do nothing. Clearing both
	 * queues stops any further sends or resends to the unit.
	 */
	synchronized void killUnit(DataUnit unit) {

		if (unit.isDisconnect) {
			return;
		}

		mView.sound.playSE(14);


		//送信済みリスト削除
		unit.sendDataList.clear();
		unit.reDataList.clear();

		if (mView.scene >= 3) {
			unit.hp = 0;
			unit.hpGauge.setNum(0.0F);
		}

		unit.isDeath = true;

		unit.isDisconnect = true;


		if (mView.scene == 3) {
			mView.battle.checkGameEnd();
		}
	}


	void sendMissionNot() {
		String text = TAG_MISSION + 0;

		setData(text);


	}

	void sendMissionRun(int result, int time1, int isSame, int sameTime) {
		String text = TAG_MISSION + "1," + result + "," + time1 + "," + isSame + "," + sameTime + ",";

		setData(text);
	}

	void sendMissionDo(int num1, int num2) {
		String text = TAG_MISSION + "2," + num1 + "," + num2 + ",";
		setData(text);
	}


	/**
	 * The server address is resolved through ServerSetting.host and the port through
	 * ServerSetting.port; a failure only prints the stack trace.
	 */
	private void sendUDP(final String str, final String ip, final int port) {
		try {
			//サーバのアドレスをInetAddressとして取得
			InetAddress serverAddr = InetAddress.getByName(ip.equals(SERVER_IP) ? ServerSetting.host(ip) : ip);

			//送信データの生成
			byte[] sendData = str.getBytes("UTF-8");
			//送信先とポートを指定してDatagramPacketを作成
			DatagramPacket packet = new DatagramPacket(sendData, sendData.length, serverAddr, ServerSetting.port(serverAddr, port));

			//サーバへデータを送信
			mSocket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void copySocket() {
		mSocket = ExApplication.getSocket();
	}

	/**
	 * Requires copySocket first; otherwise receive on a null socket ends the thread at once.
	 */
	void ReceiveStart() {

		mLoopFlag = true;
		new Receive().start();
	}

	void killUDP() {
		mLoopFlag = false;

		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}

	/**
	 * After this, sendUDP wraps every message for the unit with the relay prefix and sends it to
	 * the resolved relay host.
	 */
	void changeRelayServer(final DataUnit unit) {

		//リレーに変更

		Util.log("リレーに変更" + unit.name);
		unit.isRelayServer = true;

		try {
			unit.inetAddress = InetAddress.getByName(ServerSetting.host(SERVER_IP));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void sendUnitConnect(DataUnit unit) {

		// The layout is "CON_SEND<status>CON_SENDIDX<myIdx>,"; it has no sequence number, so it is
		// not queued.
		String text = TAG_CONNECT + mView.myStatus + TAG_CONNECT + TAG_IDX + mView.myIdx + ",";

		sendUDP(unit, text);
	}

	/**
	 * The stage and CPU data go out as two separate unqueued datagrams.
	 */
	void sendGameData(DataUnit unit, String cpuData) {
		StringBuilder text = new StringBuilder();


		text.append(TAG_STAGE);

		text.append(mView.battle.backImgNum).append(",");

		int[][] stage = mView.battle.stageInfo;
		for (int[] st : stage) {

			for (int s : st) {
				text.append(s).append(",");
			}
		}

		int[] wallInfo = mView.battle.wallInfo;

		for (int w : wallInfo) {
			text.append(w).append(",");
		}


		text.append(TAG_IDX).append(mView.myIdx).append(",");

		sendUDP(unit, text.toString());

		sendGameData2(unit, cpuData);
	}

	void sendGameData2(DataUnit unit, String cpuData) {
		String text = TAG_CPU + cpuData + TAG_CPU + TAG_IDX + mView.myIdx + ",";
		sendUDP(unit, text);
	}

	void sendGameDataReady(DataUnit unit) {
		String text = TAG_G_DATA + TAG_IDX + mView.myIdx + ",";

		sendUDP(unit, text);
	}

	/**
	 * Through the relay, the text is prefixed "<globalIp>_<port>_" and sent to port 51000; send
	 * errors are dropped without a message.
	 */
	private void sendUDP(DataUnit unit, String str) {
		int port = unit.portNum;

		if (unit.isRelayServer) {
			//リレーサーバ経由で送る
			str = unit.globalIp + "_" + port + "_" + str;
			port = 51000;
		}

		try {
			byte[] data = str.getBytes("UTF-8");
			DatagramPacket packet = new DatagramPacket(data, data.length, unit.inetAddress, ServerSetting.port(unit.inetAddress, port));

			mSocket.send(packet);

		} catch (Exception e) {

		}
	}

	private class Receive extends Thread {

		@Override
		public void run() {

			// The buffer is reused for each packet, and a datagram longer than 2048 bytes is cut
			// to the buffer size.
			byte[] buf = new byte[2048];
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try {
				while (mLoopFlag) {

					mSocket.receive(dp);    //受信

					byte[] data = dp.getData();    //バッファのサイズと受信したサイズが違うのでリサイズ
					int length = dp.getLength();
					String text = new String(data, 0, length);


					//データ処理
					try {
						// An error in one message is logged and the loop goes on; a socket error
						// ends the thread.
						receiveData(text);
					} catch (Exception e) {
						Log.d("テスト", "受信データ ex" + e);
					}
				}
			} catch (Exception ex) {

				Log.d("テスト", "受信 ex" + ex);
				ex.printStackTrace();
			}
		}
	}
}
