/*
 * Runs a two-player battle link over one shared UDP socket, using plain-text messages that carry
 * an "IDX" sequence number and wait for an acknowledgement. Game code queues outgoing messages
 * through setData, sync, sendAction, sendSklUse and useItem. A game loop calls upDate each tick,
 * which sends the head of a queue and tracks silence to flag a lost link. A Receive thread parses
 * each datagram in receiveData, applies it to the BattleView state, queues replies through
 * setReData and removes acknowledged entries. copySocket must run before ReceiveStart or any send,
 * because every send and receive goes through the static socket.
 */
package jp.peldavio.crash;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ServerSetting;

public class LibUDP {

	/**
	 * Static, so every instance shares the same socket; it is taken from ExApplication in
	 * copySocket and closed in killUDP.
	 */
	private static DatagramSocket mSocket;
	private BattleView mView;
	/**
	 * Sequence number of the last message queued by setData; each reliable message gets the next
	 * value.
	 */
	private int mDataIdx;
	/**
	 * Last incoming sequence number that setReData answered; a new value resets the silence
	 * counters.
	 */
	private int mReIdx;
	/**
	 * Sequence number of the last message applied, used by isDataOverlap to drop a repeat of that
	 * message.
	 */
	private int mRecvIdx;
	private boolean mLoopFlag;
	/**
	 * When set, peer-bound datagrams are wrapped and routed through the relay server instead of
	 * going direct.
	 */
	private boolean mRelayServerFlag;
	private boolean serverConnectOk;

	/**
	 * Reliable messages waiting for acknowledgement; only the head is sent, once per update tick,
	 * until a reply with its index removes it.
	 */
	List<DataSend> sendList = new ArrayList<DataSend>();
	/**
	 * Reply messages; each is sent once and removed, because the peer repeats the original until
	 * it sees a reply.
	 */
	List<DataSend> reList = new ArrayList<DataSend>();
	/**
	 * Messages for the item server, sent ahead of everything else, one per tick.
	 */
	List<DataSend> sendServerList = new ArrayList<DataSend>();

	private boolean errorEnd;
	private int connectErrorCount; // 通信不可エラー加算
	private int mRelayCount;

	/**
	 * Send attempts allowed per message before connectError; raised to 450 in scene 2.
	 */
	private static final int SEND_COUNT = 300;

	private static final String TAG_CHECK = "CHK_SEND";

	private static final String TAG_UPDATE = "UPDATE";
	private static final String TAG_UP_OK = "UP_OK";
	private static final String TAG_ACT = "ACT_SEND";
	private static final String TAG_ACT_OK = "ACT_OK";
	private static final String TAG_ACT_NG = "ACT_NG";
	private static final String TAG_SKL_OK = "SKL_RE";

	private static final String TAG_SYNC = "SYC_SEND";
	private static final String TAG_IDX = "IDX";
	private static final String TAG_ITEM_OK = ":ok,:";
	private static final String TAG_ITEM_NG = ":ng,:";
	private static final String TAG_ITEM_ACT_OK = "ACT_ITEM_OK";
	private static final String TAG_SYNC_RE = "SYC_RE";
	static final String TAG_MOTION = "TAG_MOTION";
	static final String TAG_SIM_MOTION = "TAG_SIM_MOTION";
	private static final String TAG_SKL_USE = "SKL_SEND";
	static final String TAG_TALK = "TAG_TALK";
	private static final String TAG_MAP = "MAP";
	private static final String TAG_CONNECT_OK = "udp_recv_ok";
	private static final String TAG_RE = "TAG_RE";
	/**
	 * Set after the first SYNC message that carries a port, so the peer port is replaced once at
	 * most.
	 */
	private boolean mChangePortFlag;

	static final String SERVER_IP = "203.0.113.17";


	public LibUDP(BattleView view) {
		mView = view;
	}

	/**
	 * Must be called before ReceiveStart or any send, since the socket field starts out null.
	 */
	public void copySocket() {
		ExApplication app = (ExApplication)mView.activity.getApplication();
		mSocket = ExApplication.getSocket();
	}

	/**
	 * Starts a new Receive thread; stopUDP or a socket error ends its loop.
	 */
	public void ReceiveStart(){
		mLoopFlag = true;
		Receive tt = new Receive();
		tt.start();
	}

	/**
	 * Called once per tick; synchronized with receiveData because both threads change the same
	 * queues and counters.
	 */
	public synchronized void upDate() {
		if(errorEnd) return;

		// Item-server traffic has priority, and the tick ends after one such message so peer
		// traffic waits.
		if (sendServerList.size() > 0) {
			sendUDP(sendServerList.get(0));
			sendServerList.remove(0);
			return;
		}

		if (mView.cpuBattle) return;

		int scene = mView.scene;
		// While the first sync is unanswered in scene 2, each tick counts up; on the 91st tick the
		// link switches to relay mode with fresh counters.
		if(scene == 2 && !mView.firstSyncFlag
			&& !mRelayServerFlag){
			mRelayCount++;
			if(mRelayCount > 90){
				stopConnectCount = 0;
				connectErrorCount = 0;
				serverConnectOk = false;
				mRelayServerFlag = true;
				Log.v("テスト", "リレーに切り替える");
			}
		}

		// 接続確認作業
		boolean connectImgFlag = false;
		// Silence is only tracked in relay mode outside battle actions and scene 4. The counter is
		// read before incrementing, so for example the first tick gives count 0 and the 32nd gives
		// 31, which starts the warning icon.
		if(!mView.battle.battleActionFlag
			&& mRelayServerFlag	&& scene != 4){
			// 加算前の値で判定する
			int count = stopConnectCount++;
			// Past 30 silent ticks, a device-side connectivity check runs every fifth tick (35,
			// 40, ...), and relay pings go out at 60 and 100.
			if(count > 30){
				if(count % 5 == 0){
					if(!mView.activity.isConnect()){
						connectErrorCount++;
						Log.v("テスト", "通信不可加算★★");
					}
				}
				// 生存確認
				if(count == 60 || count == 100){
					Log.v("テスト", "サーバーへ確認");
					checkConnect();
				}
				connectImgFlag = true;
			}
		}
		mView.connectImgFlag = connectImgFlag;

		// The host flushes all pending replies first and sends its own queue head only when no
		// replies are waiting. When both are empty in scene 3 it queues a status update for the
		// next tick.
		if (mView.hostFlag) { //＜＜＜＜＜＜＜＜＜＜ホスト側＜＜＜＜＜＜＜＜＜＜
			if(reList.size() > 0) {
				while(reList.size() > 0){
					sendUDP(reList.get(0));
					reList.remove(0);
				}
			}
			else if(sendList.size() > 0) {
				sendUDP(sendList.get(0));
			}
			else if(scene == 3){
				if(!mView.battle.battleActionFlag){
					sendUpdate();
				}
			}
		}
		else { // ＜＜＜＜＜＜＜＜＜＜＜ゲスト側＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜＜
			// The guest sends its queue head first and flushes replies only when its own queue is
			// empty.
			if(sendList.size() > 0) {
				sendUDP(sendList.get(0));
			}
			else {
				boolean reSend = false;
				while(reList.size() > 0){
					sendUDP(reList.get(0));
					reList.remove(0);
					reSend = true;
				}
				if(!reSend){
					// With nothing pending in scene 3, every 15th silent tick (15, 30, 45, ...)
					// queues a check message so the host answers and resets the counters.
					if(stopConnectCount > 14 && stopConnectCount % 15 == 0){
						if(scene == 3){ // 動きがない場合はSYNCチェック
							setData(TAG_CHECK);
							Log.v("テスト", "SYNC送信");
						}
					}
				}
			}
		}
	}

	/**
	 * Counts attempts on the same DataSend object. In scene 2 the limit is (int)(300 * 1.5f) =
	 * 450, so the 451st call resets the count and calls connectError instead of sending.
	 */
	private void sendUDP(DataSend data){
		data.count++;
		int sendCount = SEND_COUNT;
		if(mView.scene == 2){
			sendCount = (int)(sendCount * 1.5f);
		}
		if(data.count > sendCount){
			data.count = 0;
			connectError(data);
			return;
		}
		sendUDP(data.text, data.ip, data.port);
	}

	/**
	 * Send failures are only printed; a message that was lost this way is retried from sendList on
	 * a later tick.
	 */
	private void sendUDP(String sendWord, String ip, int port) {
		// リレー送信
		if(mRelayServerFlag && !ip.equals(SERVER_IP)){
			DataUnit user = mView.unitData[1];
			sendWord = user.globalIp +"_" + user.port +"_"+ sendWord;
			ip = SERVER_IP;
			port = 51000;
		}

		try {
			// 送信する文字列から送信用バイト配列を生成
			InetAddress targetAddress = InetAddress.getByName(ip.equals(SERVER_IP) ? ServerSetting.host(ip) : ip);
			byte[] sendByte = sendWord.getBytes("UTF-8");

			DatagramPacket packet = new DatagramPacket(sendByte, sendByte.length, targetAddress, ServerSetting.port(targetAddress, port));
			mSocket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * In scene 2 before relay mode, running out of attempts is ignored so the relay switch in
	 * upDate can still happen. Otherwise the battle is ended as a link failure.
	 */
	private void connectError(DataSend data){
		if(mView.scene == 2 && !mRelayServerFlag){
			return;
		}
		Log.v("テスト", "リレーサーバーでも通信不可");
		errorEnd();
	}

	public void stopUDP(){
		mLoopFlag = false;
	}

	/**
	 * Closing the socket also makes a blocked receive throw, which ends the Receive loop and
	 * increments connectErrorCount.
	 */
	public void killUDP(){
		mLoopFlag = false;
		if(mSocket != null) {
			mSocket.close();
			mSocket = null;
		}

	}

	/**
	 * Blocks on the socket and passes each datagram as text to receiveData. A parse error drops
	 * only that message, while a socket error stops the loop and counts a connection error.
	 */
	class Receive extends Thread {
		public void run() {
			// Datagrams longer than 2048 bytes are cut to the buffer size.
			byte[] receiveByte = new byte[2048];
			DatagramPacket receivePacket = new DatagramPacket(
					receiveByte,
					receiveByte.length);
			while (mLoopFlag) {

				try {
					// データ受信
					mSocket.receive(receivePacket);
					// 受信データ数を取得
					int length = receivePacket.getLength();
					// データ数を元に受信データの整形
					String receiveWord =
						new String(receiveByte, 0, length);

					try {
						receiveData(receiveWord);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					mLoopFlag = false;
					connectErrorCount++;
				}
			}
		}
	}

	/**
	 * Dispatches on the first tag found anywhere in the text, in the order below, so the order of
	 * these checks decides which branch handles a message. Replies carry the original index right
	 * after their tag, for example "ACT_OK7,", which split(tag)[1] then split(",")[0] turns into
	 * 7.
	 */
	private synchronized void receiveData(String receiveWord) throws Exception {
		Log.v("テスト", "受信 =" + receiveWord);
		DataUnit user = mView.unitData[0];
		DataUnit enemy = mView.unitData[1];
		int index;

		// Stage and map sync: the reply is queued before the repeat check, so a copy that was
		// resent because the earlier reply was lost is still answered.
		if(receiveWord.indexOf(TAG_SYNC) != -1 ) {
			setReData(receiveWord, TAG_SYNC_RE);
			if(!mChangePortFlag){ //ポート切り出し★★★★
				// A plain "IDX5," yields one field and leaves the port unchanged. When text
				// follows the comma, for example "IDX5,51234_...", the part before "_" (51234)
				// becomes the peer port unless it is 0.
				String portWord = receiveWord.split(TAG_IDX)[1];
				String[] portStr = portWord.split(",");
				Log.v("テスト", "ポート切り出し"+portStr.length);
				if(portStr.length > 1){
					String[] portStr2 = portStr[1].split("_");
					int port = Integer.parseInt(portStr2[0]);
					if(port != 0)
						enemy.port = port;
					mChangePortFlag = true;
				}
			}
			if(isDataOverlap(receiveWord)) return;

			String value = receiveWord.split(TAG_SYNC)[1];
			String [] str = value.split(",");
			// The guest adopts the host's stage, four wall flags and the 154 map cells held
			// between the two MAP markers written by sync; the host only marks the peer's data as
			// received.
			int stageNo = Integer.parseInt(str[0]); // ステージ番号
			if(!mView.hostFlag){
				mView.battle.stageBackNum = stageNo;
				mView.battle.wallFlag[0] = Integer.parseInt(str[1]); // 壁情報
				mView.battle.wallFlag[1] = Integer.parseInt(str[2]); // 壁情報
				mView.battle.wallFlag[2] = Integer.parseInt(str[3]); // 壁情報
				mView.battle.wallFlag[3] = Integer.parseInt(str[4]); // 壁情報

				String value2 = receiveWord.split(TAG_MAP)[1];
				String [] str2 = value2.split(",");
				int map[] = new int[154];
				for(int i= 0; i< 154; i++){
					map[i] = Integer.parseInt(str2[i]); // マップ情報
				}
				mView.battle.map = map;
			}
			mView.enemyDataFlag = true;
		}
		else	if(receiveWord.indexOf(TAG_SYNC_RE) != -1 ){
			stopConnectCount = 0;
			connectErrorCount = 0;
			serverConnectOk = false;
			String dataIdx = receiveWord.split(TAG_SYNC_RE)[1];
			String [] str = dataIdx.split(",");
			int idx = Integer.parseInt(str[0]);
			int serverFlag = Integer.parseInt(str[1]);
			for(int j= 0; j< sendList.size(); j++){
				if(sendList.get(j).dataIdx == idx){
					sendList.remove(j);
					if(mView.scene == 2)
						mView.firstSyncFlag = true;
					if(serverFlag == 1){
						Log.v("テスト", "相手がリレー");
						mRelayServerFlag = true;
					}
					break;
				}
			}
		}
		else if(receiveWord.indexOf(TAG_ACT) != -1 ) {
			if(mView.battle.battleActionFlag){
				setReData(receiveWord, TAG_ACT_NG);
				return;
			}
			String value = receiveWord.split(TAG_ACT)[1];
			String [] str = value.split(",");
			int kind = Integer.parseInt(str[0]);
			float slideX = Float.parseFloat(str[1]);
			float slideY = Float.parseFloat(str[2]);

			// アイテム使用以外のアクション成功時に相手データとしてACT_OKを出す。
			if(kind >= 2) {
				setReData(receiveWord, TAG_ITEM_ACT_OK);
			}
			else {
				setReData(receiveWord, TAG_ACT_OK);
			}

			if(isDataOverlap(receiveWord)) return;

			DataAction action = new DataAction();
			action.kind = kind;
			action.userIdx = 1;
			action.slideX = slideX;
			action.slideY = slideY;
			mView.battle.actionList.add(action);

			// Only kinds below 2 use up the enemy's action gauge.
			if(kind < 2) {
				enemy.actVal = 0;
				mView.battle.upDateAct(enemy, enemy.actVal);
			}
			enemy.actionSelectFlag = false;
		}
		else if(receiveWord.indexOf(TAG_ACT_OK) != -1 ) {
			String dataIdx = receiveWord.split(TAG_ACT_OK)[1];
			String [] str = dataIdx.split(",");
			int idx = Integer.parseInt(str[0]);
			for(int j= 0; j< sendList.size(); j++){
				if(sendList.get(j).dataIdx == idx){
					sendList.remove(j);
					user.actVal = 0;
					mView.battle.upDateAct(user, user.actVal);
					break;
				}
			}
		}
		else if(receiveWord.indexOf(TAG_ACT_NG) != -1 ) {
			String dataIdx = receiveWord.split(TAG_ACT_NG)[1];
			String [] str = dataIdx.split(",");
			int idx = Integer.parseInt(str[0]);
			for(int j= 0; j< sendList.size(); j++){
				if(sendList.get(j).dataIdx == idx){
					sendList.remove(j);
					// A refused action that used an item is sent again through the item box;
					// otherwise the player may pick another action.
					if(mView.itemBox.useItemFlag != -1) {
						Log.v("テスト", "ACT_NG アイテムの為、再送信");
						mView.itemBox.sendItemAction();
					}
					else {
						user.actionSelectFlag = false;
					}
					break;
				}
			}
		}
		else if(receiveWord.indexOf(TAG_ITEM_ACT_OK) != -1 ) {
			String dataIdx = receiveWord.split(TAG_ITEM_ACT_OK)[1];
			String [] str = dataIdx.split(",");
			int idx = Integer.parseInt(str[0]);
			for(int j= 0; j< sendList.size(); j++){
				if(sendList.get(j).dataIdx == idx){
					sendList.remove(j);
					break;
				}
			}
		}
		else if(receiveWord.indexOf(TAG_MOTION) != -1 ) {
			setReData(receiveWord, TAG_RE); // 受け取りOKを返す
			if(isDataOverlap(receiveWord)) return;

			DataAction action = new DataAction();
			String str = receiveWord.split(TAG_MOTION)[1];
			String str2[] = str.split(",");
			action.kind = Integer.parseInt(str2[0]);
			action.userIdx = Integer.parseInt(str2[1]);
			// The sender's player index is flipped to this side's numbering: 0 (sender's self)
			// becomes 1 (the enemy here), and any other value becomes 0.
			if(action.userIdx == 0)
				action.userIdx = 1;
			else
				action.userIdx = 0;
			action.slideX = Float.parseFloat(str2[2]);
			action.slideY = Float.parseFloat(str2[3]);
			mView.battle.setAction(action);
		}
		else if(receiveWord.indexOf(TAG_SIM_MOTION) != -1 ) { //同時攻撃
			setReData(receiveWord, TAG_RE); // 受け取りOKを返す
			if(isDataOverlap(receiveWord)) return;

			DataAction action = new DataAction();
			DataAction action2 = new DataAction();
			String str = receiveWord.split(TAG_SIM_MOTION)[1];
			String str2[] = str.split(",");
			action.kind = Integer.parseInt(str2[0]);
			action.userIdx = Integer.parseInt(str2[1]);
			if(action.userIdx == 0)
				action.userIdx = 1;
			else
				action.userIdx = 0;
			action.slideX = Float.parseFloat(str2[2]);
			action.slideY = Float.parseFloat(str2[3]);
			action2.kind = Integer.parseInt(str2[4]);
			action2.userIdx = Integer.parseInt(str2[5]);
			if(action2.userIdx == 0)
				action2.userIdx = 1;
			else
				action2.userIdx = 0;
			action2.slideX = Float.parseFloat(str2[6]);
			action2.slideY = Float.parseFloat(str2[7]);

			mView.battle.setSimAction(action, action2);
		}
		else if(receiveWord.indexOf(TAG_UPDATE) != -1 ) {
			// An update that arrives before scene 3 or during a battle action is answered with a
			// plain reply, which removes it from the host's queue without the host-side follow-up
			// of UP_OK.
			if(mView.scene < 3 || mView.battle.battleActionFlag){
				setReData(receiveWord, TAG_RE); // 受け取りOKを返す
				return;
			}
			setReData(receiveWord, TAG_UP_OK); // 受け取りOKを返す
			if(isDataOverlap(receiveWord)) return;

			String str = receiveWord.split(TAG_UPDATE)[1];
			String str2[] = str.split(",");
			// Field order follows sendUpdate: host hp, action and skill values, then this side's
			// hp, action and skill. The two own gauges are skipped while an action is being
			// chosen. Field 6 is the arrow flag; with flag 1, fields 7 to 9 are the arrow values
			// and field 10 the time limit, otherwise field 7 is the time limit.
			index = 0;

			enemy.hp = Integer.parseInt(str2[index]);
			index++;
			enemy.actVal = Float.parseFloat(str2[index]);
			index++;
			enemy.sklVal = Float.parseFloat(str2[index]);
			index++;
			// ゲスト処理用に自分側のデータを保持 player
			user.hp = Integer.parseInt(str2[index]);
			index++;
			// ゲストのアクション中は変化させない。
			if(!user.actionSelectFlag){
				user.actVal = Float.parseFloat(str2[index]);
				index++;
				user.sklVal = Float.parseFloat(str2[index]);
				index++;
			}
			else {
				index = index + 2;
			}

			int arrowFlag = Integer.parseInt(str2[index]);
			if(arrowFlag == 1){
				index++;
				float arrow = Float.parseFloat(str2[index]);
				index++;
				float arrowSpeed = Float.parseFloat(str2[index]);
				index++;
				float type = Float.parseFloat(str2[index]);
				mView.battle.setEnemyArrow(arrow, arrowSpeed, type);
				index++;
				mView.battle.rimitTime = Integer.parseInt(str2[index]);
			}
			else {
				mView.battle.delEnemyArrow();
				index++;
				mView.battle.rimitTime = Integer.parseInt(str2[index]);
			}
			mView.battle.gestUpDate();
		}
		else if(receiveWord.indexOf(TAG_UP_OK) != -1 ) {
			stopConnectCount = 0;
			connectErrorCount = 0;
			serverConnectOk = false;
			String dataIdx = receiveWord.split(TAG_UP_OK)[1];
			String [] str = dataIdx.split(",");
			int idx = Integer.parseInt(str[0]);
			GameBattle battle = mView.battle;
			for(int j= 0; j< sendList.size(); j++){
				if(sendList.get(j).dataIdx == idx){
					sendList.remove(j);
					// rimitEndIdx is the index of the update that sent time 0, so the time-up
					// check runs once that update or a later one is acknowledged.
					if(battle.rimitEndFlag && battle.rimitEndIdx <= idx)
						battle.checkRimit();
					if(battle.battleActionFlag) return;

					mView.battle.hostUpDate();

					if(Integer.parseInt(str[1]) == 1){
						float arrow = Float.parseFloat(str[2]);
						float arrowspeed = Float.parseFloat(str[3]);
						float type = Float.parseFloat(str[4]);
						battle.setEnemyArrow(
								arrow, arrowspeed, type);
					}
					else {
						battle.delEnemyArrow();
					}
					break;
				}
			}
		}
		// チェックセンドを受けるとRECを返す。
		else if(receiveWord.indexOf(TAG_CHECK) != -1 ) {
			setReData(receiveWord, TAG_RE);
		}
		else if(receiveWord.indexOf(TAG_RE) != -1 ) {
			stopConnectCount = 0;
			connectErrorCount = 0;
			serverConnectOk = false;
			String dataIdx = receiveWord.split(TAG_RE)[1];
			String [] str = dataIdx.split(",");
			int idx = Integer.parseInt(str[0]);
			for(int j= 0; j< sendList.size(); j++){
				if(sendList.get(j).dataIdx == idx){
					sendList.remove(j);
					break;
				}
			}
		}
		else if(receiveWord.indexOf(TAG_SKL_USE) != -1 ) {
			if(mView.battle.battleActionFlag){
				setReData(receiveWord, TAG_RE);
				return;
			}
			setReData(receiveWord, TAG_SKL_OK);

			if(isDataOverlap(receiveWord)) return;

			enemy.sklVal = 0;
			mView.battle.upDateSkl(enemy, enemy.sklVal);
			enemy.sklUseFlag = true;
			mView.activity.playSE(7);
			mView.activity.playSE(7);
		}
		else if(receiveWord.indexOf(TAG_SKL_OK) != -1 ) {
			String dataIdx = receiveWord.split(TAG_SKL_OK)[1];
			String [] str = dataIdx.split(",");
			int idx = Integer.parseInt(str[0]);
			for(int j= 0; j< sendList.size(); j++){
				if(sendList.get(j).dataIdx == idx){
					sendList.remove(j);
					user.sklVal = 0;
					mView.battle.upDateSkl(user, user.sklVal);
					user.sklUseFlag = true;
					mView.activity.playSE(7);
					break;
				}
			}
		}
		else if(receiveWord.indexOf(TAG_TALK) != -1 ) {
			setReData(receiveWord, TAG_RE);
			if (isDataOverlap(receiveWord)) return;

			String str = receiveWord.split(TAG_TALK)[1];
			String str2[] = str.split(",");
			int charaNo = Integer.parseInt(str2[0]);
			int index2 = Integer.parseInt(str2[1]);
			mView.msgBox.setTalk(1, charaNo, index2);
		}
		else if(receiveWord.indexOf(TAG_ITEM_OK) != -1 ) {
			Log.v("テスト", "サーバーからITEM_OK");
			mView.itemBox.setUseItem();
		}
		else if(receiveWord.indexOf(TAG_ITEM_NG) != -1 ) {
			Log.v("テスト", "サーバーからITEM_NG");
			mView.itemBox.useItemFlag = -1;
		}
		else if(receiveWord.indexOf(TAG_CONNECT_OK) != -1 ) {
			serverConnectOk = true;
			Log.v("テスト", "サーバーとの接続確認");
		}

	}

	/**
	 * Only catches a repeat of the most recent applied message, which covers the sender resending
	 * its queue head; the message must contain "IDX" followed by a number.
	 */
	boolean isDataOverlap(String recvData) {
		String dataIdx = recvData.split(TAG_IDX)[1];
		String [] str = dataIdx.split(",");
		int idx = Integer.parseInt(str[0]);
		if(mRecvIdx == idx){
			return true;
		}
		else
			mRecvIdx = idx;
		return false; //データが重複していない場合
	}

	/**
	 * Builds "SYC_SEND<stage>,w0,w1,w2,w3,MAP" followed by 154 comma-separated cells and a closing
	 * "MAP". setData then appends the index.
	 */
	public void sync(){
		String data = TAG_SYNC + mView.battle.stageBackNum + ",";
		for(int i=0; i< 4; i++){
			data = data + mView.battle.wallFlag[i] + ",";
		}
		data = data + TAG_MAP;
		for(int i=0; i< 154; i++){
			data = data + mView.battle.map[i] + ",";
		}
		data = data + TAG_MAP;

		setData(data);
	}

	/**
	 * For example, kind 0 with slides 1.5 and 2.0 queues "ACT_SEND0,1.5,2.0" plus the index
	 * suffix.
	 */
	public void sendAction (int kind, float slideX, float slideY){
		String data = TAG_ACT + kind + "," +
			slideX + "," +
			slideY;
		setData(data); // データをセット

	}

	/**
	 * Item requests go straight to the server on port 55554, with no index and no resend.
	 */
	public synchronized void useItem(String data){
		DataSend send = new DataSend();
		send.text = data;
		send.ip = SERVER_IP;
		send.port = 55554;
		sendServerList.add(send);
	}

	public void sendSklUse (){
		setData(TAG_SKL_USE);
	}

	/* ***************************************************
	 * 	UDP送信データセット
	 * *************************************************** */
	private void sendUpdate(){

		// Host-side status snapshot: own values first, then the opponent's, then the arrow data
		// and remaining time, matching the order the guest parses.
		int rimitTime = mView.battle.rimitTime;

		DataUnit player	=	mView.unitData[0];
		DataUnit myEnemy =	mView.unitData[1];

		// 作業用にデータを変換
		int hp1	= player.hp;
		float actVal1 =	player.actVal;
		float sklVal1 =	player.sklVal;

		int hp2	= myEnemy.hp;
		float actVal2 =	myEnemy.actVal;
		float sklVal2 =	myEnemy.sklVal;
		String arrowData = mView.battle.getArrorData();

		// 送信データ作成
		String sendWord =
				TAG_UPDATE +
				hp1 + "," +
				actVal1 + "," +
				sklVal1 + "," +
				hp2 + "," +
				actVal2 + "," +
				sklVal2 +
				arrowData +
				rimitTime;
		mView.libUDP.setData(sendWord);

		// mDataIdx now holds the index that setData just gave this update, so UP_OK for it can
		// trigger the time-up check.
		if(rimitTime == 0){
			mView.battle.rimitEndIdx = mDataIdx; //****タイムアップ する
			mView.battle.rimitEndFlag = true;
		}
	}


	/* ***************************************************
	 * 	UDP送信データセット
	 * *************************************************** */
	public synchronized void setData(String dataWord){
		// Appends ",IDX<n>," to the text. For example, the seventh message "SKL_SEND" becomes
		// "SKL_SEND,IDX7,". It is addressed to the opponent's current IP and port, read when it is
		// queued.
		DataUnit unit = mView.unitData[1]; // 敵の値を使う
		mDataIdx++;
		DataSend send = new DataSend();
		send.text = dataWord +
				"," + TAG_IDX + mDataIdx + ",";
		send.ip = unit.useIp;
		send.port = unit.port;
		send.dataIdx = mDataIdx;

		sendList.add(send);
	}

	/**
	 * Builds "<tag><idx>," from the incoming index. UP_OK adds this side's arrow data, and SYC_RE
	 * adds ",1" or ",0" for relay mode.
	 */
	public synchronized void setReData(String receiveWord, String tag){
		DataUnit unit = mView.unitData[1]; // 敵の値を使う
		String dataIdx = receiveWord.split(TAG_IDX)[1];
		String [] str = dataIdx.split(",");
		int idx = Integer.parseInt(str[0]);

		DataSend send = new DataSend();
		String sendWord = tag + idx;

		if(tag.equals(TAG_UP_OK)){
			String data = mView.battle.getArrorData();
			sendWord = sendWord + data;
		}
		else if(TAG_SYNC_RE.equals(tag)){
			int serverFlag = 0;
			if(mRelayServerFlag){
				serverFlag = 1;
			}
			sendWord = sendWord +","+ serverFlag;
		}

		send.text = sendWord + ",";
		send.ip = unit.useIp;
		send.port = unit.port;
		reList.add(send);

		// データの数値が変化したらカウントリセット
		if(mReIdx != idx){
			mReIdx = idx;
			stopConnectCount = 0;
			connectErrorCount = 0;
			serverConnectOk = false;
		}

	}

	/**
	 * Ticks without a fresh message from the peer; upDate increments it and received replies reset
	 * it to 0.
	 */
	int stopConnectCount;
	/**
	 * Sent through the counting sendUDP with a fresh object, so one call is one datagram. The
	 * server constant keeps it out of the relay wrapping.
	 */
	public void checkConnect(){
		// サーバーへリレーチェック
		DataUnit unit = mView.unitData[0];
		DataSend send = new DataSend();
		// Carries this side's own port so the server can check the relay path back.
		send.text = "check,"+ unit.port + ",";
		send.ip = SERVER_IP;
		send.port = 50011;
		sendUDP(send);
	}

	/**
	 * Clears both queues and sets errorEnd so upDate stops sending. A battle still in scene 2
	 * moves to scene 3 before it ends.
	 */
	private void errorEnd(){
		stopConnectCount = 0;
		mView.connectImgFlag = false;
		sendList.clear();
		reList.clear();
		errorEnd = true;

		if(mView.scene == 2)
			mView.changeScene(3);

		// The end counts as normal only with no counted connection errors, no network change and a
		// recent server answer; any other case records connection error state 1.
		if(mView.scene != 4){
			if(connectErrorCount == 0
				&& !mView.activity.changeNetworkFlag
				&& serverConnectOk){
				mView.battle.endBattle(1, false);
			}
			else {
				mView.connectErrorState = 1;
				mView.battle.endBattle(2, true);
			}
		}
	}

}
