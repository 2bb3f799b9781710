/*
 * Maps recovery item codes to numeric ids and back, and asks a server whether an item may be used.
 * sendDataUseItem encodes the id and code into a comma-separated string of quotients, remainders
 * and a check value. It then runs a UDP task that sends the string in the background and waits up
 * to two seconds for a short reply. A non-empty reply goes back to the host through
 * PuzzleInterface.recvDataItem on the UI thread; remove detaches the host so late replies are
 * dropped.
 */
package jp.peldavio.puzzle;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jp.peldavio.common.ServerSetting;

/**
 * アイテム使用データ管理クラス
 * 回復アイテムに関しての各種処理
 */
public class PuzzleItem {
	/**
	 * Host callback target: set by the constructor, cleared by remove, and checked before each
	 * reply is delivered.
	 */
	private PuzzleInterface pif;

	public PuzzleItem(PuzzleInterface puzzleInterface) {
		pif = puzzleInterface;
	}

	public void remove() {
		pif = null;
	}

    /**
     * アイテムコードからアイテムIDの取得
     * @param code 回復アイテムコード
     * @return 取得アイテムID
     */
    public int itemCodeToId(String code){
		// Null or unlisted codes give 0, which matches no item; matching is exact and
		// case-sensitive.
		if (code == null){
			return 0;
		}
        else if (code.equals("item0_1w")) { return 1; }
        else if (code.equals("item0_1s")) { return 2; }
        else if (code.equals("item0_7w")) { return 3; }
        else if (code.equals("item0_7s")) { return 4; }
        else if (code.equals("item0_2w")) { return 5; }
        else if (code.equals("item0_2s")) { return 6; }
        else if (code.equals("item0_8w")) { return 7; }
        else if (code.equals("item0_8s")) { return 8; }
        else if (code.equals("item3_2w")) { return 9; }
        else if (code.equals("item3_2s")) { return 10; }
        else if (code.equals("item0_4w")) { return 11; }
        else if (code.equals("item0_4s")) { return 12; }
        else if (code.equals("item0_3w")) { return 13; }
        else if (code.equals("item0_3s")) { return 14; }
        else if (code.equals("item0_5w")) { return 15; }
        else if (code.equals("item0_5s")) { return 16; }
        else if (code.equals("item3_1w")) { return 17; }
        else if (code.equals("item3_1s")) { return 18; }
        else if (code.equals("item0_6w")) { return 19; }
        else if (code.equals("item0_6s")) { return 20; }
		else {
			return 0;
		}
	}

    /**
     * 回復アイテム使用可否サーバ判定
     * @param args 処理に必要な情報
     * @return サーバ処理後情報
     */
    public String sendData(Object ...args){
        // args[0] must be a String (the encoded text), or the cast throws ClassCastException,
        // which the IOException handler does not catch.
        String text = (String) args[0];
        String str2;
        try {
            byte[] sendData1 = text.getBytes("UTF-8");//sendデータ
            // The reply buffer holds 16 bytes; a longer datagram is cut to that size on receive.
            byte[] reData = new byte[16];

            // Address and port come from ServerSetting, which receives the literal host and port
            // as arguments.
            InetAddress addr = InetAddress.getByName(ServerSetting.host("203.0.113.17"));
            DatagramPacket sendData = new DatagramPacket(sendData1, sendData1.length,
                    addr, ServerSetting.port(addr, 55554));

            DatagramPacket receivedData = new DatagramPacket(reData, 16);

            DatagramSocket socket = new DatagramSocket();
            try {
                // A reply not received within 2000 ms raises SocketTimeoutException, an
                // IOException, so the method returns an empty string. The finally block closes the
                // socket on every path.
                socket.setSoTimeout(2000);
                socket.send(sendData);
                socket.receive(receivedData);
            } finally {
                socket.close();
            }
            // getLength gives the received byte count, so only the reply bytes are decoded, not
            // the whole buffer.
            str2 = new String(receivedData.getData(), 0, receivedData.getLength(), "UTF-8");
            return str2;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * アイテム使用チェック非同期通信
     * @param itemId アイテムID
     * @param itemCode アイテムコード
     */
    public void sendDataUseItem(int itemId, String itemCode){
        String str = getEncryptionText(itemId,itemCode);
        // The network call runs off the UI thread, and its result arrives later in
        // UDP.onPostExecute rather than as a return value here.
        new UDP().execute(str);
    }

    /**
     * 回復アイテム使用情報暗号化
     * @param id 回復アイテムID
     * @param code 回復アイテムコード
     * @return 暗号化情報
     */
    private static String getEncryptionText(int id,String code){
        //	アイテムIDの適用
        long num = id;
        // The id is split by 31 into quotient n and remainder n2: id 1 gives 0 and 1, and id 45
        // gives 1 and 14.
        long n;
        long n2;
        n = num / 31;
        n2 = num % 31;

        //	アイテムコードのアルファベットからの変換 ~ 41分割
        long n3[] = new long[2];
        long n4[] = new long[2];
        String recode[] = new String[2];
        for ( int i = 0 ; i < 2 ; i++ ) {
            recode[i] = "";
            n3[i] = 0;
            n4[i] = 0;
        }
        int count = 0;

        // Characters before the first '_' build recode[0] and those after it build recode[1]. Each
        // character appends its two-digit number from getAlphabetNum, so "item0" becomes
        // "1930152337".
        for (int i = 0; i < code.length(); i++) {
            if (String.valueOf(code.charAt(i)).equals("_")){
                if (count < 2){
                    // Each finished segment is read as a decimal number, multiplied by 7 and split
                    // by 41 into quotient n3 and remainder n4: 1930152337*7 = 13511066359 gives n3
                    // = 329538203 and n4 = 36. A segment over 9 characters exceeds long range, and
                    // an empty segment is also rejected, so parseLong throws NumberFormatException
                    // in both cases.
                    n3[count] = Long.parseLong(recode[count])*7;
                    n4[count] = n3[count] % 41;
                    n3[count] = n3[count] / 41;
                    count++;
                }
            }else{
                recode[count+0] += String.valueOf(getAlphabetNum( String.valueOf(
                        code.charAt(i) ) )) ;
            }
        }

        // The segment after a single '_' has no closing '_', so it is parsed here: "1w" gives
        // "3833", and 3833*7 = 26831 gives n3 = 654, n4 = 17. With no '_' at all, count stays 0
        // and recode[0] is never parsed, so both parts stay 0.
        if ( count == 1 ) {
            n3[count] = Long.parseLong(recode[count])*7;
            n4[count] = n3[count] % 41;
            n3[count] = n3[count] / 41;
        }

        //	チェック値の算出
        long n5 = n + n2;
        // The check value adds n, n2 and both parts of every parsed segment, then takes the sum
        // mod 37: for id 1 and "item0_1w" the sum is 329538911, which gives 2.
        for ( int i = 0 ; i <= count ; i++ ) {
            n5 += ( n3[i] + n4[i] );
        }
        n5 %= 37 ;
        // Output is the check value, n and n2, then one quotient,remainder pair per segment, with
        // each value followed by a comma, e.g. "2,0,1,329538203,36,654,17,".
        String sendString = String.valueOf(n5)+","+String.valueOf(n)+","+String.valueOf(n2)+ "," ;

        for ( int i = 0 ; i <= count ; i++ ) {
            sendString += String.valueOf(n3[i])+","+String.valueOf(n4[i])+",";
        }
        return sendString;
    }

    /**
     * アルファベットを数値化
     * @param str 指定文字列
     * @return アルファベット数値化値
     */
    private static int getAlphabetNum( String str ) {
        // Lowercase letters map to 11–36 and digits to 37–46, so every mapped character adds
        // exactly two digits. Any other character, including uppercase, maps to 0 and adds one
        // digit.
        int n = 0;
        if (str.equals("a"))
            n = 11;
        else if (str.equals("b"))
            n = 12;
        else if (str.equals("c"))
            n = 13;
        else if (str.equals("d"))
            n = 14;
        else if (str.equals("e"))
            n = 15;
        else if (str.equals("f"))
            n = 16;
        else if (str.equals("g"))
            n = 17;
        else if (str.equals("h"))
            n = 18;
        else if (str.equals("i"))
            n = 19;
        else if (str.equals("j"))
            n = 20;
        else if (str.equals("k"))
            n = 21;
        else if (str.equals("l"))
            n = 22;
        else if (str.equals("m"))
            n = 23;
        else if (str.equals("n"))
            n = 24;
        else if (str.equals("o"))
            n = 25;
        else if (str.equals("p"))
            n = 26;
        else if (str.equals("q"))
            n = 27;
        else if (str.equals("r"))
            n = 28;
        else if (str.equals("s"))
            n = 29;
        else if (str.equals("t"))
            n = 30;
        else if (str.equals("u"))
            n = 31;
        else if (str.equals("v"))
            n = 32;
        else if (str.equals("w"))
            n = 33;
        else if (str.equals("x"))
            n = 34;
        else if (str.equals("y"))
            n = 35;
        else if (str.equals("z"))
            n = 36;
        else if (str.equals("0"))
            n = 37;
        else if (str.equals("1"))
            n = 38;
        else if (str.equals("2"))
            n = 39;
        else if (str.equals("3"))
            n = 40;
        else if (str.equals("4"))
            n = 41;
        else if (str.equals("5"))
            n = 42;
        else if (str.equals("6"))
            n = 43;
        else if (str.equals("7"))
            n = 44;
        else if (str.equals("8"))
            n = 45;
        else if (str.equals("9"))
            n = 46;
        return n;
    }

    //	アイテムIDに対するコードの取得
    /**
     * アイテムコードの取得
     * @param id 回復アイテムID
     * @return 取得回復アイテムコード
     */
    public String itemIdToCode(int id){
        // Ids 1–20 are the inverses of itemCodeToId. Ids 21–24 return codes that itemCodeToId maps
        // to 0, and any other id gives an empty string.
        switch (id) {
            case 1: return "item0_1w";
            case 2: return "item0_1s";
            case 3: return "item0_7w";
            case 4: return "item0_7s";
            case 5: return "item0_2w";
            case 6: return "item0_2s";
            case 7: return "item0_8w";
            case 8: return "item0_8s";
            case 9: return "item3_2w";
            case 10: return "item3_2s";
            case 11: return "item0_4w";
            case 12: return "item0_4s";
            case 13: return "item0_3w";
            case 14: return "item0_3s";
            case 15: return "item0_5w";
            case 16: return "item0_5s";
            case 17: return "item3_1w";
            case 18: return "item3_1s";
            case 19: return "item0_6w";
            case 20: return "item0_6s";
            case 21: return "item12_1w";
            case 22: return "item12_1s";
            case 23: return "item12_2w";
            case 24: return "item12_2s";
            default: return "";
        }
    }

    /**
     * アイテム使用チェック非同期通信
     */
    public class UDP extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            // params is passed on as the whole varargs array, so params[0] is the encoded string
            // from sendDataUseItem.
            return sendData(params);
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. An empty result covers timeouts, I/O errors and empty
            // replies, and a null pif means remove was called; either way nothing is delivered.
            if (result.equals("") || pif == null) return;
            pif.recvDataItem(result);
        }
    }


}
