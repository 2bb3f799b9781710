/*
 * Moves images between the chat view and an HTTP server on background threads. getImgData
 * downloads and decodes a bitmap, and only images from one expected image path reach the view's
 * message list. postBitmap compresses a bitmap to JPEG, uploads the raw bytes, and passes the
 * first response line to MainView.resultImgURL. Callbacks and error dialogs are triggered from the
 * worker thread, not the UI thread.
 */
package jp.peldavio.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.peldavio.common.ServerSetting;

public class LibHTTP {

	private MainView mView;

	public LibHTTP(MainView view)
	{
		mView = view;
	}

	/** 画像データ取得用スレッドを起動 */
	public void getImgData(String url)
	{
		getImgDataThread imgDataThread = new getImgDataThread(url);
		imgDataThread.start();
	}

	/** 受信結果→画像を保持 */
	private void resultHTTP(String url, Bitmap bitmap)
	{
		// Drops failed decodes and any URL outside the expected image path.
		if (bitmap == null) { return; }

		if (url.indexOf("http://images.example/image/") == -1) { return; }

		Log.v("テスト", "サーバーから画像URL +" + url);

		mView.userMsg.setImg(bitmap, 1);
	}

	// 画像投稿用
	public void postBitmap(final Bitmap bmp)
	{
		Log.v("テスト", "サーバーに画像postします");
		Thread th = new Thread() {
			@Override
			public void run()
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					// Compression runs before any network work, so a conversion failure never
					// opens a connection; quality 100 gives the largest JPEG.
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				} catch (Exception e) {
					Log.v("テスト", "画像変換失敗" + e);
					String title = "エラー" + e;
					String text = "画像の送信に失敗しました" + e;
					mView.activity.createDialog(title, text, "閉じる");
					return;
				}

				String result;
				HttpURLConnection connection = null;
				OutputStream out = null;
				InputStream is = null;
				try {
					// 通信するurlを生成
					URL url = new URL(ServerSetting.url("http://images.example/image_up.php"));

					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST"); // メソッド
					// The body is the bare JPEG bytes, not a multipart form.
					connection.setRequestProperty("Content-Type", "application/octet-stream"); // ヘッダー
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);

					// 接続
					connection.connect();

					out = new BufferedOutputStream(connection.getOutputStream());
					out.write(baos.toByteArray());
					out.flush();

					is = new BufferedInputStream(connection.getInputStream());
					// 受信データの読み込み
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
					// Only the first response line is kept; it is what gets passed to resultImgURL
					// below.
					result = bufferedReader.readLine();

					// 接続を閉じる
					bufferedReader.close();
					is.close();
					out.close();
					connection.disconnect();
				} catch (Exception e) {
					String title = "エラー" + e;
					String text = "画像の送信に失敗しました" + e;
					mView.activity.createDialog(title, text, "閉じる");
					return;
				} finally {
					// Covers the error path, where the closes in the try block were skipped.
					try { if (is != null) is.close(); } catch (Exception e) {}
					try { if (out != null) out.close(); } catch (Exception e) {}
					if (connection != null) connection.disconnect();
				}

				// Reached only after a successful upload, since every error path returns first, so
				// result is assigned here.
				mView.resultImgURL(result);
			}
		};
		th.start();
	}

	/** 非同期通信で画像データ取得 */
	private class getImgDataThread extends Thread {
		private String	mUrl	= "";

		public getImgDataThread(String url)
		{
			mUrl = url;
		}

		public void run()
		{
			try {
				InputStream iStream = new URL(ServerSetting.url(mUrl)).openStream();
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(iStream);

					// 出来た画像をセット 非同期
					resultHTTP(mUrl, bitmap);
				} finally {
					// Closes the stream whether decoding succeeds or throws.
					iStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
