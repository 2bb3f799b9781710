/*
 * Runs a two-player battle's messaging over one UDP socket shared through the application object.
 * Outgoing messages get a running index from setData, and upDate, called once per tick, sends one
 * server message, every queued acknowledgement and the head of sendList, which is resent each tick
 * until a reply with its index removes it. A Receive thread reads datagrams, drops those from
 * unknown senders and passes the text to receiveData, which matches tags, acknowledges, skips a
 * repeat of the last index and applies state to the view's units. When a message exhausts its
 * resends, errorEnd ends the game and picks a winner from how healthy this side's connection
 * looked. copySocket must run before ReceiveStart or any send.
 */
package jp.peldavio.realtimebattle;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ServerSetting;

public class LibUDP
{
	/**
	 * Static, so every instance uses the same socket; copySocket sets it and killUDP closes and
	 * clears it.
	 */
	private static DatagramSocket mSocket;
	/**
	 * Resend ceiling per message, raised by half in scene 2; past it sendUDP resets the count and
	 * calls checkConnect(DataSend).
	 */
	private static final int SEND_COUNT=300;
	 /**
	  * Messages addressed to this value are server traffic: sendUDP resolves it through
	  * ServerSetting.host and never wraps it for relay, and isKnownSender accepts packets from it.
	  */
	 static final String SERVER_IP="203.0.113.17";

	/**
	 * Marks a message's index; setReData and isDataOverlap read the digits after it up to the next
	 * comma.
	 */
	private static final String TAG_IDX = "IDX";
	private static final String TAG_FIRST_SYNC = "FIRST_SYC";
	private static final String TAG_RE = "TAG_RE";
	private static final String TAG_UP_OK = "TAG_UP_OK";
	private static final String TAG_CMD_OK = "TAG_CMD_OK";
	private static final String TAG_CMD_NG = "TAG_CMD_NG";
	private static final String TAG_UPDATE = "TAG_UPDATE";
	private static final String TAG_ACT_RESET = "TAG_ACT_RESET";
	private static final String TAG_COMMAND = "TAG_COMMAND";
	private static final String TAG_MOTION = "TAG_MOTION";
	private static final String TAG_SIM_MOTION = "TAG_SIM_MOTION";
	private static final String TAG_TALK = "TAG_TALK";

	private static final String TAG_ITEM_OK = ":ok,:";
	private static final String TAG_ITEM_NG = ":ng,:";

	private static final String TAG_CONNECT_OK = "udp_recv_ok";

	/**
	 * Pre-incremented in setData, so the first message gets index 1.
	 */
	private int mDataIdx;

	/**
	 * Only the single latest applied index is kept, so a repeat is caught only when it matches the
	 * most recent message.
	 */
	private int mRecvIdx;
	/**
	 * A receipt for a new index resets stopConnectCount; receipts for the same index again do not.
	 */
	private int mReIdx;
	/**
	 * Lets the opponent's port be taken from a sync message only once.
	 */
	private boolean mChangePortFlag;
	int mInterval;
	private BattleView mView;
	/**
	 * Ticks in scene 2 without first sync; past 90, messages go through the relay.
	 */
	private int mRelayCount;

	/**
	 * Volatile so the receive thread sees stopUDP and killUDP.
	 */
	private volatile boolean mLoopFlag;

	public LibUDP(BattleView view)
	{
		mView = view;
	}

	/**
	 * When true, sendUDP routes opponent messages through the server. Receipts carry it as 1 or 0,
	 * and a receiver seeing 1 turns it on too.
	 */
	private boolean mRelayServerFlag=false;


	//未送信データ
	List<DataSend> sendList=new ArrayList<DataSend>();
	/**
	 * Acknowledgements: each is sent once and removed, unlike sendList entries.
	 */
	List<DataSend> reList=new ArrayList<DataSend>();
	/**
	 * Server-bound messages, sent once each, one per tick.
	 */
	List<DataSend> sendServerList= new ArrayList<DataSend>();

	/**
	 * Ticks without a reply, counted only in scene 3 and zeroed by receipts and new indices.
	 */
	private int stopConnectCount;
	private boolean serverConnectOk;
	private int connectErrorCount;
	public synchronized void upDate()
	{
		BattleView view = mView;

		if(sendServerList.size()>0)
		{
			sendUDP(sendServerList.get(0));
			sendServerList.remove(0);
		}
		// CPU battles still drain the server queue but send nothing to the opponent.
		if(view.unit.cpuBattle)
		{
			return;
		}


		if(view.gameScene==2)
		{
			// 再同期待ち
			if(view.firstSyncFlag==false &&!mRelayServerFlag)
			{
				mRelayCount++;
				if(mRelayCount>90)
				{
					mRelayServerFlag=true;
					Log.v("テスト","リレーに切り替える");
				}
			}
		}
		else if(view.gameScene==3)
		{
			// 再接続待ち
			stopConnectCount++;
			// After 50 silent ticks the connection image shows; every 18th tick a failed local
			// check adds to connectErrorCount and every 60th a server check is queued. errorEnd
			// reads both results.
			if(stopConnectCount>50)
			{
				view.connectImgFlag=true;
				if(stopConnectCount%18==0)
				{
				 	if(view.activity.isConnect()==false)
				 	{
				 		connectErrorCount++;
				 	}
				}
				if(stopConnectCount%60==0)
				{
					checkConnect();
				 	
				}
			}
			else
			{
				// A recent reply clears the error tallies, so only an unbroken silence counts.
				view.connectImgFlag=false;
				connectErrorCount=0;
				serverConnectOk=false;
			}
		}

		// The host sends receipts before its pending message, the guest after; either way the
		// sendList head stays queued and is resent each tick.
		if(view.unit.hostFlag)
		{
			boolean usend=false;
			while(reList.size()>0)
			{
				usend=true;
				DataSend ud = reList.get(0);
				sendUDP(ud);
				reList.remove(0);
			}
			if(sendList.size()>0)
			{
				DataSend ud = sendList.get(0);
				sendUDP(ud);
				usend=true;
			}

			// ホストANDインゲーム ＆＆ 暇ならステータスを送信
			if(usend==false && view.gameScene==3)
			{
				// An idle host in scene 3 queues a status update through setData, so it goes out
				// from the next tick on.
				view.libUDP.sendStatus();
			}
		}
		else
		{
			boolean usend=false;
			if(sendList.size()>0)
			{
				usend=true;
				DataSend ud = sendList.get(0);
				sendUDP(ud);
			}

			while(reList.size()>0)
			{
				usend=true;
				DataSend ud = reList.get(0);
				sendUDP(ud);
				reList.remove(0);
			}

			// 30カウント毎に同期を送信
			if(usend==false && view.gameScene==3)
			{
				// The guest sends a sync at silent ticks 30, 60, 90 and so on, if nothing else
				// went out that tick.
				if(stopConnectCount>=30 && (stopConnectCount%30)==0)
				{
					sendSync();
				}
			}
		}
	}

	/**
	 * The first tag found anywhere in the text decides the branch. Any parse failure, such as a
	 * missing field, is logged and the message dropped without an acknowledgement.
	 */
	private synchronized void receiveData(String getText)
	{
		try
		{
			Log.v("テスト","受信="+getText);
			if(getText.indexOf(TAG_FIRST_SYNC)!=-1)
			{
				setReData(getText,TAG_RE);
			 	if(mChangePortFlag==false)
			 	{
			 		// The field after the index, up to an underscore, is read as a port:
			 		// "7,51234_x" after IDX gives 51234, which replaces the opponent's port if
			 		// nonzero.
			 		String tmp = getText.split(TAG_IDX)[1];
			 		String[] gets = tmp.split(",");
			 		if(gets.length>1)
			 		{
				 		 String from = gets[1];

				 		 from = from.split("_")[0];
				 		 int port = Integer.parseInt(from);
				 		 Log.v("テスト", "ポート切り出し?" + port);

				 		 if (port != 0)
				 		 {
				 		 	DataUnit enemy = mView.unit.unitData[1];
				 		 	enemy.portNum = port;
				 		 	mChangePortFlag=true;
				 		 	Log.v("テスト","ポート変更しました"+port);
				 		 }
			 		}
			 	}
				
			}
			else if(getText.indexOf(TAG_RE)!=-1)
			{
				stopConnectCount=0;
				mView.firstSyncFlag=true;
				// データ受信
				String tmp = getText.split(TAG_RE)[1];
				String[] gets = tmp.split(",");
				int idx = Integer.parseInt(gets[0]);
				int relayFlag = Integer.parseInt(gets[1]);
				// Only a receipt whose index is still pending removes anything; late receipts are
				// ignored.
				for(int i=0;i<sendList.size();i++ )
				{
					DataSend ud = sendList.get(i);
					if(ud.dataIdx==idx)
					{
						if(relayFlag==1)
						{
							mRelayServerFlag=true;
						}
						sendList.remove(i);
						break;
					}
				}
			}
			else if(getText.indexOf(TAG_UP_OK)!=-1)
			{
				stopConnectCount=0;
				// データ受信
				String tmp = getText.split(TAG_UP_OK)[1];
				String[] gets = tmp.split(",");
				int idx = Integer.parseInt(gets[0]);
				for(int i=0;i<sendList.size();i++ )
				{
					DataSend ud = sendList.get(i);
					if(ud.dataIdx==idx)
					{
						sendList.remove(i);
						// The host's own view refreshes once the guest confirms its status update.
						mView.unit.onlineUpDate();
						break;
					}
				}
			}
			else if(getText.indexOf(TAG_CMD_OK)!=-1)
			{
				mView.command.cmdOk();
				stopConnectCount=0;
				// データ受信
				String tmp = getText.split(TAG_CMD_OK)[1];
				String[] gets = tmp.split(",");
				int idx = Integer.parseInt(gets[0]);
				for(int i=0;i<sendList.size();i++ )
				{
					DataSend ud = sendList.get(i);
					if(ud.dataIdx==idx)
					{
						sendList.remove(i);
						break;
					}
				}
			}
			else if(getText.indexOf(TAG_CMD_NG)!=-1)
			{
				// データ受信
				stopConnectCount=0;
				String tmp = getText.split(TAG_CMD_NG)[1];
				String[] gets = tmp.split(",");
				int idx = Integer.parseInt(gets[0]);
				boolean flag=false;
				for(int i=0;i<sendList.size();i++ )
				{
					DataSend ud = sendList.get(i);
					if(ud.dataIdx==idx)
					{
						sendList.remove(i);
						flag=true;
						break;
					}
				}
				// コマンド失敗
				if(flag==false && mView.command.cmdOkFlag==false)
				{
					mView.unit.unitData[0].cmdSelectFlag=false;
				}
			}
			else if(getText.indexOf(TAG_UPDATE)!=-1)
			{
				// During a battle action the update gets a plain receipt, so the sender drops it
				// without applying it or refreshing its view.
				if(mView.unit.battleActFlag)
				{
					setReData(getText, TAG_RE);
					return;
				}
				else
				{
					setReData(getText, TAG_UP_OK);
				}

				if(isDataOverlap(getText))
				{
					return;
				}

				DataUnit playerData = mView.unit.unitData[0];
				DataUnit enemyData = mView.unit.unitData[1];
				// データ受信
				String tmp = getText.split(TAG_UPDATE)[1];
				String[] gets = tmp.split(",");
				// Fields follow the sender's view: its first three describe the sender, which is
				// the enemy here. The player's act and skill values are kept while a command is
				// being chosen.
				enemyData.hp = Integer.parseInt(gets[0]);
				enemyData.actVal = Integer.parseInt(gets[1]);
				enemyData.sklVal = Integer.parseInt(gets[2]);
				playerData.hp= Integer.parseInt(gets[3]);
				if(playerData.cmdSelectFlag==false)
				{
					playerData.actVal = Integer.parseInt(gets[4]);
					playerData.sklVal = Integer.parseInt(gets[5]);
				}
				mView.unit.timeRimitPercent = Integer.parseInt(gets[6]);

				mView.unit.onlineUpDate();
			}
			else if(getText.indexOf(TAG_ACT_RESET)!=-1)
			{
				setReData(getText,TAG_RE);

				if(isDataOverlap(getText))
				{
					return;
				}

				DataUnit enemyData = mView.unit.unitData[1];
				enemyData.actVal=0;
				mView.unit.upDateAct(enemyData,0);
				enemyData.cmdSelectFlag=true;
			}
			else if(getText.indexOf(TAG_COMMAND)!=-1)
			{

				if(mView.unit.battleActFlag)
				{
					Log.v("テスト","CMD_NG" + getText);
					// The sender removes its pending command on this reply and may choose again.
					setReData(getText,TAG_CMD_NG);
					return;
				}
				else
				{
					Log.v("テスト","CMD_OK"+getText);
					setReData(getText,TAG_CMD_OK);
				}

				if(isDataOverlap(getText))
				{
					return;
				}

				DataUnit enemyData = mView.unit.unitData[1];
				// A second command is ignored until this flag is cleared.
				if(enemyData.cmdSelectFlag)
				{
					return;
				}
				enemyData.cmdSelectFlag=true;
				DataAction sp=new DataAction();
				String tmp = getText.split(TAG_COMMAND)[1];
				String[] gets = tmp.split(",");
				sp.kind=Integer.parseInt(gets[0]);
				sp.name=Integer.parseInt(gets[1]);
				int useGet = Integer.parseInt(gets[2]);
				// Sides flip between devices: a sender value of 0 becomes index 1 here and
				// anything else 0, so user 0 and target 1 become userIdx 1 and targetIdx 0.
				boolean userFlag=(useGet==0 ? true:false);
				int targetGet = Integer.parseInt(gets[3]);
				boolean targetFlag=(targetGet==0 ? true:false);
				sp.userIdx=(userFlag==true? 1:0);
				sp.targetIdx=(targetFlag==true? 1:0);
				sp.damage=Integer.parseInt(gets[4]);

				if(sp.kind!=6)
				{
					// 右記の行動をアクション0消費にする
					enemyData.actVal=0;
					mView.unit.upDateAct(enemyData,0);
				}
				if(sp.kind==5)
				{
					// 右記の行動をスキル0消費にする
					enemyData.sklVal=0;
					mView.unit.upDateSkl(enemyData,0);
				}

				mView.unit.commandList.add(sp);

			}
			else if(getText.indexOf(TAG_MOTION)!=-1)
			{
				setReData(getText,TAG_RE);
				if(isDataOverlap(getText))
				{
					return;
				}
				DataAction sp=new DataAction();
				String tmp = getText.split(TAG_MOTION)[1];
				String[] gets = tmp.split(",");
				sp.kind=Integer.parseInt(gets[0]);
				sp.name=Integer.parseInt(gets[1]);
				int useGet = Integer.parseInt(gets[2]);
				boolean userFlag=(useGet==0 ? true:false);
				int targetGet = Integer.parseInt(gets[3]);
				boolean targetFlag=(targetGet==0 ? true:false);
				sp.userIdx=(userFlag==true? 1:0);
				sp.targetIdx=(targetFlag==true? 1:0);
				sp.damage=Integer.parseInt(gets[4]);

				mView.log.setBattleLog(sp);
				mView.unit.setMotion(sp);
			}
			else if(getText.indexOf(TAG_SIM_MOTION)!=-1)//テスト
			{
				setReData(getText,TAG_RE);
				if(isDataOverlap(getText))
				{
					return;
				}
				DataAction player_sp=new DataAction();
				DataAction enemy_sp=new DataAction();
				String tmp = getText.split(TAG_SIM_MOTION)[1];
				String[] gets = tmp.split(",");
				player_sp.kind=Integer.parseInt(gets[0]);
				player_sp.name=Integer.parseInt(gets[1]);
				int useGet = Integer.parseInt(gets[2]);
				boolean userFlag=(useGet==0 ? true:false);
				int targetGet = Integer.parseInt(gets[3]);
				boolean targetFlag=(targetGet==0 ? true:false);
				player_sp.userIdx=(userFlag==true? 1:0);
				player_sp.targetIdx=(targetFlag==true? 1:0);
				player_sp.damage=Integer.parseInt(gets[4]);

				// The second action's five fields start at offset 5.
				enemy_sp.kind=Integer.parseInt(gets[0+5]);
				enemy_sp.name=Integer.parseInt(gets[1+5]);
				useGet = Integer.parseInt(gets[2+5]);
				userFlag=(useGet==0 ? true:false);
				targetGet = Integer.parseInt(gets[3+5]);
				targetFlag=(targetGet==0 ? true:false);
				enemy_sp.userIdx=(userFlag==true? 1:0);
				enemy_sp.targetIdx=(targetFlag==true? 1:0);
				enemy_sp.damage=Integer.parseInt(gets[4+5]);

				mView.unit.setSimMotion(player_sp,enemy_sp);
			}
			else if(getText.indexOf(TAG_TALK)!=-1)//テスト
			{
				setReData(getText,TAG_RE);
				if(isDataOverlap(getText))
				{
					return;
				}

				String tmp = getText.split(TAG_TALK)[1];
				String[] gets = tmp.split(",");
				int kind=Integer.parseInt(gets[0]);
				int no=Integer.parseInt(gets[1]);

				mView.msgBox.setTalk(1, kind, no);
			}
			else if(getText.indexOf(TAG_ITEM_OK)!=-1)
			{
				Log.v("テスト","ITEM_OK");
				mView.itemBox.setUseItem();
				
			}
			else if(getText.indexOf(TAG_ITEM_NG)!=-1)
			{
				mView.unit.unitData[0].cmdSelectFlag=false;
				mView.itemBox.useItemFlag=-1;
			}
			else if(getText.indexOf(TAG_CONNECT_OK)!=-1)
			{
				serverConnectOk=true;
				Log.v("テスト","サーバーとの接続確認");
				 
			}
		}
		catch(Exception ue)
		{
			Log.v("テスト","受信処理EX"+ue);
			Log.v("テスト","受信処理EX"+getText);
		}
	}

	/**
	 * Appends ",IDX<n>,": with mDataIdx at 4, "TAG_TALK1,2" becomes "TAG_TALK1,2,IDX5,". The
	 * address is taken now, so a later port change does not reach queued messages.
	 */
	public synchronized void setData(String text)
	{
		DataUnit enemy = mView.unit.unitData[1];
		String setStr = text;
		int idx =++mDataIdx;
		setStr+=(","+TAG_IDX+idx+",");
		DataSend ud = new DataSend();
		ud.textData=setStr;
		ud.ip=enemy.useIp;
		ud.port=enemy.portNum;
		ud.dataIdx=idx;
		sendList.add(ud);
	}

	/**
	 * Builds a receipt such as "TAG_RE5,0," for index 5 without relay. receiveData calls this
	 * before isDataOverlap, so repeated messages are still acknowledged.
	 */
	public void setReData(String text,String tag)
	{
		DataUnit enemy = mView.unit.unitData[1];
		String[] cut = text.split(TAG_IDX);
		int idx = Integer.parseInt(cut[1].split(",")[0]);
		String setStr = tag+idx;
		setStr+=(","+(mRelayServerFlag ? 1:0)+",");
		DataSend ud = new DataSend();
		ud.textData=setStr;
		ud.ip=enemy.useIp;
		ud.port=enemy.portNum;
		reList.add(ud);
		if(mReIdx!=idx)
		{
			mReIdx=idx;
			stopConnectCount=0;
		}
	}

	/**
	 * Also records the index as the latest seen, so calling it twice on one message reports a
	 * repeat the second time.
	 */
	public boolean isDataOverlap(String text)
	{
		String[] cut = text.split(TAG_IDX);
		int idx = Integer.parseInt(cut[1].split(",")[0]);
		if(mRecvIdx==idx)
		{
			return true;
		}
		else
		{
			mRecvIdx=idx;
			return false;
		}
	}

	private void sendUDP(DataSend ud)
	{
		String sendStr = ud.textData;

		String sendIp = ud.ip;
		int sendPort=ud.port;

		int sendNum = SEND_COUNT;
		if(mView.gameScene==2)
		{
			sendNum = (int)(SEND_COUNT*1.5);
		}
		// The count is kept on the DataSend, so a sendList head resent every tick reaches the
		// ceiling after that many ticks.
		ud.count++;
		if(ud.count>sendNum)
		{
			ud.count=0;
			checkConnect(ud);
			return;
		}

		// Relay wrapping prefixes the opponent's global address and port, and sends to the server
		// instead.
		if(mRelayServerFlag && sendIp.equals(SERVER_IP)==false)
		{
			DataUnit enemy = mView.unit.unitData[1];

			sendStr=enemy.globalIp+"_"+enemy.portNum+"_"+ud.textData;

			sendIp = SERVER_IP;
			sendPort=51000;
		}

		Log.v("テスト", "送信"+sendStr);
		try 
		{
			// IPアドレス
			InetAddress server = InetAddress.getByName(sendIp.equals(SERVER_IP) ? ServerSetting.host(sendIp) : sendIp);
			byte[] msg = sendStr.getBytes("UTF-8");

 			DatagramPacket packet = new DatagramPacket(msg, msg.length,server, ServerSetting.port(server, sendPort));
			mSocket.send(packet);
		}
		catch (Exception e) 
		{
			Log.v("テスト","送信 ex="+sendStr+e);

		}
 
	}
 
	/**
	 * In scene 4 the game is already over; in scene 2 without relay, exhaustion is ignored so the
	 * switch to relay can still happen.
	 */
	public void checkConnect(DataSend data)
	{
		if(mView.gameScene==4)
		{
			return;
		}
		if(mView.gameScene==2 && mRelayServerFlag==false)
		{
			return;
		}
		errorEnd();
	}
	/**
	 * Queues are cleared so nothing more is sent. This side wins only with no local connection
	 * failures, no network change, and either a server reply or a scene before 3.
	 */
	private void errorEnd()
	{
		mView.activity.viewLoading.removeView();
		Log.v("テスト","endError" + connectErrorCount);
		DataUnit playerData = mView.unit.unitData[0];
		DataUnit enemyData = mView.unit.unitData[1];

		// 分岐終わったので残留データの撤去
		sendServerList.clear();
		sendList.clear();
		reList.clear();
		
		if(connectErrorCount==0 && !mView.activity.changeNetworkFlag && (serverConnectOk || mView.gameScene<3))//サーバーの生存確認）
		{
			// 自分側の接続に問題がなければ勝ちにする
			mView.result=1;
			mView.unit.setWinMotion(playerData,0);
		}
		else
		{
			mView.result=2;
			mView.connectErrorState=1;
			mView.unit.setWinMotion(enemyData,0);
		}
		
		mView.unit.gameEndFlag=true;
		mView.connectError=true;
		mView.changeGameScene(4);	
	}
	
	/**
	 * Must run before sending or receiving, since sendUDP and Receive use the static socket
	 * directly.
	 */
	public void copySocket()
	{
		ExApplication globals = (ExApplication)mView.activity.getApplication();
		LibUDP.mSocket = globals.getSocket();
	}
	/**
	 * Each call starts another receive thread.
	 */
	public void ReceiveStart()
	{
		mLoopFlag=true;
		new Receive().start();
	}

	/**
	 * The socket stays open; the loop ends once the blocked receive returns or throws.
	 */
	public void stopUDP()
	{
		mLoopFlag=false;
	}

	/**
	 * Closing the socket makes a blocked receive throw, which the loop swallows before seeing the
	 * cleared flag and exiting.
	 */
	public void killUDP()
	{
		mLoopFlag=false;
		if(mSocket!=null)
		{
			mSocket.close();
			mSocket=null;
		}
	}

	//データの受信
	class Receive extends Thread
	{
		@Override
		public void run()
		{
			// One 1024-byte buffer is reused for every packet; getLength limits each string to the
			// bytes just received.
			byte[] buf = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf,buf.length);
			
			while ( mLoopFlag == true ) 
			{
				try 
				{ 
					// Errors here are swallowed, so the loop keeps going until mLoopFlag is false.
					mSocket.receive(packet);

					if(!isKnownSender(packet.getAddress()))
					{
						continue;
					}
					String getText = new String(buf,0,packet.getLength());
					receiveData(getText);
				} 
				catch (Exception e) 
				{

				}
			}
		}
	}

	// 対戦相手かサーバーからのパケットか
	private boolean isKnownSender(InetAddress from)
	{
		// Every candidate host is resolved again for each packet, and one that cannot be resolved
		// is skipped.
		if(from==null)
		{
			return false;
		}
		List<String> hosts = new ArrayList<String>();
		hosts.add(ServerSetting.host(SERVER_IP));
		DataUnit enemy = mView.unit.unitData[1];
		if(enemy!=null)
		{
			if(enemy.useIp!=null)
			{
				hosts.add(enemy.useIp);
			}
			if(enemy.globalIp!=null)
			{
				hosts.add(String.valueOf(enemy.globalIp));
			}
		}
		for(String host : hosts)
		{
			try
			{
				if(from.equals(InetAddress.getByName(host)))
				{
					return true;
				}
			}
			catch(Exception e)
			{
			}
		}
		return false;
	}

	public void sendSync()
	{
		setData(TAG_FIRST_SYNC);
	}

	public void sendResetAct()
	{
		setData(TAG_ACT_RESET);
	}
	// コマンド
	public void sendCmd(DataAction action)
	{
		String sendTxt = TAG_COMMAND+action.kind+","+action.name+","+action.userIdx+","
				+action.targetIdx+","+action.damage;
		setData(sendTxt);
	}
	// TALK
	public void sendTalk(int kind,int no)
	{
		String sendTxt = TAG_TALK+kind+","+no;
		setData(sendTxt);
	}

	// ステータス同期
	private void sendStatus()
	{
		// The host's own values come first, matching receiveData reading them as the enemy's.
		String sendTxt=null;
		GameUnit unit = mView.unit;
		DataUnit playerData = unit.unitData[0];
		DataUnit enemyData = unit.unitData[1];
		sendTxt = TAG_UPDATE+playerData.hp + ","+playerData.actVal + ","+playerData.sklVal+","+
				  enemyData.hp + ","+enemyData.actVal + ","+enemyData.sklVal+","+
				  unit.timeRimitPercent;

		setData(sendTxt);
	}

	// 行動
	public void sendMotion(DataAction action)
	{
		String sendTxt = TAG_MOTION+action.kind+","+action.name+","+action.userIdx+","
				+action.targetIdx+","+action.damage;
		setData(sendTxt);
	}


	// 両方の行動
	public void sendMotion(DataAction action_1,DataAction action_2)
	{
		//テスト
		String sendTxt =TAG_SIM_MOTION+
				action_1.kind+","+action_1.name+","+action_1.userIdx+","+action_1.targetIdx+","+action_1.damage+","
				+
				action_2.kind+","+action_2.name+","+action_2.userIdx+","+action_2.targetIdx+","+action_2.damage;
		setData(sendTxt);
	}

	public void useItem(String itemText)
	{
		// Server items skip the index and resend cycle; each goes out once, and the reply arrives
		// as an item OK or NG text.
		DataSend ud = new DataSend();
		ud.textData=itemText;
		ud.ip=SERVER_IP;
		ud.port=55554;
		sendServerList.add(ud);
	}
	//予備線接続確認
	public void checkConnect()
	{

		Log.d("テスト","サーバーへ確認すりょ");
		DataSend ud = new DataSend();
		// Carries this device's first port; the server's reply matches TAG_CONNECT_OK and sets
		// serverConnectOk.
		ud.textData=("check,"+mView.activity.portNum[0]+',');
		ud.ip=SERVER_IP;
		ud.port=50011;
		sendServerList.add(ud);
	}


}
