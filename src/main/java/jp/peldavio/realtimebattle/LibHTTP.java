/*
 * Fetches images and text from the battle server over HTTP on worker threads and applies each
 * reply to the battle view. Each request gets its own thread, which sends a GET to the address
 * returned by ServerSetting.url with a 60-second read timeout and reads the whole body in 512-byte
 * chunks. It then passes the decoded Bitmap or String to one of the resultHTTP overloads. Those
 * route on which endpoint the URL contains and write into mView while still on the worker thread,
 * so replies arrive in no fixed order.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import jp.peldavio.common.ServerSetting;

//====================================================
// HTTP通信
//====================================================
public class LibHTTP {
	// アドレス
	static final String URL_PELDAVIO = "https://battle-api.example";
	/**
	 * The path has no extension; getBackImg appends the number and ".jpg", so 3 becomes
	 * ".../api/img/bg3.jpg".
	 */
	static final String URL_BACK_IMG = URL_PELDAVIO + "/api/img/bg";
	static final String URL_STATUS = URL_PELDAVIO + "/api/status_get.php";
	static final String URL_RESULT = URL_PELDAVIO + "/api/vs_result.php";
	
	private BattleView mView;
	public LibHTTP(BattleView view) {
		mView = view;
	}
	
	// フィールド背景を取得
	public void getBackImg(int num) {
		getImgData(URL_BACK_IMG + num + ".jpg");
	}
	
	// ユーザーのステータスを取得
	public void getUserStatus(int uid) {
		// The id parameter must come first and be followed by "&", because resultHTTP finds the
		// reply's slot by searching for "?id=<uid>&"; uid 42 gives
		// "...status_get.php?id=42&game=2".
		String stringUrl = URL_STATUS + "?id=" + uid + "&game=2";
		// The own flag is added only when the id is the one in slot 0.
		if (uid == mView.activity.userId[0]) stringUrl += "&own=yes";
		getStringData(stringUrl);
	}
	
	// 画像データ獲得
	private void getImgData(String stringUrl) {
		// The call returns at once; the result is applied later from the thread.
		Thread thread = new getImgDataThread(stringUrl);
		thread.start();
	}
	
	// 文字列データ獲得
	public void getStringData(String stringUrl) {
		Thread thread = new getStringDataThread(stringUrl);
		thread.start();
	}
	
	//--------------------------------------------------
	// 取得結果をView内に渡す
	//--------------------------------------------------
	private void resultHTTP(String stringUrl, String strLine) {
		// エラーだったら終了
		if (strLine == null) return;
		// ステータス取得
		int sPos = stringUrl.indexOf(URL_STATUS);
		// Routing is by whether the URL contains a known endpoint. This branch returns, so a
		// status reply never reaches the result handling below. The body goes to every slot whose
		// positive userId matches the id parameter of the URL.
		if (sPos != -1) {
			// 取得したIDを確認
			for (int i = 0; i < 2; i++) {
				int uid = mView.activity.userId[i];
				String uidStr = String.valueOf(uid);
				if (uid <= 0) continue;
				// The trailing "&" stops id 4 from matching a URL for id 42.
				if (stringUrl.indexOf("?id=" + uidStr + "&") != -1) {
					mView.unit.setStatus(i, strLine);
				}
			}
			return;
		}
		// 戦闘結果
		int rPos = stringUrl.indexOf(URL_RESULT);
		if (rPos != -1) {
			// These two steps run for any non-null result reply, even one whose JSON fails to
			// parse.
			mView.resultOK = true;
			// UDP受信を開始
			mView.libUDP.ReceiveStart();
			
			int tmpGet = 0;
			int tmpEx = 0;
			// Missing, null or malformed fields leave the value at 0, and parse errors are
			// swallowed.
			try {
				JSONObject obj = new JSONObject(strLine);
				if (!obj.isNull("get_gold")) {
					tmpGet = obj.getInt("get_gold");
				}
				if (!obj.isNull("get_ex")) {
					tmpEx = obj.getInt("get_ex");
				}
			} catch (Exception e) {}
			
			// Gold and experience are assigned rather than added, and only when gold is above 0; a
			// reply with experience but no gold changes nothing.
			if (tmpGet > 0) {
				mView.activity.gold = tmpGet;
				mView.activity.exp = tmpEx;
				mView.activity.dailyPop = true;
			}
		}
	}
	
	//--------------------------------------------------
	// 取得結果をView内に渡す
	//--------------------------------------------------
	private void resultHTTP(String stringUrl, Bitmap bmp) {
		// エラーだったら終了
		if (bmp == null) return;
		// 背景変更
		int bPos = stringUrl.indexOf(URL_BACK_IMG);
		// Bitmaps from any other URL are dropped.
		if (bPos != -1) {
			mView.setBackImg(bmp);
			return;
		}
	}
	
	//====================================================
	// 画像データ取得
	//====================================================
	private class getImgDataThread extends Thread {
		private String mUrl = "";
		public getImgDataThread(String url) {
			mUrl = url;
		}
		@Override
		public void run() {
			// 画像取得
			HttpURLConnection http = null;
			try {
				URL url = new URL(ServerSetting.url(mUrl));
				http = (HttpURLConnection) url.openConnection();
				http.setRequestMethod("GET");
				http.setReadTimeout(60000);
				// 接続
				http.connect();
				// 入力ストリーム取得
				InputStream in = http.getInputStream();
				// 読み込みに失敗
				if (in == null) return;
				
				// 受信データ格納用バッファ
				ByteArrayOutputStream bufReceive = new ByteArrayOutputStream();
				
				// 受信データバッファ
				byte[] buffer = new byte[512];
				// 読み込みサイズ
				int bufferSize = -1;
				// データ受信
				while (true) {
					// データ読み込み（データがない場合は停止）
					try {
						// A read error is treated as end of stream, so whatever bytes arrived so
						// far are still decoded.
						bufferSize = in.read(buffer);
					} catch (Exception e) {
						bufferSize = -1;
					}
					// データ0の場合はループ終了
					if (bufferSize <= 0) break;
					// バッファにデータ追加
					bufReceive.write(buffer, 0, bufferSize);
				};
				try { in.close(); } catch (Exception e) {}
				// 条件不備の場合は終了
				if (bufReceive.size() < 1) return;
				
				// バイト配列データ取得
				byte[] bufAll = bufReceive.toByteArray();
				// 画像に変換
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A sample size of 2 decodes at half width and half height, so a 1024x768 image
				// becomes 512x384 and uses a quarter of the memory.
				opts.inSampleSize=2;
				opts.inJustDecodeBounds = false;
				// decodeByteArray returns null for data it cannot decode, and resultHTTP then
				// ignores it.
				Bitmap bmpTemp = BitmapFactory.decodeByteArray(bufAll, 0, bufAll.length, opts);
				
				// 画像データをView内に渡す
				resultHTTP(mUrl, bmpTemp);
			}
			catch (Exception error) {
				error.printStackTrace();
			}
			finally {
				if (http != null) http.disconnect();
			}
		}
	}
	
	//====================================================
	// 文字列データ取得
	//====================================================
	private class getStringDataThread extends Thread {
		private String mUrl = "";
		public getStringDataThread(String url) {
			mUrl = url;
		}
		@Override
		public void run() {
			HttpURLConnection http;
			// 接続に失敗した場合は何もせず終了
			try {
				URL url = new URL(ServerSetting.url(mUrl));
				http = (HttpURLConnection) url.openConnection();
				http.setRequestMethod("GET");
				http.setReadTimeout(60000);
				// 接続
				http.connect();
			} catch (Exception e) {
				// A connection failure ends the thread silently, and no callback is made.
				return;
			}
			try {
				// 入力ストリーム取得
				InputStream in = null;
				try {
					in = http.getInputStream();
				} catch (Exception e) {}
				// 読み込みに失敗
				if (in == null) return;
				
				// 受信データ格納用バッファ
				ByteArrayOutputStream bufReceive = new ByteArrayOutputStream();
				
				// 受信データバッファ
				byte[] buffer = new byte[512];
				// 読み込みサイズ
				int bufferSize = -1;
				// データ受信
				while (true) {
					// データ読み込み（データがない場合は停止）
					try {
						bufferSize = in.read(buffer);
					} catch (Exception e) {
						bufferSize = -1;
					}
					// データ0の場合はループ終了
					if (bufferSize <= 0) break;
					// バッファにデータ追加
					try {
						bufReceive.write(buffer, 0, bufferSize);
					} catch (Exception e) {}
				};
				try { in.close(); } catch (Exception e) {}
				// 条件不備の場合は終了
				if (bufReceive.size() < 1) return;
				
				// バイト配列データ取得
				byte[] bufAll = bufReceive.toByteArray();
				// 文字列に変換
				String result = null;
				// The bytes are decoded with the platform default charset.
				if (bufAll != null && bufAll.length > 0) result = new String(bufAll);
				
				// 文字列データをView内に渡す
				resultHTTP(mUrl, result);
			}
			catch (Exception error) {
				error.printStackTrace();
			}
			finally {
				// http is always set here, since the first try block returns when it cannot
				// connect.
				http.disconnect();
			}
		}
	}
	
}
