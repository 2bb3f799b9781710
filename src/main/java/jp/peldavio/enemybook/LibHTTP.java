/*
 * Sends GET requests for enemy book data, enemy images and a seen-boss save, each on its own new
 * thread, and hands the results back to the MainView. Every URL passes through ServerSetting.url
 * before the connection opens. Text bodies are joined line by line and routed by the base URL the
 * request used, so book data reaches setBookInfo and images reach setEnemyImg, while the save
 * response is read but dropped. These callbacks run on the worker thread, not the UI thread. The
 * session ID and fcid are read from the view's activity at call time.
 */
package jp.peldavio.enemybook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import jp.peldavio.common.ServerSetting;
import java.net.URL;

import jp.peldavio.common.Util;

public class LibHTTP {
	//HTTPリクエスト urlの頭
	private static final String URL_GET_BOOK_INFO = "http://game-api.example/api/boss_zukan_new.php?PHPSESSID=";
	private static final String URL_GET_ENEMY_IMG = "http://game-api.example/api/img/";
	private static final String URL_MITA_SAVE = "http://game-api.example/api/boss_mita.php?";
	
	private MainView mView = null;
	
	public LibHTTP(MainView mainView){
		mView = mainView;
	}
	
	//HTTP接続					↓GETメソッド用のURL
	//図鑑データ取得　　JSON文字列 セッションID
	public void getBookData(String ssid){
		StringBuilder sb = new StringBuilder();
		sb.append(URL_GET_BOOK_INFO);
		// The start and end offsets of the session ID let the logged copy mask exactly that span,
		// while the real URL keeps it.
		int ssidStart = sb.length();
		sb.append(ssid);
		int ssidEnd = sb.length();
		String fcid = mView.activity.fcid;
		sb.append("&fcid=");
		// A missing, "0" or empty fcid still sends the key with no value, ending the URL in &fcid=
		// .
		if(fcid==null||"0".equals(fcid)||"".equals(fcid)){
		}else{
			//FCIDあり
			sb.append(fcid);
		}
		// ログにはセッションIDを伏せて出す
		Util.log("図鑑　json= "+ new StringBuilder(sb).replace(ssidStart, ssidEnd, "***").toString());
		
		getStringData(sb.toString());
	}
	
	//敵画像取得　　urlもらう　バイト列で受け取る
	public void getEnemyImg(String url){
		// The argument is a path relative to the image base URL, and the full URL is what later
		// reaches setEnemyImg.
		getImgData(URL_GET_ENEMY_IMG+url);
	}

	//みた情報送信　　URLに変数つく　文字列受け取り
	public void saveMitaBoss(int seq,int mita){
		StringBuilder sb = new StringBuilder();
		sb.append(URL_MITA_SAVE);
		
		
		sb.append("game=");
		sb.append(seq);
		sb.append("&");
		sb.append("bossid=");
		sb.append(mita);
		sb.append("&");
		
		sb.append("PHPSESSID=");
		sb.append(mView.activity.sessionId);
		// Example: seq 3, mita 12 and session abc give
		// boss_mita.php?game=3&bossid=12&PHPSESSID=abc, so mita goes out as bossid.
		String str = sb.toString();
		getStringData(str);
	}
	
	private void getImgData(String url){
		new getImgDataThread(url).start();
	}
	private void getStringData(String url){
		new getStringDataThread(url).start();
	}

	private void resultHTTP(String url,String resultStr){
		// Bodies that are null, empty or exactly "0" are treated as no data and dropped.
		if(resultStr != null &&!"0".equals(resultStr) && !"".equals(resultStr)){
			if(url.contains(URL_GET_BOOK_INFO)){
				mView.setBookInfo(resultStr);
			}
		}
	}
	private void resultHTTP(String url,Bitmap imgData){
		if(url.contains(URL_GET_ENEMY_IMG)){
			mView.setEnemyImg(url, imgData);
		}
	}	

	//画像取得　スレッド
	private class getImgDataThread extends Thread{
		private String mUrl = "";
		getImgDataThread(String url){
			mUrl = url;
		}
		
		public void run(){
			HttpURLConnection con = null;
			InputStream is = null;
	        try{
	        	URL url = new URL(ServerSetting.url(mUrl));
	        	con = (HttpURLConnection) url.openConnection();
	        	con.setRequestMethod("GET");
	        	con.setReadTimeout(60000);
	        	con.connect();
	        	
	        	is = con.getInputStream();
	        	if(is == null) return;
	        	
	        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        	byte[] buf = new byte[512];
	        	int len;
	        	while (true) {
	        		len = -1;
		        	try{
		        		len = is.read(buf);
		        	}catch(Exception e){
		        		throw e;
		        	}
	        		if(len <= 0){
	        			break;	
	        		}
	        		baos.write(buf,0,len);
	        	}
	        	
	        	// An empty body returns before decoding, so no callback fires.
	        	if(baos.size()<1) return;
	        	
	        	byte[] data = baos.toByteArray();
	        	// decodeByteArray returns null for bytes it cannot decode, and that null is still
	        	// handed to setEnemyImg.
	        	Bitmap imgdata = BitmapFactory.decodeByteArray(data, 0, data.length);
	        	resultHTTP(mUrl,imgdata);
	        }catch(Exception e){
	        	e.printStackTrace();
	        }finally{
	        	if(is != null){
	        		try{ is.close(); }catch(Exception e){}
	        	}
	        	if(con != null) con.disconnect();
	        }
		}
	}
	
	//文字列取得　スレッド
	private class getStringDataThread extends Thread{
		private String mUrl = "";
		
		getStringDataThread(String url){
			mUrl = url;
		}
		
		public void run(){
			HttpURLConnection con = null;
			BufferedReader reader = null;
			try{
				StringBuilder sb = new StringBuilder();
				URL url = new URL(ServerSetting.url(mUrl));
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				
				con.connect();
				InputStream in = con.getInputStream();
	
				reader = new BufferedReader(new InputStreamReader(in));
				String line;
				// readLine strips line breaks, so a multi-line body arrives joined without them.
				while( (line = reader.readLine()) != null ){
					sb.append(line);
				}
				reader.close();
				resultHTTP(mUrl,sb.toString());
			}catch(Exception e){
				Log.d("テスト","HTTP excption ="+ e);
			}finally{
				if(reader != null){
					try{ reader.close(); }catch(Exception e){}
				}
				if(con != null) con.disconnect();
			}
		}
	}
}
