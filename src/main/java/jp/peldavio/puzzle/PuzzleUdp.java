/*
 * Runs a match's UDP traffic between this device (slot 0) and up to three peers (slots 1–3): a
 * readiness handshake first, then colon-delimited state packets sent once per tick. Peers are
 * reached directly, or through the relay at port 51000 once their slot is marked as turned, in
 * which case each packet is prefixed with the peer's "ip_port_". The caller registers peers with
 * setPlayerData and setHashMap and starts the receive thread. It calls sendDataReady each tick
 * until recvStart is true, then sendDataUdp. The receive thread parses incoming packets and
 * reports new commands and stats through UdpInterface.
 */
package jp.peldavio.puzzle;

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

/*
 * サーバーのポート　51000番
 */

class PuzzleUdp
{
    //メンバー
    public  UdpPlayerData[] playerData;	//UDPの情報holder
    public  UdpEnemyData[] enemyData;
    public  UdpSystemData[] systemData;
    public  int hostId = 0;
    /**
     * Selects the packet set sendDataUdp builds: host packets carry every tracked slot, guest
     * packets only this device's own command.
     */
    public  boolean host = false;
    /**
     * Becomes true when all three peers report started or the 300-tick handshake timeout passes.
     * This is what moves peers' status from -2 to -1 in sendDataReady.
     */
    public  boolean recvStart = false;
    public  boolean recvFinish = false;
    /**
     * Once set, further -1 handshake packets are ignored, so recvStart() and the
     * UdpInterface.recvStart callback fire at most once.
     */
    public  boolean recvConnect = false;

    //インス
    private DatagramSocket	socket;
    /**
     * Nulled by remove(); sendData checks it so queued sends after removal do nothing.
     */
    private UdpInterface uif;
    /**
     * Shared by all packet builders. Each builder clears it and returns a new String, so a result
     * stays valid after the next build.
     */
    private StringBuilder sb;
    /**
     * Maps remote userId to local slot. SparseIntArray.get returns 0 for an unknown id, so packets
     * from unregistered users are applied to slot 0.
     */
    private SparseIntArray hashMap;

    /**
     * Volatile because RecvLoop reads it on its own thread while remove() clears it.
     */
    private volatile boolean recvLoop = false;
    /**
     * Tick countdown shared by both send methods. Handshake deadlines are measured as offsets
     * below timeCounterMax.
     */
    private int timeCounter = 10000;
    private int timeCounterMax = 10000;

    /**
     * Last system slot written by setSystemCommand. It starts at 0, so the first command goes to
     * slot 1.
     */
    private int index = 0;
    /**
     * Packet layout: 1, 3, 2 or anything else picks the formats built in getSendDataHostCommand
     * and getSendDataHostHp.
     */
    private int type = 2;

    /**
     * Callbacks run on the RecvLoop thread for received data and on the caller's thread for
     * handshake timeouts.
     */
    interface UdpInterface{
        void recvPlayerCommand(int playerId, String command);
        void recvPlayerHp(int playerId, int hp);
        void recvPlayerShield(int playerId, int shield);
        void recvPlayerReraise(int playerId, int reraise);
        void recvEnemyCommand(int enemyId, String command);
        void recvEnemyHp(int enemyId, int hp);
        void recvSystemCommand(int systemId, String command);
        void sendResult(int result, int point);
        void setPlayerConnect();
        void recvStart();
        void connectError(int playerId);
    }

    PuzzleUdp(UdpInterface udpInterface){
        uif = udpInterface;
        socket = ExApplication.getSocket();
        sb = new StringBuilder(256);
        hashMap = new SparseIntArray();
        playerData = new UdpPlayerData[8];
        enemyData = new UdpEnemyData[3];
        systemData = new UdpSystemData[3];

        try{
            // A 5000 ms receive timeout lets RecvLoop wake up regularly and re-check recvLoop.
            socket.setSoTimeout(5000);
        }catch(SocketException |RuntimeException  e){
            e.printStackTrace();
        }

        for(int i = 0; i < 8; i++){
            playerData[i] = new UdpPlayerData();
            // Marks command number 0 as already delivered, so the initial "999" command with
            // commandNo 0 is never passed to recvPlayerCommand.
            playerData[i].recvCommand.put(0, 1);

            if(i <= 2){
                enemyData[i] = new UdpEnemyData();
                systemData[i] = new UdpSystemData();
            }
        }
    }

    public void setType(int type){
        this.type = type;
    }

    /**
     * Stops the receive loop and drops all state. Closing the socket makes a blocked receive
     * throw, so the thread exits without waiting for the timeout.
     */
    public void remove(){
        recvLoop = false;

        for(int i = 0; i < 8; i++){
            playerData[i] = null;

            if(i <= 2){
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

        if(socket != null){
            socket.close();
        }
    }

    /**
     * Needs setHashMap to be filled first, because every received packet is mapped to a slot
     * through hashMap.
     */
    void startRecvLoop(){
        recvLoop = true;
        new RecvLoop().start();
    }

    /**
     * Sets the last-heard timestamp of peer slots 1–3 to now.
     */
    void resetTime(){
        long now = System.currentTimeMillis();

        for(int i = 1; i < 4; i++){
            if(playerData[i] != null){
                playerData[i].time = now;
            }
        }
    }

    /**
     * Presets every handshake flag, so sendDataReady and the -1 completion check treat CPU slots
     * as already connected and never send to them.
     */
    public void setCpuData(int playerId){
        playerData[playerId].cpu = true;

        playerData[playerId].recvReady = true;
        playerData[playerId].recvStart = true;
        playerData[playerId].recvFinish = true;
        playerData[playerId].recvConnect = true;
    }

    /**
     * Slot 0 only stores this device's own addresses. A peer must be registered after slot 0,
     * because its globalIp is compared with slot 0's.
     */
    void setPlayerData(int playerId, int port, String localIp, String globalIp){
        playerData[playerId].port = port;		//PORT
        playerData[playerId].localIp = localIp;	//ローカルIP
        playerData[playerId].globalIp = globalIp;	//グローバルIP

        if(playerId == 0){
            return;
        }

        // A peer with the same global address as this device is routed through the relay at once.
        // Any other peer gets a direct address and its own port.
        if(globalIp.equals(playerData[0].globalIp)){
            setTurn(playerId);
        }else{
            playerData[playerId].sendPort = port;

            try{
                playerData[playerId].inetAddress = InetAddress.getByName(globalIp);
            }catch(UnknownHostException |NetworkOnMainThreadException  e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Each new command raises commandNo, which receivers use to deliver it once even though it is
     * resent every command tick.
     */
    public void setPlayerCommand(int playerId, String command){
        playerData[playerId].command = command;
        playerData[playerId].commandNo += 1;
    }

    public void setEnemyCommand(int enemyId, String command){
        enemyData[enemyId].command = command;
        enemyData[enemyId].commandNo += 1;
    }

    /**
     * Rotates through the three system slots, so each command packet resends the last three system
     * commands. Example: with index 2, the next call writes slot 0.
     */
    void setSystemCommand(int systemId, String command){
        index += 1;
        if(index == 3){index = 0;}

        systemData[index].command = command;
        systemData[index].commandNo += 1;
    }


    boolean getRecvStart(int playerId){
        return playerData[playerId].recvStart;
    }

    /**
     * Also records the userId in the slot, which is what outgoing packets put in their id field.
     */
    void setHashMap(int userId, int index){
        hashMap.put(userId, index);
        playerData[index].userId = userId;
    }

    int getIndex(int userId){
        return hashMap.get(userId, 0);
    }

    SparseIntArray getHashMap(){
        return hashMap;
    }

    /**
     * Handshake tick: sends each human peer a status packet and escalates how it is reached. After
     * 100 ticks without a start, the peer goes through the relay. After 200, the port the peer
     * reported is used. After 300, the match starts anyway.
     */
    public void sendDataReady(){
        timeCounter -= 1;

        for(int i = 1; i < 4; i++){
            if(!playerData[i].cpu){
                //CPUじゃないとき
                //準備が出来ていないとき
                if(!playerData[i].recvStart){
                    //ポート切り替え
                    if(timeCounter <= timeCounterMax - 200){
                        // Checked before the 100-tick branch, so from tick 200 on only setTurnPort
                        // runs. Example: counter 9750 is ≤ 9800, so this branch is taken.
                        setTurnPort(i);
                    }else if(timeCounter <= timeCounterMax - 100){
                        // Example: counter 9850 is ≤ 9900 but not ≤ 9800, so the peer is switched
                        // to the relay.
                        setTurn(i);
                    }
                }

                //データ送信状態がOFFの時
                if(!playerData[i].sending){
                    int turn = playerData[i].turn ? 1 : 0;	//ターンしたかどうか
                    // Status tells the peer how far this side has got: -3 means nothing has been
                    // heard from it yet, -2 means heard but not all peers started, -1 means
                    // started.
                    int ok = -3;
                    if(!playerData[i].recvReady){
                        ok = -3;
                    }else if(!recvStart){
                        ok = -2;
                    }else{
                        ok = -1;
                    }

                    // Example: status -2, own userId 42 and a relayed peer give ":-2:42:1:".
                    String data = ":" + ok + ":" + playerData[0].userId + ":" + turn + ":";

                    try{
                        // Set before queuing so the next tick does not queue a second send to this
                        // peer. sendData clears it once the send attempt ends.
                        playerData[i].sending = true;	//データ送信フラグON
                        if(playerData[i].turn){
                            data = (playerData[i].globalIp + "_" + playerData[i].turnPort + "_") + data;
                        }

                        new UDP(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data, i);
                    }catch(RejectedExecutionException e){
                        e.printStackTrace();
                        playerData[i].sending = false;	//データ送信フラグOFF
                    }
                }
            }
        }

        if(!recvStart){
            // All three slots must report started. CPU slots already pass because of setCpuData.
            if(playerData[1].recvStart && playerData[2].recvStart && playerData[3].recvStart){
                recvStart = true;
            }
        }


        if(!recvStart){
            // After 300 ticks the match starts without the missing peers, and connectError is
            // reported for each slot that never reached started.
            if(timeCounter <= (timeCounterMax - 300)){
                recvStart();

                for(int i = 1; i < 4; i++){
                    if(!playerData[i].recvStart){
                        uif.connectError(i);
                    }
                }
            }
        }
    }

    /**
     * Sets recvConnect too, so late -1 packets can no longer start the match a second time.
     */
    private void recvStart(){
        recvStart = true;
        recvConnect = true;
        uif.recvStart();
    }

    /**
     * Points the slot at the relay host with its send port. If resolution fails, nothing changes
     * and a later call tries again.
     */
    public void setTurn(int i){
        if(playerData[i].turn){
            return;
        }

        InetAddress inetAddress = null;

        try{
            inetAddress = InetAddress.getByName(ServerSetting.host("203.0.113.17"));
        }catch(UnknownHostException e){
            e.printStackTrace();
        }

        if(inetAddress == null){
            return;
        }

        playerData[i].inetAddress = inetAddress;
        playerData[i].sendPort = ServerSetting.port(inetAddress, 51000);
        // The relay prefix starts with the peer's registered port. setTurnPort may later replace
        // it with a port the peer reported.
        playerData[i].turnPort = playerData[i].port;
        playerData[i].turn = true;
    }

    /**
     * in is the split handshake packet. When its turn field is not "0", the sender is using the
     * relay, so this side switches too. It also records the number before the first "_" in the
     * fourth field as recvPort.
     */
    private void setTruePort(String[] in, int i){
        if(in[2].equals("0")){
            return;
        }
        if(!playerData[i].turn){
            setTurn(i);
        }

        String[] aray = in[3].split("_", -1);
        playerData[i].recvPort = Integer.parseInt(aray[0]);
    }

    /**
     * Used once per slot: it applies recvPort only if one has been received, then locks it with
     * truePort.
     */
    private void setTurnPort(int i){
        if(playerData[i].truePort){
            return;
        }

        if(playerData[i].recvPort != 0){
            playerData[i].turnPort = playerData[i].recvPort;
            playerData[i].truePort = true;
        }
    }

    /**
     * Builds the host's command packet as ":code:" followed by "id/commandNo/command:" entries
     * and, except for type 1, the three system entries. Example for type 2: code 5, 4 player
     * entries, 3 enemy entries and 3 system entries, 10 entries in total.
     */
    private String getSendDataHostCommand(){
        sb.setLength(0);

        switch(type){
            case 1:{
                // Type 1 sends only slot 0's command and returns early, so no system entries are
                // appended.
                sb.append(":9:");

                sb.append(playerData[0].userId);
                sb.append("/");
                sb.append(playerData[0].commandNo);
                sb.append("/");
                sb.append(playerData[0].command);
                sb.append(":");
                //このタイプはシステムデータを付けない
                return sb.toString();
            }
            case 3:{
                sb.append(":3:");

                for(int i = 0; i < 8; i++){
                    sb.append(playerData[i].userId);
                    sb.append("/");
                    sb.append(playerData[i].commandNo);
                    sb.append("/");
                    sb.append(playerData[i].command);
                    sb.append(":");
                }
                break;
            }
            case 2:{
                sb.append(":5:");

                for(int i = 0; i < 4; i++){
                    sb.append(playerData[i].userId);
                    sb.append("/");
                    sb.append(playerData[i].commandNo);
                    sb.append("/");
                    sb.append(playerData[i].command);
                    sb.append(":");
                }

                for(int i = 0; i < 3; i++){
                    sb.append(i);
                    sb.append("/");
                    sb.append(enemyData[i].commandNo);
                    sb.append("/");
                    sb.append(enemyData[i].command);
                    sb.append(":");
                }
                break;
            }
            default:{
                sb.append(":7:");

                for(int i = 0; i < 4; i++){
                    sb.append(playerData[i].userId);
                    sb.append("/");
                    sb.append(playerData[i].commandNo);
                    sb.append("/");
                    sb.append(playerData[i].command);
                    sb.append(":");
                }
                break;
            }
        }

        // Shared trailer for types 3, 2 and default: one entry per system slot, keyed by slot
        // number instead of userId.
        for(int i = 0; i < 3; i++){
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
     * Builds the host's stats packet. Player entries are "id/hp/reraise/shield". Type 2 adds
     * "slot/hp" entries for the three enemies. Type 1 covers slots 0–1, type 3 covers all eight,
     * and the others cover four.
     */
    private String getSendDataHostHp(){
        sb.setLength(0);

        switch(type){
            case 1:{
                sb.append(":10:");

                for(int i = 0; i < 2; i++){
                    sb.append(playerData[i].userId);
                    sb.append("/");
                    sb.append(playerData[i].hp);
                    sb.append("/");
                    sb.append(playerData[i].reraise);
                    sb.append("/");
                    sb.append(playerData[i].shield);
                    sb.append(":");
                }
                break;
            }
            case 3:{
                sb.append(":4:");

                for(int i = 0; i < 8; i++){
                    sb.append(playerData[i].userId);
                    sb.append("/");
                    sb.append(playerData[i].hp);
                    sb.append("/");
                    sb.append(playerData[i].reraise);
                    sb.append("/");
                    sb.append(playerData[i].shield);
                    sb.append(":");
                }
                break;
            }
            case 2:{
                sb.append(":6:");

                for(int i = 0; i < 4; i++){
                    sb.append(playerData[i].userId);
                    sb.append("/");
                    sb.append(playerData[i].hp);
                    sb.append("/");
                    sb.append(playerData[i].reraise);
                    sb.append("/");
                    sb.append(playerData[i].shield);
                    sb.append(":");
                }

                for(int i = 0; i < 3; i++){
                    sb.append(i);
                    sb.append("/");
                    sb.append(enemyData[i].hp);
                    sb.append(":");
                }
                break;
            }
            default:{
                sb.append(":8:");

                for(int i = 0; i < 4; i++){
                    sb.append(playerData[i].userId);
                    sb.append("/");
                    sb.append(playerData[i].hp);
                    sb.append("/");
                    sb.append(playerData[i].reraise);
                    sb.append("/");
                    sb.append(playerData[i].shield);
                    sb.append(":");
                }
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Guest packets carry only this device's command, with code 2. Receivers use it to refresh the
     * sender's last-heard time.
     */
    private String getSendDataGuest(){
        sb.setLength(0);

        sb.append(":2:");
        sb.append(playerData[0].userId);
        sb.append("/");
        sb.append(playerData[0].commandNo);
        sb.append("/");
        sb.append(playerData[0].command);
        sb.append(":");

        return sb.toString();
    }

    /**
     * Main-phase tick: the counter parity chooses the packet. Example: the host sends stats at
     * 9999 and commands at 9998. The guest sends on odd ticks only and skips even ones.
     */
    public void sendDataUdp(){
        timeCounter -= 1;

        // Wraps from 0 back to timeCounterMax, so the counter never goes negative and the parity
        // keeps alternating.
        if(timeCounter == 0){
            timeCounter = timeCounterMax;
        }

        String message;

        if(host){
            if(timeCounter % 2 == 0){
                message = getSendDataHostCommand();
            }else{
                message = getSendDataHostHp();
            }
        }else{
            if(timeCounter % 2 == 0){
                return;
            }else{
                message = getSendDataGuest();
            }
        }

        // Only human peers that are connected and have no send in progress get the packet. A peer
        // whose previous send is still pending misses this tick.
        for(int i = 1; i < 4; i++){
            if(!playerData[i].cpu){
                //CPUじゃないとき
                if(!playerData[i].sending && playerData[i].connect){
                    //データ送信状態がOFFかつ、接続状態かの時

                    try{
                        playerData[i].sending = true;	//データ送信フラグON
                        String data = message;
                        if(playerData[i].turn){
                            data = (playerData[i].globalIp + "_" + playerData[i].turnPort + "_") + data;
                        }
                        new UDP(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data, i);
                    }catch(RejectedExecutionException e){
                        e.printStackTrace();
                        playerData[i].sending = false;	//データ送信フラグOFF
                    }
                }
            }
        }
    }

    /**
     * Runs on an executor thread. param holds the packet string and the slot index. Send errors
     * are only printed, and the sending flag is cleared either way, so the next tick can try
     * again.
     */
    private String sendData(Object... param){
        String data = (String)param[0];
        int color = (Integer)param[1];

        if(uif == null){
            return null;
        }

        try{
            byte[] send = data.getBytes("UTF-8");
            DatagramPacket packet = new DatagramPacket(send, send.length, playerData[color].inetAddress, playerData[color].sendPort);
            socket.send(packet);
        }catch(Exception e){
            e.printStackTrace();
        }

        // The check stops a send finishing after remove() from touching the nulled arrays.
        if(playerData != null && playerData[color] != null){
            playerData[color].sending = false;
        }

        return null;
    }




    /**
     * Splits a packet into fields after its leading colon and dispatches on the numeric code.
     * Parse errors are thrown to RecvLoop, which prints them and carries on.
     */
    private void recvData(String in){
        // Example: ":-2:42:0:" becomes ["-2","42","0",""]. The limit -1 keeps the trailing empty
        // field.
        String[] aray = in.replaceFirst(":", "").split(":", -1);

        if(!Util.isNumber(aray[0])){
            return;
        }

        int message = Integer.parseInt(aray[0]);

        switch(message){
            case -3: {
                // The peer is alive but has not heard this side yet, so only readiness is
                // recorded.
                int i = hashMap.get(Integer.parseInt(aray[1]));
                playerData[i].recvReady = true;
                setTruePort(aray, i);
                break;
            }
            case -2: {
                // The peer has heard this side. Its slot counts toward the started check in
                // sendDataReady.
                int i = hashMap.get(Integer.parseInt(aray[1]));
                playerData[i].recvReady = true;
                playerData[i].recvStart = true;
                setTruePort(aray, i);
                uif.setPlayerConnect();
                break;
            }
            case -1: {
                // The peer has started. When all three slots are connected, the match starts here,
                // before the handshake timeout.
                if(recvConnect){
                    return;
                }
                int i = hashMap.get(Integer.parseInt(aray[1]));
                playerData[i].recvReady = true;
                playerData[i].recvStart = true;
                playerData[i].recvConnect = true;
                setTruePort(aray, i);
                if(!recvConnect && playerData[1].recvConnect && playerData[2].recvConnect && playerData[3].recvConnect){
                    recvStart();
                }
                break;
            }
            case 2: {
                // A guest command packet. Passing true also refreshes the sender's last-heard
                // time.
                recvPlayerDataCommand(aray[1], true);
                break;
            }
            case 3: {
                // Field offsets follow getSendDataHostCommand: for code 3, fields 1–8 are players
                // and 9–11 are system slots.
                for(int i = 1; i < 9; i++){
                    recvPlayerDataCommand(aray[i], false);
                }
                for(int i = 9; i < 12; i++){
                    recvSystemDataCommand(aray[i]);
                }
                break;
            }
            case 4: {
                for(int i = 1; i < 9; i++){
                    recvPlayerDataHp(aray[i], i);
                }
                break;
            }
            case 5: {
                for(int i = 1; i < 5; i++){
                    recvPlayerDataCommand(aray[i], false);
                }
                for(int i = 5; i < 8; i++){
                    recvEnemyDataCommand(aray[i]);
                }
                for(int i = 8; i < 11; i++){
                    recvSystemDataCommand(aray[i]);
                }
                break;
            }
            case 6: {
                for(int i = 1; i < 5; i++){
                    recvPlayerDataHp(aray[i], i);
                }
                for(int i = 5; i < 8; i++){
                    recvEnemyDataHp(aray[i]);
                }
                break;
            }
            case 7: {
                for(int i = 1; i < 5; i++){
                    recvPlayerDataCommand(aray[i], false);
                }
                for(int i = 5; i < 8; i++){
                    recvSystemDataCommand(aray[i]);
                }
                break;
            }
            case 8: {
                for(int i = 1; i < 5; i++){
                    recvPlayerDataHp(aray[i], i);
                }
                break;
            }
            case 9: {
                recvPlayerDataCommand(aray[1], false);
                break;
            }
            case 10: {
                for(int i = 1; i < 3; i++){
                    recvPlayerDataHp(aray[i], i);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Delivers a player's command only the first time its commandNo is seen. The repeated resends
     * of the same command are ignored.
     */
    private void recvPlayerDataCommand(String in, boolean first){
        String[] data = in.split("/", -1);

        // An unknown userId maps to slot 0 (SparseIntArray default).
        int i = hashMap.get(Integer.parseInt(data[0]));

        if(first){
            playerData[i].time = System.currentTimeMillis();
        }

        int no = Integer.parseInt(data[1]);
        if(playerData[i].recvCommand.get(no, 0) == 0){
            playerData[i].recvCommand.put(no, 1);
            uif.recvPlayerCommand(i, data[2]);
        }
    }

    /**
     * i is the entry's position in the packet, not a slot. The slot comes from the userId in the
     * entry.
     */
    private void recvPlayerDataHp(String in, int i){
        String[] data = in.split("/", -1);

        int player = hashMap.get(Integer.parseInt(data[0]));

        //先頭のデータの時だけ受信時刻を更新
        if(i == 1){
            playerData[player].time = System.currentTimeMillis();
        }

        uif.recvPlayerHp(player, Integer.parseInt(data[1]));
        uif.recvPlayerReraise(player, Integer.parseInt(data[2]));
        uif.recvPlayerShield(player, Integer.parseInt(data[3]));
    }

    /**
     * Entries are "slot/commandNo/command". Out-of-range slots are dropped. A new number is
     * delivered once and copied to commandNo, so this device's next setSystemCommand for that slot
     * continues from it.
     */
    private void recvSystemDataCommand(String in){
        String[] data = in.split("/", -1);

        int no = Integer.parseInt(data[0]);
        int com = Integer.parseInt(data[1]);

        if(no < 0 || no >= systemData.length){
            return;
        }

        if(systemData[no].recvCommand.get(com, 0) == 0){
            systemData[no].recvCommand.put(com, 1);
            systemData[no].commandNo = com;

            uif.recvSystemCommand(no, data[2]);
        }
    }

    /**
     * Same scheme as system entries, for the three enemy slots.
     */
    private void recvEnemyDataCommand(String in){
        String[] data = in.split("/", -1);

        int no = Integer.parseInt(data[0]);
        int com = Integer.parseInt(data[1]);

        if(no < 0 || no >= enemyData.length){
            return;
        }

        if(enemyData[no].recvCommand.get(com, 0) == 0){
            enemyData[no].recvCommand.put(com, 1);
            enemyData[no].commandNo = com;

            uif.recvEnemyCommand(no, data[2]);
        }
    }

    /**
     * Entries are "slot/hp". Enemy hp is forwarded without deduplication, as player stats are.
     */
    private void recvEnemyDataHp(String in){
        String[] data = in.split("/", -1);

        int no = Integer.parseInt(data[0]);
        int hp = Integer.parseInt(data[1]);

        if(no < 0 || no >= enemyData.length){
            return;
        }

        uif.recvEnemyHp(no, hp);
    }


    /**
     * Receives until recvLoop is cleared. Timeouts and parse errors are printed and the loop
     * continues.
     */
    private class RecvLoop extends Thread{
        @Override
        public void run(){
            while(recvLoop){
                try{
                    // Datagrams longer than 1024 bytes are truncated by DatagramSocket, cutting
                    // off the fields at the end of large packets.
                    byte[] buffer = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);

                    String input = new String(buffer, 0, packet.getLength());

                    // Only colon-prefixed text is treated as a game packet. Anything else is
                    // dropped.
                    if(input.startsWith(":")){
                        recvData(input);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each send runs as its own task on the shared thread pool. The weak reference lets a
     * PuzzleUdp be collected even while sends are queued.
     */
    private static class UDP extends AsyncTask<Object, Void, String>{
        private WeakReference<PuzzleUdp> reference;

        private UDP(PuzzleUdp udp){
            reference = new WeakReference<>(udp);
        }

        @Override
        protected String doInBackground(Object... param){
            // If the owner has been collected, the task ends without sending anything.
            PuzzleUdp puzzleUdp = (reference != null) ? reference.get() : null;

            if(puzzleUdp == null){
                return null;
            }

            return puzzleUdp.sendData(param);
        }
    }
}
