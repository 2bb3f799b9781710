/*
 * Builds request URLs for the game server's status, online-count and result endpoints, and
 * performs blocking GET requests that return either the response text or a decoded Bitmap. Every
 * request passes its URL through ServerSetting.url before opening it. On any exception the stack
 * trace is printed and null is returned. All request and URL methods are static.
 */
package jp.peldavio.crashmulti;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.peldavio.common.ServerSetting;

class LibHTTP {
	
	private static final String URL_PELDAVIO = "http://crash-game.example";
	private static final String URL_STATUS = URL_PELDAVIO + "/api/status_get.php";
	private static final String URL_RESULT = URL_PELDAVIO + "/api/vs_result_gun.php";
	
	private MainView mView;
	
	LibHTTP(MainView view) {
		mView = view;
	}
	
	/**
	 * Builds on its own fixed base rather than URL_PELDAVIO, adding the user id, the fixed game
	 * codes 11 and 4, and the army id.
	 */
	static String getUrlOnlineCount(DataUnit user, int myArmyId) {
		StringBuilder paramStr = new StringBuilder();
		paramStr.append("https://crash-game.example");
		paramStr.append("/api/online_count.php");
		paramStr.append("?id=");
		paramStr.append(user.userId);
		paramStr.append("&game=");
		paramStr.append(11);
		paramStr.append("&game2=");
		paramStr.append(4);
		paramStr.append("&game_id=");
		paramStr.append(myArmyId);
		return paramStr.toString();
	}
	
	static String getUrlStatus(DataUnit user) {
		StringBuilder paramStr = new StringBuilder();
		paramStr.append(URL_STATUS);
		paramStr.append("?id=");
		paramStr.append(user.userId);
		paramStr.append("&game=");
		paramStr.append(11);
		paramStr.append("&game2=");
		paramStr.append(4);
		// own=yes is added only for the local user's own record.
		if (user.isMy) paramStr.append("&own=yes");
		paramStr.append("&json=on");
		return paramStr.toString();
	}
	
	static String getUrlResult(MainView view, int result) {
		MainActivity activity = view.activity;
		// Each value is masked with 0x7FFFFFFF to clear the sign bit before encoding, so a
		// negative id becomes non-negative rather than producing a signed field.
		int RESULT = view.resultId & 0x7FFFFFFF;
		int USER_ID1 = activity.userId[0] & 0x7FFFFFFF;
		int USER_POINT = view.winPoint & 0x7FFFFFFF;
        int RULE_VER = activity.getVersionNum() & 0x7FFFFFFF;
        int GAME = 1;
        int ARMY_ID = activity.myArmyId & 0x7FFFFFFF;
        int ENEMY_ID = activity.enemyArmyId & 0x7FFFFFFF;
        int SETTING = activity.gameSetting & 0x7FFFFFFF;
		
        String value = "";
        // Each field is XORed with the same fixed constant and written as hex, forming
        // "01:hex_02:hex" through "_09:hex" in a single param query value.
        value = value + "01:" + Integer.toHexString(RESULT ^ 0x36614a4e);
        value = value + "_02:" + Integer.toHexString(USER_ID1 ^ 0x36614a4e);
        value = value + "_03:" + Integer.toHexString((result & 0x7FFFFFFF) ^ 0x36614a4e);
        value = value + "_04:" + Integer.toHexString(USER_POINT ^ 0x36614a4e);
        value = value + "_05:" + Integer.toHexString(RULE_VER ^ 0x36614a4e);
        value = value + "_06:" + Integer.toHexString(GAME ^ 0x36614a4e);
        value = value + "_07:" + Integer.toHexString(ARMY_ID ^ 0x36614a4e);
        value = value + "_08:" + Integer.toHexString(ENEMY_ID ^ 0x36614a4e);
        value = value + "_09:" + Integer.toHexString(SETTING ^ 0x36614a4e);
		
		return URL_RESULT + "?param="+ value;
	}

	/**
	 * http通信
	 */
	static String sendRequest(String url) {
		String response = null;
		try {
			// This is blocking network I/O, so callers must run it off the Android main thread,
			// where it would throw. The User-Agent carries the OS release and device model.
			URL urlObj = new URL(ServerSetting.url(url));
			HttpURLConnection connection = (HttpURLConnection)urlObj.openConnection();
			
			connection.setRequestProperty("User-Agent", String.format("Mozilla/5.0 (Linux; Android %s; %s)", 
					Build.VERSION.RELEASE,
					Build.MODEL));
			InputStream in = connection.getInputStream();
			
			// The stream is closed and the connection disconnected even if reading fails. The
			// exception then reaches the outer catch, and null is returned.
			try {
				response = InputStreamToString(in, "UTF-8");
			} finally {
				in.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	private static String InputStreamToString(InputStream in, String charset) throws IOException {
		String line;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
		StringBuilder sb = new StringBuilder();
		// readLine drops line breaks, so a body with several lines is joined with no separators.
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		in.close();

		return sb.toString();
	}
	
	
	/**
	 * 画像DL
	 */
	static Bitmap getImageBitmap(String url) {
		return getImageBitmap(url, null);
	}
	/**
	 * Decodes at half width and half height (a quarter of the pixels) as RGB_565 with no alpha, to
	 * save memory.
	 */
	static Bitmap getImageBitmapScale(String url) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = 2;
		opt.inPurgeable = true;
		
		return getImageBitmap(url, opt);
	}
    /**
     * The Options-free overload decodes at full size with default settings. decodeStream returns
     * null for data it cannot decode, and any exception also yields null.
     */
    private static Bitmap getImageBitmap(String url, BitmapFactory.Options opt) {
		Bitmap bitmap = null;
    	try {
			URL url2 = new URL(ServerSetting.url(url));
			InputStream is = url2.openStream();
			try {
				if (opt != null) {
					bitmap = BitmapFactory.decodeStream(is, null, opt);
				} else {
					bitmap = BitmapFactory.decodeStream(is);
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bitmap;
    }
	
}
