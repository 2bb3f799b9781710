/*
 * Static helpers for HTTP requests, image loading, regex extraction, MD5 hex strings and screen
 * measurement. Each network method passes its path through ServerSetting.url before opening a
 * connection, and the sendRequest variants read the whole response body with InputStreamToString.
 * Network and image failures are printed and turned into a null or false result rather than
 * thrown, so callers must check what comes back. The network calls block the calling thread until
 * the server answers or fails.
 */
package jp.peldavio.blackjack;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import jp.peldavio.common.ServerSetting;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	public Util() {

	}

	/**
	 * Sends a HEAD request and returns true only for status 200; an IOException leaves code at 0,
	 * so it also gives false.
	 */
	public static boolean isExistUrl(String arg_url) {
		int code = 0;
		try {
			HttpURLConnection httpcon = (HttpURLConnection) new URL(ServerSetting.url(arg_url)).openConnection();
			httpcon.setRequestMethod("HEAD");
			httpcon.connect();
			code = httpcon.getResponseCode();
			httpcon.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return (code == HttpURLConnection.HTTP_OK);
	}

	/**
	 * Builds a form body of key=value pairs joined by &, URL-encoding only non-empty values, so
	 * {a="x y"} gives a=x+y; keys go in as given, a null value is concatenated as the letters
	 * null, and pairs follow HashMap iteration order. Returns the response body, or null if any
	 * step throws.
	 */
	public static String sendRequest(String phpurl, HashMap<String, String> hashmapPost) {
		String postData = "";

		for (Map.Entry<String, String> entry : hashmapPost.entrySet()) {
			if (!postData.equals("")) {
				postData += "&";
			}
			String key = entry.getKey();
			String value = entry.getValue();
			if (value != null && !value.equals("")) {
				try {
					value = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			postData = postData + key + "=" + value;
		}

		String result = null;

		try {
			// POST送信するURL
			URL url = new URL(ServerSetting.url(phpurl));

			// 接続するためのオブジェクトを取得
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setDoInput(true);
			http.setDoOutput(true);
			http.setUseCaches(false);
			// The length is counted in chars; URL-encoded values are ASCII, so it matches the
			// UTF-8 bytes written below as long as the keys are ASCII too.
			http.setRequestProperty("Content-Length", String.valueOf(postData.length()));

			// 通信方法を設定
			http.setRequestMethod("POST");
			http.setRequestProperty("Connection", "Keep-Alive");
			http.setRequestProperty("User-Agent",
					String.format("Mozilla/5.0 (Linux; Android %s; %s)", Build.VERSION.RELEASE, Build.MODEL));

			// Autoflush and close push the whole body out before the response stream is opened.
			PrintStream ps = new PrintStream(http.getOutputStream(), true, "UTF-8");
			ps.print(postData);
			ps.close();
			result = InputStreamToString(http.getInputStream(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * A plain GET, the HttpURLConnection default, whose body is decoded with the charset named by
	 * set; an unknown charset name, like any other failure, gives null.
	 */
	public static String sendRequest(String phpurl, String set) {
		String result = null;
		try {
			URL url = new URL(ServerSetting.url(phpurl));

			// 接続するためのオブジェクトを取得
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestProperty("User-Agent",
					String.format("Mozilla/5.0 (Linux; Android %s; %s)", Build.VERSION.RELEASE, Build.MODEL));
			result = InputStreamToString(http.getInputStream(), set);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String sendRequest(String phpurl) {
		return sendRequest(phpurl, "UTF-8");
	}

	/**
	 * Joins lines with no separator, so a response of lines a and b becomes ab. The stream is
	 * closed in finally even when reading throws, and the exception still propagates.
	 */
	static String InputStreamToString(InputStream is, String set) throws IOException {
		String str = "";
		StringBuilder sb = new StringBuilder();
		BufferedReader br;

		try {
			br = new BufferedReader(new InputStreamReader(is, set)); // 読み込む文字コードを指定
			while (null != (str = br.readLine())) {
				sb.append(str);
			}
			br.close();
		} finally {
			is.close();
		}
		return sb.toString();
	}

	/**
	 * Returns capture group 1 of the first match, or an empty string when nothing matches; a regex
	 * with no group makes group(1) throw.
	 */
	public static String getClipString(String original, String regex) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(original);
		if (m.find()) {
			return m.group(1);
		}
		return "";
	}

	/**
	 * Wraps every # followed by digits in & and ;, so #65 becomes &#65;, an HTML numeric character
	 * reference; text with no such run comes back unchanged.
	 */
	public static String decodeString(String str) {
		Pattern pRegEx2 = Pattern.compile("#[0-9]+");
		Matcher mRegEx2 = pRegEx2.matcher(str);

		if (mRegEx2.find()) {
			return mRegEx2.replaceAll("&$0;");
		}
		return str;
	}

	// 文字列のMD5値を16進文字列で返す
	public static String getSerialId(String text) {
		MessageDigest instance = null;
		try {
			instance = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// getBytes() uses the platform default charset, so for non-ASCII text the hash depends on
		// it.
		instance.update(text.getBytes());

		// MD5の値を取り出す。なお、戻り値は16バイト(128ビット)の配列
		byte[] digest = instance.digest();
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < digest.length; i++) {
			// Pads values 0 to 15 with a leading zero so each byte gives two hex digits, 0x0a
			// becoming 0a rather than a; the 16-byte digest therefore always yields 32 characters.
			if ((digest[i] & 0xff) <= 15) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(digest[i] & 0xff));
		}

		return sb.toString();
	}

	/**
	 * Downloads on the calling thread and leaves the view unchanged when the download or decode
	 * fails.
	 */
	public static void setImageDrawable(String arg_macroURL, ImageView imageview) {
		Drawable cacheDraw = getImageDrawable(arg_macroURL);
		if (cacheDraw != null) {
			imageview.setImageDrawable(cacheDraw);
		}
	}

	/**
	 * Returns null on any failure; webimg is only the source name handed to
	 * Drawable.createFromStream.
	 */
	public static Drawable getImageDrawable(String arg_url) {
		Drawable image = null;
		try {
			InputStream image_is = new URL(ServerSetting.url(arg_url)).openStream();
			image = Drawable.createFromStream(image_is, "webimg");
			image_is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	public static void setImageBitmap(String arg_macroURL, ImageView imageview) {
		Bitmap cacheBitmap = getImageBitmap(arg_macroURL);
		if (cacheBitmap != null) {
			imageview.setImageBitmap(cacheBitmap);
		}
	}

	/**
	 * BitmapFactory.decodeStream gives null for data it cannot decode, and network errors also
	 * leave null.
	 */
	public static Bitmap getImageBitmap(String arg_url) {
		Bitmap image = null;
		try {
			InputStream image_is = new URL(ServerSetting.url(arg_url)).openStream();
			image = BitmapFactory.decodeStream(image_is);
			image_is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	@SuppressWarnings("deprecation")
	public static void setImageBitmap(Resources res, ImageView imageview, int resid) {
		// Decodes the resource at its stored pixel size instead of scaling it to the screen
		// density.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false; // デフォルトだと、inDensityとinTargetDensityから計算された倍率で拡大縮小される
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(res, resid, options); // inScaledは false の パターン
			imageview.setImageDrawable(null);

			imageview.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			// A decode failure asks the VM to run finalizers and collect garbage, and the view
			// keeps whatever it showed before.
			System.runFinalization();
			System.gc();
		}
	}

	public static void deleteBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle(); // 解放。以降このbitmapインスタンスにはアクセスできなくなる
		}
	}

	/**
	 * 端末のサイズを取得(タブレット判定用)
	 */
	public static boolean isTablet(Context context) {
		// Divides pixels by physical dpi on each axis to get inches, then takes the diagonal:
		// 1080x1920 at 440 dpi gives about 2.45 by 4.36 inches, a 5.0 inch diagonal, so not a
		// tablet.
		Display disp = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		double x = metrics.widthPixels / metrics.xdpi;
		double y = metrics.heightPixels / metrics.ydpi;
		double value = Math.sqrt(x * x + y * y);
		// インチに変換
		return value > 6.5;
	}

	/** 数値チェック マイナスOK */
	public static boolean isNumber(String sNum) {
		// The whole string must be an optional minus and at least one digit: -12 passes, while
		// +12, 1.5 and the empty string fail. Length is not bounded, so a passing string may still
		// overflow int.
		String reg = "\\A[-]?[0-9]+\\z";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(sNum);
		return m.find();
	}

	/** dipからpxに変換 */
	public static int dipToPx(Context context, float dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 7 dip at density 2.625 is
		// 18.375, plus 0.5 gives 18.875, cast to 18.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** dipからpxに変換 */
	public static int dipToPx(Context context, int dip) {
		// Same rounding, with the int widened to float before multiplying.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** バイト数取得 */
	public static int getByte(String str) {
		// Counts bytes in Shift_JIS, where ASCII takes one byte and most Japanese characters two;
		// null, empty text and an unsupported charset all give 0.
		if (str == null || str.length() == 0) {
			return 0;
		}
		try {
			return str.getBytes("Shift_JIS").length;
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
	}
}
