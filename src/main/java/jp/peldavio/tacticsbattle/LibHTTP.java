/*
 * Builds request URLs for the game server's API and data files, and fetches text or bitmaps over
 * HTTP. Every URL passes through ServerSetting.url before it is opened. Each fetch returns null on
 * any exception, so callers must check for null.
 */
package jp.peldavio.tacticsbattle;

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
import jp.peldavio.common.Util;

class LibHTTP {

	/**
	 * The status query for one unit has game fixed at 1, and own=yes is added only for the
	 * player's unit.
	 */
	static String getUrlStatus(DataUnit u) {

		StringBuilder url = new StringBuilder();
		url.append("http://studio.example/api/status_get.php?");
		url.append("id="); 		 url.append(u.userId);
		url.append("&game="); 	 url.append(1);
		if(u.isMy) url.append("&own=yes");
		url.append("&json=on");
		return url.toString();
	}

	static String getUrlMapInfo(int mapId, boolean isCpu) {

		StringBuilder url = new StringBuilder();
		url.append("http://studio.example/udp/staff/data/");
		if(isCpu) {
			url.append("map_cpu_");
		}else {
			url.append("map_vs_");
		}
		// Map ids up to 9 are zero-padded to two digits, so 7 gives map_cpu_07.json, while 12
		// gives map_cpu_12.json.
		if(mapId<=9) url.append("0");
		url.append(mapId).append(".json");
		return url.toString();
	}

	static String getUrlMapBack(String f) {

		return "http://studio.example/udp/staff/img/map/"+f;
	}

	static String getUrlResult(int result, MainView mv) {

		DataUnit my = mv.my;
		DataUnit enemy = mv.enemy;

		int r = result;
		int res = my.resultId;
		int myId = my.userId;
		int c = enemy.isCPU?1:0;
		int enemyId = enemy.userId;
		int dc = my.isDisconnect?1:0;
		int ip = my.itemPoint;

		//----符号ビットを落としてXORで難読化
		final int mask = 0x80000000;
		final int xorKey = 0x36614a4e;
		StringBuilder parm = new StringBuilder();
		parm.append("01:").append(Integer.toHexString(912345679));
		parm.append("_02:").append(Integer.toHexString((res&~mask)^xorKey));
		parm.append("_03:").append(Integer.toHexString((myId&~mask)^xorKey));
		parm.append("_04:").append(Integer.toHexString((r&~mask)^xorKey));
		parm.append("_05:").append(Integer.toHexString((c&~mask)^xorKey));
		parm.append("_06:").append(Integer.toHexString((enemyId&~mask)^xorKey));
		parm.append("_07:").append(Integer.toHexString((dc&~mask)^xorKey));
		parm.append("_08:").append(Integer.toHexString((ip&~mask)^xorKey));

		StringBuilder url = new StringBuilder();
		url.append("http://studio.example");
		url.append("/api/vs_result.php?param=");
		url.append(parm.toString());

		return url.toString();
	}

	/**
	 * Sends a request with a User-Agent built from the OS release and device model, and returns
	 * the body as UTF-8 text. It returns null on any failure, including error statuses, where
	 * getInputStream throws. The connection is disconnected in every case.
	 */
	static String sendRequest(String url) {

		Util.log("HTTPリクエスト = "+url);
		String result = null;
		HttpURLConnection urlConn = null;

		try {
			urlConn = (HttpURLConnection)new URL(ServerSetting.url(url)).openConnection();
			urlConn.setRequestProperty("User-Agent", String.format(
					"Mozilla/5.0 (Linux; Android %s; %s)",
					Build.VERSION.RELEASE,
					Build.MODEL));
			result = InputStreamToString(urlConn.getInputStream(), "UTF-8");
		}catch(Exception ex) {
			ex.printStackTrace();
			result = null;
		}finally {
			if(urlConn != null) urlConn.disconnect();
		}
		return result;
	}

	/**
	 * readLine strips line terminators and lines are appended without separators, so a multi-line
	 * body comes back as one line. The reader and stream are closed even when reading fails.
	 */
	private static String InputStreamToString(InputStream in, String charsetName) throws IOException {

		BufferedReader r = new BufferedReader(new InputStreamReader(in, charsetName));
		StringBuilder sb = new StringBuilder();
		String line;

		try {
			while((line = r.readLine()) != null) {
				sb.append(line);
			}
		}finally {
			r.close();
			in.close();
		}
		return sb.toString();
	}

	static Bitmap getImageBitmap(String url) {

		return getImageBitmap(url, null);
	}

	/**
	 * Decodes at half width and height, a quarter of the pixels, in 16-bit RGB_565 without alpha,
	 * to save memory.
	 */
	static Bitmap getImageBitmapScale(String url) {

		BitmapFactory.Options bo = new BitmapFactory.Options();
		bo.inPreferredConfig = Bitmap.Config.RGB_565;
		bo.inSampleSize = 2;
		bo.inPurgeable = true;
		return getImageBitmap(url, bo);
	}

	/**
	 * Returns null when the download or decode fails; decodeStream also returns null for data it
	 * cannot decode.
	 */
	private static Bitmap getImageBitmap(String url, BitmapFactory.Options bo) {

		Bitmap bitmap = null;
		try {
            InputStream is = new URL(ServerSetting.url(url)).openStream();
            bitmap = bo!=null ? BitmapFactory.decodeStream(is, null, bo) : BitmapFactory.decodeStream(is);
            is.close();
        }catch(Exception ex) {
            ex.printStackTrace();
            bitmap = null;
        }
        return bitmap;
	}
}
