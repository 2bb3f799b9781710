/*
 * Holds process-wide state and does startup setup: attachBaseContext installs MultiDex, and
 * onCreate starts Adjust tracking. The static flags and socket last as long as the process and are
 * shared by all code that uses the static accessors.
 */
package jp.peldavio.common;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

import java.net.DatagramSocket;
import java.net.SocketException;

public class ExApplication extends Application {

	/*
	 * 定数/変数
	 */
	
	// ダイアログを表示するか否か (true: 表示, false: 非表示)
	private static boolean showDialog1 = false;
	private static boolean showDialog2 = false;
	
	// メイン画面が作成済みか否か
	private static boolean mainCreated = false;
	
	// UDP 通信に使うソケット
	private static DatagramSocket socket = null;
	
	/*
	 * メソッド
	 */
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing right after the base context is attached lets classes in secondary dex files
		// load before onCreate runs.
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Util.log("ExApplication: onCreate()");

		// Adjust 初期化
		Resources resources = getResources();
		// The adjust_app_token string resource must exist. Otherwise getIdentifier gives 0 and
		// getString throws an exception that is not caught here, which stops application startup.
		String adjust_app_token = resources.getString(resources.getIdentifier("adjust_app_token", "string", getPackageName()));
		String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		AdjustConfig config = new AdjustConfig(this, adjust_app_token, environment);
		config.setLogLevel(LogLevel.VERBOSE);
		Adjust.onCreate(config);
	}
	
	public static void setShowDialog1(boolean val) {
		showDialog1 = val;
	}
	public static boolean getShowDialog1() {
		return showDialog1;
	}
	
	public static void setShowDialog2(boolean val) {
		showDialog2 = val;
	}
	public static boolean getShowDialog2() {
		return showDialog2;
	}
	
	public static void setMainCreated(boolean val) {
		mainCreated = val;
	}
	public static boolean getMainCreated() {
		return mainCreated;
	}
	
	public static void setSocket(int port) {
		try {
			// Any previous socket is closed first so its port is released. If binding the new
			// socket fails, the error is only logged and getSocket then returns null.
			if (socket != null) {
				socket.close();
				socket = null;
			}
			socket = new DatagramSocket(port);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	public static DatagramSocket getSocket() {
		return socket;
	}
}
