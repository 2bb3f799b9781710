/*
 * Fetches data from a game server on background threads and hands the results to a BattleView.
 * Each request starts its own Thread. When a download succeeds, the thread calls a resultHTTP
 * overload, which picks a handler by checking which base URL the request contains. A JSON reply to
 * a battle result sets flags and reward values on the view and its activity, and a decoded bitmap
 * becomes the view's background. These callbacks run on the worker thread, not the caller's.
 * sendResult builds the result request from the view's battle state.
 */
package jp.peldavio.action;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import jp.peldavio.common.ServerSetting;

public class LibHTTP {

	private BattleView mView;
	final static String URL_PELDAVIO = "https://game-server.example";
	private final static String URL_RESULT = URL_PELDAVIO + "/api/vs_result.php";
	private final static String URL_BACK_IMG = URL_PELDAVIO + "/api/img/bg";

	public LibHTTP(BattleView view) {
		mView = view;
	}

	
	public void getBackImg(int index) {
		// Appends the index and ".jpg" to the background path, so index 3 requests a name ending
		// in bg3.jpg.
		getImgData(URL_BACK_IMG + index +".jpg");
	}

	private void getImgData(String url) {
		getImgDataThread data = new getImgDataThread(url);
		data.start();
	}



	public void getStringData(String url) {
		getStringDataThread data = new getStringDataThread(url);
		data.start();
	}	
	
	//システム関係データ取得
	private class getStringDataThread extends Thread {
		private String mUrl = "";

		public getStringDataThread(String url) {
			mUrl = url;
		}
		public void run() {
			HttpURLConnection con = null;
			InputStream in = null;
			try {
				URL url = new URL(ServerSetting.url(mUrl));
				con = (HttpURLConnection)url.openConnection();
				con.setRequestMethod("GET");
				con.setReadTimeout(60000);
				con.connect();
				in = con.getInputStream();
				if (in == null) {
					return;
				}

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte buf[] = new byte[512];

				while (true) {
					int size = -1;
					try {
						size = in.read(buf);
					} catch(Exception e) {
						throw e;
					}
					// read returns -1 at the end of the stream, which ends the loop.
					if (size <= 0) {
						break;
					}

					buffer.write(buf, 0, size);
				}

				if (buffer.size() < 1) {
					return;
				}
				byte[] ret = buffer.toByteArray();
				String data = null;
				if (ret != null && ret.length > 0) {
					// The bytes are decoded with the platform's default charset.
					data = new String(ret);
				}

				resultHTTP(mUrl, data);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (con != null) {
					con.disconnect();
				}
			}
		}
	}
	
	//背景画像取得
	private class getImgDataThread extends Thread {
		private String mUrl = "";

		public getImgDataThread(String url) {
			mUrl = url;
		}
		public void run() {
			try{
					//指定アドレスから画像読み込み
					URL url = new URL(ServerSetting.url(mUrl));
					InputStream in = url.openStream();
					//画像の格納
					Bitmap img = null;
					// decodeStream returns null when the data is not an image, and resultHTTP
					// ignores a null bitmap.
					img = BitmapFactory.decodeStream(in);
					resultHTTP(mUrl, img);
					in.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	

	
	private void resultHTTP (String url, String data) {
		if (data == null) {
			return;
		}
		
		if (url.indexOf(URL_RESULT) != -1) {//リザルト結果
			// Only the first result reply is handled; once resultOK is set, later replies return
			// here.
			if (mView.resultOK) {
				return;
			}
			Log.v("テスト", "結果送信完了");
			mView.resultOK = true;
			mView.libUDP.ReceiveStart();
			int gold = 0;
			int exp = 0;
			try {
				JSONObject json = new JSONObject(data);
				if (!json.isNull("get_gold")) {
					gold = json.getInt("get_gold");
				}
				if (!json.isNull("get_ex")) {
					exp = json.getInt("get_ex");
				}
			} catch (Exception e) {
			}
			// exp is stored only together with a positive gold value.
			if (gold > 0) {
				mView.activity.gold = gold;
				mView.activity.exp = exp;
				mView.activity.dailyPop = true;
			}
		}
	}
	

	private void resultHTTP (String url, Bitmap img) {
		if (img == null) {
			return;
		}
		
		if (url.indexOf(URL_BACK_IMG) != -1) {//背景画像
			mView.setBackImg(img);
			return;
		}
	}
	
	public void sendResult() {
		DataUnit myUnit = mView.unitData[0];
		DataUnit enemyUnit = mView.unitData[1];
		
		//送信データ作成
		int fixInt = 912345671;
		// Masking clears the sign bit, so each XORed value stays non-negative and prints as plain
		// hex. For example, cpuBattle true gives 1 ^ 0x36614a4e = 0x36614a4f, which is sent as
		// "05:36614a4f".
		int myResultId = mView.myResultId & 0x7FFFFFFF;
		int myUserId = myUnit.userId & 0x7FFFFFFF;
		int result = mView.result & 0x7FFFFFFF;
		int cpuBattle = (mView.cpuBattle ? 1 : 0) & 0x7FFFFFFF;
		int enemyUserId = enemyUnit.userId & 0x7FFFFFFF;
		int connectErrorState = mView.connectErrorState & 0x7FFFFFFF;
		int itemPoint = mView.itemBox.itemPoint & 0x7FFFFFFF;
		//01以外の値はXORでマスクして16進文字列にする
        String sendParam =
                "01:" + Integer.toHexString(fixInt) +
                "_02:" + Integer.toHexString(myResultId ^ 0x36614a4e) +
                "_03:" + Integer.toHexString(myUserId ^ 0x36614a4e) +
                "_04:" + Integer.toHexString(result ^ 0x36614a4e) +
                "_05:" + Integer.toHexString(cpuBattle ^ 0x36614a4e) +
                "_06:" + Integer.toHexString(enemyUserId ^ 0x36614a4e) +
                "_07:" + Integer.toHexString(connectErrorState ^ 0x36614a4e) +
                "_08:" + Integer.toHexString(itemPoint ^ 0x36614a4e);
		// All fields travel inside one query parameter, separated by "_". toHexString drops
		// leading zeros, so field lengths vary.
		String urlString = URL_RESULT + "?param=" + sendParam;
		
		getStringData(urlString);
	}

}
