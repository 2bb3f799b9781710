/*
 * Carries the game's UDP traffic between the players in mView.playerList, either directly or
 * wrapped for a relay server. Send methods turn game events into comma-separated text, and setData
 * queues that text per peer. upDate is called repeatedly: it resends the head of each queue and
 * flushes pending acknowledgements until an ack arrives, or until a retry limit calls connectError
 * and killUnit. A Receive thread reads datagrams from the socket set by copySocket and dispatches
 * them by tag in receiveData, which hands off to receiveDataInit before scene 3.
 */
package jp.peldavio.realtimemulti;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import jp.peldavio.common.ExApplication;
import jp.peldavio.common.Util;
import jp.peldavio.common.ServerSetting;

class LibUDP 
{
	/**
	 * Obtained from ExApplication by copySocket, which must run before ReceiveStart or any send;
	 * killUDP closes it and sets it to null.
	 */
	private DatagramSocket mSocket;

	/**
	 * Keeps the Receive loop running; killUDP clears it, and closing the socket unblocks the
	 * pending receive.
	 */
	private boolean mLoopFlag;

	private MainView mView;

	private static final String SERVER_IP = "203.0.113.17";

	/**
	 * receiveData tells message kinds apart with String.contains in a fixed order, so no tag may
	 * occur inside a message of a kind tested before it.
	 */
	private static final String TAG_CONNECT = "CON_SEND";
	private static final String TAG_CONNECT_RE = "CON_RE";
	private static final String TAG_CPU = "TAG_CPU";
	private static final String TAG_G_DATA = "G_D_SEND";
	private static final String TAG_G_DATA_RE = "G_D_RE";

	
	private static final String TAG_INFO = "INFO";
	/**
	 * Marks where the sender index and sequence number begin; parsers split on the literal "IDX",
	 * which equals this value.
	 */
	private static final String TAG_IDX = "IDX";
	private static final String TAG_RE = "TAG_RE";
	private static final String TAG_WAIT_RE = "TAG_WAIT_RE";
	private static final String TAG_CMD = "CMD_SEND";
	private static final String TAG_UNIT_ACTION = "U_A_SEND";
	private static final String TAG_START_COUNT = "S_C_SEND";
	private static final String TAG_END_COUNT = "E_C_SEND";
	private static final String TAG_KILL = "TAG_KILL";
	private static final String TAG_ITEM_OK = ":ok,:";
	private static final String TAG_ITEM_NG = ":ng,:";
	private static final String TAG_CHECK = "CHK_SEND";


	LibUDP(MainView v){
		mView = v;
	}

	/**
	 * Each call advances every per-peer timer, paces resends and acknowledgements, sends the
	 * heartbeat in scene 3, and decides whether the connection lamp shows.
	 */
	void upDate()
	{
		if(mView.isCpuOnly) return;

		ArrayList<DataUnit> pList = mView.playerList;
		int myIdx = mView.myIdx;
		int hostIdx = mView.hostIdx;

		int scene = mView.scene;
		GameBattle battle = mView.battle;
		boolean isBattleAction = battle.isBattleAction;

		//通信ランプ点灯待ち時間処理
		boolean isBlink = false;
		if(scene == 1){
			//リレーサーバーに変更済みでなければ変更待ちタイマー
			for (DataUnit unit : pList)
			{
				if(unit.isCPU) continue;
				if(unit.idx == myIdx) continue;
				if(unit.isConnect) continue; //接続済み
				if(unit.isDisconnect) continue; // 既に切断済み
				if(unit.isRelayServer) continue; //既にリレーに変更済み

				// Counts calls without a connection reply; on the 120th call the peer is switched
				// to the relay. Because isRelayServer is then true, the peer is skipped
				// afterwards.
				if(++unit.relayChangeCount < 120) continue;

				changeRelayServer(unit);
			}
		}else if(!isBattleAction){
			if(myIdx == hostIdx)
			{
				//すべての相手からデータを受信終るまで通信ランプ表示
				for (DataUnit unit : pList)
				{
					if(unit.isCPU) continue;
					if (myIdx == unit.idx) continue;
					if (unit.isDisconnect) continue; // 切断済み

					//カウントアップ
					++unit.connectDelayCount;

					//カウントが規定値以上のとき
					if(unit.connectDelayCount > 40)
					{
						//通信ランプ点灯
						isBlink = true;

						//再度信用確認データ送信
						if(unit.connectDelayCount % 90 == 0 && unit.sendDataList.size()  == 0){
							sendCheck(unit);
							Log.d("テスト", unit.name  + "受信こないので通信確認送信");
						}
					}

				}
			}else{

				//ホストへ送信
				DataUnit unit = mView.getHost();

				//カウントアップ
				++unit.connectDelayCount;

				//カウントが規定値以上のとき
				if(unit.connectDelayCount > 40)
				{
					//通信ランプ点灯
					isBlink = true;

					//再度信用確認データ送信
					if(unit.connectDelayCount % 90 == 0  && unit.sendDataList.size()  == 0)
					{
						sendCheck(unit);
						Log.d("テスト", unit.name  + "受信こないので通信確認送信");
					}

				}
			}
		}


		//待ちのデータが一定期間立っても受信しなければ再送する
		boolean isSend = false;
		for (DataUnit unit : pList)
		{
			ArrayList<DataSend> sList = unit.sendDataList;
			ArrayList<DataSend> reList = unit.reDataList;

			//返信データの送信
			for(int i=0; i < reList.size(); ++i)
			{
				DataSend data = reList.get(i);
				 //三回のupdateに一回の送信に絞る
				if(data.interval++ % 3 == 0)
				{
					setUDP(data);	
					// Step the index back after removing so the element that slid into slot i is
					// not skipped.
					reList.remove(i);
					--i;
					isSend = true;
				}
			}

			//未送信のデータ
			synchronized(sList)
			{
				if(sList.size() > 0)
				{
					// Only the head is sent, and it leaves the list only when its TAG_RE ack
					// arrives. Messages to one peer therefore travel one at a time, in order.
					DataSend data = sList.get(0);
					 //十一回のupdateに一回の送信に絞る
					if(data.interval++ % 11 == 0)
					{
						setUDP(data);
						isSend = true;
					}
				}
			}
		}

		//バトルのときデータがなにも送信されなかった場合自分の情報データ送る。
		//最終段階のときだけ送信
		if(scene == 3){
			// The INFO snapshot doubles as a heartbeat and is only sent on calls where nothing
			// else went out.
			if(!isSend){
				sendMyInfo();
			}
		}else{
			// Outside scene 3 the lamp always shows.
			isBlink = true;
		}

		//通信ランプ表示
		if(battle.battleState == 3)
		{
			mView.connectImg.isHidden = true;
		}else{
			mView.connectImg.isHidden = !isBlink;
		}

	}


	/**
	 * Handles the connection and shared-data handshake used before the battle scene. Each message
	 * kind is ignored if it arrives in a scene too early for it.
	 */
	private void receiveDataInit(String str) throws Exception{

		MainView v = mView;

		Util.log("開始前 受信=   " + str);


		DataUnit my = v.getMy();

		if(str.contains(TAG_CONNECT))
		{
			//ステータス受信
			if(v.scene < 1)return;

			Util.log("★TAG_SYNC きた");

			//相手側へ受信した確認返信
			setRe(str, TAG_CONNECT_RE);

			//相手のステータスIDX　と　ポートチェック
			String[] array = str.split("IDX");
			// The text after "IDX" is "sender," optionally followed by a second field whose part
			// before "_" is a port. For example, "3,5000_x" gives sender 3 and port 5000.
			String[] sarray = array[1].split(",");
			int idx = Integer.parseInt(sarray[0]);
			if(!isValidIdx(idx)) return;


			//ステータス更新
			DataUnit unit = v.playerList.get(idx);
			array = str.split(TAG_CONNECT);
			String status = array[1];
			// The status is the text between the two CON_SEND tags.
			v.setStatus(unit, status);

			if(unit.isDisconnect) return;


			//通信に使うポート変更
			if(sarray.length < 2) return;
			String port = sarray[1];
			if(port.equals("")) return;

			array = port.split("_");

			int num = Integer.parseInt(array[0]);
			Util.log("ポート番号ついてるよ" + num+ " 元データ"+ str);

			if(num == 0) return;

			unit.portNumReceive = num;


		}else 	if(str.contains(TAG_CONNECT_RE))
		{
			//接続確認の返信
			String[] array = str.split("IDX");
			String[] sarray = array[1].split(",");

			int idx = Integer.parseInt(sarray[0]);
			int isRelay = Integer.parseInt(sarray[1]);

			if(!isValidIdx(idx)) return;
			DataUnit unit = v.playerList.get(idx);
			if(unit.isDisconnect) return;

			Util.log("通信 OKKKK " + unit.name);

			unit.isConnect = true;

			// The reply says the peer reaches us through the relay, so this side switches to the
			// relay as well.
			if(isRelay == 1){

				Util.log("相手がリレー " + unit.name);
				changeRelayServer(unit);
			}

		}else if(str.contains(TAG_CPU))
		{
			//受信状態の変更
			if(v.scene < 2) return;

			// The host's shared data is applied only once, and only from the current host.
			if(my.isReceiveShareData)return;

			DataUnit unit = getFromUnit(str);
			if(unit == null) return;
			if(unit.idx != v.hostIdx) return;
			if(unit.isDisconnect) return;

			String[] array = str.split(TAG_CPU);
			String status = array[1];
			v.setCpuData(status);
			my.isReceiveShareData = true;

		}else 	if(str.contains(TAG_G_DATA))
		{
			//受信状態の変更
			DataUnit unit = getFromUnit(str);
			if(unit == null) return;
			if(unit.isDisconnect) return;
			unit.isReceiveShareData = true;
		}
	}


	/**
	 * Runs on the Receive thread. Parse errors propagate out and end that thread through its
	 * generic catch.
	 */
	private void receiveData(String str) throws Exception{

		MainView v = mView;

		if(v.scene < 3) 
		{
			receiveDataInit(str);
			return;
		}

		String[] array;

		boolean isHost = v.isHost();
		GameBattle battle = v.battle;
		ArrayList<DataUnit> pList = v.playerList;


		if(str.contains(TAG_INFO))
		{
			array = str.split(TAG_INFO);
			// The layout is "INFO<8 fields per unit>INFO<count>,<sender>,<isAction>,<gauge>,", so
			// part 2 is the trailer and part 1 holds the unit fields.
			array = array[2].split(",");
			int unitMax = Integer.parseInt(array[0]);
			int fromUnitIdx = Integer.parseInt(array[1]);
			int isAction = Integer.parseInt(array[2]);
			if(!isValidIdx(fromUnitIdx)) return;
			pList.get(fromUnitIdx).isBattleAction = isAction;


			if(!isHost)
			{
				// Only non-host receivers adopt the gauge count carried in the message.
				int count = Integer.parseInt(array[3]);
				battle.gaugeCount = count;
			}

			array = str.split(TAG_INFO);
			array = array[1].split(",");
			// Stops if the count claims more units than there are fields. For example, 2 units
			// need 16 fields, and 16 / 8 = 2 passes.
			if(unitMax < 0 || unitMax > array.length / 8) return;
			//ユニットの数分繰り返す
			for(int i=0;i<unitMax;++i)
			{
				int a = i*8;
				int unitKind = Integer.parseInt(array[a+0]);
				int unitIdx = Integer.parseInt(array[a+1]);
				DataUnit unit = v.getUnit(unitKind, unitIdx);
				unit.actVal = Float.parseFloat(array[a+2]);
				unit.sklVal = Float.parseFloat(array[a+3]);
				unit.actGauge.setNum(unit.actVal);
				unit.sklGauge.setNum(unit.sklVal);
				int idx = Integer.parseInt(array[a+4]);

				//セルの更新
				if(idx != unit.cellIdx && !unit.isAction)
				{
					unit.cellIdx = idx;
					battle.setCellMove(unit);
				}	

				//会話データ
				int talkIdx =  Integer.parseInt(array[a+5]);
				// Only a talk index newer than the last one shown starts a chat line, so repeated
				// snapshots do not repeat it.
				if(talkIdx > unit.talkSendIdx)
				{
					unit.talkSendIdx = talkIdx;
					int category = Integer.parseInt(array[a+6]);
					int textIdx = Integer.parseInt(array[a+7]);

					v.chatBox.setTalk(unit, category, textIdx);
				}

				unit.connectDelayCount = 0;
			}

		}else if(str.contains(TAG_RE))
		{
			//送信データの受信確認
			array = str.split("IDX");
			String[] sarray = array[1].split(",");

			int idx = Integer.parseInt(sarray[0]);
			int index = Integer.parseInt(sarray[1]);

			if(!isValidIdx(idx)) return;
			// The acknowledging peer is also the one whose sendDataList holds the message, so the
			// matching sequence number is removed there.
			DataUnit unit = pList.get(idx);
			ArrayList<DataSend> data = unit.sendDataList;

			synchronized(data)
			{
				for(int i=0;i<data.size(); ++i)
				{
					DataSend send = data.get(i);
					if(send.idx == index)
					{
						data.remove(i);
						break;
					}
				}
			}

		}else if(str.contains(TAG_WAIT_RE))
		{
			array = str.split("IDX");
			String[] sarray = array[1].split(",");

			int idx = Integer.parseInt(sarray[0]);
			int index = Integer.parseInt(sarray[1]);

			if(!isValidIdx(idx)) return;
			DataUnit unit = pList.get(idx);
			ArrayList<DataSend> data = unit.sendDataList;

			for(int i=0;i<data.size(); ++i)
			{
				DataSend send = data.get(i);
				if(send.idx == index)
				{
					//再送を一時待たせる
					send.waitCount = 3;
					break;
				}
			}

		}else if(str.contains(TAG_CMD))
		{
			// The ack is queued before the duplicate check, so a resend caused by a lost ack is
			// acknowledged again while the command itself is not applied twice.
			setReData(str, TAG_RE);

			if(isDataReceived(str)) return;

			array = str.split(TAG_CMD);
			String[] sarray = array[1].split(",");
			DataCommand comman = new DataCommand();
			comman.kind = Integer.parseInt(sarray[0] );
			comman.userKind = Integer.parseInt(sarray[1] );
			comman.userIdx = Integer.parseInt(sarray[2]);
			comman.targetKind = Integer.parseInt(sarray[3]);
			comman.targetIdx = Integer.parseInt(sarray[4]);
			comman.result = Integer.parseInt(sarray[5]);

			//種類が100を超えるコマンドは先頭へ追加
			if(comman.kind > 100)
			{
				battle.commandList.add(0, comman);
			}else{
				battle.commandList.add(comman);
			}

		}else if(str.contains(TAG_UNIT_ACTION))
		{
			setReData(str, TAG_RE);

			if(isDataReceived(str)) return;


			array = str.split(TAG_UNIT_ACTION);
			// Splitting on the tag gives the command fields in part 1 and "count,..." in part 2.
			// Two commands carry 12 fields, and 12 / 6 = 2 passes the check.
			String[] sarray = array[2].split(",");

			int max = Integer.parseInt(sarray[0]);

			sarray = array[1].split(",");
			if(max < 0 || max > sarray.length / 6) return;

			ArrayList<DataCommand> comList = new ArrayList<DataCommand>(max);

			//コマンドの数分繰り返す
			for(int i=0;i<max;++i)
			{
				int a = i*6;

				DataCommand comman = new DataCommand();
				comman.kind = Integer.parseInt(sarray[a+0] );
				comman.userKind = Integer.parseInt(sarray[a+1] );
				comman.userIdx = Integer.parseInt(sarray[a+2]);
				comman.targetKind = Integer.parseInt(sarray[a+3]);
				comman.targetIdx = Integer.parseInt(sarray[a+4]);
				comman.result = Integer.parseInt(sarray[a+5]);

				comList.add(comman);
			}

			battle.createUnitAction(comList);

		}else if(str.contains(TAG_CHECK))
		{
			// A check message only needs its ack; receiving it is enough.
			setReData(str, TAG_RE);

		}else if(str.contains(TAG_START_COUNT))
		{
			setReData(str, TAG_RE);

			if(isDataReceived(str)) return;

			array = str.split(TAG_START_COUNT);
			String[] sarray = array[1].split(",");
			battle.gameStartSec = Integer.parseInt(sarray[0]);
			battle.upDateGameStartLabel();

		}else if(str.contains(TAG_END_COUNT))
		{
			setReData(str, TAG_RE);

			if(isDataReceived(str)) return;

			array = str.split(TAG_END_COUNT);
			String[] sarray = array[1].split(",");
			battle.gameEndSec = Integer.parseInt(sarray[0]);
			battle.upDateContinueCount();

		}else if(str.contains(TAG_KILL))
		{
			setReData(str, TAG_RE);

			if(isDataReceived(str)) return;

			array = str.split(TAG_KILL);
			String[] sarray = array[1].split(",");
			int killIdx = Integer.parseInt(sarray[0]);
			if(!isValidIdx(killIdx)) return;
			DataUnit unit = pList.get(killIdx);
			killUnit(unit);

		}else if(str.contains(TAG_ITEM_OK))
		{
			//アイテム使用許可きた
			Log.d("テスト", "アイテム使用許可OK");
			v.itemBox.setItemCommand();

		}else if(str.contains(TAG_ITEM_NG))
		{
			//アイテム
			Log.d("テスト", "アイテム使用許可NG");
		}
		else if(str.contains(TAG_CPU))
		{
			// In scene 3 a repeated TAG_CPU message from the host is not applied again; it is
			// answered with the ready notice.
			try{

				DataUnit unit = getFromUnit(str);
				if(unit == null) return;
				if(unit.idx != v.hostIdx) return;
				if(unit.isDisconnect) return;
				sendGameDataReady(unit);

			}catch(Exception e){
			}
		}
	}

	private DataUnit getFromUnit(String str)
	{
		// Expects the form "...IDX<sender>,"; an out-of-range sender yields null.
		String [] array = str.split(TAG_IDX);
		array = array[1].split(",");
		int idx = Integer.parseInt(array[0]);
		if(!isValidIdx(idx)) return null;
		DataUnit unit = mView.playerList.get(idx);
		return unit;
	}

	private boolean isValidIdx(int idx)
	{
		return idx >= 0 && idx < mView.playerList.size();
	}

	//同じデータが来た時
	private boolean isDataReceived(String str)
	{
		// Only the last sequence number per sender is remembered. That is enough because each
		// sender transmits its queue one message at a time. An invalid sender counts as a
		// duplicate, so the caller discards the message.
		String[] array = str.split("IDX");
		String[] sarray = array[1].split(",");
		int idx = Integer.parseInt(sarray[0]);
		int index = Integer.parseInt(sarray[1]);
		if(!isValidIdx(idx)) return true;
		DataUnit unit = mView.playerList.get(idx);

		if(unit.receiveDataIdx == index) return true;
		unit.receiveDataIdx = index;
		return false;
	}


	/**
	 * A host broadcasts to every connected human peer; a guest queues only for the host, which
	 * relays through its own logic.
	 */
	private void setData(String str)
	{
		boolean isHost = mView.isHost();

		if(isHost)
		{
			setDataAllUnit(str);
					
		}else{
			DataUnit unit = mView.getHost();
			DataSend send = createSendData(mView.myIdx, unit, str);
			unit.sendDataList.add(send);
		}
		
	}

	private void setDataAllUnit(String str)
	{
		DataSend send;
		int myIdx = mView.myIdx;

		for (DataUnit unit : mView.playerList)
		{
			if(unit.isCPU) continue;
			if(myIdx == unit.idx) continue;
			if(unit.isDisconnect) continue; // 既に切断済み

			//送信データの作成
			send = createSendData(myIdx, unit, str);
			unit.sendDataList.add(send);
		}
	}

	/**
	 * Appends ",IDX<sender>,<seq>," to the payload. For example, "S_C_SEND5" from player 2 with
	 * sequence 7 becomes "S_C_SEND5,IDX2,7,". The sequence is per destination peer.
	 */
	private static DataSend createSendData(int idx, DataUnit unit, String str)
	{

		//送信データの作成
		int sendIdx = ++unit.sendDataIdx;
		DataSend data = new DataSend();
		data.text = str + "," + TAG_IDX + idx + "," + sendIdx + ",";
		data.idx = sendIdx;
		data.toUnitIdx = unit.idx;
		return data;
	}

	/**
	 * Builds "TAG_RE" + "IDX" + myIdx + "," + seq + "," for the sender. Acks go into reDataList,
	 * which upDate flushes, rather than being sent here.
	 */
	private void setReData(String str, String tag){

		String[] sarray ;
		String[] array = str.split("IDX");
		sarray = array[1].split(",");

		int fromUnitIdx = Integer.parseInt(sarray[0]);
		int reIdx = Integer.parseInt(sarray[1]);

		if(!isValidIdx(fromUnitIdx)) return;
		DataUnit unit = mView.playerList.get(fromUnitIdx);
		if(unit.isDisconnect) return; // 既に切断済み

		DataSend send = new DataSend();
		send.text = tag + TAG_IDX + mView.myIdx +  "," + reIdx + ",";
		send.toUnitIdx = unit.idx;

		unit.reDataList.add(send);
	}

	/**
	 * Replies immediately instead of queueing. The connect reply also reports whether this side
	 * reaches the sender through the relay.
	 */
	private void setRe(String str, String tag)
	{
		MainView v = mView;

		String[] sarray;
		String[] array = str.split("IDX");
		sarray = array[1].split(",");

		int fromUnitIdx = Integer.parseInt(sarray[0]);

		if(!isValidIdx(fromUnitIdx)) return;
		DataUnit unit = v.playerList.get(fromUnitIdx);

		StringBuilder data = new StringBuilder();
		data.append(tag + TAG_IDX + v.myIdx +  ",");
		if(TAG_CONNECT_RE.equals(tag)){
			//リレーサーバーを使用するか否か
			int isRelay = unit.isRelayServer ? 1 : 0;
			data.append(isRelay + ",");
		}
		Util.log( unit.name + "へ返信" + data.toString());
		sendUDP(unit, data.toString());
	}

	void sendGameStartCount(int count)
	{
		String str = TAG_START_COUNT + count;
		setData(str);
	}
	void sendGameEndCount(int count)
	{
		String str = TAG_END_COUNT + count;
		setData(str);
	}


	void sendCommand( DataCommand comman)
	{
		String str = TAG_CMD
				+ comman.kind
				+ "," + comman.userKind
				+ "," + comman.userIdx
				+ "," + comman.targetKind
				+ "," + comman.targetIdx
				+ "," + comman.result
				+ ",";

		//送信ス文字列
		setData(str);
	}

	void sendUnitAction(ArrayList<DataCommand> comList)
	{
		String str = TAG_UNIT_ACTION;

		for(DataCommand comman : comList)
		{
			str += 
					comman.kind
					+ "," + comman.userKind
					+ "," + comman.userIdx
					+ "," + comman.targetKind
					+ "," + comman.targetIdx
					+ "," + comman.result
					+ ","
			;
		}

		// Appending the count after a second tag lets the receiver split on the tag and find the
		// count in the last part.
		str += TAG_UNIT_ACTION + comList.size() + ",";

		//送信ス文字列
		setData(str);
	}

	private void sendCheck(DataUnit unit){
		String str = TAG_CHECK;
		int id = mView.myIdx;
		DataSend data = createSendData(id, unit, str);
		unit.sendDataList.add(data);
	}

	private void sendUnitKill(int idx){
		String str = TAG_KILL + idx;
		setData(str);
	}

	/**
	 * Sends on a new thread so the caller is not blocked. The reply arrives through the Receive
	 * thread as TAG_ITEM_OK or TAG_ITEM_NG.
	 */
	void sendItemServer(final String str)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					InetAddress address = InetAddress.getByName(ServerSetting.host("203.0.113.17"));
					//送信データ取得
					byte[] buf = str.getBytes("UTF-8");
					DatagramPacket dp = new DatagramPacket(buf, buf.length, address, ServerSetting.port(address, 55554));

					mSocket.send(dp);

				}catch(Exception e){

					mView.activity.showStackTraceDialog(e);
				}
			}

		}).start();
	}

	/**
	 * Sent directly with sendUDP, not queued, so it gets no ack or resend. The host reports
	 * itself, the CPU players and all enemies; a guest reports only itself.
	 */
	private void sendMyInfo()
	{
		int count = 0;
		MainView v = mView;

		int myIdx = v.myIdx;

		//送信ス文字列
		StringBuilder sb = new StringBuilder();
		sb.append(TAG_INFO);

		//バトル中がどうか
		int isAction = v.battle.isBattleAction ? 1 : 0;

		//ゲージカウント
		int gaugeHostCount = v.battle.gaugeCount;

		//ホストの場合は自分とCPUのプレイヤー、敵のデータ
		if(myIdx == v.hostIdx) 
		{
			for(DataUnit unit : v.playerList){
				if(unit.idx != myIdx && !unit.isCPU) continue;
				sb.append(createInfoData(unit));
				++count;
			}

			for(DataUnit unit : v.enemyList){
				sb.append(createInfoData(unit));
				++count;
			}

			sb.append(TAG_INFO);
			sb.append(count);
			sb.append(",");
			sb.append(myIdx);
			sb.append(",");
			sb.append(isAction);
			sb.append(",");
			sb.append(gaugeHostCount);
			sb.append(",");

		}else {
			DataUnit my = v.getMy();
			sb.append(createInfoData(my));
			++count;

			sb.append(TAG_INFO);
			sb.append(count);
			sb.append(",");
			sb.append(myIdx);
			sb.append(",");
			sb.append(isAction);
			sb.append(",");
			sb.append(gaugeHostCount);
			sb.append(",");
		}

		//送信
		for (DataUnit unit : v.playerList)
		{
			if(unit.isCPU) continue;
			if (myIdx == unit.idx) continue;

			if(unit.isDisconnect) continue; // 既に切断済み
			sendUDP(unit, sb.toString());
		}
	}

	/**
	 * Always writes the same 8 fields, in the order receiveData reads them back by offset a+0 to
	 * a+7.
	 */
	private String createInfoData(DataUnit unit){

		StringBuilder sb = new StringBuilder();
		sb.append(unit.kind);
		sb.append(",");
		sb.append(unit.idx);
		sb.append(",");
		sb.append(unit.actVal);
		sb.append(",");
		sb.append(unit.sklVal);
		sb.append(",");
		sb.append(unit.cellIdx);
		sb.append(",");
		sb.append(unit.talkSendIdx);
		sb.append(",");
		sb.append(unit.talkCategory);
		sb.append(",");
		sb.append(unit.talkTextIdx);
		sb.append(",");

		return sb.toString();
	}

    private void setUDP(DataSend data)
    {
		// A pending wait from TAG_WAIT_RE consumes this attempt without sending.
		if(data.waitCount > 0){
			--data.waitCount;
			return;
		}

		// Scene 1 allows 30 attempts and later scenes 20; for example, in scene 3 the 21st attempt
		// calls connectError instead of sending.
		int max = mView.scene == 1 ? 30 : 20;

		if(++data.sendCount > max)
		{
			//一定数以上送っても帰ってこなければ通信エラー
			data.sendCount = 0;
			connectError(data);
		}else{
			DataUnit unit = mView.playerList.get(data.toUnitIdx);
            sendUDP(unit, data.text);
		}
    }

	private void connectError(DataSend data)
	{
		DataUnit toUnit = mView.playerList.get(data.toUnitIdx);

		int myIdx = mView.myIdx;
		int hostIdx = mView.hostIdx;

		Log.d("テスト", "通信切断" + toUnit.name + data.text);


		//自分がホストの場合は切断
		if(myIdx == hostIdx)
		{
			killUnit(toUnit);
			sendUnitKill(toUnit.idx);

		}else{
			//それ以外でホストへの通信が途切れた場合新しいホストを選定
			if(toUnit.idx == hostIdx)
			{
				// Picks the next index after the lost host that is still connected and not a CPU
				// as the new host. Because the local hostIdx changes here, the later host
				// comparison uses the new host.
				while(++hostIdx < 3)
				{
					DataUnit probe = mView.playerList.get(hostIdx);
					if(probe.isDisconnect) continue;
					if(probe.isCPU) continue;
					break;
				}
				mView.hostIdx = hostIdx;
				DataUnit host = mView.playerList.get(hostIdx);
				Log.d("テスト", "scene" + mView.scene + "新ホスト" + hostIdx +  host.name);
			}

			//ホスト以外は切断
			killUnit(toUnit);
		}

		//もし自分が行動選択中なら
		DataUnit my = mView.getMy();

		// A command chosen but not yet delivered is re-submitted: queued locally if this side is
		// now host, otherwise sent to the current host.
		if(my.isCommandSelect)
		{
			DataCommand comman = my.saveCommand;

			if(myIdx == hostIdx)
			{
				if(comman.kind > 100)
				{
					mView.battle.commandList.add(0,comman);
				}else{
					mView.battle.commandList.add(comman);

				}

			}else{
				sendCommand(comman);
			}

		}
	}

	/**
	 * Clearing both queues stops further resends and connection errors for this peer. The early
	 * return makes repeated calls harmless.
	 */
	void killUnit(DataUnit unit)
	{
		if (unit.isDisconnect) return; // 既に切断済み

		mView.sound.playSE(14);

		//削除
		unit.sendDataList.clear();
		unit.reDataList.clear();

		if(mView.scene >= 3)
		{
			//強制死亡
			unit.hp = 0;
			unit.hpGauge.setNumHpGauge(0);
		}


		unit.isDeath = true;
		unit.isDisconnect = true;

		if(mView.scene == 3)
		{
			mView.battle.checkGameEnd();
		}
	}


	/**
	 * After this, sendUDP addresses the relay and wraps each payload with the peer's global IP and
	 * port.
	 */
	void changeRelayServer(DataUnit unit)
	{
		Util.log( "リレーに変更" + unit.name);

		unit.isRelayServer = true;

		try {
			unit.inetAddress = InetAddress.getByName(ServerSetting.host(SERVER_IP));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void sendUnitConnect(DataUnit unit)
	{
		StringBuilder data = new StringBuilder();
		data.append(TAG_CONNECT);
		data.append(mView.myStatus);
		data.append(TAG_CONNECT + TAG_IDX + mView.myIdx + ",");

		sendUDP(unit, data.toString());
	}

	void sendGameData(DataUnit unit, String data)
	{
		data = TAG_CPU + data 
				+ TAG_CPU + TAG_IDX + mView.myIdx + ",";

		sendUDP(unit, data);
	}

	void sendGameDataReady(DataUnit unit)
	{
		String data = TAG_G_DATA + TAG_IDX + mView.myIdx + ",";

		sendUDP(unit, data);
	}

	/**
	 * Relay traffic is prefixed "globalIp_port_" and sent to the relay's fixed port. Send failures
	 * are ignored; recovery relies on the resend counters in setUDP.
	 */
	private void sendUDP(DataUnit unit, String str)
	{
		int port = unit.portNum;

		if(unit.isRelayServer)
		{
			str = unit.globalIp + "_" + port + "_" + str;
			port = 51000;
		}
		try{

			//送信データ取得
			byte[] buf = str.getBytes("UTF-8");
			DatagramPacket dp = new DatagramPacket(buf, buf.length, unit.inetAddress, ServerSetting.port(unit.inetAddress, port));

			mSocket.send(dp);
	
		}catch(Exception e){
		}

	}

	void copySocket()
	{
		this.mSocket = ExApplication.getSocket();
	}

	void ReceiveStart()
	{
		mLoopFlag = true;
		new Receive().start();
	}

	//UDP通信を切る。
	public void killUDP(){
		mLoopFlag = false;

		if(mSocket != null){
			mSocket.close();
			mSocket = null;
		}
	}

	//データ受信用スレッド
	class Receive extends Thread{
		public void run()
		{
			// One buffer is reused; only dp.getLength() bytes of each datagram are decoded.
			byte[] buf = new byte[2048];
			DatagramPacket dp = new DatagramPacket( buf, buf.length );

			try{

				while(mLoopFlag)
				{
					mSocket.receive(dp);

					String str = new String(buf, 0, dp.getLength());

					receiveData(str);
				}
			}
			catch(SocketException e){
				//ソケットが閉じられたとき
			}
			catch(Exception e){
				//受信できないとき。
				mView.activity.showStackTraceDialog(e);
			}
		}
	}
}
