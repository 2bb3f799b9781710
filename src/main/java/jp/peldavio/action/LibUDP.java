/*
 * Exchanges battle messages with the opponent over UDP, one frame per upDate call. upDate tracks
 * how long the opponent has been silent and switches to a relay server when sync stalls. It also
 * drains three queues: server requests, acknowledgements in reList, and reliable messages in
 * sendList, whose head is resent every tick until acknowledged. In battle and end scenes it also
 * sends a fresh unacknowledged INFO snapshot each tick. A Receive thread reads datagrams from the
 * shared static socket and runs receiveData under this object's lock, so parsing never overlaps
 * upDate or setData. copySocket must run before ReceiveStart or any send.
 */
package jp.peldavio.action;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.peldavio.common.ExApplication;
import jp.peldavio.common.ServerSetting;

// -------------------------------------------------------------------------
/**
 *  UDP通信
 */
public class LibUDP
{
    /**
     * Destination for every server request. sendUDP compares targets against this string to decide
     * relay wrapping and to resolve the host through ServerSetting.
     */
    static final String SERVER_IP = "203.0.113.17";
    /**
     * How many times a queued message is sent before connectError runs. In the sync scene the
     * limit becomes 450.
     */
    private static final int SEND_COUNT = 300;

    /**
     * Message type markers. receiveData finds them by substring search, so the order of its checks
     * decides which tag wins when a text contains more than one.
     */
    private static final String TAG_DEL_DARK = "DEL_DARK";
    private static final String TAG_DEL_POISON = "DEL_POI";
    private static final String TAG_USE_ITEM = "ITEM_SEND";
    private static final String TAG_INFO = "INFO";
    private static final String TAG_IDX = "IDX";
    private static final String TAG_RE = "TAG_RE";
    private static final String TAG_SYNC = "SYC_SEND";
    private static final String TAG_GAME = "GAME_SEND";
    private static final String TAG_MAP = "MAP";
    private static final String TAG_GAME_RE = "GAME_RE";
    private static final String TAG_SYNC_RE = "SYC_RE";
    private static final String TAG_TALK = "TAG_TALK";
    /**
     * These three markers only arrive as replies from the server, never from the opponent.
     */
    private static final String TAG_ITEM_OK = ":ok,:";
    private static final String TAG_ITEM_NG= ":ng,:";
    private static final String TAG_CONNECT_OK = "udp_recv_ok";

    /** インターネットが切断された時 */
    private int connectErrorCount;
    /** サーバーとの接続確認済み */
    private boolean serverConnectOk;
    /** 相手と直接接続できなかった時リレー */
    private boolean mRelayServerFlag;
    /** リレー接続時の調整用カウント */
    private int mRelayCount;

    /**
     * Ticks since the last INFO packet arrived. receiveData, errorEnd and the relay switch reset
     * it to zero.
     */
    int stopConnectCount;
    private boolean mLoopFlag;
    /**
     * Static, so every LibUDP instance shares one socket; killUDP closes it and sets it to null.
     */
    private static DatagramSocket mSocket;
    private BattleView mView;
    /**
     * Server requests: one is sent per tick and dropped after a single try, with no
     * acknowledgement.
     */
    List<DataSend> sendServerList = new ArrayList<DataSend>();
    /**
     * Reliable messages to the opponent. The head stays queued and is resent every tick until a
     * matching RE, SYC_RE or GAME_RE reply removes it by dataIdx.
     */
    List<DataSend> sendList = new ArrayList<DataSend>();
    /**
     * Acknowledgements waiting to be sent; each is sent once and removed.
     */
    List<DataSend> reList = new ArrayList<DataSend>();
    /** パケット区別のために整理番号(IDX)をつける */
    private int mDataIdx;
    /** 重複受信したデータは無視するため受信済みのIDXを保持 */
    private int mRecvIdx;
    /**
     * Makes the port field in a sync message get read at most once per instance.
     */
    private boolean mChangePortFlag;

    // ----------------------------------------------------------
    /**
     *  LibUDP
     * @param battleView
     */
    public LibUDP(BattleView battleView)
    {
        mView = battleView;
    }

    // ----------------------------------------------------------
    /**
     * データを順番に更新していく
     */
    public synchronized void upDate()
    {
        try
        {
            // Holds the negation of mView.cpuBattle; connection tracking and sends to the opponent
            // run only when it is true.
            boolean cpuBattle = !mView.cpuBattle;
            int scene = mView.scene;
            if(cpuBattle)
            {
                if(scene == MyConst.SCENE_SYNC)
                {
                    // ポートが対応してなかったらリレーサーバーに切り替え
                    DataUnit unitE = mView.unitData[1];
                    // While the opponent has not confirmed sync and relay is still off, count
                    // ticks toward falling back to the relay.
                    if(!unitE.syncFlag && !mRelayServerFlag)
                    {
                        mRelayCount++;
                        // Switches on the 91st waiting tick. Counters and serverConnectOk are
                        // cleared so the silence checks start fresh over the relay.
                        if(mRelayCount > 90)
                        {
                            stopConnectCount = 0;
                            connectErrorCount = 0;
                            serverConnectOk = false;
                            mRelayServerFlag = true;
                            Log.v("テスト", "リレーに切り替える" + unitE.name);
                        }
                    }
                }
                else
                {
                    // Outside sync, silence is measured in upDate ticks; an INFO packet resets the
                    // count.
                    stopConnectCount++;
                    // 切断確認
                    if(stopConnectCount > 30)
                    {
                        // 切断マーク表示
                        mView.connectImgFlag = true;
                        boolean connect = mView.activity.isConnect();
                        if(!connect)
                        {
                            // ネットが切れている
                            connectErrorCount++;
                        }
                        else
                        {
                            // Between 31 and 300 silent ticks with the device online, the server
                            // is probed only on exactly tick 60 and tick 100. A reply sets
                            // serverConnectOk, which errorEnd later reads.
                            if(stopConnectCount == 60 ||
                                    stopConnectCount == 100)
                            {
                                // サーバーからの受信の確認
                                checkConnectServer();
                            }
                            else if(stopConnectCount > 300)
                            {
                                // 応答なしで切断
                                errorEnd();
                            }
                        }
                    }
                }
                if(stopConnectCount <= 30)
                {
                    mView.connectImgFlag = false;
                }
            }

            // A pending server request takes the whole tick, so no queued opponent message is sent
            // in that tick.
            if(sendServerList.size() > 0)
            {
                sendUDP(sendServerList.get(0));
                sendServerList.remove(0);
            }
            else if(cpuBattle)
            {
                if(mView.hostFlag)
                {
                    // The host flushes every pending acknowledgement before resending its own head
                    // message. Its head message waits while any acknowledgement is queued.
                    if(reList.size() > 0)
                    {
                        while(reList.size() > 0)
                        {
                            sendUDP(reList.get(0));
                            reList.remove(0);
                        }
                    }
                    else if(sendList.size() > 0)
                    {
                        sendUDP(sendList.get(0));
                    }
                }
                else
                {
                    // The guest does the reverse: it resends its head message first and flushes
                    // acknowledgements only once sendList is empty.
                    if(sendList.size() > 0)
                    {
                        sendUDP(sendList.get(0));
                    }
                    else
                    {
                        while(reList.size() > 0)
                        {
                            sendUDP(reList.get(0));
                            reList.remove(0);
                        }
                    }
                }
                // The state snapshot goes out every tick of battle and end scenes, in addition to
                // any queued message sent above.
                if(scene == MyConst.SCENE_BATTLE || scene == MyConst.SCENE_END)
                {
                    sendMyInfo();
                }
            }
        }
        catch(Exception e)
        {
            Log.v("テスト", "udp更新" + e);
        }
    }

    // ----------------------------------------------------------
    /**
     * 通信切断して長いのでエラー処理
     */
    private void connectError(DataSend send)
    {
        // During sync without relay, running out of retries does nothing here, because upDate will
        // switch to the relay. Otherwise the match is ended.
        if(mView.scene != MyConst.SCENE_SYNC || mRelayServerFlag)
        {
            Log.v("テスト", "リレーサーバーでも通信不可");
            errorEnd();
        }
    }

    // ----------------------------------------------------------
    /**
     * 相手通信切断検知時の終了処理
     */
    private void errorEnd()
    {
        mView.activity.viewLoading.removeView();
        stopConnectCount = 0;
        mView.connectImgFlag = false;
        sendList.clear();
        reList.clear();
        // Before battle has started, or during sync, the connection loss just ends the waiting
        // phase.
        if(mView.scene == MyConst.SCENE_SYNC || !mView.startBattle)
        {
            // 戦闘開始してない時は同期待ちを終了させる
            mView.changeScene(MyConst.SCENE_FIRST_END);
        }
        else if(mView.scene != MyConst.SCENE_END)
        {
            // The result is WIN only when this device saw no network drop, the activity reports no
            // network change, and the server answered a check. Any other case ends with LOSE plus
            // the error flag, and connectErrorState is set to WIN.
            if(connectErrorCount == 0 && !mView.activity.changeNetworkFlag &&
                    serverConnectOk)
            {
                mView.battle.endBattle(MyConst.WIN, false);
            }
            else
            {
                mView.connectErrorState = MyConst.WIN;
                mView.battle.endBattle(MyConst.LOSE, true);
                Log.v("テスト", "connectErrorCount" +
                        connectErrorCount);
                Log.v("テスト", "changeNetworkFlag" +
                        mView.activity.changeNetworkFlag);
                Log.v("テスト", "serverConnectOk" +
                        serverConnectOk);
            }
        }
    }

    // ----------------------------------------------------------
    /**
     * 受信データをチェックする
     */
    private void receiveData(String data) throws Exception
    {
        try
        {
            Log.v("テスト", "受信" + data);
            DataUnit my = mView.unitData[0];
            DataUnit enemy = mView.unitData[1];
            GameBattle battle = mView.battle;

            // INFO layout, as built by sendMyInfo: x, y, direction, hp, act, skl, sklFlag,
            // atkFlag, blockFlag, effect, damage, then the time limit only when the host sent it.
            // Example: "INFO1.0,2.0,3,100,..." gives x=1.0, y=2.0, direction=3, hp=100.
            if(data.indexOf(TAG_INFO) != -1)
            {
                // キャラデータ
                stopConnectCount = 0;
                String tmp = data.split(TAG_INFO)[1];
                String info[] = tmp.split(",");
                float x = Float.parseFloat(info[0]);
                float y = Float.parseFloat(info[1]);
                int direction =  Integer.parseInt(info[2]);
                int hp = Integer.parseInt(info[3]);
                float act = Float.parseFloat(info[4]);
                float skl = Float.parseFloat(info[5]);
                int sklFlag = Integer.parseInt(info[6]);
                int atkFlag = Integer.parseInt(info[7]);
                int blockFlag = Integer.parseInt(info[8]);
                int effFlag = Integer.parseInt(info[9]);
                int dmgFlag = Integer.parseInt(info[10]);

                enemy.pos.set(x, y);
                enemy.direction = direction;
                enemy.hp = hp;
                enemy.actVal = act;
                enemy.sklVal = skl;
                battle.upDateHp(enemy, 0);
                battle.upDateAct(enemy, 0);
                battle.upDateSkl(enemy, 0);
                enemy.sklUseFlag = sklFlag;
                // The value -1 means no event for the attack, block and effect fields, and 0 means
                // no damage. sendMyInfo resets atkFlag and blockFlag to -1 after each send.
                if(atkFlag != -1)
                {
                    mView.controller.setAtk(1, atkFlag);
                }
                if(blockFlag != -1)
                {
                    mView.stage.setBlockHit(1, blockFlag);
                }
                if(effFlag != -1)
                {
                    mView.effect.setEffect(effFlag, enemy);
                }
                if(dmgFlag != 0)
                {
                    mView.damage.setDamage(enemy, dmgFlag);
                }
                // Only the guest reads field 11, because only the host appends it.
                if(!mView.hostFlag)
                {
                    // ホスト側の制限時間に合わせる
                    mView.battle.rimitTime = Integer.parseInt(info[11]);
                }
            }
            else if(data.indexOf(TAG_SYNC) != -1)
            {
                // Sync requests are acknowledged with SYC_RE, which also carries this side's relay
                // flag. They are not checked by isDataOverlap.
                setReData(data, TAG_SYNC_RE);
                if(!mChangePortFlag)
                {
                    String idxStr = data.split(TAG_IDX)[1];
                    String[] idxStrs = idxStr.split(",");
                    Log.v("テスト", "ポート切り出します" +
                            idxStrs.length);
                    // A port is read only when another comma-separated field follows the index.
                    // Java's split drops the trailing empty field of a plain "IDX5," message. For
                    // example, "...IDX5,40000_x" sets the opponent port to 40000, and a port of 0
                    // keeps the current one.
                    if(idxStrs.length > 1)
                    {
                        String[] portStr = idxStrs[1].split("_");
                        int port = Integer.parseInt(portStr[0]);

                        // ポート対応
                        if(port != 0)
                        {
                            enemy.port = port;
                        }
                        mChangePortFlag = true;
                    }
                }
            }
            else if(data.indexOf(TAG_SYNC_RE) != -1)
            {
                // Example: "SYC_RE7,1," removes sent message 7, marks the opponent synced if still
                // in sync, and turns relay on because the second field is 1.
                String tmp = data.split(TAG_SYNC_RE)[1];
                String info[] = tmp.split(",");
                int idx = Integer.parseInt(info[0]);
                int portOk = Integer.parseInt(info[1]);
                for(int i = 0; i < sendList.size(); i++)
                {
                    if(sendList.get(i).dataIdx == idx)
                    {
                        sendList.remove(i);
                        if(mView.scene == MyConst.SCENE_SYNC)
                        {
                            enemy.syncFlag = true;
                        }
                        if(portOk == 1)
                        {
                            // 相手がリレーサーバー経由ならこちらも切替
                            mRelayServerFlag = true;
                        }
                        return;
                    }
                }
            }
            else if(data.indexOf(TAG_TALK) != -1)
            {
                // The acknowledgement is queued before the duplicate check, so a resent message is
                // acknowledged again even when it is ignored. Without this, a lost acknowledgement
                // would make the sender retry until connectError.
                setReData(data, TAG_RE);
                if(isDataOverlap(data))return;
                String tmp = data.split(TAG_TALK)[1];
                String info[] = tmp.split(",");
                int charNo = Integer.parseInt(info[0]);
                int talkNo = Integer.parseInt(info[1]);
                mView.msgBox.setTalk(1, charNo, talkNo);
            }
            else if(data.indexOf(TAG_RE) != -1)
            {
                String tmp = data.split(TAG_RE)[1];
                String info[] = tmp.split(",");
                int idx = Integer.parseInt(info[0]);
                // A plain acknowledgement removes the matching queued message. An unknown index is
                // ignored.
                for(int i = 0; i < sendList.size(); i++)
                {
                    if(sendList.get(i).dataIdx == idx)
                    {
                        sendList.remove(i);
                        return;
                    }
                }
            }
            else if(data.indexOf(TAG_USE_ITEM) != -1)
            {
                setReData(data, TAG_RE);
                if(isDataOverlap(data))return;
                String tmp = data.split(TAG_USE_ITEM)[1];
                String info[] = tmp.split(",");
                int idx = Integer.parseInt(info[0]);
                int num = Integer.parseInt(info[1]);
                mView.itemBox.setDoItem(1, idx, num);
            }
            else if(data.indexOf(TAG_DEL_POISON) != -1)
            {
                setReData(data, TAG_RE);
                if(isDataOverlap(data))return;
                enemy.poison = false;
                enemy.poison2 = false;
            }
            else if(data.indexOf(TAG_DEL_DARK) != -1)
            {
                setReData(data, TAG_RE);
                if(isDataOverlap(data))return;
                enemy.dark = false;
            }
            else if(data.indexOf(TAG_GAME) != -1)
            {
                setReData(data, TAG_GAME_RE);
                if(isDataOverlap(data))return;
                String tmp = data.split(TAG_GAME)[1];
                String info[] = tmp.split(",");
                int stageNo = Integer.parseInt(info[0]);
                // GAME carries the start position, then 60 numbers between two MAP markers. These
                // are filled row by row into 30 rows of 2, the order sendGameData writes them.
                int stageMap[][] = new int[30][2];

                // Taking element [1] of the split picks the text between the first and second MAP
                // markers.
                tmp = data.split(TAG_MAP)[1];
                info = tmp.split(",");
                int l = 0;

                // 2値ずつ1行に詰める
                for(int i = 0; i < 60; i++)
                {
                    int idx = Integer.parseInt(info[i]);
                    stageMap[l][i % 2] = idx;
                    if(i % 2 == 1)
                    {
                        l++;
                    }
                }
                mView.stage.unitStartPos = stageNo;
                mView.stage.stageInfo = stageMap;
                my.gameDataFlag = true;
            }
            else if(data.indexOf(TAG_GAME_RE) != -1)
            {
                String tmp = data.split(TAG_GAME_RE)[1];
                String info[] = tmp.split(",");
                int idx = Integer.parseInt(info[0]);
                for(int i = 0; i < sendList.size(); i++)
                {
                    if(sendList.get(i).dataIdx == idx)
                    {
                        sendList.remove(i);
                        // The sending side also sets its gameDataFlag when its map is
                        // acknowledged, so both sides set the flag once the map has been
                        // delivered.
                        my.gameDataFlag = true;
                        return;
                    }
                }
            }
            else if(data.indexOf(TAG_ITEM_OK) != -1)
            {
                Log.v("テスト", "サーバーからITEM_OK");
                mView.itemBox.setUseItem();
            }
            else if(data.indexOf(TAG_ITEM_NG) != -1)
            {
                Log.v("テスト", "サーバーからITEM_NG" + data);
                mView.itemBox.useItemFlag = -1;
            }
            else if(data.indexOf(TAG_CONNECT_OK) != -1)
            {
                // Reply to checkConnectServer; errorEnd reads this to decide the result.
                serverConnectOk = true;
                Log.v("テスト", "サーバーとの接続確認");
            }
        }
        catch(Exception e)
        {
            Log.v("テスト", "受信e=" + e);
        }
    }


    // ----------------------------------------------------------
    /**
     * データの通し番号から重複判断
     */
    public boolean isDataOverlap(String data)
    {
        // Only the last index is remembered, so a message is dropped only when it repeats the
        // immediately previous one. That is enough because the sender repeats its head message
        // until acknowledged. Example: 5, 5, 6 drops the second 5, but 5, 6, 5 accepts both fives.
        String str[] = data.split(TAG_IDX);
        String tmp[] = str[1].split(",");
        int idx = Integer.parseInt(tmp[0]);
        if(mRecvIdx == idx)
        {
            return true;
        }
        mRecvIdx = idx;
        return false;
    }

    // ----------------------------------------------------------
    /**
     * 送信データを設定
     */
    private synchronized void setData(String data)
    {
        DataUnit enemy = mView.unitData[1];
        // Numbers the message and appends ",IDX<n>,". For example, sendTalk(2,5) with mDataIdx 6
        // queues "TAG_TALK2,5,IDX7,". The opponent address and port are captured now, so a later
        // port change does not affect queued entries.
        mDataIdx++;
        DataSend send = new DataSend();
        data += "," + TAG_IDX + mDataIdx + ",";
        send.text = data;
        send.ip = enemy.useIp;
        send.port = enemy.port;
        send.dataIdx = mDataIdx;
        sendList.add(send);
    }

    // ----------------------------------------------------------
    /**
     * 再送信データを設定
     */
    public void setReData(String data, String tag)
    {
        DataUnit enemy = mView.unitData[1];
        String idxStr = data.split(TAG_IDX)[1];
        String tmp[] = idxStr.split(",");
        int idx = Integer.parseInt(tmp[0]);
        DataSend send = new DataSend();
        // Builds the reply from the received index, for example "TAG_RE7,". For sync replies a
        // relay flag is added, giving for example "SYC_RE7,0,".
        String sendData = tag + idx;

        // リレーサーバー使用を伝えるフラグ
        if(TAG_SYNC_RE.equals(tag))
        {
            int reFlag = mRelayServerFlag ? 1 : 0;
            sendData += "," + reFlag;
        }

        sendData += ",";
        send.text = sendData;
        send.ip = enemy.useIp;
        send.port = enemy.port;
        reList.add(send);
    }


    // ----------------------------------------------------------
    /**
     * 同期のデータ送信
     */
    public void sync()
    {
        setData(TAG_SYNC);
    }

    // ----------------------------------------------------------
    /**
     * マップデータを同期
     */
    public void sendGameData()
    {
        // Writes the same row-by-row 30 by 2 layout that receiveData reads back. The map is closed
        // with a second MAP marker so the receiver can split it out.
        String data = TAG_GAME + mView.stage.unitStartPos + ",";

        // マップ情報も送信
        data += TAG_MAP;
        for(int i = 0; i < 30; i++)
        {
            for(int j = 0; j < 2; j++)
            {
                data += mView.stage.stageInfo[i][j];
                data += ",";
            }
        }
        data += TAG_MAP;
        setData(data);
    }

    // ----------------------------------------------------------
    /**
     * 自分のデータを送信
     */
    private void sendMyInfo()
    {
        DataUnit my = mView.unitData[0];
        DataUnit enemy = mView.unitData[1];

        // Sent directly rather than queued, so the snapshot is never retried or acknowledged; the
        // next tick's snapshot replaces a lost one.
        String data = TAG_INFO + my.pos.x + "," + my.pos.y + "," +
                my.direction + "," + my.hp + "," + my.actVal + "," +
                my.sklVal + "," + my.sklUseFlag + "," + my.atkFlag + "," +
                my.blockFlag + "," + my.effKind + "," + my.dmgFlag;
        // Only the host appends the time limit, which the guest adopts.
        if(mView.hostFlag)
        {
            data += "," + mView.battle.rimitTime;
        }
        data += ",";
        sendUDP(data, enemy.useIp, enemy.port);

        // 攻撃判定をリセット
        my.atkFlag = -1;
        my.blockFlag = -1;

        // ダメージ表示
        mView.setDamageEffect(my);
    }

    // ----------------------------------------------------------
    /**
     * 会話のデータを送信
     */
    public void sendTalk(int charNo, int talkNo)
    {
        setData(TAG_TALK + charNo + "," + talkNo);
    }

    // ----------------------------------------------------------
    /**
     * 毒回復のデータを送信
     */
    public void sendDelPoison()
    {
        setData(TAG_DEL_POISON);
    }

    // ----------------------------------------------------------
    /**
     * 回復のデータを送信
     */
    public void sendDelDark()
    {
        setData(TAG_DEL_DARK);
    }

    // ----------------------------------------------------------
    /**
     * サーバーに送信
     */
    public void sendItemServer(String data)
    {
        // Queued in sendServerList, so it is sent once on the next tick and never retried.
        DataSend send = new DataSend();
        send.text = data;

        // サーバーに送る
        send.ip = SERVER_IP;
        send.port = 55554;
        sendServerList.add(send);
    }

    // ----------------------------------------------------------
    /**
     * アイテム使用時のデータを送信
     */
    public void sendUseItem(int num, int kind)
    {
        setData(TAG_USE_ITEM + num + "," + kind);
    }

    // ----------------------------------------------------------
    /**
     * サーバーに確認交信
     */
    public void checkConnectServer()
    {
        DataUnit my = mView.unitData[0];
        DataSend send = new DataSend();
        // Sends this side's port so the server can reply; the reply comes back as udp_recv_ok.
        String data = "check," + my.port + ",";
        send.text = data;

        // サーバーに送る
        send.ip = SERVER_IP;
        send.port = 50011;
        sendUDP(send);
    }

    // ----------------------------------------------------------
    /**
     * 接続済みのソケットをApplicationから取得
     */
    public void copySocket()
    {
        // Shares the socket held by the application; mSocket stays null until this runs.
        mSocket = ExApplication.getSocket();
    }

    // ----------------------------------------------------------
    /**
     * 受信開始！
     */
    public void ReceiveStart()
    {
        mLoopFlag = true;
        // A new thread is started on every call, and all of them are stopped by clearing
        // mLoopFlag.
        new Receive().start();
    }

    // ----------------------------------------------------------
    /**
     * 受信終了。。。。
     */
    public void ReceiveStop()
    {
        mLoopFlag = false;
    }

    // ----------------------------------------------------------
    /**
     * データを送信する
     */
    private void sendUDP(DataSend send)
    {
        // Counts tries per message. Past the limit the count restarts at zero, so during sync
        // without relay the message keeps being resent.
        send.count++;
        int maxCount = SEND_COUNT;
        // In the sync scene the limit becomes 450 tries instead of 300.
        if(mView.scene == MyConst.SCENE_SYNC)
        {
            // 同期確認時は余裕持たせる
            maxCount *= 1.5f;
        }

        if(send.count > maxCount)
        {
            send.count = 0;
            connectError(send);
        }
        else
        {
            sendUDP(send.text, send.ip, send.port);
        }
    }
    private void sendUDP(String data, String ip, int port)
    {
        // In relay mode, traffic for the opponent goes to the server on port 51000, prefixed with
        // the opponent's global IP and port. For example, "INFO..." becomes
        // "<globalIp>_<port>_INFO...".
        if(mRelayServerFlag && !ip.equals(SERVER_IP))
        {
            DataUnit e = mView.unitData[1];
            data = e.globalIp + "_" + e.port + "_" + data;
            ip = SERVER_IP;
            port = 51000;
        }
        Log.v("テスト", "送信=" + data);
        try
        {
            // The actual host and port come from ServerSetting: server-bound packets use its host
            // lookup, and every packet uses its port mapping.
            InetAddress addr = InetAddress.getByName(ip.equals(SERVER_IP) ? ServerSetting.host(ip) : ip);
            byte[] buf = data.getBytes("UTF-8");
            DatagramPacket packet = new DatagramPacket(buf, buf.length, addr, ServerSetting.port(addr, port));
            mSocket.send(packet);
        }
        catch(Exception e)
        {
            // Send failures are only printed, so a failure looks like a lost packet; only queued
            // messages get retried.
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------
    /**
     * 受信ループ終了
     */
    public void stopUDP()
    {
        mLoopFlag = false;
    }
    public void killUDP()
    {
        // Clears both opponent queues and closes the shared socket. Closing it makes a blocked
        // receive throw, so the receive loop sees mLoopFlag false and ends.
        mLoopFlag = false;
        sendList.clear();
        reList.clear();
        if(mSocket != null)
        {
            // Closing affects every instance, because the socket is static.
            mSocket.close();
            mSocket = null;
        }
    }

    // -------------------------------------------------------------------------
    /**
     * 受信thread
     */
    class Receive extends Thread
    {
        // ----------------------------------------------------------
        /**
         * 受信スレッド
         */
         public void run()
        {
            final int BUFSIZE = 1024;
            // The buffer and packet are reused for every datagram, and bytes beyond 1024 are cut
            // off.
            byte[] buffer = new byte[BUFSIZE];
            DatagramPacket packet = new DatagramPacket(buffer, BUFSIZE);
            // mLoopFlag is checked only between receives, so stopping takes effect after the next
            // datagram or when the socket is closed.
            while(mLoopFlag)
            {
                try
                {
                    mSocket.receive(packet);
                    int length = packet.getLength();
                    String data = new String(buffer, 0, length);
                    // Takes the same lock as upDate and setData, so queue changes made by
                    // receiveData never interleave with sending.
                    synchronized(LibUDP.this)
                    {
                        receiveData(data);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }  // end Receive

}  // end LibUDP
