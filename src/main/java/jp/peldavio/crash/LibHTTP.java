/*
 * Fetches player status and posts match results to the game server over HTTP GET, with each
 * request on its own background thread. getUserStatus and sendResult build the request URL, and
 * getStringData starts a getStringDataThread. That thread reads the whole body and passes it, with
 * the unwrapped URL, to resultHTTP. resultHTTP tells the two responses apart by URL and writes
 * into the shared BattleView: status text per player slot, or the result flag and rewards on its
 * activity. The callback runs on the worker thread, so these writes happen off the caller's
 * thread.
 */
package jp.peldavio.crash;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import jp.peldavio.common.ServerSetting;

public class LibHTTP{

	static final String URL_PELDAVIO = "https://game-server.example";
	static final String URL_STATUS = URL_PELDAVIO+"/api/status_get.php";
	static final String URL_RESULT = URL_PELDAVIO+"/api/vs_result.php";
	private BattleView mView;

	/**
	 * Two slots of player ids whose status has already been requested; 0 marks a free slot.
	 */
	private int[] statusNg = new int[2];
	
	public LibHTTP(BattleView view)
	{
		mView = view;
	}
	
	//ステータス
	synchronized void getUserStatus(int pId){
		// An id already in a slot returns early, so each player is fetched once; once both slots
		// are full, a new id is still fetched but not recorded. An id of 0 matches a free slot and
		// returns without any request.
		for(int i : statusNg){
			if(i == pId) return;
		}
		for(int i=0;i<statusNg.length;i++){
			if(statusNg[i]==0){
				statusNg[i] = pId;
				break;
			}
		}

		String url = URL_STATUS + "?id=" + pId+"&game=4";
		// Slot 0 of the activity's user ids is compared as this device's own player, whose request
		// gets own=yes.
		if(pId == mView.activity.userId[0]){
			url += "&own=yes";
		}
		getStringData(url);
    }
    
    //文字列でデータ取得の処理
	public void getStringData(String url){
    	getStringDataThread gtd = new getStringDataThread(url);
    	gtd.start();
    }
	
	/**
	 * One GET per instance; the body is read fully, then decoded with the platform default
	 * charset.
	 */
	private class getStringDataThread extends Thread {
    	private String mUrl = "";
    	public getStringDataThread(String url)
		{
			mUrl = url;
		}
		public void run() {
			URL url;
			HttpURLConnection con = null;
			InputStream is = null;
			try {
				url = new URL(ServerSetting.url(mUrl));
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
	            con.setReadTimeout(60 * 1000);
				con.connect();
				is = con.getInputStream();
				if (null == is) {
					return;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] data = new byte[512];
				int len = -1;

				// バイト配列に取得していく
				while (true) {
					// A read error counts as end of stream, so whatever was read so far is still
					// passed on.
					try {
						len = is.read(data);
					} catch (Exception e){
						len = -1;
					};
					if (0 >= len) {
						break;
					}
					bos.write(data, 0, len);
				}
				// バイナリに戻す
				data = null;
				// An empty body ends the thread without any callback.
				if (0 >= bos.size()) {
					return;
				}
				else {
					data = bos.toByteArray();
				}

				// 文字列に変換
				String str = null;
				if (null != data && 0 < data.length) {
					str = new String(data);
				}
				// コールバック
				resultHTTP(mUrl, str);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) is.close();
				} catch (Exception e) {
				}
				if (con != null) con.disconnect();
			}
		}
    }
	
	/**
	 * Routes a response by its unwrapped request URL; a null body is dropped.
	 */
	private void resultHTTP(String url, String out){
		if(out == null) return;
		if(url.indexOf(URL_STATUS) != -1){
			for(int i=0;i<2;i++){
				int pUserId = mView.activity.userId[i];
				String id = String.valueOf(pUserId);
				// The trailing "&" stops a prefix match: with user ids {45, 456}, a URL containing
				// "?id=456&" matches only slot 1, so setStatus(1, out) runs.
				if(pUserId > 0 && url.indexOf("?id=" + id + "&") != -1){
					mView.setStatus(i, out);
				}
			}
		}else if(url.indexOf(URL_RESULT) != -1){
			// resultOK makes the result response take effect only once, even if more than one
			// arrives.
			if(mView.resultOK) return;
			Log.v("テスト", "結果送信完了");
			mView.resultOK = true;
            int getGold = 0;
            int getEx = 0;
            try{
            	JSONObject json = new JSONObject(out);
            	if(!json.isNull("get_gold")){
            		getGold = json.getInt("get_gold");
            	}
            	if(!json.isNull("get_ex")){
            		getEx = json.getInt("get_ex");
            	}
            }catch(Exception e){}
            // Rewards are applied only when get_gold is positive; missing keys or unparsable JSON
            // leave both at 0, so nothing changes.
            if(getGold > 0){
            	mView.activity.gold = getGold;
            	mView.activity.exp = getEx;
            	mView.activity.dailyPop = true;
            }
		}
	}

	/**
	 * Packs eight values into one param string and sends it to the result endpoint; resultHTTP
	 * handles the reply.
	 */
	public void sendResult()
	{
		DataUnit myUnit = mView.unitData[0];
		DataUnit otherUnit = mView.unitData[1];
		// Field 01 is a fixed value sent as plain hex; fields 02 to 08 are each masked with
		// 0x7fffffff, XORed with the same constant, and hex-encoded.
		int data1 = 0x7fffffff & 912345674;
		String hash1 = Integer.toHexString(data1);
		// The mask clears the sign bit, so a negative input such as -1 becomes 0x7fffffff before
		// the XOR, keeping every encoded value non-negative.
		int myresultId = 0x7fffffff & mView.myResultId;
		int hash2_ = 0x7fffffff & 912345678;
		int data2 = myresultId ^ hash2_;
		String hash2 = Integer.toHexString(data2);
		int myUserId = 0x7fffffff & myUnit.userId;
		int hash3_ = 0x7fffffff & 912345678;
		int data3 = myUserId ^ hash3_;
		String hash3 = Integer.toHexString(data3);
		int win = 0x7fffffff & mView.result;
		int hash4_ = 0x7fffffff & 912345678;
		int data4 = win ^ hash4_;
		String hash4 = Integer.toHexString(data4);
		// The boolean is sent as 1 or 0 before the XOR.
		int cpuBattle = 0x7fffffff & (mView.cpuBattle ? 1 : 0);
		int hash5_ = 0x7fffffff & 912345678;
		int data5 = cpuBattle ^ hash5_;
		String hash5 = Integer.toHexString(data5);
		int oppId = 0x7fffffff & otherUnit.userId;
		int hash6_ = 0x7fffffff & 912345678;
		int data6 = oppId ^ hash6_;
		String hash6 = Integer.toHexString(data6);
		int connectError = 0x7fffffff & mView.connectErrorState;
		int hash7_ = 0x7fffffff & 912345678;
		int data7 = connectError ^ hash7_;
		String hash7 = Integer.toHexString(data7);
		int itemPoint = 0x7fffffff & mView.itemBox.itemPoint;
		int hash8_ = 0x7fffffff & 912345678;
		int data8 = itemPoint ^ hash8_;
		String hash8 = Integer.toHexString(data8);
		// Each field is its two-digit number, a colon and its hex, and the fields from 01 to 08
		// are joined by underscores.
		String param = "01" + ":" + hash1 + "_" + "02" + ":" + hash2 + "_" + "03" + ":" + hash3 + "_" + "04" + ":" + hash4 + "_" + "05" + ":" + hash5 + "_" + "06" + ":" + hash6 + "_" + "07" + ":"
				+ hash7 + "_" + "08" + ":" + hash8;
		String url = URL_RESULT + "?param=" + param;
		getStringData(url);
	}

}
