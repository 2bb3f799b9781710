/*
 * Handles item use in a boss battle for the local player and for CPU players. A request first
 * refreshes the party and enemy snapshots and checks whether the item can have any effect. It then
 * sends a keyed request over UDP on a background task. When a reply starting with ":ok," comes
 * back, the item's command, effects, sounds and status icons are applied, plus host-only healing
 * and revival. CPU players choose an item and go through the same sendDataItem path. useItemBreak
 * and setUseItemVisible are public entry points for clearing a status effect and its icon when it
 * ends.
 */
package jp.peldavio.tactics;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.common.ServerSetting;

public class TacticsBossItem {
    /**
     * Callback into the battle screen that owns the player, enemy and view state; remove() sets it
     * to null, and the reply handler checks for that before doing any work.
     */
    private ItemInterface itemInterface;
    /**
     * Snapshot of the three enemies, overwritten by getEnemydata() before each manual item use;
     * the status flags set here (change, poison, darkness) are what canUseItem reads on the next
     * check.
     */
    private TacticsBossEnemyData[] enemyData = new TacticsBossEnemyData[3];
    /**
     * Snapshot of the four party members, refilled by getPlayerData(). Index 0 supplies the item
     * slots, user id and current targets whenever an item is sent or applied.
     */
    private TacticsPlayerData[] playerData = new TacticsPlayerData[4];
    /**
     * Slot index of the last item sent to the server; the ":ok," reply reads it to pick the slot
     * to apply, so a newer send before the reply arrives replaces it.
     */
    private int itemIndex;

    TacticsBossItem(ItemInterface itemInterface){
        this.itemInterface = itemInterface;
    }

    /**
     * Drops all references so the screen can be released; afterwards any late UDP reply is
     * ignored, and useItemBreak returns at its null checks.
     */
    public void remove() {
        playerData[0] = null;
        playerData[1] = null;
        playerData[2] = null;
        playerData[3] = null;
        playerData = null;
        enemyData = null;
        itemInterface = null;
    }

    /**
     * One-shot background task: the request string goes out in doInBackground, and the server's
     * reply is handed to onPostExecute on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class UDP extends AsyncTask<Object, Void, String>{
        @Override
        protected String doInBackground(Object... params){
            return sendData(params);
        }

        /**
         * An empty message means the send or receive failed or timed out. It is skipped, as is any
         * reply that arrives after remove().
         */
        @Override
        protected void onPostExecute(String msg){
            if(!msg.isEmpty() && itemInterface != null) {
                recvDataItem(msg);
            }
        }
    }

    /**
     * Maps an item code to its numeric id. A "w" code gives an odd id, and its "s" partner gives
     * the next even id, which the rest of the class treats as the party-wide (H) version. Null or
     * unknown codes give 0, which canUseItem rejects.
     */
    public int itemCodeToId(String itemCode){
        if(itemCode == null){
            return 0;
        }
        else if(itemCode.equals("item0_1w")){// 1:回復薬
            return 1;
        } else if(itemCode.equals("item0_1s")){
            return 2;
        } else if(itemCode.equals("item0_7w")){// 3:エリクサー
            return 3;
        } else if(itemCode.equals("item0_7s")){
            return 4;
        } else if(itemCode.equals("item0_2w")){// 5:蘇生薬
            return 5;
        } else if(itemCode.equals("item0_2s")){
            return 6;
        } else if(itemCode.equals("item0_8w")){// 7:攻撃力UP
            return 7;
        } else if(itemCode.equals("item0_8s")){
            return 8;
        } else if(itemCode.equals("item3_2w")){// 9:全体状態異常回復
            return 9;
        } else if(itemCode.equals("item3_2s")){
            return 10;
        } else if(itemCode.equals("item0_4w")){// 11:スロウ
            return 11;
        } else if(itemCode.equals("item0_4s")){
            return 12;
        } else if(itemCode.equals("item0_3w")){// 13:毒増粋液
            return 13;
        } else if(itemCode.equals("item0_3s")){
            return 14;
        } else if(itemCode.equals("item0_5w")){// 15:暗闇
            return 15;
        } else if(itemCode.equals("item0_5s")){
            return 16;
        } else if(itemCode.equals("item3_1w")){// 17:全体回復
            return 17;
        } else if(itemCode.equals("item3_1s")){
            return 18;
        } else if(itemCode.equals("item0_6w")){// 19:超雷術
            return 19;
        } else if(itemCode.equals("item0_6s")){
            return 20;
        }else if(itemCode.equals("item12_1w")){// 21:AP最大
            return 21;
        } else if(itemCode.equals("item12_1s")){
            return 22;
        }else if(itemCode.equals("item12_2w")){// 23:SP最大
            return 23;
        } else if(itemCode.equals("item12_2s")){
            return 24;
        }else{
            return 0;
        }
    }

    /**
     * Blocking send and receive of one datagram, run on the task's worker thread; the first
     * parameter must be the request String.
     */
    private String sendData(Object... val){
        String sendMsg = (String)val[0];
        String recvMsg = "";

        try {
            byte[] sendBuf = sendMsg.getBytes("UTF-8");
            // Only the first 16 bytes of the reply are kept, which is enough to check the ":ok,"
            // prefix.
            byte recvBuf[] = new byte[16];
            InetAddress address = InetAddress.getByName(ServerSetting.host("203.0.113.17"));
            DatagramPacket packetToServer = new DatagramPacket(sendBuf, sendBuf.length, address, ServerSetting.port(address, 55554));
            DatagramPacket packetFromServer = new DatagramPacket(recvBuf, recvBuf.length);
            DatagramSocket clientSocket = new DatagramSocket();
            try {
                // Waits at most 2000 ms for a reply; a timeout raises an IOException that the
                // outer catch handles, so the empty string is returned.
                clientSocket.setSoTimeout(2000);
                clientSocket.send(packetToServer);
                clientSocket.receive(packetFromServer);
            } finally {
                clientSocket.close();
            }
            // Decodes the whole 16-byte buffer rather than just the received length, so a short
            // reply has trailing NUL characters; recvDataItem only tests startsWith, so the
            // padding does no harm.
            recvMsg = new String(packetFromServer.getData(), "UTF-8");
        }
        catch (IOException e) {
            // Any network failure is only logged, and the caller gets "" and does nothing.
            e.printStackTrace();
        }
        return recvMsg;
    }

    // アイテムを使用開始したリクエストを送信する
    public void sendDataUseItem(int userId, String itemCode){
        // Builds the request body from the user id and item code, then runs the UDP task on the
        // shared thread pool so several requests can be in flight.
        String sendMsg = getEncryptionText(userId, itemCode);
        UDP networkTask = new UDP();
        try {
            // If the executor refuses the task, the request is only logged; the item lock set by
            // sendDataItem then stays until its 2000 ms reset.
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,sendMsg);
        }catch(RejectedExecutionException e){
            e.printStackTrace();
        }
    }

    // 鍵情報出力
    private static String getEncryptionText(int uid, String itemCode){
        // 鍵情報生成元
        long id = uid;
        // Splits the user id into quotient and remainder by 31, e.g. uid 100 gives moto1 = 3 and
        // moto2 = 7.
        long moto1 = id / 31;
        long moto2 = id % 31;
        int index = 0;
        String moto3[] = {"",""};
        long keyNum[] = {0,0};
        long keyNum41[] = {0,0};

        // itemcodeを元に、暗号化値を含む鍵情報作成
        for(int i = 0; i < 2; i++){
            moto3[i] = "";
            keyNum[i] = 0;
            keyNum41[i] = 0;
        }
        // Walks the item code. Letters and digits become two-digit numbers that are concatenated
        // into the current segment; each of the first two underscores closes a segment into a
        // quotient and remainder of (segment * 7) by 41. For "item0_1w", "i t e m 0" gives
        // "1930152337", which times 7 is 13511066359, so the result is 329538203 and 36.
        for(int i = 0; i < itemCode.length(); i++){
            if(String.valueOf(itemCode.charAt(i)).equals("_")){
                if(index < 2){
                    // An underscore that ends an empty segment makes Long.parseLong throw
                    // NumberFormatException, which nothing here catches; the codes in itemCodeToId
                    // all have letters or digits before their underscore.
                    long tmpNum = Long.parseLong(moto3[index]) * 7;
                    keyNum[index] = tmpNum/41;
                    keyNum41[index] = tmpNum%41;
                    index++;
                }
            }
            else{
                // A character after a second underscore would index moto3[2], which does not
                // exist; the codes used here have exactly one underscore.
                moto3[index] += String.valueOf(getAlphabetNum(String.valueOf(itemCode.charAt(i))));
            }
        }
        // The part after the single underscore has no closing underscore, so it is converted here.
        // "1w" gives "3833"; times 7 that is 26831, so the result is 654 and 17.
        if(index == 1){
            long tmpNum = Long.parseLong(moto3[index]) * 7;
            keyNum[index] = tmpNum/41;
            keyNum41[index] = tmpNum%41;
        }

        // The check value sums every part. Continuing the example: 3 + 7 + 329538203 + 36 + 654 +
        // 17 = 329538920, and 329538920 % 37 = 11.
        long check = moto1+moto2;//計算
        for(int i = 0; i <= index; i++){
            check += (keyNum[i] + keyNum41[i]);
        }

        // 送信データ作成
        String returnStr = String.valueOf(check%37);
        returnStr += "," + String.valueOf(moto1)+","+String.valueOf(moto2)+",";
        for(int i = 0; i <= index; i++){
            returnStr += String.valueOf(keyNum[i])+","+String.valueOf(keyNum41[i])+",";
        }
        return returnStr;
    }
    //アルファベットを変換する
    private static int getAlphabetNum(String str){
        // Letters a to z map to 11 to 36 and digits 0 to 9 to 37 to 46, so every mapped character
        // becomes exactly two digits. Any other character gives 0, a single digit.
        int code = 0;

        if(str.equals("a")){ code =11; }
        else if(str.equals("b")){ code =12; }
        else if(str.equals("c")){ code =13; }
        else if(str.equals("d")){ code =14; }
        else if(str.equals("e")){ code =15; }
        else if(str.equals("f")){ code =16; }
        else if(str.equals("g")){ code =17; }
        else if(str.equals("h")){ code =18; }
        else if(str.equals("i")){ code =19; }
        else if(str.equals("j")){ code =20; }
        else if(str.equals("k")){ code =21; }
        else if(str.equals("l")){ code =22; }
        else if(str.equals("m")){ code =23; }
        else if(str.equals("n")){ code =24; }
        else if(str.equals("o")){ code =25; }
        else if(str.equals("p")){ code =26; }
        else if(str.equals("q")){ code =27; }
        else if(str.equals("r")){ code =28; }
        else if(str.equals("s")){ code =29; }
        else if(str.equals("t")){ code =30; }
        else if(str.equals("u")){ code =31; }
        else if(str.equals("v")){ code =32; }
        else if(str.equals("w")){ code =33; }
        else if(str.equals("x")){ code =34; }
        else if(str.equals("y")){ code =35; }
        else if(str.equals("z")){ code =36; }
        // This second chain is a separate if, not an else-if; letters already matched above fall
        // through it without a change.
        if(str.equals("0")){ code =37; }
        else if(str.equals("1")){ code =38; }
        else if(str.equals("2")){ code =39; }
        else if(str.equals("3")){ code =40; }
        else if(str.equals("4")){ code =41; }
        else if(str.equals("5")){ code =42; }
        else if(str.equals("6")){ code =43; }
        else if(str.equals("7")){ code =44; }
        else if(str.equals("8")){ code =45; }
        else if(str.equals("9")){ code =46; }
        return code;
    }

    // アイテムボタンが押されたときにそのアイテムのindex取得
    public int getItemIndex(int id) {
        // The resource ids of the five item buttons are looked up each time through the interface
        // rather than cached.
        int imageViewItem1 = itemInterface.getId("imageViewItem1", "id");
        int imageViewItem2 = itemInterface.getId("imageViewItem2", "id");
        int imageViewItem3 = itemInterface.getId("imageViewItem3", "id");
        int imageViewItem4 = itemInterface.getId("imageViewItem4", "id");
        int imageViewItem5 = itemInterface.getId("imageViewItem5", "id");

        // A view id that matches none of the five buttons falls back to slot 0.
        int itemIndex = 0;
        if(id == imageViewItem1){
            itemIndex = 0;
        }
        else if(id == imageViewItem2){
            itemIndex = 1;
        }
        else if(id == imageViewItem3){
            itemIndex = 2;
        }
        else if(id == imageViewItem4){
            itemIndex = 3;
        }
        else if(id == imageViewItem5){
            itemIndex = 4;
        }

        return itemIndex;
    }

    // アイテム使用処理
    public void sendDataItem(int itemIndex){
        // Both snapshots are refreshed first so that canUseItem and the later effect code see the
        // current state.
        getPlayerData();
        getEnemydata();

        // The slot is read from player 0's item codes; an empty or "0" slot maps to id 0 and is
        // refused.
        String itemCode = playerData[0].itemCodes[itemIndex];
        int itemId = itemCodeToId(itemCode);

        // アイテムが使えるかチェック
        if(!canUseItem(playerData[0].targetPlayer, playerData[0].targetEnemy, itemId)) {
            itemInterface.notUseItem();
        }
        else{
            // Once the battle has finished, nothing is sent and the item lock is not touched.
            if(itemInterface.getFinish()) {
                return;
            }
            // アイテムを使う
            this.itemIndex = itemIndex;
            sendDataUseItem(playerData[0].userId, itemCode);
            // Locks item input; the lock is released after 2000 ms, or sooner by useItem's
            // resetItemlock(0) once the server confirms.
            itemInterface.resetItemlock(2000);
        }
    }

    /**
     * Copies the four party entries from the screen; callers must run this before any method that
     * indexes playerData.
     */
    void getPlayerData(){
        playerData[0] = itemInterface.getPlayerData(0);
        playerData[1] = itemInterface.getPlayerData(1);
        playerData[2] = itemInterface.getPlayerData(2);
        playerData[3] = itemInterface.getPlayerData(3);
    }

    void getEnemydata(){
        enemyData[0] = itemInterface.getEnemyData(0);
        enemyData[1] = itemInterface.getEnemyData(1);
        enemyData[2] = itemInterface.getEnemyData(2);
    }

    // アイテムが使用できるかチェックする
    private boolean canUseItem(int target_player, int target_enemy, int itemId) {
        // Returns false when the item would have no effect on the chosen target or on anyone. Ids
        // 3, 4, 19, 20 and 24 are always allowed. Ids 9, 10, 17, 18 and anything unlisted fall to
        // default and are refused.
        switch(itemId){
            case 0:
                return false;
            case 1: // 回復薬
                if(playerData[target_player].dead || playerData[target_player].hp == playerData[target_player].hpMax) {
                    return false;
                }
                break;
            case 2: // H回復薬
                boolean healNeedParty = false;
                for(int i = 0; i < 4; i++ ){
                    if(!playerData[i].dead && playerData[i].hp != playerData[i].hpMax){
                        healNeedParty = true;
                    }
                }
                if(!healNeedParty){
                    return false;
                }
                break;
            case 5: // 蘇生薬
                // A revive needs a connected target that is either dead, or alive without reraise
                // flag 1 or 2 already set; a living player who already has either flag is refused.
                if(!itemInterface.getPlayerConnect(target_player) || !(playerData[target_player].dead || (playerData[target_player].reraise != 1 && playerData[target_player].reraise != 2))) {
                    return false;
                }
                break;
            case 6: // H蘇生薬
                boolean haveHReraise = false;
                for(int i = 0; i < 4; i++ ){
                    // The party revive is allowed if at least one connected player is dead or
                    // lacks the stronger reraise flag 2.
                    if(itemInterface.getPlayerConnect(i) && (playerData[i].dead || playerData[i].reraise != 2)){
                        haveHReraise = true;
                    }
                }
                if(!haveHReraise){
                    return false;
                }
                break;
            case 7: // 攻撃力UP
                if(playerData[target_player].dead || playerData[target_player].damageUp != 0) {
                    return false;
                }
                break;
            case 8: // H攻撃力UP
                boolean allUpParty = false;
                for(int i = 0; i < 4; i++ ){
                    if(!playerData[i].dead && playerData[i].damageUp != 2){
                        allUpParty = true;
                    }
                }
                if(!allUpParty){
                    return false;
                }
                break;
            case 11: // スロウ
            case 12:
                if(enemyData[target_enemy].change) {
                    return false;
                }
                break;
            case 13: // 毒増粋液
                if(enemyData[target_enemy].poison != 0) {
                    return false;
                }
                break;
            case 14: // H毒増粋液
                boolean poisonIsland = false;
                for(int i = 0; i < 3; i++ ){
                    if(!enemyData[i].dead && enemyData[i].poison != 2){
                        poisonIsland = true;
                    }
                }
                if(!poisonIsland){
                    return false;
                }
                break;
            case 15: // 暗闇
                if(enemyData[target_enemy].darkness != 0) {
                    return false;
                }
                break;
            case 16: // H暗闇
                boolean darknessIsland = false;
                for(int i = 0; i < 3; i++ ){
                    if(!enemyData[i].dead && enemyData[i].darkness != 2){
                        darknessIsland = true;
                    }
                }
                if(!darknessIsland){
                    return false;
                }
                break;
            case 21: // APMAX
                if(playerData[target_player].dead || playerData[target_player].ap == playerData[target_player].apMax) {
                    return false;
                }
                break;
            case 22: // HAPMAX
                boolean burstParty = false;
                for(int i = 0; i < 4; i++ ){
                    if(!playerData[i].dead && playerData[i].burst != 1){
                        burstParty = true;
                    }
                }
                if(!burstParty){
                    return false;
                }
                break;
            case 23: // SPMAX
                // Unlike the AP item, this check does not look at whether the target is dead.
                if(playerData[target_player].sp == playerData[target_player].spMax) {
                    return false;
                }
                break;
            case 24: // HSPMAX
                break;
            case 3: // エリクサー
            case 4:
            case 19: // 超雷術
            case 20:
                break;
            default:
                return false;
        }
        return true;
    }

    // 使ったアイテム送信処理
    private void recvDataItem(String msg) {
        // Only a reply beginning ":ok," applies the item; any other reply leaves the slot unused,
        // and the lock is left to its timed reset.
        if(msg.startsWith(":ok,")){
            if(itemInterface.getFinish()) {
                return;
            }
            useItem(itemIndex);
        }
    }
    // アイテム使用処理関連
    // アイテムを使用する
    private void useItem(int itemIndex){
        // アイテムを使う
        setUseItemCommand(itemIndex);
        // The used slot's button is greyed out, and the item lock is released right away instead
        // of waiting for the 2000 ms reset.
        itemInterface.setImageResource("imageViewItem" + (itemIndex + 1), "battle_item_black");

        // itemlock 開放
        itemInterface.resetItemlock(0);
    }
    /**
     * Reads the targets and item code from player 0 again at reply time, so a target changed while
     * the request was in flight is the one affected.
     */
    private void setUseItemCommand(int itemIndex){
    	// 使用者 ユーザリスト 4
    	// 使ったアイテム 使用アイテムコード
    	// 対象のプレイヤー やくそう｜ぼくじょう
    	// 対象のモンスター
        int target_player = playerData[0].targetPlayer;
        int target_enemy = playerData[0].targetEnemy;

        String itemCode = playerData[0].itemCodes[itemIndex];
        int itemId = itemCodeToId(itemCode);

        // The command string is "5=", the item code, the target player's user id and the enemy
        // index, joined with "="; e.g. "5=item0_1w=1234=2".
        itemInterface.setPlayerCommand(0, "5=" + itemCode + "=" + playerData[target_player].userId + "=" + target_enemy);
        itemInterface.resetItemCode(0, itemCode);

        useItem(0, target_player, target_enemy, itemId);
    }

    // 使用アイテムを使用する
    public void useItem(int player, int target_player, int target_enemy, int itemId){
        // Defaults to sound "se109" and "effect_cure"; the switch overrides these, and unknown ids
        // clear both to "".
        String seName = "se109";
        String effectName = "effect_cure";

        // Usage is recorded for the acting player before any effect, whatever the id.
        itemInterface.setUseItem(player, itemId);// アイテム使用回数設定

        switch (itemId) {
            case 1: // 回復薬
                effectName = "effect_heal";
                break;
            case 2: // H回復薬
                seName = "se54";
                effectName = "effect_heal";
                break;
            case 3: // エリクサー
            case 4:
                // Both elixir ids call useItemElixir for every living member; any actual healing
                // from these ids happens in useItemHost.
                for(int i = 0; i < 4; i++){
                    if(!playerData[i].dead) {
                        itemInterface.useItemElixir(i);
                    }
                }
                seName = "se54";
                break;
            case 5: // 蘇生薬
                effectName = "effect_resurrect1";
                seName = "se47";
                break;
            case 6: // H蘇生薬
                effectName = "effect_resurrect2";
                seName = "se47";
                break;
            case 7: // 攻撃力UP
                playerData[target_player].damageUp = 1;
                seName = "se29";
                effectName = "effect_damage_plus";
                break;
            case 8: // H攻撃力UP
                for(int i = 0; i < 4; i++){
                    if(!playerData[i].dead && playerData[i].damageUp != 2) {
                        playerData[i].damageUp = 2;
                        setUseItemVisible(i,0,itemId,true);
                    }
                }
                seName = "se29";
                effectName = "effect_damage_plus";
                break;
            case 11: // スロウ
            case 12:
                enemyData[target_enemy].change = true;
                itemInterface.setEnemyChange(target_enemy);
                effectName = "effect_slow";
                seName = "se31";
                break;
            case 13: // 毒増粋液
                enemyData[target_enemy].poison = 1;
                effectName = "effect_poison";
                seName = "se104";
                break;
            case 14: // H毒増粋液
                for(int i = 0; i < 3; i++){
                    if(!enemyData[i].dead && enemyData[i].poison != 2) {
                        enemyData[i].poison = 2;
                        setUseItemVisible(0,i,itemId, true);
                        itemInterface.useItemBreak(0, i, itemId);
                    }
                }
                effectName = "effect_poison";
                seName = "se104";
                break;
            case 15: // 暗闇
                enemyData[target_enemy].darkness = 1;
                effectName = "effect_sleep";
                seName = "se104";
                break;
            case 16: // H暗闇
                for(int i = 0; i < 3; i++){
                    if(!enemyData[i].dead && enemyData[i].darkness != 2) {
                        enemyData[i].darkness = 2;
                        setUseItemVisible(0,i,itemId, true);
                    }
                }
                effectName = "effect_sleep";
                seName = "se104";
                break;
            case 19: // 超雷術
                // Deals 15% of the target's maximum HP, truncated, with element type 3; an hpMax
                // of 10000 deals 1500.
                int damage = (int)(enemyData[target_enemy].hpMax*0.15f);
                itemInterface.showEnemyDamage(target_enemy, player, damage, 3);
                effectName = "effect_thunder1";
                break;
            case 20:// H超雷術
                for(int i = 0; i < 3; i++) {
                    if (!enemyData[i].dead) {
                        // The party version hits every living enemy for 40% of its own maximum HP,
                        // e.g. 4000 for an hpMax of 10000.
                        damage = (int) (enemyData[i].hpMax * 0.4f);
                        itemInterface.showEnemyDamage(i, player, damage, 3);
                    }
                }
                effectName = "effect_thunder2";
                break;
            case 21: // AP回復
                itemInterface.setPlayerAp(target_player);
                seName = "se54";
                effectName = "effect_combo_plus";
                break;
            case 22: // HAP回復
                for(int i = 0; i < 4; i++ ){
                    if(!playerData[i].dead && playerData[i].burst != 1){
                        setUseItemVisible(i,0,itemId,true);
                        itemInterface.setPlayerBurst(i, 1);
                    }
                }
                seName = "se54";
                effectName = "effect_combo_plus";
                break;
            case 23: // SP回復
                itemInterface.setPlayerSp(target_player);
                seName = "se54";
                break;
            case 24: // HSP回復
                for(int i = 0; i < 4; i++ ){
                    if(!playerData[i].dead){
                        itemInterface.setPlayerSp(i);
                    }
                }
                seName = "se54";
                break;
            default:
                effectName = "";
                seName = "";
                break;
        }
        // The single-target status items show their icon, then hand the effect to the screen's
        // useItemBreak. Poison (13) and darkness (15) target an enemy, so target_player is forced
        // to 0 beforehand; this changed value is also what useItemHost receives.
        if(itemId == 7 || itemId == 11 || itemId == 13 || itemId == 15){
            if(itemId >= 13){
                target_player = 0;
            }
            setUseItemVisible(target_player,target_enemy,itemId, true);
            itemInterface.useItemBreak(target_player, target_enemy, itemId);
        }

        // ｈ付 背景エフェクト
        if(itemId % 2 == 0){
            itemInterface.showEffectBg(1);
        }

        // エフェクト・SE
        itemInterface.showEffectFront(effectName);
        itemInterface.startSe(seName, 1.0f);

        itemInterface.showItemMessage(player, itemId);

        // ホストのみ処理
        if(itemInterface.getHost()){
            useItemHost(itemId, target_player, player);
        }
    }
    // ホストのみ行うアイテムの処理
    private void useItemHost(int itemId, int target_player, int player) {
        // Healing rates are fractions of maximum HP: 0.5 for the single potion and 1 for the party
        // potion and both elixir ids, applied to living members only.
        switch(itemId) {
            case 1: // 回復薬
                itemInterface.playerHealItem(target_player, 0.5f);
                break;
            case 2: // H回復薬
            case 3: // エリクサー
            case 4:
                for (int i = 0; i < 4; i++) {
                    if (!playerData[i].dead) {
                        itemInterface.playerHealItem(i, 1);
                    }
                }
                break;
            case 5: // 蘇生薬
                if(!itemInterface.getPlayerConnect(target_player)){
                    break;
                }
                // A living target without a reraise flag gets flag 1; a living target that already
                // has flag 1 or 2 gets nothing.
                if(!playerData[target_player].dead){
                    if(playerData[target_player].reraise != 1 && playerData[target_player].reraise != 2){
                        itemInterface.setPlayerReraise(target_player, 1);
                    }
                }
                else{
                    // 50%の確率で蘇生に失敗する
                    int playPer = (int)(Math.random()*2);
                    // Math.random()*2 truncated gives 0 or 1 with equal odds. On 0 the dead target
                    // gets flag -1 and is not healed; on 1 it gets flag 3 and half its maximum HP.
                    if(playPer == 0){
                        itemInterface.setPlayerReraise(target_player, -1);
                        break;
                    }
                    itemInterface.setPlayerReraise(target_player, 3);

                    itemInterface.playerHealItem(target_player, 0.5f);
                }
                break;
            case 6: // H蘇生薬
                for(int i = 0; i < 4; i++ ){
                    if(itemInterface.getPlayerConnect(i)){
                        if(!playerData[i].dead){
                            if(playerData[i].reraise != 2){
                                itemInterface.setPlayerReraise(i, 2);
                            }
                        }
                        else{
                            // The party revive has no failure roll: every connected dead member
                            // gets flag 4 and full HP, and living members without flag 2 get flag
                            // 2.
                            itemInterface.setPlayerReraise(i, 4);
                            itemInterface.playerHealItem(i, 1);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // 状態異常が切り替わり時のアイテム処理を行う
    public void useItemBreak(int target_player, int target_enemy, int itemId){
        // Returns quietly after remove() or before the snapshots are filled, since the screen can
        // call this when an effect times out.
        if(enemyData == null || playerData == null || playerData[target_player] == null){
            return;
        }
        switch (itemId) {
            default:
                break;
            case 7: // 攻撃力UP
            case 8:
                // Clearing a single attack-up on a living player who also has the party version
                // (2) leaves the buff and its icon in place.
                if(!playerData[target_player].dead && playerData[target_player].damageUp == 2){
                    return;// h付並列消し
                }
                playerData[target_player].damageUp = 0;
                break;

            case 11: // スロウ
            case 12:
                enemyData[target_enemy].change = false;
                break;

            case 13: // 毒
            case 14://h毒
                // Only the single poison (13) yields to an active party poison; ending the party
                // poison (14) always clears the flag.
                if(!enemyData[target_enemy].dead && enemyData[target_enemy].poison == 2 && itemId == 13){
                    return;// h付並列消し
                }
                enemyData[target_enemy].poison = 0;
                break;

            case 15: // 暗闇
            case 16:
                if(!enemyData[target_enemy].dead && enemyData[target_enemy].darkness == 2){
                    return;// h付並列消し
                }
                enemyData[target_enemy].darkness = 0;
                break;
            case 21: // ap
            case 22://H ap
                // Both AP items end by resetting burst to 0, both in the snapshot and on the
                // screen.
                playerData[target_player].burst = 0;
                itemInterface.setPlayerBurst(target_player, 0);
                break;
        }

        // Hides the icon for every id that reaches here, including ids the switch ignored.
        setUseItemVisible(target_player,target_enemy,itemId, false);
    }
    // アイテム使用・解除時の状態異常アイコンの表示を設定する
    public void setUseItemVisible(int target_player, int target_enemy, int itemId, boolean status){
        // Builds the view id "imageViewState" + Player or Enemy + index + "_" + slot, and the
        // drawable "icon_" + name, then sets both image and visibility.
        String id = "";
        String name = "";
        int stateNum;
        boolean noHeart = false;
        switch (itemId) {
            case 5:
            case 6:
                name = "rev";
                id = "imageViewStatePlayer"+target_player;
                noHeart = false;
                stateNum = 0;
                break;
            case 7:
            case 8:
                name = "kyuso";
                id = "imageViewStatePlayer"+target_player;
                noHeart = false;
                stateNum = 2;
                break;
            case 11:
            case 12:
                name = "down";
                id = "imageViewStateEnemy"+target_enemy;
                noHeart = true;
                stateNum = 2;
                break;
            case 13:
            case 14:
                name = "poison";
                id = "imageViewStateEnemy"+target_enemy;
                noHeart = false;
                stateNum = 0;
                break;
            case 15:
            case 16:
                name = "dark";
                id = "imageViewStateEnemy"+target_enemy;
                noHeart = false;
                stateNum = 1;
                break;
            case 21:
            case 22:
                name = "act";
                id = "imageViewStatePlayer"+target_player;
                noHeart = true;
                stateNum = 1;
                break;
            default:
                name = "";
                id = "imageViewStatePlayer"+target_player;
                noHeart = false;
                stateNum = 0;
                break;
        }
        // Each status has its own icon slot, so several statuses can show on one character at
        // once. Slow on enemy 0 gives "imageViewStateEnemy0_2".
        id += "_"+stateNum;

        name = "icon_" + name;
        // Most icons end in 1 for single-target items and 2 for the party versions; item 14 on
        // enemy 2 gives "icon_poison2" in "imageViewStateEnemy2_0". Slow and AP icons have no
        // suffix.
        if(!noHeart) {
            if (itemId % 2 == 0) {
                name += 2;
            } else {
                name += 1;
            }
        }
            itemInterface.setImageResource(id, name);

        // A false status hides the view but still sets its image first.
        if(!status){
            itemInterface.setVisibility(id, View.INVISIBLE);

        }else{
            itemInterface.setVisibility(id, View.VISIBLE);
        }

    }

    // CPUのアイテム使用処理
    // CPUがアイテムを使用する(アイテムを使用した場合はtrue、していない場合はfalse)
    public boolean isUseAutoItem(int player){
        // Refreshes only the party snapshot; enemyData keeps whatever an earlier manual use
        // stored.
        getPlayerData();
        // ヒールアイテムが使用済みの場合は、その他のアイテムを使用する処理を行う
        if(isUseCpuHealItem(player)){
            return true;
        }
        // その他のアイテムを使用したかチェック
        return isUseCpuEtcItem(player);
    }
    private boolean isUseCpuHealItem(int player){
        // Returns false at once when the CPU player has no items.
        if(playerData[player].itemCount == 0){
            return false;
        }
        // 全体回復 全滅しそう
        int aliveCount = itemInterface.getAliveCount();
        // With three or fewer members alive, a revive is tried first. With two or fewer, the party
        // revive comes before the single one.
        if(aliveCount <= 3){
            if(aliveCount<=2){
                if(playerData[player].checkItemCode("item0_2s")) {// H蘇生薬
                    // アイテム使用
                    useItemAuto(6);
                    return true;
                }
            }
            // A random dead, connected member, or 10 when there is none; 10 is also the "no
            // target" value of getHealTarget.
            int target = getDeadTarget(); // 死んでいる仲間
            if(playerData[player].checkItemCode("item0_2w") && target != 10){// 蘇生薬
                // アイテム使用
                itemInterface.setStatusView(target,false);
                useItemAuto(5);
                return true;
            }
        }

        // Party-wide heals are used only when the living members' combined HP is under half their
        // combined maximum.
        boolean healNeed = isUseCpuHealItem2();
        if(playerData[player].checkItemCode("item0_7s") && healNeed){// HEX
            useItemAuto(4);
            return true;
        }

        if(playerData[player].checkItemCode("item0_1s") && healNeed) {// H回復薬
            // アイテム使用
            useItemAuto(2);
            return true;
        }
        // The single potion goes to the living member with the lowest HP ratio below 50%.
        int target = getHealTarget();
        if(playerData[player].checkItemCode("item0_1w") && target != 10){
            itemInterface.setStatusView(target,false);
            useItemAuto(1);
            return true;
        }
        return false;
    }
    /**
     * Sums the living members only. E.g. 3000 HP out of 8000 gives 3000 < 4000, so true.
     */
    private boolean isUseCpuHealItem2(){
        int playerHp = 0;
        int playerHpMax = 0;
        for(int i = 0; i < 4; i++){
            if(!playerData[i].dead){
                playerHpMax += playerData[i].hpMax;
                playerHp += playerData[i].hp;
            }
        }
        return (playerHp < playerHpMax*0.5);
    }

    // 回復アイテムを使うターゲットを取得する
    private int getHealTarget(){
        // Starts at ratio 1, so only members under 0.5 can be picked; ties keep the lower index
        // because the comparison is strict.
        int target = 10;
        float result = 1f;
        // 全員のhp最大値に対するHPの割合の一番少ないメンバーを検索し、50％を下回ったらアイテムを使う
        for(int i = 0; i < 4; i++){
            if(!playerData[i].dead){
                float percent = (playerData[i].hp*1f)/(playerData[i].hpMax*1f);
                if(percent < 0.5 && percent < result){
                    target = i;
                    result = percent;
                }
            }
        }
        return target;
    }

    // 蘇生アイテムを使うターゲットを取得する
    private int getDeadTarget(){

        // Picks a random start from 0 to 3 and wraps, so rand 2 checks 2, 3, 0, 1; this spreads
        // revives across the party.
        int rand = (int)(Math.random()*4);
        for(int i = rand; i < rand+4; i++){
            int tmp = i;
            if(i >= 4){// 移動
                tmp = i - 4;
            }
            if(playerData[tmp].dead && itemInterface.getPlayerConnect(tmp)){
                return tmp;
            }
        }
        return 10;
    }

    // それ以外のアイテムを使用する
    private boolean isUseCpuEtcItem(int player){
        if(playerData[player].itemCount == 0){
            return false;
        }
        // Each call has a 10% chance (0 to 9 out of 0 to 99) of using a non-heal item.
        int rand = (int)(Math.random()*100);
        if(rand < 10){
            // Takes the first slot that is not "0"; if every slot is "0", the code stays "0", maps
            // to id 0 and is refused below.
            String itemCode = "0";
            for(int i = 0; i < 5; i++){
                itemCode = playerData[player].itemCodes[i];
                if(!itemCode.equals("0")){
                    break;
                }
            }
            int itemId = itemCodeToId(itemCode);
            // Ids 1 to 6 (heal, elixir, revive) are left to the heal path, so only ids 7 and up
            // are used here.
            if(itemId <= 6){// 回復
                return false;
            }

            // アイテム使用
            useItemAuto(itemId);
            return true;
        }
        return false;
    }
    // アイテムが使用された場合
    private void useItemAuto(int itemId){
        // Searches player 0's five slots for the first code with this id; if none matches, slot 0
        // is sent, and canUseItem then decides based on whatever it holds.
        int id = 0;
        for(int i = 0; i < 5; i++){
            if(itemId == itemCodeToId(playerData[0].itemCodes[i])){
                id = i;
                break;
            }
        }

        // アイテムを使う
        sendDataItem(id);
    }

    // アイテムidからアイテムcodeに変換
    public String itemIdToCode(int itemId){
        // Inverse of itemCodeToId for ids 1 to 24; 0 and any other value give "".
        switch (itemId) {
            case 0:
            default:
                return "";
            case 1: // 回復薬
                return "item0_1w";
            case 2: // H回復薬
                return "item0_1s";
            case 3: // エリクサー
                return "item0_7w";
            case 4: // Hエリクサー
                return "item0_7s";
            case 5: // 蘇生薬
                return "item0_2w";
            case 6: // H蘇生薬
                return "item0_2s";
            case 7: // 攻撃力UP
                return "item0_8w";
            case 8: // H攻撃力UP
                return "item0_8s";
            case 9: // 全体状態異常回復
                return "item3_2w";
            case 10: // H全体状態異常回復
                return "item3_2s";
            case 11: // スロウ
                return "item0_4w";
            case 12: // Hスロウ
                return "item0_4s";
            case 13: // 毒増粋液
                return "item0_3w";
            case 14: // H毒増粋液
                return "item0_3s";
            case 15: // 暗闇
                return "item0_5w";
            case 16: // H暗闇
                return "item0_5s";
            case 17: // 全体回復
                return "item3_1w";
            case 18: // H全体回復
                return "item3_1s";
            case 19: // 超雷術
                return "item0_6w";
            case 20: // H超雷術
                return "item0_6s";
            case 21: // APMAX
                return "item12_1w";
            case 22: // HAPMAX
                return "item12_1s";
            case 23: // SPMAX
                return "item12_2w";
            case 24: // HSPMAX
                return "item12_2s";
        }
    }

    /**
     * Everything this class reads or changes in the battle screen goes through this callback:
     * snapshots, view lookups and updates, effects and sounds, network roles and the item lock.
     */
    interface ItemInterface
    {
        TacticsPlayerData getPlayerData(int index);
        TacticsBossEnemyData getEnemyData(int index);

        int getId(String name, String type);
        int getUserId(int index);
        int getAliveCount();

        String getString(String name);
        String getItemCode(int index, int itemNum);

        boolean getHost();
        boolean getFinish();
        boolean getPlayerConnect(int index);
        boolean canMove(int player, int target);

        void resetItemlock(int time);
        void resetItemCode(int player, String itemCode);

        void setVisibility(String id, int visibility);
        void setImageResource(String id, String name);
        void setPlayerReraise(int player, int flag);
        void setPlayerHeal(int player, int heal);
        void setPlayerCommand(int player, String command);
        void setEnemyChange(int target_enemy);
        void setStatusView(int player, boolean visible);
        void setPlayerBurst(int player, int burst);
        void setUseItem(int player, int itemId);
        void setPlayerAp(int player);
        void setPlayerSp(int player);

        void startSe(String fileName, float volume);
        void showEffectFront(String fileName);
        void showEffectBg(int player);
        void showItemMessage(int player, int itemId);

        void showEnemyDamage(int target, int player, int damage, int elementType);
        void setEnemyDamage(int target_enemy, int player, int damage, int elementType);

        void useItemBreak(int target_player, int target_enemy, int itemId);
        void useItemElixir(int index);
        void notUseItem();
        void playerHealItem(int index, float per);
    }
}
